/*
 * Implements a toaster that faces one horizontal direction and has a front panel split into click
 * zones. useItemOn and useWithoutItem both lead to operate, which maps the hit into the
 * north-facing authoring frame through ToasterControls. On the client, operate reports success
 * without acting; on the server, it hands the click to one handler per control. Each handler
 * drives the ToasterBE block entity and answers with sounds at the block and action-bar messages
 * keyed under message.create_stats.toaster. The same authoring frame, in sixteenths, also places
 * the rotated hull shapes and the particles, so all three conversions must agree.
 */
package com.alsator.block;

import com.alsator.blockentity.ToasterBE;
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
import net.minecraft.server.level.ServerLevel;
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

/**
 * The toaster block: facing and lit state. A player click is decoded against where it landed
 * ({@link ToasterControls}) and dispatched to the block entity; declined clicks are answered
 * with a sound and an action-bar message.
 */
public class ToasterBlock extends HorizontalDirectionalBlock implements EntityBlock {

    /**
     * Shared with the parent class rather than declared anew, so the inherited rotate and mirror
     * handling and this block read the same property.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public static final int LIT_LEVEL = 5;

    /**
     * The hull, authored north-facing in sixteenths and rebuilt per facing with
     * {@link Block#box}. One entry per box, {x0,y0,z0,x1,y1,z1}.
     */
    private static final double[][] SHAPE_BOXES = {
            {1.85, 0, 2.75, 14.15, 1.45, 12.85},   // base
            {1.3, 1.45, 2.2, 14.7, 10.6, 13.4},    // body
            {1.6, 10.6, 2.5, 14.4, 11.58, 13.1},   // top deck
            {2.55, 4.3, 1.2, 4.65, 10.2, 2.2},     // lever stem
            {9.75, 6.35, 1.35, 12.85, 9.45, 2.2},  // dial stem
            {5.05, 3.5, 1.78, 9.25, 5.2, 2.2},     // buttons
            {3.3, 1.45, 1.9, 12.7, 3.15, 2.2},     // tray, closed
            {4.4, 4.7, 13.4, 6.8, 5.5, 13.7},      // wire stub
    };

    /**
     * Built once at class load. SHAPE_BOXES must stay declared above this field, because static
     * fields initialise in source order and buildShapes would otherwise read null.
     */
    private static final Map<Direction, VoxelShape> SHAPES = buildShapes();

    public ToasterBlock(Properties properties) {
        super(properties);
        // A toaster starts facing north and unlit; placement overrides only FACING, so LIT always
        // starts false.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(LIT, false));
    }

    /**
     * Unions every authored box into one shape for each horizontal facing. Each case turns the box
     * about the block centre the same way fromAuthoredFrameLocal does. For EAST, authored z
     * becomes world x as 16 - z and authored x becomes world z, so the lever stem's z span
     * 1.2..2.2 lands at world x 13.8..14.8, on the east face. The bounds are swapped (16 - z1 as
     * the lower x) because Block.box needs each min below its max.
     */
    private static Map<Direction, VoxelShape> buildShapes() {
        Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            VoxelShape shape = Shapes.empty();
            for (double[] box : SHAPE_BOXES) {
                shape = Shapes.or(shape, switch (facing) {
                    case EAST -> Block.box(16 - box[5], box[1], box[0], 16 - box[2], box[4], box[3]);
                    case WEST -> Block.box(box[2], box[1], 16 - box[3], box[5], box[4], 16 - box[0]);
                    case SOUTH -> Block.box(16 - box[3], box[1], 16 - box[5], 16 - box[0], box[4], 16 - box[2]);
                    // NORTH, the authoring orientation, keeps the box as written; the loop only
                    // ever passes the four horizontal facings.
                    default -> Block.box(box[0], box[1], box[2], box[3], box[4], box[5]);
                });
            }
            shapes.put(facing, shape);
        }
        return shapes;
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        // The codec carries only the block Properties, through the one-argument constructor.
        return simpleCodec(ToasterBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here, or the setValue calls on FACING and LIT would
        // be rejected.
        builder.add(FACING, LIT);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The front turns toward the placer: a player looking north places a toaster facing south,
        // with its controls toward them.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Looked up by facing alone; LIT never changes the hull.
        return SHAPES.get(state.getValue(FACING));
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack held, BlockState state, Level level,
                                              BlockPos pos, Player player, InteractionHand hand,
                                              BlockHitResult hit) {
        // Any non-PASS outcome (CONSUME on the server, SUCCESS on the client) becomes a sided
        // success, so the item's own use is not tried.
        InteractionResult result = operate(state, level, pos, player, held, hit);
        if (result == InteractionResult.PASS) {
            // Empty-handed, fall through to useWithoutItem; a held item skips it so the
            // item's own use can run
            return held.isEmpty()
                    ? ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION
                    : ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Reached after useItemOn passes with an empty hand, so operate runs a second time with an
        // empty stack; a click that missed every zone passes again.
        return operate(state, level, pos, player, ItemStack.EMPTY, hit);
    }

    /**
     * Decodes the control zone under the hit and dispatches it to the block entity. A hit on
     * no control passes.
     */
    private InteractionResult operate(BlockState state, Level level, BlockPos pos,
                                      Player player, ItemStack held, BlockHitResult hit) {
        // zone is null for a click on any hull outside the seven control boxes, which leaves the
        // interaction to default handling.
        var zone = ToasterControls.zoneAt(state.getValue(FACING), pos, hit.getLocation());
        if (zone == null) {
            return InteractionResult.PASS;
        }
        // Without the block entity nothing can be operated, so the click passes instead of acting.
        if (!(level.getBlockEntity(pos) instanceof ToasterBE toaster)) {
            return InteractionResult.PASS;
        }
        // A non-toastable item at a slot it can't take from passes on to the item's own use
        if (zone.slot() >= 0 && declinesSlot(toaster, held, zone.slot())) {
            return InteractionResult.PASS;
        }
        // Returns before the switch, so the client never changes toaster state; only the server
        // runs the handlers below.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS; // answered by the server's sounds and messages
        }
        // The switch names every Zone constant, so a new control needs both a box in
        // ToasterControls and a case here.
        return switch (zone) {
            case LEVER -> pushLever(toaster, level, pos, player);
            case DIAL -> turnDial(toaster, level, pos, player);
            case BAGEL -> pressBagel(toaster, level, pos, player);
            case CANCEL -> pressCancel(toaster, level, pos, player);
            case TRAY -> pullTray(toaster, level, pos);
            case SLOT_A, SLOT_B -> useSlot(toaster, level, pos, player, held, zone.slot());
        };
    }

    private InteractionResult pushLever(ToasterBE toaster, Level level, BlockPos pos, Player player) {
        // pushDown reports why the lever would not latch. TRAY_OUT and RUNNING get their own
        // messages; any other refusal is reported as empty.
        var refused = toaster.pushDown();
        if (refused != ToasterBE.Refusal.NONE) {
            play(level, pos, SoundEvents.LEVER_CLICK, 0.3f, 0.5f);
            say(player, switch (refused) {
                case TRAY_OUT -> "tray_out";
                case RUNNING -> "latched";
                default -> "empty";
            });
            return InteractionResult.CONSUME;
        }
        play(level, pos, SoundEvents.LEVER_CLICK, 0.6f, 0.55f);
        play(level, pos, SoundEvents.IRON_TRAPDOOR_CLOSE, 0.35f, 1.8f);
        // the lever stays down even if the run is refused; say why
        var power = toaster.checkRun();
        if (power != ToasterBE.Refusal.NONE) {
            say(player, switch (power) {
                // A wired toaster short of power is reported as charging, an unwired one as not
                // wired.
                case NO_POWER -> toaster.isWired() ? "charging" : "not_wired";
                case SHED -> "shed";
                case GATED -> "gated";
                default -> "no_power";
            });
        }
        return InteractionResult.CONSUME;
    }

    private InteractionResult turnDial(ToasterBE toaster, Level level, BlockPos pos, Player player) {
        // Sneaking flips the argument passed to turnDial; when it reports a restart, the pop plays
        // before the dial click.
        boolean restarted = toaster.turnDial(!player.isShiftKeyDown());
        if (restarted) {
            playPop(level, pos);
        }
        play(level, pos, SoundEvents.STONE_BUTTON_CLICK_ON, 0.35f, 1.7f);
        // detent() is shown plus one, so detent 0 reads as 1; the stage name comes from a mode key
        // built from targetStage().
        player.displayClientMessage(Component.translatable(
                        "message.create_stats.toaster.browning",
                        toaster.detent() + 1,
                        Component.translatable("mode.create_stats.toaster.stage_" + toaster.targetStage())),
                true);
        return InteractionResult.CONSUME;
    }

    private InteractionResult pressBagel(ToasterBE toaster, Level level, BlockPos pos, Player player) {
        // markPressed takes 0 for the bagel button and 1 for cancel.
        toaster.markPressed(0);
        toaster.toggleBagel();
        // The pitch is read after the toggle, so turning bagel on clicks at 1.5 and turning it off
        // at 1.1.
        play(level, pos, SoundEvents.STONE_BUTTON_CLICK_ON, 0.4f, toaster.isBagel() ? 1.5f : 1.1f);
        say(player, toaster.isBagel() ? "bagel_on" : "bagel_off");
        return InteractionResult.CONSUME;
    }

    private InteractionResult pressCancel(ToasterBE toaster, Level level, BlockPos pos, Player player) {
        toaster.markPressed(1);
        // Cancel only acts while the lever is down; otherwise it gives the refusal click and
        // message.
        if (!toaster.isDown()) {
            play(level, pos, SoundEvents.LEVER_CLICK, 0.3f, 0.5f);
            say(player, "not_running");
            return InteractionResult.CONSUME;
        }
        playPop(level, pos);
        toaster.pop();
        say(player, "cancelled");
        return InteractionResult.CONSUME;
    }

    private InteractionResult pullTray(ToasterBE toaster, Level level, BlockPos pos) {
        // A tray click always toggles, with no refusal; the open or close sound follows the new
        // state.
        boolean open = !toaster.isTrayOpen();
        toaster.setTrayOpen(open);
        play(level, pos, open ? SoundEvents.BARREL_OPEN : SoundEvents.BARREL_CLOSE, 0.4f, 1.6f);
        return InteractionResult.CONSUME;
    }

    /**
     * A toastable item is loaded into the slot; anything else takes the slot's contents back.
     * Refusals are answered with a click and a message.
     */
    private InteractionResult useSlot(ToasterBE toaster, Level level, BlockPos pos,
                                      Player player, ItemStack held, int slot) {
        // An empty hand falls through to the unload path below; only a toastable item can load.
        if (!held.isEmpty() && ToasterBE.toastable(held)) {
            var refused = toaster.checkLoad(slot, held);
            if (refused != ToasterBE.Refusal.NONE) {
                play(level, pos, SoundEvents.LEVER_CLICK, 0.3f, 0.5f);
                say(player, refused == ToasterBE.Refusal.RUNNING ? "latched" : "slot_full");
                return InteractionResult.CONSUME;
            }
            // load returns how many items it took, and the held stack loses that many unless the
            // player is in creative. Loading more than one drops the pitch from 1.4 to 1.3.
            int loaded = toaster.load(slot, held);
            if (!player.getAbilities().instabuild) {
                held.shrink(loaded);
            }
            play(level, pos, SoundEvents.COMPOSTER_FILL, 0.5f, loaded > 1 ? 1.3f : 1.4f);
            return InteractionResult.CONSUME;
        }
        // any other hand (or an empty one) takes the slot's stack back
        ItemStack taken = toaster.unload(slot);
        if (!taken.isEmpty()) {
            // Anything that does not fit in the inventory is dropped at the player.
            player.getInventory().placeItemBackInInventory(taken);
            play(level, pos, SoundEvents.ITEM_PICKUP, 0.5f, 1.3f);
            return InteractionResult.CONSUME;
        }
        // nothing was taken: say why
        play(level, pos, SoundEvents.LEVER_CLICK, 0.3f, 0.5f);
        // An empty result while the lever is down is blamed on the latch; otherwise the slot
        // really was empty.
        say(player, toaster.isDown() ? "latched" : "slot_empty");
        return InteractionResult.CONSUME;
    }

    /** A held non-toastable item is declined at a slot while running or when the slot is empty. */
    private static boolean declinesSlot(ToasterBE toaster, ItemStack held, int slot) {
        // True makes operate pass, so the held item's own use runs. For example, a non-toastable
        // item at an empty slot with the lever up returns true. The same item at a filled slot
        // with the lever up returns false, and the click unloads that slot.
        return !held.isEmpty() && !ToasterBE.toastable(held)
                && (toaster.isDown() || toaster.slot(slot).isEmpty());
    }

    private static void say(Player player, String key) {
        // The true flag sends the text to the action bar instead of chat.
        player.displayClientMessage(Component.translatable("message.create_stats.toaster." + key), true);
    }

    /** The pop sound, plus cloud puffs over both slots when on the server and the toaster is still there. */
    public static void playPop(Level level, BlockPos pos) {
        // The two sounds play on either side; only the server spawns the puffs.
        play(level, pos, SoundEvents.IRON_TRAPDOOR_OPEN, 0.5f, 1.9f);
        play(level, pos, SoundEvents.AMETHYST_BLOCK_CHIME, 0.45f, 1.25f);
        if (level instanceof ServerLevel server) {
            BlockState state = level.getBlockState(pos);
            // This is a public method, so the block here may no longer be a toaster. Reading
            // FACING from another block's state would throw, so it stops after the sounds.
            if (!(state.getBlock() instanceof ToasterBlock)) {
                return;
            }
            // 10.2 and 5.8 are the x centres of SLOT_A (8.55..11.85) and SLOT_B (4.15..7.45). z
            // 7.8 is the centre of their 4.0..11.6 depth, and y 12 lies inside the slot boxes.
            for (double slotX : new double[] { 10.2, 5.8 }) { // slot centres in the authoring frame
                Vec3 top = fromAuthoredFrame(state, pos, slotX, 12.0, 7.8);
                // Four cloud particles per slot, spread along the world axes, not the toaster's.
                server.sendParticles(ParticleTypes.CLOUD, top.x, top.y, top.z,
                        4, 0.04, 0.02, 0.1, 0.01);
            }
        }
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Runs on the client for display only. An unlit toaster never smokes, and a lit one goes
        // on about one display tick in six.
        if (!state.getValue(LIT) || random.nextInt(6) != 0) {
            return;
        }
        // Smoke also needs the block entity to be heating with a target stage of 4 or more.
        if (level.getBlockEntity(pos) instanceof ToasterBE toaster
                && toaster.isHeating() && toaster.targetStage() >= 4) {
            // Picks one slot centre at random, at height 11.6, with z moved by up to one sixteenth
            // either way from 7.8.
            Vec3 top = fromAuthoredFrame(state, pos, random.nextBoolean() ? 10.2 : 5.8,
                    11.6, 7.8 + random.nextDouble() * 2 - 1);
            level.addParticle(ParticleTypes.SMOKE, top.x, top.y, top.z, 0, 0.012, 0);
        }
    }

    private static void play(Level level, BlockPos pos, SoundEvent sound, float volume, float pitch) {
        // With a null player the sound goes to everyone nearby, the clicking player included.
        level.playSound(null, pos, sound, SoundSource.BLOCKS, volume, pitch);
    }

    /**
     * A point in the authoring frame (north-facing, sixteenths) as a world position for this
     * block's facing.
     */
    public static Vec3 fromAuthoredFrame(BlockState state, BlockPos pos, double x, double y, double z) {
        // Adds the block's corner to the unit-cube point. For example, a north-facing toaster at
        // (10, 64, 20) maps authored (8, 16, 8) to (10.5, 65, 20.5).
        Vec3 local = fromAuthoredFrameLocal(state, x, y, z);
        return new Vec3(pos.getX() + local.x, pos.getY() + local.y, pos.getZ() + local.z);
    }

    /** A point in the authoring frame as a unit-cube point for the block's facing. */
    public static Vec3 fromAuthoredFrameLocal(BlockState state, double x, double y, double z) {
        // Divides by 16, then turns the point the same way buildShapes turns boxes; this undoes
        // ToasterControls.toAuthoredFrame. For example, facing EAST, authored (10.2, 12, 7.8)
        // becomes (1 - 0.4875, 0.75, 0.6375) = (0.5125, 0.75, 0.6375).
        double nx = x / 16, ny = y / 16, nz = z / 16;
        return switch (state.getValue(FACING)) {
            case EAST -> new Vec3(1 - nz, ny, nx);
            case WEST -> new Vec3(nz, ny, 1 - nx);
            case SOUTH -> new Vec3(1 - nx, ny, 1 - nz);
            default -> new Vec3(nx, ny, nz);
        };
    }

    /** The face the toaster's wire leaves from: the back. */
    public static Direction wireFace(BlockState state) {
        return state.getValue(FACING).getOpposite();
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block,
                                   BlockPos fromPos, boolean movedByPiston) {
        super.neighborChanged(state, level, pos, block, fromPos, movedByPiston);
        // Each neighbour update passes on whether the block now receives any redstone signal; the
        // block entity decides what a change means.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof ToasterBE toaster) {
            toaster.onRedstone(level.hasNeighborSignal(pos));
        }
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos,
                           BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof ToasterBE toaster) {
            // Gives the block entity the signal present at placement through adoptRedstone, not
            // onRedstone.
            toaster.adoptRedstone(level.hasNeighborSignal(pos));
        }
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        // With no block entity the comparator reads 0.
        return level.getBlockEntity(pos) instanceof ToasterBE toaster
                ? toaster.comparatorSignal() : 0;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        CreateStatsTooltipHelper.addBlockTooltip(tooltip, "block.create_stats.toaster", List.of(
                CreateStatsTooltipHelper.spec("tooltip.create_stats.toaster_draw",
                        80, 40, 2),
                CreateStatsTooltipHelper.spec("tooltip.create_stats.toaster_slots",
                        2),
                CreateStatsTooltipHelper.spec("tooltip.create_stats.toaster_dial",
                        7)
        ));
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos,
                            BlockState newState, boolean movedByPiston) {
        // Runs only on the server and only when the block itself is replaced, not on a state
        // change such as LIT toggling.
        if (!state.is(newState.getBlock()) && !level.isClientSide
                && level.getBlockEntity(pos) instanceof ToasterBE toaster) {
            // drop the wires and unlink before dropping the slot contents
            toaster.dropWiresAndUnlinkAll();
            // popResource spawns each returned stack as an item entity at the block.
            for (ItemStack slot : toaster.dropContents()) {
                popResource(level, pos, slot);
            }
        }
        // super runs last because it removes the block entity, which the steps above still read.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return ModBlockEntities.TOASTER.create(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // Other block entity types get no ticker; the casts below rely on this check.
        if (type != ModBlockEntities.TOASTER.get()) {
            return null;
        }
        // The client and the server each tick through their own method.
        return level.isClientSide
                ? (lvl, pos, st, be) -> ((ToasterBE) be).clientTick()
                : (lvl, pos, st, be) -> ((ToasterBE) be).serverTick();
    }
}
