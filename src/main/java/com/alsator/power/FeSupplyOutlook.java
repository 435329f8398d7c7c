/*
 * Projects a network's supply over the coming hours from what FeSupplyMemory learned. The rate at a
 * moment is the learned rate for its hour, less the weather-sensitive share lost to the sky then
 * (the sky is Weather.now until the change, Weather.then after it), plus the supply the memory does
 * not price. project sums it over a span and measures it against a critical demand: the shortfall
 * is the deepest the running balance goes below zero, the FE banks must hold to ride it out.
 * series gives the same rate step by step, with the clear-sky rate beside it and a bit per step
 * whose hour is not yet learned.
 */
package com.alsator.power;

/** Supply projections for the distribution board's day outlook and bank holds. */
public final class FeSupplyOutlook {

    private FeSupplyOutlook() {
    }

    /** The sky now, how many ticks until it changes (−1 never), and the sky after. */
    public record Weather(SolarCurve.Sky now, int ticksToChange, SolarCurve.Sky then) {
        public static Weather steady(SolarCurve.Sky sky) {
            return new Weather(sky, -1, sky);
        }

        SolarCurve.Sky at(long ticksAhead) {
            return ticksToChange >= 0 && ticksAhead >= ticksToChange ? then : now;
        }
    }

    /**
     * FE expected over the span, FE the critical demand needs over it, the shortfall the banks must
     * hold, the ticks with no supply at all, and whether the weather's timing was known.
     */
    public record Result(int projectedFe, int neededFe, int shortfallFe, int darkTicks, boolean certain) {
        public static final Result NONE = new Result(0, 0, 0, 0, false);

        public boolean isShort() {
            return shortfallFe > 0;
        }
    }

    /** The projected rate step by step, the clear-sky rate beside it, and a bit per unlearned step. */
    public record Series(int stepTicks, int[] rate, int[] clear, long coldMask) {
        public static final Series NONE = new Series(0, new int[0], new int[0], 0L);
    }

    /** The supply rate {@code ticksAhead} from {@code dayTime} under the given sky. */
    private static int rateAt(FeSupplyMemory supply, FeSupplyMemory weatherShare, int unpriced,
                              long dayTime, long ticksAhead, SolarCurve.Sky sky) {
        long at = dayTime + ticksAhead;
        int learned = supply.rateAt(at);
        int sensitive = Math.min(learned, weatherShare.rateAt(at));
        int lost = (int) Math.round(sensitive * (1.0 - sky.factor()));
        return FeRates.plus(Math.max(0, learned - lost), Math.max(0, unpriced));
    }

    public static Result project(FeSupplyMemory supply, FeSupplyMemory weatherShare, int unpricedFePerTick,
                                 long dayTime, int spanTicks, Weather weather, int criticalFePerTick) {
        int step = 100;
        long projected = 0;
        long balance = 0;
        long deepest = 0;
        int dark = 0;
        for (int t = 0; t < spanTicks; t += step) {
            int dt = Math.min(step, spanTicks - t);
            int rate = rateAt(supply, weatherShare, unpricedFePerTick, dayTime, t, weather.at(t));
            projected += (long) rate * dt;
            balance += (long) (rate - Math.max(0, criticalFePerTick)) * dt;
            deepest = Math.min(deepest, balance);
            if (rate <= 0) dark += dt;
        }
        long needed = (long) Math.max(0, criticalFePerTick) * spanTicks;
        boolean certain = weather.ticksToChange() >= 0;
        return new Result(clampInt(projected), clampInt(needed), clampInt(-deepest), dark, certain);
    }

    public static Series series(FeSupplyMemory supply, FeSupplyMemory weatherShare, int unpricedFePerTick,
                                long dayTime, int spanTicks, int stepTicks, Weather weather) {
        if (stepTicks <= 0 || spanTicks <= 0) return Series.NONE;
        int steps = Math.min(64, (spanTicks + stepTicks - 1) / stepTicks);
        int[] rate = new int[steps];
        int[] clear = new int[steps];
        long cold = 0L;
        for (int i = 0; i < steps; i++) {
            long ahead = (long) i * stepTicks;
            rate[i] = rateAt(supply, weatherShare, unpricedFePerTick, dayTime, ahead, weather.at(ahead));
            clear[i] = rateAt(supply, weatherShare, unpricedFePerTick, dayTime, ahead, SolarCurve.Sky.CLEAR);
            if (!supply.warmAt(dayTime + ahead)) cold |= 1L << i;
        }
        return new Series(stepTicks, rate, clear, cold);
    }

    /**
     * Splits a shortfall between peer boards and this unit in proportion to their critical demand;
     * the last share is this unit's own. Shares add up to the shortfall; with no demand at all this
     * unit holds it alone.
     */
    public static int[] splitHold(int shortfallFe, int ownCriticalFePerTick, int[] peerCriticalFePerTick) {
        int[] shares = new int[peerCriticalFePerTick.length + 1];
        long total = Math.max(0, ownCriticalFePerTick);
        for (int d : peerCriticalFePerTick) total += Math.max(0, d);
        int short_ = Math.max(0, shortfallFe);
        if (total <= 0) {
            shares[shares.length - 1] = short_;
            return shares;
        }
        int given = 0;
        for (int i = 0; i < peerCriticalFePerTick.length; i++) {
            shares[i] = (int) (short_ * (long) Math.max(0, peerCriticalFePerTick[i]) / total);
            given += shares[i];
        }
        shares[shares.length - 1] = short_ - given;
        return shares;
    }

    /** The shortfall as a percent of a bank capacity, rounded up and capped at 85; 0 without capacity. */
    public static int holdPctFor(Result r, int capacity) {
        if (capacity <= 0 || r.shortfallFe() <= 0) return 0;
        long pct = ((long) r.shortfallFe() * 100 + capacity - 1) / capacity;
        return (int) Math.min(85, pct);
    }

    /** A weather countdown sampled at {@code sampledGameTime}, counted on to {@code now}; −1 stays −1. */
    public static int liveCountdown(int countdownAtSample, long sampledGameTime, long now) {
        if (countdownAtSample < 0) return -1;
        return (int) Math.max(0, countdownAtSample - (now - sampledGameTime));
    }

    private static int clampInt(long v) {
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, v));
    }
}
