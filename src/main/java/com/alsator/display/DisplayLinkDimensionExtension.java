/*
 * Accessor contract for extra Display Link state: a target dimension, an antenna tier, a target
 * type id and a stored target position, each with a getter and setter and each allowed to be null.
 */
package com.alsator.display;

import com.alsator.antenna.AntennaTier;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public interface DisplayLinkDimensionExtension {
    @Nullable
    ResourceLocation createStats$getTargetDimension();

    void createStats$setTargetDimension(@Nullable ResourceLocation dimension);

    @Nullable
    AntennaTier createStats$getTargetAntennaTier();

    void createStats$setTargetAntennaTier(@Nullable AntennaTier tier);

    @Nullable
    ResourceLocation createStats$getTargetTypeId();

    void createStats$setTargetTypeId(@Nullable ResourceLocation typeId);

    @Nullable
    BlockPos createStats$getStoredTargetPos();

    void createStats$setStoredTargetPos(@Nullable BlockPos pos);
}
