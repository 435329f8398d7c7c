/*
 * Classifies blocks and items from the Create: Big Cannons namespace by substring matching on
 * their registry paths, with no compile-time dependency on that mod. The kind, part and payload
 * checks first compare the registry key's namespace with MOD_ID, so entries from other mods fall
 * through to NONE, UNKNOWN or false. Weapon kind and part are worked out independently from the
 * same path, and isLikelyWeaponBlock combines the two. The remaining helpers read block-state
 * properties generically to find a named boolean flag or a horizontal facing.
 */
package com.alsator.compat;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.fml.ModList;

/**
 * Optional, namespace-based awareness for Create: Big Cannons.
 */
public final class CreateBigCannonsCompat {
    public static final String MOD_ID = "createbigcannons";

    private CreateBigCannonsCompat() {
    }

    public static boolean isAvailable() {
        return ModList.get().isLoaded(MOD_ID);
    }

    /**
     * True only when the block's registry key is in the Create: Big Cannons namespace; the path is
     * not examined.
     */
    public static boolean isCreateBigCannonsBlock(BlockState state) {
        return MOD_ID.equals(blockId(state).getNamespace());
    }

    public static boolean isCreateBigCannonsItem(ItemStack stack) {
        return !stack.isEmpty() && MOD_ID.equals(itemId(stack).getNamespace());
    }

    /**
     * A block qualifies when either classifier recognises it, so a path that only matches a part
     * name, such as one containing ammo_container, still counts.
     */
    public static boolean isLikelyWeaponBlock(BlockState state) {
        if (!isCreateBigCannonsBlock(state)) return false;
        return classifyPart(state) != WeaponPart.UNKNOWN || weaponKind(state) != WeaponKind.NONE;
    }

    /**
     * The first match wins, so the more specific names come first. An autocannon_barrel path also
     * contains cannon but returns AUTOCANNON, and a cannon_mount path stops at MOUNT before the
     * generic cannon test.
     */
    public static WeaponKind weaponKind(BlockState state) {
        if (!isCreateBigCannonsBlock(state)) return WeaponKind.NONE;
        String path = blockPath(state);
        if (path.contains("autocannon")) return WeaponKind.AUTOCANNON;
        if (path.contains("drop_mortar")) return WeaponKind.DROP_MORTAR;
        if (path.contains("cannon_mount") || path.contains("fixed_cannon_mount") || path.contains("cannon_carriage")) return WeaponKind.MOUNT;
        if (path.contains("cannon_loader") || path.contains("ram_head") || path.contains("worm_head")) return WeaponKind.LOADER;
        // This is the catch-all for the remaining cannon pieces and ammunition, so any namespaced
        // path containing shot or shell lands here.
        if (path.contains("cannon") || path.contains("breech") || path.contains("shot") || path.contains("shell") || path.contains("cartridge")) {
            return WeaponKind.BIG_CANNON;
        }
        return WeaponKind.NONE;
    }

    /**
     * The first match wins here as well. autocannon_recoil_spring is tested before anything
     * broader, and breech is tested before barrel or chamber, so a path naming both becomes
     * BREECH.
     */
    public static WeaponPart classifyPart(BlockState state) {
        if (!isCreateBigCannonsBlock(state)) return WeaponPart.UNKNOWN;
        String path = blockPath(state);
        if (path.contains("autocannon_recoil_spring")) return WeaponPart.RECOIL;
        if (path.contains("ammo_container")) return WeaponPart.AMMO_CONTAINER;
        if (path.contains("cannon_mount") || path.contains("fixed_cannon_mount") || path.contains("cannon_carriage")) return WeaponPart.MOUNT;
        if (path.contains("cannon_loader")) return WeaponPart.LOADER;
        if (path.contains("ram_head")) return WeaponPart.RAM_HEAD;
        if (path.contains("worm_head")) return WeaponPart.WORM_HEAD;
        if (path.contains("breech")) return WeaponPart.BREECH;
        // drop_mortar_end does not contain cannon_end, so it is listed separately to map to MUZZLE
        // as well.
        if (path.contains("cannon_end") || path.contains("drop_mortar_end")) return WeaponPart.MUZZLE;
        if (path.contains("cannon_barrel") || path.contains("autocannon_barrel")) return WeaponPart.BARREL;
        if (path.contains("cannon_chamber") || path.contains("cannon_layer")) return WeaponPart.CHAMBER;
        // None of these names contain shot or shell, so without this line they would end as
        // UNKNOWN.
        if (path.contains("big_cartridge") || path.contains("powder_charge") || path.contains("propellant")) return WeaponPart.PROPELLANT;
        if (path.contains("shot") || path.contains("shell") || path.contains("mortar_stone")) return WeaponPart.PROJECTILE;
        return WeaponPart.UNKNOWN;
    }

    /**
     * Unlike the classifiers, this skips the namespace check and works for any block. For example,
     * cast_iron_cannon_barrel becomes cast iron cannon barrel.
     */
    public static String displayName(BlockState state) {
        String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        return path.replace('_', ' ');
    }

    /**
     * This is the item counterpart of classifyPart and only covers ammunition. Empty stacks return
     * UNKNOWN before any registry lookup.
     */
    public static WeaponPart classifyPayloadItem(ItemStack stack) {
        if (!isCreateBigCannonsItem(stack)) return WeaponPart.UNKNOWN;
        String path = itemPath(stack);
        if (path.contains("powder_charge") || path.contains("propellant")) return WeaponPart.PROPELLANT;
        // A big_cartridge is propellant unless its path also says autocannon. In that case the
        // next check makes it a PROJECTILE, because the path contains cartridge.
        if (path.contains("big_cartridge") && !path.contains("autocannon")) return WeaponPart.PROPELLANT;
        if (path.contains("round") || path.contains("shot") || path.contains("shell") || path.contains("cartridge") || path.contains("tracer")) {
            return WeaponPart.PROJECTILE;
        }
        return WeaponPart.UNKNOWN;
    }

    /**
     * There is no namespace check here either. Order matters because nethersteel contains steel,
     * so it must be tested before the plain steel case.
     */
    public static String materialHint(BlockState state) {
        String path = blockPath(state);
        if (path.contains("nethersteel")) return "Nethersteel";
        if (path.contains("cast_iron")) return "Cast Iron";
        if (path.contains("wrought_iron")) return "Wrought Iron";
        if (path.contains("bronze")) return "Bronze";
        if (path.contains("steel")) return "Steel";
        if (path.contains("log")) return "Log";
        return "Unknown";
    }

    /**
     * Matches a property by its name rather than by a typed Property constant, so it needs none of
     * the owning mod's classes. It stops at the first property with that name, and returns false
     * when none matches or the value is not a Boolean.
     */
    public static boolean hasBooleanProperty(BlockState state, String propertyName, boolean expected) {
        for (Property<?> property : state.getProperties()) {
            if (!propertyName.equals(property.getName())) continue;
            Comparable<?> value = state.getValue(property);
            return value instanceof Boolean bool && bool == expected;
        }
        return false;
    }

    /**
     * Returns the first horizontal Direction or Axis value found among the state's properties, in
     * the order getProperties yields them. Vertical values are skipped.
     */
    public static Direction cannonAxisDirection(BlockState state, Direction fallbackFacing) {
        for (Property<?> property : state.getProperties()) {
            Comparable<?> value = state.getValue(property);
            if (value instanceof Direction direction && !direction.getAxis().isVertical()) return direction;
            if (value instanceof Direction.Axis axis && !axis.isVertical()) {
                // An axis carries no sign, so X is reported as EAST and Z as SOUTH.
                return axis == Direction.Axis.X ? Direction.EAST : Direction.SOUTH;
            }
        }
        // With no horizontal property, a horizontal fallback is returned as is, while a null or
        // vertical fallback gives NORTH.
        return fallbackFacing != null && !fallbackFacing.getAxis().isVertical() ? fallbackFacing : Direction.NORTH;
    }

    private static String blockPath(BlockState state) {
        return blockId(state).getPath();
    }

    private static ResourceLocation blockId(BlockState state) {
        return BuiltInRegistries.BLOCK.getKey(state.getBlock());
    }

    private static String itemPath(ItemStack stack) {
        return itemId(stack).getPath();
    }

    private static ResourceLocation itemId(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem());
    }

    /**
     * weaponKind returns NONE both for blocks outside the namespace and for namespaced paths with
     * no recognised name.
     */
    public enum WeaponKind { NONE, BIG_CANNON, DROP_MORTAR, AUTOCANNON, MOUNT, LOADER }

    public enum WeaponPart {
        /**
         * UNKNOWN is the shared result for foreign blocks, for empty or foreign items, and for
         * unmatched paths.
         */
        UNKNOWN,
        BARREL,
        CHAMBER,
        BREECH,
        MUZZLE,
        MOUNT,
        LOADER,
        RAM_HEAD,
        WORM_HEAD,
        RECOIL,
        AMMO_CONTAINER,
        PROJECTILE,
        PROPELLANT
    }
}
