/*
 * Runs an Fe-powered furnace on the server tick. It fills a private buffer through energyView,
 * spends that buffer to raise or hold a heat value bounded by the damper's cap, and turns heat
 * into cooking progress on a smelting or blasting recipe for the input slot. Each tick() keeps the
 * wire network built and solved, picks the recipe, works out how much Fe it wants, pays it, moves
 * heat by one point, then advances or completes the batch and republishes status when it changes.
 * Adjacent smelters found by a flood fill share one BankGroup per game tick, which itemHandle uses
 * to spread inserts and extractions across the bank. The menu reads the slots through
 * menuContainer and packed status through data, and clientTick() animates from the synced fields.
 */
package com.alsator.blockentity;

import com.alsator.block.InductionSmelterBlock;
import com.alsator.menu.InductionSmelterMenu;
import com.alsator.power.FeGoggle;
import com.alsator.power.FeGridMember;
import com.alsator.power.FeLock;
import com.alsator.power.FeManagedLoad;
import com.alsator.power.FeManagedState;
import com.alsator.power.FePriority;
import com.alsator.power.FeWireNetwork;
import com.alsator.power.Gateable;
import com.alsator.registry.ModBlockEntities;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.BlastingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * An Fe-powered smelter. Heat rises one point per tick while the muffle can pay for its
 * draw and falls when it cannot; recipes only progress once the muffle is hot enough, and
 * progress per tick scales with the current heat. Adjacent smelters form a bank that
 * shares item input and output.
 */
public class InductionSmelterBE extends BlockEntity implements FeGridMember, FeManagedLoad, Gateable,
        IHaveGoggleInformation, MenuProvider {

    /**
     * Slot indices into items; the item handler, the menu container and the save all use this
     * two-slot layout.
     */
    public static final int SLOT_IN = 0;
    public static final int SLOT_OUT = 1;
    public static final int SLOT_COUNT = 2;

    /** Multiplier applied to a recipe's cooking time. */
    public static final float SPEED = 0.85F;
    /** Fe per tick while heating up or cooking. */
    public static final int DRAW_WORK = 64;
    /** Fe per tick to hold a fully open muffle hot. */
    public static final int DRAW_IDLE = 12;
    /** Idle draw scales with the heat cap of the current damper opening. */
    public static int idleDrawFor(int heatCapacity) {
        // The int product is divided as a float and rounded, with a floor of 1 Fe. A fully open
        // cap of 600 gives 12, the half cap of 420 gives 5040 / 600 = 8.4, rounded to 8, and a cap
        // of 0 still gives 1.
        return Math.max(1, Math.round(DRAW_IDLE * heatCapacity / (float) HEAT_MAX));
    }
    /** Maximum heat; heat moves by at most one point per tick. */
    public static final int HEAT_MAX = 600;
    /**
     * Capacity of the internal Fe buffer; receiveEnergy never fills past it and loadAdditional
     * clamps to it.
     */
    public static final int BUFFER = 8000;
    /** Heat is the filling point now: cook above it, and below it the muffle does nothing. */
    public static final int MIN_WORK_HEAT = 150;
    /** Heat at which the blasting lane is used; a half-open damper cannot reach it. */
    public static final int BLAST_HEAT = 480;

    /** Ticks without a runnable batch after which the muffle stops holding heat. */
    public static final int IDLE_HOLD_TICKS = 3200;

    /** Damper steps as a percentage of the maximum heat. */
    public static final int[] DAMPER_PERCENT = {0, 70, 100};
    /**
     * Indices into DAMPER_PERCENT. Shut gives a heat cap of 0, half gives 600 * 70 / 100 = 420,
     * which is below BLAST_HEAT, and open gives the full 600.
     */
    public static final int DAMPER_SHUT = 0;
    public static final int DAMPER_HALF = 1;
    public static final int DAMPER_OPEN = 2;

    /**
     * Upper bound on the members rebuildGroup gathers, which keeps the flood fill bounded over a
     * large cluster.
     */
    private static final int MAX_BANK = 256;

    /**
     * Fe held in the muffle's own buffer, from 0 to BUFFER; only energyView.receiveEnergy fills it
     * and only tick() spends it.
     */
    private int energy;
    /** Fe received this tick; moved into measuredIntake at the end of each tick. */
    private int intakeAccumulator;
    /**
     * Fe received during the last completed tick; it is compared with the demand to decide
     * starvation and is reported in the tooltip and the menu data.
     */
    private int measuredIntake;
    /** What the coils actually claimed this tick. */
    private int measuredDraw;
    /**
     * The draw the muffle would take this tick if Fe were free and it were not shed.
     */
    private int ratedDraw;
    /**
     * Holds the grid manager's priority, lock and shed state; tick() reads its forced-off and
     * suppressed flags from here.
     */
    private final FeManagedState managed = new FeManagedState();
    /**
     * Index into DAMPER_PERCENT; it starts open and is clamped to the array's range on every set
     * and every load.
     */
    private int damper = DAMPER_OPEN;
    /**
     * Current heat, from 0 to HEAT_MAX. tick() changes it by at most one point, and heating never
     * takes it above the damper cap.
     */
    private int heat;
    /**
     * Ticks since a batch was last runnable, saturating at IDLE_HOLD_TICKS. Because it starts
     * saturated, a new smelter keeps no heat until it first has a batch to run.
     */
    private int idleTicks = IDLE_HOLD_TICKS;

    /**
     * Slot contents: input at SLOT_IN, output at SLOT_OUT. Drained slots are reset to
     * ItemStack.EMPTY.
     */
    private final NonNullList<ItemStack> items = NonNullList.withSize(SLOT_COUNT, ItemStack.EMPTY);
    /** Batch progress in ticks, advanced by the heat fraction each working tick. */
    private float progress;
    /**
     * Whether the running batch belongs to the blasting lane. It is fixed while progress is above
     * zero, so a heat change in the middle of a batch cannot switch its recipe.
     */
    private boolean laneBlasting;
    /**
     * Server-computed status; tick() compares working and starved against their new values to
     * decide whether to refresh the block state.
     */
    private boolean working;
    private boolean starved;
    private boolean outputBlocked;
    /**
     * Set every tick from whether the block receives any redstone signal; a signal closes the
     * muffle the same way gating does.
     */
    private boolean redstoneCut;
    /**
     * Cached bank of adjacent smelters, shared by every member; group() rebuilds it when it was
     * built in an earlier game tick.
     */
    private BankGroup group;
    /**
     * The wire network this smelter belongs to; tick() rebuilds it when it is null or marked
     * dirty.
     */
    @Nullable private FeWireNetwork network;

    /**
     * Receive-only Fe storage returned by both energyHandle() and attachedStorage().
     */
    private final IEnergyStorage energyView = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            // Accepts only up to the free space: with energy at 7990 and 100 offered, 10 is taken.
            // A full buffer refuses everything.
            int accepted = Math.min(maxReceive, BUFFER - energy);
            if (accepted <= 0)
                return 0;
            if (!simulate) {
                // Real receipts go both into the buffer and into the per-tick intake meter, which
                // tick() turns into measuredIntake.
                energy += accepted;
                intakeAccumulator += accepted;
                setChanged();
            }
            return accepted;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            // Never gives Fe back; the buffer is spent only by tick() paying its own draw.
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

    /** The smelting lane and the blasting lane, separately: heat chooses between them. */
    private RecipeManager.CachedCheck<SingleRecipeInput, SmeltingRecipe> smeltCheck;
    /**
     * Created lazily by blastCheck(), like smeltCheck, and reused so the lookup can keep its
     * cached last match.
     */
    private RecipeManager.CachedCheck<SingleRecipeInput, BlastingRecipe> blastCheck;

    /**
     * Items from outside are shared across the bank: input goes to this smelter first and
     * then to the other members, output is taken from this smelter first and then from the
     * others. Only processable items are accepted into the input slot.
     */
    private final IItemHandler itemHandle = new IItemHandler() {
        @Override
        public int getSlots() {
            return SLOT_COUNT;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return items.get(slot);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // Only the input slot takes items, and only stacks that have a smelting or a blasting
            // recipe; anything else is handed back whole.
            if (slot != SLOT_IN || stack.isEmpty() || !isProcessable(stack))
                return stack;
            // Fills this smelter first, then every other bank member in position order, passing on
            // whatever each one could not take.
            ItemStack rest = offer(InductionSmelterBE.this, stack, simulate);
            if (rest.isEmpty())
                return rest;
            for (InductionSmelterBE be : group()) {
                if (be == InductionSmelterBE.this)
                    continue;
                rest = offer(be, rest, simulate);
                if (rest.isEmpty())
                    return rest;
            }
            return rest;
        }

        private ItemStack offer(InductionSmelterBE be, ItemStack stack, boolean simulate) {
            ItemStack at = be.items.get(SLOT_IN);
            // A slot that holds a different item, or the same item with different components,
            // takes nothing.
            if (!at.isEmpty() && !ItemStack.isSameItemSameComponents(at, stack))
                return stack;
            // Room is capped both at 64 and at the item's own stack size. For an item that stacks
            // to 16 with 10 already present, 6 more fit.
            int room = Math.min(stack.getMaxStackSize(), 64) - at.getCount();
            int moved = Math.min(room, stack.getCount());
            if (moved <= 0)
                return stack;
            if (!simulate) {
                if (at.isEmpty()) {
                    // An empty slot receives a copy, so the caller's stack is never stored
                    // directly.
                    be.items.set(SLOT_IN, stack.copyWithCount(moved));
                } else {
                    at.grow(moved);
                }
                be.setChanged();
                // Every real move marks that member changed and sends it a client update, so its
                // slots display correctly.
                be.sync();
            }
            // Returns the unmoved remainder, which is an empty stack when everything fitted.
            return stack.copyWithCount(stack.getCount() - moved);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Extraction comes only from the output slot; a request for zero or fewer items yields
            // nothing.
            if (slot != SLOT_OUT || amount <= 0)
                return ItemStack.EMPTY;
            // Takes from one smelter only: this one if its output holds anything, otherwise the
            // first other member that has output. One call therefore never merges stacks across
            // members.
            ItemStack at = take(InductionSmelterBE.this, amount, simulate);
            if (!at.isEmpty())
                return at;
            for (InductionSmelterBE be : group()) {
                if (be == InductionSmelterBE.this)
                    continue;
                ItemStack rest = take(be, amount, simulate);
                if (!rest.isEmpty())
                    return rest;
            }
            return ItemStack.EMPTY;
        }

        private ItemStack take(InductionSmelterBE be, int amount, boolean simulate) {
            ItemStack at = be.items.get(SLOT_OUT);
            if (at.isEmpty())
                return ItemStack.EMPTY;
            int min = Math.min(amount, at.getCount());
            ItemStack out = at.copyWithCount(min);
            if (!simulate) {
                // Shrinks the stored stack in place and swaps in EMPTY once it is drained.
                at.shrink(min);
                if (at.isEmpty())
                    be.items.set(SLOT_OUT, ItemStack.EMPTY);
                be.setChanged();
                be.sync();
            }
            return out;
        }

        @Override
        public int getSlotLimit(int slot) {
            // Matches the 64 cap used by offer and roomFor.
            return 64;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return slot == SLOT_IN && isProcessable(stack);
        }
    };
    private int lastSyncedTelemetry = Integer.MIN_VALUE;
    private int ticksSinceTelemetrySync;

    private float shutter;
    private float shutterPrev;
    private float needle;
    private float needlePrev;
    /** Coil glow brightness, 0-1. */
    private float glow;
    private float glowPrev;
    /** Where the work light sits along the slab, 0 at the feed end and 1 at the discharge. */
    private float travel;
    private float travelPrev;
    /** Hood fan rotation and its drag: stopped when cold, spinning up when hot. */
    private float fanAngle;
    private float fanAnglePrev;
    private float fanSpeed;
    private int clientAge;

    /**
     * Both slots as a Container for the menu. Every change goes through touched(), so a
     * batch whose input no longer has a recipe loses its progress.
     */
    private final Container menuContainer = new Container() {
        @Override
        public int getContainerSize() {
            return SLOT_COUNT;
        }

        @Override
        public boolean isEmpty() {
            for (ItemStack stack : items) {
                if (!stack.isEmpty())
                    return false;
            }
            return true;
        }

        @Override
        public ItemStack getItem(int slot) {
            return items.get(slot);
        }

        @Override
        public ItemStack removeItem(int slot, int amount) {
            // Menu edits call touched() only when something was actually removed.
            ItemStack taken = ContainerHelper.removeItem(items, slot, amount);
            if (!taken.isEmpty())
                touched();
            return taken;
        }

        @Override
        public ItemStack removeItemNoUpdate(int slot) {
            ItemStack taken = ContainerHelper.takeItem(items, slot);
            touched();
            return taken;
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            // The stack is stored first and then clamped. Because the same object is stored, the
            // clamp applies to the slot.
            items.set(slot, stack);
            if (stack.getCount() > getMaxStackSize())
                stack.setCount(getMaxStackSize());
            touched();
        }

        @Override
        public void setChanged() {
            touched();
        }

        @Override
        public boolean stillValid(Player player) {
            return !isRemoved();
        }

        @Override
        public void clearContent() {
            // Clearing both slots ends any running batch, because touched() then finds no recipe.
            items.clear();
            touched();
        }
    };

    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            // Fixed index layout: 0 energy, 1 heat, 2 rounded progress, 3 duration, 4 damper, 5
            // flag bits, 6 measured draw, 7 rated draw, 8 intake, 9 bank size.
            return switch (index) {
                case InductionSmelterMenu.DATA_ENERGY -> energy;
                case InductionSmelterMenu.DATA_HEAT -> heat;
                case InductionSmelterMenu.DATA_PROGRESS -> Math.round(progress);
                case InductionSmelterMenu.DATA_DURATION -> cachedDuration;
                case InductionSmelterMenu.DATA_DAMPER -> damper;
                case InductionSmelterMenu.DATA_FLAGS -> flags();
                case InductionSmelterMenu.DATA_DRAW -> measuredDraw;
                case InductionSmelterMenu.DATA_RATED -> ratedDraw;
                case InductionSmelterMenu.DATA_INTAKE -> measuredIntake;
                case InductionSmelterMenu.DATA_BANK -> bankSize();
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            // Server-authoritative.
        }

        @Override
        public int getCount() {
            return InductionSmelterMenu.DATA_SIZE;
        }
    };

    /**
     * Ticks the current recipe needs under SPEED, refreshed every server tick; 0 when there is no
     * recipe.
     */
    private int cachedDuration;
    /**
     * Set through Gateable; while it is true the muffle is closed, just as with a redstone cut.
     */
    private boolean gated;

    public InductionSmelterBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    private List<InductionSmelterBE> group() {
        // Without a level the tick key is 0, so a group built before the level is set is replaced
        // once game time has moved on.
        long time = level != null ? level.getGameTime() : 0L;
        // Whichever member rebuilds sets group on every member it found, so the rest of the bank
        // reuses that list for the rest of the same game tick.
        if (group == null || group.builtTick != time || group.members.isEmpty()) {
            return rebuildGroup(time);
        }
        return group.members;
    }

    private List<InductionSmelterBE> rebuildGroup(long time) {
        List<InductionSmelterBE> members = new ArrayList<>();
        members.add(this);
        if (level != null) {
            Set<BlockPos> visited = new HashSet<>();
            Deque<InductionSmelterBE> frontier = new ArrayDeque<>();
            // Breadth-first flood fill over all six faces, starting at this smelter; unloaded
            // positions are skipped.
            visited.add(worldPosition.immutable());
            frontier.add(this);
            while (!frontier.isEmpty() && members.size() < MAX_BANK) {
                InductionSmelterBE current = frontier.poll();
                for (Direction direction : Direction.values()) {
                    BlockPos next = current.getBlockPos().relative(direction).immutable();
                    if (visited.contains(next) || !level.isLoaded(next))
                        continue;
                    // Positions are marked visited whether or not a smelter stands there, so each
                    // position is examined once.
                    visited.add(next);
                    if (level.getBlockEntity(next) instanceof InductionSmelterBE neighbour
                            && !neighbour.isRemoved()) {
                        members.add(neighbour);
                        frontier.add(neighbour);
                        // Stops at MAX_BANK members. The outer loop checks the same limit, so any
                        // frontier entries still waiting are dropped.
                        if (members.size() >= MAX_BANK)
                            break;
                    }
                }
            }
        }
        // Sorting by packed position gives every member the same order, so inserts and extractions
        // walk the bank in a fixed sequence whichever member the call came through.
        members.sort(Comparator.comparingLong(be -> be.getBlockPos().asLong()));
        BankGroup built = new BankGroup(members, time);
        for (InductionSmelterBE member : members) {
            member.group = built;
        }
        return built.members;
    }

    public int bankSize() {
        return group().size();
    }

    public IEnergyStorage energyHandle() {
        return energyView;
    }

    public Direction backFace() {
        // The face opposite the block's FACING property.
        return getBlockState().getValue(HorizontalDirectionalBlock.FACING).getOpposite();
    }

    @Override
    public long nodeKey() {
        return worldPosition.asLong();
    }

    @Override
    public int storedEnergy() {
        // Reports no buffer to the grid, and setStoredEnergy ignores writes. Fe this block
        // receives is held behind energyView, which refuses extraction.
        return 0;
    }

    /** A pure sink: the muffle only folds incoming intake into its own buffer. */
    @Override
    public void setStoredEnergy(int value) {
    }

    @Override
    public int bufferCapacity() {
        return 0;
    }

    @Override
    public int transferRate() {
        // Fixed per-tick transfer rate reported to the grid.
        return 1024;
    }

    @Override
    public IEnergyStorage attachedStorage() {
        return energyView;
    }

    @Override
    public boolean isGone(Level level) {
        // Counts as gone once removed, or when asked about a level other than its own.
        return isRemoved() || getLevel() != level;
    }

    /** Metered intake only: a muffle balances on what it draws, not what it passes. */
    @Override
    public void setLastFlow(int fe) {
    }

    @Override
    public void adoptNetwork(FeWireNetwork adopted) {
        network = adopted;
    }

    @Nullable
    @Override
    public FeWireNetwork network() {
        return network;
    }

    @Override
    public void invalidateNetwork() {
        // Marks the old network dirty before dropping it; tick() rebuilds from this smelter
        // whenever network is null.
        if (network != null) {
            network.markDirty();
            network = null;
        }
    }

    @Override
    public int ratedDrawFePerTick() {
        // Demand as if no shed applied, computed in tick(); measuredDrawFePerTick reports what was
        // actually paid.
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
        // Only marks the block for saving; clients see the new priority at the next sync.
        setChanged();
    }

    @Override
    public FeLock managedLock() {
        return managed.lock();
    }

    /**
     * A changed lock is pushed to the client at once rather than waiting for the next
     * telemetry sync.
     */
    @Override
    public void setManagedLock(FeLock lock) {
        managed.setLock(lock);
        setChanged();
        refresh();
    }

    /**
     * The PDU's shed command. Only an actual change is acted on, so repeated calls with
     * the same value cause no block state writes.
     */
    @Override
    public void setManagedShed(boolean shed) {
        if (managed.isShed() == shed)
            return;
        managed.setShed(shed);
        // The shed's effect on heat and draw shows from the next tick(); refresh() only
        // republishes the current status.
        refresh();
    }

    @Override
    public boolean isManagedShed() {
        return managed.isShed();
    }

    public int damper() {
        return damper;
    }

    /** Heat ceiling for the current damper opening. */
    public int heatCap() {
        return HEAT_MAX * DAMPER_PERCENT[damper] / 100;
    }

    public int cycleDamper() {
        // Cycles shut, half, open and back to shut, returning the new index.
        return setDamperTo((damper + 1) % DAMPER_PERCENT.length);
    }

    /** Sets the damper, clamped; returns whether it changed. */
    public boolean setDamper(int value) {
        // Out-of-range requests are clamped to the nearest valid step rather than rejected.
        int clamped = Math.max(DAMPER_SHUT, Math.min(DAMPER_PERCENT.length - 1, value));
        if (clamped == damper)
            return false;
        setDamperTo(clamped);
        return true;
    }

    private int setDamperTo(int value) {
        // A damper change is saved, passed through refresh() for block state, and then always
        // followed by one more client update.
        damper = value;
        setChanged();
        refresh();
        sync();
        return damper;
    }

    public int heat() {
        return heat;
    }

    public float heatFraction() {
        // Ranges from 0 to 1. At the MIN_WORK_HEAT of 150 it is 0.25, which is also the slowest
        // cooking rate per tick.
        return heat / (float) HEAT_MAX;
    }

    public boolean isHot() {
        return heat >= MIN_WORK_HEAT;
    }

    public boolean isWorking() {
        return working;
    }

    public boolean isStarved() {
        return starved;
    }

    /**
     * The lane comes from the batch's recipe whenever one is running; otherwise it
     * follows the current heat.
     */
    public boolean isBlasting() {
        // While a batch runs, the stored lane wins. With no batch, heat of 480 or more selects
        // blasting, which only an open damper can reach.
        if (progress > 0f)
            return laneBlasting;
        return heat >= BLAST_HEAT;
    }

    public int energyStored() {
        return energy;
    }

    public ItemStack item(int slot) {
        return items.get(slot);
    }

    /** Normalised batch progress, 0-1, for the drawer's reading. */
    public float batchFraction() {
        // Clamped to 1 because progress can sit at or past the duration while output is blocked; 0
        // when there is no recipe.
        return cachedDuration <= 0 ? 0f : Math.min(1f, progress / (float) cachedDuration);
    }

    private RecipeManager.CachedCheck<SingleRecipeInput, SmeltingRecipe> smeltCheck() {
        if (smeltCheck == null)
            smeltCheck = RecipeManager.createCheck(RecipeType.SMELTING);
        return smeltCheck;
    }

    private RecipeManager.CachedCheck<SingleRecipeInput, BlastingRecipe> blastCheck() {
        if (blastCheck == null)
            blastCheck = RecipeManager.createCheck(RecipeType.BLASTING);
        return blastCheck;
    }

    /**
     * The recipe for the input slot. In the blasting lane a blasting recipe is preferred;
     * a batch already under way in that lane does not fall back to smelting.
     */
    @Nullable
    public AbstractCookingRecipe currentRecipe() {
        // Yields null before a level is set or when the input slot is empty.
        if (level == null)
            return null;
        ItemStack in = items.get(SLOT_IN);
        if (in.isEmpty())
            return null;
        SingleRecipeInput single = new SingleRecipeInput(in);
        boolean blast = isBlasting();
        if (blast) {
            RecipeHolder<BlastingRecipe> blasting = blastCheck().getRecipeFor(single, level).orElse(null);
            if (blasting != null)
                return blasting.value();
            // A blasting-lane batch that loses its blasting recipe yields null instead of carrying
            // on as a smelting batch, so tick() or touched() resets its progress.
            if (progress > 0f)
                return null;
        }
        // In every other case, including the blasting lane with no batch under way, a smelting
        // recipe is used when one exists.
        RecipeHolder<SmeltingRecipe> smelting = smeltCheck().getRecipeFor(single, level).orElse(null);
        return smelting != null ? smelting.value() : null;
    }

    /** Duration in ticks under the flat SPEED, the fact the processing drawer surfaces. */
    public static int durationOf(AbstractCookingRecipe recipe) {
        // Rounded, and at least 1: a 200-tick smelt becomes 170 ticks and a 100-tick blast becomes
        // 85.
        return Math.max(1, Math.round(recipe.getCookingTime() * SPEED));
    }

    /**
     * Whether the stack has a smelting or a blasting recipe. A blast-only recipe counts
     * as processable even when the damper is too low to reach the blasting lane.
     */
    public boolean isProcessable(ItemStack stack) {
        if (level == null || stack.isEmpty())
            return false;
        SingleRecipeInput single = new SingleRecipeInput(stack);
        // Checks both lanes regardless of the damper, so insertion accepts items the current
        // damper cannot process; flags() and the tooltip report that case.
        return smeltCheck().getRecipeFor(single, level).isPresent()
                || blastCheck().getRecipeFor(single, level).isPresent();
    }

    public IItemHandler itemHandle() {
        return itemHandle;
    }

    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        // Every side exposes the same bank-sharing item handler.
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.INDUCTION_SMELTER.get(),
                (be, side) -> be.itemHandle());
    }

    public int offerCharge(ItemStack stack) {
        // Goes through the shared handler, so the charge may land in other bank members; returns
        // how many items were accepted in total.
        ItemStack rest = itemHandle.insertItem(SLOT_IN, stack, false);
        return stack.getCount() - rest.getCount();
    }

    public ItemStack collectProduct() {
        // Empties this smelter's output only, handing the caller the stored stack object itself.
        ItemStack out = items.get(SLOT_OUT);
        if (out.isEmpty())
            return ItemStack.EMPTY;
        items.set(SLOT_OUT, ItemStack.EMPTY);
        setChanged();
        sync();
        return out;
    }

    public void dropContents() {
        if (level == null)
            return;
        // Drops both slots at the block position, then clears the list.
        for (ItemStack stack : items) {
            if (!stack.isEmpty())
                Block.popResource(level, worldPosition, stack);
        }
        items.clear();
    }

    public void tick() {
        // All of this logic runs on the server; clients animate in clientTick().
        if (level == null || level.isClientSide())
            return;
        // Rebuilds the wire network from this smelter when it has none or it is dirty, then has it
        // solve once before the local Fe budget is worked out.
        if (network == null || network.isDirty())
            FeWireNetwork.buildFrom(this);
        if (network != null)
            network.solveOnce(level);
        // A shed the unit stopped refreshing is one that must not hold.
        if (network == null || !network.isPduManaged(level.getGameTime()))
            setManagedShed(false);
        redstoneCut = level.hasNeighborSignal(worldPosition);

        int cap = heatCap();
        // opened covers everything except shedding: redstone, the gate, a forced-off state and a
        // shut damper (cap 0) each close the muffle.
        boolean opened = !redstoneCut && !gated && !managed.isForcedOff() && cap > 0;
        // A suppressed muffle draws nothing, so it cools and does not cook.
        boolean powered = opened && !managed.isSuppressed();

        // The recipe is looked up before the lane update below, so on a tick with no batch it
        // follows the lane implied by the current heat.
        AbstractCookingRecipe recipe = currentRecipe();
        if (recipe != null) {
            cachedDuration = durationOf(recipe);
            ItemStack result = recipe.getResultItem(level.registryAccess());
            // Blocked when the output slot cannot take one full result, either because it holds a
            // different item or because too few places are free.
            outputBlocked = roomFor(SLOT_OUT, result) < result.getCount();
        } else {
            cachedDuration = 0;
            outputBlocked = false;
        }
        // Once a batch is under way the lane belongs to the batch.
        if (progress <= 0f)
            laneBlasting = recipe instanceof BlastingRecipe;

        // A muffle cooks only while a batch is runnable, and holds heat a while after.
        // Held heat costs idle Fe.
        boolean holding = powered && recipe != null && !outputBlocked;
        // Reset to 0 on any runnable tick and counted up otherwise, saturating at 3200; keepWarm
        // therefore holds for 3199 ticks after the last runnable one.
        idleTicks = holding ? 0 : Math.min(IDLE_HOLD_TICKS, idleTicks + 1);
        boolean keepWarm = powered && (holding || idleTicks < IDLE_HOLD_TICKS);

        // Heating happens only while keeping warm and below the cap. want is DRAW_WORK when
        // heating or when a batch is runnable, idleDrawFor(cap) when only holding heat, and 0
        // otherwise.
        boolean drawing = keepWarm && heat < cap;
        int want = !(holding || drawing)
                ? (keepWarm ? idleDrawFor(cap) : 0)
                : DRAW_WORK;

        // Rated is the same demand computed without the shed, so the PDU can read what
        // a shed recovers.
        boolean wanted = opened && recipe != null && !outputBlocked;
        // The same arithmetic with opened in place of powered, so a suppressed muffle still
        // reports its full demand. With an open damper, 100 idle ticks and heat 600, rated is 12
        // while want is 0.
        boolean wantWarm = opened && (wanted || idleTicks < IDLE_HOLD_TICKS);
        ratedDraw = !(wanted || (wantWarm && heat < cap))
                ? (wantWarm ? idleDrawFor(cap) : 0)
                : DRAW_WORK;

        // Heating or cooking pays the full rate; holding heat at the cap pays the idle rate.
        boolean canFeed = want > 0 && energy >= want;
        // All or nothing: with less than want in the buffer, nothing is paid this tick and
        // measuredDraw is 0.
        if (canFeed) {
            energy -= want;
            measuredDraw = want;
            setChanged();
        } else {
            measuredDraw = 0;
        }
        // Heat rises one point only when paid and below the cap. It falls one point when unpaid,
        // when no longer kept warm, or when above a lowered cap, and otherwise holds. Dropping the
        // damper from open to half at heat 600 takes 180 ticks to cool to 420, even while paying.
        boolean wasHot = isHot();
        if (canFeed && drawing) {
            heat = Math.min(cap, heat + 1);
        } else if (!canFeed || !keepWarm || heat > cap) {
            heat = Math.max(0, heat - 1);
        }

        // Cooking needs the draw paid, a runnable batch and heat of at least 150. Progress then
        // grows by heat / 600 per tick, so a 170-tick recipe takes 340 ticks at heat 300 and 170
        // ticks at full heat.
        boolean willCook = canFeed && holding && heat >= MIN_WORK_HEAT;
        if (willCook) {
            progress += heatFraction();
        }

        // Intake is taken after spending, so measuredIntake holds exactly what arrived since the
        // end of the previous tick.
        measuredIntake = intakeAccumulator;
        intakeAccumulator = 0;

        // Completion is tried whenever progress reaches the duration; complete() leaves progress
        // untouched when the output has no room.
        if (recipe != null && progress >= cachedDuration) {
            complete(recipe);
        } else if (recipe == null && progress > 0f) {
            // Progress with no recipe is dropped, which is how a changed input or a lost blasting
            // recipe ends a batch.
            progress = 0f;
        }

        // Starved when there is demand that could not be paid, or that was paid from the buffer
        // while less than that amount arrived this tick.
        boolean nowStarved = want > 0 && (!canFeed || measuredIntake < want);
        // Block state and sync are refreshed only when working, starved or hot changes; otherwise the
        // throttled telemetry sync below carries the numbers.
        if (willCook != working || nowStarved != starved || wasHot != isHot()) {
            working = willCook;
            starved = nowStarved;
            refresh();
        }
        syncTelemetryIfDue();
    }

    private void complete(AbstractCookingRecipe recipe) {
        ItemStack in = items.get(SLOT_IN);
        ItemStack result = recipe.assemble(new SingleRecipeInput(in), level.registryAccess());
        // Rechecks room against the assembled result before consuming anything, so a full output
        // leaves both the input and the progress intact.
        if (roomFor(SLOT_OUT, result) < result.getCount())
            return; // Blocked: keep the progress until there is room.
        // Each batch consumes one input item; the slot becomes EMPTY once drained.
        in.shrink(1);
        if (in.isEmpty())
            items.set(SLOT_IN, ItemStack.EMPTY);
        ItemStack out = items.get(SLOT_OUT);
        if (out.isEmpty()) {
            items.set(SLOT_OUT, result);
        } else {
            // Room was checked above, so growing the existing stack stays within its cap.
            out.grow(result.getCount());
        }
        progress = 0f;
        setChanged();
        sync();
    }

    private int roomFor(int slot, ItemStack stack) {
        ItemStack at = items.get(slot);
        // Free space is capped at 64 and at the result's maximum stack size; a mismatched item
        // gives 0.
        int cap = Math.min(64, stack.getMaxStackSize());
        if (at.isEmpty())
            return cap;
        return ItemStack.isSameItemSameComponents(at, stack) ? cap - at.getCount() : 0;
    }

    private void refresh() {
        // Runs on the server only, and only while the block is still an InductionSmelterBlock,
        // because HOT and WORKING are read from its state.
        if (level == null || level.isClientSide() || !(getBlockState().getBlock() instanceof InductionSmelterBlock))
            return;
        BlockState state = getBlockState();
        boolean hot = state.getValue(InductionSmelterBlock.HOT);
        boolean working = state.getValue(InductionSmelterBlock.WORKING);
        // Writes HOT and WORKING with UPDATE_ALL only when they differ; otherwise it falls back to
        // a client sync.
        if (hot != isHot() || working != this.working) {
            level.setBlock(worldPosition, state
                    .setValue(InductionSmelterBlock.HOT, isHot())
                    .setValue(InductionSmelterBlock.WORKING, this.working), Block.UPDATE_ALL);
        } else {
            sync();
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // Removal dirties the network and clears the shared group on every member, so neighbours
        // rebuild their bank without this smelter the next time they use it.
        invalidateNetwork();
        if (group != null) {
            for (InductionSmelterBE member : group.members) {
                member.group = null;
            }
            group = null;
        }
    }

    private void sync() {
        if (level != null && !level.isClientSide())
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    /** Telemetry changes continuously; the recipe state is what people read and it syncs instantly. */
    private void syncTelemetryIfDue() {
        ticksSinceTelemetrySync++;
        // Folds heat, rounded progress and measured draw into one number: heat 300, progress 40
        // and draw 64 give 9300 + 280 + 64 = 9644.
        int signature = heat * 31 + Math.round(progress) * 7 + measuredDraw;
        // Syncs once the signature moves by about a twenty-fourth of itself, or after 20 ticks.
        // For 9644 the threshold is 401, so a rise of 10 heat alone (310) waits for the 20-tick
        // limit.
        int threshold = Math.max(1, Math.abs(signature) / 24);
        if (Math.abs(signature - lastSyncedTelemetry) < threshold && ticksSinceTelemetrySync < 20)
            return;
        lastSyncedTelemetry = signature;
        ticksSinceTelemetrySync = 0;
        sync();
    }

    /**
     * Called after the slots change: a batch whose input no longer has a recipe loses
     * its progress.
     */
    public void touched() {
        // Only the server drops progress here, and only for a running batch whose current lane
        // yields no recipe.
        if (level != null && !level.isClientSide() && progress > 0f && currentRecipe() == null)
            progress = 0f;
        setChanged();
        sync();
    }

    public void clientTick() {
        // Previous values are saved before any update, so the render accessors interpolate between
        // last tick and this one.
        shutterPrev = shutter;
        needlePrev = needle;
        glowPrev = glow;
        travelPrev = travel;
        fanAnglePrev = fanAngle;
        clientAge++;
        BlockState state = getBlockState();
        if (!(state.getBlock() instanceof InductionSmelterBlock))
            return;
        boolean hot = state.getValue(InductionSmelterBlock.HOT);
        boolean working = state.getValue(InductionSmelterBlock.WORKING);
        // The shutter stays open while working, or while finished output sits in the slot.
        float shutterTarget = working ? 1f : (items.get(SLOT_OUT).isEmpty() ? 0f : 1f);
        // Opens faster while working than it closes when idle.
        shutter = approach(shutter, shutterTarget, working ? 0.14f : 0.07f);
        // The needle creeps toward the synced heat fraction at 0.012 per tick, taking about 83
        // ticks for a full sweep.
        needle = approach(needle, heatFraction(), 0.012f);

        // Starved shows a dim glow that changes quickly, working shows full glow, merely hot shows
        // a lower glow, and cold shows none.
        float glowTarget = starved ? 0.35f : working ? 1f : hot ? 0.45f : 0f;
        glow = approach(glow, glowTarget, starved ? 0.22f : 0.06f);

        // While working, motion advances by one tick's expected progress rather than
        // snapping to the synced value; jumps larger than a quarter snap outright.
        float target = batchFraction();
        // rate is the expected per-tick progress fraction; at heat 600 with a 170-tick duration it
        // advances travel by about 0.0059 a tick.
        float rate = working ? heatFraction() / Math.max(1f, (float) cachedDuration) : 0f;
        // While working, travel never moves back and is capped at 1, and a drift of more than 0.25
        // from the synced fraction snaps back to it. When not working, it takes the synced value
        // directly.
        float travelGoal = working ? Math.min(1f, Math.max(travel, target) + rate) : target;
        if (Math.abs(travelGoal - target) > 0.25f)
            travelGoal = target;
        travel = travelGoal;

        // While HOT, the fan target runs from 1.5 at zero heat to 10.5 at full heat; it spins down
        // to 0 when cold, changing speed by at most 0.15 a tick.
        fanSpeed = approach(fanSpeed, hot ? 1.5f + 9f * heatFraction() : 0f, 0.15f);
        fanAngle += fanSpeed;
        // The current and previous angles are shifted together, so interpolation across the wrap
        // stays continuous.
        if (fanAngle > 3600f) {
            fanAngle -= 3600f;
            fanAnglePrev -= 3600f;
        }
    }

    private static float approach(float current, float target, float step) {
        float delta = target - current;
        // Moves by at most step toward the target and lands exactly on it once within one step.
        if (Math.abs(delta) <= step)
            return target;
        return current + Math.signum(delta) * step;
    }

    private static float lerp(float partial, float from, float to) {
        // partial is the render fraction between the previous tick's value and the current one.
        return from + (to - from) * partial;
    }

    public float shutterOpen(float partial) {
        return lerp(partial, shutterPrev, shutter);
    }

    public float needleAt(float partial) {
        return lerp(partial, needlePrev, needle);
    }

    public float coilGlow(float partial) {
        return lerp(partial, glowPrev, glow);
    }

    public float workTravel(float partial) {
        return lerp(partial, travelPrev, travel);
    }

    public float fanSpin(float partial) {
        return lerp(partial, fanAnglePrev, fanAngle);
    }

    public int clientAge() {
        return clientAge;
    }

    /** Slot-backed container over the two real slots, for the menu. */
    public Container menuContainer() {
        return menuContainer;
    }

    public ItemStack previewResult() {
        AbstractCookingRecipe recipe = currentRecipe();
        // The current recipe's result, for display; empty when there is no recipe or no level.
        return recipe != null && level != null ? recipe.getResultItem(level.registryAccess()) : ItemStack.EMPTY;
    }

    /** The status bits sent to the menu. */
    private int flags() {
        // Bits: 1 working, 2 hot, 4 starved, 8 blasting lane, 16 redstone cut, 32 suppressed, 64
        // output blocked, then 128 or 256 for the two no-recipe cases, never both.
        int flags = 0;
        if (working)
            flags |= InductionSmelterMenu.FLAG_WORKING;
        if (isHot())
            flags |= InductionSmelterMenu.FLAG_HOT;
        if (starved)
            flags |= InductionSmelterMenu.FLAG_STARVED;
        if (isBlasting())
            flags |= InductionSmelterMenu.FLAG_BLASTING;
        if (redstoneCut)
            flags |= InductionSmelterMenu.FLAG_CUT;
        if (managed.isSuppressed())
            flags |= InductionSmelterMenu.FLAG_SHED;
        if (outputBlocked)
            flags |= InductionSmelterMenu.FLAG_BLOCKED;
        // The two ways a loaded stack can fail to smelt, told apart: one is fixed by a
        // different input, the other by the damper.
        if (needsBlastingLane())
            flags |= InductionSmelterMenu.FLAG_NEEDS_BLAST;
        else if (!items.get(SLOT_IN).isEmpty() && currentRecipe() == null)
            flags |= InductionSmelterMenu.FLAG_NO_RECIPE;
        return flags;
    }

    /** True when the input only has a blasting recipe and the damper cannot reach blasting heat. */
    private boolean needsBlastingLane() {
        if (level == null)
            return false;
        ItemStack in = items.get(SLOT_IN);
        // An open damper can reach BLAST_HEAT, so this case arises only at shut or half.
        if (in.isEmpty() || heatCap() >= BLAST_HEAT)
            return false;
        SingleRecipeInput single = new SingleRecipeInput(in);
        return blastCheck().getRecipeFor(single, level).isPresent()
                && smeltCheck().getRecipeFor(single, level).isEmpty();
    }

    public ContainerData dataAccess() {
        return data;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.create_stats.induction_smelter");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new InductionSmelterMenu(id, inventory, this);
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        Locale locale = Locale.ROOT;
        tooltip.add(FeGoggle.title("Induction Smelter"));
        tooltip.add(FeGoggle.loadState(damper == DAMPER_SHUT, true, starved));

        String position = switch (damper) {
            case DAMPER_SHUT -> "shut";
            case DAMPER_HALF -> "half";
            default -> "open";
        };
        tooltip.add(FeGoggle.dim(String.format(locale, "Damper %s, %d%% of full",
                position, DAMPER_PERCENT[damper])));

        if (isHot()) {
            tooltip.add(FeGoggle.ok(String.format(locale, "Muffle at %d%%, %s",
                    Math.round(heatFraction() * 100f), isBlasting() ? "blasting" : "smelting")));
        } else {
            tooltip.add(FeGoggle.warn(String.format(locale, "Muffle at %d%%, too cold to run",
                    Math.round(heatFraction() * 100f))));
        }

        // Supply against demand is shown only when there is rated demand, and then only when
        // sneaking, starved or undersupplied.
        if (ratedDraw > 0 && (isPlayerSneaking || starved || measuredIntake < ratedDraw))
            tooltip.add(FeGoggle.supplyDemand(measuredIntake, ratedDraw));

        // Only one status line is shown, in this order of priority: blocked output, working, empty
        // input, no recipe.
        if (outputBlocked) {
            tooltip.add(FeGoggle.bad("Output full"));
        } else if (isWorking()) {
            tooltip.add(FeGoggle.warn(String.format(locale, "Smelting, %d%%",
                    Math.round(batchFraction() * 100f))));
        } else if (items.get(SLOT_IN).isEmpty()) {
            tooltip.add(FeGoggle.dim("Nothing to smelt"));
        } else if (currentRecipe() == null) {
            // The wrong-lane case has its own sentence: it is fixed at the damper, not by
            // a different item.
            tooltip.add(needsBlastingLane()
                    ? FeGoggle.bad("Damper too low: this needs the blasting lane")
                    : FeGoggle.warn("Nothing here smelts this"));
        }

        int bank = bankSize();
        if (bank > 1) {
            tooltip.add(FeGoggle.dim(String.format(locale, "Bank of %d", bank)));
        }

        // Hint for a smelter that is cold, has gone the full idle hold, and has a damper that is
        // not shut.
        if (isPlayerSneaking && !isHot() && idleTicks >= IDLE_HOLD_TICKS && damper != DAMPER_SHUT) {
            tooltip.add(FeGoggle.dim("Idle too long to be worth holding hot"));
        }

        if (!isPlayerSneaking)
            tooltip.add(FeGoggle.more());
        return true;
    }

    @Override
    public void setGated(boolean gated) {
        // Does nothing when unchanged; otherwise the new state is saved and takes effect on the
        // next tick().
        if (this.gated == gated)
            return;
        this.gated = gated;
        setChanged();
    }

    @Override
    public boolean isGated() {
        return gated;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Measured and status fields are saved as well, because getUpdateTag reuses this method to
        // carry them to clients.
        tag.putInt("Energy", energy);
        tag.putInt("Damper", damper);
        tag.putBoolean("Gated", gated);
        tag.putInt("Heat", heat);
        tag.putInt("Idle", idleTicks);
        tag.putFloat("Progress", progress);
        tag.putBoolean("Blasting", laneBlasting);
        tag.putBoolean("Working", working);
        tag.putBoolean("Starved", starved);
        tag.putBoolean("Blocked", outputBlocked);
        tag.putInt("Duration", cachedDuration);
        tag.putInt("MDraw", measuredDraw);
        tag.putInt("MIntake", measuredIntake);
        tag.putInt("RDraw", ratedDraw);
        tag.putInt("Tier", managed.priorityOrdinal());
        tag.putInt("Lock", managed.lockOrdinal());
        ContainerHelper.saveAllItems(tag, items, registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Each numeric field is clamped to its valid range on load, and a missing damper entry
        // defaults to open rather than to the 0 that getInt would return.
        energy = Math.max(0, Math.min(BUFFER, tag.getInt("Energy")));
        damper = Math.max(DAMPER_SHUT, Math.min(DAMPER_PERCENT.length - 1,
                tag.contains("Damper") ? tag.getInt("Damper") : DAMPER_OPEN));
        heat = Math.max(0, Math.min(HEAT_MAX, tag.getInt("Heat")));
        gated = tag.getBoolean("Gated");
        idleTicks = Math.max(0, Math.min(IDLE_HOLD_TICKS, tag.getInt("Idle")));
        progress = Math.max(0f, tag.getFloat("Progress"));
        laneBlasting = tag.getBoolean("Blasting");
        working = tag.getBoolean("Working");
        starved = tag.getBoolean("Starved");
        outputBlocked = tag.getBoolean("Blocked");
        cachedDuration = Math.max(0, tag.getInt("Duration"));
        measuredDraw = Math.max(0, tag.getInt("MDraw"));
        measuredIntake = Math.max(0, tag.getInt("MIntake"));
        ratedDraw = Math.max(0, tag.getInt("RDraw"));
        managed.load(tag.getInt("Tier"), tag.getInt("Lock"));
        // Clearing first makes any slot absent from the tag come back empty instead of keeping its
        // old stack.
        items.clear();
        ContainerHelper.loadAllItems(tag, items, registries);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // The client update carries the full saved data, including the items and the status fields
        // that clientTick() reads.
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    private static final class BankGroup {
        private final List<InductionSmelterBE> members;
        /**
         * Game time of the build; group() treats the member list as current only within that tick.
         */
        private final long builtTick;

        BankGroup(List<InductionSmelterBE> members, long builtTick) {
            this.members = members;
            this.builtTick = builtTick;
        }
    }
}
