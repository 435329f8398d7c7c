package com.alsator.compat.lambdynlights;

import dev.lambdaurora.lambdynlights.api.behavior.DynamicLightBehavior;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;

/**
 * Dynamic light emitted along a stage light's beam: a cone from the source point along the aim
 * direction, at full brightness up to the peak distance, fading toward {@link #MIN_BRIGHTNESS} by the
 * far distance, and softened at the rim and at both ends of the beam.
 *
 * <p>This behavior only answers geometry queries ({@link #lightAtPos}); {@link StageLightDynamicLightClient}
 * feeds it the live beam every client tick.
 */
public final class StageLightBeamBehavior implements DynamicLightBehavior {

    /** Brightness the beam fades to beyond the peak distance. */
    private static final double MIN_BRIGHTNESS = 1.0;
    /** Upper bound on the cone radius. */
    public static final double MAX_CONE_RADIUS = 16.0;
    /** Blocks over which the beam fades in at the source and out at the tip (at most half the range). */
    private static final double END_FADE = 4.0;
    /** Fraction of the cone radius over which the light fades out at the rim. */
    private static final double RIM_FADE = 0.4;
    /** Tip fade length, in blocks, used when the beam ends at a wall. */
    public static final int OCCLUDED_OVERSHOOT = 3;

    /**
     * Source, direction and limits are normalised in set(), so lightAtPos can rely on a unit
     * direction and range, peakDistance and farDistance all at least 1.
     */
    private double sx, sy, sz;        // source (emit) point
    private double dx, dy, dz;        // unit aim direction
    private int range;                // throw, blocks from the source
    private int peakDistance;      // distance up to which the beam stays at full brightness
    private int farDistance;       // distance at which the beam has faded to MIN_BRIGHTNESS
    private int brightness;           // brightness at the source, 0–15
    /** 1–10: how fast the cone widens with distance. */
    private int focus;
    /** 2–16: caps the cone radius. */
    private int lightSpread;
    /** Set when the beam's reach was cut short by a block. */
    private boolean occluded;
    private boolean removed;
    private boolean changed = true;

    /**
     * Values from the last reported change; update() compares against these so small drift does
     * not trigger a relight every tick.
     */
    private int lastSbx, lastSby, lastSbz, lastRange, lastPeakDistance, lastFarDistance, lastBrightness,
            lastFocus, lastLightSpread;
    private boolean lastOccluded;
    private double lastDx, lastDy, lastDz;

    public StageLightBeamBehavior(double sx, double sy, double sz, double dx, double dy, double dz,
            int range, int peakDistance, int farDistance, int brightness, int focus, int lightSpread,
            boolean occluded) {
        set(sx, sy, sz, dx, dy, dz, range, peakDistance, farDistance, brightness, focus, lightSpread, occluded);
        // The first state counts as already seen, but changed starts true so the manager still
        // lights it once.
        snapshot();
    }

    /** Feeds in the latest emission geometry; re-arms the recalc flag when anything noticeably changed. */
    public void update(double sx, double sy, double sz, double dx, double dy, double dz,
            int range, int peakDistance, int farDistance, int brightness, int focus, int lightSpread,
            boolean occluded) {
        set(sx, sy, sz, dx, dy, dz, range, peakDistance, farDistance, brightness, focus, lightSpread, occluded);
        // The source is compared by block only and the direction within 0.02 per axis, so
        // sub-block motion or a slight wobble does not cause a recalculation.
        if (Mth.floor(sx) != lastSbx || Mth.floor(sy) != lastSby || Mth.floor(sz) != lastSbz
                || range != lastRange || peakDistance != lastPeakDistance || farDistance != lastFarDistance
                || brightness != lastBrightness || focus != lastFocus || lightSpread != lastLightSpread
                || occluded != lastOccluded
                || Math.abs(dx - lastDx) > 0.02 || Math.abs(dy - lastDy) > 0.02 || Math.abs(dz - lastDz) > 0.02) {
            snapshot();
            changed = true;
        }
    }

    private void set(double sx, double sy, double sz, double dx, double dy, double dz,
            int range, int peakDistance, int farDistance, int brightness, int focus, int lightSpread, boolean occluded) {
        this.sx = sx;
        this.sy = sy;
        this.sz = sz;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero-length direction would divide by zero below; it falls back to straight up.
        if (len < 1.0E-6) {
            len = 1.0;
            dx = 0.0;
            dy = 1.0;
            dz = 0.0;
        }
        this.dx = dx / len;
        this.dy = dy / len;
        this.dz = dz / len;
        this.range = Math.max(1, range);
        this.peakDistance = Math.max(1, peakDistance);
        // farDistance is never below peakDistance, so the fade span in lightAtPos is never
        // negative.
        this.farDistance = Math.max(this.peakDistance, farDistance);
        this.brightness = Mth.clamp(brightness, 0, 15);
        this.focus = Mth.clamp(focus, 1, 10);
        this.lightSpread = Mth.clamp(lightSpread, 2, 16);
        this.occluded = occluded;
    }

    private void snapshot() {
        this.lastSbx = Mth.floor(sx);
        this.lastSby = Mth.floor(sy);
        this.lastSbz = Mth.floor(sz);
        this.lastRange = range;
        this.lastPeakDistance = peakDistance;
        this.lastFarDistance = farDistance;
        this.lastBrightness = brightness;
        this.lastFocus = focus;
        this.lastLightSpread = lightSpread;
        this.lastOccluded = occluded;
        this.lastDx = dx;
        this.lastDy = dy;
        this.lastDz = dz;
    }

    /** Retires the light; {@link #isRemoved()} then lets the manager drop the source. */
    public void markRemoved() {
        this.removed = true;
        this.changed = true;
    }

    /** Cone radius at a distance along the beam: widens with focus, capped by lightSpread and MAX_CONE_RADIUS. */
    private double coneRadius(double along) {
        // The radius starts at 1 block and grows by focus/26 per block; for example focus 10 at 13
        // blocks gives 6.0, before the spread cap.
        double focusEnd = 1.0 + along * this.focus / 26.0;
        return Math.min(focusEnd, Math.min(this.lightSpread, MAX_CONE_RADIUS));
    }

    /**
     * Light the beam gives the block at {@code pos}: zero outside the cone, otherwise the brightness
     * at that distance along the beam, faded toward the rim and near both ends.
     */
    @Override
    public double lightAtPos(net.minecraft.core.BlockPos pos, double falloffRatio) {
        double px = pos.getX() + 0.5 - sx;
        double py = pos.getY() + 0.5 - sy;
        double pz = pos.getZ() + 0.5 - sz;
        // t is the distance along the beam axis; blocks behind the source or past range get no
        // light.
        double t = px * dx + py * dy + pz * dz;
        if (t < 0.0 || t > range) {
            return 0.0;
        }
        // The part of the offset at right angles to the axis is how far the block sits from the
        // beam's center line.
        double qx = px - t * dx, qy = py - t * dy, qz = pz - t * dz;
        double off = Math.sqrt(qx * qx + qy * qy + qz * qz);
        double cr = coneRadius(t);
        if (off > cr) {
            return 0.0;
        }
        // Brightness along the beam: full up to peakDistance, then a fade to MIN_BRIGHTNESS by farDistance.
        double b;
        if (t <= peakDistance) {
            b = brightness;
        } else {
            // The span is at least 1 so equal peak and far distances cannot divide by zero.
            double span = Math.max(1.0, farDistance - peakDistance);
            double blend = Math.min(1.0, (t - peakDistance) / span);
            b = Mth.lerp(blend, brightness, Math.min(MIN_BRIGHTNESS, brightness));
        }
        // Flat across the column; only falls to nothing at the rim.
        double rim = Math.min(1.0, (1.0 - off / cr) / RIM_FADE);
        // Fade in at the source and out at the tip; an occluded beam fades over a short stretch before the wall.
        double headFade = Math.min(END_FADE, range * 0.5);
        // An occluded reach already includes the 3-block overshoot past the hit, so the tail fade
        // covers exactly that stretch.
        double tailFade = occluded ? OCCLUDED_OVERSHOOT : Math.min(END_FADE, range * 0.5);
        double head = headFade <= 0.0 ? 1.0 : Math.min(1.0, t / headFade);
        double tail = tailFade > 0.0 ? Math.min(1.0, (range - t) / tailFade) : 1.0;
        // The result is held to the 0–15 light range whatever the fades produce.
        return Math.max(0.0, Math.min(15.0, b * rim * Math.max(0.0, Math.min(head, tail))));
    }

    @Override
    public BoundingBox getBoundingBox() {
        // AABB over the whole beam, inflated by the cone radius at the tip.
        double ex = sx + dx * range;
        double ey = sy + dy * range;
        double ez = sz + dz * range;
        double r = coneRadius(range);
        int minX = Mth.floor(Math.min(sx, ex) - r);
        int minY = Mth.floor(Math.min(sy, ey) - r);
        int minZ = Mth.floor(Math.min(sz, ez) - r);
        int maxX = Mth.ceil(Math.max(sx, ex) + r);
        int maxY = Mth.ceil(Math.max(sy, ey) + r);
        int maxZ = Mth.ceil(Math.max(sz, ez) + r);
        return new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /** Reports a change once after each update that noticeably altered the beam, or after removal. */
    @Override
    public boolean hasChanged() {
        // Reading clears the flag, so each change is reported to the manager only once.
        if (this.changed) {
            this.changed = false;
            return true;
        }
        return false;
    }

    @Override
    public boolean isRemoved() {
        return removed;
    }
}
