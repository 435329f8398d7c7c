/*
 * Holds the flight workbench's editable model: device groups, composite controls that each carry
 * their own routes to groups, and each control's current value keyed by control id. The public
 * workbench methods take ids and raw client strings, check them, find the control or route, and
 * swap in a rebuilt immutable record at the same list index. Structural edits then call
 * markWorkbenchReconcileDirty, setChanged and broadcastSnapshot in that order, while value-only
 * edits skip the reconcile call. Null ids, unknown ids and unparsable numbers end a call with no
 * state change. applyZeppelinTemplate sets up groups, controls and routes in one pass.
 */
package com.alsator.flight.blockentity;
import com.alsator.flight.workbench.FccCompositeControl;
import com.alsator.flight.workbench.FccControlRole;
import com.alsator.flight.workbench.FccControlRoute;
import com.alsator.flight.workbench.FccCurveType;
import com.alsator.flight.workbench.FccDeviceCategory;
import com.alsator.flight.workbench.FccGroup;
import com.alsator.flight.workbench.FccOutputType;
import com.alsator.flight.workbench.FccWidgetType;
import com.alsator.power.IFeConsumer;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Implements MenuProvider so the block can open a menu, and the Create goggle interface so it can
 * supply goggle tooltip lines.
 */
public class FlightControlComputerBE extends BlockEntity implements MenuProvider, IHaveGoggleInformation, IFeConsumer {

    /**
     * Groups in display order. uniqueWorkbenchGroupLabel keeps their labels distinct without
     * regard to case.
     */
    private final List<FccGroup> groups = new ArrayList<>();
    /**
     * Controls are immutable records. Edits replace an entry at its index with a copy, so list
     * order, and the indices that applyZeppelinTemplate holds, stay put.
     */
    private final List<FccCompositeControl> controls = new ArrayList<>();
    /**
     * Current control values. A missing entry counts as the control's neutral value, because
     * adjustWorkbenchControlValue reads it with getOrDefault. deleteWorkbenchControl drops the
     * entry along with its control.
     */
    private final Map<UUID, Double> controlValues = new LinkedHashMap<>();

    // Propeller device ids sorted into the zeppelin template's thrust and lift banks.
    private record TemplatePropGroups(List<UUID> left, List<UUID> right, List<UUID> lift) {}

    /**
     * Latest rejection text from addWorkbenchRoute, such as the route-limit or duplicate-route
     * message. broadcastSnapshot is called right after each time it is set.
     */
    @Nullable
    private String lastWarning = null;

    /**
     * Uniqueness skips this control's own id, so renaming a control to its current name keeps it
     * unchanged. If another control is already "Yaw", a rename to "yaw" becomes "yaw 2". A blank
     * name falls back to "Control", and names are cut to 32 characters.
     */
    public void renameWorkbenchControl(UUID controlId, @Nullable String rawLabel) {
        if (controlId == null) {
            return;
        }
        String label = uniqueWorkbenchControlLabel(sanitizeWorkbenchLabel(rawLabel, "Control"), controlId);
        boolean found = false;
        for (int i = 0; i < controls.size(); i++) {
            FccCompositeControl control = controls.get(i);
            if (!control.id().equals(controlId)) {
                continue;
            }
            // Only the label changes. The id, widget, routes and stored value stay the same.
            controls.set(i, copyControl(control, label, control.widgetType(), control.routes()));
            found = true;
            break;
        }
        if (!found) {
            return;
        }
        // These three calls run only when a control was found, so a rename of an unknown id saves
        // and broadcasts nothing.
        markWorkbenchReconcileDirty();
        setChanged();
        broadcastSnapshot();
    }

    public void cycleWorkbenchControlWidget(UUID controlId) {
        if (controlId == null) {
            return;
        }
        boolean found = false;
        FccWidgetType[] widgetTypes = FccWidgetType.values();
        for (int i = 0; i < controls.size(); i++) {
            FccCompositeControl control = controls.get(i);
            if (!control.id().equals(controlId)) {
                continue;
            }
            // The next widget wraps around by ordinal, so the last FccWidgetType constant cycles
            // back to the first.
            FccWidgetType next = widgetTypes[(control.widgetType().ordinal() + 1) % widgetTypes.length];
            // Switching widgets resets range, neutral value, spring centering, curve and animation
            // theme to that widget's defaults. The routes are carried over unchanged, and any
            // stored entry in controlValues is left alone.
            controls.set(i, copyControlWithWidgetDefaults(control, next, control.routes()));
            found = true;
            break;
        }
        if (!found) {
            return;
        }
        markWorkbenchReconcileDirty();
        setChanged();
        broadcastSnapshot();
    }

    public void deleteWorkbenchControl(UUID controlId) {
        if (controlId == null) {
            return;
        }
        // removeIf removes every control with this id. The value entry is dropped too, so it
        // cannot outlive its control.
        boolean removed = controls.removeIf(control -> control.id().equals(controlId));
        if (!removed) {
            return;
        }
        controlValues.remove(controlId);
        markWorkbenchReconcileDirty();
        setChanged();
        broadcastSnapshot();
    }

    /**
     * Nudges a control's value by a parsed delta and clamps the result to the control's input
     * range. Blank input parses to 0, and that is then rejected by the tiny-delta check below. For
     * example, with range -1..1, a current value of 0.8 and delta "0.5", the sum 1.3 is clamped to
     * 1.0.
     */
    public void adjustWorkbenchControlValue(UUID controlId, @Nullable String rawDelta) {
        if (controlId == null) {
            return;
        }
        FccCompositeControl control = findControl(controlId);
        if (control == null) {
            return;
        }
        double delta;
        try {
            delta = rawDelta == null || rawDelta.isBlank() ? 0.0D : Double.parseDouble(rawDelta.trim());
        } catch (NumberFormatException ex) {
            return;
        }
        // Rejects NaN and infinities. It also rejects deltas below 1e-9 in magnitude, so a no-op
        // nudge never triggers a save or broadcast.
        if (!Double.isFinite(delta) || Math.abs(delta) < 1.0E-9D) {
            return;
        }

        // With no stored value, the nudge starts from the neutral value rather than from 0.
        double current = controlValues.getOrDefault(controlId, control.neutralValue());
        double next = Math.max(control.inputMin(), Math.min(control.inputMax(), current + delta));
        controlValues.put(controlId, next);
        // A value change leaves routes and groups untouched, so markWorkbenchReconcileDirty is not
        // called here.
        setChanged();
        broadcastSnapshot();
    }

    /**
     * Sets a control's value outright. Blank input means the neutral value, anything unparsable is
     * ignored, and the result is clamped: "5" on a 0..1 control stores 1.0.
     */
    public void setWorkbenchControlValue(UUID controlId, @Nullable String rawValue) {
        if (controlId == null) {
            return;
        }
        FccCompositeControl control = findControl(controlId);
        if (control == null) {
            return;
        }
        double next;
        try {
            next = rawValue == null || rawValue.isBlank() ? control.neutralValue() : Double.parseDouble(rawValue.trim());
        } catch (NumberFormatException ex) {
            return;
        }
        if (!Double.isFinite(next)) {
            return;
        }
        next = Math.max(control.inputMin(), Math.min(control.inputMax(), next));
        controlValues.put(controlId, next);
        setChanged();
        broadcastSnapshot();
    }

    /**
     * Resets the value to neutral. It writes the entry explicitly instead of removing it, and it
     * does not clamp.
     */
    public void centerWorkbenchControlValue(UUID controlId) {
        if (controlId == null) {
            return;
        }
        FccCompositeControl control = findControl(controlId);
        if (control == null) {
            return;
        }
        controlValues.put(controlId, control.neutralValue());
        setChanged();
        broadcastSnapshot();
    }

    /**
     * Adds one route from a control to an existing group. The group must exist and the control
     * must have fewer than 16 routes, so the 17th is refused with a warning. If controlId matches
     * no control, the checks pass but the loop below finds nothing, and the method returns without
     * changing state.
     */
    public void addWorkbenchRoute(UUID controlId, UUID targetGroupId, @Nullable String outputName) {
        if (controlId == null || targetGroupId == null) {
            return;
        }
        FccCompositeControl control = findControl(controlId);
        if (groups.stream().noneMatch(group -> group.id().equals(targetGroupId))) {
            return;
        }
        if (control != null && control.routes().size() >= 16) {
            lastWarning = "Route limit reached (16 per control)";
            broadcastSnapshot();
            return;
        }

        // An unknown or missing output name falls back to RPM_DELTA.
        FccOutputType outputType = FccOutputType.safeValueOf(outputName, FccOutputType.RPM_DELTA);
        // An explicit RPM_DELTA is treated the same as a missing name. For a group that has a
        // redstone-link device, either one is replaced by whatever defaultRedstoneOutputType picks
        // for this control.
        if ((outputName == null || outputName.isBlank() || outputType == FccOutputType.RPM_DELTA) && groupHasRedstoneLinkDevice(targetGroupId)) {
            outputType = defaultRedstoneOutputType(control);
        }
        // The duplicate check runs after the output type is settled, so it compares against the
        // type actually stored. A given group and output type pair may appear only once per
        // control.
        if (control != null) {
            for (FccControlRoute route : control.routes()) {
                if (route.targetGroupId().equals(targetGroupId) && route.outputType() == outputType) {
                    lastWarning = "Route already exists for that group and output";
                    broadcastSnapshot();
                    return;
                }
            }
        }

        boolean updated = false;
        for (int i = 0; i < controls.size(); i++) {
            FccCompositeControl existing = controls.get(i);
            if (!existing.id().equals(controlId)) {
                continue;
            }
            List<FccControlRoute> routes = new ArrayList<>(existing.routes());
            // New routes get a fresh random id, a zero offset, and scale, clamps and invert chosen
            // by the default helpers for this output type and group.
            routes.add(new FccControlRoute(
                UUID.randomUUID(),
                targetGroupId,
                outputType,
                defaultRouteScale(outputType),
                0.0D,
                defaultMinClamp(outputType),
                defaultMaxClamp(outputType),
                defaultRouteInvert(targetGroupId, outputType),
                false,
                null,
                null,
                ""));
            controls.set(i, copyControl(existing, existing.label(), existing.widgetType(), routes));
            updated = true;
            break;
        }
        if (!updated) {
            return;
        }
        markWorkbenchReconcileDirty();
        setChanged();
        broadcastSnapshot();
    }

    /**
     * Scans every control's route list for the route id and rebuilds only the first control that
     * held it. If no control held it, nothing is saved or broadcast.
     */
    public void deleteWorkbenchRoute(UUID routeId) {
        if (routeId == null) {
            return;
        }
        boolean updated = false;
        for (int i = 0; i < controls.size(); i++) {
            FccCompositeControl control = controls.get(i);
            List<FccControlRoute> routes = new ArrayList<>(control.routes());
            boolean removed = routes.removeIf(route -> route.id().equals(routeId));
            if (!removed) {
                continue;
            }
            controls.set(i, copyControl(control, control.label(), control.widgetType(), routes));
            updated = true;
            break;
        }
        if (!updated) {
            return;
        }
        markWorkbenchReconcileDirty();
        setChanged();
        broadcastSnapshot();
    }

    /**
     * Advances a route's output type by ordinal, wrapping from the last to the first. Scale and
     * clamps are reset for the new type, and invert is forced on when defaultRouteInvert says the
     * target group needs it; otherwise the default copy is kept.
     */
    public void cycleWorkbenchRouteOutput(UUID routeId) {
        if (routeId == null) {
            return;
        }
        FccOutputType[] outputTypes = FccOutputType.values();
        // mutateWorkbenchRoute's boolean result decides whether anything is saved or broadcast, so
        // an unknown route id leaves state and clients untouched.
        if (!mutateWorkbenchRoute(routeId, route -> {
            FccOutputType next = outputTypes[(route.outputType().ordinal() + 1) % outputTypes.length];
            FccControlRoute updated = copyRouteWithOutputDefaults(route, next);
            return defaultRouteInvert(route.targetGroupId(), next)
                ? copyRoute(updated, next, updated.scale(), true)
                : updated;
        })) {
            return;
        }
        markWorkbenchReconcileDirty();
        setChanged();
        broadcastSnapshot();
    }

    /**
     * Flips only the invert flag. The output type and scale carry over unchanged.
     */
    public void toggleWorkbenchRouteInvert(UUID routeId) {
        if (routeId == null) {
            return;
        }
        if (!mutateWorkbenchRoute(routeId, route -> copyRoute(route, route.outputType(), route.scale(), !route.invert()))) {
            return;
        }
        markWorkbenchReconcileDirty();
        setChanged();
        broadcastSnapshot();
    }

    /**
     * Adds a parsed delta to a route's scale and clamps the result to -100..100. Blank, non-finite
     * or near-zero deltas are ignored. For example, scale 99.5 plus "1" gives 100.0.
     */
    public void adjustWorkbenchRouteScale(UUID routeId, @Nullable String rawDelta) {
        if (routeId == null) {
            return;
        }
        double delta;
        try {
            delta = rawDelta == null || rawDelta.isBlank() ? 0.0D : Double.parseDouble(rawDelta.trim());
        } catch (NumberFormatException ex) {
            return;
        }
        if (!Double.isFinite(delta) || Math.abs(delta) < 1.0E-9D) {
            return;
        }
        if (!mutateWorkbenchRoute(routeId, route -> {
            double next = Math.max(-100.0D, Math.min(100.0D, route.scale() + delta));
            return copyRoute(route, route.outputType(), next, route.invert());
        })) {
            return;
        }
        markWorkbenchReconcileDirty();
        setChanged();
        broadcastSnapshot();
    }

    /**
     * Builds the zeppelin layout. The sorted propeller ids become left, right and lift groups, and
     * bearing and fin devices get groups of their own. Five controls and a flip-prevention control
     * are added, and seven routes connect the controls to the groups.
     */
    public void applyZeppelinTemplate() {
        TemplatePropGroups propGroups = buildTemplatePropGroups();

        UUID leftGroupId = ensureTemplateGroup("Left Thrust", propGroups.left(), -12990209, "Zeppelin left thrust");
        UUID rightGroupId = ensureTemplateGroup("Right Thrust", propGroups.right(), -19372, "Zeppelin right thrust");
        UUID liftGroupId = ensureTemplateGroup("Lift Props", propGroups.lift(), -11149152, "Zeppelin lift props");
        UUID bearingGroupId = ensureTemplateGroup("Vector Bearings", collectTemplateDeviceIds(FccDeviceCategory.PROP_BEARING), -2838729, "Zeppelin vector bearings");
        // The fins group's id is not kept, so no template route targets it.
        ensureTemplateGroup("Fins", collectTemplateDeviceIds(FccDeviceCategory.FIN), -11149152, "Zeppelin fins");

        // The ensureTemplateControl results are positions in the controls list, and they are used
        // after ensureFlipPreventionControl runs. That call must therefore not remove or reorder
        // earlier entries, or the routes below would attach to the wrong controls.
        int thrustControlIndex = ensureTemplateControl("Thrust Lever", new String[] { "Thrust" }, FccWidgetType.LEVER, true, -1.0D, 1.0D, 0.0D, FccCurveType.SOFT, "thrust", FccControlRole.THRUST, "", true);
        int yawControlIndex = ensureTemplateControl("Yaw Wheel", new String[] { "Yaw" }, FccWidgetType.WHEEL, true, -1.0D, 1.0D, 0.0D, FccCurveType.SOFT, "yaw", FccControlRole.YAW, "", true);
        int liftControlIndex = ensureTemplateControl("Levitation Dial", new String[] { "Lift", "Fin Trim", "Levitation Trim" }, FccWidgetType.DIAL, true, -1.0D, 1.0D, 0.0D, FccCurveType.LINEAR, "levitation", FccControlRole.LIFT, "", true);
        ensureTemplateControl("Custom Button 1", new String[] { "Aux 1", "Switch 1" }, FccWidgetType.TOGGLE, false, 0.0D, 1.0D, 0.0D, FccCurveType.LINEAR, "switch");
        ensureTemplateControl("Custom Button 2", new String[] { "Aux 2", "Switch 2" }, FccWidgetType.BUTTON, false, 0.0D, 1.0D, 0.0D, FccCurveType.LINEAR, "button");
        ensureFlipPreventionControl();

        // Thrust drives both banks with the same sign and scale, so a thrust value of 1.0 asks
        // both banks for 0.45 RPM scale.
        upsertTemplateRoute(thrustControlIndex, leftGroupId, FccOutputType.RPM_SCALE, 0.45D, 0.0D, -1.0D, 1.0D, true);
        upsertTemplateRoute(thrustControlIndex, rightGroupId, FccOutputType.RPM_SCALE, 0.45D, 0.0D, -1.0D, 1.0D, true);
        upsertTemplateRoute(liftControlIndex, liftGroupId, FccOutputType.RPM_SCALE, 1.0D, 0.0D, 0.0D, 1.0D, false);
        // Yaw gives the banks opposite RPM deltas: a yaw value of 1.0 gives +0.55 on the left and
        // -0.55 on the right, inside ±0.65 clamps. The shared group goes in opposite directions.
        upsertTemplateRoute(yawControlIndex, leftGroupId, FccOutputType.RPM_DELTA, 0.55D, 0.0D, -0.65D, 0.65D, true);
        upsertTemplateRoute(yawControlIndex, rightGroupId, FccOutputType.RPM_DELTA, -0.55D, 0.0D, -0.65D, 0.65D, true);
        // Yaw and lift both angle the vector bearings. Yaw uses scale 22 within ±45 and lift uses
        // scale 12 within ±35, so with both at full deflection the two routes send offsets of 22
        // and 12 to the same group.
        upsertTemplateRoute(yawControlIndex, bearingGroupId, FccOutputType.ANGLE_OFFSET, 22.0D, 0.0D, -45.0D, 45.0D, false);
        upsertTemplateRoute(liftControlIndex, bearingGroupId, FccOutputType.ANGLE_OFFSET, 12.0D, 0.0D, -35.0D, 35.0D, false);

        markWorkbenchReconcileDirty();
        setChanged();
        broadcastSnapshot();
    }

    /**
     * Returns the first "Custom Button N", starting at 1, that no control uses in any case. With
     * "custom button 1" and "Custom Button 3" taken, it returns "Custom Button 2". The loop ends
     * because the list of controls is finite.
     */
    private String nextCustomControlLabel() {
        int index = 1;
        while (true) {
            String label = "Custom Button " + index;
            boolean exists = false;
            for (FccCompositeControl control : controls) {
                if (!control.label().equalsIgnoreCase(label)) {
                    continue;
                }
                exists = true;
                break;
            }
            if (!exists) {
                return label;
            }
            index++;
        }
    }

    /**
     * Guesses a widget from keywords in the label. The first matching check wins, so "Yaw Lever"
     * gives WHEEL and "Lift Trim" gives DIAL. A null label or no match gives BUTTON.
     */
    private static FccWidgetType defaultWidgetForControlLabel(String label) {
        String normalized = label == null ? "" : label.toLowerCase(Locale.ROOT);
        if (normalized.contains("yaw") || normalized.contains("wheel")) {
            return FccWidgetType.WHEEL;
        }
        if (normalized.contains("dial") || normalized.contains("trim") || normalized.contains("levitation")) {
            return FccWidgetType.DIAL;
        }
        if (normalized.contains("switch") || normalized.contains("toggle")) {
            return FccWidgetType.TOGGLE;
        }
        if (normalized.contains("button")) {
            return FccWidgetType.BUTTON;
        }
        if (normalized.contains("thrust") || normalized.contains("trst") || normalized.contains("throttle") || normalized.contains("lift") || normalized.contains("lever")) {
            return FccWidgetType.LEVER;
        }
        return FccWidgetType.BUTTON;
    }

    /**
     * Trims the label first, so whitespace-only input gets the fallback. Longer labels are then
     * cut to 32 characters.
     */
    private static String sanitizeWorkbenchLabel(@Nullable String raw, String fallback) {
        String label = raw == null ? "" : raw.trim();
        if (label.isEmpty()) {
            return fallback;
        }
        if (label.length() > 32) {
            label = label.substring(0, 32);
        }
        return label;
    }

    /**
     * Makes a group label unique without regard to case, skipping the group being renamed. The
     * suffix starts at 2, and the base is cut so the result stays within 32 characters: a
     * 40-character base taking " 2" is cut to 30. With "fins" and "Fins 2" taken, "Fins" becomes
     * "Fins 3".
     */
    private String uniqueWorkbenchGroupLabel(String base, @Nullable UUID exceptGroupId) {
        String candidate = base;
        int suffix = 2;
        Set<String> taken = new LinkedHashSet<>();
        for (FccGroup group : groups) {
            if (exceptGroupId != null && exceptGroupId.equals(group.id())) {
                continue;
            }
            taken.add(group.label().toLowerCase(Locale.ROOT));
        }
        // Each attempt appends to the original base, not to the last candidate, so names never
        // become "Fins 2 3". Math.max keeps at least one base character even for long suffixes.
        while (taken.contains(candidate.toLowerCase(Locale.ROOT))) {
            String suffixText = " " + suffix;
            int maxBaseLength = Math.max(1, 32 - suffixText.length());
            String trimmedBase = base.length() > maxBaseLength ? base.substring(0, maxBaseLength) : base;
            candidate = trimmedBase + suffixText;
            suffix++;
        }
        return candidate;
    }

    /**
     * Same suffixing and 32-character rules as uniqueWorkbenchGroupLabel, applied to control
     * labels.
     */
    private String uniqueWorkbenchControlLabel(String base, @Nullable UUID exceptControlId) {
        String candidate = base;
        int suffix = 2;
        Set<String> taken = new LinkedHashSet<>();
        for (FccCompositeControl control : controls) {
            if (exceptControlId != null && exceptControlId.equals(control.id())) {
                continue;
            }
            taken.add(control.label().toLowerCase(Locale.ROOT));
        }
        while (taken.contains(candidate.toLowerCase(Locale.ROOT))) {
            String suffixText = " " + suffix;
            int maxBaseLength = Math.max(1, 32 - suffixText.length());
            String trimmedBase = base.length() > maxBaseLength ? base.substring(0, maxBaseLength) : base;
            candidate = trimmedBase + suffixText;
            suffix++;
        }
        return candidate;
    }

    /**
     * Rebuilds a control, changing only its label, widget and routes. Every other field, including
     * id and role, is copied from the source.
     */
    private static FccCompositeControl copyControl(FccCompositeControl source, String newLabel, FccWidgetType newWidgetType, List<FccControlRoute> newRoutes) {
        return new FccCompositeControl(
            source.id(),
            newLabel,
            newWidgetType,
            source.springCentered(),
            source.inputMin(),
            source.inputMax(),
            source.neutralValue(),
            source.deadzone(),
            source.curveType(),
            source.animationTheme(),
            source.advancedMode(),
            source.role(),
            source.zoneKey(),
            source.systemOwned(),
            newRoutes);
    }

    /**
     * Per-widget defaults. LEVER uses 0..1, no spring and a SOFT curve; WHEEL uses -1..1,
     * spring-centered and SOFT; DIAL uses -1..1, spring-centered and LINEAR; TOGGLE and BUTTON use
     * 0..1 and LINEAR. Neutral is always 0. The switch has no default, so every new FccWidgetType
     * constant needs a case here for this to compile.
     */
    private static FccCompositeControl copyControlWithWidgetDefaults(FccCompositeControl source, FccWidgetType newWidgetType, List<FccControlRoute> newRoutes) {
        return switch (newWidgetType) {
            case LEVER -> copyControlWithSettings(
                source,
                source.label(),
                newWidgetType,
                false,
                0.0D,
                1.0D,
                0.0D,
                FccCurveType.SOFT,
                "thrust",
                newRoutes);
            case WHEEL -> copyControlWithSettings(
                source,
                source.label(),
                newWidgetType,
                true,
                -1.0D,
                1.0D,
                0.0D,
                FccCurveType.SOFT,
                "yaw",
                newRoutes);
            case DIAL -> copyControlWithSettings(
                source,
                source.label(),
                newWidgetType,
                true,
                -1.0D,
                1.0D,
                0.0D,
                FccCurveType.LINEAR,
                "dial",
                newRoutes);
            case TOGGLE -> copyControlWithSettings(
                source,
                source.label(),
                newWidgetType,
                false,
                0.0D,
                1.0D,
                0.0D,
                FccCurveType.LINEAR,
                "switch",
                newRoutes);
            case BUTTON -> copyControlWithSettings(
                source,
                source.label(),
                newWidgetType,
                false,
                0.0D,
                1.0D,
                0.0D,
                FccCurveType.LINEAR,
                "button",
                newRoutes);
        };
    }

    /**
     * Overrides the widget-tied fields, including label. Deadzone, advanced mode, role, zone key
     * and system ownership are kept from the source.
     */
    private static FccCompositeControl copyControlWithSettings(
        FccCompositeControl source,
        String newLabel,
        FccWidgetType newWidgetType,
        boolean springCentered,
        double inputMin,
        double inputMax,
        double neutralValue,
        FccCurveType curveType,
        String animationTheme,
        List<FccControlRoute> newRoutes
    ) {
        return new FccCompositeControl(
            source.id(),
            newLabel,
            newWidgetType,
            springCentered,
            inputMin,
            inputMax,
            neutralValue,
            source.deadzone(),
            curveType,
            animationTheme,
            source.advancedMode(),
            source.role(),
            source.zoneKey(),
            source.systemOwned(),
            newRoutes);
    }

    /**
     * Changes role, zone key, system ownership and routes. A null zone key is stored as an empty
     * string.
     */
    private static FccCompositeControl copyControlWithMetadata(
        FccCompositeControl source,
        FccControlRole role,
        @Nullable String zoneKey,
        boolean systemOwned,
        List<FccControlRoute> newRoutes
    ) {
        return new FccCompositeControl(
            source.id(),
            source.label(),
            source.widgetType(),
            source.springCentered(),
            source.inputMin(),
            source.inputMax(),
            source.neutralValue(),
            source.deadzone(),
            source.curveType(),
            source.animationTheme(),
            source.advancedMode(),
            role,
            zoneKey == null ? "" : zoneKey,
            systemOwned,
            newRoutes);
    }

    /**
     * Describes one named diagram zone: its key, display label, colour int, note and lowercase
     * alias phrases. switchLabel adds " Switch", so "Fins" becomes "Fins Switch".
     */
    private record DiagramZoneSpec(String key, String label, int colorArgb, String note, String... aliases) {
        private String switchLabel() {
            return label + " Switch";
        }
    }

    /**
     * A function that returns the replacement for one route. The lambdas passed to
     * mutateWorkbenchRoute implement it.
     */
    private interface RouteMutation {
        FccControlRoute apply(FccControlRoute route);
    }

    /**
     * Fixed, immutable list of zone specs in a set order. Keys are distinct uppercase identifiers,
     * but some colour ints repeat across zones, for example between the back main thrust and right
     * thrust entries. The wheel entries are labelled as vehicle zones rather than diagram zones.
     */
    private static final List<DiagramZoneSpec> DIAGRAM_ZONE_SPECS = List.of(
        new DiagramZoneSpec("FRONT_MAIN_THRUST", "Front Main Thrust", -10299905, "Diagram zone: forward main thrust", "front thrust", "fore thrust", "nose thrust"),
        new DiagramZoneSpec("BACK_MAIN_THRUST", "Back Main Thrust", -19372, "Diagram zone: rear main thrust", "rear thrust", "back thrust", "aft thrust"),
        new DiagramZoneSpec("MAIN_THRUST", "Main Thrust", -8875, "Diagram zone: centerline thrust", "thrust", "thrust props", "main engine"),
        new DiagramZoneSpec("LEFT_THRUST", "Left Thrust", -12990209, "Diagram zone: left-side thrust", "left props", "left propellers", "port thrust"),
        new DiagramZoneSpec("RIGHT_THRUST", "Right Thrust", -19372, "Diagram zone: right-side thrust", "right props", "right propellers", "starboard thrust"),
        new DiagramZoneSpec("LEFT_PROPELLERS", "Left Propellers", -10967297, "Diagram zone: left propeller bank", "left propeller bank", "port propellers"),
        new DiagramZoneSpec("RIGHT_PROPELLERS", "Right Propellers", -24722, "Diagram zone: right propeller bank", "right propeller bank", "starboard propellers"),
        new DiagramZoneSpec("UPWARD_LEVITATION", "Upward / Levitation", -9508952, "Diagram zone: lift and levitation", "lift props", "levitation", "upward propellers", "up thrust"),
        new DiagramZoneSpec("DOWNWARD_DESCENSION", "Downward / Descension", -4944641, "Diagram zone: downward or descent thrust", "downward propellers", "descension", "down thrust"),
        new DiagramZoneSpec("STEAM_BURNER", "Steam Vent / Burner", -38037, "Diagram zone: vent or burner hardware", "steam vent", "hot air burner", "burner"),
        new DiagramZoneSpec("FINS", "Fins", -11149152, "Diagram zone: fins or angle bearings", "control surfaces", "vector bearings", "bearing fins"),
        new DiagramZoneSpec("AUX_BOOST", "Aux / Boost", -2838729, "Diagram zone: auxiliary boost hardware", "aux thrust", "boost", "auxiliary thrust"),
        new DiagramZoneSpec("LEFT_MAIN_FLAP", "Left Main Flap", -8201824, "Diagram zone: left main wing flap", "left flap", "port flap", "left wing flap", "main flap left"),
        new DiagramZoneSpec("RIGHT_MAIN_FLAP", "Right Main Flap", -18294, "Diagram zone: right main wing flap", "right flap", "starboard flap", "right wing flap", "main flap right"),
        new DiagramZoneSpec("LEFT_ELEVATOR", "Left Elevator", -5318927, "Diagram zone: left tail elevator", "left elevator", "port elevator", "left tail flap", "elevator left"),
        new DiagramZoneSpec("RIGHT_ELEVATOR", "Right Elevator", -10850, "Diagram zone: right tail elevator", "right elevator", "starboard elevator", "right tail flap", "elevator right"),
        new DiagramZoneSpec("FRONT_LEFT_WHEEL", "Front Left Wheel", -10299905, "Vehicle zone: front-left wheel", "front left", "frontleft", "fl wheel"),
        new DiagramZoneSpec("FRONT_RIGHT_WHEEL", "Front Right Wheel", -19372, "Vehicle zone: front-right wheel", "front right", "frontright", "fr wheel"),
        new DiagramZoneSpec("MID_LEFT_WHEEL", "Mid Left Wheel", -10967297, "Vehicle zone: mid-left wheel", "mid left", "middle left", "ml wheel"),
        new DiagramZoneSpec("MID_RIGHT_WHEEL", "Mid Right Wheel", -24722, "Vehicle zone: mid-right wheel", "mid right", "middle right", "mr wheel"),
        new DiagramZoneSpec("REAR_LEFT_WHEEL", "Rear Left Wheel", -9508952, "Vehicle zone: rear-left wheel", "rear left", "back left", "rl wheel"),
        new DiagramZoneSpec("REAR_RIGHT_WHEEL", "Rear Right Wheel", -10850, "Vehicle zone: rear-right wheel", "rear right", "back right", "rr wheel"));

}
