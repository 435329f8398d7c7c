/*
 * Draws the arc furnace's moving parts and effects each frame from the block state flags and the
 * block entity's animation values at partial tick pt. render reads RUNNING, ARC and STARVED from
 * the state and turns the block to its facing once. It then passes that shared pose to each part
 * renderer in turn, and every part pushes and pops its own pose so its transforms never leak into
 * the next part. Solid parts come from cached partial models, items come from the item renderer,
 * and the melt glow, bolts and console lamps are hand-built coloured quads and textured halo
 * cards. The only mutable state is the jitter random source, which is reseeded before each bolt so
 * a bolt's shape depends only on age and electrode index.
 */
package com.alsator.renderer;

import com.alsator.block.ArcFurnaceBlock;
import com.alsator.blockentity.ArcFurnaceBE;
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
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/**
 * {@link BlockEntityRenderer} for the arc furnace. The moving parts are
 * PartialModels driven by {@link ArcFurnaceBE}'s animation values; the charge
 * and product items, the melt glow, the arc bolts and the console lamps are
 * drawn here.
 */
@OnlyIn(Dist.CLIENT)
public class ArcFurnaceRenderer implements BlockEntityRenderer<ArcFurnaceBE> {

    /**
     * Converts the 1/16-block pixel units of the geometry constants into block units; for example
     * HEARTH_Y of 8 px becomes 0.5 blocks.
     */
    private static final float PX = 1f / 16f;
    private static final ResourceLocation HALO = ResourceLocation.fromNamespaceAndPath(
            "create_stats", "textures/block/lamp_halo.png");

    // ---- geometry, in px ----
    private static final float HEARTH_Y = 8f;          // melt surface
    private static final float DECK_TOP = 13f;
    private static final float POT_LO = 4f, POT_HI = 12f;
    // electrode x/z positions
    private static final float[][] ELECTRODES = {{8f, 6f}, {6f, 10f}, {10f, 10f}};
    /**
     * Electrode heights in px at lift 0 and lift 1; render lerps between them, so a lift of 0.5
     * gives 11.0 px.
     */
    private static final float TIP_DOWN = 9.4f, TIP_UP = 12.6f;
    // hatch hinge
    private static final float[] HATCH_PIVOT = {8f, 3f, -6f * PX};
    /**
     * Degrees the hatch turns about X when open is 1; renderHatch negates it, so the lid swings
     * through -100 degrees.
     */
    private static final float HATCH_ANGLE = 100f;
    /**
     * Drawer travel in px when slide is 1.
     */
    private static final float DRAWER_SLIDE = 1.7f;
    /**
     * Axle point in px; every blade is rotated about X through this point.
     */
    private static final float[] FAN_CENTRE = {0.5f, 5.7f, 8f};
    // control console
    private static final float CONSOLE_Z0 = 1f, CONSOLE_Z1 = 3f;
    /**
     * Each entry is an x0,x1 span in px; lamps and bars share the CONSOLE_Z0..CONSOLE_Z1 depth and
     * the single height set in renderConsole.
     */
    private static final float[][] CONSOLE_LAMPS =
            {{1f, 3f}, {4f, 6f}}, CONSOLE_BARS = {{7f, 9f}, {10f, 12f}, {13f, 15f}};
    /**
     * Lies in the hatch's local frame after the pivot translate, so the window moves with the lid.
     */
    private static final float[] WINDOW = {-3f, 1f, 3f, 3f};  // x0,y0,x1,y1 (centred)

    // palette
    private static final float[] ARC_WHITE = {0.93f, 0.96f, 1.00f};
    private static final float[] ARC_BLUE  = {0.57f, 0.78f, 1.00f};
    private static final float[] HOT       = {1.00f, 0.42f, 0.10f};   // molten bath
    private static final float[] HOT_HI    = {1.00f, 0.78f, 0.36f};   // hotter bath + charge bloom
    /**
     * Used for a starved furnace's melt colour, bolt edge and arc lamp.
     */
    private static final float[] SICK      = {0.94f, 0.34f, 0.12f};   // starved
    private static final float[] AMBER     = {0.94f, 0.64f, 0.17f};
    private static final float[] GREEN     = {0.36f, 0.85f, 0.45f};
    /**
     * Colour of every unlit console lamp.
     */
    private static final float[] DEAD      = {0.10f, 0.11f, 0.13f};
    private static final float[] BRASS     = {0.80f, 0.63f, 0.30f};

    private final ItemRenderer itemRenderer;
    /**
     * Shared across frames and electrodes; because it is reseeded before each bolt, no bolt
     * depends on what earlier draws consumed.
     */
    private final RandomSource jitter = RandomSource.create();

    /**
     * Keeps the provider's item renderer for the charge and product items.
     */
    public ArcFurnaceRenderer(BlockEntityRendererProvider.Context ctx) {
        this.itemRenderer = ctx.getItemRenderer();
    }

    @Override
    public void render(ArcFurnaceBE be, float pt, PoseStack pose, MultiBufferSource buffer,
                       int light, int overlay) {
        BlockState state = be.getBlockState();
        // Returns without drawing unless the state belongs to ArcFurnaceBlock, because the
        // RUNNING, ARC and STARVED properties read below exist only on that block, and getValue
        // throws for a property the state lacks.
        if (!(state.getBlock() instanceof ArcFurnaceBlock)) return;

        boolean running = state.getValue(ArcFurnaceBlock.RUNNING);
        // Arc and starved count only while running, so these flags on an idle furnace produce no
        // bolts, no sick tint and no arc lamp.
        boolean arc = running && state.getValue(ArcFurnaceBlock.ARC);
        boolean starved = running && state.getValue(ArcFurnaceBlock.STARVED);
        float glow = be.glowHeat(pt);
        float lift = be.electrodeLift(pt);
        float open = be.hatchSwing(pt);
        float tipY = Mth.lerp(lift, TIP_DOWN, TIP_UP);
        // Block light raised by heat, used for electrodes, hatch and charge; drawer, fan and
        // product keep the plain light.
        int bright = blend(light, glow);

        // A single push and pop wraps the facing rotation so that every part below shares it.
        pose.pushPose();
        applyFacing(pose, state.getValue(HorizontalDirectionalBlock.FACING));

        renderElectrodes(pose, buffer, state, bright, tipY, arc, be, pt);
        renderHatch(pose, buffer, state, bright, open, glow);
        renderDrawer(pose, buffer, state, light, be.drawerSlide(pt));
        renderFan(pose, buffer, state, light, be.fanSpin(pt));
        renderCharge(be, pose, buffer, bright, overlay, glow);
        renderProduct(be, pose, buffer, light, overlay, open, pt);
        renderGlow(be, pose, buffer, glow, arc, starved, running, tipY, open, pt);

        pose.popPose();
    }

    // ================= rigging =================

    private void renderElectrodes(PoseStack pose, MultiBufferSource buffer, BlockState state,
                                  int light, float tipY, boolean arc, ArcFurnaceBE be, float pt) {
        for (int i = 0; i < ELECTRODES.length; i++) {
            // While the arc is struck, each electrode wobbles slightly on its own phase.
            float wob = arc ? Mth.sin((be.clientAge() + pt) * 0.31f + i * 2.1f) * 0.06f : 0f;
            pose.pushPose();
            // Heights are in px, so the wobble is at most 0.06 px; each electrode's phase is
            // offset by 2.1 radians per index so they do not move in step.
            pose.translate(ELECTRODES[i][0] * PX, (tipY + wob) * PX, ELECTRODES[i][1] * PX);
            draw(pose, buffer, state, light, ModPartialModels.ARC_ELECTRODE);
            pose.popPose();
        }
    }

    private void renderHatch(PoseStack pose, MultiBufferSource buffer, BlockState state,
                             int light, float open, float glow) {
        pose.pushPose();
        pose.translate(HATCH_PIVOT[0] * PX, HATCH_PIVOT[1] * PX, HATCH_PIVOT[2] * PX);
        // At open 1 this is -100 degrees about X through the hinge; at open 0 the lid is left
        // unrotated.
        pose.mulPose(Axis.XP.rotationDegrees(-HATCH_ANGLE * open));
        draw(pose, buffer, state, light, ModPartialModels.ARC_HATCH);
        // The window follows the lid: it shows bath-light while shut and fades
        // out as the hatch opens. Drawn in the hatch's local frame.
        if (glow > 0.02f && open < 0.6f) {
            // The window fades from full glow at open 0 to nothing at open 0.6; for example open
            // 0.3 and glow 1 give wg 0.5 and a window alpha of 0.30 + 0.55 * 0.5 = 0.575.
            float wg = (1f - open / 0.6f) * glow;
            VertexConsumer fill = Buffers.live(buffer, RenderType.lightning());
            Matrix4f m = pose.last().pose();
            // A small offset along -Z in the hatch frame keeps the window apart from the lid's
            // face.
            float z = -0.02625f;
            // Colour moves toward HOT_HI by up to 60 percent as glow rises; mix clamps the factor
            // to 0..1.
            float[] c = mix(HOT, HOT_HI, glow * 0.6f);
            flat(fill, m, WINDOW[0] * PX, WINDOW[1] * PX, WINDOW[2] * PX, WINDOW[3] * PX, z,
                    c, 0.30f + 0.55f * wg);
            // The halo centre is given relative to the hinge, because the pose here is still in
            // the hatch's rotated frame.
            halo(buffer, pose, 0f, 0.125f, -0.075f, 0.4375f, c, 0.40f * wg);
        }
        pose.popPose();
    }

    private void renderDrawer(PoseStack pose, MultiBufferSource buffer, BlockState state,
                              int light, float slide) {
        pose.pushPose();
        // Slides the drawer out along -Z.
        pose.translate(0, 0, -DRAWER_SLIDE * slide * PX);
        draw(pose, buffer, state, light, ModPartialModels.ARC_DRAWER);
        pose.popPose();
    }

    private void renderFan(PoseStack pose, MultiBufferSource buffer, BlockState state,
                           int light, float spin) {
        // Three copies of one blade model, 120 degrees apart, all turned together by spin.
        for (int i = 0; i < 3; i++) {
            pose.pushPose();
            pose.translate(FAN_CENTRE[0] * PX, FAN_CENTRE[1] * PX, FAN_CENTRE[2] * PX);
            pose.mulPose(Axis.XP.rotationDegrees(spin + i * 120f));
            draw(pose, buffer, state, light, ModPartialModels.ARC_FAN_BLADE);
            pose.popPose();
        }
    }

    // ================= charge + product =================

    private void renderCharge(ArcFurnaceBE be, PoseStack pose, MultiBufferSource buffer,
                              int light, int overlay, float glow) {
        // Each input slot shows up to four items lying on the bath, one more
        // per eight items in the stack.
        float[][] at = {{7f, 6.8f}, {9.2f, 9.4f}};
        // Slots 0 and 1 are the charge inputs; at[s] gives each slot's x,z spot on the bath in px.
        int[] slots = {0, 1};
        for (int s = 0; s < slots.length; s++) {
            ItemStack st = be.item(slots[s]);
            if (st.isEmpty()) continue;
            // Count 1 to 8 gives one pile, 9 to 16 gives two, 17 to 24 gives three, and 25 or more
            // gives four; for example 20 items give 1 + 19 / 8 = 3 piles.
            int piles = Mth.clamp(1 + (st.getCount() - 1) / 8, 1, 4);
            // Derived from the block position, truncated to int, plus 31 per slot, so yaw and the
            // item render seed stay the same from frame to frame.
            int seed = (int) be.getBlockPos().asLong() + s * 31;
            for (int p = 0; p < piles; p++) {
                pose.pushPose();
                // Each pile sits 0.028 blocks above the one before, starting 0.005 above the bath
                // surface.
                pose.translate(at[s][0] * PX, HEARTH_Y * PX + 0.005f + p * 0.028f,
                        at[s][1] * PX);
                // Takes 5 more bits of the seed per pile and adds 37 degrees per pile; Java's %
                // keeps the sign, so a negative seed gives a negative angle, which is still a
                // valid rotation.
                float yaw = ((seed >> (p * 5)) % 360) + p * 37f;
                pose.mulPose(Axis.YP.rotationDegrees(yaw));
                pose.mulPose(Axis.XP.rotationDegrees(90f));   // lie flat on the bath
                pose.scale(0.42f, 0.42f, 0.42f);
                itemRenderer.renderStatic(st, ItemDisplayContext.FIXED, light, overlay,
                        pose, buffer, be.getLevel(), seed + p);
                pose.popPose();
            }
            // The bloom over each slot appears only above glow 0.15, and its alpha scales with
            // glow.
            if (glow > 0.15f) {
                halo(buffer, pose, at[s][0] * PX, HEARTH_Y * PX + 0.075f, at[s][1] * PX,
                        0.3125f, HOT_HI, 0.45f * glow);
            }
        }
    }

    /** Shows the product slot's item floating in front of the opened hatch. */
    private void renderProduct(ArcFurnaceBE be, PoseStack pose, MultiBufferSource buffer,
                               int light, int overlay, float open, float pt) {
        // Hidden until the hatch is 35 percent open.
        if (open < 0.35f) return;
        ItemStack st = be.item(2);
        if (st.isEmpty()) return;
        // Maps open 0.35..1 to k 0..1, so the scale grows from 0 to 0.6; for example open 0.675
        // gives k 0.5 and a scale of 0.3.
        float k = (open - 0.35f) / 0.65f;                 // grows as the hatch opens
        // t advances 0.04 per tick, so the spin below turns 1.2 degrees per tick and the bob
        // swings 0.25 px either side.
        float t = (be.clientAge() + pt) * 0.04f;
        pose.pushPose();
        // x is the block centre, y is two px above the hinge height, and z is 0.1 block beyond the
        // z = 0 face.
        pose.translate(0.5f, (HATCH_PIVOT[1] + 2f + Mth.sin(t * 1.6f) * 0.25f) * PX, -0.1f);
        pose.mulPose(Axis.YP.rotationDegrees(t * 30f));
        pose.scale(0.6f * k, 0.6f * k, 0.6f * k);
        itemRenderer.renderStatic(st, ItemDisplayContext.GROUND, light, overlay, pose,
                buffer, be.getLevel(), (int) be.getBlockPos().asLong());
        pose.popPose();
    }

    // ================= glass · bloom · console =================

    private void renderGlow(ArcFurnaceBE be, PoseStack pose, MultiBufferSource buffer,
                            float glow, boolean arc, boolean starved, boolean running,
                            float tipY, float open, float pt) {
        // One translucent consumer serves the melt glow, bolts and console; halo fetches its own
        // textured buffer on each call.
        VertexConsumer halo = Buffers.live(buffer, RenderType.lightning());
        Matrix4f m = pose.last().pose();
        float age = be.clientAge() + pt;

        // Below glow 0.02 the melt glow, wall glow and central halo are all skipped.
        if (glow > 0.02f) {
            // Flickers while the arc is struck, breathes slowly otherwise.
            float breathe = glow * (arc
                    ? 0.82f + 0.11f * Mth.sin(age * 0.9f) + 0.07f * Mth.sin(age * 2.3f)
                    : 0.94f + 0.06f * Mth.sin(age * 0.12f));
            // Starved always uses SICK; otherwise the colour moves toward HOT_HI only once glow
            // passes 0.4, so glow 0.9 gives a factor of 0.5.
            float[] c = starved ? SICK : mix(HOT, HOT_HI, Math.max(0f, glow - 0.4f));
            // Melt surface: an outer square plus a hotter inner square.
            flatXZ(halo, m, 0.275f, 0.725f, 0.275f, 0.725f, HEARTH_Y * PX + 0.00125f,
                    c, 0.30f + 0.60f * breathe);
            // Sits slightly higher than the outer square so the hotter centre is drawn just above
            // it, and moves toward white by up to 35 percent with breathe.
            flatXZ(halo, m, 0.3625f, 0.6375f, 0.3625f, 0.6375f,
                    HEARTH_Y * PX + 0.003125f, mix(c, ARC_WHITE, breathe * 0.35f),
                    0.25f + 0.55f * breathe);
            // Glow on the inner walls of the pot.
            wallGlow(halo, m, 4.03f, 11.97f, 8.0f, 11.4f, c, 0.10f + 0.40f * breathe);
            halo(buffer, pose, 0.5f, 0.6875f, 0.5f, 0.75f, c, 0.42f * breathe);
        }

        if (arc) {
            float[] core = starved ? AMBER : ARC_WHITE;
            float[] edge = starved ? SICK : ARC_BLUE;
            for (int e = 0; e < ELECTRODES.length; e++) {
                float ex = ELECTRODES[e][0], ez = ELECTRODES[e][1];
                // Re-seeded every two ticks, so each bolt holds its shape briefly.
                jitter.setSeed((long) (age / 2f) * 31L + e * 977L);
                // The skip happens before any nextFloat call, and since the generator is reseeded
                // per electrode, a dropped bolt does not change the others.
                if (starved && jitter.nextInt(3) == 0) continue;  // a starved arc drops bolts at random
                int segs = 4;
                float px = ex, py = tipY, pz = ez;
                float endY = HEARTH_Y;
                // Four equal drops from the tip down to 0.3 px above the bath; with tipY at 9.4,
                // each step is (9.4 - 8 - 0.3) / 4 = 0.275 px.
                float step = (py - endY - 0.3f) / segs;
                for (int s = 0; s < segs; s++) {
                    float hops = 1.3f;
                    // Each node is jittered up to 0.65 px around the electrode's own axis rather
                    // than the previous node, so the bolt never drifts far sideways; the first
                    // segment always starts at the tip centre.
                    float nx = ex + (jitter.nextFloat() - 0.5f) * hops;
                    float nz = ez + (jitter.nextFloat() - 0.5f) * hops;
                    float ny = py - step;
                    filament(halo, m, px, py, pz, nx, ny, nz, core, edge);
                    px = nx; py = ny; pz = nz;
                }
                // Bloom where the bolt ends.
                halo(buffer, pose, px * PX, HEARTH_Y * PX + 0.025f, pz * PX,
                        0.28125f, core, starved ? 0.40f : 0.75f);
            }
        }

        // The console is drawn whatever the glow or arc state, so a cold furnace still shows its
        // dim lamps.
        renderConsole(halo, m, running, arc, starved, be.tap());
    }

    private void renderConsole(VertexConsumer halo, Matrix4f m, boolean running, boolean arc,
                               boolean starved, int tap) {
        // The product lamp is DEAD when not running, AMBER when starved and GREEN otherwise; the
        // arc lamp follows the same pattern with SICK and ARC_WHITE.
        float[] product = !running ? DEAD : starved ? AMBER : GREEN;
        float[] arcLed = !arc ? DEAD : starved ? SICK : ARC_WHITE;
        // Equal to 13.02 px, just above the DECK_TOP height of 13 px.
        float y = 0.81375f;
        lamp(halo, m, CONSOLE_LAMPS[0], y, product, running ? 0.95f : 0.35f);
        lamp(halo, m, CONSOLE_LAMPS[1], y, arcLed, arc ? 0.95f : 0.35f);
        for (int i = 0; i < CONSOLE_BARS.length; i++) {
            // tap sets how many bars are lit: 0 or less lights none, and 3 or more lights all
            // three.
            boolean lit = i < tap;
            // A lit bar is BRASS when idle, AMBER when starved and ARC_BLUE when running normally.
            float[] c = !lit ? DEAD : !running ? BRASS : starved ? AMBER : ARC_BLUE;
            lamp(halo, m, CONSOLE_BARS[i], y, c, lit ? 0.9f : 0.30f);
        }
    }

    /**
     * rect holds x0,x1 in px; y must already be in block units.
     */
    private void lamp(VertexConsumer halo, Matrix4f m, float[] rect, float y, float[] c,
                      float a) {
        flatXZ(halo, m, rect[0] * PX, rect[1] * PX, CONSOLE_Z0 * PX, CONSOLE_Z1 * PX,
                y, c, a);
    }

    /**
     * One bolt segment: a thin bright core and a wider faint edge, each drawn
     * as two ribbons crossed in X and Z so it reads from every angle.
     */
    private static void filament(VertexConsumer m, Matrix4f pose, float x0, float y0, float z0,
                                 float x1, float y1, float z1, float[] core, float[] edge) {
        // Half-widths in px, giving a core 0.11 px wide and an edge 0.44 px wide.
        float hc = 0.055f, he = 0.22f;
        // Bright core.
        quad(m, pose, (x0 - hc) * PX, y0 * PX, z0 * PX, (x0 + hc) * PX, y0 * PX, z0 * PX,
                (x1 + hc) * PX, y1 * PX, z1 * PX, (x1 - hc) * PX, y1 * PX, z1 * PX,
                core, 0.95f);
        // The second ribbon of each pair spreads along Z instead of X, crossing the first.
        quad(m, pose, x0 * PX, y0 * PX, (z0 - hc) * PX, x0 * PX, y0 * PX, (z0 + hc) * PX,
                x1 * PX, y1 * PX, (z1 + hc) * PX, x1 * PX, y1 * PX, (z1 - hc) * PX,
                core, 0.95f);
        // Faint wide edge.
        quad(m, pose, (x0 - he) * PX, y0 * PX, z0 * PX, (x0 + he) * PX, y0 * PX, z0 * PX,
                (x1 + he) * PX, y1 * PX, z1 * PX, (x1 - he) * PX, y1 * PX, z1 * PX,
                edge, 0.22f);
        quad(m, pose, x0 * PX, y0 * PX, (z0 - he) * PX, x0 * PX, y0 * PX, (z0 + he) * PX,
                x1 * PX, y1 * PX, (z1 + he) * PX, x1 * PX, y1 * PX, (z1 - he) * PX,
                edge, 0.22f);
    }

    /**
     * Unlike wallGlow, all coordinates here are already in block units.
     */
    private static void flatXZ(VertexConsumer m, Matrix4f pose, float x0, float x1, float z0,
                               float z1, float y, float[] c, float a) {
        quad(m, pose, x0, y, z0, x1, y, z0, x1, y, z1, x0, y, z1, c, a);
    }

    /**
     * A rectangle in the XY plane at a fixed z, in block units.
     */
    private static void flat(VertexConsumer m, Matrix4f pose, float x0, float y0, float x1,
                             float y1, float z, float[] c, float a) {
        quad(m, pose, x0, y0, z, x1, y0, z, x1, y1, z, x0, y1, z, c, a);
    }

    private static void wallGlow(VertexConsumer m, Matrix4f pose, float lo, float hi,
                                 float y0, float y1, float[] c, float a) {
        // Takes px and converts once here; lo and hi bound both the x and z extents of the square
        // pot.
        lo *= PX; hi *= PX; y0 *= PX; y1 *= PX;
        float in = lo;
        // in is reused as the fixed coordinate of each wall: the z = lo wall, the z = hi wall, the
        // x = lo wall and the x = hi wall.
        quad(m, pose, in, y0, in, hi, y0, in, hi, y1, in, in, y1, in, c, a);
        in = hi;
        quad(m, pose, lo, y0, in, hi, y0, in, hi, y1, in, lo, y1, in, c, a);
        in = lo;
        quad(m, pose, in, y0, in, in, y0, hi, in, y1, hi, in, y1, in, c, a);
        in = hi;
        quad(m, pose, in, y0, lo, in, y0, hi, in, y1, hi, in, y1, lo, c, a);
    }

    /** Soft bloom card, drawn once flat and once upright, both faces. */
    private static void halo(MultiBufferSource buffer, PoseStack pose, float cx, float cy,
                             float cz, float half, float[] c, float alpha) {
        // Cards with alpha at or below 0.01 are skipped entirely.
        if (alpha <= 0.01f) return;
        VertexConsumer v = buffer.getBuffer(RenderType.entityTranslucentEmissive(HALO));
        Matrix4f m = pose.last().pose();
        // Alpha is capped at 1 before becoming a byte; the colour channels are expected to lie in
        // 0..1 already.
        int a = Math.round(255f * Math.min(1f, alpha));
        int r = Math.round(255f * c[0]), g = Math.round(255f * c[1]), b = Math.round(255f * c[2]);
        // Horizontal card...
        textured(v, m, cx - half, cy, cz - half, cx + half, cy, cz - half, cx + half, cy, cz + half,
                cx - half, cy, cz + half, r, g, b, a);
        // ...and an upright card facing along Z.
        textured(v, m, cx - half, cy - half, cz, cx + half, cy - half, cz, cx + half, cy + half, cz,
                cx - half, cy + half, cz, r, g, b, a);
    }

    /** Untextured coloured quad, emitted front and back. */
    private static void quad(VertexConsumer v, Matrix4f m, float x0, float y0, float z0,
                             float x1, float y1, float z1, float x2, float y2, float z2,
                             float x3, float y3, float z3, float[] c, float a) {
        // Skips quads that would be effectively invisible.
        if (a <= 0.004f) return;
        float r = c[0], g = c[1], b = c[2];
        // The four corners are written and then repeated in reverse order, giving both windings,
        // so the quad shows from either side whatever face culling applies.
        v.addVertex(m, x0, y0, z0).setColor(r, g, b, a);
        v.addVertex(m, x1, y1, z1).setColor(r, g, b, a);
        v.addVertex(m, x2, y2, z2).setColor(r, g, b, a);
        v.addVertex(m, x3, y3, z3).setColor(r, g, b, a);
        v.addVertex(m, x3, y3, z3).setColor(r, g, b, a);
        v.addVertex(m, x2, y2, z2).setColor(r, g, b, a);
        v.addVertex(m, x1, y1, z1).setColor(r, g, b, a);
        v.addVertex(m, x0, y0, z0).setColor(r, g, b, a);
    }

    private static void textured(VertexConsumer v, Matrix4f m,
                                 float x0, float y0, float z0, float x1, float y1, float z1,
                                 float x2, float y2, float z2, float x3, float y3, float z3,
                                 int r, int g, int b, int a) {
        // UVs span the whole halo texture from 0 to 1, and the vertices are repeated in reverse
        // for the back face.
        vertex(v, m, x0, y0, z0, 0, 0, r, g, b, a);
        vertex(v, m, x1, y1, z1, 1, 0, r, g, b, a);
        vertex(v, m, x2, y2, z2, 1, 1, r, g, b, a);
        vertex(v, m, x3, y3, z3, 0, 1, r, g, b, a);
        vertex(v, m, x3, y3, z3, 0, 1, r, g, b, a);
        vertex(v, m, x2, y2, z2, 1, 1, r, g, b, a);
        vertex(v, m, x1, y1, z1, 1, 0, r, g, b, a);
        vertex(v, m, x0, y0, z0, 0, 0, r, g, b, a);
    }

    private static void vertex(VertexConsumer v, Matrix4f m, float x, float y, float z,
                               float u, float vv, int r, int g, int b, int a) {
        // Full-bright packed light, no overlay and a fixed upward normal, so halos ignore world
        // light and shading.
        v.addVertex(m, x, y, z).setColor(r, g, b, a).setUv(u, vv)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0).setNormal(0, 1, 0);
    }

    private static float[] mix(float[] a, float[] b, float t) {
        // Clamping means the result never extrapolates; for example HOT mixed toward HOT_HI at 0.5
        // gives 1.00, 0.60, 0.23.
        t = Mth.clamp(t, 0f, 1f);
        return new float[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t,
                a[2] + (b[2] - a[2]) * t};
    }

    /** Raises the packed block light to at least the level given by the furnace's heat. */
    private static int blend(int packed, float glow) {
        // Keeps sky light unchanged and raises only the block channel; for example glow 0.5 makes
        // the block light at least round(7.0) = 7.
        int base = LightTexture.block(packed);
        int sky = LightTexture.sky(packed);
        return LightTexture.pack(Math.max(base, Math.round(14f * glow)), sky);
    }

    private static void draw(PoseStack pose, MultiBufferSource buffer, BlockState state,
                             int light, PartialModel model) {
        // Always drawn into the solid render type with the light value the caller passes.
        CachedBuffers.partial(model, state).light(light)
                .renderInto(pose, buffer.getBuffer(RenderType.solid()));
    }

    private static void applyFacing(PoseStack pose, Direction facing) {
        // NORTH, and any vertical value, falls to 0 and leaves the pose untouched.
        float angle = switch (facing) {
            case EAST -> 90f;
            case SOUTH -> 180f;
            case WEST -> 270f;
            default -> 0f;
        };
        if (angle == 0f) return;
        // Rotates about the block centre, with the angle negated; translating there and back keeps
        // the block in its own cell.
        pose.translate(0.5f, 0.5f, 0.5f);
        pose.mulPose(Axis.YP.rotationDegrees(-angle));
        pose.translate(-0.5f, -0.5f, -0.5f);
    }

    @Override
    public AABB getRenderBoundingBox(ArcFurnaceBE be) {
        // Enlarged by 2 blocks on every side so that effects drawn outside the cell, such as the
        // floating product and the blooms, are not culled along with the block's own box.
        return new AABB(be.getBlockPos()).inflate(2.0);
    }
}
