/*
 * Defines the closed set of conditions a stop can wait on, each an immutable record with a kind
 * token and a sane() that returns a clamped copy. Records holding an Op or a string replace null
 * with GREATER or an empty string in their constructors, so comparisons never meet null. TimeOfDay
 * also carries the arithmetic that maps an hour and minute onto a tick of a chosen cycle and
 * decides when that tick has been reached. The shared clamp and cut helpers and the MAX_SECONDS
 * and MAX_AMOUNT limits are what every sane() relies on.
 */
package com.alsator.surveyor.core;

/**
 * One thing a train can wait for before it moves on. Pure data only: the
 * game-side readings are gathered by a {@code StopRules.Cargo} and handed to
 * the evaluator.
 *
 * <p>Item and fluid ids are plain strings ("create:brass_ingot", "minecraft:lava")
 * so they compare with no registry present.
 */
public sealed interface StopCondition
        permits StopCondition.Wait, StopCondition.Idle, StopCondition.Items,
                StopCondition.Fluid, StopCondition.Link, StopCondition.TimeOfDay,
                StopCondition.Players, StopCondition.Powered, StopCondition.Docked {

    /* How to compare an amount against a target. */
    enum Op {
        GREATER(">"), LESS("<"), EQUAL("=");

        public final String symbol;

        Op(String symbol) {
            this.symbol = symbol;
        }

        public boolean test(long value, long target) {
            return switch (this) {
                case GREATER -> value > target;
                case LESS -> value < target;
                case EQUAL -> value == target;
            };
        }

        /**
         * An out-of-range ordinal, such as a negative or stale stored value, falls back to GREATER
         * instead of throwing.
         */
        public static Op byOrdinal(int ordinal) {
            Op[] all = values();
            return ordinal >= 0 && ordinal < all.length ? all[ordinal] : GREATER;
        }
    }

    /* A stable lowercase token naming the kind. */
    String kind();

    /* Clamp every field to a sane range. */
    StopCondition sane();

    /* Time waited here, up to an hour. */
    record Wait(int seconds) implements StopCondition {
        @Override
        public String kind() {
            return "wait";
        }

        @Override
        public StopCondition sane() {
            // A zero-second wait survives sanitizing; the evaluator treats it as met on arrival.
            return new Wait(clamp(seconds, 0, MAX_SECONDS));
        }
    }

    /* Cargo unchanged for this long, from one second up to an hour. */
    record Idle(int seconds) implements StopCondition {
        @Override
        public String kind() {
            return "idle";
        }

        @Override
        public StopCondition sane() {
            // The floor is one second, unlike Wait, so a sanitized idle condition always asks for
            // at least 20 quiet ticks.
            return new Idle(clamp(seconds, 1, MAX_SECONDS));
        }
    }

    /* How many of one item are aboard, counted in items or stacks. */
    record Items(Op op, int amount, boolean stacks, String item) implements StopCondition {
        public Items(Op op, int amount, boolean stacks, String item) {
            // Null operator and item are replaced here, so even an unsanitized Items has a usable
            // op and id; amount stays as given until sane().
            this.op = op == null ? Op.GREATER : op;
            this.item = item == null ? "" : item;
            this.amount = amount;
            this.stacks = stacks;
        }

        @Override
        public String kind() {
            return "items";
        }

        @Override
        public StopCondition sane() {
            return new Items(op, clamp(amount, 0, MAX_AMOUNT), stacks, cut(item));
        }
    }

    /* How much of one fluid is aboard, in buckets of 1000 mB. */
    record Fluid(Op op, int buckets, String fluid) implements StopCondition {
        public Fluid(Op op, int buckets, String fluid) {
            this.op = op == null ? Op.GREATER : op;
            this.fluid = fluid == null ? "" : fluid;
            this.buckets = buckets;
        }

        @Override
        public String kind() {
            return "fluid";
        }

        @Override
        public StopCondition sane() {
            return new Fluid(op, clamp(buckets, 0, MAX_AMOUNT), cut(fluid));
        }
    }

    /* Whether the link on these two frequencies is powered or unpowered. */
    record Link(String first, String second, boolean powered) implements StopCondition {
        public Link(String first, String second, boolean powered) {
            this.first = first == null ? "" : first;
            this.second = second == null ? "" : second;
            this.powered = powered;
        }

        @Override
        public String kind() {
            return "link";
        }

        @Override
        public StopCondition sane() {
            return new Link(cut(first), cut(second), powered);
        }
    }

    /* A moment in the level's day, set in hours and minutes against a chosen
       cycle length. */
    record TimeOfDay(int hour, int minute, int rotation) implements StopCondition {

        /* Cycle lengths in ticks that the rotation selects from; 24000 is a
           full day. */
        public static final int[] ROTATION_TICKS =
                {24000, 12000, 6000, 4000, 3000, 2000, 1000, 750, 500, 250};

        /* Ticks after the target during which the condition reads met. */
        public static final int WINDOW = 40;

        @Override
        public String kind() {
            return "time_of_day";
        }

        @Override
        public StopCondition sane() {
            return new TimeOfDay(clamp(hour, 0, 23), clamp(minute, 0, 59),
                    clamp(rotation, 0, ROTATION_TICKS.length - 1));
        }

        /* The cycle this condition was set against, in ticks. */
        public int rotationTicks() {
            // The index is clamped again here, so an unsanitized rotation cannot index outside the
            // table.
            return ROTATION_TICKS[clamp(rotation, 0, ROTATION_TICKS.length - 1)];
        }

        /* Where in the cycle the set time falls, in ticks. Hour 6 is tick 0,
           as in the vanilla day. */
        public int targetTicks() {
            // Shifts by 18 hours so 6:00 lands on tick 0, adds the minute as a rounded-up share of
            // 1000 ticks, then wraps into the cycle. For 12:30 on the full day, (30 % 24) * 1000 +
            // 500 = 6500, which stays 6500 in the 12000-tick cycle. 23:59 gives 17000 + 984 =
            // 17984.
            return (int) (((hour + 18) % 24 * 1000.0 + Math.ceil(minute / 60f * 1000f))
                    % rotationTicks());
        }

        /* True while `dayTime` sits inside the window after the target. */
        public boolean doneAt(long dayTime) {
            // floorMod keeps a negative day time inside 0 up to the cycle length.
            int at = Math.floorMod(dayTime, rotationTicks());
            int gap = Math.floorMod(at - targetTicks(), rotationTicks());
            // Met from the target tick through 40 ticks after it; with target 6500 that is 6500 to
            // 6540 inclusive.
            return gap >= 0 && gap <= WINDOW;
        }

        /* Ticks until the target, wrapping at the end of the cycle; 0 while
           inside the window. */
        public int ticksUntil(long dayTime) {
            int at = Math.floorMod(dayTime, rotationTicks());
            int gap = targetTicks() - at;
            if (doneAt(dayTime)) {
                return 0;
            }
            // A target already passed wraps to the next cycle. Target 6500 at time 7000 on the
            // full day gives -500 + 24000 = 23500.
            return gap >= 0 ? gap : gap + rotationTicks();
        }
    }

    /* How many players are seated, exactly or at least. */
    record Players(int count, boolean orMore) implements StopCondition {
        @Override
        public String kind() {
            return "players";
        }

        @Override
        public StopCondition sane() {
            return new Players(clamp(count, 0, 20), orMore);
        }
    }

    /* The stop reads powered. */
    record Powered() implements StopCondition {
        @Override
        public String kind() {
            return "powered";
        }

        @Override
        public StopCondition sane() {
            // There are no fields to clamp, so the same instance is returned.
            return this;
        }
    }

    /* The train is docked. */
    record Docked() implements StopCondition {
        @Override
        public String kind() {
            return "docked";
        }

        @Override
        public StopCondition sane() {
            return this;
        }
    }

    /* Clamp a value to [lo, hi]. */
    static int clamp(int value, int lo, int hi) {
        return value < lo ? lo : value > hi ? hi : value;
    }

    /* Null becomes empty; longer strings are cut to 96 characters. */
    static String cut(String s) {
        return s == null ? "" : s.length() > 96 ? s.substring(0, 96) : s;
    }

    /**
     * These are interface fields, so they are implicitly public static final and shared by every
     * record's sane().
     */
    int MAX_SECONDS = 3600;
    int MAX_AMOUNT = 1_000_000;
}
