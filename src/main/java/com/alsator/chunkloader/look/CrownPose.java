/*
 * Holds one frame of the crown's look as plain public fields: per-crystal and per-tier arrays,
 * part heights, assembly amounts and decorative channels, with INK_* and PILOT_* ints for the
 * discrete lamps. setSettled fills every field for a finished crown of a given channel count,
 * taking tier count, ring, stem and horn heights and the draw level from CrownGeometry; settled
 * and item build fresh poses on top of it. copyFrom and lerp write into an existing pose instead
 * of allocating one, so a caller can keep one output pose and blend two keyframes into it each
 * frame. The arrays are final and fixed in size, so any two poses can always be copied or blended.
 */
package com.alsator.chunkloader.look;

/**
 * One moment of the crown model: how far up each part is sitting and every
 * decorative channel — dim, halo pulse, nixies, pilot light. The same pose
 * can back the world block and the inventory item.
 */
public final class CrownPose {

    /** No ink: pixel off. */
    public static final int INK_OFF = 0;
    /** Lit pixel, rose. */
    public static final int INK_ROSE = 1;
    /** Lit pixel in the warning colour. */
    public static final int INK_WARN = 2;

    /** Pilot lamp off. */
    public static final int PILOT_OFF = 0;
    /** Pilot lamp green. */
    public static final int PILOT_GREEN = 1;
    /** Pilot lamp in the warning colour. */
    public static final int PILOT_WARN = 2;
    /** Pilot lamp red. */
    public static final int PILOT_RED = 3;

    // Assembly amounts, 0..1, one per part.

    /** How far up each of the 25 crystals sits, 0..1. */
    public final double[] mount = new double[25];
    /** How bright each of the 25 crystals is, 0..1. */
    public final double[] glow = new double[25];
    /** What each of the 25 pixels shows, one of the {@code INK_*} constants. */
    public final int[] ink = new int[25];

    /** How far up each tier sits, 0..1. */
    public final double[] tierUp = new double[5];
    /** Each tier's current angle. */
    public final double[] tierAngle = new double[5];
    /** Height of tier 0's ring. */
    public double ring0Y;
    /** Pedestal stem top. */
    public double stemTop;
    /** Central horn top. */
    public double hornTop;
    /** The yoke stubs, 0..1; a settled crown shows them above 20 channels. */
    public double yokeStub;

    /** Gantry yoke swing, 0..1. */
    public double yokeSwing;
    /** Sling extension, 0..1. */
    public double yokeExt;
    /** Skirt cap, 0..1: 1 = open. */
    public double capOpen;
    /** Hatch, 0..1: 1 = open. */
    public double hatch;

    /** Linked chunks, feeds the nixies. */
    public int count;
    /** Nixies show digits. */
    public boolean nixieLit;

    /** The fuel store level under the gauge, 0..1. */
    public double store;
    /** Map lamps look lit. */
    public boolean lamps;
    /** Gauge needle is the warning one. */
    public boolean needleWarn;
    /** One of the {@code PILOT_*} constants. */
    public int pilot;

    /** Loader duty phase A, 0..1. */
    public double loadA;
    /** Loader duty phase B, 0..1. */
    public double loadB;

    /** Upgrade intensity, as given by {@code CrownGeometry.drawLevel}. */
    public double intensity;

    /** Night dim, 0..1. */
    public double dim = 1.0;
    /** Security-arc size scale. */
    public double arcScale = 1.0;
    /** Feed field on. */
    public boolean feed;
    /** Sigil opacity, 0..1. */
    public double sigilAlpha;
    /** Sigil rotation. */
    public double sigilAngle;
    /** Halo breathing phase. */
    public double haloPhase;
    /** Halo pulse, ticks since trigger; negative for no pulse. */
    public double pulse = -1;
    /** Shockwave radius. */
    public double shockRadius;
    /** Shockwave opacity, 0 if none. */
    public double shockAlpha;
    /** Nixie flash, 0..1. */
    public double flash;

    /** Security-arc opacity, 0..1. */
    public double arch;
    /** Seed for the arc jitter. */
    public long arcSeed;

    /** Spin: 0 when still; a settled crown with channels uses 9. */
    public double spin;

    /** Idle-layer frame counter. */
    public long tick;

    /** Whether the slot above the pedestal top is occupied. */
    public boolean blocked;
    /** Free blocks along the building's right axis. */
    public int blockRight;
    /** Free blocks along the building's up axis. */
    public int blockUp;
    /** Free blocks along the building's front axis. */
    public int blockFront;

    /** The form the crown wants; a settled pose sets it to its count. */
    public int wantForm;

    /** A fully assembled crown showing {@code count} channels. */
    public static CrownPose settled(int count) {
        // Allocates a new pose; setSettled then overwrites every field, so the field initializers
        // do not matter here.
        CrownPose p = new CrownPose();
        p.setSettled(count);
        return p;
    }

    /**
     * Resets every field to the fully assembled crown for count and returns this for chaining.
     * count is clamped to 0..25 first, so -3 behaves as 0 and 40 as 25, and the clamped value is
     * what lands in count and wantForm.
     */
    public CrownPose setSettled(int count) {
        count = Math.max(0, Math.min(25, count));
        // Tiers beyond the count CrownGeometry gives stay down (tierUp 0), but every tier still
        // gets its rest angle from phase0, including the lowered ones.
        int tiers = CrownGeometry.tiersFor(count);
        for (int t = 0; t < 5; t++) {
            this.tierUp[t] = t < tiers ? 1 : 0;
            this.tierAngle[t] = CrownGeometry.phase0(t);
        }
        // Cells run 1..25, so the first count crystals are mounted, lit and inked rose and the
        // rest are off; for count 7, indices 0..6 are on and 7..24 are off.
        for (int cell = 1; cell <= 25; cell++) {
            boolean on = cell <= count;
            this.mount[cell - 1] = on ? 1 : 0;
            this.glow[cell - 1] = on ? 1 : 0;
            this.ink[cell - 1] = on ? INK_ROSE : INK_OFF;
        }
        // stemTop is computed from ring0Y, so ring0Y has to be set first.
        this.ring0Y = CrownGeometry.ring0YFor(count);
        this.stemTop = CrownGeometry.stemTopFor(tiers, this.ring0Y);
        this.hornTop = CrownGeometry.hornTopFor(count);
        // Stubs appear only from 21 channels; at exactly 20 they stay at 0.
        this.yokeStub = count > 20 ? 1 : 0;
        // Only a full crown shows its gantry settled, its sigil and its arc.
        boolean triple = count == 25;
        this.yokeSwing = triple ? 1 : 0;
        this.yokeExt = triple ? 1 : 0;
        this.capOpen = triple ? 1 : 0;
        // A non-empty crown gets an open hatch, lit nixies and lamps, a green pilot, feed on and
        // spin 9; at count 0 all of these are off, but store is still full.
        this.hatch = count > 0 ? 1 : 0;
        this.count = count;
        this.nixieLit = count > 0;
        this.lamps = count > 0;
        this.store = 1;
        this.needleWarn = false;
        this.pilot = count > 0 ? PILOT_GREEN : PILOT_OFF;
        this.loadA = 0;
        this.loadB = 0;
        // Intensity of the summed cost column: 1024 growing by 10% per channel.
        this.intensity = CrownGeometry.drawLevel(count <= 0 ? 0
                : 1024 * (Math.pow(1.1, count) - 1) / 0.1);
        // The drawLevel input above is a geometric sum that starts at 1024: count 1 gives 1024,
        // count 2 gives 1024 + 1126.4 = 2150.4.
        this.dim = 1;
        this.arcScale = 1;
        this.feed = count > 0;
        this.sigilAlpha = triple ? 1 : 0;
        this.sigilAngle = 0;
        this.haloPhase = 0;
        // Transient effects are cleared: no halo pulse (-1), no shockwave, no flash, and angles
        // and phases go back to 0.
        this.pulse = -1;
        this.shockRadius = 0;
        this.shockAlpha = 0;
        this.flash = 0;
        this.arch = triple ? 1 : 0;
        this.arcSeed = 0;
        this.spin = count > 0 ? 9 : 0;
        this.tick = 0;
        // Obstruction data is reset to unblocked, with no free-space counts.
        this.blocked = false;
        this.blockRight = 0;
        this.blockUp = 0;
        this.blockFront = 0;
        this.wantForm = count;
        return this;
    }

    /** The crown item's pose: an empty crown with pilot, store, hatch and feed off. */
    public static CrownPose item() {
        // Starts from the empty settled pose, where pilot, hatch and feed are already off; only
        // store actually changes, from 1 to 0.
        CrownPose p = settled(0);
        p.pilot = PILOT_OFF;
        p.store = 0;
        p.hatch = 0;
        p.feed = false;
        return p;
    }

    /** Overwrites this pose with a copy of {@code other}. */
    public void copyFrom(CrownPose other) {
        // Copies element by element into this pose's own final arrays, so the two poses never
        // share arrays afterwards; every scalar field is copied too, discrete ones included.
        System.arraycopy(other.mount, 0, this.mount, 0, this.mount.length);
        System.arraycopy(other.glow, 0, this.glow, 0, this.glow.length);
        System.arraycopy(other.ink, 0, this.ink, 0, this.ink.length);
        System.arraycopy(other.tierUp, 0, this.tierUp, 0, this.tierUp.length);
        System.arraycopy(other.tierAngle, 0, this.tierAngle, 0, this.tierAngle.length);
        this.ring0Y = other.ring0Y;
        this.stemTop = other.stemTop;
        this.hornTop = other.hornTop;
        this.yokeStub = other.yokeStub;
        this.yokeSwing = other.yokeSwing;
        this.yokeExt = other.yokeExt;
        this.capOpen = other.capOpen;
        this.hatch = other.hatch;
        this.count = other.count;
        this.nixieLit = other.nixieLit;
        this.lamps = other.lamps;
        this.store = other.store;
        this.needleWarn = other.needleWarn;
        this.pilot = other.pilot;
        this.loadA = other.loadA;
        this.loadB = other.loadB;
        this.intensity = other.intensity;
        this.dim = other.dim;
        this.arcScale = other.arcScale;
        this.feed = other.feed;
        this.sigilAlpha = other.sigilAlpha;
        this.sigilAngle = other.sigilAngle;
        this.haloPhase = other.haloPhase;
        this.pulse = other.pulse;
        this.shockRadius = other.shockRadius;
        this.shockAlpha = other.shockAlpha;
        this.flash = other.flash;
        this.arch = other.arch;
        this.arcSeed = other.arcSeed;
        this.spin = other.spin;
        this.tick = other.tick;
        this.blocked = other.blocked;
        this.blockRight = other.blockRight;
        this.blockUp = other.blockUp;
        this.blockFront = other.blockFront;
        this.wantForm = other.wantForm;
    }

    /**
     * Interpolates from {@code a} (at 0) to {@code b} (at 1), reusing
     * {@code this} as the output. Discrete channels take {@code b}'s values.
     */
    public void lerp(CrownPose a, CrownPose b, double t) {
        // Copying b first gives every discrete field (ink, count, pilot, lamps, feed, spin, tick,
        // blocked counts, wantForm) b's value, and the continuous fields are overwritten below. t
        // is not clamped, so values outside 0..1 extrapolate. Passing this as b works, but passing
        // this as a makes the result equal to b, because copyFrom overwrites a's values before
        // they are mixed.
        copyFrom(b);
        for (int i = 0; i < this.mount.length; i++) {
            this.mount[i] = mix(a.mount[i], b.mount[i], t);
            this.glow[i] = mix(a.glow[i], b.glow[i], t);
        }
        // Named t2 because t is the blend factor. Tier angles, like sigilAngle below, are mixed
        // linearly with no wrap-around.
        for (int t2 = 0; t2 < this.tierUp.length; t2++) {
            this.tierUp[t2] = mix(a.tierUp[t2], b.tierUp[t2], t);
            this.tierAngle[t2] = mix(a.tierAngle[t2], b.tierAngle[t2], t);
        }
        this.ring0Y = mix(a.ring0Y, b.ring0Y, t);
        this.stemTop = mix(a.stemTop, b.stemTop, t);
        this.hornTop = mix(a.hornTop, b.hornTop, t);
        this.yokeStub = mix(a.yokeStub, b.yokeStub, t);
        this.yokeSwing = mix(a.yokeSwing, b.yokeSwing, t);
        this.yokeExt = mix(a.yokeExt, b.yokeExt, t);
        this.capOpen = mix(a.capOpen, b.capOpen, t);
        this.hatch = mix(a.hatch, b.hatch, t);
        this.store = mix(a.store, b.store, t);
        this.loadA = mix(a.loadA, b.loadA, t);
        this.loadB = mix(a.loadB, b.loadB, t);
        this.intensity = mix(a.intensity, b.intensity, t);
        this.dim = mix(a.dim, b.dim, t);
        this.arcScale = mix(a.arcScale, b.arcScale, t);
        this.sigilAlpha = mix(a.sigilAlpha, b.sigilAlpha, t);
        this.sigilAngle = mix(a.sigilAngle, b.sigilAngle, t);
        this.haloPhase = mix(a.haloPhase, b.haloPhase, t);
        // Pulse and shockwave only blend when both ends have one.
        if (a.pulse >= 0 && b.pulse >= 0) this.pulse = mix(a.pulse, b.pulse, t);
        // Likewise, radius and opacity keep b's values unless both ends show a shockwave.
        if (a.shockAlpha > 0 && b.shockAlpha > 0) {
            this.shockRadius = mix(a.shockRadius, b.shockRadius, t);
            this.shockAlpha = mix(a.shockAlpha, b.shockAlpha, t);
        }
        this.arch = mix(a.arch, b.arch, t);
    }

    private static double mix(double a, double b, double t) {
        // Linear blend: a=0, b=8, t=0.25 gives 2.
        return a + (b - a) * t;
    }
}
