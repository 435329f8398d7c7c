/*
 * Drives the coil's animated channels: climb height, settle wobble, catch glow, gap spin and
 * sparks, blocked nudge, duck, load and charge. The setters (aim, gap, blocked, headroom, load,
 * charge) only record what is wanted. tick() advances every channel by one step and keeps the
 * previous value beside it. The partial-tick getters blend old to current for smooth frames.
 * headroom, load and charge snap to their first value so a reading does not ease in from zero.
 * tick() is meant to run once per game tick, and every eased value depends on that cadence.
 */
package com.alsator.stormcoil;

/**
 * The coil's visible motion: height climbs between stages, the glow after a
 * catch, the spinning arc gap and its sparks, the nudge while a strike is
 * blocked, the headroom duck, and the load and charge readings. Each is
 * stepped per tick and interpolated between ticks.
 */
public final class CoilMotion {

	/** Base tween length and per-block extra, in ticks. */
	public static final int BASE_TICKS = 8;
	/**
	 * Each stage of distance adds this many ticks, so a climb from 1 to 3 takes 8 + 20 = 28 ticks.
	 */
	public static final int TICKS_PER_STAGE = 10;
	/** easeOutBack's overshoot constant. */
	public static final double OVERSHOOT = 1.25;
	/** Length of the wobble after a climb ends. */
	public static final int SETTLE_TICKS = 14;
	/**
	 * Glow moves 1/10 per tick toward 1 while catching and toward 0 otherwise.
	 */
	public static final int GLOW_TICKS = 10;

	/** Studs around the shaft; sparks repeat once per stud spacing. */
	public static final int STUDS = 8;
	/**
	 * At full speed the gap turns half a stud spacing (45°) per tick, so one turn takes 16 ticks.
	 */
	public static final double FULL_DEGREES_PER_TICK = 22.5;
	public static final double IDLE_SPEED = 0.12;
	/**
	 * Spin-up from still to full takes 10 ticks, while spin-down takes 60.
	 */
	public static final int GAP_UP_TICKS = 10;
	public static final int GAP_DOWN_TICKS = 60;
	/** Gap speed above which sparks start to show. */
	public static final double SPARK_FROM = 0.6;
	/** Ticks after the last zap that keep the gap at full speed. */
	public static final int FIGHT_HOLD = 30;
	/**
	 * Period of the repeating nudge while a strike stays blocked.
	 */
	public static final int NUDGE_EVERY = 80;
	/** Length of each nudge, at the end of every NUDGE_EVERY ticks. */
	public static final int NUDGE_TICKS = 16;

	/** Peak nudge amplitude. */
	public static final double NUDGE = 0.07;

	/** Per-tick easing of the charge readings. */
	public static final double CHARGE_EASE = 0.3;

	/** Ticks to duck fully down or back up. */
	public static final int DUCK_TICKS = 8;

	/** Per-tick easing of the load reading. */
	public static final double LOAD_EASE = 0.2;

	/**
	 * gapTarget maps each value to a speed fraction.
	 */
	public enum Gap {
		/** Not spinning. */
		STILL,
		/** Slow idle spin. */
		IDLE,
		/** Full speed. */
		RUN
	}

	/**
	 * Stays false until the first aim, which seats the coil rather than climbing.
	 */
	private boolean started;

	/**
	 * Start and end heights of the current climb, in stages. to is also the reported target.
	 */
	private double from = 1, to = 1;
	/**
	 * age counts climb ticks up to duration, and duration 0 means no climb. settleAge starts at
	 * SETTLE_TICKS so no wobble plays before a climb ends.
	 */
	private int age, duration, settleAge = SETTLE_TICKS;
	private double glow, glowOld;

	private Gap gapWant = Gap.STILL;
	private double gapSpeed, gapOldSpeed;
	private double gapAngle, gapOldAngle;

	/**
	 * blockedAge counts ticks spent blocked while not climbing and drives the nudge phase.
	 */
	private boolean blocked;
	private int blockedAge, blockedAgeOld;
	/**
	 * Lets headroom's first call snap duck instead of easing.
	 */
	private boolean duckStarted;

	private boolean loadStarted;
	private double loadWant;
	private double load;
	private double loadOld;

	private boolean ducking;
	private double duck;
	private double duckOld;

	private boolean chargeStarted;
	private double capWant, bankWant;
	private double cap, capOld;
	private double bank, bankOld;

	/** Starts a climb to the given stage; the first call just seats the coil there. */
	public void aim(int targetStage) {
		// Stages are clamped to 1..4.
		int next = Math.max(1, Math.min(4, targetStage));
		if (!started) {
			// The first aim seats the coil without a climb.
			started = true;
			from = next;
			to = next;
			age = 0;
			duration = 0;
			settleAge = SETTLE_TICKS;
			return;
		}
		// Re-aiming at the current target does nothing, so a running climb is not restarted.
		if (next == (int) to) return;
		// A redirect mid-climb starts from the coil's current eased height. The length depends on
		// distance, so going from 2.5 to 4 takes 8 + 15 = 23 ticks.
		from = height(0);
		to = next;
		age = 0;
		duration = BASE_TICKS + (int) Math.round(TICKS_PER_STAGE * Math.abs(to - from));
		settleAge = SETTLE_TICKS;
	}

	/** Sets the wanted gap spin; null means STILL. */
	public void gap(Gap want) { this.gapWant = want == null ? Gap.STILL : want; }

	public void blocked(boolean strikeBlocked) { this.blocked = strikeBlocked; }

	/**
	 * The coil ducks while the roof is not clear.
	 */
	public void headroom(boolean roofClear) {
		this.ducking = !roofClear;
		if (!duckStarted) {
			duckStarted = true;
			duckOld = ducking ? 1 : 0;
			duck = duckOld;
		}
	}

	/** Eased 0..1 across the tick boundary. */
	public double duck(float partial) {
		return duckOld + (duck - duckOld) * partial;
	}

	public void load(double wanted) {
		// Clamped to 0..1.
		loadWant = Math.max(0, Math.min(1, wanted));
		if (!loadStarted) {
			loadStarted = true;
			loadOld = loadWant;
			load = loadOld;
		}
	}

	public double load(float partial) {
		return loadOld + (load - loadOld) * partial;
	}

	public void charge(double capacitorFill, double bankFill) {
		// Both fills are clamped to 0..1.
		capWant = Math.max(0, Math.min(1, capacitorFill));
		bankWant = Math.max(0, Math.min(1, bankFill));
		if (!chargeStarted) {
			chargeStarted = true;
			capOld = capWant;
			bankOld = bankWant;
			cap = capOld;
			bank = bankOld;
		}
	}

	public void tick(boolean justCaught) {
		if (age < duration) {
			age++;
			// The settle fires once, the tick the climb ends.
			if (age >= duration) settleAge = 0;
		} else if (settleAge < SETTLE_TICKS) {
			settleAge++;
		}
		glowOld = glow;
		glow = Math.max(0, Math.min(1, glow + (justCaught ? 1.0 : -1.0) / GLOW_TICKS));
		gapOldSpeed = gapSpeed;
		gapOldAngle = gapAngle;
		double target = gapTarget(gapWant);
		// Speed rises 0.1 per tick but falls 1/60 per tick, so spin-up is six times faster than
		// spin-down.
		gapSpeed = target > gapSpeed
				? Math.min(target, gapSpeed + 1.0 / GAP_UP_TICKS)
				: Math.max(target, gapSpeed - 1.0 / GAP_DOWN_TICKS);
		// Snaps away floating-point residue so the speed lands exactly on its target.
		if (Math.abs(gapSpeed - target) < 1.0e-9) gapSpeed = target;
		// The angle integrates the speed, so it stays continuous however the target changes.
		gapAngle += FULL_DEGREES_PER_TICK * (gapOldSpeed + gapSpeed) / 2.0;
		// Old and new angles are both shifted, so interpolation across the wrap does not jump.
		// 3600 is a multiple of 45, so spark phase is unchanged.
		if (gapAngle >= 3600) {
			gapAngle -= 3600;
			gapOldAngle -= 3600;
		}
		blockedAgeOld = blockedAge;
		// The nudge clock resets whenever the strike is unblocked or the coil is climbing.
		blockedAge = blocked && !moving() ? blockedAge + 1 : 0;
		loadOld = load;
		// Closes 20% of the remaining difference each tick.
		load += (loadWant - load) * LOAD_EASE;
		duckOld = duck;
		// Ducking is linear, moving 1/8 per tick.
		duck = Math.max(0, Math.min(1, duck + (ducking ? 1.0 : -1.0) / DUCK_TICKS));
		capOld = cap;
		bankOld = bank;
		// Each charge reading closes 30% of its remaining difference per tick.
		cap += (capWant - cap) * CHARGE_EASE;
		bank += (bankWant - bank) * CHARGE_EASE;
	}

	/** Eased, overshot, always safely inside the shaft. */
	public double height(float partial) {
		// Outside a climb the height is exactly the target.
		if (duration <= 0 || age >= duration) return to;
		double f = Math.min(1.0, (age + partial) / duration);
		// The overshoot can pass the target, so the result is clamped to the 1..4 shaft range.
		return Math.max(1.0, Math.min(4.0, from + (to - from) * easeOutBack(f)));
	}

	/**
	 * to only ever holds whole stages, because aim clamps to ints.
	 */
	public int target() { return (int) to; }

	public boolean moving() { return age < duration; }

	/** A decaying wobble after a climb ends. */
	public double settle(float partial) {
		if (settleAge >= SETTLE_TICKS) return 0.0;
		double t = settleAge + partial;
		// The sine has a 6-tick period and the envelope a 4-tick decay constant. For example, t =
		// 1.5 gives 1 × e^-0.375 ≈ 0.69.
		return Math.sin(t * Math.PI / 3.0) * Math.exp(-t / 4.0);
	}

	/** 0..1 glow after a catch, fading over GLOW_TICKS. */
	public double glow(float partial) {
		return glowOld + (glow - glowOld) * partial;
	}

	/** 0..1 spin speed of the gap. */
	public double gapSpeed() { return gapSpeed; }

	public double gapSpeed(float partial) {
		return gapOldSpeed + (gapSpeed - gapOldSpeed) * partial;
	}

	public double gapAngle(float partial) {
		return gapOldAngle + (gapAngle - gapOldAngle) * partial;
	}

	/** Spark brightness of the gap at this frame. */
	public double gapSpark(float partial) {
		return spark(gapAngle(partial), gapSpeed(partial));
	}

	/** 0..1 spark brightness: a saw over each stud spacing, faded in above SPARK_FROM speed. */
	public static double spark(double angle, double speed) {
		double per = 360.0 / STUDS;
		// The double modulo keeps the phase in 0..1 even for negative angles.
		double phase = ((angle % per) + per) % per / per;
		// Brightness ramps from 1 to 0 over the first half of each 45° spacing and is dark for the
		// second half.
		double posture = phase < 0.5 ? 1.0 - phase / 0.5 : 0.0;
		// Speed fades in above 0.6, so at 0.8 and angle 11.25° the result is 0.5 × 0.5 = 0.25.
		return posture * Math.max(0, Math.min(1, (speed - SPARK_FROM) / (1.0 - SPARK_FROM)));
	}

	/** Catching, redirecting or a zap within FIGHT_HOLD ticks run the gap; otherwise it idles in mob mode. */
	public static Gap gapFor(boolean mobMode, boolean catching, boolean redirectLeft,
			long gameTime, long lastZapAt) {
		// Uses the same window test as CoilLaw.engaged, but with FIGHT_HOLD.
		boolean fighting = lastZapAt != Long.MIN_VALUE
				&& lastZapAt <= gameTime && gameTime - lastZapAt < FIGHT_HOLD;
		if (catching || redirectLeft || fighting) return Gap.RUN;
		return mobMode ? Gap.IDLE : Gap.STILL;
	}

	/** Target spin speed, as a fraction of full speed. */
	public static double gapTarget(Gap want) {
		return switch (want) {
			case RUN -> 1.0;
			case IDLE -> IDLE_SPEED;
			case STILL -> 0.0;
		};
	}

	public double nudge(float partial) {
		if (blockedAge <= 0) return 0.0;
		double phase = blockedAgeOld + (blockedAge - blockedAgeOld) * partial;
		return NUDGE * nudgeShape(phase);
	}

	/** A quick rise then a decaying swing, in the last NUDGE_TICKS of every NUDGE_EVERY ticks. */
	public static double nudgeShape(double age) {
		// t is non-negative only when age % 80 is in 64..79, so the first nudge begins at age 64.
		double t = age % NUDGE_EVERY - (NUDGE_EVERY - NUDGE_TICKS);
		if (age < NUDGE_EVERY - NUDGE_TICKS || t < 0.0) return 0.0;
		double f = t / NUDGE_TICKS;
		// Rises to 1 over the first 18% of the nudge, about three ticks.
		if (f < 0.18) return Math.sin(Math.PI / 2 * f / 0.18);
		double decay = (f - 0.18) / (1.0 - 0.18);
		// Starts at 1 where the rise ends and reaches 0 at the nudge's end, because cos(1.5π) = 0.
		return Math.exp(-4.5 * decay) * Math.cos(1.5 * Math.PI * decay);
	}

	public double charge(float partial) {
		return capOld + (cap - capOld) * partial;
	}

	public double bankShown(float partial) {
		return bankOld + (bank - bankOld) * partial;
	}

	/**
	 * easeOutBack with OVERSHOOT as its constant: passes the target, then
	 * settles back to it.
	 */
	static double easeOutBack(double t) {
		double c = OVERSHOOT, c3 = c + 1;
		double u = t - 1;
		// Gives 0 at t = 0 (1 − 2.25 + 1.25) and 1 at t = 1, peaking above 1 in between.
		return 1 + c3 * u * u * u + c * u * u;
	}
}
