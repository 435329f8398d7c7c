/*
 * Defines the Mk III controller block: a horizontally facing model with an ARMED blockstate flag,
 * a custom outline rotated for each facing, and a block entity whose ticker splits into client and
 * server paths. Using an item on it opens the controller menu on the server and sends the block
 * position, which the menu's client constructor reads back. Using a wrench passes to the default
 * interaction instead. Breaking the block drops every rack card from the controller inventory.
 * Opening the menu without the physics bridge available sends a red chat warning at most once per
 * minute per player.
 */
package com.alsator.vccmk3;

import com.alsator.flight.bridge.SableBridge;
import com.alsator.registry.ModBlockEntities;
import com.alsator.util.CreateStatsTooltipHelper;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.AllItems;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * VCC Mk III — a horizontally facing floor-mount controller block. The
 * controller logic lives in {@link VccMk3BlockEntity}.
 *
 * <p>Extends {@link HorizontalDirectionalBlock} for the {@link #FACING} property
 * and {@link EntityBlock} to host the controller block entity.
 */
public class VccMk3Block extends HorizontalDirectionalBlock implements EntityBlock {

    /**
     * Reuses the inherited FACING property so the parent class and this block share one property.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /** Whether the controller's circuit is armed; kept in the blockstate so clients see it. */
    public static final BooleanProperty ARMED = BooleanProperty.create("armed");

    public VccMk3Block(BlockBehaviour.Properties properties) {
        super(properties);
        // New blocks default to facing north and unarmed.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(ARMED, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

    /**
     * Built with simpleCodec from the properties constructor; codec() returns this field.
     */
    public static final MapCodec<VccMk3Block> CODEC = simpleCodec(VccMk3Block::new);

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be added here, or setting them in the default state and at
        // placement would fail.
        builder.add(FACING, ARMED);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces the player's horizontal look direction, while ARMED keeps its default of false.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection());
    }

    /**
     * Outline for FACING=NORTH, in pixels. Rotated per facing into
     * {@link #SHAPES} by {@link #rotateY}.
     */
    private static final VoxelShape SHAPE_NORTH = Shapes.or(
            // 1. base plate
            Block.box(0.0,  0.0, 0.0, 16.0,  1.0, 16.0),
            // 2. hull + flap
            Block.box(0.5,  1.0, 0.5, 15.5,  4.5, 15.5),
            Block.box(0.0,  4.5, 0.0, 16.0,  6.5, 16.0),    // hull flap
            // 3. upper frame
            Block.box(0.0,  6.4, 0.0, 16.0, 14.4, 1.5),     // front plate
            Block.box(0.0,  6.4, 1.5,  1.5, 14.4, 5.5),     // left pillar
            Block.box(14.5, 6.4, 1.5, 16.0, 14.4, 5.5),     // right pillar
            Block.box(0.0,  6.5, 5.5,  1.5,  9.0, 13.5),    // left side rail
            Block.box(14.5, 6.5, 5.5, 16.0,  9.0, 13.5),    // right side rail
            // 4. top cap
            Block.box(0.0, 14.4, 0.0, 16.0, 15.7, 5.5),
            Block.box(0.5, 15.7, 0.5, 15.5, 16.0, 5.0),
            // 5. inner panel
            Block.box(1.5,  6.5, 0.591, 14.5, 13.891, 5.5)
    );

    /** Outline per facing, each a quarter turn from the previous one. */
    private static final Map<Direction, VoxelShape> SHAPES = new EnumMap<>(Direction.class);
    static {
        // Each later facing is the previous one turned a quarter more: EAST is one turn from
        // NORTH, SOUTH two, WEST three.
        SHAPES.put(Direction.NORTH, SHAPE_NORTH);
        SHAPES.put(Direction.EAST,  rotateY(SHAPE_NORTH));
        SHAPES.put(Direction.SOUTH, rotateY(SHAPES.get(Direction.EAST)));
        SHAPES.put(Direction.WEST,  rotateY(SHAPES.get(Direction.SOUTH)));
    }

    /** Rotates a shape a quarter turn about the vertical axis. */
    private static VoxelShape rotateY(VoxelShape shape) {
        // A one-element array so the lambda can replace the accumulated shape, since a captured
        // local can't be reassigned.
        VoxelShape[] acc = {Shapes.empty()};
        shape.forAllBoxes((x1, y1, z1, x2, y2, z2) -> {
            // Coordinates here are in block units from 0 to 1, and (x, z) maps to (1 - z, x). For
            // example, the north front plate with z from 0 to 0.09375 becomes x from 0.90625 to 1,
            // the east edge.
            acc[0] = Shapes.or(acc[0], Shapes.box(
                    1 - z2, y1, x1,
                    1 - z1, y2, x2));
        });
        // The union of every rotated box.
        return acc[0];
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // All four horizontal facings are filled in, so the north default only covers a facing
        // outside that set.
        return SHAPES.getOrDefault(state.getValue(FACING), SHAPE_NORTH);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Collision uses the same detailed outline, so entities collide with the model rather than
        // a full cube.
        return getShape(state, level, pos, context);
    }

    /** Light and occlusion follow the {@link #getShape} outline instead of a full cube. */
    @Override
    protected boolean useShapeForLightOcclusion(BlockState state) { return true; }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Created through the registered VCC_MK3 block entity type.
        return ModBlockEntities.VCC_MK3.create(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client and server get separate tick paths. The instanceof check skips any block
        // entity of another class.
        if (level.isClientSide) {
            return (l, p, s, be) -> {
                if (be instanceof VccMk3BlockEntity vcc) VccMk3BlockEntity.clientTick(l, p, s, vcc);
            };
        }
        return (l, p, s, be) -> {
            if (be instanceof VccMk3BlockEntity vcc) VccMk3BlockEntity.serverTick(l, p, s, vcc);
        };
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Wrench always defers to the default block interaction.
        if (AllItems.WRENCH.isIn(stack)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // The client reports SUCCESS without opening anything; the server opens the menu and
        // consumes the use.
        if (level.getBlockEntity(pos) instanceof VccMk3BlockEntity be) {
            if (level.isClientSide()) return ItemInteractionResult.SUCCESS;
            if (player instanceof ServerPlayer sp) {
                // The warning is sent but does not stop the menu from opening.
                warnIfPhysicsMissing(sp);
                // Sends the block position to the client, where VccMk3Menu's buffer constructor
                // reads it back to find the controller.
                sp.openMenu(be, pos);
            }
            return ItemInteractionResult.CONSUME;
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    /** Drop every stored rack card when the controller is broken. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Runs only when the block itself changes, so a change to FACING or ARMED does not drop
        // the cards.
        if (!state.is(newState.getBlock())
                && level.getBlockEntity(pos) instanceof VccMk3BlockEntity be) {
            // Walks the 48 rack slots counted by the menu's SLOT_COUNT.
            for (int i = 0; i < VccMk3Menu.SLOT_COUNT; i++) {
                ItemStack card = be.inventory().getStackInSlot(i);
                if (!card.isEmpty()) {
                    // Each non-empty card drops at the center of the block.
                    Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5,
                            pos.getZ() + 0.5, card);
                }
            }
        }
        // The inventory is read before super runs.
        super.onRemove(state, level, pos, newState, moved);
    }

    /**
     * Per-player cooldown stamp so we don't spam chat for a player who right-clicks repeatedly
     * without the physics mod installed.
     */
    private static final Map<UUID, Long> PHYSICS_WARN_COOLDOWN = new ConcurrentHashMap<>();
    /**
     * 60,000 ms is one minute.
     */
    private static final long PHYSICS_WARN_COOLDOWN_MS = 60_000L;

    /**
     * Once per minute per player, tell whoever just opened the VCC GUI that the flight side
     * isn't going to do anything without a physics addon installed. Don't block the UI; the
     * player may still want to configure the controls before installing.
     */
    private static void warnIfPhysicsMissing(ServerPlayer sp) {
        // When the bridge is available, no message is sent and no stamp is recorded.
        if (SableBridge.isAvailable()) return;
        long now = System.currentTimeMillis();
        Long last = PHYSICS_WARN_COOLDOWN.get(sp.getUUID());
        // Example: last at 10,000 and now at 50,000 gives a 40,000 gap, under 60,000, so it stays
        // silent; at 70,000 it warns again. The stamp only updates when a message is sent.
        if (last != null && now - last < PHYSICS_WARN_COOLDOWN_MS) return;
        PHYSICS_WARN_COOLDOWN.put(sp.getUUID(), now);
        // The false argument puts the message in chat rather than the action bar.
        sp.displayClientMessage(
                Component.translatable("message.create_stats.fcc.physics_missing")
                        .withStyle(ChatFormatting.RED), false);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, java.util.List<Component> lines, TooltipFlag flag) {
        // Builds the tooltip with no extra lines and a single summary note.
        CreateStatsTooltipHelper.addBlockTooltip(lines, "block.create_stats.vcc_mk3",
                List.of(), List.of(CreateStatsTooltipHelper.note("block.create_stats.vcc_mk3.tooltip.summary")));
    }
}
