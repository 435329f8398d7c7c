/*
 * Draws a wall outlet's plugged cords and its link indicator. render reads each gang's route,
 * target machine and face from the block entity and skips gangs with incomplete data. renderCord
 * then draws the cord as a tube along the route, a plug body at the outlet end and a short stub at
 * the machine face. Every shape is turned into block-relative coordinates and handed to
 * PowerConnectorRenderer. All of them share one wire vertex buffer and the pose matrix, both
 * fetched once per call to render.
 */
package com.alsator.renderer;

import com.alsator.blockentity.WallOutletBE;
import com.alsator.power.CordPlug;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class WallOutletRenderer implements BlockEntityRenderer<WallOutletBE> {

    private static final double CORD_RADIUS = 0.0125;
    private static final double PLUG_RADIUS = 0.096875;
    private static final double RELIEF_RADIUS = 0.03;
    private static final int[] CORD_COLOUR = {28, 26, 25};      // #1C1A19
    private static final int[] PLUG_COLOUR = {198, 192, 177};   // #C6C0B1
    private static final int[] LED_COLOUR = {70, 170, 255};     // #46AAFF
    private static final double LED_RADIUS = 0.02;
    private static final double LED_U = 0.5;
    private static final double LED_V = 0.78125;

    public WallOutletRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(WallOutletBE be, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay) {
        boolean corded = be.anyCorded();
        // When no gang is corded and the outlet is unlinked there is nothing to draw, so the wire
        // buffer is never requested.
        if (!corded && !be.isLinked()) return;

        BlockPos pos = be.getBlockPos();
        VertexConsumer vc = PowerConnectorRenderer.wireBuffer(buffers);
        Matrix4f mat = pose.last().pose();

        if (corded) {
            for (int i = 0; i < be.gangCount(); i++) {
                List<Vec3> route = be.cordRoute(i);
                BlockPos machine = be.cordTarget(i);
                Direction face = be.cordFace(i);
                // A gang is drawn only with at least two route points, the fewest a tube needs. It
                // also needs a known machine and face, which drawRelief uses to place the stub.
                if (route.size() < 2 || machine == null || face == null) continue;
                renderCord(be, pos, route, machine, face, vc, mat, light);
            }
        }
        if (be.isLinked()) {
            drawLed(vc, mat, be, pos, light);
        }
    }

    private void drawLed(VertexConsumer vc, Matrix4f mat, WallOutletBE be,
            BlockPos pos, int light) {
        BlockState state = be.getBlockState();
        // Base and tip share the face coordinates LED_U and LED_V and differ only in depth, 0.120
        // against 0.153. The indicator is therefore a short tube standing out from the face.
        Vec3 base = CordPlug.facePoint(state, be.getBlockPos(), LED_U, LED_V, 0.120);
        Vec3 tip = CordPlug.facePoint(state, be.getBlockPos(), LED_U, LED_V, 0.153);
        tube(vc, mat, pos, base, tip, LED_RADIUS, LED_COLOUR, light);
    }

    private void renderCord(WallOutletBE be, BlockPos pos, List<Vec3> route,
            BlockPos machine, Direction face,
            VertexConsumer vc, Matrix4f mat, int light) {
        // Route points are world positions. Subtracting the block position makes them relative to
        // the block, matching the pose passed in. For example, route point (10.5, 64.2, -3.0) at
        // block (10, 64, -4) becomes (0.5, 0.2, 1.0).
        double[][] cable = new double[route.size()][3];
        for (int i = 0; i < route.size(); i++) {
            cable[i][0] = route.get(i).x - pos.getX();
            cable[i][1] = route.get(i).y - pos.getY();
            cable[i][2] = route.get(i).z - pos.getZ();
        }
        PowerConnectorRenderer.drawTube(vc, mat, cable, light, CORD_RADIUS, CORD_COLOUR);

        // The plug is placed at route index 0, so the route is taken to start at the outlet and
        // end at the machine, where drawRelief adds the stub.
        drawPlug(vc, mat, be, pos, route.get(0), light);
        drawRelief(vc, mat, pos, machine, face, light);
    }

    private void drawPlug(VertexConsumer vc, Matrix4f mat, WallOutletBE be, BlockPos pos,
            Vec3 mouth, int light) {
        BlockState state = be.getBlockState();
        // Unit vector of the outward direction for this state; all plug offsets are measured along
        // it.
        Vec3 axis = Vec3.atLowerCornerOf(CordPlug.outward(state).getNormal());

        // The plug body runs from 0.17625 behind the mouth, against the outward axis, up to the
        // mouth. The cap then closes it at the mouth.
        tube(vc, mat, pos, mouth.subtract(axis.scale(0.17625)), mouth, PLUG_RADIUS, PLUG_COLOUR, light);
        cap(vc, mat, pos, mouth, axis, PLUG_RADIUS, PLUG_COLOUR, light);

        // The dark collar starts 0.01 behind the mouth and reaches past it along the axis,
        // overlapping the end of the plug body.
        double relief = 0.01;
        tube(vc, mat, pos, mouth.subtract(axis.scale(relief)),
                mouth.add(axis.scale(0.041999999999999996)),
                RELIEF_RADIUS, CORD_COLOUR, light);
    }

    private void drawRelief(VertexConsumer vc, Matrix4f mat, BlockPos pos,
            BlockPos machine, Direction face, int light) {
        Vec3 base = CordPlug.machineSurface(machine, face);
        Vec3 tip = CordPlug.terminal(machine, face);
        tube(vc, mat, pos, base, tip, RELIEF_RADIUS, CORD_COLOUR, light);
    }

    /**
     * Wraps one straight segment in the same block-relative two-point form that renderCord builds
     * for whole routes.
     */
    private static void tube(VertexConsumer vc, Matrix4f mat, BlockPos pos,
            Vec3 a, Vec3 b, double radius, int[] rgb, int light) {
        double[][] line = {
            {a.x - pos.getX(), a.y - pos.getY(), a.z - pos.getZ()},
            {b.x - pos.getX(), b.y - pos.getY(), b.z - pos.getZ()}
        };
        PowerConnectorRenderer.drawTube(vc, mat, line, light, radius, rgb);
    }

    /**
     * Only the cap position is made block-relative. The direction is passed as is, because a
     * direction does not depend on the origin.
     */
    private static void cap(VertexConsumer vc, Matrix4f mat, BlockPos pos,
            Vec3 point, Vec3 towardCord, double radius, int[] rgb, int light) {
        PowerConnectorRenderer.drawCap(vc, mat,
                new double[] {point.x - pos.getX(), point.y - pos.getY(), point.z - pos.getZ()},
                new double[] {towardCord.x, towardCord.y, towardCord.z},
                radius, rgb, light);
    }

    @Override
    public int getViewDistance() {
        return 96;
    }

    @Override
    public boolean shouldRenderOffScreen(WallOutletBE be) {
        // A cord can run outside the outlet's own block, so a corded outlet keeps rendering when
        // its block is out of view. An outlet showing only the indicator does not.
        return be.anyCorded();
    }
}
