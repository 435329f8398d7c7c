/*
 * Animates the lower half of a two-block water cooler. It draws bottle water scaled by fill level,
 * with bubbles while pouring, and three tap paddles with the pouring one pressed and its stream
 * shown. It also draws three status lamps, the rocker switch, the tray mug with its drink, and
 * cables to linked blocks. render checks the block and half, then rotates the pose about the block
 * centre to the facing. It then draws each piece as a cached partial model in the solid layer, and
 * the cables once the rotation is popped. Positions are authored in sixteenths of a block and
 * scaled by PX. The per-tap arrays are indexed by tap ordinal or by drink index.
 */
package com.alsator.renderer;

import com.alsator.ModConfiguration;
import com.alsator.block.WaterCoolerBlock;
import com.alsator.blockentity.PowerConnectorBE;
import com.alsator.blockentity.WaterCoolerBE;
import com.alsator.client.ModPartialModels;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

@OnlyIn(Dist.CLIENT)
public class WaterCoolerRenderer implements BlockEntityRenderer<WaterCoolerBE> {

    /**
     * Multiplying an authored coordinate by PX gives block units, for example 8.0 * PX = 0.5.
     */
    private static final float PX = 1 / 16f;

    /**
     * Tap x positions. They pair index by index with PADDLES and STREAMS, which renderPaddles
     * reads with the same index or tap ordinal.
     */
    private static final float[] TAP_X = {5.8f, 8.0f, 10.2f};
    private static final float PADDLE_PIVOT_Y = 12.65f;
    private static final float PADDLE_PIVOT_Z = 2.3f;
    private static final float SPOUT_TIP_Y = 9.2f;
    private static final float SPOUT_TIP_Z = 5.3f;
    private static final float PADDLE_REST = 0.0f;

    /**
     * Degrees the pouring tap's paddle tilts about the x axis; idle paddles stay at PADDLE_REST.
     */
    private static final float PADDLE_PRESSED = 20.0f;

    private static final float[] ROCKER_PIVOT = {2.5f, 7.0f, 2.84f};
    /**
     * The rocker angle is lerped between these by the switch swing value: 0 gives -13, 0.5 gives 0
     * and 1 gives 13 degrees.
     */
    private static final float ROCKER_OFF = -13.0f;
    private static final float ROCKER_ON = 13.0f;

    private static final float LAMP_X = 2.5f;
    private static final float LAMP_Z = 2.82f;
    /**
     * Heights run top to bottom for the chiller, carbonator and power lamps, in the same order as
     * the models array in renderLamps.
     */
    private static final float[] LAMP_Y = {12.4f, 11.0f, 9.6f};

    private static final float[] CUP_ANCHOR = {8.0f, 4.4f, 5.4f};

    private static final float FILL_BASE = 0.42f;

    /**
     * The water body is scaled vertically about WATER_BODY_BASE. At full fill its top reaches
     * WATER_BODY_TOP, which renderGlug uses to find the surface.
     */
    private static final float WATER_BODY_BASE = 21.5f;
    private static final float WATER_BODY_TOP = 29.2f;

    private static final float BUBBLE_Z = 4.05f;
    private static final int BUBBLE_COUNT = 3;

    /**
     * Indexed by be.mug() after clamping, so an out-of-range mug value shows the first or last
     * model instead of throwing.
     */
    private static final PartialModel[] MUGS = {
        ModPartialModels.COFFEE_MUG_CERAMIC,
        ModPartialModels.COFFEE_MUG_ENAMEL,
        ModPartialModels.COFFEE_MUG_STEEL
    };
    private static final PartialModel[] PADDLES = {
        ModPartialModels.COOLER_PADDLE_SPRING,
        ModPartialModels.COOLER_PADDLE_CHILLED,
        ModPartialModels.COOLER_PADDLE_SPARKLING
    };
    private static final PartialModel[] STREAMS = {
        ModPartialModels.COOLER_STREAM_SPRING,
        ModPartialModels.COOLER_STREAM_CHILLED,
        ModPartialModels.COOLER_STREAM_SPARKLING
    };
    private static final PartialModel[] FILLS = {
        ModPartialModels.COOLER_FILL_SPRING,
        ModPartialModels.COOLER_FILL_CHILLED,
        ModPartialModels.COOLER_FILL_SPARKLING
    };

    public WaterCoolerRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public AABB getRenderBoundingBox(WaterCoolerBE be) {
        // Covers the wire spans plus one block upward. The water base at 21.5 px lies above 16 px,
        // inside the upper block, yet this lower-half renderer draws it.
        return PowerConnectorRenderer.wireBounds(be.getBlockPos(), be.links())
                .expandTowards(0, 1, 0);
    }

    @Override
    public boolean shouldRenderOffScreen(WaterCoolerBE be) {
        // Always true: cables and the upper-block water reach beyond the lower block's own bounds.
        return true;
    }

    @Override
    public int getViewDistance() {
        // View distance grows with the wire range and is then passed through
        // ModConfiguration.cappedViewDistance.
        return ModConfiguration.cappedViewDistance(64 + PowerConnectorBE.wireRange());
    }

    @Override
    public void render(WaterCoolerBE be, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay) {
        BlockState state = be.getBlockState();
        if (!(state.getBlock() instanceof WaterCoolerBlock)) return;
        // Only the lower half draws. Drawing from the upper half too would render every part
        // twice.
        if (state.getValue(WaterCoolerBlock.HALF) != DoubleBlockHalf.LOWER) return;

        pose.pushPose();
        // Everything up to the pop is drawn in the rotated pose, so all authored offsets stay in the
        // model's own north-facing frame.
        applyFacing(pose, state.getValue(WaterCoolerBlock.FACING));

        // Water gets the light of the block above because the bottle sits in the upper block;
        // lightAbove falls back to the given light when there is no level.
        renderWater(be, partialTick, pose, buffers, state, lightAbove(be, light));
        renderPaddles(be, partialTick, pose, buffers, state, light);
        renderLamps(be, pose, buffers, state, light);
        float rockerAngle = Mth.lerp(be.switchSwing(partialTick), ROCKER_OFF, ROCKER_ON);
        pivoted(pose, buffers, state, light, ModPartialModels.COOLER_ROCKER,
                ROCKER_PIVOT, Axis.XP.rotationDegrees(rockerAngle));
        renderTray(be, partialTick, pose, buffers, state, light);

        pose.popPose();
        // Wires go in the unturned frame: the terminal point is already turned to the facing, and
        // the far ends are world-axis offsets.
        renderWires(be, pose, buffers, light);
    }

    private void renderWater(WaterCoolerBE be, float partialTick, PoseStack pose,
            MultiBufferSource buffers, BlockState state, int aboveLight) {
        float fill = be.bottleFill(partialTick);
        // Fill at or below 0.02 counts as empty, so taper, body and bubbles are all skipped.
        if (fill <= 0.02f) return;

        draw(pose, buffers, state, aboveLight, ModPartialModels.COOLER_WATER_TAPER);

        pose.pushPose();
        // Translating, scaling and translating back scales about y = WATER_BODY_BASE rather than
        // the block floor. The water base stays fixed and only the top moves. At fill 0.5, a
        // vertex at 29.2 px maps to 21.5 + 7.7 * 0.5 = 25.35 px.
        pose.translate(0, WATER_BODY_BASE * PX, 0);
        pose.scale(1f, fill, 1f);
        pose.translate(0, -WATER_BODY_BASE * PX, 0);
        draw(pose, buffers, state, aboveLight, ModPartialModels.COOLER_WATER_BODY);
        pose.popPose();

        if (be.isPouring()) renderGlug(be, partialTick, pose, buffers, state, aboveLight, fill);
    }

    private void renderGlug(WaterCoolerBE be, float partialTick, PoseStack pose,
            MultiBufferSource buffers, BlockState state, int aboveLight, float fill) {
        float phase = be.glugPhase(partialTick);
        // The surface follows the scaled body, for example fill 0.5 gives 25.35 px.
        float surfaceY = WATER_BODY_BASE + (WATER_BODY_TOP - WATER_BODY_BASE) * fill;
        for (int i = 0; i < BUBBLE_COUNT; i++) {
            // Each bubble is offset by a third of a cycle. With phase 0.5 the t values are 0.5,
            // 0.833 and 0.167, the last after wrapping past 1.
            float t = (phase + (float) i / BUBBLE_COUNT) % 1f;
            // t moves y from 0.6 px above the base up to 0.6 px below the surface. The next line
            // drops t near 1. It drops every bubble when the surface is within 1.2 px of the base,
            // which happens when fill is below about 0.156.
            float y = WATER_BODY_BASE + 0.6f + t * (surfaceY - WATER_BODY_BASE - 1.2f);
            if (y >= surfaceY - 0.6f) continue;
            float x = 8.0f + Mth.sin((t + i) * 6.283f) * 1.6f;
            pose.pushPose();
            pose.translate(x * PX, y * PX, BUBBLE_Z * PX);
            // Scale starts at 0.6 at t = 0, peaks at 1.0 at t = 0.5 and falls back toward 0.6 as t
            // nears 1.
            float s = 0.6f + 0.4f * Mth.sin(t * 3.14159f);
            pose.scale(s, s, s);
            draw(pose, buffers, state, aboveLight, ModPartialModels.COOLER_BUBBLE);
            pose.popPose();
        }
    }

    private void renderPaddles(WaterCoolerBE be, float partialTick, PoseStack pose,
            MultiBufferSource buffers, BlockState state, int worldLight) {
        // A paddle is pressed and a stream drawn only while pouring; pouringTap is not consulted
        // otherwise.
        WaterCoolerBlock.Tap pouring = be.isPouring() ? be.pouringTap() : null;
        for (int i = 0; i < PADDLES.length; i++) {
            boolean on = pouring != null && pouring.ordinal() == i;
            float angle = on ? PADDLE_PRESSED : PADDLE_REST;
            pivoted(pose, buffers, state, worldLight, PADDLES[i],
                    new float[]{TAP_X[i], PADDLE_PIVOT_Y, PADDLE_PIVOT_Z},
                    Axis.XP.rotationDegrees(angle));
        }
        if (pouring != null) {
            pose.pushPose();
            // The y offset of 0.575 blocks equals SPOUT_TIP_Y * PX.
            pose.translate(TAP_X[pouring.ordinal()] * PX, 0.575f, SPOUT_TIP_Z * PX);
            draw(pose, buffers, state, worldLight, STREAMS[pouring.ordinal()]);
            pose.popPose();
        }
    }

    private void renderLamps(WaterCoolerBE be, PoseStack pose,
            MultiBufferSource buffers, BlockState state, int worldLight) {
        // Chiller lamp: off when the cooler is off, cyan once cold, amber while chilling,
        // otherwise off. isCold is tested first, so cyan wins when both hold.
        PartialModel chiller = !be.isOn() ? ModPartialModels.COOLER_LAMP_OFF
                : be.isCold() ? ModPartialModels.COOLER_LAMP_CYAN
                : be.isChilling() ? ModPartialModels.COOLER_LAMP_AMBER
                : ModPartialModels.COOLER_LAMP_OFF;
        PartialModel[] models = {
            chiller,
            be.isOn() && be.isCarbonatorReady()
                    ? ModPartialModels.COOLER_LAMP_WHITE : ModPartialModels.COOLER_LAMP_OFF,
            be.isOn() && be.hasPower()
                    ? ModPartialModels.COOLER_LAMP_GREEN : ModPartialModels.COOLER_LAMP_OFF
        };
        for (int i = 0; i < models.length; i++) {
            // Lit lamps ignore world light and render at full brightness; unlit ones use the
            // block's own light.
            boolean lit = models[i] != ModPartialModels.COOLER_LAMP_OFF;
            pose.pushPose();
            pose.translate(LAMP_X * PX, LAMP_Y[i] * PX, LAMP_Z * PX);

            draw(pose, buffers, state, lit ? LightTexture.FULL_BRIGHT : worldLight, models[i]);
            pose.popPose();
        }
    }

    private void renderTray(WaterCoolerBE be, float partialTick, PoseStack pose,
            MultiBufferSource buffers, BlockState state, int worldLight) {
        if (!be.hasMug()) return;
        pose.pushPose();
        pose.translate(CUP_ANCHOR[0] * PX, CUP_ANCHOR[1] * PX, CUP_ANCHOR[2] * PX);

        float trayFill = be.mugFill(partialTick);
        // The liquid is scaled about FILL_BASE within the mug frame, in the same way as the
        // bottle, so its bottom stays on the mug floor.
        if (trayFill > 0.02f) {
            int drink = drinkIndex(be);
            pose.pushPose();
            pose.translate(0, FILL_BASE * PX, 0);
            pose.scale(1f, trayFill, 1f);
            pose.translate(0, -FILL_BASE * PX, 0);
            draw(pose, buffers, state, worldLight, FILLS[drink]);
            pose.popPose();
        }

        draw(pose, buffers, state, worldLight,
                MUGS[Mth.clamp(be.mug(), 0, MUGS.length - 1)]);
        pose.popPose();
    }

    private static int drinkIndex(WaterCoolerBE be) {
        WaterCoolerBlock.Tap pouring = be.pouringTap();
        // While a tap pours, the fill matches that tap's ordinal. Otherwise the tray content picks
        // it, and anything other than chilled or sparkling water uses index 0.
        if (pouring != null) return pouring.ordinal();
        return switch (be.trayContent()) {
            case CHILLED_WATER -> 1;
            case SPARKLING_WATER -> 2;
            default -> 0;
        };
    }

    private void renderWires(WaterCoolerBE be, PoseStack pose, MultiBufferSource buffers, int worldLight) {
        if (be.links().isEmpty()) return;

        BlockPos pos = be.getBlockPos();
        VertexConsumer vc = PowerConnectorRenderer.wireBuffer(buffers);
        Matrix4f mat = pose.last().pose();

        Vec3 attach = terminalAttachPoint(be.getBlockState());
        for (BlockPos link : be.links()) {
            // PowerConnectorRenderer.drawsSpan decides, per link, whether this end draws the
            // cable.
            if (!PowerConnectorRenderer.drawsSpan(be.getLevel(), pos, link)) {
                continue;
            }

            // The far attach point is relative to the linked block, so the link's offset is added
            // to bring it into this block's frame. For example, a link 3 blocks east with far.x
            // 0.5 gives x 3.5.
            Vec3 far = PowerConnectorRenderer.attachPoint(be.getLevel(), link, pos);
            PowerConnectorRenderer.drawCable(vc, mat, be.getLevel(), pos, link,
                    (float) attach.x, (float) attach.y, (float) attach.z,
                    (float) (link.getX() - pos.getX() + far.x),
                    (float) (link.getY() - pos.getY() + far.y),
                    (float) (link.getZ() - pos.getZ() + far.z),
                    worldLight, be.tierOf(link));
        }
    }

    /**
     * Cable anchor on the cooler, in block-relative units, converted from the authored point (8.0,
     * 6.6, 13.25). It falls back to the block centre when the state is null or not a cooler.
     */
    public static Vec3 terminalAttachPoint(@Nullable BlockState state) {
        if (state == null || !(state.getBlock() instanceof WaterCoolerBlock)) {
            return new Vec3(0.5, 0.5, 0.5);
        }
        return WaterCoolerBlock.fromAuthoredFrameLocal(state, 8.0, 6.6, 13.25);
    }

    private static int lightAbove(WaterCoolerBE be, int packedLight) {
        if (be.getLevel() == null) return packedLight;
        return LevelRenderer.getLightColor(be.getLevel(), be.getBlockPos().above());
    }

    /**
     * Translates to the pivot, then rotates, so the model turns about the pivot point rather than
     * the block origin; the pose is restored afterwards.
     */
    private static void pivoted(PoseStack pose, MultiBufferSource buffers, BlockState state, int light,
            PartialModel model, float[] pivot, Quaternionf swing) {
        pose.pushPose();
        pose.translate(pivot[0] * PX, pivot[1] * PX, pivot[2] * PX);
        pose.mulPose(swing);
        draw(pose, buffers, state, light, model);
        pose.popPose();
    }

    private static void draw(PoseStack pose, MultiBufferSource buffers, BlockState state,
            int light, PartialModel model) {
        // Every part goes to the solid layer at the light passed in.
        CachedBuffers.partial(model, state)
                .light(light)
                .renderInto(pose, buffers.getBuffer(RenderType.solid()));
    }

    private static void applyFacing(PoseStack pose, Direction facing) {
        // NORTH, and any direction not listed, maps to 0 degrees; the angle is then applied
        // negated about +Y.
        float deg = switch (facing) {
            case EAST -> 90f;
            case SOUTH -> 180f;
            case WEST -> 270f;
            default -> 0f;
        };
        // No rotation is needed at 0 degrees, so the pose is left untouched.
        if (deg == 0f) return;
        // Translating to the centre, rotating and translating back turns the model about the block
        // centre instead of its corner, keeping it inside the block.
        pose.translate(0.5f, 0.5f, 0.5f);
        pose.mulPose(Axis.YP.rotationDegrees(-deg));
        pose.translate(-0.5f, -0.5f, -0.5f);
    }
}
