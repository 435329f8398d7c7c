/*
 * Renders a seismic scanner block entity each frame from its interpolated fields. It turns the
 * pose stack once to the block's facing, then draws each moving part as a cached partial model
 * that is offset or rotated by values derived from one weight drop, so the weight, ropes, sheave,
 * drum, ratchet, pawl and tick stay in step. The lever and pen are timed from the entity's drop
 * and blow ticks against a fractional clock from AnimationClock. The inked ribbon is rebuilt every
 * frame by sampling the same trace function at past times. The lamp and specimen card read the
 * entity's glow, colour and reveal fields, and all drawing sits between one push and one pop of
 * the pose stack.
 */
package com.alsator.seismic.client;

import com.alsator.block.SeismicScannerBlock;
import com.alsator.blockentity.SeismicScannerBE;
import com.alsator.client.AnimationClock;
import com.alsator.client.ModPartialModels;
import com.alsator.seismic.SeismicCharge;
import com.alsator.seismic.SeismicGeometry;
import com.alsator.seismic.SeismicRig;
import com.alsator.seismic.SeismicTargets;
import com.alsator.seismic.SeismicTrace;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import java.util.HashMap;
import java.util.Map;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Draws the seismic scanner's moving parts: weight, ropes, sheave, drum, lever, pawl, tick,
 * paper, pen, the inked trace, the lamp and the specimen card.
 *
 * <p>Animation is driven by {@link AnimationClock} over game time, so it follows the tick
 * clock.
 */
public class SeismicScannerRenderer implements BlockEntityRenderer<SeismicScannerBE> {

    /**
     * Keeps nothing from the context: the renderer's only state is its static constants and the
     * specimen cache, and everything else is read from the block entity.
     */
    public SeismicScannerRenderer(BlockEntityRendererProvider.Context ctx) {}

    /**
     * One model pixel in block units; pixel-space values are multiplied by this before
     * translating, so a drop of 8 pixels moves a part by half a block.
     */
    private static final float PX = 1 / 16f;

    /** Block light the lamp reaches at full glow. */
    private static final int GLOW_UNITS = 0xF0;

    /** the lamp once the coil is dark: what it looks like unlit by the charge. */
    private static final float[] COLD_LENS = {0.32f, 0.30f, 0.28f};

    /**
     * Only the centre UV of this sprite is sampled, so the ink ribbon gets a flat texel that is
     * tinted by INK.
     */
    private static final ResourceLocation LENS =
        ResourceLocation.fromNamespaceAndPath("create_stats", "block/seismic_scanner/lens");
    /**
     * Only the top-left quarter of this sprite, cropped further by the fade, is mapped onto the
     * liquids specimen.
     */
    private static final ResourceLocation LAVA =
        ResourceLocation.withDefaultNamespace("block/lava_still");
    private static final ResourceLocation WATER =
        ResourceLocation.withDefaultNamespace("block/water_still");

    /** Sample block states per specimen key, looked up once. */
    private static final Map<String, BlockState> SPECIMENS = new HashMap<>();

    /** Colour of the inked trace. */
    private static final float[] INK = {0.11f, 0.16f, 0.33f};

    @Override
    public void render(SeismicScannerBE be, float pt, PoseStack ms, MultiBufferSource buf,
                       int light, int overlay) {

        BlockState state = be.getBlockState();
        Level level = be.getLevel();
        // Skips the frame if the block has been replaced or the entity has no level yet; every
        // later step reads FACING and game time from these.
        if (!(state.getBlock() instanceof SeismicScannerBlock) || level == null) return;

        long time = level.getGameTime();
        // nowTick is a fractional tick; all drop, landing and blow ticks are compared against it,
        // so animations move between ticks as well as on them.
        double nowTick = AnimationClock.time(time, pt);

        // Everything below is drawn in the turned frame; the matching pop at the end keeps the
        // rotation from leaking to other renderers.
        ms.pushPose();
        applyFacing(ms, state.getValue(HorizontalDirectionalBlock.FACING));
        VertexConsumer cutout = buf.getBuffer(RenderType.solid());

        // Where the weight stands. While falling the drop owns it; otherwise the shown height
        // plus any bounce after landing.
        long breakAt = be.landingAt();
        // While falling, the height runs down from dropHeight by the fraction SeismicCharge.fallen
        // gives, so dropHeight 10 with fallen 0.5 leaves 5. Otherwise the interpolated shown
        // height is used, and a bounce term is added only when landingAt has been set, since
        // Long.MIN_VALUE marks no landing.
        double weightDrop = be.falling(time)
            ? be.dropHeight() * (1.0 - SeismicCharge.fallen(nowTick - be.dropAt(), be.fallTicks()))
            : Mth.lerp(pt, be.weightShownOld, be.weightShown)
                + (breakAt == Long.MIN_VALUE ? 0.0
                    : SeismicCharge.bounce(nowTick - breakAt, be.dropHeight(), be.fallTicks()));
        // weightRise turns the drop into pixels of travel; every weight-driven part below uses
        // either weightDrop or drop, so they all agree.
        double drop = SeismicGeometry.weightRise(weightDrop);

        part(ModPartialModels.SEISMIC_WEIGHT, state, light)
            .translate(0, drop * PX, 0).renderInto(ms, cutout);

        // Two falls of rope: one from the weight up to the sheave, one from the drum up to the
        // sheave, each laid in segments anchored to its own moving line.
        double rim = 9.0 + drop;
        // The weight fall runs from 9 pixels above the weight's origin, carried up by drop, to
        // 27.5 at the sheave, with its joints anchored to rim so they ride with the weight.
        ropeRun(state, light, ms, cutout, 0.0, rim, 27.5, rim);
        // The drum fall starts at a fixed 4.5 at x 4 and anchors its joints to -drop, so its
        // segments slide opposite to the weight's rope as the weight moves.
        ropeRun(state, light, ms, cutout, 4.0, 4.5, 27.5, -drop);

        // the sheave turns about its axle.
        part(ModPartialModels.SEISMIC_SHEAVE, state, light)
            .translate(0.625, 1.71875, 0.3671875)
            .rotateZDegrees((float) SeismicGeometry.sheaveDegrees(weightDrop))
            .translate(-0.625, -1.71875, -0.3671875)
            .renderInto(ms, buf.getBuffer(RenderType.cutout()));

        // drum and ratchet wheel share one axle and one turn.
        VertexConsumer metal = buf.getBuffer(RenderType.solid());
        // The drum angle derives from the same weightDrop, so the drum's turn always matches the
        // weight's travel.
        float drumRide = (float) SeismicGeometry.drumDegrees(weightDrop);
        for (PartialModel m : new PartialModel[] {
                ModPartialModels.SEISMIC_DRUM,
                ModPartialModels.SEISMIC_RATCHET}) {
            // The translate, rotate, translate-back sequence pivots each model about its axle
            // point instead of the model origin; both models get the same pivot and angle, so
            // their teeth stay registered.
            part(m, state, light)
                .translate(0, 0.28125, 0.4965)
                .rotateXDegrees(drumRide)
                .translate(0, -0.28125, -0.4965)
                .renderInto(ms, metal);
        }

        // lever: swung back by the pull of a drop.
        double pull = pull(be, nowTick);
        // A full pull of 1.0 swings the lever 38 degrees backwards about its pivot, and a pull of
        // 0.5 swings it 19.
        part(ModPartialModels.SEISMIC_LEVER, state, light)
            .translate(0.965625, 0.390625, 0.4965)
            .rotateXDegrees((float) (-38.0 * pull))
            .translate(-0.965625, -0.390625, -0.4965)
            .renderInto(ms, metal);

        // pawl: lifted by the ratchet teeth or by the lever, whichever lifts it more.
        float ride = (float) Math.max(
            21.8 * SeismicGeometry.pawlRide(weightDrop),
            30.0 * pull);
        // The pawl takes the larger of two angles: the teeth give up to 21.8 degrees scaled by
        // pawlRide and the lever up to 30, so a pull of 1 lifts it 30 degrees wherever the teeth
        // stand.
        part(ModPartialModels.SEISMIC_PAWL, state, light)
            .translate(0.9109375, 0.490625, 0.412125)
            .rotateXDegrees(ride)
            .translate(-0.9109375, -0.490625, -0.412125)
            .renderInto(ms, metal);

        // tick: rises on the same curve as the weight.
        double gauge = Mth.lerp(pt, be.tickShownOld, be.tickShown);
        // The tick reads its own interpolated tickShown through the same weightRise curve.
        part(ModPartialModels.SEISMIC_TICK, state, light)
            .translate(0, SeismicGeometry.weightRise(gauge) * PX, 0)
            .renderInto(ms, metal);

        // the paper roll turns about its own vertical axis.
        float paperTurn = Mth.lerp(pt, be.paperDegOld, be.paperDeg);
        part(ModPartialModels.SEISMIC_PAPER, state, light)
            .translate(0.1640625, 0, 0.140625)
            .rotateYDegrees(paperTurn)
            .translate(-0.1640625, 0, -0.140625)
            .renderInto(ms, metal);

        // pen: lifted by the trace at this tick.
        double mark = trace(be, nowTick);
        // Pen height in pixels is the trace value times TICK_PX, so a trace of 2 lifts it 2.9
        // pixels; the ink ribbon uses the same scale, so pen and ribbon meet.
        part(ModPartialModels.SEISMIC_PEN, state, light)
            .translate(0, mark * TICK_PX * PX, 0)
            .renderInto(ms, metal);

        // the inked ribbon of past trace around the barrel.
        ink(be, ms, buf, light, nowTick);

        lamp(be, state, ms, buf.getBuffer(RenderType.solid()), pt, light);

        // the specimen card, shrinking away as it is pulled out.
        float revealing = Mth.lerp(pt, be.specimenOutOld, be.specimenOut);
        // The fade is one minus the reveal, so a fully pulled card with specimenOut at 1 gets a
        // fade of 0 and specimen draws nothing.
        specimen(be, be.specimenShown, 1.0f - revealing, ms, buf, light, overlay);

        ms.popPose();
    }

    /**
     * Fetches the cached buffer for a partial model in this block state and stamps the frame's
     * packed light on it.
     */
    private static SuperByteBuffer part(PartialModel model, BlockState state, int light) {
        return CachedBuffers.partial(model, state).light(light);
    }

    /**
     * Rope from {@code fromY} to {@code toY} at {@code x}, in pixels, laid as two-pixel segments.
     *
     * <p>Segments are aligned to {@code zeroY}, so a rope that moves with that line keeps its
     * segment joints in place instead of sliding along it.
     */
    private static void ropeRun(
            BlockState state, int light, PoseStack ms, VertexConsumer buf,
            double x, double fromY, double toY, double zeroY) {
        double run = toY - fromY;
        // Nothing is drawn for a run shorter than 0.01 pixel or an inverted one, for example the
        // weight run once 9 + drop reaches 27.5.
        if (run < 0.01) return;
        // first is the index of the two-pixel slot holding fromY, counted from zeroY. With fromY
        // 4.5 and zeroY -3 it is floor(3.75) = 3, so the start is 3 and the first segment is
        // clipped to 4.5 to 5.
        double first = Math.floor((fromY - zeroY) / 2.0);
        double start = zeroY + first * 2.0;
        for (double segment = start; segment < toY; segment += 2.0) {
            double from = Math.max(fromY, segment);
            double till = Math.min(toY, segment + 2.0);
            // Skips slivers left where a slot boundary falls within 0.01 of an end.
            if (till - from < 0.01) continue;
            // The rope model is taken as two pixels tall at scale 1 and is scaled to the clipped
            // length, so a one-pixel piece gets a scale of 0.5.
            part(ModPartialModels.SEISMIC_ROPE, state, light)
                .translate(x * PX, from * PX, 0)
                .scale(1.0f, (float) ((till - from) / 2.0), 1.0f)
                .renderInto(ms, buf);
        }
    }

    /**
     * Ticks the lever takes to ease fully in at the start of a drop, and to ease back after the
     * hold.
     */
    private static final double LEVER_RISE_TICKS = 3.0;
    private static final double LEVER_FALL_TICKS = 6.0;

    /**
     * How far the lever is pulled, 0 to 1: eased up over the first ticks of a drop, held while
     * the charge falls, then eased back.
     */
    static double pull(SeismicScannerBE be, double nowTick) {
        // Long.MIN_VALUE marks that no drop has been recorded.
        if (be.dropAt() == Long.MIN_VALUE) return 0;
        double age = nowTick - be.dropAt();
        // A drop tick still ahead of the clock counts as unpulled.
        if (age < 0) return 0;
        // The hold lasts at least as long as the rise, so a fall shorter than 3 ticks still gets a
        // complete pull.
        double hold = Math.max(LEVER_RISE_TICKS, be.fallTicks());
        if (age < LEVER_RISE_TICKS) {
            // Ease-out rise: at age 1.5, k is 0.5 and the pull is 0.75.
            double k = 1.0 - age / LEVER_RISE_TICKS;
            return 1.0 - k * k;
        }
        if (age < hold) return 1.0; // the charge falling: held
        // The return mirrors the rise: 3 ticks past the hold gives k 0.5 and a pull of 0.75, and
        // the pull reaches 0 at 6 ticks.
        double k = (age - hold) / LEVER_FALL_TICKS;
        return k >= 1.0 ? 0 : 1.0 - k * k;
    }

    /** The colour a lamp state reads at full glow. */
    static float[] lampColour(SeismicRig.Lamp lamp) {
        // Returns a fresh array on every call; any lamp state not listed gets the amber default.
        return switch (lamp) {
            case RED -> new float[] {1.0f, 0.24f, 0.18f};
            case GREEN -> new float[] {0.15f, 1.0f, 0.68f};
            case WHITE -> new float[] {1.0f, 1.0f, 0.94f};
            default -> new float[] {1.0f, 0.64f, 0.14f};
        };
    }

    /** The lamp: blended from the cold lens colour to its lit colour by the glow. */
    private static void lamp(SeismicScannerBE be, BlockState state, PoseStack ms,
                             VertexConsumer buf, float pt, int light) {
        // The glow is clamped, so interpolation overshoot can't push the colour past the lit value
        // or the light past full.
        float glow = Mth.clamp(Mth.lerp(pt, be.lampGlowOld, be.lampGlow), 0f, 1f);

        int[] rgb = new int[3];
        for (int i = 0; i < 3; i++) {
            float on = Mth.lerp(pt, be.lampRgbOld[i], be.lampRgb[i]);
            // Each channel blends from the cold lens to the interpolated lit colour; at glow 0.5
            // with cold 0.32 and lit 1.0, red comes to 0.66, or 168 of 255.
            rgb[i] = Math.round(255f * Mth.lerp(glow, COLD_LENS[i], on));
        }

        // glow lifts the block-light half toward full; the sky-light half is kept.
        int block = light & 0xFFFF;
        // Packed light holds block light in the low 16 bits and sky light in the high 16; only the
        // low half is raised toward GLOW_UNITS, so block 0x50 at glow 0.5 becomes 0xA0.
        int lit = Math.round(block + (GLOW_UNITS - block) * glow);

        // Drawn without diffuse shading, so the lamp's colour reads the same from every side.
        CachedBuffers.partial(ModPartialModels.SEISMIC_LAMP, state)
            .color(rgb[0], rgb[1], rgb[2], 255)
            .light(lit | (light & 0xFFFF0000))
            .disableDiffuse()
            .renderInto(ms, buf);
    }

    /**
     * The deviation the pen holds at the given tick, from the latest blow that has started, or
     * the resting trace if none has.
     */
    static double trace(SeismicScannerBE be, double nowTick) {
        // The newest blow wins once it has started; until then the previous blow keeps playing, so
        // the pen doesn't drop back to rest while a new blow waits for its tick.
        if (be.blowAt != Long.MIN_VALUE && nowTick >= be.blowAt)
            return SeismicTrace.at(nowTick, be.blowAt, be.blowShown, be.blowEchoes);
        if (be.prevBlowAt != Long.MIN_VALUE && nowTick >= be.prevBlowAt)
            return SeismicTrace.at(nowTick, be.prevBlowAt, be.prevBlowShown, be.prevBlowEchoes);
        // With no started blow, the trace gets a zero start, zero strength and no echoes.
        return SeismicTrace.at(nowTick, 0, 0, null);
    }

    /** Pixels of pen travel per unit of trace. */
    static final double TICK_PX = 1.45;

    /** Radius of the inked ribbon about the barrel, in pixels. */
    private static final double RADIUS_PX = 1.4849999999999999;

    /**
     * The inked trace as one connected ribbon around the barrel: each half tick back in time is
     * a step further round the barrel, at the height the pen held then.
     */
    private static void ink(SeismicScannerBE be, PoseStack ms, MultiBufferSource buf, int light, double nowTick) {
        // Only the sprite's centre UV is used, so every ribbon vertex samples the same texel and
        // the colour comes from INK.
        TextureAtlasSprite sprite = Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(LENS);
        float uMid = sprite.getU(0.5f);
        float vMid = sprite.getV(0.5f);

        // Without culling, both faces of the ribbon show as it wraps round the barrel.
        VertexConsumer w = buf.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        PoseStack.Pose pose = ms.last();

        double x0 = 0, y0 = 0, z0 = 0, a0 = 0;
        // Holds the previous sample's position and angle; have is false only for the first sample,
        // which has nothing to join to.
        boolean have = false;

        // The loop ends only through the angle check below. Each half tick back costs 0.725
        // degrees, so a PEN_DEG of 0 would give 122 samples.
        for (double s = 0; ; s += 0.5) {
            // 1.45 degrees round the barrel per tick of age.
            double a = SeismicGeometry.PEN_DEG - 1.45 * s;
            if (a < -88.0) break; // the rest is hidden under the barrel
            // Height samples the same trace the pen uses at time nowTick minus s, so each point
            // shows where the pen stood s ticks ago, above a base of 5.75 pixels.
            double y = 5.75 + trace(be, nowTick - s) * TICK_PX;
            double ar = Math.toRadians(a);
            // Points lie on a circle of RADIUS_PX about x 2.625, z 2.25; an angle of 0 points
            // straight toward -z.
            double x = 2.625 + RADIUS_PX * Math.sin(ar);
            double z = 2.25 - RADIUS_PX * Math.cos(ar);
            if (have) {
                // half-width offsets perpendicular to the segment in the (arc, height) plane
                double dx = RADIUS_PX * (a0 - ar);
                double dy = y - y0;
                double length = Math.hypot(dx, dy);
                // The unit perpendicular of (dx, dy) is scaled to a half width of 0.075 pixel; a
                // zero-length step falls back to a purely vertical offset.
                double px = length < 1e-9 ? 0 : dy / length * 0.075;
                double py = length < 1e-9 ? 0.075 : dx / length * 0.075;
                quad(w, pose, x0, y0, z0, a0, x, y, z, ar, px, py, uMid, vMid, light);
            }
            // Stored only after drawing, so the next sample joins this one and the ribbon stays
            // one unbroken strip.
            x0 = x;
            y0 = y;
            z0 = z;
            a0 = ar;
            have = true;
        }
    }

    /**
     * Builds one quad between two ribbon samples. At each end the arc component px is turned into
     * x and z along that sample's tangent (cos a, sin a), py goes straight up, and the normal
     * points outward at the midpoint angle.
     */
    private static void quad(VertexConsumer w, PoseStack.Pose pose,
                             double x1, double y1, double z1, double a1,
                             double x2, double y2, double z2, double a2,
                             double px, double py, float uMid, float vMid, int light) {
        double c1 = Math.cos(a1) * px, s1 = Math.sin(a1) * px;
        double c2 = Math.cos(a2) * px, s2 = Math.sin(a2) * px;
        float nx = (float) Math.sin((a1 + a2) / 2);
        float nz = (float) -Math.cos((a1 + a2) / 2);
        vertex(w, pose, (x1 - c1) * PX, (y1 - py) * PX, (z1 - s1) * PX, nx, nz, uMid, vMid, light);
        vertex(w, pose, (x2 - c2) * PX, (y2 - py) * PX, (z2 - s2) * PX, nx, nz, uMid, vMid, light);
        vertex(w, pose, (x2 + c2) * PX, (y2 + py) * PX, (z2 + s2) * PX, nx, nz, uMid, vMid, light);
        vertex(w, pose, (x1 + c1) * PX, (y1 + py) * PX, (z1 + s1) * PX, nx, nz, uMid, vMid, light);
    }

    private static void vertex(VertexConsumer w, PoseStack.Pose pose,
                               double x, double y, double z, float nx, float nz,
                               float u, float v, int light) {
        // The vertex colour comes from INK and is multiplied with the sampled texel; the normal is
        // carried through the pose so lighting follows the facing turn.
        w.addVertex(pose, (float) x, (float) y, (float) z)
            .setColor(INK[0], INK[1], INK[2], 1.0f)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light)
            .setNormal(pose, nx, 0.0f, nz);
    }

    /**
     * The specimen shown on the card: liquids as a hand-drawn lava quad, anything else as its
     * sample block squashed flat. {@code fade} shrinks it vertically.
     */
    private static void specimen(SeismicScannerBE be, @Nullable String spec, float fade,
                                 PoseStack ms, MultiBufferSource buf, int light, int overlay) {
        // No card is drawn for a null, empty or void key.
        if (spec == null || spec.isEmpty() || "create_stats:voids".equals(spec)) return;
        Level level = be.getLevel();
        // A fade at or below 0.01 is skipped, so a nearly withdrawn card leaves no sliver.
        if (level == null || fade <= 0.01f) return;

        // square inset within the cell, centred; its height shrinks with the fade.
        double size = Math.min(SeismicGeometry.CELL[2] - SeismicGeometry.CELL[0],
            SeismicGeometry.CELL[3] - SeismicGeometry.CELL[1]) - 0.40;
        // The size is the cell's shorter side less 0.40 pixel, and cx, cz are the corner that
        // centres it; a cell 0..4 by 0..6 gives a size of 3.6 and a corner at 0.2, 1.2. cz is used
        // as the vertical coordinate, since the card lies in the x–y plane.
        double height = size * fade;
        double cx = (SeismicGeometry.CELL[0] + SeismicGeometry.CELL[2]) / 2.0 - size / 2;
        double cz = (SeismicGeometry.CELL[1] + SeismicGeometry.CELL[3]) / 2.0 - size / 2;

        if ("create_stats:liquids".equals(spec)) {
            TextureAtlasSprite sprite = Minecraft.getInstance()
                .getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(LAVA);
            VertexConsumer w = buf.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
            PoseStack.Pose pose = ms.last();
            float u0 = sprite.getU0(), u1 = sprite.getU(0.25f);
            // The quad covers a quarter of the sprite wide and a quarter times fade high, so a
            // shrinking card crops the texture rather than squashing it.
            float v0 = sprite.getV0(), v1 = sprite.getV(0.25f * fade);
            // Full light, so the lava reads as glowing.
            int glow = 0xF000F0;
            // Four corners at a fixed depth of 0.046875 with a -z normal, facing the card's front.
            for (float[] p : new float[][] {
                {(float) ((cx + size) * PX), (float) (cz * PX), u1, v1},
                {(float) (cx * PX),          (float) (cz * PX), u0, v1},
                {(float) (cx * PX),          (float) ((cz + height) * PX), u0, v0},
                {(float) ((cx + size) * PX), (float) ((cz + height) * PX), u1, v0}}) {
                w.addVertex(pose, p[0], p[1], 0.046875f)
                    .setColor(1f, 1f, 1f, 1f).setUv(p[2], p[3])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(glow).setNormal(pose, 0f, 0f, -1f);
            }
            return;
        }

        // HashMap.computeIfAbsent stores nothing when the function returns null, so a key with no
        // sample block is looked up again on every frame and then skipped.
        BlockState shown = SPECIMENS.computeIfAbsent(spec, s -> {
            Block block = SeismicTargets.sample(be.getLevel(), s);
            return block == null ? null : block.defaultBlockState();
        });
        if (shown == null) return;

        ms.pushPose();
        ms.translate(cx * PX, cz * PX, 0.046875);
        // Scales the unit block to size by height pixels and 1/64 deep, so the sample cube becomes
        // a thin tile on the card.
        ms.scale((float) (size * PX), (float) (height * PX), 1f / 64f);
        Minecraft.getInstance().getBlockRenderer().renderSingleBlock(shown, ms, buf, light, overlay);
        ms.popPose();
    }

    /** Turns the whole rig about the block's vertical centre line to its facing. */
    private static void applyFacing(PoseStack ms, Direction facing) {
        // quarter counts 90-degree turns; at zero the pose is left alone, and a count of 1 turns
        // it by -90 degrees about Y through the block centre, keeping the rig inside its block.
        float quarter = SeismicScannerBE.quarter(facing) * 90f;
        if (quarter == 0) return;
        ms.translate(0.5f, 0.5f, 0.5f);
        ms.mulPose(Axis.YP.rotationDegrees(-quarter));
        ms.translate(-0.5f, -0.5f, -0.5f);
    }

    @Override
    public AABB getRenderBoundingBox(SeismicScannerBE be) {
        return be.renderBounds();
    }

    @Override
    public int getViewDistance() {
        // Drawn farther away than the default block-entity view distance of 64.
        return 96;
    }
}
