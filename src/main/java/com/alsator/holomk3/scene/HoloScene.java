/*
 * Holds a plain, mutable snapshot of one hologram frame: the volume size, display strings, sweep
 * and boot progress, grid density and the lanes with their placement and polyline. SceneBuilder
 * fills a fresh instance on each build, and consumers read the public fields directly. Lanes are
 * kept with the focused one at index 0, which is also the lane that focus points to. laneById
 * finds a lane by a linear search on its id.
 */
package com.alsator.holomk3.scene;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The pure-math description of what the hologram shows at one instant.
 * Built by {@link SceneBuilder} from the live channel data; contains no
 * rendering code.
 *
 * <p>All geometry is in hologram-local units (the volume's own coordinate
 * space).
 */
@OnlyIn(Dist.CLIENT)
public final class HoloScene {

    // ---- volume -----------------------------------------------------------
    /** Volume width (x), height (y), depth (z) in local units. */
    public float w = 3.2f, h = 2.2f, d = 2.0f;

    /** The lanes shown, focused lane first. */
    public final List<Lane> lanes = new ArrayList<>();

    /** Title and subtitle text. */
    public String title = "";
    public String subtitle = "";

    /** Sweep position [0,1) across x, or -1 when there is no sweep. */
    public float sweep = -1f;
    /** Boot progress in [0,1]. */
    public float boot = 1f;
    /** True when there is nothing to show (no live channel). */
    public boolean empty = true;
    /**
     * True when every shown lane's source channel has stopped receiving
     * samples. Recomputed on every {@link SceneBuilder#build} call.
     */
    public boolean stale;

    /** Subdivision grid density (4x6 default). */
    public int gridRows = 4;
    /**
     * SceneBuilder.build never sets the grid density, so a built scene keeps 4 rows and 6 columns.
     */
    public int gridCols = 6;
    /** Axis value labels ("lo" bottom, "hi" top) and the time-span and
     *  depth labels; empty = suppressed. */
    public String axisValueLo = "";
    /**
     * Filled only from the focused lane's lo and hi; the other lanes keep their own ranges without
     * labels.
     */
    public String axisValueHi = "";
    public String axisTimeSpan = "";
    public String axisDepth = "";
    /** The focused lane, or null when the scene is empty. */
    public Lane focus;

    // ---- lanes ------------------------------------------------------------

    /** One channel's lane. */
    public static final class Lane {
        /**
         * The id is never null, because the constructor turns a null id into the empty string, so
         * laneById's equals call is always safe to make on it.
         */
        public final String id;
        public String label = "";
        public String unit = "";
        /** Pre-formatted latest value. */
        public String valueText = "";
        /** Packed series color. */
        public int color;
        /** Lane depth along z. */
        public float z;
        /** Lane local origin in hologram coordinates. */
        public float originX;
        public float originZ;
        /** Presentation yaw around vertical axis (degrees). */
        public float yawDeg;
        /** Local plane size. */
        public float planeW;
        public float planeH;
        /**
         * Polyline in lane plane space: x,y pairs, x in [-planeW/2, planeW/2]
         * and y measured up from the plane's bottom. Length = 2*{@link #count}.
         */
        public float[] xy = new float[0];
        /**
         * This is a point count, not a float count: xy holds exactly 2*count floats, and a flat
         * lane keeps count 0 with the empty array.
         */
        public int count;
        /** Plotted range this lane spans, for axis labels. */
        public float lo, hi;
        /** Value extents and average from the store. */
        public float min, max, mean;
        /** Latest sample value. */
        public float latest;
        /** Latest sample's lane-local y coordinate. */
        public float latestY;
        /** True when this is the focused lane. */
        public boolean focused;
        /** True when this channel has stopped receiving samples. */
        public boolean stale;
        /** True when there is no trace at all (flat value line only). */
        public boolean flat;

        public Lane(String id) {
            this.id = id == null ? "" : id;
        }

        /** The latest-sample point in plane space, or null if none. */
        public float[] head() {
            // A flat lane with count 0 has no head, so callers must handle null. Otherwise the
            // last x,y pair is copied into a new two-element array; for example, count 3 reads
            // xy[4] and xy[5].
            if (count <= 0) return null;
            return new float[]{xy[(count - 1) * 2], xy[(count - 1) * 2 + 1]};
        }
    }

    /** Lane for a channel id, or null. */
    public Lane laneById(String id) {
        // The first match wins, so a duplicate id hides the later lanes. A null argument matches
        // nothing and returns null.
        for (Lane l : lanes) {
            if (l.id.equals(id)) return l;
        }
        return null;
    }
}
