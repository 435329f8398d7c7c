/*
 * Draws the surveyed pathways into the world once per frame, at the stage after translucent
 * blocks. onRender decides how much to show from what the player holds or wears, then makes five
 * passes: the road paint, a thin ribbon, the node markers, the staff's editing aids, and finally
 * the text. Each pass fills one buffer and flushes it before the next pass starts. Pathway and
 * vehicle data come from PathwayClientCache, and the edit state comes from StaffInput. The shape
 * helpers all emit plain four-vertex quads, and a small light cache is shared by the passes and
 * cleared every frame.
 */
package com.alsator.surveyor.client;

import com.alsator.client.AnimationClock;
import com.alsator.surveyor.PathwayChecks;
import com.alsator.surveyor.RouteTrack;
import com.alsator.surveyor.RouteWords;
import com.alsator.surveyor.core.PathEdits;
import com.alsator.surveyor.core.PathFairing;
import com.alsator.surveyor.core.PathKind;
import com.alsator.surveyor.core.PathNode;
import com.alsator.surveyor.core.PathSpline;
import com.alsator.surveyor.core.Pathway;
import com.alsator.surveyor.core.RoadPaint;
import com.alsator.surveyor.core.RouteRunner;
import com.alsator.surveyor.core.SegmentCheck;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Draws surveyed pathways on the client: the painted road, the node markers,
 * the signs at named stops, and the aids the staff shows while it is held.
 * Everything is drawn after translucent blocks.
 */
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT)
public final class PathwayRenderer {
    /**
     * No instances; every member is static and driven by the render event.
     */
    private PathwayRenderer() {}

    /** Road paint and nodes beyond this horizontal distance are skipped. */
    public static final double RANGE = 160.0;
    /** Period of the markings that run along the road. */
    public static final double CHEVRON_PERIOD = 0.6;

    static final float RIBBON_HALF = 0.15f;
    static final float SELECTED_HALF = 0.21f;
    /** Height the paint sits above the ground. */
    static final float LIFT = 0.035f;
    static final int AMBER = 0xFFFFAA00;
    static final int RED = 0xFFFF3B30;
    static final int GREY = 0xFF9A9A9A;
    static final int CHALK = 0xFF5CE1E6;
    /** The staff's own colour, used for its previews, handles, brush and comb. */
    static final int BRASS = 0xFFE4B763;

    /** Minimum block light for drawn geometry while the staff is held. */
    static final int FLOOR_STAFF = 8;

    /** Minimum block light for drawn geometry when seen through goggles. */
    static final int FLOOR_GOGGLES = 4;

    /** Free nodes within this distance of the aimed point show their catch rings. */
    static final double DOTS_NEAR = 6.0;
    /** Stop signs beyond this horizontal distance are not drawn. */
    static final double SIGN_RANGE = 48.0;

    /** What, if anything, this render pass draws.  NONE is the normal state
     * — the world is left alone — DIM is a present-but-quiet line for
     * goggles and the always-show option, FULL is a line being worked. */
    enum Vis { NONE, DIM, FULL }

    /**
     * A held staff wins over everything else. Because && binds tighter than ||, the result is DIM
     * when goggles are worn with the goggles option on, or whenever the always-show option is on.
     */
    static Vis visibility(@Nullable Player player) {
        if (player == null) return Vis.NONE;
        if (StaffInput.holding(player)) return Vis.FULL;
        if (StaffInput.goggles(player) && SurveyorClientOptions.gogglesShow()
                || SurveyorClientOptions.alwaysShow()) return Vis.DIM;
        return Vis.NONE;
    }

    /** Opaque colour for one of the 16 dye colour ids a pathway stores. */
    public static int colour(int colorId) {
        // Masking with 0xF folds any stored id into 0–15, so id 17 gives the same colour as id 1.
        // The dye's alpha byte is then replaced with 0xFF.
        int rgb = DyeColor.byId(colorId & 0xF).getTextureDiffuseColor();
        return 0xFF000000 | (rgb & 0x00FFFFFF);
    }

    /**
     * Runs once per frame for every level stage, and returns at once except at
     * AFTER_TRANSLUCENT_BLOCKS. The pose is shifted by minus the camera position, so every helper
     * can pass world coordinates straight to addVertex. Each pass ends its own batch, so the
     * layers reach the screen in the order shown.
     */
    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.getInstance();
        Level level = mc.level;
        LocalPlayer player = mc.player;
        if (level == null || player == null) return;
        Vis vis = visibility(player);
        // A followed route draws its ribbon even when vis is NONE, which is why this check sits
        // apart from visibility().
        boolean followed = RouteSight.wantsPathways(player);
        // Route ribbons and ghost runs draw even when no staff or goggles are in use.
        if (vis == Vis.NONE && !followed && !GhostRun.active()) return;

        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // The game time with its partial tick is divided by 20 ticks per second, so time is in
        // seconds for the moving chevrons, ribbons and ghost runs.
        double time = AnimationClock.time(level, partial) / 20.0;
        Camera camera = event.getCamera();
        Vec3 cam = camera.getPosition();
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // After this translate, the matrix taken below maps world positions to positions relative
        // to the camera. Every push has its matching pop at the end of the method.
        pose.translate(-cam.x, -cam.y, -cam.z);

        Matrix4f mat = pose.last().pose();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        long gameTime = level.getGameTime();
        UUID selected = StaffInput.selected();
        StaffPicking.Pick hover = StaffInput.hover();

        // Light changes between frames, so the light() cache is emptied here before any pass
        // samples it.
        LIGHTS.clear(); // per frame
        // Minimum block light: brighter while the staff is held than through goggles.
        int rideFloor = vis == Vis.FULL ? FLOOR_STAFF : FLOOR_GOGGLES;

        // 1. Road paint.
        if (vis != Vis.NONE) {
            // Road paint is drawn only when the line is visible at all. Segment ends are drawn
            // only for the selected line while the staff is held.
            VertexConsumer paint = buffers.getBuffer(SurveyorRenderTypes.PAINT);
            for (PathwayClientCache.Entry entry : PathwayClientCache.all()) {
                boolean isSel = entry.pathway.id().equals(selected);
                PathwayChecks.Result checks = entry.checks(level, cam.x, cam.z, gameTime);
                drawRoad(paint, mat, level, rideFloor, entry, checks, cam, time, vis,
                        isSel, isSel && vis == Vis.FULL);
            }
            buffers.endBatch(SurveyorRenderTypes.PAINT);
        }

        // 2. The thin ribbon — route ribbons and the stroke being drawn.
        VertexConsumer ribbon = buffers.getBuffer(SurveyorRenderTypes.RIBBON);
        // The route ribbon and the live stroke share one buffer, and the stroke shows only while
        // the staff is held.
        if (followed) RouteSight.drawRibbon(ribbon, mat, cam, time);
        StaffInput.Preview preview = StaffInput.preview();
        if (vis == Vis.FULL) drawStroke(ribbon, mat, preview.stroke());
        buffers.endBatch(SurveyorRenderTypes.RIBBON);

        // 3. Node markers: posts, stakes, signposts and catch rings.
        if (vis != Vis.NONE) {
            VertexConsumer things = buffers.getBuffer(SurveyorRenderTypes.THINGS);
            // aim is the hovered point, or null when nothing is hovered. drawNodes uses it to
            // decide which free nodes show their catch rings.
            Vec3 aim = hover.kind() == StaffPicking.Kind.NONE ? null : hover.point();
            for (PathwayClientCache.Entry entry : PathwayClientCache.all()) {
                boolean isSel = entry.pathway.id().equals(selected);
                drawNodes(things, mat, level, rideFloor, entry, cam, vis, isSel, hover,
                        preview, aim);
            }
            buffers.endBatch(SurveyorRenderTypes.THINGS);
        }

        // 4. Parts — handles, previews, the chalk line, the thread, the ghost
        //    run, the brush ring and the comb.
        VertexConsumer parts = buffers.getBuffer(SurveyorRenderTypes.PARTS);
        // Handles are collected for every cached line, but drawHandles returns unless the staff is
        // held in edit mode.
        if (vis != Vis.NONE) {
            for (PathwayClientCache.Entry entry : PathwayClientCache.all()) {
                drawHandles(parts, mat, entry, cam, vis, hover);
            }
        }
        GhostRun.draw(parts, mat, level, time);
        if (vis == Vis.FULL) {
            drawPreviewLine(parts, mat, preview, cam);
            // The chalk line is given the camera and the projection matrix as well as the pose.
            ChalkLine.draw(parts, mat, camera, event.getProjectionMatrix());
            drawThread(parts, mat, player, partial);
            drawMove(parts, mat);
            drawBrush(parts, mat, mc);
            if (StaffInput.mode() == StaffMode.EDIT) drawComb(parts, mat, cam);
        }
        buffers.endBatch(SurveyorRenderTypes.PARTS);

        // 5. Text — sign faces, the info tag and the vehicle cards.
        if (vis != Vis.NONE) drawSigns(mc, pose, buffers, level, rideFloor, cam);
        if (vis == Vis.FULL) {
            drawTag(mc, pose, buffers, camera, hover);
            // Vehicle cards show in watch mode, or in any mode once a vehicle has been pinned.
            if (StaffInput.mode() == StaffMode.WATCH || StaffInput.pinned() != null) {
                drawCards(mc, pose, buffers, camera, partial);
            }
        }
        // This flushes whatever is still open: the text render types filled by drawInBatch, and
        // the THINGS buffer reopened by sign progress bars.
        buffers.endBatch();

        // Undoes the camera translate pushed above, leaving the event's pose stack as it was
        // received.
        pose.popPose();
    }

    // ------------------------------------------------------------ the road

    private static void drawRoad(VertexConsumer buf, Matrix4f mat, Level level,
                                 int rideFloor, PathwayClientCache.Entry entry,
                                 @Nullable PathwayChecks.Result checks,
                                 Vec3 cam, double time, Vis vis, boolean selected,
                                 boolean drawEnds) {
        // Builds per-sample heights and check levels, stop and speed-limit marks, and a bay size,
        // then hands them to RoadPaint.paint. The callback writes each quad it gets back with one
        // shared light value. Splines with fewer than two samples draw nothing.
        PathSpline spline = entry.spline();
        int n = spline.sampleCount();
        if (n < 2) return;
        // Per-sample height and check level.
        double[] ys = new double[n];
        // levels holds each sample's check level as an ordinal. It falls back to 0 when there are
        // no checks or the checks are shorter than the spline.
        int[] levels = new int[n];
        for (int i = 0; i < n; i++) {
            ys[i] = height(spline, checks, i);
            levels[i] = checks != null && i < checks.levels().length
                    ? checks.levels()[i].ordinal() : 0;
        }
        // Bay size from the vehicles bound to this pathway.
        float[] bay = bayOf(entry);
        // Stop bays and speed limits from the nodes.
        List<RoadPaint.StopMark> stops = new ArrayList<>();
        List<RoadPaint.LimitMark> limits = new ArrayList<>();
        Pathway pathway = entry.pathway;
        // Both bounds are kept, so a node that the spline does not yet cover is skipped instead of
        // asking nodeS for an index beyond the spline.
        for (int i = 0; i < pathway.nodes().size() && i < spline.nodeCount(); i++) {
            PathNode node = pathway.nodes().get(i);
            if (node.isStop()) stops.add(new RoadPaint.StopMark(spline.nodeS(i), bay[0], bay[1]));
            if (node.speedLimit() > 0) limits.add(new RoadPaint.LimitMark(spline.nodeS(i), node.speedLimit()));
        }

        // DIM lines are fainter than any worked line, and the selected line is the most opaque:
        // 112, then 168, then 224 for the selected one.
        int alpha = vis == Vis.DIM ? 112 : (selected ? 224 : 168);
        RoadPaint.paint(new RoadPaint.Scene(spline, ys, levels, entry.flow(), time,
                        colour(pathway.colour()) & 0xFFFFFF, alpha,
                        bay[2], drawEnds, cam.x, cam.z, RANGE, stops, limits, CHEVRON_PERIOD),
                (ax, ay, az, bx, by, bz, cx, cy, cz, dx, dy, dz, col) -> {
                    // Light is sampled between the first and third corners.
                    int light = light(level, (ax + cx) * 0.5, (ay + cy) * 0.5,
                            (az + cz) * 0.5, rideFloor);
                    // All four corners share one light value, sampled at the midpoint of the first
                    // and third corners. That midpoint is the quad's centre when the quad is a
                    // parallelogram.
                    buf.addVertex(mat, ax, ay, az).setColor(col).setLight(light);
                    buf.addVertex(mat, bx, by, bz).setColor(col).setLight(light);
                    buf.addVertex(mat, cx, cy, cz).setColor(col).setLight(light);
                    buf.addVertex(mat, dx, dy, dz).setColor(col).setLight(light);
                });
    }

    /** Height of the line at a sample: the checks' ground where it is known,
     * else the surveyed height, plus the lift. */
    private static double height(PathSpline spline, @Nullable PathwayChecks.Result checks, int i) {
        // A ground value that is missing, NaN or infinite falls back to the spline's own height,
        // so the paint never lands at a non-finite y.
        if (checks != null && i < checks.ground().length
                && Double.isFinite(checks.ground()[i])) return checks.ground()[i] + LIFT;
        return spline.sampleY(i) + LIFT;
    }

    /** Front bay, rear bay and half-width, the largest across the bound
     * vehicles (clamped), or defaults when none is bound. */
    static float[] bayOf(PathwayClientCache.Entry entry) {
        // With no bound vehicle having a current state, these defaults are returned (3, 2, 1.5).
        float front = 3f, rear = 2f, half = 1.5f;
        boolean any = false;
        for (PathwayClientCache.Vehicle v : PathwayClientCache.vehiclesOn(entry.pathway.id())) {
            if (v.now == null) continue;
            // The first vehicle replaces the defaults instead of being compared with them, so one
            // small vehicle can bring the bay below the defaults. After that, each value is the
            // largest seen.
            front = any ? Math.max(front, v.now.front()) : v.now.front();
            rear = any ? Math.max(rear, v.now.rear()) : v.now.rear();
            half = any ? Math.max(half, v.now.halfWidth()) : v.now.halfWidth();
            any = true;
        }
        // Clamps to the ranges: half-width 0.75–4, front 0.5–12, rear 0.5–24. A single vehicle
        // with front 1, rear 1 and half-width 0.5 gives {1, 1, 0.75}.
        half = Math.max(0.75f, Math.min(4f, half));
        return new float[]{
                Math.max(0.5f, Math.min(12f, front)),
                Math.max(0.5f, Math.min(24f, rear)),
                half};
    }
    /** Packed light at a point, with block light raised to at least
     * {@code floor}; cached per frame. */
    static int light(Level level, double x, double y, double z, int floor) {
        // The key combines the block holding the point with the floor, so the same block asked for
        // with different floors is cached separately. The +0.1 on y matches the sampled position
        // below.
        long key = BlockPos.asLong((int) Math.floor(x), (int) Math.floor(y + 0.1),
                (int) Math.floor(z)) * 31L + floor;
        Integer hit = LIGHTS.get(key);
        if (hit != null) return hit;
        int sampled = LevelRenderer.getLightColor(level,
                BlockPos.containing(x, y + 0.1, z));
        // Only block light is raised to the floor; sky light passes through as sampled. A sampled
        // block light of 3 with sky 15 and a floor of 8 packs as block 8, sky 15.
        int out = LightTexture.pack(Math.max(floor, LightTexture.block(sampled)),
                LightTexture.sky(sampled));
        LIGHTS.put(key, out);
        return out;
    }

    /**
     * Per-frame light cache, keyed as in light() and cleared at the top of onRender.
     */
    private static final HashMap<Long, Integer> LIGHTS = new HashMap<>();

    // ------------------------------------------------------------ builders

    /** A flat quad of the given width from a to b, level in the ground plane.
     * {@code dx} and {@code dy} are not used. */
    private static void quadLine(VertexConsumer buf, Matrix4f mat,
                                 float ax, float ay, float az,
                                 float bx, float by, float bz, float dx, float dy,
                                 float width, int colour) {
        // Only the horizontal part of a→b is used for the direction, so a segment whose ends
        // differ only in y is shorter than 1e-4 and draws nothing.
        float hx = bx - ax, hz = bz - az;
        float len = (float) Math.sqrt(hx * hx + hz * hz);
        if (len < 1e-4f) return;
        // (ox, oy) is the horizontal perpendicular scaled to half the width, with oy applied to z.
        // For a=(0,0,0), b=(2,0,0) and width 0.18: hx=2, hz=0, so ox=0 and oy=0.09, and the
        // corners sit at z=±0.09.
        float ox = -hz / len * width * 0.5f;
        float oy = hx / len * width * 0.5f;
        buf.addVertex(mat, ax - ox, ay, az - oy).setColor(colour);
        buf.addVertex(mat, ax + ox, ay, az + oy).setColor(colour);
        buf.addVertex(mat, bx + ox, by, bz + oy).setColor(colour);
        buf.addVertex(mat, bx - ox, by, bz - oy).setColor(colour);
    }

    /** The draw-as-you-go stroke: a ribbon along the recorded points. */
    private static void drawStroke(VertexConsumer buf, Matrix4f mat, List<double[]> pts) {
        if (pts.size() < 2) return;
        // Chalk colour at alpha 0xE0. Each point is raised 0.06 so the stroke sits above the
        // ground it was traced on.
        int colour = (CHALK & 0xFFFFFF) | 0xE0000000;
        for (int i = 1; i < pts.size(); i++) {
            double[] a = pts.get(i - 1), b = pts.get(i);
            quadLine(buf, mat, (float) a[0], (float) a[1] + 0.06f, (float) a[2],
                    (float) b[0], (float) b[1] + 0.06f, (float) b[2],
                    0, 0, 0.18f, colour);
        }
    }

    // --------------------------------------------------------- the nodes
    //
    // A stop is a post with a ring, plus a signpost when it is named; other
    // nodes show a stake or catch rings while the staff is held.

    /** Wraps a consumer and stamps a fixed lightmap value on each vertex when
     * its colour is set; calls to {@code setUv2} are ignored. */
    static final class Lit implements VertexConsumer {
        /**
         * One shared instance is re-pointed through on() before each use. Callers must call on()
         * first and must not nest two uses.
         */
        private VertexConsumer inner;
        private int light;

        /**
         * Returns this so a call can be written as LIT.on(buf, light) inside a draw call.
         */
        Lit on(VertexConsumer inner, int light) {
            this.inner = inner;
            this.light = light;
            return this;
        }

        /**
         * The matrix overload of addVertex that the shape helpers call transforms the point and
         * then lands here, so the pose is applied only once.
         */
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            inner.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            inner.setColor(r, g, b, a);
            // The light is stamped as UV2 whenever a colour is set, so each vertex must have its
            // colour set to pick up the light. The low 16 bits go to the first coordinate and the
            // high 16 bits to the second.
            inner.setUv2(light & 0xFFFF, (light >>> 16) & 0xFFFF);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            inner.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            inner.setUv1(u, v);
            return this;
        }

        /**
         * Calls from the wrapped helpers are dropped, so the light chosen in on() cannot be
         * overridden.
         */
        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            inner.setNormal(x, y, z);
            return this;
        }
    }
    /**
     * The single wrapper used by drawNodes and signFace.
     */
    private static final Lit LIT = new Lit();

    private static void drawNodes(VertexConsumer buf, Matrix4f mat, Level level,
                                  int rideFloor,
                                  PathwayClientCache.Entry entry, Vec3 cam, Vis vis,
                                  boolean selected, StaffPicking.Pick hover,
                                  StaffInput.Preview preview, @Nullable Vec3 aim) {
        // For each node within RANGE horizontally, draws a post for a stop and, only while the
        // staff is held, a stake or catch rings for other nodes. Each marker is placed at the drag
        // target while it is being dragged.
        Pathway pathway = entry.pathway;
        int colour = colour(pathway.colour());
        // Compared against squared horizontal distances to avoid a square root: a RANGE of 160
        // gives 25600.
        double far = RANGE * RANGE;
        boolean nearSigns = vis == Vis.FULL;
        // While editing the selected line, every free node shows its catch ring.
        boolean dots = nearSigns && selected && StaffInput.mode() == StaffMode.EDIT;
        for (int i = 0; i < pathway.nodes().size(); i++) {
            PathNode node = pathway.nodes().get(i);
            double d2 = (node.x() - cam.x) * (node.x() - cam.x) + (node.z() - cam.z) * (node.z() - cam.z);
            if (d2 > far) continue;
            // Inserting a node does not move an existing one, so an insert preview leaves every
            // node where it was.
            boolean dragged = pathway.id().equals(preview.pathway())
                    && node.id() == preview.node()
                    && preview.dragTo() != null && !preview.insert();
            boolean hoverMark = hover.kind() == StaffPicking.Kind.NODE
                    && pathway.id().equals(hover.pathway()) && hover.nodeId() == node.id();
            // preview.dragTo() is non-null whenever dragged is true, since dragged requires it.
            double ax = dragged ? preview.dragTo().x : node.x();
            double ay = dragged ? preview.dragTo().y : node.y();
            double az = dragged ? preview.dragTo().z : node.z();
            // A hovered or dragged marker is raised 0.18 to stand out from the others.
            float lift = hoverMark || dragged ? 0.18f : 0f;
            boolean full = nearSigns;
            // The light is sampled half a block above the marker's base and stamped on every
            // vertex of the node's shapes through LIT.
            LIT.on(buf, light(level, ax, ay + 0.5, az, rideFloor));

            if (node.isStop()) {
                // The signpost is placed from the spline's arc position, which would not follow a
                // drag. A dragged stop therefore drops its signpost and gets the tall post
                // instead.
                if (!node.name().isEmpty() && !dragged && i < entry.spline().nodeCount()) {
                    signpost(LIT, mat, entry, entry.spline().nodeS(i), colour, hoverMark);
                    post(LIT, mat, ax, ay + lift, az, colour, full ? 255 : 176, hoverMark || dragged,
                            1.10f);
                } else {
                    post(LIT, mat, ax, ay + lift, az, colour, full ? 255 : 176, hoverMark || dragged, 1.80f);
                }
            } else if (full) {
                // Anchors and hovered or dragged nodes get a stake; other nodes
                // only a catch ring, while editing or near the aimed point.
                boolean anchor = PathFairing.anchor(pathway, i);
                if (!anchor && !hoverMark && !dragged) {
                    // Catch rings show on every free node while the selected line is being edited.
                    // Otherwise they show only on nodes within DOTS_NEAR blocks horizontally of
                    // the aimed point.
                    if (dots || (aim != null
                            && Math.hypot(ax - aim.x, az - aim.z) <= DOTS_NEAR)) {
                        ring(LIT, mat, ax, ay + LIFT + 0.02, az, 0, 0.16f, 1.0, 0xFF1A1A1A);
                        ring(LIT, mat, ax, ay + LIFT + 0.025, az, 0, 0.11f, 1.0,
                                selected ? 0xFFF2F2EE : 0xFFBDBDB8);
                    }
                } else {
                    // Stakes on unselected lines are darkened by 35% so the selected line stands
                    // out. Node 0 gets the larger striped flag.
                    int stake = selected ? colour : darken(colour, 0.35f);
                    stake(LIT, mat, ax, ay + lift, az, stake, i == 0, hoverMark || dragged);
                }
            }
        }
    }

    /** Handles at segment midpoints, within 64 blocks, while editing. */
    private static void drawHandles(VertexConsumer buf, Matrix4f mat,
                                    PathwayClientCache.Entry entry, Vec3 cam, Vis vis,
                                    StaffPicking.Pick hover) {
        // Each handle sits at the arc-length midpoint of a segment and is identified by the id of
        // the segment's first node. That is how hover picks it out.
        Pathway pathway = entry.pathway;
        if (vis != Vis.FULL || StaffInput.mode() != StaffMode.EDIT
                || pathway.nodes().size() < 2) return;
        PathSpline spline = entry.spline();
        // An open line of n nodes has n−1 segments; a closed line adds a closing segment from the
        // last node back to the first.
        int segments = pathway.closed() ? pathway.nodes().size() : pathway.nodes().size() - 1;
        for (int i = 0; i < segments; i++) {
            double s0 = spline.nodeS(i);
            // If the spline covers fewer nodes than the pathway, the segment ends at the spline's
            // length instead of failing on nodeS.
            double s1 = i + 1 < spline.nodeCount() ? spline.nodeS(i + 1) : spline.length();
            // The closing segment of a loop always runs to the full length, as there is no node
            // after the last one.
            if (pathway.closed() && i == segments - 1) s1 = spline.length();
            // For example, nodes at s=10 and s=30 put the handle at s=20.
            double s = (s0 + s1) * 0.5;
            double x = spline.x(s), z = spline.z(s);
            if ((x - cam.x) * (x - cam.x) + (z - cam.z) * (z - cam.z) > 64.0 * 64.0) continue;
            boolean near = hover.kind() == StaffPicking.Kind.HANDLE
                    && pathway.id().equals(hover.pathway())
                    && hover.nodeId() == pathway.nodes().get(i).id();
            // A hovered handle grows from 0.17 to 0.26 and turns white. Otherwise it is the
            // staff's brass at alpha 0xD0.
            diamond(buf, mat, x, spline.y(s) + 0.35, z, near ? 0.26f : 0.17f,
                    near ? 0xFFFFFFFF : 0xD0E4B763);
        }
    }

    /** A stake with a flag in the node colour; the first node's flag is
     * larger and carries a white stripe. */
    private static void stake(VertexConsumer buf, Matrix4f mat, double x, double y, double z,
                              int colour, boolean first, boolean near) {
        // The pole is 0.09 blocks square and 1.05 tall, and it lightens when hovered or dragged.
        float top = 1.05f;
        box(buf, mat, x - 0.045, y, z - 0.045, x + 0.045, y + top, z + 0.045,
                near ? 0xFFF0D9A8 : 0xFFB08A58, 0xFF7A5A34);
        // The flag is a thin box sticking out on the +x side of the pole, with its top edge level
        // with the pole top.
        float flagLength = first ? 0.42f : 0.3f;
        float flagHeight = first ? 0.26f : 0.18f;
        int face = near ? lighten(colour, 0.4f) : colour;
        box(buf, mat, x + 0.045, y + top - flagHeight, z - 0.012,
                x + 0.045 + flagLength, y + top, z + 0.012, face, darken(face, 0.3f));
        // The stripe covers from 38% to 62% of the flag height below the top, and it is slightly
        // thicker than the flag so it shows on both faces.
        if (first) box(buf, mat, x + 0.045, y + top - flagHeight * 0.62, z - 0.014,
                x + 0.045 + flagLength, y + top - flagHeight * 0.38, z + 0.014, 0xFFFFFFFF, 0xFFDDDDDD);
        // Footing block.
        box(buf, mat, x - 0.06, y - 0.02, z - 0.06, x + 0.06, y + 0.12, z + 0.06,
                0xFF6B6B6B, 0xFF4A4A4A);
    }

    /**
     * A stop post: a grey pillar of height top, a flat cap 0.6 square in the line's colour, and a
     * ground ring of radius 0.62–0.78 whose alpha is passed in.
     */
    private static void post(VertexConsumer buf, Matrix4f mat, double x, double y, double z,
                             int colour, int alpha, boolean near, float top) {
        box(buf, mat, x - 0.06, y, z - 0.06, x + 0.06, y + top, z + 0.06,
                near ? 0xFFE8E8E8 : 0xFF8C8C8C, 0xFF5A5A5A);
        box(buf, mat, x - 0.30, y + top - 0.05, z - 0.30, x + 0.30, y + top + 0.02, z + 0.30,
                colour, darken(colour, 0.3f));
        // The alpha is shifted into the top byte and replaces the colour's own alpha, so the ring
        // fades while the pillar and cap stay opaque.
        ring(buf, mat, x, y + 0.03, z, 0.62f, 0.78f, 1.0, (alpha << 24) | (colour & 0xFFFFFF));
    }

    /** A flat ring, drawn for the fraction {@code fill} in [0,1] of the circle. */
    static void ring(VertexConsumer buf, Matrix4f mat, double cx, double cy, double cz,
                     float inner, float outer, double fill, int colour) {
        int segs = 24;
        // The circle is always divided into 24 slices, and fill picks how many are drawn after
        // clamping to [0,1]. A fill of 0.5 draws 12 slices, half a ring.
        int n = (int) Math.round(segs * Math.max(0, Math.min(1, fill)));
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2 * i / segs, a1 = Math.PI * 2 * (i + 1) / segs;
            // x uses sin and z uses −cos, so slice 0 starts at −z and the ring fills toward +x. A
            // partial ring therefore always begins at the −z side.
            float c0 = (float) Math.sin(a0), s0 = (float) -Math.cos(a0);
            float c1 = (float) Math.sin(a1), s1 = (float) -Math.cos(a1);
            buf.addVertex(mat, (float) cx + c0 * inner, (float) cy, (float) cz + s0 * inner).setColor(colour);
            buf.addVertex(mat, (float) cx + c0 * outer, (float) cy, (float) cz + s0 * outer).setColor(colour);
            buf.addVertex(mat, (float) cx + c1 * outer, (float) cy, (float) cz + s1 * outer).setColor(colour);
            buf.addVertex(mat, (float) cx + c1 * inner, (float) cy, (float) cz + s1 * inner).setColor(colour);
        }
    }

    /**
     * A double pyramid of radius r: four faces up to an apex in the given colour, and four down to
     * a lower apex 25% darker.
     */
    private static void diamond(VertexConsumer buf, Matrix4f mat, double cx, double cy,
                                double cz, float r, int colour) {
        float x = (float) cx, y = (float) cy, z = (float) cz;
        int dark = darken(colour, 0.25f);
        float[][] p = {{r, 0}, {0, r}, {-r, 0}, {0, -r}};
        for (int i = 0; i < 4; i++) {
            float[] a = p[i], b = p[(i + 1) % 4];
            // Each triangle is sent as four vertices with the apex repeated, matching the four
            // vertices every other shape here emits.
            buf.addVertex(mat, x, y + r, z).setColor(colour);
            buf.addVertex(mat, x + a[0], y, z + a[1]).setColor(colour);
            buf.addVertex(mat, x + b[0], y, z + b[1]).setColor(colour);
            buf.addVertex(mat, x, y + r, z).setColor(colour);
            buf.addVertex(mat, x, y - r, z).setColor(dark);
            buf.addVertex(mat, x + b[0], y, z + b[1]).setColor(dark);
            buf.addVertex(mat, x + a[0], y, z + a[1]).setColor(dark);
            buf.addVertex(mat, x, y - r, z).setColor(dark);
        }
    }

    // ------------------------------------------------------------ signs

    /** An axis-aligned box: the top face in {@code top}, the other faces in
     * shades of {@code side}. */
    static void box(VertexConsumer buf, Matrix4f mat, double x0, double y0, double z0,
                    double x1, double y1, double z1, int top, int side) {
        // The bottom face is shaded 30% darker and the side faces 0–18% darker by direction, which
        // gives the box some sense of form.
        float x0f = (float) x0, y0f = (float) y0, z0f = (float) z0;
        float x1f = (float) x1, y1f = (float) y1, z1f = (float) z1;
        // Top
        quad(buf, mat, x0f, y1f, z0f, x1f, y1f, z0f, x1f, y1f, z1f, x0f, y1f, z1f, top);
        // Bottom
        quad(buf, mat, x0f, y0f, z0f, x0f, y0f, z1f, x1f, y0f, z1f, x1f, y0f, z0f, darken(side, 0.3f));
        // Faces
        quad(buf, mat, x0f, y0f, z0f, x1f, y0f, z0f, x1f, y1f, z0f, x0f, y1f, z0f, side);          // north (-z)
        quad(buf, mat, x0f, y0f, z1f, x0f, y1f, z1f, x1f, y1f, z1f, x1f, y0f, z1f, darken(side, 0.1f)); // south (+z)
        quad(buf, mat, x0f, y0f, z0f, x0f, y1f, z0f, x0f, y1f, z1f, x0f, y0f, z1f, darken(side, 0.18f)); // west (-x)
        quad(buf, mat, x1f, y0f, z0f, x1f, y0f, z1f, x1f, y1f, z1f, x1f, y1f, z0f, side);          // east (+x)
    }

    /**
     * Emits the four corners in the order given, so the caller decides the winding.
     */
    private static void quad(VertexConsumer buf, Matrix4f mat,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             int colour) {
        buf.addVertex(mat, ax, ay, az).setColor(colour);
        buf.addVertex(mat, bx, by, bz).setColor(colour);
        buf.addVertex(mat, cx, cy, cz).setColor(colour);
        buf.addVertex(mat, dx, dy, dz).setColor(colour);
    }

    private static void drawPreviewLine(VertexConsumer buf, Matrix4f mat,
                                        StaffInput.Preview preview, Vec3 cam) {
        // Builds a temporary edited pathway, either from the node being dragged or inserted, or
        // from the survey line extended to the hovered ground. It then draws that pathway's spline
        // as a dashed brass line. Nothing in the cache is changed.
        Pathway preview_ = null;
        if (preview.pathway() != null && preview.dragTo() != null) {
            // A node being dragged or inserted: preview the edited line.
            PathwayClientCache.Entry entry = PathwayClientCache.get(preview.pathway());
            if (entry == null) return;
            Vec3 to = preview.dragTo();
            // An insert adds the new point after the node being previewed; a missing node index
            // ends the preview.
            if (preview.insert()) {
                int index = entry.pathway.indexOf(preview.node());
                if (index < 0) return;
                preview_ = entry.pathway.insertAfter(index, to.x, to.y, to.z);
            } else {
                preview_ = entry.pathway.move(preview.node(), to.x, to.y, to.z);
            }
        } else if (StaffInput.mode() == StaffMode.SURVEY && preview.stroke().isEmpty()) {
            // Surveying: preview the line extended to the hovered ground point.
            PathwayClientCache.Entry entry = PathwayClientCache.get(StaffInput.selected());
            StaffPicking.Pick hover = StaffInput.hover();
            // The survey preview needs the selected line, a ground hover and at least one node. It
            // is skipped for LOOP lines and while a stroke is being drawn.
            if (entry == null || hover.kind() != StaffPicking.Kind.GROUND
                    || entry.pathway.nodes().isEmpty()
                    || entry.pathway.kind() == PathKind.LOOP) return;
            // Only the last few nodes shape the new end, so only those are used.
            List<PathNode> neighbours = entry.pathway.nodes().subList(
                    Math.max(0, entry.pathway.nodes().size() - 3),
                    entry.pathway.nodes().size());
            // The copy has an empty name and keeps the id, colour and owner. It holds only the
            // last up to three nodes, with the hovered point appended as a new node.
            preview_ = Pathway.create(entry.pathway.id(), "", entry.pathway.colour(), entry.pathway.owner())
                    .withNodeList(neighbours, 1000)
                    .append(hover.point().x, hover.point().y, hover.point().z, false);
        }
        if (preview_ == null) return;
        PathSpline spline = PathSpline.of(preview_);
        int n = spline.sampleCount();
        int colour = (BRASS & 0xFFFFFF) | 0xD0000000;
        // A closed spline gets one extra step from the last sample back to sample 0, using the j
        // wrap below.
        int last = spline.closed() ? n : n - 1;
        for (int i = 0; i < last; i++) {
            // Samples 0–2 are drawn, 3–5 skipped, 6–8 drawn, and so on.
            if ((i / 3) % 2 == 1) continue; // dashed: three samples on, three off
            // The modulo matters only on the closing step of a closed spline, where i = n−1 gives
            // j = 0.
            int j = (i + 1) % n;
            quadLine(buf, mat, (float) spline.sampleX(i), (float) spline.sampleY(i) + 0.08f,
                    (float) spline.sampleZ(i), (float) spline.sampleX(j),
                    (float) spline.sampleY(j) + 0.08f, (float) spline.sampleZ(j),
                    0, 0, 0.12f, colour);
        }
    }

    /** A range of nodes being moved together: the shifted line, dashed, and
     * an X where it is held. */
    private static void drawMove(VertexConsumer buf, Matrix4f mat) {
        StaffInput.Move move = StaffInput.move();
        if (move == null) return;
        PathwayClientCache.Entry entry = PathwayClientCache.get(move.pathway());
        // A move whose toIndex falls past the cached node list is not drawn.
        if (entry == null || move.toIndex() >= entry.pathway.nodes().size()) return;
        // The shifted pathway is built fresh from the cached one plus the offset on every frame,
        // so the preview follows the offset live.
        PathSpline spline = PathSpline.of(
                PathEdits.translate(entry.pathway, move.fromIndex(), move.toIndex(),
                        move.offset().x, move.offset().y, move.offset().z));
        int n = spline.sampleCount();
        // The chalk colour at alpha 0xE0.
        int colour = 0xE05CE1E6;
        int last = spline.closed() ? n : n - 1;
        for (int i = 0; i < last; i++) {
            if ((i / 3) % 2 == 1) continue;
            int j = (i + 1) % n;
            quadLine(buf, mat, (float) spline.sampleX(i), (float) spline.sampleY(i) + 0.10f,
                    (float) spline.sampleZ(i), (float) spline.sampleX(j),
                    (float) spline.sampleY(j) + 0.10f, (float) spline.sampleZ(j),
                    0, 0, 0.14f, colour);
        }
        // A small X where the moved range is held.
        float x = (float) (move.anchor().x + move.offset().x);
        float y = (float) (move.anchor().y + move.offset().y) + 0.12f;
        float z = (float) (move.anchor().z + move.offset().z);
        // Two diagonal strokes 1.2 blocks across in x and z, centred on the anchor plus the offset
        // and raised 0.12.
        quadLine(buf, mat, x - 0.6f, y, z - 0.6f, x + 0.6f, y, z + 0.6f, 0, 0, 0.10f, colour);
        quadLine(buf, mat, x - 0.6f, y, z + 0.6f, x + 0.6f, y, z - 0.6f, 0, 0, 0.10f, colour);
    }

    /** The brush: a ring around the ground point ahead, shown while brushing
     * or while sprint is held in edit mode, and the brush stroke so far. */
    private static void drawBrush(VertexConsumer buf, Matrix4f mat, Minecraft mc) {
        List<double[]> guide = StaffInput.brush();
        // The ring also shows while sprint is held in edit mode, before any brushing has started.
        boolean aim = StaffInput.mode() == StaffMode.EDIT && mc.options.keySprint.isDown();
        if (guide.isEmpty() && !aim) return;
        // groundAhead may find no ground; then only the stroke so far is drawn.
        Vec3 at = StaffPicking.groundAhead(mc, 1f);
        if (at != null) {
            // A radius of 5 drawn with 48 chords, each a flat strip 0.08 wide lifted 0.08 above
            // the point.
            float radius = 5f;
            int colour = 0xB0E4B763; // the staff's brass, not this line's colour
            int segs = 48;
            for (int i = 0; i < segs; i++) {
                double a0 = Math.PI * 2 * i / segs, a1 = Math.PI * 2 * (i + 1) / segs;
                quadLine(buf, mat,
                        (float) (at.x + Math.cos(a0) * radius), (float) at.y + 0.08f,
                        (float) (at.z + Math.sin(a0) * radius),
                        (float) (at.x + Math.cos(a1) * radius), (float) at.y + 0.08f,
                        (float) (at.z + Math.sin(a1) * radius),
                        0, 0, 0.08f, colour);
            }
        }
        // The stroke brushed so far.
        if (guide.size() >= 2) {
            // The stroke is drawn wider (0.35) and fainter (alpha 0x90) than the ring.
            int colour = 0x90E4B763;
            for (int i = 1; i < guide.size(); i++) {
                double[] a = guide.get(i - 1), b = guide.get(i);
                quadLine(buf, mat, (float) a[0], (float) a[1] + 0.07f, (float) a[2],
                        (float) b[0], (float) b[1] + 0.07f, (float) b[2],
                        0, 0, 0.35f, colour);
            }
        }
    }

    /** The curvature comb of the selected line: teeth along the normal,
     * scaled by curvature, joined by a trace through their tips. */
    private static void drawComb(VertexConsumer buf, Matrix4f mat, Vec3 cam) {
        PathwayClientCache.Entry entry = PathwayClientCache.get(StaffInput.selected());
        if (entry == null) return;
        PathSpline spline = entry.spline();
        int n = spline.sampleCount();
        if (n < 3) return;
        // Roughly one tooth every half block.
        int stride = Math.max(1, (int) Math.round(0.5 / Math.max(1e-6, spline.step())));
        double far = 80.0 * 80.0;
        int tick = 0x70E4B763;
        int trace = 0xD0E4B763;
        // NaN in px means there is no previous tip, so the next sample starts a new trace instead
        // of joining back.
        float px = Float.NaN, py = 0, pz = 0;
        int last = spline.closed() ? n : n - 1;
        for (int i = 0; i <= last; i += stride) {
            // On a closed spline the loop reaches i = n, and k wraps to 0, so the trace closes
            // onto the first tooth.
            int k = i % n;
            double x = spline.sampleX(k), z = spline.sampleZ(k);
            if ((x - cam.x) * (x - cam.x) + (z - cam.z) * (z - cam.z) > far) {
                // A sample beyond 80 blocks breaks the trace, so no segment jumps across the gap
                // it leaves.
                px = Float.NaN;
                continue;
            }
            // For example, a curvature of 0.1 gives a 1.2-block tooth, while 0.5 would give 6 and
            // is clamped to 3. The sign sets which side of the line the tooth falls on.
            double offset = Math.max(-COMB_MAX, Math.min(COMB_MAX, spline.curvature(k) * COMB_SCALE));
            // The tangent (tx, tz) turned a quarter-turn in the ground plane gives the normal (tz,
            // −tx).
            double nx = spline.tangentZ(k), nz = -spline.tangentX(k);
            float y = (float) spline.sampleY(k) + LIFT + 0.05f;
            float tipX = (float) (x + nx * offset);
            float tipZ = (float) (z + nz * offset);
            // Teeth shorter than 0.02 are not drawn, but their tips still join the trace, so
            // straight stretches still show a line.
            if (Math.abs(offset) > 0.02) {
                quadLine(buf, mat, (float) x, y, (float) z, tipX, y, tipZ, 0, 0, 0.035f, tick);
            }
            if (!Float.isNaN(px)) {
                quadLine(buf, mat, px, py, pz, tipX, y, tipZ, 0, 0, 0.05f, trace);
            }
            px = tipX; py = y; pz = tipZ;
        }
    }

    /** In link mode, a sagging thread in the link mode's colour from the
     * staff to the vehicle being linked, or to the link point. */
    private static void drawThread(VertexConsumer buf, Matrix4f mat, Player player, float partial) {
        // The target is the stored link point, replaced by the linked vehicle's interpolated
        // position plus 1.2 when that vehicle has a current state. With neither there is nothing
        // to draw.
        if (StaffInput.mode() != StaffMode.LINK || StaffInput.linkVehicle() == null) return;
        Vec3 to = StaffInput.linkAt();
        // Follow the vehicle when its position is known.
        PathwayClientCache.Vehicle vehicle = PathwayClientCache.vehicle(StaffInput.linkVehicle());
        if (vehicle != null && vehicle.now != null) {
            double[] p = vehicle.at(PathwayClientCache.clientTime() + partial);
            to = new Vec3(p[0], p[1] + 1.2, p[2]);
        }
        if (to == null) return;
        // Starts ahead of the eye, to the side and a little below.
        Vec3 eye = player.getEyePosition(partial)
                .add(player.getViewVector(partial).scale(0.6))
                .add(new Vec3(-player.getViewVector(partial).z, 0,
                        player.getViewVector(partial).x).normalize().scale(0.35))
                .add(0, -0.25, 0);
        int colour = 0xE0000000 | (StaffMode.LINK.colour & 0xFFFFFF);
        int segs = 24;
        Vec3 prev = eye;
        // The sag is 6% of the distance, capped at 3. A 20-block thread sags 1.2 at its middle,
        // and from 50 blocks on it sags the full 3.
        double sag = Math.min(3, eye.distanceTo(to) * 0.06);
        for (int i = 1; i <= segs; i++) {
            double t = (double) i / segs;
            // sin(πt) is 0 at both ends and 1 at t = 0.5, so the ends stay fixed and the lowest
            // point is at the middle.
            Vec3 q = eye.lerp(to, t).add(0, -Math.sin(Math.PI * t) * sag, 0);
            beam(buf, mat, prev, q, 0.035f, colour);
            prev = q;
        }
    }

    /** A square beam from a to b with the given half-size. */
    static void beam(VertexConsumer buf, Matrix4f mat, Vec3 a, Vec3 b, float half, int colour) {
        Vec3 axis = b.subtract(a);
        if (axis.lengthSqr() < 1e-8) return;
        Vec3 dir = axis.normalize();
        // When the beam is nearly vertical, crossing it with world up would give almost zero, so
        // the x axis is used as the reference instead.
        Vec3 world = Math.abs(dir.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        // w and h are two perpendicular axes across the beam, each of length half, which give the
        // four corner offsets.
        Vec3 w = dir.cross(world).normalize().scale(half);
        Vec3 h = dir.cross(w).normalize().scale(half);
        Vec3[] c = {w.add(h), w.subtract(h), w.scale(-1).subtract(h), w.scale(-1).add(h)};
        // Only the four long sides are drawn; the ends are left open.
        for (int i = 0; i < 4; i++) {
            Vec3 c1 = c[i], c2 = c[(i + 1) % 4];
            buf.addVertex(mat, (float) (a.x + c1.x), (float) (a.y + c1.y), (float) (a.z + c1.z)).setColor(colour);
            buf.addVertex(mat, (float) (b.x + c1.x), (float) (b.y + c1.y), (float) (b.z + c1.z)).setColor(colour);
            buf.addVertex(mat, (float) (b.x + c2.x), (float) (b.y + c2.y), (float) (b.z + c2.z)).setColor(colour);
            buf.addVertex(mat, (float) (a.x + c2.x), (float) (a.y + c2.y), (float) (a.z + c2.z)).setColor(colour);
        }
    }

    /**
     * Board width, height and thickness in blocks, and the height of the sign post, which is also
     * the board's top edge.
     */
    static final float SIGN_W = 1.8f;
    static final float SIGN_H = 0.8f;
    static final float SIGN_T = 0.08f;
    static final float SIGN_TOP = 2.75f;
    /**
     * COMB_SCALE turns curvature into tooth length in blocks, and COMB_MAX caps the tooth length
     * either way.
     */
    static final double COMB_SCALE = 12.0;
    static final double COMB_MAX = 3.0;

    /** Where a stop's sign stands for arc position {@code s}: {x, z, board
     * centre y, tangent x, tangent z, ground y}.  It sits beside the road,
     * past the bay's half-width. */
    static double[] signAt(PathwayClientCache.Entry entry, double s) {
        PathSpline spline = entry.spline();
        double[] tangent = spline.tangent(s);
        // The sign stands 1.2 blocks past the bay half-width: with the default half-width of 1.5
        // it is 2.7 blocks from the centre line.
        double side = bayOf(entry)[2] + 1.2;
        double cx = spline.x(s) - tangent[1] * side;
        double cz = spline.z(s) + tangent[0] * side;
        // The board centre is SIGN_TOP − SIGN_H/2 = 2.35 above the ground, so the board's top edge
        // meets the post top at 2.75.
        double cy = spline.y(s) + SIGN_TOP - SIGN_H * 0.5;
        return new double[]{cx, cz, cy, tangent[0], tangent[1], spline.y(s)};
    }

    /** A signpost beside a named stop: a post from the ground and a board
     * facing across the road. */
    private static void signpost(VertexConsumer buf, Matrix4f mat, PathwayClientCache.Entry entry,
                                 double s, int colour, boolean near) {
        double[] sign = signAt(entry, s);
        double cx = sign[0], cz = sign[1], gy = sign[5];

        // The post lightens when the stop is hovered.
        int wood = near ? 0xFFD8C090 : 0xFF6E5436;
        box(buf, mat, cx - 0.07, gy, cz - 0.07, cx + 0.07, gy + SIGN_TOP, cz + 0.07,
                wood, darken(wood, 0.15f));

        double dx = sign[3], dz = sign[4];
        // The board's width runs along the road tangent and its thickness across it, so its two
        // faces look up and down the cross-road normal.
        double nx = -dz, nz = dx;                    // across the road: the text faces
        double cyb = sign[2];

        // Board: a frame in the line's colour around a dark panel.
        orientedBox(buf, mat, cx, cyb, cz, dx, dz, nx, nz, SIGN_W + 0.12f, SIGN_H + 0.12f,
                SIGN_T, colour);
        // The panel is slightly thicker than the 0.08 frame and slightly smaller in width and
        // height. Its dark faces therefore sit just in front of the frame on both sides, leaving a
        // coloured border.
        orientedBox(buf, mat, cx, cyb, cz, dx, dz, nx, nz, SIGN_W, SIGN_H, 0.099999994f,
                0xFF22262B);
    }

    /** A box rotated in the ground plane: {@code (ax, az)} along its width,
     * {@code (bx, bz)} across its thickness, world Y up. */
    private static void orientedBox(VertexConsumer buf, Matrix4f mat, double cx, double cy, double cz,
                                    double ax, double az, double bx, double bz,
                                    float w, float h, float t, int colour) {
        // w, h and t are full sizes and are halved here. The two ground-plane axes scale them by
        // their lengths, so w and t are in blocks only when the axes are unit length.
        double hw = w / 2.0, hh = h / 2.0, ht = t / 2.0;
        float[][] corner = new float[8][3];
        int k = 0;
        for (int a = -1; a <= 1; a += 2)
            for (int up = -1; up <= 1; up += 2)
                for (int b = -1; b <= 1; b += 2) {
                    // The loops run a, then up, then b, so corner k has a in bit 4, up in bit 2
                    // and b in bit 1, as the face comments below rely on.
                    corner[k][0] = (float) (cx + ax * hw * a + bx * ht * b);
                    corner[k][1] = (float) (cy + hh * up);
                    corner[k][2] = (float) (cz + az * hw * a + bz * ht * b);
                    k++;
                }
        int side = darken(colour, 0.25f);
        // Corner index bits: 4 = +a, 2 = +up, 1 = +b.
        quad(buf, mat, corner[0], corner[4], corner[6], corner[2], colour);   // -b face
        quad(buf, mat, corner[1], corner[3], corner[7], corner[5], colour);   // +b face
        quad(buf, mat, corner[2], corner[6], corner[7], corner[3], side);     // top (+up)
        quad(buf, mat, corner[0], corner[1], corner[5], corner[4], darken(colour, 0.4f)); // bottom
        quad(buf, mat, corner[0], corner[2], corner[3], corner[1], side);     // -a end
        quad(buf, mat, corner[4], corner[5], corner[7], corner[6], side);     // +a end
    }

    /**
     * Same as the other quad, with each corner given as an {x, y, z} array.
     */
    private static void quad(VertexConsumer buf, Matrix4f mat, float[] p, float[] q, float[] r,
                             float[] s, int colour) {
        buf.addVertex(mat, p[0], p[1], p[2]).setColor(colour);
        buf.addVertex(mat, q[0], q[1], q[2]).setColor(colour);
        buf.addVertex(mat, r[0], r[1], r[2]).setColor(colour);
        buf.addVertex(mat, s[0], s[1], s[2]).setColor(colour);
    }

    // ------------------------------------------------------------- text

    /** Text on both faces of each named stop's sign within {@link #SIGN_RANGE}:
     * the stop name and, when a vehicle is heading there, its status. */
    private static void drawSigns(Minecraft mc, PoseStack pose, MultiBufferSource buffers, Level level,
                                  int rideFloor, Vec3 cam) {
        Font font = mc.font;
        // The range is checked from the sign's position, not the node's, since the sign stands off
        // to the side of the road.
        double far = SIGN_RANGE * SIGN_RANGE;
        for (PathwayClientCache.Entry entry : PathwayClientCache.all()) {
            Pathway pathway = entry.pathway;
            PathSpline spline = entry.spline();
            for (int i = 0; i < pathway.nodes().size() && i < spline.nodeCount(); i++) {
                PathNode node = pathway.nodes().get(i);
                if (!node.isStop() || node.name().isEmpty()) continue;
                double[] sign = signAt(entry, spline.nodeS(i));
                if ((sign[0] - cam.x) * (sign[0] - cam.x) + (sign[1] - cam.z) * (sign[1] - cam.z) > far) continue;
                String status = "";
                float progress = -1f;
                for (PathwayClientCache.Vehicle v : PathwayClientCache.vehiclesOn(pathway.id())) {
                    // Only vehicles whose next stop is this node count toward the status.
                    if (v.now == null || v.now.nextStop() != node.id()) continue;
                    // A vehicle waiting here wins; otherwise the first one due.
                    if (RouteRunner.State.byOrdinal(v.now.state()) == RouteRunner.State.WAITING) {
                        status = Component.translatable("create_stats.surveyor.sign.waiting",
                                v.now.name()).getString();
                        progress = v.now.waitFraction();
                        break;
                    }
                    // A due line is kept from the first vehicle in list order with a known ETA,
                    // which is not necessarily the one due soonest.
                    if (v.now.eta() >= 0f && status.isEmpty()) {
                        status = Component.translatable("create_stats.surveyor.sign.due",
                                v.now.name(), RouteWords.seconds(Math.round(v.now.eta()))).getString();
                    }
                }
                // Signs use a floor of 0, so their text takes the sampled light unchanged. The
                // sample is taken at the height of the board top.
                int light = light(level, sign[0], sign[5] + SIGN_TOP, sign[1], 0);
                // face −1 and +1 draw the same text on opposite sides of the board, each facing
                // out along its own normal.
                for (int face = -1; face <= 1; face += 2) {
                    signFace(pose, buffers, font, sign, face, node.name(), status, progress, light);
                }
            }
        }
    }

    /** One face of a sign: the name, the status line below it, and a progress
     * bar when {@code progress} is not negative. */
    private static void signFace(PoseStack pose, MultiBufferSource buffers, Font font, double[] sign,
                                 int face, String name, String status, float progress, int light) {
        double dx = sign[3];
        // (nx, nz) is the cross-road normal, flipped by face. The text x axis (ax, az) is that
        // normal turned a quarter-turn, so text on each face reads left to right.
        float nx = (float) (-sign[4] * face);
        float nz = (float) (dx * face);
        float ax = nz;
        float az = -nx;
        // Pushes the text 0.06 out along the normal, which is just past the panel's half-thickness
        // of about 0.05.
        double out = 0.06f;
        pose.pushPose();
        pose.translate(sign[0] + nx * out, sign[2], sign[1] + nz * out);
        // JOML takes this constructor column by column, so local x maps to (ax, 0, az), local y to
        // world up and local z to the normal.
        pose.mulPose(new Matrix4f(ax, 0.0F, az, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, nx, 0.0F, nz, 0.0F,
                0.0F, 0.0F, 0.0F, 1.0F));
        float maxWidth = 1.64f;
        int nameWidth = Math.max(1, font.width(name));
        // Text shrinks to fit 1.64 blocks of width and never grows beyond 0.03 per font unit. A
        // 100-unit name gets 0.0164, while a 40-unit name is capped at 0.03.
        float nameScale = Math.min(0.03f, maxWidth / nameWidth);
        pose.pushPose();
        // With a status line below it, the name is raised 0.13 to make room.
        pose.translate(0.0, status.isEmpty() ? 0.0 : 0.13, 0.0);
        // The negative y scale flips the font's downward y axis to point up.
        pose.scale(nameScale, -nameScale, nameScale);
        font.drawInBatch(name, -nameWidth / 2.0f, -4.0f, 0xFFF2F2EE, false, pose.last().pose(), buffers,
                Font.DisplayMode.POLYGON_OFFSET, 0, light);
        pose.popPose();
        if (!status.isEmpty()) {
            float statusScale = Math.min(0.016f, maxWidth / Math.max(1, font.width(status)));
            pose.pushPose();
            pose.translate(0.0, -0.12, 0.0);
            pose.scale(statusScale, -statusScale, statusScale);
            font.drawInBatch(status, -font.width(status) / 2.0f, -4.0f,
                    progress >= 0f ? 0xFF7FE07F : 0xFFBFC6CC, false,
                    pose.last().pose(), buffers, Font.DisplayMode.POLYGON_OFFSET, 0, light);
            pose.popPose();
            if (progress >= 0f) {
                VertexConsumer things = buffers.getBuffer(SurveyorRenderTypes.THINGS);
                Matrix4f mat = pose.last().pose();
                float width = maxWidth;
                float y0 = -0.3f;
                float y1 = -0.24f;
                // The bar lies 0.005 in front of the text plane, and its green fill 0.002 further
                // out so the two layers do not fight over depth.
                float z = 0.005f;
                LIT.on(things, light);
                quadXY(LIT, mat, -width / 2f, y0, width / 2f, y1, z, 0xFF0E1012);
                // The fill is clamped to [0,1] of the width: a progress of 0.25 fills the left
                // quarter.
                quadXY(LIT, mat, -width / 2f, y0, -width / 2f + width * Math.max(0f, Math.min(1f, progress)),
                        y1, z + 0.002f, 0xFF55C455);
            }
        }
        pose.popPose();
    }

    /**
     * A flat rectangle in the current pose's x–y plane at depth z.
     */
    private static void quadXY(VertexConsumer buf, Matrix4f mat, float x0, float y0, float x1, float y1,
                               float z, int colour) {
        buf.addVertex(mat, x0, y0, z).setColor(colour);
        buf.addVertex(mat, x1, y0, z).setColor(colour);
        buf.addVertex(mat, x1, y1, z).setColor(colour);
        buf.addVertex(mat, x0, y1, z).setColor(colour);
    }

    /** The info tag: a few lines floating at the subject. */
    private static void drawTag(Minecraft mc, PoseStack pose, MultiBufferSource buffers,
                                Camera camera, StaffPicking.Pick hover) {
        List<String> lines = new ArrayList<>();
        Vec3 anchor = null;

        if (hover.kind() == StaffPicking.Kind.NODE) {
            PathwayClientCache.Entry entry = PathwayClientCache.get(hover.pathway());
            PathNode node = entry == null ? null : entry.pathway.node(hover.nodeId());
            if (node == null) return;
            Pathway pathway = entry.pathway;
            // The first line is the node's label, then its number in brackets when it is named,
            // then the pathway's name.
            String stamp = pathway.label(node.id())
                    + (node.name().isEmpty() ? "" : " (N" + pathway.numberOf(node.id()) + ")")
                    + "  " + pathway.name();
            lines.add(stamp);
            // Speed limit (or cruise speed) and the corner type.
            lines.add((node.speedLimit() > 0 ? fmt(node.speedLimit()) + " b/s" : "cruise " + fmt(pathway.cruise()) + " b/s")
                    + "  " + Component.translatable("create_stats.surveyor.corner." + node.corner().key).getString());
            if (node.isStop()) {
                lines.add(RouteText.rules(node.stop()));
            }
            if (StaffInput.mode() == StaffMode.EDIT) {
                lines.add(Component.translatable("create_stats.surveyor.tag_edit_hint").getString());
            }
            // The tag floats higher over a stop (2.9) than over other nodes (1.7), clearing the
            // post.
            anchor = new Vec3(node.x(), node.y() + (node.isStop() ? 2.9 : 1.7), node.z());
        } else if (hover.kind() == StaffPicking.Kind.SEGMENT) {
            PathwayClientCache.Entry entry = PathwayClientCache.get(hover.pathway());
            if (entry == null) return;
            PathwayChecks.Result checks = entry.lastChecks();
            String worstWhy = null;
            SegmentCheck.Level worstLevel = SegmentCheck.Level.FINE;
            if (checks != null) for (SegmentCheck.Finding f : checks.findings()) {
                // A finding counts when the hovered arc position lies within half a block of its
                // range. Using >= means a later finding of the same level replaces an earlier one.
                if (hover.s() >= f.from() - 0.5 && hover.s() <= f.to() + 0.5
                        && f.level().ordinal() >= worstLevel.ordinal()) {
                    worstLevel = f.level();
                    worstWhy = f.why();
                }
            }
            lines.add(entry.pathway.name() + "  " + fmt(entry.plan().at(hover.s())) + " b/s planned");
            if (worstWhy != null) {
                // Only RED reads as "Cannot drive"; every other level found reads as "Take care".
                lines.add((worstLevel == SegmentCheck.Level.RED ? "Cannot drive: " : "Take care: ") + worstWhy);
            }
            anchor = hover.point().add(0, 1.0, 0);
        } else if (hover.kind() == StaffPicking.Kind.HANDLE) {
            lines.add(Component.translatable("create_stats.surveyor.handle_hint").getString());
            anchor = hover.point().add(0, 0.8, 0);
        }
        if (anchor == null || lines.isEmpty()) return;

        billboard(mc, pose, buffers, camera, anchor, lines, 0xFFFFFFFF, 0xA0000000,
                Font.DisplayMode.NORMAL);
    }

    /** Vehicle cards: in watch mode for every vehicle within 128 blocks, and
     * always for the pinned one, from any distance. */
    private static void drawCards(Minecraft mc, PoseStack pose, MultiBufferSource buffers,
                                  Camera camera, float partial) {
        Vec3 cam = camera.getPosition();
        for (PathwayClientCache.Vehicle vehicle : PathwayClientCache.vehicles()) {
            if (vehicle.now == null) continue;
            // Only a vehicle pinned by its console is the subject. A null pin matches nothing, so
            // outside watch mode nothing is drawn.
            boolean subject = vehicle.now.console().equals(StaffInput.pinned());
            if (StaffInput.mode() != StaffMode.WATCH && !subject) continue;
            double[] p = vehicle.at(PathwayClientCache.clientTime() + partial);
            double dist = Math.sqrt((p[0] - cam.x) * (p[0] - cam.x) + (p[2] - cam.z) * (p[2] - cam.z));
            // Other vehicles must be within 128 blocks horizontally; the pinned vehicle has no
            // limit.
            if (dist > 128 && !subject) continue;
            List<String> card = RouteText.card(vehicle.now);
            // The card floats 3.2 above the vehicle and is drawn see-through, so blocks in front
            // of it do not hide it. The pinned card is tinted yellow.
            billboard(mc, pose, buffers, camera, new Vec3(p[0], p[1] + 3.2, p[2]),
                    card, subject ? 0xFFFFFF80 : 0xFFFFFFFF, 0xB0101418, Font.DisplayMode.SEE_THROUGH);
        }
    }

    /** Stacked lines, always facing the camera and scaling with distance so
     * they stay legible without swamping up close. */
    static void billboard(Minecraft mc, PoseStack pose, MultiBufferSource buffers, Camera camera,
                          Vec3 at, List<String> lines, int colour, int background,
                          Font.DisplayMode mode) {
        Font font = mc.font;
        double distance = at.distanceTo(camera.getPosition());
        // Scale is fixed at 0.025 within 12 blocks and then grows in line with distance, doubling
        // to 0.05 at 24. Beyond 12 blocks the text therefore keeps a constant size on screen.
        float scale = (float) (0.025 * Math.max(1.0, distance / 12.0));
        pose.pushPose();
        pose.translate(at.x, at.y, at.z);
        pose.mulPose(camera.rotation());
        pose.scale(scale, -scale, scale);
        Matrix4f mat = pose.last().pose();
        // Lines are 10 units apart, and the block starts at −10 times the line count, so after the
        // y flip the last line ends at the anchor and the text stacks upward.
        int y = -lines.size() * 10;
        for (String line : lines) {
            float x = -font.width(line) / 2f;
            // 0xF000F0 is full block and sky light, so billboards are never shaded by the world.
            font.drawInBatch(line, x, y, colour, false, mat, buffers, mode, background, 0xF000F0);
            y += 10;
        }
        pose.popPose();
    }

    // -------------------------------------------------------- colours

    static String fmt(double v) {
        // Values within 0.05 of a whole number print as that integer, others with one decimal:
        // 2.96 gives "3" and 2.5 gives "2.5". Locale.ROOT keeps the decimal point a dot whatever
        // the player's locale.
        return Math.abs(v - Math.rint(v)) < 0.05
                ? String.valueOf((long) Math.rint(v))
                : String.format(Locale.ROOT, "%.1f", v);
    }

    static int lighten(int c, float f) {
        // Each colour channel moves the fraction f toward 255, and alpha is kept: 0x80 with f =
        // 0.4 becomes 128 + (int)(127 × 0.4) = 178.
        int a = c >> 16 & 0xFF, g = c >> 8 & 0xFF, b = c & 0xFF;
        return (c & 0xFF000000) | ((a + (int) ((255 - a) * f)) << 16)
                | ((g + (int) ((255 - g) * f)) << 8) | (b + (int) ((255 - b) * f));
    }

    static int darken(int c, float f) {
        int a = c >> 16 & 0xFF, g = c >> 8 & 0xFF, b = c & 0xFF;
        // Each colour channel is scaled by 1 − f, truncating, and alpha is kept: 200 with f = 0.3
        // becomes 140.
        return (c & 0xFF000000) | ((int) (a * (1 - f)) << 16) | ((int) (g * (1 - f)) << 8) | (int) (b * (1 - f));
    }

    /** Colour for a speed against a limit, ramping from red at 1.25 b/s to
     * green at the limit. */
    static int speedColour(double speed, double limit) {
        // t runs from 0 at 1.25 b/s to 1 at the limit, and the span is kept at 0.5 or more. With a
        // limit of 8, a speed of 4.625 gives t = 0.5, so red is 167 and green 155, with blue
        // always 0x46.
        double t = Math.max(0, Math.min(1,
                (speed - 1.25) / Math.max(0.5, limit - 1.25)));
        int red = (int) (255.0 * (1 - t) + 80.0 * t);
        int green = (int) (80.0 * (1 - t) + 230.0 * t);
        return 0xFF000000 | (red << 16) | (green << 8) | 0x46;
    }

    /**
     * The translation key is built from the state's key, so each state word comes from the
     * language files.
     */
    static String stateWord(int state) { return Component.translatable("create_stats.surveyor.state." + RouteRunner.State.byOrdinal(state).key).getString(); }

    private static void unused(RouteTrack track) {}
}
