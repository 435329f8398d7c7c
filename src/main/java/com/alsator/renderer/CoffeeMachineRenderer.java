/*
 * Draws a coffee machine block entity each frame as separate partial models, posed from
 * interpolated values the block entity supplies. render rotates the whole stack to the block's
 * facing, then places each moving part by translating to its pivot and rotating. The mug, its
 * contents and the pour stream are added only in the states that need them. Power cables to linked
 * blocks are drawn last, after the facing is popped, using PowerConnectorRenderer. Every sub-pose
 * is pushed and popped so that the parts never affect one another.
 */
package com.alsator.renderer;

import com.alsator.ModConfiguration;
import com.alsator.block.CoffeeMachineBlock;
import com.alsator.block.MugContent;
import com.alsator.blockentity.CoffeeMachineBE;
import com.alsator.blockentity.PowerConnectorBE;
import com.alsator.client.ModPartialModels;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Animates the coffee machine's moving parts as layered, pivoted sub-models.
 *
 * <p>Each part is rotated about its own fixed pivot. Pivots below are in model
 * pixels and are scaled to blocks by {@link #PX}.
 */
@OnlyIn(Dist.CLIENT)
public class CoffeeMachineRenderer implements BlockEntityRenderer<CoffeeMachineBE> {

    /**
     * Converts model pixels to blocks; for example the lever pivot x of 10.6 px becomes 0.6625
     * blocks.
     */
    private static final float PX = 1f / 16f;

    /** Lever pivot. */
    private static final float[] PIVOT_LEVER = {10.6f, 13.45f, 7.6f};

    /** Boiler-gauge needle pivot. */
    private static final float[] PIVOT_NEEDLE = {4.6f, 9.7f, 1.88f};

    /** Steam-wand hinge. */
    private static final float[] PIVOT_WAND = {14.5f, 9.9f, 6.1f};

    /** Brew-rocker pivot. */
    private static final float[] PIVOT_ROCKER = {4.5f, 5.5f, 2.35f};

    /** Portafilter pivot. */
    private static final float[] PIVOT_PORTAFILTER = {10.6f, 9.0f, 5.1f};

    /** Where the mug sits on the tray. */
    private static final float[] CUP_ANCHOR = {10.6f, 3.35f, 5.1f};

    // -- Pose angles, in degrees ----------------------------------------------------

    /** Lever at rest. */
    private static final float LEVER_REST = 40f;
    /** Lever pulled fully. */
    private static final float LEVER_PULLED = -100f;

    /** Boiler gauge at zero pressure. */
    private static final float NEEDLE_OFF = -110f;
    /** Boiler gauge at full pressure. */
    private static final float NEEDLE_ON = 26f;

    /** Steam wand stowed. */
    private static final float WAND_STOW = 8f;
    /** Wand swung out over the tray. */
    private static final float WAND_OUT = 42f;
    /** The wand's sideways lean about its pivot. */
    private static final float WAND_TILT_Z = 16f;
    
    /** Brew rocker, off. */
    private static final float ROCKER_OFF = -13f;
    /**
     * Brew rocker, on; it mirrors ROCKER_OFF, so the rocker flips 26 degrees between the two
     * states.
     */
    private static final float ROCKER_ON = 13f;

    /** Portafilter locked. */
    private static final float PF_LOCKED = 0f;
    /** Portafilter loose. */
    private static final float PF_LOOSE = 22f;

    /** Resting brew level. */
    private static final float BREW_BASE = 0.4f;

    /**
     * Indexed by the block entity's mug value after clamping, so the order of this array fixes
     * which model each index shows.
     */
    private static final PartialModel[] MUGS = {
            ModPartialModels.COFFEE_MUG_CERAMIC,
            ModPartialModels.COFFEE_MUG_ENAMEL,
            ModPartialModels.COFFEE_MUG_STEEL
    };

    /**
     * Keeps no state: models come from ModPartialModels and every pose value is read from the
     * block entity on each frame.
     */
    public CoffeeMachineRenderer(BlockEntityRendererProvider.Context context) {}

    public int getViewDistance() {
        // Adds the wire range to a base of 64 so cables stay visible from far away; the sum still
        // passes through the configured cap.
        return ModConfiguration.cappedViewDistance(64 + PowerConnectorBE.wireRange());
    }

    @Override
    public boolean shouldRenderOffScreen(CoffeeMachineBE be) {
        // Always true, because the cables reach past the block and should not vanish when the
        // block itself is off screen.
        return true;
    }

    @Override
    public net.minecraft.world.phys.AABB getRenderBoundingBox(CoffeeMachineBE be) {
        // The box is built from the machine position and its link list rather than the single
        // block, so it covers the cable spans.
        return PowerConnectorRenderer.wireBounds(be.getBlockPos(), be.links());
    }

    @Override
    public void render(CoffeeMachineBE be, float partialTick, PoseStack ms, MultiBufferSource buffer,
                       int light, int overlay) {
        net.minecraft.world.level.block.state.BlockState state = be.getBlockState();
        // Returns before pushPose, so a state that is not a coffee machine leaves the pose stack
        // untouched.
        if (!(state.getBlock() instanceof CoffeeMachineBlock)) return;

        ms.pushPose();
        applyFacing(ms, state.getValue(CoffeeMachineBlock.FACING));

        // Lever, swung between rest and pulled.
        float leverAngle = Mth.lerp(be.leverSwing(partialTick), LEVER_REST, LEVER_PULLED);
        // Mth.lerp(t, a, b) gives a + t(b - a); with a swing of 0.5 the lever sits at 40 + 0.5 ×
        // (-140) = -30 degrees.
        pivoted(ms, buffer, state, light, ModPartialModels.COFFEE_LEVER, PIVOT_LEVER,
                Axis.XP.rotationDegrees(leverAngle));

        // Boiler needle, swept by pressure.
        float pressure = be.pressure(partialTick);
        // At a pressure of 0 the needle is at -110 degrees and at 1 it is at 26; halfway gives
        // -42.
        float needleAngle = Mth.lerp(pressure, NEEDLE_OFF, NEEDLE_ON);
        pivoted(ms, buffer, state, light, ModPartialModels.COFFEE_NEEDLE, PIVOT_NEEDLE,
                Axis.ZP.rotationDegrees(needleAngle));

        // Steam wand, leaned sideways, then swung between stowed and out.
        ms.pushPose();
        ms.translate(PIVOT_WAND[0] * PX, PIVOT_WAND[1] * PX, PIVOT_WAND[2] * PX);
        ms.mulPose(Axis.ZP.rotationDegrees(WAND_TILT_Z));
        // PoseStack post-multiplies, so this swing turns about an X axis that is already leaned by
        // the Z tilt; swapping the two calls would change the arc the wand follows.
        ms.mulPose(Axis.XP.rotationDegrees(Mth.lerp(be.wandSwing(partialTick), WAND_STOW, WAND_OUT)));
        draw(ms, buffer, state, light, ModPartialModels.COFFEE_WAND);
        ms.popPose();

        // Rocker, flipped by the power state.
        float rockerAngle = be.isOn() ? ROCKER_ON : ROCKER_OFF;
        // Picks one of two fixed angles with no interpolation, so the rocker snaps when the power
        // state changes.
        pivoted(ms, buffer, state, light, ModPartialModels.COFFEE_ROCKER, PIVOT_ROCKER,
                Axis.XP.rotationDegrees(rockerAngle));

        // Portafilter, turned between loose and locked.
        float pfAngle = Mth.lerp(be.lockSwing(partialTick), PF_LOOSE, PF_LOCKED);
        // The arguments run from loose to locked, so a swing of 1 means locked (0 degrees) and 0
        // means loose (22 degrees).
        pivoted(ms, buffer, state, light, ModPartialModels.COFFEE_PORTAFILTER, PIVOT_PORTAFILTER,
                Axis.YP.rotationDegrees(pfAngle));

        // The power lamp is drawn at full brightness when on.
        boolean on = be.isOn();
        // When on, fixed full-bright light replaces the world light, so the lamp glows even in
        // darkness.
        draw(ms, buffer, state, on ? 0x00F0_00F0 : light,
                on ? ModPartialModels.COFFEE_LAMP_ON : ModPartialModels.COFFEE_LAMP_OFF);

        if (be.hasMug()) {
            renderMug(be, partialTick, ms, buffer, state, light);
        }

        if (be.isPouring()) {
            // Drawn in the faced machine frame, not under the mug anchor, so it does not move with
            // the mug transform.
            draw(ms, buffer, state, light, ModPartialModels.COFFEE_STREAM);
        }

        ms.popPose();

        // Called after the faced pose is popped: the terminal point is already turned to the
        // facing, and the far ends are world-axis offsets.
        renderWires(be, ms, buffer, light);
    }

    private void renderMug(CoffeeMachineBE be, float partialTick, PoseStack ms, MultiBufferSource buffer,
                           net.minecraft.world.level.block.state.BlockState state, int light) {
        // An out-of-range index is clamped, so 5 shows the last model (index 2) and -1 shows the
        // first.
        int mug = Mth.clamp(be.mug(), 0, MUGS.length - 1);
        ms.pushPose();
        ms.translate(CUP_ANCHOR[0] * PX, CUP_ANCHOR[1] * PX, CUP_ANCHOR[2] * PX);

        MugContent content = be.trayContent();
        if (content == MugContent.MILK || content == MugContent.LATTE) {
            // Milk and latte use their own fill models.
            draw(ms, buffer, state, light, content == MugContent.LATTE
                    ? ModPartialModels.COFFEE_FILL_LATTE : ModPartialModels.COFFEE_FILL_MILK);
        } else {
            // Espresso is the brew surface, scaled upward with the fill level.
            float fill = be.displayFill(partialTick);
            // Fill levels of 0.02 or less draw no brew surface at all, so a nearly empty mug is
            // not drawn with a flat sliver.
            if (fill > 0.02f) {
                ms.pushPose();
                // The translate, scale and translate back scale the brew about the height 0.025;
                // at a fill of 0.5, a vertex at y = 0.125 ends up at 0.025 + 0.5 × 0.1 = 0.075.
                ms.translate(0f, 0.025f, 0f);
                ms.scale(1f, fill, 1f);
                ms.translate(0f, -0.025f, 0f);
                draw(ms, buffer, state, light, ModPartialModels.COFFEE_BREW);
                ms.popPose();
            }
        }

        // The mug is drawn after its contents but under the same anchor, so both share one origin.
        draw(ms, buffer, state, light, MUGS[mug]);
        ms.popPose();
    }

    /**
     * Draws the power cables from the machine's terminal to each linked block, using
     * {@link PowerConnectorRenderer}.
     */
    private void renderWires(CoffeeMachineBE be, PoseStack ms, MultiBufferSource buffer, int light) {
        // Exits before a buffer is requested when there are no links.
        if (be.links().isEmpty()) return;
        BlockPos pos = be.getBlockPos();
        VertexConsumer vc = PowerConnectorRenderer.wireBuffer(buffer);
        Matrix4f m = ms.last().pose();

        Vec3 anchor = terminalAttachPoint(be.getBlockState());

        for (BlockPos link : be.links()) {
            // Skip spans that are drawn from the other end.
            if (!PowerConnectorRenderer.drawsSpan(be.getLevel(), pos, link)) continue;

            // The far end is the link's attach point plus the link's offset from the machine, so
            // both ends are relative to this block's origin.
            Vec3 far = PowerConnectorRenderer.attachPoint(be.getLevel(), link, pos);
            PowerConnectorRenderer.drawCable(vc, m,
                    (float) anchor.x, (float) anchor.y, (float) anchor.z,
                    (float) (link.getX() - pos.getX() + far.x),
                    (float) (link.getY() - pos.getY() + far.y),
                    (float) (link.getZ() - pos.getZ() + far.z),
                    light, be.tierOf(link));
        }
    }

    /**
     * Where cables leave the machine, in block-local coordinates. Falls back to the block
     * centre for a missing or foreign state.
     */
    public static Vec3 terminalAttachPoint(@Nullable net.minecraft.world.level.block.state.BlockState state) {
        // A null state or a state that is not a coffee machine falls back to the block centre, so
        // callers always get a point.
        if (state == null || !(state.getBlock() instanceof CoffeeMachineBlock)) {
            return new Vec3(0.5, 0.5, 0.5);
        }
        // Static and dependent only on the state, so any caller can compute the same cable
        // endpoint without the block entity.
        return CoffeeMachineBlock.fromAuthoredFrameLocal(state, 11.2, 5.7, 15.9);
    }

    /** Draw a partial model rotated about {@code pivot}. */
    private static void pivoted(PoseStack ms, MultiBufferSource buffer,
                                net.minecraft.world.level.block.state.BlockState state, int light,
                                PartialModel model, float[] pivot, org.joml.Quaternionf rotation) {
        ms.pushPose();
        // There is no translate back after rotating, so each part model is drawn with its origin
        // at the pivot.
        ms.translate(pivot[0] * PX, pivot[1] * PX, pivot[2] * PX);
        ms.mulPose(rotation);
        draw(ms, buffer, state, light, model);
        ms.popPose();
    }

    private static void draw(PoseStack ms, MultiBufferSource buffer,
                             net.minecraft.world.level.block.state.BlockState state, int light,
                             PartialModel model) {
        // Every part goes into the solid render type, and the state is passed so the partial model
        // is looked up in the cache for that block state.
        CachedBuffers.partial(model, state).light(light).renderInto(ms, buffer.getBuffer(RenderType.solid()));
    }

    /** Rotate the model about the block centre to match the block's facing. */
    private static void applyFacing(PoseStack ms, Direction facing) {
        // NORTH and any other direction map to 0, which skips the transform entirely; EAST becomes
        // a -90 degree turn about the Y axis.
        float angle = switch (facing) {
            case EAST -> 90;
            case SOUTH -> 180;
            case WEST -> 270;
            default -> 0;
        };
        if (angle == 0) return;
        // Translating to the centre, rotating, then translating back turns the model about the
        // block centre instead of its corner.
        ms.translate(0.5f, 0.5f, 0.5f);
        ms.mulPose(Axis.YP.rotationDegrees(-angle));
        ms.translate(-0.5f, -0.5f, -0.5f);
    }
}
