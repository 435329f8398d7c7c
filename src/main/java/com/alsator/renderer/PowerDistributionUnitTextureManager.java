/*
 * Keeps one dynamic texture per PDU position and paints the unit's status face into it.
 * getOrUpdateTexture creates the entry on first use and reads the block entity into a Face
 * snapshot. It hashes that snapshot into a signature, and repaints and uploads the image only when
 * the signature changed and the redraw gate allows it. All entries live in one static map shared
 * by every PDU on the client: every CLEANUP_INTERVAL calls, textures not requested for
 * MAX_IDLE_TICKS game ticks are dropped, and disposeAll empties the map. draw lays out a header,
 * fill bar, optional supply and demand bars, tier slots and a status line in the renderer's
 * block-unit coordinates.
 */
package com.alsator.renderer;

import com.alsator.blockentity.PowerDistributionUnitBE;
import com.alsator.power.FeGridSolver;
import com.alsator.power.FePriority;
import com.alsator.power.PduMode;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** Owns the PDU face textures, one per block position. */
@OnlyIn(Dist.CLIENT)
public final class PowerDistributionUnitTextureManager {

    private static final int TEXELS_PER_BLOCK = 256;
    private static final float U0 = -5 / 16f, V0 = -2 / 16f, U1 = 5 / 16f, V1 = 6 / 16f;
    /**
     * Texture size comes from the face rectangle: (5/16 + 5/16) * 256 = 160 texels wide and (6/16
     * + 2/16) * 256 = 128 high.
     */
    private static final int W = Math.round((U1 - U0) * TEXELS_PER_BLOCK);
    private static final int H = Math.round((V1 - V0) * TEXELS_PER_BLOCK);

    private static final int MIN_REDRAW_TICKS = 2;
    /**
     * Twenty seconds at twenty ticks a second: 400 ticks without a request before an entry is
     * freed.
     */
    private static final int MAX_IDLE_TICKS = 20 * 20;
    private static final int CLEANUP_INTERVAL = 200;

    private static final int COL_GLASS = 0xFF070A0E;
    private static final int COL_TROUGH = 0xFF161C24;
    private static final int COL_RULE = 0xFF2A3541;
    private static final int COL_LABEL = 0xFF6E8093;
    private static final int COL_VALUE = 0xFFD8E4EE;
    private static final int COL_STEEL = 0xFF7C8C9C;
    private static final int COL_GREEN = 0xFF58DC7A;
    private static final int COL_AMBER = 0xFFFFBA3C;
    private static final int COL_RED = 0xFFFF4A4A;
    private static final int COL_RESERVE = 0xFFFF6A3C;

    /**
     * Indexed by slot position, parallel to the FePriority values iterated in draw.
     */
    private static final String[] TIER_LABELS = {"CRIT", "HIGH", "NORM", "LOW", "OPT"};

    /**
     * Keyed by block position, so a unit placed where a removed one stood reuses that entry and
     * texture name.
     */
    private static final Map<BlockPos, Entry> ENTRIES = new HashMap<>();
    /**
     * Counts getOrUpdateTexture calls over all entries, not ticks.
     */
    private static int cleanupCounter;

    private PowerDistributionUnitTextureManager() {}

    private static final class Entry {
        NativeImage image;
        DynamicTexture texture;
        ResourceLocation location;
        long lastAccessTick;
        /**
         * These start values make the first computed signature count as a change, barring a
         * collision with Integer.MIN_VALUE.
         */
        long lastDrawTick = Long.MIN_VALUE;
        int signature = Integer.MIN_VALUE;
    }

    public static ResourceLocation getOrUpdateTexture(PowerDistributionUnitBE be) {
        Entry e = ENTRIES.get(be.getBlockPos());
        if (e == null) {
            e = create(be.getBlockPos());
            // Texture creation failed; the caller skips the screen, and creation is tried again on
            // the next call.
            if (e == null) return null;
            ENTRIES.put(be.getBlockPos(), e);
        }
        long now = gameTime();
        // Stamped on every request, even without a redraw, so a unit still being rendered stays
        // out of cleanupStale.
        e.lastAccessTick = now;
        Face face = read(be);
        long blink = blinkPhase();
        int sig = signatureOf(face, blink);
        // An unchanged face costs only the read and the hash; a change is painted at most as often
        // as FaceRedrawGate.due permits for the last draw tick and MIN_REDRAW_TICKS, and a change
        // held back by the gate is caught on a later call because its signature was not stored.
        if (sig != e.signature && FaceRedrawGate.due(now, e.lastDrawTick, MIN_REDRAW_TICKS)) {
            e.signature = sig;
            e.lastDrawTick = now;
            draw(new FaceCanvas(e.image, U0, V0, U1, V1), face, blink);
            // Copies the repainted NativeImage to the GPU texture; without it the old face stays
            // visible.
            e.texture.upload();
        }
        // This entry was just stamped with now, so the sweep cannot remove the location returned
        // below.
        if (++cleanupCounter >= CLEANUP_INTERVAL) {
            cleanupCounter = 0;
            cleanupStale(now);
        }
        return e.location;
    }

    // alternates between 0 and 1 every 900 ms
    private static long blinkPhase() {
        return (System.currentTimeMillis() / 900L) % 2L;
    }

    /**
     * Snapshot of everything draw shows, so the signature and the painting use the same values.
     */
    record Face(PduMode mode, int storedEnergy, float fill, float reserveFloor, int generation,
                int upkeep, int demand, int servedDemand, int[] tierTotal, int[] tierServed,
                int branchServed, int branchShed) {
        /**
         * No input means an empty store, whatever the generation.
         */
        boolean noInput() { return storedEnergy <= 0; }
        boolean auto() { return mode == PduMode.AUTO; }
        /**
         * True when some tier has members but none served while energy is stored, the same case
         * draw paints as a blinking amber slot.
         */
        boolean anyTierBlinking() {
            for (int i = 0; i < tierTotal.length; i++) {
                if (tierTotal[i] > 0 && !noInput() && tierServed[i] == 0) return true;
            }
            return false;
        }
    }

    static Face read(PowerDistributionUnitBE be) {
        FeGridSolver.BranchResult rb = be.lastBranchResult();
        PowerDistributionUnitBE.TierRollCall tr = be.tierRollCall();
        return new Face(be.mode(), be.storedEnergy(), be.fillFraction(), be.reserveFloorFraction(),
                be.generationFePerTick(), be.upkeepFePerTick(), be.branchDemandFePerTick(),
                be.servedDemandFePerTick(), tr.total(), tr.served(), rb.served(), rb.shed());
    }

    static int signatureOf(Face f, long blink) {
        int h = f.mode().ordinal();
        h = h * 31 + (f.noInput() ? 1 : 0);
        // Fractions are quantised to 1/1024 steps so float jitter below that does not trigger a
        // repaint.
        h = h * 31 + Math.round(Mth.clamp(f.fill(), 0f, 1f) * 1024);
        h = h * 31 + Math.round(Mth.clamp(f.reserveFloor(), 0f, 1f) * 1024);
        // Supply and demand figures are drawn only in AUTO mode, so other modes leave them out of
        // the hash too.
        if (f.auto()) {
            h = h * 31 + f.generation();
            h = h * 31 + f.upkeep();
            h = h * 31 + f.demand();
            h = h * 31 + f.servedDemand();
        }
        for (int i = 0; i < f.tierTotal().length; i++) {
            h = h * 31 + f.tierTotal()[i];
            h = h * 31 + f.tierServed()[i];
        }
        h = h * 31 + f.branchServed();
        h = h * 31 + f.branchShed();
        // The blink phase enters only when a slot blinks, so static faces do not repaint every 900
        // ms.
        h = h * 31 + (f.anyTierBlinking() ? Long.hashCode(blink) : 0);
        return h;
    }

    static void draw(FaceCanvas c, Face f, long blink) {
        c.clear(0);
        float fill = f.fill();
        boolean noInput = f.noInput();
        PduMode mode = f.mode();
        boolean auto = f.auto();

        c.quad(U0, V0, U1, V1, COL_GLASS);

        // Text scales for values, tier labels and the status line; y starts near the top of the
        // screen and decreases as rows are laid out downward.
        float vf = 0.0058f, lf = 0.0044f, sf = 0.0054f;
        float y = 0.357f;
        float left = -0.2945f, right = 0.2945f, width = right - left;
        // Mode colour: AUTO is green, MANUAL steel, any other mode the rule colour.
        int col = auto ? COL_GREEN : (mode == PduMode.MANUAL ? COL_STEEL : COL_RULE);
        c.textRight(mode.name(), right, y - 0.042f, col, vf);
        float modeW = FaceCanvas.width(mode.name(), vf);
        // The title gets the width left after the right-aligned mode name and a 0.03 gap, and
        // shrinks to fit.
        c.textShrunk("DISTRIBUTION", left, y - 0.042f, width - modeW - 0.03f, COL_LABEL, vf);

        y -= 0.052f;
        c.quad(left, y - 0.005f, right, y, COL_RULE);

        float barH = 0.015999999f;
        y -= barH;
        // Thresholds: below 0.15 red, below 0.30 amber, else steel; a fill of 0.2 is amber.
        int fillCol = fill < 0.15f ? COL_RED : fill < 0.30f ? COL_AMBER : COL_STEEL;
        float fillEnd = left + width * Mth.clamp(fill, 0f, 1f);
        float barBottom = y - 0.052f;
        c.quad(left, barBottom, fillEnd, y, fillCol);
        c.quad(fillEnd, barBottom, right, y, COL_TROUGH);
        float rx = left + width * Mth.clamp(f.reserveFloor(), 0f, 1f);
        // Reserve floor marker, 0.004 wide and reaching 0.005 past the bar's top and bottom.
        c.quad(rx, barBottom - 0.005f, rx + 0.004f, y + 0.005f, COL_RESERVE);

        y -= 0.065f;
        if (auto) {
            // generation bar, then served/unserved demand bar, both scaled to the larger of supply and demand
            int generation = f.generation();
            int upkeep = f.upkeep();
            int demandTotal = f.demand() + upkeep;
            int servedTotal = f.servedDemand() + upkeep;
            // Both rows share one scale of at least 1, so there is no division by zero; with
            // generation 100, demand 150, upkeep 50 and served demand 100, scale is 200, the
            // generation bar fills half, green covers three quarters and amber the last quarter.
            int scale = Math.max(1, Math.max(generation, demandTotal));
            float genW = width * ((float) Math.min(generation, scale) / scale);
            c.quad(left, y - 0.024f, left + genW, y, COL_STEEL);
            c.quad(left + genW, y - 0.024f, right, y, COL_TROUGH);
            y -= 0.032f;
            float servedW = width * ((float) Math.min(servedTotal, scale) / scale);
            // demandW is kept at least servedW so the amber span never has negative width.
            float demandW = Math.max(servedW, width * ((float) Math.min(demandTotal, scale) / scale));
            c.quad(left, y - 0.024f, left + servedW, y, COL_GREEN);
            c.quad(left + servedW, y - 0.024f, left + demandW, y, COL_AMBER);
            c.quad(left + demandW, y - 0.024f, right, y, COL_TROUGH);
            y -= 0.036f;
        }
        int fe = FePriority.values().length;
        // Slots split the width evenly after the gaps; with five priorities and width 0.589 each
        // slot is (0.589 - 0.04) / 5 = 0.1098.
        float slotGap = 0.010f, slotW = (width - slotGap * (fe - 1)) / fe;
        boolean phaseOn = blink == 0L;
        for (int i = 0; i < fe; i++) {
            float x0 = left + i * (slotW + slotGap), x1 = x0 + slotW;
            int total = f.tierTotal()[i];
            int served = f.tierServed()[i];
            int tf2;
            // Order matters: empty tiers stay dark, and no input turns every populated tier red
            // before served counts are checked; none served blinks, partly served is steel.
            if (total == 0) {
                tf2 = COL_TROUGH;
            } else if (noInput) {
                tf2 = COL_RED;
            } else if (served == total) {
                tf2 = COL_GREEN;
            } else if (served == 0) {
                tf2 = phaseOn ? COL_AMBER : dim(COL_AMBER, 0.35f);
            } else {
                tf2 = COL_STEEL;
            }
            c.quad(x0, y - 0.048f, x1, y, tf2);
            c.textCentred(TIER_LABELS[i], x0 + slotW * 0.5f, y - 0.048f - 0.036f,
                    total == 0 ? COL_RULE : COL_LABEL, lf);
        }

        String line = noInput ? "NO INPUT"
                : String.format(Locale.ROOT, "%d SERVED   %d SHED", f.branchServed(), f.branchShed());
        // Status colour is red with no input, amber when any branch was shed, and the value colour
        // otherwise.
        c.textShrunk(line, left, -0.000499988f, width, noInput ? COL_RED : f.branchShed() > 0 ? COL_AMBER : COL_VALUE, sf);
    }

    private static int dim(int argb, float k) {
        // Scales red, green and blue by k and keeps alpha; amber at 0.35 becomes channels 89, 65
        // and 21.
        int a = (argb >>> 24) & 0xFF, r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        return (a << 24) | (Math.round(r * k) << 16) | (Math.round(g * k) << 8) | Math.round(b * k);
    }

    private static Entry create(BlockPos pos) {
        try {
            NativeImage img = new NativeImage(W, H, false);
            // Cleared before the first upload so a new texture shows nothing until the first draw.
            new FaceCanvas(img, U0, V0, U1, V1).clear(0);
            DynamicTexture tex = new DynamicTexture(img);
            // Blur and mipmapping are off, so texels are sampled without smoothing.
            tex.setFilter(false, false);
            Entry e = new Entry();
            e.image = img;
            e.texture = tex;
            e.location = Minecraft.getInstance().getTextureManager()
                    .register("create_stats/pdu_face_" + pos.getX() + "_" + pos.getY() + "_" + pos.getZ(), tex);
            e.lastAccessTick = gameTime();
            return e;
        } catch (Exception ex) {
            return null;
        }
    }

    private static long gameTime() {
        Minecraft mc = Minecraft.getInstance();
        // Without a level the time is 0.
        return mc.level == null ? 0 : mc.level.getGameTime();
    }

    private static void cleanupStale(long now) {
        var it = ENTRIES.entrySet().iterator();
        while (it.hasNext()) {
            Entry e = it.next().getValue();
            // Only entries idle for strictly more than MAX_IDLE_TICKS are removed.
            if (now - e.lastAccessTick > MAX_IDLE_TICKS) {
                dispose(e);
                // Removal goes through the iterator so the map is not modified behind the loop.
                it.remove();
            }
        }
    }

    private static void dispose(Entry e) {
        try {
            // Exceptions are swallowed so one failing release does not stop a sweep or disposeAll.
            Minecraft.getInstance().getTextureManager().release(e.location);
            e.texture.close();
        } catch (Exception ignore) {}
    }

    /**
     * Frees every texture and clears the map; later requests rebuild entries from scratch.
     */
    public static void disposeAll() {
        for (Entry e : ENTRIES.values()) dispose(e);
        ENTRIES.clear();
    }
}
