/*
 * Keeps a flight-control computer's device groups, composite controls and current control values,
 * and maps named diagram zones onto them. Raw labels are normalized to lower-case letters and
 * digits, then compared with each zone spec's key, label and aliases, so zone lookup, group
 * merging and switch detection all share one loose comparison. Zones fall into two families, split
 * by whether the key ends in "_WHEEL". A zone may only be assigned while the other family has no
 * populated group, and conflicts are reported through lastWarning. syncDiagramCockpitControls
 * ensures the standard cockpit, weapon and vehicle-mode controls exist, gives every zone a switch,
 * and syncs routes for zones that already have a group.
 */
package com.alsator.flight.blockentity;
import com.alsator.flight.workbench.FccCompositeControl;
import com.alsator.flight.workbench.FccControlRole;
import com.alsator.flight.workbench.FccCurveType;
import com.alsator.flight.workbench.FccGroup;
import com.alsator.flight.workbench.FccOutputType;
import com.alsator.flight.workbench.FccWidgetType;
import com.alsator.power.IFeConsumer;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Block entity holding the computer's diagram and control state. Through its interfaces it also
 * serves as a menu provider, a goggle-information source and an FE consumer.
 */
public class FlightControlComputerBE extends BlockEntity implements MenuProvider, IHaveGoggleInformation,
        IFeConsumer {

    /**
     * Order matters: findDiagramGroupId and ensureDiagramGroup act on the first matching group.
     * Merges replace an entry in place with set(i), so its position and id are kept.
     */
    private final List<FccGroup> groups = new ArrayList<>();
    /**
     * Lookups return the first control in list order that matches. Entries are removed only
     * through an iterator, together with their controlValues entry.
     */
    private final List<FccCompositeControl> controls = new ArrayList<>();
    /**
     * Current value per control id. A missing entry means the control reads as its neutralValue in
     * the toggle checks. Entries are dropped whenever their control is removed, so no values are
     * left orphaned.
     */
    private final Map<UUID, Double> controlValues = new LinkedHashMap<>();

    /**
     * key is the canonical zone id written into groups and zone switches. key, label and aliases
     * are all matched loosely, and colorArgb and note seed newly created groups. The varargs
     * aliases may be empty.
     */
    private record DiagramZoneSpec(String key, String label, int colorArgb, String note, String... aliases) {
        /**
         * For example, a label "Tail" gives "Tail Switch". The loose matching in
         * isDiagramZoneSwitchControl compares against this exact text.
         */
        private String switchLabel() {
            return label + " Switch";
        }
    }

    /**
     * Only warnings with the "Diagram conflict:" prefix are set and cleared here. Any other
     * warning survives clearLayoutConflictWarning.
     */
    @Nullable private String lastWarning = null;
    /**
     * Scans DIAGRAM_ZONE_SPECS in order and returns the first spec whose key, label or any alias
     * normalizes to the same token. So "left-wing" and "Left Wing" resolve alike. Input with no
     * letters or digits, or null, returns null before any spec is compared.
     */
    @Nullable private static DiagramZoneSpec diagramZoneSpec(@Nullable String raw) {
        String normalized = normalizeDiagramToken(raw);
        if (normalized.isEmpty()) {
            return null;
        }
        for (DiagramZoneSpec spec : DIAGRAM_ZONE_SPECS) {
            if (normalized.equals(normalizeDiagramToken(spec.key))) {
                return spec;
            }
            if (normalized.equals(normalizeDiagramToken(spec.label))) {
                return spec;
            }
            for (String alias : spec.aliases) {
                if (normalized.equals(normalizeDiagramToken(alias))) {
                    return spec;
                }
            }
        }
        return null;
    }

    /**
     * The family is decided by the canonical key alone, case-sensitively, and never by the label
     * or aliases.
     */
    private static boolean isOtomobilDiagramZone(DiagramZoneSpec spec) {
        return spec.key.endsWith("_WHEEL");
    }

    /**
     * A non-empty zoneKey always wins. If it matches no spec, the result is null with no fallback
     * to the label. Without a zoneKey, only system-owned groups fall back to resolving their
     * label; user groups then have no zone.
     */
    @Nullable
    private static DiagramZoneSpec resolveDiagramZoneForGroup(FccGroup group) {
        if (!group.zoneKey().isEmpty()) {
            return diagramZoneSpec(group.zoneKey());
        }
        if (group.systemOwned()) {
            return diagramZoneSpec(group.label());
        }
        return null;
    }

    /**
     * True when any group with at least one device resolves to a zone in the requested family.
     * Groups with no devices never count, so emptying a family's groups stops it from blocking the
     * other family.
     */
    private boolean hasDiagramFamilyPopulation(boolean otomobil) {
        for (FccGroup group : groups) {
            if (group.deviceIds().isEmpty()) {
                continue;
            }
            DiagramZoneSpec spec = resolveDiagramZoneForGroup(group);
            if (spec == null) {
                continue;
            }
            if (isOtomobilDiagramZone(spec) == otomobil) {
                return true;
            }
        }
        return false;
    }

    /**
     * Two full scans of groups, one per family. True only when both families have a populated
     * group at the same time.
     */
    private boolean hasMixedDiagramFamilies() {
        return hasDiagramFamilyPopulation(false) && hasDiagramFamilyPopulation(true);
    }

    /**
     * A spec is blocked only by the opposite family. For example, assigning a "_WHEEL" zone is
     * refused while any non-wheel zone group holds a device. Populated groups of the spec's own
     * family never block it.
     */
    private boolean canAssignDiagramZone(DiagramZoneSpec spec) {
        return !hasDiagramFamilyPopulation(!isOtomobilDiagramZone(spec));
    }

    /**
     * The message names the family that is doing the blocking: for a wheel spec, that is the
     * Airship layout.
     */
    private String layoutConflictReasonFor(DiagramZoneSpec spec) {
        return isOtomobilDiagramZone(spec)
                ? "Airship Layout is already populated. Reset it before assigning Ground zones."
                : "Ground Layout is already populated. Reset it before assigning Airship zones.";
    }

    /**
     * The fixed prefix is what lets clearLayoutConflictWarning recognize and clear only its own
     * messages.
     */
    private void recordLayoutConflictWarning(String message) {
        lastWarning = "Diagram conflict: " + message;
    }

    private void clearLayoutConflictWarning() {
        if (lastWarning != null && lastWarning.startsWith("Diagram conflict:")) {
            lastWarning = null;
        }
    }

    // Lower-cases and keeps only letters and digits so labels compare loosely.
    private static String normalizeDiagramToken(@Nullable String raw) {
        if (raw == null) {
            return "";
        }
        // Locale.ROOT keeps the lower-casing independent of the server's default locale. The
        // filter below then strips spaces and punctuation, so "Left-Wing 2" becomes "leftwing2".
        // Character.isLetterOrDigit also keeps non-ASCII letters.
        String lowered = raw.toLowerCase(Locale.ROOT);
        StringBuilder out = new StringBuilder(lowered.length());
        for (int i = 0; i < lowered.length(); i++) {
            char ch = lowered.charAt(i);
            if (Character.isLetterOrDigit(ch)) {
                out.append(ch);
            }
        }
        return out.toString();
    }

    /**
     * Merges deviceIds into the first group matching the spec. New ids are appended after the
     * existing ones, and ids already present are skipped. The group's id, label, colour and hidden
     * flag are kept, and an empty note is filled from the spec. With no match, a visible,
     * system-owned group is created from the spec under a random id and returned.
     */
    private UUID ensureDiagramGroup(DiagramZoneSpec spec, List<UUID> deviceIds) {
        for (int i = 0; i < groups.size(); i++) {
            FccGroup group = groups.get(i);
            if (diagramGroupMatches(spec, group)) {
                List<UUID> mergedIds = new ArrayList<>(group.deviceIds());
                for (UUID deviceId : deviceIds) {
                    if (!mergedIds.contains(deviceId)) {
                        mergedIds.add(deviceId);
                    }
                }
                // A system-owned group is rewritten to the spec's canonical key, even if it was
                // matched only by an alias label. A user group keeps its own zoneKey, which may be
                // empty.
                String mergedZoneKey = group.systemOwned() ? spec.key : group.zoneKey();
                // A user group becomes system-owned only if its zoneKey already equals the spec
                // key, ignoring case. Groups matched only by label stay user-owned.
                boolean mergedSystemOwned = group.systemOwned() || spec.key.equalsIgnoreCase(group.zoneKey());
                // FccGroup is rebuilt and stored at the same index rather than mutated, so the
                // returned id stays valid.
                groups.set(i, new FccGroup(group.id(), group.label(), group.colorArgb(), mergedIds,
                        group.hidden(), group.note().isEmpty() ? spec.note : group.note(),
                        mergedZoneKey, mergedSystemOwned));
                return group.id();
            }
        }
        UUID id = UUID.randomUUID();
        groups.add(new FccGroup(id, spec.label, spec.colorArgb, deviceIds,
                false, spec.note, spec.key, true));
        return id;
    }

    /**
     * An exact zoneKey match, ignoring case, is tried first. Otherwise the label is compared
     * loosely, so a group carrying a different non-empty zoneKey can still match by its label.
     */
    private static boolean diagramGroupMatches(DiagramZoneSpec spec, FccGroup group) {
        if (!group.zoneKey().isEmpty() && group.zoneKey().equalsIgnoreCase(spec.key)) {
            return true;
        }
        return diagramGroupMatches(spec, group.label());
    }

    /**
     * Same key, label and alias comparison as diagramZoneSpec, but against a single spec. A null
     * label normalizes like any other text and is not rejected.
     */
    private static boolean diagramGroupMatches(DiagramZoneSpec spec, String rawLabel) {
        String normalized = normalizeDiagramToken(rawLabel);
        if (normalized.equals(normalizeDiagramToken(spec.key))) {
            return true;
        }
        if (normalized.equals(normalizeDiagramToken(spec.label))) {
            return true;
        }
        for (String alias : spec.aliases) {
            if (normalized.equals(normalizeDiagramToken(alias))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves a free-form zone name and ensures its group exists without adding devices. An
     * unrecognized name throws IllegalArgumentException instead of creating a group.
     */
    private UUID ensureDiagramGroup(String rawLabel) {
        DiagramZoneSpec spec = diagramZoneSpec(rawLabel);
        if (spec == null) {
            throw new IllegalArgumentException("Unknown diagram zone " + rawLabel);
        }
        return ensureDiagramGroup(spec, List.of());
    }

    /**
     * The three axis controls are ensured first because their ids are handed to every zone's route
     * sync. All three are bound to the range -1..1 with neutral 0: thrust and yaw use a SOFT
     * curve, levitation uses LINEAR. The Gas Signal Lever removal runs before the other templates
     * are ensured.
     */
    private void syncDiagramCockpitControls() {
        int thrustId = ensureTemplateControl("Thrust Lever", new String[] { "Thrust", "Throttle" },
                FccWidgetType.LEVER, true, -1.0d, 1.0d, 0.0d, FccCurveType.SOFT, "thrust",
                FccControlRole.THRUST, "", true);
        int liftId = ensureTemplateControl("Levitation Dial", new String[] { "Lift", "Levitation Trim" },
                FccWidgetType.DIAL, true, -1.0d, 1.0d, 0.0d, FccCurveType.LINEAR, "levitation",
                FccControlRole.LIFT, "", true);
        int yawId = ensureTemplateControl("Yaw Wheel", new String[] { "Yaw", "Wheel" },
                FccWidgetType.WHEEL, true, -1.0d, 1.0d, 0.0d, FccCurveType.SOFT, "yaw",
                FccControlRole.YAW, "", true);
        // The boolean result is not needed here; the removal itself is the point.
        removeLegacyGasSignalControl();
        ensureFlipPreventionControl();
        ensureBayOpenControl();
        ensureBombSafetyControl();
        ensureBombDropControl();
        ensureVehicleModeControls();

        // Every spec gets a switch control, even when no group exists for it. Routes are synced
        // only for zones that already have a group.
        for (DiagramZoneSpec spec : DIAGRAM_ZONE_SPECS) {
            ensureDiagramZoneSwitchControl(spec);
            UUID groupId = findDiagramGroupId(spec);
            if (groupId != null) {
                syncDiagramRoutesForZone(spec, groupId, thrustId, liftId, yawId);
            }
        }
    }

    /**
     * Removes every control labelled "Gas Signal Lever", ignoring case, together with its stored
     * value. Iterator.remove avoids a ConcurrentModificationException while walking the list.
     * Returns whether anything was removed.
     */
    private boolean removeLegacyGasSignalControl() {
        boolean removed = false;
        Iterator<FccCompositeControl> iterator = controls.iterator();
        while (iterator.hasNext()) {
            FccCompositeControl control = iterator.next();
            if (!"Gas Signal Lever".equalsIgnoreCase(control.label())) {
                continue;
            }
            controlValues.remove(control.id());
            iterator.remove();
            removed = true;
        }
        return removed;
    }

    /**
     * Returns the id of the first group, in list order, that matches by zoneKey or loose label.
     */
    @Nullable
    private UUID findDiagramGroupId(DiagramZoneSpec spec) {
        for (FccGroup group : groups) {
            if (diagramGroupMatches(spec, group)) {
                return group.id();
            }
        }
        return null;
    }

    /**
     * Both paths make the same template call: a TOGGLE labelled with switchLabel(), range 0..1 and
     * neutral 0. It has role ZONE_SWITCH, is bound to spec.key and takes the aliases "Switch X"
     * and "X Toggle". The loop only decides which identical call is reached.
     */
    private int ensureDiagramZoneSwitchControl(DiagramZoneSpec spec) {
        for (int i = 0; i < controls.size(); i++) {
            FccCompositeControl control = controls.get(i);
            if (control.role() == FccControlRole.ZONE_SWITCH
                    && spec.key.equalsIgnoreCase(control.zoneKey())) {
                return ensureTemplateControl(spec.switchLabel(),
                        new String[] { "Switch " + spec.label, spec.label + " Toggle" },
                        FccWidgetType.TOGGLE, false, 0.0d, 1.0d, 0.0d,
                        FccCurveType.LINEAR, "overhead_switch", FccControlRole.ZONE_SWITCH, spec.key, true);
            }
        }
        return ensureTemplateControl(spec.switchLabel(),
                new String[] { "Switch " + spec.label, spec.label + " Toggle" },
                FccWidgetType.TOGGLE, false, 0.0d, 1.0d, 0.0d,
                FccCurveType.LINEAR, "overhead_switch", FccControlRole.ZONE_SWITCH, spec.key, true);
    }

    /**
     * findFlipPreventionControl finds this control by a token heuristic, not by the aliases listed
     * here.
     */
    private int ensureFlipPreventionControl() {
        return ensureTemplateControl("Flip Prevention Switch",
                new String[] { "Flip Prevention", "Flip Preventation", "Anti Flip Switch", "Stability Guard" },
                FccWidgetType.TOGGLE, false, 0.0d, 1.0d, 0.0d,
                FccCurveType.LINEAR, "warning_switch", FccControlRole.SYSTEM, "", true);
    }

    /**
     * Its label satisfies looksBayOpenLabel, so a redstone output defaults to TOGGLE_STATE for it.
     */
    private int ensureBayOpenControl() {
        return ensureTemplateControl("Bay Open Switch",
                new String[] { "Bay Open", "Bomb Bay", "Bomb Bay Door", "Bay Door Switch" },
                FccWidgetType.TOGGLE, false, 0.0d, 1.0d, 0.0d,
                FccCurveType.LINEAR, "bay_switch", FccControlRole.SYSTEM, "", true);
    }

    private int ensureBombSafetyControl() {
        return ensureTemplateControl("Bomb Safety Switch",
                new String[] { "Bomb Safety", "Bomb Arm Safety", "Drop Safety", "Release Safety" },
                FccWidgetType.TOGGLE, false, 0.0d, 1.0d, 0.0d,
                FccCurveType.LINEAR, "warning_switch", FccControlRole.SYSTEM, "", true);
    }

    /**
     * Its label satisfies looksBombDropLabel, so a redstone output defaults to PULSE_EVENT for it.
     */
    private int ensureBombDropControl() {
        return ensureTemplateControl("Bomb Drop Button",
                new String[] { "Bomb Drop", "Drop Bomb", "Bomb Release", "Release Button" },
                FccWidgetType.BUTTON, false, 0.0d, 1.0d, 0.0d,
                FccCurveType.LINEAR, "drop_button", FccControlRole.SYSTEM, "", true);
    }

    /**
     * Every toggle here uses range 0..1 with neutral 0, so each starts below the 0.5 midpoint. The
     * dials carry their own min, max and neutral: Evade Radius 10..36 (22), Approach Distance
     * 50..800 (200), Announcement Interval 50..1000 (250) and Reverse Time 2..10 (4). The returned
     * ids are discarded.
     */
    private void ensureVehicleModeControls() {
        ensureTemplateControl("Drive Mode 4x4 Switch",
                new String[] { "4x4", "AWD", "All Wheel Drive" },
                FccWidgetType.TOGGLE, false, 0.0d, 1.0d, 0.0d,
                FccCurveType.LINEAR, "overhead_switch", FccControlRole.SYSTEM, "", true);
        ensureTemplateControl("Drive Mode 2x4 Front Switch",
                new String[] { "2x4 Front", "Front Drive" },
                FccWidgetType.TOGGLE, false, 0.0d, 1.0d, 0.0d,
                FccCurveType.LINEAR, "overhead_switch", FccControlRole.SYSTEM, "", true);
        ensureTemplateControl("Drive Mode 2x4 Rear Switch",
                new String[] { "2x4 Rear", "Rear Drive" },
                FccWidgetType.TOGGLE, false, 0.0d, 1.0d, 0.0d,
                FccCurveType.LINEAR, "overhead_switch", FccControlRole.SYSTEM, "", true);
        ensureTemplateControl("Steer Mode Front Switch",
                new String[] { "Front Steer", "Normal Steering" },
                FccWidgetType.TOGGLE, false, 0.0d, 1.0d, 0.0d,
                FccCurveType.LINEAR, "overhead_switch", FccControlRole.SYSTEM, "", true);
        ensureTemplateControl("Steer Mode All-Wheel Switch",
                new String[] { "All Wheel Steer", "4WS" },
                FccWidgetType.TOGGLE, false, 0.0d, 1.0d, 0.0d,
                FccCurveType.LINEAR, "overhead_switch", FccControlRole.SYSTEM, "", true);
        ensureTemplateControl("Steer Mode Crab Switch",
                new String[] { "Crab Turn", "Crab Steering" },
                FccWidgetType.TOGGLE, false, 0.0d, 1.0d, 0.0d,
                FccCurveType.LINEAR, "overhead_switch", FccControlRole.SYSTEM, "", true);
        ensureTemplateControl("Diff Lock Rear Switch",
                new String[] { "Diff Rear", "Rear Diff Lock" },
                FccWidgetType.TOGGLE, false, 0.0d, 1.0d, 0.0d,
                FccCurveType.LINEAR, "overhead_switch", FccControlRole.SYSTEM, "", true);
        ensureTemplateControl("Diff Lock Full Switch",
                new String[] { "Diff Full", "Full Diff Lock" },
                FccWidgetType.TOGGLE, false, 0.0d, 1.0d, 0.0d,
                FccCurveType.LINEAR, "overhead_switch", FccControlRole.SYSTEM, "", true);
        ensureTemplateControl("Mid Axle Drive Switch",
                new String[] { "Mid Axle Drive", "Mid Axle" },
                FccWidgetType.TOGGLE, false, 0.0d, 1.0d, 0.0d,
                FccCurveType.LINEAR, "overhead_switch", FccControlRole.SYSTEM, "", true);
        ensureTemplateControl("Steering Invert Switch",
                new String[] {"Steering Invert", "Steer Invert", "Invert Steering"},
                FccWidgetType.TOGGLE, false, 0.0d, 1.0d, 0.0d,
                FccCurveType.LINEAR, "overhead_switch", FccControlRole.SYSTEM, "", true);
        ensureTemplateControl("Auto Drive Switch",
                new String[] { "Auto Drive", "Self Drive", "Self Driving" },
                FccWidgetType.TOGGLE, false, 0.0d, 1.0d, 0.0d,
                FccCurveType.LINEAR, "overhead_switch", FccControlRole.SYSTEM, "", true);
        ensureTemplateControl("Pathfinder Auto Drive Switch",
                new String[] { "Pathfinder Auto Drive", "Pathfinder Drive", "Pathfinder Mode", "Pathfinder Auto" },
                FccWidgetType.TOGGLE, false, 0.0d, 1.0d, 0.0d,
                FccCurveType.LINEAR, "overhead_switch", FccControlRole.SYSTEM, "", true);
        ensureTemplateControl("Nav Table Auto Drive Switch",
                new String[] { "Nav Table Auto Drive", "Nav Auto Drive", "Nav Table Drive", "Nav Auto" },
                FccWidgetType.TOGGLE, false, 0.0d, 1.0d, 0.0d,
                FccCurveType.LINEAR, "overhead_switch", FccControlRole.SYSTEM, "", true);
        ensureTemplateControl("Evade Radius Dial",
                new String[] { "Evade Radius", "Auto Evade Radius", "Avoid Radius" },
                FccWidgetType.DIAL, false, 10.0d, 36.0d, 22.0d,
                FccCurveType.LINEAR, "tuning_dial", FccControlRole.SYSTEM, "", true);
        ensureTemplateControl("Approach Distance Dial",
                new String[] { "Approach Distance", "Slowdown Distance", "Arrival Slowdown" },
                FccWidgetType.DIAL, false, 50.0d, 800.0d, 200.0d,
                FccCurveType.LINEAR, "tuning_dial", FccControlRole.SYSTEM, "", true);
        ensureTemplateControl("Announcement Interval Dial",
                new String[] { "Announcement Interval", "Announce Every", "Assistant Interval" },
                FccWidgetType.DIAL, false, 50.0d, 1000.0d, 250.0d,
                FccCurveType.LINEAR, "tuning_dial", FccControlRole.SYSTEM, "", true);
        ensureTemplateControl("Reverse Time Dial",
                new String[] { "Reverse Time", "Reverse Duration", "Unstick Reverse Time" },
                FccWidgetType.DIAL, false, 2.0d, 10.0d, 4.0d,
                FccCurveType.LINEAR, "tuning_dial", FccControlRole.SYSTEM, "", true);
    }

    /**
     * Repeats, with identical arguments, the last three dial templates from
     * ensureVehicleModeControls.
     */
    private void ensureAutoAssistTuningControls() {
        ensureTemplateControl("Approach Distance Dial",
                new String[] { "Approach Distance", "Slowdown Distance", "Arrival Slowdown" },
                FccWidgetType.DIAL, false, 50.0d, 800.0d, 200.0d,
                FccCurveType.LINEAR, "tuning_dial", FccControlRole.SYSTEM, "", true);
        ensureTemplateControl("Announcement Interval Dial",
                new String[] { "Announcement Interval", "Announce Every", "Assistant Interval" },
                FccWidgetType.DIAL, false, 50.0d, 1000.0d, 250.0d,
                FccCurveType.LINEAR, "tuning_dial", FccControlRole.SYSTEM, "", true);
        ensureTemplateControl("Reverse Time Dial",
                new String[] { "Reverse Time", "Reverse Duration", "Unstick Reverse Time" },
                FccWidgetType.DIAL, false, 2.0d, 10.0d, 4.0d,
                FccCurveType.LINEAR, "tuning_dial", FccControlRole.SYSTEM, "", true);
    }

    /**
     * Matches when the token contains "flip" together with "prevent" or "guard". "Flip
     * Preventation" matches through "prevent", but "Anti Flip Switch" does not, because it
     * contains neither word.
     */
    @Nullable
    private FccCompositeControl findFlipPreventionControl() {
        for (FccCompositeControl control : controls) {
            String token = normalizeDiagramToken(control.label());
            if (token.contains("flip") && (token.contains("prevent") || token.contains("guard"))) {
                return control;
            }
        }
        return null;
    }

    @Nullable
    private FccCompositeControl findBayOpenControl() {
        for (FccCompositeControl control : controls) {
            if (looksBayOpenLabel(control.label())) {
                return control;
            }
        }
        return null;
    }

    @Nullable
    private FccCompositeControl findBombDropControl() {
        for (FccCompositeControl control : controls) {
            if (looksBombDropLabel(control.label())) {
                return control;
            }
        }
        return null;
    }

    /**
     * Two rules are checked per control, in list order: "bomb" with "safety" or "arm", or "drop"
     * with "safety". "Bomb Arm Safety" becomes "bombarmsafety" and matches the first rule.
     */
    @Nullable
    private FccCompositeControl findBombSafetyControl() {
        for (FccCompositeControl control : controls) {
            String token = normalizeDiagramToken(control.label());
            if (token.contains("bomb") && (token.contains("safety") || token.contains("arm"))) {
                return control;
            }
            if (token.contains("drop") && token.contains("safety")) {
                return control;
            }
        }
        return null;
    }

    /**
     * "bombbay" catches "Bomb Bay" once the spaces are stripped. Otherwise "bay" must appear with
     * "open" or "door", as in "Bay Door Switch", which becomes "baydoorswitch".
     */
    private static boolean looksBayOpenLabel(@Nullable String label) {
        String token = normalizeDiagramToken(label);
        return token.contains("bombbay") || (token.contains("bay") && (token.contains("open") || token.contains("door")));
    }

    /**
     * && binds tighter than ||, so this reads as (bomb and (drop or release)) or "dropper"
     * anywhere or a label that is exactly "drop". For example, "Bomb Release" matches through
     * "bomb" and "release".
     */
    private static boolean looksBombDropLabel(@Nullable String label) {
        String token = normalizeDiagramToken(label);
        return token.contains("bomb") && (token.contains("drop") || token.contains("release"))
                || token.contains("dropper")
                || token.equals("drop");
    }

    /**
     * The bay check runs first, so a label that satisfies both rules gets TOGGLE_STATE. A null
     * control, or any other label, falls back to SIGNAL_LEVEL.
     */
    private static FccOutputType defaultRedstoneOutputType(@Nullable FccCompositeControl control) {
        if (control != null) {
            if (looksBayOpenLabel(control.label())) {
                return FccOutputType.TOGGLE_STATE;
            }
            if (looksBombDropLabel(control.label())) {
                return FccOutputType.PULSE_EVENT;
            }
        }
        return FccOutputType.SIGNAL_LEVEL;
    }

    /**
     * With range 0..1, the midpoint is 0 + (1 - 0) * 0.5 = 0.5. A control with no stored value
     * falls back to its neutral 0 and reads as off. No matching control also means off.
     */
    private boolean isFlipPreventionEnabled() {
        FccCompositeControl control = findFlipPreventionControl();
        if (control == null) {
            return false;
        }
        double midpoint = control.inputMin() + (control.inputMax() - control.inputMin()) * 0.5d;
        return controlValues.getOrDefault(control.id(), control.neutralValue()) >= midpoint;
    }

    /**
     * The role check short-circuits. Otherwise the label heuristics are tried against every zone
     * spec.
     */
    private boolean isDiagramZoneSwitchControl(FccCompositeControl control) {
        if (control.role() == FccControlRole.ZONE_SWITCH) {
            return true;
        }
        for (DiagramZoneSpec spec : DIAGRAM_ZONE_SPECS) {
            if (isDiagramZoneSwitchControl(control, spec)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches on the role and zoneKey, or on a label that normalizes to "X Switch" or "Switch X".
     * As a last rule, the label must contain "switch" and also match the zone loosely as a whole.
     */
    private boolean isDiagramZoneSwitchControl(FccCompositeControl control, DiagramZoneSpec spec) {
        if (control.role() == FccControlRole.ZONE_SWITCH && spec.key.equalsIgnoreCase(control.zoneKey())) {
            return true;
        }
        String token = normalizeDiagramToken(control.label());
        return token.equals(normalizeDiagramToken(spec.switchLabel()))
                || token.equals(normalizeDiagramToken("Switch " + spec.label))
                || (token.contains("switch") && diagramGroupMatches(spec, control.label()));
    }

    /**
     * Returns the first control in list order; a switch bound by role is not preferred over one
     * matched by label.
     */
    @Nullable
    private FccCompositeControl findDiagramZoneSwitchControl(DiagramZoneSpec spec) {
        for (FccCompositeControl control : controls) {
            if (isDiagramZoneSwitchControl(control, spec)) {
                return control;
            }
        }
        return null;
    }

    /**
     * The zone is resolved from the group's label only, not its zoneKey. Groups whose label names
     * no zone, and zones with no switch, always count as enabled. Otherwise the route is on when
     * the switch value reaches the midpoint, for example 0.5 on a 0..1 toggle.
     */
    private boolean isZoneRouteEnabled(FccGroup group) {
        DiagramZoneSpec spec = diagramZoneSpec(group.label());
        if (spec == null) {
            return true;
        }
        FccCompositeControl switchControl = findDiagramZoneSwitchControl(spec);
        if (switchControl == null) {
            return true;
        }
        double midpoint = switchControl.inputMin() + (switchControl.inputMax() - switchControl.inputMin()) * 0.5d;
        return controlValues.getOrDefault(switchControl.id(), switchControl.neutralValue()) >= midpoint;
    }

}
