/*
 * Defines a horizontal block with a three-value lamp state, backed by a PowerLimiterBE that is
 * ticked on the server only. On placement it turns its back to a neighbour that can receive
 * energy, so FACING points away from the consumer, and afterwards the wrench, structure rotation
 * and mirroring turn FACING. A plain right-click opens the limiter screen on the client, a
 * sneaking right-click clears the entity's totals on the server, and comparators read the entity's
 * analog signal. Each server tick calls the entity's tick().
 */
package com.alsator.block;

import com.alsator.blockentity.PowerLimiterBE;
import com.alsator.blockentity.PowerMeterBE;
import com.alsator.registry.ModBlockEntities;
import com.alsator.registry.ModBlocks;
import com.alsator.util.ClientScreenAccess;
import com.alsator.util.CreateStatsTooltipHelper;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.equipment.wrench.IWrenchable;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

/**
 * The Power Limiter: a wrench-rotatable horizontal block with a server-ticked block entity.
 *
 * <p>Right-click opens its screen; sneak-right-click resets its totals.
 */
public class PowerLimiterBlock extends Block implements EntityBlock, IWrenchable {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Only FACING is set anywhere in this class; STATE keeps whatever value it holds, starting at
     * IDLE.
     */
    public static final EnumProperty<LampState> STATE = EnumProperty.create("state", LampState.class);

    /**
     * The lamp state shown by the block: {@code idle}, {@code flowing} or {@code shut}.
     */
    public enum LampState implements StringRepresentable {
        IDLE("idle"),
        FLOWING("flowing"),
        SHUT("shut");

        private final String name;

        LampState(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    public PowerLimiterBlock(Properties properties) {
        super(properties);

        // getStateForPlacement overrides FACING, but STATE stays at IDLE when the block is placed.
        registerDefaultState(defaultBlockState()
                .setValue(FACING, Direction.NORTH)
                .setValue(STATE, LampState.IDLE));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, STATE);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        // The clicked face points out of the block that was clicked, so its opposite points from
        // the new block back toward it; clicking the north face of a block gives SOUTH.
        Direction againstClicked = context.getClickedFace().getOpposite();

        // Face away from a neighbour that accepts power: the clicked-against block first, then
        // the horizontal ring, falling back to facing the player.
        if (againstClicked.getAxis().isHorizontal() && takesPower(level, pos, againstClicked)) {
            // With a consumer on the SOUTH side, this yields FACING NORTH.
            return defaultBlockState().setValue(FACING, againstClicked.getOpposite());
        }

        // Vertical neighbours are never checked here, and if several horizontal ones take power,
        // the first in the plane's iteration order wins.
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            if (takesPower(level, pos, dir)) {
                return defaultBlockState().setValue(FACING, dir.getOpposite());
            }
        }

        // getHorizontalDirection is the way the player looks, so its opposite makes the front face
        // the player.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    /**
     * Whether the neighbour in {@code dir} can receive energy; wiring blocks
     * ({@link PowerMeterBE#isWiring}) never count.
     */
    private static boolean takesPower(Level level, BlockPos pos, Direction dir) {
        BlockPos neighbour = pos.relative(dir);

        // Wiring is rejected before the capability lookup, so it never counts even if it exposes a
        // storage that can receive.
        if (PowerMeterBE.isWiring(level.getBlockEntity(neighbour))) return false;

        // The capability is asked for on the neighbour's side that touches this block, hence the
        // opposite direction; a null result means no storage there.
        IEnergyStorage storage = level.getCapability(Capabilities.EnergyStorage.BLOCK, neighbour, dir.getOpposite());

        return storage != null && storage.canReceive();
    }

    @Override
    public BlockState getRotatedBlockState(BlockState originalState, Direction targetedFace) {
        // The wrench always turns clockwise, whichever face was targeted.
        return originalState.setValue(FACING, originalState.getValue(FACING).getClockWise());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // PASS leaves the click to other handlers when the entity is missing or of another type.
        if (!(level.getBlockEntity(pos) instanceof PowerLimiterBE limiter)) {
            return InteractionResult.PASS;
        }

        if (player.isShiftKeyDown()) {
            // The client answers SUCCESS without resetting, so only the server clears the totals
            // and shows the yellow message on the action bar.
            if (level.isClientSide()) {
                return InteractionResult.SUCCESS;
            }

            limiter.resetTotals();

            player.displayClientMessage(Component.translatable("message.create_stats.power_limiter.reset").withStyle(ChatFormatting.YELLOW), true);

            return InteractionResult.CONSUME;
        }

        // The screen opens only on the client; sidedSuccess then gives SUCCESS on the client and
        // CONSUME on the server.
        if (level.isClientSide()) {
            ClientScreenAccess.openPowerLimiter(limiter);
        }

        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        // When no PowerLimiterBE is present, the comparator output falls back to 0.
        return level.getBlockEntity(pos) instanceof PowerLimiterBE limiter ? limiter.getAnalogOutputSignal() : 0;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring becomes the rotation that the mirror maps the current FACING to, which then
        // goes through rotate above.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult target, LevelReader level, BlockPos pos, Player player) {
        // Pick-block returns the registered limiter stack whatever the state.
        return ModBlocks.POWER_LIMITER.asStack();
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        CreateStatsTooltipHelper.addBlockTooltip(tooltip, "block.create_stats.power_limiter");
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        // The codec rebuilds the block from its Properties through this constructor.
        return simpleCodec(PowerLimiterBlock::new);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PowerLimiterBE(ModBlockEntities.POWER_LIMITER.get(), pos, state);
    }

    @Override
    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker is given on the client or for another entity type, so the cast below only ever
        // sees a PowerLimiterBE on the server.
        if (level.isClientSide() || type != ModBlockEntities.POWER_LIMITER.get()) {
            return null;
        }

        return (lvl, pos, blockState, be) -> ((PowerLimiterBE) be).tick();
    }
}
