/*
 * Routes clicks on a horizontally facing machine block by where they land. The hit point is
 * rotated back into the NORTH-facing pixel frame that the zones and collision boxes were drawn in,
 * matched against the Zone boxes, and dispatched to a handler that changes the CoffeeMachineBE at
 * the same position. Client and server apply the same pass filters, but only the server changes
 * state. Collision shapes for all four facings are built once from the NORTH boxes.
 * fromAuthoredFrame maps authored points the other way. Removing the block drops its wires through
 * the block entity, and only the server ticks it.
 */
package com.alsator.block;

import com.alsator.blockentity.CoffeeMachineBE;
import com.alsator.item.CoffeeMugItem;
import com.alsator.registry.ModBlockEntities;
import com.alsator.registry.ModBlocks;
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
 * The Coffee Machine: a horizontally facing block whose parts each do something when
 * right-clicked. Its wire-carrying face is the opposite of FACING.
 */
public class CoffeeMachineBlock extends HorizontalDirectionalBlock implements EntityBlock {

    /**
     * Reuses the parent's horizontal facing. After placement it points toward the placing player,
     * so the authored z = 0 side (PORTAFILTER) faces them and the HOPPER side is wireFace.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    /** The touch zones in the authored NORTH-facing frame (16px cube). */
    private enum Zone {
        /**
         * Declaration order matters because zoneOf returns the first match and some boxes overlap.
         * For example, authored point (10, 7.5, 3) lies in both PORTAFILTER and TRAY and is taken
         * as PORTAFILTER, and WAND likewise wins over TRAY at (13, 6, 5).
         */
        PORTAFILTER(9.2, 7.0, 0.0, 12.0, 9.4, 4.2),
        WAND(12.9, 5.6, 4.2, 15.8, 12.6, 9.6),
        SWITCH(2.4, 4.1, 1.6, 6.6, 6.8, 2.8),
        LEVER(8.4, 12.6, 3.2, 12.8, 16.0, 11.0),
        HOPPER(3.0, 8.6, 14.0, 13.0, 13.6, 16.0),
        TRAY(7.4, 2.4, 2.4, 13.9, 7.9, 8.6);

        /**
         * Corners in pixels (0 to 16), min before max; contains assumes x0 <= x1, y0 <= y1 and z0
         * <= z1.
         */
        final double x0, y0, z0, x1, y1, z1;

        Zone(double x0, double y0, double z0, double x1, double y1, double z1) {
            this.x0 = x0; this.y0 = y0; this.z0 = z0;
            this.x1 = x1; this.y1 = y1; this.z1 = z1;
        }

        /**
         * Bounds are inclusive, so a hit exactly on a box face, such as z = 0 at the front, still
         * counts.
         */
        boolean contains(double x, double y, double z) {
            return x >= x0 && x <= x1 && y >= y0 && y <= y1 && z >= z0 && z <= z1;
        }
    }

    /** Body boxes in the authored NORTH frame: {x0,y0,z0,x1,y1,z1}. */
    private static final double[][] SHAPE_BOXES = {
        {1.4, 0.0, 2.4, 14.6, 2.5, 14.6},
        {1.6, 2.5, 1.8, 7.4, 13.2, 14.4},
        {7.4, 11.6, 2.2, 14.4, 13.2, 14.4},
        {7.4, 2.5, 8.4, 14.4, 11.6, 14.4},
        {13.8, 2.5, 2.6, 15.5, 12.1, 8.4},
        {7.4, 2.5, 2.8, 13.8, 3.4, 8.4},
        {8.6, 7.2, 0.0, 12.6, 11.6, 8.4},
        {2.4, 13.2, 3.4, 9.2, 15.5, 13.6},
        {8.4, 13.2, 3.6, 12.8, 16.0, 10.8},
        {9.2, 13.2, 10.6, 13.6, 13.8, 13.6},
        {3.4, 9.0, 14.4, 12.6, 12.8, 15.6},
        {13.0, 5.8, 4.6, 15.2, 10.4, 9.2}
    };

    /**
     * Must stay below SHAPE_BOXES: static fields initialise in textual order, and buildShapes
     * would otherwise read a null array.
     */
    private static final Map<Direction, VoxelShape> SHAPES = buildShapes();

    public CoffeeMachineBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A NORTH default matches the authored frame, so this state uses the boxes exactly as
        // written.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    /**
     * Unions every body box once per horizontal facing at class load. Only the four horizontal
     * keys exist, which is enough because FACING never holds UP or DOWN.
     */
    private static Map<Direction, VoxelShape> buildShapes() {
        Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            VoxelShape shape = Shapes.empty();
            for (double[] box : SHAPE_BOXES) {
                shape = Shapes.or(shape, rotateBox(box, direction));
            }
            shapes.put(direction, shape);
        }
        return shapes;
    }

    /** Rotates an authored NORTH-frame box to {@code facing} (y is unchanged by rotation). */
    private static VoxelShape rotateBox(double[] box, Direction facing) {
        // Each case keeps the result min-first. For SOUTH, the base box {1.4, 0, 2.4, 14.6, 2.5,
        // 14.6} becomes (1.4, 0, 1.4, 14.6, 2.5, 13.6). These are the same rotations as
        // fromAuthoredFrameLocal, applied to both corners.
        return switch (facing) {
            case EAST -> Block.box(16 - box[5], box[1], box[0], 16 - box[2], box[4], box[3]);
            case SOUTH -> Block.box(16 - box[3], box[1], 16 - box[5], 16 - box[0], box[4], 16 - box[2]);
            case WEST -> Block.box(box[2], box[1], 16 - box[3], box[5], box[4], 16 - box[0]);
            default -> Block.box(box[0], box[1], box[2], box[3], box[4], box[5]);
        };
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        // simpleCodec needs only a constructor taking Properties.
        return simpleCodec(CoffeeMachineBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The opposite of the player's look direction, so the authored front (z = 0) faces the
        // placer.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter getter, BlockPos pos, CollisionContext context) {
        // A precomputed lookup with no allocation per call; collision falls back to this same
        // shape.
        return SHAPES.get(state.getValue(FACING));
    }

    /** Maps a world hit point to the authored NORTH frame, in pixels. */
    private static Vec3 toAuthoredFrame(BlockState state, BlockPos pos, Vec3 hit) {
        // The hit relative to the block's minimum corner, each coordinate normally 0 to 1.
        double x = hit.x - pos.getX();
        double y = hit.y - pos.getY();
        double z = hit.z - pos.getZ();
        // The inverse of fromAuthoredFrameLocal. For EAST, a hit at local (0.9, 0.5, 0.6) becomes
        // (0.6, 0.5, 0.1), then (9.6, 8, 1.6) in pixels after scaling, which lies inside
        // PORTAFILTER.
        Vec3 local = switch (state.getValue(FACING)) {
            case EAST -> new Vec3(z, y, 1 - x);
            case SOUTH -> new Vec3(1 - x, y, 1 - z);
            case WEST -> new Vec3(1 - z, y, x);
            default -> new Vec3(x, y, z);
        };
        return local.scale(16.0);
    }

    @Nullable
    private static Zone zoneOf(BlockState state, BlockPos pos, BlockHitResult hit) {
        // Null means the click hit the body outside every zone.
        Vec3 authored = toAuthoredFrame(state, pos, hit.getLocation());
        for (Zone zone : Zone.values()) {
            if (zone.contains(authored.x, authored.y, authored.z)) return zone;
        }
        return null;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        InteractionResult result = operate(state, level, pos, player, stack, hit);
        // PASS lets vanilla fall back to useWithoutItem, which runs operate again with an empty
        // stack. Anything else counts as handled: SUCCESS on the client, CONSUME on the server.
        return result == InteractionResult.PASS ? ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION
                : ItemInteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return operate(state, level, pos, player, ItemStack.EMPTY, hit);
    }

    private InteractionResult operate(BlockState state, Level level, BlockPos pos, Player player,
            ItemStack stack, BlockHitResult hit) {
        Zone zone = zoneOf(state, pos, hit);
        if (zone == null) return InteractionResult.PASS;
        // Without the matching block entity nothing can change, so the click is left to other
        // handlers.
        if (!(level.getBlockEntity(pos) instanceof CoffeeMachineBE machine)) return InteractionResult.PASS;

        // Not our items: pass on to the default interaction.
        if (zone == Zone.TRAY && !machine.hasMug() && ModBlocks.mugIndex(stack.getItem()) < 0) return InteractionResult.PASS;
        // These filters and the TRAY one above run before the client return, so client and server
        // agree on which clicks pass. The tray reacts only when it holds a mug or a mug item is
        // offered, and the hopper only to cocoa beans.
        if (zone == Zone.HOPPER && !stack.is(Items.COCOA_BEANS)) return InteractionResult.PASS;
        // The client stops here and reports success; every state change, sound and message below
        // happens only on the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        switch (zone) {
            case PORTAFILTER:
                machine.setLocked(!machine.isLocked());
                // The pitch is read after the toggle, so locking plays at 1.4 and unlocking at
                // 1.1.
                play(level, pos, machine.isLocked() ? SoundEvents.IRON_TRAPDOOR_CLOSE : SoundEvents.IRON_TRAPDOOR_OPEN,
                        0.45f, machine.isLocked() ? 1.4f : 1.1f);
                return InteractionResult.CONSUME;
            case WAND:
                // useWand reports CONSUME even when it changes nothing.
                return useWand(machine, level, pos, state, player, stack);
            case SWITCH:
                machine.setOn(!machine.isOn());
                // Read after the toggle, so switching on clicks at pitch 0.9 and off at 0.7.
                play(level, pos, SoundEvents.LEVER_CLICK, 0.4f, machine.isOn() ? 0.9f : 0.7f);
                return InteractionResult.CONSUME;
            case LEVER:
                // The lever always consumes the click, even when startBrew refuses.
                pullLever(machine, level, pos, player);
                return InteractionResult.CONSUME;
            case HOPPER:
                return handleBeans(machine, level, pos, player, stack);
            case TRAY:
                return handleMug(machine, level, pos, player, stack);
        }
        // Reached only if a Zone constant has no case above.
        return InteractionResult.PASS;
    }

    private void pullLever(CoffeeMachineBE machine, Level level, BlockPos pos, Player player) {
        // The returned Refusal decides the feedback: NONE plays two sounds, BUSY stays silent, and
        // any other value gets a low click.
        CoffeeMachineBE.Refusal refusal = machine.startBrew();
        if (refusal == CoffeeMachineBE.Refusal.NONE) {
            play(level, pos, SoundEvents.PISTON_CONTRACT, 0.4f, 1.5f);
            play(level, pos, SoundEvents.BREWING_STAND_BREW, 0.5f, 1.2f);
        } else if (refusal != CoffeeMachineBE.Refusal.BUSY) {
            // Tell the player which precondition failed.
            play(level, pos, SoundEvents.LEVER_CLICK, 0.3f, 0.5f);
            // Refusals without a key here, meaning anything but these four, get the click but no
            // message.
            String reason = switch (refusal) {
                case OFF -> "off";
                case UNLOCKED -> "unlocked";
                case NO_BEANS -> "no_beans";
                case NO_POWER -> "no_power";
                default -> null;
            };
            // The true argument shows the text in the action bar instead of chat.
            if (reason != null) player.displayClientMessage(Component.translatable(
                    "message.create_stats.coffee_machine." + reason), true);
        }
    }

    private InteractionResult useWand(CoffeeMachineBE machine, Level level, BlockPos pos, BlockState state,
            Player player, ItemStack stack) {
        // A milk bucket asks the block entity to froth. Any other item, including an empty hand,
        // only toggles the wand, and only while the machine is on.
        if (stack.is(Items.MILK_BUCKET)) {
            CoffeeMachineBE.Refusal refusal = machine.startFroth();
            if (refusal == CoffeeMachineBE.Refusal.NONE) {
                // A successful froth always leaves the wand out.
                if (!machine.isWandOut()) machine.setWandOut(true);
                // Creative players keep the milk bucket and get no empty bucket.
                if (!player.getAbilities().instabuild) {
                    stack.shrink(1);
                    player.getInventory().placeItemBackInInventory(new ItemStack(Items.BUCKET));
                }
                play(level, pos, SoundEvents.FIRE_EXTINGUISH, 0.5f, 1.9f);
                steam(level, pos, state);
            } else {
                // Tell the player why frothing was refused.
                play(level, pos, SoundEvents.LEVER_CLICK, 0.3f, 0.5f);
                // Only these four refusals have messages; any other non-NONE value gets the click
                // alone.
                String reason = switch (refusal) {
                    case OFF -> "off";
                    case NO_POWER -> "no_power";
                    case NO_MUG -> "no_mug";
                    case ALREADY_MILKY -> "already_milky";
                    default -> null;
                };
                if (reason != null) player.displayClientMessage(Component.translatable(
                        "message.create_stats.coffee_machine." + reason), true);
            }
        } else if (machine.isOn()) {
            // Toggling also puffs steam, at lower volume than frothing (0.35 against 0.5).
            machine.setWandOut(!machine.isWandOut());
            play(level, pos, SoundEvents.FIRE_EXTINGUISH, 0.35f, 1.8f);
            steam(level, pos, state);
        }
        // Consumed whether or not anything changed, so an item held on the wand never falls
        // through to its own use.
        return InteractionResult.CONSUME;
    }

    private InteractionResult handleBeans(CoffeeMachineBE machine, Level level, BlockPos pos,
            Player player, ItemStack stack) {
        // addBeans gets the whole held count, and the stack shrinks by what it returns. If it
        // returns 10 while 40 are held, 30 stay in hand.
        int moved = machine.addBeans(stack.getCount());
        // Zero or less is reported as a full hopper, and nothing is removed from the stack.
        if (moved <= 0) {
            player.displayClientMessage(Component.translatable("message.create_stats.coffee_machine.hopper_full"), true);
            return InteractionResult.CONSUME;
        }
        if (!player.getAbilities().instabuild) stack.shrink(moved);
        play(level, pos, SoundEvents.SAND_PLACE, 0.5f, 1.1f);
        // The message receives the machine's bean count after adding and the number 64 as
        // arguments.
        player.displayClientMessage(Component.translatable("message.create_stats.coffee_machine.beans",
                machine.beans(), 64), true);
        return InteractionResult.CONSUME;
    }

    private InteractionResult handleMug(CoffeeMachineBE machine, Level level, BlockPos pos,
            Player player, ItemStack stack) {
        // With a mug on the tray, any held item just takes it off. The item is rebuilt from the
        // stored index and given the tray's content.
        if (machine.hasMug()) {
            ItemStack mug = new ItemStack(ModBlocks.mugVariant(machine.mug()));
            MugContent content = machine.trayContent();
            // Content is read before clearMug. The tray is cleared even for creative players, who
            // receive no item.
            machine.clearMug();
            if (!player.getAbilities().instabuild) {
                player.getInventory().placeItemBackInInventory(CoffeeMugItem.withContent(mug, content));
            }
            // Drinkable content picks up at a lower pitch (1.2) than other content (1.4).
            play(level, pos, SoundEvents.ITEM_PICKUP, 0.4f, content.isDrinkable() ? 1.2f : 1.4f);
            return InteractionResult.CONSUME;
        }
        int mug = ModBlocks.mugIndex(stack.getItem());
        if (mug < 0) return InteractionResult.PASS;
        // Only unfilled mugs are placed; a filled one is refused with a message and stays in hand.
        if (CoffeeMugItem.isFilled(stack)) {
            player.displayClientMessage(Component.translatable("message.create_stats.coffee_machine.mug_full"), true);
            return InteractionResult.CONSUME;
        }
        // The tray stores the mug's index, which mugVariant turns back into an item on pickup.
        machine.setMug(mug);
        if (!player.getAbilities().instabuild) stack.shrink(1);
        play(level, pos, SoundEvents.GLASS_PLACE, 0.5f, 1.3f);
        return InteractionResult.CONSUME;
    }

    private static void play(Level level, BlockPos pos, SoundEvent sound, float volume, float pitch) {
        // A null player sends the sound to everyone nearby, including the clicker; callers reach
        // this only on the server.
        level.playSound(null, pos, sound, SoundSource.BLOCKS, volume, pitch);
    }

    /** A puff of steam from the wand tip. */
    private static void steam(Level level, BlockPos pos, BlockState state) {
        // Particles can only be sent from a ServerLevel; elsewhere this does nothing.
        if (!(level instanceof ServerLevel serverLevel)) return;
        // The authored wand tip lies inside the WAND zone. For EAST it lands at local (0.5875,
        // 0.4, 0.90625).
        Vec3 tip = fromAuthoredFrame(state, pos, 14.5, 6.4, 6.6);
        // Six cloud particles with a 0.08-block spread on each axis and speed 0.01.
        serverLevel.sendParticles(ParticleTypes.CLOUD, tip.x, tip.y, tip.z, 6, 0.08, 0.08, 0.08, 0.01);
    }

    /** Maps a point in the authored 16px frame to a world position inside this block. */
    public static Vec3 fromAuthoredFrame(BlockState state, BlockPos pos, double ax, double ay, double az) {
        // Local offsets are added to the block's minimum corner to give world coordinates.
        Vec3 local = fromAuthoredFrameLocal(state, ax, ay, az);
        return new Vec3(pos.getX() + local.x, pos.getY() + local.y, pos.getZ() + local.z);
    }

    /** Maps a point in the authored 16px frame to block-local coordinates for the block's facing. */
    public static Vec3 fromAuthoredFrameLocal(BlockState state, double ax, double ay, double az) {
        // Pixels are divided by 16 first, so inputs outside 0 to 16 land outside the block.
        double x = ax / 16.0, y = ay / 16.0, z = az / 16.0;
        // The inverse of toAuthoredFrame's rotation. For WEST, authored (ax, az) lands at local
        // (az/16, 1 - ax/16).
        return switch (state.getValue(FACING)) {
            case EAST -> new Vec3(1 - z, y, x);
            case SOUTH -> new Vec3(1 - x, y, 1 - z);
            case WEST -> new Vec3(z, y, 1 - x);
            default -> new Vec3(x, y, z);
        };
    }

    /** The wire-carrying face: opposite FACING. */
    public static Direction wireFace(BlockState state) {
        // Since FACING points toward the placer, this is the back, the side where the HOPPER zone
        // reaches authored z = 16.
        return state.getValue(FACING).getOpposite();
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The same tooltip for every stack; flag and context are not read.
        CreateStatsTooltipHelper.addBlockTooltip(tooltip, "block.create_stats.coffee_machine");
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Wires drop as items and the links are forgotten when the block is removed.
        if (!state.is(newState.getBlock()) && !level.isClientSide()
                && level.getBlockEntity(pos) instanceof CoffeeMachineBE machine) {
            // Runs only when the block becomes a different block, not on a FACING change, and only
            // on the server. It must come before super.onRemove, which removes the block entity.
            machine.dropWiresAndUnlinkAll();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // getTicker compares against this same registered type.
        return ModBlockEntities.COFFEE_MACHINE.create(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // There is no client ticker. The type check means the lambda only receives CoffeeMachineBE
        // instances, so the cast holds.
        return level.isClientSide() || type != ModBlockEntities.COFFEE_MACHINE.get() ? null
                : (tickLevel, tickPos, tickState, entity) -> ((CoffeeMachineBE) entity).serverTick();
    }
}
