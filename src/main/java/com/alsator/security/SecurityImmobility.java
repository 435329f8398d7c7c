package com.alsator.security;

import net.minecraft.world.level.material.PushReaction;

/**
 * The push reaction security blocks use once placed.
 */
public final class SecurityImmobility {

    private SecurityImmobility() {}

    /**
     * {@link PushReaction#BLOCK}: the block cannot be pushed or pulled.
     */
    public static final PushReaction REACTION = PushReaction.BLOCK;
}
