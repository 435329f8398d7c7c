/*
 * Registers the battle key mappings and a spyglass ring overlay on the client event bus for the
 * create_stats mod.
 */
package com.alsator.battle.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * 客户端按键登记. 所有按键默认不绑定.
 */
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT)
public final class BattleKeys {

    /**
     * Category translation key shared by all three mappings, so they appear together in the
     * controls list.
     */
    public static final String CATEGORY = "key.categories.create_stats.battle";

    /** 开火. */
    public static final KeyMapping FIRE = new KeyMapping(
            "key.create_stats.battle.fire", InputConstants.Type.KEYSYM,
            InputConstants.UNKNOWN.getValue(), CATEGORY);

    /** 武器页开关. */
    public static final KeyMapping WEAPONS = new KeyMapping(
            "key.create_stats.battle.weapons", InputConstants.Type.KEYSYM,
            InputConstants.UNKNOWN.getValue(), CATEGORY);

    /** 千里眼指敌. */
    public static final KeyMapping DESIGNATE = new KeyMapping(
            "key.create_stats.battle.designate", InputConstants.Type.KEYSYM,
            InputConstants.UNKNOWN.getValue(), CATEGORY);

    private BattleKeys() {}

    /**
     * The mappings only work once registered here; the game looks up their bindings by the
     * translation keys given above.
     */
    @SubscribeEvent
    public static void keys(RegisterKeyMappingsEvent e) {
        e.register(FIRE);
        e.register(WEAPONS);
        e.register(DESIGNATE);
    }

    /** 千里眼指示环 · 画在 camera-overlay 层之上. */
    @SubscribeEvent
    public static void layers(RegisterGuiLayersEvent e) {
        // registerAbove places the ring directly over the vanilla camera overlays layer; the
        // ring's id is create_stats:battle_spyglass_ring and the drawing itself is done by
        // SpyglassDesignation.renderRing.
        e.registerAbove(VanillaGuiLayers.CAMERA_OVERLAYS,
                ResourceLocation.fromNamespaceAndPath(
                        "create_stats", "battle_spyglass_ring"),
                SpyglassDesignation::renderRing);
    }
}
