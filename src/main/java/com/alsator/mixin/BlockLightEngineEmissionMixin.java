/*
 * Hooks the client block light engine's emission lookup so that the dynamic light field, painted by
 * ClientDynamicLights, raises (never lowers) the light a block gives off, for the bound engine only.
 */
package com.alsator.mixin;

import com.alsator.dynlight.DynamicLightField;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.BlockLightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockLightEngine.class)
public abstract class BlockLightEngineEmissionMixin {

    /** The baked emission, raised to the dynamic field's level at the position when this is the bound engine. */
    @Inject(method = "getEmission", at = @At("RETURN"), cancellable = true)
    private void createstats$dynamicEmission(long packedPos, BlockState state, CallbackInfoReturnable<Integer> cir) {
        cir.setReturnValue(DynamicLightField.emission(this, packedPos, cir.getReturnValueI()));
    }
}
