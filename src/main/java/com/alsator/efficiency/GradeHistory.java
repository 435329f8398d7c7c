/*
 * Keeps the running grade record for one panel. Each recordScore call appends the composite to a
 * score time series and updates the current, best, worst and session-start values. The panel's ODE
 * state is held here too, so it is saved and loaded together with that record. detectNewSession
 * measures the gap since the history's last sample, and recordScore adds a new sample at the
 * current tick, so the session check belongs before the record in the same update. save and load
 * round-trip everything through one tag, with EfficiencyNbt handling the nested score and ODE
 * state.
 */
package com.alsator.efficiency;

import com.alsator.data.TimeSeriesStore;

import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

/**
 * Per-panel efficiency grade tracking with score history for sparkline rendering.
 *
 * <p>Samples go into a 1080-entry ring buffer with a 200-tick sample interval.
 */
public class GradeHistory {

    private static final int HISTORY_CAPACITY = 1080;
    private static final int HISTORY_INTERVAL = 200;
    /**
     * 12000 ticks is 600 seconds of game time at 20 ticks per second. A longer gap between samples
     * starts a new session.
     */
    private static final long NEW_SESSION_IDLE_TICKS = 12000;

    /** Score history sampled every {@link #HISTORY_INTERVAL} ticks. */
    private final TimeSeriesStore scoreHistory;

    /** Grade from the first observed session. Only reset when a session break is detected. */
    private String sessionStartGrade = null;
    /** Score from the first observed session. Only reset when a session break is detected. */
    private float sessionStartScore = 0f;
    /** Game tick of session start. */
    private long sessionStartTick = 0;

    /** Most recently recorded grade. */
    private String currentGrade = null;
    /** Most recently recorded score. */
    private float currentScore = 0f;

    /** Best grade ever achieved (highest compositeScore seen). */
    private String bestGrade = null;
    /**
     * bestScore and worstScore start at these initial values. savePreview writes them only once
     * they differ from those values, and load keeps the initial values when the keys are missing.
     */
    private float bestScore = Float.MIN_VALUE;

    /** Worst grade ever achieved (lowest compositeScore seen). */
    private String worstGrade = null;
    private float worstScore = Float.MAX_VALUE;

    /** Latest efficiency score snapshot. */
    private EfficiencyScore latestScore = null;

    /** ODE state for grading. */
    private ODEState odeState;

    /** Tick of the last graded sample. */
    private long lastGradedTick = 0;

    public GradeHistory() {
        odeState = new ODEState();
        // Sets the store's sample interval to 200 ticks. At that spacing, 1080 samples cover
        // 216000 ticks, which is three hours of game time.
        scoreHistory = new TimeSeriesStore(HISTORY_CAPACITY);
        scoreHistory.setSampleIntervalTicks(HISTORY_INTERVAL);
    }

    /**
     * Record a new efficiency score.
     * Adds to the ring buffer and updates current/best/worst.
     *
     * @param score       the computed efficiency score
     * @param currentTick the current game time
     */
    public void recordScore(EfficiencyScore score, long currentTick) {
        float composite = score.compositeScore();
        String grade = score.grade();

        // Add to score history ring buffer
        scoreHistory.addSample(composite, currentTick);

        // Update current state
        currentGrade = grade;
        currentScore = composite;
        latestScore = score;

        // Update best/worst
        if (bestGrade == null || composite > bestScore) {
            bestScore = composite;
            bestGrade = grade;
        }
        if (worstGrade == null || composite < worstScore) {
            worstScore = composite;
            worstGrade = grade;
        }

        // Capture the first recorded score as the session start.
        if (sessionStartTick == 0) {
            sessionStartTick = currentTick;
            sessionStartGrade = grade;
            sessionStartScore = composite;
        }
    }

    /**
     * Detect whether a new session has started.
     * A long game-time gap since the last sample breaks the session comparison.
     *
     * @param currentTick the current game time
     */
    public void detectNewSession(long currentTick) {
        // Non-positive ticks are ignored.
        if (currentTick <= 0) return;

        long gap = currentTick - scoreHistory.getLastSampleTick();
        // A last sample tick of 0 means nothing has been recorded yet, so there is no break.
        // Otherwise, for example, a last sample at 1000 and a current tick of 13500 give a gap of
        // 12500, which exceeds 12000 and moves the session start to the current grade and score.
        if (scoreHistory.getLastSampleTick() != 0 && gap > NEW_SESSION_IDLE_TICKS) {
            // New session: reset session start to current state
            sessionStartGrade = currentGrade;
            sessionStartScore = currentScore;
            sessionStartTick = currentTick;
        }
    }

    /**
     * Get score history floats for sparkline rendering.
     *
     * @param count number of samples requested
     * @return float array of recent history scores
     */
    public float[] getSparklineData(int count) {
        return scoreHistory.getDataWindow(count);
    }

    /**
     * Get session change display text.
     * Format: "C -> B" if grade changed, null otherwise.
     *
     * @return "oldGrade -> newGrade" or null if unchanged or unknown
     */
    @Nullable
    public String getSessionChangeText() {
        // A "?" start grade, as set by EfficiencyScore.noNetwork, yields no change text.
        if (sessionStartGrade == null || currentGrade == null) return null;
        if ("?".equals(sessionStartGrade)) return null;
        if (sessionStartGrade.equals(currentGrade)) return null;
        return sessionStartGrade + " -> " + currentGrade;
    }

    /**
     * Returns true if the current score is higher than the starting score
     * for this session (improved efficiency).
     */
    public boolean hasImproved() {
        // Before any score has been recorded, both values are 0, so this returns false.
        return currentScore > sessionStartScore;
    }

    /** @return the current grade string, or null before any update */
    @Nullable
    public String getCurrentGrade() {
        return currentGrade;
    }

    /** @return the current score, or 0 before any update */
    public float getCurrentScore() {
        return currentScore;
    }

    /** @return the best grade string, or null before any update */
    @Nullable
    public String getBestGrade() {
        return bestGrade;
    }

    /** @return the best score, or Float.MIN_VALUE before any update */
    public float getBestScore() {
        return bestScore;
    }

    /** @return the latest efficiency score snapshot, or null */
    @Nullable
    public EfficiencyScore getLatestScore() {
        return latestScore;
    }

    public ODEState getODEState() {
        return odeState;
    }

    /**
     * Return the elapsed game ticks since the previous graded tick.
     * The first sample, or a tick that does not advance, counts as 40 ticks.
     */
    public int consumeElapsedTicks(long networkTick) {
        // lastGradedTick is updated even when the fallback is returned. For example, a call at
        // 1000 followed by one at 1200 returns 200, while a first call, a repeated tick or a tick
        // that goes backwards returns 40. lastGradedTick is not saved, so the first call after a
        // load also returns 40.
        long previous = lastGradedTick;
        lastGradedTick = networkTick;
        if (previous <= 0 || networkTick <= previous) {
            return 40;
        }
        // The min only matters for gaps larger than Integer.MAX_VALUE ticks, where it keeps the
        // cast from wrapping to a negative value.
        return (int) Math.min(Integer.MAX_VALUE, networkTick - previous);
    }

    // ── Persistence ──────────────────────────────────────────

    /** Whole-history save. */
    public CompoundTag save() {
        // Passes the full sample count, so every stored score is kept.
        return savePreview(scoreHistory.getSampleCount());
    }

    /**
     * Save the given number of recent score samples together with the rest of the state.
     */
    public CompoundTag savePreview(int maxOldestWarmupSamples) {
        var tag = new CompoundTag();

        // Score history ring buffer
        tag.put("ScoreHistory", scoreHistory.savePreview(maxOldestWarmupSamples));

        // Session tracking
        if (sessionStartGrade != null) {
            tag.putString("SessionStartGrade", sessionStartGrade);
        }
        // The scores and the start tick are always written, but grades only when they are set, so
        // load leaves a missing grade null.
        tag.putFloat("SessionStartScore", sessionStartScore);
        tag.putLong("SessionStartTick", sessionStartTick);

        // Current state
        if (currentGrade != null) {
            tag.putString("CurrentGrade", currentGrade);
        }
        tag.putFloat("CurrentScore", currentScore);

        // Best/worst
        if (bestGrade != null) {
            tag.putString("BestGrade", bestGrade);
        }
        if (bestScore != Float.MIN_VALUE) {
            tag.putFloat("BestScore", bestScore);
        }
        if (worstGrade != null) {
            tag.putString("WorstGrade", worstGrade);
        }
        if (worstScore != Float.MAX_VALUE) {
            tag.putFloat("WorstScore", worstScore);
        }

        // Latest score snapshot
        if (latestScore != null) {
            tag.put("LatestScore", EfficiencyNbt.saveScore(latestScore));
        }

        // ODE state
        tag.put("ODEState", EfficiencyNbt.saveState(odeState));

        return tag;
    }

    /**
     * Load grade history from a CompoundTag.
     * Reconstructs the score ring buffer by replaying samples.
     *
     * @param tag the saved compound tag
     * @return a new GradeHistory with restored state
     */
    public static GradeHistory load(CompoundTag tag) {
        var history = new GradeHistory();

        // Replay score history samples into the ring buffer.
        if (tag.contains("ScoreHistory")) {
            // Only the sample values are replayed, through addSampleDirect, into the store the
            // constructor created with its capacity and interval settings.
            var loadedHistory = TimeSeriesStore.load(tag.getCompound("ScoreHistory"));
            for (float value : loadedHistory.getData()) {
                history.scoreHistory.addSampleDirect(value);
            }
        }

        // Session tracking
        if (tag.contains("SessionStartGrade")) {
            history.sessionStartGrade = tag.getString("SessionStartGrade");
        }
        // The float and long getters return 0 for missing keys. A tag without session fields
        // therefore starts at tick 0, and the next recordScore captures a fresh session start.
        history.sessionStartScore = tag.getFloat("SessionStartScore");
        history.sessionStartTick = tag.getLong("SessionStartTick");

        // Current state
        if (tag.contains("CurrentGrade")) {
            history.currentGrade = tag.getString("CurrentGrade");
        }
        history.currentScore = tag.getFloat("CurrentScore");

        // Best/worst
        if (tag.contains("BestGrade")) {
            history.bestGrade = tag.getString("BestGrade");
        }
        if (tag.contains("BestScore")) {
            history.bestScore = tag.getFloat("BestScore");
        }
        if (tag.contains("WorstGrade")) {
            history.worstGrade = tag.getString("WorstGrade");
        }
        if (tag.contains("WorstScore")) {
            history.worstScore = tag.getFloat("WorstScore");
        }

        // Latest score snapshot
        if (tag.contains("LatestScore")) {
            history.latestScore = EfficiencyNbt.loadScore(tag.getCompound("LatestScore"));
        }

        // Without an ODEState key, the fresh state from the constructor is kept.
        if (tag.contains("ODEState")) {
            history.odeState = EfficiencyNbt.loadState(tag.getCompound("ODEState"));
        }

        return history;
    }
}
