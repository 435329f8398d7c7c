/*
 * Turns CrownMotion's cue bits into sound requests: the caller passes a CrownState to tick, then
 * reads hum() and the shotCount()/shot(i) queue, which is rebuilt from scratch on every tick. Bit
 * 1 queues a latch (louder and lower when bit 2 is also set), bit 4 an unlatch, bit 8 a lock and
 * 0x20 a landing.
 */
package com.alsator.chunkloader.look;

import com.alsator.chunkloader.core.CrownState;

/**
 * The crown's sound cues, without a sound system behind them: the hum
 * volume and the one-shots queued each tick for the caller to play, decided
 * from {@link CrownMotion}'s cue bits.
 */
public final class CrownVoice {

    public static final float HUM_VOLUME = 0.0285f;
    /** Hum fade time, ticks. */
    public static final int HUM_FADE = 20;
    public static final float LATCH_VOLUME = 0.4f;
    public static final float RING_VOLUME = 0.5f;
    public static final float RING_PITCH = 0.9f;
    public static final float LOCK_VOLUME = 0.6f;
    public static final float LOCK_PITCH = 0.75f;
    public static final float UNLATCH_VOLUME = 0.32f;
    public static final float LAND_VOLUME = 0.55f;
    public static final float LAND_PITCH = 0.8f;

    /** A sound the tick wants played. */
    public enum Sound { LATCH, UNLATCH, LAND }

    /** One queued playback. */
    public record Shot(Sound sound, float volume, float pitch) {}

    /**
     * Each voice owns its CrownMotion, so the cues reflect only the states fed through this
     * voice's tick.
     */
    private final CrownMotion motion = new CrownMotion();
    // Up to four one-shots per tick.
    private final Shot[] shots = new Shot[4];
    private int shotCount;
    private float hum;

    /**
     * Advances the motion from the given state and queues this tick's
     * one-shots.
     */
    public void tick(CrownState state) {
        motion.tick(state);
        int cues = motion.cues();
        // The hum switches straight between HUM_VOLUME and 0 here, with no ramp.
        hum = state.held() > 0 ? HUM_VOLUME : 0f;
        // Resetting the count discards last tick's shots; the slots are reused, not cleared.
        shotCount = 0;

        if ((cues & 1) != 0) {
            boolean ring = (cues & 2) != 0;
            shot(Sound.LATCH,
                    ring ? RING_VOLUME : LATCH_VOLUME,
                    ring ? RING_PITCH : 1f);
        }
        if ((cues & 4) != 0) {
            shot(Sound.UNLATCH, UNLATCH_VOLUME, 1f);
        }
        if ((cues & 8) != 0) {
            // The lock reuses the latch sound at its own volume and pitch.
            shot(Sound.LATCH, LOCK_VOLUME, LOCK_PITCH);
        }
        if ((cues & 0x20) != 0) {
            shot(Sound.LAND, LAND_VOLUME, LAND_PITCH);
        }
    }

    private void shot(Sound sound, float volume, float pitch) {
        // Shots past the fourth are dropped; the four cue checks in tick can queue at most four,
        // so tick loses none.
        if (shotCount < shots.length) shots[shotCount++] = new Shot(sound, volume, pitch);
    }

    /** How many one-shots this tick queued. */
    public int shotCount() { return shotCount; }
    /**
     * Only indices below shotCount() hold this tick's shots; higher slots may still hold shots
     * from earlier ticks.
     */
    public Shot shot(int i) { return shots[i]; }
    /** Current hum volume: {@link #HUM_VOLUME} while chunks are held, else 0. */
    public float hum() { return hum; }
}
