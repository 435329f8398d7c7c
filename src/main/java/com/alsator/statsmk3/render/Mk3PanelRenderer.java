/*
 * Draws an MK3 screen onto the controller block every frame. Non-controllers and blocks without a
 * horizontal facing draw nothing. The method draws the antenna, then picks a level of detail from
 * the camera's distance to the block's world point. It stops when the power brightness is near
 * zero. Otherwise it builds the panel model from the cache and turns the pose onto the wall face
 * or the console face. It then paints content, rebate and bezel gauge onto one WorldSurface
 * between a single push and pop. A static counter shared by every panel evicts idle cache entries
 * every 600 renders.
 */
package com.alsator.statsmk3.render;

import com.alsator.ModConfiguration;
import com.alsator.flight.bridge.SableBridge;
import com.alsator.power.FeConsumer;
import com.alsator.power.client.FePowerVisuals;
import com.alsator.renderer.AntennaRendererHelper;
import com.alsator.statsmk3.Mk3ConsoleBlockEntity;
import com.alsator.statsmk3.Mk3PanelBlockEntity;
import com.alsator.statsmk3.paint.Lod;
import com.alsator.statsmk3.paint.PanelModel;
import com.alsator.statsmk3.paint.PanelModelCache;
import com.alsator.statsmk3.paint.PanelPainter;
import com.alsator.statsmk3.paint.WorldSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Tokens;
import com.alsator.train.smart.ClientRailNetwork;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Renders an MK3 panel's screen onto the face of its controller block, either as a wall panel
 * spanning the multiblock or on the tilted face of a console.
 *
 * <p>The screen content is drawn by {@link PanelPainter} from a {@link PanelModel} taken from
 * {@link PanelModelCache}; this renderer only orients the pose, adds the rebate and the bezel
 * power gauge.
 */
@OnlyIn(Dist.CLIENT)
public class Mk3PanelRenderer implements BlockEntityRenderer<Mk3PanelBlockEntity> {

    /** Screen pixels per block at a face scale of 1. */
    private static final float BASE_PIXELS_PER_BLOCK = 64.0F;

    /**
     * A larger face scale gives fewer pixels per block, so content looks bigger. For example,
     * faceScale 1 gives 64 px per block, 0.25 gives 256, 1.5 gives about 42.7, and a null model
     * gives 64 / 0.5 = 128.
     */
    private static float pixelsPerBlock(PanelModel model) {
        // faceScale is user input; NaN/inf fall back to 0.5, anything else is clamped.
        float user = model == null || !Float.isFinite(model.style.faceScale) ? 0.5F
            : Math.max(0.25F, Math.min(1.5F, model.style.faceScale));
        return BASE_PIXELS_PER_BLOCK / user;
    }

    /**
     * Distance the wall screen plane is pushed along +z after the facing turn, in blocks.
     */
    private static final float FACE_DEPTH = 0.21875F;
    private static final float FACE_LIFT = 0.03125F;
    /**
     * Bezel widths are in sixteenths of a block. At 64 px per block one texel is 4 px, so the side
     * bezel is 8 px.
     */
    private static final float BEZEL_SIDE_TEXELS = 2.0F;
    private static final float BEZEL_TOP_TEXELS = 2.0F;
    private static final float BEZEL_BOTTOM_TEXELS = 3.0F;
    private static final float REBATE_BLOCKS = 0.03125F;
    /**
     * One gauge lamp row per block column: a wall panel gets six lamps for each block of width,
     * and a console always gets four.
     */
    private static final int WALL_LAMPS = 6;
    private static final int CONSOLE_LAMPS = 4;
    /**
     * Counts render calls from all panels together, not per panel. It is reset to 0 each time it
     * reaches 600.
     */
    private static int evictCounter;

    public Mk3PanelRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(Mk3PanelBlockEntity panel, float partialTick, PoseStack pose, MultiBufferSource buffer,
                       int light, int overlay) {
        // Only the controller draws, so a multiblock screen is drawn once and not once per block.
        if (!panel.isController()) return;
        BlockState state = panel.getBlockState();
        if (!state.hasProperty(HorizontalDirectionalBlock.FACING)) return;

        AntennaRendererHelper.render(panel, pose, buffer, light, overlay);

        Minecraft mc = Minecraft.getInstance();
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        Vec3 screenWorld = SableBridge.worldPointOf(panel, Vec3.atCenterOf(panel.getBlockPos()));
        // A null world point counts as distance 0, as if the camera were at the screen.
        double distSq = screenWorld == null ? 0 : cam.distanceToSqr(screenWorld);

        // Both sizes are kept at 1 or more, so the screen rect, lamp count and origin shift are
        // never zero or negative.
        int width = Math.max(1, panel.getMultiblockWidth());
        int height = Math.max(1, panel.getMultiblockHeight());
        Lod lod = Lod.forView(distSq, width, height, panel.mk3Settings().faceScale);

        float glow = FePowerVisuals.screenBrightness(panel.getControllerBE().getBlockPos(),
            panel.feConsumer());
        // The early return comes before the model build, the pose push and the evict counter. An
        // unlit screen shows only its antenna and does not count toward eviction.
        if (glow <= 0.01f) return;

        // The LOD limits how much history the model keeps. clientSeconds supplies the animation
        // time.
        PanelModel model = PanelModelCache.get(panel.getBlockPos()).build(panel, lod.historyBudget(), clientSeconds());
        // Train-mode screens ask for rail network updates on every frame they are drawn.
        if (model.faceMode.isTrain()) ClientRailNetwork.requestUpdates();

        if (++evictCounter >= 600) {
            evictCounter = 0;
            PanelModelCache.evictIdle();
        }

        Direction facing = state.getValue(HorizontalDirectionalBlock.FACING);
        boolean console = panel instanceof Mk3ConsoleBlockEntity;
        float pixelsPerBlock = pixelsPerBlock(model);

        // Everything from the facing turn to the pixel scale stays inside this push. The pop at
        // the end keeps it from leaking into other block entities.
        pose.pushPose();
        Rect screen = console ? orientConsole(pose, facing, pixelsPerBlock)
            : orientWall(pose, facing, width, height, pixelsPerBlock);

        // Order matters: content first, then rebate, then gauge. Each later step calls
        // advanceLayer so it sits above the earlier ones. finish runs before the pose is popped.
        WorldSurface surface = new WorldSurface(pose, buffer, mc.font, light, glow);
        PanelPainter.paint(surface, screen, model, lod);
        drawRebate(surface, screen, pixelsPerBlock);
        drawBezelGauge(surface, panel.feConsumer(), console, width, height, pixelsPerBlock);
        surface.finish();

        pose.popPose();
    }

    /** A dark inset along the top and left edges of the screen, between bezel and screen. */
    private static void drawRebate(WorldSurface surface, Rect screen, float pixelsPerBlock) {
        surface.advanceLayer();
        // Rebate thickness is half a texel. At 64 px per block it is 2 px.
        float r = REBATE_BLOCKS * pixelsPerBlock;
        int st = Tokens.alpha(0xFF242932, 0.55F);
        Shapes.rect(surface, screen.x, screen.y, screen.w, r, st);
        // The left strip starts below the top strip, so the corner is not covered twice with the
        // translucent colour.
        Shapes.rect(surface, screen.x, screen.y + r, r, screen.h - r, st);
    }

    private static void drawBezelGauge(WorldSurface surface, FeConsumer energy, boolean console,
                                       int width, int height, float pixelsPerBlock) {
        // For example, a wall panel three blocks wide gets 18 lamps.
        int lamps = console ? CONSOLE_LAMPS : WALL_LAMPS * width;
        if (lamps <= 0) return;

        // texel is one sixteenth of a block in screen pixels. w and h are the console lamp cell
        // sizes.
        float texel = pixelsPerBlock / 16.0F;
        float w = 0.875F * pixelsPerBlock / 16.0F;
        float h = 0.6875F * pixelsPerBlock / 16.0F;
        float fill = gaugeFill(energy);
        // Any positive fill lights at least one lamp. With 18 lamps, a fill of 0.02 rounds to 0
        // but still shows 1 lamp, while 0.5 shows 9.
        int lit = fill <= 0F ? 0 : Math.max(1, Math.min(lamps, Math.round(fill * lamps)));
        int colour = gaugeColor(energy);

        surface.advanceLayer();
        for (int index = 0; index < lamps; index++) {
            int cell = index < lit ? colour : 0xFF323844;
            if (console) {
                // Console lamps start 7 cells in and step two cells, leaving a one-cell gap
                // between lamps.
                Shapes.rect(surface, 7.0F * w + index * 2.0F * w, 14.0F * h, w, h, cell);
            } else {
                // index / 6 picks the block column and index % 6 the lamp within it. Lamp k sits 3
                // + 2k texels into its column, 14 texels down the bottom block row. At 64 px per
                // block, index 7 lands at x = 64 + 12 + 8 = 84.
                Shapes.rect(surface,
                    index / WALL_LAMPS * pixelsPerBlock + 3.0F * texel + index % WALL_LAMPS * 2.0F * texel,
                    (height - 1) * pixelsPerBlock + 14.0F * texel, texel, texel, cell);
            }
        }
    }

    /** The fraction of the gauge to light; screens that need no power show a full gauge. */
    private static float gaugeFill(FeConsumer energy) {
        if (energy == null || !energy.requiresPower()) return 1.0F;
        // fillPct is a percentage, so it is scaled to 0..1 and clamped.
        return Math.max(0F, Math.min(1F, energy.fillPct() / 100F));
    }

    private static int gaugeColor(FeConsumer energy) {
        // && binds tighter than ||. The first colour covers no consumer, no power needed, or
        // powered without brownout. Powered in brownout gets the second colour, and unpowered gets
        // the third.
        if (energy == null || !energy.requiresPower() || energy.isPowered() && !energy.isBrownout()) {
            return 0xFF34D399;
        }
        return energy.isPowered() ? 0xFFFBBF24 : 0xFFFF5A47;
    }

    /** Rotate about the block centre to match the facing. */
    private static void yaw(PoseStack pose, Direction facing) {
        // NORTH takes the default of 0°.
        float degrees = switch (facing) {
            case SOUTH -> 180F;
            case WEST -> 90F;
            case EAST -> 270F;
            default -> 0F;
        };
        // Shifting to the centre and back makes the turn pivot on the block centre and not on its
        // corner.
        pose.translate(0.5, 0.5, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(degrees));
        pose.translate(-0.5, -0.5, -0.5);
    }

    /**
     * Places the pose on a wall panel's face, with the origin at the top-left of the multiblock and
     * y running down, and returns the screen area inside the bezel.
     */
    private static Rect orientWall(PoseStack pose, Direction facing, int width, int height, float pixelsPerBlock) {
        yaw(pose, facing);

        // After the turn, the origin moves to the face plane and then up by the panel height in
        // blocks. The negative y scale switches to pixel units with y growing downward.
        pose.translate(0, 0, FACE_DEPTH);
        float scale = 1.0F / pixelsPerBlock;
        pose.translate(0, height, 0);
        pose.scale(scale, -scale, scale);

        float texel = pixelsPerBlock / 16.0F;
        float x = BEZEL_SIDE_TEXELS * texel;
        float y = BEZEL_TOP_TEXELS * texel;
        // For example, a panel 2 wide and 1 high at 64 px per block has texel 4. The rect is x 8,
        // y 8, w 128 − 16 = 112, h 64 − 8 − 12 = 44.
        return new Rect(x, y, width * pixelsPerBlock - x * 2, height * pixelsPerBlock - y - BEZEL_BOTTOM_TEXELS * texel);
    }

    /** The console model's tilted screen area, in screen pixels. */
    private static Rect consoleFace(float pixelsPerBlock) {
        // Sizes are fractions of a block. At 64 px per block this gives x 7, y 2.75, w 42, h
        // 30.25.
        return new Rect(
            0.109375F * pixelsPerBlock,
            0.04296875F * pixelsPerBlock,
            0.65625F * pixelsPerBlock,
            0.47265625F * pixelsPerBlock
        );
    }

    /** Transform chain for the custom console model's tilted face. */
    private static Rect orientConsole(PoseStack pose, Direction facing, float pixelsPerBlock) {
        yaw(pose, facing);

        // First the face is tilted by −22.5° about a pivot given in block units. Then the origin
        // moves to a corner of the tilted face, and the two turns lay the drawing plane onto it.
        pose.translate(0.5, 0.5625, 0.9375);
        pose.mulPose(Axis.XP.rotationDegrees(-22.5F));
        pose.translate(-0.5, -0.5625, -0.9375);
        pose.translate(0.9375, 0.90625, 0.9375);
        pose.mulPose(Axis.YP.rotationDegrees(180F));
        pose.mulPose(Axis.XP.rotationDegrees(-90F));

        float scale = 1.0F / pixelsPerBlock;
        // This uses the same y-flipped pixel scale as the wall path, so PanelPainter sees one
        // coordinate convention.
        pose.scale(scale, -scale, scale);
        return consoleFace(pixelsPerBlock);
    }

    private static float clientSeconds() {
        // The nanosecond clock is taken modulo one hour, so the seconds value stays small enough
        // for a float to keep sub-millisecond steps.
        return (System.nanoTime() % 3_600_000_000_000L) / 1_000_000_000F;
    }

    @Override
    public boolean shouldRenderOffScreen(Mk3PanelBlockEntity be) {
        // Panels are not drawn while their bounding box is off screen.
        return false;
    }

    @Override
    public AABB getRenderBoundingBox(Mk3PanelBlockEntity panel) {
        return panel.getRenderBoundingBox();
    }

    public int getViewDistance() {
        // The renderer asks for 64 blocks, limited by the configured cap.
        return ModConfiguration.cappedViewDistance(64);
    }
}
