/*
 * Holds the persistent state of a flight control computer block. This state covers a workbench
 * diagram of devices, groups and composite controls with their live values, per-row redstone
 * pairing and prop/governor calibration, linked sensor positions and pathfinder route data, burner
 * links, flight mode and energy storage. saveAdditional writes all of it to NBT, and
 * loadAdditional reads it back: it clamps ranges, skips bad entries and runs version-gated
 * migrations before it marks derived and workbench state dirty. The full save output also serves
 * as the client sync tag, while incoming data packets apply only the flight mode. Per-row redstone
 * link transmitters are inner objects, and they are torn down both on load and on removal.
 */
package com.alsator.flight.blockentity;

import com.alsator.CreateStats;
import com.alsator.DebugLogging;
import com.alsator.flight.FlightMode;
import com.alsator.flight.NoseAxis;
import com.alsator.flight.workbench.FccCompositeControl;
import com.alsator.flight.workbench.FccDevice;
import com.alsator.flight.workbench.FccDiagramProfile;
import com.alsator.flight.workbench.FccGroup;
import com.alsator.pathfinder.util.PathfinderNbt;
import com.alsator.power.FeConsumer;
import com.alsator.power.FeProfiles;
import com.alsator.power.IFeConsumer;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.ItemStackHandler;

public class FlightControlComputerBE extends BlockEntity implements MenuProvider, IHaveGoggleInformation, IFeConsumer {
    /**
     * Energy handling is delegated to this consumer, configured with the "fcc" profile; its state
     * is saved and loaded inside the same tag as the rest of the entity.
     */
    private final FeConsumer feConsumer = FeConsumer.forBlockEntity(this, FeProfiles.settings("fcc"));

    /**
     * Saved only when non-null; a load whose tag lacks the key resets it to null.
     */
    @Nullable
    private UUID fccUuid;

    private final ItemStackHandler inventory;
    private final ItemStackHandler linkedControllerInventory;
    private final List<FccDevice> devices = new ArrayList<>();
    private final List<FccGroup> groups = new ArrayList<>();
    private final List<FccCompositeControl> controls = new ArrayList<>();
    /**
     * Current value per composite control id; only values whose id belongs to a control in
     * controls are ever written on save.
     */
    private final Map<UUID, Double> controlValues = new LinkedHashMap<>();
    private FccDiagramProfile diagramProfile = FccDiagramProfile.BALLOON_ZEPPELIN;

    /**
     * One flag per pairing row 0..30, persisted as an int bitmask where bit i is row i, so all 31
     * rows fit below the sign bit.
     */
    private final boolean[] redstonePairRows = new boolean[31];

    // Per-row calibration: each row (0..30) maps to one prop and one governor.
    private final boolean[] rowCalibrationValid = new boolean[31];
    /**
     * Meaningful only while rowCalibrationValid is true for the same row; load accepts only finite
     * values whose magnitude is above 1e-6.
     */
    private final double[] rowCalibratedK = new double[31];
    // Signed yaw factor per row, clamped to [-1, 1] on load.
    private final double[] rowYawFactor = new double[31];
    /**
     * Together with rowCalibratedGovernors, a row's calibration is saved only when both positions
     * are set.
     */
    private final BlockPos[] rowCalibratedProps = new BlockPos[31];
    private final BlockPos[] rowCalibratedGovernors = new BlockPos[31];
    /**
     * NaN means no baseline; load restores NaN whenever the key is absent.
     */
    private double battleBaselineMass = Double.NaN;
    /**
     * Zero means unset, and the value is written only when non-zero.
     */
    private long battleBaselineAssemblyFingerprint = 0;

    // Sensors
    @Nullable private BlockPos gimbalPos;
    @Nullable private BlockPos altitudeSensorPos;
    @Nullable private BlockPos velocitySensorPos;
    @Nullable private BlockPos navTablePos;
    // Clamped to [1, 32] on load.
    private float navTableMaxSpeed = 8f;
    /**
     * Clamped to [0.5, 3.0] on load, defaulting to 1.0.
     */
    private float pathfinderLookaheadScale = 1.0f;
    @Nullable private BlockPos pathfinderComputerPos;
    @Nullable private UUID pathfinderComputerId;
    @Nullable private UUID pathfinderRouteId;
    private String pathfinderRouteName = "";
    private String pathfinderRouteStatus = "No Pathfinder linked";
    private boolean pathfinderRouteAccepted;
    private float pathfinderRouteConfidence;
    /**
     * Stored independently of pathfinderGuidanceWaypoints, so this count and the list size can
     * differ.
     */
    private int pathfinderRouteWaypointCount;
    private double pathfinderRouteDistance;
    private int pathfinderRouteHazardFlags;
    private long pathfinderRouteLastSeenTick;
    /**
     * Both guidance lists are capped at 512 entries when written and when read.
     */
    private final List<Vec3> pathfinderGuidanceWaypoints = new ArrayList<>();
    private final List<Float> pathfinderGuidanceSpeeds = new ArrayList<>();
    /**
     * Index into pathfinderGuidanceWaypoints; load clamps it to a valid index, or to 0 when the
     * list is empty.
     */
    private int pathfinderRouteWaypointIndex;
    /**
     * A missing key loads as true, so only an explicit false disables these systems.
     */
    private boolean pathfinderSystemsEnabled = true;

    // Raw burner link tags; at most 5 are kept on load.
    private final List<net.minecraft.nbt.CompoundTag> burnerLinks = new ArrayList<>();
    private NoseAxis noseAxis = NoseAxis.POS_Z;
    private FlightMode mode = FlightMode.OFF;
    /**
     * Free-form parameters for the current mode; copied on both save and load so the live tag and
     * the stored one never share structure.
     */
    private CompoundTag modeParams = new CompoundTag();
    private long assemblyFingerprint = 0L;
    /**
     * Both dirty flags are set at the end of every load, and the workbench flag is also set by the
     * migrations.
     */
    private boolean derivedDirty = true;
    private boolean workbenchReconcileDirty = true;
    /**
     * Clamped to [1, 60] on load, defaulting to 2.
     */
    private int linkedControllerRampIntervalTicks = 2;


    /**
     * Writes format version 13 and diagram metadata version 1, which loadAdditional compares
     * against to pick migrations. Optional values (UUIDs, positions, lists) are omitted rather
     * than written as placeholders, and load maps a missing key back to null or a default.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.saveAdditional(tag, reg);

        // NBT migration plumbing for historical worlds.
        tag.putInt("FccDataVersion", 13);
        tag.putInt("DiagramMetadataVersion", 1);
        tag.putString("DiagramProfile", diagramProfile.name());
        if (fccUuid != null) tag.putUUID("FccUuid", fccUuid);

        tag.put("Inventory", inventory.serializeNBT(reg));
        // Load decodes bit i as row i, so a mask of 5 means rows 0 and 2 are paired.
        tag.putInt("RedstonePairRows", getRedstoneRowMask());
        tag.put("LinkedControllerInventory", linkedControllerInventory.serializeNBT(reg));
        tag.putInt("LinkedControllerRampInterval", linkedControllerRampIntervalTicks);
        if (gimbalPos != null) tag.putLong("Gimbal", gimbalPos.asLong());
        if (altitudeSensorPos != null) tag.putLong("AltSensor", altitudeSensorPos.asLong());
        if (velocitySensorPos != null) tag.putLong("VelSensor", velocitySensorPos.asLong());
        if (navTablePos != null) tag.putLong("NavTable", navTablePos.asLong());
        tag.putFloat("NavTableMaxSpeed", navTableMaxSpeed);
        tag.putFloat("PathfinderLookaheadScale", pathfinderLookaheadScale);
        tag.putBoolean("PathfinderSystemsEnabled", pathfinderSystemsEnabled);
        if (pathfinderComputerPos != null) tag.putLong("PathfinderComputer", pathfinderComputerPos.asLong());
        if (pathfinderComputerId != null) tag.putUUID("PathfinderComputerId", pathfinderComputerId);
        if (pathfinderRouteId != null) tag.putUUID("PathfinderRouteId", pathfinderRouteId);
        // Null route name and status are saved as empty strings.
        tag.putString("PathfinderRouteName", pathfinderRouteName == null ? "" : pathfinderRouteName);
        tag.putString("PathfinderRouteStatus", pathfinderRouteStatus == null ? "" : pathfinderRouteStatus);
        tag.putBoolean("PathfinderRouteAccepted", pathfinderRouteAccepted);
        tag.putFloat("PathfinderRouteConfidence", pathfinderRouteConfidence);
        tag.putInt("PathfinderRouteWaypoints", pathfinderRouteWaypointCount);
        tag.putInt("PathfinderRouteWaypointIndex", pathfinderRouteWaypointIndex);
        tag.putDouble("PathfinderRouteDistance", pathfinderRouteDistance);
        tag.putInt("PathfinderRouteHazards", pathfinderRouteHazardFlags);
        tag.putLong("PathfinderRouteLastSeen", pathfinderRouteLastSeenTick);
        if (!pathfinderGuidanceWaypoints.isEmpty()) {
            // PathfinderNbt is given 512 as the entry limit, the same limit used when reading.
            tag.put("PathfinderGuidanceWaypoints", PathfinderNbt.writeVec3List(pathfinderGuidanceWaypoints, 512));
        }
        if (!pathfinderGuidanceSpeeds.isEmpty()) {
            tag.put("PathfinderGuidanceSpeeds", PathfinderNbt.writeFloatList(pathfinderGuidanceSpeeds, 512));
        }

        if (!burnerLinks.isEmpty()) {
            ListTag list = new ListTag();
            // Tags are added by reference here; load copies each entry instead.
            for (net.minecraft.nbt.CompoundTag t : burnerLinks) list.add(t);
            tag.put("BurnerLinks", list);
        }

        tag.putString("NoseAxis", noseAxis.name());
        tag.putString("Mode", mode.name());
        // Copied so the written tag does not alias the live modeParams.
        if (!modeParams.isEmpty()) tag.put("ModeParams", modeParams.copy());
        tag.putLong("AssemblyFingerprint", assemblyFingerprint);
        if (!devices.isEmpty()) {
            ListTag diagramDevices = new ListTag();
            for (FccDevice device : devices) {
                diagramDevices.add(device.toNbt());
            }
            tag.put("WorkbenchDevices", diagramDevices);
        }
        if (!groups.isEmpty()) {
            ListTag diagramGroups = new ListTag();
            for (FccGroup group : groups) {
                diagramGroups.add(group.toNbt());
            }
            tag.put("WorkbenchGroups", diagramGroups);
        }
        if (!controls.isEmpty()) {
            ListTag diagramControls = new ListTag();
            for (FccCompositeControl control : controls) {
                diagramControls.add(control.toNbt());
            }
            tag.put("WorkbenchControls", diagramControls);

            // Persist the current value of each composite control that has one.
            ListTag controlValuesList = new ListTag();
            for (FccCompositeControl control : controls) {
                // Controls without a stored value are skipped, and the value list is attached only
                // when at least one entry exists.
                if (!controlValues.containsKey(control.id())) continue;
                CompoundTag valueTag = new CompoundTag();
                valueTag.putUUID("Id", control.id());
                valueTag.putDouble("Value", controlValues.get(control.id()));
                controlValuesList.add(valueTag);
            }
            if (!controlValuesList.isEmpty()) {
                tag.put("WorkbenchControlValues", controlValuesList);
            }
        }

        ListTag calibList = new ListTag();
        for (int i = 0; i < 31; i++) {
            // A row is kept only if both positions are known and it has a valid gain or a non-zero
            // yaw factor; a row with positions, invalid K and yaw 0 is dropped.
            if ((!rowCalibrationValid[i] && rowYawFactor[i] == 0) || rowCalibratedProps[i] == null || rowCalibratedGovernors[i] == null) continue;
            CompoundTag n = new CompoundTag();
            n.putInt("Row", i);
            n.putLong("Prop", rowCalibratedProps[i].asLong());
            n.putLong("Governor", rowCalibratedGovernors[i].asLong());
            // CommandK and YawFactor are optional per entry, so load can restore one without the
            // other.
            if (rowCalibrationValid[i]) n.putDouble("CommandK", rowCalibratedK[i]);
            if (rowYawFactor[i] != 0) n.putDouble("YawFactor", rowYawFactor[i]);
            calibList.add(n);
        }
        if (!calibList.isEmpty()) tag.put("Calibration", calibList);

        // Written only when hasBattleBaseline() reports a baseline; otherwise the reload yields
        // NaN.
        if (hasBattleBaseline()) tag.putDouble("BattleBaselineMass", battleBaselineMass);
        if (battleBaselineAssemblyFingerprint != 0) tag.putLong("BattleBaselineAssemblyFingerprint", battleBaselineAssemblyFingerprint);
        feConsumer.save(tag);

    }

    /**
     * Order matters here. The diagram lists are cleared and refilled before the metadata and route
     * migrations run, calibration arrays are cleared before entries are reapplied, and the dirty
     * flags are set last. Most fields are reassigned outright, so a missing key gives the default
     * rather than the previous value.
     */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.loadAdditional(tag, reg);

        // Saves without a version tag count as v1.
        int loadedVersion = tag.contains("FccDataVersion") ? tag.getInt("FccDataVersion") : 1;
        // Parsed with BALLOON_ZEPPELIN passed as the fallback profile.
        diagramProfile = FccDiagramProfile.safeValueOf(tag.getString("DiagramProfile"), FccDiagramProfile.BALLOON_ZEPPELIN);

        fccUuid = tag.hasUUID("FccUuid") ? tag.getUUID("FccUuid") : null;
        feConsumer.load(tag);

        // A missing key reads as 0, leaving every row unpaired; bits above 30 are ignored.
        int redstoneRows = tag.getInt("RedstonePairRows");
        for (int i = 0; i < 31; i++) {
            redstonePairRows[i] = (redstoneRows & (1 << i)) != 0;
        }

        devices.clear();
        groups.clear();
        controls.clear();
        // Link transmitters and receivers are removed before rows and the linked-controller
        // inventory are reloaded, just as setRemoved does on removal.
        removeAllRedstoneTransmitters();
        removeAllLinkedControllerReceivers();
        // A pre-13 save with a Bindings list is only logged; the list is never read, so those
        // bindings are lost.
        if (loadedVersion < 13 && tag.contains("Bindings", Tag.TAG_LIST)) {
            DebugLogging.fccInfo("[FCC@{}] migrating from v{} to v{} - legacy bindings dropped, please re-bind via cards",
                    getBlockPos(), loadedVersion, 13);
        }

        if (tag.contains("Inventory", Tag.TAG_COMPOUND)) {
            var copy = tag.getCompound("Inventory").copy();
            // Overwriting Size on a copy makes the handler resize to exactly 62 slots whatever
            // size was saved, without mutating the source tag. Smaller saves gain empty slots, and
            // items in slots past 61 are not restored.
            copy.putInt("Size", 62);
            inventory.deserializeNBT(reg, copy);
        } else {
            // With no saved inventory, every slot is emptied so no items from the earlier state
            // remain.
            for (int i = 0; i < inventory.getSlots(); i++) inventory.setStackInSlot(i, ItemStack.EMPTY);
        }

        if (tag.contains("LinkedControllerInventory", Tag.TAG_COMPOUND)) {
            var linkedCopy = tag.getCompound("LinkedControllerInventory").copy();
            // Same forced resize, here to 16 slots.
            linkedCopy.putInt("Size", 16);
            linkedControllerInventory.deserializeNBT(reg, linkedCopy);
        } else {
            for (int i = 0; i < linkedControllerInventory.getSlots(); i++) {
                linkedControllerInventory.setStackInSlot(i, ItemStack.EMPTY);
            }
        }
        // For example, a saved 0 becomes 1 and a saved 90 becomes 60.
        linkedControllerRampIntervalTicks = Math.max(1,
                Math.min(60,
                        tag.contains("LinkedControllerRampInterval") ? tag.getInt("LinkedControllerRampInterval")
                                : 2));
        pathfinderSystemsEnabled = !tag.contains("PathfinderSystemsEnabled") || tag.getBoolean("PathfinderSystemsEnabled");

        if (tag.contains("WorkbenchDevices", Tag.TAG_LIST)) {
            ListTag list = tag.getList("WorkbenchDevices", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                // Entries for which fromNbt returns null are skipped instead of failing the whole
                // load.
                FccDevice device = FccDevice.fromNbt(list.getCompound(i));
                if (device != null) devices.add(device);
            }
        }
        if (tag.contains("WorkbenchGroups", Tag.TAG_LIST)) {
            ListTag list = tag.getList("WorkbenchGroups", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                FccGroup group = FccGroup.fromNbt(list.getCompound(i));
                if (group != null) groups.add(group);
            }
        }
        if (tag.contains("WorkbenchControls", Tag.TAG_LIST)) {
            ListTag list = tag.getList("WorkbenchControls", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                FccCompositeControl control = FccCompositeControl.fromNbt(list.getCompound(i));
                if (control != null) controls.add(control);
            }
        }
        // Called only after controls has been rebuilt; saved values are keyed by control id.
        loadWorkbenchControlValues(tag);

        // A missing metadata version counts as 0, so saves predating the key are migrated.
        int diagramMetadataVersion = tag.contains("DiagramMetadataVersion")
                ? tag.getInt("DiagramMetadataVersion") : 0;
        if (diagramMetadataVersion < 1) {
            boolean changed = migrateLegacyDiagramMetadata();
            if (changed) {
                DebugLogging.fccInfo("[FCC@{}] migrated legacy diagram metadata to v{}",
                        getBlockPos(), 1);
            }
            // Reconciliation and setChanged run even when the migration changed nothing, so the
            // entity is resaved with metadata version 1 and the migration does not run again.
            workbenchReconcileDirty = true;
            setChanged();
        }
        // Checked only for saves below v12; reconciliation and resave happen only when the
        // migration reports a change.
        if (loadedVersion < 12 && migrateVehicleWheelRouteInversionDefaults()) {
            DebugLogging.fccInfo("[FCC@{}] migrated Otomobil wheel RPM routes to inverted defaults", getBlockPos());
            workbenchReconcileDirty = true;
            setChanged();
        }

        gimbalPos = tag.contains("Gimbal") ? BlockPos.of(tag.getLong("Gimbal")) : null;
        altitudeSensorPos = tag.contains("AltSensor") ? BlockPos.of(tag.getLong("AltSensor")) : null;
        velocitySensorPos = tag.contains("VelSensor") ? BlockPos.of(tag.getLong("VelSensor")) : null;
        navTablePos = tag.contains("NavTable") ? BlockPos.of(tag.getLong("NavTable")) : null;
        navTableMaxSpeed = tag.contains("NavTableMaxSpeed")
                ? Math.max(1f, Math.min(32f, tag.getFloat("NavTableMaxSpeed"))) : 8f;
        // For example, a saved 0.2 becomes 0.5 and a saved 5.0 becomes 3.0.
        pathfinderLookaheadScale = tag.contains("PathfinderLookaheadScale")
                ? Math.max(0.5f, Math.min(3.0f, tag.getFloat("PathfinderLookaheadScale"))) : 1.0f;
        pathfinderComputerPos = tag.contains("PathfinderComputer") ? BlockPos.of(tag.getLong("PathfinderComputer")) : null;
        pathfinderComputerId = tag.hasUUID("PathfinderComputerId") ? tag.getUUID("PathfinderComputerId") : null;
        pathfinderRouteId = tag.hasUUID("PathfinderRouteId") ? tag.getUUID("PathfinderRouteId") : null;
        pathfinderRouteName = tag.contains("PathfinderRouteName", Tag.TAG_STRING) ? tag.getString("PathfinderRouteName") : "";
        pathfinderRouteStatus = tag.contains("PathfinderRouteStatus", Tag.TAG_STRING) ? tag.getString("PathfinderRouteStatus") : "No Pathfinder linked";
        pathfinderRouteAccepted = tag.getBoolean("PathfinderRouteAccepted");
        pathfinderRouteConfidence = tag.getFloat("PathfinderRouteConfidence");
        pathfinderRouteWaypointCount = tag.getInt("PathfinderRouteWaypoints");
        // Negative values become 0 here, and the index is clamped again once the waypoint list has
        // been read.
        pathfinderRouteWaypointIndex = Math.max(0, tag.getInt("PathfinderRouteWaypointIndex"));
        pathfinderRouteDistance = tag.getDouble("PathfinderRouteDistance");
        pathfinderRouteHazardFlags = tag.getInt("PathfinderRouteHazards");
        pathfinderRouteLastSeenTick = tag.getLong("PathfinderRouteLastSeen");
        pathfinderGuidanceWaypoints.clear();
        pathfinderGuidanceWaypoints.addAll(PathfinderNbt.readVec3List(tag, "PathfinderGuidanceWaypoints", 512));
        pathfinderGuidanceSpeeds.clear();
        pathfinderGuidanceSpeeds.addAll(PathfinderNbt.readFloatList(tag, "PathfinderGuidanceSpeeds", 512));
        if (pathfinderGuidanceWaypoints.isEmpty()) {
            pathfinderRouteWaypointIndex = 0;
        } else {
            // For example, index 7 with 5 waypoints becomes 4.
            pathfinderRouteWaypointIndex = Math.max(0, Math.min(pathfinderRouteWaypointIndex, pathfinderGuidanceWaypoints.size() - 1));
        }

        burnerLinks.clear();
        // Calibration is cleared first, so rows absent from the tag end up uncalibrated, and so do
        // all rows of a pre-v3 save.
        clearCalibrationRows();
        battleBaselineMass = tag.contains("BattleBaselineMass") ? tag.getDouble("BattleBaselineMass") : Double.NaN;
        battleBaselineAssemblyFingerprint = tag.contains("BattleBaselineAssemblyFingerprint") ? tag.getLong("BattleBaselineAssemblyFingerprint") : 0L;

        if (tag.contains("BurnerLinks", Tag.TAG_LIST)) {
            ListTag list = tag.getList("BurnerLinks", Tag.TAG_COMPOUND);
            int max = 5;
            // With 8 saved links, the first 5 are copied in order and the rest are discarded.
            for (int i = 0; i < list.size() && burnerLinks.size() < max; i++) {
                burnerLinks.add(list.getCompound(i).copy());
            }
        }
        // Saves before v3 drop their calibration: the sign convention of
        // CommandK changed, so those rows need recalibrating.
        if (loadedVersion < 3) {
            if (tag.contains("Calibration", Tag.TAG_LIST)) {
                CreateStats.LOGGER.warn(
                        "[FCC@{}] dropping stale CommandK from save v{} (<3): sign convention changed, recalibration required",
                        getBlockPos(), loadedVersion);
            }
        } else if (tag.contains("Calibration", Tag.TAG_LIST)) {
            ListTag list = tag.getList("Calibration", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag n = list.getCompound(i);
                int row = n.getInt("Row");
                // Entries with a row outside 0..30, or without both positions, are skipped and
                // leave that row untouched.
                if (row < 0 || row >= 31 || !n.contains("Prop") || !n.contains("Governor")) continue;
                rowCalibratedProps[row] = BlockPos.of(n.getLong("Prop"));
                rowCalibratedGovernors[row] = BlockPos.of(n.getLong("Governor"));
                if (n.contains("CommandK")) {
                    double stored = n.getDouble("CommandK");
                    // A non-finite gain, or one within 1e-6 of zero such as 0.0000005, leaves the
                    // row invalid even though its positions are restored.
                    if (Double.isFinite(stored) && Math.abs(stored) > 1e-6) {
                        rowCalibrationValid[row] = true;
                        rowCalibratedK[row] = stored;
                    }
                }
                if (n.contains("YawFactor")) {
                    double stored = n.getDouble("YawFactor");
                    // For example, 1.7 becomes 1.0, and NaN or infinity becomes 0.
                    rowYawFactor[row] = Double.isFinite(stored) ? Math.max(-1.0, Math.min(1.0, stored)) : 0.0;
                }
            }
        }

        noseAxis = NoseAxis.safeValueOf(tag.getString("NoseAxis"), NoseAxis.POS_Z);
        // Parsed with OFF as the fallback, then passed through sanitizeForCurrentBuild.
        mode = FlightMode.sanitizeForCurrentBuild(
                FlightMode.safeValueOf(tag.getString("Mode"), FlightMode.OFF));
        modeParams = tag.contains("ModeParams", Tag.TAG_COMPOUND)
                ? tag.getCompound("ModeParams").copy() : new CompoundTag();
        // A missing fingerprint reads as 0.
        assemblyFingerprint = tag.getLong("AssemblyFingerprint");
        // Set last so that any state derived from the freshly loaded data is rebuilt.
        derivedDirty = true;
        workbenchReconcileDirty = true;
    }

    @Override
    public void setRemoved() {
        // Link registrations are dropped before the entity is marked removed; transmitters also
        // report not alive once isRemoved() is true.
        removeAllRedstoneTransmitters();
        removeAllLinkedControllerReceivers();
        super.setRemoved();
    }

    /**
     * The update tag carries everything saveAdditional writes, so initial chunk sync sends the
     * full state.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider reg) { CompoundTag u = super.getUpdateTag(reg); saveAdditional(u, reg); return u; }
    @Override public Packet<ClientGamePacketListener> getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
    /**
     * Replaces the default packet handling so a block-entity data packet changes only mode on the
     * client. A null tag, or one without Mode, leaves the client state untouched.
     */
    @Override
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket pkt, HolderLookup.Provider reg) {
        CompoundTag t = pkt.getTag();
        if (t != null && t.contains("Mode")) {
            mode = FlightMode.sanitizeForCurrentBuild(
                    FlightMode.safeValueOf(t.getString("Mode"), FlightMode.OFF));
        }
    }

    /**
     * Send-only redstone link endpoint for one pairing row. It never listens and discards received
     * strength, and it reports this block's position and its fixed frequency pair.
     */
    private final class FccRedstoneTransmitter implements IRedstoneLinkable {
        private final int row;
        private final Couple<RedstoneLinkNetworkHandler.Frequency> key;
        private int transmittedStrength;
        /**
         * Cleared by markDead and never set back, so a dead transmitter stays not alive.
         */
        private boolean alive = true;

        private FccRedstoneTransmitter(int row, Couple<RedstoneLinkNetworkHandler.Frequency> key) {
            this.row = row;
            this.key = key;
        }

        private int row() { return row; }
        private boolean matches(Couple<RedstoneLinkNetworkHandler.Frequency> candidate) { return key.equals(candidate); }
        /**
         * Returns true only when the clamped strength differs from the current one, letting
         * callers skip redundant network updates.
         */
        private boolean setTransmittedStrength(int strength) {
            int clamped = clampSignal(strength);
            if (transmittedStrength == clamped) return false;
            transmittedStrength = clamped;
            return true;
        }

        private void markDead() { alive = false; }

        @Override public int getTransmittedStrength() { return transmittedStrength; }
        @Override public void setReceivedStrength(int power) {}
        @Override public boolean isListening() { return false; }
        @Override public boolean isAlive() {
            // Alive only on the server, while not marked dead and not removed, with a level
            // present and this row's redstone pair complete; failing any one of these makes it not
            // alive.
            return alive && !isRemoved() && level != null && !level.isClientSide && isRedstonePairComplete(row);
        }
        @Override public Couple<RedstoneLinkNetworkHandler.Frequency> getNetworkKey() { return key; }
        @Override public BlockPos getLocation() { return getBlockPos(); }
    }

}
