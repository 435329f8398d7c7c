/*
 * Draws an electric motor block entity in two passes: a Create half shaft spun from the block
 * entity's kinetic speed, then a cable from a facing-dependent stud to each linked block. The
 * cable pass relies on PowerConnectorRenderer for the buffer, span selection, target anchors,
 * drawing and bounds, so motor wires are drawn and culled like connector wires. Culling is off and
 * view distance is widened because spans can end far outside the block.
 */
package com.alsator.renderer;

import com.alsator.ModConfiguration;
import com.alsator.block.FeMotorBlock;
import com.alsator.blockentity.FeMotorBE;
import com.alsator.blockentity.PowerConnectorBE;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.AllPartialModels;
import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;

import net.createmod.catnip.animation.AnimationTickHolder;
import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

public class FeMotorRenderer extends KineticBlockEntityRenderer<FeMotorBE> {

    public FeMotorRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    protected void renderSafe(FeMotorBE be, float partialTick, PoseStack ms,
                              MultiBufferSource buffer, int light, int overlay) {
        BlockState state = be.getBlockState();
        // Returns early unless the current block is an IRotate, so FACING is read only from states
        // this renderer expects.
        if (!(state.getBlock() instanceof IRotate)) return;

        Direction dir = state.getValue(FeMotorBlock.FACING);
        Direction.Axis axis = dir.getAxis();

        renderShaft(be, state, dir, axis, ms, buffer, light);
        renderWires(be, ms, buffer, light);
    }

    private void renderShaft(FeMotorBE be, BlockState state, Direction dir, Direction.Axis axis,
                             PoseStack ms, MultiBufferSource buffer, int light) {
        BlockPos pos = be.getBlockPos();
        float offset = getRotationOffsetForPosition(be, pos, axis);
        // Converts rpm to degrees per tick: 360 degrees per turn over 60 seconds at 20 ticks per
        // second is 0.3, so 32 rpm gives 9.6 degrees per tick.
        float speed = be.getSpeed() * 3f / 10f;
        // Render time includes the partial tick, so the shaft turns smoothly between ticks. The
        // base-class position offset is added after the modulo, so the angle can pass 360, which
        // rotation treats like its wrapped value.
        float angle = AnimationTickHolder.getRenderTime(be.getLevel()) * speed % 360 + offset;
        float angleRad = angle / 180f * (float) Math.PI;

        SuperByteBuffer halfShaft = CachedBuffers.partialFacing(AllPartialModels.SHAFT_HALF, state, dir);
        kineticRotationTransform(halfShaft, be, axis, angleRad, light);
        halfShaft.renderInto(ms, buffer.getBuffer(RenderType.solid()));
    }

    private void renderWires(FeMotorBE be, PoseStack ms, MultiBufferSource buffer, int light) {
        if (be.links().isEmpty()) return;
        BlockPos pos = be.getBlockPos();
        VertexConsumer vc = PowerConnectorRenderer.wireBuffer(buffer);
        Matrix4f pose = ms.last().pose();
        // Computed once, since every cable from this motor starts at the same stud.
        Vec3 from = studAttachPoint(be.getBlockState());
        for (BlockPos to : be.links()) {
            if (!PowerConnectorRenderer.drawsSpan(be.getLevel(), pos, to)) continue;
            // The far anchor is local to the target block, so the block delta is added to move it
            // into this block's frame: a target three blocks east with anchor (0.5, 0.5, 0.5)
            // becomes (3.5, 0.5, 0.5).
            Vec3 t = PowerConnectorRenderer.attachPoint(be.getLevel(), to, pos);
            PowerConnectorRenderer.drawCable(vc, pose, be.getLevel(), pos, to,
                    (float) from.x, (float) from.y, (float) from.z,
                    (float) (to.getX() - pos.getX() + t.x),
                    (float) (to.getY() - pos.getY() + t.y),
                    (float) (to.getZ() - pos.getZ() + t.z), light, be.tierOf(to));
        }
    }

    // Wire anchor in block coordinates, depending on the motor's facing.
    public static Vec3 studAttachPoint(@Nullable BlockState state) {
        // Null or non-motor states get the block centre, so a stale state still yields a point.
        if (state == null || !(state.getBlock() instanceof FeMotorBlock)) return new Vec3(0.5, 0.5, 0.5);
        Direction dir = state.getValue(FeMotorBlock.FACING);
        return switch (dir) {
            case SOUTH -> new Vec3(0.1219, 0.7656, 0.6625);
            case EAST  -> new Vec3(0.6625, 0.7656, 0.8781);
            case WEST  -> new Vec3(0.3375, 0.7656, 0.1219);
            case UP    -> new Vec3(0.8781, 0.6625, 0.7656);
            case DOWN  -> new Vec3(0.8781, 0.3375, 0.2344);
            // The default arm covers NORTH, the only facing not listed.
            default    -> new Vec3(0.8781, 0.7656, 0.3375); // NORTH
        };
    }

    // Wire spans reach far past the block bounds, so never cull this renderer.
    @Override
    public boolean shouldRenderOffScreen(FeMotorBE be) {
        return true;
    }

    @Override
    public AABB getRenderBoundingBox(FeMotorBE be) {
        // see PowerConnectorRenderer.wireBounds
        return PowerConnectorRenderer.wireBounds(be.getBlockPos(), be.links());
    }

    @Override
    public int getViewDistance() {
        // Adds the wire range to a 64-block base so a cable is drawn from as far away as it can
        // reach, then clamps to the configured cap.
        return ModConfiguration.cappedViewDistance(64 + PowerConnectorBE.wireRange());
    }

}
