/*
 * Wall panel block that faces horizontally, carries a SCREEN display property and pairs with
 * SmartHomePanelBE. Placement succeeds only on a horizontal clicked face whose backing block is
 * sturdy, and the panel turns to air once that support stops being sturdy. Right-clicking opens
 * the panel screen on the client, while the server assigns an owner if none is set. Placement by a
 * player sets the owner right away. The block entity ticks only on the server, and the tooltip
 * lists its FE draw per tick.
 */
package com.alsator.block;

import com.alsator.blockentity.SmartHomePanelBE;
import com.alsator.power.FeRates;
import com.alsator.registry.ModBlockEntities;
import com.alsator.util.ClientScreenAccess;
import com.alsator.util.CreateStatsTooltipHelper;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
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
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Smart Home Panel. A small wall-mounted panel that needs a sturdy face
 * behind it. The placing player, or else the first player to use it,
 * becomes its owner.
 */
public class SmartHomePanelBlock extends Block implements EntityBlock {

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * Display mode of the screen; every placement starts at DARK.
     */
    public static final EnumProperty<Screen> SCREEN = EnumProperty.create("screen", Screen.class);
 
    public enum Screen implements StringRepresentable {
        DARK("dark"), LIVE("live"), ALERT("alert");
 
        private final String name;
 
        Screen(String name) {
            this.name = name;
        }
 
        @Override
        public String getSerializedName() {
            return name;
        }
    }
 
    /**
     * Each shape is a 10 by 12 pixel plate, 1.7 pixels thick, pressed against the cell face that
     * touches the support; a NORTH-facing panel sits at z 0 to 1.7 because its support lies to the
     * north.
     */
    private static final VoxelShape SHAPE_NORTH = Block.box(3, 2, 0.0, 13, 14, 1.7);
    private static final VoxelShape SHAPE_SOUTH = Block.box(3, 2, 14.3, 13, 14, 16);
    private static final VoxelShape SHAPE_EAST  = Block.box(14.3, 2, 3, 16, 14, 13);
    private static final VoxelShape SHAPE_WEST  = Block.box(0.0, 2, 3, 1.7, 14, 13);

    public SmartHomePanelBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Both properties need defaults because getShape and canSurvive read FACING from every
        // state.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(SCREEN, Screen.DARK));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, SCREEN);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        Direction clickedFace = ctx.getClickedFace();
        // Returning null cancels placement, so clicks on floors or ceilings place nothing.
        if (!clickedFace.getAxis()
            .isHorizontal())
            return null;
        // FACING points toward the support: clicking the south face of a wall block gives
        // clickedFace SOUTH, hence FACING NORTH, and the wall block sits north of the new panel.
        BlockState state = defaultBlockState().setValue(FACING, clickedFace.getOpposite())
            .setValue(SCREEN, Screen.DARK);
        // Checking support here refuses an unsupported placement outright instead of placing the
        // panel and then removing it.
        return state.canSurvive(ctx.getLevel(), ctx.getClickedPos()) ? state : null;
    }

    @Override
    public boolean canSurvive(BlockState pState, LevelReader pLevel, BlockPos pPos) {
        Direction supportDir = pState.getValue(FACING);
        BlockPos supportPos = pPos.relative(supportDir);
        // The support block's face turned toward the panel, opposite to FACING, must be sturdy.
        return pLevel.getBlockState(supportPos).isFaceSturdy(pLevel, supportPos, supportDir.getOpposite());
    }

    @Override
    protected BlockState updateShape(BlockState pState, Direction pDirection, BlockState pNeighborState,
                                     LevelAccessor pLevel, BlockPos pPos, BlockPos pNeighborPos) {
        // Only changes on the support side are rechecked; replacing the state with air removes the
        // panel, and other neighbours fall through to the default handling.
        if (pDirection == pState.getValue(FACING) && !pState.canSurvive(pLevel, pPos))
            return Blocks.AIR.defaultBlockState();
        return super.updateShape(pState, pDirection, pNeighborState, pLevel, pPos, pNeighborPos);
    }

    @Override
    public VoxelShape getShape(BlockState pState, BlockGetter pLevel, BlockPos pPos, CollisionContext pContext) {
        return switch (pState.getValue(FACING)) {
            case SOUTH -> SHAPE_SOUTH;
            case EAST  -> SHAPE_EAST;
            case WEST  -> SHAPE_WEST;
            // The default branch covers NORTH, which keeps the switch total even though FACING
            // only holds horizontal values.
            default    -> SHAPE_NORTH;
        };
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState pState, Level pLevel, BlockPos pPos,
                                               Player pPlayer, BlockHitResult pHit) {
        // If no SmartHomePanelBE is present, PASS lets the interaction continue elsewhere.
        if (pLevel.getBlockEntity(pPos) instanceof SmartHomePanelBE panel) {
            if (pLevel.isClientSide()) {
                ClientScreenAccess.openSmartHomePanel(panel);
            } else if (!panel.hasOwner()) {
                // first interaction claims it if not yet owned
                panel.setOwner(pPlayer.getGameProfile()
                    .getName());
            }
            // Success on the client plays the arm swing, while the server consumes the
            // interaction, whether or not an owner was set.
            return InteractionResult.sidedSuccess(pLevel.isClientSide());
        }
        return InteractionResult.PASS;
    }

    @Override
    public void setPlacedBy(Level pLevel, BlockPos pPos, BlockState pState, @Nullable LivingEntity pPlacer,
                            ItemStack pStack) {
        super.setPlacedBy(pLevel, pPos, pState, pPlacer, pStack);
        // Owner assignment runs only on the server; a placer that is not a player leaves the panel
        // unowned until the first use claims it. A player placement overwrites without checking
        // hasOwner.
        if (!pLevel.isClientSide() && pPlacer instanceof Player player
            && pLevel.getBlockEntity(pPos) instanceof SmartHomePanelBE panel) {
            panel.setOwner(player.getGameProfile()
                .getName());
        }
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pPos, BlockState pState) {
        return new SmartHomePanelBE(ModBlockEntities.SMART_HOME_PANEL.get(), pPos, pState);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level pLevel, BlockState pState,
                                                                  BlockEntityType<T> pType) {
        // The ticker exists only on the server, and the type check makes the cast to
        // SmartHomePanelBE hold.
        if (!pLevel.isClientSide() && pType == ModBlockEntities.SMART_HOME_PANEL.get())
            return (lvl, p, st, be) -> ((SmartHomePanelBE) be).tick();
        return null;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx,
                                List<Component> tooltip, TooltipFlag flag) {
        // The draw line shows SmartHomePanelBE's per-tick draw formatted through FeRates.perTick.
        CreateStatsTooltipHelper.addBlockTooltip(tooltip, "block.create_stats.smart_home_panel", List.of(
            CreateStatsTooltipHelper.spec("tooltip.create_stats.smart_home_panel_draw",
                FeRates.perTick(SmartHomePanelBE.drawPerTick()))));
    }
}
