/*
 * An immutable ship shape that maps positions into raster cells. A packed position is split into
 * offsets, turned by the ship frame into fore and starboard coordinates, then mapped by
 * Projection.Frame to a column and row. Absolute positions are first made relative to origin
 * through BlockPosBits, then packed.
 */
package com.alsator.battle.console;

import com.alsator.battle.core.PackedPos;
import com.alsator.battle.core.Projection;
import com.alsator.battle.core.ShipFrame;

/**
 * A ship's shape: its frame data and the plan and profile rasters, with
 * helpers that project packed positions into raster cells.
 */
public record ShapeView(
        String key, int version, boolean ground,
        int bow, long origin, Projection.Frame frame,
        byte[] plan, byte[] profile, int[] props, int[] bridges) {

    /** The ship frame this raster projects through (the ground frame on ground). */
    public ShipFrame shipFrame() {
        // A new frame is built on every call: bow-based when afloat, the ground frame when on
        // ground.
        return ground ? ShipFrame.ground() : new ShipFrame(bow);
    }

    /** (columnX, planY) of a packed position in the plan view. */
    public int[] planCell(int pos) {
        ShipFrame ship = shipFrame();
        int x = PackedPos.dx(pos), z = PackedPos.dz(pos);
        int columnX = frame.x(ship.fore(x, z));
        int planY = frame.planY(ship.stbd(x, z));
        return new int[]{columnX, planY};
    }

    /** (columnX, profileY) of a packed position in the profile view. */
    public int[] profileCell(int pos) {
        ShipFrame ship = shipFrame();
        int columnX = frame.x(ship.fore(PackedPos.dx(pos), PackedPos.dz(pos)));
        int profileY = frame.profileY(PackedPos.dy(pos));
        return new int[]{columnX, profileY};
    }

    /** Packs an absolute block position relative to the origin, or -1 if it
     *  does not fit the packed range. */
    public int packAbsolute(long absPos) {
        // Differences are taken per axis from the unpacked coordinates. A result outside
        // PackedPos's range gives -1, which callers must check before projecting.
        int dx = BlockPosBits.x(absPos) - BlockPosBits.x(origin);
        int dy = BlockPosBits.y(absPos) - BlockPosBits.y(origin);
        int dz = BlockPosBits.z(absPos) - BlockPosBits.z(origin);
        return PackedPos.fits(dx, dy, dz) ? PackedPos.pack(dx, dy, dz) : -1;
    }

    // A packed block position: x in the top 26 bits, z in the next 26, y in the low 12.
    public static final class BlockPosBits {
        public static int x(long p) { return (int) (p >> 38); }
        /**
         * Shifting left and then arithmetically right sign-extends each field, so negative
         * coordinates come back negative. y is the low 12 bits and z is bits 12 to 37.
         */
        public static int y(long p) { return (int) (p << 52 >> 52); }
        public static int z(long p) { return (int) (p << 26 >> 38); }

        public static long of(int x, int y, int z) {
            // Each value is masked to its field width, so a negative int does not spread sign bits
            // into the neighbouring fields.
            return (((long) x & 0x3FFFFFFL) << 38)
                    | (((long) z & 0x3FFFFFFL) << 12)
                    | ((long) y & 0xFFFL);
        }

        private BlockPosBits() {}
    }
}
