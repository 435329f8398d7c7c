/*
 * After vanilla has powered a lightning rod, the bolt's strike position is passed to StormCoilBE,
 * which handles all storm coil logic.
 */
package com.alsator.mixin;

import com.alsator.blockentity.StormCoilBE;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks {@link LightningBolt#powerLightningRod()} to notify a storm coil at the struck position.
 */
@Mixin(LightningBolt.class)
public abstract class LightningBoltStormCoilMixin {

    /**
     * Shadowed so the hook can skip visual-only bolts.
     */
    @Shadow private boolean visualOnly;

    @Inject(method = "powerLightningRod", at = @At("TAIL"))
    private void create_stats$stormCoil(CallbackInfo ci) {
        if (visualOnly) return;                       // visual-only bolts don't count as strikes

        LightningBolt bolt = (LightningBolt) (Object) this;
        Level level = bolt.level();
        // The struck block is the one just below the bolt's position.
        BlockPos strike = BlockPos.containing(bolt.getX(), bolt.getY() - 1.0E-6, bolt.getZ());
        StormCoilBE.struck(level, strike);
    }
}
