/*
 * The RPM Governor: an encased split shaft whose output speed a flight or vehicle computer sets
 * through its RpmGovernorBE. VISUAL_STATE shows whether a computer is driving it (active) or it
 * stands idle, as the block entity sets it. The block entity is a kinetic one, ticked through IBE.
 */
package com.alsator.flight.block;

import com.alsator.flight.blockentity.RpmGovernorBE;
import com.alsator.registry.ModBlockEntities;
import com.simibubi.create.content.kinetics.base.AbstractEncasedShaftBlock;
import com.simibubi.create.foundation.block.IBE;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class RpmGovernorBlock extends AbstractEncasedShaftBlock implements IBE<RpmGovernorBE> {

    /** Idle, or driven by a computer. */
    public enum VisualState implements StringRepresentable {
        IDLE, ACTIVE;

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static final EnumProperty<VisualState> VISUAL_STATE = EnumProperty.create("visual_state", VisualState.class);

    public RpmGovernorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(VISUAL_STATE, VisualState.IDLE));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(VISUAL_STATE);
        super.createBlockStateDefinition(builder);
    }

    @Override
    public Class<RpmGovernorBE> getBlockEntityClass() {
        return RpmGovernorBE.class;
    }

    @Override
    public BlockEntityType<? extends RpmGovernorBE> getBlockEntityType() {
        return ModBlockEntities.RPM_GOVERNOR.get();
    }
}
