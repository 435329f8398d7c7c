/*
 * Keeps a small set of filaments, each a unit direction from the emitter with a fade weight, and
 * updates them once per tick from what the coil sees. tick frees filaments whose subject vanished,
 * binds each seen subject to a filament, and grows or retires free filaments to fit the count. It
 * then moves every filament part way toward a point chosen by its binding and the coil's state.
 * Each filament keeps its previous direction and weight, so strands can blend them for rendering
 * between ticks. Motion comes only from seeds and ticks, so the same inputs reproduce it.
 */
package com.alsator.stormcoil;

import java.util.ArrayList;
import java.util.List;

/**
 * Filament state for a coil's gaze.
 *
 * <p>Each filament follows one seen subject, steering toward it with a pull
 * that depends on its verdict; filaments with nothing to follow gather on
 * aimed subjects, hover upward, lean toward the nearest target, or wander
 * on a seeded orbit. Filaments grow in and fade out over
 * {@link #FADE_TICKS}, and the count is kept between {@link #MIN} and
 * {@link #MAX}.
 *
 * <p>{@linkplain #wander} maps a seed and tick to a unit direction; no
 * randomness is stored, so the same {@code (seed, tick)} always yields the
 * same direction.
 *
 * <p>{@linkplain #strands} interpolates each filament's position and weight
 * between the last two ticks by a {@code float} factor.
 *
 * @see CoilWatch
 */
public final class CoilGaze {

    /** Bounds on the number of live filaments. */
    public static final int MIN = 3, MAX = 6;

    /** Grow/fade time in ticks. */
    public static final int FADE_TICKS = 6;

    /** Steering pull per tick toward a target. */
    public static final double EASE_TARGET = 0.45;
    /** Steering pull per tick toward an ignored subject. */
    public static final double EASE_IGNORED = 0.14;
    /** Steering pull per tick toward a spared subject. */
    public static final double EASE_SPARED = 0.08;
    /** Pull on a wandering filament. */
    public static final double EASE_FREE = 0.07;
    /** Pull when gathering or hovering. */
    public static final double EASE_GATHER = 0.2;

    /**
     * One seen subject with its watch verdict and position relative to the
     * emitter.
     */
    public record Look(int id, CoilWatch.Verdict verdict, double x, double y, double z) {}

    /**
     * A filament's kind: FREE when it follows nothing, otherwise the verdict
     * of the subject it follows.
     */
    public enum Kind {
        FREE, TARGET, SPARED, IGNORED;

        /**
         * The switch expression has no default, so it covers every Verdict; a new Verdict constant
         * needs a case here before this compiles.
         */
        static Kind of(CoilWatch.Verdict v) {
            return switch (v) {
                case TARGET -> TARGET;
                case SPARED -> SPARED;
                case IGNORED -> IGNORED;
            };
        }
    }

    /**
     * One drawable filament, as a unit direction from the emitter. An
     * {@code id} of -1 marks a filament that follows nothing. {@code weight}
     * <= 0 means invisible.
     */
    public record Strand(Kind kind, int id, double x, double y, double z,
                         double weight, int seed, boolean aimed) {
    }

    /**
     * Live state of one filament; {@link Strand} is its render snapshot.
     */
    private static final class Filament {
        /**
         * Handed out in creation order from nextSeed; it fixes this filament's wander and wobble
         * phases for its whole life.
         */
        final int seed;
        /**
         * -1 while free; otherwise the id of the seen subject it follows.
         */
        int id = -1;
        Kind kind = Kind.FREE;
        /**
         * aimed is recomputed each tick from heldId; retreating makes the weight fall until the
         * filament is removed.
         */
        boolean aimed, retreating;
        /**
         * Points straight up until the constructor overwrites it.
         */
        double x, y = 1, z;
        /** Position at the start of the current tick */
        double px, py = 1, pz;
        /**
         * weight is the current grow/fade level in 0..1, and pw is its value at the start of the
         * tick.
         */
        double weight, pw;
        Filament(int seed, double[] newborn) {
            this.seed = seed;
            x = px = newborn[0];
            y = py = newborn[1];
            z = pz = newborn[2];
        }
    }

    /**
     * Kept in creation order, which decides which free filaments retreat first and the round-robin
     * order of gathering.
     */
    private final List<Filament> strands = new ArrayList<>();
    /**
     * Only increases, so every filament gets a distinct seed.
     */
    private int nextSeed;

    /**
     * Advances one tick: frees filaments whose subject is gone, binds the
     * seen subjects, fits the count, then steers. {@code heldId} holds the
     * aimed ids and {@code hovering} sends bound and unbound filaments upward.
     */
    public void tick(long t, List<Look> seen, int[] heldId, boolean hovering) {
        // Only the first MAX seen subjects get filaments.
        if (seen.size() > MAX) {
            // subList is a view, so the caller's list is read and not changed.
            seen = seen.subList(0, MAX);
        }
        // Remember last tick's state for interpolation.
        for (Filament s : strands) {
            s.px = s.x;
            s.py = s.y;
            s.pz = s.z;
            s.pw = s.weight;
        }
        // Drop retreating filaments that have fully faded.
        strands.removeIf(s -> s.retreating && s.weight <= 0);
        for (Filament s : strands) {
            // Frees filaments whose subject is missing from this tick's capped seen list, so they
            // can be rebound below.
            if (s.id >= 0 && find(seen, s.id) == null) {
                s.id = -1;
                s.kind = Kind.FREE;
            }
        }
        // Bind each seen subject: its own filament, else the closest free one, else a new one.
        for (Look look : seen) {
            Filament held = null;
            for (Filament s : strands) {
                // Retreating filaments are never rebound, even by their old id.
                if (!s.retreating && s.id == look.id()) {
                    held = s;
                }
            }
            if (held == null) {
                // A reused free filament keeps its current direction and steers toward the subject
                // from there.
                held = nearestFree(unit(look.x(), look.y(), look.z()));
            }
            if (held == null) {
                // A new filament starts already pointing at the subject, with weight 0 so it grows
                // in.
                held = grow(unit(look.x(), look.y(), look.z()));
            }
            held.id = look.id();
            held.kind = Kind.of(look.verdict());
            held.retreating = false;
        }
        // Example: two seen subjects still want three live filaments; eight seen were already cut
        // to six above.
        int want = Math.max(MIN, Math.min(MAX, seen.size()));
        int live = 0;
        for (Filament s : strands) {
            if (!s.retreating) {
                live++;
            }
        }
        // Only free filaments retreat when there are too many, newest first.
        for (int i = strands.size() - 1; i >= 0 && live > want; i--) {
            Filament s = strands.get(i);
            if (!s.retreating && s.id < 0) {
                s.retreating = true;
                live--;
            }
        }
        while (live < want) {
            // wander gets nextSeed, the seed grow is about to assign, so the newcomer starts
            // exactly on its own wander path.
            grow(wander(nextSeed, t));
            live++;
        }

        // The seen target closest to the emitter; free filaments lean toward it when no aimed
        // subject or hovering claims them.
        Look best = nearestTarget(seen);
        // Aimed subjects that are seen; free filaments gather on them in turn.
        List<Look> arrivals = new ArrayList<>();
        // Keeps heldId order and skips ids not seen this tick.
        for (int j = 0; j < heldId.length; j++) {
            Look l = find(seen, heldId[j]);
            if (l != null) {
                arrivals.add(l);
            }
        }
        // Advances each time a free filament takes the gathering branch. With two arrivals, three
        // free filaments go to the first, the second, then the first again.
        int poolI = 0;
        for (Filament s : strands) {
            s.aimed = s.id >= 0 && contains(heldId, s.id);
            double base = EASE_FREE;
            Look l = s.id >= 0 ? find(seen, s.id) : null;
            double[] point;
            // Branch order is the priority. A bound target always tracks its subject, even while
            // hovering, and hovering overrides spared and ignored subjects.
            if (l != null && s.kind == Kind.TARGET) {
                point = wobble(unit(l.x(), l.y(), l.z()), 0.05, s.seed, t, 0.35);
                base = EASE_TARGET;
            } else if (l != null && hovering) {
                point = wobble(new double[]{0, 1, 0}, 0.3, s.seed, t, 0.2);
                base = EASE_GATHER;
            } else if (l != null && s.kind == Kind.SPARED) {
                point = wobble(unit(l.x(), l.y(), l.z()), 0.24, s.seed, t, 0.045);
                base = EASE_SPARED;
            } else if (l != null) {
                point = wobble(unit(l.x(), l.y(), l.z()), 0.4, s.seed, t, 0.08);
                base = EASE_IGNORED;
            } else if (!arrivals.isEmpty()) {
                Look l2 = arrivals.get(poolI++ % arrivals.size());
                point = wobble(unit(l2.x(), l2.y(), l2.z()), 0.22, s.seed, t, 0.4);
                base = EASE_GATHER;
            } else if (hovering) {
                point = wobble(new double[]{0, 1, 0}, 0.3, s.seed, t, 0.2);
                base = EASE_GATHER;
            } else if (best != null) {
                point = wobble(unit(best.x(), best.y(), best.z()), 0.38, s.seed, t, 0.12);
                base = 0.2;
            } else {
                point = wander(s.seed, t);
                base = EASE_FREE;
            }
            // Moves a fraction base of the way to the point, then renormalises, so larger pulls
            // converge faster: 0.45 covers nearly half the gap each tick.
            double dx = s.x + (point[0] - s.x) * base,
                    dy = s.y + (point[1] - s.y) * base,
                    dz = s.z + (point[2] - s.z) * base;
            double[] k = unit(dx, dy, dz);
            s.x = k[0];
            s.y = k[1];
            s.z = k[2];
            // Weight moves by 1/6 per tick, clamped to 0..1, so growing in or fading out takes
            // FADE_TICKS ticks.
            s.weight = Math.max(0, Math.min(1, s.weight + (s.retreating ? -1 : 1) / (double) FADE_TICKS));
        }
    }

    /**
     * Current frame for a {@code float} factor {@code a}: position and
     * weight interpolate from the start of the tick.
     */
    public List<Strand> strands(float a) {
        List<Strand> out = new ArrayList<>(strands.size());
        for (Filament s : strands) {
            // Blends the previous and current directions and renormalises: a = 0 gives the start
            // of the tick and a = 1 the current state. Near-opposite directions that blend to
            // almost zero come out straight up through unit.
            double[] k = unit(s.px + (s.x - s.px) * a,
                    s.py + (s.y - s.py) * a,
                    s.pz + (s.z - s.pz) * a);
            out.add(new Strand(s.kind, s.id, k[0], k[1], k[2],
                    s.pw + (s.weight - s.pw) * a, s.seed, s.aimed));
        }
        return out;
    }

    /** Unit direction at tick {@code t} for a wandering filament, from a
     *      yaw/elevation field whose phases are fixed by {@code seed}. */
    public static double[] wander(int seed, long t) {
        // The seed spaces phases by 2.399963 radians; even seeds turn one way and odd seeds the
        // other.
        double clock = t, pitch = seed * 2.399963;
        double yaw = pitch + clock * 0.021 * (seed % 2 == 0 ? 1 : -1)
                + 0.7 * Math.sin(clock * 0.043 + pitch * 1.3);
        double elevation = 0.25 + 0.45 * Math.sin(clock * 0.037 + pitch * 0.7)
                        * Math.cos(clock * 0.011 + pitch);
        // elevation stays between -0.2 and 0.7 radians, and scaling the horizontal part by its
        // cosine keeps the result a unit vector.
        double r = Math.cos(elevation);
        return new double[]{Math.cos(yaw) * r, Math.sin(elevation), Math.sin(yaw) * r};
    }

    /** A bounded wobble around {@code axis}: {@code amount} caps how far off
     *      the axis it strays and {@code rate} sets its speed. Pure: (seed,
     *      tick) in, direction out. */
    static double[] wobble(double[] axis, double amount, int seed, long t, double rate) {
        // A zero or negative amount returns the axis array itself, not a copy.
        if (amount <= 0) {
            return axis;
        }
        // Picks a reference that is not nearly parallel to the axis, so the cross product below
        // does not collapse toward zero.
        double[] ref = Math.abs(axis[1]) < 0.9 ? new double[]{0, 1, 0} : new double[]{1, 0, 0};
        double ux = axis[1] * ref[2] - axis[2] * ref[1],
                uy = axis[2] * ref[0] - axis[0] * ref[2],
                uz = axis[0] * ref[1] - axis[1] * ref[0];
        // u and v span the plane perpendicular to the axis; for a unit axis, v already has unit
        // length.
        double[] u = unit(ux, uy, uz);
        double vx = axis[1] * u[2] - axis[2] * u[1],
                vy = axis[2] * u[0] - axis[0] * u[2],
                vz = axis[0] * u[1] - axis[1] * u[0];
        double ph = t * rate + seed * 1.618;
        // The offset radius swings between 0.2 and 1.0 times amount as the phase advances.
        double r = amount * (0.6 + 0.4 * Math.sin(ph * 0.73 + seed));
        double cu = Math.cos(ph) * r, cv = Math.sin(ph * 1.31) * r;
        return unit(axis[0] + u[0] * cu + vx * cv,
                axis[1] + u[1] * cu + vy * cv,
                axis[2] + u[2] * cu + vz * cv);
    }

    private Filament grow(double[] newborn) {
        Filament s = new Filament(nextSeed++, newborn);
        strands.add(s);
        return s;
    }

    /** The live free filament pointing most like {@code k}, or null. */
    private Filament nearestFree(double[] k) {
        Filament best = null;
        // -2 is below any dot product of two unit vectors, so the first free filament always
        // becomes a candidate.
        double bestDot = -2;
        for (Filament s : strands) {
            if (!s.retreating && s.id < 0) {
                double d = s.x * k[0] + s.y * k[1] + s.z * k[2];
                if (d > bestDot) {
                    bestDot = d;
                    best = s;
                }
            }
        }
        return best;
    }

    private static Look find(List<Look> seen, int id) {
        for (Look look : seen) {
            if (look.id() == id) {
                return look;
            }
        }
        return null;
    }

    /** The seen target nearest the emitter, or null. */
    private static Look nearestTarget(List<Look> seen) {
        Look best = null;
        double bestD = Double.MAX_VALUE;
        for (Look look : seen) {
            // Squared distance is enough for ranking by nearness.
            double d = look.x() * look.x() + look.y() * look.y() + look.z() * look.z();
            if (look.verdict() == CoilWatch.Verdict.TARGET && d < bestD) {
                bestD = d;
                best = look;
            }
        }
        return best;
    }

    private static boolean contains(int[] ids, int id) {
        for (int i : ids) {
            if (i == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * The unit vector along {@code (x, y, z)}, or straight up when it is
     * near zero.
     */
    static double[] unit(double x, double y, double z) {
        double n = Math.sqrt(x * x + y * y + z * z);
        // Near-zero input returns straight up instead of dividing by a tiny length.
        if (n < 1e-9) {
            return new double[]{0, 1, 0};
        }
        return new double[]{x / n, y / n, z / n};
    }
}
