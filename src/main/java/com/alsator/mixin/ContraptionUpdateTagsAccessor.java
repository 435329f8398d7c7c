/*
 * Exposes the `updateTags` map, keyed by block position, that `Contraption` holds, through a Mixin
 * accessor so other code can read it.
 */
package com.alsator.mixin;

import com.simibubi.create.content.contraptions.Contraption;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * `remap = false` skips Minecraft name mapping, since `Contraption` comes from Create.
 */
@Mixin(value = Contraption.class, remap = false)
public interface ContraptionUpdateTagsAccessor {

    @Accessor("updateTags")
    Map<BlockPos, CompoundTag> createStats$updateTags();
}
