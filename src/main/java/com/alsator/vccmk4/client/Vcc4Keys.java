/*
 * Maps the console's integer key ids to Minecraft key bindings and physical inputs on the client.
 * KeyIds sorts each id into one of three kinds: a channel binding, a raw keyboard key or a raw
 * mouse button. Channel bindings resolve through mapping() to the vanilla movement bindings or to
 * the three aux mappings registered here. physical() turns any id into an InputConstants.Key, and
 * isHeld, name, leavesSeat and alsoBound all start from that key. resolve and resolveMouse work
 * the other way, turning a pressed key or button into an id and preferring a channel whose binding
 * matches.
 */
package com.alsator.vccmk4.client;

import com.alsator.vccmk4.core.Channel;
import com.alsator.vccmk4.core.KeyIds;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class Vcc4Keys {
    /**
     * Translation key for the controls-screen category that groups the three aux mappings.
     */
    private static final String CATEGORY = "key.categories.create_stats";

    /**
     * The aux mappings default to Z, X and C and can be rebound; they are static singletons so
     * alsoBound can recognise them by identity.
     */
    public static final KeyMapping AUX1 = new KeyMapping(
            "key.create_stats.vcc4_aux1", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Z, CATEGORY);
    public static final KeyMapping AUX2 = new KeyMapping(
            "key.create_stats.vcc4_aux2", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_X, CATEGORY);
    public static final KeyMapping AUX3 = new KeyMapping(
            "key.create_stats.vcc4_aux3", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_C, CATEGORY);

    private Vcc4Keys() {
    }

    @SubscribeEvent
    public static void register(RegisterKeyMappingsEvent event) {
        event.register(AUX1);
        event.register(AUX2);
        event.register(AUX3);
    }

    // The movement channels use the vanilla bindings; the aux channels use the mod's own keys.
    @Nullable
    public static KeyMapping mapping(Channel channel) {
        Options options = Minecraft.getInstance().options;
        // The switch over Channel must stay exhaustive, so a new constant needs a case here; NONE
        // yields null, so every caller null-checks.
        return switch (channel) {
            case FORWARD -> options.keyUp;
            case BACK -> options.keyDown;
            case LEFT -> options.keyLeft;
            case RIGHT -> options.keyRight;
            case JUMP -> options.keyJump;
            case SPRINT -> options.keySprint;
            case AUX1 -> AUX1;
            case AUX2 -> AUX2;
            case AUX3 -> AUX3;
            case NONE -> null;
        };
    }

    // The physical key a bound channel is bound to, or the raw key or mouse button an id names,
    // or null when nothing is bound.
    @Nullable
    public static InputConstants.Key physical(int id) {
        // A binding id follows whatever key the player has bound, so rebinding changes the result,
        // and an unbound mapping gives null rather than an unknown key.
        if (KeyIds.isBinding(id)) {
            @Nullable KeyMapping mapping = mapping(Channel.byId(id));
            return mapping == null || mapping.isUnbound() ? null : mapping.getKey();
        }
        if (KeyIds.isKey(id)) {
            // A raw key id becomes a key directly, without consulting any binding.
            return InputConstants.Type.KEYSYM.getOrCreate(KeyIds.glfwKey(id));
        }
        if (KeyIds.isMouse(id)) {
            return InputConstants.Type.MOUSE.getOrCreate(KeyIds.mouseButton(id));
        }
        // An id of no recognised kind has no physical input.
        return null;
    }

    // Reads the live key or button state from the window rather than the binding's pressed flag.
    public static boolean isHeld(int id) {
        InputConstants.Key key = physical(id);
        if (key == null) return false;
        // The native GLFW window handle is needed by the polling calls below.
        long window = Minecraft.getInstance().getWindow().getWindow();
        // Raw ids always become KEYSYM or MOUSE keys, so only a binding id can reach the SCANCODE
        // branch.
        return switch (key.getType()) {
            case KEYSYM -> InputConstants.isKeyDown(window, key.getValue());
            case MOUSE -> GLFW.glfwGetMouseButton(window, key.getValue()) == GLFW.GLFW_PRESS;
            // Scancode keys fall back to the binding's own state.
            case SCANCODE -> KeyIds.isBinding(id) && mapping(Channel.byId(id)) != null
                    && mapping(Channel.byId(id)).isDown();
        };
    }

    public static String name(int id) {
        InputConstants.Key key = physical(id);
        // When nothing is bound, the result is an empty string, so callers show a blank label
        // instead of failing.
        return key == null ? "" : key.getDisplayName().getString();
    }

    // The channel whose binding matches the pressed key, else a raw key id.
    public static int resolve(int keyCode, int scanCode) {
        // The channels are tried in declaration order, so when two channels share a key the
        // earlier one's id wins.
        for (Channel channel : Channel.values()) {
            @Nullable KeyMapping mapping = mapping(channel);
            if (mapping != null && !mapping.isUnbound() && mapping.matches(keyCode, scanCode)) {
                return channel.id();
            }
        }
        // A key matching no channel still gets a raw id, so unbound keys can be used too.
        return KeyIds.key(keyCode);
    }

    /**
     * Mouse counterpart of resolve, with the same first-channel-wins order and a raw mouse id as
     * fallback.
     */
    public static int resolveMouse(int button) {
        for (Channel channel : Channel.values()) {
            @Nullable KeyMapping mapping = mapping(channel);
            if (mapping != null && !mapping.isUnbound() && mapping.matchesMouse(button)) {
                return channel.id();
            }
        }
        return KeyIds.mouse(button);
    }

    // True when the key is the one bound to sneak, which dismounts the seat.
    public static boolean leavesSeat(int id) {
        InputConstants.Key key = physical(id);
        var shift = Minecraft.getInstance().options.keyShift;
        // An unbound sneak mapping never matches, even if the id has no key.
        return key != null && !shift.isUnbound() && key.equals(shift.getKey());
    }

    // Names of the other bindings on the same key, ignoring the aux keys and GUI-only bindings.
    public static List<String> alsoBound(int id) {
        List<String> names = new ArrayList<>();
        InputConstants.Key key = physical(id);
        if (key == null) return names;
        // The id's own binding is excluded so the list names only other bindings; raw ids have no
        // own binding.
        @Nullable KeyMapping own = KeyIds.isBinding(id) ? mapping(Channel.byId(id)) : null;
        for (KeyMapping other : Minecraft.getInstance().options.keyMappings) {
            // Identity comparison skips the three aux singletons wherever they appear in the
            // options list.
            if (other == own || other == AUX1 || other == AUX2 || other == AUX3) continue;
            if (other.isUnbound() || !key.equals(other.getKey())) continue;
            // GUI-context bindings only act inside screens, so they are not reported as clashes.
            if (other.getKeyConflictContext() == KeyConflictContext.GUI) continue;
            String displayName = Component.translatable(other.getName()).getString();
            // Bindings whose translated names coincide are listed once.
            if (!names.contains(displayName)) names.add(displayName);
        }
        return names;
    }
}
