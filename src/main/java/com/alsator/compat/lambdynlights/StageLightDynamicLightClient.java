package com.alsator.compat.lambdynlights;

import com.alsator.blockentity.StageLightBE;
import com.alsator.flight.bridge.SableBridge;

import dev.lambdaurora.lambdynlights.api.behavior.DynamicLightBehaviorManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Client-side wiring for dynamic beam light: keeps a {@link StageLightBeamBehavior} for each lit,
 * registered stage light and updates it every client tick from the light's live beam (origin, direction,
 * reach cut short at the first block, brightness with the current effect applied).
 */
public final class StageLightDynamicLightClient {

    /**
     * Both maps are read and written only from client-thread callers, keyed by immutable
     * positions.
     */
    private static final Map<BlockPos, StageLightBE> ACTIVE = new HashMap<>();
    private static final Map<BlockPos, StageLightBeamBehavior> BEHAVIORS = new HashMap<>();

    private StageLightDynamicLightClient() {
    }

    /** Hooks the client tick that keeps each beam behavior's geometry in sync. */
    public static void init() {
        NeoForge.EVENT_BUS.register(StageLightDynamicLightClient.class);
    }

    /** Starts tracking a stage light; re-registering the same position replaces the entry. */
    public static void register(StageLightBE be) {
        ACTIVE.put(be.getBlockPos().immutable(), be);
    }

    /** Stops tracking a light and retires its behavior so the dynamic light is dropped. */
    public static void unregister(StageLightBE be) {
        // A position key works for lookup whether or not it is mutable, because stored keys are
        // immutable copies.
        BlockPos key = be.getBlockPos();
        ACTIVE.remove(key);
        StageLightBeamBehavior behavior = BEHAVIORS.remove(key);
        if (behavior != null) {
            behavior.markRemoved();
        }
    }

    /**
     * Keeps each tracked stage light's beam behavior in sync with its live beam; lights that turned
     * off or were removed retire their behavior, and leaving the level retires all of them.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        DynamicLightBehaviorManager manager = StageLightDynamicLights.behaviorManager();
        if (manager == null) {
            return; // integration not initialised
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            // On leaving the level, every behavior is retired first so the manager drops their
            // lights before the maps are cleared.
            if (!BEHAVIORS.isEmpty()) {
                for (StageLightBeamBehavior behavior : BEHAVIORS.values()) {
                    behavior.markRemoved();
                }
                BEHAVIORS.clear();
            }
            ACTIVE.clear();
            return;
        }

        Iterator<Map.Entry<BlockPos, StageLightBE>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<BlockPos, StageLightBE> entry = it.next();
            BlockPos pos = entry.getKey();
            StageLightBE be = entry.getValue();
            if (be.isRemoved()) {
                it.remove();
                StageLightBeamBehavior gone = BEHAVIORS.remove(pos);
                if (gone != null) {
                    gone.markRemoved();
                }
                continue;
            }
            // An unlit light stays tracked; only its behavior is retired, and a new one is made
            // when it lights again.
            if (!be.isLit()) {
                StageLightBeamBehavior off = BEHAVIORS.remove(pos);
                if (off != null) {
                    off.markRemoved();
                }
                continue;
            }

            BeamPose beam = computeBeamPoseWorld(be);
            // The beam's full throw, cut short at the first solid block so light doesn't pierce walls.
            int range = be.getRange();
            // occludedReach must run before clientLightOccluded is read, since it refreshes that
            // field.
            int reach = occludedReach(mc, be, beam, range); // also sets be.clientLightOccluded

            boolean occluded = be.clientLightOccluded;
            int peakRange = be.getPeakRange();
            int maxRange = be.getMaxRange();
            float fxFactor = StageLightBE.effectBrightnessFactor(
                    be.getEffect(), be.getEffectSpeed(), mc.level.getGameTime(), 0.0f);
            // The effect factor scales brightness over game time; the behavior clamps the rounded
            // result to 0–15.
            int brightness = Math.round(be.getBrightness() * fxFactor);
            int focus = be.getFocus();
            int lightSpread = be.getLightSpread();
            StageLightBeamBehavior behavior = BEHAVIORS.get(pos);
            if (behavior == null) {
                behavior = new StageLightBeamBehavior(
                        beam.sx(), beam.sy(), beam.sz(), beam.dx(), beam.dy(), beam.dz(),
                        reach, peakRange, maxRange, brightness, focus, lightSpread, occluded);
                // A behavior is added to the manager only once; later ticks change it in place
                // through update().
                manager.add(behavior);
                BEHAVIORS.put(pos.immutable(), behavior);
            } else {
                behavior.update(
                        beam.sx(), beam.sy(), beam.sz(), beam.dx(), beam.dy(), beam.dz(),
                        reach, peakRange, maxRange, brightness, focus, lightSpread, occluded);
            }
        }
    }

    /**
     * How far along its direction the beam's light runs: the full {@code range}, or the distance to
     * the first block it hits (collision shapes, fluids ignored) plus a 3-block overshoot. The ray
     * cast is cached on the block entity and redone at most every 120 ms. Always {@code >= 1}.
     */
    private static int occludedReach(Minecraft mc, StageLightBE be, BeamPose beam, int range) {
        if (mc.player == null || mc.level == null) {
            be.clientLightOccluded = false;
            return range;
        }
        long now = System.nanoTime();
        // A ray cast is done at most every 120 ms, or whenever no reach has been cached yet (reach
        // at or below zero).
        if (now - be.clientLightClipNanos > 120_000_000L || be.clientLightReach <= 0.0f) {
            be.clientLightClipNanos = now;
            Vec3 start = new Vec3(beam.sx(), beam.sy(), beam.sz());
            Vec3 end = new Vec3(beam.sx() + beam.dx() * range, beam.sy() + beam.dy() * range, beam.sz() + beam.dz() * range);
            net.minecraft.world.phys.BlockHitResult hit = mc.level.clip(new ClipContext(
                    start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.player));
            if (hit.getType() == HitResult.Type.BLOCK) {
                // Reach runs 3 blocks past the hit, matching OCCLUDED_OVERSHOOT, so light still
                // reaches the face of the wall.
                be.clientLightReach = (float) hit.getLocation().distanceTo(start) + 3.0f;
                be.clientLightOccluded = true;
            } else {
                be.clientLightReach = range; // open air: the full cone
                be.clientLightOccluded = false;
            }
        }
        // A cached reach longer than a newly shortened range is cut back to range, and the result
        // is never below 1.
        return Math.max(1, Math.min(range, Math.round(be.clientLightReach)));
    }

    /** A beam pose in world space: source point just in front of the head, unit direction. */
    private record BeamPose(double sx, double sy, double sz, double dx, double dy, double dz) {
    }

    /**
     * The beam's pose in world space. On a Sable sub-level the head position and direction are
     * transformed by the sub-level's pose; otherwise the block position and raw direction are used.
     * The source point sits 0.6 blocks out from the head's center along the beam.
     */
    private static BeamPose computeBeamPoseWorld(StageLightBE be) {
        BlockPos pos = be.getBlockPos();
        Vector3f dir = be.computeBeamDirection();
        // The light starts 0.6 blocks out from the head's center, just outside the block.
        double tip = 0.6;
        Object access = SableBridge.subLevelAccessOf(be);
        if (access != null) {
            Vector3d position = new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
            Vector3d worldPos = SableBridge.localToWorld(access, position);
            // A missing or non-finite transformed position falls back to the plain block position
            // below.
            if (worldPos != null && Double.isFinite(worldPos.x) && Double.isFinite(worldPos.y) && Double.isFinite(worldPos.z)) {
                Vector3d worldDir = new Vector3d(dir.x, dir.y, dir.z);
                Quaterniond q = SableBridge.bodyOrientation(access);
                if (q != null) {
                    q.transform(worldDir);
                }
                // A near-zero direction is left unnormalised; the behavior substitutes straight up
                // for it.
                if (worldDir.lengthSquared() > 1.0E-6) {
                    worldDir.normalize();
                }
                return new BeamPose(
                        worldPos.x + worldDir.x * tip,
                        worldPos.y + worldDir.y * tip,
                        worldPos.z + worldDir.z * tip,
                        worldDir.x, worldDir.y, worldDir.z);
            }
        }
        // no sub-level: the local point is already the world point
        return new BeamPose(
                pos.getX() + 0.5 + dir.x * tip,
                pos.getY() + 0.5 + dir.y * tip,
                pos.getZ() + 0.5 + dir.z * tip,
                dir.x, dir.y, dir.z);
    }
}
