/*
 * Turns film settings into output parameters and packs them into one int for storage. nativeSize,
 * fits and size choose an encoded frame size for a shape within width and height limits. bitrate
 * and megabytesPerMinute estimate the data rate, and fileSafe cleans text for file names. pack and
 * the *Of readers store ordinals in four-bit fields, so reordering or inserting enum constants
 * changes what saved ints decode to. Each nested enum's byKey falls back to the DEFAULT_* constant
 * declared at the end.
 */
package com.alsator.cinecam.core;

import java.util.Locale;

/**
 * Film settings: frame rate, resolution, quality, screen shape and speed, what is derived from them,
 * and their packing into one int.
 */
public final class FilmFormat {

    /** The frame rates on offer. */
    public static final int[] RATES = {24, 25, 30, 50, 60};
    public static final int DEFAULT_RATE = 30;

    /** Widest output frame. */
    public static final int MAX_WIDTH = 3840;

    /** Bitrate bounds, bits per second. */
    public static final int MIN_BITRATE = 2000000;
    public static final int MAX_BITRATE = 80000000;

    /**
     * The largest frame of the given aspect within the width and height limits: the width a multiple of
     * 16 no wider than {@link #MAX_WIDTH}, the height even.
     *
     * @return {@code {width, height}}
     */
    public static int[] nativeSize(double aspect, int width, int height) {
        // The width is floored to a multiple of 16, minimum 16. Example: 1366 gives 1360, and at
        // aspect 2.39 the height rounds to 569, made even as 570.
        int w = Math.max(16, Math.min(MAX_WIDTH, width) / 16 * 16);
        int h = even((int) Math.round(w / aspect));
        // When the shape is too tall, the height becomes the limit rounded down to even and the
        // width is recomputed from it. Example: 1920 wide, 600 high, aspect 16/9 gives 1080 > 600,
        // so h is 600 and w is 1066 / 16 * 16 = 1056.
        if (h > height) {
            h = Math.max(2, height & ~1);
            w = Math.max(16, (int) (h * aspect) / 16 * 16);
        }
        return new int[] {w, h};
    }

    /** Whether a resolution's width fits within the native size. */
    public static boolean fits(Resolution resolution, double aspect, int width, int height) {
        // NATIVE always fits; a fixed width fits only if it is no wider than the native width.
        return resolution == Resolution.NATIVE
                || resolution.width() <= nativeSize(aspect, width, height)[0];
    }

    public static int[] size(Resolution resolution, double aspect, int width, int height) {
        // A fixed width that does not fit falls back to the native size instead of being scaled
        // down.
        if (resolution == Resolution.NATIVE || !fits(resolution, aspect, width, height)) {
            return nativeSize(aspect, width, height);
        }
        // Example: FULL_HD at 2.39 gives 1920 by round(803.3) = 803, made even as 804.
        return new int[] {resolution.width(), even((int) Math.round(resolution.width() / aspect))};
    }

    /** The display name of a frame size. */
    public static String label(int width, int height) {
        // Only the four named widths get short labels, whatever the height; any other width shows
        // as width x height.
        return switch (width) {
            case 3840 -> "4K";
            case 2560 -> "1440p";
            case 1920 -> "1080p";
            case 1280 -> "720p";
            default -> width + "x" + height;
        };
    }

    /**
     * Text made safe for a file name: whitespace becomes a space, control and reserved characters are
     * dropped, at most 40 characters are kept, runs of spaces collapse and trailing dots and spaces go.
     */
    public static String fileSafe(String text) {
        StringBuilder out = new StringBuilder();
        // The 40-character cap counts only kept characters and applies before trimming and
        // collapsing, so the result can be shorter.
        for (int i = 0; i < text.length() && out.length() < 40; i++) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) out.append(' ');
            else if (c >= 0x20 && c != 0x7F && "<>:\"/\\|?*".indexOf(c) < 0) out.append(c);
        }
        // Trailing dots and spaces are then stripped one at a time; for example, "my  clip. "
        // becomes "my clip". Input made entirely of dropped characters gives an empty string.
        String collapsed = out.toString().trim().replaceAll(" {2,}", " ");
        while (!collapsed.isEmpty() && (collapsed.endsWith(".") || collapsed.endsWith(" "))) {
            collapsed = collapsed.substring(0, collapsed.length() - 1);
        }
        return collapsed;
    }

    /**
     * The bitrate for a frame size, rate and quality, held between {@link #MIN_BITRATE} and
     * {@link #MAX_BITRATE}.
     */
    public static int bitrate(int width, int height, int rate, Quality quality) {
        // The product is computed in double and cast to long before clamping, so large sizes
        // cannot overflow int. Example: 1920x1080 at 30 fps and HIGH (0.15) is 9331200 bits per
        // second.
        return (int) Math.max(MIN_BITRATE, Math.min(MAX_BITRATE,
                (long) ((double) width * height * rate * quality.bitsPerPixel())));
    }

    /** Megabytes (of 1048576 bytes) written per minute at a bitrate. */
    public static double megabytesPerMinute(int bitrate) {
        // Example: 9331200 bits per second is about 66.7 MB a minute.
        return bitrate * 60.0 / 8.0 / 1048576.0;
    }

    // Bit layout: bits 0-3 the rate index, 4-7 the resolution, 8-11 the quality, 12-15 the shape,
    // 16-19 the speed.

    public static int pack(int rate, Resolution resolution, Quality quality, Shape shape, Speed speed) {
        int rateIndex = 0;
        // The rate is snapped with clampRate first, so any int finds an index in RATES.
        for (int i = 0; i < RATES.length; i++) if (RATES[i] == clampRate(rate)) rateIndex = i;
        // Each ordinal must stay below 16 to fit its four bits; Speed, the largest enum here, has
        // eight constants.
        return rateIndex
                | (resolution.ordinal() << 4)
                | (quality.ordinal() << 8)
                | (shape.ordinal() << 12)
                | (speed.ordinal() << 16);
    }

    public static Speed speedOf(int settings) {
        // Each field is read by shift then mask (>> binds tighter than &). Out-of-range values
        // clamp to the last constant instead of throwing; for example, a speed field of 15 decodes
        // as LAPSE_60.
        return Speed.values()[clamp(settings >> 16 & 0xF, Speed.values().length)];
    }

    public static int rateOf(int settings) {
        // Rate fields 5 to 15 decode as 60 fps.
        return RATES[clamp(settings & 0xF, RATES.length)];
    }

    public static Resolution resolutionOf(int settings) {
        return Resolution.values()[clamp(settings >> 4 & 0xF, Resolution.values().length)];
    }

    public static Quality qualityOf(int settings) {
        return Quality.values()[clamp(settings >> 8 & 0xF, Quality.values().length)];
    }

    public static Shape shapeOf(int settings) {
        return Shape.values()[clamp(settings >> 12 & 0xF, Shape.values().length)];
    }

    private static int clamp(int value, int exclusiveMax) {
        return Math.max(0, Math.min(exclusiveMax - 1, value));
    }

    private static int even(int value) {
        // Odd values round up to the next even one, and results below 2 become 2; for example, 803
        // gives 804.
        return Math.max(2, value + (value & 1));
    }

    /** Snap to the nearest rate in {@link #RATES}. */
    public static int clampRate(int fps) {
        int best = RATES[0];
        for (int rate : RATES) {
            // Strict < keeps the earlier rate on a tie, so 55 gives 50 and 0 gives 24.
            if (Math.abs(rate - fps) < Math.abs(best - fps)) best = rate;
        }
        return best;
    }

    /** Output width; {@link #NATIVE} follows the native size. */
    public enum Resolution {
        /**
         * NATIVE's width 0 is never used as a frame width, because fits and size send NATIVE to
         * nativeSize.
         */
        NATIVE("native", 0, "Native"),
        HD("720p", 1280, "720p"),
        FULL_HD("1080p", 1920, "1080p"),
        QHD("1440p", 2560, "1440p"),
        UHD("4k", 3840, "4K");

        private final String key;
        private final int width;
        private final String label;

        Resolution(String key, int width, String label) {
            this.key = key;
            this.width = width;
            this.label = label;
        }

        public String key() { return key; }

        public String label() { return label; }

        public int width() { return width; }

        public static Resolution byKey(String key) {
            // The match is case-sensitive; unknown or null keys give FULL_HD.
            for (Resolution r : values()) if (r.key.equals(key)) return r;
            return DEFAULT_RESOLUTION;
        }
    }

    /** Compression quality. */
    public enum Quality {
        /**
         * bitsPerPixel multiplies width, height and rate directly in bitrate.
         */
        STANDARD("standard", 0.08),
        HIGH("high", 0.15),
        BEST("best", 0.30);

        private final String key;

        /** Bits per pixel per frame. */
        private final double bitsPerPixel;

        Quality(String key, double bitsPerPixel) {
            this.key = key;
            this.bitsPerPixel = bitsPerPixel;
        }

        public String key() { return key; }

        public double bitsPerPixel() { return bitsPerPixel; }

        public static Quality byKey(String key) {
            for (Quality q : values()) if (q.key.equals(key)) return q;
            return DEFAULT_QUALITY;
        }
    }

    /** Screen shape. */
    public enum Shape {
        /** 2.39:1 scope. */
        SCOPE("scope", 2.39, "2.39:1"),
        /** 1.85:1 flat. */
        FLAT("flat", 1.85, "1.85:1"),
        /** 16:9. */
        VIDEO("video", 16.0 / 9.0, "16:9");

        private final String key;

        /** Frame width over height. */
        private final double aspect;

        private final String label;

        Shape(String key, double aspect, String label) {
            this.key = key;
            this.aspect = aspect;
            this.label = label;
        }

        public String key() { return key; }

        public double aspect() { return aspect; }

        public String label() { return label; }

        /** The next shape, wrapping around. */
        public Shape next() {
            Shape[] shapes = values();
            return shapes[(ordinal() + 1) % shapes.length];
        }

        public static Shape byKey(String key) {
            for (Shape s : values()) if (s.key.equals(key)) return s;
            return DEFAULT_SHAPE;
        }
    }

    /**
     * Playback speed: below 1 is slow motion, above 1 time-lapse.
     */
    public enum Speed {
        /**
         * slow() and lapse() are both false only for NORMAL, the one factor of exactly 1.
         */
        NORMAL("normal", 1),
        SLOW_HALF("slow_2", 0.5),
        SLOW_QUARTER("slow_4", 0.25),
        LAPSE_2("lapse_2", 2),
        LAPSE_5("lapse_5", 5),
        LAPSE_10("lapse_10", 10),
        LAPSE_30("lapse_30", 30),
        LAPSE_60("lapse_60", 60);

        private final String key;

        /** Speed factor. */
        private final double factor;

        Speed(String key, double factor) {
            this.key = key;
            this.factor = factor;
        }

        public String key() { return key; }

        public double factor() { return factor; }

        public boolean slow() { return factor < 1; }

        public boolean lapse() { return factor > 1; }

        /** The display name, such as {@code 5x} or {@code 1/2x}. */
        public String label() {
            // Whole factors print as 5x; fractional ones print their rounded reciprocal, so 0.25
            // gives 1/4x.
            return factor >= 1
                    ? String.format(Locale.ROOT, "%dx", Math.round(factor))
                    : "1/" + Math.round(1.0 / factor) + "x";
        }

        public static Speed byKey(String key) {
            for (Speed s : values()) if (s.key.equals(key)) return s;
            return DEFAULT_SPEED;
        }
    }

    /**
     * These are the fallbacks the nested enums' byKey methods return for unknown keys.
     */
    public static final Resolution DEFAULT_RESOLUTION = Resolution.FULL_HD;
    public static final Quality DEFAULT_QUALITY = Quality.HIGH;

    public static final Shape DEFAULT_SHAPE = Shape.SCOPE;

    public static final Speed DEFAULT_SPEED = Speed.NORMAL;

    /** Speeds in cycling order. */
    public static final Speed[] SPEED_CYCLE = {
            Speed.NORMAL, Speed.SLOW_HALF,
            Speed.SLOW_QUARTER, Speed.LAPSE_2, Speed.LAPSE_5, Speed.LAPSE_10, Speed.LAPSE_30, Speed.LAPSE_60
    };
}
