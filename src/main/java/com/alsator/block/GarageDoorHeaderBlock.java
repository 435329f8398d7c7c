/*
 * Runs the hood block of a garage door, which forms, dissolves and routes interaction for a row of
 * hoods with the body blocks below them. Placing a hood asks GarageDoorSite.form to build the
 * door. Removing one clears the curtain and re-forms the hoods on either side. Only a hood whose
 * CONTROLLER flag is set gets a GarageDoorBE and a real ticker. Hand clicks, wrenching, neighbour
 * updates and goggle hovering all resolve that controller through controllerAt, which hoods use
 * directly and body blocks reach by climbing their column in controllerFrom. Holding a hood
 * against a hood extends the run through the placement helper registered when the class loads.
 */
package com.alsator.block;

import com.alsator.blockentity.GarageDoorBE;
import com.alsator.item.ApplianceCordItem;
import com.alsator.item.CableBoreItem;
import com.alsator.registry.ModBlockEntities;
import com.alsator.security.SecurityImmobility;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.AllItems;
import com.simibubi.create.api.equipment.goggles.IProxyHoveringInformation;
import com.simibubi.create.content.equipment.wrench.IWrenchable;

import java.util.EnumMap;
import java.util.Map;

import net.createmod.catnip.placement.IPlacementHelper;
import net.createmod.catnip.placement.PlacementHelpers;
import net.createmod.catnip.placement.PlacementOffset;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The header (hood) of a garage door. Hoods placed in a row along the door's width
 * form one door; the hood flagged as {@link #CONTROLLER} hosts the door's block
 * entity, and every other hood or body block resolves that controller.
 */
public class GarageDoorHeaderBlock extends HorizontalDirectionalBlock implements EntityBlock, IWrenchable, IProxyHoveringInformation {

    public static final MapCodec<GarageDoorHeaderBlock> CODEC = simpleCodec(GarageDoorHeaderBlock::new);
    /** Marks the hood that hosts the door's block entity. */
    public static final BooleanProperty CONTROLLER = BooleanProperty.create("controller");

    /**
     * These match the half extents of the hood boxes below, measured from the block centre at 8:
     * the long boxes span 0.5 to 15.5 (half 7.5), the thin side spans 5 to 11 (half 3), and the
     * square box spans 2.75 to 13.25 (half 5.25).
     */
    public static final float DRUM_LONG = 7.5f;
    public static final float DRUM_SHORT = 3.0f;
    public static final float DRUM_DIAG = 5.25f;

    /** Hood shape by drum axis: three overlapping boxes approximating a round drum. */
    private static final Map<Direction.Axis, VoxelShape> SHAPES = new EnumMap<>(Direction.Axis.class);

    static {
        // Every box spans the full 0 to 16 along the drum axis. The cross-section is a wide flat
        // box, a tall thin box and a square box, all centred on 8,8.
        SHAPES.put(Direction.Axis.X, Shapes.or(
                Block.box(0.0, 5.0, 0.5, 16.0, 11.0, 15.5),
                Block.box(0.0, 0.5, 5.0, 16.0, 15.5, 11.0),
                Block.box(0.0, 2.75, 2.75, 16.0, 13.25, 13.25)));
        SHAPES.put(Direction.Axis.Z, Shapes.or(
                Block.box(0.5, 5.0, 0.0, 15.5, 11.0, 16.0),
                Block.box(5.0, 0.5, 0.0, 11.0, 15.5, 16.0),
                Block.box(2.75, 2.75, 0.0, 13.25, 13.25, 16.0)));
    }

    public GarageDoorHeaderBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // CONTROLLER is false both here and in getStateForPlacement, so a hood only becomes the
        // controller when its state is changed after placement.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(CONTROLLER, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, CONTROLLER);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The shape depends only on the drum axis, so opposite facings share one shape.
        return SHAPES.get(drumAxis(state));
    }

    /** The drum axis is the door's width axis, perpendicular to its facing. */
    private static Direction.Axis drumAxis(BlockState state) {
        // A state without FACING falls back to NORTH, so the lookup in SHAPES always finds an
        // entry.
        return GarageDoorSite.widthAxis(state.hasProperty(FACING) ? state.getValue(FACING) : Direction.NORTH).getAxis();
    }

    @Override
    protected int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) {
        // The hood stops all light even though its shape is not a full cube. The skylight override
        // below keeps sky light from passing down through it as well.
        return 15; // fully blocks light
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return false;
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Non-controller hoods get no block entity, so door state lives in exactly one hood of the
        // run.
        return state.getValue(CONTROLLER) ? ModBlockEntities.GARAGE_DOOR.create(pos, state) : null;
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // This ticker only runs when a block entity exists, so it removes a block entity that was
        // left behind on a hood that is no longer the controller.
        if (!state.getValue(CONTROLLER)) {
            // a hood that is not the controller drops any block entity left at its position
            return (tickLevel, pos, tickState, self) -> tickLevel.removeBlockEntity(pos);
        }
        return (tickLevel, pos, tickState, self) -> {
            if (self instanceof GarageDoorBE be) {
                // The client and the server run separate tick paths on the same block entity.
                if (tickLevel.isClientSide()) be.clientTick(); else be.tick();
            }
        };
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The hood faces back toward the player who places it.
        return defaultBlockState()
                .setValue(FACING, context.getHorizontalDirection().getOpposite())
                .setValue(CONTROLLER, false);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // Forming runs only on the server. The client sees the result through the synced states.
        if (level.isClientSide()) return;
        // Try to form the door; tell the placing player why it could not be formed.
        GarageDoorSite.Detected found = GarageDoorSite.form(level, pos);
        // tell also ignores faults that report ok, but this check skips the lookup altogether when
        // the door formed.
        if (!found.ok() && placer instanceof Player player) {
            tell(player, found.frame().fault());
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The block entity goes when a controller hood is replaced by another block or demoted to
        // non-controller. A state change that keeps CONTROLLER keeps the block entity.
        if (!level.isClientSide() && state.getValue(CONTROLLER)
                && (!newState.is(this) || !newState.getValue(CONTROLLER))) {
            level.removeBlockEntity(pos);
        }
        // Removing a hood clears the curtain of the door it belonged to.
        if (!level.isClientSide() && !newState.is(this) && state.hasProperty(FACING)) {
            Direction facing = state.getValue(FACING);
            GarageDoorSite.Detected gone = GarageDoorSite.detect(level, pos, facing, pos);
            if (gone.ok()) {
                GarageDoorSite.clearCurtain(level, gone.body());
            }
            // Neighbouring hoods on either side re-form the shortened run.
            Direction widthAxis = GarageDoorSite.widthAxis(facing);
            // Side -1 and +1 visit both neighbours along the width axis, so a split run gets two
            // forming attempts. For example, removing the middle hood of five re-forms from the
            // second hood and again from the fourth.
            for (int side = -1; side <= 1; side += 2) {
                BlockPos neighbour = pos.relative(widthAxis, side);
                // Any neighbouring hood counts here, whatever its facing.
                if (level.getBlockState(neighbour).getBlock() instanceof GarageDoorHeaderBlock) {
                    GarageDoorSite.form(level, neighbour);
                }
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        super.neighborChanged(state, level, pos, neighborBlock, neighborPos, movedByPiston);
        // Updates caused by hoods or body blocks are ignored. Any other neighbour change passes
        // the frame's current signal to the controller.
        if (level.isClientSide() || isOwnDoor(neighborBlock)) return; // changes of the door's own pieces are not a signal
        GarageDoorBE be = controllerAt(level, pos, state);
        if (be != null) be.onRedstone(be.frameHasSignal());
    }

    /** Whether {@code block} is a piece of a garage door (a hood or a body block). */
    public static boolean isOwnDoor(Block block) {
        return block instanceof GarageDoorHeaderBlock || block instanceof GarageDoorBodyBlock;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return use(level, pos, state, player);
    }

    /** Shared by header and body: a hand click toggles the door through its controller. */
    public static InteractionResult use(Level level, BlockPos pos, BlockState state, Player player) {
        // The client always reports SUCCESS. The server decides what actually happens.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        GarageDoorBE be = controllerFrom(level, pos, state);
        if (be == null) {
            // No formed door: tell the player what is wrong with the frame.
            tell(player, GarageDoorSite.detect(level, pos).frame().fault());
            return InteractionResult.CONSUME;
        }
        // FAIL is returned when toggleByHand refuses the toggle.
        return be.toggleByHand(player) ? InteractionResult.CONSUME : InteractionResult.FAIL;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Skipping the default block interaction lets the wrench or wiring tool use the block
        // itself, which for the wrench ends in onWrenched.
        if (AllItems.WRENCH.isIn(stack) || isWiringTool(stack)) {
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        // Holding another hood extends the run through the placement helper.
        IPlacementHelper helpers = PlacementHelpers.get(PLACEMENT_HELPER_ID);
        // Any other item that is not a hood falls through to useWithoutItem, so the door still
        // toggles by hand.
        if (!helpers.matchesItem(stack)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        return placeNext(helpers, stack, state, level, pos, player, hand, hit);
    }

    private static boolean isWiringTool(ItemStack stack) {
        return stack.getItem() instanceof ApplianceCordItem || stack.getItem() instanceof CableBoreItem;
    }

    /** Places the next hood of the run; sneaking players skip it. */
    private ItemInteractionResult placeNext(IPlacementHelper helpers, ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // A sneaking player gets the ordinary use of the held hood instead of run extension.
        if (player == null || player.isShiftKeyDown()) return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        PlacementOffset offset = helpers.getOffset(player, level, state, pos, hit);
        if (!offset.isSuccessful()) return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        // The cast holds because matchesItem only accepts BlockItems whose block is a hood.
        return offset.placeInWorld(level, (BlockItem) stack.getItem(), player, hand, hit);
    }

    /** The wrench toggles unmanned mode, for players allowed to operate the door. */
    @Override
    public InteractionResult onWrenched(BlockState state, UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        GarageDoorBE be = controllerFrom(level, pos, state);
        if (be == null) return InteractionResult.PASS;
        Player player = context.getPlayer();
        // A refused attempt is recorded and reported to the player.
        if (!be.mayOperate(player)) {
            if (player != null) {
                be.noteAccess(player, false);
                player.displayClientMessage(Component.translatable("message.create_stats.garage_door.no_clearance"), true);
            }
            return InteractionResult.SUCCESS;
        }
        // toggleUnmanned returns the new mode, and that value chooses the message and the sound
        // pitch: 1.2 when the mode turns on, 0.9 when it turns off.
        boolean unmanned = be.toggleUnmanned();
        if (player != null) {
            player.displayClientMessage(Component.translatable(unmanned
                    ? "message.create_stats.garage_door.unmanned_on"
                    : "message.create_stats.garage_door.unmanned_off"), true);
        }
        // A null player makes the click audible to every nearby player.
        level.playSound(null, pos, SoundEvents.COMPARATOR_CLICK,
                SoundSource.BLOCKS, 0.6f, unmanned ? 1.2f : 0.9f);
        return InteractionResult.SUCCESS;
    }

    @Override
    public BlockPos getInformationSource(Level level, BlockPos pos, BlockState state) {
        GarageDoorBE be = controllerAt(level, pos, state);
        // Goggle information comes from the controller's position. Without a controller the hood
        // shows its own.
        return be == null ? pos : be.getBlockPos();
    }

    /**
     * The controller for a hood: its own block entity if it is the controller,
     * otherwise the controller found near it along the run.
     */
    @Nullable
    public static GarageDoorBE controllerAt(BlockGetter level, BlockPos pos, BlockState state) {
        // States without FACING, such as those of unrelated blocks, have no controller.
        if (!state.hasProperty(FACING)) return null;
        // A non-controller asks GarageDoorSite.controllerNear, using its own facing.
        BlockPos controller = state.getValue(CONTROLLER) ? pos
                : GarageDoorSite.controllerNear(level, pos, state.getValue(FACING));
        if (controller == null) return null;
        return level.getBlockEntity(controller) instanceof GarageDoorBE be ? be : null;
    }

    /** {@link #controllerAt}, only for hood states. */
    @Nullable
    public static GarageDoorBE frameHostAt(BlockGetter level, BlockPos pos, BlockState state) {
        // Body blocks return null here, unlike in controllerFrom.
        if (!(state.getBlock() instanceof GarageDoorHeaderBlock)) return null;
        return controllerAt(level, pos, state);
    }

    /**
     * Like {@link #controllerAt}, but also accepts body blocks, which climb their
     * column up to the hood above.
     */
    @Nullable
    public static GarageDoorBE controllerFrom(BlockGetter level, BlockPos pos, BlockState state) {
        if (state.getBlock() instanceof GarageDoorHeaderBlock) return controllerAt(level, pos, state);
        if (!(state.getBlock() instanceof GarageDoorBodyBlock) || !state.hasProperty(FACING)) return null;
        BlockPos climb = pos;
        // The loop checks from 1 to 13 blocks up, so a hood is found above a column of at most 13
        // body blocks, counting the clicked one. Any other block ends the climb with null.
        for (int i = 0; i <= 12; i++) { // bounded climb
            climb = climb.above();
            BlockState above = level.getBlockState(climb);
            if (above.getBlock() instanceof GarageDoorHeaderBlock) return controllerAt(level, climb, above);
            if (!(above.getBlock() instanceof GarageDoorBodyBlock)) return null;
        }
        return null;
    }

    /** Shows a frame fault on the player's action bar; does nothing if there is none. */
    public static void tell(Player player, GarageDoorFrame.Fault fault) {
        if (fault.ok()) return;
        // The fault key is appended to a fixed translation prefix.
        player.displayClientMessage(Component.translatable("message.create_stats.garage_door." + fault.key()), true);
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        return SecurityImmobility.REACTION;
    }

    /**
     * The helper is registered once, when the class initialises. The id is read only by instance
     * methods, so it is set before any use.
     */
    private static final int PLACEMENT_HELPER_ID = PlacementHelpers.register(new GarageDoorPlacementHelper());
}
