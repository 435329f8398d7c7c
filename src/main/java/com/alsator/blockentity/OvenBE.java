/*
 * Runs an electric oven that bakes one item at a time from a recipe, draws power from an internal
 * FE buffer, and drives its own heat model, animations, comparator output and tooltips. Each
 * server tick, serverTick refreshes the wire network, then payPower spends buffered energy on
 * standby and the heating element and steps the thermal model. After that, advanceBake moves the
 * bake clock only when checkRun finds nothing blocking it, and heartbeat sends throttled client
 * updates. Loading, unloading, hoppers, redstone, the PDU and panels all change the same slot
 * array and flags, then call sync, which saves the block, pushes an update and refreshes the
 * comparator. The full save tag doubles as the client update, so the client rebuilds every field
 * through loadAdditional.
 */
package com.alsator.blockentity;

import com.alsator.baking.OvenThermal;
import com.alsator.block.OvenBlock;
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
import com.alsator.recipe.BakingRecipe;
import com.alsator.recipe.BakingRecipeInput;
import com.alsator.registry.ModBlockEntities;
import com.alsator.registry.ModItems;
import com.alsator.registry.ModRecipes;
import com.alsator.util.CopyableSettings;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An electric oven. Holds one bakeable item on the rack, with a door, a
 * temperature dial, a start button and a lamp, and offers the same rack to
 * hoppers: a bakeable item in through the top, the finished bake and the
 * emptied tin out through the bottom.
 *
 * <p>The bake clock comes from the recipe's bake time and the setting, and only
 * advances while the cavity is at the setpoint. The cavity temperature rises on
 * element power and falls on its own, faster with the door open.
 *
 * <p>Power comes from an internal FE buffer fed by the wire network or any
 * attached energy source.
 */
public class OvenBE extends BlockEntity implements FeGridMember, FeManagedLoad, FeWireTerminal, Adjustable,
        Gateable, HomeAppliance, IHaveGoggleInformation, CopyableSettings {

    /**
     * Slot 0 holds the unbaked load, slot 1 the finished bake and slot 2 the emptied tin.
     * finishBake clears slot 0 and fills the other two, and a new load is refused while slot 0 is
     * occupied.
     */
    public static final int SLOT_TIN_IN = 0;
    public static final int SLOT_CAKE = 1;
    public static final int SLOT_TIN_OUT = 2;
    public static final int SLOTS = 3;

    /** Standby draw while the oven is not held. */
    public static final int DRAW_IDLE = 4;
    /** The lamp draws this much more while it is on. */
    public static final int DRAW_LAMP = 2;

    /** Size of the intake energy buffer. */
    public static final int BUFFER = 6000;

    /** Door swing length, in ticks. */
    private static final int DOOR_TICKS = 7;
    /**
     * PRESS_TICKS is how long pressedButton keeps reporting a press, and KNOB_TICKS is the length
     * of the dial's eased swing in knobPosition.
     */
    private static final int PRESS_TICKS = 4;
    private static final int KNOB_TICKS = 5;

    public static final float BROWNING_POINT = 0.55F;

    /**
     * Entries are never null; an empty slot holds ItemStack.EMPTY, and each non-empty slot is
     * saved under "Slot" plus its index.
     */
    private final ItemStack[] slots = { ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY };

    /**
     * Index into OvenThermal's settings, kept within 0 to settings()-1 by the wrap in cycleSetting
     * and the clamps in setMode and loadAdditional.
     */
    private int setting = 1;
    /** Where the dial came from, and when it turned, for the knob animation. */
    private int knobFrom = 1;
    /**
     * Long.MIN_VALUE means the dial has never turned, so knobPosition returns the setting with no
     * swing.
     */
    private long knobTime = Long.MIN_VALUE;

    /**
     * Toggled by toggleStart and by a rising redstone edge; checkRun reports OFF while it is
     * false.
     */
    private boolean started;
    private boolean doorOpen;
    /**
     * Game time of the last door change, with the same Long.MIN_VALUE sentinel, read by doorSwing.
     */
    private long doorTime = Long.MIN_VALUE;
    private boolean lampOn;

    /**
     * Ticks of bake completed at temperature; reset to 0 on load, raw unload and finish, and
     * rescaled when the dial changes.
     */
    private int progress;
    /** Total bake ticks, re-derived from the load's recipe whenever the load or
     *  the dial changes. */
    private int bake;

    /**
     * Holds the cavity heat, stepped once per server tick from payPower and saved as "Heat".
     */
    private final OvenThermal thermal = new OvenThermal();

    /** The button that was last pressed and when, replicated on the
     *  block-entity update for the press animation. */
    private int pressed = -1;
    /**
     * pressTime is the server's stamp and is replicated. clientPressTime is the client's own clock
     * reading taken when a new press arrives, so the animation runs on local time.
     */
    private long pressTime = Long.MIN_VALUE;
    private long clientPressTime = Long.MIN_VALUE;

    /**
     * lastRedstone enables edge detection in onRedstone. energy is the intake buffer in FE, 0 to
     * BUFFER. fedAt is the game time of the last real transfer into it.
     */
    private boolean lastRedstone;
    private boolean gated;
    private int energy;
    private long fedAt = Long.MIN_VALUE;
    /**
     * ratedDraw and measuredDraw are set each tick by payPower. lastComparator starts at -1, so
     * the first refreshComparator always notifies neighbours.
     */
    private int ratedDraw;
    private int measuredDraw;
    private int lastComparator = -1;
    /**
     * The client* flags are read from the update tag on the client. The synced* flags are the
     * server's last broadcast values, compared in heartbeat to spot changes.
     */
    private boolean clientWired;
    private boolean clientSupply;
    private boolean syncedWired;
    private boolean syncedSupply;

    /**
     * PDU priority, lock and shed flag. Its isSuppressed result is the first thing checkRun
     * checks.
     */
    private final FeManagedState managed = new FeManagedState();

    /**
     * Wire links to other terminals, with each tier keyed by the packed position; a link missing
     * from linkTiers reads as COPPER through tierOf.
     */
    private final List<BlockPos> links = new ArrayList<>();
    private final Map<Long, WireTier> linkTiers = new HashMap<>();
    private @Nullable FeWireNetwork network;

    /**
     * A receive-only FE view of the buffer. It is handed to the network as attachedStorage and to
     * neighbours through energyHandle, and extraction always yields 0.
     */
    private final IEnergyStorage energyView = new IEnergyStorage() {
        @Override public int receiveEnergy(int maxReceive, boolean simulate) {
            // Accepts up to the free space. For example, with 5800 stored, an offer of 512 accepts
            // 200; a full buffer returns 0 and does not stamp fedAt.
            int accepted = Math.min(maxReceive, BUFFER - energy);
            if (accepted <= 0) return 0;
            if (!simulate) {
                energy += accepted;
                // The stamp is taken only on the server and only for a real transfer, and isFed
                // reads it to count a recently fed oven as wired.
                if (level != null && !level.isClientSide()) fedAt = level.getGameTime();
                setChanged();
            }
            return accepted;
        }
        @Override public int extractEnergy(int maxExtract, boolean simulate) { return 0; }
        @Override public int getEnergyStored() { return energy; }
        @Override public int getMaxEnergyStored() { return BUFFER; }
        @Override public boolean canExtract() { return false; }
        @Override public boolean canReceive() { return true; }
    };

    /**
     * Two views of the same slots: the input one answers the top face and the output one answers
     * the bottom face, as set in registerCapabilities.
     */
    private final IItemHandler inputHandle = new SlotHandler(true);
    private final IItemHandler outputHandle = new SlotHandler(false);

    public OvenBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Falls back to NORTH when the state has no FACING property, so the face helpers never fail.
     */
    private Direction facing() {
        BlockState state = getBlockState();
        return state.hasProperty(OvenBlock.FACING) ? state.getValue(OvenBlock.FACING) : Direction.NORTH;
    }

    public Direction backFace() { return facing().getOpposite(); }
    public Direction frontFace() { return facing(); }

    // ------------------------------------------------------------------
    //  State the screen reads
    // ------------------------------------------------------------------

    public boolean isStarted() { return started; }
    public boolean isDoorOpen() { return doorOpen; }
    public boolean isLampOn() { return lampOn; }
    public int setting() { return setting; }
    public int setpoint() { return OvenThermal.setpoint(setting); }

    /** The dial's temperature: the number the player asked for. */
    public int setpointCelsius() { return OvenThermal.setpointCelsius(setting); }

    /** The thermometer: where the cavity really is. */
    public int celsius() { return thermal.celsius(); }

    /**
     * Clamping means an out-of-range index reads an edge slot: -1 gives slot 0 and 5 gives slot 2.
     */
    public ItemStack slot(int index) {
        return slots[Mth.clamp(index, 0, SLOTS - 1)];
    }

    public ItemStack loaded() { return slots[SLOT_TIN_IN]; }

    /** Lit when the lamp is on or the element is heating. */
    public boolean isCavityLit() { return lampOn || isHeating(); }

    /** Drawing more than standby while started means the element is on. */
    public boolean isHeating() { return measuredDraw > standbyDraw() && started; }

    /**
     * Standby is 4 FE per tick, or 6 with the lamp on. isHeating and checkRun compare against this
     * figure.
     */
    private int standbyDraw() { return DRAW_IDLE + (lampOn ? DRAW_LAMP : 0); }

    /** 0 to 1 through the bake. */
    public float bakeFraction() {
        // A bake of 0 means no clock is known yet; returning 0 avoids dividing by zero.
        if (bake <= 0) return 0F;
        // For example, 150 of 300 ticks gives 0.5. The clamp caps the value at 1 if a rounded
        // remap leaves progress past bake.
        return Mth.clamp(progress / (float) bake, 0F, 1F);
    }

    /** Ticks left at the current setting, or -1 with nothing loaded. */
    public int remainingTicks() {
        // Also returns -1 when the bake length is unknown, which applianceStatus and bakeSummary
        // treat as nothing loaded.
        if (bake <= 0 || slots[SLOT_TIN_IN].isEmpty()) return -1;
        return Math.max(0, bake - progress);
    }

    /** Ticks until the cavity reaches the setpoint. */
    public int preheatTicks() {
        // Asks OvenThermal for the ticks from the current heat to the setpoint and floors the
        // result at 0.
        return Math.max(0, OvenThermal.preheatTicks(thermal.heat(), setpoint()));
    }

    // ------------------------------------------------------------------
    //  What it will bake
    // ------------------------------------------------------------------

    /** The baking recipe for an item, if this oven will bake it at all. */
    public Optional<BakingRecipe> recipeFor(ItemStack tin) {
        // With no level yet, or an empty stack, there is no recipe. Otherwise the level's recipe
        // manager is asked for the first baking recipe matching the wrapped stack.
        if (level == null || tin.isEmpty()) return Optional.empty();
        return level.getRecipeManager()
                .getRecipeFor(ModRecipes.BAKING_TYPE.get(), new BakingRecipeInput(tin), level)
                .map(RecipeHolder::value);
    }

    /** Whether a baking recipe matches the item. */
    public boolean bakeable(ItemStack tin) {
        return recipeFor(tin).isPresent();
    }

    /** The dial: one click, and a loaded bake keeps its fraction done under the
     *  new clock. */
    public int cycleSetting() {
        // Records the old position and a time stamp before changing the setting, so knobPosition
        // can animate from where the dial was.
        knobFrom = setting;
        // Wraps round the ring; with four settings, for example, setting 3 becomes 0.
        setting = (setting + 1) % OvenThermal.settings();
        knobTime = level == null ? 0 : level.getGameTime();
        // A loaded bake keeps its fraction: halfway through, with a new bake of 400 ticks,
        // progress becomes round(0.5 × 400) = 200.
        if (bake > 0 && !slots[SLOT_TIN_IN].isEmpty()) {
            float done = bakeFraction();
            bake = bakeTicksFor(slots[SLOT_TIN_IN]);
            progress = Math.round(done * bake);
        }
        // sync marks the block changed, pushes the new state to clients and refreshes the
        // comparator.
        sync();
        return setting;
    }

    /**
     * Starting needs nothing loaded; a started oven with an empty rack preheats and reports EMPTY.
     */
    public boolean toggleStart() {
        started = !started;
        sync();
        return started;
    }

    public boolean toggleLamp() {
        lampOn = !lampOn;
        sync();
        return lampOn;
    }

    public void setDoorOpen(boolean open) {
        // Returns early when nothing changes, so a repeated call does not restamp doorTime and
        // restart the swing.
        if (doorOpen == open) return;
        doorOpen = open;
        doorTime = level == null ? 0 : level.getGameTime();
        // refreshState copies doorOpen into the block's OPEN property on the server.
        refreshState();
        sync();
    }

    /** Records a button press by index, replicated for the press animation. */
    public void markPressed(int button) {
        // The index stays set after the press; pressedButton drops it by time rather than by
        // clearing it.
        pressed = button;
        pressTime = level == null ? 0 : level.getGameTime();
        sync();
    }

    /**
     * The button drawn as pressed in, or -1 when none is. A press shows for
     * {@link #PRESS_TICKS} ticks.
     */
    public int pressedButton() {
        if (level == null || pressed < 0) return -1;
        // The client compares against its own stamp from loadAdditional, because the server stamp
        // may arrive late.
        long time = level.isClientSide() ? clientPressTime : pressTime;
        if (time == Long.MIN_VALUE) return -1;
        // For example, pressed at 100: ticks 100 to 103 report the button and 104 onwards report
        // -1.
        return level.getGameTime() - time < PRESS_TICKS ? pressed : -1;
    }

    // ------------------------------------------------------------------
    //  Loading and unloading
    // ------------------------------------------------------------------

    /** Why an item would not load, read by both the screen and the
     *  interaction. */
    public Refusal checkLoad(ItemStack tin) {
        // The first failing check wins, in this order: door, rack occupied, no matching recipe. A
        // shut door is refused before the item is even looked at.
        if (!doorOpen) return Refusal.DOOR_OPEN;
        if (!slots[SLOT_TIN_IN].isEmpty()) return Refusal.FULL;
        if (!bakeable(tin)) return Refusal.WRONG_ITEM;
        return Refusal.NONE;
    }

    /**
     * Load one bakeable item. The door must be open and the rack empty.
     * Returns what was taken (0 or 1).
     */
    public int load(ItemStack tin) {
        // Only one item is copied in, so the caller's stack is left as is and the caller shrinks
        // it by the returned count.
        if (checkLoad(tin) != Refusal.NONE) return 0;
        slots[SLOT_TIN_IN] = tin.copyWithCount(1);
        progress = 0;
        // The bake length comes from the matched recipe and the current setting, so the clock is
        // known before the first tick.
        bake = bakeTicksFor(slots[SLOT_TIN_IN]);
        sync();
        refreshComparator();
        return 1;
    }

    /** Takes out the finished bake and the emptied tin, cake first. */
    public List<ItemStack> unloadFinished() {
        // Cake first, then tin, matching the order of the loop below.
        List<ItemStack> out = new ArrayList<>(2);
        for (int slot : new int[] { SLOT_CAKE, SLOT_TIN_OUT }) {
            if (!slots[slot].isEmpty()) {
                // The stored stacks themselves are handed out and their slots then set to EMPTY,
                // so nothing is shared with the slot array.
                out.add(slots[slot]);
                slots[slot] = ItemStack.EMPTY;
            }
        }
        // Only syncs when something was actually taken.
        if (!out.isEmpty()) {
            sync();
            refreshComparator();
        }
        return out;
    }

    /** Take the unbaked item back off the rack, resetting the bake. */
    public ItemStack unloadRaw() {
        // Clearing progress and bake means a reloaded item starts its bake from zero.
        ItemStack tin = slots[SLOT_TIN_IN];
        if (tin.isEmpty()) return ItemStack.EMPTY;
        slots[SLOT_TIN_IN] = ItemStack.EMPTY;
        progress = 0;
        bake = 0;
        sync();
        refreshComparator();
        return tin;
    }

    public boolean hasFinished() {
        return !slots[SLOT_CAKE].isEmpty() || !slots[SLOT_TIN_OUT].isEmpty();
    }

    /**
     * Runs on the server only. Each stack is dropped as a copy and its slot cleared, so the
     * contents cannot be dropped twice.
     */
    public void dropContents() {
        if (level == null || level.isClientSide()) return;
        for (int slot = 0; slot < SLOTS; slot++) {
            if (!slots[slot].isEmpty()) {
                Block.popResource(level, worldPosition, slots[slot].copy());
                slots[slot] = ItemStack.EMPTY;
            }
        }
    }

    /**
     * Returns 0 when no recipe matches; the callers treat 0 as an unknown bake length.
     */
    private int bakeTicksFor(ItemStack tin) {
        return recipeFor(tin).map(recipe -> OvenThermal.bakeTicks(recipe.bakeTime(), setting)).orElse(0);
    }

    // ------------------------------------------------------------------
    //  Ticking
    // ------------------------------------------------------------------

    public void serverTick() {
        // Order matters: the network is settled first, power is paid before the bake advances so
        // checkRun sees this tick's energy and heat, and heartbeat runs last so its broadcast
        // carries the final state.
        if (level == null || level.isClientSide()) return;
        // Rebuilds when there is no network or it was marked dirty. The field is checked again
        // afterwards rather than assumed to be set.
        if (network == null || network.isDirty()) FeWireNetwork.buildFrom(this);
        if (network != null) network.solveOnce(level);
        // Without a PDU managing the network this tick, the shed flag is cleared.
        if (network == null || !network.isPduManaged(level.getGameTime())) setManagedShed(false);
        payPower();
        advanceBake();
        heartbeat();
    }

    /**
     * Draws standby plus element power from the buffer. A shed or gated oven
     * draws nothing.
     */
    private void payPower() {
        // Only a shed or gated oven draws nothing. An oven short of power still takes what standby
        // it can.
        Refusal why = checkRun();
        boolean starved = why == Refusal.SHED || why == Refusal.GATED;
        int standby = starved ? 0 : standbyDraw();
        int want = standby;
        // The element draw, taken from the thermal model for the current setpoint, is added only
        // while started.
        if (!starved && started) want += thermal.elementDraw(setpoint());
        ratedDraw = want;

        // For example, with energy 10 and a want of 4 standby plus 50 for the element, 10 is taken
        // and 6 reaches the element. With energy 3, all 3 are taken and the element gets max(0, 3
        // - 4) = 0.
        int taken = Math.min(energy, want);
        if (taken > 0) {
            energy -= taken;
            setChanged();
        }
        measuredDraw = taken;
        // Only draw beyond standby heats the cavity; an open door loses heat
        // faster.
        thermal.step(Math.max(0, taken - standby), doorOpen ? 6 : 1);
        // Run after measuredDraw is set, because the LIT property depends on isHeating.
        refreshState();
    }

    /** Why it is not advancing this tick, or {@link Refusal#NONE} when it bakes. */
    public Refusal checkRun() {
        // The first match is returned, so a shed oven with its door open reports SHED, and COLD
        // appears only when everything else is fine.
        if (managed.isSuppressed()) return Refusal.SHED;
        if (gated) return Refusal.GATED;
        if (!started) return Refusal.OFF;
        // With the lamp on and 5 FE stored, standby is 6, so this reports NO_POWER.
        if (energy < standbyDraw()) return Refusal.NO_POWER;
        if (doorOpen) return Refusal.DOOR_OPEN;
        if (slots[SLOT_TIN_IN].isEmpty()) return Refusal.EMPTY;
        // Uncollected output blocks the next bake, even with a new load on the rack.
        if (hasFinished()) return Refusal.FULL;
        // The bake clock freezes below the setpoint.
        if (!thermal.atTemperature(setpoint())) return Refusal.COLD;
        return Refusal.NONE;
    }

    private void advanceBake() {
        // Advances only when checkRun returns NONE, so the clock freezes for any reason, including
        // heat below the setpoint.
        if (checkRun() != Refusal.NONE) return;
        // The bake can be 0 after loading an old save or a failed lookup; if the recipe still
        // gives nothing, the tick is skipped.
        if (bake <= 0) {
            // Derive the bake time if it is not known yet.
            bake = bakeTicksFor(slots[SLOT_TIN_IN]);
            if (bake <= 0) return;
        }
        progress++;
        if (progress < bake) {
            // Sync progress to clients about sixteen times per bake.
            if (progress % Math.max(1, bake / 16) == 0) sync();
            return;
        }
        // Finishes on the tick progress reaches bake, so a bake of N ticks takes N advancing
        // ticks.
        finishBake();
    }

    private void finishBake() {
        Optional<BakingRecipe> recipe = recipeFor(slots[SLOT_TIN_IN]);
        // Without a recipe nothing changes, and on the next running tick progress exceeds bake and
        // this is tried again.
        if (recipe.isEmpty()) return;
        // The bake is a straight recipe read: the cake and the emptied tin.
        slots[SLOT_CAKE] = recipe.get().bake();
        slots[SLOT_TIN_OUT] = recipe.get().emptied();
        slots[SLOT_TIN_IN] = ItemStack.EMPTY;
        progress = 0;
        bake = 0;
        // The ding plays before the sync that shows the cake.
        if (level != null) OvenBlock.playDing(level, worldPosition);
        sync();
        refreshComparator();
    }

    // ------------------------------------------------------------------
    //  Power feeding
    // ------------------------------------------------------------------

    /** Whether there is stored or available FE for the draw to come out of. */
    public boolean hasSupply() {
        // Buffered energy counts first. The client then reads the replicated flag, and the server
        // asks the last network solve.
        if (energy > 0) return true;
        if (level != null && level.isClientSide()) return clientSupply;
        return gridHasSupply();
    }

    private boolean gridHasSupply() {
        // Reads the available figure from the network's last solve, and is false with no network.
        return network != null && network.lastResult().available() > 0;
    }

    /** Wired to a grid, or fed recently. On the client this reads the
     *  replicated flag. */
    public boolean isWired() {
        if (level != null && level.isClientSide()) return clientWired;
        return onGrid();
    }

    private boolean onGrid() {
        // On a grid means at least one wire link, a network with other members, or a feed within
        // the last 40 ticks.
        return !links.isEmpty() || (network != null && network.size() > 1) || isFed();
    }

    private boolean isFed() {
        // For example, fed at tick 1000: isFed holds through tick 1040 and is false from 1041.
        return level != null && fedAt != Long.MIN_VALUE && level.getGameTime() - fedAt <= 40;
    }

    /** A started, loaded oven held by power, a panel, the PDU or an open door. */
    public boolean isStalled() {
        // A stopped or unloaded oven is never stalled, and COLD, FULL and EMPTY are not stall
        // reasons here.
        if (!started || slots[SLOT_TIN_IN].isEmpty()) return false;
        Refusal why = checkRun();
        return why == Refusal.NO_POWER || why == Refusal.SHED || why == Refusal.GATED
                || why == Refusal.DOOR_OPEN;
    }

    private void refreshState() {
        if (level == null || level.isClientSide()) return;
        BlockState state = getBlockState();
        BlockState updated = state;
        // Builds the new state property by property and calls setBlock only if something differs,
        // avoiding block updates on unchanged ticks.
        if (state.hasProperty(OvenBlock.LIT) && state.getValue(OvenBlock.LIT) != isCavityLit()) {
            updated = updated.setValue(OvenBlock.LIT, isCavityLit());
        }
        if (state.hasProperty(OvenBlock.OPEN) && state.getValue(OvenBlock.OPEN) != doorOpen) {
            updated = updated.setValue(OvenBlock.OPEN, doorOpen);
        }
        // UPDATE_ALL notifies neighbours and sends the new state to clients.
        if (updated != state) level.setBlock(worldPosition, updated, Block.UPDATE_ALL);
    }

    private void heartbeat() {
        // Runs on game ticks that are multiples of 10.
        if (level == null || level.getGameTime() % 10 != 0) return;
        // Demand counts leftover heat (excess above zero), so a stopped oven keeps updating
        // clients while it cools.
        boolean demand = started || thermal.excess() > 0 || measuredDraw > 0;
        boolean wired = onGrid();
        boolean supply = gridHasSupply();
        // Broadcast while active, or when the wiring or supply facts change.
        if (demand || wired != syncedWired || supply != syncedSupply) {
            syncedWired = wired;
            syncedSupply = supply;
            sync();
        }
    }

    // ------------------------------------------------------------------
    //  Animation: eased swings derived from game-time stamps
    // ------------------------------------------------------------------

    /** The door's eased swing this frame: 0 shut, 1 open. */
    public float doorSwing(float partial) {
        // Without a level, or before the door has ever moved, the swing snaps to its target.
        if (level == null) return doorOpen ? 1F : 0F;
        float target = doorOpen ? 1F : 0F;
        if (doorTime == Long.MIN_VALUE) return target;
        float t = (level.getGameTime() - doorTime) + partial;
        if (t >= DOOR_TICKS) return target;
        float e = Mth.clamp(t / DOOR_TICKS, 0F, 1F);
        // Smoothstep easing: at 3.5 of 7 ticks, e = 0.25 × (3 - 1) = 0.5.
        e = e * e * (3F - 2F * e);
        // Closing runs 1 - e, so the value eases from 1 down to 0.
        return doorOpen ? e : 1F - e;
    }

    /** The dial's swing this frame, as a (possibly fractional) position between
     *  settings, taking the short way round the ring. */
    public float knobPosition(float partial) {
        // Without a stamp, or once KNOB_TICKS have passed, the dial rests exactly on the setting.
        if (level == null || knobTime == Long.MIN_VALUE) return setting;
        float t = (level.getGameTime() - knobTime) + partial;
        if (t >= KNOB_TICKS) return setting;
        float e = Mth.clamp(t / KNOB_TICKS, 0F, 1F);
        e = e * e * (3F - 2F * e);
        int count = OvenThermal.settings();
        // With four settings, turning from 3 to 0 gives delta -3. That is below -2, so it becomes
        // +1, and the dial swings from 3 forward to 4 rather than back through 2 and 1.
        float delta = setting - knobFrom;
        if (delta > count / 2F) delta -= count;
        else if (delta < -count / 2F) delta += count;
        return knobFrom + delta * e;
    }

    /**
     * Registers item access for the oven type: top returns the input handler, bottom the output
     * handler, and every other side returns null, giving no access.
     */
    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.OVEN.get(),
                (be, side) -> {
                    if (side == Direction.UP) return be.inputHandle;
                    if (side == Direction.DOWN) return be.outputHandle;
                    return null;
                });
    }

    // ------------------------------------------------------------------
    //  The mains pool
    // ------------------------------------------------------------------

    @Override public long nodeKey() { return worldPosition.asLong(); }

    /** No grid-side buffer; the intake buffer is exposed through attachedStorage. */
    @Override public int storedEnergy() { return 0; }
    /**
     * The grid sees no buffer in this node; energy enters only through attachedStorage, so
     * stored-energy writes are ignored.
     */
    @Override public void setStoredEnergy(int fe) { }
    @Override public int bufferCapacity() { return 0; }
    /**
     * The fixed figure reported to the network as this terminal's transfer rate.
     */
    @Override public int transferRate() { return 512; }
    @Override public IEnergyStorage attachedStorage() { return energyView; }

    /**
     * A node is gone once removed or when it belongs to a different level than the one asked
     * about.
     */
    @Override public boolean isGone(Level level) { return isRemoved() || getLevel() != level; }

    /** A load records no flow. */
    @Override public void setLastFlow(int pushed) { }

    @Override public void adoptNetwork(FeWireNetwork network) { this.network = network; }

    @Override public @Nullable FeWireNetwork network() { return network; }

    /**
     * Marking the old network dirty lets the other members rebuild, and clearing the field makes
     * this oven rebuild on its next serverTick.
     */
    @Override public void invalidateNetwork() {
        if (network != null) {
            network.markDirty();
            network = null;
        }
    }

    public IEnergyStorage energyHandle() { return energyView; }

    // ------------------------------------------------------------------
    //  Wiring
    // ------------------------------------------------------------------

    @Override public BlockPos terminalPos() { return worldPosition; }
    @Override public List<BlockPos> links() { return links; }
    @Override public WireTier tierOf(BlockPos target) {
        return linkTiers.getOrDefault(target.asLong(), WireTier.COPPER);
    }

    @Override
    public void addLink(BlockPos target, WireTier tier) {
        // An immutable copy is stored, so a mutable position passed in cannot later change the
        // link.
        BlockPos key = target.immutable();
        links.add(key);
        // A null tier is stored as COPPER.
        linkTiers.put(key.asLong(), tier == null ? WireTier.COPPER : tier);
        syncLinks();
    }

    @Override
    public void removeDeadLink(BlockPos target) {
        // The tier entry is dropped regardless, but the sync happens only when a link was actually
        // present.
        linkTiers.remove(target.asLong());
        if (links.remove(target)) syncLinks();
    }

    @Override
    public void dropWiresAndUnlinkAll() {
        // Runs on the server only, so wire drops are not duplicated on the client.
        if (level == null || level.isClientSide()) return;
        // Links are symmetric: tell each far party to forget this terminal, and
        // refund the wires by tier.
        Map<WireTier, Integer> back = new EnumMap<>(WireTier.class);
        // Iterates a copy, so calls into far parties that edit this terminal's links cannot
        // disturb the loop.
        for (BlockPos target : new ArrayList<>(links)) {
            // Counts wires per tier; for example, two copper links and one link of another tier
            // give two refund stacks.
            back.merge(tierOf(target), 1, Integer::sum);
            if (level.getBlockEntity(target) instanceof FeStudPanel panel) {
                panel.forgetLinksTo(worldPosition);
            } else if (level.getBlockEntity(target) instanceof FeWireTerminal other
                    && other != this) {
                other.removeDeadLink(worldPosition);
            }
        }
        // Cleared only after the loop, so tierOf could still read each link's tier during the
        // refund count.
        links.clear();
        linkTiers.clear();
        syncLinks();
        // One stack per tier, its count being the number of links of that tier.
        for (var entry : back.entrySet()) {
            Block.popResource(level, worldPosition,
                    new ItemStack(ModItems.wireItem(entry.getKey()), entry.getValue()));
        }
    }

    /**
     * Marks the block changed and drops the network so it is rebuilt with the new links, then
     * sends a client-only update.
     */
    private void syncLinks() {
        setChanged();
        invalidateNetwork();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    // ------------------------------------------------------------------
    //  PDU management
    // ------------------------------------------------------------------

    @Override public FePriority managedPriority() { return managed.priority(); }
    /**
     * Priority and lock changes are only marked for saving and not synced, whereas a shed change
     * also syncs because it changes the shown status.
     */
    @Override public void setManagedPriority(FePriority priority) { managed.setPriority(priority); setChanged(); }
    @Override public FeLock managedLock() { return managed.lock(); }
    @Override public void setManagedLock(FeLock lock) { managed.setLock(lock); setChanged(); }
    @Override public void setManagedShed(boolean shed) {
        // serverTick clears the shed flag every tick without a PDU; returning early here keeps
        // that from syncing every tick.
        if (managed.isShed() == shed) return;
        managed.setShed(shed);
        setChanged();
        sync();
    }
    @Override public boolean isManagedShed() { return managed.isShed(); }
    @Override public int ratedDrawFePerTick() { return ratedDraw; }
    @Override public int measuredDrawFePerTick() { return measuredDraw; }

    // ------------------------------------------------------------------
    //  Gating: redstone toggles start, a panel holds it off
    // ------------------------------------------------------------------

    /** Redstone toggles the started state like the start button, on the rising
     *  edge only. */
    public void onRedstone(boolean high) {
        // A repeated level is ignored. Only low-to-high toggles started, and high-to-low just
        // records the level.
        if (high == lastRedstone) return;
        lastRedstone = high;
        if (high) {
            started = !started;
            sync();
        }
        // Marked changed on both edges so the saved lastRedstone matches, and a reload does not
        // see a false edge.
        setChanged();
    }

    @Override
    public void setGated(boolean gated) {
        // No change means no save and no sync.
        if (this.gated == gated) return;
        this.gated = gated;
        setChanged();
        sync();
    }

    @Override
    public boolean isGated() { return gated; }

    // ------------------------------------------------------------------
    //  Appliance status and copyable settings
    // ------------------------------------------------------------------

    @Override
    public HomeAppliance.Category applianceCategory() { return HomeAppliance.Category.KITCHEN; }

    /** A running status while a bake is under way, otherwise an idle line.
     *  Null when gated, shed, or wanting power it is not getting. */
    @Override
    public @Nullable ApplianceStatus applianceStatus() {
        // A value of -1 means nothing is loaded.
        int left = remainingTicks();
        // The idle branch covers an empty rack, or a stopped oven with no progress. A stopped oven
        // partway through a bake goes on to the running branch with the OFF label.
        if (left < 0 || (!started && progress <= 0)) {
            if (isGated() || isManagedShed()) return null;
            // Drawing nothing while rated above zero means it wants power it is not getting, so no
            // status is given.
            if (ratedDrawFePerTick() > 0 && measuredDrawFePerTick() <= 0) return null;
            if (managed.isSuppressed()) {
                return ApplianceStatus.idle(
                        Component.translatable("status.create_stats.home.held_pdu"));
            }
            // A waiting cake takes precedence, and the tin message shows only when the cake slot
            // is empty.
            if (hasFinished()) {
                return ApplianceStatus.idle(slots[SLOT_CAKE].isEmpty()
                        ? Component.translatable("status.create_stats.home.oven_tin")
                        : Component.translatable("status.create_stats.home.oven_cake"));
            }
            if (!slots[SLOT_TIN_IN].isEmpty()) {
                return ApplianceStatus.idle(Component.translatable("status.create_stats.home.loaded"));
            }
            if (doorOpen) {
                return ApplianceStatus.idle(Component.translatable("status.create_stats.home.door_open"));
            }
            // A started, empty oven shows either its setpoint as ready or a preheat countdown.
            if (started) {
                return ApplianceStatus.idle(thermal.atTemperature(setpoint())
                        ? Component.translatable("status.create_stats.home.oven_hot", setpointCelsius())
                        : Component.translatable("status.create_stats.home.preheating",
                                ApplianceStatus.clock(preheatTicks())));
            }
            return ApplianceStatus.idle(Component.translatable("status.create_stats.home.idle"));
        }
        MutableComponent label;
        // Each run reason maps to a label, and NONE falls to default as the baking countdown.
        switch (checkRun()) {
            case OFF -> label = Component.translatable("status.create_stats.home.stopped",
                    ApplianceStatus.clock(left));
            case DOOR_OPEN -> label = Component.translatable("status.create_stats.home.paused_door");
            case COLD -> label = Component.translatable("status.create_stats.home.preheating",
                    ApplianceStatus.clock(preheatTicks()));
            case FULL -> label = Component.translatable("status.create_stats.home.paused_full");
            case NO_POWER -> label = Component.translatable("status.create_stats.home.paused_power");
            case SHED -> label = Component.translatable("status.create_stats.home.paused_pdu");
            case GATED -> label = Component.translatable("status.create_stats.home.paused_off");
            default -> label = Component.translatable("status.create_stats.home.baking",
                    ApplianceStatus.clock(left));
        }
        // Passes the total bake length and the ticks left, so the status can show progress.
        return ApplianceStatus.running(label, bake, left,
                Component.translatable("status.create_stats.home.oven_done"));
    }

    @Override public int getMode() { return setting; }

    @Override
    public void setMode(int mode) {
        // Out-of-range modes are clamped: -3 becomes 0, and 99 becomes the last setting.
        int clamped = Mth.clamp(mode, 0, OvenThermal.settings() - 1);
        // An unchanged mode returns early, with no knob animation and no sync.
        if (clamped == setting) return;
        knobFrom = setting;
        setting = clamped;
        knobTime = level == null ? 0 : level.getGameTime();
        // A loaded bake re-derives its clock, exactly as the manual turn does.
        if (bake > 0 && !slots[SLOT_TIN_IN].isEmpty()) {
            float done = bakeFraction();
            bake = bakeTicksFor(slots[SLOT_TIN_IN]);
            progress = Math.round(done * bake);
        }
        sync();
    }

    @Override
    public List<Component> modeLabels() {
        List<Component> labels = new ArrayList<>(OvenThermal.settings());
        // One label per setting, in index order, so list position matches the mode number.
        for (int i = 0; i < OvenThermal.settings(); i++) labels.add(labelFor(i));
        return labels;
    }

    /**
     * The key under which this oven's copied settings are stored and matched.
     */
    @Override public String settingsKey() { return "create_stats:oven"; }

    @Override
    public void writeSettings(CompoundTag tag, HolderLookup.Provider lookup) {
        tag.putInt("Setting", setting);
    }

    @Override
    public boolean applySettings(CompoundTag data, HolderLookup.Provider lookup,
                                 @Nullable Player player, boolean fresh) {
        // Returns false without a "Setting" key. With fresh set, the key is accepted but the
        // setting is not applied.
        if (!data.contains("Setting")) return false;
        if (!fresh) setMode(data.getInt("Setting"));
        return true;
    }

    @Override
    public void writeFreshDefaults(CompoundTag data) {
        // Fresh defaults record only the default PDU priority, by ordinal.
        data.putInt("Priority", FePriority.DEFAULT.ordinal());
    }

    /** Label for a setting: its setpoint in Celsius. */
    public static Component labelFor(int index) {
        // For example, a setting whose setpoint is 180 Celsius is labelled "180 C".
        return Component.literal(OvenThermal.setpointCelsius(index) + " C");
    }

    // ------------------------------------------------------------------
    //  Goggle tooltip: each stage with its state and what to do next
    // ------------------------------------------------------------------

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        // checkRun is called once, and each row is flagged as held when the current reason belongs
        // to that stage.
        Refusal why = checkRun();
        tooltip.add(pad(Component.literal("Oven").withStyle(ChatFormatting.GRAY)));
        // A held row is gold with a ">" marker, an ok row green, and any other row dark grey.
        step(tooltip, 1, "Mains", mainsSummary(), energy >= standbyDraw(),
                why == Refusal.NO_POWER || why == Refusal.SHED || why == Refusal.GATED);
        step(tooltip, 2, "Cavity", cavitySummary(), thermal.atTemperature(setpoint()),
                why == Refusal.COLD || why == Refusal.DOOR_OPEN);
        step(tooltip, 3, "Shelf", shelfSummary(), !slots[SLOT_TIN_IN].isEmpty(),
                why == Refusal.EMPTY || why == Refusal.FULL);
        // The bake row is never held; it is green only while actually baking.
        step(tooltip, 4, "Bake", bakeSummary(), why == Refusal.NONE, false);
        tooltip.add(pad(Component.literal(nextAction(why)).withStyle(actionColour(why))));
        return true;
    }

    private String mainsSummary() {
        // Unwired comes first, then an empty buffer with no supply from the grid, and otherwise
        // the buffer and draw figures.
        if (!isWired()) return "not wired";
        if (energy <= 0 && !hasSupply()) return "wired, grid is empty";
        return String.format(Locale.ROOT, "%,d/%,d FE, %d of %d/t",
                energy, BUFFER, measuredDraw, ratedDraw);
    }

    private String cavitySummary() {
        int temp = thermal.celsius();
        // This local holds the setpoint in Celsius, not the dial index held by the field of the
        // same name.
        int setting = setpointCelsius();
        // Checked in order: door open, at temperature, stopped and cooling, otherwise a preheat
        // countdown.
        if (doorOpen) return String.format(Locale.ROOT, "%d C, door open", temp);
        if (thermal.atTemperature(setpoint())) return String.format(Locale.ROOT, "%d C, ready", temp);
        if (!started) return String.format(Locale.ROOT, "%d C, cooling", temp);
        int preheat = preheatTicks();
        return String.format(Locale.ROOT, "%d of %d C, %s", temp, setting, clock(preheat));
    }

    private String shelfSummary() {
        StringBuilder sb = new StringBuilder();
        // An empty rack shows "empty", otherwise the item's display name, and finished output adds
        // what is waiting.
        if (slots[SLOT_TIN_IN].isEmpty()) sb.append("empty");
        else sb.append(slots[SLOT_TIN_IN].getHoverName().getString());
        if (hasFinished()) sb.append(slots[SLOT_CAKE].isEmpty() ? ", tin to take" : ", cake to take");
        return sb.toString();
    }

    private String bakeSummary() {
        int left = remainingTicks();
        // With nothing loaded only the setting is shown; otherwise the percentage, setpoint and
        // time left.
        if (left < 0) return String.format(Locale.ROOT, "%d C setting", setpointCelsius());
        return String.format(Locale.ROOT, "%d%% at %d C, %s left",
                Math.round(bakeFraction() * 100F), setpointCelsius(), clock(left));
    }

    private String nextAction(Refusal why) {
        // An unwired oven is told to wire up first, unless it is shed or gated, because those
        // holds are explained by their own messages.
        if (!isWired() && why != Refusal.SHED && why != Refusal.GATED) {
            return "Wire the back or a flank, or plug a cord";
        }
        switch (why) {
            case NONE: return "Baking, " + clock(remainingTicks()) + " to go";
            // With finished output waiting, EMPTY and OFF both ask for the cake to be taken out.
            case EMPTY: return hasFinished() ? "Take the cake out" : "Put a filled Cake Mold on the rack";
            case OFF: return hasFinished() ? "Take the cake out" : "Press start";
            case DOOR_OPEN: return "Shut the door";
            case COLD: return "Preheating, " + clock(preheatTicks()) + " to go";
            case FULL: return "Take the finished cake out first";
            case NO_POWER: return "Held: waiting for charge";
            case SHED: return "Held: shed by the PDU";
            case GATED: return "Held: switched off at a panel";
            default: return "Held.";
        }
    }

    /**
     * Baking is aqua, unwired and stalled are gold, stopped and empty are dark grey, and
     * everything else is green.
     */
    private ChatFormatting actionColour(Refusal why) {
        if (why == Refusal.NONE) return ChatFormatting.AQUA;
        if (!isWired() && why != Refusal.SHED && why != Refusal.GATED) return ChatFormatting.GOLD;
        if (isStalled()) return ChatFormatting.GOLD;
        return why == Refusal.OFF || why == Refusal.EMPTY ? ChatFormatting.DARK_GRAY : ChatFormatting.GREEN;
    }

    /** Minutes and seconds, rounding up to the next whole second. */
    public static String clock(int ticks) {
        // Rounds up: 21 ticks is 2 seconds, giving "0:02"; 1200 ticks gives "1:00"; negative input
        // gives "0:00".
        int seconds = (Math.max(0, ticks) + 19) / 20;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    private static void step(List<Component> lines, int number, String name, String text, boolean ok, boolean held) {
        // Held outranks ok, so a row can be both and still shows gold.
        ChatFormatting colour = held ? ChatFormatting.GOLD : (ok ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY);
        lines.add(pad(Component.literal(String.format(Locale.ROOT, "%s %d  %s: %s",
                held ? ">" : " ", number, name, text)).withStyle(colour)));
    }

    private static Component pad(Component line) {
        // Indents every tooltip line by four spaces.
        return Component.literal("    ").append(line);
    }

    // ------------------------------------------------------------------
    //  Comparator
    // ------------------------------------------------------------------

    public int comparatorSignal() {
        // Finished output always gives the top signal, even with a new load on the rack.
        if (hasFinished()) return 15;                      // done
        // Otherwise the value runs from 1 to 14. For example, half baked gives 1 + round(6.5) = 8
        // and fully baked gives 14.
        if (bake <= 0 || slots[SLOT_TIN_IN].isEmpty()) return 0;
        // 1..14 over the bake, clear of both the empty floor and the done
        // ceiling.
        return Mth.clamp(1 + Math.round(bakeFraction() * 13F), 1, 14);
    }

    /**
     * Runs on the server only, and neighbours are notified only when the signal differs from the
     * last one sent.
     */
    private void refreshComparator() {
        if (level == null || level.isClientSide()) return;
        int signal = comparatorSignal();
        if (signal != lastComparator) {
            lastComparator = signal;
            level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
        }
    }

    /**
     * Always marks the block for saving. The client update and comparator refresh happen on the
     * server only.
     */
    private void sync() {
        setChanged();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
            refreshComparator();
        }
    }

    // ------------------------------------------------------------------
    //  Persistence and the wire
    // ------------------------------------------------------------------

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        // Writes every field, including animation stamps, because getUpdateTag reuses this method
        // for the client.
        super.saveAdditional(tag, lookup);
        for (int i = 0; i < SLOTS; i++) {
            if (!slots[i].isEmpty()) tag.put("Slot" + i, slots[i].save(lookup));
        }
        tag.putInt("Setting", setting);
        tag.putInt("KnobFrom", knobFrom);
        tag.putLong("KnobTime", knobTime);
        tag.putBoolean("Started", started);
        tag.putBoolean("DoorOpen", doorOpen);
        tag.putLong("DoorTime", doorTime);
        tag.putBoolean("Lamp", lampOn);
        tag.putInt("Progress", progress);
        tag.putInt("Bake", bake);
        tag.putInt("Heat", thermal.heat());
        tag.putInt("Pressed", pressed);
        tag.putLong("PressTime", pressTime);
        tag.putBoolean("LastRedstone", lastRedstone);
        tag.putBoolean("Gated", gated);
        tag.putInt("Energy", energy);
        tag.putInt("RatedDraw", ratedDraw);
        tag.putInt("MeasuredDraw", measuredDraw);
        // The server computes these facts, and the client reads them back as clientWired and
        // clientSupply.
        tag.putBoolean("Wired", onGrid());
        tag.putBoolean("Supply", gridHasSupply());
        tag.putInt("Priority", managed.priorityOrdinal());
        tag.putInt("Lock", managed.lockOrdinal());
        // Parallel arrays: the position and the tier ordinal at the same index.
        long[] arr = new long[links.size()];
        byte[] tiers = new byte[links.size()];
        for (int i = 0; i < links.size(); i++) {
            arr[i] = links.get(i).asLong();
            tiers[i] = (byte) tierOf(links.get(i)).ordinal();
        }
        tag.putLongArray("Links", arr);
        tag.putByteArray("LinkTiers", tiers);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.loadAdditional(tag, lookup);
        // A missing slot key loads as EMPTY, so a slot emptied since the last save is cleared.
        for (int i = 0; i < SLOTS; i++) {
            slots[i] = tag.contains("Slot" + i)
                    ? ItemStack.parseOptional(lookup, tag.getCompound("Slot" + i))
                    : ItemStack.EMPTY;
        }
        // The dial indexes are clamped, so a tag from a larger setting ring cannot leave them out
        // of range.
        setting = Mth.clamp(tag.getInt("Setting"), 0, OvenThermal.settings() - 1);
        knobFrom = Mth.clamp(tag.getInt("KnobFrom"), 0, OvenThermal.settings() - 1);
        // Missing stamps restore the Long.MIN_VALUE sentinel, so nothing animates.
        knobTime = tag.contains("KnobTime") ? tag.getLong("KnobTime") : Long.MIN_VALUE;
        started = tag.getBoolean("Started");
        doorOpen = tag.getBoolean("DoorOpen");
        doorTime = tag.contains("DoorTime") ? tag.getLong("DoorTime") : Long.MIN_VALUE;
        lampOn = tag.getBoolean("Lamp");
        // Negative progress and bake values are floored at 0.
        progress = Math.max(0, tag.getInt("Progress"));
        bake = Math.max(0, tag.getInt("Bake"));
        // Without saved heat, start from the default heat value.
        thermal.setHeat(tag.contains("Heat") ? tag.getInt("Heat") : 20000);
        lastRedstone = tag.getBoolean("LastRedstone");
        gated = tag.getBoolean("Gated");
        // Stored energy is clamped into 0 to BUFFER.
        energy = Mth.clamp(tag.getInt("Energy"), 0, BUFFER);
        ratedDraw = Math.max(0, tag.getInt("RatedDraw"));
        measuredDraw = Math.max(0, tag.getInt("MeasuredDraw"));
        clientWired = tag.getBoolean("Wired");
        clientSupply = tag.getBoolean("Supply");
        // Priority and lock are restored by ordinal through the managed state.
        managed.load(tag.getInt("Priority"), tag.getInt("Lock"));
        // The previous stamp is kept so a press can be recognised as new.
        long oldPressTime = pressTime;
        pressed = tag.contains("Pressed") ? tag.getInt("Pressed") : -1;
        pressTime = tag.contains("PressTime") ? tag.getLong("PressTime") : Long.MIN_VALUE;
        // Only animate presses that are new and recent on the client, so a late
        // tag does not replay an old press.
        if (level != null && level.isClientSide() && pressTime != oldPressTime
                && pressTime != Long.MIN_VALUE
                && Math.abs(level.getGameTime() - pressTime) <= 24) {
            // Only on the client, for a changed stamp within 24 ticks of local time, does the
            // press start animating on the local clock.
            clientPressTime = level.getGameTime();
        }
        // Links are rebuilt from the arrays. A missing or out-of-range tier byte leaves the tier
        // unset, so tierOf reads COPPER.
        links.clear();
        linkTiers.clear();
        long[] arr = tag.getLongArray("Links");
        byte[] tiers = tag.getByteArray("LinkTiers");
        WireTier[] tierValues = WireTier.values();
        for (int i = 0; i < arr.length; i++) {
            BlockPos link = BlockPos.of(arr[i]);
            links.add(link);
            if (i < tiers.length && tiers[i] >= 0 && tiers[i] < tierValues.length) {
                linkTiers.put(link.asLong(), tierValues[tiers[i]]);
            }
        }
    }

    /**
     * The full save tag is the client update, so everything the screen and tooltip read reaches
     * the client.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, lookup);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider lookup) {
        // Loads the update through the same path as a save, which is where clientPressTime is set.
        loadAdditional(tag, lookup);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries the tag from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void setRemoved() {
        // Dropping the network on removal lets the remaining members rebuild without this node.
        super.setRemoved();
        invalidateNetwork();
    }

    /** Why the oven will not load or advance. */
    public enum Refusal {
        /**
         * Reasons returned by checkLoad and checkRun. checkRun returns the first one that applies,
         * in its own order.
         */
        NONE,
        EMPTY,
        OFF,
        DOOR_OPEN,
        COLD,
        FULL,
        WRONG_ITEM,
        NO_POWER,
        SHED,
        GATED,
        BUSY;

        /**
         * For example, DOOR_OPEN gives "door_open".
         */
        public String key() { return name().toLowerCase(Locale.ROOT); }
    }

    /**
     * Item access: the top side inserts a bakeable item into slot 0, the bottom
     * side extracts the finished bake and the emptied tin from slots 1 and 2.
     */
    private final class SlotHandler implements IItemHandler {
        /**
         * The insert flag picks the role: true only accepts into slot 0, false only extracts from
         * slots 1 and 2.
         */
        private final boolean insert;

        private SlotHandler(boolean insert) { this.insert = insert; }

        @Override public int getSlots() { return SLOTS; }
        @Override public @NotNull ItemStack getStackInSlot(int slot) {
            // Both handlers show all three slots for reading, and any index out of range reads as
            // EMPTY.
            return slot < 0 || slot >= SLOTS ? ItemStack.EMPTY : slots[slot];
        }
        @Override
        public @NotNull ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            // Any refusal returns the offered stack unchanged: wrong handler or slot, empty stack,
            // occupied rack, or no recipe.
            if (!insert || slot != 0 || stack.isEmpty() || !slots[SLOT_TIN_IN].isEmpty()
                    || !bakeable(stack)) return stack;
            if (!simulate) {
                slots[SLOT_TIN_IN] = stack.copyWithCount(1);
                progress = 0;
                bake = bakeTicksFor(slots[SLOT_TIN_IN]);
                sync();
                refreshComparator();
            }
            // Exactly one item is taken. A stack of 5 returns 4, and a simulated insert reports
            // the same.
            return stack.copyWithCount(stack.getCount() - 1);
        }
        @Override
        public @NotNull ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Nothing comes out of the input handler, slot 0, an empty slot, or a request of 0 or
            // less.
            if (insert || amount <= 0 || (slot != SLOT_CAKE && slot != SLOT_TIN_OUT) || slots[slot].isEmpty()) {
                return ItemStack.EMPTY;
            }
            // Takes at most what is there; asking for 64 from a stack of 1 yields 1.
            int take = Math.min(amount, slots[slot].getCount());
            ItemStack out = slots[slot].copyWithCount(take);
            if (!simulate) {
                slots[slot].shrink(take);
                // An emptied stack is replaced with EMPTY, so the slot holds the shared empty
                // stack as the rest of the class expects.
                if (slots[slot].isEmpty()) slots[slot] = ItemStack.EMPTY;
                sync();
                refreshComparator();
            }
            return out;
        }
        /**
         * Slot 0 holds a single item, matching load and insertItem.
         */
        @Override public int getSlotLimit(int slot) { return slot == 0 ? 1 : 64; }
        @Override public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            // Only the input handler's slot 0 accepts anything, and only items with a matching
            // baking recipe.
            return insert && slot == 0 && bakeable(stack);
        }
    }
}
