/*
 * A wall-mounted breaker block that must sit on a sturdy face and declares facing, powered,
 * tripped, padlock and pass-through flags in its blockstate, while power handling lives in
 * MainBreakerBE. A right-click is routed by where it lands and whether the player sneaks: the
 * selector stud changes the mode, a sneak-click changes the padlock, and any other click throws
 * the breaker through the block entity, with sounds and sparks chosen from the result. Redstone
 * and comparator output are read from the blockstate and the block entity. A server-only ticker
 * drives serverTick, and removing the block drops the wires attached to its studs.
 */
package com.alsator.block;

import com.alsator.blockentity.MainBreakerBE;
import com.alsator.compat.ForeignSpools;
import com.alsator.item.CopperWireItem;
import com.alsator.power.MainBreakerStuds;
import com.alsator.registry.ModBlockEntities;
import com.alsator.util.CreateStatsTooltipHelper;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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

public class MainBreakerBlock extends Block implements EntityBlock {

    /**
     * These five properties are registered in createBlockStateDefinition; setValue on a property
     * missing from the definition would throw, so every property used here must be listed there.
     */
    public static final DirectionProperty FACING    = BlockStateProperties.FACING;
    public static final BooleanProperty   POWERED   = BlockStateProperties.POWERED;
    public static final BooleanProperty   TRIPPED   = BooleanProperty.create("tripped");
    public static final BooleanProperty   LOCKED    = BlockStateProperties.LOCKED;
    public static final BooleanProperty   PASSTHROUGH = BooleanProperty.create("passthrough");

    /**
     * Set once at construction and read by other code through isCreative; nothing in this class
     * branches on it.
     */
    private final boolean creative;

    /**
     * Builds the non-creative variant.
     */
    public MainBreakerBlock(BlockBehaviour.Properties props) {
        this(props, false);
    }

    public MainBreakerBlock(BlockBehaviour.Properties props, boolean creative) {
        super(props);
        this.creative = creative;
        // Every flag starts false and the block faces north; getStateForPlacement then replaces
        // FACING with the clicked face.
        registerDefaultState(defaultBlockState()
                .setValue(FACING, Direction.NORTH)
                .setValue(POWERED, false)
                .setValue(TRIPPED, false)
                .setValue(LOCKED, false)
                .setValue(PASSTHROUGH, false));
    }

    public boolean isCreative() { return creative; }

    //  Blockstate ──────────────────────────────────────────────────────────────

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING, POWERED, TRIPPED, LOCKED, PASSTHROUGH);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The clicked face points away from the surface clicked on, so canSurvive finds the
        // supporting block behind the breaker, opposite FACING.
        return defaultBlockState().setValue(FACING, ctx.getClickedFace());
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // One template shape, rotated to match FACING.
        return LampShapes.rotate(LampShapes.MAIN_BREAKER, state.getValue(FACING));
    }

    @Override
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        Direction f = state.getValue(FACING);
        // For example, with FACING=UP the support is the block below, and that block's top face
        // must be sturdy.
        BlockPos attach = pos.relative(f.getOpposite());
        return level.getBlockState(attach).isFaceSturdy(level, attach, f);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction dir, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Any neighbour change re-checks support, and the breaker becomes air once the block
        // behind it loses its sturdy face.
        return canSurvive(state, level, pos) ? state : Blocks.AIR.defaultBlockState();
    }

    //  Right-click: mode selector, padlock, throw ─────────────────────────────

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client returns at once; every toggle and message happens on the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (!(level.getBlockEntity(pos) instanceof MainBreakerBE be)) return InteractionResult.PASS;

        // This turns the world hit point into block-local coordinates for the selector test, e.g.
        // a hit at (10.4, 64.7, -3.2) on block (10, 64, -4) gives (0.4, 0.7, 0.8).
        Vec3 local = hit.getLocation().subtract(pos.getX(), pos.getY(), pos.getZ());

        // The selector is only tested when not sneaking, so a sneak-click anywhere on the block
        // reaches the padlock branch instead.
        if (!player.isSecondaryUseActive() && MainBreakerStuds.isOnSelector(state, local)) {
            if (state.getValue(LOCKED)) {
                level.playSound(null, pos, SoundEvents.CHAIN_HIT, SoundSource.BLOCKS, 0.7f, 0.75f);
                actionBar(player, "message.create_stats.main_breaker.padlocked");
                return InteractionResult.CONSUME;
            }
            // toggleMode returns the new mode, and the click pitch follows it: 1.5 for
            // pass-through, 1.1 for metered.
            boolean nowPassthrough = be.toggleMode();
            level.playSound(null, pos, SoundEvents.STONE_BUTTON_CLICK_ON, SoundSource.BLOCKS, 0.7f,
                    nowPassthrough ? 1.5f : 1.1f);
            actionBar(player, nowPassthrough
                    ? "message.create_stats.main_breaker.mode_passthrough"
                    : "message.create_stats.main_breaker.mode_metered");
            return InteractionResult.CONSUME;
        }

        // The padlock toggle does not check LOCKED first, so a locked breaker can always be
        // unlocked with a sneak-click.
        if (player.isSecondaryUseActive()) {
            boolean nowLocked = be.toggleLock();
            lockSound(level, pos, nowLocked);
            actionBar(player, nowLocked
                    ? "message.create_stats.main_breaker.locked"
                    : "message.create_stats.main_breaker.unlocked");
            return InteractionResult.CONSUME;
        }

        // A plain click leaves the outcome to the block entity. REFUSED reuses the padlock
        // feedback, CLOSE adds a light arc flash (4 sparks, which arcFlash treats as not
        // sustained), and any other outcome makes no sound.
        switch (be.toggle()) {
            case REFUSED -> {
                level.playSound(null, pos, SoundEvents.CHAIN_HIT, SoundSource.BLOCKS, 0.7f, 0.75f);
                actionBar(player, "message.create_stats.main_breaker.padlocked");
            }
            case RESET -> {
                resetSound(level, pos);
                actionBar(player, "message.create_stats.main_breaker.reset");
            }
            case CLOSE -> {
                throwSound(level, pos, true);
                if (level instanceof ServerLevel sl) {
                    arcFlash(sl, state.getValue(FACING), pos, 4, 0.02);
                }
            }
            case OPEN -> throwSound(level, pos, false);
            default -> { }
        }
        // Even a refused toggle consumes the click.
        return InteractionResult.CONSUME;
    }

    private static void actionBar(Player player, String key) {
        // The true flag shows the message on the action bar, not in chat.
        if (player instanceof ServerPlayer sp) sp.displayClientMessage(Component.translatable(key), true);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // While padlocked, returning SUCCESS ends the interaction with a message instead of
        // letting the wiring item act. While unlocked, SKIP_DEFAULT_BLOCK_INTERACTION passes
        // control to the item's own use and never reaches useWithoutItem, so a wire click cannot
        // throw the breaker.
        if (stack.getItem() instanceof CopperWireItem || ForeignSpools.isWiringItem(stack)) {
            if (state.getValue(LOCKED)) {
                if (!level.isClientSide()) {
                    actionBar(player, "message.create_stats.main_breaker.padlocked_wiring");
                }
                return ItemInteractionResult.SUCCESS;
            }
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        // For other items the default result falls through to useWithoutItem, so any held item can
        // still work the selector, padlock and throw.
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    //  Trip ──────────────────────────────────────────────────────────────────

    /** Trip effect: trapdoor and extinguish sounds plus a heavy arc flash. */
    public static void tripEffects(Level level, BlockPos pos, Direction facing) {
        // Called from outside this class. It passes 9 sparks to arcFlash, which counts as
        // sustained and so adds the larger crit burst and the smoke.
        level.playSound(null, pos, SoundEvents.IRON_TRAPDOOR_OPEN,  SoundSource.BLOCKS, 0.8f, 0.5f);
        level.playSound(null, pos, SoundEvents.FIRE_EXTINGUISH,     SoundSource.BLOCKS, 0.35f, 1.6f);
        if (level instanceof ServerLevel sl) arcFlash(sl, facing, pos, 9, 0.05);
    }

    //  Audio feedback ─────────────────────────────────────────────────────────

    private static void lockSound(Level level, BlockPos pos, boolean nowLocked) {
        // Locking uses higher pitches and a trapdoor close, unlocking lower pitches and an iron
        // door open.
        level.playSound(null, pos, SoundEvents.CHAIN_HIT, SoundSource.BLOCKS, 0.6f, nowLocked ? 1.3f : 0.9f);
        level.playSound(null, pos, nowLocked ? SoundEvents.IRON_TRAPDOOR_CLOSE : SoundEvents.IRON_DOOR_OPEN,
                SoundSource.BLOCKS, 0.42f, nowLocked ? 1.7f : 1.5f);
    }

    private static void resetSound(Level level, BlockPos pos) {
        // A quieter two-sound cue for the RESET outcome, kept apart from the three-sound throw.
        level.playSound(null, pos, SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 0.4f, 0.95f);
        level.playSound(null, pos, SoundEvents.COMPARATOR_CLICK,     SoundSource.BLOCKS, 0.3f, 1.25f);
    }

    //  Redstone - weak on all sides, strong on the facing side ────────────────

    @Override protected boolean isSignalSource(BlockState state) { return true; }

    /**
     * Weak power 15 on every side while the breaker is on and not tripped, otherwise 0.
     */
    @Override protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        return isMade(state) ? 15 : 0;
    }

    /**
     * Under the side convention vanilla wall switches use, a side equal to FACING strongly powers
     * the block the breaker is mounted on. This is why updateNeighbours also notifies around that
     * block.
     */
    @Override protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        return isMade(state) && state.getValue(FACING) == side ? 15 : 0;
    }

    @Override protected boolean hasAnalogOutputSignal(BlockState state) { return true; }

    @Override protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        // Comparator output is 0 when the breaker is open or tripped, the block entity is missing,
        // the rating or rate is not positive, or the mode is pass-through.
        if (!isMade(state)) return 0;
        if (!(level.getBlockEntity(pos) instanceof MainBreakerBE be)) return 0;
        if (state.getValue(PASSTHROUGH)) return 0; // pass-through: no comparator signal

        int rating = be.ratingFePerTick();
        if (rating <= 0) return 0;
        int rate = be.getRateFePerTick();
        if (rate <= 0) return 0;
        // Any positive rate gives at least 1, and the value scales to 15 at the full rating, e.g.
        // rate 500 with rating 1000 gives 1 + 7000/1000 = 8. Rates above the rating clamp to 15,
        // and the long math keeps rate*14 from overflowing.
        return (int) Math.min(15L, 1L + (long) rate * 14L / rating);
    }

    /**
     * The hasProperty checks make this return false, rather than throw, for states of other
     * blocks.
     */
    public static boolean isMade(BlockState state) {
        return state.hasProperty(POWERED) && state.getValue(POWERED)
                && state.hasProperty(TRIPPED) && !state.getValue(TRIPPED);
    }

    //  Neighbour updates ──────────────────────────────────────────────────────

    /** Notifies the neighbours of the breaker and of the block it is attached to. */
    public static void updateNeighbours(Level level, BlockPos pos, BlockState state) {
        // Both the breaker's own neighbours and the neighbours of its support block are told to
        // update, since strong power reaches the support block.
        var block = state.getBlock();
        level.updateNeighborsAt(pos, block);
        if (state.hasProperty(FACING)) {
            level.updateNeighborsAt(pos.relative(state.getValue(FACING).getOpposite()), block);
        }
    }

    //  Cleanup ────────────────────────────────────────────────────────────────

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Wires are dropped only when the block itself is replaced, not on a state change, and
        // only on the server. This runs before super.onRemove, which removes the block entity that
        // holds the wires.
        if (state.getBlock() != newState.getBlock() && !level.isClientSide()) {
            if (level.getBlockEntity(pos) instanceof MainBreakerBE be) {
                be.dropAllStudWires();
            }
        }
        super.onRemove(state, level, pos, newState, moving);
    }

    //  BlockEntity + tick ─────────────────────────────────────────────────────

    @Nullable @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // There is no ticker on the client. The server lambda checks the entity's class instead of
        // comparing the type argument.
        if (level.isClientSide()) return null;
        return (lvl, p, s, be) -> { if (be instanceof MainBreakerBE mb) mb.serverTick(); };
    }

    @Nullable @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The block entity comes from the registered MAIN_BREAKER type.
        return ModBlockEntities.MAIN_BREAKER.create(pos, state);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The tooltip text is looked up from the item's description id.
        CreateStatsTooltipHelper.addBlockTooltip(tooltip, stack.getItem().getDescriptionId());
    }

    //  Sound/visual helpers ────────────────────────────────────────────────────

    /** Open and close use the same sounds at different pitches. */
    private static void throwSound(Level level, BlockPos pos, boolean closingUp) {
        // Closing uses the lower pitch of each pair, so a close sounds heavier than an open.
        level.playSound(null, pos, SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS,
                0.55f, closingUp ? 0.62f : 0.82f);
        level.playSound(null, pos, SoundEvents.COMPARATOR_CLICK,    SoundSource.BLOCKS,
                0.34f, closingUp ? 0.72f : 1.05f);
        level.playSound(null, pos, SoundEvents.LEVER_CLICK,         SoundSource.BLOCKS,
                0.22f, closingUp ? 0.55f : 0.9f);
    }

    /** Electric sparks at every stud, nudged outward along the facing. */
    private static void arcFlash(ServerLevel level, Direction facing, BlockPos pos, int sparks, double spread) {
        // Each stud gets sparks at its anchor, pushed 0.03 along FACING so they appear just in
        // front of the face.
        for (MainBreakerStuds.Stud stud : MainBreakerStuds.Stud.values()) {
            Vec3 l = MainBreakerStuds.anchor(facing, stud);
            double x = pos.getX() + l.x + facing.getStepX() * 0.03;
            double y = pos.getY() + l.y + facing.getStepY() * 0.03;
            double z = pos.getZ() + l.z + facing.getStepZ() * 0.03;
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, x, y, z, sparks, 0.05, 0.05, 0.05, spread);
        }
        // Only callers passing more than 4 sparks, such as the trip effect, get 7 crits and a puff
        // of smoke; the close flash passes 4 and gets 3 crits and no smoke.
        boolean sustained = sparks > 4;
        level.sendParticles(ParticleTypes.CRIT,
                pos.getX() + 0.5 + facing.getStepX() * 0.3,
                pos.getY() + 0.5 + facing.getStepY() * 0.3,
                pos.getZ() + 0.5 + facing.getStepZ() * 0.3,
                sustained ? 7 : 3, 0.08, 0.08, 0.08, 0.0);
        if (sustained) {
            level.sendParticles(ParticleTypes.SMOKE,
                    pos.getX() + 0.5 + facing.getStepX() * 0.35,
                    pos.getY() + 0.5 + facing.getStepY() * 0.35,
                    pos.getZ() + 0.5 + facing.getStepZ() * 0.35,
                    4, 0.1, 0.1, 0.1, 0.01);
        }
    }
}
