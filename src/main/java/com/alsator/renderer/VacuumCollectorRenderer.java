/*
 * Draws the animated and state-dependent parts of the vacuum collector each frame, on top of the
 * filter slot overlay. The pose is turned to the block's facing and scaled so that every later
 * coordinate is in 0–16 pixel units. Opaque parts share one cutout buffer. The fan, sprockets and
 * damper each get their own pushed pose so their rotation stays local, and the caught items are
 * drawn through the item renderer. The translucent glass is drawn last from its own buffer. All
 * state comes from the block entity; the renderer keeps none.
 */
package com.alsator.renderer;

import com.alsator.blockentity.VacuumCollectorBE;
import com.alsator.vacuum.CollectorButton;
import com.alsator.vacuum.VacuumCatch;
import com.alsator.vacuum.VacuumFrame;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringRenderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Draws the moving and state-dependent parts of the vacuum collector: the fan, the drive
 * sprockets, the intake damper, the optional screen, the fluid gauge, the XP column, the lamp,
 * the caught items and the glass shells. Everything is built from {@link VacuumMesh} in pixel
 * units, rotated to the block's facing.
 */
public class VacuumCollectorRenderer implements BlockEntityRenderer<VacuumCollectorBE> {

    /** Texture sheet all parts are drawn from. */
    public static final ResourceLocation PARTS = ResourceLocation.fromNamespaceAndPath(
        "create_stats", "textures/block/vacuum_parts.png");

    /**
     * Vertical axis of the round parts: the fan, XP column, glass prisms and caught items are all
     * centred on (CX, CZ) in pixels.
     */
    private static final double CX = 8.0;
    private static final double CZ = 9.0;
    private static final double SPROCKET_Y = 2.0;

    /** Front plane of the screen bars. */
    private static final double SCREEN_FRONT = 0.05;

    /** Sprockets on both sides: {plate x0, plate x1, hub x0, hub x1}. */
    private static final double[][] SPROCKETS = {
        {15.25, 15.75, 15.75, 16.0},
        {0.25, 0.75, 0.0, 0.25},
    };

    /**
     * The context is not kept, since every part is built directly with VacuumMesh.
     */
    public VacuumCollectorRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(VacuumCollectorBE be, float partial, PoseStack ms,
                       MultiBufferSource bufferSource, int light, int overlay) {
        // Filter slot overlay.
        FilteringRenderer.renderOnBlockEntity(be, partial, ms, bufferSource, light, overlay);
        // Read once and reused by the gauge, the XP column, the lamp and, through drawCatch, the
        // item layout.
        VacuumCollectorBE.State state = be.state();

        ms.pushPose();
        // The facing rotation is about the block centre and is done in block units before the 1/16
        // scale, so every literal from here on is a pixel coordinate.
        ms.translate(0.5, 0.0, 0.5);
        ms.mulPose(Axis.YP.rotationDegrees(VacuumFrame.yRotation(be.facing())));
        ms.translate(-0.5, 0.0, -0.5);
        ms.scale(1.0F / 16.0F, 1.0F / 16.0F, 1.0F / 16.0F);

        // One cutout buffer serves every opaque part; the translucent glass buffer is requested
        // only after all of them.
        VertexConsumer partsOpaque = bufferSource.getBuffer(RenderType.entityCutoutNoCull(PARTS));

        // Fan, turned by its angle plus the interpolated speed.
        ms.pushPose();
        ms.translate(CX, 0.0, CZ);
        // The angle is extrapolated by the per-tick speed times the partial tick, so with fanAngle
        // 90, fanSpeed 10 and partial 0.5 the fan is drawn at 95 degrees.
        ms.mulPose(Axis.YP.rotationDegrees(be.fanAngle + be.fanSpeed * partial));
        ms.translate(-CX, 0.0, -CZ);
            VacuumMesh.disc(partsOpaque, ms.last(), 'y', CX, CZ, 3.0, 12.45 + 3.0, 1, 16,
                    VacuumMesh.Tile.FAN, 0xFFFFFFFF, light, overlay);
        ms.popPose();

        // Drive sprockets, rotating around the x axis.
        for (double[] s : SPROCKETS) {
            ms.pushPose();
            // Translate, rotate, translate back spins the sprocket about the x-parallel axis
            // through y = SPROCKET_Y, z = CZ instead of about the origin.
            ms.translate(0.0, SPROCKET_Y, CZ);
            ms.mulPose(Axis.XP.rotationDegrees(be.sprocketAngle));
            ms.translate(0.0, -SPROCKET_Y, -CZ);
            // Plate, eight teeth, hub.
            VacuumMesh.prism(partsOpaque, ms.last(), 'x', CZ, SPROCKET_Y, 0.95, s[0], s[1], 16,
                    VacuumMesh.Tile.BRASS_PLATE, VacuumMesh.Tile.BRASS_PLATE,
                    true, true, 0, 0, 0xFFFFFFFF, light, overlay);
            // The teeth are built inside the sprocket's rotated pose, so they follow
            // sprocketAngle. Each one is the same box rotated a further 45 degrees about the same
            // axis, which gives eight teeth at 0 to 315 degrees.
            for (int i = 0; i < 8; i++) {
                ms.pushPose();
                ms.translate(0.0, SPROCKET_Y, CZ);
                ms.mulPose(Axis.XP.rotationDegrees(45.0F * i));
                ms.translate(0.0, -SPROCKET_Y, -CZ);
                VacuumMesh.box(partsOpaque, ms.last(),
                        s[0], 5.7 * 0.5, 8.72,
                        s[1], 6.8 * 0.5, 9.28,
                        VacuumMesh.Tile.BRASS_PLATE, light, overlay);
                ms.popPose();
            }
            // The hub uses the second x range of the row, e.g. 15.75 to 16.0 for the first
            // sprocket, so it sits beside the plate rather than inside it.
            VacuumMesh.prism(partsOpaque, ms.last(), 'x', CZ, SPROCKET_Y, 0.45, s[2], s[3], 8,
                    VacuumMesh.Tile.IRON_DARK, VacuumMesh.Tile.IRON_DARK,
                    true, true, 0, 0, 0xFFFFFFFF, light, overlay);
            ms.popPose();
        }

        // Intake damper, rotated by its opening angle.
        ms.pushPose();
        // The damper swings about the vertical line x = 5, z = 3 by damperOpen degrees.
        ms.translate(5.0, 0.0, 3.0);
        ms.mulPose(Axis.YP.rotationDegrees(be.damperOpen));
        ms.translate(-5.0, 0.0, -3.0);
        // Vertical offset shared by every damper part. The screen below repeats 4.75 as a literal,
        // so changing one needs the same change in the other to keep them aligned.
        double dy = 4.75;
        VacuumMesh.box(partsOpaque, ms.last(), 3.15, dy + 3.15, 2.90, 6.85, dy + 6.85, 3.10,
            VacuumMesh.Tile.STEEL_DARK, light, overlay);
        VacuumMesh.box(partsOpaque, ms.last(), 4.90, dy + 3.05, 2.85, 5.10, dy + 6.95, 3.15,
            VacuumMesh.Tile.IRON_DARK, light, overlay);
        VacuumMesh.box(partsOpaque, ms.last(), 5.00, dy + 7.40, 2.75, 7.40, dy + 7.90, 3.25,
                VacuumMesh.Tile.BRASS_PLATE, light, overlay);
        VacuumMesh.box(partsOpaque, ms.last(), 4.70, dy + 7.30, 2.70, 5.30, dy + 8.10, 3.30,
            VacuumMesh.Tile.IRON_DARK, light, overlay);
        ms.popPose();

        // Screen: bars as thin slabs. They stay in place when the damper moves.
        if (be.screened()) {
            // Drawn after the damper's pose is popped, so only the facing transform applies and
            // the bars do not swing.
            VacuumMesh.Tile bar = VacuumMesh.Tile.BRASS_PLATE;
            double zz0 = SCREEN_FRONT;
            double zz1 = SCREEN_FRONT + 0.30;
            double top = 4.75 + 7.0;
            VacuumMesh.box(partsOpaque, ms.last(), 3.30, 4.75 + 3.00, zz0, 3.65, top, zz1, bar, light, overlay);
            VacuumMesh.box(partsOpaque, ms.last(), 6.35, 4.75 + 3.00, zz0, 6.70, top, zz1, bar, light, overlay);
            VacuumMesh.box(partsOpaque, ms.last(), 3.65, 4.75 + 3.00, zz0, 6.35, 4.75 + 3.35, zz1, bar, light, overlay);
            VacuumMesh.box(partsOpaque, ms.last(), 3.65, 4.75 + 6.65, zz0, 6.35, 4.75 + 7.00, zz1, bar, light, overlay);
            VacuumMesh.box(partsOpaque, ms.last(), 3.50, 4.75 + 7.00, 0.10, 4.50, 4.75 + 8.35, 0.30, bar, light, overlay);
            VacuumMesh.box(partsOpaque, ms.last(), 3.35, 4.75 + 8.10, 0.05, 4.65, 4.75 + 8.60, 0.35,
                VacuumMesh.Tile.IRON_DARK, light, overlay);
        }

        // Fluid gauge: the two columns shift apart by an offset that depends on the state.
        double d = switch (state) {
            case IDLE -> 1.25;
            case PULL -> 2.75;
            default -> 0.0;
        };
        VacuumMesh.box(partsOpaque, ms.last(), 13.35, 4.15, 10.2, 13.95, 7.75 - d, 10.8,
                VacuumMesh.Tile.FLUID, light, overlay);
        VacuumMesh.box(partsOpaque, ms.last(), 13.35, 4.15, 12.2, 13.95, 7.75 + d, 12.8,
                VacuumMesh.Tile.FLUID, light, overlay);
        // A low connecting strip spans the full z range of both columns, from 10.2 to 12.8.
        VacuumMesh.box(partsOpaque, ms.last(), 13.35, 4.15, 10.2, 13.95, 4.60, 12.8,
            VacuumMesh.Tile.FLUID, light, overlay);

        // Stored experience: full-bright column whose height follows the charge.
        float xp = be.xpCharge();
        // The column is skipped below a charge of 0.02 or when the machine is OFF or SWITCHED_OFF.
        // Its top is 13.05 + 0.85 × xp, e.g. 13.9 for a charge of 1. The light value 0xF000F0 is
        // passed in place of the block light, which draws it full-bright.
        if (xp > 0.02f && state != VacuumCollectorBE.State.OFF
                && state != VacuumCollectorBE.State.SWITCHED_OFF)
            VacuumMesh.prism(partsOpaque, ms.last(), 'y', CX, CZ, 2.5, 13.05, 13.05 + 0.85 * xp, 16,
                    VacuumMesh.Tile.XP, VacuumMesh.Tile.XP, false, true, 0, 0, 0xFFFFFFFF, 0xF000F0, overlay);

        // Front face: status lamp, full-bright unless off.
        VacuumMesh.Tile lampTile = switch (state) {
            case PULL -> VacuumMesh.Tile.LAMP_GREEN;
            case IDLE, FULL, DISABLED -> VacuumMesh.Tile.LAMP_AMBER;
            default -> VacuumMesh.Tile.LAMP_OFF;
        };
        // The lens's front depth comes from CollectorButton.lensFront for the current switch
        // state. Only LAMP_OFF takes the block light; any lit tile gets 0xF000F0.
        VacuumMesh.box(partsOpaque, ms.last(), 4.0, 1.0, CollectorButton.lensFront(be.switchedOn()), 6.0, 3.0,
                SCREEN_FRONT + 0.45, lampTile, 0xFFFFFFFF,
                lampTile == VacuumMesh.Tile.LAMP_OFF ? light : 0xF000F0, overlay);

        // The caught items in the chamber.
        drawCatch(be, partial, ms, bufferSource, light, overlay);

        // Three-tier glass.
        VertexConsumer glass = bufferSource.getBuffer(RenderType.entityTranslucent(PARTS));
        // Each row supplies the first three numeric arguments of one stacked prism call.
        double[][] tiers = {{2.0, 3.5, 4.75}, {3.25, 4.75, 6.0}, {4.5, 6.0, 7.0}};
        double prevDo = 0.0;
        for (double[] tier : tiers) {
            // Only the first tier (prevDo still 0.0) gets the cap flag.
            VacuumMesh.prism(glass, ms.last(), 'y', CX, CZ, tier[0], tier[1], tier[2], 16,
                    VacuumMesh.Tile.GLASS, VacuumMesh.Tile.GLASS,
                    prevDo == 0.0, false, 0, 0, 0xFFFFFFFF, light, overlay);
            // Later tiers add a 0.001-high ring at their lower height that receives the previous
            // tier's first value. For the second tier this is 4.75 to 4.751 with 2.0 passed in.
            if (prevDo > 0.0)
                VacuumMesh.prism(glass, ms.last(), 'y', CX, CZ, tier[0], tier[1], tier[1] + 0.001, 16,
                        null, VacuumMesh.Tile.GLASS, true, false, prevDo, 0, 0xFFFFFFFF, light, overlay);
            // Hands this tier's first value to the next iteration. Starting at 0.0 is what marks
            // the first tier as having no predecessor.
            prevDo = tier[0];
        }
        // Further glass shells, outer skin only.
        VacuumMesh.prism(glass, ms.last(), 'y', CX, CZ, 5.0, 7.5, 12.0, 16,
                VacuumMesh.Tile.GLASS, null, false, false, 0, 0, 0xFFFFFFFF, light, overlay);
        VacuumMesh.prism(glass, ms.last(), 'y', CX, CZ, 3.0, 13.0, 14.0, 16,
                VacuumMesh.Tile.GLASS, null, false, false, 0, 0, 0xFFFFFFFF, light, overlay);

        // Side windows over the fluid gauge.
        for (double winOz : new double[]{10.5, 12.5})
            VacuumMesh.box(glass, ms.last(), 13.15, 4.75, winOz - 0.5, 14.15, 11.0, winOz + 0.5,
                    VacuumMesh.Tile.GLASS, light, overlay);
        // Bottom strip joining the side windows.
        VacuumMesh.box(glass, ms.last(), 13.15, 4.00, 10.0, 14.15, 4.75, 13.0,
            VacuumMesh.Tile.GLASS, light, overlay);

        // Matches the push before the facing rotation, so the caller's pose stack is left
        // unchanged.
        ms.popPose();
    }

    /**
     * Items in the catch: a swirling spiral while pulling or idle, a loose pile otherwise.
     * Stacks of 32 or more are shown twice.
     */
    private static void drawCatch(VacuumCollectorBE be, float partial, PoseStack ms,
                                  MultiBufferSource bufferSource, int light, int overlay) {
        // Empty slots are skipped. A stack of 32 or more is added twice as the same instance, so
        // slots of 40 and 5 items give three entries.
        VacuumCatch catchInv = be.catchInventory();
        List<ItemStack> shown = new ArrayList<>();
        for (int i = 0; i < catchInv.getSlots(); i++) {
            ItemStack stack = catchInv.getStackInSlot(i);
            if (!stack.isEmpty()) {
                shown.add(stack);
                if (stack.getCount() >= 32) shown.add(stack);
            }
        }
        if (shown.isEmpty()) return;
        VacuumCollectorBE.State state = be.state();
        // PULL and IDLE use the spiral; every other state uses the pile.
        boolean onState = state == VacuumCollectorBE.State.PULL || state == VacuumCollectorBE.State.IDLE;
        int n = shown.size();
        for (int i = 0; i < n; i++) {
            double x, y, z;
            float yaw, pitch;
            if (onState) {
                // Heights run linearly from 11.10 for the first entry to 4.70 for the last. For n
                // = 3 they are 11.10, 7.90 and 4.70. Math.max keeps n = 1 from dividing by zero
                // and puts the single item at 11.10.
                double fy = 11.10 - (double) i / Math.max(1, n - 1) * (11.10 - 4.70);
                // Above 7.5 the orbit radius is fixed at 3.4. Below it the radius is 0.7 + (fy −
                // 3.5), so fy = 4.70 gives 1.9.
                double got = fy > 7.5 ? 3.4 : 0.7 + (fy - 3.5) * 1.0;
                // A 137.5 degree step per entry spreads items around the axis. The lower items
                // follow swirlAngle at 0.6 speed, so they turn slower than the upper ones.
                double swirl = Math.toRadians(i * 137.5 + be.swirlAngle * (fy > 7.5 ? 1.0 : 0.6));
                x = CX + got * Math.cos(swirl);
                y = fy;
                z = CZ + got * Math.sin(swirl);
                // Yaw is the negated orbit angle, so each item's orientation turns with its
                // position.
                yaw = (float) -Math.toDegrees(swirl);
                // The multiply and modulo bind before the addition, which keeps the pitch between
                // 20 and 69 degrees.
                pitch = 20 + i * 37 % 50;
            } else {
                // The pile is built in rows of four, each 1.2 pixels higher. The radius grows by
                // 0.9 per row, plus 0.5 on odd entries, capped at 3.5.
                int row = i / 4;
                double loose = Math.toRadians(i * 97.0 + row * 40);
                double got = Math.min(3.5, 0.4 + row * 0.9 + (i % 2) * 0.5);
                x = CX + got * Math.cos(loose);
                y = 4.4 + row * 1.2;
                z = CZ + got * Math.sin(loose);
                // Yaw stays in 0 to 179 degrees and pitch in 70 to 99, so pile items lie tilted.
                yaw = i * 53 % 180;
                pitch = 70 + i * 23 % 30;
            }
            ms.pushPose();
            ms.translate(x, y, z);
            ms.mulPose(Axis.YP.rotationDegrees(yaw));
            ms.mulPose(Axis.XP.rotationDegrees(pitch));
            // The scale is applied in pixel space, after the block's 1/16 scale.
            ms.scale(3.5f, 3.5f, 3.5f);
            // The entry index is passed as the seed argument of renderStatic, and the block's own
            // light is used.
            Minecraft.getInstance().getItemRenderer()
                .renderStatic(shown.get(i), ItemDisplayContext.FIXED, light,
                    overlay, ms, bufferSource, be.getLevel(), i);
            ms.popPose();
        }
    }
}
