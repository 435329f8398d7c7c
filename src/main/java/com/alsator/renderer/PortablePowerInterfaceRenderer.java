/*
 * Draws the interface's sliding middle and top parts, once from the block entity and once for a
 * copy carried on a moving contraption. Both paths get an extension value and a mode, and pass
 * them to the shared render method with a callback that sets the light and emits into the solid
 * buffer. render picks the middle model by mode, rotates both parts to the block's facing and
 * lifts them along the rotated up axis. A null mode means the head is unlit and selects the
 * mode-less middle model.
 */
package com.alsator.renderer;

import com.alsator.blockentity.PortablePowerInterfaceBE;
import com.alsator.client.ModPartialModels;
import com.alsator.power.PortableFeTransfer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.content.contraptions.actors.psi.PortableStorageInterfaceMovement;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;
import com.simibubi.create.content.contraptions.render.ContraptionMatrices;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;
import com.simibubi.create.foundation.virtualWorld.VirtualRenderWorld;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import java.util.function.Consumer;

import net.createmod.catnip.animation.AnimationTickHolder;
import net.createmod.catnip.animation.LerpedFloat;
import net.createmod.catnip.math.AngleHelper;
import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Renders the portable power interface's sliding middle and top parts, both as a
 * block entity and on moving contraptions.
 */
public class PortablePowerInterfaceRenderer extends SafeBlockEntityRenderer<PortablePowerInterfaceBE> {

    public PortablePowerInterfaceRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    protected void renderSafe(PortablePowerInterfaceBE be, float partialTick, PoseStack ps,
                              MultiBufferSource buf, int light, int overlay) {
        BlockState state = be.getBlockState();
        // The extension is interpolated with the partial tick; render treats it as a lift in
        // blocks for the top part.
        float progress = be.extension(partialTick);
        VertexConsumer solid = buf.getBuffer(RenderType.solid());
        // The mode is passed only while the head is lit; otherwise null selects the unlit middle
        // model.
        PortableFeTransfer.Mode mode = be.headLit() ? be.mode() : null;
        // No PoseStack is passed to render here; the block's pose is applied when the callback
        // calls renderInto.
        render(state, mode, progress, null, sbb -> sbb.light(light).renderInto(ps, solid));
    }

    public static void renderInContraption(MovementContext context, VirtualRenderWorld renderWorld,
                                           ContraptionMatrices matrices, MultiBufferSource buf) {
        BlockState state = context.state;
        VertexConsumer solid = buf.getBuffer(RenderType.solid());

        LerpedFloat animation = PortableStorageInterfaceMovement.getAnimation(context);
        // The shared storage-interface animation supplies the slide value, so this part moves in
        // step with the interface behaviour.
        float value = animation.getValue(AnimationTickHolder.getPartialTicks());

        // The mode is looked up only once the animation has settled with some extension, so the
        // middle model stays unlit while the parts are sliding or retracted. The contraption's
        // model matrix is applied inside render, and the view-projection matrix at draw time.
        render(state, animation.settled() && value > 0 ? modeOfTarget(context) : null, value, matrices.getModel(),
                sbb -> sbb.light(LevelRenderer.getLightColor(renderWorld, context.localPos))
                        .useLevelLight(context.world, matrices.getWorld())
                        .renderInto(matrices.getViewProjection(), solid));
    }

    /**
     * Mode of the interface the contraption is working with; defaults to CHARGE
     * when it cannot be resolved.
     */
    private static PortableFeTransfer.Mode modeOfTarget(MovementContext context) {
        // Without a world or a stored WorkingPos, CHARGE is the answer.
        if (context.world == null || !context.data.contains("WorkingPos")) return PortableFeTransfer.Mode.CHARGE;
        BlockPos target = NbtUtils.readBlockPos(context.data, "WorkingPos").orElse(null);
        // The mode is read from the block entity at WorkingPos only when that entity is a
        // PortablePowerInterfaceBE; any other case falls through to CHARGE.
        if (target != null && context.world.getBlockEntity(target) instanceof PortablePowerInterfaceBE pbe)
            return pbe.mode();
        return PortableFeTransfer.Mode.CHARGE;
    }

    /** Draws the middle and top parts, slid out by {@code progress}. */
    private static void render(BlockState state, PortableFeTransfer.Mode mode, float progress,
                               PoseStack ps, Consumer<SuperByteBuffer> draw) {
        SuperByteBuffer mid = CachedBuffers.partial(middleFor(mode), state);
        SuperByteBuffer top = CachedBuffers.partial(ModPartialModels.PORTABLE_POWER_INTERFACE_TOP, state);
        if (ps != null) {
            mid.transform(ps);
            top.transform(ps);
        }

        // A state without FACING is drawn as if it faced UP.
        Direction facing = state.hasProperty(BlockStateProperties.FACING) ? state.getValue(BlockStateProperties.FACING) : Direction.UP;
        rotateToFacing(mid, facing);
        rotateToFacing(top, facing);
        // The translation is applied after the rotation, so it moves along the facing. The middle
        // part starts 6 px out and travels half as far as the top: at progress 1 it sits at 0.875
        // with the top at 1, and at progress 0 it sits at 0.375 with the top at 0.
        mid.translate(0, progress * 0.5f + 6f / 16, 0);
        top.translate(0, progress, 0);

        draw.accept(mid);
        draw.accept(top);
    }

    private static PartialModel middleFor(PortableFeTransfer.Mode mode) {
        // Unlit head: use the mode-less model.
        if (mode == null) return ModPartialModels.PORTABLE_POWER_INTERFACE_MIDDLE;
        return mode == PortableFeTransfer.Mode.DRAW
                ? ModPartialModels.PORTABLE_POWER_INTERFACE_MIDDLE_DRAW
                : ModPartialModels.PORTABLE_POWER_INTERFACE_MIDDLE_CHARGE;
    }

    private static void rotateToFacing(SuperByteBuffer instance, Direction facing) {
        // The part is turned about the block centre: first by the horizontal angle of the facing,
        // then by X 0 for UP, 180 for DOWN and 90 for a horizontal facing.
        instance.center()
                .rotateYDegrees(AngleHelper.horizontalAngle(facing))
                .rotateXDegrees(facing == Direction.UP ? 0 : facing == Direction.DOWN ? 180 : 90)
                .uncenter();
    }
}
