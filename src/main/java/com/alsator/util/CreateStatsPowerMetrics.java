/*
 * Turns a CreateStats power block entity into named metric samples for an instrument display. It
 * reads what each device or the last grid solver pass already holds and does not recompute flows.
 * collect picks one reporter per device type, and that reporter writes its keys into the caller's
 * map through put. Many reporters also write the shared energy keys (energy_stored,
 * energy_net_rate, energy_endurance and so on), so a display bound to those keys works across
 * device kinds. Each call writes fresh entries and keeps no state between calls.
 */
package com.alsator.util;

import com.alsator.blockentity.BatteryControllerBE;
import com.alsator.blockentity.CapacitorBankBE;
import com.alsator.blockentity.FeMotorBE;
import com.alsator.blockentity.KineticDynamoBE;
import com.alsator.blockentity.PowerConnectorBE;
import com.alsator.blockentity.PowerDistributionUnitBE;
import com.alsator.blockentity.PowerMeterBE;
import com.alsator.data.MetricType;
import com.alsator.power.BatteryControllerPlan;
import com.alsator.power.BatteryOutputMode;
import com.alsator.power.FeConsumer;
import com.alsator.power.FeGridSolver;
import com.alsator.power.FePriority;
import com.alsator.power.FeReserveReport;
import com.alsator.power.FeWireNetwork;
import com.alsator.power.IFeConsumer;

import java.util.Map;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Metric collector for the power-domain CreateStats devices.
 *
 * <p>Each device's values are read from its own counters and the last
 * {@link FeGridSolver} result; this class never recomputes a rate, it only
 * reports them as instrument samples.
 */
public final class CreateStatsPowerMetrics {
    // --- PDU leg state values reported under "pdu_legN_state". ---
    public static final float LEG_OK = 0.0F;
    /**
     * These codes are what legState returns and what putPdu writes for an unwired leg (2), so a
     * change here must be matched there.
     */
    public static final float LEG_OVER_CAPACITY = 1.0F;
    public static final float LEG_OPEN = 2.0F;
    public static final float LEG_TRIPPED = 3.0F;

    /**
     * All members are static, so the class is never instantiated.
     */
    private CreateStatsPowerMetrics() {}

    // =========================================================================
    // Dispatch
    // =========================================================================

    /**
     * If {@code be} is a CreateStats power device, push its samples into
     * {@code out} and return true; otherwise return false and leave
     * {@code out} untouched.
     */
    public static boolean collect(@Nullable BlockEntity be, Map<String, InstrumentSourceHelper.MetricSample> out) {
        // Order matters: the first matching instanceof wins. A block entity that matches an
        // earlier check never reaches the generic IFeConsumer branch at the end. A null or
        // unrelated entity falls through every check and returns false.
        if (be instanceof PowerConnectorBE conn) { putGrid(out, conn); return true; }
        if (be instanceof CapacitorBankBE bank) { putBank(out, bank); return true; }
        if (be instanceof KineticDynamoBE dyn) { putDynamo(out, dyn); return true; }
        if (be instanceof FeMotorBE motor) { putMotor(out, motor); return true; }
        if (be instanceof PowerDistributionUnitBE pdu)
            { putPdu(out, pdu); return true; }
        if (be instanceof BatteryControllerBE batt)
            { putController(out, batt); return true; }
        if (be instanceof PowerMeterBE meter)
            { putMeter(out, meter); return true; }
        if (be instanceof IFeConsumer consumer)
            { putConsumer(out, consumer.feConsumer()); return true; }
        return false;
    }

    /** {@link InstrumentSourceHelper.SourceKind} for one of our BlockEntities. */
    public static InstrumentSourceHelper.SourceKind kindFor(@Nullable BlockEntity be) {
        // Anything not matched here or by the FeMotorBE check falls to ENERGY_STORAGE, including
        // null and non-CreateStats entities. Callers should check collect first if that matters.
        if (be instanceof PowerConnectorBE || be instanceof PowerDistributionUnitBE
                || be instanceof BatteryControllerBE
                || be instanceof PowerMeterBE)
            return InstrumentSourceHelper.SourceKind.POWER_GRID;
        if (be instanceof FeMotorBE)
            return InstrumentSourceHelper.SourceKind.KINETIC_STRESS;
        return InstrumentSourceHelper.SourceKind.ENERGY_STORAGE;
    }

    // =========================================================================
    // Per-device reporters
    // =========================================================================

    /** PowerConnectorBE — one wire node, reports its island's solver result. */
    private static void putGrid(Map<String, InstrumentSourceHelper.MetricSample> out, PowerConnectorBE conn) {
        FeWireNetwork network = conn.network();
        // A connector not yet joined to a network reports the solver's EMPTY result and counts
        // itself as a one-node grid, so no lookup runs on a null network.
        FeGridSolver.Result solver = network != null ? network.lastResult() : FeGridSolver.Result.EMPTY;
        int wires = network != null ? network.size() : 1;
        // The capacity guard avoids dividing by zero on an empty grid, which then reads as 0%.
        // Example: 2500 stored of 10000 gives 2500 * 100 / 10000 = 25%.
        float fill = solver.capacity() > 0 ? solver.stored() * 100f / solver.capacity() : 0f;

        put(out, "network_buffer", "Grid Buffer", solver.stored(), MetricType.ENERGY_FE);
        put(out, "network_pulled", "Grid In", solver.collected(), MetricType.ENERGY_FE_PER_TICK);
        put(out, "network_pushed", "Grid Out", solver.delivered(), MetricType.ENERGY_FE_PER_TICK);
        put(out, "network_demand", "Grid Demand", solver.demand(), MetricType.ENERGY_FE_PER_TICK);
        put(out, "wire_nodes", "Grid Nodes", wires, MetricType.ITEM_COUNT);
        put(out, "connector_count", "Wires", conn.links().size(), MetricType.ITEM_COUNT);
        // The island numbers also use the standard energy keys, so any wire
        // node of the island shows the whole grid's state.
        put(out, "energy_stored", "Stored FE", solver.stored(), MetricType.ENERGY_FE);
        put(out, "energy_capacity", "Capacity FE", solver.capacity(), MetricType.ENERGY_FE);
        put(out, "energy_fill_pct", "Energy %", fill, MetricType.FILL_LEVEL);
        put(out, "fill_pct", "Fill %", fill, MetricType.FILL_LEVEL);
        put(out, "energy_input_rate", "Input FE/t", solver.collected(), MetricType.ENERGY_FE_PER_TICK);
        put(out, "energy_output_rate", "Output FE/t", solver.delivered(), MetricType.ENERGY_FE_PER_TICK);
        put(out, "energy_net_rate", "Net FE/t", solver.net(), MetricType.ENERGY_FE_PER_TICK);
        put(out, "energy_shortfall", "Shortfall FE/t", solver.shortfall(), MetricType.ENERGY_FE_PER_TICK);
        put(out, "grid_shed", "Shed Devices", solver.shed(), MetricType.ITEM_COUNT);
        // The solver's endurance goes through putEndurance, so an unbounded value shows as 0 and a
        // negative one is clamped to 0.
        putEndurance(out, solver.enduranceTicks());
    }

    /** CapacitorBankBE — structure-wide facts, every block in the stack repeats. */
    private static void putBank(Map<String, InstrumentSourceHelper.MetricSample> out, CapacitorBankBE bank) {
        // These are group totals, so each block of one bank structure writes the same stored,
        // capacity and fill values.
        int stored = bank.groupEnergy();
        int capacity = bank.groupCapacity();
        float fill = capacity > 0 ? stored * 100f / capacity : 0f;

        put(out, "energy_stored", "Stored FE", stored, MetricType.ENERGY_FE);
        put(out, "energy_capacity", "Capacity FE", capacity, MetricType.ENERGY_FE);
        put(out, "energy_fill_pct", "Energy %", fill, MetricType.FILL_LEVEL);
        put(out, "fill_pct", "Fill %", fill, MetricType.FILL_LEVEL);
        put(out, "network_buffer", "Bank Charge", stored, MetricType.ENERGY_FE);
        put(out, "bank_blocks", "Pooled Blocks", bank.groupSize(), MetricType.ITEM_COUNT);
        // Net is charge minus discharge.
        int chargeRate = bank.chargeFePerTick();
        int dischargeRate = bank.dischargeFePerTick();
        // Example: charging 80 and discharging 50 FE/t gives +30. The sign shows whether the bank
        // is filling or draining.
        put(out, "energy_net_rate", "Net FE/t", chargeRate - dischargeRate, MetricType.ENERGY_FE_PER_TICK);
        put(out, "energy_input_rate", "Charging FE/t", chargeRate, MetricType.ENERGY_FE_PER_TICK);
        put(out, "energy_output_rate", "Discharging FE/t", dischargeRate, MetricType.ENERGY_FE_PER_TICK);
        // The layer count is inclusive of both ends. A structure spanning Y 10 to 13 reports 13 -
        // 10 + 1 = 4 layers.
        put(out, "bank_layers", "Stack Layers",
            bank.structureMax().getY() - bank.structureMin().getY() + 1, MetricType.ITEM_COUNT);
        int runtime = bank.runtimeTicks();
        // A negative runtime is treated as "never runs out" and so shows as 0, the same as an
        // unbounded value from the other reporters.
        putEndurance(out, runtime < 0 ? Integer.MAX_VALUE : runtime);
    }

    /** KineticDynamoBE — live generation, capability, and shaft load. */
    private static void putDynamo(Map<String, InstrumentSourceHelper.MetricSample> out, KineticDynamoBE dyn) {
        int instantaneous = dyn.lastGeneratedFePerTick();
        int capable = dyn.potentialFePerTick();
        put(out, "energy_output_rate", "Generating FE/t", instantaneous, MetricType.ENERGY_FE_PER_TICK);
        // A dynamo only produces, so its net rate equals its instantaneous generation.
        put(out, "energy_net_rate", "Net FE/t", instantaneous, MetricType.ENERGY_FE_PER_TICK);
        put(out, "energy_capacity_rate", "Capable FE/t", capable, MetricType.ENERGY_FE_PER_TICK);
        put(out, "energy_stored", "Buffer FE", dyn.storedEnergy(), MetricType.ENERGY_FE);
        // The absolute value keeps the reading positive whichever way the shaft turns.
        put(out, "rpm", "RPM", Math.abs(dyn.getSpeed()), MetricType.RPM);
        // Running follows the potential output rather than the last generated amount. A dynamo
        // that could generate counts as running even during a tick where it produced nothing.
        put(out, "running", "Running", capable > 0 ? 1f : 0f, MetricType.BOOLEAN_FLAG);
        // Shaft load in SU: applied stress per rpm times the current speed.
        float stress = dyn.calculateStressApplied();
        // Example: an applied stress of 4 at 64 RPM reports 4 * 64 = 256 SU. A stopped shaft reads
        // 0 whatever its stress.
        put(out, "stress_load_su", "Shaft Load (SU)", stress * Math.abs(dyn.getSpeed()), MetricType.STRESS_SU);
    }

    /** FeMotorBE — measured draw, buffer, and shed state. */
    private static void putMotor(Map<String, InstrumentSourceHelper.MetricSample> out, FeMotorBE motor) {
        int draw = motor.measuredDrawFePerTick();
        int cap = motor.tierMaxDrawFePerTick();
        int stored = motor.storedEnergy();
        int buffer = motor.bufferCapacity();
        // A motor only pulls power; its output is mechanical, not FE.
        put(out, "energy_input_rate", "Draw FE/t", draw, MetricType.ENERGY_FE_PER_TICK);
        // The same draw is written under both energy_input_rate and energy_draw_rate, so displays
        // bound to either key agree.
        put(out, "energy_draw_rate", "Draw FE/t", draw, MetricType.ENERGY_FE_PER_TICK);
        put(out, "energy_capacity_rate", "Rated FE/t", cap, MetricType.ENERGY_FE_PER_TICK);
        // Output is fixed at 0 and net is the negated draw. Example: a draw of 120 reports Net
        // -120 FE/t.
        put(out, "energy_output_rate", "Output FE/t", 0f, MetricType.ENERGY_FE_PER_TICK);
        put(out, "energy_net_rate", "Net FE/t", -draw, MetricType.ENERGY_FE_PER_TICK);
        put(out, "energy_stored", "Buffer FE", stored, MetricType.ENERGY_FE);
        put(out, "energy_capacity", "Buffer Capacity", buffer, MetricType.ENERGY_FE);
        // The fill is computed inline with the same zero-capacity guard as the other reporters.
        put(out, "energy_fill_pct", "Buffer %", buffer > 0 ? stored * 100f / buffer : 0f, MetricType.FILL_LEVEL);
        put(out, "running", "Running", draw > 0 ? 1f : 0f, MetricType.BOOLEAN_FLAG);
        put(out, "fe_shed", "Shed", motor.isManagedShed() ? 1f : 0f, MetricType.BOOLEAN_FLAG);
    }

    /** PowerDistributionUnitBE — branch result, legs, tiers and reserve link. */
    private static void putPdu(Map<String, InstrumentSourceHelper.MetricSample> out,
                               PowerDistributionUnitBE pdu) {
        // Delivery, served and shed counts come from the PDU's last branch solve. The stored,
        // capacity and input values come from the PDU's own counters.
        FeGridSolver.BranchResult r = pdu.lastBranchResult();
        int stored = pdu.storedEnergy();
        int cap = pdu.capacity();
        float fill = cap > 0 ? stored * 100f / cap : 0f;
        int tankIn = pdu.measuredInputFePerTick();

        put(out, "energy_stored", "Buffer FE", stored, MetricType.ENERGY_FE);
        put(out, "energy_capacity", "Buffer Capacity", cap, MetricType.ENERGY_FE);
        put(out, "energy_fill_pct", "Buffer %", fill, MetricType.FILL_LEVEL);
        put(out, "fill_pct", "Fill %", fill, MetricType.FILL_LEVEL);
        put(out, "energy_input_rate", "Input FE/t", tankIn, MetricType.ENERGY_FE_PER_TICK);
        put(out, "energy_output_rate", "Delivered FE/t", r.delivered(), MetricType.ENERGY_FE_PER_TICK);
        // Net compares measured input against what the branch delivered. Example: 200 in and 260
        // delivered gives -60, meaning the buffer is draining.
        put(out, "energy_net_rate", "Net FE/t", tankIn - r.delivered(), MetricType.ENERGY_FE_PER_TICK);
        // This applies the same mapping as putEndurance, written inline: unbounded reads as 0 and
        // negatives clamp to 0.
        put(out, "energy_endurance", "Endurance",
            pdu.autoEnduranceTicks() == Integer.MAX_VALUE ? 0 : Math.max(0, pdu.autoEnduranceTicks()),
            MetricType.ENDURANCE_TICKS);

        put(out, "pdu_generation", "Upstream Generation",
            pdu.measuredGeneration(), MetricType.ENERGY_FE_PER_TICK);
        put(out, "pdu_demand", "Branch Demand", pdu.branchDemandFePerTick(), MetricType.ENERGY_FE_PER_TICK);
        put(out, "pdu_served_demand", "Branch Running", pdu.servedDemandFePerTick(), MetricType.ENERGY_FE_PER_TICK);
        put(out, "pdu_budget", "Budget FE/t", pdu.budgetFePerTick(), MetricType.ENERGY_FE_PER_TICK);
        put(out, "pdu_ceiling", "Wiring Ceiling", pdu.branchCeilingFePerTick(), MetricType.ENERGY_FE_PER_TICK);
        put(out, "pdu_devices", "Managed Devices", pdu.roster().size(), MetricType.ITEM_COUNT);
        put(out, "pdu_served_devices", "Devices Served", r.served(), MetricType.ITEM_COUNT);
        put(out, "pdu_shed_devices", "Devices Shed", r.shed(), MetricType.ITEM_COUNT);
        // Mode is sent as its enum ordinal, so reordering that enum changes the numbers displays
        // receive.
        put(out, "pdu_mode", "Mode", pdu.mode().ordinal(), MetricType.GENERIC);
        put(out, "pdu_surplus", "Surplus", pdu.isSurplus() ? 1f : 0f, MetricType.BOOLEAN_FLAG);
        put(out, "pdu_throughput_limited", "Wiring Limited",
            pdu.isThroughputLimited() ? 1f : 0f, MetricType.BOOLEAN_FLAG);
        // Legs 0..7 plus the back leg (8); wired legs are also reported as a bitmask.
        int wiredLegs = 0;
        // Leg indices run 0 to 8, with 8 being the back leg.
        for (int leg = 0; leg < 9; leg++) {
            boolean wired = pdu.isLegWired(leg);
            // A leg that is neither wired nor has channels writes no keys at all. A leg with
            // channels but no wiring still appears, with zero flows and the LEG_OPEN state.
            if (!wired && !pdu.legHasChannels(leg)) continue;
            // Example: wired legs 0, 2 and 8 give 1 + 4 + 256 = 261 for pdu_legs_wired.
            if (wired) wiredLegs |= (1 << leg);
            // Index 8 is labelled "Back". The others are shown one-based, so leg 0 is "Leg 1".
            String name = leg == 8
                ? "Back" : "Leg " + (leg + 1);
            put(out, "pdu_leg" + leg + "_demand", name + " Demand",
                wired ? pdu.legShownDemand(leg) : 0f, MetricType.ENERGY_FE_PER_TICK);
            put(out, "pdu_leg" + leg + "_served", name + " Carrying",
                wired ? pdu.legShownAdmitted(leg) : 0f, MetricType.ENERGY_FE_PER_TICK);
            put(out, "pdu_leg" + leg + "_ceiling", name + " Rating",
                wired ? pdu.legRating(leg) : 0f, MetricType.ENERGY_FE_PER_TICK);
            put(out, "pdu_leg" + leg + "_state", name + " State",
                wired ? legState(pdu, leg) : LEG_OPEN, MetricType.GENERIC);
            put(out, "pdu_leg" + leg + "_devices", name + " Devices",
                wired ? pdu.legDeviceCount(leg) : 0f, MetricType.ITEM_COUNT);
        }
        put(out, "pdu_legs_wired", "Wired Legs", wiredLegs, MetricType.GENERIC);

        PowerDistributionUnitBE.TierRollCall roster = pdu.tierRollCall();
        for (FePriority tier : FePriority.values()) {
            int index = tier.ordinal();
            // The length guard keeps a roll call shorter than the FePriority list from throwing;
            // missing tiers read as 0. Keys use the tier ordinal, so they follow the enum order.
            put(out, "pdu_tier" + index + "_total", tier.getDisplayName() + " Devices",
                index < roster.total().length ? roster.total()[index] : 0f,
                MetricType.ITEM_COUNT);
            put(out, "pdu_tier" + index + "_served", tier.getDisplayName() + " Running",
                index < roster.served().length ? roster.served()[index] : 0f,
                MetricType.ITEM_COUNT);
        }

        put(out, "pdu_reserve_linked", "Reserve Linked",
            pdu.isReserveLinked() ? 1f : 0f, MetricType.BOOLEAN_FLAG);
        // The three reserve keys are written only while linked. An unlinked PDU writes just the 0
        // flag, not zeroed reserve values.
        if (pdu.isReserveLinked()) {
            FeReserveReport.Stance stance = pdu.linkedStance();
            // A negative linked percentage is clamped to 0.
            put(out, "pdu_reserve_pct", "Reserve %",
                Math.max(0, pdu.linkedReserveSocPct()), MetricType.FILL_LEVEL);
            put(out, "pdu_reserve_stance", "Reserve Stance",
                stance == null ? 0f : stance.ordinal(), MetricType.GENERIC);
            put(out, "pdu_reserve_allowance", "Reserve Allowance",
                pdu.linkedSustainedDraw(), MetricType.ENERGY_FE_PER_TICK);
        }
        put(out, "pdu_upstream_sources", "Upstream Sources",
            pdu.upstreamSourceCount(), MetricType.ITEM_COUNT);
        put(out, "pdu_reserve_tanks", "Reserve Tanks",
            pdu.reserveTankCount(), MetricType.ITEM_COUNT);
        put(out, "pdu_reserve_depth", "Tanks Holding",
            pdu.reserveDepth(), MetricType.ITEM_COUNT);
        put(out, "pdu_core_protected", "Core Protected",
            pdu.isCoreProtected() ? 1f : 0f, MetricType.BOOLEAN_FLAG);
    }

    private static float legState(PowerDistributionUnitBE pdu, int leg) {
        // The checks run in precedence order. Tripped outranks open, and open outranks over
        // capacity, so a tripped leg reads 3 even when it is also open or overloaded.
        if (pdu.isLegTripped(leg)) return LEG_TRIPPED;
        if (!pdu.isLegClosed(leg)) return LEG_OPEN;
        if (pdu.isLegOverCapacity(leg)) return LEG_OVER_CAPACITY;
        return LEG_OK;
    }

    /** BatteryControllerBE — reserve totals plus per-input and per-output facts. */
    private static void putController(Map<String, InstrumentSourceHelper.MetricSample> out,
                                      BatteryControllerBE battery) {
        // This reports the controller's reserve as a whole, not any single bank.
        int stored = battery.reserveEnergy();
        int capacity = battery.reserveCapacity();
        float fill = capacity > 0 ? stored * 100f / capacity : 0f;
        int net = battery.reserveRateFePerTick();

        put(out, "energy_stored", "Reserve FE", stored, MetricType.ENERGY_FE);
        put(out, "energy_capacity", "Reserve Capacity", capacity, MetricType.ENERGY_FE);
        put(out, "energy_fill_pct", "Reserve %", fill, MetricType.FILL_LEVEL);
        put(out, "fill_pct", "Fill %", fill, MetricType.FILL_LEVEL);
        put(out, "energy_net_rate", "Reserve FE/t", net, MetricType.ENERGY_FE_PER_TICK);
        put(out, "energy_input_rate", "Input FE/t", battery.generationFePerTick(),
            MetricType.ENERGY_FE_PER_TICK);
        put(out, "energy_output_rate", "Delivered FE/t", battery.deliveredFePerTick(),
            MetricType.ENERGY_FE_PER_TICK);
        put(out, "network_buffer", "Reserve FE", stored, MetricType.ENERGY_FE);
        // Endurance is derived here from the net rate, and only when draining. Example: 9000
        // stored at net -30 FE/t gives 9000 / 30 = 300 ticks. A net of zero or more means
        // unbounded, which shows as 0. Integer division drops any partial tick.
        putEndurance(out, net < 0 ? stored / -net : Integer.MAX_VALUE);

        put(out, "bank_bus", "Bus FE", battery.busEnergy(), MetricType.ENERGY_FE);
        put(out, "bank_reserve_pct", "Reserve %", battery.reservePct(), MetricType.FILL_LEVEL);
        FeReserveReport report = battery.reserveState();
        // Both a missing report and a missing stance fall back to 0.
        put(out, "bank_stance", "Stance",
            report == null || report.stance() == null ? 0f : report.stance().ordinal(),
            MetricType.GENERIC);
        put(out, "bank_managed", "Panels Downstream",
            battery.hasManagedOutput() ? 1f : 0f, MetricType.BOOLEAN_FLAG);

        // Inputs are labelled A..C.
        for (int index = 0; index < 3; index++) {
            // Inputs are lettered by char arithmetic, so index 1 becomes 'B'. Keys keep the
            // zero-based index (bank_in1_flow).
            put(out, "bank_in" + index + "_flow", "Input " + (char) ('A' + index) + " FE/t",
                battery.inputFlow(index), MetricType.ENERGY_FE_PER_TICK);
            put(out, "bank_in" + index + "_tanks", "Input " + (char) ('A' + index) + " Banks",
                battery.inputTankCount(index), MetricType.ITEM_COUNT);
            put(out, "bank_in" + index + "_sources", "Input " + (char) ('A' + index) + " Sources",
                battery.inputSourceCount(index), MetricType.ITEM_COUNT);
        }
        for (int index = 0; index < 3; index++) {
            // Outputs are labelled one-based for display, while keys keep the zero-based index, so
            // "Output 1" is bank_out0.
            String label = "Output " + (index + 1);
            BatteryControllerPlan.Reason transition = battery.outputReason(index);
            BatteryOutputMode mode = battery.outputMode(index);
            FePriority tier = battery.outputPriority(index);
            put(out, "bank_out" + index + "_flow", label + " FE/t",
                battery.outputFlow(index), MetricType.ENERGY_FE_PER_TICK);
            put(out, "bank_out" + index + "_demand", label + " Demand",
                battery.outputDemand(index), MetricType.ENERGY_FE_PER_TICK);
            put(out, "bank_out" + index + "_ceiling", label + " Rating",
                battery.outputCeiling(index), MetricType.ENERGY_FE_PER_TICK);
            put(out, "bank_out" + index + "_floor", label + " Floor",
                battery.outputFloorPct(index), MetricType.FILL_LEVEL);
            put(out, "bank_out" + index + "_reason", label + " State",
                transition == null ? 0f : transition.ordinal(), MetricType.GENERIC);
            put(out, "bank_out" + index + "_mode", label + " Mode",
                mode == null ? 0f : mode.ordinal(), MetricType.GENERIC);
            put(out, "bank_out" + index + "_tier", label + " Tier",
                tier == null ? 0f : tier.ordinal(), MetricType.GENERIC);
            put(out, "bank_out" + index + "_devices", label + " Devices",
                battery.outputDeviceCount(index), MetricType.ITEM_COUNT);
            put(out, "bank_out" + index + "_panels", label + " Panels",
                battery.outputPanelCount(index), MetricType.ITEM_COUNT);
            put(out, "bank_out" + index + "_critical", label + " Critical",
                battery.outputCriticalDemand(index), MetricType.ENERGY_FE_PER_TICK);
        }
    }

    /** Any other {@link IFeConsumer}. */
    private static void putConsumer(Map<String, InstrumentSourceHelper.MetricSample> out,
                                    FeConsumer consumer) {
        // This is the generic fallback, reached only when no dedicated reporter matched in
        // collect.
        int stored = consumer.getEnergyStored();
        int capacity = consumer.getMaxEnergyStored();
        int drained = consumer.measuredDrainFePerTick();
        int received = consumer.measuredInputFePerTick();
        // Fill comes from the consumer itself, unlike the other reporters, which compute stored *
        // 100 / capacity.
        float fill = consumer.fillPct();

        put(out, "energy_stored", "Stored FE", stored, MetricType.ENERGY_FE);
        put(out, "energy_capacity", "Capacity FE", capacity, MetricType.ENERGY_FE);
        put(out, "energy_fill_pct", "Energy %", fill, MetricType.FILL_LEVEL);
        put(out, "fill_pct", "Fill %", fill, MetricType.FILL_LEVEL);
        put(out, "energy_draw_rate", "Draw FE/t", drained, MetricType.ENERGY_FE_PER_TICK);
        // For a consumer the output rate is its drain, so energy_output_rate and energy_draw_rate
        // carry the same value.
        put(out, "energy_output_rate", "Draw FE/t", drained, MetricType.ENERGY_FE_PER_TICK);
        put(out, "energy_input_rate", "Input FE/t", received, MetricType.ENERGY_FE_PER_TICK);
        put(out, "energy_net_rate", "Net FE/t", received - drained,
            MetricType.ENERGY_FE_PER_TICK);
        put(out, "energy_load_multiplier", "Load x", consumer.appliedLoadMultiplier(), MetricType.GENERIC);
        put(out, "fe_powered", "Powered", consumer.isPowered() ? 1f : 0f, MetricType.BOOLEAN_FLAG);
        // Running mirrors Powered, so displays that use either key show the same state.
        put(out, "running", "Running", consumer.isPowered() ? 1f : 0f, MetricType.BOOLEAN_FLAG);
        put(out, "fe_brownout", "Brownout", consumer.isBrownout() ? 1f : 0f, MetricType.BOOLEAN_FLAG);
        put(out, "fe_recharging", "Recharging",
            consumer.isRecharging() ? 1f : 0f, MetricType.BOOLEAN_FLAG);
        int net = received - drained;
        // Example: 1200 stored, 10 received and 40 drained gives net -30, so 1200 / 30 = 40 ticks.
        // A net of zero or more is unbounded.
        putEndurance(out, net >= 0 ? Integer.MAX_VALUE : stored / -net);
    }

    /** Integer.MAX_VALUE means "never runs out" and is reported as 0. */
    private static void putEndurance(Map<String, InstrumentSourceHelper.MetricSample> out, int ticks) {
        // Every endurance value ends up 0 or more. Because both "unbounded" and "empty now" read
        // as 0, a display cannot tell them apart from this key alone.
        put(out, "energy_endurance", "Endurance",
            ticks == Integer.MAX_VALUE ? 0 : Math.max(0, ticks),
            MetricType.ENDURANCE_TICKS);
    }

    /** PowerMeterBE — measured throughput, peak and total (standard keys). */
    private static void putMeter(Map<String, InstrumentSourceHelper.MetricSample> out, PowerMeterBE meter) {
        // Besides its own keys, the meter also emits the standard energy keys.
        int rate = meter.getRateFePerTick();
        PowerMeterBE.Status status = meter.status();
        // Any status other than these three, including null, counts as not connected and sets the
        // Fault flag.
        boolean connected = status == PowerMeterBE.Status.FLOWING
            || status == PowerMeterBE.Status.IDLE
            || status == PowerMeterBE.Status.BACKED_UP;
        put(out, "meter_rate", "Measured FE/t", rate, MetricType.ENERGY_FE_PER_TICK);
        put(out, "meter_peak", "Peak FE/t", meter.getPeakFePerTick(), MetricType.ENERGY_FE_PER_TICK);
        put(out, "meter_total", "Total FE", meter.getTotalFe(), MetricType.ENERGY_FE);
        put(out, "meter_flowing", "Flowing", rate > 0 ? 1f : 0f, MetricType.BOOLEAN_FLAG);
        put(out, "meter_fault", "Fault", connected ? 0f : 1f, MetricType.BOOLEAN_FLAG);
        put(out, "meter_connected", "Wired", connected ? 1f : 0f, MetricType.BOOLEAN_FLAG);
        // A meter sits inline, so the measured rate stands in for input, output, net and demand at
        // once.
        put(out, "energy_input_rate", "Input FE/t", rate, MetricType.ENERGY_FE_PER_TICK);
        put(out, "energy_output_rate", "Output FE/t", rate, MetricType.ENERGY_FE_PER_TICK);
        put(out, "energy_net_rate", "Net FE/t", rate, MetricType.ENERGY_FE_PER_TICK);
        put(out, "network_demand", "Measured Demand", rate, MetricType.ENERGY_FE_PER_TICK);
        // Running uses "Flowing" as its label and the same rate > 0 test as meter_flowing.
        put(out, "running", "Flowing", rate > 0 ? 1f : 0f, MetricType.BOOLEAN_FLAG);
        int peak = meter.getPeakFePerTick();
        // The load is the current rate as a share of the recorded peak, capped at 100. Example:
        // 150 against a peak of 600 gives 25%. A peak of zero or less reads as 0%.
        put(out, "fill_pct", "Load %", peak <= 0 ? 0f : Math.min(100f, rate * 100f / peak), MetricType.FILL_LEVEL);
    }

    private static void put(Map<String, InstrumentSourceHelper.MetricSample> out,
                            String key, String label, float value, MetricType type) {
        // A later put with the same key replaces the earlier sample in the map. Int arguments
        // widen to float, so values beyond 2^24 are rounded.
        out.put(key, new InstrumentSourceHelper.MetricSample(key, label, value, type));
    }
}
