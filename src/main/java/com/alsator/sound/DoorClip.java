package com.alsator.sound;

import java.util.Locale;

/**
 * One sound per door-motion role. Pitch and loudness of each clip are scaled by the door
 * material (see {@link DoorSound}).
 */
public enum DoorClip {
    SERVO_LOOP,   // the travel / sliding loop
    DRUM_LOOP,    // the shutter-curtain rattle loop (roll-up)
    LATCH,        // unlock / bolt throw, start of travel
    SEAT,         // end of travel
    HINGE_SWEEP,  // leaf hinge swinging out (swing doors only)
    SEAL_HISS,    // seal engaging / releasing
    KNUCKLE,      // a panel flipping at its crease (concertina / fold)
    FLOOR_BAR,    // the shutter bar striking down at the closed end
    REFUSE,
    STALL,
    CONFIG;       // config screen

    /**
     * Lower-cased with Locale.ROOT so the key stays the same under any default locale; the sound
     * id, asset path and subtitle key are all built from it, so renaming a constant changes all
     * three.
     */
    private final String key = name().toLowerCase(Locale.ROOT);

    public String key() {
        return key;
    }

    /** Sound id, e.g. {@code "door.servo_loop"}. */
    public String soundId() {
        // SERVO_LOOP gives "door.servo_loop"; this must match the id the clip is registered under.
        return "door." + key;
    }

    public String path() {
        return "door/" + key;
    }

    public String subtitleKey() {
        return "subtitles.create_stats.powered_door." + key;
    }
}
