/*
 * Turns fluids and fluid id strings into client-side colors, sprites and display names. colorFor
 * checks a per-Fluid cache; on a miss, it averages texels near the centre of the fluid's still
 * sprite and multiplies by the fluid's tint, with fixed colors for water and lava. The id-based
 * helpers parse the id, resolve it through the fluid registry and delegate, catching every
 * Throwable, so each path ends in a fallback value instead of an exception.
 */
package com.alsator.renderer;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Client-side fluid colors, derived from each fluid's still sprite and tint
 * via IClientFluidTypeExtensions.
 */
@OnlyIn(Dist.CLIENT)
public final class FluidPalette {

    private FluidPalette() {}

    // Per-fluid cache of computed colors.
    private static final Object2IntOpenHashMap<Fluid> CACHE = new Object2IntOpenHashMap<>();

    private static final int FALLBACK_WATER   = 0xFF2E8FE0;
    private static final int FALLBACK_LAVA    = 0xFFCF7515;
    private static final int FALLBACK_GENERIC = 0xFF6CC1E5;

    public static int colorFor(FluidStack stack) {
        if (stack == null || stack.isEmpty()) return FALLBACK_GENERIC;
        Fluid fluid = stack.getFluid();
        if (fluid == null) return FALLBACK_GENERIC;
        // The lock covers only the lookup and the store, not the computation, so two threads can
        // compute the same fluid and the later put overwrites the earlier one.
        synchronized (CACHE) {
            // Integer.MIN_VALUE marks a miss. Every color this class produces has alpha 0xFF, so a
            // cached value never equals it.
            int hit = CACHE.getOrDefault(fluid, Integer.MIN_VALUE);
            if (hit != Integer.MIN_VALUE) return hit;
        }
        // The cache is keyed by Fluid alone, so the first stack's result is reused for every later
        // stack of that fluid.
        int computed = computeColor(stack, fluid);
        synchronized (CACHE) { CACHE.put(fluid, computed); }
        return computed;
    }

    /** Color for a fluid id string, with fallbacks for unknown ids. */
    public static int colorForFluidId(String id) {
        if (id == null || id.isEmpty()) return FALLBACK_GENERIC;
        try {
            ResourceLocation loc = ResourceLocation.parse(id);
            Fluid fluid = BuiltInRegistries.FLUID.get(loc);
            // Ids the registry does not know resolve to null or EMPTY; water and lava ids still
            // get their fixed colors in that case.
            if (fluid == null || fluid == Fluids.EMPTY) {
                if ("minecraft:water".equals(id)) return FALLBACK_WATER;
                if ("minecraft:lava".equals(id)) return FALLBACK_LAVA;
                return FALLBACK_GENERIC;
            }
            return colorFor(new FluidStack(fluid, 1));
        } catch (Throwable ignored) {
            return FALLBACK_GENERIC;
        }
    }

    private static int computeColor(FluidStack stack, Fluid fluid) {
        // Water and lava, still or flowing, skip texture sampling entirely.
        if (fluid == Fluids.WATER || fluid == Fluids.FLOWING_WATER) return FALLBACK_WATER;
        if (fluid == Fluids.LAVA || fluid == Fluids.FLOWING_LAVA) return FALLBACK_LAVA;

        int base = FALLBACK_GENERIC;
        try {
            IClientFluidTypeExtensions ext = IClientFluidTypeExtensions.of(fluid);
            ResourceLocation tex = ext.getStillTexture(stack);
            if (tex != null) {
                Minecraft mc = Minecraft.getInstance();
                TextureAtlasSprite sprite = mc.getModelManager()
                        .getAtlas(InventoryMenu.BLOCK_ATLAS)
                        .getSprite(tex);
                if (sprite != null) {
                    SpriteContents contents = sprite.contents();
                    int w = contents.width();
                    int h = contents.height();
                    if (w > 0 && h > 0) {
                        // Average a 3x3 patch around the center, skipping
                        // nearly transparent texels.
                        long r = 0, g = 0, b = 0;
                        int n = 0;
                        int cx = w / 2, cy = h / 2;
                        for (int dy = -1; dy <= 1; dy++) {
                            for (int dx = -1; dx <= 1; dx++) {
                                // Coordinates are clamped to the texture, so on a 1x1 sprite all
                                // nine samples read the one texel.
                                int x = Math.max(0, Math.min(w - 1, cx + dx));
                                int y = Math.max(0, Math.min(h - 1, cy + dy));
                                // getPixelRGBA packs the channels as ABGR
                                int argb = contents.getOriginalImage().getPixelRGBA(x, y);
                                // Texels with alpha under 16 are skipped; if all nine are skipped,
                                // base stays the generic fallback.
                                if (((argb >>> 24) & 0xFF) < 16) continue;
                                r += argb & 0xFF;
                                g += (argb >>> 8) & 0xFF;
                                b += (argb >>> 16) & 0xFF;
                                n++;
                            }
                        }
                        if (n > 0) {
                            // Each channel is the integer mean of the kept texels, repacked as
                            // opaque ARGB.
                            base = 0xFF000000 | ((int)(r / n) << 16)
                                    | ((int)(g / n) << 8) | (int)(b / n);
                        }
                    }
                }
            }
            // Multiply by the fluid's tint; white or missing tints leave the
            // color unchanged.
            int tint = ext.getTintColor(stack);
            // Tints whose RGB is all 0xFF are ignored whatever their alpha. Otherwise each channel
            // is scaled by tint/255, so a base of 200 with a tint of 128 gives 100.
            if (tint != 0xFFFFFFFF && (tint & 0x00FFFFFF) != 0x00FFFFFF) {
                int tr = (tint >> 16) & 0xFF, tg = (tint >> 8) & 0xFF, tb = tint & 0xFF;
                int br = (base >> 16) & 0xFF, bg = (base >> 8) & 0xFF, bb = base & 0xFF;
                base = 0xFF000000 | ((br * tr / 255) << 16)
                        | ((bg * tg / 255) << 8) | (bb * tb / 255);
            }
            return base;
        } catch (Throwable ignored) {
            return FALLBACK_GENERIC;
        }
    }

    /** Still sprite from the block atlas for a fluid id, or null if unknown. */
    public static TextureAtlasSprite stillSpriteForFluidId(String id) {
        // Requires a namespaced id. Unknown fluids, a missing texture or any thrown error all
        // yield null.
        if (id == null || id.isEmpty() || !id.contains(":")) return null;
        try {
            ResourceLocation loc = ResourceLocation.parse(id);
            Fluid fluid = BuiltInRegistries.FLUID.get(loc);
            if (fluid == null || fluid == Fluids.EMPTY) return null;
            FluidStack stack = new FluidStack(fluid, 1);
            IClientFluidTypeExtensions ext = IClientFluidTypeExtensions.of(fluid);
            ResourceLocation tex = ext.getStillTexture(stack);
            if (tex == null) return null;
            return Minecraft.getInstance().getModelManager()
                    .getAtlas(InventoryMenu.BLOCK_ATLAS).getSprite(tex);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Human-readable fluid name: FluidStack.getHoverName(), falling back to a
     * prettified id path.
     */
    public static String displayNameForFluidId(String id) {
        // Null, empty or non-namespaced ids read as None; a failure after parsing reads as Fluid.
        if (id == null || id.isEmpty()) return "None";
        if (!id.contains(":")) return "None";
        try {
            ResourceLocation loc = ResourceLocation.parse(id);
            Fluid fluid = BuiltInRegistries.FLUID.get(loc);
            if (fluid != null && fluid != Fluids.EMPTY) {
                String name = new FluidStack(fluid, 1).getHoverName().getString();
                if (name != null && !name.isEmpty()) return name;
            }
            String path = loc.getPath();
            if (path.isEmpty()) return "Fluid";
            // Unregistered fluids take their name from the id path: mymod:molten_iron becomes
            // Molten iron, with only the first letter capitalised.
            return Character.toUpperCase(path.charAt(0)) + path.substring(1).replace('_', ' ');
        } catch (Throwable ignored) {
            return "Fluid";
        }
    }
}
