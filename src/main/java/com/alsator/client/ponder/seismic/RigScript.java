/*
 * Precomputes a rig's performance as one Frame per tick, so Ponder steps look frames up instead of
 * simulating. The builder methods collect the starting tune and store, retunes, a feed start and
 * rate, pull ticks and a survey. play then walks ticks 0 to ticks - 1 once, running winch intake,
 * pulls, the fall and the landing through SeismicRig and SeismicCharge, and records each tick's
 * state. play must be called before at, length or first, which read the frames array. play changes
 * target, radius and stored, so a second call starts from where the first one left off.
 */
package com.alsator.client.ponder.seismic;

import com.alsator.seismic.SeismicCharge;
import com.alsator.seismic.SeismicRig;
import com.alsator.seismic.SeismicTrace;

import java.util.ArrayList;
import java.util.List;

/**
 * The rig's whole performance, worked out once before the scene plays.
 */
public final class RigScript {

    /**
     * A retune: at tick, target and radius change.
     */
    private record Tune(int tick, String target, int radius) {}

    /** The rig's state at one tick. */
    public record Frame(
            String target, int radius, int stored, SeismicRig.State state, boolean coupled,
            int arriving,   // taken in by the winch this tick
            int intake,     // the winch's take, eased
            int dropTick,   // the tick of the last pull, or -1 if none yet
            int fallTicks,  // how long the fall lasts
            float dropHeight,
            float blow,     // the blow strength of the dropped charge
            int impactTick, // the tick it landed, -1 if not yet
            int reach,      // the survey radius of the landing, 0 if none
            int[] echoes
    ) {
        /**
         * An empty target means the rig is untuned.
         */
        public boolean tuned() { return !target.isEmpty(); }
        public double height() { return SeismicCharge.heightOf(stored); }
        public SeismicRig.Lamp lamp() { return SeismicRig.lamp(state); }
    }

    private final List<Tune> tunes = new ArrayList<>();
    private final List<Integer> pulls = new ArrayList<>();

    private String target;
    private int stored;
    private boolean coupled = true;
    /** From which tick the winch is fed, and at what rate — {@link #feed}. */
    private int feedFrom = Integer.MAX_VALUE;
    /**
     * Until feed is called, feedFrom stays at Integer.MAX_VALUE, no tick reaches it, and the winch
     * is offered 0 per tick.
     */
    private int feedRate;

    private SeismicPonderSurvey.Survey survey;

    private int radius;
    private Frame[] frames;

    private RigScript(String target, int radius, int stored) {
        this.target = target;
        // Radii are clamped here and at every retune, so frames carry only clamped radii.
        this.radius = SeismicCharge.clampRadius(radius);
        this.stored = stored;
    }

    /** A rig tuned to {@code target} at {@code radius}, holding {@code stored}. */
    public static RigScript of(String target, int radius, int stored) {
        return new RigScript(target, radius, stored);
    }

    /** Plays the rig without ground contact. */
    public RigScript uncoupled() { this.coupled = false; return this; }

    /** Retunes the rig at {@code tick}. */
    public RigScript tune(int tick, String target, int radius) {
        // Several tunes may share a tick; play applies them in insertion order, so the last one
        // wins.
        tunes.add(new Tune(tick, target, radius));
        return this;
    }

    /** Feeds the winch {@code perTick} from tick {@code from} on. */
    public RigScript feed(int from, int perTick) {
        // A later call replaces the earlier one; only one feed start and rate are kept.
        this.feedFrom = from;
        this.feedRate = perTick;
        return this;
    }

    /** Pulls the release at {@code tick}. */
    public RigScript pull(int tick) { pulls.add(tick); return this; }

    /** The survey whose echoes a landing reports. */
    public RigScript ground(SeismicPonderSurvey.Survey survey) { this.survey = survey; return this; }

    /**
     * Works out every frame from tick 0 out to {@code ticks - 1}.
     */
    public RigScript play(int ticks) {
        frames = new Frame[ticks];
        // prior carries each tick's state into the next, and priorTake the previous tick's take,
        // which SeismicRig.state is given in place of this tick's.
        SeismicRig.State prior = SeismicRig.State.of(0);
        int priorTake = 0;
        double smoothedTake = 0;
        int dropTick = -1;
        int fall = 0;
        float fallFrom = 0;
        float reportedBlow = 0;
        int impactTick = -1;
        int reach = 0;
        int[] echoes = new int[0];
        // What the current drop carries; stored reads 0 once it has been dropped.
        int charge = 0;

        for (int tick = 0; tick < ticks; tick++) {
            // Tunes match by exact tick, so one at or past ticks never applies.
            for (var t : tunes) if (t.tick == tick) { target = t.target; radius = SeismicCharge.clampRadius(t.radius); }

            boolean tuned = !target.isEmpty();
            boolean dropping = prior == SeismicRig.State.DROPPING;

            int taken = 0;
            // The winch takes only when SeismicRig.winchTakes allows; the feed rate is offered
            // only from feedFrom on, and the take adds to stored.
            if (SeismicRig.winchTakes(tuned, coupled, dropping, false, SeismicCharge.ready(radius, stored))) {
                taken = SeismicCharge.winchTake(radius, stored, tick >= feedFrom ? feedRate : 0, 0);
                stored += taken;
            }

            // A pull counts only while tuned and not already falling; a pull during a fall is
            // ignored.
            boolean pulled = pulls.contains(tick) && tuned && prior != SeismicRig.State.DROPPING;
            if (pulled) {
                // dropTick moves even on an empty pull, so the frame reports the pull with fall 0
                // and RigDriver sets no blow time.
                dropTick = tick;
                if (stored <= 0) {
                    // Nothing stored: the pull drops nothing.
                    fall = 0;
                    fallFrom = 0;
                } else {
                    charge = stored;
                    fallFrom = (float) SeismicCharge.heightOf(charge);
                    fall = SeismicCharge.fallTicks(fallFrom);
                    reportedBlow = (float) SeismicTrace.blowStrength(SeismicCharge.reachOf(charge));
                    stored = 0; // the drop empties it
                    prior = SeismicRig.State.DROPPING;
                    // A new drop clears the last landing.
                    impactTick = -1;
                    reach = 0;
                    echoes = new int[0];
                }
            }

            // The fall ends once fall ticks have passed since the drop: a drop at 40 with fall 12
            // lands at tick 52, where the state turns WAITING and impactTick becomes 52.
            if (prior == SeismicRig.State.DROPPING && tick >= dropTick + fall) {
                prior = SeismicRig.State.WAITING;
                impactTick = tick;
                // An uncoupled rig has reach 0 and then gets no echoes; the survey's echoes are
                // cloned so frames hold their own array.
                reach = coupled ? SeismicCharge.surveyRadius(radius, charge) : 0;
                echoes = reach > 0 && survey != null ? survey.echoes().clone() : new int[0];
                charge = 0;
            }

            // Outside a drop the state follows SeismicRig.state().
            SeismicRig.State state;
            // During a fall the state is held at DROPPING; otherwise SeismicRig.state decides from
            // tuning, coupling, readiness and last tick's take.
            if (prior == SeismicRig.State.DROPPING) state = SeismicRig.State.DROPPING;
            else state = SeismicRig.state(tuned, coupled, false, false, SeismicCharge.ready(radius, stored), priorTake);
            prior = state;
            // The eased intake trails the take by a tick and covers a quarter of the gap: takes of
            // 8 from tick 0 give intakes 0, 2, then 3.5 rounded to 4.
            smoothedTake += (priorTake - smoothedTake) * 0.25;

            frames[tick] = new Frame(
                    target, radius, stored, state, coupled, taken,
                    (int) Math.round(smoothedTake),
                    dropTick, fall, fallFrom, reportedBlow, impactTick, reach, echoes);
            priorTake = taken;
        }
        return this;
    }

    /** The frame at {@code tick}, held at the first or last one outside the script. */
    public Frame at(int tick) {
        // Example: with 100 frames, at(-5) returns frame 0 and at(250) frame 99.
        return frames[Math.max(0, Math.min(frames.length - 1, tick))];
    }

    public int length() { return frames.length; }

    /** The first tick at or after {@code from} the rig spends in {@code state}, or -1. */
    public int first(SeismicRig.State state, int from) {
        // A negative from starts the search at 0.
        for (int i = Math.max(0, from); i < frames.length; i++)
            if (frames[i].state == state) return i;
        return -1;
    }
}
