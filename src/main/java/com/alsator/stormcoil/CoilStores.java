/*
 * Holds one coil's mutable energy state, with every call taking a Terms snapshot built by
 * CoilLaw.terms. receiveIn and extractOut first roll a two-tick window keyed by game time. That
 * window enforces the per-tick IN and OUT caps and feeds inDrawn and outGiven. strike adds to the
 * bank, and payZap spends the bank before the capacitor. The running totals only ever grow.
 */
package com.alsator.stormcoil;

/**
 * The coil's energy stores: the capacitor, filled from IN, and the bank,
 * filled by strikes and drained through OUT. Zaps are paid from the bank
 * first, then the capacitor. Per-tick flow windows roll lazily with game
 * time, and running totals are kept for each flow.
 */
public final class CoilStores {

	public record Terms(int zapCost, int capacitorSize, int inCap, int outCap, boolean zapsWanted,
			int strikeFe, int bankSize, int targets) {
	}

	/** Whether the coil takes power in or gives it out. */
	public enum Duty {
		/** Draws IN to fill the capacitor. */
		LOAD,
		/** Gives out from the bank. */
		SOURCE
	}

	private int capacitor;
	private int bank;

	// Flow window: this tick and the one before it.
	private long tick = Long.MIN_VALUE;
	/**
	 * Amounts moved in the window's current tick, counted against inCap and outCap.
	 */
	private int inThisTick;
	private int outThisTick;
	private int inLastTick;
	private int outLastTick;

	private long totalIn;
	private long totalOut;
	private long totalStruck;
	private long totalZapped;

	public int capacitor() {
		return capacitor;
	}

	public int bank() {
		return bank;
	}

	public void restore(int capacitor, int bank) {
		this.capacitor = Math.max(0, capacitor);
		this.bank = Math.max(0, bank);
	}

	/** IN accepts power while zaps are wanted, the bank is short of a zap and the capacitor is not full. */
	public boolean inDraws(Terms terms) {
		return terms.zapsWanted() && bank < terms.zapCost() && capacitor < terms.capacitorSize();
	}

	/** Nominal IN draw per tick: one volley's rate, capped by inCap. */
	public int ratedDraw(Terms terms, boolean simulate) {
		if (!terms.zapsWanted() || bank >= terms.zapCost()) return 0;
		// A simulated query skips the full-capacitor check and reports the rated draw even when
		// full.
		if (!simulate && capacitor >= terms.capacitorSize()) return 0;
		return Math.min(terms.inCap(), CoilLaw.volleyRate(terms.zapCost(), terms.targets()));
	}

	public Duty duty(Terms terms) {
		// Becomes SOURCE once the bank covers a zap or zaps are unwanted. With zapCost 20,000 and
		// bank 5,000 while zaps are wanted, it stays LOAD.
		return bank > 0 && (bank >= terms.zapCost() || !terms.zapsWanted()) ? Duty.SOURCE : Duty.LOAD;
	}

	/** Fills the capacitor from IN, within this tick's inCap. */
	public int receiveIn(int maxReceive, boolean simulate, long gameTime, Terms terms) {
		roll(gameTime);
		if (maxReceive <= 0 || !inDraws(terms)) return 0;
		// Takes the smallest of the offer, the capacitor's free room and the cap left this tick.
		// With inCap 1,000 and 700 already taken, at most 300 is accepted.
		int accepted = Math.max(0, Math.min(maxReceive, Math.min(
				terms.capacitorSize() - capacitor, Math.max(0, terms.inCap() - inThisTick))));
		// A simulated call reports the amount without changing any state.
		if (!simulate && accepted > 0) {
			capacitor += accepted;
			inThisTick += accepted;
			totalIn += accepted;
		}
		return accepted;
	}

	/** Drains the bank through OUT, within this tick's outCap. */
	public int extractOut(int maxExtract, boolean simulate, long gameTime, Terms terms) {
		roll(gameTime);
		if (maxExtract <= 0) return 0;
		int available = Math.max(0, terms.outCap() - outThisTick);
		int extracted = Math.max(0, Math.min(maxExtract, Math.min(bank, available)));
		if (!simulate && extracted > 0) {
			bank -= extracted;
			outThisTick += extracted;
			totalOut += extracted;
		}
		return extracted;
	}

	public int strike(Terms terms) {
		// The fill stops at bankSize and returns the amount added, which is 0 once the bank is
		// full.
		int filled = Math.max(0, Math.min(terms.strikeFe(), terms.bankSize() - bank));
		bank += filled;
		totalStruck += filled;
		return filled;
	}

	public boolean canPay(int cost) {
		// Summing as long avoids int overflow, and a zero or negative cost is never payable.
		return cost > 0 && (long) bank + capacitor >= cost;
	}

	public boolean payZap(int cost) {
		if (!canPay(cost)) return false;
		// With bank 15,000 and cost 20,000, 15,000 comes from the bank and 5,000 from the
		// capacitor.
		int fromTheBank = Math.min(bank, cost);
		bank -= fromTheBank;
		capacitor -= cost - fromTheBank;
		totalZapped += cost;
		return true;
	}

	/** IN taken during the tick before gameTime. */
	public int inDrawn(long gameTime) {
		// If the window last rolled at gameTime, the previous tick's amount is returned. If it
		// rolled one tick earlier, the amount for that tick is returned. Any older window gives 0.
		return gameTime == tick ? inLastTick : gameTime == tick + 1 ? inThisTick : 0;
	}

	/** OUT given during the tick before gameTime. */
	public int outGiven(long gameTime) {
		return gameTime == tick ? outLastTick : gameTime == tick + 1 ? outThisTick : 0;
	}

	public long totalIn() {
		return totalIn;
	}

	public long totalOut() {
		return totalOut;
	}

	public long totalStruck() {
		return totalStruck;
	}

	public long totalZapped() {
		return totalZapped;
	}

	private void roll(long gameTime) {
		if (gameTime == tick) return;
		// After a gap of more than one tick, or on the first roll, the last-tick figures are
		// cleared.
		boolean adjacent = tick != Long.MIN_VALUE && gameTime == tick + 1;
		inLastTick = adjacent ? inThisTick : 0;
		outLastTick = adjacent ? outThisTick : 0;
		inThisTick = 0;
		outThisTick = 0;
		tick = gameTime;
	}
}
