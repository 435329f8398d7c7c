/*
 * Holds, for each lamp block, fixed constants naming the boxes that light up and the family of its
 * light source; of is the only lookup. Each Box gives two opposite corners, and in every entry
 * here the first three numbers are the smaller ones, with the middle pair giving the height. of
 * returns the shared static Glow, and a record keeps the array it was given, so every caller sees
 * the same boxes array. Callers must therefore leave that array unchanged, or the change shows for
 * all later lookups.
 */
package com.alsator.renderer;

import com.alsator.registry.ModBlocks;

import net.minecraft.world.level.block.Block;

/**
 * The geometry of a lamp's emitter: the boxes that glow when it is lit, and what kind of
 * light they are, as a table keyed by block. A block without an entry here is not a lit lamp.
 *
 * <p>The coordinates are in model pixels (16 to a block).
 */
public final class LampGlow {

    /**
     * Not instantiable; the class holds only static data and the lookup.
     */
    private LampGlow() {}

    /** One emitting box, in model pixels. */
    public record Box(float u0, float h0, float v0, float u1, float h1, float v1) {}

    /** The kind of light source a lamp uses. */
    public enum Family {
        INCANDESCENT,
        FLUORESCENT,
        HID,
        LED
    }

    /** The emitter plus the character of its light. */
    public record Glow(Family family, Box[] boxes) {}

    /**
     * A single box 5.6 px square and 4 px tall, centred on the block (5.2 to 10.8 on both sides).
     */
    private static final Glow CAGED_BULKHEAD_LAMP = new Glow(Family.INCANDESCENT, new Box[]{
            new Box(5.2f, 3.2f, 5.2f, 10.8f, 7.2f, 10.8f),
    });
    /**
     * A thin 1 px slab, 11.2 px across, near mid-height.
     */
    private static final Glow HIGH_BAY_LAMP = new Glow(Family.HID, new Box[]{
            new Box(2.4f, 6.7f, 2.4f, 13.6f, 7.7f, 13.6f),
    });
    /**
     * Long along the first coordinate (11.6 px) and narrow along the third (3.6 px).
     */
    private static final Glow STRIP_LAMP = new Glow(Family.FLUORESCENT, new Box[]{
            new Box(2.2f, 2.4f, 6.2f, 13.8f, 4.1f, 9.8f),
    });
    // Three stacked, narrowing boxes.
    private static final Glow DOME_LAMP = new Glow(Family.INCANDESCENT, new Box[]{
            new Box(4.6f, 1.6f, 4.6f, 11.4f, 3.0f, 11.4f), 
            new Box(5.6f, 3.0f, 5.6f, 10.4f, 4.2f, 10.4f),
            new Box(6.8f, 4.2f, 6.8f, 9.2f, 4.9f, 9.2f),
    });
    /**
     * Its third span (8 px) is longer than its first (6 px), and it is 1.1 px tall.
     */
    private static final Glow WALL_SCONCE = new Glow(Family.INCANDESCENT, new Box[]{
            new Box(5.0f, 4.0f, 4.0f, 11.0f, 5.1f, 12.0f),
    });
    /**
     * A 0.8 px slab high up, from 11.9 to 12.7 px.
     */
    private static final Glow PENDANT_LAMP = new Glow(Family.INCANDESCENT, new Box[]{
            new Box(3.4f, 11.9f, 3.4f, 12.6f, 12.7f, 12.6f),
    });
    private static final Glow FLOOD_LAMP = new Glow(Family.HID, new Box[]{
            new Box(4.3f, 7.2f, 3.9f, 11.7f, 8.5f, 12.1f),
    });
    // Three stacked, narrowing boxes.
    private static final Glow VAPOUR_TIGHT_LAMP = new Glow(Family.FLUORESCENT, new Box[]{
            new Box(2.4f, 1.6f, 5.0f, 13.6f, 3.4f, 11.0f), 
            new Box(2.6f, 3.4f, 5.4f, 13.4f, 4.4f, 10.6f),
            new Box(3.0f, 4.4f, 6.0f, 13.0f, 5.0f, 10.0f),
    });
    // Three stacked, narrowing boxes.
    private static final Glow WELL_GLASS_LAMP = new Glow(Family.INCANDESCENT, new Box[]{
            new Box(4.4f, 3.2f, 4.4f, 11.6f, 5.2f, 11.6f), 
            new Box(5.0f, 5.2f, 5.0f, 11.0f, 7.0f, 11.0f),
            new Box(6.0f, 7.0f, 6.0f, 10.0f, 8.4f, 10.0f),
    });
    // Seven stacked boxes approximating the bulb's profile.
    private static final Glow FILAMENT_BULB = new Glow(Family.INCANDESCENT, new Box[]{
            new Box(7.0f, 3.2f, 7.0f, 9.0f, 4.0f, 9.0f), 
            new Box(6.4f, 4.0f, 6.4f, 9.6f, 4.8f, 9.6f),
            new Box(5.8f, 4.8f, 5.8f, 10.2f, 5.6f, 10.2f),
            new Box(5.4f, 5.6f, 5.4f, 10.6f, 7.2f, 10.6f), 
            new Box(5.9f, 7.2f, 5.9f, 10.1f, 8.0f, 10.1f),
            new Box(6.7f, 8.0f, 6.7f, 9.3f, 8.7f, 9.3f),
            new Box(7.4f, 8.7f, 7.4f, 8.6f, 9.1f, 8.6f),
    });
    // Two separate heads.
    private static final Glow EMERGENCY_LAMP = new Glow(Family.LED, new Box[]{
            new Box(4.3f, 7.0f, 6.7f, 6.5f, 7.7f, 9.3f),
            new Box(9.5f, 7.0f, 6.7f, 11.7f, 7.7f, 9.3f),
    });
    // Four separate cells; the lattice between them does not glow.
    private static final Glow PANEL_LAMP = new Glow(Family.LED, new Box[]{
            new Box(2.1f, 0.6f, 2.1f, 7.7f, 1.5f, 7.7f), 
            new Box(8.3f, 0.6f, 2.1f, 13.9f, 1.5f, 7.7f),
            new Box(2.1f, 0.6f, 8.3f, 7.7f, 1.5f, 13.9f), 
            new Box(8.3f, 0.6f, 8.3f, 13.9f, 1.5f, 13.9f),
    });
    /**
     * Only 0.25 px tall (9.35 to 9.6), spanning 10.6 by 8.6 px.
     */
    private static final Glow BANKERS_LAMP = new Glow(Family.INCANDESCENT, new Box[]{
            new Box(2.7f, 9.35f, 3.7f, 13.3f, 9.6f, 12.3f),
    });

    /** The glow of a lamp block, or null when the block is not a lamp. */
    public static Glow of(Block block) {
        // Each block is compared by identity against each registered lamp in turn, and the first
        // match wins.
        if (block == ModBlocks.CAGED_BULKHEAD_LAMP.get()) return CAGED_BULKHEAD_LAMP;
        if (block == ModBlocks.HIGH_BAY_LAMP.get()) return HIGH_BAY_LAMP;
        if (block == ModBlocks.STRIP_LAMP.get()) return STRIP_LAMP;
        if (block == ModBlocks.DOME_LAMP.get()) return DOME_LAMP;
        if (block == ModBlocks.WALL_SCONCE.get()) return WALL_SCONCE;
        if (block == ModBlocks.PENDANT_LAMP.get()) return PENDANT_LAMP;
        if (block == ModBlocks.FLOOD_LAMP.get()) return FLOOD_LAMP;
        if (block == ModBlocks.VAPOUR_TIGHT_LAMP.get()) return VAPOUR_TIGHT_LAMP;
        if (block == ModBlocks.WELL_GLASS_LAMP.get()) return WELL_GLASS_LAMP;
        if (block == ModBlocks.FILAMENT_BULB.get()) return FILAMENT_BULB;
        if (block == ModBlocks.EMERGENCY_LAMP.get()) return EMERGENCY_LAMP;
        if (block == ModBlocks.PANEL_LAMP.get()) return PANEL_LAMP;
        if (block == ModBlocks.BANKERS_LAMP.get()) return BANKERS_LAMP;
        // Every block not listed above ends here, so callers must handle null.
        return null;
    }
}
