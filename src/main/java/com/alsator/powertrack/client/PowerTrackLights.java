/*
 * Submits a dynamic point light of level LAMP at a lamp's position through DynamicLights, but only
 * for block entities in a ClientLevel.
 */
package com.alsator.powertrack.client;

import com.alsator.client.dynlight.DynamicLights;
import com.alsator.dynlight.PointLight;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Dynamic light cast by the power track lamps.
 */
public final class PowerTrackLights {

    /** Light level passed to the point light. */
    public static final int LAMP = 7;

    /** Lamp brightness value. */
    public static final float LIT = 0.5f;

    private PowerTrackLights() {
    }

    /**
     * Submit a point light at the lamp's position for the given block entity,
     * on the client only.
     */
    public static void lamp(BlockEntity owner, BlockPos at) {
        // A server-side level, or a null level, fails the instanceof check, so such calls submit
        // nothing.
        if (owner.getLevel() instanceof ClientLevel) {
            DynamicLights.submit(owner, PointLight.at(at, LAMP));
        }
    }

}
