/*
 * The operator's limits on one gun: a train sector and an elevation band. Train stops are bow-frame
 * bearings in whole degrees, kept in -179..180 (0 bow, 180 stern, negative port). The sector runs
 * clockwise from `from` to `to`; equal stops mean no train limit. The elevation band runs from `low`
 * to `high`, and -90..90 means no elevation limit. Edits arrive one field at a time (the console
 * sends pack(field, value) and the record applies with(field, value)), and every edit keeps a
 * limited sector and band at least MIN_SPAN wide. The aim helpers tell whether a bearing or
 * elevation lies inside, clamp a wanted direction to the limits, and route the train drive the long
 * way round when the short way would cross the forbidden sector.
 */
package com.alsator.battle.core;

/**
 * A gun's allowed train sector (clockwise {@code from} → {@code to}, degrees) and elevation band
 * ({@code low}..{@code high}, degrees), as saved, reported and edited.
 */
public record GunArc(int from, int to, int low, int high) {

    /** No limits: all round, full elevation. */
    public static final GunArc FREE = new GunArc(0, 0, -90, 90);

    /** Narrowest sector and band an edit may leave, degrees. */
    public static final int MIN_SPAN = 5;
    /** Half width of the sector a new train limit opens around the gun's current train. */
    public static final int NEW_HALF = 90;
    /** The band a new elevation limit starts with. */
    public static final int NEW_LOW = 0, NEW_HIGH = 60;

    /** Edit fields: from, to, low, high stops; all round (value != 0); limit train around bearing value; full elevation (value != 0) or a new band (0). */
    public static final int FROM = 0, TO = 1, LOW = 2, HIGH = 3, ALL_ROUND = 4, LIMIT_TRAIN = 5, ELEVATION = 6;

    /** When the two stops are this close in distance from a target outside the sector, the stop nearer the gun wins. */
    private static final double TIE = 10;

    /** Sector width in degrees; 360 when all round. */
    public int width() {
        int w = Math.floorMod(to - from, 360);
        return w == 0 ? 360 : w;
    }

    /** True when the train is not limited. */
    public boolean allRound() { return Math.floorMod(to - from, 360) == 0; }

    /** True when the elevation is not limited. */
    public boolean fullElevation() { return low <= -90 && high >= 90; }

    /** True when neither train nor elevation is limited. */
    public boolean free() { return allRound() && fullElevation(); }

    /**
     * This arc with one field edited. A stop edit that would leave the sector narrower than
     * MIN_SPAN (or wrap it past the other stop) is refused and returns this arc; band edits are
     * clamped into -90..90 and at least MIN_SPAN apart. Example: from 30 to 90, editing to to 32
     * is refused; editing low to -95 gives -90.
     */
    public GunArc with(int field, int value) {
        return switch (field) {
            case FROM -> sector(norm(value), to);
            case TO -> sector(from, norm(value));
            case LOW -> new GunArc(from, to, Math.max(-90, Math.min(high - MIN_SPAN, value)), high);
            case HIGH -> new GunArc(from, to, low, Math.min(90, Math.max(low + MIN_SPAN, value)));
            case ALL_ROUND -> value != 0 ? new GunArc(0, 0, low, high) : this;
            case LIMIT_TRAIN -> new GunArc(norm(value - NEW_HALF), norm(value + NEW_HALF), low, high);
            case ELEVATION -> value != 0 ? new GunArc(from, to, -90, 90) : new GunArc(from, to, NEW_LOW, NEW_HIGH);
            default -> this;
        };
    }

    private GunArc sector(int a, int b) {
        int w = Math.floorMod(b - a, 360);
        return w < MIN_SPAN || w > 360 - MIN_SPAN ? this : new GunArc(a, b, low, high);
    }

    /** One edit as a single int: the field in the high half, the value as a signed short in the low half. */
    public static int pack(int field, int value) { return field << 16 | (value & 0xFFFF); }

    /** The field of a packed edit. */
    public static int field(int packed) { return packed >>> 16; }

    /** The value of a packed edit. */
    public static int value(int packed) { return (short) packed; }

    /** True when the bearing lies in the sector, widened by tol degrees on both sides. */
    public boolean trains(double bearing, double tol) {
        return allRound() || mod(bearing - from + tol) <= width() + 2 * tol;
    }

    /** True when the elevation lies in the band, widened by tol degrees on both sides. */
    public boolean elevates(double elev, double tol) {
        return elev >= low - tol && elev <= high + tol;
    }

    /**
     * The elevation to aim at: the wanted one clamped into the band and the mount's own
     * depression..elevation span. Example: band 0..60, mount -30..45, wanted 70 gives 45.
     */
    public double aimElevation(double elev, double maxDep, double maxElev) {
        double lo = Math.max(low, maxDep), hi = Math.min(high, maxElev);
        return Math.max(lo, Math.min(hi, elev));
    }

    /**
     * The bearing to aim at: the wanted one when it is inside the sector, otherwise the nearer stop.
     * When both stops are within TIE degrees of equally near, the stop nearer the current train is
     * kept, so a target astern of a forward sector does not swing the gun from side to side.
     */
    public double aimBearing(double want, double current) {
        if (trains(want, 0)) return want;
        double toFrom = Math.abs(FireSolution.wrap(want, from)), toTo = Math.abs(FireSolution.wrap(want, to));
        if (Math.abs(toFrom - toTo) < TIE) return mod(current - from) * 2 < width() ? from : to;
        return toFrom < toTo ? from : to;
    }

    /**
     * Where to point the train drive now on the way from current to aim. The drive turns the
     * short way, which is right unless the way inside the sector is half a turn or more: then the
     * drive gets a point 90 degrees ahead along the sector. A gun outside the sector is first sent
     * to the nearer stop. Example: sector 0 → 270, current 10, aim 260 gives 100.
     */
    public double steer(double current, double aim) {
        if (allRound()) return aim;
        int w = width();
        double u = mod(current - from);
        if (u > w + 1) return u - w < 360 - u ? to : from;
        u = Math.min(u, w);
        double v = mod(aim - from);
        if (v > w) v = v - w < 360 - v ? w : 0;
        double d = v - u;
        return Math.abs(d) < 180 ? from + v : from + u + Math.signum(d) * 90;
    }

    /** -179..180 for whole degrees. */
    private static int norm(int deg) { return Math.floorMod(deg + 179, 360) - 179; }

    /** 0 up to 360. */
    private static double mod(double deg) {
        double m = deg % 360;
        return m < 0 ? m + 360 : m;
    }
}
