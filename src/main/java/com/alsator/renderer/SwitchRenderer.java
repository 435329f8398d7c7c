/*
 * Draws the moving parts of wall switches (rocker, double rocker, toggle, isolator and push
 * button) for a switch block entity, and hands time switches and rotary dimmers to their own
 * renderers. On each frame, render finds the kind from the block, advances an animation record for
 * that position, turns the pose to the block's facing and emits textured boxes from one 4x3 atlas.
 * Each animation position eases toward 0 or 1 from the POWERED and POWERED_B states at a rate set
 * by the kind, and an easing curve turns it into a tilt, rotation or travel. All geometry is
 * written in 1/16-block units and scaled in box. Status lenses are drawn full-bright in a color
 * picked from powered and carrying.
 */
package com.alsator.renderer;

import com.alsator.block.MountedPart;
import com.alsator.block.RotaryDimmerBlock;
import com.alsator.block.SwitchBlock;
import com.alsator.block.TimeSwitchBlock;
import com.alsator.blockentity.SwitchBE;
import com.alsator.registry.ModBlocks;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class SwitchRenderer implements BlockEntityRenderer<SwitchBE> {
    private static final ResourceLocation PARTS = ResourceLocation.fromNamespaceAndPath("create_stats", "textures/block/switch_dynamic.png");
    /**
     * Scales 1/16 units to block units, so 8.0 * PX = 0.5, the block center.
     */
    private static final float PX = 1.0f / 16.0f;
    private static final int TILE_COLS = 4, TILE_ROWS = 3;

    /**
     * Normalized UV corners of one atlas cell, with u0/v0 at the cell's top-left.
     */
    private record Tile(float u0, float v0, float u1, float v1) {}

    private static Tile tile(int col, int row) {
        // The half-texel insets assume a 64x48 pixel atlas; tile(1, 0) gives u 0.2578..0.4922 and
        // v 0.0104..0.3229, which keeps samples from bleeding into the neighboring cells.
        float pu = 0.5f / 64.0f, pv = 0.5f / 48.0f;
        return new Tile(col / 4.0f + pu, row / 3.0f + pv, (col + 1) / 4.0f - pu, (row + 1) / 3.0f - pv);
    }

    // Tiles of the 4x3 parts atlas, inset by half a texel.
    private static final Tile T_PADDLE      = tile(0, 0),   // rocker paddle top
                              T_PADDLE_EDGE = tile(1, 0),   // rocker paddle sides and ends
                              T_PADDLE_BACK = tile(2, 0),   // rocker paddle underside
                              T_LENS        = tile(3, 0),   // status lens + button ring
                              T_DOLLY       = tile(0, 1),   // toggle body
                              T_BALL        = tile(1, 1),   // toggle ball
                              T_NUT         = tile(2, 1),   // toggle body front/back
                              T_MARK        = tile(3, 1),   // isolator index mark
                              T_HANDLE      = tile(0, 2),   // isolator handle
                              T_GRIP        = tile(1, 2),   // isolator grip
                              T_CAP         = tile(2, 2),   // button cap front/back
                              T_CAP_SIDE    = tile(3, 2);   // button cap other faces

    // Geometry in 1/16 block units.
    private static final float PADDLE_V0 = 4.1f, PADDLE_V1 = 11.9f;   // paddle extent along z
    /**
     * The pivot height 2.21 is exactly midway between the paddle's bottom 1.8 and top 2.62, so the
     * paddle rocks about its own middle.
     */
    private static final float PADDLE_H0 = 1.8f, PADDLE_H1 = 2.62f;   // paddle bottom..top
    private static final float PADDLE_PIVOT_V = 8.0f, PADDLE_PIVOT_H = 2.21f;  // shared across the gang
    /**
     * Swing runs from -8.5 degrees at position 0 to +8.5 at position 1; snap can exceed 1 briefly
     * (about 1.02 at t = 0.9), which tips the paddle to about 8.9 degrees before it settles.
     */
    private static final float PADDLE_TILT = 8.5f;                    // rocker deflection

    // Gang slots along x. The rocker has one centered gang; the double switch two narrower ones.
    private static final float[][] ROCKER_GANGS  = {{5.0f, 11.0f}};
    /**
     * Each double gang is 3.7 wide with a gap from 7.2 to 8.8 centered on 8; the lens positions
     * 5.35 and 10.65 used in render are the gang centers.
     */
    private static final float[][] DOUBLE_GANGS  = {{3.5f, 7.2f}, {8.8f, 12.5f}};

    private static final float DOLLY_H0 = 2.5f, DOLLY_H1 = 5.0f;      // toggle body bottom..top
    private static final float DOLLY_H2 = 6.4f;                       // toggle ball top
    private static final float DOLLY_PIVOT_V = 8.0f, DOLLY_PIVOT_H = 2.3f;
    /**
     * The dolly leans from -30 to +30 degrees across a full throw.
     */
    private static final float DOLLY_THROW = 30.0f;                   // toggle tilt in degrees

    private static final float ISO_H0 = 4.8f, ISO_H1 = 5.9f;          // isolator handle bottom..top
    private static final float ISO_PIVOT_U = 8.0f, ISO_PIVOT_V = 8.0f;

    private static final float CAP_H0 = 2.2f,  CAP_H1 = 4.0f;         // button cap bottom..top
    private static final float CROWN_H1 = 4.5f;                       // button crown top
    /**
     * A fully pressed cap sinks 0.8/16 of a block.
     */
    private static final float STOP_TRAVEL = 0.8f;                    // pressed travel, in 1/16

    // One lens recipe for every status light.
    private static final float LENS_W = 2.6f, LENS_D = 0.9f, LENS_H = 0.34f;
    /**
     * Lens center height; with SEAT and LENS_H a lens at 1.7 spans y 1.6..2.04.
     */
    private static final float RIM_TOP = 1.7f;       // lens height on rocker and double switches
    /**
     * Applied to the bottom of lenses and the isolator handle so they sit into the surface beneath
     * them.
     */
    private static final float SEAT = 0.1f;          // how far parts sink below their nominal height

    // Animation durations in seconds, by switch kind.
    private static final double PADDLE_SECONDS = 0.090, DOLLY_SECONDS = 0.130, ISOLATOR_SECONDS = 0.300;
    // Asymmetric button cycle: fast press, slower release.
    private static final double PRESS_SECONDS = 0.050, RELEASE_SECONDS = 0.260;

    // Pilot colors (0xAARRGGBB).
    private static final int LENS_DEAD = 0xFF1E2E22, LENS_IDLE = 0xFFE0A63C,
                             LENS_LIVE = 0xFF6BE39A;

    // Per-position animation state. Frame time is clamped to 0.08 s so a switch that was not
    // drawn for a while does not jump.
    private static final class Anim {
        /**
         * Range 0..1, where 1 means the powered side; positionB is only drawn for the double
         * switch.
         */
        float position, positionB;     // gang A/B position (paddle tilt, dolly/handle travel)
        /**
         * Set each frame before position moves; it is true while unpowered and not yet back at
         * rest.
         */
        boolean returning;             // button is springing back
        /**
         * lastNanos feeds the frame delta; lastAccess decides when cleanup may drop the entry.
         */
        long lastNanos, lastAccess;
    }

    /**
     * Keyed by immutable block position and shared by every instance; entries are created on first
     * draw and removed only by cleanup.
     */
    private static final Map<BlockPos, Anim> ANIMS = new HashMap<>();

    /**
     * Nothing is taken from the context; all state is static.
     */
    public SwitchRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(SwitchBE be, float partialTick, PoseStack pose, MultiBufferSource buffer,
                       int packedLight, int packedOverlay) {
        BlockState state = be.getBlockState();
        if (!(state.getBlock() instanceof SwitchBlock)) return;
        // Time switches and rotary dimmers have their own renderers.
        if (state.getBlock() instanceof TimeSwitchBlock) {
            TimeSwitchRenderer.render(be, partialTick, pose, buffer, packedLight);
            return;
        }
        if (state.getBlock() instanceof RotaryDimmerBlock dimmer) {
            RotaryDimmerRenderer.render(be, dimmer, pose, buffer, packedLight);
            return;
        }
        Kind kind = kindOf(state);
        // kindOf returns null for SwitchBlock subclasses other than the five kinds listed there.
        if (kind == null) return;      // not a switch kind drawn here

        // Advanced before drawing, so this frame already shows the updated position.
        Anim anim = advance(be, state);

        // Pushed so the facing rotation does not leak into whatever is drawn after this block.
        pose.pushPose();
        orient(pose, state.getValue(SwitchBlock.FACING));

        // One buffer holds every part; no-cull keeps faces visible from both sides.
        VertexConsumer dyn = buffer.getBuffer(RenderType.entityCutoutNoCull(PARTS));
        switch (kind) {
            case ROCKER -> {
                paddles(dyn, pose, packedLight, ROCKER_GANGS, new float[]{anim.position});
                lens(dyn, pose, 8.0f, RIM_TOP, 2.8f, pilot(be, state.getValue(SwitchBlock.POWERED)));
            }
            case DOUBLE -> {
                paddles(dyn, pose, packedLight, DOUBLE_GANGS, new float[]{anim.position, anim.positionB});
                // Both lenses share the carrying flag but each follows its own gang's powered
                // state.
                boolean carrying = be.isCarrying();
                lens(dyn, pose, 5.35f, RIM_TOP, 2.8f, pilotOf(state.getValue(SwitchBlock.POWERED), carrying));
                lens(dyn, pose, 10.65f, RIM_TOP, 2.8f, pilotOf(state.getValue(SwitchBlock.POWERED_B), carrying));
            }
            case TOGGLE -> {
                dolly(dyn, pose, packedLight, anim.position);
                lens(dyn, pose, 8.0f, 1.6f, 3.7f, pilot(be, state.getValue(SwitchBlock.POWERED)));
            }
            case ISOLATOR -> {
                isolatorHandle(dyn, pose, packedLight, anim.position);
                // The isolator lens sits off to one side at x 5.1, z 10.6, clear of the rotating
                // handle.
                lens(dyn, pose, 5.1f, 3.8f, 10.6f, pilot(be, state.getValue(SwitchBlock.POWERED)));
            }
            case BUTTON -> {
                // Cap plus the full-bright ring around it in the pilot color.
                stopHead(dyn, pose, packedLight, anim);
                stopRing(dyn, pose, pilot(be, state.getValue(SwitchBlock.POWERED)));
            }
        }

        pose.popPose();
    }

    private enum Kind { ROCKER, DOUBLE, TOGGLE, ISOLATOR, BUTTON }

    /**
     * Compared by identity against the registered block instances.
     */
    private static Kind kindOf(BlockState state) {
        Block b = state.getBlock();
        if (b == ModBlocks.ROCKER_SWITCH.get())   return Kind.ROCKER;
        if (b == ModBlocks.DOUBLE_SWITCH.get())   return Kind.DOUBLE;
        if (b == ModBlocks.TOGGLE_SWITCH.get())   return Kind.TOGGLE;
        if (b == ModBlocks.ISOLATOR_SWITCH.get()) return Kind.ISOLATOR;
        if (b == ModBlocks.PUSH_BUTTON.get())     return Kind.BUTTON;
        return null;
    }

    /** Rotates the pose about the block center to match the block's facing. */
    static void orient(PoseStack pose, Direction facing) {
        // rot[0] is applied about Y and then rot[1] about X; the translations around them make
        // both rotations turn about the block center, and zero angles are skipped.
        float[] rot = MountedPart.rotationDegrees(facing);
        pose.translate(0.5, 0.5, 0.5);
        if (rot[0] != 0f) pose.mulPose(Axis.YP.rotationDegrees(rot[0]));
        if (rot[1] != 0f) pose.mulPose(Axis.XP.rotationDegrees(rot[1]));
        pose.translate(-0.5, -0.5, -0.5);
    }

    private static Anim advance(SwitchBE be, BlockState state) {
        long now = System.nanoTime();
        boolean powered = state.getValue(SwitchBlock.POWERED);
        boolean poweredB = state.getValue(SwitchBlock.POWERED_B);
        // A position seen for the first time starts at rest in its current state rather than
        // animating from 0; immutable() stops a mutable key from changing inside the map.
        Anim anim = ANIMS.computeIfAbsent(be.getBlockPos().immutable(), p -> {
            Anim a = new Anim();
            a.position = powered ? 1f : 0f;
            a.positionB = poweredB ? 1f : 0f;
            a.lastNanos = now;
            return a;
        });
        // Clamped to 0..0.08 s; after 2 s undrawn, delta is 0.08, so a paddle moves at most 0.08 /
        // 0.09 ≈ 0.89 of its travel in that frame.
        double delta = Math.max(0.0, Math.min(0.08, (now - anim.lastNanos) / 1_000_000_000.0));
        anim.lastNanos = now;
        anim.lastAccess = now;

        // A null kind falls back to paddle timing.
        Kind kind = kindOf(state) == null ? Kind.ROCKER : kindOf(state);
        double cycle = switch (kind) {
            case TOGGLE -> DOLLY_SECONDS;
            case ISOLATOR -> ISOLATOR_SECONDS;
            // A button goes down in 0.05 s and comes back up in 0.26 s.
            case BUTTON -> powered ? PRESS_SECONDS : RELEASE_SECONDS;
            default -> PADDLE_SECONDS;
        };
        // Computed from the position before this frame's step.
        anim.returning = !powered && anim.position > 1e-3f;
        // delta / cycle is the fraction of full travel per frame; at 60 fps a toggle moves 0.0167
        // / 0.13 ≈ 0.128 per frame, about eight frames end to end.
        anim.position = approach(anim.position, powered ? 1f : 0f, delta / cycle);
        // Gang B always moves at the paddle rate.
        anim.positionB = approach(anim.positionB, poweredB ? 1f : 0f, delta / PADDLE_SECONDS);
        cleanup(now);
        return anim;
    }

    /**
     * Moves linearly by amount and never passes the target; a value already at the target stays
     * there.
     */
    private static float approach(float current, float target, double amount) {
        return current < target
                ? Math.min(target, current + (float) amount)
                : Math.max(target, current - (float) amount);
    }

    /** smoothstep: slow at both ends */
    private static float smooth(float t) {
        t = Math.max(0f, Math.min(1f, t));
        // At t = 0.25 this gives 0.0625 * 2.5 = 0.156.
        return t * t * (3 - 2 * t);
    }

    /** snap: smoothstep with a dip before and an overshoot after the midpoint */
    private static float snap(float t) {
        t = Math.max(0f, Math.min(1f, t));
        // The endpoints stay at 0 and 1 because sin is zero there; at t = 0.25 the dip gives
        // 0.043, and at the midpoint the value jumps from about 0.34 to 0.66, which makes the part
        // snap over.
        return smooth(t) + 0.16f * (float) Math.sin(t * Math.PI) * (t < 0.5f ? -1f : 1f);
    }

    // Drops entries not drawn for 30 s once the map has grown large.
    private static void cleanup(long now) {
        // Below 192 entries nothing is dropped, so that many idle entries can stay in the map.
        if (ANIMS.size() < 192) return;
        Iterator<Map.Entry<BlockPos, Anim>> it = ANIMS.entrySet().iterator();
        while (it.hasNext()) {
            // 30 s in nanoseconds, compared against the last time the entry was drawn.
            if (now - it.next().getValue().lastAccess > 30_000_000_000L) it.remove();
        }
    }

    private static void paddles(VertexConsumer buf, PoseStack pose, int light, float[][] gangs, float[] positions) {
        for (int i = 0; i < gangs.length; i++) {
            // The index is clamped, so a single-element positions array drives every gang.
            float angle = PADDLE_TILT * (2f * snap(positions[Math.min(i, positions.length - 1)]) - 1f);
            pose.pushPose();
            // Moves the pivot (height 2.21/16, z 0.5) to the origin, tilts about X and moves back.
            pose.translate(0, PADDLE_PIVOT_H * PX, 0.5f);
            pose.mulPose(Axis.XP.rotationDegrees(angle));
            pose.translate(0, -PADDLE_PIVOT_H * PX, -0.5f);
            // h maps to x and v to y in box, so each gang spans its slot along x.
            box(buf, pose, gangs[i][0], PADDLE_H0, PADDLE_V0, gangs[i][1], PADDLE_H1, PADDLE_V1,
                    T_PADDLE, T_PADDLE_BACK, T_PADDLE_EDGE, T_PADDLE_EDGE, 0xFFFFFFFF, light);
            pose.popPose();
        }
    }

    private static void dolly(VertexConsumer buf, PoseStack pose, int light, float position) {
        // Same swing shape as the paddles, but with a 30 degree throw.
        float angle = DOLLY_THROW * (2f * snap(position) - 1f);
        pose.pushPose();
        // Tilt about the x axis through the pivot.
        pose.translate(0, DOLLY_PIVOT_H * PX, 0.5f);
        pose.mulPose(Axis.XP.rotationDegrees(angle));
        pose.translate(0, -DOLLY_PIVOT_H * PX, -0.5f);
        // Toggle body.
        box(buf, pose, 7.3f, DOLLY_H0, 7.3f, 8.7f, DOLLY_H1, 8.7f, T_DOLLY, T_DOLLY, T_DOLLY, T_NUT, 0xFFFFFFFF, light);
        // Ball on top of the body.
        box(buf, pose, 6.9f, DOLLY_H1, 6.9f, 9.1f, DOLLY_H2, 9.1f, T_BALL, T_BALL, T_BALL, T_BALL, 0xFFFFFFFF, light);
        pose.popPose();
    }

    private static void isolatorHandle(VertexConsumer buf, PoseStack pose, int light, float position) {
        // Position 0 turns the handle 90 degrees about the vertical center line and 1 turns it 0;
        // smooth, unlike snap, never overshoots.
        float throwAngle = 90f * (1f - smooth(position));
        pose.pushPose();
        pose.translate(0.5f, 0, 0.5f);
        pose.mulPose(Axis.YP.rotationDegrees(throwAngle));
        pose.translate(-0.5f, 0, -0.5f);
        // Handle beam plus a grip at its end.
        box(buf, pose, 7.3f, ISO_H0 - SEAT, 7.4f, 8.7f, ISO_H1, 11.4f, T_HANDLE, T_HANDLE, T_HANDLE, T_HANDLE, 0xFFFFFFFF, light);
        box(buf, pose, 6.9f, ISO_H0 - SEAT, 11.4f, 9.1f, 6.3f, 12.4f, T_GRIP, T_GRIP, T_GRIP, T_GRIP, 0xFFFFFFFF, light);
        // Raised index mark on top of the handle.
        box(buf, pose, 7.75f, ISO_H1, 7.6f, 8.25f, 5.96f, 11.2f, T_MARK, T_MARK, T_MARK, T_MARK, 0xFFFFFFFF, light);
        pose.popPose();
    }

    private static void stopHead(VertexConsumer buf, PoseStack pose, int light, Anim anim) {
        float travel = STOP_TRAVEL * smooth(anim.position);
        // twist only while the button springs back
        float nap = anim.returning ? 26f * (float) Math.sin(smooth(anim.position) * Math.PI) : 0f;
        pose.pushPose();
        // The cap sinks first and then twists about the vertical axis through the block center.
        pose.translate(0, -travel * PX, 0);
        pose.translate(0.5f, 0, 0.5f);
        pose.mulPose(Axis.YP.rotationDegrees(nap));
        pose.translate(-0.5f, 0, -0.5f);
        // Cap body.
        box(buf, pose, 5.6f, CAP_H0, 5.6f, 10.4f, CAP_H1, 10.4f, T_CAP_SIDE, T_CAP_SIDE, T_CAP_SIDE, T_CAP, 0xFFFFFFFF, light);
        // Narrower crown on top.
        box(buf, pose, 6.2f, CAP_H1, 6.2f, 9.8f, CROWN_H1, 9.8f, T_CAP_SIDE, T_CAP_SIDE, T_CAP_SIDE, T_CAP, 0xFFFFFFFF, light);
        pose.popPose();
    }

    /** Square ring of four full-bright bands around the button, in the pilot color. */
    private static void stopRing(VertexConsumer buf, PoseStack pose, int argb) {
        // Four bands frame x and z 4.9..11.1 with 0.55-wide sides at heights 1.2..1.62, enclosing
        // the cap's 5.6..10.4 footprint.
        band(buf, pose, 4.9f, 1.1999999f, 4.9f, 11.1f, 1.62f, 5.4500003f, argb);
        band(buf, pose, 4.9f, 1.1999999f, 10.55f, 11.1f, 1.62f, 11.1f, argb);
        band(buf, pose, 4.9f, 1.1999999f, 5.4500003f, 5.4500003f, 1.62f, 10.55f, argb);
        band(buf, pose, 10.55f, 1.1999999f, 5.4500003f, 11.1f, 1.62f, 10.55f, argb);
    }

    private static void band(VertexConsumer buf, PoseStack pose, float h0, float v0, float z0,
            float h1, float v1, float z1, int argb) {
        // Packed light 0xF000F0 is full brightness, so the band color does not change with world
        // light.
        box(buf, pose, h0, v0, z0, h1, v1, z1, T_LENS, T_LENS, T_LENS, T_LENS, argb, 0xF000F0);
    }

    /** One full-bright indicator lens centered on (h, z) at height v. */
    private static void lens(VertexConsumer buf, PoseStack pose, float h, float v, float z, int argb) {
        // For h 8, v 1.7, z 2.8 the lens spans x 6.7..9.3, y 1.6..2.04 and z 2.35..3.25.
        box(buf, pose, h - LENS_W / 2, v - SEAT, z - LENS_D / 2,
                h + LENS_W / 2, v + LENS_H, z + LENS_D / 2, T_LENS, T_LENS, T_LENS, T_LENS, argb, 0xF000F0);
    }

    /** Dark when off; green while carrying, amber otherwise. */
    private static int pilot(SwitchBE be, boolean powered) {
        return pilotOf(powered, be.isCarrying());
    }

    private static int pilotOf(boolean powered, boolean carrying) {
        // An unpowered switch shows the dark color whatever carrying is.
        if (!powered) return LENS_DEAD;
        return carrying ? LENS_LIVE : LENS_IDLE;
    }

    // --- geometry primitives ------------------------------------------------

    /** Axis-aligned box in 1/16 units: top, bottom, side (west/east) and end (south/north) tiles. */
    private static void box(VertexConsumer buf, PoseStack pose,
                            float h0, float v0, float z0, float h1, float v1, float z1,
                            Tile top, Tile bottom, Tile side, Tile end, int argb, int light) {
        // Converts the 1/16 corners to block units once; every face below reuses these six bounds.
        float minX = h0 * PX, minY = v0 * PX, minZ = z0 * PX;
        float maxX = h1 * PX, maxY = v1 * PX, maxZ = z1 * PX;
        // Each face gets its four corners in an order that pairs with the UV order in face, so the
        // first corner takes the tile's bottom-left.
        face(buf, pose, top,    argb, light, Direction.UP,    minX, maxY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ, minX, maxY, minZ);
        face(buf, pose, bottom, argb, light, Direction.DOWN,  minX, minY, minZ, maxX, minY, minZ, maxX, minY, maxZ, minX, minY, maxZ);
        face(buf, pose, end,    argb, light, Direction.SOUTH, minX, minY, maxZ, maxX, minY, maxZ, maxX, maxY, maxZ, minX, maxY, maxZ);
        face(buf, pose, end,    argb, light, Direction.NORTH, maxX, minY, minZ, minX, minY, minZ, minX, maxY, minZ, maxX, maxY, minZ);
        face(buf, pose, side,   argb, light, Direction.WEST,  minX, minY, minZ, minX, minY, maxZ, minX, maxY, maxZ, minX, maxY, minZ);
        face(buf, pose, side,   argb, light, Direction.EAST,  maxX, minY, maxZ, maxX, minY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ);
    }

    private static void face(VertexConsumer buf, PoseStack pose, Tile sub, int argb, int light,
                             Direction dir, float ax, float ay, float az, float bx, float by,
                             float bz, float cx, float cy, float cz, float dx, float dy, float dz) {
        PoseStack.Pose last = pose.last();
        // Splits 0xAARRGGBB into channels; white 0xFFFFFFFF leaves the texture color unchanged.
        int a = (argb >>> 24) & 0xFF, r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        // The face normal is the direction's unit step, turned by the current pose in setNormal.
        float nx = dir.getStepX(), ny = dir.getStepY(), nz = dir.getStepZ();
        float[] pos = {ax, ay, az, bx, by, bz, cx, cy, cz, dx, dy, dz};
        // Corners a, b, c, d map to (u0,v1), (u1,v1), (u1,v0), (u0,v0).
        float[] uv  = {sub.u0, sub.v1, sub.u1, sub.v1, sub.u1, sub.v0, sub.u0, sub.v0};
        for (int i = 0; i < 4; i++) {
            // Every vertex sets position, color, UV, overlay, light and normal, one quad of four
            // per call.
            buf.addVertex(last, pos[i * 3], pos[i * 3 + 1], pos[i * 3 + 2])
                    .setColor(r, g, b, a)
                    .setUv(uv[i * 2], uv[i * 2 + 1])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(last, nx, ny, nz);
        }
    }

    @Override
    public AABB getRenderBoundingBox(SwitchBE be) {
        // Culling uses the block cell grown by 0.35 blocks on every side, 1.7 blocks across.
        return new AABB(be.getBlockPos()).inflate(0.35);
    }
}
