/*
 * Models a three-pole contactor hung on a girder. Redstone on two coil sides moves a left and a
 * right blade, and ContactorLogic turns the blade flags plus the form flag into the closed state
 * of each pole. Neighbour changes, placement and scheduled ticks all run followCoils, which holds
 * back changes inside a blade's dwell time (kept in the block entity), writes the new flags into
 * the block state and tells the block entity which poles to rebuild. Facing and spin together fix
 * the coil sides, the shape and how rotation and mirroring remap the block.
 */
package com.alsator.block;

import com.alsator.blockentity.ContactorBE;
import com.alsator.contactor.ContactorFrame;
import com.alsator.contactor.ContactorLogic;
import com.alsator.contactor.ContactorStuds;
import com.alsator.registry.ModBlockEntities;
import com.alsator.registry.ModSounds;
import com.simibubi.create.content.equipment.wrench.IWrenchable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.SignalGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A girder-mounted contactor with three poles. Redstone on its two coil sides moves the
 * left and right blades; the normally-closed form inverts how the blades map to the poles.
 * A wrench flips the form between normally open and normally closed.
 */
public class ContactorBlock extends Block implements EntityBlock, IWrenchable, GirderMounting.Fixture {

    /**
     * Points away from the girder that holds the contactor; canSurvive looks for support on the
     * opposite side.
     */
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    /** Quarter-turn (0-3) of the contactor around its facing. */
    public static final IntegerProperty SPIN = IntegerProperty.create("spin", 0, 3);
    /** Whether the LEFT blade is currently pulled in. Driven by {@link #followCoils}. */
    public static final BooleanProperty LEFT = BooleanProperty.create("left");
    /** Whether the RIGHT blade is currently pulled in. */
    public static final BooleanProperty RIGHT = BooleanProperty.create("right");
    /** Normally-closed form. */
    public static final BooleanProperty NORMALLY_CLOSED = BooleanProperty.create("normally_closed");

    /**
     * Pull-in plays slightly louder than drop-out; playArmature picks one of these per blade that
     * moved.
     */
    private static final float PULL_IN_VOLUME = 0.55F;
    private static final float DROP_OUT_VOLUME = 0.48F;

    public ContactorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A fresh contactor faces north, has no spin, both blades out and the normally-open form.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(SPIN, 0)
                .setValue(LEFT, false)
                .setValue(RIGHT, false)
                .setValue(NORMALLY_CLOSED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, SPIN, LEFT, RIGHT, NORMALLY_CLOSED);
    }

    /** The effective quarter-turn index (0-3) for a state, from its facing and spin. */
    public static int spin(BlockState state) {
        // Facing and stored spin are combined by ContactorFrame, so the same SPIN value can mean a
        // different turn on a different face. Every geometry helper here reads this value, not
        // SPIN directly.
        return ContactorFrame.effectiveSpin(state.getValue(FACING), state.getValue(SPIN));
    }

    /** Whether this state's single pole is currently closed, given the blade flags and the form. */
    public static boolean poleClosed(BlockState state, int pole) {
        // Any state of another block counts as every pole open, so callers may pass an arbitrary
        // neighbour state.
        return state.getBlock() instanceof ContactorBlock
                && ContactorLogic.poleClosed(pole,
                        state.getValue(LEFT), state.getValue(RIGHT),
                        state.getValue(NORMALLY_CLOSED));
    }

    /** All three pole states of a contactor state. */
    public static boolean[] poles(BlockState state) {
        boolean[] closed = new boolean[3];
        // Poles are indexed 0 to 2, the same indices that changedPoles packs into its bitmask.
        for (int pole = 0; pole < 3; pole++) closed[pole] = poleClosed(state, pole);
        return closed;
    }

    /** World side for a coil side index (0 = left, otherwise right), via the facing/spin geometry. */
    public static Direction side(BlockState state, int sideIndex) {
        Direction facing = state.getValue(FACING);
        // Any index other than 0 is treated as the right coil, so callers loop over 0 and 1.
        return sideIndex == 0
                ? ContactorFrame.leftOf(facing, spin(state))
                : ContactorFrame.rightOf(facing, spin(state));
    }

    /** Whether a coil side is energised: a redstone signal from the neighbour on that side. */
    public static boolean coil(SignalGetter getter, BlockPos pos, BlockState state, int sideIndex) {
        // States of another block have no coils, which keeps followCoils from reading properties
        // that state lacks.
        if (!(state.getBlock() instanceof ContactorBlock)) return false;
        Direction side = side(state, sideIndex);
        // Reads the signal arriving from the block next to that coil side. Power reaching the
        // contactor from any other side has no effect on this coil.
        return getter.hasSignal(pos.relative(side), side);
    }

    /** Display name of the form: normally closed or normally open. */
    public static Component formName(boolean normallyClosed) {
        // Used for the wrench message; the caller passes the new form, not the old one.
        return Component.translatable(normallyClosed ? "create_stats.contactor.form.normally_closed"
                : "create_stats.contactor.form.normally_open");
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        // The contactor only listens to redstone; its pole states reach the outside through the
        // block entity and the comparator output, never as a redstone signal.
        return false;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter blockAccess, BlockPos pos, Direction side) {
        return 0;
    }

    @Override
    protected int getDirectSignal(BlockState state, BlockGetter blockAccess, BlockPos pos, Direction side) {
        return 0;
    }

    /** Redstone connects only on the two coil sides. */
    public boolean canConnectRedstone(BlockState state, BlockGetter level, BlockPos pos, @Nullable Direction side) {
        // Null means the caller asks without a side, and the answer is then no connection.
        if (side == null || !(state.getBlock() instanceof ContactorBlock)) return false;
        Direction coilSide = side(state, 0);
        // The left coil side and the side opposite it are the only sides that accept wires, so
        // redstone dust attaches just there.
        return side == coilSide || side == coilSide.getOpposite();
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block fromBlock, BlockPos fromPos, boolean isMoving) {
        super.neighborChanged(state, level, pos, fromBlock, fromPos, isMoving);
        // Blade changes happen only on the server; the client gets them through the block-state
        // update.
        if (level.isClientSide()) return;
        followCoils(level, pos, state);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
        super.onPlace(state, level, pos, oldState, isMoving);
        // If the old state is already this block, only properties changed (as happens when
        // followCoils or setForm write new flags), so no follow is armed. Otherwise every blade
        // flip would schedule yet another tick.
        if (level.isClientSide() || oldState.is(this)) return;
        // A placed contactor may already be energised - arm its first follow.
        level.scheduleTick(pos, this, 1);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Runs both for the first follow armed in onPlace and for the tick that followCoils
        // schedules when a dwell window ends.
        followCoils(level, pos, state);
    }

    /**
     * The coil tracker: each coil change moves the matching blade; changes inside a blade's
     * dwell window are held and picked up by a scheduled tick at the window's end.
     */
    public void followCoils(Level level, BlockPos pos, BlockState state) {
        if (!state.is(this)) return;
        // Without a block entity, the last move reads as Long.MIN_VALUE, so no dwell ever holds a
        // blade back.
        ContactorBE be = level.getBlockEntity(pos) instanceof ContactorBE c ? c : null;
        long now = level.getGameTime();
        // MAX_VALUE marks that neither blade has to wait; any WAIT replaces it with a real tick
        // count.
        int minWait = Integer.MAX_VALUE;
        boolean[] current = {state.getValue(LEFT), state.getValue(RIGHT)};
        // Copied so the loop can compare the planned flags with the old ones to detect which
        // blades moved.
        boolean[] next = current.clone();
        for (int i = 0; i < 2; i++) {
            boolean energised = coil(level, pos, state, i);
            long lastMove = be != null ? be.contactor().lastMoveTick(i) : Long.MIN_VALUE;
            switch (ContactorLogic.step(energised, current[i], lastMove, now)) {
                // When both blades are held, the tick is scheduled for the sooner end. For
                // example, 3 ticks left on the left blade and 5 on the right schedules a tick in
                // 3; the right blade is checked again then and reschedules itself.
                case WAIT -> minWait = Math.min(minWait, ContactorLogic.ticksToDwellEnd(lastMove, now));
                // The blade takes the coil's value: an energised coil pulls it in, an unpowered
                // coil lets it drop out.
                case MOVE -> next[i] = energised;
                default -> { }
            }
        }
        // Scheduled before the early return below, so a held change is still picked up even when
        // no blade moves on this call.
        if (minWait != Integer.MAX_VALUE) level.scheduleTick(pos, this, minWait);
        if (next[0] == current[0] && next[1] == current[1]) return;

        BlockState newState = state.setValue(LEFT, next[0]).setValue(RIGHT, next[1]);
        // Neighbours are updated as well, so blocks around the contactor react to the new blade
        // flags.
        level.setBlock(pos, newState, Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
        if (be != null) {
            be.invalidatePoles(changedPoles(state, newState)); // rebuild only the poles whose state moved, not the whole contactor
            // Only blades that actually moved start a new dwell window; an unmoved blade keeps its
            // old timestamp.
            for (int i = 0; i < 2; i++) if (next[i] != current[i]) be.contactor().recordMove(i, now);
        }
        // One armature sound per moved blade, so two blades switching on the same tick play two
        // sounds.
        for (int i = 0; i < 2; i++) if (next[i] != current[i]) playArmature(level, pos, next[i]);
    }

    /** The bitmask of poles whose closed state differs between two contactor states. */
    static int changedPoles(BlockState before, BlockState after) {
        // Bit n is set when pole n changed. For example, if poles 0 and 2 flip and pole 1 stays,
        // the result is 0b101 = 5.
        int changed = 0;
        for (int pole = 0; pole < 3; pole++)
            if (poleClosed(before, pole) != poleClosed(after, pole)) changed |= 1 << pole;
        return changed;
    }

    private static void playArmature(Level level, BlockPos pos, boolean pullIn) {
        // nextFloat lies in [0, 1), so the pitch varies within [0.97, 1.03) around normal.
        float pitch = 1.0F + (level.random.nextFloat() - 0.5F) * 0.06F;
        level.playSound(null, pos,
                pullIn ? ModSounds.CONTACTOR_PULL_IN.get() : ModSounds.CONTACTOR_DROP_OUT.get(),
                SoundSource.BLOCKS, pullIn ? PULL_IN_VOLUME : DROP_OUT_VOLUME, pitch);
    }

    /** Force the form; returns whether it changed. Records a move on both blades so their dwell restarts. */
    public boolean setForm(Level level, BlockPos pos, BlockState state, boolean normallyClosed) {
        // Returns false for another block or when the form already matches, so callers can skip
        // feedback.
        if (!state.is(this) || state.getValue(NORMALLY_CLOSED) == normallyClosed) return false;
        BlockState newState = state.setValue(NORMALLY_CLOSED, normallyClosed);
        // Changing the form changes which poles are closed without any blade moving, so the state
        // is written at once.
        level.setBlock(pos, newState, Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
        if (level.getBlockEntity(pos) instanceof ContactorBE be) {
            be.invalidatePoles(changedPoles(state, newState));
            be.contactor().recordMove(0, level.getGameTime());
            // Both dwells restart from the switch tick, so neither blade can follow its coil right
            // after the flip.
            be.contactor().recordMove(1, level.getGameTime());
        }
        return true;
    }

    // --- Wrench ---

    /** Wrench = flip the form (NC/NO). */
    @Override
    public InteractionResult onWrenched(BlockState state, UseOnContext context) {
        Level level = context.getLevel();
        // The client only reports success; the form change and the message happen on the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        BlockPos pos = context.getClickedPos();
        // The old state's flag is inverted, so each wrench use toggles the form.
        if (setForm(level, pos, state, !state.getValue(NORMALLY_CLOSED))) {
            IWrenchable.playRotateSound(level, pos);
            Player player = context.getPlayer();
            // The old state is still in hand, so inverting its flag names the new form. The
            // message goes to the action bar.
            if (player != null) player.displayClientMessage(Component.translatable(
                    "create_stats.contactor.form_set", formName(!state.getValue(NORMALLY_CLOSED))).withStyle(ChatFormatting.GRAY), true);
        }
        // Success is reported even when setForm changed nothing, so the wrench use is always
        // consumed.
        return InteractionResult.SUCCESS;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                              InteractionHand hand, BlockHitResult hit) {
        // Any held item skips the block's own interaction, so the status readout below appears
        // only with an empty hand.
        if (!stack.isEmpty()) return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // The status goes to the action bar. Without a block entity, nothing is shown and the
        // click is still consumed.
        if (level.getBlockEntity(pos) instanceof ContactorBE be)
            player.displayClientMessage(be.status(), true);
        return InteractionResult.CONSUME;
    }

    // --- Geometry / survival ---

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The contactor faces out of the clicked face, so the girder that was clicked sits behind
        // it.
        Direction face = context.getClickedFace();
        return defaultBlockState()
                .setValue(FACING, face)
                .setValue(SPIN, ContactorFrame.spinFor(face, context.getHorizontalDirection()));
    }

    @Override
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        Direction facing = state.getValue(FACING);
        // Holding depends on the girder behind the contactor, checked from the girder's position
        // toward the contactor.
        return GirderMounting.holds(level, pos.relative(facing.getOpposite()), facing);
    }

    @Override
    public boolean isBackedBy(BlockState state, Direction backingSide) {
        // The contactor counts as backed only from the side opposite its facing, which is where
        // the girder sits.
        return state.getValue(FACING) == backingSide.getOpposite();
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Any neighbour change re-checks support, and a contactor without support turns into air.
        return canSurvive(state, level, pos) ? state : Blocks.AIR.defaultBlockState();
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The shape comes from the stud layout for this facing and effective spin, so it turns
        // with the block.
        return ContactorStuds.shape(state.getValue(FACING), spin(state));
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        Direction facing = state.getValue(FACING);
        if (facing.getAxis() != Direction.Axis.Y) {
            // A wall-facing contactor turns with its facing; the stored spin stays, since
            // effectiveSpin accounts for the facing.
            return state.setValue(FACING, rotation.rotate(facing));
        }
        // Ceiling/floor: the face axis is pinned; rotate the top's heading instead.
        return state.setValue(SPIN, spinWithTop(facing, rotation.rotate(ContactorFrame.topOf(facing, spin(state)))));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        Direction facing = state.getValue(FACING);
        if (facing.getAxis() != Direction.Axis.Y) {
            // Side facings are mirrored as the rotation the mirror implies for that facing.
            return state.rotate(mirror.getRotation(facing));
        }
        // On floor or ceiling, the top direction is mirrored and converted back to a spin, as in
        // rotate.
        return state.setValue(SPIN, spinWithTop(facing, mirror.mirror(ContactorFrame.topOf(facing, spin(state)))));
    }

    private static int spinWithTop(Direction face, Direction top) {
        // Searches all four spins for the one whose top matches; if none matches, spin 0 is used.
        for (int s = 0; s < 4; s++) if (ContactorFrame.topOf(face, s) == top) return s;
        return 0;
    }

    // --- Block entity ---

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Runs only when the block really goes away, not when followCoils or setForm only change
        // properties, and only on the server.
        if (state.getBlock() != newState.getBlock() && !level.isClientSide()
                && level.getBlockEntity(pos) instanceof ContactorBE be) {
            // Done before super, which removes the block entity and with it the studs' wire
            // record.
            be.dropAllStudWires(); // plugged studs give their cables back
        }
        super.onRemove(state, level, pos, newState, isMoving);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ContactorBE(ModBlockEntities.CONTACTOR.get(), pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Other block entity types get no ticker; client and server each run their own static tick
        // on the contactor entity.
        if (type != ModBlockEntities.CONTACTOR.get()) return null;
        return level.isClientSide()
                ? (l, p, s, be) -> ContactorBE.clientTick(l, p, s, (ContactorBE) be)
                : (l, p, s, be) -> ContactorBE.serverTick(l, p, s, (ContactorBE) be);
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        // The comparator level comes from the block entity's contactor; 0 without one.
        return level.getBlockEntity(pos) instanceof ContactorBE be ? be.contactor().comparatorLevel() : 0;
    }
}
