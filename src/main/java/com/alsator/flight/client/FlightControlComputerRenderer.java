/*
 * Renders a block entity's route preview in the world as a translucent curved line with an
 * arrowhead. The line runs from the route origin, bends toward a control point, and ends at the
 * target. The curve is a quadratic Bezier sampled into six straight pieces. Each piece is drawn as
 * two stacked lines to look thicker. Nothing is drawn when the block entity has no route snapshot
 * or when the camera is more than 96 blocks from the block centre. The hold flag switches between
 * two fixed colours.
 */
package com.alsator.flight.client;

import com.alsator.ModConfiguration;
import com.alsator.flight.blockentity.FlightControlComputerBE;
import com.alsator.renderer.HologramRenderHelper;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import javax.annotation.Nonnull;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

@OnlyIn(Dist.CLIENT)
public class FlightControlComputerRenderer implements BlockEntityRenderer<FlightControlComputerBE> {

    /**
     * Used both for the camera distance cutoff in closeEnough and as the value passed to the
     * configured view-distance cap.
     */
    private static final double VIEW_DISTANCE = 96.0;
    /**
     * Half-width of the main line. The upper accent line uses 0.72 of it.
     */
    private static final float HALF_WIDTH = 0.15f;
    private static final ResourceLocation BLANK_TEXTURE =
        ResourceLocation.fromNamespaceAndPath("create_stats", "textures/special/blank.png");

    public FlightControlComputerRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public void render(@Nonnull FlightControlComputerBE be, float partialTick,
                       @Nonnull PoseStack poseStack,
                       @Nonnull MultiBufferSource buffer,
                       int packedLight, int packedOverlay) {
        FlightControlComputerBE.RouteArrowSnapshot route = be.routeArrowSnapshot();
        if (route == null || !closeEnough(be)) {
            return;
        }

        VertexConsumer vc = buffer.getBuffer(RenderType.entityTranslucentEmissive(BLANK_TEXTURE));
        PoseStack.Pose pose = poseStack.last();
        Matrix4f matrix = pose.pose();
        Matrix3f normal = pose.normal();

        BlockPos pos = be.getBlockPos();
        // The route points are absolute world coordinates. They are shifted by the block position
        // because the pose stack here is positioned at the block's origin.
        Vec3 start = local(route.origin(), pos);
        Vec3 control = local(route.control(), pos);
        Vec3 end = local(route.end(), pos);

        int r = route.hold() ? 0xFF : 0x40;
        int g = route.hold() ? 0xAE : 0xE1;
        int b = route.hold() ? 0x40 : 0xFF;
        int a = 150;

        Vec3 previous = start;
        // Six samples at t = 1/6 .. 6/6, each joined to the previous point. The last sample lands
        // exactly on end.
        int segments = 6;
        for (int i = 1; i <= segments; i++) {
            Vec3 current = quadratic(start, control, end, i / (double) segments);
            emitThickSegment(vc, matrix, normal, previous, current, r, g, b, a);
            previous = current;
        }

        // The arrowhead follows the straight start-to-end direction, not the curve's final
        // tangent.
        renderArrowHead(vc, matrix, normal, start, end, r, g, b, a);
    }

    private static void emitThickSegment(VertexConsumer vc, Matrix4f matrix, Matrix3f normal,
                                         Vec3 from, Vec3 to, int r, int g, int b, int alpha) {
        HologramRenderHelper.emitLine3D(vc, matrix, normal,
            (float) from.x, (float) from.y, (float) from.z,
            (float) to.x, (float) to.y, (float) to.z,
            HALF_WIDTH, r, g, b, alpha, 0x00F000F0);
        HologramRenderHelper.emitLine3D(vc, matrix, normal,
            (float) from.x, (float) (from.y + 0.08), (float) from.z,
            (float) to.x, (float) (to.y + 0.08), (float) to.z,
            HALF_WIDTH * 0.72f, r, g, b, Math.min(255, alpha + 35), 0x00F000F0);
    }

    private static void renderArrowHead(VertexConsumer vc, Matrix4f matrix, Matrix3f normal,
                                        Vec3 start, Vec3 end, int r, int g, int b, int alpha) {
        // Only the horizontal XZ direction is used. If end sits almost directly above or below
        // start, the length is under the threshold and no head is drawn.
        double dx = end.x - start.x;
        double dz = end.z - start.z;
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 0.0001) {
            return;
        }

        double ux = dx / len;
        double uz = dz / len;
        // Rotating the unit direction by 90 degrees in XZ gives the sideways axis for the wings.
        double px = -uz;
        double pz = ux;
        double head = 0.55;
        double wing = 0.34;

        // Each wing tip is 0.55 back from end and 0.34 to one side, at end's height. For example,
        // with start (0,0,0) and end (2,0,0), the tips are (1.45,0,0.34) and (1.45,0,-0.34).
        Vec3 left = new Vec3(end.x - ux * head + px * wing, end.y, end.z - uz * head + pz * wing);
        Vec3 right = new Vec3(end.x - ux * head - px * wing, end.y, end.z - uz * head - pz * wing);
        emitThickSegment(vc, matrix, normal, left, end, r, g, b, Math.min(255, alpha + 40));
        emitThickSegment(vc, matrix, normal, right, end, r, g, b, Math.min(255, alpha + 40));
        HologramRenderHelper.emitCube(vc, matrix, normal, (float) end.x, (float) end.y, (float) end.z,
            0.12f, r, g, b, Math.min(255, alpha + 55), 0x00F000F0);
    }

    /**
     * Quadratic Bezier: t = 0 gives a, t = 1 gives c, and t = 0.5 gives 0.25a + 0.5b + 0.25c.
     */
    private static Vec3 quadratic(Vec3 a, Vec3 b, Vec3 c, double t) {
        double inv = 1.0 - t;
        return new Vec3(
            inv * inv * a.x + 2.0 * inv * t * b.x + t * t * c.x,
            inv * inv * a.y + 2.0 * inv * t * b.y + t * t * c.y,
            inv * inv * a.z + 2.0 * inv * t * b.z + t * t * c.z
        );
    }

    private static Vec3 local(Vec3 absolute, BlockPos pos) {
        return new Vec3(absolute.x - pos.getX(), absolute.y - pos.getY(), absolute.z - pos.getZ());
    }

    private static boolean closeEnough(FlightControlComputerBE be) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a level or game renderer there is no camera to measure from, so the route is
        // allowed to draw.
        if (minecraft.level == null || minecraft.gameRenderer == null) {
            return true;
        }
        Vec3 cam = minecraft.gameRenderer.getMainCamera().getPosition();
        BlockPos pos = be.getBlockPos();
        // Compares squared distances to avoid a square root. The cutoff is 96 squared, which is
        // 9216.
        return cam.distanceToSqr(new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5)) <= VIEW_DISTANCE * VIEW_DISTANCE;
    }

    @Override
    public int getViewDistance() {
        return ModConfiguration.cappedViewDistance((int) VIEW_DISTANCE);
    }
}
