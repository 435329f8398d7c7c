/*
 * Draws the powered rail networks as camera-relative quads after entities on each client frame,
 * lighting each quad from a block position it names. Each frame, refresh rebuilds the per-graph
 * meshes when the rail revision or dimension changes, carrying over unchanged edges. Then keepNear
 * queues edges near the camera's chunk and meshes a shared budget of them through meshEdge.
 * meshEdge splits each edge's quads into per-column buckets, and draw renders the columns within
 * the render radius. The static MESHES map and the built markers live until logout clears them.
 */
package com.alsator.powertrack.client;

import com.alsator.powertrack.FeederPoint;
import com.alsator.powertrack.GraphRail;
import com.alsator.powertrack.core.RailLayout;
import com.alsator.powertrack.core.RailMesher;
import com.alsator.powertrack.core.SectionGraph;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Draws powered rails after entities.
 * <p>
 * Geometry is built per edge of each rail graph, split into chunk-column
 * buckets, meshed lazily around the camera a few edges per frame, and given
 * back once it falls far enough outside the render distance.
 */
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT)
public final class PowerRailRenderer {

    private PowerRailRenderer() { }

    /**
     * Looked up in the block atlas on every frame, so the texture has to be stitched into that
     * atlas.
     */
    public static final ResourceLocation RAIL_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("create_stats", "block/power_track/rail_parts");

    /** Edges meshed per frame, shared across all meshes. */
    private static final int EDGES_PER_FRAME = 24;

    /** Chunks of slack past the render distance before an edge's geometry is given back. */
    private static final int KEEP_MARGIN = 3;

    /** One column's quads of an edge, relative to the bucket origin, with their world bounds. */
    private record Bucket(double ox, double oy, double oz, List<RailMesher.Quad> quads, AABB box) { }

    /** One rail graph's geometry: bucketed by chunk column, and indexed by edge so it can be given back. */
    private static final class Mesh {
        /**
         * Compared with the rail's fingerprint in refresh; a match lets the whole mesh be reused
         * as is.
         */
        final int fingerprint;
        final ResourceKey<Level> dimension;
        final RailLayout layout;
        final List<RailMesher.Tap> taps;
        /**
         * One entry per layout shape, indexed like the shapes, read as {minX, minZ, maxX, maxZ}:
         * keepNear pairs entries 0 and 2 with x and entries 1 and 3 with z.
         */
        final double[][] bounds;
        /** Edge{@code ->} the buckets it put into {@code buckets}, so they can be taken back. */
        final Map<Integer, List<Bucket>> byEdge = new HashMap<>();
        /**
         * Column key from chunkKey to the buckets of every meshed edge in that column; this is the
         * map drawing reads, and letGo drops a key once its list is empty.
         */
        final Map<Long, List<Bucket>> buckets = new HashMap<>();
        /**
         * Edge indices waiting to be meshed, nearest first; queued mirrors it so an edge is never
         * added twice.
         */
        final ArrayDeque<Integer> queue = new ArrayDeque<>();
        final Set<Integer> queued = new HashSet<>();
        /** The chunk and radius the queue and letting go were last run around. */
        long aroundChunk = Long.MIN_VALUE;
        /**
         * Starts at sentinels that no real chunk key or radius equals, so a new mesh always runs
         * its first scan.
         */
        int aroundRadius = -1;

        Mesh(int fingerprint, ResourceKey<Level> dimension, RailLayout layout, List<RailMesher.Tap> taps) {
            this.fingerprint = fingerprint;
            this.dimension = dimension;
            this.layout = layout;
            this.taps = taps;
            List<RailLayout.Shape> shapes = layout.shapes();
            bounds = new double[shapes.size()][];
            for (int i = 0; i < shapes.size(); i++) {
                bounds[i] = shapes.get(i).bounds();
            }
        }
    }

    private static final Map<UUID, Mesh> MESHES = new HashMap<>();
    /** The rail revision the meshes were built from, and the dimension they were built for. */
    private static long builtAt = -1;
    private static ResourceKey<Level> builtFor;

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // Only the after-entities stage draws, so the rails are drawn once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;

        Minecraft minecraft = Minecraft.getInstance();
        Level level = minecraft.level;
        if (level == null) return;

        refresh(level);
        if (MESHES.isEmpty()) return;

        Vec3 cam = event.getCamera().getPosition();
        Frustum frustum = event.getFrustum();
        // Never below 2 chunks. This is the same radius that keepNear uses for queueing and
        // letting go.
        int radius = Math.max(2, minecraft.options.getEffectiveRenderDistance());
        // Floor before the shift so negative coordinates land in the right chunk: x = -0.5 floors
        // to -1, and -1 >> 4 gives chunk -1, not 0.
        int centreX = (int) Math.floor(cam.x) >> 4;
        int centreZ = (int) Math.floor(cam.z) >> 4;

        TextureAtlasSprite sprite = minecraft.getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(RAIL_TEXTURE);
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource bufferSource = minecraft.renderBuffers().bufferSource();
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.cutoutMipped());

        /* Light looked up once per block per frame. */
        Map<Long, Integer> lights = new HashMap<>();
        BlockPos.MutableBlockPos lightPos = new BlockPos.MutableBlockPos();

        // The number of columns in the square around the camera: radius 8 gives 17 × 17 = 289.
        int ringBuckets = (2 * radius + 1) * (2 * radius + 1);
        int budget = EDGES_PER_FRAME;
        for (Mesh mesh : MESHES.values()) {
            if (mesh.dimension != level.dimension()) continue;
            // keepNear never returns more than it was given, so the budget stays at or above zero.
            // Once it is used up, later meshes only draw what they already have.
            budget -= keepNear(mesh, centreX, centreZ, radius, budget);
            /* Walk whichever is smaller: the mesh's columns or the ring of
               columns around the camera. */
            if (mesh.buckets.size() <= ringBuckets) {
                for (Map.Entry<Long, List<Bucket>> entry : mesh.buckets.entrySet()) {
                    // Unpacks chunkKey: an arithmetic shift restores a negative x, and the int
                    // cast keeps the low 32 bits as z.
                    int cx = (int) (entry.getKey() >> 32), cz = (int) (long) entry.getKey();
                    if (Math.abs(cx - centreX) > radius || Math.abs(cz - centreZ) > radius) continue;
                    /* Columns whose chunk isn't loaded are not drawn. */
                    if (!level.hasChunk(cx, cz)) continue;
                    draw(entry.getValue(), poseStack, consumer, cam, frustum, sprite, level, lights, lightPos);
                }
            } else for (int cx = centreX - radius; cx <= centreX + radius; cx++)
                for (int cz = centreZ - radius; cz <= centreZ + radius; cz++) {
                    List<Bucket> buckets = mesh.buckets.get(chunkKey(cx, cz));
                    if (buckets == null || !level.hasChunk(cx, cz)) continue;
                    draw(buckets, poseStack, consumer, cam, frustum, sprite, level, lights, lightPos);
                }
        }

        // Flushes only the cutout-mipped buffer that every quad of this renderer was written into.
        bufferSource.endBatch(RenderType.cutoutMipped());
    }

    private static void draw(List<Bucket> buckets, PoseStack poseStack, VertexConsumer consumer, Vec3 cam,
                             Frustum frustum, TextureAtlasSprite sprite, Level level,
                             Map<Long, Integer> lights, BlockPos.MutableBlockPos lightPos) {
        for (Bucket bucket : buckets) {
            // With no frustum, every bucket is drawn. The box is in world coordinates, so it is
            // tested before any translation.
            if (frustum != null && !frustum.isVisible(bucket.box())) continue;
            poseStack.pushPose();
            // Bucket vertices are relative to the bucket origin, so this translation places them
            // relative to the camera. It keeps the float coordinates small however far the rails
            // are from world zero.
            poseStack.translate(bucket.ox() - cam.x, bucket.oy() - cam.y, bucket.oz() - cam.z);
            PoseStack.Pose pose = poseStack.last();
            for (RailMesher.Quad quad : bucket.quads()) {
                long key = BlockPos.asLong(quad.lightX(), quad.lightY(), quad.lightZ());
                Integer light = lights.get(key);
                if (light == null) {
                    // Looked up once per block position per frame; quads that share a light
                    // position reuse the cached packed value.
                    light = LevelRenderer.getLightColor(level, lightPos.set(quad.lightX(), quad.lightY(), quad.lightZ()));
                    lights.put(key, light);
                }
                emit(consumer, pose, quad, sprite, light);
            }
            poseStack.popPose();
        }
    }

    /**
     * Shaded by normal like a block: up faces full, down faces half, east/west
     * and north/south sides in between.
     */
    public static void emit(VertexConsumer consumer, PoseStack.Pose pose, RailMesher.Quad quad,
                            TextureAtlasSprite sprite, int packedLight) {
        // Squared normal components weight the side factors, and min caps the sum at 1. A (1,0,0)
        // normal gives 0.6, (0,0,1) gives 0.8, up gives 1.0 and down gives 0.5. A unit normal
        // (0.707, 0.707, 0) gives 0.5·0.6 + 0.5·1.0 = 0.8.
        float shade = Math.min(1.0F, quad.nx() * quad.nx() * 0.6F
                + quad.nz() * quad.nz() * 0.8F
                + quad.ny() * quad.ny() * (quad.ny() > 0 ? 1.0F : 0.5F));
        // Greyscale tint: a shade of 0.6 gives round(153.0) = 153 on each channel.
        int c = Math.round(255.0F * shade);

        float[] uv = quad.uv();
        // The quad's uv values are divided by 16 before being mapped into the sprite's region of
        // the atlas.
        float u0 = sprite.getU(uv[0] / 16.0F);
        float v0 = sprite.getV(uv[1] / 16.0F);
        float u1 = sprite.getU(uv[2] / 16.0F);
        float v1 = sprite.getV(uv[3] / 16.0F);
        /* Texture coordinates for the four corners, in vertex order. */
        float[][] corners = {{u0, v1}, {u1, v1}, {u1, v0}, {u0, v0}};

        float[] xyz = quad.xyz();
        for (int i = 0; i < 4; i++) {
            consumer.addVertex(pose, xyz[3 * i], xyz[3 * i + 1], xyz[3 * i + 2])
                    .setColor(c, c, c, 255)
                    .setUv(corners[i][0], corners[i][1])
                    .setLight(packedLight)
                    .setNormal(pose, quad.nx(), quad.ny(), quad.nz());
        }
    }

    /**
     * Rebuilds the mesh set when the rail revision or dimension changes. Meshes
     * whose fingerprint is unchanged are kept; changed ones are rebuilt, carrying
     * over the edges that did not change.
     */
    private static void refresh(Level level) {
        // A frame with the same revision in the same dimension returns straight away, so the
        // rebuild below runs only on a change.
        if (builtAt == ClientRail.revision() && builtFor == level.dimension()) return;
        builtAt = ClientRail.revision();
        builtFor = level.dimension();

        Map<UUID, Mesh> kept = new HashMap<>();
        for (GraphRail rail : ClientRail.rails()) {
            // Unpowered graphs are not put into kept, so their meshes are dropped when MESHES is
            // replaced below.
            if (!rail.hasPower()) continue;
            Mesh mesh = MESHES.get(rail.graphId);
            if (mesh != null && mesh.fingerprint == rail.fingerprint && mesh.dimension == level.dimension()) {
                kept.put(rail.graphId, mesh);
                continue;
            }
            RailLayout layout = rail.layout(level.dimension());
            // A new mesh starts with nothing meshed; keepNear fills it in around the camera over
            // the next frames.
            Mesh fresh = new Mesh(rail.fingerprint, level.dimension(), layout, taps(rail, layout, level));
            // Edges carried over are already in byEdge, so keepNear skips them when it scans.
            if (mesh != null && mesh.dimension == level.dimension()) carryOver(mesh, fresh);
            kept.put(rail.graphId, fresh);
        }
        // Replaced wholesale: graphs no longer in ClientRail.rails() disappear along with their
        // geometry.
        MESHES.clear();
        MESHES.putAll(kept);
    }

    /**
     * Moves the buckets of edges whose shape, rail pieces and taps did not
     * change from the old mesh into the new one.
     */
    private static void carryOver(Mesh old, Mesh fresh) {
        Map<Long, Integer> freshEdges = new HashMap<>();
        List<RailLayout.Shape> freshShapes = fresh.layout.shapes();
        for (int i = 0; i < freshShapes.size(); i++) {
            // Fresh edges are found by their endpoint pair, so an edge whose index changed between
            // layouts can still be matched.
            freshEdges.put(SectionGraph.key(freshShapes.get(i).lo(), freshShapes.get(i).hi()), i);
        }
        for (Map.Entry<Integer, List<Bucket>> entry : old.byEdge.entrySet()) {
            RailLayout.Shape shape = old.layout.shapes().get(entry.getKey());
            Integer edge = freshEdges.get(SectionGraph.key(shape.lo(), shape.hi()));
            if (edge == null) continue;
            RailLayout.Shape there = freshShapes.get(edge);
            if (!shape.sameLine(there)) continue;
            if (!RailMesher.sameRail(old.layout.sections().pieces(shape.lo(), shape.hi()),
                    fresh.layout.sections().pieces(there.lo(), there.hi()))) continue;
            // Taps are compared as ordered lists, so the same taps must appear in the same order
            // on both sides.
            if (!tapsOn(old.taps, shape).equals(tapsOn(fresh.taps, there))) continue;
            // The old bucket list object itself moves over. The old mesh is dropped by refresh, so
            // only the fresh mesh holds it.
            fresh.byEdge.put(edge, entry.getValue());
            for (Bucket bucket : entry.getValue()) {
                // A bucket's origin is its column's corner (cx × 16), so dividing by 16 and
                // flooring gives back exactly cx and cz.
                fresh.buckets.computeIfAbsent(chunkKey((int) Math.floor(bucket.ox() / 16.0),
                        (int) Math.floor(bucket.oz() / 16.0)), k -> new ArrayList<>()).add(bucket);
            }
        }
    }

    /** The taps landing on one shape. */
    private static List<RailMesher.Tap> tapsOn(List<RailMesher.Tap> taps, RailLayout.Shape in) {
        List<RailMesher.Tap> found = new ArrayList<>();
        for (RailMesher.Tap tap : taps) {
            // Matched on the stored lo/hi pair, which taps() takes from the shape it resolved.
            if (tap.lo() == in.lo() && tap.hi() == in.hi()) found.add(tap);
        }
        return found;
    }

    /**
     * When the camera chunk or radius changed, queues the unmeshed edges within
     * reach and lets go of meshed edges past the keep margin. Then meshes queued
     * edges up to the budget and returns how many were meshed.
     */
    private static int keepNear(Mesh mesh, int centreX, int centreZ, int radius, int budget) {
        // The full scan runs only when the camera chunk or radius changes; otherwise only the
        // queue is drained.
        long around = chunkKey(centreX, centreZ);
        if (around != mesh.aroundChunk || radius != mesh.aroundRadius) {
            mesh.aroundChunk = around;
            mesh.aroundRadius = radius;
            // Edges are queued within radius + 1 chunks but only let go past radius + KEEP_MARGIN.
            // With radius 8 that is 144 and 176 blocks, so an edge 150 blocks away is neither
            // meshed nor dropped and does not flicker.
            double want = (radius + 1) * 16.0;
            double keep = (radius + KEEP_MARGIN) * 16.0;
            double[] centre = {centreX * 16.0 + 8.0, centreZ * 16.0 + 8.0};
            List<double[]> queue = new ArrayList<>();
            for (int i = 0; i < mesh.bounds.length; i++) {
                double[] b = mesh.bounds[i];
                // The distance from the camera chunk's centre to the edge's box along x, or 0 when
                // the centre lies within the box's x span. dz is the same along z, and gap takes
                // the larger of the two.
                double dx = Math.max(0.0, Math.max(b[0] - centre[0], centre[0] - b[2]));
                double dz = Math.max(0.0, Math.max(b[1] - centre[1], centre[1] - b[3]));
                double gap = Math.max(dx, dz);
                // The edge index rides in the second slot as a double, beside its gap, so the list
                // can be sorted by distance.
                if (gap <= want && !mesh.byEdge.containsKey(i) && !mesh.queued.contains(i)) queue.add(new double[] {gap, i});
                else if (gap > keep && mesh.byEdge.containsKey(i)) letGo(mesh, i);
            }
            /* Nearest first. */
            queue.sort(Comparator.comparingDouble(e -> e[0]));
            for (double[] entry : queue) {
                mesh.queued.add((int) entry[1]);
                mesh.queue.add((int) entry[1]);
            }
        }
        int meshed = 0;
        while (meshed < budget && !mesh.queue.isEmpty()) {
            int edge = mesh.queue.poll();
            // Removed from queued as it leaves the queue, so a later scan can queue the edge
            // again.
            mesh.queued.remove(edge);
            /* Already meshed edges are skipped without using the budget. */
            if (mesh.byEdge.containsKey(edge)) continue;
            meshEdge(mesh, edge);
            meshed++;
        }
        return meshed;
    }

    private static void letGo(Mesh mesh, int edge) {
        // Edges without geometry do nothing, so calling this twice is harmless.
        List<Bucket> buckets = mesh.byEdge.remove(edge);
        if (buckets == null) return;
        for (Bucket bucket : buckets) {
            long column = chunkKey((int) Math.floor(bucket.ox() / 16.0), (int) Math.floor(bucket.oz() / 16.0));
            List<Bucket> list = mesh.buckets.get(column);
            if (list == null) continue;
            // Matched by identity, so only this edge's bucket is removed, even where another
            // bucket holds equal content.
            list.removeIf(b -> b == bucket);
            // Empty columns are removed so that buckets.size() counts only drawable columns when
            // onRender chooses which way to walk.
            if (list.isEmpty()) mesh.buckets.remove(column);
        }
    }

    /**
     * Meshes one edge and splits its quads into per-column buckets, so each
     * column can be let go of on its own.
     */
    private static void meshEdge(Mesh mesh, int edge) {
        RailLayout.Shape shape = mesh.layout.shapes().get(edge);
        List<Bucket> made = new ArrayList<>();
        List<SectionGraph.Piece> pieces = mesh.layout.sections().pieces(shape.lo(), shape.hi());
        // RailMesher returns vertices relative to this point, the start of the shape; every world
        // position below adds it back.
        double[] origin = shape.point(0.0);
        List<RailMesher.Quad> quads = RailMesher.meshEdge(shape, pieces, mesh.taps, origin);
        /* Each quad goes to the column its centre lies in. */
        Map<Long, List<RailMesher.Quad>> byColumn = new HashMap<>();
        for (RailMesher.Quad quad : quads) {
            float[] v = quad.xyz();
            // The quad's centroid decides its column: with origin x = 100 and a mean offset of 13,
            // x = 113 falls in chunk 113 >> 4 = 7. A quad crossing a column border therefore goes
            // whole into one bucket.
            double x = origin[0] + (v[0] + v[3] + v[6] + v[9]) / 4.0;
            double z = origin[2] + (v[2] + v[5] + v[8] + v[11]) / 4.0;
            byColumn.computeIfAbsent(chunkKey((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4),
                    k -> new ArrayList<>()).add(quad);
        }
        for (Map.Entry<Long, List<RailMesher.Quad>> entry : byColumn.entrySet()) {
            int cx = (int) (entry.getKey() >> 32), cz = (int) (long) entry.getKey();
            // Each column's vertices are re-based to the column's corner and to the block-floored
            // height of the edge origin; letGo and carryOver rebuild the column key from this
            // origin.
            double originX = cx * 16.0, originY = Math.floor(origin[1]) , originZ = cz * 16.0;
            List<RailMesher.Quad> relative = new ArrayList<>(entry.getValue().size());
            // Bounds start inverted, so the first vertex sets them.
            double lx = Double.MAX_VALUE, ly = lx, lz = lx;
            double hx = -lx, hy = -lx, hz = -lx;
            for (RailMesher.Quad quad : entry.getValue()) {
                float[] v = quad.xyz();
                float[] rv = new float[12];
                for (int i = 0; i < 4; i++) {
                    double x = origin[0] + v[3 * i], y = origin[1] + v[3 * i + 1], z = origin[2] + v[3 * i + 2];
                    rv[3 * i] = (float) (x - originX);
                    rv[3 * i + 1] = (float) (y - originY);
                    rv[3 * i + 2] = (float) (z - originZ);
                    lx = Math.min(lx, x);
                    ly = Math.min(ly, y);
                    lz = Math.min(lz, z);
                    hx = Math.max(hx, x);
                    hy = Math.max(hy, y);
                    hz = Math.max(hz, z);
                }
                relative.add(new RailMesher.Quad(rv, quad.nx(), quad.ny(), quad.nz(), quad.uv(),
                        quad.lightX(), quad.lightY(), quad.lightZ()));
            }
            Bucket bucket = new Bucket(originX, originY, originZ, relative,
                    new AABB(lx, ly, lz, hx, hy, hz).inflate(0.05));
            mesh.buckets.computeIfAbsent(entry.getKey(), k -> new ArrayList<>()).add(bucket);
            made.add(bucket);
        }
        mesh.byEdge.put(edge, made);
    }

    private static List<RailMesher.Tap> taps(GraphRail rail, RailLayout layout, Level level) {
        List<RailMesher.Tap> taps = new ArrayList<>();
        for (GraphRail.At at : rail.feeders(level.dimension())) {
            RailLayout.Shape shape = layout.shape(at.a(), at.b());
            BlockPos pos = ((FeederPoint) at.point()).blockEntityPos;
            // Feeders whose edge has no shape in this layout, or that have no block position, get
            // no tap.
            if (shape == null || pos == null) continue;
            // When a > b the feeder's position is measured from the other end, so it is flipped:
            // length 10 and position 3 give 7.
            double position = at.a() < at.b() ? at.position() : shape.length() - at.position();
            double[] point = shape.point(position);
            double[] tangent = shape.tangent(position);
            /* Which side of the tangent the feeder block stands on. */
            double side = tangent[1] * (pos.getX() + 0.5 - point[0])
                    - tangent[0] * (pos.getZ() + 0.5 - point[2]);
            taps.add(new RailMesher.Tap(shape.lo(), shape.hi(), position, side >= 0 ? 1 : -1));
        }
        return taps;
    }

    private static long chunkKey(int cx, int cz) {
        // x goes in the high 32 bits and z in the low 32. Masking z keeps a negative z from
        // filling the high bits: (-1, 2) packs to 0xFFFFFFFF00000002.
        return ((long) cx << 32) | ((long) cz & 0xFFFFFFFFL);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing the meshes and the built markers means the next world's first frame rebuilds
        // everything.
        MESHES.clear();
        builtAt = -1;
        builtFor = null;
    }
}
