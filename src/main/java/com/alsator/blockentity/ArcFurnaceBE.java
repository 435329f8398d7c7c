/*
 * Runs a powered furnace that turns two charge items into a product by spending grid energy every
 * tick. Energy enters only through an insert-only storage that a wire network fills, and the
 * server tick spends a draw set by the tap level to push batch progress forward. Each batch is
 * graded by the share of its ticks on which the arc held; the grade decides a bonus item or slag
 * when the batch finishes. The automation handler, the menu container and the player helpers all
 * work on one shared item list. The server pushes state to clients through block-state flags and
 * full update packets, and clients read them in clientTick to animate.
 */
package com.alsator.blockentity;

import com.alsator.block.ArcFurnaceBlock;
import com.alsator.menu.ArcFurnaceMenu;
import com.alsator.power.FeGoggle;
import com.alsator.power.FeGridMember;
import com.alsator.power.FeLock;
import com.alsator.power.FeManagedLoad;
import com.alsator.power.FeManagedState;
import com.alsator.power.FePriority;
import com.alsator.power.FeWireNetwork;
import com.alsator.power.Gateable;
import com.alsator.recipe.ArcRecipe;
import com.alsator.recipe.ArcRecipeInput;
import com.alsator.registry.ModBlockEntities;
import com.alsator.registry.ModItems;
import com.alsator.registry.ModRecipes;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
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
 * Implements grid membership, managed-load control, gating, a menu and goggle info, but keeps its
 * own energy out of grid storage accounting.
 */
public class ArcFurnaceBE extends BlockEntity implements FeGridMember, FeManagedLoad, Gateable, MenuProvider, IHaveGoggleInformation {

    /**
     * Slots 0 and 1 hold the charge, slot 2 the product and slot 3 slag; automation may insert
     * only into 0–1 and extract only from 2–3.
     */
    public static final int SLOT_A = 0, SLOT_B = 1, SLOT_OUT = 2, SLOT_SLAG = 3, SLOT_COUNT = 4;
    /**
     * Every tap write is clamped to this range, both in setTap and on load.
     */
    public static final int MIN_TAP = 1, MAX_TAP = 3;
    public static final int BUFFER = 16_000;

    /**
     * Number of paid ticks after an arc break that make no progress before striking again.
     */
    private static final int RESTRIKE_TICKS = 20;
    /**
     * At tap 1 a grade at or above this adds one bonus product, and it also raises the completion
     * sound's pitch.
     */
    private static final float CLEAN_GRADE = 0.99f;
    /**
     * A finished batch whose grade falls below this also yields slag.
     */
    private static final float DIRTY_GRADE = 0.75f;
    public static final int SLAG_LIMIT = 64;

    // Draw grows with the square of the tap setting.
    public static int drawFor(int tapLevel) {
        // Gives 128 FE/t at tap 1, 512 at tap 2 and 1152 at tap 3.
        return 128 * tapLevel * tapLevel;
    }

    private int energy;
    /**
     * Summed from receiveEnergy calls between ticks, then moved into measuredIntake and zeroed
     * once per server tick.
     */
    private int intakeAccumulator;
    private int measuredIntake;
    private int measuredDraw;
    /**
     * Demand advertised to the grid; it stays nonzero while a load is shed so the manager still
     * sees what the furnace wants.
     */
    private int ratedDraw;

    private final FeManagedState managed = new FeManagedState();

    private boolean running;
    /**
     * Matches the default that loadAdditional uses when the tag has no tap.
     */
    private int tap = 2;

    private final NonNullList<ItemStack> items = NonNullList.withSize(SLOT_COUNT, ItemStack.EMPTY);

    /**
     * Grows by the tap value on each struck tick, so at tap 2 a 200-tick recipe finishes after 100
     * struck ticks.
     */
    private float progress;

    private int restrike;
    /**
     * Together with stallTicks, gives the batch grade; both reset when a batch ends or the charge
     * changes.
     */
    private int workTicks;
    private int stallTicks;
    private boolean arcStruck;
    private boolean starved;
    /**
     * Refreshed by the server tick only and never saved, so clients work out the duration
     * themselves in recipeDuration.
     */
    private int cachedDuration;
    private boolean outputBlocked;
    private boolean redstoneCut;

    @Nullable private FeWireNetwork network;

    /**
     * Accepts energy up to BUFFER and refuses all extraction; every accepted amount also counts
     * toward this tick's measured intake.
     */
    private final IEnergyStorage energyView = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            // With 15,500 stored and 1,000 offered, 500 is accepted.
            int accepted = Math.min(maxReceive, BUFFER - energy);
            if (accepted <= 0) return 0;
            if (!simulate) {
                energy += accepted;
                intakeAccumulator += accepted;
                setChanged();
            }
            return accepted;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            return 0;
        }

        @Override public int getEnergyStored() { return energy; }
        @Override public int getMaxEnergyStored() { return BUFFER; }
        @Override public boolean canExtract() { return false; }
        @Override public boolean canReceive() { return true; }
    };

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
            // Rejects output and slag slots and any item that no arc recipe accepts as a charge.
            if (stack.isEmpty() || slot > SLOT_B || !isCharge(stack)) return stack;

            ItemStack in = items.get(slot);
            if (!in.isEmpty() && !ItemStack.isSameItemSameComponents(in, stack)) return stack;

            // Caps each slot at 64 or the item's own maximum: 60 held plus 10 offered accepts 4
            // and hands back 6.
            int accepted = Math.min(Math.min(stack.getMaxStackSize(), 64) - in.getCount(), stack.getCount());
            if (accepted <= 0) return stack;

            if (!simulate) {
                if (in.isEmpty()) items.set(slot, stack.copyWithCount(accepted));
                else in.grow(accepted);
                setChanged();
                sync();
            }
            return stack.copyWithCount(stack.getCount() - accepted);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Charge slots cannot be pulled by automation, only product and slag.
            if (slot < SLOT_OUT) return ItemStack.EMPTY;
            ItemStack in = items.get(slot);
            if (in.isEmpty()) return ItemStack.EMPTY;

            int taken = Math.min(amount, in.getCount());
            ItemStack out = in.copyWithCount(taken);
            if (!simulate) {
                in.shrink(taken);
                if (in.isEmpty()) items.set(slot, ItemStack.EMPTY);
                setChanged();
                sync();
            }
            return out;
        }

        @Override
        public int getSlotLimit(int slot) {
            return 64;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return slot <= SLOT_B && isCharge(stack);
        }
    };

    /**
     * Starts out far from any real reading, so the first reading compares against a large gap.
     */
    private int lastSyncedTelemetry = Integer.MIN_VALUE;
    private int ticksSinceTelemetrySync;

    /**
     * Menu view of the shared item list; every write goes through touched, which also drops a
     * batch whose recipe no longer matches.
     */
    private final Container menuContainer = new Container() {
        @Override public int getContainerSize() { return SLOT_COUNT; }

        @Override public boolean isEmpty() {
            for (ItemStack s : items) if (!s.isEmpty()) return false;
            return true;
        }

        @Override public ItemStack getItem(int slot) { return items.get(slot); }

        @Override public ItemStack removeItem(int slot, int amount) {
            ItemStack taken = ContainerHelper.removeItem(items, slot, amount);
            if (!taken.isEmpty()) touched();
            return taken;
        }

        @Override public ItemStack removeItemNoUpdate(int slot) {
            ItemStack taken = ContainerHelper.takeItem(items, slot);
            touched();
            return taken;
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            items.set(slot, stack);
            // The slot now holds the stack itself, so trimming it after the set also trims what
            // the slot holds.
            if (stack.getCount() > getMaxStackSize()) stack.setCount(getMaxStackSize());
            touched();
        }

        @Override public void setChanged() { touched(); }

        // Only removal of the block entity ends the menu's validity here.
        @Override public boolean stillValid(Player player) { return !isRemoved(); }

        @Override public void clearContent() {
            items.clear();
            touched();
        }
    };

    /**
     * Index order is the layout the menu reads: energy, progress, duration, tap, flags, draw,
     * intake and grade as a percentage.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> energy;
                case 1 -> Math.round(progress);
                case 2 -> cachedDuration;
                case 3 -> tap;
                case 4 -> flags();
                case 5 -> measuredDraw;
                case 6 -> measuredIntake;
                case 7 -> Math.round(arcGrade() * 100f);
                default -> 0;
            };
        }

        // Writes are ignored; tap and running change only through their setters.
        @Override public void set(int index, int value) { }
        @Override public int getCount() { return 8; }
    };

    private boolean hatchLatched;
    /**
     * Cached assemble result, recomputed only when the item or components in slot A or B change;
     * count changes do not trigger it.
     */
    private ItemStack previewResult = ItemStack.EMPTY;
    private ItemStack previewA = ItemStack.EMPTY;
    private ItemStack previewB = ItemStack.EMPTY;
    private boolean previewValid;

    /**
     * Client-only animation state, each value paired with its previous-tick value for
     * interpolation; the electrodes start fully raised.
     */
    private float lift = 1f, liftPrev = 1f;
    private float hatchOpen, hatchOpenPrev;
    private float fanAngle, fanAnglePrev, fanSpeed;
    private float heat, heatPrev;
    private float drawerOut, drawerOutPrev;
    private int clientAge;

    private boolean gated;

    public ArcFurnaceBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public IEnergyStorage energyHandle() {
        return energyView;
    }

    public Direction backFace() {
        // Opposite of the block's horizontal facing.
        return getBlockState().getValue(HorizontalDirectionalBlock.FACING).getOpposite();
    }

    /**
     * Packs the block position into a long as this node's identity in the wire network.
     */
    @Override public long nodeKey() { return worldPosition.asLong(); }
    /**
     * Reports no grid storage, so the network reaches the furnace's energy only through
     * attachedStorage.
     */
    @Override public int storedEnergy() { return 0; }
    @Override public void setStoredEnergy(int energy) { }
    @Override public int bufferCapacity() { return 0; }
    @Override public int transferRate() { return 4096; }
    @Override public IEnergyStorage attachedStorage() { return energyView; }
    /**
     * A member is gone once removed or when asked about a different level than the one it sits in.
     */
    @Override public boolean isGone(Level level) { return isRemoved() || getLevel() != level; }
    @Override public void setLastFlow(int flow) { }

    @Override public void adoptNetwork(FeWireNetwork network) { this.network = network; }
    @Override @Nullable public FeWireNetwork network() { return network; }
    /**
     * Marks the old network dirty so it rebuilds without this node, and drops the reference.
     */
    @Override public void invalidateNetwork() {
        if (network != null) {
            network.markDirty();
            network = null;
        }
    }

    @Override public int ratedDrawFePerTick() { return ratedDraw; }
    @Override public int measuredDrawFePerTick() { return measuredDraw; }

    @Override public FePriority managedPriority() { return managed.priority(); }

    @Override
    public void setManagedPriority(FePriority priority) {
        managed.setPriority(priority);
        setChanged();
    }

    @Override public FeLock managedLock() { return managed.lock(); }

    /**
     * Stores the lock, persists it and pushes any block-state change.
     */
    @Override
    public void setManagedLock(FeLock lock) {
        managed.setLock(lock);
        setChanged();
        refresh();
    }

    @Override public void setManagedShed(boolean shed) {
        // The tick clears shed every tick when unmanaged, so the early return keeps that from
        // forcing a refresh each tick.
        if (managed.isShed() == shed) return;
        managed.setShed(shed);
        refresh();
    }

    @Override public boolean isManagedShed() { return managed.isShed(); }

    public boolean isRunning() { return running; }
    public int tap() { return tap; }
    public int draw() { return drawFor(tap); }
    public boolean isArcStruck() { return arcStruck; }
    public boolean isStarved() { return starved; }

    public float batchFraction() {
        ArcRecipe recipe = currentRecipe();
        // Capped at 1 because progress can pass the duration while output is blocked.
        return recipe == null ? 0f : Math.min(1f, progress / recipe.duration());
    }

    public float arcGrade() {
        // With 90 work and 10 stall ticks the grade is 0.9; before any tick is counted it reads as
        // a perfect 1.
        int total = workTicks + stallTicks;
        return total == 0 ? 1f : (float) workTicks / total;
    }

    public boolean isSlagFull() {
        return items.get(SLOT_SLAG).getCount() >= SLAG_LIMIT;
    }

    public ItemStack item(int slot) {
        return items.get(slot);
    }

    public boolean isCharge(ItemStack stack) {
        // True when any arc recipe accepts the stack as a charge; with no level yet, nothing
        // counts.
        if (level == null || stack.isEmpty()) return false;
        for (RecipeHolder<ArcRecipe> holder : level.getRecipeManager().getAllRecipesFor(ModRecipes.ARC_TYPE.get())) {
            if (holder.value().acceptsAsCharge(stack)) return true;
        }
        return false;
    }

    @Nullable
    private ArcRecipe currentRecipe() {
        if (level == null) return null;
        ArcRecipeInput input = new ArcRecipeInput(items.get(SLOT_A), items.get(SLOT_B));
        // Both charge slots must be filled before any recipe is looked up.
        if (input.a().isEmpty() || input.b().isEmpty()) return null;
        return level.getRecipeManager()
            .getRecipeFor(ModRecipes.ARC_TYPE.get(), input, level)
            .map(RecipeHolder::value)
            .orElse(null);
    }

    public IItemHandler itemHandle() {
        return itemHandle;
    }

    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        // The same handler serves every side, since the side argument is ignored.
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.ARC_FURNACE.get(),
            (be, side) -> be.itemHandle());
    }

    /**
     * Tries only the first slot that is empty or holds the same item; if that slot is full it
     * returns 0 rather than trying the next one.
     */
    public int offerCharge(ItemStack stack) {
        if (!isCharge(stack)) return 0;

        for (int slot = 0; slot <= SLOT_B; slot++) {
            ItemStack in = items.get(slot);
            if (!in.isEmpty() && !ItemStack.isSameItemSameComponents(in, stack)) continue;

            ItemStack leftover = itemHandle.insertItem(slot, stack, false);
            return stack.getCount() - leftover.getCount();
        }
        return 0;
    }

    public List<ItemStack> collectProduct() {
        List<ItemStack> drops = new ArrayList<>(2);
        // Hands out the stored stacks themselves and empties both slots without touching batch
        // progress.
        for (int slot : new int[]{SLOT_OUT, SLOT_SLAG}) {
            if (!items.get(slot).isEmpty()) {
                drops.add(items.get(slot));
                items.set(slot, ItemStack.EMPTY);
            }
        }
        if (!drops.isEmpty()) {
            setChanged();
            sync();
        }
        return drops;
    }

    public List<ItemStack> ejectCharge() {
        List<ItemStack> drops = new ArrayList<>(2);
        for (int slot : new int[]{SLOT_A, SLOT_B}) {
            if (!items.get(slot).isEmpty()) {
                drops.add(items.get(slot));
                items.set(slot, ItemStack.EMPTY);
            }
        }
        if (!drops.isEmpty()) {
            // With the charge gone the arc breaks and the batch, including its grade counters,
            // starts over.
            breakArc();
            progress = 0;
            workTicks = 0;
            stallTicks = 0;
            setChanged();
            sync();
        }
        return drops;
    }

    /**
     * Drops every stack at the block position, then empties the list.
     */
    public void dropContents() {
        if (level == null) return;
        for (ItemStack stack : items) {
            if (!stack.isEmpty()) Block.popResource(level, worldPosition, stack);
        }
        items.clear();
    }

    public void tick() {
        if (level == null || level.isClientSide()) return;

        // Rebuilds the network when this node has none or it is dirty, then runs the network's
        // per-tick solve before this tick's energy is read.
        if (network == null || network.isDirty()) FeWireNetwork.buildFrom(this);
        if (network != null) network.solveOnce(level);
        // Shedding is lifted whenever no network reports PDU management at the current game time.
        if (network == null || !network.isPduManaged(level.getGameTime())) setManagedShed(false);

        // Any neighbour redstone signal stops the furnace.
        redstoneCut = level.hasNeighborSignal(worldPosition);
        // wantRecipe covers the user and control conditions; powered additionally requires that
        // managed control is not suppressing the load.
        boolean wantRecipe = running && !redstoneCut && !gated && !managed.isForcedOff();
        boolean powered = wantRecipe && !managed.isSuppressed();

        ArcRecipe recipe = currentRecipe();
        // Blocks when slot 2 cannot take a full base result, which also idles the furnace.
        outputBlocked = recipe != null && roomFor(SLOT_OUT, recipe.result()) < recipe.result().getCount();

        cachedDuration = recipe == null ? 0 : recipe.duration();
        // A full slag hopper only blocks starting a new batch, not finishing one in progress.
        boolean idle = recipe == null || outputBlocked || (progress <= 0f && isSlagFull());
        boolean drawing = powered && !idle;

        // Rated draw follows wantRecipe rather than powered, so a suppressed furnace still
        // advertises its demand.
        ratedDraw = wantRecipe && !idle ? drawFor(tap) : 0;

        boolean struck = false;
        if (drawing) {
            int cost = drawFor(tap);
            // A full cost must be stored; partial energy never buys partial progress.
            if (energy >= cost) {
                energy -= cost;
                measuredDraw = cost;
                // Restrike ticks cost full energy but count as stalls, not work.
                if (restrike > 0) {
                    restrike--;
                    countStall();
                } else {
                    progress += tap;
                    workTicks++;
                    struck = true;
                }
            } else {
                measuredDraw = 0;
                // A shortfall sets a full restrike only if none is running, and the countdown
                // advances only on paid ticks.
                if (restrike <= 0) restrike = RESTRIKE_TICKS;
                countStall();
            }
            setChanged();
        } else {
            measuredDraw = 0;
            // Losing power breaks the arc, but being powered with nothing to smelt keeps restrike
            // state.
            if (!powered) breakArc();
        }

        // Intake is measured per tick here, after the draw, so it covers everything received since
        // the last tick.
        measuredIntake = intakeAccumulator;
        intakeAccumulator = 0;

        // Checked every tick, so a batch that could not finish for lack of output room is retried
        // once space opens.
        if (recipe != null && progress >= recipe.duration()) complete(recipe);

        // Starved when drawing but either the cost could not be paid or this tick's intake fell
        // short of the draw.
        boolean starve = drawing && (measuredDraw == 0 || measuredIntake < drawFor(tap));
        // Block-state writes happen only on change, keeping setBlock calls rare.
        if (struck != arcStruck || starve != starved) {
            arcStruck = struck;
            starved = starve;
            refresh();
        }

        syncTelemetryIfDue();
    }

    private void countStall() {
        // Stalls before the first worked tick are not counted, so a slow start does not lower the
        // grade.
        if (workTicks > 0) stallTicks++;
    }

    private void breakArc() {
        boolean wasStruck = arcStruck;
        arcStruck = false;
        // Forces a full restrike before the next worked tick.
        restrike = RESTRIKE_TICKS;
        if (wasStruck) refresh();
    }

    private void complete(ArcRecipe recipe) {
        ArcRecipeInput input = new ArcRecipeInput(items.get(SLOT_A), items.get(SLOT_B));
        int[] costs = recipe.costs(input);
        // If the recipe cannot supply costs for this input, the batch is thrown away without
        // output.
        if (costs == null) {
            resetBatch();
            return;
        }

        // Read before resetBatch clears the counters it depends on.
        float grade = arcGrade();

        ItemStack result = recipe.assemble(input, level.registryAccess());
        int requested = result.getCount();
        // Requested 2 with a clean tap-1 run gives 3; with only 2 room the bonus is trimmed off.
        if (tap == 1 && grade >= CLEAN_GRADE) result.grow(1);
        int result_room = roomFor(SLOT_OUT, result);
        // Leaves progress and counters intact so the batch completes on a later tick once room
        // exists.
        if (result_room < requested) return;
        if (result_room < result.getCount()) result.setCount(result_room);

        items.get(SLOT_A).shrink(costs[0]);
        items.get(SLOT_B).shrink(costs[1]);
        // Replaces emptied stacks with the shared empty stack so emptiness checks stay consistent.
        if (items.get(SLOT_A).isEmpty()) items.set(SLOT_A, ItemStack.EMPTY);
        if (items.get(SLOT_B).isEmpty()) items.set(SLOT_B, ItemStack.EMPTY);
        put(SLOT_OUT, result);

        if (grade < DIRTY_GRADE) {
            // Tap 3 doubles slag; whatever does not fit in slot 3 is not produced.
            ItemStack slag = new ItemStack(ModItems.SLAG.get(), tap == 3 ? 2 : 1);
            int slag_room = roomFor(SLOT_SLAG, slag);
            if (slag_room > 0) {
                slag.setCount(Math.min(slag_room, slag.getCount()));
                put(SLOT_SLAG, slag);
            }
        }

        resetBatch();

        if (level instanceof ServerLevel s) {
            s.playSound(null, worldPosition, SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 0.35f, grade >= CLEAN_GRADE ? 1.5f : 1.1f);
            s.sendParticles(ParticleTypes.LAVA, worldPosition.getX() + 0.5, worldPosition.getY() + 0.7, worldPosition.getZ() + 0.5, 3, 0.2, 0.05, 0.2, 0.0);
        }

        setChanged();
        sync();
    }

    private void resetBatch() {
        progress = 0f;
        workTicks = 0;
        stallTicks = 0;
    }

    /**
     * Room is limited by 64 or the incoming item's maximum; a different item already in the slot
     * leaves no room: 60 matching of a 64 maximum leaves 4.
     */
    private int roomFor(int slot, ItemStack stack) {
        ItemStack s = items.get(slot);
        int limit = Math.min(64, stack.getMaxStackSize());
        return s.isEmpty() ? limit : (ItemStack.isSameItemSameComponents(s, stack) ? limit - s.getCount() : 0);
    }

    /**
     * Callers check roomFor first; the stack is stored as is when the slot is empty.
     */
    private void put(int slot, ItemStack stack) {
        ItemStack s = items.get(slot);
        if (s.isEmpty()) items.set(slot, stack);
        else s.grow(stack.getCount());
    }

    private void refresh() {
        if (level == null || level.isClientSide() || !(getBlockState().getBlock() instanceof ArcFurnaceBlock)) return;
        BlockState state = getBlockState();
        // setBlock with UPDATE_ALL already reaches clients, so a plain sync is sent only when no
        // flag changed.
        if (state.getValue(ArcFurnaceBlock.RUNNING) != running
            || state.getValue(ArcFurnaceBlock.ARC) != arcStruck
            || state.getValue(ArcFurnaceBlock.STARVED) != starved) {
            level.setBlock(worldPosition,
                state.setValue(ArcFurnaceBlock.RUNNING, running)
                    .setValue(ArcFurnaceBlock.ARC, arcStruck)
                    .setValue(ArcFurnaceBlock.STARVED, starved),
                Block.UPDATE_ALL);
        } else {
            sync();
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // Lets the network rebuild without this node as soon as it is removed.
        invalidateNetwork();
    }

    private void sync() {
        if (level != null && !level.isClientSide()) {
            // Sending the same state twice only triggers a block entity update to clients.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    private void syncTelemetryIfDue() {
        ticksSinceTelemetrySync++;
        // Weighs draw above intake; with 512 draw and 512 intake the mix is 16,384, needing a
        // change of 1,024 or a 20-tick wait to sync.
        int mix = measuredDraw * 31 + measuredIntake;
        long diff = Math.abs((long) mix - lastSyncedTelemetry);
        int threshold = Math.max(1, Math.abs(mix) / 16);
        if (diff >= threshold || ticksSinceTelemetrySync >= 20) {
            lastSyncedTelemetry = mix;
            ticksSinceTelemetrySync = 0;
            sync();
        }
    }

    public Container menuContainer() {
        return menuContainer;
    }

    private void touched() {
        // A running batch is dropped and the arc broken once a menu edit leaves no matching
        // recipe.
        if (level != null && !level.isClientSide() && progress > 0f && currentRecipe() == null) {
            resetBatch();
            breakArc();
        }
        setChanged();
        sync();
    }

    /**
     * Bits from 1 to 64: running, arc, starved, slag full, redstone cut, suppressed, output
     * blocked.
     */
    private int flags() {
        int f = 0;
        if (running) f |= 1;
        if (arcStruck) f |= 2;
        if (starved) f |= 4;
        if (isSlagFull()) f |= 8;
        if (redstoneCut) f |= 16;
        if (managed.isSuppressed()) f |= 32;
        if (outputBlocked) f |= 64;
        return f;
    }

    public ContainerData dataAccess() {
        return data;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.create_stats.arc_furnace");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory playerInventory, Player player) {
        return new ArcFurnaceMenu(id, playerInventory, this);
    }

    public void setTap(int requested) {
        // Out-of-range requests are clamped, so 5 becomes 3; an unchanged tap does nothing.
        int clamped = Math.max(MIN_TAP, Math.min(MAX_TAP, requested));
        if (clamped == tap) return;
        tap = clamped;
        setChanged();
        refresh();
    }

    public boolean isHatchLatched() {
        return hatchLatched;
    }

    public boolean toggleHatch() {
        // Latched state is synced so clients animate the hatch from it.
        hatchLatched = !hatchLatched;
        setChanged();
        sync();
        return hatchLatched;
    }

    public void setRunning(boolean value) {
        if (running == value) return;
        running = value;
        // Stopping always forces a restrike on the next start.
        if (!running) breakArc();
        setChanged();
        refresh();
    }

    public ItemStack previewResult() {
        if (level == null) return ItemStack.EMPTY;
        ItemStack a = items.get(SLOT_A);
        ItemStack b = items.get(SLOT_B);
        // Comparing item and components, not counts, keeps the cached result while only counts
        // change.
        if (!previewValid
            || !ItemStack.isSameItemSameComponents(a, previewA)
            || !ItemStack.isSameItemSameComponents(b, previewB)) {
            previewValid = true;
            previewA = a.copy();
            previewB = b.copy();
            ArcRecipe recipe = currentRecipe();
            previewResult = recipe == null ? ItemStack.EMPTY : recipe.assemble(new ArcRecipeInput(a, b), level.registryAccess());
        }
        return previewResult;
    }

    public int recipeDuration() {
        // Clients never receive cachedDuration, so they look the recipe up from the synced items.
        if (level != null && level.isClientSide()) {
            ArcRecipe recipe = currentRecipe();
            return recipe == null ? 0 : recipe.duration();
        }
        return cachedDuration;
    }

    public int energyStored() {
        return energy;
    }

    public void clientTick() {
        // Previous values are copied first so interpolation still runs from last tick even when
        // the block is wrong.
        liftPrev = lift;
        hatchOpenPrev = hatchOpen;
        fanAnglePrev = fanAngle;
        heatPrev = heat;
        drawerOutPrev = drawerOut;
        clientAge++;

        BlockState state = getBlockState();
        if (!(state.getBlock() instanceof ArcFurnaceBlock)) return;

        boolean running = state.getValue(ArcFurnaceBlock.RUNNING);
        boolean arc = running && state.getValue(ArcFurnaceBlock.ARC);
        boolean starve = running && state.getValue(ArcFurnaceBlock.STARVED);

        // Electrodes drop fully while the arc holds, sit partly lowered while running and rise
        // when stopped.
        float liftTarget = arc ? 0f : (running ? 0.45f : 1f);
        float liftSpeed = arc ? 0.11f : 0.045f;
        lift = approach(lift, liftTarget, liftSpeed);
        hatchOpen = approach(hatchOpen, hatchLatched ? 1f : 0f, hatchLatched ? 0.13f : 0.1f);

        // A starved arc glows at 0.55, and the glow cools far slower than it heats.
        float heatTarget = arc ? (starve ? 0.55f : 1f) : (running ? 0.24f : 0f);
        float heatSpeed = arc ? 0.09f : 0.01f;
        heat = approach(heat, heatTarget, heatSpeed);

        // The drawer slides out in proportion to slag held, full at 64.
        drawerOut = approach(drawerOut, Math.min(1f, items.get(SLOT_SLAG).getCount() / 64f), 0.035f);

        // At tap 2 the fan heads for 7.6 per tick.
        float speedTarget = running ? 2.4f + 2.6f * tap : 0f;
        fanSpeed = approach(fanSpeed, speedTarget, 0.12f);
        fanAngle += fanSpeed;
        // Shifts both angles together so interpolation across the wrap stays continuous.
        if (fanAngle > 3600f) {
            fanAngle -= 3600f;
            fanAnglePrev -= 3600f;
        }
    }

    private static float approach(float current, float target, float step) {
        float delta = target - current;
        // From 0.3 toward 1 with step 0.1 gives 0.4, and it lands on the target once within one
        // step.
        return Math.abs(delta) <= step ? target : current + Math.signum(delta) * step;
    }

    private static float lerp(float partialTick, float prev, float now) {
        return prev + (now - prev) * partialTick;
    }

    public float electrodeLift(float partialTick) { return lerp(partialTick, liftPrev, lift); }
    public float hatchSwing(float partialTick) { return lerp(partialTick, hatchOpenPrev, hatchOpen); }
    public float fanSpin(float partialTick) { return lerp(partialTick, fanAnglePrev, fanAngle); }
    public float glowHeat(float partialTick) { return lerp(partialTick, heatPrev, heat); }
    public float drawerSlide(float partialTick) { return lerp(partialTick, drawerOutPrev, drawerOut); }
    public int clientAge() { return clientAge; }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        Locale locale = Locale.ROOT;
        tooltip.add(FeGoggle.title("Electric Arc Furnace"));
        tooltip.add(FeGoggle.loadState(!running, true, starved));
        tooltip.add(FeGoggle.dim(String.format(locale, "Tap %s, %d FE/t", "I".repeat(tap), drawFor(tap))));

        // Supply against demand appears when sneaking, when starved or when intake falls short of
        // rated draw.
        if (running && (isPlayerSneaking || starved || measuredIntake < ratedDraw)) {
            tooltip.add(FeGoggle.supplyDemand(measuredIntake, ratedDraw));
        }

        ArcRecipe recipe = currentRecipe();
        if (recipe == null) {
            tooltip.add(FeGoggle.dim("No charge"));
        } else if (arcStruck || restrike > 0) {
            tooltip.add(FeGoggle.warn(String.format(locale, "Smelting, %d%%", Math.round(batchFraction() * 100f))));
            int pct = Math.round(arcGrade() * 100f);
            if (pct < 99) tooltip.add(FeGoggle.bad(String.format(locale, "Arc held %d%% of the run", pct)));
            else if (isPlayerSneaking) tooltip.add(FeGoggle.ok("Arc held, clean run"));
        }

        // Matches the tick rule: a full hopper blocks only a new batch.
        if (isSlagFull()) tooltip.add(FeGoggle.bad("Slag hopper full, will not restart"));
        else if (!items.get(SLOT_SLAG).isEmpty()) tooltip.add(FeGoggle.warn("Slag: " + items.get(SLOT_SLAG).getCount()));

        if (!isPlayerSneaking) tooltip.add(FeGoggle.more());
        return true;
    }

    @Override
    public void setGated(boolean value) {
        if (gated == value) return;
        gated = value;
        // Only persisted; the next tick reads gated when deciding to run.
        setChanged();
    }

    @Override
    public boolean isGated() {
        return gated;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Also feeds getUpdateTag, so each saved field reaches clients.
        tag.putInt("Energy", energy);
        tag.putBoolean("Running", running);
        tag.putBoolean("Gated", gated);
        tag.putBoolean("Hatch", hatchLatched);
        tag.putInt("Tap", tap);
        tag.putInt("Tier", managed.priorityOrdinal());
        tag.putInt("Lock", managed.lockOrdinal());
        tag.putFloat("Progress", progress);
        tag.putInt("Restrike", restrike);
        tag.putInt("Work", workTicks);
        tag.putInt("Stall", stallTicks);
        tag.putBoolean("Arc", arcStruck);
        tag.putBoolean("Starved", starved);
        tag.putInt("MDraw", measuredDraw);
        tag.putInt("MIntake", measuredIntake);
        tag.putInt("RDraw", ratedDraw);
        ContainerHelper.saveAllItems(tag, items, registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Loaded values are clamped to valid ranges so a bad tag cannot push energy past the
        // buffer or counters below zero.
        energy = Math.max(0, Math.min(BUFFER, tag.getInt("Energy")));
        running = tag.getBoolean("Running");
        gated = tag.getBoolean("Gated");
        hatchLatched = tag.getBoolean("Hatch");
        // Defaults to tap 2 when the tag has no tap entry.
        tap = Math.max(MIN_TAP, Math.min(MAX_TAP, tag.contains("Tap") ? tag.getInt("Tap") : 2));
        managed.load(tag.getInt("Tier"), tag.getInt("Lock"));
        progress = Math.max(0f, tag.getFloat("Progress"));
        restrike = Math.max(0, tag.getInt("Restrike"));
        workTicks = Math.max(0, tag.getInt("Work"));
        stallTicks = Math.max(0, tag.getInt("Stall"));
        arcStruck = tag.getBoolean("Arc");
        starved = tag.getBoolean("Starved");
        measuredDraw = Math.max(0, tag.getInt("MDraw"));
        measuredIntake = Math.max(0, tag.getInt("MIntake"));
        ratedDraw = Math.max(0, tag.getInt("RDraw"));
        // Clearing first empties slots missing from the tag, since empty stacks are not written.
        items.clear();
        ContainerHelper.loadAllItems(tag, items, registries);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // Sends the full saved state so clients get items, tap, hatch and telemetry.
        saveAdditional(tag, registries);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
