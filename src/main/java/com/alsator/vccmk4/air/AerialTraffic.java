/*
 * Turns every other sub-level within a horizontal radius of a centre point into a traffic record
 * holding name, id, world position, velocity and a horizontal radius. Sub-levels that are too
 * small or that touch our own bounds are skipped, and the rest are sorted by horizontal distance.
 */
package com.alsator.vccmk4.air;

import com.alsator.aerial.AerialSnapshot;
import com.alsator.aerial.V3;
import com.alsator.flight.bridge.SableBridge;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.level.Level;

import org.joml.Vector3d;

/**
 * Reads the other sub-levels near a craft as traffic.
 *
 * <p>Our own craft is skipped by id, and the list is capped at the 24 nearest.
 */
final class AerialTraffic {

    /** Horizontal range within which other craft are read. */
    static final double RANGE = 512.0;
    /** Padding on each box when testing whether two craft touch. */
    static final double ABOARD = 2.0;
    /** Bounding volume below which a sub-level is ignored. */
    static final double MIN_VOLUME = 8.0;

    /**
     * Static helpers only; never instantiated.
     */
    private AerialTraffic() {
    }

    /** The craft in range, nearest first by horizontal distance. */
    static List<AerialSnapshot.Traffic> read(Level level, @Nullable UUID ownId, Vector3d centre, @Nullable double[] own) {
        List<AerialSnapshot.Traffic> out = new ArrayList<>();
        for (Object other : SableBridge.listSubLevels(level)) {
            UUID id = SableBridge.subLevelId(other);
            // A sub-level without an id is never skipped here, and a null ownId skips nothing by
            // id.
            if (id != null && id.equals(ownId)) continue;           /* our own craft is not traffic */
            Vector3d at = SableBridge.subLevelWorldCenter(other);
            // Sub-levels with no centre, or with a non-finite horizontal coordinate, are dropped
            // before any distance maths.
            if (at == null || !Double.isFinite(at.x) || !Double.isFinite(at.z)) continue;
            /* Range is measured horizontally. */
            double dx = at.x - centre.x, dz = at.z - centre.z;
            // Compared squared to avoid a square root. For example, dx 300 and dz 400 give 250000,
            // within 512² = 262144, so the sub-level is kept.
            if (dx * dx + dz * dz > RANGE * RANGE) continue;
            // Bounds are indexed as min x, y, z at 0..2 and max x, y, z at 3..5.
            double[] hull = AerialReflect.worldBounds(other);
            // Without bounds the radius defaults to 8, and the volume and touch tests are skipped.
            double radius = 8.0;
            if (hull != null) {
                double volume = (hull[3] - hull[0]) * (hull[4] - hull[1]) * (hull[5] - hull[2]);
                if (volume < MIN_VOLUME) continue;
                /* A craft touching our own bounds is skipped. */
                if (own != null && touches(hull, own)) continue;
                // Radius is half the horizontal diagonal of the box; a 6 by 8 footprint gives 5.
                radius = 0.5 * Math.hypot(hull[3] - hull[0], hull[5] - hull[2]);
            }
            Vector3d vel = SableBridge.linearVelocityWorldOf(other);
            out.add(new AerialSnapshot.Traffic(SableBridge.subLevelName(other), id,
                    new V3(at.x, at.y, at.z),
                    vel == null ? V3.ZERO : new V3(vel.x, vel.y, vel.z), radius));
        }
        // Sorted by horizontal distance only, matching how range is measured.
        out.sort(Comparator.comparingDouble(t -> Math.hypot(t.position().x() - centre.x, t.position().z() - centre.z)));
        // Longer lists are cut to a view of their first 24 entries.
        return out.size() > 24 ? out.subList(0, 24) : out;
    }

    /** Whether two boxes, each padded {@link #ABOARD}, overlap on every axis. */
    static boolean touches(double[] a, double[] b) {
        // Padding makes boxes up to 4 apart count as touching; for example, a max x of 10 touches
        // a min x of 12, since 10 ≥ 12 − 2.
        return a[0] <= b[3] + ABOARD && a[3] >= b[0] - ABOARD
                && a[1] <= b[4] + ABOARD && a[4] >= b[1] - ABOARD
                && a[2] <= b[5] + ABOARD && a[5] >= b[2] - ABOARD;
    }
}
