/*
 * Runs a water cooler on the server. It keeps a water tank, a chill level, a carbonator charge and
 * an FE buffer, and pours timed servings into a mug on the tray. serverTick takes the same steps
 * in a fixed order each tick: idle draw, chiller, carbonator, warming, pour completion, then the
 * periodic energy sync. Every step spends from one shared energy buffer, so the earlier steps have
 * first claim on it. Energy comes in only through the receive-only storage view, and water only
 * through addWater, called directly or through the fill-only tank view. Wire links are kept as a
 * position list plus a tier map; any change to them marks the shared wire network dirty.
 */
package com.alsator.blockentity;

import com.alsator.block.MugContent;
import com.alsator.block.WaterCoolerBlock;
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
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The cooler's brain. A pour is an event with a length: pulling a tap starts the clock and debits the tank at once,
 * and the drink reaches the mug only when the clock runs out after {@link #POUR_TICKS} ticks.
 *
 * <p>Each tick, while switched on, {@code serverTick} pays the idle draw, runs the chiller and charges the
 * carbonator; the tank always drifts back toward room temperature.
 */
public class WaterCoolerBE extends BlockEntity implements FeGridMember, FeManagedLoad, FeWireTerminal, Gateable,
        HomeAppliance, IHaveGoggleInformation {

    /**
     * addWater never fills past this; 4000 mB is sixteen servings of SERVE_MB.
     */
    public static final int TANK_CAPACITY = 4000;
    /** One serving from a tap. */
    public static final int SERVE_MB = 250;
    /** What a bucket holds. */
    public static final int BUCKET_MB = 1000;
    /** What a water bottle carries. */
    public static final int BOTTLE_MB = 250;
    /**
     * finishPour hands over the drink once 30 ticks have passed. pourProgress scales over the same
     * span, so the mug's visual fill reaches 1 exactly when the drink arrives.
     */
    public static final int POUR_TICKS = 30;

    /**
     * Paid every tick while on. It is also the line below which hasPower is false, checkMachine
     * refuses NO_POWER and payIdle switches the cooler off.
     */
    private static final int IDLE_DRAW = 4;
    /**
     * Spent on top of the idle draw, and only when the buffer still holds this much after payIdle
     * has run.
     */
    private static final int CHILL_DRAW = 48;
    /**
     * Serves as both the FE cost and the CO2 gain per tick. Charging from zero to CO2_FULL
     * therefore takes 600 / 8 = 75 ticks and 600 FE.
     */
    private static final int CO2_CHARGE_RATE = 8;
    /**
     * The sparkling tap needs a full charge, and each sparkling pour empties it back to zero.
     */
    private static final int CO2_FULL = 600;
    /**
     * receiveEnergy caps energy here. heartbeat also uses it as a scale: a change of at least 3000
     * / 32 = 93.75 FE, so 94 FE in practice, triggers a sync.
     */
    private static final int BUFFER = 3000;

    // --- the physics of the thing ---------------------------------------------------------------------------------

    /** Cold gained per tick the chiller runs. */
    private static final float CHILL_RATE = 1f / 1200f;
    /** Cold lost to the room per tick. */
    private static final float WARM_RATE = 1f / 9600f;
    /** At or above this the cooler is "cold" for pour-gating: chilled water, and the tap will serve it. */
    private static final float CHILL_THRESHOLD = 0.75f;
    /** Below this the chiller starts again: hysteresis, so it is not toggling at the boundary. */
    private static final float CHILL_RESUME = 0.92f;

    // --- state ------------------------------------------------------------------------------------------------------

    private boolean on = true;
    /**
     * In mB, kept between 0 and TANK_CAPACITY. It only falls through startPour and drawOff.
     */
    private int water;
    /** 0 = room temperature, 1 = fully chilled. The chiller raises it; the room slowly lowers it. */
    private float temperature;
    /**
     * Runs from 0 to CO2_FULL.
     */
    private int co2;
    /**
     * In FE, from 0 to BUFFER. Only energyView.receiveEnergy adds to it; payIdle, runChiller and
     * chargeCarbonator spend it, in that order.
     */
    private int energy;

    /**
     * -1 means no mug. Any value of 0 or more is a mug type, which mugName maps to a display name.
     */
    private int mug = -1;
    /**
     * setMug and clearMug both reset this to EMPTY; finishPour sets it from the pouring tap.
     */
    private MugContent trayContent = MugContent.EMPTY;

    /**
     * Holds the game time the pour began, or -1 when idle. While it is 0 or more, check answers
     * BUSY.
     */
    private long pourStart = -1;
    /**
     * Set together with pourStart and cleared together with it. Its content() becomes the tray
     * content when the pour completes.
     */
    @Nullable
    private WaterCoolerBlock.Tap pouring;

    // Visual timing for the renderers, in game ticks. Not saved.
    private long switchTime = Long.MIN_VALUE;
    /**
     * Long.MIN_VALUE means "never happened", so switchSwing and glugPhase return their rest
     * positions.
     */
    private long glugTime = Long.MIN_VALUE;

    // Chiller, draw and sync bookkeeping.
    private boolean chilling;
    /**
     * The FE per tick this cooler tells the grid it is booked for, recomputed in payIdle.
     */
    private int ratedDraw;
    /**
     * The FE actually spent this tick. payIdle resets it and runChiller and chargeCarbonator add
     * to it.
     */
    private int measuredDraw;
    /**
     * Energy as of the last sync; heartbeat measures drift from this value.
     */
    private int lastSyncedEnergy;
    /**
     * Counts down so that heartbeat only compares energy once every 20 ticks.
     */
    private int syncCooldown;
    /**
     * Starts at -1, which no real bucket can equal, so the first temperature change always syncs.
     */
    private int lastSyncedTempBucket = -1;
    /**
     * Lets chargeCarbonator sync only when readiness flips, not on every charging tick.
     */
    private boolean lastSyncedCo2Ready;

    // --- FE members -------------------------------------------------------------------------------------------------

    private final FeManagedState managed = new FeManagedState();
    /**
     * adoptNetwork sets it; invalidateNetwork marks it dirty and clears it.
     */
    @Nullable
    private FeWireNetwork network;
    /**
     * The order of stud positions here is the order saved in the Links array.
     */
    private final List<BlockPos> links = new ArrayList<>();
    /**
     * Keyed by BlockPos.asLong. A position with no entry reads as COPPER through tierOf.
     */
    private final Map<Long, WireTier> linkTiers = new HashMap<>();

    /**
     * Receive-only. It accepts whatever fits under BUFFER: at 2950 FE, an offer of 192 takes 50. A
     * simulated receive returns the same figure and changes nothing.
     */
    private final IEnergyStorage energyView = new IEnergyStorage() {
        @Override public int receiveEnergy(int maxReceive, boolean simulate) {
            int accepted = Math.min(maxReceive, BUFFER - energy);
            if (!simulate && accepted > 0) { energy += accepted; setChanged(); }
            return accepted;
        }
        // Always refuses to extract, so other blocks cannot pull energy out of the cooler.
        @Override public int extractEnergy(int maxExtract, boolean simulate) { return 0; }
        @Override public int getEnergyStored() { return energy; }
        @Override public int getMaxEnergyStored() { return BUFFER; }
        @Override public boolean canExtract() { return false; }
        @Override public boolean canReceive() { return true; }
    };

    /**
     * Exposes one tank that holds only water, accepts fills and never drains.
     */
    private final IFluidHandler tankView = new IFluidHandler() {
        @Override public int getTanks() { return 1; }
        @Override public @NotNull FluidStack getFluidInTank(int tank) {
            // Builds a fresh stack on each call and reports EMPTY at zero.
            return water <= 0 ? FluidStack.EMPTY : new FluidStack(Fluids.WATER, water);
        }
        @Override public int getTankCapacity(int tank) { return TANK_CAPACITY; }
        @Override public boolean isFluidValid(int tank, @NotNull FluidStack stack) {
            return stack.getFluid() == Fluids.WATER;
        }
        @Override public int fill(FluidStack stack, FluidAction action) {
            if (!isFluidValid(0, stack)) return 0;
            // Goes through addWater, so piped water also dilutes the chill and restarts the
            // chiller.
            return addWater(stack.getAmount(), action.execute());
        }
        @Override public @NotNull FluidStack drain(FluidStack stack, FluidAction action) {
            // Both drain paths return EMPTY. Water leaves only by pouring or drawOff.
            return FluidStack.EMPTY;
        }
        @Override public @NotNull FluidStack drain(int maxDrain, FluidAction action) {
            return FluidStack.EMPTY;
        }
    };

    public WaterCoolerBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    // --- pour lifecycle ---------------------------------------------------------------------------------------------

    /** Why a tap is not pulling. The goggles show these. */
    public enum Refusal {
        /**
         * check and checkMachine stop at the first failing condition, so each call reports only
         * one reason.
         */
        NONE, OFF, NO_POWER, NO_WATER, NOT_COLD, NO_CO2, NO_MUG, MUG_FULL, TANK_FULL, BUSY;

        /**
         * Lower-cases the constant name, e.g. NOT_COLD becomes "not_cold".
         */
        public String key() { return name().toLowerCase(java.util.Locale.ROOT); }
    }

    /** Whether pulling {@code tap} right now would draw a whole glass. */
    public Refusal check(WaterCoolerBlock.Tap tap) {
        // A running pour outranks every other reason.
        if (pourStart >= 0) return Refusal.BUSY;
        if (!hasMug()) return Refusal.NO_MUG;
        // A mug that already holds a drink is never topped up; it has to be replaced through
        // setMug or clearMug first.
        if (trayContent.isDrinkable()) return Refusal.MUG_FULL;
        return checkMachine(tap);
    }

    /** Whether the machine behind the tap can serve at all. {@link #check} adds the question of whether there is a
     *  mug to serve into. */
    public Refusal checkMachine(WaterCoolerBlock.Tap tap) {
        // Every tap needs a full serving in the tank, the spring tap included.
        if (water < SERVE_MB) return Refusal.NO_WATER;
        // The spring tap ignores the switch, power, cold and CO2; only water matters.
        if (tap == WaterCoolerBlock.Tap.SPRING) return Refusal.NONE;
        if (!on) return Refusal.OFF;
        // Only the idle draw is required here, not CHILL_DRAW.
        if (energy < IDLE_DRAW) return Refusal.NO_POWER;
        if (temperature < CHILL_THRESHOLD) return Refusal.NOT_COLD;
        // The sparkling tap needs the carbonator completely full, not just partly charged.
        if (tap == WaterCoolerBlock.Tap.SPARKLING && co2 < CO2_FULL) return Refusal.NO_CO2;
        return Refusal.NONE;
    }

    /** Start a pour. The water is gone the instant this runs; the drink is not there until the clock is. */
    public Refusal startPour(WaterCoolerBlock.Tap tap) {
        // A refusal returns before anything changes.
        Refusal r = check(tap);
        if (r != Refusal.NONE) return r;
        // The serving leaves the tank at once. bottleFill adds it back visually while the pour
        // plays out.
        water -= SERVE_MB;
        // A sparkling pour spends the whole charge, so the carbonator starts again from zero.
        if (tap == WaterCoolerBlock.Tap.SPARKLING) co2 = 0;
        // Reads level without a null check, so this is only called on a placed block entity.
        pourStart = level.getGameTime();
        pouring = tap;
        // Starts the neck gurgle animation straight away, without waiting for the first ten-tick
        // glug.
        glugTime = pourStart;
        sync();
        return Refusal.NONE;
    }

    /** Take {@code millibuckets} mB straight from the tank, or refuse without changing anything if there is not
     *  enough. */
    public Refusal drawOff(int millibuckets) {
        // Skips every tap, mug, power and busy check. It takes the whole amount or nothing.
        if (water < millibuckets) return Refusal.NO_WATER;
        water -= millibuckets;
        glugTime = level.getGameTime();
        sync();
        return Refusal.NONE;
    }

    /** @return mB accepted */
    public int addWater(int amount, boolean execute) {
        // Clamps to the space left: with 3500 mB in the tank, a 1000 mB bucket gives taken = 500.
        int taken = Math.min(amount, TANK_CAPACITY - water);
        // A simulated or zero-amount fill returns here without touching state or syncing.
        if (taken > 0 && execute) {
            int before = water;
            water += taken;
            // Fresh water arrives at room temperature and dilutes the chill in proportion.
            temperature = water <= 0 ? 0f : temperature * ((float) before / water);
            // Example: 1000 mB at 0.9 plus 1000 mB gives 0.45. That is below CHILL_RESUME, so the
            // chiller is asked to run.
            if (temperature < CHILL_RESUME) chilling = true;
            sync();
            return taken;
        }
        // Clamps at zero so callers never see a negative amount accepted.
        return Math.max(0, taken);
    }

    // --- ticking ----------------------------------------------------------------------------------------------------

    public void serverTick() {
        // level is null before the block entity is placed in a world.
        if (level == null) return;
        // payIdle runs first so that a switch-off, from lack of power or a grid cut, stops the
        // chiller and carbonator in the same tick.
        payIdle();
        runChiller();
        chargeCarbonator();
        driftWarm();
        // finishPour does not look at the switch, so a pour already under way still completes
        // after the cooler is turned off.
        finishPour();
        // heartbeat runs last so it compares the energy left after all of this tick's spending.
        heartbeat();
    }

    private void payIdle() {
        // A grid shed or cut, as reported by the managed state.
        boolean gridCut = managed.isSuppressed();
        if (on && !gridCut) {
            // Example: 3 FE left cannot pay the idle 4, so the cooler switches itself off and
            // draws nothing.
            if (energy < IDLE_DRAW) { measuredDraw = 0; setOn(false); return; }
            energy -= IDLE_DRAW;
            measuredDraw = IDLE_DRAW;
            // The booking includes the chiller's full draw while it is running.
            ratedDraw = IDLE_DRAW + (chilling ? CHILL_DRAW : 0);
        } else {
            // While off or cut, nothing is booked or measured.
            ratedDraw = 0;
            measuredDraw = 0;
            // A cut from the grid switches the cooler off rather than leaving it on but unpowered.
            if (gridCut && on) setOn(false);
        }
    }

    private void runChiller() {
        // With the cooler off or the tank empty, the chiller flag clears and nothing is spent.
        if (!on || water <= 0) { chilling = false; return; }
        // Hysteresis: it stops at 1.0 and restarts below 0.92. Between the two, chilling keeps
        // whatever value it had.
        if (temperature >= 1f) chilling = false;
        else if (temperature < CHILL_RESUME) chilling = true;
        // If the buffer is short, chilling stays true but nothing happens this tick; payIdle keeps
        // booking CHILL_DRAW.
        if (!chilling || energy < CHILL_DRAW) return;
        energy -= CHILL_DRAW;
        measuredDraw += CHILL_DRAW;
        // The net gain while running is 1/1200 - 1/9600 = 7/9600 per tick. From room temperature
        // it reaches CHILL_THRESHOLD after about 0.75 × 9600 / 7 ≈ 1029 ticks.
        temperature = Math.min(1f, temperature + CHILL_RATE);
        // Syncs only when the coarse eighth bucket changes, not on every tick of chilling.
        syncTemperatureBucket();
    }

    private void chargeCarbonator() {
        // A grid cut has already turned on off in payIdle, so this check covers that case too.
        if (!on || co2 >= CO2_FULL || energy < CO2_CHARGE_RATE) return;
        energy -= CO2_CHARGE_RATE;
        measuredDraw += CO2_CHARGE_RATE;
        co2 = Math.min(CO2_FULL, co2 + CO2_CHARGE_RATE);
        // Sends a client update only when readiness flips.
        if (isCarbonatorReady() != lastSyncedCo2Ready) { lastSyncedCo2Ready = isCarbonatorReady(); sync(); }
    }

    /** The room takes back a fixed amount of chill every tick, whether or not the cooler is on. */
    private void driftWarm() {
        if (temperature <= 0f) return;
        // Without the chiller, fully chilled water drops below CHILL_THRESHOLD after 0.25 × 9600 =
        // 2400 ticks and reaches room temperature after 9600.
        temperature = Math.max(0f, temperature - WARM_RATE);
        syncTemperatureBucket();
    }

    private void syncTemperatureBucket() {
        // Splits temperature into nine buckets, 0 to 8; for example 0.75 rounds to 6.
        int bucket = Math.round(temperature * 8);
        if (bucket != lastSyncedTempBucket) { lastSyncedTempBucket = bucket; sync(); }
    }

    private void finishPour() {
        if (pourStart < 0) return;
        // Measured from game time, so the pour keeps counting even across save and load through
        // PourStart.
        long elapsed = level.getGameTime() - pourStart;
        // The glug: every ten ticks of the pour, a bubble sound and a new gurgle in the neck.
        if (elapsed > 0 && elapsed % 10 == 0) {
            glugTime = level.getGameTime();
            // Pitch steps with elapsed % 3: 0.82 at tick 10, 0.94 at 20 and 0.7 at 30. The last
            // glug plays in the same tick the drink arrives.
            level.playSound(null, worldPosition, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, SoundSource.BLOCKS,
                0.35f, 0.7f + (elapsed % 3) * 0.12f);
        }
        if (elapsed < POUR_TICKS) return;
        // The drink lands only if a mug is still on the tray. The water was debited when the pour
        // began and is never refunded.
        if (hasMug() && pouring != null) trayContent = pouring.content();
        pourStart = -1;
        pouring = null;
        sync();
    }

    private void heartbeat() {
        // Pre-decrement: after a load the cooldown is 0, so the first tick checks straight away.
        if (--syncCooldown > 0) return;
        syncCooldown = 20;
        // Syncs when energy has moved by 94 FE or more since the last sync.
        if (Math.abs(energy - lastSyncedEnergy) * 32 >= BUFFER) { lastSyncedEnergy = energy; sync(); }
    }

    // --- what the renderers read ----------------------------------------------------------------------------------

    /** How full the bottle looks. The serving is debited up front, so during a pour it is added back and drains out
     *  gradually as the pour progresses. */
    public float bottleFill(float partialTicks) {
        float full = water / (float) TANK_CAPACITY;
        // Example: 3750 mB left mid-pour at progress 0.5 gives 0.9375 + 0.0625 × 0.5 = 0.96875.
        if (pourStart >= 0) full += (SERVE_MB / (float) TANK_CAPACITY) * (1f - pourProgress(partialTicks));
        return Mth.clamp(full, 0f, 1f);
    }

    /** 0 -> 1 over the pour. */
    public float pourProgress(float partialTicks) {
        if (pourStart < 0 || level == null) return 0f;
        // partialTicks smooths the value between game ticks for rendering.
        return Mth.clamp((level.getGameTime() - pourStart + partialTicks) / (float) POUR_TICKS, 0f, 1f);
    }

    public boolean isPouring() { return pourStart >= 0; }

    @Nullable public WaterCoolerBlock.Tap pouringTap() { return pouring; }

    /** How full the mug should look: empty, rising with the pour, then full once drinkable. */
    public float mugFill(float partialTicks) {
        // Once the drink has arrived, the mug shows full whether or not a pour is running.
        if (trayContent.isDrinkable()) return 1f;
        return isPouring() ? pourProgress(partialTicks) : 0f;
    }

    /** Rocker position in [0,1], animated over four ticks after a switch toward the current state. */
    public float switchSwing(float partialTicks) {
        // Before any switch has happened, the rocker sits at rest for the current state.
        if (level == null || switchTime == Long.MIN_VALUE) return on ? 1f : 0f;
        float t = Mth.clamp((level.getGameTime() - switchTime + partialTicks) / 4f, 0f, 1f);
        return on ? t : 1f - t;
    }

    /** Gurgle position in the neck, 0 -> 1 over half a second; 1 at rest. */
    public float glugPhase(float partialTicks) {
        if (level == null || glugTime == Long.MIN_VALUE) return 1f;
        // Ten ticks is half a second at the standard 20 ticks per second.
        return Mth.clamp((level.getGameTime() - glugTime + partialTicks) / 10f, 0f, 1f);
    }

    public boolean isOn() { return on; }
    public boolean isChilling() { return chilling; }
    public boolean isCold() { return temperature >= CHILL_THRESHOLD; }
    public boolean isCarbonatorReady() { return co2 >= CO2_FULL; }
    public float temperature() { return temperature; }
    public int waterMb() { return water; }
    /**
     * Uses the same threshold as the NO_POWER refusal.
     */
    public boolean hasPower() { return energy >= IDLE_DRAW; }

    public void setOn(boolean value) {
        // Does nothing if the state is unchanged, so a repeated gate or toggle neither restarts
        // the animation nor syncs.
        if (on == value) return;
        on = value;
        switchTime = level == null ? Long.MIN_VALUE : level.getGameTime();
        // Turning off clears the chiller flag immediately instead of waiting for runChiller.
        if (!on) chilling = false;
        sync();
    }

    public boolean hasMug() { return mug >= 0; }
    /**
     * Reports 0 when there is no mug, so callers never see -1.
     */
    public int mug() { return Math.max(0, mug); }
    public MugContent trayContent() { return trayContent; }

    public void setMug(int type) {
        // Leaves any running pour alone; it will deliver into this mug when it finishes.
        mug = type;
        trayContent = MugContent.EMPTY;
        sync();
    }

    public void clearMug() {
        mug = -1;
        trayContent = MugContent.EMPTY;
        // Removing the mug cancels a running pour; the water already debited is not returned.
        pourStart = -1;
        pouring = null;
        sync();
    }

    public Component statusLine() {
        StringBuilder s = new StringBuilder();
        // Rounds to whole percent: 250 mB shows as 6%.
        s.append(String.format(Locale.ROOT, "%d%% water", Math.round(water * 100f / TANK_CAPACITY)));
        s.append("  ");
        // Reads chilled before cooling: once isCold, the chiller's progress is not shown.
        s.append(isCold() ? "chilled" : chilling ? String.format(Locale.ROOT, "cooling %d%%", Math.round(temperature * 100)) : "not cold");
        s.append("  ");
        s.append(isCarbonatorReady() ? "CO2 ready" : "CO2 charging");
        return Component.literal(s.toString()).withStyle(isCold() ? ChatFormatting.AQUA : ChatFormatting.GRAY);
    }

    // --- persistence ------------------------------------------------------------------------------------------------

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.saveAdditional(tag, reg);
        tag.putBoolean("On", on);
        tag.putInt("Water", water);
        tag.putFloat("Temperature", temperature);
        tag.putInt("Co2", co2);
        tag.putInt("Energy", energy);
        tag.putInt("Mug", mug);
        tag.putInt("Tray", trayContent.ordinal());
        tag.putLong("PourStart", pourStart);
        // Saves the tap ordinal, or -1 when idle. loadAdditional reads -1 back as null.
        tag.putInt("Pouring", pouring == null ? -1 : pouring.ordinal());
        tag.putBoolean("Chilling", chilling);
        tag.putInt("RatedDraw", ratedDraw);
        tag.putInt("MeasuredDraw", measuredDraw);
        // Priority and lock are stored as ordinals and given back to the managed state on load.
        tag.putInt("Priority", managed.priorityOrdinal());
        tag.putInt("Lock", managed.lockOrdinal());
        // Two parallel arrays matched by index. A stud with no tier entry is saved with tierOf's
        // COPPER default.
        long[] pos = new long[links.size()];
        byte[] tiers = new byte[links.size()];
        for (int i = 0; i < links.size(); i++) {
            pos[i] = links.get(i).asLong();
            tiers[i] = (byte) tierOf(links.get(i)).ordinal();
        }
        tag.putLongArray("Links", pos);
        tag.putByteArray("LinkTiers", tiers);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.loadAdditional(tag, reg);
        // A tag without the On key loads as switched on, matching the field's default.
        on = !tag.contains("On") || tag.getBoolean("On");
        water = tag.getInt("Water");
        temperature = tag.getFloat("Temperature");
        co2 = tag.getInt("Co2");
        energy = tag.getInt("Energy");
        // A missing Mug key has to mean "no mug", since getInt's 0 would be read as a mug type.
        mug = tag.contains("Mug") ? tag.getInt("Mug") : -1;
        trayContent = MugContent.byOrdinal(tag.getInt("Tray"));
        pourStart = tag.contains("PourStart") ? tag.getLong("PourStart") : -1;
        int tap = tag.contains("Pouring") ? tag.getInt("Pouring") : -1;
        // An ordinal outside the Tap range loads as no tap.
        pouring = tap >= 0 && tap < WaterCoolerBlock.Tap.values().length ? WaterCoolerBlock.Tap.values()[tap] : null;
        chilling = tag.getBoolean("Chilling");
        ratedDraw = tag.getInt("RatedDraw");
        measuredDraw = tag.getInt("MeasuredDraw");
        managed.load(tag.getInt("Priority"), tag.getInt("Lock"));
        // Cleared first, so a reload over a live entity replaces the links rather than appending
        // to them.
        links.clear();
        linkTiers.clear();
        long[] pos = tag.getLongArray("Links");
        byte[] tiers = tag.getByteArray("LinkTiers");
        WireTier[] all = WireTier.values();
        for (int i = 0; i < pos.length; i++) {
            BlockPos link = BlockPos.of(pos[i]);
            links.add(link);
            // A missing or out-of-range tier byte leaves no map entry, so that link reads as
            // COPPER.
            if (i < tiers.length && tiers[i] >= 0 && tiers[i] < all.length) linkTiers.put(link.asLong(), all[tiers[i]]);
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider reg) {
        // The client receives the full saved state, links included, on every update.
        CompoundTag tag = super.getUpdateTag(reg);
        saveAdditional(tag, reg);
        return tag;
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The vanilla packet factory fills this packet from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    private void sync() {
        setChanged();
        // Resets the heartbeat baseline, because every sync already carries the current energy.
        lastSyncedEnergy = energy;
        // On the client this only marks the entity changed; block updates go out only from the
        // server.
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    // --- FeGridMember -----------------------------------------------------------------------------------------------

    @Override public long nodeKey() { return worldPosition.asLong(); }
    /**
     * Reports no buffer of its own to the grid; the cooler's energy is reached through
     * attachedStorage instead.
     */
    @Override public int storedEnergy() { return 0; }
    @Override public void setStoredEnergy(int stored) {}
    @Override public int bufferCapacity() { return 0; }
    @Override public int transferRate() { return 192; }
    @Override public IEnergyStorage attachedStorage() { return energyView; }
    /**
     * Also counts as gone when it is being asked about a different level from the one it sits in.
     */
    @Override public boolean isGone(Level level) { return isRemoved() || getLevel() != level; }

    @Override public void setLastFlow(int fe) {}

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
        // Marks the old network dirty before dropping the reference.
        if (network != null) {
            network.markDirty();
            network = null;
        }
    }

    // --- faces ------------------------------------------------------------------------------------------------------

    public IEnergyStorage energyHandle() { return energyView; }
    public IFluidHandler fluidHandle() { return tankView; }

    /** The face wires attach to. */
    public Direction backFace() {
        return WaterCoolerBlock.wireFace(getBlockState());
    }

    // --- FeWireTerminal ---------------------------------------------------------------------------------------------

    @Override public BlockPos terminalPos() { return worldPosition; }
    @Override public List<BlockPos> links() { return links; }
    /**
     * COPPER is the fallback tier for any stud without a recorded one.
     */
    @Override public WireTier tierOf(BlockPos stud) { return linkTiers.getOrDefault(stud.asLong(), WireTier.COPPER); }

    @Override
    public void addLink(BlockPos stud, WireTier tier) {
        // Stores an immutable copy, so a mutable position passed in cannot change the stored key
        // later.
        BlockPos key = stud.immutable();
        links.add(key);
        // A null tier is recorded as COPPER.
        linkTiers.put(key.asLong(), tier == null ? WireTier.COPPER : tier);
        syncLinks();
    }

    /** Drop a dead link without handing wire back. {@link #dropWiresAndUnlinkAll} is for the case where the
     *  appliance is actually removed. */
    @Override
    public void removeDeadLink(BlockPos stud) {
        // Removes the tier entry first. A sync happens only if a link was actually in the list.
        linkTiers.remove(stud.asLong());
        if (links.remove(stud)) syncLinks();
    }

    /** This appliance is gone: count every wire by tier, unlink both ends, then hand the wires back. */
    @Override
    public void dropWiresAndUnlinkAll() {
        // Runs only on the server, so the wires drop once.
        if (level == null || level.isClientSide()) return;
        Map<WireTier, Integer> counts = new EnumMap<>(WireTier.class);
        for (BlockPos stud : new ArrayList<>(links)) {
            // Counts one wire per list entry, grouped by that entry's tier.
            counts.merge(tierOf(stud), 1, Integer::sum);
            // A stud panel forgets every link to this position; another terminal drops its link by
            // the same route, removeDeadLink.
            if (level.getBlockEntity(stud) instanceof FeStudPanel panel) {
                panel.forgetLinksTo(worldPosition);
            } else if (level.getBlockEntity(stud) instanceof FeWireTerminal t && t != this) {
                t.removeDeadLink(worldPosition);
            }
        }
        links.clear();
        linkTiers.clear();
        syncLinks();
        // One stack per tier: three copper links and one of another tier drop two stacks, of 3 and
        // 1.
        for (Map.Entry<WireTier, Integer> entry : counts.entrySet()) {
            Block.popResource(
                level, worldPosition, new ItemStack(ModItems.wireItem(entry.getKey()), entry.getValue()));
        }
    }

    private void syncLinks() {
        setChanged();
        invalidateNetwork();
        if (level != null && !level.isClientSide()) {
            // Link changes notify clients only, unlike sync, which uses UPDATE_ALL.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    // --- FeManagedLoad ----------------------------------------------------------------------------------------------

    @Override public FePriority managedPriority() { return managed.priority(); }
    /**
     * Priority and lock changes mark the entity for saving but send no client update.
     */
    @Override public void setManagedPriority(FePriority p) { managed.setPriority(p); setChanged(); }
    @Override public FeLock managedLock() { return managed.lock(); }
    @Override public void setManagedLock(FeLock l) { managed.setLock(l); setChanged(); }
    @Override public void setManagedShed(boolean shed) {
        // Does nothing if unchanged, so repeated shed calls do not mark the entity changed.
        if (managed.isShed() == shed) return;
        managed.setShed(shed);
        setChanged();
    }
    @Override public boolean isManagedShed() { return managed.isShed(); }
    @Override public int ratedDrawFePerTick() { return ratedDraw; }
    @Override public int measuredDrawFePerTick() { return measuredDraw; }

    // --- HomeAppliance ----------------------------------------------------------------------------------------------

    @Override
    public Category applianceCategory() {
        return Category.KITCHEN;
    }

    /** No status while switched off, shed, or booked but drawing nothing. */
    @Override
    @Nullable
    public ApplianceStatus applianceStatus() {
        // Any of the three cases below returns no status; after that, the earliest matching state
        // wins.
        if (isGated()) return null;
        if (isManagedShed()) return null;
        if (ratedDrawFePerTick() > 0 && measuredDrawFePerTick() <= 0) return null;
        if (water < SERVE_MB) return ApplianceStatus.idle(Component.translatable("status.create_stats.home.tank_empty"));
        if (isPouring()) return ApplianceStatus.idle(Component.translatable("status.create_stats.home.pouring"));
        if (!isCold()) return ApplianceStatus.idle(Component.translatable("status.create_stats.home.chilling",
            Math.round(temperature() * 100)));
        return ApplianceStatus.idle(isCarbonatorReady() ? Component.translatable("status.create_stats.home.cold")
            : Component.translatable("status.create_stats.home.cold_co2"));
    }

    // --- Gateable ---------------------------------------------------------------------------------------------------

    @Override public void setGated(boolean gated) { setOn(!gated); }
    @Override public boolean isGated() { return !on; }

    // --- goggles ----------------------------------------------------------------------------------------------------

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        Locale l = Locale.ROOT;
        tooltip.add(pad(Component.literal("Water Cooler").withStyle(ChatFormatting.GRAY)));
        // Whole servings only: 900 mB shows as 3.
        line(tooltip, "Tank", String.format(l, "%,d / %,d mB  (%d servings)", water, TANK_CAPACITY, water / SERVE_MB), water >= SERVE_MB);
        // Switched off outranks chiller state. A stopped chiller shows as holding, at whatever
        // percent it has reached.
        line(tooltip, "Chiller", !on ? "switched off" : chilling
            ? String.format(l, "running, %d%%  (%d FE/t)", Math.round(temperature * 100), CHILL_DRAW)
            : String.format(l, "holding at %d%%", Math.round(temperature * 100)), isCold());
        line(tooltip, "Carbonator", isCarbonatorReady() ? "charged"
            : String.format(l, "charging, %d%%", Math.round(co2 * 100f / CO2_FULL)), isCarbonatorReady());
        line(tooltip, "Power", on ? String.format(l, "%,d FE  (idle %d/t)", energy, IDLE_DRAW) : "switched off", on && energy >= IDLE_DRAW);
        line(tooltip, "Mug", hasMug() ? String.format(l, "%s, %s", mugName(), trayContent.isDrinkable() ? drinkName(trayContent) : "empty") : "none on the grille", hasMug());
        // Per-tap readiness uses checkMachine, so a missing or full mug does not colour these
        // lines.
        for (WaterCoolerBlock.Tap tap : WaterCoolerBlock.Tap.values()) {
            Refusal r = checkMachine(tap);
            tooltip.add(pad(Component.literal("  " + tapName(tap) + ": ").withStyle(ChatFormatting.DARK_GRAY)
                .append(Component.literal(r == Refusal.NONE ? "ready" : reason(r))
                    .withStyle(r == Refusal.NONE ? ChatFormatting.GREEN : ChatFormatting.GOLD))));
        }
        // Returning true makes the goggle tooltip show.
        return true;
    }

    private static String tapName(WaterCoolerBlock.Tap tap) {
        // The switch covers every tap with no default, so a new tap would have to be named here.
        return switch (tap) {
            case SPRING -> "Spring";
            case CHILLED -> "Chilled";
            case SPARKLING -> "Sparkling";
        };
    }

    private static String drinkName(MugContent content) {
        return switch (content) {
            case SPRING_WATER -> "spring water";
            case CHILLED_WATER -> "chilled water";
            case SPARKLING_WATER -> "sparkling water";
            // Any other content falls back to its serialized name.
            default -> content.getSerializedName();
        };
    }

    private static String reason(Refusal r) {
        return switch (r) {
            case OFF -> "switched off";
            case NO_POWER -> "no power";
            case NO_WATER -> "tank empty";
            case NOT_COLD -> "not cold yet";
            case NO_CO2 -> "carbonator charging";
            case NO_MUG -> "no mug";
            case MUG_FULL -> "mug already full";
            case BUSY -> "pouring";
            // Catches NONE, which the tooltip already shows as "ready".
            default -> "not ready";
        };
    }

    private String mugName() {
        // Only types 1 and 2 have their own names; any other value, 0 included, shows as Ceramic.
        return switch (mug) {
            case 1 -> "Enamel";
            case 2 -> "Steel";
            default -> "Ceramic";
        };
    }

    /**
     * A value that passes its check is white; one that does not is gold.
     */
    private static void line(List<Component> tooltip, String label, String value, boolean ok) {
        tooltip.add(pad(Component.literal(label + ": ").withStyle(ChatFormatting.GRAY)
            .append(Component.literal(value).withStyle(ok ? ChatFormatting.WHITE : ChatFormatting.GOLD))));
    }

    private static Component pad(Component c) {
        // Indents each goggle line by four spaces.
        return Component.literal("    ").append(c);
    }
}
