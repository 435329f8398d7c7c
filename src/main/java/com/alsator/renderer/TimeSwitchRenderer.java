/*
 * Draws a time switch's moving parts each frame as hand-built textured quads, and keeps a small
 * client-side animation record for each switch. render reads the displayed hour, program, mode,
 * preview and aim, then hands them to advance. advance eases the per-switch Anim toward those
 * targets using real elapsed time. render then draws the dial, sliders, follower, hub, knob, lens
 * and runner inside one oriented pose, and adds a line outline around the aimed part. All sizes
 * are in sixteenths of a block and pass through drum, radial, print and box down to face, which
 * writes the vertices.
 */
package com.alsator.renderer;

import com.alsator.block.SwitchBlock;
import com.alsator.blockentity.SwitchBE;
import com.alsator.client.timeswitch.TimeSwitchView;
import com.alsator.timeswitch.TimeSwitchDial;
import com.alsator.timeswitch.TimeSwitchProgram;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * The dynamic model for the Time Switch, drawn in code like {@link SwitchRenderer}.
 *
 * <p>Parts come from one 128-px sheet described in 16-px cells: row 0 holds the dial edge, the
 * slider faces and the knob top, row 1 the knob side, follower, lens and hub faces, row 2 the
 * runner.
 *
 * <p>Animation state is kept client-side per level and position: the dial catches up with the
 * clock, each slider eases in or out with its hour, the follower tips while the current hour is
 * set, the knob snaps between mode detents and the lens shows the relay state. Sliders whose
 * previewed state differs from the shown program are tinted.
 */
@OnlyIn(Dist.CLIENT)
final class TimeSwitchRenderer {

    /**
     * Holds only static members and is never instantiated.
     */
    private TimeSwitchRenderer() {}

    /** Renders the time switch parts into the caller's buffers and advances the client animation. */
    static void render(SwitchBE be, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        // A block entity with no level has no clock to follow, so nothing is drawn.
        Level level = be.getLevel();
        if (level == null) {
            return;
        }
        BlockState state = be.getBlockState();

        // --- view state from the public accessors ------------------------------------------------
        double hour = TimeSwitchView.hourF(level, partialTick);
        int pins = TimeSwitchView.shownPins(be);
        TimeSwitchProgram.Mode mode = TimeSwitchView.shownMode(be);
        // A negative value means no preview is active; otherwise it is the pin mask being edited.
        int editing = TimeSwitchView.previewFor(be);
        TimeSwitchDial.Aim aim = TimeSwitchView.updateAim(be, partialTick);

        // Sliders ease toward the preview mask when there is one, but the follower's lit test
        // inside advance always uses the shown pins.
        Anim anim = advance(be, hour, editing >= 0 ? editing : pins, pins, mode);
        float dial = (float) anim.dial;

        // This outer push is popped at the very end, so the facing rotation from orient never
        // leaks to later renderers.
        pose.pushPose();
        SwitchRenderer.orient(pose, state.getValue(SwitchBlock.FACING));
        // One cutout, no-cull buffer on the single sheet serves every textured part below.
        VertexConsumer cutout = buffers.getBuffer(RenderType.entityCutoutNoCull(PARTS));

        // ---- dial: faceted edge band plus the turned face print --------------------------------
        drum(cutout, pose, light, CU, CV, DIAL_EDGE_R, BODY_H, 1.9f, dial, T_DIAL_EDGE, null);
        // Only the face print is turned here; drum applies the dial angle to its own slices.
        pose.pushPose();
        turn(pose, CU, CV, dial);
        print(cutout, pose, CU, CV, DIAL_R, 1.906f, T_DIAL, light);
        pose.popPose();

        // ---- the 24 slider blocks: move inward while their hour is set -------------------------
        for (int seg = 0; seg < 24; seg++) {
            // The eased depth runs from 0 to 1. At depth 0.5 the inner end sits 4.13 + (3.45 -
            // 4.13) * 0.5 = 3.79 px from the centre.
            float depth = smooth(anim.slider[seg]);
            float rIn = OUT_R0 + (IN_R0 - OUT_R0) * depth;
            // The aimed slider gets a taller top, 2.44 instead of 2.32, so it stands out.
            boolean selected = aim.isPin() && aim.index() == seg;
            // The tint applies only while a preview exists and that preview disagrees with the
            // shown program for this hour.
            int color = editing >= 0
                    && TimeSwitchProgram.isIn(editing, seg) != TimeSwitchProgram.isIn(pins, seg)
                    ? PREVIEW : WHITE;
            // Each hour covers 15°, and the slider sits mid-slot. Hour 0 is drawn at dial + 7.5°
            // and hour 23 at dial + 352.5°.
            radial(cutout, pose, light, CU, CV, rIn, rIn + SLIDER_LEN,
                    SLIDER_W / 2f, 1.85f, 2.32f + (selected ? 0.12f : 0f),
                    dial + (seg + 0.5f) * 15f,
                    T_SLIDER_END, T_SLIDER_END, T_SLIDER_SIDE, T_SLIDER_TOP, null, color);
        }

        // ---- follower: tips down while the current hour is set --------------------------------
        pose.pushPose();
        pose.translate(0f, 0.1475f, 0.88125f);
        pose.mulPose(Axis.XP.rotationDegrees(-FOLLOWER_DROP * smooth(anim.follower)));
        pose.translate(0f, -0.1475f, -0.88125f);
        // The down face is null, so the follower's underside is left open.
        box(cutout, pose, CU - FOLLOWER_W / 2f, FOLLOWER_PIVOT_H - 0.09f, 13.05f,
                CU + FOLLOWER_W / 2f, FOLLOWER_PIVOT_H + 0.09f, 14.22f,
                T_FOLLOWER, null, T_FOLLOWER, T_FOLLOWER, T_FOLLOWER, T_FOLLOWER, WHITE, light);
        pose.popPose();

        // ---- central hub drum, raised while aimed at -------------------------------------------
        drum(cutout, pose, light, CU, CV, HUB_R, 1.8f,
                HUB_TOP_H + (aim.kind() == TimeSwitchDial.Kind.HUB ? 0.1f : 0f),
                dial, T_HUB_SIDE, T_HUB_TOP);

        // ---- program knob: snaps between the mode detents --------------------------------------
        box(cutout, pose, 2.05f, 1.5f, anim.knobV - 0.85f,
                3.25f, 2.7f, anim.knobV + 0.85f,
                T_KNOB_TOP, null, T_KNOB_SIDE, T_KNOB_SIDE, T_KNOB_SIDE, T_KNOB_SIDE, WHITE, light);

        // ---- relay lens: dark open · green carrying · amber closed and idle --------------------
        boolean closed = be.isClosed();
        // An open relay gets LENS_DEAD. A closed relay gets LENS_LIVE while carrying and LENS_IDLE
        // otherwise.
        int lens = closed ? (be.isCarrying() ? LENS_LIVE : LENS_IDLE) : LENS_DEAD;
        // A closed relay is drawn at full brightness whatever the block light is.
        int lensLight = closed ? LightTexture.FULL_BRIGHT : light;
        box(cutout, pose, LENS_U0, LENS_H0, LENS_V0, LENS_U1, LENS_H1, LENS_V1,
                T_LENS, null, T_LENS, T_LENS, T_LENS, T_LENS, lens, lensLight);

        // ---- runner: one full turn per hour ----------------------------------------------------
        pose.pushPose();
        // Only the fractional hour matters. At hour 13.25 the runner is turned 0.25 * 360 = 90°.
        turn(pose, RUN_U, RUN_V, (float) ((hour - Math.floor(hour)) * 360.0));
        print(cutout, pose, RUN_U, RUN_V, RUN_R, RUN_H, T_RUNNER, light);
        pose.popPose();

        // ---- hover outline on the aimed part ---------------------------------------------------
        if (aim.kind() != TimeSwitchDial.Kind.NONE) {
            // Outlines go to the separate lines buffer and are drawn inside the same oriented
            // pose.
            outline(buffers.getBuffer(RenderType.lines()), pose, aim, anim, dial, mode);
        }
        pose.popPose();
    }

    private static final ResourceLocation PARTS =
            ResourceLocation.fromNamespaceAndPath("create_stats", "textures/block/time_switch_dynamic.png");

    /**
     * Multiplying by this converts sixteenth-of-a-block units into block units.
     */
    private static final float PX = 1 / 16f;
    private static final float SHEET = 128f;
    private static final int CELL = 16;

    /** UV rectangle in sheet fractions: (u0,v0)-(u1,v1). */
    private record UV(float u0, float v0, float u1, float v1) {
        /** Sub-rect, fractions 0..1 of this rect. */
        UV sub(float fu0, float fv0, float fu1, float fv1) {
            // Fractions are taken of this rect's own span. For example, sub(0.25, 0, 0.5, 1) of a
            // rect with u 0.4–0.6 gives u 0.45–0.5 and keeps the full v range.
            float du = u1 - u0;
            float dv = v1 - v0;
            return new UV(u0 + du * fu0, v0 + dv * fv0, u0 + du * fu1, v0 + dv * fv1);
        }
    }

    /** A sheet cell, inset by half a texel on each side. */
    private static UV cell(int col, int row) {
        // The half-texel inset keeps sampling inside the cell. For example, cell(3, 0) spans u
        // 48.5/128 to 63.5/128 and v 0.5/128 to 15.5/128.
        return new UV(col * CELL / SHEET + 0.5f / SHEET, row * CELL / SHEET + 0.5f / SHEET,
                (col + 1) * CELL / SHEET - 0.5f / SHEET, (row + 1) * CELL / SHEET - 0.5f / SHEET);
    }

    // Row 0 — top-face details
    private static final UV T_DIAL = new UV(4f / SHEET, 4f / SHEET, 44f / SHEET, 44f / SHEET);
    private static final UV T_DIAL_EDGE = cell(3, 0);
    private static final UV T_SLIDER_TOP = cell(4, 0);
    private static final UV T_SLIDER_SIDE = cell(5, 0);
    private static final UV T_SLIDER_END = cell(6, 0);
    private static final UV T_KNOB_TOP = cell(7, 0);

    // Row 1 — side faces and the small square parts
    private static final UV T_KNOB_SIDE = cell(3, 1);
    private static final UV T_FOLLOWER = cell(4, 1);
    private static final UV T_LENS = cell(5, 1);
    private static final UV T_HUB_SIDE = cell(6, 1);
    private static final UV T_HUB_TOP = cell(7, 1);

    // Row 2 — the runner arm
    private static final UV T_RUNNER = cell(3, 2);

    // The dial centre, in 1/16 px. Dial parts hang off it in turned local space (see turn()).
    private static final float CU = 8.8f;
    private static final float CV = 8.8f;

    /** Bottom of the dial edge band. */
    private static final float BODY_H = 1.4f;
    private static final float SEAT = 0.1f;
    /** Per-facet height stagger so coplanar drum faces don't flicker. */
    private static final float HAIRLINE = 0.006f;
    /**
     * DIAL_R is the half-size of the square face print. DIAL_EDGE_R is the radius of the faceted
     * edge drum, 0.05 px smaller.
     */
    private static final float DIAL_R = 5.00f;
    private static final float DIAL_EDGE_R = 4.95f;
    /**
     * The pin and hub outlines start at this height, and the face print sits just above it at
     * 1.906.
     */
    private static final float FACE_H = 1.9f;

    /** Slider blocks: inner end radius when off and when set, and block size. */
    private static final float IN_R0 = 3.45f;
    /**
     * A slider at depth 0 (hour off) has its inner end at this radius. A set slider moves 0.68 px
     * inward, to IN_R0.
     */
    private static final float OUT_R0 = 4.13f;
    private static final float SLIDER_LEN = 0.72f;
    private static final float SLIDER_W = 0.86f;
    private static final float SLIDER_H = 0.42f;

    /**
     * Used as the radius for the hub drum, which runs from 1.8 px up to HUB_TOP_H, plus 0.1 while
     * the hub is aimed at.
     */
    private static final float HUB_R = 1.15f;
    private static final float HUB_TOP_H = 2.75f;

    /** Relay lens box. */
    private static final float LENS_U0 = 6.7f, LENS_U1 = 9.3f;
    /**
     * The lens box spans these v and h ranges along with LENS_U0..LENS_U1. It is not turned with
     * the dial.
     */
    private static final float LENS_V0 = 1.15f, LENS_V1 = 2.05f;
    private static final float LENS_H0 = 1.3f, LENS_H1 = 1.74f;

    /** Follower size and pivot; it tips down by {@code FOLLOWER_DROP} while the current hour is set. */
    private static final float FOLLOWER_W = 0.36f;
    private static final float FOLLOWER_LEN = 1.05f;
    private static final float FOLLOWER_PIVOT_R = 5.3f;
    private static final float FOLLOWER_PIVOT_H = 2.36f;
    /**
     * This is the tip angle in degrees; it applies in full only when the eased follower value
     * reaches 1.
     */
    private static final float FOLLOWER_DROP = (float) Math.toDegrees(Math.asin(0.34285715222358704));

    /** The runner: a decal turning once per hour. */
    private static final float RUN_U = 13.25f;
    /**
     * This is the runner's pivot depth; RUN_U gives its other coordinate, away from the dial
     * centre.
     */
    private static final float RUN_V = 2.75f;
    private static final float RUN_R = 0.60f;
    private static final float RUN_H = 1.704f;

    /** Half-angle of a 22.5° drum facet. */
    private static final float COS_16 = (float) Math.cos(Math.PI / 16.0);
    /**
     * π/16 is 11.25°, half a facet. drum multiplies the radius by these two values to place each
     * slice's edges.
     */
    private static final float SIN_16 = (float) Math.sin(Math.PI / 16.0);
    /**
     * Opaque white, which leaves the texture untinted.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int LENS_DEAD = 0xFF1E2E22;
    private static final int LENS_IDLE = 0xFFE0A63C;
    private static final int LENS_LIVE = 0xFF6BE39A;
    /** Tint for sliders whose previewed state differs from the shown program. */
    private static final int PREVIEW = 0xFFF0C060;

    /**
     * Each value is the time in seconds for a full 0-to-1 travel of that part.
     */
    private static final double SLIDER_SECONDS = 0.12;
    private static final double KNOB_SECONDS = 0.14;
    private static final double FOLLOWER_SECONDS = 0.16;
    /** Top speed at which the dial catches up with the clock. */
    private static final double DIAL_CATCHUP_DEG_PER_S = 1080.0;

    /** Per-switch client animation state, found by level and position. */
    private static final class Anim {
        /**
         * One eased value per hour: 0 means off and 1 means set.
         */
        final float[] slider = new float[24];
        float follower;
        /**
         * knobT starts at 1, so a fresh record's knob is already at rest on its detent.
         */
        float knobFrom, knobTo, knobT = 1f, knobV;
        double dial;
        /**
         * lastNanos gives the frame time step. lastAccess tells cleanup when the switch was last
         * drawn.
         */
        long lastNanos;
        long lastAccess;
    }

    /**
     * Weak keys let a level's whole inner map be dropped once nothing else references that level.
     */
    private static final Map<Level, Map<BlockPos, Anim>> ANIMS = new WeakHashMap<>();

    /**
     * This is called once per rendered frame per switch. It looks up or creates the record, moves
     * every part toward its target by the real time since the last frame, and prunes stale
     * records.
     */
    private static Anim advance(SwitchBE be, double hour, int targetPins, int shownPins,
                                TimeSwitchProgram.Mode mode) {
        long now = System.nanoTime();
        double targetDial = TimeSwitchDial.dialDegrees(hour);
        float targetKnob = (float) TimeSwitchDial.detentV(mode);
        // The follower tracks whether the current whole hour is set in the shown program, not in a
        // preview.
        boolean lit = TimeSwitchProgram.isIn(shownPins, (int) Math.floor(hour) % 24);

        Map<BlockPos, Anim> levelAnims = ANIMS.computeIfAbsent(be.getLevel(), level -> new HashMap<>());
        // The key is made immutable so the map key cannot change after insertion.
        Anim anim = levelAnims.computeIfAbsent(be.getBlockPos().immutable(), p -> {
                    // A new record starts at its targets, so a switch seen for the first time does
                    // not animate in from zero.
                    Anim fresh = new Anim();
                    for (int i = 0; i < 24; i++) {
                        fresh.slider[i] = TimeSwitchProgram.isIn(targetPins, i) ? 1f : 0f;
                    }
                    fresh.follower = lit ? 1f : 0f;
                    fresh.knobFrom = fresh.knobTo = fresh.knobV = targetKnob;
                    fresh.dial = targetDial;
                    fresh.lastNanos = now;
                    return fresh;
                });

        // The time step is capped at 0.08 s, so a long pause (or a first frame) moves parts at
        // most one short step instead of jumping.
        double dt = Math.max(0, Math.min(0.08, (now - anim.lastNanos) / 1e9));
        anim.lastNanos = now;
        anim.lastAccess = now;

        for (int i = 0; i < 24; i++) {
            float target = TimeSwitchProgram.isIn(targetPins, i) ? 1f : 0f;
            // Each slider moves by at most dt / 0.12 per frame. With dt = 0.016 a slider goes from
            // 0 to about 0.133, so a full travel takes 0.12 s.
            anim.slider[i] = approach(anim.slider[i], target, (float) (dt / SLIDER_SECONDS));
        }
        anim.follower = approach(anim.follower, lit ? 1f : 0f, (float) (dt / FOLLOWER_SECONDS));

        // If the mode changes mid-move, the new move starts from the knob's current position and
        // the progress resets.
        if (anim.knobTo != targetKnob) {
            anim.knobFrom = anim.knobV;
            anim.knobTo = targetKnob;
            anim.knobT = 0f;
        }
        anim.knobT = Math.min(1f, anim.knobT + (float) (dt / KNOB_SECONDS));
        // snap shapes the progress before the interpolation between the old and new detents.
        anim.knobV = anim.knobFrom + (anim.knobTo - anim.knobFrom) * snap(anim.knobT);

        // Taking the difference through wrap180 makes the dial catch up the short way around, for
        // example from 350° to 10° moves +20°.
        double delta = wrap180(targetDial - anim.dial);
        double step = DIAL_CATCHUP_DEG_PER_S * dt;
        // The dial lands exactly on the target once it is within 2° or one step. Otherwise it
        // moves 1080 * dt degrees, at most 86.4°.
        anim.dial = Math.abs(delta) <= Math.max(2.0, step) ? targetDial
                : anim.dial + Math.copySign(step, delta);

        // This runs after the record is touched, so the current switch is never pruned.
        cleanup(levelAnims, now);
        return anim;
    }

    /**
     * The result lies in [-180, 180). For example, 350 gives 350 - 360 * floor(530 / 360) = -10,
     * and -190 gives 170.
     */
    private static double wrap180(double deg) {
        return deg - 360.0 * Math.floor((deg + 180.0) / 360.0);
    }

    /**
     * The value moves toward the target by at most maxStep and never passes it. Equal values stay
     * put.
     */
    private static float approach(float value, float target, float maxStep) {
        if (value < target) return Math.min(target, value + maxStep);
        return Math.max(target, value - maxStep);
    }

    /** Clamped smoothstep 0→1. */
    private static float smooth(float t) {
        t = Math.max(0f, Math.min(1f, t));
        // For example, t = 0.25 gives 0.0625 * 2.5 = 0.15625, and t = 0.5 gives 0.5.
        return t * t * (3f - 2f * t);
    }

    /** The knob's detent snap: a smoothstep with a dip before and an overshoot after the midpoint. */
    private static float snap(float t) {
        t = Math.max(0f, Math.min(1f, t));
        // The sign flips at t = 0.5, so the curve jumps from 0.34 to 0.66 there. At t = 0.9 it
        // reads about 1.02 before settling at 1.
        float dip = 0.16f * (float) Math.sin(t * Math.PI) * (t < 0.5f ? -1f : 1f);
        return smooth(t) + dip;
    }

    /** Drops entries not rendered for 30 s once a level holds 128 or more. */
    private static void cleanup(Map<BlockPos, Anim> levelAnims, long now) {
        // Nothing is pruned until a level holds 128 records, so small worlds never scan the map.
        if (levelAnims.size() < 128) {
            return;
        }
        // A record is removed only when it has not been drawn for more than 30 s of nanoTime.
        levelAnims.entrySet().removeIf(e -> now - e.getValue().lastAccess > 30_000_000_000L);
    }

    /** The hover outline around the aimed part. */
    private static void outline(VertexConsumer lines, PoseStack pose, TimeSwitchDial.Aim aim,
                                Anim anim, float dial, TimeSwitchProgram.Mode mode) {
        // The outline is drawn in the oriented pose; only the pin case adds a turn, and the pop
        // undoes it.
        pose.pushPose();
        switch (aim.kind()) {
            case PIN -> {
                int hour = aim.index();
                // The same eased radius as the slider itself is used, so the outline follows a
                // slider in motion.
                float inward = smooth(anim.slider[hour]);
                float rIn = OUT_R0 + (IN_R0 - OUT_R0) * inward;
                turn(pose, CU, CV, dial + (hour + 0.5f) * 15f);
                // This box spans 8.33 to 9.27 across CU 8.8, which is the slider width 0.86 plus
                // 0.04 on each side, and reaches above the raised top.
                lineBox(lines, pose, 8.33f, FACE_H,
                        CV + rIn - 0.04f, 9.27f, 2.48f,
                        CV + rIn + SLIDER_LEN + 0.04f);
            }
            case MODE -> {
                // For mode aims, the aim index is read as a mode id, and the detent position comes
                // from that mode.
                TimeSwitchProgram.Mode asked = TimeSwitchProgram.Mode.byId(aim.index());
                float kv = (float) TimeSwitchDial.detentV(asked);
                // The current mode's detent gets a box around the whole knob. Other detents get a
                // lower, narrower box.
                float knobH = asked == mode ? 2.75f : 1.86f;
                float pad = asked == mode ? 0.85f + 0.05f : 0.55f;
                lineBox(lines, pose, 2.01f, 1.56f, kv - pad,
                        3.29f, knobH, kv + pad);
            }
            // The hub is round, so its fixed square outline around the centre needs no turn.
            case HUB -> lineBox(lines, pose, 7.6f, FACE_H, 7.6f,
                    10f, 2.9f, 10f);
            default -> {
            }
        }
        pose.popPose();
    }

    private static void lineBox(VertexConsumer lines, PoseStack pose,
                                float u0, float h0, float v0, float u1, float h1, float v1) {
        // Coordinates are converted from sixteenths to blocks and drawn in translucent white.
        LevelRenderer.renderLineBox(pose, lines,
                u0 * PX, h0 * PX, v0 * PX, u1 * PX, h1 * PX, v1 * PX,
                1f, 1f, 1f, 0.55f);
    }

    // ---- geometry helpers --------------------------------------------------------------------

    /** Rotate by {@code -degrees} about the vertical axis through (u, v), in 1/16 px. */
    private static void turn(PoseStack pose, float u, float v, float degrees) {
        // Translating to the pivot first and back afterwards keeps (u, v) fixed while everything
        // else turns about the vertical axis.
        pose.translate(u * PX, 0f, v * PX);
        pose.mulPose(Axis.YP.rotationDegrees(-degrees));
        pose.translate(-u * PX, 0f, -v * PX);
    }

    /**
     * Faceted drum around the axis through (u, v): 8 slices of 22.5°, each a box with a slightly
     * staggered height so coplanar faces don't flicker.
     *
     * @param side drum-side strip, sampled in 16 columns around the drum
     * @param top  top face texture, cut to each slice's footprint; {@code null} leaves it open
     */
    private static void drum(VertexConsumer buffer, PoseStack pose, int light,
                             float u, float v, float r, float h0, float h1, float angle,
                             UV side, @Nullable UV top) {
        // Each slice is a slab 2 * faceU wide and 2 * faceV deep, centred on the axis. For r =
        // 4.95 that is about 1.93 by 9.71 px. Its two end faces are opposite facets of a 16-sided
        // drum.
        float faceV = r * COS_16;
        float faceU = r * SIN_16;
        // The top texture is cropped to the slab's footprint, measured as fractions of the 2r
        // square around the centre.
        UV topSub = top == null ? null
                : top.sub((r - faceU) / (2f * r), (r - faceV) / (2f * r),
                        (r + faceU) / (2f * r), (r + faceV) / (2f * r));
        // Shift the side columns by whole facets so the strip follows the rotation.
        int snap = Math.round(angle / 22.5f);
        for (int step = 0; step < 8; step++) {
            // The end faces of one slab sit 8 facets apart, so their strip columns differ by 8.
            // For example, angle 50 gives snap 2, so slice 0 uses columns 2 and 10.
            int toPlus = Math.floorMod(step + snap, 16);
            int toMinus = Math.floorMod(step + 8 + snap, 16);
            pose.pushPose();
            turn(pose, u, v, step * 22.5f + angle);
            // Slice n is lowered and raised by n * 0.006 so overlapping tops do not share a plane.
            // Its long sides get no texture because they lie inside the drum.
            box(buffer, pose, u - faceU, h0 + HAIRLINE * step, v - faceV,
                    u + faceU, h1 - HAIRLINE * step, v + faceV,
                    topSub, null,
                    side.sub(toPlus / 16f, 0f, (toPlus + 1) / 16f, 1f),
                    side.sub(toMinus / 16f, 0f, (toMinus + 1) / 16f, 1f),
                    null, null, WHITE, light);
            pose.popPose();
        }
    }

    /**
     * A box running along +Z from {@code len0} to {@code len1} past (u, v), turned about that
     * point by {@code angle}.
     */
    private static void radial(VertexConsumer buffer, PoseStack pose, int light,
                               float u, float v, float len0, float len1, float halfWidth,
                               float h0, float h1, float angle,
                               @Nullable UV south, @Nullable UV north,
                               UV side, UV up, @Nullable UV down, int color) {
        // The box is built unturned along +Z from (u, v), then turned about that point. Dial parts
        // therefore only need their slot angle.
        pose.pushPose();
        turn(pose, u, v, angle);
        // south and north are the box's outer and inner ends, and side covers both long faces.
        box(buffer, pose, u - halfWidth, h0, v + len0, u + halfWidth, h1, v + len1,
                up, down, south, north, side, side, color, light);
        pose.popPose();
    }

    /** A flat, upward-facing square decal of half-size {@code half} at height {@code h}. */
    private static void print(VertexConsumer buffer, PoseStack pose,
                              float u, float v, float half, float h, UV uv, int light) {
        // The quad uses the current pose's matrix and normal, a fixed upward normal and no tint.
        PoseStack.Pose entry = pose.last();
        float u0 = (u - half) * PX;
        float u1 = (u + half) * PX;
        float v0 = (v - half) * PX;
        float v1 = (v + half) * PX;
        float height = h * PX;
        // Texture u runs opposite to x and texture v opposite to z, so the decal is mirrored
        // relative to the box faces.
        vertex(buffer, entry, u0, height, v1, uv.u1(), uv.v0(), light);
        vertex(buffer, entry, u1, height, v1, uv.u0(), uv.v0(), light);
        vertex(buffer, entry, u1, height, v0, uv.u0(), uv.v1(), light);
        vertex(buffer, entry, u0, height, v0, uv.u1(), uv.v1(), light);
    }

    private static void vertex(VertexConsumer buffer, PoseStack.Pose entry,
                               float u, float height, float v, float textureU, float textureV, int light) {
        // White vertex colour, so the texture shows unchanged.
        buffer.addVertex(entry, u, height, v).setColor(255, 255, 255, 255).setUv(textureU, textureV)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(entry, 0f, 1f, 0f);
    }

    /**
     * A box in 1/16 px with per-face UVs; {@code null} faces are skipped and every drawn face
     * takes the {@code argb} tint.
     */
    private static void box(VertexConsumer buffer, PoseStack pose,
                            float u0, float h0, float v0, float u1, float h1, float v1,
                            @Nullable UV up, @Nullable UV down,
                            @Nullable UV south, @Nullable UV north,
                            @Nullable UV west, @Nullable UV east, int argb, int light) {
        // All inputs are in sixteenths, so every face works in block units from here on.
        float x0 = u0 * PX, y0 = h0 * PX, z0 = v0 * PX;
        float x1 = u1 * PX, y1 = h1 * PX, z1 = v1 * PX;

        // Each face lists its corners so the first two lie on the bottom edge of the texture and
        // the last two on the top edge.
        if (up != null) {
            face(buffer, pose, up, argb, light, Direction.UP,
                    x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0);
        }
        if (down != null) {
            face(buffer, pose, down, argb, light, Direction.DOWN,
                    x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1);
        }
        if (south != null) {
            face(buffer, pose, south, argb, light, Direction.SOUTH,
                    x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);
        }
        if (north != null) {
            face(buffer, pose, north, argb, light, Direction.NORTH,
                    x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0);
        }
        if (west != null) {
            face(buffer, pose, west, argb, light, Direction.WEST,
                    x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
        }
        if (east != null) {
            face(buffer, pose, east, argb, light, Direction.EAST,
                    x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1);
        }
    }

    private static void face(VertexConsumer buffer, PoseStack pose, UV uv, int argb, int light, Direction dir,
                             float aX, float aY, float aZ, float bX, float bY, float bZ,
                             float cX, float cY, float cZ, float dX, float dY, float dZ) {
        PoseStack.Pose entry = pose.last();
        // This unpacks the ARGB int; the unsigned shift keeps the alpha byte positive.
        int a = argb >>> 24 & 255, rr = argb >> 16 & 255, g = argb >> 8 & 255, bb = argb & 255;
        float normalX = dir.getStepX();
        float normalY = dir.getStepY();
        float normalZ = dir.getStepZ();
        float[][] corners = {{aX, aY, aZ}, {bX, bY, bZ}, {cX, cY, cZ}, {dX, dY, dZ}};
        // Corners a to d take the texture's bottom-left, bottom-right, top-right and top-left,
        // matching the corner order chosen in box.
        float[][] uvs = {{uv.u0(), uv.v1()}, {uv.u1(), uv.v1()}, {uv.u1(), uv.v0()}, {uv.u0(), uv.v0()}};
        for (int i = 0; i < 4; i++) {
            buffer.addVertex(entry, corners[i][0], corners[i][1], corners[i][2])
                    .setColor(rr, g, bb, a)
                    .setUv(uvs[i][0], uvs[i][1])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(entry, normalX, normalY, normalZ);
        }
    }
}
