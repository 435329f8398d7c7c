/*
 * Draws an antenna model on block entities that carry an attached range antenna, built entirely
 * from flat-colored boxes. render checks the tier and rotates the pose about the block center to
 * match the block's horizontal facing. It then hands off to renderMountedAntenna, which picks an
 * anchor point for each block entity type. drawAntenna, drawTopStatusTab and drawHangingCap
 * describe parts in 1/16-block pixel units; cuboidPx scales them to block units, and cuboid splits
 * each box into six four-vertex quads. Everything goes into one entityCutout buffer with the
 * caller's light, except the glowing emitter and lamp parts, which use FULL_BRIGHT.
 */
package com.alsator.renderer;

import com.alsator.antenna.AntennaTier;
import com.alsator.antenna.RangeAttachment;
import com.alsator.blockentity.DispatchBoardBE;
import com.alsator.blockentity.HolographicProjectorBE;
import com.alsator.blockentity.ProductionDetectorBE;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Objects;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Holds no state, so every call depends only on its arguments and the block entity's current
 * values.
 */
@OnlyIn(Dist.CLIENT)
public final class AntennaRendererHelper {
    /**
     * requireNonNull fails class initialization if the location cannot be parsed. Every vertex
     * samples this texture at UV (0,0), so a box's look comes from its vertex color.
     */
    private static final ResourceLocation BLANK_TEXTURE = Objects.requireNonNull(ResourceLocation.tryParse("create_stats:textures/special/blank.png"));
    /**
     * Converts pixel units to block units; for example, 8 pixels times PX gives 0.5 blocks.
     */
    private static final float PX = 1.0F / 16.0F;
    private static final int FULL_BRIGHT = 15728880;
    /**
     * The color constants are packed 0xRRGGBB ints, which cuboid splits into separate channels.
     */
    private static final int DARK_CASING = 2502713;
    private static final int ANDESITE_EDGE = 6252138;
    private static final int ANDESITE_CASING = 7238777;
    private static final int BRASS = 12816707;
    private static final int BRASS_LIGHT = 14727258;
    private static final int COPPER = 11823676;
    private static final int REDSTONE = 13516594;
    private static final int EMERALD = 1557580;
    private static final int OXIDIZED_TEAL = 5225894;
    private static final int TRT_CORE = 6535128;

    private AntennaRendererHelper() {
    }

    /**
     * Does nothing unless the block entity implements RangeAttachment and its tier reports an
     * attached antenna. The push and pop keep the caller's pose stack balanced.
     */
    public static void render(
            BlockEntity blockEntity,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            int packedOverlay
    ) {
        if (!(blockEntity instanceof RangeAttachment attachment)) {
            return;
        }

        AntennaTier tier = attachment.getAntennaTier();
        if (!tier.isAttached()) {
            return;
        }

        Direction facing = resolveFacing(blockEntity.getBlockState());

        poseStack.pushPose();
        // Translating to the center, rotating, then translating back makes the Y rotation pivot on
        // the block center; a plain rotation would swing the model around the block's corner and
        // out of its cell.
        poseStack.translate(0.5D, 0.5D, 0.5D);
        poseStack.mulPose(Axis.YP.rotationDegrees(yRot(facing) + facingOffset(blockEntity)));
        poseStack.translate(-0.5D, -0.5D, -0.5D);
        renderMountedAntenna(blockEntity, poseStack, buffer, tier, packedLight, packedOverlay);
        poseStack.popPose();
    }

    /**
     * Dispatch boards get an extra half turn, so a north-facing board rotates by 0 + 180 = 180
     * degrees and its antenna sits on the opposite side from other blocks.
     */
    private static float facingOffset(BlockEntity blockEntity) {
        return blockEntity instanceof DispatchBoardBE ? 180.0F : 0.0F;
    }

    /**
     * The chain of instanceof checks picks fixed pixel anchors for each type; any other
     * RangeAttachment falls through to the default anchor. All parts share one vertex consumer and
     * the pose captured before drawing.
     */
    private static void renderMountedAntenna(
            BlockEntity blockEntity,
            PoseStack poseStack,
            MultiBufferSource buffer,
            AntennaTier tier,
            int packedLight,
            int packedOverlay
    ) {
        VertexConsumer consumer = buffer.getBuffer(RenderType.entityCutout(BLANK_TEXTURE));
        int light = packedLight;
        Matrix4f pose = poseStack.last().pose();

        if (blockEntity instanceof StatsDisplayPanelBE panel) {
            // Math.max(1, ...) keeps a zero or negative size from placing the antenna below or
            // behind the first block. A panel two blocks wide and one block high gives w = 32 and
            // h = 16, so the stand sits at x = 25, y = 15.2.
            float w = Math.max(1, panel.getMultiblockWidth()) * 16.0F;
            float h = Math.max(1, panel.getMultiblockHeight()) * 16.0F;
            drawAntenna(consumer, pose, tier, w - 7.0F, h - 0.8F, 2.0F, light, packedOverlay, true);
            // The status tab sits 8 pixels left of the antenna base and 0.15 pixels above the top
            // edge, at nearly the antenna's depth.
            drawTopStatusTab(consumer, pose, tier, w - 15.0F, h + 0.15F, 2.25F, light, packedOverlay);
        } else if (blockEntity instanceof DispatchBoardBE board) {
            float w = Math.max(1, board.getMultiblockWidth()) * 16.0F;
            float h = Math.max(1, board.getMultiblockHeight()) * 16.0F;
            // Same layout as the panel, but pushed 8.4 pixels deeper along z, which the extra half
            // turn from facingOffset places on the other face.
            drawAntenna(consumer, pose, tier, w - 7.0F, h - 0.8F, 10.4F, light, packedOverlay, true);
            drawTopStatusTab(consumer, pose, tier, w - 15.0F, h + 0.15F, 10.65F, light, packedOverlay);
        } else if (blockEntity instanceof HolographicProjectorBE) {
            drawAntenna(consumer, pose, tier, 5.0F, 0.0F, 10.6F, light, packedOverlay, false);
        } else if (blockEntity instanceof ProductionDetectorBE) {
            // Production detector: antenna plus a hanging cap.
            drawAntenna(consumer, pose, tier, 8.0F, 30.8F, 3.1F, light, packedOverlay, false);
            // The cap is drawn at fixed coordinates, whatever the tier.
            drawHangingCap(consumer, pose, light, packedOverlay);
        } else {
            drawAntenna(consumer, pose, tier, 9.8F, 14.0F, 9.8F, light, packedOverlay, false);
        }
    }

    /**
     * smallerRoofUnit only swaps the stand's top plate color between ANDESITE_EDGE and BRASS; the
     * shape stays the same.
     */
    private static void drawAntenna(
            VertexConsumer consumer,
            Matrix4f pose,
            AntennaTier tier,
            float baseX,
            float baseY,
            float baseZ,
            int light,
            int packedOverlay,
            boolean smallerRoofUnit
    ) {
        // SMALL gives a 10-pixel mast and ADVANCED 11; every other tier, TRT included, gets 12.5.
        float mastHeight = tier == AntennaTier.SMALL ? 10.0F : tier == AntennaTier.ADVANCED ? 11.0F : 12.5F;
        int mast = tier == AntennaTier.SMALL ? BRASS : COPPER;
        int energy = tier == AntennaTier.SMALL ? EMERALD : tier == AntennaTier.ADVANCED ? REDSTONE : OXIDIZED_TEAL;
        int accent = smallerRoofUnit ? ANDESITE_EDGE : BRASS;

        // Recessed stand + grounding pad (all coordinates are 1/16 block units).
        cuboidPx(consumer, pose, baseX - 0.4F, baseY - 0.1F, baseZ - 0.4F, baseX + 6.4F, baseY + 0.6F, baseZ + 4.4F, DARK_CASING, light, packedOverlay);
        cuboidPx(consumer, pose, baseX + 0.0F, baseY + 0.0F, baseZ + 0.0F, baseX + 6.0F, baseY + 1.8F, baseZ + 4.0F, ANDESITE_CASING, light, packedOverlay);
        // The plate spans y + 1.6 to y + 3.4, so it overlaps the andesite block by 0.2 and the
        // lower mast starts inside it at y + 3.2.
        cuboidPx(consumer, pose, baseX + 0.6F, baseY + 1.6F, baseZ + 0.6F, baseX + 5.4F, baseY + 3.4F, baseZ + 3.4F, accent, light, packedOverlay);

        // Two mast sections separated by a dark band.
        float mastMinY = baseY + mastHeight * 0.5F;
        // The mast splits at half its height with a one-pixel band. For SMALL with baseY 0: lower
        // mast 3.2 to 5, band 5 to 6, upper mast 6 to 10.
        float bandMinY = mastMinY + 1.0F;
        cuboidPx(consumer, pose, baseX + 2.15F, baseY + 3.2F, baseZ + 1.15F, baseX + 3.85F, mastMinY, baseZ + 2.85F, mast, light, packedOverlay);
        cuboidPx(consumer, pose, baseX + 1.95F, mastMinY, baseZ + 0.95F, baseX + 4.05F, bandMinY, baseZ + 3.05F, DARK_CASING, light, packedOverlay);
        cuboidPx(consumer, pose, baseX + 2.15F, bandMinY, baseZ + 1.15F, baseX + 3.85F, baseY + mastHeight, baseZ + 2.85F, mast, light, packedOverlay);

        // Crossing rings; the second one only above the small tier.
        cuboidPx(consumer, pose, baseX - 0.5F, baseY + mastHeight - 3.4F, baseZ + 1.4F, baseX + 6.5F, baseY + mastHeight - 1.9F, baseZ + 2.6F, BRASS, light, packedOverlay);
        // The first ring is long along x and thin along z; this second ring is long along z and
        // thin along x, so together they form a cross at the same height.
        if (tier != AntennaTier.SMALL) {
            cuboidPx(consumer, pose, baseX + 2.4F, baseY + mastHeight - 3.4F, baseZ - 1.5F, baseX + 3.6F, baseY + mastHeight - 1.9F, baseZ + 5.5F, BRASS, light, packedOverlay);
        }

        // Energy collar and emitter.
        cuboidPx(consumer, pose, baseX + 1.9F, baseY + mastHeight - 0.4F, baseZ + 0.9F, baseX + 4.1F, baseY + mastHeight + 0.4F, baseZ + 3.1F, BRASS_LIGHT, light, packedOverlay);
        // The emitter uses FULL_BRIGHT instead of the block's light, so it shows at full
        // brightness even in darkness.
        cuboidPx(consumer, pose, baseX + 2.2F, baseY + mastHeight + 0.4F, baseZ + 1.2F, baseX + 3.8F, baseY + mastHeight + 1.9F, baseZ + 2.8F, energy, FULL_BRIGHT, packedOverlay);
        if (tier == AntennaTier.TRT) {
            cuboidPx(consumer, pose, baseX + 2.55F, baseY + mastHeight + 1.9F, baseZ + 1.55F, baseX + 3.45F, baseY + mastHeight + 2.8F, baseZ + 2.45F, TRT_CORE, FULL_BRIGHT, packedOverlay);
        }
    }

    /**
     * The coordinates are absolute in the detector's model space, so only the facing rotation in
     * render moves this cap. The colors are hex literals here rather than named constants.
     */
    private static void drawHangingCap(VertexConsumer consumer, Matrix4f pose, int light, int packedOverlay) {
        // Coordinates are in the production detector's local BE-model space (1/16 block units).
        cuboidPx(consumer, pose, 12.55F, 30.05F, 4.95F, 13.55F, 30.30F, 5.25F, 0x7A705C, light, packedOverlay);
        cuboidPx(consumer, pose, 13.60F, 30.05F, 5.00F, 14.60F, 30.35F, 5.20F, 0x7A705C, light, packedOverlay);
        cuboidPx(consumer, pose, 14.60F, 28.75F, 4.95F, 14.90F, 30.35F, 5.25F, 0x7A705C, light, packedOverlay);
        cuboidPx(consumer, pose, 14.60F, 27.30F, 4.20F, 15.30F, 28.70F, 5.90F, 0xC7A04A, light, packedOverlay);
        cuboidPx(consumer, pose, 15.30F, 27.70F, 4.60F, 15.50F, 28.30F, 5.50F, 0x8E6B28, light, packedOverlay);
    }

    /**
     * The lamp picks its accent color by tier, the same way drawAntenna picks its energy color. It
     * is lit with FULL_BRIGHT, while the slab and brass strip use the block's light.
     */
    private static void drawTopStatusTab(
            VertexConsumer consumer,
            Matrix4f pose,
            AntennaTier tier,
            float x,
            float y,
            float z,
            int light,
            int packedOverlay
    ) {
        int accent = tier == AntennaTier.SMALL ? EMERALD : tier == AntennaTier.ADVANCED ? REDSTONE : OXIDIZED_TEAL;
        cuboidPx(consumer, pose, x + 0.0F, y + 0.0F, z + 0.0F, x + 6.5F, y + 0.7F, z + 2.1F, ANDESITE_CASING, light, packedOverlay);
        cuboidPx(consumer, pose, x + 0.7F, y + 0.7F, z + 0.35F, x + 2.1F, y + 1.45F, z + 1.75F, accent, FULL_BRIGHT, packedOverlay);
        cuboidPx(consumer, pose, x + 2.8F, y + 0.7F, z + 0.45F, x + 5.8F, y + 1.15F, z + 1.65F, BRASS_LIGHT, light, packedOverlay);
    }

    /**
     * Scales pixel coordinates to block units before drawing; for example, x2 = 16 becomes 1.0.
     */
    private static void cuboidPx(
            VertexConsumer consumer,
            Matrix4f pose,
            float x1,
            float y1,
            float z1,
            float x2,
            float y2,
            float z2,
            int color,
            int light,
            int packedOverlay
    ) {
        cuboid(consumer, pose, x1 * PX, y1 * PX, z1 * PX, x2 * PX, y2 * PX, z2 * PX, color, light, packedOverlay);
    }

    /**
     * Checks the three facing properties in order and returns the first one present. A vertical
     * FACING value, or a block with none of these properties, falls back to NORTH, so yRot always
     * receives a horizontal direction or NORTH.
     */
    private static Direction resolveFacing(BlockState state) {
        if (state.hasProperty(HorizontalDirectionalBlock.FACING)) {
            return state.getValue(HorizontalDirectionalBlock.FACING);
        }
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            return state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        }
        if (state.hasProperty(BlockStateProperties.FACING)) {
            Direction facing = state.getValue(BlockStateProperties.FACING);
            return facing.getAxis().isHorizontal() ? facing : Direction.NORTH;
        }
        return Direction.NORTH;
    }

    /**
     * NORTH maps to 0 and is the model's unrotated orientation; the other cases are the Y turns
     * that point the model toward SOUTH, WEST or EAST.
     */
    private static float yRot(Direction facing) {
        return switch (facing) {
            case SOUTH -> 180.0F;
            case WEST -> 90.0F;
            case EAST -> 270.0F;
            default -> 0.0F;
        };
    }

    /**
     * Unpacks the color by channel; for example, 0x7A705C gives r = 122, g = 112, b = 92. A
     * packedOverlay of 0 is replaced with NO_OVERLAY.
     */
    private static void cuboid(
            VertexConsumer consumer,
            Matrix4f pose,
            float x1,
            float y1,
            float z1,
            float x2,
            float y2,
            float z2,
            int color,
            int light,
            int packedOverlay
    ) {
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        int overlay = packedOverlay == 0 ? OverlayTexture.NO_OVERLAY : packedOverlay;

        // Each face lists its corners counter-clockwise as seen from outside the box, with an
        // outward unit normal. This keeps the outer side visible under the render type's back-face
        // culling; reversing the order would hide that face.
        face(consumer, pose, x1, y1, z2, x2, y1, z2, x2, y2, z2, x1, y2, z2, r, g, b, light, overlay, 0, 0, 1);
        face(consumer, pose, x2, y1, z1, x1, y1, z1, x1, y2, z1, x2, y2, z1, r, g, b, light, overlay, 0, 0, -1);
        face(consumer, pose, x1, y1, z1, x1, y1, z2, x1, y2, z2, x1, y2, z1, r, g, b, light, overlay, -1, 0, 0);
        face(consumer, pose, x2, y1, z2, x2, y1, z1, x2, y2, z1, x2, y2, z2, r, g, b, light, overlay, 1, 0, 0);
        face(consumer, pose, x1, y2, z2, x2, y2, z2, x2, y2, z1, x1, y2, z1, r, g, b, light, overlay, 0, 1, 0);
        face(consumer, pose, x1, y1, z1, x2, y1, z1, x2, y1, z2, x1, y1, z2, r, g, b, light, overlay, 0, -1, 0);
    }

    /**
     * Emits one quad as four consecutive vertices in the given order, so the caller's corner order
     * sets the winding.
     */
    private static void face(
            VertexConsumer consumer,
            Matrix4f pose,
            float ax,
            float ay,
            float az,
            float bx,
            float by,
            float bz,
            float cx,
            float cy,
            float cz,
            float dx,
            float dy,
            float dz,
            int r,
            int g,
            int b,
            int light,
            int overlay,
            int nx,
            int ny,
            int nz
    ) {
        vertex(consumer, pose, ax, ay, az, r, g, b, light, overlay, nx, ny, nz);
        vertex(consumer, pose, bx, by, bz, r, g, b, light, overlay, nx, ny, nz);
        vertex(consumer, pose, cx, cy, cz, r, g, b, light, overlay, nx, ny, nz);
        vertex(consumer, pose, dx, dy, dz, r, g, b, light, overlay, nx, ny, nz);
    }

    private static void vertex(
            VertexConsumer consumer,
            Matrix4f pose,
            float x,
            float y,
            float z,
            int r,
            int g,
            int b,
            int light,
            int overlay,
            int nx,
            int ny,
            int nz
    ) {
        // Attributes are set in entity vertex format order. Alpha is always 255, so the boxes are
        // opaque.
        Vector3f normal = pose.transformDirection(new Vector3f(nx, ny, nz)).normalize();
        consumer.addVertex(pose, x, y, z)
                .setColor(r, g, b, 255)
                .setUv(0.0F, 0.0F)
                .setOverlay(overlay)
                .setLight(light)
                .setNormal(normal.x(), normal.y(), normal.z());
    }

}
