/*
 * Runs a horizontally placed washer block whose geometry and front controls are authored once in a
 * north-facing frame of model pixels and then rotated to the stored FACING. Collision shapes for
 * the four facings are built once from the authored boxes. BulkWasherControls applies the inverse
 * of the same rotation to turn a click position back into a control zone. Both use entry points
 * funnel into operate, which, on the server, changes the BulkWasherBE behind the clicked zone,
 * plays a sound and posts an action-bar message. Comparator output, the tooltip, removal cleanup
 * and ticking all defer to that block entity.
 */
package com.alsator.block;

import com.alsator.blockentity.BulkWasherBE;
import com.alsator.registry.ModBlockEntities;
import com.alsator.util.CreateStatsTooltipHelper;
import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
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
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Industrial Bulk Washer host.
 *
 * <p>The block is directional, but its interaction surface is authored in one fixed model frame and
 * rotated with the placement facing. This keeps the On, Mode, Start, and door hit zones attached to the
 * visible controls after every placement rotation.
 */
public class BulkWasherBlock extends HorizontalDirectionalBlock implements EntityBlock {

    /**
     * Reuses the inherited property, so the base class and this block read the same state value.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    // Collision boxes in model pixels, in the unrotated (north-facing) frame.
    private static final double[][] SHAPE_BOXES = {
            {1.2, 0.0, 1.6, 14.8, 1.2, 14.8},
            {0.4, 1.2, 1.0, 15.6, 14.9, 15.6},
            {0.25, 14.9, 0.85, 15.75, 16.0, 15.75},
            {11.6, 11.9, 1.15, 15.0, 14.5, 1.6},
            {3.0, 1.3, 0.0, 13.0, 11.3, 1.0},
            {0.1, 4.2, 4.2, 15.9, 10.8, 10.8},
            {3.4, 2.6, 15.55, 12.4, 5.8, 16.0}
    };

    /**
     * Indices passed to markPressed to name which front button was pressed.
     */
    public static final int BUTTON_POWER = 0;
    public static final int BUTTON_MODE = 1;
    public static final int BUTTON_START = 2;

    /**
     * Must stay below SHAPE_BOXES: static fields initialise in textual order and buildShapes reads
     * that array, so moving this line up would hit a null array at class load.
     */
    private static final Map<Direction, VoxelShape> SHAPES = buildShapes();

    public BulkWasherBlock(BlockBehaviour.Properties props) {
        super(props);
        // NORTH is the authored frame, so the default state uses the boxes and zones unrotated.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    /**
     * Unions every authored box once per horizontal facing, so getShape is only a map lookup; the
     * four entries cover every value FACING can hold.
     */
    private static Map<Direction, VoxelShape> buildShapes() {
        Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            VoxelShape shape = Shapes.empty();
            for (double[] box : SHAPE_BOXES) {
                shape = Shapes.or(shape, rotateBox(box, facing));
            }
            shapes.put(facing, shape);
        }
        return shapes;
    }

    /**
     * Rotates one box {x0,y0,z0,x1,y1,z1} about the vertical axis, swapping min and max where an
     * axis is mirrored so each result still runs from min to max. Example: the base slab
     * {1.2,0,1.6,14.8,1.2,14.8} facing EAST becomes box(1.2,0,1.2,14.4,1.2,14.8). The mapping
     * matches fromAuthoredFrameLocal, so shapes and control positions turn together.
     */
    private static VoxelShape rotateBox(double[] b, Direction facing) {
        return switch (facing) {
            case EAST -> Block.box(16 - b[5], b[1], b[0], 16 - b[2], b[4], b[3]);
            case SOUTH -> Block.box(16 - b[3], b[1], 16 - b[5], 16 - b[0], b[4], 16 - b[2]);
            case WEST -> Block.box(b[2], b[1], 16 - b[3], b[5], b[4], 16 - b[0]);
            default -> Block.box(b[0], b[1], b[2], b[3], b[4], b[5]);
        };
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        // The codec rebuilds the block from its properties only; facing is carried by the block
        // state, not the codec.
        return simpleCodec(BulkWasherBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Turns the block back toward the placer, so the authored front with its controls faces
        // the player who placed it.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // The lookup always finds an entry because FACING only holds horizontal directions.
        return SHAPES.get(state.getValue(FACING));
    }

    /** Returns the control zone in the model's authored frame, independent of placement facing. */
    @Nullable
    private static BulkWasherControls.Zone zoneOf(BlockState state, BlockPos pos, BlockHitResult hit) {
        return BulkWasherControls.zoneAt(state.getValue(FACING), pos, hit.getLocation());
    }

    // ===== Interaction =====

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // PASS means no washer entity or no control under the hit; it is handed to default
        // handling, so the empty-hand path still gets its turn.
        InteractionResult result = operate(state, level, pos, player, stack, hit);
        if (result == InteractionResult.PASS) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // sidedSuccess gives SUCCESS on the client and CONSUME on the server.
        return ItemInteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return operate(state, level, pos, player, ItemStack.EMPTY, hit);
    }

    private InteractionResult operate(BlockState state, Level level, BlockPos pos, Player player,
                                      ItemStack held, BlockHitResult hit) {
        // Without a BulkWasherBE at this position there is nothing to drive, so the click passes
        // through.
        if (!(level.getBlockEntity(pos) instanceof BulkWasherBE be)) return InteractionResult.PASS;
        // The bucket check comes before the zone lookup, so a water bucket fills the tank from any
        // point on the block, not only the controls.
        if (held.is(Items.WATER_BUCKET)) {
            return fillFromBucket(be, level, pos, player, held);
        }

        BulkWasherControls.Zone zone = zoneOf(state, pos, hit);
        // Clicks outside every control zone pass, leaving the rest of the block inert.
        if (zone == null) return InteractionResult.PASS;
        // The client only reports success for the hand swing; all state changes, sounds and
        // messages happen once, on the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        return switch (zone) {
            case POWER -> {
                // Each button is marked pressed before its action runs; the power sound's pitch
                // rises to 1.2 when switching on and drops to 0.8 when switching off.
                be.markPressed(BUTTON_POWER);
                be.setOn(!be.isOn());
                play(level, pos, SoundEvents.STONE_BUTTON_CLICK_ON, 0.45f, be.isOn() ? 1.2f : 0.8f);
                announceState(be, player);
                yield InteractionResult.CONSUME;
            }
            case MODE -> {
                yield pressMode(be, level, pos, player);
            }
            case START -> {
                yield pressStart(be, level, pos, player);
            }
            case DOOR -> {
                yield useDoor(be, level, pos, player, held);
            }
        };
    }

    private InteractionResult fillFromBucket(BulkWasherBE be, Level level, BlockPos pos, Player player, ItemStack held) {
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // The call with false is checked for the full 1000 first, and only when all of it fits is
        // the call with true made and the bucket swapped. A nearly full tank therefore leaves both
        // the bucket and the tank unchanged.
        if (be.addWater(1000, false) < 1000) {
            play(level, pos, SoundEvents.LEVER_CLICK, 0.3f, 0.5f);
            player.displayClientMessage(Component.translatable("message.create_stats.bulk_washer.tank_full"), true);
            return InteractionResult.CONSUME;
        }
        be.addWater(1000, true);
        // Creative players keep the water bucket and get no empty bucket.
        if (!player.getAbilities().instabuild) {
            held.shrink(1);
            player.getInventory().placeItemBackInInventory(new ItemStack(Items.BUCKET));
        }
        play(level, pos, SoundEvents.BUCKET_EMPTY, 0.6f, 1.0f);
        return InteractionResult.CONSUME;
    }

    private InteractionResult pressMode(BulkWasherBE be, Level level, BlockPos pos, Player player) {
        be.markPressed(BUTTON_MODE);
        BulkWasherBE.WashMode mode = be.cycleMode();
        // Pitch climbs with the mode's ordinal: 1.1, 1.25 and 1.4 for ordinals 0, 1 and 2.
        play(level, pos, SoundEvents.STONE_BUTTON_CLICK_ON, 0.45f, 1.1f + 0.15f * mode.ordinal());
        // Locale.ROOT keeps the decimal separator a dot whatever the server locale; the rate is
        // shown with one decimal place next to the mode's draw.
        player.displayClientMessage(Component.translatable("message.create_stats.bulk_washer.mode",
                Component.translatable("mode.create_stats.bulk_washer." + mode.key()),
                String.format(Locale.ROOT, "%.1f", mode.itemsPerSecond()), mode.drawFe), true);
        return InteractionResult.CONSUME;
    }

    private InteractionResult pressStart(BulkWasherBE be, Level level, BlockPos pos, Player player) {
        be.markPressed(BUTTON_START);
        // toggleStart returns the new running flag, which picks the sound and whether the held
        // message or the full state report follows.
        boolean running = be.toggleStart();
        play(level, pos, running ? SoundEvents.STONE_BUTTON_CLICK_ON : SoundEvents.STONE_BUTTON_CLICK_OFF,
                0.5f, running ? 1.4f : 0.9f);
        if (!running) {
            player.displayClientMessage(Component.translatable("message.create_stats.bulk_washer.held"), true);
        } else {
            announceState(be, player);
        }
        return InteractionResult.CONSUME;
    }

    /**
     * Priority runs as follows: sneaking unloads everything, otherwise finished stacks are handed
     * out first. When either unload yields nothing, the click falls through to the door logic
     * below.
     */
    private InteractionResult useDoor(BulkWasherBE be, Level level, BlockPos pos,
                                      Player player, ItemStack held) {
        if (player.isShiftKeyDown()) {
            List<ItemStack> unload = be.unloadAll();
            if (!unload.isEmpty()) {
                giveToPlayer(player, unload);
                play(level, pos, SoundEvents.ITEM_PICKUP, 0.5f, 1.1f);
                return InteractionResult.CONSUME;
            }
        } else if (!be.washedStacks().isEmpty()) {
            List<ItemStack> output = be.unloadWashed();
            if (!output.isEmpty()) {
                giveToPlayer(player, output);
                play(level, pos, SoundEvents.ITEM_PICKUP, 0.5f, 1.2f);
                return InteractionResult.CONSUME;
            }
        }

        // A closed door only opens, and is refused with a locked message when canOpenDoor says no;
        // loading takes a further click on the open door.
        if (!be.isDoorOpen()) {
            if (!be.canOpenDoor()) {
                play(level, pos, SoundEvents.IRON_DOOR_CLOSE, 0.35f, 1.8f);
                player.displayClientMessage(Component.translatable("message.create_stats.bulk_washer.door_locked"), true);
                return InteractionResult.CONSUME;
            }
            be.setDoorOpen(true);
            play(level, pos, SoundEvents.IRON_TRAPDOOR_OPEN, 0.5f, 1.2f);
            return InteractionResult.CONSUME;
        }

        if (!held.isEmpty()) {
            BulkWasherBE.Refusal refusal = be.checkLoad(held);
            if (refusal == BulkWasherBE.Refusal.NONE) {
                // load may accept less than the whole stack, so the hand shrinks by the returned
                // amount rather than the held count; creative hands are not shrunk.
                int amount = be.load(held, held.getCount());
                if (!player.getAbilities().instabuild) held.shrink(amount);
                play(level, pos, SoundEvents.COMPOSTER_FILL, 0.6f, 1.1f);
                return InteractionResult.CONSUME;
            }
            // An item with no recipe, while the drum already holds something, is not reported;
            // that click closes the door instead. Every other refusal, or a no-recipe item offered
            // to an empty drum, shows the refusal key and leaves the door open.
            if (refusal != BulkWasherBE.Refusal.NO_RECIPE || be.drumCount() == 0) {
                play(level, pos, SoundEvents.LEVER_CLICK, 0.3f, 0.5f);
                player.displayClientMessage(Component.translatable("message.create_stats.bulk_washer." + refusal.key()), true);
                return InteractionResult.CONSUME;
            }
        }

        // Reached with an empty hand or in that no-recipe case: the door closes and the player is
        // told whether the washer will now run.
        be.setDoorOpen(false);
        play(level, pos, SoundEvents.IRON_TRAPDOOR_CLOSE, 0.5f, 1.2f);
        announceState(be, player);
        return InteractionResult.CONSUME;
    }

    private void announceState(BulkWasherBE be, Player player) {
        // Only some outcomes send a message: running, not started while switched on, no water, or
        // no power. Any other refusal, and NOT_STARTED while off, stays silent.
        BulkWasherBE.Refusal refusal = be.checkRun();
        if (refusal == BulkWasherBE.Refusal.NONE) {
            player.displayClientMessage(Component.translatable("message.create_stats.bulk_washer.running"), true);
        } else if (refusal == BulkWasherBE.Refusal.NOT_STARTED && be.isOn()) {
            player.displayClientMessage(Component.translatable("message.create_stats.bulk_washer.not_started"), true);
        } else if (refusal == BulkWasherBE.Refusal.NO_WATER || refusal == BulkWasherBE.Refusal.NO_POWER) {
            player.displayClientMessage(Component.translatable("message.create_stats.bulk_washer." + refusal.key()), true);
        }
    }

    private static void giveToPlayer(Player player, List<ItemStack> stacks) {
        // placeItemBackInInventory drops at the player whatever does not fit in the inventory.
        for (ItemStack stack : stacks) player.getInventory().placeItemBackInInventory(stack);
    }

    private static void play(Level level, BlockPos pos, SoundEvent sound, float volume, float pitch) {
        // A null player sends the sound to every nearby client, including the one who clicked.
        level.playSound(null, pos, sound, SoundSource.BLOCKS, volume, pitch);
    }

    // ===== Geometry =====

    /** Converts authored-frame model pixels into block-local coordinates for the placement facing. */
    public static Vec3 fromAuthoredFrameLocal(BlockState state, double x, double y, double z) {
        // Inverse of BulkWasherControls.toAuthoredFrame: pixels become block fractions, then the
        // authored axes turn to the placement facing. Example for EAST: authored (8, 8, 0.8)
        // becomes (0.95, 0.5, 0.5), on the east face where an east-facing front sits.
        double u = x / 16;
        double v = y / 16;
        double w = z / 16;
        return switch (state.getValue(FACING)) {
            case EAST -> new Vec3(1 - w, v, u);
            case SOUTH -> new Vec3(1 - u, v, 1 - w);
            case WEST -> new Vec3(w, v, 1 - u);
            default -> new Vec3(u, v, w);
        };
    }

    public static Vec3 fromAuthoredFrame(BlockState state, BlockPos pos, double x, double y, double z) {
        Vec3 local = fromAuthoredFrameLocal(state, x, y, z);
        // Adds the block origin to the local offset, giving level coordinates.
        return new Vec3(pos.getX() + local.x, pos.getY() + local.y, pos.getZ() + local.z);
    }

    /** The back face, opposite the front controls, used for wire links. */
    public static Direction wireFace(BlockState state) {
        // Derived from FACING, so the wire face turns with the block.
        return state.getValue(FACING).getOpposite();
    }

    // ===== Redstone, tooltip and removal =====

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        // Always true, so comparators read getAnalogOutputSignal.
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof BulkWasherBE be)) return 0;
        int count = be.drumCount();
        // Scales the drum count so that 256 reads 15: 1 item gives round(0.06) = 0, lifted to 1;
        // 128 gives 8; anything above 256 is capped at 15. Any non-empty drum reads at least 1.
        return count <= 0 ? 0 : Math.max(1, Math.min(15, Math.round(count * 15f / 256f)));
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        // The draw figures come from the ECO and FULL mode constants, so the tooltip follows them;
        // the other numbers are literals and must be kept in step by hand.
        CreateStatsTooltipHelper.addBlockTooltip(tooltip, "block.create_stats.bulk_washer", List.of(
                CreateStatsTooltipHelper.spec("tooltip.create_stats.bulk_washer_draw",
                        BulkWasherBE.WashMode.ECO.drawFe, BulkWasherBE.WashMode.FULL.drawFe, 4),
                CreateStatsTooltipHelper.spec("tooltip.create_stats.bulk_washer_drum", 256),
                CreateStatsTooltipHelper.spec("tooltip.create_stats.bulk_washer_water",
                        20, 3000)));
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // The block check skips cleanup when only the state changes, such as the facing, so
        // contents survive that; cleanup runs on the server only.
        if (!state.is(newState.getBlock()) && !level.isClientSide()
                && level.getBlockEntity(pos) instanceof BulkWasherBE be) {
            be.dropWiresAndUnlinkAll();
            be.dropContents();
        }
        super.onRemove(state, level, pos, newState, moved);
    }

    // ===== Block entity =====

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return ModBlockEntities.BULK_WASHER.create(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Other entity types get no ticker, and this type match is what the casts in both lambdas
        // rely on; client and server each get their own tick method.
        if (type != ModBlockEntities.BULK_WASHER.get()) return null;
        return level.isClientSide()
                ? (l, p, s, be) -> ((BulkWasherBE) be).clientTick()
                : (l, p, s, be) -> ((BulkWasherBE) be).serverTick();
    }
}
