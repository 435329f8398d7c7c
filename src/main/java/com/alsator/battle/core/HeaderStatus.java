/*
 * Chooses the single status a header shows from power, fire, time since a hit, weapons-free and a
 * scan count, with the first matching condition winning. Each Kind carries a lamp colour and a
 * blink flag. Status carries the kind with a number and a place string. Those two fields are
 * filled only for the kinds that use them and are otherwise 0 and empty.
 */
package com.alsator.battle.core;

import java.util.Locale;

public final class HeaderStatus {

    /**
     * Upper bound, exclusive, on hitAt for UNDER_FIRE; the number shown is hitAt / 20, so it
     * ranges 0 to 29.
     */
    public static final long UNDER_FIRE_TICKS = 600L;

    public enum Lamp {
        RED,
        AMBER,
        GREEN,
        GREY
    }

    public enum Kind {
        NO_POWER(Lamp.RED, false),
        FIRE(Lamp.RED, true),
        UNDER_FIRE(Lamp.RED, false),
        WEAPONS_FREE(Lamp.AMBER, false),
        SURVEYING(Lamp.GREY, false),
        ALL_CLEAR(Lamp.GREEN, false);

        private final Lamp lamp;
        private final boolean blinks;

        Kind(Lamp lamp, boolean blinks) {
            this.lamp = lamp;
            this.blinks = blinks;
        }

        public Lamp lamp() {
            return this.lamp;
        }

        public boolean blinks() {
            return this.blinks;
        }

        public String key() {
            return this.name().toLowerCase(Locale.ROOT);
        }
    }

    public record Status(Kind kind, int number, String place) {

    }

    private HeaderStatus() {
    }

    public static Status of(
            boolean powered,
            boolean fire,
            String place,
            long hitAt,
            boolean weaponsFree,
            int echoScans
    ) {
        if (!powered) {
            return new Status(Kind.NO_POWER, 0, "");
        }
        if (fire) {
            // A null place becomes the empty string, so a Status built here never has a null
            // place.
            return new Status(Kind.FIRE, 0, place == null ? "" : place);
        }
        // A negative hitAt skips this case; for example, hitAt 450 gives number 22, and hitAt 600
        // falls through.
        if (hitAt >= 0 && hitAt < UNDER_FIRE_TICKS) {
            return new Status(Kind.UNDER_FIRE, (int) (hitAt / 20L), "");
        }
        if (weaponsFree) {
            return new Status(Kind.WEAPONS_FREE, 0, "");
        }
        // A negative echoScans skips SURVEYING; 37 scans gives number 3.
        if (echoScans >= 0) {
            return new Status(Kind.SURVEYING, echoScans / 10, "");
        }
        return new Status(Kind.ALL_CLEAR, 0, "");
    }
}
