/*
 * Recognises foreign wiring items by their registry id and says what each is worth to our wiring.
 * TABLE maps each filled spool or wire id to its family and the WireTier it carries, and the empty
 * spool of the createaddition namespace acts as the remover. WIRING_ITEMS is a wider id set that
 * also covers loose wires and connectors, built from TABLE when the class loads. stockFor decides
 * how a spent spool is paid for, returning an empty spool to CREATE_ADDITION users.
 */
package com.alsator.compat;

import com.alsator.power.WireTier;

import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * The foreign wiring items createstats understands — from <b>CreateAddition</b> and
 * <b>Create: New Age</b> — kept as a table of raw item ids.
 */
public final class ForeignSpools {

    /** CreateAddition's empty spool. */
    private static final ResourceLocation CA_EMPTY_SPOOL =
            ResourceLocation.fromNamespaceAndPath("createaddition", "spool");

    /** The mod a spool comes from. */
    public enum Family { CREATE_ADDITION, NEW_AGE }

    /**
     * The family chooses the payment rule in stockFor, and the tier is the one the wire is laid
     * with.
     */
    public record Spool(Family family, WireTier tier) {}

    /** item id -> {family, carried tier}. */
    private static final Map<ResourceLocation, Spool> TABLE = Map.of(
            // CreateAddition: filled spool -> carried tier.
            ResourceLocation.fromNamespaceAndPath("createaddition", "copper_spool"), new Spool(Family.CREATE_ADDITION, WireTier.COPPER),
            ResourceLocation.fromNamespaceAndPath("createaddition", "gold_spool"), new Spool(Family.CREATE_ADDITION, WireTier.INSULATED),
            ResourceLocation.fromNamespaceAndPath("createaddition", "electrum_spool"), new Spool(Family.CREATE_ADDITION, WireTier.SHIELDED),
            ResourceLocation.fromNamespaceAndPath("createaddition", "festive_spool"), new Spool(Family.CREATE_ADDITION, WireTier.COPPER),
            // Create: New Age: wire -> carried tier.
            ResourceLocation.fromNamespaceAndPath("create_new_age", "copper_wire"), new Spool(Family.NEW_AGE, WireTier.COPPER),
            ResourceLocation.fromNamespaceAndPath("create_new_age", "overcharged_iron_wire"), new Spool(Family.NEW_AGE, WireTier.INSULATED),
            ResourceLocation.fromNamespaceAndPath("create_new_age", "overcharged_golden_wire"), new Spool(Family.NEW_AGE, WireTier.SHIELDED),
            ResourceLocation.fromNamespaceAndPath("create_new_age", "overcharged_diamond_wire"), new Spool(Family.NEW_AGE, WireTier.HV)
    );

    /** The foreign wiring items: spools, the empty spool, wires and connectors of both mods. */
    private static final Set<ResourceLocation> WIRING_ITEMS = buildWiringItems();

    private static Set<ResourceLocation> buildWiringItems() {
        // Begins with a mutable copy of TABLE's keys, then adds the empty spool and the loose
        // wires and connectors that carry no tier.
        final Set<ResourceLocation> ids = new java.util.HashSet<>(TABLE.keySet());
        ids.add(CA_EMPTY_SPOOL);
        for (final String path : new String[] { "copper_wire", "iron_wire", "gold_wire",
                "electrum_wire", "connector", "large_connector", "small_light_connector" }) {
            ids.add(ResourceLocation.fromNamespaceAndPath("createaddition", path));
        }
        for (final String path : new String[] { "electrical_connector", "street_light" }) {
            ids.add(ResourceLocation.fromNamespaceAndPath("create_new_age", path));
        }
        return ids;
    }

    static boolean isWiringItemId(@Nullable final ResourceLocation id) {
        return id != null && WIRING_ITEMS.contains(id);
    }

    public static boolean isWiringItem(@Nullable final ItemStack stack) {
        // Broader than isKnown, since connectors and loose wires match here as well. Empty and
        // null stacks never match.
        return stack != null && !stack.isEmpty() && isWiringItemId(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    private ForeignSpools() {}

    public static boolean anyForeignWireLoaded() {
        // True when either namespace's mod is loaded.
        return ModList.get().isLoaded("createaddition") || ModList.get().isLoaded("create_new_age");
    }

    @Nullable
    public static Spool of(final ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        // The lookup goes by the item's registry id, so components or count on the stack make no
        // difference.
        return TABLE.get(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    @Nullable
    public static WireTier tierOf(final ItemStack stack) {
        final Spool spool = of(stack);
        return spool == null ? null : spool.tier();
    }

    /** CreateAddition's empty spool, used as the wire remover. */
    public static boolean isRemover(final ItemStack stack) {
        return stack != null && !stack.isEmpty()
                && CA_EMPTY_SPOOL.equals(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    /** A filled foreign spool or the remover. */
    public static boolean isKnown(final ItemStack stack) {
        // Loose wires and connectors that appear only in WIRING_ITEMS are not known here.
        return of(stack) != null || isRemover(stack);
    }

    /** How a fired spool is paid for: a CreateAddition spool shrinks and hands back an empty
     *  spool; anything else just shrinks. Nothing is spent in creative. */
    public static BiConsumer<Player, ItemStack> stockFor(final ItemStack stack) {
        final Spool spool = of(stack);
        // Any non-CREATE_ADDITION item, and any item missing from TABLE, just shrinks by one.
        if (spool == null || spool.family() != Family.CREATE_ADDITION) return ForeignSpools::shrinkOne;
        return (player, held) -> {
            // In creative mode nothing is shrunk and no empty spool is given back.
            if (player.getAbilities().instabuild) return;
            held.shrink(1);
            giveBack(player, CA_EMPTY_SPOOL);
        };
    }

    private static void shrinkOne(final Player player, final ItemStack held) {
        if (!player.getAbilities().instabuild) held.shrink(1);
    }

    /** Into the inventory, and onto the ground if there is no room. */
    private static void giveBack(final Player player, final ResourceLocation id) {
        final net.minecraft.world.item.Item item =
                net.minecraft.core.registries.BuiltInRegistries.ITEM.getOptional(id).orElse(null);
        if (item == null) return;
        final ItemStack stack = new ItemStack(item);
        // Whatever the inventory cannot take is dropped at the player's position.
        if (!player.getInventory().add(stack)) player.drop(stack, false);
    }
}
