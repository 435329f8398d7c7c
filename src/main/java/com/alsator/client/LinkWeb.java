/*
 * Holds the controller-to-fixture links near an eye position, indexed both by controller and by
 * fixture, and answers which links and partner blocks belong to a looked-at spot. near() filters,
 * de-duplicates and orders raw links and is the only way to build an instance; select() then reads
 * the two indices. Static helpers give each controller a colour from its coordinates and turn an
 * animation time into the positions of marching beads along a line. Everything works on plain
 * integers and doubles.
 */
package com.alsator.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The links near the player, and which of them a looked-at block takes part in.
 *
 * <p>Pure: plain coordinates in, the links to draw out. {@code LinkView} walks the world and
 * draws; everything here works without the game.
 */
public final class LinkWeb {
    /** One end of a link: a block position. */
    public record Spot(int x, int y, int z) {
        /** Squared distance to an eye position, to the centre of the block. */
        public double distanceSq(double ex, double ey, double ez) {
            // Measured to the block centre: a spot at (0, 0, 0) seen from an eye at (0.5, 2.5,
            // 0.5) gives 4.
            double dx = x + 0.5 - ex, dy = y + 0.5 - ey, dz = z + 0.5 - ez;
            return dx * dx + dy * dy + dz * dz;
        }
    }

    /** A link from a controller to a fixture it drives. */
    public record Link(Spot controller, Spot fixture) {}

    /** A controlled machine to box, tinted by the controller it obeys. */
    public record Mark(Spot spot, int colour) {}

    /** Farthest the nearer end of a kept link may be from the eye, in blocks. */
    public static final double RANGE = 32.0;

    /** Farthest the farther end of a kept link may be from the eye, in blocks. */
    public static final double REACH = 64.0;

    /** Spacing between beads along a line, in blocks. */
    public static final double PERIOD = 0.25;

    /** Length of one bead, in blocks. */
    public static final double BEAD = 0.125;

    /** Ticks for the beads to march one {@link #PERIOD}. */
    public static final double MARCH_TICKS = 10.0;

    /** Colours given to controllers by their position. */
    public static final int[] PALETTE = {
            0xF4F1E8,
            0xF2692D,
            0x2EF0E6,
            0x1E90FF,
            0xE040FF,
            0xFFB3EC,
            0xFF4D6D
    };

    /** Smallest length treated as non-zero. */
    private static final double EPS = 1.0e-6;

    private final List<Link> links;
    /**
     * Indices for select(): every kept link appears once in each map, under its controller and
     * under its fixture.
     */
    private final Map<Spot, List<Link>> byController = new HashMap<>();
    private final Map<Spot, List<Link>> byFixture = new HashMap<>();

    private LinkWeb(List<Link> links) {
        this.links = List.copyOf(links);
        for (Link link : this.links) {
            byController.computeIfAbsent(link.controller(), spot -> new ArrayList<>(4)).add(link);
            byFixture.computeIfAbsent(link.fixture(), spot -> new ArrayList<>(2)).add(link);
        }
    }

    /**
     * Keeps the distinct, non-degenerate links that are {@link #inRange in range} of the eye,
     * ordered by their nearer end.
     */
    public static LinkWeb near(Collection<Link> all, double ex, double ey, double ez) {
        // Records compare by value, so the same controller–fixture pair given twice is kept once,
        // in first-seen order.
        var seen = new LinkedHashSet<Link>(all.size());
        for (Link link : all) {
            if (link == null || link.controller().equals(link.fixture())) continue;
            if (!inRange(link, ex, ey, ez)) continue;
            seen.add(link);
        }

        // Nearest end first.
        var kept = new ArrayList<>(seen);
        // List.sort is stable, so links at equal distance keep their first-seen order.
        kept.sort(java.util.Comparator.comparingDouble(link -> nearerEndSq(link, ex, ey, ez)));
        return new LinkWeb(kept);
    }

    /**
     * Whether the nearer end of a link is within {@link #RANGE} of the eye and its farther end
     * within {@link #REACH}.
     */
    public static boolean inRange(Link link, double ex, double ey, double ez) {
        double near = link.controller().distanceSq(ex, ey, ez);
        double far = link.fixture().distanceSq(ex, ey, ez);
        // Either end may be the nearer one: ends 40 and 10 blocks away pass, as 10 ≤ 32 and 40 ≤
        // 64; ends at 10 and 70 fail.
        return Math.min(near, far) <= RANGE * RANGE && Math.max(near, far) <= REACH * REACH;
    }

    private static double nearerEndSq(Link link, double ex, double ey, double ez) {
        return Math.min(link.controller().distanceSq(ex, ey, ez), link.fixture().distanceSq(ex, ey, ez));
    }

    /** The links to draw, nearest first. Never {@code null}. */
    public List<Link> links() {
        return links;
    }

    public boolean isEmpty() {
        return links.isEmpty();
    }

    /**
     * The links the looked-at spot takes part in, as controller or as fixture, and the other end
     * of each, to be outlined in its controller's colour. The looked-at spot itself is never
     * marked.
     */
    public Selection select(Spot looked) {
        if (looked == null) return Selection.NONE;

        // Links where the spot is the controller come first in the selection, then those where it
        // is the fixture.
        var own = byController.getOrDefault(looked, List.of());
        var feeds = byFixture.getOrDefault(looked, List.of());
        if (own.isEmpty() && feeds.isEmpty()) return Selection.NONE;

        var mine = new LinkedHashSet<Link>(own);
        mine.addAll(feeds);

        // Key by spot: a position with two controllers is ONE mark, or it is outlined twice over
        // itself in two colours.
        var marks = new LinkedHashMap<Spot, Mark>();
        for (Link link : mine) {
            Spot other = link.controller().equals(looked) ? link.fixture() : link.controller();
            // Looking at a controller gives every mark that controller's colour; looking at a
            // fixture marks each controller in its own colour, and putIfAbsent keeps the first
            // colour if a spot recurs.
            if (!other.equals(looked)) marks.putIfAbsent(other, new Mark(other, colourOf(link.controller())));
        }
        return new Selection(looked, List.copyOf(mine), List.copyOf(marks.values()));
    }

    /** The links a looked-at spot takes part in, and the other ends to outline. */
    public static final class Selection {
        public static final Selection NONE = new Selection(null, List.of(), List.of());

        private final Spot looked;
        private final List<Link> links;
        private final List<Mark> outlined;
        private final Set<Link> chosen;

        private Selection(Spot looked, List<Link> links, List<Mark> outlined) {
            this.looked = looked;
            this.links = links;
            this.outlined = outlined;
            // Kept as a set so contains() is a hash lookup while the card draws the rest of the
            // web.
            this.chosen = Set.copyOf(links);
        }

        /** The looked-at spot, or {@code null} for {@link #NONE}. */
        public Spot looked() {
            return looked;
        }

        public List<Link> links() {
            return links;
        }

        public List<Mark> outlined() {
            return outlined;
        }

        public boolean isEmpty() {
            return links.isEmpty();
        }

        public boolean contains(Link link) {
            return chosen.contains(link);
        }
    }

    /**
     * A colour for a controller, derived from where it stands, so it stays the same across
     * sessions without saved data.
     */
    public static int colourOf(Spot controller) {
        int hash = controller.x() + 2 * controller.y() + 3 * controller.z();
        // floorMod keeps negative sums in range: (1, 2, 3) sums to 14, index 0; (-1, 0, 0) sums to
        // -1, index 6.
        return PALETTE[Math.floorMod(hash, PALETTE.length)];
    }

    /** The march phase, counted in bead spacings, after {@code ticks} ticks. */
    public static double marchAt(double ticks) {
        // After 25 ticks the march is 2.5; its fractional 0.5 puts the beads 0.125 blocks past
        // each spacing.
        return ticks / MARCH_TICKS;
    }

    /** How many beads a line of this length can hold at most: one every {@code PERIOD}, plus one. */
    public static int beadCount(double length) {
        // A 0.5-block line allows at most 3.
        return length > 0 ? (int) Math.ceil(length / PERIOD) + 1 : 0;
    }

    /**
     * The beads of one line at this march phase, as {@code [from, to]} distances along it, each at
     * most {@code BEAD} long and clipped to the line. Beads sit at {@code k * PERIOD + phase}, where
     * the phase is the fractional part of {@code march} times {@code PERIOD}.
     *
     * @return an empty array when the line is not longer than {@code EPS}
     */
    public static double[] beads(double length, double march) {
        if (!(length > EPS)) return new double[0];

        double phase = (march - Math.floor(march)) * PERIOD;
        // One pair more than beadCount, for the extra bead from k = -1; the array is trimmed to
        // the pairs used before it is returned.
        var out = new double[(beadCount(length) + 1) * 2];
        int n = 0;

        // Start one spacing before the line, so a bead entering at its start is clipped rather
        // than missing.
        for (int k = -1; k * PERIOD + phase < length; k++) {
            double from = Math.max(0, k * PERIOD + phase);
            double to = Math.min(length, k * PERIOD + phase + BEAD);
            // Pieces of EPS or less are dropped, such as a bead before the start clipped to
            // nothing; with length 0.5 and march 0.8 (phase 0.2) the result is [0, 0.075], [0.2,
            // 0.325], [0.45, 0.5].
            if (to - from > EPS) {
                out[n++] = from;
                out[n++] = to;
            }
        }
        return Arrays.copyOf(out, n);
    }
}
