/*
 * Mutable holder for one panel's paint input, filled field by field and then read by the painter.
 * LayoutResolver.bind reads layout and channels and rebuilds slots. So layout and channels must be
 * set before binding, and slots are only valid after it. The remaining fields group settings and
 * readings per face kind: pages, efficiency, aerial and ground. There is also a shared animation
 * clock.
 */
package com.alsator.statsmk3.paint;

import com.alsator.aerial.AerialFrame;
import com.alsator.efficiency.EfficiencyScore;
import com.alsator.efficiency.EfficiencyTrace;
import com.alsator.ground.GroundFrame;
import com.alsator.statsmk3.Mk3Settings;
import com.alsator.statsmk3.layout.Mk3Layout;
import com.alsator.statsmk3.layout.Tile;
import com.alsator.statsmk3.page.RsReadings;
import com.alsator.statsmk3.page.StorageReadings;
import com.alsator.statsmk3.page.SurveyArt;
import com.alsator.statsmk3.page.TopoArt;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Everything the paint pass needs about one panel: the channels, the layout and the slots binding
 * them, its style, the face settings and readings, and the animated bits ({@link #lamps},
 * {@link #time}, {@link #helperFiring}).
 */
@OnlyIn(Dist.CLIENT)
public final class PanelModel {
    /** The panel's title, else empty. */
    public String title = "";
    /** The panel status line; blank when unset. */
    public String status = "";
    /** The panel status colour. */
    public int statusColor;
    /** The time-range label; blank if none. */
    public String timeRange = "";

    /**
     * When this is null or empty, binding leaves slots empty.
     */
    public Mk3Layout layout;
    /** The configured instrument id. */
    public String instrumentId = "area";
    /** The auto instrument per tile shape (tiny/wide/square). */
    public String autoTiny = "numeric";
    public String autoWide = "spark";
    public String autoSquare = "arc";

    /** Every measurement series. */
    public final List<ChannelView> channels = new ArrayList<>();

    /** The tile slots, in tile order; each pairs a tile with its resolved channel. */
    public final List<Slot> slots = new ArrayList<>();

    public PanelStyle style = new PanelStyle();

    // ---- non-chart pages + interactive faces ----

    public Mk3Settings.FaceMode faceMode = Mk3Settings.FaceMode.INSTRUMENTS;
    /** The station the board face anchors to. */
    public String boardStation = "";
    /** The line the diagram face draws. */
    public String diagramLine = "";
    /** The train in focus. */
    public String focusTrain = "";
    /** What the map centres on. */
    public Mk3Settings.MapFocus mapFocus = Mk3Settings.MapFocus.NETWORK;
    /** Map radius, in blocks. */
    public int mapRadius = 256;
    /** Bit flags for which surfaces the face draws; all seven set by default. */
    public int faceFlags = 0b1111111;
    /** The panel's world position; NaN when the face carries none. */
    public double faceX = Double.NaN, faceZ = Double.NaN;

    /** Whether {@link #faceFlags} has any bit of {@code flag} set. */
    public boolean faceFlag(int flag) { return (faceFlags & flag) != 0; }

    /** Whether the face carries a usable world position. */
    public boolean hasPosition() { return !Double.isNaN(faceX) && !Double.isNaN(faceZ); }

    /** The storage readings. */
    public final List<StorageReadings.Store> storage = new ArrayList<>();
    public String storageKind = "";

    /** The topology readings. */
    public final List<TopoArt.Reading> topology = new ArrayList<>();
    /** The refined storage readings. */
    public final List<RsReadings.Board> refinedStorage = new ArrayList<>();
    /** The watched item; empty for none. */
    public String rsFocusItem = "";
    public int rsWindow = 1;

    // ---- efficiency dashboard ----

    public EfficiencyScore efficiency;
    public EfficiencyTrace efficiencyTrace;
    public float[] efficiencyTrend;

    // ---- aerial face ----

    public AerialFrame aero;
    public boolean aeroLinked;

    // ---- ground (drive) face ----

    public GroundFrame drive;
    public boolean driveLinked;
    public int driveLook;
    public SurveyArt.Model survey;

    // ---- animated bits ----
    public int[] lamps = new int[6];
    /** The shared animation clock. */
    public float time;
    public boolean helperFiring;

    /** The channel at index {@code i} (cycling), or null if there are none. */
    public ChannelView channelAt(int i) {
        // This short-circuit keeps the modulo below from dividing by zero.
        if (channels.isEmpty()) return null;
        // The index cycles, so i = 7 with 3 channels returns the channel at index 1.
        return channels.get(i % channels.size());
    }

    /** The channel carrying {@code id}, or null if there is none. */
    public ChannelView channelById(String id) {
        // A null or empty id returns null before the loop, so an empty id never matches a channel
        // whose id is empty.
        if (id == null || id.isEmpty()) return null;
        for (ChannelView c : channels) if (c.id.equals(id)) return c;
        return null;
    }

    /** True when there is at least one channel. */
    public boolean hasData() { return !channels.isEmpty(); }

    /** One tile paired with its channel. */
    public static final class Slot {
        /**
         * Immutable once built, so bind is the only place a tile's channel assignment changes.
         */
        public final Tile tile;
        public final ChannelView channel; // null when there is no channel for the tile
        public final boolean lostSignal; // bound to a channel id that is not in the channel list

        public Slot(Tile tile, ChannelView channel, boolean lostSignal) {
            this.tile = tile;
            this.channel = channel;
            this.lostSignal = lostSignal;
        }
    }
}
