/*
 * Runs at the head of two pipeline calls and lets them proceed untouched only when the handle's
 * runtime id is Integer.MIN_VALUE or is still a key in the shadowed activeSubLevels map. For any
 * other handle, readPose may be short-circuited to the logical pose, and onStatsChanged is always
 * reported and cancelled.
 */
package com.alsator.mixin;

import com.alsator.flight.bridge.SablePoseGuard;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Guards the pipeline's readPose and onStatsChanged against handles whose
 * runtime id is no longer in activeSubLevels: readPose may be answered from
 * the logical pose instead, and onStatsChanged is reported and skipped.
 */
@Mixin(targets = "dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline",
        remap = false)
public abstract class RapierReadPoseGuardMixin {

    @Shadow(remap = false) @Final
    private Int2ObjectMap<?> activeSubLevels;

    /**
     * require = 0 lets the mixin apply without error when the target method is absent, which only
     * disables this guard.
     */
    @Inject(method = "readPose", at = @At("HEAD"), cancellable = true,
            remap = false, require = 0)
    private void createStats$readPoseOfLiveBodiesOnly(
            @Coerce Object handle, @Coerce Object newLogicalPose,
            CallbackInfoReturnable<Object> cir) {
        int id = SablePoseGuard.runtimeId(handle);
        // A MIN_VALUE id is treated as unknown and passes through unguarded, like a live id.
        if (id == Integer.MIN_VALUE || activeSubLevels.containsKey(id)) return;
        // A false answer lets the original readPose run; only true makes it return newLogicalPose
        // itself.
        if (SablePoseGuard.answerFromLogicalPose(handle, newLogicalPose,
                "readPose")) {
            cir.setReturnValue(newLogicalPose);
        }
    }

    @Inject(method = "onStatsChanged", at = @At("HEAD"), cancellable = true,
            remap = false, require = 0)
    private void createStats$statsOfLiveBodiesOnly(
            @Coerce Object handle, CallbackInfo ci) {
        int id = SablePoseGuard.runtimeId(handle);
        if (id == Integer.MIN_VALUE || activeSubLevels.containsKey(id)) return;
        SablePoseGuard.report(handle, "onStatsChanged");
        // Cancelling at HEAD skips the whole original body for the stale handle.
        ci.cancel();
    }
}
