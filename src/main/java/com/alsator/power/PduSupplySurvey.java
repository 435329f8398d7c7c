/*
 * Gathers one survey of a power network's energy sources, per-source generation forecasts and
 * storage tanks through Builder. Each is counted once: sources, forecasts and tanks by position
 * key, and foreign handlers also by object identity. build() sorts the tanks and totals their
 * energy and capacity. It also folds the source keys into an order-independent signature and
 * reduces the forecasts to a present value and a worst-case floor. All of this goes into an
 * immutable Result, whose methods derive reserve fill, low-reserve checks, ride-through time and
 * the expected generation drop.
 */
package com.alsator.power;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

public final class PduSupplySurvey {
    private PduSupplySurvey() {}

    /**
     * The compact constructor clamps rank through FeReserve.clamp and raises negative energy or
     * capacity to zero.
     */
    public record Tank(long key, int rank, int energy, int capacity) {
        public Tank {
            rank = FeReserve.clamp(rank);
            energy = Math.max(0, energy);
            capacity = Math.max(0, capacity);
        }

        public boolean hasCharge() { return energy > 0; }

        /**
         * Returns 0 when capacity is zero. It caps at 1 when energy exceeds capacity.
         */
        public float fill() {
            if (capacity <= 0) return 0;
            return Math.min(1f, (float) energy / (float) capacity);
        }
    }

    /**
     * Tick offsets at which each forecast is sampled. Index 0 is the present, and the last entry
     * is the horizon.
     */
    public static final int[] FORECAST_OFFSETS = {0, 250, 500, 750, 1000};

    public static final int FORECAST_HORIZON_TICKS = FORECAST_OFFSETS[FORECAST_OFFSETS.length - 1];

    /**
     * Marks forecastFloor as absent when no forecast was added.
     */
    public static final int NO_FORECAST = -1;

    public record Result(
            int knownGeneration,
            int sourceCount,
            long sourceSignature,
            List<Tank> tanks,
            int reserveTotal,
            int reserveCapacity,
            int reserveDepth,
            int coreRank,
            boolean bankCharging,
            int forecastFloor,
            int forecastNow,
            int forecastSources,
            int weatherSensitiveNow,
            int unpricedSources) {

        /**
         * coreRank 5 matches the default build() reports when there are no tanks.
         */
        public static final Result EMPTY = new Result(0, 0, 0L, List.of(), 0, 0, 0,
                5, false,
                NO_FORECAST, 0, 0, 0, 0);

        public Result {
            // Copies the list, so later changes to the builder's list cannot reach a built Result.
            tanks = List.copyOf(tanks);
        }

        public boolean hasForecast() { return forecastSources > 0 && forecastFloor >= 0; }

        /**
         * Example: now 400 and floor 150 give 250 FE/t. A rising forecast yields 0.
         */
        public int expectedDropFePerTick() {
            if (!hasForecast()) return 0;
            return Math.max(0, forecastNow - forecastFloor);
        }

        public boolean hasReserve() { return !tanks.isEmpty() && reserveTotal > 0; }

        public float reserveFill() {
            if (reserveCapacity <= 0) return 0;
            return Math.min(1f, (float) reserveTotal / (float) reserveCapacity);
        }

        public boolean reserveLow(int lowAtPct) {
            return hasReserve() && reserveFill() * 100f < lowAtPct;
        }

        /**
         * Whole ticks of reserve at the given net drain. For example, 10000 FE at 300 FE/t lasts
         * 33 ticks. A drain of zero or less gives 0.
         */
        public int rideThrough(int netDrainFePerTick) {
            if (reserveTotal <= 0 || netDrainFePerTick <= 0) return 0;
            return reserveTotal / netDrainFePerTick;
        }

        public List<Tank> chargedTanks() {
            List<Tank> out = new ArrayList<>(tanks.size());
            for (Tank t : tanks) if (t.hasCharge()) out.add(t);
            return out;
        }
    }

    public static final class Builder {
        private final List<Tank> tanks = new ArrayList<>(4);

        private final Set<Long> seenTanks = new HashSet<>();

        /**
         * Identity-based, so the same handler object reached under two keys adds its tank only
         * once.
         */
        private final Set<IEnergyStorage> seenHandlers =
                Collections.newSetFromMap(new IdentityHashMap<>());
        private final Set<Long> seenSources = new HashSet<>();
        private final Set<Long> seenForecasts = new HashSet<>();
        private final int[] forecastTotals = new int[FORECAST_OFFSETS.length];

        /**
         * The real output of each priced source. build() uses it to price weather-sensitive and
         * relayed forecasts.
         */
        private final Map<Long, Integer> pricedByKey = new HashMap<>();

        private final Map<Long, Integer> weatherForecastNow = new HashMap<>();

        private final Map<Long, Integer> relayedShares = new HashMap<>();

        private final Set<Long> unpriced = new HashSet<>();
        private int knownGeneration;
        private long signature;
        private boolean bankCharging;

        public Builder addSource(long positionKey, int feOutPerTick) {
            // A repeated key is ignored entirely, including its signature contribution.
            if (!seenSources.add(positionKey)) return this;
            knownGeneration = FeRates.plus(knownGeneration, Math.max(0, feOutPerTick));
            pricedByKey.put(positionKey, Math.max(0, feOutPerTick));
            // The signature is a sum, so the order in which sources arrive does not change it.
            signature += scramble(positionKey);
            return this;
        }

        public Builder addUnpricedSource(long positionKey) {
            // An already-known source is not marked unpriced. A new one counts as a source with 0
            // output.
            if (seenSources.contains(positionKey)) return this;
            unpriced.add(positionKey);
            addSource(positionKey, 0);
            pricedByKey.remove(positionKey);
            return this;
        }

        /**
         * Adds to the signature with no duplicate check and without counting a source, so each
         * call adds again.
         */
        public Builder foldSourceFingerprint(long positionKey) {
            signature += scramble(positionKey);
            return this;
        }

        public Builder addForecast(long positionKey, int[] fePerTickAtOffsets) {
            return addForecast(positionKey, fePerTickAtOffsets, false);
        }

        public Builder addForecast(long positionKey, int[] fePerTickAtOffsets, boolean weatherSensitive) {
            return addForecast(positionKey, fePerTickAtOffsets, weatherSensitive, 0);
        }

        public Builder addForecast(long positionKey, int[] fePerTickAtOffsets,
                                   boolean weatherSensitive, int steadyShareFePerTick) {
            // An array of the wrong length is skipped, which keeps the totals aligned
            // index-for-index with FORECAST_OFFSETS.
            if (fePerTickAtOffsets == null || fePerTickAtOffsets.length != FORECAST_OFFSETS.length)
                return this;
            if (!seenForecasts.add(positionKey)) return this;
            for (int i = 0; i < forecastTotals.length; i++)
                forecastTotals[i] = FeRates.plus(forecastTotals[i], Math.max(0, fePerTickAtOffsets[i]));
            // A key is recorded either as weather-sensitive with its present value or as a
            // positive steady share, never both.
            if (weatherSensitive)
                weatherForecastNow.put(positionKey, Math.max(0, fePerTickAtOffsets[0]));
            else if (steadyShareFePerTick > 0)
                relayedShares.put(positionKey, steadyShareFePerTick);
            return this;
        }

        public Builder addTank(long key, int rank, int energy, int capacity) {
            if (!seenTanks.add(key)) return this;
            tanks.add(new Tank(key, rank, energy, capacity));
            return this;
        }

        public Builder addForeignTank(@Nullable IEnergyStorage storage, long key, int rank, int energy, int capacity) {
            // A null storage skips the identity check and relies only on key deduplication.
            if (storage != null && !seenHandlers.add(storage)) return this;
            return addTank(key, rank, energy, capacity);
        }

        public Builder markBankCharging() {
            bankCharging = true;
            return this;
        }

        public Result build() {
            // Sorting by rank and then key makes tank order and coreRank deterministic regardless
            // of arrival order.
            tanks.sort(Comparator.comparingInt(Tank::rank)
                    .thenComparingLong(Tank::key));
            int total = 0, capacity = 0, charged = 0, core = 5;
            for (Tank t : tanks) {
                total = FeRates.plus(total, t.energy());
                capacity = FeRates.plus(capacity, t.capacity());
                if (t.hasCharge()) charged++;
            }
            if (!tanks.isEmpty()) core = tanks.get(0).rank();

            // Mixing in the source count separates sets whose scrambled sums collide but whose
            // sizes differ.
            long sig = signature * 31L + seenSources.size();
            int floor = NO_FORECAST, now = 0;
            // The floor is the minimum total over all offsets. For example, totals {400, 300, 150,
            // 200, 350} give floor 150 and now 400.
            if (!seenForecasts.isEmpty()) {
                int best = Integer.MAX_VALUE;
                for (int f : forecastTotals) best = Math.min(best, f);
                floor = Math.max(0, best);
                now = forecastTotals[0];
            }
            int weatherNow = 0;
            // A weather-sensitive source is counted at its priced output when it was also added
            // via addSource, and otherwise at its forecast present value.
            for (var e : weatherForecastNow.entrySet())
                weatherNow = FeRates.plus(weatherNow,
                        pricedByKey.getOrDefault(e.getKey(), e.getValue()));
            // A relayed share is capped by the source's priced output. For example, share 80 with
            // priced 50 counts 50, and an unpriced key counts the full share.
            for (var e : relayedShares.entrySet()) {
                int share = e.getValue();
                weatherNow = FeRates.plus(weatherNow, Math.min(share,
                        pricedByKey.getOrDefault(e.getKey(), share)));
            }
            return new Result(knownGeneration, seenSources.size(), sig, tanks, total, capacity, charged, core,
                    bankCharging, floor, now, seenForecasts.size(), weatherNow, unpriced.size());
        }

        /**
         * A multiply-and-xorshift mix, so nearby position keys spread over the whole long before
         * being summed.
         */
        private static long scramble(long k) {
            k *= 0x9E3779B97F4A7C15L;
            k ^= k >>> 29;
            k *= 0xBF58476D1CE4E5B9L;
            return k ^ (k >>> 32);
        }
    }
}
