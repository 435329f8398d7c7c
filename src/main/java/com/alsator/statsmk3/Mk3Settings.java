/*
 * Holds every setting of the Mk3 panel and writes them to, and reads them back from, one "Mk3"
 * compound inside a caller's NBT tag. save writes each field, then lets the survey settings, the
 * two per-page Y-range maps and the layout add their own entries to the same compound. load is the
 * reverse: it clamps, truncates or wraps each value it reads, and a key that is missing leaves the
 * current value alone. The exceptions are the six lamp slots, which reset to "", and the Y-range
 * maps, which are cleared first. ensureLayout and adopt keep the stored layout in step with a
 * chosen template and the panel's grid size.
 */
package com.alsator.statsmk3;

import com.alsator.data.WindowedTrend;
import com.alsator.statsmk3.layout.GridSpec;
import com.alsator.statsmk3.layout.LayoutPresets;
import com.alsator.statsmk3.layout.Mk3Layout;
import com.alsator.statsmk3.layout.Tile;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * The Mk3 panel's settings, persisted under the {@code "Mk3"} NBT compound.
 */
public final class Mk3Settings {
    private static final String TAG = "Mk3";

    // ── Identity ────────────────────────────────────────────────────────────
    /** The last-applied layout template. */
    public String template = "SPLIT";
    /** Instrument part id. */
    public String instrument = "area";
    /** Part ids used when auto-filling tiny / wide / square regions. */
    public String autoTiny = "numeric";
    public String autoWide = "spark";
    public String autoSquare = "arc";
    /**
     * Final, so it is always filled in place by adopt and load and is never swapped for another
     * instance.
     */
    public final Mk3Layout layout = new Mk3Layout();

    // ── Cosmetic tokens ─────────────────────────────────────────────────────
    public int ground = 0xFF05070A;
    public int accent = 0xFFFF5C90;
    public boolean grid = true;
    public boolean glass = true;
    /** Instrument glow strength 0..1. */
    public float glow = 0.62f;
    /** Instrument detail density 0.6..1.5. */
    public float density = 1.0f;
    /** Master face scale; clamped to 0.25..1.5 on load. */
    public float faceScale = 0.50f;

    /** Discrete face-scale steps. */
    public static final float[] FACE_SCALES = {0.30f, 0.50f, 0.70f, 1.00f};
    /** Labels for {@link #FACE_SCALES}, in the same order. */
    public static final String[] FACE_SCALE_LABELS = {"30%", "50%", "70%", "100%"};
    /** Default face scale. */
    public static final float DEFAULT_FACE_SCALE = 0.50f;
    /** Lower bound applied to a loaded face scale. */
    public static final float MIN_FACE_SCALE = 0.25f;
    /** Upper bound applied to a loaded face scale. */
    public static final float MAX_FACE_SCALE = 1.5f;

    /** Index of the {@link #FACE_SCALES} step nearest to {@code v}. */
    public static int faceScaleIndex(float v) {
        // The loop below replaces this start value on the first step unless every distance is NaN,
        // so a NaN input returns 1, the 0.50 step. Because the test is a strict less-than, a tie
        // keeps the earlier step. For example, 0.9 gives distances 0.6, 0.4, 0.2 and 0.1, so the
        // result is index 3.
        int best = 1;
        float d = Float.MAX_VALUE;
        for (int i = 0; i < FACE_SCALES.length; i++) {
            float dd = Math.abs(FACE_SCALES[i] - v);
            if (dd < d) { d = dd; best = i; }
        }
        return best;
    }

    // ── Per-channel lamps ───────────────────────────────────────────────────
    public String[] lampChannels = new String[6];

    // ── Page ────────────────────────────────────────────────────────────────
    /** Page shown on the panel face. */
    public enum FaceMode {
        INSTRUMENTS,
        TRAIN_BOARD,
        TRAIN_MAP,
        TRAIN_DIAGRAM,
        TRAIN_ROUTE,
        TRAIN_FOCUS,
        TRAIN_STATUS,
        STORAGE,
        TOPOLOGY,
        REFINED_STORAGE,
        EFFICIENCY,
        AERO_DECK,
        AERO_MAP,
        AERO_BUDGET,
        DRIVE_DASH,
        DRIVE_GARAGE,
        DRIVE_PIT,
        DRIVE_TRAIN,
        AERO_TELEGRAPH,
        AERO_VOYAGE,
        AERO_SCOPE,
        SURVEY_SCAN,
        SURVEY_FINDS,
        SURVEY_DEPTH,
        SURVEY_ECHO;
        /** Unknown or null names fall back to INSTRUMENTS instead of throwing. */
        public static FaceMode parse(String s) {
            // The match is exact and case-sensitive against name(), which is the form save writes.
            // A renamed or lower-case value therefore loads as INSTRUMENTS.
            if (s != null) { for (FaceMode m : values()) if (m.name().equals(s)) return m; }
            return INSTRUMENTS;
        }
        /**
         * Group tests for the face pages. Each listed constant belongs to at most one group, and
         * the pages in no group (INSTRUMENTS, STORAGE, TOPOLOGY, REFINED_STORAGE, EFFICIENCY)
         * return false from all four.
         */
        public boolean isTrain() {
            return this == TRAIN_BOARD || this == TRAIN_MAP || this == TRAIN_DIAGRAM
                || this == TRAIN_ROUTE || this == TRAIN_FOCUS
                || this == TRAIN_STATUS;
        }
        public boolean isAero() {
            return this == AERO_DECK || this == AERO_MAP || this == AERO_BUDGET
                || this == AERO_TELEGRAPH || this == AERO_VOYAGE || this == AERO_SCOPE;
        }
        public boolean isDrive() {
            return this == DRIVE_DASH || this == DRIVE_GARAGE || this == DRIVE_PIT
                || this == DRIVE_TRAIN;
        }
        public boolean isSurvey() {
            return this == SURVEY_SCAN || this == SURVEY_FINDS
                || this == SURVEY_DEPTH || this == SURVEY_ECHO;
        }
    }

    /** Map subject mode; unknown or null names fall back to NETWORK. */
    public enum MapFocus { NETWORK, LINE, TRAIN, STATION, NEAR;
        public static MapFocus parse(String s) {
            if (s != null) { for (MapFocus f : values())
                if (f.name().equals(s)) return f; }
            return NETWORK;
        }
    }

    public FaceMode faceMode = FaceMode.INSTRUMENTS;
    /** Drive look index, clamped to 0..1 on load. */
    public int driveLook = 0;
    /** Survey camera state, saved as its own sub-compound. */
    public final SurveySettings survey = new SurveySettings();
    /** Station name fragment for the board page. */
    public String boardStation = "";
    /** Line fragment for the diagram page. */
    public String diagramLine = "";
    /** Train name fragment for the focus page. */
    public String focusTrain = "";
    public MapFocus mapFocus = MapFocus.NETWORK;
    /** {@link MapFocus#NEAR} radius in blocks; clamped to 32..4096 on load. */
    public int mapRadius = 256;
    public static final int MIN_MAP_RADIUS = 32;
    public static final int MAX_MAP_RADIUS = 4096;
    /** Per-element visibility bits; bit set = element drawn. */
    public static final int FACE_SPEED = 1;
    public static final int FACE_CALLING = 1 << 1;
    public static final int FACE_CAUSE = 1 << 2;
    public static final int FACE_CARGO = 1 << 3;
    public static final int FACE_LABELS = 1 << 4;
    public static final int FACE_TRACK = 1 << 5;
    public static final int FACE_PLANNED = 1 << 6;
    /**
     * Equal to 127, bits 0 through 6. load masks a stored value with this, so 0xFF comes back as
     * 0x7F.
     */
    public static final int FACE_ALL =
        FACE_SPEED | FACE_CALLING | FACE_CAUSE | FACE_CARGO | FACE_LABELS | FACE_TRACK | FACE_PLANNED;
    public int faceFlags = FACE_ALL;

    public boolean faceFlag(int f) { return (faceFlags & f) != 0; }
    /**
     * XOR flips the given bits, so two calls with the same mask restore the original state. A mask
     * that covers several bits flips each of them.
     */
    public void toggleFaceFlag(int f) { faceFlags ^= f; }

    /** Storage page kind filter; {@code ""} = none. */
    public String storageKind = "";

    /** Pinned item for the Refined Storage page; empty = no pinned focus. */
    public String rsFocusItem = "";

    /** Index into {@link WindowedTrend.Window}; wrapped into range on load. */
    public int rsWindow = 1;

    /** Trend window in seconds; 0 = all retained. */
    public int timeRangeSeconds = 0;
    /**
     * Parallel to TIME_RANGE_LABELS, index for index. The trailing 0 is the "All" entry.
     */
    public static final int[] TIME_RANGES = {60, 300, 900, 0};
    public static final String[] TIME_RANGE_LABELS = {"1m", "5m", "15m", "All"};
    /** Manual graph ranges, keyed per page id. */
    private final LinkedHashMap<String, YAxisRange> liveYRanges = new LinkedHashMap<>();
    private final LinkedHashMap<String, YAxisRange> alertYRanges = new LinkedHashMap<>();
    private static final int MAX_PAGE_Y_RANGES = 128;
    private static final int MAX_CHANNEL_ID_LENGTH = 256;

    /** Index of {@code seconds} in {@link #TIME_RANGES}; unknown values map to the last ("All"). */
    public static int timeRangeIndex(int seconds) {
        // Only exact matches count. load accepts any value from 0 to 86400, so a stored 120 is
        // kept as 120 but reports index 3, the "All" label.
        for (int i = 0; i < TIME_RANGES.length; i++) if (TIME_RANGES[i] == seconds) return i;
        return TIME_RANGES.length - 1;
    }

    public Mk3Settings() {
        Arrays.fill(lampChannels, "");
    }

    public YAxisRange liveYRange(String id) { return pageRange(liveYRanges, id); }
    public YAxisRange alertYRange(String id) { return pageRange(alertYRanges, id); }

    public void setLiveYRange(String id, YAxisRange range) { setPageRange(liveYRanges, id, range); }
    public void setAlertYRange(String id, YAxisRange range) { setPageRange(alertYRanges, id, range); }

    /**
     * Read-only views, not copies, so they reflect later set calls. Callers must go through
     * setLiveYRange/setAlertYRange, which enforce the id and size limits.
     */
    public Map<String, YAxisRange> liveYRanges() { return Collections.unmodifiableMap(liveYRanges); }
    public Map<String, YAxisRange> alertYRanges() { return Collections.unmodifiableMap(alertYRanges); }

    private static YAxisRange pageRange(Map<String, YAxisRange> source, String id) {
        // A null or empty id, or one with no entry, reads as the automatic range. Absence of an
        // entry is therefore the only way "auto" is represented.
        return id == null || id.isEmpty() ? YAxisRange.auto() : source.getOrDefault(id, YAxisRange.auto());
    }

    /** Stores a fixed range (evicting the oldest entry when full); a non-fixed range removes the entry. */
    private static void setPageRange(LinkedHashMap<String, YAxisRange> source, String id, YAxisRange range) {
        // Ids that are invalid are silently ignored, using the same length limit that
        // loadPageRanges applies.
        if (id == null || id.isEmpty() || id.length() > MAX_CHANNEL_ID_LENGTH) return;
        YAxisRange value = range == null ? YAxisRange.auto() : range;
        if (!value.isFixed()) {
            source.remove(id);
            return;
        }
        // Eviction happens only when a new id is added to a full map. Replacing an existing id
        // keeps both the size and its place in the order, because put on an existing key does not
        // move it.
        if (!source.containsKey(id) && source.size() >= MAX_PAGE_Y_RANGES) {
            source.remove(source.keySet().iterator().next());
        }
        source.put(id, value);
    }

    public void save(CompoundTag root) {
        CompoundTag c = new CompoundTag();
        c.putString("Template", template);
        c.putString("Instrument", instrument);
        c.putString("AutoTiny", autoTiny);
        c.putString("AutoWide", autoWide);
        c.putString("AutoSquare", autoSquare);
        c.putInt("Ground", ground);
        c.putInt("Accent", accent);
        c.putBoolean("Grid", grid);
        c.putBoolean("Glass", glass);
        c.putFloat("Glow", glow);
        c.putFloat("Density", density);
        c.putFloat("FaceScale", faceScale);
        // A null slot is written as "", so the lamp keys are always present after a save.
        for (int i = 0; i < lampChannels.length; i++) c.putString("Lamp" + i, lampChannels[i] == null ? "" : lampChannels[i]);
        c.putInt("TimeRange", timeRangeSeconds);
        c.putString("FaceMode", faceMode.name());
        c.putInt("DriveLook", driveLook);
        c.putString("BoardStation", boardStation);
        c.putString("DiagramLine", diagramLine);
        c.putString("FocusTrain", focusTrain);
        c.putString("MapFocus", mapFocus.name());
        c.putInt("MapRadius", mapRadius);
        c.putInt("FaceFlags", faceFlags);
        c.putString("StorageKind", storageKind);
        c.putString("RsFocusItem", rsFocusItem);
        c.putInt("RsWindow", rsWindow);
        // The survey, the page ranges and the layout write into this same compound c rather than
        // into root. load must read them back from c in the same way.
        survey.save(c);
        savePageRanges(c, "LiveY", liveYRanges);
        savePageRanges(c, "AlertY", alertYRanges);
        layout.save(c);
        root.put(TAG, c);
    }

    public void load(CompoundTag root) {
        // With no "Mk3" compound every field keeps its current value, including the lamps and the
        // Y-range maps.
        if (!root.contains(TAG)) return;
        CompoundTag c = root.getCompound(TAG);
        if (c.contains("Template")) template = c.getString("Template");
        if (c.contains("Instrument")) instrument = c.getString("Instrument");
        if (c.contains("AutoTiny")) autoTiny = c.getString("AutoTiny");
        if (c.contains("AutoWide")) autoWide = c.getString("AutoWide");
        if (c.contains("AutoSquare")) autoSquare = c.getString("AutoSquare");
        // opaque forces the alpha byte to 0xFF, so a stored 0x00123456 loads as 0xFF123456.
        if (c.contains("Ground")) ground = opaque(c.getInt("Ground"));
        if (c.contains("Accent")) accent = opaque(c.getInt("Accent"));
        if (c.contains("Grid")) grid = c.getBoolean("Grid");
        if (c.contains("Glass")) glass = c.getBoolean("Glass");
        // clamp01 maps NaN to 0 and clamps everything else to 0..1, so 1.7 becomes 1.
        if (c.contains("Glow")) glow = clamp01(c.getFloat("Glow"));
        if (c.contains("Density")) {
            float d = c.getFloat("Density");
            // Only NaN falls back to 1. An infinite value is clamped to 0.6 or 1.5 like any other
            // out-of-range value.
            density = Float.isNaN(d) ? 1f : Math.max(0.6f, Math.min(1.5f, d));
        }
        if (c.contains("FaceScale")) {
            // NaN falls back to the default; anything else is clamped to the bounds.
            float s = c.getFloat("FaceScale");
            faceScale = Float.isNaN(s) ? DEFAULT_FACE_SCALE
                : Math.max(MIN_FACE_SCALE, Math.min(MAX_FACE_SCALE, s));
        }
        for (int i = 0; i < lampChannels.length; i++)
            lampChannels[i] = c.contains("Lamp" + i) ? c.getString("Lamp" + i) : "";
        if (c.contains("TimeRange"))
            timeRangeSeconds = Math.max(0, Math.min(86_400, c.getInt("TimeRange")));
        if (c.contains("FaceMode"))
            faceMode = FaceMode.parse(c.getString("FaceMode"));
        if (c.contains("DriveLook"))
            // Clamp to the two known looks.
            driveLook = Math.max(0, Math.min(1, c.getInt("DriveLook")));
        if (c.contains("BoardStation")) {
            // Clamp defensively so a corrupt save can't carry a huge string.
            String s = c.getString("BoardStation");
            boardStation = s.length() > 256 ? s.substring(0, 256) : s;
        }
        if (c.contains("DiagramLine")) {
            String s = c.getString("DiagramLine");
            diagramLine = s.length() > 96 ? s.substring(0, 96) : s;
        }
        if (c.contains("FocusTrain")) {
            String s = c.getString("FocusTrain");
            focusTrain = s.length() > 96 ? s.substring(0, 96) : s;
        }
        if (c.contains("MapFocus")) mapFocus = MapFocus.parse(c.getString("MapFocus"));
        if (c.contains("MapRadius"))
            mapRadius = Math.max(MIN_MAP_RADIUS, Math.min(MAX_MAP_RADIUS, c.getInt("MapRadius")));
        if (c.contains("FaceFlags"))
            // Keep only the known bits.
            faceFlags = c.getInt("FaceFlags") & FACE_ALL;
        if (c.contains("StorageKind")) {
            String s = c.getString("StorageKind");
            // A kind longer than 16 characters is cut to its first 16, unlike rsFocusItem below,
            // which is emptied.
            storageKind = s.length() > 16 ? s.substring(0, 16) : s;
        }
        if (c.contains("RsFocusItem")) {
            // An over-long value clears to no focus rather than being kept.
            String s = c.getString("RsFocusItem");
            rsFocusItem = s.length() > 128 ? "" : s;
        }
        if (c.contains("RsWindow"))
            // Wrap into the window count so an out-of-range index can't overflow.
            rsWindow = Math.floorMod(c.getInt("RsWindow"), WindowedTrend.Window.values().length);
        // The nested loads run after the flat fields and read from the same compound c that save
        // wrote them into.
        survey.load(c);
        loadPageRanges(c, "LiveY", liveYRanges);
        loadPageRanges(c, "AlertY", alertYRanges);
        layout.load(c);
    }

    private static void savePageRanges(CompoundTag parent, String key, Map<String, YAxisRange> ranges) {
        ListTag list = new ListTag();
        for (Map.Entry<String, YAxisRange> entry : ranges.entrySet()) {
            // Only fixed ranges are written. This matches setPageRange, which never stores a
            // non-fixed one anyway.
            if (!entry.getValue().isFixed()) continue;
            CompoundTag tag = new CompoundTag();
            tag.putString("Id", entry.getKey());
            tag.putFloat("Min", entry.getValue().min());
            tag.putFloat("Max", entry.getValue().max());
            list.add(tag);
        }
        // An empty map writes no list at all. On load, a missing key still clears the target map,
        // so the round trip is consistent.
        if (!list.isEmpty()) parent.put(key, list);
    }

    private static void loadPageRanges(CompoundTag parent, String key, LinkedHashMap<String, YAxisRange> target) {
        // Clearing first makes load replace the map rather than merge into it, even when the key
        // is absent.
        target.clear();
        if (!parent.contains(key)) return;
        ListTag list = parent.getList(key, Tag.TAG_COMPOUND);
        // Stops once MAX_PAGE_Y_RANGES entries are accepted, so a list that is too long keeps only
        // its first 128 valid entries.
        for (int i = 0; i < list.size() && target.size() < MAX_PAGE_Y_RANGES; i++) {
            CompoundTag tag = list.getCompound(i);
            String id = tag.getString("Id");
            if (id.isEmpty() || id.length() > MAX_CHANNEL_ID_LENGTH) continue;
            YAxisRange range = YAxisRange.fixed(tag.getFloat("Min"), tag.getFloat("Max"));
            // Entries whose stored Min and Max don't yield a fixed range from YAxisRange.fixed are
            // skipped, along with empty or over-long ids.
            if (range.isFixed()) target.put(id, range);
        }
    }

    // ── Layout management ───────────────────────────────────────────────────

    /** Builds the layout from the template when empty, otherwise fits it to the grid. */
    public boolean ensureLayout(int panels, int rows, int side) {
        // An empty layout is rebuilt from the named template, or from the size-based default when
        // template is null or "". The method then returns true. Otherwise it returns whatever
        // fitTo reports for the current grid.
        if (layout.isEmpty()) {
            Mk3Layout preset = template != null && !template.isEmpty()
                ? LayoutPresets.fromTemplate(template, panels, rows, side)
                : LayoutPresets.defaultFor(panels, rows, side);
            adopt(preset);
            return true;
        }
        return layout.fitTo(panels, rows);
    }

    /** Replace the stored layout's content with a generated one (deep copy). */
    public void adopt(Mk3Layout generated) {
        if (generated == null) return;
        // Clearing before fitTo resizes an empty grid, so no old tile can stay behind. Each
        // generated tile is copied so the stored layout holds its own instances.
        layout.clear();
        layout.fitTo(generated.cols(), generated.rows());
        for (Tile t : generated.tiles()) layout.tiles().add(t.copy());
        layout.presetId = generated.presetId;
        // Normalisation runs last, after both the tiles and presetId are in place.
        layout.normalise();
    }

    /**
     * Both methods forward to GridSpec, so grid sizing for the panel is defined in one place.
     */
    public static int colsFor(int panels) { return GridSpec.colsFor(panels); }

    public static int rowsFor(int frameRows) { return GridSpec.rowsFor(frameRows); }

    private static float clamp01(float v) { return Float.isNaN(v) ? 0f : v < 0 ? 0 : Math.min(v, 1f); }
    private static int opaque(int c) { return c | 0xFF000000; }
}
