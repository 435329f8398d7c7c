/*
 * Keeps a table clock's stopwatch, countdown timer and daily alarm, measuring them against the
 * level's game time and day time. Running durations are stored as absolute game-tick anchors and
 * worked out when read, so nothing counts down tick by tick. Each server tick checks whether the
 * timer has expired or the alarm minute has come, and while ringing it replays a sound every 40
 * ticks. Every change goes through markStateChanged or syncActiveState, which mark the entity
 * dirty and, on the server, push a block update so clients receive the whole clock state through
 * getUpdateTag. syncActiveState also mirrors ringing into the block's ACTIVE property.
 */
package com.alsator.blockentity;

import com.alsator.block.TableAlarmClockBlock;
import com.alsator.registry.ModSounds;
import com.alsator.util.CopyableSettings;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class TableAlarmClockBE extends BlockEntity implements CopyableSettings {
    public enum Mode {
        CLOCK("Clock"),
        CALENDAR("Calendar"),
        STOPWATCH("Stopwatch"),
        TIMER("Timer"),
        ALARM("Alarm"),
        REALTIME("Real Time");

        private final String displayName;

        Mode(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        /**
         * Matches the constant names, not the display names, ignoring case; any unknown, empty or
         * null name falls back to CLOCK.
         */
        public static Mode byName(String name) {
            for (Mode mode : values()) {
                if (mode.name().equalsIgnoreCase(name)) {
                    return mode;
                }
            }
            return CLOCK;
        }
    }

    public enum RingSource {
        NONE("Idle"),
        TIMER("Timer"),
        ALARM("Alarm");

        private final String displayName;

        RingSource(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        /**
         * Same lookup as Mode.byName, with NONE as the fallback for anything unrecognised.
         */
        public static RingSource byName(String name) {
            for (RingSource source : values()) {
                if (source.name().equalsIgnoreCase(name)) {
                    return source;
                }
            }
            return NONE;
        }
    }

    /**
     * Six hours at 20 ticks per second, which is 432000 ticks; clampTicks enforces it as the upper
     * bound for both duration and remaining time.
     */
    private static final long MAX_TIMER_TICKS = 6L * 60L * 60L * 20L;
    /**
     * Five minutes, which is 6000 ticks.
     */
    private static final long DEFAULT_TIMER_TICKS = 5L * 60L * 20L;
    private static final long RING_INTERVAL_TICKS = 40L;
    private static final int MINUTES_PER_DAY = 24 * 60;
    /**
     * 1391, the value displayedMinuteOfDay yields for 23:11.
     */
    private static final int DEFAULT_ALARM_MINUTE = 23 * 60 + 11;

    private Mode mode = Mode.CLOCK;

    private boolean stopwatchRunning = false;
    /**
     * Holds time from finished runs only; the current run is added on read from
     * stopwatchStartedAtTick, which is 0 whenever the stopwatch is stopped.
     */
    private long stopwatchAccumulatedTicks = 0L;
    private long stopwatchStartedAtTick = 0L;

    private long timerDurationTicks = DEFAULT_TIMER_TICKS;
    private long timerRemainingTicks = DEFAULT_TIMER_TICKS;
    /**
     * Absolute game tick at which a running timer ends, 0 while paused; timerRemainingTicks is
     * authoritative only while the timer is not running.
     */
    private long timerTargetTick = 0L;
    private boolean timerRunning = false;

    private int alarmMinuteOfDay = DEFAULT_ALARM_MINUTE;
    private boolean alarmEnabled = true;
    /**
     * Day index that has already triggered the alarm, so it rings at most once per day;
     * Long.MIN_VALUE means it has never triggered.
     */
    private long lastAlarmDay = Long.MIN_VALUE;

    private boolean ringing = false;
    private RingSource ringSource = RingSource.NONE;
    /**
     * 0 makes the first ring sound play on the first check after ringing starts.
     */
    private long nextRingSoundTick = 0L;

    public TableAlarmClockBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Order matters: the timer and alarm checks run before the sound check, so a ring started this
     * tick plays its first sound in the same tick, because startRinging resets nextRingSoundTick
     * to 0.
     */
    public void serverTick() {
        Level level = getLevel();
        if (level == null || level.isClientSide()) {
            return;
        }

        long now = level.getGameTime();

        // Uses >= rather than ==, so the timer still fires if the exact target tick was never
        // observed.
        if (timerRunning && now >= timerTargetTick) {
            timerRunning = false;
            timerRemainingTicks = 0L;
            timerTargetTick = 0L;
            startRinging(RingSource.TIMER);
        }

        if (alarmEnabled) {
            long dayTime = level.getDayTime();
            long day = dayTime / 24000L;
            // A displayed minute lasts about 16 or 17 ticks (1000/60), so the match holds over
            // several ticks; lastAlarmDay keeps the alarm from retriggering within that window,
            // even after it is silenced.
            if (displayedMinuteOfDay(dayTime) == alarmMinuteOfDay && day != lastAlarmDay) {
                lastAlarmDay = day;
                startRinging(RingSource.ALARM);
            }
        }

        // Ringing continues until silence is called or the alarm is disabled; an expired timer
        // never stops ringing by itself.
        if (ringing && now >= nextRingSoundTick) {
            nextRingSoundTick = now + RING_INTERVAL_TICKS;
            playRingSound();
        }
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode == null ? Mode.CLOCK : mode;
        markStateChanged();
    }

    public boolean isStopwatchRunning() {
        return stopwatchRunning;
    }

    /**
     * Accumulated ticks plus the ticks elapsed since the current run started. For example,
     * accumulated 100, started at 1000, now 1050 gives 150. The elapsed part is floored at 0 in
     * case game time reads lower than the anchor.
     */
    public long getCurrentStopwatchTicks() {
        long result = stopwatchAccumulatedTicks;
        if (stopwatchRunning && level != null) {
            result += Math.max(0L, level.getGameTime() - stopwatchStartedAtTick);
        }
        return Math.max(0L, result);
    }

    public void toggleStopwatch() {
        if (stopwatchRunning) {
            pauseStopwatch();
        } else {
            startStopwatch();
        }
    }

    public void resetStopwatch() {
        stopwatchRunning = false;
        stopwatchAccumulatedTicks = 0L;
        stopwatchStartedAtTick = 0L;
        markStateChanged();
    }

    public boolean isTimerRunning() {
        return timerRunning;
    }

    public long getTimerDurationTicks() {
        return timerDurationTicks;
    }

    public long getCurrentTimerRemainingTicks() {
        if (timerRunning && level != null) {
            return Math.max(0L, timerTargetTick - level.getGameTime());
        }
        return Math.max(0L, timerRemainingTicks);
    }

    /**
     * Works from the current remaining time rather than the stored duration and overwrites both.
     * For example, 6000 ticks remaining plus 30 seconds gives 6600, and resetTimer later returns
     * to 6600. The result is clamped to 0 to 432000.
     */
    public void adjustTimerBySeconds(int deltaSeconds) {
        long nextDuration = clampTicks(getCurrentTimerRemainingTicks() + deltaSeconds * 20L);
        timerDurationTicks = nextDuration;
        timerRemainingTicks = nextDuration;

        if (timerRunning) {
            // Adjusting a running timer down to zero stops it without ringing.
            if (nextDuration <= 0L) {
                timerRunning = false;
                timerTargetTick = 0L;
            } else {
                // A running timer is re-anchored to now, so the new remaining time counts from
                // this tick.
                timerTargetTick = currentGameTime() + nextDuration;
            }
        }

        markStateChanged();
    }

    public void toggleTimerRunning() {
        if (timerRunning) {
            pauseTimer();
        } else {
            startTimer();
        }
    }

    public void resetTimer() {
        timerRunning = false;
        timerTargetTick = 0L;
        // Restores the last set duration, which adjustTimerBySeconds and applySettings overwrite.
        timerRemainingTicks = timerDurationTicks;
        markStateChanged();
    }

    public int getAlarmMinuteOfDay() {
        return alarmMinuteOfDay;
    }

    public boolean isAlarmEnabled() {
        return alarmEnabled;
    }

    public void toggleAlarmEnabled() {
        setAlarmEnabled(!alarmEnabled);
    }

    public void setAlarmEnabled(boolean enabled) {
        this.alarmEnabled = enabled;
        // Disabling the alarm also stops an alarm ring; a timer ring is left untouched.
        // syncActiveState then performs the dirty mark and update itself, hence the early return.
        if (!enabled && ringing && ringSource == RingSource.ALARM) {
            ringing = false;
            ringSource = RingSource.NONE;
            nextRingSoundTick = 0L;
            syncActiveState();
            return;
        }
        markStateChanged();
    }

    public void adjustAlarmMinutes(int deltaMinutes) {
        // floorMod wraps in both directions: 1391 + 60 gives 11, which is 00:11, and 5 - 10 gives
        // 1435.
        alarmMinuteOfDay = Math.floorMod(alarmMinuteOfDay + deltaMinutes, MINUTES_PER_DAY);
        markStateChanged();
    }

    public boolean isRinging() {
        return ringing;
    }

    public RingSource getRingSource() {
        return ringSource;
    }

    public void silence() {
        // Returns without changes when already silent, so no block update is sent.
        if (!ringing) {
            return;
        }

        ringing = false;
        ringSource = RingSource.NONE;
        nextRingSoundTick = 0L;
        syncActiveState();
    }

    /**
     * Writes every field, including the absolute tick anchors, so a reload resumes running
     * stopwatches and timers relative to game time.
     */
    public CompoundTag saveClockState() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Mode", mode.name());

        tag.putBoolean("StopwatchRunning", stopwatchRunning);
        tag.putLong("StopwatchAccumulatedTicks", stopwatchAccumulatedTicks);
        tag.putLong("StopwatchStartedAtTick", stopwatchStartedAtTick);

        tag.putLong("TimerDurationTicks", timerDurationTicks);
        tag.putLong("TimerRemainingTicks", timerRemainingTicks);
        tag.putLong("TimerTargetTick", timerTargetTick);
        tag.putBoolean("TimerRunning", timerRunning);

        tag.putInt("AlarmMinuteOfDay", alarmMinuteOfDay);
        tag.putBoolean("AlarmEnabled", alarmEnabled);
        tag.putLong("LastAlarmDay", lastAlarmDay);

        tag.putBoolean("Ringing", ringing);
        tag.putString("RingSource", ringSource.name());
        tag.putLong("NextRingSoundTick", nextRingSoundTick);
        return tag;
    }

    /**
     * Loads the full state, then syncActiveState; on a client level that only marks the entity
     * changed, while on the server it also re-syncs ACTIVE and sends an update.
     */
    public void applyClientState(CompoundTag tag) {
        loadClockState(tag);
        syncActiveState();
    }

    @Override
    public String settingsKey() {
        return "create_stats:table_alarm_clock";
    }

    @Override
    public void writeSettings(CompoundTag tag, HolderLookup.Provider registries) {
        // Only configuration is copied; running stopwatch, timer and ringing state stay with the
        // source clock.
        CompoundTag clockState = new CompoundTag();
        clockState.putString("Mode", mode.name());
        clockState.putInt("AlarmMinuteOfDay", alarmMinuteOfDay);
        clockState.putBoolean("AlarmEnabled", alarmEnabled);
        clockState.putLong("TimerDurationTicks", timerDurationTicks);
        tag.put("ClockState", clockState);
    }

    @Override
    public boolean applySettings(CompoundTag tag, HolderLookup.Provider registries, @Nullable Player player, boolean simulate) {
        CompoundTag clockState = tag.getCompound("ClockState");
        // A missing ClockState compound reads as an empty tag and fails this check, so incomplete
        // settings are rejected.
        if (!clockState.contains("Mode")
                || !clockState.contains("AlarmMinuteOfDay")
                || !clockState.contains("AlarmEnabled")
                || !clockState.contains("TimerDurationTicks")) {
            return false;
        }

        // A simulated apply reports success without mutating, and so does an apply that
        // alreadyHolds reports as matching.
        if (simulate || alreadyHolds(tag, registries)) {
            return true;
        }

        mode = Mode.byName(clockState.getString("Mode"));
        alarmMinuteOfDay = Math.floorMod(clockState.getInt("AlarmMinuteOfDay"), MINUTES_PER_DAY);
        timerDurationTicks = clampTicks(clockState.getLong("TimerDurationTicks"));
        // A running timer keeps its remaining time; only a paused one takes the new duration at
        // once.
        if (!timerRunning) {
            timerRemainingTicks = timerDurationTicks;
        }
        // Comes last because setAlarmEnabled performs the dirty mark and block update for every
        // field assigned above.
        setAlarmEnabled(clockState.getBoolean("AlarmEnabled"));
        return true;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("ClockState", saveClockState());
    }

    @Override
    public void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Without a ClockState compound, the fields keep their current values.
        if (tag.contains("ClockState")) {
            loadClockState(tag.getCompound("ClockState"));
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag carries the full saved state, so clients receive every clock field.
        CompoundTag tag = super.getUpdateTag(registries);
        saveAdditional(tag, registries);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries getUpdateTag's contents, which onDataPacket loads on the client.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider lookupProvider) {
        CompoundTag tag = packet.getTag();
        if (tag != null) {
            handleUpdateTag(tag, lookupProvider);
        }
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Client updates go through the same loader as a load from disk.
        loadAdditional(tag, registries);
    }

    private void startStopwatch() {
        if (stopwatchRunning) {
            return;
        }
        stopwatchRunning = true;
        stopwatchStartedAtTick = currentGameTime();
        markStateChanged();
    }

    private void pauseStopwatch() {
        if (!stopwatchRunning) {
            return;
        }
        // Must run before stopwatchRunning is cleared, because getCurrentStopwatchTicks adds the
        // elapsed ticks only while running.
        stopwatchAccumulatedTicks = getCurrentStopwatchTicks();
        stopwatchRunning = false;
        stopwatchStartedAtTick = 0L;
        markStateChanged();
    }

    /**
     * Resumes from the remaining time. A finished timer with 0 remaining restarts from its full
     * duration, and a zero duration leaves it stopped.
     */
    private void startTimer() {
        long remainingTicks = getCurrentTimerRemainingTicks();
        if (remainingTicks <= 0L) {
            remainingTicks = timerDurationTicks;
        }
        if (remainingTicks <= 0L) {
            return;
        }

        timerRunning = true;
        timerRemainingTicks = remainingTicks;
        timerTargetTick = currentGameTime() + remainingTicks;
        markStateChanged();
    }

    private void pauseTimer() {
        if (!timerRunning) {
            return;
        }
        // Same order as pauseStopwatch: read the live remaining time before clearing timerRunning.
        timerRemainingTicks = getCurrentTimerRemainingTicks();
        timerRunning = false;
        timerTargetTick = 0L;
        markStateChanged();
    }

    private void startRinging(RingSource source) {
        ringing = true;
        ringSource = source == null ? RingSource.NONE : source;
        nextRingSoundTick = 0L;
        syncActiveState();
    }

    private void playRingSound() {
        Level level = getLevel();
        if (level == null) {
            return;
        }

        SoundEvent sound = ModSounds.ALARM_RING.get();
        // A timer ring plays at a higher pitch than an alarm ring.
        float pitch = ringSource == RingSource.TIMER ? 1.15f : 1.0f;
        // A null player means no nearby player is excluded from hearing the sound.
        level.playSound(null, worldPosition, sound, SoundSource.BLOCKS, 0.8f, pitch);
    }

    private void markStateChanged() {
        setChanged();
        if (level != null && !level.isClientSide()) {
            // Sending the unchanged state as both old and new makes the client refresh this block
            // entity's data without changing the block.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    private void syncActiveState() {
        setChanged();
        if (level == null || level.isClientSide()) {
            return;
        }

        // adjustedState tracks the state actually in the world, so the final update sends the new
        // ACTIVE value.
        BlockState state = getBlockState();
        BlockState adjustedState = state;
        if (state.hasProperty(TableAlarmClockBlock.ACTIVE)) {
            boolean active = state.getValue(TableAlarmClockBlock.ACTIVE);
            if (active != ringing) {
                adjustedState = state.setValue(TableAlarmClockBlock.ACTIVE, ringing);
                level.setBlock(worldPosition, adjustedState, Block.UPDATE_ALL);
                // Neighbours are told about the changed ACTIVE value.
                level.updateNeighborsAt(worldPosition, adjustedState.getBlock());
            }
        }
        // Sent even when ACTIVE did not change, so clients still receive the ringing fields.
        level.sendBlockUpdated(worldPosition, adjustedState, adjustedState, Block.UPDATE_ALL);
    }

    /**
     * Missing keys read as false, 0 or empty. AlarmEnabled therefore loads as false when absent,
     * and a missing Mode or RingSource falls back to CLOCK or NONE.
     */
    private void loadClockState(CompoundTag tag) {
        mode = Mode.byName(tag.getString("Mode"));

        stopwatchRunning = tag.getBoolean("StopwatchRunning");
        stopwatchAccumulatedTicks = Math.max(0L, tag.getLong("StopwatchAccumulatedTicks"));
        stopwatchStartedAtTick = tag.getLong("StopwatchStartedAtTick");

        timerDurationTicks = clampTicks(tag.contains("TimerDurationTicks") ? tag.getLong("TimerDurationTicks") : DEFAULT_TIMER_TICKS);
        timerRemainingTicks = clampTicks(tag.contains("TimerRemainingTicks") ? tag.getLong("TimerRemainingTicks") : timerDurationTicks);
        timerTargetTick = tag.getLong("TimerTargetTick");
        timerRunning = tag.getBoolean("TimerRunning");

        alarmMinuteOfDay = Math.floorMod(tag.contains("AlarmMinuteOfDay") ? tag.getInt("AlarmMinuteOfDay") : DEFAULT_ALARM_MINUTE, MINUTES_PER_DAY);
        alarmEnabled = tag.getBoolean("AlarmEnabled");
        lastAlarmDay = tag.contains("LastAlarmDay") ? tag.getLong("LastAlarmDay") : Long.MIN_VALUE;

        ringing = tag.getBoolean("Ringing");
        ringSource = RingSource.byName(tag.getString("RingSource"));
        nextRingSoundTick = tag.getLong("NextRingSoundTick");

        // Clears anchors and ring fields that have no meaning for inactive features, so a later
        // start or ring begins from a consistent state.
        if (!timerRunning) {
            timerTargetTick = 0L;
        }
        if (!stopwatchRunning) {
            stopwatchStartedAtTick = 0L;
        }
        if (!ringing) {
            ringSource = RingSource.NONE;
            nextRingSoundTick = 0L;
        }
    }

    private long currentGameTime() {
        // Without a level the anchor is 0, so anything started before the level is attached
        // measures from tick 0.
        return level != null ? level.getGameTime() : 0L;
    }

    private static long clampTicks(long ticks) {
        return Math.max(0L, Math.min(MAX_TIMER_TICKS, ticks));
    }

    /**
     * Day time 0 shows 06:00 and each 1000 ticks is one hour. For example, dayTime 17185 gives
     * hour (17 + 6) % 24 = 23 and minute 185 * 60 / 1000 = 11, so 1391.
     */
    private static int displayedMinuteOfDay(long dayTime) {
        long clockTicks = dayTime % 24000L;
        int hour = (int) ((clockTicks / 1000L + 6L) % 24L);
        int minute = (int) ((clockTicks % 1000L) * 60L / 1000L);
        return hour * 60 + minute;
    }
}
