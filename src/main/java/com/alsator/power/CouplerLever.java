/*
 * Hit-tests clicks on the coupler's lever, whose box is given for a north facing and turned to the
 * real facing by the same rotation CouplerSockets applies.
 */
package com.alsator.power;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** The Universal Power Coupler's lever, in block space, for hit-testing. */
public final class CouplerLever {

    /** The lever's box for a coupler facing north. */
    private static final AABB NORTH = new AABB(0.0, 0.125, 0.171875, 0.09375, 0.553125, 0.828125);

    /** Forgiveness for the click, added on every side. */
    private static final double SLACK = 1.0 / 64.0;

    private CouplerLever() {}

    /** The lever's box for the given facing. */
    public static AABB local(Direction facing) {
        return turn(NORTH, facing);
    }

    /** Is the hit on the lever? Only horizontal facings have one. */
    public static boolean hit(@Nullable Direction facing, @Nullable Vec3 localHit) {
        // A null facing or hit, or an up or down facing, never hits; otherwise the block-local hit
        // is tested against the box grown by 1/64 on every side.
        return facing != null && localHit != null
                && facing.getAxis().isHorizontal()
                && local(facing).inflate(SLACK).contains(localHit);
    }

    /** The same turn as {@link CouplerSockets} uses. */
    static AABB turn(AABB box, Direction facing) {
        // Sharing the rotation keeps the lever aligned with the sockets on every facing.
        return CouplerSockets.turn(box, facing);
    }
}
