// Stands in for Minecraft's net.minecraft.client.renderer.texture.SpriteContents.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.resources.ResourceLocation;

public class SpriteContents implements AutoCloseable {
    private final ResourceLocation name;
    private final int width;
    private final int height;
    private final NativeImage originalImage;

    public SpriteContents(ResourceLocation name, int width, int height) {
        this.name = name;
        this.width = width;
        this.height = height;
        this.originalImage = new NativeImage(width, height, false);
    }

    public ResourceLocation name() {
        return name;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public NativeImage getOriginalImage() {
        return originalImage;
    }

    @Override
    public void close() {
        originalImage.close();
    }
}
