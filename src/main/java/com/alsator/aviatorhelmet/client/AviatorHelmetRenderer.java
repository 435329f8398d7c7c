/*
 * Draws the helmet block entity as two cached partial models, a strap and a pair of goggles, in
 * the solid render type with the block's light. Both models are turned to the block's horizontal
 * facing and swung about one shared hinge by the angle that GoggleView.pose returns. The goggles
 * are also pushed along their local Z by the second pose value, which is in sixteenths of a block.
 * Nothing is drawn while the block entity has no level.
 */
package com.alsator.aviatorhelmet.client;

import com.alsator.aviatorhelmet.AviatorHelmetBE;
import com.alsator.client.ModPartialModels;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;

public class AviatorHelmetRenderer extends SafeBlockEntityRenderer<AviatorHelmetBE> {

    public AviatorHelmetRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    protected void renderSafe(AviatorHelmetBE be, float partialTicks, PoseStack ms,
                              MultiBufferSource buffer, int light, int overlay) {
        // A block entity that is not in a level is skipped, so the pose lookup and the blockstate
        // read below only run for placed blocks.
        if (be.getLevel() == null) return;

        BlockState state = be.getBlockState();
        // motion[0] is the hinge angle in degrees, since it goes through Math.toRadians. motion[1]
        // is the push in pixels, since it is divided by 16.
        double[] motion = GoggleView.pose(be.goggles());
        double angle = motion[0];

        // Maps the facing to a yaw that is negated and applied about the block centre. For
        // example, a facing with toYRot 180 gives (180 + 180) % 360 = 0, and one with toYRot 0
        // gives 180.
        float yaw = (state.getValue(HorizontalDirectionalBlock.FACING).toYRot() + 180) % 360;
        VertexConsumer vc = buffer.getBuffer(RenderType.solid());
        SuperByteBuffer strapBuf = CachedBuffers.partial(ModPartialModels.AVIATOR_HELMET_STRAP, state);
        turn(strapBuf, yaw, angle).light(light).renderInto(ms, vc);

        // The goggles are turned like the strap, pushed out by the pose offset, then pivoted
        // about the same hinge as the strap.
        SuperByteBuffer gogglesBuf = CachedBuffers.partial(ModPartialModels.AVIATOR_HELMET_GOGGLES, state);
        // A push of 2 becomes -0.125 block along Z. The push is added after the yaw and before the
        // hinge, so the hinge angle does not swing it.
        gogglesBuf.center().rotate((float) Math.toRadians(-yaw), Direction.UP).uncenter().translate(0f, 0f, (float) (-motion[1] / 16.0));
        pivot(gogglesBuf, angle).light(light).renderInto(ms, vc);
    }

    /**
     * Yaws the buffer about the block centre, then swings it about the hinge, and returns the same
     * buffer so calls can chain.
     */
    private static SuperByteBuffer turn(SuperByteBuffer buffer, float yaw, double angle) {
        buffer.center().rotate((float) Math.toRadians(-yaw), Direction.UP).uncenter();
        return pivot(buffer, angle);
    }

    /**
     * The hinge line runs along X at y 9.2/16 and z 13.25/16. Translating there, rotating and
     * translating back makes the EAST rotation turn about that line rather than the block origin.
     * GoggleDraw.strapPose uses the same numbers.
     */
    private static SuperByteBuffer pivot(SuperByteBuffer buffer, double angle) {
        return buffer.translate(0f, 9.2f / 16.0f, 13.25f / 16.0f)
                .rotate((float) Math.toRadians(angle), Direction.EAST)
                .translate(0f, -9.2f / 16.0f, -13.25f / 16.0f);
    }
}
