/*
 * Gathers the cable blocks joined to a start cell by following CableLinks.continuations
 * breadth-first. Only cable cells are taken, and the walk stops once a cap is reached. isTruncated
 * reuses the same walk to tell whether the cap was hit.
 */
package com.alsator.power;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * The shared traversal of a connected cable run, following {@link CableLinks#continuations}
 * breadth-first up to a cap.
 */
public final class CableRun {

    /** The default cap on the number of cable blocks walked. */
    public static final int MAX_RUN_BLOCKS = 1 << 10;

    private CableRun() {}

    /** The cable blocks of the run through {@code start}, {@code start} first, at most {@code maxNodes}. */
    public static List<BlockPos> collect(CableLinks.View view, BlockPos start, int maxNodes) {
        List<BlockPos> out = new ArrayList<>();
        // A start cell without cable gives an empty run.
        if (!view.isCable(start)) return out;

        Set<BlockPos> seen = new HashSet<>();
        Deque<BlockPos> todo = new ArrayDeque<>();
        // Immutable copies keep the positions stored in seen and out fixed.
        BlockPos origin = start.immutable();
        todo.add(origin);
        seen.add(origin);
        // The cap limits the output size, so cells still queued when it is reached are dropped.
        while (!todo.isEmpty() && out.size() < maxNodes) {
            BlockPos here = todo.poll();
            out.add(here);
            for (BlockPos next : CableLinks.continuations(view, here)) {
                BlockPos cell = next.immutable();
                if (view.isCable(cell) && seen.add(cell)) todo.add(cell);
            }
        }
        return out;
    }

    /** Whether the run from {@code start} reaches {@code ceiling} blocks, so its end may not have been seen. */
    public static boolean isTruncated(CableLinks.View view, BlockPos start, int ceiling) {
        // A run exactly ceiling blocks long also reports true, because the cap alone cannot tell
        // it apart from a longer run.
        return collect(view, start, ceiling).size() >= ceiling;
    }
}
