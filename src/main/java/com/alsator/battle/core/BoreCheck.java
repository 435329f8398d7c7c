/*
 * Judges a cannon barrel from a plain-data snapshot of its cells, running from the back at index 0
 * toward the muzzle, and reports whether it fires, why not, the shot's speed and the chances of a
 * burst or a dud. judge handles the drop-mortar and open-breech cases and otherwise defers to
 * walk, which scans the cells once while carrying power, stress and a running chance that nothing
 * has gone wrong. stop builds every non-firing verdict with zero speed, and stuck refines the
 * reason when the back cell is empty or dead. Watch keeps per-barrel state across ticks, comparing
 * signatures and timing how long a firing verdict has held.
 */
package com.alsator.battle.core;

import java.util.List;
import java.util.Objects;

/**
 * The barrel's readiness, judged from a snapshot of the whole bore: whether it fires, why it
 * does not, and how likely a loaded barrel is to burst or to end in a dud.
 *
 * <p>The input is plain data, so the reasoning is exercised without a world.
 */
public final class BoreCheck {

	private BoreCheck() {
	}

	public enum Content { EMPTY, CHARGE, SHELL, OTHER }

	public enum Outcome { FIRES, WONT_FIRE, UNSAFE }

	/**
	 * The reason the barrel will not fire; {@code NONE} is firing. Each reason belongs to one
	 * {@link Outcome}.
	 */
	public enum Reason {
		NONE(Outcome.FIRES),
		BREECH_OPEN(Outcome.WONT_FIRE),
		DROP_MORTAR(Outcome.WONT_FIRE),
		NOTHING(Outcome.WONT_FIRE),
		DEAD_CHARGE(Outcome.WONT_FIRE),
		STUCK_SHELL(Outcome.WONT_FIRE),
		NO_SHELL(Outcome.WONT_FIRE),
		NO_CHARGE(Outcome.WONT_FIRE),
		OVERLOAD(Outcome.UNSAFE),
		CHARGE_IN_BARREL(Outcome.UNSAFE),
		CHARGE_ORDER(Outcome.UNSAFE),
		OBSTRUCTED(Outcome.UNSAFE),
		BAD_SHELL(Outcome.UNSAFE),
		UNDERCHARGED(Outcome.UNSAFE);

		private final Outcome outcome;

		Reason(Outcome outcome) {
			this.outcome = outcome;
		}

		/** What firing with this barrel will do. */
		public Outcome outcome() {
			return outcome;
		}
	}

	/** What one block in the barrel is, without naming it. */
	public record Cell(Content content, boolean thick, float power, float stress, boolean lights,
		boolean safe, boolean complete, float addedPower, float minPower, boolean canSquib) {

		public static Cell empty(boolean thick) {
			return new Cell(Content.EMPTY, thick, 0f, 0f, false, true, false, 0f, 0f, false);
		}

		public static Cell charge(boolean thick, float power, float stress, boolean lights, boolean safe) {
			return new Cell(Content.CHARGE, thick, power, stress, lights, safe, false, 0f, 0f, false);
		}

		public static Cell shell(boolean thick, boolean safe, boolean complete, float addedPower, float minPower, boolean canSquib) {
			return new Cell(Content.SHELL, thick, 0f, 0f, false, safe, complete, addedPower, minPower, canSquib);
		}

		public static Cell other(boolean thick) {
			return new Cell(Content.OTHER, thick, 0f, 0f, false, true, false, 0f, 0f, false);
		}
	}

	/** Whether failures can happen at all, and the chance of each; {@link #STOCK} holds the defaults. */
	public record Chances(boolean canFail, float squib, float barrelBurst, float overload, float interrupted) {
		public static final Chances STOCK = new Chances(true, 0.25f, 0.20f, 0.50f, 0.33f);
	}

	/** Charge power and stress added outside the cell walk, after the shell has been found. */
	public record Integrated(boolean safe, float power, float stress) {}

	/**
	 * Cells run from the back of the barrel at index 0 toward the muzzle; maxSafe is compared with
	 * the summed stress, and integrated may be null.
	 */
	public record Bore(List<Cell> cells, boolean breechOpen, boolean dropMortar, int maxSafe,
		double minVelocityPerBarrel, float minimumSpread, Chances chances, boolean muzzleBlocked, Integrated integrated) {

		public Bore {
			// List.copyOf makes the list unmodifiable and throws on a null list or a null cell, so
			// later changes to the caller's list never reach the bore.
			cells = List.copyOf(cells);
		}
	}

	/**
	 * The judgement of a bore: the reason, the shot's speed, the chance of bursting, the chance
	 * of a dud, the stress taken, and the cell where it went wrong ({@code -1} for none).
	 */
	public record Verdict(Reason reason, float speed, double burst, double dud,
			float stress, int maxSafe, int cell) {

		/** Whether the barrel fires. */
		public boolean fires() {
			return reason == Reason.NONE;
		}
	}

	/**
	 * Judges the bore. A drop mortar never fires; an open breech turns every reason that is not
	 * unsafe into {@link Reason#BREECH_OPEN}.
	 */
	public static Verdict judge(Bore bore) {
		// Checked before the walk, so a drop mortar's cells are never examined.
		if (bore.dropMortar()) {
			return stop(Reason.DROP_MORTAR, bore, 0d, 0d, 0f, -1);
		}
		Verdict chances = walk(bore);
		// An unsafe bore keeps its own reason: the open breech is not what is wrong with it.
		if (bore.breechOpen() && chances.reason().outcome() != Outcome.UNSAFE) {
			// The open-breech verdict keeps the walk's speed and stress but drops both chances to
			// zero and clears the cell.
			return new Verdict(Reason.BREECH_OPEN, chances.speed(), 0d, 0d, chances.stress(),
				bore.maxSafe(), -1);
		}
		return chances;
	}

	private static Verdict walk(Bore bore) {
		List<Cell> cells = bore.cells();
		if (cells.isEmpty()) {
			return stop(Reason.NOTHING, bore, 0d, 0d, 0f, 0);
		}
		Chances by = bore.chances();
		// With canFail false, unsafe charges add nothing instead of stopping, gaps after an
		// incomplete shell and obstructions are ignored, and no chances accrue; an empty or dead
		// back cell, an unsafe shell, no complete shell or power at or below zero still stop the
		// shot.
		boolean canFail = by.canFail();
		float power = 0f;
		float stress = 0f;
		int charges = 0;
		// Set by a gap before any shell, cleared by the next charge or shell.
		boolean afterGap = false;
		int shells = 0;
		// Index of the last shell seen, complete or not, used for a BAD_SHELL found after the loop
		// and for an unsafe integrated charge.
		int cell = -1;
		Cell shell = null;
		// Empty cells counted in front of the complete shell, fed to mayGetStuck as the number of
		// blanks.
		int behind = 0;
		// The chance that nothing has gone wrong yet, and the chances of a burst and of a dud.
		double fires = 1d;
		double burst = 0d;
		double squib = 0d;
		// The first reason that can burst the barrel, and where it was found.
		Reason death = null;
		int deathCell = -1;
		for (int i = 0; i < cells.size(); i++) {
			Cell part = cells.get(i);
			// A shell after the complete shell counts as an obstruction.
			Content role = part.content() == Content.SHELL && shell != null ? Content.OTHER : part.content();
			switch (role) {
				case EMPTY -> {
					if (i == 0) {
						// An empty back cell ends the scan with NOTHING, or with STUCK_SHELL when
						// stuck finds a shell further in.
						return stop(stuck(cells, Reason.NOTHING), bore, 0d, 0d, 0f, 0);
					}
					if (shell == null) {
						if (shells == 0) {
							// A gap among the charges costs one power.
							afterGap = true;
							// For example power 3 drops to 2 across one gap; it never goes below
							// zero.
							power = Math.max(power - 1f, 0f);
							continue;
						}
						if (canFail) {
							// A gap after an incomplete shell but before any complete one is
							// reported as BAD_SHELL at the gap.
							return stop(Reason.BAD_SHELL, bore, fires + burst, squib, stress, i);
						}
						continue;
					}
					// Empty cells in front of the shell may leave it stuck.
					behind++;
					if (canFail && shell.canSquib() && by.squib() > 0f
							&& mayGetStuck(bore.minVelocityPerBarrel(), power, behind)) {
						// For example with squib 0.25 and fires 0.4, 0.1 moves to squib and fires
						// falls to 0.3.
						squib += fires * by.squib();
						fires *= 1f - by.squib();
					}
				}
				case CHARGE -> {
					// A charge at the back that does not light stops the whole shot.
					if (i == 0 && !part.lights()) {
						// Only the back cell is checked for lighting; unlit charges further in
						// still add their power.
						return stop(stuck(cells, Reason.DEAD_CHARGE), bore, 0d, 0d, 0f, 0);
					}
					charges++;
					if (part.safe()) {
						// Negative power is clamped to zero, while stress is added as given.
						power += Math.max(0f, part.power());
						stress += part.stress();
					} else if (canFail) {
						// An unsafe charge stops the shot as CHARGE_ORDER at its index, before its
						// stress is counted.
						return stop(Reason.CHARGE_ORDER, bore, fires + burst, squib, stress, i);
					}
					if (canFail) {
						// A charge in a barrel that is not thick may burst it, and stress above the
						// safe maximum may overload it; either is a burst.
						double a = part.thick() ? 0d : by.barrelBurst();
						double b = stress > bore.maxSafe() ? by.overload() : 0d;
						// Both risks combine as independent events: a thin barrel at 0.20 with
						// overload 0.50 gives 1 - 0.8 × 0.5 = 0.6, so from fires 1 the burst
						// becomes 0.6 and fires 0.4.
						double cut = 1d - (1d - a) * (1d - b);
						if (cut > 0) {
							burst += fires * cut;
							fires *= 1d - cut;
							// Only the first cause is kept; when both apply to that cell,
							// CHARGE_IN_BARREL wins over OVERLOAD.
							if (death == null) {
								death = a > 0d ? Reason.CHARGE_IN_BARREL : Reason.OVERLOAD;
								deathCell = i;
							}
						}
						// The gap penalty is taken from what remains of fires after the burst
						// share.
						if (afterGap && by.interrupted() > 0f) {
							// A charge after a gap may leave the shot interrupted.
							squib += fires * by.interrupted();
							fires *= 1f - by.interrupted();
						}
					}
					afterGap = false;
				}
				case SHELL -> {
					// A shell right after a gap pays the same interruption chance as a charge
					// would.
					if (canFail && afterGap && by.interrupted() > 0f) {
						squib += fires * by.interrupted();
						fires *= 1f - by.interrupted();
					}
					shells++;
					cell = i;
					if (!part.safe()) {
						return stop(Reason.BAD_SHELL, bore,
								canFail ? fires + burst : burst, squib, stress, i);
					}
					if (part.complete()) {
						shell = part;
						// The shell's own added power counts toward the check; power at or below
						// zero stops the shot even with failures off, as UNDERCHARGED when any
						// charge was counted, else NO_CHARGE.
						power += part.addedPower();
						// Power too weak to carry the shell.
						if (power <= 0f || canFail && power < part.minPower()) {
							return stop(charges > 0 ? Reason.UNDERCHARGED : Reason.NO_CHARGE, bore,
									burst, squib, stress, i);
						}
					}
					afterGap = false;
				}
				case OTHER -> {
					if (canFail) {
						return stop(Reason.OBSTRUCTED, bore, fires + burst, squib, stress, i);
					}
				}
			}
		}
		// No complete shell: an incomplete one gives BAD_SHELL at the last shell's index, none at
		// all gives NO_SHELL or NOTHING.
		if (shell == null) {
			return shells > 0
					? stop(Reason.BAD_SHELL, bore, canFail ? fires + burst : burst, squib, stress, cell)
					: stop(charges > 0 ? Reason.NO_SHELL : Reason.NOTHING, bore, 0d, 0d, stress, -1);
		}
		// For example power 2 with minimumSpread 3 gives 3, and a safe integrated power of 1.5
		// then makes 4.5.
		float spread = power;
		if (spread < bore.minimumSpread()) {
			spread = bore.minimumSpread();
		}
		Integrated at = bore.integrated();
		if (at != null) {
			if (at.safe()) {
				spread += Math.max(0f, at.power());
				stress += at.stress();
			} else if (canFail) {
				return stop(Reason.CHARGE_ORDER, bore, fires + burst, squib, stress, cell);
			}
		}
		if (bore.muzzleBlocked() && canFail) {
			// A blocked muzzle is reported at cells.size(), one past the last cell.
			return stop(Reason.OBSTRUCTED, bore, fires + burst, squib, stress, cells.size());
		}
		// Any burst chance turns the verdict into the first recorded burst cause, still carrying
		// the speed, so fires() is false; otherwise the verdict is NONE with the dud chance.
		return burst > 0 ? new Verdict(death, spread, burst, squib, stress, bore.maxSafe(), deathCell)
				: new Verdict(Reason.NONE, spread, 0d, squib, stress, bore.maxSafe(), -1);
	}

	/** A verdict that does not fire, so its speed is zero. */
	private static Verdict stop(Reason reason, Bore bore, double barrelBurst, double squibChance,
			float stress, int cell) {
		return new Verdict(reason, 0f, barrelBurst, squibChance, stress, bore.maxSafe(), cell);
	}

	/**
	 * {@link Reason#STUCK_SHELL} when a shell lies further in, unless the front cell is a charge
	 * with power; otherwise the given reason.
	 */
	private static Reason stuck(List<Cell> cells, Reason otherwise) {
		Cell front = cells.get(0);
		// A back charge with power keeps the given reason even when a shell lies further in.
		if (front.content() == Content.CHARGE && front.power() > 0f) {
			return otherwise;
		}
		for (int i = 1; i < cells.size(); i++) {
			if (cells.get(i).content() == Content.SHELL) {
				return Reason.STUCK_SHELL;
			}
		}
		return otherwise;
	}

	/**
	 * Whether the shell may get stuck: always with a negative minimum velocity, otherwise when the
	 * power per empty cell in front of it falls below the minimum.
	 */
	static boolean mayGetStuck(double minVelocityPerBarrel, float chargePower, int blanks) {
		if (minVelocityPerBarrel < 0) {
			return true;
		}
		// For example minimum 2.0 with power 5 over 3 blanks gives about 1.67 per blank, below 2,
		// so true; with no blanks it is false.
		return blanks >= 1 && minVelocityPerBarrel > chargePower / blanks;
	}

	/** Whether the bore holds a shell and a charge with power. */
	public static boolean loaded(Bore bore) {
		boolean shell = false;
		boolean charge = false;
		for (Cell cell : bore.cells()) {
			shell |= cell.content() == Content.SHELL;
			charge |= cell.content() == Content.CHARGE && cell.power() > 0f;
		}
		return shell && charge;
	}

	/** Enough to tell two bores apart; cheaper to carry around than the record. */
	public static int signature(Bore bore) {
		// Only the cells and the two flags are hashed, so changes to the other bore fields leave
		// the signature unchanged; as a hash, two different bores can still collide.
		return Objects.hash(bore.cells(), bore.breechOpen(), bore.dropMortar());
	}

	/**
	 * Tracks one barrel over time: whether its bore changed, and since when it has been ready to
	 * fire.
	 */
	public static final class Watch {

		private boolean known;
		private int signature;
		/**
		 * -1 means not currently ready.
		 */
		private long readySince = -1L;

		/** @return whether this reading is a different bore from the last one. */
		public boolean observe(Bore bore, Verdict verdict, long worldTime) {
			int signature = signature(bore);
			// The first reading always counts as a change.
			boolean changed = !known || signature != this.signature;
			known = true;
			this.signature = signature;
			// A changed bore restarts the clock even if it still fires, and a non-firing verdict
			// clears it, so readiness must hold on one unchanged bore.
			if (changed || !verdict.fires()) {
				readySince = -1L;
			}
			if (verdict.fires() && readySince < 0) {
				readySince = worldTime;
			}
			return changed;
		}

		/** Whether the barrel has been ready to fire for at least {@link #SETTLE} ticks. */
		public boolean settled(long worldTime) {
			// For example a bore ready since tick 100 counts as settled from tick 110.
			return readySince >= 0 && worldTime - readySince >= SETTLE;
		}

		public void reset() {
			// The remembered signature is kept, so the next reading of the same bore is not
			// reported as changed.
			readySince = -1L;
		}
	}

	/** Ticks a barrel must stay ready before it counts as settled. */
	public static final int SETTLE = 10;
}
