/*
 * Base of the annunciator alarms (klaxon and sentry). GLOW shows the severity the block entity last
 * raised, and lightLevel turns it into the lamp's light. Use hands antenna items to the range
 * attachment and otherwise opens the annunciator screen on the client. Redstone and comparator
 * reads, and the ticking, go to the AnnunciatorBE at the same position; only the server ticks it.
 */
package com.alsator.block;

import com.alsator.alarm.annunciator.AlarmSeverity;
import com.alsator.alarm.annunciator.AnnunciatorVariant;
import com.alsator.antenna.AntennaAttachmentHelper;
import com.alsator.blockentity.AnnunciatorBE;
import com.alsator.registry.ModBlockEntities;
import com.alsator.util.ClientScreenAccess;
import com.simibubi.create.AllItems;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/** An alarm that raises the rules of its AnnunciatorBE as light, horn, redstone and comparator output. */
public abstract class AnnunciatorBlock extends HorizontalDirectionalBlock implements EntityBlock {

    /** The lamp, one step per alarm severity. */
    public enum Glow implements StringRepresentable {
        OFF(AlarmSeverity.NORMAL), NOTICE(AlarmSeverity.NOTICE), WARNING(AlarmSeverity.WARNING), CRITICAL(AlarmSeverity.CRITICAL);

        private final AlarmSeverity severity;

        Glow(AlarmSeverity severity) {
            this.severity = severity;
        }

        public static Glow forSeverity(AlarmSeverity severity) {
            for (Glow glow : values()) {
                if (glow.severity == severity) return glow;
            }
            return OFF;
        }

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final EnumProperty<Glow> GLOW = EnumProperty.create("glow", Glow.class);

    protected AnnunciatorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(GLOW, Glow.OFF));
    }

    /** Which alarm this is; the block entity reads it for its horn and wiring. */
    public abstract AnnunciatorVariant variant();

    /** The lamp's light: the light level of the severity it shows. */
    public static int lightLevel(BlockState state) {
        return state.getValue(GLOW).severity.lightLevel();
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, GLOW);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof AnnunciatorBE be))
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        ItemInteractionResult antennaResult = AntennaAttachmentHelper.handleUse(stack, level, player, hand, be);
        if (antennaResult != ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) return antennaResult;
        if (AllItems.WRENCH.isIn(stack)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (level.isClientSide()) {
            ClientScreenAccess.openAnnunciator(be);
            return ItemInteractionResult.SUCCESS;
        }
        return ItemInteractionResult.CONSUME;
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        return level.getBlockEntity(pos) instanceof AnnunciatorBE be ? be.redstoneSignal() : 0;
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof AnnunciatorBE be ? be.comparatorSignal() : 0;
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AnnunciatorBE(ModBlockEntities.ANNUNCIATOR.get(), pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return (!level.isClientSide() && type == ModBlockEntities.ANNUNCIATOR.get())
            ? (lvl, p, st, be) -> ((AnnunciatorBE) be).tick() : null;
    }
}
