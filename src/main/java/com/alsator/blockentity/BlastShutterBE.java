/*
 * Runs one blast shutter column on the server. Each tick it joins or solves its FE wire circuit,
 * pays a one-FE standby draw from its own buffer and, every POLICY_TICKS, re-reads its security
 * panel, re-measures the column, settles collision and, as a bank anchor, drives the bank to the
 * wanted seal state. Energy enters only through the accept-only energyView, which the circuit
 * reaches via attachedStorage, and strokes are paid from it by spendCycle. A stroke is a start
 * tick plus a duration, so openness is computed from game time. Clients get a reduced state
 * through the update tag and read mirrored fields.
 */
package com.alsator.blockentity;

import com.alsator.block.BlastShutterBlock;
import com.alsator.block.DoorTravel;
import com.alsator.block.ShutterTier;
import com.alsator.power.BoreLinks;
import com.alsator.power.FeGoggle;
import com.alsator.power.FeGridMember;
import com.alsator.power.FeLock;
import com.alsator.power.FeManagedLoad;
import com.alsator.power.FeManagedState;
import com.alsator.power.FePriority;
import com.alsator.power.FeWireNetwork;
import com.alsator.power.SecurityDevice;
import com.alsator.power.ShutterPower;
import com.alsator.security.GovernedDevice;
import com.alsator.security.PanelSweep;
import com.alsator.security.SecurityIdentity;
import com.alsator.security.SecurityLink;
import com.alsator.security.SecuritySegment;
import com.alsator.security.ShutterBank;
import com.alsator.security.ShutterSeal;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

/**
 * Block entity of a blast shutter column: an accept-only FE buffer that pays
 * for each stroke, a member of an FE wire circuit, and a security device that
 * follows the orders of the home security panel it is linked to.
 */
public class BlastShutterBE extends BlockEntity implements FeGridMember, FeManagedLoad, SecurityDevice, BoreLinks.Socket, GovernedDevice, IHaveGoggleInformation {
    /** Policy and collision cadence in ticks. */
    private static final int POLICY_TICKS = 40;
    /**
     * Minimum ticks between syncs driven only by energy drift; pushReadout counts up to it before
     * comparing energy.
     */
    private static final int SYNC_INTERVAL_TICKS = 10;
    /**
     * Energy drift in FE that must build up since the last sync before a drift-only sync is sent:
     * with the last sync at 40 FE, 45 FE sends nothing and 50 FE sends an update.
     */
    private static final int SYNC_STEP = 10;

    /** Day-time window in which the shutter counts as night, for dusk closing. */
    public static final long DUSK = 13000L;
    /**
     * End of the night window, exclusive; isNight compares the day time modulo 24000 against DUSK
     * inclusive to DAWN exclusive.
     */
    public static final long DAWN = 23000L;

    /**
     * Server-side FE buffer, kept between 0 and capacityFe(); filled only by receiveEnergy and
     * drained by the standby draw and spendCycle.
     */
    private int energy;
    /**
     * Circuit this shutter belongs to; null until FeWireNetwork.buildFrom adopts it and again
     * after invalidateNetwork, which makes the next tick rebuild.
     */
    @Nullable
    private FeWireNetwork network;
    /**
     * Priority, lock and shed or suppressed flags from distribution management; while suppressed
     * the shutter neither pays standby draw nor counts as able to cycle.
     */
    private final FeManagedState managed = new FeManagedState();
    /**
     * Draw reported to the load manager, recomputed every tick and forced to 0 while forced off.
     */
    private int ratedDraw;
    /**
     * FE actually used this tick: reset to 0 at the standby step, 1 if standby was paid, plus any
     * stroke cost spent later in the same tick.
     */
    private int measuredDraw;
    /**
     * FE received since the start of this tick; tick copies it into lastIntake and zeroes it, so
     * lastIntake shows one full tick of intake for the goggles and clients.
     */
    private int intake;
    private int lastIntake;
    /**
     * Energy value at the last sync; Integer.MIN_VALUE means no sync has been sent yet and makes
     * pushReadout sync at once.
     */
    private int lastSyncedEnergy = Integer.MIN_VALUE;
    private int ticksSinceSync;
    /**
     * Wired, suppressed and circuit-size values at the last readout push; a change in any of them
     * forces a sync without waiting for the interval.
     */
    private boolean lastSyncedWired;
    private boolean lastSyncedSuppressed;
    private int lastSyncedCircuit;
    /**
     * Client-side mirrors filled by handleUpdateTag; getters and goggle helpers read these when
     * the level is client-side, where no network or managed state exists.
     */
    private boolean clientWired;
    private boolean clientSuppressed;
    private int clientCircuitSize;
    private boolean clientPowered;
    private boolean clientGoverned;

    /**
     * Bore targets linked to this shutter, held as immutable positions without duplicates and
     * persisted through BoreLinks.
     */
    private final List<BlockPos> bores = new ArrayList<>(1);

    /**
     * Commanded direction, true toward closed; the stroke toward it may still be running.
     */
    private boolean sealed;
    /**
     * Game tick the current stroke started; Long.MIN_VALUE means no stroke has been recorded and
     * the shutter rests fully at its sealed state.
     */
    private long moveStart = Long.MIN_VALUE;
    /**
     * Stroke length in ticks, recomputed from tier and column height; the constructor replaces
     * this initial value.
     */
    private int moveTicks = ShutterTier.WINDOW.travelTicks();
    /** Column height in blocks; buffer, cost and stroke time scale with it. */
    private int columnHeight = 2;

    /**
     * Position of the adopted security panel; cleared when the link is lost or the panel releases
     * this shutter.
     */
    @Nullable
    private BlockPos panelPos;
    /**
     * Household of the adopted panel; loseLink keeps it, so later searches and acceptance checks
     * still use it.
     */
    @Nullable
    private UUID panelHousehold;
    /** A panel offered to this shutter, until the policy tick adopts it. */
    @Nullable
    private BlockPos offeredPanel;

    /**
     * Orders copied from the panel on each policy pass; loseLink clears governed, lockdown and
     * released but leaves commanded, houseSealed and dusk at their last values.
     */
    private boolean governed;
    private boolean lockdown;
    private boolean released;
    private boolean commanded;
    private boolean houseSealed;
    private boolean dusk;
    /**
     * Ticks since the last policy pass; setting it to POLICY_TICKS makes the next tick run a pass.
     */
    private int sincePolicy = POLICY_TICKS;
    /**
     * Whether the first tick has offset sincePolicy by position; not saved, so each new block
     * entity staggers once.
     */
    private boolean staggered;

    /**
     * Starts at the default priority and derives the stroke length from the block's tier for the
     * default two-block column.
     */
    public BlastShutterBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        this.managed.setPriority(defaultTier());
        this.moveTicks = tier().travelTicksFor(columnHeight);
    }

    /** Priority a newly placed shutter starts with. */
    public static FePriority defaultTier() {
        return FePriority.HIGH;
    }

    /** The accept-only energy face. */
    public IEnergyStorage energyHandle() {
        return energyView;
    }

    /**
     * Accept-only storage shared by energyHandle and attachedStorage, so the circuit and
     * capability callers fill the same buffer.
     */
    private final IEnergyStorage energyView = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            // Takes what fits: with capacity 100 and 95 stored, an offer of 20 accepts 5, and a
            // full buffer returns 0. A simulated offer reports the amount without storing it or
            // counting it as intake.
            int accepted = Math.min(maxReceive, capacityFe() - energy);
            if (accepted <= 0) {
                return 0;
            }
            if (!simulate) {
                energy += accepted;
                intake += accepted;
                setChanged();
            }
            return accepted;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            // Nothing can be drawn back out; the buffer is spent only internally.
            return 0;
        }

        @Override
        public int getEnergyStored() {
            return energy;
        }

        @Override
        public int getMaxEnergyStored() {
            return capacityFe();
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
     * Same value as the one FE the tick loop deducts for standby.
     */
    private static final int DRAW_PER_STEP = 1;
    /**
     * Fixed cost reported by cycleCost; spendCycle instead charges ShutterPower.cycleCostFor the
     * column height.
     */
    private static final int FULL_CYCLE_FE = 80;

    /** Standby cost per game tick. */
    public static int drawPerTick() {
        return DRAW_PER_STEP;
    }

    public static int cycleCost() {
        return FULL_CYCLE_FE;
    }

    public ShutterTier tier() {
        // Falls back to WINDOW when the block state carries no tier.
        ShutterTier t = BlastShutterBlock.tierOf(getBlockState());
        return t == null ? ShutterTier.WINDOW : t;
    }

    public boolean isSealed() {
        return sealed;
    }

    /** How closed the shutter is at a given instant, 1 when sealed and at rest. */
    public float progress(float partialTick) {
        // With no level or no recorded stroke the shutter is at rest, fully closed when sealed and
        // fully open otherwise; else the ticks since moveStart plus the render fraction go to
        // DoorTravel.
        if (level == null || moveStart == Long.MIN_VALUE) {
            return sealed ? 1.0F : 0.0F;
        }
        return DoorTravel.openness(level.getGameTime() - moveStart + partialTick, moveTicks, sealed);
    }

    /** Whether the current stroke has run its course. */
    public boolean settled() {
        // No level or no recorded stroke counts as settled.
        return level == null || moveStart == Long.MIN_VALUE
                || DoorTravel.settled(level.getGameTime(), moveStart, moveTicks);
    }

    /** Ticks left until the stroke completes, zero once it has. */
    public int remainingTicks() {
        if (level == null || moveStart == Long.MIN_VALUE) {
            return 0;
        }
        return DoorTravel.remaining(level.getGameTime(), moveStart, moveTicks);
    }

    /** The stroke duration at the current height. */
    public int moveTicks() {
        return moveTicks;
    }

    public int columnHeight() {
        return columnHeight;
    }

    /** Every block of the column, bottom to top, derived from the height. */
    public List<BlockPos> columnPositions() {
        // Lists the column upward from this block: a height of 3 at y 64 gives y 64, 65 and 66. A
        // non-positive height still yields this block alone.
        List<BlockPos> out = new ArrayList<>(columnHeight);
        if (columnHeight <= 0) {
            out.add(worldPosition);
            return out;
        }
        for (int dy = 0; dy < columnHeight; dy++) {
            out.add(worldPosition.above(dy));
        }
        return out;
    }

    /**
     * Change the column height, continuing a running stroke from the current
     * travel instead of snapping it.
     */
    public void setColumnHeight(int newHeight) {
        // Clamped to 2..8, so a request of 1 becomes 2 and 12 becomes 8; an unchanged height does
        // nothing.
        int clamped = clampHeight(newHeight);
        if (clamped == columnHeight) {
            return;
        }
        // Travel is read before the height changes, since progress depends on moveTicks, which is
        // about to change.
        float currentTravel = progress(0.0F);
        this.columnHeight = clamped;
        this.moveTicks = Math.max(1, tier().travelTicksFor(clamped));
        // Rebases the start tick so the running stroke continues from the measured travel at the
        // new duration.
        if (level != null && moveStart != Long.MIN_VALUE) {
            moveStart = DoorTravel.resumeStart(level.getGameTime(), moveTicks, currentTravel, sealed);
        }
        // A shorter column has a smaller buffer, so surplus energy is dropped.
        energy = Math.min(energy, capacityFe());
        // The column's footprint changed, so the circuit is rebuilt and policy and readout are
        // forced on the next tick.
        invalidateNetwork();
        sync();
    }

    private static int clampHeight(int h) {
        return Math.max(2, Math.min(8, h));
    }

    /** Re-measure the column in the world and follow it if it is tall enough. */
    private void refreshColumnHeight() {
        if (level == null) {
            return;
        }
        // Measured heights under 2 are ignored and the current height kept; taller ones go through
        // setColumnHeight's clamp.
        int measured = BlastShutterBlock.heightOf(level, worldPosition);
        if (measured >= 2) {
            setColumnHeight(measured);
        }
    }

    /** Take over the state of another shutter block entity. */
    public void adoptFrom(BlastShutterBE old) {
        // Copies energy, management, stroke, height, orders, panel link and bores; the stagger is
        // reset so this entity re-offsets its policy tick, and any network link is dropped.
        this.energy = old.energy;
        this.managed.load(old.managed.priorityOrdinal(), old.managed.lockOrdinal());
        this.sealed = old.sealed;
        this.moveStart = old.moveStart;
        this.moveTicks = old.moveTicks;
        this.columnHeight = old.columnHeight;
        this.governed = old.governed;
        this.lockdown = old.lockdown;
        this.released = old.released;
        this.commanded = old.commanded;
        this.houseSealed = old.houseSealed;
        this.dusk = old.dusk;
        this.panelPos = old.panelPos;
        this.panelHousehold = old.panelHousehold;
        this.bores.clear();
        this.bores.addAll(old.bores);
        this.sincePolicy = POLICY_TICKS;
        this.staggered = false;
        invalidateNetwork();
        sync();
    }

    /** Command a new direction; reversing mid-stroke turns from the current travel without a snap. */
    public void setSealed(boolean close) {
        // No-op when already heading that way, so a repeated order does not restart the stroke.
        if (sealed == close) {
            return;
        }
        // Travel must be read before sealed flips, because progress interprets the stroke by the
        // sealed direction.
        float currentTravel = progress(0.0F);
        sealed = close;
        // Without a level only the direction changes and no stroke is timed.
        if (level != null) {
            moveTicks = Math.max(1, tier().travelTicksFor(columnHeight));
            moveStart = DoorTravel.resumeStart(level.getGameTime(), moveTicks, currentTravel, sealed);
        }
        sync();
    }

    /** Whether the shutter can pay for a stroke; on the client, the last synced answer. */
    public boolean hasPower() {
        // Clients use the Powered flag computed on the server in getUpdateTag.
        if (level != null && level.isClientSide()) {
            return clientPowered;
        }
        return !managed.isSuppressed() && ShutterPower.canAffordCycle(energy, columnHeight);
    }

    public boolean canAffordCycle() {
        return !managed.isSuppressed() && ShutterPower.canAffordCycle(energy, columnHeight);
    }

    public boolean spendCycle() {
        // Charges the height-scaled cost only if the buffer covers it and the load is not
        // suppressed, otherwise returns false with energy untouched; the cost also counts toward
        // this tick's measured draw.
        if (!canAffordCycle()) {
            return false;
        }
        energy -= ShutterPower.cycleCostFor(columnHeight);
        measuredDraw += ShutterPower.cycleCostFor(columnHeight);
        setChanged();
        return true;
    }

    public int storedFe() {
        return energy;
    }

    public int capacityFe() {
        // Buffer size scales with column height through ShutterPower.
        return ShutterPower.bufferFor(columnHeight);
    }

    // ---- security state, re-derived by the policy tick ----

    /** Whether this shutter is currently linked to a panel. */
    public boolean governed() {
        if (level != null && level.isClientSide()) {
            return clientGoverned;
        }
        return governed;
    }

    public boolean lockedDown() {
        return lockdown;
    }

    public boolean released() {
        return released;
    }

    /** The last seal order received from the panel. */
    public boolean commanded() {
        return commanded;
    }

    public boolean commandedFlag() {
        return commanded;
    }

    public boolean duskFlag() {
        return dusk;
    }

    @Override
    public void repoll() {
        // Forces a policy pass on the next tick.
        sincePolicy = POLICY_TICKS;
    }

    /** Remember a panel to try on the next policy tick, unless one is already linked. */
    @Override
    public void offerPanel(BlockPos panel) {
        // Ignored while linked, for null, or when the same panel is already offered; a new offer
        // forces the next policy pass to try it.
        if (panelPos != null) {
            return;
        }
        if (panel == null || panel.equals(offeredPanel)) {
            return;
        }
        offeredPanel = panel.immutable();
        sincePolicy = POLICY_TICKS;
    }

    @Override
    public void releasePanel(BlockPos panel) {
        // Forgets the panel whether it was only offered or linked; only dropping the linked panel
        // forces a new policy pass.
        if (panel == null) {
            return;
        }
        if (panel.equals(offeredPanel)) {
            offeredPanel = null;
        }
        if (panel.equals(panelPos)) {
            panelPos = null;
            sincePolicy = POLICY_TICKS;
        }
    }

    @Override
    @Nullable
    public UUID governingHousehold() {
        return panelHousehold;
    }

    /** The linked panel, if it is loaded and still accepts this shutter. */
    @Nullable
    public HomeSecurityPanelBE panel() {
        // Null when the panel's chunk is not loaded, the block there is not a HomeSecurityPanelBE,
        // or SecurityIdentity rejects this shutter for the stored household.
        if (level == null || panelPos == null || !level.isLoaded(panelPos)) {
            return null;
        }
        return level.getBlockEntity(panelPos) instanceof HomeSecurityPanelBE panel
                && SecurityIdentity.accepts(level, panelHousehold, worldPosition, panel)
                ? panel : null;
    }

    private void refreshPolicy() {
        if (level == null) {
            return;
        }
        // SecurityLink decides from whether a panel answers, whether one is recorded, whether its
        // position is loaded and whether a search is possible through a circuit or an offer;
        // searchCircuit is passed for it to call.
        SecurityLink.Contact contact = SecurityLink.resolve(
                panel(), panelPos != null, panelPos != null && level.isLoaded(panelPos),
                network != null || offeredPanel != null, this::searchCircuit);
        // An undecided result leaves the link and all orders as they are.
        if (contact.state() == SecurityLink.UNKNOWN) {
            return;
        }
        // A lost link clears governance but keeps the last orders.
        if (contact.state().isLost()) {
            loseLink();
            return;
        }

        HomeSecurityPanelBE n = (HomeSecurityPanelBE) contact.panel();
        // No panel despite a state that is not lost also leaves everything unchanged.
        if (n == null) {
            return;
        }
        // Adopts the found panel and its household and drops any pending offer.
        panelPos = n.getBlockPos();
        panelHousehold = SecurityIdentity.householdOf(n);
        offeredPanel = null;

        // Previous values let a sync go out only when a client-visible order changed; the chunk is
        // marked dirty regardless.
        boolean wasGoverned = governed;
        boolean wasLock = lockdown;
        boolean wasReleased = released;
        boolean wasCommanded = commanded;
        boolean wasHouse = houseSealed;
        boolean wasDusk = dusk;

        // The bank anchor keys the per-bank orders, so every member of a bank reads the same
        // commanded and dusk values.
        BlockPos anchor = ShutterBank.anchorOf(level, worldPosition, getBlockState());
        governed = true;
        lockdown = n.lockedDown();
        released = n.released();
        // Orders are looked up per bank, by the bank's anchor.
        commanded = n.shutterCommanded(anchor);
        houseSealed = n.houseSealed();
        dusk = n.shutterDusk(anchor);

        setChanged();
        if (!wasGoverned || lockdown != wasLock || released != wasReleased || commanded != wasCommanded
                || houseSealed != wasHouse || dusk != wasDusk) {
            sync();
        }
    }

    private void loseLink() {
        // The position is always dropped; the early return skips setChanged and sync when nothing
        // else needs clearing, so repeated lost passes send nothing.
        panelPos = null;
        if (!governed && !lockdown && !released) {
            return;
        }
        governed = false;
        lockdown = false;
        released = false;
        setChanged();
        sync();
    }

    /** Look for a panel on the circuit, falling back to an offered one. */
    @Nullable
    private HomeSecurityPanelBE searchCircuit() {
        // Searches the current circuit from the policy anchor for the nearest panel of the stored
        // household, then tries the offered panel.
        HomeSecurityPanelBE found = PanelSweep.nearest(level, network, worldPosition,
                SecuritySegment.policyAnchor(level, worldPosition), panelHousehold);
        return found != null ? found : SecurityIdentity.offered(level, offeredPanel, worldPosition, panelHousehold);
    }

    /** Whether this shutter should be sealed under the current orders. */
    public boolean wantsSealed() {
        // ShutterSeal combines the orders; dusk only counts while isNight, so a dusk-only shutter
        // wants open by day.
        return ShutterSeal.wantsSealed(released, houseSealed, lockdown, commanded,
                dusk && isNight());
    }

    public boolean isNight() {
        if (level == null) {
            return false;
        }
        // Day time is folded into one day: 37000 becomes 13000, which is night, while 6000 is day
        // and 23000 is already outside the window.
        long tod = level.getDayTime() % 24000L;
        return tod >= DUSK && tod < DAWN;
    }

    public void tick() {
        // Server only; clients receive state through sync.
        if (level == null || level.isClientSide()) {
            return;
        }
        // lastIntake keeps what arrived since the previous tick before the counter restarts.
        lastIntake = intake;
        intake = 0;

        // Spread policy ticks of different shutters over the interval.
        if (!staggered) {
            // The first tick offsets sincePolicy by the packed position modulo 40: with remainder
            // 7 it starts at 33 and the first pass runs 7 ticks later, so neighbouring shutters
            // pass on different ticks.
            staggered = true;
            sincePolicy = POLICY_TICKS - Math.floorMod(worldPosition.asLong(), POLICY_TICKS);
        }
        // A missing or dirty circuit is rebuilt; if BoreLinks.prune reports true, the rest of this
        // tick is skipped and the rebuild waits.
        if (network == null || network.isDirty()) {
            if (BoreLinks.prune(level, this)) {
                return;
            }
            FeWireNetwork.buildFrom(this);
        }
        if (network != null) {
            network.solveOnce(level);
        }
        // Without a circuit that is managed by a distribution panel at this game time, any shed
        // flag is cleared.
        if (network == null || !network.isPduManaged(level.getGameTime())) {
            setManagedShed(false);
        }
        // Rated draw comes from ShutterPower for the current energy and height, and is 0 while
        // forced off.
        ratedDraw = managed.isForcedOff() ? 0 : ShutterPower.ratedDrawFor(energy, columnHeight);

        // Standby draw of one FE per tick.
        measuredDraw = 0;
        // Standby is skipped while suppressed or empty, so this step never takes energy below
        // zero.
        if (!managed.isSuppressed() && energy >= 1) {
            energy--;
            measuredDraw = 1;
            setChanged();
        }

        // Orders are refreshed first, then height, so collision and bank driving act on current
        // orders and the current stroke length.
        if (++sincePolicy >= POLICY_TICKS) {
            sincePolicy = 0;
            refreshPolicy();
            refreshColumnHeight();
            reconcileCollision();
            driveBankIfAnchor();
        }
        // The readout check runs every server tick, after this tick's energy changes.
        pushReadout();
    }

    /** Once the stroke has settled, bring the block's collision in line with the sealed state. */
    private void reconcileCollision() {
        // Collision waits for the stroke to finish, then updates the block only when its SEALED
        // property disagrees with the sealed field.
        if (level == null || !settled()) {
            return;
        }
        BlockState state = getBlockState();
        if (!state.hasProperty(BlastShutterBlock.SEALED)) {
            return;
        }
        boolean stored = state.getValue(BlastShutterBlock.SEALED);
        if (stored != sealed) {
            BlastShutterBlock.settleCollision(level, worldPosition, sealed);
        }
    }

    /** The bank's anchor drives every member of the bank to the wanted state. */
    private void driveBankIfAnchor() {
        // Only a governed bank anchor drives; it waits for the running stroke to settle and does
        // nothing when already in the wanted state, so this path never reverses a stroke midway.
        if (level == null || !governed) {
            return;
        }
        if (!ShutterBank.isAnchor(level, worldPosition, getBlockState())) {
            return;
        }
        boolean want = wantsSealed();
        if (want == sealed || !settled()) {
            return;
        }
        BlastShutterBlock.driveBank(level, worldPosition, want);
    }

    // ---- SecurityDevice ----

    @Override
    public DeviceClass deviceClass() {
        return DeviceClass.SHUTTER;
    }

    @Override
    public DeviceState deviceState() {
        // Sealed reports ACTIVE regardless of power; an open shutter is IDLE if it could afford a
        // stroke and UNPOWERED otherwise.
        if (sealed) {
            return DeviceState.ACTIVE;
        }
        return hasPower() ? DeviceState.IDLE : DeviceState.UNPOWERED;
    }

    @Override
    public float integrity() {
        return tier().integrity();
    }

    @Override
    public Component deviceName() {
        return getBlockState().getBlock().getName();
    }

    // ---- FeGridMember: no network buffer, the network feeds the attached storage ----

    @Override
    public long nodeKey() {
        return worldPosition.asLong();
    }

    /**
     * Holds no network buffer: the network delivers into attachedStorage, so the leftover and flow
     * callbacks are ignored.
     */
    @Override
    public int storedEnergy() {
        return 0;
    }

    @Override
    public void setStoredEnergy(int leftover) {
    }

    @Override
    public int bufferCapacity() {
        return 0;
    }

    @Override
    public int transferRate() {
        return 128;
    }

    @Override
    public IEnergyStorage attachedStorage() {
        return energyView;
    }

    @Override
    public boolean isGone(Level lvl) {
        // Gone once removed, or when asked about a level other than its own.
        return isRemoved() || getLevel() != lvl;
    }

    @Override
    public void setLastFlow(int simulatedFe) {
    }

    @Override
    public void adoptNetwork(FeWireNetwork adopted) {
        network = adopted;
    }

    @Override
    public @Nullable FeWireNetwork network() {
        return network;
    }

    @Override
    public void invalidateNetwork() {
        // Marks the old circuit dirty so its other members rebuild, then forgets it; also forces a
        // policy pass and resets the sync markers so the next pushReadout syncs at once.
        if (network != null) {
            network.markDirty();
            network = null;
        }
        sincePolicy = POLICY_TICKS;
        lastSyncedEnergy = Integer.MIN_VALUE;
        ticksSinceSync = SYNC_INTERVAL_TICKS;
    }

    // ---- FeManagedLoad ----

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
        // An unchanged shed state does nothing, so the per-tick clear in tick does not mark the
        // chunk dirty every tick.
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

    // ---- BoreLinks.Socket ----

    @Override
    public BlockPos borePosition() {
        return worldPosition;
    }

    /** The column block a bore towards the target is anchored at. */
    @Override
    public BlockPos boreAnchorFor(BlockPos target) {
        // Starts at the base and folds each column block through BoreLinks.anchorFor, which picks
        // the anchor for the target from the running choice and that block.
        BlockPos wall = worldPosition;
        for (BlockPos column : columnPositions()) {
            wall = BoreLinks.anchorFor(target, wall, column);
        }
        return wall;
    }

    @Override
    public List<BlockPos> bores() {
        return bores;
    }

    @Override
    public boolean addBore(BlockPos target) {
        // Duplicates are refused and reported as false; the stored copy is immutable, so a
        // caller's mutable position cannot alter the list.
        if (bores.contains(target)) {
            return false;
        }
        bores.add(target.immutable());
        return true;
    }

    @Override
    public boolean removeBore(BlockPos target) {
        return bores.remove(target);
    }

    @Override
    public void invalidate(Level eventLevel) {
        // Invalidates the circuit and, on the server, resends the block to clients.
        setChanged();
        invalidateNetwork();
        if (eventLevel != null && !eventLevel.isClientSide()) {
            eventLevel.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    // ---- goggles ----

    private boolean suppressedHere() {
        // Each goggle helper reads the mirrored client field on the client and live state on the
        // server, since tooltips render client-side.
        if (level != null && level.isClientSide()) {
            return clientSuppressed;
        }
        return managed.isSuppressed();
    }

    private boolean wiredHere() {
        if (level != null && level.isClientSide()) {
            return clientWired;
        }
        return network != null;
    }

    private int circuitSizeHere() {
        if (level != null && level.isClientSide()) {
            return clientCircuitSize;
        }
        return network == null ? 0 : network.size();
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        tooltip.add(FeGoggle.title(getBlockState().getBlock().getName()));

        // Status precedence: switch-off from distribution first, then sealed, then lack of power,
        // else open.
        if (suppressedHere()) {
            tooltip.add(FeGoggle.bad("Switched off from a distribution panel"));
        } else if (sealed) {
            tooltip.add(FeGoggle.ok("Sealed"));
        } else if (!hasPower()) {
            tooltip.add(FeGoggle.bad("No power, holding position"));
        } else {
            tooltip.add(FeGoggle.ok("Open"));
        }

        tooltip.add(FeGoggle.stored(energy, capacityFe()));
        // Supply is the last full tick's intake against the current rated draw.
        tooltip.add(FeGoggle.supplyDemand(lastIntake, ShutterPower.ratedDrawFor(energy, columnHeight)));

        if (!wiredHere()) {
            tooltip.add(FeGoggle.bad("Not on a circuit"));
        } else {
            tooltip.add(FeGoggle.dim("Circuit: " + circuitSizeHere() + " blocks"));
        }

        // Security precedence: no panel, fire release, house sealed, lockdown, then dusk; an
        // unlinked shutter whose last order was to seal says it holds sealed.
        if (!governed()) {
            tooltip.add(commanded
                    ? FeGoggle.warn("No security panel, holding sealed on the last order")
                    : FeGoggle.dim("No security panel on this circuit, nothing drives it"));
        } else if (released) {
            tooltip.add(FeGoggle.warn("Fire release, held open"));
        } else if (houseSealed) {
            tooltip.add(FeGoggle.bad("AWAY+, sealed until the mode stands down"));
        } else if (lockdown) {
            tooltip.add(FeGoggle.bad("Lockdown, sealed"));
        } else if (dusk) {
            tooltip.add(FeGoggle.dim("Closes at dusk, opens at dawn"));
        }

        if (level != null) {
            // Bank size comes from ShutterBank; one or fewer members reads as a single unit.
            int members = ShutterBank.membersOf(level, worldPosition, getBlockState()).size();
            String size = members <= 1 ? "Single unit" : "Bank of " + members;
            tooltip.add(FeGoggle.dim(size + ", " + columnHeight + " blocks tall"));
        }
        return true;
    }

    private void sync() {
        // On the server, records the synced energy and restarts the interval before sending; on
        // the client only setChanged runs.
        setChanged();
        if (level != null && !level.isClientSide()) {
            ticksSinceSync = 0;
            lastSyncedEnergy = energy;
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    private void pushReadout() {
        // A change in affordability of a stroke, wiring, suppression or circuit size syncs at
        // once; otherwise a sync waits SYNC_INTERVAL_TICKS and then needs SYNC_STEP of drift. The
        // counter stops at the interval, so after that, drift is checked every tick.
        boolean wired = network != null;
        boolean suppressed = managed.isSuppressed();
        int circuit = wired ? network.size() : 0;
        boolean capacityChanged = lastSyncedEnergy == Integer.MIN_VALUE
                || ShutterPower.canAffordCycle(energy, columnHeight) != ShutterPower.canAffordCycle(lastSyncedEnergy, columnHeight)
                || wired != lastSyncedWired
                || suppressed != lastSyncedSuppressed
                || circuit != lastSyncedCircuit;
        if (!capacityChanged) {
            if (ticksSinceSync < SYNC_INTERVAL_TICKS) {
                ticksSinceSync++;
                return;
            }
            if (Math.abs(energy - lastSyncedEnergy) < SYNC_STEP) {
                return;
            }
        }
        // Markers update only when a sync goes out, so a skipped change is still seen next tick.
        lastSyncedWired = wired;
        lastSyncedSuppressed = suppressed;
        lastSyncedCircuit = circuit;
        sync();
    }

    // ---- persistence ----

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // The priority ordinal is saved under the key Tier; network, offered panel, stagger and
        // policy counter are not saved and are rebuilt after load.
        tag.putInt("Energy", energy);
        tag.putInt("Tier", managed.priorityOrdinal());
        tag.putInt("Lock", managed.lockOrdinal());
        tag.putBoolean("Sealed", sealed);
        tag.putLong("MoveStart", moveStart);
        tag.putInt("MoveTicks", moveTicks);
        tag.putInt("Height", columnHeight);
        tag.putBoolean("Governed", governed);
        tag.putBoolean("Lockdown", lockdown);
        tag.putBoolean("Released", released);
        tag.putBoolean("Commanded", commanded);
        tag.putBoolean("HouseSealed", houseSealed);
        tag.putBoolean("Dusk", dusk);
        BoreLinks.save(tag, bores);
        if (panelPos != null) {
            tag.putLong("Panel", panelPos.asLong());
        }
        if (panelHousehold != null) {
            tag.putUUID("PanelHousehold", panelHousehold);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Height is read first because capacityFe depends on it and stored energy is capped to it;
        // a missing Height falls back to 2.
        columnHeight = clampHeight(tag.contains("Height") ? tag.getInt("Height") : 2);
        energy = Math.min(capacityFe(), tag.getInt("Energy"));
        // Priority and lock keep their defaults when no Tier is saved.
        if (tag.contains("Tier")) {
            managed.load(tag.getInt("Tier"), tag.getInt("Lock"));
        }
        sealed = tag.getBoolean("Sealed");
        // A missing start tick means at rest; a missing duration is recomputed from tier and
        // height, never below 1.
        moveStart = tag.contains("MoveStart") ? tag.getLong("MoveStart") : Long.MIN_VALUE;
        moveTicks = Math.max(1, tag.contains("MoveTicks") ? tag.getInt("MoveTicks") : tier().travelTicksFor(columnHeight));
        governed = tag.getBoolean("Governed");
        lockdown = tag.getBoolean("Lockdown");
        released = tag.getBoolean("Released");
        commanded = tag.getBoolean("Commanded");
        houseSealed = tag.getBoolean("HouseSealed");
        dusk = tag.getBoolean("Dusk");
        bores.clear();
        bores.addAll(BoreLinks.load(tag));
        panelPos = tag.contains("Panel") ? BlockPos.of(tag.getLong("Panel")) : null;
        panelHousehold = tag.hasUUID("PanelHousehold") ? tag.getUUID("PanelHousehold") : null;
        // Primes a policy pass; on a block entity that has not ticked yet, the first tick's
        // stagger replaces it.
        sincePolicy = POLICY_TICKS;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Client payload in a fresh tag without the superclass data, carrying stroke timing,
        // energy, last intake and server-computed flags for the goggles.
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("Sealed", sealed);
        tag.putLong("MoveStart", moveStart);
        tag.putInt("MoveTicks", moveTicks);
        tag.putInt("Height", columnHeight);
        tag.putInt("Energy", energy);
        tag.putInt("Intake", lastIntake);
        // Powered is computed here because the client lacks the managed state hasPower needs.
        tag.putBoolean("Powered", !managed.isSuppressed() && ShutterPower.canAffordCycle(energy, columnHeight));
        tag.putBoolean("Governed", governed);
        tag.putBoolean("Wired", network != null);
        tag.putBoolean("Suppressed", managed.isSuppressed());
        tag.putInt("Circuit", network == null ? 0 : network.size());
        tag.putBoolean("Lockdown", lockdown);
        tag.putBoolean("Released", released);
        tag.putBoolean("HouseSealed", houseSealed);
        tag.putBoolean("Commanded", commanded);
        tag.putBoolean("Dusk", dusk);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Governed, wired, suppressed, circuit size and powered go into client-only fields so the
        // server-side fields keep their meaning, while orders are written directly.
        sealed = tag.getBoolean("Sealed");
        moveStart = tag.contains("MoveStart") ? tag.getLong("MoveStart") : Long.MIN_VALUE;
        // getUpdateTag always includes MoveTicks; the floor of 1 keeps stroke timing away from a
        // zero duration.
        moveTicks = Math.max(1, tag.getInt("MoveTicks"));
        columnHeight = clampHeight(tag.contains("Height") ? tag.getInt("Height") : 2);
        energy = Math.min(capacityFe(), tag.getInt("Energy"));
        lastIntake = tag.getInt("Intake");
        clientPowered = tag.getBoolean("Powered");
        clientGoverned = tag.getBoolean("Governed");
        clientWired = tag.getBoolean("Wired");
        clientSuppressed = tag.getBoolean("Suppressed");
        clientCircuitSize = tag.getInt("Circuit");
        lockdown = tag.getBoolean("Lockdown");
        released = tag.getBoolean("Released");
        houseSealed = tag.getBoolean("HouseSealed");
        commanded = tag.getBoolean("Commanded");
        dusk = tag.getBoolean("Dusk");
    }

    @Override
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket pkt, HolderLookup.Provider registries) {
        CompoundTag tag = pkt.getTag();
        // A packet without a tag changes nothing.
        if (tag != null) {
            handleUpdateTag(tag, registries);
        }
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries the getUpdateTag payload.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void setRemoved() {
        // Leaving the world dirties the circuit so the rest of it rebuilds without this shutter.
        super.setRemoved();
        invalidateNetwork();
    }

    @Nullable
    public static BlastShutterBE at(@Nullable Level level, BlockPos pos) {
        // Null when the level is missing, the position is not loaded, or the block entity there is
        // not a shutter.
        if (level == null || !level.isLoaded(pos)) {
            return null;
        }
        return level.getBlockEntity(pos) instanceof BlastShutterBE shutter ? shutter : null;
    }

    @Override
    public @Nullable BlockPos governingPanel() {
        // The recorded panel position, even if that panel is not loaded or no longer accepts this
        // shutter.
        return panelPos;
    }
}
