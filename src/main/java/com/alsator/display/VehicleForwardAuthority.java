/*
 * Picks one horizontal heading for a vehicle from several candidate vectors and reports where it
 * came from and how confident that choice is. Every input is first flattened onto the plane
 * perpendicular to `up` by `normalizeHorizontal`. `resolve` then walks a fixed priority list and
 * returns a `Resolution` holding the heading, its yaw and a source tag. Nose settings rotate a raw
 * heading a quarter or half turn about `up` through `rotateForNose`, or remap a forward/right pair
 * through `applyNoseToPoseAxes`.
 */
package com.alsator.display;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public final class VehicleForwardAuthority {

    /**
     * Squared-length floor shared by every check here: a zero up vector, a heading that has no
     * horizontal part, a degenerate cross product and an empty resolution all compare against it.
     */
    private static final double MIN_HORIZONTAL_SQ = 1.0e-8;

    private VehicleForwardAuthority() {}

    /**
     * Priority order: body axis plus a set nose, then velocity, then body axis alone, then motion,
     * then the cached heading, then nothing. Because velocity comes before the bare body axis, the
     * body axis wins over velocity only when a nose is set.
     */
    public static Resolution resolve(Vector3d up, @Nullable Vector3d bodyZ, @Nullable Vector3d velocity, @Nullable Vector3d motion, @Nullable Vector3d cachedLast, @Nullable StatsDisplaySettings.NoseSetting nose) {
        Vector3d safeUp = normalizeUp(up);
        StatsDisplaySettings.NoseSetting safeNose = nose != null ? nose : StatsDisplaySettings.NoseSetting.UNSET;

        Vector3d bodyForward = normalizeHorizontal(bodyZ, safeUp);
        Vector3d velocityForward = normalizeHorizontal(velocity, safeUp);
        if (bodyForward != null && safeNose != StatsDisplaySettings.NoseSetting.UNSET) {
            Vector3d explicit = rotateForNose(bodyForward, safeUp, safeNose);
            return new Resolution(explicit, yawFromForward(explicit), ForwardSource.EXPLICIT_NOSE, 100f, true, velocityForward != null);
        }
        if (velocityForward != null) {
            Vector3d velocityNose = rotateForNose(velocityForward, safeUp, safeNose);
            // Velocity is still turned by the nose, so explicitNoseApplied is true whenever the
            // nose is set, even though the body axis was missing.
            return new Resolution(velocityNose, yawFromForward(velocityNose), ForwardSource.VELOCITY_AXIS, 76f, safeNose != StatsDisplaySettings.NoseSetting.UNSET, true);
        }
        if (bodyForward != null) {
            // This branch is reached only with no usable velocity and an UNSET nose, since a set
            // nose returns from the first branch.
            return new Resolution(bodyForward, yawFromForward(bodyForward), ForwardSource.BODY_Z, 92f, false, false);
        }

        Vector3d cached = normalizeHorizontal(cachedLast, safeUp);
        Vector3d motionForward = normalizeHorizontal(motion, safeUp);
        if (motionForward != null) {
            // A dot below -0.35 means the motion points more than about 110 degrees away from the
            // last heading. For example, a cached (1,0,0) against motion (-1,0,0) gives -1, so the
            // cached heading is kept and the reversal is treated as backing up.
            if (cached != null && motionForward.dot(cached) < -0.35) {
                return new Resolution(cached, yawFromForward(cached), ForwardSource.CACHED_LAST, 45f, false, false);
            }
            return new Resolution(motionForward, yawFromForward(motionForward), ForwardSource.MOTION_VECTOR, 62f, false, false);
        }
        if (cached != null) {
            return new Resolution(cached, yawFromForward(cached), ForwardSource.CACHED_LAST, 45f, false, false);
        }
        // A null forward with NaN components, reported through hasForward, forwardX and forwardZ,
        // tells callers that nothing could be resolved.
        return new Resolution(null, 0f, ForwardSource.NONE, 0f, false, false);
    }

    /**
     * Falls back to world +Y when `up` is null or near zero, so later projections always have a
     * unit normal.
     */
    public static Vector3d normalizeUp(@Nullable Vector3d up) {
        if (up == null || up.lengthSquared() <= MIN_HORIZONTAL_SQ) {
            return new Vector3d(0, 1, 0);
        }
        return new Vector3d(up).normalize();
    }

    /**
     * Removes the component along `up` with v - up*(v·up) and normalizes what is left. With up
     * (0,1,0) and v (3,4,0) this gives (3,0,0) and then (1,0,0). Returns null for vectors parallel
     * to `up`, so callers can treat vertical motion as "no heading".
     */
    @Nullable
    public static Vector3d normalizeHorizontal(@Nullable Vector3d vector, Vector3d up) {
        if (vector == null) {
            return null;
        }
        Vector3d safeUp = new Vector3d(up);
        Vector3d horizontal = new Vector3d(vector).sub(new Vector3d(safeUp).mul(vector.dot(safeUp)));
        if (horizontal.lengthSquared() <= MIN_HORIZONTAL_SQ) {
            return null;
        }
        return horizontal.normalize();
    }

    /**
     * Measures the angle from +X toward +Z, wrapped to the -180..180 range. (0,0,1) gives 90 and
     * (-1,0,0) gives 180 or -180.
     */
    public static float yawFromForward(Vector3d forward) {
        return Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(forward.z, forward.x)));
    }

    /**
     * Remaps an existing forward/right pair without using `up`. RIGHT turns the frame a quarter
     * turn so the old right becomes forward, and BEHIND negates both axes. A null nose counts as
     * UNSET.
     */
    public static PoseAxes applyNoseToPoseAxes(Vector3d rawForward, Vector3d rawRight, StatsDisplaySettings.NoseSetting nose) {
        StatsDisplaySettings.NoseSetting safeNose = nose != null ? nose : StatsDisplaySettings.NoseSetting.UNSET;
        Vector3d rawF = new Vector3d(rawForward).normalize();
        Vector3d rawR = new Vector3d(rawRight).normalize();
        return switch (safeNose) {
            case RIGHT -> new PoseAxes(rawR, new Vector3d(rawF).negate());
            case BEHIND -> new PoseAxes(new Vector3d(rawF).negate(), new Vector3d(rawR).negate());
            case LEFT -> new PoseAxes(new Vector3d(rawR).negate(), rawF);
            default -> new PoseAxes(rawF, rawR);
        };
    }

    public static Vector3d rotateForNose(Vector3d rawForward, Vector3d up, StatsDisplaySettings.NoseSetting nose) {
        StatsDisplaySettings.NoseSetting safeNose = nose != null ? nose : StatsDisplaySettings.NoseSetting.UNSET;
        if (safeNose == StatsDisplaySettings.NoseSetting.UNSET || safeNose == StatsDisplaySettings.NoseSetting.AHEAD) {
            return new Vector3d(rawForward).normalize();
        }
        Vector3d rawF = new Vector3d(rawForward).normalize();
        // right = up × forward. With up (0,1,0) and forward (0,0,1) this is (1,0,0).
        Vector3d rawR = new Vector3d(up).cross(rawF);
        // If forward is parallel to `up` no right axis exists, so the unrotated heading is
        // returned.
        if (rawR.lengthSquared() <= MIN_HORIZONTAL_SQ) {
            return rawF;
        }
        rawR.normalize();
        return switch (safeNose) {
            case RIGHT -> rawR;
            case BEHIND -> rawF.negate();
            case LEFT -> rawR.negate();
            default -> rawF;
        };
    }

    /**
     * Each source carries a short tag and a longer label. `Resolution` exposes both through
     * sourceTag and sourceLabel.
     */
    public enum ForwardSource {
        EXPLICIT_NOSE("NOSE", "Explicit nose"),
        BODY_Z("BODY", "Body +Z"),
        VELOCITY_AXIS("VELO", "Velocity axis"),
        MOTION_VECTOR("MOTION", "Motion vector"),
        CACHED_LAST("CACHED", "Last heading"),
        NONE("UNRESOLVED", "Unavailable");

        private final String tag;
        private final String label;

        ForwardSource(String tag, String label) {
            this.tag = tag;
            this.label = label;
        }

        public String getTag() {
            return tag;
        }

        public String getLabel() {
            return label;
        }
    }

    public record Resolution(
            @Nullable Vector3d forward,
            float yawDegrees,
            ForwardSource source,
            float confidence,
            boolean explicitNoseApplied,
            boolean velocityAssistAvailable
    ) {
        /**
         * Uses the same floor as the resolver, so a null or near-zero forward makes forwardX and
         * forwardZ return NaN instead of a component.
         */
        public boolean hasForward() {
            return forward != null && forward.lengthSquared() > MIN_HORIZONTAL_SQ;
        }

        public float forwardX() {
            return hasForward() ? (float) forward.x : Float.NaN;
        }

        public float forwardZ() {
            return hasForward() ? (float) forward.z : Float.NaN;
        }

        public String sourceLabel() {
            return source.getLabel();
        }

        public String sourceTag() {
            return source.getTag();
        }

        public @Nullable Vector3d forward() {
            return forward;
        }
    }

    public record PoseAxes(Vector3d forward, Vector3d right) {}
}
