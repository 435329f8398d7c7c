/*
 * Holds fixed hitboxes for lamps and similar mounted fittings, each authored standing with its
 * base at y = 0, and produces every other orientation on demand. rotate looks a shape up in an
 * identity-keyed cache. On a miss, buildAll fills a table of four spins by six facings by first
 * turning the source about the vertical axis with quarterTurn, then mapping each result onto every
 * direction with transform. Because spin is applied before facing, it always turns the fitting
 * about its own mount axis. The cache is shared static state, which is why rotate is synchronized.
 */
package com.alsator.block;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Hitboxes for the lighting family. Boxes are authored for an {@link Direction#UP} facing and
 * {@link #rotate} derives the other facings and spin quarters.
 */
public final class LampShapes {
    private LampShapes() {}

    /**
     * Block.box takes sixteenths of a block, so this spans 2.5/16 to 13.5/16 in x and rises 7.9/16
     * from the mount surface.
     */
    public static final VoxelShape CAGED_BULKHEAD = Block.box(2.5, 0.0, 1.0, 13.5, 7.9, 13.5);
    public static final VoxelShape HIGH_BAY = Block.box(1.5, 0.0, 1.5, 14.5, 8.0, 14.5);
    public static final VoxelShape STRIP = Block.box(0.5, 0.0, 4.0, 15.5, 4.4, 10.4);
    public static final VoxelShape DOME = Block.box(4.4, 0.0, 4.4, 11.6, 5.6, 11.6);
    public static final VoxelShape SCONCE = Block.box(4.2, 0.0, 2.6, 11.8, 5.3, 13.4);
    public static final VoxelShape PANEL = Block.box(0.5, 0.0, 0.5, 15.5, 1.9, 15.5);
    public static final VoxelShape PENDANT = Block.box(2.6, 0.0, 2.6, 13.4, 12.9, 13.4);
    public static final VoxelShape FLOOD = Block.box(2.6, 0.0, 2.6, 13.4, 9.2, 13.4);
    public static final VoxelShape VAPOUR_TIGHT = Block.box(0.8, 0.0, 3.2, 15.2, 5.0, 11.6);
    public static final VoxelShape WELL_GLASS = Block.box(3.0, 0.0, 1.6, 13.0, 9.8, 13.0);
    public static final VoxelShape FILAMENT = Block.box(5.4, 0.0, 5.4, 10.6, 9.1, 10.6);
    public static final VoxelShape EMERGENCY = Block.box(2.4, 0.0, 4.8, 13.6, 7.9, 11.2);
    public static final VoxelShape BANKERS = Block.box(2.5, 0.0, 2.0, 13.5, 12.5, 12.5);
    public static final VoxelShape PA_SPEAKER = Block.box(2.0, 0.0, 2.0, 14.0, 10.8, 14.0);
    public static final VoxelShape PA_MEGAPHONE = Block.box(2.0, 0.0, 2.0, 14.0, 13.6, 14.0);
    public static final VoxelShape ROCKER = Block.box(3.0, 0.0, 2.0, 13.0, 3.4, 14.0);
    public static final VoxelShape TOGGLE = Block.box(4.0, 0.0, 3.0, 12.0, 6.6, 13.0);
    public static final VoxelShape DOUBLE = Block.box(1.5, 0.0, 2.0, 14.5, 3.4, 14.0);
    public static final VoxelShape ISOLATOR = Block.box(1.9, 0.0, 0.6, 13.5, 6.5, 13.5);
    public static final VoxelShape BUTTON = Block.box(3.4, 0.0, 3.4, 12.6, 4.6, 12.6);
    public static final VoxelShape DIMMER_DIAL = Block.box(1.0, 0.0, 1.0, 15.0, 5.2, 15.0);
    public static final VoxelShape DIMMER_PUCK = Block.box(1.0, 0.0, 1.0, 15.0, 2.7, 15.0);
    public static final VoxelShape TIME_SWITCH = Block.box(1.0, 0.0, 1.0, 15.0, 2.9, 15.0);
    public static final VoxelShape MAIN_BREAKER = Block.box(1.9, 0.0, 1.9, 14.1, 8.0, 14.1);

    /**
     * Keyed by reference, not equality: the same constant reuses its table, while an equal but
     * separate shape builds and keeps a table of its own.
     */
    private static final Map<VoxelShape, List<Map<Direction, VoxelShape>>> CACHE = new IdentityHashMap<>();

    public static VoxelShape rotate(VoxelShape face, Direction d) {
        return rotate(face, d, 0);
    }

    /** Shape for the given facing, turned by {@code spin} quarters about the mount axis. Results
     *  are cached per source shape. */
    public static synchronized VoxelShape rotate(VoxelShape face, Direction d, int spin) {
        // floorMod folds any spin into 0..3, so -1 becomes 3 and 5 becomes 1; the list index is
        // the spin and the map key is the facing.
        return CACHE.computeIfAbsent(face, LampShapes::buildAll).get(Math.floorMod(spin, 4)).get(d);
    }

    private static List<Map<Direction, VoxelShape>> buildAll(VoxelShape src) {
        List<Map<Direction, VoxelShape>> table = new ArrayList<>(4);
        VoxelShape spun = src;
        for (int spin = 0; spin < 4; spin++) {
            Map<Direction, VoxelShape> byFacing = new EnumMap<>(Direction.class);
            for (Direction d : Direction.values()) byFacing.put(d, transform(spun, d));
            table.add(byFacing);
            // Each pass turns the previous result, so table entry n holds n quarter turns.
            spun = quarterTurn(spun);
        }
        return table;
    }

    /** A quarter turn about the vertical axis. */
    private static VoxelShape quarterTurn(VoxelShape s) {
        final VoxelShape[] out = {Shapes.empty()};
        s.forAllBoxes((x1, y1, z1, x2, y2, z2) -> out[0] = Shapes.or(out[0],
                Shapes.box(z1, y1, 1 - x2, z2, y2, 1 - x1)));
        return out[0].optimize();
    }
    private static VoxelShape transform(VoxelShape src, Direction d) {
        // UP is the authored orientation, so the source comes back unchanged and the default
        // branch below is never reached.
        if (d == Direction.UP) return src;
        final VoxelShape[] out = {Shapes.empty()};
        src.forAllBoxes((x1, y1, z1, x2, y2, z2) -> {
            double[] b = switch (d) {
                // DOWN flips y and z, so a base at y1 = 0 moves to the top face and the fitting
                // hangs from a ceiling.
                case DOWN -> new double[]{x1, 1 - y2, 1 - z2, x2, 1 - y1, 1 - z1};
                // For side facings, the source height becomes depth out from the mount wall: SOUTH
                // puts the base at z = 0 and extends toward +z, NORTH puts it at z = 1, EAST at x
                // = 0 and WEST at x = 1, and the source z becomes flipped height.
                case SOUTH -> new double[]{x1, 1 - z2, y1, x2, 1 - z1, y2};
                case NORTH -> new double[]{1 - x2, 1 - z2, 1 - y2, 1 - x1, 1 - z1, 1 - y1};
                case EAST -> new double[]{y1, 1 - z2, 1 - x2, y2, 1 - z1, 1 - x1};
                case WEST -> new double[]{1 - y2, 1 - z2, x1, 1 - y1, 1 - z1, x2};
                default -> new double[]{x1, y1, z1, x2, y2, z2};
            };
            out[0] = Shapes.or(out[0], Shapes.box(b[0], b[1], b[2], b[3], b[4], b[5]));
        });
        // optimize merges the accumulated boxes into a simpler shape for collision and outline
        // checks.
        return out[0].optimize();
    }
}
