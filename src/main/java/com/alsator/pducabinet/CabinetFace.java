/*
 * Renders a readout into pixel surfaces. screen lays out the 128×256 status display, lamp draws
 * one shaded port LED, and atlas places the screen, nine lamps, the mode indicator, two input
 * meters, a total readout and the trip lamp at fixed offsets in one 512×256 surface. Each port's
 * state string selects colours from two palettes that map the same state groups: lampColour for
 * LEDs and colour for screen text. value shortens power figures to fit a pixel width measured by
 * CabinetGlyphs. Every call builds new surfaces and keeps no state.
 */
package com.alsator.pducabinet;

import java.util.Locale;

/** Compiles the immutable snapshot into the screen texture and port-light atlas. No game
 * state is consulted here. */
public final class CabinetFace {
    /**
     * The atlas layout depends on these sizes: the screen covers x 0–127, lamps start at LAMP_X =
     * 128, and the heart cell at 380 sits just past the ninth lamp, which ends at 128 + 8 × 28 +
     * 24 = 376.
     */
    public static final int ATLAS_WIDTH = 512;
    public static final int ATLAS_HEIGHT = 256;
    public static final int SCREEN = 0xFF15271F;
    public static final int CARD = 0xFF1C3026;
    public static final int RULE = 0xFF344C39;
    public static final int HEADER = 0xFF20392C;
    public static final int SCREEN_EDGE = 0xFF0F1D17;
    /** Upper-right mode indicator cell. */
    public static final int HEART_PX = 5;
    public static final int HEART_PY = 8;
    public static final int HEART_X = 380;
    public static final int HEART_Y = 0;
    public static final int HEART_SIZE = 3;
    public static final int TEXT = 0xFFDBEAC5;
    public static final int MUTED = 0xFF9AB28F;
    public static final int DIM = 0xFF6F896E;
    public static final int CYAN = 0xFFB1DBBE;
    public static final int OK = 0xFF98D6A0;
    public static final int CAUTION = 0xFFEFBF73;
    public static final int FAULT = 0xFFEE8B76;
    public static final int QUIET = 0xFF819181;
    public static final int LAMP_X = 128;
    public static final int LAMP_Y = 0;
    public static final int LAMP_SIZE = 24;
    public static final int LAMP_PITCH = 28;
    public static final int LAMP_GREEN = 0xFF74E08C;
    public static final int LAMP_IDLE = 0xFF3F8F55;
    public static final int LAMP_AMBER = 0xFFFFBD4A;
    public static final int LAMP_RED = 0xFFFF5A46;
    public static final int LAMP_CYAN = 0xFF7FD8EF;

    private CabinetFace() {}

    /**
     * A return of 0 marks an unlit lamp; lamp checks for it and returns the surface untouched.
     */
    public static int lampColour(CabinetReadout.Port port) {
        return switch (port.state()) {
            case "TRIP" -> LAMP_RED;
            case "WIRE", "PARTIAL", "SHED" -> LAMP_AMBER;
            // OPEN and NO WIRE ports leave the lamp dark.
            case "OPEN", "NO WIRE" -> 0;
            case "FEED" -> LAMP_CYAN;
            case "IDLE" -> LAMP_IDLE;
            default -> LAMP_GREEN;
        };
    }

    /** One antialiased round LED, lighter towards the centre, as a unit of the atlas. */
    public static CabinetSurface lamp(CabinetReadout.Port port) {
        CabinetSurface face = new CabinetSurface(LAMP_SIZE, LAMP_SIZE, 0);
        int colour = lampColour(port);
        if (colour == 0) return face;
        // Radius is normalised so that 1.0 is the cell edge. Centre pixel (11, 11) gives
        // hypot(0.5, 0.5)/12 ≈ 0.06 and falls in the brightest core, while corner (0, 0) gives
        // about 1.36 and is skipped, keeping the surface's initial value.
        double centre = LAMP_SIZE / 2.0;
        for (int y = 0; y < LAMP_SIZE; y++) {
            for (int x = 0; x < LAMP_SIZE; x++) {
                double dx = x + 0.5 - centre;
                double dy = y + 0.5 - centre;
                double radius = Math.hypot(dx, dy) / centre;
                if (radius > 0.98) continue;
                int pixel;
                if (radius < 0.30) {
                    pixel = mix(colour, 0xFFFFFFFF, 0.62);
                } else if (radius < 0.60) {
                    pixel = mix(colour, 0xFFFFFFFF, 0.26);
                } else if (radius < 0.86) {
                    pixel = colour;
                } else {
                    pixel = scale(colour, 0.66);
                }
                // Alternate lobes of the emitter ring are darkened to facet it; the outer shell
                // stays smooth.
                int lobe = (int) ((Math.atan2(dy, dx) + Math.PI) / (Math.PI / 4.0)) % 8;
                // atan2 plus π spans 0 to 2π and is split into eight 45° lobes; the % 8 folds the
                // single value at exactly 2π back into lobe 0.
                if (radius >= 0.30 && radius < 0.86 && (lobe & 1) == 1) pixel = scale(pixel, 0.84);
                face.pixels[y * LAMP_SIZE + x] = pixel;
            }
        }
        // An asymmetric, slightly soft specular point gives the cap depth without adding geometry.
        face.pixels[6 * LAMP_SIZE + 7] = 0xFFFFFFFF;
        // Indexes are y × LAMP_SIZE + x, so these three writes light (7, 6), (8, 6) and (6, 7),
        // above and left of the centre at 12.
        face.pixels[6 * LAMP_SIZE + 8] = mix(colour, 0xFFFFFFFF, 0.80);
        face.pixels[7 * LAMP_SIZE + 6] = mix(colour, 0xFFFFFFFF, 0.80);
        return face;
    }

    /**
     * Blends each colour channel linearly and rounds it. The alpha of both inputs is ignored and
     * the result is opaque, so mixing black with white at 0.5 gives 128 per channel (127.5 rounds
     * up).
     */
    private static int mix(int a, int b, double amount) {
        int r = (int) Math.round(((a >> 16) & 0xFF) * (1.0 - amount) + ((b >> 16) & 0xFF) * amount);
        int g = (int) Math.round(((a >> 8) & 0xFF) * (1.0 - amount) + ((b >> 8) & 0xFF) * amount);
        int bl = (int) Math.round((a & 0xFF) * (1.0 - amount) + (b & 0xFF) * amount);
        return 0xFF000000 | r << 16 | g << 8 | bl;
    }

    /**
     * Unlike mix, channels are truncated rather than rounded: 0xFF × 0.66 = 168.3 becomes 168. The
     * result is always opaque.
     */
    private static int scale(int colour, double factor) {
        return 0xFF000000 | (int) (((colour >> 16) & 0xFF) * factor) << 16
                | (int) (((colour >> 8) & 0xFF) * factor) << 8 | (int) ((colour & 0xFF) * factor);
    }

    public static int colour(CabinetReadout.Port port) {
        return switch (port.state()) {
            case "TRIP" -> FAULT;
            case "WIRE", "PARTIAL", "SHED" -> CAUTION;
            case "FEED" -> CYAN;
            case "OPEN", "NO WIRE" -> QUIET;
            default -> OK;
        };
    }

    /** Larger denominations replace comma groups when necessary; all strings stay renderer-fitted. */
    public static String value(long amount, int maximumWidth) {
        // Negative amounts are shown as 0. The full comma-grouped number is used when it fits;
        // suffixes are tried only when it is wider than maximumWidth pixels.
        String whole = String.format(Locale.ROOT, "%,d", Math.max(0L, amount));
        if (CabinetGlyphs.width(whole) <= maximumWidth) return whole;
        double value = Math.max(0L, amount);
        String[] suffixes = {"k", "M", "G", "T"};
        // Each pass divides by 1000 and stops at the first suffix that brings the value under
        // 1000, trying 2, 1, then 0 decimals. For 1,234,567, "k" is skipped (1234.567), then
        // "1.23M", "1.2M" and "1M" are tried in turn. "T" takes any larger value, and "--" is
        // returned when even its zero-decimal form is too wide.
        for (String suffix : suffixes) {
            value /= 1000.0;
            if (value < 1000.0 || suffix.equals("T")) {
                for (int places = 2; places >= 0; places--) {
                    String compact = String.format(Locale.ROOT, "%." + places + "f%s", value, suffix);
                    if (CabinetGlyphs.width(compact) <= maximumWidth) return compact;
                }
            }
        }
        return "--";
    }

    public static int modeColour(String mode) {
        return switch (mode) {
            case "AUTO" -> OK;
            case "MANUAL" -> CYAN;
            default -> QUIET;
        };
    }

    public static CabinetSurface screen(CabinetReadout s) {
        CabinetSurface f = new CabinetSurface(128, 256, SCREEN);
        // A trip outranks flags, which outrank the normal state; this colour is reused for the
        // flags label and the event line.
        int state = s.trip() ? FAULT : s.flags() > 0 ? CAUTION : OK;
        int mode = modeColour(s.mode());
        int modeWidth = CabinetGlyphs.width(s.mode());
        f.rect(0, 0, 127, 15, HEADER);
        f.rect(0, 15, 127, 15, SCREEN_EDGE);
        f.rect(5, 8, 7, 10, CabinetFace.scale(mode, 0.42));
        // A right-anchored mode square keeps AUTO / MANUAL / OFF visibly different.
        f.text("PDU", 11, 6, TEXT);
        f.text("DISPATCH", 34, 6, MUTED);
        // The badge is filled before the mode text is right-aligned on it in the screen background
        // colour, so this order keeps the text readable as dark on the mode colour.
        f.rect(121 - modeWidth, 4, 124, 14, mode);
        f.right(s.mode(), 123, 6, SCREEN);
        f.line(4, 17, 123, 17, RULE);

        f.text("DELIVERED FE/t", 5, 23, MUTED);
        f.text(value(s.total(), 57), 5, 35, TEXT, 2);
        f.text("A " + value(s.inputA(), 45), 5, 55, CYAN);
        f.right("B " + value(s.inputB(), 45), 123, 55, CYAN);
        f.text("INPUT FE/t", 5, 66, DIM);
        f.right(s.flags() > 0 ? s.flags() + " FLAGS" : "NORMAL", 123, 66, state);
        f.line(4, 77, 123, 77, RULE);
        f.text("OUT", 5, 82, MUTED);
        f.right("FE/t", 68, 82, MUTED);
        f.text("STATE", 78, 82, MUTED);

        // The snapshot must hold at least nine ports. Rows 0–7 are labelled outputs 1–8 and row 8
        // is the bus on a card background; each row is 14 pixels tall, starting at y = 94.
        for (int row = 0; row < 9; row++) {
            CabinetReadout.Port port = s.ports().get(row);
            int y = 94 + row * 14;
            int colour = colour(port);
            if (row == 8) f.rect(3, y - 2, 124, y + 11, CARD);
            f.rect(4, y + 1, 5, y + 7, colour);
            f.text(row < 8 ? Integer.toString(row + 1) : "BUS", 9, y, port.wired() ? TEXT : QUIET);
            f.right(value(port.delivered(), 39), 68, y, port.delivered() > 0 ? TEXT : QUIET);
            // A tripped port shows its state as dark text on a fault-coloured block whose width
            // comes from the state's glyph width.
            if (port.tripped()) {
                f.rect(76, y - 2, 79 + CabinetGlyphs.width(port.state()), y + 8, FAULT);
                f.text(port.state(), 78, y, SCREEN);
            } else {
                f.text(port.state(), 78, y, colour);
            }
            f.rect(9, y + 10, 67, y + 10, RULE);
            if (port.delivered() > 0) {
                // The bar grows up to 58 pixels from x = 9; a fraction of 0.5 fills it to x = 38.
                f.rect(9, y + 10, 9 + (int) Math.round(58.0 * port.fraction()), y + 10, colour);
            }
        }

        f.line(4, 219, 123, 219, RULE);
        f.text(s.history().size() < 32 ? "TRACE / WARMING" : "TRACE / 8s", 5, 222, MUTED);
        // An empty history gives 0 for both bounds, and the loop below draws nothing.
        long low = s.history().stream().mapToLong(Long::longValue).min().orElse(0L);
        long high = s.history().stream().mapToLong(Long::longValue).max().orElse(0L);
        int previousX = 5, previousY = 241;
        for (int i = 0; i < s.history().size(); i++) {
            // Samples are spread over 118 pixels from x = 5; with 32 samples the last one lands at
            // 5 + 31 × 118 / 31 = 123. Math.max prevents a division by zero when there is only one
            // sample.
            int x = 5 + (int) Math.round(i * 118.0 / Math.max(1, s.history().size() - 1));
            // Values are scaled into an 11-pixel band above the baseline at 241. In a flat history
            // high − low is zero, the guard divides by 1 instead, and every point sits on the
            // baseline.
            int y = 241 - (int) Math.round(((double) s.history().get(i) - low) / Math.max(1L, high - low) * 11.0);
            f.line(x, y, x, 241, CARD);
            if (i > 0) f.line(previousX, previousY, x, y, CYAN);
            previousX = x;
            previousY = y;
        }
        f.text(s.event(), 5, 247, state);
        return f;
    }

    public static CabinetSurface atlas(CabinetReadout snapshot) {
        CabinetSurface atlas = new CabinetSurface(ATLAS_WIDTH, ATLAS_HEIGHT, SCREEN);
        atlas.display(screen(snapshot), 0, 0, SCREEN);

        // Nine port lamps, then the shared mode indicator.
        for (int row = 0; row < 9; row++) {
            // Lamp n lands at x = 128 + 28n, leaving four pixels between 24-pixel lamps.
            atlas.paste(lamp(snapshot.ports().get(row)), LAMP_X + row * LAMP_PITCH,
                    LAMP_Y, LAMP_SIZE, LAMP_SIZE, false);
        }
        CabinetSurface indicator = new CabinetSurface(HEART_SIZE, HEART_SIZE, 0);
        // In OFF mode the 3×3 indicator keeps its initial value; otherwise it takes the mode
        // colour lightened by 35%.
        if (!"OFF".equals(snapshot.mode())) {
            indicator.rect(0, 0, 2, 2, mix(modeColour(snapshot.mode()), 0xFFFFFFFF, 0.35));
        }
        atlas.paste(indicator, HEART_X, HEART_Y, HEART_SIZE, HEART_SIZE, false);

        // Vertical input meters, twelve segments each.
        for (int meter = 0; meter < 2; meter++) {
            int amount = meter == 0 ? snapshot.inputA() : snapshot.inputB();
            int colour = amount > 0 ? CYAN : QUIET;
            CabinetSurface bar = new CabinetSurface(24, 126, 0xFF101C16);
            bar.centred("IN", 12, 4, MUTED);
            bar.centred(meter == 0 ? "A" : "B", 12, 16, colour);
            // Percent is rounded while filled uses ceil, so 1 FE/t against a limit of 1000 shows
            // 0% yet lights one segment (12 × 0.001 = 0.012 rounds up to 1). With a zero limit, a
            // positive input reads as full and a zero input as empty, because the NaN from 0/0
            // casts to 0.
            int percent = (int) Math.round(100.0 * Math.min(1.0,
                    amount / (double) snapshot.inputLimit()));
            int filled = (int) Math.ceil(12 * Math.min(1.0, amount / (double) snapshot.inputLimit()));
            for (int segment = 0; segment < 12; segment++) {
                // Segment 0 sits lowest at y = 97 and segment 11 highest at y = 31, so the meter
                // fills upward; each segment is painted dark first and recoloured if lit.
                int top = 97 - segment * 6;
                bar.rect(5, top, 18, top + 3, 0xFF283B2D);
                if (segment < filled) bar.rect(5, top, 18, top + 3, colour);
            }
            bar.centred(Integer.toString(percent), 12, 108, colour);
            bar.centred("%", 12, 118, MUTED);
            atlas.paste(bar, LAMP_X + meter * 32, 32, 24, 126, false);
        }

        CabinetSurface total = new CabinetSurface(144, 20, 0xFF101C16);
        total.text(value(snapshot.total(), 50), 5, 3, TEXT, 2);
        total.right("FE/t", 140, 7, MUTED);
        atlas.paste(total, LAMP_X, 176, 144, 20, false);

        CabinetSurface trip = new CabinetSurface(32, 18,
                snapshot.trip() ? FAULT : snapshot.flags() > 0 ? CAUTION : OK);
        // Light top and left edges with dark bottom and right edges give the trip lamp a raised
        // bevel.
        trip.rect(0, 0, 31, 0, 0xFF6B7356);
        trip.rect(0, 0, 0, 17, 0xFF6B7356);
        trip.rect(0, 17, 31, 17, 0xFF252C21);
        trip.rect(31, 0, 31, 17, 0xFF252C21);
        trip.centred(snapshot.trip() ? "TRIP" : snapshot.flags() > 0 ? "!" : "OK", 16, 5, 0xFF21251F);
        atlas.paste(trip, 288, 176, 32, 18, false);
        return atlas;
    }
}
