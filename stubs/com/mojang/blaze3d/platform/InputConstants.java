// Stands in for Minecraft's com.mojang.blaze3d.platform.InputConstants.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

public class InputConstants {
    public static final int KEY_1 = 49;
    public static final int KEY_A = 65;
    public static final int KEY_D = 68;
    public static final int KEY_E = 69;
    public static final int KEY_H = 72;
    public static final int KEY_Q = 81;
    public static final int KEY_S = 83;
    public static final int KEY_T = 84;
    public static final int KEY_W = 87;
    public static final int KEY_X = 88;
    public static final int KEY_Y = 89;
    public static final int KEY_SPACE = 32;
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_BACKSPACE = 259;
    public static final int KEY_DELETE = 261;
    public static final int KEY_RIGHT = 262;
    public static final int KEY_LEFT = 263;
    public static final int KEY_DOWN = 264;
    public static final int KEY_UP = 265;
    public static final int KEY_PAGEUP = 266;
    public static final int KEY_PAGEDOWN = 267;
    public static final int KEY_HOME = 268;
    public static final int KEY_END = 269;
    public static final int KEY_LSHIFT = 340;
    public static final int KEY_LCONTROL = 341;
    public static final int KEY_LALT = 342;
    public static final int KEY_RSHIFT = 344;
    public static final int KEY_RCONTROL = 345;
    public static final int KEY_RALT = 346;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    public static boolean isKeyDown(long window, int key) {
        return false;
    }

    public static Key getKey(int keyCode, int scanCode) {
        return keyCode == -1 ? Type.SCANCODE.getOrCreate(scanCode) : Type.KEYSYM.getOrCreate(keyCode);
    }

    public static Key getKey(String name) {
        for (Type type : Type.values()) {
            for (Key key : type.keys.values()) {
                if (key.getName().equals(name)) {
                    return key;
                }
            }
        }
        return UNKNOWN;
    }

    public enum Type {
        KEYSYM("key.keyboard"),
        SCANCODE("scancode"),
        MOUSE("key.mouse");

        private final String defaultPrefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String defaultPrefix) {
            this.defaultPrefix = defaultPrefix;
        }

        public Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(defaultPrefix + "." + v, this, v));
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        public net.minecraft.network.chat.Component getDisplayName() {
            return net.minecraft.network.chat.Component.literal(name);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
