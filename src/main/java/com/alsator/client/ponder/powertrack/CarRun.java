/*
 * The car's x at any tick is the rest position plus, for each glide that has begun, the distance
 * covered so far. Glides are appended in time order, and an overlapping one is rejected, so each
 * starts after the one before it ends. Each glide uses polynomial easing at both ends, with a
 * constant speed in between.
 */
package com.alsator.client.ponder.powertrack;

import java.util.ArrayList;
import java.util.List;

/// A carriage position over time, made of glides that ease in from rest, cruise, and ease out to rest.
///
/// Speed is in blocks per tick.
public final class CarRun {
    /// The steady pace of a glide, in blocks per tick.
    public static final double CRUISE = 0.2;

    /// The ease in from rest and the ease out to it, in ticks.
    public static final int RAMP = 30;

    private final double rest;

    /// One movement: an ease in, a cruise and an ease out.
    public record Glide(int start, double distance, int ramp, int cruiseTicks) {
        public int ticks() {
            // The two ramps plus the cruise; for example, ramp 30 and cruise 20 make 80 ticks.
            return 2 * ramp + cruiseTicks;
        }

        public int end() {
            return start + ticks();
        }

        /// The speed the body holds between the two easings, in blocks per tick.
        double speed() {
            // Each ramp covers half of `v * ramp`, so the distance equals `v * (ramp + cruise)`.
            // Example: 10 blocks with ramp 30 and cruise 20 gives 0.2 per tick.
            double span = ramp + (double) cruiseTicks;
            return span <= 0 ? 0 : distance / span;
        }

        /// How far has been covered by `elapsed` ticks, in the signed direction of travel.
        ///
        /// Ease in and ease out are mirror images, so they cover the same distance and the cruise is the remainder.
        /// The easing curves meet the cruise with matching speed and acceleration.
        double covered(double elapsed) {
            if (elapsed <= 0) return 0;
            if (elapsed >= ticks()) return distance;
            double v = speed();
            if (elapsed < ramp) {
                double u = elapsed / ramp;
                // At u = 1 this equals `v * ramp / 2`, and its slope 3u² − 2u³ reaches 1, so the
                // ease in hands over to the cruise at speed v.
                return v * ramp * (u * u * u - u * u * u * u / 2.0);
            }
            if (elapsed < ramp + cruiseTicks) {
                return v * ramp / 2.0 + v * (elapsed - ramp);
            }
            double u = (elapsed - ramp - cruiseTicks) / ramp;
            return v * ramp / 2.0 + v * cruiseTicks
                    + v * ramp * (u - u * u * u + u * u * u * u / 2.0);
        }
    }

    private final List<Glide> glides = new ArrayList<>();

    /// @param rest the car's x before the first glide
    public CarRun(double rest) {
        this.rest = rest;
    }

    /// Adds a glide starting at tick `from` that travels the signed distance `to`. Glides of six blocks or more
    /// cruise at `CRUISE` between full ramps; it throws if the glide starts before the previous one has ended.
    public CarRun glide(int from, double to) {
        Glide last = glides.isEmpty() ? null : glides.get(glides.size() - 1);
        if (last != null && from < last.end()) {
            throw new IllegalArgumentException("glide at " + from + " overlaps the one ending at " + last.end());
        }
        double distance = Math.abs(to);
        if (distance >= 6.0) {
            // Example: 10 blocks gives 50 − 30 = 20 cruise ticks, which yields a speed of 10 / 50
            // = `CRUISE` exactly.
            int cruise = (int) Math.round(distance / CRUISE - RAMP);
            glides.add(new Glide(from, to, RAMP, cruise));
        } else {
            // A short hop has no cruise and is eased in and out over its whole length.
            int ramp = Math.max(1, (int) Math.round(distance / CRUISE));
            glides.add(new Glide(from, to, ramp, 0));
        }
        return this;
    }

    public List<Glide> glides() {
        return List.copyOf(glides);
    }

    /// The movement the car is in at this tick, or null while it is resting.
    public Glide glideAt(double tick) {
        // A glide's end tick is exclusive, so at that tick the car is already counted as resting.
        for (Glide glide : glides) if (tick >= glide.start() && tick < glide.end()) return glide;
        return null;
    }

    /// The tick the last glide ends, or 0 if there are none.
    public int settled() {
        return glides.isEmpty() ? 0 : glides.get(glides.size() - 1).end();
    }

    public double at(double tick) {
        double x = rest;
        for (Glide glide : glides) {
            // Because glides are in start order, the loop stops at the first one not yet begun;
            // glides already finished add their full distance.
            if (tick <= glide.start) break;
            x += glide.covered(tick - glide.start);
        }
        return x;
    }

    /// True if the car moved between the previous tick and this one.
    public boolean moving(int tick) {
        return Math.abs(at(tick) - at(tick - 1)) > 1e-9;
    }
}
