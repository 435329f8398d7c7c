package com.alsator.renderer;

import com.alsator.block.RotaryDimmerBlock;
import com.alsator.block.SwitchBlock;
import com.alsator.blockentity.SwitchBE;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * Draws the moving parts of the rotary dimmer in one of two styles:
 * <ul>
 *   <li><b>Dial</b> — a sixteen-sided fluted knob with a barrel, cap and pointer marks, a bargraph
 *       with one segment per level, and a status lens.</li>
 *   <li><b>Puck</b> — a flat sixteen-sided puck with a pointer mark, ringed by a 270° arc of
 *       segments that light up in a gradient from {@link #RING_LOW} to {@link #RING_HIGH}.</li>
 * </ul>
 * The knob angle follows the block entity's dim level and the press follows the powered state.
 * Both are animated from wall-clock time on the render thread. Per-position animation state lives
 * in {@link #ANIMS}; entries not drawn for a while are dropped once the map grows large.
 */
@OnlyIn(Dist.CLIENT)
final class RotaryDimmerRenderer {
    /**
     * Private constructor: every member is static and reached through render, so no instance is
     * ever needed.
     */
    private RotaryDimmerRenderer() {}

    /**
     * One sheet holds every moving part, and all quads go into a single entityCutoutNoCull buffer,
     * so faces show from both sides and no winding order has to be kept.
     */
    private static final ResourceLocation PARTS = ResourceLocation.fromNamespaceAndPath(
        "create_stats", "textures/block/rotary_dimmer_dynamic.png");

    // ===== geometry: one pixel in block units =====
    private static final float PX = 0.0625f;

    // ===== UV tiles: 32px cells on a 128px sheet =====
    private static final int SHEET = 128, CELL = 32;

    /**
     * Tile bounds are in 0..1 sheet units, with v0 at the top of the cell and v1 at the bottom.
     */
    private record Tile(float u0, float v0, float u1, float v1) {
        /**
         * Maps fractions of this tile onto a smaller rectangle inside it: for a tile from u 0.2539
         * to 0.4961, sub(0.5, 0, 1, 1) keeps u 0.375 to 0.4961 and the full height.
         */
        Tile sub(float su0, float sv0, float su1, float sv1) {
            float du = u1 - u0, dv = v1 - v0;
            return new Tile(u0 + du * su0, v0 + dv * sv0, u0 + du * su1, v0 + dv * sv1);
        }
    }

    /** UV rectangle of a sheet cell, inset by half a texel so neighbouring cells don't bleed in. */
    private static Tile tile(int col, int row) {
        float e = 0.5f;
        // Example: tile(1, 0) gives u from 32/128 + 0.5/128 = 0.2539 to 64/128 - 0.5/128 = 0.4961,
        // and v from 0.0039 to 0.2461.
        return new Tile(col * CELL / (float) SHEET + e / SHEET, row * CELL / (float) SHEET + e / SHEET,
            (col + 1) * CELL / (float) SHEET - e / SHEET, (row + 1) * CELL / (float) SHEET - e / SHEET);
    }

    /**
     * The sixteen tiles fill the 4 by 4 grid of the sheet, indexed as (column, row).
     */
    private static final Tile T_SKIRT_SIDE  = tile(0, 0);
    private static final Tile T_SKIRT_TOP   = tile(1, 0);
    private static final Tile T_FLUTE       = tile(2, 0);
    private static final Tile T_BARREL_SIDE = tile(3, 0);
    private static final Tile T_CAP_TOP     = tile(0, 1);
    private static final Tile T_MARK        = tile(1, 1);
    private static final Tile T_LENS        = tile(2, 1);
    private static final Tile T_SEG_OFF     = tile(3, 1);
    private static final Tile T_PUCK_TOP    = tile(0, 2);
    private static final Tile T_PUCK_SIDE   = tile(1, 2);
    private static final Tile T_PUCK_CAP    = tile(2, 2);
    private static final Tile T_MARK_DARK   = tile(3, 2);
    private static final Tile T_RING_OFF    = tile(0, 3);
    private static final Tile T_BARREL_TOP  = tile(1, 3);
    private static final Tile T_RING_LIT    = tile(2, 3);
    private static final Tile T_SEG_LIT     = tile(3, 3);

    // ===== dial model, in pixels =====
    private static final int LEVELS = RotaryDimmerBlock.LEVELS;
    private static final float SEAT = 0.1f;
    private static final float HAIRLINE = 0.006f; // height step between overlapping drum boxes
    private static final float COS_16 = (float) Math.cos(Math.PI / 16); // half-angle of one side
    private static final float SIN_16 = (float) Math.sin(Math.PI / 16); // of a sixteen-sided drum
    /**
     * The dial's axis sits 2.2 px off the plate centre along x, while the puck is centred at (8,
     * 8).
     */
    private static final float DIAL_CX = 10.2f, DIAL_CZ = 8.0f;
    private static final float SKIRT_R = 3.5f, SKIRT_H0 = 1.7f, SKIRT_H1 = 2.6f;
    private static final int   FLUTES = 8;
    private static final float BARREL_R = 2.3f, BARREL_H0 = 2.6f, BARREL_H1 = 4.8f;
    private static final float CAP_R = 2.0f, CAP_H1 = 5.1f;
    private static final float DIAL_TRAVEL = 0.6f; // press distance
    private static final float WIN_U0 = 2.2f, WIN_U1 = 4.6f;
    private static final float TICK_U = 5.5f;
    /**
     * Bargraph segments are centred SEG_PITCH apart along z, starting at SEG_V0, and sit SEG_H0
     * above the plate.
     */
    private static final float SEG_W = 2.1f, SEG_D = 0.64f, SEG_H = 0.2f;
    private static final float SEG_PITCH = 0.95f, SEG_V0 = 3.55f, SEG_H0 = 1.6f;
    private static final float LENS_W = 2.6f, LENS_D = 0.9f, LENS_H = 0.34f, LENS_U = 8f;
    private static final float LENS_SEAT_H = 2.0f, LENS_V = 1.45f;

    // ===== puck model, centred on the plate =====
    private static final float PUCK_CX = 8f, PUCK_CZ = 8f;
    private static final float PUCK_R = 4.8f, PUCK_H0 = 1.4f, PUCK_H1 = 2.5f;
    private static final float PUCK_CAP_R = 4.5f, PUCK_CAP_H1 = 2.62f;
    private static final float PUCK_TRAVEL = 0.6f;
    /**
     * RING_R1 is also the radius used in puck() to size each ring segment, so the two values are
     * kept equal.
     */
    private static final float RING_R0 = 5.05f, RING_R1 = 5.55f;
    private static final float RING_H0 = 0.76f, RING_H1 = 0.92f;
    private static final float RING_ARC = 270f;

    // ===== materials =====
    private static final int WHITE = 0xFFFFFFFF;
    private static final int AMBER = 0xFFE0A63C;      // lit bargraph segment
    private static final int LENS_DEAD = 0xFF1E2E22;  // lens while unpowered
    private static final int LENS_IDLE = 0xFFE0A63C;  // lens while powered
    private static final int LENS_LIVE = 0xFF6BE39A;  // lens while powered and carrying
    private static final int RING_LOW = 0xFFE88A30;   // puck ring: first segment
    private static final int RING_HIGH = 0xFFFFF0D0;  // puck ring: last segment
    /**
     * Both are divisors of the frame time: one level change takes NOTCH_SECONDS to finish, and a
     * full press or release takes PRESS_SECONDS.
     */
    private static final double NOTCH_SECONDS = 0.11, PRESS_SECONDS = 0.06;

    /**
     * A plain HashMap with no locking, keyed by immutable positions, so it has to be touched only
     * from the thread that calls render.
     */
    private static final Map<BlockPos, Anim> ANIMS = new HashMap<>();

    private static final class Anim {
        /** Start and target angle of the current turn, and its progress from 0 to 1. */
        float from, to, t = 1f;
        /** Current knob angle in degrees. */
        float angle;
        /** Press: 1 pressed in, 0 released. */
        float press;
        /**
         * Both are written with the same time each frame: lastNanos gives the frame delta, and
         * lastAccess decides eviction in cleanup.
         */
        long lastNanos, lastAccess;
    }

    /**
     * Called once per frame per dimmer. It advances the shared animation first, then draws one of
     * the two styles inside a pushed pose so the orientation does not leak to later renderers.
     */
    static void render(SwitchBE be, RotaryDimmerBlock block, PoseStack ps,
                       MultiBufferSource buffers, int packedLight) {
        BlockState state = be.getBlockState();
        boolean on = state.getValue(SwitchBlock.POWERED);
        Anim a = advance(be, on, block.kind());
        // Example: a powered dimmer at dimLevel 3 gives 4, which lights segments 0 to 3, so even
        // level 0 lights one segment while on.
        int glowLight = on ? be.dimLevel() + 1 : 0; // number of lit segments; none while off

        ps.pushPose();
        // Orientation by FACING comes before any geometry, so every pixel coordinate below is in
        // the block's own frame.
        SwitchRenderer.orient(ps, state.getValue(SwitchBlock.FACING));
        VertexConsumer b = buffers.getBuffer(RenderType.entityCutoutNoCull(PARTS));
        switch (block.kind()) {
            // The press is eased through smooth before scaling: a press of 0.5 gives 0.5, so the
            // parts sink 0.3 px.
            case DIAL -> dial(b, ps, packedLight, a.angle, DIAL_TRAVEL * smooth(a.press), glowLight, on, be.isCarrying());
            case PUCK -> puck(b, ps, packedLight, a.angle, DIAL_TRAVEL * smooth(a.press), glowLight);
        }
        ps.popPose();
    }

    /** Knob angle for a level in degrees. Puck: the centre of the level's slice of the 270° arc.
     *  Dial: pointing towards the level's bargraph segment. */
    private static float aim(RotaryDimmerBlock.Kind kind, int level) {
        if (kind == RotaryDimmerBlock.Kind.PUCK) {
            // Example: if LEVELS were 8, each slice is 33.75°, and level 0 aims at -135 + 16.875 =
            // -118.125°.
            float slice = RING_ARC / LEVELS;
            return -135f + slice / 2f + slice * level;
        }
        // Centre z of the level's bargraph segment. The angle below is measured from the dial
        // centre with a fixed x-component of 4.7.
        float z = SEG_V0 + SEG_PITCH * level;
        // Example: level 0 has z = 3.55, so dz = -4.45 and atan2(4.7, -4.45) is about 133.4°; a
        // segment at z = 8 would give 90°.
        return (float) Math.toDegrees(Math.atan2(4.7f, z - DIAL_CZ));
    }

    /**
     * Advances the animation for one frame: when the level changes it starts a turn from the
     * current angle to the new one, eases the angle along {@link #snap}, and moves the press
     * towards pressed (off) or released (on). Returns the updated state.
     */
    private static Anim advance(SwitchBE be, boolean on, RotaryDimmerBlock.Kind kind) {
        // nanoTime is only compared with earlier readings, never read as a clock.
        long now = System.nanoTime();
        float target = aim(kind, be.dimLevel());
        // immutable() keeps the map key from changing after insertion.
        BlockPos pos = be.getBlockPos().immutable();
        Anim a = ANIMS.computeIfAbsent(pos, p -> {
            Anim fresh = new Anim();
            // A new entry starts at its target with t already 1, so a dimmer seen for the first
            // time does not sweep from some other angle.
            fresh.from = fresh.to = fresh.angle = target;
            fresh.press = on ? 0f : 1f; // first sight starts at rest
            fresh.lastNanos = now;
            return fresh;
        });

        // dt is clamped to 0..0.08 s, so a long pause or a backwards step cannot push the turn or
        // press far in one frame. A fresh entry gets dt 0 because lastNanos equals now.
        double dt = Math.max(0.0, Math.min(0.08, (now - a.lastNanos) / 1.0e9));
        a.lastNanos = now;
        a.lastAccess = now;

        // Exact float comparison works here because aim gives the same value for the same level
        // every frame. Starting from the current angle keeps the motion continuous when the level
        // changes mid-turn.
        if (a.to != target) { // level changed: turn from wherever the knob is now
            a.from = a.angle;
            a.to = target;
            a.t = 0f;
        }
        // At 60 fps, dt is about 0.0167, so t grows about 0.15 per frame and one notch takes
        // roughly seven frames.
        a.t = Math.min(1f, a.t + (float) (dt / NOTCH_SECONDS));
        a.angle = a.from + (a.to - a.from) * snap(a.t);
        // Off drives the press to 1 and on drives it to 0; with a 0.06 s span, a full press takes
        // about four frames at 60 fps.
        a.press = approach(a.press, on ? 0f : 1f, dt / PRESS_SECONDS);

        cleanup(now);
        return a;
    }

    private static float approach(float value, float goal, double step) {
        // Moves value towards goal by step without passing it: 0.9 towards 0 with step 0.28 gives
        // 0.62, and the next large step stops at exactly 0.
        return value < goal ? Math.min(goal, value + (float) step) : Math.max(goal, value - (float) step);
    }

    private static float smooth(float t) {
        t = Math.max(0f, Math.min(1f, t));
        // Cubic smoothstep 3t² - 2t³ with zero slope at both ends: 0 maps to 0, 0.5 to 0.5, and 1
        // to 1.
        return t * t * (3f - 2f * t);
    }

    /**
     * Smoothstep with a sine offset that holds the knob back before the midpoint and pushes it
     * ahead after it, so the turn snaps across the middle.
     */
    private static float snap(float t) {
        t = Math.max(0f, Math.min(1f, t));
        // The offset flips from -0.16 to +0.16 at t = 0.5, so the angle jumps about a third of the
        // turn there. It also dips slightly below 0 near the start (t = 0.1 gives about -0.02) and
        // rises slightly past 1 near the end, while t = 0 and t = 1 still give exactly 0 and 1.
        return smooth(t) + 0.16f * (float) Math.sin(t * Math.PI) * (t < 0.5f ? -1f : 1f);
    }

    /** Once the map is large, drops entries not drawn for 30 seconds. */
    private static void cleanup(long now) {
        // Below 192 entries nothing is scanned. At or above that size, every frame pays for a full
        // pass over the map.
        if (ANIMS.size() < 192) {
            return;
        }
        // 30_000_000_000 ns is 30 seconds, measured against the last frame in which an entry was
        // drawn.
        ANIMS.entrySet().removeIf(e -> now - e.getValue().lastAccess > 30_000_000_000L);
    }

    // ===== dial =====

    private static void dial(VertexConsumer b, PoseStack ps, int light, float angle, float press,
                             int level, boolean on, boolean carrying) {
        // Skirt with eight flutes turning with the knob.
        drum(b, ps, light, DIAL_CX, DIAL_CZ, SKIRT_R, 1.6f, SKIRT_H1, angle,
            T_SKIRT_SIDE, T_SKIRT_TOP, T_SKIRT_TOP);
        // The eight flutes are spaced 45° apart and start 22.5° off the pointer. Each spans from
        // 0.15 px inside the skirt edge to 0.25 px outside it, so it stands out from the drum
        // wall.
        for (int f = 0; f < FLUTES; f++) {
            radial(b, ps, light, DIAL_CX, DIAL_CZ, SKIRT_R - 0.15f, SKIRT_R + 0.25f, 0.45f,
                SKIRT_H0 + 0.15f, 2.5f, angle + 22.5f + f * 45f,
                T_FLUTE.sub(0, 0, 0.5f, 1), null, T_FLUTE.sub(0.5f, 0, 1, 1),
                T_SKIRT_TOP.sub(0.4f, 0.05f, 0.6f, 0.2f), null, WHITE);
        }

        // Barrel and cap sink with the press.
        drum(b, ps, light, DIAL_CX, DIAL_CZ, BARREL_R, BARREL_H0 - press - 0.1f,
            BARREL_H1 - press, angle, T_BARREL_SIDE, T_BARREL_TOP, T_BARREL_TOP);
        // The cap starts 0.1 px below the barrel top, so the two drums overlap rather than leave a
        // seam as they sink together.
        drum(b, ps, light, DIAL_CX, DIAL_CZ, CAP_R, BARREL_H1 - press - 0.1f,
            CAP_H1 - press, angle, T_BARREL_SIDE, T_CAP_TOP, T_CAP_TOP);

        // Pointer mark on the cap.
        radial(b, ps, light, DIAL_CX, DIAL_CZ, 0.4f, 1.9f, 0.25f,
            CAP_H1 - press, CAP_H1 - press + 0.06f, angle, T_MARK, null, T_MARK, T_MARK, null, WHITE);
        // Pointer line down the side of the barrel.
        radial(b, ps, light, DIAL_CX, DIAL_CZ, WIN_U0, 2.36f, 0.25f,
            BARREL_H0 - press + 0.3f, BARREL_H1 - press, angle, T_MARK, null, T_MARK, T_MARK, null, WHITE);

        // Bargraph: one segment per level; lit segments are amber at full brightness.
        for (int i = 0; i < LEVELS; i++) {
            // lit uses the same i < level rule as the puck ring, so level is a count of lit
            // segments.
            boolean lit = i < level;
            float teethCz = SEG_V0 + SEG_PITCH * i;
            Tile t = lit ? T_SEG_LIT : T_SEG_OFF;
            // Lit segments use the full-bright light 0xF000F0 instead of the world light, so their
            // glow does not dim in the dark.
            box(b, ps, 2.3500001f, SEG_H0, teethCz - SEG_D / 2f, 4.45f, SEG_H0 + SEG_H,
                teethCz + SEG_D / 2f, t, null, t, t, t, t, lit ? AMBER : WHITE, lit ? 0xF000F0 : light);
        }

        // Lens: dark while off, live colour while carrying, idle colour otherwise; always full bright.
        int fill = !on ? LENS_DEAD : carrying ? LENS_LIVE : LENS_IDLE;
        // A thin slab only 0.9 px deep in z, lit at full brightness whatever its fill colour.
        box(b, ps, 6.7f, 1.9f, 1.0f, 9.3f, 2.34f, 1.9000001f,
            T_LENS, null, T_LENS, T_LENS, T_LENS, T_LENS, fill, 0xF000F0);
    }

    // ===== puck =====

    private static void puck(VertexConsumer b, PoseStack ps, int light, float angle, float press, int level) {
        // Body and cap sink with the press.
        drum(b, ps, light, PUCK_CX, PUCK_CZ, PUCK_R, PUCK_H0 - press, PUCK_H1 - press, angle,
            T_PUCK_SIDE, T_PUCK_TOP, T_SKIRT_TOP);
        // The puck cap likewise overlaps the body by 0.1 px.
        drum(b, ps, light, PUCK_CX, PUCK_CZ, PUCK_CAP_R, PUCK_H1 - press - 0.1f,
            PUCK_CAP_H1 - press, angle, T_PUCK_SIDE, T_PUCK_CAP, T_PUCK_CAP);
        // Pointer mark on the cap.
        radial(b, ps, light, PUCK_CX, PUCK_CZ, 3.5f, 4.4f, 0.2f,
            PUCK_CAP_H1 - press, PUCK_CAP_H1 - press + 0.05f, angle, T_MARK_DARK, null, T_MARK_DARK, T_MARK_DARK, null, WHITE);

        // Ring of segments over a 270° arc, each just wide enough to meet its neighbours.
        float slice = RING_ARC / LEVELS;
        // At the outer radius, half a segment's width is 5.55·tan(slice/2), so neighbours meet
        // there, and 0.04 px more makes them overlap. If LEVELS were 8, this gives 5.55 × 0.3033 +
        // 0.04 ≈ 1.72 px.
        float inner = 5.55f * (float) Math.tan(Math.toRadians(slice / 2.0)) + 0.04f;

        for (int i = 0; i < LEVELS; i++) {
            boolean lit = i < level;
            Tile ring = lit ? T_RING_LIT : T_RING_OFF;
            // Each later segment's top is 0.002 px higher.
            float rh1 = RING_H1 + 0.002f * i; // staggered tops so overlapping segments don't z-fight
            // Each segment is centred on the same angle that aim gives the puck for that level, so
            // the pointer lines up with the ring.
            radial(b, ps, lit ? 0xF000F0 : light, PUCK_CX, PUCK_CZ, RING_R0, RING_R1, inner, RING_H0, rh1,
                -135f + slice / 2f + slice * i, ring, ring, ring, ring, null, lit ? ringColour(i) : WHITE);
        }
    }

    /** Colour of ring segment {@code i}, blended from {@link #RING_LOW} at the first to {@link #RING_HIGH} at the last. */
    private static int ringColour(int i) {
        // c runs from 0 for the first segment to 1 for the last.
        float c = i / (float) (LEVELS - 1);
        int out = 0xFF000000;
        for (int shift = 16; shift >= 0; shift -= 8) {
            // Shift binds tighter than &, so each value is one colour channel, taken in red,
            // green, blue order as shift goes 16, 8, 0.
            int lo = RING_LOW >> shift & 0xFF, hi = RING_HIGH >> shift & 0xFF;
            // Example for red at c = 0.5: lo 0xE8 (232) and hi 0xFF (255) give 243.5, which rounds
            // to 244.
            out |= Math.round(lo + (hi - lo) * c) << shift;
        }
        return out;
    }

    /** Rotates the pose about the vertical axis through (cx, cz), given in pixels. */
    private static void turn(PoseStack ps, float cx, float cz, float degrees) {
        ps.translate(cx * PX, 0, cz * PX);
        // The angle is negated before the rotation about Axis.YP, and the translate pair around it
        // makes the turn pivot on (cx, cz) rather than the block corner.
        ps.mulPose(Axis.YP.rotationDegrees(-degrees));
        ps.translate(-cx * PX, 0, -cz * PX);
    }

    // ===== mesh builders, in pixels =====

    /**
     * A vertical sixteen-sided drum built from eight boxes 22.5° apart, each covering two opposite
     * sides. Each box is a hairline shorter than the one before so their overlapping top and
     * bottom faces don't z-fight. The side texture is split into sixteen columns that follow the
     * rotation.
     */
    private static void drum(VertexConsumer b, PoseStack ps, int light, float cx, float cz, float r,
                             float h0, float h1, float angle, Tile side, Tile topTile, Tile bottomTile) {
        // hc is the apothem of the sixteen-gon and hs is half a side: for r = 1 they are 0.9808
        // and 0.1951.
        float hc = r * COS_16, hs = r * SIN_16; // distance to a side / half the side's width
        // Each box's top and bottom show only the part of the round texture under its footprint: v
        // from 0.0096 to 0.9904 and u from 0.4025 to 0.5975 of the tile.
        float capV0 = (r - hc) / (2 * r), capV1 = (r + hc) / (2 * r);
        float capU0 = (r - hs) / (2 * r), capU1 = (r + hs) / (2 * r);
        Tile topT = topTile.sub(capU0, capV0, capU1, capV1), bottomT = bottomTile.sub(capU0, capV0, capU1, capV1);
        // Example: at 50°, frame is round(2.22) = 2, so every side shifts two texture columns.
        int frame = Math.round(angle / 22.5f); // shift texture columns with the rotation
        for (int f = 0; f < 8; f++) {
            // The two long faces of box f sit 180° apart, so their texture columns are 8 apart
            // modulo 16.
            int u0 = Math.floorMod(f + frame, 16), u1 = Math.floorMod(f + 8 + frame, 16);
            ps.pushPose();
            turn(ps, cx, cz, f * 22.5f + angle);
            float down = HAIRLINE * f;
            // Only the north and south faces are drawn, since the east and west faces would lie
            // inside the drum. Box 7 ends up 0.042 px shorter at each end than box 0.
            box(b, ps, cx - hs, h0 + down, cz - hc, cx + hs, h1 - down, cz + hc,
                topT, bottomT, side.sub(u1 / 16f, 0, (u1 + 1) / 16f, 1), side.sub(u0 / 16f, 0, (u0 + 1) / 16f, 1),
                null, null, WHITE, light);
            ps.popPose();
        }
    }

    /**
     * A box on a ray from (cx, cz), turned by {@code midDegrees}: it runs from radius {@code r0}
     * to {@code r1} and is {@code 2 * arcHalf} wide. {@code outer} faces away from the centre,
     * {@code inner} towards it, {@code endCaps} are both sides. Null faces are skipped.
     */
    private static void radial(VertexConsumer b, PoseStack ps, int light, float cx, float cz, float r0,
                               float r1, float arcHalf, float h0, float h1, float midDegrees,
                               @Nullable Tile outer, @Nullable Tile inner, @Nullable Tile endCaps,
                               @Nullable Tile top, @Nullable Tile bottom, int tint) {
        ps.pushPose();
        turn(ps, cx, cz, midDegrees);
        // Before rotation the ray points along +z from the centre, so the south face is the outer
        // end and the north face is the inner one.
        box(b, ps, cx - arcHalf, h0, cz + r0, cx + arcHalf, h1, cz + r1, top, bottom, inner, outer, endCaps, endCaps, tint, light);
        ps.popPose();
    }

    /**
     * Axis-aligned box from (x0, b0, a0) to (x1, b1, a1) in pixels, where b is height and a is
     * depth (z). Null skips a face.
     */
    private static void box(VertexConsumer b, PoseStack ps, float x0, float b0, float a0,
                            float x1, float b1, float a1,
                            @Nullable Tile up, @Nullable Tile down, @Nullable Tile north, @Nullable Tile south,
                            @Nullable Tile west, @Nullable Tile east, int tint, int light) {
        // Inputs are in pixels and are scaled to block units once, here.
        float nx0 = x0 * PX, nb0 = b0 * PX, na0 = a0 * PX;
        float px1 = x1 * PX, pb1 = b1 * PX, pa1 = a1 * PX;
        // Each face's first vertex receives the tile's bottom-left UV, so the corner order passed
        // here sets which way the texture sits on that face.
        if (up != null)    face(b, ps, up,    tint, light, Direction.UP,    nx0, pb1, pa1, px1, pb1, pa1, px1, pb1, na0, nx0, pb1, na0);
        if (down != null)  face(b, ps, down,  tint, light, Direction.DOWN,  nx0, nb0, na0, px1, nb0, na0, px1, nb0, pa1, nx0, nb0, pa1);
        if (south != null) face(b, ps, south, tint, light, Direction.SOUTH, nx0, nb0, pa1, px1, nb0, pa1, px1, pb1, pa1, nx0, pb1, pa1);
        if (north != null) face(b, ps, north, tint, light, Direction.NORTH, px1, nb0, na0, nx0, nb0, na0, nx0, pb1, na0, px1, pb1, na0);
        if (west != null)  face(b, ps, west,  tint, light, Direction.WEST,  nx0, nb0, na0, nx0, nb0, pa1, nx0, pb1, pa1, nx0, pb1, na0);
        if (east != null)  face(b, ps, east,  tint, light, Direction.EAST,  px1, nb0, pa1, px1, nb0, na0, px1, pb1, na0, px1, pb1, pa1);
    }

    /** Emits one quad with corners in block units, mapped onto the tile from its bottom-left corner. */
    private static void face(VertexConsumer b, PoseStack ps, Tile tile, int tint, int light, Direction dir,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3) {
        PoseStack.Pose pose = ps.last();
        // The unsigned shift keeps alpha in 0..255 even though the top bit of the tint is set.
        int alpha = tint >>> 24, tr = tint >> 16 & 255, tg = tint >> 8 & 255, tb = tint & 255;
        float nx = dir.getStepX(), ny = dir.getStepY(), nz = dir.getStepZ();
        float[][] p = {{x0, y0, z0}, {x1, y1, z1}, {x2, y2, z2}, {x3, y3, z3}};
        // v1 is the bottom edge of the cell, so the first corner maps to bottom-left and the
        // fourth to top-left.
        float[][] uv = {{tile.u0(), tile.v1()}, {tile.u1(), tile.v1()}, {tile.u1(), tile.v0()}, {tile.u0(), tile.v0()}};
        for (int i = 0; i < 4; i++) {
            // The normal comes from the face direction and is transformed by the same pose as the
            // positions, so lighting follows the turned boxes.
            b.addVertex(pose, p[i][0], p[i][1], p[i][2]).setColor(tr, tg, tb, alpha).setUv(uv[i][0], uv[i][1])
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, nx, ny, nz);
        }
    }
}
