/*
 * Turns raw sightings into tuner stations. samples yields the probe offsets that RepellerStations
 * walks. notchReaching maps a sighting's distance to the smallest radius setting that covers it.
 * merge keeps the minimum notch per id and attaches the frequency and column flag, and inRange
 * filters the merged list against a chosen maximum radius.
 */
package com.alsator.repeller;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the tuner hears around a candidate: every mob that could spawn
 * there, each at the smallest radius notch that reaches it.
 */
public final class StationSurvey {

    /** Cap on the number of sample offsets. */
    public static final int MAX_SAMPLES = 700;

    /**
     * One mob that could spawn at a sampled point, with that point's
     * distance from the centre.
     */
    public record Sighting(String id, double distance) {
    }

    /**
     * One heard frequency. {@code minRadius} is the smallest radius notch
     * reaching it, or 0 if nothing was seen; {@code column} marks the
     * frequencies given as column ids to {@link #merge}.
     */
    public record Station(String id, int tenths, int minRadius, boolean column) {
        public boolean seen() {
            // A minRadius of 0 marks a station present only because it was passed as extraId.
            return minRadius > 0;
        }
    }

    private StationSurvey() {
    }

    /**
     * The sample offsets inside the range, in bands that get coarser
     * outwards, sorted inner-first and capped at {@link #MAX_SAMPLES}.
     */
    public static List<int[]> samples(int maxRange) {
        List<int[]> out = new ArrayList<>();
        // {inner, outer, step}
        int[][] bands = {{0, 12, 4}, {12, 32, 8}, {32, 64, 16}};
        for (int[] band : bands) {
            int inner = band[0];
            int outer = Math.min(band[1], maxRange);
            int step = band[2];
            // Bands beyond maxRange are skipped, as is any band whose clamped outer edge equals
            // its nonzero inner edge, which would leave an empty shell. For example, a maxRange of
            // 12 drops both outer bands.
            if (outer < inner || (inner > 0 && outer == inner)) {
                continue;
            }
            for (int dx = -outer; dx <= outer; dx += step) {
                for (int dy = -outer; dy <= outer; dy += step) {
                    for (int dz = -outer; dz <= outer; dz += step) {
                        int d2 = dx * dx + dy * dy + dz * dz;
                        // A point on the inner boundary belongs to the band inside it. The first
                        // band has inner 0, so it keeps the origin.
                        if (d2 > outer * outer || (inner > 0 && d2 <= inner * inner)) {
                            continue;
                        }
                        out.add(new int[]{dx, dy, dz});
                    }
                }
            }
        }
        // Offsets are sorted by squared distance from the origin, and equal distances keep the
        // order in which they were generated.
        out.sort((a, b) -> Integer.compare(a[0] * a[0] + a[1] * a[1] + a[2] * a[2], b[0] * b[0] + b[1] * b[1] + b[2] * b[2]));
        // The cap keeps the nearest MAX_SAMPLES offsets, so any overflow is lost from the
        // outermost points.
        return out.size() > MAX_SAMPLES ? new ArrayList<>(out.subList(0, MAX_SAMPLES)) : out;
    }

    /**
     * The radius notch that reaches a distance: 8, then steps of 4, clamped
     * by {@link RepellerDraw#clampRadius}. Past 64 nothing is reachable (0).
     */
    public static int notchReaching(double distance) {
        if (distance > 64) {
            return 0;
        }
        // Worked examples: distance 13 gives held 5 and ceil(1.25) = 2, so 16 before clamping.
        // Distance 12 gives held 4, and the epsilon makes the ceil come out as 1, so 12. Anything
        // at 8 or closer gives 8.
        double held = Math.max(0.0, distance - 8.0);
        return RepellerDraw.clampRadius(8 + 4 * (int) Math.ceil(held / 4.0 - 1e-9));
    }

    /**
     * One {@link Station} per heard frequency, at the smallest notch among
     * its sightings, sorted by frequency then id.
     *
     * <p>{@code extraId} is guaranteed into the list even when nothing was
     * seen for it ({@code minRadius == 0}). Frequencies in {@code columns}
     * are marked as columns.
     */
    public static List<Station> merge(Collection<Sighting> sightings, FrequencyTable table,
                                      String extraId, Set<String> columns) {
        Map<String, Integer> radius = new HashMap<>();
        for (Sighting sighting : sightings) {
            int reach = notchReaching(sighting.distance());
            // Sightings past 64 blocks never reach the map.
            if (reach == 0) {
                continue;
            }
            // Several sightings of one id keep the smallest notch among them.
            radius.merge(sighting.id(), reach, Math::min);
        }
        if (extraId != null && !extraId.isEmpty()) {
            // An extraId that was already seen keeps its notch. Otherwise it is added with 0,
            // marking it as unseen.
            radius.putIfAbsent(extraId, 0);
        }
        List<Station> stations = new ArrayList<>(radius.size());
        for (Map.Entry<String, Integer> entry : radius.entrySet()) {
            stations.add(new Station(
                    entry.getKey(),
                    table.tenthsOf(entry.getKey()),
                    entry.getValue(),
                    columns.contains(entry.getKey())));
        }
        stations.sort((a, b) -> {
            int byTenths = Integer.compare(a.tenths(), b.tenths());
            // Ties on frequency are broken by id, so the order is stable despite the HashMap.
            return byTenths != 0 ? byTenths : a.id().compareTo(b.id());
        });
        return stations;
    }

    /**
     * The stations seen within {@code maxRadius}, plus the {@code loaded}
     * one whatever its reach.
     */
    public static List<Station> inRange(List<Station> stations, int maxRadius, String loaded) {
        List<Station> kept = new ArrayList<>(stations.size());
        for (Station station : stations) {
            // The loaded station is kept even if it is unseen or beyond maxRadius. A null loaded
            // matches nothing, since equals(null) is false.
            if ((station.seen() && station.minRadius() <= maxRadius) || station.id().equals(loaded)) {
                kept.add(station);
            }
        }
        return kept;
    }
}
