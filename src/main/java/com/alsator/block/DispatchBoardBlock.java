/*
 * Wall-mounted board that hangs on the sturdy face of the block behind it and sends almost every
 * interaction to the controller block entity that its DispatchBoardBE reports. A right-click goes
 * in a fixed order: a wrench passes through, then the antenna helper gets first claim, then a
 * sneak-click with a freight manifest clipboard copies a station link between clipboard and board,
 * and otherwise the server sends the player an OpenDispatchBoardPacket built from the controller's
 * freshly refreshed data. Placement applies any link stored on the item, flood-searches
 * same-facing boards in the wall plane, may place extra boards along a single row or column from
 * the player's inventory, and then asks the block entity to form its multiblock. onPlace and
 * onRemove notify the block entity, and a server-only ticker drives its tick.
 */
package com.alsator.block;

import com.alsator.antenna.AntennaAttachmentHelper;
import com.alsator.blockentity.DispatchBoardBE;
import com.alsator.item.FreightManifestClipboardItem;
import com.alsator.network.OpenDispatchBoardPacket;
import com.alsator.train.manifest.FreightManifest;
import com.alsator.train.manifest.FreightManifestSavedData;
import com.alsator.train.manifest.FreightManifestStationResolver;
import com.alsator.train.manifest.FreightStationLink;
import com.alsator.util.CreateStatsTooltipHelper;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.AllItems;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.PacketDistributor;

public class DispatchBoardBlock extends HorizontalDirectionalBlock implements EntityBlock {
    /**
     * FACING points away from the supporting wall: canSurvive and the shapes treat the block at
     * pos.relative(FACING.getOpposite()) as the support.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    /**
     * Each shape is a 5-pixel slab flush with the supporting side; for NORTH the support is at +z,
     * so the box runs z 11 to 16.
     */
    private static final VoxelShape WALL_NORTH = Block.box(0, 0, 11, 16, 16, 16);
    private static final VoxelShape WALL_SOUTH = Block.box(0, 0, 0, 16, 16, 5);
    private static final VoxelShape WALL_EAST = Block.box(0, 0, 0, 5, 16, 16);
    private static final VoxelShape WALL_WEST = Block.box(11, 0, 0, 16, 16, 16);

    /**
     * Null when built through the one-argument constructor, which is the one the codec uses;
     * newBlockEntity then throws instead of creating a block entity.
     */
    private final Supplier<BlockEntityType<DispatchBoardBE>> blockEntityType;

    public DispatchBoardBlock(Properties properties) {
        this(properties, null);
    }

    public DispatchBoardBlock(Properties properties, @Nullable Supplier<BlockEntityType<DispatchBoardBE>> blockEntityType) {
        super(properties);
        this.blockEntityType = blockEntityType;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return simpleCodec(DispatchBoardBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Returning null from this method refuses the placement, which happens when neither
        // candidate orientation has a sturdy support.
        Direction face = context.getClickedFace();
        // Try the clicked face first when it is horizontal
        if (face.getAxis().isHorizontal()) {
            // Clicking the east face of a wall block gives FACING EAST, whose support is the
            // clicked block to the west.
            BlockState placed = defaultBlockState().setValue(FACING, face);
            if (placed.canSurvive(context.getLevel(), context.getClickedPos())) {
                return placed;
            }
        }
        // Otherwise face back towards the player along their horizontal look direction.
        Direction horizontalFacing = context.getHorizontalDirection().getOpposite();
        BlockState placed = defaultBlockState().setValue(FACING, horizontalFacing);
        return placed.canSurvive(context.getLevel(), context.getClickedPos()) ? placed : null;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        Direction facing = state.getValue(FACING);
        return switch (facing) {
            case NORTH -> WALL_NORTH;
            case SOUTH -> WALL_SOUTH;
            case EAST -> WALL_EAST;
            case WEST -> WALL_WEST;
            // FACING only holds horizontal values, but the switch is over all of Direction, so a
            // default arm is needed to make it exhaustive.
            default -> WALL_NORTH;
        };
    }

    @Override
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos attachedPos = pos.relative(state.getValue(FACING).getOpposite());
        // The support must be sturdy on the face that points toward the board, which is the face
        // in direction FACING.
        return level.getBlockState(attachedPos).isFaceSturdy(level, attachedPos, state.getValue(FACING));
    }

    @Override
    public BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                  LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only updates from the support's side are checked; when the support is gone the board
        // turns into air.
        if (direction == state.getValue(FACING).getOpposite()
                && !state.canSurvive(level, pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, direction, neighborState, level, pos, neighborPos);
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is expressed as the rotation it causes for the current facing, so it reuses
        // rotate.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected net.minecraft.world.ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                                                  Player player, net.minecraft.world.InteractionHand hand,
                                                                  net.minecraft.world.phys.BlockHitResult hitResult) {
        // If a Wrench is held, fall through to the default interaction
        if (AllItems.WRENCH.isIn(stack)) {
            return net.minecraft.world.ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }

        // Without a DispatchBoardBE there is no controller to work with, so the click falls
        // through.
        if (!(level.getBlockEntity(pos) instanceof DispatchBoardBE be)) {
            return net.minecraft.world.ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }

        // Everything below reads and writes the controller, not the clicked board, so clicking any
        // board of a multiblock has the same effect.
        DispatchBoardBE controller = be.getControllerBE();
        net.minecraft.world.ItemInteractionResult antennaResult = AntennaAttachmentHelper.handleUse(stack, level, player, hand, controller);
        // Any result other than PASS means the antenna helper consumed the click, so the clipboard
        // and UI paths are skipped.
        if (antennaResult != net.minecraft.world.ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) {
            return antennaResult;
        }

        ItemStack clipboard = player.getItemInHand(hand);

        // Clipboard operations (must sneak-right-click; non-sneak always opens UI)
        if (player.isShiftKeyDown() && clipboard.getItem() instanceof FreightManifestClipboardItem) {
            // The client only reports success; links are read and changed on the server alone.
            if (level.isClientSide()) {
                return net.minecraft.world.ItemInteractionResult.SUCCESS;
            }
            if (!(player instanceof ServerPlayer sp)) {
                return net.minecraft.world.ItemInteractionResult.CONSUME;
            }

            FreightStationLink clipLink = FreightManifestClipboardItem.getStationLink(clipboard);
            FreightStationLink boardLink = controller.getStationLink();

            // A linked clipboard wins: its link overwrites the board's, and permission is checked
            // against the clipboard's station rather than the board's current one. Only when the
            // clipboard is unlinked is the board's link copied onto it.
            if (clipLink.isLinked()) {
                if (!canEdit(sp, clipLink)) {
                    sp.displayClientMessage(
                        Component.translatable("message.create_stats.dispatch_board.no_relink_permission")
                            .withStyle(ChatFormatting.RED), false);
                    return net.minecraft.world.ItemInteractionResult.CONSUME;
                }
                controller.setStationLink(clipLink);
                sp.displayClientMessage(
                    Component.translatable("message.create_stats.dispatch_board.linked", clipLink.getStationName())
                        .withStyle(ChatFormatting.GOLD), false);
            } else if (boardLink.isLinked()) {
                FreightManifestClipboardItem.setStationLink(clipboard, boardLink);
                sp.displayClientMessage(
                    Component.translatable("message.create_stats.dispatch_board.link_copied")
                        .withStyle(ChatFormatting.GOLD), false);
            } else {
                sp.displayClientMessage(
                    Component.translatable("message.create_stats.dispatch_board.neither_linked")
                        .withStyle(ChatFormatting.RED), false);
            }
            return net.minecraft.world.ItemInteractionResult.CONSUME;
        }

        // Normal click -> open dispatch board UI
        if (level.isClientSide()) {
            return net.minecraft.world.ItemInteractionResult.SUCCESS;
        }
        if (!(player instanceof ServerPlayer sp)) {
            return net.minecraft.world.ItemInteractionResult.CONSUME;
        }

        FreightStationLink boardLink = controller.getStationLink();
        // The screen needs a station to show, so an unlinked board only tells the player to link
        // it first.
        if (!boardLink.isLinked()) {
            sp.displayClientMessage(
                Component.translatable("message.create_stats.dispatch_board.link_first")
                    .withStyle(ChatFormatting.RED), false);
            return net.minecraft.world.ItemInteractionResult.CONSUME;
        }

        // Both refreshes run before the getters so that the packet holds current summary and
        // roster data.
        controller.refreshSummary();
        controller.refreshRosterForScreenIfStale();
        // Edit rights are decided here on the server and sent to the client as a flag in the
        // packet.
        boolean editable = canEdit(sp, boardLink);
        PacketDistributor.sendToPlayer(sp, new OpenDispatchBoardPacket(
            controller.getBlockPos(), boardLink,
            controller.getManifest(), controller.getCargoView(), controller.getDeliveryBoard(),
            controller.getStationRoster(), editable));
        return net.minecraft.world.ItemInteractionResult.CONSUME;
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        // A pick-block copy carries the controller's link on the item, and setPlacedBy reads it
        // back when that item is placed.
        ItemStack stack = new ItemStack(this);
        if (level.getBlockEntity(pos) instanceof DispatchBoardBE be) {
            DispatchBoardBE controller = be.getControllerBE();
            FreightStationLink link = controller.getStationLink();
            if (link.isLinked()) {
                FreightManifestClipboardItem.setStationLink(stack, link);
            }
        }
        return stack;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (level.isClientSide()) return;

        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof DispatchBoardBE board) {
            // The stored link goes to the newly placed board itself, before any multiblock is
            // formed.
            FreightStationLink link = FreightManifestClipboardItem.getStationLink(stack);
            if (link.isLinked()) {
                board.setStationLink(link);
            }
        }

        // Player auto-fills gaps in a single row or column of boards unless sneaking
        if (placer instanceof Player player) {
            // Sneaking skips the search and auto-placement and also this method's own multiblock
            // call; onPlace still triggers one.
            if (player.isShiftKeyDown()) return;

            Direction facing = state.getValue(FACING);
            // The clockwise direction from the facing runs sideways along the wall plane, so
            // sideways plus up and down span the face of the wall.
            Direction sideways = facing.getClockWise();

            // Breadth-first search from the new board across boards with the same facing, stepping
            // over replaceable, supported gaps that still fit one wall of MAX_WALL_SIZE; grid doubles
            // as the visited set, so no position is queued twice.
            Set<BlockPos> grid = new HashSet<>();
            Queue<BlockPos> queue = new LinkedList<>();
            queue.add(pos);
            grid.add(pos);

            while (!queue.isEmpty()) {
                BlockPos current = queue.poll();
                for (Direction d : new Direction[] { sideways, sideways.getOpposite(), Direction.UP, Direction.DOWN }) {
                    BlockPos neighbor = current.relative(d);
                    while (!grid.contains(neighbor) && level.isLoaded(neighbor)
                            && current.distManhattan(neighbor) < DispatchBoardBE.MAX_WALL_SIZE - 1
                            && !(level.getBlockEntity(neighbor) instanceof DispatchBoardBE)
                            && level.getBlockState(neighbor).canBeReplaced()
                            && defaultBlockState().setValue(FACING, facing).canSurvive(level, neighbor)) {
                        neighbor = neighbor.relative(d);
                    }
                    if (!grid.contains(neighbor) && level.isLoaded(neighbor)) {
                        BlockEntity nBe = level.getBlockEntity(neighbor);
                        if (nBe instanceof DispatchBoardBE) {
                            BlockState nState = nBe.getBlockState();
                            if (nState.hasProperty(FACING) && nState.getValue(FACING) == facing) {
                                grid.add(neighbor);
                                queue.add(neighbor);
                            }
                        }
                    }
                }
            }

            // A lone board has nothing to line up with, so it only forms its multiblock.
            if (grid.size() < 2) {
                DispatchBoardBE controller = (be instanceof DispatchBoardBE b) ? b : null;
                if (controller != null) {
                    controller.detectAndFormMultiblock();
                }
                return;
            }

            // The anchor is any member of the set; every offset is taken relative to it, so only
            // the differences between positions matter.
            BlockPos anchor = grid.iterator().next();
            int anchorSide = dotAlongAxis(anchor, sideways);
            int anchorY = anchor.getY();

            int minSide = Integer.MAX_VALUE;
            int maxSide = Integer.MIN_VALUE;
            int minY = Integer.MAX_VALUE;
            int maxY = Integer.MIN_VALUE;

            for (BlockPos p : grid) {
                // With the anchor at side 0 and another board at side 3 in the same row, minSide
                // is 0, maxSide is 3 and minY equals maxY, so side offsets 0 to 3 are scanned.
                int s = dotAlongAxis(p, sideways) - anchorSide;
                int y = p.getY() - anchorY;
                minSide = Math.min(minSide, s);
                maxSide = Math.max(maxSide, s);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
            }

            // Boards that span both sideways and vertically do not form a single line, so nothing
            // is placed.
            if (minSide != maxSide && minY != maxY) {
                // Not a single row or column - just form the multiblock
                DispatchBoardBE controller = (be instanceof DispatchBoardBE b) ? b : null;
                if (controller != null) {
                    controller.detectAndFormMultiblock();
                }
                return;
            }

            List<BlockPos> targets = new ArrayList<>();
            if (minY == maxY) {
                // Horizontal expansion
                for (int s = minSide; s <= maxSide; s++) {
                    // relative(sideways, s) steps the same signed distance that dotAlongAxis
                    // measured, so the target lands back on the scanned line.
                    BlockPos target = anchor.relative(sideways, s).above(minY);
                    if (!grid.contains(target)) {
                        if (level.getBlockState(target).canBeReplaced()) {
                            targets.add(target);
                        }
                    }
                }
            } else {
                // Vertical expansion (column)
                for (int y = minY; y <= maxY; y++) {
                    // A column keeps the single side offset and walks every height between the
                    // extremes.
                    BlockPos target = anchor.relative(sideways, minSide).above(y);
                    if (!grid.contains(target)) {
                        if (level.getBlockState(target).canBeReplaced()) {
                            targets.add(target);
                        }
                    }
                }
            }

            if (!targets.isEmpty()) {
                ItemStack requiredStack = new ItemStack(this);
                boolean isCreative = player.getAbilities().instabuild;

                // Creative players may fill every target; survival players are limited by the
                // total count of this block's item across all inventory slots.
                int availableCount = isCreative ? targets.size() : 0;
                if (!isCreative) {
                    for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                        ItemStack invStack = player.getInventory().getItem(i);
                        if (invStack.getItem() == requiredStack.getItem()) {
                            availableCount += invStack.getCount();
                        }
                    }
                }

                int placedCount = 0;
                for (BlockPos target : targets) {
                    if (placedCount >= availableCount) break;
                    // Replaceability and support are checked again because boards placed earlier
                    // in this loop update their neighbors.
                    if (!level.getBlockState(target).canBeReplaced()) continue;

                    BlockState newState = defaultBlockState().setValue(FACING, facing);
                    if (!newState.canSurvive(level, target)) continue;

                    level.setBlock(target, newState, Block.UPDATE_ALL);

                    if (!isCreative) {
                        // Each placement takes one item from the first matching slot, and an
                        // emptied slot is cleared.
                        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                            ItemStack invStack = player.getInventory().getItem(i);
                            if (invStack.getItem() == requiredStack.getItem()) {
                                invStack.shrink(1);
                                if (invStack.isEmpty()) {
                                    player.getInventory().setItem(i, ItemStack.EMPTY);
                                }
                                break;
                            }
                        }
                    }
                    placedCount++;
                }

                if (placedCount > 0) {
                    // The count goes to the action bar because the second argument is true.
                    player.displayClientMessage(
                            Component.translatable("message.create_stats.dispatch_board.auto_placed", placedCount),
                            true);
                }
            }

            // Multiblock detection runs after the extra boards exist, so they can join the same
            // structure.
            if (be instanceof DispatchBoardBE b) {
                b.detectAndFormMultiblock();
            }
        }
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        if (level.isClientSide()) return;
        // Only a real block change counts, not a state change of the same block, and only on the
        // server.
        if (!state.is(oldState.getBlock()) && level.getBlockEntity(pos) instanceof DispatchBoardBE be) {
            be.detectAndFormMultiblock();
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The block entity is told before super.onRemove, while it can still be looked up at this
        // position.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof DispatchBoardBE be) {
            be.onRemoved();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        if (blockEntityType == null) {
            // Reached only for instances made without a block entity type, such as those from the
            // codec.
            throw new IllegalStateException("Dispatch board block entity type has not been wired yet.");
        }
        return new DispatchBoardBE(blockEntityType.get(), pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        if (level.isClientSide()) {
            return null;
        }
        // The ticker exists only on the server, so the block entity's tick never runs on the
        // client.
        return (lvl, pos, st, blockEntity) -> ((DispatchBoardBE) blockEntity).tick();
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        CreateStatsTooltipHelper.addBlockTooltip(tooltip, "block.create_stats.dispatch_board");
    }

    private static boolean canEdit(ServerPlayer player, FreightStationLink link) {
        // With no station to look up, editing needs permission level 2.
        if (!link.isLinked() || link.getStationId() == null) {
            return player.hasPermissions(2);
        }
        ServerLevel stationLevel = FreightManifestStationResolver.resolveStationLevel(player.server, link);
        if (stationLevel == null) {
            return player.hasPermissions(2);
        }
        FreightManifestSavedData data = FreightManifestSavedData.get(stationLevel);
        FreightManifest manifest = data.getManifest(link.getStationId());
        // A missing manifest or a manifest without an owner lets anyone edit; otherwise only the
        // owner or a player with permission level 2 may.
        if (manifest == null) {
            return true; // no manifest -> anyone can edit
        }
        java.util.UUID ownerId = manifest.getOwnerId();
        if (ownerId == null) {
            return true; // unowned manifest
        }
        return ownerId.equals(player.getUUID()) || player.hasPermissions(2);
    }

    private static int dotAlongAxis(BlockPos pos, Direction direction) {
        // For a horizontal direction exactly one of stepX and stepZ is non-zero, so this gives the
        // signed coordinate along that axis; x 10 with WEST (stepX -1) gives -10.
        return pos.getX() * direction.getStepX() + pos.getZ() * direction.getStepZ();
    }
}
