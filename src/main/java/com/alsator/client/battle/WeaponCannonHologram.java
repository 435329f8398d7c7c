/*
 * Renders a rotatable 3D preview of a scanned structure inside a GUI rectangle and handles the
 * mouse input that steers it. Each render call records the rectangle it drew into; the click, drag
 * and scroll handlers hit-test against that rectangle, so they only respond after at least one
 * render has run. Camera yaw, pitch, zoom, the interaction flag and the expanded flag are static,
 * so every caller shares one view that persists between frames. The voxel path and the
 * cannon-model path both compute a bounding-box centre and a fit scale, then draw each block model
 * under the same pose transform and GL state setup.
 */
package com.alsator.client.battle;

import com.alsator.battle.DamageObserverVoxelMap;
import com.alsator.compat.CreateBigCannonsCompat;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import org.lwjgl.opengl.GL11;

/**
 * A holographic 3D render of the observed weapon: the scanned cannon model when the voxel map
 * carries one, otherwise the observer's voxel map (restricted to Create: Big Cannons blocks when
 * any are present). Each voxel is drawn as its real block model, centred on the bounding box and
 * shown under a rotate + zoom transform. Baseline voxels that are now missing are drawn as red
 * stained glass; newly placed voxels get a light-blue stained-glass overlay.
 *
 * Dragging rotates the view and the mouse wheel zooms; until the player interacts it auto-spins.
 * A corner toggle collapses/expands it. Input is only handled while the cursor is over the
 * last-drawn hologram rect.
 */
@OnlyIn(Dist.CLIENT)
public final class WeaponCannonHologram {
    /**
     * Drawn in place of a baseline voxel whose palette index is now 0, meaning the cell is empty.
     */
    private static final BlockState MISSING_STATE = Blocks.RED_STAINED_GLASS.defaultBlockState();
    /**
     * Drawn in the same cell after the voxel's own model, so it wraps the real block.
     */
    private static final BlockState NEW_OVERLAY_STATE = Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState();

    /**
     * ARGB colours with alpha in the top byte; the background is slightly translucent (alpha F0).
     */
    private static final int BG = 0xF00A0E1A;
    private static final int FRAME = 0xFF2C6E7A;
    private static final int ACCENT = 0xFF4AD9FF;
    private static final int LABEL = 0xFF7FE3F2;
    private static final int HINT = 0xFF5A6E84;

    /**
     * Camera state is static and shared by every caller; drag clamps pitch to ±89 and scroll
     * clamps zoom to 0.4–4.
     */
    private static float camYaw = 0f;             // degrees, horizontal
    private static float camPitch = 22f;          // degrees, vertical
    private static float camZoom = 1f;            // multiplier over the fit-to-fill scale
    private static boolean userInteracted = false; // false → auto-spin; true → user-controlled
    private static boolean expanded = false;

    /**
     * Before the first successful render these are all zero, so isInside is false for every point
     * and drag and scroll are ignored.
     */
    private static int rectX, rectY, rectW, rectH; // last-drawn rect, for hit-testing input

    private WeaponCannonHologram() {}

    public static boolean isExpanded() {
        return expanded;
    }

    public static boolean isInside(double mx, double my) {
        // Bounds are half-open: with x=10 and w=100, the accepted range is 10 up to but not
        // including 110.
        return mx >= rectX && mx < rectX + rectW && my >= rectY && my < rectY + rectH;
    }

    /** Returns true if the click was on the hologram's corner toggle and consumed it. */
    public static boolean handleClick(double mx, double my) {
        // The hit square must match the 12×12 toggle that drawHud draws 16 px in from the right
        // edge and 4 px down from the top. The cursor is not checked against the whole rect, only
        // against this square.
        int ix = rectX + rectW - 16, iy = rectY + 4;
        if (mx >= ix && mx < ix + 12 && my >= iy && my < iy + 12) {
            expanded = !expanded;
            return true;
        }
        return false;
    }

    public static boolean handleDrag(double mx, double my, double dx, double dy) {
        if (!isInside(mx, my)) {
            return false;
        }
        // Each pixel of drag adds one degree. Java's % keeps the sign, so yaw can become negative;
        // currentYaw normalises it.
        camYaw = (float) ((camYaw + dx) % 360.0);
        // Dragging subtracts dy and clamps the result. For example, pitch 80 with dy=-20 gives
        // 100, which is clamped to 89.
        camPitch = Math.max(-89f, Math.min(89f, camPitch - (float) dy));
        // Nothing here resets the flag, so auto-spin stops for good after the first drag.
        userInteracted = true;
        return true;
    }

    public static boolean handleScroll(double mx, double my, double delta) {
        if (!isInside(mx, my)) {
            return false;
        }
        // Each wheel step multiplies zoom by 1.12 or 0.89. These are not exact inverses
        // (1.12×0.89≈0.997), so zooming in and then out drifts slightly. A delta of exactly 0
        // takes the 0.89 branch.
        camZoom = Math.max(0.4f, Math.min(4f, camZoom * (delta > 0 ? 1.12f : 0.89f)));
        return true;
    }

    private static float currentYaw(float t) {
        if (!userInteracted) {
            // Auto-spin advances 0.6° per unit of t; for example, t=700 gives 420 % 360 = 60°. The
            // value is written back so that a later drag continues from the angle currently shown.
            camYaw = (t * 0.6f) % 360f;
        }
        // Maps any yaw into [0, 360); for example, -30 becomes (-30 + 360) % 360 = 330.
        return ((camYaw % 360f) + 360f) % 360f;
    }

    public static boolean render(GuiGraphics g, Font font, int x, int y, int w, int h, BlockPos observerPos, float t) {
        // A rejected call returns before the rect fields are updated, so input keeps hit-testing
        // the previously drawn rect.
        if (observerPos == null || w <= 12 || h <= 12) {
            return false;
        }
        rectX = x;
        rectY = y;
        rectW = w;
        rectH = h;
        // The 2D panel chrome is drawn first; it is flushed later, before the 3D pass clears
        // depth.
        g.fill(x, y, x + w, y + h, BG);
        drawFrame(g, x, y, w, h, FRAME);
        // top edge highlight
        g.fill(x + 1, y + 1, x + w - 1, y + 2, 0x334AD9FF);
        g.drawString(font, Component.literal("HOLOGRAM"), x + 6, y + 5, LABEL, false);

        // The cache is refreshed for this position every frame before it is read. A null map shows
        // the acquiring hint and makes render return false.
        ClientObserverVoxelCache.ensureFresh(observerPos);
        DamageObserverVoxelMap map = ClientObserverVoxelCache.get(observerPos);
        if (map == null) {
            String hint = "Acquiring structure...";
            g.drawString(font, Component.literal(hint), x + (w - font.width(hint)) / 2, y + h / 2 - 4, HINT, false);
            scanline(g, x, y, w, h, t);
            drawHud(g, font, x, y, w, h);
            return false;
        }

        if (map.hasCannonModel()) {
            boolean rendered = renderCannonModel(g, x, y, w, h, map, t);
            drawHud(g, font, x, y, w, h);
            return rendered;
        }

        // The palette-index array is flat with dx·dy·dz entries. Index 0 means an empty cell and
        // is skipped. The scan stops at the first Create: Big Cannons block it finds.
        int volume = map.dx * map.dy * map.dz;
        boolean hasCbc = false;
        for (int i = 0; i < volume && !hasCbc; i++) {
            int idx = map.paletteIndices[i];
            if (idx != 0 && CreateBigCannonsCompat.isCreateBigCannonsBlock(map.palette[idx])) {
                hasCbc = true;
            }
        }
        // The bounding box covers only the cells marked in show, so centring and scaling fit the
        // filtered shape rather than the whole map. With the filter active, non-CBC blocks are
        // hidden, but empty baseline cells (missing voxels) still count.
        boolean[] show = new boolean[volume];
        int lminX = Integer.MAX_VALUE, lminY = Integer.MAX_VALUE, lminZ = Integer.MAX_VALUE;
        int lmaxX = Integer.MIN_VALUE, lmaxY = Integer.MIN_VALUE, lmaxZ = Integer.MIN_VALUE;
        boolean any = false;
        for (int lz = 0; lz < map.dz; lz++) {
            for (int ly = 0; ly < map.dy; ly++) {
                for (int lx = 0; lx < map.dx; lx++) {
                    int flat = map.indexFor(lx, ly, lz);
                    int paletteIdx = map.paletteIndices[flat];
                    boolean inBaseline = map.baselineMask.get(flat);
                    if (paletteIdx == 0 && !inBaseline) {
                        continue;
                    }
                    boolean visible = !hasCbc || paletteIdx == 0
                            || CreateBigCannonsCompat.isCreateBigCannonsBlock(map.palette[paletteIdx]);
                    if (!visible) {
                        continue;
                    }
                    show[flat] = true;
                    any = true;
                    if (lx < lminX) lminX = lx;
                    if (ly < lminY) lminY = ly;
                    if (lz < lminZ) lminZ = lz;
                    if (lx > lmaxX) lmaxX = lx;
                    if (ly > lmaxY) lmaxY = ly;
                    if (lz > lmaxZ) lmaxZ = lz;
                }
            }
        }
        // When the filter and emptiness leave nothing to draw, a hint is shown and render still
        // returns true.
        if (!any) {
            String hint = "No structure in view";
            g.drawString(font, Component.literal(hint), x + (w - font.width(hint)) / 2, y + h / 2 - 4, HINT, false);
            scanline(g, x, y, w, h, t);
            drawHud(g, font, x, y, w, h);
            return true;
        }

        // Voxel (lx,ly,lz) sits at world (minX+lx, minY+ly, minZ+lz); the visible voxels are centred
        // on their bounding-box centre, scaled to fit the rect (times zoom) with Y flipped for GUI
        // space, then rotated by pitch about X and yaw about Y.
        int minX = map.minCorner.getX(), minY = map.minCorner.getY(), minZ = map.minCorner.getZ();
        // Each voxel spans [l, l+1), hence the +1. With lmin=2 and lmax=5 the centre is (2+5+1)/2
        // = 4, the middle of 2..6. The world offset minX also appears in each voxel's translate,
        // so it cancels out.
        double cx = minX + (lminX + lmaxX + 1) * 0.5;
        double cy = minY + (lminY + lmaxY + 1) * 0.5;
        double cz = minZ + (lminZ + lmaxZ + 1) * 0.5;
        // Extent is the longest side of the visible box in blocks, at least 1. For w=200, h=150,
        // extent 10 and zoom 1, the fit scale is 150·0.62/10 = 9.3 px per block.
        double extent = Math.max(1.0, Math.max(lmaxX - lminX + 1, Math.max(lmaxY - lminY + 1, lmaxZ - lminZ + 1)));
        float yaw = currentYaw(t);
        double fitScale = Math.min(w, h) * 0.62 / extent * camZoom;

        // Flushing draws the batched panel chrome before the scissor and depth clear take effect.
        // Clearing depth makes the models depth-test only against each other.
        g.flush();
        g.enableScissor(x, y, x + w, y + h);
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, net.minecraft.client.Minecraft.ON_OSX);
        PoseStack pose = g.pose();
        pose.pushPose();
        // The z offset of 250 lifts the models in front of the panel. The negative Y scale flips
        // world-up to screen-up, because GUI y grows downward.
        pose.translate(x + w / 2.0F, y + h / 2.0F + 4.0F, 250.0F);
        pose.scale((float) fitScale, (float) -fitScale, (float) fitScale);
        // Pose multiplications apply to vertices in reverse order, so each vertex is yawed about
        // the model's vertical axis first and then tilted by pitch.
        pose.mulPose(Axis.XP.rotationDegrees(camPitch));
        pose.mulPose(Axis.YP.rotationDegrees(yaw));

        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.setShaderTexture(0, InventoryMenu.BLOCK_ATLAS);
        // Restored with setupForFlatItems after the batch is drawn, so later GUI item rendering is
        // unaffected.
        Lighting.setupFor3DItems();
        BlockRenderDispatcher brd = Minecraft.getInstance().getBlockRenderer();
        MultiBufferSource.BufferSource buffer = g.bufferSource();

        // Full-bright light makes every face render at full brightness regardless of world light.
        int packedLight = LightTexture.FULL_BRIGHT;
        for (int lz = 0; lz < map.dz; lz++) {
            for (int ly = 0; ly < map.dy; ly++) {
                for (int lx = 0; lx < map.dx; lx++) {
                    int flat = map.indexFor(lx, ly, lz);
                    if (!show[flat]) {
                        continue;
                    }
                    int paletteIdx = map.paletteIndices[flat];
                    boolean inBaseline = map.baselineMask.get(flat);
                    // Baseline-but-missing voxels render as red stained glass; newly placed voxels
                    // render their own block with a light-blue stained-glass overlay.
                    BlockState voxelState = paletteIdx == 0 ? MISSING_STATE : map.palette[paletteIdx];
                    // Only cells that are filled now but absent from the baseline get the overlay.
                    // Baseline cells that are still present render as their plain block.
                    boolean overlayBlueTint = paletteIdx != 0 && !inBaseline;
                    pose.pushPose();
                    // The model is drawn in a unit cube from this corner, so offsetting the corner
                    // by the centre places the box's middle at the origin.
                    pose.translate((double) minX + lx - cx, (double) minY + ly - cy, (double) minZ + lz - cz);
                    renderBlockState(brd, voxelState, pose, buffer, packedLight);
                    if (overlayBlueTint) {
                        renderBlockState(brd, NEW_OVERLAY_STATE, pose, buffer, packedLight);
                    }
                    pose.popPose();
                }
            }
        }
        // The batch must be drawn while the depth test, scissor and 3D lighting are still active,
        // so this precedes the state resets below.
        buffer.endBatch();
        pose.popPose();
        g.disableScissor();
        RenderSystem.disableDepthTest();
        Lighting.setupForFlatItems();
        g.flush();

        scanline(g, x, y, w, h, t);
        cornerTicks(g, x, y, w, h, ACCENT);
        drawHud(g, font, x, y, w, h);
        return true;
    }

    /**
     * Renders the map's scanned cannon model (packed positions with a palette), centred on its
     * bounding-box centre and rotated/scaled like the voxel path. Always returns true.
     */
    private static boolean renderCannonModel(GuiGraphics g, int x, int y, int w, int h,
                                             DamageObserverVoxelMap map, float t) {
        // Entry i pairs positions[i] with indices[i], which is an index into cannonPalette.
        long[] positions = map.cannonPositions;
        int[] indices = map.cannonIndices;
        BlockState[] palette = map.cannonPalette;
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (long packed : positions) {
            net.minecraft.core.BlockPos p = net.minecraft.core.BlockPos.of(packed);
            if (p.getX() < minX) minX = p.getX();
            if (p.getY() < minY) minY = p.getY();
            if (p.getZ() < minZ) minZ = p.getZ();
            if (p.getX() > maxX) maxX = p.getX();
            if (p.getY() > maxY) maxY = p.getY();
            if (p.getZ() > maxZ) maxZ = p.getZ();
        }
        // Positions here are absolute, so there is no map-corner offset. The 0.82 factor fills
        // more of the rect than the voxel path's 0.62.
        double cx = (minX + maxX + 1) * 0.5, cy = (minY + maxY + 1) * 0.5, cz = (minZ + maxZ + 1) * 0.5;
        double extent = Math.max(1.0, Math.max(maxX - minX + 1, Math.max(maxY - minY + 1, maxZ - minZ + 1)));
        float yaw = currentYaw(t);
        double fitScale = Math.min(w, h) * 0.82 / extent * camZoom;
        g.flush();
        g.enableScissor(x, y, x + w, y + h);
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, net.minecraft.client.Minecraft.ON_OSX);
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(x + w / 2.0F, y + h / 2.0F + 4.0F, 250.0F);
        pose.scale((float) fitScale, (float) -fitScale, (float) fitScale);
        pose.mulPose(Axis.XP.rotationDegrees(camPitch));
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.setShaderTexture(0, InventoryMenu.BLOCK_ATLAS);
        Lighting.setupFor3DItems();
        BlockRenderDispatcher brd = Minecraft.getInstance().getBlockRenderer();
        MultiBufferSource.BufferSource buffer = g.bufferSource();
        int packedLight = LightTexture.FULL_BRIGHT;
        for (int i = 0; i < positions.length; i++) {
            net.minecraft.core.BlockPos p = net.minecraft.core.BlockPos.of(positions[i]);
            BlockState state = palette[indices[i]];
            pose.pushPose();
            pose.translate(p.getX() - cx, p.getY() - cy, p.getZ() - cz);
            renderBlockState(brd, state, pose, buffer, packedLight);
            pose.popPose();
        }
        buffer.endBatch();
        pose.popPose();
        g.disableScissor();
        RenderSystem.disableDepthTest();
        Lighting.setupForFlatItems();
        g.flush();
        // No HUD is drawn here; render draws it after this returns.
        scanline(g, x, y, w, h, t);
        cornerTicks(g, x, y, w, h, ACCENT);
        return true;
    }

    /** Draws a block state's baked model in the current pose, using the translucent block sheet
     * for translucent blocks and the cutout block sheet otherwise. */
    private static void renderBlockState(BlockRenderDispatcher brd, BlockState state, PoseStack pose,
                                  MultiBufferSource.BufferSource buffer, int packedLight) {
        // The sheet is chosen from the block's chunk render type: translucent blocks use the
        // translucent cull sheet, and every other type uses the cutout sheet. The model gets a
        // white tint and no damage overlay.
        BakedModel model = brd.getBlockModel(state);
        RenderType worldType = ItemBlockRenderTypes.getChunkRenderType(state);
        RenderType sheet =
            worldType == RenderType.translucent()
                ? Sheets.translucentCullBlockSheet()
                : Sheets.cutoutBlockSheet();
        brd.getModelRenderer().renderModel(pose.last(), buffer.getBuffer(sheet), state, model,
            1.0f, 1.0f, 1.0f, packedLight, OverlayTexture.NO_OVERLAY);
    }

    /**
     * The toggle geometry must stay in step with handleClick. Expanded shows a minus sign;
     * collapsed shows two L-shaped arrows in opposite corners.
     */
    private static void drawHud(GuiGraphics g, Font font, int x, int y, int w, int h) {
        // corner toggle button (collapse / expand)
        int ix = x + w - 16, iy = y + 4;
        g.fill(ix, iy, ix + 12, iy + 12, 0x88000000);
        drawFrame(g, ix, iy, 12, 12, ACCENT);
        if (expanded) {
            g.fill(ix + 3, iy + 5, ix + 9, iy + 7, ACCENT); // minus
        } else {
            g.fill(ix + 2, iy + 2, ix + 6, iy + 3, ACCENT);
            g.fill(ix + 2, iy + 2, ix + 3, iy + 6, ACCENT);
            g.fill(ix + 6, iy + 9, ix + 10, iy + 10, ACCENT);
            g.fill(ix + 9, iy + 6, ix + 10, iy + 10, ACCENT); // expand arrows
        }
        String hint = "drag rotate / scroll zoom";
        // The hint is drawn only if it fits within the width minus the 6 px margins on each side.
        if (font.width(hint) < w - 12) {
            g.drawString(font, hint, x + 6, y + h - 10, HINT, false);
        }
    }

    private static void drawFrame(GuiGraphics g, int x, int y, int w, int h, int color) {
        // The one-pixel border lies inside the rect; the edges overlap at the corners.
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y, x + 1, y + h, color);
        g.fill(x + w - 1, y, x + w, y + h, color);
    }

    private static void scanline(GuiGraphics g, int x, int y, int w, int h, float t) {
        // The line moves 0.6 px per unit of t and wraps every h-4 px, staying between y+2 and
        // y+h-3. For example, h=100 and t=200 gives 120 % 96 = 24, so the line is drawn at y+26.
        int span = Math.max(1, h - 4);
        int sy = y + 2 + (int) ((t * 0.6f) % span);
        g.fill(x + 1, sy, x + w - 1, sy + 1, 0x224AD9FF);
    }

    private static void cornerTicks(GuiGraphics g, int x, int y, int w, int h, int color) {
        // Each corner gets an L-shaped tick with 5 px arms, inset one pixel so it sits just inside
        // the frame.
        int s = 5;
        g.fill(x + 1, y + 1, x + 1 + s, y + 2, color);
        g.fill(x + 1, y + 1, x + 2, y + 1 + s, color);
        g.fill(x + w - 1 - s, y + 1, x + w - 1, y + 2, color);
        g.fill(x + w - 2, y + 1, x + w - 1, y + 1 + s, color);
        g.fill(x + 1, y + h - 2, x + 1 + s, y + h - 1, color);
        g.fill(x + 1, y + h - 1 - s, x + 2, y + h - 1, color);
        g.fill(x + w - 1 - s, y + h - 2, x + w - 1, y + h - 1, color);
        g.fill(x + w - 2, y + h - 1 - s, x + w - 1, y + h - 1, color);
    }
}
