/*
 * Keeps an identity set of stage light block entities, filled by loaded and emptied by unloaded,
 * and each collect pass walks it to emit one beam light per lit light into the sink. collect drops
 * entries that were removed or belong to another client level, scales brightness by the effect
 * phase, and hands the result of pose and the light's range settings to beam. pose places the
 * origin at the lens in world space, going through the SableBridge sub-level transform when the
 * light sits on one.
 */
package com.alsator.client.dynlight;

import com.alsator.blockentity.StageLightBE;
import com.alsator.dynlight.BeamLight;
import com.alsator.flight.bridge.SableBridge;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Tracks the loaded stage lights and turns each lit one into a beam light for the dynamic light sink.
 */
final class StageLightLights {
    private StageLightLights() {}

    /** Upper bound for a beam's pool radius. */
    static final double MAX_POOL_RADIUS = 16.0;

    /** How far along the beam direction the lens sits from the block centre. */
    private static final double LENS_OFFSET = 0.6;

    /** The loaded stage lights; removed or foreign-level ones are dropped while collecting. */
    private static final Set<StageLightBE> ACTIVE = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Only StageLightBE instances are tracked, compared by identity, so adding one already present
     * does nothing.
     */
    static void loaded(final BlockEntity blockEntity) {
        if (blockEntity instanceof StageLightBE light) {
            ACTIVE.add(light);
        }
    }

    static void unloaded(final BlockEntity blockEntity) {
        if (blockEntity instanceof StageLightBE light) {
            ACTIVE.remove(light);
        }
    }

    static void collect(final ClientLevel level, final LightSink sink) {
        final Iterator<StageLightBE> iterator = ACTIVE.iterator();
        while (iterator.hasNext()) {
            final StageLightBE light = iterator.next();
            // A light whose level is not a ClientLevel, such as a null level, is kept; only a
            // different client level drops it.
            if (light.isRemoved() || (light.getLevel() instanceof ClientLevel where && where != level)) {
                iterator.remove();
                continue;
            }
            if (!light.isLit()) {
                continue;
            }

            // Scale the configured brightness by the current effect phase.
            final float factor = StageLightBE.effectBrightnessFactor(
                    light.getEffect(), light.getEffectSpeed(), level.getGameTime(), 0.0F);
            // Rounding can turn a dim phase into zero: brightness 10 times factor 0.04 gives 0.4,
            // which rounds to 0, so the light is skipped.
            final int brightness = Math.round(light.getBrightness() * factor);
            if (brightness <= 0) {
                continue;
            }

            sink.add(beam(pose(light), brightness, light.getRange(),
                    light.getPeakRange(), light.getMaxRange(), light.getFocus(), light.getLightSpread()));
        }
    }

    /**
     * Builds the beam light for a pose of origin and unit direction.
     */
    static BeamLight beam(
            final double[] pose, final int brightness, final int range,
            final int peakRange, final int maxRange, final int focus, final int lightSpread) {
        // focus is divided by 26, so focus 13 gives 0.5, and the pool radius is capped, so
        // lightSpread 20 becomes 16; pose must hold six values, origin x, y, z then direction x,
        // y, z.
        return BeamLight.from(pose[0], pose[1], pose[2], pose[3], pose[4], pose[5])
                .level(brightness).reach(range).fullTo(peakRange).fadeTo(maxRange, 1)
                .pool(1.0, focus / 26.0, Math.min(lightSpread, MAX_POOL_RADIUS))
                .build();
    }

    /** The light as origin and unit ray in world coordinates, transformed through its sub-level if it has one. */
    private static double[] pose(final StageLightBE light) {
        final BlockPos anchor = light.getBlockPos();
        final Vector3f dir = light.computeBeamDirection();

        // Only a finite transformed centre takes the sub-level path; a null or non-finite result
        // falls through to plain block coordinates below.
        final Object subLevel = SableBridge.subLevelAccessOf(light);
        if (subLevel != null) {
            final Vector3d world = SableBridge.localToWorld(subLevel, new Vector3d(
                    anchor.getX() + 0.5, anchor.getY() + 0.5, anchor.getZ() + 0.5));
            if (world != null && Double.isFinite(world.x) && Double.isFinite(world.y) && Double.isFinite(world.z)) {
                final Vector3d ray = new Vector3d(dir.x, dir.y, dir.z);
                final Quaterniond orientation = SableBridge.bodyOrientation(subLevel);
                if (orientation != null) {
                    orientation.transform(ray);
                }
                // Normalizing is skipped for near-zero rays so that a degenerate direction never
                // turns into NaN.
                if (ray.lengthSquared() > 1e-6) {
                    ray.normalize();
                }
                return new double[]{
                        world.x + ray.x * LENS_OFFSET, world.y + ray.y * LENS_OFFSET, world.z + ray.z * LENS_OFFSET,
                        ray.x, ray.y, ray.z};
            }
        }
        // For a block at 3, 64, 7 with direction 0, 0, 1 this gives origin 3.5, 64.5, 7.6.
        return new double[]{
                anchor.getX() + 0.5 + dir.x * LENS_OFFSET,
                anchor.getY() + 0.5 + dir.y * LENS_OFFSET,
                anchor.getZ() + 0.5 + dir.z * LENS_OFFSET,
                dir.x, dir.y, dir.z};
    }
}
