/*
 * Keeps the flight control computer's workbench model consistent: a list of groups, a list of
 * composite controls that route inputs to groups, and a current value per control. Diagram zone
 * specs choose template RPM, angle and signal routes for known zones and pair each zone with a
 * switch control that carries one system-owned enable gate. A reconcile pass first ensures four
 * special controls exist, then repairs switch gates, cockpit thrust and yaw widgets and redstone
 * link routes, and prunes last. Every repair returns whether it changed anything. Controls and
 * routes are never edited in place: each repair builds new route lists and replaces the list
 * element with set.
 */
package com.alsator.flight.blockentity;
import com.alsator.flight.workbench.FccCompositeControl;
import com.alsator.flight.workbench.FccControlRole;
import com.alsator.flight.workbench.FccControlRoute;
import com.alsator.flight.workbench.FccCurveType;
import com.alsator.flight.workbench.FccGroup;
import com.alsator.flight.workbench.FccOutputType;
import com.alsator.flight.workbench.FccRouteKind;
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
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.block.entity.BlockEntity;

public class FlightControlComputerBE extends BlockEntity implements MenuProvider, IHaveGoggleInformation, IFeConsumer {
    /**
     * Ids from this list are the only valid route targets; pruneWorkbenchIntegrity drops any route
     * whose target is not among them.
     */
    private final List<FccGroup> groups = new ArrayList<>();
    /**
     * Order matters: indices returned by the ensure helpers are positions in this list, and the
     * first zone switch for a key wins during pruning. Removing an element shifts every later
     * index.
     */
    private final List<FccCompositeControl> controls = new ArrayList<>();
    /**
     * Current input per control id. Reset to 0 when a cockpit widget is rebuilt, and removed when
     * a duplicate zone switch is pruned.
     */
    private final Map<UUID, Double> controlValues = new LinkedHashMap<>();

    /**
     * The key is matched by the switch in syncDiagramRoutesForZone and is stamped as the zone key
     * on matching groups and switch controls.
     */
    private record DiagramZoneSpec(
            String key,
            String label,
            int colorArgb,
            String note,
            String... aliases
    ) {
        /**
         * Derived by appending to the label, so a label "Fins" gives "Fins Switch".
         */
        private String switchLabel() {
            return label + " Switch";
        }
    }

    /**
     * The three indices are positions in controls for the primary, secondary and tertiary cockpit
     * controls. The zone key decides which of them gets a template route for the group.
     */
    private void syncDiagramRoutesForZone(DiagramZoneSpec spec, UUID groupId, int primaryControlIndex, int secondaryControlIndex, int tertiaryControlIndex) {
        switch (spec.key()) {
            case "BACK_MAIN_THRUST" -> upsertTemplateRoute(primaryControlIndex, groupId, FccOutputType.RPM_SCALE, 0.65D, 0.0D, -1.0D, 1.0D, true);
            case "FRONT_MAIN_THRUST" -> upsertTemplateRoute(primaryControlIndex, groupId, FccOutputType.RPM_SCALE, 0.45D, 0.0D, -1.0D, 1.0D, true);
            case "MAIN_THRUST" -> upsertTemplateRoute(primaryControlIndex, groupId, FccOutputType.RPM_SCALE, 0.55D, 0.0D, -1.0D, 1.0D, true);
            // Left and right share the same primary value of 0.45 but get mirrored tertiary values
            // of 0.55 and -0.55. These opposite signs on left and right groups are the pattern
            // hasDifferentialYawRoutes looks for.
            case "LEFT_THRUST", "LEFT_PROPELLERS" -> {
                upsertTemplateRoute(primaryControlIndex, groupId, FccOutputType.RPM_SCALE, 0.45D, 0.0D, -1.0D, 1.0D, true);
                upsertTemplateRoute(tertiaryControlIndex, groupId, FccOutputType.RPM_DELTA, 0.55D, 0.0D, -0.65D, 0.65D, true);
            }
            case "RIGHT_THRUST", "RIGHT_PROPELLERS" -> {
                upsertTemplateRoute(primaryControlIndex, groupId, FccOutputType.RPM_SCALE, 0.45D, 0.0D, -1.0D, 1.0D, true);
                upsertTemplateRoute(tertiaryControlIndex, groupId, FccOutputType.RPM_DELTA, -0.55D, 0.0D, -0.65D, 0.65D, true);
            }
            // Descent uses the same secondary control as levitation, but with a negative value of
            // -0.5.
            case "UPWARD_LEVITATION" -> upsertTemplateRoute(secondaryControlIndex, groupId, FccOutputType.RPM_SCALE, 1.0D, 0.0D, 0.0D, 1.0D, false);
            case "DOWNWARD_DESCENSION" -> upsertTemplateRoute(secondaryControlIndex, groupId, FccOutputType.RPM_SCALE, -0.5D, 0.0D, 0.0D, 1.0D, false);
            case "FINS" -> {
                upsertTemplateRoute(tertiaryControlIndex, groupId, FccOutputType.ANGLE_OFFSET, 24.0D, 0.0D, -45.0D, 45.0D, false);
                upsertTemplateRoute(secondaryControlIndex, groupId, FccOutputType.ANGLE_OFFSET, 12.0D, 0.0D, -35.0D, 35.0D, false);
            }
            case "STEAM_BURNER" -> upsertTemplateRoute(secondaryControlIndex, groupId, FccOutputType.SIGNAL_LEVEL, 15.0D, 0.0D, 0.0D, 15.0D, false);
            // Wheel zones use the overload with a second trailing boolean. Front wheels also get a
            // smaller mirrored tertiary delta of 0.3 and -0.3.
            case "FRONT_LEFT_WHEEL" -> {
                upsertTemplateRoute(primaryControlIndex, groupId, FccOutputType.RPM_SCALE, 0.55D, 0.0D, -1.0D, 1.0D, true, true);
                upsertTemplateRoute(tertiaryControlIndex, groupId, FccOutputType.RPM_DELTA, 0.3D, 0.0D, -0.45D, 0.45D, true);
            }
            case "FRONT_RIGHT_WHEEL" -> {
                upsertTemplateRoute(primaryControlIndex, groupId, FccOutputType.RPM_SCALE, 0.55D, 0.0D, -1.0D, 1.0D, true, true);
                upsertTemplateRoute(tertiaryControlIndex, groupId, FccOutputType.RPM_DELTA, -0.3D, 0.0D, -0.45D, 0.45D, true);
            }
            case "MID_LEFT_WHEEL", "MID_RIGHT_WHEEL" -> upsertTemplateRoute(primaryControlIndex, groupId, FccOutputType.RPM_SCALE, 0.42D, 0.0D, -1.0D, 1.0D, true, true);
            case "REAR_LEFT_WHEEL", "REAR_RIGHT_WHEEL" -> upsertTemplateRoute(primaryControlIndex, groupId, FccOutputType.RPM_SCALE, 0.52D, 0.0D, -1.0D, 1.0D, true, true);
            // Unlisted keys get a SIGNAL_LEVEL route on the secondary control only when the group
            // has a redstone link device. Otherwise they get no template route at all.
            default -> {
                if (groupHasRedstoneLinkDevice(groupId)) {
                    upsertTemplateRoute(secondaryControlIndex, groupId, FccOutputType.SIGNAL_LEVEL, 15.0D, 0.0D, 0.0D, 15.0D, false);
                }
            }
        }

        // Runs for every key, including the default case, so each synced zone ends up with its
        // enable gate even when it has no template route.
        syncDiagramSwitchRoute(spec, groupId);
    }

    /**
     * The changed flag from the metadata sync is discarded here.
     */
    private void syncDiagramSwitchRoute(DiagramZoneSpec spec, UUID groupId) {
        syncDiagramSwitchMetadataRoute(spec, groupId);
    }

    /**
     * Zones whose group cannot be found are skipped. The result is true when any zone's switch
     * control was created or rewritten.
     */
    private boolean repairDiagramSwitchMetadataRoutes() {
        boolean repaired = false;
        for (DiagramZoneSpec spec : DIAGRAM_ZONE_SPECS) {
            UUID groupId = findDiagramGroupId(spec);
            if (groupId == null) {
                continue;
            }
            repaired |= syncDiagramSwitchMetadataRoute(spec, groupId);
        }
        return repaired;
    }

    /**
     * Leaves exactly one gate route for groupId on the zone's switch control and does not touch
     * routes to other groups. A route counts as gate-like if its kind is ZONE_GATE or its output
     * is TOGGLE_STATE. Example: routes [RPM_SCALE→g, TOGGLE_STATE→g, ZONE_GATE→g] become one
     * canonical gate that keeps the second route's id, and changed is true.
     */
    private boolean syncDiagramSwitchMetadataRoute(DiagramZoneSpec spec, UUID groupId) {
        int originalControlCount = controls.size();
        int controlIndex = ensureDiagramZoneSwitchControl(spec);
        // A negative or out-of-range index means no switch control is available, so nothing is
        // written.
        if (controlIndex < 0 || controlIndex >= controls.size()) {
            return false;
        }
        FccCompositeControl existing = controls.get(controlIndex);
        List<FccControlRoute> nextRoutes = new ArrayList<>();
        // If the ensure call appended a new switch control, the list grew, and that alone counts
        // as a change.
        boolean changed = controls.size() != originalControlCount;
        boolean sawGateRoute = false;
        for (FccControlRoute route : existing.routes()) {
            if (!route.targetGroupId().equals(groupId)) {
                nextRoutes.add(route);
                continue;
            }
            // Keep only the first gate-like route for this group; drop everything else targeting it
            if ((route.routeKind() != FccRouteKind.ZONE_GATE && route.outputType() != FccOutputType.TOGGLE_STATE) || sawGateRoute) {
                changed = true;
                continue;
            }

            // Reuses the existing route id, so anything keyed by route id still resolves after
            // normalisation.
            FccControlRoute normalized = switchGateRoute(route.id(), groupId);
            nextRoutes.add(normalized);
            sawGateRoute = true;
            // Only fields compared by sameSwitchGateRoute count as a change, so a gate differing
            // just in its note or overrides is not rewritten.
            changed |= !sameSwitchGateRoute(route, normalized);
        }
        if (!sawGateRoute) {
            // No gate-like route to this group was found, so a fresh gate with a random id is
            // appended.
            nextRoutes.add(switchGateRoute(UUID.randomUUID(), groupId));
            changed = true;
        }
        if (changed) {
            controls.set(controlIndex, copyControl(existing, existing.label(), existing.widgetType(), nextRoutes));
        }
        return changed;
    }

    /**
     * Canonical enable gate: TOGGLE_STATE, scale 1, offset 0, clamp 0..1, no invert, no reverse,
     * system-owned ZONE_GATE.
     */
    private static FccControlRoute switchGateRoute(UUID routeId, UUID groupId) {
        return new FccControlRoute(
                routeId,
                groupId,
                FccOutputType.TOGGLE_STATE,
                1.0D,
                0.0D,
                0.0D,
                1.0D,
                false,
                false,
                null,
                null,
                "Zone enable gate",
                FccRouteKind.ZONE_GATE,
                true
        );
    }

    /**
     * Doubles are compared within 1e-9. The id, note and angle or rate overrides are ignored.
     */
    private static boolean sameSwitchGateRoute(FccControlRoute existing, FccControlRoute normalized) {
        return existing.outputType() == normalized.outputType()
                && existing.targetGroupId().equals(normalized.targetGroupId())
                && Math.abs(existing.scale() - normalized.scale()) < 1.0E-9
                && Math.abs(existing.offset() - normalized.offset()) < 1.0E-9
                && Math.abs(existing.minClamp() - normalized.minClamp()) < 1.0E-9
                && Math.abs(existing.maxClamp() - normalized.maxClamp()) < 1.0E-9
                && existing.invert() == normalized.invert()
                && existing.reverseAllowed() == normalized.reverseAllowed()
                && existing.routeKind() == normalized.routeKind()
                && existing.systemOwned() == normalized.systemOwned();
    }

    /**
     * Applies only to system-owned controls that are not zone switches. Routes get reverse enabled
     * where a control steers differentially, drives thrust or can command reverse, and thrust RPM
     * routes are widened to a -1..1 clamp. Yaw controls are rebuilt as a wheel and thrust controls
     * as a lever when their widget settings differ from the canonical ones.
     */
    private boolean repairCockpitControlRoles() {
        // An id-to-label lookup used by the left, right, yaw and thrust label checks.
        Map<UUID, String> groupLabels = new LinkedHashMap<>();
        for (FccGroup group : groups) {
            groupLabels.put(group.id(), group.label());
        }

        boolean repaired = false;
        for (int i = 0; i < controls.size(); i++) {
            FccCompositeControl control = controls.get(i);
            if (!control.systemOwned() || isDiagramZoneSwitchControl(control)) {
                continue;
            }

            boolean hasDifferentialYaw = hasDifferentialYawRoutes(control, groupLabels);
            boolean isThrustControl = isThrustControl(control);
            List<FccControlRoute> updatedRoutes = new ArrayList<>(control.routes().size());
            boolean routesChanged = false;
            for (FccControlRoute route : control.routes()) {
                // Any one of these three conditions requires the route to allow reverse.
                boolean requiresReverse = (hasDifferentialYaw && isYawRpmRoute(route, groupLabels))
                        || (isThrustControl && isThrustRpmRoute(route, groupLabels))
                        || canRouteCommandReverse(control, route);
                // Widening applies only when a clamp is more than 1e-6 off. Example: minClamp 0,
                // maxClamp 1 gives |0+1| = 1, so the route is rebuilt with -1..1.
                boolean requiresFullRange = isThrustControl
                        && isThrustRpmRoute(route, groupLabels)
                        && (Math.abs(route.minClamp() + 1.0D) > 0.000001D || Math.abs(route.maxClamp() - 1.0D) > 0.000001D);
                // Routes that already allow reverse and already have the full range are passed
                // through unchanged.
                if ((requiresReverse && !route.reverseAllowed()) || requiresFullRange) {
                    FccControlRoute fixedRoute = route;
                    if (requiresFullRange) {
                        fixedRoute = new FccControlRoute(
                                fixedRoute.id(),
                                fixedRoute.targetGroupId(),
                                fixedRoute.outputType(),
                                fixedRoute.scale(),
                                fixedRoute.offset(),
                                -1.0D,
                                1.0D,
                                fixedRoute.invert(),
                                fixedRoute.reverseAllowed(),
                                fixedRoute.angleLimitOverride(),
                                fixedRoute.rateLimitOverride(),
                                fixedRoute.note(),
                                fixedRoute.routeKind(),
                                fixedRoute.systemOwned()
                        );
                    }
                    // The clamp rebuild copied the old reverse flag, so reverse is checked again
                    // on fixedRoute.
                    if (requiresReverse && !fixedRoute.reverseAllowed()) {
                        fixedRoute = copyRouteReverseAllowed(fixedRoute, true);
                    }
                    updatedRoutes.add(fixedRoute);
                    routesChanged = true;
                } else {
                    updatedRoutes.add(route);
                }
            }

            // Canonical yaw widget: spring-centred WHEEL, input -1..1, neutral 0, SOFT curve,
            // "yaw" theme. Any deviation triggers a rebuild.
            boolean widgetNeedsRepair = hasDifferentialYaw && (
                    control.widgetType() != FccWidgetType.WHEEL
                    || !control.springCentered()
                    || Math.abs(control.inputMin() + 1.0D) > 0.000001D
                    || Math.abs(control.inputMax() - 1.0D) > 0.000001D
                    || Math.abs(control.neutralValue()) > 0.000001D
                    || control.curveType() != FccCurveType.SOFT
                    || !control.animationTheme().equals("yaw"));
            // Canonical thrust widget: the same ranges and curve, but a LEVER with the "thrust"
            // theme.
            boolean thrustWidgetNeedsRepair = isThrustControl && (
                    control.widgetType() != FccWidgetType.LEVER
                    || !control.springCentered()
                    || Math.abs(control.inputMin() + 1.0D) > 0.000001D
                    || Math.abs(control.inputMax() - 1.0D) > 0.000001D
                    || Math.abs(control.neutralValue()) > 0.000001D
                    || control.curveType() != FccCurveType.SOFT
                    || !control.animationTheme().equals("thrust"));

            if (widgetNeedsRepair || thrustWidgetNeedsRepair || routesChanged) {
                // If a control is both differential yaw and thrust, the yaw rebuild wins and the
                // thrust settings are not applied in this pass.
                if (widgetNeedsRepair) {
                    controls.set(i, copyControlWithSettings(
                            control,
                            control.label(),
                            FccWidgetType.WHEEL,
                            true,
                            -1.0D,
                            1.0D,
                            0.0D,
                            FccCurveType.SOFT,
                            "yaw",
                            updatedRoutes
                    ));
                    // The stored value is reset to the new neutral 0 so it matches the rebuilt
                    // range.
                    controlValues.put(control.id(), 0.0D);
                } else if (thrustWidgetNeedsRepair) {
                    // The thrust rebuild also renames the control to "Thrust Lever", while the yaw
                    // rebuild keeps its label.
                    controls.set(i, copyControlWithSettings(
                            control,
                            "Thrust Lever",
                            FccWidgetType.LEVER,
                            true,
                            -1.0D,
                            1.0D,
                            0.0D,
                            FccCurveType.SOFT,
                            "thrust",
                            updatedRoutes
                    ));
                    controlValues.put(control.id(), 0.0D);
                } else {
                    // Only the routes changed, so the widget settings are kept.
                    controls.set(i, copyControl(control, control.label(), control.widgetType(), updatedRoutes));
                }
                repaired = true;
            }
        }
        return repaired;
    }

    /**
     * Creates any missing special control first, so the repairs below can find them. Pruning runs
     * last, after every step that adds or rewrites routes.
     */
    private boolean runWorkbenchReconcilePass() {
        boolean changed = false;
        // The index returned by each ensure call is ignored here. Creating a control is counted as
        // a change.
        if (findFlipPreventionControl() == null) {
            ensureFlipPreventionControl();
            changed = true;
        }
        if (findBayOpenControl() == null) {
            ensureBayOpenControl();
            changed = true;
        }
        if (findBombSafetyControl() == null) {
            ensureBombSafetyControl();
            changed = true;
        }
        if (findBombDropControl() == null) {
            ensureBombDropControl();
            changed = true;
        }
        // The non-short-circuit |= makes every repair run, even after an earlier one reports a
        // change.
        changed |= repairDiagramSwitchMetadataRoutes();
        changed |= repairCockpitControlRoles();
        changed |= repairRedstoneLinkRoutes();
        changed |= pruneWorkbenchIntegrity();
        return changed;
    }

    /**
     * Works in two phases. First, existing bay-open and bomb-drop controls have their routes to
     * redstone link groups converted to the binary output type. Then every link group whose text
     * matches gets one normalised binary route on the matching control.
     */
    private boolean repairRedstoneLinkRoutes() {
        boolean changed = false;

        for (int i = 0; i < controls.size(); i++) {
            FccCompositeControl control = controls.get(i);
            FccOutputType desiredBinaryType = null;
            // A label matching both checks is treated as bay-open (TOGGLE_STATE), because that
            // test comes first.
            if (looksBayOpenLabel(control.label())) {
                desiredBinaryType = FccOutputType.TOGGLE_STATE;
            } else if (looksBombDropLabel(control.label())) {
                desiredBinaryType = FccOutputType.PULSE_EVENT;
            }

            if (desiredBinaryType == null) {
                continue;
            }

            List<FccControlRoute> updatedRoutes = new ArrayList<>(control.routes().size());
            boolean changedRoutes = false;
            for (FccControlRoute route : control.routes()) {
                // Only routes to groups with a redstone link device are converted. Routes to other
                // groups keep their output type.
                if (groupHasRedstoneLinkDevice(route.targetGroupId()) && route.outputType() != desiredBinaryType) {
                    updatedRoutes.add(copyRouteWithOutputDefaults(route, desiredBinaryType));
                    changedRoutes = true;
                } else {
                    updatedRoutes.add(route);
                }
            }
            if (changedRoutes) {
                controls.set(i, copyControl(control, control.label(), control.widgetType(), updatedRoutes));
                changed = true;
            }
        }

        // These indices stay valid through the loop below, because ensureBinaryRedstoneRoute only
        // replaces elements with set.
        int bayOpenIndex = ensureBayOpenControl();
        int bombDropIndex = ensureBombDropControl();
        for (FccGroup group : groups) {
            if (!groupHasRedstoneLinkDevice(group.id())) {
                continue;
            }

            // Label, note and zone key are joined into one token, so a group matching both words
            // gets a route on both controls.
            String token = normalizeDiagramToken(group.label() + " " + group.note() + " " + group.zoneKey());
            if (looksBayOpenLabel(token)) {
                changed |= ensureBinaryRedstoneRoute(bayOpenIndex, group.id(), FccOutputType.TOGGLE_STATE);
            }
            if (looksBombDropLabel(token)) {
                changed |= ensureBinaryRedstoneRoute(bombDropIndex, group.id(), FccOutputType.PULSE_EVENT);
            }
        }

        return changed;
    }

    /**
     * Same single-route rule as the switch gate, except that any route to the group is reused,
     * whatever its type. Duplicates after the first are dropped.
     */
    private boolean ensureBinaryRedstoneRoute(int controlIndex, UUID groupId, FccOutputType desiredType) {
        if (controlIndex < 0 || controlIndex >= controls.size()) {
            return false;
        }

        FccCompositeControl existing = controls.get(controlIndex);
        // Sized for one extra element, in case a new route has to be appended.
        List<FccControlRoute> updatedRoutes = new ArrayList<>(existing.routes().size() + 1);
        boolean changed = false;
        boolean seen = false;
        for (FccControlRoute route : existing.routes()) {
            if (!route.targetGroupId().equals(groupId)) {
                updatedRoutes.add(route);
                continue;
            }
            if (seen) {
                changed = true;
                continue;
            }

            // Keeps the first route's id and replaces its settings with the canonical binary
            // values.
            FccControlRoute normalized = binaryRedstoneRoute(route.id(), groupId, desiredType);
            updatedRoutes.add(normalized);
            seen = true;
            changed |= !sameBinaryRedstoneRoute(route, normalized);
        }

        if (!seen) {
            updatedRoutes.add(binaryRedstoneRoute(UUID.randomUUID(), groupId, desiredType));
            changed = true;
        }

        if (changed) {
            controls.set(controlIndex, copyControl(existing, existing.label(), existing.widgetType(), updatedRoutes));
        }
        return changed;
    }

    /**
     * Canonical binary link route: the given type, scale 1, offset 0, clamp 0..1, system-owned
     * TEMPLATE_ROUTE.
     */
    private static FccControlRoute binaryRedstoneRoute(UUID routeId, UUID groupId, FccOutputType type) {
        return new FccControlRoute(
                routeId,
                groupId,
                type,
                1.0D,
                0.0D,
                0.0D,
                1.0D,
                false,
                false,
                null,
                null,
                "Redstone binary link",
                FccRouteKind.TEMPLATE_ROUTE,
                true
        );
    }

    /**
     * Unlike sameSwitchGateRoute, the reverse flag is not compared, so a route that differs only
     * in reverse is left as it is.
     */
    private static boolean sameBinaryRedstoneRoute(FccControlRoute existing, FccControlRoute normalized) {
        return existing.outputType() == normalized.outputType()
                && existing.targetGroupId().equals(normalized.targetGroupId())
                && Math.abs(existing.scale() - normalized.scale()) < 1.0E-9
                && Math.abs(existing.offset() - normalized.offset()) < 1.0E-9
                && Math.abs(existing.minClamp() - normalized.minClamp()) < 1.0E-9
                && Math.abs(existing.maxClamp() - normalized.maxClamp()) < 1.0E-9
                && existing.invert() == normalized.invert()
                && existing.routeKind() == normalized.routeKind()
                && existing.systemOwned() == normalized.systemOwned();
    }

    /**
     * Drops routes whose target group no longer exists and removes every zone switch after the
     * first one for the same zone key.
     */
    private boolean pruneWorkbenchIntegrity() {
        boolean changed = false;

        // Maps each normalised zone key to the first switch control that claimed it.
        Map<String, UUID> controlZoneKeys = new LinkedHashMap<>();
        Set<UUID> groupIds = new LinkedHashSet<>();
        for (FccGroup group : groups) {
            groupIds.add(group.id());
        }

        for (int controlIndex = 0; controlIndex < controls.size(); controlIndex++) {
            FccCompositeControl control = controls.get(controlIndex);
            List<FccControlRoute> cleanedRoutes = new ArrayList<>();
            boolean routesChanged = false;

            for (FccControlRoute route : control.routes()) {
                if (!groupIds.contains(route.targetGroupId())) {
                    routesChanged = true;
                    continue;
                }
                cleanedRoutes.add(route);
            }

            // Only the first zone switch per zone key survives
            if (control.role() == FccControlRole.ZONE_SWITCH) {
                // The key is trimmed and uppercased, so " fins " and "FINS" collide. An empty key
                // is never deduplicated.
                String zoneKey = control.zoneKey().trim().toUpperCase(Locale.ROOT);
                if (!zoneKey.isEmpty()) {
                    // putIfAbsent returns the earlier owner, so the control that comes first in
                    // the list keeps the key.
                    UUID existingOwner = controlZoneKeys.putIfAbsent(zoneKey, control.id());
                    if (existingOwner != null) {
                        controlValues.remove(control.id());
                        // Decrementing the index makes the loop revisit the element that shifted
                        // into this slot. The cleaned routes of the removed control are discarded.
                        controls.remove(controlIndex);
                        controlIndex--;
                        changed = true;
                        continue;
                    }
                }
            }

            if (routesChanged) {
                controls.set(controlIndex, copyControl(control, control.label(), control.widgetType(), cleanedRoutes));
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Upgrades old data: groups whose label matches a diagram zone get its key and system
     * ownership, custom controls get roles inferred, and route kinds are derived from role and
     * note.
     */
    private boolean migrateLegacyDiagramMetadata() {
        boolean changed = false;

        Map<UUID, DiagramZoneSpec> groupDiagramSpecs = new LinkedHashMap<>();
        for (int i = 0; i < groups.size(); i++) {
            FccGroup group = groups.get(i);
            // A group is a diagram group only if its label resolves to a spec. Those group ids
            // later decide which toggle routes become zone gates.
            DiagramZoneSpec spec = diagramZoneSpec(group.label());
            if (spec == null) {
                continue;
            }

            groupDiagramSpecs.put(group.id(), spec);
            // The comparison ignores case, so a group with key "fins" for spec key "FINS" is left
            // as it is unless it is also not system-owned.
            if (!spec.key().equalsIgnoreCase(group.zoneKey()) || !group.systemOwned()) {
                groups.set(i, new FccGroup(
                        group.id(),
                        group.label(),
                        group.colorArgb(),
                        group.deviceIds(),
                        group.hidden(),
                        group.note(),
                        spec.key(),
                    true
                ));
                changed = true;
            }
        }

        for (int i = 0; i < controls.size(); i++) {
            FccCompositeControl control = controls.get(i);
            FccControlRole role = control.role();
            String zoneKey = control.zoneKey();
            boolean systemOwned = control.systemOwned();

            // Infer roles for legacy custom controls from their switch binding or label
            if (role == FccControlRole.CUSTOM) {
                DiagramZoneSpec matchedSpec = null;
                for (DiagramZoneSpec spec : DIAGRAM_ZONE_SPECS) {
                    if (isDiagramZoneSwitchControl(control, spec)) {
                        matchedSpec = spec;
                        break;
                    }
                }

                if (matchedSpec != null) {
                    role = FccControlRole.ZONE_SWITCH;
                    zoneKey = matchedSpec.key();
                    systemOwned = true;
                } else {
                    String token = normalizeDiagramToken(control.label());
                    boolean rpmControl = control.routes().stream().anyMatch(route -> route.outputType() == FccOutputType.RPM_SCALE
                            || route.outputType() == FccOutputType.RPM_DELTA);
                    // The label is matched only as a whole token, and the control needs at least
                    // one RPM_SCALE or RPM_DELTA route. For example, "throttle" with no RPM route
                    // stays CUSTOM.
                    if (rpmControl && (token.equals("thrustlever") || token.equals("throttle"))) {
                        role = FccControlRole.THRUST;
                        systemOwned = true;
                    } else if (rpmControl && (token.equals("yawwheel") || token.equals("yaw"))) {
                        role = FccControlRole.YAW;
                        systemOwned = true;
                    } else if (rpmControl && (token.equals("levitationdial") || token.equals("lift") || token.equals("levitation"))) {
                        role = FccControlRole.LIFT;
                        systemOwned = true;
                    }
                }
            } else if (!systemOwned
                    && (role == FccControlRole.THRUST
                    || role == FccControlRole.YAW
                    || role == FccControlRole.LIFT
                    || role == FccControlRole.ZONE_SWITCH
                    || role == FccControlRole.SYSTEM)) {
                systemOwned = true;
                if (role == FccControlRole.ZONE_SWITCH && zoneKey.isEmpty()) {
                    for (DiagramZoneSpec spec : DIAGRAM_ZONE_SPECS) {
                        if (isDiagramZoneSwitchControl(control, spec)) {
                            zoneKey = spec.key();
                            break;
                        }
                    }
                }
            }

            List<FccControlRoute> updatedRoutes = new ArrayList<>(control.routes().size());
            boolean routesChanged = false;
            for (FccControlRoute route : control.routes()) {
                FccRouteKind routeKind = route.routeKind();
                boolean routeSystemOwned = route.systemOwned();

                // A switch's TOGGLE_STATE route to a diagram group becomes a system-owned
                // ZONE_GATE. This check runs before the note check, so it wins when both match.
                if (role == FccControlRole.ZONE_SWITCH
                        && route.outputType() == FccOutputType.TOGGLE_STATE
                        && groupDiagramSpecs.containsKey(route.targetGroupId())) {
                    routeKind = FccRouteKind.ZONE_GATE;
                    routeSystemOwned = true;
                } else if (systemOwned && "Zeppelin template".equalsIgnoreCase(route.note())) {
                    routeKind = FccRouteKind.TEMPLATE_ROUTE;
                    routeSystemOwned = true;
                }

                // A route is rebuilt only when its kind or ownership actually changed. Every other
                // field is copied as it is.
                if (routeKind != route.routeKind() || routeSystemOwned != route.systemOwned()) {
                    updatedRoutes.add(new FccControlRoute(
                            route.id(),
                            route.targetGroupId(),
                            route.outputType(),
                            route.scale(),
                            route.offset(),
                            route.minClamp(),
                            route.maxClamp(),
                            route.invert(),
                            route.reverseAllowed(),
                            route.angleLimitOverride(),
                            route.rateLimitOverride(),
                            route.note(),
                            routeKind,
                            routeSystemOwned
                    ));
                    routesChanged = true;
                } else {
                    updatedRoutes.add(route);
                }
            }

            // A change to role, zone key, ownership or any route causes the control to be rebuilt.
            boolean controlChanged = role != control.role()
                    || !zoneKey.equals(control.zoneKey())
                    || systemOwned != control.systemOwned()
                    || routesChanged;
            if (controlChanged) {
                controls.set(i, new FccCompositeControl(
                        control.id(),
                        control.label(),
                        control.widgetType(),
                        control.springCentered(),
                        control.inputMin(),
                        control.inputMax(),
                        control.neutralValue(),
                        control.deadzone(),
                        control.curveType(),
                        control.animationTheme(),
                        control.advancedMode(),
                        role,
                        zoneKey,
                        systemOwned,
                        updatedRoutes
                ));
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Checks RPM routes for the differential pattern. Example: a left group at 0.55 and a right
     * group at -0.55 sets left positive and right negative, so the result is true. Same-signed
     * routes such as 0.45 and 0.45 give false.
     */
    private static boolean hasDifferentialYawRoutes(FccCompositeControl control, Map<UUID, String> groupLabels) {
        boolean hasLeftPositive = false;
        boolean hasLeftNegative = false;
        boolean hasRightPositive = false;
        boolean hasRightNegative = false;

        for (FccControlRoute route : control.routes()) {
            if (!isRpmRoute(route.outputType())) {
                continue;
            }

            // A route whose target group is not found gets an empty label.
            String label = groupLabels.getOrDefault(route.targetGroupId(), "");
            double scale = effectiveRouteScale(route);
            // Scales within 1e-6 of zero are skipped, because they carry no usable sign.
            if (Math.abs(scale) < 0.000001D) {
                continue;
            }

            // The left and right checks are separate ifs, so a label matching both updates both
            // sides.
            if (looksLeftLabel(label)) {
                hasLeftPositive |= scale > 0.0D;
                hasLeftNegative |= scale < 0.0D;
            }
            if (looksRightLabel(label)) {
                hasRightPositive |= scale > 0.0D;
                hasRightNegative |= scale < 0.0D;
            }
        }

        // Opposite-signed left/right RPM routes mean the control steers differentially
        return (hasLeftPositive && hasRightNegative) || (hasLeftNegative && hasRightPositive);
    }
}
