/*
 * Draws a formed roll-up door from its header block entity, using the eased open progress for both
 * the barrel caps and the slats. The caps at the two end columns spin with that progress, and each
 * slat course is placed by it and repeated across every column. Models are placed in a frame
 * turned to FACING and shifted by -origin, so column indices serve directly as X. Lighting is
 * sampled at world cells reached from firstCell along the width axis. Slat count, slat heights,
 * lintel height and barrel angle all come from GarageDoorCurl, so this class only positions and
 * lights the models.
 */
package com.alsator.renderer;

import com.alsator.ModConfiguration;
import com.alsator.block.DoorEase;
import com.alsator.block.GarageDoorCurl;
import com.alsator.block.GarageDoorHeaderBlock;
import com.alsator.block.GarageDoorSite;
import com.alsator.blockentity.GarageDoorBE;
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

@OnlyIn(Dist.CLIENT)
public class GarageDoorRenderer implements BlockEntityRenderer<GarageDoorBE> {
    private static final float PX = 1f / 16f;

    public GarageDoorRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(
            GarageDoorBE be,
            float partialTick,
            PoseStack pose,
            MultiBufferSource buffers,
            int light,
            int overlay
    ) {
        BlockState state = be.getBlockState();
        // Unformed doors draw nothing, not even the caps.
        if (!(state.getBlock() instanceof GarageDoorHeaderBlock) || !be.formed()) {
            return;
        }
        int width = be.width();
        int height = be.height();
        // The drum curve also depends on the open state; clamping keeps the curl maths within
        // 0..1.
        float progress = Mth.clamp(DoorEase.DRUM.curve(be.progress(partialTick), be.isOpen()), 0f, 1f);
        Direction facing = state.getValue(GarageDoorHeaderBlock.FACING);
        Direction axis = GarageDoorSite.widthAxis(facing);
        int origin = be.origin();
        // The header is the door's column number origin, so stepping back origin cells along the
        // width axis gives column 0's world cell, which is used for lighting.
        BlockPos firstCell = be.getBlockPos().relative(axis, -origin);
        float lintelPx = GarageDoorCurl.lintelPx(height);
        int slatCount = GarageDoorCurl.slatCount(height);

        pose.pushPose();
        orient(pose, facing);
        pose.translate(-origin, 0f, 0f);
        drawBarrelEnds(pose, buffers, state, be, width, height, progress, firstCell, axis, light);
        // When fully open, only the caps are drawn.
        if (progress >= 1f) {
            pose.popPose();
            return;
        }

        int viewCourse = GarageDoorCurl.visionCourse(height);
        for (int i = 0; i < slatCount; i++) {
            float planeBasePx = GarageDoorCurl.slatBasePx(i, progress, height);
            if (planeBasePx >= lintelPx) {
                // Slat has risen to the lintel; nothing to draw.
                continue;
            }
            // Course 0 is the bottom bar, course visionCourse is the window slat, and every other
            // course is a plain slat.
            PartialModel part = i == 0
                    ? ModPartialModels.GARAGE_DOOR_BOTTOM_BAR
                    : i == viewCourse ? ModPartialModels.GARAGE_DOOR_SLAT_VISION : ModPartialModels.GARAGE_DOOR_SLAT;
            // The offset is in blocks below the header: a base of 0 px puts the slat height blocks
            // down, and with height 4 a base of 24 px gives -2.5.
            float local = -height + planeBasePx * PX;
            for (int column = 0; column < width; column++) {
                // Light comes from the cell the slat occupies: with height 4 and a base of 24 px,
                // round(2.5) = 3 blocks below the column's header-row cell. The floor of 1 keeps
                // the sample below the header row.
                int panelLight = lightAt(be, firstCell.relative(axis, column).below(
                        Math.max(1, Math.round(height - planeBasePx * PX))), light);
                drawSlat(pose, buffers, state, part, column, local, panelLight);
            }
        }
        pose.popPose();
    }

    private static void drawBarrelEnds(PoseStack pose, MultiBufferSource buffers, BlockState state,
                                       GarageDoorBE be, int width, int height, float progress,
                                       BlockPos firstCell, Direction axis, int light) {
        float wound = GarageDoorCurl.woundPx(progress, height);
        // Both caps share this angle so they turn together; Axis.XP.rotation takes it in radians.
        float angle = GarageDoorCurl.barrelAngle(wound);
        drawCap(pose, buffers, state, ModPartialModels.GARAGE_DOOR_CAP_LEFT, 0, angle,
                lightAt(be, firstCell, light));
        // A single-column door draws both caps at column 0 with the same light.
        if (width > 1) {
            drawCap(pose, buffers, state, ModPartialModels.GARAGE_DOOR_CAP_RIGHT, width - 1, angle,
                    lightAt(be, firstCell.relative(axis, width - 1), light));
        } else {
            drawCap(pose, buffers, state, ModPartialModels.GARAGE_DOOR_CAP_RIGHT, 0, angle,
                    lightAt(be, firstCell, light));
        }
    }

    /** A cap at a given column spins about its own cell's centre. */
    private static void drawCap(PoseStack pose, MultiBufferSource buffers, BlockState state,
                                PartialModel part, int column,
                                float angle, int light) {
        pose.pushPose();
        pose.translate(column + 0.5f, 0.5f, 0.5f);
        pose.mulPose(Axis.XP.rotation(angle));
        pose.translate(-0.5f, -0.5f, -0.5f);
        // Caps and slats all go to the cutoutMipped layer.
        CachedBuffers.partial(part, state)
                .light(light)
                .renderInto(pose, buffers.getBuffer(RenderType.cutoutMipped()));
        pose.popPose();
    }

    private static void drawSlat(PoseStack pose, MultiBufferSource buffers, BlockState state,
                                 PartialModel part, float x, float y,
                                 int light) {
        pose.pushPose();
        // x is the column index, so each copy of a slat sits one block further along the door.
        pose.translate(x, y, 0f);
        CachedBuffers.partial(part, state)
                .light(light)
                .renderInto(pose, buffers.getBuffer(RenderType.cutoutMipped()));
        pose.popPose();
    }

    private static int lightAt(GarageDoorBE be, BlockPos pos, int extreme) {
        // With no level, the light passed to render is used unchanged.
        return be.getLevel() == null ? extreme : LevelRenderer.getLightColor(be.getLevel(), pos);
    }

    /**
     * The turn is about the block centre; NORTH and any other direction leave the frame unrotated.
     */
    private static void orient(PoseStack pose, Direction facing) {
        pose.translate(0.5, 0.5, 0.5);
        switch (facing) {
            case SOUTH -> pose.mulPose(Axis.YP.rotationDegrees(180));
            case WEST -> pose.mulPose(Axis.YP.rotationDegrees(90));
            case EAST -> pose.mulPose(Axis.YP.rotationDegrees(270));
            default -> {
            }
        }
        pose.translate(-0.5, -0.5, -0.5);
    }

    @Override
    public AABB getRenderBoundingBox(GarageDoorBE be) {
        BlockPos p = be.getBlockPos();
        // The box reaches width+1 blocks along both X and Z, so it covers the door whichever axis
        // it spans, and it runs from height blocks below up to the header's top. For width 3 and
        // height 4 with the header at (0,64,0), it spans x and z -4 to 4 and y 60 to 65.
        int reach = Math.max(1, be.width()) + 1;
        int rise = Math.max(1, be.height());
        return new AABB(p.getX() - reach, p.getY() - rise, p.getZ() - reach,
                p.getX() + reach + 1, p.getY() + 1, p.getZ() + reach + 1);
    }

    @Override
    public boolean shouldRenderOffScreen(GarageDoorBE be) {
        // Returning false lets the bounding box above decide culling.
        return false;
    }

    @Override
    public int getViewDistance() {
        return ModConfiguration.cappedViewDistance(64);
    }
}
