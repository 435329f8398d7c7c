/*
 * Runs an air fryer block entity: items loaded into a one-stack raw basket are cooked one at a
 * time by their smelting recipe once a cycle starts through start(), and each result joins a
 * cooked stack. Each server tick rebuilds or solves the wire network, then pays power from an
 * internal FE buffer, advances the cook timer and throttles syncs. Running short of power or
 * opening the drawer pauses the timer without losing progress. The whole state is saved to NBT and
 * reused as the client update tag, so the client animates the drawer, button and fan from the same
 * fields. It also serves as a wire terminal, a managed grid load, a dashboard appliance and a
 * goggle tooltip source.
 */
package com.alsator.blockentity;

import com.alsator.block.AirFryerBlock;
import com.alsator.client.AirFryerSoundInstance;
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
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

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
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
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
 * The air fryer. A basket you load, a drawer you shut, a button you press.
 *
 * <p>Every cycle begins through {@link #start()}, so its checks apply to every caller.
 */
public class AirFryerBE extends BlockEntity implements FeGridMember, FeManagedLoad, FeWireTerminal,
        Gateable, HomeAppliance, IHaveGoggleInformation {
    /** Most items the basket holds. */
    public static final int BASKET_CAPACITY = 8;

    /** Cook-time multiplier, against the furnace time, for food results. */
    public static final float FOOD_SPEED = 0.45F;

    /** Cook-time multiplier, against the furnace time, for everything that is not food. */
    public static final float BULK_SPEED = 1.4F;

    /** FE per tick while a cycle runs. */
    public static final int DRAW_COOK = 64;
    /** FE per tick while switched on and not cooking. */
    public static final int DRAW_IDLE = 4;
    /** Internal energy buffer, in FE. */
    public static final int BUFFER = 6000;

    /** Ticks the drawer takes to go from shut to open. Both ways. */
    public static final int DRAWER_TICKS = 7;

    /** Ticks the start button reads as pressed. */
    public static final int PRESS_TICKS = 4;

    /** Ticks the readout flashes once a cycle finishes. */
    public static final int FINISH_FLASH_TICKS = 60;

    // cook state, saved
    private boolean on;
    /**
     * An open drawer pauses a running cycle in payPower, and start() shuts it.
     */
    private boolean drawerOpen;
    /** When the drawer last moved, driving the slide animation. */
    private long drawerTime = Long.MIN_VALUE;
    /**
     * Uncooked items waiting in the basket, at most BASKET_CAPACITY of one item-and-components
     * kind, as enforced by checkLoad.
     */
    private ItemStack raw = ItemStack.EMPTY;
    /**
     * Results of finished items; while this is not empty, checkLoad refuses more raw food with
     * BASKET_BUSY.
     */
    private ItemStack cooked = ItemStack.EMPTY;
    /**
     * True from a successful start() until the last item finishes, or until stop(), unload() or
     * switching off.
     */
    private boolean running;
    /**
     * Only meaningful while running; changed through setPaused so that nextItemAt and
     * pausedRemaining stay consistent with it.
     */
    private boolean paused;
    /** Absolute game time the next item finishes. -1 before the first cycle. */
    private long nextItemAt = -1;
    /** Ticks left on the item while paused, held so a pause does not throw away progress. */
    private int pausedRemaining;
    /** Cook time of one item, captured at start. */
    private int itemTicks;
    /**
     * Set to the raw count at start and decremented once per finished item.
     */
    private int remainingItems;
    /** When the last cycle finished, or Long.MIN_VALUE. Drives the done flash on the timers. */
    private long finishedAt = Long.MIN_VALUE;
    /** When the start button was last pressed, or Long.MIN_VALUE. */
    private long pressTime = Long.MIN_VALUE;
    /** The press as seen on the client, stamped with the client's own clock. Never saved. */
    private long clientPressTime = Long.MIN_VALUE;

    /**
     * The redstone level last seen. Saved, so a reload does not read a held signal as a new edge.
     */
    private boolean lastRedstone;

    /**
     * FE in the internal buffer, from 0 to BUFFER; only energyView.receiveEnergy fills it and only
     * payPower spends it.
     */
    private int energy;
    /** Rated draw last tick. */
    private int ratedDraw;
    /** What it actually drew last tick. */
    private int measuredDraw;

    /** Energy at the last sync. Gates the heartbeat sync. */
    private int lastSyncedEnergy;
    /** Throttle on the heartbeat. */
    private int syncCooldown;
    /** Last comparator level pushed out, so we only tell neighbours when it moves. */
    private int lastComparator = -1;

    /**
     * Holds priority, lock, shed and suppression for load management; priority and lock are saved,
     * shed is not.
     */
    private final FeManagedState managed = new FeManagedState();

    // wiring, saved as parallel arrays
    private final List<BlockPos> links = new ArrayList<>();
    /**
     * Tier per linked position, keyed by BlockPos.asLong; a position with no entry here reads as
     * COPPER in tierOf.
     */
    private final Map<Long, WireTier> linkTiers = new HashMap<>();
    @Nullable
    private FeWireNetwork network;

    /**
     * Built lazily by smeltCheck() on the first lookup and reused for every lookup after that.
     */
    @Nullable
    private RecipeManager.CachedCheck<SingleRecipeInput, SmeltingRecipe> smeltCheck;

    /** Whether this fryer's frying sound is currently playing on the client. */
    private boolean soundPlaying;

    /** Client-side fan spin. */
    private float fanAngle;
    /**
     * Degrees per tick, eased toward FAN_SPEED or 0 on each client tick.
     */
    private float fanSpeed;

    /**
     * Top fan speed, in degrees per tick, while cooking.
     */
    private static final float FAN_SPEED = 24.0F;
    /**
     * Fraction of the gap to the target speed closed each tick; from rest, the first tick gives 24
     * * 0.055 = 1.32 degrees per tick.
     */
    private static final float FAN_EASE = 0.055F;

    /** Gating switches the fryer off. */
    @Override
    public void setGated(boolean gated) {
        // Gating calls setOn(false), which also cancels a running cycle; clearing the gate calls
        // setOn(true) even if the fryer was switched off by hand.
        setOn(!gated);
    }

    @Override
    public boolean isGated() {
        // Gated and off are one state, so a fryer switched off by hand also reports as gated.
        return !isOn();
    }

    // HomeAppliance, the cycle as the home dashboard reads it.

    @Override
    public HomeAppliance.Category applianceCategory() {
        return HomeAppliance.Category.KITCHEN;
    }

    @Override
    @Nullable
    public ApplianceStatus applianceStatus() {
        // The pause reason is picked in order: drawer, then PDU suppression, then power. An open
        // drawer therefore wins even when power is also short.
        if (running) {
            int ticks = readoutTicks();
            MutableComponent state = !paused ? Component.translatable("status.create_stats.home.frying", ApplianceStatus.clock(ticks))
                    : drawerOpen ? Component.translatable("status.create_stats.home.paused_drawer")
                    : managed.isSuppressed() ? Component.translatable("status.create_stats.home.paused_pdu")
                    : Component.translatable("status.create_stats.home.paused_power");
            // Whole cycle length: items still to cook plus items already cooked, at itemTicks each.
            SmeltingRecipe recipe = recipeFor(raw);
            // perItem is the recipe's result count, so dividing cooked by it turns cooked items
            // back into finished raw items; with no recipe or level it is 1.
            int perItem = recipe == null || level == null ? 1
                    : Math.max(1, recipe.getResultItem(level.registryAccess()).getCount());
            int done = cooked.getCount() / perItem;
            // Example: 5 raw loaded, result count 1, itemTicks 72, two finished: remainingItems is
            // 3, done is 2, so eta = 5 * 72 = 360 ticks.
            int eta = (remainingItems + done) * itemTicks;
            return ApplianceStatus.running(state, eta, ticks, Component.translatable("status.create_stats.home.fryer_done"));
        }
        // Switched off, shed, or rated but unpowered shows nothing.
        if (!isGated() && !isManagedShed() && (ratedDrawFePerTick() <= 0 || measuredDrawFePerTick() > 0)) {
            // Checked in order, so PDU suppression hides a finished basket and cooked food hides
            // an open drawer.
            if (managed.isSuppressed()) return ApplianceStatus.idle(Component.translatable("status.create_stats.home.held_pdu"));
            if (!cooked.isEmpty()) return ApplianceStatus.idle(Component.translatable("status.create_stats.home.done_count", cooked.getCount()));
            if (drawerOpen) return ApplianceStatus.idle(Component.translatable("status.create_stats.home.drawer_open"));
            if (!raw.isEmpty()) return ApplianceStatus.idle(Component.translatable("status.create_stats.home.loaded"));
            return ApplianceStatus.idle(Component.translatable("status.create_stats.home.empty"));
        }
        return null;
    }

    public AirFryerBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Back face, where the lead goes. Opposite the way the fryer faces. */
    public Direction backFace() {
        // Falls back to SOUTH when the state has no FACING property, so the lead face is always
        // defined.
        BlockState state = getBlockState();
        return state.hasProperty(AirFryerBlock.FACING)
                ? state.getValue(AirFryerBlock.FACING).getOpposite() : Direction.SOUTH;
    }

    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        // The top face inserts raw food through inputHandle, the bottom face extracts cooked food
        // through outputHandle, and the sides expose no item handler.
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                ModBlockEntities.AIR_FRYER.get(),
                (be, side) -> {
                    // One basket, so the split is by direction rather than by slot index.
                    if (side == Direction.UP) return be.inputHandle;
                    if (side == Direction.DOWN) return be.outputHandle;
                    return null;
                });
    }

    // ---------- recipes ----------

    private RecipeManager.CachedCheck<SingleRecipeInput, SmeltingRecipe> smeltCheck() {
        // Created on first use, not at construction.
        if (smeltCheck == null) {
            smeltCheck = RecipeManager.createCheck(RecipeType.SMELTING);
        }
        return smeltCheck;
    }

    /** The smelting recipe a stack cooks by, or null. */
    @Nullable
    private SmeltingRecipe recipeFor(ItemStack stack) {
        // Empty stacks and a missing level never match, so every caller gets null and treats that
        // as no recipe.
        if (level == null || stack.isEmpty()) return null;
        return smeltCheck().getRecipeFor(new SingleRecipeInput(stack), level)
                .map(RecipeHolder::value).orElse(null);
    }

    /** True when the basket can cook this. */
    public boolean canCook(ItemStack stack) {
        return recipeFor(stack) != null;
    }

    /** Cook time in air fryer ticks, or -1 when there is no recipe. */
    public int cookTicksFor(ItemStack stack) {
        SmeltingRecipe recipe = recipeFor(stack);
        // The -1 result is the no-recipe marker that checkStartable, readoutTicks and
        // basketSummary test for.
        return recipe == null || level == null ? -1
                : cookTicksOf(recipe, recipe.getResultItem(level.registryAccess()));
    }

    /** Cook time for a given recipe and output, the same formula, without a second recipe lookup. */
    public static int cookTicksOf(SmeltingRecipe recipe, ItemStack result) {
        float speed = isFood(result) ? FOOD_SPEED : BULK_SPEED;
        // Example: a recipe cooking time of 200 ticks gives round(200 * 0.45) = 90 ticks for food
        // and round(200 * 1.4) = 280 ticks otherwise; max keeps the result at least 1.
        return Math.max(1, Math.round(recipe.getCookingTime() * speed));
    }

    /** Food results cook at FOOD_SPEED, everything else at BULK_SPEED. */
    public static boolean isFood(ItemStack stack) {
        // Callers pass the recipe result here, so the output rather than the input decides which
        // multiplier applies.
        return stack.has(DataComponents.FOOD);
    }

    // ---------- state ----------

    public boolean isOn() { return on; }

    public boolean isDrawerOpen() { return drawerOpen; }

    public boolean isRunning() { return running; }

    /** True when a cycle is stopped because the drawer came open or the power ran out. */
    public boolean isPaused() { return running && paused; }

    /** Running and turning, the state the fan spins up for. */
    public boolean isCooking() { return running && !paused; }

    /**
     * Returns the live basket stack, not a copy, so changing it changes the basket.
     */
    public ItemStack rawStack() { return raw; }

    public ItemStack cookedStack() { return cooked; }

    /** Nothing in either side of the basket. */
    public boolean basketEmpty() { return raw.isEmpty() && cooked.isEmpty(); }

    public int storedEnergyFe() { return energy; }

    public int bufferSize() { return BUFFER; }

    /** How far the drawer has travelled, 0 shut, 1 open, interpolated for the render. */
    public float drawerSlide(float partialTick) {
        // With no level, or before the drawer has ever moved, the drawer sits fully at its current
        // end.
        if (level == null || drawerTime == Long.MIN_VALUE) return drawerOpen ? 1.0F : 0.0F;
        // Example: 3.5 ticks into the 7-tick move gives t = 0.5, which smoothstep leaves at 0.5; t
        // = 0.25 becomes 0.0625 * 2.5 = 0.15625.
        float t = Mth.clamp((level.getGameTime() - drawerTime + partialTick) / (float) DRAWER_TICKS, 0.0F, 1.0F);
        t = t * t * (3.0F - 2.0F * t); // smoothstep ease
        // Closing runs the same curve backward, from 1 down to 0.
        return drawerOpen ? t : 1.0F - t;
    }

    /**
     * True for a few ticks after the start button is pressed. The client reads its own press
     * stamp, the server the saved one.
     */
    public boolean isPressed() {
        if (level == null) return false;
        // The two sides keep separate stamps because loadAdditional stamps clientPressTime from
        // the client's own clock when a fresh press arrives.
        long since = level.isClientSide() ? clientPressTime : pressTime;
        // Example: a press at tick 100 reads as pressed through tick 103 and as released from tick
        // 104.
        return since != Long.MIN_VALUE && level.getGameTime() - since < PRESS_TICKS;
    }

    /** True for a moment after a cycle finishes, while the timers flash. */
    public boolean isFlashingDone() {
        return level != null && finishedAt != Long.MIN_VALUE
                && level.getGameTime() - finishedAt < FINISH_FLASH_TICKS;
    }

    /**
     * What the rails read. A cycle counts down, an idle fryer reads the estimate its basket would
     * take if cooked, and -1 means the mains are off and the rails show a dash.
     */
    public int readoutTicks() {
        // -1 only when switched off; every other case reads 0 or more.
        if (!on) return -1;
        if (running) {
            // A paused cycle reads the frozen pausedRemaining. A running one counts down to
            // nextItemAt, clamped at 0 so a late tick never reads negative.
            int item = paused ? pausedRemaining
                    : (int) Math.max(0L, nextItemAt - (level == null ? 0L : level.getGameTime()));
            // Example: 30 ticks left on the current item, 3 items remaining, itemTicks 90: 30 + 2
            // * 90 = 210 ticks.
            return item + Math.max(0, remainingItems - 1) * itemTicks;
        }
        // The readout holds 0 during the done flash instead of showing an estimate for what is
        // still in the basket.
        if (isFlashingDone()) return 0;
        if (raw.isEmpty()) return 0;
        int perItem = cookTicksFor(raw);
        // The idle estimate is the per-item time times the raw count, or 0 when the food has no
        // recipe.
        return perItem < 0 ? 0 : perItem * raw.getCount();
    }

    /**
     * Whether the colon lamps read lit. Blinks fast during the done flash and slowly while paused,
     * keyed to game time so every digit flashes as one.
     */
    public boolean colonLit() {
        if (level == null) return true;
        // Game time divided by 5 alternates lit and dark every 5 ticks; the paused case below uses
        // 10-tick halves.
        if (isFlashingDone()) return (level.getGameTime() / 5L & 1L) == 0;
        if (!isPaused()) return true;
        return (level.getGameTime() / 10L & 1L) == 0;
    }

    /** The switch. Throwing it off stops a cook that is running. */
    public void setOn(boolean value) {
        // A same-value call does nothing, so repeated gating calls send no extra sync.
        if (on == value) return;
        on = value;
        // Switching off clears the cycle but keeps the basket and the energy; start() sets
        // nextItemAt and itemTicks afresh next time.
        if (!on) {
            running = false;
            paused = false;
            remainingItems = 0;
        }
        sync();
    }

    /** The drawer. */
    public void setDrawerOpen(boolean value) {
        // Returns early on the same value, so drawerTime is stamped only on a real move and the
        // slide animation does not restart.
        if (drawerOpen == value) return;
        drawerOpen = value;
        // Without a level the flag still changes but no time is stamped, so drawerSlide snaps to
        // the end.
        if (level != null) drawerTime = level.getGameTime();
        sync();
    }

    /** Stamps the button press. */
    public void markPressed() {
        // With no level the press is not recorded.
        if (level != null) {
            pressTime = level.getGameTime();
            sync();
        }
    }

    // ---------- cooking ----------

    /** Whether a press would start a cycle, and if not, why. */
    public Refusal checkStartable() {
        // Checks run in order, so an off fryer reports OFF even when empty, and NO_POWER means the
        // buffer holds less than one tick of cook draw.
        if (level == null || !on) return Refusal.OFF;
        if (raw.isEmpty()) return Refusal.EMPTY;
        if (cookTicksFor(raw) < 0) return Refusal.NO_RECIPE;
        if (energy < DRAW_COOK) return Refusal.NO_POWER;
        return Refusal.NONE;
    }

    /** The one way a cycle begins. */
    public Refusal start() {
        // Every way of starting goes through these checks, which also guarantee level is set
        // before game time is read below.
        Refusal refusal = checkStartable();
        if (refusal != Refusal.NONE) return refusal;
        // Starting shuts the drawer.
        if (drawerOpen) setDrawerOpen(false);
        // The per-item time is captured now; advanceCook uses this value for every later item in
        // the cycle.
        itemTicks = cookTicksFor(raw);
        remainingItems = raw.getCount();
        // The first item is due one full item time from now.
        nextItemAt = level.getGameTime() + itemTicks;
        running = true;
        paused = false;
        // Clears any done flash left over from the previous cycle.
        finishedAt = Long.MIN_VALUE;
        sync();
        return Refusal.NONE;
    }

    /** Stops the cycle. The basket keeps what is in it. */
    public void stop() {
        if (!running) return;
        running = false;
        paused = false;
        remainingItems = 0;
        sync();
    }

    /** What load would refuse and why. */
    public Refusal checkLoad(ItemStack stack) {
        // Order sets the reason: a stack that cannot cook is NO_RECIPE before the basket is
        // checked for cooked food, a different item or room.
        if (stack.isEmpty()) return Refusal.EMPTY;
        if (!canCook(stack)) return Refusal.NO_RECIPE;
        // Cooked food has to come out before more goes in.
        if (!cooked.isEmpty()) return Refusal.BASKET_BUSY;
        // Components must match too, so two stacks of one item with different data never share the
        // basket.
        if (!raw.isEmpty() && !ItemStack.isSameItemSameComponents(raw, stack)) return Refusal.WRONG_ITEM;
        if (raw.getCount() >= BASKET_CAPACITY) return Refusal.FULL;
        return Refusal.NONE;
    }

    public boolean canAccept(ItemStack stack) {
        return checkLoad(stack) == Refusal.NONE;
    }

    /** Puts up to {@code amount} items in the basket. Returns how many it took. */
    public int load(ItemStack stack, int amount) {
        // canAccept already refuses a full basket; space then caps the take. Example: 5 raw and
        // amount 10 takes 3.
        if (!canAccept(stack)) return 0;
        int space = BASKET_CAPACITY - raw.getCount();
        int take = Math.min(amount, space);
        if (take <= 0) return 0;
        if (raw.isEmpty()) {
            // The basket gets its own copy and the passed stack is not shrunk; the return value
            // tells the caller how many were taken.
            raw = stack.copyWithCount(take);
        } else {
            raw.grow(take);
        }
        sync();
        return take;
    }

    /** Empties the basket into stacks and stops any cycle. */
    public List<ItemStack> unload() {
        // Cooked comes first in the list, then raw; the basket's own stacks are handed over as the
        // fields are emptied.
        List<ItemStack> out = new ArrayList<>(2);
        if (!cooked.isEmpty()) {
            out.add(cooked);
            cooked = ItemStack.EMPTY;
        }
        if (!raw.isEmpty()) {
            out.add(raw);
            raw = ItemStack.EMPTY;
        }
        // The cycle is cancelled and synced only when something came out.
        if (!out.isEmpty()) {
            running = false;
            paused = false;
            remainingItems = 0;
            sync();
        }
        return out;
    }

    /** The cooked side alone. */
    public List<ItemStack> unloadCooked() {
        // Leaves raw and any running cycle alone, so removing finished food does not interrupt
        // cooking.
        if (cooked.isEmpty()) return List.of();
        List<ItemStack> out = new ArrayList<>(1);
        out.add(cooked);
        cooked = ItemStack.EMPTY;
        sync();
        return out;
    }

    // ---------- redstone ----------

    /** Adopts the redstone level without treating it as an edge. */
    public void adoptRedstone(boolean powered) {
        // Takes the level as the baseline, so a signal already present is not later read as a
        // press.
        lastRedstone = powered;
        setChanged();
    }

    /** A rising redstone edge is a button press. A held signal is one press, not a stream of them. */
    public void onRedstone(boolean powered) {
        // Only a change in level counts; a falling edge just records the new level.
        if (powered == lastRedstone) return;
        lastRedstone = powered;
        setChanged();
        // A rising edge during a cycle does nothing, and a refusal from start() is discarded.
        if (powered && !running) start();
    }

    // ---------- server tick ----------

    public void serverTick() {
        if (level == null || level.isClientSide()) return;

        // The network is rebuilt when missing or dirty, then solved once, all before power is paid
        // for this tick.
        if (network == null || network.isDirty()) FeWireNetwork.buildFrom(this);
        if (network != null) network.solveOnce(level);
        // Outside PDU management nothing stays shed
        if (network == null || !network.isPduManaged(level.getGameTime())) setManagedShed(false);

        // payPower runs before advanceCook, so a pause set this tick stops the timer before the
        // deadline is checked.
        payPower();
        advanceCook();
        heartbeat();
    }

    /** Draws DRAW_COOK while cooking and DRAW_IDLE otherwise, whenever it is on and not suppressed. */
    private void payPower() {
        // forcedOff covers both the switch and PDU suppression; cooking also needs a running cycle
        // with the drawer shut.
        boolean forcedOff = !on || managed.isSuppressed();
        boolean cooking = running && !drawerOpen && !forcedOff;
        // Switched off or suppressed draws nothing at all.
        int draw = forcedOff ? 0 : (cooking ? DRAW_COOK : DRAW_IDLE);
        // ratedDraw is what the fryer asks for, read by ratedDrawFePerTick even on a tick it could
        // not pay; it tests isForcedOff where draw tests isSuppressed, so the two are worked out
        // separately.
        ratedDraw = !on || managed.isForcedOff() ? 0 : (running && !drawerOpen ? DRAW_COOK : DRAW_IDLE);

        // Example: with 50 FE stored, a cook draw of 64 goes unpaid, so measuredDraw reads 0 and
        // the cycle pauses; an idle draw of 4 would still be paid.
        if (draw != 0 && energy >= draw) {
            energy -= draw;
            measuredDraw = draw;
            // An open drawer parks the timer, so the cycle resumes where it left off once it shuts.
            setPaused(running && drawerOpen);
            setChanged();
        } else {
            // Starved mid cook holds the basket's count intact and picks up where it left off.
            measuredDraw = 0;
            // Pauses only a running cycle, so an idle fryer short of power stays unpaused;
            // switched-off and suppressed ticks also land here because draw is 0.
            setPaused(running);
        }
    }

    private void setPaused(boolean value) {
        // A same-value call or a missing level does nothing, so the conversion between deadline
        // and remaining time happens once per change.
        if (paused == value || level == null) return;
        // Example: due at 1000 and paused at 940 gives pausedRemaining 60; resumed at 2000, the
        // item is due at 2060.
        if (value) {
            // Hold the time the current item had left, so resuming does not throw it away
            pausedRemaining = (int) Mth.clamp(nextItemAt - level.getGameTime(), 0L, Integer.MAX_VALUE);
        } else {
            nextItemAt = level.getGameTime() + pausedRemaining;
        }
        paused = value;
        sync();
    }

    /** Finishes one item each time its cook time runs out. */
    private void advanceCook() {
        // At most one item finishes per tick, even if several item times have passed.
        if (!running || paused || level.getGameTime() < nextItemAt) return;

        SmeltingRecipe recipe = recipeFor(raw);
        if (recipe == null) {
            // The recipe behind this stack went away while it was in the basket, so stop and hold
            // it. The raw items are still here for you to take.
            stop();
            return;
        }

        // The result is read fresh for each item, so its kind and count come from the recipe as it
        // is now.
        ItemStack result = recipe.getResultItem(level.registryAccess());
        // Reset to the shared EMPTY stack when it reaches zero, so later isEmpty checks and loads
        // start clean.
        raw.shrink(1);
        if (raw.isEmpty()) raw = ItemStack.EMPTY;
        if (cooked.isEmpty()) {
            cooked = result.copy();
        } else if (ItemStack.isSameItemSameComponents(cooked, result)) {
            // Multi-count results add their whole count, which is why applianceStatus divides
            // cooked by the result count.
            cooked.grow(result.getCount());
        } else {
            // A result that does not stack with the cooked pile pops out above.
            Block.popResource(level, worldPosition.above(), result.copy());
        }

        remainingItems--;
        // Either count running out ends the cycle; food inserted before the first item finished
        // raises raw above remainingItems, and those extra items stay raw.
        if (remainingItems <= 0 || raw.isEmpty()) {
            running = false;
            remainingItems = 0;
            // Starts the done flash and the zero readout.
            finishedAt = level.getGameTime();
            AirFryerBlock.playDing(level, worldPosition);
        } else {
            // The next deadline counts from this tick, not from the old deadline, so a late tick
            // pushes later items back.
            nextItemAt = level.getGameTime() + itemTicks;
        }
        sync();
    }

    /** Every 20 ticks, syncs once the energy has moved by a 32nd of the buffer. */
    private void heartbeat() {
        // The counter drops every tick, so a check happens at most once per 20 ticks and a sync
        // only if energy moved enough.
        if (--syncCooldown > 0) return;
        syncCooldown = 20;
        // Example: with BUFFER 6000 the threshold is 6000 / 32 = 187.5, so a change of 188 FE or
        // more triggers a sync.
        if (Math.abs(energy - lastSyncedEnergy) * 32 >= BUFFER) {
            lastSyncedEnergy = energy;
            sync();
        }
    }

    /**
     * Every sync records the energy it carried, so the heartbeat measures drift since the last
     * sync of any kind.
     */
    private void sync() {
        setChanged();
        lastSyncedEnergy = energy;
        if (level != null && !level.isClientSide()) {
            // The block update sends the full tag to clients through getUpdatePacket; the
            // comparator is checked only on the server.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
            refreshComparator();
        }
    }

    private void refreshComparator() {
        // Example: 3 cooked gives round(3 * 15 / 8) = round(5.625) = 6, 1 cooked gives 2, counts
        // above 8 cap at 15, and any cooked food reads at least 1.
        int signal = cooked.isEmpty() ? 0
                : Math.max(1, Math.min(15, Math.round(cooked.getCount() * 15.0F / BASKET_CAPACITY)));
        // Neighbours are told only when the level changes.
        if (signal != lastComparator) {
            lastComparator = signal;
            level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
        }
    }

    // ---------- client ----------

    public void clientTick() {
        // Runs from the synced isCooking state: the fan eases toward full speed while cooking and
        // back to rest otherwise.
        float target = isCooking() ? FAN_SPEED : 0.0F;
        fanSpeed += (target - fanSpeed) * FAN_EASE;
        // Snaps a near-zero speed to 0 so the fan stops instead of creeping forever.
        if (Math.abs(fanSpeed) < 0.05F) fanSpeed = 0.0F;
        fanAngle = (fanAngle + fanSpeed) % 360.0F;
        if (isCooking()) {
            AirFryerSoundInstance.startIfNeeded(this);
        }
    }

    /** The fan angle interpolated to this frame. */
    public float fanAngle(float partialTick) {
        // Extrapolates by one tick's speed times partialTick; the sum can run slightly past 360,
        // since only the stored angle wraps.
        return fanAngle + fanSpeed * partialTick;
    }

    // ---------- sound ----------

    public boolean isSoundPlaying() {
        return soundPlaying;
    }

    /**
     * Flag held for the sound code through these accessors; it is neither saved nor synced.
     */
    public void setSoundPlaying(boolean value) {
        soundPlaying = value;
    }

    // ---------- grid ----------

    @Override
    public long nodeKey() {
        // The packed block position identifies this node to the network.
        return worldPosition.asLong();
    }

    /** An appliance has no tank, so this reads nothing and stores nothing. */
    @Override
    public int storedEnergy() {
        return 0;
    }

    @Override
    public void setStoredEnergy(int value) {
    }

    @Override
    public int bufferCapacity() {
        return 0;
    }

    @Override
    public int transferRate() {
        return 256;
    }

    @Override
    public IEnergyStorage attachedStorage() {
        // The grid fills the fryer through this receive-only view; storedEnergy and bufferCapacity
        // read zero.
        return energyView;
    }

    @Override
    public boolean isGone(Level level) {
        // A member counts as gone once removed or once it sits in a level other than the one being
        // solved.
        return isRemoved() || getLevel() != level;
    }

    /** Appliances do not show a flow graph, so discard what the solver reports. */
    @Override
    public void setLastFlow(int value) {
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

    @Override
    public void invalidateNetwork() {
        // Marks the shared network dirty before dropping it; with network null, the next
        // serverTick rebuilds it.
        if (network != null) {
            network.markDirty();
            network = null;
        }
    }

    /** The fryer's receive-only energy storage. */
    public IEnergyStorage energyHandle() {
        return energyView;
    }

    // ---------- wiring: terminal side of FeWireTerminal ----------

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
        // Links with no recorded tier, such as ones whose saved tier byte was out of range, read
        // as COPPER.
        return linkTiers.getOrDefault(pos.asLong(), WireTier.COPPER);
    }

    @Override
    public void addLink(BlockPos panel, WireTier tier) {
        // immutable() keeps a mutable position passed in from changing the stored link later.
        BlockPos pos = panel.immutable();
        links.add(pos);
        // A null tier is stored as COPPER; adding the same panel twice gives two list entries but
        // only one tier entry.
        linkTiers.put(pos.asLong(), tier == null ? WireTier.COPPER : tier);
        syncLinks();
    }

    @Override
    public void removeDeadLink(BlockPos panel) {
        // The tier entry is removed even when the link was absent; List.remove drops one
        // occurrence, and syncLinks runs only if one was found.
        linkTiers.remove(panel.asLong());
        if (links.remove(panel)) syncLinks();
    }

    @Override
    public void dropWiresAndUnlinkAll() {
        // Server only, so wire items are dropped once.
        if (level == null || level.isClientSide()) return;
        // Wires go back as items, one per link, by tier.
        Map<WireTier, Integer> byTier = new EnumMap<>(WireTier.class);
        // Iterates a copy, so the link list can change during the loop.
        for (BlockPos pos : new ArrayList<>(links)) {
            byTier.merge(tierOf(pos), 1, Integer::sum);
            // Panels forget their link to this fryer and other terminals drop it as dead; the
            // other != this check keeps a self-link from calling back into this list.
            if (level.getBlockEntity(pos) instanceof FeStudPanel panel) {
                panel.forgetLinksTo(worldPosition);
            } else if (level.getBlockEntity(pos) instanceof FeWireTerminal other && other != this) {
                other.removeDeadLink(worldPosition);
            }
        }
        links.clear();
        linkTiers.clear();
        // syncLinks also drops the network, so the next tick rebuilds it without these links.
        syncLinks();
        // Drops one stack per tier, counted by links; e.g. three copper links give one stack of
        // three.
        for (Map.Entry<WireTier, Integer> entry : byTier.entrySet()) {
            Block.popResource(level, worldPosition,
                    new ItemStack(ModItems.wireItem(entry.getKey()), entry.getValue()));
        }
    }

    private void syncLinks() {
        setChanged();
        invalidateNetwork();
        if (level != null && !level.isClientSide()) {
            // UPDATE_CLIENTS only: the new link list reaches clients without a neighbour update.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    // ---------- removal ----------

    /** Drops the basket's contents into the world. */
    public void dropContents() {
        // Drops copies and empties the fields with no sync; the cycle fields stay as they are.
        if (level == null || level.isClientSide()) return;
        for (ItemStack stack : List.of(raw, cooked)) {
            if (!stack.isEmpty()) Block.popResource(level, worldPosition, stack.copy());
        }
        raw = ItemStack.EMPTY;
        cooked = ItemStack.EMPTY;
    }

    // ---------- managed mode ----------

    @Override
    public FePriority managedPriority() {
        return managed.priority();
    }

    @Override
    public void setManagedPriority(FePriority p) {
        // Priority and lock are saved, so both mark the entity dirty.
        managed.setPriority(p);
        setChanged();
    }

    @Override
    public FeLock managedLock() {
        return managed.lock();
    }

    @Override
    public void setManagedLock(FeLock l) {
        managed.setLock(l);
        setChanged();
    }

    @Override
    public void setManagedShed(boolean value) {
        // serverTick clears shed every tick the network is not PDU-managed.
        if (managed.isShed() == value) return;
        managed.setShed(value);
        setChanged();
    }

    @Override
    public boolean isManagedShed() {
        return managed.isShed();
    }

    @Override
    public int ratedDrawFePerTick() {
        // Value from the last payPower, not recomputed on read.
        return ratedDraw;
    }

    @Override
    public int measuredDrawFePerTick() {
        return measuredDraw;
    }

    // ---------- Create goggles ----------

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        // Builds a checklist of mains, drawer and basket. Each step is green when satisfied, gold
        // with a > marker when it is what blocks start, and gray otherwise, with the next action
        // below.
        Refusal blocked = checkStartable();
        tooltip.add(pad(Component.literal("Air Fryer").withStyle(ChatFormatting.GRAY)));
        // Example mains value: 3,200 FE  (64/t).
        step(tooltip, 1, "Mains",
                on ? String.format(Locale.ROOT, "%,d FE  (%d/t)", energy, ratedDraw) : "switched off",
                on && energy >= DRAW_COOK, blocked == Refusal.OFF || blocked == Refusal.NO_POWER);
        step(tooltip, 2, "Drawer", drawerOpen ? "open" : "shut", !drawerOpen, false);
        step(tooltip, 3, "Basket", basketSummary(), !raw.isEmpty(),
                blocked == Refusal.EMPTY || blocked == Refusal.NO_RECIPE);
        tooltip.add(pad(Component.literal(nextAction(blocked)).withStyle(actionColour(blocked))));
        return true;
    }

    private String basketSummary() {
        // Example: 4 raw items at 90 ticks each show (00:18), followed by the cooked count and "
        // done".
        if (basketEmpty()) return "empty";
        StringBuilder sb = new StringBuilder();
        if (!raw.isEmpty()) {
            sb.append(raw.getCount()).append(" x ").append(raw.getHoverName().getString());
            int per = cookTicksFor(raw);
            if (per > 0) sb.append("  (").append(clock(per * raw.getCount())).append(')');
        }
        if (!cooked.isEmpty()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(cooked.getCount()).append(" x ").append(cooked.getHoverName().getString()).append(" done");
        }
        return sb.toString();
    }

    private String nextAction(Refusal blocked) {
        // Running states come before refusals, so a paused cycle shows why it is paused instead of
        // the start check.
        if (running) {
            String time = clock(readoutTicks());
            return !paused
                    ? "Cooking, " + time + " to go"
                    : drawerOpen ? "Paused at " + time + " -- shut the drawer" : "Paused at " + time + " -- not enough power";
        }
        // The done flash outranks the refusal, so for FINISH_FLASH_TICKS the tooltip says Done.
        if (isFlashingDone()) return "Done. Open the drawer.";
        return switch (blocked) {
            case OFF -> "Flip the switch on the top panel";
            // EMPTY with cooked food still inside means the basket only needs emptying.
            case EMPTY -> cooked.isEmpty() ? "Open the drawer and put food in the basket" : "Take the cooked food out";
            case NO_RECIPE -> "Nothing in the basket can be cooked";
            case NO_POWER -> "Wire the back terminal and let it charge";
            default -> "Ready. Press start.";
        };
    }

    private ChatFormatting actionColour(Refusal blocked) {
        // Aqua while cooking, gold when paused or blocked, green when ready.
        if (running) return paused ? ChatFormatting.GOLD : ChatFormatting.AQUA;
        return blocked == Refusal.NONE ? ChatFormatting.GREEN : ChatFormatting.GOLD;
    }

    /** mm:ss from game ticks. Two digits a side, so minutes cap at 99. */
    public static String clock(int ticks) {
        // Example: 1830 ticks is 91 s, read as 01:31; negatives read 00:00, and 100 minutes or
        // more read 99 with the real seconds.
        int total = Math.max(0, ticks) / 20;
        int minutes = Math.min(99, total / 60);
        int seconds = total % 60;
        return String.format(Locale.ROOT, "%02d:%02d", minutes, seconds);
    }

    private static void step(List<Component> tip, int n, String label, String value,
                             boolean ok, boolean warn) {
        // warn wins over ok, so a satisfied step can still be flagged gold.
        ChatFormatting colour = warn ? ChatFormatting.GOLD : ok ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY;
        tip.add(pad(Component.literal(String.format(Locale.ROOT, "%s %d  %s: %s",
                warn ? ">" : " ", n, label, value)).withStyle(colour)));
    }

    private static Component pad(Component c) {
        // Indents every goggle line by four spaces.
        return Component.literal("    ").append(c);
    }

    // ---------- persistence ----------

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.saveAdditional(tag, reg);

        // Everything the client renders is written here too, because getUpdateTag reuses this
        // method; clientPressTime and the network are never written.
        tag.putBoolean("On", on);
        tag.putBoolean("DrawerOpen", drawerOpen);
        tag.putLong("DrawerTime", drawerTime);
        tag.putBoolean("Running", running);
        tag.putBoolean("Paused", paused);
        tag.putLong("NextItemAt", nextItemAt);
        tag.putInt("PausedRemaining", pausedRemaining);
        tag.putInt("ItemTicks", itemTicks);
        tag.putInt("RemainingItems", remainingItems);
        tag.putLong("FinishedAt", finishedAt);
        tag.putLong("PressTime", pressTime);
        tag.putBoolean("LastRedstone", lastRedstone);
        tag.putInt("Energy", energy);
        // Priority and lock are stored as ordinals and read back through managed.load.
        tag.putInt("Priority", managed.priorityOrdinal());
        tag.putInt("Lock", managed.lockOrdinal());
        // Empty stacks are left out of the tag; loadAdditional reads a missing key as EMPTY.
        if (!raw.isEmpty()) tag.put("Raw", raw.save(reg));
        if (!cooked.isEmpty()) tag.put("Cooked", cooked.save(reg));

        // Written as two parallel arrays of one length: positions packed as longs and tiers as
        // enum ordinals in single bytes.
        long[] positions = new long[links.size()];
        byte[] gauges = new byte[links.size()];
        for (int i = 0; i < links.size(); i++) {
            positions[i] = links.get(i).asLong();
            gauges[i] = (byte) tierOf(links.get(i)).ordinal();
        }
        tag.putLongArray("Links", positions);
        tag.putByteArray("LinkTiers", gauges);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.loadAdditional(tag, reg);

        // Missing boolean and int keys read as false and 0; the long fields test contains so their
        // unset sentinels survive.
        on = tag.getBoolean("On");
        drawerOpen = tag.getBoolean("DrawerOpen");
        drawerTime = tag.contains("DrawerTime") ? tag.getLong("DrawerTime") : Long.MIN_VALUE;
        running = tag.getBoolean("Running");
        paused = tag.getBoolean("Paused");
        nextItemAt = tag.contains("NextItemAt") ? tag.getLong("NextItemAt") : -1;
        pausedRemaining = tag.getInt("PausedRemaining");
        // Clamped to at least 1, so a tag with no ItemTicks never yields a zero item time.
        itemTicks = Math.max(1, tag.getInt("ItemTicks"));
        remainingItems = tag.getInt("RemainingItems");
        finishedAt = tag.contains("FinishedAt") ? tag.getLong("FinishedAt") : Long.MIN_VALUE;
        // Only a fresh press shades the button on the client; a tag that arrives with its chunk
        // carries an old stamp and is ignored.
        long oldPressTime = pressTime;
        pressTime = tag.contains("PressTime") ? tag.getLong("PressTime") : Long.MIN_VALUE;
        // Example: a press stamped 5000 arriving at client time 5010 sets clientPressTime to 5010,
        // and the button shows pressed for PRESS_TICKS from there.
        if (level != null && level.isClientSide() && pressTime != oldPressTime
                && pressTime != Long.MIN_VALUE
                && Math.abs(level.getGameTime() - pressTime) <= 24L) {
            clientPressTime = level.getGameTime();
        }
        lastRedstone = tag.getBoolean("LastRedstone");
        energy = tag.getInt("Energy");
        managed.load(tag.getInt("Priority"), tag.getInt("Lock"));
        raw = tag.contains("Raw") ? ItemStack.parseOptional(reg, tag.getCompound("Raw")) : ItemStack.EMPTY;
        cooked = tag.contains("Cooked") ? ItemStack.parseOptional(reg, tag.getCompound("Cooked")) : ItemStack.EMPTY;

        // Cleared first because update tags also load into an existing entity.
        links.clear();
        linkTiers.clear();
        long[] positions = tag.getLongArray("Links");
        byte[] gauges = tag.getByteArray("LinkTiers");
        WireTier[] tiers = WireTier.values();
        for (int i = 0; i < positions.length; i++) {
            BlockPos pos = BlockPos.of(positions[i]);
            links.add(pos);
            // A missing or out-of-range tier byte leaves no tier entry for the link, so tierOf
            // reads COPPER.
            if (i < gauges.length && gauges[i] >= 0 && gauges[i] < tiers.length) {
                linkTiers.put(pos.asLong(), tiers[gauges[i]]);
            }
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider reg) {
        CompoundTag tag = new CompoundTag();
        // The update tag is the full save, so clients get the basket, energy, links and cycle
        // timing.
        saveAdditional(tag, reg);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider reg) {
        // Client updates run loadAdditional directly, which is where the client takes its press
        // stamp.
        loadAdditional(tag, reg);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries getUpdateTag and goes out on each sendBlockUpdated.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // Also marks the shared network dirty, so it rebuilds without this node.
        invalidateNetwork();
    }

    // ---------- energy view ----------

    /** Receive-only view of the buffer, filled by the grid. */
    private final IEnergyStorage energyView = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            // Accepts up to the free space; e.g. 5990 stored and 64 offered takes 10. A simulated
            // call reports the amount without changing energy.
            int take = Math.min(maxReceive, BUFFER - energy);
            if (take <= 0) return 0;
            if (!simulate) {
                energy += take;
                setChanged();
            }
            return take;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            // Never gives energy back, matching canExtract.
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

    // ---------- item handlers ----------

    private final IItemHandler inputHandle = new BasketHandler(true);
    /**
     * These are the two handlers registerCapabilities hands out, each bound to this fryer's basket
     * fields.
     */
    private final IItemHandler outputHandle = new BasketHandler(false);

    /** Why {@link #start()} or {@link #load(ItemStack, int)} refused. */
    public enum Refusal {
        /**
         * BASKET_BUSY, WRONG_ITEM and FULL come only from checkLoad; OFF and NO_POWER only from
         * checkStartable; EMPTY and NO_RECIPE from both.
         */
        NONE, OFF, EMPTY, NO_RECIPE, NO_POWER, BASKET_BUSY, WRONG_ITEM, FULL
    }

    /**
     * One-slot view of the basket. The input side shows the raw food and accepts what
     * {@link #canAccept(ItemStack)} allows; the output side shows the cooked food and only extracts.
     */
    private final class BasketHandler implements IItemHandler {
        /**
         * True for the top-face raw side, false for the bottom-face cooked side.
         */
        private final boolean input;

        private BasketHandler(boolean input) {
            this.input = input;
        }

        @Override
        public int getSlots() {
            return 1;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            // Returns the live basket stack; under the IItemHandler contract callers do not modify
            // it.
            return input ? raw : cooked;
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // The slot is ignored because there is only one; going through canAccept makes
            // automation obey the same rules as load(), including refusing while cooked food
            // waits.
            if (!input || stack.isEmpty() || !isValid(0, stack)) return stack;
            int space = BASKET_CAPACITY - raw.getCount();
            int take = Math.min(space, stack.getCount());
            if (take <= 0) return stack;
            if (!simulate) {
                if (raw.isEmpty()) {
                    raw = stack.copyWithCount(take);
                } else {
                    raw.grow(take);
                }
                sync();
            }
            // The leftover is a new stack; e.g. 5 raw and 10 offered takes 3 and hands back 7.
            return stack.getCount() - take <= 0 ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - take);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // The output side only extracts, and only cooked food.
            if (input || cooked.isEmpty() || amount <= 0) return ItemStack.EMPTY;
            int take = Math.min(amount, cooked.getCount());
            // out is copied before the basket shrinks, so the returned stack stays valid
            // afterwards.
            ItemStack out = cooked.copyWithCount(take);
            if (!simulate) {
                cooked.shrink(take);
                if (cooked.isEmpty()) cooked = ItemStack.EMPTY;
                sync();
            }
            return out;
        }

        @Override
        public int getSlotLimit(int slot) {
            // Both sides report the basket size as their limit.
            return BASKET_CAPACITY;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // The output side never accepts anything.
            return input && isValid(0, stack);
        }

        private boolean isValid(int slot, ItemStack stack) {
            // The slot is ignored; the whole basket is one slot.
            return canAccept(stack);
        }
    }
}
