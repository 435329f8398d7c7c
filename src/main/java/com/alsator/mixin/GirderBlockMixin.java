/*
 * Lets fixtures recognised by GirderMounting make a girder connect on the face they occupy. Both
 * hooks run on the value Create's update methods return and only ever set a connection property to
 * true, never clear one. The horizontal hook asks GirderMounting about the world at pos and side;
 * the vertical hook asks about oldState and side.
 */
package com.alsator.mixin;

import com.alsator.block.GirderMounting;
import com.simibubi.create.content.decoration.girder.GirderBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets a girder's connection properties also reach a fixture attached on that side,
 * see {@link GirderMounting}.
 */
@Mixin(value = GirderBlock.class, remap = false)
public abstract class GirderBlockMixin {

    /**
     * Sets the X/Z property of a girder when a fixture sits on a horizontal side.
     */
    @Inject(method = "updateState", at = @At("RETURN"), cancellable = true)
    private static void createStats$reachSideFixture(
            LevelAccessor level, BlockPos pos, BlockState state, Direction side,
            CallbackInfoReturnable<BlockState> cir) {
        // Only horizontal sides map to the X or Z property, so vertical sides return early.
        if (side.getAxis().isVertical()) return;
        BlockState result = cir.getReturnValue();
        // setValue throws on a state without the property, so results that are no longer girders
        // are left alone.
        if (!(result.getBlock() instanceof GirderBlock)) return;
        if (!GirderMounting.fixtureOn(level, pos, side)) return;
        // An east or west fixture sets X; a north or south fixture sets Z.
        cir.setReturnValue(result.setValue(side.getAxis() == Direction.Axis.X
                ? GirderBlock.X : GirderBlock.Z, true));
    }

    /**
     * Sets the given vertical property when a fixture sits on that face.
     */
    @Inject(method = "updateVerticalProperty", at = @At("RETURN"), cancellable = true)
    private static void createStats$reachVerticalFixture(LevelAccessor level, BlockPos pos, BlockState state,
                                                         Property<Boolean> prop, BlockState oldState, Direction side,
                                                         CallbackInfoReturnable<BlockState> cir) {
        // Unlike the horizontal hook, this checks oldState, not the level.
        if (!GirderMounting.fixtureOn(oldState, side)) return;
        // A fixture on this face forces the connection.
        BlockState result = cir.getReturnValue();
        cir.setReturnValue(result.setValue(prop, true));
    }
}
