/*
 * Draws the moving and lit parts of an air fryer block entity each frame, plus the cables to its
 * linked blocks. render pushes one pose and turns it to the block's facing about the block centre.
 * It then passes that same stack to the drawer, impeller, rocker and fascia helpers, and each
 * helper pushes and pops its own pose so that its offsets never leak into the next part. The wires
 * are drawn after that pose is popped, in the block's unturned frame.
 * Every part position is a block-local pixel constant multiplied by PX, and every partial model
 * goes through draw into the solid buffer. Slide, fan angle, button and blink state are read from
 * the block entity on every frame; the renderer caches only the item renderer.
 */
package com.alsator.renderer;

import com.alsator.ModConfiguration;
import com.alsator.block.AirFryerBlock;
import com.alsator.blockentity.AirFryerBE;
import com.alsator.blockentity.PowerConnectorBE;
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
 * Part-built Air Fryer. The body is baked into the registered model's fixed
 * geometry; this renders the dynamic parts: the sliding basket/drawer, the
 * spinning heater impeller, the rocker, the START button, the fascia
 * readouts, and the wires to its {@link PowerConnectorBE} links. Every
 * dynamic node pivots or slides about block-local px/16 coordinates, so
 * parts stay glued to the body in any facing.
 */
@OnlyIn(Dist.CLIENT)
public class AirFryerRenderer implements BlockEntityRenderer<AirFryerBE> {

    /**
     * Converts block-local pixels to block units; every pixel constant below is multiplied by it
     * before a translate.
     */
    private static final float PX = 1f / 16f;

    // Pivots/anchors, block-local px:
    private static final float DRAWER_TRAVEL = 5.5f;     // px
    /**
     * Parts are translated to these points before they are rotated, so each rotation turns the
     * part about the point rather than about the block corner.
     */
    private static final float[] PIVOT_IMPELLER = {8.0f, 14.9f, 9.0f};
    private static final float[] PIVOT_ROCKER = {12.5f, 14.85f, 3.4f};
    private static final float[] START_ANCHOR = {5.2f, 11.975f, 2.76f};
    /**
     * Added to START_ANCHOR's z while the button is pressed, moving it 0.14 px further along +Z.
     */
    private static final float START_PRESS = 0.14f;      // inward, px
    /**
     * X positions of the four clock glyphs in the order clockDigits returns them: minute tens,
     * minute units, second tens, second units.
     */
    private static final float[] DIGIT_X = {11.135f, 10.045f, 8.355f, 7.265f};
    private static final float COLON_X = 9.2f;
    private static final float READOUT_Y = 11.975f;
    private static final float READOUT_Z = 2.76f;
    private static final float LAMP_POWER_X = 11.0f;     // green
    private static final float LAMP_FAN_X = 9.2f;        // blue
    private static final float LAMP_HEAT_X = 7.4f;       // amber
    private static final float LAMP_Y = 10.15f;
    private static final float LAMP_Z = 2.86f;
    private static final float[] FOOD_ANCHOR = {8.0f, 3.6f, 6.2f};
    private static final float FOOD_SCALE = 0.38f;
    /**
     * Added once per layer in block units rather than pixels, so the fifth layer sits 4 × 0.035 =
     * 0.14 blocks above the first.
     */
    private static final float FOOD_LAYER_RISE = 0.035f;
    /** Items per visible layer. */
    private static final int FOOD_PER_LAYER = 2;
    /**
     * Caps the combined cooked and raw layer count, and also the layers that any one stack can
     * produce.
     */
    private static final int FOOD_MAX_LAYERS = 5;
    /**
     * Angles in degrees about X at PIVOT_ROCKER; isOn picks which one is used.
     */
    private static final float ROCKER_OFF = -14.0f;      // tip-down deg
    private static final float ROCKER_ON = 14.0f;        // tip-up deg

    /**
     * Indexed directly by a digit value from 0 to 9 taken from clockDigits.
     */
    private static final PartialModel[] DIGITS = {
        ModPartialModels.AIR_FRYER_DIGIT_0, ModPartialModels.AIR_FRYER_DIGIT_1,
        ModPartialModels.AIR_FRYER_DIGIT_2, ModPartialModels.AIR_FRYER_DIGIT_3,
        ModPartialModels.AIR_FRYER_DIGIT_4, ModPartialModels.AIR_FRYER_DIGIT_5,
        ModPartialModels.AIR_FRYER_DIGIT_6, ModPartialModels.AIR_FRYER_DIGIT_7,
        ModPartialModels.AIR_FRYER_DIGIT_8, ModPartialModels.AIR_FRYER_DIGIT_9,
    };

    private final ItemRenderer itemRenderer;

    public AirFryerRenderer(BlockEntityRendererProvider.Context context) {
        this.itemRenderer = context.getItemRenderer();
    }

    @Override
    public void render(AirFryerBE be, float pt, PoseStack poseStack,
            MultiBufferSource buffer, int light, int overlay) {
        BlockState state = be.getBlockState();
        // FACING is read from the state next, so any state whose block is not an AirFryerBlock is
        // skipped before that read.
        if (!(state.getBlock() instanceof AirFryerBlock)) {
            return;
        }
        // Read once and passed down, so the window, the START button and the heat lamp all agree
        // within one frame.
        boolean cooking = be.isCooking();

        // This outer pose holds the facing rotation for every part below, until the pop before the
        // wires.
        poseStack.pushPose();
        applyFacing(poseStack, state.getValue(AirFryerBlock.FACING));

        renderDrawer(be, pt, poseStack, buffer, state, light, overlay, cooking);

        // Heater impeller behind the grille, spun by the BE's fan angle.
        poseStack.pushPose();
        poseStack.translate(PIVOT_IMPELLER[0] * PX, PIVOT_IMPELLER[1] * PX,
                PIVOT_IMPELLER[2] * PX);
        // fanAngle gives degrees about +Y, interpolated by the partial tick.
        poseStack.mulPose(Axis.YP.rotationDegrees(be.fanAngle(pt)));
        draw(poseStack, buffer, state, light, ModPartialModels.AIR_FRYER_IMPELLER);
        poseStack.popPose();

        // Power rocker: tips up when the appliance is switched on.
        poseStack.pushPose();
        poseStack.translate(PIVOT_ROCKER[0] * PX, PIVOT_ROCKER[1] * PX,
                PIVOT_ROCKER[2] * PX);
        poseStack.mulPose(Axis.XP.rotationDegrees(be.isOn() ? ROCKER_ON : ROCKER_OFF));
        draw(poseStack, buffer, state, light, ModPartialModels.AIR_FRYER_ROCKER);
        poseStack.popPose();

        renderFascia(be, poseStack, buffer, state, light, cooking);

        poseStack.popPose();

        // Drawn after the facing rotation is popped: the terminal point is already turned to the
        // facing, and the far ends are world-axis offsets.
        renderWires(be, poseStack, buffer, light);
    }

    /** Slide group: basket shell, glass window, then the food inside. */
    private void renderDrawer(AirFryerBE be, float pt, PoseStack poseStack,
            MultiBufferSource buffer, BlockState state, int light, int overlay,
            boolean cooking) {
        poseStack.pushPose();
        // Slides along -Z. A slide of 1 moves the drawer 5.5 px, which is 0.34375 blocks. The
        // window and the food are drawn inside this pose, so they travel with the basket.
        poseStack.translate(0, 0, -be.drawerSlide(pt) * DRAWER_TRAVEL * PX);
        draw(poseStack, buffer, state, light, ModPartialModels.AIR_FRYER_DRAWER);
        // Glass face: full-bright while cooking.
        draw(poseStack, buffer, state,
                cooking ? LightTexture.FULL_BRIGHT : light,
                cooking ? ModPartialModels.AIR_FRYER_WINDOW_ON
                        : ModPartialModels.AIR_FRYER_WINDOW_OFF);
        renderFood(be, poseStack, buffer, light, overlay);
        poseStack.popPose();
    }

    /** Food, bottom-up: cooked layers first (they sit BELOW), then raw on
     *  top. Each layer uses its own stack's real model; seeds are
     *  deterministic so layers don't jump. */
    private void renderFood(AirFryerBE be, PoseStack poseStack,
            MultiBufferSource buffers, int light, int overlay) {
        ItemStack cooked = be.cookedStack();
        ItemStack raw = be.rawStack();
        // Nothing is drawn when both stacks are empty.
        if (cooked.isEmpty() && raw.isEmpty()) {
            return;
        }
        int cookedLayers = layersFor(cooked);
        // Cooked layers take priority, and raw layers only fill what remains of FOOD_MAX_LAYERS.
        // For example, a cooked count of 7 gives 1 + 6/2 = 4 layers, so raw is clipped to 1 layer
        // however large it is.
        int rawLayers = Math.min(FOOD_MAX_LAYERS - cookedLayers, layersFor(raw));
        // The packed block position, truncated to int, gives a per-block seed that never changes
        // between frames. This keeps the yaw and the item model seed steady.
        int seed = (int) be.getBlockPos().asLong();
        for (int layer = 0; layer < cookedLayers + rawLayers; layer++) {
            ItemStack stack = layer < cookedLayers ? cooked : raw;
            poseStack.pushPose();
            poseStack.translate(FOOD_ANCHOR[0] * PX,
                    FOOD_ANCHOR[1] * PX + layer * FOOD_LAYER_RISE,
                    FOOD_ANCHOR[2] * PX);
            // Each layer's yaw is the seed shifted right by 5 bits per layer, taken modulo 360,
            // plus 41° per layer. Java's % keeps the sign, so a negative seed yields a negative
            // angle, which still rotates normally.
            poseStack.mulPose(Axis.YP.rotationDegrees(
                    (seed >> (layer * 5)) % 360 + layer * 41f));
            // Tips the item flat into the basket; the scale comes after, so the item shrinks about
            // the anchor.
            poseStack.mulPose(Axis.XP.rotationDegrees(90));
            poseStack.scale(FOOD_SCALE, FOOD_SCALE, FOOD_SCALE);
            // seed + layer gives each layer a different but stable model seed.
            itemRenderer.renderStatic(stack, ItemDisplayContext.FIXED, light,
                    overlay, poseStack, buffers, be.getLevel(), seed + layer);
            poseStack.popPose();
        }
    }

    private static int layersFor(ItemStack stack) {
        if (stack.isEmpty()) {
            return 0;
        }
        // Gives one layer per FOOD_PER_LAYER items, rounded up: counts 1–2 give 1 layer, 3–4 give
        // 2, and 9 or more give 5.
        return Math.min(FOOD_MAX_LAYERS, 1 + (stack.getCount() - 1) / FOOD_PER_LAYER);
    }

    /** Fascia: the START button, the three status lamps and the
     *  7-segment clock. Lit states render FULL_BRIGHT. */
    private void renderFascia(AirFryerBE be, PoseStack poseStack,
            MultiBufferSource buffer, BlockState state, int light,
            boolean cooking) {
        // START button, depressed while pressed.
        poseStack.pushPose();
        // Pressing offsets the button along +Z. Its lit model depends on cooking, not on the
        // press.
        poseStack.translate(START_ANCHOR[0] * PX, START_ANCHOR[1] * PX,
                (START_ANCHOR[2] + (be.isPressed() ? START_PRESS : 0f)) * PX);
        draw(poseStack, buffer, state,
                cooking ? LightTexture.FULL_BRIGHT : light,
                cooking ? ModPartialModels.AIR_FRYER_START_ON
                        : ModPartialModels.AIR_FRYER_START_OFF);
        poseStack.popPose();

        // Each lamp shows its lit model at full bright when its condition holds; otherwise it
        // shows the shared off model at world light.
        lamp(poseStack, buffer, state, light, LAMP_POWER_X, be.isOn(),
                ModPartialModels.AIR_FRYER_LAMP_GREEN);
        lamp(poseStack, buffer, state, light, LAMP_FAN_X, be.isRunning(),
                ModPartialModels.AIR_FRYER_LAMP_BLUE);
        lamp(poseStack, buffer, state, light, LAMP_HEAT_X, cooking,
                ModPartialModels.AIR_FRYER_LAMP_AMBER);

        int ticks = be.readoutTicks();
        // A negative readout hides the clock and the colon. The button and lamps have already been
        // drawn by this point.
        if (ticks < 0) {
            return;
        }
        // 7-segment clock, MM:SS.
        int[] digits = clockDigits(ticks);
        for (int i = 0; i < DIGIT_X.length; i++) {
            poseStack.pushPose();
            poseStack.translate(DIGIT_X[i] * PX, READOUT_Y * PX, READOUT_Z * PX);
            // Digits are always drawn full bright, unlike the colon.
            draw(poseStack, buffer, state, LightTexture.FULL_BRIGHT, DIGITS[digits[i]]);
            poseStack.popPose();
        }
        // Colon: lit per the BE's blink state.
        poseStack.pushPose();
        poseStack.translate(COLON_X * PX, READOUT_Y * PX, READOUT_Z * PX);
        // An unlit colon uses world light and the off model.
        boolean lit = be.colonLit();
        draw(poseStack, buffer, state,
                lit ? LightTexture.FULL_BRIGHT : light,
                lit ? ModPartialModels.AIR_FRYER_COLON_ON
                    : ModPartialModels.AIR_FRYER_COLON_OFF);
        poseStack.popPose();
    }

    private void lamp(PoseStack poseStack, MultiBufferSource buffer, BlockState state,
            int light, float x, boolean on, PartialModel litModel) {
        poseStack.pushPose();
        poseStack.translate(x * PX, LAMP_Y * PX, LAMP_Z * PX);
        draw(poseStack, buffer, state,
                on ? LightTexture.FULL_BRIGHT : light,
                on ? litModel : ModPartialModels.AIR_FRYER_LAMP_OFF);
        poseStack.popPose();
    }

    /** The 4 clock glyphs for a tick count, MM:SS, seconds rounded up and
     *  capped at 99:59. */
    static int[] clockDigits(int ticks) {
        // Negative ticks count as 0, and ticks become whole seconds rounded up at 20 ticks per
        // second. The 5999 = 99×60 + 59 cap keeps the minutes to two digits. For example, 1 tick
        // gives (1+19)/20 = 1, shown as 00:01, and 1250 ticks give 63 s, or {0,1,0,3}.
        int total = Math.min(5999, (Math.max(0, ticks) + 19) / 20);
        int minutes = total / 60;
        int seconds = total % 60;
        return new int[]{minutes / 10, minutes % 10, seconds / 10, seconds % 10};
    }

    private void renderWires(AirFryerBE be, PoseStack poseStack,
            MultiBufferSource buffer, int light) {
        // Returns before fetching the wire buffer when there are no links.
        if (be.links().isEmpty()) {
            return;
        }
        BlockPos pos = be.getBlockPos();
        VertexConsumer vc = PowerConnectorRenderer.wireBuffer(buffer);
        // Captured once; every cable vertex uses this matrix.
        Matrix4f pose = poseStack.last().pose();
        // Each cable leaves this appliance's terminal and runs to the
        // linked block's attach point.
        Vec3 local = terminalAttachPoint(be.getBlockState());
        for (BlockPos link : be.links()) {
            // drawsSpan decides for each pair whether this renderer draws the span; links it
            // rejects get no cable here.
            if (!PowerConnectorRenderer.drawsSpan(be.getLevel(), pos, link)) {
                continue;
            }
            // The far end is the link's attach point shifted by the link minus this position, so
            // both ends are relative to this block's origin. For example, a link 3 blocks east
            // with attach x 0.5 gives x = 3.5.
            Vec3 remote = PowerConnectorRenderer.attachPoint(be.getLevel(), link, pos);
            PowerConnectorRenderer.drawCable(vc, pose, be.getLevel(), pos, link,
                    (float) local.x, (float) local.y, (float) local.z,
                    (float) (link.getX() - pos.getX() + remote.x),
                    (float) (link.getY() - pos.getY() + remote.y),
                    (float) (link.getZ() - pos.getZ() + remote.z),
                    light, be.tierOf(link));
        }
    }

    /** Where a cable terminal leaves the appliance, from the model's
     *  authored layout; the block centre for any other state. */
    public static Vec3 terminalAttachPoint(@Nullable BlockState state) {
        // A null or foreign state falls back to the block centre. Only AirFryerBlock states use
        // the fixed authored coordinates passed here.
        if (state != null && state.getBlock() instanceof AirFryerBlock) {
            return AirFryerBlock.fromAuthoredFrameLocal(state, 5.4, 4.1, 15.7);
        }
        return new Vec3(0.5, 0.5, 0.5);
    }

    private static void draw(PoseStack poseStack, MultiBufferSource buffer,
            BlockState state, int light, PartialModel model) {
        // Every part uses the solid layer and the given packed light; the cached buffer is looked
        // up by model and state.
        CachedBuffers.partial(model, state)
                .light(light)
                .renderInto(poseStack, buffer.getBuffer(RenderType.solid()));
    }

    private static void applyFacing(PoseStack poseStack, Direction facing) {
        // NORTH, UP and DOWN fall to 0 and leave the stack untouched.
        float yaw = switch (facing) {
            case SOUTH -> 180f;
            case WEST -> 270f;
            case EAST -> 90f;
            default -> 0f;
        };
        if (yaw == 0) {
            return;
        }
        // Rotates about the block centre by the negated yaw; for example, EAST turns -90° about +Y
        // and SOUTH turns 180°.
        poseStack.translate(0.5f, 0.5f, 0.5f);
        poseStack.mulPose(Axis.YP.rotationDegrees(-yaw));
        poseStack.translate(-0.5f, -0.5f, -0.5f);
    }

    @Override
    public boolean shouldRenderOffScreen(AirFryerBE be) {
        // Keeps rendering while the block itself is off screen, so cables that reach into view
        // still draw.
        return true;
    }

    @Override
    public AABB getRenderBoundingBox(AirFryerBE be) {
        // The culling box comes from wireBounds over this block and its links, not from the single
        // block.
        return PowerConnectorRenderer.wireBounds(be.getBlockPos(), be.links());
    }

    @Override
    public int getViewDistance() {
        // A base of 64 is widened by the wire range so long cables are not cut off early, then
        // capped by the configuration.
        return ModConfiguration.cappedViewDistance(64 + PowerConnectorBE.wireRange());
    }
}
