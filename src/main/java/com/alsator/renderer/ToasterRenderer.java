/*
 * Draws the toaster's moving parts and its power cables each frame, on top of the block's static
 * model. render turns the pose to the block's facing once, then draws the heating elements,
 * carriages and slices with the lever, the dial, tray and buttons, all in that same turned frame,
 * and the cables after it is undone. Every part is placed by translating its authored pixel offsets, multiplied by
 * PX, and reads its animation state from the block entity at the current partial tick. Cable
 * endpoints and culling bounds come from PowerConnectorRenderer.
 */
package com.alsator.renderer;

import com.alsator.ModConfiguration;
import com.alsator.block.ToasterBlock;
import com.alsator.blockentity.PowerConnectorBE;
import com.alsator.blockentity.ToasterBE;
import com.alsator.client.ModPartialModels;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Renders the toaster's animated parts and its cables.
 */
@OnlyIn(Dist.CLIENT)
public class ToasterRenderer implements BlockEntityRenderer<ToasterBE> {

    /** One render pixel, in blocks. */
    private static final float PX = 1f / 16f;

    // ── Geometry, in render pixels ────────────────────────────────────────────────────────────────

    /** X of each carriage's centre. */
    private static final float[] SLOT_X = {10.2f, 5.8f};
    /** Depth of the carriage and slice assembly. */
    private static final float SLICE_Z = 7.80f;
    /** Carriage height when fully down, and how far it rises when up. */
    private static final float CARRIAGE_Y_DOWN = 3.97f;
    /**
     * Carriage height is CARRIAGE_Y_DOWN plus the lifted fraction times this value. For example,
     * at lifted 0.75 the carriage sits at 3.97 + 0.75 * 3.6 = 6.67 px.
     */
    private static final float CARRIAGE_TRAVEL = 3.6f;
    private static final float SLICE_H = 6.40f;
    /** Lever position when down. */
    private static final float LEVER_X = 3.6f;
    /**
     * The lever rises by the same CARRIAGE_TRAVEL as the carriages, so its height starts from this
     * value and moves in step with them.
     */
    private static final float LEVER_Y_DOWN = 5.45f;
    private static final float LEVER_Z = 2.10f;

    /** Dial knob centre, and the sweep its click stops are spaced across. */
    private static final float DIAL_CX = 11.3f;
    private static final float DIAL_CY = 7.9f;
    private static final float DIAL_Z = 2.10f;
    /**
     * DIAL_SWEEP and DIAL_STEPS are only handed to be.dialAngle, which returns the Z rotation in
     * degrees for the dial.
     */
    private static final float DIAL_SWEEP = 240f;
    private static final int DIAL_STEPS = 7;

    /** The heating element rods. */
    private static final float[] ELEMENT_X = {11.34f, 9.06f, 6.94f, 4.66f};
    private static final float ELEMENT_Y = 7.10f;
    private static final float ELEMENT_Z = 7.80f;

    /** Crumb tray anchor and how far it slides out. */
    private static final float[] TRAY_ANCHOR = {8f, 1.45f, 2.20f};
    /**
     * The tray's Z is its anchor minus trayOut times this value. At trayOut 1 that is 2.20 - 4 =
     * -1.80 px, past the block's front face at Z 0.
     */
    private static final float TRAY_TRAVEL = 4f;

    /** Buttons, and how far a pressed one sinks in. */
    private static final float[] BUTTON_X = {8.4f, 5.9f};
    private static final float BUTTON_Y = 4.35f;
    private static final float BUTTON_Z = 2.20f;
    /**
     * This value is added to a pressed button's Z, in pixels.
     */
    private static final float BUTTON_PRESS = 0.18f;

    /**
     * Indexed by the stage value from be.elementStage; index 0 is the model used for unlit
     * elements.
     */
    private static final PartialModel[] ELEMENTS =
        {ModPartialModels.TOASTER_ELEMENT_0, ModPartialModels.TOASTER_ELEMENT_1, ModPartialModels.TOASTER_ELEMENT_2, ModPartialModels.TOASTER_ELEMENT_3};
    /**
     * Indexed by a slice stage after clampStage, so any stage from the block entity maps to one of
     * these six.
     */
    private static final PartialModel[] SLICES = {
        ModPartialModels.TOASTER_SLICE_0, ModPartialModels.TOASTER_SLICE_1, ModPartialModels.TOASTER_SLICE_2,
        ModPartialModels.TOASTER_SLICE_3, ModPartialModels.TOASTER_SLICE_4, ModPartialModels.TOASTER_SLICE_5
    };

    /**
     * The provider context is not used; every model is looked up through CachedBuffers when it is
     * drawn.
     */
    public ToasterRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(ToasterBE be, float partialTicks, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        BlockState state = be.getBlockState();
        // Reading FACING from a state without that property would throw, so a block entity whose
        // block is no longer a toaster draws nothing.
        if (!(state.getBlock() instanceof ToasterBlock)) return;
        // Every part below but the wires is drawn inside this push, so the facing rotation applies
        // to all of them and is undone before the wires.
        pose.pushPose();
        applyFacing(pose, state.getValue(ToasterBlock.FACING));

        renderElements(be, partialTicks, pose, buffers, state, light);
        renderCarriages(be, partialTicks, pose, buffers, state, light);
        renderFascia(be, partialTicks, pose, buffers, state, light);

        pose.popPose();
        // Wires go in the unturned frame: the terminal point is already turned to the facing, and
        // the far ends are world-axis offsets.
        renderWires(be, pose, buffers, light);
    }

    // ── wires ──────────────────────────────────────────────────────────────────────────────────────

    /**
     * Draw a cable from this toaster's terminal to each linked block, using
     * {@link PowerConnectorRenderer} for the far end's attach point and the cable itself.
     */
    private void renderWires(ToasterBE be, PoseStack pose, MultiBufferSource buffers, int light) {
        // With no links there is nothing to draw, so the wire buffer is never requested.
        if (be.links().isEmpty()) return;
        BlockPos here = be.getBlockPos();
        VertexConsumer wire = PowerConnectorRenderer.wireBuffer(buffers);
        Matrix4f matrix = pose.last().pose();

        // The toaster end is the same for every cable, so it is computed once, outside the loop.
        Vec3 a = terminalAttachPoint(be.getBlockState());

        for (BlockPos link : be.links()) {
            // A link is drawn only when PowerConnectorRenderer.drawsSpan returns true for this
            // pair of positions.
            if (!PowerConnectorRenderer.drawsSpan(be.getLevel(), here, link)) continue;

            // b is relative to the linked block. Adding the offset from here to link puts the far
            // end in this block's coordinates, the same space as a.
            Vec3 b = PowerConnectorRenderer.attachPoint(be.getLevel(), link, here);
            PowerConnectorRenderer.drawCable(wire, matrix, be.getLevel(), here, link,
                (float) a.x, (float) a.y, (float) a.z,
                (float) (link.getX() - here.getX() + b.x),
                (float) (link.getY() - here.getY() + b.y),
                (float) (link.getZ() - here.getZ() + b.z),
                light, be.tierOf(link));
        }
    }

    /**
     * Where a cable attaches to the toaster, relative to its block; the block centre for any other
     * or missing state.
     */
    public static Vec3 terminalAttachPoint(@Nullable BlockState state) {
        if (state != null && state.getBlock() instanceof ToasterBlock) {
            // The terminal is given in authored pixel-frame coordinates, and
            // ToasterBlock.fromAuthoredFrameLocal converts them for the given state.
            return ToasterBlock.fromAuthoredFrameLocal(state, 5.6, 5.1, 13.55);
        }
        return new Vec3(0.5, 0.5, 0.5);
    }

    // ── frame ──────────────────────────────────────────────────────────────────────────────────────

    private void renderElements(ToasterBE be, float partialTicks, PoseStack pose, MultiBufferSource buffers, BlockState state, int light) {
        int stage = be.elementStage(partialTicks);
        for (int element = 0; element < ELEMENT_X.length; element++) {
            // Unlit elements are drawn at stage 0.
            int drawn = be.elementLit(element) ? stage : 0;
            pose.pushPose();
            pose.translate(ELEMENT_X[element] * PX, ELEMENT_Y * PX, ELEMENT_Z * PX);
            // Both the model and its light follow the drawn stage, so an unlit rod keeps world
            // light and the stage-0 model.
            draw(pose, buffers, state, power(light, drawn), ELEMENTS[drawn]);
            pose.popPose();
        }
    }

    /** Raises the block light to an element's glow for lit stages; stage 0 keeps the world light. */
    private static int power(int light, int stage) {
        if (stage <= 0) return light;
        // The sky light is kept, and block light is raised to at least 5 + 3 × stage. For example,
        // stage 2 gives at least 11 and stage 3 gives at least 14, while a brighter world light is
        // left as it is.
        return LightTexture.pack(Math.max(LightTexture.block(light), 5 + stage * 3), LightTexture.sky(light));
    }

    private void renderCarriages(ToasterBE be, float partialTicks, PoseStack pose, MultiBufferSource buffers, BlockState state, int light) {
        // be.carriage is treated as the down fraction: 1 gives lifted 0, fully down, and 0 gives
        // the full CARRIAGE_TRAVEL up.
        float lifted = 1f - be.carriage(partialTicks);
        float carriageY = CARRIAGE_Y_DOWN + lifted * CARRIAGE_TRAVEL;   // the carriage frame and the bread
        float sliceY = carriageY + be.sliceHop(partialTicks);           // rise together; the bread also hops
        for (int carriage = 0; carriage < SLOT_X.length; carriage++) {
            // The carriage frame travels with the lever, not with the bread's hop.
            pose.pushPose();
            pose.translate(SLOT_X[carriage] * PX, carriageY * PX, SLICE_Z * PX);
            draw(pose, buffers, state, light, ModPartialModels.TOASTER_CARRIAGE);
            pose.popPose();

            // An empty slot still draws its carriage frame but skips the slice and its tilt.
            if (be.slot(carriage).isEmpty()) continue;

            // The slice tilts about a point 0.2 blocks above its origin.
            float tilt = be.sliceTilt(carriage, partialTicks);
            pose.pushPose();
            pose.translate(SLOT_X[carriage] * PX, sliceY * PX, SLICE_Z * PX);
            // When the tilt is zero, the translate-rotate-translate is skipped. The moves cancel
            // in position only when they wrap the rotation in this order.
            if (tilt != 0f) {
                pose.translate(0f, 0.2f, 0f);
                pose.mulPose(Axis.XP.rotationDegrees(tilt));
                pose.translate(0f, -0.2f, 0f);
            }
            drawCutout(pose, buffers, state, light, SLICES[clampStage(be.sliceStage(carriage))]);
            pose.popPose();
        }

        pose.pushPose();
        // The lever uses the same lifted value as the carriages, so lever and carriages always
        // stand at the same fraction of their travel.
        pose.translate(LEVER_X * PX, (LEVER_Y_DOWN + lifted * CARRIAGE_TRAVEL) * PX, LEVER_Z * PX);
        draw(pose, buffers, state, light, ModPartialModels.TOASTER_LEVER);
        pose.popPose();
    }

    /** Keeps a slice stage within the available slice models. */
    private static int clampStage(int stage) {
        // Stages past either end snap to the nearest model. For example, 9 becomes 5 and -1
        // becomes 0.
        return Math.max(0, Math.min(SLICES.length - 1, stage));
    }

    private void renderFascia(ToasterBE be, float partialTicks, PoseStack pose, MultiBufferSource buffers, BlockState state, int light) {
        pose.pushPose();
        pose.translate(DIAL_CX * PX, DIAL_CY * PX, DIAL_Z * PX);
        pose.mulPose(Axis.ZP.rotationDegrees(be.dialAngle(partialTicks, DIAL_SWEEP, DIAL_STEPS)));
        draw(pose, buffers, state, light, ModPartialModels.TOASTER_DIAL);
        pose.popPose();

        pose.pushPose();
        pose.translate(TRAY_ANCHOR[0] * PX, TRAY_ANCHOR[1] * PX,
            (TRAY_ANCHOR[2] - be.trayOut(partialTicks) * TRAY_TRAVEL) * PX);
        draw(pose, buffers, state, light, ModPartialModels.TOASTER_TRAY);
        pose.popPose();

        // Only the button whose index equals pressedButton sinks in; the lit state of each button
        // comes from a separate flag.
        int pushed = be.pressedButton();
        button(pose, buffers, state, light, 0, pushed, be.isBagel(), ModPartialModels.TOASTER_BTN_BLUE);
        button(pose, buffers, state, light, 1, pushed, be.isDown(), ModPartialModels.TOASTER_BTN_RED);
    }

    private void button(PoseStack pose, MultiBufferSource buffers, BlockState state, int light, int which, int pushed, boolean lit, PartialModel model) {
        pose.pushPose();
        pose.translate(BUTTON_X[which] * PX, BUTTON_Y * PX,
            (BUTTON_Z + (pushed == which ? BUTTON_PRESS : 0f)) * PX);
        // A lit button uses its coloured model at full brightness, and an unlit one uses the
        // shared off model under world light.
        draw(pose, buffers, state, lit ? LightTexture.FULL_BRIGHT : light, lit ? model : ModPartialModels.TOASTER_BTN_OFF);
        pose.popPose();
    }

    private static void draw(PoseStack pose, MultiBufferSource buffers, BlockState state, int light, PartialModel model) {
        // The partial model is fetched for this block state and relit with the given packed light,
        // then drawn into the solid buffer.
        CachedBuffers.partial(model, state).light(light).renderInto(pose, buffers.getBuffer(RenderType.solid()));
    }

    /** Cutout-buffer twin of {@link #draw(PoseStack, MultiBufferSource, BlockState, int, PartialModel)},
     *  used for the slices. */
    private static void drawCutout(PoseStack pose, MultiBufferSource buffers, BlockState state, int light, PartialModel model) {
        // The cutout type drops fully transparent texels, which the solid buffer used by draw
        // would not.
        CachedBuffers.partial(model, state).light(light).renderInto(pose, buffers.getBuffer(RenderType.cutout()));
    }

    /** Rotate about the block's centre to match the facing. */
    private static void applyFacing(PoseStack pose, Direction facing) {
        float degrees = switch (facing) {
            case SOUTH -> 180f;
            case WEST -> 270f;
            // NORTH, UP and DOWN fall through to 0, and the method returns without changing the
            // pose.
            case EAST -> 90f;
            default -> 0f;
        };
        if (degrees == 0f) return;
        pose.translate(0.5f, 0.5f, 0.5f);
        // Translating to the centre first makes the rotation pivot on the block's middle, not on
        // its corner. The angle is negated, so EAST turns by -90 degrees about Y.
        pose.mulPose(Axis.YP.rotationDegrees(-degrees));
        pose.translate(-0.5f, -0.5f, -0.5f);
    }

    @Override
    public AABB getRenderBoundingBox(ToasterBE be) {
        // Without links the box is the block grown by half a block on every side. With links,
        // PowerConnectorRenderer.wireBounds sizes it from the linked positions.
        return be.links().isEmpty()
            ? new AABB(be.getBlockPos()).inflate(0.5)
            : PowerConnectorRenderer.wireBounds(be.getBlockPos(), be.links());
    }

    @Override
    public boolean shouldRenderOffScreen(ToasterBE be) {
        // Returning true stops the renderer from being skipped because of where the block itself
        // sits.
        return true;
    }

    @Override
    public int getViewDistance() {
        // Extend the view distance by the wire range, capped by the configuration.
        return ModConfiguration.cappedViewDistance(64 + PowerConnectorBE.wireRange());
    }

}
