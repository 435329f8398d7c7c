/*
 * Draws headlight beams as extra lit copies of the block faces each cone reaches, added over the
 * world after cutout blocks. Lamps publish themselves each tick into a short lease map. The client
 * tick ages those leases and drops gathers for lamps that have gone. At render time each leased
 * lamp is placed (on a craft, through its render pose), aimed, frustum-tested, and given a cached
 * face gather. The gather is rebuilt only when it goes stale, then re-lit and tessellated into one
 * shared additive batch. The tick counter, the two maps and the grid scratch arrays are shared
 * static state, touched only from client tick and render events.
 */
package com.alsator.client.dynlight;

import com.alsator.dynlight.BeamCone;
import com.alsator.flight.bridge.SableBridge;
import com.alsator.vehiclelight.HailSequence;
import com.alsator.vehiclelight.HeadlightState;
import com.alsator.vehiclelight.LampShow;
import com.alsator.vehiclelight.VehicleLightBE;
import com.alsator.vehiclelight.VehicleLightBeams;
import com.alsator.vehiclelight.VehicleLightBlock;
import com.alsator.vehiclelight.VehicleLightGlow;
import com.alsator.vehiclelight.VehicleLightKind;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4fStack;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.slf4j.Logger;

/**
 * Draws each headlight's beam as additive, texture-modulated copies of the block faces its cone strikes, so the light lands on the surfaces it actually reaches.
 * <p>Each lamp's cone is gathered once into the faces it crosses, and that set is kept until the lamp moves, turns, changes glow step or ages out. Every frame then only re-lights and re-emits the kept faces. Nothing is drawn while a shaderpack is in use, while the feature is off in config, or after the pass has failed once.</p>
 */
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT)
public final class DrawnBeams {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Ticks a published lamp stays drawn without being published again.
     */
    static final int LEASE_TICKS = 3;

    /**
     * Most candidate faces one lamp's gather keeps, nearest first, so a runaway can never flood the buffer.
     */
    static final int MAX_FACES_PER_LAMP = 800;

    /**
     * Grid steps per quad edge for quads closer than {@code SUBDIVIDE_NEAR}; half as many up to {@code SUBDIVIDE_FAR}, a single step beyond.
     */
    static final int SUBDIVISIONS = 4;
    /**
     * Compared against squared camera distance to a quad's centroid: under 14 blocks gives 4 steps
     * (16 sub-quads), under 30 gives 2 (4 sub-quads), beyond that 1.
     */
    static final double SUBDIVIDE_NEAR = 14.0;
    static final double SUBDIVIDE_FAR = 30.0;

    /**
     * How far past {@link BeamCone#reach()} (and past the spread the cone has grown to) the structure gather looks.
     */
    static final double GATHER_MARGIN = 1.0;

    /**
     * Re-gather once the lamp moves farther than this, or its aim turns past {@link #REBUILD_TURN_DEG}. Between re-gathers the cached set is only re-lit.
     */
    static final double REBUILD_MOVE = 0.75;
    static final double REBUILD_TURN_DEG = 3.0;

    /**
     * Oldest a gather may grow before it is rebuilt anyway.
     */
    static final int REBUILD_TICKS = 20;

    /**
     * Most cells one gather's box scan visits.
     */
    static final int MAX_SCAN_CELLS = 60_000;

    /**
     * How far past a face its shadow ray ends, so the face's own block does not count as the occluder.
     */
    static final double SHADOW_CLEARANCE = 0.02;

    /**
     * Below this a texel contributes under one value of the 8-bit output and is not pushed.
     */
    static final double MIN_LIGHT = 0.004;

    /**
     * How often, in ticks, Iris is asked whether a shaderpack is in use.
     */
    static final int SHADERPACK_POLL_TICKS = 20;

    /**
     * Farthest any point of a unit cell can stray from its centre. A cell whose centre is outside the axis band below by more than this is outside it everywhere.
     */
    private static final double CELL_HALF_DIAGONAL = Math.sqrt(3.0) / 2.0;

    /**
     * About 0.99863; the dot product of two unit axes falls below this only when they are more
     * than 3 degrees apart.
     */
    private static final double COS_REBUILD_TURN = Math.cos(Math.toRadians(REBUILD_TURN_DEG));

    /**
     * Cached once because each values() call returns a fresh array, and the scan walks every
     * direction for every solid cell.
     */
    private static final Direction[] DIRECTIONS = Direction.values();
    /**
     * Shared by the gather on the render thread; it is reseeded from the block's own seed before
     * each model query, so random model variants match the ones the world shows.
     */
    private static final RandomSource RANDOM = RandomSource.create();

    /**
     * Last publication per lamp block entity. Identity-keyed, so a remade lamp starts clean.
     */
    private static final Map<VehicleLightBE, Feed> FEEDS = new IdentityHashMap<>();

    /**
     * Cached gather per published lamp.
     */
    private static final Map<VehicleLightBE, Gather> GATHERS = new IdentityHashMap<>();

    /**
     * Advanced once per client tick; lease deadlines and gather ages are both measured in it.
     */
    private static long tick;
    /**
     * Latched by the render handler on the first exception and never cleared, so isActive stays
     * false for the rest of the session.
     */
    private static boolean failed;
    /**
     * Starts false and is refreshed every SHADERPACK_POLL_TICKS, so turning a shaderpack on can
     * take up to that many ticks to stop the pass.
     */
    private static boolean shaderPack;

    /**
     * The level the maps were filled in; a change of level, including to null, empties both maps.
     */
    @Nullable
    private static ClientLevel boundLevel;

    /**
     * Totals from the last drawn frame, read only by status(); zeroed when the pass is skipped.
     */
    private static int lastLamps;
    private static int lastQuads;

    // Per-corner scratch for the quad emitter, only touched on the render thread. Indexed [row * stride + col] of the tessellation grid.
    private static final int GRID = (SUBDIVISIONS + 1) * (SUBDIVISIONS + 1);
    /**
     * 25 entries, enough for the finest grid of 5 by 5 corners; coarser quads use only the first 9
     * or 4.
     */
    private static final float[] GRID_X = new float[GRID];
    private static final float[] GRID_Y = new float[GRID];
    private static final float[] GRID_Z = new float[GRID];
    private static final float[] GRID_U = new float[GRID];
    private static final float[] GRID_V = new float[GRID];
    private static final double[] GRID_I = new double[GRID];

    private DrawnBeams() {
    }

    /**
     * One published lamp, drawn until tick {@code until}.
     */
    private record Feed(VehicleLightBE be, @Nullable Object craft, long until) {

        public @Nullable Object craft() {
            return craft;
        }
    }

    /**
     * Renews the lamp's lease; {@code craft} is the craft it rides on, or null.
     */
    static void publish(VehicleLightBE be, @Nullable Object craft) {
        // A repeat publish replaces the feed, so the lease always runs LEASE_TICKS past the latest
        // call and the craft is whatever was passed last.
        if (be != null) {
            FEEDS.put(be, new Feed(be, craft, tick + LEASE_TICKS));
        }
    }

    /**
     * All three checks must pass; the config is read on every call rather than cached.
     */
    static boolean isActive() {
        return !failed && !shaderPack && ClientDynamicLights.settings().drawnBeams();
    }

    /**
     * Reasons are checked in order of precedence, so a failure is reported even when a shaderpack
     * is also on or the config is off.
     */
    static String status() {
        if (failed) return "drawn beams FAILED (see log), block light only";
        if (shaderPack) return "drawn beams off: shaderpack";
        if (!ClientDynamicLights.settings().drawnBeams()) return "drawn beams off in config";
        return String.format(Locale.ROOT, "drawn beams: %d lamps, %d quads", lastLamps, lastQuads);
    }

    /**
     * Increments the tick first, so a lamp published during tick T carries a deadline of T plus
     * LEASE_TICKS against the already advanced counter.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        tick++;
        ClientLevel level = Minecraft.getInstance().level;
        if (level != boundLevel) {
            // A gather names coordinates that the next world does not contain.
            boundLevel = level;
            FEEDS.clear();
            GATHERS.clear();
        }
        // Only every twentieth tick, which bounds the reflective calls into Iris to one per second
        // of ticks.
        if (tick % SHADERPACK_POLL_TICKS == 0) {
            shaderPack = Iris.shaderPackOn();
        }
        if (!FEEDS.isEmpty()) {
            // A lease published at tick 10 has until 13, survives the checks at ticks 11 to 13,
            // and is dropped at tick 14 unless renewed; removed block entities go at once.
            FEEDS.values().removeIf(feed -> feed.until() < tick || feed.be().isRemoved());
            // Keeps GATHERS a subset of FEEDS, so a lamp whose lease lapses must rebuild its
            // gather when it comes back.
            GATHERS.keySet().retainAll(FEEDS.keySet());
        }
    }

    @SubscribeEvent
    public static void onRenderStage(RenderLevelStageEvent event) {
        // The beam draws in this one stage, after opaque and cutout terrain has written depth, so
        // the LEQUAL depth test hides beam faces behind nearer terrain.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS) {
            return;
        }
        // Zeroing here keeps status() from reporting counts of a frame that was not drawn.
        if (FEEDS.isEmpty() || !isActive()) {
            lastLamps = 0;
            lastQuads = 0;
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) {
            return;
        }
        // Only runtime exceptions and linkage errors are caught; either one switches the pass off
        // for good and throws away every cached gather.
        try {
            draw(minecraft, level, event);
        } catch (RuntimeException | LinkageError e) {
            failed = true;
            GATHERS.clear();
            LOGGER.error("[Create Stats] The drawn headlight pass threw and is switched off until restart; headlights are block light alone from here", e);
        }
    }

    private static void draw(Minecraft minecraft, ClientLevel level, RenderLevelStageEvent event) {
        // Partial tick between game ticks, used to interpolate craft pose, lamp tilt and lamp show
        // for this frame.
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        Frustum frustum = event.getFrustum();
        // Game time, not time of day, is what is handed to the lamp show as its clock.
        long dayTime = level.getGameTime();
        // Sky darkening for this frame; per-quad daylight uses it so beams fade as the sky
        // brightens.
        double sky = level.getSkyDarken(pt);
        // Read, never set: the current fog uniforms, so a beam fades into the world's fog.
        double fogStart = RenderSystem.getShaderFogStart();
        double fogEnd = RenderSystem.getShaderFogEnd();
        boolean cylindrical = RenderSystem.getShaderFogShape() == FogShape.CYLINDER;

        int lamps = 0;
        int quads = 0;
        // Vertices are emitted camera-relative, so the stage's model-view matrix is applied for the batch.
        Matrix4fStack stack = RenderSystem.getModelViewStack();
        stack.pushMatrix();
        stack.set(event.getModelViewMatrix());
        RenderSystem.applyModelViewMatrix();
        try {
            MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
            RenderType renderType = Type.TYPE;
            try {
                // One consumer is fetched for all lamps, so every lamp's quads land in a single
                // batch of the custom render type.
                VertexConsumer consumer = buffers.getBuffer(renderType);
                for (Feed feed : FEEDS.values()) {
                    int drawn = drawLamp(level, feed, consumer, pt, dayTime, cam, frustum, sky, fogStart, fogEnd, cylindrical);
                    // Minus one marks a lamp that was skipped; a lamp that was processed but lit
                    // nothing returns 0 and still counts towards lamps.
                    if (drawn < 0) {
                        continue;
                    }
                    lamps++;
                    quads += drawn;
                }
            } finally {
                // Ending the batch in a finally flushes whatever was already emitted even if a
                // lamp threw midway.
                buffers.endBatch(renderType);
            }
        } finally {
            stack.popMatrix();
            // Re-applied after the pop so the shader uniforms match the restored matrix, not the
            // stage's.
            RenderSystem.applyModelViewMatrix();
        }
        lastLamps = lamps;
        lastQuads = quads;
    }

    /**
     * Draw one lamp, or return {@code -1} to draw none.
     */
    private static int drawLamp(ClientLevel level, Feed feed, VertexConsumer consumer, float pt, long dayTime,
                                Vec3 cam, @Nullable Frustum frustum, double sky, double fogStart, double fogEnd,
                                boolean cylindrical) {
        // Order of checks: lamp still valid, white and horizontal, currently lit, finitely placed
        // and aimed, cone on screen; only then is the gather touched.
        VehicleLightBE be = feed.be();
        // The block is re-read every frame because the lease can outlive a block change at the
        // lamp's position.
        if (be.isRemoved() || !(be.getBlockState().getBlock() instanceof VehicleLightBlock block)) {
            return -1;
        }
        BlockState state = be.getBlockState();
        VehicleLightKind kind = block.kind();
        VehicleLightGlow glow = state.getValue(VehicleLightBlock.GLOW);
        // Only white lamps facing sideways throw a drawn beam.
        Direction facing = state.getValue(VehicleLightBlock.FACING);
        if (kind != VehicleLightKind.WHITE || facing.getStepY() != 0) {
            return -1;
        }
        HailSequence.Hail hail = be.hailing();
        HeadlightState headlight = be.headlight();
        // The last argument is true only when a hail is in progress and the headlight reports
        // being cut at that hail's start.
        LampShow.Lens lens = LampShow.lens(kind, glow, dayTime, pt, hail, hail != null && headlight.isCut(hail.start()));
        if (!lens.lit()) {
            return -1;
        }
        // Anything shown other than bright draws the dim cone.
        VehicleLightGlow shown = lens.shown() == VehicleLightGlow.BRIGHT ? VehicleLightGlow.BRIGHT : VehicleLightGlow.DIM;
        BeamCone cone = VehicleLightBeams.drawn(shown);

        // The optic, set 0.3 blocks out from the block centre towards its facing.
        BlockPos pos = be.getBlockPos();
        // Facing east (step X of 1) puts the optic at block X plus 0.8; the Y term is always zero
        // here because vertical lamps have already returned.
        double lx = pos.getX() + 0.5 + facing.getStepX() * 0.3;
        double ly = pos.getY() + 0.5 + facing.getStepY() * 0.3;
        double lz = pos.getZ() + 0.5 + facing.getStepZ() * 0.3;

        double ox;
        double oy;
        double oz;
        @Nullable Quaterniond orientation = null;
        // The lamp's block-space position is carried into world space by the craft's render
        // transform; without a craft, block space is world space.
        if (feed.craft() != null) {
            // On a craft, the optic and its aim follow the craft's render pose for this frame.
            Vector3d world = SableBridge.renderLocalToWorld(feed.craft(), new Vector3d(lx, ly, lz), pt);
            // A failed or non-finite transform skips the lamp for this frame rather than seeding a
            // gather with NaN coordinates.
            if (world == null || !Double.isFinite(world.x) || !Double.isFinite(world.y) || !Double.isFinite(world.z)) {
                return -1;
            }
            ox = world.x;
            oy = world.y;
            oz = world.z;
            // May be null, in which case the aim below is used unrotated.
            orientation = SableBridge.renderOrientation(feed.craft(), pt);
        } else {
            ox = lx;
            oy = ly;
            oz = lz;
        }

        // The lamp's own down/left tilt, falling back to the resting tip and straight ahead when unset.
        double down = headlight.downAt(pt);
        double left = headlight.leftAt(pt);
        double[] aim = VehicleLightBeams.aim(facing.getStepX(), facing.getStepY(), facing.getStepZ(),
                Double.isFinite(down) ? down : VehicleLightBeams.restingTip(shown),
                Double.isFinite(left) ? left : 0.0);
        // The aim is worked out in the lamp's block frame and then turned by the craft's
        // orientation into world space.
        Vector3d dir = new Vector3d(aim[0], aim[1], aim[2]);
        if (orientation != null) {
            orientation.transform(dir);
        }
        // Written as a negated greater-than so a NaN length is rejected as well as a near-zero
        // one.
        if (!(dir.lengthSquared() > 1.0E-6)) {
            return -1;
        }
        dir.normalize();

        // Culling before the gather means an off-screen lamp never rebuilds; its gather keeps
        // aging and is rebuilt on the first visible frame after it goes stale.
        if (frustum != null && !frustum.isVisible(coneBox(ox, oy, oz, dir.x, dir.y, dir.z, cone))) {
            return -1;
        }

        // One build serves many frames: only the lighting below is redone per frame.
        Gather gather = GATHERS.get(be);
        // The gather is keyed by block entity identity and rebuilt on the tick it goes stale, so
        // any rebuild cost lands on the render thread in that frame.
        if (gather == null || gather.stale(ox, oy, oz, dir.x, dir.y, dir.z, shown, tick)) {
            gather = Gather.build(level, ox, oy, oz, dir.x, dir.y, dir.z, cone, shown, tick);
            GATHERS.put(be, gather);
        }
        // The face set may be up to REBUILD_MOVE and REBUILD_TURN_DEG out of date, but lighting
        // uses this frame's exact optic and direction through the aimed cone.
        return gather.draw(consumer, cone.aim(ox, oy, oz, dir.x, dir.y, dir.z), cone, lens.level() * cone.gain(),
                cam, sky, fogStart, fogEnd, cylindrical);
    }

    /**
     * Axis-aligned box around the cone: radially symmetric about the axis, so per axis the farthest the tip's half-width can stretch is {@code halfWidth * sqrt(1 - d_axis^2)}.
     */
    static AABB coneBox(double lx, double ly, double lz, double ax, double ay, double az, BeamCone cone) {
        // Aimed along +X with reach 20 and a 45 degree outer angle, halfWidth is 20, the tip is 20
        // blocks out, ex is 0 and ey and ez are 20; the box runs from the optic to the tip in X
        // and 20 either side in Y and Z.
        double reach = cone.reach();
        double halfWidth = reach * Math.tan(Math.toRadians(cone.outerDeg()));
        double tx = lx + ax * reach;
        double ty = ly + ay * reach;
        double tz = lz + az * reach;
        // The 1 minus d squared under the root is clamped at zero so rounding in a unit axis
        // cannot produce a NaN.
        double ex = halfWidth * Math.sqrt(Math.max(0.0, 1.0 - ax * ax));
        double ey = halfWidth * Math.sqrt(Math.max(0.0, 1.0 - ay * ay));
        double ez = halfWidth * Math.sqrt(Math.max(0.0, 1.0 - az * az));
        return new AABB(
                Math.min(lx, tx - ex), Math.min(ly, ty - ey), Math.min(lz, tz - ez),
                Math.max(lx, tx + ex), Math.max(ly, ty + ey), Math.max(lz, tz + ez));
    }

    /**
     * One cell found by the scan: a face it shows towards the lamp, or, with no side, the cell's unculled quads.
     */
    private record Candidate(long pos, @Nullable Direction side, double distanceSq) {

        public @Nullable Direction side() {
            return side;
        }
    }

    /**
     * Holds the quads picked for one cone placement, with the origin, axis and glow step it was
     * built for so staleness can be checked without re-scanning.
     */
    static final class Gather {

        // Origin and axis this was built for, and the glow step that fixed the cone's length.
        private final double lx;
        private final double ly;
        private final double lz;
        private final double ax;
        private final double ay;
        private final double az;
        private final VehicleLightGlow step;
        /**
         * The tick of the build; it both suppresses a second rebuild in the same tick and drives
         * the age limit.
         */
        private final long builtTick;

        /**
         * Built once and only read afterwards; each quad carries its own tint and light snapshot.
         */
        private final List<Quad> quads;

        private Gather(double lx, double ly, double lz, double ax, double ay, double az, VehicleLightGlow step,
                       long builtTick, List<Quad> quads) {
            this.lx = lx;
            this.ly = ly;
            this.lz = lz;
            this.ax = ax;
            this.ay = ay;
            this.az = az;
            this.step = step;
            this.builtTick = builtTick;
            this.quads = quads;
        }

        /**
         * True once the gather no longer fits the cone: a glow step change, a move past {@link #REBUILD_MOVE}, a turn past {@link #REBUILD_TURN_DEG}, or age. Never true on the tick it was built.
         */
        boolean stale(double lx, double ly, double lz, double ax, double ay, double az, VehicleLightGlow step, long tick) {
            // Checked first, so several frames in one tick never rebuild more than once even while
            // the lamp is moving.
            if (tick == builtTick) {
                return false;
            }
            if (step != this.step) {
                return true;
            }
            // Squared distances avoid a square root: a move of 0.8 blocks gives 0.64, past the
            // 0.5625 limit.
            double mx = lx - this.lx;
            double my = ly - this.ly;
            double mz = lz - this.lz;
            if (mx * mx + my * my + mz * mz > REBUILD_MOVE * REBUILD_MOVE) {
                return true;
            }
            // Both axes are unit length, so this dot product is the cosine of the turn between
            // them.
            if (ax * this.ax + ay * this.ay + az * this.az < COS_REBUILD_TURN) {
                return true;
            }
            // Even a still lamp is re-scanned every REBUILD_TICKS ticks, which picks up block
            // changes around it.
            return tick - builtTick >= REBUILD_TICKS;
        }

        /**
         * Gather for the cone at this direction: every model block face inside it that faces the lamp and has a clear shadow ray, snapshotted as quads with their tint and light.
         */
        static Gather build(ClientLevel level, double lx, double ly, double lz, double ax, double ay, double az,
                            BeamCone cone, VehicleLightGlow step, long tick) {
            // Works in two passes: a scan that lists candidate faces with distances, then a
            // nearest-first pass that fetches model quads, shadow-tests each cell and snapshots
            // what survives.
            Minecraft minecraft = Minecraft.getInstance();
            double reach = cone.reach();
            double tan = Math.tan(Math.toRadians(cone.outerDeg()));
            // The spread is the cone's half-width at full reach plus one margin; a second margin
            // is added to each bound below.
            double spread = reach * tan + GATHER_MARGIN;
            double tx = lx + ax * reach;
            double ty = ly + ay * reach;
            double tz = lz + az * reach;
            double ex = spread * Math.sqrt(Math.max(0.0, 1.0 - ax * ax));
            double ey = spread * Math.sqrt(Math.max(0.0, 1.0 - ay * ay));
            double ez = spread * Math.sqrt(Math.max(0.0, 1.0 - az * az));
            // Bounds are the cone's box widened by the margin on every side, floored to whole
            // cells; the optic is always inside because min and max include it.
            int minX = Mth.floor(Math.min(lx, tx - ex) - GATHER_MARGIN);
            int maxX = Mth.floor(Math.max(lx, tx + ex) + GATHER_MARGIN);
            // Y is clamped to the build height so the scan never asks for blocks below or above
            // the world.
            int minY = Math.max(level.getMinBuildHeight(), Mth.floor(Math.min(ly, ty - ey) - GATHER_MARGIN));
            int maxY = Math.min(level.getMaxBuildHeight() - 1, Mth.floor(Math.max(ly, ty + ey) + GATHER_MARGIN));
            int minZ = Mth.floor(Math.min(lz, tz - ez) - GATHER_MARGIN);
            int maxZ = Mth.floor(Math.max(lz, tz + ez) + GATHER_MARGIN);

            List<Candidate> cells = new ArrayList<>();
            BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();
            BlockPos.MutableBlockPos neighbor = new BlockPos.MutableBlockPos();
            // Counts every cell in the box, including ones the cone tests reject, so a large box
            // is cut short by scan order (Y, then Z, then X) and not by distance.
            int visited = 0;
            scan:
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    for (int x = minX; x <= maxX; x++) {
                        if (++visited > MAX_SCAN_CELLS) {
                            break scan;
                        }
                        double cx = x + 0.5;
                        double cy = y + 0.5;
                        double cz = z + 0.5;
                        double rx = cx - lx;
                        double ry = cy - ly;
                        double rz = cz - lz;
                        // Distance of the cell centre along the axis; one block behind the optic
                        // is still allowed so cells the optic sits in or against are kept.
                        double along = rx * ax + ry * ay + rz * az;
                        if (along < -1.0 || along > reach + GATHER_MARGIN) {
                            continue;
                        }
                        // Squared distance from the axis, by Pythagoras on the centre's offset
                        // from the optic.
                        double perpSq = rx * rx + ry * ry + rz * rz - along * along;
                        // With a tan of 0.5 and a centre 10 blocks along, the limit is 5 plus 1
                        // plus about 0.866, so centres up to about 6.87 blocks off the axis pass.
                        double limit = Math.max(0.0, along) * tan + GATHER_MARGIN + CELL_HALF_DIAGONAL;
                        if (perpSq > limit * limit) {
                            continue;
                        }
                        // Only model-shaped blocks are kept, since their quads come from the baked
                        // model below.
                        BlockState state = level.getBlockState(scan.set(x, y, z));
                        if (state.isAir() || state.getRenderShape() != RenderShape.MODEL) {
                            continue;
                        }
                        // Stored as a packed long so the candidate list does not hold on to the
                        // mutable scan position.
                        long pos = scan.asLong();
                        for (Direction side : DIRECTIONS) {
                            double px = cx + side.getStepX() * 0.5;
                            double py = cy + side.getStepY() * 0.5;
                            double pz = cz + side.getStepZ() * 0.5;
                            // On or behind the face's plane, light cannot touch this face.
                            if ((lx - px) * side.getStepX() + (ly - py) * side.getStepY() + (lz - pz) * side.getStepZ() <= 0.0) {
                                continue;
                            }
                            // Skip faces the block renderer would cull against their neighbour.
                            if (!Block.shouldRenderFace(state, level, scan, side, neighbor.setWithOffset(scan, side))) {
                                continue;
                            }
                            double nx = px - lx;
                            double ny = py - ly;
                            double nz = pz - lz;
                            // Sorted by distance from the optic to the face centre, not the cell
                            // centre, so near faces of one block rank ahead of its far ones.
                            cells.add(new Candidate(pos, side, nx * nx + ny * ny + nz * nz));
                        }
                        // Blocks that do not occlude also contribute their unculled quads.
                        if (!state.canOcclude()) {
                            // A null side asks the model for its quads that are not bound to any
                            // cull face.
                            cells.add(new Candidate(pos, null, rx * rx + ry * ry + rz * rz));
                        }
                    }
                }
            }
            // Nearest first, so the face cap drops the far ones.
            cells.sort(Comparator.comparingDouble(Candidate::distanceSq));

            List<Quad> quads = new ArrayList<>();
            BlockColors blockColors = minecraft.getBlockColors();
            Vec3 point = new Vec3(lx, ly, lz);
            // The optic's own cell, handed to the tracer with the ray.
            long origin = BlockPos.asLong(Mth.floor(lx), Mth.floor(ly), Mth.floor(lz));
            List<BakedQuad> faces = new ArrayList<>();
            int drawnCells = 0;

            for (Candidate candidate : cells) {
                // The cap counts cells that yielded quads, not quads, so one cell with many faces
                // still uses only one slot.
                if (drawnCells >= MAX_FACES_PER_LAMP) {
                    break;
                }
                BlockPos at = BlockPos.of(candidate.pos());
                BlockState state = level.getBlockState(at);
                BakedModel model = minecraft.getBlockRenderer().getBlockModel(state);
                ModelData modelData = level.getModelData(at);
                // The block's positional seed, the same one used to pick among random model
                // variants.
                long seed = state.getSeed(at);
                faces.clear();
                // Every render layer except translucent.
                RANDOM.setSeed(seed);
                for (RenderType layer : model.getRenderTypes(state, RANDOM, modelData)) {
                    // Compared by identity with the shared translucent type.
                    if (layer == RenderType.translucent()) {
                        continue;
                    }
                    // Reseeded before every layer so each getQuads call starts from the same
                    // random state.
                    RANDOM.setSeed(seed);
                    faces.addAll(model.getQuads(state, candidate.side(), RANDOM, modelData, layer));
                }
                // A cell with no quads on this side costs nothing towards the cap.
                if (faces.isEmpty()) {
                    continue;
                }
                // Counted before the shadow test, so a shadowed cell still uses up one slot of the
                // cap.
                drawnCells++;
                // Shadow ray to just past the face, or to the cell's centre for unculled quads.
                Direction side = candidate.side();
                // For the east face of block X, the ray ends at X plus 1.02, just beyond the face;
                // with no side it ends at the cell centre.
                double hx = side == null ? at.getX() + 0.5
                        : at.getX() + 0.5 + side.getStepX() * (0.5 + SHADOW_CLEARANCE);
                double hy = side == null ? at.getY() + 0.5
                        : at.getY() + 0.5 + side.getStepY() * (0.5 + SHADOW_CLEARANCE);
                double hz = side == null ? at.getZ() + 0.5
                        : at.getZ() + 0.5 + side.getStepZ() * (0.5 + SHADOW_CLEARANCE);
                // Any hit means something lies between the optic and the face, and all of that
                // cell's quads are dropped for this gather.
                if (LightTracer.trace(level, point, new Vec3(hx, hy, hz), origin) != null) {
                    continue;
                }
                // The light the face sits in: the neighbouring cell it faces, or its own cell.
                BlockPos lightAt = side == null ? at : at.relative(side);
                // Block and sky light are snapshotted at build time; daylight is worked out from
                // them per frame.
                int blockLight = level.getBrightness(LightLayer.BLOCK, lightAt);
                int skyLight = level.getBrightness(LightLayer.SKY, lightAt);
                for (BakedQuad face : faces) {
                    // Untinted quads get plain white; tinted ones take the block colour for their
                    // tint index, for example grass or leaves.
                    quads.add(Quad.of(face, at, side, face.isTinted()
                            ? blockColors.getColor(state, level, at, face.getTintIndex()) : 0xffffff,
                            blockLight, skyLight));
                }
            }
            return new Gather(lx, ly, lz, ax, ay, az, step, tick, quads);
        }

        /**
         * Tessellate, light and emit every kept quad for one frame. {@code aimed} carries the optic and the direction this frame points.
         *
         * @return quads drawn
         */
        int draw(VertexConsumer consumer, BeamCone.Aimed aimed, BeamCone cone, double power, Vec3 cam,
                 double sky, double fogStart, double fogEnd, boolean cylindrical) {
            // Also returns 0 when power is NaN, because the comparison is false.
            if (!(power > 0.0)) {
                return 0;
            }
            double cr = cone.red();
            double cg = cone.green();
            double cb = cone.blue();
            int drawn = 0;
            for (Quad quad : quads) {
                double dx = quad.cx - cam.x;
                double dy = quad.cy - cam.y;
                double dz = quad.cz - cam.z;
                double horizontalSq = dx * dx + dz * dz;
                double distanceSq = horizontalSq + dy * dy;
                // Cylindrical fog takes the larger of the horizontal distance and the height
                // difference; spherical fog takes the straight-line distance.
                double fogDistance = cylindrical
                        ? Math.max(Math.sqrt(horizontalSq), Math.abs(dy))
                        : Math.sqrt(distanceSq);
                double fade = BeamCone.fogFade(fogDistance, fogStart, fogEnd);
                // Quads fully in fog are dropped before any tessellation work.
                if (fade <= 0.0) {
                    continue;
                }
                // Daylight is applied per frame, not baked into the gather.
                double daylight = BeamCone.daylight(quad.blockLight, quad.skyLight, sky);
                if (daylight <= 0.0) {
                    continue;
                }
                // Per-quad scale that is the same for every grid point of that quad.
                double basePower = power * fade * daylight;
                // Finer tessellation close to the camera, coarser farther out.
                int steps = distanceSq < SUBDIVIDE_NEAR * SUBDIVIDE_NEAR ? SUBDIVISIONS
                        : distanceSq < SUBDIVIDE_FAR * SUBDIVIDE_FAR ? SUBDIVISIONS / 2 : 1;
                // Corners per row: 5, 3 or 2.
                int stride = steps + 1;
                // Set once any grid point is bright enough to show; otherwise the quad is skipped.
                int drawnLanes = 0;
                for (int i = 0; i <= steps; i++) {
                    double v = (double) i / steps;
                    for (int j = 0; j <= steps; j++) {
                        double u = (double) j / steps;
                        // Bilinear weights over the four corners: at u and v of 0.5 each weight is
                        // 0.25, giving the centroid; at u and v of 0 only the first corner counts.
                        double w0 = (1.0 - u) * (1.0 - v);
                        double w1 = (1.0 - u) * v;
                        double w2 = u * v;
                        double w3 = u * (1.0 - v);
                        double px = w0 * quad.p[0] + w1 * quad.p[3] + w2 * quad.p[6] + w3 * quad.p[9];
                        double py = w0 * quad.p[1] + w1 * quad.p[4] + w2 * quad.p[7] + w3 * quad.p[10];
                        double pz = w0 * quad.p[2] + w1 * quad.p[5] + w2 * quad.p[8] + w3 * quad.p[11];
                        // The cone is sampled at each grid point with the quad's normal, which is
                        // NaN for faces with no direction.
                        double coarse = BeamCone.expose(aimed.at(px, py, pz, quad.nx, quad.ny, quad.nz) * basePower);
                        // Stored relative to the camera and as floats, which keeps precision far
                        // from the world origin and matches the model-view set up in draw.
                        GRID_X[i * stride + j] = (float) (px - cam.x);
                        GRID_Y[i * stride + j] = (float) (py - cam.y);
                        GRID_Z[i * stride + j] = (float) (pz - cam.z);
                        GRID_U[i * stride + j] = (float) (w0 * quad.uv[0] + w1 * quad.uv[2] + w2 * quad.uv[4] + w3 * quad.uv[6]);
                        GRID_V[i * stride + j] = (float) (w0 * quad.uv[1] + w1 * quad.uv[3] + w2 * quad.uv[5] + w3 * quad.uv[7]);
                        GRID_I[i * stride + j] = coarse;
                        drawnLanes |= coarse > MIN_LIGHT ? 1 : 0;
                    }
                }
                if (drawnLanes == 0) {
                    continue;
                }
                // Each cell of the grid emits one sub-quad, wound from a corner to the next row,
                // across, then back.
                for (int cxIndex = 0; cxIndex < steps; cxIndex++) {
                    for (int czIndex = 0; czIndex < steps; czIndex++) {
                        vertex(consumer, quad, cxIndex * stride + czIndex, cr, cg, cb);
                        vertex(consumer, quad, (cxIndex + 1) * stride + czIndex, cr, cg, cb);
                        vertex(consumer, quad, (cxIndex + 1) * stride + czIndex + 1, cr, cg, cb);
                        vertex(consumer, quad, cxIndex * stride + czIndex + 1, cr, cg, cb);
                        // Counts sub-quads, so one quad near the camera adds 16 to the total.
                        drawn++;
                    }
                }
            }
            return drawn;
        }

        // Cone colour times this grid point's exposure times the quad's tint, so a beam on a green surface arrives green.
        private static void vertex(VertexConsumer consumer, Quad quad, int index, double cr, double cg, double cb) {
            // Exposure is multiplied into vertex colour; the shader multiplies that by the atlas
            // texel, so the texture pattern shows through the light.
            double exposure = GRID_I[index];
            // A cone red of 1, a tint of 0.5 and exposure of 1.2 give 0.6, stored as 153; products
            // above 1 are clamped to 255.
            int r = (int) Math.round(255.0 * Math.min(1.0, cr * quad.tintR * exposure));
            int g = (int) Math.round(255.0 * Math.min(1.0, cg * quad.tintG * exposure));
            int b = (int) Math.round(255.0 * Math.min(1.0, cb * quad.tintB * exposure));
            // Alpha is fully opaque so the additive blend adds the source colour at full strength.
            consumer.addVertex(GRID_X[index], GRID_Y[index], GRID_Z[index])
                    .setUv(GRID_U[index], GRID_V[index]).setColor(r, g, b, 0xff);
        }
    }

    /**
     * One snapshotted face, copied out of the baked model in world position.
     */
    static final class Quad {
        /**
         * Four world-space corners, x y z each, in the baked quad's vertex order.
         */
        final double[] p = new double[12];
        /**
         * Four atlas u v pairs, one per corner.
         */
        final float[] uv = new float[8];
        final float nx;
        final float ny;
        final float nz;
        final float tintR;
        final float tintG;
        final float tintB;
        /**
         * Block and sky light of the cell the face looks into, or of its own cell for side-less
         * quads.
         */
        final int blockLight;
        final int skyLight;

        // Centroid, for the fog distance and the tessellation level.
        final double cx;
        final double cy;
        final double cz;

        /**
         * Snapshot a baked face in world position, reading positions and UVs straight out of the packed vertex data.
         */
        static Quad of(BakedQuad baked, BlockPos at, @Nullable Direction side, int tint, int blockLight, int skyLight) {
            // The gathered side, else the baked face's own direction if it is shaded; no normal otherwise.
            Direction normal = side != null ? side : baked.isShade() ? baked.getDirection() : null;
            // Stays the gathered side whenever there is one; a shaded baked face only supplies the
            // normal for side-less quads.
            float nx;
            float ny;
            float nz;
            if (normal != null) {
                nx = normal.getStepX();
                ny = normal.getStepY();
                nz = normal.getStepZ();
            } else {
                // NaN is how a quad with no direction is marked.
                nx = Float.NaN;
                ny = Float.NaN;
                nz = Float.NaN;
            }
            // The block vertex format uses eight ints per vertex: position floats at offsets 0 to
            // 2, atlas u and v at 4 and 5.
            int[] data = baked.getVertices();
            double[] p = new double[12];
            float[] uv = new float[8];
            for (int v = 0; v < 4; v++) {
                int o = v * 8;
                // Model positions are block-local, so adding the block position makes them world
                // coordinates.
                p[3 * v] = at.getX() + Float.intBitsToFloat(data[o]);
                p[3 * v + 1] = at.getY() + Float.intBitsToFloat(data[o + 1]);
                p[3 * v + 2] = at.getZ() + Float.intBitsToFloat(data[o + 2]);
                uv[2 * v] = Float.intBitsToFloat(data[o + 4]);
                uv[2 * v + 1] = Float.intBitsToFloat(data[o + 5]);
            }
            return new Quad(p, uv, nx, ny, nz, tint, blockLight, skyLight);
        }

        private Quad(double[] p, float[] uv, float nx, float ny, float nz, int tint, int blockLight, int skyLight) {
            // Copied so the quad owns its arrays.
            System.arraycopy(p, 0, this.p, 0, 12);
            System.arraycopy(uv, 0, this.uv, 0, 8);
            this.nx = nx;
            this.ny = ny;
            this.nz = nz;
            // Splits the packed RGB: a tint of 0x80ff40 gives about 0.50, 1.0 and 0.25.
            this.tintR = ((tint >> 16) & 0xff) / 255F;
            this.tintG = ((tint >> 8) & 0xff) / 255F;
            this.tintB = (tint & 0xff) / 255F;
            this.blockLight = blockLight;
            this.skyLight = skyLight;
            // Mean of the four corners, used only for distance to the camera.
            this.cx = (p[0] + p[3] + p[6] + p[9]) / 4.0;
            this.cy = (p[1] + p[4] + p[7] + p[10]) / 4.0;
            this.cz = (p[2] + p[5] + p[8] + p[11]) / 4.0;
        }
    }

    // Additive, depth-tested but not depth-written, and polygon-offset so it sits over the coplanar surfaces it copies.
    private static final class Type {

        /**
         * A 262144-byte buffer, neither crumbling-affected nor sorted; quads draw in emit order
         * since the additive blend does not depend on it.
         */
        static final RenderType TYPE = RenderType.create(
                "create_stats_drawn_beam", DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 262144, false, false,
                RenderType.CompositeState.builder()
                        .setShaderState(Shards.TEXTURE_TIMES_COLOUR)
                        .setTextureState(Shards.BLOCK_ATLAS)
                        .setTransparencyState(Shards.ADD)
                        .setDepthTestState(Shards.LEQUAL)
                        .setWriteMaskState(Shards.COLOUR_ONLY)
                        .setLayeringState(Shards.OFFSET)
                        .createCompositeState(false));
    }

    private static final class Shards extends RenderStateShard {

        /**
         * Position, texture and colour shader, so colour scales the atlas texel directly.
         */
        static final ShaderStateShard TEXTURE_TIMES_COLOUR = new ShaderStateShard(GameRenderer::getPositionTexColorShader);
        static final net.minecraft.client.renderer.RenderStateShard.TextureStateShard BLOCK_ATLAS = RenderStateShard.BLOCK_SHEET_MIPPED;
        static final DepthTestStateShard LEQUAL = RenderStateShard.LEQUAL_DEPTH_TEST;
        /**
         * Colour writes only: with depth left unwritten, beam faces never hide each other or later
         * geometry.
         */
        static final WriteMaskStateShard COLOUR_ONLY = RenderStateShard.COLOR_WRITE;
        /**
         * Polygon offset pulls the beam towards the camera so it wins the depth test against the
         * identical surface it copies.
         */
        static final LayeringStateShard OFFSET = RenderStateShard.POLYGON_OFFSET_LAYERING;

        /**
         * Additive blending, so the beam only brightens what lies beneath it.
         */
        static final TransparencyStateShard ADD = new TransparencyStateShard("create_stats_drawn_beam_add",
                () -> {
                    // Source factor alpha and destination factor one add colour times alpha on top
                    // of what is there.
                    RenderSystem.enableBlend();
                    RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
                }, () -> {
                    // Restores the default blend so later render types start from the usual state.
                    RenderSystem.disableBlend();
                    RenderSystem.defaultBlendFunc();
                });

        private Shards() {
            // Subclassed only to reach the protected shard types and constants; this instance
            // itself is never used.
            super("create_stats_drawn_beam_shards", () -> {
            }, () -> {
            });
        }
    }

    /**
     * Reflective, so the mod loads the same without Iris. Reports false if Iris is absent or its API cannot be reached.
     */
    private static final class Iris {

        /**
         * Both handles stay null after a failed lookup, so every later call returns false without
         * trying again.
         */
        @Nullable
        private static Object api;
        @Nullable
        private static Method inUse;
        /**
         * Set before the lookup is tried, so the class search runs at most once even if it throws.
         */
        private static boolean looked;

        static boolean shaderPackOn() {
            if (!looked) {
                looked = true;
                try {
                    // Loaded by name so the class is only resolved when Iris is present.
                    Class<?> iris = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                    api = iris.getMethod("getInstance").invoke(null);
                    inUse = iris.getMethod("isShaderPackInUse");
                } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
                    api = null;
                    inUse = null;
                }
            }
            if (api == null || inUse == null) {
                return false;
            }
            try {
                // Boolean.TRUE.equals treats a null or non-Boolean result as false.
                return Boolean.TRUE.equals(inUse.invoke(api));
            } catch (ReflectiveOperationException | RuntimeException e) {
                return false;
            }
        }
    }
}
