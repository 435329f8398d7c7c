/*
 * Draws a group of world blocks as a small rotatable 3D scene inside a GUI rectangle, putting
 * glass overlays on shed devices and on the panel. Both public entry points turn away empty or
 * tiny views, then share one draw. That draw frames the blocks with PduSceneFrame, builds a
 * clipped, depth-tested transform from the Camera, and queues each block's model, block entity and
 * marker into the GUI buffer source before flushing it. The caller owns the Camera and keeps it
 * across frames: render overwrites its yaw from the animation clock until a drag or zoom sets
 * userTookOver, and reset gives control back. Input must call beginDrag before drag and endDrag
 * after it.
 */
package com.alsator.gui.pdu;

import com.alsator.blockentity.PowerDistributionUnitBE;
import com.alsator.client.AnimationClock;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;

/**
 * A 3D view of the panel and its customer blocks, drawn into a scissored
 * rectangle of a GUI. Shed devices get a red glass overlay, the panel itself
 * a light blue one.
 *
 * <p>The camera turns on its own until the user drags or zooms; after that
 * it stays where the user left it until {@link Camera#reset()}.
 */
public final class PduScene3D {

    private PduScene3D() {
    }

    /** Overlay drawn over a device that is currently shed. */
    private static final BlockState SHED_MARKER = Blocks.RED_STAINED_GLASS
            .defaultBlockState();
    /** Overlay drawn over this panel. */
    private static final BlockState PDU_MARKER = Blocks.LIGHT_BLUE_STAINED_GLASS
            .defaultBlockState();

    /**
     * Animated entry point: returns false without drawing when there is no level, no blocks, or a
     * side of 8 pixels or less, and true once the scene is drawn.
     */
    public static boolean render(GuiGraphics graphics, int left, int top,
            int width, int height, Level level, List<BlockPos> blocks,
            Map<BlockPos, PowerDistributionUnitBE.BranchDevice> devices,
            BlockPos panelPos, Camera camera, long time, float partial) {
        if (level == null || blocks.isEmpty() || width <= 8 || height <= 8)
            return false;
        // Until the user takes over, yaw is rewritten every frame from the clock at 0.5 degrees
        // per tick. The double modulo keeps it in [0, 360) even for a negative time: -10 ticks
        // gives -5 % 360 = -5, then 355. A later drag starts from the angle this left.
        if (!camera.userTookOver)
            camera.yaw = (float) (((AnimationClock.time(time, partial)
                    * AUTO_YAW_PER_TICK) % 360.0 + 360.0) % 360.0);
        return draw(graphics, left, top, width, height, level,
                blocks, devices, panelPos, camera, partial);
    }

    /** Like {@link #render}, but without the automatic turn and with no
     *  partial tick: the camera is drawn exactly as it stands. */
    public static boolean renderStill(GuiGraphics graphics, int left, int top,
            int width, int height, BlockGetter getter, List<BlockPos> blocks,
            Map<BlockPos, PowerDistributionUnitBE.BranchDevice> devices,
            BlockPos panelPos, Camera camera) {
        // Same guards as render, so draw never receives an empty list; PduSceneFrame.of would
        // return null for one.
        if (getter == null || blocks.isEmpty() || width <= 8 || height <= 8)
            return false;
        return draw(graphics, left, top, width, height, getter,
                blocks, devices, panelPos, camera, 0f);
    }

    /** The shared draw, working on any block getter. */
    private static boolean draw(GuiGraphics graphics, int left, int top,
            int width, int height, BlockGetter getter, List<BlockPos> blocks,
            Map<BlockPos, PowerDistributionUnitBE.BranchDevice> devices,
            BlockPos panelPos, Camera camera, float partial) {
        PduSceneFrame.Frame view = PduSceneFrame.of(blocks);
        double originX = view.cx();
        double originY = view.cy();
        double originZ = view.cz();

        // Pixels per block: a 200 by 120 rectangle with extent 5 and zoom 1 gives min(200, 120) *
        // 0.52 / 5 = 12.48.
        double scale = view.scale(width, height, camera.zoom);
        // Clip to the rectangle and clear depth so the scene draws over the GUI.
        graphics.flush();
        graphics.enableScissor(left, top, left + width, top + height);
        RenderSystem.clear(256, Minecraft.ON_OSX);

        // Centre on the rectangle, scale to GUI units with y flipped, then
        // pitch about X and yaw about Y.
        PoseStack pose = graphics.pose();
        pose.pushPose();
        pose.translate(left + width / 2f, top + height / 2f, 250f);
        // GUI y grows downward and world y grows upward, which is why the y scale is negative.
        pose.scale((float) scale, (float) -scale, (float) scale);
        pose.mulPose(Axis.XP.rotationDegrees(camera.pitch));
        // The yaw is multiplied last, so it acts on the blocks first. They turn about their own
        // vertical axis before the pitch tilts them toward the viewer.
        pose.mulPose(Axis.YP.rotationDegrees(camera.yaw));

        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.setShaderTexture(0, InventoryMenu.BLOCK_ATLAS);
        Lighting.setupFor3DItems();

        BlockRenderDispatcher dispatcher =
                Minecraft.getInstance().getBlockRenderer();
        var source = graphics.bufferSource();

        // Each block can be drawn in up to three passes at one pose: its model, its block entity
        // renderer, and then at most one glass cube over it.
        for (BlockPos pos : blocks) {
            BlockState state = getter.getBlockState(pos);
            if (state.isAir())
                continue;
            pose.pushPose();
            // Positions are relative to the frame centre. With blocks at x 0 to 4 and a centre of
            // 2.5, block 0 spans -2.5 to -1.5.
            pose.translate(pos.getX() - originX, pos.getY() - originY,
                    pos.getZ() - originZ);
            renderState(dispatcher, state, pose, source);
            renderBlockEntity(getter, pos, pose, source, partial);
            PowerDistributionUnitBE.BranchDevice device = devices.get(pos);
            // A dark device gets the red overlay even when it is also the panel position; the blue
            // overlay goes only where the shed test fails.
            if (device != null && device.isDark())
                renderState(dispatcher, SHED_MARKER, pose, source);
            else if (pos.equals(panelPos))
                renderState(dispatcher, PDU_MARKER, pose, source);
            pose.popPose();
        }

        // Queued geometry is only drawn here, so this has to happen while the scissor and the
        // depth test are still on.
        source.endBatch();
        pose.popPose();
        graphics.disableScissor();
        RenderSystem.disableDepthTest();
        Lighting.setupForFlatItems();
        graphics.flush();
        return true;
    }

    /** Draws a block entity on a fresh pose stack seeded with the current
     *  transform, so whatever the renderer pushes or pops stays its own. */
    private static void renderBlockEntity(BlockGetter getter, BlockPos pos,
            PoseStack outer, MultiBufferSource.BufferSource source,
            float partial) {
        BlockEntity blockEntity = getter.getBlockEntity(pos);
        if (blockEntity == null)
            return;
        PoseStack nested = new PoseStack();
        // Copying both the position and the normal matrices gives the renderer the block's exact
        // transform. Any unbalanced push or pop it makes stays off the outer stack.
        nested.last().pose().set(outer.last().pose());
        nested.last().normal().set(outer.last().normal());
        try {
            BlockEntityRenderer<BlockEntity> blockEntityRenderer =
                    Minecraft.getInstance().getBlockEntityRenderDispatcher()
                    .getRenderer(blockEntity);
            if (blockEntityRenderer == null)
                return;
            blockEntityRenderer.render(blockEntity, partial, nested, source,
                    0x00F000F0, OverlayTexture.NO_OVERLAY);
        } catch (Throwable throwable) {
            // Any Throwable is swallowed, and the model already drawn by renderState stays.
            // Set.add returns true only the first time a type goes in, so each type is warned
            // about once across all scenes.
            if (WARNED.add(blockEntity.getType()))
                LOGGER.warn("Block entity renderer for {} failed inside the "
                        + "PDU flow scene; that block will draw without its "
                        + "custom detail", blockEntity.getType(), throwable);
        }
    }

    /** Block entity types whose renderer failure has already been logged,
     *  so each is warned about only once. */
    private static final Set<BlockEntityType<?>>
            WARNED = ConcurrentHashMap.newKeySet();
    private static final Logger LOGGER =
            LogUtils.getLogger();

    /** Draws one block model at full brightness; translucent blocks go to
     *  the translucent sheet, everything else to the cutout sheet. */
    private static void renderState(BlockRenderDispatcher dispatcher,
            BlockState state, PoseStack pose,
            MultiBufferSource.BufferSource source) {
        BakedModel model = dispatcher.getBlockModel(state);
        // Only the translucent chunk layer maps to the translucent sheet; solid and cutout layers
        // all share the cutout sheet.
        RenderType layer = ItemBlockRenderTypes.getChunkRenderType(state)
                == RenderType.translucent()
                ? Sheets.translucentCullBlockSheet()
                : Sheets.cutoutBlockSheet();
        dispatcher.getModelRenderer().renderModel(pose.last(),
                source.getBuffer(layer), state, model,
                1f, 1f, 1f, 0x00F000F0,
                OverlayTexture.NO_OVERLAY);
    }

    /** Degrees of automatic yaw per tick of the animation clock. */
    private static final float AUTO_YAW_PER_TICK = 0.5f;

    /** Orbit camera: drag to turn, wheel to zoom, reset to the start pose. */
    public static final class Camera {
        /**
         * yaw and pitch are degrees, and zoom multiplies the frame's scale.
         */
        public float yaw = PduSceneFrame.START_YAW, pitch = PduSceneFrame.START_PITCH,
                zoom = 1f;
        /**
         * userTookOver stops the automatic turn and only reset clears it. dragging gates drag, so
         * moves without a preceding beginDrag are ignored.
         */
        public boolean userTookOver, dragging;
        private double lastX, lastY;

        /**
         * Stores the press point as the reference for the first drag delta.
         */
        public void beginDrag(double mouseX, double mouseY) {
            dragging = true;
            userTookOver = true;
            lastX = mouseX;
            lastY = mouseY;
        }

        public void drag(double mouseX, double mouseY) {
            if (!dragging)
                return;
            // Horizontal motion turns 0.6 degrees per pixel, with no wrap: 10 pixels right adds 6
            // degrees.
            yaw += (float) (mouseX - lastX) * 0.6f;
            // Vertical motion tilts 0.5 degrees per pixel, clamped to plus or minus 89 so the view
            // never passes over the top; 10 pixels down adds 5.
            pitch = Math.max(-89f, Math.min(89f, pitch
                    + (float) (mouseY - lastY) * 0.5f));
            lastX = mouseX;
            lastY = mouseY;
        }

        public void endDrag() {
            dragging = false;
        }

        public void zoomBy(double lines) {
            userTookOver = true;
            // One step in multiplies by 1.15 and one step out by its reciprocal, so the two
            // cancel, within 0.35 to 4.0. A zero delta takes the zoom-out branch. From 1.0, two
            // steps in give 1.3225.
            zoom = (float) Math.max(0.35, Math.min(4.0,
                    zoom * (lines > 0 ? 1.15 : 0.8695652173913044)));
        }

        /**
         * Automatic turning resumes on the next render.
         */
        public void reset() {
            yaw = PduSceneFrame.START_YAW;
            pitch = PduSceneFrame.START_PITCH;
            zoom = 1f;
            userTookOver = false;
            dragging = false;
        }
    }
}
