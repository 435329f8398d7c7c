/*
 * A redstone switch block whose state holds a facing and one or two contact flags, with its
 * redstone output worked out from those flags. A right-click on the server picks a gang from the
 * hit point. setContacts then stores the new state, plays the click, updates the blocks around the
 * switch and its mount, and lets the SwitchBE drop its branch and push the gate state to linked
 * fixtures. Subclasses change the sound, the per-tick behaviour and the goggle lines through the
 * protected and public hooks. Support is rechecked on every shape update, and the block turns to
 * air once GirderMounting no longer holds it.
 */
package com.alsator.block;

import com.alsator.blockentity.SwitchBE;
import com.alsator.registry.ModBlockEntities;
import com.alsator.util.CreateStatsTooltipHelper;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Girder-mounted redstone switch with one or two gangs of contacts.
 * Toggling a gang plays the body's click, updates neighbours and tells
 * the block entity that the contacts moved.
 */
public class SwitchBlock extends Block implements EntityBlock, GirderMounting.Fixture {

    /**
     * The sound a switch body clicks with, at one pitch when switched on
     * and another when switched off.
     *
     * @param sound which vanilla click labels the body
     * @param volume click volume
     * @param pitchOn pitch when the contacts close
     * @param pitchOff pitch when the contacts open
     */
    public enum Click {
        /**
         * Each constant passes sound, volume, on-pitch and off-pitch in that order; ROCKER and
         * DOLLY share the lever click and differ only in volume and pitch.
         */
        ROCKER(SoundEvents.LEVER_CLICK, 0.34f, 0.62f, 0.52f),
        DOLLY(SoundEvents.LEVER_CLICK, 0.30f, 1.45f, 1.2f),
        ISOLATOR(SoundEvents.IRON_TRAPDOOR_CLOSE, 0.30f, 0.85f, 0.7f),
        STOP(SoundEvents.STONE_BUTTON_CLICK_ON, 0.42f, 0.62f, 0.9f);

        private final SoundEvent sound;
        private final float volume;
        private final float pitchOn;
        private final float pitchOff;

        Click(SoundEvent sound, float volume, float pitchOn, float pitchOff) {
            this.sound = sound;
            this.volume = volume;
            this.pitchOn = pitchOn;
            this.pitchOff = pitchOff;
        }

        /**
         * The null player means no one is left out of hearing it; the pitch follows live, so DOLLY
         * closing plays at 1.45 and opening at 1.2.
         */
        void play(Level level, BlockPos pos, boolean live) {
            level.playSound(null, pos, sound, SoundSource.BLOCKS, volume, live ? pitchOn : pitchOff);
        }
    }

    /** The side the switch faces; it is mounted on the block behind that side. */
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    /** First gang's contacts closed. False by default. */
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    /**
     * Second gang's contacts, on the body's flank — two-gang bodies
     * only. False by default, inert on every other body.
     */
    public static final BooleanProperty POWERED_B = BooleanProperty.create("powered_b");

    /**
     * The shape is drawn for an upward facing; getShape rotates it to the current facing on every
     * call.
     */
    private final VoxelShape upShape;

    /**
     * Fixed per block instance; it decides whether clicks can reach POWERED_B and whether
     * getSignal splits its output by flank.
     */
    private final boolean twoGang;
    private final Click click;

    /**
     * @param upShape collision/selection shape when facing up
     * @param twoGang whether the body has a second gang of contacts
     * @param click which vanilla sound labels the body
     */
    public SwitchBlock(BlockBehaviour.Properties properties, VoxelShape upShape, boolean twoGang, Click click) {
        super(properties);
        this.upShape = upShape;
        this.twoGang = twoGang;
        this.click = click;
        // All three properties get defaults here, so a freshly placed state is open on both gangs.
        this.registerDefaultState(this.defaultBlockState().setValue(FACING, Direction.NORTH)
            .setValue(POWERED, false).setValue(POWERED_B, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // POWERED_B is registered on every body, so single-gang states still carry it; nothing in
        // this class sets it for them, so there it stays false.
        builder.add(FACING, POWERED, POWERED_B);
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The clicked face becomes the facing; canSurvive checks the
        // block behind that face.
        return this.defaultBlockState().setValue(FACING, ctx.getClickedFace());
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Only the facing rotates the shape; the contact flags never change it.
        return LampShapes.rotate(this.upShape, state.getValue(FACING));
    }

    @Override
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        Direction facing = state.getValue(FACING);
        // The mount is the block one step behind the face, and GirderMounting.holds decides
        // whether it supports a fixture facing this way.
        return GirderMounting.holds(level, pos.relative(facing.getOpposite()), facing);
    }

    @Override
    public boolean isBackedBy(BlockState state, Direction side) {
        // Exactly one side counts as backed: the one whose opposite is the facing, which is the
        // side touching the mount.
        return state.getValue(FACING) == side.getOpposite();
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbourState,
        LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        // A change on any side rechecks support, not only a change on the mount side; returning
        // air removes the switch once it is unsupported.
        return this.canSurvive(state, level, pos) ? state : Blocks.AIR.defaultBlockState();
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
        BlockHitResult hit) {
        // The client only reports success; every state change happens on the server.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // Two-gang bodies toggle the gang on the clicked half; single
        // gang bodies always toggle the first.
        BooleanProperty gang =
            this.twoGang && this.isSecondGang(state, pos, hit.getLocation()) ? POWERED_B : POWERED;
        // The current state is passed in, so setContacts flips exactly one property and leaves the
        // other gang as it was.
        this.setContacts(level, pos, state, gang, !state.getValue(gang));
        return InteractionResult.CONSUME;
    }

    /**
     * Closes or opens one gang's contacts: stores the state, plays the
     * contact sound, updates neighbours and notifies the block entity.
     *
     * @param level the level
     * @param pos the body position
     * @param state the body state
     * @param gang which gang's contacts move
     * @param on the contacts' new condition
     */
    protected final void setContacts(Level level, BlockPos pos, BlockState state, BooleanProperty gang,
        boolean on) {
        // The block is written before the sound, the neighbour updates and the block entity
        // notice, so every later step reads the new contacts; a neighbour asking getSignal earlier
        // would see the old state.
        BlockState next = state.setValue(gang, on);
        level.setBlock(pos, next, Block.UPDATE_ALL);
        this.playContacts(level, pos, on);
        this.updateNeighbours(next, level, pos);
        // Runs last, once the new state is stored and the neighbours have been updated.
        this.onContactsMoved(level, pos);
    }

    /**
     * Plays the sound of the contacts moving; subclasses may use their
     * own sound.
     *
     * @param on the new contact condition
     */
    protected void playContacts(Level level, BlockPos pos, boolean on) {
        // This is the default body sound; TimeSwitchBlock overrides it with its own contact sound.
        this.click.play(level, pos, on);
    }

    /**
     * Per-tick hook for switch bodies. Default: nothing to do.
     *
     * @param level the level
     * @param pos the body position
     * @param state the body state
     * @param be the body's block entity
     */
    public void tickSwitch(Level level, BlockPos pos, BlockState state, SwitchBE be) {
    }

    /**
     * Adds this body's lines for the Goggles. Default: adds none.
     *
     * @return whether the body added any lines
     */
    public boolean addGoggleLines(SwitchBE be, java.util.List<net.minecraft.network.chat.Component> tooltip,
        boolean isPlayerSneaking) {
        // Returning false tells the caller that no lines were added.
        return false;
    }

    /**
     * The hit point is taken relative to the block corner, so local coordinates run from 0 to 1.
     * The tested axis is east-west for up and down facings, and otherwise the axis of the facing
     * turned clockwise. The half lying toward that clockwise side is the second gang: facing
     * north, a hit at local x 0.7 picks POWERED_B and one at x 0.3 picks POWERED.
     */
    private boolean isSecondGang(BlockState state, BlockPos pos, Vec3 hit) {
        Direction facing = state.getValue(FACING);
        Vec3 local = hit.subtract(pos.getX(), pos.getY(), pos.getZ());
        Direction side = facing.getAxis() == Direction.Axis.Y ? Direction.EAST : facing.getClockWise();
        double along = switch (side.getAxis()) {
            case X -> local.x;
            case Y -> local.y;
            case Z -> local.z;
        };
        return side.getAxisDirection() == Direction.AxisDirection.POSITIVE ? along > 0.5 : along < 0.5;
    }

    /**
     * Contacts moved: the branch is invalidated and the new gate state
     * is pushed to the linked fixtures.
     *
     * @param level the level
     * @param pos the body position
     */
    protected void onContactsMoved(Level level, BlockPos pos) {
        // Does nothing if the block entity is missing or is of another type.
        if (level.getBlockEntity(pos) instanceof SwitchBE be) {
            be.invalidateBranch();
            be.pushGateToLinked();
        }
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return ModBlockEntities.SWITCH.create(pos, state);
    }

    @Override
    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
        BlockEntityType<T> type) {
        // There is no ticker on the client or for a block entity of another type; on the server
        // each tick goes to SwitchBE.tick.
        return level.isClientSide() || type != ModBlockEntities.SWITCH.get()
            ? null
            : (lvl, p, s, be) -> ((SwitchBE) be).tick();
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // The branch is invalidated only on the server, and only when the block itself goes away
        // rather than merely changing state, as it does when the contacts toggle. This happens
        // before super.onRemove removes the block entity.
        if (state.getBlock() != newState.getBlock() && !level.isClientSide()
            && level.getBlockEntity(pos) instanceof SwitchBE be) {
            be.invalidateBranch();
        }
        super.onRemove(state, level, pos, newState, moved);
    }

    /**
     * Updates the neighbours of the switch and of the block it is
     * mounted on.
     *
     * @param state the new body state
     * @param level the level
     * @param pos the body position
     */
    protected void updateNeighbours(BlockState state, Level level, BlockPos pos) {
        level.updateNeighborsAt(pos, this);
        // The mount is updated too, because getDirectSignal powers it strongly and that power has
        // to reach the blocks around the mount.
        level.updateNeighborsAt(pos.relative(state.getValue(FACING).getOpposite()), this);
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        // The switch is always a source, even with both gangs open, so redstone keeps asking it
        // for a signal.
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        if (!this.twoGang) {
            // A single-gang body gives the same 15 or 0 on every side.
            return state.getValue(POWERED) ? 15 : 0;
        }
        // Each gang powers its own flank: the first gang one side, the
        // second gang the other.
        Direction facing = state.getValue(FACING);
        // flank is the counter-clockwise side (west for up and down facings) and belongs to the
        // first gang; other is its opposite and belongs to the second gang. This matches
        // isSecondGang, which places the second gang on the clockwise half.
        Direction flank = facing.getAxis() == Direction.Axis.Y ? Direction.WEST : facing.getCounterClockWise();
        Direction other = flank.getOpposite();
        // side points from the asking block toward this one, so its opposite names the side of the
        // switch where the asker sits: facing north, a block to the west reads POWERED and one to
        // the east reads POWERED_B.
        Direction checked = side.getOpposite();

        if (checked == flank) {
            return state.getValue(POWERED) ? 15 : 0;
        }
        if (checked == other) {
            return state.getValue(POWERED_B) ? 15 : 0;
        }

        // Any other side: on if either gang is closed.
        return state.getValue(POWERED) || state.getValue(POWERED_B) ? 15 : 0;
    }

    /**
     * side equals FACING only when the asking block is the one behind the switch, its mount; that
     * block gets strong power 15 while either gang is closed, so it can pass power on to its own
     * neighbours.
     */
    @Override
    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        // Strong power only into the block the switch is mounted on.
        return (state.getValue(POWERED) || state.getValue(POWERED_B))
            && state.getValue(FACING) == side
            ? 15
            : 0;
    }

    /** @return whether either gang's contacts are closed */
    public static boolean isOn(BlockState state) {
        // Either gang counts, so a two-gang body with only POWERED_B closed is on.
        return state.getValue(POWERED) || state.getValue(POWERED_B);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> tooltip,
        TooltipFlag flag) {
        // The tooltip text is looked up by the item's description id.
        CreateStatsTooltipHelper.addBlockTooltip(tooltip, stack.getItem().getDescriptionId());
    }
}
