/*
 * Learns a network's supply over the day: one bucket per in-game hour (1000 day ticks), each a
 * running mean of the FE/t observed in that hour with a count of samples. A bucket is warm once
 * it has WARM_SAMPLES samples, and the memory is warm once every hour is. The rates and samples are
 * saved as int arrays and restored leniently, so short or odd arrays from older saves only fill
 * the hours they cover.
 */
package com.alsator.power;

/** The learned daily supply curve of a distribution board. */
public final class FeSupplyMemory {

    public static final int HOURS = 24;
    public static final int HOUR_TICKS = 1000;
    /** Samples an hour needs before its rate counts; a tenth of the hour observed. */
    public static final int WARM_SAMPLES = 100;
    /** Past this many samples the mean keeps this weight, so it follows slow changes. */
    private static final int MEAN_CAP = 1000;

    private final int[] rates = new int[HOURS];
    private final int[] samples = new int[HOURS];
    /** The part of each hour's mean below one FE/t that the int rate cannot hold. */
    private final double[] carry = new double[HOURS];

    public FeSupplyMemory() {
    }

    /** The hour bucket of a day time. */
    public static int hourOf(long dayTime) {
        return (int) (Math.floorMod(dayTime, (long) HOURS * HOUR_TICKS) / HOUR_TICKS);
    }

    public void observe(long dayTime, int fePerTick) {
        int h = hourOf(dayTime);
        int n = Math.min(samples[h] + 1, MEAN_CAP);
        double mean = rates[h] + carry[h];
        mean += (Math.max(0, fePerTick) - mean) / n;
        rates[h] = (int) Math.round(mean);
        carry[h] = mean - rates[h];
        if (samples[h] < Integer.MAX_VALUE) samples[h]++;
    }

    /** The learned rate for the hour of {@code dayTime}. */
    public int rateAt(long dayTime) {
        return rates[hourOf(dayTime)];
    }

    /** Whether the hour of {@code dayTime} has been watched enough. */
    public boolean warmAt(long dayTime) {
        return samples[hourOf(dayTime)] >= WARM_SAMPLES;
    }

    public boolean isWarm() {
        return warmBuckets() == HOURS;
    }

    /** How many hours have been watched enough, 0 to 24. */
    public int warmBuckets() {
        int warm = 0;
        for (int s : samples) if (s >= WARM_SAMPLES) warm++;
        return warm;
    }

    public int[] snapshotRates() {
        return rates.clone();
    }

    public int[] snapshotSamples() {
        return samples.clone();
    }

    public void restore(int[] savedRates, int[] savedSamples) {
        int n = Math.min(HOURS, Math.min(savedRates.length, savedSamples.length));
        java.util.Arrays.fill(rates, 0);
        java.util.Arrays.fill(samples, 0);
        java.util.Arrays.fill(carry, 0);
        for (int h = 0; h < n; h++) {
            rates[h] = Math.max(0, savedRates[h]);
            samples[h] = Math.max(0, savedSamples[h]);
        }
    }
}
