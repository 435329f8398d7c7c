/*
 * Enumerates the six cake flavors, each bundling a lowercase key, a tint colour, an ingredient
 * item fetched on demand and a status effect. The key is both the serialized form and the stem of
 * the batter, filled-mold and cake names, so keys must stay unique and non-empty.
 */
package com.alsator.baking;

import com.alsator.registry.ModItems;

import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public enum CakeFlavor implements StringRepresentable {
    /**
     * Each ingredient is a lambda, so the item is looked up only when ingredient() is called, not
     * when the enum is first initialised.
     */
    CARROT("carrot", 0xe2913a, () -> Items.CARROT, MobEffects.NIGHT_VISION),
    CINNAMON("cinnamon", 0xb9743c, () -> ModItems.CINNAMON.get(), MobEffects.MOVEMENT_SPEED),
    BLUEBERRY("blueberry", 0x6e74b4, () -> ModItems.BLUEBERRY.get(), MobEffects.JUMP),
    CACAO("cacao", 0x7a5233, () -> Items.COCOA_BEANS, MobEffects.DIG_SPEED),
    VANILLA("vanilla", 0xe6d6ae, () -> ModItems.VANILLA_BEAN.get(), MobEffects.REGENERATION),
    STRAWBERRY("strawberry", 0xd6544e, () -> ModItems.STRAWBERRY.get(), MobEffects.ABSORPTION);

    /**
     * 160 ticks, which is 8 seconds at 20 ticks per second.
     */
    public static final int SLICE_EFFECT_TICKS = 8 * 20;

    private final String key;
    private final int tint;
    private final Supplier<Item> ingredient;
    private final Holder<MobEffect> effect;

    CakeFlavor(String key, int tint, Supplier<Item> ingredient, Holder<MobEffect> effect) {
        this.key = key;
        this.tint = tint;
        this.ingredient = ingredient;
        this.effect = effect;
    }

    @Override
    public String getSerializedName() {
        return key;
    }

    public int tint() { return tint; }

    public Item ingredient() { return ingredient.get(); }

    public Holder<MobEffect> effect() { return effect; }

    public String batterName() { return key + "_cake_batter"; }

    public String filledMoldName() { return key + "_cake_mold"; }

    public String cakeName() { return key + "_cake"; }

    /**
     * Upper-cases only the first character, so "blueberry" gives "Blueberry"; an empty key would
     * make charAt(0) throw.
     */
    public String displayName() {
        return Character.toUpperCase(key.charAt(0)) + key.substring(1);
    }
}
