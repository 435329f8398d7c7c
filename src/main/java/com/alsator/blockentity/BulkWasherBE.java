/*
 * Runs a washing machine block that turns loaded items into the results of Create's splashing
 * recipes, paid for in water and FE. Items enter the pending list through load or the input-side
 * item handler. Water arrives through the fluid view, and FE arrives through the energy view fed
 * by the wire network. Each server tick rebuilds and solves the network, reads redstone, then
 * calls payPower, which decides this tick's draw and sets running. advanceWash must come after it,
 * because it reads running to move progress and call washOne, which shifts items from pending to
 * washed. flushDrum and heartbeat then throttle client syncs. The client receives the full saved
 * state and only eases the drum animation.
 */
package com.alsator.blockentity;

import com.alsator.block.BulkWasherBlock;
import com.alsator.power.Adjustable;
import com.alsator.power.ApplianceStatus;
import com.alsator.power.FeGridMember;
import com.alsator.power.FeLock;
import com.alsator.power.FeManagedLoad;
import com.alsator.power.FeManagedState;
import com.alsator.power.FePriority;
import com.alsator.power.FeStudPanel;
import com.alsator.power.FeWireNetwork;
import com.alsator.power.FeWireTerminal;
import com.alsator.power.Gateable;
import com.alsator.power.HomeAppliance;
import com.alsator.power.WireTier;
import com.alsator.registry.ModBlockEntities;
import com.alsator.registry.ModItems;
import com.alsator.util.CopyableSettings;
import com.simibubi.create.AllRecipeTypes;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.content.kinetics.fan.processing.SplashingRecipe;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Bulk Washer.
 *
 * <p>Washes items through Create's {@code splashing} recipes. Load the drum,
 * fill the tank, press start, and each item goes through its recipe, using
 * {@link #WATER_PER_ITEM} mB of water per item and the mode's FE draw per tick,
 * taken from a back wire terminal. The programmes are described on
 * {@link WashMode}.
 */
public class BulkWasherBE extends BlockEntity implements FeGridMember, FeManagedLoad, FeWireTerminal, Adjustable,
        Gateable,
        HomeAppliance, IHaveGoggleInformation, CopyableSettings {

    // ---- tuning --------------------------------------------------------------

    /** Drum capacity, washed and waiting both counted. */
    public static final int DRUM_CAPACITY = 256;

    /** Millibuckets of water one wash cycle drains, per item washed. */
    public static final int WATER_PER_ITEM = 20;

    /** Tank capacity, millibuckets. */
    public static final int TANK_CAPACITY = 3000;

    /** Standing draw, FE per tick, while the washer is on but not washing. */
    public static final int DRAW_IDLE = 4;

    /** FE buffer. */
    public static final int BUFFER = 24_000;

    /** Door swing, ticks. */
    public static final int DOOR_TICKS = 9;

    /** Front-panel press animation, ticks. */
    public static final int PRESS_TICKS = 4;

    // ---- state ---------------------------------------------------------------

    /** Master power. Powered-off washers do not draw and do not run. */
    private boolean on;

    /**
     * Saved by ordinal, so reordering WashMode changes which programme saved machines come back
     * in; setMode and loadAdditional clamp any out-of-range index.
     */
    private WashMode mode = WashMode.HALF;

    /** Door open or closed. Progress freezes while it is open. */
    private boolean doorOpen;

    /** Game time the door last started swinging, or {@link Long#MIN_VALUE}. */
    private long doorTime = Long.MIN_VALUE;

    /** Items waiting to be washed. */
    private final List<ItemStack> pending = new ArrayList<>();

    /** Items that have been through a cycle and are ready to take out. */
    private final List<ItemStack> washed = new ArrayList<>();

    /** Water in the tank, millibuckets. */
    private int water;

    /** Progress toward the next washed item. */
    private int progress;

    /** Drum turning and motor humming. Written by the tick, read by the renderer. */
    private boolean running;

    /** A neighbour redstone signal, kept so the goggles can say why we stopped. */
    private boolean redstoneCut;

    /** The Start button's latch. */
    private boolean started;
    /** Front-panel button last pressed, for the press animation; -1 for none. */
    private int pressedButton = -1;
    /**
     * Server game time of the last press, saved and sent to clients; on the server pressedButton
     * measures against this, while clients measure against clientPressTime.
     */
    private long pressTime = Long.MIN_VALUE;
    /** Client-side time of the most recent press, so the press shows against the client's own clock. */
    private long clientPressTime = Long.MIN_VALUE;

    /** Stored FE. */
    private int energy;

    /** FE/tick the washer would draw ignoring PDU suppression. Computed every tick. */
    private int ratedDraw;

    /** FE/tick actually drained last tick, idle trickle included. */
    private int measuredDraw;

    /** Last energy value the client was told about, for the change-only heartbeat. */
    private int lastSyncedEnergy;

    /** Ticks until the next heartbeat check. */
    private int syncCooldown;

    /** Last comparator level pushed, so we do not spam neighbour updates. */
    private int lastComparator = -1;

    /**
     * The drum contents changed since the last client sync. Together with
     * {@link #drumSyncCooldown} this sends drum changes at most once every
     * {@link #DRUM_SYNC_TICKS} ticks.
     */
    private boolean drumDirty;

    /** Cooldown until the next forced drum sync. */
    private int drumSyncCooldown;

    // ---- wiring --------------------------------------------------------------

    private final FeManagedState managed = new FeManagedState();

    /** Bound wire sockets. */
    private final List<BlockPos> links = new ArrayList<>();
    /** Per-link wire gauge, keyed by {@code BlockPos.asLong}. */
    private final Map<Long, WireTier> linkTiers = new HashMap<>();

    /** Network segment we belong to; null until first rebuild. */
    @Nullable
    private FeWireNetwork network;

    /**
     * Built lazily by splashCheck() on the first recipe lookup and kept for the life of the block
     * entity, so repeated lookups go through the same cached check.
     */
    @Nullable
    private RecipeManager.CachedCheck<SingleRecipeInput, SplashingRecipe> splashCheck;

    // ---- visuals (client-only, but on every instance, never saved) -----------

    /** Drum rotation, degrees. */
    private float drumAngle;

    /** Eased drum speed, degrees/tick. */
    private float drumSpeed;

    // ---- the FE tap ----------------------------------------------------------

    private final IEnergyStorage energyView = new IEnergyStorage() {
        // Accepts only the room left in the buffer: with energy at 23,990 an offer of 100 takes
        // 10, and a full buffer returns 0. A simulated call reports the amount without storing it.
        @Override
        public int receiveEnergy(int amount, boolean simulate) {
            int take = Math.min(amount, BUFFER - energy);
            if (take <= 0)
                return 0;
            if (!simulate) {
                energy += take;
                setChanged();
            }
            return take;
        }

        // Always refuses extraction; the buffer only goes down through payPower's per-tick draw.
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

    /**
     * Presents the water count as a single water-only tank; both drain methods return empty, so
     * water leaves only through washing.
     */
    private final IFluidHandler tankView = new IFluidHandler() {
        @Override
        public int getTanks() {
            return 1;
        }

        @Override
        public @NotNull FluidStack getFluidInTank(int tank) {
            // A fresh stack is built on each call from the water count, and no water reads as
            // empty.
            return water <= 0 ? FluidStack.EMPTY : new FluidStack(Fluids.WATER, water);
        }

        @Override
        public int getTankCapacity(int tank) {
            return TANK_CAPACITY;
        }

        @Override
        public boolean isFluidValid(int tank, @NotNull FluidStack stack) {
            return stack.getFluid() == Fluids.WATER;
        }

        // Non-water fluid is refused outright; the amount goes through addWater, which caps it at
        // the tank's free room and stores it only when the action executes.
        @Override
        public int fill(FluidStack resource, FluidAction action) {
            if (!isFluidValid(0, resource))
                return 0;
            return addWater(resource.getAmount(), action.execute());
        }

        @Override
        public @NotNull FluidStack drain(FluidStack resource, FluidAction action) {
            // Draining is refused in both forms, whatever fluid or amount is asked for.
            return FluidStack.EMPTY;
        }

        @Override
        public @NotNull FluidStack drain(int maxDrain, FluidAction action) {
            return FluidStack.EMPTY;
        }
    };

    /**
     * Two views over the same drum lists: the input one works on pending and the output one on
     * washed; registerCapabilities hands out one or the other by side.
     */
    private final IItemHandler inputHandle = new DrumHandler(true);
    private final IItemHandler outputHandle = new DrumHandler(false);

    // =========================================================================
    // Construction and registration
    // =========================================================================

    private static final float[] DRUM_SPEED = { 5f, 9f, 15f };
    /**
     * Fraction of the gap to the target speed that clientTick closes each client tick; DRUM_SPEED
     * is indexed by WashMode ordinal, so its length must match the enum.
     */
    private static final float DRUM_EASE = 0.04f;

    /**
     * Gating is mapped onto the master power switch, so a gate closing switches the washer off
     * through setOn and stops the drum.
     */
    @Override
    public void setGated(boolean g) {
        setOn(!g);
    }

    @Override
    public boolean isGated() {
        return !isOn();
    }

    @Override
    public Category applianceCategory() {
        return Category.LAUNDRY;
    }

    /**
     * With a load waiting, reports washing with the mode and remaining time, or a paused label
     * named by checkRun's first refusal. EMPTY cannot arise there and NONE falls back to the
     * washing label. With nothing waiting it returns null when gated, shed, or rated to draw but
     * measured at nothing. Otherwise it reports idle with the first matching reason: PDU hold,
     * redstone, washed items ready, open door, empty.
     */
    @Override
    public @Nullable ApplianceStatus applianceStatus() {
        if (!pending.isEmpty()) {
            Component doneLabel = Component.translatable("status.create_stats.home.washer_done");
            Component washingLabel = Component.translatable("status.create_stats.home.washing",
                    modeLabels().get(mode.ordinal()), ApplianceStatus.clock(readoutTicks()));
            if (running)
                return ApplianceStatus.running(washingLabel, 0, 0, doneLabel);
            Refusal cause = checkRun();
            Component stalledLabel = switch (cause) {
                case OFF -> Component.translatable("status.create_stats.home.paused_off");
                case NOT_STARTED -> Component.translatable("status.create_stats.home.loaded");
                case CUT -> Component.translatable("status.create_stats.home.paused_redstone");
                case SHED -> Component.translatable("status.create_stats.home.paused_pdu");
                case NO_POWER -> Component.translatable("status.create_stats.home.paused_power");
                case NO_WATER -> Component.translatable("status.create_stats.home.paused_water");
                case DOOR_OPEN -> Component.translatable("status.create_stats.home.paused_door");
                default -> washingLabel;
            };
            return ApplianceStatus.running(stalledLabel, 0, 0, doneLabel);
        }
        // The last test binds as a whole (rated above zero and measured at zero or less), because
        // && groups tighter than ||.
        if (isGated() || isManagedShed() || ratedDrawFePerTick() > 0 && measuredDrawFePerTick() <= 0)
            return null;
        if (managed.isSuppressed())
            return ApplianceStatus.idle(Component.translatable("status.create_stats.home.held_pdu"));
        if (redstoneCut)
            return ApplianceStatus.idle(Component.translatable("status.create_stats.home.held_redstone"));
        if (!washed.isEmpty())
            return ApplianceStatus.idle(Component.translatable("status.create_stats.home.done_count",
                    washedCount()));
        if (doorOpen)
            return ApplianceStatus.idle(Component.translatable("status.create_stats.home.door_open"));
        return ApplianceStatus.idle(Component.translatable("status.create_stats.home.empty"));
    }

    public BulkWasherBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Falls back to NORTH if the current state has no FACING property, so the side methods always
     * return a direction.
     */
    private Direction facing() {
        BlockState st = getBlockState();
        return st.hasProperty(BulkWasherBlock.FACING)
                ? st.getValue(BulkWasherBlock.FACING)
                : Direction.NORTH;
    }

    /** The face opposite the front. */
    public Direction backFace() {
        return facing().getOpposite();
    }

    /** Side that takes items in. */
    public Direction inputFace() {
        // Sides are relative to the front: facing NORTH puts the input on EAST and the output on
        // WEST.
        return facing().getClockWise();
    }

    /** Side that gives washed items out. */
    public Direction outputFace() {
        return facing().getCounterClockWise();
    }

    /**
     * Items go in through the input side, back and top, and come out through the output side and
     * bottom; the front and a null side get no item handler. The water tank is reachable from the
     * back, the top and a null side.
     */
    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.BULK_WASHER.get(),
                (be, side) -> {
                    if (side == null)
                        return null;
                    if (side == be.inputFace() || side == be.backFace() || side == Direction.UP)
                        return be.inputHandle;
                    if (side == be.outputFace() || side == Direction.DOWN)
                        return be.outputHandle;
                    return null;
                });
        event.registerBlockEntity(Capabilities.FluidHandler.BLOCK, ModBlockEntities.BULK_WASHER.get(),
                (be, side) -> side == null || side == be.backFace() || side == Direction.UP ? be.tankView : null);
    }

    // =========================================================================
    // The washable question
    // =========================================================================

    private RecipeManager.CachedCheck<SingleRecipeInput, SplashingRecipe> splashCheck() {
        // Created on first use and then reused, so later lookups share the same cached check.
        if (splashCheck == null) {
            splashCheck = RecipeManager.createCheck(AllRecipeTypes.SPLASHING.getType());
        }
        return splashCheck;
    }

    /**
     * The splashing recipe for one item, or null if there is none. Allocates a
     * {@link SingleRecipeInput}; callers should check once and hold the result,
     * the way {@link #washOne} does.
     */
    private @Nullable SplashingRecipe recipeFor(ItemStack stack) {
        // Returns null with no level or an empty stack, so canWash reports false before the block
        // entity is placed in a level.
        if (level == null || stack.isEmpty())
            return null;
        return splashCheck().getRecipeFor(new SingleRecipeInput(stack), level)
                .map(RecipeHolder::value).orElse(null);
    }

    /** Whether this machine can clean the item at all. The loading gate. */
    public boolean canWash(ItemStack stack) {
        return recipeFor(stack) != null;
    }

    // =========================================================================
    // Drum
    // =========================================================================

    private static int countOf(List<ItemStack> list) {
        // Sums item counts, not stacks: two stacks of 64 and 3 give 67.
        int n = 0;
        for (ItemStack s : list)
            n += s.getCount();
        return n;
    }

    public int pendingCount() {
        return countOf(pending);
    }

    public int washedCount() {
        return countOf(washed);
    }

    /** Everything the drum is holding, waiting and washed. */
    public int drumCount() {
        return pendingCount() + washedCount();
    }

    /**
     * Clamped at zero because a wash can add more results to washed than it takes from pending,
     * which can leave the drum above DRUM_CAPACITY.
     */
    public int drumRoom() {
        return Math.max(0, DRUM_CAPACITY - drumCount());
    }

    /**
     * Merges a stack's whole count into a list of stacks, topping up existing
     * partials before opening new ones.
     */
    private static void addTo(List<ItemStack> list, ItemStack in) {
        // Worked case: the list holds 60 of an item that stacks to 64, and 70 more arrive. The
        // partial is topped up by 4, leaving 66, and the while loop opens new stacks of 64 and 2.
        if (in.isEmpty())
            return;
        int left = in.getCount();
        for (ItemStack held : list) {
            if (!ItemStack.isSameItemSameComponents(held, in))
                continue;
            // Full stacks are passed over, so only partials with room are topped up.
            int room = held.getMaxStackSize() - held.getCount();
            if (room <= 0)
                continue;
            int move = Math.min(room, left);
            held.grow(move);
            left -= move;
            if (left <= 0)
                return;
        }
        // Whatever is left after topping up is split into new stacks no larger than the item's own
        // stack size.
        while (left > 0) {
            int move = Math.min(left, in.getMaxStackSize());
            list.add(in.copyWithCount(move));
            left -= move;
        }
    }

    // =========================================================================
    // Read side, for goggles and the menu
    // =========================================================================

    public boolean isOn() {
        return on;
    }

    public WashMode mode() {
        return mode;
    }

    public boolean isDoorOpen() {
        return doorOpen;
    }

    public boolean isRunning() {
        return running;
    }

    public int waterMb() {
        return water;
    }

    /**
     * Clamped to 0..1 so renderers get a usable fill fraction.
     */
    public float waterFraction() {
        return Mth.clamp(water / (float) TANK_CAPACITY, 0f, 1f);
    }

    public int storedEnergyFe() {
        return energy;
    }

    public int bufferSize() {
        return BUFFER;
    }

    /**
     * Returns the live list, not a copy, so edits through it change the drum directly.
     */
    public List<ItemStack> pendingStacks() {
        return pending;
    }

    public List<ItemStack> washedStacks() {
        return washed;
    }

    /** 0 = closed, 1 = open, eased. */
    public float doorSwing(float partialTick) {
        // With no swing recorded, the door snaps straight to its end position.
        if (level == null || doorTime == Long.MIN_VALUE)
            return doorOpen ? 1f : 0f;
        // t is the share of DOOR_TICKS elapsed since the swing began, counting the partial tick,
        // held between 0 and 1.
        float t = Mth.clamp((level.getGameTime() - doorTime + partialTick) / (float) DOOR_TICKS, 0f, 1f);
        // Smoothstep easing: t = 0.25 gives 0.15625 and t = 0.5 gives 0.5, so the door starts and
        // ends its swing slowly.
        float eased = t * t * (3f - 2f * t);
        return doorOpen ? eased : 1f - eased;
    }

    /**
     * Ticks until everything waiting in the drum is washed, 0 when nothing is
     * waiting, or -1 while the washer is off.
     */
    public int readoutTicks() {
        if (!on)
            return -1;
        int waiting = pendingCount();
        if (waiting <= 0)
            return 0;
        // Remaining progress units, divided up by batch. For HALF with 10 waiting and progress 30:
        // 10 × 140 − 30 = 1370, and (1370 + 31) / 32 rounds up to 43 ticks.
        long ticks = (long) waiting * mode.cycleTicks - progress;
        return (int) Mth.clamp((ticks + mode.batch - 1) / mode.batch, 0, Integer.MAX_VALUE);
    }

    /** Blink phase for the front-panel colon. Blinks while a load waits without running; solid otherwise. */
    public boolean colonLit() {
        // Toggles every 10 ticks, a 20-tick blink, only while items wait and the drum is not
        // turning.
        if (level == null)
            return true;
        if (!running && pendingCount() > 0)
            return (level.getGameTime() / 10) % 2 == 0;
        return true;
    }

    // =========================================================================
    // Refusals
    // =========================================================================

    /** Why a cycle will not run, or a stack will not load. */
    public enum Refusal {
        /**
         * Refusals shared by run checks and load checks; key() gives the lower-case name for
         * translation keys.
         */
        NONE, OFF, NOT_STARTED, CUT, SHED, EMPTY, NO_RECIPE, NO_POWER, NO_WATER, FULL, DOOR_OPEN, DOOR_LOCKED;

        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Whether a cycle will run right this tick, and if not, the first reason in
     * order: off, not started, redstone, shed, door, empty drum, water, power.
     */
    public Refusal checkRun() {
        return checkRun(false);
    }

    /** Same gating but ignoring PDU suppression, for the rated draw. */
    private Refusal ratedRun() {
        return checkRun(true);
    }

    /**
     * Tests run in a fixed order and the first failure wins, so an off machine reports OFF even if
     * it is also dry or empty. The ignoreSuppression form still honours a forced-off shed.
     */
    private Refusal checkRun(boolean ignoreSuppression) {
        if (!on)
            return Refusal.OFF;
        if (!started)
            return Refusal.NOT_STARTED;
        if (redstoneCut)
            return Refusal.CUT;
        // Reads as forced off, or (suppression counted and suppressed), since && groups before ||.
        if (managed.isForcedOff() || !ignoreSuppression && managed.isSuppressed())
            return Refusal.SHED;
        if (doorOpen)
            return Refusal.DOOR_OPEN;
        if (pending.isEmpty())
            return Refusal.EMPTY;
        // At least one item's worth of water must be in the tank, and this tick's full mode draw
        // must be stored, before a cycle counts as ready.
        if (water < WATER_PER_ITEM)
            return Refusal.NO_WATER;
        if (energy < mode.drawFe)
            return Refusal.NO_POWER;
        return Refusal.NONE;
    }

    /** A cycle is held by water, power, PDU shed, or an open door with a load inside. */
    public boolean isBlocked() {
        // The door only counts as blocking with a load inside; the pending check is needed because
        // checkRun reports DOOR_OPEN before it looks at the drum.
        Refusal cause = checkRun();
        return cause == Refusal.NO_WATER || cause == Refusal.NO_POWER || cause == Refusal.SHED
                || cause == Refusal.DOOR_OPEN && !pending.isEmpty();
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Flips the start latch. Clearing it stops the drum at once, while setting it only lets the
     * next payPower start running.
     */
    public boolean toggleStart() {
        started = !started;
        if (!started)
            setRunning(false);
        sync();
        return started;
    }

    /**
     * Stores the press against server time; the sync carries it to clients, whose loadAdditional
     * restarts the press on their own clock.
     */
    public void markPressed(int button) {
        if (level == null)
            return;
        pressedButton = button;
        pressTime = level.getGameTime();
        sync();
    }

    /**
     * Reports the button only for PRESS_TICKS after the press, then -1. Clients time it with
     * clientPressTime and the server with pressTime.
     */
    public int pressedButton() {
        if (level == null || pressedButton < 0)
            return -1;
        long t = level.isClientSide() ? clientPressTime : pressTime;
        return t == Long.MIN_VALUE || level.getGameTime() - t >= PRESS_TICKS ? -1 : pressedButton;
    }

    // =========================================================================
    // Writes
    // =========================================================================

    /** Flips power; switching off also stops the drum. */
    public void setOn(boolean value) {
        // An unchanged value returns early, so repeated calls send no updates.
        if (on == value)
            return;
        on = value;
        if (!on)
            setRunning(false);
        sync();
    }

    /**
     * Steps through the programmes in order and wraps from FULL back to ECO.
     */
    public WashMode cycleMode() {
        setMode(mode.next().ordinal());
        return mode;
    }

    @Override
    public String settingsKey() {
        return "create_stats:bulk_washer";
    }

    @Override
    public void writeSettings(CompoundTag tag, HolderLookup.Provider access) {
        // Only the programme is copied between machines; power, water and drum contents are not
        // part of the settings.
        tag.putInt("Mode", mode.ordinal());
    }

    @Override
    public boolean applySettings(CompoundTag tag, HolderLookup.Provider access, @Nullable Player player,
            boolean simulate) {
        // A tag without Mode is refused. A simulated call only reports that the settings would
        // apply, and setMode clamps an out-of-range index.
        if (!tag.contains("Mode"))
            return false;
        if (!simulate)
            setMode(tag.getInt("Mode"));
        return true;
    }

    @Override
    public void writeFreshDefaults(CompoundTag tag) {
        // Fresh defaults carry the default priority ordinal under the same Priority key that
        // saveAdditional writes.
        tag.putInt("Priority", FePriority.DEFAULT.ordinal());
    }

    /** The door can only be opened while the drum is not running. */
    public boolean canOpenDoor() {
        // The door may open only while the drum is not turning; setDoorOpen itself does not test
        // this, so callers must ask first.
        return !running;
    }

    public void setDoorOpen(boolean open) {
        if (doorOpen == open)
            return;
        doorOpen = open;
        // The swing start time feeds doorSwing's animation; without a level the door snaps
        // instead.
        if (level != null)
            doorTime = level.getGameTime();
        sync();
    }

    // =========================================================================
    // Loading
    // =========================================================================

    /** Would the drum take this stack right now, and if not, why. */
    public Refusal checkLoad(ItemStack stack) {
        // Checks run in order: empty stack, then no splashing recipe, then a full drum. The door
        // state is not consulted.
        if (stack.isEmpty())
            return Refusal.EMPTY;
        if (!canWash(stack))
            return Refusal.NO_RECIPE;
        if (drumRoom() <= 0)
            return Refusal.FULL;
        return Refusal.NONE;
    }

    public boolean canAccept(ItemStack stack) {
        return checkLoad(stack) == Refusal.NONE;
    }

    /**
     * Takes up to the given amount, bounded by room. Not gated by the door;
     * gated by recipe. Returns what went in so load tools know when to stop.
     */
    public int load(ItemStack stack, int amount) {
        // The caller's stack is never shrunk here; a copy of the taken count goes in, and the
        // return value tells the caller how many to remove. A zero or negative amount takes
        // nothing.
        if (!canAccept(stack))
            return 0;
        int take = Math.min(amount, drumRoom());
        if (take <= 0)
            return 0;
        addTo(pending, stack.copyWithCount(take));
        sync();
        return take;
    }

    /** Empties the output side. Returns what came out, to spawn or place in a neighbour. */
    public List<ItemStack> unloadWashed() {
        // Returns a new list holding the same stack objects and empties the washed side; pending
        // items stay in the drum.
        if (washed.isEmpty())
            return List.of();
        List<ItemStack> out = new ArrayList<>(washed);
        washed.clear();
        sync();
        return out;
    }

    /** Empties everything, pending included. */
    public List<ItemStack> unloadAll() {
        // Washed items come first in the result, then pending. The drum stops and syncs only when
        // something actually came out, and progress toward the next item is kept.
        List<ItemStack> out = new ArrayList<>(washed.size() + pending.size());
        out.addAll(washed);
        out.addAll(pending);
        washed.clear();
        pending.clear();
        if (!out.isEmpty()) {
            setRunning(false);
            sync();
        }
        return out;
    }

    // =========================================================================
    // Water
    // =========================================================================

    /**
     * @return millibuckets taken, bounded by the room left in the tank.
     */
    public int addWater(int amount, boolean execute) {
        // Negative amounts count as zero, and the take is capped at the free room: with 2950 mB
        // stored, an offer of 1000 takes 50. When execute is false the amount is only reported.
        int take = Math.min(Math.max(0, amount), TANK_CAPACITY - water);
        if (take > 0 && execute) {
            water += take;
            sync();
        }
        return take;
    }

    // =========================================================================
    // Simulation (server)
    // =========================================================================

    public void serverTick() {
        // Only the server simulates; clients run clientTick instead.
        if (level == null || level.isClientSide())
            return;
        // Rebuilds the segment when none is held or it was marked dirty by a wiring change, then
        // solves it once per tick.
        if (network == null || network.isDirty())
            FeWireNetwork.buildFrom(this);
        if (network != null)
            network.solveOnce(level);
        // Without a network, or when the network reports no PDU management, any earlier shed is
        // lifted so the washer cannot stay stuck shed.
        if (network == null || !network.isPduManaged(level.getGameTime()))
            setManagedShed(false);
        // Read before payPower so this tick's checkRun sees the current redstone state.
        redstoneCut = level.hasNeighborSignal(worldPosition);

        payPower();
        advanceWash();
        flushDrum();
        heartbeat();
    }

    private void payPower() {
        // Off, cut and shed pay nothing. Ready pays the mode draw. Every other refusal (not
        // started, door, empty, dry, short of power) pays DRAW_IDLE.
        Refusal cause = checkRun();
        // Off, cut and shed draw nothing; anything short of ready draws the idle trickle.
        boolean holding = cause == Refusal.OFF || cause == Refusal.CUT || cause == Refusal.SHED;
        boolean ready = cause == Refusal.NONE;
        int want = holding ? 0 : ready ? mode.drawFe : DRAW_IDLE;
        Refusal configured = ratedRun();
        // Rated draw ignores PDU suppression and counts NO_POWER as full draw, so it shows what
        // the machine wants. For example, FULL with 200 FE stored is refused as NO_POWER: it pays
        // the idle 4 but is rated at 256.
        ratedDraw = configured == Refusal.OFF || configured == Refusal.CUT || configured == Refusal.SHED ? 0
                : configured == Refusal.NONE || configured == Refusal.NO_POWER ? mode.drawFe : DRAW_IDLE;

        // When nothing is due or the buffer cannot cover it, nothing is drained, measured draw
        // reads zero and the drum stops.
        if (want == 0 || energy < want) {
            measuredDraw = 0;
            setRunning(false);
            return;
        }
        energy -= want;
        measuredDraw = want;
        // Only a fully ready tick sets running; paying the idle draw leaves the drum stopped.
        setRunning(ready);
        setChanged();
    }

    /**
     * Sends a sync only on a real change, so the renderer hears about starts and stops without an
     * update every tick.
     */
    private void setRunning(boolean value) {
        if (running == value)
            return;
        running = value;
        sync();
    }

    /**
     * Adds the mode's batch to {@code progress} each tick and washes one item
     * for every {@code cycleTicks} of progress.
     */
    private void advanceWash() {
        if (!running)
            return;
        // FULL adds 64 a tick against 100 per item: 64, then 128 washes one and leaves 28. ECO
        // adds 16 against 200, one item every 12.5 ticks on average.
        progress += mode.batch;
        while (progress >= mode.cycleTicks) {
            // Can trigger mid-tick when water or items run out. Progress is clamped to one below a
            // whole item, for HALF 139, so the next run finishes that item on its first tick.
            if (water < WATER_PER_ITEM || pending.isEmpty()) {
                // Keep the partial progress, just short of a whole item.
                progress = Math.min(progress, mode.cycleTicks - 1);
                setRunning(false);
                return;
            }
            progress -= mode.cycleTicks;
            washOne();
        }
        setChanged();
    }

    /** One item through Create's own recipe. Everything it produces goes to {@code washed}. */
    private void washOne() {
        // Always washes from the head of pending, so items go through in the order their stacks
        // were added.
        ItemStack one = pending.get(0).copyWithCount(1);
        pending.get(0).shrink(1);
        if (pending.get(0).isEmpty())
            pending.remove(0);
        // Water is charged before the recipe lookup, so an item passed through unchanged still
        // costs its 20 mB.
        water -= WATER_PER_ITEM;

        // Looked up on the single item, with the result held for this call only.
        SplashingRecipe recipe = recipeFor(one);
        if (recipe == null) {
            // Not washable. Guarded against loading but not against a recipe
            // vanishing while it was in the drum; pass it through unchanged
            // rather than void it.
            addTo(washed, one);
            syncDrumSoon();
            return;
        }
        // Results are rolled with the level's random source; empty rolls, such as failed chance
        // outputs, are skipped.
        for (ItemStack out : recipe.rollResults(level.getRandom())) {
            if (!out.isEmpty())
                addTo(washed, out);
        }
        syncDrumSoon();
    }

    /** Marks the drum for the next {@link #flushDrum} and updates comparators now. */
    private void syncDrumSoon() {
        // Comparators update right away while the client packet waits for flushDrum, so redstone
        // sees the count without a packet per item.
        drumDirty = true;
        setChanged();
        if (level != null && !level.isClientSide())
            refreshComparator();
    }

    /**
     * Minimum ticks between drum syncs, so a fast wash mode never floods packets.
     * {@link #flushDrum} ships drum changes without waiting for the energy heartbeat.
     */
    private static final int DRUM_SYNC_TICKS = 4;

    private void flushDrum() {
        // A clean drum resets the cooldown to zero, so the first change after a quiet spell syncs
        // at the next flush.
        if (!drumDirty) {
            drumSyncCooldown = 0;
            return;
        }
        // While the drum stays dirty, the cooldown counts 4, 3, 2, 1 and syncs at zero, one packet
        // every DRUM_SYNC_TICKS; any other sync clears the flag in between.
        if (--drumSyncCooldown > 0)
            return;
        drumSyncCooldown = DRUM_SYNC_TICKS;
        sync();
    }

    /**
     * Amortised client sync. Every 20 ticks, sends a full update if energy has
     * moved by at least 1/32 of the buffer since the last sync.
     */
    private void heartbeat() {
        // Checked once every 20 ticks, and a sync goes out only when energy has moved at least
        // 24,000 / 32 = 750 FE since the client last heard.
        if (--syncCooldown > 0)
            return;
        syncCooldown = 20;
        if (Math.abs(energy - lastSyncedEnergy) * 32 >= BUFFER) {
            lastSyncedEnergy = energy;
            sync();
        }
    }

    /**
     * Any full update carries the drum and the energy, so the drum flag and the last-synced energy
     * reset here whatever prompted the sync.
     */
    private void sync() {
        setChanged();
        drumDirty = false;
        lastSyncedEnergy = energy;
        if (level != null && !level.isClientSide()) {
            // Flag 3 both notifies neighbours and sends the block entity update to clients.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
            refreshComparator();
        }
    }

    /** Pushes the drum fill to comparators when the signal level changes. */
    private void refreshComparator() {
        // The drum count maps onto 1..15, with 0 only when empty: 1 item gives round(0.06) = 0
        // raised to 1, 128 gives 8, and 256 or more gives 15. The local named level shadows the
        // field, hence this.level for the update.
        int count = drumCount();
        int level = count <= 0 ? 0 : Math.max(1, Math.min(15, Math.round(count * 15f / DRUM_CAPACITY)));
        if (level != lastComparator) {
            lastComparator = level;
            this.level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
        }
    }

    // =========================================================================
    // Client visuals
    // =========================================================================

    public void clientTick() {
        // The target speed comes from the mode's ordinal, and zero while not running.
        float target = running ? DRUM_SPEED[mode.ordinal()] : 0f;
        // Ease in and out; a drum that snaps to speed looks like a fault.
        drumSpeed += (target - drumSpeed) * DRUM_EASE;
        // Tiny residual speeds snap to zero so a stopped drum actually comes to rest.
        if (Math.abs(drumSpeed) < 0.02f)
            drumSpeed = 0f;
        // The modulo keeps the stored angle within one turn.
        drumAngle = (drumAngle + drumSpeed) % 360f;
    }

    public float drumAngle(float partialTick) {
        // Extrapolates the angle by the current speed for smooth rendering between ticks; the
        // result can run slightly past 360.
        return drumAngle + drumSpeed * partialTick;
    }

    // =========================================================================
    // Adjustable
    // =========================================================================

    @Override
    public int getMode() {
        return mode.ordinal();
    }

    @Override
    public void setMode(int modeIndex) {
        WashMode[] modes = WashMode.values();
        // Out-of-range indexes are clamped, not wrapped: 7 picks FULL and -1 picks ECO.
        WashMode next = modes[Mth.clamp(modeIndex, 0, modes.length - 1)];
        if (next == mode)
            return;
        mode = next;
        sync();
    }

    @Override
    public List<Component> modeLabels() {
        // Labels follow enum order, so index i matches the mode with ordinal i, as applianceStatus
        // relies on.
        List<Component> out = new ArrayList<>(WashMode.values().length);
        for (WashMode m : WashMode.values()) out.add(Component.translatable("mode.create_stats.bulk_washer." + m.key()));
        return out;
    }

    // =========================================================================
    // FeGridMember
    // =========================================================================

    @Override
    public long nodeKey() {
        // The grid identifies this node by its packed block position.
        return worldPosition.asLong();
    }

    /** The buffer is reached through {@link #attachedStorage}, not the grid's own store. */
    @Override
    public int storedEnergy() {
        // The grid's own store reads empty, and setStoredEnergy ignores writes; all FE lives in
        // energyView.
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
        // Allows four times FULL's draw, 1024 FE per tick, so the buffer refills faster than the
        // heaviest programme empties it.
        return WashMode.FULL.drawFe * 4;
    }

    @Override
    public IEnergyStorage attachedStorage() {
        return energyView;
    }

    @Override
    public boolean isGone(Level l) {
        // A node is gone once the block entity is removed or sits in a different level from the
        // one asked about.
        return isRemoved() || getLevel() != l;
    }

    @Override
    public void setLastFlow(int fePerTick) {
    }

    // =========================================================================
    // Wiring (FeGridMember + FeWireTerminal)
    // =========================================================================

    @Override
    public WireTier tierOf(BlockPos pos) {
        // Links with no recorded gauge read as COPPER.
        return linkTiers.getOrDefault(pos.asLong(), WireTier.COPPER);
    }

    @Override
    public void adoptNetwork(FeWireNetwork n) {
        network = n;
    }

    @Override
    public @Nullable FeWireNetwork network() {
        return network;
    }

    @Override
    public void invalidateNetwork() {
        // The shared segment is marked dirty so its other members rebuild, and the local reference
        // is dropped so the next serverTick rebuilds too.
        if (network != null) {
            network.markDirty();
            network = null;
        }
    }

    public IEnergyStorage energyHandle() {
        return energyView;
    }

    public IFluidHandler fluidHandle() {
        return tankView;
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
    public void addLink(BlockPos pos, WireTier tier) {
        // An immutable copy is stored because a mutable position passed in could change after the
        // call.
        BlockPos immutable = pos.immutable();
        links.add(immutable);
        // A null tier is stored as COPPER, matching tierOf's default.
        linkTiers.put(immutable.asLong(), tier == null ? WireTier.COPPER : tier);
        syncLinks();
    }

    @Override
    public void removeDeadLink(BlockPos pos) {
        // The gauge entry is dropped even if the position was not linked; the link sync only
        // happens when a link was actually removed.
        linkTiers.remove(pos.asLong());
        if (links.remove(pos))
            syncLinks();
    }

    @Override
    public void dropWiresAndUnlinkAll() {
        if (level == null || level.isClientSide())
            return;
        // One wire item is returned per link, grouped by gauge. Stud panels forget every link to
        // this position, other terminals drop the dead link, and anything else is left untouched.
        Map<WireTier, Integer> counts = new EnumMap<>(WireTier.class);
        for (BlockPos peer : new ArrayList<>(links)) {
            counts.merge(tierOf(peer), 1, Integer::sum);
            if (level.getBlockEntity(peer) instanceof FeStudPanel panel) {
                panel.forgetLinksTo(worldPosition);
            } else if (level.getBlockEntity(peer) instanceof FeWireTerminal other && other != this) {
                other.removeDeadLink(worldPosition);
            }
        }
        links.clear();
        linkTiers.clear();
        syncLinks();
        // Wires are popped as one stack per gauge with the counted number, after all links are
        // cleared.
        for (Map.Entry<WireTier, Integer> entry : counts.entrySet()) {
            Block.popResource(level, worldPosition,
                    new ItemStack(ModItems.wireItem(entry.getKey()), entry.getValue()));
        }
    }

    private void syncLinks() {
        // Any wiring change invalidates the network, so the segment is rebuilt from the new links
        // on the next tick.
        setChanged();
        invalidateNetwork();
        if (level != null && !level.isClientSide())
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    // =========================================================================
    // Drops and persistence
    // =========================================================================

    /** Spills the drum contents into the world. */
    public void dropContents() {
        if (level == null || level.isClientSide())
            return;
        // Copies are popped into the world, washed first, then both lists are cleared.
        for (ItemStack s : washed)
            Block.popResource(level, worldPosition, s.copy());
        for (ItemStack s : pending)
            Block.popResource(level, worldPosition, s.copy());
        washed.clear();
        pending.clear();
    }

    @Override
    public FePriority managedPriority() {
        return managed.priority();
    }

    @Override
    public void setManagedPriority(FePriority priority) {
        // Priority and lock live in the shared managed state; setChanged makes sure they are
        // saved.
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
        // An unchanged shed state returns early, so serverTick's per-tick clear costs nothing when
        // not shed.
        if (managed.isShed() == shed)
            return;
        managed.setShed(shed);
        setChanged();
    }

    @Override
    public boolean isManagedShed() {
        return managed.isShed();
    }

    @Override
    public int ratedDrawFePerTick() {
        return ratedDraw;
    }

    @Override
    public int measuredDrawFePerTick() {
        return measuredDraw;
    }

    private static final String TITLE = "Bulk Washer";

    /**
     * The goggle readout: one line each for mains, water, drum and programme,
     * the one holding the cycle flagged, then what to do next. The programme
     * line also shows the per-item energy figure.
     */
    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        // Each step is flagged gold with a marker when it holds the cycle, green when satisfied
        // and dark grey otherwise; a final line says what to do next.
        Refusal why = checkRun();

        tooltip.add(pad(Component.literal(TITLE).withStyle(ChatFormatting.GRAY)));

        // Mains shows stored energy and the rated draw, and is flagged for not-started as well as
        // power problems because the start button sits on that step.
        step(tooltip, 1, "Mains",
                on ? String.format(Locale.ROOT, "%,d FE  (%d/t)", energy, ratedDraw)
                        : "switched off",
                on && energy >= mode.drawFe,
                why == Refusal.OFF || why == Refusal.NO_POWER || why == Refusal.CUT
                        || why == Refusal.SHED || why == Refusal.NOT_STARTED);

        // The item figure is whole items the water covers: a full 3000 mB tank gives 150.
        step(tooltip, 2, "Water",
                String.format(Locale.ROOT, "%,d / %,d mB  (%d items)",
                        water, TANK_CAPACITY, water / WATER_PER_ITEM),
                water >= WATER_PER_ITEM, why == Refusal.NO_WATER);

        step(tooltip, 3, "Drum",
                drumSummary(),
                !pending.isEmpty(), why == Refusal.EMPTY || why == Refusal.DOOR_OPEN);

        // The name is title-cased, so HALF shows as Half. HALF gives 32 × 20 / 140 = 4.6 items/s
        // and 201 FE each. This step never alarms.
        step(tooltip, 4, "Programme",
                String.format(Locale.ROOT, "%s  (%.1f/s, %d FE each)",
                        mode.name().charAt(0) + mode.name().substring(1).toLowerCase(Locale.ROOT),
                        mode.itemsPerSecond(), mode.fePerItem()),
                true, false);

        tooltip.add(pad(Component.literal(nextAction(why))
                .withStyle(actionColour(why))));
        return true;
    }

    private String drumSummary() {
        // Shows the total against capacity, with each side only when present, such as "40 / 256,
        // 30 waiting, 10 washed".
        if (pending.isEmpty() && washed.isEmpty())
            return "empty";
        StringBuilder sb = new StringBuilder();
        sb.append(drumCount()).append(" / ").append(DRUM_CAPACITY);
        if (!pending.isEmpty()) {
            sb.append(", ").append(pendingCount()).append(" waiting");
        }
        if (!washed.isEmpty()) {
            sb.append(", ").append(washedCount()).append(" washed");
        }
        return sb.toString();
    }

    private String nextAction(Refusal why) {
        // A running drum always shows the time left, whatever checkRun says.
        if (running)
            return "Washing, " + clock(readoutTicks()) + " to go";
        return switch (why) {
            case OFF -> "Press the power button";
            case NOT_STARTED -> pending.isEmpty() ? "Load the drum, then press start" : "Press start";
            case CUT -> "Held by a redstone signal";
            case SHED -> "Shed by the Power Distribution Unit";
            case EMPTY -> washed.isEmpty() ? "Load the drum with something washable" : "Take the washed items out";
            case NO_POWER -> "Wire the back terminal and let it charge";
            case NO_WATER -> "Fill the tank: a bucket, or a pipe into the back";
            case DOOR_OPEN -> pending.isEmpty() ? "Load the drum and shut the door" : "Shut the door";
            // NONE and any refusal not listed fall through to "Ready."
            default -> "Ready.";
        };
    }

    private ChatFormatting actionColour(Refusal why) {
        // Aqua while running, dark grey for an empty drum with nothing to collect, green when
        // ready, gold for every other hold.
        if (running)
            return ChatFormatting.AQUA;
        if (why == Refusal.EMPTY && washed.isEmpty())
            return ChatFormatting.DARK_GRAY;
        return why == Refusal.NONE ? ChatFormatting.GREEN : ChatFormatting.GOLD;
    }

    /** mm:ss from ticks, minutes capped at 99. */
    public static String clock(int ticks) {
        // Whole seconds, with negatives as zero: 2500 ticks is 125 s, "02:05". Only the minutes
        // are capped, so 130,000 ticks shows "99:20".
        int s = Math.max(0, ticks) / 20;
        return String.format(Locale.ROOT, "%02d:%02d", Math.min(99, s / 60), s % 60);
    }

    private static void step(List<Component> out, int n, String label, String value, boolean held, boolean alarm) {
        // An alarm wins over the held colour, and only alarmed steps get the ">" marker.
        ChatFormatting colour = alarm ? ChatFormatting.GOLD
                : held ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY;
        out.add(pad(Component.literal(String.format(Locale.ROOT, "%s %d  %s: %s",
                alarm ? ">" : " ", n, label, value)).withStyle(colour)));
    }

    /**
     * Every tooltip line goes through pad so the readout lines up under the goggle header.
     */
    private static Component pad(Component c) {
        // Four spaces of indent for each tooltip line.
        return Component.literal("    ").append(c);
    }

    private static ListTag saveSide(List<ItemStack> items, HolderLookup.Provider reg) {
        ListTag tag = new ListTag();
        for (ItemStack s : items) {
            // Empty stacks are left out of the saved list.
            if (!s.isEmpty())
                tag.add(s.save(reg));
        }
        return tag;
    }

    private static void loadSide(List<ItemStack> into, ListTag tag, HolderLookup.Provider reg) {
        // Clears the target list first, and drops entries that parse as empty, so a bad entry is
        // dropped rather than kept as an empty stack.
        into.clear();
        for (int i = 0; i < tag.size(); i++) {
            ItemStack s = ItemStack.parseOptional(reg, tag.getCompound(i));
            if (!s.isEmpty())
                into.add(s);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // The same tag feeds client updates through getUpdateTag, so transient fields such as
        // running, the press and the redstone flag are written too.
        super.saveAdditional(tag, registries);
        tag.putBoolean("On", on);
        tag.putInt("Mode", mode.ordinal());
        tag.putBoolean("DoorOpen", doorOpen);
        tag.putLong("DoorTime", doorTime);
        tag.putBoolean("Started", started);
        tag.putBoolean("Running", running);
        tag.putInt("PressedButton", pressedButton);
        tag.putLong("PressTime", pressTime);
        tag.putBoolean("RedstoneCut", redstoneCut);
        tag.putInt("Progress", progress);
        tag.putInt("Water", water);
        tag.putInt("Energy", energy);
        tag.putInt("Priority", managed.priorityOrdinal());
        tag.putInt("Lock", managed.lockOrdinal());
        tag.put("Pending", saveSide(pending, registries));
        tag.put("Washed", saveSide(washed, registries));
        // Links: two parallel arrays, positions and tier ordinals.
        long[] linkPositions = new long[links.size()];
        byte[] linkOrdinals = new byte[links.size()];
        for (int i = 0; i < links.size(); i++) {
            linkPositions[i] = links.get(i).asLong();
            linkOrdinals[i] = (byte) tierOf(links.get(i)).ordinal();
        }
        tag.putLongArray("Links", linkPositions);
        tag.putByteArray("LinkTiers", linkOrdinals);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        on = tag.getBoolean("On");
        WashMode[] modes = WashMode.values();
        // An out-of-range mode index is clamped to a valid programme rather than failing.
        mode = modes[Mth.clamp(tag.getInt("Mode"), 0, modes.length - 1)];
        doorOpen = tag.getBoolean("DoorOpen");
        doorTime = tag.contains("DoorTime") ? tag.getLong("DoorTime") : Long.MIN_VALUE;
        started = tag.getBoolean("Started");
        running = tag.getBoolean("Running");
        pressedButton = tag.contains("PressedButton") ? tag.getInt("PressedButton") : -1;
        // On a client, a new press within 24 ticks of the client's clock restarts the animation on
        // local time; older or repeated press times leave it alone.
        long previousPress = pressTime;
        pressTime = tag.contains("PressTime") ? tag.getLong("PressTime") : Long.MIN_VALUE;
        if (level != null && level.isClientSide() && pressTime != previousPress
                && pressTime != Long.MIN_VALUE && Math.abs(level.getGameTime() - pressTime) <= 24)
            clientPressTime = level.getGameTime();
        redstoneCut = tag.getBoolean("RedstoneCut");
        // Progress is kept non-negative and water and energy within their capacities, whatever the
        // tag holds.
        progress = Math.max(0, tag.getInt("Progress"));
        water = Mth.clamp(tag.getInt("Water"), 0, TANK_CAPACITY);
        energy = Mth.clamp(tag.getInt("Energy"), 0, BUFFER);
        managed.load(tag.getInt("Priority"), tag.getInt("Lock"));
        loadSide(pending, tag.getList("Pending", Tag.TAG_COMPOUND), registries);
        loadSide(washed, tag.getList("Washed", Tag.TAG_COMPOUND), registries);
        // Links are rebuilt from scratch each load so a client update cannot keep links the server
        // has dropped.
        links.clear();
        linkTiers.clear();
        long[] positions = tag.getLongArray("Links");
        byte[] ordinals = tag.getByteArray("LinkTiers");
        WireTier[] allTiers = WireTier.values();
        for (int i = 0; i < positions.length; i++) {
            BlockPos pos = BlockPos.of(positions[i]);
            links.add(pos);
            // A missing or out-of-range gauge leaves no entry, so tierOf falls back to COPPER for
            // that link.
            if (i < ordinals.length && ordinals[i] >= 0 && ordinals[i] < allTiers.length)
                linkTiers.put(pos.asLong(), allTiers[ordinals[i]]);
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients get the full saved state, and handleUpdateTag applies it through loadAdditional.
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
        // The packet is built from getUpdateTag, so sendBlockUpdated carries the full state.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void setRemoved() {
        // Removing the block marks its network dirty so the remaining members rebuild without it.
        super.setRemoved();
        invalidateNetwork();
    }

    // =========================================================================
    // Wash modes
    // =========================================================================

    /**
     * The three programmes. While running, each tick adds {@code batch} to the
     * progress, one item is washed for every {@code cycleTicks} of progress, and
     * the washer draws {@code drawFe} per tick.
     */
    public enum WashMode {
        /**
         * ECO washes 1.6 items/s at 8 FE/t, 100 FE each; HALF 4.6/s at 46 FE/t, 201 FE each; FULL
         * 12.8/s at 256 FE/t, 400 FE each.
         */
        ECO(16, 200, 8), HALF(32, 140, 46), FULL(64, 100, 256);

        /** Progress added per running tick. */
        public final int batch;
        /** Progress needed to wash one item. */
        public final int cycleTicks;
        /** FE per tick while washing. */
        public final int drawFe;

        WashMode(int batch, int cycleTicks, int drawFe) {
            this.batch = batch;
            this.cycleTicks = cycleTicks;
            this.drawFe = drawFe;
        }

        public float itemsPerSecond() {
            // Progress per second over progress per item: ECO gives 16 × 20 / 200 = 1.6.
            return batch * 20f / cycleTicks;
        }

        public int fePerItem() {
            // Draw per tick times ticks per item, rounded: HALF gives 46 × 140 / 32 = 201.25,
            // rounded to 201.
            return Math.round(drawFe * (float) cycleTicks / batch);
        }

        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }

        public WashMode next() {
            // Wraps past the last programme back to the first.
            return values()[(ordinal() + 1) % values().length];
        }
    }

    /** One-slot view of the drum: the input side takes washable items, the output side gives washed ones. */
    private final class DrumHandler implements IItemHandler {
        /**
         * True for the input view over pending, false for the output view over washed.
         */
        private final boolean insert;

        private DrumHandler(boolean insert) {
            this.insert = insert;
        }

        @Override
        public int getSlots() {
            return 1;
        }

        @Override
        public @NotNull ItemStack getStackInSlot(int slot) {
            // Exposes only the head stack of its side, and as the live object, not a copy.
            List<ItemStack> side = insert ? pending : washed;
            return side.isEmpty() ? ItemStack.EMPTY : side.get(0);
        }

        @Override
        public @NotNull ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            // The same gates as load: empty, no recipe or a full drum bounce the whole stack, and
            // the door is not consulted.
            if (!insert || stack.isEmpty() || !canAccept(stack))
                return stack;
            // Bounded by the drum's free room: with 10 free, a stack of 64 takes 10 and hands back
            // 54.
            int take = Math.min(drumRoom(), stack.getCount());
            if (take <= 0)
                return stack;
            if (!simulate) {
                addTo(pending, stack.copyWithCount(take));
                sync();
            }
            int left = stack.getCount() - take;
            return left <= 0 ? ItemStack.EMPTY : stack.copyWithCount(left);
        }

        @Override
        public @NotNull ItemStack extractItem(int slot, int amount, boolean simulate) {
            // The input side never gives anything back.
            if (insert || washed.isEmpty() || amount <= 0)
                return ItemStack.EMPTY;
            // Takes only from the head of washed, copying before shrinking so the returned stack
            // is unaffected; the emptied head is removed.
            ItemStack head = washed.get(0);
            int take = Math.min(amount, head.getCount());
            ItemStack out = head.copyWithCount(take);
            if (!simulate) {
                head.shrink(take);
                if (head.isEmpty())
                    washed.remove(0);
                sync();
            }
            return out;
        }

        @Override
        public int getSlotLimit(int slot) {
            // Reports the whole drum capacity as the slot limit, although the view only ever shows
            // one stack.
            return DRUM_CAPACITY;
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            // Only the input view accepts items, and only those that pass checkLoad right now.
            return insert && canAccept(stack);
        }
    }
}
