/*
 * On the server, replaces the yaw a wheel mount computes with the Vcc4YawOverrides angle for its
 * position and the current game tick. A NaN from forTick means no override and keeps the original
 * result.
 */
package com.alsator.mixin;

import com.alsator.vccmk4.Vcc4YawOverrides;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "dev.ryanhcode.offroad.content.blocks.wheel_mount.WheelMountBlockEntity", remap = false)
public abstract class WheelMountYawMixin {
    /**
     * The ()D descriptor selects the no-argument overload returning double.
     */
    @Inject(method = "computeYaw()D", at = @At("RETURN"), cancellable = true, require = 0)
    private void createStats$continuousYaw(CallbackInfoReturnable<Double> cir) {
        BlockEntity self = (BlockEntity) (Object) this;
        Level level = self.getLevel();
        if (level == null || level.isClientSide) return;

        double angle = Vcc4YawOverrides.forTick(self.getBlockPos(), level.getGameTime());
        // Example: an override of 90 degrees returns about -1.5708 radians.
        if (!Double.isNaN(angle)) {
            // Override angle is in degrees with the opposite sign of the returned yaw.
            cir.setReturnValue(-Math.toRadians(angle));
        }
    }
}
