/*
 * Runs after vanilla findLightningRod and may replace its answer with a storm coil. It scans
 * StormCoilIndex for this level, pruning entries that are unloaded or no longer coils. It keeps
 * the nearest crown that is in range and tops its column, then lets CoilCatch.beatsRod compare
 * that distance with the vanilla rod's.
 */
package com.alsator.mixin;

import com.alsator.blockentity.StormCoilBE;
import com.alsator.stormcoil.CoilCatch;
import com.alsator.stormcoil.StormCoilIndex;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Storm coil intercept on the lightning rod query: a coil wins when its crown
 * is within the coil's catch radius of the strike, tops its column, and beats
 * the nearest vanilla rod. Index entries that are unloaded or no longer a coil
 * are dropped. */
@Mixin(ServerLevel.class)
public abstract class ServerLevelStormCoilMixin {

    @Inject(method = "findLightningRod", at = @At("RETURN"), cancellable = true)
    private void create_stats$stormCoil(BlockPos near, CallbackInfoReturnable<Optional<BlockPos>> cir) {
        ServerLevel self = (ServerLevel) (Object) this;
        Optional<BlockPos> vanilla = cir.getReturnValue();
        // The rod distance is measured from the block below the returned position; -1 stands for
        // no vanilla rod.
        long rodSq = vanilla != null && vanilla.isPresent()
                ? (long) vanilla.get().below().distSqr(near) : -1L;
        BlockPos best = null;
        long bestSq = Long.MAX_VALUE;
        for (BlockPos coilPos : StormCoilIndex.in(self)) {
            if (!self.isLoaded(coilPos) || !(self.getBlockEntity(coilPos) instanceof StormCoilBE coil)) {
                StormCoilIndex.remove(self, coilPos);
                continue;
            }
            BlockPos crown = coil.crown();
            long sq = (long) crown.distSqr(near);
            // The strict less-than keeps the first coil found when two are equally near.
            if (sq < bestSq && CoilCatch.inRadius(coil.coilStage(), sq)
                    && StormCoilBE.isColumnTop(self, crown)) {
                best = crown;
                bestSq = sq;
            }
        }
        // Returns the position one above the crown, just as rodSq was measured from one below
        // vanilla's answer.
        if (best != null && CoilCatch.beatsRod(bestSq, rodSq)) cir.setReturnValue(Optional.of(best.above()));
    }
}
