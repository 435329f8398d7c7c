/*
 * Solves a painted rig once and then answers queries and dispatches commands from that fixed
 * result. solve resolves each device-to-slot assignment through the airframe into per-axis device
 * lists, adds a yaw entry for wheels painted to forward, and asks ControlMixer for one mix per
 * axis the airframe serves. gain, faultOf, worstCoupling and dispatch all read those mixes, and
 * dispatch also looks devices up by id to re-check them. Nothing here changes the maps after
 * construction, so a new solve is needed whenever paint, devices or frame change.
 */
package com.alsator.vccmk3.runtime;

import com.alsator.vccmk3.hardware.DeviceCategory;
import com.alsator.vccmk3.model.Airframe;
import com.alsator.vccmk3.model.ControlAxis;
import com.alsator.vccmk3.model.SlotSpec;
import com.alsator.vccmk3.model.VccDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * The list-mode runtime: an airframe, its painted slot assignments, the craft
 * frame and the scanned {@link VccDevice}s are solved once into one
 * {@link ControlMixer} mix per served axis ({@link #solve}). That solution then
 * answers how much of each axis command a device sees ({@link #gain}), why a
 * device is idle ({@link #faultOf}), which axes couple ({@link #worstCoupling}),
 * and turns axis commands into device commands ({@link #dispatch}).
 *
 * <h2>Scaling</h2>
 * <ul>
 *   <li>{@link #RPM_CLAMP}: full command maps to 256 RPM; RPM commands are clamped to +/-256.</li>
 *   <li>{@link #SURFACE_FULL_DEG}: full command maps to 24 degrees of control-surface deflection.</li>
 *   <li>{@link #STEER_FULL}: full command maps to a steering signal of 15.</li>
 *   <li>{@link #SIGNAL_FULL}: full command maps to a signal row strength of 15.</li>
 *   <li>{@link #DEADBAND}: 0.001 on a [-1,1] axis. Below this the axis counts as resting.</li>
 * </ul>
 */
public final class RigSolution {

    /** Full command in RPM, and the RPM clamp. */
    public static final int RPM_CLAMP = 256;

    /** Full command -> control-surface deflection in degrees. */
    public static final double SURFACE_FULL_DEG = 24.0;

    /** Full command -> steering signal strength. */
    public static final int STEER_FULL = 15;

    /** Full command -> signal row strength. */
    public static final int SIGNAL_FULL = 15;

    /** |command| below this reads as "resting" for dispatch purposes. */
    private static final double DEADBAND = 0.001;

    private final Airframe airframe;
    private final CraftFrame frame;
    /**
     * Keyed only by axes the airframe serves, which is what lets serves() be a plain key lookup.
     */
    private final Map<ControlAxis, ControlMixer.Mix> mixes;
    /**
     * The YAW list can also hold wheels that were painted to FORWARD, so one wheel may sit in two
     * lists.
     */
    private final Map<ControlAxis, List<VccDevice>> painted;
    /**
     * Every scanned device, enabled or not; dispatch re-checks the enabled flag for each share it
     * walks.
     */
    private final Map<UUID, VccDevice> byId;
    /**
     * The caller's paint map, or an empty map; it is stored without copying, so later edits by the
     * caller change what faultOf reads but not the solved mixes.
     */
    private final Map<UUID, String> assignments;

    private RigSolution(Airframe airframe, CraftFrame frame,
                        Map<ControlAxis, ControlMixer.Mix> mixes,
                        Map<ControlAxis, List<VccDevice>> painted,
                        Map<UUID, VccDevice> byId,
                        Map<UUID, String> assignments) {
        this.airframe = airframe;
        this.frame = frame;
        this.mixes = mixes;
        this.painted = painted;
        this.byId = byId;
        this.assignments = assignments;
    }

    /**
     * Solve the rig. Every axis the airframe serves gets a {@link ControlMixer.Mix}
     * (an empty one if nothing is painted to it yet); an axis the airframe does
     * not serve has no mix at all. Null arguments fall back to a fixed-wing
     * airframe, an unknown frame, and no paint or devices.
     */
    public static RigSolution solve(@Nullable Airframe airframe,
                                    @Nullable Map<UUID, String> assignments,
                                    @Nullable List<VccDevice> devices,
                                    @Nullable CraftFrame frame) {
        Airframe af = airframe == null ? Airframe.FIXED_WING : airframe;
        CraftFrame fr = frame == null ? CraftFrame.UNKNOWN : frame;
        Map<UUID, String> paint = assignments == null ? Map.of() : assignments;

        Map<UUID, VccDevice> byId = new HashMap<>();
        if (devices != null) {
            // If two devices share an id, the later one in the list replaces the earlier.
            for (VccDevice d : devices) byId.put(d.id(), d);
        }

        // Resolve the paint into per-axis device lists. Unknown slots, missing
        // devices and disabled devices are skipped.
        Map<ControlAxis, List<VccDevice>> painted = new EnumMap<>(ControlAxis.class);
        for (Map.Entry<UUID, String> e : paint.entrySet()) {
            // A slot id the airframe doesn't know yields null, and that paint entry is dropped.
            SlotSpec slot = af.slot(e.getValue());
            if (slot == null) continue;
            VccDevice d = byId.get(e.getKey());
            if (d == null || !d.enabled()) continue;
            // Within an axis list, devices appear in the paint map's iteration order.
            painted.computeIfAbsent(slot.axis(), a -> new ArrayList<>()).add(d);

            // A wheel painted to the forward axis also steers on yaw.
            if (d.category() == DeviceCategory.WHEEL && slot.axis() == ControlAxis.FORWARD) {
                // That wheel can then hold a share in both the FORWARD and the YAW mix;
                // dispatchOne tells the two apart by axis.
                painted.computeIfAbsent(ControlAxis.YAW, a -> new ArrayList<>()).add(d);
            }
        }

        Map<ControlAxis, ControlMixer.Mix> mixes = new EnumMap<>(ControlAxis.class);
        // Walking every ControlAxis constant, rather than only the painted keys, is what gives
        // each served axis a mix even when nothing is painted, and keeps unserved axes out of the
        // map.
        for (ControlAxis axis : ControlAxis.values()) {
            if (!hasAxis(af, axis)) continue;
            List<VccDevice> ds = painted.get(axis);
            // The note embeds the lower-cased axis label, so an axis labelled "Pitch" reads
            // "Nothing on pitch yet."
            mixes.put(axis, ds == null || ds.isEmpty()
                ? ControlMixer.Mix.nothing(axis, "Nothing on " + axis.label().toLowerCase(Locale.ROOT) + " yet.")
                : ControlMixer.solve(fr, axis, ds));
        }
        return new RigSolution(af, fr, mixes, painted, byId, paint);
    }

    /** Does this airframe serve {@code axis} at all? */
    private static boolean hasAxis(Airframe af, ControlAxis axis) {
        return af.serves(axis);
    }

    public Airframe airframe() {
        return airframe;
    }

    public CraftFrame frame() {
        return frame;
    }

    /** Does this airframe serve {@code axis} at all? */
    public boolean serves(ControlAxis axis) {
        // This matches the airframe's own serves check, because solve adds a mix only for served
        // axes.
        return mixes.containsKey(axis);
    }

    /** The solved mix for {@code axis}; null for an axis this airframe doesn't serve, or a null axis. */
    @Nullable
    public ControlMixer.Mix mix(@Nullable ControlAxis axis) {
        return axis == null ? null : mixes.get(axis);
    }

    /** The devices painted to {@code axis}, unmodifiable. Empty for an unserved or null axis. */
    public List<VccDevice> painted(@Nullable ControlAxis axis) {
        List<VccDevice> ds = axis == null ? null : painted.get(axis);
        // The wrapper is a view over the internal list, so callers can read it but cannot edit the
        // solution through it.
        return ds == null ? List.of() : Collections.unmodifiableList(ds);
    }

    /**
     * How much of the per-axis command {@code deviceId} sees: its share's gain
     * in the axis mix, or 0 when the axis has no mix or the mix has no share
     * for the device.
     */
    public double gain(@Nullable ControlAxis axis, @Nullable UUID deviceId) {
        ControlMixer.Mix mix = mix(axis);
        if (mix == null || deviceId == null) return 0.0;
        // A linear scan in which the first share with a matching id wins.
        for (ControlMixer.Share s : mix.shares()) {
            if (s.deviceId().equals(deviceId)) return s.gain();
        }
        return 0.0;
    }

    /**
     * Why {@code deviceId} contributes nothing (its share's note), or "" when it
     * does contribute, or when the device isn't painted anywhere.
     */
    public String faultOf(@Nullable UUID deviceId) {
        if (deviceId == null) return "";
        String slotId = assignments.get(deviceId);
        // Only the painted slot's axis is checked, so a wheel painted to forward reports its
        // forward share and never its yaw share.
        SlotSpec slot = airframe.slot(slotId);
        if (slot == null) return "";
        ControlMixer.Mix mix = mix(slot.axis());
        if (mix == null) return "";
        for (ControlMixer.Share s : mix.shares()) {
            // Disabled devices never reach the mixer in solve.
            if (s.deviceId().equals(deviceId)) {
                return s.contributes() ? "" : s.note();
            }
        }
        return "";
    }

    /** Convenience: {@code !faultOf(id).isEmpty()}. */
    public boolean isIdle(@Nullable UUID deviceId) {
        return !faultOf(deviceId).isEmpty();
    }

    /**
     * The worst cross-coupling anywhere in the rig: the {@link Coupling#CLEAN}
     * sentinel if no axis couples into another, otherwise the pair with the
     * largest |cross-coupling| factor (ties keep the first pair found).
     */
    public Coupling worstCoupling() {
        // Strict > means a zero factor never registers, and ties keep the pair met first: the
        // outer loop is in axis enum order, the inner one in the cross-coupling map's order. For
        // example, ROLL->YAW at -0.3 and PITCH->UP at 0.5 give PITCH->UP with magnitude 0.5 and a
        // title ending "also lifts the craft".
        ControlAxis from = null, to = null;
        double worst = 0.0;
        for (Map.Entry<ControlAxis, ControlMixer.Mix> e : mixes.entrySet()) {
            for (Map.Entry<ControlAxis, Double> c : e.getValue().crossCoupling().entrySet()) {
                double m = Math.abs(c.getValue());
                if (m > worst) {
                    worst = m;
                    from = e.getKey();
                    to = c.getKey();
                }
            }
        }
        if (from == null) return Coupling.CLEAN;
        return new Coupling(from, to, worst,
            from.label() + " also " + verbFor(to),
            explain(from, to));
    }

    /**
     * A cross-coupling summary: which axis drags another with it, by how much,
     * in words. {@code from} and {@code to} are null on the {@link #CLEAN} sentinel.
     */
    public record Coupling(@Nullable ControlAxis from, @Nullable ControlAxis to,
                           double magnitude, String title, String detail) {
        /** The no-coupling sentinel. */
        public static final Coupling CLEAN = new Coupling(null, null, 0.0, "Mix is clean", "No axis pushes another.");

        /** True when this is the {@link #CLEAN} sentinel. */
        public boolean isClean() {
            return from == null;
        }
    }

    /** The verb phrase for the coupled axis in the coupling title. */
    private static String verbFor(ControlAxis axis) {
        // The switch covers every ControlAxis constant and has no default, so adding an axis makes
        // this method fail to compile until a phrase is given.
        return switch (axis) {
            case YAW -> "turns the nose";
            case PITCH -> "pitches the nose";
            case ROLL -> "rolls the craft";
            case FORWARD -> "pushes you forward";
            case UP -> "lifts the craft";
            case AUX -> "drives auxiliary hardware";
        };
    }

    /** Plain-English reason for one coupled pair. */
    private String explain(ControlAxis from, ControlAxis to) {
        // Count the devices on the axis that actually carry gain.
        List<VccDevice> painted = painted(from);
        // The local list shadows the field and is the read-only view from painted(from).
        int obeys = 0;
        // Only devices whose gain exceeds 1e-6 count as serving the axis.
        for (VccDevice d : painted) if (Math.abs(gain(from, d.id())) > 1e-6) obeys++;
        // With exactly one such device, the imbalance is put down to that lone device; with none
        // or several, it is put down to the set's balance.
        if (obeys == 1) {
            return "Only one device serves " + from.label().toLowerCase(Locale.ROOT)
                + ", so nothing balances it.";
        }
        return "The " + from.label().toLowerCase(Locale.ROOT)
            + " set is not balanced about the centre of mass.";
    }

    // -- Dispatch ---------------------------------------------------

    /**
     * Dispatch the current axis commands through this solution into {@code batch}.
     *
     * <p>{@code axisLevels} are commands on [-1,1] per axis (clamped; missing
     * axes and a null map read as 0). Each contributing device receives the
     * axis command times its share's gain.
     *
     * <p>A device is driven only if it is enabled and, when {@code enabledIds}
     * is non-null, its id is in the set. A null set means every enabled device.
     */
    public void dispatch(@Nullable Map<ControlAxis, Double> axisLevels,
                         @Nullable Set<UUID> enabledIds,
                         CommandBatch batch) {
        // A null batch means nothing is dispatched and nothing is counted.
        if (batch == null) return;
        Map<ControlAxis, Double> levels = axisLevels == null ? Map.of() : axisLevels;

        // Only served axes are walked, so a level given for an unserved axis is never read.
        for (Map.Entry<ControlAxis, ControlMixer.Mix> e : mixes.entrySet()) {
            ControlAxis axis = e.getKey();
            // A level of 1.7 becomes 1.0, -2 becomes -1.0, and NaN becomes 0.0, which then counts
            // as resting.
            double amount = clamp(levels.getOrDefault(axis, 0.0));
            boolean resting = Math.abs(amount) < DEADBAND;
            for (ControlMixer.Share s : e.getValue().shares()) {
                VccDevice d = byId.get(s.deviceId());
                // && binds tighter than ||, so the enabledIds test applies only when a set is
                // given.
                if (d == null
                    || !d.enabled()
                    || enabledIds != null && !enabledIds.contains(d.id())
                    || !s.contributes()) continue;
                // While the axis rests, only signal links are driven; other
                // devices keep their last command.
                if (resting && d.category() != DeviceCategory.SIGNAL_LINK) continue;
                // A resting signal link still receives its scaled command; for example, amount 0.5
                // with gain 0.8 hands dispatchOne 0.4.
                dispatchOne(d, axis, amount * s.gain(), batch);
            }
        }
    }

    /** Turn one signed command on one device into batch commands. */
    private void dispatchOne(VccDevice d, ControlAxis axis, double amount, CommandBatch batch) {
        // Categories without a case fall to the default branch, which sends nothing and counts
        // neither applied nor unsupported.
        switch (d.category()) {
            case PROPELLER, GYRO_BEARING -> {
                if (d.governorPos() == null) {
                    // Without a governor position there is nowhere to send RPM, so the share is
                    // counted as unsupported rather than applied.
                    batch.countUnsupported();
                    return;
                }
                // Amount 0.4 gives 0.4 * 256 = 102.4, which rounds to 102 RPM; clampRpm caps the
                // result at +/-256.
                batch.addRpm(d.governorPos(), clampRpm((int) Math.round(amount * RPM_CLAMP)), true);
                batch.countApplied();
            }
            case CONTROL_SURFACE -> {
                int commandSign = d.geometry().commandSign();
                // Unlike the other branches, surfaces need no governor; the deflection is
                // multiplied by the geometry's command sign, so amount 0.4 with sign -1 gives -9.6
                // degrees.
                batch.addAngle(d.actuatorPos(), amount * SURFACE_FULL_DEG * commandSign);
                batch.countApplied();
            }
            case WHEEL -> {
                // A wheel's yaw share steers through its actuator, while its share on any other
                // axis drives RPM through its governor; amount 0.4 on yaw gives round(6.0) = 6.
                if (axis == ControlAxis.YAW) {
                    batch.addSteer(d.actuatorPos(), clampSignal((int) Math.round(amount * STEER_FULL)));
                    batch.countApplied();
                } else {
                    if (d.governorPos() == null) {
                        batch.countUnsupported();
                        return;
                    }
                    batch.addRpm(d.governorPos(), clampRpm((int) Math.round(amount * RPM_CLAMP)), true);
                    batch.countApplied();
                }
            }
            case SIGNAL_LINK -> {
                // A negative card row means the device has no row to raise.
                if (d.cardRow() < 0) {
                    batch.countUnsupported();
                    return;
                }
                // A signal row only takes the positive part of the command.
                batch.raiseSignal(d.cardRow(), clampSignal((int) Math.round(Math.max(0.0, amount) * SIGNAL_FULL)));
                batch.countApplied();
            }
            default -> {
            }
        }
    }

    private static double clamp(double v) {
        // Non-finite input, NaN included, maps to 0 rather than to either limit.
        return !Double.isFinite(v) ? 0.0 : Math.max(-1.0, Math.min(1.0, v));
    }

    /** Clamp an RPM command to [-{@link #RPM_CLAMP}, +{@link #RPM_CLAMP}]. */
    public static int clampRpm(int rpm) {
        return Math.max(-RPM_CLAMP, Math.min(RPM_CLAMP, rpm));
    }

    /** Clamp a signal command to [-{@link #STEER_FULL}, +{@link #STEER_FULL}]. */
    public static int clampSignal(int signal) {
        return Math.max(-STEER_FULL, Math.min(STEER_FULL, signal));
    }
}
