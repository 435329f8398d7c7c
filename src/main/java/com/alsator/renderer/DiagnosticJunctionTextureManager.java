/*
 * Keeps one client-side texture per diagnostic junction position that shows the junction's
 * readings. getOrUpdateTexture looks up or creates the entry for the block position and hashes
 * every displayed value into a signature. Only when that signature changes does it snapshot the
 * values into a Face, repaint the NativeImage and upload it. Each call stamps the entry with the
 * current game time, and every CLEANUP_INTERVAL calls, counted across all junctions, a sweep
 * releases entries idle longer than MAX_IDLE_TICKS. The map and counter are static and take no
 * locks; disposeAll releases every entry at once.
 */
package com.alsator.renderer;

import com.alsator.block.DiagnosticJunctionBlock;
import com.alsator.blockentity.DiagnosticJunctionBE;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Maintains one 128x64 RGBA texture per diagnostic junction, redrawn only when
 * the junction's displayed state changes and released after it goes unused.
 */
@OnlyIn(Dist.CLIENT)
public final class DiagnosticJunctionTextureManager {

    /**
     * All drawing coordinates below are laid out for this 128 by 64 pixel canvas.
     */
    static final int W = 128, H = 64;
    /**
     * Measured in game ticks from Level.getGameTime; an entry not requested for more than 400
     * ticks is dropped by the next sweep.
     */
    private static final int MAX_IDLE_TICKS = 400;
    /**
     * This counts calls to getOrUpdateTexture, not ticks, so with many junctions on screen the
     * sweep runs more often per tick.
     */
    private static final int CLEANUP_INTERVAL = 200;

    /**
     * Colours are written as opaque ARGB and converted to the image's byte order by fill through
     * BitmapFont.argbToAbgr.
     */
    private static final int BACK    = 0xFF06110C;
    private static final int GLOW    = 0xFF0C1E15;
    private static final int GRID    = 0xFF122E20;
    private static final int RULE    = 0xFF27604A;
    private static final int TEXT    = 0xFFB8F5B5;
    private static final int BRIGHT  = 0xFFE4FFDC;
    private static final int MUTED   = 0xFF5F8F73;
    private static final int WARN    = 0xFFFFD56A;
    private static final int HOT     = 0xFFF09A3C;
    private static final int BAD     = 0xFFFF5D49;
    private static final int COOL    = 0xFF63D0E4;

    /**
     * The signature starts at Integer.MIN_VALUE so that a fresh entry normally differs from the
     * first computed hash and is drawn on its first request.
     */
    private static final class Entry {
        NativeImage      image;
        DynamicTexture   texture;
        ResourceLocation location;
        int              signature = Integer.MIN_VALUE;
        long             lastAccessTick;
    }

    /**
     * Keyed by block position, which also names the registered texture, so each position owns
     * exactly one texture.
     */
    private static final Map<BlockPos, Entry> ENTRIES = new HashMap<>();
    private static int cleanupCounter;

    private DiagnosticJunctionTextureManager() {}

    /**
     * Returns null when the texture could not be created, and callers then skip drawing for this
     * frame.
     */
    public static ResourceLocation getOrUpdateTexture(DiagnosticJunctionBE be) {
        Entry entry = ENTRIES.get(be.getBlockPos());
        if (entry == null) {
            entry = create(be.getBlockPos());
            // A failed creation is not stored, so the next frame tries again.
            if (entry == null) return null;
            ENTRIES.put(be.getBlockPos(), entry);
        }
        long gameTime = gameTime();
        entry.lastAccessTick = gameTime;
        int signature = signature(be);
        if (signature != entry.signature) {
            entry.signature = signature;
            // The image is fully repainted before upload, because upload sends the whole image to
            // the GPU.
            draw(entry.image, face(be));
            entry.texture.upload();
        }
        // The sweep runs after this entry's timestamp is refreshed, so now minus lastAccessTick is
        // zero and the entry being returned is never released here.
        if (++cleanupCounter >= CLEANUP_INTERVAL) {
            cleanupCounter = 0;
            cleanupStale(gameTime);
        }
        return entry.location;
    }

    /**
     * A rolling hash with multiplier 31 over every value the face draws, including all three
     * channels; int overflow simply wraps, which is harmless for a comparison key.
     */
    private static int signature(DiagnosticJunctionBE be) {
        int result = be.kind().ordinal();
        result = 31 * result + be.flow();
        result = 31 * result + be.capacity();
        result = 31 * result + be.buffer();
        result = 31 * result + be.maxBuffer();
        result = 31 * result + be.fault().ordinal();
        result = 31 * result + (be.isMerged() ? 1 : 0);
        result = 31 * result + (be.isCutOff() ? 1 : 0);
        for (int channel = 0; channel < 3; channel++) {
            result = 31 * result + be.channel(channel).ordinal();
            result = 31 * result + be.channelFlow(channel);
            result = 31 * result + be.channelCapacity(channel);
            result = 31 * result + be.channelBuffer(channel);
        }
        return result;
    }

    /**
     * Immutable snapshot of what gets drawn; the channel accessors return NO_BUS or 0 for an index
     * outside the arrays instead of throwing.
     */
    record Face(boolean wire, int flow, int capacity, int buffer, int maxBuffer,
                DiagnosticJunctionBE.Fault fault, boolean merged, boolean cutOff,
                DiagnosticJunctionBE.Fault[] channels, int[] channelFlows, int[] channelCapacities) {
        DiagnosticJunctionBE.Fault channel(int index) {
            return index >= 0 && index < channels.length ? channels[index] : DiagnosticJunctionBE.Fault.NO_BUS;
        }
        int channelFlow(int index) { return index >= 0 && index < channelFlows.length ? channelFlows[index] : 0; }
        int channelCapacity(int index) { return index >= 0 && index < channelCapacities.length ? channelCapacities[index] : 0; }
        /**
         * Clamped to the range 0 to 1, e.g. flow 150 with capacity 100 gives 1.5, which becomes 1;
         * capacity 0 or below gives 0.
         */
        float loadFraction() { return capacity <= 0 ? 0 : Math.max(0, Math.min(1, flow / (float) capacity)); }
    }

    /**
     * Copies channels 0 to 2 into fresh arrays so the Face does not depend on later changes to the
     * block entity.
     */
    static Face face(DiagnosticJunctionBE be) {
        var channels = new DiagnosticJunctionBE.Fault[3];
        var flows = new int[3];
        var capacities = new int[3];
        for (int i = 0; i < 3; i++) {
            channels[i] = be.channel(i);
            flows[i] = be.channelFlow(i);
            capacities[i] = be.channelCapacity(i);
        }
        return new Face(be.kind() == DiagnosticJunctionBlock.Kind.WIRE,
            be.flow(), be.capacity(), be.buffer(), be.maxBuffer(), be.fault(),
            be.isMerged(), be.isCutOff(), channels, flows, capacities);
    }

    /**
     * Layers are painted back to front: background, grid, glow band, header, then the body, and
     * last the border and the sheen so they sit on top of everything.
     */
    static void draw(NativeImage image, Face face) {
        boolean wire = face.wire();
        fill(image, 0, 0, W, H, BACK);
        // Grid rows fall at y = 14, 23, 32, 41, 50, 59 and columns at x = 8, 20, …, 116, all below
        // the 12-pixel header.
        for (int y = 14; y < H; y += 9) hline(image, 3, y, W - 3, GRID);
        for (int x = 8; x < W; x += 12) vline(image, x, 14, H - 3, GRID);
        fill(image, 20, 18, W - 40, 12, GLOW);
        fill(image, 0, 0, W, 12, GLOW);
        hline(image, 0, 12, W, RULE);
        BitmapFont.drawString(image, wire ? "WIRE TERMINAL" : "CABLE JUNCTION", 4, 3, MUTED, 1);
        int code = colourOf(face.fault());
        BitmapFont.drawRight(image, face.fault().code(), W - 4, 3, code, 1);

        // An isolated junction takes priority over both the wire and cable layouts.
        if (face.cutOff()) { drawIsolated(image); }
        else if (wire) { drawWire(image, face); }
        else { drawCable(image, face); }
        rect(image, 0, 0, W, H, RULE);
        sheen(image);
    }

    private static void drawIsolated(NativeImage image) {
        BitmapFont.drawString(image, "ISOLATED", 26, 22, BAD, 2);
        BitmapFont.drawString(image, "HANDLE OPEN, NOTHING PASSES", 10, 44, WARN, 1);
        // Blocks 4 pixels wide on an 8-pixel pitch alternate colour, e.g. x = 6 gives 6/8 = 0,
        // even, so BAD; x = 14 gives 1, odd, so GLOW.
        for (int x = 6; x < W - 6; x += 8) fill(image, x, H - 10, 4, 3, (x / 8) % 2 == 0 ? BAD : GLOW);
    }

    private static void drawCable(NativeImage image, Face face) {
        boolean overloaded = face.fault() == DiagnosticJunctionBE.Fault.OVERLOAD;
        BitmapFont.drawString(image, compact(face.flow()), 5, 17, overloaded ? BAD : BRIGHT, 2);
        BitmapFont.drawString(image, "FE/t", 5, 33, MUTED, 1);
        BitmapFont.drawRight(image, "OF " + compact(face.capacity()), W - 5, 33, MUTED, 1);
        bar(image, 5, 42, W - 10, 6, face.loadFraction(), overloaded ? BAD : TEXT, "LOAD");
        // A negative ratio is not clamped here; bar clamps the painted width to at least 0.
        float fill = face.maxBuffer() <= 0 ? 0 : Math.min(1, face.buffer() / (float) face.maxBuffer());
        bar(image, 5, 53, W - 10, 6, fill, face.fault() == DiagnosticJunctionBE.Fault.BUFFER_FULL ? HOT : COOL, "BUF");
    }

    private static void drawWire(NativeImage image, Face face) {
        // A merged bus shows one combined reading and returns early, so the per-channel rows are
        // skipped.
        if (face.merged()) {
            BitmapFont.drawString(image, "MERGED BUS", 5, 17, WARN, 1);
            BitmapFont.drawString(image, compact(face.flow()), 5, 28, BRIGHT, 2);
            BitmapFont.drawString(image, "FE/t", 5, 44, MUTED, 1);
            BitmapFont.drawRight(image, "OF " + compact(face.capacity()), W - 5, 44, MUTED, 1);
            BitmapFont.drawString(image, "ALL SIX STUDS TIED", 5, 54, MUTED, 1);
            return;
        }
        BitmapFont.drawString(image, "SEPARATE", 5, 15, MUTED, 1);
        BitmapFont.drawRight(image, "3 CIRCUITS", W - 5, 15, MUTED, 1);
        for (int channel = 0; channel < 3; channel++) {
            // The three channel rows sit at y = 26, 38 and 50.
            drawChannel(image, face, channel, 26 + channel * 12);
        }
    }

    private static void drawChannel(NativeImage image, Face face, int channel, int y) {
        DiagnosticJunctionBE.Fault fault = face.channel(channel);
        int code = colourOf(fault);
        // Rows are labelled A, B, C from the channel index.
        BitmapFont.drawString(image, String.valueOf((char) ('A' + channel)), 5, y, MUTED, 1);
        int capacity = face.channelCapacity(channel);
        float fill = capacity <= 0 ? 0 : Math.max(0, Math.min(1, face.channelFlow(channel) / (float) capacity));
        fill(image, 14, y, 34, 7, 0xFF0B1A13);
        // A channel with no bus gets a fixed 3-pixel stub; otherwise at least 2 pixels are shown
        // so a zero reading stays visible. For example, fill 0.5 gives round(17.0) = 17 pixels.
        int fillWidth = fault == DiagnosticJunctionBE.Fault.NO_BUS ? 3 : Math.max(2, Math.round(34 * fill));
        fill(image, 14, y, fillWidth, 7, code);
        rect(image, 14, y, 34, 7, RULE);
        // Shows "--" when the channel has no capacity, regardless of its flow.
        BitmapFont.drawString(image, capacity <= 0 ? "--" : compact(face.channelFlow(channel)),
            52, y, fault == DiagnosticJunctionBE.Fault.NO_BUS ? MUTED : TEXT, 1);
        BitmapFont.drawRight(image, DiagnosticJunctionBE.shortCode(fault), W - 5, y, code, 1);
    }

    private static void bar(NativeImage image, int x, int y, int width, int height,
            float fill, int colour, String label) {
        fill(image, x, y, width, height, 0xFF0B1A13);
        // The first 21 pixels hold the label and the divider at x + 20, and one more pixel is left
        // for the right border. For example, width 118 gives usable 96, and fill 0.25 paints 24
        // pixels.
        int usable = width - 22;
        fill(image, x + 21, y, Math.max(0, Math.min(usable, Math.round(usable * fill))), height, colour);
        rect(image, x, y, width, height, RULE);
        vline(image, x + 20, y, y + height, RULE);
        BitmapFont.drawString(image, label, x + 2, y, MUTED, 1);
    }

    /**
     * Brightens a diagonal band where x + 2y lies within 9 of 66, fading linearly from +0.16 at
     * the centre to nothing at distance 9. For example, pixel (66, 0) has distance 0 and gains
     * about 41 per channel. The same swap converts the stored pixel to ARGB and back.
     */
    private static void sheen(NativeImage image) {
        for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) {
            int distance = Math.abs((x + 2 * y) - 66);
            if (distance > 9) continue;
            int current = BitmapFont.argbToAbgr(image.getPixelRGBA(x, y));
            image.setPixelRGBA(x, y, BitmapFont.argbToAbgr(lighten(current, (1 - distance / 9f) * 0.16f)));
        }
    }

    /**
     * Adds amount × 255 to each colour channel, capped at 255, and forces the result fully opaque.
     */
    private static int lighten(int argb, float amount) {
        int r = Math.min(255, Math.round(((argb >> 16) & 255) + 255 * amount));
        int g = Math.min(255, Math.round(((argb >> 8) & 255) + 255 * amount));
        int b = Math.min(255, Math.round((argb & 255) + 255 * amount));
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Thousands are truncated, not rounded: 9999 stays "9999", 12345 becomes "12k" and 2500000
     * becomes "2.5M". Locale.ROOT keeps the decimal point a dot.
     */
    private static String compact(int value) {
        int magnitude = Math.abs(value);
        if (magnitude < 10_000) return String.valueOf(value);
        if (magnitude < 1_000_000) return String.format(Locale.ROOT, "%dk", value / 1000);
        return String.format(Locale.ROOT, "%.1fM", value / 1_000_000f);
    }

    /**
     * Any fault not listed falls back to the normal text colour.
     */
    private static int colourOf(DiagnosticJunctionBE.Fault fault) {
        return switch (fault) {
            case BACKFEED -> COOL;
            case BUFFER_FULL -> HOT;
            case OVERLOAD, ISOLATED, ROUTE_BLOCKED -> BAD;
            case OPEN_CIRCUIT, UNSTABLE, SOURCE_STARVED -> WARN;
            case NO_BUS -> MUTED;
            default -> TEXT;
        };
    }

    /**
     * Clips the rectangle to the image, so negative or oversized extents never write outside it.
     */
    private static void fill(NativeImage image, int x, int y, int width, int height, int argb) {
        int abgr = BitmapFont.argbToAbgr(argb);
        for (int yy = Math.max(0, y); yy < Math.min(image.getHeight(), y + height); yy++) {
            for (int xx = Math.max(0, x); xx < Math.min(image.getWidth(), x + width); xx++) {
                image.setPixelRGBA(xx, yy, abgr);
            }
        }
    }
    /**
     * End coordinates are exclusive; x2 ≤ x1 or y2 ≤ y1 draws nothing.
     */
    private static void hline(NativeImage image, int x1, int y, int x2, int argb) { fill(image, x1, y, x2 - x1, 1, argb); }
    private static void vline(NativeImage image, int x, int y1, int y2, int argb) { fill(image, x, y1, 1, y2 - y1, argb); }
    /**
     * Draws a one-pixel outline inside the given bounds.
     */
    private static void rect(NativeImage image, int x, int y, int width, int height, int argb) {
        hline(image, x, y, x + width, argb);
        hline(image, x, y + height - 1, x + width, argb);
        vline(image, x, y, y + height, argb);
        vline(image, x + width - 1, y, y + height, argb);
    }

    /**
     * Registers the texture under a name built from the coordinates; any exception during setup
     * yields null instead of propagating.
     */
    private static Entry create(BlockPos pos) {
        try {
            NativeImage image = new NativeImage(W, H, false);
            DynamicTexture texture = new DynamicTexture(image);
            // Blur and mipmapping are both off so the pixel lettering stays sharp when scaled.
            texture.setFilter(false, false);
            Entry entry = new Entry();
            entry.image = image;
            entry.texture = texture;
            entry.location = Minecraft.getInstance().getTextureManager().register(
                "create_stats/diagnostic_junction_" + pos.getX() + "_" + pos.getY() + "_" + pos.getZ(), texture);
            // Stamping at creation keeps a new entry from looking stale to a sweep.
            entry.lastAccessTick = gameTime();
            return entry;
        } catch (Exception exception) { return null; }
    }

    /**
     * Falls back to 0 when no level is loaded.
     */
    private static long gameTime() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.level == null ? 0 : minecraft.level.getGameTime();
    }

    private static void cleanupStale(long now) {
        // Removal goes through the iterator so entries can be deleted during the walk without a
        // ConcurrentModificationException.
        var iterator = ENTRIES.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry entry = iterator.next().getValue();
            if (now - entry.lastAccessTick > MAX_IDLE_TICKS) {
                dispose(entry);
                iterator.remove();
            }
        }
    }

    /**
     * Releases the registration and then closes the texture; exceptions are swallowed so a single
     * failing entry cannot abort a sweep or disposeAll.
     */
    private static void dispose(Entry entry) {
        try {
            Minecraft.getInstance().getTextureManager().release(entry.location);
            entry.texture.close();
        } catch (Exception ignored) {}
    }

    /**
     * Afterwards the map is empty, so the next request rebuilds textures from scratch.
     */
    public static void disposeAll() {
        for (Entry entry : ENTRIES.values()) dispose(entry);
        ENTRIES.clear();
    }
}
