/*
 * Registers one armour material, pilot, through a deferred register and exposes it as a Holder.
 * The material takes its defence values from buildDefenseMap, uses netherite ingots as the repair
 * ingredient and draws its layer texture from create_stats:pilot. register(bus) must be called for
 * the holder to resolve.
 */
package com.alsator.registry;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The mod's own armour materials.
 */
public final class ModArmorMaterials {

    public static final DeferredRegister<ArmorMaterial> ARMOR_MATERIALS = DeferredRegister.create(Registries.ARMOR_MATERIAL, "create_stats");

    /**
     * Arguments in order: defence per slot, enchantability 15, equip sound, repair ingredient, one
     * texture layer, toughness 2.5 and knockback resistance 0.
     */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> PILOT = ARMOR_MATERIALS.register("pilot",
            () -> new ArmorMaterial(
                    buildDefenseMap(),
                    15,
                    SoundEvents.ARMOR_EQUIP_NETHERITE,
                    () -> Ingredient.of(new ItemLike[]{Items.NETHERITE_INGOT}),
                    List.of(new ArmorMaterial.Layer(ResourceLocation.fromNamespaceAndPath("create_stats", "pilot"))),
                    2.5f, 0.0f));

    private ModArmorMaterials() {
    }

    /**
     * Returns the deferred holder as a plain Holder, which is what the material's armour items
     * take.
     */
    public static Holder<ArmorMaterial> pilot() {
        return PILOT;
    }

    public static void register(IEventBus bus) {
        ARMOR_MATERIALS.register(bus);
    }

    /** Defence points per armour slot. */
    private static EnumMap<ArmorItem.Type, Integer> buildDefenseMap() {
        // Keyed by slot type, so each slot holds exactly one value.
        EnumMap<ArmorItem.Type, Integer> map = new EnumMap<>(ArmorItem.Type.class);
        map.put(ArmorItem.Type.HELMET, 3);
        map.put(ArmorItem.Type.CHESTPLATE, 8);
        map.put(ArmorItem.Type.LEGGINGS, 6);
        map.put(ArmorItem.Type.BOOTS, 3);
        // BODY is the body-armour slot, set apart from the four player slots.
        map.put(ArmorItem.Type.BODY, 11);
        return map;
    }
}
