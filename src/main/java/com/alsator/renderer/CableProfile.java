/*
 * Holds a fixed, per-tier description of how cables are modelled. Each Grade names its texture
 * atlas and lists lengthwise Bands, repeating hardware Parts, end fittings and splice Parts, plus
 * gland and paint regions. All values are pixel coordinates in a 16 px frame centred on the 8 px
 * line across the cable, with heights measured off the mounting face. The four grades are built
 * once as static constants and chosen per tier through of, and Grade's size methods derive
 * thickness, half-width and reach from the bands and parts. Region coordinates index into that
 * grade's own atlas, so equal regions in two grades name different texels.
 */
package com.alsator.renderer;

import com.alsator.power.CableTier;

import java.util.List;

/**
 * The geometry and atlas regions of each cable tier's skin, in pixels.
 */
public final class CableProfile {

    public static final int ATLAS = 32;
    public static final int STRIP_OFFSET = 8;
    public static final double PULSE_STEP = 0.7;

    /** A texel position in a grade's atlas. */
    public record Region(int u, int v) {}

    /** Source regions for a piece's faces. */
    public record Skin(Region top, Region flank, Region end, Region cut) {
        /**
         * Uses the same region on all four faces.
         */
        static Skin uniform(Region region) {
            return new Skin(region, region, region, region);
        }

        /** The end region doubles as the cut region. */
        static Skin of(Region top, Region flank, Region end) {
            return new Skin(top, flank, end, end);
        }
    }

    /** A lengthwise band of the cable: across {@code c0..c1} and height {@code n0..n1}. */
    public record Band(
            float c0,
            float c1,
            float n0,
            float n1,
            Skin skin,
            boolean dyed) {
        /** Half-width about the 8 px centre line. */
        public float half() {
            // Takes the larger distance of either edge from the 8 px line, so an off-centre band
            // counts its far edge. A band across 7..9 gives 1, while one across 6..11 gives max(2,
            // 3) = 3.
            return Math.max(8f - c0, c1 - 8f);
        }
    }

    /** A fitted piece: along {@code a0..a1}, across {@code c0..c1}, height {@code n0..n1}. */
    public record Part(
            float a0,
            float a1,
            float c0,
            float c1,
            float n0,
            float n1,
            Skin skin,
            boolean dyed) { }

    /** Everything one grade draws. */
    public record Grade(
            String atlas,
            List<Band> bands,
            List<Part> hardware,
            int spacing,
            List<Part> fitting,
            List<Part> splice,
            boolean nested,
            boolean strands,
            Skin gland,
            Region paint) {
        /**
         * Top of the highest band, or 0 for a grade with no bands; SURFACE gives max(2.0, 2.1) =
         * 2.1.
         */
        public float thicknessPx() {
            float max = 0f;
            for (Band band : bands) {
                max = Math.max(max, band.n1());
            }
            return max;
        }

        /**
         * Widest band half-width; for TRUNK the outer cores span 4.5..6.5 and 9.5..11.5, giving
         * 3.5.
         */
        public float halfWidthPx() {
            float max = 0f;
            for (Band band : bands) {
                max = Math.max(max, band.half());
            }
            return max;
        }

        /** How far off the face this grade stands: its tallest band or part. */
        public float reachPx() {
            // Starts from the band thickness and raises it to the highest n1 among the hardware,
            // fitting and splice parts. TRAY reaches 3.5 through its fitting ring, SURFACE 2.45
            // through its clip, DUCT 3.75 through its painted strip and TRUNK 3.4 through the
            // splice cap.
            float max = thicknessPx();
            for (List<Part> parts : List.of(hardware, fitting, splice)) {
                for (Part part : parts) {
                    max = Math.max(max, part.n1());
                }
            }
            return max;
        }
    }

    /**
     * Shorthand constructor that keeps the region tables compact.
     */
    private static Region r(int u, int v) {
        return new Region(u, v);
    }

    // ===== SURFACE =====

    private static final Region S_PAINT = r(8, 16);
    /**
     * Steel skin shared by the SURFACE clip and its gland.
     */
    private static final Skin S_STEEL = Skin.uniform(r(16, 16));

    /**
     * SURFACE is a 2 px core band across 7..9, topped by a 0.1 px dyed stripe across 7.5..8.5 at
     * height 2.0..2.1. Its clip spans 6.6..9.4 and stands 2.45 px, just over the stripe. It has no
     * fittings and no splice.
     */
    static final Grade SURFACE = new Grade(
            "cable_skin_surface",
            List.of(
                    new Band(
                            7.0f,
                            9.0f,
                            0.0f,
                            2.0f,
                            new Skin(
                                    r(0, 0), r(0, 2), r(0, 16), r(2, 16)),
                            false),
                    new Band(
                            7.5f,
                            8.5f,
                            2.0f,
                            2.1f,
                            Skin.of(r(0, 4), r(0, 4), S_PAINT),
                            true)),
            List.of(
                    new Part(
                            7.25f,
                            8.75f,
                            6.6f,
                            9.4f,
                            0.0f,
                            2.45f,
                            S_STEEL,
                            false)),
            3,
            List.of(),
            List.of(),
            false,
            true,
            S_STEEL,
            S_PAINT);

    // ===== TRAY =====

    private static final Region T_PAINT = r(0, 20);
    /**
     * Painted skin shared by TRAY's dyed hardware and fitting ring.
     */
    private static final Skin T_PAINTED = Skin.uniform(T_PAINT);

    /**
     * TRAY has a 4 px base band with a narrower 2 px ridge on top. Its two painted hardware pieces
     * are each 0.15 px larger than the band they wrap (5.85..10.15 over 6..10, 6.85..9.15 over
     * 7..9). Its end fitting is a 0.75 px collar followed by a 0.5 px painted ring that is 0.1 px
     * larger on each side.
     */
    static final Grade TRAY = new Grade(
            "cable_skin_tray",
            List.of(
                    new Band(
                            6.0f,
                            10.0f,
                            0.0f,
                            2.0f,
                            Skin.of(r(0, 0), r(0, 4), r(0, 16)),
                            false),
                    new Band(
                            7.0f,
                            9.0f,
                            2.0f,
                            3.0f,
                            Skin.of(r(0, 6), r(0, 8), r(4, 16)),
                            false)),
            List.of(
                    new Part(
                            7.0f,
                            9.0f,
                            5.85f,
                            10.15f,
                            0.0f,
                            2.15f,
                            T_PAINTED,
                            true),
                    new Part(
                            7.0f,
                            9.0f,
                            6.85f,
                            9.15f,
                            2.15f,
                            3.15f,
                            T_PAINTED,
                            true)),
            2,
            List.of(
                    new Part(
                            0.0f,
                            0.75f,
                            5.5f,
                            10.5f,
                            0.0f,
                            3.4f,
                            Skin.of(r(10, 20), r(11, 20), r(12, 20)),
                            false),
                    new Part(
                            0.75f,
                            1.25f,
                            5.4f,
                            10.6f,
                            0.0f,
                            3.5f,
                            T_PAINTED,
                            true)),
            List.of(),
            false,
            true,
            Skin.uniform(r(20, 20)),
            T_PAINT);

    // ===== DUCT =====

    private static final Region D_PAINT = r(0, 20);
    /**
     * Painted skin shared by DUCT's dyed hardware strip and fitting ring.
     */
    private static final Skin D_PAINTED = Skin.uniform(D_PAINT);

    /**
     * DUCT follows TRAY's layout with a wider 6 px base and 4 px ridge. Its hardware is a 2 px
     * bracket across 4..12, standing 3.6 px, with a 1 px painted strip over it that reaches 3.75.
     * Its fitting collar and ring are each 1 px wider on each side than TRAY's.
     */
    static final Grade DUCT = new Grade(
            "cable_skin_duct",
            List.of(
                    new Band(
                            5.0f,
                            11.0f,
                            0.0f,
                            2.0f,
                            Skin.of(r(0, 0), r(0, 6), r(0, 16)),
                            false),
                    new Band(
                            6.0f,
                            10.0f,
                            2.0f,
                            3.0f,
                            Skin.of(r(0, 8), r(0, 12), r(6, 16)),
                            false)),
            List.of(
                    new Part(
                            7.0f,
                            9.0f,
                            4.0f,
                            12.0f,
                            0.0f,
                            3.6f,
                            Skin.of(
                                    r(10, 16),
                                    r(12, 16),
                                    r(14, 16)),
                            false),
                    new Part(
                            7.5f,
                            8.5f,
                            3.85f,
                            12.15f,
                            0.0f,
                            3.75f,
                            D_PAINTED,
                            true)),
            2,
            List.of(
                    new Part(
                            0.0f,
                            0.75f,
                            4.5f,
                            11.5f,
                            0.0f,
                            3.4f,
                            Skin.of(r(22, 16), r(23, 16), r(24, 16)),
                            false),
                    new Part(
                            0.75f,
                            1.25f,
                            4.4f,
                            11.6f,
                            0.0f,
                            3.5f,
                            D_PAINTED,
                            true)),
            List.of(),
            false,
            true,
            Skin.uniform(r(12, 22)),
            D_PAINT);

    // ===== TRUNK =====

    private static final Region K_PAINT = r(14, 16);
    private static final Skin K_PAINTED = Skin.uniform(K_PAINT);

    /**
     * Aluminium-named skin used for TRUNK's clamp pieces and its gland.
     */
    private static final Skin K_ALU = Skin.uniform(r(4, 16));
    /**
     * Same region layout as the SURFACE core band, read here from the trunk atlas.
     */
    private static final Skin K_CORE = new Skin(
            r(0, 0),
            r(0, 2),
            r(0, 16),
            r(2, 16));

    /** Core offsets across the cable from its 8 px centre line. */
    static final float[] CORES = {-2.5f, 0f, 2.5f};

    /**
     * TRUNK lays three 2 px cores side by side from CORES, each band at 8 + offset ± 1, giving
     * 4.5..6.5, 7..9 and 9.5..11.5. Its hardware is a 0.5 px bar across 3.9..12.1 resting on the
     * cores' 2 px top, uprights on both sides down to the face, and 1 px feet outward at 0.5 px
     * high. Paint tapes sit on every core at 4.5 and 10.5 along the cable. The splice is a 9 px
     * box 3.25 px high, capped by a painted 4 px square up to 3.4.
     */
    static final Grade TRUNK = new Grade(
            "cable_skin_trunk",
            List.of(
                    new Band(
                            8f + CORES[0] - 1f,
                            8f + CORES[0] + 1f,
                            0.0f,
                            2.0f,
                            K_CORE,
                            false),
                    new Band(
                            8f + CORES[1] - 1f,
                            8f + CORES[1] + 1f,
                            0.0f,
                            2.0f,
                            K_CORE,
                            false),
                    new Band(
                            8f + CORES[2] - 1f,
                            8f + CORES[2] + 1f,
                            0.0f,
                            2.0f,
                            K_CORE,
                            false)),
            List.of(
                    new Part(
                            7.0f,
                            9.0f,
                            3.9f,
                            12.1f,
                            2.0f,
                            2.5f,
                            K_ALU,
                            false),
                    new Part(
                            7.0f,
                            9.0f,
                            3.4f,
                            3.9f,
                            0.0f,
                            2.0f,
                            K_ALU,
                            false),
                    new Part(
                            7.0f,
                            9.0f,
                            12.1f,
                            12.6f,
                            0.0f,
                            2.0f,
                            K_ALU,
                            false),
                    new Part(
                            7.0f,
                            9.0f,
                            2.4f,
                            3.4f,
                            0.0f,
                            0.5f,
                            K_ALU,
                            false),
                    new Part(
                            7.0f,
                            9.0f,
                            12.6f,
                            13.6f,
                            0.0f,
                            0.5f,
                            K_ALU,
                            false),
                    tape(4.5f, CORES[0]),
                    tape(4.5f, CORES[1]),
                    tape(4.5f, CORES[2]),
                    tape(10.5f, CORES[0]),
                    tape(10.5f, CORES[1]),
                    tape(10.5f, CORES[2])),
            2,
            List.of(),
            List.of(
                    new Part(
                            3.5f,
                            12.5f,
                            3.5f,
                            12.5f,
                            0.0f,
                            3.25f,
                            Skin.of(
                                    r(22, 16),
                                    r(14, 26),
                                    r(14, 26)),
                            false),
                    new Part(
                            6.0f,
                            10.0f,
                            6.0f,
                            10.0f,
                            3.25f,
                            3.4f,
                            K_PAINTED,
                            true)),
            true,
            false,
            K_ALU,
            K_PAINT);

    /**
     * Half the side of TRUNK's splice box, which spans 8 ± 4.5 = 3.5..12.5 both along and across.
     */
    public static final float SPLICE_HALF = 4.5f;

    /** A 1 px paint tape around one core, starting at {@code z} along the cable. */
    private static Part tape(float z, float core) {
        // A tape is 1 px long and clears its core by 0.1 px on each side and on top. For core -2.5
        // at z 4.5 it covers 4.5..5.5 along, 4.4..6.6 across and 0..2.1 high.
        return new Part(
                z,
                z + 1f,
                8f + core - 1.1f,
                8f + core + 1.1f,
                0f,
                2.1f,
                K_PAINTED,
                true);
    }

    /** The grade a tier draws. */
    public static Grade of(CableTier tier) {
        // The switch has no default, so adding a CableTier constant will not compile until it is
        // given a grade here.
        return switch (tier) {
            case SURFACE -> SURFACE;
            case TRAY -> TRAY;
            case DUCT -> DUCT;
            case TRUNK -> TRUNK;
        };
    }

    /**
     * The private constructor allows no instances outside the class; everything here is static.
     */
    private CableProfile() {
    }
}
