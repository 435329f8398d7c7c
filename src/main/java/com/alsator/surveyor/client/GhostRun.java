/*
 * Animates a client-side ghost train along one cached pathway, keeping all its state in static
 * fields. start picks the pathway and the starting spline position. Each draw call advances s by
 * the SpeedPlan speed times the elapsed time and ends the run when a limit is hit. It then walks
 * the vehicle's length in 0.5 m stations, drawing roof strips and end panels and flashing boxes
 * around colliding blocks. The entry is looked up in PathwayClientCache every frame, so a removed
 * pathway ends the run on the next draw.
 */
package com.alsator.surveyor.client;

import com.alsator.surveyor.PathwayChecks;
import com.alsator.surveyor.core.PathSpline;
import com.alsator.surveyor.core.SpeedPlan;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;

/**
 * The ghost run: a client-side ghost of a train driving one pathway at the
 * speed plan's pace, drawn at the length of a vehicle on that pathway, with
 * blocks in its way flashing.
 *
 * <p>The run ends after one length of the pathway, on reaching the end of
 * an open pathway, after {@link #MAX_SECONDS}, or when stopped.
 */
public final class GhostRun
{
    /** The longest a ghost run may last, in game-time seconds. */
    public static final double MAX_SECONDS = 60;

    /**
     * Null means no run; active() and draw both key off it.
     */
    @Nullable
    private static UUID pathway;
    /** The ghost's place on the spline (metres). */
    private static double s;
    /** Metres covered since the run started. */
    private static double travelled;
    /**
     * NaN marks that no frame has drawn since start, so the first draw only records the time and
     * does not advance.
     */
    private static double lastTime = Double.NaN;
    /** The game time, in seconds, when the run began. */
    private static double started;

    private GhostRun() {}

    /** Starts a run from the given node, or from the spline's start when the node is not on the pathway. */
    public static void start(@Nullable UUID id, int node)
    {
        var entry = PathwayClientCache.get(id);
        if (entry == null) return;

        // indexOf gives a negative index when the node is not on the pathway; otherwise nodeS
        // turns the node index into metres along the spline.
        int swing = entry.pathway.indexOf(node);
        pathway = id;
        s = swing < 0 ? 0 : entry.spline().nodeS(swing);
        travelled = 0;
        lastTime = Double.NaN;
        Minecraft mc = Minecraft.getInstance();
        // Ticks divided by 20 give seconds. draw compares its now directly against this for
        // MAX_SECONDS, so callers must pass game-time seconds on the same scale.
        started = mc.level == null ? 0 : mc.level.getGameTime() / 20.0;
    }

    public static boolean active()
    {
        return pathway != null;
    }

    public static void stop()
    {
        pathway = null;
    }

    /**
     * Drives the ghost and paints it.
     */
    public static void draw(VertexConsumer distant, Matrix4f stagePose, Level level, double now)
    {
        // get(null) returns null, so a draw with no run just clears pathway again and returns.
        var entry = PathwayClientCache.get(pathway);
        if (entry == null)
        {
            pathway = null;               // the pathway is gone: stop quietly
            return;
        }
        PathSpline spline = entry.spline();
        SpeedPlan plan = entry.plan();

        // Advance at the plan's speed; the step is clamped so a long pause
        // does not make the ghost jump.
        if (!Double.isNaN(lastTime))
        {
            // dt is clamped to [0, 0.25] s. Example: a 2 s pause advances only 0.25 s worth, and a
            // clock that steps backwards advances nothing.
            double dt = Math.max(0, Math.min(0.25, now - lastTime));
            double v = plan.at(s);
            // s and travelled move together, but only s is wrapped later, so travelled keeps
            // counting past the end of a closed loop.
            s += v * dt;
            travelled += v * dt;
        }
        lastTime = now;

        // The first test ends a closed loop after one lap, the second ends an open pathway at its
        // end, and the third caps wall time. Example: a 300 m loop at a steady 10 m/s ends after
        // 30 s.
        if (travelled > spline.length() || (!spline.closed() && s >= spline.length()) || now - started > MAX_SECONDS)
        {
            pathway = null;
            return;
        }
        // Wrapping comes after the end check, so the open-pathway test sees the unwrapped s.
        s = spline.wrap(s);

        // Front and rear extent of the first vehicle on the pathway that
        // reports one, or a default length otherwise.
        double front = 2.5;
        double rear = 2.5;
        // This half-width sets both the drawn width and the span of the block scan.
        double half = StaffInput.checkHalfWidth();
        for (var t : PathwayClientCache.vehiclesOn(entry.pathway.id()))
        {
            // The first vehicle with a positive front wins, and its rear is taken with it, so the
            // two always come from the same report.
            if (t.now != null && t.now.front() > 0)
            {
                front = t.now.front();
                rear = t.now.rear();
                break;
            }
        }

        int colour = 0x5070E0FF;
        BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();
        // Stations every 0.5 m from the rear to the front. Example: 2.5 m each way gives 11
        // stations.
        for (double d = -rear; d <= front; d += 0.5)
        {
            // On a closed spline s + d is passed unwrapped to the lookups; on an open one it is
            // clamped to [0, length], so stations past an end pile up there.
            double wd = spline.closed() ? s + d : Math.max(0, Math.min(spline.length(), s + d));
            double wx = spline.x(wd);
            double wz = spline.z(wd);
            // The spline height is passed as the starting height, and scratch is reused for every
            // lookup.
            double y = PathwayChecks.groundAt(level, wx, spline.y(wd), wz, scratch);
            if (Double.isNaN(y)) y = spline.y(wd);  // no ground found: fall back to the spline's height
            double[] tg = spline.tangent(wd);
            // (-tz, tx) is the tangent turned 90° in the horizontal plane, scaled to the
            // half-width. The 0.25 m along the tangent makes each roof strip 0.5 m long, matching
            // the station spacing so the strips tile.
            double ox = -tg[1] * half;
            double oz = tg[0] * half;
            double ax = tg[0] * 0.25;
            double az = tg[1] * 0.25;
            // The ghost's body spans from 0.15 m to 1.7 m above the ground.
            float lo = (float) y + 0.15f;
            float hi = (float) y + 1.7f;
            // A thin roof strip across the full width at each step, plus an
            // upright panel at the front and rear ends.
            drawQuad(distant, stagePose, colour,
                wx - ox - ax, hi, wz - oz - az,
                wx + ox - ax, hi, wz + oz - az,
                wx + ox + ax, hi, wz + oz + az,
                wx - ox + ax, hi, wz - oz + az);
            // A station within about a quarter metre of the rear draws the rear panel; the first
            // station, at exactly -rear, always matches. The last station, whose next step would
            // pass front, draws the front panel.
            if (Math.abs(d + rear) < 0.26 || d + 0.5 > front)
                drawQuad(distant, stagePose, colour, wx - ox, lo, wz - oz, wx + ox, lo, wz + oz, wx + ox, hi, wz + oz, wx - ox, hi, wz - oz);

            // Blocks with collision in the ghost's way, one and two above the
            // ground, flash on and off.
            boolean scanned = (long) (now * 4) % 2 == 0;
            // Offsets across the width at 1 m spacing, starting half a block in from each edge.
            // Example: half 1.5 gives -1, 0 and 1; the 1e-6 keeps the last one despite rounding.
            for (double off = -half + 0.5; off <= half - 0.5 + 1e-6; off += 1)
            {
                int bx = (int) Math.floor(wx + -tg[1] * off);
                int bz = (int) Math.floor(wz + tg[0] * off);
                for (int dy = 1; dy <= 2; dy++)
                {
                    // The -0.01 makes a full block topping out at 64.0 read the block at 63, so
                    // the cells scanned are 64 and 65, where the body stands.
                    int by = (int) Math.floor(y - 0.01) + dy;
                    scratch.set(bx, by, bz);
                    BlockState bs = level.getBlockState(scratch);
                    // scanned follows the parity of whole quarter-seconds of now, so hits show for
                    // a quarter second and hide for the next. Each box is grown by 0.01 so its
                    // faces sit just outside the block's own faces.
                    if (!bs.isAir() && !bs.getCollisionShape(level, scratch).isEmpty() && scanned)
                        PathwayRenderer.box(distant, stagePose, bx - 0.01, by - 0.01, bz - 0.01, bx + 1.01, by + 1.01, bz + 1.01, 0x90FF2020, 0x90FF2020);
                }
            }
        }
    }

    /**
     * Emits the four corners in the order given, each with only a position through m and the
     * colour c; callers list the corners around the quad's edge.
     */
    private static void drawQuad(VertexConsumer out, Matrix4f m, int c, double x1, double y1, double z1, double x2, double y2, double z2, double x3, double y3, double z3, double x4, double y4, double z4)
    {
        out.addVertex(m, (float) x1, (float) y1, (float) z1).setColor(c);
        out.addVertex(m, (float) x2, (float) y2, (float) z2).setColor(c);
        out.addVertex(m, (float) x3, (float) y3, (float) z3).setColor(c);
        out.addVertex(m, (float) x4, (float) y4, (float) z4).setColor(c);
    }
}
