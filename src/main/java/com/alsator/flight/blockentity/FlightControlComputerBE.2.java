/*
 * Holds a flight control computer's card rack (31 rows of two slots each), its linked-controller
 * inventory (8 buttons with two slots each) and a workbench model of devices, groups and composite
 * controls. Changes to rack contents on the server call refreshDerivedBindings. Changes to the
 * linked-controller inventory refresh its receivers and broadcast. Every workbench editor works
 * the same way: it checks its ids, replaces the matching immutable record in its list, and only
 * when something actually changed calls markWorkbenchReconcileDirty, setChanged and
 * broadcastSnapshot in that order. Row and button states are also exposed as int bitmasks, with
 * one bit per row or button.
 */
package com.alsator.flight.blockentity;
import com.alsator.flight.FccBinding;
import com.alsator.flight.FlightMode;
import com.alsator.flight.control.SensorDiscovery;
import com.alsator.flight.item.GovernorCardItem;
import com.alsator.flight.item.PropellerCardItem;
import com.alsator.flight.workbench.FccCompositeControl;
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
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * The public editor methods run their own persistence and broadcast, so a caller only invokes the
 * method and never pushes updates itself.
 */
public class FlightControlComputerBE extends BlockEntity implements MenuProvider, IHaveGoggleInformation, IFeConsumer {

    /** Persistent FCC ID, created lazily. */
    @Nullable
    private UUID fccUuid;

    /** 31 rows × 2 slots: even = propeller card, odd = governor card; redstone-link rows accept any card. */
    private final ItemStackHandler inventory;
    /**
     * Has 16 slots, two per linked-controller button, addressed through
     * getLinkedControllerSlotIndex(button, boolean); any item fits, one per slot.
     */
    private final ItemStackHandler linkedControllerInventory;

    /** Compiled bindings derived from inventory. */
    private final List<FccBinding> bindings = new ArrayList<>();

    /** Logical hardware devices. */
    private final List<FccDevice> devices = new ArrayList<>();

    /** User-editable device groups. */
    private final List<FccGroup> groups = new ArrayList<>();

    /** Composite controls. */
    private final List<FccCompositeControl> controls = new ArrayList<>();

    /** Current value of each composite control, indexed by control id. */
    private final Map<UUID, Double> controlValues = new LinkedHashMap<>();

    /** Row mode flags: false = propeller/governor pair, true = redstone link row. */
    private final boolean[] redstonePairRows = new boolean[31];

    /** Redstone transmitters keyed by row. */
    private final Map<Integer, FccRedstoneTransmitter> redstoneTransmitters = new LinkedHashMap<>();

    /** Last received signal strengths per linked-controller button. */
    private final int[] linkedControllerReceivedStrengths = new int[8];

    /**
     * Describes one diagram zone; switchLabel appends " Switch" to the label, so a zone labelled
     * "X" yields "X Switch".
     */
    private record DiagramZoneSpec(String key, String label, int colorArgb, String note, String... aliases) {
        private String switchLabel() {
            return label + " Switch";
        }
    }

    /**
     * Holds a message for the client, such as the group or control limit text; null means no
     * warning is pending.
     */
    @Nullable
    private String lastWarning = null;

    private FlightMode mode = FlightMode.OFF;
    /**
     * Parameters for the current mode, stored as NBT so any mode can keep its own keys.
     */
    private CompoundTag modeParams = new CompoundTag();

    /** Last seen assembly fingerprint. */
    private long assemblyFingerprint = 0L;

    private long serverTickCount = 0L;
    private final List<Integer> emanuelOverrideRpm = new ArrayList<>();

    private final List<Boolean> emanuelOverrideActive = new ArrayList<>();
    /**
     * Both flags start true, so nothing derived is treated as current before the first rebuild;
     * every workbench edit sets the second one back to true.
     */
    private boolean derivedDirty = true;
    private boolean workbenchReconcileDirty = true;

    @Nullable
    private SensorDiscovery sensors;
    private boolean flipPreventionActive;
    /**
     * NaN and Long.MIN_VALUE mark the flip-prevention tilt and sound tick as never recorded.
     */
    private double lastFlipPreventionTiltDeg = Double.NaN;
    private long lastFlipPreventionSoundTick = Long.MIN_VALUE;
    @Nullable
    private String lastFlipPreventionWarning;
    /**
     * Ramp interval in ticks, defaulting to 2; setLinkedControllerRampInterval keeps it within 1
     * to 60.
     */
    private int linkedControllerRampIntervalTicks = 2;

    private int linkedControllerYawLevel;
    private int linkedControllerThrustLevel;
    private int linkedControllerLevitationLevel;
    private boolean linkedControllerSignalDirty;
    /**
     * Starting at -1 makes the first logged comparison differ for the input mask, which only uses
     * the low 8 bits; for the signal pack, -1 is also the real value when all eight buttons
     * receive strength 15.
     */
    private int lastLoggedLinkedControllerInputMask = -1;
    private int lastLoggedLinkedControllerSignalPack = -1;
    private int lastLinkedControllerActionMask;

    public FlightControlComputerBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        // 31 × 2 = 62 slots; slot 2r holds row r's propeller card and slot 2r + 1 its governor
        // card.
        this.inventory = new ItemStackHandler(31 * 2) {
            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                // An empty stack is always valid, so clearing a slot is never refused, whatever
                // the row mode.
                if (stack.isEmpty()) return true;
                // For example, slot 7 gives row 3; being odd, it takes a governor card unless row
                // 3 is a redstone link row.
                int row = slot / 2;
                // Redstone link rows skip the card-type check and accept any item in either slot.
                if (isRedstonePairRow(row)) return true;
                if (slot % 2 == 0) {
                    return stack.getItem() instanceof PropellerCardItem;
                } else {
                    return stack.getItem() instanceof GovernorCardItem;
                }
            }

            @Override
            public int getSlotLimit(int slot) {
                // Each slot holds one card, so a row binds at most one propeller card and one
                // governor card.
                return 1;
            }

            @Override
            protected void onContentsChanged(int slot) {
                // Client-side copies never rebuild bindings; on the server the entity is marked
                // for saving before bindings are recomputed from the new contents.
                if (level == null || level.isClientSide) return;
                setChanged();
                refreshDerivedBindings();
            }
        };
        this.linkedControllerInventory = new ItemStackHandler(16) {
            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return true;
            }

            @Override
            public int getSlotLimit(int slot) {
                return 1;
            }

            @Override
            protected void onContentsChanged(int slot) {
                if (level == null || level.isClientSide) return;
                setChanged();
                // The ServerLevel cast depends on the client-side return just above.
                refreshLinkedControllerReceivers((ServerLevel) level);
                broadcastSnapshot();
            }
        };
    }

    /** Get (or lazily create + persist) the FCC's stable identity. */
    public UUID getOrCreateUuid() {
        // The id is created on first request and marked changed so it is saved, after which the
        // same UUID is always returned.
        if (fccUuid == null) {
            fccUuid = UUID.randomUUID();
            setChanged();
        }
        return fccUuid;
    }

    /** Non-mutating accessor (no lazy creation). */
    @Nullable
    public UUID peekUuid() { return fccUuid; }

    /**
     * Returns the live handler, so inserts made through it run the validation and
     * onContentsChanged logic above.
     */
    public ItemStackHandler getInventory() {
        return inventory;
    }

    public ItemStackHandler getLinkedControllerInventory() {
        return linkedControllerInventory;
    }

    public List<FccBinding> getBindings() {
        // This is a read-only view of the live list, so it reflects later rebinding rather than
        // freezing a copy.
        return Collections.unmodifiableList(bindings);
    }

    public int calibratedBindingCount() {
        int count = 0;
        for (FccBinding b : bindings) {
            // Counts only bindings whose calibrated gain is valid, so the result is between 0 and
            // the binding count.
            if (b.calibratedGainValid()) count++;
        }
        return count;
    }

    /** Max supported rows. */
    public int getMaxBindings() { return 31; }

    /**
     * Rows outside 0..30 count as unused; a row is used when either of its two slots holds
     * anything.
     */
    public boolean isCardRowUsed(int row) {
        if (row < 0 || row >= 31) return false;
        return !inventory.getStackInSlot(getPropellerSlotIndex(row)).isEmpty() ||
               !inventory.getStackInSlot(getGovernorSlotIndex(row)).isEmpty();
    }

    public boolean isRedstonePairRow(int row) {
        return row >= 0 && row < 31 && redstonePairRows[row];
    }

    /**
     * Uses the same occupancy test as isCardRowUsed, but only for rows switched to redstone mode,
     * so a pair-mode row never counts as complete.
     */
    public boolean isRedstonePairComplete(int row) {
        if (!isRedstonePairRow(row)) return false;
        // A redstone link row is active once either of its slots holds a card.
        return !inventory.getStackInSlot(getPropellerSlotIndex(row)).isEmpty() ||
               !inventory.getStackInSlot(getGovernorSlotIndex(row)).isEmpty();
    }

    /**
     * Thirty-one rows fit in bits 0 to 30, so the mask is never negative; rows 0 and 3 in redstone
     * mode give 0b1001 = 9.
     */
    public int getRedstoneRowMask() {
        int mask = 0;
        for (int row = 0; row < 31; row++) {
            if (redstonePairRows[row]) {
                mask |= 1 << row;
            }
        }
        return mask;
    }

    private int getRedstoneActiveRowMask() {
        int mask = 0;
        for (int row = 0; row < 31; row++) {
            if (isRedstonePairComplete(row)) {
                mask |= 1 << row;
            }
        }
        return mask;
    }

    /**
     * Sets a bit for each row whose transmitter currently sends strength above 0; keys outside
     * 0..30 are skipped so the shift cannot wrap.
     */
    private int getRedstonePoweredRowMask() {
        int mask = 0;
        for (Map.Entry<Integer, FccRedstoneTransmitter> entry : redstoneTransmitters.entrySet()) {
            int row = entry.getKey();
            if (row < 0 || row >= 31) continue;
            if (entry.getValue().getTransmittedStrength() > 0) {
                mask |= 1 << row;
            }
        }
        return mask;
    }

    private boolean isLinkedControllerButtonConfigured(int button) {
        if (button < 0 || button >= 8) {
            return false;
        }
        // A button counts as configured when either of its two slots is filled.
        return !linkedControllerInventory.getStackInSlot(getLinkedControllerSlotIndex(button, false)).isEmpty()
            || !linkedControllerInventory.getStackInSlot(getLinkedControllerSlotIndex(button, true)).isEmpty();
    }

    private int getLinkedControllerConfiguredMask() {
        int mask = 0;
        for (int button = 0; button < 8; button++) {
            if (isLinkedControllerButtonConfigured(button)) {
                mask |= 1 << button;
            }
        }
        return mask;
    }

    /**
     * Bit b is set while button b receives any strength above 0.
     */
    private int getLinkedControllerInputMask() {
        int mask = 0;
        for (int button = 0; button < 8; button++) {
            if (linkedControllerReceivedStrengths[button] > 0) {
                mask |= 1 << button;
            }
        }
        return mask;
    }

    /** Packs the eight received strengths into 4 bits each. */
    private int getLinkedControllerSignalPack() {
        int pack = 0;
        for (int button = 0; button < 8; button++) {
            // Button b occupies bits 4b to 4b + 3, so strengths 15 on button 0 and 7 on button 2
            // pack to 0x70F; button 7 uses the top nibble, so the pack can be negative.
            pack |= (clampSignal(linkedControllerReceivedStrengths[button]) & 0xF) << (button * 4);
        }
        return pack;
    }

    public int getLinkedControllerRampIntervalTicks() {
        return linkedControllerRampIntervalTicks;
    }

    public void setLinkedControllerRampInterval(@Nullable String raw) {
        int parsed;
        try {
            // Null or blank input resets to 2; unparsable text returns early and leaves the
            // interval unchanged.
            parsed = raw == null || raw.isBlank() ? 2 : Integer.parseInt(raw.trim());
        } catch (NumberFormatException ignored) {
            return;
        }
        // Clamps so that "0" becomes 1 and "100" becomes 60; an unchanged result skips saving and
        // broadcasting.
        parsed = Math.max(1, Math.min(60, parsed));
        if (linkedControllerRampIntervalTicks == parsed) {
            return;
        }
        linkedControllerRampIntervalTicks = parsed;
        setChanged();
        broadcastSnapshot();
    }

    public void toggleRackRowMode(int row) {
        if (row < 0 || row >= 31) return;
        // Switching a row back to pair mode removes its transmitter, and only after the flag flips
        // are bindings rebuilt, because slot validation and row completeness read this flag.
        redstonePairRows[row] = !redstonePairRows[row];
        if (!redstonePairRows[row]) {
            removeRedstoneTransmitter(row);
        }
        refreshDerivedBindings();
        markWorkbenchReconcileDirty();
        setChanged();
        broadcastSnapshot();
    }

    public int getVisibleCardRowCount() {
        int lastUsedRow = -1;
        for (int row = 0; row < 31; row++) {
            if (isCardRowUsed(row)) {
                lastUsedRow = row;
            }
        }
        // Shows two spare rows past the last used one, within 5 to 31: no used rows gives -1 + 3 =
        // 2, raised to 5; last used row 10 gives 13; row 29 gives 32, capped at 31.
        return Math.max(5, Math.min(31, lastUsedRow + 3));
    }

    /** Read-only views. */
    public List<FccDevice> getDevices() { return Collections.unmodifiableList(devices); }
    public List<FccGroup> getGroups() { return Collections.unmodifiableList(groups); }
    public List<FccCompositeControl> getControls() { return Collections.unmodifiableList(controls); }

    private void markWorkbenchReconcileDirty() {
        workbenchReconcileDirty = true;
    }

    public void renameWorkbenchDevice(UUID deviceId, @Nullable String newLabel) {
        if (deviceId == null) return;
        // A label that sanitizes to nothing usable falls back to "Device"; the record is rebuilt
        // with only the label replaced.
        String resolved = sanitizeWorkbenchLabel(newLabel, "Device");
        boolean changed = false;
        for (int i = 0; i < devices.size(); i++) {
            FccDevice device = devices.get(i);
            if (!device.id().equals(deviceId)) continue;
            devices.set(i, new FccDevice(
                    device.id(),
                    resolved,
                    device.category(),
                    device.primaryPos(),
                    device.secondaryPos(),
                    device.enabled(),
                    device.colorArgb(),
                    device.config()
            ));
            changed = true;
            break;
        }
        // An unknown id leaves everything as is and sends no broadcast.
        if (!changed) return;
        markWorkbenchReconcileDirty();
        setChanged();
        broadcastSnapshot();
    }

    public void cycleWorkbenchDeviceCategory(UUID deviceId) {
        if (deviceId == null) return;
        FccDeviceCategory[] cycle = {
                FccDeviceCategory.REGULAR_PROP,
                FccDeviceCategory.WHEEL_MOUNT,
                FccDeviceCategory.PROP_BEARING,
                FccDeviceCategory.FIN
        };
        boolean changed = false;
        for (int i = 0; i < devices.size(); i++) {
            FccDevice device = devices.get(i);
            if (!device.id().equals(deviceId)) continue;
            // Redstone link devices keep their category and are never cycled.
            if (device.category() == FccDeviceCategory.REDSTONE_LINK) return;
            // A category missing from the cycle is treated as index 0, so it moves to WHEEL_MOUNT;
            // FIN is index 3, and (3 + 1) % 4 = 0 wraps back to REGULAR_PROP.
            int currentIndex = 0;
            for (int index = 0; index < cycle.length; index++) {
                if (cycle[index] == device.category()) {
                    currentIndex = index;
                    break;
                }
            }
            FccDeviceCategory next = cycle[(currentIndex + 1) % cycle.length];
            devices.set(i, device.withCategory(next));
            changed = true;
            break;
        }
        if (!changed) return;
        markWorkbenchReconcileDirty();
        setChanged();
        broadcastSnapshot();
    }

    public void createWorkbenchGroup(@Nullable String input) {
        // At 32 groups the request is refused, but the warning is still broadcast so the client
        // can show it.
        if (groups.size() >= 32) {
            lastWarning = "Group limit reached (32)";
            broadcastSnapshot();
            return;
        }
        // Creation passes null as the group to exclude from the uniqueness check; a new group
        // starts with a fixed colour, no devices, visible and with an empty note.
        String label = uniqueWorkbenchGroupLabel(sanitizeWorkbenchLabel(input, "Group"), null);
        groups.add(new FccGroup(UUID.randomUUID(), label, 0xFFD4AF37, List.of(), false, ""));
        markWorkbenchReconcileDirty();
        setChanged();
        broadcastSnapshot();
    }

    public void renameWorkbenchGroup(UUID groupId, @Nullable String newLabel) {
        if (groupId == null) return;
        // Rename passes this group's own id to the uniqueness check, whereas creation passes null.
        String label = uniqueWorkbenchGroupLabel(sanitizeWorkbenchLabel(newLabel, "Group"), groupId);
        boolean changed = false;
        for (int i = 0; i < groups.size(); i++) {
            FccGroup group = groups.get(i);
            if (!group.id().equals(groupId)) continue;
            // Every field except the label is copied, including zoneKey and systemOwned, so
            // renaming a diagram or payload group keeps its system identity.
            groups.set(i, new FccGroup(group.id(), label, group.colorArgb(), group.deviceIds(), group.hidden(), group.note(), group.zoneKey(), group.systemOwned()));
            changed = true;
            break;
        }
        if (!changed) return;
        markWorkbenchReconcileDirty();
        setChanged();
        broadcastSnapshot();
    }

    public void deleteWorkbenchGroup(UUID groupId) {
        if (groupId == null) return;
        boolean removed = false;
        for (int i = 0; i < groups.size(); i++) {
            FccGroup group = groups.get(i);
            if (!group.id().equals(groupId)) continue;
            // Only empty groups can be deleted; a group that still lists devices makes the call
            // return silently.
            if (!group.deviceIds().isEmpty()) return;
            groups.remove(i);
            removed = true;
            break;
        }
        if (!removed) return;
        markWorkbenchReconcileDirty();
        setChanged();
        broadcastSnapshot();
    }

    public void assignWorkbenchDeviceToGroup(UUID deviceId, UUID groupId) {
        if (deviceId == null || groupId == null) return;
        // The device must exist in the device list before it can join a group.
        boolean deviceFound = devices.stream().anyMatch(device -> device.id().equals(deviceId));
        if (!deviceFound) return;
        boolean changed = false;
        for (int i = 0; i < groups.size(); i++) {
            FccGroup group = groups.get(i);
            if (!group.id().equals(groupId)) continue;
            // Assigning a device already in the group is a no-op, so ids are never duplicated in a
            // group.
            if (group.deviceIds().contains(deviceId)) return;
            List<UUID> nextDeviceIds = new ArrayList<>(group.deviceIds());
            nextDeviceIds.add(deviceId);
            groups.set(i, group.withDeviceIds(nextDeviceIds));
            changed = true;
            break;
        }
        if (!changed) return;
        markWorkbenchReconcileDirty();
        setChanged();
        broadcastSnapshot();
    }

    public void unassignWorkbenchDeviceFromGroup(UUID deviceId, UUID groupId) {
        if (deviceId == null || groupId == null) return;
        boolean changed = false;
        for (int i = 0; i < groups.size(); i++) {
            FccGroup group = groups.get(i);
            if (!group.id().equals(groupId)) continue;
            // A device not in the group ends the call without saving or broadcasting.
            if (!group.deviceIds().contains(deviceId)) return;
            List<UUID> nextDeviceIds = new ArrayList<>(group.deviceIds());
            nextDeviceIds.remove(deviceId);
            groups.set(i, group.withDeviceIds(nextDeviceIds));
            changed = true;
            break;
        }
        if (!changed) return;
        markWorkbenchReconcileDirty();
        setChanged();
        broadcastSnapshot();
    }

    public void assignWorkbenchPayloadLink(UUID deviceId, @Nullable String zoneLabel) {
        if (deviceId == null) return;
        FccDevice device = findDevice(deviceId);
        if (device == null || device.category() != FccDeviceCategory.REDSTONE_LINK) return;
        String normalized = normalizeDiagramToken(zoneLabel);
        // The normalized label picks the link kind; when it names both kinds, as in "bay door
        // release", the drop request wins because bayLink needs no drop words.
        boolean toBayRequest = normalized.contains("bay") || normalized.contains("door");
        boolean toDropRequest = normalized.contains("drop") || normalized.contains("release");
        if (!(toBayRequest || toDropRequest)) return;
        boolean bayLink = toBayRequest && !toDropRequest;
        UUID targetGroupId = ensurePayloadLinkGroup(deviceId, bayLink);
        int controlId = bayLink ? ensureBayOpenControl() : ensureBombDropControl();
        // Always ensure the bomb safety control exists alongside the link
        ensureBombSafetyControl();
        ensureBinaryRedstoneRoute(controlId, targetGroupId, bayLink ? FccOutputType.TOGGLE_STATE : FccOutputType.PULSE_EVENT);
        markWorkbenchReconcileDirty();
        setChanged();
        broadcastSnapshot();
    }

    /**
     * Finds the first group matching the payload kind, or adds a new system-owned group. The
     * target group is rewritten to hold only this device, with fixed label, colour, note and zone
     * key. The device is then removed from every other group, and any other group matching the
     * same kind is emptied, so the device ends in exactly one payload group.
     */
    private UUID ensurePayloadLinkGroup(UUID deviceId, boolean bayLink) {
        String zoneKey = bayLink ? "PAYLOAD_BAY" : "PAYLOAD_DROP";
        String label = bayLink ? "Bomb Bay Doors" : "Bomb Drop Link";
        String note = bayLink ? "Payload link: bomb bay doors" : "Payload link: bomb drop";
        int color = bayLink ? 0xFF39C8FF : 0xFFFF6B6B;
        UUID targetGroupId = null;
        for (FccGroup group : groups) {
            if (payloadGroupMatches(group, bayLink)) {
                targetGroupId = group.id();
                break;
            }
        }
        if (targetGroupId == null) {
            targetGroupId = UUID.randomUUID();
            groups.add(new FccGroup(targetGroupId, label, color, List.of(deviceId), false, note, zoneKey, true));
        }
        for (int i = 0; i < groups.size(); i++) {
            FccGroup group = groups.get(i);
            if (group.id().equals(targetGroupId)) {
                // A group added just above is rewritten here too, which leaves it unchanged.
                groups.set(i, new FccGroup(group.id(), label, color, List.of(deviceId), false, note, zoneKey, true));
                continue;
            }
            List<UUID> ids = new ArrayList<>(group.deviceIds());
            boolean changed = ids.remove(deviceId);
            // Clears every other group that matches the same payload kind, so two groups never
            // both carry that link.
            if (payloadGroupMatches(group, bayLink) && !ids.isEmpty()) {
                ids.clear();
                changed = true;
            }
            if (changed) {
                groups.set(i, group.withDeviceIds(ids));
            }
        }
        return targetGroupId;
    }

    private static boolean payloadGroupMatches(FccGroup group, boolean bayLink) {
        // An exact zone key match decides first; otherwise label, note and zone key are normalized
        // together and searched for the kind's marker or label pattern.
        if (bayLink && "PAYLOAD_BAY".equalsIgnoreCase(group.zoneKey())) return true;
        if (!bayLink && "PAYLOAD_DROP".equalsIgnoreCase(group.zoneKey())) return true;
        String haystack = normalizeDiagramToken(group.label() + " " + group.note() + " " + group.zoneKey());
        if (bayLink) {
            return haystack.contains("payloadbay") || looksBayOpenLabel(haystack);
        }
        return haystack.contains("payloaddrop") || looksBombDropLabel(haystack);
    }

    public void assignWorkbenchDeviceToDiagramZone(UUID deviceId, @Nullable String zoneLabel) {
        if (deviceId == null) return;
        if (findDevice(deviceId) == null) return;
        DiagramZoneSpec zone = diagramZoneSpec(zoneLabel);
        if (zone == null) return;
        // The mixed-family check comes first; a zone that cannot be assigned records its own
        // conflict reason. Both refusals broadcast so the warning reaches the client.
        if (hasMixedDiagramFamilies()) {
            recordLayoutConflictWarning("Reset the active layout before assigning more diagram zones.");
            broadcastSnapshot();
            return;
        }
        if (!canAssignDiagramZone(zone)) {
            recordLayoutConflictWarning(layoutConflictReasonFor(zone));
            broadcastSnapshot();
            return;
        }
        // A successful assignment clears any earlier conflict warning and resyncs cockpit controls
        // before the change is saved.
        ensureDiagramGroup(zone, List.of(deviceId));
        clearLayoutConflictWarning();
        syncDiagramCockpitControls();
        markWorkbenchReconcileDirty();
        setChanged();
        broadcastSnapshot();
    }

    public void syncWorkbenchDiagramCockpit() {
        // Mixed layouts block syncing and leave a warning; otherwise the warning is cleared and
        // the controls are resynced.
        if (hasMixedDiagramFamilies()) {
            recordLayoutConflictWarning("Mixed Airship and Ground layouts detected. Reset one layout before syncing controls.");
            broadcastSnapshot();
            return;
        }
        clearLayoutConflictWarning();
        syncDiagramCockpitControls();
        markWorkbenchReconcileDirty();
        setChanged();
        broadcastSnapshot();
    }

    public void resetWorkbenchDiagram() {
        // Collects every group that matches a diagram zone or either payload kind; these are the
        // groups the reset removes.
        Set<UUID> removedGroupIds = new LinkedHashSet<>();
        for (FccGroup group : groups) {
            boolean match = false;
            for (DiagramZoneSpec zone : DIAGRAM_ZONE_SPECS) {
                if (diagramGroupMatches(zone, group)) {
                    match = true;
                    break;
                }
            }
            if (match || payloadGroupMatches(group, true) || payloadGroupMatches(group, false)) {
                removedGroupIds.add(group.id());
            }
        }
        // With nothing to remove, the method only returns diagram zone switches to their inputMin
        // and clears the warning, without marking the workbench for reconcile.
        if (removedGroupIds.isEmpty()) {
            clearLayoutConflictWarning();
            for (FccCompositeControl control : controls) {
                if (isDiagramZoneSwitchControl(control)) {
                    controlValues.put(control.id(), control.inputMin());
                }
            }
            setChanged();
            broadcastSnapshot();
            return;
        }
        // Groups go first, so allowedGroupIds holds only survivors and any route still aimed at a
        // removed group is dropped by the second test.
        groups.removeIf(group -> removedGroupIds.contains(group.id()));
        Set<UUID> allowedGroupIds = new LinkedHashSet<>();
        for (FccGroup group : groups) {
            allowedGroupIds.add(group.id());
        }
        for (int i = 0; i < controls.size(); i++) {
            FccCompositeControl control = controls.get(i);
            List<FccControlRoute> newRoutes = new ArrayList<>();
            for (FccControlRoute route : control.routes()) {
                boolean removeRoute = removedGroupIds.contains(route.targetGroupId());
                if (removeRoute && route.systemOwned() && route.routeKind() != FccRouteKind.CUSTOM) {
                    continue;
                }
                if (removeRoute && !allowedGroupIds.contains(route.targetGroupId())) {
                    continue;
                }
                newRoutes.add(route);
            }
            // A control is copied only when it lost routes, which keeps untouched controls as the
            // same instances.
            if (newRoutes.size() != control.routes().size()) {
                controls.set(i, copyControl(control, control.label(), control.widgetType(), newRoutes));
            }
            // Zone switch values return to inputMin whether or not the control's routes changed.
            if (isDiagramZoneSwitchControl(control)) {
                controlValues.put(control.id(), control.inputMin());
            }
        }
        clearLayoutConflictWarning();
        markWorkbenchReconcileDirty();
        setChanged();
        broadcastSnapshot();
    }

    public void createWorkbenchControl(@Nullable String input) {
        // At 32 controls the request is refused and the warning is broadcast instead.
        if (controls.size() >= 32) {
            lastWarning = "Control limit reached (32)";
            broadcastSnapshot();
            return;
        }
        // With no usable input, the label comes from nextCustomControlLabel; the widget type is
        // then chosen from the final label.
        String label = uniqueWorkbenchControlLabel(sanitizeWorkbenchLabel(input, nextCustomControlLabel()), null);
        FccWidgetType widget = defaultWidgetForControlLabel(label);
        UUID controlId = UUID.randomUUID();
        // Buttons and toggles get an input range of 0 to 1 and other widgets -1 to 1; the fourth
        // argument is true only for wheels and dials.
        controls.add(new FccCompositeControl(
                controlId,
                label,
                widget,
                widget == FccWidgetType.WHEEL || widget == FccWidgetType.DIAL,
                widget == FccWidgetType.BUTTON || widget == FccWidgetType.TOGGLE ? 0.0 : -1.0,
                1.0,
                0.0,
                0.08,
                FccCurveType.SOFT,
                widget.name().toLowerCase(Locale.ROOT),
                false,
                List.of()
        ));
        // Each new control starts at value 0.0, which is inside both of the possible ranges.
        controlValues.put(controlId, 0.0);
        markWorkbenchReconcileDirty();
        setChanged();
        broadcastSnapshot();
    }
}
