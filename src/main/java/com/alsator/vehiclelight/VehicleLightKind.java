/*
 * Holds the per-kind constants of a vehicle lamp and turns an integer power level and the game
 * time into a VehicleLightGlow, then that glow into a light level. Flashing kinds blink on a
 * 16-tick cycle, either at once in glow or, with deferFlash, later in shown, so a stored DIM is
 * resolved to BRIGHT or OFF only when displayed. The geometry arrays are handed out as copies so
 * callers cannot change the shared enum data.
 */
package com.alsator.vehiclelight;

/**
 * The kinds of vehicle lamp: their light levels, whether they flash, and their
 * geometry in pixels.
 */
public enum VehicleLightKind {

    /**
     * Arguments in order: id, dim light, bright light, flashes, flange rectangle, body rectangle,
     * bodyTop, bezelTop, then one row per lens.
     */
    WHITE("white", 10, 14, false,
            new float[]{2, 3, 14, 13}, new float[]{2.5f, 3.5f, 13.5f, 12.5f}, 4, 5,
            new float[][]{
                    {3.5f, 4.0f, 4.5f, 12.5f, 4.6f, 11.5f},
            }),
    RED("red", 3, 8, false,
            new float[]{1, 4, 15, 12}, new float[]{1.5f, 4.5f, 14.5f, 11.5f}, 3.5f, 4.5f,
            new float[][]{
                    {2.5f, 3.5f, 5.5f, 13.5f, 4.1f, 10.5f},
            }),
    /**
     * AMBER's dim light is 0, so an amber lamp whose state holds a deferred DIM gives off no block
     * light.
     */
    AMBER("amber", 0, 7, true,
            new float[]{4, 4, 12, 12}, new float[]{4.5f, 4.5f, 11.5f, 11.5f}, 3.5f, 4.5f,
            new float[][]{
                    {5.5f, 3.5f, 5.5f, 10.5f, 4.1f, 10.5f},
                    {6.5f, 4.1f, 6.5f, 9.5f, 4.6f, 9.5f},
            });

    /** Lease length, in ticks, for a held power level. */
    public static final int LEASE_TICKS = 3;

    private final String id;
    private final int dimEmission;
    private final int brightEmission;
    private final boolean flashes;
    private final float[] flange;
    private final float[] body;
    private final float bodyTop;
    private final float bezelTop;
    private final float[][] lens;

    VehicleLightKind(String id, int dimEmission, int brightEmission, boolean flashes,
                     float[] flange, float[] body, float bodyTop, float bezelTop, float[][] lens) {
        this.id = id;
        this.dimEmission = dimEmission;
        this.brightEmission = brightEmission;
        this.flashes = flashes;
        // The arrays are kept by reference; the getters below clone them.
        this.flange = flange;
        this.body = body;
        this.bodyTop = bodyTop;
        this.bezelTop = bezelTop;
        this.lens = lens;
    }

    public String id() {
        return id;
    }

    public boolean flashes() {
        return flashes;
    }

    // Glow

    /**
     * Glow for a power level at a game time: no power is off, full power is
     * bright and any other power dim; a flashing kind blinks between bright and off.
     */
    public VehicleLightGlow glow(int power, long gameTime) {
        return glow(power, gameTime, false);
    }

    /** @param deferFlash whether a flashing kind reports DIM and leaves the blink to {@link #shown}. */
    public VehicleLightGlow glow(int power, long gameTime, boolean deferFlash) {
        // Zero or negative power is always OFF, for flashing kinds too.
        if (power <= 0) {
            return VehicleLightGlow.OFF;
        }
        if (flashes) {
            if (deferFlash) return VehicleLightGlow.DIM;
            // Flashing kinds ignore how strong the power is; only whether it is positive matters.
            return flashOn(gameTime) ? VehicleLightGlow.BRIGHT : VehicleLightGlow.OFF;
        }
        // Only power 15 or more is BRIGHT; 1 to 14 is DIM.
        return power >= 15 ? VehicleLightGlow.BRIGHT : VehicleLightGlow.DIM;
    }

    /**
     * What a glow shows at a game time: a dim flashing lamp blinks between bright
     * and off, anything else shows as it is.
     */
    public VehicleLightGlow shown(VehicleLightGlow glow, long gameTime) {
        // Only DIM is resolved here; OFF and BRIGHT from a flashing kind pass through, as does
        // every glow of a steady kind.
        return flashes && glow == VehicleLightGlow.DIM
                ? (flashOn(gameTime) ? VehicleLightGlow.BRIGHT : VehicleLightGlow.OFF)
                : glow;
    }

    public int emission(VehicleLightGlow glow) {
        return switch (glow) {
            case OFF -> 0;
            case DIM -> dimEmission;
            case BRIGHT -> brightEmission;
        };
    }

    /**
     * Whether a flashing lamp is in the lit half of its flash, from the game tick;
     * each half lasts 8 ticks.
     */
    public static boolean flashOn(long gameTime) {
        // floorMod keeps the result 0 or 1 even for negative quotients. Ticks 0 to 7 are lit, 8 to
        // 15 dark, and 16 lit again.
        return Math.floorMod(gameTime / 8L, 2L) == 0L;
    }

    // Geometry

    /** The flange rectangle the body rests on, {@code minX, minZ, maxX, maxZ}. */
    public float[] flange() {
        return flange.clone();
    }

    /** The body rectangle, {@code minX, minZ, maxX, maxZ}. */
    public float[] body() {
        return body.clone();
    }

    public float bodyTop() {
        return bodyTop;
    }

    public float bezelTop() {
        return bezelTop;
    }

    /** One row per lens, each {@code minX, minY, minZ, maxX, maxY, maxZ}. */
    public float[][] lens() {
        float[][] copy = new float[lens.length][];
        // Each row is cloned too, since a shallow copy would still share the inner arrays.
        for (int i = 0; i < lens.length; i++) copy[i] = lens[i].clone();
        return copy;
    }

    /** How far the emitting face stands proud of the module front. */
    public float lensFront() {
        float front = 0;
        // Takes the highest lens maxY, starting from 0: 4.6 for WHITE and AMBER, 4.1 for RED.
        for (float[] l : lens) front = Math.max(front, l[4]);
        return front;
    }
}
