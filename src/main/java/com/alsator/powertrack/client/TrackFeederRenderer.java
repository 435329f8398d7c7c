/*
 * Draws the track feeder's meter needle, turned about its pivot by the block entity's needle
 * fraction times FULL_SCALE_DEG. It also draws a green or amber lamp when the lamp is lit and its
 * glow is above GLOW_VISIBLE. The helpers face(), glowing() and yRot() are package-visible and
 * shared with SectionInsulatorRenderer.
 */
package com.alsator.powertrack.client;

import com.alsator.blockentity.TrackFeederBE;
import com.alsator.powertrack.core.FeederMeter;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Draws the track feeder's moving meter needle and its lamp over the block model.
 */
public class TrackFeederRenderer extends SafeBlockEntityRenderer<TrackFeederBE> {

    /** The needle's pivot, in the block's own pixels. */
    public static final float[] NEEDLE_PIVOT = FeederMeter.NEEDLE_PIVOT;

    /** Needle rotation, in degrees, at full scale. */
    public static final float FULL_SCALE_DEG = 40f;

    /** The glow above which a lamp is drawn at all. */
    static final float GLOW_VISIBLE = 0.04f;

    public TrackFeederRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    protected void renderSafe(TrackFeederBE be, float partialTicks, PoseStack ms, MultiBufferSource buffer,
                              int light, int overlay) {
        BlockState blockState = be.getBlockState();
        Direction facing = be.facing();
        VertexConsumer vc = buffer.getBuffer(RenderType.cutoutMipped());

        SuperByteBuffer needle = CachedBuffers.partial(PowerTrackPartials.FEEDER_NEEDLE, blockState);
        face(needle, facing);
        // Moving to the pivot, rotating, then moving back makes the needle turn about the pivot
        // instead of the model origin; pivot pixels are divided by 16 to get block units. A needle
        // value of 0.5 gives 20 degrees.
        needle.translate(NEEDLE_PIVOT[0] / 16, NEEDLE_PIVOT[1] / 16, NEEDLE_PIVOT[2] / 16)
                .rotateZDegrees(FULL_SCALE_DEG * be.needle(partialTicks))
                .translate(-NEEDLE_PIVOT[0] / 16, -NEEDLE_PIVOT[1] / 16, -NEEDLE_PIVOT[2] / 16);
        // The needle keeps the block's own light, unlike the lamps, which are lifted by their
        // glow.
        needle.light(light)
                .renderInto(ms, vc);

        // Lamp state: 0 is dark, positive is green, negative is amber.
        int lampState = be.lamp();
        float glow = be.lampGlow(partialTicks);
        // A dark lamp (0), or a glow at or below 0.04, draws no lamp model at all.
        if (lampState != 0 && glow > GLOW_VISIBLE) {
            PartialModel lampModel = lampState > 0 ? PowerTrackPartials.FEEDER_LAMP_GREEN
                    : PowerTrackPartials.FEEDER_LAMP_AMBER;
            SuperByteBuffer lamp = CachedBuffers.partial(lampModel, blockState);
            face(lamp, facing);
            glowing(lamp, glow, light)
                    .renderInto(ms, vc);
        }
    }

    /** Tints the buffer brighter with the glow and raises both block and sky
     * light to at least the glow's level. */
    static SuperByteBuffer glowing(SuperByteBuffer buffer, float glow, int light) {
        // The glow is clamped to 0–1. A glow of 0.5 gives a tint of round(255 × 0.65) = 166 and a
        // light lift of round(7.5) = 8. A glow of 0 gives a tint of 77 and no lift.
        float g = Math.max(0f, Math.min(1f, glow));
        int wp = Math.round(255f * (0.3f + 0.7f * g));
        int lift = Math.round(15f * g);
        return buffer.color(wp, wp, wp, 255)
                .light(LightTexture.pack(Math.max(LightTexture.block(light), lift), Math.max(LightTexture.sky(light), lift)));
    }

    /**
     * Turn the partial about the block's centre to face the given direction.
     */
    static void face(SuperByteBuffer buffer, Direction facing) {
        // Centring before the rotation turns the model about the middle of the block rather than
        // its corner; the angle is negated, so EAST turns by -90 degrees.
        buffer.center().rotateYDegrees(-yRot(facing)).uncenter();
    }

    static float yRot(Direction facing) {
        // NORTH, UP and DOWN all fall to the default, so they draw the model unrotated.
        return switch (facing) {
            case SOUTH -> 180;
            case WEST -> 270;
            case EAST -> 90;
            default -> 0;
        };
    }

}
