/*
 * Each hook runs at the end of its LevelRenderer method, after vanilla work, and only forwards to
 * AwayCull; nothing is cancelled or changed.
 */
package com.alsator.mixin;

import com.alsator.cinecam.client.AwayCull;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Forwards section compile, chunk load and update events to {@link AwayCull}
 * via inject-only bodies.
 */
@Mixin(LevelRenderer.class)
abstract class LevelRendererCullEventsMixin {

    // A section finished compiling
    @Inject(method = "addRecentlyCompiledSection", at = @At("TAIL"))
    private void createstats$compiled(SectionRenderDispatcher.RenderSection sec, CallbackInfo ci) {
        // Receives the render section that was just recorded as recently compiled.
        AwayCull.compiled(sec);
    }

    // A chunk was loaded
    @Inject(method = "onChunkLoaded", at = @At("TAIL"))
    private void createstats$loaded(ChunkPos pos, CallbackInfo ci) {
        AwayCull.loaded(pos);
    }

    // The renderer was flagged for an update
    @Inject(method = "needsUpdate", at = @At("TAIL"))
    private void createstats$invalidated(CallbackInfo ci) {
        // needsUpdate takes no arguments, so AwayCull learns only that something changed, not
        // where.
        AwayCull.invalidated();
    }
}
