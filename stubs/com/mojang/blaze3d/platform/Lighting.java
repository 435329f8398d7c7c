// Stands in for Minecraft's com.mojang.blaze3d.platform.Lighting.
package com.mojang.blaze3d.platform;

import org.joml.Matrix4f;

public class Lighting {
    public static void setupFor3DItems() {
    }

    public static void setupForFlatItems() {
    }

    public static void setupLevel() {
    }

    public static void setupLevel(Matrix4f matrix) {
    }
}
