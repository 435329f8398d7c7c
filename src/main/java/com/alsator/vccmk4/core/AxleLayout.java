/*
 * Groups wheels into axles. cluster sorts wheel indices front to back, then sweeps them into
 * blocks measured from each block's frontmost wheel. Each block becomes an Axle, numbered in
 * order. axleOf turns that list into a per-wheel lookup; neither method keeps any state.
 */
package com.alsator.vccmk4.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Groups wheels into axles by where they stand fore-aft.
 */
public final class AxleLayout {

    /** Wheels within this distance fore-aft of an axle's frontmost wheel count as one axle. */
    public static final double AXLE_TOLERANCE = 0.75;

    /** One wheel, in the craft frame. */
    public record WheelSpec(double lateral, double longitudinal) {}

    /** An axle: its index, mean longitudinal position and wheel list indices. */
    public record Axle(int index, double longitudinal, int[] wheels) {}

    private AxleLayout() {}

    /**
     * Group wheels into axles, frontmost first; within an axle the wheels are
     * ordered by lateral position.
     */
    public static List<Axle> cluster(List<WheelSpec> wheels) {
        List<Axle> axles = new ArrayList<>();
        if (wheels.isEmpty()) return axles;

        Integer[] order = new Integer[wheels.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
        // Larger longitudinal values sort first, so frontmost means most positive; ties go left to
        // right by lateral.
        Arrays.sort(order, (a, b) -> {
            int c = Double.compare(wheels.get(b).longitudinal, wheels.get(a).longitudinal);
            return c != 0 ? c : Double.compare(wheels.get(a).lateral, wheels.get(b).lateral);
        });

        List<Integer> block = new ArrayList<>();
        double blockFront = wheels.get(order[0]).longitudinal;
        // The loop runs one step past the end so the last block is flushed. blockFront starts at
        // the first wheel, so no block is empty when flushed and the mean never divides by zero.
        for (int i = 0; i <= order.length; i++) {
            boolean flush = i == order.length
                    || blockFront - wheels.get(order[i]).longitudinal > AXLE_TOLERANCE;
            if (flush) {
                block.sort(Comparator.comparingDouble(w -> wheels.get(w).lateral));
                double sum = 0;
                int[] members = new int[block.size()];
                for (int j = 0; j < members.length; j++) {
                    members[j] = block.get(j);
                    sum += wheels.get(members[j]).longitudinal;
                }
                // Each axle's index equals its position in the returned list, which axleOf relies
                // on.
                axles.add(new Axle(axles.size(), sum / members.length, members));
                block.clear();
                if (i < order.length) blockFront = wheels.get(order[i]).longitudinal;
            }
            if (i < order.length) block.add(order[i]);
        }
        return axles;
    }

    /** Axle index per wheel list index; -1 for a wheel in no axle. */
    public static int[] axleOf(int wheelCount, List<Axle> axles) {
        int[] out = new int[wheelCount];
        Arrays.fill(out, -1);
        for (Axle axle : axles) {
            for (int w : axle.wheels) {
                // Wheel indices outside wheelCount are ignored, and a wheel listed in two axles
                // keeps the later one.
                if (w >= 0 && w < wheelCount) out[w] = axle.index;
            }
        }
        return out;
    }
}
