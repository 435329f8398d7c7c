/*
 * Runs a switch in an FE wire network, in its plain, time-switch and rotary-dimmer forms, which
 * are told apart by the block type. It holds a small energy buffer that passes energy only while
 * the switch is closed. Each server tick runs the block's own switch logic first, then rebuilds
 * the network if it is missing or dirty, solves it once, and sends the carrying state to clients
 * when due. It also keeps a list of linked fixture positions and pushes the gate state (open means
 * cut) and the dimmer level to those that are loaded. All state goes to NBT, and the same full
 * save is used as the client update tag.
 */
package com.alsator.blockentity;

import com.alsator.block.RotaryDimmerBlock;
import com.alsator.block.SwitchBlock;
import com.alsator.block.TimeSwitchBlock;
import com.alsator.power.FeGoggle;
import com.alsator.power.FeGridMember;
import com.alsator.power.FeWireNetwork;
import com.alsator.power.FixtureLinker;
import com.alsator.power.Gateable;
import com.alsator.timeswitch.TimeSwitchProgram;
import com.alsator.util.CopyableSettings;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

/** Per-switch state: energy buffer plus linked fixtures. */
public class SwitchBE extends BlockEntity implements FeGridMember, FixtureLinker, IHaveGoggleInformation,
        CopyableSettings {

    /**
     * Buffer capacity in FE. Every read of the buffer, whether received, set or loaded, is clamped
     * to 0..BUFFER.
     */
    private static final int BUFFER = 200;
    /**
     * 600 ticks is 30 seconds at the standard 20 ticks per second.
     */
    private static final int SYNC_HEARTBEAT_TICKS = 600;

    private int energy;
    /**
     * Flow figure stored by the network through setLastFlow. This class only stores it and hands
     * it back.
     */
    private int lastFlow;
    /**
     * Carrying state as last sent to clients, saved as "Live". isCarrying reads this value, not a
     * fresh solve.
     */
    private boolean carrying;
    /**
     * Ticks since the last carrying sync. It is reset on each sync and on each load.
     */
    private int ticksSinceSync;
    /**
     * Null until a network build adopts this switch, and set back to null by invalidateNetwork.
     */
    @Nullable private FeWireNetwork network;
    /**
     * Positions of linked fixtures, stored immutable. Entries can point at unloaded chunks or at
     * blocks that no longer exist.
     */
    private final List<BlockPos> linked = new ArrayList<>();
    /** Rotary dimmer's wiper position, 0 .. LEVELS-1 (max). Unused on plain/time switches. */
    private int dimLevel = RotaryDimmerBlock.LEVELS - 1;
    /** Time switch's programmed hours. Unused on other variants. */
    private int timePins;
    /** Time switch's run mode. */
    private TimeSwitchProgram.Mode timeMode = TimeSwitchProgram.Mode.AUTO;

    /**
     * Capability view of the buffer. Both directions give 0 while the switch is open, so an open
     * switch blocks energy both ways.
     */
    private final IEnergyStorage energyView = new IEnergyStorage() {
        @Override public int receiveEnergy(int in, boolean sim) {
            if (!isClosed()) return 0;
            // Intake is the smallest of the offer, the per-tick rate and the free space. For
            // example, an offer of 100 with a rate of 50 and 180 stored gives min(100, 50, 20) =
            // 20.
            int acc = Math.min(Math.min(in, transferRate()), BUFFER - energy);
            if (acc <= 0) return 0;
            // A simulated call reports the amount but leaves the buffer untouched.
            if (!sim) {
                energy += acc;
                setChanged();
            }
            return acc;
        }

        @Override public int extractEnergy(int out, boolean sim) {
            if (!isClosed()) return 0;
            // Output is limited by the request, the rate and what is stored, so it can never drive
            // energy below zero.
            int acc = Math.min(Math.min(out, transferRate()), energy);
            if (acc <= 0) return 0;
            if (!sim) {
                energy -= acc;
                setChanged();
            }
            // The buffer is debited by acc, but the caller gets whatever noteSeamTransfer returns
            // for acc and the sim flag.
            return FeWireNetwork.noteSeamTransfer(network, level, sim, acc, nodeKey());
        }

        @Override public int getEnergyStored() { return energy; }
        @Override public int getMaxEnergyStored() { return BUFFER; }
        @Override public boolean canExtract() { return isClosed(); }
        @Override public boolean canReceive() { return isClosed(); }
    };

    public SwitchBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public IEnergyStorage energyHandle() { return energyView; }

    /** Conducting only while the switch is toggled on. */
    public boolean isClosed() {
        // False whenever the block is not a SwitchBlock, so the buffer stays shut if the block has
        // been replaced by another type.
        return getBlockState().getBlock() instanceof SwitchBlock && SwitchBlock.isOn(getBlockState());
    }

    public void tick() {
        // Ticking runs on the server only. Clients just render synced state.
        if (level == null || level.isClientSide) return;

        // Variant behavior first; the network solve below then runs off the just-decided switch.
        if (getBlockState().getBlock() instanceof SwitchBlock switchBlock) switchBlock.tickSwitch(level, worldPosition, getBlockState(), this);

        // buildFrom can leave network null, which is why the solve below checks again.
        if (network == null || network.isDirty()) FeWireNetwork.buildFrom(this);
        if (network != null) network.solveOnce(level);
        syncPilotIfDue();
    }

    /** Push the current carrying state when it flipped, or as a heartbeat every 30 s so a
     *  tracker coming into range without a flip still gets it. */
    private void syncPilotIfDue() {
        // Carrying needs all three: closed, a network and positive flow. An open switch on a busy
        // network reads as not carrying.
        boolean now = isClosed() && level != null && network != null && carriedFePerTick() > 0;
        ticksSinceSync++;
        // The sync is skipped only while the state is unchanged and the heartbeat has not run out.
        // For example, with no change, tick 599 returns and tick 600 sends.
        if (now == carrying && ticksSinceSync < SYNC_HEARTBEAT_TICKS) return;
        carrying = now;
        ticksSinceSync = 0;
        setChanged();
        // UPDATE_CLIENTS sends the block entity's update packet, which carries getUpdateTag.
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    private int carriedFePerTick() {
        if (level == null || network == null) return 0;
        long tick = level.getGameTime();
        // A result of -1 means the network has no flow figure for this node.
        int fed = network.flowThrough(nodeKey(), tick);
        if (fed == -1) fed = network.throughputFePerTick(tick); // no per-node flow → network rate
        return fed;
    }

    /** True while the switch is closed and carrying current. */
    public boolean isCarrying() { return carrying; }

    @Override public void adoptNetwork(FeWireNetwork network) { this.network = network; }
    @Nullable @Override public FeWireNetwork network() { return network; }

    /**
     * The shared network is marked dirty so its other members rebuild too. Dropping the reference
     * makes this switch rebuild on its next tick.
     */
    @Override public void invalidateNetwork() {
        if (network != null) {
            network.markDirty();
            network = null;
        }
    }

    /** Invalidates this switch's network and those of all loaded neighbouring grid members. */
    public void invalidateBranch() {
        invalidateNetwork();
        if (level == null) return;
        // Only the six face neighbours are invalidated, and unloaded positions are skipped so
        // chunks are not loaded.
        for (Direction d : Direction.values()) {
            BlockPos pos = worldPosition.relative(d);
            if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof FeGridMember member) member.invalidateNetwork();
        }
    }

    // ------------------------------------------------------------------ link cards

    @Override public BlockPos linkerPos() { return worldPosition; }
    /**
     * Returns the backing list itself, so callers that change it change the stored links.
     */
    @Override public List<BlockPos> linkedFixtures() { return linked; }

    /** Toggles a linked fixture. Newly linked wall outlets are marked linked, and the fixture
     *  takes this switch's gate and level. True if the fixture is now linked. */
    @Override public boolean toggleLink(BlockPos pos) {
        // List removal uses BlockPos equality, so a second toggle on the same position unlinks it.
        if (linked.remove(pos)) {
            setChanged();
            unlinkFixture(pos);
            syncLinks();
            return false;
        }
        // The position is copied with immutable() so that a mutable position passed in cannot
        // change the stored link later.
        linked.add(pos.immutable());
        setChanged();
        if (level != null && level.isLoaded(pos)
                && level.getBlockEntity(pos) instanceof WallOutletBE outlet) outlet.setLinked(true);
        // A new link gets the current gate state right away. The level push does nothing unless
        // this is a rotary dimmer.
        pushGateToLinked();
        pushLevelToLinked();
        syncLinks();
        return true;
    }

    private void syncLinks() { // the tracker renders link counts
        if (level != null && !level.isClientSide) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    // ------------------------------------------------------------------ rotary dimmer

    /** Wiper position, 0 .. LEVELS-1 (max). */
    public int dimLevel() { return dimLevel; }

    /** Nudges the wiper by {@code delta}, on all fixtures. True if it moved. */
    public boolean stepDimLevel(int delta) {
        // The result is clamped to 0..LEVELS-1. At the top, a delta of +1 clamps back to the same
        // value and returns false, with no sync and no push.
        int next = Math.max(0, Math.min(RotaryDimmerBlock.LEVELS - 1, dimLevel + delta));
        if (next == dimLevel) return false;
        dimLevel = next;
        setChanged();
        if (level != null && !level.isClientSide) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        pushLevelToLinked();
        return true;
    }

    /** Drives every loaded linked lamp's dimming level to the wiper (rotary dimmers only). */
    public void pushLevelToLinked() {
        if (level == null || level.isClientSide || !(getBlockState().getBlock() instanceof RotaryDimmerBlock)) return;
        // Iterates over a copy of the list, so a lamp callback that changes links cannot break the
        // loop.
        for (BlockPos pos : new ArrayList<>(linked)) {
            if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof LampBE lamp) lamp.setMode(dimLevel);
            // A dead entry is left in place and just skipped.
        }
    }

    // ------------------------------------------------------------------ time switch

    /** Programmed hours, one bit per hour. */
    public int timePins() { return timePins; }
    public TimeSwitchProgram.Mode timeMode() { return timeMode; }

    /** Replaces the program. True if it changed anything. */
    public boolean setTimePins(int pins) {
        // For example, 0x1000001 becomes 0x000001, because bit 24 and above are dropped.
        pins &= 0xffffff; // only the 24 hour bits
        if (pins == timePins) return false;
        timePins = pins;
        timeChanged();
        return true;
    }

    /**
     * Returns false, with no sync, when the mode is unchanged.
     */
    public boolean setTimeMode(TimeSwitchProgram.Mode mode) {
        if (mode == timeMode) return false;
        timeMode = mode;
        timeChanged();
        return true;
    }

    private void timeChanged() {
        setChanged(); // the tracker reads the program from the synced update tag
        if (level != null && !level.isClientSide) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    // ------------------------------------------------------------------ settings copy

    /** Only the variant-specific state (time program, dimmer level) copies — links stay per-switch. */
    @Override public String settingsKey() {
        Block b = getBlockState().getBlock();
        // Each variant gets its own key. applySettings still checks the block type before it uses
        // any tag.
        if (b instanceof TimeSwitchBlock) return "create_stats:time_switch";
        if (b instanceof RotaryDimmerBlock) return "create_stats:rotary_dimmer";
        return "create_stats:switch";
    }

    /**
     * Plain switches have nothing to copy, because links are never part of the settings.
     */
    @Override public boolean hasCopyableSettings() {
        Block b = getBlockState().getBlock();
        return b instanceof TimeSwitchBlock || b instanceof RotaryDimmerBlock;
    }

    @Override public void writeSettings(CompoundTag tag, HolderLookup.Provider reg) {
        Block b = getBlockState().getBlock();
        if (b instanceof TimeSwitchBlock) {
            tag.putInt("TimePins", timePins);
            tag.putByte("TimeMode", (byte) timeMode.id());
        } else if (b instanceof RotaryDimmerBlock) {
            tag.putInt("Level", dimLevel);
        }
    }

    @Override public boolean applySettings(CompoundTag tag, HolderLookup.Provider reg,
                                           @Nullable Player player,
                                           boolean checkOnly) {
        Block b = getBlockState().getBlock();
        if (b instanceof TimeSwitchBlock tb) {
            // Both keys must be present. A tag holding only one is rejected as a whole.
            if (!tag.contains("TimePins") || !tag.contains("TimeMode")) return false;
            // checkOnly only reports whether the tag would apply and leaves state untouched.
            if (checkOnly) return true;
            setTimePins(tag.getInt("TimePins"));
            // The mode is saved as a byte id and turned back into a mode with byId.
            setTimeMode(TimeSwitchProgram.Mode.byId(tag.getByte("TimeMode")));
            // Apply the new program on the spot.
            if (level != null && !level.isClientSide) tb.tickSwitch(level, worldPosition, getBlockState(), this);
            return true;
        }
        if (b instanceof RotaryDimmerBlock) {
            // Reuses the "Level" key that saveAdditional also writes.
            if (!tag.contains("Level")) return false;
            if (checkOnly) return true;
            // setDimLevel only pushes lamps when the position moves; push regardless.
            if (!setDimLevel(tag.getInt("Level"))) pushLevelToLinked();
            return true;
        }
        return false;
    }

    /** Sets the wiper to an absolute position. True if it moved. */
    public boolean setDimLevel(int target) {
        // Clamps the same way stepDimLevel does, so out-of-range values from a tag snap to 0 or
        // LEVELS-1.
        int next = Math.max(0, Math.min(RotaryDimmerBlock.LEVELS - 1, target));
        if (next == dimLevel) return false;
        dimLevel = next;
        setChanged();
        if (level != null && !level.isClientSide) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        pushLevelToLinked();
        return true;
    }

    private void unlinkFixture(BlockPos pos) {
        // Only loaded fixtures can be reset. An unloaded one keeps whatever gate and link state it
        // had.
        if (level != null && level.isLoaded(pos)) {
            // Ungating returns the fixture to normal operation. The outlet's linked flag is
            // cleared separately.
            if (level.getBlockEntity(pos) instanceof Gateable g) g.setGated(false);
            if (level.getBlockEntity(pos) instanceof WallOutletBE o) o.setLinked(false);
        }
    }

    /** Pushes this switch's gate state (off ⇒ cut) to every loaded linked fixture that still takes
     *  gates. A loaded link that no longer takes gates is dropped on the spot. */
    public void pushGateToLinked() {
        if (level == null || level.isClientSide) return;
        // The gate is the opposite of closed: an open switch cuts the fixture.
        boolean gate = !isClosed();
        boolean dropped = false;
        for (BlockPos pos : new ArrayList<>(linked)) { // snapshot: dropping links mutates the list
            if (!level.isLoaded(pos)) continue; // unloaded, not gone — keep the link
            if (level.getBlockEntity(pos) instanceof Gateable g) g.setGated(gate);
            else { linked.remove(pos); setChanged(); dropped = true; } // gone for good
        }
        // Clients are told only when at least one link was dropped.
        if (dropped) syncLinks();
    }

    // ------------------------------------------------------------------ FeGridMember

    @Override public long nodeKey() { return worldPosition.asLong(); }
    @Override public int storedEnergy() { return energy; }

    @Override public void setStoredEnergy(int amount) {
        // For example, setting 250 stores 200 and setting -5 stores 0. Storing the same value
        // again does not mark the block changed.
        int clamped = Math.max(0, Math.min(amount, BUFFER));
        if (clamped != energy) {
            energy = clamped;
            setChanged();
        }
    }

    @Override public int bufferCapacity() { return BUFFER; }
    /**
     * Cached rate and the tick it was computed on. Long.MIN_VALUE makes the first call always
     * compute.
     */
    private int rated = PowerConnectorBE.baseTransferRate();
    private long ratedTick = Long.MIN_VALUE;

    /** Capped by the slowest adjacent cable, or the base rating when none is adjacent.
     *  Computed once per game tick and cached. */
    @Override public int transferRate() {
        Level l = level;
        if (l == null) return PowerConnectorBE.baseTransferRate();
        long tick = l.getGameTime();
        // The cable scan runs once per game tick, however often the rate is read.
        if (tick != ratedTick) {
            ratedTick = tick;
            int rate = 0;
            for (Direction d : Direction.values()) {
                BlockEntity be = l.getBlockEntity(worldPosition.relative(d));
                int cable = be instanceof CableBE c ? c.transferRate()
                        : be instanceof IndoorCableBE indoor ? indoor.transferRate() : 0;
                // Keeps the smallest positive cable rate. Neighbours at 100 and 400 give 100, and
                // a neighbour reporting 0 is ignored.
                if (cable > 0) rate = rate == 0 ? cable : Math.min(rate, cable);
            }
            // With no cable next to it, the switch falls back to the base rating.
            rated = rate > 0 ? rate : PowerConnectorBE.baseTransferRate();
        }
        return rated;
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        // The switch block may supply its own lines; otherwise fall back to the readouts below.
        if (getBlockState().getBlock() instanceof SwitchBlock sb && sb.addGoggleLines(this, tooltip, isPlayerSneaking)) return true;
        if (getBlockState().getBlock() instanceof RotaryDimmerBlock) {
            tooltip.add(FeGoggle.title("Rotary Dimmer"));
            // The wiper position maps to a percentage as (level + 1) * 10. For example, level 4
            // shows "On, 50%".
            tooltip.add(isClosed() ? FeGoggle.ok("On, " + (dimLevel + 1) * 10 + "%")
                    : FeGoggle.warn("Pushed off, circuit broken"));
            tooltip.add(FeGoggle.dim(linked.isEmpty() ? "No lamps linked: bind them with a Switch Link Card"
                    : linked.size() + (linked.size() == 1 ? " fixture" : " fixtures") + " linked"));
            if (isClosed()) tooltip.add(FeGoggle.capacity(transferRate()));
            return true;
        }
        // Plain and time switches that the block did not describe get the generic readout.
        tooltip.add(FeGoggle.title("Switch"));
        if (isClosed()) {
            tooltip.add(FeGoggle.ok("Closed, conducting"));
            tooltip.add(FeGoggle.capacity(transferRate()));
        } else {
            tooltip.add(FeGoggle.warn("Open, circuit broken"));
        }
        return true;
    }
    /**
     * There is no storage behind the switch. The buffer is reached only through energyView.
     */
    @Override @Nullable public IEnergyStorage attachedStorage() { return null; }
    /**
     * The switch counts as gone once it is removed or now sits in a different level from the one
     * asked about.
     */
    @Override public boolean isGone(Level level) { return isRemoved() || getLevel() != level; }

    @Override public void setLastFlow(int fePerTick) { this.lastFlow = fePerTick; }
    @Override public int lastFlow() { return lastFlow; }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("Energy", energy);
        tag.putBoolean("Live", carrying);
        tag.putInt("Level", dimLevel);
        // The program and mode are written only when they differ from the default. The loader
        // falls back when the keys are missing.
        if (timePins != 0) tag.putInt("TimePins", timePins);
        if (timeMode != TimeSwitchProgram.Mode.AUTO) tag.putByte("TimeMode", (byte) timeMode.id());
        long[] packed = new long[linked.size()];
        // Links are packed as longs with BlockPos.asLong, and the loader unpacks them with
        // BlockPos.of.
        for (int i = 0; i < packed.length; i++) packed[i] = linked.get(i).asLong();
        tag.putLongArray("Linked", packed);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Clamped so a save from a larger buffer, or a bad value, cannot overfill the buffer.
        energy = Math.max(0, Math.min(BUFFER, tag.getInt("Energy")));
        carrying = tag.getBoolean("Live");
        dimLevel = tag.contains("Level") ? Math.max(0, Math.min(RotaryDimmerBlock.LEVELS - 1, tag.getInt("Level")))
                : RotaryDimmerBlock.LEVELS - 1; // saves without a level restore full bright
        timePins = tag.getInt("TimePins") & 0xffffff;
        // A missing mode key loads as id 0.
        timeMode = TimeSwitchProgram.Mode.byId(tag.contains("TimeMode") ? tag.getByte("TimeMode") : 0);
        // A fresh load restarts the heartbeat count.
        ticksSinceSync = 0;
        // The list is cleared before refilling. Client updates load into the same entity again,
        // and without the clear the links would pile up as duplicates.
        linked.clear();
        for (long p : tag.getLongArray("Linked")) linked.add(BlockPos.of(p));
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // The full save goes into the update tag, so clients also receive the links, the program
        // and the dimmer level that the tooltip and rendering read.
        saveAdditional(tag, registries); // carries buffer + live state to the client for rendering
        return tag;
    }

    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // The client applies the whole tag through the same loader the saved data uses.
        loadAdditional(tag, registries);
    }

    /** Set when the chunk unloads, so setRemoved leaves linked fixtures as they are. */
    private boolean chunkUnloading;

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        chunkUnloading = true;
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // The network is marked dirty so the rest of the grid rebuilds without this switch.
        invalidateNetwork();
        if (level != null && !level.isClientSide && !chunkUnloading) {
            // On the server, unless the chunk is only unloading, every loaded linked fixture is
            // ungated and its outlet link cleared,
            // so nothing stays cut by a switch that no longer exists.
            for (BlockPos p : new ArrayList<>(linked)) unlinkFixture(p);
        }
    }
}
