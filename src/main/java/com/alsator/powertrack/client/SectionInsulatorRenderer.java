/*
 * Renders the section insulator's two lamps from each lamp's held colour and interpolated glow. It
 * reuses TrackFeederRenderer's face(), glowing() and GLOW_VISIBLE threshold, so both blocks' lamps
 * turn and brighten the same way.
 */
package com.alsator.powertrack.client;

import com.alsator.powertrack.SectionInsulatorBE;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Draws the section insulator's two lamps over its block model.
 */
public class SectionInsulatorRenderer extends SafeBlockEntityRenderer<SectionInsulatorBE> {

    public SectionInsulatorRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    protected void renderSafe(SectionInsulatorBE be, float partialTicks, PoseStack ms,
                              MultiBufferSource buffer, int light, int overlay) {
        BlockState blockState = be.getBlockState();
        VertexConsumer vc = buffer.getBuffer(RenderType.cutoutMipped());

        // The index runs over the two lamps and is used to read lampColour, lampGlow and LAMP_X
        // for each one.
        for (int i = 0; i < 2; i++) {
            int held = be.lampColour(i);
            float glow = be.lampGlow(i, partialTicks);
            // Colour 2 is green, 3 is amber; anything else is dark.
            PartialModel model = held == 2 ? PowerTrackPartials.INSULATOR_LAMP_GREEN
                    : held == 3 ? PowerTrackPartials.INSULATOR_LAMP_AMBER : null;
            // Dark or nearly faded lamps draw nothing.
            if (model == null || glow <= TrackFeederRenderer.GLOW_VISIBLE) {
                continue;
            }

            SuperByteBuffer lamp = CachedBuffers.partial(model, blockState);
            // Facing is applied before the shift, so the sideways offset follows the block's
            // turned orientation rather than world X.
            TrackFeederRenderer.face(lamp, be.facing());
            // Shift from the first lamp's position to this lamp's.
            lamp.translate((float) ((SectionInsulatorBE.LAMP_X[i] - SectionInsulatorBE.LAMP_X[0]) / 16.0), 0, 0);
            TrackFeederRenderer.glowing(lamp, glow, light)
                    .renderInto(ms, vc);
        }
    }

}
