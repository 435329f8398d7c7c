/*
 * Draws the lower half of the detector's block entity each frame by building three transforms in
 * turn from one pose. The first is an untilted block space in sixteenths for the paper, pen,
 * needles, jewels and lens. The second is a panel space tilted 22.5° for the lamps and test
 * button, and the third a screen pixel space with Y down for the glass, fluid, belt and item
 * icons. The power state from FePowerVisuals picks the glass mode and whether lamps, relays and
 * lens may light, while the camera distance band decides which layers are drawn at all. Item icons
 * are queued and drawn last through the item renderer with a saved pose. Animated values live in
 * the block entity's anim state, which this renderer reads and, for the lens, also updates.
 */
package com.alsator.renderer;

import com.alsator.ModConfiguration;
import com.alsator.block.ProductionDetectorBlock;
import com.alsator.blockentity.ProductionDetectorBE;
import com.alsator.blockentity.inventory.InventoryFace;
import com.alsator.blockentity.inventory.PanelGeometry;
import com.alsator.flight.bridge.SableBridge;
import com.alsator.power.client.FePowerVisuals;
import com.alsator.renderer.inventory.InventoryRenderTypes;
import com.alsator.renderer.inventory.LampPainter;
import com.alsator.renderer.inventory.PaperPainter;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import com.simibubi.create.content.kinetics.belt.transport.BeltInventory;
import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringRenderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;

import org.joml.Matrix4f;

/**
 * Draws the production detector's tilted screen panel: the glass backdrop, screen content (fluid, belt, item icons),
 * the lamp row, the test button, the chart paper with its pen, the two needles, the relay jewels and the status lens.
 * Detail is dropped with camera distance.
 */
@OnlyIn(Dist.CLIENT)
public class ProductionDetectorRenderer implements BlockEntityRenderer<ProductionDetectorBE> {

    // Distance bands (blocks) between full detail, reduced detail and minimal detail.
    private static final double NEAR = 24.0;
    /**
     * Compared squared in band(): under 24 blocks is band 0, under 48 band 1, anything further
     * band 2; band 2 still draws the glass, lamps, test button, jewels and lens.
     */
    private static final double FAR = 48.0;
    /**
     * Packed light with block and sky light both at 15, so emissive parts ignore world lighting.
     */
    private static final int FULL_BRIGHT = 0xF000F0;
    // Depths above the screen plane: sprite content, item icons and the overlay glass layer.
    private static final float LIFT_SPRITES = 1.6f;
    /**
     * Z offsets in screen pixel space, where one unit is 1/256 of a block after the two 1/16
     * scales; the rising order keeps fluid and belt under the icons and both under the overlay
     * glass, with the background glass at 0.
     */
    private static final float LIFT_ICONS = 3.2f;
    private static final float LIFT_OVER = 5.6f;
    // Normal of the panel, tilted 22.5° back from the facing.
    private static final double PANEL_NY = Math.sin(Math.toRadians(22.5));
    /**
     * Together these form the unit vector (0, 0.383, 0.924) in untilted local space, used to shade
     * the screen front and the test button's front face.
     */
    private static final double PANEL_NZ = Math.cos(Math.toRadians(22.5));
    /**
     * Sprites looked up on the block atlas; the belt texture is Create's own and is drawn with a
     * scroll offset.
     */
    private static final ResourceLocation BUTTON =
        ResourceLocation.fromNamespaceAndPath("create_stats", "block/production_detector_button");
    private static final ResourceLocation BELT =
        ResourceLocation.fromNamespaceAndPath("create", "block/belt");

    /**
     * Colours without an alpha byte; vertex() draws alpha 0 as opaque, and shadeRgb and scaleRgb
     * scale each channel by a brightness.
     */
    private static final int PEN_ARM = 0xD6B25C;
    private static final int PEN_NIB = 0xB02834;
    private static final int NEEDLE = 0x100E0C;          // needle shaft
    private static final int NEEDLE_TIP = 0xECE8DE;      // needle tip
    // Relay jewels: lit and unlit colours.
    private static final int JEWEL_LIT = 0xFF4632;
    private static final int JEWEL_DARK = 0x46120E;
    // Status lens: green, brief blink after a content change, amber, and unlit.
    private static final int LENS_GREEN = 0x6EF08C;
    private static final int LENS_BLINK = 0x96FFBE;
    private static final int LENS_AMBER = 0xFFB040;
    /**
     * Used both for the unlit lens and as the base colour shaded by the lens side's light.
     */
    private static final int LENS_DARK = 0x181A1C;

    // Animation timings in ticks, and the test button's travel.
    private static final float PEN_TICKS = 10f;
    /**
     * Durations handed to the anim values' easing, in ticks: the pen takes 10 ticks toward a new
     * target, the needles 6.
     */
    private static final float NEEDLE_TICKS = 6f;
    /**
     * How long the lens stays at LENS_BLINK after a content change is seen.
     */
    private static final float BLINK_TICKS = 4f;
    private static final float PRESS_TICKS = 4f;
    /**
     * How far the test cap moves back, in sixteenths of a block; it is subtracted from both the
     * cap's front and back Z.
     */
    private static final float PRESS_DEPTH = 0.3f;
    // Pixel rows of the chart paper that the pen travels between.
    private static final int PAPER_TOP_ROW = 6;
    /**
     * Row 6 is reached at pen fraction 1 and row 53 at fraction 0; pen() maps a row onto the
     * 4.4-unit-tall paper quad by dividing by 70.
     */
    private static final int PAPER_BOTTOM_ROW = 53;

    /** @param context Renderer context. */
    public ProductionDetectorRenderer(BlockEntityRendererProvider.Context context) {}

    /**
     * The filter slot and antenna use the incoming pose; then the pose is built and popped, every
     * part is emitted with saved matrices, and item icons come last.
     */
    @Override
    public void render(ProductionDetectorBE be, float partialTick, PoseStack ps,
                       MultiBufferSource buffers, int combinedLight, int combinedOverlay) {
        var level = be.getLevel();
        var state = be.getBlockState();
        // Nothing is drawn without a level, for another block's state, or for the upper half, so
        // each detector is drawn once from its lower block.
        if (level == null || !(state.getBlock() instanceof ProductionDetectorBlock)
            || state.getValue(ProductionDetectorBlock.HALF) != DoubleBlockHalf.LOWER) {
            return;
        }
        final BlockPos pos = be.getBlockPos();
        // Lighting is sampled from the block above because the panel, lamps and button sit at Y 16
        // to 32 sixteenths, inside the upper block.
        final int light = LevelRenderer.getLightColor(level, pos.above());
        // These two use the pose as handed in, before any rotation below is pushed.
        FilteringRenderer.renderOnBlockEntity(be, partialTick, ps, buffers, combinedLight, combinedOverlay);
        AntennaRendererHelper.render(be, ps, buffers, light, combinedOverlay);
        final Direction facing = state.getValue(ProductionDetectorBlock.FACING);
        // Game time plus the partial tick, so blink phases, belt scroll and easing move smoothly
        // between ticks.
        final double t = level.getGameTime() + partialTick;
        final int band = band(be, pos);
        // Power state: DEAD blanks the screen and lamps, BOOTING warms the glass up and lights the whole lamp row.
        var feConsumer = be.feConsumer();
        // Brightness may fall outside 0..1 here; it is clamped into screenLevel before it tints
        // anything.
        float screenB = FePowerVisuals.screenBrightness(pos, feConsumer);
        boolean dead = FePowerVisuals.isDead(feConsumer);
        boolean booting = FePowerVisuals.isBooting(pos, feConsumer);
        var face = be.clientFace();
        // Dead wins over booting, and booting over live, so an unpowered detector never shows the
        // warm-up glass.
        var mode = dead ? ProductionDetectorTextureManager.Mode.DEAD
            : booting ? ProductionDetectorTextureManager.Mode.WARMING
            : ProductionDetectorTextureManager.Mode.LIVE;
        var glassEntry = ProductionDetectorTextureManager.glass(pos, level, face, mode);
        // Screen content needs both a live mode and a synced face; every face dereference in the
        // screen-content path below relies on this.
        final boolean liveScreen = mode == ProductionDetectorTextureManager.Mode.LIVE && face != null;

        // Rotate into the facing, then scale to sixteenths of a block.
        ps.pushPose();
        // Turning about the block centre (0.5, 0.5) keeps the block's footprint fixed for every
        // facing.
        ps.translate(0.5f, 0, 0.5f);
        ps.mulPose(Axis.YP.rotationDegrees(-PanelGeometry.turnDegrees(facing)));
        ps.translate(-0.5f, 0, -0.5f);
        // From here on one unit is 1/16 block, so the lower block spans 0..16 and the upper block
        // 16..32 on Y.
        ps.scale(0.0625f, 0.0625f, 0.0625f);

        // Copied because the PoseStack entry keeps changing with the following translate and
        // rotate calls and is popped afterwards.
        var sheetM = new Matrix4f(ps.last().pose()); // untilted block space: paper, pen, needles, jewels, lens
        // The panel is tilted 22.5° about the pivot (8, 16.5, 15).
        ps.translate(8.0, 16.5, 15.0);
        // Rotation about X by -22.5° around (8, 16.5, 15); lamps, button and screen are placed in
        // this tilted frame.
        ps.mulPose(Axis.XP.rotationDegrees(-22.5f));
        ps.translate(-8.0, -16.5, -15.0);
        // Snapshot of the tilted frame for the lamps and the test button.
        var panelM = new Matrix4f(ps.last().pose());
        // Screen pixel space: origin at the panel's top-left corner, Y pointing down.
        ps.translate(1.0, 29.5, 15.0);
        // A second 1/16 scale with Y negated: a screen of 224 by 192 pixels covers 14 by 12
        // sixteenths, spanning X 1 to 15 and Y 29.5 down to 17.5 on the tilted panel.
        ps.scale(0.0625f, -0.0625f, 0.0625f);
        var dialM = new Matrix4f(ps.last().pose());
        // Item icons are drawn last, using this pose.
        var itemPose = ps.last().copy();
        // Pops back so the caller's stack is unchanged; only the copied matrices and itemPose are
        // used from here on.
        ps.popPose();

        // frontShade follows the tilted panel normal and tints unlit lamps; chartShade takes the
        // untilted +Z direction the paper and pen face.
        float frontShade = shade(level, facing, 0, PANEL_NY, PANEL_NZ);
        float chartShade = shade(level, facing, 0, 0, 1);
        // Screen brightness in 0..1, used for the glass grey, lit lamps, fluid and belt tint, lit
        // jewels, the lens and the icon light.
        float screenLevel = Mth.clamp(screenB, 0f, 1f);
        // Filled by the screen-content path below and drawn after everything else.
        List<Icon> icons = new ArrayList<>();

        // One ATLAS buffer is shared by the test cap, fluid and belt quads, all using block-atlas
        // sprites.
        var flatC = buffers.getBuffer(InventoryRenderTypes.ATLAS);
        // Drawn in every band and power state, so the button is always visible.
        testCap(flatC, panelM, level, facing, be, partialTick, light);
        // Screen content exists only at full detail, on a live screen, and when the texture
        // manager supplied layer bounds.
        if (band == 0 && liveScreen && glassEntry.layers() != null) {
            var layers = glassEntry.layers();
            // An empty fluid stack draws nothing even when the layer has bounds.
            if (layers.fluid != null && !face.fluid.isEmpty()) {
                fluid(flatC, dialM, face, layers.fluid, screenLevel);
            }
            if (layers.belt != null) {
                belt(flatC, dialM, layers.belt, face, t, screenLevel);
                // Belt icons are queued before the static icons, so they are drawn first.
                beltItems(level, face, layers.belt, partialTick, facing, icons);
            }
            for (var icon : layers.icons) {
                // Static icons are copied into the shared queue in screen pixel space.
                icons.add(new Icon(icon.stack(), icon.x(), icon.y(), icon.size()));
            }
        }

        var glassC = buffers.getBuffer(glassEntry.glassType());
        // Brightness 1 gives opaque white, leaving the glass texture untinted; lower power darkens
        // it.
        int glassColor = grey(screenLevel);
        // The background layer over the whole screen.
        quad(glassC, dialM, 0, 0, 224, 192, 0f, 0f, 0f, 1f, 0.5f, glassColor, FULL_BRIGHT);
        // The overlay layer, drawn above the screen content.
        if (band == 0 && liveScreen) {
            // The overlay samples the lower half of the glass texture (V 0.5..1) at LIFT_OVER,
            // while the background uses the upper half at depth 0.
            quad(glassC, dialM, 0, 0, 224, 192, LIFT_OVER,
                0f, 0.5f, 1f, 1f, glassColor, FULL_BRIGHT);
        }
        // The lamp row: lit lamps are full-bright, unlit ones take the world light.
        var lampC = buffers.getBuffer(ProductionDetectorTextureManager.lamps());
        // t % 10 cycles every 10 ticks, so flashing lamps are on for the first 5 and off for the
        // next 5.
        boolean blinkOn = t % 10.0 < 5.0; // flash phase: 5 ticks on, 5 off
        // The lamp test lasts while lampTestUntil lies ahead of the current game time; booting
        // counts as a lamp test, and dead overrides both.
        boolean testing = !dead && (booting || (face != null && face.lampTestUntil > level.getGameTime()));
        // Lamp i stands for bit 1 << i of the face's lamp state: bits 1, 2, 4 and 8 from left to
        // right.
        for (int i = 0; i < 4; i++) {
            int lampBit = 1 << i;
            boolean lit;
            if (dead) {
                lit = false;
            } else if (testing) {
                lit = true;        // lamp test or booting: the whole row lights at once
            } else if (lampBit == 8) {
                lit = true;        // the last lamp is always lit while powered
            } else {
                // A flashing lamp shows lit only in the on phase; a lamp not marked lit never
                // shows, whatever its flash bit.
                lit = face != null && face.lit(lampBit) && (!face.flashing(lampBit) || blinkOn);
            }
            var uv = LampPainter.uv(i, lit);
            // Each lamp is 3.05 units wide starting at X 1: lamp 0 covers 1.0 to 4.05 and lamp 3
            // covers 10.15 to 13.2, leaving room for the test cap at 13.65.
            float gx0 = (float) (1.0 + i * 3.05);
            float gx1 = (float) (gx0 + 3.05);
            // Lit lamps follow screen brightness under full-bright light; unlit ones are tinted by
            // the panel's face shade and take world light.
            int gc = lit ? grey(screenLevel) : grey(frontShade);
            // Placed on the tilted panel plane Z 15, in the strip Y 30 to 31.6 just above the
            // screen's top edge at 29.5.
            quadUp(lampC, panelM, gx0, 30f, gx1, 31.6f, 15f,
                uv[0], uv[1], uv[2], uv[3], gc, lit ? FULL_BRIGHT : light);
        }
        // The chart paper.
        if (band <= 1) {
            // Without a synced face the paper is requested with scale 1 and NaN bounds.
            int chartScale = face != null ? face.chartScale : 1;
            float chartLow = face != null ? face.chartLow : Float.NaN;
            float chartHigh = face != null ? face.chartHigh : Float.NaN;
            var paperC = buffers.getBuffer(ProductionDetectorTextureManager.paper(glassEntry, be.clientChart(),
                chartScale, chartLow, chartHigh));
            // The paper stands upright at Z 12.4 in untilted block space, X 3.7 to 12.3 and Y 9.1
            // to 13.5; its 4.4 height matches the scale pen() uses, and it takes the combined
            // light, not full-bright.
            quadUp(paperC, sheetM, 3.7f, 9.1f, 12.3f, 13.5f, 12.4f,
                0f, 0f, 0.9583333f, 0.9722222f,
                grey(chartShade), combinedLight);
        }

        // Untextured parts: pen, needles, jewels, lens.
        var flatQ = buffers.getBuffer(InventoryRenderTypes.FLAT);
        // Pen and needles exist only at full detail.
        if (band == 0) {
            int chartScale = face != null ? face.chartScale : 1;
            // Target as a 0..1 fraction of the chart's range, eased toward over PEN_TICKS.
            float penTarget = PaperPainter.penFraction(be.clientChart(), chartScale);
            // Without power the pen stays where it last was.
            pen(flatQ, sheetM,
                dead && be.anim.pen.isSet() ? be.anim.pen.value() : be.anim.pen.at(penTarget, t, PEN_TICKS),
                chartShade, combinedLight);
            // Without a face both needles ease toward 0, the 225° end of the sweep.
            float lowU = be.anim.low.at(face != null ? face.lowNeedle : 0f, t, NEEDLE_TICKS);
            float highU = be.anim.high.at(face != null ? face.highNeedle : 0f, t, NEEDLE_TICKS);
            // Each needle is shaded by the side wall it sits on: the low needle on the -X wall,
            // the high one on +X.
            needle(flatQ, sheetM, lowU, false, shade(level, facing, -1, 0, 0), combinedLight);
            needle(flatQ, sheetM, highU, true, shade(level, facing, 1, 0, 0), combinedLight);
        }
        // Relay jewels: lit while the low / high relay is active.
        boolean bp0 = !dead && face != null && face.lowRelay;
        // A dead detector or a missing face leaves both jewels dark, whatever the relay flags.
        boolean bp1 = !dead && face != null && face.highRelay;
        jewel(flatQ, sheetM, false, bp0, screenLevel, shade(level, facing, -1, 0, 0), combinedLight);
        jewel(flatQ, sheetM, true, bp1, screenLevel, shade(level, facing, 1, 0, 0), combinedLight);
        // The status lens; unlit when dead.
        if (dead) {
            // Passing a null face skips the content-sequence tracking, so a change made while dead
            // is first seen, and blinks, once power returns.
            lens(flatQ, sheetM, be, null, true, t, screenLevel, shade(level, facing, 0, 0, -1), combinedLight);
        } else {
            lens(flatQ, sheetM, be, face, false, t, screenLevel, shade(level, facing, 0, 0, -1), combinedLight);
        }
        // Icons need the item renderer and their own pose, so they are drawn after all direct
        // vertices.
        if (!icons.isEmpty()) {
            drawIcons(ps, itemPose, icons, buffers, level, screenLevel);
        }
    }

    // ---- geometry / view dir ----

    /** Distance band from the camera to the block's world position: 0 full detail, 1 reduced, 2 minimal. */
    private static int band(ProductionDetectorBE be, BlockPos pos) {
        // Distance is measured to the centre of the upper block, converted to a world point by
        // SableBridge; a null result counts as band 0.
        Vec3 w = SableBridge.worldPointOf(be, Vec3.atCenterOf(pos.above()));
        if (w == null) return 0;
        double d2 = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition().distanceToSqr(w);
        // Squared distances are compared with 576 and 2304: a camera 30 blocks away gives 900,
        // which is band 1.
        return d2 < NEAR * NEAR ? 0 : d2 < FAR * FAR ? 1 : 2;
    }

    /** Level shade for a direction given in the block's local space. */
    private static float shade(Level level, Direction facing, double lx, double ly, double lz) {
        // The local direction is turned into world space for the facing before asking the level
        // for its directional shade.
        var dir = PanelGeometry.dirToWorld(facing, lx, ly, lz);
        return level.getShade((float) dir.x, (float) dir.y, (float) dir.z, true);
    }

    // ---- fluid (still texture tiled in 16 px cells, bottom up) ----

    private static void fluid(VertexConsumer c, Matrix4f m, InventoryFace face, int[] b, float b0) {
        // Fills the bounds b = {x0, y0, x1, y1} in screen pixels with the fluid's still sprite in
        // 16-pixel cells stacked from the bottom edge up, tinted by the fluid colour scaled by b0.
        IClientFluidTypeExtensions ext = IClientFluidTypeExtensions.of(face.fluid.getFluid());
        ResourceLocation tex = ext.getStillTexture(face.fluid);
        // A fluid type with no still texture draws nothing.
        if (tex == null) return;
        TextureAtlasSprite sprite = Minecraft.getInstance()
            .getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(tex);
        int color = scaleRgb(ext.getTintColor(face.fluid), b0);
        final int u = 16;
        int x0 = b[0], y0 = b[1], x1 = b[2], y1 = b[3];
        // Rows run from y1 up toward y0, and the topmost row may be shorter: with y0 = 100 and y1
        // = 140, rows cover 124..140, 108..124 and 100..108.
        for (int y = y1; y > y0; y -= u) {
            int rowTop = Math.max(y0, y - u);
            // A short row samples only the lower part of the sprite: the 8-pixel row gives V from
            // 0.5 to 1, so every row stays aligned to the bottom edge.
            float ru0 = sprite.getV(1f - (y - rowTop) / (float) u);
            float ru1 = sprite.getV(1f);
            for (int x = x0; x < x1; x += u) {
                // The rightmost column is clipped to x1 and its U shrinks in proportion, so the
                // sprite is never stretched.
                int rowRight = Math.min(x1, x + u);
                quad(c, m, x, rowTop, rowRight, y,
                    LIFT_SPRITES, sprite.getU0(), ru0, sprite.getU((rowRight - x) / (float) u), ru1,
                    color, FULL_BRIGHT);
            }
        }
    }

    /** The belt strip, its texture scrolling with the belt's speed and direction. */
    private static void belt(VertexConsumer c, Matrix4f m, int[] b, InventoryFace face, double t,
                             float b0) {
        TextureAtlasSprite sprite = Minecraft.getInstance()
            .getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(BELT);
        int x0 = b[0], y0 = b[1], x1 = b[2], y1 = b[3];
        // Scroll distance: the strip stands for 6 belt blocks, so one belt block spans (x1 - x0) /
        // 6 pixels; a zero direction stops the scroll, and the sign follows beltDirection.
        double ticks = face.beltDirection == 0
            ? 0d
            : Math.abs(face.beltSpeed) * ((x1 - x0) / 6.0) * t * face.beltDirection;
        // The strip's height is mapped across the sprite's U at 2 pixels per texel, capped at the
        // full 16 texels; the texture runs along the strip on V.
        float vMax = Math.min(16f, (y1 - y0) / 2f);
        int color = grey(b0);
        // Java's % keeps the sign, so adding 16 and taking % again brings the phase into 0..16:
        // with ticks = 40, -20 % 16 = -4, plus 16 gives 12.
        float phase = (float) ((-ticks / 2d % 16d + 16d) % 16d);
        // Float rounding can still yield exactly 16, which is folded back to 0.
        phase = phase >= 16f ? 0f : phase;
        // Each segment ends where the texture wraps: with phase 12 the first is (16 - 12) * 2 = 8
        // pixels wide and reaches texel 16, later ones start at 0 and span 32 pixels; the 0.001
        // slack avoids a sliver from float error.
        for (float x = x0; x < x1 - 0.001f;) {
            float width = Math.min((16f - phase) * 2f, x1 - x);
            float right = x + width;
            float mu = phase + width / 2f;
            // Screen X maps to sprite V and screen Y to sprite U, so the texture lies turned along
            // the strip.
            vertex(c, m, x, y0, LIFT_SPRITES, sprite.getU(0f), sprite.getV(phase / 16f), color, FULL_BRIGHT);
            vertex(c, m, right, y0, LIFT_SPRITES, sprite.getU(0f), sprite.getV(mu / 16f), color, FULL_BRIGHT);
            vertex(c, m, right, y1, LIFT_SPRITES, sprite.getU(vMax / 16f), sprite.getV(mu / 16f), color, FULL_BRIGHT);
            vertex(c, m, x, y1, LIFT_SPRITES, sprite.getU(vMax / 16f), sprite.getV(phase / 16f), color, FULL_BRIGHT);
            x += width;
            // Only the first segment starts mid-texture.
            phase = 0f;
        }
    }

    /** A queued item icon in screen pixel space. */
    private record Icon(ItemStack stack, float x, float y, float size) {}

    /** The items on the belt: read live from the linked belt when loaded, otherwise from the synced face. */
    private static void beltItems(Level level, InventoryFace face, int[] bounds, float partialTick,
            Direction facing, List<Icon> out) {
        // Bounds are the belt layer's {x, y, right, bottom} in screen pixels; only the first three
        // are used.
        int textureX = bounds[0], textureY = bounds[1], textureRight = bounds[2];
        // A source of 0 with a non-zero packed position links the face to a belt, whose position
        // is unpacked with BlockPos.of.
        if (face.source == 0 && face.sourcePos != 0) {
            BlockPos belt = BlockPos.of(face.sourcePos);
            // The live path needs the belt's chunk loaded and a belt block entity there; otherwise
            // the synced list below is used.
            if (level.isLoaded(belt) && level.getBlockEntity(belt) instanceof BeltBlockEntity beltBE) {
                BeltBlockEntity controller = beltBE.getControllerBE();
                // Reads the controller's inventory, falling back to this segment's own entity when
                // getControllerBE returns null.
                BeltInventory inventory = (controller != null ? controller : beltBE).getInventory();
                if (inventory != null) {
                    Vec3i chainDirection = beltBE.getBeltChainDirection();
                    Direction panelRight = facing.getClockWise();
                    // Flips the offset to -1 when the belt chain points against the panel's
                    // right-hand direction, clockwise of facing, so positions are laid out along
                    // the panel's right.
                    int lengthSign = chainDirection.getX() * panelRight.getStepX()
                        + chainDirection.getZ() * panelRight.getStepZ() < 0 ? -1 : 1;
                    // The segment's centre along the chain, so offsets are measured in belt blocks
                    // from this segment.
                    float center = beltBE.index + 0.5f;
                    // Items within 3 blocks of this belt segment map onto the strip's width.
                    for (TransportedItemStack transported : inventory.getTransportedItems()) {
                        if (transported.stack.isEmpty()) continue;
                        // Interpolates between the last two tick positions for smooth motion, then
                        // measures from this segment's centre.
                        float centeredTrim = (Mth.lerp(partialTick, transported.prevBeltPosition,
                            transported.beltPosition) - center) * lengthSign;
                        // Only items within ±3 blocks appear, at X = textureX + (trim + 3) / 6 *
                        // (width - 16): trim -3 gives the left edge, 0 the middle, and 3 leaves
                        // exactly 16 pixels so the icon ends at the right edge.
                        if (Math.abs(centeredTrim) <= 3f) {
                            out.add(new Icon(transported.stack,
                                textureX + ((centeredTrim + 3f) / 6f) * (textureRight - textureX - 16),
                                textureY + 6f,
                                16f));
                        }
                    }
                    // Returning here means the synced list is ignored whenever the live inventory
                    // is available, even if it holds no items.
                    return;
                }
            }
        }
        for (var item : face.beltItems) {
            // The synced position is scaled by the same usable width, the strip less one 16-pixel
            // icon.
            out.add(new Icon(item.icon(), textureX + item.position() * (textureRight - textureX - 16f),
                textureY + 6f, 16f));
        }
    }

    /**
     * Draws the queued icons in screen pixel space, lit by a level derived from screen brightness:
     * brightness 0.5 gives round(7.5) = 8 for both block and sky light.
     */
    private static void drawIcons(PoseStack ps, PoseStack.Pose itemPose, List<Icon> icons,
                                  MultiBufferSource buffers, Level level, float brightness) {
        var itemRenderer = Minecraft.getInstance().getItemRenderer();
        int lightLevel = Mth.clamp(Math.round(15f * brightness), 0, 15);
        int light = LightTexture.pack(lightLevel, lightLevel);
        // A fresh entry is pushed and overwritten with the saved screen pose and normal, since the
        // pose built in render() was already popped.
        ps.pushPose();
        ps.last().pose().set(itemPose.pose());
        ps.last().normal().set(itemPose.normal());
        for (var icon : icons) {
            if (icon.stack() == null || icon.stack().isEmpty()) continue;
            var model = itemRenderer.getModel(icon.stack(), level, null, 0);
            // Models with 3D GUI rendering are drawn 1.6 times larger than flat item sprites.
            float modelScale = model.isGui3d() ? 1.6f : 1f;
            float drawnScale = icon.size() * modelScale;
            ps.pushPose();
            ps.translate(icon.x() + icon.size() * 0.5f,
                icon.y() + icon.size() * 0.5f,
                LIFT_ICONS);
            // Y is negated to undo the screen space's downward Y, and Z is kept thin, 5% of the
            // size and at least 0.01, so block models stay close to the screen plane.
            ps.scale(drawnScale, -drawnScale, Math.max(0.01f, drawnScale * 0.05f));
            // Half turn about Y, reversing the model's X and Z before it is drawn in the FIXED
            // display context.
            ps.mulPose(Axis.YP.rotationDegrees(180f));
            itemRenderer.renderStatic(icon.stack(), ItemDisplayContext.FIXED, light,
                OverlayTexture.NO_OVERLAY, ps, buffers, level, 0);
            ps.popPose();
        }
        // Pops the entry pushed above, leaving the caller's stack as it was.
        ps.popPose();
    }

    // ---- test button ----

    /** The test button cap: five textured faces (front, right, left, top, bottom), pushed in while pressed. */
    private static void testCap(VertexConsumer fc, Matrix4f panelM, Level level, Direction facing,
                                ProductionDetectorBE be, float partialTick, int light) {
        // Held in for PRESS_TICKS, then springs back out over two ticks.
        float dip = 0f;
        // Long.MIN_VALUE marks a button never pressed; age 2 gives the full 0.3, age 5 gives 0.3 *
        // (1 - 0.5) = 0.15, and from age 6 on the cap is back at rest.
        if (be.testPressedAt != Long.MIN_VALUE) {
            float age = (float) (level.getGameTime() - be.testPressedAt) + partialTick;
            if (age >= 0 && age < PRESS_TICKS) {
                dip = PRESS_DEPTH;
            } else if (age >= PRESS_TICKS && age < PRESS_TICKS + 2f) {
                dip = PRESS_DEPTH * (1f - (age - PRESS_TICKS) / 2f);
            }
        }
        var button = Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
            .apply(BUTTON);
        // The cap is 0.5 units deep, between Z 15.75 and 16.25 on the tilted panel, both moved
        // back by the dip.
        float back = 15.75f - dip;
        float front = 16.25f - dip;
        // Each face is shaded by its own direction on the tilted panel.
        double cosC = PANEL_NZ;
        double sinC = PANEL_NY;
        // The panel's own axes in untilted local space: front (0, sin, cos), top (0, cos, -sin)
        // and bottom its negation; the side faces stay along ±X because the tilt is about X.
        int frontLight = grey(shade(level, facing, 0, sinC, cosC));
        int topLight = grey(shade(level, facing, 0, cosC, -sinC));
        int bottomLight = grey(shade(level, facing, 0, -cosC, sinC));
        int rightLight = grey(shade(level, facing, 1, 0, 0));
        int leftLight = grey(shade(level, facing, -1, 0, 0));
        // Front face: texels are taken at X 13.65..14.15 and V = 32 - Y, so Y 31.2..30.4 samples
        // rows 0.8..1.6, the same place the cap occupies on the panel.
        face(fc, panelM, button, 13.65f, 31.2f, front, 14.15f, 31.2f, front, 14.15f, 30.4f, front, 13.65f, 30.4f, front,
            13.65f, 0.8f, 14.15f, 1.6f, frontLight, light);
        // Side, top and bottom faces reuse thin edge strips of the button texture, 0.5 texels
        // wide.
        face(fc, panelM, button, 14.15f, 31.2f, front, 14.15f, 31.2f, back, 14.15f, 30.4f, back, 14.15f, 30.4f, front,
            0f, 0.8f, 0.5f, 1.6f, rightLight, light);
        face(fc, panelM, button, 13.65f, 31.2f, back, 13.65f, 31.2f, front, 13.65f, 30.4f, front, 13.65f, 30.4f, back,
            15.5f, 0.8f, 16f, 1.6f, leftLight, light);
        face(fc, panelM, button, 13.65f, 31.2f, back, 14.15f, 31.2f, back, 14.15f, 31.2f, front, 13.65f, 31.2f, front,
            13.65f, 15.5f, 14.15f, 16f, topLight, light);
        face(fc, panelM, button, 13.65f, 30.4f, front, 14.15f, 30.4f, front, 14.15f, 30.4f, back, 13.65f, 30.4f, back,
            13.65f, 15.5f, 14.15f, 16f, bottomLight, light);
    }

    // ---- pen and needles ----

    /** The chart pen: an arm and a nib at the height matching the paper row. fraction: 1 = top row, 0 = bottom row. */
    private static void pen(VertexConsumer c, Matrix4f m, float fraction, float b0, int light) {
        // Maps fraction to a paper row: 1 gives row 6, 0.5 gives 53 - 23.5 = 29.5, and 0 gives row
        // 53.
        float paperRow = PAPER_BOTTOM_ROW - (PAPER_BOTTOM_ROW - PAPER_TOP_ROW) * Mth.clamp(fraction, 0f, 1f);
        // Converts the row's centre to block Y on a 70-row paper spanning 4.4 units down from
        // 13.5: row 6 lands at about 13.09 and row 53 at about 10.14.
        float localY = (float) (13.5 - (paperRow + 0.5f) / 70f * 4.4);
        // The arm is 0.24 tall from X 11.45 to 12.3 and the nib 0.44 tall to its left; both sit in
        // front of the paper's Z 12.4 so they draw over it.
        flatQ(c, m, 11.45f, localY - 0.12f, 12.3f, localY + 0.12f, 12.549999f,
            shadeRgb(PEN_ARM, b0), light);
        flatQ(c, m, 11.150001f, localY - 0.22f, 11.45f, localY + 0.22f, 12.57f,
            shadeRgb(PEN_NIB, b0), light);
    }

    /** A gauge needle on a side wall: a shaft and a tip, swept 270° from 225° (u = 0) to -45° (u = 1). */
    private static void needle(VertexConsumer fc, Matrix4f m, float u, boolean mirror,
                               float b0, int light) {
        float gx = mirror ? 15.32f : 0.68f; // right or left wall
        // u = 0 points at 225°, 0.5 straight up at 90° and 1 at -45°; u is clamped first so values
        // outside 0..1 stop at the ends.
        double ang = Math.toRadians(225.0 - 270.0 * Mth.clamp(u, 0f, 1f));
        double ca = Math.cos(ang), sa = Math.sin(ang);
        // (rX, rY) is the unit direction along the needle and (uX, uY) that direction turned 90°,
        // which gives the needle its width.
        double rX = ca, rY = sa, uX = -sa, uY = ca;
        // Two segments out from the pivot: the dark shaft from 0 to 1.872 and the light tip from
        // 1.872 to 2.6, each 0.5 wide.
        double[][] pivots = {{0, 1.872}, {1.872, 2.6}};
        for (int s = 0; s < 2; s++) {
            int tint = shadeRgb(s == 0 ? NEEDLE : NEEDLE_TIP, b0);
            float[] p0 = needlePoint(rX, rY, uX, uY, pivots[s][0], -0.25, mirror, gx);
            float[] p1 = needlePoint(rX, rY, uX, uY, pivots[s][0], 0.25, mirror, gx);
            float[] p2 = needlePoint(rX, rY, uX, uY, pivots[s][1], 0.25, mirror, gx);
            float[] p3 = needlePoint(rX, rY, uX, uY, pivots[s][1], -0.25, mirror, gx);
            vertex(fc, m, p1[0], p1[1], p1[2], 0f, 0f, tint, light);
            vertex(fc, m, p0[0], p0[1], p0[2], 0f, 1f, tint, light);
            vertex(fc, m, p3[0], p3[1], p3[2], 1f, 1f, tint, light);
            vertex(fc, m, p2[0], p2[1], p2[2], 1f, 0f, tint, light);
        }
    }

    /** A point on a needle around the pivot (8, 8) of the wall's Y/Z plane, mirrored in Z for the right wall. */
    private static float[] needlePoint(double rX, double rY, double uX, double uY, double along,
                                       double across, boolean mirror, float gx) {
        // Rotates in the wall's Y/Z plane around (8, 8); on the right wall Z becomes 16 - z, so
        // its dial is the mirror image of the left one.
        double x2 = 8 + rX * along + uX * across;
        double y2 = 8 + rY * along + uY * across;
        if (mirror) x2 = 16 - x2;
        // Returns (x, y, z) with x fixed at the wall plane gx.
        return new float[]{gx, (float) y2, (float) x2};
    }

    /** A relay jewel on a side wall: full-bright when lit, otherwise shaded dark. */
    private static void jewel(VertexConsumer fc, Matrix4f m, boolean right, boolean lit,
                              float b0, float b1, int light) {
        // The jewel is a 0.8 by 1.2 quad in the wall plane X 2.55 or 13.45, at Y 12.2..13.4 and Z
        // 7.6..8.4.
        float x = right ? 13.45f : 2.55f;
        // Lit jewels scale with screen brightness b0 under full-bright light; dark ones take the
        // side wall's shade b1 and world light.
        int jColor = lit ? scaleRgb(JEWEL_LIT, b0) : shadeRgb(JEWEL_DARK, b1);
        int jLight = lit ? FULL_BRIGHT : light;
        vertex(fc, m, x, 12.2f, 7.6f, 0f, 1f, jColor, jLight);
        vertex(fc, m, x, 12.2f, 8.4f, 1f, 1f, jColor, jLight);
        vertex(fc, m, x, 13.4f, 8.4f, 1f, 0f, jColor, jLight);
        vertex(fc, m, x, 13.4f, 7.6f, 0f, 0f, jColor, jLight);
    }

    /** The status lens: lens 1 = green (blinking briefly after each content change), lens 2 = amber,
     *  otherwise unlit. Unlit when dead. */
    private static void lens(VertexConsumer fc, Matrix4f m, ProductionDetectorBE be,
                             InventoryFace face, boolean dead, double t, float b0, float b1, int light) {
        int color = LENS_DARK;
        boolean lit = false;
        if (!dead && face != null) {
            // The first content sequence seen, while lastContentSeq is still Integer.MIN_VALUE, is
            // only recorded; each later change starts a 4-tick blink, kept in be.anim across
            // frames.
            if (face.contentSeq != be.anim.lastContentSeq) {
                if (be.anim.lastContentSeq != Integer.MIN_VALUE) {
                    be.anim.blinkUntil = t + BLINK_TICKS;
                }
                be.anim.lastContentSeq = face.contentSeq;
            }
            // lens 1 is green and 2 amber; any other value leaves the lens dark and shaded like an
            // unlit part.
            if (face.lens == 1) {
                color = t < be.anim.blinkUntil ? LENS_BLINK : LENS_GREEN;
                lit = true;
            } else if (face.lens == 2) {
                color = LENS_AMBER;
                lit = true;
            }
        }
        // Lit colours scale with screen brightness under full-bright light; the unlit colour is
        // shaded by the lens side's direction and takes world light.
        int jColor = lit ? scaleRgb(color, b0) : shadeRgb(color, b1);
        int jLight = lit ? FULL_BRIGHT : light;
        // A 2 by 2 square at Z 2.3 in untilted block space, on the side shaded by local -Z.
        vertex(fc, m, 9.0f, 7.0f, 2.3f, 0f, 1f, jColor, jLight);
        vertex(fc, m, 7.0f, 7.0f, 2.3f, 1f, 1f, jColor, jLight);
        vertex(fc, m, 7.0f, 9.0f, 2.3f, 1f, 0f, jColor, jLight);
        vertex(fc, m, 9.0f, 9.0f, 2.3f, 0f, 0f, jColor, jLight);
    }

    // ---- quad primitives ----

    private static void quad(VertexConsumer c, Matrix4f m, float x0, float y0, float x1, float y1,
                             float z, float u0, float v0, float u1, float v1, int color, int light) {
        // Corners go (x0, y0), (x1, y0), (x1, y1), (x0, y1) with v0 at y0, which suits the Y-down
        // screen space.
        vertex(c, m, x0, y0, z, u0, v0, color, light);
        vertex(c, m, x1, y0, z, u1, v0, color, light);
        vertex(c, m, x1, y1, z, u1, v1, color, light);
        vertex(c, m, x0, y1, z, u0, v1, color, light);
    }

    /** Like quad, but with V flipped: v0 lies at y1. */
    private static void quadUp(VertexConsumer c, Matrix4f m, float x0, float y0, float x1, float y1,
                               float z, float u0, float v0, float u1, float v1, int color, int light) {
        // In the Y-up panel and sheet spaces this puts the texture's v0 edge at the top, so their
        // textures are not upside down.
        vertex(c, m, x0, y1, z, u0, v0, color, light);
        vertex(c, m, x0, y0, z, u0, v1, color, light);
        vertex(c, m, x1, y0, z, u1, v1, color, light);
        vertex(c, m, x1, y1, z, u1, v0, color, light);
    }

    /** An untextured quad with full 0..1 UVs. */
    private static void flatQ(VertexConsumer c, Matrix4f m, float x0, float y0, float x1, float y1,
                              float z, int color, int light) {
        quadUp(c, m, x0, y0, x1, y1, z, 0f, 0f, 1f, 1f, color, light);
    }

    /** A quad from four free corners, textured with a sub-rectangle of the sprite given in 0..16 pixels. */
    private static void face(VertexConsumer c, Matrix4f m, TextureAtlasSprite s, float x0, float y0,
                             float z0, float x1, float y1, float z1, float x2, float y2, float z2,
                             float x3, float y3, float z3, float tu0, float tv0, float tu1, float tv1,
                             int color, int light) {
        // tu and tv are pixel positions on a 16-pixel sprite, converted to atlas coordinates;
        // corners 0 to 3 take (u0, v0), (u1, v0), (u1, v1), (u0, v1).
        float u0 = s.getU(tu0 / 16f), u1 = s.getU(tu1 / 16f);
        float v0 = s.getV(tv0 / 16f), v1 = s.getV(tv1 / 16f);
        vertex(c, m, x0, y0, z0, u0, v0, color, light);
        vertex(c, m, x1, y1, z1, u1, v0, color, light);
        vertex(c, m, x2, y2, z2, u1, v1, color, light);
        vertex(c, m, x3, y3, z3, u0, v1, color, light);
    }

    /** Emits one vertex; a colour without alpha is treated as opaque. */
    private static void vertex(VertexConsumer c, Matrix4f m, float x, float y, float z, float u, float v,
                               int color, int light) {
        // Colours are ARGB; an alpha of 0, as in the RGB constants, becomes 255, so a fully
        // transparent colour cannot be passed, and the & 0xFF masks drop the sign bits a shift
        // brings in when alpha is above 127.
        int alpha = color >>> 24;
        c.addVertex(m, x, y, z)
            .setColor((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, alpha == 0 ? 0xFF : alpha)
            .setUv(u, v).setLight(light);
    }

    private static int grey(float brightness) {
        // Rounded and clamped: brightness 0.5 gives 128, so 0xFF808080, and values above 1 stay
        // white.
        int clamped = Mth.clamp(Math.round(255 * brightness), 0, 255);
        return 0xFF000000 | (clamped << 16) | (clamped << 8) | clamped;
    }

    private static int scaleRgb(int color, float brightness) {
        // Each channel is scaled separately with alpha forced opaque: JEWEL_LIT at 0.5 gives
        // channels 128, 35 and 25.
        return 0xFF000000 | (Mth.clamp(Math.round(((color >> 16) & 0xFF) * brightness), 0, 255) << 16)
            | (Mth.clamp(Math.round(((color >> 8) & 0xFF) * brightness), 0, 255) << 8)
            | Mth.clamp(Math.round((color & 0xFF) * brightness), 0, 255);
    }

    /**
     * Same scaling under a second name, used for surfaces tinted by world shade.
     */
    private static int shadeRgb(int rgb, float brightness) { return scaleRgb(rgb, brightness); }

    public int getViewDistance() {
        // A draw distance of 64 blocks, as capped by ModConfiguration.
        return ModConfiguration.cappedViewDistance(64);
    }
}
