/*
 * Turns the probed sources behind a display panel into Peer records, each carrying a dense
 * discovery index, a one-based numeral, a bearing from the panel and a series value derived from
 * its key. of filters the sources by family and matching filters them by a predicate on the
 * config, and both number the kept sources in the order they are iterated. twins groups peers
 * whose named constant values agree, and groupOf and describe turn those groups into lookups and
 * text. The small text helpers build labels for the same copy.
 */
package com.alsator.statsmk3.page;

import com.alsator.blockentity.SourceConfig;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.statsmk3.ui.Tokens;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Peer discovery: builds the list of same-kind sources behind a panel from
 * {@link SourceProbe}, plus helpers for bearings, twin detection and copy.
 */
@OnlyIn(Dist.CLIENT)
public final class Peers {

    private Peers() {}

    /**
     * One found source. {@code key} is the render identity: the source's own id,
     * or {@code sourceId#variant} when a variant is given.
     */
    public static final class Peer {
        public final SourceProbe.Unit unit;
        public final String sourceId;
        public final String variant;       // "" when there is no variant
        public final String key;           // render identity: sourceId or sourceId#variant
        public final int index;            // discovery ordinal
        public final String numeral;       // N1..Nn
        public final String bearing;       // distance + compass from the panel
        public final int series;
        public float urgency;

        Peer(SourceProbe.Unit unit, int index, String bearing) {
            this(unit, index, bearing, "");
        }

        Peer(SourceProbe.Unit unit, int index, String bearing, String variant) {
            this.unit = unit;
            // The source id becomes empty when the unit has no config.
            this.sourceId = unit.config() == null ? "" : unit.config().getSourceId();
            this.variant = variant == null ? "" : variant;
            // For example, source id "abc" with variant "2" gives the key "abc#2", while an empty
            // variant keeps just "abc".
            this.key = this.variant.isEmpty() ? this.sourceId : this.sourceId + "#" + this.variant;
            this.index = index;
            // The numeral is one-based, so index 0 gets "N1".
            this.numeral = "N" + (index + 1);
            this.bearing = bearing;
            // Series color derived from the key.
            this.series = Tokens.seriesFor(this.key);
        }

        /** Display label for this peer's source. */
        public String label(boolean naming) {
            return SourceNames.label(unit.config(), true, naming);
        }

        public boolean named() {
            return SourceNames.named(unit.config());
        }

        /** The source's position, or null without a config. */
        public BlockPos pos() { return unit.config() == null ? null : unit.config().getSourcePos(); }
    }

    /**
     * All peers behind this panel in the given families (empty if none).
     */
    public static List<Peer> of(StatsDisplayPanelBE me, String... families) {
        List<Peer> out = new ArrayList<>();
        if (me == null) return out;
        BlockPos here = me.getBlockPos();
        // The counter rises only when a peer is added, so indices run 0 to size − 1 without gaps.
        int n = 0;
        for (SourceProbe.Unit u : SourceProbe.byFamily(me, families)) {
            // A missing config gives a null position, and bearing then returns an empty string.
            BlockPos sp = u.config() == null ? null : u.config().getSourcePos();
            out.add(new Peer(u, n++, bearing(here, sp)));
        }
        return out;
    }

    /**
     * Sources behind this panel whose config matches the predicate, in any
     * family.
     */
    public static List<Peer> matching(StatsDisplayPanelBE me, Predicate<SourceConfig> accept) {
        List<Peer> out = new ArrayList<>();
        if (me == null || accept == null) return out;
        BlockPos here = me.getBlockPos();
        int n = 0;
        for (SourceProbe.Unit u : SourceProbe.all(me)) {
            // The predicate can receive null, since the code here allows a unit's config to be
            // absent.
            if (!accept.test(u.config())) continue;
            BlockPos sp = u.config() == null ? null : u.config().getSourcePos();
            out.add(new Peer(u, n++, bearing(here, sp)));
        }
        return out;
    }

    /** Horizontal distance, compass direction and height difference, e.g.
     *  "12m NE, y+3". Empty if either position is unknown. */
    public static String bearing(BlockPos from, BlockPos to) {
        if (from == null || to == null) return "";
        int dx = to.getX() - from.getX(), dy = to.getY() - from.getY(), dz = to.getZ() - from.getZ();
        // Squares are computed in double to avoid int overflow on large offsets. For example, from
        // (0, 64, 0) to (5, 67, −12) the distance is √169 = 13, the direction is N and the result
        // is "13m N, y+3".
        int horiz = (int) Math.round(Math.sqrt((double) dx * dx + (double) dz * dz));
        StringBuilder s = new StringBuilder().append(horiz).append("m");
        String card = compass(dx, dz);
        if (!card.isEmpty()) s.append(' ').append(card);
        if (dy != 0) s.append(", y").append(dy > 0 ? "+" : "").append(dy);
        return s.toString();
    }

    private static String compass(int dx, int dz) {
        if (dx == 0 && dz == 0) return "";
        // Minecraft: north = -Z, south = +Z, east = +X, west = -X.
        boolean n = dz < 0, e = dx > 0;
        int ax = Math.abs(dx), az = Math.abs(dz);
        // An axis wins outright only when it is more than twice the other. Otherwise the result is
        // diagonal, for example dx = 4, dz = −3 gives "NE".
        if (ax > az * 2) return e ? "E" : "W";
        if (az > ax * 2) return n ? "N" : "S";
        return (n ? "N" : "S") + (e ? "E" : "W");
    }

    /**
     * Twin detection: groups peers whose values for every given field are
     * present and equal within a small relative tolerance. Returns groups of
     * two or more peer indices; a peer missing any field never groups.
     */
    public static List<int[]> twins(List<Peer> peers, String... constantFields) {
        List<int[]> groups = new ArrayList<>();
        if (peers == null || peers.size() < 2 || constantFields == null || constantFields.length == 0) return groups;
        boolean[] taken = new boolean[peers.size()];
        // Grouping is greedy: each unclaimed peer leads a group and collects every later unclaimed
        // peer that matches the leader. Members are never compared with each other, so the
        // grouping is not transitive.
        for (int i = 0; i < peers.size(); i++) {
            if (taken[i]) continue;
            List<Integer> g = new ArrayList<>();
            g.add(i);
            for (int j = i + 1; j < peers.size(); j++) {
                if (taken[j]) continue;
                if (sameSystem(peers.get(i), peers.get(j), constantFields)) { taken[j] = true; g.add(j); }
            }
            if (g.size() > 1) {
                // The leader is marked only once it has a partner. It is never revisited either
                // way, because the outer loop only moves forward.
                taken[i] = true;
                int[] members = new int[g.size()];
                for (int k = 0; k < members.length; k++) members[k] = g.get(k);
                groups.add(members);
            }
        }
        return groups;
    }

    private static boolean sameSystem(Peer a, Peer b, String[] constants) {
        for (String c : constants) {
            if (!a.unit.has(c) || !b.unit.has(c)) return false;
            float va = a.unit.value(c, Float.NaN), vb = b.unit.value(c, Float.NaN);
            if (Float.isNaN(va) || Float.isNaN(vb)) return false;
            // The tolerance is 0.1% of the larger magnitude, with a floor of 0.001. For example,
            // 1000 and 1000.8 match under a tolerance of 1.0, while 0.5 and 0.502 fail under a
            // tolerance of 0.001.
            float tol = Math.max(1f, Math.max(Math.abs(va), Math.abs(vb))) * 0.001f;   // relative tolerance for float noise
            if (Math.abs(va - vb) > tol) return false;
        }
        return true;
    }

    /** Group membership query: index of the group containing {@code peerIndex},
     *  or -1 if solitary. */
    public static int groupOf(List<int[]> groups, int peerIndex) {
        // This is a linear scan. Groups from twins never share an index, so the first hit is the
        // only one.
        for (int g = 0; g < groups.size(); g++)
            for (int m : groups.get(g)) if (m == peerIndex) return g;
        return -1;
    }

    /** "N1 and N2" / "N1, N2 and N3". */
    public static String describe(List<Peer> peers, int[] group) {
        StringBuilder s = new StringBuilder();
        // Comma-joins the members and puts "and" before the last one, for example indices {0, 2,
        // 3} give "N1, N3 and N4". A one-member group gives just its numeral.
        for (int k = 0; k < group.length; k++) {
            if (k > 0) s.append(k == group.length - 1 ? " and " : ", ");
            s.append(peers.get(group[k]).numeral);
        }
        return s.toString();
    }

    /** "1 projectile" / "5 projectiles" — count with a simple plural. */
    public static String count(int n, String noun) {
        // Only exactly 1 takes the singular, so 0 gives "0 projectiles".
        return n + " " + (n == 1 ? noun : noun + "s");
    }

    /** Lower-cases with {@link Locale#ROOT}; null becomes "". */
    static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }
}
