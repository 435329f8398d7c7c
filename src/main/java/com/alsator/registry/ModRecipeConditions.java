/*
 * Registers the codec for one recipe loading condition, so data files can name
 * create_stats:experimental_blocks_enabled as a condition type and have it decoded into an
 * ExperimentalRecipeCondition.
 */
package com.alsator.registry;

import com.mojang.serialization.MapCodec;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.conditions.ICondition;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public class ModRecipeConditions {
    private static final DeferredRegister<MapCodec<? extends ICondition>> CONDITION_CODECS =
            DeferredRegister.create(
                    NeoForgeRegistries.Keys.CONDITION_CODECS,
                    "create_stats"
            );

    /**
     * The supplier returns the existing static codec instead of building a new one, so the
     * registered value is the very instance ExperimentalRecipeCondition.CODEC.
     */
    public static final DeferredHolder<MapCodec<? extends ICondition>, MapCodec<ExperimentalRecipeCondition>>
            EXPERIMENTAL_BLOCKS_ENABLED = CONDITION_CODECS.register(
                    "experimental_blocks_enabled",
                    () -> ExperimentalRecipeCondition.CODEC
            );

    /**
     * Call this once with the mod bus. Without it, data files using this condition type fail to
     * decode.
     */
    public static void register(IEventBus modBus) {
        CONDITION_CODECS.register(modBus);
    }
}
