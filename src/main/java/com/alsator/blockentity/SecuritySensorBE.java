/*
 * Runs a powered security sensor that joins an FE wire network, spends one unit of energy each
 * tick from a small internal store, and, while powered, checks its surroundings for intruders,
 * fire or water depending on the sensor kind in its block state. On the server, tick() runs in a
 * fixed order: stagger the timers, rebuild and solve the network, drain energy, resolve the
 * governing panel, push a readout to clients, then poll. The governing HomeSecurityPanelBE is
 * found on the circuit or through an offer, and its roster, clearance level, radius and armed flag
 * are copied into this sensor. Trips and hazard sweep results are reported to that panel. Clients
 * receive a reduced update tag and derive the powered, governed and tripping states from it.
 */
package com.alsator.blockentity;

import com.alsator.block.SecuritySensorBlock;
import com.alsator.power.BoreLinks;
import com.alsator.power.FeGoggle;
import com.alsator.power.FeGridMember;
import com.alsator.power.FeLock;
import com.alsator.power.FeManagedLoad;
import com.alsator.power.FeManagedState;
import com.alsator.power.FePriority;
import com.alsator.power.FeWireNetwork;
import com.alsator.power.SecurityDevice;
import com.alsator.security.Clearance;
import com.alsator.security.GovernedDevice;
import com.alsator.security.HazardWatch;
import com.alsator.security.PanelSweep;
import com.alsator.security.SecurityIdentity;
import com.alsator.security.SecurityLink;
import com.alsator.security.SecurityRoster;
import com.alsator.security.SecuritySegment;
import com.alsator.security.SensorKind;
import com.alsator.security.SensorWatch;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

public class SecuritySensorBE extends BlockEntity implements FeGridMember, FeManagedLoad, SecurityDevice,
        BoreLinks.Socket, GovernedDevice, IHaveGoggleInformation {

    /**
     * Energy spent on each powered tick, and also the minimum stored amount that counts as
     * powered.
     */
    private static final int DRAIN = 1;

    /**
     * Capacity of the internal store; receiveEnergy and both load paths cap energy at this value.
     */
    private static final int BUFFER = 200;

    /**
     * Sensing runs once every this many powered ticks; it is also the time each sweep layer takes
     * when a full round's length is worked out.
     */
    private static final int POLL_TICKS = 5;

    /**
     * Period of panel resolution in ticks; setting sincePolicy to this value makes the next tick
     * resolve the panel.
     */
    private static final int POLICY_TICKS = 40;

    /**
     * Minimum gap between reports while the sensor is watching.
     */
    private static final int REPORT_COOLDOWN = 40;

    /**
     * Longer gap used by an unarmed motion or tamper sensor.
     */
    private static final int LOG_ONLY_COOLDOWN = 200;

    /**
     * Ticks after lastTrip during which tripping() stays true.
     */
    private static final int LENS_HOLD = 30;

    private static final int SYNC_INTERVAL_TICKS = 10;

    /**
     * With a buffer of 200 this is 25, so an unchanged power state only resyncs once charge has
     * moved by at least 25.
     */
    private static final int SYNC_STEP = BUFFER / 8;

    /**
     * Server-side charge in the range 0 to BUFFER; on the client it is overwritten by each update
     * tag.
     */
    private int energy;

    /**
     * Null until FeWireNetwork.buildFrom adopts this sensor, and cleared again by
     * invalidateNetwork.
     */
    @Nullable
    private FeWireNetwork network;

    /**
     * Holds the load-management priority, lock and shed flag; hasPower and tick consult its
     * suppressed and forced-off state.
     */
    private final FeManagedState managed = new FeManagedState();

    /**
     * DRAIN unless load management has forced the sensor off, then 0.
     */
    private int ratedDraw;

    /**
     * DRAIN on a tick where energy was actually spent, otherwise 0; clients infer power from it.
     */
    private int measuredDraw;

    /**
     * Sentinel meaning nothing has been synced yet, which forces the first pushReadout to sync.
     */
    private int lastSyncedEnergy = Integer.MIN_VALUE;

    private boolean lastSyncedPowered;

    /**
     * Ticks since the last sync; pushReadout only counts it up to SYNC_INTERVAL_TICKS.
     */
    private int ticksSinceSync;

    /**
     * Panel positions linked to this sensor through BoreLinks; saved and loaded with the block.
     */
    private final List<BlockPos> bores = new ArrayList<>(1);

    /**
     * Counts powered ticks toward the next poll.
     */
    private int sincePoll;

    /**
     * Counts ticks toward the next panel resolution; several methods set it to POLICY_TICKS to
     * bring that forward.
     */
    private int sincePolicy = POLICY_TICKS;

    /**
     * One-shot flag so the position-based timer offsets are applied only on the first server tick.
     */
    private boolean staggered;

    /**
     * Index of the next layer to sweep, from 0 up to one less than the round's layer count.
     */
    private int sweepLayer;

    /**
     * Whether anything was found in the current sweep round; cleared when the round is reported.
     */
    private boolean sweepFound;

    /**
     * A value of -1 means the kind's default radius; otherwise it is the panel's clamped setting.
     */
    private int radius = -1;

    /**
     * Position of the claimed panel, or null when none is claimed.
     */
    @Nullable
    private BlockPos panelPos;

    /**
     * Household of the last claimed panel; it outlives panelPos so later searches and acceptance
     * checks can match it.
     */
    @Nullable
    private UUID panelHousehold;

    /**
     * Position of a panel that offered itself but has not been claimed yet.
     */
    @Nullable
    private BlockPos offeredPanel;

    /**
     * Copy of the panel's roster; null means the sensor is ungoverned and permits every player.
     */
    @Nullable
    private SecurityRoster roster;

    /**
     * Clearance level a player must pass in the roster to be let through.
     */
    private int required = 1;

    // Set from the panel; an unarmed motion sensor still reports, on the longer cooldown
    private boolean armed = true;

    // Whether a panel has been claimed since the link was last lost
    private boolean linked;

    /**
     * Game time of the last report, with Long.MIN_VALUE meaning never.
     */
    private long lastTrip = Long.MIN_VALUE;

    /**
     * Governed state as received from the server, read only on the client.
     */
    private boolean clientGoverned;

    /**
     * Set by tick on the server and from measuredDraw on the client.
     */
    private boolean powered;

    /**
     * Receive-only view of the store: extraction is always refused, so energy only leaves through
     * the drain in tick.
     */
    private final IEnergyStorage energyView = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            // Takes only the free space, so with 190 stored and 64 offered it accepts 10.
            int accepted = Math.min(maxReceive, BUFFER - energy);
            if (accepted <= 0) {
                return 0;
            }
            if (!simulate) {
                energy += accepted;
                setChanged();
            }
            return accepted;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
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

    /**
     * The starting load priority comes from the sensor kind in the placed block state.
     */
    public SecuritySensorBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        managed.setPriority(defaultTier(SecuritySensorBlock.kindOf(state)));
    }

    // Motion and fire sensors shed last; tamper and water sensors one rung earlier.
    public static FePriority defaultTier(@Nullable SensorKind kind) {
        // A state without a kind gets the same top priority as a motion sensor.
        return switch (kind) {
            case null -> FePriority.CRITICAL;
            case MOTION, FIRE -> FePriority.CRITICAL;
            case TAMPER, WATER -> FePriority.HIGH;
        };
    }

    public IEnergyStorage energyHandle() {
        return energyView;
    }

    public static int drawPerTick() {
        return DRAIN;
    }

    public SensorKind kind() {
        // Falls back to MOTION when the block state yields no kind, so callers never get null.
        SensorKind kind = SecuritySensorBlock.kindOf(getBlockState());
        return kind == null ? SensorKind.MOTION : kind;
    }

    public int radius() {
        // A stored -1 defers to the kind's default radius.
        return radius < 0 ? kind().defaultRadius() : radius;
    }

    public boolean armedHere() {
        return armed;
    }

    // Hazard sensors watch whether armed or not.
    public boolean watching() {
        return kind().isHazard() || armed;
    }

    // Derived from lastTrip, which is synced to the client.
    public boolean tripping() {
        // With lastTrip at 100, this is true up to tick 129 and false from tick 130.
        return level != null && lastTrip != Long.MIN_VALUE && level.getGameTime() - lastTrip < LENS_HOLD;
    }

    public boolean hasPower() {
        // The client only knows what the last sync told it.
        if (level != null && level.isClientSide()) {
            return powered;
        }
        // Uses the same test as tick: at least DRAIN stored and not suppressed by load management.
        return energy >= DRAIN && !managed.isSuppressed();
    }

    // The client holds no roster, so it reads the synced flag instead.
    public boolean governed() {
        return level != null && level.isClientSide() ? clientGoverned : roster != null;
    }

    public void tick() {
        // All sensing, draining and linking is server-side; clients only take synced data.
        if (level == null || level.isClientSide()) {
            return;
        }

        // Spread polling across sensors by position.
        if (!staggered) {
            staggered = true;
            // Both offsets use the position hash, so neighbouring sensors poll and resolve on
            // different ticks; an offset of 15 gives a sincePolicy of 25, and the first resolve
            // then comes on the fifteenth tick.
            sincePoll = Math.floorMod(worldPosition.hashCode(), POLL_TICKS);
            sincePolicy = POLICY_TICKS - Math.floorMod(worldPosition.hashCode(), POLICY_TICKS);
        }

        if (network == null || network.isDirty()) {
            // When pruning returns true the rest of the tick is skipped, including the energy
            // drain.
            if (BoreLinks.prune(level, this)) {
                return;
            }
            FeWireNetwork.buildFrom(this);
        }
        if (network != null) {
            network.solveOnce(level);
        }
        // Shedding is only held while a PDU manages this network at the current time; otherwise it
        // is cleared.
        if (network == null || !network.isPduManaged(level.getGameTime())) {
            setManagedShed(false);
        }

        // The sensor draws its own power here; without it the watch goes dark.
        ratedDraw = managed.isForcedOff() ? 0 : DRAIN;
        // This local shadows the field; the field takes the value only after the policy step.
        boolean powered = !managed.isSuppressed() && energy >= DRAIN;
        if (powered) {
            energy -= DRAIN;
            measuredDraw = DRAIN;
            setChanged();
        } else {
            measuredDraw = 0;
        }

        // The panel link is kept up even while unpowered.
        if (++sincePolicy >= POLICY_TICKS) {
            // A resolve can still run on an unpowered tick, so link loss and policy changes reach
            // clients either way.
            sincePolicy = 0;
            findPolicy();
        }

        this.powered = powered;
        // Runs every server tick, after powered is set, so a power change is pushed on the same
        // tick.
        pushReadout();

        // Without power only the sensing stops.
        if (!powered) {
            return;
        }

        // Only powered ticks reach this counter, so an outage delays the next poll and does not
        // bring it forward.
        if (++sincePoll < POLL_TICKS) {
            return;
        }
        sincePoll = 0;
        poll();
    }

    // Resolves the governing panel and copies its policy.
    private void findPolicy() {
        if (level == null) {
            return;
        }
        // The resolver gets the panel if it is loaded and accepted, whether a position is claimed,
        // whether that spot is loaded, whether a search could succeed, and the search to run.
        SecurityLink.Contact contact = SecurityLink.resolve(
                panel(), panelPos != null,
                panelPos != null && level.isLoaded(panelPos),
                network != null || offeredPanel != null,
                this::searchCircuit
        );
        // Panel unreadable for now; keep the roster we hold.
        if (contact.state() == SecurityLink.UNKNOWN) {
            return;
        }
        // The link is gone.
        if (contact.state().isLost()) {
            loseLink();
            return;
        }
        // The resolver hands back the panel that panel() or searchCircuit supplied.
        HomeSecurityPanelBE panel = (HomeSecurityPanelBE) contact.panel();
        if (panel == null) {
            return;
        }
        // Remembered before overwriting so that a fresh link forces a sync.
        boolean hadLink = linked;
        linked = true;
        panelPos = panel.getBlockPos();
        panelHousehold = SecurityIdentity.householdOf(panel);
        // Claimed, so the offer is no longer needed.
        offeredPanel = null;
        // Policy changes must reach the client, so sync when any of them changed.
        boolean hadRoster = roster != null;
        int requiredWas = required;
        boolean armedWas = armed;
        int radiusWas = radius;
        roster = panel.rosterSnapshot();
        required = panel.requiredLevel(worldPosition);
        // The panel's per-sensor radius is clamped before it is stored, so a later sweep never
        // goes beyond the allowed range.
        radius = SensorKind.clampRadius(panel.sensorRadius(worldPosition, kind()));
        armed = panel.sensorArmed(kind(), worldPosition);
        setChanged();
        // A first roster, a new link or any changed setting is pushed right away; a repeat resolve
        // with nothing changed only marks the block as changed.
        if (!hadRoster || !hadLink || requiredWas != required || armedWas != armed || radiusWas != radius) {
            sync();
        }
    }

    // Drops the link and the roster, and disarms.
    private void loseLink() {
        panelPos = null;
        // panelPos is always cleared, but the disarm and sync only happen once per loss, so
        // repeated lost resolves send nothing.
        if (!linked && roster == null) {
            return;
        }
        linked = false;
        roster = null;
        // A sensor without a link is disarmed, so motion and tamper sensors fall back to the
        // longer report cooldown.
        armed = false;
        setChanged();
        sync();
    }

    // Looks for a panel on the circuit first, then for one that offered itself.
    @Nullable
    private HomeSecurityPanelBE searchCircuit() {
        // Looks for the nearest panel reachable over the network from this sensor's policy anchor,
        // preferring the remembered household.
        HomeSecurityPanelBE circuit = PanelSweep.nearest(
                level,
                network,
                worldPosition,
                SecuritySegment.policyAnchor(level, worldPosition),
                panelHousehold
        );
        // The offered panel is only tried when the circuit search finds nothing.
        return circuit != null ? circuit : SecurityIdentity.offered(level, offeredPanel, worldPosition, panelHousehold);
    }

    @Override
    public void repoll() {
        // Re-resolve the panel on the next tick.
        sincePolicy = POLICY_TICKS;
    }

    // A panel announcing itself to this sensor.
    @Override
    public void offerPanel(BlockPos panelPos) {
        // Ignored once a panel is claimed.
        if (this.panelPos != null || panelPos == null || panelPos.equals(offeredPanel)) {
            return;
        }
        // Stored as an immutable copy, since the caller's position may be mutable.
        offeredPanel = panelPos.immutable();
        // Look for the offered panel on the next tick.
        sincePolicy = POLICY_TICKS;
    }

    // A panel withdrawing itself.
    @Override
    public void releasePanel(BlockPos panelPos) {
        if (panelPos == null) {
            return;
        }
        // A withdrawn offer is dropped even when another panel is claimed.
        if (panelPos.equals(offeredPanel)) {
            offeredPanel = null;
        }
        // Forget the claimed panel and look again.
        if (panelPos.equals(this.panelPos)) {
            // Only the claimed panel's withdrawal clears the claim and forces a new resolve; the
            // roster stays until that resolve decides.
            this.panelPos = null;
            sincePolicy = POLICY_TICKS;
        }
    }

    @Override
    @Nullable
    public UUID governingHousehold() {
        return panelHousehold;
    }

    @Nullable
    public HomeSecurityPanelBE panel() {
        // Returns null when nothing is claimed or the chunk is not loaded, so no chunk is loaded
        // just to look.
        if (level == null || panelPos == null || !level.isLoaded(panelPos)) {
            return null;
        }
        // Only a panel that accepts this sensor counts.
        return level.getBlockEntity(panelPos) instanceof HomeSecurityPanelBE panel
                        && SecurityIdentity.accepts(level, panelHousehold, worldPosition, panel) ? panel : null;
    }

    /**
     * Called every POLL_TICKS powered ticks; each branch reports at most once per poll.
     */
    private void poll() {
        switch (kind()) {
            case MOTION -> pollMotion();
            case FIRE -> pollFire();
            case WATER -> pollWater();
            // Tamper sensors are not polled; they are registered with SensorWatch on load.
            case TAMPER -> {}
        }
    }

    // Reports the first living thing in range that should trip the sensor.
    private void pollMotion() {
        if (level == null) {
            return;
        }
        // The box is a cube, and the squared-distance test below cuts it to a sphere; at radius 8
        // only entities within 8 blocks of the block centre, 64 squared, count.
        double radius = radius();
        AABB box = new AABB(worldPosition).inflate(radius);
        double radiusSq = radius * radius;
        double sx = worldPosition.getX() + 0.5;
        double sy = worldPosition.getY() + 0.5;
        double sz = worldPosition.getZ() + 0.5;
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, box)) {
            if (!entity.isAlive() || entity.distanceToSqr(sx, sy, sz) > radiusSq) {
                continue;
            }
            // Stops at the first entity that trips, so one poll sends at most one report.
            if (trips(entity)) {
                report(entity.getName().getString());
                return;
            }
        }
    }

    private boolean trips(LivingEntity entity) {
        if (entity instanceof Player player) {
            // Players in spectator or creative mode never trip; other players trip unless the
            // roster clears them.
            return !player.isSpectator() && !player.isCreative() && !permits(player);
        }
        // Non-player mobs only trip when they are hostile.
        return entity instanceof Enemy;
    }

    // An ungoverned sensor lets everyone pass.
    public boolean permits(Player player) {
        // Needs the player's UUID to pass the roster at the required level.
        return roster == null || roster.passes(player.getUUID(), required);
    }

    private void pollFire() {
        if (level == null) {
            return;
        }
        // Burning entities are checked all at once
        for (Entity entity : level.getEntitiesOfClass(
                Entity.class,
                new AABB(worldPosition).inflate(radius())
        )) {
            // Any burning entity, player or not, counts, and roster clearance plays no part.
            if (entity.isOnFire()) {
                sweepFound = true;
                report(entity.getName().getString() + " on fire");
                // The sweep still advances.
                sweep(true);
                // Only the first burning entity is reported.
                return;
            }
        }

        // Blocks are swept one layer per poll
        String ignited = sweep(true);
        // With no burning entity, one block layer decides the result.
        if (ignited != null) {
            report(ignited);
        }
    }

    private void pollWater() {
        // Water sensors only sweep blocks; entities play no part.
        String flooded = sweep(false);
        if (flooded != null) {
            report(flooded);
        }
    }

    // Checks one layer per call and reports the round's result to the panel after each full round.
    @Nullable
    private String sweep(boolean fire) {
        if (level == null) {
            return null;
        }
        int radius = radius();
        int below = -radius;
        // A fire round spans from r below to r above, and a water round from r below up to its own
        // level: at radius 3 that is 7 layers for fire and 4 for water.
        int above = (fire ? radius : 0) - below;
        int span = above + 1;
        // Starts the round again if the radius has shrunk since the last layer.
        if (sweepLayer >= span) {
            sweepLayer = 0;
        }
        int dy = below + sweepLayer;
        // The index moves ahead before the layer is checked, so a return to 0 marks the end of a
        // round.
        sweepLayer = (sweepLayer + 1) % span;

        String found = sweepLayer(fire, radius, dy);
        if (found != null) {
            sweepFound = true;
        }
        // Once per full round, the panel is told whether anything was found and how many ticks a
        // round takes: 35 for fire at radius 3.
        if (sweepLayer == 0) {
            HomeSecurityPanelBE polled = panel();
            if (polled != null) {
                polled.observeHazard(
                        worldPosition,
                        kind(),
                        sweepFound ? HazardWatch.Report.SWEEP_FOUND : HazardWatch.Report.SWEEP_CLEAN,
                        span * POLL_TICKS,
                        POLICY_TICKS
                );
            }
            // Cleared whether or not a panel was reached, so each round starts with nothing found.
            sweepFound = false;
        }
        return found;
    }

    @Nullable
    private String sweepLayer(boolean fire, int radius, int dy) {
        if (level == null) {
            return null;
        }
        // One mutable position is reused for every probe in the layer.
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                probe.set(
                        worldPosition.getX() + dx,
                        worldPosition.getY() + dy,
                        worldPosition.getZ() + dz
                );
                // Unloaded positions are skipped so the sweep never loads chunks.
                if (!level.isLoaded(probe)) {
                    continue;
                }
                BlockState state = level.getBlockState(probe);
                if (fire) {
                    // Any block in the fire tag counts right away.
                    if (state.is(BlockTags.FIRE)) {
                        return state.getBlock().getName().getString();
                    }
                    // Only a lit campfire counts.
                    if (state.is(BlockTags.CAMPFIRES) && state.hasProperty(BlockStateProperties.LIT) && state.getValue(BlockStateProperties.LIT)) {
                        return state.getBlock().getName().getString();
                    }
                    // Lava counts whether it is a source or flowing.
                    if (state.getFluidState().is(FluidTags.LAVA)) {
                        return "lava";
                    }
                } else {
                    FluidState fluid = state.getFluidState();
                    // Waterlogged blocks count too, since only the fluid state is checked.
                    if (!fluid.isEmpty() && fluid.is(FluidTags.WATER)) {
                        return "water";
                    }
                }
            }
        }
        return null;
    }

    public void report(String offender) {
        // Also called from outside the poll path, so power and side are checked again here.
        if (level == null || level.isClientSide() || !hasPower()) {
            return;
        }
        long now = level.getGameTime();
        // A sensor that is not watching reports less often.
        int cooldown = watching() ? REPORT_COOLDOWN : LOG_ONLY_COOLDOWN;
        // A report is dropped inside the cooldown: with a 40-tick gap, a trip at 100 blocks
        // reports until tick 140.
        if (lastTrip != Long.MIN_VALUE && now - lastTrip < cooldown) {
            return;
        }

        HomeSecurityPanelBE panel = panel();
        if (panel == null) {
            // No panel to report to; still show the trip locally
            lastTrip = now;
            // The cooldown still applies, and clients show the trip even with no panel.
            sync();
            return;
        }

        // Hazard sensors also report a positive reading.
        if (kind().isHazard()) {
            // The round length passed here matches what sweep uses, so the panel can judge the
            // reading's age the same way.
            panel.observeHazard(worldPosition, kind(), HazardWatch.Report.POSITIVE, sweepTicks(), POLICY_TICKS);
        }

        // The panel gets the position, kind and offender name of the trip.
        panel.tripped(worldPosition, kind(), offender);
        lastTrip = now;
        setChanged();
        sync();
    }

    // Ticks for one full sweep round: a fire sensor sweeps 2r+1 layers, others r+1.
    private int sweepTicks() {
        int radius = radius();
        // At radius 3, a fire round is 7 layers times 5, or 35 ticks, and a water round is 4
        // layers times 5, or 20.
        return (kind() == SensorKind.FIRE ? 2 * radius + 1 : radius + 1) * POLL_TICKS;
    }

    @Override
    public SecurityDevice.DeviceClass deviceClass() {
        return SecurityDevice.DeviceClass.SENSOR;
    }

    @Override
    public SecurityDevice.DeviceState deviceState() {
        // A lack of power outranks a recent trip.
        if (!hasPower()) {
            return SecurityDevice.DeviceState.UNPOWERED;
        }
        return tripping() ? SecurityDevice.DeviceState.ACTIVE : SecurityDevice.DeviceState.IDLE;
    }

    @Override
    public float integrity() {
        // No durability.
        return -1f;
    }

    @Override
    public long nodeKey() {
        // The packed block position serves as this member's network key.
        return worldPosition.asLong();
    }

    @Override
    public int storedEnergy() {
        // No buffer is offered to the network; it reaches the sensor's store through
        // attachedStorage.
        return 0;
    }

    @Override
    public void setStoredEnergy(int stored) {}

    @Override
    public int bufferCapacity() {
        return 0;
    }

    @Override
    public int transferRate() {
        // Fixed transfer rate reported to the network, no matter how full the buffer is.
        return 64;
    }

    @Override
    public IEnergyStorage attachedStorage() {
        return energyView;
    }

    @Override
    public boolean isGone(Level candidate) {
        // Counts as gone once removed or when asked about another level.
        return isRemoved() || getLevel() != candidate;
    }

    @Override
    public void setLastFlow(int flowFePerTick) {}

    @Override
    public void adoptNetwork(FeWireNetwork next) {
        this.network = next;
    }

    @Override
    @Nullable
    public FeWireNetwork network() {
        return network;
    }

    @Override
    public void invalidateNetwork() {
        // Marks the shared network dirty so the next tick rebuilds it from here, and forces a
        // panel resolve too.
        if (network != null) {
            network.markDirty();
            network = null;
        }
        sincePolicy = POLICY_TICKS;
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
    public boolean addBore(BlockPos panel) {
        // Duplicate positions are refused, and false tells the caller nothing was added.
        if (bores.contains(panel)) {
            return false;
        }
        // Stored immutable so a caller's mutable position can't change the list later.
        bores.add(panel.immutable());
        return true;
    }

    @Override
    public boolean removeBore(BlockPos panel) {
        return bores.remove(panel);
    }

    @Override
    public void invalidate(Level level) {
        setChanged();
        invalidateNetwork();
        if (level != null && !level.isClientSide()) {
            // Flag 2 sends the block update to clients.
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
        // Only a real change marks the block as changed.
        if (managed.isShed() == shed) {
            return;
        }
        managed.setShed(shed);
        setChanged();
    }

    @Override
    public boolean isManagedShed() {
        return managed.isShed();
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        tooltip.add(FeGoggle.title(getBlockState().getBlock().getName()));

        // Checked in order: lack of power first, then a trip, then the watch mode.
        if (!hasPower()) {
            tooltip.add(FeGoggle.bad("No power, blind"));
        } else if (tripping()) {
            tooltip.add(FeGoggle.warn("Tripped"));
        } else if (kind().isHazard()) {
            tooltip.add(FeGoggle.ok("Always watching"));
        } else if (armed) {
            tooltip.add(FeGoggle.ok("Armed"));
        } else {
            tooltip.add(FeGoggle.dim("Logging only"));
        }

        // Shows what the kind watches and the radius currently in effect.
        tooltip.add(FeGoggle.dim(watchLine() + ", " + radius() + " blocks"));

        tooltip.add(FeGoggle.stored(energy, BUFFER));
        tooltip.add(FeGoggle.draw(measuredDraw));

        // Hazard sensors skip the clearance line, since roster checks only apply to players in
        // motion sensing.
        if (!governed()) {
            tooltip.add(FeGoggle.warn("No security panel on this circuit, nothing to report to"));
        } else if (!kind().isHazard()) {
            // Hazard sensors ignore clearance, so only the others show it.
            tooltip.add(FeGoggle.dim("Ignores " + Clearance.badge(required).getString() + " and above"));
        }
        return true;
    }

    private String watchLine() {
        // The switch covers every kind and has no default branch.
        return switch (kind()) {
            case MOTION -> "Intruders and hostile mobs";
            case FIRE -> "Fire, lava and burning creatures";
            case TAMPER -> "Blocks broken, placed or blown up";
            case WATER -> "Water, at or below itself";
        };
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Only tamper sensors register with SensorWatch, since they are never polled.
        if (level != null && !level.isClientSide() && kind() == SensorKind.TAMPER) {
            SensorWatch.add(level, worldPosition);
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (level != null && !level.isClientSide()) {
            // Removal runs for every kind; tamper sensors are the only ones ever added.
            SensorWatch.remove(level, worldPosition);
        }
        invalidateNetwork();
    }

    /**
     * Recording the synced energy and power here resets the baseline that pushReadout compares
     * against.
     */
    private void sync() {
        setChanged();
        if (level != null && !level.isClientSide()) {
            ticksSinceSync = 0;
            lastSyncedEnergy = energy;
            lastSyncedPowered = powered;
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    // Syncs on the first push and on power changes, otherwise only after a pause and a large
    // enough change in charge.
    private void pushReadout() {
        if (lastSyncedEnergy == Integer.MIN_VALUE || powered != lastSyncedPowered) {
            sync();
            return;
        }
        // After 10 quiet ticks, a move from 120 to 96, a change of 24, still waits, while 95
        // triggers a sync.
        if (ticksSinceSync < SYNC_INTERVAL_TICKS) {
            ticksSinceSync++;
            return;
        }
        if (Math.abs(energy - lastSyncedEnergy) < SYNC_STEP) {
            return;
        }
        sync();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("Energy", energy);
        tag.putInt("Tier", managed.priorityOrdinal());
        tag.putInt("Lock", managed.lockOrdinal());
        // A -1 radius is saved as it is, so the kind's default still applies after loading.
        tag.putInt("Radius", radius);
        tag.putInt("Required", required);
        tag.putBoolean("Armed", armed);
        // The trip time is saved, so the cooldown and tripping display carry over a reload.
        tag.putLong("LastTrip", lastTrip);
        // Kept so the link resumes after loading
        if (panelPos != null) {
            tag.putLong("Panel", panelPos.asLong());
        }
        if (panelHousehold != null) {
            tag.putUUID("PanelHousehold", panelHousehold);
        }
        // Saved so the sensor can judge visitors before it reaches the panel again.
        if (roster != null) {
            tag.put("Roster", roster.save());
        }
        BoreLinks.save(tag, bores);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Capped at BUFFER in case the saved value is larger.
        energy = Math.min(BUFFER, tag.getInt("Energy"));
        if (tag.contains("Tier")) {
            managed.load(tag.getInt("Tier"), tag.getInt("Lock"));
        }
        // Absent keys load as defaults: radius -1, clearance 1, armed, and no trip.
        radius = tag.contains("Radius") ? tag.getInt("Radius") : -1;
        required = Clearance.clamp(tag.contains("Required") ? tag.getInt("Required") : 1);
        armed = !tag.contains("Armed") || tag.getBoolean("Armed");
        lastTrip = tag.contains("LastTrip") ? tag.getLong("LastTrip") : Long.MIN_VALUE;
        panelPos = tag.contains("Panel") ? BlockPos.of(tag.getLong("Panel")) : null;
        panelHousehold = tag.hasUUID("PanelHousehold") ? tag.getUUID("PanelHousehold") : null;
        // A roster is only rebuilt when one was saved; otherwise the sensor loads ungoverned.
        if (tag.contains("Roster")) {
            SecurityRoster loaded = new SecurityRoster();
            loaded.load(tag.getCompound("Roster"));
            roster = loaded;
        } else {
            roster = null;
        }
        // Cleared first so a reload never doubles the bore list.
        bores.clear();
        bores.addAll(BoreLinks.load(tag));
        // Resolve the panel on the next tick.
        sincePolicy = POLICY_TICKS;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // The client has no roster, so only whether one exists is sent.
        tag.putBoolean("Governed", roster != null);
        tag.putInt("Energy", energy);
        tag.putInt("Draw", measuredDraw);
        tag.putBoolean("Armed", armed);
        tag.putLong("LastTrip", lastTrip);
        tag.putInt("Radius", radius);
        tag.putInt("Required", required);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        clientGoverned = tag.getBoolean("Governed");
        energy = Math.min(BUFFER, tag.getInt("Energy"));
        measuredDraw = tag.getInt("Draw");
        // Power on the client comes from whether the last synced tick drew energy.
        powered = measuredDraw > 0;
        armed = tag.getBoolean("Armed");
        lastTrip = tag.getLong("LastTrip");
        radius = tag.getInt("Radius");
        // Clamped on the client as well, so the badge lookup gets a valid level.
        required = Clearance.clamp(tag.getInt("Required"));
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
        // A packet without a tag leaves the client state as it was.
        CompoundTag tag = packet.getTag();
        if (tag != null) {
            handleUpdateTag(tag, registries);
        }
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries the tag built by getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    @Nullable
    public BlockPos governingPanel() {
        // Null while no panel is claimed, including after a loss or a release.
        return panelPos;
    }

}
