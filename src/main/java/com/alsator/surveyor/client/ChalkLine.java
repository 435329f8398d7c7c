/*
 * Draws an animated chalk line from the staff's nozzle to the current painting subject, once per
 * frame through draw. Two hooks, handNozzle and worldNozzle, record where the nozzle was last seen
 * and when. draw reads StaffInput.paintingFrom and moves a three-phase state machine (IDLE, CAST,
 * REWIND) by the time since phaseAt. It then places the nozzle in the world, computes the far end,
 * and emits sagging beam segments plus a small box through PathwayRenderer. Phase changes happen
 * even on frames where the nozzle cannot be placed, but nothing is drawn unless a nozzle report is
 * under STALE_NANOS old.
 */
package com.alsator.surveyor.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * The chalk line from the staff's nozzle to whatever is being painted.
 *
 * <p>One chalk line at a time, so the state is static: while something is
 * painting, the far end is cast out to it; when painting stops, the line is
 * rewound – pulled back along itself from the far end to the nozzle. WHAT is
 * being painted is the shared {@link StaffInput} subject; this decides only
 * HOW that reads.
 *
 * <p>{@link #paidOut} reports how many metres of the line are out right now.
 */
public final class ChalkLine
{
    private ChalkLine() {}

    /** How long the far end takes getting out, and then coming back. */
    static final double CAST_SECONDS = 0.25;
    /**
     * Both durations divide the seconds since phaseAt. The cast fraction is clamped to [0, 1] in
     * far and the rewind fraction is clamped in smooth, so after either duration the far end rests
     * at its target.
     */
    static final double REWIND_SECONDS = 0.45;

    /**
     * How long the render hook may lapse before the nozzle counts as put
     * away.
     */
    static final long STALE_NANOS = 250_000_000L;

    /** Blue chalk, slightly see-through so the painted path shows under it. */
    static final int COLOUR = 0xF03A72D6;
    /** The far end: a small box with a lighter top. */
    static final int HOOK_TOP = 0xFFE9C46E;
    static final int HOOK_SIDE = 0xFF9C6A26;

    /**
     * IDLE means no line is out. In CAST the far end travels from the nozzle to anchor and stays
     * there. In REWIND it travels from rewindFrom back to the nozzle.
     */
    private enum Phase { IDLE, CAST, REWIND }

    private static Phase phase = Phase.IDLE;
    /** The far end's target while casting. */
    @Nullable
    private static Vec3 anchor;
    /** Where the line's far end was the instant the rewind began. */
    @Nullable
    private static Vec3 rewindFrom;
    /**
     * Util.getNanos time at which the current phase began; far and the rewind timeout both measure
     * from it.
     */
    private static long phaseAt;
    /**
     * Nozzle-to-far-end distance from the last frame that drew. draw never resets it, so paidOut()
     * masks it while IDLE.
     */
    private static double paidOut;

    /**
     * Whether the nozzle was last reported in hand view (true) or at a plain
     * world position (false). A mismatch with the current camera type means
     * the nozzle is not drawn.
     */
    private static boolean handView;
    /** Hand view: the nozzle's place in the viewport, to push back through the pose. */
    private static float ndcX;
    private static float ndcY;
    /** Hand view: where the nozzle sits along the ray in camera-local view space. */
    private static float eyeZ;
    /** World view: the nozzle in world coordinates. */
    private static double worldX;
    private static double worldY;
    private static double worldZ;
    /**
     * Long.MIN_VALUE marks that no report has arrived yet. nozzle() tests for it before
     * subtracting, because now - Long.MIN_VALUE would overflow.
     */
    private static long nozzleAt = Long.MIN_VALUE;

    /**
     * The render hook's word that the nozzle is in the hand, in this frame's
     * viewport space, at this time.
     */
    static void handNozzle(float ndcX, float ndcY, float eyeZ, long nanoTime)
    {
        handView = true;
        ChalkLine.ndcX = ndcX;
        ChalkLine.ndcY = ndcY;
        ChalkLine.eyeZ = eyeZ;
        // The timestamp must come from the same clock as Util.getNanos in draw, because nozzle()
        // measures the gap against STALE_NANOS.
        nozzleAt = nanoTime;
    }

    /** The level-stage hook's word: the nozzle at a plain world position. */
    static void worldNozzle(double x, double y, double z, long nanoTime)
    {
        // Clearing handView means a first-person camera rejects this report in nozzle() until the
        // hand hook reports again.
        handView = false;
        worldX = x;
        worldY = y;
        worldZ = z;
        nozzleAt = nanoTime;
    }

    /** A chalked line is out between the nozzle and its far end. */
    static boolean out()
    {
        return phase != Phase.IDLE;
    }

    /**
     * How far the line reaches out from the nozzle right now. Rewound all
     * the way in, it is zero.
     */
    static double paidOut()
    {
        // Rewound all the way in, the line is recalled whatever paidOut last
        // held.
        return phase == Phase.IDLE ? 0 : paidOut;
    }

    /**
     * Called once per frame. stagePose carries world coordinates into the vertex consumer, and
     * view is used only to unproject a hand-view nozzle.
     */
    static void draw(VertexConsumer distant, Matrix4f stagePose, Camera camera, Matrix4f view)
    {
        long now = Util.getNanos();
        Vec3 paintingFrom = StaffInput.paintingFrom();
        // The nozzle is resolved before the phase switch, because a CAST that ends this frame
        // needs the far end's current place as the start of the rewind.
        Vec3 nozzleHand = nozzle(camera, view, now);

        switch (phase)
        {
            case IDLE -> {
                // Something started painting: throw the line out to it.
                if (paintingFrom != null) cast(paintingFrom, now);
            }
            case CAST -> {
                if (paintingFrom == null)
                {
                    // Painting stopped: pull the line back in from wherever
                    // the far end has got to.
                    Vec3 from = nozzleHand == null ? anchor : far(nozzleHand, now);
                    phase = Phase.REWIND;
                    rewindFrom = from;
                    // Resetting phaseAt starts the rewind clock at zero, so far() begins at
                    // rewindFrom.
                    phaseAt = now;
                }
                else if (!paintingFrom.equals(anchor))
                {
                    // Another anchor: the far end moves on to it.
                    cast(paintingFrom, now);
                }
            }
            case REWIND -> {
                if (paintingFrom != null)
                {
                    // Painting resumed mid-recall: throw a fresh line
                    // instead of waiting out the pull-in.
                    cast(paintingFrom, now);
                }
                else if ((now - phaseAt) / 1e9 >= REWIND_SECONDS)
                {
                    // The rewind ends on time alone. By then smooth has reached 1 and the far end
                    // sits on the nozzle, so dropping anchor and rewindFrom loses nothing visible.
                    phase = Phase.IDLE;
                    anchor = null;
                    rewindFrom = null;
                }
            }
        }

        // Only a line that is out, from a nozzle that can be placed, is drawn.
        if (phase == Phase.IDLE || nozzleHand == null) return;

        // The far end is computed after the switch, so a cast that began this frame sits at the
        // nozzle (t = 0, fraction 0). line() then skips the zero-length chalk, and only the hook
        // is drawn.
        Vec3 far = far(nozzleHand, now);
        paidOut = nozzleHand.distanceTo(far);
        line(distant, stagePose, camera.getPosition(), nozzleHand, far);
        hook(distant, stagePose, far);
    }

    /**
     * Every cast, including a retarget to a new anchor, restarts the clock. The far end therefore
     * snaps back to the nozzle and flies out again over CAST_SECONDS.
     */
    private static void cast(Vec3 anchor, long nanoTime)
    {
        phase = Phase.CAST;
        ChalkLine.anchor = anchor;
        rewindFrom = null;
        phaseAt = nanoTime;
    }

    /** Where the line's far end is right now – on its way out, or pulling back in. */
    private static Vec3 far(Vec3 nozzleHand, long now)
    {
        double t = (now - phaseAt) / 1e9;
        // A REWIND with no recorded start falls through to the anchor path; with no anchor either,
        // the far end sits on the nozzle.
        if (phase == Phase.REWIND && rewindFrom != null)
            return rewindFrom.lerp(nozzleHand, smooth(t / REWIND_SECONDS));
        Vec3 a = anchor;
        if (a == null) return nozzleHand;

        // The cast eases out hard (a flicked throw that lands), the rewind
        // eases in and out.
        double out = Math.min(1, Math.max(0, t / CAST_SECONDS));
        // Cubic ease-out. Example: 0.125 s into the cast gives a raw fraction of 0.5, which
        // becomes 1 - 0.5³ = 0.875 of the way to the anchor.
        out = 1 - (1 - out) * (1 - out) * (1 - out);
        return nozzleHand.lerp(a, out);
    }

    private static double smooth(double t)
    {
        double c = Math.min(1, Math.max(0, t));
        // Smoothstep, 3c² - 2c³: it maps 0.5 to 0.5 and has zero slope at both ends, so the pull
        // starts and stops gently.
        return c * c * (3 - 2 * c);
    }

    /** The chalk itself: evenly paced segments, sagging under their own weight. */
    private static void line(VertexConsumer distant, Matrix4f stagePose, Vec3 eye, Vec3 from, Vec3 to)
    {
        double length = from.distanceTo(to);
        // Shorter than a millimetre draws nothing, which also avoids zero-length beams.
        if (length < 1e-3) return;

        // One segment per 1.5 m, at least 2 and at most 24. Example: 10 m gives ceil(6.67) = 7
        // segments, and 40 m gives 27, capped to 24.
        int segments = Math.max(2, Math.min(24, (int) Math.ceil(length / 1.5)));
        // Sag is 1.5% of the length, capped at 0.25 m, which is reached at about 16.7 m. Example:
        // 10 m sags 0.15 m at the middle.
        double sag = Math.min(0.25, length * 0.015);
        Vec3 prev = from;
        for (int i = 1; i <= segments; i++)
        {
            double f = (double) i / segments;
            // sin(πf) is zero at f = 0 and f = 1, so the ends stay on the nozzle and the far end
            // while the dip peaks at the midpoint.
            Vec3 pos = from.lerp(to, f).add(0, -Math.sin(Math.PI * f) * sag, 0);
            // The beam widens with distance from the eye so the line reads
            // about the same near the nozzle and far out.
            float radius = (float) Math.max(0.006, 0.0015 * prev.add(pos).scale(0.5).distanceTo(eye));
            PathwayRenderer.beam(distant, stagePose, prev, pos, radius, COLOUR);
            prev = pos;
        }
    }

    private static void hook(VertexConsumer distant, Matrix4f stagePose, Vec3 tip)
    {
        double s = 0.035;
        // A 0.07 m square, 0.05 m tall, resting on the tip, with HOOK_TOP on its top face and
        // HOOK_SIDE on its sides.
        PathwayRenderer.box(distant, stagePose, tip.x - s, tip.y, tip.z - s, tip.x + s, tip.y + 0.05, tip.z + s, HOOK_TOP, HOOK_SIDE);
    }

    /**
     * The nozzle's tip in the world right now, or null when it has not been
     * reported recently, does not match the current camera type, or cannot
     * be placed.
     */
    @Nullable
    private static Vec3 nozzle(Camera camera, Matrix4f view, long now)
    {
        if (nozzleAt == Long.MIN_VALUE || now - nozzleAt > STALE_NANOS) return null;
        // Hand reports are only valid in first person, and world reports only in other camera
        // types; after a camera switch, the stale kind is ignored.
        if (handView != Minecraft.getInstance().options.getCameraType().isFirstPerson()) return null;
        if (!handView) return new Vec3(worldX, worldY, worldZ);

        // Unproject the nozzle's place in the viewport into a view-space ray
        // and cut it at the nozzle's depth.
        Matrix4f inverse = new Matrix4f(view).invert();
        // NDC depths -1 and 1 give two points on the ray through the nozzle's screen place;
        // inverting view and dividing by w turns them into view-space points.
        Vector4f near = inverse.transform(new Vector4f(ndcX, ndcY, -1, 1));
        Vector4f far = inverse.transform(new Vector4f(ndcX, ndcY, 1, 1));
        // A w near zero would blow up the perspective divide, so the nozzle is treated as
        // unplaceable this frame.
        if (Math.abs(near.w) < 1e-9f || Math.abs(far.w) < 1e-9f) return null;
        near.div(near.w);
        far.div(far.w);
        float span = far.z - near.z;
        if (Math.abs(span) < 1e-9f) return null;  // the ray runs in the plane: no unique cut
        // t is the fraction along near-to-far where z equals eyeZ; x and y are taken at that
        // fraction, and z is set to eyeZ exactly.
        float t = (eyeZ - near.z) / span;
        Vector3f local = new Vector3f(
            near.x + t * (far.x - near.x),
            near.y + t * (far.y - near.y),
            eyeZ);
        // Rotate the view-space point by the camera's rotation to get the
        // world offset from the camera.
        camera.rotation().transform(local);
        // The rotated offset is camera-relative, so adding the camera position gives world
        // coordinates.
        return camera.getPosition().add(local.x, local.y, local.z);
    }
}
