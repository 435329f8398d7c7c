/*
 * Plays lighting programs on the server, using a static concurrent map from program id to
 * ActiveInstance that the start, stop, pause and toggle calls share with tick. Each tick advances
 * every unpaused instance by 0.05 s times its speed multiplier, then loops it or drops it at its
 * end. Next it evaluates the cue active at the current time into one state per target fixture.
 * Instances run in ascending priority order, so a higher-priority program overwrites a fixture's
 * state written earlier in the same tick. The collected states, forced dark during a global
 * blackout, are then pushed to each fixture's block entity found through the registry.
 */
package com.alsator.lighting.playback;

import com.alsator.blockentity.StageLightBE;
import com.alsator.lighting.MasterLightingController;
import com.alsator.lighting.fixture.FixtureRegistry;
import com.alsator.lighting.fixture.FixtureState;
import com.alsator.lighting.group.FixtureGroup;
import com.alsator.lighting.persistence.LightingSavedData;
import com.alsator.lighting.program.LightingCue;
import com.alsator.lighting.program.LightingProgram;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;

public class PlaybackManager {

    /**
     * Holds the playback clock in program seconds, already scaled by the program's speed
     * multiplier.
     */
    public static class ActiveInstance {
        public final LightingProgram program;
        public float elapsedTimeSeconds = 0.0f;
        public boolean paused = false;
        public boolean finished = false;

        public ActiveInstance(LightingProgram program) {
            this.program = program;
        }
    }

    /**
     * Keyed by program id, so each program has at most one running instance.
     */
    private static final Map<UUID, ActiveInstance> ACTIVE_PROGRAMS = new ConcurrentHashMap<>();

    // --- Imperative API ---

    public static void startProgram(LightingProgram program) {
        if (program == null) return;
        ACTIVE_PROGRAMS.put(program.getId(), new ActiveInstance(program));
    }

    public static void stopProgram(UUID id) {
        if (id != null) {
            ACTIVE_PROGRAMS.remove(id);
        }
    }

    /**
     * A paused instance stays registered but is skipped by tick, so it neither advances nor writes
     * any fixture state until resumed.
     */
    public static void pauseProgram(UUID id) {
        ActiveInstance instance = ACTIVE_PROGRAMS.get(id);
        if (instance != null) {
            instance.paused = true;
        }
    }

    public static void resumeProgram(UUID id) {
        ActiveInstance instance = ACTIVE_PROGRAMS.get(id);
        if (instance != null) {
            instance.paused = false;
        }
    }

    public static void toggleProgram(LightingProgram program) {
        if (program == null) return;
        if (ACTIVE_PROGRAMS.containsKey(program.getId())) {
            stopProgram(program.getId());
        } else {
            startProgram(program);
        }
    }

    /**
     * Also true for paused programs, since pausing does not remove the instance.
     */
    public static boolean isProgramRunning(UUID id) {
        return ACTIVE_PROGRAMS.containsKey(id);
    }

    // --- Orchestration Loop ---

    /**
     * Server-side update loop called every game tick (0.05 seconds)
     */
    public static void tick(ServerLevel level) {
        if (level == null || level.isClientSide()) return;
        if (ACTIVE_PROGRAMS.isEmpty()) return;

        // A fixed step rather than measured time, so slow ticks stretch playback in real time.
        float dt = 0.05f; // 50ms per server tick

        // Sort by priority for resolving conflicts
        List<ActiveInstance> sortedInstances = new ArrayList<>(ACTIVE_PROGRAMS.values());
        // Ascending priority means the highest-priority program is evaluated last and its fixture
        // states win; ties keep the map's iteration order.
        sortedInstances.sort(Comparator.comparingInt(a -> a.program.getPriority()));

        // Track which fixtures are targeted this tick
        Map<UUID, FixtureState> activeFixtureStates = new HashMap<>();

        for (ActiveInstance instance : sortedInstances) {
            if (instance.paused) continue;

            // With a speed multiplier of 2 the clock gains 0.1 s per tick.
            instance.elapsedTimeSeconds += dt * instance.program.getSpeedMultiplier();
            float duration = instance.program.getTotalDurationSeconds();

            // Check end or loop
            if (duration > 0 && instance.elapsedTimeSeconds > duration) {
                if (instance.program.isLoop()) {
                    instance.elapsedTimeSeconds %= duration;
                } else {
                    instance.finished = true;
                    ACTIVE_PROGRAMS.remove(instance.program.getId());
                    continue;
                }
            }

            // Evaluate current state of this program
            evaluateProgramState(level, instance, activeFixtureStates);
        }

        // Apply calculated states to the BlockEntities
        LightingSavedData.get(level);
        for (Map.Entry<UUID, FixtureState> entry : activeFixtureStates.entrySet()) {
            UUID fixtureId = entry.getKey();
            FixtureState state = entry.getValue();

            // Global blackout check override
            if (MasterLightingController.isBlackoutActive()) {
                state.lit = false;
                state.brightness = 0;
            }

            // Fixtures the registry cannot find are skipped; pan and tilt are rounded to whole
            // numbers, and the fixture's own effect and effect speed are passed back unchanged.
            StageLightBE fixture = FixtureRegistry.getBlockEntity(level, fixtureId);
            if (fixture != null) {
                fixture.applyConfig(
                        Math.round(state.pan),
                        Math.round(state.tilt),
                        state.range,
                        state.brightness,
                        state.focus,
                        state.tint,
                        state.beamVisible,
                        state.volumetric,
                        state.beamWidth,
                        state.lightSpread, fixture.getEffect(), fixture.getEffectSpeed()
                );
                // Also update explicit lit flag
                fixture.setLit(state.lit);
            }
        }
    }

    private static void evaluateProgramState(ServerLevel level, ActiveInstance instance, Map<UUID, FixtureState> activeStates) {
        LightingProgram program = instance.program;
        List<LightingCue> cues = program.getCues();
        if (cues.isEmpty()) return;

        float time = instance.elapsedTimeSeconds;

        // Find current active cue and the next cue
        LightingCue currentCue = cues.get(0);
        LightingCue nextCue = cues.get(0);

        // Picks the last cue in list order whose timestamp is at or before the current time, with
        // its successor as the interpolation target. With cues at 0 s and 2 s, time 1.2 gives
        // current 0 s and next 2 s, and time 2.5 gives the 2 s cue for both. Before the first
        // timestamp, the first cue is used for both.
        for (int i = 0; i < cues.size(); i++) {
            if (cues.get(i).timestampSeconds <= time) {
                currentCue = cues.get(i);
                if (i + 1 < cues.size()) {
                    nextCue = cues.get(i + 1);
                } else {
                    nextCue = cues.get(i); // Hold final state
                }
            }
        }

        // With a 0.5 s transition, 0.25 s into the cue gives progress 0.5; negative times clamp to
        // 0, and a zero transition jumps straight to 1.
        float timeIntoCue = time - currentCue.timestampSeconds;
        float transitionProgress = currentCue.transitionSeconds > 0 
                ? Mth.clamp(timeIntoCue / currentCue.transitionSeconds, 0.0f, 1.0f) 
                : 1.0f;

        // Interpolate
        FixtureState baseState = FixtureState.interpolate(
                currentCue.targetState, 
                nextCue.targetState, 
                transitionProgress, 
                currentCue.easing
        );

        // Apply dynamic effects/patterns
        applyEffectOffsets(baseState, currentCue.effectMode, time);

        // Resolve targets and aggregate
        LightingSavedData saveData = LightingSavedData.get(level);
        // Targets are resolved every tick, so group membership changes take effect immediately.
        List<UUID> targetFixtures = resolveTargetFixtures(saveData, currentCue.targetGroup);

        for (int i = 0; i < targetFixtures.size(); i++) {
            UUID id = targetFixtures.get(i);
            FixtureState copy = baseState.copy();

            // For CHASE effect, calculate sequential timing offsets across the target list
            if ("CHASE".equalsIgnoreCase(currentCue.effectMode)) {
                float staggerOffset = i * 0.25f;
                applyEffectOffsets(copy, "SWEEP", time + staggerOffset);
            }

            // A later cue or higher-priority program targeting the same fixture overwrites this
            // entry.
            activeStates.put(id, copy);
        }
    }

    /**
     * Unrecognised effect names skip the switch but still get the pan and tilt clamp at the end.
     */
    private static void applyEffectOffsets(FixtureState state, String effect, float time) {
        if (effect == null || "NONE".equalsIgnoreCase(effect)) return;

        // Periodic waves
        float sinWave = Mth.sin(time * 3.0f);
        float absSinWave = Math.abs(Mth.sin(time * 4.0f));

        switch (effect.toUpperCase()) {
            case "SWEEP" -> {
                // Sweeps pan angle back and forth
                state.pan += sinWave * 35.0f;
            }
            case "REVERSE_SWEEP" -> {
                state.pan -= sinWave * 35.0f;
            }
            case "BOUNCE" -> {
                // Gravity-bounce style tilt offset
                state.tilt += absSinWave * 30.0f;
            }
            case "CIRCLE" -> {
                // Circular scan path
                state.pan += Mth.cos(time * 2.5f) * 25.0f;
                state.tilt += Mth.sin(time * 2.5f) * 25.0f;
            }
            case "FIGURE_EIGHT" -> {
                state.pan += Mth.sin(time * 2.0f) * 30.0f;
                state.tilt += Mth.sin(time * 4.0f) * 15.0f;
            }
            case "RANDOM" -> {
                // Pseudo-random motion scans
                state.pan += (float) (Math.sin(time * 7.1) * 20.0);
                state.tilt += (float) (Math.cos(time * 5.3) * 20.0);
            }
            case "SPIRAL" -> {
                // The spiral's radius grows from 0 to 25 degrees over each 5 s of clock time, then
                // drops back to 0.
                state.pan += Mth.cos(time * 3.0f) * (time % 5.0f) * 5.0f;
                state.tilt += Mth.sin(time * 3.0f) * (time % 5.0f) * 5.0f;
            }
            case "PULSE" -> {
                // Flashes brightness
                int pulseBrightness = Math.round(8.0f + (Mth.sin(time * 6.0f) * 7.0f));
                state.brightness = Mth.clamp(pulseBrightness, 1, 15);
            }
        }

        // Clamp values back to safe hardware limits
        state.pan = Mth.clamp(state.pan, -75.0f, 75.0f);
        state.tilt = Mth.clamp(state.tilt, -75.0f, 75.0f);
    }

    /**
     * Tries the target as ALL (or null), then as a group name, then as a fixture UUID, so a group
     * name wins over UUID parsing. A string matching none of these gives an empty list, and the
     * cue lights nothing.
     */
    private static List<UUID> resolveTargetFixtures(LightingSavedData saveData, String target) {
        List<UUID> resolved = new ArrayList<>();

        if (target == null || "ALL".equalsIgnoreCase(target)) {
            for (FixtureRegistry.FixtureEntry entry : FixtureRegistry.getAll()) {
                resolved.add(entry.id);
            }
            return resolved;
        }

        FixtureGroup group = saveData.getGroup(target);
        if (group != null) {
            resolved.addAll(group.getFixtureIds());
            return resolved;
        }

        // Try direct UUID parse
        try {
            UUID directId = UUID.fromString(target);
            resolved.add(directId);
        } catch (Exception e) {
            // Unknown target string
        }

        return resolved;
    }
}
