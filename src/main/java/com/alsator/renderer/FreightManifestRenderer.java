/*
 * Draws a live freight manifest onto the clipboard block as flat coloured quads laid out on a
 * 16-pixel grid. After the antenna is drawn, a linked page summary becomes one row per entry, then
 * an overflow marker, a footer progress bar and an optional stamp frame. Each row has a lane pip,
 * a track, a progress fill and, while a train is present, a moving highlight. Every shape goes
 * through bar, which mirrors columns to X and picks a depth by layer, and then through vertex,
 * which scales pixels to block units. The pose is pushed once and popped on every return after the
 * push.
 */
package com.alsator.renderer;

import com.alsator.ModConfiguration;
import com.alsator.block.FreightManifestClipboardBlock;
import com.alsator.blockentity.FreightManifestClipboardBE;
import com.alsator.client.AnimationClock;
import com.alsator.train.manifest.FreightManifestPageSummary;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Objects;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

@OnlyIn(Dist.CLIENT)
public class FreightManifestRenderer implements BlockEntityRenderer<FreightManifestClipboardBE> {
    /**
     * Every quad samples this texture at the single UV point 0,0, so bars differ only by their
     * vertex colours.
     */
    private static final ResourceLocation BLANK =
            Objects.requireNonNull(ResourceLocation.tryParse("create_stats:textures/special/blank.png"));
    /**
     * Scale from the pixel grid used by all layout constants to block units; vertex applies it to
     * every coordinate.
     */
    private static final float PX = 1f / 16f;
    /**
     * Only standing clipboards are tilted by this angle, about the pivot below, which is given in
     * pixels; wall-mounted pages stay upright.
     */
    private static final float RAKE_DEGREES = 22.5f;
    private static final float PIVOT_X = 8f;
    private static final float PIVOT_Y = 5f;
    private static final float PIVOT_Z = 8f;
    private static final float STANDING_PAGE_Z = 6.5f;
    private static final float WALL_PAGE_Z = 13.5f;
    /**
     * Y of the first row; each later row is one pixel lower, so row 3 on a standing page sits at y
     * 7.
     */
    private static final float STANDING_FIRST_ROW_Y = 10f;
    private static final float WALL_FIRST_ROW_Y = 8f;
    private static final float STANDING_FOOTER_Y = 6f;
    private static final float WALL_FOOTER_Y = 4f;
    /**
     * Grid columns, mirrored to X by colToX: the pip spans 6 to 7, the track 7 to 11 (four
     * columns) and the footer 5 to 11.
     */
    private static final int COL_PIP = 6;
    private static final int COL_BAR_START = 7;
    private static final int COL_BAR_END = 11;
    private static final int COL_FOOTER_START = 5;
    private static final int COL_FOOTER_END = 11;
    private static final int TO_TRAIN = 0x1E6E86;
    private static final int TO_STATION = 0x5A7A1E;
    private static final int DONE = 0x2E7538;
    private static final int TRACK = 0xB0A181;
    private static final int STAMP = 0xA02F28;
    private static final int FAULT = 0x8A3630;
    private static final int OVERFLOW = 0x6B6050;

    public FreightManifestRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public void render(
            FreightManifestClipboardBE be,
            float partialTick,
            PoseStack ps,
            MultiBufferSource buffer,
            int light,
            int overlay
    ) {
        // The antenna is drawn before any check, so it appears even for unlinked pages.
        AntennaRendererHelper.render(be, ps, buffer, light, overlay);
        BlockState state = be.getBlockState();
        // The MOUNT and FACING lookups below need a state that has those properties.
        if (!(state.getBlock() instanceof FreightManifestClipboardBlock)) {
            return;
        }
        FreightManifestPageSummary page = be.getPageSummary();
        if (!page.isLinked()) {
            return;
        }
        boolean wall = state.getValue(FreightManifestClipboardBlock.MOUNT) == FreightManifestClipboardBlock.MountType.WALL;
        float pageZ = wall ? WALL_PAGE_Z : STANDING_PAGE_Z;
        float firstRowY = wall ? WALL_FIRST_ROW_Y : STANDING_FIRST_ROW_Y;
        float footerY = wall ? WALL_FOOTER_Y : STANDING_FOOTER_Y;

        ps.pushPose();
        ps.translate(0.5, 0.5, 0.5);
        // Turns the page about the block centre to face FACING; EAST gives a yaw of 90, so the
        // applied rotation is -90 degrees.
        ps.mulPose(Axis.YP.rotationDegrees(-yaw(state.getValue(FreightManifestClipboardBlock.FACING))));
        ps.translate(-0.5, -0.5, -0.5);
        if (!wall) {
            // Moving to the pivot first keeps the point (8,5,8) px fixed while the page tilts.
            ps.translate(PIVOT_X * PX, PIVOT_Y * PX, PIVOT_Z * PX);
            ps.mulPose(Axis.XP.rotationDegrees(RAKE_DEGREES));
            ps.translate(-PIVOT_X * PX, -PIVOT_Y * PX, -PIVOT_Z * PX);
        }

        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(BLANK));
        Matrix4f pose = ps.last().pose();
        double time = AnimationClock.time(be.getLevel(), partialTick);

        // An unreachable page shows only a short fault bar on the footer line, columns 9 to 11,
        // and no rows.
        if (!page.isReachable()) {
            bar(vc, pose, pageZ, footerY + 0.25f, footerY + 0.75f, 9f, COL_FOOTER_END, FAULT, light, overlay, 1);
            ps.popPose();
            return;
        }

        for (int row = 0; row < page.getRowCount(); row++) {
            float y = firstRowY - row;
            boolean toTrain = page.isRowToTrain(row);
            int lane = toTrain ? TO_TRAIN : TO_STATION;
            int route = page.isRowComplete(row) ? DONE : lane;

            // The pip keeps the lane colour even on completed rows; only the fill switches to
            // DONE.
            bar(vc, pose, pageZ, y + 0.15f, y + 0.85f, COL_PIP, COL_BAR_START, darken(lane, 0.28f), light, overlay, 1);
            bar(vc, pose, pageZ, y + 0.30f, y + 0.70f, COL_BAR_START, COL_BAR_END, TRACK, light, overlay, 1);

            float progress = page.getRowProgress(row);
            if (progress > 0.001f) {
                float span = COL_BAR_END - COL_BAR_START;
                // Progress is a fraction of the four-column track, so 0.5 ends the fill at column
                // 9.
                float end = COL_BAR_START + progress * span;
                bar(vc, pose, pageZ, y + 0.30f, y + 0.70f, COL_BAR_START, end, route, light, overlay, 2);
                if (page.isTrainPresent() && !page.isRowComplete(row)) {
                    // The highlight cycles from 0 to 3.4 columns, and each row is offset by 0.8 so
                    // rows don't move in step. It is drawn only inside the fill and is at most
                    // 0.55 wide: with a fill of 2 columns and chase 1.7, it spans 1.7 to 2.0.
                    float chase = (float) ((time * 0.09d + row * 0.8f) % 3.4f);
                    if (chase < progress * span) {
                        float start = COL_BAR_START + chase;
                        bar(vc, pose, pageZ, y + 0.32f, y + 0.68f, start, start + Math.min(0.55f, progress * span - chase), brighten(route, 0.45f), light, overlay, 3);
                    }
                }
            }
        }

        if (page.hasOverflow()) {
            // The dots sit at the right end of the last row, at columns 11.05, 10.75 and 10.45, on
            // layer 3 so they cover the track.
            float y = firstRowY - (page.getRowCount() - 1);
            for (int dot = 0; dot < 3; dot++) {
                float x = COL_BAR_END + 0.05f - dot * 0.30f;
                bar(vc, pose, pageZ, y + 0.40f, y + 0.60f, x, x + 0.18f, OVERFLOW, light, overlay, 3);
            }
        }

        bar(vc, pose, pageZ, footerY + 0.25f, footerY + 0.75f, COL_FOOTER_START, COL_FOOTER_END, TRACK, light, overlay, 1);
        if (page.hasWork()) {
            boolean stamped = page.isStamped();
            // Board progress maps 0..1 onto columns 5..11, so 0.25 ends at 6.5; fills under 0.02
            // columns are skipped.
            float end = COL_FOOTER_START + (COL_FOOTER_END - COL_FOOTER_START) * page.getBoardProgress();
            if (end > COL_FOOTER_START + 0.02f) {
                bar(vc, pose, pageZ, footerY + 0.25f, footerY + 0.75f, COL_FOOTER_START, end, stamped ? STAMP : DONE, light, overlay, 2);
            }
            if (stamped) {
                stampBox(vc, pose, pageZ, footerY, firstRowY, light, overlay);
            }
        }
        ps.popPose();
    }

    /**
     * Empty or inverted ranges draw nothing. The depth is z minus (0.18 + 0.07 × layer) px, so
     * layers 1, 2 and 3 sit 0.25, 0.32 and 0.39 px toward -Z and overlapping bars never share a
     * plane.
     */
    private static void bar(VertexConsumer vc, Matrix4f pose, float z, float y1, float y2, float x1, float x2, int color, int light, int overlay, int layer) {
        if (x2 <= x1 || y2 <= y1) {
            return;
        }
        float zz = z - (0.18f + 0.07f * layer);
        float outerX1 = colToX(x1);
        float outerX2 = colToX(x2);
        int r = color >> 16 & 0xFF;
        int g = color >> 8 & 0xFF;
        int b = color & 0xFF;
        vertex(vc, pose, outerX1, y1, zz, r, g, b, light, overlay);
        vertex(vc, pose, outerX2, y1, zz, r, g, b, light, overlay);
        vertex(vc, pose, outerX2, y2, zz, r, g, b, light, overlay);
        vertex(vc, pose, outerX1, y2, zz, r, g, b, light, overlay);
    }

    /**
     * The frame runs from just above the footer to 1.05 px above the first row and is built from
     * four 0.16-thick bars; the side bars span bottom to top+t so the corners overlap.
     */
    private static void stampBox(VertexConsumer vc, Matrix4f pose, float z, float footerY, float firstRowY, int light, int overlay) {
        float x1 = 4.6f;
        float x2 = 11.4f;
        float top = firstRowY + 1.05f;
        float bottom = footerY + 0.02f;
        float t = 0.16f;
        bar(vc, pose, z, top, top + t, x1, x2, STAMP, light, overlay, 3);
        bar(vc, pose, z, bottom, bottom + t, x1, x2, STAMP, light, overlay, 3);
        bar(vc, pose, z, bottom, top + t, x1, x1 + t, STAMP, light, overlay, 3);
        bar(vc, pose, z, bottom, top + t, x2 - t, x2, STAMP, light, overlay, 3);
    }

    /**
     * Column 7 becomes x 9 and column 11 becomes x 5, so higher columns lie toward lower X.
     */
    private static float colToX(float col) {
        return 16f - col;
    }

    /**
     * Scales each channel toward 0; with 0.28, a red channel of 30 becomes round(30 × 0.72) = 22.
     */
    private static int darken(int color, float amount) {
        int r = Math.round((color >> 16 & 0xFF) * (1f - amount));
        int g = Math.round((color >> 8 & 0xFF) * (1f - amount));
        int b = Math.round((color & 0xFF) * (1f - amount));
        return r << 16 | g << 8 | b;
    }

    /**
     * Moves each channel toward 255; DONE's red of 46 at 0.45 becomes round(46 + 209 × 0.45) =
     * 140.
     */
    private static int brighten(int color, float amount) {
        int r = color >> 16 & 0xFF;
        int g = color >> 8 & 0xFF;
        int b = color & 0xFF;
        r = Math.round(r + (255 - r) * amount);
        g = Math.round(g + (255 - g) * amount);
        b = Math.round(b + (255 - b) * amount);
        return r << 16 | g << 8 | b;
    }

    /**
     * Every vertex is opaque, has the fixed UV and faces -Z.
     */
    private static void vertex(VertexConsumer vc, Matrix4f pose, float x, float y, float z, int r, int g, int b, int light, int overlay) {
        vc.addVertex(pose, x * PX, y * PX, z * PX)
                .setColor(r, g, b, 255)
                .setUv(0f, 0f)
                .setOverlay(overlay)
                .setLight(light)
                .setNormal(0f, 0f, -1f);
    }

    /**
     * NORTH and the vertical directions give 0.
     */
    private static float yaw(Direction facing) {
        return switch (facing) {
            case EAST -> 90f;
            case SOUTH -> 180f;
            case WEST -> 270f;
            default -> 0f;
        };
    }

    @Override
    public boolean shouldRenderOffScreen(FreightManifestClipboardBE be) {
        return true;
    }

    @Override
    public int getViewDistance() {
        return ModConfiguration.cappedViewDistance(48);
    }
}
