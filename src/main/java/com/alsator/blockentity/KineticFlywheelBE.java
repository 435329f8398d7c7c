/*
 * Runs a Create generating block entity that stores stress as a finite reserve and trades it with
 * its kinetic network. Each server tick learns speed, direction and load from any non-flywheel
 * source, updates the depleted, assist and charge latches, and picks a mode. It then runs that
 * mode's body to move reserve, pushes output speed, stress impact and capacity to the network, and
 * syncs a quantized state to clients. Flywheels on one network form a bank that is cached in
 * position order and shares demand, charge headroom and one steered speed factor. Clients only
 * animate a rotor from the synced charge and build the goggle readout.
 */
package com.alsator.blockentity;

import com.alsator.block.FlywheelValueBoxTransform;
import com.alsator.block.KineticFlywheelBlock;
import com.alsator.client.FlywheelClientFx;
import com.alsator.power.FeGoggle;
import com.simibubi.create.content.kinetics.KineticNetwork;
import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.INamedIconOptions;
import com.simibubi.create.foundation.gui.AllIcons;
import com.simibubi.create.infrastructure.config.AllConfigs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import net.createmod.catnip.lang.Lang;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Kinetic Flywheel: a tiered kinetic battery that banks reserve from a foreign
 * source's spare capacity and sources the network from that reserve when needed.
 *
 * <ul>
 *   <li><b>IDLE</b> — neither charging nor sourcing; friction slowly bleeds the reserve.</li>
 *   <li><b>CHARGING</b> — draws stress from the network and stores it as reserve.</li>
 *   <li><b>DISCHARGING</b> — provides stress capacity at the held RPM and drains the
 *       reserve down to its floor.</li>
 * </ul>
 */
public class KineticFlywheelBE extends GeneratingKineticBlockEntity {

    /** Persisted operating mode. */
    public enum Mode { IDLE, CHARGING, DISCHARGING }

    /** Gear option shown on the Flywheel's value boxes; each selects a throughput multiplier. */
    public enum Gear implements INamedIconOptions {
        /**
         * The gear value read from a scroll behaviour is used directly as the index into
         * CHARGE_GEAR_MULT and DISCHARGE_GEAR_MULT, so X1, X2 and X3 select multipliers 1, 2 and
         * 3. Reordering the constants changes what an existing value box selects.
         */
        X1(AllIcons.I_PRIORITY_LOW),
        X2(AllIcons.I_PRIORITY_HIGH),
        X3(AllIcons.I_PRIORITY_VERY_HIGH);

        private final AllIcons icon;
        private final String translationKey;

        Gear(AllIcons icon) {
            this.icon = icon;
            // Built once per constant from the constant's name, so getTranslationKey never
            // allocates during rendering.
            this.translationKey = "create_stats.kinetic_flywheel.gear." + Lang.asId(name());
        }

        @Override public AllIcons getIcon() { return icon; }
        @Override public String getTranslationKey() { return translationKey; }
    }

    // ---- Tuning ---------------------------------------------------------------

    /** Highest output RPM the wheel supports. */
    public static final float OUTPUT_RPM = 256f;

    /**
     * Max rotation speed the wheel can deliver to the network: the server's configured
     * max rotation speed, never more than {@link #OUTPUT_RPM}.
     */
    public static float ratedOutputRpm() {
        // Example: with a configured max of 128 the rated speed is 128; with 512 it stays at 256.
        // The hold dial's upper bound is fixed from this when behaviours are added, while
        // getHoldRpmSetting and every RPM clamp re-read it on each call.
        return Math.min(OUTPUT_RPM,
            AllConfigs.server().kinetics.maxRotationSpeed.get());
    }

    /** Assist latch hysteresis on the foreign network's load/capacity ratio. */
    private static final float ASSIST_ENGAGE = 0.98f;
    /**
     * Assist turns on near 98% use of foreign capacity and off only below 85%. The gap between the
     * two ratios keeps the latch from flipping every tick when the ratio hovers near one of them.
     */
    private static final float ASSIST_RELEASE = 0.85f;
    /** Charge latch hysteresis. Roles are the mirror of {@link #ASSIST_ENGAGE}/{@link #ASSIST_RELEASE}. */
    private static final float CHARGE_ENGAGE = 0.85f;
    /**
     * Charging uses the same pair of ratios with swapped roles: it engages while the foreign
     * network is lightly loaded and releases as it nears full use, so charging and assisting never
     * want the same load ratio.
     */
    private static final float CHARGE_RELEASE = 0.98f;

    /** Fraction of capacity a depleted wheel must recover to before it may source again. */
    private static final float RECOVERY_FRACTION = 0.15f;
    /** Ticks of continuous sourcing before an overstress may halt the wheel. */
    private static final int OVERSTRESS_SETTLE_TICKS = 10;
    /** Ticks after a speed change during which steering and overstress halts wait. */
    private static final int SPEED_SETTLE_TICKS = 10;
    /** Backup speed steering: target loading and the bands that drop/raise the speed factor. */
    private static final float DERATE_LOADING = 0.90f;
    /**
     * Steering aims the bank at 90% of its sourcing capacity. Above 97% the speed factor is
     * dropped, and below 75% it may be raised, but only after DERATE_RAISE_TICKS without a factor
     * change.
     */
    private static final float DERATE_DROP_ABOVE = 0.97f;
    private static final float DERATE_RAISE_BELOW = 0.75f;
    /** Stable ticks required before the speed factor may be raised. */
    private static final int DERATE_RAISE_TICKS = 60;

    /** Lowest speed the wheel governs down to. */
    private static final float MIN_HOLD_RPM = 4f;
    /** Held RPM used when there is neither a setting nor a learned speed. */
    private static final int DEFAULT_HOLD_RPM = 32;
    /** Fraction of the foreign network's spare capacity that charging may use. */
    private static final float CHARGE_HEADROOM_MARGIN = 0.90f;
    /** Per-tick slew toward a higher charge draw, as a fraction of the full charge power. */
    private static final float CHARGE_SLEW = 0.025f;
    /** Visual state must persist this many consecutive server ticks before the block state changes. */
    private static final int VISUAL_SETTLE_TICKS = 5;

    // ---- Tier model -----------------------------------------------------------
    //
    // `tier` 0..3 maps to 1..4 flywheels. All multipliers are relative to a tier-0
    // (1 flywheel) wheel. setTier() scales capacity and re-pushes stress and capacity.

    public static final int MAX_TIER = 3; // tier 0 = 1 flywheel, ..., tier 3 = 4

    /**
     * Output scales linearly: output() = 32,768 × tier multiplier × discharge gear multiplier, so
     * tier 2 (three flywheels) in gear X2 offers 32,768 × 3 × 2 = 196,608.
     */
    private static final float OUTPUT_BASE = 32_768f;   // stress capacity at tier 0, gear 1
    /**
     * Reserve scales with tier only; tier 3 holds 3,276,800 × 4 = 13,107,200 SU.
     */
    private static final float RESERVE_BASE = 3_276_800f;// reserve capacity at tier 0
    /**
     * Scaled by the tier multiplier and the charge gear multiplier, in the same way output() uses
     * the discharge gear.
     */
    private static final float CHARGE_BASE = 18_204.445f;// full charge draw at tier 0, gear 1
    /** Conversion efficiency between reserve and delivered stress. */
    private static final float EFFICIENCY = 0.90f;
    /** Friction: fraction of the rated output bled from the reserve per second. */
    private static final float FRICTION_FLOOR = 0.005f;
    /** Ticks between bank group rebuilds. */
    private static final int BANK_REFRESH_TICKS = 20;

    /** Reserve floor; at or below it the wheel cannot source. */
    private static final float MIN_RESERVE = 250f;
    /** Per-tier multiplier (1..4 flywheels). */
    private static final float[] CAPACITY_TIER_MULT = {1f, 2f, 3f, 4f};
    /**
     * Indexed by the clamped gear value from getChargeGearIndex and getDischargeGearIndex; a gear
     * beyond the array length clamps to the last entry rather than throwing.
     */
    private static final float[] CHARGE_GEAR_MULT = {1f, 2f, 3f};
    private static final float[] DISCHARGE_GEAR_MULT = {1f, 2f, 3f};
    /** Small epsilon for speed and reserve comparisons. */
    private static final float EXTERNAL_EPS = 1f;

    // ---- Overstress backoff ---------------------------------------------------

    private static final int   OVERSTRESS_RETRY_TICKS     = 40;  // first hold (~2 s)
    /**
     * Consecutive halts hold for 40, 80, 160, 320 and then 400 ticks, doubling each time until
     * this ceiling.
     */
    private static final int   OVERSTRESS_MAX_RETRY_TICKS = 400; // hold ceiling (~20 s)
    /**
     * More than 200 ticks of uninterrupted discharging sets the backoff back to 0, so the next
     * halt again starts at 40 ticks.
     */
    private static final int   TRIP_RESET_TICKS           = 200; // clean sourcing time that resets the backoff

    /** Re-arm cost after an overstress hold, as a fraction of full capacity. */
    private static final float ARM_COST_FRACTION = 0.05f;

    /** Minimum change in stress or capacity that is pushed to the network. */
    private static final float STRESS_PUSH_EPS = 0.5f;

    // ---- Persisted state ------------------------------------------------------

    /** Stored *energy* reserve in SU. */
    private float reserve;
    /** Rotation direction (+1/-1), learned from the foreign source. */
    private int spinSign = 1;
    /** Current operating mode. */
    private Mode mode = Mode.IDLE;
    /** True once the reserve hit its floor; cleared after recovering {@link #RECOVERY_FRACTION} of capacity. */
    private boolean depleted;
    /** Manually parked by the user: stays idle until explicitly released. */
    private boolean parked;
    /** Installed tier (0=T1 … {@link #MAX_TIER}). Multiplies capacity and per-SU rates. */
    private int tier = 0;
    /**
     * The signed output speed pushed to the network. Compared against its last value to
     * detect a change and write the generator rotation + open the settle window.
     * {@link #getGeneratedSpeed()} reports it.
     */
    private float outputSpeed;

    /**
     * Last comparator bucket actually published via
     * {@code Level#updateNeighbourForOutputSignal}. Sentinel -1 forces the
     * first read to notify any neighbour that polled the wheel just after
     * placement.
     */
    private int comparatorBucket = -1;

    /** Server-tick countdown to the next sync. */
    private int sendCooldown;

    /** Charge draw per second applied this tick, and its fraction of the full charge power. */
    private float chargeLoad;      // chargeDraw / full charge power
    /**
     * Per-second figure after the room cap; the reserve gains one twentieth of it each tick.
     */
    private float chargeDraw;      // stress drawn into the reserve per second
    /** Last stress capacity pushed to the network. */
    private float lastPushedCapacity = Float.NaN;
    /** Visual state waiting to be applied, and the ticks left before it is. */
    private Mode pendingVisual;
    /**
     * Counts down from VISUAL_SETTLE_TICKS while the same pending mode persists; a different mode
     * restarts it.
     */
    private int pendingVisualTicks;
    /** Last-synced quantized state, for change detection. */
    private long lastSyncSignature = Long.MIN_VALUE;

    // ---- Bank + finite reserve ------------------------------------------------

    /** Members of this wheel's own kinetic network (itself + other flywheel BEs), for the bank sum. */
    private final List<KineticFlywheelBE> bankGroup = new ArrayList<>();
    /**
     * Decremented on every bankGroup() call; the group is rebuilt when it runs out or the network
     * id differs from the cached one.
     */
    private int bankRefreshTicks;
    /**
     * Null while the wheel has no network; Objects.equals treats two nulls as equal, so staying
     * disconnected does not force rebuilds.
     */
    private Long bankNetworkKey; // key the cached group was built from — a changed key rebuilds now.

    /** Last foreign shaft speed seen; the Auto hold target. */
    private float learnedRpm;
    /** Consecutive ticks spent discharging. */
    private int sourcingTicks;
    /** Assist latch: source alongside a heavily loaded foreign network (with hysteresis). */
    private boolean assistEngaged;

    /** Bank summary for display: member count, average charge and total output. Synced to clients. */
    private int bankSize = 1;
    /**
     * Only computed on the server by refreshBankSummary; on the client these fields hold the
     * values read from sync packets.
     */
    private float bankAverageCharge;
    private float bankTotalOutput;
    /** Stress this wheel is delivering while discharging. */
    private float lastOutputStress;
    /** Charge latch: bank from a lightly loaded foreign network (with hysteresis). */
    private boolean chargeEngaged;
    /** True while a foreign source exists but neither latch lets the wheel act. */
    private boolean waitingForSurplus;
    /** True while a redstone signal holds the wheel idle. */
    private boolean redstoneHeld;
    /** Speed factor (fraction of the target RPM) while sourcing without a foreign source. */
    private float speedFactor = 1f;

    /** Ticks left after a speed change before steering or overstress halts may act. */
    private int speedSettleTicks;
    /** Ticks since the speed factor last changed. */
    private int factorStableTicks;
    /** Foreign load per RPM, learned while a foreign source runs. */
    private float learnedLoadPerRpm;
    /** Combined output of group members able to take over, learned while a foreign source runs. */
    private float backupCapacity;
    /** Commanded output RPM (0 = none) and the ticks until the command lapses. */
    private float commandedRpm;
    /**
     * Reset to 30 by each commandOutputRpm call and counted down in serverTick; reaching zero
     * clears commandedRpm.
     */
    private int commandTicks;

    /** Ticks remaining idle after an overstress halt. */
    private int overstressHoldTicks;
    /** Current hold length; doubles on each halt, reset after sustained clean sourcing. */
    private int overstressBackoff;
    /** True after an overstress halt; the re-arm cost is paid when the hold expires. */
    private boolean overstressDisarmed;
    /** Last stress impact pushed to the network. */
    private float lastPushedStress = Float.NaN;
    /** Stress impact per RPM while charging (charge draw / shaft speed). */
    private float chargeCoeff;

    // ---- Charge/Discharge Gear Values ---------------------------------------

    private static final BehaviourType<GearScrollOptionBehaviour<Gear>> CHARGE_GEAR_TYPE = new BehaviourType<>();
    /**
     * Each value box gets its own static type so the three behaviours stay distinct entries on the
     * block entity.
     */
    private static final BehaviourType<GearScrollOptionBehaviour<Gear>> DISCHARGE_GEAR_TYPE = new BehaviourType<>();
    private static final BehaviourType<FlywheelRpmScrollBehaviour> HOLD_RPM_TYPE = new BehaviourType<>();

    /**
     * These stay null until addBehaviours runs; every getter that reads them falls back to gear 0
     * or Auto while they are null.
     */
    private GearScrollOptionBehaviour<Gear> chargeGear;
    private GearScrollOptionBehaviour<Gear> dischargeGear;
    private FlywheelRpmScrollBehaviour holdRpmDial;

    /**
     * Replaced wholesale by setSettings and when read from a tag; setSettings ignores null.
     */
    private KineticFlywheelSettings settings = new KineticFlywheelSettings();

    // ---- Client-side visual (not synced / persisted) --------------------------

    private float clientAngle;
    /**
     * Angle from the previous client tick, kept so getRenderAngle can interpolate between ticks.
     */
    private float prevClientAngle;

    /**
     * Smoothed rotor speed; rotorPrimed makes the first client tick snap to the target instead of
     * easing up from 0.
     */
    private float rotorRpm;
    private boolean rotorPrimed;
    /** Sound cues consumed by the client effects. */
    private final FlywheelVoice.Cues cues = new FlywheelVoice.Cues();

    public KineticFlywheelBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    // ---- Value box behaviours: charge gear, discharge gear, hold RPM ----------

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);

    // Both gear callbacks force a re-push of stress and capacity: the charge gear changes
    // chargePower(), and the discharge gear changes output().
    chargeGear = new GearScrollOptionBehaviour<>(Gear.class,
            Component.translatable("block.create_stats.kinetic_flywheel.charge_gear"), this,
            new FlywheelValueBoxTransform(FlywheelValueBoxTransform.Slot.CHARGE_GEAR),
            CHARGE_GEAR_TYPE, "ChargeGear", 0);
    chargeGear.withCallback($ -> onGearChanged());
    behaviours.add(chargeGear);
        dischargeGear = new GearScrollOptionBehaviour<>(Gear.class,
            Component.translatable("block.create_stats.kinetic_flywheel.discharge_gear"), this,
            new FlywheelValueBoxTransform(FlywheelValueBoxTransform.Slot.DISCHARGE_GEAR),
            DISCHARGE_GEAR_TYPE, "DischargeGear", 1);
    dischargeGear.withCallback($ -> onGearChanged());
    behaviours.add(dischargeGear);

        holdRpmDial = new FlywheelRpmScrollBehaviour(
                Component.translatable("block.create_stats.kinetic_flywheel.hold_rpm"), this,
                new FlywheelValueBoxTransform(FlywheelValueBoxTransform.Slot.HOLD_RPM),
                HOLD_RPM_TYPE, "HoldRpm", 2);
        // The dial's upper bound is taken from the config when behaviours are added;
        // getHoldRpmSetting clamps again against the live rated speed.
        holdRpmDial.between(0, (int) ratedOutputRpm());
        // A dial value of 0 is shown as Auto, and holdTarget then falls back to the learned or
        // default speed.
        holdRpmDial.withFormatter($ -> $ == 0 ? "Auto" : $ + " RPM");
        holdRpmDial.withCallback($ -> onHoldRpmChanged());
        behaviours.add(holdRpmDial);

    }

    /** A hold RPM change is pushed to the network right away on the server. */
    private void onHoldRpmChanged() {
        // On the server only capacity is forced. Capacity per RPM depends on output() and the
        // current output speed, and the speed itself is re-derived on the next server tick.
        setChanged();
        if (level != null && !level.isClientSide()) {
            pushCapacity(true);
            sendData();
        }
    }

    /** User hold-RPM setting: 0 = Auto; otherwise an explicit 1..ratedRPM. */
    public int getHoldRpmSetting() {
        // Example: a dial left at 200 after the config max drops to 128 reads back as 128.
        return holdRpmDial == null ? 0 : Mth.clamp(holdRpmDial.getValue(), 0, (int) ratedOutputRpm());
    }

    private void onGearChanged() {
        // A gear change alters both the charge stress and the discharge capacity.
        pushStress(true);
        pushCapacity(true);
    }

    /**
     * Both gear indices are clamped to the multiplier arrays so a stray stored value can never
     * index out of range.
     */
    public int getChargeGearIndex() { return chargeGear == null ? 0 : Mth.clamp(chargeGear.getValue(), 0, CHARGE_GEAR_MULT.length - 1); }

    public int getDischargeGearIndex() { return dischargeGear == null ? 0 : Mth.clamp(dischargeGear.getValue(), 0, DISCHARGE_GEAR_MULT.length - 1); }

    /** Charge draw at full throttle in the selected charge gear. */
    public float getChargeFullLoadStress() { return chargePower(); }

    /** Actual charge draw applied this tick, for goggles/monitor. */
    public float getChargeDraw() { return mode == Mode.CHARGING ? chargeDraw : 0f; }

    /** Maximum network capacity offered in the selected discharge gear. */
    public float getDischargeMaxCapacity() { return output(); }

    /** Installed tier (0=T1 … {@link #MAX_TIER}). */
    public int getTier() { return tier; }
    /** Highest installable tier. */
    public int getMaxTier() { return MAX_TIER; }
    /** Flywheel count: tier 0 is one. */
    public int getFlywheelCount() { return tier + 1; }

    /** Max bankable reserve — tier-scaled. */
    public float capacity()  { return RESERVE_BASE * CAPACITY_TIER_MULT[Mth.clamp(tier, 0, MAX_TIER)]; }
    /** Stress capacity offered while discharging, in the selected discharge gear. */
    public float output()    { return OUTPUT_BASE * CAPACITY_TIER_MULT[Mth.clamp(tier, 0, MAX_TIER)] * DISCHARGE_GEAR_MULT[getDischargeGearIndex()]; }
    /**
     * Unlike output(), this omits the gear multiplier, so friction, which is derived from it, does
     * not change with the selected gear.
     */
    private float ratedOutput() { return OUTPUT_BASE * CAPACITY_TIER_MULT[Mth.clamp(tier, 0, MAX_TIER)]; }
    private float chargePower() { return CHARGE_BASE * CAPACITY_TIER_MULT[Mth.clamp(tier, 0, MAX_TIER)] * CHARGE_GEAR_MULT[getChargeGearIndex()]; }

    /**
     * Set the installed tier (clamped 0..{@link #MAX_TIER}): clamps the stored reserve
     * to the new capacity and re-pushes capacity and stress.
     */
    public void setTier(int newTier) {
        // A request for the current tier, after clamping, returns early and pushes nothing.
        int clamped = Mth.clamp(newTier, 0, MAX_TIER);
        if (clamped == tier) return;
        tier = clamped;
        // Clamp stored reserve into the (possibly smaller) new capacity — capacity is re-derived
        // from `tier` on read, so there is nothing else to recompute.
        reserve = Mth.clamp(reserve, 0f, capacity());
        // Forced pushes make the network see the new capacity and charge stress at once, rather
        // than waiting for the change to exceed the push threshold.
        pushCapacity(true);
        pushStress(true);
        setChanged();
        sendData();
    }

    public float getStoredRpm() {
        // The rotor speed the client draws for the current charge fraction, signed by the learned
        // direction.
        return spinSign * FlywheelVoice.rotorRpm(getChargePercent() / 100f);
    }
    /** What the wheel is actually pushing to the network right now (signed). */
    public float getOutputRpm() { return outputSpeed; }

    private float holdTarget() {
        int d = getHoldRpmSetting();
        // Priority: a nonzero dial value, then the learned foreign speed, then 32. Example: dial
        // on Auto, learned 48 → 48; nothing learned → 32; all results are capped at the rated
        // speed.
        return Math.min(d > 0 ? d : (learnedRpm > 0 ? learnedRpm : DEFAULT_HOLD_RPM), ratedOutputRpm());
    }

    private float targetRpm() {
        // An active command overrides the dial and the learned speed, capped at the rated speed.
        return commandedRpm > 0f ? Math.min(commandedRpm, ratedOutputRpm()) : holdTarget();
    }
    private float heldSpeed(float desired, float factor) {
        // The network's current absolute speed and whether a foreign source exists are passed
        // along, so the held speed can account for a shaft already being driven.
        return FlywheelBankPlan.heldSpeed(desired, ratedOutputRpm(), factor,
            hasForeignSource(), Math.abs(getTheoreticalSpeed()), EXTERNAL_EPS);
    }

    public float holdRpm() {
        return heldSpeed(holdTarget(), speedFactor);
    }
    /** Stored energy as a percentage of the tier-scaled capacity. */
    public float getChargePercent() { return Mth.clamp(reserve / capacity(), 0f, 1f) * 100f; }

    /** The id of this wheel's kinetic network, or {@code null} when disconnected. */
    public Long getNetworkKey() {
        if (!hasNetwork()) return null;
        KineticNetwork n = getOrCreateNetwork();
        return n == null ? null : n.id;
    }

    /** Signed output RPM for the current target and speed factor. */
    public float effectiveOutputRpm() {
        // The only place outputSpeed's sign comes from: spinSign is learned from the foreign
        // source, so a backup wheel keeps turning the network the same way.
        return spinSign * heldSpeed(targetRpm(), speedFactor);
    }

    /** Command an output RPM; the command lapses unless renewed within 30 ticks. */
    public void commandOutputRpm(float requested) {
        // Negative requests clamp to 0, and 0 means no command, so a request of 0 effectively
        // releases the override once it is stored.
        float rpm = Mth.clamp(requested, 0f, ratedOutputRpm());
        // The timer is renewed on every call, but setChanged and sendData run only when the
        // clamped value actually differs.
        commandTicks = 30;
        if (rpm != commandedRpm) {
            commandedRpm = rpm;
            setChanged();
            sendData();
        }
    }

    public void clearOutputCommand() {
        // Syncs only when a nonzero command is cleared; clearing the timer alone does not send
        // anything.
        if (commandTicks != 0) commandTicks = 0;
        if (commandedRpm != 0f) { commandedRpm = 0f; setChanged(); sendData(); }
    }

    public Mode getMode() { return mode; }
    /** Bank summary, refreshed with the bank group and synced to clients. */
    public int getBankSize() { return bankSize; }
    public float getBankAverageCharge() { return bankAverageCharge; }
    public float getBankTotalOutput() { return bankTotalOutput; }
    /**
     * Mode ordinal, matching the value persisted under the Mode key.
     */
    public int getModeIndex() { return mode.ordinal(); }

    /** Stress currently delivered while discharging. */
    public float getOutputStress() { return mode == Mode.DISCHARGING ? lastOutputStress : 0f; }

    public boolean isOverstressHalted() { return overstressHoldTicks > 0; }
    /** Seconds until the next over-stress re-arm attempt (0 when not halted) — for the overstress readout. */
    public float getReArmSeconds() { return overstressHoldTicks > 0 ? overstressHoldTicks / 20f : 0f; }
    /** Reserve cost of re-arming after an overstress hold, as a % of capacity. */
    public static float getReArmCostPercent() { return ARM_COST_FRACTION * 100f; }

    /** Redstone comparator signal: 0-15 tracks stored-energy percentage. */
    public int getComparatorOutput() {
        // Example: 50% charge gives 7.5, which Math.round lifts to 8; 3% gives 0.45, which rounds
        // to 0.
        return Mth.clamp(Math.round(getChargePercent() / 100f * 15f), 0, 15);
    }
    /** Charge draw as a fraction of the full charge power, exposed for goggles/monitor. */
    public float getChargeLoad() { return mode == Mode.CHARGING ? chargeLoad : 0f; }

    /** True while charging with a (nearly) full reserve. */
    public boolean isToppedOff() {
        // The 1 SU tolerance counts a reserve that friction keeps just below capacity as topped
        // off.
        return mode == Mode.CHARGING && reserve >= capacity() - 1.0f;
    }

    public boolean isLowReserve() {
        // Compared against the user's threshold from settings; the same threshold colours the
        // goggle charge bar.
        return getChargePercent() < settings.getLowReservePct();
    }

    // ---- Settings --------------------------------------------------------------

    public KineticFlywheelSettings getSettings() { return settings; }

    /** Apply settings from the UI (server). */
    public void setSettings(KineticFlywheelSettings next) {
        if (next == null) return;
        // Settings are swapped by reference, and the change reaches clients through sendData.
        this.settings = next;
        setChanged();
        sendData();
    }
    public boolean isDischargeArmed() { return settings.isDischargeArmed(); }

    /** Manually park: stop discharging and drop both latches. */
    public void forcePark() {
        parked = true;
        // Only a discharging wheel is dropped to IDLE here; a charging wheel keeps its mode until
        // decideMode returns IDLE on the next server tick because parked is set.
        if (mode == Mode.DISCHARGING) mode = Mode.IDLE;
        assistEngaged = false;
        chargeEngaged = false;
        setChanged();
        sendData();
    }
    /** Release from park and clear any overstress hold. */
    public void release() {
        // Clearing the backoff as well as the hold means the next halt after a release starts
        // again at the shortest hold. The charge latch is left alone and is re-evaluated on the
        // next tick.
        parked = false;
        overstressHoldTicks = 0;
        overstressBackoff = 0;
        // Clearing this skips the re-arm cost that tickIdle would otherwise charge when the hold
        // expires.
        overstressDisarmed = false;
        assistEngaged = false;
        setChanged();
        sendData();
    }
    public boolean isParked() { return parked; }
    public boolean isDepleted() { return depleted; }
    /** Charge % a depleted wheel must recover to before it may source again. */
    public static float getRecoveryPercent() { return RECOVERY_FRACTION * 100f; }

    /** True while a foreign source exists but the wheel is neither charging nor assisting. */
    public boolean isWaitingForSurplus() { return waitingForSurplus; }

    /** True while the user's live redstone signal is enforcing Mode.IDLE. */
    public boolean isRedstoneHeld() { return redstoneHeld; }

    /** True while discharging below the target speed. */
    public boolean isDerated() { return mode == Mode.DISCHARGING && speedFactor < 0.999f; }

    /** Client hum activity: the fraction of the active direction's budget in use. */
    public float getHumActivity() {
        // Each direction is normalised by its own budget, with a floor of 1 to avoid dividing by
        // zero; the inactive direction always contributes 0.
        float charge = mode == Mode.CHARGING ? chargeDraw / Math.max(chargePower(), 1f) : 0f;
        float discharge = mode == Mode.DISCHARGING ? lastOutputStress / Math.max(output(), 1f) : 0f;
        return FlywheelVoice.activity(mode == Mode.CHARGING, mode == Mode.DISCHARGING, charge, discharge);
    }

    /** Deduct the re-arm cost from the reserve. */
    private void payReArmCost() {
        // At tier 0 this costs 5% of 3,276,800 = 163,840 SU, and the reserve never drops below 0.
        reserve = Math.max(0f, reserve - ARM_COST_FRACTION * capacity());
    }

    /** Seconds the usable reserve lasts at the current output. */
    public float getEstimatedSustainSeconds() {
        if (mode != Mode.DISCHARGING) return 0f;
        // Only reserve above the floor counts, because sourcing stops at MIN_RESERVE.
        float usable = reserve - MIN_RESERVE;
        if (usable <= 0f) return 0f;
        return FlywheelBankPlan.sustainSeconds(usable, lastOutputStress, EFFICIENCY, friction());
    }

    // ---- Tick -----------------------------------------------------------------

    @Override public float getGeneratedSpeed() { return outputSpeed; }

    /** Magnitude of stress capacity we expose. Only present while Discharging. */
    @Override
    public float calculateAddedStressCapacity() {
        // Idle and charging wheels offer no capacity; lastCapacityProvided is zeroed too so
        // Create's bookkeeping sees the same value.
        if (mode != Mode.DISCHARGING) { lastCapacityProvided = 0f; return 0f; }
        // Capacity per RPM at the current output speed.
        float cap = output();
        float cur = Math.abs(outputSpeed);
        // The network multiplies capacity by speed, so this divides the full output by the current
        // speed. Example: 32,768 at 32 RPM gives 1,024 per RPM, which is 32,768 again at that
        // speed. The max with 1 avoids dividing by zero at a stopped output.
        float capacityPerRpm = cap / Math.max(cur, 1f);
        lastCapacityProvided = capacityPerRpm;
        return capacityPerRpm;
    }

    /** Charge draw as stress impact; only present while charging. */
    @Override
    public float calculateStressApplied() {
        // chargeCoeff is already a per-RPM impact, set in tickCharge as draw divided by shaft
        // speed.
        float imp = mode == Mode.CHARGING ? chargeCoeff : 0f;
        lastStressApplied = imp;
        return imp;
    }

    @Override
    public void tick() {
        super.tick();
        // Behaviours still tick through super.tick() before this guard.
        if (level == null) return;

        if (level.isClientSide) {
            clientTick();
            return;
        }
        serverTick();
    }

    // ---- Client ---------------------------------------------------------------

    private void clientTick() {
        prevClientAngle = clientAngle;
        // The ponder scene renders the network speed; in-world the rotor follows the charge level.
        boolean ponder = FlywheelClientFx.isPonder(level);
        // In-world the rotor speed follows stored charge, not network speed, so a charged wheel
        // keeps spinning visually even while the shaft is stopped.
        float rotorTarget = ponder ? Math.abs(getSpeed()) : FlywheelVoice.rotorRpm(getChargePercent() / 100f);
        if (!rotorPrimed) { rotorRpm = rotorTarget; rotorPrimed = true; }
        // Ease the rotor speed toward its target each client tick.
        rotorRpm += (rotorTarget - rotorRpm) * 0.05f;
        float visualSign = ponder ? Math.signum(getSpeed()) : spinSign;
        // One RPM is 360° per 1,200 ticks, which is 0.3° per tick, so the angle advances by rpm ×
        // 3 / 10 degrees.
        clientAngle += visualSign * rotorRpm * 3f / 10f;
        // Wrap the angle to keep float precision.
        if (Math.abs(clientAngle) > 3600f) {
            // Subtracting whole turns from both angles keeps the interpolation in getRenderAngle
            // unchanged. Example: 3,700° drops by 3,600° to 100°.
            float wrapped = 360f * (int) (clientAngle / 360f);
            clientAngle -= wrapped;
            prevClientAngle -= wrapped;
        }
        // Client effects run only in-world.
        if (!ponder) FlywheelClientFx.tick(this);
    }

    /** Client sound cues; consumed by the voice layer. */
    public FlywheelVoice.Cues getCues() { return cues; }

    /** Smoothed rotor speed as a display fraction. */
    public float getRotorFraction() { return rotorRpm / 128f; }

    // ---- Server ---------------------------------------------------------------

    private void serverTick() {
        Mode prevMode = mode;
        boolean prevHeld = redstoneHeld;
        // Sampled each tick; the previous value is kept so a change in the signal counts as a
        // structural change for pushes and sync.
        redstoneHeld = level.hasNeighborSignal(worldPosition);
        // An output command lapses unless it is renewed.
        if (commandTicks > 0 && --commandTicks == 0 && commandedRpm != 0f) {
            // Reached only on the tick the countdown hits zero without a renewal, so the wheel
            // falls back to the dial or the learned speed.
            commandedRpm = 0f;
            sendData();
        }

        // Learn speed, direction and load from a running foreign source.
        boolean foreignPresent = hasForeignSource();
        // Learning needs a shaft turning faster than 1 RPM. When the foreign source stops, the
        // last learned speed, load per RPM and backup capacity are kept for the backup start.
        if (foreignPresent) {
            float shaft = getTheoreticalSpeed();
            if (Math.abs(shaft) > EXTERNAL_EPS) {
                learnedRpm = Math.abs(shaft);
                spinSign = shaft >= 0f ? 1 : -1;
                // Load per RPM lets backupStartFactor estimate the foreign load at whatever speed
                // the bank will hold after a takeover.
                learnedLoadPerRpm = loadWithoutBanks() / learnedRpm;
                backupCapacity = backupCapacityOfGroup();
            }
        }

        // Runs before decideMode so a reserve that just reached the floor or recovered is seen by
        // this tick's readiness check.
        updateDepletedLatch();

        // Assist is updated before charge because updateChargeLatch forces charging off while
        // assist is engaged.
        updateAssistLatch(foreignPresent);
        updateChargeLatch(foreignPresent);
        mode = decideMode(foreignPresent);

        // The speed factor is seeded only on the tick a backup takeover starts; while a foreign
        // source runs, or when not discharging, it stays at 1.
        if (mode == Mode.DISCHARGING && !foreignPresent) {
            if (prevMode != Mode.DISCHARGING) {
                speedFactor = backupStartFactor();
                factorStableTicks = 0;
            }
        } else {
            speedFactor = 1f;
        }

        // Waiting: a foreign source exists but no latch lets the wheel act.
        waitingForSurplus = foreignPresent && !assistEngaged && !chargeEngaged
            && !redstoneHeld && !parked && overstressHoldTicks == 0 && getChargePercent() < 99f;

        // Counts consecutive discharging ticks; the overstress grace period and the backoff reset
        // both read it.
        sourcingTicks = mode == Mode.DISCHARGING ? sourcingTicks + 1 : 0;

        if (speedSettleTicks > 0) speedSettleTicks--;
        // Increments every tick so the steering code can tell how long the factor has been stable.
        factorStableTicks++;
        if (mode == Mode.DISCHARGING && !foreignPresent) steerBackupSpeed();

        // A mode body may change mode itself (tickDischarge falls to IDLE), which is why the
        // output speed is computed after it.
        switch (mode) {
            case IDLE        -> tickIdle();
            case CHARGING    -> tickCharge();
            case DISCHARGING -> tickDischarge(foreignPresent);
        }

        // Push a changed output speed and open the settle window.
        float out = (mode == Mode.DISCHARGING) ? effectiveOutputRpm() : 0f;
        // The exact float comparison means any change in the computed speed rotates the generator
        // and opens a 10-tick window in which steering and overstress halts wait.
        if (out != outputSpeed) {
            outputSpeed = out;
            updateGeneratedRotation();
            speedSettleTicks = SPEED_SETTLE_TICKS;
        }

        updateVisualState();
        // Called every tick so the cached group's countdown and the bank summary advance even if
        // no other step asked for the group.
        bankGroup();
        // A mode or redstone change forces stress and capacity pushes and an immediate client
        // sync; otherwise pushes happen only past the 0.5 threshold.
        boolean structural = mode != prevMode || redstoneHeld != prevHeld;
        pushStress(structural);
        pushCapacity(structural);
        refreshComparator();
        emitParticles();
        maybeSync(structural);
    }

    /** The bank's speed leader steers the shared speed factor against the network's load,
     * holding it during a settle window or while the shaft is stopped. */
    private void steerBackupSpeed() {
        List<KineticFlywheelBE> group = bankGroup();
        // Only the leader steers, and only outside a settle window and while this wheel outputs a
        // speed. This keeps several wheels from adjusting the shared factor in the same tick.
        if (speedSettleTicks > 0 || outputSpeed == 0f || !isSpeedLeader(group)) return;
        // A shaft at or below 1 RPM gives no meaningful load reading to steer against.
        if (Math.abs(getTheoreticalSpeed()) <= 1f) return;
        float effort = sourcingCapacity(group);
        float steered = FlywheelBankPlan.steerFactor(speedFactor, effort, stress, isOverStressed(),
                factorStableTicks, DERATE_LOADING, DERATE_DROP_ABOVE, DERATE_RAISE_BELOW, DERATE_RAISE_TICKS);
        // The lower bound keeps the held speed at or above MIN_HOLD_RPM; the upper bound stops
        // steering from ever exceeding the target.
        steered = Mth.clamp(steered, minimumFactor(), 1f);
        // Changes worth less than a quarter RPM are ignored. Example: a factor moving from 0.500
        // to 0.502 at a target of 64 RPM is a 0.128 RPM change and is skipped.
        if (Math.abs(steered - speedFactor) * targetRpm() < 0.25f) return;
        applyGroupFactor(group, steered);
    }

    private void applyGroupFactor(List<KineticFlywheelBE> group, float steered) {
        // Every discharging member gets the same factor first; rotations are applied afterwards,
        // so each member's speed is computed before any of them updates the network.
        List<KineticFlywheelBE> commits = new ArrayList<>();
        for (KineticFlywheelBE be : group) {
            if (be.mode != Mode.DISCHARGING || be.isRemoved()) continue;
            be.speedFactor = steered;
            be.factorStableTicks = 0;
            float rpm = be.effectiveOutputRpm();
            if (rpm != be.outputSpeed) { be.outputSpeed = rpm; commits.add(be); }
        }
        // Boolean ordering puts members whose hasSource() is false ahead of those where it is true
        // when the new rotations are applied.
        commits.sort(Comparator.comparing(KineticBlockEntity::hasSource));
        for (KineticFlywheelBE be : commits) {
            be.updateGeneratedRotation();
            be.speedSettleTicks = SPEED_SETTLE_TICKS;
        }
    }

    /** The leader is the first discharging wheel in the bank's position order. */
    private boolean isSpeedLeader(List<KineticFlywheelBE> group) {
        for (KineticFlywheelBE be : group) {
            // The group is sorted by position on every wheel, so all members agree on the same
            // leader.
            if (be.mode == Mode.DISCHARGING && !be.isRemoved()) return be == this;
        }
        // A wheel that finds no discharging member counts itself as leader.
        return true;
    }

    private static float sourcingCapacity(List<KineticFlywheelBE> group) {
        float total = 0f;
        for (KineticFlywheelBE w : group) {
            // Sums full output() rather than current delivery, so steering compares the network
            // load against what the sourcing bank could offer.
            if (w.mode == Mode.DISCHARGING && !w.isRemoved()) total += w.output();
        }
        return total;
    }

    /** Whether this wheel could take over sourcing if the foreign source stopped. */
    private boolean canTakeOver() {
        // Mirrors decideMode's readiness, minus the held-speed check, and also requires the wheel
        // to be free to act: not parked, not held by redstone and not in an overstress hold.
        return settings.isDischargeArmed() && !depleted && reserve > MIN_RESERVE
            && !parked && !redstoneHeld && overstressHoldTicks == 0;
    }

    private float backupCapacityOfGroup() {
        float total = 0f;
        // Computed while the foreign source runs, so the bank already knows its takeover budget on
        // the tick the source stops.
        for (KineticFlywheelBE w : bankGroup()) if (w.canTakeOver()) total += w.output();
        return total;
    }

    private float minimumFactor() {
        float rpm = targetRpm();
        // Example: a 64 RPM target gives 4 / 64 = 0.0625; targets below 4 RPM give 1, so no
        // derating happens at all.
        return rpm > 0f ? Math.min(1f, MIN_HOLD_RPM / rpm) : 1f;
    }

    private float backupStartFactor() {
        // Falls back to this wheel's own output when the group had no ready wheels while the
        // foreign source ran.
        float budget = backupCapacity > 0f ? backupCapacity : output();
        // The learned load per RPM times the target estimates the load at full target speed; the
        // start factor is then clamped between the minimum and 1.
        return Mth.clamp(FlywheelBankPlan.startFactor(budget,
                learnedLoadPerRpm * targetRpm(), DERATE_LOADING, DERATE_DROP_ABOVE), minimumFactor(), 1f);
    }

    /** Whether slowing the bank down could carry the current load. */
    private boolean slowingCanCarry() {
        // stress is the load at the current reduced speed; dividing by the factor scales it back
        // to the target speed. Example: 8,000 SU at factor 0.5 → 16,000 SU. The floor of 0.001
        // avoids dividing by zero.
        float scaledLoad = stress / Math.max(speedFactor, 1e-3f);
        // Slowing helps only if the factor that fits this load at 90% loading stays at or above
        // the minimum factor.
        return FlywheelBankPlan.fitFactor(sourcingCapacity(bankGroup()), scaledLoad, DERATE_LOADING) >= minimumFactor();
    }

    /** Push charge stress to the network when it changed beyond {@link #STRESS_PUSH_EPS} or when forced. */
    private void pushStress(boolean force) {
        if (level == null || level.isClientSide || !hasNetwork()) return;
        float impact = calculateStressApplied();
        // A NaN last value means nothing was pushed yet, so the first call always pushes.
        if (force || Float.isNaN(lastPushedStress) || Math.abs(impact - lastPushedStress) > STRESS_PUSH_EPS) {
            getOrCreateNetwork().updateStressFor(this, impact);
            lastPushedStress = impact;
        }
    }

    // ---- Bank (shared-reserve flywheel group) ---------------------------------

    /**
     * Cache the flywheels on this wheel's kinetic network (including itself), sorted by
     * position, and refresh the bank summary. Rebuilt periodically and immediately when
     * the network key changes.
     */
    private List<KineticFlywheelBE> bankGroup() {
        // The client never rebuilds and returns whatever list it holds, which by default holds no
        // members.
        if (level == null || level.isClientSide) return bankGroup;
        Long key = getNetworkKey();
        boolean topologyDelta = !Objects.equals(key, bankNetworkKey);
        // Returns the cache unless the countdown has run out or the network id changed.
        if (--bankRefreshTicks > 0 && !topologyDelta) return bankGroup;
        bankRefreshTicks = BANK_REFRESH_TICKS;
        bankNetworkKey = key;
        bankGroup.clear();
        // The wheel itself always comes first, so a disconnected wheel still forms a bank of one.
        bankGroup.add(this);
        if (hasNetwork()) {
            var net = getOrCreateNetwork();
            if (net != null) {
                for (var member : net.members.keySet()) {
                    // Removed block entities are skipped so a just-broken flywheel stops
                    // contributing to shares and sums.
                    if (member != this && member instanceof KineticFlywheelBE f && !f.isRemoved())
                        bankGroup.add(f);
                }
            }
        }
        // Sorting by packed position gives every member the same order, which isSpeedLeader relies
        // on.
        bankGroup.sort(Comparator.comparingLong(f -> f.getBlockPos().asLong()));
        refreshBankSummary();
        return bankGroup;
    }

    private void refreshBankSummary() {
        int n = 0;
        float chargeSum = 0f;
        float outputSum = 0f;
        for (KineticFlywheelBE w : bankGroup) {
            n++;
            chargeSum += w.getChargePercent();
            outputSum += w.output();
        }
        // The group always contains this wheel, so the Math.max(1, n) floor is a guard that never
        // changes the count here.
        bankSize = Math.max(1, n);
        bankAverageCharge = n > 0 ? chargeSum / n : 0f;
        bankTotalOutput = outputSum;
    }

    /** True if a non-flywheel source drives this wheel's network (server only). */
    public boolean hasForeignSource() {
        // Client side and disconnected wheels report no foreign source, so learning and the
        // latches run on the server only.
        if (level == null || level.isClientSide || !hasNetwork()) return false;
        var net = getOrCreateNetwork();
        if (net == null) return false;
        for (var member : net.sources.keySet()) {
            // Flywheels are excluded by type, and a member must still report isSource() and not be
            // removed to count as foreign.
            if (!(member instanceof KineticFlywheelBE) && member.isSource()
                    && !member.isRemoved()) return true;
        }
        return false;
    }

    /** Assist latch: engage when the foreign load nears the foreign capacity, release when it falls back. */
    private void updateAssistLatch(boolean foreignPresent) {
        // Without a foreign source assist means nothing, so the latch is cleared and restarts from
        // off when a source returns.
        if (!foreignPresent) { assistEngaged = false; return; }
        assistEngaged = FlywheelBankPlan.assistLatch(assistEngaged, loadWithoutBanks(),
                capacityWithoutBanks(), ASSIST_ENGAGE, ASSIST_RELEASE);
    }

    private void updateChargeLatch(boolean foreignPresent) {
        // Charging needs a foreign source and is blocked by assist, park or redstone; each of
        // these also resets the latch so it re-engages from scratch.
        if (!foreignPresent || assistEngaged || parked || redstoneHeld || !hasNetwork()) {
            chargeEngaged = false;
            return;
        }
        chargeEngaged = FlywheelBankPlan.chargeLatch(chargeEngaged, loadWithoutBanks(),
                capacityWithoutBanks(), CHARGE_ENGAGE, CHARGE_RELEASE);
    }

    /**
     * Depleted when the reserve reaches its floor; cleared once it recovers to
     * {@link #RECOVERY_FRACTION} of capacity.
     */
    private void updateDepletedLatch() {
        if (depleted) {
            // Example at tier 0: once depleted, the wheel must climb back to 15% × 3,276,800 =
            // 491,520 SU before it may source again, which stops it from flickering on and off
            // around the 250 SU floor.
            if (reserve >= RECOVERY_FRACTION * capacity()) depleted = false;
        } else if (reserve <= MIN_RESERVE) {
            depleted = true;
        }
    }

    /** Network capacity excluding what sourcing flywheels in the bank contribute. */
    private float capacityWithoutBanks() {
        float own = 0f;
        for (var w : bankGroup()) if (w.isSource()) own += w.output();
        // Uses the inherited network capacity field, not capacity(), minus the full output of
        // every bank member that is currently a source; clamped so it never goes negative.
        return Math.max(0f, capacity - own);
    }

    public boolean isAssisting() { return assistEngaged && mode == Mode.DISCHARGING; }

    /**
     * This wheel's share of the bank's demand, split by {@link FlywheelBankPlan} over the
     * usable reserves and outputs of the discharging members.
     */
    private float shareOfDemand(float load) {
        List<KineticFlywheelBE> groupList = bankGroup();
        // A lone wheel takes the whole load, clamped to between 0 and its own output.
        if (groupList.size() <= 1) return Math.min(Math.max(0f, load), output());
        KineticFlywheelBE[] group = groupList.toArray(KineticFlywheelBE[]::new);
        int n = group.length;
        float[] reserves = new float[n], outputs = new float[n];
        int self = -1;
        for (int i = 0; i < n; i++) {
            KineticFlywheelBE w = group[i];
            if (w == this) self = i;
            // Only discharging members above the floor take part; their weights are the reserve
            // above the floor and their output, and all others get zero.
            boolean sourcing = w.mode == Mode.DISCHARGING && w.reserve > MIN_RESERVE;
            reserves[i] = sourcing ? Math.max(0f, w.reserve - MIN_RESERVE) : 0f;
            outputs[i] = sourcing ? w.output() : 0f;
        }
        // A wheel that is not sourcing, or missing from its own group, takes no share.
        if (self < 0 || outputs[self] <= 0f) return 0f;
        return FlywheelBankPlan.share(load, reserves, outputs)[self];
    }

    // ---- Physics --------------------------------------------------------------

    /** Friction: what bleeds from the reserve per second (scales with tier). */
    private float friction() {
        // Example: tier 0 bleeds 0.005 × 32,768 = 163.84 SU per second, or about 8.19 per tick.
        return FRICTION_FLOOR * ratedOutput();
    }

    /** Charge power available from the foreign network's spare capacity, shared among charging members by free room. */
    private float availableChargePower() {
        if (!hasNetwork()) return 0f;
        // This wheel's free room; activeRoom sums the free room of charging members, so the spare
        // power can be split in proportion to room.
        float capacityRoom = Math.max(0f, capacity() - reserve);
        float activeRoom = 0f;
        for (KineticFlywheelBE be : bankGroup()) {
            if (be.mode == Mode.CHARGING) activeRoom += Math.max(0f, be.capacity() - be.reserve);
        }
        // Only 90% of the foreign spare capacity is offered. Example: capacity 100,000 and load
        // 60,000 give 36,000.
        float growthRate = Math.max(0f, capacityWithoutBanks() - loadWithoutBanks()) * CHARGE_HEADROOM_MARGIN;
        return FlywheelBankPlan.chargeShare(growthRate, capacityRoom, activeRoom);
    }

    /** Network load excluding the bank's own charge stress. */
    private float loadWithoutBanks() {
        // Each member's charge impact per RPM times its shaft speed is the stress it adds. The
        // last pushed impact is preferred over chargeCoeff because that is what the network
        // actually holds.
        float ownContribution = 0f;
        for (KineticFlywheelBE be : bankGroup())
            ownContribution += (Float.isNaN(be.lastPushedStress) ? be.chargeCoeff : be.lastPushedStress)
                * Math.abs(be.getTheoreticalSpeed());
        return Math.max(0f, stress - ownContribution);
    }

    /**
     * Push our stress capacity when it changed beyond {@link #STRESS_PUSH_EPS} against the
     * last-pushed value, or when {@code force} is set (e.g. on a mode change).
     */
    private void pushCapacity(boolean force) {
        if (level == null || level.isClientSide || !hasNetwork()) return;
        float newCapacity = calculateAddedStressCapacity();
        // A NaN last value forces the first push after load.
        if (force || Float.isNaN(lastPushedCapacity) || Math.abs(newCapacity - lastPushedCapacity) > STRESS_PUSH_EPS) {
            notifyStressCapacityChange(newCapacity);
            lastPushedCapacity = newCapacity;
        }
    }

    /** Operating decision, in priority order:
     *
     *   1. Redstone hold, park or an overstress hold → IDLE.
     *   2. Without a foreign source, a ready wheel DISCHARGES.
     *   3. With one, it discharges while assisting, otherwise CHARGES while the charge latch is on.
     *   4. otherwise IDLE. */
    private Mode decideMode(boolean foreignPresent) {
        // Hard holds win over everything, including a running assist or charge latch.
        if (redstoneHeld || parked || overstressHoldTicks > 0) return Mode.IDLE;

        // Ready: armed, not depleted, above the floor, and able to hold a useful speed.
        boolean ready = settings.isDischargeArmed() && !depleted && reserve > MIN_RESERVE
            && heldSpeed(targetRpm(), 1f) >= MIN_HOLD_RPM;

        // Without a foreign source the wheel is a backup: it discharges whenever ready, with no
        // latch involved.
        if (!foreignPresent) return ready ? Mode.DISCHARGING : Mode.IDLE;

        // With a foreign source an assisting wheel that is not ready stays IDLE instead of falling
        // through to charging.
        if (assistEngaged) return ready ? Mode.DISCHARGING : Mode.IDLE;
        return chargeEngaged ? Mode.CHARGING : Mode.IDLE;
    }

    // ---- Mode bodies ----------------------------------------------------------

    /**
     * CHARGE — draw stress from the spinning network and bank it as reserve (capped at capacity).
     */
    private void tickCharge() {
        // A shaft at or below 1 RPM cannot carry a stress impact, and chargeCoeff divides by this
        // speed.
        float rpm = Math.abs(getTheoreticalSpeed());
        if (rpm <= 1f) { clearChargeState(); return; }

        // Friction is charged before the room is measured, so a full wheel keeps drawing just
        // enough to replace what friction bleeds.
        reserve = Math.max(0f, reserve - friction() / 20f);
        float room = capacity() - reserve;

        // Full charge power in the selected gear; nothing to draw when full.
        float payload = chargePower();
        if (room <= 0f) { clearChargeState(); return; }

        // Ramp the draw up by CHARGE_SLEW of full power per tick; drop it immediately.
        float targetDemand = Math.min(payload, availableChargePower());
        // Rising demand is capped at 2.5% of full power per tick, so 0 to full takes 40 ticks;
        // falling demand drops at once so the network is never overdrawn.
        float demand = chargeDraw < targetDemand
            ? Math.min(targetDemand, chargeDraw + payload * CHARGE_SLEW) : targetDemand;

        // Per-second figures become per-tick amounts by dividing by 20.
        float dEU    = demand / 20f;  // reserve gained this tick, before the headroom cap
        float taken = Math.min(dEU, room);
        // The draw is recomputed from what was actually taken, so a nearly full wheel reports, and
        // pushes, only the stress it used.
        chargeDraw      = taken * 20f;         // actual draw after the headroom cap
        reserve        = Mth.clamp(reserve + taken, 0f, capacity());

        // Example: 6,400 SU per second at 64 RPM gives 100 per RPM, which calculateStressApplied
        // reports and the network multiplies back by speed.
        chargeCoeff     = chargeDraw / rpm;    // K = draw/ω
        chargeLoad      = Mth.clamp(chargeDraw / Math.max(payload, 1e-4f), 0f, 1f);
    }

    /**
     * DISCHARGE — cover this wheel's share of the demand the foreign sources can't, draining
     * the reserve; halt with a growing hold on overstress.
     */
    private void tickDischarge(boolean foreignPresent) {
        // Stop at the reserve floor or when discharge is disarmed.
        if (reserve <= MIN_RESERVE || !settings.isDischargeArmed()) {
            // Disarming alone does not latch depletion; only reaching the floor does.
            depleted |= reserve <= MIN_RESERVE;
            mode = Mode.IDLE;
            lastOutputStress = 0f;
            clearChargeState();
            return;
        }

        // HALT: overstress alongside a foreign source, or one that slowing the bank can't relieve.
        if (sourcingTicks > OVERSTRESS_SETTLE_TICKS && speedSettleTicks == 0
                && isOverStressed() && (foreignPresent || !slowingCanCarry())) {
            // A halt also drops assist so the wheel does not re-engage on the tick its hold
            // begins.
            mode = Mode.IDLE;
            assistEngaged = false;
            overstressDisarmed = true;
            lastOutputStress = 0f;
            // The first halt holds for OVERSTRESS_RETRY_TICKS; each later one doubles, capped at
            // OVERSTRESS_MAX_RETRY_TICKS.
            overstressBackoff = overstressBackoff <= 0
                ? OVERSTRESS_RETRY_TICKS : Math.min(overstressBackoff * 2, OVERSTRESS_MAX_RETRY_TICKS);
            overstressHoldTicks = overstressBackoff;
            overstressBurst();
            return;
        }

        // Reset the backoff if we held cleanly for a while without re-halting.
        if (sourcingTicks > TRIP_RESET_TICKS) overstressBackoff = 0;

        // The demand is the part of the load that non-bank capacity cannot cover, split across the
        // bank; it is zero when the foreign sources cover everything.
        float demand = shareOfDemand(Math.max(0f, stress - capacityWithoutBanks()));
        lastOutputStress = demand;
        // The drain rate comes per second from load, efficiency and friction, and is divided by 20
        // for one tick; the reserve is then floored at 0.
        reserve          -= FlywheelBankPlan.drainPerSecond(demand, EFFICIENCY, friction()) / 20f;
        reserve          = Math.max(0f, reserve);
    }

    /** IDLE: clear draws, count down any overstress hold and bleed friction. */
    private void tickIdle() {
        clearChargeState();
        lastOutputStress = 0f;
        // The hold counts down only while idle, and decideMode keeps the wheel idle until it
        // reaches zero.
        if (overstressHoldTicks > 0) {
            overstressHoldTicks--;
            // The re-arm cost applies once per halt, on the tick the hold expires, and only if a
            // halt set overstressDisarmed; release() clears that flag first.
            if (overstressHoldTicks == 0 && overstressDisarmed) {
                // Hold expired: re-arming an armed wheel above its floor costs part of the reserve.
                overstressDisarmed = false;
                // A wheel that is disarmed, depleted or at the floor re-arms without paying.
                if (settings.isDischargeArmed() && !depleted
                        && reserve > MIN_RESERVE) {
                    payReArmCost();
                }
            }
        }
        // Friction bleeds the reserve while idle.
        if (reserve > 0f) reserve = Math.max(0f, reserve - friction() / 20f);
    }

    private void clearChargeState() {
        chargeDraw = 0f;
        chargeCoeff = 0f;
        chargeLoad = 0f;
    }

    private void updateVisualState() {
        if (level == null) return;
        BlockState state = getBlockState();
        // A block of another type, such as one swapped in by other code, is left untouched.
        if (!(state.getBlock() instanceof KineticFlywheelBlock)) return;

        KineticFlywheelBlock.VisualState next = switch (mode) {
            case IDLE -> KineticFlywheelBlock.VisualState.IDLE;
            case CHARGING -> KineticFlywheelBlock.VisualState.CHARGING;
            case DISCHARGING -> KineticFlywheelBlock.VisualState.DISCHARGING;
        };
        // When the block already shows the right state, any pending change is dropped.
        if (state.getValue(KineticFlywheelBlock.VISUAL_STATE) == next) {
            pendingVisual = null;
            return;
        }
        // A new target mode starts the countdown; the block state is not touched yet.
        if (pendingVisual != mode) {
            pendingVisual = mode;
            pendingVisualTicks = VISUAL_SETTLE_TICKS;
            return;
        }
        // The state is written on the fifth consecutive matching tick after the one that started
        // the countdown, so brief mode flickers never cause block updates.
        if (--pendingVisualTicks > 0) return;
        pendingVisual = null;
        // UPDATE_CLIENTS sends the change to clients without the neighbour updates that a full
        // block update causes.
        level.setBlock(worldPosition, state.setValue(KineticFlywheelBlock.VISUAL_STATE, next), Block.UPDATE_CLIENTS);
    }

    /** Notify neighbours only when the 0-15 comparator output changes. */
    private void refreshComparator() {
        if (level == null) return;
        int out = getComparatorOutput();
        // The -1 starting value guarantees one notification on the first server tick, whatever the
        // charge.
        if (out != comparatorBucket) {
            comparatorBucket = out;
            level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
        }
    }

    /**
     * Push a client sync on CHANGE, checked at a throttled rate against a quantized state
     * long. A mode or redstone change syncs immediately.
     */
    private void maybeSync(boolean changed) {
        // A structural change zeroes the cooldown so the sync below happens this tick.
        if (changed) sendCooldown = 0;
        if (sendCooldown > 0) { sendCooldown--; return; }
        // Without a structural change the signature is checked at most once every 9 ticks: this
        // check, then 8 skipped ticks.
        sendCooldown = 8;
        long sig = syncSignature();
        // A structural change sends even when the signature is unchanged.
        if (!changed && sig == lastSyncSignature) return;
        lastSyncSignature = sig;
        sendData();
        setChanged();
    }

    /**
     * Quantized sync fingerprint covering the fields the client reads. Bucketed so small
     * per-tick movement doesn't trigger a resend, but a meaningful change does.
     */
    private long syncSignature() {
        // Charge 0–100% gives 0–200 in half-percent steps, which fits the low 16 bits.
        long charge = Math.round(getChargePercent() * 2f);            // 0.5% buckets
        // Combined charge and output stress in steps of 64 SU, masked to 18 bits below.
        long pow = Math.round((lastOutputStress + chargeDraw) / 64f);
        long hold = overstressHoldTicks > 0 ? 1 : 0;
    long assist = assistEngaged ? 1 : 0;
        long depl = depleted ? 1 : 0;
        long waiting = waitingForSurplus ? 1 : 0;
        // Masked to 12 bits, so negative speeds wrap into the field. Example: −32 RPM gives −128,
        // stored as 3,968.
        long spdQ = Math.round(outputSpeed * 4f);                     // quarter-RPM steps
        long held = redstoneHeld ? 1 : 0;
        long parked = this.parked ? 1 : 0;
        // Fields are packed high to low: flags at bits 61–58, mode in bits 57–56, hold and assist
        // at 55 and 54, bank size in 8 bits from 46, power in 18 bits from 28, speed in 12 bits
        // from 16 and charge in the low 16 bits.
        return (held << 61) | (parked << 60) | (depl << 59) | (waiting << 58)
             | (long) mode.ordinal() << 56 | (hold << 55) | (assist << 54)
             | ((long) (bankSize & 0xFF)) << 46 | ((pow & 0x3FFFFL) << 28)
             | ((spdQ & 0xFFFL) << 16) | (charge & 0xFFFFL);
    }

    private void emitParticles() {
        // Sparks appear only on server game ticks divisible by 6, and only while stress is
        // actually being delivered.
        if (!(level instanceof ServerLevel sl)) return;
        // Discharging: occasional electric spark while delivering output.
        if (mode == Mode.DISCHARGING && lastOutputStress > 0f && level.getGameTime() % 6 == 0) {
            sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, worldPosition.getX() + 0.5,
                worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5, 1, 0.34, 0.34, 0.34, 0.0);
        }
    }

    /** The over-stress burst (smoke + crits) — fired once when the wheel halts. */
    private void overstressBurst() {
        if (!(level instanceof ServerLevel sl)) return;
        double cx = worldPosition.getX() + 0.5, cy = worldPosition.getY() + 0.5, cz = worldPosition.getZ() + 0.5;
        // Sent from the server, so every nearby client sees the burst without any extra sync.
        sl.sendParticles(ParticleTypes.SMOKE, cx, cy + 0.2, cz, 12, 0.26, 0.26, 0.26, 0.02);
        sl.sendParticles(ParticleTypes.CRIT, cx, cy, cz, 8, 0.3, 0.3, 0.3, 0.05);
    }

    // ---- Client angle ---------------------------------------------------------

    /** Interpolated rotor angle for the renderer. */
    public float getRenderAngle(float partialTick) {
        // partialTick runs from 0 to 1 between client ticks; the angle wrap shifts both ends by
        // the same amount so this stays smooth.
        return Mth.lerp(partialTick, prevClientAngle, clientAngle);
    }

    // ---- Persistence ----------------------------------------------------------

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        // Persisted fields come first; the learned speed and load survive a reload so a backup
        // takeover right after loading still has a start estimate.
        super.write(tag, registries, clientPacket);
        tag.putFloat("Reserve", reserve);
        tag.putInt("SpinSign", spinSign);
        tag.putInt("Mode", mode.ordinal());
        tag.putFloat("OutputSpeed", outputSpeed);
        tag.putInt("Tier", tier);
        // The command is runtime state and is written only to client packets, so a saved wheel
        // never reloads with an override.
        if (clientPacket) tag.putFloat("CommandedRpm", commandedRpm);
        tag.putFloat("LearnedRpm", learnedRpm);
        tag.putFloat("LearnedLoadPerRpm", learnedLoadPerRpm);
        tag.putFloat("SpeedFactor", speedFactor);
        tag.putBoolean("Depleted", depleted);
        tag.putBoolean("Parked", parked);
        // Settings are written to both saves and client packets.
        tag.put("Settings", settings.save());
        // Display-only runtime state goes to clients, not into saves.
        if (clientPacket) {
            tag.putBoolean("RedstoneHeld", redstoneHeld);
            tag.putFloat("OutputStress", lastOutputStress);
            tag.putFloat("ChargeDraw", chargeDraw);
            tag.putInt("HoldTicks", overstressHoldTicks);
            tag.putBoolean("Assisting", assistEngaged);
            tag.putBoolean("WaitingForSurplus", waitingForSurplus);
            tag.putInt("BankSize", bankSize);
            tag.putFloat("BankCharge", bankAverageCharge);
            tag.putFloat("BankOutput", bankTotalOutput);
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // Falls back to a StoredEnergy key when Reserve is absent; missing keys read as 0.
        reserve = tag.contains("Reserve") ? tag.getFloat("Reserve") : tag.getFloat("StoredEnergy");
        spinSign = tag.getInt("SpinSign");
        // A missing or zero direction is treated as +1 so signed speeds never collapse to 0.
        if (spinSign == 0) spinSign = 1;
        int m = tag.getInt("Mode");
        Mode[] vals = Mode.values();
        // An out-of-range ordinal loads as IDLE rather than throwing.
        mode = (m >= 0 && m < vals.length) ? vals[m] : Mode.IDLE;
        outputSpeed = tag.getFloat("OutputSpeed");
        // Clamped so capacity() and output() can index the tier array without further checks.
        tier = Mth.clamp(tag.getInt("Tier"), 0, MAX_TIER);
        // A command is runtime state; it is only carried by client packets.
        commandedRpm = clientPacket ? tag.getFloat("CommandedRpm") : 0f;
        learnedRpm = tag.getFloat("LearnedRpm");
        // A negative learned load is floored at 0 so backupStartFactor never sees negative demand.
        learnedLoadPerRpm = Math.max(0f, tag.getFloat("LearnedLoadPerRpm"));
        // A missing key gives 1; otherwise the value is clamped into 0..1.
        speedFactor = tag.contains("SpeedFactor")
            ? Mth.clamp(tag.getFloat("SpeedFactor"), 0f, 1f) : 1f;
        // Zero, and a non-numeric value that passed through the clamp, both fail this test and
        // reset the factor to 1.
        if (!(speedFactor > 0f)) speedFactor = 1f;
        depleted = tag.getBoolean("Depleted");
        parked = tag.getBoolean("Parked");
        if (tag.contains("Settings")) settings = KineticFlywheelSettings.load(tag.getCompound("Settings"));
        // Display-only fields are read only from client packets, matching write, so a save never
        // restores a stale hold or latch.
        if (clientPacket) {
            redstoneHeld = tag.getBoolean("RedstoneHeld");
            lastOutputStress = tag.getFloat("OutputStress");
            chargeDraw = tag.getFloat("ChargeDraw");
            overstressHoldTicks = tag.getInt("HoldTicks");
            assistEngaged = tag.getBoolean("Assisting");
            waitingForSurplus = tag.getBoolean("WaitingForSurplus");
            bankSize = Math.max(1, tag.getInt("BankSize"));
            bankAverageCharge = tag.getFloat("BankCharge");
            bankTotalOutput = tag.getFloat("BankOutput");
        }
    }

    private static String duration(float seconds) {
        // Anything from twelve hours up collapses to one label. Example: 3,725 s gives "1h 02m",
        // and 125 s gives "2m 05s".
        if (seconds >= 43200f) return "12h+";
        if (seconds >= 3600f) {
            int h = (int) (seconds / 3600f);
            int m = (int) ((seconds - h * 3600f) / 60f);
            return String.format("%dh %02dm", h, m);
        }
        if (seconds >= 60f) {
            int m = (int) (seconds / 60f);
            int s = (int) (seconds - m * 60f);
            return String.format("%dm %02ds", m, s);
        }
        // Values under a minute print as whole seconds, with negatives shown as 0s.
        return String.format("%.0fs", Math.max(0f, seconds));
    }
    /**
     * Indents each goggle line by four spaces and looks up its text under the goggle key prefix.
     */
    private static Component line(String key, ChatFormatting color, Object... args) {
        return Component.literal("    ").append(
            Component.translatable("block.create_stats.kinetic_flywheel.goggle." + key, args).withStyle(color));
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        super.addToGoggleTooltip(tooltip, isPlayerSneaking);
        float chargePercent = getChargePercent();

        tooltip.add(Component.literal(" ")
            .append(Component.translatable("block.create_stats.kinetic_flywheel.goggle.title")
                .withStyle(ChatFormatting.GRAY)));

        // ── Tier readout ───────────────────────────────────────────────────────────────
        if (isPlayerSneaking) {
            // Shows flywheels installed out of the maximum, which is MAX_TIER + 1 = 4.
            tooltip.add(line("stage", ChatFormatting.LIGHT_PURPLE, getFlywheelCount(), MAX_TIER + 1));
            if (getTier() < MAX_TIER) {
                tooltip.add(Component.literal("    ")
                    .append(Component.translatable("block.create_stats.kinetic_flywheel.goggle.upgrade_hint")
                        .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC)));
            }
        }

        // ── Charge bar ─────────────────────────────────────────────────────────────
        // Ten units, coloured against the low-reserve threshold.
        float low = settings.getLowReservePct();
        // Red below the low-reserve threshold and gold below twice it. Example: with a 10%
        // threshold, 15% is gold and 25% is green.
        ChatFormatting barColor = chargePercent < low ? ChatFormatting.RED
            : chargePercent < low * 2f ? ChatFormatting.GOLD : ChatFormatting.GREEN;
        // Each block stands for 10%. Example: 47% rounds to 5 filled blocks.
        int filled = Mth.clamp(Math.round(chargePercent / 10f), 0, 10);
        StringBuilder barText = new StringBuilder();
        for (int i = 0; i < 10; i++) barText.append(i < filled ? '■' : '□');
        tooltip.add(Component.literal("    ")
            .append(Component.literal(barText.toString()).withStyle(barColor))
            .append(Component.literal(String.format(" %.0f%%", chargePercent)).withStyle(ChatFormatting.GRAY)));
        if (isPlayerSneaking) {
            tooltip.add(line("reserve", ChatFormatting.AQUA,
                String.format("%,.0f", reserve), String.format("%,.0f", capacity())));
        }

        // ── State ────────────────────────────────────────────────────────────
        MutableComponent state = switch (mode) {
            // IDLE reasons are checked in priority order: redstone hold, overstress halt, park,
            // depletion, waiting for surplus, then plain idle.
            case IDLE -> redstoneHeld
                ? Component.translatable("block.create_stats.kinetic_flywheel.goggle.mode.held")
                    .withStyle(ChatFormatting.AQUA)
                : isOverstressHalted()
                    ? Component.translatable("block.create_stats.kinetic_flywheel.goggle.mode.halted")
                        .withStyle(ChatFormatting.RED, ChatFormatting.BOLD)
                    : parked
                        ? Component.translatable("block.create_stats.kinetic_flywheel.goggle.mode.parked")
                            .withStyle(ChatFormatting.AQUA)
                        : (depleted
                            ? Component.translatable("block.create_stats.kinetic_flywheel.goggle.mode.depleted")
                                .withStyle(ChatFormatting.RED)
                            : waitingForSurplus
                                ? Component.translatable("block.create_stats.kinetic_flywheel.goggle.mode.waiting")
                                    .withStyle(ChatFormatting.GOLD)
                                : Component.translatable("block.create_stats.kinetic_flywheel.goggle.mode.idle")
                                    .withStyle(ChatFormatting.DARK_GRAY));
            case CHARGING -> isToppedOff()
                ? Component.translatable("block.create_stats.kinetic_flywheel.goggle.mode.topped_off")
                    .withStyle(ChatFormatting.DARK_GREEN)
                : Component.translatable("block.create_stats.kinetic_flywheel.goggle.mode.charging")
                    .withStyle(ChatFormatting.GREEN);
            case DISCHARGING -> assistEngaged
                ? Component.translatable("block.create_stats.kinetic_flywheel.goggle.mode.assisting")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)
                : Component.translatable("block.create_stats.kinetic_flywheel.goggle.mode.discharging")
                    .withStyle(ChatFormatting.GOLD);
        };
        tooltip.add(Component.literal("    ").append(state));
        // A derated wheel shows its actual speed against the target; otherwise the hold line
        // appears while discharging, or always when sneaking.
        if (isDerated()) {
            tooltip.add(line("hold_derated", ChatFormatting.GOLD,
                String.format("%.0f", Math.abs(outputSpeed)), String.format("%.0f", targetRpm())));
        } else if (isPlayerSneaking || mode == Mode.DISCHARGING) {
            int d = getHoldRpmSetting();
            // While discharging this shows the real output speed; otherwise it shows the speed the
            // wheel would hold.
            float speed = mode == Mode.DISCHARGING ? Math.abs(outputSpeed) : holdTarget();
            tooltip.add(line(d > 0 ? "hold_set" : "hold_auto",
                mode == Mode.DISCHARGING ? ChatFormatting.GOLD : ChatFormatting.DARK_GRAY,
                String.format("%.0f", speed)));
        }

        // ── State details ───────────────────────────────────────────────────────
        switch (mode) {
            case IDLE -> {
                if (redstoneHeld) {
                    tooltip.add(line("held_hint", ChatFormatting.DARK_AQUA));
                } else if (isOverstressHalted()) {
                    tooltip.add(line("rearm", ChatFormatting.RED,
                        String.format("%.0f", getReArmSeconds()), String.format("%.0f", getReArmCostPercent())));
                } else if (depleted) {
                    tooltip.add(line("recovering", ChatFormatting.GOLD,
                        String.format("%.0f", getRecoveryPercent())));
                } else if (waitingForSurplus) {
                    tooltip.add(line("charge_starved", ChatFormatting.GOLD));
                } else if (reserve > MIN_RESERVE) {
                    // Coast time is the usable reserve divided by the per-second friction.
                    // Example: a full tier-0 wheel coasts (3,276,800 − 250) / 163.84 ≈ 19,998 s,
                    // shown as "5h 33m".
                    float coast = friction() > 0f ? (reserve - MIN_RESERVE) / friction() : 0f;
                    tooltip.add(line("coasting", ChatFormatting.DARK_AQUA, duration(coast)));
                }
            }
            case CHARGING -> {
                if (!isToppedOff()) {
                    // A draw of 1 SU per second or less is reported as starved; this guard also
                    // keeps the time-to-full division below from dividing by a near-zero draw.
                    if (chargeDraw <= 1f) {
                        tooltip.add(line("charge_starved", ChatFormatting.GOLD));
                    } else {
                        if (isPlayerSneaking) {
                            tooltip.add(line("charge_draw", ChatFormatting.GREEN,
                                String.format("%,.0f", chargeDraw),
                                String.format("%,.0f", getChargeFullLoadStress())));
                        }
                        // Time to full assumes the current draw holds steady and ignores friction.
                        tooltip.add(line("charge_full", ChatFormatting.GREEN,
                            duration((capacity() - reserve) / chargeDraw)));
                    }
                }
            }
            case DISCHARGING -> {
                if (isPlayerSneaking) {
                    tooltip.add(line("output", ChatFormatting.YELLOW,
                        String.format("%,.0f", lastOutputStress), String.format("%,.0f", output())));
                }
                // How much of the offered output is in use, as a percentage, guarded against a
                // zero output.
                float fuel = output() > 0f ? (lastOutputStress / output()) * 100f : 0f;
                tooltip.add(line("sustain", ChatFormatting.DARK_AQUA,
                    duration(getEstimatedSustainSeconds()), String.format("%.0f", fuel)));
            }
        }

        // ── Gear settings ─────────────────────────────────────────────────────
        if (isPlayerSneaking) {
            tooltip.add(line("charge_gear", mode == Mode.CHARGING ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY,
                getChargeGearIndex() + 1, String.format("%,.0f", getChargeFullLoadStress())));
            tooltip.add(line("discharge_gear", mode == Mode.DISCHARGING ? ChatFormatting.GOLD : ChatFormatting.DARK_GRAY,
                getDischargeGearIndex() + 1, String.format("%,.0f", getDischargeMaxCapacity())));
        }

        // ── Bank ──────────────────────────────────────────────────────────────────────
        if (bankSize > 1) {
            // The bank line appears only when the synced bank has more than one member.
            tooltip.add(line("bank", ChatFormatting.BLUE, bankSize,
                String.format("%,.0f", bankTotalOutput), String.format("%.0f", bankAverageCharge)));
        }

        if (isLowReserve()) {
            tooltip.add(Component.literal("    ").append(
                Component.translatable("block.create_stats.kinetic_flywheel.goggle.low_reserve")
                    .withStyle(ChatFormatting.RED, ChatFormatting.BOLD)));
        }

        // The extra sneak-only detail hint is added only when the player is not sneaking.
        if (!isPlayerSneaking) tooltip.add(FeGoggle.more());
        return true;
    }
}
