/*
 * Runs a powered door on the server. The door keeps a small charge that the wire network feeds
 * through a receive-only storage view. It pays one FE each tick to idle and a fixed cost each time
 * it cycles, and it times its swing from a recorded start tick so that a reversal partway through
 * resumes smoothly. The server tick runs in a fixed order: roll the intake counter, rebuild and
 * solve the network, drain, poll the security panel every 40 ticks, check for nearby players every
 * 5 ticks, then push a throttled readout. The server fills the client copies of its state through
 * the update tag, and getters switch between server and client fields by side.
 */
package com.alsator.blockentity;

import com.alsator.block.DoorOpening;
import com.alsator.block.DoorProximity;
import com.alsator.block.DoorTravel;
import com.alsator.block.PoweredDoorBlock;
import com.alsator.client.PoweredDoorEffects;
import com.alsator.power.BoreLinks;
import com.alsator.power.DoorPower;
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
import com.alsator.security.PanelSweep;
import com.alsator.security.SecurityIdentity;
import com.alsator.security.SecurityLink;
import com.alsator.security.SecurityRoster;
import com.alsator.security.SecuritySegment;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

/**
 * Acts as its own grid node, but reports an empty zero-size buffer to the network; the real charge
 * lives in energyView, which the network reaches through attachedStorage.
 */
public class PoweredDoorBE extends BlockEntity implements FeGridMember, FeManagedLoad, SecurityDevice, BoreLinks.Socket, GovernedDevice, IHaveGoggleInformation {

    /**
     * Fallback move length, used only when a saved or synced tag has no MoveTicks.
     */
    public static final int MOVE_TICKS = 18;
    private static final int IDLE_DRAIN = 1;
    /**
     * Charge taken by spendCycle, and also the level hasPower needs, so a full 480 buffer covers
     * three cycles before it must refill.
     */
    private static final int CYCLE_COST = 160;
    public static final int REFUSE_TICKS = 15;
    /**
     * Hard cap on energy; receiveEnergy, loadAdditional and handleUpdateTag all clamp to it.
     */
    private static final int BUFFER = 480;
    private static final int TRANSFER_RATE = 128;
    /**
     * Used only by the tooltip, which warns when charge is below this and nothing came in last
     * tick.
     */
    private static final int WORKING_RESERVE = 320;

    /**
     * The readout is checked at most once every 10 ticks, and it is only resent when energy has
     * moved by 20 or more or another readout field changed.
     */
    private static final int SYNC_INTERVAL_TICKS = 10;
    private static final int SYNC_STEP = 20;

    private int energy;

    @Nullable
    private FeWireNetwork network;


    /**
     * ratedDraw is recomputed every tick; measuredDraw is reset to the idle drain each tick, and
     * any spendCycle later that tick adds 160 on top.
     */
    private int ratedDraw;
    private int measuredDraw;

    /**
     * intake sums FE accepted since the last server tick; tick copies it into lastIntake and
     * zeroes it, so lastIntake is the previous tick's total.
     */
    private int intake;
    private int lastIntake;


    /**
     * MIN_VALUE acts as a sentinel that makes the next pushReadout treat everything as changed.
     */
    private int lastSyncedEnergy = Integer.MIN_VALUE;
    private int ticksSinceSync;
    private boolean lastSyncedWired;
    private boolean lastSyncedSuppressed;
    private int lastSyncedCircuit;

    /**
     * Written only by handleUpdateTag, and read in place of server state when the level is client
     * side.
     */
    private boolean clientWired;
    private boolean clientSuppressed;
    private int clientCircuitSize;

    private final FeManagedState managed = new FeManagedState();

    /**
     * Storage view that only receives charge. It accepts the smaller of the offer and the free
     * space, so with energy 400 an offer of 128 accepts 80, and a full buffer returns 0 before
     * anything changes.
     */
    private final IEnergyStorage energyView = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int amount, boolean simulate) {
            int accepted = Math.min(amount, BUFFER - energy);
            if (accepted <= 0) return 0;
            if (!simulate) {
                energy += accepted;
                intake += accepted;
                setChanged();
            }
            return accepted;
        }

        @Override
        public int extractEnergy(int amount, boolean simulate) {
            // Extraction is always refused, so neighbours can never pull charge out of the door.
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
     * Policy is refreshed from the panel every 40 ticks; proximity is checked every 5 ticks.
     */
    private static final int POLICY_TICKS = 40;
    private static final int PROXIMITY_TICKS = 5;

    /**
     * Number of ticks the door stays held open after the last nearby authorised player was seen.
     */
    private static final int PROXIMITY_HOLD = 30;

    @Nullable
    private BlockPos panelPos;

    /**
     * Household captured from the linked panel; panel() uses it to confirm the block at panelPos
     * still accepts this door, and the circuit search uses it to pick a matching panel.
     */
    @Nullable
    private UUID panelHousehold;

    /**
     * Candidate panel pushed in by offerPanel; it is only recorded while no panel is linked.
     */
    @Nullable
    private BlockPos offeredPanel;

    /**
     * Snapshot copied from the panel; on the server its presence is what makes the door governed.
     * loseLink keeps it, so the last clearance still applies after the panel is lost.
     */
    @Nullable
    private SecurityRoster roster;

    private boolean linked;

    private int required = 1;

    private boolean failSecure = true;

    private int proximity;

    private boolean lockdown;

    private boolean entrance;

    private boolean released;

    private boolean sealed;

    /**
     * Starts at the poll interval, so the first server tick polls the panel at once.
     */
    private int sincePolicy = POLICY_TICKS;

    private int sinceProximity;
    /**
     * False until the first poll; that poll sets the offset that spreads doors across ticks.
     */
    private boolean staggered;

    private boolean clientGoverned;

    private boolean clientLinked;

    private boolean autoOpened;

    /**
     * Game time until which a nearby player keeps this door wanting to stay open; the partner leaf
     * reads it too.
     */
    private long proximityHoldUntil;

    private boolean open;

    /**
     * MIN_VALUE means no move has been recorded, so progress reports fully open or fully shut from
     * open alone.
     */
    private long moveStart = Long.MIN_VALUE;

    private int moveTicks = DoorOpening.SWING.ticks();

    private long refuseAt = Long.MIN_VALUE;
    /**
     * Bitmask of client cues already played for the move that started at clientCueStamp.
     */
    private long clientCueStamp = Long.MIN_VALUE;
    private int clientCuesFired;

    private boolean clientLoopRunning;

    private DoorOpening style = DoorOpening.SWING;

    private boolean seam;

    /**
     * Last input value seen by updatePowered; it is saved so a reload does not look like a new
     * change.
     */
    private boolean lastPowered;

    private final List<BlockPos> bores = new ArrayList<>(1);

    public PoweredDoorBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        // Defaults to CRITICAL; loadAdditional overrides this only when a saved Tier is present.
        managed.setPriority(FePriority.CRITICAL);
    }

    /**
     * Elapsed time includes the partial tick so the animation stays smooth between ticks;
     * DoorTravel turns it into openness for the current direction.
     */
    public float progress(float partialTick) {
        if (level == null || moveStart == Long.MIN_VALUE) {
            return open ? 1f : 0f;
        }
        return DoorTravel.openness(level.getGameTime() - moveStart + partialTick, moveTicks, open);
    }

    public boolean settled() {
        return level == null || moveStart == Long.MIN_VALUE
            || DoorTravel.settled(level.getGameTime(), moveStart, moveTicks);
    }

    public int moveTicks() {
        return moveTicks;
    }

    public int elapsedTicks() {
        if (level == null || moveStart == Long.MIN_VALUE) return moveTicks;
        // Clamped to 0..moveTicks, so a start stamp from the future or a long finished move never
        // yields a value out of range.
        return (int) Mth.clamp(level.getGameTime() - moveStart, 0L, (long) moveTicks);
    }

    public int remainingTicks() {
        if (level == null || moveStart == Long.MIN_VALUE) return 0;
        return DoorTravel.remaining(level.getGameTime(), moveStart, moveTicks);
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * Reads the current openness before flipping the direction, so a door reversed mid-swing
     * resumes from where it is instead of snapping back. moveTicks is refreshed from the effective
     * style and kept at least 1.
     */
    public void setOpen(boolean open) {
        if (this.open == open) {
            return;
        }
        float progress = progress(0f);
        this.open = open;
        if (level != null) {
            moveTicks = Math.max(1, effectiveStyle().ticks());
            moveStart = DoorTravel.resumeStart(level.getGameTime(), moveTicks, progress, open);
        }
        sync();
    }

    /**
     * Server only; stamps the game time and syncs so clients can play the refusal for
     * REFUSE_TICKS.
     */
    public void markRefused() {
        if (level == null || level.isClientSide()) {
            return;
        }
        refuseAt = level.getGameTime();
        sync();
    }

    /**
     * Returns how far through the refusal window the door is as 0..1, or -1 outside it. Refused at
     * 100, read at time 107 with partial 0.5, gives 7.5 / 15 = 0.5; at age 15 or more it gives -1.
     */
    public float refusedFor(float partialTick) {
        if (level == null || refuseAt == Long.MIN_VALUE) return -1f;
        float age = (float) (level.getGameTime() - refuseAt) + partialTick;
        if (age < 0f || age >= REFUSE_TICKS) return -1f;
        return age / REFUSE_TICKS;
    }

    public IEnergyStorage energyHandle() {
        return energyView;
    }

    public static int drawPerTick() {
        return IDLE_DRAIN;
    }

    public static int cycleCost() {
        return CYCLE_COST;
    }

    public int storedFe() {
        return energy;
    }

    public int capacityFe() {
        return BUFFER;
    }

    /**
     * A door switched off by the distribution panel counts as unpowered even with a full buffer.
     */
    public boolean hasPower() {
        return !managed.isSuppressed() && energy >= CYCLE_COST;
    }

    /**
     * Takes the cycle cost only when the whole amount is present; with 150 stored it returns false
     * and changes nothing.
     */
    public boolean spendCycle() {
        if (managed.isSuppressed()) {
            return false;
        }
        if (energy >= CYCLE_COST) {
            energy -= CYCLE_COST;
            measuredDraw += CYCLE_COST;
            setChanged();
            return true;
        }
        return false;
    }

    /**
     * Checks run in order: fire release, then seal, then lockdown, then governance. Under release
     * only a non-entrance door frees by hand, and an entrance refuses even its owner. A seal
     * admits only the owner. An ungoverned or fail-open door always frees by hand.
     */
    public boolean mayReleaseByHand(@Nullable Player player) {
        if (released) {
            return !entrance;
        }
        if (sealed) {
            return isOwner(player);
        }
        if (lockdown) {
            return false;
        }
        return !governed() || !failSecure;
    }

    /**
     * Version with no player, used by the tooltip; a seal always refuses here because no owner can
     * be checked.
     */
    public boolean mayReleaseByHand() {
        if (released) {
            return !entrance;
        }
        if (sealed) {
            return false;
        }
        if (lockdown) {
            return false;
        }
        return !governed() || !failSecure;
    }

    /**
     * The requested draw depends only on the current charge, as worked out by DoorPower.
     */
    private int intendedDraw() {
        return DoorPower.ratedDrawFor(energy);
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
    public SecurityDevice.DeviceClass deviceClass() {
        return SecurityDevice.DeviceClass.DOOR;
    }

    /**
     * An open door reports ACTIVE whatever its charge; a shut door is IDLE only if it could afford
     * a cycle.
     */
    @Override
    public SecurityDevice.DeviceState deviceState() {
        if (open) {
            return SecurityDevice.DeviceState.ACTIVE;
        }
        return hasPower() ? SecurityDevice.DeviceState.IDLE : SecurityDevice.DeviceState.UNPOWERED;
    }

    @Override
    public float integrity() {
        return -1f;
    }

    /**
     * On the client this reads the synced Governed flag, because the roster is never sent.
     */
    public boolean governed() {
        return level != null && level.isClientSide() ? clientGoverned : roster != null;
    }

    public boolean linkedHere() {
        return level != null && level.isClientSide() ? clientLinked : linked;
    }

    public int requiredLevel() {
        return required;
    }

    public int proximityRadius() {
        return proximity;
    }

    public boolean failSecure() {
        return failSecure;
    }

    @Nullable
    public BlockPos panelPos() {
        return panelPos;
    }

    @Override
    @Nullable
    public BlockPos governingPanel() {
        return panelPos;
    }

    /**
     * An ungoverned door lets anyone operate it. Under release an entrance still needs the owner.
     * A seal admits only the owner. Lockdown admits only the owner, and only at an entrance.
     * Otherwise the player must pass the roster at the required level, and a null player is
     * refused.
     */
    public boolean mayOperate(@Nullable Player player) {
        if (roster == null) {
            return true;
        }
        if (released) {
            return !entrance || isOwner(player);
        }
        if (sealed) {
            return isOwner(player);
        }
        if (lockdown) {
            return entrance && isOwner(player);
        }
        return player != null && roster.passes(player.getUUID(), required);
    }

    private boolean isOwner(@Nullable Player player) {
        return player != null && roster != null && roster.isOwner(player.getUUID());
    }

    public boolean lockedDown() {
        return lockdown;
    }

    public boolean released() {
        return released;
    }

    public boolean isEntrance() {
        return entrance;
    }

    /**
     * Logs the attempt only when the governing panel is currently reachable and accepts this door.
     */
    public void noteAccess(Player player, boolean granted) {
        HomeSecurityPanelBE panel = panel();
        if (panel != null) {
            panel.recordAccess(player, worldPosition, deviceName().getString(), required, granted);
        }
    }

    /**
     * Returns null if the panel's chunk is unloaded, if the block there is not a panel, or if the
     * identity check rejects this door, so callers never act on a replaced panel.
     */
    @Nullable
    public HomeSecurityPanelBE panel() {
        if (level == null || panelPos == null || !level.isLoaded(panelPos)) {
            return null;
        }
        return level.getBlockEntity(panelPos) instanceof HomeSecurityPanelBE panel
            && SecurityIdentity.accepts(level, panelHousehold, worldPosition, panel)
            ? panel : null;
    }

    /**
     * Resolves contact from the current panel, whether a position is remembered and loaded, and
     * whether a circuit or offer exists to search. UNKNOWN leaves every field untouched, a lost
     * state drops the link, and a found panel is recorded, clears any pending offer and has its
     * policy adopted.
     */
    private void refreshPolicy() {
        if (level == null) {
            return;
        }
        SecurityLink.Contact contact = SecurityLink.resolve(panel(), panelPos != null,
            panelPos != null && level.isLoaded(panelPos),
            network != null || offeredPanel != null, this::searchCircuit);
        if (contact.state() == SecurityLink.UNKNOWN) return;
        if (contact.state().isLost()) {
            loseLink();
            return;
        }
        HomeSecurityPanelBE panel = (HomeSecurityPanelBE) contact.panel();
        if (panel == null) {
            return;
        }
        panelPos = panel.getBlockPos();
        panelHousehold = SecurityIdentity.householdOf(panel);
        offeredPanel = null;
        adopt(panel);
    }

    /**
     * Clears the position and the lockdown and release flags, but keeps the roster and clearance
     * level, so governed() stays true and the door keeps enforcing the last clearance. It syncs
     * only when a flag actually changed.
     */
    private void loseLink() {
        panelPos = null;
        if (linked || lockdown || released) {
            linked = false;
            lockdown = false;
            released = false;
            setChanged();
            sync();
        }
    }

    /**
     * Copies the full policy from the panel on every poll, but syncs only when a synced field
     * changed, so a steady link sends no packet every 40 ticks. The roster is not sent to clients,
     * so a change to the roster alone needs no sync.
     */
    private void adopt(HomeSecurityPanelBE panel) {
        boolean wasLinked = linked;
        linked = true;
        int oldRequired = required;
        int oldProximity = proximity;
        boolean oldFailSecure = failSecure;
        boolean hadRoster = roster != null;

        boolean oldLockdown = lockdown;
        boolean oldEntrance = entrance;
        boolean oldReleased = released;
        boolean oldSealed = sealed;
        roster = panel.rosterSnapshot();
        required = panel.requiredLevel(worldPosition);
        failSecure = panel.failSecure();
        proximity = panel.proximity(worldPosition);
        lockdown = panel.lockedDown();
        entrance = panel.isEntrance(worldPosition);
        released = panel.released();
        sealed = panel.houseSealed();
        setChanged();
        // A fresh lockdown or seal shuts an open door unless fire release is on
        if (((lockdown && !oldLockdown) || (sealed && !oldSealed)) && open && !released) {
            PoweredDoorBlock.driveProximity(level, worldPosition, false);
        }
        if (!hadRoster || !wasLinked || oldRequired != required
            || oldProximity != proximity || oldFailSecure != failSecure
            || oldLockdown != lockdown || oldEntrance != entrance
            || oldReleased != released || oldSealed != sealed) {
            sync();
        }
    }

    /**
     * Prefers the nearest matching panel on the circuit; the offered panel is only a fallback.
     */
    @Nullable
    private HomeSecurityPanelBE searchCircuit() {
        HomeSecurityPanelBE ambient = PanelSweep.nearest(level, network, worldPosition,
            SecuritySegment.policyAnchor(level, worldPosition), panelHousehold);
        return ambient != null ? ambient : SecurityIdentity.offered(level, offeredPanel, worldPosition, panelHousehold);
    }

    /**
     * Auto-opening stops under lockdown unless release is on, and under a seal it stops for every
     * door but an entrance.
     */
    private void tickProximity() {
        if (level == null || proximity <= 0) {
            return;
        }
        if (lockdown && !released) {
            return;
        }
        if (sealed && !released && !entrance) {
            return;
        }
        // Runs the player scan only once every five ticks.
        if (++sinceProximity < PROXIMITY_TICKS) {
            return;
        }
        sinceProximity = 0;

        // For a paired door, the sensing point is the middle between the two leaves; otherwise it
        // is this block. The height is one block above the door's position.
        BlockPos partner = PoweredDoorBlock.partnerOf(level, worldPosition, getBlockState());
        BlockPos anchor = partner == null ? worldPosition : partner;

        double doorX = DoorProximity.axisCentre(worldPosition.getX(), anchor.getX());
        double doorY = worldPosition.getY() + 1.0;
        double doorZ = DoorProximity.axisCentre(worldPosition.getZ(), anchor.getZ());
        boolean near = false;
        // Only non-spectators who pass mayOperate count, so an unauthorised player standing close
        // never opens the door.
        for (Player player : level.players()) {
            if (player.isSpectator()) {
                continue;
            }
            if (DoorProximity.inRange(player.getX(), player.getY(), player.getZ(),
                doorX, doorY, doorZ, proximity) && mayOperate(player)) {
                near = true;
                break;
            }
        }
        long now = level.getGameTime();
        // A nearby player extends the hold and opens a shut door that can pay for it. The door
        // closes again only if it opened itself, the hold has run out, the swing has settled, and
        // the partner leaf is not still holding open.
        if (near) {
            proximityHoldUntil = now + PROXIMITY_HOLD;
            if (!open && hasPower()) {
                PoweredDoorBlock.driveProximity(level, worldPosition, true);
            }
        } else if (autoOpened && open && now >= proximityHoldUntil && settled()
            && !partnerHoldsOpen(partner)) {
            PoweredDoorBlock.driveProximity(level, worldPosition, false);
        }
    }

    private boolean partnerHoldsOpen(@Nullable BlockPos partner) {
        if (level == null || partner == null || !level.isLoaded(partner)) {
            return false;
        }
        return level.getBlockEntity(partner) instanceof PoweredDoorBE other
            && other.proximityWantsOpen(level.getGameTime());
    }

    /**
     * Read by the partner leaf, so a player near either leaf keeps both leaves open.
     */
    private boolean proximityWantsOpen(long gameTime) {
        return proximity > 0 && gameTime < proximityHoldUntil;
    }

    @Override
    public void repoll() {
        // Forces a panel poll on the next server tick.
        sincePolicy = POLICY_TICKS;
    }

    /**
     * Ignored while a panel is linked, and ignored when the same panel is offered again, so
     * repeated offers do not keep forcing polls.
     */
    @Override
    public void offerPanel(BlockPos panel) {
        if (panelPos == null && panel != null && !panel.equals(offeredPanel)) {
            offeredPanel = panel.immutable();
            sincePolicy = POLICY_TICKS;
        }
    }

    /**
     * Dropping the linked panel forces a repoll so the door can find another panel at once; the
     * clearance already adopted stays in force.
     */
    @Override
    public void releasePanel(BlockPos panel) {
        if (panel == null) return;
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

    public void clearAutoOpen() {
        autoOpened = false;
    }

    public void markAutoOpen() {
        autoOpened = true;
    }

    /**
     * Effects run only while the door is moving or inside the refusal window.
     */
    public void clientTick() {
        if (level == null || !level.isClientSide()) {
            return;
        }
        if (!settled() || refusedFor(0f) >= 0f) {
            PoweredDoorEffects.tick(this);
        }
    }

    /**
     * Lets each cue fire once per move. A new moveStart clears the mask. Cue 2 sets bit 4, so a
     * second claim of cue 2 in the same move returns false. Cue must be 0..31 to fit the int mask.
     */
    public boolean claimCue(int cue) {
        if (clientCueStamp != moveStart) {
            clientCueStamp = moveStart;
            clientCuesFired = 0;
        }
        int bit = 1 << cue;
        if ((clientCuesFired & bit) != 0) {
            return false;
        }
        clientCuesFired |= bit;
        return true;
    }

    public boolean loopRunning() {
        return clientLoopRunning;
    }

    public void setLoopRunning(boolean loopRunning) {
        clientLoopRunning = loopRunning;
    }

    /**
     * Server tick; the order matters, since draw and policy read the network state built just
     * before them.
     */
    public void tick() {
        if (level == null || level.isClientSide()) {
            return;
        }

        lastIntake = intake;
        intake = 0;

        // A missing or dirty network is rebuilt from this node; if pruning bores reports a change,
        // the rest of this tick is skipped.
        if (network == null || network.isDirty()) {
            if (BoreLinks.prune(level, this)) {
                return;
            }
            FeWireNetwork.buildFrom(this);
        }
        if (network != null) {
            network.solveOnce(level);
        }
        // Without a network that is actively PDU-managed, any shed flag is cleared so the door
        // cannot stay switched off.
        if (network == null || !network.isPduManaged(level.getGameTime())) {
            setManagedShed(false);
        }
        // A door forced off asks for nothing; otherwise it asks for a rate based on its charge.
        ratedDraw = managed.isForcedOff() ? 0 : intendedDraw();
        measuredDraw = 0;
        if (!managed.isSuppressed() && energy >= IDLE_DRAIN) {
            energy -= IDLE_DRAIN;
            measuredDraw = IDLE_DRAIN;
            setChanged();
        }
        // The first poll resets the counter to an offset of 0..39 taken from the position, so the
        // next poll comes 40 minus that offset ticks later; after that the counter resets to 0 and
        // doors stay spread across ticks.
        if (++sincePolicy >= POLICY_TICKS) {
            // The first poll is offset by position so doors don't all refresh on the same tick
            sincePolicy = staggered ? 0 : Math.floorMod(worldPosition.asLong(), POLICY_TICKS);
            staggered = true;
            refreshPolicy();
        }
        tickProximity();

        pushReadout();
    }

    /**
     * The counter is reset only when something is sent, so once 10 ticks have passed the check
     * runs every tick until a change appears. For example, going from 300 to 285 sends nothing,
     * but going from 170 to 155 crosses the cycle cost and does send.
     */
    private void pushReadout() {
        if (ticksSinceSync < SYNC_INTERVAL_TICKS) {
            ticksSinceSync++;
            return;
        }
        boolean wired = network != null;
        boolean suppressed = managed.isSuppressed();
        int circuit = wired ? network.size() : 0;
        boolean changed = lastSyncedEnergy == Integer.MIN_VALUE
            || Math.abs(energy - lastSyncedEnergy) >= SYNC_STEP
            || (energy >= CYCLE_COST) != (lastSyncedEnergy >= CYCLE_COST)
            || wired != lastSyncedWired
            || suppressed != lastSyncedSuppressed
            || circuit != lastSyncedCircuit;
        if (!changed) {
            return;
        }
        ticksSinceSync = 0;
        lastSyncedEnergy = energy;
        lastSyncedWired = wired;
        lastSyncedSuppressed = suppressed;
        lastSyncedCircuit = circuit;
        sync();
    }

    public boolean wasPowered() {
        return lastPowered;
    }

    /**
     * Returns true only on a change of value, so callers can react to edges alone.
     */
    public boolean updatePowered(boolean powered) {
        if (lastPowered == powered) {
            return false;
        }
        lastPowered = powered;
        setChanged();
        return true;
    }

    public DoorOpening style() {
        return style;
    }

    public boolean paired() {
        return level != null && PoweredDoorBlock.isPaired(level, worldPosition, getBlockState());
    }

    /**
     * The block state limits which styles are offered, and the pairing decides the style that
     * actually applies.
     */
    public DoorOpening effectiveStyle() {
        return PoweredDoorBlock.offeredBy(getBlockState(), style).effective(paired());
    }

    /**
     * A seam is only drawn on a paired door, even when the flag is set.
     */
    public boolean seamDrawn() {
        return seam && paired();
    }

    public boolean hasSeam() {
        return seam;
    }

    public void setSeam(boolean seam) {
        if (this.seam == seam) {
            return;
        }
        this.seam = seam;
        sync();
    }

    /**
     * Steps through only the styles offered and always syncs, even if the style wrapped back to
     * the same value.
     */
    public DoorOpening cycleStyle(boolean forward, Set<DoorOpening> offered) {
        style = style.next(forward, offered);
        sync();
        return style;
    }

    public void setStyle(DoorOpening style) {
        if (this.style == style) {
            return;
        }
        this.style = style;
        sync();
    }

    /**
     * These three helpers pick the synced copy on the client and the live value on the server, so
     * the tooltip reads correctly on either side.
     */
    private boolean suppressedHere() {
        return level != null && level.isClientSide() ? clientSuppressed : managed.isSuppressed();
    }

    private boolean wiredHere() {
        return level != null && level.isClientSide() ? clientWired : network != null;
    }

    private int circuitSizeHere() {
        if (level != null && level.isClientSide()) {
            return clientCircuitSize;
        }
        return network == null ? 0 : network.size();
    }

    /**
     * The status line takes the first case that applies: switched off, then no power with its
     * hand-release rule, then open or shut. Power is judged from the synced energy on the client.
     */
    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        tooltip.add(FeGoggle.title(getBlockState().getBlock().getName()));

        if (suppressedHere()) {
            tooltip.add(FeGoggle.bad("Switched off from a distribution panel"));
        } else if (!hasPower()) {
            tooltip.add(FeGoggle.bad(sealed ? "No power, owner hand release only"
                : (mayReleaseByHand() ? "No power, hand release only" : "No power, locked")));
        } else {
            tooltip.add(open ? FeGoggle.ok("Open") : FeGoggle.ok("Shut"));
        }

        tooltip.add(FeGoggle.stored(energy, BUFFER));
        tooltip.add(FeGoggle.supplyDemand(lastIntake, intendedDraw()));
        if (!wiredHere()) {
            tooltip.add(FeGoggle.bad("Not on a circuit"));
        } else {
            // Warns only when no charge came in last tick and the buffer is below the working
            // reserve.
            if (lastIntake <= 0 && energy < WORKING_RESERVE) {
                tooltip.add(FeGoggle.bad("On a circuit, but nothing is feeding it"));
            }
            tooltip.add(FeGoggle.dim("Circuit: " + circuitSizeHere() + " blocks"));
        }

        // Security lines follow the same precedence as mayOperate: release, then seal, then
        // lockdown, then normal clearance.
        if (!governed()) {
            tooltip.add(FeGoggle.dim("No security panel on this circuit"));
        } else if (!linkedHere()) {
            tooltip.add(FeGoggle.warn("Security panel lost, holding the last clearance"));
        } else if (released) {
            tooltip.add(FeGoggle.warn(entrance ? "Fire release, entrance still owner only" : "Fire release, open to all"));
        } else if (sealed) {
            tooltip.add(FeGoggle.bad(entrance ? "AWAY+, entrance, opens for the owner" : "AWAY+, owner only, on a click"));
        } else if (lockdown) {
            tooltip.add(FeGoggle.bad(entrance ? "Lockdown, entrance, owner only" : "Lockdown, sealed"));
        } else {
            tooltip.add(FeGoggle.dim("Needs " + Clearance.badge(required).getString()));
            if (entrance) {
                tooltip.add(FeGoggle.dim("Entrance: the way back in during a lockdown"));
            }
            if (proximity > 0) {
                tooltip.add(FeGoggle.dim("Opens within " + proximity + " blocks"));
            }
        }
        tooltip.add(FeGoggle.dim("Opening: " + effectiveStyle().key()));
        return true;
    }

    @Override
	public BlockPos borePosition() {
		return worldPosition;
	}

    /**
     * BoreLinks picks between this block and the one above it as the anchor for the foreign
     * position.
     */
    @Override
	public BlockPos boreAnchorFor(BlockPos foreign) {
		return BoreLinks.anchorFor(foreign, worldPosition, worldPosition.above());
	}

    @Override
	public List<BlockPos> bores() {
		return bores;
	}

    /**
     * Duplicate positions are refused; the stored copy is made immutable so a mutable position
     * passed in cannot change it later.
     */
    @Override
	public boolean addBore(BlockPos panel) {
		if (bores.contains(panel)) {
			return false;
		}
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
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
		}
	}

    @Override
    public long nodeKey() {
        return worldPosition.asLong();
    }

    /**
     * The network sees no internal buffer; writes are ignored, and charge reaches the door only
     * through attachedStorage at up to 128 per transfer.
     */
    @Override
	public int storedEnergy() {
		return 0;
	}

    @Override
	public void setStoredEnergy(int energy) {
	}

    @Override
	public int bufferCapacity() {
		return 0;
	}

    @Override
    public int transferRate() {
        return TRANSFER_RATE;
    }

    @Override
    public IEnergyStorage attachedStorage() {
        return energyView;
    }

    /**
     * Counts as gone once removed or moved to another level, so stale members are dropped from the
     * network.
     */
    @Override
    public boolean isGone(Level level) {
        return isRemoved() || getLevel() != level;
    }

    @Override
    public void setLastFlow(int absDelta) {
    }

    @Override
    public void adoptNetwork(FeWireNetwork network) {
        this.network = network;
    }

    @Nullable
    @Override
    public FeWireNetwork network() {
        return network;
    }

    /**
     * Marks the shared network dirty so every member rebuilds it, then drops the reference; it
     * also forces a policy poll and a full readout on the next tick.
     */
    @Override
    public void invalidateNetwork() {
        if (network != null) {
            network.markDirty();
            network = null;
        }
        sincePolicy = POLICY_TICKS;
        lastSyncedEnergy = Integer.MIN_VALUE;
        ticksSinceSync = SYNC_INTERVAL_TICKS;
    }

    /**
     * Flag 2 sends the block update to clients without a neighbour update.
     */
    private void sync() {
        setChanged();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    /**
     * Saves the door and policy state; the network, refuseAt and client copies are not saved,
     * since they are rebuilt or only shown briefly.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putBoolean("Open", open);
        tag.putLong("MoveStart", moveStart);
        tag.putInt("MoveTicks", moveTicks);
        tag.putString("Style", style.name());
        tag.putBoolean("Seam", seam);
        tag.putBoolean("Powered", lastPowered);
        tag.putInt("Energy", energy);
        tag.putInt("Required", required);
        tag.putBoolean("FailSecure", failSecure);
        tag.putInt("Proximity", proximity);
        tag.putBoolean("Lockdown", lockdown);
        tag.putBoolean("Entrance", entrance);
        tag.putBoolean("Released", released);
        tag.putBoolean("Sealed", sealed);
        tag.putBoolean("Linked", linked);
        tag.putBoolean("AutoOpened", autoOpened);
        tag.putInt("Tier", managed.priorityOrdinal());
        tag.putInt("Lock", managed.lockOrdinal());
        BoreLinks.save(tag, bores);
        if (panelPos != null) {
            tag.putLong("Panel", panelPos.asLong());
        }
        if (panelHousehold != null) {
            tag.putUUID("PanelHousehold", panelHousehold);
        }
        if (roster != null) {
            tag.put("Roster", roster.save());
        }
    }

    /**
     * Missing keys fall back to a move length of MOVE_TICKS, a required level of 1, and
     * fail-secure on; energy is clamped to the buffer.
     */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        open = tag.getBoolean("Open");
        moveStart = tag.contains("MoveStart") ? tag.getLong("MoveStart") : Long.MIN_VALUE;
        moveTicks = Math.max(1, tag.contains("MoveTicks") ? tag.getInt("MoveTicks") : MOVE_TICKS);
        style = DoorOpening.byName(tag.getString("Style"));
        seam = tag.getBoolean("Seam");
        lastPowered = tag.getBoolean("Powered");
        energy = Math.min(BUFFER, tag.getInt("Energy"));
        required = Clearance.clamp(tag.contains("Required")
            ? tag.getInt("Required") : 1);
        failSecure = !tag.contains("FailSecure") || tag.getBoolean("FailSecure");
        proximity = tag.getInt("Proximity");
        lockdown = tag.getBoolean("Lockdown");
        entrance = tag.getBoolean("Entrance");
        released = tag.getBoolean("Released");
        sealed = tag.getBoolean("Sealed");
        linked = tag.getBoolean("Linked");
        autoOpened = tag.getBoolean("AutoOpened");
        // Without a saved Tier, the priority and lock keep their constructor values.
        if (tag.contains("Tier")) {
            managed.load(tag.getInt("Tier"), tag.getInt("Lock"));
        }
        bores.clear();
        bores.addAll(BoreLinks.load(tag));
        panelPos = tag.contains("Panel") ? BlockPos.of(tag.getLong("Panel")) : null;
        panelHousehold = tag.hasUUID("PanelHousehold") ? tag.getUUID("PanelHousehold") : null;
        if (tag.contains("Roster")) {
            SecurityRoster loaded = new SecurityRoster();
            loaded.load(tag.getCompound("Roster"));
            roster = loaded;
        } else {
            roster = null;
        }
    }

    /**
     * Sends the flags derived from server-only state (Governed, Wired, Suppressed, Circuit)
     * instead of the roster or network objects.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("Open", open);
        tag.putLong("MoveStart", moveStart);
        tag.putInt("MoveTicks", moveTicks);
        tag.putLong("RefuseAt", refuseAt);
        tag.putString("Style", style.name());
        tag.putBoolean("Seam", seam);
        tag.putInt("Energy", energy);
        tag.putBoolean("Governed", roster != null);
        tag.putInt("Required", required);
        tag.putInt("Proximity", proximity);
        tag.putBoolean("FailSecure", failSecure);
        tag.putBoolean("Lockdown", lockdown);
        tag.putBoolean("Entrance", entrance);
        tag.putBoolean("Released", released);
        tag.putBoolean("Sealed", sealed);
        tag.putBoolean("Linked", linked);
        tag.putInt("Intake", lastIntake);
        tag.putBoolean("Wired", network != null);
        tag.putBoolean("Suppressed", managed.isSuppressed());
        tag.putInt("Circuit", network == null ? 0 : network.size());
        return tag;
    }

    /**
     * Synced link and governance go into the client copies, not the server fields. A missing
     * FailSecure reads as false here, unlike loadAdditional.
     */
    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        open = tag.getBoolean("Open");
        moveStart = tag.contains("MoveStart") ? tag.getLong("MoveStart") : Long.MIN_VALUE;
        moveTicks = Math.max(1, tag.contains("MoveTicks") ? tag.getInt("MoveTicks") : MOVE_TICKS);
        style = DoorOpening.byName(tag.getString("Style"));
        seam = tag.getBoolean("Seam");
        energy = Math.min(BUFFER, tag.getInt("Energy"));
        required = Clearance.clamp(tag.getInt("Required"));
        proximity = tag.getInt("Proximity");
        failSecure = tag.getBoolean("FailSecure");
        lockdown = tag.getBoolean("Lockdown");
        entrance = tag.getBoolean("Entrance");
        released = tag.getBoolean("Released");
        sealed = tag.getBoolean("Sealed");
        clientLinked = tag.getBoolean("Linked");
        refuseAt = tag.contains("RefuseAt") ? tag.getLong("RefuseAt") : Long.MIN_VALUE;
        clientGoverned = tag.getBoolean("Governed");
        lastIntake = tag.getInt("Intake");
        clientWired = tag.getBoolean("Wired");
        clientSuppressed = tag.getBoolean("Suppressed");
        clientCircuitSize = tag.getInt("Circuit");
    }

    /**
     * A packet without a tag is ignored, so the state already held is kept.
     */
    @Override
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket pkt, HolderLookup.Provider registries) {
        CompoundTag tag = pkt.getTag();
        if (tag != null) {
            handleUpdateTag(tag, registries);
        }
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Releases the network when the block entity goes, so the remaining members rebuild without
     * it.
     */
    @Override
    public void setRemoved() {
        super.setRemoved();
        invalidateNetwork();
    }
}
