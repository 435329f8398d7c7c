/*
 * Keeps a console's per-part state between ticks. `assign` turns a scan and the saved setup into
 * swivel specs and role assignments. `drive` then, each tick, steps every assigned swivel toward a
 * target angle, writes it to the bearing, and sends each driven machine's governor an rpm, while
 * tracking which governors this console owns, which another controller refused it, and which a
 * battle screen display holds. Swivels missing from the last `assign` are skipped, and unassigned
 * keys read as OFF, so `drive` should run on the same scan `assign` last saw. `release` hands
 * owned governors back, and `restoreAngles` swaps in saved angles.
 */
package com.alsator.vccmk4.air;

import com.alsator.blockentity.BattleScreenDisplayBE;
import com.alsator.flight.blockentity.RpmGovernorBE;
import com.alsator.flight.bridge.SableBridge;
import com.alsator.vccmk4.Vcc4Reflect;
import com.alsator.vccmk4.Vcc4Scanner;
import com.alsator.vccmk4.air.core.AerialParts;
import com.alsator.vccmk4.air.core.AerialSetup;
import com.alsator.vccmk4.core.AuxAxis;
import com.alsator.vccmk4.core.Control;
import com.alsator.vccmk4.core.MachineAxis;
import com.alsator.vccmk4.core.PartInput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Vector3d;

/**
 * The console's per-part working state: the assignment of swivels and machines, the angles the swivels hold, and the
 * machines it owns.
 */
final class AerialTools {

    /**
     * Empty until `assign` runs; `drive` skips any swivel whose key is not in this list.
     */
    private List<AerialParts.SwivelSpec> specs = List.of();
    /**
     * Empty until the first `assign`, so `surface` and `tool` return their OFF defaults until
     * then.
     */
    private AerialParts.Assigned assigned = new AerialParts.Assigned(Map.of(), Map.of());

    /** The angle each swivel holds, by its packed position. */
    private final Map<Long, Double> angle = new HashMap<>();
    /** The slew of each driven tool swivel, kept across ticks. */
    private final Map<Long, AuxAxis> toolAxes = new HashMap<>();
    /** The axis of each driven machine. */
    private final Map<Long, MachineAxis> machineAxes = new HashMap<>();
    /** The last 0..1 output each driven machine was commanded to. */
    private final Map<Long, Double> machineOut = new HashMap<>();
    /** The machine governors this console owns, so they can be handed back. */
    private final Set<Long> ownedMachines = new HashSet<>();
    /** Machines another controller holds and refuses to this one. */
    private final Set<Long> foreignMachines = new HashSet<>();
    /** Machines held by a controller that is a battle screen display. */
    private final Set<Long> bridgeMachines = new HashSet<>();
    /** Whether a machine, by its key, is taken for gunnery. */
    private LongPredicate gunnery = key -> false;

    /**
     * A null predicate becomes one that rejects every key. `assign` reads the predicate when it
     * builds machine specs, so a change only shows in the assignment after the next `assign`.
     */
    void gunnery(LongPredicate gunnery) {
        this.gunnery = gunnery == null ? key -> false : gunnery;
    }

    boolean gunnery(long key) {
        return gunnery.test(key);
    }

    /** Whether a battle screen display's controller holds this machine. */
    boolean bridgeHolds(long key) {
        return bridgeMachines.contains(key);
    }

    /**
     * Takes the scan and the saved setup, works out which part does what, and holds the result so a tick can read it
     * without scanning again.
     */
    void assign(Vcc4Scanner.Scan scan, AerialSetup setup, Vector3d forward, Vector3d centre) {
        /* Horizontal direction perpendicular to forward. */
        Vector3d lateral = new Vector3d(-forward.z, 0.0, forward.x);
        // Built fresh and only then swapped into `specs`, so the previous specs stay readable
        // until the loop finishes.
        List<AerialParts.SwivelSpec> found = new ArrayList<>(scan.swivels().size());
        for (Vcc4Scanner.Swivel sw : scan.swivels()) {
            Vector3d axis = new Vector3d(sw.hingeAxis());
            // A zero-length axis is left unnormalized to avoid dividing by zero; it then
            // contributes 0 to both the vertical and the lateral component.
            if (axis.lengthSquared() > 1e-9) axis.normalize();
            /* Station: distance of the swivel ahead of the centre along forward. */
            double station = new Vector3d(Vcc4Scanner.centre(sw.pos())).sub(centre).dot(forward);
            // A swivel drives a machine when any scanned machine lists its position among its
            // swivels.
            boolean drives = false;
            for (Vcc4Scanner.Machine m : scan.machines()) {
                if (m.swivels().contains(sw.pos())) {
                    drives = true;
                    break;
                }
            }
            // Each spec stores the hinge axis's vertical part and its part along lateral. For
            // example, with forward (1,0,0), lateral is (0,0,1), so a hinge axis of (0,0,1) gives
            // 0 and 1.
            found.add(new AerialParts.SwivelSpec(sw.pos().asLong(), station, axis.y,
                    axis.dot(lateral), sw.body() == 0, drives));
        }
        specs = found;
        List<AerialParts.MachineSpec> machines = new ArrayList<>(scan.machines().size());
        for (Vcc4Scanner.Machine m : scan.machines()) {
            long key = m.governor().asLong();
            // The gunnery flag is captured here, at assign time, not at each tick.
            machines.add(new AerialParts.MachineSpec(key, m.runner(), gunnery.test(key)));
        }
        // The whole assignment is replaced, so roles for swivels or machines that left the scan
        // disappear.
        assigned = AerialParts.assign(setup, found, machines);
    }

    /** The scanned swivels. Empty before the first scan. */
    List<AerialParts.SwivelSpec> specs() {
        return specs;
    }

    AerialSetup.Surface surface(long key) {
        AerialSetup.Surface s = assigned.surfaces().get(key);
        // An unassigned swivel gets a fresh OFF surface, which makes `drive` skip it and `rudders`
        // ignore it.
        return s != null ? s : new AerialSetup.Surface(AerialSetup.SurfaceRole.OFF, 45, false, PartInput.OFF, false);
    }

    AerialSetup.Tool tool(long key) {
        AerialSetup.Tool t = assigned.tools().get(key);
        // An unassigned machine gets an OFF input, which makes `drive` release its governor.
        return t != null ? t : new AerialSetup.Tool(PartInput.OFF, MachineAxis.Setting.SPRUNG);
    }

    /** The angle a swivel holds, or zero if none is held. */
    double angle(long key) {
        return angle.getOrDefault(key, 0.0);
    }

    /** The 0..1 output a machine was last commanded to, or zero. */
    double machineOutput(long key) {
        return machineOut.getOrDefault(key, 0.0);
    }

    /** Whether another controller holds this machine and refused the drive. */
    boolean foreign(long key) {
        return foreignMachines.contains(key);
    }

    /** The angle each surface holds, by its key. */
    Map<Long, Double> angles() {
        // Returns the live map rather than a copy, so changes made by a caller change the held
        // angles.
        return angle;
    }

    /**
     * Steps every assigned swivel toward its angle and applies it to the bearing, and commands every assigned machine's
     * governor. Problems are added to {@code notes}.
     *
     * @return whether a tool swivel's angle changed this tick.
     */
    boolean drive(ServerLevel level, Vcc4Scanner.Scan scan, double[] levels, boolean seated, boolean aiming,
                  double gunRollTarget, double gunPitchTarget, double gunSlewDegPerS,
                  BlockPos consolePos, UUID consoleUuid, List<String> notes) {
        // `held` only becomes true when a TOOL swivel's angle moves. `n` is the 1-based position
        // in the scan, counted before any skip, so note numbers follow scan order.
        boolean held = false;
        int n = 0;

        for (Vcc4Scanner.Swivel sw : scan.swivels()) {
            n++;
            long key = sw.pos().asLong();
            AerialSetup.Surface role = surface(key);
            AerialParts.SwivelSpec spec = specAt(key);
            // OFF swivels and those absent from the last `assign` are skipped without a note, and
            // their bearing is not written.
            if (role.role() == AerialSetup.SurfaceRole.OFF || spec == null) continue;
            double held0 = angle(key);
            double target;
            if (role.role() == AerialSetup.SurfaceRole.TOOL) {
                PartInput t = role.input();
                // With nobody seated or no input, a tool swivel keeps its stored angle, but this
                // tick does not write it to the bearing.
                if (!seated || t == PartInput.OFF) continue;
                // A tool axis is created on first use and seeded with the held angle, so the slew
                // starts from where the swivel is, not from zero.
                AuxAxis axis = toolAxes.computeIfAbsent(key, k -> {
                    AuxAxis a = new AuxAxis(); a.set(held0); return a;
                });
                Control c = t.control();
                // An unbound control feeds a level of 0; otherwise the level is read by the
                // control's ordinal, so `levels` needs an entry for every control.
                target = axis.step(AerialParts.auxSetting(role),
                        c == null ? 0 : levels[c.ordinal()]);
            } else {
                // When not aiming, non-tool surfaces slew back toward 0. Their tool slew is
                // dropped so a later switch to TOOL reseeds it from the held angle.
                target = AerialParts.slew(held0, aiming ? AerialParts.target(role, spec,
                        gunRollTarget, gunPitchTarget, gunSlewDegPerS) : 0.0);
                toolAxes.remove(key);
            }
            // Changes of 1e-6 or less are ignored, so a swivel at rest does not count as moved.
            if (Math.abs(target - held0) > 1e-6) {
                angle.put(key, target);
                held |= role.role() == AerialSetup.SurfaceRole.TOOL;
            }
            /* The swivel has to be assembled and locked before the angle is applied to it. */
            if (!sw.assembled()) {
                notes.add("S" + n + " turns nothing: build the fin or the arm on the swivel bearing and assemble it.");
                continue;
            }
            if (!sw.locked()) {
                notes.add("S" + n + " is not locked, so it cannot hold an angle: give its swivel bearing a redstone signal.");
                continue;
            }
            // The stored angle is written to the bearing on every tick the swivel is assembled and
            // locked, even when it did not change.
            BlockEntity be = SableBridge.getBlockEntityOnContraption(level, sw.pos());
            if (be != null && SableBridge.matchesSwivelBearing(be)) {
                Vcc4Reflect.setSwivelAngle(level, be, this.angle(key));
            }
        }

        // Machine numbering restarts at 1 for the M notes.
        n = 0;
        for (Vcc4Scanner.Machine m : scan.machines()) {
            n++;
            long key = m.governor().asLong();
            AerialSetup.Tool tool = tool(key);
            if (!seated || tool.input() == PartInput.OFF) {
                /* Not driven: give the governor back and reset the axis. */
                releaseMachine(level, m.governor(), consoleUuid);
                machineOut.remove(key);
                MachineAxis idle = machineAxes.get(key);
                if (idle != null) idle.reset();
                BlockEntity idleRe = SableBridge.getBlockEntityOnContraption(level, m.governor());
                // Bridge status is still refreshed while idle, so `bridgeHolds` stays current for
                // undriven machines.
                if (idleRe instanceof RpmGovernorBE g && heldByBridge(level, g, consoleUuid)) {
                    bridgeMachines.add(key);
                } else {
                    bridgeMachines.remove(key);
                }
                foreignMachines.remove(key);
                continue;
            }
            Control ids = tool.input().control();
            double level0 = ids == null ? 0 : levels[ids.ordinal()];
            // Whether the input is read as two keys is decided per tick from the bindings set by
            // `keysBound`.
            boolean two = twoKeys(ids);
            double out = machineAxes.computeIfAbsent(key, k -> new MachineAxis())
                    .step(tool.setting(), level0, two);
            machineOut.put(key, out);
            // The 0..1 output is scaled by the setting's rpm and rounded; for example, 0.5 with an
            // rpm of 256 commands 128.
            int rpm = (int) Math.round(out * tool.setting().rpm());
            BlockEntity re = SableBridge.getBlockEntityOnContraption(level, m.governor());
            // If the block entity is not a governor, nothing is commanded and no status set
            // changes.
            if (re instanceof RpmGovernorBE gov) {
                // An accepted command makes this console the owner and clears both the foreign and
                // bridge flags for the machine.
                if (gov.setCommand(consolePos, consoleUuid, rpm)) {
                    ownedMachines.add(key);
                    foreignMachines.remove(key);
                    bridgeMachines.remove(key);
                } else if (heldByBridge(level, gov, consoleUuid)) {
                    bridgeMachines.add(key);
                    foreignMachines.remove(key);
                } else {
                    foreignMachines.add(key);
                    bridgeMachines.remove(key);
                    notes.add("M" + n + " is held by another controller (a second console, or a Flight Control Computer), so this"
                            + " one cannot run it.");
                }
            }
        }
        return held;
    }

    /**
     * Whether the governor is held, without fail-safe, by another controller whose position is a battle screen display.
     */
    private static boolean heldByBridge(ServerLevel level, RpmGovernorBE gov, UUID consoleUuid) {
        UUID pub = gov.getCommanderUuid();
        // False when there is no commander, when this console is the commander, when fail-safe is
        // active, or when no commander position is known.
        if (pub == null || pub.equals(consoleUuid) || gov.isFailSafeActive() || gov.getCommanderPos() == null) return false;
        BlockEntity b = SableBridge.getBlockEntityOnContraption(level, gov.getCommanderPos());
        return b instanceof BattleScreenDisplayBE;
    }

    /**
     * Whether this control is read as two keys: when unbound, when not an axis, or when bound to two keys.
     */
    private boolean twoKeys(Control control) {
        // An unbound control, or a non-axis control, always counts as two keys; an axis counts
        // only if `keysBound` listed it.
        return control == null || !control.isAxis() || twoKeyed.contains(control);
    }

    /** Which controls are bound to two keys. */
    private final Set<Control> twoKeyed = new HashSet<>();

    /**
     * The previous bindings are cleared first, so a control left out of the new set reverts to
     * being read as an axis.
     */
    void keysBound(Set<Control> requireTwoKeys) {
        twoKeyed.clear();
        twoKeyed.addAll(requireTwoKeys);
    }

    /**
     * Counts the swivels that are assembled, locked and assigned as rudders.
     */
    int rudders(Vcc4Scanner.Scan scan) {
        int n = 0;
        for (Vcc4Scanner.Swivel sw : scan.swivels()) {
            // Only rudders that are assembled and locked count, because `drive` cannot set an
            // angle on the others.
            if (sw.assembled() && sw.locked()
                    && surface(sw.pos().asLong()).role() == AerialSetup.SurfaceRole.RUDDER) n++;
        }
        return n;
    }

    private AerialParts.SwivelSpec specAt(long key) {
        // Linear search by packed position; the first match wins.
        for (AerialParts.SwivelSpec s : specs) if (s.pos() == key) return s;
        return null;
    }

    /** Hands every owned machine back and resets the machine axes. */
    void release(ServerLevel level, UUID consoleUuid) {
        // Iterates over a copy because `releaseMachine` removes keys from `ownedMachines` during
        // the loop.
        for (Long key : new ArrayList<>(ownedMachines)) {
            releaseMachine(level, BlockPos.of(key), consoleUuid);
        }
        machineOut.clear();
        // Axes are kept and reset, not removed; the foreign and bridge sets are left as they are.
        for (MachineAxis axis : machineAxes.values()) axis.reset();
    }

    private void releaseMachine(ServerLevel level, BlockPos pos, UUID consoleUuid) {
        // Ownership is dropped from the set even when the governor block entity can no longer be
        // found.
        if (!ownedMachines.remove(pos.asLong())) return;
        BlockEntity re = SableBridge.getBlockEntityOnContraption(level, pos);
        if (re instanceof RpmGovernorBE gov) gov.releaseOwnership(consoleUuid);
    }

    /**
     * Does nothing for a machine that has never been driven.
     */
    void resetMachine(long key) {
        MachineAxis axis = machineAxes.get(key);
        if (axis != null) axis.reset();
    }

    /** Replaces the held angles with the given ones and drops the tool slews. */
    void restoreAngles(Map<Long, Double> held) {
        angle.clear();
        angle.putAll(held);
        // Tool slews are dropped so that each one reseeds from the restored angle the next time it
        // is driven.
        toolAxes.clear();
    }
}
