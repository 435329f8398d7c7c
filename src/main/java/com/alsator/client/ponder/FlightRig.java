/*
 * Precomputes, for a recorded flight, the northward distance travelled at each tick and, once
 * keepInFrame is called, a vertical camera pan for each tick. shipOffset, worldOffset and sceneY
 * subtract that pan, so the ship and the world move in step. onShip and onWorld blend between the
 * previous and the shown tick using the partial tick. The scene sets shown as it plays, and every
 * tick lookup is clamped to the recording's range.
 */
package com.alsator.client.ponder;

import com.alsator.vccmk4.air.core.AerialPonderFlight;

import net.createmod.ponder.api.element.ElementLink;
import net.createmod.ponder.api.element.WorldSectionElement;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Maps a recorded flight onto the Ponder scene: vertical offsets for the ship, distance travelled
 * for the world, and an optional camera pan ({@link #keepInFrame}) that follows the climb.
 */
public final class FlightRig {

    private final AerialPonderFlight.Recording flight;
    private final Vec3 com;
    private final double[] frame;
    private final double[] along;

    private ElementLink<WorldSectionElement> ship;
    private int shown;

    public FlightRig(AerialPonderFlight.Recording flight, Vec3 com) {
        this.flight = flight;
        this.com = com;
        // frame starts as all zeros, so without keepInFrame there is no pan and the ship rises by
        // its full altitude.
        this.frame = new double[flight.length()];
        this.along = new double[flight.length()];
        for (int i = 0; i < flight.length(); i++) {
            along[i] = flight.northSince(0, i);
        }
    }

    public AerialPonderFlight.Recording flight() {
        return flight;
    }

    public Vec3 com() {
        return com;
    }

    public void ship(ElementLink<WorldSectionElement> link) {
        ship = link;
    }

    public ElementLink<WorldSectionElement> ship() {
        return ship;
    }

    /** pans the frame with the climb once the ship drifts beyond {@code threshold}, fully at {@code fullLean} */
    public FlightRig keepInFrame(double threshold, double fullLean) {
        double eye = flight.y(0);
        double lean = 0;
        for (int i = 0; i < frame.length; i++) {
            double step = i == 0 ? 0 : flight.y(i) - flight.y(i - 1);
            // How far the ship already sits from the frame's centre, comparing the previous tick's
            // altitude with the starting altitude plus the pan so far.
            double behind = flight.y(Math.max(0, i - 1)) - eye - lean;
            // Flipping the sign on descent makes the same threshold apply below the centre.
            double resisted = step >= 0 ? behind : -behind;
            // Sets the share of this tick's climb that the pan follows, from 0 at threshold to 1
            // at fullLean. With threshold 1, fullLean 3 and the ship 2 above centre, the weight is
            // 0.5, so the pan follows half the step.
            double weight = Ease.SMOOTH.clamped((resisted - threshold)
                    / Math.max(1e-6, fullLean - threshold));
            lean += step * weight;
            frame[i] = lean;
        }
        return this;
    }

    public int length() {
        return flight.length();
    }

    private int at(int i) {
        return Math.max(0, Math.min(flight.length() - 1, i));
    }

    /** offset of the ship at tick {@code i}, relative to rest and the pan */
    public Vec3 shipOffset(int i) {
        return new Vec3(0, flight.y(at(i)) - flight.restY() - frame[at(i)], 0);
    }

    /** offset of the world at tick {@code i}; with {@code mirror} it also moves back by the distance travelled */
    public Vec3 worldOffset(int i, boolean mirror) {
        return new Vec3(mirror ? -along[at(i)] : 0, -frame[at(i)], 0);
    }

    public double along(int i) {
        return along[at(i)];
    }

    public double frame(int i) {
        return frame[at(i)];
    }

    /** scene Y of a recorded altitude {@code y} at tick {@code i} */
    public double sceneY(double y, int i) {
        return com.y + (y - flight.restY()) - frame[at(i)];
    }

    /** applies the ship offset, interpolated between the previous and the shown tick */
    public Vec3 onShip(Vec3 p, float pt) {
        // At shown 0 both ends clamp to tick 0.
        Vec3 a = shipOffset(shown - 1);
        Vec3 b = shipOffset(shown);
        return p.add(Mth.lerp(pt, a.x, b.x), Mth.lerp(pt, a.y, b.y), Mth.lerp(pt, a.z, b.z));
    }

    public Vec3 onWorld(Vec3 p, boolean mirror, float pt) {
        Vec3 a = worldOffset(shown - 1, mirror);
        Vec3 b = worldOffset(shown, mirror);
        return p.add(Mth.lerp(pt, a.x, b.x), Mth.lerp(pt, a.y, b.y), Mth.lerp(pt, a.z, b.z));
    }

    void shown(int i) {
        shown = i;
    }

    public int shown() {
        return shown;
    }
}
