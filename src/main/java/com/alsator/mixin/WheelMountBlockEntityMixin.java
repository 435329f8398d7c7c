/*
 * Replaces a wheel mount's server-side steering signal with a per-tick override from
 * WheelMountSteeringOverrides. When an entry exists for this position and game tick, its signals
 * are combined as left minus right and copied into both the server and client steering fields. The
 * block entity is synced when any value changed, and the combined value is returned in place of
 * the original computation. With no matching entry the original method runs. Hit and miss logging
 * are each throttled to one line per 20 ticks.
 */
package com.alsator.mixin;

import com.alsator.DebugLogging;
import com.alsator.flight.runtime.WheelMountSteeringOverrides;
import com.simibubi.create.foundation.blockEntity.SyncedBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "dev.ryanhcode.offroad.content.blocks.wheel_mount.WheelMountBlockEntity", remap = false)
public abstract class WheelMountBlockEntityMixin {
    /**
     * Static, so the 20-tick throttles are shared by every wheel mount, not kept per block;
     * MIN_VALUE means never logged.
     */
    @Unique private static long createStats$lastOverrideLogTick = Long.MIN_VALUE;
    @Unique private static long createStats$lastOverrideMissLogTick = Long.MIN_VALUE;

    @Shadow private int lastServerSteeringSignal;
    @Shadow private int lastServerSteeringSignalLeft;
    @Shadow private int lastServerSteeringSignalRight;
    @Shadow protected int clientSteeringSignalLeft;
    @Shadow protected int clientSteeringSignalRight;
    @Shadow private int clientSteeringSignal;

    @Inject(method = "getSteeringSignal", at = @At("HEAD"), cancellable = true)
    private void createStats$injectFccSteeringSignal(CallbackInfoReturnable<Integer> cir) {
        BlockEntity self = (BlockEntity) (Object) this;
        Level level = self.getLevel();
        // Client-side calls always fall through to the original method.
        if (level == null || level.isClientSide) return;

        BlockPos pos = self.getBlockPos();
        long tick = level.getGameTime();
        WheelMountSteeringOverrides.Entry active = WheelMountSteeringOverrides.getForTick(pos, tick);
        if (active == null) {
            // The MIN_VALUE check is needed because tick minus Long.MIN_VALUE overflows to a
            // negative value and would never reach 20.
            if (createStats$lastOverrideMissLogTick == Long.MIN_VALUE
                    || tick - createStats$lastOverrideMissLogTick >= 20L) {
                createStats$lastOverrideMissLogTick = tick;
                // peek only tells a missing entry apart from one stored for another tick, for the
                // log message.
                WheelMountSteeringOverrides.Entry peek = WheelMountSteeringOverrides.peek(pos);
                if (peek == null) {
                    DebugLogging.fccInfo(
                            "[FCC/WHEEL_OVERRIDE_MISS] pos={} tick={} reason=no-entry",
                            pos,
                            tick
                    );
                } else {
                    DebugLogging.fccInfo(
                            "[FCC/WHEEL_OVERRIDE_MISS] pos={} tick={} reason=tick-mismatch entryTick={} left={} right={}",
                            pos,
                            tick,
                            peek.tick(),
                            peek.leftSignal(),
                            peek.rightSignal()
                    );
                }
            }
            return;
        }

        int left = active.leftSignal();
        int right = active.rightSignal();
        // Example: left 12 and right 5 give 7; left 3 and right 9 give -6.
        int combined = left - right;

        // All three values are compared because left 4, right 2 and left 6, right 4 share the
        // difference 2 but are still a change.
        boolean changed = combined != this.lastServerSteeringSignal
                || left != this.lastServerSteeringSignalLeft
                || right != this.lastServerSteeringSignalRight;
        this.lastServerSteeringSignal = combined;
        this.lastServerSteeringSignalLeft = left;
        this.lastServerSteeringSignalRight = right;
        this.clientSteeringSignal = combined;
        this.clientSteeringSignalLeft = left;
        this.clientSteeringSignalRight = right;

        if (changed && level != null) {
            // setChanged and sendData run only on a change, so repeating the same override each
            // tick does not resend data.
            self.setChanged();
            if (self instanceof SyncedBlockEntity syncedBlockEntity) {
                syncedBlockEntity.sendData();
            }
        }

        if (createStats$lastOverrideLogTick == Long.MIN_VALUE
                || tick - createStats$lastOverrideLogTick >= 20L) {
            createStats$lastOverrideLogTick = tick;
            DebugLogging.fccInfo(
                    "[FCC/WHEEL_OVERRIDE] pos={} left={} right={} combined={}",
                    pos,
                    left,
                    right,
                    combined
            );
        }

        // Setting the return value at HEAD cancels the original getSteeringSignal body.
        cir.setReturnValue(combined);
    }
}
