/*
 * Hooks the holding chunk's static load check at its head so this mod can force a false answer;
 * when keepsParked returns false, the original check decides as before.
 */
package com.alsator.mixin;

import com.alsator.surveyor.UnseenRoutes;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Contraption parking: UnseenRoutes.keepsParked vetoes loading a held
 * sub-level, so a parked one stays in its holding chunk.
 */
@Mixin(targets = "dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunk",
        remap = false)
public abstract class SableParkedVetoMixin {

    /**
     * require = 0 means a missing target only disables the veto instead of failing the mixin.
     */
    @Inject(method = "canLoadSubLevel", at = @At("HEAD"), cancellable = true,
            remap = false, require = 0)
    private static void createStats$parkedStaysParked(ServerLevel level,
                                                      @Coerce Object subLevel,
                                                      CallbackInfoReturnable<Boolean> cir) {
        // Only ever forces false and never forces a load.
        if (UnseenRoutes.keepsParked(level, subLevel)) cir.setReturnValue(false);
    }
}
