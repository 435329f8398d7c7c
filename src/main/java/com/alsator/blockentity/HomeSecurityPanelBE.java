/*
 * Runs a grid-powered security panel that speaks for one household. On each server tick it joins
 * its wire network, spends one unit from a 200-unit buffer to stay awake, and rescans the circuit
 * every 40 awake ticks. The scan is folded together with the scans of the household's other loaded
 * panels and the household's remembered enrollments into one device list. Nearly all policy
 * (roster, mode, password, per-device settings, log, lockdown, hazards) is read from and written
 * to the resolved household, while the panel persists only its buffer, power-management state,
 * hand links, bores and household id. Editing methods check the actor's role, change the
 * household, log the change, and then make loaded devices and sibling panels pick it up; clients
 * receive only a small summary carried in the update tag.
 */
package com.alsator.blockentity;

import com.alsator.block.HomeSecurityPanelBlock;
import com.alsator.network.OpenSecurityPanelPacket;
import com.alsator.network.SecurityRelayActionPacket;
import com.alsator.network.SecuritySyncPacket;
import com.alsator.network.TunerStationsPacket;
import com.alsator.power.BoreLinks;
import com.alsator.power.FeGoggle;
import com.alsator.power.FeGridMember;
import com.alsator.power.FeLock;
import com.alsator.power.FeManagedLoad;
import com.alsator.power.FeManagedState;
import com.alsator.power.FePriority;
import com.alsator.power.FeWireNetwork;
import com.alsator.power.FixtureLinker;
import com.alsator.power.SecurityDevice;
import com.alsator.security.Clearance;
import com.alsator.security.CoilDevice;
import com.alsator.security.GovernedDevice;
import com.alsator.security.HazardWatch;
import com.alsator.security.LockerCode;
import com.alsator.security.PanelAccess;
import com.alsator.security.Presence;
import com.alsator.security.RelayDevice;
import com.alsator.security.SecurityDevices;
import com.alsator.security.SecurityEndpoint;
import com.alsator.security.SecurityEnrollment;
import com.alsator.security.SecurityHousehold;
import com.alsator.security.SecurityHouseholds;
import com.alsator.security.SecurityIdentity;
import com.alsator.security.SecurityKinds;
import com.alsator.security.SecurityLog;
import com.alsator.security.SecurityMode;
import com.alsator.security.SecurityRole;
import com.alsator.security.SecurityRoster;
import com.alsator.security.SecuritySegment;
import com.alsator.security.SensorKind;
import com.alsator.security.relay.RelayConfig;
import com.alsator.security.relay.RelayContact;
import com.alsator.security.relay.RelayRules;
import com.alsator.security.relay.RelaySubscription;
import com.alsator.stormcoil.CoilRules;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * A home security panel. It draws a little power from its circuit, scans the circuit for
 * security devices and speaks for one household: the roster, the mode, the password, the
 * per-device settings and the log all live on the household, keyed by identity, while the
 * panel keeps its own power buffer, its hand-made links and its bores.
 */
public class HomeSecurityPanelBE extends BlockEntity
        implements FeGridMember, FeManagedLoad, FixtureLinker, BoreLinks.Socket, IHaveGoggleInformation {

    /** Sensing power, drawn every tick the panel is awake. */
    public static final int DRAIN = 1;

    /** Size of the panel's own energy buffer. */
    private static final int BUFFER = 200;

    /**
     * Buffer contents, kept between 0 and BUFFER: receiveEnergy caps additions at the free room,
     * and tick subtracts DRAIN only when at least DRAIN is stored.
     */
    private int energy;
    /**
     * Wire network this panel was adopted into. It is null until FeWireNetwork.buildFrom runs from
     * tick, and invalidateNetwork sets it back to null so a later tick builds it again.
     */
    @Nullable private FeWireNetwork network;
    /**
     * Power-management state. saveAdditional writes only its priority and lock ordinals; the shed,
     * suppressed and forced-off flags read by tick are not saved by this class.
     */
    private final FeManagedState managed = new FeManagedState();
    /**
     * What the grid is told this load asks for: 0 while forced off, otherwise DRAIN, even on ticks
     * when the panel is suppressed or out of energy.
     */
    private int ratedDraw;
    /**
     * What was actually consumed on the last tick, DRAIN or 0. It is shown in the goggle tooltip
     * and sent to clients as "Draw".
     */
    private int measuredDraw;
    /**
     * Awake ticks since the last scan. Starting at RESCAN_TICKS means the first awake tick raises
     * it to 41 and scans at once; markScanDue, invalidateNetwork and loadAdditional reset it to
     * the same value for the same effect.
     */
    private int sinceScan = RESCAN_TICKS;
    /**
     * Bore positions kept for BoreLinks.Socket; addBore stores them immutable and saveAdditional
     * writes them under "Bores".
     */
    private final List<BlockPos> bores = new ArrayList<>(1);
    /** The devices this panel claims by hand. */
    private final List<BlockPos> manual = new ArrayList<>();
    /** Which household it signs for; null until a legacy panel has been resolved into one. */
    @Nullable private UUID householdId;
    /** A legacy panel's saved tag, held until it is loaded into a fresh household. */
    @Nullable private CompoundTag legacy;

    /** Cached household, checked against the id on every lookup. */
    @Nullable private transient SecurityHousehold resolved;

    /** A join waiting on the other household's password. In memory only. */
    @Nullable private transient PendingJoin pendingJoin;

    /** A mode change waiting on the password. In memory only. */
    @Nullable private transient PendingModeChange pendingMode;

    /** How long a pending join or mode change stays answerable, in ticks. */
    private static final long JOIN_WINDOW = 20L * 60L;

    /**
     * Join request held until the player types the other household's password: into is the target
     * household, by is the requesting player, and expires is an absolute game tick, the request
     * time plus JOIN_WINDOW (1200 ticks).
     */
    private record PendingJoin(UUID into, UUID by, long expires) {
    }

    /**
     * Same shape for a mode change that crosses a sealing mode: the target mode, the owner who
     * asked, and the absolute game tick at which the answer stops counting.
     */
    private record PendingModeChange(SecurityMode target, UUID by, long expires) {
    }

    /** Receive-only view of the panel's buffer. */
    private final IEnergyStorage energyView = new IEnergyStorage() {
        // Accepts only up to the free room. With 190 stored and 64 offered, room is 10 and 10 is
        // taken. A full buffer or a non-positive offer returns 0 without marking the entity
        // changed, and a simulated call reports the amount without adding it.
        @Override
        public int receiveEnergy(int amount, boolean simulate) {
            int room = BUFFER - energy;
            int take = Math.min(amount, room);
            if (take <= 0) {
                return 0;
            }
            if (!simulate) {
                energy += take;
                setChanged();
            }
            return take;
        }

        // Extraction is refused outright, so the buffer is only ever spent by the DRAIN in tick.
        @Override
        public int extractEnergy(int amount, boolean simulate) {
            return 0;
        }

        @Override
        public int getEnergyStored() {
            return energy;
        }

        @Override
        public int getMaxEnergyStored() {
            return BUFFER;
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            return true;
        }
    };

    /** Ticks between circuit scans. */
    private static final int RESCAN_TICKS = 40;

    /** Upper bound of any proximity reach. */
    public static final int MAX_PROXIMITY = 8;

    public static int drawPerTick() {
        return DRAIN;
    }

    /**
     * Every new panel starts as a CRITICAL load; loadAdditional replaces this only when the saved
     * tag holds a "Tier" entry.
     */
    public HomeSecurityPanelBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        managed.setPriority(FePriority.CRITICAL);
    }

    /**
     * Hands out the same receive-only view that attachedStorage gives the grid.
     */
    public IEnergyStorage energyHandle() {
        return energyView;
    }

    /* ───────────────────────── the household it signs for ───────────────────────── */

    /** The household it signs for, resolved. Null on the client or while no household store exists. */
    @Nullable
    public SecurityHousehold household() {
        // The client never resolves a household, so every household-backed query below falls back
        // to its default there unless it reads one of the synced shown fields.
        if (level == null || level.isClientSide()) {
            return null;
        }
        return ensureHousehold();
    }

    /** The id it signs for as stored, without resolving. */
    @Nullable
    public UUID householdId() {
        return householdId;
    }

    @Nullable
    private SecurityHousehold ensureHousehold() {
        // The cache is reused only while it still matches the stored id and the household has not
        // been dropped. After moveTo changes householdId, the next call resolves again from the
        // store.
        if (resolved != null && !resolved.dropped() && householdId != null && householdId.equals(resolved.id())) {
            return resolved;
        }
        SecurityHouseholds households = SecurityHouseholds.of(level);
        if (households == null) {
            return null;
        }
        SecurityHousehold found;
        if (householdId != null) {
            // A stored id the store does not know is handed to adopt instead of being replaced by
            // a fresh id, and the panel registers itself with the household each time it resolves.
            found = households.find(householdId);
            if (found == null) {
                found = households.adopt(householdId);
            }
            found.addPanel(spot(worldPosition));
        } else {
            // With no id yet, a fresh household is created and filled from the legacy tag when the
            // panel was loaded from one. Clearing legacy means the old data is loaded into only
            // this household, and setChanged makes the new id reach disk.
            found = households.create();
            if (legacy != null) {
                found.loadLegacyPanel(legacy, dimension());
                legacy = null;
            }
            householdId = found.id();
            found.addPanel(spot(worldPosition));
            setChanged();
        }
        resolved = found;
        return found;
    }

    private String dimension() {
        return SecurityIdentity.dimensionOf(level);
    }

    /** The anchor behind a device at {@code pos}; what per-device settings are keyed by. */
    private SecurityEndpoint key(BlockPos pos) {
        // Differs from spot. key resolves to a device's anchor, where required level, proximity
        // override, shutter state and enrollments are filed. spot is the exact block, used for
        // panels, sensor flags and radius, repellers and coils.
        return SecurityIdentity.anchorOf(level, pos);
    }

    /** A device exactly where it stands. */
    private SecurityEndpoint spot(BlockPos pos) {
        return SecurityIdentity.at(level, pos);
    }

    /** Whether an endpoint belongs to this panel's dimension (legacy endpoints always do). */
    private boolean inThisWorld(SecurityEndpoint endpoint) {
        return endpoint.isLegacy() || endpoint.inDimension(dimension());
    }

    /** Scan the circuit again on the next powered tick. */
    public void markScanDue() {
        // Forcing the counter to RESCAN_TICKS makes the next awake tick scan. pushToDevices uses
        // this to make sibling panels pick up a change, and an unpowered panel keeps the request
        // until it wakes.
        sinceScan = RESCAN_TICKS;
    }

    /**
     * Runs in a fixed order: network upkeep and solving, the power check and draw, the periodic
     * scan, the end-of-release push, household advance, and finally refresh. Because refresh comes
     * last, the face and client sync reflect everything updated above it.
     */
    public void tick() {
        if (level == null || level.isClientSide()) {
            return;
        }
        // While the network is missing or dirty, bores are pruned first. If prune reports true,
        // the rest of this tick is skipped and the network stays unbuilt until a later tick.
        if (network == null || network.isDirty()) {
            if (BoreLinks.prune(level, this)) {
                return;
            }
            FeWireNetwork.buildFrom(this);
        }
        if (network != null) {
            network.solveOnce(level);
        }
        // Without a PDU managing the circuit nothing may keep this load shed.
        if (network == null || !network.isPduManaged(level.getGameTime())) {
            // Clearing shed here means a shed state set by a managing PDU lapses as soon as no PDU
            // manages the circuit at the current game time.
            setManagedShed(false);
        }

        boolean suppressed = managed.isSuppressed();
        ratedDraw = managed.isForcedOff() ? 0 : DRAIN;
        // The panel is awake only when it is not suppressed and holds at least DRAIN (1). With 0
        // stored it goes dark, reports measuredDraw 0 and stops scanning until energy arrives
        // through receiveEnergy.
        boolean awake = !suppressed && energy >= DRAIN;
        if (awake) {
            energy -= DRAIN;
            measuredDraw = DRAIN;
            setChanged();
        } else {
            measuredDraw = 0;
        }

        // Only awake ticks count toward a scan, so an unpowered panel never rescans. After 40
        // awake ticks the counter resets and rebuild runs.
        if (awake && ++sinceScan >= RESCAN_TICKS) {
            sinceScan = 0;
            rebuild();
        }

        // When a fire release ends, the devices go back to following the household.
        boolean releasedNow = released();
        if (wasReleased && !releasedNow) {
            pushToDevices();
        }
        wasReleased = releasedNow;

        // advance is called with the game time on every server tick of every loaded panel of the
        // household, awake or not.
        SecurityHousehold household = household();
        if (household != null) {
            household.advance(level.getGameTime());
        }
        refresh(awake);
    }

    /** Scans the circuit now and settles the household's records against what was found. */
    public void rebuild() {
        // The household must resolve first, so on the client or without a store nothing is
        // scanned. Hand links are cleaned before the scan that uses them, observe needs the fresh
        // scan, and the union must exist before anchors and pruning because both read it.
        SecurityHousehold household = household();
        if (level == null || level.isClientSide() || household == null) {
            return;
        }
        // Hand links whose block is no longer a device are dropped.
        manual.removeIf(p -> level.isLoaded(p) && !SecurityDevices.isDevice(level.getBlockEntity(p)));
        // The scan receives the current network and the hand-link list. devices keeps only this
        // panel's findings, which sibling panels read through devices().
        devices = SecuritySegment.scan(level, worldPosition, network, manual, household);
        observe(household, level.getGameTime());
        union = foldUnion(household);
        // Policy anchors of every known device, including offline entries added by addAbsent.
        // Settings filed at one of these positions are kept even when no device block is found
        // there right now.
        Set<Long> anchors = new HashSet<>();
        for (SecuritySegment.Device device : unionDevices()) {
            anchors.add(SecuritySegment.policyAnchor(level, device.pos()).asLong());
        }
        // Settings for loaded positions that hold no device any more are pruned.
        Predicate<Long> dead = p -> {
            BlockPos pos = BlockPos.of(p);
            return level.isLoaded(pos) && !anchors.contains(p) && !SecurityDevices.isDevice(level.getBlockEntity(pos));
        };
        // A setting is pruned only at a loaded position that is neither a known anchor nor a
        // device block. Entries in unloaded chunks are left alone.
        household.prune(dimension(), dead);
        // Every hand-linked device that is loaded and governable is offered this panel's position
        // on each rebuild.
        for (BlockPos placed : manual) {
            if (level.isLoaded(placed) && level.getBlockEntity(placed) instanceof GovernedDevice device) {
                device.offerPanel(worldPosition);
            }
        }
        household.settleLegacy();
        // An entrance that is no longer a door is cleared.
        SecurityEndpoint entrance = household.entrance();
        // The entrance is cleared only when its block is loaded in this dimension, is not a known
        // anchor, and now holds a device of another class. An empty block or an unloaded chunk
        // leaves it set.
        if (entrance != null && inThisWorld(entrance) && level.isLoaded(BlockPos.of(entrance.pos()))
                && !anchors.contains(entrance.pos())) {
            SecurityDevice seen = SecurityDevices.of(level.getBlockEntity(BlockPos.of(entrance.pos())));
            if (seen != null && seen.deviceClass() != SecurityDevice.DeviceClass.DOOR) {
                household.clearEntrance();
            }
        }
        setChanged();
    }

    /* ───────────────────────── what the world sees ───────────────────────── */

    private void refresh(boolean awake) {
        // The awake flag is stored even when there is no level, because isAwake and powered read
        // it.
        this.awake = awake;
        if (level == null) {
            return;
        }
        BlockState state = getBlockState();
        if (!(state.getBlock() instanceof HomeSecurityPanelBlock)) {
            return;
        }
        HomeSecurityPanelBlock.Face face;
        // Face priority: no power beats everything, then lockdown, fire release, hazard, any fault
        // or an empty device list shows ALERT, else LIVE. The block state is rewritten only when
        // the face actually changes.
        if (!awake) {
            face = HomeSecurityPanelBlock.Face.DARK;
        } else if (lockedDown() || released() || hazard() || hasFault() || unionDevices().isEmpty()) {
            face = HomeSecurityPanelBlock.Face.ALERT;
        } else {
            face = HomeSecurityPanelBlock.Face.LIVE;
        }
        if (state.getValue(HomeSecurityPanelBlock.FACE) != face) {
            level.setBlock(worldPosition, state.setValue(HomeSecurityPanelBlock.FACE, face), 3);
        }
        // Sync to clients only when something shown has changed.
        int shown = unionDevices().size();
        // Face and device count are packed into one number: a face with ordinal 2 and 12 devices
        // gives 2012. Counts above 999 are capped so the count never spills into the face part.
        int grain = face.ordinal() * 1000 + Math.min(999, shown);
        int faults = faultCount();
        boolean sealing = released();
        boolean warned = hazard();
        // Only a change in the packed number, fault count, device count, release flag or hazard
        // flag triggers sendBlockUpdated, so a steady state sends no updates.
        if (grain != syncedBand || faults != shownFaults || shownDevices != shown
                || sealing != shownReleased || warned != shownHazard) {
            syncedBand = grain;
            shownFaults = faults;
            shownDevices = shown;
            shownReleased = sealing;
            shownHazard = warned;
            level.sendBlockUpdated(worldPosition, state, getBlockState(), 2);
        }
    }

    /**
     * Previous tick's released() result, used by tick to detect the end of a fire release.
     */
    private boolean wasReleased;
    /** Set when the chunk unloads, so removal does not drop the panel from its household. */
    private transient boolean unloading;
    /**
     * Server-side result of the last tick's power check; on the client handleUpdateTag overwrites
     * it from "Awake".
     */
    private boolean awake;
    /**
     * Last values sent to clients. On the client the same fields hold what was received, which is
     * why several queries return them when the level is client side.
     */
    private int shownDevices;
    private int shownFaults;
    /**
     * Starts at -1, which no face and count can produce, so the first refresh always sends an
     * update.
     */
    private int syncedBand = -1;

    /** This panel's own scan. */
    private List<SecuritySegment.Device> devices = List.of();

    /** This panel's scan plus what the household's other loaded panels found and what it remembers. */
    private List<SecuritySegment.Device> union = List.of();

    /**
     * Client copy of the mode from the update tag; server-side queries never read it.
     */
    private SecurityMode shownMode = SecurityMode.HOME;

    public boolean isAwake() {
        return awake;
    }

    /**
     * This panel's own scan only; foldUnion on sibling panels reads it to build their unions.
     */
    public List<SecuritySegment.Device> devices() {
        return devices;
    }

    /** What the screen shows: the synced scan on the client, the union on the server. */
    public List<SecuritySegment.Device> unionDevices() {
        // The union is built only on the server; on the client this returns the devices list
        // instead.
        return level != null && level.isClientSide() ? devices : union;
    }

    /**
     * Builds the union keyed by Device.key(). This panel's own entries go in first and win,
     * sibling panels add only keys not yet present, and addAbsent then fills in enrolled devices
     * that no scan reported. The result is an immutable copy.
     */
    private List<SecuritySegment.Device> foldUnion(SecurityHousehold household) {
        if (household == null || level == null) {
            return devices;
        }
        Map<Long, SecuritySegment.Device> merged = new LinkedHashMap<>();
        for (SecuritySegment.Device own : devices) merged.put(own.key(), own);
        List<SecurityEndpoint> discard = new ArrayList<>();
        SecurityEndpoint self = spot(worldPosition);
        // Siblings are visited only in this dimension and only while loaded; an unloaded panel
        // contributes nothing and stays on the household's list.
        for (SecurityEndpoint id : household.panels()) {
            if (id.equals(self) || !inThisWorld(id)) continue;
            BlockPos pos = BlockPos.of(id.pos());
            if (!level.isLoaded(pos)) continue;
            // A loaded position that is no longer a panel of this household is collected here and
            // removed after the loop, so household.panels() is not changed while it is being
            // iterated.
            if (level.getBlockEntity(pos) instanceof HomeSecurityPanelBE other
                    && household.id().equals(other.householdId())) {
                for (SecuritySegment.Device d : other.devices()) merged.putIfAbsent(d.key(), d);
            } else {
                // Loaded and no longer a panel of this household.
                discard.add(id);
            }
        }
        for (SecurityEndpoint id : discard) household.removePanel(id);
        addAbsent(household, merged);
        return List.copyOf(merged.values());
    }

    /** Adds enrolled devices in this dimension that no scan reported, shown as offline. */
    private void addAbsent(SecurityHousehold household, Map<Long, SecuritySegment.Device> merged) {
        // Coverage is counted by policy anchor plus its paired twin, so a device reported at
        // either half keeps both halves out of the offline fill.
        Set<Long> covered = new HashSet<>();
        for (SecuritySegment.Device present : merged.values()) {
            BlockPos anchor = SecuritySegment.policyAnchor(level, present.pos());
            covered.add(anchor.asLong());
            BlockPos twin = SecuritySegment.pairedWith(level, anchor);
            if (twin != null) covered.add(twin.asLong());
        }
        String world = dimension();
        // Each uncovered enrollment in this dimension becomes an OFFLINE entry with reading -1,
        // the household's stored name or a default from kindName, its class from classOf, and a
        // bearing from this panel. putIfAbsent keeps any scanned entry already under that key.
        for (var member : household.enrollments().entrySet()) {
            SecurityEndpoint id = member.getKey();
            if (!id.inDimension(world) || covered.contains(id.pos())) continue;
            BlockPos pos = BlockPos.of(id.pos());
            String kind = member.getValue().kind();
            merged.putIfAbsent(id.pos(), new SecuritySegment.Device(pos,
                    household.nameOf(id, kindName(kind)), classOf(kind),
                    SecurityDevice.DeviceState.OFFLINE, -1f, household.requiredLevel(id),
                    SecuritySegment.bearing(worldPosition, pos), false, household.hasName(id), 1));
        }
    }

    /** Records what this panel's own scan saw against the household's enrollments. */
    private void observe(SecurityHousehold household, long now) {
        // standing collects every endpoint seen present in this scan, anchors and paired leaves
        // alike, so the second loop can tell which enrollments went unseen.
        Set<SecurityEndpoint> standing = new HashSet<>();
        for (SecuritySegment.Device device : devices) {
            BlockEntity be = level.getBlockEntity(device.pos());
            SecurityDevice sd = SecurityDevices.of(be);
            if (sd == null) continue;
            // Per-device records are filed under the anchor, not under the exact scanned block.
            SecurityEndpoint id = key(device.pos());
            String kind = kindOf(device.deviceClass(), be);
            // Only devices whose governingHousehold is this household are enrolled, and a coil
            // gets seeded rules on that filing. Devices governed by nobody or by another household
            // are still sighted if they were enrolled before.
            if (household.id().equals(sd.governingHousehold())) {
                household.enroll(id, kind, now);
                seedCoil(household, id, be);
            }
            if (!household.isEnrolled(id)) continue;
            // A BREACHED state counts as a trip. A fault is an OFFLINE device, an unpowered sensor
            // or repeller, or an unpowered or damaged coil.
            boolean trip = device.state() == SecurityDevice.DeviceState.BREACHED;
            boolean fault = blindSensor(device) || silentRepeller(device) || coilFault(device)
                    || device.state() == SecurityDevice.DeviceState.OFFLINE;
            standing.add(id);
            household.sight(id, kind, Presence.PRESENT, trip, fault, now);
            // The paired leaf is sighted along with its anchor.
            BlockPos placed = BlockPos.of(id.pos());
            // When the anchor has a distinct twin, the twin is enrolled as a leaf of the anchor
            // and sighted with the same trip and fault flags.
            BlockPos twin = SecuritySegment.pairedWith(level, placed);
            if (twin != null && !twin.equals(placed)) {
                SecurityEndpoint partnerId = spot(twin);
                household.enrollLeaf(partnerId, id, kind, now);
                standing.add(partnerId);
                household.sight(partnerId, kind, Presence.PRESENT, trip, fault, now);
            }
        }
        String world = dimension();
        for (var member : household.enrollments().entrySet()) {
            SecurityEndpoint id = member.getKey();
            // Enrollments from other dimensions, those seen in this scan, and those already marked
            // missing are skipped.
            if (!id.inDimension(world) || standing.contains(id) || member.getValue().missing()) continue;
            BlockPos pos = BlockPos.of(id.pos());
            // Loaded and nothing there: the device is gone.
            if (level.isLoaded(pos) && !SecuritySegment.devicePresent(level, pos)) {
                // A FAULT line saying the device is gone is logged only when markMissing returns
                // true.
                if (household.markMissing(id, now)) {
                    String name = household.nameOf(id, kindName(member.getValue().kind()));
                    household.log().add(now, "panel", name, "gone from its place", SecurityLog.Verdict.FAULT);
                }
                continue;
            }
            // An unseen entry the household still counts as present keeps that state. Otherwise it
            // becomes UNLOADED when its chunk is not loaded, or UNREACHED when the block is loaded
            // and holds a device this scan did not reach.
            if (household.presence(id, now) == Presence.PRESENT) continue;
            if (!level.isLoaded(pos)) {
                household.sight(id, member.getValue().kind(), Presence.UNLOADED, false, false, now);
                continue;
            }
            household.sight(id, member.getValue().kind(), Presence.UNREACHED, false, false, now);
        }
    }

    /** A coil filed for the first time takes the rules of the mode it is set to. */
    private void seedCoil(SecurityHousehold household, SecurityEndpoint id, @Nullable BlockEntity be) {
        // Only coils without rules are seeded, so rules later set from the panel are not
        // overwritten by the coil's current mode.
        if (!(be instanceof CoilDevice coil) || household.hasCoilRules(id)) return;
        household.setCoilRules(id, CoilRules.Grid.ofMode(coil.coilReading().targets()));
    }

    /**
     * Maps a device class to the kind string stored on enrollments. A security sensor block entity
     * supplies its own sensor kind, and any other sensor-class device is filed as "sensor:motion".
     */
    static String kindOf(SecurityDevice.DeviceClass deviceClass, @Nullable BlockEntity be) {
        return switch (deviceClass) {
            case DOOR -> "door";
            case SENSOR -> be instanceof SecuritySensorBE s ? SecurityKinds.sensor(s.kind()) : "sensor:motion";
            case LOCKER -> "locker";
            case SHUTTER -> "shutter";
            case REPELLER -> "repeller";
            case RELAY -> "relay";
            case COIL -> "coil";
        };
    }

    /** Inverse of {@link #kindOf}. */
    static SecurityDevice.DeviceClass classOf(String kind) {
        // Sensor kinds are tested first. Any unrecognised kind, including "door", falls through to
        // DOOR, so every class survives kindOf followed by classOf.
        if (SecurityKinds.isSensor(kind)) return SecurityDevice.DeviceClass.SENSOR;
        return switch (kind) {
            case "locker" -> SecurityDevice.DeviceClass.LOCKER;
            case "shutter" -> SecurityDevice.DeviceClass.SHUTTER;
            case "repeller" -> SecurityDevice.DeviceClass.REPELLER;
            case "relay" -> SecurityDevice.DeviceClass.RELAY;
            case "coil" -> SecurityDevice.DeviceClass.COIL;
            default -> SecurityDevice.DeviceClass.DOOR;
        };
    }

    /**
     * Default display names, used when a device has no stored name; unknown kinds show as "Door".
     */
    static String kindName(String kind) {
        return switch (kind) {
            case "sensor:motion" -> "Motion Sensor";
            case "sensor:tamper" -> "Tamper Sensor";
            case "sensor:fire" -> "Fire Sensor";
            case "sensor:water" -> "Water Sensor";
            case "locker" -> "Security Locker";
            case "shutter" -> "Blast Shutter";
            case "repeller" -> "Mob Repeller";
            case "relay" -> "Security Relay";
            case "coil" -> "Storm Coil";
            default -> "Door";
        };
    }

    /* ───────────────────────── queries ───────────────────────── */

    /** How many of the household's panels are in another dimension or unloaded. */
    public int sleepingPanels() {
        // Counts the household's listed panels that stand in another dimension or in an unloaded
        // chunk. Returns 0 without a household.
        SecurityHousehold household = household();
        if (household == null) {
            return 0;
        }
        int walled = 0;
        for (SecurityEndpoint id : household.panels()) {
            if (inThisWorld(id) && level.isLoaded(BlockPos.of(id.pos()))) continue;
            walled++;
        }
        return walled;
    }

    public int panelCount() {
        SecurityHousehold household = household();
        // Never below 1, so a panel whose household lists no panels, or that has no household
        // resolved, still counts itself.
        return household == null ? 1 : Math.max(1, household.panels().size());
    }

    public SecurityRoster roster() {
        SecurityHousehold household = household();
        // roster returns the household's roster object, while rosterSnapshot returns what
        // rosterCopy gives. Both fall back to a new empty roster with no household.
        return household == null ? new SecurityRoster() : household.roster();
    }

    public SecurityRoster rosterSnapshot() {
        SecurityHousehold household = household();
        return household == null ? new SecurityRoster() : household.rosterCopy();
    }

    public SecurityLog log() {
        SecurityHousehold household = household();
        // With no household a new empty log is returned, so entries added to it are discarded.
        return household == null ? new SecurityLog() : household.log();
    }

    public boolean failSecure() {
        SecurityHousehold household = household();
        // Defaults when no household resolves: fail secure, reach 3, HOME mode. The setters below
        // all refuse in that case.
        return household == null || household.failSecure();
    }

    public int proximity() {
        SecurityHousehold household = household();
        return household == null ? 3 : household.proximity();
    }

    public SecurityMode mode() {
        // The client reads the synced shownMode instead of resolving a household.
        if (level != null && level.isClientSide()) return shownMode;
        SecurityHousehold household = household();
        return household == null ? SecurityMode.HOME : household.mode();
    }

    public boolean houseSealed() {
        return mode().sealsHouse();
    }

    public boolean lockedDown() {
        // The client reads shownLockdown from the update tag.
        if (level != null && level.isClientSide()) return shownLockdown;
        SecurityHousehold household = household();
        return household != null && household.lockdown();
    }

    private boolean shownLockdown;

    public long lockdownAt() {
        SecurityHousehold household = household();
        return household == null ? 0L : household.lockdownAt();
    }

    public String lockdownCause() {
        SecurityHousehold household = household();
        return household == null ? "" : household.lockdownCause();
    }

    private boolean shownReleased;

    private boolean shownHazard;

    /**
     * On the server, release and hazard are evaluated against the current game time; the client
     * reads the synced flags.
     */
    public boolean released() {
        if (level == null) return false;
        if (level.isClientSide()) return shownReleased;
        SecurityHousehold household = household();
        return household != null && household.released(level.getGameTime());
    }

    public boolean hazard() {
        if (level == null) return false;
        if (level.isClientSide()) return shownHazard;
        SecurityHousehold household = household();
        return household != null && household.hazard(level.getGameTime());
    }

    public String hazardCause() {
        SecurityHousehold household = household();
        return household == null || level == null ? "" : household.hazardCause(level.getGameTime());
    }

    public boolean isEntrance(BlockPos pos) {
        SecurityHousehold household = household();
        return household != null && level != null && household.isEntrance(key(pos));
    }

    @Nullable
    public BlockPos entrance() {
        SecurityHousehold household = household();
        SecurityEndpoint endpoint = household == null ? null : household.entrance();
        // An entrance filed in another dimension is reported as none; legacy endpoints still count
        // as local.
        if (endpoint == null || !inThisWorld(endpoint)) return null;
        return BlockPos.of(endpoint.pos());
    }

    /** Whether a sensor's trip counts. Non-armable families always count. */
    public boolean sensorArmed(SensorKind kind, BlockPos pos) {
        // A non-armable family always counts. An armable one counts only when the household's mode
        // arms intrusion for this sensor's flag, and with no household an armable trip is refused.
        if (!kind.family().armable()) return true;
        SecurityHousehold household = household();
        return household != null && household.mode().armsIntrusion(household.sensorFlag(spot(pos)));
    }

    public boolean sensorFlag(BlockPos pos) {
        SecurityHousehold household = household();
        // The flag defaults to true when no household resolves, but a null position always yields
        // false.
        return pos != null && (household == null || household.sensorFlag(spot(pos)));
    }

    public boolean shutterCommanded(BlockPos pos) {
        SecurityHousehold household = household();
        // Shutter, dusk and lock queries default to false without a household or position. The on
        // and redstone queries for repellers and coils below default to true.
        return pos != null && household != null && household.shutterSealed(key(pos));
    }

    public boolean shutterDusk(BlockPos pos) {
        SecurityHousehold household = household();
        return pos != null && household != null && household.shutterDusk(key(pos));
    }

    public boolean repellerOn(BlockPos pos) {
        SecurityHousehold household = household();
        return pos == null || household == null || household.repellerOn(spot(pos));
    }

    public boolean repellerLocked(BlockPos pos) {
        SecurityHousehold household = household();
        return pos != null && household != null && household.repellerLocked(spot(pos));
    }

    public boolean repellerHearsRedstone(BlockPos pos) {
        SecurityHousehold household = household();
        return pos == null || household == null || household.repellerHearsRedstone(spot(pos));
    }

    public boolean coilOn(BlockPos pos) {
        SecurityHousehold household = household();
        return pos == null || household == null || household.coilOn(spot(pos));
    }

    public boolean coilLocked(BlockPos pos) {
        SecurityHousehold household = household();
        return pos != null && household != null && household.coilLocked(spot(pos));
    }

    public boolean coilHearsRedstone(BlockPos pos) {
        SecurityHousehold household = household();
        return pos == null || household == null || household.coilHearsRedstone(spot(pos));
    }

    @Nullable
    public CoilRules.Grid coilRules(BlockPos pos) {
        SecurityHousehold household = household();
        // Null means no grid is stored; setCoilRule then seeds one from the coil's mode.
        return pos == null || household == null ? null : household.coilRules(spot(pos));
    }

    public CoilRules.HouseState houseState() {
        // Combines mode and lockdown into the HouseState that setCoilRule uses to pick a cell of a
        // coil's grid.
        return CoilRules.HouseState.of(mode(), lockedDown());
    }

    public int sensorRadius(BlockPos pos, SensorKind kind) {
        SecurityHousehold household = household();
        // Without a household the sensor kind's default radius is clamped. With one, the
        // household's stored radius for this exact block is used, with the same default passed in
        // as its fallback.
        return household == null || pos == null ? SensorKind.clampRadius(kind.defaultRadius())
                : household.sensorRadius(spot(pos), kind.defaultRadius());
    }

    public int requiredLevel(BlockPos pos) {
        SecurityHousehold household = household();
        // Required clearance is read from the anchor; with no household it is 1.
        return household == null ? 1 : household.requiredLevel(key(pos));
    }

    /** A door's reach: its own override, or the household's when it has none. */
    public int proximity(BlockPos pos) {
        SecurityHousehold household = household();
        if (household == null || pos == null) {
            return proximity();
        }
        int reach = household.proximityOverride(key(pos));
        // A negative override means the door follows the household's reach. Otherwise it is
        // clamped to 0..MAX_PROXIMITY, so a stored 12 reads as 8.
        return reach < 0 ? household.proximity() : clampReach(reach);
    }

    /** -1 = follow the household. */
    public int proximityOverride(BlockPos pos) {
        SecurityHousehold household = household();
        // Returns -1 rather than the household reach, so callers can tell "follows the house"
        // apart from an explicit value.
        if (household == null || pos == null) return -1;
        int reach = household.proximityOverride(key(pos));
        return reach < 0 ? -1 : clampReach(reach);
    }

    /**
     * Clamps to 0..8: for example -3 becomes 0 and 20 becomes 8.
     */
    public static int clampReach(int reach) {
        return Math.max(0, Math.min(MAX_PROXIMITY, reach));
    }

    public boolean hasFault() {
        // The client answers from the synced fault count; the server recounts from the union.
        if (level != null && level.isClientSide()) return shownFaults > 0;
        return faultCount() > 0;
    }

    /**
     * Each union entry is counted once, even when it meets several fault tests.
     */
    private int faultCount() {
        int n = 0;
        for (SecuritySegment.Device device : unionDevices()) {
            if (device.state().isFault() || blindSensor(device) || silentRepeller(device)
                    || coilFault(device)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Besides state().isFault(), UNPOWERED counts as a fault for sensors, repellers and coils, and
     * DAMAGED counts for coils.
     */
    private boolean blindSensor(SecuritySegment.Device d) {
        return d.deviceClass() == SecurityDevice.DeviceClass.SENSOR
                && d.state() == SecurityDevice.DeviceState.UNPOWERED;
    }

    private boolean silentRepeller(SecuritySegment.Device d) {
        return d.deviceClass() == SecurityDevice.DeviceClass.REPELLER
                && d.state() == SecurityDevice.DeviceState.UNPOWERED;
    }

    private boolean coilFault(SecuritySegment.Device d) {
        return d.deviceClass() == SecurityDevice.DeviceClass.COIL
                && (d.state() == SecurityDevice.DeviceState.UNPOWERED
                || d.state() == SecurityDevice.DeviceState.DAMAGED);
    }

    public int shownDeviceCount() {
        // The client reads the synced count; the server counts the union, offline entries
        // included.
        return level != null && level.isClientSide() ? shownDevices : unionDevices().size();
    }

    /** How many known devices are of one class. */
    public int countOf(SecurityDevice.DeviceClass type) {
        // Counts by exact class over the union, offline entries included.
        int n = 0;
        for (SecuritySegment.Device d : unionDevices()) {
            if (d.deviceClass() == type) n++;
        }
        return n;
    }

    /* ───────────────────────── claiming ───────────────────────── */

    public Component houseName() {
        // An empty house name shows the unnamed text; otherwise the name is passed as the argument
        // of the house translation.
        SecurityHousehold household = household();
        String name = household == null ? "" : household.house();
        return name.isEmpty()
                ? Component.translatable("gui.create_stats.security.house_unnamed")
                : Component.translatable("gui.create_stats.security.house", name);
    }

    public String houseRaw() {
        SecurityHousehold household = household();
        return household == null ? "" : household.house();
    }

    public boolean hasHouseName() {
        SecurityHousehold household = household();
        return household != null && !household.house().isEmpty();
    }

    /** Names an unnamed house after the player and makes them owner if it has none. */
    public void claim(Player player) {
        SecurityHousehold household = household();
        if (player == null || household == null) {
            return;
        }
        // Naming and ownership are independent: a named house without an owner still gets one.
        // Only setting the owner is logged.
        if (household.house().isEmpty()) {
            household.setHouse(player.getGameProfile().getName());
        }
        if (household.roster().owner() == null) {
            household.roster().setOwner(player.getUUID(), player.getGameProfile().getName());
            household.log().add(level.getGameTime(), player.getGameProfile().getName(),
                    "panel", "claimed the household", SecurityLog.Verdict.CHANGED);
        }
        setChanged();
    }

    public boolean isClaimed() {
        SecurityHousehold household = household();
        return household != null && household.roster().owner() != null;
    }

    public boolean isOwnedBy(UUID id) {
        SecurityHousehold household = household();
        return household != null && household.roster().isOwner(id);
    }

    /* ───────────────────────── opening and the password ───────────────────────── */

    public void openFor(ServerPlayer player) {
        // Refuses while unpowered. Any pending join or mode prompt by this player is dropped, so
        // reopening the panel never answers an old question with the next password typed.
        SecurityHousehold household = household();
        if (household == null || player == null || level == null) return;
        if (!powered()) {
            player.displayClientMessage(Component.translatable("message.create_stats.security.panel_unpowered"), true);
            return;
        }
        forgetPendingJoin(player.getUUID());
        forgetPendingMode(player.getUUID());
        long now = level.getGameTime();
        // PanelAccess.demand weighs whether a password exists, whether it is always asked, whether
        // the player is owner, and their clearance. OPEN admits at once; anything else sends the
        // password prompt with the house name.
        var entry = PanelAccess.demand(household.hasPassword(), household.alwaysAsk(),
                household.roster().isOwner(player.getUUID()), household.roster().levelOf(player.getUUID()));
        if (entry == PanelAccess.Entry.OPEN) {
            admit(player, household, now);
            return;
        }
        PacketDistributor.sendToPlayer(player, OpenSecurityPanelPacket.ask(worldPosition, household.house()));
    }

    private void admit(ServerPlayer player, SecurityHousehold household, long now) {
        // Records the admission on the household at this game time, then opens the screen and
        // sends this player the full sync packet.
        household.admit(player.getUUID(), now);
        PacketDistributor.sendToPlayer(player, OpenSecurityPanelPacket.open(worldPosition));
        PacketDistributor.sendToPlayer(player, SecuritySyncPacket.of(this, player));
    }

    /** A typed password answers a pending mode change first, then a pending join, then the panel itself. */
    public void offerPassword(ServerPlayer player, String password) {
        // A dark panel closes the client's prompt instead of checking the password.
        SecurityHousehold household = household();
        if (household == null || player == null || level == null) return;
        if (!powered()) {
            PacketDistributor.sendToPlayer(player, OpenSecurityPanelPacket.shut(worldPosition));
            return;
        }
        long now = level.getGameTime();
        // Precedence: a live mode change by this player consumes the password first, then a live
        // join, and only then is it tried as the panel's own password. Each pending getter clears
        // stale requests on the way.
        var sealing = pendingModeChangeFor(player, now);
        if (sealing != null) {
            answerModeChange(player, sealing, password, now);
            return;
        }
        SecurityHousehold joining = pendingJoinFor(player, now);
        if (joining != null) {
            answerJoin(player, joining, password, now);
            return;
        }
        // OPENED admits the player. TAMPER goes through tripped as a tamper sensor at the panel's
        // own position, so it follows the same arming, logging and lockdown rules. Every result
        // that does not open sends a verdict.
        LockerCode.Result result = household.offerPassword(password, now);
        if (result == LockerCode.Result.OPENED) {
            admit(player, household, now);
            return;
        }
        if (result == LockerCode.Result.TAMPER) {
            tripped(worldPosition, SensorKind.TAMPER, player.getGameProfile().getName() + " failed the panel code");
        }
        // The lockout is in ticks and rounded up to whole seconds: 21 ticks gives (21 + 19) / 20 =
        // 2, 20 gives 1, and 0 gives 0. The last argument tells the prompt which question failed;
        // 0 is the panel's own password.
        var verdict = OpenSecurityPanelPacket.verdict(worldPosition, result,
                (household.passwordLockout(now) + 19) / 20, household.house(), 0);
        PacketDistributor.sendToPlayer(player, verdict);
    }

    /* ───────────────────────── joining another household ───────────────────────── */

    /** The household a pending join by this player still targets, or null once it is void. */
    @Nullable
    private SecurityHousehold pendingJoinFor(ServerPlayer player, long now) {
        // Only one join can be pending per panel. It belongs to one player and is ignored, not
        // cleared, when anyone else answers.
        PendingJoin join = pendingJoin;
        if (join == null) return null;
        if (!join.by().equals(player.getUUID())) return null;
        // Expiry is inclusive: when now equals expires, the request is already void and is
        // cleared.
        if (now >= join.expires()) {
            pendingJoin = null;
            return null;
        }
        SecurityHouseholds houses = SecurityHouseholds.of(level);
        SecurityHousehold ours = household();
        SecurityHousehold theirs = houses == null ? null : houses.find(join.into());
        // Cleared when the store, either household or the target has vanished, or when the target
        // has become this panel's own household.
        if (houses == null || ours == null || theirs == null || theirs.id().equals(ours.id())) {
            pendingJoin = null;
            return null;
        }
        // The player's rights are checked again when the answer arrives.
        if (!roleOf(player).mayEditPanel() || !theirs.roster().roleOf(player.getUUID()).mayEditPanel()) {
            pendingJoin = null;
            return null;
        }
        // A target that no longer has a password also clears the request, as does an actor who can
        // no longer edit panels in both households.
        if (!theirs.hasPassword()) {
            pendingJoin = null;
            return null;
        }
        return theirs;
    }

    /**
     * Clears the request only when this player made it.
     */
    private void forgetPendingJoin(UUID who) {
        PendingJoin join = pendingJoin;
        if (join != null && join.by().equals(who)) pendingJoin = null;
    }

    private void answerJoin(ServerPlayer player, SecurityHousehold theirs, String password, long now) {
        // The password is checked against the target household, so its lockout applies. A tamper
        // result is logged there as DENIED, without raising an alarm in either household.
        LockerCode.Result result = theirs.offerPassword(password, now);
        if (result == LockerCode.Result.OPENED) {
            SecurityHouseholds houses = SecurityHouseholds.of(level);
            SecurityHousehold ours = household();
            // If the store or this panel's household has disappeared meanwhile, nothing is
            // committed and no reply is sent.
            if (houses != null && ours != null) {
                commitJoin(houses, ours, theirs, player);
                PacketDistributor.sendToPlayer(player, OpenSecurityPanelPacket.open(worldPosition));
                PacketDistributor.sendToPlayer(player, SecuritySyncPacket.of(this, player));
            }
            return;
        }
        if (result == LockerCode.Result.TAMPER) {
            theirs.log().add(now, player.getGameProfile().getName(), "panel", "failed the code joining a panel to this household", SecurityLog.Verdict.DENIED);
        }
        // Verdict kind 1 marks a failed join prompt and carries the target household's name and
        // lockout.
        var verdict = OpenSecurityPanelPacket.verdict(worldPosition, result,
                (theirs.passwordLockout(now) + 19) / 20, theirs.house(), 1);
        PacketDistributor.sendToPlayer(player, verdict);
    }

    /**
     * Power here means the last tick found the panel awake.
     */
    public boolean powered() {
        return awake;
    }

    /** Whether the player may use the open panel right now. */
    public boolean admits(ServerPlayer player) {
        // Returns true when no household resolves, and false when a household exists but the
        // player or level is missing.
        SecurityHousehold household = household();
        if (household == null || player == null || level == null) return household == null;
        if (!powered()) return false;
        // Players who need no password pass outright; everyone else must hold an admission the
        // household still counts at the current game time.
        if (PanelAccess.demand(household.hasPassword(), household.alwaysAsk(),
                household.roster().isOwner(player.getUUID()), household.roster().levelOf(player.getUUID()))
                == PanelAccess.Entry.OPEN) {
            return true;
        }
        return household.admitted(player.getUUID(), level.getGameTime());
    }

    public void refreshAdmission(ServerPlayer player) {
        SecurityHousehold household = household();
        if (household == null || player == null || level == null) return;
        household.refreshAdmission(player.getUUID(), level.getGameTime());
    }

    /** A blank password clears it, which a sealing mode forbids. */
    public boolean setPassword(String password, Player actor) {
        SecurityHousehold household = household();
        if (household == null || !roleOf(actor).mayEditPanel()) return false;
        // A non-blank password goes to the household, which may refuse it. A null or blank one
        // clears the password, except in a sealing mode, where the actor gets a message and
        // nothing changes. Only successful changes are logged.
        if (password != null && !password.isBlank()) {
            if (!household.setPassword(password)) return false;
            note(actor, "panel", "password set", SecurityLog.Verdict.CHANGED);
        } else {
            if (household.mode().sealsHouse()) {
                if (actor != null) {
                    actor.displayClientMessage(Component.translatable("message.create_stats.security.seal_password_locked"), true);
                }
                return false;
            }
            household.clearPassword();
            note(actor, "panel", "password cleared", SecurityLog.Verdict.CHANGED);
        }
        setChanged();
        return true;
    }

    /**
     * Editors only. The flag feeds PanelAccess.demand, and the log line states the resulting rule.
     */
    public boolean setAlwaysAsk(boolean value, Player actor) {
        SecurityHousehold household = household();
        if (household == null || !roleOf(actor).mayEditPanel()) return false;
        household.setAlwaysAsk(value);
        note(actor, "panel", value ? "always asks for the password" : "password asked by clearance",
                SecurityLog.Verdict.CHANGED);
        setChanged();
        return true;
    }

    public boolean hasPassword() {
        SecurityHousehold household = household();
        return household != null && household.hasPassword();
    }

    public boolean alwaysAsk() {
        SecurityHousehold household = household();
        return household != null && household.alwaysAsk();
    }

    /**
     * Moves this panel to another household. If that household has a password the player is
     * asked for it first and the join happens when it is answered.
     */
    public boolean joinHousehold(UUID target, Player actor) {
        // Returns true only when the panel moves right away; a password prompt returns false and
        // the move happens later in answerJoin. The actor must be able to edit panels in both
        // households.
        if (level == null || level.isClientSide() || target == null) return false;
        SecurityHouseholds houses = SecurityHouseholds.of(level);
        SecurityHousehold ours = household();
        if (houses == null || ours == null || target.equals(ours.id())) return false;
        if (!roleOf(actor).mayEditPanel()) return false;
        SecurityHousehold theirs = houses.find(target);
        if (theirs == null || actor == null || !theirs.roster().roleOf(actor.getUUID()).mayEditPanel()) return false;
        if (PanelAccess.demandOnJoin(theirs.hasPassword()) == PanelAccess.Entry.PASSWORD) {
            if (actor instanceof ServerPlayer player) {
                // A new request replaces any earlier one on this panel, whoever made it, and stays
                // answerable for JOIN_WINDOW ticks. An actor who is not a server player gets no
                // prompt and nothing is stored.
                pendingJoin = new PendingJoin(theirs.id(), player.getUUID(), level.getGameTime() + JOIN_WINDOW);
                PacketDistributor.sendToPlayer(player, OpenSecurityPanelPacket.askToJoin(worldPosition, theirs.house()));
            }
            return false;
        }
        commitJoin(houses, ours, theirs, actor);
        return true;
    }

    /**
     * The panel moves first; then the join is logged in the target, the player is admitted there
     * and loses admission in the old household, and the pending request is dropped.
     */
    private void commitJoin(SecurityHouseholds houses, SecurityHousehold ours, SecurityHousehold theirs, Player player) {
        moveTo(houses, ours, theirs);
        theirs.log().add(level.getGameTime(), player.getGameProfile().getName(), "panel",
                "a panel joined this household", SecurityLog.Verdict.CHANGED);
        theirs.admit(player.getUUID(), level.getGameTime());
        ours.forgetAdmission(player.getUUID());
        forgetPendingJoin(player.getUUID());
    }

    /**
     * The old household is left before the id changes, so the cached household resolves again on
     * the next lookup. The old one is dropped only when it has no panels and nothing else. rebuild
     * then rescans under the new household, and pushToDevices makes loaded devices re-read it.
     */
    private void moveTo(SecurityHouseholds houses, SecurityHousehold ours, SecurityHousehold theirs) {
        ours.removePanel(spot(worldPosition));
        householdId = theirs.id();
        theirs.addPanel(spot(worldPosition));
        // The old household is dropped once it has neither panels nor anything else.
        if (ours.panels().isEmpty() && ours.isEmpty()) houses.drop(ours.id());
        setChanged();
        rebuild();
        pushToDevices();
    }

    /**
     * The households this player may join from here: those of other panels on the circuit,
     * the player's own households without panels and, for operators, removable ones. Empty
     * households met on the way are dropped.
     */
    public List<SecurityHousehold> joinable(Player player) {
        // Returns an empty list on the client or without a player. A player who is neither an
        // editor here nor an operator (permission level 2) gets nothing.
        List<SecurityHousehold> offered = new ArrayList<>();
        if (level == null || level.isClientSide() || player == null) return offered;
        boolean editor = roleOf(player).mayEditPanel();
        boolean operator = player.hasPermissions(2);
        if (!editor && !operator) return offered;
        SecurityHouseholds houses = SecurityHouseholds.of(level);
        SecurityHousehold ours = household();
        if (houses == null) return offered;
        // seen holds household ids already offered or excluded; it starts with this panel's own
        // household, so that one is never offered.
        Set<UUID> seen = new HashSet<>();
        if (ours != null) seen.add(ours.id());
        // Editors are offered the households of other loaded panels reached by this panel's
        // network, but only those where their own role may edit panels.
        if (editor && network != null) {
            for (Long node : network.reachedPositions()) {
                BlockPos pos = BlockPos.of(node);
                if (level.isLoaded(pos) && !pos.equals(worldPosition)
                        && level.getBlockEntity(pos) instanceof HomeSecurityPanelBE other
                        && other.householdId() != null && seen.add(other.householdId())) {
                    SecurityHousehold theirs = houses.find(other.householdId());
                    if (theirs != null && theirs.roster().roleOf(player.getUUID()).mayEditPanel()) {
                        offered.add(theirs);
                    }
                }
            }
        }
        // Owned households are offered only when they have no panels left; an empty one is
        // collected for dropping instead.
        List<UUID> empty = new ArrayList<>();
        for (SecurityHousehold owned : editor ? houses.ownedBy(player.getUUID()) : List.<SecurityHousehold>of()) {
            if (!seen.add(owned.id()) || !owned.panels().isEmpty()) continue;
            if (owned.panels().isEmpty() && owned.isEmpty()) {
                empty.add(owned.id());
                continue;
            }
            offered.add(owned);
        }
        // Operators are also offered removable households not seen yet, and empty ones are
        // collected for dropping.
        if (operator) {
            for (SecurityHousehold removable : houses.removableBy(player.getUUID(), true)) {
                if (!seen.add(removable.id())) continue;
                if (removable.isEmpty()) {
                    empty.add(removable.id());
                    continue;
                }
                offered.add(removable);
            }
        }
        // Dropping waits until both loops are done.
        for (UUID id : empty) houses.drop(id);
        return offered;
    }

    public boolean removeHousehold(UUID target, ServerPlayer player) {
        if (level == null || level.isClientSide() || target == null || player == null) return false;
        SecurityHouseholds houses = SecurityHouseholds.of(level);
        // removeOrphan decides whether this player may remove the household, given the level-2
        // permission check as the operator flag. A pending join that targets the removed household
        // is then voided.
        if (houses == null || !houses.removeOrphan(target, player.getUUID(), player.hasPermissions(2))) return false;
        PendingJoin join = pendingJoin;
        if (join != null && target.equals(join.into())) pendingJoin = null;
        return true;
    }

    public boolean configured() {
        SecurityHousehold household = household();
        return household != null && household.configured();
    }

    /**
     * Works only once: it refuses after the household is configured.
     */
    public boolean finishSetup(Player actor) {
        SecurityHousehold household = household();
        if (household == null || household.configured() || !roleOf(actor).mayEditPanel()) return false;
        household.setConfigured(true);
        note(actor, "panel", "set up", SecurityLog.Verdict.CHANGED);
        setChanged();
        return true;
    }

    /**
     * Defaults to MEMBER for a null player or when no household resolves.
     */
    public SecurityRole roleOf(Player player) {
        SecurityHousehold household = household();
        return player == null || household == null ? SecurityRole.MEMBER
                : household.roster().roleOf(player.getUUID());
    }

    /* ───────────────────────── editing ───────────────────────── */

    public boolean setRequiredLevel(BlockPos pos, int value, Player actor) {
        SecurityHousehold household = household();
        // Device edits require the position to be in the current union list and the actor to hold
        // device-editing rights.
        if (household == null || !onRoster(pos) || !roleOf(actor).mayEditDevices()) return false;
        int clamped = Clearance.clamp(value);
        // Stored on the anchor; the paired leaf inherits it.
        BlockPos anchor = SecuritySegment.policyAnchor(level, pos);
        // The clamped level is stored on the anchor and the twin's own entry is cleared, so both
        // halves read the anchor's value. rebuild refreshes the union before devices are pushed.
        household.setRequiredLevel(spot(anchor), clamped);
        BlockPos twin = SecuritySegment.pairedWith(level, anchor);
        if (twin != null) household.clearRequiredLevel(spot(twin));
        note(actor, nameOf(pos), "set to " + clamped + " " + Clearance.plain(clamped), SecurityLog.Verdict.CHANGED);
        rebuild();
        pushToDevices();
        return true;
    }

    /**
     * Names follow the same anchor rule, with the twin's name set to null. The change is neither
     * logged nor pushed; it is only rebuilt so the new name reaches the union.
     */
    public boolean setDeviceName(BlockPos pos, String name, Player actor) {
        SecurityHousehold household = household();
        if (household == null || !onRoster(pos) || !roleOf(actor).mayEditDevices()) return false;
        // Stored on the anchor; the paired leaf inherits it.
        BlockPos anchor = SecuritySegment.policyAnchor(level, pos);
        household.setName(spot(anchor), name);
        BlockPos twin = SecuritySegment.pairedWith(level, anchor);
        if (twin != null) household.setName(spot(twin), null);
        rebuild();
        return true;
    }

    public boolean addPlayer(UUID subject, String subjectName, Player actor) {
        SecurityHousehold household = household();
        // Roster edits need mayEditRoster; when roster.add returns false the call is refused and
        // nothing is logged.
        if (household == null || !roleOf(actor).mayEditRoster() || !household.roster().add(subject, subjectName)) return false;
        note(actor, "roster", subjectName + " added", SecurityLog.Verdict.CHANGED);
        setChanged();
        pushToDevices();
        return true;
    }

    public boolean removePlayer(UUID subject, Player actor) {
        SecurityHousehold household = household();
        if (household == null || !roleOf(actor).mayEditRoster()) return false;
        SecurityRoster.Entry entry = household.roster().find(subject);
        // Removal also needs mayTouch, so an admin can remove members but not other admins or the
        // owner, and the owner's own entry is never removable here.
        if (entry == null || !mayTouch(actor, entry) || !household.roster().remove(subject)) return false;
        note(actor, "roster", entry.name() + " removed", SecurityLog.Verdict.CHANGED);
        setChanged();
        pushToDevices();
        return true;
    }

    public boolean setPlayerLevel(UUID subject, int value, Player actor) {
        SecurityHousehold household = household();
        SecurityRole actorRole = roleOf(actor);
        if (household == null || !actorRole.mayEditRoster()) return false;
        SecurityRoster.Entry entry = household.roster().find(subject);
        if (entry == null || !mayTouch(actor, entry)) return false;
        // The value is clamped before comparing. A non-owner actor at level 3 may set levels up to
        // 3 but not 4, while the owner has no ceiling.
        int clamped = Clearance.clamp(value);
        // Nobody but the owner grants above their own level.
        if (!actorRole.isOwner() && actor != null && clamped > household.roster().levelOf(actor.getUUID())) return false;
        if (!household.roster().setLevel(subject, clamped)) return false;
        note(actor, "roster", entry.name() + " set to " + clamped + " " + Clearance.plain(clamped), SecurityLog.Verdict.CHANGED);
        setChanged();
        pushToDevices();
        return true;
    }

    public boolean setPlayerRole(UUID subject, SecurityRole value, Player actor) {
        SecurityHousehold household = household();
        // Only the owner may change roles.
        if (household == null || !roleOf(actor).isOwner()) return false;
        SecurityRoster.Entry entry = household.roster().find(subject);
        if (entry == null || !household.roster().setRole(subject, value)) return false;
        note(actor, "roster", entry.name() + " is now " + value.name(), SecurityLog.Verdict.CHANGED);
        setChanged();
        pushToDevices();
        return true;
    }

    public boolean transferOwnership(UUID subject, Player actor) {
        SecurityHousehold household = household();
        if (household == null || !roleOf(actor).isOwner()) return false;
        SecurityRoster.Entry entry = household.roster().find(subject);
        if (entry == null) return false;
        // The subject must already be on the roster, and its stored name is reused for the new
        // owner.
        household.roster().setOwner(subject, entry.name());
        note(actor, "roster", entry.name() + " is now owner", SecurityLog.Verdict.CHANGED);
        setChanged();
        pushToDevices();
        return true;
    }

    public boolean setFailSecure(boolean value, Player actor) {
        SecurityHousehold household = household();
        if (household == null || !roleOf(actor).mayEditPanel()) return false;
        household.setFailSecure(value);
        note(actor, "panel", value ? "fail secure" : "fail open", SecurityLog.Verdict.CHANGED);
        setChanged();
        pushToDevices();
        return true;
    }

    public boolean setProximity(int value, Player actor) {
        SecurityHousehold household = household();
        if (household == null || !roleOf(actor).mayEditPanel()) return false;
        // Reach is clamped to 0..8 before storing; this change is not logged.
        household.setProximity(clampReach(value));
        setChanged();
        pushToDevices();
        return true;
    }

    /** One door's reach; a negative value makes it follow the household again. */
    public boolean setDoorProximity(BlockPos pos, int value, Player actor) {
        SecurityHousehold household = household();
        if (household == null || !onRoster(pos) || !roleOf(actor).mayEditDevices()) return false;
        SecurityEndpoint id = key(pos);
        // A negative value clears the override and returns false when there was none. Zero or more
        // is clamped and stored on the anchor, so 11 is stored as 8.
        if (value < 0) {
            if (household.proximityOverride(id) < 0) return false;
            household.setProximityOverride(id, -1);
            note(actor, nameOf(pos), "opens with the house", SecurityLog.Verdict.CHANGED);
        } else {
            int clamped = clampReach(value);
            household.setProximityOverride(id, clamped);
            note(actor, nameOf(pos), "opens within " + clamped, SecurityLog.Verdict.CHANGED);
        }
        setChanged();
        pushToDevices();
        return true;
    }

    public boolean setSensorRadius(BlockPos pos, int value, Player actor) {
        SecurityHousehold household = household();
        if (household == null || !onRoster(pos) || !roleOf(actor).mayEditDevices() || level == null) return false;
        // Radius applies only to a security sensor block entity at this position. The value is
        // clamped by SensorKind and filed under the exact block.
        if (!(level.getBlockEntity(pos) instanceof SecuritySensorBE)) return false;
        int clamped = SensorKind.clampRadius(value);
        household.setSensorRadius(spot(pos), clamped);
        note(actor, nameOf(pos), "range " + clamped, SecurityLog.Verdict.CHANGED);
        setChanged();
        pushToDevices();
        return true;
    }

    public boolean setSensorArmed(BlockPos pos, boolean value, Player actor) {
        SecurityHousehold household = household();
        if (household == null || !onRoster(pos) || !roleOf(actor).mayEditDevices()) return false;
        // Only armable sensor families take the flag.
        if (level != null) {
            // Refused for non-sensors and for sensor families that cannot be armed.
            if (!(level.getBlockEntity(pos) instanceof SecuritySensorBE be) || !be.kind().family().armable()) return false;
        }
        household.setSensorFlag(spot(pos), value);
        note(actor, nameOf(pos), value ? "armed" : "disarmed", SecurityLog.Verdict.CHANGED);
        setChanged();
        pushToDevices();
        return true;
    }

    /**
     * The code lives on the locker itself, not on the household, so the locker must be governed by
     * this household or free and its own setCode must accept the code. Nothing is pushed.
     */
    public boolean setLockerCode(BlockPos pos, String password, Player actor) {
        if (!onRoster(pos) || !roleOf(actor).mayEditDevices() || level == null) return false;
        if (!(level.getBlockEntity(pos) instanceof SecurityLockerBE locker)) return false;
        if (!governs(pos)) return false;
        if (!locker.setCode(password)) return false;
        note(actor, nameOf(pos), password == null || password.isBlank() ? "code cleared" : "code set", SecurityLog.Verdict.CHANGED);
        setChanged();
        return true;
    }

    public boolean setShutterSealed(BlockPos pos, boolean sealed, Player actor) {
        SecurityHousehold household = household();
        if (household == null || !onRoster(pos) || !roleOf(actor).mayEditDevices()) return false;
        if (level == null || !(level.getBlockEntity(pos) instanceof BlastShutterBE)) return false;
        // Shutter state is filed under the anchor via key.
        household.setShutterSealed(key(pos), sealed);
        note(actor, nameOf(pos), sealed ? "sealed" : "opened", SecurityLog.Verdict.CHANGED);
        setChanged();
        pushToDevices();
        return true;
    }

    public boolean setShutterDusk(BlockPos pos, boolean enabled, Player actor) {
        SecurityHousehold household = household();
        if (household == null || !onRoster(pos) || !roleOf(actor).mayEditDevices()) return false;
        if (level == null || !(level.getBlockEntity(pos) instanceof BlastShutterBE)) return false;
        household.setShutterDusk(key(pos), enabled);
        note(actor, nameOf(pos), enabled ? "closes at dusk" : "dusk off", SecurityLog.Verdict.CHANGED);
        setChanged();
        pushToDevices();
        return true;
    }

    /** Seals or opens every loaded shutter; false when none changed. */
    public boolean sealAllShutters(boolean sealed, Player actor) {
        SecurityHousehold household = household();
        if (household == null || !roleOf(actor).mayEditPanel() || level == null) return false;
        // Only loaded shutters whose stored state differs are changed and counted. When none
        // changed, nothing is logged and false is returned.
        int touched = 0;
        for (SecuritySegment.Device device : unionDevices()) {
            if (device.deviceClass() != SecurityDevice.DeviceClass.SHUTTER) continue;
            if (!level.isLoaded(device.pos())) continue;
            SecurityEndpoint id = key(device.pos());
            if (household.shutterSealed(id) == sealed) continue;
            household.setShutterSealed(id, sealed);
            touched++;
        }
        if (touched == 0) return false;
        note(actor, "panel", sealed ? "all shutters sealed" : "all shutters opened", SecurityLog.Verdict.CHANGED);
        setChanged();
        pushToDevices();
        return true;
    }

    /* ───────────────────────── mob repellers ───────────────────────── */

    public boolean setRepellerOn(BlockPos pos, boolean on, Player actor) {
        SecurityHousehold household = household();
        // mayEditRepeller bundles the household, position, union, role and block-type checks
        // shared by the repeller setters.
        if (!mayEditRepeller(household, pos, actor)) return false;
        // Repeller settings are filed under the exact block via spot.
        household.setRepellerOn(spot(pos), on);
        note(actor, nameOf(pos), on ? "switched on" : "switched off", SecurityLog.Verdict.CHANGED);
        setChanged();
        pushToDevices();
        return true;
    }

    public boolean setRepellerLocked(BlockPos pos, boolean locked, Player actor) {
        SecurityHousehold household = household();
        if (!mayEditRepeller(household, pos, actor)) return false;
        household.setRepellerLocked(spot(pos), locked);
        note(actor, nameOf(pos), locked ? "locked: panel only" : "unlocked", SecurityLog.Verdict.CHANGED);
        setChanged();
        pushToDevices();
        return true;
    }

    public boolean setRepellerRedstone(BlockPos pos, boolean obeys, Player actor) {
        SecurityHousehold household = household();
        if (!mayEditRepeller(household, pos, actor)) return false;
        household.setRepellerHearsRedstone(spot(pos), obeys);
        note(actor, nameOf(pos), obeys ? "obeys redstone" : "ignores redstone", SecurityLog.Verdict.CHANGED);
        setChanged();
        pushToDevices();
        return true;
    }

    public boolean tuneRepeller(BlockPos pos, @Nullable String channel, int value, Player actor) {
        SecurityHousehold household = household();
        // Tuning is stored on the repeller itself and needs governs. The log line is whatever
        // tuningLine reports after the retune, and nothing is pushed.
        if (!mayEditRepeller(household, pos, actor) || !governs(pos)) return false;
        if (!(level.getBlockEntity(pos) instanceof MobRepellerBE repeller)) return false;
        if (!repeller.retuneFromPanel(channel, value)) return false;
        note(actor, nameOf(pos), repeller.tuningLine(), SecurityLog.Verdict.CHANGED);
        setChanged();
        return true;
    }

    /**
     * Same pattern as sealAllShutters: only loaded repellers whose state differs are switched, and
     * false is returned when none changed.
     */
    public boolean switchAllRepellers(boolean on, Player actor) {
        SecurityHousehold household = household();
        if (household == null || !roleOf(actor).mayEditPanel() || level == null) return false;
        int touched = 0;
        for (SecuritySegment.Device device : unionDevices()) {
            if (device.deviceClass() != SecurityDevice.DeviceClass.REPELLER) continue;
            if (!level.isLoaded(device.pos())) continue;
            if (household.repellerOn(spot(device.pos())) == on) continue;
            household.setRepellerOn(spot(device.pos()), on);
            touched++;
        }
        if (touched == 0) return false;
        note(actor, "panel", on ? "all repellers on" : "all repellers off", SecurityLog.Verdict.CHANGED);
        setChanged();
        pushToDevices();
        return true;
    }

    /** Sends the player the stations a repeller can tune to. */
    public boolean surveyRepeller(BlockPos pos, ServerPlayer player) {
        // Sends a TunerStationsPacket with what the repeller's surveyStations returns for this
        // player; nothing is changed.
        if (level == null || !onRoster(pos) || !governs(pos)) return false;
        if (!(level.getBlockEntity(pos) instanceof MobRepellerBE repeller)) return false;
        PacketDistributor.sendToPlayer(player, new TunerStationsPacket(pos, repeller.surveyStations(player)));
        return true;
    }

    /**
     * Shared gate for repeller edits; the block must be a mob repeller block entity.
     */
    private boolean mayEditRepeller(@Nullable SecurityHousehold household, BlockPos pos, Player actor) {
        return household != null && level != null && pos != null
                && onRoster(pos) && roleOf(actor).mayEditDevices()
                && level.getBlockEntity(pos) instanceof MobRepellerBE;
    }

    /* ───────────────────────── storm coils ───────────────────────── */

    public boolean setCoilOn(BlockPos pos, boolean on, Player actor) {
        SecurityHousehold household = household();
        if (!mayEditCoil(household, pos, actor)) return false;
        household.setCoilOn(spot(pos), on);
        note(actor, nameOf(pos), on ? "on guard" : "stood down", SecurityLog.Verdict.CHANGED);
        setChanged();
        pushToDevices();
        return true;
    }

    public boolean setCoilLocked(BlockPos pos, boolean locked, Player actor) {
        SecurityHousehold household = household();
        if (!mayEditCoil(household, pos, actor)) return false;
        household.setCoilLocked(spot(pos), locked);
        note(actor, nameOf(pos), locked ? "locked: panel only" : "unlocked", SecurityLog.Verdict.CHANGED);
        setChanged();
        pushToDevices();
        return true;
    }

    public boolean setCoilRedstone(BlockPos pos, boolean obeys, Player actor) {
        SecurityHousehold household = household();
        if (!mayEditCoil(household, pos, actor)) return false;
        household.setCoilHearsRedstone(spot(pos), obeys);
        note(actor, nameOf(pos), obeys ? "obeys redstone" : "ignores redstone", SecurityLog.Verdict.CHANGED);
        setChanged();
        pushToDevices();
        return true;
    }

    /** Writes one cell of a coil's rule grid; false when the cell already held that rule. */
    public boolean setCoilRule(BlockPos pos, @Nullable CoilRules.HouseState state, @Nullable CoilRules.Rule rule, Player actor) {
        SecurityHousehold household = household();
        if (state == null || rule == null || !mayEditCoil(household, pos, actor)) return false;
        SecurityEndpoint endpoint = spot(pos);
        // A coil without rules yet starts from its current mode.
        CoilRules.Grid grid = household.coilRules(endpoint);
        // A coil with no stored grid starts from one built from its current targets; the call
        // refuses when the block is not a coil.
        if (grid == null) {
            if (!(level.getBlockEntity(pos) instanceof CoilDevice coil)) return false;
            grid = CoilRules.Grid.ofMode(coil.coilReading().targets());
        }
        // Writing the rule a cell already holds returns false. Otherwise grid.with gives the
        // updated grid, which replaces the stored one.
        if (grid.rule(state).equals(rule)) return false;
        household.setCoilRules(endpoint, grid.with(state, rule));
        note(actor, nameOf(pos), state.plain() + ": " + rule.plain(), SecurityLog.Verdict.CHANGED);
        setChanged();
        pushToDevices();
        return true;
    }

    public boolean switchAllCoils(boolean on, Player actor) {
        SecurityHousehold household = household();
        if (household == null || !roleOf(actor).mayEditPanel() || level == null) return false;
        int touched = 0;
        for (SecuritySegment.Device device : unionDevices()) {
            if (device.deviceClass() != SecurityDevice.DeviceClass.COIL) continue;
            if (!level.isLoaded(device.pos())) continue;
            if (household.coilOn(spot(device.pos())) == on) continue;
            household.setCoilOn(spot(device.pos()), on);
            touched++;
        }
        if (touched == 0) return false;
        note(actor, "panel", on ? "all coils on guard" : "all coils stood down", SecurityLog.Verdict.CHANGED);
        setChanged();
        pushToDevices();
        return true;
    }

    /**
     * Shared gate for coil edits; the block must be a coil device.
     */
    private boolean mayEditCoil(@Nullable SecurityHousehold household, BlockPos pos, Player actor) {
        return household != null && level != null && pos != null
                && onRoster(pos) && roleOf(actor).mayEditDevices()
                && level.getBlockEntity(pos) instanceof CoilDevice;
    }

    /** Logs the end of a coil's fight. */
    public void coilFought(BlockPos pos, int targets, int volleys, int seconds) {
        SecurityHousehold household = household();
        if (household == null || level == null || pos == null) return;
        // Plural forms follow each count: 1 target, 3 volleys and 12 seconds give "fought 1
        // target, 3 volleys in 12 s". A finished fight is logged as FAULT.
        household.log().add(level.getGameTime(),
                "coil", nameOf(pos),
                "fought " + targets + (targets == 1 ? " target, " : " targets, ")
                        + volleys + (volleys == 1 ? " volley in " : " volleys in ") + seconds + " s",
                SecurityLog.Verdict.FAULT);
        setChanged();
    }

    public void coilArcedAt(BlockPos pos, String what) {
        SecurityHousehold household = household();
        if (household == null || level == null || pos == null) return;
        // Arcs are logged as DENIED, and banked strikes further down as CHANGED with the shot
        // count against capacity.
        household.log().add(level.getGameTime(), "coil", nameOf(pos),
                "arced at " + what, SecurityLog.Verdict.DENIED);
        setChanged();
    }

    public void coilBanked(BlockPos pos, int shots, int capacity) {
        SecurityHousehold household = household();
        if (household == null || level == null || pos == null) return;
        household.log().add(level.getGameTime(), "coil", nameOf(pos),
                "banked a lightning strike (" + shots + " of " + capacity + ")", SecurityLog.Verdict.CHANGED);
        setChanged();
    }

    /* ───────────────────────── mode and lockdown ───────────────────────── */

    /** Changes between open modes apply at once; entering or leaving a sealing mode asks for the password. */
    public boolean setMode(SecurityMode mode, Player actor) {
        SecurityHousehold household = household();
        if (mode == null || household == null || !roleOf(actor).mayEditPanel()) return false;
        // Reselecting the current mode is refused unless a lockdown is active. In that case an
        // open mode goes through commitMode, which ends the lockdown when the mode is not an away
        // mode.
        if (household.mode() == mode && !household.lockdown()) {
            return false;
        }
        // Any change into or out of a sealing mode goes through the password prompt and returns
        // false, since it only takes effect once the code is answered.
        if (mode.sealsHouse() || household.mode().sealsHouse()) {
            return demandCodeForMode(household, mode, actor);
        }
        commitMode(household, mode, actor);
        return true;
    }

    /** Only the owner of a household with a password may cross the seal; the change waits for the code. */
    private boolean demandCodeForMode(SecurityHousehold household, SecurityMode mode, Player actor) {
        // Only a server player can be prompted. The same-mode check here means reselecting a
        // sealing mode during a lockdown does nothing.
        if (!(actor instanceof ServerPlayer player) || level == null) return false;
        if (household.mode() == mode) return false;
        // Refusals reach the player as messages: non-owners, and households without a password,
        // cannot cross the seal.
        if (!household.roster().isOwner(player.getUUID())) {
            player.displayClientMessage(Component.translatable("message.create_stats.security.seal_owner_only"), true);
            return false;
        }
        if (!household.hasPassword()) {
            player.displayClientMessage(Component.translatable("message.create_stats.security.seal_needs_password"), true);
            return false;
        }
        // A pending join by the same player is dropped, and the mode change takes the single mode
        // slot, replacing any earlier request.
        forgetPendingJoin(player.getUUID());
        pendingMode = new PendingModeChange(mode, player.getUUID(), level.getGameTime() + JOIN_WINDOW);
        PacketDistributor.sendToPlayer(player, OpenSecurityPanelPacket.askToSeal(
                worldPosition, household.house(), mode.sealsHouse()));
        return false;
    }

    private void commitMode(SecurityHousehold household, SecurityMode mode, @Nullable Player actor) {
        // When a lockdown is active and the new mode is not an away mode, the lockdown is released
        // and logged before the mode-change line.
        household.setMode(mode);
        // Leaving for a mode that is not away also ends a lockdown.
        if (household.lockdown() && !mode.isAway()) {
            releaseLockdown(actor);
        }
        note(actor, "panel", "mode " + mode.plain(), SecurityLog.Verdict.CHANGED);
        setChanged();
        pushToDevices();
    }

    /** The mode a pending change by this player still targets, or null once it is void. */
    @Nullable
    private SecurityMode pendingModeChangeFor(ServerPlayer player, long now) {
        // Checked again on every answer: an expired request, a player who is no longer owner, a
        // missing password, a household already in the target mode, or a change that no longer
        // crosses a seal all clear it.
        PendingModeChange change = pendingMode;
        if (change == null) return null;
        if (!change.by().equals(player.getUUID())) return null;
        if (now >= change.expires()) {
            pendingMode = null;
            return null;
        }
        SecurityHousehold household = household();
        if (household == null || !household.roster().isOwner(player.getUUID()) || !household.hasPassword()
                || household.mode() == change.target()) {
            pendingMode = null;
            return null;
        }
        // Only a change that crosses the seal is asked for.
        if (!change.target().sealsHouse() && !household.mode().sealsHouse()) {
            pendingMode = null;
            return null;
        }
        return change.target();
    }

    private void forgetPendingMode(UUID who) {
        PendingModeChange change = pendingMode;
        if (change != null && change.by().equals(who)) pendingMode = null;
    }

    private void answerModeChange(ServerPlayer player, SecurityMode target, String password, long now) {
        SecurityHousehold household = household();
        if (household == null) return;
        // The household's own password answers the mode prompt. On success the request is cleared
        // before committing, so a second answer cannot apply it again, and then the player is
        // admitted.
        LockerCode.Result result = household.offerPassword(password, now);
        if (result == LockerCode.Result.OPENED) {
            forgetPendingMode(player.getUUID());
            commitMode(household, target, player);
            admit(player, household, now);
            return;
        }
        // A failed tamper counts as at the panel. The verdict kind is 2 for entering a sealing
        // mode and 3 for leaving one.
        if (result == LockerCode.Result.TAMPER) {
            tripped(worldPosition, SensorKind.TAMPER, player.getGameProfile().getName() + " failed the panel code");
        }
        var verdict = OpenSecurityPanelPacket.verdict(worldPosition, result,
                (household.passwordLockout(now) + 19) / 20, household.house(),
                target.sealsHouse() ? 2 : 3);
        PacketDistributor.sendToPlayer(player, verdict);
    }

    /** Clears a lockdown; not while the house is sealed. */
    public boolean clearLockdown(Player actor) {
        SecurityHousehold household = household();
        // Refused while the house is sealed, and only editors may clear; devices are pushed
        // afterwards.
        if (household == null || !household.lockdown()) return false;
        if (household.mode().sealsHouse()) return false;
        if (!roleOf(actor).mayEditPanel()) return false;
        releaseLockdown(actor);
        setChanged();
        pushToDevices();
        return true;
    }

    private void releaseLockdown(@Nullable Player actor) {
        SecurityHousehold household = household();
        if (household == null) return;
        // Shared by clearLockdown and commitMode; it clears and logs, leaving setChanged and the
        // push to its callers.
        household.clearLockdown();
        note(actor, "panel", "lockdown cleared", SecurityLog.Verdict.CHANGED);
    }

    /** Sets a door as the entrance, or clears it when null or already the entrance. */
    public boolean setEntrance(BlockPos pos, Player actor) {
        SecurityHousehold household = household();
        if (household == null || !roleOf(actor).mayEditPanel() || level == null) return false;
        // A non-null position must be a door in the union list; a null position clears the
        // entrance.
        if (pos != null && !isDoor(pos))
            return false;
        SecurityEndpoint id = pos == null ? null : key(pos);
        // Picking the current entrance again clears it, so a second call with the same door turns
        // it off.
        if (id == null || household.isEntrance(id)) {
            household.clearEntrance();
        } else {
            household.setEntrance(id);
        }
        // The log names the door when an entrance remains set; otherwise the line is filed under
        // "panel".
        note(actor, household.hasEntrance() ? nameOf(pos) : "panel",
                household.hasEntrance() ? "set as entrance" : "entrance cleared", SecurityLog.Verdict.CHANGED);
        setChanged();
        pushToDevices();
        return true;
    }

    private boolean isDoor(BlockPos pos) {
        // Looks up the exact position in the union. The first match decides, and an unknown
        // position is not a door.
        for (SecuritySegment.Device device : unionDevices()) {
            if (device.pos().equals(pos)) return device.deviceClass() == SecurityDevice.DeviceClass.DOOR;
        }
        return false;
    }

    public boolean setHouseName(String name, Player actor) {
        SecurityHousehold household = household();
        if (household == null || !roleOf(actor).mayEditPanel()) return false;
        // Neither logged nor pushed; only setChanged.
        household.setHouse(name);
        setChanged();
        return true;
    }

    /* ───────────────────────── sensor events ───────────────────────── */

    /** A hazard detector's reading, filed under the detector. */
    public void observeHazard(BlockPos pos, SensorKind kind, HazardWatch.Report reading, int waterHere, int waterBeside) {
        SecurityHousehold household = household();
        if (household == null || level == null || !kind.isHazard()) return;
        // Any hazard kind other than FIRE is reported as WATER. The report is filed under the
        // detector's exact block with the current game time and both water counts.
        HazardWatch.Hazard hazard = kind == SensorKind.FIRE ? HazardWatch.Hazard.FIRE : HazardWatch.Hazard.WATER;
        household.hazards().report(spot(pos), hazard, reading, level.getGameTime(), waterHere, waterBeside);
    }

    /**
     * Records a sensor trip. Fire starts a release, other hazards are only logged, an
     * unarmed sensor is logged as denied, and any other trip raises a lockdown.
     * Returns whether the trip was accepted.
     */
    public boolean tripped(BlockPos pos, SensorKind kind, String particular) {
        // Returns false on the client, without a household, or for an unarmed armable sensor.
        // Every accepted trip is logged as FAULT.
        SecurityHousehold household = household();
        if (level == null || level.isClientSide() || household == null) return false;
        long now = level.getGameTime();
        // Every hazard kind is reported to the household before the fire branch runs.
        if (kind.isHazard()) household.reportHazard(now, particular);
        if (kind == SensorKind.FIRE) {
            // Devices are pushed only when this fire starts a release, not on repeated reports
            // while one is already open.
            boolean alreadyOpen = household.released(now);
            household.reportFire(now);
            household.log().add(now, "sensor", nameOf(pos), particular, SecurityLog.Verdict.FAULT);
            setChanged();
            if (!alreadyOpen) pushToDevices();
            return true;
        }
        // Other hazards are logged and accepted but raise neither a release nor a lockdown.
        if (kind.isHazard()) {
            household.log().add(now, "sensor", nameOf(pos), particular, SecurityLog.Verdict.FAULT);
            setChanged();
            return true;
        }
        // An unarmed trip is still logged, as DENIED, and raises nothing.
        if (!sensorArmed(kind, pos)) {
            household.log().add(now, "sensor", nameOf(pos), particular, SecurityLog.Verdict.DENIED);
            setChanged();
            return false;
        }
        household.log().add(now, "sensor", nameOf(pos), particular, SecurityLog.Verdict.FAULT);
        // Tamper and intrusion raise different accepted events, filed under the anchor of the
        // tripping device.
        household.acceptEvent(kind == SensorKind.TAMPER ? "create_stats:tamper_accepted" : "create_stats:intrusion_accepted",
                key(pos), now);
        // A lockdown is raised only once; later trips during it are logged and raise events but do
        // not raise it again or push again.
        if (!household.lockdown()) {
            household.raiseLockdown(now, particular);
            pushToDevices();
        }
        setChanged();
        return true;
    }

    /** Makes every loaded device re-read the household and asks the other panels to rescan. */
    private void pushToDevices() {
        // Only devices in this panel's union are repolled. Sibling panels are not pushed directly;
        // they are marked to rescan on their next awake tick.
        SecurityHousehold household = household();
        if (level == null || level.isClientSide() || household == null) return;
        for (SecuritySegment.Device device : unionDevices()) {
            if (level.isLoaded(device.pos()) && level.getBlockEntity(device.pos()) instanceof GovernedDevice governed) {
                governed.repoll();
            }
        }
        // Sibling panels in other dimensions or unloaded chunks are skipped.
        for (SecurityEndpoint id : household.panels()) {
            if (id.equals(spot(worldPosition)) || !inThisWorld(id)) continue;
            BlockPos pos = BlockPos.of(id.pos());
            if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof HomeSecurityPanelBE other) {
                other.markScanDue();
            }
        }
    }

    /** The owner may touch anyone but the owner; an admin only members. */
    private boolean mayTouch(Player actor, SecurityRoster.Entry entry) {
        SecurityHousehold household = household();
        SecurityRole role = roleOf(actor);
        if (household == null) return false;
        // The owner may touch any entry except the owner's, an admin may touch only MEMBER
        // entries, and every other role touches none.
        if (role.isOwner()) return !household.roster().isOwner(entry.id());
        return role == SecurityRole.ADMIN && entry.role() == SecurityRole.MEMBER;
    }

    /** Whether the device at {@code pos} answers to this household or to nobody else. */
    private boolean governs(BlockPos pos) {
        SecurityHousehold household = household();
        if (household == null || level == null || pos == null) return false;
        // Positions that hold no security device are never governed.
        SecurityDevice device = SecurityDevices.of(level.getBlockEntity(pos));
        if (device == null) return false;
        UUID governing = device.governingHousehold();
        // A device naming a household is governed when that household is this one, or when
        // SecurityIdentity.free reports that id free for this position.
        if (governing != null) {
            return governing.equals(household.id()) || SecurityIdentity.free(level, governing, pos);
        }
        // A device that names neither a household nor a panel is open to any panel.
        BlockPos panel = device.governingPanel();
        if (panel == null) return true;
        // A governing panel in an unloaded chunk blocks the claim, because its household id cannot
        // be read.
        if (!level.isLoaded(panel)) return false;
        if (level.getBlockEntity(panel) instanceof HomeSecurityPanelBE other) {
            UUID otherId = other.householdId();
            return otherId == null || otherId.equals(household.id());
        }
        // A governing position that is loaded but no longer holds a panel releases the device to
        // this panel, as does a panel that has no household id.
        return true;
    }

    public boolean listsDevice(BlockPos pos) {
        return pos != null && onRoster(pos);
    }

    private boolean onRoster(BlockPos pos) {
        // Being on the roster means being in the union, offline enrollments included, matched by
        // exact position.
        for (SecuritySegment.Device device : unionDevices()) {
            if (device.pos().equals(pos)) return true;
        }
        return false;
    }

    private String nameOf(BlockPos pos) {
        for (SecuritySegment.Device device : unionDevices()) {
            if (device.pos().equals(pos)) return device.name();
        }
        // Positions not in the union are named "device" in the log.
        return "device";
    }

    private void note(Player actor, String subject, String text, SecurityLog.Verdict verdict) {
        SecurityHousehold household = household();
        if (household == null) return;
        // Entries are stamped with game time, or 0 without a level; a null actor is logged as
        // "console".
        household.log().add(level == null ? 0L : level.getGameTime(),
                actor == null ? "console" : actor.getGameProfile().getName(), subject, text, verdict);
    }

    /* ───────────────────────── recording ───────────────────────── */

    public void recordDevice(@Nullable Player actor, BlockPos pos, String text, SecurityLog.Verdict verdict) {
        // Logs under the device's union name and marks the entity changed.
        note(actor, nameOf(pos), text, verdict);
        setChanged();
    }

    public void recordAccess(Player player, String subject, int required, boolean granted) {
        recordAccess(player, null, subject, required, granted);
    }

    public void recordAccess(Player player, @Nullable BlockPos pos, String subject, int required, boolean granted) {
        SecurityHousehold household = household();
        if (player == null || household == null) return;
        UUID id = player.getUUID();
        long now = level == null ? 0L : level.getGameTime();
        household.log().access(now, player.getGameProfile().getName(), subject, household.roster().isOwner(id),
                household.roster().levelOf(id), required, granted);
        // The roster touch uses wall-clock milliseconds, unlike log entries, which use game ticks.
        household.roster().touch(id, System.currentTimeMillis());
        // A denial also raises an access_denied event at the device's anchor, or at the panel when
        // no position was given.
        if (!granted && level != null) {
            household.acceptEvent("create_stats:access_denied", key(pos == null ? worldPosition : pos), now);
        }
        setChanged();
    }

    public void recordDenied(@Nullable Player actor, BlockPos pos, String text) {
        SecurityHousehold household = household();
        if (household == null || level == null) return;
        note(actor, nameOf(pos), text, SecurityLog.Verdict.DENIED);
        // Like the denial in recordAccess, but logged through note with the actor's name and the
        // device's union name.
        household.acceptEvent("create_stats:access_denied", key(pos), level.getGameTime());
        setChanged();
    }

    /* ───────────────────────── relays ───────────────────────── */

    /** The relay subscription standing at {@code pos}, if any. */
    @Nullable
    public RelaySubscription relayAt(BlockPos pos) {
        SecurityHousehold household = household();
        if (household == null || level == null || pos == null) return null;
        SecurityEndpoint endpoint = spot(pos);
        // A loaded relay is looked up by its own relayId, and only a standing subscription
        // recorded at this exact block is returned. Otherwise the stored subscriptions are
        // searched by endpoint, which also covers unloaded relays.
        if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof RelayDevice relay) {
            RelaySubscription standing = household.relayStandingAt(relay.relayId(), endpoint, level.getGameTime());
            return standing != null && standing.endpoint().equals(endpoint) ? standing : null;
        }
        for (RelaySubscription subscription : household.relays()) {
            if (subscription.endpoint().equals(endpoint)) return subscription;
        }
        return null;
    }

    /** Runs a relay action: 1 configure, 2 reset, 3 accept, 4 retire. Returns the message to show, if any. */
    @Nullable
    public Component relayAction(ServerPlayer player, BlockPos pos, int action, RelayConfig config, long revision) {
        SecurityHousehold household = household();
        // Positions not in the union return null with no message; an unknown action code also
        // yields no message.
        if (household == null || level == null || player == null || pos == null || !onRoster(pos)) return null;
        long now = level.getGameTime();
        String name = player.getGameProfile().getName();
        // relay is null when the chunk is unloaded or the block is not a relay; configure, reset
        // and retire still work through the stored subscription.
        RelayDevice relay = level.isLoaded(pos) && level.getBlockEntity(pos) instanceof RelayDevice found ? found : null;
        RelaySubscription subscription = relayAt(pos);
        Component verdict = null;
        switch (action) {
            // Configure passes the client's config and revision to the household and turns its
            // result into a message; nothing happens without a subscription.
            case SecurityRelayActionPacket.CONFIGURE -> {
                if (subscription != null) {
                    verdict = SecurityRelayActionPacket.configVerdict(household.configureRelay(subscription.relayId(),
                            config, revision, player.getUUID(), name, now));
                }
            }
            // Reset tells the household whether the relay is currently in LINKED contact; an
            // unloaded relay counts as not linked.
            case SecurityRelayActionPacket.RESET -> {
                if (subscription != null) {
                    verdict = SecurityRelayActionPacket.resetVerdict(household.resetRelay(subscription.relayId(),
                            player.getUUID(), name, relay != null && relay.contact() == RelayContact.LINKED, now));
                }
            }
            // Accept needs a loaded relay with an id in CANDIDATE contact, and claimRelay must
            // return a non-null result; otherwise the not-accepted message is shown.
            case SecurityRelayActionPacket.ACCEPT -> {
                boolean accepted = relay != null && relay.relayId() != null
                        && relay.contact() == RelayContact.CANDIDATE
                        && household.claimRelay(relay.relayId(), spot(pos), player.getUUID(), name, now) != null;
                verdict = Component.translatable(accepted
                        ? "message.create_stats.security_relay.accepted"
                        : "message.create_stats.security_relay.not_accepted");
            }
            case SecurityRelayActionPacket.RETIRE -> {
                if (subscription != null) {
                    verdict = SecurityRelayActionPacket.retireVerdict(household.retireRelay(subscription.relayId(),
                            player.getUUID(), name, now));
                }
            }
            default -> {
            }
        }
        // A loaded relay is repolled after every action, including refused ones.
        if (relay != null) relay.repoll();
        setChanged();
        return verdict;
    }

    /** Retires an enrolled device from the household. */
    public boolean forgetDevice(BlockPos pos, Player actor) {
        SecurityHousehold household = household();
        if (household == null || level == null || actor == null || pos == null) return false;
        // The enrollment is looked up by anchor; positions never enrolled return false.
        SecurityEndpoint id = key(pos);
        SecurityEnrollment enrollment = household.enrollment(id);
        if (enrollment == null) return false;
        boolean retired;
        // Relays are retired through their subscription and count only on a RETIRED verdict; every
        // other kind uses household.retire.
        if ("relay".equals(enrollment.kind())) {
            RelaySubscription subscription = relayAt(BlockPos.of(id.pos()));
            retired = subscription != null && household.retireRelay(subscription.relayId(), actor.getUUID(),
                    actor.getGameProfile().getName(), level.getGameTime()) == RelayRules.RetireVerdict.RETIRED;
        } else {
            retired = household.retire(id, actor.getUUID(), actor.getGameProfile().getName(), level.getGameTime());
        }
        // On success the device at the anchor is released from this panel and the union is
        // rebuilt.
        if (retired) {
            release(BlockPos.of(id.pos()));
            rebuild();
            setChanged();
        }
        return retired;
    }

    public int legacyUnresolved() {
        SecurityHousehold household = household();
        return household == null ? 0 : household.legacyUnresolved();
    }

    /* ───────────────────────── hand links ───────────────────────── */

    @Override
    public BlockPos linkerPos() {
        return worldPosition;
    }

    @Override
    public List<BlockPos> linkedFixtures() {
        // A copy, so callers cannot change the hand links through it.
        return List.copyOf(manual);
    }

    @Override
    public boolean accepts(BlockEntity entity) {
        return SecurityDevices.isDevice(entity);
    }

    public void toggleLinkIfLinked(BlockPos pos, Player player) {
        // Only ever unlinks: link runs only when the position is already a hand link, and then it
        // takes its unlink path.
        if (pos != null && manual.contains(pos.immutable())) {
            link(pos, player);
        }
    }

    @Override
    public boolean mayLink(@Nullable Player player) {
        // Linking is a server-side action for players with device-editing rights.
        return player != null && level != null && !level.isClientSide() && roleOf(player).mayEditDevices();
    }

    @Override
    @Nullable
    public UUID linkIdentity() {
        SecurityHousehold household = household();
        return household == null ? null : household.id();
    }

    /** Unlinks a linked device (with its paired leaf), or links a governable one. */
    @Override
    public FixtureLinker.Outcome link(BlockPos pos, @Nullable Player player) {
        if (!mayLink(player) || pos == null) return FixtureLinker.Outcome.REFUSED;
        // Stored positions are immutable copies, so a mutable position passed in cannot change the
        // list later.
        BlockPos target = pos.immutable();
        BlockPos twin = SecuritySegment.pairedWith(level, target);
        // Non-short-circuit so both leaves are removed.
        if (manual.remove(target) | (twin != null && manual.remove(twin))) {
            // Unlinking either half removes and releases both halves, then rebuilds so the union
            // reflects the change.
            release(target);
            if (twin != null) release(twin);
            rebuild();
            setChanged();
            return FixtureLinker.Outcome.UNLINKED;
        }
        // Linking needs a device this household governs or that is free. The twin is linked along
        // with it when it is also a device and not yet linked.
        if (SecurityDevices.isDevice(level.getBlockEntity(target)) && governs(target)) {
            manual.add(target);
            if (twin != null && !manual.contains(twin) && SecurityDevices.isDevice(level.getBlockEntity(twin))) {
                manual.add(twin.immutable());
            }
            rebuild();
            setChanged();
            return FixtureLinker.Outcome.LINKED;
        }
        // Refused for non-devices and for devices governed by another household.
        return FixtureLinker.Outcome.REFUSED;
    }

    private void release(BlockPos pos) {
        // Only loaded governed devices are told; an unloaded one is not released here.
        if (level != null && level.isLoaded(pos) && level.getBlockEntity(pos) instanceof GovernedDevice device) {
            device.releasePanel(worldPosition);
        }
    }

    @Override
    public boolean toggleLink(BlockPos pos) {
        return false;
    }

    /* ───────────────────────── grid membership ───────────────────────── */

    @Override
    public long nodeKey() {
        // The node key is the panel's packed block position.
        return worldPosition.asLong();
    }

    @Override
    public int storedEnergy() {
        // The panel exposes no grid buffer of its own: stored energy and capacity read 0 and
        // setStoredEnergy ignores its input. Its real buffer is reached through attachedStorage,
        // and transferRate reports 64.
        return 0;
    }

    @Override
    public void setStoredEnergy(int amount) {
    }

    @Override
    public int bufferCapacity() {
        return 0;
    }

    @Override
    public int transferRate() {
        return 64;
    }

    @Override
    public IEnergyStorage attachedStorage() {
        return energyView;
    }

    @Override
    public boolean isGone(Level level) {
        // Gone once removed, or when asked about a level other than the one it sits in.
        return isRemoved() || getLevel() != level;
    }

    @Override
    public void setLastFlow(int flow) {
    }

    @Override
    public void adoptNetwork(FeWireNetwork network) {
        this.network = network;
    }

    @Override
    @Nullable
    public FeWireNetwork network() {
        return network;
    }

    @Override
    public void invalidateNetwork() {
        // The old network is marked dirty before being let go, and tick builds a new one on the
        // next server tick; a scan is also forced for the next awake tick.
        if (network != null) {
            network.markDirty();
            network = null;
        }
        sinceScan = RESCAN_TICKS;
    }

    @Override
    public BlockPos borePosition() {
        return worldPosition;
    }

    @Override
    public List<BlockPos> bores() {
        return bores;
    }

    @Override
    public boolean addBore(BlockPos pos) {
        // Duplicate bores are refused; positions are stored immutable.
        if (bores.contains(pos)) return false;
        bores.add(pos.immutable());
        return true;
    }

    @Override
    public boolean removeBore(BlockPos pos) {
        return bores.remove(pos);
    }

    @Override
    public void invalidate(Level level) {
        // Besides dropping the network, a server-side block update resends the client summary.
        setChanged();
        invalidateNetwork();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    @Override
    public int ratedDrawFePerTick() {
        return ratedDraw;
    }

    @Override
    public int measuredDrawFePerTick() {
        return measuredDraw;
    }

    @Override
    public FePriority managedPriority() {
        return managed.priority();
    }

    @Override
    public void setManagedPriority(FePriority priority) {
        managed.setPriority(priority);
        setChanged();
    }

    @Override
    public FeLock managedLock() {
        return managed.lock();
    }

    @Override
    public void setManagedLock(FeLock lock) {
        managed.setLock(lock);
        setChanged();
    }

    @Override
    public void setManagedShed(boolean shed) {
        // Only an actual change marks the entity dirty, so the call tick makes on every tick
        // without a managing PDU costs nothing in a steady state.
        if (managed.isShed() == shed) return;
        managed.setShed(shed);
        setChanged();
    }

    @Override
    public boolean isManagedShed() {
        return managed.isShed();
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean sneaking) {
        tooltip.add(FeGoggle.title("Home Security Panel"));
        // Shows one status line in priority order: lockdown, fire release, hazard, no power,
        // faults, no devices, else the secured count. On the client every value here comes from
        // the synced fields.
        if (lockedDown()) {
            tooltip.add(FeGoggle.bad("LOCKDOWN, owner must clear it"));
        } else if (released()) {
            tooltip.add(FeGoggle.warn("Fire release, every door is open"));
        } else if (hazard()) {
            tooltip.add(FeGoggle.warn("Hazard reported, see the panel"));
        } else if (!isAwake()) {
            tooltip.add(FeGoggle.bad("No power, discovery paused"));
        } else if (hasFault()) {
            tooltip.add(FeGoggle.bad(shownFaults + " needing attention"));
        } else if (shownDeviceCount() == 0) {
            tooltip.add(FeGoggle.warn("Nothing found on this circuit"));
        } else {
            tooltip.add(FeGoggle.ok(shownDeviceCount() + " secured"));
        }
        tooltip.add(FeGoggle.dim("Mode: " + mode().plain()));
        tooltip.add(FeGoggle.draw(measuredDraw));
        return true;
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        // Records that removal follows from unloading, so setRemoved keeps the panel on its
        // household.
        unloading = true;
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // The network is invalidated on every removal, unloads included.
        invalidateNetwork();
        // An unloading chunk is not the panel being removed.
        if (unloading) return;
        // Only a real removal on the server deregisters the panel; its household is dropped when
        // it has neither panels nor anything else.
        if (level == null || level.isClientSide() || householdId == null) {
            return;
        }
        SecurityHouseholds households = SecurityHouseholds.of(level);
        SecurityHousehold household = households == null ? null : households.find(householdId);
        if (household == null) return;
        household.removePanel(spot(worldPosition));
        if (household.panels().isEmpty() && household.isEmpty()) {
            households.drop(householdId);
        }
    }

    /* ───────────────────────── persistence ───────────────────────── */

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Only the priority and lock ordinals are saved from the power-management state.
        tag.putInt("Energy", energy);
        tag.putInt("Tier", managed.priorityOrdinal());
        tag.putInt("Lock", managed.lockOrdinal());
        // A resolved id is written; without one, the held legacy tag is merged in so the old data
        // survives until it is resolved. Links and Bores are written after the merge, so they
        // always come from the current lists.
        if (householdId != null) {
            tag.putUUID("Household", householdId);
        } else if (legacy != null) {
            // An unresolved legacy panel keeps its old data.
            tag.merge(legacy);
        }
        ListTag links = new ListTag();
        for (BlockPos p : manual) {
            CompoundTag t = new CompoundTag();
            t.putLong("P", p.asLong());
            links.add(t);
        }
        tag.put("Links", links);
        ListTag boresTag = new ListTag();
        for (BlockPos b : bores) {
            CompoundTag t = new CompoundTag();
            t.putLong("P", b.asLong());
            boresTag.add(t);
        }
        tag.put("Bores", boresTag);
    }

    /** What the client needs to paint the panel; no roster, no log. */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider lookupProvider) {
        CompoundTag tag = super.getUpdateTag(lookupProvider);
        // Only a summary goes to clients: power, draw, device and fault counts, the mode ordinal,
        // and the lockdown, release and hazard flags.
        tag.putBoolean("Awake", awake);
        tag.putInt("Draw", measuredDraw);
        tag.putInt("Shown", unionDevices().size());
        tag.putInt("Faults", faultCount());
        tag.putInt("Mode", mode().ordinal());
        tag.putBoolean("Lockdown", lockedDown());
        tag.putBoolean("Released", released());
        tag.putBoolean("Hazard", hazard());
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider lookupProvider) {
        // Fills the client's shown fields; a missing key reads as 0 or false under NBT's defaults.
        awake = tag.getBoolean("Awake");
        measuredDraw = tag.getInt("Draw");
        shownDevices = tag.getInt("Shown");
        shownFaults = tag.getInt("Faults");
        // The mode travels as an ordinal and is turned back into a mode with byOrdinal.
        shownMode = SecurityMode.byOrdinal(tag.getInt("Mode"));
        shownLockdown = tag.getBoolean("Lockdown");
        shownReleased = tag.getBoolean("Released");
        shownHazard = tag.getBoolean("Hazard");
    }

    @Override
    public void onDataPacket(Connection connection,
                             ClientboundBlockEntityDataPacket packet,
                             HolderLookup.Provider lookupProvider) {
        CompoundTag tag = packet.getTag();
        if (tag != null) {
            // Block entity data packets carry the update tag, so both paths end in
            // handleUpdateTag.
            handleUpdateTag(tag, lookupProvider);
        }
    }

    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // create builds the packet from this block entity's update tag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        energy = tag.getInt("Energy");
        // Without "Tier", the constructor's CRITICAL priority stays.
        if (tag.contains("Tier")) {
            managed.load(tag.getInt("Tier"), tag.getInt("Lock"));
        }
        // Without a household id the whole tag is kept as legacy data for the first resolve.
        if (tag.hasUUID("Household")) {
            // A saved household id wins, and any held legacy data is discarded.
            householdId = tag.getUUID("Household");
            legacy = null;
        } else {
            householdId = null;
            // Otherwise the whole tag is copied as legacy data, for ensureHousehold to load into a
            // fresh household on first resolve.
            legacy = tag.copy();
        }
        // The lists are cleared before reading, so a reload replaces their contents rather than
        // appending.
        manual.clear();
        ListTag links = tag.getList("Links", Tag.TAG_COMPOUND);
        for (int i = 0; i < links.size(); i++) {
            manual.add(BlockPos.of(links.getCompound(i).getLong("P")));
        }
        bores.clear();
        ListTag boresTag = tag.getList("Bores", Tag.TAG_COMPOUND);
        for (int i = 0; i < boresTag.size(); i++) bores.add(BlockPos.of(boresTag.getCompound(i).getLong("P")));
        // A scan is due on the first awake tick after loading.
        sinceScan = RESCAN_TICKS;
    }
}
