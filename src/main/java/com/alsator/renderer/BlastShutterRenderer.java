/*
 * Animates a blast or window shutter block entity while it opens or closes, placing each leaf's
 * slat models at heights interpolated between a stow height and a deployed height. render eases
 * the block entity's progress and samples the light of every block in the column. It then orients
 * the pose to the block's facing and mount inset and draws each lower and upper slat pair through
 * drawSlat. The static height helpers work in local pixels (1/16 block), measured up from the
 * column's base. The render bounding box covers the whole column.
 */
package com.alsator.renderer;

import com.alsator.ModConfiguration;
import com.alsator.block.BlastShutterBlock;
import com.alsator.block.DoorEase;
import com.alsator.block.ShutterTier;
import com.alsator.blockentity.BlastShutterBE;
import com.alsator.client.ModPartialModels;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Renders the slatted shutter of one {@link ShutterTier} as a vertical door
 * spanning {@link BlastShutterBE#columnHeight()} blocks, driven by the block
 * entity's {@linkplain BlastShutterBE#progress(float) progress}.
 *
 * <p>The shutter has two leaves: the lower leaf's slats move from a low stow
 * height up into a stack from the bottom, the upper leaf's slats from the top
 * of the column down into a stack from the top. Progress is eased on
 * {@link DoorEase#SERVO}, and each slat takes the light of the column block it
 * sits in.
 */
@OnlyIn(Dist.CLIENT)
public class BlastShutterRenderer implements BlockEntityRenderer<BlastShutterBE> {

    /**
     * One pixel in block units (1/16); local pixel heights are multiplied by this before
     * translating.
     */
    private static final float PX = 0.0625f;

    /**
     * The context is unused; slat models are fetched as partial models at draw time.
     */
    public BlastShutterRenderer(BlockEntityRendererProvider.Context context) {}

    /**
     * Slats in each leaf for {@code columnHeight} stacked blocks: half of the
     * column's height less 8 px, in 2 px slats.
     */
    public static int slatsPerLeaf(int columnHeight) {
        // For a two-block column this is (32 - 8) / 2 / 2 = 6 slats; for three blocks it is (48 -
        // 8) / 4 = 10.
        return Math.round((16f * columnHeight - 8f) / 2f / 2f);
    }

    /** Local pixel height of a lower-leaf slat when deployed, stacking up from the bottom. */
    public static float lowerDeployed(int slat)        { return 4f + 2f * slat; }
    /** Local pixel height of the lower leaf's slats when stowed. */
    public static float lowerStow()                    { return 2f; }
    /** Local pixel height of an upper-leaf slat when deployed, stacking down from the top. */
    public static float upperDeployed(int slat, int columnHeight) {
        // With columnHeight 2, upper slat 0 sits at 26 and slat 5 at 16; lower slat 5 sits at 14
        // and its 2 px height reaches 16, so the leaves meet at the column's middle.
        return 16f * columnHeight - 4f - 2f * (slat + 1);
    }
    /** Local pixel height of the upper leaf's slats when stowed. */
    public static float upperStow(int columnHeight)    { return 16f * columnHeight - 4f; }

    @Override
    public void render(BlastShutterBE be, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight, int packedOverlay) {
        BlockState state = be.getBlockState();
        // Skips rendering unless the current block state is a shutter, because its FACING, SEALED
        // and MOUNT properties are read below.
        if (!(state.getBlock() instanceof BlastShutterBlock)) return;
        // Nothing to animate once the BE has settled on the state the block already shows.
        if (be.settled() && be.isSealed() == (boolean) state.getValue(BlastShutterBlock.SEALED)) return;

        float progress = be.progress(partialTick);
        // The eased value is clamped so that any overshoot in the curve cannot push slats past
        // their deployed or stowed heights.
        float e = Mth.clamp(DoorEase.SERVO.curve(progress, !be.isSealed()), 0f, 1f);
        // At zero ease every slat would sit at its stow height, and nothing is drawn.
        if (e <= 0f) return;

        // A floor of 2 keeps the light array and the slat formulas valid when the block entity
        // reports a shorter column.
        int columnHeight = Math.max(2, be.columnHeight());
        int slats = slatsPerLeaf(columnHeight);

        PartialModel slatModel = be.tier() == ShutterTier.BLAST
                ? ModPartialModels.BLAST_SHUTTER_SLAT
                : ModPartialModels.WINDOW_SHUTTER_SLAT;

        // Sample light once per column block; each slat uses the row it sits in.
        Direction facing = state.getValue(BlastShutterBlock.FACING);
        BlockPos base = be.getBlockPos();
        // Light is sampled once per column block, not once per slat; row() maps each slat height
        // to its entry.
        int[] lightRows = new int[columnHeight];
        for (int i = 0; i < columnHeight; i++) {
            lightRows[i] = lightAt(be, base.above(i), packedLight);
        }

        // Pushing a pose keeps the facing rotation and inset off the caller's stack; the push is
        // matched by the pop after the slat loop.
        poseStack.pushPose();
        orient(poseStack, facing);
        float inset = state.getValue(BlastShutterBlock.MOUNT).depth();
        // This translate comes after orient, so the inset moves along the rotated local z axis,
        // not world z.
        if (inset != 0f) poseStack.translate(0f, 0f, inset * PX);

        float lowerStow = lowerStow();
        float upperStow = upperStow(columnHeight);
        for (int i = 0; i < slats; i++) {
            // Both leaves share the eased fraction e, so e = 0.5 puts lower slat 0 halfway from 2
            // to 4 px, at 3.
            float lowerY = Mth.lerp(e, lowerStow, lowerDeployed(i));
            drawSlat(poseStack, buffer, state, slatModel, lowerY, lightRows[row(lowerY, columnHeight)]);
            float upperY = Mth.lerp(e, upperStow, upperDeployed(i, columnHeight));
            drawSlat(poseStack, buffer, state, slatModel, upperY, lightRows[row(upperY, columnHeight)]);
        }
        poseStack.popPose();
    }

    /** The column block containing local pixel height {@code y}, clamped to the column. */
    private static int row(float y, int columnHeight) {
        // Casting truncates pixels to blocks: y = 26 gives 1.625, which is row 1. The clamp keeps
        // every height inside the light array.
        return Mth.clamp((int) (y * PX), 0, columnHeight - 1);
    }

    /** The light at {@code pos} from the BE's level, or {@code fallback} when it has no level. */
    private static int lightAt(BlastShutterBE be, BlockPos pos, int fallback) {
        var level = be.getLevel();
        // LevelRenderer.getLightColor returns the packed block and sky light that the model's
        // light() takes.
        return level == null ? fallback : LevelRenderer.getLightColor(level, pos);
    }

    /** Draw one slat at local pixel height {@code y}. */
    private static void drawSlat(PoseStack pose, MultiBufferSource buffer, BlockState state,
                                 PartialModel model, float y, int light) {
        // Pushing a pose for each slat keeps its vertical translation from building up across the
        // loop.
        pose.pushPose();
        pose.translate(0f, y * PX, 0f);
        CachedBuffers.partial(model, state)
                .light(light)
                .renderInto(pose, buffer.getBuffer(RenderType.cutoutMipped()));
        pose.popPose();
    }

    /** Rotate the model about the block centre to match {@code facing}. */
    private static void orient(PoseStack pose, Direction facing) {
        // Rotating about the block centre needs this translate, rotate, translate sequence;
        // rotating first would swing the model out of its block.
        pose.translate(0.5, 0.5, 0.5);
        switch (facing) {
            case SOUTH -> pose.mulPose(Axis.YP.rotationDegrees(180f));
            case WEST -> pose.mulPose(Axis.YP.rotationDegrees(90f));
            case EAST -> pose.mulPose(Axis.YP.rotationDegrees(270f));
            // NORTH and any vertical facing keep the model's own orientation.
            default -> { }
        }
        pose.translate(-0.5, -0.5, -0.5);
    }

    @Override
    public AABB getRenderBoundingBox(BlastShutterBE be) {
        BlockPos pos = be.getBlockPos();
        int columnHeight = Math.max(2, be.columnHeight());
        // The box spans the full column height, so the renderer is not culled while only the upper
        // blocks are in view.
        return new AABB(pos.getX(), pos.getY(), pos.getZ(),
                pos.getX() + 1.0, pos.getY() + columnHeight, pos.getZ() + 1.0);
    }

    @Override
    public boolean shouldRenderOffScreen(BlastShutterBE be) {
        return false;
    }

    @Override
    public int getViewDistance() {
        // The 64-block distance is passed through the configuration's cap.
        return ModConfiguration.cappedViewDistance(64);
    }

    /** Nominal slat count. */
    public static final int SLATS = 6;

    /** Height of one slat, in pixels (1/16 block). */
    public static final float SLAT_H = 2f;
}
