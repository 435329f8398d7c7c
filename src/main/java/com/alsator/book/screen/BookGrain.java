/*
 * Bakes two square grain textures by sampling Grain's colour function once per pixel, registers
 * them with the texture manager under fixed ids, and draws them repeated across rectangles. ensure
 * must run before tile, because tile only names an id and draws whatever is registered under it.
 * The two static fields hold the last baked textures, so a later ensure can tell whether the
 * manager still holds them and skip rebaking.
 */
package com.alsator.book.screen;

import com.alsator.book.layout.Grain;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The procedural paper-fibre and vinyl-grain textures, baked from
 * {@link Grain} and drawn as tiles inside the canvas.
 */
@OnlyIn(Dist.CLIENT)
final class BookGrain {

    static final ResourceLocation PAPER = ResourceLocation.fromNamespaceAndPath(
            "create_stats", "book/paper_grain");
    static final ResourceLocation VINYL = ResourceLocation.fromNamespaceAndPath(
            "create_stats", "book/vinyl_grain");

    /**
     * Side length in pixels of each baked texture, and also the step and texture size tile uses
     * when repeating it.
     */
    private static final int TILE = 256;

    private static DynamicTexture paper;
    private static DynamicTexture vinyl;

    private BookGrain() {}

    /** Bakes both textures, re-baking either that is no longer the registered one. */
    static void ensure() {
        TextureManager textures = Minecraft.getInstance().getTextureManager();
        // Each texture gets its own base colour, spread and seed, and the result replaces the
        // field so the next call can compare it with the registry.
        paper = bake(textures, PAPER, paper, -986644, 0.018f, 21);
        vinyl = bake(textures, VINYL, vinyl, -13946052, 0.030f, 11);
    }

    private static DynamicTexture bake(
            TextureManager textures, ResourceLocation id, DynamicTexture current,
            int base, float spread, int seed) {
        // Reuse the baked texture only while it is still the one registered under this id.
        AbstractTexture registered = textures.getTexture(id, null);
        // Otherwise the manager has dropped or replaced the texture, so a fresh image is baked and
        // registered, replacing whatever is under the id.
        if (current != null && registered == current) return current;
        NativeImage image = new NativeImage(TILE, TILE, false);
        for (int y = 0; y < TILE; y++) {
            for (int x = 0; x < TILE; x++) {
                // The swap below keeps alpha and green and trades red with blue, e.g. 0xFF112233
                // is written as 0xFF332211.
                int argb = Grain.colour(base, spread, x, y, 2, seed);
                // ARGB -> the ABGR the texture reads as RGBA: a channel swap.
                image.setPixelRGBA(x, y,
                        (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16));
            }
        }
        DynamicTexture texture = new DynamicTexture(image);
        // Registering under the same id replaces the earlier texture, so the reuse check above
        // matches this object on the next call.
        textures.register(id, texture);
        return texture;
    }

    /** Draws a texture tiled over a rectangle. */
    static void tile(GuiGraphics graphics, ResourceLocation texture,
                     int x0, int y0, int x1, int y1) {
        // Steps by whole tiles from the top-left corner, cutting the last row and column to what
        // remains, e.g. a 600-wide rectangle gets tiles 256, 256 and 88 wide, each sampled from
        // the texture origin.
        for (int y = y0; y < y1; y += TILE) {
            for (int x = x0; x < x1; x += TILE) {
                // Passing the full 256×256 texture size makes a partial tile take a cropped region
                // rather than a stretched one.
                graphics.blit(texture, x, y, 0.0F, 0.0F,
                        Math.min(TILE, x1 - x), Math.min(TILE, y1 - y), TILE, TILE);
            }
        }
    }
}
