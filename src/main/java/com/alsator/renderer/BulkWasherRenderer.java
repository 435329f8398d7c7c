/*
 * Draws a washer block entity each frame by turning the pose stack to the block's facing once, then
 * placing every piece in that rotated frame: drum and orbiting items, water, panel, and finally the
 * door; the power cables follow in the unturned frame. Each piece pushes its own pose, translates
 * to a pixel position scaled by PX and pops, so no transform leaks from one piece to the next. All
 * changing values, such as drum angle, water fraction, button and lamp states, the readout ticks
 * and the link set, are read from the block entity per frame. The renderer keeps no state of its
 * own beyond the item renderer. Lit pieces swap to an "on" model at full-bright light in place of
 * the block's packed light.
 */
package com.alsator.renderer;

import com.alsator.ModConfiguration;
import com.alsator.block.BulkWasherBlock;
import com.alsator.blockentity.BulkWasherBE;
import com.alsator.blockentity.PowerConnectorBE;
import com.alsator.client.ModPartialModels;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import java.util.ArrayList;
import java.util.List;

import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Renders a {@link BulkWasherBE}: the spinning drum with its tumbling items, the water, the front
 * panel, the door and the power wires. Every animated or lit piece is a {@link PartialModel} placed
 * in pixel coordinates; all live state comes from the block entity.
 */
@OnlyIn(Dist.CLIENT)
public class BulkWasherRenderer implements BlockEntityRenderer<BulkWasherBE> {

    /**
     * Pixel-to-block scale: every position constant below is in 1/16-block pixels and is
     * multiplied by this before a translate, so 8 px becomes 0.5.
     */
    private static final float PX = 1f / 16f;

    /** Door hinge pivot, in pixels. */
    private static final float[] PIVOT_DOOR = {13.4f, 6.3f, 1.0f};
    /** Drum spin axis, in pixels; the tumbling items orbit it too. */
    private static final float[] PIVOT_DRUM = {8f, 6.3f, 4.7f};

    /** Anchor of the water body and its height in pixels when full. */
    private static final float[] WATER_ANCHOR = {8f, 3.6f, 4.7f};
    /**
     * Y scale of the water model when the fill fraction is 1; renderWater multiplies it by the
     * fraction, so half full gives 1.1.
     */
    private static final float WATER_FULL = 2.2f;

    /** Front-panel push-buttons; a pressed button sinks by {@link #BUTTON_PRESS} px along +Z. */
    private static final float[] BUTTON_X = {13f, 11.5f, 10f};
    private static final float BUTTON_Y = 13.6f;
    /** Front of the panel in span-local Z. */
    private static final float BUTTON_Z = 1.42f;
    private static final float BUTTON_PRESS = 0.16f;

    /** Mode pips. */
    private static final float[] PIP_X = {12.5f, 11.5f, 10.5f};
    private static final float PIP_Y = 11.85f;
    private static final float PIP_Z = 1.5f;
    // Clock readout: four digits and a colon.
    private static final float[] DIGIT_X = {7.75f, 6.5f, 4.75f, 3.5f};
    private static final float COLON_X = 5.625f;   // centred between the second and third digits
    private static final float READOUT_Y = 13.55f;
    private static final float READOUT_Z = 1.45f;
    /** Status lamps: power, running, blocked. */
    private static final float[] LAMP_X = {7.6f, 6.3f, 5.0f};
    private static final float LAMP_Y = 11.85f;
    private static final float LAMP_Z = 1.5f;

    /** Wash items tumbling inside the drum: up to {@link #TUMBLE_MAX} on an orbit around the drum pivot. */
    private static final float TUMBLE_RADIUS = 1.05f;
    /**
     * 0.22, the scale applied to each item after it has been moved onto its orbit position.
     */
    private static final float TUMBLE_SCALE = 22f / 100f;
    private static final int TUMBLE_MAX = 5;
    /**
     * Depth of the item orbit in pixels, slightly in front of the drum pivot's 4.7.
     */
    private static final float TUMBLE_Z = 4.3f;

    /** Door yaw in degrees when fully open, scaled by {@code BulkWasherBE.doorSwing}. */
    private static final float DOOR_OPEN = -95f;

    /** Digit models, indexed by value. */
    private static final PartialModel[] DIGITS = {
            ModPartialModels.BULK_WASHER_DIGIT_0, ModPartialModels.BULK_WASHER_DIGIT_1,
            ModPartialModels.BULK_WASHER_DIGIT_2, ModPartialModels.BULK_WASHER_DIGIT_3,
            ModPartialModels.BULK_WASHER_DIGIT_4, ModPartialModels.BULK_WASHER_DIGIT_5,
            ModPartialModels.BULK_WASHER_DIGIT_6, ModPartialModels.BULK_WASHER_DIGIT_7,
            ModPartialModels.BULK_WASHER_DIGIT_8, ModPartialModels.BULK_WASHER_DIGIT_9};

    /**
     * Used only for the tumbling item stacks; every other piece goes through CachedBuffers.
     */
    private final ItemRenderer itemRenderer;

    public BulkWasherRenderer(BlockEntityRendererProvider.Context context) {
        this.itemRenderer = context.getItemRenderer();
    }

    @Override
    public void render(BulkWasherBE be, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight, int packedOverlay) {
        BlockState state = be.getBlockState();
        // Anything whose state is not a washer is skipped, since FACING is read from this state
        // next.
        if (!(state.getBlock() instanceof BulkWasherBlock)) return;

        boolean running = be.isRunning();

        // One push around the whole draw keeps the facing rotation from reaching anything rendered
        // afterwards.
        poseStack.pushPose();
        applyFacing(poseStack, state.getValue(BulkWasherBlock.FACING));

        renderDrum(be, partialTick, poseStack, buffer, state, packedLight, packedOverlay, running);
        renderWater(be, poseStack, buffer, state, packedLight);
        renderPanel(be, poseStack, buffer, state, packedLight, running);
        // Door last, over the drum.
        renderDoor(be, partialTick, poseStack, buffer, state, packedLight, running);

        poseStack.popPose();
        // Cables in the unturned frame: the terminal point is already turned to the facing, and
        // the far ends are world-axis offsets.
        renderWires(be, poseStack, buffer, packedLight);
    }

    /** Draws the drum spun about {@link #PIVOT_DRUM}, then the items tumbling inside it. */
    private void renderDrum(BulkWasherBE be, float partialTick, PoseStack poseStack,
                            MultiBufferSource buffer, BlockState state, int packedLight, int packedOverlay,
                            boolean running) {
        // The angle is interpolated by the block entity for this frame; the items reuse it, so
        // they orbit in step with the drum.
        float a = be.drumAngle(partialTick);
        poseStack.pushPose();
        poseStack.translate(PIVOT_DRUM[0] * PX, PIVOT_DRUM[1] * PX, PIVOT_DRUM[2] * PX);
        // Translating to the pivot first makes the Z rotation turn the drum about PIVOT_DRUM
        // rather than about the block corner.
        poseStack.mulPose(Axis.ZP.rotationDegrees(a));
        draw(poseStack, buffer, state, packedLight, ModPartialModels.BULK_WASHER_DRUM);
        poseStack.popPose();
        // Items are drawn after the pop, from the unspun frame, and position themselves from the
        // same angle.
        renderTumble(be, poseStack, buffer, packedLight, packedOverlay, a);
    }

    /**
     * Shows up to {@link #TUMBLE_MAX} items, split between washed and pending stacks in proportion to
     * the washed count; an empty side falls back to the other.
     */
    private void renderTumble(BulkWasherBE be, PoseStack poseStack, MultiBufferSource buffer,
                              int packedLight, int packedOverlay, float a) {
        int drum = be.drumCount();
        // A zero or negative drum count shows no items, which also keeps the division below from
        // dividing by zero.
        if (drum <= 0) return;
        ItemStack folded = firstOf(be.washedStacks());
        ItemStack pending = firstOf(be.pendingStacks());
        int slots = Math.min(TUMBLE_MAX, drum);
        // With drum 10 and washedCount 4, slots is 5 and washed is round(5*4/10) = 2, so slots 0
        // and 1 show the washed stack and slots 2 to 4 the pending one. The min keeps washed
        // within slots when washedCount exceeds drum.
        int washed =
                Math.min(slots, Math.round((float) (slots * be.washedCount()) / drum));
        List<ItemStack> stacks = new ArrayList<>(slots);
        for (int i = 0; i < slots; i++) {
            ItemStack mine = i < washed ? folded : pending;
            // A slot whose own stack is empty takes the washed stack, or the pending one if that
            // is empty too. When both are empty the slot stays empty and the draw loop skips it.
            stacks.add(mine.isEmpty() ? (folded.isEmpty() ? pending : folded) : mine);
        }
        // The block position gives each washer its own render seed, offset by slot index in the
        // call below.
        long seed = be.getBlockPos().asLong();
        for (int i = 0; i < stacks.size(); i++) {
            ItemStack stack = stacks.get(i);
            if (stack.isEmpty()) continue;
            // Slots are spread evenly round the orbit, for example five items sit 72 degrees
            // apart, and all of them advance with the drum angle.
            float slotA = a + i * (360f / stacks.size());
            // The radius varies by slot through (i*3%4)/3. For slots 0 to 4 this gives 0, 1, 2/3,
            // 1/3, 0, so the radii are 0.55, 1.0, 0.85, 0.70 and 0.55 times TUMBLE_RADIUS.
            float r = TUMBLE_RADIUS * (0.55f + 0.45f * ((i * 3 % 4) / 3f));
            double rad = Math.toRadians(slotA);
            poseStack.pushPose();
            // Orbit the drum pivot in the front-view plane.
            poseStack.translate((PIVOT_DRUM[0] + (float) Math.cos(rad) * r) * PX,
                    (PIVOT_DRUM[1] + (float) Math.sin(rad) * r) * PX, TUMBLE_Z * PX);
            // Offset the turn by slot so the items don't all face the same way.
            poseStack.mulPose(Axis.ZP.rotationDegrees(slotA + i * 37f));
            poseStack.scale(TUMBLE_SCALE, TUMBLE_SCALE, TUMBLE_SCALE);
            // Drawn in the FIXED display context with the washer's level and the per-slot seed.
            itemRenderer.renderStatic(stack, ItemDisplayContext.FIXED, packedLight, packedOverlay,
                    poseStack, buffer, be.getLevel(), (int) (seed + i));
            poseStack.popPose();
        }
    }

    private static ItemStack firstOf(List<ItemStack> stacks) {
        // Only the first stack of each list is shown; an empty list yields ItemStack.EMPTY, which
        // renderTumble treats as missing.
        return stacks.isEmpty() ? ItemStack.EMPTY : stacks.get(0);
    }

    /** Scales the water body by {@link BulkWasherBE#waterFraction}. */
    private void renderWater(BulkWasherBE be, PoseStack poseStack, MultiBufferSource buffer,
                             BlockState state, int packedLight) {
        float level = be.waterFraction();
        // Nothing is drawn when the fraction is zero or below.
        if (level <= 0f) return;
        poseStack.pushPose();
        poseStack.translate(WATER_ANCHOR[0] * PX, WATER_ANCHOR[1] * PX, WATER_ANCHOR[2] * PX);
        // Scaling after the translate stretches the model's Y about the anchor, while X and Z keep
        // their full size.
        poseStack.scale(1f, level * WATER_FULL, 1f);
        draw(poseStack, buffer, state, packedLight, ModPartialModels.BULK_WASHER_WATER);
        poseStack.popPose();
    }

    /**
     * Swings the door frame and glass together about the hinge at PIVOT_DOOR. A swing of 0 leaves
     * the door shut, and a swing of 1 turns it by DOOR_OPEN, -95 degrees about Y.
     */
    private void renderDoor(BulkWasherBE be, float partialTick, PoseStack poseStack,
                            MultiBufferSource buffer, BlockState state, int packedLight, boolean running) {
        poseStack.pushPose();
        poseStack.translate(PIVOT_DOOR[0] * PX, PIVOT_DOOR[1] * PX, PIVOT_DOOR[2] * PX);
        poseStack.mulPose(Axis.YP.rotationDegrees(be.doorSwing(partialTick) * DOOR_OPEN));
        // The glass glows full-bright while the machine runs.
        draw(poseStack, buffer, state, packedLight, ModPartialModels.BULK_WASHER_DOOR_FRAME);
        // The glass goes on the translucent layer; every other piece in this renderer uses the
        // solid layer.
        drawGlass(poseStack, buffer, state, running ? LightTexture.FULL_BRIGHT : packedLight,
                running ? ModPartialModels.BULK_WASHER_GLASS_ON
                        : ModPartialModels.BULK_WASHER_GLASS_OFF);
        poseStack.popPose();
    }

    /** Buttons, mode pips, status lamps and the clock readout. */
    private void renderPanel(BulkWasherBE be, PoseStack poseStack, MultiBufferSource buffer,
                             BlockState state, int packedLight, boolean running) {
        boolean on = be.isOn();
        // Index of the pressed button; a value that matches no slot, such as a negative one, sinks
        // none.
        int down = be.pressedButton();
        // The first two buttons light with the power state; the third follows isStarted instead.
        button(poseStack, buffer, state, packedLight, 0, down, on, ModPartialModels.BULK_WASHER_BTN_GREEN);
        button(poseStack, buffer, state, packedLight, 1, down, on, ModPartialModels.BULK_WASHER_BTN_AMBER);
        button(poseStack, buffer, state, packedLight, 2, down, be.isStarted(),
                ModPartialModels.BULK_WASHER_BTN_BLUE);
        // The selected mode lights ordinal + 1 pips; none while off.
        int lit = on ? be.mode().ordinal() + 1 : 0;
        // Pip i lights while i < lit: mode ordinal 0 lights one pip, ordinal 1 two, and any
        // ordinal of 2 or more all three.
        for (int i = 0; i < PIP_X.length; i++) {
            poseStack.pushPose();
            poseStack.translate(PIP_X[i] * PX, PIP_Y * PX, PIP_Z * PX);
            boolean active = i < lit;
            draw(poseStack, buffer, state, active ? LightTexture.FULL_BRIGHT : packedLight,
                    active ? ModPartialModels.BULK_WASHER_PIP_ON : ModPartialModels.BULK_WASHER_PIP_OFF);
            poseStack.popPose();
        }
        // Lamps in LAMP_X order: power, running, blocked.
        lamp(poseStack, buffer, state, packedLight, LAMP_X[0], be.isOn(),
                ModPartialModels.BULK_WASHER_LAMP_GREEN);
        lamp(poseStack, buffer, state, packedLight, LAMP_X[1], running,
                ModPartialModels.BULK_WASHER_LAMP_BLUE);
        lamp(poseStack, buffer, state, packedLight, LAMP_X[2], be.isBlocked(),
                ModPartialModels.BULK_WASHER_LAMP_AMBER);
        // No readout while the tick count is negative.
        int ticks = be.readoutTicks();
        if (ticks < 0) return;
        // Each returned digit is 0 to 9, so it indexes DIGITS directly; digit i is placed at
        // DIGIT_X[i].
        int[] v = clockDigits(ticks);
        for (int i = 0; i < DIGIT_X.length; i++) {
            poseStack.pushPose();
            poseStack.translate(DIGIT_X[i] * PX, READOUT_Y * PX, READOUT_Z * PX);
            // Digits are always full-bright, while the colon falls back to block light whenever
            // colonLit is false.
            draw(poseStack, buffer, state, LightTexture.FULL_BRIGHT, DIGITS[v[i]]);
            poseStack.popPose();
        }
        poseStack.pushPose();
        poseStack.translate(COLON_X * PX, READOUT_Y * PX, READOUT_Z * PX);
        boolean blink = be.colonLit();
        draw(poseStack, buffer, state, blink ? LightTexture.FULL_BRIGHT : packedLight,
                blink ? ModPartialModels.BULK_WASHER_COLON_ON : ModPartialModels.BULK_WASHER_COLON_OFF);
        poseStack.popPose();
    }

    /**
     * slot picks the X position, and index is the pressed button read from the block entity. An
     * unlit button always draws the shared off model in place of its colour.
     */
    private void button(PoseStack poseStack, MultiBufferSource buffer, BlockState state, int packedLight,
                        int slot, int index, boolean lit, PartialModel model) {
        poseStack.pushPose();
        // Sunk along +Z while this is the pressed button.
        poseStack.translate(BUTTON_X[slot] * PX, BUTTON_Y * PX, (BUTTON_Z + (index == slot ? BUTTON_PRESS : 0f)) * PX);
        draw(poseStack, buffer, state,
                lit ? LightTexture.FULL_BRIGHT : packedLight,
                lit ? model : ModPartialModels.BULK_WASHER_BTN_OFF);
        poseStack.popPose();
    }

    /**
     * Same scheme as button but without a press offset: lit swaps in the coloured model at
     * full-bright, and unlit draws the shared off model with block light.
     */
    private void lamp(PoseStack poseStack, MultiBufferSource buffer, BlockState state, int packedLight,
                      float x, boolean lit, PartialModel model) {
        poseStack.pushPose();
        poseStack.translate(x * PX, LAMP_Y * PX, LAMP_Z * PX);
        draw(poseStack, buffer, state, lit ? LightTexture.FULL_BRIGHT : packedLight, lit ? model
                : ModPartialModels.BULK_WASHER_LAMP_OFF);
        poseStack.popPose();
    }

    /** {@code mm:ss} for a tick count, one digit per place, rounded up to whole seconds and capped
     *  at 99:59. */
    static int[] clockDigits(int ticks) {
        // Ticks become whole seconds, rounded up at 20 per second, with negatives clamped to 0 and
        // the total capped at 5999. For 1250 ticks, (1250 + 19) / 20 = 63 seconds, split into 63 /
        // 60 = 1 and 63 % 60 = 3, giving {0, 1, 0, 3}. The cap gives {9, 9, 5, 9}.
        int total = Math.min(100 * 60 - 1, (Math.max(0, ticks) + 19) / 20);
        int hh = total / 60;
        int mm = total % 60;
        return new int[] {hh / 10, hh % 10, mm / 10, mm % 10};
    }

    /** Draws a partial model on the solid layer. */
    private static void draw(PoseStack poseStack, MultiBufferSource buffer, BlockState state, int packedLight,
                             PartialModel model) {
        // Light is the packed value passed in, which callers replace with full-bright for lit
        // pieces.
        CachedBuffers.partial(model, state).light(packedLight)
                .renderInto(poseStack, buffer.getBuffer(RenderType.solid()));
    }

    /** Draws a partial model on the translucent layer. */
    private static void drawGlass(PoseStack poseStack, MultiBufferSource buffer, BlockState state,
                                  int packedLight, PartialModel model) {
        CachedBuffers.partial(model, state).light(packedLight)
                .renderInto(poseStack, buffer.getBuffer(RenderType.translucent()));
    }

    /**
     * Draws one cable per link, from this washer's terminal to the far block's attach point, with
     * both ends expressed relative to this block.
     */
    private void renderWires(BulkWasherBE be, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Without links no wire buffer is fetched.
        if (be.links().isEmpty()) return;
        BlockPos hub = be.getBlockPos();
        VertexConsumer consumer = PowerConnectorRenderer.wireBuffer(buffer);
        // The pose is read once from the current top of the stack and reused for every span.
        Matrix4f pose = poseStack.last().pose();
        Vec3 terminal = terminalAttachPoint(be.getBlockState());
        for (BlockPos link : be.links()) {
            // Links for which drawsSpan returns false are skipped, so this washer draws no cable
            // for them.
            if (!PowerConnectorRenderer.drawsSpan(be.getLevel(), hub, link)) continue;
            Vec3 far = PowerConnectorRenderer.attachPoint(be.getLevel(), link, hub);
            // The far end is made relative to this block by adding the link's offset from the hub
            // to its own attach point. A link two blocks east with attach (0.5, 0.5, 0.5) ends at
            // (2.5, 0.5, 0.5). The link's tier is passed on for the cable style.
            PowerConnectorRenderer.drawCable(consumer, pose, be.getLevel(), hub, link,
                    (float) terminal.x, (float) terminal.y, (float) terminal.z,
                    (float) (link.getX() - hub.getX() + far.x), (float) (link.getY() - hub.getY() + far.y),
                    (float) (link.getZ() - hub.getZ() + far.z), packedLight, be.tierOf(link));
        }
    }

    /**
     * Block-local wire attach point of the terminal, from {@link BulkWasherBlock#fromAuthoredFrameLocal};
     * the block centre for anything that isn't a washer.
     */
    public static Vec3 terminalAttachPoint(@Nullable BlockState state) {
        // A null state or another block falls back to the centre. The washer's terminal is given
        // in authored pixels 5.4, 3.8, 15.9 and converted by fromAuthoredFrameLocal.
        return state != null && state.getBlock() instanceof BulkWasherBlock
                ? BulkWasherBlock.fromAuthoredFrameLocal(state, 5.4, 3.8, 15.9)
                : new Vec3(0.5, 0.5, 0.5);
    }

    /** Turns the model about the block centre to face {@code facing}; north and up/down stay unrotated. */
    private static void applyFacing(PoseStack poseStack, Direction facing) {
        // Angle by horizontal direction: EAST 90, SOUTH 180, WEST 270.
        float degrees = switch (facing) {
            case EAST -> 90;
            case SOUTH -> 180;
            case WEST -> 270;
            default -> 0;
        };
        // No transform at all when the angle is 0.
        if (degrees == 0) return;
        // Translating, rotating, then translating back turns the model about the block centre. The
        // rotation is negated, so EAST turns -90 degrees about Y.
        poseStack.translate(0.5f, 0.5f, 0.5f);
        poseStack.mulPose(Axis.YP.rotationDegrees(-degrees));
        poseStack.translate(-0.5f, -0.5f, -0.5f);
    }

    @Override
    public boolean shouldRenderOffScreen(BulkWasherBE be) {
        // Wires reach beyond the block.
        return true;
    }

    @Override
    public AABB getRenderBoundingBox(BulkWasherBE be) {
        // Cover the block and its whole link set.
        return PowerConnectorRenderer.wireBounds(be.getBlockPos(), be.links());
    }

    /** 64 blocks grown by the wire range, capped by the configuration. */
    public int getViewDistance() {
        // For example, a wire range of 16 asks for 80 before the configuration's cap is applied.
        return ModConfiguration.cappedViewDistance(64 + PowerConnectorBE.wireRange());
    }
}
