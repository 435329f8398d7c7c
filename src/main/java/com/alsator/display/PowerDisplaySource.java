/*
 * Turns the state of whichever power block entity a Display Link reads into translated lines.
 * provideText picks one append method by the class of the block entity. Every line passes through
 * add, which drops lines once the list reaches the target's row count, so earlier lines win when
 * rows are short. compact shortens FE figures, and appendEndurance turns a tick count into minutes
 * and seconds. Any other block entity gives EMPTY.
 */
package com.alsator.display;

import com.alsator.blockentity.BatteryControllerBE;
import com.alsator.blockentity.CapacitorBankBE;
import com.alsator.blockentity.KineticDynamoBE;
import com.alsator.blockentity.PowerConnectorBE;
import com.alsator.blockentity.PowerDistributionUnitBE;
import com.alsator.power.FeGridSolver;
import com.alsator.power.FeReserveReport;
import com.alsator.power.FeWireNetwork;
import com.alsator.power.ReserveWords;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Power readout for a Display Link attached to a power block: grid connectors, capacitor banks,
 * kinetic dynamos, distribution units and battery controllers. Lines stop at the target's row count.
 */
public class PowerDisplaySource extends DisplaySource implements StatsLinkSource {
	@Override
	protected String getTranslationKey() {
		return "power_readout";
	}

	@Override
	public int getPassiveRefreshTicks() {
		return 20;
	}

	@Override
	public boolean shouldPassiveReset() {
		return true;
	}

	@Override
	public List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats) {
		BlockEntity be = context.getSourceBlockEntity();
		// The row count is clamped to at least 1, so the first line of every layout always fits,
		// even when the target reports zero rows.
		int rows = Math.max(1, stats.maxRows());
		List<MutableComponent> out = new ArrayList<>();

		// Exactly one append method runs. Within each one, lines are added in priority order,
		// because add drops whatever comes after the row limit.
		if (be instanceof PowerConnectorBE connector) appendGrid(out, connector, rows);
		else if (be instanceof CapacitorBankBE bank) appendBank(out, bank, rows);
		else if (be instanceof KineticDynamoBE dynamo) appendDynamo(out, dynamo, rows);
		else if (be instanceof PowerDistributionUnitBE pdu) appendPdu(out, pdu, rows);
		else if (be instanceof BatteryControllerBE ctl) appendController(out, ctl, rows);
		else return EMPTY;
		return out;
	}

	/// Branch served/total counts, served against branch demand, measured supply with the mode,
	/// and the wiring ceiling when it limits throughput.
	private void appendPdu(List<MutableComponent> out, PowerDistributionUnitBE pdu, int rows) {
		FeGridSolver.BranchResult r = pdu.lastBranchResult();
		// The total is served plus shed, so 3 served with 2 shed reads 3 of 5.
		add(out, rows, "create_stats.power.line.pdu_branch",
				String.valueOf(r.served()), String.valueOf(r.served() + r.shed()));
		add(out, rows, "create_stats.power.line.pdu_load",
				compact(pdu.servedDemandFePerTick()), compact(pdu.branchDemandFePerTick()));
		add(out, rows, "create_stats.power.line.pdu_supply",
				compact(pdu.measuredGeneration()), pdu.mode().getDisplayName());
		// The wiring line appears only when throughput is limited. It comes last, so it is the
		// first line lost on a short target.
		if (pdu.isThroughputLimited())
			add(out, rows, "create_stats.power.line.pdu_wiring", compact(pdu.branchCeilingFePerTick()));
	}

	/**
	 * Reserve charge, grid flow, the reserve stance when known and, with any reserve capacity,
	 * the outlook.
	 */
	private void appendController(List<MutableComponent> out, BatteryControllerBE ctl, int rows) {
		// Reuses the bank charge wording, but the percent comes from reservePct rather than being
		// computed here.
		add(out, rows, "create_stats.power.line.bank_charge",
				compact(ctl.reserveEnergy()), compact(ctl.reserveCapacity()),
				String.valueOf(ctl.reservePct()));
		add(out, rows, "create_stats.power.line.grid_flow",
				compact(ctl.generationFePerTick()), compact(ctl.deliveredFePerTick()));
		FeReserveReport r = ctl.reserveState();
		// The stance line is skipped when there is no report or the report has no stance.
		if (r != null && r.stance() != null)
			add(out, rows, "create_stats.power.line.controller_stance", r.stance().label());
		// Added directly rather than through add because it needs translatableWithFallback with a
		// fallback pattern, so the row check is repeated by hand.
		if (ctl.reserveCapacity() > 0 && out.size() < rows)
			out.add(Component.translatableWithFallback("create_stats.power.line.controller_outlook",
					"Foreseen: %s", ReserveWords.controllerOutlook(ctl.outlook(), ctl.reserveRateFePerTick())));
	}

	private void appendGrid(List<MutableComponent> out, PowerConnectorBE connector, int rows) {
		FeWireNetwork net = connector.network();
		// Without a network the empty result is shown, and the node count below falls back to 1.
		FeGridSolver.Result r = net != null ? net.lastResult() : FeGridSolver.Result.EMPTY;
		// Zero capacity gives 0 rather than dividing by zero. Example: 2,500 stored of 10,000
		// gives 25.0, which %.0f prints as "25".
		float pct = r.capacity() > 0 ? 100f * r.stored() / r.capacity() : 0f;

		add(out, rows, "create_stats.power.line.grid_buffer",
				compact(r.stored()), compact(r.capacity()), String.format(Locale.ROOT, "%.0f", pct));
		add(out, rows, "create_stats.power.line.grid_flow",
				compact(r.collected()), compact(r.delivered()));
		// Exactly one of the shortfall and demand lines is shown, with shortfall taking the place
		// of demand.
		if (r.shortfall() > 0)
			add(out, rows, "create_stats.power.line.grid_shortfall", compact(r.shortfall()));
		else
			add(out, rows, "create_stats.power.line.grid_demand", compact(r.demand()));
		appendEndurance(out, rows, r.enduranceTicks());
		add(out, rows, "create_stats.power.line.grid_nodes", String.valueOf(net != null ? net.size() : 1));
	}

	private void appendBank(List<MutableComponent> out, CapacitorBankBE bank, int rows) {
		int stored = bank.groupEnergy(), cap = bank.groupCapacity();
		// Float arithmetic avoids integer division: 1 stored of 3 gives 33.3, printed as "33".
		float pct = cap > 0 ? 100f * stored / cap : 0f;
		add(out, rows, "create_stats.power.line.bank_charge",
				compact(stored), compact(cap), String.format(Locale.ROOT, "%.0f", pct));
		add(out, rows, "create_stats.power.line.bank_blocks", String.valueOf(bank.groupSize()));
	}

	private void appendDynamo(List<MutableComponent> out, KineticDynamoBE dynamo, int rows) {
		add(out, rows, "create_stats.power.line.dynamo_output", compact(dynamo.lastGeneratedFePerTick()));
		// The absolute value makes reverse rotation read as a positive RPM.
		add(out, rows, "create_stats.power.line.dynamo_rpm", String.format(Locale.ROOT, "%.0f", Math.abs(dynamo.getSpeed())));
		add(out, rows, "create_stats.power.line.dynamo_buffer", compact(dynamo.storedEnergy()));
	}

	// Endurance as m:ss; Integer.MAX_VALUE ticks means the grid is stable.
	private void appendEndurance(List<MutableComponent> out, int rows, int enduranceTicks) {
		if (enduranceTicks == Integer.MAX_VALUE) {
			add(out, rows, "create_stats.power.line.endurance_stable");
			return;
		}
		// Assumes 20 ticks per second and truncates: 1,250 ticks is 62 s, shown as "1:02", and
		// 2,410 ticks is 120 s, shown as "2:00".
		int seconds = enduranceTicks / 20;
		add(out, rows, "create_stats.power.line.endurance", String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60));
	}

	private static void add(List<MutableComponent> out, int rows, String key, Object... args) {
		// Lines past the row count are dropped without notice, so callers don't check the size
		// themselves.
		if (out.size() < rows)
			out.add(Component.translatable(key, args));
	}

	/**
	 * Compact rendering of FE quantities: plain below 1000, "k" with one decimal below 10k,
	 * whole "k" below a million, then "M" with one decimal.
	 */
	private static String compact(int n) {
		if (n >= 1_000_000) return String.format(Locale.ROOT, "%.1fM", n / 1_000_000.0);
		// Examples: 999 gives "999", 1,500 gives "1.5k", 12,345 gives "12k" and 2,500,000 gives
		// "2.5M". Rounding at the edges gives 9,999 as "10.0k" and 999,999 as "1000k", and
		// negatives always print plain.
		if (n >= 10_000) return String.format(Locale.ROOT, "%.0fk", n / 1_000.0);
		if (n >= 1_000) return String.format(Locale.ROOT, "%.1fk", n / 1_000.0);
		return String.valueOf(n);
	}
}
