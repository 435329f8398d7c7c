/*
 * Declares three in-game keybinds in one shared controls category and registers them on the mod
 * event bus when NeoForge fires RegisterKeyMappingsEvent during client loading. The same static
 * instances are both registered here and read for key presses, so they must stay single static
 * fields. The KEYSYM type with GLFW key codes sets the defaults, and InputConstants.UNKNOWN leaves
 * one key unbound.
 */
package com.alsator.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

import org.lwjgl.glfw.GLFW;

/**
 * Client keybind registration.
 *
 * <p>Keybinds are registered on the mod bus ({@link RegisterKeyMappingsEvent}).
 */
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ModKeyMappings {

    private ModKeyMappings() {}

    /** Key-binding category shown in the controls screen. */
    private static final String CATEGORY = "key.categories.create_stats";

    /** Default: {@code G}. Toggles the helmet's night vision. */
    public static final KeyMapping TOGGLE_HELMET_NIGHT_VISION = new KeyMapping(
            "key.create_stats.helmet_night_vision",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_G,
            CATEGORY);

    /** Default: {@code V}. Toggles the helmet visor. */
    public static final KeyMapping TOGGLE_HELMET_VISOR = new KeyMapping(
            "key.create_stats.helmet_visor",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_V,
            CATEGORY);

    /** Opens the support terminal. Unbound by default. */
    public static final KeyMapping OPEN_SUPPORT_TERMINAL = new KeyMapping(
            "key.create_stats.support_terminal",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            InputConstants.UNKNOWN.getValue(),
            CATEGORY);

    /**
     * Runs once during loading; a KeyMapping not passed to event.register here does not appear in
     * the controls screen.
     */
    @SubscribeEvent
    public static void register(RegisterKeyMappingsEvent event) {
        event.register(TOGGLE_HELMET_NIGHT_VISION);
        event.register(TOGGLE_HELMET_VISOR);
        event.register(OPEN_SUPPORT_TERMINAL);
    }
}
