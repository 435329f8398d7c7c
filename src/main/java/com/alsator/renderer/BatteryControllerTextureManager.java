/*
 * Keeps one dynamically drawn texture per battery controller position for rendering the
 * controller's face on the client. The public entry point reads the block entity into an immutable
 * Face snapshot and hashes it into a signature. It redraws the shared NativeImage through
 * FaceCanvas and re-uploads it only when that signature changes and the redraw gate allows. All
 * state lives in a static map keyed by block position. Every two hundred lookups, entries
 * untouched for over four hundred game ticks are released, and disposeAll empties the map
 * entirely.
 */
package com.alsator.renderer;

import com.alsator.blockentity.BatteryControllerBE;
import com.alsator.power.BatteryControllerPlan;
import com.alsator.power.ReserveProjection;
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

/**
 * Per-controller pool of dynamic textures for the battery controller face.
 * Each texture is re-rasterised only when what it shows changes, and no more
 * often than {@code FaceRedrawGate} allows; entries idle for too long are released.
 */
@OnlyIn(Dist.CLIENT)
public final class BatteryControllerTextureManager {

    private BatteryControllerTextureManager() {}

    /**
     * Owns one controller's image, its GPU texture and the registered location; the image is the
     * texture's backing buffer, so drawing into it and then calling upload is what refreshes the
     * face.
     */
    private static final class Entry {
        NativeImage image;
        DynamicTexture texture;
        ResourceLocation location;
        long lastAccessTick;
        /** Game tick of the last rasterise; Long.MIN_VALUE = never drawn. */
        long lastDrawTick = Long.MIN_VALUE;
        /**
         * Starts at a sentinel that a computed signature would have to hit by chance, so a fresh
         * entry normally draws on its first lookup.
         */
        int signature = Integer.MIN_VALUE;
    }

    private static final Map<BlockPos, Entry> ENTRIES = new HashMap<>();
    /**
     * Counts getOrUpdateTexture calls across all controllers, not ticks, so the cleanup rate grows
     * with the number of visible faces.
     */
    private static int cleanupCounter;

    /** Texels per block; the face quad is 0.75 × 0.5625 blocks. */
    private static final int TEXELS_PER_BLOCK = 256;
    private static final float U0 = -0.375f, V0 = -0.25f, U1 = 0.375f, V1 = 0.3125f;
    /**
     * With 256 texels per block, the 0.75 by 0.5625 face gives a 192 by 144 image.
     */
    private static final int W = Math.round((U1 - U0) * TEXELS_PER_BLOCK);
    private static final int H = Math.round((V1 - V0) * TEXELS_PER_BLOCK);

    private static final int MIN_REDRAW_TICKS = 2;
    private static final int MAX_IDLE_TICKS = 400;
    private static final int CLEANUP_INTERVAL = 200;

    // Palette (ARGB).
    private static final int COL_GLASS  = 0xFF070A0E;
    private static final int COL_TROUGH = 0xFF161C24;
    private static final int COL_RULE   = 0xFF2A3541;
    private static final int COL_LABEL  = 0xFF6E8093;
    private static final int COL_VALUE  = 0xFFD8E4EE;
    private static final int COL_STEEL  = 0xFF7C8C9C;
    private static final int COL_GREEN  = 0xFF58DC7A;
    private static final int COL_AMBER  = 0xFFFFBA3C;
    private static final int COL_RED    = 0xFFFF4A4A;
    private static final int COL_INFO   = 0xFF5AA9D6;

    /** Everything the face draws, read off the block entity. */
    record Face(
        int reserveCapacity, int reservePct, int rate,
        int enduranceTicks, int generation, int delivered,
        BatteryControllerPlan.Reason[] lamps,
        int horizonKind
    ) {
        /**
         * Tells horizonText how to read enduranceTicks: ticks for CLOCK, SHORT and FULL, a
         * percentage for SETTLE, and nothing for NONE.
         */
        static final int HORIZON_CLOCK = 0;
        static final int HORIZON_SHORT = 1;
        static final int HORIZON_FULL  = 2;
        static final int HORIZON_SETTLE = 3;
        static final int HORIZON_NONE  = 4;

        /** Clock-mode face. */
        Face(int reserveCapacity, int reservePct, int rate, int enduranceTicks,
             int generation, int delivered, BatteryControllerPlan.Reason[] lamps) {
            this(reserveCapacity, reservePct, rate, enduranceTicks, generation, delivered,
                lamps, HORIZON_CLOCK);
        }

        boolean noStorage() { return reserveCapacity <= 0; }
        float fill() { return noStorage() ? 0f : Mth.clamp(reservePct / 100f, 0f, 1f); }
        /**
         * Only a FLOOR lamp blinks; signatureOf relies on this to decide whether the blink phase
         * can force a redraw.
         */
        boolean anyLampBlinking() {
            for (var r : lamps) if (r == BatteryControllerPlan.Reason.FLOOR) return true;
            return false;
        }
    }

    /**
     * Builds exactly three lamps because draw indexes lamps[0..2] without a length check.
     */
    static Face read(BatteryControllerBE be) {
        var lamps = new BatteryControllerPlan.Reason[3];
        for (int i = 0; i < lamps.length; i++) lamps[i] = be.outputReason(i);
        return face(
            be.reserveCapacity(), be.reservePct(), be.reserveRateFePerTick(),
            be.generationFePerTick(), be.deliveredFePerTick(), lamps, be.outlook()
        );
    }

    /**
     * Picks the horizon from the projection: short now, then the first shortage,
     * then full, then the settling level; nothing when there is no trace.
     */
    static Face face(int reserveCapacity, int reservePct, int rate, int generation, int delivered,
                     BatteryControllerPlan.Reason[] lamps, ReserveProjection.Result outlook) {
        // The horizon is chosen in priority order: empty trace, short right now, first projected
        // shortage, first full point, then settling level. With both a shortage and a full point
        // projected, the shortage wins.
        var shortAt = outlook.first(ReserveProjection.Kind.SHORT);
        var fullAt = outlook.first(ReserveProjection.Kind.FULL);
        var settles = outlook.first(ReserveProjection.Kind.SETTLES);
        int kind;
        int endurance;
        if (outlook.trace().length == 0) {
            kind = Face.HORIZON_NONE;
            endurance = -1;
        } else if (outlook.shortNow()) {
            kind = Face.HORIZON_SHORT;
            endurance = 0;
        } else if (shortAt != null) {
            kind = Face.HORIZON_SHORT;
            endurance = shortAt.tick();
        } else if (fullAt != null) {
            kind = Face.HORIZON_FULL;
            endurance = fullAt.tick();
        } else if (settles != null) {
            kind = Face.HORIZON_SETTLE;
            endurance = settles.value();
        } else {
            kind = Face.HORIZON_NONE;
            endurance = -1;
        }
        return new Face(reserveCapacity, reservePct, rate, endurance, generation, delivered, lamps, kind);
    }

    /** The horizon part of the strip; empty when there is nothing to show. */
    static String horizonText(Face face) {
        // For SHORT, zero or a negative value renders as "SHORT NOW", which is how the shortNow
        // branch of face is shown.
        int n = face.enduranceTicks();
        return switch (face.horizonKind()) {
            case Face.HORIZON_CLOCK  -> n > 0 ? clock(n) : "";
            case Face.HORIZON_SHORT  -> n > 0 ? "SHORT " + clock(n) : "SHORT NOW";
            case Face.HORIZON_FULL   -> n > 0 ? "FULL " + clock(n) : "";
            case Face.HORIZON_SETTLE -> n >= 0 ? "SETTLE " + n + "%" : "";
            default -> "";
        };
    }

    /**
     * A 31-multiplier rolling hash over exactly what draw shows, so an unchanged face never
     * triggers a rasterise.
     */
    static int signatureOf(Face face, long blinkPhase) {
        int sig = face.noStorage() ? 1 : 0;
        sig = sig * 31 + face.reservePct();
        sig = sig * 31 + face.rate();
        // Dividing by 20 keys endurance on whole seconds, matching clock, so the countdown redraws
        // once per second rather than every tick.
        sig = sig * 31 + (face.enduranceTicks() > 0 ? face.enduranceTicks() / 20 : -1);
        sig = sig * 31 + face.horizonKind();
        // Settle endurance is a percentage, not ticks, so it is added unscaled here to keep small
        // level changes from collapsing in the division above.
        sig = sig * 31 + (face.horizonKind() == Face.HORIZON_SETTLE ? face.enduranceTicks() : 0);
        sig = sig * 31 + face.generation();
        sig = sig * 31 + face.delivered();
        for (var reason : face.lamps()) sig = sig * 31 + reason.ordinal();
        // The blink phase counts only when a lamp blinks; otherwise faces would be redrawn every
        // 900 ms for nothing.
        sig = sig * 31 + (face.anyLampBlinking() ? Long.hashCode(blinkPhase) : 0);
        return sig;
    }

    /**
     * Lays out top to bottom from V1 down, moving y by fixed face-space offsets. Each section's
     * offsets assume the sizes used by the sections above it.
     */
    static void draw(FaceCanvas c, Face f, long blinkPhase) {
        c.clear(0x00000000);
        c.quad(U0, V0, U1, V1, COL_GLASS);

        final float pad = 0.02f;
        final float x0 = U0 + pad, x1 = U1 - pad, w = x1 - x0;
        float y = V1 - pad;

        boolean noStorage = f.noStorage();
        float fill = f.fill();
        int rate = f.rate();

        // 1. Reserve
        float reserveFs = 0.0058f;
        c.text("RESERVE", x0, y - 0.046f, COL_LABEL, reserveFs);
        String pct = noStorage ? "--" : f.reservePct() + "%";
        // Fill below 0.15 is red and below 0.30 amber, and the bar below uses the same thresholds.
        c.textRight(pct, x1, y - 0.046f,
            noStorage ? COL_RULE : fill < 0.15f ? COL_RED : fill < 0.30f ? COL_AMBER : COL_VALUE, reserveFs);

        // 2. Bar
        y -= 0.058f;
        c.quad(x0, y - 0.005f, x1, y, COL_RULE);
        float barH = 0.070f;
        y -= 0.018f;
        int barCol = noStorage ? COL_TROUGH
            : fill < 0.15f ? COL_RED : fill < 0.30f ? COL_AMBER : COL_STEEL;
        float fillW = w * fill;
        c.quad(x0, y - barH, x0 + fillW, y, barCol);
        c.quad(x0 + fillW, y - barH, x1, y, COL_TROUGH);

        // 3. Strip — rate per tick, then the horizon text
        y -= 0.084f;
        float stripFs = 0.005f;
        float stripBoxH = 0.040f;
        // trim removes the padding left when the horizon text is empty. For example, rate -1500
        // with a 1250-tick shortage yields "DIS 1.5k/t   SHORT 1:02".
        String strip = noStorage ? "NO STORAGE WIRED"
            : String.format(Locale.ROOT, "%s %s   %s",
                rate > 0 ? "CHG" : rate < 0 ? "DIS" : "IDLE",
                rate == 0 ? "" : compact(Math.abs(rate)) + "/t",
                horizonText(f));
        c.textShrunk(strip.trim(), x0, y - stripBoxH, w, noStorage ? COL_AMBER :
            rate > 0 ? COL_GREEN : rate < 0 ? COL_AMBER : COL_LABEL, stripFs);

        // 4. The three output reason lamps
        y -= 0.056f;
        float gap = 0.014f;
        float lw = (w - 2f * gap) / 3f;
        float lh = 0.058f;
        // Phase 0 shows full amber and phase 1 shows amber dimmed to 35%.
        boolean phase = blinkPhase == 0;
        for (int i = 0; i < 3; i++) {
            float lx = x0 + i * (lw + gap);
            var reason = f.lamps()[i];
            int bg = switch (reason) {
                case SERVED   -> COL_GREEN;
                case PARTIAL  -> COL_STEEL;
                case RATIONED -> COL_INFO;
                case RECHARGE -> COL_INFO;
                case FLOOR    -> phase ? COL_AMBER : dim(COL_AMBER, 0.35f);
                case SHED     -> COL_AMBER;
                case NO_SURPLUS -> COL_AMBER;
                case OFF      -> COL_RED;
                case IDLE     -> COL_INFO;
                case UNWIRED  -> COL_TROUGH;
            };
            c.quad(lx, y - lh, lx + lw, y, bg);
            c.textCentred(String.valueOf(i + 1), lx + lw / 2f, y - lh - 0.040f,
                reason == BatteryControllerPlan.Reason.UNWIRED ? COL_RULE : COL_LABEL, 0.0046f);
        }

        // 5. Transfer — generation in, delivered out, along the bottom edge
        c.textShrunk(String.format(Locale.ROOT, "IN %s   OUT %s",
            compact(f.generation()), compact(f.delivered())),
            x0, V0 + pad, w, COL_VALUE, 0.005f);
    }

    // --- runtime ---

    private static String compact(int fe) {
        // The absolute value picks the unit, while the signed value is formatted, so -2500 becomes
        // "-2.5k" and 2_500_000 becomes "2.5M".
        int a = Math.abs(fe);
        if (a >= 1_000_000) return String.format(Locale.ROOT, "%.1fM", fe / 1e6f);
        if (a >= 1_000)     return String.format(Locale.ROOT, "%.1fk", fe / 1e3f);
        return String.valueOf(fe);
    }

    /** Ticks as m:ss, rounded down to whole seconds. */
    private static String clock(int ticks) {
        // Negative ticks clamp to zero, and 1250 ticks gives 62 s, formatted as "1:02".
        int secs = Math.max(0, ticks) / 20;
        return String.format(Locale.ROOT, "%d:%02d", secs / 60, secs % 60);
    }

    private static int dim(int argb, float f) {
        // Alpha is kept as-is while red, green and blue are each scaled by f and rounded.
        int a = (argb >>> 24) & 0xFF, r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        return a << 24 | Math.round(r * f) << 16 | Math.round(g * f) << 8 | Math.round(b * f);
    }

    public static ResourceLocation getOrUpdateTexture(BatteryControllerBE be) {
        // A failed create leaves nothing in the map, so the next call retries and the caller
        // receives null in the meantime.
        var entry = ENTRIES.get(be.getBlockPos());
        if (entry == null) {
            entry = create(be.getBlockPos());
            if (entry == null) return null;
            ENTRIES.put(be.getBlockPos(), entry);
        }

        long now = gameTime();
        entry.lastAccessTick = now;

        var face = read(be);
        long phase = blinkPhase();
        int sig = signatureOf(face, phase);
        // Both conditions must hold: a changed signature with the gate closed is picked up on a
        // later call, because the stored signature is left stale.
        if (sig != entry.signature && FaceRedrawGate.due(now, entry.lastDrawTick, MIN_REDRAW_TICKS)) {
            entry.signature = sig;
            entry.lastDrawTick = now;
            // The same wall-clock phase feeds the signature and the drawing; sampling it twice
            // could straddle a 900 ms boundary and draw a phase other than the one recorded.
            draw(new FaceCanvas(entry.image, U0, V0, U1, V1), face, phase);
            entry.texture.upload();
        }

        if (++cleanupCounter >= CLEANUP_INTERVAL) {
            cleanupCounter = 0;
            cleanupStale(now);
        }
        return entry.location;
    }

    private static long blinkPhase() {
        // Wall-clock time, so the blink keeps going while the game is paused; this returns only 0
        // or 1.
        return (System.currentTimeMillis() / 900) % 2;
    }

    private static Entry create(BlockPos pos) {
        try {
            var image = new NativeImage(W, H, false);
            // Clears the image to fully transparent before the first upload, so an undrawn face is
            // invisible rather than holding stale memory.
            new FaceCanvas(image, U0, V0, U1, V1).clear(0x00000000);
            var texture = new DynamicTexture(image);
            // Disabling the filter keeps the small text texels crisp when magnified.
            texture.setFilter(false, false);

            var entry = new Entry();
            entry.image = image;
            entry.texture = texture;
            // The name embeds the block position, so each controller gets its own location.
            entry.location = Minecraft.getInstance().getTextureManager().register(
                "create_stats/battery_controller_face_" + pos.getX() + "_" + pos.getY() + "_" + pos.getZ(),
                texture);
            entry.lastAccessTick = gameTime();
            return entry;
        } catch (Exception e) {
            // Any failure while allocating or registering is swallowed, and getOrUpdateTexture
            // treats the null as "nothing to render".
            return null;
        }
    }

    private static long gameTime() {
        var mc = Minecraft.getInstance();
        // Without a loaded level every time is 0, which makes idle ages 0 and stops cleanup from
        // evicting anything.
        return mc.level == null ? 0L : mc.level.getGameTime();
    }

    private static void cleanupStale(long now) {
        Iterator<Map.Entry<BlockPos, Entry>> it = ENTRIES.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next().getValue();
            // Idle age is compared against game ticks, so entries are freed only once the game
            // clock advances past MAX_IDLE_TICKS since the last lookup.
            if (now - entry.lastAccessTick > MAX_IDLE_TICKS) {
                dispose(entry);
                // Removal goes through the iterator so the map can shrink during the scan without
                // ConcurrentModificationException.
                it.remove();
            }
        }
    }

    private static void dispose(Entry e) {
        try {
            // Exceptions are ignored so that one bad entry cannot stop disposeAll or cleanup from
            // releasing the rest.
            Minecraft.getInstance().getTextureManager().release(e.location);
            e.texture.close();
        } catch (Exception ignored) {}
    }

    public static void disposeAll() {
        for (var e : ENTRIES.values()) dispose(e);
        // The map is cleared after every entry has been disposed, so later lookups build fresh
        // textures.
        ENTRIES.clear();
    }
}
