/*
 * Records a craft's blocks inside a fixed bounding box. Each block's box-relative position is
 * packed into one int, and airtight blocks are flagged in a BitSet by insertion order. add also
 * keeps the lowest block in each square cell of a coarse column grid; keel() exports these as
 * bottom points, and the static keel maps them through a world transform to measure ground
 * clearance. centres and envelope give block centres relative to a centre of mass as lazy views
 * over the packed data.
 */
package com.alsator.vccmk4.air.core;

import com.alsator.aerial.V3;

import java.util.AbstractCollection;
import java.util.BitSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class HullShape {

    public static final int KEEL_MAX = 256;

    /**
     * The span limits match the packed field widths: 11 bits for x and z, 10 for y.
     */
    static final int MAX_SPAN_XZ = 2048;
    static final int MAX_SPAN_Y = 1024;

    /**
     * Grows by doubling; only the first count entries are meaningful.
     */
    private int[] packed = new int[4096];
    private int count;
    private final BitSet airtight = new BitSet();
    private int airtightCount;
    /**
     * Holds min x, y, z and then max x, y, z, all inclusive.
     */
    private final int[] box;
    private final int keelCell;
    private final int keelCols;
    /**
     * Parallel arrays for the keel grid hold the coordinates of each cell's lowest block. keelY is
     * Integer.MAX_VALUE for empty cells.
     */
    private final int[] keelX, keelY, keelZ;

    public HullShape(int[] footprint) {
        if (!fits(footprint))
            throw new IllegalArgumentException("box " + java.util.Arrays.toString(footprint));
        box = footprint.clone();
        int w = footprint[3] - footprint[0] + 1, d = footprint[5] - footprint[2] + 1;
        keelCell = keelCell(w, d);
        keelCols = (w + keelCell - 1) / keelCell;
        int keelRows = (d + keelCell - 1) / keelCell;
        keelX = new int[keelCols * keelRows];
        keelY = new int[keelCols * keelRows];
        keelZ = new int[keelCols * keelRows];
        java.util.Arrays.fill(keelY, Integer.MAX_VALUE);
    }

    public static boolean fits(int[] box) {
        if (box == null || box.length < 6) return false;
        // Spans are computed in long so extreme corner values cannot overflow into a passing
        // check.
        long spanX = (long) box[3] - box[0] + 1;
        long spanY = (long) box[4] - box[1] + 1;
        long spanZ = (long) box[5] - box[2] + 1;
        return spanX > 0 && spanY > 0 && spanZ > 0
                && spanX <= MAX_SPAN_XZ && spanY <= MAX_SPAN_Y && spanZ <= MAX_SPAN_XZ;
    }

    // Smallest square cell size that keeps the keel grid within KEEL_MAX cells.
    static int keelCell(int w, int d) {
        // Starts from a square-root estimate and grows until the grid fits. For example 100 by 60
        // gives ceil(sqrt(23.4)) = 5, a 20 by 12 grid of 240 cells.
        int userCell = Math.max(1, (int) Math.ceil(Math.sqrt((double) w * d / KEEL_MAX)));
        while (((w + userCell - 1) / userCell) * ((d + userCell - 1) / userCell) > KEEL_MAX) userCell++;
        return userCell;
    }

    public void add(int x, int y, int z, boolean airtight) {
        // Coordinates are expected inside the box, so each relative field fits its bit width.
        int rx = x - box[0], ry = y - box[1], rz = z - box[2];
        if (count == packed.length)
            packed = java.util.Arrays.copyOf(packed, 2 * packed.length);
        if (airtight) {
            // The bit index is the block's insertion index, matching its slot in packed.
            this.airtight.set(count);
            airtightCount++;
        }
        // x in bits 21 and up, y in bits 11-20, z in bits 0-10, relative to the box corner
        packed[count++] = (rx << 21) | (ry << 11) | rz;
        // The column cell comes from relative x and z. Only a strictly lower y replaces the stored
        // block, so on ties the first one added stays.
        int c = (rz / keelCell) * keelCols + (rx / keelCell);
        if (y < keelY[c]) {
            keelY[c] = y;
            keelX[c] = x;
            keelZ[c] = z;
        }
    }

    public int blocks() { return count; }

    public int airtightBlocks() { return airtightCount; }

    public Collection<V3> centres(double comX, double comY, double comZ) {
        return view(comX, comY, comZ, false);
    }

    @FunctionalInterface
    public interface ToWorld {
        void apply(double x, double y, double z, double[] out);
    }

    public Collection<V3> envelope(double comX, double comY, double comZ) {
        return view(comX, comY, comZ, true);
    }

    private Collection<V3> view(double comX, double comY, double comZ, boolean airtightOnly) {
        // The count, array and size are read now, so blocks added after the view is made are not
        // seen through it.
        int total = airtightOnly ? airtightCount : count;
        int[] packed = this.packed;
        int n = count;
        BitSet air = airtight;
        int minX = box[0], minY = box[1], minZ = box[2];
        return new AbstractCollection<V3>() {
            @Override public int size() { return total; }
            @Override public Iterator<V3> iterator() {
                return new Iterator<>() {
                    // Airtight views walk the set bits, starting at the first.
                    private int at = airtightOnly ? air.nextSetBit(0) : 0;
                    @Override public boolean hasNext() { return at >= 0 && at < n; }
                    @Override public V3 next() {
                        if (!hasNext()) throw new NoSuchElementException();
                        int p = packed[at];
                        at = airtightOnly ? air.nextSetBit(at + 1) : at + 1;
                        // x is unpacked by an unsigned shift and y and z by masks. Adding 0.5
                        // gives the block centre, which is then shifted by the centre of mass.
                        return new V3(minX + (p >>> 21) + 0.5 - comX, minY + ((p >>> 11) & 0x3ff) + 0.5 - comY,
                                minZ + (p & 0x7ff) + 0.5 - comZ);
                    }
                };
            }
        };
    }

    /**
     * Gives one point per non-empty cell, with x and z at the block centre and y at the bottom
     * face of the lowest block.
     */
    public double[][] keel() {
        int live = 0;
        for (int y : keelY) if (y != Integer.MAX_VALUE) live++;
        double[][] keel = new double[live][];
        int at = 0;
        for (int i = 0; i < keelY.length; i++) {
            if (keelY[i] == Integer.MAX_VALUE) continue;
            keel[at++] = new double[] {keelX[i] + 0.5, keelY[i], keelZ[i] + 0.5};
        }
        return keel;
    }

    public record Keel(double clearance, double pointY, double lowestY) {
        public static final Keel NONE = new Keel(Double.NaN, Double.NaN, Double.NaN);
    }

    @FunctionalInterface
    public interface Ground {
        double at(double x, double z);
    }

    /**
     * Tracks the lowest world y and the smallest height above the ground under each point. Points
     * with non-finite y are skipped entirely, while points over non-finite ground still count
     * toward lowestY. If no ground is found, clearance and pointY are NaN while lowestY may still
     * be finite.
     */
    public static Keel keel(double[][] keel, ToWorld world, Ground ground) {
        if (keel == null || keel.length == 0) return Keel.NONE;
        // world.apply writes into this one reused buffer, so its values are read before the next
        // call.
        double[] world3 = new double[3];
        double least = Double.POSITIVE_INFINITY, lowestY = Double.POSITIVE_INFINITY, y = Double.NaN;
        for (double[] p : keel) {
            world.apply(p[0], p[1], p[2], world3);
            if (!Double.isFinite(world3[1])) continue;
            lowestY = Math.min(lowestY, world3[1]);
            double surface = ground.at(world3[0], world3[2]);
            if (!Double.isFinite(surface)) continue;
            double gap = world3[1] - surface;
            if (gap < least) {
                least = gap;
                y = world3[1];
            }
        }
        return new Keel(Double.isFinite(least) ? least : Double.NaN,
                Double.isFinite(least) ? y : Double.NaN,
                Double.isFinite(lowestY) ? lowestY : Double.NaN);
    }
}
