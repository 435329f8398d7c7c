/*
 * Holds the tick timings for three aerial ponder scenes and builds each scene's scripted flight
 * from them. Each nested class pairs its constants with a script() that hands them to
 * AerialPonderFlight.Script. Some also scan a recorded flight for the tick at which something
 * happens, so a scene's timing can follow the simulated craft instead of fixed numbers.
 */
package com.alsator.vccmk4.air.core;

/**
 * Timings and scripted inputs for the aerial ponder scenes.
 */
public final class AerialPonderChapters {

    private AerialPonderChapters() {}

    public static final class FirstFlight {
        public static final int INTRO = 80, PLACE = 180, SCAN = 270, DECIDE = 368, FLY = 454;
        /** The tick the pilot takes the seat. */
        public static final int SIT = 484;
        public static final int GAS_CAPTION = 532;
        public static final int END = 880;

        private FirstFlight() {}

        public static AerialPonderFlight.Script script() {
            return new AerialPonderFlight.Script(AerialPonderFlight.Start.GROUNDED, END).seat(SIT);
        }

        /** The first tick from SIT at which the craft has risen off its rest height. */
        public static int off(AerialPonderFlight.Recording f) {
            // Scans forward while the craft is within 0.02 of its rest height; the scan stops at
            // the last recorded tick, so a craft that never rises gives length - 1.
            int t = SIT;
            while (t < f.length() - 1 && f.y(t) <= f.restY() + 0.02) t++;
            return t;
        }

        /** The first tick from take-off at which the craft is level with its held altitude. */
        public static int parked(AerialPonderFlight.Recording f) {
            // Starts at take-off, so it is never earlier than off(); 0.05 is how close counts as
            // level.
            int t = off(f);
            while (t < f.length() - 1 && Math.abs(f.y(t) - f.held(t)) >= 0.05) t++;
            return t;
        }
    }

    public static final class Altitude {
        public static final int RAISE = 110, RAISE_FOR = 50, TWIN_IN = 340, COMPARE = 380, COMPARE_FOR = 134;
        public static final int LOAD = 920;
        public static final double CARGO = 120;
        public static final int END = 1120;

        private Altitude() {}

        public static AerialPonderFlight.Script script() {
            return new AerialPonderFlight.Script(AerialPonderFlight.Start.HOVERING, END)
                    .lift(RAISE, RAISE + RAISE_FOR, 1)
                    .lift(COMPARE, COMPARE + COMPARE_FOR, 1)
                    .cargo(LOAD, CARGO);
        }

        /** The held altitude from COMPARE to END, as offsets from the height at COMPARE. */
        public static AerialPonderFlight.Recording twin(AerialPonderFlight.Recording f) {
            // One sample per tick from COMPARE to END - 1, 740 in all, so the recording must reach
            // END - 1.
            int n = END - COMPARE;
            double[] hold = new double[n];
            for (int i = 0; i < hold.length; i++) hold[i] = f.held(COMPARE + i) - f.y(COMPARE);
            // The offsets are replayed from the height at COMPARE, so the twin's tick 0 lines up
            // with COMPARE.
            return AerialPonderFlight.lever(hold, f.y(COMPARE));
        }

        /** The first tick after the compare lift at which the craft is level with its held altitude. */
        public static int arrived(AerialPonderFlight.Recording f) {
            // Starts once the compare lift ends, at tick 514; like parked(), it stops at the last
            // recorded tick if the craft never settles.
            int t = COMPARE + COMPARE_FOR;
            while (t < f.length() - 1 && Math.abs(f.y(t) - f.held(t)) >= 0.05) t++;
            return t;
        }

        /** The first tick at which the twin has climbed above the final held altitude. */
        public static int past(AerialPonderFlight.Recording f, AerialPonderFlight.Recording twin) {
            // Twin tick t - COMPARE matches scene tick t; if the twin never passes the level, the
            // result is END - 1.
            double level = f.held(END - 1);
            int t = COMPARE;
            while (t < END - 1 && twin.y(t - COMPARE) <= level) t++;
            return t;
        }
    }

    public static final class Telegraph {
        public static final int SLOW = 130, HALF = 330, FULL = 530, STOP = 730;
        public static final int ASTERN = 1050, REST = 1250, END = 1400;

        private Telegraph() {}

        public static AerialPonderFlight.Script script() {
            // The taps sum to zero before ASTERN: three +1, then three -1 taps ten ticks apart
            // from STOP; the -1 at ASTERN is then offset by the +1 at REST.
            return new AerialPonderFlight.Script(AerialPonderFlight.Start.HOVERING, END)
                    .tap(SLOW, 1).tap(HALF, 1).tap(FULL, 1)
                    .tap(STOP, -1).tap(STOP + 10, -1).tap(STOP + 20, -1)
                    .tap(ASTERN, -1).tap(REST, 1);
        }
    }
}
