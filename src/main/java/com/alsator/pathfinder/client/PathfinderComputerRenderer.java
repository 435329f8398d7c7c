/*
 * Draws a glowing status overlay on the pathfinder computer's front face and top. render reads the
 * planner status text, active route guidance, scanner and FCC link flags and queue depth from the
 * block entity, and reduces them to a few booleans. It then turns the pose to the block's facing
 * and passes those flags to private helpers, which emit quads through PathfinderBlockVisuals into
 * one glow buffer. Only one of the three centre drawings is shown, in priority order: accepted or
 * held route, thinking dots, broken route.
 */
package com.alsator.pathfinder.client;

import com.alsator.ModConfiguration;
import com.alsator.client.AnimationClock;
import com.alsator.pathfinder.block.PathfinderComputerBlock;
import com.alsator.pathfinder.blockentity.PathfinderComputerBE;
import com.alsator.pathfinder.model.RouteGuidance;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Locale;

import javax.annotation.Nonnull;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** Directional readout for linked scanner/FCC state, queue depth, route acceptance, and planner progress. */
@OnlyIn(Dist.CLIENT)
public class PathfinderComputerRenderer implements BlockEntityRenderer<PathfinderComputerBE> {
    /**
     * Serves as both the distance gate in render and, cast to int, the value that getViewDistance
     * passes to the config cap.
     */
    private static final double VIEW_DISTANCE = 32.0D;
    /**
     * Depth for the front quads; the queue marker and the route end cap use -0.007 instead, so
     * they sit on a separate layer from the rest.
     */
    private static final float FRONT_Z = -0.006F;

    /**
     * The context is ignored, and the renderer keeps no per-instance state.
     */
    public PathfinderComputerRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override public void render(@Nonnull PathfinderComputerBE be, float partialTick, @Nonnull PoseStack stack, @Nonnull MultiBufferSource source, int packedLight, int packedOverlay) {
        if (!PathfinderBlockVisuals.closeEnough(be, VIEW_DISTANCE)) return;
        long gameTime = PathfinderBlockVisuals.gameTime(be);
        // A null status becomes empty, so every substring check below fails for it.
        String status = be.plannerStatus() == null ? "" : be.plannerStatus();
        String lower = status.toLowerCase(Locale.ROOT);
        RouteGuidance route = be.activeGuidance();
        // A route counts only with positive confidence and at least two waypoints, so a
        // single-point route shows nothing.
        boolean hasRoute = route != null && route.confidence() > 0.0F && route.waypoints().size() >= 2;
        boolean held = lower.contains("keeping last route") || lower.contains("hold");
        boolean acceptedOrHeld = hasRoute || held;
        boolean linkedScanner = be.hasLinkedScanner();
        boolean staleScanner = be.isLinkedScannerStale();
        boolean linkedFcc = be.hasLinkedFcc();
        boolean rejectedFcc = be.linkedFccStatus() != null && be.linkedFccStatus().toLowerCase(Locale.ROOT).contains("reject");
        // For example, with the last computation at tick 1000, ticks up to 1036 still count as
        // thinking; at 1037 the dots need a non-empty queue.
        boolean thinking = linkedScanner && !staleScanner && (be.linkedQueueDepth() > 0 || gameTime - be.plannerLastComputedTick() <= 36L);
        // Failure text is ignored whenever a route is accepted or held.
        boolean failedNoRoute = !acceptedOrHeld && (lower.contains("no route") || lower.contains("budget") || lower.contains("waiting"));
        BlockState state = be.getBlockState();
        // Falls back to NORTH if the state has no FACING property.
        Direction facing = state.hasProperty(PathfinderComputerBlock.FACING) ? state.getValue(PathfinderComputerBlock.FACING) : Direction.NORTH;
        // The phase comes from the low six bits of the packed position: bits 10 give 1.3.
        // Neighbouring computers therefore breathe out of step.
        float breathing = PathfinderBlockVisuals.pulse(gameTime, partialTick, 0.16F, (be.getBlockPos().asLong() & 63L) * 0.13F);

        stack.pushPose();
        PathfinderBlockVisuals.orientNorthModel(stack, facing);
        VertexConsumer lines = PathfinderBlockVisuals.glowBuffer(source);
        PoseStack.Pose pose = stack.last();
        // The ports are drawn in every state, before the centre drawing.
        renderPorts(be, lines, pose, breathing, linkedScanner, staleScanner, linkedFcc, rejectedFcc, hasRoute);
        if (acceptedOrHeld) renderAcceptedRoute(lines, pose, held, breathing);
        else if (thinking) renderThinkingDots(lines, pose, gameTime, partialTick);
        else if (failedNoRoute) renderBrokenRoute(lines, pose, breathing);
        renderTopPuck(lines, stack, gameTime, partialTick, linkedScanner, staleScanner, hasRoute, held);
        // Must match the pushPose above, or the orientation leaks into later renderers.
        stack.popPose();
    }

    /**
     * Left port: dim amber at a fixed 52 when unlinked, breathing amber when stale, breathing cyan
     * when live. Right port: amber, fixed at 42 when unlinked and breathing when linked; green
     * when linked with a route and not rejected; red when linked and rejected.
     */
    private static void renderPorts(PathfinderComputerBE be, VertexConsumer lines, PoseStack.Pose pose, float breathing,
                                    boolean linkedScanner, boolean staleScanner, boolean linkedFcc, boolean rejectedFcc, boolean hasRoute) {
        if (!linkedScanner) {
            PathfinderBlockVisuals.frontQuad(lines, pose, 0.13F, 0.135F, 0.25F, 0.27F, FRONT_Z, 255, 174, 64, 52);
        } else if (staleScanner) {
            PathfinderBlockVisuals.frontQuad(lines, pose, 0.13F, 0.135F, 0.25F, 0.27F, FRONT_Z, 255, 174, 64, PathfinderBlockVisuals.alpha(66.0F + breathing * 74.0F));
        } else {
            PathfinderBlockVisuals.frontQuad(lines, pose, 0.13F, 0.135F, 0.25F, 0.27F, FRONT_Z, 64, 225, 255, PathfinderBlockVisuals.alpha(82.0F + breathing * 54.0F));
        }

        int r = 255;
        int g = 174;
        int b = 64;
        int a = linkedFcc ? PathfinderBlockVisuals.alpha(68.0F + breathing * 42.0F) : 42;
        if (linkedFcc && hasRoute && !rejectedFcc) {
            r = 92; g = 255; b = 150; a = PathfinderBlockVisuals.alpha(90.0F + breathing * 58.0F);
        } else if (linkedFcc && rejectedFcc) {
            r = 255; g = 88; b = 72; a = PathfinderBlockVisuals.alpha(74.0F + breathing * 72.0F);
        }
        PathfinderBlockVisuals.frontQuad(lines, pose, 0.75F, 0.135F, 0.87F, 0.27F, FRONT_Z, r, g, b, a);

        if (be.linkedQueueDepth() > 0 && linkedScanner && !staleScanner) {
            // Depth modulo 5 steps the marker across five slots. Depth 7 gives 2, so x is 0.31,
            // and depth 5 wraps back to 0.25.
            float offset = 0.25F + ((be.linkedQueueDepth() % 5) * 0.03F);
            PathfinderBlockVisuals.frontQuad(lines, pose, offset, 0.175F, offset + 0.035F, 0.225F, -0.007F, 64, 225, 255, PathfinderBlockVisuals.alpha(70.0F + breathing * 80.0F));
        }
    }

    private static void renderAcceptedRoute(VertexConsumer lines, PoseStack.Pose pose, boolean held, float breathing) {
        // Held routes draw in amber, fresh routes in cyan.
        int r = held ? 255 : 64;
        int g = held ? 174 : 225;
        int b = held ? 64 : 255;
        int a = PathfinderBlockVisuals.alpha((held ? 82.0F : 94.0F) + breathing * 54.0F);
        // Four segments climb from left to right, each starting where the previous one ends, and
        // form a rising line.
        PathfinderBlockVisuals.frontQuad(lines, pose, 0.27F, 0.34F, 0.38F, 0.38F, FRONT_Z, r, g, b, a);
        PathfinderBlockVisuals.frontQuad(lines, pose, 0.38F, 0.38F, 0.49F, 0.42F, FRONT_Z, r, g, b, a);
        PathfinderBlockVisuals.frontQuad(lines, pose, 0.49F, 0.42F, 0.61F, 0.46F, FRONT_Z, r, g, b, a);
        PathfinderBlockVisuals.frontQuad(lines, pose, 0.61F, 0.46F, 0.73F, 0.50F, FRONT_Z, r, g, b, a);
        // The end cap is green for fresh routes and gets 18 extra alpha before clamping, so it
        // stands out from the line.
        PathfinderBlockVisuals.frontQuad(lines, pose, 0.70F, 0.48F, 0.77F, 0.55F, -0.007F, held ? 255 : 92, held ? 174 : 255, held ? 64 : 150, PathfinderBlockVisuals.alpha(a + 18.0F));
    }

    private static void renderThinkingDots(VertexConsumer lines, PoseStack.Pose pose, long gameTime, float partialTick) {
        for (int i = 0; i < 3; i++) {
            // A phase step of 2.1 per dot staggers the three pulses.
            float pulse = PathfinderBlockVisuals.pulse(gameTime, partialTick, 0.34F, i * 2.1F);
            float x = 0.38F + i * 0.09F;
            PathfinderBlockVisuals.frontQuad(lines, pose, x, 0.43F, x + 0.045F, 0.485F, FRONT_Z, 64, 225, 255, PathfinderBlockVisuals.alpha(44.0F + pulse * 96.0F));
        }
    }

    private static void renderBrokenRoute(VertexConsumer lines, PoseStack.Pose pose, float breathing) {
        // Three short segments with gaps between them, always amber, mark a route that could not
        // be formed.
        int a = PathfinderBlockVisuals.alpha(62.0F + breathing * 70.0F);
        PathfinderBlockVisuals.frontQuad(lines, pose, 0.30F, 0.36F, 0.39F, 0.40F, FRONT_Z, 255, 174, 64, a);
        PathfinderBlockVisuals.frontQuad(lines, pose, 0.48F, 0.42F, 0.57F, 0.46F, FRONT_Z, 255, 174, 64, a);
        PathfinderBlockVisuals.frontQuad(lines, pose, 0.66F, 0.48F, 0.75F, 0.52F, FRONT_Z, 255, 174, 64, a);
    }

    private static void renderTopPuck(VertexConsumer lines, PoseStack stack, long gameTime, float partialTick,
                                      boolean linkedScanner, boolean staleScanner, boolean hasRoute, boolean held) {
        // The puck is hidden only when there is no scanner link, no route and no hold.
        if (!linkedScanner && !hasRoute && !held) return;
        // The angle wraps the clock every 72 units into one full turn. Route or hold uses 4.7
        // instead of 2.2. Colour is amber when stale or held, else green with a route, else cyan.
        PathfinderBlockVisuals.topRing(lines, stack, 0.5F, 1.004F, 0.5F, 0.13F, 0.18F,
            (float) (AnimationClock.time(gameTime, partialTick) % 72.0D) / 72.0F * 6.2831855F,
            hasRoute || held ? 4.7F : 2.2F, 16, staleScanner || held ? 255 : (hasRoute ? 92 : 64), staleScanner || held ? 174 : (hasRoute ? 255 : 225), staleScanner || held ? 64 : (hasRoute ? 150 : 255), PathfinderBlockVisuals.alpha(hasRoute ? 112.0F : 76.0F));
    }

    /**
     * The fixed 32 is passed through the configuration cap, which may lower it.
     */
    @Override public int getViewDistance() { return ModConfiguration.cappedViewDistance((int) VIEW_DISTANCE); }
}
