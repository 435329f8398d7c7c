/*
 * Draws the suspended power cables that leave a connector block entity, and provides the cable
 * geometry helpers as public static methods other renderers can call. For each linked position,
 * render asks drawsSpan whether this end owns the span and resolves both end points through the
 * attachPoint overloads. It then hands them to drawCable, which picks light, slack and segment
 * count, lays the points on a catenary and extrudes an eight-sided textured tube along them. Every
 * coordinate is relative to this connector's block origin, so the far end is shifted by the
 * difference between the two block positions. WireBounds and the culling overrides keep a span
 * drawn while its far end or sagging middle is on screen.
 */
package com.alsator.renderer;

import com.alsator.ModConfiguration;
import com.alsator.block.AirFryerBlock;
import com.alsator.block.BatteryControllerBlock;
import com.alsator.block.BreadSlicerBlock;
import com.alsator.block.BulkWasherBlock;
import com.alsator.block.CoffeeMachineBlock;
import com.alsator.block.ConnectorAnchor;
import com.alsator.block.ContactorBlock;
import com.alsator.block.DiagnosticJunctionBlock;
import com.alsator.block.FeMotorBlock;
import com.alsator.block.MainBreakerBlock;
import com.alsator.block.OvenBlock;
import com.alsator.block.PowerConnectorBlock;
import com.alsator.block.PowerDistributionUnitBlock;
import com.alsator.block.SecuritySensorBlock;
import com.alsator.block.SparkCrownBlock;
import com.alsator.block.StormCoilBlock;
import com.alsator.block.ToasterBlock;
import com.alsator.block.UniversalPowerCouplerBlock;
import com.alsator.block.WaterCoolerBlock;
import com.alsator.blockentity.PowerConnectorBE;
import com.alsator.chunkloader.core.CrownStuds;
import com.alsator.client.wire.WireTensionView;
import com.alsator.power.CouplerSockets;
import com.alsator.power.FeStudPanel;
import com.alsator.power.FeWireTerminal;
import com.alsator.power.ForeignTerminalNode;
import com.alsator.power.WireTension;
import com.alsator.power.WireTier;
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
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * The cable between two connectors. Each span is drawn by only one of its two ends
 * (see drawsSpan), so a single suspended span is never drawn twice.
 */
public class PowerConnectorRenderer implements BlockEntityRenderer<PowerConnectorBE> {

    private static final double TERMINAL_CENTRE = 0.6875;

    /**
     * Number of flat faces around the tube; ring, drawTube and drawCap size their arrays as SIDES
     * * 3 and step the angle by a full turn divided by this.
     */
    private static final int SIDES = 8;
    /**
     * Cable length in blocks over which the texture's V coordinate advances by one, so the texture
     * repeats every LAY_PERIOD blocks along the axis.
     */
    private static final double LAY_PERIOD = 0.55;

    private static final ResourceLocation WIRE_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("create_stats", "textures/block/wire.png");

    public PowerConnectorRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public void render(PowerConnectorBE be, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // With no links there is nothing to draw, so the buffer is never requested.
        if (be.links().isEmpty()) return;

        BlockPos mine = be.getBlockPos();
        VertexConsumer buf = wireBuffer(bufferSource);
        Matrix4f pose = poseStack.last().pose();
        // This end is resolved from the block state alone, in block-local units.
        Vec3 mineEnd = attachPoint(be.getBlockState());

        for (BlockPos theirs : be.links()) {
            if (!drawsSpan(be.getLevel(), mine, theirs)) continue;
            // The far end is resolved with this position as the link's other end, which is what
            // lets a coupler choose the socket the span enters.
            Vec3 theirEnd = attachPoint(be.getLevel(), theirs, mine);
            // The far end's local point is shifted by the block offset; e.g. a link to a block
            // three east gives x1 = 3 + theirEnd.x. The tier is looked up per link, so spans from
            // one connector can differ.
            drawCable(buf, pose, be.getLevel(), mine, theirs,
                    (float) mineEnd.x, (float) mineEnd.y, (float) mineEnd.z,
                    (float) (theirs.getX() - mine.getX() + theirEnd.x),
                    (float) (theirs.getY() - mine.getY() + theirEnd.y),
                    (float) (theirs.getZ() - mine.getZ() + theirEnd.z), packedLight,
                    be.tierOf(theirs));
        }
    }

    /**
     * Whether this end of a link is the one that draws the cable. Spans into stud panels
     * are never drawn from here; otherwise the end with the smaller packed position draws,
     * as do links to bridge targets and a coupler's links to anything that is not an FE
     * wire terminal or stud panel.
     */
    public static boolean drawsSpan(@Nullable BlockGetter level, BlockPos mine, BlockPos theirs) {
        // Checked first, so a stud panel is never drawn from here even when its packed position is
        // larger.
        if (isStudPanel(level, theirs)) return false;
        // Ordinary rule: of two plain connectors only the end with the smaller packed position
        // sees the other as larger, so exactly one of them draws.
        if (theirs.asLong() > mine.asLong()) return true;
        // Links into a bridge target are drawn from this end even when the target's packed
        // position is smaller.
        if (ForeignTerminalNode.isBridgeTarget(level, theirs)) return true;
        // A coupler on this end also draws its lower-ordered links, except into FE wire terminals
        // and stud panels; with no level this case cannot be tested and the answer is false.
        if (level != null && level.getBlockState(mine).getBlock() instanceof UniversalPowerCouplerBlock) {
            BlockEntity other = level.getBlockEntity(theirs);
            return !(other instanceof FeWireTerminal)
                    && !(other instanceof FeStudPanel);
        }
        return false;
    }

    /** Blocks that carry their own studs and draw their spans themselves. */
    public static boolean isStudPanel(@Nullable BlockGetter level, BlockPos pos) {
        // Without a level nothing counts as a stud panel, so drawsSpan falls back to its position
        // ordering.
        if (level == null) return false;
        Block block = level.getBlockState(pos).getBlock();
        return block instanceof PowerDistributionUnitBlock
                || block instanceof DiagnosticJunctionBlock
                || block instanceof BatteryControllerBlock
                || block instanceof MainBreakerBlock
                || block instanceof ContactorBlock
                || block instanceof SparkCrownBlock
                || block instanceof StormCoilBlock;
    }

    /**
     * Which point of a block a span leaves from: bridge targets give their own anchor,
     * everything else is resolved from its block state.
     */
    public static Vec3 attachPoint(@Nullable BlockGetter level, BlockPos pos) {
        // With no level the result is the block-centre fallback of the state overload.
        if (level == null) return attachPoint((BlockState) null);
        if (ForeignTerminalNode.isBridgeTarget(level, pos)) {
            return ForeignTerminalNode.anchorOf(level, pos);
        }
        return attachPoint(level.getBlockState(pos));
    }

    public static Vec3 attachPoint(@Nullable BlockGetter level,
                                   BlockPos pos, BlockPos from) {
        // Only a coupler needs the other end; every other block goes through the two-argument
        // overload, which also handles a null level.
        if (level != null && level.getBlockState(pos).getBlock() instanceof UniversalPowerCouplerBlock) {
            // a coupler has two sockets; the one used depends on the link's other end
            return CouplerSockets.anchor(level.getBlockState(pos),
                    CouplerSockets.endFor(level, pos, from));
        }
        return attachPoint(level, pos);
    }

    public static Vec3 attachPoint(@Nullable BlockState state) {
        // Motors and appliances are asked for their own point, in the same host-local units as the
        // rest of this method; a null state skips every branch and reaches the centre fallback.
        if (state != null && state.getBlock() instanceof FeMotorBlock) {
            return FeMotorRenderer.studAttachPoint(state);
        }
        // appliances anchor a span at their terminal rather than the middle of the body
        if (state != null && state.getBlock() instanceof CoffeeMachineBlock) {
            return CoffeeMachineRenderer.terminalAttachPoint(state);
        }
        if (state != null && state.getBlock() instanceof WaterCoolerBlock) {
            return WaterCoolerRenderer.terminalAttachPoint(state);
        }
        if (state != null && state.getBlock() instanceof AirFryerBlock) {
            return AirFryerRenderer.terminalAttachPoint(state);
        }
        if (state != null && state.getBlock() instanceof BulkWasherBlock) {
            return BulkWasherRenderer.terminalAttachPoint(state);
        }
        if (state != null && state.getBlock() instanceof OvenBlock) {
            return OvenRenderer.terminalAttachPoint(state);
        }
        if (state != null && state.getBlock() instanceof ToasterBlock) {
            return ToasterRenderer.terminalAttachPoint(state);
        }
        if (state != null && state.getBlock() instanceof BreadSlicerBlock) {
            return BreadSlicerRenderer.terminalAttachPoint(state);
        }
        if (state != null && state.getBlock() instanceof SecuritySensorBlock) {
            return SecuritySensorRenderer.terminalAttachPoint(state);
        }
        if (state != null && state.getBlock() instanceof SparkCrownBlock) {
            // The crown's bay centre depends on how far its facing turns it, so the facing name is
            // converted to a turn count before the three coordinates are read.
            double[] bay = CrownStuds
                    .bayCentre(CrownStuds
                            .turnsFor(state.getValue(SparkCrownBlock.FACING).getName()));
            return new Vec3(bay[0], bay[1], bay[2]);
        }
        if (state != null && state.getBlock() instanceof UniversalPowerCouplerBlock) {
            // With no link to inspect, a coupler attaches at its foreign socket.
            return CouplerSockets.anchor(state, CouplerSockets.End.FOREIGN);
        }
        if (state != null && state.getBlock() instanceof PowerConnectorBlock) {
            return connectorTerminal(state.getValue(PowerConnectorBlock.FACING),
                    state.getValue(PowerConnectorBlock.ANCHOR));
        }
        // Any other block, and a null state, attach at the centre of the block.
        return new Vec3(0.5, 0.5, 0.5);
    }

    /** Host-relative terminal point of a leg. */
    public static Vec3 connectorTerminal(Direction facing, ConnectorAnchor anchor) {
        // The anchor is first mapped into the plane of the face, then the point is pushed 0.1875
        // out along the facing and moved by the anchor's in-plane offset on each axis; e.g. facing
        // up gives y = 0.5 + 0.1875 = 0.6875 plus the anchor's Y offset.
        ConnectorAnchor inPlane = ConnectorAnchor.inPlaneOf(facing, anchor);
        return new Vec3(
                0.5 + facing.getStepX() * 0.1875 + inPlane.offset(Direction.Axis.X),
                0.5 + facing.getStepY() * 0.1875 + inPlane.offset(Direction.Axis.Y),
                0.5 + facing.getStepZ() * 0.1875 + inPlane.offset(Direction.Axis.Z));
    }

    /** The wire buffer, on the wire texture with no culling. */
    public static VertexConsumer wireBuffer(MultiBufferSource bufferSource) {
        // No culling makes both sides of every quad visible, so the winding of the quads written
        // by drawTube and drawCap does not matter.
        return Buffers.live(bufferSource, RenderType.entityCutoutNoCull(WIRE_TEXTURE));
    }

    /** Draw one suspended cable span at the standard tension. */
    public static void drawCable(VertexConsumer buf, Matrix4f m,
                                 float x0, float y0, float z0, float x1, float y1, float z1,
                                 int combinedLight, WireTier tier) {
        // Without a level this uses the standard tension and the light it is given unchanged.
        drawCable(buf, m, x0, y0, z0, x1, y1, z1, combinedLight, tier, WireTension.STANDARD.slack());
    }

    /** Level-aware cable: light and slack come from WireTensionView. */
    public static void drawCable(VertexConsumer buf, Matrix4f m,
                                 @Nullable BlockGetter level,
                                 BlockPos a, BlockPos b,
                                 float x0, float y0, float z0, float x1, float y1, float z1,
                                 int combinedLight, WireTier tier) {
        // Light and slack are looked up for the pair of block positions, so two spans from one
        // connector can sag differently.
        drawCable(buf, m, x0, y0, z0, x1, y1, z1,
                WireTensionView.light(a, b, combinedLight), tier, WireTensionView.slack(level, a, b));
    }

    public static void drawCable(VertexConsumer buf, Matrix4f m,
                                 float x0, float y0, float z0, float x1, float y1, float z1,
                                 int combinedLight, WireTier tier, double slack) {
        double dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
        // Coincident end points give no direction to build the tube frame from, so nothing is
        // drawn.
        if (Math.sqrt(dx * dx + dy * dy + dz * dz) < 1.0e-4) return;

        // More segments on a longer span so the curve reads smooth, not angular.
        int segments = Mth.clamp((int) Math.round(
                Math.sqrt(dx * dx + dy * dy + dz * dz) / 0.5), 6, 48);
        // Segment count is about two per block of straight-line length, clamped to 6..48: a
        // 2-block span rounds to 4 and is raised to 6, a 10-block span gets 20, a 30-block span
        // would get 60 and is capped at 48.
        double[][] axis = catenary(x0, y0, z0, x1, y1, z1, segments, slack);

        // The tube is drawn 15% wider than the tier's half thickness and coloured only by strandA.
        double halfWidth = tier.halfThickness() * 1.15;
        drawTube(buf, m, axis, combinedLight, halfWidth, tier.strandA());
    }

    /**
     * Extrude an 8-sided tube along a polyline. UVs scroll along the axis and march
     * around it. Each quad gets one faceted normal.
     */
    public static void drawTube(VertexConsumer buf, Matrix4f m, double[][] axis,
                                int combinedLight, double radius, int[] strands) {
        // At least two axis points are needed for one segment.
        int last = axis.length - 1;
        if (last < 1) return;
        double r = radius;
        double v = 0;
        // The first frame comes from the start tangent and an arbitrary perpendicular; b = n x t
        // completes an orthonormal frame, since t is unit and n is a unit vector square to it.
        double[] t = tangent(axis, 0, last);
        double[] n = perpendicular(t);
        double[] b = cross(n, t);

        // Two cross-sections of SIDES points, packed flat as x, y, z, are kept: ring0 is the
        // previous one and ring1 the new one, each with its outward unit directions.
        double[] ring0 = new double[SIDES * 3];
        double[] norm0 = new double[SIDES * 3];
        double[] ring1 = new double[SIDES * 3];
        double[] norm1 = new double[SIDES * 3];
        ring(axis[0], n, b, r, norm0, ring0);

        for (int i = 0; i < last; i++) {
            double[] p0 = axis[i];
            double[] p1 = axis[i + 1];
            double segLen = Math.sqrt((p1[0] - p0[0]) * (p1[0] - p0[0])
                    + (p1[1] - p0[1]) * (p1[1] - p0[1])
                    + (p1[2] - p0[2]) * (p1[2] - p0[2]));
            // The tangent at an interior point runs from its previous to its next neighbour, so
            // each ring lies across the bend rather than square to only one segment.
            double[] tn = tangent(axis, i + 1, last);
            // Parallel transport: re-project the previous normal onto the new tangent.
            // A fixed frame twists visibly the moment the span banks.
            n = transport(n, tn);
            b = cross(n, tn);
            ring(p1, n, b, r, norm1, ring1);

            // V is the distance travelled along the axis in units of LAY_PERIOD and keeps growing
            // across segments, so the texture runs on without seams; a first segment of 0.5 blocks
            // spans V from 0 to about 0.91.
            float aU0 = (float) (v / LAY_PERIOD);
            float aU1 = (float) ((v + segLen) / LAY_PERIOD);

            for (int s = 0; s < SIDES; s++) {
                int s0 = s * 3, s1 = ((s + 1) % SIDES) * 3;
                // U goes from 0 to 1 once around the tube, one eighth per face.
                float c0 = s / (float) SIDES, c1 = (s + 1) / (float) SIDES;
                // one faceted normal for the quad, normalised
                double sx = norm0[s0] + norm0[s1] + norm1[s0] + norm1[s1];
                double sy = norm0[s0 + 1] + norm0[s1 + 1] + norm1[s0 + 1] + norm1[s1 + 1];
                double sz = norm0[s0 + 2] + norm0[s1 + 2] + norm1[s0 + 2] + norm1[s1 + 2];
                double ll = Math.sqrt(sx * sx + sy * sy + sz * sz);
                // If the four corner directions cancel out, the normal falls back to straight up.
                float nx = ll < 1.0e-9 ? 0 : (float) (sx / ll);
                float ny = ll < 1.0e-9 ? 1 : (float) (sy / ll);
                float nz = ll < 1.0e-9 ? 0 : (float) (sz / ll);

                // Corners are written ring0-s0, ring0-s1, ring1-s1, ring1-s0, giving one quad per
                // face between the two rings.
                put(buf, m, ring0, s0, c0, aU0, strands, combinedLight, nx, ny, nz);
                put(buf, m, ring0, s1, c1, aU0, strands, combinedLight, nx, ny, nz);
                put(buf, m, ring1, s1, c1, aU1, strands, combinedLight, nx, ny, nz);
                put(buf, m, ring1, s0, c0, aU1, strands, combinedLight, nx, ny, nz);
            }
            // The new ring becomes the previous one for the next segment; copying lets the same
            // four arrays serve the whole tube.
            System.arraycopy(ring1, 0, ring0, 0, ring0.length);
            System.arraycopy(norm1, 0, norm0, 0, norm0.length);
            v += segLen;
        }
    }

    private static double[] tangent(double[][] axis, int i, int last) {
        // Central difference between neighbours, reduced to a one-sided difference at either end
        // because the indices are clamped to 0..last; coincident points give straight up.
        int a = Math.max(0, i - 1);
        int c = Math.min(last, i + 1);
        double tx = axis[c][0] - axis[a][0];
        double ty = axis[c][1] - axis[a][1];
        double tz = axis[c][2] - axis[a][2];
        return normalize(tx, ty, tz, 0, 1, 0);
    }

    /** An initial normal perpendicular to a tangent. */
    private static double[] perpendicular(double[] t) {
        // The reference switches to X when the tangent is nearly vertical, so the cross product
        // does not collapse; the X fallback covers a zero tangent.
        double[] ref = Math.abs(t[1]) > 0.9 ? new double[]{1, 0, 0} : new double[]{0, 1, 0};
        double[] n = cross(ref, t);
        return normalize(n[0], n[1], n[2], 1, 0, 0);
    }

    /** Re-project a normal onto the plane of a new tangent. */
    private static double[] transport(double[] n, double[] t) {
        // Removes the old normal's component along the new tangent; when the old normal is nearly
        // parallel to the tangent nothing is left, and a fresh perpendicular is chosen instead.
        double dot = n[0] * t[0] + n[1] * t[1] + n[2] * t[2];
        double rx = n[0] - t[0] * dot;
        double ry = n[1] - t[1] * dot;
        double rz = n[2] - t[2] * dot;
        if (rx * rx + ry * ry + rz * rz < 1.0e-12) return perpendicular(t);
        return normalize(rx, ry, rz, 1, 0, 0);
    }

    /** Outward unit directions around a point, plus the matching ring vertex for each. */
    private static void ring(double[] c, double[] n, double[] b, double r, double[] nrm, double[] out) {
        for (int s = 0; s < SIDES; s++) {
            // Side s sits at s * 45 degrees; each nrm entry is unit length because n and b are
            // orthonormal, and the vertex lies r away from c along it.
            double a = Math.PI * 2.0 * s / SIDES;
            double cs = Math.cos(a), sn = Math.sin(a);
            int i3 = s * 3;
            nrm[i3] = n[0] * cs + b[0] * sn;
            nrm[i3 + 1] = n[1] * cs + b[1] * sn;
            nrm[i3 + 2] = n[2] * cs + b[2] * sn;
            out[i3] = c[0] + nrm[i3] * r;
            out[i3 + 1] = c[1] + nrm[i3 + 1] * r;
            out[i3 + 2] = c[2] + nrm[i3 + 2] * r;
        }
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[]{a[1] * b[2] - a[2] * b[1],
                a[2] * b[0] - a[0] * b[2],
                a[0] * b[1] - a[1] * b[0]};
    }

    private static double[] normalize(double x, double y, double z, double fx, double fy, double fz) {
        double l = Math.sqrt(x * x + y * y + z * z);
        // Near-zero vectors return the caller's fallback instead of dividing by almost nothing.
        if (l < 1.0e-9) return new double[]{fx, fy, fz};
        return new double[]{x / l, y / l, z / l};
    }

    /**
     * (x0,y0,z0) -> (x1,y1,z1) laid out as y(x) = a * cosh((x - k) / a) + off along the
     * horizontal run; a straight line when the run is vertical or the cable has no
     * length to spare.
     *
     * @param slack ratio of cable length to the straight-line gap; see WireTension
     */
    private static double[][] catenary(double x0, double y0, double z0,
                                       double x1, double y1, double z1,
                                       int segments, double slack) {
        double dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
        // d is the horizontal run; the curve is solved in the vertical plane through both ends,
        // then spread back along dx and dz.
        double d = Math.sqrt(dx * dx + dz * dz);
        double[][] out = new double[segments + 1][];

        double lmax = slack * Math.sqrt(dx * dx + dy * dy + dz * dz);
        // m is the chord length left after removing the height difference, per unit of horizontal
        // run; with slack 1 the cable equals the straight gap, m comes out as 1 and the span is
        // drawn straight.
        double m = d < 1.0e-4 ? 0 : Math.sqrt(Math.max(1.0e-9, lmax * lmax - dy * dy)) / d;
        // sinh(z)/z is never below 1, so m <= 1 has no sagging solution, and a vertical run has no
        // horizontal axis to hang on.
        if (d < 1.0e-4 || m <= 1.0) {
            for (int i = 0; i <= segments; i++) {
                double t = i / (double) segments;
                out[i] = new double[]{x0 + dx * t, y0 + dy * t, z0 + dz * t};
            }
            return out;
        }

        // Bisect for z with sinh(z) / z == m; the catenary parameter is then d / (2z).
        double lo = 0, hi = 1;
        // Doubles hi until the ratio reaches m, so the root is bracketed by lo and hi; since
        // sinh(1)/1 is about 1.18, any m up to that keeps the first bracket of 0 to 1.
        while (Math.sinh(hi) / hi < m) {
            lo = hi;
            hi *= 2;
        }
        // 24 halvings shrink the bracket to 2^-24 of its width.
        for (int i = 0; i < 24; i++) {
            double mid = (lo + hi) / 2;
            if (Math.sinh(mid) / mid < m) lo = mid; else hi = mid;
        }
        double z = (lo + hi) / 2;
        double a = d / (2.0 * z);
        // k is the horizontal position of the curve's lowest point, measured from the start; m > 1
        // implies lmax > |dy|, so both sides of the logarithm's ratio are positive.
        double k = (d - a * Math.log((lmax + dy) / (lmax - dy))) * 0.5;
        // off shifts the curve so it passes through height 0 at t = 0; e.g. with dy = 0, k = d/2
        // and off = -a cosh z, so y(0) = a cosh z - a cosh z = 0.
        double off = (dy - lmax * Math.cosh(z) / Math.sinh(z)) * 0.5;

        for (int i = 0; i <= segments; i++) {
            double t = i / (double) segments;
            // Only height follows the catenary; x and z still advance linearly with t, so points
            // are spaced evenly over the horizontal run, not along the cable.
            double y = a * Math.cosh((d * t - k) / a) + off;
            out[i] = new double[]{x0 + dx * t, y0 + y, z0 + dz * t};
        }
        return out;
    }

    /**
     * Unpacks one ring vertex from its flat offset i3.
     */
    private static void put(VertexConsumer buf, Matrix4f m, double[] ring, int i3,
                            float fx, float fy, int[] strands, int combinedLight,
                            float nx, float ny, float nz) {
        put(buf, m, (float) ring[i3], (float) ring[i3 + 1], (float) ring[i3 + 2],
                fx, fy, strands, combinedLight, nx, ny, nz);
    }

    private static void put(VertexConsumer buf, Matrix4f m, float x, float y, float z,
                            float fx, float fy, int[] strands, int combinedLight,
                            float nx, float ny, float nz) {
        // Colour takes the first three strand entries with full alpha, so strands must hold at
        // least three values.
        buf.addVertex(m, x, y, z)
            .setColor(strands[0], strands[1], strands[2], 255)
            .setUv(fx, fy)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(combinedLight)
            .setNormal(nx, ny, nz);
    }

    /** A cap disc so the open end of the tube is not hollow. */
    public static void drawCap(VertexConsumer buf, Matrix4f m, double[] c, double[] n,
                               double r, int[] strands, int combinedLight) {
        // n is the face direction and is used directly as the normal, so it should be unit length
        // for the ring to come out round.
        double[] u = perpendicular(n);
        double[] w = cross(u, n);
        double[] norm = new double[SIDES * 3];
        double[] ring = new double[SIDES * 3];
        ring(c, u, w, r, norm, ring);
        float nx = (float) n[0], ny = (float) n[1], nz = (float) n[2];
        for (int s = 0; s < SIDES; s++) {
            int s0 = s * 3, s1 = ((s + 1) % SIDES) * 3;
            float c0 = s / (float) SIDES, c1 = (s + 1) / (float) SIDES;
            // Each wedge is one quad whose fourth vertex repeats the centre, so it renders as a
            // triangle from the centre to two neighbouring ring points.
            buf.addVertex(m, (float) c[0], (float) c[1], (float) c[2]).setColor(strands[0], strands[1], strands[2], 255).setUv(0.5f, 0.5f)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(combinedLight).setNormal(nx, ny, nz);
            buf.addVertex(m, (float) ring[s0], (float) ring[s0 + 1], (float) ring[s0 + 2]).setColor(strands[0], strands[1], strands[2], 255).setUv(c0, 1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(combinedLight).setNormal(nx, ny, nz);
            buf.addVertex(m, (float) ring[s1], (float) ring[s1 + 1], (float) ring[s1 + 2]).setColor(strands[0], strands[1], strands[2], 255).setUv(c1, 1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(combinedLight).setNormal(nx, ny, nz);
            buf.addVertex(m, (float) c[0], (float) c[1], (float) c[2]).setColor(strands[0], strands[1], strands[2], 255).setUv(0.5f, 0.5f)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(combinedLight).setNormal(nx, ny, nz);
        }
    }

    /**
     * Bounds of a connector and its linked blocks, stretched downwards by the sag the
     * loosest cable would have over the widest horizontal span.
     */
    public static final class WireBounds {
        // the loosest tension any span can have bounds the sag of every link
        private static final double SAG_PER_BLOCK = WireTension.loosest().sagPerBlock();

        /**
         * span tracks the widest horizontal extent of the box so far, the larger of its X and Z
         * sizes rather than the diagonal.
         */
        private double minX, minY, minZ, maxX, maxY, maxZ, span;

        public WireBounds(BlockPos mine) {
            // Starts as the connector's own block cube.
            minX = mine.getX(); minY = mine.getY(); minZ = mine.getZ();
            maxX = mine.getX() + 1.0; maxY = mine.getY() + 1.0; maxZ = mine.getZ() + 1.0;
        }

        public void include(BlockPos theirs) {
            minX = Math.min(minX, theirs.getX()); minY = Math.min(minY, theirs.getY());
            minZ = Math.min(minZ, theirs.getZ());
            maxX = Math.max(maxX, theirs.getX() + 1.0); maxY = Math.max(maxY, theirs.getY() + 1.0);
            maxZ = Math.max(maxZ, theirs.getZ() + 1.0);
            // Measured after the box grows, so it includes the connector's own block; e.g. a
            // connector at x 0 linked to x 10 gives an X size of 11.
            span = Math.max(span, Math.max(maxX - minX, maxZ - minZ));
        }

        public AABB build() {
            // Only the bottom moves: the box drops by span times the loosest sag per block plus
            // half a block, so an 11-wide box drops 11 * SAG_PER_BLOCK + 0.5.
            return new AABB(minX, minY, minZ, maxX, maxY, maxZ)
                    .expandTowards(0.0, -(span * SAG_PER_BLOCK + 0.5), 0.0);
        }
    }

    /**
     * With no links the result is the connector's own block plus the half-block drop.
     */
    public static AABB wireBounds(BlockPos mine, Iterable<BlockPos> links) {
        WireBounds bounds = new WireBounds(mine);
        for (BlockPos theirs : links) bounds.include(theirs);
        return bounds.build();
    }

    // spans reach far beyond the connector's own block
    @Override
    public boolean shouldRenderOffScreen(PowerConnectorBE be) {
        return true;
    }

    /**
     * The distance is 64 plus the connector's wire range, passed through the configured cap.
     */
    public int getViewDistance() {
        // far enough to cover the longest wire the connector can hold
        return ModConfiguration.cappedViewDistance(64 + PowerConnectorBE.wireRange());
    }

    @Override
    public AABB getRenderBoundingBox(PowerConnectorBE be) {
        // Rebuilt from the current links on every call, so added or removed links change culling
        // at once.
        return wireBounds(be.getBlockPos(), be.links());
    }
}
