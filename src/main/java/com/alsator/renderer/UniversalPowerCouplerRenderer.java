/*
 * Draws a coupler block entity every frame. It keeps a per-instance State in a weak static map,
 * and that state carries the animator, the eased shoe holds and the lever and shutter swings from
 * frame to frame. Each render call runs in a fixed order. It first advances the animator and the
 * holds, then works out the lever and shutter angles, and then draws the link cables in block
 * space. Next it pushes the pose, rotates it to the facing and places every part from the same
 * solid buffer. Once per clock tick it then hands a Frame, with the drained animator counters, to
 * CouplerFx.
 */
package com.alsator.renderer;

import com.alsator.ModConfiguration;
import com.alsator.blockentity.UniversalPowerCouplerBE;
import com.alsator.client.AnimationClock;
import com.alsator.client.ModPartialModels;
import com.alsator.client.coupler.CouplerFx;
import com.alsator.client.coupler.ExchangeMotion;
import com.alsator.client.ponder.SceneClock;
import com.alsator.power.CouplerFault;
import com.alsator.power.CouplerSockets;
import com.alsator.power.PowerCouplerMode;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.ponder.api.level.PonderLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/**
 * Draws the coupler cabinet from its partial models: the drum and cassettes, driver, lever, shoes,
 * lifters, shutter and the two lenses, plus the cables of its links. The motion itself comes from
 * {@link ExchangeMotion}; this class only places the parts.
 *
 * <p>The models are authored facing north and rotated to the placed facing.
 */
@OnlyIn(Dist.CLIENT)
public class UniversalPowerCouplerRenderer implements BlockEntityRenderer<UniversalPowerCouplerBE> {

    /** 1/16, so authored coordinates read in real model space. */
    private static final float PX = 1f / 16f;

    /** The drum's shaft. */
    private static final float AXLE_Y = 8.5f, AXLE_Z = 8f;
    /** The driver's pivot. */
    private static final float DRIVER_Y = 4.5f, DRIVER_Z = 4f;
    /** The lever's pivot. */
    private static final float LEVER_Y = 2.75f, LEVER_Z = 8f;
    /** The contact shoes ride up this many pixels to touch the drum. */
    private static final float SHOE_LIFT = 1.5f;
    /** Each lifter's pivot, before its animated swing. */
    private static final float LIFTER_Y = 13.5f, LIFTER_N_Z = 2.4f, LIFTER_S_Z = 13.6f;
    /** Lifter swing, degrees. */
    private static final float LIFTER_ANGLE = 55f;
    /** The shutter's pivot (px). */
    private static final float SHUTTER_X = 15.7f;
    private static final float SHUTTER_Y = 2.25f;
    /** The shutter's swing, degrees. */
    private static final float SHUTTER_FALL = 95f;

    private static final double DRIVER_AUTHORED = 90.0;

    /** Ticks for a shoe hold to rise fully. */
    private static final double HOLD_OPEN_TICKS = 4.0;
    /** Ticks for a shoe hold to fall fully. */
    private static final double HOLD_DROP_TICKS = 3.0;

    /**
     * Keys are weak, so an entry goes away once its block entity is no longer reachable elsewhere.
     * The synchronized wrapper puts computeIfAbsent under the map's lock.
     */
    private static final Map<UniversalPowerCouplerBE, State> STATES
            = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Per-block-entity animation state kept between frames.
     */
    private static final class State {
        /**
         * Advanced once per render call; its swing, seat and break counters are drained in
         * render's effects step.
         */
        final ExchangeMotion.Animator anim = new ExchangeMotion.Animator();
        // the lever's swing: the last mode shown, the angle it swung from, and when the change was seen.
        PowerCouplerMode shownMode;
        double leverFrom;
        /**
         * Stays NaN until a mode change is seen after the first sample, and while NaN the lever
         * simply rests at its target.
         */
        double leverSeenAt = Double.NaN;
        // the shutter's swing: the last trip state shown and when the change was seen.
        boolean shownTripped;
        /**
         * False until the first shutterFall call, which records the current trip state without
         * animating.
         */
        boolean faultSeen;
        /**
         * NaN until the trip state changes after that first sample; until then the shutter sits
         * fully up or down.
         */
        double faultSeenAt = Double.NaN;
        /** Last non-zero flow direction, which picks the cassette tint. */
        int capColour = 1;
        // The shoes' eased holds and the time they were last advanced.
        double holdTheirs = Double.NaN, holdOurs = Double.NaN, holdAt = Double.NaN;
        /** The clock tick this state last asked {@link CouplerFx} to tick — dedups the many draws between. */
        long fxTick = Long.MIN_VALUE;
    }

    /**
     * The renderer holds no per-instance fields; all frame-to-frame state lives in STATES.
     */
    public UniversalPowerCouplerRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    /**
     * Called per frame for each visible coupler, with pt as the partial tick.
     */
    @Override
    public void render(UniversalPowerCouplerBE ovd, float pt, PoseStack pose, MultiBufferSource bufs, int light, int overlay) {
        Level level = ovd.getLevel();
        if (level == null) {
            return;
        }
        BlockState bs = ovd.getBlockState();
        Direction face = ovd.foreignFace();

        // All eases and swings are measured in t, which is in ticks, while now is the whole clock
        // tick used for effects dedup and stamp checks.
        long now = SceneClock.now(level);
        double t = AnimationClock.time(now, pt);
        // In a ponder scene the block entity's change stamps are ignored by sinceChange.
        boolean inMenu = level instanceof PonderLevel;

        State st = STATES.computeIfAbsent(ovd, k -> new State());

        PowerCouplerMode mode = ovd.mode();
        // PULL maps to 1, PUSH to -1 and anything else to 0, the same mapping as sense.
        int dir = mode == PowerCouplerMode.PULL ? 1 : mode == PowerCouplerMode.PUSH ? -1 : 0;
        CouplerFault fault = ovd.fault();
        int throughput = ovd.crossingFePerTick();
        // switched off by mode or by a fault that stops the coupler outright
        boolean offState = mode == PowerCouplerMode.OFF
                || fault == CouplerFault.SWITCHED_OFF
                || fault == CouplerFault.LOOPED
                || fault == CouplerFault.FORCED_OFF;
        // our side's shoes also hold when the endpoint was shed
        boolean dead  = offState || fault == CouplerFault.SHED;
        // The drum only exchanges when the fault lets flow through and the coupler is not switched
        // off.
        boolean exchanging = !fault.blocksFlow() && !offState;

        // This must run before q() and direction() are read below, or the parts would lag a frame.
        st.anim.advance(t, dir, throughput, exchanging);
        // Only a non-zero direction updates the tint, so an OFF coupler keeps the colour of its
        // last flow.
        if (dir != 0) {
            st.capColour = dir;
        }
        // The far shoes hold when offState is true, but ours also hold on SHED, so a shed endpoint
        // raises only our side.
        easeHolds(st, t, offState, dead);

        double dq = st.anim.q();
        boolean forward = st.anim.direction() > 0;

        double drumRot = ExchangeMotion.starAngle(dq);
        double toKey = ExchangeMotion.driverAngle(dq);
        double clock = ExchangeMotion.periodFraction(dq, forward);
        double lift = ExchangeMotion.shoeLift(clock);
        // Each side takes the larger of the cycle lift and its hold; for example, a lift of 0.2
        // under a hold of 1 keeps the shoes fully up.
        double theirs = Math.max(lift, st.holdTheirs);
        double ours = Math.max(lift, st.holdOurs);
        // an empty, idle coupler shows every cassette dark
        boolean unwound = ovd.storedFe() <= 0 && throughput <= 0;
        double throw_ = leverAngle(ovd, st, mode, now, pt, t, inMenu);
        double fall = shutterFall(ovd, st, fault, now, pt, t, inMenu);

        // wires are drawn in block space, before the facing rotation.
        renderWires(ovd, pose, bufs, light);

        // The push comes after the wires, so the facing rotation never touches them, and the
        // matching pop restores block space.
        pose.pushPose();
        applyFacing(pose, face);
        VertexConsumer solid = bufs.getBuffer(RenderType.solid());

        // the drum, then its four cassettes a quarter turn apart, each lit by its own level.
        turned(pose, solid, bs, light, ModPartialModels.COUPLER_DRUM, drumRot, AXLE_Y, AXLE_Z);
        for (int q = 0; q < 4; q++) {
            // A lit count n picks entry n-1 of the tint arrays, and a count of 0 picks the dark
            // model. For example, 3 lit caps while pulling draws COUPLER_CASSETTE_AMBER[2].
            int levels = unwound ? 0 : ExchangeMotion.capsLit(ExchangeMotion.cassetteLevel(q, dq, forward));
            PartialModel block = levels == 0
                    ? ModPartialModels.COUPLER_CASSETTE_DARK
                    : st.capColour > 0 ? ModPartialModels.COUPLER_CASSETTE_AMBER[levels - 1]
                                       : ModPartialModels.COUPLER_CASSETTE_CYAN[levels - 1];
            turned(pose, solid, bs, light, block, drumRot + 90.0 * q, AXLE_Y, AXLE_Z);
        }
        // The driver's angle is offset by -90 degrees from the motion's driver angle before it
        // turns about its pivot.
        turned(pose, solid, bs, light, ModPartialModels.COUPLER_DRIVER, toKey - DRIVER_AUTHORED, DRIVER_Y, DRIVER_Z);
        turned(pose, solid, bs, light, ModPartialModels.COUPLER_LEVER, throw_, LEVER_Y, LEVER_Z);
        // shoes: the lift follows the drum cycle, or stays up while held.
        lifted(pose, solid, bs, light, ModPartialModels.COUPLER_SHOES_NORTH, SHOE_LIFT * (float) theirs);
        lifted(pose, solid, bs, light, ModPartialModels.COUPLER_SHOES_SOUTH, SHOE_LIFT * (float) ours);
        // lifters ride the same eased reach, spun about their hinge sides.
        turned(pose, solid, bs, light, ModPartialModels.COUPLER_LIFTER_NORTH, LIFTER_ANGLE * theirs, LIFTER_Y, LIFTER_N_Z);
        turned(pose, solid, bs, light, ModPartialModels.COUPLER_LIFTER_SOUTH, -LIFTER_ANGLE * ours, LIFTER_Y, LIFTER_S_Z);
        drawShutter(pose, solid, bs, light, (float) fall);

        // the lenses show whether each side is connected.
        turned(pose, solid, bs, light, ovd.foreignEndpoint().present()
                ? ModPartialModels.COUPLER_LENS_NORTH_ON : ModPartialModels.COUPLER_LENS_NORTH_OFF, 0, 0, 0);
        turned(pose, solid, bs, light, ovd.gridConnected()
                ? ModPartialModels.COUPLER_LENS_SOUTH_ON : ModPartialModels.COUPLER_LENS_SOUTH_OFF, 0, 0, 0);
        pose.popPose();

        // Effects tick once per clock tick. The animator's counters are always drained, but only passed on
        // when the previous tick was recent, so a long gap doesn't release a burst of stale events.
        if (st.fxTick != now) {
            // Counts as recent only when the previous effects tick was one or two ticks ago. For
            // example, fxTick 100 and now 102 passes, now 103 fails, and the first call, still at
            // MIN_VALUE, always fails.
            boolean recent = st.fxTick != Long.MIN_VALUE && now - st.fxTick <= 2 && now > st.fxTick;
            st.fxTick = now;
            // The counters are taken on every new tick even when not forwarded, so nothing piles
            // up across a gap.
            int swingsBegun = st.anim.takeSwingsBegun();
            int seated = st.anim.takeSeated();
            int broken = st.anim.takeBroken();
            // Shoes count as raised for effects once their eased lift passes the halfway point.
            CouplerFx.tick(ovd, new CouplerFx.Frame(face, dir, st.capColour, throughput,
                    exchanging, theirs > 0.5, ours > 0.5, fault, dq, forward,
                    recent ? swingsBegun : 0, recent ? seated : 0,
                            recent ? broken : 0, inMenu));
        }
    }

    /** Advance both shoe holds toward their targets; the first call, a step back or a long gap snaps them. */
    private static void easeHolds(State st, double t, boolean toOpen, boolean toClose) {
        double targetOpen = toOpen ? 1 : 0;
        double targetShut = toClose ? 1 : 0;
        // A hold snaps straight to its target on the first call, when time runs backwards, or
        // after a gap of more than 200 ticks.
        if (Double.isNaN(st.holdAt) || t < st.holdAt || t - st.holdAt > 200) {
            st.holdTheirs = targetOpen;
            st.holdOurs = targetShut;
            st.holdAt = t;
            return;
        }
        double dt = t - st.holdAt;
        st.holdAt = t;
        st.holdTheirs = stepHold(st.holdTheirs, targetOpen, dt);
        st.holdOurs = stepHold(st.holdOurs, targetShut, dt);
    }

    /**
     * A hold rises by dt/4 and falls by dt/3 per call, clamped at the target. For example, from 0
     * toward 1 with dt 1 it gives 0.25, and from 1 toward 0 it gives about 0.667.
     */
    private static double stepHold(double held, double target, double dt) {
        return target > held
                ? Math.min(target, held + dt / HOLD_OPEN_TICKS)
                : Math.max(target, held - dt / HOLD_DROP_TICKS);
    }

    /** Rotate a part about an X-axis pivot given in pixels. */
    private static void turned(PoseStack pose, VertexConsumer buf, BlockState bs, int light,
                               PartialModel part, double degrees, float pivotYPx, float pivotZPx) {
        pose.pushPose();
        // A zero angle skips the pivot steps entirely, since rotating by 0 would change nothing.
        if (degrees != 0) {
            // Moving to the pivot, rotating and moving back spins the part about an X-parallel
            // line through (pivotY, pivotZ) pixels.
            pose.translate(0, pivotYPx * PX, pivotZPx * PX);
            pose.mulPose(Axis.XP.rotationDegrees((float) degrees));
            pose.translate(0, -pivotYPx * PX, -pivotZPx * PX);
        }
        CachedBuffers.partial(part, bs).light(light).renderInto(pose, buf);
        pose.popPose();
    }

    private static void lifted(PoseStack pose, VertexConsumer buf, BlockState bs, int light,
                               PartialModel part, float lift) {
        pose.pushPose();
        // The lift is in pixels; at a full shoe hold, 1.5 px becomes 0.09375 of a block.
        pose.translate(0, lift * PX, 0);
        CachedBuffers.partial(part, bs).light(light).renderInto(pose, buf);
        pose.popPose();
    }

    /**
     * The shutter, swung about its pivot on the Z axis by the given fraction of its fall.
     */
    private static void drawShutter(PoseStack pose, VertexConsumer buf, BlockState bs, int light, float fall) {
        pose.pushPose();
        if (fall != 0) {
            pose.translate(SHUTTER_X * PX, SHUTTER_Y * PX, 0);
            // A fall of 1 rotates the shutter by -95 degrees about a Z line through its pivot, and
            // 0.5 gives -47.5 degrees.
            pose.mulPose(Axis.ZP.rotationDegrees(-SHUTTER_FALL * fall));
            pose.translate(-SHUTTER_X * PX, -SHUTTER_Y * PX, 0);
        }
        CachedBuffers.partial(ModPartialModels.COUPLER_SHUTTER, bs).light(light).renderInto(pose, buf);
        pose.popPose();
    }

    // ---- time, the lever's throw, and the shutter's fall ----

    /**
     * The lever's angle. When the mode changes, the lever throws from where it stood toward the new mode's
     * angle, timed from the moment the change was seen. The first sample lands instantly.
     */
    private static double leverAngle(UniversalPowerCouplerBE ovd, State st, PowerCouplerMode shownMode,
                                      long now, float pt, double t, boolean inMenu) {
        double target = ExchangeMotion.leverAngle(sense(shownMode));
        // The first sample stores the mode and puts the lever straight at the target, with no
        // throw.
        if (st.shownMode == null) {
            st.shownMode = shownMode;
            st.leverFrom = target;
            return target;
        }
        // On a change the throw restarts from wherever the previous throw had reached at this
        // moment, or from the old mode's rest angle if none was running, so a quick reversal
        // carries on from where the lever is instead of jumping.
        if (st.shownMode != shownMode) {
            st.leverFrom = Double.isNaN(st.leverSeenAt)
                    ? ExchangeMotion.leverAngle(sense(st.shownMode))
                    : ExchangeMotion.leverThrow(st.leverFrom,
                            ExchangeMotion.leverAngle(sense(st.shownMode)), t - st.leverSeenAt);
            st.shownMode = shownMode;
            st.leverSeenAt = t;
        }
        if (Double.isNaN(st.leverSeenAt)) {
            return target;
        }
        // The throw's age is measured from when this renderer saw the change, capped by the block
        // entity's own stamp where one applies.
        double restless = sinceChange(ovd.modeChangedAt(), st.leverSeenAt, now, pt, t, inMenu);
        return ExchangeMotion.leverThrow(st.leverFrom, target, restless);
    }

    /** The lever's three settings, reduced to where its bar points — see {@link #leverAngle}. */
    private static int sense(PowerCouplerMode mode) {
        return mode == PowerCouplerMode.PULL ? 1 : mode == PowerCouplerMode.PUSH ? -1 : 0;
    }

    /**
     * The shutter's fall: it falls while the coupler is {@code LOOPED} and lifts when that clears, timed
     * from the moment the change was seen. The first sample lands instantly.
     */
    private static double shutterFall(UniversalPowerCouplerBE ovd, State st, CouplerFault fault, long now,
                                      float pt, double t, boolean inMenu) {
        // Only LOOPED trips the shutter; every other fault leaves it up.
        boolean tripped = fault == CouplerFault.LOOPED;
        if (!st.faultSeen) {
            st.faultSeen = true;
            st.shownTripped = tripped;
            return tripped ? 1 : 0;
        }
        // A change restarts the fall timer, and ExchangeMotion.shutterFall then eases toward the
        // new state.
        if (st.shownTripped != tripped) {
            st.shownTripped = tripped;
            st.faultSeenAt = t;
        }
        if (Double.isNaN(st.faultSeenAt)) {
            return tripped ? 1 : 0;
        }
        double sinceFall = sinceChange(ovd.faultChangedAt(), st.faultSeenAt, now, pt, t, inMenu);
        return ExchangeMotion.shutterFall(tripped, sinceFall);
    }

    /**
     * The age of the change just seen, in ticks. Outside ponder, when the block entity has a stamp
     * ({@link Long#MIN_VALUE} means none) that is not in the future, the age is capped by the time since it.
     */
    private static double sinceChange(long changedAt, double seenAt, long now, float pt,
                                      double t, boolean inMenu) {
        double renderAge = t - seenAt;
        // Ponder scenes, a missing stamp, or a stamp later than now all fall back to the
        // render-measured age.
        if (inMenu || changedAt == Long.MIN_VALUE || now < changedAt) {
            return renderAge;
        }
        // The smaller age wins. For example, if a change was first rendered 10 ticks ago but
        // stamped 3 ticks ago with pt 0.5, the age is 3.5.
        return Math.min((double) (now - changedAt) + pt, renderAge);
    }

    /**
     * Every link {@linkplain PowerConnectorRenderer#drawsSpan drawn from this end}, as a cable from this
     * block's socket to the peer's attach point.
     */
    private static void renderWires(UniversalPowerCouplerBE ovd, PoseStack pose, MultiBufferSource bufs, int light) {
        Level level = ovd.getLevel();
        if (level == null || ovd.links().isEmpty()) {
            return;
        }
        BlockPos me = ovd.getBlockPos();
        VertexConsumer cable = PowerConnectorRenderer.wireBuffer(bufs);
        // This matrix is captured before any facing rotation, so cable coordinates are relative to
        // this block's corner.
        Matrix4f matrix = pose.last().pose();
        for (BlockPos peer : ovd.links()) {
            // Links this end does not draw are skipped.
            if (!PowerConnectorRenderer.drawsSpan(level, me, peer)) {
                continue;
            }
            // The socket anchor is in this block's local space, while the peer's attach point is
            // local to the peer and is shifted below by the position difference.
            Vec3 a = CouplerSockets.anchor(ovd.getBlockState(), ovd.socketOf(peer));
            Vec3 b = PowerConnectorRenderer.attachPoint(level, peer, me);
            float ax = (float) a.x, ay = (float) a.y, az = (float) a.z;
            // For example, a peer at me + (3, 0, -1) with attach point (0.5, 0.5, 0.5) gives an
            // end point of (3.5, 0.5, -0.5).
            float bx = (float) (peer.getX() - me.getX() + b.x);
            float by = (float) (peer.getY() - me.getY() + b.y);
            float bz = (float) (peer.getZ() - me.getZ() + b.z);
            PowerConnectorRenderer.drawCable(cable, matrix, level, me, peer,
                    ax, ay, az, bx, by, bz, light, ovd.tierOf(peer));
        }
    }

    /**
     * Spin the model (authored facing NORTH) to the placed facing, about the block's centre.
     */
    public static void applyFacing(PoseStack pose, Direction facing) {
        float yDeg = yDegrees(facing);
        // NORTH, and any facing the switch does not list, needs no rotation, so the pose is left
        // untouched.
        if (yDeg == 0) {
            return;
        }
        pose.translate(0.5f, 0.5f, 0.5f);
        // The angle is negated when it is applied, so EAST becomes a -90 degree turn about Y,
        // taken about the block centre.
        pose.mulPose(Axis.YP.rotationDegrees(-yDeg));
        pose.translate(-0.5f, -0.5f, -0.5f);
    }

    /** Y-rotation (degrees) taking the north-authored model to each facing. */
    public static float yDegrees(Direction facing) {
        return switch (facing) {
            case EAST -> 90f;
            case SOUTH -> 180f;
            case WEST -> 270f;
            // NORTH, and also UP and DOWN, fall here and map to no rotation.
            default -> 0f;
        };
    }

    @Override
    public boolean shouldRenderOffScreen(UniversalPowerCouplerBE ovd) {
        // A coupler with links stays rendered off-screen, so cables that reach into view are still
        // drawn.
        return !ovd.links().isEmpty();
    }

    @Override
    public AABB getRenderBoundingBox(UniversalPowerCouplerBE ovd) {
        // The bounds come from the block position and its links, so culling takes the cables into
        // account.
        return PowerConnectorRenderer.wireBounds(ovd.getBlockPos(), ovd.links());
    }

    @Override
    public int getViewDistance() {
        // The requested 48 is passed through the configuration's cap.
        return ModConfiguration.cappedViewDistance(48);
    }
}
