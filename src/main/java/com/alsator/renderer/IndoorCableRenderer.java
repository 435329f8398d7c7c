/*
 * Renders a cable block entity as textured boxes built from float corner arrays and emitted face
 * by face through emit. The render method reads the six links first. With none it draws a short
 * stub. Otherwise it draws the core and its end pieces via drawCore, then any bores via drawBores.
 * Positions are block-local: 0 to 1 inside the cable's block, and beyond 1 into blocks along a
 * positive run. Lanes are offsets from the block centre on the two axes given by across, so
 * across's order decides which lane index means which world axis.
 */
package com.alsator.renderer;

import com.alsator.block.IndoorCableBlock;
import com.alsator.blockentity.IndoorCableBE;
import com.alsator.client.AnimationClock;
import com.alsator.power.BoreLinks;
import com.alsator.power.IndoorCableAnchor;
import com.alsator.power.IndoorCableLinks;
import com.alsator.power.IndoorCableLinks.Link;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Draws the indoor cable: a square <b>core</b> along its main run, a wider connector collar at
 * every device, a bore fitting where it meets a bore, and a stub onto every other linked face.
 * Bores are drawn as a conductor bar through the crossed blocks, each in a lane clear of that
 * block's shape, with a pulse travelling along it while the cable carries load.
 * <p>
 * Geometry is AABBs emitted through mojmap's fluent vertex API, with per-face UVs so one cord
 * texture tiles down every run.
 */
public class IndoorCableRenderer implements BlockEntityRenderer<IndoorCableBE> {

    /**
     * Cord texture sampled by every box on the cutout buffer; bore fittings use BoreFitting's own
     * buffer instead.
     */
    private static final ResourceLocation CORD = ResourceLocation.fromNamespaceAndPath(
            "create_stats", "textures/block/cable_cord.png");

    /** One pixel. */
    private static final float PX = 1f / 16f;
    /** Core half-thickness and the bore-fitting half-width. */
    private static final float HALF = 0.5f * PX;
    /** Half-width of a device connector collar, and half-length of an unlinked cable. */
    private static final float COLLAR = 0.109375f;
    /** The connector's depth into the cable's own block. */
    private static final float COLLAR_LEN = 0.09375f;

    /** Offset of the alternative bore lanes from the block centre. */
    private static final float LANE_INSET = 5f * PX;
    /** Extra room a lane keeps from a block's shape, beyond the core itself. */
    private static final float LANE_CLEARANCE = PX;
    /** How much thicker the pulse is than the core. */
    private static final float PULSE_SWELL = 0.01f;

    public IndoorCableRenderer(BlockEntityRendererProvider.Context context) {}

    /**
     * Runs per frame for each cable block entity. Stub, core, stubs and bores all share one tint
     * computed up front, so every piece brightens or turns amber together.
     */
    @Override
    public void render(IndoorCableBE be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        BlockState blockState = be.getBlockState();
        // Guards the later getValue(IndoorCableBlock.COLOR) call, which needs a state of this
        // block; any other state draws nothing.
        if (!(blockState.getBlock() instanceof IndoorCableBlock)) return;

        // The cord on its cutout sheet; bore fittings on their own buffer.
        VertexConsumer consumer = Buffers.live(buffers, RenderType.entityCutoutNoCull(CORD));
        VertexConsumer fitting = BoreFitting.buffer(buffers);
        Matrix4f m = pose.last().pose();
        // The anchor fixes the core's position on the axes across each bar, so cables on different
        // anchors sit in different spots inside their blocks.
        IndoorCableAnchor here = be.anchor();
        // The jacket colour, brightened by load; overloaded reads amber.
        int tint = liveTint(CableRenderer.jacketColour(blockState.getValue(IndoorCableBlock.COLOR)), be);

        // Where the cable goes. Zero links means a free-standing length, drawn as a short plain
        // stretch along the anchor's free axis.
        IndoorCableLinks.Link[] links = new IndoorCableLinks.Link[6];
        // Indexed by Direction.ordinal(), so later code can look up the link on any face in
        // constant time.
        int count = 0;
        for (Direction d : Direction.values()) {
            links[d.ordinal()] = be.link(d);
            if (links[d.ordinal()] != IndoorCableLinks.Link.NONE) count++;
        }

        // A free-standing cable is a bar COLLAR (1.75 px) either side of the anchor centre on its
        // free axis, 3.5 px long, with all six faces capped (mask 0).
        if (count == 0) {
            Direction.Axis axis = here.freeAxis();
            barOnAxis(consumer, m, here, axis, here.centreOn(axis) - COLLAR,
                    here.centreOn(axis) + COLLAR, HALF, tint, packedLight, 0);
            return;
        }

        // Core first, then bores. Bores only add geometry in positive directions and never change
        // the core.
        drawCore(be, consumer, fitting, m, here, links, tint, packedLight);
        // Bores are drawn only when the cable has at least one link, since the count == 0 branch
        // returns first.
        drawBores(be, consumer, m, here, tint, packedLight, partialTick);
    }

    /**
     * One core along the busiest axis with a fitting at each linked end, then a stub onto every
     * linked face off that axis.
     */
    private void drawCore(IndoorCableBE be, VertexConsumer consumer, VertexConsumer fitting, Matrix4f m,
                          IndoorCableAnchor here, IndoorCableLinks.Link[] links, int tint, int light) {
        // Whichever axis wins gets the single through-bar; the other linked faces get separate
        // stubs in the loop below.
        Direction.Axis run = primaryAxis(links);
        Direction lo = Direction.fromAxisAndDirection(run, Direction.AxisDirection.NEGATIVE);
        Direction hi = Direction.fromAxisAndDirection(run, Direction.AxisDirection.POSITIVE);
        Link linkLo = links[lo.ordinal()];
        Link linkHi = links[hi.ordinal()];
        // The anchor's coordinate on the run axis; an unlinked end stops HALF past it, capping the
        // bar just beyond the centre.
        float centre = here.centreOn(run);

        // 1. The main core along the run, left open at every linked end.
        barOnAxis(consumer, m, here, run,
                linkLo != Link.NONE ? -reach(be, lo, linkLo) : centre - HALF,
                linkHi != Link.NONE ? 1f + reach(be, hi, linkHi) : centre + HALF,
                HALF, tint, light,
                (linkLo != Link.NONE ? bit(lo) : 0) | (linkHi != Link.NONE ? bit(hi) : 0));
        // Each end gets its fitting and its jog. Both helpers return at once for NONE links, so
        // calling them for unlinked ends is harmless.
        endFitting(be, consumer, fitting, m, here, lo, linkLo, tint, light);
        endFitting(be, consumer, fitting, m, here, hi, linkHi, tint, light);
        // Only the positive end can produce a jog, so of these two calls only the hi call can
        // draw.
        stepToNeighbour(be, consumer, m, here, lo, linkLo, tint, light);
        stepToNeighbour(be, consumer, m, here, hi, linkHi, tint, light);

        // 2. A core stub from the centre out to every linked face off the run, open at both ends.
        for (Direction d : Direction.values()) {
            // The run's own two faces were handled above; repeating them would draw a second bar
            // over the core.
            if (d.getAxis() == run) continue;
            Link link = links[d.ordinal()];
            if (link == Link.NONE) continue;
            boolean positive = d.getAxisDirection() == Direction.AxisDirection.POSITIVE;
            float faceAlong = here.centreOn(d.getAxis());
            // The face end of the stub: 1 plus reach on the positive side, minus reach on the
            // negative side, so a device link pokes past the face by reachInto.
            float inner = positive ? 1f + reach(be, d, link) : -reach(be, d, link);
            // The centre end stops HALF beyond the anchor centre on the far side, so the stub
            // overlaps the core's cross-section instead of leaving a gap. Example: anchor centre
            // 0.5 and face EAST give outer 0.53125 and inner 1.0 plus reach.
            float outer = positive ? faceAlong + HALF : faceAlong - HALF;
            // min/max order the ends for barOnAxis. Both end faces are left open, one against the
            // core and one at the block face.
            barOnAxis(consumer, m, here, d.getAxis(), Math.min(inner, outer), Math.max(inner, outer),
                    HALF, tint, light, bit(d) | bit(d.getOpposite()));
            endFitting(be, consumer, fitting, m, here, d, link, tint, light);
            stepToNeighbour(be, consumer, m, here, d, link, tint, light);
        }
    }

    /**
     * When a neighbouring cable sits on a different anchor, the two columns are joined by a jog at
     * the shared face. Only the positive end steps, so each step is drawn once.
     */
    private void stepToNeighbour(IndoorCableBE be, VertexConsumer consumer, Matrix4f m, IndoorCableAnchor here,
                                 Direction d, IndoorCableLinks.Link link, int tint, int light) {
        // The negative end is skipped because the neighbour in that direction draws the same joint
        // as its own positive end.
        if (link != Link.CABLE || d.getAxisDirection() != Direction.AxisDirection.POSITIVE) return;
        IndoorCableAnchor there = be.anchorTowards(d);
        // Same anchor on both sides means the columns already line up and no jog is needed.
        if (there == here) return;
        // The jog sits at 1, the shared face between this block and the positive neighbour.
        jogBetween(consumer, m, d.getAxis(), 1f, here, there, tint, light);
    }

    /** The fitting at the end of a link: a bore fitting at a bore, a connector collar at a device. */
    private void endFitting(IndoorCableBE be, VertexConsumer consumer, VertexConsumer fitting, Matrix4f m,
                            IndoorCableAnchor here, Direction d, IndoorCableLinks.Link link, int tint, int light) {
        // A bore fitting sits at the face itself: 1 on the positive side, 0 on the negative side,
        // centred on the anchor across the link axis.
        if (link == Link.BORE) {
            Direction.Axis[] across = BoreFitting.across(d.getAxis());
            BoreFitting.draw(fitting, m, d,
                    d.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1f : 0f,
                    here.centreOn(across[0]), here.centreOn(across[1]),
                    HALF, HALF, light);
            return;
        }
        // CABLE links get nothing here; the open bar end meets the neighbour's bar directly.
        if (link != Link.DEVICE) return;
        boolean positive = d.getAxisDirection() == Direction.AxisDirection.POSITIVE;
        // The collar pokes HALF past the face, so it slightly overlaps the neighbouring block.
        float outer = positive ? 1f + HALF : -HALF;
        // Example on the positive side: the collar spans 0.90625 to 1.03125, 2 px long, and 3.5 px
        // square across (COLLAR = 1.75 px each side).
        float collar = positive ? 1f - COLLAR_LEN : COLLAR_LEN;
        barOnAxis(consumer, m, here, d.getAxis(), Math.min(collar, outer), Math.max(collar, outer),
                COLLAR, tint, light, 0);
    }

    /**
     * Bores leaving on the positive side: a conductor bar through each crossed block in that
     * block's own clear lane, jogs where consecutive lanes differ, a jog onto the far anchor's lane
     * at the end, and the load pulse.
     */
    private void drawBores(IndoorCableBE be, VertexConsumer consumer, Matrix4f m, IndoorCableAnchor here,
                           int tint, int light, float partialTick) {
        net.minecraft.world.level.Level level = be.getLevel();
        // Lanes depend on the shapes of crossed blocks, which cannot be read without a level, so
        // no bores are drawn then.
        if (level == null) return;
        for (BlockPos to : be.bores()) {
            Direction away = BoreLinks.axisBetween(be.getBlockPos(), to);
            // Each bore is drawn only from the end where the other end lies in a positive
            // direction. The far cable sees a negative direction and skips it, so no bore is drawn
            // twice.
            if (away == null || away.getAxisDirection() != Direction.AxisDirection.POSITIVE) continue;
            // The crossed blocks between the two ends. Index i is expected to sit i + 1 blocks
            // from this one along the run, which fixes the start value below.
            java.util.List<BlockPos> tunnel = BoreLinks.crossings(be.getBlockPos(), to);
            Direction.Axis length = away.getAxis();
            // The anchor at the bore's far end, or this one if it cannot be read.
            IndoorCableAnchor attachAnchor = anchorAt(level, to, here);

            // Resolve each crossed block's lane from its own shape.
            float[][] lanes = new float[tunnel.size()][];
            for (int i = 0; i < tunnel.size(); i++) {
                // Every lane is resolved before drawing because each jog needs both the previous
                // and the current lane.
                lanes[i] = laneIn(level, tunnel.get(i), length, here);
            }

            for (int i = 0; i < tunnel.size(); i++) {
                if (lanes[i] == null) continue;       // unloaded, or no clear lane here
                // Crossing i fills local positions i+1 to i+2 along the run. Example: the first
                // crossed block spans 1 to 2, the block right after this cable's own block.
                float start = i + 1f;
                barAtLane(consumer, m, length, start, start + 1f, lanes[i], tint, light);

                // The jog off the previous lane (the core's lane for the first crossing).
                float[] offLane = (i == 0) ? laneOf(here, length) : lanes[i - 1];
                // A crossing after an unresolved one gets no entry jog, since offLane is null
                // there.
                if (offLane != null) jogLanes(consumer, m, length, start, offLane, lanes[i], tint, light);

                // The jog from the last crossing onto the far end's anchor lane.
                if (i == tunnel.size() - 1) {
                    // The final jog is placed at start + 1, the face between the last crossing and
                    // the far cable's block, and moves onto the far anchor's lane.
                    float[] atLane = laneOf(attachAnchor, length);
                    jogLanes(consumer, m, length, start + 1f, lanes[i], atLane, tint, light);
                }
            }

            // The pulse gets the same lanes array, so it follows exactly the lanes the bars were
            // drawn in.
            drawPulse(be, consumer, m, length, here, attachAnchor, lanes, tunnel.size(), light, partialTick);
        }
    }

    /**
     * A short bright band travelling along the bore while the cable carries load, looping on the
     * animation clock.
     */
    private void drawPulse(IndoorCableBE be, VertexConsumer consumer, Matrix4f m, Direction.Axis length,
                           IndoorCableAnchor here, IndoorCableAnchor there, float[][] lanes, int tunnel,
                           int light, float partialTick) {
        // No pulse without load, so a loaded cable's bores animate and an idle cable's bores stay
        // still.
        if (be.getLevel() == null || be.loadFraction() <= 0f) return;

        // One travel along the crossed blocks, 12 ticks per block.
        float span = tunnel;
        // Example: three crossed blocks give a 36-tick loop.
        float period = 12f * span;
        // t is the fraction of the loop: at time 54 with period 36, 54 % 36 = 18 and t = 0.5.
        float t = (float) (AnimationClock.time(be.getLevel(), partialTick) % period / period);
        // Continuing the example, along = 1 + 0.5 × 3 = 2.5, in the middle of the second crossed
        // block.
        float along = 1f + t * span;
        // Floor of 2.5 minus 1 gives 1, so lanes[1] carries the pulse. A value equal to
        // lanes.length picks the far anchor's lane.
        int block = (int) java.lang.Math.floor(along) - 1;          // -1 = own lane, tunnel = far lane
        float[] lane = block < 0 ? laneOf(here, length)
                : block >= lanes.length ? laneOf(there, length)
                : lanes[block];
        if (lane == null) return;                                    // nowhere clear – no pulse
        // The band trails 0.4 behind its head and is clamped to the crossed stretch, 1 to tunnel +
        // 1. At along 1.2 it is only 0.2 long while it emerges. In the example it spans 2.1 to
        // 2.5.
        float start = java.lang.Math.max(1f, along - 0.4f), end = java.lang.Math.min(tunnel + 1f, along);
        // Skips a band too short to see, which happens right at the start of each loop.
        if (end - start < 0.001f) return;
        // Uses a fixed light value instead of the block's light, and a half-thickness of HALF +
        // PULSE_SWELL, so the band encloses the bar it runs over.
        barAtLane(consumer, m, length, start, end, lane, HALF + PULSE_SWELL, pulseTint(be), 0xF000F0);
    }

    /** The pulse is pale and full-bright; it turns amber when the cable is overloaded. */
    private static int pulseTint(IndoorCableBE be) {
        return be.isOverloaded() ? 0xFFFFD9A0 : 0xFFFFF4DC;
    }

    /** The anchor of the indoor cable at a position, or the fallback if it is unloaded or not one. */
    private static IndoorCableAnchor anchorAt(net.minecraft.world.level.Level level, BlockPos pos,
                                              IndoorCableAnchor fallback) {
        // Checking the chunk first keeps getBlockState from being asked about an unloaded
        // position; the caller's own anchor is used instead.
        if (!level.hasChunkAt(pos)) return fallback;
        BlockState state = level.getBlockState(pos);
        // The last jog aims for this anchor, so a missing far cable makes the bore end in this
        // cable's own lane.
        return state.getBlock() instanceof IndoorCableBlock ? IndoorCableBlock.anchorOf(state) : fallback;
    }

    /** The anchor's lane: its offset from the block centre on the two axes across the run. */
    private static float[] laneOf(IndoorCableAnchor here, Direction.Axis length) {
        // Anchor coordinates are absolute within the block; subtracting 0.5 gives the
        // centre-relative offset that barAtLane and jogLanes add 0.5 back to.
        Direction.Axis[] across = across(length);
        return new float[]{
                here.centreOn(across[0]) - 0.5f,
                here.centreOn(across[1]) - 0.5f};
    }

    /**
     * The lane a bore can take through this block. An air block or one without a shape takes the
     * anchor's lane; otherwise the anchor's lane and then the candidates are tried in order, and the
     * first whose channel is clear of the block's shape is taken. {@code null} when the block is
     * unloaded or no lane is clear.
     */
    @Nullable
    private static float[] laneIn(net.minecraft.world.level.Level level, BlockPos pos, Direction.Axis length,
                                  IndoorCableAnchor fallback) {
        // Null makes drawBores skip this crossing's bar and makes the next crossing skip its entry
        // jog.
        if (!level.hasChunkAt(pos)) return null;
        BlockState state = level.getBlockState(pos);
        // Air and empty shapes cannot block anything, so the anchor's lane is used without a
        // clearance test.
        if (state.isAir()) return laneOf(fallback, length);
        VoxelShape walls = state.getShape(level, pos);
        if (walls.isEmpty()) return laneOf(fallback, length);

        java.util.List<float[]> candidates = new java.util.ArrayList<>(10);
        // The anchor's lane is tried before any fixed candidate, so a bore through open-enough
        // blocks stays in line with the cable core.
        candidates.add(laneOf(fallback, length));
        for (float[] c : candidateLanes(length)) candidates.add(c);
        for (float[] lane : candidates) {
            if (!blocked(walls, length, lane)) return lane;
        }
        // Every candidate meets the shape, so no bar goes through this block.
        return null;
    }

    /** Alternative lanes in order of preference: centre, then the edges, then the corners. */
    private static float[][] candidateLanes(Direction.Axis length) {
        // A vertical run's lanes are X and Z offsets: the centre first, then the four sides at 5
        // px, then the four diagonals.
        if (length == Direction.Axis.Y) return new float[][]{
                {0, 0}, {-LANE_INSET, 0}, {LANE_INSET, 0}, {0, -LANE_INSET}, {0, LANE_INSET},
                {-LANE_INSET, -LANE_INSET}, {LANE_INSET, -LANE_INSET}, {-LANE_INSET, LANE_INSET}, {LANE_INSET, LANE_INSET}};
        // For X and Z runs, across puts Y first, so {-LANE_INSET, 0} is 5 px below centre and is
        // tried even before the centre; the upper lane is tried after both horizontal sides.
        return new float[][]{
                {-LANE_INSET, 0}, {0, 0}, {0, -LANE_INSET}, {0, LANE_INSET},
                {LANE_INSET, 0}, {-LANE_INSET, -LANE_INSET}, {-LANE_INSET, LANE_INSET},
                {LANE_INSET, -LANE_INSET}, {LANE_INSET, LANE_INSET}};
    }

    /** Whether the channel a lane occupies, with clearance, meets the block's shape. */
    private static boolean blocked(VoxelShape walls, Direction.Axis length, float[] lane) {
        Direction.Axis[] across = across(length);
        double[] mn = new double[3], mx = new double[3];
        // The channel covers the whole block along the run, so anything in the lane at any depth
        // blocks it.
        mn[length.ordinal()] = 0; mx[length.ordinal()] = 1;       // the whole block along the run
        for (int i = 0; i < 2; i++) {
            // Example: lane {0, 0} gives 0.5 ± (1/32 + 1/16), a channel from 0.40625 to 0.59375, 3
            // px wide on each cross axis.
            mn[across[i].ordinal()] = 0.5 + lane[i] - (HALF + LANE_CLEARANCE);
            mx[across[i].ordinal()] = 0.5 + lane[i] + (HALF + LANE_CLEARANCE);
        }
        // An AND join that is not empty means the shape overlaps the channel at some point.
        return Shapes.joinIsNotEmpty(walls, Shapes.box(mn[0], mn[1], mn[2], mx[0], mx[1], mx[2]), BooleanOp.AND);
    }

    /**
     * Bore bars default to the core's half-thickness, so the conductor matches the core.
     */
    private void barAtLane(VertexConsumer consumer, Matrix4f m, Direction.Axis length, float from, float to,
                           float[] offset, int tint, int light) {
        barAtLane(consumer, m, length, from, to, offset, HALF, tint, light);
    }

    /**
     * Unlike barOnAxis, the cross position comes from a centre-relative lane rather than an
     * anchor, and every face is capped (mask 0).
     */
    private void barAtLane(VertexConsumer consumer, Matrix4f m, Direction.Axis length, float from, float to,
                           float[] offset, float half, int tint, int light) {
        Direction.Axis[] across = across(length);
        float[] mn = new float[3], mx = new float[3];
        mn[length.ordinal()] = from;
        mx[length.ordinal()] = to;
        for (int i = 0; i < 2; i++) {
            mn[across[i].ordinal()] = 0.5f + offset[i] - half;
            mx[across[i].ordinal()] = 0.5f + offset[i] + half;
        }
        emit(consumer, m, mn, mx, tint, light, 0);
    }

    /** An axis-aligned jog between two anchors' lanes, at a position along the run. */
    private void jogBetween(VertexConsumer consumer, Matrix4f m, Direction.Axis length, float at,
                            IndoorCableAnchor from, IndoorCableAnchor to, int tint, int light) {
        jogLanes(consumer, m, length, at, laneOf(from, length), laneOf(to, length), tint, light);
    }

    /**
     * Moves from one lane to another with at most two straight boxes, one per cross axis, each
     * 2·HALF thick along the run and centred on at.
     */
    private void jogLanes(VertexConsumer consumer, Matrix4f m, Direction.Axis length, float at,
                          float[] from, float[] to, int tint, int light) {
        Direction.Axis[] across = across(length);
        // cur tracks the corner reached so far, so the second box starts where the first ended.
        float[] cur = {from[0], from[1]};
        for (int i = 0; i < 2; i++) {
            // Skips an axis whose offsets already match within 1e-4, so equal lanes produce no
            // geometry.
            if (java.lang.Math.abs(to[i] - cur[i]) < 1e-4f) continue;
            float[] mn = new float[3], mx = new float[3];
            mn[length.ordinal()] = at - HALF;
            mx[length.ordinal()] = at + HALF;
            // Along the lane axis spans both ends; across the other lane axis spans the current one.
            mn[across[i].ordinal()] = 0.5f + Math.min(cur[i], to[i]) - HALF;
            mx[across[i].ordinal()] = 0.5f + Math.max(cur[i], to[i]) + HALF;
            mn[across[1 - i].ordinal()] = 0.5f + cur[1 - i] - HALF;
            mx[across[1 - i].ordinal()] = 0.5f + cur[1 - i] + HALF;
            emit(consumer, m, mn, mx, tint, light, 0);
            // Example: from {0, 0} to {5 px, -5 px}. The first box spans 0 to 5 px on across[0] at
            // across[1] = 0. Then cur becomes {5 px, 0}, and the second box spans -5 px to 0 on
            // across[1] at across[0] = 5 px, meeting in an L.
            cur[i] = to[i];
        }
    }

    /** The axis the main core follows: linked at both ends beats one end beats none; Y if none. */
    private static Direction.Axis primaryAxis(IndoorCableLinks.Link[] links) {
        Direction.Axis best = null;
        int bestN = -1;
        // Each axis scores 2 for both faces linked, 1 for one, 0 for none. The strict > keeps the
        // earliest of tied axes in X, Y, Z order. Example: DOWN and UP linked plus NORTH gives Y 2
        // and Z 1, so Y wins.
        for (Direction.Axis axis : Direction.Axis.values()) {
            int n = (links[Direction.fromAxisAndDirection(axis, Direction.AxisDirection.NEGATIVE).ordinal()] != Link.NONE ? 1 : 0)
                  + (links[Direction.fromAxisAndDirection(axis, Direction.AxisDirection.POSITIVE).ordinal()] != Link.NONE ? 1 : 0);
            int score = (n == 2 ? 2 : n >= 1 ? 1 : 0);
            if (score > bestN) { bestN = score; best = axis; }
        }
        return best == null ? Direction.Axis.Y : best;
    }

    /** How far a device stub runs past the block face; everything else ends at the face. */
    private static float reach(IndoorCableBE be, Direction d, IndoorCableLinks.Link link) {
        // Only DEVICE links extend past the face, by the block entity's reachInto for that side;
        // the stub ends exactly at 0 or 1 otherwise.
        return link == Link.DEVICE ? be.reachInto(d) : 0f;
    }

    /**
     * One bit per Direction.ordinal(), so six directions fit in the low six bits of the faces
     * masks used by emit.
     */
    private static int bit(Direction d) {
        return 1 << d.ordinal();
    }

    /**
     * The order of each pair fixes lane index meaning: index 0 is Y for X and Z runs and X for Y
     * runs.
     */
    private static Direction.Axis[] across(Direction.Axis axis) {
        return switch (axis) {
            case X -> new Direction.Axis[]{Direction.Axis.Y, Direction.Axis.Z};
            case Y -> new Direction.Axis[]{Direction.Axis.X, Direction.Axis.Z};
            case Z -> new Direction.Axis[]{Direction.Axis.Y, Direction.Axis.X};
        };
    }

    /**
     * A box running along {@code axis} from {@code from} to {@code to}, {@code half} on the other
     * two axes around the anchor – the basic bar this renderer is made of. {@code faces} is a
     * bitmask (see {@link #bit}) of sides to LEAVE OPEN rather than cap, used where a bar butts
     * into another.
     */
    private void barOnAxis(VertexConsumer consumer, Matrix4f m, IndoorCableAnchor anchor, Direction.Axis axis,
                           float from, float to, float half, int tint, int light, int faces) {
        // Bars are always centred on the anchor across the run, which is why cores and stubs from
        // the same anchor meet cleanly.
        float[] mn = new float[3], mx = new float[3];
        mn[axis.ordinal()] = from;
        mx[axis.ordinal()] = to;
        for (Direction.Axis other : across(axis)) {
            mn[other.ordinal()] = anchor.centreOn(other) - half;
            mx[other.ordinal()] = anchor.centreOn(other) + half;
        }
        emit(consumer, m, mn, mx, tint, light, faces);
    }

    /**
     * One box through mojmap's fluent builder: up to six quads, wound to match each face normal,
     * all sharing one tint/light, with per-face UVs so each face tiles the cord without
     * stretching. {@code tint} is ARGB; {@code faces} is a bitmask of sides to skip (see
     * {@link #bit}).
     */
    void emit(VertexConsumer consumer, Matrix4f pose, float[] mn, float[] mx, int tint, int light, int faces) {
        // Unpacks ARGB; >>> on alpha keeps the shift unsigned so a full-alpha tint does not go
        // negative.
        int a = (tint >>> 24) & 0xff, r = (tint >> 16) & 0xff, g = (tint >> 8) & 0xff, b = tint & 0xff;
        for (Direction face : Direction.values()) {
            // Open faces emit no quad at all, so two bars sharing a face do not leave an inner cap
            // showing through the cutout texture.
            if ((faces & bit(face)) != 0) continue;     // a butt joint – no cap of its own here
            float[][] c = faceCorners(mn, mx, face);
            // span on the face's own axis would be the thickness, so uAxis and vAxis always pick
            // the two in-plane axes.
            float du = span(mn, mx, uAxis(face)), dv = span(mn, mx, vAxis(face));
            // The texture's U runs along the face's longer side for its length (at least 0.06);
            // the shorter side spans V once.
            boolean alongU = dv <= du;
            // L is the world length of the longer side, so the texture advances one full width per
            // block. The 0.06 floor keeps tiny faces from squashing it; a one-block core side
            // gives L = 1, a fitting end gives 0.0625.
            float L = java.lang.Math.max(0.06f, alongU ? du : dv);
            float[][] uv = alongU
                    ? new float[][]{{0, 0}, {L, 0}, {L, 1}, {0, 1}}
                    : new float[][]{{0, 0}, {0, 1}, {L, 1}, {L, 0}};
            for (int i = 0; i < 4; i++) {
                consumer.addVertex(pose, c[i][0], c[i][1], c[i][2])
                        .setColor(r, g, b, a).setUv(uv[i][0], uv[i][1])
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(face.getStepX(), face.getStepY(), face.getStepZ());
            }
        }
    }

    /**
     * The in-plane horizontal axis: Z for east/west faces, X for the rest.
     */
    private static Direction.Axis uAxis(Direction face) {
        return face.getAxis() == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X;
    }

    /**
     * The in-plane second axis: Z for up/down faces, Y for the rest.
     */
    private static Direction.Axis vAxis(Direction face) {
        return face.getAxis() == Direction.Axis.Y ? Direction.Axis.Z : Direction.Axis.Y;
    }

    private static float span(float[] mn, float[] mx, Direction.Axis axis) {
        return mx[axis.ordinal()] - mn[axis.ordinal()];
    }

    /** The four corners of one face, wound to match the face normal (so the quad is front-facing). */
    private static float[][] faceCorners(float[] mn, float[] mx, Direction face) {
        // Indices 0, 1 and 2 are x, y and z. The order of each quad's corners must match the uv
        // rows built in emit, which pair with them by index.
        return switch (face) {
            case DOWN -> new float[][]{{mn[0],mn[1],mn[2]},{mx[0],mn[1],mn[2]},{mx[0],mn[1],mx[2]},{mn[0],mn[1],mx[2]}};
            case UP -> new float[][]{{mn[0],mx[1],mx[2]},{mx[0],mx[1],mx[2]},{mx[0],mx[1],mn[2]},{mn[0],mx[1],mn[2]}};
            case NORTH -> new float[][]{{mx[0],mn[1],mn[2]},{mn[0],mn[1],mn[2]},{mn[0],mx[1],mn[2]},{mx[0],mx[1],mn[2]}};
            case SOUTH -> new float[][]{{mn[0],mn[1],mx[2]},{mx[0],mn[1],mx[2]},{mx[0],mx[1],mx[2]},{mn[0],mx[1],mx[2]}};
            case WEST -> new float[][]{{mn[0],mn[1],mn[2]},{mn[0],mn[1],mx[2]},{mn[0],mx[1],mx[2]},{mn[0],mx[1],mn[2]}};
            case EAST -> new float[][]{{mx[0],mn[1],mx[2]},{mx[0],mn[1],mn[2]},{mx[0],mx[1],mn[2]},{mx[0],mx[1],mx[2]}};
        };
    }

    /** The jacket colour, brightened toward white by load, or amber when overloaded. */
    private static int liveTint(int rgb, IndoorCableBE be) {
        // Overload overrides the jacket colour entirely, ignoring load.
        if (be.isOverloaded()) return 0xFFFFB84A;                   // warm amber + full alpha
        float load = be.loadFraction();
        if (load <= 0f) return rgb;
        int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
        // Load moves each channel at most 35% of the way to 255. Example: red 100 at full load
        // gives 100 + 155 × 0.35 = 154.25, rounded to 154, with alpha forced to full.
        float k = 0.35f * load;
        return 0xFF000000 | (Math.round(r + (255 - r) * k) << 16)
                          | (Math.round(g + (255 - g) * k) << 8)
                          |  Math.round(b + (255 - b) * k);
    }

    /**
     * Starts from the cable's block grown by 0.5, then unions each bore end's block the same way.
     * Example: a cable at z 0 with a bore to z 5 gives z −0.5 to 6.5, so the whole tunnel stays
     * unculled.
     */
    @Override
    public AABB getRenderBoundingBox(IndoorCableBE be) {
        // A bore spans several blocks; widen so the whole run culls correctly.
        AABB box = new AABB(be.getBlockPos()).inflate(0.5);
        // Iterates over a fresh ArrayList built from bores(), not the returned collection itself.
        for (BlockPos bore : new java.util.ArrayList<>(be.bores())) {
            box = box.minmax(new AABB(bore).inflate(0.5));
        }
        return box;
    }
}
