/*
 * Runs a two-terminal storage cell on the server each tick. It finds the distinct wire networks
 * beside its terminals and judges from each whether the grid is short and what it lets the cell
 * do. It feeds those facts to the trigger phase machine, and on each phase change switches the
 * port between charging and firing, marks the grids dirty and flips the FIRING block state.
 * Charging is then opened per port by that port's own grid. The client side only advances the
 * phase tick locally, starts the hum and whine sounds and emits sparks; state crosses over through
 * write/read, with extra fields in client packets.
 */
package com.alsator.blockentity;

import com.alsator.block.PowerConnectorBlock;
import com.alsator.block.StarterCapacitorBlock;
import com.alsator.block.StarterModeValueBox;
import com.alsator.client.StarterCapacitorSoundInstance;
import com.alsator.power.CapacitorDischarge;
import com.alsator.power.FeAttachment;
import com.alsator.power.FeBurstSource;
import com.alsator.power.FeGoggle;
import com.alsator.power.FeGridMember;
import com.alsator.power.FeGridSolver;
import com.alsator.power.FeLock;
import com.alsator.power.FeManagedLoad;
import com.alsator.power.FeManagedState;
import com.alsator.power.FeManagerView;
import com.alsator.power.FePriority;
import com.alsator.power.FeRates;
import com.alsator.power.FeSupply;
import com.alsator.power.FeWireNetwork;
import com.alsator.power.StarterClaims;
import com.alsator.power.StarterMode;
import com.alsator.power.StarterPort;
import com.alsator.power.StarterTrigger;
import com.alsator.registry.ModSounds;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.INamedIconOptions;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollOptionBehaviour;
import com.simibubi.create.foundation.gui.AllIcons;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

/**
 * Starter capacitor: a storage cell that charges from the wire grids on
 * its two terminals and discharges a burst into them when a grid goes
 * short or its trigger fires.
 *
 * The storage faces speak {@link FeSupply}; the cell is a
 * {@link FeManagedLoad} defaulting to LOW priority; the burst output is
 * a {@link FeBurstSource}.
 */
public class StarterCapacitorBE extends SmartBlockEntity implements IHaveGoggleInformation,
        FeSupply, FeManagedLoad, FeBurstSource {

    /**
     * Static, so every capacitor instance shares it: a claim one capacitor places on a network is
     * seen by all the others on it, and reaches their trigger as the claimed input.
     */
    private static final StarterClaims CLAIMS = new StarterClaims();

    /**
     * Holds the stored charge, the two IEnergyStorage faces, the per-port charge gates and the
     * burst discharge; it reads game time through the clock given in the constructor.
     */
    private final StarterPort port;
    /**
     * Driven by tick on the server; on the client it is only moved forward by restore and by
     * packets from read.
     */
    private final StarterTrigger trigger = new StarterTrigger();
    /**
     * Priority, lock and the shed, forced-off and suppressed flags that a grid manager sets; these
     * gate charging in tick and in ratedDrawFePerTick.
     */
    private final FeManagedState managed = new FeManagedState();
    /**
     * Null until addBehaviours runs, which is why mode() and loadFromItem check it.
     */
    private ScrollOptionBehaviour<ModeOption> mode;

    /** Server: game time the current burst started. */
    private long firingSince;
    /** Server: some attached grid is PDU-managed rather than legacy. */
    private boolean onManagedGrid;
    /** Server: anything at all on either terminal. */
    private boolean onAnyGrid;
    /** Server: whether the attached grids can take what this device does
     *  on them, and if not, which of the two it cannot do. */
    private Reach reach = Reach.OK;

    /**
     * Worked out fresh every server tick; stays OK when nothing is attached, since that case has
     * its own goggle line.
     */
    private enum Reach { OK, CANNOT_FIRE, CANNOT_CHARGE }

    /** Server: how long a grid's board scan stays cached. */
    private static final int BOARD_SCAN_TICKS = 20;

    /**
     * One cached scan per network; tick is the scan time, checked against BOARD_SCAN_TICKS for
     * expiry.
     */
    private record BoardFeed(FeWireNetwork net, long tick, int intake, List<BlockPos> boards) {}
    /**
     * Stale entries are pruned only when some network needs a rescan.
     */
    private final List<BoardFeed> boardFeeds = new ArrayList<>(2);

    /** Server: what did leave storage last tick, the manager's draw reading. */
    private int measuredDraw;
    /** Server: last stored value pushed to clients, for change-only sync. */
    private int lastSyncedStored = -1;
    /**
     * Ticks until the next periodic sync may go out; set to 5 while the trigger is active, 20
     * otherwise.
     */
    private int syncCooldown;
    /** Server: whether the trigger has been given the initial redstone level. */
    private boolean redstonePrimed;

    /** Client: the server's per-tick burn, for the sparks and the burn share. */
    private int clientDissipated;
    /** Client: ticks counted on this client. */
    private int clientAge;
    /**
     * Set when a sound instance is started so it is not started twice; the public setters let
     * other code clear them.
     */
    private boolean humPlaying;
    private boolean whinePlaying;
    /** Energy dissipated during the current burst, as last read; nonzero
     *  shows the goggle line. */
    private long dumpedShown;

    public StarterCapacitorBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        // With no level the clock reads 0.
        port = new StarterPort(() -> level == null ? 0L : level.getGameTime(), this::setChanged);
        // Lowest priority by default.
        managed.setPriority(FePriority.LOW);
    }

    /**
     * mode() maps these to StarterMode by ordinal and loadFromItem takes an index, so the order
     * AUTO, REDSTONE, HOLD must match StarterMode.
     */
    public enum ModeOption implements INamedIconOptions {
        AUTO(AllIcons.I_ACTIVE), REDSTONE(AllIcons.I_TARGET), HOLD(AllIcons.I_PAUSE);
        private final AllIcons icon;
        ModeOption(AllIcons icon) { this.icon = icon; }
        @Override public AllIcons getIcon() { return icon; }
        @Override public String getTranslationKey() { return "create_stats.starter_capacitor.mode." + name().toLowerCase(Locale.ROOT); }
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        mode = new ScrollOptionBehaviour<>(ModeOption.class, Component.literal("Mode"), this, new StarterModeValueBox());
        // Resends the block entity on a mode change so clients pick up the new mode.
        mode.withCallback(v -> sendData());
        behaviours.add(mode);
    }

    public StarterPort port() { return port; }

    public StarterMode mode() {
        // Before the behaviour exists the mode reads as AUTO.
        return mode == null ? StarterMode.AUTO : StarterMode.byOrdinal(mode.get().ordinal());
    }

    public StarterTrigger trigger() { return trigger; }

    public int clientAge() { return clientAge; }

    /** Client: the share of the current allowance being burned off. */
    public float burnShare() {
        // Example: allowance 1000 and a server burn of 250 give 0.25; the share is capped at 1,
        // and a zero allowance gives 0 rather than a division by zero.
        int cap = CapacitorDischarge.allowanceAt(trigger.phaseTick());
        return cap <= 0 ? 0f : Math.min(1f, clientDissipated / (float) cap);
    }

    /** The terminal counter-clockwise of the facing: port 0. */
    public Direction glandFace() { return facing().getCounterClockWise(); }

    /** The terminal clockwise of the facing: port 1. */
    public Direction lugFace() { return facing().getClockWise(); }

    /**
     * Falls back to NORTH when the state has no FACING, which puts port 0 on WEST and port 1 on
     * EAST.
     */
    private Direction facing() {
        BlockState s = getBlockState();
        return s.hasProperty(StarterCapacitorBlock.FACING)
                ? s.getValue(StarterCapacitorBlock.FACING) : Direction.NORTH;
    }

    /** Server, from placing the item: restore the stored charge and the mode. */
    public void loadFromItem(int stored, int modeIndex) {
        port.setStored(stored);
        // The index is clamped into the option range: 7 becomes 2 (HOLD) and -1 becomes 0 (AUTO).
        if (mode != null) mode.setValue(Math.max(0, Math.min(ModeOption.values().length - 1, modeIndex)));
        setChanged();
        sendData();
    }

    @Override
    public void tick() {
        super.tick();
        if (level == null) return;
        // Everything below is server logic.
        if (level.isClientSide()) { clientTick(); return; }

        long now = level.getGameTime();
        List<FeWireNetwork> nets = networks();
        onAnyGrid = !nets.isEmpty();
        onManagedGrid = false;
        boolean short_ = false;
        boolean claimed = false;
        // Reach is what any attached grid allows, per role: firing and
        // charging are reduced independently.
        boolean canFire = false, canCharge = false;
        boolean fundsStores = false;
        for (FeWireNetwork net : nets) {
            // One other holder's claim on any attached network is enough to count as claimed.
            claimed |= CLAIMS.heldByOther(net, this, now);
            if (net.isPduManaged(now)) {
                onManagedGrid = true;
                // Only a network that is PDU-managed at this tick gives a view.
                FeManagerView v = net.managerView(now);
                // A missing manager view reads as permission.
                fundsStores |= v != null && v.fundsStores();
                canFire |= v == null || v.drawsBursts();
                canCharge |= v == null || v.servesLoads() || v.fundsStores();
                short_ |= StarterPort.managedShort(v);
            } else {
                // An unmanaged grid permits both roles, so one legacy grid clears any limit set by
                // a managed one.
                canFire = canCharge = true;
                short_ |= othersShort(net, now);
            }
        }
        // Example: a managed grid that draws bursts but neither serves loads nor funds stores
        // leaves canFire true and canCharge false, giving CANNOT_CHARGE. If firing is blocked, the
        // result is CANNOT_FIRE even when charging is blocked too.
        Reach next = onAnyGrid && !(canFire && canCharge) ? (canFire ? Reach.CANNOT_CHARGE : Reach.CANNOT_FIRE) : Reach.OK;
        // Clients are resynced only when the verdict changes.
        if (next != reach) { reach = next; sendData(); }

        // Advance the internal discharge before the grids read it.
        if (port.firing()) port.settle();

        // Give the trigger the redstone level present at load, so an
        // already-powered block does not count as a fresh pulse.
        if (!redstonePrimed) {
            // Runs once per loaded instance, since redstonePrimed is never reset.
            trigger.primeRedstone(level.hasNeighborSignal(worldPosition));
            redstonePrimed = true;
        }

        // Captured before the trigger ticks so that phase transitions can be detected below.
        StarterTrigger.Phase before = trigger.phase();
        int held = port.stored();
        // The inputs are the mode, the grid-short verdict, whether the cell is full, whether it
        // holds any charge, the live redstone level and the claim.
        trigger.tick(new StarterTrigger.Input(mode(), short_, held >= 10485760,
                held > 0, level.hasNeighborSignal(worldPosition), claimed));
        if (trigger.claiming()) {
            // A claim lasts two ticks ahead, so it is renewed every tick while claiming and lapses
            // within two ticks after.
            for (FeWireNetwork net : nets) CLAIMS.claim(net, this, now,
                    now + 2);
        }

        StarterTrigger.Phase after = trigger.phase();
        // The arm strikes a few ticks into closing.
        if (after == StarterTrigger.Phase.CLOSING && trigger.phaseTick() == 5) {
            // Equality with 5 makes the clunk play once per closing.
            play(ModSounds.STARTER_CAPACITOR_CLUNK.get(), 1f, 1f);
        }
        if (before != after) {
            if (after == StarterTrigger.Phase.FIRING) {
                firingSince = now;
                // The same start time is saved as FiringSince, so read can resume the burst at the
                // right point.
                port.setFiring(true, now);
                play(ModSounds.STARTER_CAPACITOR_CRACK.get(), 1.4f, 1f);
                // Let the grids see the burst right away.
                reflood(nets);
                setFiringState(true);
            } else if (before == StarterTrigger.Phase.FIRING) {
                // Ending the burst must come before reflood so that the grids re-solve without
                // this supply.
                port.setFiring(false, 0);
                reflood(nets);
                setFiringState(false);
            }
            // Checked apart from the firing branches, because the release sound plays on any entry
            // into RELEASING.
            if (after == StarterTrigger.Phase.RELEASING) {
                play(ModSounds.STARTER_CAPACITOR_RELEASE.get(), 0.8f, 1f);
            }
            sendData();
        }

        // Charging is serving a load: only while the trigger accepts
        // charge, the manager has not forced it off, and either it is not
        // suppressed or a manager funds stores; then each port by its
        // own grid's gate.
        boolean willCharge = trigger.accepting() && !managed.isForcedOff()
                && (!managed.isSuppressed() || fundsStores);
        // Port 0 is gated by the network on the gland face and port 1 by the one on the lug face,
        // so each side charges only when its own grid allows it.
        port.setChargeOpen(0, willCharge && gateFor(networkAt(glandFace()), now));
        port.setChargeOpen(1, willCharge && gateFor(networkAt(lugFace()), now));

        // Negative movement reads as zero draw for the manager.
        measuredDraw = Math.max(0, port.movedThisTick());

        // Change-only, plus the heartbeat the countdown needs.
        int shortT = trigger.shortTicks();
        // Any non-idle phase, or a running short count, needs the client countdown and sparks
        // refreshed.
        boolean beating = after != StarterTrigger.Phase.IDLE || shortT > 0;
        // The pre-decrement always runs. While beating this syncs every 5 ticks. When idle, a
        // changed charge goes out as soon as the cooldown has run out and then waits 20 ticks; an
        // unchanged idle cell sends nothing.
        if (--syncCooldown <= 0 && (beating || port.stored() != lastSyncedStored)) {
            syncCooldown = beating ? 5 : 20;
            lastSyncedStored = port.stored();
            sendData();
        }
    }

    /**
     * Marking networks dirty makes them re-solve, so a started or stopped burst shows up in their
     * next solve.
     */
    private static void reflood(List<FeWireNetwork> nets) {
        for (FeWireNetwork net : nets) net.markDirty();
    }

    /**
     * Writes the block only when the property exists and differs, which avoids needless block
     * updates; UPDATE_CLIENTS sends the change to clients.
     */
    private void setFiringState(boolean firing) {
        BlockState s = getBlockState();
        if (level != null && s.hasProperty(StarterCapacitorBlock.FIRING)
                && s.getValue(StarterCapacitorBlock.FIRING) != firing) {
            level.setBlock(worldPosition, s.setValue(StarterCapacitorBlock.FIRING, firing), Block.UPDATE_CLIENTS);
        }
    }

    private void play(SoundEvent sound, float volume, float pitch) {
        // A null player makes the sound go to every nearby player.
        if (level != null) level.playSound(null, worldPosition, sound, SoundSource.BLOCKS, volume, pitch);
    }

    /**
     * Whether an unmanaged grid is short, by its last solve, this port's
     * unserved share, the boards' intake and whether any board on it
     * offers burst relief.
     */
    private boolean othersShort(FeWireNetwork net, long now) {
        FeGridSolver.Result r = net.lastResult();
        // A grid that has not solved yet is never treated as short.
        if (r == null) return false;
        BoardFeed feed = boardFeedOf(net, now);
        boolean relief = false;
        // Relief counts if any board on the grid currently offers a positive burst-relief rate.
        for (BlockPos b : feed.boards())
            if (level.getBlockEntity(b) instanceof PowerDistributionUnitBE p
                    && p.burstReliefFePerTick() > 0) { relief = true; break; }
        return StarterPort.feedShort(r.shortfall(), port.unservedAtLastSolve(),
                feed.intake(), relief);
    }

    /**
     * The boards this grid carries and the rate their members inject,
     * cached for {@link #BOARD_SCAN_TICKS}. Only members mounted on a
     * power distribution unit count.
     */
    private BoardFeed boardFeedOf(FeWireNetwork net, long now) {
        // A hit needs the same network object and a scan under 20 ticks old: a scan at tick 100
        // serves ticks 100 to 119 and is redone at 120.
        for (BoardFeed f : boardFeeds) if (f.net() == net && now - f.tick() < BOARD_SCAN_TICKS) return f;
        // Drops this network's old entry and every other expired one before a new scan is added.
        boardFeeds.removeIf(f -> f.net() == net || now - f.tick() >= BOARD_SCAN_TICKS);
        int intake = 0;
        List<BlockPos> boards = new ArrayList<>(1);
        for (FeGridMember m : net.servedMembers()) {
            BlockPos mounted = mountedOn(m);
            if (mounted == null) continue;
            // A board already listed is not looked up again, but every member mounted on it still
            // adds to the intake.
            if (!boards.contains(mounted)) {
                // Members mounted on anything other than a power distribution unit are skipped and
                // add no intake.
                if (!(level.getBlockEntity(mounted) instanceof PowerDistributionUnitBE)) continue;
                boards.add(mounted);
            }
            // Negative transfer rates count as zero, and the sum goes through FeRates.plus.
            intake = FeRates.plus(intake, Math.max(0, m.transferRate()));
        }
        // The board list is stored as an immutable copy, so cached entries cannot change later.
        BoardFeed feed = new BoardFeed(net, now, intake, List.copyOf(boards));
        boardFeeds.add(feed);
        return feed;
    }

    /** The thing a grid node is bolted to: an attachment's machine, or
     *  the block a connector covers. */
    @Nullable
    private static BlockPos mountedOn(FeGridMember m) {
        if (m instanceof FeAttachment att) return att.machine();
        // A connector counts as mounted on the block behind its facing; without FACING it reads as
        // UP, which gives the block below.
        if (m instanceof PowerConnectorBE conn) {
            BlockState s = conn.getBlockState();
            Direction face = s.hasProperty(PowerConnectorBlock.FACING)
                    ? s.getValue(PowerConnectorBlock.FACING) : Direction.UP;
            return conn.getBlockPos().relative(face.getOpposite());
        }
        return null;
    }

    /** Whether a port may charge this tick, by the grid's own verdict. */
    private boolean gateFor(@Nullable FeWireNetwork net, long now) {
        // With no network on that face, the gate is asked with every condition false.
        if (net == null) return StarterPort.chargeGate(false, false, false, false);
        if (net.isPduManaged(now)) {
            FeManagerView v = net.managerView(now);
            // Managed grids decide by the manager's hold, unserved demand and store funding; a
            // missing view makes all three false.
            return StarterPort.chargeGate(true, true,
                    v != null && v.holdsCharging(),
                    v != null && v.unserved() > 0,
                    v != null && v.fundsStores());
        }
        // Unmanaged grids decide only by the same short test used for the trigger.
        return StarterPort.chargeGate(true, false, false, othersShort(net, now));
    }

    @Nullable
    public IEnergyStorage handleFor(@Nullable Direction side) {
        // A null side is given port 0's face, so unsided access reaches the gland terminal.
        if (side == null || side == glandFace()) return port.face(0);
        if (side == lugFace()) return port.face(1);
        // Faces other than the two terminals expose no storage.
        return null;
    }

    /** The distinct networks on the two terminals. */
    private List<FeWireNetwork> networks() {
        List<FeWireNetwork> nets = new ArrayList<>(2);
        for (Direction d : new Direction[] { glandFace(), lugFace() }) {
            FeWireNetwork net = networkAt(d);
            // A single network touching both terminals is listed once, so it is claimed and
            // reflooded once.
            if (net != null && !nets.contains(net)) nets.add(net);
        }
        return nets;
    }

    @Nullable
    private FeWireNetwork networkAt(Direction face) {
        if (level == null) return null;
        // Only a neighbour that is an FeGridMember offers a network, and that member's network may
        // still be null.
        return level.getBlockEntity(worldPosition.relative(face)) instanceof FeGridMember m ? m.network() : null;
    }

    // -- Client animation ---------------------------------------------------

    private void clientTick() {
        clientAge++;
        StarterTrigger.Phase p = trigger.phase();
        // Keeps the phase tick moving between server packets, with phase and short count
        // unchanged, so the animation, burnShare and countdowns stay smooth.
        if (p != StarterTrigger.Phase.IDLE) trigger.restore(p, trigger.phaseTick() + 1, trigger.shortTicks());
        // Hums under the same conditions as the goggle's firing countdown: idle, counting a short,
        // in AUTO and full.
        boolean needsHum = p == StarterTrigger.Phase.IDLE && trigger.shortTicks() > 0
                && mode() == StarterMode.AUTO && port.stored() >= 10485760;
        // A flagged voice the sound manager dropped without ticking it is started again.
        if (needsHum && !(humPlaying && StarterCapacitorSoundInstance.isActive(this, false))) {
            humPlaying = true;
            StarterCapacitorSoundInstance.start(this, false);
        }
        if (p == StarterTrigger.Phase.FIRING && !(whinePlaying && StarterCapacitorSoundInstance.isActive(this, true))) {
            whinePlaying = true;
            StarterCapacitorSoundInstance.start(this, true);
        }
        // Sparks while firing, more as the discharge ramp rises.
        if (p == StarterTrigger.Phase.FIRING && level != null) {
            float ramp = CapacitorDischarge.rampAt(trigger.phaseTick());
            // Example: a ramp of 0.6 gives a 60% chance of 1 + 1 = 2 sparks; a ramp of 1 always
            // gives 3.
            int n = level.random.nextFloat() < ramp ? 1 + (int) (ramp * 2) : 0;
            // Emitted from 14.5 px up the block.
            for (int j = 0; j < n; j++) {
                // Sparks scatter a little around the centre at that height and drift upward with a
                // small sideways spread.
                level.addParticle(ParticleTypes.ELECTRIC_SPARK,
                        worldPosition.getX() + 0.5 + (level.random.nextDouble() - 0.5) * 0.18,
                        worldPosition.getY() + 14.5 / 16.0 + (level.random.nextDouble() - 0.5) * 0.10,
                        worldPosition.getZ() + 0.5 + (level.random.nextDouble() - 0.5) * 0.10,
                        (level.random.nextDouble() - 0.5) * 0.3,
                        0.05 + level.random.nextDouble() * 0.15,
                        (level.random.nextDouble() - 0.5) * 0.3);
            }
        }
    }

    /**
     * Read and cleared by the sound instances so that sounds can restart after they stop.
     */
    public boolean isHumPlaying() { return humPlaying; }
    public void setHumPlaying(boolean v) { humPlaying = v; }
    public boolean isWhinePlaying() { return whinePlaying; }
    public void setWhinePlaying(boolean v) { whinePlaying = v; }

    // -- FeSupply -----------------------------------------------------------

    /** While firing: what is left of this tick's allowance, capped by the charge. */
    @Override public int potentialFePerTick() {
        // Example: an allowance left of 40000 with 12000 stored offers 12000; outside a burst
        // nothing is offered.
        return port.firing() ? Math.min(port.allowanceLeft(), port.stored()) : 0;
    }

    // -- FeManagedLoad ------------------------------------------------------

    /** The charge demand: zero when full, when the trigger is not
     *  accepting charge, or when forced off. */
    @Override public int ratedDrawFePerTick() {
        // Demand is the room left below 10485760, capped at 3072: with 10485000 stored it asks for
        // 760.
        return trigger.accepting() && !managed.isForcedOff()
                ? Math.min(3072, Math.max(0, 10485760 - port.stored())) : 0;
    }

    @Override public int measuredDrawFePerTick() { return measuredDraw; }

    @Override public FePriority managedPriority() { return managed.priority(); }
    /**
     * Priority and lock mark the entity changed because write saves them; the shed flag is not
     * written to NBT.
     */
    @Override public void setManagedPriority(FePriority priority) { managed.setPriority(priority); setChanged(); }

    @Override public FeLock managedLock() { return managed.lock(); }
    @Override public void setManagedLock(FeLock lock) { managed.setLock(lock); setChanged(); }

    @Override public void setManagedShed(boolean shed) { managed.setShed(shed); }
    @Override public boolean isManagedShed() { return managed.isShed(); }

    // -- Goggles ------------------------------------------------------------

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        tooltip.add(FeGoggle.title("Starter Capacitor"));
        int stored = port.stored();
        tooltip.add(FeGoggle.stored(stored, 10485760));
        StarterTrigger.Phase p = trigger.phase();
        switch (p) {
            case FIRING -> {
                int t = trigger.phaseTick();
                // The time left counts the burst as 320 ticks: at phase tick 120 it shows (320 -
                // 120) / 20 = 10.0 s.
                tooltip.add(FeGoggle.bad(String.format("Discharging  %,d FE/t, %.1f s left",
                        CapacitorDischarge.allowanceAt(t), (320 - t) / 20f)));
                if (dumpedShown > 0) {
                    tooltip.add(FeGoggle.dim(String.format("Burned off in the gap: %,d FE", dumpedShown)));
                }
            }
            case CLOSING -> tooltip.add(FeGoggle.warn("Arm closing"));
            case RELEASING -> tooltip.add(FeGoggle.dim("Arm releasing"));
            default -> {
                if (mode() == StarterMode.HOLD) {
                    tooltip.add(FeGoggle.dim("Holding: charges, never fires"));
                } else if (trigger.shortTicks() > 0 && stored >= 10485760) {
                    // The short countdown runs to 100 ticks: 40 ticks counted shows 3.0 s.
                    tooltip.add(FeGoggle.warn(String.format("Grid short: firing in %.1f s",
                            (100 - trigger.shortTicks()) / 20f)));
                } else if (stored >= 10485760) {
                    tooltip.add(FeGoggle.ok(mode() == StarterMode.REDSTONE
                            ? "Ready: fires on a redstone pulse" : "Armed"));
                } else {
                    // Shown whenever the cell is not full and no other idle case applies.
                    tooltip.add(FeGoggle.dim("Charging, full in " + FeGoggle.time(CapacitorDischarge.ticksToFull(stored))));
                }
            }
        }
        // An exhaustive switch over StarterMode, so a new mode must get a label here.
        tooltip.add(FeGoggle.dim("Mode: " + switch (mode()) {
            case AUTO -> "Auto";
            case REDSTONE -> "Redstone";
            case HOLD -> "Hold";
        }));
        // Only the first matching condition adds a line; the managed note shows only while
        // sneaking.
        if (!onAnyGrid) {
            tooltip.add(FeGoggle.warn("No circuit on either terminal"));
        } else if (reach == Reach.CANNOT_FIRE) {
            tooltip.add(FeGoggle.warn("Behind a Power Limiter: a burst cannot reach the panel"));
        } else if (reach == Reach.CANNOT_CHARGE) {
            tooltip.add(FeGoggle.warn("On a controller input: fires into it, cannot charge there"));
        } else if (onManagedGrid && isPlayerSneaking) {
            tooltip.add(FeGoggle.dim("Managed: fires when the board or controller comes up short"));
        }
        if (isPlayerSneaking) {
            // Fixed figures for the sneaking view; they are not read from CapacitorDischarge.
            tooltip.add(FeGoggle.dim(String.format("Burst %,d FE/t falling to 0 over %d s",
                    65536, 16)));
            tooltip.add(FeGoggle.dim(String.format("Charges %,d FE/t, from surplus only", 3072)));
        } else {
            tooltip.add(FeGoggle.more());
        }
        // Always reports that lines were added.
        return true;
    }

    // -- NBT ----------------------------------------------------------------

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putInt("Stored", port.stored());
        tag.putInt("Phase", trigger.phase().ordinal());
        tag.putInt("PhaseTick", trigger.phaseTick());
        tag.putInt("ShortTicks", trigger.shortTicks());
        tag.putLong("FiringSince", firingSince);
        // The energy burned off during this burst; read loads it into dumpedShown on both sides.
        tag.putLong("Dumped", port.dissipatedThisBurst());
        tag.putInt("Priority", managed.priorityOrdinal());
        tag.putInt("Lock", managed.lockOrdinal());
        // Burn rate, grid presence and reach are derived every server tick, so they go only to
        // clients.
        if (clientPacket) {
            tag.putInt("Burning", port.lastDissipated());
            tag.putBoolean("OnGrid", onAnyGrid);
            tag.putBoolean("Managed", onManagedGrid);
            tag.putInt("Reach", reach.ordinal());
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // Restored first, because setFiring below uses the charge.
        port.setStored(tag.getInt("Stored"));
        StarterTrigger.Phase[] phases = StarterTrigger.Phase.values();
        int ph = tag.getInt("Phase");
        // An out-of-range phase index falls back to IDLE.
        StarterTrigger.Phase phase = ph >= 0 && ph < phases.length ? phases[ph] : StarterTrigger.Phase.IDLE;
        trigger.restore(phase, tag.getInt("PhaseTick"), tag.getInt("ShortTicks"));
        firingSince = tag.getLong("FiringSince");
        // Resume a burst that was in progress when saved.
        port.setFiring(phase == StarterTrigger.Phase.FIRING, firingSince);
        // A missing priority defaults to LOW.
        managed.load(tag.contains("Priority")
                ? tag.getInt("Priority") : FePriority.LOW.ordinal(), tag.getInt("Lock"));
        dumpedShown = tag.getLong("Dumped");
        if (clientPacket) {
            clientDissipated = tag.getInt("Burning");
            onAnyGrid = tag.getBoolean("OnGrid");
            onManagedGrid = tag.getBoolean("Managed");
            int r = tag.getInt("Reach");
            // An out-of-range reach index falls back to OK.
            reach = r >= 0 && r < Reach.values().length ? Reach.values()[r] : Reach.OK;
        }
    }
}
