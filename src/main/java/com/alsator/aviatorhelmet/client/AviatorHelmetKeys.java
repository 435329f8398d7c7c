/*
 * Defines the helmet's two key mappings and turns their presses into packets every client tick. A
 * custom conflict context makes the keys active only in game while the helmet is worn.
 * onClientTick drains the queued clicks and sends AviatorHelmetPacket 0 for a goggle flick or 1
 * for a tone step. A tone step also notifies AviatorHud at once, without waiting for the server.
 */
package com.alsator.aviatorhelmet.client;

import com.alsator.aviatorhelmet.AviatorHelmetPacket;
import com.alsator.aviatorhelmet.AviatorHelmets;
import com.alsator.aviatorhelmet.AviatorKeyNames;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT)
public final class AviatorHelmetKeys {

    /** The bindings are only active in game while the helmet is worn. */
    static final IKeyConflictContext WEARING = new IKeyConflictContext() {
        @Override
        public boolean isActive() {
            Minecraft mc = Minecraft.getInstance();
            // Both conditions are checked on every query, so taking the helmet off disables the
            // keys immediately.
            return KeyConflictContext.IN_GAME.isActive()
                    && mc.player != null && !AviatorHelmets.worn(mc.player).isEmpty();
        }

        @Override
        public boolean conflicts(IKeyConflictContext other) {
            // The context conflicts only with itself, so other mappings may share V or H without
            // being flagged.
            return other == this;
        }
    };

    /** V: flick the goggles. */
    public static final KeyMapping GOGGLES = new KeyMapping(
            AviatorKeyNames.GOGGLES, WEARING,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V, AviatorKeyNames.CATEGORY);
    /** H: cycle the HUD colour. */
    public static final KeyMapping TONE = new KeyMapping(
            AviatorKeyNames.TONE, WEARING,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_H, AviatorKeyNames.CATEGORY);

    private AviatorHelmetKeys() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        boolean wearing = mc.player != null && !AviatorHelmets.worn(mc.player).isEmpty();
        // Each queued press is consumed even when no helmet is worn, so presses never pile up and
        // fire later once one is put on.
        while (GOGGLES.consumeClick()) {
            if (wearing) PacketDistributor.sendToServer(new AviatorHelmetPacket(AviatorHelmetPacket.FLICK_GOGGLES));
        }
        while (TONE.consumeClick()) {
            if (wearing) {
                PacketDistributor.sendToServer(new AviatorHelmetPacket(AviatorHelmetPacket.TONE));
                // The HUD hears of the new tone straight away, while the server updates the
                // stack's component.
                AviatorHud.toneChanged();
            }
        }
    }
}
