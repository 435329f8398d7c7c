/*
 * Software canvas of packed ARGB ints. rect is the only primitive that clips, and text, line and
 * the alignment helpers all draw through it. display turns another surface into a glowing screen
 * image and hands it to paste, which copies into this surface without clipping. right and centred
 * measure with CabinetGlyphs at scale 1.
 */
package com.alsator.pducabinet;

import java.util.Arrays;

/** CPU-composited pixel image for the client-side procedural faceplate and port gallery. */
public final class CabinetSurface {
    public final int width;
    public final int height;

    /**
     * Row-major, with pixel (x, y) at index y * width + x and alpha in the top byte.
     */
    public final int[] pixels;

    public CabinetSurface(int width, int height, int fill) {
        this.width = width;
        this.height = height;
        pixels = new int[width * height];
        Arrays.fill(pixels, fill);
    }

    /**
     * Both corners are inclusive and clipped to the surface, so an inverted or fully off-surface
     * range draws nothing.
     */
    public void rect(int x0, int y0, int x1, int y1, int colour) {
        x0 = Math.max(0, x0);
        x1 = Math.min(width - 1, x1);
        if (x0 > x1) return;
        for (int y = Math.max(0, y0); y <= Math.min(height - 1, y1); y++) {
            Arrays.fill(pixels, y * width + x0, y * width + Math.min(width, x1 + 1), colour);
        }
    }

    /**
     * Each lit bit becomes a scale-by-scale block, and the pen advances by ADVANCE times scale.
     * Characters outside 32 to 126 draw glyph 31.
     */
    public void text(String value, int x, int y, int colour, int scale) {
        for (char c : value.toCharArray()) {
            int glyph = c >= 32 && c < 127 ? c - 32 : 31;
            for (int row = 0; row < 8; row++) {
                for (int col = 0; col < 8; col++) {
                    if ((CabinetGlyphs.ROWS[glyph * 8 + row] & (1 << col)) != 0) {
                        rect(x + col * scale, y + row * scale, x + (col + 1) * scale - 1, y + (row + 1) * scale - 1, colour);
                    }
                }
            }
            x += CabinetGlyphs.ADVANCE[glyph] * scale;
        }
    }

    public void text(String value, int x, int y, int colour) {
        text(value, x, y, colour, 1);
    }

    /**
     * The string starts width pixels left of rightX, so its last advance ends at rightX. In
     * centred, integer halving shifts odd widths half a pixel left.
     */
    public void right(String value, int rightX, int y, int colour) {
        text(value, rightX - CabinetGlyphs.width(value), y, colour);
    }

    public void centred(String value, int centreX, int y, int colour) {
        text(value, centreX - CabinetGlyphs.width(value) / 2, y, colour);
    }

    /**
     * Steps along the longer axis and rounds the other coordinate, so (0,0) to (4,2) lights (0,0),
     * (1,1), (2,1), (3,2) and (4,2). Equal endpoints light one pixel.
     */
    public void line(int x0, int y0, int x1, int y1, int colour) {
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        for (int i = 0; i <= steps; i++) {
            double t = steps == 0 ? 0.0 : i / (double) steps;
            rect((int) Math.round(x0 + (x1 - x0) * t), (int) Math.round(y0 + (y1 - y0) * t),
                    (int) Math.round(x0 + (x1 - x0) * t), (int) Math.round(y0 + (y1 - y0) * t), colour);
        }
    }

    /**
     * Composites {@code assets} as a glowing screen at ({@code x}, {@code y}): a separable phosphor blur of the
     * light above the glass colour is added to the real pixels, the rounded border is masked with
     * {@link #INACTIVE}, a centre vignette brightens the glass, and the result is pasted aged.
     */
    public void display(CabinetSurface assets, int x, int y, int glassColour) {
        int width = assets.width;
        int height = assets.height;
        int dimension = width * height;
        int glassRed = (glassColour >> 16) & 255;
        int glassGreen = (glassColour >> 8) & 255;
        int glassBlue = glassColour & 255;
        // Only the amount by which each channel exceeds the glass colour feeds the bloom, so
        // pixels at or below it never glow.
        float[][] excess = new float[3][dimension];
        float[][] temporary = new float[3][dimension];
        float[][] bloom = new float[3][dimension];
        for (int index = 0; index < dimension; index++) {
            int colour = assets.pixels[index];
            excess[0][index] = Math.max(0, ((colour >> 16) & 255) - glassRed);
            excess[1][index] = Math.max(0, ((colour >> 8) & 255) - glassGreen);
            excess[2][index] = Math.max(0, (colour & 255) - glassBlue);
        }
        // The weights sum to 1. Samples past the edge are skipped rather than renormalised, so
        // bloom fades near the border. The horizontal pass fills temporary, and the vertical pass
        // reads from it.
        float[] kernel = {0.06f, 0.24f, 0.40f, 0.24f, 0.06f};
        for (int channel = 0; channel < 3; channel++) {
            for (int py = 0; py < height; py++) {
                for (int px = 0; px < width; px++) {
                    float value = 0.0f;
                    for (int k = -2; k <= 2; k++) {
                        int sampleX = px + k;
                        if (sampleX >= 0 && sampleX < width) value += kernel[k + 2] * excess[channel][py * width + sampleX];
                    }
                    temporary[channel][py * width + px] = value;
                }
            }
            for (int py = 0; py < height; py++) {
                for (int px = 0; px < width; px++) {
                    float value = 0.0f;
                    for (int k = -2; k <= 2; k++) {
                        int sampleY = py + k;
                        if (sampleY >= 0 && sampleY < height) value += kernel[k + 2] * temporary[channel][sampleY * width + px];
                    }
                    // Subtracts part of the pixel's own excess, so the glow spreads around bright
                    // pixels more than it brightens them.
                    bloom[channel][py * width + px] = Math.max(0.0f, value - 0.16f * excess[channel][py * width + px]);
                }
            }
        }
        CabinetSurface composed = new CabinetSurface(width, height, 0x00000000);
        for (int py = 0; py < height; py++) {
            for (int px = 0; px < width; px++) {
                // Pixels within two of any edge become INACTIVE and get no bloom or shading.
                int distance = Math.min(Math.min(px, width - 1 - px), Math.min(py, height - 1 - py));
                int total = Math.min(px, width - 1 - px) + Math.min(py, height - 1 - py);
                if (distance < 2 || total < 4) {
                    composed.pixels[py * width + px] = INACTIVE;
                    continue;
                }
                int colour = assets.pixels[py * width + px];
                double normalisedX = ((px + 0.5) / width) - 0.5;
                double normalisedY = ((py + 0.5) / height) - 0.5;
                // The vignette is 1 at the centre and 0 at the middle of each edge, clamped at 0
                // beyond that. At the centre this adds up to 4.9 red, 7 green and 5.95 blue, on
                // top of 0.55 of the bloom.
                double vignette = 1.0 - 4.0 * (normalisedX * normalisedX + normalisedY * normalisedY);
                double shade = 7.0 * Math.max(0.0, vignette);
                int red = (int) Math.min(255, ((colour >> 16) & 255) + 0.55 * bloom[0][py * width + px] + shade * 0.7);
                int green = (int) Math.min(255, ((colour >> 8) & 255) + 0.55 * bloom[1][py * width + px] + shade);
                int blue = (int) Math.min(255, (colour & 255) + 0.55 * bloom[2][py * width + px] + shade * 0.85);
                composed.pixels[py * width + px] = 0xFF000000 | (red << 16) | (green << 8) | blue;
            }
        }
        // Pasted aged at the source's own size, so source and destination pixels map one to one.
        paste(composed, x, y, width, height, true);
    }

    /** Nearest-neighbour scaled copy into this surface, optionally aged with edge glow, edge dimming and scanlines. */
    public void paste(CabinetSurface assets, int x, int y, int width, int height, boolean aged) {
        // Exponential glow from the left and top edges: 2.2 and 1.3 at the edge, falling to about
        // 0.81 at 25 pixels and 0.48 at 32. Both stay 0 when unaged.
        double[] west = new double[width];
        double[] top = new double[height];
        if (aged) {
            for (int i = 0; i < west.length; i++) west[i] = 2.2 * Math.exp(-i / 25.0);
            for (int i = 0; i < top.length; i++) top[i] = 1.3 * Math.exp(-i / 32.0);
        }
        for (int py = 0; py < height; py++) {
            for (int px = 0; px < width; px++) {
                // Integer division picks the source pixel, so a 100-wide source pasted 50 wide
                // reads every second column, with px 10 reading column 20.
                int colour = assets.pixels[py * assets.height / height * assets.width + px * assets.width / width];
                if (aged) {
                    double edge = Math.min(px, width - 1 - px);
                    edge = Math.min(edge, py);
                    edge = Math.min(edge, height - 1 - py);
                    edge = Math.min(1.0, edge / 24.0);
                    double scanline = py % 2 == 1 ? 0.96 : 1.0;
                    // Dims from 0.94 at the border to 1.0 at 24 pixels in, with odd rows a further
                    // 4% darker. Glow is added in full to blue, less to green and least to red.
                    double dim = (0.94 + 0.06 * edge) * scanline;
                    double glow = west[px] + top[py];
                    int red = Math.min(255, (int) (((colour >> 16) & 255) * dim + glow * 0.68));
                    int green = Math.min(255, (int) (((colour >> 8) & 255) * dim + glow * 0.86));
                    int blue = Math.min(255, (int) ((colour & 255) * dim + glow));
                    // Aging forces full alpha, while an unaged copy keeps the source alpha.
                    colour = (0xFF000000) | (red << 16) | (green << 8) | blue;
                }
                // Overwrites without blending or clipping, so the region must lie inside this
                // surface.
                pixels[(y + py) * this.width + x + px] = colour;
            }
        }
    }

    public static final int INACTIVE = 0xFF080F0C;
}
