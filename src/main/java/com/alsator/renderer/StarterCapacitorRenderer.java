/*
 * Draws the starter capacitor's moving and glowing parts each frame from its block entity's
 * trigger phase, phase tick, stored charge and mode. render turns the frame to the block's facing,
 * then draws in a fixed order: the arm partial rotated by armAngle, the jar glow, the lamp sprite,
 * then either firing arcs or the AUTO corona, then the halo. Every part reads the same phaseTick,
 * so they stay in step. Shapes are built by card, quad, crossed and filament, which emit two-sided
 * geometry; crossed and filament take design pixels, while card and halo take block units.
 * Randomness comes from one shared RandomSource reseeded from game time before each use, so shapes
 * hold steady within a tick and change between ticks.
 */
package com.alsator.renderer;

import com.alsator.block.StarterCapacitorBlock;
import com.alsator.blockentity.StarterCapacitorBE;
import com.alsator.client.ModPartialModels;
import com.alsator.power.CapacitorDischarge;
import com.alsator.power.StarterMode;
import com.alsator.power.StarterTrigger;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/**
 * Starter capacitor renderer:
 * <ul>
 *   <li>trip arm (partial) swinging about its pivot — parked open, closing with a bounce, held
 *       shut through the shot, easing open again;</li>
 *   <li>jar glow rising with charge;</li>
 *   <li>a lamp sprite showing the trigger state;</li>
 *   <li>filament arcs across the gap while firing, and a corona around the ball while an AUTO
 *       short is counting;</li>
 *   <li>a halo flash at the start of the shot.</li>
 * </ul>
 * Coordinates are in design pixels (1/16 block) unless multiplied by {@link #PX}.
 */
@OnlyIn(Dist.CLIENT)
public class StarterCapacitorRenderer implements BlockEntityRenderer<StarterCapacitorBE> {

    /**
     * Scale from design pixels to block units; every coordinate is multiplied by it once, either
     * by the caller of card and halo or inside crossed.
     */
    private static final float PX = 1f / 16f;
    /**
     * Shared by the jar glow (u 0 to 0.25) and the lamp sprite rows (u 0 to PX).
     */
    private static final ResourceLocation FX = ResourceLocation.fromNamespaceAndPath(
        "create_stats", "textures/block/starter_capacitor_fx.png");
    /**
     * halo maps the whole texture (UV 0..1) onto each of its cards.
     */
    private static final ResourceLocation HALO = ResourceLocation.fromNamespaceAndPath(
        "create_stats", "textures/block/lamp_halo.png");

    // Geometry (design px).
    private static final float[][] JAR_X = {{1.5f, 5.5f}, {6f, 10f}, {10.5f, 14.5f}}; // jar x spans
    /**
     * With fill f the glow top is 5.5 + 4f, so a full jar reaches 9.5.
     */
    private static final float GLASS_Y0 = 5.5f, GLASS_Y1 = 9.5f;               // glow bottom/full height
    /**
     * Also the z centre on which the arcs, corona and halo are placed.
     */
    private static final float PIVOT_X = 14.5f, PIVOT_Z = 8f;                  // trip-arm pivot
    private static final float PARKED = 90f;                                   // arm angle at rest
    /**
     * Inner arc points are lerped across this span, while the strand ends sit just outside it at
     * 6.4 and 9.6.
     */
    private static final float GAP_X0 = 6.5f, GAP_X1 = 9.5f;                   // arc gap span
    private static final float ARC_Y = 14.5f;                                  // arc height
    /**
     * Corona tendrils start 1.53 px from this centre, just past the radius.
     */
    private static final float BALL_L_X = 5f, BALL_R = 1.5f;                   // corona ball centre x + radius
    private static final float LENS_X0 = 11.5f, LENS_X1 = 12.5f;               // lamp sprite rect
    /**
     * The lamp card stands in the x-y plane at z = LENS_Z.
     */
    private static final float LENS_Y0 = 2.5f, LENS_Y1 = 3.5f, LENS_Z = 1.49f;
    private static final float PROUD = 0.02f;                                  // glow quads offset off the glass

    /**
     * Channels in 0..1 for quad; ARC_FRINGE also tints the halo while firing.
     */
    private static final float[] ARC_CORE = {0.96f, 0.99f, 1.0f};
    private static final float[] ARC_FRINGE = {0.30f, 0.62f, 1.0f};
    /**
     * RGB in 0..255; the latch flash pulls red and green toward 255 while blue stays put.
     */
    private static final int[] CHARGE = {104, 220, 255};

    /**
     * One generator serves the flicker, arcs and corona, and each use reseeds it first. Within one
     * seed the order of nextFloat calls decides the shape, so inserting a call shifts every later
     * value.
     */
    private final RandomSource jitter = RandomSource.create();

    public StarterCapacitorRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(StarterCapacitorBE be, float pt, PoseStack pose, MultiBufferSource buffers,
                       int light, int overlay) {
        BlockState state = be.getBlockState();
        // The FACING lookup below needs this block's state, so any other block draws nothing.
        if (!(state.getBlock() instanceof StarterCapacitorBlock)) return;
        StarterTrigger tk = be.trigger();
        // Idle freezes phaseTick at its stored value; other phases add the partial tick so the arm
        // and effects move smoothly between ticks.
        float phaseTick = tk.phaseTick() + (tk.phase() == StarterTrigger.Phase.IDLE ? 0f : pt);
        float spin = be.clientAge() + pt;
        // Used only in seeds; with no level it is 0 and the random shapes stop changing.
        long now = be.getLevel() == null ? 0L : be.getLevel().getGameTime();

        // Balanced by popPose at the end so the facing turn does not carry over to later drawing.
        pose.pushPose();
        applyFacing(pose, state.getValue(StarterCapacitorBlock.FACING));

        // --- trip arm: rotate the partial about its pivot ---
        float angle = armAngle(tk.phase(), phaseTick);
        // Translate to the pivot, rotate, then translate back, so the partial turns about (14.5,
        // 8) px and not about the block origin.
        CachedBuffers.partial(ModPartialModels.STARTER_CAPACITOR_ARM, state)
            .translate(PIVOT_X * PX, 0f, PIVOT_Z * PX)
            .rotate((float) Math.toRadians(angle), Direction.UP)
            .translate(-PIVOT_X * PX, 0f, -PIVOT_Z * PX)
            .light(light)
            .renderInto(pose, buffers.getBuffer(RenderType.solid()));

        boolean firing = tk.phase() == StarterTrigger.Phase.FIRING;
        // Both are 0 outside FIRING, so the glow tint, arcs and halo respond to them only during
        // the shot.
        float discharge = firing ? CapacitorDischarge.rampAt(phaseTick) : 0f;
        // For example, phaseTick 0 gives 1, phaseTick 2 gives 0.5, and phaseTick 4 or later gives
        // 0.
        float latch = firing ? Math.max(0f, 1f - phaseTick / 4f) : 0f; // flash fading over the first 4 ticks

        VertexConsumer fx = buffers.getBuffer(RenderType.entityTranslucentEmissive(FX));
        // Taken after applyFacing, so every effect vertex turns with the block.
        Matrix4f m = pose.last().pose();

        // --- jar glow: height follows charge, alpha follows a slow pulse (flicker while firing) ---
        float charge = Mth.clamp((float) be.port().stored() / 1.048576E7f, 0f, 1f);
        // Charge divides stored by the same amount the ready threshold uses, so half that amount
        // gives 0.5. The idle pulse runs from 0.84 to 1.0 on a 40-tick period.
        float pulse = 0.92f + 0.08f * Mth.sin(spin * Mth.PI / 20f);
        if (firing) {
            // The per-tick seed gives every frame within one tick the same flicker. For example,
            // discharge 1 and nextFloat 0.5 give 1.2 × 1.0 = 1.2, and renderGlow clamps the
            // resulting alphas at 255.
            jitter.setSeed(now * 101L);
            // Flicker seeded per game tick, rising with the discharge ramp.
            pulse = (0.75f + 0.45f * discharge) * (0.78f + 0.44f * jitter.nextFloat());
        }
        renderGlow(fx, m, charge, pulse, latch);

        // --- lamp sprite: index into the fx texture strip ---
        int lampRow = lampSprite(be, tk, spin);
        if (lampRow >= 0) {
            // Rows are 2 px apart in a 32 px strip: row 2 starts at v = 4/32 = 0.125 and ends at
            // 0.1875, and a negative row draws no lamp.
            float vo = lampRow * 2 / 32f;
            // Corner a sits at LENS_X1 and b at LENS_X0, with the front normal facing -z.
            card(buffers.getBuffer(RenderType.entityTranslucentEmissive(FX)), m,
                LENS_X1 * PX, LENS_Y0 * PX, LENS_Z * PX,
                LENS_X0 * PX, LENS_Y1 * PX, LENS_Z * PX,
                vo, 0f, vo + PX, PX, 255, 255, 255, 255, 0, 0, -1f);
        }

        // --- arcs through the shot, ball corona while an AUTO short is counting ---
        VertexConsumer arc = Buffers.live(buffers, RenderType.lightning());
        // Arcs need some charge left. amp is discharge scaled by 1 + 0.5 × burnShare and capped at
        // 1, so discharge 0.8 with burnShare 0.5 gives 1.0.
        if (firing && be.port().stored() > 0) {
            renderArcs(arc, m, Math.min(1f, discharge * (1f + 0.5f * be.burnShare())), now);
        } else if (tk.phase() == StarterTrigger.Phase.IDLE && be.mode() == StarterMode.AUTO
            && tk.shortTicks() > 0 && be.port().stored() >= 10485760) {
            // These are the same conditions that make the lamp blink; shortTicks 50 gives
            // readiness 0.5.
            renderCorona(arc, m, tk.shortTicks() / 100f, now);
        }

        // --- halo: white-blue flash at the start of the shot, fainter blue while firing ---
        if (latch > 0f) {
            // Centred at block x 0.5, arc height and pivot z. On the first tick the half-extent is
            // 0.4375 blocks, shrinking to 0.35 at latch 0.5, with alpha 0.85 × latch.
            halo(buffers, pose, 0.5f, ARC_Y * PX, PIVOT_Z * PX,
                0.4375f * (0.6f + 0.4f * latch), new float[]{0.75f, 0.88f, 1f}, 0.85f * latch);
        } else if (firing) {
            // Once the latch has ended, the half-extent is fixed at 0.21875 and alpha follows the
            // discharge ramp.
            halo(buffers, pose, 0.5f, ARC_Y * PX, PIVOT_Z * PX,
                0.21875f, ARC_FRINGE, 0.35f * discharge);
        }
        pose.popPose();
    }

    /**
     * Arm angle in degrees. CLOSING: quadratic swing down from 90° over 5 ticks, then a dip to -6°,
     * a bounce to +2.5° and a settle at 0°. FIRING holds 0°. RELEASING eases back up to 90°
     * (cubic) over 12 ticks. Otherwise parked at 90°.
     */
    static float armAngle(StarterTrigger.Phase phase, float phaseTick) {
        // CLOSING at 2.5 ticks gives 90 × (1 − 0.25) = 67.5°, and at 5.25 ticks t is 0.25, giving
        // −3°. RELEASING at 6 ticks gives q = 0.5, so 90 × (1 − 0.125) = 78.75°.
        return switch (phase) {
            case FIRING -> 0f;
            case RELEASING -> {
                // q falls from 1 to 0, so the arm leaves 0° quickly and slows as it nears the
                // parked angle.
                float q = 1f - Mth.clamp(phaseTick / 12f, 0f, 1f);
                yield PARKED * (1f - q * q * q);
            }
            case CLOSING -> {
                // Quadratic ease-in: slow at 90°, fastest when it reaches 0° at tick 5.
                if (phaseTick < 5f) {
                    float q = phaseTick / 5f;
                    yield PARKED * (1f - q * q);
                }
                float t = phaseTick - 5f; // bounce after contact
                // t in 0..0.5 dips to −6°, t in 0.5..1.2 rises to 2.5°, t in 1.2..2.0 returns to
                // 0°, and the clamp then holds 0°.
                yield t < 0.5f ? Mth.lerp(t / 0.5f, 0f, -6f)
                    : t < 1.2f ? Mth.lerp((t - 0.5f) / 0.7f, -6f, 2.5f)
                    : Mth.lerp(Mth.clamp((t - 1.2f) / 0.8f, 0f, 1f), 2.5f, 0f);
            }
            // Covers IDLE and any other phase.
            default -> PARKED;
        };
    }

    /**
     * Lamp sprite index: 2 while closing or firing, 1 while releasing. Idle: none in HOLD mode,
     * 1 below the ready charge, a blink between 1 and none while an AUTO short is counting,
     * otherwise 0.
     */
    private static int lampSprite(StarterCapacitorBE be, StarterTrigger tk, float age) {
        return switch (tk.phase()) {
            case FIRING, CLOSING -> 2;
            case RELEASING -> 1;
            default -> {
                // HOLD shows no lamp whatever the charge.
                if (be.mode() == StarterMode.HOLD) yield -1;
                // Same threshold as the corona test in render and the charge at which the glow is
                // full.
                boolean ready = be.port().stored() >= 10485760;
                if (!ready) yield 1;
                if (be.mode() == StarterMode.AUTO && tk.shortTicks() > 0) {
                    float len = tk.shortTicks() / 20f;
                    // The argument grows faster than linearly, so the blink speeds up as
                    // shortTicks rises. shortTicks 20 gives len 1 and sin(2.8π) ≈ 0.59, so the
                    // lamp is on; the −0.2 cutoff keeps it lit for a little over half of each
                    // cycle.
                    boolean on = Mth.sin(Mth.TWO_PI * (len + 0.4f * len * len)) > -0.2f;
                    yield on ? 1 : -1;
                }
                yield 0;
            }
        };
    }

    /**
     * Charge glow inside the three jars, rising with fill. The pulse sets the alpha; the latch
     * flash tints the colour towards white.
     */
    private static void renderGlow(VertexConsumer vc, Matrix4f m, float fill,
                                   float pulse, float latch) {
        // An empty capacitor draws no glow.
        if (fill <= 0f) return;
        float top = GLASS_Y0 + (GLASS_Y1 - GLASS_Y0) * fill;
        // The core band is the top 0.5 px. At fill 0.5, top is 7.5 and bot is 7.0, so the body
        // spans 5.5 to 7.0; at fill 0.1, bot clamps to 5.5 and only the core is drawn.
        float bot = Math.max(GLASS_Y0, top - 0.5f);
        // At latch 1, r = 157 and g = 232.
        int r = Math.round(Mth.lerp(latch * 0.35f, CHARGE[0], 255f)); // latch flash → whiter
        int g = Math.round(Mth.lerp(latch * 0.35f, CHARGE[1], 255f));
        int b = CHARGE[2];
        // Each jar gets two boxes, one narrower in x and one deeper in z, whose sides form a
        // cross-shaped column with the same alphas.
        for (float[] jx : JAR_X) {
            // At pulse 1 the body alpha is 158 and the core alpha 230.
            glowBox(vc, m, jx[0], jx[1], 6.5f, 9.5f, bot, top, r, g, b,
                Math.round(255 * Mth.clamp(0.62f * pulse, 0f, 1f)),
                Math.round(255 * Mth.clamp(0.9f * pulse, 0f, 1f)));
            glowBox(vc, m, jx[0] + 0.5f, jx[1] - 0.5f, 6f, 10f, bot, top, r, g, b,
                Math.round(255 * Mth.clamp(0.62f * pulse, 0f, 1f)),
                Math.round(255 * Mth.clamp(0.9f * pulse, 0f, 1f)));
        }
    }

    /** One glow column: body alpha from the glass bottom up to y0, brighter core from y0 to y1. */
    private static void glowBox(VertexConsumer vc, Matrix4f m, float cx0, float cx1, float cz0,
                                float cz1, float y0, float y1, int r, int g, int b, int aBody,
                                int aCore) {
        // Widens each face 0.02 px past the given bounds.
        float e = PROUD;
        float x0 = (cx0 - e) * PX, x1 = (cx1 + e) * PX, z0 = (cz0 - e) * PX, z1 = (cz1 + e) * PX;
        // Two vertical spans with their own UV rows and alpha: body below, core band on top.
        float[][] spans = {
            {GLASS_Y0, y0, 0.125f, 0.375f, aBody},
            {y0, y1, 0.09375f, 0.125f, aCore}
        };
        for (float[] s : spans) {
            // Skips an empty span, such as the body when bot equals GLASS_Y0.
            if (s[1] <= s[0]) continue;
            float sy0 = s[0] * PX, sy1 = s[1] * PX, us = s[2], ue = s[3];
            int a = (int) s[4];
            // The four sides −z, +z, −x and +x, each passed its outward normal.
            card(vc, m, x1, sy0, z0,  x0, sy1, z0,  0, us, 0.25f, ue, r, g, b, a, 0, 0, -1f);
            card(vc, m, x0, sy0, z1,  x1, sy1, z1,  0, us, 0.25f, ue, r, g, b, a, 0, 0, 1f);
            card(vc, m, x0, sy0, z0,  x0, sy1, z1,  0, us, 0.25f, ue, r, g, b, a, -1f, 0, 0);
            card(vc, m, x1, sy0, z1,  x1, sy1, z0,  0, us, 0.25f, ue, r, g, b, a, 1f, 0, 0);
        }
    }

    /**
     * Filament arcs across the gap. Strand count, wander and brightness grow with amp. Midpoint
     * offsets are damped by sin(πt) so every strand starts and ends on its terminals; stronger
     * shots may add a short fork off a mid-span point.
     */
    private void renderArcs(VertexConsumer vc, Matrix4f m, float amp, long now) {
        // amp 0 still draws one strand; amp 0.5 gives 2 strands and amp 1 gives 4.
        int strands = Math.max(1, (int) Math.ceil(amp * 4f));
        float rough = 0.25f + 0.65f * amp; // lateral wander
        for (int s = 0; s < strands; s++) {
            // Seeds differ by 977 per strand, so strands differ within a tick while each one
            // repeats across the frames of that tick.
            jitter.setSeed(now * 31L + s * 977L);
            float y0 = ARC_Y + (jitter.nextFloat() - 0.5f) * 1.6f;
            float y1 = ARC_Y + (jitter.nextFloat() - 0.5f) * 1.6f;
            float z0 = PIVOT_Z + (jitter.nextFloat() - 0.5f) * 1.4f;
            float z1 = PIVOT_Z + (jitter.nextFloat() - 0.5f) * 1.4f;
            // nextFloat − 0.3 lies in −0.3..0.7, so the shared bow leans upward more often than
            // down.
            float wave = (0.3f + 0.5f * amp) * (jitter.nextFloat() - 0.3f);
            // The first strand always gets the full factor, and the others get 0.7 to 1.0 of it;
            // amp 1 reaches 1.2 before filament caps the alpha.
            float strength = (s == 0 ? 1f : 0.7f + 0.3f * jitter.nextFloat()) * (0.45f + 0.75f * amp);
            float px = 6.4f; // just outside the gap start
            float py = y0, pz = z0;
            // Kept so the fork can start from a point on this strand.
            float[][] pts = new float[11][];
            pts[0] = new float[]{px, py, pz};
            for (int i = 1; i <= 10; i++) {
                float t = i / 10f, ramp = Mth.sin(t * Mth.PI);
                // The last point is forced to (9.6, y1, z1), so the strand ends on the far
                // terminal whatever the noise.
                float nx = i == 10 ? 9.6f : Mth.lerp(t, GAP_X0, GAP_X1);
                // ramp is 0 at both ends and 1 at mid-span, so the wander peaks in the middle.
                float ny = i == 10 ? y1 : Mth.lerp(t, y0, y1) + ((jitter.nextFloat() - 0.5f) * 2f * rough + wave) * ramp;
                float nz = i == 10 ? z1 : Mth.lerp(t, z0, z1) + (jitter.nextFloat() - 0.5f) * 1.4f * rough * ramp;
                filament(vc, m, px, py, pz, nx, ny, nz, 0.045f + 0.035f * amp, strength);
                px = nx; py = ny; pz = nz;
                pts[i] = new float[]{px, py, pz};
            }
            // fork off a random mid-span point
            if (amp > 0.35f && jitter.nextFloat() < 0.8f) {
                float[] b = pts[3 + jitter.nextInt(4)];
                float bx = b[0], by = b[1], bz = b[2];
                for (int i = 0; i < 3; i++) {
                    float tx = bx + (jitter.nextFloat() - 0.3f) * 0.7f;
                    float ty = by + 0.35f + jitter.nextFloat() * 0.45f;
                    float tz = bz + (jitter.nextFloat() - 0.5f) * 0.8f;
                    filament(vc, m, bx, by, bz, tx, ty, tz, 0.035f, strength * 0.45f);
                    bx = tx; by = ty; bz = tz;
                }
            }
        }
    }

    /** Corona around the ball: short radial tendrils, more and brighter as readiness rises. */
    private void renderCorona(VertexConsumer vc, Matrix4f m, float ready, long now) {
        // ready 0.5 gives 7 candidates, each kept when nextFloat ≤ 0.65; ready 0 gives 2
        // candidates, kept at ≤ 0.35.
        int n = (int) (2f + 10f * ready);
        for (int s = 0; s < n; s++) {
            jitter.setSeed(now * 13L + s * 71L);
            // Each tendril shows with a probability rising with readiness.
            if (jitter.nextFloat() > 0.35f + 0.6f * ready) continue;
            // lat and az stay within ±1.1 rad, below π/2, so both cosines are positive and every
            // tendril points toward +x, the gap side of the ball.
            float lat = (jitter.nextFloat() - 0.5f) * 2.2f;
            float az = (jitter.nextFloat() - 0.5f) * 2.2f;
            float dx = Mth.cos(lat) * Mth.cos(az), dy = Mth.sin(lat);
            float dz = Mth.cos(lat) * Mth.sin(az);
            // A tendril ends 1.725 to 2.1 px from the centre, so it is about 0.2 to 0.57 px long.
            float len = BALL_R * (1.15f + 0.25f * jitter.nextFloat());
            // from just outside the ball surface outwards
            filament(vc, m, BALL_L_X + dx * 1.53f, ARC_Y + dy * 1.53f, PIVOT_Z + dz * 1.53f,
                BALL_L_X + dx * len, ARC_Y + dy * len, PIVOT_Z + dz * len, 0.03f, 0.5f + 0.5f * ready);
        }
    }

    /** Turns the block-local frame to the block's facing about the block centre. */
    private static void applyFacing(PoseStack pose, Direction facing) {
        // NORTH, UP and DOWN fall to 0°, which leaves the frame untouched.
        float yaw = switch (facing) {
            case EAST -> 90f;
            case SOUTH -> 180f;
            case WEST -> 270f;
            default -> 0f;
        };
        if (yaw == 0f) return;
        pose.translate(0.5f, 0.5f, 0.5f);
        // The yaw is negated, so EAST turns −90° about +Y around the block centre.
        pose.mulPose(Axis.YP.rotationDegrees(-yaw));
        pose.translate(-0.5f, -0.5f, -0.5f);
    }

    /** Bright core plus a four times wider, fainter fringe; coordinates in design px. */
    private static void filament(VertexConsumer vc, Matrix4f m, float x0, float y0, float z0,
                                 float x1, float y1, float z1, float width, float strength) {
        // Strength 1 gives a core alpha of 0.95 and a fringe alpha of 0.24; strength 1.2 caps the
        // core at 1 and gives a fringe of 0.288.
        crossed(vc, m, x0, y0, z0, x1, y1, z1, width, ARC_CORE, Math.min(1f, 0.95f * strength));
        crossed(vc, m, x0, y0, z0, x1, y1, z1, width * 4f, ARC_FRINGE, Math.min(1f, 0.24f * strength));
    }

    /** Three quads through (x0,y0,z0)→(x1,y1,z1), widened along x, y and z; design px → blocks. */
    private static void crossed(VertexConsumer vc, Matrix4f m, float x0, float y0, float z0,
                                float x1, float y1, float z1, float w, float[] color, float a) {
        // Each quad widens the segment along a different axis, so the line keeps visible width
        // whichever way it is viewed.
        quad(vc, m, (x0 - w) * PX, y0 * PX, z0 * PX, (x0 + w) * PX, y0 * PX, z0 * PX,
            (x1 + w) * PX, y1 * PX, z1 * PX, (x1 - w) * PX, y1 * PX, z1 * PX, color, a);
        quad(vc, m, x0 * PX, (y0 - w) * PX, z0 * PX, x0 * PX, (y0 + w) * PX, z0 * PX,
            x1 * PX, (y1 + w) * PX, z1 * PX, x1 * PX, (y1 - w) * PX, z1 * PX, color, a);
        quad(vc, m, x0 * PX, y0 * PX, (z0 - w) * PX, x0 * PX, y0 * PX, (z0 + w) * PX,
            x1 * PX, y1 * PX, (z1 + w) * PX, x1 * PX, y1 * PX, (z1 - w) * PX, color, a);
    }

    /** Two-sided quad with position and colour only. */
    private static void quad(VertexConsumer vc, Matrix4f m, float ax, float ay, float az,
                             float bx, float by, float bz, float cx, float cy, float cz,
                             float dx, float dy, float dz, float[] color, float a) {
        // Near-zero alpha emits nothing; a fringe at strength 0.01 works out to 0.0024 and is
        // dropped.
        if (a <= 0.004f) return;
        // The front winding a-b-c-d is followed by the same four in reverse, so each side has a
        // copy facing the camera.
        vc.addVertex(m, ax, ay, az).setColor(color[0], color[1], color[2], a);
        vc.addVertex(m, bx, by, bz).setColor(color[0], color[1], color[2], a);
        vc.addVertex(m, cx, cy, cz).setColor(color[0], color[1], color[2], a);
        vc.addVertex(m, dx, dy, dz).setColor(color[0], color[1], color[2], a);
        vc.addVertex(m, dx, dy, dz).setColor(color[0], color[1], color[2], a); // reversed for back face
        vc.addVertex(m, cx, cy, cz).setColor(color[0], color[1], color[2], a);
        vc.addVertex(m, bx, by, bz).setColor(color[0], color[1], color[2], a);
        vc.addVertex(m, ax, ay, az).setColor(color[0], color[1], color[2], a);
    }

    /** Two-sided textured card; nx/ny/nz is the front normal, UVs u0/v0..u1/v1. */
    private static void card(VertexConsumer vc, Matrix4f m, float ax, float ay, float az,
                             float bx, float by, float bz, float u0, float v0, float u1, float v1,
                             int r, int g, int b, int a, float nx, float ny, float nz) {
        // Alphas of 0 or 1 are dropped; faint glow and halo values round down to these.
        if (a <= 1) return;
        // Corners a and b share ay at the bottom and by at the top, so the card is a vertical
        // rectangle between (ax, az) and (bx, bz); the back copy reverses both the order and the
        // normal.
        vertex(vc, m, ax, ay, az, u0, v1, r, g, b, a, nx, ny, nz);
        vertex(vc, m, bx, ay, bz, u1, v1, r, g, b, a, nx, ny, nz);
        vertex(vc, m, bx, by, bz, u1, v0, r, g, b, a, nx, ny, nz);
        vertex(vc, m, ax, by, az, u0, v0, r, g, b, a, nx, ny, nz);
        vertex(vc, m, ax, by, az, u0, v0, r, g, b, a, -nx, -ny, -nz);
        vertex(vc, m, bx, by, bz, u1, v0, r, g, b, a, -nx, -ny, -nz);
        vertex(vc, m, bx, ay, bz, u1, v1, r, g, b, a, -nx, -ny, -nz);
        vertex(vc, m, ax, ay, az, u0, v1, r, g, b, a, -nx, -ny, -nz);
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, float x, float y, float z,
                               float u, float v, int r, int g, int b, int a,
                               float nx, float ny, float nz) {
        // Full-bright light makes every card ignore world lighting.
        vc.addVertex(m, x, y, z).setColor(r, g, b, a).setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT)
            .setNormal(nx, ny, nz);
    }

    /** Crossed halo cards centred on (cx, cy, cz) with half-extent size. */
    private static void halo(MultiBufferSource buffers, PoseStack pose, float cx, float cy, float cz,
                             float size, float[] color, float a) {
        // Faint halos emit nothing and skip the buffer lookup.
        if (a <= 0.01f) return;
        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucentEmissive(HALO));
        Matrix4f m = pose.last().pose();
        float x0 = cx - size, x1 = cx + size, y0 = cy - size, y1 = cy + size;
        int ai = Math.round(255 * Math.min(1f, a));
        int rr = Math.round(255 * color[0]), gg = Math.round(255 * color[1]), bb = Math.round(255 * color[2]);
        // One card lies in the x-y plane at cz and the other in the z-y plane at cx, crossing at
        // the centre.
        card(vc, m, x0, y0, cz, x1, y1, cz, 0, 0, 1, 1, rr, gg, bb, ai, 0, 0, 1);
        card(vc, m, cx, y0, cz - size, cx, y1, cz + size, 0, 0, 1, 1, rr, gg, bb, ai, 1, 0, 0);
    }

    /** The block grown by one block on every side. */
    @Override
    public AABB getRenderBoundingBox(StarterCapacitorBE be) {
        // The box is 3×3×3 blocks; the halo reaches about 0.34 blocks above the block at its
        // largest, so it stays inside the box.
        return new AABB(be.getBlockPos()).inflate(1.0D);
    }
}
