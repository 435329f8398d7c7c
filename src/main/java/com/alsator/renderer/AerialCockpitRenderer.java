/*
 * Draws the moving and glowing parts of an aerial cockpit or flight deck block entity each frame.
 * render samples one motion frame for the partial tick and works out heading, pitch and roll
 * through attitude. It then turns the pose stack to the block's facing and draws the pilot
 * station, throttles, compass, lamps and trim wheel into one cutout buffer. After those it draws
 * the emissive lume panels and lamp halos as raw quads. Panel-mounted parts are tilted onto the
 * upper or lower panel by onUpper or onLower before their own pivot rotation. On the flight deck
 * the pilot station is drawn a second time one block over, and shared parts shift to sit between
 * the two stations.
 */
package com.alsator.renderer;

import com.alsator.ModConfiguration;
import com.alsator.client.ModPartialModels;
import com.alsator.flight.bridge.SableBridge;
import com.alsator.vccmk4.air.AerialBE;
import com.alsator.vccmk4.air.AerialDeckBlock;
import com.alsator.vccmk4.air.core.AerialCockpitMotion;
import com.alsator.vccmk4.air.core.AerialCockpitState;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Quaterniond;

/**
 * Renders the moving parts of the aerial cockpit and flight deck: yokes, gauges, throttles, compass,
 * annunciator lamps, the lume panels and their halos.
 */
@OnlyIn(Dist.CLIENT)
public class AerialCockpitRenderer implements BlockEntityRenderer<AerialBE> {

    // Tilt and pivot of the upper and lower instrument panels.
    static final float UPPER_ANGLE = -22.5F;
    /**
     * onUpper, lume and halo all tilt about this pivot by UPPER_ANGLE, so changing any of these
     * values moves the gauges, the lume quad and the upper halos together.
     */
    static final float UPPER_Y = 0.6051238F;
    static final float UPPER_Z = 0.42612618F;
    /**
     * onLower and the lower lume quad use this pivot and angle in the same way.
     */
    static final float LOWER_ANGLE = -45F;
    static final float LOWER_Y = 0.40625F;
    static final float LOWER_Z = 0.625F;

    // Gauge pivots.
    static final float ASI_X = 3F / 16F, ASI_Y = 0.7769988F, ASI_Z = UPPER_Z;
    /**
     * Upper-row gauges share UPPER_Z and lower-row gauges share LOWER_Z. needle turns each part
     * about its own pivot in the panel's frame, and the panel tilt added earlier is then applied
     * on top of that turn.
     */
    static final float ATT_X = 8F / 16F, ATT_Y = 0.7769988F, ATT_Z = UPPER_Z;
    static final float ALT_X = 13F / 16F, ALT_Y = 0.7769988F, ALT_Z = UPPER_Z;
    static final float TURN_X = 3F / 16F, TURN_Y = 0.546875F, TURN_Z = LOWER_Z;
    static final float HDG_X = 8F / 16F, HDG_Y = 0.546875F, HDG_Z = LOWER_Z;
    static final float VSI_X = 13F / 16F, VSI_Y = 0.546875F, VSI_Z = LOWER_Z;
    /**
     * The yoke rolls about a south-pointing axis through this point. pilot adds the slide
     * translation outside the pivot, so the pivot moves with the slide.
     */
    static final float YOKE_X = 0.5F, YOKE_Y = 9F / 16F, YOKE_Z = 13.25F / 16F;
    static final float LEVER_L_X = 13.15F / 16F, LEVER_R_X = 14.35F / 16F;
    static final float LEVER_Y = 7F / 16F, LEVER_Z = 0.75F;
    /**
     * The compass card turns about the vertical axis through this point by the resolved heading.
     */
    static final float COMPASS_X = 0.5F, COMPASS_Y = 1F, COMPASS_Z = 15F / 64F;
    static final float LEVER_SWING = 35F;
    /** How far the yoke slides forward at full travel, in blocks. */
    static final float YOKE_SLIDE = 3F / 64F;

    /**
     * The earth disc radius, in blocks; horizon multiplies it by 16 to hand earthStrips a radius
     * in pixels.
     */
    static final float EARTH_R = 0.1203125F;

    // Halo cards per lamp, in lamp ordinal order, in pixels:
    // {centreX, centreY, centreZ, radiusX, radiusY, onUpperPanel}.
    static final float[][] HALO = {
            { 1.75F, 14.681981F, 6.968019F, 0.75F, 0.5F, 1F },
            { 4F, 15F, 5.4F, 0.50F, 0.50F, 0 },
            { 6.5F, 15F, 5.4F, 0.50F, 0.50F, 0 },
            { 6.5F, 15F, 5.4F, 0.50F, 0.50F, 0 },
            { 8F, 15F, 5.4F, 0.50F, 0.50F, 0 },
            { 8F, 15F, 5.4F, 0.50F, 0.50F, 0 },
            { 9.5F, 15F, 5.4F, 0.50F, 0.50F, 0 },
            { 9.5F, 15F, 5.4F, 0.50F, 0.50F, 0 },
            { 12F, 15F, 5.4F, 0.50F, 0.50F, 0 }
    };

    /**
     * Halo colour per lamp, in the same ordinal order as HALO. halo ORs the alpha into the top
     * byte, so entries must stay within 24 bits. Both arrays need one entry per Lamp constant, or
     * halo indexes past their end.
     */
    static final int[] HALO_RGB = {
            0xFFB030, 0x5CF09C, 0xF4F6FF, 0x5CF09C, 0xF4F6FF, 0x5CF09C, 0xF4F6FF, 0x5CF09C, 0xFFB62E
    };

    // Flight deck offsets along the block's own x axis.
    static final float DECK_FIRST_OFFICER = 1F;

    /**
     * On the flight deck the throttle pair shifts by this much along x; inside render the shift is
     * undone by popPose before the compass is drawn.
     */
    static final float DECK_THROTTLES = 9F / 64F;

    /**
     * On the deck the compass, the non-caution lamps and their halos shift half a block so they
     * sit between the two stations.
     */
    static final float DECK_CENTRE = 0.5F;

    /**
     * The right edge of the deck lume quads, 31.5 pixels, is nearly two blocks, so one quad covers
     * both stations.
     */
    static final float DECK_PANEL_X1 = 63F / 2F;

    /**
     * Pivot of the deck trim wheel; render turns the wheel about the east axis by f.trim degrees.
     */
    static final float TRIM_X = 0.871875F, TRIM_Y = 4F / 16F, TRIM_Z = 0.825F;

    // Lume panel extents, in pixels.
    static final float PANEL_X0 = 8F / 16F, PANEL_X1 = 15.5F;

    /**
     * Height of the upper lume quad above UPPER_Y, in pixels.
     */
    static final float UPPER_H = 5.5F;

    /**
     * Height of the lower lume quad above LOWER_Y, in pixels.
     */
    static final float LOWER_H = 4.5F;

    /** Lume quads sit this many pixels in front of the panel face. */
    static final float LUME_Z = 0.1F;

    // Extra halo radius around each lamp, in pixels.
    static final float HALO_REACH = 1.5F;

    /**
     * Sampled across each whole halo quad, with UVs running 0 to 1.
     */
    private static final ResourceLocation HALO_CARD =
            ResourceLocation.fromNamespaceAndPath("create_stats", "textures/block/lamp_halo.png");

    /**
     * Cockpit lume textures; lume picks these when the block is not a flight deck.
     */
    private static final ResourceLocation LUME_UPPER =
            ResourceLocation.fromNamespaceAndPath("create_stats", "textures/block/vcc_mk4_aerial_cockpit/lume_upper.png");
    private static final ResourceLocation LUME_LOWER =
            ResourceLocation.fromNamespaceAndPath("create_stats", "textures/block/vcc_mk4_aerial_cockpit/lume_lower.png");
    /**
     * Flight deck variants, drawn over the wider DECK_PANEL_X1 span.
     */
    private static final ResourceLocation LUME_UPPER_DECK =
            ResourceLocation.fromNamespaceAndPath("create_stats", "textures/block/vcc_mk4_aerial_flight_deck/lume_upper.png");
    private static final ResourceLocation LUME_LOWER_DECK =
            ResourceLocation.fromNamespaceAndPath("create_stats", "textures/block/vcc_mk4_aerial_flight_deck/lume_lower.png");

    /**
     * The renderer keeps no state and does not use the context.
     */
    public AerialCockpitRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    /**
     * Every pushPose here is paired with a popPose, so the caller's stack comes back unchanged;
     * the facing rotation stays in force for every part, lume and halo included.
     */
    @Override
    public void render(AerialBE be, float partialTick, PoseStack ms, MultiBufferSource buffers, int light, int overlay) {
        BlockState bs = be.getBlockState();
        // A state without FACING draws nothing at all.
        if (!bs.hasProperty(HorizontalDirectionalBlock.FACING)) return;
        Direction facing = bs.getValue(HorizontalDirectionalBlock.FACING);
        boolean deck = bs.getBlock() instanceof AerialDeckBlock;
        // The frame is sampled once and shared by every part, so both stations show identical
        // readings.
        AerialCockpitMotion.Frame f = be.cockpitFrame(partialTick);
        double[] att = attitude(be, facing, partialTick, f);
        // Every solid part, on either station, goes into this one cutout-mipped buffer.
        VertexConsumer solid = buffers.getBuffer(RenderType.cutoutMipped());
        // Gauges are lit at least as brightly as the cockpit lights.
        int shipboard = SuperByteBuffer.maxLight(light, LightTexture.pack(Math.round((float) f.lights * 15F), 0));

        // The shipboard light above packs block light only. For example, lights 0.6 gives
        // round(9.0) = 9, and maxLight keeps whichever of that and the world light is brighter.
        ms.pushPose();
        // Everything drawn after this line is positioned in north-facing block coordinates.
        applyFacing(ms, facing);

        // The yoke takes the world light, while the gauges, horizon and symbol take the shipboard
        // light.
        pilot(bs, f, att, light, shipboard, ms, solid);
        // The flight deck has a second pilot station beside the first.
        if (deck) {
            ms.pushPose();
            // This offset is along the block's own x axis, since the facing rotation is already
            // applied.
            ms.translate(DECK_FIRST_OFFICER, 0F, 0F);
            pilot(bs, f, att, light, shipboard, ms, solid);
            ms.popPose();
        }

        ms.pushPose();
        // This translate happens inside its own push, so it does not carry over to the compass.
        if (deck) ms.translate(DECK_THROTTLES, 0F, 0F);
        lever(ModPartialModels.AERIAL_THROTTLE_L, bs, LEVER_L_X, (float) f.lever, light, ms, solid);
        lever(ModPartialModels.AERIAL_THROTTLE_R, bs, LEVER_R_X, (float) f.lever, light, ms, solid);
        ms.popPose();

        ms.pushPose();
        if (deck) ms.translate(DECK_CENTRE, 0F, 0F);
        // att[0] is the same heading that turns the heading card, so the compass and the card
        // agree.
        CachedBuffers.partial(ModPartialModels.AERIAL_COMPASS, bs)
                .translate(COMPASS_X, COMPASS_Y, COMPASS_Z)
                .rotateDegrees((float) att[0], Direction.UP)
                .translate(-COMPASS_X, -COMPASS_Y, -COMPASS_Z)
                .light(light).renderInto(ms, solid);
        // The caution lamp belongs to each pilot station and is drawn in pilot().
        for (AerialCockpitMotion.Lamp lamp : AerialCockpitMotion.Lamp.values()) {
            // Non-caution lamps are drawn once, on the unrotated block, at the brightness their
            // frame reports.
            if (lamp != AerialCockpitMotion.Lamp.CAUTION)
                glow(modelOf(lamp), false, f.shown(lamp), bs, ms, solid);
        }
        ms.popPose();

        if (deck) {
            // Only the deck has a trim wheel; it takes the world light.
            SuperByteBuffer trim = CachedBuffers.partial(ModPartialModels.AERIAL_DECK_TRIM_WHEEL, bs);
            trim.translate(TRIM_X, TRIM_Y, TRIM_Z);
            trim.rotateDegrees((float) f.trim, Direction.EAST);
            trim.translate(-TRIM_X, -TRIM_Y, -TRIM_Z);
            trim.light(light).renderInto(ms, solid);
        }

        // Lume and halos use translucent emissive buffers and are drawn after the solid parts.
        lume(f.lights, deck, ms, buffers);
        halos(f, deck, ms, buffers);

        ms.popPose();
    }

    /**
     * Draws one station's yoke, gauges, horizon, symbol and caution lamp; the flight deck calls
     * this twice under different x offsets.
     */
    private static void pilot(
            BlockState bs, AerialCockpitMotion.Frame f, double[] att, int light, int backdrop,
            PoseStack ms, VertexConsumer solid) {
        SuperByteBuffer yoke = CachedBuffers.partial(ModPartialModels.AERIAL_YOKE, bs);
        // f.yokeSlide of 1 moves the yoke 3/64 block along +z; a value of 0 leaves it in place.
        yoke.translate(0F, 0F, (float) f.yokeSlide * YOKE_SLIDE);
        yoke.translate(YOKE_X, YOKE_Y, YOKE_Z);
        // The roll is negated before the rotation about the south axis.
        yoke.rotateDegrees((float) -f.yokeRoll, Direction.SOUTH);
        yoke.translate(-YOKE_X, -YOKE_Y, -YOKE_Z);
        yoke.light(light).renderInto(ms, solid);

        double heading = att[0];
        needle(ModPartialModels.AERIAL_NEEDLE_ASI, bs, true, ASI_X, ASI_Y, ASI_Z, f.asi, backdrop, ms, solid);
        needle(ModPartialModels.AERIAL_NEEDLE_ALT, bs, true, ALT_X, ALT_Y, ALT_Z, f.alt, backdrop, ms, solid);
        if (f.altBugShown)
            needle(ModPartialModels.AERIAL_BUG_ALT, bs, true, ALT_X, ALT_Y, ALT_Z, f.altBug, backdrop, ms, solid);
        needle(ModPartialModels.AERIAL_NEEDLE_TURN, bs, false, TURN_X, TURN_Y, TURN_Z, f.turn, backdrop, ms, solid);
        // The heading card turns against the craft's heading; the bug marks the held heading on it.
        needle(ModPartialModels.AERIAL_NEEDLE_HDG, bs, false, HDG_X, HDG_Y, HDG_Z, -heading, backdrop, ms, solid);
        // A NaN or infinite held heading hides the bug. For example, held 90 and heading 30 puts
        // the bug at 60 degrees on a card that is itself turned to -30.
        if (Double.isFinite(f.heldHeading))
            needle(ModPartialModels.AERIAL_BUG_HDG, bs, false, HDG_X, HDG_Y, HDG_Z, f.heldHeading - heading,
                    backdrop, ms, solid);
        needle(ModPartialModels.AERIAL_NEEDLE_VSI, bs, false, VSI_X, VSI_Y, VSI_Z, f.vsi, backdrop, ms, solid);
        // att[1] and att[2] are pitch and roll from attitude.
        horizon(bs, att[1], att[2], backdrop, ms, solid);
        // The symbol sits fixed on the upper panel and takes no rotation of its own.
        onUpper(CachedBuffers.partial(ModPartialModels.AERIAL_SYMBOL, bs)).light(backdrop).renderInto(ms, solid);
        // Each station draws its own caution lamp on the upper panel.
        glow(modelOf(AerialCockpitMotion.Lamp.CAUTION), true, f.shown(AerialCockpitMotion.Lamp.CAUTION), bs, ms, solid);
    }

    /**
     * Heading, pitch and roll for the gauges: from the craft's orientation when available, otherwise from the
     * cockpit state, otherwise level at the block's facing.
     */
    private static double[] attitude(AerialBE be, Direction facing, float partialTick, AerialCockpitMotion.Frame f) {
        // The craft is an opaque object; only SableBridge reads it.
        Object craft = be.cockpitCraft();
        Quaterniond q = craft == null ? null : SableBridge.renderOrientation(craft, partialTick);
        // The orientation is used only when x and w are finite; otherwise the code falls through
        // to the stored cockpit state.
        if (q != null && Double.isFinite(q.x) && Double.isFinite(q.w))
            return AerialCockpitMotion.attitude(q.x, q.y, q.z, q.w, facing.getStepX(), facing.getStepZ());
        AerialCockpitState holder = be.cockpitState();
        // Stored heading, pitch and roll are trusted only while the state is live and aboard a
        // craft.
        if (holder.live() && holder.onCraft())
            return new double[] { f.heading, f.pitch, f.roll };
        // With no craft data the gauges read level, at the heading of the block's own facing.
        return new double[] { AerialCockpitMotion.facingHeading(facing.getStepX(), facing.getStepZ()), 0, 0 };
    }

    /**
     * Draws the attitude indicator's earth as scaled strips, shifted by pitch and rotated by roll.
     */
    private static void horizon(BlockState bs, double pitch, double roll, int light, PoseStack ms, VertexConsumer solid) {
        // earthStrips returns strip edges in pixels around the indicator centre.
        double seam = AerialCockpitMotion.horizonDrop(pitch);
        double[] bands = AerialCockpitMotion.earthStrips(seam, EARTH_R * 16F, 2F / 16F);
        // Each strip is four values: x0, y0, x1, y1 in pixels.
        for (int i = 0; i + 3 < bands.length; i += 4) {
            // Vertices are moved to the attitude pivot and scaled by the strip's pixel size there.
            // They are then offset to the strip's x centre and top edge, converted to blocks by
            // dividing by 16, and finally rolled. For example, x0=-3 and x1=3 give an x offset of
            // 0 and a width of 6.
            float w = (float) (bands[i + 2] - bands[i]);
            float h = (float) (bands[i + 3] - bands[i + 1]);
            onUpper(CachedBuffers.partial(ModPartialModels.AERIAL_HORIZON_STRIP, bs))
                    .translate(ATT_X, ATT_Y, ATT_Z).rotateDegrees((float) roll, Direction.SOUTH)
                    .translate((float) (bands[i] + bands[i + 2]) / 32F, (float) bands[i + 3] / 16F, 0F)
                    .scale(w, h, 1F)
                    .translate(-ATT_X, -ATT_Y, -ATT_Z)
                    .light(light).renderInto(ms, solid);
        }
    }

    /**
     * The reading is negated before the turn about the south axis. The upper flag picks which
     * panel tilt wraps the turn.
     */
    private static void needle(PartialModel model, BlockState bs, boolean upper, float x, float y, float z,
            double degrees, int light, PoseStack ms, VertexConsumer solid) {
        SuperByteBuffer buf = CachedBuffers.partial(model, bs);
        (upper ? onUpper(buf) : onLower(buf))
                .translate(x, y, z)
                .rotateDegrees((float) -degrees, Direction.SOUTH)
                .translate(-x, -y, -z)
                .light(light).renderInto(ms, solid);
    }

    /**
     * The lever swings by -angle degrees about an east-pointing axis through (x, LEVER_Y,
     * LEVER_Z).
     */
    private static void lever(PartialModel model, BlockState bs, float x, float angle, int light, PoseStack ms,
            VertexConsumer solid) {
        CachedBuffers.partial(model, bs)
                .translate(x, LEVER_Y, LEVER_Z)
                .rotateDegrees(-angle, Direction.EAST)
                .translate(-x, -LEVER_Y, -LEVER_Z)
                .light(light).renderInto(ms, solid);
    }

    /**
     * Modifies and returns the same buffer. It must be called before a part's own transforms so
     * that the tilt wraps them.
     */
    private static SuperByteBuffer onUpper(SuperByteBuffer buf) {
        return buf.translate(0.5F, UPPER_Y, UPPER_Z)
                .rotateDegrees(UPPER_ANGLE, Direction.EAST)
                .translate(-0.5F, -UPPER_Y, -UPPER_Z);
    }

    /**
     * The same as onUpper, using the lower panel's pivot and angle.
     */
    private static SuperByteBuffer onLower(SuperByteBuffer buf) {
        return buf.translate(0.5F, LOWER_Y, LOWER_Z)
                .rotateDegrees(LOWER_ANGLE, Direction.EAST)
                .translate(-0.5F, -LOWER_Y, -LOWER_Z);
    }

    /**
     * A lamp showing 0.004 or less is skipped. Values above 1 clamp to 255, and 0.5 gives a grey
     * tint of 128. Full-bright light with diffuse shading off means the colour alone sets the
     * brightness.
     */
    private static void glow(PartialModel model, boolean upper, double shown, BlockState bs, PoseStack ms,
            VertexConsumer solid) {
        if (shown <= 0.004) return;
        int level = Math.round((float) Math.min(1D, shown) * 255F);
        SuperByteBuffer buf = CachedBuffers.partial(model, bs);
        if (upper) onUpper(buf);
        buf.disableDiffuse().light(LightTexture.FULL_BRIGHT).color(level, level, level, 255).renderInto(ms, solid);
    }

    private static void lume(double lights, boolean deck, PoseStack ms, MultiBufferSource buffers) {
        // Lights at 0.5 give alpha 128 and colour 0x80FFFFFF. Anything that rounds to 2 or less,
        // meaning lights below about 0.0098, skips both quads.
        int a = Math.round((float) Math.min(1D, lights) * 255F);
        if (a <= 2) return;
        int color = a << 24 | 0xFFFFFF;

        float px = 1F / 16F;
        float x1 = deck ? DECK_PANEL_X1 : PANEL_X1;

        ms.pushPose();
        // The same tilt as onUpper, but applied to the pose stack, because these quads are written
        // directly rather than through a SuperByteBuffer.
        ms.translate(0.5F, UPPER_Y, UPPER_Z);
        ms.mulPose(Axis.XP.rotationDegrees(UPPER_ANGLE));
        ms.translate(-0.5F, -UPPER_Y, -UPPER_Z);
        // Each quad runs upward from the pivot height and sits LUME_Z pixels in front of the
        // pivot's z, so it stays just above the panel face after the tilt.
        panelQuad(buffers.getBuffer(RenderType.entityTranslucentEmissive(deck ? LUME_UPPER_DECK : LUME_UPPER)),
                ms.last(), PANEL_X0 * px, x1 * px,
                UPPER_Y, UPPER_Y + UPPER_H * px, UPPER_Z + LUME_Z * px, color);
        ms.popPose();

        ms.pushPose();
        ms.translate(0.5F, LOWER_Y, LOWER_Z);
        ms.mulPose(Axis.XP.rotationDegrees(LOWER_ANGLE));
        ms.translate(-0.5F, -LOWER_Y, -LOWER_Z);
        panelQuad(buffers.getBuffer(RenderType.entityTranslucentEmissive(deck ? LUME_LOWER_DECK : LUME_LOWER)),
                ms.last(), PANEL_X0 * px, x1 * px,
                LOWER_Y, LOWER_Y + LOWER_H * px, LOWER_Z + LUME_Z * px, color);
        ms.popPose();
    }

    /**
     * Only lamps bright enough to show a halo are drawn; the halo buffer is fetched only when one is.
     */
    private static void halos(AerialCockpitMotion.Frame f, boolean deck, PoseStack ms, MultiBufferSource buffers) {
        // The halo buffer is fetched only once a lamp passes the alpha threshold, so unlit frames
        // request no halo buffer.
        VertexConsumer cards = null;
        for (AerialCockpitMotion.Lamp lamp : AerialCockpitMotion.Lamp.values()) {
            int a = AerialCockpitMotion.haloAlpha(f.shown(lamp));
            if (a <= 2) continue;
            if (cards == null) cards = buffers.getBuffer(RenderType.entityTranslucentEmissive(HALO_CARD));
            // The caution halo follows each station, at x offset 0 and, on the deck, at
            // DECK_FIRST_OFFICER as well; every other halo gets one card.
            if (lamp == AerialCockpitMotion.Lamp.CAUTION) {
                halo(cards, ms, lamp, a, 0F);
                if (deck) halo(cards, ms, lamp, a, DECK_FIRST_OFFICER);
            } else halo(cards, ms, lamp, a, deck ? DECK_CENTRE : 0F);
        }
    }

    /**
     * seat is an x offset in blocks. h holds the lamp's HALO row in pixels, and h[5] flags the
     * upper panel.
     */
    private static void halo(VertexConsumer buf, PoseStack ms, AerialCockpitMotion.Lamp lamp, int a, float seat) {
        float px = 1F / 16F;
        float[] h = HALO[lamp.ordinal()];

        ms.pushPose();
        ms.translate(seat, 0F, 0F);
        // Lamps on the upper panel take its tilt.
        if (h[5] > 0.5F) {
            ms.translate(0.5F, UPPER_Y, UPPER_Z);
            ms.mulPose(Axis.XP.rotationDegrees(UPPER_ANGLE));
            ms.translate(-0.5F, -UPPER_Y, -UPPER_Z);
        }

        int argb = a << 24 | HALO_RGB[lamp.ordinal()];
        // For lamp 0, rx = 0.75 + 1.5 = 2.25 and ry = 2.0, so its card spans x -0.5 to 4.0 pixels,
        // which is -0.03125 to 0.25 blocks.
        float rx = h[3] + HALO_REACH;
        float ry = h[4] + HALO_REACH;
        panelQuad(buf, ms.last(), (h[0] - rx) * px, (h[0] + rx) * px,
                (h[1] - ry) * px, (h[1] + ry) * px, h[2] * px, argb);
        ms.popPose();
    }

    /**
     * The corners run (x0,y0), (x1,y0), (x1,y1), (x0,y1), which is counter-clockwise seen from +z.
     * v is 1 at y0, so the texture's top lands at y1.
     */
    private static void panelQuad(VertexConsumer buf, com.mojang.blaze3d.vertex.PoseStack.Pose m,
                                  float x0, float x1, float y0, float y1, float z, int argb) {
        corner(buf, m, x0, y0, z, 0F, 1F, argb);
        corner(buf, m, x1, y0, z, 1F, 1F, argb);
        corner(buf, m, x1, y1, z, 1F, 0F, argb);
        corner(buf, m, x0, y1, z, 0F, 0F, argb);
    }

    /**
     * Each corner takes full-bright light, no overlay and a +z normal transformed by the pose, so
     * the quads ignore world light.
     */
    private static void corner(VertexConsumer v, com.mojang.blaze3d.vertex.PoseStack.Pose m,
                               float x, float y, float z, float tx, float ty, int argb) {
        v.addVertex(m, x, y, z)
                .setColor(argb)
                .setUv(tx, ty)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.pack(15, 15))
                .setNormal(m, 0F, 0F, 1F);
    }

    /**
     * The switch covers every Lamp constant, so a new constant will not compile until it is mapped
     * here; HALO and HALO_RGB also need a row for it.
     */
    private static PartialModel modelOf(AerialCockpitMotion.Lamp lamp) {
        return switch (lamp) {
            case CAUTION -> ModPartialModels.AERIAL_LAMP_CAUTION;
            case HELM -> ModPartialModels.AERIAL_LAMP_HELM;
            case ANCHOR_ARMED -> ModPartialModels.AERIAL_LAMP_ANCHOR_ARMED;
            case ANCHOR_ENGAGED -> ModPartialModels.AERIAL_LAMP_ANCHOR_ENGAGED;
            case KEEP_ARMED -> ModPartialModels.AERIAL_LAMP_KEEP_ARMED;
            case KEEP_ENGAGED -> ModPartialModels.AERIAL_LAMP_KEEP_ENGAGED;
            case GOTO_ARMED -> ModPartialModels.AERIAL_LAMP_GOTO_ARMED;
            case GOTO_ENGAGED -> ModPartialModels.AERIAL_LAMP_GOTO_ENGAGED;
            case MOORED -> ModPartialModels.AERIAL_LAMP_MOORED;
        };
    }

    /**
     * Turns the models, which are authored facing north, to the block's facing about the block centre.
     */
    private static void applyFacing(PoseStack ms, Direction facing) {
        // Facing east gives a turn of -90 degrees about Y through the block centre. North, and any
        // value not listed, leaves the stack untouched.
        float yaw = switch (facing) {
            case EAST -> 90F;
            case SOUTH -> 180F;
            case WEST -> 270F;
            default -> 0F;
        };
        if (yaw == 0F) return;
        ms.translate(0.5F, 0.5F, 0.5F);
        ms.mulPose(Axis.YP.rotationDegrees(-yaw));
        ms.translate(-0.5F, -0.5F, -0.5F);
    }

    @Override
    public AABB getRenderBoundingBox(AerialBE be) {
        // For a deck facing north the clockwise side is east, so the box spans pos and pos.east().
        // The 0.125 inflation adds margin on every side.
        BlockPos pos = be.getBlockPos();
        AABB box = new AABB(pos);
        BlockState bs = be.getBlockState();
        // The flight deck spans its own block and the one clockwise of its facing.
        if (bs.getBlock() instanceof AerialDeckBlock && bs.hasProperty(HorizontalDirectionalBlock.FACING)) {
            box = box.minmax(new AABB(pos.relative(bs.getValue(HorizontalDirectionalBlock.FACING).getClockWise())));
        }
        return box.inflate(0.125);
    }

    /**
     * Returning false lets the bounding box above decide culling.
     */
    @Override
    public boolean shouldRenderOffScreen(AerialBE be) {
        return false;
    }

    /**
     * Passes 64 to the configuration's cap, so the effective distance depends on that setting.
     */
    public int getViewDistance() {
        return ModConfiguration.cappedViewDistance(64);
    }
}
