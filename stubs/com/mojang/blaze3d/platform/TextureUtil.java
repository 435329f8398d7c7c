// Stands in for Minecraft's com.mojang.blaze3d.platform.TextureUtil.
package com.mojang.blaze3d.platform;

public class TextureUtil {
    private static int nextId = 1;

    public static synchronized int generateTextureId() {
        return nextId++;
    }

    public static void releaseTextureId(int id) {
    }

    public static void prepareImage(int id, int width, int height) {
    }

    public static void prepareImage(NativeImage.InternalGlFormat format, int id, int width, int height) {
    }

    public static void prepareImage(NativeImage.InternalGlFormat format, int id, int maxLevel, int width, int height) {
    }
}
