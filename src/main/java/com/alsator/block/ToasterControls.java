/*
 * Hit-tests a click against the toaster's front and top controls. toAuthoredFrame undoes the
 * block's rotation, so one set of north-facing boxes serves every facing. zoneAt then returns the
 * first zone, in declaration order, whose box padded by CLICK_MARGIN holds the point.
 */
package com.alsator.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The toaster's clickable controls as boxes in its authoring frame (north-facing, sixteenths).
 * A world click is mapped into that frame and tested against each zone in declaration order.
 */
public final class ToasterControls {

    private ToasterControls() {}

    /** Slack around each zone, in sixteenths. */
    public static final double CLICK_MARGIN = 0.3;

    /** A control on the hull; the first zone containing the click wins. */
    public enum Zone {
        /**
         * Order matters where padded boxes overlap. A click at (9, 5.5, 2) is inside BAGEL, whose
         * padded top is 5.65, and inside DIAL, whose padded bottom is 5.25; it resolves to BAGEL.
         */
        BAGEL(7.4, 3.35, 1.6, 9.4, 5.35, 2.45),
        CANCEL(4.9, 3.35, 1.6, 6.9, 5.35, 2.45),
        DIAL(8.95, 5.55, 1.2, 13.65, 10.25, 2.55),
        LEVER(2.55, 4.15, 1.1, 4.7, 10.35, 2.55),
        TRAY(3.2, 1.35, 1.7, 12.8, 3.25, 2.7),
        SLOT_A(8.55, 10.5, 4.0, 11.85, 14.6, 11.6),
        SLOT_B(4.15, 10.5, 4.0, 7.45, 14.6, 11.6);

        // {x0,y0,z0,x1,y1,z1} in the authoring frame, inflated for the click margin on test
        final double x0, y0, z0, x1, y1, z1;

        Zone(double x0, double y0, double z0, double x1, double y1, double z1) {
            this.x0 = x0;
            this.y0 = y0;
            this.z0 = z0;
            this.x1 = x1;
            this.y1 = y1;
            this.z1 = z1;
        }

        /**
         * Bounds are inclusive and padded by CLICK_MARGIN on every side, so LEVER accepts x from
         * 2.25 to 5.0.
         */
        boolean contains(double x, double y, double z) {
            return x >= x0 - CLICK_MARGIN && x <= x1 + CLICK_MARGIN
                    && y >= y0 - CLICK_MARGIN && y <= y1 + CLICK_MARGIN
                    && z >= z0 - CLICK_MARGIN && z <= z1 + CLICK_MARGIN;
        }

        /** Slot index for the two slot zones, -1 for the others. */
        public int slot() {
            // ToasterBlock passes these indices to the block entity's slot methods; -1 marks a
            // zone that is not a slot.
            return this == SLOT_A ? 0 : this == SLOT_B ? 1 : -1;
        }
    }

    /**
     * A world click point in the toaster's own frame, in sixteenths; a north-facing toaster is
     * the identity.
     */
    public static Vec3 toAuthoredFrame(Direction facing, BlockPos pos, Vec3 hit) {
        // Subtracts the block corner to get a point in the unit cube, then turns it into the
        // authoring frame and scales it to sixteenths.
        double x = hit.x - pos.getX();
        double y = hit.y - pos.getY();
        double z = hit.z - pos.getZ();
        // Each case undoes ToasterBlock.fromAuthoredFrameLocal. For example, facing EAST, the
        // local point (0.5125, 0.75, 0.6375) becomes (0.6375, 0.75, 0.4875) times 16, which is
        // (10.2, 12, 7.8).
        return switch (facing) {
            case EAST -> new Vec3(z, y, 1 - x).scale(16);
            case SOUTH -> new Vec3(1 - x, y, 1 - z).scale(16);
            case WEST -> new Vec3(1 - z, y, x).scale(16);
            default -> new Vec3(x, y, z).scale(16);
        };
    }

    /** The zone under a world click, or null when the click missed every control. */
    @Nullable
    public static Zone zoneAt(Direction facing, BlockPos pos, Vec3 hit) {
        Vec3 local = toAuthoredFrame(facing, pos, hit);
        for (Zone zone : Zone.values()) {
            if (zone.contains(local.x, local.y, local.z)) {
                return zone;
            }
        }
        return null;
    }
}
