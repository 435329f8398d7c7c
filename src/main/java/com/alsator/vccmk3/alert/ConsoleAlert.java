/*
 * Turns a snapshot of the flight console's configuration into event-log lines, most serious first.
 * evaluate runs a fixed sequence of checks: flip guard, hardware links, sensors, air pressure,
 * rigging, mixing, automation and readiness. Each check that fires appends one alert, and a stable
 * sort by level then ranks them while keeping check order within a level. The count of commandable
 * links taken during the hardware pass feeds the later rigging and readiness checks. When no check
 * fires, the single NOMINAL line is returned instead of an empty list.
 */
package com.alsator.vccmk3.alert;

import com.alsator.vccmk3.avionics.AvionicsState;
import com.alsator.vccmk3.avionics.SensorDiscovery;
import com.alsator.vccmk3.hardware.LinkHealth;
import com.alsator.vccmk3.hardware.LinkSlot;
import com.alsator.vccmk3.model.Airframe;
import com.alsator.vccmk3.model.ControlAxis;
import com.alsator.vccmk3.model.VccDevice;
import com.alsator.vccmk3.runtime.RigSolution;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.world.level.Level;

/**
 * One line on the flight console's event log.
 *
 * @param level   how serious it is. Drives the colour and the pulse
 * @param code    a short fixed tag, for example {@code SAFE} or {@code LINK}
 * @param message the full sentence shown beside the tag
 */
public record ConsoleAlert(AlertLevel level, String code, String message) {

    /**
     * Normalises nulls so every alert can be drawn: a missing level becomes ADVISORY, a null or
     * blank code becomes a placeholder tag, and a null message becomes empty.
     */
    public ConsoleAlert {
        if (level == null) level = AlertLevel.ADVISORY;
        if (code == null || code.isBlank()) code = "---";
        if (message == null) message = "";
    }

    /** What the log shows when nothing is wrong. */
    public static final ConsoleAlert NOMINAL = new ConsoleAlert(AlertLevel.OK, "RDY", "All systems nominal");

    /**
     * Work out everything currently wrong with the configuration, most serious first.
     *
     * @param flipGuard      whether the flip guard is engaged
     * @param drivenSurfaces how many control surfaces are still driven by a shaft. Zero stays silent
     * @param autoEngaged    whether the automation is on
     * @param autoAdvisory   true to show the automation's note as an advisory rather than a caution
     * @param autoNote       the automation's current self-description, used as the message
     */
    public static List<ConsoleAlert> evaluate(
            boolean armed,
            boolean flipGuard,
            Airframe airframe,
            List<LinkSlot> slots,
            RigSolution solution,
            AvionicsState state,
            @Nullable SensorDiscovery discovery,
            @Nullable Level level,
            int overrideCount,
            boolean autoEngaged,
            boolean autoAdvisory,
            String autoNote,
            int drivenSurfaces) {
        // Checks append in priority order, and the stable sort at the end relies on that order to
        // rank alerts that share a level.
        List<ConsoleAlert> out = new ArrayList<>();

        // --- Flip guard. ----------------------------------------------------------------------
        if (flipGuard) {
            out.add(new ConsoleAlert(AlertLevel.WARNING, "FLIP",
                    "Flip guard engaged. Lift is at full and every other output is cut."));
        }

        // --- Hardware that is broken or cannot do anything. ---------------------------------
        int commandable = 0;
        int hardFaults = 0;
        int wiringHints = 0;
        boolean governorClaimed = false;
        // Commandable links are counted and skipped, and the rest are split by health severity
        // into hard faults and wiring hints, so no link is counted twice.
        for (LinkSlot s : slots) {
            if (s.isCommandable()) {
                commandable++;
                continue;
            }
            // Non-commandable links are counted by severity; anything milder than WARN stays silent.
            if (s.health().severity() == LinkHealth.Severity.BAD) {
                hardFaults++;
                // A governor claim is also a hard fault, so it raises both the GOV warning and the
                // LINK caution count.
                if (s.health() == LinkHealth.GOVERNOR_CLAIMED) governorClaimed = true;
            } else if (s.health().severity() == LinkHealth.Severity.WARN) {
                wiringHints++;
            }
        }
        // This is raised only while armed; an unarmed craft with no working hardware, or with an
        // empty slot list, gets no HARD alert.
        if (armed && commandable == 0) {
            out.add(new ConsoleAlert(AlertLevel.WARNING, "HARD",
                    "Armed with no working hardware. Nothing will move."));
        }
        if (governorClaimed) {
            out.add(new ConsoleAlert(AlertLevel.WARNING, "GOV",
                    "A governor is owned by another controller. Disarm that one first."));
        }
        if (hardFaults > 0) {
            // Example: one fault gives "1 hardware link is broken", three give "3 hardware links
            // are broken".
            out.add(new ConsoleAlert(AlertLevel.CAUTION, "LINK",
                    hardFaults + " hardware link" + (hardFaults == 1 ? " is" : "s are") + " broken. See HARDWARE."));
        }
        if (wiringHints > 0) {
            out.add(new ConsoleAlert(AlertLevel.CAUTION, "WIRE",
                    wiringHints + " link" + (wiringHints == 1 ? "" : "s") + " half-finished. See HARDWARE."));
        }

        // --- Sensors. -----------------------------------------------------------------------
        // Only checked once the detector has warmed up, so nothing is reported missing before it has looked.
        if (discovery != null && level != null && discovery.isWarmedUp()) {
            // The missing kinds are copied into a new ArrayList, so removing the ignored kinds
            // edits only the copy.
            List<SensorDiscovery.Kind> absent = new ArrayList<>(discovery.missing(level));
            // A missing nav table or pathfinder is not reported.
            absent.remove(SensorDiscovery.Kind.NAV_TABLE);
            absent.remove(SensorDiscovery.Kind.PATHFINDER);
            if (!absent.isEmpty()) {
                StringBuilder list = new StringBuilder();
                for (int i = 0; i < absent.size(); i++) {
                    // A comma goes between items and " and " before the last, so three kinds read
                    // "A, B and C" and a single kind has no separator.
                    if (i > 0) list.append(i == absent.size() - 1 ? " and " : ", ");
                    list.append(absent.get(i).provides());
                }
                out.add(new ConsoleAlert(AlertLevel.CAUTION, "SENS",
                        "No sensor for " + list + ". Those readings are estimated from physics."));
            }
        }
        // Only a present pressure reading can trigger this; without an altimeter the channel is
        // NONE and the check stays silent.
        if (state.airPressure().present() && state.airPressure().value() < 0.45) {
            out.add(new ConsoleAlert(AlertLevel.CAUTION, "ALT",
                    "Air is thin. Propeller thrust is badly reduced at this altitude."));
        }

        // --- Rigging. -----------------------------------------------------------------------
        if (drivenSurfaces > 0) {
            out.add(new ConsoleAlert(AlertLevel.CAUTION, "SURF",
                    drivenSurfaces + " control surface" + (drivenSurfaces == 1 ? " is" : "s are")
                            + " still driven by a shaft, and will drift away from your commands."));
        }
        if (overrideCount > 0) {
            out.add(new ConsoleAlert(AlertLevel.CAUTION, "OVRD",
                    overrideCount + " manual override" + (overrideCount == 1 ? "" : "s")
                            + " active, ignoring your controls."));
        }
        // anyPainted is true when any axis, AUX included, has a fitted device; it gates the
        // RIG/AXIS branch below and the ready-to-fly line.
        boolean anyPainted = false;
        for (ControlAxis axis : ControlAxis.values()) {
            if (!solution.painted(axis).isEmpty()) {
                anyPainted = true;
                break;
            }
        }
        // If hardware is linked but nothing is fitted, the RIG advisory is shown; with nothing
        // fitted and no commandable hardware, neither branch runs.
        if (!anyPainted && commandable > 0) {
            out.add(new ConsoleAlert(AlertLevel.ADVISORY, "RIG",
                    "Hardware is linked but none of it is on the craft yet. Fit it on RIG."));
        } else if (anyPainted) {
            List<ControlAxis> missing = new ArrayList<>();
            List<ControlAxis> inert = new ArrayList<>();
            for (ControlAxis axis : ControlAxis.values()) {
                // AUX and axes the airframe does not serve are skipped, so they are never reported
                // as missing or inert.
                if (axis == ControlAxis.AUX) continue;
                if (!hasSlotFor(airframe, axis)) continue;
                // A fitted axis whose devices all have zero gain cannot act; an unfitted one is just missing.
                if (!solution.painted(axis).isEmpty()) {
                    boolean anyLive = false;
                    for (VccDevice d : solution.painted(axis)) {
                        // A gain magnitude up to 1e-6 counts as zero, so tiny residues do not make
                        // an axis look live.
                        if (Math.abs(solution.gain(axis, d.id())) > 1.0e-6) {
                            anyLive = true;
                            break;
                        }
                    }
                    if (!anyLive) inert.add(axis);
                    continue;
                }
                missing.add(axis);
            }
            if (!inert.isEmpty()) {
                // listOf lower-cases every label, so capitalise restores a capital only at the
                // start of the sentence.
                out.add(new ConsoleAlert(AlertLevel.CAUTION, "RIG",
                        capitalise(listOf(inert)) + " fitted but cannot act. Check RIG."));
            }
            if (!missing.isEmpty()) {
                out.add(new ConsoleAlert(AlertLevel.ADVISORY, "AXIS",
                        "Nothing on " + listOf(missing) + " yet."));
            }
        }
        RigSolution.Coupling mix = solution.worstCoupling();
        // A coupling is reported only when it is not clean and its magnitude exceeds 1.0.
        if (!mix.isClean() && mix.magnitude() > 1.0) {
            out.add(new ConsoleAlert(AlertLevel.ADVISORY, "MIX",
                    mix.title() + ". " + mix.detail()));
        }

        // --- Automation. --------------------------------------------------------------------
        if (autoEngaged && !autoNote.isEmpty()) {
            // autoAdvisory picks the level, true giving ADVISORY and false CAUTION; an empty note
            // stays silent even when automation is engaged.
            out.add(new ConsoleAlert(autoAdvisory ? AlertLevel.ADVISORY : AlertLevel.CAUTION, "AUTO", autoNote));
        }

        // --- Ready to fly. ------------------------------------------------------------------
        if (!armed && commandable > 0 && anyPainted) {
            out.add(new ConsoleAlert(AlertLevel.ADVISORY, "SAFE", "Ready to fly. Click SAFE in the header to arm."));
        }

        // An empty result becomes the single NOMINAL line, so callers always get at least one
        // entry.
        if (out.isEmpty()) return List.of(NOMINAL);

        // Most serious first. The sort is stable, so within a level the checks above keep their
        // priority order.
        out.sort(Comparator.comparingInt((ConsoleAlert a) -> a.level().ordinal()).reversed());
        return out;
    }

    /** True when the airframe serves this axis. */
    private static boolean hasSlotFor(Airframe airframe, ControlAxis axis) {
        return airframe.serves(axis);
    }

    /**
     * Joins axis labels in lower case with commas and " and " before the last; an empty list gives
     * an empty string, which capitalise returns unchanged.
     */
    private static String listOf(List<ControlAxis> axes) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < axes.size(); i++) {
            if (i > 0) b.append(i == axes.size() - 1 ? " and " : ", ");
            b.append(axes.get(i).label().toLowerCase(Locale.ROOT));
        }
        return b.toString();
    }

    private static String capitalise(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
