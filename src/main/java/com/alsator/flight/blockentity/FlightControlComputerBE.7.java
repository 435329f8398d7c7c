/*
 * Derives, from the propeller and governor cards in its inventory, one prop–governor binding per
 * usable card row (31 rows), and keeps the workbench's device and group lists in step with those
 * rows. refreshDerivedBindings is the entry point. It reads both cards of each non-redstone row,
 * checks their dimensions, resolves their positions, withholds rows that reuse a source, and
 * records each binding with its row. It then releases governors no longer bound, reconciles
 * devices, refreshes redstone transmitters and broadcasts a snapshot. The template helpers find
 * groups, controls and routes by label or key, so applying a template again updates entries in
 * place instead of duplicating them.
 */
package com.alsator.flight.blockentity;
import com.alsator.flight.FccBinding;
import com.alsator.flight.bridge.SableBridge;
import com.alsator.flight.item.FlightCardData;
import com.alsator.flight.item.GovernorCardItem;
import com.alsator.flight.item.PropellerCardItem;
import com.alsator.flight.workbench.FccCompositeControl;
import com.alsator.flight.workbench.FccControlRole;
import com.alsator.flight.workbench.FccControlRoute;
import com.alsator.flight.workbench.FccCurveType;
import com.alsator.flight.workbench.FccDevice;
import com.alsator.flight.workbench.FccDeviceCategory;
import com.alsator.flight.workbench.FccGroup;
import com.alsator.flight.workbench.FccOutputType;
import com.alsator.flight.workbench.FccRouteKind;
import com.alsator.flight.workbench.FccWidgetType;
import com.alsator.power.IFeConsumer;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.ItemStackHandler;
import org.joml.Vector3d;

public class FlightControlComputerBE extends BlockEntity implements MenuProvider, IHaveGoggleInformation, IFeConsumer {
    private final ItemStackHandler inventory;

    /**
     * Parallel to bindingRows: bindings.get(i) belongs to card row bindingRows.get(i). Both lists
     * are rebuilt together on the server only.
     */
    private final List<FccBinding> bindings = new ArrayList<>();
    private final List<FccDevice> devices = new ArrayList<>();
    private final List<FccGroup> groups = new ArrayList<>();
    private final List<FccCompositeControl> controls = new ArrayList<>();
    /**
     * Keyed by control id. Template updates keep each stored value but clamp it into the control's
     * current min..max range.
     */
    private final Map<UUID, Double> controlValues = new LinkedHashMap<>();
    /**
     * Governor bound by each row on the previous refresh, or null. Compared against the governors
     * active in the next pass to find the ones to release.
     */
    private final BlockPos[] lastBoundGovernors = new BlockPos[31];
    /** Stable row indexes for the current valid rows in {@link #bindings}. */
    private final List<Integer> bindingRows = new ArrayList<>();
    /** Per-row calibration cache, indexed by binding row. */
    private final boolean[] rowCalibrationValid = new boolean[31];
    private final double[] rowCalibratedK = new double[31];
    /**
     * Yaw factor cached per row. It is passed into the binding whenever the cached prop and
     * governor match, even if K is unusable.
     */
    private final double[] rowYawFactor = new double[31];
    /**
     * Prop and governor positions recorded at calibration. The cached values for a row apply only
     * while these equal the row's live pair.
     */
    private final BlockPos[] rowCalibratedProps = new BlockPos[31];
    private final BlockPos[] rowCalibratedGovernors = new BlockPos[31];
    /** Bit i set = row i reuses a prop or governor already bound by an earlier row; its binding is withheld. */
    private int duplicateBindingRowMask = 0;

    /**
     * Finds a group by label, ignoring case, and appends only the device ids it lacks, keeping
     * their order. The matched group keeps its id, colour, hidden flag, note, zone key and
     * system-owned flag, so the colour and note arguments apply only to a newly created, visible
     * group. Returns the id either way.
     */
    private UUID ensureTemplateGroup(String label, List<UUID> deviceIds, int colorArgb, String note) {
        for (int i = 0; i < groups.size(); i++) {
            FccGroup existing = groups.get(i);
            if (existing.label().equalsIgnoreCase(label)) {
                List<UUID> merged = new ArrayList<>(existing.deviceIds());
                for (UUID deviceId : deviceIds) {
                    if (!merged.contains(deviceId)) merged.add(deviceId);
                }
                groups.set(i, new FccGroup(existing.id(), existing.label(), existing.colorArgb(),
                        merged, existing.hidden(), existing.note(), existing.zoneKey(), existing.systemOwned()));
                return existing.id();
            }
        }
        UUID id = UUID.randomUUID();
        groups.add(new FccGroup(id, label, colorArgb, deviceIds, false, note));
        return id;
    }

    private record TemplatePropGroups(List<UUID> left, List<UUID> right, List<UUID> lift) {}

    /**
     * Shorthand for a user-facing control: CUSTOM role, empty note, not system-owned.
     */
    private int ensureTemplateControl(String label, String[] aliases, FccWidgetType widgetType, boolean leverEnabled,
                                      double min, double max, double initialValue, FccCurveType curveType, String stepLabel) {
        return ensureTemplateControl(label, aliases, widgetType, leverEnabled, min, max, initialValue, curveType,
                stepLabel, FccControlRole.CUSTOM, "", false);
    }

    /**
     * Returns the index of the control it updated or appended. The exact label is searched first,
     * then each alias in the order given. A match is renamed to label and takes the new settings
     * and metadata, but keeps its id and routes.
     */
    private int ensureTemplateControl(String label, String[] aliases, FccWidgetType widgetType, boolean leverEnabled,
                                      double min, double max, double initialValue, FccCurveType curveType, String stepLabel,
                                      FccControlRole role, @Nullable String note, boolean systemOwned) {
        for (int i = 0; i < controls.size(); i++) {
            FccCompositeControl existing = controls.get(i);
            if (existing.label().equalsIgnoreCase(label)) {
                // A system-owned request never takes over a user control that has a different
                // role. Such a control is skipped and the search goes on, so it can end in a new
                // control with the same label.
                if (systemOwned && !existing.systemOwned() && existing.role() != role) {
                    continue;
                }
                FccCompositeControl updated = copyControlWithSettings(existing, label, widgetType, leverEnabled,
                        min, max, initialValue, curveType, stepLabel, existing.routes());
                updated = copyControlWithMetadata(updated, role, note, systemOwned, updated.routes());
                controls.set(i, updated);
                // Keeps the stored value when there is one, else uses initialValue, then clamps
                // it. Example: stored 1.4 with a new range of -1..1 becomes 1.0.
                controlValues.put(existing.id(), clampDouble(controlValues.getOrDefault(existing.id(), initialValue), min, max));
                return i;
            }
        }
        // Reached only when no label matched exactly. The first alias with a matching control
        // wins.
        for (String alias : aliases) {
            for (int i = 0; i < controls.size(); i++) {
                FccCompositeControl existing = controls.get(i);
                if (existing.label().equalsIgnoreCase(alias)) {
                    if (systemOwned && !existing.systemOwned() && existing.role() != role) {
                        continue;
                    }
                    FccCompositeControl updated = copyControlWithSettings(existing, label, widgetType, leverEnabled,
                            min, max, initialValue, curveType, stepLabel, existing.routes());
                    updated = copyControlWithMetadata(updated, role, note, systemOwned, updated.routes());
                    controls.set(i, updated);
                    controlValues.put(existing.id(), clampDouble(controlValues.getOrDefault(existing.id(), initialValue), min, max));
                    return i;
                }
            }
        }
        // A new control starts with a fresh id and no routes, and a null note is stored as an
        // empty string. Its value is seeded with initialValue without clamping.
        controls.add(new FccCompositeControl(UUID.randomUUID(), label, widgetType, leverEnabled, min, max, initialValue,
                0.08, curveType, stepLabel, false, role, note == null ? "" : note, systemOwned, List.of()));
        controlValues.put(controls.get(controls.size() - 1).id(), initialValue);
        return controls.size() - 1;
    }

    /**
     * Same as the full form with invert false.
     */
    private void upsertTemplateRoute(int controlIndex, UUID targetGroupId, FccOutputType outputType,
                                     double scale, double offset, double minClamp, double maxClamp, boolean enabled) {
        upsertTemplateRoute(controlIndex, targetGroupId, outputType, scale, offset, minClamp, maxClamp, enabled, false);
    }

    /**
     * Silently ignores an out-of-range control index. A route is matched by target group and
     * output type, and the first match wins. A matched route keeps its id, offset, clamps, invert
     * flag and overrides; only its scale (through templateRouteScale), enabled flag, label, kind
     * and system-owned flag are rewritten. So the offset, clamp and invert arguments take effect
     * only for a new route.
     */
    private void upsertTemplateRoute(int controlIndex, UUID targetGroupId, FccOutputType outputType,
                                     double scale, double offset, double minClamp, double maxClamp, boolean enabled,
                                     boolean invert) {
        if (controlIndex < 0 || controlIndex >= controls.size()) return;
        FccCompositeControl control = controls.get(controlIndex);
        List<FccControlRoute> routes = new ArrayList<>(control.routes());
        for (int i = 0; i < routes.size(); i++) {
            FccControlRoute existing = routes.get(i);
            if (existing.targetGroupId().equals(targetGroupId) && existing.outputType() == outputType) {
                routes.set(i, new FccControlRoute(existing.id(), targetGroupId, outputType,
                        templateRouteScale(existing, scale), existing.offset(), existing.minClamp(), existing.maxClamp(),
                        existing.invert(), enabled, existing.angleLimitOverride(), existing.rateLimitOverride(),
                        "Zeppelin template", FccRouteKind.TEMPLATE_ROUTE, true));
                // The control is replaced with a copy holding the new route list; the list read
                // from the control is never changed in place.
                controls.set(controlIndex, copyControl(control, control.label(), control.widgetType(), routes));
                return;
            }
        }
        routes.add(new FccControlRoute(UUID.randomUUID(), targetGroupId, outputType, scale, offset, minClamp, maxClamp,
                invert, enabled, null, null, "Zeppelin template", FccRouteKind.TEMPLATE_ROUTE, true));
        controls.set(controlIndex, copyControl(control, control.label(), control.widgetType(), routes));
    }

    /**
     * Example: a system-owned template RPM_SCALE route with scale 0.6 and clamp 0..1, asked for
     * 1.0, returns 1.0. Asked for 0.8, it keeps 0.6. Any other clamp also keeps the existing
     * scale. Comparisons use a 1e-9 tolerance.
     */
    private static double templateRouteScale(FccControlRoute existing, double scale) {
        // Keep the existing scale on template RPM routes. Only a system-owned route with the old
        // 0..1 clamp and a scale of 0.6 or 0.55 takes the new full-scale value.
        boolean legacyFullThrottleCap = Math.abs(existing.minClamp()) < 1.0e-9
                && Math.abs(existing.maxClamp() - 1.0) < 1.0e-9
                && (Math.abs(existing.scale() - 0.6) < 1.0e-9
                || Math.abs(existing.scale() - 0.55) < 1.0e-9);
        if (Math.abs(scale - 1.0) < 1.0e-9
                && existing.outputType() == FccOutputType.RPM_SCALE
                && existing.routeKind() == FccRouteKind.TEMPLATE_ROUTE
                && existing.systemOwned()
                && legacyFullThrottleCap) {
            return scale;
        }
        return existing.scale();
    }

    /**
     * True only for RPM_SCALE routes whose target group exists and passes isVehicleWheelGroup. A
     * missing group gives false.
     */
    private boolean defaultRouteInvert(UUID targetGroupId, FccOutputType outputType) {
        if (outputType != FccOutputType.RPM_SCALE) {
            return false;
        }
        FccGroup group = findGroup(targetGroupId);
        return group != null && isVehicleWheelGroup(group);
    }

    /**
     * Default route scale per output type. These switches are exhaustive over the enum, so adding
     * an output type means extending all three.
     */
    private static double defaultRouteScale(FccOutputType outputType) {
        return switch (outputType) {
            case RPM_SCALE -> 0.25;
            case RPM_DELTA -> 0.25;
            case ANGLE_OFFSET -> 15.0;
            case ANGLE_TARGET -> 15.0;
            case TOGGLE_STATE -> 1.0;
            case PULSE_EVENT -> 1.0;
            case SIGNAL_LEVEL -> 15.0;
        };
    }

    /**
     * Lower clamp; it pairs with defaultMaxClamp to give -1..1 for RPM, ±45 for angles, 0..1 for
     * toggles and pulses and 0..15 for signal level.
     */
    private static double defaultMinClamp(FccOutputType outputType) {
        return switch (outputType) {
            case RPM_SCALE, RPM_DELTA -> -1.0;
            case ANGLE_OFFSET, ANGLE_TARGET -> -45.0;
            case TOGGLE_STATE, PULSE_EVENT -> 0.0;
            case SIGNAL_LEVEL -> 0.0;
        };
    }

    private static double defaultMaxClamp(FccOutputType outputType) {
        return switch (outputType) {
            case RPM_SCALE, RPM_DELTA -> 1.0;
            case ANGLE_OFFSET, ANGLE_TARGET -> 45.0;
            case TOGGLE_STATE, PULSE_EVENT -> 1.0;
            case SIGNAL_LEVEL -> 15.0;
        };
    }

    // ---- Bindings -----------------------------------------------------

    /** Rebuild {@link #bindings} from the cards installed in the slots. */
    public void refreshDerivedBindings() {
        // Does nothing without a level and on the client, leaving the previous bindings in place.
        if (this.level == null || this.level.isClientSide) return;
        // The three are reset together, so bindings and bindingRows stay parallel and the mask
        // reflects only this pass.
        bindings.clear();
        bindingRows.clear();
        duplicateBindingRowMask = 0;
        ResourceLocation levelDim = this.level.dimension().location();

        // Copied before the loop, because the loop overwrites lastBoundGovernors row by row.
        Set<BlockPos> previousGovernors = new HashSet<>();
        for (BlockPos gp : lastBoundGovernors) {
            if (gp != null) previousGovernors.add(gp);
        }

        Set<BlockPos> activeGovernors = new HashSet<>();
        // Sources already claimed by an earlier row in this pass; used to detect a row that
        // repeats them.
        Set<BlockPos> liveSourceProps = new HashSet<>();
        Set<BlockPos> liveSourceGovernors = new HashSet<>();
        for (int row = 0; row < 31; row++) {
            // Redstone pair rows never bind. Clearing their slot lets a governor they once held be
            // released below.
            if (isRedstonePairRow(row)) {
                lastBoundGovernors[row] = null;
                continue;
            }
            ItemStack propStack = inventory.getStackInSlot(getPropellerSlotIndex(row));
            ItemStack govStack  = inventory.getStackInSlot(getGovernorSlotIndex(row));
            FlightCardData propData = propStack.getItem() instanceof PropellerCardItem
                    ? FlightCardData.get(propStack, "FccPropellerCard") : null;
            FlightCardData govData = govStack.getItem() instanceof GovernorCardItem
                    ? FlightCardData.get(govStack, "FccGovernorCard") : null;
            BlockPos propPos = propData != null && propData.isLinked() ? propData.getLinkedPos() : null;
            BlockPos govPos = govData != null && govData.isLinked() ? govData.getLinkedPos() : null;
            BlockPos bindableGovernor = null;

            if (propPos != null && govPos != null) {
                ResourceLocation propDim = propData.getDimension();
                ResourceLocation govDim = govData.getDimension();
                // A missing dimension on a card counts as a match. Example: prop card in the
                // overworld, governor card without a dimension, level in the overworld gives true.
                // A prop card from another dimension gives false.
                boolean dimOk = (propDim == null || propDim.equals(levelDim))
                        && (govDim == null || govDim.equals(levelDim))
                        && (propDim == null || govDim == null || propDim.equals(govDim));
                if (dimOk) {
                    BlockPos resolvedProp = resolveLinkedPropPos(propData);
                    BlockPos resolvedGov = resolveLinkedGovernorPos(govData);
                    // Both positions must resolve to real targets. Otherwise the row is withheld
                    // but not marked as a duplicate.
                    if (resolvedProp != null && resolvedGov != null) {
                        // Immutable copies keep the set entries and the cached-pair comparisons
                        // stable.
                        resolvedProp = resolvedProp.immutable();
                        resolvedGov = resolvedGov.immutable();
                        boolean duplicateSource = liveSourceProps.contains(resolvedProp)
                                || liveSourceGovernors.contains(resolvedGov);
                        // Example: rows 2 and 5 both link one governor. Row 2 binds, and row 5
                        // sets bit 1 << 5 = 32 and yields no binding. With rows 0..30, the highest
                        // bit used is 1 << 30, which stays within a positive int.
                        if (duplicateSource) {
                            // Two rows pointing at one physical prop/governor: keep the first
                            // row live and withhold this one.
                            duplicateBindingRowMask |= 1 << row;
                            propPos = null;
                            govPos = null;
                        } else {
                            liveSourceProps.add(resolvedProp);
                            liveSourceGovernors.add(resolvedGov);
                            bindableGovernor = resolvedGov;
                            propPos = resolvedProp;
                            govPos = resolvedGov;
                        }
                    } else {
                        propPos = null;
                        govPos = null;
                    }
                } else {
                    propPos = null;
                    govPos = null;
                }
            }

            // Only governors of live rows count as active. Withheld or failed rows store null, so
            // their old governor is released below unless another row binds it.
            if (bindableGovernor != null) activeGovernors.add(bindableGovernor);
            lastBoundGovernors[row] = bindableGovernor;

            if (propPos != null && govPos != null) {
                // Calibration counts only if the cached pair matches the live pair and K is usable.
                boolean rowCalValid = rowCalibrationValid[row]
                        && propPos.equals(rowCalibratedProps[row])
                        && govPos.equals(rowCalibratedGovernors[row])
                        && Double.isFinite(rowCalibratedK[row])
                        && Math.abs(rowCalibratedK[row]) > 1.0e-6;
                // Yaw factor is carried whenever the cached pair matches, independent of K validity.
                double yawFactor = propPos.equals(rowCalibratedProps[row])
                        && govPos.equals(rowCalibratedGovernors[row])
                        && Double.isFinite(rowYawFactor[row]) ? rowYawFactor[row] : 0.0;
                // The cached K is passed even when rowCalValid is false; the flag marks whether it
                // may be used.
                bindings.add(new FccBinding(propPos, govPos, rowCalValid, rowCalibratedK[row], yawFactor));
                // Maps binding indexes back to stable rows when rows are skipped. Example: if only
                // rows 0 and 3 bind, binding index 1 is row 3.
                bindingRows.add(row);
            }
        }
        // A governor that moves from one row to another stays active and is not released; only
        // governors held by no row now are released.
        for (BlockPos previous : previousGovernors) {
            if (!activeGovernors.contains(previous)) releaseGovernor(previous);
        }
        // Devices are rebuilt after the bindings and transmitters are refreshed on a server level;
        // the snapshot is broadcast last so it carries the finished state.
        reconcileWorkbenchDevices();
        if (this.level instanceof ServerLevel serverLevel) refreshRedstoneTransmitters(serverLevel);
        broadcastSnapshot();
    }

    /**
     * Rebuilds the device list from the current card rows while keeping each device's id, colour
     * and usually its label and extra config. Previous devices are indexed by their key and by
     * their stored Row. Mechanical rows are added first, then used redstone rows, and the result
     * is sorted by label before groups are pruned.
     */
    private void reconcileWorkbenchDevices() {
        Map<String, FccDevice> previousByKey = new LinkedHashMap<>();
        Map<Integer, FccDevice> previousByRow = new LinkedHashMap<>();
        for (FccDevice device : devices) {
            previousByKey.put(workbenchDeviceKey(device), device);
            CompoundTag config = device.config();
            if (config.contains("Row")) {
                int row = config.getInt("Row");
                // putIfAbsent lets the first device in list order claim a row number.
                if (row >= 0 && row < 31) previousByRow.putIfAbsent(row, device);
            }
        }

        List<RowSeed> seeds = collectWorkbenchSeeds();
        List<FccDevice> reconciled = new ArrayList<>(seeds.size() + 31);
        for (int i = 0; i < seeds.size(); i++) {
            RowSeed seed = seeds.get(i);
            // Match by prop/governor key first, then by row. A device thus survives moving its
            // cards to another row, or relinking a card within the same row.
            FccDevice previous = previousByKey.get(mechanicalWorkbenchKey(seed.propPos(), seed.governorPos()));
            if (previous == null) previous = previousByRow.get(seed.row());
            FccDeviceCategory category = inferWorkbenchCategory(seed, previous);
            // A former redstone link reused by a mechanical row keeps its id and colour but gets a
            // fresh config and a default label.
            boolean preservedIdentity = previous != null && previous.category() != FccDeviceCategory.REDSTONE_LINK;
            CompoundTag config = preservedIdentity ? previous.config().copy() : new CompoundTag();
            // These keys are written over any copied config, so they always match the current seed
            // while other stored keys are kept.
            config.putString("Mode", "MECHANICAL_PAIR");
            config.putLong("Prop", seed.propPos().asLong());
            config.putLong("Governor", seed.governorPos().asLong());
            config.putInt("Row", seed.row());
            reconciled.add(new FccDevice(
                    previous != null ? previous.id() : UUID.randomUUID(),
                    preservedIdentity ? previous.label() : defaultWorkbenchLabel(category, reconciled.size() + 1),
                    category,
                    seed.propPos(),
                    seed.governorPos(),
                    true,
                    previous != null ? previous.colorArgb() : defaultWorkbenchColor(category),
                    config
            ));
        }

        for (int row = 0; row < 31; row++) {
            // Only redstone pair rows that have cards in use become devices.
            if (!isRedstonePairRow(row) || !isCardRowUsed(row)) continue;
            FccDevice previous = previousByKey.get(redstoneWorkbenchKey(row));
            if (previous == null) previous = previousByRow.get(row);
            boolean preservedIdentity = previous != null && previous.category() == FccDeviceCategory.REDSTONE_LINK;
            CompoundTag config = preservedIdentity ? previous.config().copy() : new CompoundTag();
            config.putString("Mode", "REDSTONE_PAIR");
            config.putInt("Row", row);
            config.putBoolean("FrequencyReady", isRedstonePairComplete(row));
            reconciled.add(new FccDevice(
                    previous != null ? previous.id() : UUID.randomUUID(),
                    preservedIdentity ? previous.label() : ("Link " + (row + 1)),
                    FccDeviceCategory.REDSTONE_LINK,
                    getBlockPos(),
                    null,
                    true,
                    previous != null ? previous.colorArgb() : defaultWorkbenchColor(FccDeviceCategory.REDSTONE_LINK),
                    config
            ));
        }

        // Sorted by label, ignoring case; List.sort is stable, so equal labels keep their build
        // order.
        reconciled.sort(Comparator.comparing(FccDevice::label, String.CASE_INSENSITIVE_ORDER));
        devices.clear();
        devices.addAll(reconciled);
        // Done after the list is replaced, so ids of removed devices drop out of every group.
        cleanupWorkbenchGroups();
    }

    /**
     * Unlike refreshDerivedBindings, this performs no duplicate check. An unresolved position
     * falls back to the card's stored position, with the flags recording which side resolved. A
     * row can therefore show as a device without producing a binding. Returns an empty list
     * without a level.
     */
    private List<RowSeed> collectWorkbenchSeeds() {
        List<RowSeed> seeds = new ArrayList<>();
        if (level == null) return seeds;
        ResourceLocation levelDim = level.dimension().location();
        for (int row = 0; row < 31; row++) {
            if (isRedstonePairRow(row)) continue;
            ItemStack propStack = inventory.getStackInSlot(getPropellerSlotIndex(row));
            ItemStack govStack = inventory.getStackInSlot(getGovernorSlotIndex(row));
            FlightCardData propData = propStack.getItem() instanceof PropellerCardItem
                    ? FlightCardData.get(propStack, "FccPropellerCard") : null;
            FlightCardData govData = govStack.getItem() instanceof GovernorCardItem
                    ? FlightCardData.get(govStack, "FccGovernorCard") : null;
            BlockPos propPos = propData != null && propData.isLinked() ? propData.getLinkedPos() : null;
            BlockPos govPos = govData != null && govData.isLinked() ? govData.getLinkedPos() : null;
            if (propPos == null || govPos == null) continue;
            ResourceLocation propDim = propData.getDimension();
            ResourceLocation govDim = govData.getDimension();
            boolean dimOk = (propDim == null || propDim.equals(levelDim))
                    && (govDim == null || govDim.equals(levelDim))
                    && (propDim == null || govDim == null || propDim.equals(govDim));
            if (!dimOk) continue;
            BlockPos resolvedProp = resolveLinkedPropPos(propData);
            BlockPos resolvedGov = resolveLinkedGovernorPos(govData);
            seeds.add(new RowSeed(row, resolvedProp != null ? resolvedProp : propPos.immutable(),
                    resolvedGov != null ? resolvedGov : govPos.immutable(),
                    resolvedProp != null, resolvedGov != null));
        }
        return seeds;
    }

    private void cleanupWorkbenchGroups() {
        Set<UUID> deviceIds = new LinkedHashSet<>();
        for (FccDevice device : devices) deviceIds.add(device.id());
        List<FccGroup> cleaned = new ArrayList<>(groups.size());
        for (FccGroup group : groups) {
            List<UUID> pruned = new ArrayList<>();
            for (UUID deviceId : group.deviceIds()) {
                // Removes ids of devices that no longer exist and repeats within a group. Groups
                // left empty are kept.
                if (deviceIds.contains(deviceId) && !pruned.contains(deviceId)) pruned.add(deviceId);
            }
            cleaned.add(group.withDeviceIds(pruned));
        }
        groups.clear();
        groups.addAll(cleaned);
    }

    /**
     * The world is probed only when the prop position resolved: gyro prop data, then wheel mount,
     * then fin, in that order. Otherwise the previous category is kept, or REGULAR_PROP for a new
     * device.
     */
    private FccDeviceCategory inferWorkbenchCategory(RowSeed seed, @Nullable FccDevice previous) {
        if (level != null && seed.propResolved()) {
            BlockEntity propBe = SableBridge.getBlockEntityOnContraption(level, seed.propPos());
            SableBridge.PropData propData = propBe != null ? SableBridge.readProp(propBe) : null;
            if (propData != null && propData.isGyro()) return FccDeviceCategory.PROP_BEARING;
            if (PropellerCardItem.isWheelMountTarget(level, seed.propPos())) return FccDeviceCategory.WHEEL_MOUNT;
            if (PropellerCardItem.isFinBearingTarget(level, seed.propPos())) return FccDeviceCategory.FIN;
        }
        return previous != null ? previous.category() : FccDeviceCategory.REGULAR_PROP;
    }

    private static String defaultWorkbenchLabel(FccDeviceCategory category, int ordinal) {
        return category.shortLabel() + " " + ordinal;
    }

    private static int defaultWorkbenchColor(FccDeviceCategory category) {
        return switch (category) {
            case REGULAR_PROP -> 0xFF39C8FF;
            case WHEEL_MOUNT -> 0xFF9ACD32;
            case PROP_BEARING -> 0xFFD4AF37;
            case FIN -> 0xFF55E0A0;
            case REDSTONE_LINK -> 0xFFFF6B6B;
        };
    }

    /**
     * A null governor is written as 0 in the key.
     */
    private static String mechanicalWorkbenchKey(BlockPos propPos, @Nullable BlockPos governorPos) {
        long gov = governorPos != null ? governorPos.asLong() : 0L;
        return "M:" + propPos.asLong() + ":" + gov;
    }

    private static String redstoneWorkbenchKey(int row) {
        return "R:" + row;
    }

    /**
     * Builds the same key format the reconcile loops look up. A redstone device without a stored
     * Row gets the key for -1, which no row loop ever requests.
     */
    private static String workbenchDeviceKey(FccDevice device) {
        CompoundTag config = device.config();
        if (device.category() == FccDeviceCategory.REDSTONE_LINK || "REDSTONE_PAIR".equals(config.getString("Mode"))) {
            return redstoneWorkbenchKey(config.contains("Row") ? config.getInt("Row") : -1);
        }
        return mechanicalWorkbenchKey(device.primaryPos(), device.secondaryPos());
    }

    /**
     * The two flags record whether each position came from resolution or from the card's stored
     * position.
     */
    private record RowSeed(int row, BlockPos propPos, BlockPos governorPos, boolean propResolved, boolean governorResolved) {
    }

    @Nullable
    private BlockPos resolveLinkedPropPos(@Nullable FlightCardData data) {
        return resolveLinkedPropCardPos(data != null && data.isLinked() ? data.getLinkedPos() : null);
    }

    @Nullable
    private BlockPos resolveLinkedPropCardPos(@Nullable BlockPos pos) {
        // Tries the stored position first. If it is not a supported target, the block centre is
        // converted into this controller's sub-level local space and the block containing that
        // point is tried. Example: (10,64,-3) is passed as (10.5,64.5,-2.5). Returns null without
        // sub-level access or on a non-finite result.
        if (level == null || pos == null) return null;
        if (PropellerCardItem.isSupportedTarget(level, pos)) return pos.immutable();

        Object controllerAccess = SableBridge.subLevelAccessOf(this);
        if (controllerAccess == null) return null;
        Vector3d local = SableBridge.worldToLocal(controllerAccess, new Vector3d(
                pos.getX() + 0.5,
                pos.getY() + 0.5,
                pos.getZ() + 0.5
        ));
        if (local == null || !Double.isFinite(local.x) || !Double.isFinite(local.y) || !Double.isFinite(local.z)) return null;
        BlockPos localPos = BlockPos.containing(local.x, local.y, local.z);
        return PropellerCardItem.isSupportedTarget(level, localPos) ? localPos.immutable() : null;
    }

    @Nullable
    private BlockPos resolveLinkedGovernorPos(@Nullable FlightCardData data) {
        // Governor links resolve only to a block entity that is an RpmGovernorBE.
        return resolveLinkedPos(data != null && data.isLinked() ? data.getLinkedPos() : null,
                blockEntity -> blockEntity instanceof RpmGovernorBE);
    }

}
