/*
 * Draws an oven block entity on the client: after turning the pose to the block's facing, it draws
 * the cavity, the control panel and the door, then any power wires once the facing is popped. Each
 * part sits inside its own push and pop, so every later part starts from the same faced frame. All
 * live state is read from the block entity and never changed here: heating, lit cavity, loaded tin,
 * bake fraction, door swing, knob position, pressed button, timer, temperature and links. Parts are cached partial models
 * placed by pixel offsets. The readout's digit models are chosen by two pure helpers that turn
 * ticks or degrees into four digit indices.
 */
package com.alsator.renderer;

import com.alsator.ModConfiguration;
import com.alsator.baking.CakeFlavor;
import com.alsator.block.OvenBlock;
import com.alsator.blockentity.OvenBE;
import com.alsator.blockentity.PowerConnectorBE;
import com.alsator.client.ModPartialModels;
import com.alsator.registry.ModItems;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * The oven: heating elements, the tin with batter or baked cake in the cavity, the door swinging on its top hinge,
 * the control panel (knob, two buttons, four-digit readout) and any power wires. Moving parts are drawn with
 * {@link CachedBuffers#partial(PartialModel, BlockState)}. {@link #getViewDistance()} includes the wire range,
 * capped by the mod configuration.
 */
@OnlyIn(Dist.CLIENT)
public class OvenRenderer implements BlockEntityRenderer<OvenBE> {

    /** One pixel, 1/16 of a block. */
    private static final float PX = 0.0625f;

    /**
     * Door hinge line in oven-local pixels; renderDoor translates here, with x at the block
     * centre, and rotates about X, so the door swings round this line.
     */
    private static final float HINGE_Y = 1.7f;
    private static final float HINGE_Z = 1.05f;

    // The tin's anchor point in oven-local pixels.
    private static final float[] TIN_ANCHOR = {8f, 5.36f, 7.55f};
    /** Base height scale of the batter/cake column. */
    private static final float TIN_H = 1.05f;
    /** Column scale at bake fraction 0, in units of {@link #TIN_H}; also the fraction at which batter becomes cake. */
    private static final float BAKE_LOW = 0.55f;
    /** Column scale at bake fraction 1, in units of {@link #TIN_H}. */
    private static final float BAKE_HIGH = 1.95f;

    // Knob centre in oven-local pixels.
    private static final float DIAL_CX = 12.7f;
    private static final float DIAL_CY = 13.55f;
    private static final float DIAL_Z = 1.3f;
    /** Knob angles for dial positions 0..2, in degrees. */
    private static final float[] DIAL_ANGLES = {45f, 90f, 135f};

    // The two button centres in oven-local pixels. The press displacement is along +Z.
    private static final float[] BUTTON_X = {9.7f, 8.1f};
    private static final float BUTTON_Y = 13.55f;
    private static final float BUTTON_Z = 1.42f;
    /** Rest → fully pressed travel along +Z, in oven-local pixels. */
    private static final float BUTTON_PRESS = 0.16f;

    // Readout digit positions, left to right, in oven-local pixels.
    private static final float[] DIGIT_X = {6.3f, 5.05f, 3.3f, 2.05f};
    /** Colon centred between the middle two digits. */
    private static final float COLON_X = (5.05f + 3.3f) / 2f;
    private static final float READOUT_Y = 13.5f;
    /** Depth of the readout faces, in oven-local pixels. */
    private static final float READOUT_Z = 1.45f;

    /** Door angle when fully open, degrees about the hinge. */
    private static final float DOOR_OPEN = -88f;

    /** All ten 7-segment digits, indexed by value. */
    private static final PartialModel[] DIGITS = {
        ModPartialModels.OVEN_DIGIT_0,
        ModPartialModels.OVEN_DIGIT_1, ModPartialModels.OVEN_DIGIT_2, ModPartialModels.OVEN_DIGIT_3,
        ModPartialModels.OVEN_DIGIT_4, ModPartialModels.OVEN_DIGIT_5, ModPartialModels.OVEN_DIGIT_6,
        ModPartialModels.OVEN_DIGIT_7, ModPartialModels.OVEN_DIGIT_8, ModPartialModels.OVEN_DIGIT_9};

    public OvenRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(OvenBE be, float partialTick, PoseStack ms,
                       MultiBufferSource buffers, int light, int overlay) {
        BlockState state = be.getBlockState();
        // FACING is read next, and getValue throws for a state without that property, so a block
        // entity whose state is not an oven draws nothing.
        if (!(state.getBlock() instanceof OvenBlock)) return;

        boolean started = be.isHeating();
        boolean cavity = be.isCavityLit();

        // One outer push holds the facing rotation; every part helper pushes and pops its own
        // offsets so each starts from this faced frame, and the final pop leaves the caller's
        // stack as it was.
        ms.pushPose();
        applyFacing(ms, state.getValue(OvenBlock.FACING));

        renderCavity(be, ms, buffers, state, light, started, cavity);
        renderPanel(be, ms, buffers, state, light);
        renderDoor(be, partialTick, ms, buffers, state, light, cavity);

        ms.popPose();
        // Wires go in the unturned frame: the terminal point is already turned to the facing, and
        // the far ends are world-axis offsets.
        renderWires(be, ms, buffers, light);
    }

    // ───────────────────── cavity: heating elements, tin and batter/cake ──────

    private void renderCavity(OvenBE be, PoseStack ms, MultiBufferSource buffers, BlockState state,
                              int light, boolean started, boolean cavity) {
        // Heating elements glow at full brightness while heating.
        draw(ms, buffers, state, started ? 0xF000F0 : light,
            started ? ModPartialModels.OVEN_ELEMENTS_ON : ModPartialModels.OVEN_ELEMENTS_OFF);

        ItemStack tin = be.loaded();
        // With no tin loaded only the heating elements are drawn.
        if (tin.isEmpty()) return;

        ms.pushPose();
        ms.translate(TIN_ANCHOR[0] * PX, TIN_ANCHOR[1] * PX, TIN_ANCHOR[2] * PX);

        // The tin and its contents are full-bright while the cavity is lit.
        int bakeLight = cavity ? 0xF000F0 : light;

        draw(ms, buffers, state, bakeLight, ModPartialModels.OVEN_TIN);

        CakeFlavor flavor = flavourOf(tin);
        // A stack that matches no filled mold, such as an empty mold, gets the tin alone.
        if (flavor != null) {
            float f = be.bakeFraction();
            boolean risen = f >= BAKE_LOW;
            // The column grows with the bake fraction:
            // scale Y by 1.05×(BAKE_LOW + (BAKE_HIGH−BAKE_LOW)·f).

            float yScale = 1.05f * (BAKE_LOW + (BAKE_HIGH - BAKE_LOW) * f);
            // Scaling only Y stretches the column up from the tin anchor. With the literal 1.05, f
            // = 0 gives 0.5775, f = 0.55 (the batter-to-cake switch) gives 1.386, and f = 1 gives
            // 2.0475. The scale is undone by the pop below.
            ms.scale(1f, yScale, 1f);
            draw(ms, buffers, state, bakeLight,
                risen ? ModPartialModels.OVEN_CAKE.get(flavor) : ModPartialModels.OVEN_BATTER.get(flavor));
        }
        ms.popPose();
    }

    /**
     * Linear search over all flavours: returns the first flavour whose filled mold the stack is,
     * or null when none matches.
     */
    private static CakeFlavor flavourOf(ItemStack tin) {
        for (CakeFlavor f : CakeFlavor.values())
            if (tin.is(ModItems.filledCakeMold(f).get())) return f;
        return null;
    }

    // ───────────────────── door: swung about its top hinge ───────

    private void renderDoor(OvenBE be, float partialTick, PoseStack ms, MultiBufferSource buffers,
                            BlockState state, int light, boolean cavity) {
        ms.pushPose();
        // Moves the origin to the hinge so that the X rotation pivots there rather than at the
        // block corner.
        ms.translate(0.5f, HINGE_Y * PX, HINGE_Z * PX);

        // The glass is drawn translucent and glows while the cavity is lit.
        ms.mulPose(Axis.XP.rotationDegrees(be.doorSwing(partialTick) * DOOR_OPEN));
        // The swing scales DOOR_OPEN; for example, a swing of 0.5 gives 0.5 × −88 = −44 degrees
        // about X.
        draw(ms, buffers, state, light, ModPartialModels.OVEN_DOOR);
        // The frame above goes to the solid buffer and the glass goes to the translucent one
        // through drawGlass; both share the rotated pose.
        drawGlass(ms, buffers, state, cavity ? 0xF000F0 : light,
            cavity ? ModPartialModels.OVEN_GLASS_ON : ModPartialModels.OVEN_GLASS_OFF);
        ms.popPose();
    }

    // ──────────────────── panel: knob, buttons and readout ────────────────────

    private void renderPanel(OvenBE be, PoseStack ms, MultiBufferSource buffers,
                             BlockState state, int light) {
        // Index of the held button, compared against 0 (green) and 1 (amber) in button(); any
        // other value leaves both buttons at rest.
        int held = be.pressedButton();

        ms.pushPose();
        ms.translate(DIAL_CX * PX, DIAL_CY * PX, DIAL_Z * PX);
        // The knob turns about Z through its own centre, because the translation to that centre
        // comes first.
        float appliedRotation = knobAngle(be);
        ms.mulPose(Axis.ZP.rotationDegrees(appliedRotation));
        draw(ms, buffers, state, light, ModPartialModels.OVEN_KNOB);
        ms.popPose();
        button(ms, buffers, state, light, 0, held, be.isStarted(), ModPartialModels.OVEN_BTN_GREEN);
        button(ms, buffers, state, light, 1, held, be.isLampOn(), ModPartialModels.OVEN_BTN_AMBER);

        // The readout shows the remaining time while a timer runs, the temperature otherwise.

        int remaining = be.remainingTicks();
        // A negative remainingTicks means no timer. Zero still counts as running, so it shows
        // 00:00 with a lit colon.
        boolean running = remaining >= 0;
        int[] digits = running ? clockDigits(remaining) : temperatureDigits(be.celsius());
        for (int i = 0; i < DIGIT_X.length; i++) {
            ms.pushPose();
            ms.translate(DIGIT_X[i] * PX, READOUT_Y * PX, READOUT_Z * PX);
            int d = digits[i];
            // Digits always use packed full-bright light whatever the world light is. A −1 from
            // temperatureDigits picks the blank model, and 0..9 index DIGITS.
            draw(ms, buffers, state, 0xF000F0,
                d < 0 ? ModPartialModels.OVEN_DIGIT_BLANK : DIGITS[d]);
            ms.popPose();
        }
        ms.pushPose();
        ms.translate(COLON_X * PX, READOUT_Y * PX, READOUT_Z * PX);
        draw(ms, buffers, state, running ? 0xF000F0 : light,
            running ? ModPartialModels.OVEN_COLON_ON : ModPartialModels.OVEN_COLON_OFF);
        ms.popPose();
    }

    /**
     * Knob rotation in degrees, interpolated between the neighbouring dial positions.
     */
    private static float knobAngle(OvenBE be) {
        // The position is read with a partial tick of 0 and may fall between dial stops.
        float pos = be.knobPosition(0f);
        // lo is clamped to 0..2 and hi to lo + 1, also clamped. At or past the last stop both ends
        // give 135, and below 0, t clamps to 0.
        int lo = Mth.clamp((int) Math.floor(pos), 0, DIAL_ANGLES.length - 1);
        int hi = Mth.clamp(lo + 1, 0, DIAL_ANGLES.length - 1);
        float t = Mth.clamp(pos - lo, 0f, 1f);
        // Subtracting 90 makes the middle stop the zero angle. For example, pos 1.5 gives lo 1, hi
        // 2, t 0.5, a lerp of 112.5 and a result of 22.5 degrees; pos 0 gives −45 and pos 2 gives
        // 45.
        return Mth.lerp(t, DIAL_ANGLES[lo], DIAL_ANGLES[hi])
            - 90f;
    }

    private void button(PoseStack ms, MultiBufferSource buffers, BlockState state, int light,
                        int which, int held, boolean lampOn,
                        PartialModel lampOnModel) {
        ms.pushPose();
        // A held button moves BUTTON_PRESS pixels along +Z, which is 0.01 of a block. The lamp
        // flag picks the coloured model at full-bright light, and otherwise the shared off model
        // at world light.
        ms.translate(BUTTON_X[which] * PX, BUTTON_Y * PX,
            (BUTTON_Z + (held == which ? BUTTON_PRESS : 0f)) * PX);
        draw(ms, buffers, state, lampOn ? 0xF000F0 : light,
            lampOn ? lampOnModel : ModPartialModels.OVEN_BTN_OFF);
        ms.popPose();
    }

    // ──────────────────── readouts ─────────────────────────────────────────────

    /** Remaining as {@code M M : S S} (left → right), rounded up to whole seconds, capped at 99 : 59. */
    static int[] clockDigits(int remainingTicks) {
        // Ticks become seconds at 20 per second, rounded up by adding 19 before dividing.
        // Negatives clamp to 0 and the result caps at 5999 seconds. For example, 1201 ticks gives
        // 61 s, that is 1 m 1 s, so the digits are {0,1,0,1}.
        int seconds = Math.min(99 * 60 + 59, (Math.max(0, remainingTicks) + 19) / 20);
        int m = seconds / 60, s = seconds % 60;
        return new int[] {m / 10, m % 10, s / 10, s % 10};
    }

    /** Temperature as four right-justified digits; leading zeros are blank (-1), the units digit always shows. */
    static int[] temperatureDigits(int celsius) {
        // For example, 180 yields {−1,1,8,0} and 0 yields {−1,−1,−1,0}; negatives show as 0 and
        // values above 9999 as 9999.
        int c = Mth.clamp(celsius, 0, 9999);
        int[] out = new int[4];
        for (int i = out.length - 1; i >= 0; i--) {
            // Once the remaining value reaches zero, every position left of the units digit is
            // blank. This hides leading zeros, while an inner zero, as in 105, still prints.
            if (c == 0 && i != out.length - 1) { out[i] = -1; } else { out[i] = c % 10; c /= 10; }
        }
        return out;
    }

    // ──────────────────── power connector wires ─────────────

    private void renderWires(OvenBE be, PoseStack ms, MultiBufferSource buffers, int light) {
        // Without links nothing is drawn and the wire buffer is never fetched.
        if (be.links().isEmpty()) return;
        BlockPos src = be.getBlockPos();
        VertexConsumer wire = PowerConnectorRenderer.wireBuffer(buffers);
        // The current pose, without the facing rotation that render pops first, is captured once
        // and shared by every cable.
        Matrix4f pose = ms.last().pose();

        Vec3 mine = terminalAttachPoint(be.getBlockState());

        // Far-end coordinates are made relative to this block's origin by subtracting src from
        // dest and adding the connector's attach point. Spans for which drawsSpan returns false
        // are skipped, and each cable is drawn with the tier stored for that link.
        for (BlockPos dest : be.links()) {
            if (!PowerConnectorRenderer.drawsSpan(be.getLevel(), src, dest)) continue;
            Vec3 d = PowerConnectorRenderer.attachPoint(be.getLevel(), dest, src);
            PowerConnectorRenderer.drawCable(wire, pose, be.getLevel(), src, dest,
                (float) mine.x, (float) mine.y, (float) mine.z,
                (float) (dest.getX() - src.getX() + d.x),
                (float) (dest.getY() - src.getY() + d.y),
                (float) (dest.getZ() - src.getZ() + d.z),
                light, be.tierOf(dest));
        }
    }

    /**
     * Wire terminal in block-local coordinates, rotated to the oven's facing; the block centre for anything
     * that isn't an oven.
     */
    public static Vec3 terminalAttachPoint(@Nullable BlockState state) {
        // The point (6.0, 3.8, 15.9) is mapped through the block's frame by
        // OvenBlock.fromAuthoredFrameLocal; a null state falls through to the centre.
        return state != null && state.getBlock() instanceof OvenBlock
            ? OvenBlock.fromAuthoredFrameLocal(state, 6.0, 3.8, 15.9)
            : new Vec3(0.5, 0.5, 0.5);
    }

    // ──────────────────── helpers / contract ───────────────────────────────────

    private static void draw(PoseStack ms, MultiBufferSource buffers, BlockState state, int light,
                             PartialModel model) {
        // Every part goes into the solid buffer with the given packed light; only the door glass
        // goes through drawGlass instead.
        CachedBuffers.partial(model, state)
            .light(light)
            .renderInto(ms, buffers.getBuffer(RenderType.solid()));
    }

    private static void drawGlass(PoseStack ms, MultiBufferSource buffers, BlockState state, int light,
                                  PartialModel model) {
        CachedBuffers.partial(model, state)
            .light(light)
            .renderInto(ms, buffers.getBuffer(RenderType.translucent()));
    }

    private static void applyFacing(PoseStack ms, Direction facing) {
        // NORTH and any other direction map to 0, so the stack is left unchanged. The other
        // facings rotate about the block centre between the two translations; for example, EAST
        // turns −90 degrees about Y.
        float yaw = switch (facing) {
            case EAST -> 90f; case SOUTH -> 180f; case WEST -> 270f; default -> 0f;
        };
        if (yaw == 0f) return;
        ms.translate(0.5f, 0.5f, 0.5f);
        ms.mulPose(Axis.YP.rotationDegrees(-yaw));
        ms.translate(-0.5f, -0.5f, -0.5f);
    }

    /**
     * Returning true keeps the renderer from being skipped when the oven's own block is out of
     * view, so wires that reach into view still draw.
     */
    @Override
    public boolean shouldRenderOffScreen(OvenBE be) { return true; }

    @Override
    public AABB getRenderBoundingBox(OvenBE be) {
        // The render box is built by wireBounds from this position and all linked positions, not
        // from the oven block alone.
        return PowerConnectorRenderer.wireBounds(be.getBlockPos(), be.links());
    }

    @Override
    public int getViewDistance() {
        // The view distance is 64 blocks beyond the wire range, then capped by
        // ModConfiguration.cappedViewDistance.
        return ModConfiguration.cappedViewDistance(PowerConnectorBE.wireRange() + 64);
    }
}
