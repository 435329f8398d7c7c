/*
 * Drives a route schedule one entry at a time as a small state machine that the caller steps by
 * calling tick once per game tick, passing a Host read-back and the current cargo. tick reads
 * where the carriage is and picks stations through Host.pick. It returns a Step that the caller
 * must apply, and the run itself keeps only indices, flags and a StopRules.Progress. save and
 * restore copy every field, including the wait progress, and restore rebuilds the wait against
 * this run's own schedule. Once tick has paused the run, for completion or an empty schedule, only
 * restart or restore clears paused and lets tick act again.
 */
package com.alsator.surveyor.core;

import java.util.Iterator;
import java.util.List;

/**
 * Executes a pathway's {@link RouteSchedule} as pure state. A run never touches the game: every tick it
 * is reconciled against what the train is doing (via {@link Host}), and the only things it can ask for
 * are a send to a station node, a pause and a resume. The whole state block can be saved and restored,
 * so a reload continues the same schedule.
 *
 * <p>Travelling between named stations is not something the run assumes it knows. It calls
 * {@link Host#pick} and reads the answer back off where the carriage is actually waiting, so the time
 * between two calls is the actual journey.
 */
public final class ScheduleRun {
    /** What {@link #tick} asks of the carriage: a node to send it to (or {@code -1}), whether to pause or
        resume it, and the status and wait bars to show. */
    public record Step(int sendTo, boolean pause, boolean resume, String status, List<List<StopRules.Bar>> bars) {}
    /** Ticks to wait before trying an unreachable station again. */
    public static final int INTERVAL = 40;
    /** {@code pick} found no station of that name on this pathway. */
    public static final int NO_MATCH = -1;
    /** {@code pick} found no way to the station from here. */
    public static final int NO_ROUTE = -2;

    /** The read side a run needs from the thing it is driving. */
    public interface Host {
        /** The node whose station the carriage is stopped at now, or {@code -1}. */
        int waitingAt();

        /** The node of the named station to travel to, or {@link #NO_MATCH} / {@link #NO_ROUTE}. */
        int pick(String station);

        /** The station name at a node. */
        String name(int node);
    }

    /**
     * PRE_TRANSIT runs the current entry's instruction, IN_TRANSIT waits until Host.waitingAt
     * equals target, and POST_TRANSIT ticks the stop's wait until its verdict says go.
     */
    public enum State { PRE_TRANSIT, IN_TRANSIT, POST_TRANSIT }

    private final RouteSchedule schedule;
    /**
     * Index into schedule.entries(). It may equal the size, which tick then wraps to 0 or treats
     * as completion.
     */
    private int entry;
    private State state = State.PRE_TRANSIT;
    /**
     * Ticks left before retrying a failed pick. tick decrements it on every unpaused call, so it
     * drifts below zero between retries, which the check reads the same as zero.
     */
    private int cooldown;
    /**
     * Once set, tick returns an empty Step immediately until restart or restore clears it.
     */
    private boolean paused;
    private boolean completed;
    /** The title set by the schedule. */
    private String title = "";
    /** The throttle percentage set by the schedule. */
    private int throttle = 100;
    /** The node a transit last requested, or {@code -1}. */
    private int target = -1;
    /** What the post-arrival wait was measuring, carried across a save. */
    private StopRules.Progress wait;
    /** The last status line, for the screen. */
    private String status = "";

    /** The last tick's wait, for the screen. */
    private List<List<StopRules.Bar>> bars = List.of();

    public ScheduleRun(RouteSchedule schedule) {
        this(schedule, 0);
    }

    public ScheduleRun(RouteSchedule schedule, int entry) {
        this.schedule = schedule;
        // Clamps a requested start into the entries. An empty schedule keeps 0, and tick then
        // reports the schedule as empty.
        this.entry = schedule.entries().isEmpty() ? 0 : Math.max(0, Math.min(schedule.entries().size() - 1, entry));
    }

    /** The whole lifecycle, for saving. Carries its own progress so a reload resumes where it was. */
    public record Saved(int entry, State state, int cooldown, boolean paused, boolean completed, boolean held,
        String title, int throttle, int target, StopRules.Progress.Saved progress, String status) {}

    public Saved save() {
        return new Saved(entry, state, cooldown, paused, completed, held, title, throttle, target,
            wait == null ? null : wait.save(), status);
    }

    /** Put the lifecycle back as it was saved, against the schedule this run was built with. An entry past
        the end of the schedule is clamped to it. */
    public void restore(Saved saved) {
        // Clamped to the size rather than size - 1, so a run saved just past its last entry
        // restores there and wraps or completes on its next tick.
        entry = Math.max(0, Math.min(schedule.entries().size(), saved.entry()));
        state = saved.state();
        cooldown = Math.max(0, saved.cooldown());
        paused = saved.paused();
        completed = saved.completed();
        held = saved.held();
        title = saved.title();
        // The throttle is held between 5 and 100 percent whatever was saved.
        throttle = Math.max(5, Math.min(100, saved.throttle()));
        target = saved.target();
        status = saved.status();
        if (saved.progress() != null && entry < schedule.entries().size()) {
            wait = StopRules.Progress.restore(schedule.entries().get(entry).asStop(), saved.progress());
        } else if (state == State.POST_TRANSIT) {
            state = State.PRE_TRANSIT;
        }
    }
    // The lifecycle, for the screen.
    public RouteSchedule schedule() { return schedule; }
    public int entry() { return entry; }
    public State state() { return state; }
    public boolean completed() { return completed; }
    public boolean paused() { return paused; }
    public String title() { return title; }
    public int throttle() { return throttle; }
    public int target() { return target; }
    public String status() { return status; }

    /** Stop waiting and move on to the next entry. */
    public void skip() {
        // Unlike restart, skip leaves paused, completed and held as they were.
        state = State.PRE_TRANSIT;
        entry++;
        wait = null;
        cooldown = 0;
        target = -1;
        bars = List.of();
    }

    /** Start the schedule from the top. */
    public void restart() {
        entry = 0;
        state = State.PRE_TRANSIT;
        paused = false;
        completed = false;
        cooldown = 0;
        target = -1;
        // title and throttle keep whatever the last Rename or Throttle set.
        wait = null;
    }

    /** Whether the run paused the carriage while retrying an unreachable station. */
    private boolean held;

    /**
     * Advance one slice of the schedule against what the carriage is doing, reporting back what to ask of
     * it. This never touches the carriage itself.
     */
    public Step tick(long now, Host host, StopRules.Cargo cargo) {
        // A paused run repeats its last status and asks for nothing.
        if (paused) return new Step(-1, false, false, status, List.of());
        List<RouteSchedule.Entry> entries = schedule.entries();
        // Setting paused makes later ticks return early, and this Step asks the carriage to pause
        // once.
        if (entries.isEmpty()) {
            paused = true;
            completed = true;
            status = "the schedule is empty";
            return new Step(-1, true, false, status, List.of());
        }

        if (state == State.IN_TRANSIT) {
            // Arrival is judged only by the host reporting the carriage waiting at the picked
            // node, so the ticks spent here are the real journey.
            if (host.waitingAt() != target) {
                status = "travelling to " + host.name(target);
                return new Step(-1, false, false, status, List.of());
            }
            // Arrived: start the wait.
            arrive(now);
        }
        // Running past the last entry wraps to the top. A cyclic schedule carries straight on from
        // entry 0, while any other is paused and marked completed.
        if (entry >= entries.size()) {
            entry = 0;
            if (!schedule.cyclic()) {
                paused = true;
                completed = true;
                status = "schedule completed";
                return new Step(-1, true, false, status, List.of());
            }
        }
        // Post-decrement: a cooldown of 40 skips 40 ticks and lets the 41st through, and the last
        // bars stay on screen meanwhile.
        if (cooldown-- > 0) return new Step(-1, false, false, status, bars);

        RouteSchedule.Entry current = entries.get(entry);
        if (state == State.POST_TRANSIT) {
            // An entry that does not wait, or has no conditions, finishes the moment the carriage
            // arrives.
            if (!current.instruction().waits() || current.conditions().isEmpty()) {
                advance();
                return new Step(-1, false, false, status, List.of());
            }
            StopRules.Verdict verdict = wait.tick(now, cargo);
            bars = verdict.bars();
            status = "waiting at " + host.name(target) + ": " + bars(verdict);
            // This only advances the entry; the next TravelTo is picked on the following tick.
            if (verdict.go()) advance();
            return new Step(-1, false, false, status, bars);
        }

        bars = List.of();
        switch (current.instruction()) {
            case RouteSchedule.TravelTo travel -> {
                // The answer is a node of 0 or more, or one of the negative codes NO_MATCH or
                // NO_ROUTE.
                int request = host.pick(travel.station());
                if (request < 0) {
                    status = request == NO_ROUTE
                        ? "cannot get to " + travel.station() + " from here: trying again"
                        : "no station called " + travel.station() + " on this pathway: trying again";
                    cooldown = INTERVAL;
                    // Pause once while the carriage is not at a station; the next successful pick resumes it.
                    boolean recovered = host.waitingAt() < 0 && !held;
                    held |= recovered;
                    return new Step(-1, recovered, false, status, List.of());
                }
                // held means an earlier failed pick paused the carriage, so the first successful
                // pick resumes it along with the send.
                boolean resume = held;
                held = false;
                target = request;
                // The carriage is already standing at the picked station, so there is no send and
                // the wait starts right away.
                if (host.waitingAt() == request) {
                    arrive(now);
                    status = "at " + host.name(request);
                    return new Step(-1, false, resume, status, List.of());
                }
                state = State.IN_TRANSIT;
                status = "travelling to " + host.name(request);
                // Only this return sends the carriage anywhere.
                return new Step(request, false, resume, status, List.of());
            }
            case RouteSchedule.Rename rename -> {
                title = rename.title();
                advance();
                return new Step(-1, false, false, status, List.of());
            }
            // Rename and Throttle change only the run's reported values, each taking one tick
            // before advancing.
            case RouteSchedule.Throttle p -> {
                throttle = p.percent();
                advance();
                return new Step(-1, false, false, status, List.of());
            }
            // Unsupported entries are reported in status and passed over, never retried.
            case RouteSchedule.Unsupported unsupported -> {
                status = "skipped \"" + unsupported.id() + "\": " + unsupported.why();
                advance();
                return new Step(-1, false, false, status, List.of());
            }
        }
    }

    /** Begin the post-arrival wait for {@code entry}. Its clock starts now, and survives a save. */
    private void arrive(long now) {
        state = State.POST_TRANSIT;
        // A run restored in IN_TRANSIT can sit at entry == size, and then the wait is built on a
        // stop with no rules.
        RouteSchedule.Entry current = entry < schedule.entries().size() ? schedule.entries().get(entry) : null;
        wait = new StopRules.Progress(current == null ? Stop.DEFAULT.withRules(List.of()) : current.asStop(), now);
    }

    private void advance() {
        state = State.PRE_TRANSIT;
        // The entry may move past the end here; the next tick wraps or completes.
        entry++;
        wait = null;
    }

    /** The reading of the first unmet bar, or "done". */
    private static String bars(StopRules.Verdict verdict) {
        // Scans dimension by dimension and returns the reading of the first unmet bar, or "done"
        // when every bar is met or there are none.
        for (List<StopRules.Bar> dimension : verdict.bars())
            for (StopRules.Bar bar : dimension)
                if (!bar.met()) return bar.now();
        return "done";
    }
}
