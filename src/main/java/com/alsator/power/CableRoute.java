/*
 * Finds the shortest chain of cable elements between two elements. Each element is a cell plus the
 * face it is mounted on. find runs a breadth-first search capped by a step budget, neighbours
 * gives the up to four moves across an element's face, and rebuild follows the back-links from the
 * goal. Both ends must be placeable unless they are the same element.
 */
package com.alsator.power;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Cable routing as a breadth-first search over surface elements. An element is placeable where its
 * cell is free and the block behind its face is solid. Neighbours are found by {@link #neighbours}:
 * straight on along the same support, around an inner corner in the same cell, or around an outer
 * corner to the diagonal cell.
 */
public final class CableRoute {
    private CableRoute() {}

    /** A cable element: the cell it occupies and the face it is mounted on. */
    public record Step(BlockPos pos, Direction face) {
        /** The block the element is mounted against. */
        public BlockPos support() { return pos.relative(face); }

        /** A map key for this element. */
        long key() { return pos.asLong() * 6L + face.ordinal(); }
    }

    /** The world as wiring sees it. */
    public interface SurfaceView {
        /** A cable element may occupy {@code pos}. */
        boolean isFree(BlockPos pos);
        /** A cable element can be mounted against {@code pos}. */
        boolean isSolid(BlockPos pos);
    }

    /**
     * The elements from {@code from} to {@code to}, in the direction of travel, at most {@code budget}
     * steps long; empty when no route is found.
     */
    public static List<Step> find(SurfaceView world, Step from, Step to, int budget) {
        // Returns a one-element route without any placeability check.
        if (from.equals(to)) return List.of(from);
        // Both ends must be placeable.
        if (!isPlaceable(world, from) || !isPlaceable(world, to)) return List.of();

        Map<Long, Step> cameFrom = new HashMap<>();
        Map<Long, Integer> dist = new HashMap<>();
        Deque<Step> open = new ArrayDeque<>();
        open.add(from);
        dist.put(from.key(), 0);
        while (!open.isEmpty()) {
            Step here = open.poll();
            int n = dist.get(here.key());
            // n is the step count from from. Elements at the budget are not expanded, so a route
            // has at most budget steps and budget+1 elements.
            if (n >= budget) continue; // budget used up on this branch
            for (Step next : neighbours(world, here)) {
                long k = next.key();
                // Breadth-first order means the first visit is along a fewest-step path.
                if (dist.containsKey(k)) continue;
                dist.put(k, n + 1);
                cameFrom.put(k, here);
                // The goal is tested when it is enqueued, which ends the search one level early.
                if (next.equals(to)) return rebuild(cameFrom, from, to);
                open.add(next);
            }
        }
        return List.of();
    }

    /** An element may stand there: its cell is free and its support is solid. */
    public static boolean isPlaceable(SurfaceView world, Step step) {
        return world.isFree(step.pos()) && world.isSolid(step.support());
    }

    /** The elements that connect to {@code host}, one per side across its face. */
    public static List<Step> neighbours(SurfaceView world, Step host) {
        List<Step> out = new ArrayList<>(6);
        Direction mount = host.face();
        for (Direction turn : Direction.values()) {
            // Only the four directions across the face are tried.
            if (turn.getAxis() == mount.getAxis()) continue;
            BlockPos side = host.pos().relative(turn);
            BlockPos corner = side.relative(mount);
            // For a DOWN element at (0,5,0) turning EAST, side is (1,5,0) and corner is (1,4,0).
            // The move goes straight when side is free and corner is solid.
            if (world.isFree(side) && world.isSolid(corner)) {
                out.add(new Step(side, mount)); // straight on: the same face, one cell over
            } else if (world.isSolid(side)) {
                out.add(new Step(host.pos(), turn)); // inner corner: turn onto the solid side in this cell
            } else if (world.isFree(side) && world.isFree(corner)) {
                // The new element sits in the corner cell on the face toward the old support. In
                // the example that is (1,4,0) facing WEST, with support (0,4,0).
                out.add(new Step(corner, turn.getOpposite())); // outer corner: the diagonal cell
            }
        }
        return out;
    }

    private static List<Step> rebuild(Map<Long, Step> cameFrom, Step from, Step to) {
        List<Step> route = new ArrayList<>();
        // from has no back-link, so the walk stops at it, and from is added once after the loop.
        for (Step step = to; step != null && !step.equals(from); step = cameFrom.get(step.key()))
            route.add(step);
        route.add(from);
        Collections.reverse(route); // read in the direction of travel
        return route;
    }
}
