/*
 * Drives a crown model's animation one game tick at a time, turning a CrownState snapshot into the
 * CrownPose the renderer draws. advanceTo maps game time onto whole calls to tick, replaying
 * missed ticks or snapping straight to the state after a jump. Each tick copies cur into prev, may
 * start one animation (grow or shrink by a single slot, close or reopen the yoke, or collapse
 * everything), steps it, and then runs skin to update spin, glow, cap and gauges. pose blends prev
 * and cur for frames between ticks, and cues reports the bit flags raised during the latest tick.
 */
package com.alsator.chunkloader.look;

import com.alsator.chunkloader.core.CrownHold;
import com.alsator.chunkloader.core.CrownState;

public final class CrownMotion {

    /**
     * Durations below are counted in ticks.
     */
    public static final int UP_SECTOR = 8;
    public static final int UP_TIER = 13;
    public static final int ULTIMATE_CLOSE = 30;
    public static final int UNDO_ULTIMATE = 10;
    public static final int DOWN_SECTOR = 4;
    public static final int DOWN_TIER = 5;
    public static final int DOWN_TOP = 3;
    public static final int COLLAPSE = 56;
    public static final int CLAW_SHUT = 6;
    public static final int CLAW_OPEN = 9;
    public static final int PULSE = 18;
    public static final int SIGIL_FADE = 20;
    public static final int CATCH_UP = 40;

    public static final double EMBER = 0.25;
    public static final double RIPEN = 0.06;
    public static final double SPIN_RATE = 0.011538461538461537;

    /**
     * Bit flags OR'd into cues; several can be raised on the same tick.
     */
    public static final int CUE_LATCH = 1;
    public static final int CUE_RING = 2;
    public static final int CUE_UNLATCH = 4;
    public static final int CUE_LOCK = 8;
    public static final int CUE_FOLD = 16;
    public static final int CUE_LANDED = 32;

    public enum Kind { NONE, UP, ULTIMATE, UNDO, DOWN, COLLAPSE }

    /**
     * Pose at the end of the previous tick, kept so pose() can interpolate towards cur.
     */
    private final CrownPose prev = new CrownPose();
    private final CrownPose cur = new CrownPose();
    /**
     * Snapshot taken when a collapse starts, so every collapse curve scales from the values it had
     * at that moment.
     */
    private final CrownPose from = new CrownPose();
    private boolean started;
    private long tick;
    private long lastGameTime;
    private boolean advanced;
    /**
     * Number of slots fully shown; an UP or DOWN animation only moves it once the animation
     * finishes.
     */
    private int shown;
    private int cues;
    private boolean ultimate;
    /**
     * Slot count whose latch cue has fired, so each latch or unlatch cue fires once, and the
     * counter can lead shown mid-animation.
     */
    private int latched;

    private Kind kind = Kind.NONE;
    /**
     * Ticks elapsed in the current animation, out of len.
     */
    private int age;
    private int len;
    private int to;
    private double top0;
    private double r0a;
    private double r0b;
    private double horn0;
    private double horn1;
    private double hatch0;
    private double cap0;
    private double sigil0;
    /**
     * Per-slot visibility from 0 to 1, raised by UP and lowered by DOWN; skin multiplies glow by
     * it.
     */
    private final double[] ramp = new double[25];
    /**
     * Per-slot ripeness: 1 for slots whose state reports ticking, otherwise it eases down towards
     * EMBER.
     */
    private final double[] ripe = new double[25];
    /**
     * Spin speed; skin changes it by at most SPIN_RATE per tick.
     */
    private double omega;
    private double wobble;
    private double capTarget;
    private double capFrom;
    /**
     * Integer.MAX_VALUE means no cap tween is running.
     */
    private int capAge = Integer.MAX_VALUE;
    /**
     * -1 means no heartbeat pulse is in progress.
     */
    private int pulseAge = -1;
    private int lastHeartbeat;
    /**
     * True until the CUE_LANDED cue fires; it only starts true if some mount was out when the
     * collapse began.
     */
    private boolean falling;

    /**
     * Sets advanced only when at least one tick ran, so callers can tell a repeated or earlier
     * time from real progress.
     */
    public void advanceTo(long gameTime, CrownState state) {
        advanced = false;
        if (!started) {
            tick(state);
            lastGameTime = gameTime;
            advanced = true;
            return;
        }
        // Example: last 100, now 103 replays three ticks; now 150 (due 50) snaps; now 50 (due -50)
        // resets; now 90 does nothing.
        long due = gameTime - lastGameTime;
        if (due <= 0) {
            // A large backwards jump means the clock was reset: start over.
            if (due < -40) {
                started = false;
                tick(state);
                lastGameTime = gameTime;
                advanced = true;
            }
            return;
        }
        if (due > CATCH_UP) {
            // Too far behind to replay every tick: snap to the current state instead.
            started = false;
            tick(state);
        } else {
            // Each replayed tick clears cues, so after this loop cues holds only the last tick's
            // flags.
            for (long i = 0; i < due; i++) {
                tick(state);
            }
        }
        lastGameTime = gameTime;
        advanced = true;
    }

    public boolean advanced() {
        return advanced;
    }

    public int cues() {
        return cues;
    }

    /**
     * Order matters: collapse detection first, then choose only when idle, then step, and skin
     * last so it sees this tick's kind and age.
     */
    public void tick(CrownState state) {
        cues = 0;
        // After a snap, prev equals cur, so the first frame shows no interpolated motion.
        if (!started) {
            snap(state);
            started = true;
            prev.copyFrom(cur);
            return;
        }

        prev.copyFrom(cur);
        tick++;
        // form is clamped to 0..25, the number of slots the pose arrays hold.
        int form = Math.max(0, Math.min(25, state.form()));

        boolean empty = state.held() <= 0;
        // Collapse starts when nothing is held, as long as something is visible or an animation is
        // running, and never restarts one already in progress.
        if (empty && kind != Kind.COLLAPSE && (shown > 0 || kind != Kind.NONE)) {
            startCollapse();
        }
        if (kind == Kind.NONE) {
            choose(form);
        }
        if (kind != Kind.NONE) {
            step();
        }
        skin(state);
    }

    /**
     * partialTick is clamped to 0..1 so the blend never extrapolates past either pose.
     */
    public void pose(float partialTick, CrownPose out) {
        out.lerp(prev, cur, Math.max(0f, Math.min(1f, partialTick)));
    }

    public CrownPose current() {
        return cur;
    }

    public int shown() {
        return shown;
    }

    public Kind kind() {
        return kind;
    }

    public int stepAge() {
        return age;
    }

    public boolean ultimate() {
        return ultimate;
    }

    public long ticks() {
        return tick;
    }

    /**
     * Places the pose directly at the state's form with no animation; ramp, ripe, spin, cap and
     * sigil are all set to their settled values.
     */
    private void snap(CrownState state) {
        int form = Math.max(0, Math.min(25, state.form()));
        cur.setSettled(form);
        shown = form;
        latched = form;
        ultimate = form == 25;

        kind = Kind.NONE;
        for (int i = 0; i < 25; i++) {
            ramp[i] = i < form ? 1.0 : 0.0;
            ripe[i] = state.ticking(i) ? 1.0 : EMBER;
        }
        cur.store = clamp(state.store());
        // Spin stops only when nothing is held and the store is essentially empty; otherwise it
        // starts at full speed for the store.
        omega = state.held() <= 0 && !(cur.store > 0.0005) ? 0.0 : speedFor(cur.store);
        boolean fed = state.phase() == CrownHold.Phase.FED;
        cur.capOpen = ultimate && fed ? 1.0 : 0.0;
        capTarget = cur.capOpen;
        capAge = Integer.MAX_VALUE;
        cur.sigilAlpha = ultimate && fed ? 1.0 : 0.0;
        cur.arch = 0.0;
        cur.intensity = CrownGeometry.drawLevel(state.drawFePerTick());
        cur.loadA = state.studLoad(0);
        cur.loadB = state.studLoad(1);
        lastHeartbeat = state.heartbeat();
        pulseAge = -1;
        // skin runs here because tick returns right after a snap without calling it.
        skin(state);
    }

    /**
     * Checks cases in priority order, and UP and DOWN move a single slot. Example: shown 3 and
     * form 5 starts UP to 4, and the next tick after it ends starts UP to 5.
     */
    private void choose(int form) {
        if (shown == 25 && form == 25 && !ultimate) {
            kind = Kind.ULTIMATE;
            len = ULTIMATE_CLOSE;
            age = 0;
            sigil0 = cur.sigilAlpha;
        } else if (shown == 25 && ultimate && form < 25) {
            kind = Kind.UNDO;
            len = UNDO_ULTIMATE;
            age = 0;
            cap0 = cur.capOpen;
            sigil0 = cur.sigilAlpha;
        } else if (shown < form) {
            startUp(shown + 1);
        } else if (shown > form) {
            startDown(shown);
        }
    }

    /**
     * True for the first slot of any tier after the first, which is when a whole new tier must
     * rise or fold.
     */
    private static boolean newTier(int slot) {
        return slot > 1 && CrownGeometry.slotOf(slot) == 0;
    }

    /**
     * Records each animated value's start and end so stepUp can interpolate between them without
     * drift.
     */
    private void startUp(int toCount) {
        kind = Kind.UP;
        to = toCount;
        age = 0;
        int tier = CrownGeometry.tierOf(toCount);
        boolean grow = newTier(toCount);
        len = grow ? UP_TIER : UP_SECTOR;
        top0 = cur.stemTop;
        r0a = cur.ring0Y;
        r0b = CrownGeometry.ring0YFor(toCount);
        horn0 = cur.hornTop;
        horn1 = CrownGeometry.hornTopFor(toCount);
        hatch0 = cur.hatch;
        // Clears yokeStub only when tier 4 is being raised, so it can grow back in during stepUp.
        if (grow && tier == 4) {
            cur.yokeStub = 0.0;
        }
    }

    private void startDown(int shownNow) {
        kind = Kind.DOWN;
        to = shownNow - 1;
        age = 0;
        int tier = CrownGeometry.tierOf(shownNow);
        boolean grow = newTier(shownNow);
        // Example: removing the first slot of tier 4 takes 4 + 5 + 3 = 12 ticks, and an ordinary
        // sector takes 4.
        len = DOWN_SECTOR + (grow ? DOWN_TIER : 0) + (grow && tier == 4 ? DOWN_TOP : 0);
        top0 = cur.stemTop;
        horn0 = cur.hornTop;
        horn1 = CrownGeometry.hornTopFor(shownNow - 1);
        r0a = cur.ring0Y;
        r0b = CrownGeometry.ring0YFor(shownNow - 1);
        hatch0 = cur.hatch;
    }

    private void startCollapse() {
        kind = Kind.COLLAPSE;
        len = COLLAPSE;
        age = 0;
        from.copyFrom(cur);
        ultimate = false;
        // Resets latched and ultimate at the start, so the counter and cap logic stop showing the
        // old crown at once.
        latched = 0;
        cues |= CUE_FOLD;
        falling = false;
        for (int i = 0; i < 25; i++) {
            falling |= from.mount[i] > 0.0;
        }
    }

    /**
     * Advances the current animation by one tick and hands out the 0..1 progress t.
     */
    private void step() {
        age++;
        // t reaches 1 on the final tick and never exceeds it.
        double t = Math.min(1.0, age / (double) len);
        switch (kind) {
            case UP -> stepUp(t);
            case DOWN -> stepDown(t);
            case ULTIMATE -> {
                // The swing starts first and the extension overlaps it; at the end both are forced
                // to exactly 1 and CUE_LOCK fires.
                cur.yokeSwing = CrownEase.outBack(CrownEase.seg(t, 0.0, 0.40), 1.2);
                cur.yokeExt = CrownEase.outBack(CrownEase.seg(t, 0.25, 0.62), 0.9);
                if (age >= len) {
                    ultimate = true;
                    cur.yokeSwing = 1.0;
                    cur.yokeExt = 1.0;
                    kind = Kind.NONE;
                    cues |= CUE_LOCK;
                }
            }
            // Reverses ULTIMATE: the extension retracts first and the swing follows, ending both
            // at exactly 0.
            case UNDO -> {
                cur.yokeExt = 1.0 - CrownEase.smooth(CrownEase.seg(t, 0.0, 0.5));
                cur.yokeSwing = 1.0 - CrownEase.smooth(CrownEase.seg(t, 0.30, 0.9));
                if (age >= len) {
                    ultimate = false;
                    cur.yokeSwing = 0.0;
                    cur.yokeExt = 0.0;
                    kind = Kind.NONE;
                }
            }
            case COLLAPSE -> stepCollapse(t);
            default -> { }
        }
    }

    /**
     * A new tier first lifts the stem, the tier and the horn, and the slot mounts later; an
     * ordinary sector mounts from t = 0.
     */
    private void stepUp(double t) {
        int slot = to;
        int tier = CrownGeometry.tierOf(slot);
        boolean grow = newTier(slot);
        double mountFrom;
        double mountTo;
        double rampFrom;
        double ripenFrom;
        if (grow) {
            // The stem target uses tier + 1, so it rises to hold the tier being added.
            cur.stemTop = top0 + (CrownGeometry.stemTopFor(tier + 1, cur.ring0Y) - top0)
                    * CrownEase.outBack(CrownEase.seg(t, 0.0, 0.40), 1.4);
            cur.tierUp[tier] = CrownEase.outBack(CrownEase.seg(t, 0.12, 0.55), 1.6);
            cur.hornTop = horn0 + (horn1 - horn0) * CrownEase.smooth(CrownEase.seg(t, 0.10, 0.55));
            if (tier == 4) {
                cur.yokeStub = CrownEase.outBack(CrownEase.seg(t, 0.55, 0.85), 1.5);
            }
            mountFrom = 0.45;
            mountTo = 0.85;
            rampFrom = 0.70;
            ripenFrom = 0.72;
        } else {
            // Inside tier 0 the first ring itself moves, and the stem height is recomputed from it
            // each tick.
            if (tier == 0) {
                cur.ring0Y = r0a + (r0b - r0a) * CrownEase.outBack(CrownEase.seg(t, 0.0, 0.60), 1.3);
                cur.stemTop = CrownGeometry.stemTopFor(1, cur.ring0Y);
            }
            mountFrom = 0.00;
            mountTo = 0.70;
            rampFrom = 0.45;
            ripenFrom = 0.55;
        }
        // Only the very first slot opens the hatch.
        if (slot == 1) {
            cur.hatch = hatch0 + (1.0 - hatch0) * CrownEase.smooth(CrownEase.seg(t, 0.0, 0.45));
        }
        // The mount stays at 0 until its window starts, then overshoots using outBack.
        cur.mount[slot - 1] = t > mountFrom
                ? CrownEase.outBack(CrownEase.seg(t, mountFrom, mountTo), 1.7) : 0.0;
        ramp[slot - 1] = CrownEase.smooth(CrownEase.seg(t, rampFrom, 1.0));
        // CUE_LATCH, plus CUE_RING on a new tier, fires once on the first tick t reaches
        // ripenFrom. Example: sector len 8 and ripenFrom 0.55: age 4 gives 0.5, and age 5 gives
        // 0.625, so it fires at age 5.
        if (t >= ripenFrom && latched < slot) {
            cues |= CUE_LATCH | (grow ? CUE_RING : 0);
        }
        if (t >= ripenFrom) {
            latched = slot;
        }
        // On the last tick eased values are forced to exact 1, and only now does shown advance.
        if (age >= len) {
            cur.mount[slot - 1] = 1.0;
            ramp[slot - 1] = 1.0;
            shown = slot;
            latched = slot;
            kind = Kind.NONE;
        }
    }

    /**
     * Undoes a single slot: slot is the highest one shown, and the sector and any tier fold-down
     * share the len ticks.
     */
    private void stepDown(double t) {
        int slot = to + 1;
        int idx = slot - 1;
        int tier = CrownGeometry.tierOf(slot);
        boolean grow = newTier(slot);
        // The sector retracts first; any tier fold-down uses the remaining time.
        double clawEnd = DOWN_SECTOR / (double) len;
        // Example: len 12 gives clawEnd = 4/12 ≈ 0.33, so the claw motion uses the first third of
        // t.
        double clawT = CrownEase.seg(t, 0.0, clawEnd);
        ramp[idx] = 1.0 - CrownEase.smooth(CrownEase.seg(clawT, 0.0, 0.4));
        cur.mount[idx] = 1.0 - CrownEase.inCubic(CrownEase.seg(clawT, 0.15, 1.0));
        // CUE_UNLATCH fires once, on the first tick the claw reaches 0.2, while latched still
        // counts this slot.
        if (clawT >= 0.2 && latched >= slot) {
            cues |= CUE_UNLATCH;
        }
        if (clawT >= 0.2) {
            latched = slot - 1;
        }
        if (tier == 0) {
            cur.ring0Y = r0a + (r0b - r0a) * CrownEase.smooth(clawT);
            cur.stemTop = CrownGeometry.stemTopFor(1, cur.ring0Y);
            if (slot == 1) {
                cur.hatch = hatch0 * (1.0 - CrownEase.smooth(clawT));
            }
        }
        if (grow) {
            double collapseT = CrownEase.seg(t, clawEnd, 1.0);
            // At tier 4 the yoke stub retracts first, and the tier fold is remapped to start
            // afterwards, with a small overlap.
            if (tier == 4) {
                cur.yokeStub = 1.0 - CrownEase.smooth(CrownEase.seg(collapseT, 0.0, 0.35));
                collapseT = CrownEase.seg(collapseT, 0.30, 1.0);
            }
            cur.tierUp[tier] = 1.0 - CrownEase.inCubic(collapseT);
            cur.stemTop = top0
                    + (CrownGeometry.stemTopFor(tier, cur.ring0Y) - top0)
                    * CrownEase.smooth(CrownEase.seg(collapseT, 0.20, 1.0));
            cur.hornTop = horn0 + (horn1 - horn0) * CrownEase.smooth(CrownEase.seg(collapseT, 0.0, 0.9));
        }
        if (age >= len) {
            cur.mount[idx] = 0.0;
            ramp[idx] = 0.0;
            shown = slot - 1;
            latched = slot - 1;
            if (grow) {
                cur.tierUp[tier] = 0.0;
            }
            kind = Kind.NONE;
        }
    }

    /**
     * Drops all mounts with a bounce, then folds the yoke, the tiers and the rings back to the
     * rest pose over COLLAPSE ticks.
     */
    private void stepCollapse(double t) {
        double fall = CrownEase.seg(t, 0.06, 0.36);
        // settle starts at 1 and shrinks the mounts as the bounce curve progresses.
        double settle = Math.max(0.0, 1.0 - CrownEase.outBounce(fall));
        for (int i = 0; i < 25; i++) {
            ramp[i] = 0.0;
            cur.mount[i] = from.mount[i] > 0.0 ? from.mount[i] * settle : 0.0;
        }
        // CUE_LANDED fires once, on the first tick fall reaches 4/11.
        if (falling && fall >= 4.0 / 11.0) {
            falling = false;
            cues |= CUE_LANDED;
        }
        // Yoke parts retract in order: extension, then swing, then stub.
        cur.yokeExt = from.yokeExt * (1.0 - CrownEase.smooth(CrownEase.seg(t, 0.06, 0.28)));
        cur.yokeSwing = from.yokeSwing * (1.0 - CrownEase.smooth(CrownEase.seg(t, 0.18, 0.40)));
        cur.yokeStub = from.yokeStub * (1.0 - CrownEase.smooth(CrownEase.seg(t, 0.36, 0.48)));
        // Tiers fold from the top down, each starting a little later than the one above.
        int surviving = 0;
        for (int tier = 4; tier >= 1; tier--) {
            int rank = 4 - tier;
            // Windows: tier 4 uses 0.32–0.48, tier 3 0.42–0.58, tier 2 0.52–0.68 and tier 1
            // 0.62–0.78.
            cur.tierUp[tier] = from.tierUp[tier]
                    * (1.0 - CrownEase.inCubic(CrownEase.seg(t, 0.32 + 0.10 * rank, 0.48 + 0.10 * rank)));
            // surviving ends up as the highest tier still above 0.02, or 0 once all have folded.
            if (surviving == 0 && cur.tierUp[tier] > 0.02) {
                surviving = tier;
            }
        }
        cur.ring0Y = from.ring0Y + (12.8 - from.ring0Y)
                * CrownEase.smooth(CrownEase.seg(t, 0.75, 1.0));
        double stemTarget = surviving > 0
                ? CrownGeometry.stemTopFor(surviving + 1, cur.ring0Y)
                : CrownGeometry.stemTopFor(1, cur.ring0Y);
        // Moves the stem 35% of the way each tick, so it trails the tiers as they fold.
        cur.stemTop += (stemTarget - cur.stemTop) * 0.35;
        cur.hornTop = from.hornTop
                + (11.0 - from.hornTop) * CrownEase.smooth(CrownEase.seg(t, 0.45, 0.95));
        cur.hatch = from.hatch * (1.0 - CrownEase.smooth(CrownEase.seg(t, 0.85, 1.0)));

        // The final tick forces every value to its exact rest pose, with only tier 0 standing.
        if (age >= len) {
            for (int i = 0; i < 25; i++) {
                cur.mount[i] = 0.0;
            }
            for (int tier = 1; tier < 5; tier++) {
                cur.tierUp[tier] = 0.0;
            }
            cur.tierUp[0] = 1.0;
            cur.yokeExt = 0.0;
            cur.yokeSwing = 0.0;
            cur.yokeStub = 0.0;
            cur.ring0Y = 12.8;
            cur.stemTop = CrownGeometry.stemTopFor(1, cur.ring0Y);
            cur.hornTop = 11.0;
            cur.hatch = 0.0;
            shown = 0;
            latched = 0;
            kind = Kind.NONE;
        }
    }

    /**
     * Runs every tick after any animation step, easing the visual values in cur towards the state
     * and advancing its phases.
     */
    private void skin(CrownState state) {
        boolean empty = state.held() <= 0;
        boolean fed = !empty && state.phase() == CrownHold.Phase.FED;
        boolean draining = !empty && state.phase() == CrownHold.Phase.RIDING;

        // charge is the animation's progress, or 1 when idle, so cap effects timed on it settle
        // when no animation runs.
        double charge = kind == Kind.NONE ? 1.0 : Math.min(1.0, age / (double) len);
        double want = clamp(state.store());
        // Eases 35% of the gap each tick and snaps once within 0.001, so it settles exactly.
        cur.store += (want - cur.store) * 0.35;
        if (Math.abs(want - cur.store) < 0.001) {
            cur.store = want;
        }
        double targetOmega = empty && !(cur.store > 0.0005) ? 0.0 : speedFor(cur.store);
        // Rate-limited spin-up: going from 0.3, speedFor(0), to 1, speedFor(1), takes about 61
        // ticks at SPIN_RATE.
        omega += Math.max(-SPIN_RATE, Math.min(SPIN_RATE, targetOmega - omega));
        for (int t = 0; t < 5; t++) {
            cur.tierAngle[t] += CrownGeometry.dir(t) * 9.0 * omega;
        }
        cur.sigilAngle += 0.9 * omega;
        // The halo phase and arc seed advance with time even when the spin is zero.
        cur.haloPhase += 2.25;
        cur.arcSeed = tick / 2L;
        if (draining) {
            wobble += 0.9 * omega;
        }
        double storeL = 0.25 + 0.75 * cur.store;
        // wobble only moves while draining, and breathe then swings between 0.78 and 1.0.
        double breathe = 1.0 - 0.22 * (0.5 + 0.5 * Math.sin(wobble));

        for (int i = 0; i < 25; i++) {
            double target = state.ticking(i) ? 1.0 : EMBER;
            // Ripeness moves at most RIPEN per tick, so EMBER to 1 takes 13 ticks.
            ripe[i] += Math.max(-RIPEN, Math.min(RIPEN, target - ripe[i]));
            // ink 0 hides the slot, 2 is the draining look with a 0.05 glow floor, and 1 is normal
            // glow weighted by ripeness.
            if (kind == Kind.COLLAPSE || ramp[i] <= 0.001) {
                cur.ink[i] = 0;
                cur.glow[i] = 0.0;
            } else if (draining) {
                cur.ink[i] = 2;
                cur.glow[i] = Math.max(0.05, Math.min(1.0, storeL * breathe)) * ramp[i];
            } else {
                cur.ink[i] = 1;
                cur.glow[i] = ramp[i] * ripe[i];
            }
        }

        cur.dim = draining ? 0.45 + 0.55 * cur.store * breathe : 1.0;
        cur.arcScale = draining ? 0.25 + 0.75 * cur.store : 1.0;
        cur.feed = !empty && state.intakeFePerTick() > 0;
        cur.intensity += (CrownGeometry.drawLevel(state.drawFePerTick()) - cur.intensity) * 0.20;
        cur.spin = 9.0 * omega;

        // The cap can only open when the crown is ultimate, all 25 slots are shown and the state
        // is FED.
        boolean wantCap = ultimate && shown == 25 && fed;
        double capRadius = 0.0;
        double capAlpha = 0.0;
        switch (kind) {
            case ULTIMATE -> {
                // While fed, the cap, sigil and arch are timed on charge; otherwise they fade from
                // their current values.
                cur.capOpen = fed
                        ? CrownEase.outBack(CrownEase.seg(charge, 0.55, 0.85), 1.4)
                        : approach(cur.capOpen, 0.0, 1.0 / 6.0);
                cur.sigilAlpha = fed
                        ? CrownEase.smooth(CrownEase.seg(charge, 0.60, 1.0))
                        : approach(cur.sigilAlpha, 0.0, 0.05);
                cur.arch = fed ? CrownEase.smooth(CrownEase.seg(charge, 0.70, 0.9)) * CrownEase.flicker(tick)
                        : 0.0;
                // A shock ring is drawn only while blast is strictly between 0 and 1, growing 30
                // units past RING_R[4] + 3 as its alpha falls from 0.9.
                double blast = CrownEase.seg(charge, 0.60, 1.0);
                if (blast > 0.0 && blast < 1.0) {
                    capRadius = CrownGeometry.RING_R[4] + 3.0 + 30.0 * CrownEase.outCubic(blast);
                    capAlpha = (1.0 - blast) * 0.9;
                }
                capTarget = fed ? 1.0 : 0.0;
                capAge = Integer.MAX_VALUE;
            }
            case UNDO -> {
                cur.capOpen = Math.min(cap0, 1.0 - CrownEase.smooth(CrownEase.seg(charge, 0.0, 0.4)));
                cur.sigilAlpha = sigil0 * (1.0 - CrownEase.smooth(charge));
                cur.arch = 0.0;
                capTarget = 0.0;
                capAge = Integer.MAX_VALUE;
            }
            case COLLAPSE -> {
                cur.capOpen = 0.0;
                cur.sigilAlpha = 0.0;
                cur.arch = 0.0;
                capTarget = 0.0;
                capAge = Integer.MAX_VALUE;
            }
            default -> {
                // Animate the cap towards its goal: springy open, smooth close.
                double goal = wantCap ? 1.0 : 0.0;
                if (goal != capTarget) {
                    capTarget = goal;
                    capFrom = cur.capOpen;
                    capAge = 0;
                }
                // A changed goal restarts the tween from the current opening, so reversing midway
                // never jumps.
                if (capAge != Integer.MAX_VALUE) {
                    capAge++;
                    // Opening takes 9 ticks with an overshoot, and closing takes 6 ticks with a
                    // smooth ease.
                    if (capTarget > capFrom) {
                        cur.capOpen = capFrom + (capTarget - capFrom)
                                * CrownEase.outBack(capAge / 9.0, 1.4);
                        if (capAge >= 9) {
                            cur.capOpen = capTarget;
                            capAge = Integer.MAX_VALUE;
                        }
                    } else {
                        cur.capOpen = capFrom * (1.0 - CrownEase.smooth(capAge / 6.0));
                        if (capAge >= 6) {
                            cur.capOpen = capTarget;
                            capAge = Integer.MAX_VALUE;
                        }
                    }
                }
                // At 0.05 per tick the sigil fades fully in or out in 20 ticks.
                cur.sigilAlpha = approach(cur.sigilAlpha, wantCap ? 1.0 : 0.0, 0.05);
                cur.arch = wantCap && cur.capOpen > 0.5 ? CrownEase.flicker(tick) : 0.0;
            }
        }
        cur.shockRadius = capRadius;
        cur.shockAlpha = capAlpha;

        // age is 1 on the first collapse tick because step has already run, so the flash lasts
        // exactly one tick.
        cur.flash = kind == Kind.COLLAPSE && age == 1 ? 1.0 : 0.0;
        // A changed heartbeat starts a pulse unless the crown is empty or collapsing, but the
        // stored value always updates.
        if (state.heartbeat() != lastHeartbeat) {
            lastHeartbeat = state.heartbeat();
            if (!empty && kind != Kind.COLLAPSE) {
                pulseAge = 0;
            }
        }
        // pulse runs 0, 1/18, … up to 1 over 19 ticks, then stays -1.
        if (pulseAge >= 0) {
            cur.pulse = pulseAge / (double) PULSE;
            pulseAge = pulseAge >= PULSE ? -1 : pulseAge + 1;
        } else {
            cur.pulse = -1.0;
        }
        int live = Math.max(0, state.held());
        // While held matches the form and latched is within one of it, the counter shows latched.
        // Example: held 5 with slot 5 still mounting shows 4 until its latch cue.
        int content = live == state.form() && Math.abs(live - latched) <= 1 ? latched : live;
        cur.count = content;
        // While draining, the nixie blinks 4 ticks on and 4 off above 0.4 store, and 2 on and 2
        // off below.
        cur.nixieLit = live > 0 && (!draining || (tick / (cur.store > 0.4 ? 4 : 2)) % 2 == 0);
        cur.lamps = live > 0;
        // pilot is 1 when fed, 2 when draining, and otherwise blinks 3 and 0 every 10 ticks.
        cur.pilot = fed ? 1 : draining ? 2 : tick / 10 % 2 == 0 ? 3 : 0;
        cur.needleWarn = !fed;
        cur.loadA += (state.studLoad(0) - cur.loadA) * 0.35;
        cur.loadB += (state.studLoad(1) - cur.loadB) * 0.35;
        cur.tick = tick;
        // Blocked is only shown when more is held than the current form.
        cur.blocked = state.blocked() && live > state.form();
        cur.blockRight = state.blockRight();
        cur.blockUp = state.blockUp();
        cur.blockFront = state.blockFront();
        cur.wantForm = live;
    }

    /**
     * Maps store 0..1 to a speed of 0.3..1. Example: s = 0.5 gives sqrt(0.545) ≈ 0.74.
     */
    static double speedFor(double s) {
        return Math.sqrt(0.09 + 0.91 * clamp(s));
    }

    /**
     * Moves current towards target by at most maxStep, landing exactly on it once within range.
     */
    private static double approach(double current, double target, double maxStep) {
        return current + Math.max(-maxStep, Math.min(maxStep, target - current));
    }

    /**
     * Limits x to 0..1.
     */
    private static double clamp(double x) {
        return x < 0.0 ? 0.0 : (x > 1.0 ? 1.0 : x);
    }
}
