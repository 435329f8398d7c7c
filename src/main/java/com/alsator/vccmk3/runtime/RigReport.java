/*
 * Turns the current airframe, device registry, slot assignments and solved rig into one frame of
 * report tables for the screen. build is the only entry point. It flattens the assignments,
 * indexes devices by id and collects per-device notes, then calls separate helpers for kinetics,
 * authority, axis reports, slot reports, the governor bus and coupling. Those helpers read the
 * same inputs but keep no shared state. World reads go through SableBridge and are skipped when
 * the level is null, which leaves NaN, zero or empty values instead of failing. Helpers that walk
 * governors count each governor position only once, even when several devices share it.
 */
package com.alsator.vccmk3.runtime;

import com.alsator.flight.blockentity.RpmGovernorBE;
import com.alsator.flight.bridge.SableBridge;
import com.alsator.util.KineticNetworkMetrics;
import com.alsator.vccmk3.hardware.DeviceCategory;
import com.alsator.vccmk3.model.Airframe;
import com.alsator.vccmk3.model.ControlAxis;
import com.alsator.vccmk3.model.SlotSpec;
import com.alsator.vccmk3.model.VccDevice;
import com.alsator.vccmk3.network.VccMk3SnapshotPacket;

import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Vector3d;

/**
 * Reduces the live solver and the airframe model to the report tables the screen
 * paints from: assignments, kinetics, per-axis authority, per-axis and per-slot
 * reports, the governor bus, the worst coupling and per-device notes.
 */
public final class RigReport {

    /** Net response at which a force axis reads as full authority. */
    private static final double FULL_SCALE_FORCE = 4.0;
    /** Net response at which a moment axis reads as full authority. */
    private static final double FULL_SCALE_MOMENT = 40.0;

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private RigReport() {}

    /**
     * One computed frame of the report.
     */
    public record Result(
            java.util.List<VccMk3SnapshotPacket.AssignEntry> assignments,
            VccMk3SnapshotPacket.RigKinetics kinetics,
            float[] authority,
            java.util.List<VccMk3SnapshotPacket.AxisEntry> axisReports,
            java.util.List<VccMk3SnapshotPacket.SlotReport> slotReports,
            java.util.List<VccMk3SnapshotPacket.BusEntry> bus,
            VccMk3SnapshotPacket.Coupling coupling,
            java.util.Map<java.util.UUID, String> deviceNotes) {}

    /**
     * Level and controller may each be null; every helper then fills the values it cannot read
     * with NaN, zero or empty defaults.
     */
    public static Result build(
            @Nullable Level level,
            @Nullable BlockEntity controller,
            Airframe airframe,
            Map<UUID, String> assignments,
            java.util.List<VccDevice> registry,
            CraftFrame frame,
            RigSolution solution) {

        // Entry order follows the iteration order of the assignments map.
        java.util.List<VccMk3SnapshotPacket.AssignEntry> assignEntries =
                new java.util.ArrayList<>(assignments.size());
        for (Map.Entry<UUID, String> entry : assignments.entrySet())
            assignEntries.add(new VccMk3SnapshotPacket.AssignEntry(entry.getKey(), entry.getValue()));

        // A later registry device with the same id overwrites an earlier one; slotReports and bus
        // resolve assignment ids through this map.
        Map<UUID, VccDevice> byId = new java.util.HashMap<>();
        for (VccDevice device : registry) byId.put(device.id(), device);

        // A LinkedHashMap keeps notes in registry order, and devices whose note is empty are left
        // out entirely.
        Map<UUID, String> notes = new java.util.LinkedHashMap<>();
        for (VccDevice device : registry) {
            // An unassigned device gets a null slot key here, which deviceNote reports as a spare.
            String note = deviceNote(level, device, solution, assignments.get(device.id()), airframe);
            if (!note.isEmpty()) notes.put(device.id(), note);
        }

        return new Result(
                assignEntries,
                kinetics(level, controller, frame, registry),
                authority(airframe, solution),
                axisReports(airframe, solution),
                slotReports(level, airframe, assignments, byId, frame, solution),
                bus(level, airframe, assignments, byId, registry),
                coupling(solution),
                notes);
    }

    /**
     * The note shown for one device, or an empty string when there is nothing to say.
     * The first matching cause wins, so the order of the checks matters.
     */
    private static String deviceNote(
            @Nullable final Level level,
            final VccDevice device,
            final RigSolution solution,
            @Nullable final String slotKey,
            final Airframe airframe) {
        // A switched-off device returns here, so it never shows a bay, fitting or solver
        // complaint.
        if (!device.enabled())
            return "Switched off in the hardware list.";
        if (device.awaitingGovernor())
            return "No Governor Card in this bay, so nothing can drive it.";
        if (slotKey == null)
            return "Spare. Click it, then click where it goes on the craft.";

        // The slot key comes from the assignment map, so it can name a slot missing from the
        // current airframe.
        final var slot = airframe.slot(slotKey);
        if (slot == null)
            return "Sits in a slot this airframe does not have. Fit it somewhere else.";

        // A category mismatch is reported before any world lookup is made.
        if (!slot.accepts(device.category()))
            return "A " + device.category().label().toLowerCase(java.util.Locale.ROOT)
                    + " cannot do the job of " + slot.label().toLowerCase(java.util.Locale.ROOT) + '.';

        // A control surface on a swivel bearing with nothing assembled on it moves no air.
        if (device.category() == DeviceCategory.CONTROL_SURFACE && level != null) {
            // A missing actuator, or one that is not a swivel bearing, falls through to the later
            // checks.
            final var actuator = SableBridge.getBlockEntityOnContraption(level, device.actuatorPos());
            if (actuator != null
                    && SableBridge.matchesSwivelBearing(actuator)
                    && !SableBridge.isSwivelAssembled(actuator))
                return "Nothing is attached to this bearing, so it moves no air. Build a surface on it.";
        }

        // The geometry note is used only when the geometry is unusable, the device is not a signal
        // link, and the note has text; otherwise the solver fault decides.
        final String fault = device.geometry().note();
        if (!device.geometry().isUsable() && device.category() != DeviceCategory.SIGNAL_LINK
                && !fault.isEmpty())
            return fault;

        // Whatever the solver reports is returned unchanged, and build drops it when it is empty.
        return solution.faultOf(device.id());
    }

    // --------------------------------------------------------------
    // Inertia and pivot
    // --------------------------------------------------------------

    private static VccMk3SnapshotPacket.RigKinetics kinetics(
            @Nullable Level level,
            @Nullable BlockEntity controller,
            CraftFrame frame,
            java.util.List<VccDevice> registry) {

        // With no controller, mass and inertia stay NaN and the thrust-to-weight block below is
        // skipped.
        double massKg = controller == null ? Double.NaN : SableBridge.mass(controller);
        double[] inertia = controller == null ? null : SableBridge.inertiaTensor(controller);
        // Indices 0, 4 and 8 are the diagonal of a flattened 3×3 tensor, giving the moments about
        // x, y and z.
        float ixx = inertia != null ? (float) inertia[0] : Float.NaN;
        float iyy = inertia != null ? (float) inertia[4] : Float.NaN;
        float izz = inertia != null ? (float) inertia[8] : Float.NaN;

        float longitudinal = Float.NaN;
        float vertical = Float.NaN;
        // Offsets run from the controller block centre to the centre of mass. Only the horizontal
        // components are projected on forward. Example: centre of mass (10.5, 64, 5.5), controller
        // at (10, 64, 3), forward (0, 0, 1) gives longitudinal 2 and vertical -0.5.
        if (controller != null && frame.hasPivot()) {
            BlockPos origin = controller.getBlockPos();
            double dx = frame.centreOfMass().x - (origin.getX() + 0.5);
            double dy = frame.centreOfMass().y - (origin.getY() + 0.5);
            double dz = frame.centreOfMass().z - (origin.getZ() + 0.5);
            longitudinal = (float) (dx * frame.forward().x + dz * frame.forward().z);
            vertical = (float) dy;
        }

        // Each governor is counted once, however many devices share it
        int commanded = 0, applied = 0, governors = 0;
        float stress = Float.NaN, capacity = Float.NaN, speed = Float.NaN;
        if (level != null) {
            // put returns non-null for a position already seen, which skips the repeat.
            Map<BlockPos, Boolean> seen = new java.util.HashMap<>();
            for (VccDevice device : registry) {
                BlockPos governor = device.governorPos();
                if (governor == null || seen.put(governor, Boolean.TRUE) != null) continue;
                // A position without a governor block entity is still marked seen, so it is not
                // checked twice.
                if (!(SableBridge.getBlockEntityOnContraption(level, governor) instanceof RpmGovernorBE be))
                    continue;
                governors++;
                commanded += Math.abs(be.getCommandedRpm());
                applied += Math.abs(be.getAppliedRpm());
                // Stress, capacity and speed come only from the first governor found; a NaN
                // capacity marks that none has been read yet.
                if (Float.isNaN(capacity)) {
                    var metrics = KineticNetworkMetrics.read(be);
                    stress = metrics.networkStress();
                    capacity = metrics.networkCapacity();
                    speed = Math.abs(be.getTheoreticalSpeed());
                }
            }
        }

        // Thrust-to-weight across every propeller found on the craft
        float twr = Float.NaN;
        // Thrust is summed over every device whose actuator reads as a propeller, assigned or not.
        // Weight uses the gravity magnitude clamped to at least 0.1, or 9.81 when none is
        // available. Example: 2000 kg at 9.81 with 39240 thrust gives 2.0.
        if (Double.isFinite(massKg) && massKg > 1.0 && controller != null) {
            double thrustSum = 0.0;
            for (VccDevice device : registry) {
                // Without a level no actuators resolve, so the ratio comes out 0 rather than NaN.
                BlockEntity actuator = level == null ? null
                        : SableBridge.getBlockEntityOnContraption(level, device.actuatorPos());
                SableBridge.PropData prop = actuator == null ? null : SableBridge.readProp(actuator);
                if (prop != null) thrustSum += Math.abs(prop.thrustSigned());
            }
            Vector3d gravity = SableBridge.gravityWorld(controller);
            double weight = massKg * (gravity != null ? Math.max(0.1, gravity.length()) : 9.81);
            if (weight > 0) twr = (float) (thrustSum / weight);
        }

        // Mass is sent divided by 1000.
        return new VccMk3SnapshotPacket.RigKinetics(
                Double.isFinite(massKg) ? (float) (massKg / 1000.0) : Float.NaN,
                twr, ixx, iyy, izz, longitudinal, vertical,
                commanded, applied, governors, stress, capacity, speed);
    }

    // --------------------------------------------------------------
    // Authority on all six axes
    // --------------------------------------------------------------

    private static float[] authority(Airframe airframe, RigSolution solution) {
        // One entry per ControlAxis ordinal; pluralFor covers exactly six constants with no
        // default, which matches this length.
        float[] out = new float[6];
        for (ControlAxis axis : ControlAxis.values()) {
            int i = axis.ordinal();
            // NaN marks an axis the solution does not serve, while 0 marks a served axis with
            // nothing in its mix.
            if (!solution.serves(axis)) {
                out[i] = Float.NaN;
                continue;
            }
            var mix = solution.mix(axis);
            if (mix == null || mix.isEmpty()) { out[i] = 0f; continue; }

            if (axis == ControlAxis.AUX) {
                // AUX only reports whether anything is fitted
                out[i] = mix.shares().isEmpty() ? 0f : 1f;
                continue;
            }
            // The magnitude is scaled by the full-scale value and clamped to 0..1. Example: a
            // moment response of 20 gives 0.5, and a force response of 6 gives 1.
            double full = axis.wantsMoment() ? FULL_SCALE_MOMENT : FULL_SCALE_FORCE;
            out[i] = (float) Math.max(0.0, Math.min(1.0, Math.abs(mix.netResponse()) / full));
        }
        return out;
    }

    /**
     * Each axis produces a primary and a secondary text, in ordinal order.
     */
    private static java.util.List<VccMk3SnapshotPacket.AxisEntry> axisReports(
            Airframe airframe, RigSolution solution) {
        java.util.List<VccMk3SnapshotPacket.AxisEntry> out = new java.util.ArrayList<>(6);
        for (ControlAxis axis : ControlAxis.values()) {
            if (!solution.serves(axis)) {
                out.add(new VccMk3SnapshotPacket.AxisEntry(absentNote(airframe, axis), ""));
                continue;
            }
            var mix = solution.mix(axis);
            // A null mix gives the NONE entry, but an empty mix continues and reads as nothing
            // fitted.
            if (mix == null) { out.add(VccMk3SnapshotPacket.AxisEntry.NONE); continue; }

            // Shares that contribute are counted live and their gains split by sign; the rest are
            // counted as stuck.
            int live = 0, stuck = 0;
            double positive = 0, negative = 0;
            for (var share : mix.shares()) {
                if (share.contributes()) {
                    live++;
                    if (share.gain() >= 0) positive += Math.abs(share.gain());
                    else negative += Math.abs(share.gain());
                } else stuck++;
            }

            String first;
            String second = "";
            // An idle count takes precedence over the balance check. Example: positive 3 and
            // negative 1.5 differ by 1.5, which exceeds 0.35 × 3 = 1.05, so the axis reads
            // asymmetric; 3 and 2.5 pass with no second text.
            if (live == 0 && stuck == 0) {
                first = "nothing fitted";
            } else if (live == 0) {
                first = stuck + (stuck == 1 ? " device cannot act" : " devices cannot act");
                second = "no effect";
            } else {
                first = live + " " + pluralFor(axis, live);
                if (stuck > 0) {
                    second = stuck + " idle";
                } else if (axis.wantsMoment() && live > 1) {
                    // Moment axes with several devices are checked for balance between both senses
                    if (positive < 1e-6 || negative < 1e-6) second = "one sided";
                    else if (Math.abs(positive - negative) > 0.35 * Math.max(positive, negative))
                        second = "asymmetric";
                }
            }
            out.add(new VccMk3SnapshotPacket.AxisEntry(first, second));
        }
        return out;
    }

    /**
     * Used only for axes the solution does not serve; ground vehicles get their own wording for
     * roll and pitch.
     */
    private static String absentNote(Airframe airframe, ControlAxis axis) {
        return switch (axis) {
            case ROLL -> airframe == Airframe.GROUND ? "ground vehicles do not roll"
                    : "this airframe has no roll slots";
            case PITCH -> airframe == Airframe.GROUND ? "ground vehicles do not pitch"
                    : "this airframe has no pitch slots";
            case UP -> "no lift hardware on this airframe";
            case AUX -> "nothing auxiliary on this airframe";
            default -> "this airframe has no " + axis.label().toLowerCase(java.util.Locale.ROOT) + " slots";
        };
    }

    /**
     * The switch has no default, so adding a ControlAxis constant stops compiling here until a
     * case is added.
     */
    private static String pluralFor(ControlAxis axis, int count) {
        return switch (axis) {
            case ROLL -> count == 1 ? "roll device" : "roll devices";
            case PITCH -> count == 1 ? "pitch device" : "pitch devices";
            case YAW -> count == 1 ? "yaw device" : "yaw devices";
            case UP -> count == 1 ? "lifter" : "lifters";
            case FORWARD -> count == 1 ? "driver" : "drivers";
            case AUX -> count == 1 ? "device" : "devices";
        };
    }

    // --------------------------------------------------------------
    // Per slot, joined across every device assigned to it
    // --------------------------------------------------------------

    private static java.util.List<VccMk3SnapshotPacket.SlotReport> slotReports(
            @Nullable Level level,
            Airframe airframe,
            Map<UUID, String> assignments,
            Map<UUID, VccDevice> byId,
            CraftFrame frame,
            RigSolution solution) {

        // Every airframe slot gets a report in slotList order, including empty ones.
        java.util.List<VccMk3SnapshotPacket.SlotReport> out =
                new java.util.ArrayList<>(airframe.slotList().size());
        for (SlotSpec slot : airframe.slotList()) {
            // Occupants are found by scanning every assignment for each slot, and ids missing from
            // the registry are skipped.
            java.util.List<VccDevice> occupants = new java.util.ArrayList<>();
            for (Map.Entry<UUID, String> entry : assignments.entrySet()) {
                if (!slot.key().equals(entry.getValue())) continue;
                VccDevice device = byId.get(entry.getKey());
                if (device != null) occupants.add(device);
            }

            // Slot state: 0 = empty, 1 = at least one device acts, 2 = fitted but inert
            if (occupants.isEmpty()) {
                // An empty slot reports state 0, with NaN arm and angle and no fault text.
                out.add(new VccMk3SnapshotPacket.SlotReport(
                        slot.key(), (byte) 0, 0f, Float.NaN, 0, 0f, Float.NaN, ""));
                continue;
            }

            // strongest keeps the sign of the largest-magnitude gain. Arm and angle come from the
            // first occupant that yields them, and rpm is the maximum across occupants.
            float strongest = 0f;
            float arm = Float.NaN;
            float rpm = 0f;
            float angle = Float.NaN;
            String fault = "";
            int liveOccupants = 0;

            for (VccDevice device : occupants) {
                double gain = solution.gain(slot.axis(), device.id());
                if (Math.abs(gain) > Math.abs(strongest)) strongest = (float) gain;
                // Gains at or below 1e-6 count as inert, and the fault text comes from the first
                // inert device only.
                if (Math.abs(gain) > 1e-6) liveOccupants++;
                else if (fault.isEmpty()) fault = solution.faultOf(device.id());
                // Arm is measured to the first occupant's actuator and only when the frame has a
                // pivot.
                if (Float.isNaN(arm) && frame.hasPivot())
                    arm = (float) frame.armTo(device.actuatorPos()).length();

                // Without a level, rpm stays 0 and angle stays NaN.
                if (level == null) continue;
                BlockEntity actuator = SableBridge.getBlockEntityOnContraption(level, device.actuatorPos());
                if (actuator == null) continue;
                if (Float.isNaN(angle) && SableBridge.matchesSwivelBearing(actuator)) {
                    Double target = SableBridge.readSwivelTargetAngle(actuator);
                    if (target != null) angle = (float) wrapDegrees(target);
                }
                SableBridge.PropData prop = SableBridge.readProp(actuator);
                // Propeller rpm is scaled against 256 and capped at 1. Example: -128 rpm reads
                // 0.5.
                if (prop != null)
                    rpm = Math.max(rpm, (float) Math.min(1.0, Math.abs(prop.rpm()) / 256.0));
            }

            // State is 1 if any occupant has a live gain, otherwise 2.
            byte state = (byte) (liveOccupants > 0 ? 1 : 2);
            // An inert slot with no solver fault still gets a generic message naming its axis.
            if (state == 2 && fault.isEmpty())
                fault = "Fitted, but it produces no " + slot.axis().label().toLowerCase(java.util.Locale.ROOT) + '.';
            out.add(new VccMk3SnapshotPacket.SlotReport(
                    slot.key(), state, strongest, arm, occupants.size(), rpm, angle, fault));
        }
        return out;
    }

    /**
     * Java's % keeps the dividend's sign, so both ends need folding. Example: 450 gives 90, -270
     * gives 90 and 190 gives -170; exactly ±180 is left unchanged.
     */
    private static double wrapDegrees(double value) {
        double wrapped = value % 360.0;
        if (wrapped > 180.0) wrapped -= 360.0;
        if (wrapped < -180.0) wrapped += 360.0;
        return wrapped;
    }

    // --------------------------------------------------------------
    // The bus, one entry per governor
    // --------------------------------------------------------------

    private static java.util.List<VccMk3SnapshotPacket.BusEntry> bus(
            @Nullable Level level,
            Airframe airframe,
            Map<UUID, String> assignments,
            Map<UUID, VccDevice> byId,
            java.util.List<VccDevice> registry) {

        java.util.List<VccMk3SnapshotPacket.BusEntry> out = new java.util.ArrayList<>();
        // Without a level the bus is empty.
        if (level == null) return out;

        Map<BlockPos, Boolean> seen = new java.util.HashMap<>();
        for (VccDevice device : registry) {
            BlockPos governor = device.governorPos();
            // Uses the same per-position dedupe as kinetics, so each governor gets one entry.
            if (governor == null || seen.put(governor, Boolean.TRUE) != null) continue;
            if (!(SableBridge.getBlockEntityOnContraption(level, governor) instanceof RpmGovernorBE be))
                continue;

            // The entry is labelled from the slot of the first registry device that reaches this
            // governor, falling back to that device's own label.
            SlotSpec slot = airframe.slot(assignments.get(device.id()));
            out.add(new VccMk3SnapshotPacket.BusEntry(
                    slot != null ? slot.shortLabel() : device.label(),
                    be.getCommandedRpm(), be.getAppliedRpm()));
            // At most eight entries are kept; governors after the eighth, in registry order, are
            // dropped.
            if (out.size() >= 8) break;
        }
        return out;
    }

    /**
     * Copies the solver's worst coupling into the packet form: title, detail and whether it is
     * clean.
     */
    private static VccMk3SnapshotPacket.Coupling coupling(RigSolution solution) {
        RigSolution.Coupling worst = solution.worstCoupling();
        return new VccMk3SnapshotPacket.Coupling(worst.title(), worst.detail(), worst.isClean());
    }
}
