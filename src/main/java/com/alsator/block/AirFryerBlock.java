/*
 * Turns clicks on an air fryer model into actions on its AirFryerBE block entity. The clicked
 * point is matched against three control zones (power, start, drawer), and all changes are made on
 * the server. Collision shapes and particle positions are authored in pixels for a north-facing
 * model and rotated to the placed facing with one shared frame mapping. Redstone changes,
 * comparator reads, tooltip text, removal cleanup and per-side ticking are also forwarded to or
 * computed from the block entity.
 */
package com.alsator.block;

import com.alsator.blockentity.AirFryerBE;
import com.alsator.registry.ModBlockEntities;
import com.alsator.registry.ModSounds;
import com.alsator.util.CreateStatsTooltipHelper;
import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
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

public class AirFryerBlock extends HorizontalDirectionalBlock implements EntityBlock {

    /**
     * Reuses the parent's horizontal property, so only the four horizontal directions can be
     * stored; the value is the side the front panel faces.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    /* Collision boxes in pixels, authored for a north-facing block.
     *
     * Each box is rotated into the other horizontal facings using the same
     * frame mapping as the model coordinates:
     *
     *     north(x, y, z) = (x, y, z)
     *     east(x, y, z)  = (1 - z, y, x)
     *     south(x, y, z) = (1 - x, y, 1 - z)
     *     west(x, y, z)  = (z, y, 1 - x)
     */
    private static final double[][] SHAPE_BOXES = {
            {1.6,   0.0,  2.4, 14.4,  2.4, 14.4},
            {1.4,   2.4,  2.2,  3.0, 14.0, 14.5},
            {13.0,  2.4,  2.2, 14.6, 14.0, 14.5},
            {3.0,   2.4,  9.6, 13.0, 14.0, 14.5},
            {3.0,   8.2,  2.2, 13.0, 14.0,  9.6},
            {3.0,   2.4,  1.9, 13.0,  8.2,  9.6},
            {4.8,  6.75, 0.95, 11.2,  7.85, 2.05},
            {1.25, 8.05,  2.0, 14.75, 8.55, 14.75},
            {1.4,  14.0,  2.2, 14.6, 15.4, 14.5},
            {3.6,   2.9, 14.4,  7.2,  5.7, 15.7},
    };

    /**
     * Built once when the class loads. It must stay below SHAPE_BOXES, because static fields
     * initialise in textual order and buildShapes would otherwise read a null array.
     */
    private static final Map<Direction, VoxelShape> SHAPES = buildShapes();

    public AirFryerBlock(BlockBehaviour.Properties props) {
        super(props);
        // NORTH is the unrotated frame, so the default state uses the boxes exactly as authored.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    private static Map<Direction, VoxelShape> buildShapes() {
        Map<Direction, VoxelShape> map = new EnumMap<>(Direction.class);
        // Only horizontal directions get entries. This is enough because FACING can never hold UP
        // or DOWN, so getShape always finds a shape.
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            VoxelShape shape = Shapes.empty();
            for (double[] box : SHAPE_BOXES) {
                shape = Shapes.or(shape, rotateBox(box, facing));
            }
            map.put(facing, shape);
        }
        return map;
    }

    /**
     * Each box is {minX, minY, minZ, maxX, maxY, maxZ} in pixels. Each case applies the frame
     * mapping to both corners, then reorders the results so every min stays below its max.
     * Example: EAST turns the base box {1.6, 0, 2.4, 14.4, 2.4, 14.4} into x 1.6..13.6 and z
     * 1.6..14.4. Y is never changed.
     */
    private static VoxelShape rotateBox(double[] b, Direction facing) {
        return switch (facing) {
            case EAST -> Block.box(16.0 - b[5], b[1], b[0], 16.0 - b[2], b[4], b[3]);
            case SOUTH -> Block.box(16.0 - b[3], b[1], 16.0 - b[5], 16.0 - b[0], b[4], 16.0 - b[2]);
            case WEST -> Block.box(b[2], b[1], 16.0 - b[3], b[5], b[4], 16.0 - b[0]);
            default -> Block.box(b[0], b[1], b[2], b[3], b[4], b[5]);
        };
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        // The codec rebuilds the block from its properties alone; it carries no extra fields.
        return simpleCodec(AirFryerBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The opposite of the placer's horizontal view puts the front panel toward the player.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(FACING));
    }

    /** Finds the control zone under the clicked point, or null if none was hit. */
    @Nullable
    private static AirFryerControls.Zone zoneOf(BlockState state, BlockPos pos, BlockHitResult hit) {
        // The hit location is an absolute world position; zoneAt subtracts pos itself.
        return AirFryerControls.zoneAt(state.getValue(FACING), pos, hit.getLocation());
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        InteractionResult result = operate(state, level, pos, player, stack, hit);
        // PASS from operate means the click missed every zone or no fryer entity exists, so
        // vanilla falls back to useWithoutItem. Every other result consumes the click, and
        // sidedSuccess gives SUCCESS on the client and CONSUME on the server.
        return result == InteractionResult.PASS
                ? ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION
                : ItemInteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // An empty hand is passed as ItemStack.EMPTY, so the drawer treats it as holding nothing
        // and never tries to load.
        return operate(state, level, pos, player, ItemStack.EMPTY, hit);
    }

    private InteractionResult operate(BlockState state, Level level, BlockPos pos, Player player,
                                      ItemStack held, BlockHitResult hit) {
        // The zone is checked before the block entity, so clicks on the casing pass through
        // without touching the entity.
        AirFryerControls.Zone zone = zoneOf(state, pos, hit);
        if (zone == null) return InteractionResult.PASS;

        if (!(level.getBlockEntity(pos) instanceof AirFryerBE be)) return InteractionResult.PASS;

        // All state changes happen on the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        return switch (zone) {
            case POWER -> {
                be.setOn(!be.isOn());
                // A higher pitch, 0.9, marks switching on and 0.7 marks switching off; the sound
                // is picked after the toggle, so isOn already reflects the new state.
                play(level, pos, SoundEvents.LEVER_CLICK, 0.4f, be.isOn() ? 0.9f : 0.7f);
                if (be.isOn()) announceIfReady(be, player);
                yield InteractionResult.CONSUME;
            }

            // Start and drawer clicks return their own results; in this switch both always return
            // CONSUME.
            case START -> pressStart(be, level, pos, player);

            case DRAWER -> useDrawer(be, level, pos, state, player, held);
        };
    }

    /** Tells the player when the idle fryer could be started. */
    private void announceIfReady(AirFryerBE fryer, Player player) {
        // Stays silent while cooking and for every refusal; only a fully startable fryer gets the
        // action-bar message.
        if (fryer.isRunning()) return;
        AirFryerBE.Refusal refusal = fryer.checkStartable();
        if (refusal == AirFryerBE.Refusal.NONE) {
            player.displayClientMessage(
                    Component.translatable("message.create_stats.air_fryer.ready"), true);
        }
    }

    private InteractionResult pressStart(AirFryerBE fryer, Level level, BlockPos pos, Player player) {
        // Recorded before either branch, so cancelling, starting and refused presses all count as
        // a press.
        fryer.markPressed();

        // The start button toggles: pressing it during a cook cancels that cook rather than
        // restarting it.
        if (fryer.isRunning()) {
            fryer.stop();
            play(level, pos, SoundEvents.STONE_BUTTON_CLICK_OFF, 0.5f, 0.8f);
            player.displayClientMessage(
                    Component.translatable("message.create_stats.air_fryer.cancelled"), true);
            return InteractionResult.CONSUME;
        }

        AirFryerBE.Refusal refusal = fryer.start();
        if (refusal == AirFryerBE.Refusal.NONE) {
            play(level, pos, SoundEvents.STONE_BUTTON_CLICK_ON, 0.5f, 1.4f);
            player.displayClientMessage(
                    Component.translatable("message.create_stats.air_fryer.started"), true);
            return InteractionResult.CONSUME;
        }

        play(level, pos, SoundEvents.LEVER_CLICK, 0.3f, 0.5f);
        // Refusals outside these four, such as FULL, map to null and give only the low click, with
        // no message.
        String reason = switch (refusal) {
            case OFF       -> "off";
            case EMPTY     -> "empty";
            case NO_RECIPE -> "no_recipe";
            case NO_POWER  -> "no_power";
            default        -> null;
        };
        if (reason != null) {
            player.displayClientMessage(
                    Component.translatable("message.create_stats.air_fryer." + reason), true);
        }
        return InteractionResult.CONSUME;
    }

    /** Handles drawer clicks: unloading, opening, loading the held stack and closing. */
    private InteractionResult useDrawer(AirFryerBE fryer, Level level, BlockPos pos, BlockState state,
                                        Player player, ItemStack held) {
        // Shift-click empties the fryer; a plain click takes out finished food.
        if (player.isShiftKeyDown()) {
            // If nothing comes out, control falls through to the open, load and close steps below
            // instead of returning.
            List<ItemStack> dropped = fryer.unload();
            if (!dropped.isEmpty()) {
                giveToPlayer(player, dropped);
                play(level, pos, SoundEvents.ITEM_PICKUP, 0.5f, 1.2f);
                return InteractionResult.CONSUME;
            }
        } else if (!fryer.cookedStack().isEmpty()) {
            List<ItemStack> cooked = fryer.unloadCooked();
            if (!cooked.isEmpty()) {
                giveToPlayer(player, cooked);
                play(level, pos, SoundEvents.ITEM_PICKUP, 0.5f, 1.2f);
                return InteractionResult.CONSUME;
            }
        }

        // Clicking a closed drawer only opens it. Any held stack is not loaded until the next
        // click.
        if (!fryer.isDrawerOpen()) {
            fryer.setDrawerOpen(true);
            play(level, pos, SoundEvents.BARREL_OPEN, 0.5f, 1.35f);
            return InteractionResult.CONSUME;
        }

        // Already open - a held stack becomes the next recipe input.
        if (!held.isEmpty()) {
            AirFryerBE.Refusal refusal = fryer.checkLoad(held);
            if (refusal == AirFryerBE.Refusal.NONE) {
                // load reports how many items it actually took, which may be fewer than the stack
                // size. Players in creative mode (instabuild) keep their whole stack.
                int accepted = fryer.load(held, held.getCount());
                if (!player.getAbilities().instabuild) held.shrink(accepted);
                play(level, pos, SoundEvents.COMPOSTER_FILL, 0.6f, 1.2f);
                // Tell the player when this resource made the fryer ready to use.
                announceIfReady(fryer, player);
                return InteractionResult.CONSUME;
            }
            // NO_RECIPE on a basket that already holds something is not explained; the click falls
            // through and closes the drawer. The default branch covers NO_RECIPE on an empty
            // basket and any other refusal.
            if (refusal != AirFryerBE.Refusal.NO_RECIPE || fryer.basketEmpty()) {
                // Explain why the held item was refused.
                play(level, pos, SoundEvents.LEVER_CLICK, 0.3f, 0.5f);
                String reason = switch (refusal) {
                    case WRONG_ITEM  -> "wrong_item";
                    case FULL        -> "full";
                    case BASKET_BUSY -> "basket_busy";
                    default          -> "no_recipe";
                };
                player.displayClientMessage(
                        Component.translatable("message.create_stats.air_fryer." + reason), true);
                return InteractionResult.CONSUME;
            }
        }

        // Otherwise close the drawer.
        shut(fryer, level, pos);
        announceIfReady(fryer, player);
        return InteractionResult.CONSUME;
    }

    private static void giveToPlayer(Player player, List<ItemStack> stacks) {
        // Vanilla fills free inventory space first and drops any remainder at the player.
        for (ItemStack stack : stacks) player.getInventory().placeItemBackInInventory(stack);
    }

    private void shut(AirFryerBE fryer, Level level, BlockPos pos) {
        fryer.setDrawerOpen(false);
        play(level, pos, SoundEvents.BARREL_CLOSE, 0.5f, 1.35f);
    }

    /* ------------------------------ Sounds & particles ------------------------------ */

    /** Plays the ding sound and, on the server, a puff of cloud particles above the fryer. */
    public static void playDing(Level level, BlockPos pos) {
        // A null player sends the sound to everyone nearby, including whoever triggered the ding.
        level.playSound(null, pos, ModSounds.AIR_FRYER_DING.get(), SoundSource.BLOCKS, 0.7f, 1.0f);
        // A small puff of cloud particles over the top of the model.
        if (level instanceof ServerLevel server) {
            BlockState state = level.getBlockState(pos);
            // Guards against the block at pos having been replaced; reading FACING from another
            // block's state would throw.
            if (!(state.getBlock() instanceof AirFryerBlock)) return;
            // (8, 15.5, 9) is near the top centre of the model, in pixels, and is rotated with the
            // block's facing.
            Vec3 bell = fromAuthoredFrame(state, pos, 8.0, 15.5, 9.0);
            // Eight cloud particles, spread 0.1 horizontally and 0.02 vertically, with speed 0.02.
            server.sendParticles(ParticleTypes.CLOUD, bell.x, bell.y, bell.z,
                    8, 0.1, 0.02, 0.1, 0.02);
        }
    }

    private static void play(Level level, BlockPos pos, SoundEvent sound, float volume, float pitch) {
        // Called only from server-side paths, since operate returns early on the client, so the
        // null player does not cause a doubled sound.
        level.playSound(null, pos, sound, SoundSource.BLOCKS, volume, pitch);
    }

    /** Converts an authored model coordinate into world space for a horizontal facing. */
    public static Vec3 fromAuthoredFrame(BlockState state, BlockPos pos,
                                         double x, double y, double z) {
        Vec3 local = fromAuthoredFrameLocal(state, x, y, z);
        // Adds the block's corner to the block-local result to give absolute world coordinates.
        return new Vec3(pos.getX() + local.x, pos.getY() + local.y, pos.getZ() + local.z);
    }

    /** Converts an authored model coordinate into block-local world-aligned space. */
    public static Vec3 fromAuthoredFrameLocal(BlockState state, double x, double y, double z) {
        // Pixels become block units. Example: SOUTH with (8, 15.5, 9) gives u 0.5, v 0.96875, w
        // 0.5625, which the SOUTH case turns into (0.5, 0.96875, 0.4375).
        double u = x / 16.0;
        double v = y / 16.0;
        double w = z / 16.0;
        // Exact inverse of AirFryerControls.toAuthoredFrame for the same facing. For example, EAST
        // sends world (x, z) to authored (z, 1 - x), and this maps it back to (x, z).
        return switch (state.getValue(FACING)) {
            case EAST -> new Vec3(1.0 - w, v, u);
            case SOUTH -> new Vec3(1.0 - u, v, 1.0 - w);
            case WEST -> new Vec3(w, v, 1.0 - u);
            default -> new Vec3(u, v, w);
        };
    }

    /** The horizontal face used as the rear panel/wire port for this facing. */
    public static Direction wireFace(BlockState state) {
        // The back of the block: the face opposite FACING.
        return state.getValue(FACING).getOpposite();
    }

    /* ------------------------------ Redstone input ------------------------------ */

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor,
                                   BlockPos neighborPos, boolean movedByPiston) {
        super.neighborChanged(state, level, pos, neighbor, neighborPos, movedByPiston);
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof AirFryerBE be) {
            // hasNeighborSignal is true when any neighbour powers this position, so the fryer sees
            // one combined signal.
            be.onRedstone(level.hasNeighborSignal(pos));
        }
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // Adopt the signal already present when the block is placed.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof AirFryerBE be) {
            // Placement uses adoptRedstone instead of onRedstone, so an existing signal is taken
            // as the starting state rather than handled as a change.
            be.adoptRedstone(level.hasNeighborSignal(pos));
        }
    }

    /* ------------------------------ Comparator ------------------------------ */

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof AirFryerBE be)) return 0;
        int cooked = be.cookedStack().getCount();
        if (cooked <= 0) return 0;
        // Scales cooked count so that 8 items give full strength, clamped to 15. For example, 1
        // gives round(1.875) = 2, 4 gives round(7.5) = 8, 8 gives 15, and anything over 8 stays
        // 15.
        return Math.max(1, Math.min(15, Math.round(cooked * 15f / 8f)));
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        CreateStatsTooltipHelper.addBlockTooltip(
                tooltip,
                "block.create_stats.air_fryer",
                List.of(
                        CreateStatsTooltipHelper.spec(
                                "tooltip.create_stats.air_fryer_draw",
                                64,
                                4),
                        CreateStatsTooltipHelper.spec(
                                "tooltip.create_stats.air_fryer_basket",
                                8)));
    }

    /* ------------------------------ Block entity ------------------------------ */

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Skipped when only the state changes (for example the facing), so the block entity and
        // its contents survive.
        if (!state.is(newState.getBlock())) {
            if (!level.isClientSide() && level.getBlockEntity(pos) instanceof AirFryerBE be) {
                // Wires are dropped before the contents. Both must run before super.onRemove,
                // which can remove the block entity.
                be.dropWiresAndUnlinkAll();
                be.dropContents();
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return ModBlockEntities.AIR_FRYER.create(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                   BlockEntityType<T> type) {
        // The casts below depend on this check: a ticker is only returned for the fryer's own
        // entity type.
        if (type != ModBlockEntities.AIR_FRYER.get()) return null;
        if (level.isClientSide()) {
            // The client and server get separate tick methods, so each side runs only its own
            // logic.
            return (l, p, s, be) -> ((AirFryerBE) be).clientTick();
        }
        return (l, p, s, be) -> ((AirFryerBE) be).serverTick();
    }
}
