/*
 * The wall power outlet (single and duplex): a wall plate that hosts a WallOutletBE. The LAMP
 * property shows the outlet's state as its block entity sets it: dead, live, or loaded near its
 * rating. Only the server ticks the block entity.
 */
package com.alsator.block;

import com.alsator.blockentity.WallOutletBE;
import com.alsator.registry.ModBlockEntities;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

import org.jetbrains.annotations.Nullable;

/** A wall outlet that feeds appliances and cords from the FE it draws. */
public class WallOutletBlock extends WallPlateBlock implements EntityBlock {

    /** The indicator lamp, as WallOutletBE.updateLamp sets it. */
    public enum Lamp implements StringRepresentable {
        DEAD, LIVE, LOADED;

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static final EnumProperty<Lamp> LAMP = EnumProperty.create("lamp", Lamp.class);

    public WallOutletBlock(BlockBehaviour.Properties properties,
                           double x1, double y1, double z1, double x2, double y2, double z2) {
        super(properties, x1, y1, z1, x2, y2, z2);
        registerDefaultState(defaultBlockState().setValue(LAMP, Lamp.DEAD));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(LAMP);
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new WallOutletBE(ModBlockEntities.WALL_OUTLET.get(), pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return (!level.isClientSide() && type == ModBlockEntities.WALL_OUTLET.get())
            ? (lvl, p, st, be) -> ((WallOutletBE) be).tick() : null;
    }
}
