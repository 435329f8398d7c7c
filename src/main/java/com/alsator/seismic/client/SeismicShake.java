/*
 * Adds a short, decaying wobble to the client camera after a seismic blow. The blow overloads turn
 * a scanner, block or point into a world position and start one shake by storing its strength and
 * start tick in static fields. The camera-angle event reads those fields each frame and offsets
 * pitch, roll and yaw until LENGTH ticks have passed. A new blow overwrites the current one, so
 * shakes never add up.
 */
package com.alsator.seismic.client;

import com.alsator.blockentity.SeismicScannerBE;
import com.alsator.flight.bridge.SableBridge;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Camera shake when a seismic rig strikes near the player.
 *
 * <p>A blow is a damped oscillation on pitch, roll and yaw, scaled by distance and the
 * screen effect option. Only the latest blow plays.
 */
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT)
public final class SeismicShake {

    private SeismicShake() {}

    /** Distance in blocks beyond which a blow is not felt. */
    static final double RANGE = 14;

    /** Degrees of pitch a full blow gives. */
    static final double PEAK_DEG = 1.8;

    /**
     * DECAY is the time constant in ticks of the exponential fade, and LENGTH is the age at which
     * the shake is cut off; at 12 ticks the amplitude is exp(-12/2.6), about 1% of peak.
     */
    static final double DECAY = 2.6;
    static final double LENGTH = 12.0;
    /** Strength of the current blow, after distance and the screen effect option. */
    private static double strength;
    /** The game tick the blow was given; {@code Long.MIN_VALUE} when none is playing. */
    private static long started = Long.MIN_VALUE;

    /** Felt from a scanner, placed in the world through Sable. */
    public static void blow(SeismicScannerBE be, float power) {
        BlockPos pos = be.getBlockPos();
        // Uses the block's bottom centre; a null from SableBridge gives no world point, and the
        // blow is dropped.
        Vec3 origin = SableBridge.worldPointOf(be, new Vec3(
            pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5));
        if (origin != null) blow(origin, power);
    }

    /** Felt from the rig at {@code where}, at {@code power} of a full blow. */
    public static void blow(BlockPos where, float power) {
        blow(new Vec3(where.getX() + 0.5, where.getY(), where.getZ() + 0.5), power);
    }

    /** Starts a blow at {@code where}, fading with distance and scaled by the screen effect option. */
    public static void blow(Vec3 where, float power) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;

        // The distance is measured from the player entity, not the camera.
        double range = Math.sqrt(mc.player.distanceToSqr(where));
        if (range >= RANGE) return;

        // The amount falls linearly to zero at RANGE, so power 1 at 7 blocks with the full screen
        // effect gives 0.5; a negative power is treated as 0.
        double amount = Math.max(0, power)
            * (1.0 - range / RANGE)
            * mc.options.screenEffectScale().get();
        if (amount <= 0) return;

        // Replaces any blow that is still playing.
        strength = amount;
        // Game time is counted in ticks, so the age in onCamera is ticks plus the frame's partial
        // tick.
        started = mc.level.getGameTime();
    }

    /** Adds the shake to the camera angles while a blow is playing. */
    @SubscribeEvent
    public static void onCamera(ViewportEvent.ComputeCameraAngles event) {
        if (started == Long.MIN_VALUE) return;
        Minecraft mc = Minecraft.getInstance();

        // No level: the blow belonged to a level that is gone.
        if (mc.level == null) { started = Long.MIN_VALUE; return; }
        double age = mc.level.getGameTime() - started + event.getPartialTick();
        // A start tick ahead of the level's clock waits instead of playing backwards.
        if (age < 0) return;
        if (age > LENGTH) {
            started = Long.MIN_VALUE; // spent: asleep until the next blow
            return;
        }

        // At age 0 the pitch amplitude is strength times 1.8 degrees; roll and yaw take 0.55 and
        // 0.25 of it.
        double damping = strength * PEAK_DEG * Math.exp(-age / DECAY);

        // Three detuned partials, so the frame settles unevenly.
        event.setPitch((float) (event.getPitch() + damping * Math.sin(age * 2.9)));
        event.setRoll((float) (event.getRoll() + damping * 0.55 * Math.sin(age * 3.7 + 1.1)));
        event.setYaw((float) (event.getYaw() + damping * 0.25 * Math.sin(age * 2.3 + 2.0)));
    }
}
