/*
 * Runs a fuel-burning FE generator. Each server tick it lights one item from a single-type fuel
 * slot when the internal buffer has room, adds generated FE to the buffer, and counts burn time
 * down only on ticks that produce FE. It then lets the wire network solve and pushes what is left
 * into adjacent energy blocks. All FE leaving the block, whether through pushToNeighbours or
 * through the extract-only energyView handed to the network, counts against one per-tick cap that
 * serverTick resets first. Hand insertion and automation insertion set different BurnerFuelOutlook
 * flags that shape the supply forecast, and any change to the wire links dirties the network.
 */
package com.alsator.blockentity;

import com.alsator.block.BiofuelBurnerBlock;
import com.alsator.power.BiofuelFuel;
import com.alsator.power.BiofuelValue;
import com.alsator.power.BurnerFuelOutlook;
import com.alsator.power.FeForecastingSource;
import com.alsator.power.FeGoggle;
import com.alsator.power.FeGridMember;
import com.alsator.power.FeStudPanel;
import com.alsator.power.FeSupply;
import com.alsator.power.FeWireNetwork;
import com.alsator.power.FeWireTerminal;
import com.alsator.power.WireTier;
import com.alsator.registry.ModBlockEntities;
import com.alsator.registry.ModItems;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * A burner that BURNS fuel rather than holding power.
 *
 * The fuel slot holds a stack. Each tick of a burn produces output scaled to
 * the buffer's remaining room ({@link BiofuelValue#tickOutput}); the burn
 * advances one tick only while something is produced, so with a full buffer
 * generation and burn both PAUSE. FE leaves through neighbouring energy
 * blocks and the wire network, under a flat per-tick throughput cap.
 */
public class BiofuelBurnerBE extends BlockEntity
        implements FeGridMember, FeWireTerminal, FeSupply, FeForecastingSource,
        IHaveGoggleInformation {

    /** Internal FE buffer. */
    public static final int BUFFER = 16_000;

    /** Flat FE/t the burner may push out. */
    public static final int OUTFLOW_RATE = 1024;

    /** Fuel slot size. */
    public static final int FUEL_CAPACITY = 64;

    /**
     * Kept as ItemStack.EMPTY whenever nothing is held, so the isEmpty checks, the optional Fuel
     * tag and the comparator logic all see one empty form.
     */
    private ItemStack fuel = ItemStack.EMPTY;
    /**
     * Any positive value counts as burning for LIT, isBurning, potentialFePerTick and the
     * comparator.
     */
    private int burnLeft;        // ticks left in the current burn
    /**
     * Only used as the denominator of burnFraction; it stays zero until the first item is lit.
     */
    private int burnTotal;       // the current item's full burn duration
    /**
     * Kept within 0 to BUFFER: loading clamps it and serverTick trims any excess before working
     * out room.
     */
    private int energy;
    private int lastGeneratedFePerTick;
    /**
     * Holds outflowThisTick as it stood at the start of the next tick, so it covers everything
     * pushed or extracted over the whole previous tick, including network extractions made after
     * serverTick returned.
     */
    private int lastOutflowFePerTick;
    /** FE pushed out this tick, against the {@link #OUTFLOW_RATE} cap. */
    private int outflowThisTick;
    /** Auto-feed flags, see {@link BurnerFuelOutlook}. */
    private final BurnerFuelOutlook feed = new BurnerFuelOutlook();

    /**
     * Insertion order matters: saveAdditional writes each link's tier at the same index as its
     * position.
     */
    private final List<BlockPos> links = new ArrayList<>();
    /** Wire tier per link, keyed by packed position. */
    private final Map<Long, WireTier> linkTiers = new HashMap<>();
    /**
     * Set through adoptNetwork, and reset to null whenever links change or the block is removed.
     */
    @Nullable private FeWireNetwork network;
    /** Last comparator signal broadcast. */
    private int lastComparator = -1;
    /** Last readout hash pushed to clients. */
    private int lastSyncedReadout = Integer.MIN_VALUE;
    /**
     * Lets syncReadout force an update at least every 20 ticks even when the hash does not move.
     */
    private int ticksSinceReadoutSync;

    public BiofuelBurnerBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    // -- geometry ----------------------------------------------------------

    private Direction facing() {
        // Falls back to NORTH when the state has no FACING, so frontFace and backFace always
        // return a face.
        BlockState state = getBlockState();
        return state.hasProperty(BiofuelBurnerBlock.FACING)
                ? state.getValue(BiofuelBurnerBlock.FACING) : Direction.NORTH;
    }

    /** The front face, taken from FACING. */
    public Direction frontFace() {
        return facing();
    }

    /** The back face, opposite the front. */
    public Direction backFace() {
        return facing().getOpposite();
    }

    // -- state -------------------------------------------------------------

    /** True while a burn is in progress (the LIT blockstate). */
    public boolean isBurning() {
        return burnLeft > 0;
    }

    /** Ticks of the current burn left. */
    public int burnTicksLeft() {
        return burnLeft;
    }

    /** Fraction of the current burn remaining, 0 to 1. */
    public float burnFraction() {
        // Guards against dividing by a zero burnTotal; the clamp keeps the result in range even
        // when loaded values disagree. Example: 150 of 200 ticks left gives 0.75.
        return burnTotal <= 0 ? 0f : Mth.clamp((float) burnLeft / burnTotal, 0f, 1f);
    }

    public ItemStack fuelStack() {
        return fuel;
    }

    public int storedFe() {
        return energy;
    }

    /** FE generated last server tick. */
    public int lastGeneratedFePerTick() {
        return lastGeneratedFePerTick;
    }

    /** FE pushed out last server tick, against {@link #OUTFLOW_RATE}. */
    public int lastOutflowFePerTick() {
        return lastOutflowFePerTick;
    }

    /** Steady supply: 180 FE/t while burning or holding fuel, otherwise zero. */
    @Override
    public int potentialFePerTick() {
        // Ignores buffer room and actual generation; it only asks whether a burn is running or any
        // fuel remains.
        return (burnLeft > 0 || !fuel.isEmpty()) ? 180 : 0;
    }

    @Override
    public int potentialFePerTickIn(int ticksAhead) {
        // Passes the steady rate, the burn ticks in hand and the auto-feed flag to
        // BurnerFuelOutlook, which works out the forecast from them.
        return BurnerFuelOutlook.outputIn(
                potentialFePerTick(), fuelTicksOnHand(), feed.fed(), ticksAhead);
    }

    @Override
    public boolean burnsFuel() {
        return true;
    }

    /** Burn ticks in hand: the current burn's remainder plus the whole hopper. */
    public long fuelTicksOnHand() {
        // The whole stack is valued at the current item's burn duration, which is sound because
        // the slot only ever holds one item type; with an empty slot only burnLeft counts.
        return BurnerFuelOutlook.ticksOnHand(
                burnLeft,
                fuel.isEmpty() ? 0 : fuel.getCount(),
                fuel.isEmpty() ? 0 : BiofuelFuel.burnTicksOf(fuel));
    }

    /** True while the auto-feed flag is set. */
    public boolean isFed() {
        return feed.fed();
    }

    // -- server tick -------------------------------------------------------

    /**
     * Burn, generate, solve, push, react. Generation is gated by room in
     * the buffer; the burn pauses with it.
     */
    public void serverTick() {
        // Only the server simulates; client copies mirror whatever state is synced to them.
        if (level == null || level.isClientSide()) return;

        // Outflow counted since the last tick start becomes the reported rate, and this tick's
        // budget starts back at OUTFLOW_RATE.
        lastOutflowFePerTick = outflowThisTick;
        outflowThisTick = 0;
        // Trimming first keeps room from going negative.
        if (energy > BUFFER) energy = BUFFER;
        int room = BUFFER - energy;

        // Light the next item only when the buffer has room for its output.
        if (burnLeft <= 0 && room > 0 && !fuel.isEmpty()) {
            // burnTotal is read before shrink, while the stack still holds the item being lit;
            // lighting is gated on room so fuel is not spent into a full buffer.
            burnTotal = BiofuelFuel.burnTicksOf(fuel);
            burnLeft = burnTotal;
            fuel.shrink(1);
            // Reports the consumed item to the feed outlook, alongside the onHand and onFeed calls
            // made on insertion.
            feed.onTake();
            // Normalises a drained stack to ItemStack.EMPTY, the same form takeFuel leaves.
            if (fuel.isEmpty()) fuel = ItemStack.EMPTY;
            setChanged();
        }

        // Output scales with the remaining room; the burn only advances
        // on ticks that actually produce something.
        int head = burnLeft > 0 ? BiofuelValue.tickOutput(room) : 0;
        // Recorded even when zero, so the goggle line and the readout hash reflect a stalled tick.
        lastGeneratedFePerTick = head;
        // Whenever tickOutput returns 0, nothing is added and burnLeft stays put, so the block
        // stays lit with its burn frozen until room opens up.
        if (head > 0) {
            energy += head;
            burnLeft--;
            setChanged();
        }

        // The network is rebuilt when missing or marked dirty by a link change, before the solve,
        // so the solve uses the current links.
        if (network == null || network.isDirty()) FeWireNetwork.buildFrom(this);
        // Any FE the network pulls through attachedStorage during the solve comes out of the same
        // outflow budget that pushToNeighbours uses next.
        if (network != null) network.solveOnce(level);

        // Runs after the solve, so adjacent blocks only get what the network left within the
        // remaining budget.
        if (energy > 0) pushToNeighbours();

        boolean lit = burnLeft > 0;
        // The block state is written only when LIT differs, avoiding a block update on every tick.
        if (getBlockState().hasProperty(BiofuelBurnerBlock.LIT)
                && getBlockState().getValue(BiofuelBurnerBlock.LIT) != lit) {
            level.setBlock(worldPosition,
                    getBlockState().setValue(BiofuelBurnerBlock.LIT, lit), Block.UPDATE_ALL);
        }

        // Lighting may have just reduced the fuel count, which the comparator signal tracks.
        refreshComparator();
        // A change detector only: tick output, last outflow, buffer in 64 FE steps, fuel count and
        // the lit flag are summed with weights, and a collision at worst delays the update until
        // the 20-tick refresh.
        syncReadout((head * 31) + (lastOutflowFePerTick * 7) + (energy / 64)
                + (fuel.getCount() * 101) + (lit ? 1 : 0));
    }

    /**
     * Pushes FE into plain energy blocks on every face except the front,
     * within the per-tick outflow budget. Grid members are skipped; the
     * wire network serves them.
     */
    private void pushToNeighbours() {
        if (level == null) return;
        // Faces are visited in Direction order, and each takes what it can from the remaining
        // budget, so earlier faces can use all of it.
        for (Direction d : Direction.values()) {
            if (energy <= 0) return;
            if (d == frontFace()) continue;
            int ask = Math.min(outflowBudget(), energy);
            // Stops once the per-tick budget, shared with network extraction, is spent.
            if (ask <= 0) return;

            BlockPos np = worldPosition.relative(d);
            if (level.getBlockEntity(np) instanceof FeGridMember) continue;

            // Queried on the neighbour's side that faces this block.
            IEnergyStorage needy = level.getCapability(
                    Capabilities.EnergyStorage.BLOCK, np, d.getOpposite());
            if (needy == null || !needy.canReceive()) continue;

            // A real transfer: only what the neighbour accepted is taken out of the buffer and
            // counted.
            int take = needy.receiveEnergy(ask, false);
            if (take > 0) {
                energy -= take;
                recordOutflow(take);
                setChanged();
            }
        }
    }

    /** FE still allowed out this tick. */
    private int outflowBudget() {
        // Clamped at zero in case outflowThisTick passes the cap. Example: 900 FE already out
        // leaves 124.
        return Math.max(0, OUTFLOW_RATE - outflowThisTick);
    }

    private void recordOutflow(int amount) {
        // Non-positive amounts are ignored, so the count never goes down within a tick.
        if (amount > 0) outflowThisTick += amount;
    }

    /** Sends a client update when the readout moves past a 1/32 deadband, or every 20 ticks. */
    private void syncReadout(int state) {
        ticksSinceReadoutSync++;
        // The deadband scales with the hash: a hash of 6400 tolerates changes under 200, while
        // small hashes still need a change of at least 1.
        int deadband = Math.max(1, Math.abs(state) / 32);
        if (Math.abs(state - lastSyncedReadout) < deadband && ticksSinceReadoutSync < 20) return;
        // Recorded before sending, so the next comparison is made against what clients now hold.
        lastSyncedReadout = state;
        ticksSinceReadoutSync = 0;
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(),
                    Block.UPDATE_CLIENTS);
        }
    }

    public int comparatorSignal() {
        // An empty slot gives 1 while a burn is still running, telling "burning the last item"
        // apart from "fully out".
        if (fuel.isEmpty()) return isBurning() ? 1 : 0;
        // Maps 1 to 64 items onto 1 to 15: 1 item gives 1 + 14/64 = 1, 32 give 1 + 7 = 8, 64 give
        // 15.
        return Mth.clamp(1 + fuel.getCount() * 14 / FUEL_CAPACITY, 1, 15);
    }

    private void refreshComparator() {
        int signal = comparatorSignal();
        // Neighbours are notified only when the signal changes, not on every call.
        if (signal != lastComparator) {
            lastComparator = signal;
            if (level != null) level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
        }
    }

    // -- fuel container ----------------------------------------------------

    public boolean canAccept(ItemStack stack) {
        // Holds one item type only: an offered stack must match the held item and its components,
        // and a full slot refuses everything.
        if (!BiofuelFuel.accepts(stack)) return false;
        return fuel.isEmpty()
                || (ItemStack.isSameItemSameComponents(fuel, stack)
                    && fuel.getCount() < FUEL_CAPACITY);
    }

    /** Hand insertion; returns the unaccepted remainder. */
    public ItemStack insertFuel(ItemStack stack, boolean simulate) {
        ItemStack remaining = insert(stack, simulate);
        // Hand feeding is flagged only for a real, non-simulated insertion that took at least one
        // item; automation goes through fuelHandle and calls onFeed instead.
        if (!simulate && remaining.getCount() < stack.getCount()) feed.onHand();
        return remaining;
    }

    private ItemStack insert(ItemStack stack, boolean simulate) {
        if (!canAccept(stack)) return stack;
        // Example: 40 held and 30 offered gives space 24, take 24 and a remainder of 6.
        int space = FUEL_CAPACITY - (fuel.isEmpty() ? 0 : fuel.getCount());
        int take = Math.min(space, stack.getCount());
        if (take <= 0) return stack;
        if (!simulate) {
            // A copy becomes the slot, so the caller's stack is never held by the burner.
            if (fuel.isEmpty()) fuel = stack.copyWithCount(take);
            else fuel.grow(take);
            setChanged();
            refreshComparator();
            // The new count reaches clients at once instead of waiting for the readout deadband.
            sync();
        }
        // On success this is a new stack with the leftover count; on rejection the caller's own
        // stack is returned.
        return stack.copyWithCount(stack.getCount() - take);
    }

    /**
     * Hands over the held stack itself and empties the slot; burnLeft is untouched, so a running
     * burn carries on.
     */
    public ItemStack takeFuel() {
        ItemStack taken = fuel;
        fuel = ItemStack.EMPTY;
        setChanged();
        refreshComparator();
        sync();
        return taken;
    }

    /**
     * The same client push as syncReadout, without the deadband.
     */
    private void sync() {
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(),
                    Block.UPDATE_CLIENTS);
        }
    }

    // -- energy --------------------------------------------------------------

    /**
     * Extract-only FE view, bounded by the per-tick outflow budget.
     */
    private final IEnergyStorage energyView = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            // Never accepts FE; the buffer is filled only by burning.
            return 0;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            // Bounded by the request, the remaining shared budget and the buffer. Example: asking
            // 2000 with 300 already out and 5000 stored gives 724.
            int give = Math.min(
                    Math.min(maxExtract, outflowBudget()), energy);
            if (give <= 0) return 0;
            // Simulated calls neither drain the buffer nor count against the budget.
            if (!simulate) {
                energy -= give;
                recordOutflow(give);
                setChanged();
            }
            return give;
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
            return true;
        }

        @Override
        public boolean canReceive() {
            return false;
        }
    };

    /** Automation handle: inserts into the fuel slot, never extracts from it. */
    private final IItemHandler fuelHandle = new IItemHandler() {
        @Override
        public int getSlots() {
            return 1;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            // Returns the live slot stack, not a copy.
            return slot == 0 ? fuel : ItemStack.EMPTY;
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            if (slot != 0) return stack;
            ItemStack remaining = insert(stack, simulate);
            // Automation that actually inserts flags the slot as auto-fed, which the forecast and
            // the goggle line then reflect.
            if (!simulate && remaining.getCount() < stack.getCount()) feed.onFeed();
            return remaining;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Automation can never pull fuel back out; only takeFuel empties the slot.
            return ItemStack.EMPTY;
        }

        @Override
        public int getSlotLimit(int slot) {
            return FUEL_CAPACITY;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // Checks the fuel type only; matching the held item and free space are decided in
            // insertItem.
            return slot == 0 && BiofuelFuel.accepts(stack);
        }
    };

    public IEnergyStorage energyHandle() {
        return energyView;
    }

    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        // Registers the item handler, the same on every side; FE is reached through energyHandle
        // and attachedStorage.
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK,
                ModBlockEntities.BIOFUEL_BURNER.get(), (be, side) -> be.fuelHandle);
    }

    // -- FeGridMember / FeWireTerminal ---------------------------------------

    @Override
    public long nodeKey() {
        return worldPosition.asLong();
    }

    @Override
    public int storedEnergy() {
        // With no grid buffer reported and setStoredEnergy ignored, the network cannot treat the
        // burner as storage; it reaches the buffer only through attachedStorage.
        return 0;
    }

    @Override
    public void setStoredEnergy(int fe) {
    }

    @Override
    public int bufferCapacity() {
        return 0;
    }

    @Override
    public int transferRate() {
        // energyView still enforces the shared per-tick budget behind this network-facing rate.
        return OUTFLOW_RATE;
    }

    @Override
    public IEnergyStorage attachedStorage() {
        return energyView;
    }

    @Override
    public boolean isGone(Level lev) {
        // A block entity now in another level counts as gone, as does a removed one.
        return isRemoved() || getLevel() != lev;
    }

    /**
     * Flow reports from the network are ignored; outflow is tracked through recordOutflow instead.
     */
    @Override
    public void setLastFlow(int feThisTick) {
    }

    @Override
    public void adoptNetwork(FeWireNetwork net) {
        this.network = net;
    }

    @Override
    @Nullable
    public FeWireNetwork network() {
        return network;
    }

    @Override
    public void invalidateNetwork() {
        // The shared network is marked dirty before the reference is dropped; this burner's next
        // serverTick finds null and calls buildFrom.
        if (network != null) {
            network.markDirty();
            network = null;
        }
    }

    @Override
    public BlockPos terminalPos() {
        return worldPosition;
    }

    @Override
    public List<BlockPos> links() {
        return links;
    }

    @Override
    public WireTier tierOf(BlockPos pos) {
        // Links with no stored tier, such as ones loaded with a missing or out-of-range tier byte,
        // count as COPPER.
        return linkTiers.getOrDefault(pos.asLong(), WireTier.COPPER);
    }

    @Override
    public void addLink(BlockPos linked, WireTier tier) {
        // Stored immutable so a mutable position passed in cannot change the list entry later.
        BlockPos lp = linked.immutable();
        links.add(lp);
        // A null tier is stored as COPPER.
        linkTiers.put(lp.asLong(), tier == null ? WireTier.COPPER : tier);
        syncLinks();
    }

    @Override
    public void removeDeadLink(BlockPos pos) {
        linkTiers.remove(pos.asLong());
        // List removal uses BlockPos equality, and a sync happens only if the link was present.
        if (links.remove(pos)) syncLinks();
    }

    @Override
    public void dropWiresAndUnlinkAll() {
        if (level == null || level.isClientSide()) return;
        // Wire comes back grouped by tier, one stack per tier.
        Map<WireTier, Integer> byTier = new EnumMap<>(WireTier.class);
        // Iterates a copy so the list cannot change under the loop while the other ends are told
        // to forget this one.
        for (BlockPos lp : new ArrayList<>(links)) {
            // One wire per link, grouped by tier. Example: three links, two of one tier and one of
            // another, pop a stack of 2 and a stack of 1.
            byTier.merge(tierOf(lp), 1, Integer::sum);
            var be = level.getBlockEntity(lp);
            // Stud panels drop every link to this position, other terminals drop this one, and a
            // link back to this burner is skipped.
            if (be instanceof FeStudPanel sp) sp.forgetLinksTo(worldPosition);
            else if (be instanceof FeWireTerminal t && t != this) t.removeDeadLink(worldPosition);
        }
        links.clear();
        linkTiers.clear();
        syncLinks();
        for (Map.Entry<WireTier, Integer> e : byTier.entrySet()) {
            Block.popResource(level, worldPosition,
                    new ItemStack(ModItems.wireItem(e.getKey()), e.getValue()));
        }
    }

    private void syncLinks() {
        // Every link change saves, drops the network so it is rebuilt with the new links, and
        // pushes the link list to clients.
        setChanged();
        invalidateNetwork();
        sync();
    }

    // -- Create goggles --------------------------------------------------------

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        tooltip.add(FeGoggle.title("Biofuel Burner"));
        tooltip.add(FeGoggle.output(lastGeneratedFePerTick));
        // Output under the steady 180 during a burn is shown as the fire being held back by a full
        // buffer.
        if (burnLeft > 0 && lastGeneratedFePerTick < 180) {
            tooltip.add(FeGoggle.dim("Buffer full, holding the fire"));
        }
        tooltip.add(FeGoggle.amount("Buffer", energy, BUFFER));

        if (burnLeft > 0) {
            tooltip.add(FeGoggle.dim(
                    String.format(Locale.ROOT, "Burning, %s left", clock(burnLeft))));
        } else if (fuel.isEmpty()) {
            tooltip.add(FeGoggle.warn("Out of fuel"));
        } else {
            tooltip.add(FeGoggle.dim("Ready to light"));
        }
        if (!fuel.isEmpty()) {
            // Hopper burn time multiplies the count by the current item's duration, valid because
            // the slot holds one item type.
            tooltip.add(FeGoggle.dim(String.format(Locale.ROOT, "Hopper: %d x %s, %s of burn",
                    fuel.getCount(), fuel.getHoverName().getString(),
                    clock(fuel.getCount() * BiofuelFuel.burnTicksOf(fuel)))));
        }
        if (feed.fed() && potentialFePerTick() > 0) {
            tooltip.add(FeGoggle.dim("Auto-fed: forecasts keep it burning"));
        }
        // Returning true tells Create the tooltip has content to show.
        return true;
    }

    /** A burn time as a game clock: "11s" under a minute, "23:20" over. */
    public static String clock(int ticks) {
        // Negative ticks count as 0 and seconds are whole, so 19 ticks show "0s". Example: 28000
        // ticks is 1400 s, shown as 23:20.
        int seconds = Math.max(0, ticks) / 20;
        return seconds >= 60
                ? String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60)
                : String.format(Locale.ROOT, "%ds", seconds);
    }

    // -- persistence -----------------------------------------------------------

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Omitted when empty; loadAdditional reads its absence as ItemStack.EMPTY.
        if (!fuel.isEmpty()) tag.put("Fuel", fuel.save(registries));
        tag.putInt("BurnLeft", burnLeft);
        tag.putInt("BurnTotal", burnTotal);
        tag.putInt("Energy", energy);
        tag.putInt("Generated", lastGeneratedFePerTick);
        tag.putInt("Outflow", lastOutflowFePerTick);
        tag.putBoolean("Fed", feed.fed());
        tag.putBoolean("FeedWait", feed.waiting());

        // Links and tiers are parallel arrays matched by index, with tiers stored as WireTier
        // ordinals, so reordering WireTier would remap saved links.
        long[] packed = new long[links.size()];
        byte[] tiers = new byte[links.size()];
        for (int i = 0; i < links.size(); i++) {
            packed[i] = links.get(i).asLong();
            tiers[i] = (byte) tierOf(links.get(i)).ordinal();
        }
        tag.putLongArray("Links", packed);
        tag.putByteArray("LinkTiers", tiers);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        fuel = tag.contains("Fuel") ? ItemStack.parseOptional(registries, tag.getCompound("Fuel"))
                : ItemStack.EMPTY;
        // Negative stored values are raised to zero, and energy is clamped into the buffer.
        burnLeft = Math.max(0, tag.getInt("BurnLeft"));
        burnTotal = Math.max(0, tag.getInt("BurnTotal"));
        energy = Mth.clamp(tag.getInt("Energy"), 0, BUFFER);
        lastGeneratedFePerTick = Math.max(0, tag.getInt("Generated"));
        lastOutflowFePerTick = Math.max(0, tag.getInt("Outflow"));
        feed.load(tag.getBoolean("Fed"), tag.getBoolean("FeedWait"));

        // Cleared first because this also runs for client update tags on an existing instance.
        links.clear();
        linkTiers.clear();
        long[] packed = tag.getLongArray("Links");
        byte[] tiers = tag.getByteArray("LinkTiers");
        WireTier[] all = WireTier.values();
        for (int i = 0; i < packed.length; i++) {
            BlockPos lp = BlockPos.of(packed[i]);
            links.add(lp);
            // A missing or out-of-range tier byte leaves the link without an entry, so tierOf
            // reports COPPER.
            if (i < tiers.length && tiers[i] >= 0 && tiers[i] < all.length) {
                linkTiers.put(lp.asLong(), all[tiers[i]]);
            }
        }
    }

    // -- sync ------------------------------------------------------------------

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients receive the full saved state, links included.
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        loadAdditional(tag, registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // create(this) builds the packet from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // Removal releases the network reference and marks the network dirty; isGone reports true
        // from here on.
        invalidateNetwork();
    }
}
