/*
 * Defines an oven block whose geometry, hit zones and particle points are all authored in one
 * north-facing frame of 16px units and rotated to the placed FACING. Clicks arrive through
 * useItemOn or useWithoutItem and reach operate. operate asks OvenControls which zone was hit and,
 * on the server only, dispatches to the dial, start, lamp, shelf or door handler; each handler
 * changes the OvenBE and plays a sound. Redstone, comparator reads, removal drops and server ticks
 * are forwarded to the same block entity, which holds the oven's working state; the block keeps
 * only FACING, LIT and OPEN.
 */
package com.alsator.block;

import com.alsator.baking.OvenThermal;
import com.alsator.blockentity.OvenBE;
import com.alsator.registry.ModBlockEntities;
import com.alsator.util.CreateStatsTooltipHelper;
import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Horizontal oven block with front controls (dial, start button, lamp button),
 * a loading shelf behind a door, redstone input and a comparator output.
 */
public class OvenBlock extends HorizontalDirectionalBlock implements EntityBlock {
    /**
     * The inherited horizontal facing; it points out of the oven's front, which is the authored
     * north face where the controls and door sit.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * Block-state flags registered with FACING; OPEN picks the outline in getShape, and both start
     * false in the default state.
     */
    public static final BooleanProperty LIT = BooleanProperty.create("lit");
    public static final BooleanProperty OPEN = BooleanProperty.create("open");

    public static final int LIT_LEVEL = 8;
    /**
     * Indices passed to OvenBE.markPressed to say which front button was pushed.
     */
    public static final int BUTTON_START = 0;
    public static final int BUTTON_LAMP = 1;

    /** Body boxes in 16px units, authored facing north; rotated per facing in code. */
    private static final double[][] SHAPE_BOXES = {
            {1.8, 0.0, 2.0, 14.2, 1.2, 14.0},
            {0.4, 1.2, 1.0, 15.6, 15.1, 15.6},
            {0.25, 15.1, 0.85, 15.75, 16.0, 15.75},
            {4.0, 2.6, 15.55, 8.0, 5.0, 16.0},
    };
    /** The door, closed; only part of the shape while the door is shut. */
    private static final double[] DOOR_BOX = {1.0, 1.7, 0.0, 15.0, 11.8, 1.05};

    /**
     * Outlines are precomputed once per horizontal direction at class load. SHUT includes the door
     * box and AJAR leaves it out. SHAPE_BOXES and DOOR_BOX are declared above these fields, so
     * they are already filled when buildShapes runs.
     */
    private static final Map<Direction, VoxelShape> SHUT = buildShapes(true);
    private static final Map<Direction, VoxelShape> AJAR = buildShapes(false);

    /**
     * Unions every body box, plus the door box when shut is true, after rotating each box into the
     * direction. Only the four horizontal keys are filled, which covers every value FACING can
     * hold.
     */
    private static Map<Direction, VoxelShape> buildShapes(boolean shut) {
        Map<Direction, VoxelShape> map = new EnumMap<>(Direction.class);
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            VoxelShape shape = Shapes.empty();
            for (double[] box : SHAPE_BOXES) shape = Shapes.or(shape, rotateBox(box, dir));
            if (shut) shape = Shapes.or(shape, rotateBox(DOOR_BOX, dir));
            map.put(dir, shape);
        }
        return map;
    }

    /**
     * Rotates an authored box {x0,y0,z0,x1,y1,z1} about the vertical axis, swapping or mirroring x
     * and z so each minimum stays below its maximum; y is never changed. Example: the rear box
     * {4,2.6,15.55,8,5,16} becomes x 8..12, z 0..0.45 for SOUTH, and x 15.55..16, z 8..12 for
     * WEST. NORTH uses the box unchanged.
     */
    private static VoxelShape rotateBox(double[] d, Direction dir) {
        return switch (dir) {
            case SOUTH -> Block.box(16 - d[3], d[1], 16 - d[5], 16 - d[0], d[4], 16 - d[2]);
            case WEST  -> Block.box(d[2], d[1], 16 - d[3], d[5], d[4], 16 - d[0]);
            case EAST  -> Block.box(16 - d[5], d[1], d[0], 16 - d[2], d[4], d[3]);
            default    -> Block.box(d[0], d[1], d[2], d[3], d[4], d[5]);
        };
    }

    public OvenBlock(Properties props) {
        super(props);
        // Default state faces north with the lamp off and the door shut; placement then overrides
        // only FACING.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(LIT, false)
                .setValue(OPEN, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        // simpleCodec needs only a Properties constructor, which is the only one this block has.
        return simpleCodec(OvenBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // All three properties must be registered here, or setValue in the constructor and
        // elsewhere would throw for an unknown property.
        builder.add(FACING, LIT, OPEN);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Faces the oven opposite the placer's horizontal look, so its front, with the controls
        // and door, turns toward the player.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // The outline follows the OPEN block-state flag; with the door open the door box is left
        // out, so the outline shows the opening.
        return (state.getValue(OPEN) ? AJAR : SHUT).get(state.getValue(FACING));
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Collision always uses the closed-door shape.
        return SHUT.get(state.getValue(FACING));
    }

    // ------------------------------------------------------------------
    // Interaction
    // ------------------------------------------------------------------

    /** Hit point mapped into the oven's authored (north-facing) coordinates so
     *  control zones are fixed in the model, independent of orientation. */
    @Nullable
    private static OvenControls.Zone zoneOf(BlockState state, BlockPos pos, BlockHitResult hit,
                                            boolean doorOpen) {
        // The door-open flag comes from the block entity, not the OPEN block-state property, and
        // decides whether the shelf zone can be hit at all.
        return OvenControls.zoneAt(state.getValue(FACING), pos, hit.getLocation(), doorOpen);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Only a PASS from operate lets default handling continue. Any hit control counts as a
        // success: SUCCESS on the client, so the arm swings, and CONSUME on the server.
        return operate(state, level, pos, player, stack, hit) == InteractionResult.PASS
                ? ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION
                : ItemInteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Empty-hand clicks take the same path with an empty stack, so the shelf sees nothing to
        // load.
        return operate(state, level, pos, player, ItemStack.EMPTY, hit);
    }

    private InteractionResult operate(BlockState state, Level level, BlockPos pos, Player player,
                                      ItemStack held, BlockHitResult hit) {
        // Without an oven block entity at pos there is nothing to operate, so the click passes on.
        if (!(level.getBlockEntity(pos) instanceof OvenBE oven)) return InteractionResult.PASS;
        OvenControls.Zone zone = zoneOf(state, pos, hit, oven.isDoorOpen());
        if (zone == null) return InteractionResult.PASS;   // no control under the hit

        // The client stops after the zone check and reports success so the hand swings; all
        // changes and messages below run on the server only.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // The switch covers all five zones, and every handler returns CONSUME.
        return switch (zone) {
            case DIAL -> turnDial(oven, level, pos, player);
            case START -> pressStart(oven, level, pos, player);
            case LAMP -> pressLamp(oven, level, pos);
            case SHELF -> useShelf(oven, level, pos, player, held);
            case DOOR -> useDoor(oven, level, pos);
        };
    }

    /** Cycles the temperature setting and reports the new setpoint and time percentage. */
    private InteractionResult turnDial(OvenBE oven, Level level, BlockPos pos, Player player) {
        // cycleSetting returns the new setting index. The index sets the click pitch, so setting 3
        // gives 1.0 + 0.36 = 1.36 and higher settings click higher. It also indexes TIME_PERCENT,
        // so it must stay inside that array.
        int setting = oven.cycleSetting();
        play(level, pos, SoundEvents.STONE_BUTTON_CLICK_ON, 0.45f, 1.0f + 0.12f * setting);
        // Action-bar message showing the setpoint in Celsius and the time percentage; Locale.ROOT
        // keeps the digit formatting independent of the server locale.
        player.displayClientMessage(Component.translatable("message.create_stats.oven.setting",
                        OvenThermal.setpointCelsius(setting),
                        String.format(Locale.ROOT, "%d", OvenThermal.TIME_PERCENT[setting])),
                true);
        return InteractionResult.CONSUME;
    }

    private InteractionResult pressStart(OvenBE oven, Level level, BlockPos pos, Player player) {
        // The button is marked pressed before toggling, whether or not baking can then actually
        // run.
        oven.markPressed(BUTTON_START);
        // toggleStart reports the new on state, which sets the click pitch (1.4 on, 0.9 off) and
        // the message chosen by announceState.
        boolean on = oven.toggleStart();
        play(level, pos, on ? SoundEvents.STONE_BUTTON_CLICK_ON : SoundEvents.STONE_BUTTON_CLICK_OFF,
                0.5f, on ? 1.4f : 0.9f);
        announceState(oven, player, on);
        return InteractionResult.CONSUME;
    }

    private InteractionResult pressLamp(OvenBE oven, Level level, BlockPos pos) {
        // Same pattern as start, but with a lever click and no message; only the pitch tells on
        // (1.3) from off (0.9).
        oven.markPressed(BUTTON_LAMP);
        boolean on = oven.toggleLamp();
        play(level, pos, SoundEvents.LEVER_CLICK, 0.35f, on ? 1.3f : 0.9f);
        return InteractionResult.CONSUME;
    }

    private InteractionResult useShelf(OvenBE oven, Level level, BlockPos pos, Player player,
                                       ItemStack held) {
        // Finished items come out first. Otherwise, sneaking unloads raw items,
        // a held item is loaded (or its refusal reported), and anything else
        // closes the door.
        List<ItemStack> batches = oven.unloadFinished();
        // Every finished batch goes to the player in one click; placeItemBackInInventory drops
        // anything that does not fit near the player.
        if (!batches.isEmpty()) {
            for (ItemStack b : batches) player.getInventory().placeItemBackInInventory(b);
            play(level, pos, SoundEvents.ITEM_PICKUP, 0.5f, 1.15f);
            return InteractionResult.CONSUME;
        }
        // Sneaking takes raw items only when some are loaded; with nothing raw on the shelf it
        // falls through to the loading and door steps below.
        if (player.isShiftKeyDown()) {
            ItemStack raw = oven.unloadRaw();
            if (!raw.isEmpty()) {
                player.getInventory().placeItemBackInInventory(raw);
                play(level, pos, SoundEvents.ITEM_PICKUP, 0.5f, 1.05f);
                return InteractionResult.CONSUME;
            }
        }
        if (!held.isEmpty()) {
            // checkLoad decides before load touches anything, so a refused stack is left exactly
            // as it is.
            OvenBE.Refusal refusal = oven.checkLoad(held);
            if (refusal == OvenBE.Refusal.NONE) {
                // load returns how many items it accepted, which may be fewer than the held count;
                // only that many are removed from the hand.
                int took = oven.load(held);
                // Creative players keep their stack.
                if (took > 0 && !player.getAbilities().instabuild) held.shrink(took);
                play(level, pos, SoundEvents.COMPOSTER_FILL, 0.55f, 1.1f);
                return InteractionResult.CONSUME;
            }
            // A wrong item while something is already loaded is not reported; the click falls
            // through and closes the door. Any other refusal, or a wrong item on an empty shelf,
            // shows its reason using refusal.key() with a low lever click.
            if (refusal != OvenBE.Refusal.WRONG_ITEM || oven.loaded().isEmpty()) {
                play(level, pos, SoundEvents.LEVER_CLICK, 0.3f, 0.5f);
                player.displayClientMessage(
                        Component.translatable("message.create_stats.oven." + refusal.key()), true);
                return InteractionResult.CONSUME;
            }
        }
        // Reached with an empty hand and nothing to unload, or with a wrong item on a loaded
        // shelf.
        oven.setDoorOpen(false);
        play(level, pos, SoundEvents.IRON_TRAPDOOR_CLOSE, 0.5f, 1.1f);
        return InteractionResult.CONSUME;
    }

    private InteractionResult useDoor(OvenBE oven, Level level, BlockPos pos) {
        // Flips the block entity's door flag; opening plays a lower trapdoor pitch (0.9) than
        // closing (1.1).
        boolean open = !oven.isDoorOpen();
        oven.setDoorOpen(open);
        play(level, pos, open ? SoundEvents.IRON_TRAPDOOR_OPEN : SoundEvents.IRON_TRAPDOOR_CLOSE,
                0.5f, open ? 0.9f : 1.1f);
        return InteractionResult.CONSUME;
    }

    /** Action-bar state line after a start toggle: baking, preheating (with
     *  the time to setpoint), or the refusal reason. */
    private void announceState(OvenBE oven, Player player, boolean on) {
        // Switching off needs no further checks.
        if (!on) {
            player.displayClientMessage(Component.translatable("message.create_stats.oven.off"), true);
            return;
        }
        // After switching on, checkRun says whether baking can go ahead now. COLD is shown as
        // preheating, with preheatTicks formatted by OvenBE.clock; any other refusal uses its own
        // key.
        OvenBE.Refusal refusal = oven.checkRun();
        if (refusal == OvenBE.Refusal.NONE) {
            player.displayClientMessage(Component.translatable("message.create_stats.oven.baking"), true);
        } else if (refusal == OvenBE.Refusal.COLD) {
            player.displayClientMessage(Component.translatable("message.create_stats.oven.preheating",
                    OvenBE.clock(oven.preheatTicks())), true);
        } else {
            player.displayClientMessage(Component.translatable("message.create_stats.oven." + refusal.key()), true);
        }
    }

    // ------------------------------------------------------------------
    // Finish ding
    // ------------------------------------------------------------------

    /** Bell sound plus, on the server, two small cloud puffs at the oven's front. */
    public static void playDing(Level level, BlockPos pos) {
        // The bell plays on whichever side calls. Particles need a server level, and they are sent
        // only while the block at pos is still an oven, because its FACING places them.
        play(level, pos, SoundEvents.NOTE_BLOCK_BELL.value(), 0.5f, 1.4f);
        if (!(level instanceof ServerLevel sl)) return;
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof OvenBlock)) return;
        // Two puffs at authored x 5 and 11, height 11.9 and depth 0.9, just behind the front face
        // and rotated to the oven's facing; each sends 2 cloud particles with a small spread.
        for (double lx : new double[]{5.0, 11.0}) {
            Vec3 p = fromAuthoredFrame(state, pos, lx, 11.9, 0.9);
            sl.sendParticles(ParticleTypes.CLOUD, p.x, p.y, p.z, 2, 0.05, 0.02, 0.05, 0.005);
        }
    }

    private static void play(Level level, BlockPos pos, SoundEvent sound, float volume, float pitch) {
        // On a server level, a null player sends the sound to every nearby player, including the
        // one who clicked.
        level.playSound(null, pos, sound, SoundSource.BLOCKS, volume, pitch);
    }

    // ------------------------------------------------------------------
    // Authored-frame helpers (16px units)
    // ------------------------------------------------------------------

    /** Authored local (16px) offset -> block-local space rotated for {@code facing}. */
    public static Vec3 fromAuthoredFrameLocal(BlockState state, double lx, double ly, double lz) {
        // Maps an authored point to block-local units 0..1 with the same rotation as rotateBox.
        // Example: authored (5, 11.9, 0.9) facing WEST gives (0.05625, 0.74375, 0.6875).
        Vec3 u = switch (state.getValue(FACING)) {
            case SOUTH -> new Vec3(1 - lx / 16d, ly / 16d, 1 - lz / 16d);
            case WEST  -> new Vec3(lz / 16d, ly / 16d, 1 - lx / 16d);
            case EAST  -> new Vec3(1 - lz / 16d, ly / 16d, lx / 16d);
            default    -> new Vec3(lx / 16d, ly / 16d, lz / 16d);
        };
        return u;
    }

    /** Authored local (16px) position -> world space, rotated for {@code facing}. */
    public static Vec3 fromAuthoredFrame(BlockState state, BlockPos pos,
                                         double lx, double ly, double lz) {
        Vec3 u = fromAuthoredFrameLocal(state, lx, ly, lz);
        // Adds the block's corner to the rotated local offset.
        return new Vec3(pos.getX() + u.x, pos.getY() + u.y, pos.getZ() + u.z);
    }

    /** The face opposite the oven's facing. */
    public static Direction wireFace(BlockState state) {
        // This is the oven's back, since FACING points out of the front.
        return state.getValue(FACING).getOpposite();
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos,
                                   net.minecraft.world.level.block.Block block, BlockPos from, boolean moving) {
        // Calls the superclass first, then, on the server, forwards only whether any neighbour
        // powers the block, not how strongly.
        super.neighborChanged(state, level, pos, block, from, moving);
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof OvenBE oven)
            oven.onRedstone(level.hasNeighborSignal(pos));
    }

    /**
     * A comparator output is always offered; its level comes from the block entity.
     */
    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) { return true; }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        // Reads 0 when the block entity is missing or is not an OvenBE.
        return level.getBlockEntity(pos) instanceof OvenBE oven ? oven.comparatorSignal() : 0;
    }

    // ------------------------------------------------------------------
    // Tooltip, lifecycle, ticker
    // ------------------------------------------------------------------

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        // The second spec shows the temperature range, from setting 0 up to the highest setting,
        // settings() - 1.
        CreateStatsTooltipHelper.addBlockTooltip(tooltip, "block.create_stats.oven",
                List.of(CreateStatsTooltipHelper.spec("tooltip.create_stats.oven_draw", 128, 4),
                        CreateStatsTooltipHelper.spec("tooltip.create_stats.oven_temps",
                                OvenThermal.setpointCelsius(0),
                                OvenThermal.setpointCelsius(OvenThermal.settings() - 1))));
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Only a real block change drops things; a state-only change such as toggling OPEN or LIT
        // keeps the same block and must not empty the oven.
        if (!state.is(newState.getBlock())) {
            // This runs before super.onRemove removes the block entity, so the wires and contents
            // can still be reached; wires are released before the contents are dropped.
            if (!level.isClientSide() && level.getBlockEntity(pos) instanceof OvenBE oven) {
                oven.dropWiresAndUnlinkAll();
                oven.dropContents();
            }
        }
        super.onRemove(state, level, pos, newState, moving);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Created through the registered OVEN type, which is the same type getTicker checks.
        return ModBlockEntities.OVEN.create(pos, state);
    }

    /** Server-side ticker only. */
    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // The client gets no ticker. On the server the cast is guarded by the type check, so only
        // OVEN block entities reach serverTick.
        return type == ModBlockEntities.OVEN.get() && !level.isClientSide()
                ? (lvl, p, s, be) -> ((OvenBE) be).serverTick()
                : null;
    }
}
