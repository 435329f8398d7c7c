/*
 * Paints a display panel's four-tab Survey page and records the clickable regions it draws. A
 * caller first builds a Model with modelOf, which reads the block entity's seismic links and the
 * survey settings. It then calls paint with a Hits list. paint draws the frame (the strip, the tab
 * row and the face chip) and then hands the content rectangle to the scan, depth log, finds ledger
 * or history painter, chosen by tab index. Each painter registers its controls into Hits, and
 * Hits.at later resolves a cursor point to the topmost region. The model's hover and sent fields
 * feed back into the next paint's highlighting and captions, and two synchronized single-entry
 * static caches keep the heard scene and the close-up scene across frames.
 */
package com.alsator.statsmk3.page;

import com.alsator.block.StatsDisplayPanelBlock;
import com.alsator.blockentity.SeismicLinks;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.seismic.SeismicCatalog;
import com.alsator.seismic.SeismicRig;
import com.alsator.seismic.SeismicWave;
import com.alsator.seismic.archive.ArchiveBlow;
import com.alsator.seismic.archive.ScanCamera;
import com.alsator.seismic.archive.SurveyFinds;
import com.alsator.seismic.archive.SurveyScene;
import com.alsator.statsmk3.Mk3Settings;
import com.alsator.statsmk3.SurveySettings;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Tokens;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The Survey page on the panel face. It tells one story per tab: what the ground under the rigs is
 * holding, turnable and sliceable, is the <b>Scan</b>; how the ground stacks up is the <b>Depth</b> log;
 * where a find can be got at is the <b>Finds</b> ledger; and every blow the rigs struck is the
 * <b>History</b>. Every tab shares one strip above it and a chip that shows the tab on the panel face.
 */
@OnlyIn(Dist.CLIENT)
public final class SurveyArt {
    /**
     * Everything here is static; the class is never instantiated.
     */
    private SurveyArt() {}

    /**
     * The position in this array is the tab index. frame registers tab i as a TAB region with
     * index i, and paint and faceFor switch on the constants below, so the two must stay in step.
     */
    public static final String[] TABS = {"Scan", "Depth", "Finds", "History"};
    public static final int SCAN = 0;
    public static final int DEPTH = 1;
    public static final int FINDS = 2;
    public static final int HISTORY = 3;

    /** The strip above the tabs: the rigs, the headline find and the blow tallies. */
    public static final float STRIP_H = 40;
    /** The tab row. */
    public static final float TABS_H = 18;

    /** The widest the scan's legend column gets. */
    public static final float LEGEND_W = 172;
    /** One ledger row's height. */
    public static final float ROW_H = 13;

    /** A control chip's height. */
    static final float CHIP_H = 13;

    /** The scan's orbit before anyone has turned it. */
    public static final float DEFAULT_YAW = 32;
    /**
     * The 30-degree pitch falls between viewChips' section (at most 0.5) and plan (at least 89.5)
     * thresholds, so an untouched scan counts as 3D. Reset is offered once yaw or pitch drifts
     * more than 0.5 from these values.
     */
    public static final float DEFAULT_PITCH = 30;

    /** The scene the cached {@link #heard} scene was computed from, held by identity. */
    private static SurveyScene heardFrom;

    /** What a survey panel knows when it paints. */
    public static final class Model {
        /**
         * Starts as the EMPTY scene rather than null, so painters can always call isEmpty and walk
         * layers; paint swaps the content for the empty card whenever it is empty.
         */
        public SurveyScene scene = SurveyScene.EMPTY;
        /** The game tick the page is painted at. */
        public long now;
        /** Where directions are measured from: the panel's centre. */
        public double refX, refY, refZ;
        /** Whether the panel has any links. */
        public boolean linked;
        /** The target the scan is focused on, or "" for all of them. */
        public String focus = "";
        /** The targets hidden by their legend swatch. */
        public Set<String> hidden = Set.of();
        /** The scan's orbit and zoom. */
        public double yaw = DEFAULT_YAW, pitch = DEFAULT_PITCH, zoom = 1;
        /** Where the scan is centred in the world, or null for the default. */
        public double[] centre;
        /** The band of depth cut down to, both NaN for the whole read. */
        public double sliceLo = Double.NaN, sliceHi = Double.NaN;
        public int selected = -1;
        /** The find pinned to the face, as a block position key, or {@link Long#MIN_VALUE}. */
        public long pin = Long.MIN_VALUE;
        /** Each known rig's state, keyed by position. */
        public Map<Long, SeismicLinks.RigState> rigStates = Map.of();
        /** The tick before which blows are hidden on this panel, or {@link Long#MIN_VALUE}. */
        public long since = Long.MIN_VALUE;
        /** The thing under the cursor. */
        public Hit hover;
        /** The ledger's scroll and log's scroll, by row. */
        public int ledgerScroll, logScroll;
        /** The legend's row scroll. */
        public int legendScroll;
        /** The rig list's row scroll. */
        public int rigScroll;
        /**
         * frame compares this with faceFor(tab) to decide whether the chip reads "On the face"
         * (filled) or "Show on face".
         */
        public Mk3Settings.FaceMode faceMode = Mk3Settings.FaceMode.INSTRUMENTS;
        /** The find picked in the scan, shown in place of the legend. */
        public SurveyScene.Body ring;
        /** How many rigs are known here, and whether the panel is still waiting on their record. */
        public int known;
        /**
         * modelOf sets this only when at least one rig is known and the links have not yet
         * received their record; empty() tests it before any other case.
         */
        public boolean waiting;
        /** The rigs' numbers, keyed by position. */
        public Map<Long, Integer> rigNumbers = Map.of();
        /** The rig armed to be forgotten by a second click, or {@link Long#MIN_VALUE}. */
        public long armed = Long.MIN_VALUE;
        /** The find picked in the ledger, by block position key. */
        public long selectedKey = Long.MIN_VALUE;
        /** Set when the face shows this tab but is not framed like it. */
        public boolean offWall;
        /** Finds marked worked, by block position key, to the tick they were marked. */
        public Map<Long, Long> worked = Map.of();
        /** The panel's facing as a compass heading in degrees, NaN when unknown. */
        public double heading = Double.NaN;
        /** The filter chip row's scroll. */
        public int chipScroll;
        /** Whether the ledger shows only new finds. */
        public boolean newOnly;
        /** The regions the last paint handed out. */
        Hits hits;
        /** The control whose action was just sent, captioned "Sent" until it is answered. */
        public Kind sentKind;
        /**
         * chip replaces its caption with "Sent" only when both sentKind and sentKey match its own
         * kind and key; index and target are not compared.
         */
        public long sentKey;
    }

    /** Reads the panel into the model every page works from. */
    public static Model modelOf(StatsDisplayPanelBE be, Mk3Settings settings, long now) {
        // Uses the survey settings held inside the panel settings.
        return modelOf(be, settings, settings.survey, now);
    }

    /**
     * Reads the panel into the model every page works from. Every Survey-specific control (focus, hide-set,
     * orbit/zoom, slice band, pin) is read from {@code survey}.
     */
    public static Model modelOf(StatsDisplayPanelBE be, Mk3Settings settings, SurveySettings survey, long now) {
        // A fresh Model is built on every call, but its scene comes from the shared heard cache,
        // so models built on the same tick from the same scene hold the same scene object.
        Model model = new Model();
        SeismicLinks links = be.seismicLinks();
        model.scene = heard(links.scene(), now);
        model.now = now;
        BlockPos at = be.getBlockPos();
        // The reference point is the block's centre (+0.5 on each axis), so every distance and
        // bearing on the page is measured from the middle of the panel block.
        model.refX = at.getX() + 0.5;
        model.refY = at.getY() + 0.5;
        model.refZ = at.getZ() + 0.5;
        model.linked = links.hasLinks();
        model.known = links.knownRigs().size();
        // Three known rigs with nothing received gives waiting = true; no known rigs always gives
        // false, whatever received() says.
        model.waiting = model.known > 0 && !links.received();
        model.rigNumbers = links.rigNumbers();
        model.worked = links.worked();
        BlockState face = be.getBlockState();
        if (face.hasProperty(StatsDisplayPanelBlock.FACING)) {
            // toYRot plus 180, wrapped at 360: a yRot of 270 becomes 450 % 360 = 90. When the
            // block state has no FACING property, the heading stays NaN.
            model.heading = (face.getValue(StatsDisplayPanelBlock.FACING).toYRot() + 180.0) % 360.0;
        }
        model.rigStates = links.rigStates();
        model.since = links.since();
        model.faceMode = settings.faceMode;
        SurveySettings s = survey;
        // A null focus becomes "", so painters can call isEmpty and equals on it without null
        // checks.
        model.focus = s.focus == null ? "" : s.focus;
        model.hidden = hiddenSet(s.hidden);
        model.yaw = s.yaw;
        model.pitch = s.pitch;
        model.zoom = s.zoom;
        // A new three-element array is built only when the settings hold a centre; null tells the
        // scan to use its own default centre.
        model.centre = s.hasCentre() ? new double[] {s.cx, s.cy, s.cz} : null;
        // Both ends are NaN unless a slice is set, and the painters decide "no band" by testing
        // sliceLo alone.
        model.sliceLo = s.hasSlice() ? s.sliceLo : Double.NaN;
        model.sliceHi = s.hasSlice() ? s.sliceHi : Double.NaN;
        model.pin = s.pin;
        return model;
    }

    /** The scene as heard at a tick, cached per (scene, tick) pair so repeated asks reuse it. */
    private static SurveyScene heard;
    private static long heardTick = Long.MIN_VALUE;

    /**
     * Recomputes only when the scene object (compared by identity), the tick or the cached result
     * differs. Two panels painting the same scene at tick 100 share one heardAt call, and tick 101
     * recomputes even for the same scene. It is synchronized because the three fields change
     * together.
     */
    static synchronized SurveyScene heard(SurveyScene scene, long now) {
        if (scene != heardFrom || now != heardTick || heard == null) {
            heardFrom = scene;
            heardTick = now;
            heard = scene.heardAt(now);
        }
        return heard;
    }

    /** Settings store the hidden set as comma separated ids; the model wants it as a set. */
    public static Set<String> hiddenSet(String csv) {
        // Null or empty input yields an immutable empty set; any other input yields a mutable
        // HashSet.
        if (csv == null || csv.isEmpty()) return Set.of();
        Set<String> out = new HashSet<>();
        // Splits on commas, drops blank pieces and trims the rest: " a, ,b" gives {"a", "b"}.
        // Repeated ids collapse into one entry.
        for (String s : csv.split(",")) if (!s.isBlank()) out.add(s.trim());
        return out;
    }

    /** What was struck on the page, by the regions {@link #paint} handed out. */
    public enum Kind {
        /** A tab. */
        TAB,
        /** "Show on face", the control that shows this tab on the panel face. */
        SHOW_FACE,
        /** "Frame the wall like this": frame the face like the page being read. */
        FRAME_WALL,
        /** "Mark worked", keyed by the position of the find it is about. */
        WORKED,
        /** "Back to the legend", which drops the picked find. */
        RELEASE,
        /** The strip's count of new finds, and the ledger's new-only chip. */
        NEW_FINDS,
        /**
         * The view chips drawn by viewChips. Which one is filled follows the current pitch, not a
         * stored mode.
         */
        VIEW_3D,
        VIEW_PLAN,
        VIEW_SECTION,
        VIEW_RESET,
        /** The scan field: drag turns, right drag slides, wheel zooms, click picks a find. */
        SCAN_FIELD,
        /** A legend row: click focuses, shift-click shows it alone. */
        LEGEND_ROW,
        /** A legend row's swatch: hides and restores a target. */
        LEGEND_SWATCH,
        /** The log plot: drag a band, scroll it. */
        LOG_PLOT,
        /** "Clear band". */
        CLEAR_BAND,
        /** A focus chip, keyed by the target it names ("" for All). */
        CHIP,
        /** A finds row: click picks the find. */
        LEDGER_ROW,
        /** "Pin to the face". */
        PIN,
        /** "Show in scan". */
        SHOW_IN_SCAN,
        /** Forgets a remembered rig; the first click arms it. */
        FORGET,
        /** "Hide blows so far (this panel)". */
        HIDE_BEFORE,
        /** "Show every blow". */
        SHOW_ALL
    }

    /** One clickable region: what it names and where it is. */
    public record Hit(Kind kind, int index, String target, long key, Rect rect) {
        /** True when it names the same thing as {@code h}, rectangle aside. */
        public boolean is(Hit h) {
            // The rectangle is left out, so the same control still matches after a re-layout moves
            // it. The target comparison relies on targets never being null, which Hits.add
            // ensures.
            return h != null && h.kind == kind && h.index == index && h.key == key
                && h.target.equals(target);
        }
    }

    /** The clickable regions of a painted page. */
    public static class Hits {
        /**
         * Kept in registration order, which at() walks backwards and first() walks forwards.
         */
        final java.util.List<Hit> list = new java.util.ArrayList<>();

        /** Adds a region. Registration order is paint order, which is also last-registered-on-top. */
        public void add(Kind kind, int index, String target, long key, Rect rect) {
            // A null target is stored as "", so target().equals in hover checks and in is() never
            // meets null.
            list.add(new Hit(kind, index, target == null ? "" : target, key, rect));
        }

        public void clear() {
            list.clear();
        }

        /** What lies under {@code (x, y)}: the last region registered there wins. */
        public Hit at(double x, double y) {
            // Walks from the newest entry down. legendRow adds a row's LEGEND_SWATCH after its
            // LEGEND_ROW, so a click on the swatch resolves to the swatch even though the row's
            // band also contains it.
            for (int i = list.size() - 1; i >= 0; i--) {
                if (list.get(i).rect().contains(x, y)) return list.get(i);
            }
            return null;
        }

        /** The first region of a kind. */
        public Hit first(Kind kind) {
            // Searches in registration order, so the earliest region of the kind is returned; null
            // when none was added.
            for (Hit h : list) if (h.kind() == kind) return h;
            return null;
        }

        public java.util.List<Hit> all() {
            // A read-only view over the live list, so it reflects later adds and clears.
            return java.util.Collections.unmodifiableList(list);
        }
    }

    /** Regions nobody is listening to, for the paints that are not being driven: they add themselves to
     * nothing. */
    private static final Hits NONE = new Hits() {
        // Only add is overridden, so the list stays empty forever: at() and first() always return
        // null.
        @Override
        public void add(Kind kind, int index, String target, long key, Rect rect) {}
    };

    /**
     * One control chip: filled when it is the thing on, outlined when it is merely offered. Placed at
     * {@code (x, y)} and returned so the caller can space what follows. The caption shows "Sent" while
     * the chip's action is waiting on an answer.
     */
    static Rect chip(PanelSurface g, Hits hits, Model model, Kind kind, int index, String target,
            long key, float x, float y, String label, boolean on) {
        // Width and drawing both use the swapped caption, so a chip shrinks or grows to fit "Sent"
        // while its action is pending.
        label = model.sentKind == kind && model.sentKey == key ? "Sent" : label;
        // Six units of padding on each side of the caption.
        float w = g.textWidth(label, 0.75F) + 12;
        Rect r = new Rect(x, y, w, CHIP_H);
        // Matches the hover by kind, index, key and target, treating a null target as "", the same
        // way Hits.add stores it, so the chip that was hit lights up.
        boolean hot = model.hover != null && model.hover.kind() == kind
            && model.hover.index() == index && model.hover.key() == key
            && model.hover.target().equals(target == null ? "" : target);
        // Filled only when on or hovered (on takes the stronger fill); the outline is always
        // drawn, so an idle chip is outline only.
        if (on || hot) {
            Shapes.roundedRect(g, r, 4, on ? 0xFF1E222B : 0xFF171A21);
        }
        Shapes.roundedRectOutline(g, r, 4, 1, on || hot ? 0xFF323844 : 0xFF242932);
        // Centres one 0.75-scale line in the 13-unit chip, with half a unit of downward nudge.
        g.text(label, r.x + 6, r.y + (r.h - Text.lineHeight(0.75F)) * 0.5F + 0.5F,
            on || hot ? 0xFFECEEF2 : 0xFF98A0AD, 0.75F);
        // Registered after drawing. Callers chain the returned rect, as in x = chip(...).right() +
        // gap.
        hits.add(kind, index, target, key, r);
        return r;
    }

    // ---------------------------------------------------------------------------------------------
    // Frame: the read in a line, and the tabs.
    // ---------------------------------------------------------------------------------------------

    /** The strip and the tabs above every tab's content, and the chip that shows the tab on the face. */
    public static void frame(PanelSurface g, Rect inner, Model model, int tab, Hits hits) {
        // The strip takes the top 40 units; the tab row starts 4 below it and gets a full-width
        // divider on its last pixel row.
        Rect strip = inner.top(STRIP_H);
        strip(g, strip, model);
        float yy = inner.y + STRIP_H + 4;
        Shapes.rect(g, inner.x, yy + TABS_H - 1, inner.w, 1, 0xFF242932);
        float tx = inner.x + 2;
        for (int i = 0; i < TABS.length; i++) {
            // Each tab is its text plus 16 units wide. Tabs run left to right from x + 2 with a
            // 2-unit gap, so the layout depends on the text width at scale 1.
            float w = g.textWidth(TABS[i], 1.0F) + 16;
            Rect t = new Rect(tx, yy, w, TABS_H);
            boolean on = i == tab;
            // Hover is matched by kind and index only; every tab registers an empty target and key
            // 0.
            boolean hot = model.hover != null && model.hover.kind() == Kind.TAB && model.hover.index() == i;
            g.textCenterV(TABS[i], t.centerX(), t.centerY() - 1, on || hot ? 0xFFECEEF2 : 0xFF5F6773, 1.0F);
            if (on) {
                Shapes.rect(g, t.x + 4, t.bottom() - 2, t.w - 8, 2, 0xFFFF5C90);
            }
            hits.add(Kind.TAB, i, "", 0, t);
            tx += w + 2;
        }
        // Shows this tab on the panel face, from the tab row's right end.
        if (!model.scene.isEmpty()) {
            boolean live = model.faceMode == faceFor(tab);
            String label = live ? "On the face" : "Show on face";
            float bw = g.textWidth(label, 0.75F) + 12;
            // Right-aligned in the tab row, 2 units in from the edge, and vertically centred on
            // the row, raised by 1.
            Rect btn = chip(g, hits, model, Kind.SHOW_FACE, tab, "", 0,
                inner.right() - bw - 2, yy + (TABS_H - CHIP_H) * 0.5F - 1, label, live);
            // On the face but framed differently: offer to frame it like this page.
            if (live && model.offWall) {
                String fix = "Frame the wall like this";
                float fw = g.textWidth(fix, 0.75F) + 12;
                // Sits 4 units to the left of the face chip, on the same baseline; it is never
                // drawn filled.
                chip(g, hits, model, Kind.FRAME_WALL, tab, "", 0, btn.x - fw - 4, btn.y, fix, false);
            }
        }
    }

    /** The face a tab is shown on, so the two cannot name different pages. */
    public static Mk3Settings.FaceMode faceFor(int tab) {
        // Any index other than DEPTH, FINDS or HISTORY maps to the scan face, the same fallback
        // that paint uses for content.
        return switch (tab) {
            case DEPTH -> Mk3Settings.FaceMode.SURVEY_DEPTH;
            case FINDS -> Mk3Settings.FaceMode.SURVEY_FINDS;
            case HISTORY -> Mk3Settings.FaceMode.SURVEY_ECHO;
            default -> Mk3Settings.FaceMode.SURVEY_SCAN;
        };
    }

    /** The content area below the strip and the tabs, which every page and its hit-testing share. */
    public static Rect content(Rect inner) {
        // The content starts 68 units down (strip 40, tabs 18, 10 of gaps): an inner height of 300
        // leaves 232. Hit-testing code must call this same method so its regions line up with the
        // paint.
        return new Rect(inner.x, inner.y + STRIP_H + TABS_H + 10,
            inner.w, inner.h - STRIP_H - TABS_H - 10);
    }

    /** The strip: the rigs, the headline find, the blow tallies, and whether a blow is being heard. */
    static void strip(PanelSurface g, Rect r, Model model) {
        Shapes.card(g, r, 6, 0xFF171A21, 0xFF242932);
        Rect in = r.inset(10, 5, 10, 5);
        SurveyScene scene = model.scene;

        // Counts rigs in the scene that are currently linked, for the "n linked" suffix.
        int live = 0;
        for (SurveyScene.Rig rig : scene.rigs) if (rig.linked) live++;

        // Whose read this is.
        g.text("Survey", in.x, in.y + 1, 0xFFECEEF2, 1.5F);
        // Three rigs with two linked read "3 rigs, 2 linked"; all linked read "3 rigs". With no
        // rigs in the scene it reads "rigs linked" or "no rig linked", depending on whether the
        // panel has links.
        String who = scene.rigs.isEmpty()
            ? (model.linked ? "rigs linked" : "no rig linked")
            : scene.rigs.size() + (scene.rigs.size() == 1 ? " rig" : " rigs")
                + (live == scene.rigs.size() ? "" : ", " + live + " linked");
        g.text(who, in.x, in.y + 18, 0xFF98A0AD, 1.0F);

        // The headline find in the second column, clear of the indicator at the right.
        float left = in.x + 104;
        // The room between the second column (104 in) and the 84-wide indicator plus a 10-unit
        // gap. With in.w = 500, room = 302, nearestW = max(110, 166.1) = 166.1 and statW = 67.95,
        // so both stats show. With in.w = 400, statW is about 45.5, so they are hidden.
        float room = in.right() - 84 - 10 - left;
        float nearestW = Math.max(110, room * 0.55F);
        Headline h = headline(model);
        if (h.target() != null) {
            float c = Text.lineHeight(0.75F);
            // A 5-unit swatch, centred on the 0.75-scale label line.
            SurveyKit.swatch(g, new Rect(left, in.y + 2 + (c - 5) * 0.5F, 5, 5), h.target(), h.kind());
            g.text(h.label(), left + 9, in.y + 2, 0xFF5F6773, 0.75F);
            g.text(Text.truncate(g, h.find() == null ? "none found" : h.find().where(), nearestW - 6, 1.5F),
                left, in.y + 13, h.find() == null ? 0xFF5F6773 : 0xFFECEEF2, 1.5F);
        }

        // The blow count and the age of the newest blow, when there is room for both.
        float statW = (room - nearestW) / 2;
        if (statW >= 48) {
            // The blow count is the size of scene.bowls; LAST BLOW is "--" when that list is
            // empty.
            stat(g, left + nearestW, in, statW, "BLOWS", String.valueOf(scene.bowls.size()));
            stat(g, left + nearestW + statW, in, statW, "LAST BLOW",
                scene.bowls.isEmpty() ? "--" : SurveyFinds.ago(model.now, scene.newestBlow()));
        }

        // While the newest blow is still being listened to, say so; after that, how many finds are new.
        Rect ask = new Rect(in.right() - 84, in.y + 6, 84, in.h - 12);
        // The indicator always looks at the last entry of scene.bowls.
        SurveyScene.Bowl last = scene.bowls.isEmpty() ? null : scene.bowls.get(scene.bowls.size() - 1);
        // LISTENING shows only while the time since the blow lies between 0 and
        // listenTicks(reach), inclusive. A blow stamped after now, or one whose listening time has
        // passed, falls to the new-finds branch.
        if (last != null && model.now - last.at >= 0 && model.now - last.at <= SeismicWave.listenTicks(last.reach)) {
            Shapes.roundedRect(g, ask, 4, 0xFFECEEF2);
            g.textCenterV("LISTENING", ask.centerX(), ask.centerY(), 0xFF0A0B0E, 0.75F);
        } else if (last != null) {
            int fresh = freshCount(model);
            Shapes.roundedRectOutline(g, ask, 4, 1, 0xFF323844);
            // The strip has no Hits parameter, so it registers through hitsOf. The region is added
            // only when there is something new to click; under the NONE paint it records nothing.
            if (fresh > 0) hitsOf(model).add(Kind.NEW_FINDS, 0, "", 0, ask);
            g.textCenterV(fresh == 0 ? "NOTHING NEW" : fresh + " NEW",
                ask.centerX(), ask.centerY(), fresh == 0 ? 0xFF5F6773 : 0xFFECEEF2, 0.75F);
        }
    }

    /** The regions of the current paint, for the strip's new-finds flag, which registers itself here. */
    static Hits hitsOf(Model model) {
        // hits is null until paint has run on this model; NONE then swallows any add.
        return model.hits == null ? NONE : model.hits;
    }

    /** How many finds were heard within the last 12000 ticks, counted here so the strip and the ledger
     * cannot disagree. */
    public static int freshCount(Model model) {
        // A find is fresh when it has been heard, now is not before its newest hearing, and now
        // minus (newest + echo) is at most 12000. With newest 1000 and echo 200, tick 13000 gives
        // 11800 (fresh) and tick 13300 gives 12100 (not). finds() in new-only mode removes rows by
        // the inverse of this test.
        int fresh = 0;
        for (SurveyScene.Layer layer : model.scene.layers)
            for (SurveyScene.Body b : layer.bodies)
                if (b.newest != Long.MIN_VALUE && model.now >= b.newest && model.now - (b.newest + b.echo) <= 12000)
                    fresh++;
        return fresh;
    }

    /** One of the strip's figure columns: a small label over a large value. */
    private static void stat(PanelSurface g, float x, Rect in, float w, String label, String value) {
        // The label sits at the top and the value 13 units below at scale 1.5, cut to the column
        // width less 6.
        g.text(label, x, in.y + 2, 0xFF5F6773, 0.75F);
        g.text(Text.truncate(g, value, w - 6, 1.5F), x, in.y + 13, 0xFFECEEF2, 1.5F);
    }

    /** What the headline names: the target, its kind, the find, and the label over it. */
    public record Headline(String target, int kind, SurveyFinds.Find find, String label) {}

    /** The single find the strip and the scan point at. A pin wins. */
    public static Headline headline(Model model) {
        // A pin wins only while it still resolves to a vein (bodyAt, within 2.5 blocks); otherwise
        // the ordinary headline is used.
        if (model.pin != Long.MIN_VALUE) {
            SurveyFinds.Find find = pinned(model);
            if (find != null) {
                return new Headline(find.body().target, find.body().kind, find,
                    "PINNED " + upper(find.body().target, find.body().kind));
            }
        }
        String target = headlineTarget(model);
        // A null target signals "nothing to headline": strip skips the whole column, and
        // scanOptions sets no toward point.
        if (target.isEmpty()) return new Headline(null, 0, null, "");
        SurveyFinds.Find find = nearestOpen(model, target);
        // With no open find, the target's default kind names it.
        int kind = find == null ? defaultKind(target) : find.body().kind;
        return new Headline(target, kind, find, "NEAREST " + upper(target, kind));
    }

    /** Whether this find has been marked worked, which is kept by position. */
    public static boolean worked(Model model, SurveyScene.Body b) {
        // A vein counts as worked when its near point, packed by BlockPos.asLong, is a key in
        // model.worked. The isEmpty test skips packing a key when nothing is marked.
        return !model.worked.isEmpty() && model.worked.containsKey(BlockPos.asLong(b.nearX, b.nearY, b.nearZ));
    }

    /** The nearest find of a target that is not already marked worked, or `null` with every find done. */
    public static SurveyFinds.Find nearestOpen(Model model, String target) {
        // Returns null when the scene has no layer for the target.
        SurveyScene.Layer L = model.scene.layer(target);
        if (L == null) return null;
        SurveyFinds.Find best = null;
        for (SurveyScene.Body b : L.bodies) {
            if (worked(model, b)) continue;
            SurveyFinds.Find f = SurveyFinds.place(b, b.nearX, b.nearY, b.nearZ, model.refX, model.refZ);
            // A candidate replaces the best only when closer() ranks it strictly first, so on a
            // tie the earlier vein in the layer stays.
            if (best == null || SurveyFinds.closer(f, best) < 0) best = f;
        }
        return best;
    }

    /** A find's name in upper case, for the page's headings. */
    public static String upper(String target, int kind) {
        // Locale.ROOT keeps the upper-casing independent of the player's locale.
        return SurveyFinds.findName(target, kind).toUpperCase(Locale.ROOT);
    }

    /** The find the face has been pinned to, or `null` once no find lies at the pin. */
    public static SurveyFinds.Find pinned(Model model) {
        // Resolved afresh on every call through bodyAt, so a pin whose vein has gone from the
        // scene yields null.
        SurveyScene.Body body = bodyAt(model.scene, model.pin);
        return body == null ? null : SurveyFinds.place(body, body.nearX, body.nearY, body.nearZ,
            model.refX, model.refZ);
    }

    /** A find's block position key, the one pins and marks are held by. */
    public static long keyOf(SurveyFinds.Find find) {
        // Must produce the same packed key that worked(), the pin and selectedKey are compared
        // against, or marks and pins would not find their rows.
        return BlockPos.asLong(find.x(), find.y(), find.z());
    }

    /** The vein with a cell nearest a block position, within 2.5 blocks, or `null`. */
    public static SurveyScene.Body bodyAt(SurveyScene scene, long key) {
        // Long.MIN_VALUE is the "no pin / no selection" sentinel used across the model.
        if (key == Long.MIN_VALUE) return null;
        int x = BlockPos.getX(key), y = BlockPos.getY(key), z = BlockPos.getZ(key);
        SurveyScene.Body best = null;
        // Near enough to be an answer; the nearest cell wins.
        double bestD = 2.5 * 2.5;
        for (SurveyScene.Layer layer : scene.layers)
            for (SurveyScene.Body b : layer.bodies) {
                // A cheap bounding-box test, widened by 2 blocks, skips veins before their cells
                // are walked.
                if (x < b.minX - 2 || x > b.maxX + 2 || y < b.minY - 2 || y > b.maxY + 2
                    || z < b.minZ - 2 || z > b.maxZ + 2) continue;
                // A vein is found by its cells, not its box.
                for (int cell : b.cells) {
                    // Compares cell centres with the block's centre. A cell at X 8 with grain 4
                    // has its centre at 10; block x 9 is centred at 9.5, so dx = 0.5.
                    double dx = b.cellX(cell) + b.grain * 0.5 - (x + 0.5);
                    double dy = b.cellY(cell) + b.grain * 0.5 - (y + 0.5);
                    double dz = b.cellZ(cell) + b.grain * 0.5 - (z + 0.5);
                    double d = dx * dx + dy * dy + dz * dz;
                    if (d < bestD) {
                        bestD = d;
                        best = b;
                    }
                }
            }
        return best;
    }

    /** What the headline talks about: the focused target, else the first shown target in the legend
     * that still has an open find, else the target of the last blow. */
    public static String headlineTarget(Model model) {
        // A focus wins even when that target has no open find, or no layer at all.
        if (!model.focus.isEmpty()) return model.focus;
        // Walks targets in legend order, skipping missing, empty and hidden layers and any layer
        // whose finds are all marked worked.
        for (String target : legendOrder(model.scene)) {
            SurveyScene.Layer L = model.scene.layer(target);
            if (L == null || L.bodies.isEmpty()) continue;
            if (model.hidden.contains(target)) continue;
            if (nearestOpen(model, target) != null) return target;
        }
        java.util.List<SurveyScene.Bowl> bowls = model.scene.bowls;
        // The last resort is the target of the last entry in bowls, or "" when nothing has been
        // struck.
        return bowls.isEmpty() ? "" : bowls.get(bowls.size() - 1).target;
    }

    /** The kind a target is drawn as when no find names one. */
    static int defaultKind(String target) {
        return "create_stats:liquids".equals(target) ? 0 : 0;
    }

    // ---------------------------------------------------------------------------------------------
    // The scan: turn, zoom and slice the read.
    // ---------------------------------------------------------------------------------------------

    /** The scan's shared configuration from a model, at some text size, for every scan the page draws. */
    public static SurveyKit.Scan scanOptions(Model model, float micro) {
        // Each call builds a new Scan. Callers then override fields for their own view (page scan,
        // depth, close-up, coverage) without disturbing the others.
        SurveyKit.Scan sc = new SurveyKit.Scan();
        sc.now = model.now;
        sc.refX = model.refX;
        sc.refY = model.refY;
        sc.refZ = model.refZ;
        sc.focus = model.focus;
        sc.hidden = model.hidden;
        sc.yaw = model.yaw;
        sc.pitch = model.pitch;
        sc.zoom = model.zoom;
        sc.centre = model.centre;
        sc.sliceLo = model.sliceLo;
        sc.sliceHi = model.sliceHi;
        sc.micro = micro;
        // Labels never drop below 0.9 scale: micro 0.75 gives labels at 0.9, while micro 1.2 gives
        // labels at 1.2.
        sc.label = Math.max(micro, 0.9F);
        // The scan points toward the headline's find.
        Headline h = headline(model);
        // Points at the centre of the headline find's block; null when the headline has no find.
        sc.toward = h.find() == null ? null
            : new double[] {h.find().x() + 0.5, h.find().y() + 0.5, h.find().z() + 0.5};
        sc.rigNumbers = model.rigNumbers;
        // The picked or pinned find is marked for digging.
        sc.dig = (model.ring != null ? model.ring
            : model.pin != Long.MIN_VALUE ? bodyAt(model.scene, model.pin) : null)
            != null ? new int[] {(model.ring != null ? model.ring : bodyAt(model.scene, model.pin)).nearX,
            (model.ring != null ? model.ring : bodyAt(model.scene, model.pin)).nearY,
            (model.ring != null ? model.ring : bodyAt(model.scene, model.pin)).nearZ} : null;
        // Coarser terrain for the page's scans.
        sc.terrainStep = 2;
        return sc;
    }

    /** Paints the page without recording any regions. */
    public static void paint(PanelSurface g, Rect rect, Model model, int tab) {
        // With NONE installed as model.hits, even the strip's new-finds flag records nothing.
        paint(g, rect, model, tab, NONE);
    }

    /** The frame, then the tab's content, or how to get a read when there is none. */
    public static void paint(PanelSurface g, Rect rect, Model model, int tab, Hits hits) {
        // This must come before frame, because strip reaches the current Hits only through
        // model.hits.
        model.hits = hits;
        frame(g, rect, model, tab, hits);
        Rect content = content(rect);
        // The frame, with its tabs, is still drawn and registered for an empty scene; only the
        // content is replaced, whatever the tab.
        if (model.scene.isEmpty()) {
            empty(g, content, model, hits);
            return;
        }
        switch (tab) {
            case DEPTH -> depth(g, content, model, hits);
            case FINDS -> finds(g, content, model, hits);
            case HISTORY -> history(g, content, model, hits);
            default -> scan(g, content, model, hits);
        }
    }

    /** With no read to show, the page says why and how to get one. */
    static void empty(PanelSurface g, Rect r, Model model, Hits hits) {
        Shapes.card(g, r, 8, 0xFF111318, 0xFF242932);
        Rect in = r.inset(24);
        float line = Text.lineHeight(1.0F);
        float y = in.y + in.h * 0.28F;
        String head;
        String[] steps;
        // The cases are tried in order: still receiving, then blows hidden by this panel, then
        // nothing known or linked, then a rig that has not yet struck. A panel with a since mark
        // and no rigs therefore shows the hidden message.
        if (model.waiting) {
            head = "Reading the record";
            steps = new String[] {"Every blow your rigs have struck is on its way to this panel."};
        } else if (model.since != Long.MIN_VALUE) {
            head = "Every blow before " + SurveyFinds.ago(model.now, model.since) + " ago is hidden here";
            steps = new String[] {"The world's record still holds them; only this panel's scan, faces and"
                + " channels left them out."};
        } else if (model.known <= 0 && !model.linked) {
            head = "No Seismic Scanner linked";
            steps = new String[] {"Put a Display Link on a Seismic Scanner and click it onto this panel.",
                "Every blow that rig strikes is kept, here and in the world's own record.",
                "Link more rigs and their surveys join one scan."};
        } else {
            head = "No blow struck yet";
            steps = new String[] {"Tune the rig to a target and charge it.",
                "Pull its lever: every vein its echoes find lands here, and stays.",
                "Blows a rig struck before it was linked show here too."};
        }
        g.textCenter(Text.truncate(g, head, in.w, 1.5F), in.centerX(), y, 0xFFECEEF2, 1.5F);
        y += Text.lineHeight(1.5F) + 10;
        for (String s : steps) {
            g.textCenter(Text.truncate(g, s, in.w, 1.0F), in.centerX(), y, 0xFF98A0AD, 1.0F);
            y += line + 5;
        }
        // The chip is centred 6 units below the last message line, offered only when the hide
        // filter is on and the record is not still arriving.
        if (model.since != Long.MIN_VALUE && !model.waiting) {
            String show = "Show every blow";
            float w = g.textWidth(show, 0.75F) + 12;
            chip(g, hits, model, Kind.SHOW_ALL, 0, "", 0,
                in.centerX() - w * 0.5F, y + 6, show, false);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // The Scan tab.
    // ---------------------------------------------------------------------------------------------

    /** The scan tab laid out: the field in a card on the left, the legend down the right, and the
     * footer line under the field. */
    public record ScanLayout(Rect card, Rect field, Rect legend, Rect footer) {}

    public static ScanLayout scanLayout(Rect rect) {
        // The legend takes the smaller of 172 units and 34% of the width. At a width of 400 that
        // is 136, leaving a 256-wide card after the 8-unit gap.
        float legendW = Math.min(LEGEND_W, rect.w * 0.34F);
        Rect card = new Rect(rect.x, rect.y, rect.w - legendW - 8, rect.h);
        // Room above the field for the view chips and below it for the footer.
        Rect field = card.inset(6, 23, 6, 18);
        return new ScanLayout(card, field,
            new Rect(card.right() + 8, rect.y, legendW, rect.h),
            new Rect(card.x + 8, card.bottom() - 15, card.w - 16, 12));
    }

    /**
     * The scan field is painted, then its region, view chips and footer, then either the
     * picked-find column or the legend on the right.
     */
    static void scan(PanelSurface g, Rect rect, Model model, Hits hits) {
        ScanLayout l = scanLayout(rect);
        Shapes.card(g, l.card(), 8, 0xFF111318, 0xFF242932);

        SurveyKit.Scan sc = pageScan(model);
        SurveyKit.scan(g, l.field(), model.scene, sc);
        // The field's region is registered before the chips and the legend, so anything registered
        // later takes precedence in Hits.at where they overlap.
        hits.add(Kind.SCAN_FIELD, 0, "", 0, l.field());

        viewChips(g, new Rect(l.card().x + 8, l.card().y + 6, l.card().w - 16, CHIP_H),
            model, hits);
        footer(g, l.footer(), model);

        // While a ring is picked, the legend column instead shows a release chip and the picked
        // column, built from the ring's near point relative to the panel.
        if (model.ring != null) {
            Shapes.card(g, l.legend(), 8, 0xFF111318, 0xFF242932);
            Rect in = l.legend().inset(8);
            Rect back = chip(g, hits, model, Kind.RELEASE, 0, "", 0, in.x, in.y,
                "Back to the legend", false);
            SurveyScene.Body ring = model.ring;
            picked(g, new Rect(in.x, back.bottom() + 8, in.w, in.bottom() - back.bottom() - 8), model,
                new Row(SurveyFinds.place(ring, ring.nearX, ring.nearY, ring.nearZ, model.refX, model.refZ),
                    ring.target), hits);
        } else {
            legend(g, l.legend(), model, 0.75F, 1.0F, true, hits);
        }
    }

    /** The scan tab's own scan: callouts, the picked find, and its budgets. */
    public static SurveyKit.Scan pageScan(Model model) {
        // At most three callouts, the picked ring highlighted, and budgets of 2000 and 1000 handed
        // to SurveyKit.scan.
        SurveyKit.Scan sc = scanOptions(model, 0.75F);
        sc.maxCallouts = 3;
        sc.selected = model.ring;
        sc.budget = 2_000;
        sc.cloud = 1_000;
        return sc;
    }

    /** The view chips: 3D, Plan and Section, filled while they are the view being shown, then Reset and
     * Clear band when there is something to undo, and the controls' hint. */
    static void viewChips(PanelSurface g, Rect row, Model model, Hits hits) {
        // Pitch 90 fills Plan, pitch 0 fills Section, and pitch 30 fills 3D; only one of the three
        // is ever on.
        boolean plan = model.pitch >= 89.5, section = model.pitch <= 0.5;
        float x = row.x;
        x = chip(g, hits, model, Kind.VIEW_3D, 0, "", 0, x, row.y, "3D", !plan && !section).right() + 3;
        x = chip(g, hits, model, Kind.VIEW_PLAN, 0, "", 0, x, row.y, "Plan", plan).right() + 3;
        x = chip(g, hits, model, Kind.VIEW_SECTION, 0, "", 0, x, row.y, "Section", section).right() + 8;
        // "Reset" appears once the view differs from the default.
        if (model.centre != null
            || Math.abs(model.zoom - 1) > 0.001
            || (!plan && !section
                && (Math.abs(model.yaw - DEFAULT_YAW) > 0.5 || Math.abs(model.pitch - DEFAULT_PITCH) > 0.5))) {
            x = chip(g, hits, model, Kind.VIEW_RESET, 0, "", 0, x, row.y, "Reset view", false).right() + 3;
        }
        // Clearing the band is offered on the scan too.
        if (!Double.isNaN(model.sliceLo)) {
            x = chip(g, hits, model, Kind.CLEAR_BAND, 0, "", 0, x, row.y, "Clear band", false).right() + 3;
        }
        String hint = "Drag turns, right drag slides, wheel zooms, click a find, double click resets";
        // The hint takes whatever width the chips left, so it is cut shorter as Reset and Clear
        // band appear.
        g.text(Text.truncate(g, hint, row.right() - x - 4, 0.75F),
            x + 4, row.y + (row.h - Text.lineHeight(0.75F)) * 0.5F + 0.5F, 0xFF5F6773, 0.75F);
    }

    /** The line under the scan: the band shown, and that unread ground is not empty ground. */
    static void footer(PanelSurface g, Rect r, Model model) {
        // The (int) casts truncate toward zero, so a band from -12.7 reads as -12.
        String band = Double.isNaN(model.sliceLo) ? ""
            : String.format(Locale.ROOT, "Showing Y %d to %d.  ", (int) model.sliceLo, (int) model.sliceHi);
        g.text(Text.truncate(g, band + "Ground outside the rigs' bowls is unread, not empty.", r.w, 0.75F),
            r.x, r.y + 2, 0xFF5F6773, 0.75F);
    }

    /** A count of finds and what they are, pluralised; voids take no noun. */
    public static String counted(String target, int kind, int n) {
        // Voids read as a number and a plural; every other target adds its noun for the kind
        // between them.
        return "create_stats:voids".equals(target) ? n + " " + SurveyFinds.plural(target, n)
            : n + " " + SurveyFinds.noun(target, kind) + " " + SurveyFinds.plural(target, n);
    }

    /**
     * The legend: one row per target, in {@link #legendOrder}, scrolled by row when they do not all fit,
     * with the help lines below when they do and there is room.
     */
    static void legend(PanelSurface g, Rect r, Model model, float micro, float row, boolean card,
            Hits hits) {
        if (card) Shapes.card(g, r, 8, 0xFF111318, 0xFF242932);
        Rect in = card ? r.inset(8) : r;
        // One legend row holds a name line and a detail line plus 7 units. fit is how many such
        // rows fit in the inner height less 2, and never less than 1.
        float rowH = Text.lineHeight(row) + Text.lineHeight(micro) + 7;
        float y = in.y + 2;
        java.util.List<String> order = legendOrder(model.scene);
        int fit = Math.max(1, (int) ((in.h - 2) / rowH));
        // When the rows do not all fit, one line is kept for the scroll note.
        boolean scrolls = order.size() > fit;
        // When scrolling, one micro line plus 4 units is kept for the note. With an inner height
        // of 100, rowH 20 and a line height of 7, fit is 4; six targets then scroll, with whole =
        // (100 - 2 - 7 - 4) / 20 = 4.
        int whole = scrolls ? Math.max(1, (int) ((in.h - 2 - Text.lineHeight(micro) - 4) / rowH)) : fit;
        // The scroll is clamped so the last page stays full: with 6 rows and 4 shown, any scroll
        // of 2 or more starts at row 2.
        int from = Math.max(0, Math.min(model.legendScroll, order.size() - whole));
        for (int i = from; i < order.size() && i < from + whole; i++) {
            legendRow(g, new Rect(in.x, y, in.w, rowH - 2), model, order.get(i), micro, row, i, hits);
            y += rowH;
        }
        if (scrolls) {
            // With from = 1 of 6 rows and 4 shown, the note reads "1 above, 1 more, scroll".
            int above = from, below = order.size() - from - whole;
            g.text(Text.truncate(g, (above > 0 ? above + " above, " : "")
                    + (below > 0 ? below + " more, " : "") + "scroll",
                in.w, micro), in.x, y + 1, 0xFF5F6773, micro);
        }
        // The help shows only when every row fits and there is room below them.
        if (card && !scrolls && y + Text.lineHeight(micro) * 2 < in.bottom()) {
            g.text("Click to focus; shift click to", in.x, in.bottom() - Text.lineHeight(micro) * 2 - 2,
                0xFF5F6773, micro);
            g.text("show it alone; click a swatch to hide.", in.x, in.bottom() - Text.lineHeight(micro) - 1,
                0xFF5F6773, micro);
        }
    }

    /** The legend's order: the surveyed targets, by {@link SeismicCatalog#compare} reversed. Shared with
     * the Depth log's columns and the filter chips, so they cannot disagree about which target is first. */
    public static java.util.List<String> legendOrder(SurveyScene scene) {
        // A new list each time, sorted by SeismicCatalog.compare with its arguments swapped.
        // bandCard relies on getting its own copy to reorder.
        java.util.List<String> order = new java.util.ArrayList<>(scene.targetsSurveyed());
        order.sort((a, b) -> SeismicCatalog.compare(b, a));
        return order;
    }

    /** One legend entry: the target's swatch and name, how many finds it has, and the nearest. */
    static void legendRow(PanelSurface g, Rect r, Model model, String target, float micro, float row,
            int index, Hits hits) {
        SurveyScene.Layer L = model.scene.layer(target);
        // on, off and hot are independent: a target can be focused and hidden at once, and is then
        // drawn with a fill and dim text.
        boolean on = target.equals(model.focus);
        boolean off = model.hidden.contains(target);
        // The row band extends 3 units past each side and 2 above, and it is also the LEGEND_ROW
        // hit region.
        Rect band = r.inset(-3, -2, -3, 0);
        boolean hot = model.hover != null && model.hover.kind() == Kind.LEGEND_ROW
            && model.hover.target().equals(target);
        if (on || hot) Shapes.roundedRect(g, band, 4,
            on ? 0xFF171A21 : Tokens.alpha(0xFF171A21, 0.6F));

        // The swatch is at least 5 units, otherwise 62% of the row's line height, and liquids get
        // a 1.2-times-wider swatch.
        float sw = Math.max(5, Text.lineHeight(row) * 0.62F);
        float sy = r.y + (Text.lineHeight(row) - sw) * 0.5F;
        Rect swatch = new Rect(r.x, sy, sw * ("create_stats:liquids".equals(target) ? 1.2F : 1), sw);
        int kind = defaultKind(target);
        // A hidden target keeps only a half-alpha outline in its colour, as the cue that the
        // swatch brings it back.
        if (off) Shapes.roundedRectOutline(g, swatch, 1, 1, Tokens.alpha(SurveyKit.colour(target, kind), 0.5F));
        else SurveyKit.swatch(g, swatch, target, kind);

        // The target's station name, and the count of its finds at the right.
        String count = L == null ? "none" : L.bodies.size() + " "
            + SurveyFinds.plural(target, L.bodies.size());
        float cw = g.textWidth(count, micro);
        // The name is offset by 1.2 swatch widths for every target, so names line up whether or
        // not the swatch is the wider liquids one.
        float tx = r.x + sw * 1.2F + 6;
        String name = SurveyFinds.station(target);
        g.text(Text.truncate(g, name, r.right() - tx - cw - 6, row), tx, r.y,
            off ? 0xFF5F6773 : (on || hot ? 0xFFECEEF2 : 0xFF98A0AD), row);
        g.textRight(count, r.right(), r.y + Text.lineHeight(row) - Text.lineHeight(micro),
            0xFF5F6773, micro);

        // The nearest find, as a place to go.
        String estimate;
        if (off) estimate = "hidden";
        else if (L == null) estimate = "none in the ground read";
        else {
            // The nearest find here comes from SurveyFinds.nearest, not from nearestOpen as the
            // headline's does.
            SurveyFinds.Find nearest = SurveyFinds.nearest(model.scene, target, -1, model.refX, model.refZ);
            estimate = nearest == null ? "" : "nearest " + nearest.where();
        }
        g.text(Text.truncate(g, estimate, r.right() - tx, micro), tx, r.y + Text.lineHeight(row) + 2,
            L != null && !off ? 0xFF98A0AD : 0xFF5F6773, micro);

        // The swatch region is registered after the row, and grown 3 units on each side, so at()
        // gives it precedence over the row band around it.
        hits.add(Kind.LEGEND_ROW, index, target, 0, band);
        hits.add(Kind.LEGEND_SWATCH, index, target, 0, swatch.inset(-3));
    }

    // ---------------------------------------------------------------------------------------------
    // The Depth log: the ground as stacked columns, and the band picked off it.
    // ---------------------------------------------------------------------------------------------

    /** Levels marked on the log, and their names. */
    static final int[] LEVELS = {63, 0, -54, -64};
    static final String[] LEVEL_NAMES = {"sea level", "deepslate", "lava lakes", "bedrock"};
    /** The height of one row of the log's core columns. */
    static final float CORE_ROW = 3;

    /** The Depth tab laid out: the log on the left, the scan and the band card on the right. */
    public record DepthLayout(Rect logCard, Rect log, Rect scanCard, Rect band) {}

    public static DepthLayout depthLayout(Rect rect) {
        // The log takes the smaller of 240 units and 42% of the width; the band card is a fixed 56
        // units at the bottom right, with the scan above it. For a 500 by 200 rect: logW 210,
        // right column 282 wide, scan card 136 high, band card starting 144 down.
        float logW = Math.min(240, rect.w * 0.42F);
        Rect logCard = new Rect(rect.x, rect.y, logW, rect.h);
        Rect right = new Rect(logCard.right() + 8, rect.y, rect.w - logW - 8, rect.h);
        return new DepthLayout(logCard, logCard.inset(8),
            new Rect(right.x, right.y, right.w, right.h - 56 - 8),
            new Rect(right.x, right.bottom() - 56, right.w, 56));
    }

    /**
     * The depth tab paints the log with its drag region, a side scan, then the band card.
     */
    static void depth(PanelSurface g, Rect r, Model model, Hits hits) {
        DepthLayout l = depthLayout(r);
        Shapes.card(g, l.logCard(), 8, 0xFF111318, 0xFF242932);
        strataLog(g, l.log(), model, 0.75F);
        // The LOG_PLOT region comes from logPlot with the same micro and target count that
        // strataLog uses, so a drag reads the Y the log drew there.
        hits.add(Kind.LOG_PLOT, 0, "", 0, logPlot(l.log(), 0.75F, legendOrder(model.scene).size()));

        Shapes.card(g, l.scanCard(), 8, 0xFF111318, 0xFF242932);
        SurveyKit.Scan sc = scanOptions(model, 0.75F);
        sc.callouts = false;
        // Pitch is capped at 18 degrees, so the scan beside the log keeps a low, side-on angle,
        // without callouts and with smaller budgets.
        sc.pitch = Math.min(sc.pitch, 18);
        sc.budget = 1_000;
        sc.cloud = 600;
        SurveyKit.scan(g, l.scanCard().inset(6), model.scene, sc);

        bandCard(g, l.band(), model, 0.75F, hits);
    }

    /**
     * The log: one column per target, sized by how much of it sits at each depth, over a depth axis with
     * the named levels, and the picked band shaded behind it.
     */
    public static void strataLog(PanelSurface g, Rect r, Model model, float micro) {
        SurveyScene scene = model.scene;
        // The log runs from the highest bowl, or 64, down to scene.extent()[1].
        int top = logTop(scene);
        int bottom = scene.extent()[1];

        java.util.List<String> targets = legendOrder(scene);
        float line = Text.lineHeight(micro);
        // The column heads take two rows when a column is too narrow for one.
        Rect plot = logPlot(r, micro, targets.size());
        float reserve = headRows(plot.w / Math.max(1, targets.size()), micro);
        // Held at least 1 so yOf never divides by zero, even when top is at or below bottom.
        float span = Math.max(1, top - bottom);

        // The band, the depth axis every 16 blocks, and the named levels, under the columns.
        if (!Double.isNaN(model.sliceLo)) {
            // The shaded band runs from the top edge of its highest block (sliceHi + 1) down to
            // sliceLo. With top 64, span 128 and a 256-high plot, Y 10 to 20 covers from 86 to 108
            // units below the plot's top.
            float y0 = yOf(plot, top, span, model.sliceHi + 1), y1 = yOf(plot, top, span, model.sliceLo);
            Shapes.rect(g, plot.x - 2, y0, r.right() - (plot.x - 2), y1 - y0, Tokens.alpha(0xFF4A1E32, 0.8F));
            Shapes.rect(g, plot.x - 2, y0, r.right() - (plot.x - 2), 1, Tokens.alpha(0xFFFF5C90, 0.8F));
            Shapes.rect(g, plot.x - 2, y1 - 1, r.right() - (plot.x - 2), 1, Tokens.alpha(0xFFFF5C90, 0.8F));
        }
        // Axis lines start at the first multiple of 16 at or above the bottom: a bottom of -60
        // gives ceil(-3.75) * 16 = -48, then -32 and so on up to top.
        for (int y = (int) Math.ceil(bottom / 16.0) * 16; y <= top; y += 16) {
            float py = yOf(plot, top, span, y);
            Shapes.rect(g, plot.x, py, plot.w, 1, Tokens.alpha(0xFF242932, 0.9F));
            g.textRight(String.valueOf(y), plot.x - 4, py - line * 0.5F, 0xFF5F6773, micro);
        }
        for (int i = 0; i < LEVELS.length; i++) {
            if (LEVELS[i] < bottom || LEVELS[i] > top) continue;
            float py = yOf(plot, top, span, LEVELS[i]);
            // A dashed rule of 3-unit dashes with 3-unit gaps across the plot.
            for (float x = plot.x; x < plot.right() - 2; x += 6) {
                Shapes.rect(g, x, py, 3, 1, Tokens.alpha(0xFF5F6773, 0.75F));
            }
            // A level's name is drawn only where it fits above the log's foot.
            if (py + 2 + line <= r.bottom()) {
                g.textRight(LEVEL_NAMES[i], plot.right(), py + 2, Tokens.alpha(0xFF5F6773, 0.9F), micro);
            }
        }

        // Every surveyed target gets an equal share of the plot's width, in legend order.
        float colW = plot.w / Math.max(1, targets.size());
        for (int i = 0; i < targets.size(); i++) {
            String target = targets.get(i);
            float x = plot.x + i * colW;
            int kind = defaultKind(target);
            boolean off = model.hidden.contains(target);
            // With a focus set, every other column is drawn at 45% strength; hidden columns get
            // only their head.
            boolean faded = !model.focus.isEmpty() && !model.focus.equals(target);

            // The column head: a swatch, and the target's short code below it when the code fits.
            String display = station(target);
            String label = code(target);
            // The head swatch is 5 units, or the column width less 2 when columns are narrower
            // than 7.
            float swatchSize = Math.min(colW - 2, 5);
            if ("create_stats:liquids".equals(target)) {
                // Liquids get a split swatch in their two colours.
                Shapes.roundedRect(g, new Rect(x + (colW - swatchSize) * 0.5F, r.y, swatchSize * 0.6F, swatchSize), 1,
                    SurveyKit.colour(target, 0));
                Shapes.roundedRect(g, new Rect(x + (colW - swatchSize) * 0.5F + swatchSize * 0.5F, r.y, swatchSize * 0.5F, swatchSize),
                    1, SurveyKit.colour(target, 1));
            } else {
                Shapes.roundedRect(g, new Rect(x + (colW - swatchSize) * 0.5F, r.y, swatchSize, swatchSize), 1,
                    SurveyKit.colour(target, kind));
            }
            // With two head rows, every second column's code steps down a line.
            float ly = r.y + swatchSize + 2 + (reserve == 1 ? 0 : (i % 2) * line);
            // The room a code is allowed: its column, or two columns when staggered.
            float room = reserve == 1 ? colW - 1 : colW * 2 - 2;
            // A code that still does not fit is left out; the swatch alone heads the column.
            if (g.textWidth(label, micro) <= room) {
                g.textCenter(label, x + colW * 0.5F, ly, off ? 0xFF5F6773 : 0xFF98A0AD, micro);
            }

            SurveyScene.Layer L = scene.layer(target);
            if (L == null || off) continue;
            core(g, plot, top, span, x, colW, L, model, faded);
        }
    }

    /** One target's column: rows of the log's own height, as wide as the target's mass at that depth on
     * a log scale. Runs of one width and colour join into one rect. */
    static void core(PanelSurface g, Rect plot, int top, float span, float x, float colW,
                     SurveyScene.Layer L, Model model, boolean faded) {
        // With a 150-unit plot, rows is 50; a span of 128 blocks then gives a step of 2.56 blocks
        // per row.
        int rows = Math.max(1, (int) (plot.h / CORE_ROW));
        double step = span / rows;
        double[] mass = new double[rows];
        // The mass of kind 0 per row, which decides a compound target's colour there.
        double[] lead = new double[rows];
        for (SurveyScene.Body b : L.bodies) {
            // Each cell weighs grain cubed, its volume in blocks. Kind-0 weight is also summed
            // into lead, for the compound colour choice.
            double w = (double) b.grain * b.grain * b.grain;
            for (int cell : b.cells) {
                // The row index counts down from the top and is clamped into [0, rows - 1], so
                // cells outside the range pile into the end rows. With top 64 and step 2.56, a
                // grain-2 cell at Y 10 (centre 11) lands in row floor(53 / 2.56) = 20.
                int y = (int) Math.max(0, Math.min(rows - 1,
                    Math.floor((top - (b.cellY(cell) + b.grain * 0.5)) / step)));
                mass[y] += w;
                if (b.kind == 0) lead[y] += w;
            }
        }
        double peak = 0;
        for (double m : mass) peak = Math.max(peak, m);
        // A layer with no mass draws nothing and records no runs.
        if (peak <= 0) return;

        boolean compound = "create_stats:liquids".equals(L.target);
        // Class 0 draws in-band rows at 0.9 alpha and other classes at 0.42, while rows outside
        // the band drop to 0.18 for every class.
        int cls = SurveyKit.classOf(L.target, 0);

        float cellH = plot.h / rows;
        float maxW = Math.max(1.5F, colW - 4);
        // Rows with the same width and shade become one rect.
        int runFrom = -1;
        float runW = 0;
        int runColour = 0;
        // The loop runs one step past the last row. That extra pass has width 0, which closes and
        // draws any run still open.
        for (int y = 0; y <= rows; y++) {
            // Snapped to the half pixel.
            float wy = 0;
            int col = 0;
            if (y < rows && mass[y] > 0) {
                // Widths grow with the logarithm of mass and are rounded to half units. With maxW
                // 20, the peak row is 20 wide, and a row whose log1p ratio is 0.5 gets 1.5 + 18.5
                // * 0.5 = 10.75.
                wy = Math.round((float) (1.5 + (maxW - 1.5) * Math.log1p(mass[y]) / Math.log1p(peak)) * 2) / 2F;
                // Rows inside the band, or every row with no band, are drawn bright; the rest fade.
                boolean inBand = Double.isNaN(model.sliceLo)
                    || (top - y * step >= model.sliceLo && top - (y + 1) * step <= model.sliceHi + 1);
                float lift = inBand ? (cls == 0 ? 0.9F : 0.42F) : 0.18F;
                // For liquids, a row whose kind-0 mass is under half of its total takes the kind-1
                // colour.
                col = Tokens.alpha(SurveyKit.colour(L.target, (compound && lead[y] * 2 < mass[y]) ? 1 : 0),
                    lift * (faded ? 0.45F : 1F));
            }
            // A run ends as soon as the width or colour changes, and is drawn as one rect centred
            // in the column.
            if (runFrom >= 0 && (wy != runW || col != runColour)) {
                Shapes.rect(g, x + (colW - runW) * 0.5F, plot.y + runFrom * cellH, runW,
                    (y - runFrom) * cellH, runColour);
                runFrom = -1;
            }
            if (runFrom < 0 && wy > 0) {
                runFrom = y;
                runW = wy;
                runColour = col;
            }
        }
    }

    /** The log's top: the highest bowl, or 64 with none. */
    static int logTop(SurveyScene scene) {
        // Uses the highest bowl Y, not the highest vein, so the log starts where the rigs stood.
        int top = Integer.MIN_VALUE;
        for (SurveyScene.Bowl b : scene.bowls) top = Math.max(top, b.y);
        return top == Integer.MIN_VALUE ? 64 : top;
    }

    /** A target's short code for the log's column heads: VOID, LIQ, or its station name, cut to three
     * letters when longer than four. */
    static String code(String target) {
        // Longer station names are cut to three letters: a four-letter name stays whole, while
        // "COPPER" becomes "COP".
        if ("create_stats:voids".equals(target)) return "VOID";
        if ("create_stats:liquids".equals(target)) return "LIQ";

        String name = SurveyFinds.station(target).toUpperCase(Locale.ROOT);
        return name.length() <= 4 ? name : name.substring(0, 3);
    }

    /** The plot a log occupies inside its card: depth labels on the left, the column heads above. Shared
     * by the strata and the drag that picks a band, so they cannot disagree about where a Y is. */
    public static Rect logPlot(Rect log, float micro, int targets) {
        float line = Text.lineHeight(micro);
        // The plot starts 28 units in to leave room for the depth labels. Below the head rows, it
        // keeps 10 units above and 2 below. The head rows come from the plot's column width, as in
        // strataLog.
        int rows = headRows((log.w - 28) / Math.max(1, targets), micro);
        return new Rect(log.x + 28, log.y + line * rows + 10, log.w - 28, log.h - line * rows - 12);
    }

    /** The head block's row count for a column this wide. */
    static int headRows(float columnW, float micro) {
        // At micro 0.75 the threshold is 18: a 20-unit column (19 after the 1-unit margin) gets
        // one head row, a 15-unit column two.
        return columnW - 1 >= 24 * micro ? 1 : 2;
    }

    /** The world Y at a point on the plot: what a log drag's two points are read against. */
    public static double logY(Rect log, SurveyScene scene, double py) {
        // The inverse of yOf, so log must be the rect that logPlot returns. With top 64 and span
        // 128, a point a quarter of the way down reads as Y 32, and points outside the plot clamp
        // to its ends.
        int top = logTop(scene);
        float span = Math.max(1, top - scene.extent()[1]);
        return top - Math.max(0, Math.min(1, (py - log.y) / log.h)) * span;
    }

    /**
     * Clamped to the plot, so values above top or below bottom draw on its edges.
     */
    private static float yOf(Rect plot, int top, float span, double y) {
        return (float) (plot.y + Math.max(0, Math.min(1, (top - y) / span)) * plot.h);
    }

    /** The band card: how to pick a band, or the band as numbers, clearing it, and what it holds. */
    static void bandCard(PanelSurface g, Rect r, Model model, float micro, Hits hits) {
        Shapes.card(g, r, 8, 0xFF111318, 0xFF242932);
        Rect in = r.inset(8);
        // With no band there is nothing to clear, so the card shows the two instruction lines and
        // stops.
        if (Double.isNaN(model.sliceLo)) {
            g.text(Text.truncate(g, "Drag on the log to pick a band of depth.", in.w, 1.0F),
                in.x, in.y + 4, 0xFF98A0AD, 1.0F);
            g.text(Text.truncate(g, "The scan beside it shows only that band; scroll on the log to move it.",
                in.w, micro), in.x, in.y + 6 + Text.lineHeight(1.0F), 0xFF5F6773, micro);
            return;
        }

        g.text(String.format(Locale.ROOT, "Y %d TO %d", (int) model.sliceLo, (int) model.sliceHi),
            in.x, in.y, 0xFF5F6773, micro);
        // Right-aligned and raised 3 units, so the chip shares a line with the band's Y caption.
        chip(g, hits, model, Kind.CLEAR_BAND, 0, "", 0,
            in.right() - g.textWidth("Clear band", 0.75F) - 12, in.y - 3, "Clear band", false);

        // Which shown targets have finds in the band, each with its count and nearest.
        float x = in.x, yy = in.y + Text.lineHeight(micro) + 5, rowH = Text.lineHeight(1.0F) + Text.lineHeight(micro) + 6;
        int drawn = 0, spilled = 0;
        java.util.List<String> listed = new java.util.ArrayList<>(legendOrder(model.scene));
        // Liquids are listed first.
        if (listed.remove("create_stats:liquids")) listed.add(0, "create_stats:liquids");
        for (String target : listed) {
            SurveyScene.Layer L = model.scene.layer(target);
            if (L == null || model.hidden.contains(target)) continue;
            int blocks = 0;
            SurveyScene.Body nearest = null;
            for (SurveyScene.Body b : L.bodies) {
                // A vein counts when its Y range overlaps the band; blocks counts such veins, and
                // the one with the smallest nearDist becomes nearest.
                if (b.maxY < model.sliceLo || b.minY > model.sliceHi) continue;
                blocks++;
                if (nearest == null || b.nearDist < nearest.nearDist) nearest = b;
            }
            if (blocks == 0) continue;
            // The nearest find's place within the band.
            SurveyFinds.Find near = SurveyKit.inBand(
                nearest, model.sliceLo, model.sliceHi, model.refX, model.refY, model.refZ);
            String head = counted(target, nearest.kind, blocks);
            String where = "nearest " + near.where();
            float width = Math.max(g.textWidth(head, 1.0F), g.textWidth(where, micro)) + 16;
            // Wrapping happens only away from the left edge. If a second row would pass the bottom
            // (with 2 units of slack), the entry is counted as spilled and skipped; later,
            // narrower entries are still tried at the current x.
            if (x + width > in.right() && x > in.x) {
                if (yy + rowH * 2 > in.bottom() + 2) {
                    spilled++;
                    continue;
                }
                x = in.x;
                yy += rowH;
            }
            SurveyKit.swatch(g, new Rect(x, yy + 2, 5, 5), target, nearest.kind);
            g.text(Text.truncate(g, head, in.right() - x - 9, 1.0F), x + 9, yy, 0xFFECEEF2, 1.0F);
            g.text(Text.truncate(g, where, in.right() - x - 9, micro),
                x + 9, yy + Text.lineHeight(1.0F) + 2, 0xFF98A0AD, micro);
            // Each entry advances by its wider text plus 16, and then 6 more for the gap.
            x += width + 6;
            drawn++;
        }
        // The spilled count is drawn at the card's top right.
        if (drawn == 0) {
            g.text("Nothing found in this band.", in.x, yy, 0xFF5F6773, 1.0F);
        } else if (spilled > 0) {
            g.textRight("+" + spilled + " more", in.right(), in.y, 0xFF5F6773, micro);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // The Finds ledger.
    // ---------------------------------------------------------------------------------------------

    /** One ledger row: where a find is, and which target it is of. */
    public record Row(SurveyFinds.Find find, String target) {}

    /** Every find of the shown targets, nearest first, or only the new ones, newest first. */
    public static java.util.List<Row> finds(Model model) {
        // One row per vein of every layer that is neither hidden nor outside the focus, placed by
        // its near point from the panel.
        java.util.List<Row> rows = new java.util.ArrayList<>();
        for (SurveyScene.Layer L : model.scene.layers) {
            if (model.hidden.contains(L.target)) continue;
            if (!model.focus.isEmpty() && !model.focus.equals(L.target)) continue;
            for (SurveyScene.Body b : L.bodies) {
                rows.add(new Row(SurveyFinds.place(b, b.nearX, b.nearY, b.nearZ, model.refX, model.refZ), L.target));
            }
        }
        // New-only mode keeps only rows that pass freshCount's test, so the strip's count equals
        // the ledger's length, and orders them by newest + echo, latest first.
        if (model.newOnly) {
            rows.removeIf(r -> {
                SurveyScene.Body b = r.find().body();
                return b.newest == Long.MIN_VALUE || model.now < b.newest
                    || model.now - (b.newest + b.echo) > 12000;
            });
            // Newest first.
            rows.sort((a, b) -> Long.compare(b.find().body().newest + b.find().body().echo,
                a.find().body().newest + a.find().body().echo));
            return rows;
        }
        // Otherwise every find is listed, nearest first by SurveyFinds.closer.
        rows.sort((a, b) -> SurveyFinds.closer(a.find(), b.find()));
        return rows;
    }

    /** The picked ledger row: the selected find, else the headline's, else the first; -1 with no rows. */
    public static int pickedRow(Model model, java.util.List<Row> rows) {
        // Rows are matched by body identity. A selection whose vein is filtered out of the rows
        // falls through to the headline's vein, then to row 0.
        if (rows.isEmpty()) return -1;
        if (model.selectedKey != Long.MIN_VALUE) {
            SurveyScene.Body body = bodyAt(model.scene, model.selectedKey);
            for (int i = 0; i < rows.size(); i++) if (rows.get(i).find().body() == body) return i;
        }
        Headline h = headline(model);
        if (h.find() != null) {
            for (int i = 0; i < rows.size(); i++)
                if (rows.get(i).find().body() == h.find().body()) return i;
        }
        return 0;
    }

    /** The finds tab laid out: the table with its chip row and ledger, and the picked find's column. */
    public record FindsLayout(Rect table, Rect chips, Rect ledger, Rect pick) {}

    public static FindsLayout findsLayout(Rect rect) {
        // The picked column takes the smaller of 200 units and 36% of the width; the chip row sits
        // 7 units above the ledger.
        float pickW = Math.min(200, rect.w * 0.36F);
        Rect table = new Rect(rect.x, rect.y, rect.w - pickW - 8, rect.h);
        Rect t = table.inset(8);
        return new FindsLayout(table, new Rect(t.x, t.y, t.w, CHIP_H),
            new Rect(t.x, t.y + CHIP_H + 7, t.w, t.h - CHIP_H - 7),
            new Rect(table.right() + 8, rect.y, pickW, rect.h));
    }

    /** How many rows the ledger's body holds. */
    public static int ledgerRows(Rect rect) {
        // Leaves room for the header and the scroll note (two micro lines) plus 9 units. With a
        // height of 150 and a 7-unit line that is (150 - 14 - 9) / 13 = 9 rows, never fewer than
        // 1.
        return Math.max(1, (int) ((rect.h - Text.lineHeight(0.75F) * 2 - 9) / ROW_H));
    }

    /**
     * The row list is built once and shared by the ledger and the picked column, so a row index
     * means the same find in both.
     */
    static void finds(PanelSurface g, Rect r, Model model, Hits hits) {
        FindsLayout l = findsLayout(r);
        Shapes.card(g, l.table(), 8, 0xFF111318, 0xFF242932);

        java.util.List<Row> rows = finds(model);
        filterChips(g, l.chips(), model, hits);

        ledger(g, l.ledger(), model, rows, model.ledgerScroll, hits);

        Shapes.card(g, l.pick(), 8, 0xFF111318, 0xFF242932);
        int picked = pickedRow(model, rows);
        // With no rows the column reads "No find picked."
        picked(g, l.pick().inset(8), model, picked < 0 ? null : rows.get(picked), hits);
    }

    /** Chips that narrow the ledger: the new-only chip while it is on, an All chip, and one per target
     * from the chip scroll on, ending in {@code +N} once the rest would not fit. */
    public static void filterChips(PanelSurface g, Rect r, Model model, Hits hits) {
        java.util.List<String> targets = legendOrder(model.scene);
        float x = r.x;
        if (model.newOnly) {
            // The new-only chip registers NEW_FINDS with index 1, while the strip's flag uses
            // index 0, so the two regions stay apart.
            Rect chip = chip(g, hits, model, Kind.NEW_FINDS, 1, "", 0, x, r.y,
                "New finds only (click for all)", true);
            x = chip.right() + 4;
        }
        // The scroll is clamped to the target range, so at least the last target chip can always
        // be reached.
        int from = Math.max(0, Math.min(model.chipScroll, Math.max(0, targets.size() - 1)));
        // Index -1 is the All chip, whose target is ""; it is never skipped by the scroll.
        for (int i = -1; i < targets.size(); i++) {
            if (i >= 0 && i < from) continue;
            String target = i < 0 ? "" : targets.get(i);
            String label = i < 0 ? "All" : SurveyFinds.station(target).toUpperCase(Locale.ROOT);
            // Target chips get 7 extra units for their swatch.
            float cw = g.textWidth(label, 0.75F) + (i < 0 ? 12 : 12 + 7);
            // Each chip must leave room for a "+N" tail unless it is the last one. When it would
            // not fit, the tail counts this target and every one after it, and the row stops.
            float more = i == targets.size() - 1 ? 0 : g.textWidth("+" + (targets.size() - i - 1), 0.75F) + 6;
            if (x + cw + more > r.right()) {
                g.text("+" + (targets.size() - i), x + 2, r.y + (r.h - Text.lineHeight(0.75F)) * 0.5F,
                    0xFF5F6773, 0.75F);
                break;
            }
            // Not the shared chip: this one carries a swatch.
            Rect chip = new Rect(x, r.y, cw, r.h);
            // The All chip is on exactly when there is no focus.
            boolean on = target.equals(model.focus);
            boolean hot = model.hover != null && model.hover.kind() == Kind.CHIP
                && model.hover.index() == i;
            if (on || hot) Shapes.roundedRect(g, chip, 4, on ? 0xFF1E222B : 0xFF171A21);
            Shapes.roundedRectOutline(g, chip, 4, 1, on || hot ? 0xFF323844 : 0xFF242932);
            float lx = chip.x + 6;
            if (i >= 0) {
                SurveyKit.swatch(g, new Rect(lx, chip.centerY() - 2.5F, 5, 5),
                    target, defaultKind(target));
                lx += 8;
            }
            g.text(label, lx, chip.y + (chip.h - Text.lineHeight(0.75F)) * 0.5F + 0.5F,
                on || hot ? 0xFFECEEF2 : 0xFF98A0AD, 0.75F);
            // Registered with index -1 for All and the target's list index otherwise; hover
            // matches on that index alone.
            hits.add(Kind.CHIP, i, target, 0, chip);
            x += cw + 4;
        }
    }

    /**
     * The ledger: a header, then one row per find from the scroll on: what it is, its blocks, which way
     * and how far, its Y, and when it was read or marked worked. Clicking a row picks the find.
     */
    public static void ledger(PanelSurface g, Rect r, Model model, java.util.List<Row> rows,
                              int scroll, Hits hits) {
        float[] col = ledgerColumns(r);
        float line = Text.lineHeight(0.75F);
        g.text("FIND", col[0], r.y, 0xFF5F6773, 0.75F);
        g.textRight("BLOCKS", col[2] - 6, r.y, 0xFF5F6773, 0.75F);
        g.text("ALONG THE GROUND", col[2], r.y, 0xFF5F6773, 0.75F);
        g.textRight("Y", col[4] - 6, r.y, 0xFF5F6773, 0.75F);
        g.textRight("READ", r.right(), r.y, 0xFF5F6773, 0.75F);
        Shapes.rect(g, r.x, r.y + line + 2, r.w, 1, 0xFF242932);

        float yy = r.y + line + 6;
        // Clamped so at least the last row stays on screen.
        int from = Math.max(0, Math.min(scroll, Math.max(0, rows.size() - 1)));
        int drawn = ledgerRows(r);
        int picked = pickedRow(model, rows);
        for (int i = from; i < rows.size() && i - from < drawn; i++) {
            Row row = rows.get(i);
            SurveyFinds.Find find = row.find();
            boolean on = i == picked;
            // The highlight and click band is 4 units wider on each side and starts 2 units above
            // the text.
            Rect band = new Rect(r.x - 4, yy - 2, r.w + 8, ROW_H);
            boolean hot = model.hover != null && model.hover.kind() == Kind.LEDGER_ROW
                && model.hover.index() == i;
            if (on || hot) Shapes.roundedRect(g, band, 3, on ? 0xFF171A21 : Tokens.alpha(0xFF171A21, 0.55F));
            SurveyKit.swatch(g, new Rect(col[0], yy + 1.5F, 5, 5), row.target(), find.body().kind);
            String matter = upper(row.target(), find.body().kind);
            // A worked find reads dim and struck through.
            boolean done = worked(model, find.body());
            g.text(Text.truncate(g, matter, col[1] - col[0] - 10, 1.0F), col[0] + 9, yy - 1,
                done ? 0xFF5F6773 : (on ? 0xFFECEEF2 : 0xFF98A0AD), 1.0F);
            // The strike line is no longer than the text, nor than the cut text's column.
            if (done) Shapes.rect(g, col[0] + 9, yy + 3,
                Math.min(col[1] - col[0] - 10, g.textWidth(matter, 1.0F)), 1, 0xFF5F6773);
            g.textRight(SurveyFinds.thousands(find.body().count), col[2] - 6, yy, 0xFF98A0AD, 0.75F);

            // Which way and how far, or "below" when it is under the panel.
            arrow(g, col[2] + 4, yy + 3.5F, 3.6F, find.bearing(), find.horiz() < 1.5 ? 0xFF5F6773 : 0xFF98A0AD);
            // A find less than 1.5 blocks away horizontally reads "below", and its needle is
            // dimmed.
            String dist = find.horiz() < 1.5 ? "below"
                : Math.round(find.horiz()) + " m " + SurveyFinds.compass(find.bearing());
            g.text(dist, col[2] + 11, yy, 0xFFECEEF2, 0.75F);

            g.textRight(String.valueOf(find.y()), col[4] - 6, yy, 0xFFECEEF2, 0.75F);

            // When the vein was last heard, bright while it is fresh.
            long worked = find.body().newest;
            // Both the "read" time and freshness use newest + echo, the same sum that freshCount
            // uses; the name worked here holds body.newest.
            long confirmed = worked == Long.MIN_VALUE ? Long.MIN_VALUE : worked + find.body().echo;
            boolean fresh = confirmed != Long.MIN_VALUE && model.now >= worked
                && model.now - confirmed <= 12000;
            // A worked find shows when it was marked instead.
            Long mark = model.worked.get(keyOf(find));
            String when = mark != null ? "worked " + SurveyFinds.ago(model.now, mark)
                : SurveyFinds.ago(model.now, confirmed);
            g.textRight(when, r.right(), yy,
                mark != null ? 0xFF5F6773 : (fresh ? 0xFFECEEF2 : 0xFF5F6773), 0.75F);

            // Registered with the row's absolute index in rows, not its place on screen, and keyed
            // by position, so a scroll does not change what a row names.
            hits.add(Kind.LEDGER_ROW, i, row.target(), keyOf(find), band);
            yy += ROW_H;
        }

        // The range note appears only when rows lie outside the window: 25 rows, 9 shown from 10
        // reads "11 to 19 of 25, scroll for more".
        if (rows.isEmpty()) {
            g.text("Nothing found of the targets shown.", r.x, yy, 0xFF5F6773, 1.0F);
        } else if (from > 0 || from + ledgerRows(r) < rows.size()) {
            // The range shown, only when the ledger does not fit.
            g.textRight(String.format(Locale.ROOT, "%d to %d of %d, scroll for more",
                from + 1, Math.min(rows.size(), from + ledgerRows(r)), rows.size()),
                r.right(), r.bottom() - line, 0xFF5F6773, 0.75F);
        }
    }

    /** The ledger columns, by fractions of its width. */
    public static float[] ledgerColumns(Rect r) {
        // The column edges sit at 0%, 30%, 44%, 66% and 80% of the width.
        return new float[] {r.x, r.x + r.w * 0.30F, r.x + r.w * 0.44F, r.x + r.w * 0.66F, r.x + r.w * 0.80F};
    }

    /** A compass needle at a point, pointing {@code bearing} degrees clockwise from north. */
    public static void arrow(PanelSurface g, float cx, float cy, float len, double bearing, int colour) {
        // Screen y grows downward, so north maps to -y: a bearing of 90 gives dx 1 and dz 0,
        // pointing right. The tip is len ahead, the base 0.7 len behind, and the half-width is
        // 0.55 len.
        double a = Math.toRadians(bearing);
        float dx = (float) Math.sin(a), dz = (float) -Math.cos(a);
        float tipX = cx + dx * len, tipY = cy + dz * len;
        float baseX = cx - dx * len * 0.7F, baseY = cy - dz * len * 0.7F;
        float px = -dz * len * 0.55F, py = dx * len * 0.55F;
        g.tri(tipX, tipY, colour, baseX + px, baseY + py, colour, baseX - px, baseY - py, colour);
    }

    /**
     * The picked find's column: what it is and how much, which way and how deep, when it was read, the
     * pin, show and worked chips, and a close-up of the vein when there is room for one.
     */
    static void picked(PanelSurface g, Rect r, Model model, Row row, Hits hits) {
        if (row == null) {
            g.text("No find picked.", r.x, r.y, 0xFF5F6773, 1.0F);
            return;
        }
        SurveyFinds.Find find = row.find();
        SurveyScene.Body b = find.body();

        SurveyKit.swatch(g, new Rect(r.x, r.y + 2, 7, 7), row.target(), b.kind);
        g.text(Text.truncate(g, upper(row.target(), b.kind), r.w - 12, 1.5F), r.x + 12, r.y, 0xFFECEEF2, 1.5F);
        float yy = r.y + Text.lineHeight(1.5F) + 4;
        // A single block reads "1 block, Y 12", and a vein spanning heights reads "340 blocks, Y
        // 10 to 14".
        String amount = SurveyFinds.thousands(b.count) + (b.count == 1 ? " block" : " blocks")
            + ", Y " + b.minY + (b.maxY != b.minY ? " to " + b.maxY : "");
        g.text(Text.truncate(g, amount, r.w, 1.0F), r.x, yy, 0xFF98A0AD, 1.0F);
        yy += Text.lineHeight(1.0F) + 6;

        // Which way and how far from this panel, large, with a needle, then how deep to dig.
        g.text("FROM THIS PANEL", r.x, yy, 0xFF5F6773, 0.75F);
        yy += Text.lineHeight(0.75F) + 2;
        String way = find.horiz() < 1.5 ? "Straight below" : Math.round(find.horiz()) + " m " + SurveyFinds.compass(find.bearing());
        g.text(way, r.x, yy, 0xFFECEEF2, 2.0F);
        arrow(g, r.right() - 10, yy + 8, 7, find.bearing(), 0xFFECEEF2);
        yy += Text.lineHeight(2.0F) + 2;
        g.text("dig to Y " + find.y(), r.x, yy, 0xFF98A0AD, 1.0F);
        yy += Text.lineHeight(1.0F) + 6;

        // When the vein was read, and a warning once the read is old.
        long confirmed = b.newest == Long.MIN_VALUE ? Long.MIN_VALUE : b.newest + b.echo;
        // A read is stale when more than 288000 ticks have passed since the newest hearing; the
        // earliest hearing is added only when it differs.
        boolean stale = model.now - b.newest > 288000;
        String said = "Read " + SurveyFinds.ago(model.now, confirmed) + " ago"
            + (b.oldest != b.newest ? ", first " + SurveyFinds.ago(model.now, b.oldest) + " ago" : "")
            + (stale ? "; strike again to refresh" : "");
        g.text(Text.truncate(g, said, r.w, 0.75F), r.x, yy, stale ? 0xFFFBBF24 : 0xFF5F6773, 0.75F);
        yy += Text.lineHeight(0.75F) + 6;

        // Pinning the find to the face, and showing it in the scan.
        long key = BlockPos.asLong(find.x(), find.y(), find.z());
        // Pinned only when the pin resolves, through bodyAt, to this very body.
        boolean pinned = model.pin != Long.MIN_VALUE && pinned(model) != null
            && pinned(model).body() == b;
        // Pin, show and worked chips all carry the find's packed position as key and its target,
        // so their handlers can tell which find was meant.
        Rect pin = chip(g, hits, model, Kind.PIN, 0, row.target(), key, r.x, yy,
            pinned ? "Pinned to the face" : "Pin to the face", pinned);
        chip(g, hits, model, Kind.SHOW_IN_SCAN, 0, row.target(), key, pin.right() + 4, yy, "Show in scan", false);
        yy += CHIP_H + 4;

        // Marking the find worked, or taking the mark off.
        boolean achieved = worked(model, b);
        chip(g, hits, model, Kind.WORKED, 0, row.target(), key, r.x, yy,
            achieved ? "Worked: take the mark off" : "Mark worked", achieved);
        yy += CHIP_H + 6;

        // The close-up, only when at least 60 units of height are left for it.
        Rect window = new Rect(r.x, yy, r.w, r.bottom() - yy);
        // Below 60 units of remaining height, the column ends with the chips.
        if (window.h < 60) return;
        Shapes.roundedRect(g, window, 6, 0xFF0A0B0E);
        SurveyKit.Scan sc = scanOptions(model, 0.75F);
        sc.focus = row.target();
        sc.room = false;
        sc.callouts = false;
        sc.ruler = false;
        sc.rigs = false;
        sc.ground = 0xFF0A0B0E;
        // Not turned by the page's own centre and zoom.
        sc.selected = b;
        sc.centre = null;
        sc.zoom = 1;
        // Framed off the vein's own box, at least 12 blocks either side.
        SurveyScene.Body body = b;
        // The frame is at least 12 blocks either side of the centre, and otherwise the larger
        // horizontal extent plus 16. A vein 10 wide in X gets x from cx - 26 to cx + 26 and y from
        // cy - 15.6 to cy + 15.6.
        double span = Math.max(12, Math.max(body.maxX - body.minX, body.maxZ - body.minZ) + 16);
        sc.frame = new double[] {body.cx - span, body.cy - span * 0.6, body.cz - span,
            body.cx + span, body.cy + span * 0.6, body.cz + span};
        sc.terrain = false;
        sc.bowls = false;
        sc.glow = false;
        sc.budget = 900;
        sc.cloud = 500;
        // Only the veins of this find's target that touch the frame are drawn.
        SurveyKit.scan(g, window.inset(4), closeUp(model.scene, body, sc.frame), sc);
    }

    /** The close-up's scene: the veins of the find's target inside its frame, cached against the scene
     * and the find it was built for. */
    private static SurveyScene closeUpFrom, closeUp;
    private static SurveyScene.Body closeUpOf;

    /**
     * The cache hit test uses the scene and body by identity; frame is used only when the scene is
     * built.
     */
    static synchronized SurveyScene closeUp(SurveyScene scene, SurveyScene.Body body, double[] frame) {
        if (scene == closeUpFrom && body == closeUpOf && closeUp != null) return closeUp;
        java.util.List<SurveyScene.Body> veins = new java.util.ArrayList<>();
        SurveyScene.Layer L = scene.layer(body.target);
        if (L != null) {
            for (SurveyScene.Body b : L.bodies) {
                if (b.maxX < frame[0] || b.minX > frame[3] || b.maxY < frame[1] || b.minY > frame[4]
                    || b.maxZ < frame[2] || b.minZ > frame[5]) continue;
                veins.add(b);
            }
        }
        closeUpFrom = scene;
        closeUpOf = body;
        // A one-layer scene with the same stamp and build tick; the other two lists are empty and
        // its surface is NONE.
        closeUp = new SurveyScene(scene.stamp, scene.builtAt,
            java.util.List.of(new SurveyScene.Layer(body.target, veins)), java.util.List.of(),
            java.util.List.of(), SurveyScene.Surface.NONE);
        return closeUp;
    }

    // ---------------------------------------------------------------------------------------------
    // History: the echo log, the ground read, and the rigs.
    // ---------------------------------------------------------------------------------------------

    /** The History tab laid out: the echo log on the left, the coverage map and the rig list right. */
    public record HistoryLayout(Rect logCard, Rect mapCard, Rect rigsCard) {}

    public static HistoryLayout historyLayout(Rect rect) {
        // The rig column takes the smaller of 224 units and 40% of the width. The map is at least
        // 110 high, so a 180-high rect leaves the rig card 62.
        float rigW = Math.min(224, rect.w * 0.40F);
        Rect logCard = new Rect(rect.x, rect.y, rect.w - rigW - 8, rect.h);
        float mapH = Math.max(110, rect.h * 0.56F);
        Rect mapCard = new Rect(logCard.right() + 8, rect.y, rigW, mapH);
        return new HistoryLayout(logCard, mapCard,
            new Rect(mapCard.x, mapCard.bottom() + 8, rigW, rect.h - mapH - 8));
    }

    /**
     * The history tab paints three cards: the echo log with its scroll, the coverage map, then the
     * rig list.
     */
    static void history(PanelSurface g, Rect r, Model model, Hits hits) {
        HistoryLayout l = historyLayout(r);
        Shapes.card(g, l.logCard(), 8, 0xFF111318, 0xFF242932);
        echoLog(g, l.logCard().inset(8), model, 0.75F, model.logScroll, hits);
        Shapes.card(g, l.mapCard(), 8, 0xFF111318, 0xFF242932);
        coverage(g, l.mapCard().inset(8), model);
        Shapes.card(g, l.rigsCard(), 8, 0xFF111318, 0xFF242932);
        rigList(g, l.rigsCard().inset(8), model, hits);
    }

    /**
     * Every blow the rigs struck, newest first: one block per blow, its target, rig, reach, what it found
     * and when, with its seismogram beneath.
     */
    public static void echoLog(PanelSurface g, Rect r, Model model, float micro, int scroll, Hits hits) {
        g.text("EVERY BLOW, NEWEST FIRST", r.x, r.y, 0xFF5F6773, micro);

        // Hides the blows so far on this panel, or shows them again.
        boolean wiped = model.since != Long.MIN_VALUE;
        // One chip toggles between the two states; it is filled while blows are hidden.
        String label = wiped ? "Show every blow" : "Hide blows so far (this panel)";
        chip(g, hits, model, wiped ? Kind.SHOW_ALL : Kind.HIDE_BEFORE, 0, "", 0,
            r.right() - g.textWidth(label, 0.75F) - 12, r.y - 3, label, wiped);

        float line = Text.lineHeight(micro);
        // Each entry is one text line plus 19 units, room for the 13-unit seismogram below it.
        float row = line + 19;
        float yy = r.y + line + 8;
        // A reversed copy, so the last entry of scene.bowls is listed first and the scene's own
        // list is left alone.
        java.util.List<SurveyScene.Bowl> bowls = new java.util.ArrayList<>(model.scene.bowls);
        java.util.Collections.reverse(bowls);
        int from = Math.max(0, Math.min(scroll, Math.max(0, bowls.size() - 1)));
        for (int i = from; i < bowls.size(); i++) {
            SurveyScene.Bowl b = bowls.get(i);
            // Drawing stops at the first entry that would overflow; there is no count of the ones
            // below.
            if (yy + row > r.bottom()) break;

            int kind = defaultKind(b.target);
            int rig = rigNumber(model, b.x, b.y, b.z);
            SurveyKit.swatch(g, new Rect(r.x, yy + 1.5F, 5, 5), b.target, kind);
            String head = SurveyFinds.station(b.target) + ", R" + rig + ", " + b.reach + " m"
                + (b.done && b.front + 0.001F < b.reach ? ", cut short" : b.full ? ", book full" : "");
            String echoes = (b.veins == 0 ? "nothing found"
                : b.veins + " " + SurveyFinds.plural(b.target, b.veins)) + ", "
                + SurveyFinds.ago(model.now, b.at);
            float aw = g.textWidth(echoes, micro);
            g.text(Text.truncate(g, head, r.w - aw - 18, 1.0F), r.x + 9, yy - 1, 0xFF98A0AD, 1.0F);
            g.textRight(echoes, r.right(), yy, 0xFF5F6773, micro);
            seismogram(g, new Rect(r.x + 9, yy + line + 3, r.w - 9, 13), model, b, 1.0F);
            yy += row;
        }
        if (wiped && model.scene.bowls.isEmpty()) {
            g.text("Every blow before " + SurveyFinds.ago(model.now, model.since) + " ago is hidden on this panel.",
                r.x, yy, 0xFF5F6773, 1.0F);
        }
    }

    /**
     * One blow's veins as a row of ticks along its listening time, taller for bigger veins and coloured
     * by what they are.
     */
    static void seismogram(PanelSurface g, Rect strip, Model model, SurveyScene.Bowl b, float micro) {
        Shapes.rect(g, strip.x, strip.bottom() - 1, strip.w, 1, 0xFF323844);
        // A mark at the start for the blow itself.
        Shapes.rect(g, strip.x, strip.y, Math.max(1, micro * 1.5F), strip.h - 1, Tokens.alpha(0xFF98A0AD, 0.8F));

        // A vein's column is its echo as a fraction of this listening time.
        float ticks = SeismicWave.listenTicks(b.reach);
        // One column per three units of the strip's width.
        int columns = Math.max(1, (int) ((strip.w - 4) / 3));
        float[] height = new float[columns];
        int[] shade = new int[columns];
        for (var layer : model.scene.layers) {
            if (!layer.target.equals(b.target)) continue;
            for (var _b : layer.bodies) {
                // Only veins of the blow's target whose newest hearing is this blow's tick are
                // plotted.
                if (_b.newest != b.at) continue;
                // With echo 50, 200 listening ticks and 65 columns, the vein goes in column 16;
                // late echoes are clamped into the last column.
                int c = Math.min(columns - 1, (int) (Math.min(1, _b.echo / ticks) * columns));
                // Height is 2 + 2.4 * ln(1 + count), capped one unit under the strip: a count of
                // 100 gives about 13.1, cut to 12 in a 13-unit strip.
                float h = (float) Math.min(strip.h - 1, 2 + Math.log(1 + _b.count) * 2.4);
                // Only the tallest vein per column is kept, with its colour.
                if (h > height[c]) {
                    height[c] = h;
                    shade[c] = Tokens.alpha(SurveyKit.colour(layer.target, _b.kind), 0.9F);
                }
            }
        }
        float colW = (strip.w - 4) / columns;
        for (int c = 0; c < columns; c++) {
            if (height[c] <= 0) continue;
            Shapes.rect(g, strip.x + 2 + c * colW, strip.bottom() - 1 - height[c],
                Math.max(1, micro), height[c], shade[c]);
        }
    }

    /** The keyed rig's number, else where it sits among the known ones, otherwise `0`. */
    public static int rigNumber(Model model, int x, int y, int z) {
        // The recorded number wins. Otherwise it is the rig's 1-based place in scene.rigs, and 0
        // when the position matches no rig.
        Integer numbered = model.rigNumbers.get(ArchiveBlow.key(x, y, z));
        if (numbered != null) return numbered;

        for (int i = 0; i < model.scene.rigs.size(); i++) {
            SurveyScene.Rig rig = model.scene.rigs.get(i);
            if (rig.x == x && rig.y == y && rig.z == z) return i + 1;
        }
        return 0;
    }

    /** The index of a bowl's rig among the scene's rigs, 0 when none matches. */
    static int rigIndex(SurveyScene scene, SurveyScene.Bowl b) {
        for (int i = 0; i < scene.rigs.size(); i++) {
            if (scene.rigs.get(i).x == b.x && scene.rigs.get(i).y == b.y && scene.rigs.get(i).z == b.z) return i;
        }
        return 0;
    }

    /**
     * The ground the rigs have read, as a plan from above: one ring per rig and target at the reach it
     * recorded, fading as its last blow falls behind the newest, and a dot for this panel.
     */
    static void coverage(PanelSurface g, Rect r, Model model) {
        g.text("GROUND READ", r.x, r.y, 0xFF5F6773, 0.75F);
        Rect surface = new Rect(r.x, r.y + Text.lineHeight(0.75F) + 6,
            r.w, r.h - Text.lineHeight(0.75F) * 2 - 14);

        SurveyKit.Scan sc = scanOptions(model, 0.75F);
        sc.yaw = 0;
        sc.pitch = 90;
        sc.zoom = 1;
        sc.centre = null;
        sc.callouts = false;
        sc.ruler = false;
        // Only the terrain is drawn; the rings are painted over it below.
        sc.terrain = true;
        sc.terrainStep = 2;
        sc.bowls = false;
        sc.budget = 0;
        sc.cloud = 0;
        sc.here = false;
        // Hiding every surveyed target, with zero budgets, leaves only terrain from the scan; the
        // camera it returns is used to place the rings.
        sc.hidden = java.util.Set.copyOf(model.scene.targetsSurveyed());
        ScanCamera camera = SurveyKit.scan(g, surface, model.scene, sc);

        double[] at = new double[3];
        // Ages are measured against the newest blow.
        long now = model.scene.newestBlow();
        // Per rig and target, the bowl that recorded the widest reach, and the time of the last blow.
        Map<String, SurveyScene.Bowl> current = new LinkedHashMap<>();
        Map<String, Long> last = new HashMap<>();
        for (SurveyScene.Bowl b : model.scene.bowls) {
            // The map key joins position and target ("x,y,z,target"), so one rig struck at two
            // targets gets two rings.
            String place = b.x + "," + b.y + "," + b.z + "," + b.target;
            SurveyScene.Bowl seen = current.get(place);
            // The ring keeps the bowl with the largest recorded reach, while last keeps the latest
            // blow tick for the same key.
            if (seen == null || b.recorded > seen.recorded) current.put(place, b);
            last.merge(place, b.at, Math::max);
        }
        // The rings share a budget of corners, at least 12 each.
        int sides = Math.max(12, 576 / Math.max(1, current.size()));
        for (var e : current.entrySet()) {
            SurveyScene.Bowl b = e.getValue();
            camera.project(b.x + 0.5, b.y, b.z + 0.5, at);
            double radius = b.recorded * camera.scale;
            // Alpha falls linearly with age over 432000 ticks and never drops below 0.25.
            float age = (float) Math.max(0.25,
                1 - Math.max(0, now - last.get(e.getKey())) / 432000.0);
            SurveyKit.ellipse(g, surface, at[0], at[1], radius, radius, 0, Math.PI * 2, 1,
                Tokens.alpha(SurveyKit.colour(b.target, defaultKind(b.target)), 0.75F * age), 0, sides);
        }
        camera.project(model.refX, model.refY, model.refZ, at);
        // The panel dot, and its caption below, appear only when the projected panel lands at
        // least 4 units inside the map.
        boolean here = surface.inset(4).contains(at[0], at[1]);
        if (here) SurveyKit.ellipse(g, surface, at[0], at[1], 3, 3, 0, Math.PI * 2, 1, 0xFFFF5C90, 0);

        long oldest = Long.MAX_VALUE;
        for (SurveyScene.Bowl b : model.scene.bowls) oldest = Math.min(oldest, b.at);
        float line = Text.lineHeight(0.75F);
        float ly = r.bottom() - line;
        float lx = r.x;
        if (here) {
            SurveyKit.ellipse(g, r, lx + 4.5, ly + line * 0.5 - 0.5, 2.5, 2.5, 0, Math.PI * 2, 1, 0xFFFF5C90, 0);
            g.text("this panel", lx + 10, ly, 0xFF98A0AD, 0.75F);
            lx += 10 + g.textWidth("this panel   ", 0.75F);
        }
        g.text(Text.truncate(g, model.scene.bowls.size() + " blows, the oldest "
            + SurveyFinds.ago(model.now, oldest) + " ago", r.right() - lx, 0.75F),
            lx, ly, 0xFF5F6773, 0.75F);
    }

    /**
     * Lists the scene's rigs from the rig scroll on: number, target, radius, distance and bearing,
     * plus live state for linked rigs or a forget chip for remembered ones.
     */
    static void rigList(PanelSurface g, Rect r, Model model, Hits hits) {
        g.text("RIGS", r.x, r.y, 0xFF5F6773, 0.75F);
        float yy = r.y + Text.lineHeight(0.75F) + 5;
        float row = Text.lineHeight(1.0F) + 5;
        // `seen` is the 1-based index of the rig, which rows above the scroll point skip by.
        int seen = 0;
        for (SurveyScene.Rig rig : model.scene.rigs) {
            seen++;
            if (seen <= model.rigScroll) continue;
            // The overflow note counts this rig and every rig after it.
            if (yy + row > r.bottom()) {
                g.textRight("+" + (model.scene.rigs.size() - seen + 1) + ", scroll",
                    r.right(), yy, 0xFF5F6773, 0.75F);
                break;
            }

            long key = BlockPos.asLong(rig.x, rig.y, rig.z);
            // The rig's live target when it has reported one, else the one it was surveyed with.
            SeismicLinks.RigState state = model.rigStates.get(key);
            // A live state with a non-empty target overrides the target the rig was surveyed with.
            String target = state != null && !state.target().isEmpty() ? state.target() : rig.target;
            int kind = defaultKind(target);
            if (!target.isEmpty()) {
                SurveyKit.swatch(g, new Rect(r.x, yy + 2, 5, 5), target, kind);
            }
            g.text("R" + rigNumber(model, rig.x, rig.y, rig.z), r.x + 9, yy,
                rig.linked ? 0xFFECEEF2 : 0xFF5F6773, 1.0F);

            // The target, radius, and how far and which way the rig is from this panel.
            float x = r.x + 9 + g.textWidth("R00 ", 1.0F);
            double ddx = rig.x + 0.5 - model.refX, ddz = rig.z + 0.5 - model.refZ;
            // The horizontal distance from the panel's centre to the rig block's centre, rounded
            // to whole metres, followed by its compass point.
            String bearing = Math.round(Math.sqrt(ddx * ddx + ddz * ddz)) + " m "
                + SurveyFinds.compass(SurveyFinds.bearing(model.refX, model.refZ, rig.x + 0.5, rig.z + 0.5));
            String line = (target.isEmpty() ? "untuned" : station(target))
                + (state != null ? " " + state.radius() + " m" : "")
                    + ", " + bearing;
            if (!rig.linked) {
                // A remembered rig that is no longer linked can be forgotten with two clicks.
                boolean armed = model.armed == key;
                String forget = armed ? "Click again to forget" : "Forget";
                // Keyed by the rig's packed position, with its 0-based list index. The chip is
                // filled and re-captioned while model.armed holds that same key.
                Rect btn = chip(g, hits, model, Kind.FORGET, seen - 1, "", key,
                    r.right() - g.textWidth(forget, 0.75F) - 12, yy - 2, forget, armed);
                g.text(Text.truncate(g, line + ", remembered", btn.x - x - 4, 0.75F),
                    x, yy + 1, 0xFF5F6773, 0.75F);
            } else {
                String words = stateWords(state);
                float right = g.textWidth(words, 0.75F);
                g.text(Text.truncate(g, line, r.right() - x - right - 8, 0.75F), x, yy + 1, 0xFF98A0AD, 0.75F);
                g.textRight(words, r.right(), yy + 1, stateInk(state), 0.75F);
            }
            yy += row;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Shared words.
    // ---------------------------------------------------------------------------------------------

    /** A target's station name in upper case. */
    public static String station(String target) {
        return SurveyFinds.station(target).toUpperCase(Locale.ROOT);
    }

    /** What a rig's state says, in the panel's own words. */
    public static String stateWords(SeismicLinks.RigState s) {
        // A null state, with no report yet, reads "linked".
        if (s == null) return "linked";
        String words = switch (SeismicRig.State.of(s.state())) {
            case READY -> "ready";
            case CHARGING -> "charging " + s.chargePct() + "%";
            case WAITING -> "no power, " + s.chargePct() + "%";
            case SHED -> "shed, " + s.chargePct() + "%";
            case NO_GROUND -> "no ground";
            case DROPPING -> "dropping";
            // Any state not listed above reads "untuned".
            default -> "untuned";
        };
        return words;
    }

    /** One colour per rig state. */
    static int stateInk(SeismicLinks.RigState s) {
        // A null state gets the same grey as the untuned default.
        if (s == null) return 0xFF5F6773;
        return switch (SeismicRig.State.of(s.state())) {
            case READY -> 0xFF34D399;
            case CHARGING, DROPPING -> 0xFFECEEF2;
            case WAITING, SHED -> 0xFFFBBF24;
            case NO_GROUND -> 0xFFFF5A47;
            default -> 0xFF5F6773;
        };
    }

    /** Sentence case: the first letter in upper case. */
    static String cap(String s) {
        // An empty string is returned as is; otherwise only the first character changes.
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

}
