/*
 * Keeps one CPU-side image and GPU texture per capacitor bank controller and face width, and
 * paints a pixel-art status face onto it. getOrUpdateTexture is the single entry point: it finds
 * or builds the cache entry, reads the controller into a Face, hashes the displayed state with
 * signatureOf, and repaints through drawFace only when that hash changes and the redraw gate
 * allows it. drawFace splits the face into a bezel, a segmented charge column and an instrument
 * area, which drawInstrument divides into title, louvers, distribution ruler and the drawModule
 * readouts. The static ENTRIES map is shared by all calls and is trimmed by a sweep every
 * CLEANUP_INTERVAL calls; disposeAll releases everything.
 */
package com.alsator.renderer;

import com.alsator.blockentity.CapacitorBankBE;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * Draws the dynamic Capacitor Bank face -- the charge column, the status lamp, the title, the
 * charge and flow readouts -- on one CPU {@link FaceCanvas} per controller, baked into a pixel
 * buffer sized to the face and re-uploaded as a {@link DynamicTexture} only when the displayed
 * value has actually changed.
 *
 * <p>Key design points:
 * <ul>
 *   <li>Freshness is bounded, not continuous: the panel repaints at most every
 *       {@link #MIN_REDRAW_TICKS} ticks, and only when a digest of the displayed state changed.</li>
 *   <li>Entries that are not read for {@link #MAX_IDLE_TICKS} ticks are disposed by a periodic
 *       sweep.</li>
 * </ul>
 */
@OnlyIn(Dist.CLIENT)
public final class CapacitorBankTextureManager {

    /** Texels per block of face. */
    private static final int TEXELS_PER_BLOCK = 128;

    /** Upper bound on either texture dimension. */
    private static final int MAX_TEXTURE_DIMENSION = 1024;

    /** Minimum spacing between repaints, in ticks. */
    private static final int MIN_REDRAW_TICKS = 2;

    /** Ticks an entry may go unread before the sweep disposes it. */
    private static final int MAX_IDLE_TICKS = 400;

    /** Calls between stale-entry sweeps. */
    private static final int CLEANUP_INTERVAL = 200;

    /** Outer margin, in blocks. */
    private static final float MARGIN = 0.1f;

    /** Layout metrics, in blocks. */
    private static final float BEZEL = 0.055f;
    /**
     * Nominal text line height and spacing between laid-out items; the title, the amounts and the
     * foot line all scale their text from LINE.
     */
    private static final float LINE = 0.115f;
    private static final float GAP = 0.07f;

    /**
     * Title variants from longest to shortest; textFitted draws the first that fits, and if none
     * fits it shrinks the last one.
     */
    private static final String[] TITLES = {"CAPACITOR BANK", "CAP. BANK", "BANK"};

    // Palette, 0xAARRGGBB.
    private static final int COL_WELL = 0xFF070A0E;        // recessed separators
    private static final int COL_PANEL = 0xFF10161D;       // the gauge module's panel
    private static final int COL_GAP = 0xFF0D1218;         // grooves between column cells
    private static final int COL_BEZEL = 0xFF6E5530;       // the frame
    private static final int COL_BEZEL_LIT = 0xFF9C7A42;   // ... while the bank holds charge
    private static final int COL_SCREW = 0xFF3D4653;
    private static final int COL_EMPTY = 0xFF171E26;       // an unlit segment
    private static final int COL_HEADER = 0xFF1A222C;      // title block fill
    private static final int COL_LABEL = 0xFF6E8093;       // labels and secondary text
    private static final int COL_VALUE = 0xFFD8E4EE;       // readout values
    private static final int COL_RULE = 0xFF2A3541;        // divider rules and module frame
    private static final int COL_LOUVER = 0xFF141A21;
    private static final int COL_LOUVER_EDGE = 0xFF2B3642;

    /**
     * Cache key -- the controller plus the painted width. A height change retires the entry and
     * allocates a new one of the right size.
     */
    private record Key(BlockPos controller, int faceWidth) {}

    /** One cache entry: the live image, its GPU mirror, and the bookkeeping the sweep needs. */
    private static final class Entry {
        /**
         * The image is painted in place by drawFace and pushed to the GPU by texture.upload();
         * location is the handle callers draw with.
         */
        NativeImage image;
        DynamicTexture texture;
        ResourceLocation location;
        int faceWidth;
        /**
         * Compared with the requested height on every call, because the height is not part of the
         * Key.
         */
        int height;
        /**
         * Game tick of the last getOrUpdateTexture call for this entry; cleanupStale compares it
         * with MAX_IDLE_TICKS.
         */
        long lastAccessTick;
        /** Minimum-spacing bookkeeping only. */
        long lastDrawTick = Long.MIN_VALUE;
        /**
         * Sentinel digest that a fresh entry holds before its first paint, so the first computed
         * signature normally differs and triggers a paint.
         */
        int signature = Integer.MIN_VALUE;
    }

    /**
     * Shared by every controller and only touched from the static methods below; entries leave it
     * through the height-change path, cleanupStale or disposeAll.
     */
    private static final Map<Key, Entry> ENTRIES = new HashMap<>();
    /**
     * Counts calls to getOrUpdateTexture, not ticks; the sweep runs on every 200th call.
     */
    private static int cleanupCounter;

    /**
     * Static utility holder; never instantiated.
     */
    private CapacitorBankTextureManager() {}

    /**
     * Updates the controller's cached panel image (if its state changed) and returns the texture to
     * draw it with, or {@code null} when the dimensions are degenerate or the texture could not be
     * created -- callers must treat null as "skip the face this frame".
     *
     * @param faceWidth width of the face, in blocks
     * @param height    height of the face, in blocks
     */
    @Nullable
    public static ResourceLocation getOrUpdateTexture(CapacitorBankBE be, int faceWidth, int height) {
        // Zero or negative sizes would give an empty image, so the face is skipped.
        if (faceWidth <= 0 || height <= 0) return null;

        Key key = new Key(be.getBlockPos(), faceWidth);
        Entry e = ENTRIES.get(key);
        // An entry with the same controller and width but a different height cannot be reused,
        // since its image has the old number of texel rows.
        if (e != null && e.height != height) {
            // The old pixel buffer is the wrong shape for the new height, so it is retired and
            // the entry rebuilt.
            dispose(e);
            ENTRIES.remove(key);
            e = null;
        }
        if (e == null) {
            // create returns null if the image or texture cannot be built; nothing is cached in
            // that case, so the next call tries again.
            e = create(be.getBlockPos(), faceWidth, height);
            if (e == null) return null;
            ENTRIES.put(key, e);
        }
        long now = gameTime();
        // Stamped before any drawing so that even frames which skip the repaint keep the entry
        // alive against the sweep.
        e.lastAccessTick = now;

        Face face = read(be);
        int signature = signatureOf(face);
        // Both tests must pass: an unchanged digest never repaints, and a changed digest still
        // waits for FaceRedrawGate given the last draw tick and MIN_REDRAW_TICKS.
        if (signature != e.signature && FaceRedrawGate.due(now, e.lastDrawTick, MIN_REDRAW_TICKS)) {
            e.signature = signature;
            e.lastDrawTick = now;
            // The canvas spans the face in blocks (0..faceWidth by 0..height), so all drawing code
            // below works in block units rather than texels.
            drawFace(new FaceCanvas(e.image, 0f, 0f, faceWidth, height), face, faceWidth, height);
            // Uploads the whole repainted image to the GPU texture; skipped frames reuse the last
            // upload.
            e.texture.upload();
        }

        // The counter is static, so one busy controller can trigger the sweep that removes other,
        // idle controllers.
        if (++cleanupCounter >= CLEANUP_INTERVAL) {
            cleanupCounter = 0;
            cleanupStale(now);
        }

        return e.location;
    }

    /**
     * The displayed state, read from one controller. {@code managedSettlePct} and
     * {@code managedFullTicks} are {@code -1} when unknown.
     */
    record Face(float fill, int stored, int capacity, int rate, int in, int out, int enduranceTicks,
                boolean managed, int managedSettlePct, int managedFullTicks) {
        /** A plain (unmanaged) face. */
        Face(float fill, int stored, int capacity, int rate, int in, int out, int enduranceTicks) {
            // The managed fields get -1 sentinels, which signatureOf and drawModule treat as
            // unknown.
            this(fill, stored, capacity, rate, in, out, enduranceTicks, false, -1, -1);
        }
    }

    static Face read(CapacitorBankBE be) {
        // Every value comes from the controller's group-level accessors, so all the drawing below
        // works from this one snapshot.
        return new Face(be.groupFillFraction(), be.groupEnergy(), be.groupCapacity(),
            be.chargeRatePerTick(), be.chargeFePerTick(), be.dischargeFePerTick(),
            be.enduranceTicks(), be.isManaged(), be.managedSettlePct(), be.managedFullInTicks());
    }

    /**
     * The dedup digest. Every value it folds in is quantised to what can change the face:
     * <ul>
     *   <li>fill in 1/1024 steps;</li>
     *   <li>the energy and flow figures through {@link #compactKey};</li>
     *   <li>endurance and fill-to-full times in whole seconds;</li>
     *   <li>the managed flag and settle percentage.</li>
     * </ul>
     */
    static int signatureOf(Face face) {
        // Fill is clamped to 0..1 and rounded to 1/1024 steps; for example fill 0.5 gives 512.
        int h = Math.round(Mth.clamp(face.fill(), 0f, 1f) * 1024f);
        // Each term is folded in with the usual multiply-by-31 hash, so the order of terms matters
        // and must stay fixed.
        h = h * 31 + compactKey(face.stored());
        h = h * 31 + compactKey(face.capacity());
        // The rate sign is hashed apart from its magnitude because compactKey is given the
        // absolute value; +500 and -500 then differ only in the sign term.
        h = h * 31 + Integer.signum(face.rate());
        h = h * 31 + compactKey(Math.abs(face.rate()));
        h = h * 31 + Integer.signum(face.in());
        h = h * 31 + compactKey(face.in());
        h = h * 31 + Integer.signum(face.out());
        h = h * 31 + compactKey(face.out());
        // Endurance counts in whole seconds at 20 ticks each: 39 ticks gives 1 and 40 gives 2;
        // negative (no estimate) becomes -1.
        h = h * 31 + (face.enduranceTicks() < 0 ? -1 : face.enduranceTicks() / 20);
        h = h * 31 + (face.managed() ? 1 : 0);
        // The settle percentage goes in raw, including its -1 unknown value.
        h = h * 31 + face.managedSettlePct();
        h = h * 31 + (face.managedFullTicks() < 0 ? -1 : face.managedFullTicks() / 20);
        return h;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // The face: a charge column and an instrument panel, side by side.
    // ─────────────────────────────────────────────────────────────────────────

    static void drawFace(FaceCanvas cv, Face face, int faceWidth, int height) {
        // Clearing to transparent black leaves the MARGIN strip outside the bezel see-through.
        cv.clear(0x00000000);

        float w = faceWidth, h = height;
        float fill = face.fill();
        int charge = chargeColour(fill);

        // Inner rectangle inside margin and bezel; for a face 2 blocks high it runs from 0.155 to
        // 1.845.
        float il = MARGIN + BEZEL;
        float ir = w - MARGIN - BEZEL;
        float it = MARGIN + BEZEL;
        float ib = h - MARGIN - BEZEL;
        // Only reached when the margin and bezel together are at least as large as the face.
        if (ir <= il || ib <= it) return; // frame swallowed the face: keep it dark
        // The frame brightens once fill passes 2%, so an empty bank looks duller.
        int bezel = fill > 0.02f ? COL_BEZEL_LIT : COL_BEZEL;
        // Top and bottom strips run the full width; the two side strips fill only between them, so
        // corners are not painted twice.
        cv.quad(MARGIN, MARGIN, w - MARGIN, il, bezel);
        cv.quad(MARGIN, ib, w - MARGIN, h - MARGIN, bezel);
        cv.quad(MARGIN, it, il, ib, bezel);
        cv.quad(ir, it, w - MARGIN, ib, bezel);

        // Fixings: one square screw centred in the bezel at each corner.
        float p = Math.min(0.035f, BEZEL * 0.5f);
        float o = MARGIN + BEZEL * 0.5f - p * 0.5f;
        cv.quad(o, o, o + p, o + p, COL_SCREW);
        cv.quad(w - o - p, o, w - o, o + p, COL_SCREW);
        cv.quad(o, h - o - p, o + p, h - o, COL_SCREW);
        cv.quad(w - o - p, h - o - p, w - o, h - o, COL_SCREW);

        // Width 1 leaves no room for the instrument, so the column takes the whole inner area.
        if (faceWidth <= 1) {
            // A single-wide face is nothing but the charge column.
            drawColumn(cv, il, it, ir, ib, fill, charge);
            return;
        }

        // Charge column, a recessed separator, then the instrument panel in the rest.
        float ledgerR = Mth.clamp((ir - il) * 0.13f, 0.16f, 0.30f);
        drawColumn(cv, il, it, il + ledgerR, ib, fill, charge);
        // A 0.04-block dark strip separates the column from the instrument, which starts just past
        // it.
        cv.quad(il + ledgerR, it, il + ledgerR + 0.04f, ib, COL_WELL);

        drawInstrument(cv, face, il + ledgerR + 0.04f, it, ir, ib, faceWidth, height, fill, charge);
    }

    /** A stack of segments lit in the charge colour, with a dimmed partial tip. */
    private static void drawColumn(FaceCanvas cv, float x1, float y1, float x2, float y2, float fill, int charge) {
        // About four segments per block of column length, never fewer than four; a 1.69-block
        // column gives round(6.76) = 7.
        int segments = Mth.clamp(Math.round((y2 - y1) * 4f), 4, Integer.MAX_VALUE);
        float cell = (y2 - y1) / segments;
        // The groove is 22% of a cell, capped at 0.03 blocks, and is cut from each cell's far end.
        float gap = Math.min(cell * 0.22f, 0.03f);
        // Cells are counted from y1; with 7 cells and fill 0.5, lit = 3.5, so cells 0 to 2 are
        // fully lit.
        float lit = fill * segments;
        for (int i = 0; i < segments; i++) {
            float yTop = y1 + i * cell;
            float yBottom = yTop + cell - gap;
            boolean on = i < (int) lit;             // fully lit cells
            // The next cell is shown dimmed only if the leftover fraction exceeds 0.05; in the 3.5
            // case cell 3 becomes the dimmed tip.
            boolean partial = !on && i == (int) lit && (lit % 1f) > 0.05f; // the tip
            cv.quad(x1, yTop, x2, yBottom, on ? charge : partial ? dim(charge, 0.4f) : COL_EMPTY);
            // The groove separating this cell from the next.
            cv.quad(x1, yBottom, x2, yTop + cell, COL_GAP);
        }
    }

    /**
     * Lays out the area right of the column: title block at the y2 end, a rule below it, then the
     * gauge module with louvers or a distribution ruler around it.
     */
    private static void drawInstrument(FaceCanvas cv, Face face, float x1, float y1, float x2, float y2,
                                       int faceWidth, int height, float fill, int charge) {
        // Too narrow for an instrument: louvers only.
        if (x2 - x1 < 0.40f) {
            // Below 0.40 blocks of width no text would fit, so the space is only filled with
            // slats.
            drawLouvers(cv, x1, y1, x2, y2);
            return;
        }
        int rate = face.rate();
        int energy = face.stored();

        // Title block with the status lamp beside the name.
        float titleH = Math.min(0.2f, (y2 - y1) * 0.16f);
        cv.quad(x1, y2 - titleH, x2, y2, COL_HEADER);
        // Lamp priority is empty first, then the sign of the net rate; an empty bank stays red
        // even while charging.
        int lampColour = energy <= 0 ? 0xFFFF4A4A        // empty: red
            : rate > 0 ? 0xFF58DC7A                       // charging: green
            : rate < 0 ? 0xFFFFBA3C                       // discharging: amber
            : 0xFF4C7BA8;                                 // holding: blue
        // The lamp is square, at most GAP wide, centred across the title block and inset 0.05 from
        // the x2 edge.
        float lamp = Math.min(GAP, titleH * 0.45f);
        float lampY = y2 - titleH * 0.5f - lamp * 0.5f;
        cv.quad(x2 - 0.05f - lamp, lampY, x2 - 0.05f, lampY + lamp, lampColour);
        float titleScale = Math.min(LINE, titleH * 0.72f) / 9f;
        // Available title width leaves 0.05 at each end plus the lamp and a GAP beside it.
        textFitted(cv, TITLES, x1 + 0.05f, y2 - titleH + 0.045f, x2 - x1 - 0.1f - lamp - GAP, COL_LABEL, titleScale);
        float ruleY = y2 - titleH - 0.014f;
        // A 0.014-block rule sits directly under the title block.
        cv.quad(x1, ruleY, x2, y2 - titleH, COL_RULE);

        // The gauge module sits in the body below the rule; what is left around it is louvers,
        // or a distribution ruler on wide faces with room for it.
        float body = ruleY - y1;
        // The module takes 55% of the body, clamped to 0.5..1.05; a 2-high face gives body 1.476
        // and module height ≈ 0.81.
        float moduleH = Mth.clamp(body * 0.55f, 0.5f, 1.05f);
        float spare = Math.max(0f, body - moduleH);
        // A third of the spare body height (0.34) goes below the module and the rest above it; the
        // 2-high example gives moduleBottom ≈ 0.38.
        float moduleBottom = y1 + Math.min(spare, spare * 0.34f);
        float moduleTop = Math.min(ruleY, moduleBottom + moduleH);
        drawLouvers(cv, x1, moduleTop, x2, ruleY);
        // The ruler appears only on faces at least 3 wide with more than 0.22 blocks below the
        // module; it gets one segment per block of height.
        if (faceWidth >= 3 && moduleBottom - y1 > 0.22f) {
            drawDistribution(cv, x1, y1, x2, moduleBottom, height, fill, charge);
        } else {
            drawLouvers(cv, x1, y1, x2, moduleBottom);
        }
        // The module is drawn last, after the louvers and ruler around it.
        drawModule(cv, face, x1, moduleBottom, x2, moduleTop, fill, charge);
    }

    /** The framed gauge module: percentage, stored/capacity, quartered bar and the flow line. */
    private static void drawModule(FaceCanvas cv, Face face, float x1, float y1, float x2, float y2,
                                   float fill, int charge) {
        // Modules under 0.2 blocks tall are skipped, leaving the area painted by the caller.
        if (y2 - y1 < 0.2f) return;
        // A 0.022-block frame in the rule colour; the ix/iy values below are its inner edges.
        cv.quad(x1, y1, x2, y1 + 0.022f, COL_RULE);
        cv.quad(x1, y2 - 0.022f, x2, y2, COL_RULE);
        cv.quad(x1, y1 + 0.022f, x1 + 0.022f, y2 - 0.022f, COL_RULE);
        cv.quad(x2 - 0.022f, y1 + 0.022f, x2, y2 - 0.022f, COL_RULE);
        float ix1 = x1 + 0.022f;
        float iy1 = y1 + 0.022f;
        float ix2 = x2 - 0.022f;
        float iy2 = y2 - 0.022f;
        int stored = face.stored();
        int capacity = face.capacity();
        int rate = face.rate();
        int enduranceTicks = face.enduranceTicks();

        float innerH = iy2 - iy1;
        // Large-text and bar heights scale with the inner height; an inner height of 0.77 gives
        // bigH ≈ 0.29 and barH ≈ 0.12.
        float bigH = Mth.clamp(innerH * 0.38f, 0.16f, 0.3f);
        float barH = Mth.clamp(innerH * 0.16f, 0.07f, 0.15f);
        // The bar sits below the percentage line: 0.05 inset, the big text, then a 0.035 spacing.
        float barTop = iy2 - 0.05f - bigH - 0.035f;
        float barBottom = barTop - barH;
        // Without at least 0.02 clearance above iy1 there is no bar and the panel is filled solid.
        boolean hasBar = barBottom > iy1 + 0.02f;
        if (hasBar) {
            // The panel is painted around the bar band rather than under it, so the bar segments
            // lie directly on the frame area with no overdraw.
            cv.quad(ix1, barTop, ix2, iy2, COL_PANEL);
            cv.quad(ix1, barBottom, ix1 + 0.05f, barTop, COL_PANEL);
            drawQuarteredBar(cv, ix1 + 0.05f, barBottom, ix2 - 0.05f, barTop, fill, charge);
            cv.quad(ix2 - 0.05f, barBottom, ix2, barTop, COL_PANEL);
            cv.quad(ix1, iy1, ix2, barBottom, COL_PANEL);
        } else {
            cv.quad(ix1, iy1, ix2, iy2, COL_PANEL);
        }

        float bigScale = bigH / 9f;
        float small = LINE / 9f;
        float tx1 = ix1 + 0.05f;
        float tx2 = ix2 - 0.05f;
        float tw = tx2 - tx1;

        // Large percentage, then stored/capacity beside it -- or stacked, or shortened.
        String pct = String.format(Locale.ROOT, "%.0f%%", fill * 100f);
        // Capped at tw because textFitted shrinks any wider percentage to that width, and the
        // amounts text starts from that edge.
        float pctWidth = Math.min(FaceCanvas.width(pct, bigScale), tw);
        textFitted(cv, new String[] { pct }, tx1, iy2 - 0.05f - bigH, tw, charge, bigScale);
        String amounts = compact(stored) + " / " + compact(capacity) + " FE";
        float amountsWidth = FaceCanvas.width(amounts, small);
        float ex = tx1 + pctWidth + GAP;
        float stackY = barBottom - LINE - 0.02f;
        // Stacking needs the bar, since the stacked line goes below it, and room above the foot
        // line.
        boolean canStack = hasBar && stackY > iy1 + 0.030000001f + LINE + 0.03f;
        // The full amounts go beside the percentage if they fit; otherwise they move down a line
        // (dropping the FE suffix if needed); otherwise they shrink beside it down to the stored
        // figure alone.
        if (amountsWidth <= tx2 - ex) {
            cv.text(amounts, ex, iy2 - 0.05f - bigH * 0.78f, COL_VALUE, small);
        } else if (canStack) {
            textFitted(cv, new String[] { amounts, compact(stored) + " / " + compact(capacity) },
                tx1, stackY, tw, COL_VALUE, small);
        } else {
            textFitted(cv, new String[] { amounts, compact(stored) + " / " + compact(capacity), compact(stored) },
                ex, iy2 - 0.05f - bigH * 0.78f, tx2 - ex, COL_VALUE, small);
        }

        // No room for a foot line under the bar, so the module ends here.
        if (barBottom - LINE <= iy1) return;

        // Foot line: flow on the left, timing estimate right-justified when both fit.
        float footY = iy1 + 0.030000001f;
        int in = face.in();
        int out = face.out();
        // With both inflow and outflow positive the line shows both figures in blue instead of the
        // net rate.
        boolean both = in > 0 && out > 0;
        int flowColour = both ? 0xFF4C7BA8 : rate > 0 ? 0xFF58DC7A : rate < 0 ? 0xFFFFBA3C : COL_LABEL;
        String flow = both ? "IN " + compact(in) + " OUT " + compact(out)
            : rate == 0 ? "IDLE"
            : (rate > 0 ? "CHARGE +" : "DRAW -") + compact(Math.abs(rate)) + " FE/t";
        String flowShort = both ? compact(in) + "/" + compact(out)
            : rate == 0 ? "IDLE"
            : (rate > 0 ? "+" : "-") + compact(Math.abs(rate)) + " FE/t";
        // Managed banks show time to full if known, otherwise the settle percentage, otherwise
        // nothing; unmanaged banks show FULL or EMPTY time from the rate sign when endurance is
        // known.
        String timing = face.managed()
            ? (face.managedFullTicks() > 0 ? "FULL " + hms(face.managedFullTicks())
                : face.managedSettlePct() >= 0 ? "SETTLE " + face.managedSettlePct() + "%" : null)
            : enduranceTicks < 0 ? null : (rate > 0 ? "FULL " : "EMPTY ") + hms(enduranceTicks);
        float timingWidth = timing == null ? 0f : FaceCanvas.width(timing, small);
        // The flow text must leave room for the timing text and a GAP; if neither flow variant
        // fits, flowFit is null.
        String flowFit = timing == null ? null : fit(new String[] { flow, flowShort }, tw - timingWidth - GAP, small);
        if (flowFit != null) {
            cv.text(flowFit, tx1, footY, flowColour, small);
            cv.text(timing, tx2 - timingWidth, footY, COL_LABEL, small);
        } else {
            // Reached when there is no timing text or it would crowd the flow, so the timing is
            // dropped and the flow takes the full width.
            textFitted(cv, new String[] { flow, flowShort }, tx1, footY, tw, flowColour, small);
        }
    }

    private static void drawLouvers(FaceCanvas cv, float x1, float y1, float x2, float y2) {
        if (y2 - y1 < 0.06f || x2 <= x1) return;
        // About one slat per 0.16 blocks of height, at least one.
        int rungs = Math.max(1, Math.round((y2 - y1) / 0.16f));
        float slot = (y2 - y1) / rungs;
        // Each slat starts with a lighter edge strip of at most 0.028 blocks or 30% of the slat.
        float stile = Math.min(0.028f, slot * 0.3f);
        for (int i = 0; i < rungs; i++) {
            float slotY = y1 + i * slot;
            cv.quad(x1, slotY, x2, slotY + stile, COL_LOUVER_EDGE);
            cv.quad(x1, slotY + stile, x2, slotY + slot, COL_LOUVER);
        }
    }

    /** Four segments, filled left to right in proportion to the charge. */
    private static void drawQuarteredBar(FaceCanvas cv, float x1, float y1, float x2, float y2, float fill, int charge) {
        // The three grooves are each 1.2% of the width, capped at 0.03 blocks.
        float gap = Math.min(0.03f, (x2 - x1) * 0.012f);
        float quarter = (x2 - x1 - gap * 3f) / 4f;
        float x = x1;
        for (int i = 0; i < 4; i++) {
            float quarterEnd = x + quarter;
            // Each quarter takes its own part of fill × 4; fill 0.6 gives 2.4, so quarters 0 and 1
            // are full, quarter 2 is 40% filled and quarter 3 is empty.
            float filledEnd = x + quarter * Mth.clamp(fill * 4f - i, 0f, 1f);
            cv.quad(x, y1, filledEnd, y2, charge);
            cv.quad(filledEnd, y1, quarterEnd, y2, COL_EMPTY);
            x = quarterEnd;
            if (i < 3) {
                cv.quad(x, y1, x + gap, y2, COL_WELL);
                x += gap;
            }
        }
    }

    /** {@code count} segments side by side, each filled in turn by its share of the charge. */
    private static void drawDistribution(FaceCanvas cv, float x1, float y1, float x2, float y2, int count, float fill, int charge) {
        float innerLeft = x1 + 0.02f;
        float innerRight = x2 - 0.02f;
        float innerTop = y1 + 0.02f;
        float innerBottom = y2 - 0.02f;
        // If the 0.02 inset leaves no interior or there are no segments, the area is painted as
        // one dark well.
        if (innerRight <= innerLeft || innerBottom <= innerTop || count <= 0) {
            cv.quad(x1, y1, x2, y2, COL_WELL);
            return;
        }
        cv.quad(x1, y1, x2, innerTop, COL_WELL);
        cv.quad(x1, innerBottom, x2, y2, COL_WELL);
        cv.quad(x1, innerTop, innerLeft, innerBottom, COL_WELL);
        cv.quad(innerRight, innerTop, x2, innerBottom, COL_WELL);

        // Grooves are at most 0.04 blocks and at most a fifth of the average segment width.
        float gap = Math.min(0.04f, (innerRight - innerLeft) / (count * 5f));
        float segment = (innerRight - innerLeft - gap * (count - 1)) / count;
        float x = innerLeft;
        for (int i = 0; i < count; i++) {
            float segmentEnd = x + segment;
            // Segments fill from innerTop, each by its share of fill × count, in the same way as
            // the quartered bar.
            float filledBottom = innerTop + (innerBottom - innerTop) * Mth.clamp(fill * count - i, 0f, 1f);
            cv.quad(x, innerTop, segmentEnd, filledBottom, dim(charge, 0.85f));
            cv.quad(x, filledBottom, segmentEnd, innerBottom, COL_EMPTY);
            x = segmentEnd;
            if (i < count - 1) {
                cv.quad(x, innerTop, x + gap, innerBottom, COL_WELL);
                x += gap;
            }
        }
    }

    /**
     * Draws the first option that fits at the given scale, otherwise the last option scaled down
     * by width over its measured width, so text never runs past width.
     */
    private static void textFitted(FaceCanvas cv, String[] options, float x, float y, float width, int colour, float scale) {
        if (options.length == 0 || width <= 0f) return;
        String chosen = fitOrLast(options, width, scale);
        float chosenWidth = FaceCanvas.width(chosen, scale);
        // For example, a 1.25-wide string in a 1.0 width is drawn at 0.8 × scale.
        float chosenScale = chosenWidth > width ? scale * (width / chosenWidth) : scale;
        cv.text(chosen, x, y, colour, chosenScale);
    }

    @Nullable
    private static String fit(String[] options, float width, float scale) {
        // Options are tried in order, so callers list them from most to least detailed.
        for (String option : options) if (FaceCanvas.width(option, scale) <= width) return option;
        return null;
    }

    private static String fitOrLast(String[] options, float width, float scale) {
        String option = fit(options, width, scale);
        // Callers must pass at least one option; textFitted checks for an empty array first.
        return option != null ? option : options[options.length - 1];
    }

    /** Compact energy notation for panel readouts: 1500000000 -> 1.5G, 720000 -> 720k, 640 -> 640. */
    static String compact(int value) {
        // Values of 1,000,000,000 or more show one decimal of G; 12345 gives "12k" and 1234 gives
        // "1.2k"; negative values fall through to plain digits.
        if (value >= 1_000_000_000) return String.format(Locale.ROOT, "%.1fG", value / 1_000_000_000.0);
        if (value >= 1_000_000) return String.format(Locale.ROOT, "%.2fM", value / 1_000_000.0);
        if (value >= 10_000) return String.format(Locale.ROOT, "%.0fk", value / 1_000.0);
        if (value >= 1_000) return String.format(Locale.ROOT, "%.1fk", value / 1_000.0);
        return Integer.toString(value);
    }

    /**
     * Quantised key for a value shown through {@link #compact}, used in the signature so that
     * readings far below the displayed resolution do not force a repaint.
     */
    static int compactKey(int value) {
        // Steps match compact's precision: 0.1G, 0.01M, 1k above 10,000 and 0.1k above 1,000.
        // Offsets keep the bands apart: 12345 gives 4012 and 1234 gives 1012, and every key below
        // 1,000 is under 1010.
        if (value >= 1_000_000_000) return 200_000 + (int) Math.round(value / 100_000_000d);
        if (value >= 1_000_000) return 20_000 + (int) Math.round(value / 10_000d);
        if (value >= 10_000) return 4_000 + (int) Math.round(value / 1_000d);
        if (value >= 1_000) return 1_000 + (int) Math.round(value / 100d);
        return value;
    }

    private static String hms(int ticks) {
        // At 20 ticks per second; 1500 ticks gives "1:15" and 72000 ticks gives "1h00m".
        int seconds = ticks / 20;
        if (seconds >= 60 * 60) return String.format(Locale.ROOT, "%dh%02dm", seconds / 3600, (seconds % 3600) / 60);
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    private static int chargeColour(float fill) {
        // The column and bar change colour with charge: below 20%, below 50%, then 50% and up.
        if (fill < 0.2f) return 0xFFFF4A4A;   // red: close to empty
        if (fill < 0.5f) return 0xFFFFBA3C;   // amber
        return 0xFF58DC7A;                    // green
    }

    private static int dim(int colour, float f) {
        // Alpha is kept and each colour channel is multiplied and rounded; the green lamp colour
        // at 0.4 becomes red 35, green 88, blue 49.
        return (colour & 0xFF000000)
            | ((Math.round(((colour >> 16) & 0xFF) * f) & 0xFF) << 16)
            | ((Math.round(((colour >> 8) & 0xFF) * f) & 0xFF) << 8)
            | Math.round((colour & 0xFF) * f);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Buffer lifecycle
    // ─────────────────────────────────────────────────────────────────────────

    @Nullable
    private static Entry create(BlockPos pos, int faceWidth, int height) {
        // 128 texels per block, capped at 1024 per side; a 10-wide face would need 1280 and gets
        // 1024 while the canvas still spans 10 blocks.
        int width = Math.min(MAX_TEXTURE_DIMENSION, faceWidth * TEXELS_PER_BLOCK);
        int h = Math.min(MAX_TEXTURE_DIMENSION, height * TEXELS_PER_BLOCK);
        try {
            NativeImage img = new NativeImage(width, h, false);
            // Start fully transparent.
            FaceCanvas blank = new FaceCanvas(img, 0f, 0f, faceWidth, height);
            blank.clear(0x00000000);
            DynamicTexture tex = new DynamicTexture(img);
            tex.setFilter(false, false); // nearest: the face is deliberate pixel art
            Entry e = new Entry();
            e.image = img;
            e.texture = tex;
            e.faceWidth = faceWidth;
            e.height = height;
            // The registration name carries the controller position and width; the returned
            // location is what dispose later releases.
            e.location = Minecraft.getInstance().getTextureManager()
                .register("create_stats/capacitor_bank_face_" + pos.getX() + "_" + pos.getY() + "_" + pos.getZ()
                    + "_" + faceWidth, tex);
            e.lastAccessTick = gameTime();
            return e;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static long gameTime() {
        Minecraft mc = Minecraft.getInstance();
        // Returns 0 with no loaded level, so timestamps taken then are all 0.
        return mc.level == null ? 0L : mc.level.getGameTime();
    }

    private static void cleanupStale(long now) {
        Iterator<Map.Entry<Key, Entry>> it = ENTRIES.entrySet().iterator();
        while (it.hasNext()) {
            Entry e = it.next().getValue();
            // Entries idle for more than 400 ticks are disposed; when now is earlier than an
            // entry's last access, the difference is negative and the entry is kept.
            if (now - e.lastAccessTick > MAX_IDLE_TICKS) {
                dispose(e);
                it.remove();
            }
        }
    }

    private static void dispose(Entry e) {
        try {
            // The texture is released from the manager before the texture itself is closed.
            Minecraft.getInstance().getTextureManager().release(e.location);
            e.texture.close();
        } catch (Exception ignored) {
            // Best-effort teardown; the texture handle is already being discarded with the entry.
        }
    }

    public static void disposeAll() {
        // Every entry is disposed before the map is cleared, so no GPU texture is left without a
        // cache entry.
        for (Entry e : ENTRIES.values()) dispose(e);
        ENTRIES.clear();
    }
}
