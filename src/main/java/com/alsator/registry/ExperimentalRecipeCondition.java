/*
 * A field-less recipe condition whose result comes from the common config at the moment it is
 * tested. Any runtime exception from that lookup makes it false.
 */
package com.alsator.registry;

import com.alsator.ModConfiguration;
import com.mojang.serialization.MapCodec;

import net.neoforged.neoforge.common.conditions.ICondition;

/**
 * Recipe condition that holds only while experimental blocks are enabled
 * in the config.
 *
 * <p>If the config value cannot be read, the condition reads as off.
 */
public record ExperimentalRecipeCondition() implements ICondition {

    public static final ExperimentalRecipeCondition INSTANCE = new ExperimentalRecipeCondition();
    /**
     * The unit codec writes no fields and always decodes to INSTANCE.
     */
    public static final MapCodec<ExperimentalRecipeCondition> CODEC = MapCodec.unit(INSTANCE);

    @Override
    public boolean test(IContext context) {
        try {
            // Read on every test and never cached, so the result follows the current config value.
            return ModConfiguration.COMMON.showExperimentalBlocks.get();
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public MapCodec<? extends ICondition> codec() {
        return CODEC;
    }
}
