/*
 * Owns one GL texture with storage for levels 0 to maxLevel, plus one CPU-side NativeImage per
 * level, all sized in the constructor. upload can be called repeatedly. Each call rebuilds the
 * chain through MipChain, writes each level into its image and sends it to the bound texture.
 * close frees the images and the GL id.
 */
package com.alsator.renderer.inventory;

import com.alsator.renderer.BitmapFont;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * An RGBA texture whose full mip chain is built on the CPU ({@link MipChain}) and uploaded level by
 * level.
 */
@OnlyIn(Dist.CLIENT)
public final class MipTexture extends AbstractTexture {

    private final int width;
    private final int height;
    private final int maxLevel;
    /** The upload images, indexed by mip level. */
    private final NativeImage[] images;

    public MipTexture(int width, int height, int maxLevel) {
        // Allocating the images and the GL storage requires the render thread or the init phase.
        RenderSystem.assertOnRenderThreadOrInit();
        this.width = width;
        this.height = height;
        this.maxLevel = maxLevel;
        this.images = new NativeImage[maxLevel + 1];
        for (int level = 0; level <= maxLevel; level++) {
            // Level sizes come from right shifts, which matches the halving in MipChain.build.
            images[level] = new NativeImage(NativeImage.Format.RGBA, width >> level, height >> level, true);
        }
        // GL storage for every level
        TextureUtil.prepareImage(NativeImage.InternalGlFormat.RGBA, getId(), maxLevel, width, height);
    }

    @Override
    public void load(ResourceManager manager) {
        // the chain is CPU-built; nothing to fetch
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /** Build the chain from level 0 and upload every level. */
    public void upload(int[] level0) {
        // build throws if level0 is not width*height long, before anything is bound or written.
        int[][] chain = MipChain.build(level0, width, height, maxLevel);
        // The per-level uploads target whichever texture is currently bound, so this one must be
        // bound first.
        bind();
        for (int level = 0; level <= maxLevel; level++) {
            NativeImage image = images[level];
            int levelWidth = width >> level, levelHeight = height >> level;
            int[] pixels = chain[level];
            for (int y = 0; y < levelHeight; y++) {
                for (int x = 0; x < levelWidth; x++) {
                    image.setPixelRGBA(x, y, BitmapFont.argbToAbgr(pixels[y * levelWidth + x]));
                }
            }
            // Passing false keeps the image open, so later upload calls can reuse it.
            image.upload(level, 0, 0, false);
        }
    }

    /** @see net.minecraft.client.renderer.texture.AbstractTexture#close() */
    @Override
    public void close() {
        for (int level = 0; level <= maxLevel; level++) {
            // The null checks let a second close skip images that are already freed.
            if (images[level] != null) {
                images[level].close();
                images[level] = null;
            }
        }
        releaseId();
    }
}
