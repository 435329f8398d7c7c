/*
 * A horizontally facing block that either stands on the block below or hangs on the block behind
 * it, with a block entity that stores a link to a freight station. Placement tries the wall mount
 * first, then falls back to standing, and `canSurvive` and `updateShape` remove the block once its
 * support stops being sturdy. A sneaking use with a clipboard item in hand swaps station links
 * between item and block. A plain use, on the server only, resolves the linked station's
 * dimension, captures its manifest, cargo and delivery-board views, and sends them to the player
 * in a packet. The link follows the block into its item on pick-block and back into the block
 * entity on placement, and server ticks go to the block entity.
 */
package com.alsator.block;

import com.alsator.antenna.AntennaAttachmentHelper;
import com.alsator.blockentity.FreightManifestClipboardBE;
import com.alsator.item.FreightManifestClipboardItem;
import com.alsator.network.OpenFreightManifestClipboardPacket;
import com.alsator.registry.ModBlockEntities;
import com.alsator.train.manifest.DeliveryOrderBoardView;
import com.alsator.train.manifest.FreightManifest;
import com.alsator.train.manifest.FreightManifestStationResolver;
import com.alsator.train.manifest.FreightStationCargoView;
import com.alsator.train.manifest.FreightStationLink;
import com.alsator.util.CreateStatsTooltipHelper;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.AllItems;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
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
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.PacketDistributor;

public class FreightManifestClipboardBlock extends HorizontalDirectionalBlock implements EntityBlock {

    /**
     * Reuses the parent's property, so the inherited placement and rotation handling and this
     * class's shape tables all read the same value.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    /**
     * Chooses both the shape table in `getShape` and which neighbour `canSurvive` treats as the
     * support.
     */
    public static final EnumProperty<MountType> MOUNT = EnumProperty.create("mount", MountType.class);

    /**
     * Each row is one box in pixels for a NORTH-facing block, ordered minX, minY, minZ, maxX,
     * maxY, maxZ as `Block.box` takes them; `rotateBox` turns it to the other facings.
     */
    private static final double[][] STANDING_BOXES = {
            { 3, 0.0, 3, 13, 2.0, 13 },
            { 6, 2.0, 8, 10, 4.0, 11 },
            { 2, 4.0, 6, 14, 5.0, 11 },
            { 3, 4.6, 5.7, 13, 8.0, 9.8 },
            { 3, 8.0, 8, 13, 11.6, 11.4 },
            { 3, 11.6, 9.4, 13, 15.3, 12.8 }
    };

    /**
     * For NORTH these boxes hug z 12.5 to 16, the south edge, which is the side of the supporting
     * block at `pos.relative(FACING.getOpposite())`.
     */
    private static final double[][] WALL_BOXES = {
            { 3, 3, 13.5, 13, 13, 16 },
            { 6, 13, 14, 10, 14, 16 },
            { 3, 3, 12.5, 13, 4, 14.5 },
            { 4, 11, 12.5, 12, 13, 14.5 }
    };

    /**
     * Both tables are built once at class load, which works because the box arrays are declared
     * above these fields.
     */
    private static final Map<Direction, VoxelShape> STANDING_SHAPES = buildShapes(STANDING_BOXES);
    private static final Map<Direction, VoxelShape> WALL_SHAPES = buildShapes(WALL_BOXES);

    public FreightManifestClipboardBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // FACING and MOUNT must both be in `createBlockStateDefinition`, or these `setValue` calls
        // fail.
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(MOUNT, MountType.STANDING));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        // Rebuilds the block from its properties alone; no other fields take part in the codec.
        return simpleCodec(FreightManifestClipboardBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, MOUNT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Clicking the side of a block means the player wants the clipboard on that wall, so the
        // wall mount is tried first.
        Direction face = context.getClickedFace();

        BlockState wallState = this.defaultBlockState().setValue(MOUNT, MountType.WALL);
        if (face.getAxis().isHorizontal()) {
            // The clipboard faces away from the clicked block. For example, clicking the east face
            // gives FACING EAST, and `canSurvive` then checks the block to the west, which is the
            // one that was clicked.
            wallState = wallState.setValue(FACING, face);
            if (wallState.canSurvive(context.getLevel(), context.getClickedPos())) {
                return wallState;
            }
        }

        // The standing fallback faces the placing player; a null result tells the game not to
        // place anything.
        BlockState standingState = this.defaultBlockState()
                .setValue(MOUNT, MountType.STANDING)
                .setValue(FACING, context.getHorizontalDirection().getOpposite());
        return standingState.canSurvive(context.getLevel(), context.getClickedPos()) ? standingState : null;
    }

    /**
     * Unions all boxes for each of the four horizontal facings; the map has no vertical keys, so
     * `getShape` depends on FACING only ever holding horizontal values.
     */
    private static Map<Direction, VoxelShape> buildShapes(double[][] boxes) {
        Map<Direction, VoxelShape> map = new EnumMap<>(Direction.class);
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            VoxelShape shape = Shapes.empty();
            for (double[] box : boxes) {
                shape = Shapes.or(shape, rotateBox(box, facing));
            }
            map.put(facing, shape);
        }
        return map;
    }

    /**
     * Rotates a box about the block's vertical centre line and swaps the mins and maxes so min
     * stays below max. For example, wall box {3,3,13.5,13,13,16} becomes x 3..13, z 0..2.5 for
     * SOUTH, and x 0..2.5, z 3..13 for EAST, which in each case lies against that facing's
     * support.
     */
    private static VoxelShape rotateBox(double[] box, Direction facing) {
        return switch (facing) {
            case SOUTH -> Block.box(16 - box[3], box[1], 16 - box[5], 16 - box[0], box[4], 16 - box[2]);
            case WEST -> Block.box(box[2], box[1], 16 - box[3], box[5], box[4], 16 - box[0]);
            case EAST -> Block.box(16 - box[5], box[1], box[0], 16 - box[2], box[4], box[3]);
            default -> Block.box(box[0], box[1], box[2], box[3], box[4], box[5]);
        };
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        Map<Direction, VoxelShape> shapes = state.getValue(MOUNT) == MountType.WALL ? WALL_SHAPES : STANDING_SHAPES;
        return shapes.get(state.getValue(FACING));
    }

    @Override
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // A wall mount needs the supporting block's face that points toward the clipboard (FACING)
        // to be sturdy; a standing mount needs the top face of the block below.
        Direction supportFace = state.getValue(MOUNT) == MountType.WALL ? state.getValue(FACING) : Direction.UP;
        BlockPos supportPos = state.getValue(MOUNT) == MountType.WALL
                ? pos.relative(state.getValue(FACING).getOpposite())
                : pos.below();
        return level.getBlockState(supportPos).isFaceSturdy(level, supportPos, supportFace);
    }

    @Override
    public BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                  LevelAccessor level, BlockPos currentPos, BlockPos neighborPos) {
        // Support is rechecked only when the neighbour on the support side changes; turning into
        // air removes the clipboard when that support no longer holds it.
        Direction supportDirection = state.getValue(MOUNT) == MountType.WALL
                ? state.getValue(FACING).getOpposite()
                : Direction.DOWN;
        if (direction == supportDirection && !state.canSurvive(level, currentPos)) {
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, direction, neighborState, level, currentPos, neighborPos);
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is expressed as the rotation that maps the current facing to its mirror image,
        // so MOUNT is kept unchanged.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                               Player player, InteractionHand hand, BlockHitResult hit) {
        // Wrench passes through to the default handler.
        if (AllItems.WRENCH.isIn(stack)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;

        BlockEntity be = level.getBlockEntity(pos);
        if (!(be instanceof FreightManifestClipboardBE clipboard)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }

        // The antenna helper gets the first chance at the item; any result other than pass means
        // it handled the use.
        ItemInteractionResult antennaResult = AntennaAttachmentHelper.handleUse(stack, level, player, hand, clipboard);
        if (antennaResult != ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) return antennaResult;

        ItemStack heldStack = player.getItemInHand(hand);
        // A sneaking use with a clipboard item moves links: a linked item overwrites the block,
        // otherwise a linked block is copied onto the item, otherwise the player is told neither
        // is linked. The client only reports success, so the change happens on the server alone.
        if (player.isShiftKeyDown() && heldStack.getItem() instanceof FreightManifestClipboardItem) {
            if (level.isClientSide()) return ItemInteractionResult.SUCCESS;
            FreightStationLink heldLink = FreightManifestClipboardItem.getStationLink(heldStack);
            FreightStationLink clipboardLink = clipboard.getStationLink();
            if (heldLink.isLinked()) {
                clipboard.setStationLink(heldLink);
                player.displayClientMessage(Component.translatable("message.create_stats.clipboard_block.relinked", heldLink.getStationName()).withStyle(ChatFormatting.GOLD), false);
            } else if (clipboardLink.isLinked()) {
                FreightManifestClipboardItem.setStationLink(heldStack, clipboardLink);
                player.displayClientMessage(Component.translatable("message.create_stats.clipboard_block.link_copied").withStyle(ChatFormatting.GOLD), false);
            } else {
                player.displayClientMessage(Component.translatable("message.create_stats.clipboard_block.neither_linked").withStyle(ChatFormatting.RED), false);
            }
            return ItemInteractionResult.CONSUME;
        }

        // Everything below runs only on the server, which holds the station data.
        if (level.isClientSide()) return ItemInteractionResult.SUCCESS;

        FreightStationLink link = clipboard.getStationLink();
        // The dimension and id are both needed to build the level key and resolve the station, so
        // a link that lacks either is treated as unlinked.
        if (!link.isLinked() || link.getStationDimension() == null || link.getStationId() == null) {
            player.displayClientMessage(Component.translatable("message.create_stats.freight_manifest.not_linked").withStyle(ChatFormatting.RED), false);
            return ItemInteractionResult.CONSUME;
        }

        ResourceKey<Level> stationDimension = ResourceKey.create(Registries.DIMENSION, link.getStationDimension());
        // The station may sit in a dimension other than the clipboard's; a level the server does
        // not return gets an error message instead of a view.
        ServerLevel stationLevel = level.getServer() == null ? null : level.getServer().getLevel(stationDimension);
        if (stationLevel == null) {
            player.displayClientMessage(Component.translatable("message.create_stats.clipboard_block.dimension_unavailable").withStyle(ChatFormatting.RED), false);
            return ItemInteractionResult.CONSUME;
        }

        // The views are captured from the station's own level, not the clipboard's, so one capture
        // gives manifest, cargo and delivery board together.
        FreightManifestStationResolver.StationView view = FreightManifestStationResolver.captureStationView(stationLevel, link);
        FreightManifest manifest = view.manifest();
        FreightStationCargoView cargoView = view.cargoView();
        DeliveryOrderBoardView deliveryBoard = view.deliveryBoard();

        if (player instanceof ServerPlayer serverPlayer) {
            // Editing is allowed when the manifest has no owner, when the player is the owner, or
            // when the player has permission level 2 or higher; others still receive the packet,
            // with the flag set to false.
            boolean canEdit = manifest.getOwnerId() == null
                    || manifest.getOwnerId().equals(serverPlayer.getUUID())
                    || serverPlayer.hasPermissions(2);
            PacketDistributor.sendToPlayer(serverPlayer,
                    new OpenFreightManifestClipboardPacket(pos, link, manifest, cargoView, deliveryBoard, canEdit));
        }
        return ItemInteractionResult.CONSUME;
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        // Pick-block returns a plain item, and adds the link only when the block entity holds one,
        // so an unlinked block gives an item with no link data written.
        ItemStack stack = new ItemStack(this);
        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof FreightManifestClipboardBE clipboard) {
            FreightStationLink link = clipboard.getStationLink();
            if (link.isLinked()) {
                FreightManifestClipboardItem.setStationLink(stack, link);
            }
        }
        return stack;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The item's link is copied into the block entity on the server only, whatever
        // `getStationLink` returns for that stack.
        if (level.isClientSide()) return;
        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof FreightManifestClipboardBE clipboard) {
            clipboard.setStationLink(FreightManifestClipboardItem.getStationLink(stack));
        }
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FreightManifestClipboardBE(ModBlockEntities.FREIGHT_MANIFEST_CLIPBOARD.get(), pos, state);
    }

    @Override
    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Clients get no ticker; the type check guards the cast in the lambda, so other block
        // entity types get none either.
        if (level.isClientSide()) return null;
        return type == ModBlockEntities.FREIGHT_MANIFEST_CLIPBOARD.get()
                ? (lvl, pos, st, be) -> ((FreightManifestClipboardBE) be).serverTick()
                : null;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        CreateStatsTooltipHelper.addBlockTooltip(tooltip, "block.create_stats.freight_manifest_clipboard");
    }

    /**
     * The serialized names are the values of the "mount" property in block states.
     */
    public enum MountType implements StringRepresentable {
        STANDING("standing"),
        WALL("wall");

        private final String serializedName;
        MountType(String s) { this.serializedName = s; }

        @Override
        public String getSerializedName() { return serializedName; }
    }
}
