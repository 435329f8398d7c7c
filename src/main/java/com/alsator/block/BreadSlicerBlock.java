/*
 * Defines a bread slicer block that faces one of four horizontal directions. Its hood, deck,
 * running and wiring state is read from a BreadSlicerBE block entity, and the block state itself
 * carries only FACING and LIT. Right clicks with or without an item both go through operate.
 * operate asks BreadSlicerControls which control zone the hit point lies in and hands the click to
 * one handler per zone. The handlers change things only on the server and answer with sounds and
 * action-bar messages. Shapes, spark positions and click zones all start from the same
 * north-facing pixel frame rotated to the placed facing, so rotateBox, fromAuthoredFrameLocal and
 * BreadSlicerControls.toAuthoredFrame must stay mutual rotations of one another.
 */
package com.alsator.block;

import com.alsator.blockentity.BreadSlicerBE;
import com.alsator.registry.ModBlockEntities;
import com.alsator.util.CreateStatsTooltipHelper;
import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class BreadSlicerBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    /** Lit state; cutting sparks are only shown while it is set. */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;
    public static final int LIT_LEVEL = 3;

    // Model geometry as authored north-facing boxes, in pixels; the last one is the hood.
    private static final double[][] SHAPE_BOXES = {
            {1.9, 0.0, 2.2, 13.1, 0.9, 13.2},
            {1.7, 0.9, 2.1, 14.3, 2.0, 13.9},
            {1.0, 2.0, 1.4, 15.0, 7.6, 14.6},
            {2.3, 2.4, 0.96, 13.7, 3.95, 1.4},
            {1.7, 4.3, 1.06, 14.3, 7.2, 1.4},
            {0.85, 7.3, 1.25, 15.15, 8.15, 14.75},
            {0.85, 8.15, 11.82, 15.15, 14.3, 14.87},
            {0.85, 8.15, 1.25, 15.15, 14.3, 12.1}
    };

    /** Index of the hood in {@link #SHAPE_BOXES}; it is left out of the open shape. */
    private static final int HOOD_BOX = SHAPE_BOXES.length - 1;

    /** The shape with the hood down, also used for collision. */
    private static final Map<Direction, VoxelShape> SHUT = buildShapes(true);

    /** The shape with the hood open, without the hood box. */
    private static final Map<Direction, VoxelShape> OPEN = buildShapes(false);

    /**
     * Unions every box rotated to each horizontal facing, skipping the hood box when building the
     * open variant; both maps are computed once at class load, so getShape only looks them up.
     */
    private static Map<Direction, VoxelShape> buildShapes(boolean shut) {
        Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            VoxelShape shape = Shapes.empty();
            for (int i = 0; i < SHAPE_BOXES.length; i++) {
                // Only the hood box is dropped, so the open shape is exactly the shut shape minus
                // the last row.
                if (i == HOOD_BOX && !shut) continue;
                shape = Shapes.or(shape, rotateBox(SHAPE_BOXES[i], dir));
            }
            shapes.put(dir, shape);
        }
        return shapes;
    }

    /**
     * Rotates a north-authored box about the block centre in 1/16 units; for SOUTH the box {1.9,
     * 0, 2.2, 13.1, 0.9, 13.2} becomes x 2.9..14.1 and z 2.8..13.8, with min and max swapped so
     * each minimum stays below its maximum.
     */
    private static VoxelShape rotateBox(double[] box, Direction dir) {
        return switch (dir) {
            case SOUTH -> Block.box(16 - box[3], box[1], 16 - box[5], 16 - box[0], box[4], 16 - box[2]);
            case WEST -> Block.box(box[2], box[1], 16 - box[3], box[5], box[4], 16 - box[0]);
            case EAST -> Block.box(16 - box[5], box[1], box[0], 16 - box[2], box[4], box[3]);
            default -> Block.box(box[0], box[1], box[2], box[3], box[4], box[5]);
        };
    }

    public BreadSlicerBlock(Properties properties) {
        super(properties);
        // New slicers face north and are unlit until placement logic or later updates change that.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(LIT, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return simpleCodec(BreadSlicerBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LIT);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Turns the front toward the placing player, so wireFace ends up on the side facing away
        // from them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Falls back to the shut outline when no BreadSlicerBE is present, and the hood state
        // comes from the block entity rather than the block state.
        boolean open = level.getBlockEntity(pos) instanceof BreadSlicerBE be && be.isHoodOpen();
        return (open ? OPEN : SHUT).get(state.getValue(FACING));
    }

    /** Collision always uses the shut shape, whatever the hood does. */
    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHUT.get(state.getValue(FACING));
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // operate returns PASS when the click should fall through, and otherwise CONSUME on the
        // server or SUCCESS on the client.
        var result = operate(state, level, pos, player, stack, hit);
        if (result == InteractionResult.PASS) {
            // An empty hand lets the block's no-item use run, while a held item skips it so the
            // item's own use gets its turn.
            return stack.isEmpty() ? ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION
                    : ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Passing an empty stack makes declinesDeck false and sends the deck straight into its
        // collect or unload steps.
        return operate(state, level, pos, player, ItemStack.EMPTY, hit);
    }

    /**
     * Routes a click to the control zone under the hit point. Clicks outside every zone, and unrelated
     * items on an empty deck, pass.
     */
    private InteractionResult operate(BlockState state, Level level, BlockPos pos, Player player,
                                      ItemStack held, BlockHitResult hit) {
        // Zone lookup needs the block entity's hood state, because the deck zone only exists while
        // the hood is open.
        if (!(level.getBlockEntity(pos) instanceof BreadSlicerBE be)) return InteractionResult.PASS;
        var zone = BreadSlicerControls.zoneAt(state.getValue(FACING), pos, hit.getLocation(), be.isHoodOpen());
        if (zone == null) return InteractionResult.PASS;
        // This check runs before the client-side early return so both sides agree on passing an
        // unrelated item through.
        if (zone == BreadSlicerControls.Zone.DECK && declinesDeck(be, held)) return InteractionResult.PASS;
        // The client only reports success; every state change and message below happens on the
        // server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        return switch (zone) {
            case START -> pressStart(be, level, pos, player);
            case STOP -> pressStop(be, level, pos, player);
            case LEVER -> nudgeLever(be, player);
            case DRAWER -> pullDrawer(level, pos, player);
            case DECK -> useDeck(be, level, pos, player, held);
            case HOOD -> toggleHood(be, player);
        };
    }

    private InteractionResult pressStart(BreadSlicerBE be, Level level, BlockPos pos, Player player) {
        // start reports a Refusal; NONE means the run began and no feedback is given.
        var refusal = be.start();
        if (refusal == BreadSlicerBE.Refusal.NONE) return InteractionResult.CONSUME;
        play(level, pos, SoundEvents.LEVER_CLICK, 0.3f, 0.5f);
        say(player, switch (refusal) {
            case HOOD -> "hood_up";
            case EMPTY -> "empty";
            case FULL -> "full";
            case SHED -> "shed";
            case GATED -> "gated";
            // A power refusal is split by isWired, so the player learns whether to connect wires
            // or wait.
            case NO_POWER -> be.isWired() ? "charging" : "not_wired";
            // Any other refusal value falls back to the empty-deck message.
            default -> "empty";
        });
        return InteractionResult.CONSUME;
    }

    private InteractionResult pressStop(BreadSlicerBE be, Level level, BlockPos pos, Player player) {
        boolean was = be.isRunning();
        // stop is always called, and the click and message only appear when the slicer was already
        // idle.
        be.stop();
        if (!was) {
            play(level, pos, SoundEvents.LEVER_CLICK, 0.3f, 0.5f);
            say(player, "not_running");
        }
        return InteractionResult.CONSUME;
    }

    private InteractionResult nudgeLever(BreadSlicerBE be, Player player) {
        // A false return means the lever did not move, and the player is told the slicer is
        // running.
        if (!be.nudgeLever()) {
            say(player, "running");
            return InteractionResult.CONSUME;
        }
        // Shows the new notch by name together with the block entity's current strokes and draw
        // values.
        player.displayClientMessage(Component.translatable("message.create_stats.bread_slicer.thickness",
                Component.translatable("create_stats.bread_slicer.notch." + be.notch()),
                be.strokes(), be.draw()), true);
        return InteractionResult.CONSUME;
    }

    /**
     * The drawer changes nothing: it only plays an open-and-close pair of sounds and shows a
     * message.
     */
    private InteractionResult pullDrawer(Level level, BlockPos pos, Player player) {
        play(level, pos, SoundEvents.BARREL_OPEN, 0.35f, 1.7f);
        play(level, pos, SoundEvents.BARREL_CLOSE, 0.3f, 1.8f);
        say(player, "crumbs");
        return InteractionResult.CONSUME;
    }

    /**
     * The deck tries its jobs in fixed order:
     *
     * <ol>
     *   <li>A sliceable loaf in hand goes on, if no loaf is on the deck yet.</li>
     *   <li>Otherwise finished output is collected.</li>
     *   <li>Otherwise, only while the slicer is idle, the deck is unloaded.</li>
     * </ol>
     */
    private InteractionResult useDeck(BreadSlicerBE be, Level level, BlockPos pos, Player player, ItemStack held) {
        // A sliceable item with a loaf already on the deck skips loading and falls through to
        // collecting output.
        if (!held.isEmpty() && be.sliceable(held) && be.loaf().isEmpty()) {
            ItemStack left = be.loadFromHand(held);
            // loadFromHand returns what it did not take, so a smaller count means something went
            // on; for example, five held and four returned shrinks the stack to four.
            if (left.getCount() != held.getCount()) {
                // Creative players keep their stack unchanged.
                if (!player.getAbilities().instabuild) held.setCount(left.getCount());
                play(level, pos, SoundEvents.COMPOSTER_FILL, 0.5f, 1.35f);
                return InteractionResult.CONSUME;
            }
            play(level, pos, SoundEvents.LEVER_CLICK, 0.3f, 0.5f);
            // Nothing was taken, and the message depends only on whether the slicer is running.
            say(player, be.isRunning() ? "running" : "hood_up");
            return InteractionResult.CONSUME;
        }
        ItemStack dropped = be.collect();
        if (!dropped.isEmpty()) {
            // Collected output goes back into the player's inventory before the running check, so
            // output can be taken mid-run.
            player.getInventory().placeItemBackInInventory(dropped);
            play(level, pos, SoundEvents.ITEM_PICKUP, 0.5f, 1.3f);
            return InteractionResult.CONSUME;
        }
        // While running, the deck is not unloaded.
        if (be.isRunning()) {
            play(level, pos, SoundEvents.LEVER_CLICK, 0.3f, 0.5f);
            say(player, "running");
            return InteractionResult.CONSUME;
        }
        ItemStack slab = be.unloadDeck();
        if (!slab.isEmpty()) {
            player.getInventory().placeItemBackInInventory(slab);
            play(level, pos, SoundEvents.ITEM_PICKUP, 0.5f, 1.2f);
            return InteractionResult.CONSUME;
        }
        play(level, pos, SoundEvents.LEVER_CLICK, 0.3f, 0.5f);
        say(player, "deck_empty");
        return InteractionResult.CONSUME;
    }

    /**
     * An item that can't be sliced passes through to its own use while the deck holds neither a loaf
     * nor output.
     */
    private static boolean declinesDeck(BreadSlicerBE be, ItemStack held) {
        // True only when a non-empty, non-sliceable item meets an empty deck (no loaf and no
        // output), which makes the click pass so the item's own use runs.
        return !held.isEmpty() && !be.sliceable(held) && be.output().isEmpty() && be.loaf().isEmpty();
    }

    private InteractionResult toggleHood(BreadSlicerBE be, Player player) {
        boolean open = !be.isHoodOpen();
        // Opening the hood switches getShape to the hoodless outline and lets zoneAt return the
        // deck zone.
        be.setHoodOpen(open);
        // Only opening, not closing, during a run gets a message.
        if (open && be.isRunning()) say(player, "held_hood");
        return InteractionResult.CONSUME;
    }

    private static void say(Player player, String key) {
        // The boolean true sends the message to the action bar instead of chat.
        player.displayClientMessage(Component.translatable("message.create_stats.bread_slicer." + key), true);
    }

    private static void play(Level level, BlockPos pos, SoundEvent sound, float volume, float pitch) {
        // A null player sends the sound to every nearby client, the clicker included.
        level.playSound(null, pos, sound, SoundSource.BLOCKS, volume, pitch);
    }

    /** Sparks at the cutter while the slicer is lit and cutting. */
    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Besides the LIT check, roughly one animate tick in three is kept, which thins the
        // sparks.
        if (!state.getValue(LIT) || random.nextInt(3) != 0) return;
        if (level.getBlockEntity(pos) instanceof BreadSlicerBE be && be.isCutting()) {
            // The spark sits at a fixed authored x and y, with z drawn uniformly from 5.0 to 8.85
            // pixels along the cutter, then rotated to the facing.
            Vec3 spark = fromAuthoredFrame(state, pos, 7.4, 8.1, 5.0 + random.nextDouble() * 3.85);
            // Velocity is given in world axes without rotation: a small sideways jitter of up to
            // ±0.01 on x and a steady 0.01 upward.
            level.addParticle(ParticleTypes.CRIT, spark.x, spark.y, spark.z,
                    (random.nextDouble() - 0.5) * 0.02, 0.01, 0.0);
        }
    }

    // GEOMETRY HELPERS
    //
    // Authored coordinates are in pixels of the north-facing model; these map them to the placed facing.

    public static Vec3 fromAuthoredFrame(BlockState state, BlockPos pos, double x, double y, double z) {
        // Converts pixels to a block-local fraction and offsets it by the block position to get a
        // world point.
        Vec3 local = fromAuthoredFrameLocal(state, x, y, z);
        return new Vec3(pos.getX() + local.x, pos.getY() + local.y, pos.getZ() + local.z);
    }

    /**
     * Inverse of BreadSlicerControls.toAuthoredFrame apart from the pixel scale; for EAST,
     * authored (7.4, 8.1, 5.0) becomes local (0.6875, 0.50625, 0.4625).
     */
    public static Vec3 fromAuthoredFrameLocal(BlockState state, double x, double y, double z) {
        x /= 16.0;
        y /= 16.0;
        z /= 16.0;
        return switch (state.getValue(FACING)) {
            case SOUTH -> new Vec3(1 - x, y, 1 - z);
            case EAST  -> new Vec3(1 - z, y, x);
            case WEST  -> new Vec3(z, y, 1 - x);
            default    -> new Vec3(x, y, z); // NORTH is the model baseline
        };
    }

    /** The face the wires attach to: the back of the slicer. */
    public static Direction wireFace(BlockState state) {
        return state.getValue(FACING).getOpposite();
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos neighbor, boolean moved) {
        super.neighborChanged(state, level, pos, block, neighbor, moved);
        // Server only; every neighbor update passes the block entity whether any side carries a
        // signal.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof BreadSlicerBE be) {
            be.onRedstone(level.hasNeighborSignal(pos));
        }
    }

    /** A freshly placed slicer takes the current signal without waiting for a neighbor update. */
    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState previous, boolean isMoving) {
        super.onPlace(state, level, pos, previous, isMoving);
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof BreadSlicerBE be) {
            // Uses adoptRedstone rather than onRedstone so the block entity can treat the signal
            // at placement apart from later edges.
            be.adoptRedstone(level.hasNeighborSignal(pos));
        }
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        // A missing block entity reads as signal 0.
        return level.getBlockEntity(pos) instanceof BreadSlicerBE be ? be.comparatorSignal() : 0;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        CreateStatsTooltipHelper.addBlockTooltip(tooltip, "block.create_stats.bread_slicer",
                List.of(
                    CreateStatsTooltipHelper.spec("tooltip.create_stats.bread_slicer_draw",
                        20, 20 << BreadSlicerBE.STROKES.length - 1, 2),
                    CreateStatsTooltipHelper.spec("tooltip.create_stats.bread_slicer_notches",
                        BreadSlicerBE.STROKES[0], BreadSlicerBE.STROKES[BreadSlicerBE.STROKES.length - 1]),
                    CreateStatsTooltipHelper.spec("tooltip.create_stats.bread_slicer_pass",
                        8)
                ));
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Runs only when the block really becomes a different block, not on a state change such as
        // LIT toggling, and only on the server.
        if (!state.is(newState.getBlock()) && !level.isClientSide()
                && level.getBlockEntity(pos) instanceof BreadSlicerBE be) {
            // Wires and contents are handled before super.onRemove, which removes the block entity
            // when the block changes.
            be.dropWiresAndUnlinkAll();
            for (ItemStack stack : be.dropContents()) Block.popResource(level, pos, stack);
        }
        super.onRemove(state, level, pos, newState, moved);
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return ModBlockEntities.BREAD_SLICER.create(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server ticks, and only for the slicer's own block entity type, so the cast
        // below always holds.
        if (level.isClientSide() || type != ModBlockEntities.BREAD_SLICER.get()) return null;
        return (lvl, bePos, bs, be) -> ((BreadSlicerBE) be).serverTick();
    }
}
