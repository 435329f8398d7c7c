/*
 * Buffers one inserted stack and, on each server tick while the belt segment below moves, splits
 * it across the left, forward and right outputs relative to the belt's direction. Items enter
 * through the item handler exposed on top, which calls setStackToDistribute only while
 * canTakeItems reports an empty buffer. Each tick then calls routePendingStack, which offers the
 * stack first to sides whose flap filter matches it, then to sides with no filter, each pass
 * round-robin from one shared cursor. The configured overflow side is kept out of both passes and
 * only receives the remainder once the blocked counter reaches its limit. The buffer, cursor and
 * counter are saved and synced, so routing resumes where it stopped after a reload.
 */
package com.alsator.blockentity;

import com.alsator.registry.ModBlockEntities;
import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import com.simibubi.create.content.kinetics.belt.BeltHelper;
import com.simibubi.create.content.kinetics.belt.behaviour.DirectBeltInputBehaviour;
import com.simibubi.create.content.logistics.funnel.BeltFunnelBlock;
import com.simibubi.create.content.logistics.funnel.FunnelBlock;
import com.simibubi.create.content.logistics.tunnel.BrassTunnelBlockEntity;
import com.simibubi.create.content.logistics.tunnel.BrassTunnelFilterSlot;
import com.simibubi.create.content.logistics.tunnel.BrassTunnelModeSlot;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.SidedFilteringBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.INamedIconOptions;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollOptionBehaviour;
import com.simibubi.create.foundation.gui.AllIcons;
import com.simibubi.create.foundation.utility.BlockHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.createmod.catnip.lang.Lang;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Overflow Gate — a brass tunnel variant that buffers a single stack and distributes it
 * to the belt outputs around it while the belt below is moving.
 *
 * Outputs whose flap filter matches the stack are served first, then outputs without a
 * filter, each round-robin. If nothing could be distributed for OVERFLOW_DELAY_TICKS
 * ticks, the stack is sent to the user-chosen overflow side.
 */
public class OverflowGateBE extends BrassTunnelBlockEntity {

    /** Ticks a stack must stay undistributed before it is sent to the overflow side. */
    private static final int OVERFLOW_DELAY_TICKS = 20;

    // Buffered item awaiting distribution
    private ItemStack bufferedStack = ItemStack.EMPTY;
    /**
     * Exposed as the item capability for the top face and for side-less queries; it writes into
     * bufferedStack through setStackToDistribute.
     */
    final OverflowGateItemHandler tunnelHandler = new OverflowGateItemHandler(this);

    // Round-robin cursor for distributing across the valid outputs
    private int roundRobinCursor = 0;

    // Counts ticks this buffered stack has spent blocked before overflow
    private int blockedOutputTicks = 0;

    // User-configurable overflow flap: NONE / LEFT / FORWARD / RIGHT
    private ScrollOptionBehaviour<OverflowMode> overflowMode;
    /**
     * Set by createSidedFilter and read by getSideFilter, which treats a null value as no filter
     * on any side.
     */
    private SidedFilteringBehaviour overflowFiltering;

    public OverflowGateBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    // ──────────────────────────── Behaviours ────────────────────────────

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        selectionMode = new ScrollOptionBehaviour<>(SelectionMode.class,
                Component.translatable("create.logistics.when_multiple_outputs_available"), this,
                new BrassTunnelModeSlot());

        // The overflow flap option; getOverflowMode and getOverflowSide fall back to NONE and null
        // while this field is still null.
        overflowMode = new ScrollOptionBehaviour<>(OverflowMode.class,
                Component.translatable("create_stats.overflow_gate.mode_label"), this,
                new BrassTunnelModeSlot());
        overflowMode.onlyActiveWhen(this::hasDistributionBehaviour);
        behaviours.add(overflowMode);
    }

    @Override
    public void addBehavioursDeferred(List<BlockEntityBehaviour> behaviours) {
        super.addBehavioursDeferred(behaviours);
    }

    @Override
    protected SidedFilteringBehaviour createSidedFilter() {
        // Filter slots exist only on horizontal sides, which covers all three possible outputs;
        // makeFilter is applied to each slot's filter.
        overflowFiltering = new SidedFilteringBehaviour(this, new BrassTunnelFilterSlot(), this::makeFilter,
                side -> side.getAxis().isHorizontal());
        return overflowFiltering;
    }

    // ──────────────────────────── Tick ────────────────────────────

    @Override
    public void tick() {
        super.tick();

        // Routing runs only on the server; clients just mirror the state pushed by sendData.
        if (level == null || level.isClientSide) return;
        if (bufferedStack.isEmpty()) return;

        // A missing or stopped belt below pauses routing entirely, which also freezes the overflow
        // counter, because it only advances inside routePendingStack.
        BeltBlockEntity belt = BeltHelper.getSegmentBE(level, worldPosition.below());
        if (belt == null || belt.getSpeed() == 0) return;

        routePendingStack();
    }

    // ──────────────────────────── Save / Load ────────────────────────────

    @Override
    public void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        // These keys differ from the parent's, so both sets coexist in one tag; an empty buffer
        // round-trips through saveOptional and parseOptional as an empty stack.
        tag.put("OverflowGateStack", bufferedStack.saveOptional(registries));
        tag.putInt("OverflowGateCursor", roundRobinCursor);
        tag.putInt("OverflowGateBlockedTicks", blockedOutputTicks);
        super.write(tag, registries, clientPacket);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        bufferedStack = ItemStack.parseOptional(registries, tag.getCompound("OverflowGateStack"));
        // Missing keys read as zero, so a tag without them loads with a fresh cursor and counter.
        roundRobinCursor = tag.getInt("OverflowGateCursor");
        blockedOutputTicks = tag.getInt("OverflowGateBlockedTicks");
        super.read(tag, registries, clientPacket);
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // Drops cached capability lookups, so neighbours stop holding the handler of a removed
        // gate.
        invalidateCapabilities();
    }

    @Override
    public void destroy() {
        super.destroy();
        // Drops the buffered stack into the world so it is not lost when the gate goes, then
        // clears it so a second call cannot duplicate it.
        if (!bufferedStack.isEmpty()) {
            Block.popResource(level, worldPosition, bufferedStack);
            bufferedStack = ItemStack.EMPTY;
        }
    }

    // ──────────────────────────── Capabilities ────────────────────────────

    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.OVERFLOW_GATE.get(),
                (be, side) -> {
                    // Only the top face or a side-less query gets the handler; the horizontal
                    // output sides and the bottom expose no item capability.
                    if (side == null || side == Direction.UP) {
                        return be.tunnelHandler;
                    }
                    return null;
                });
    }

    // ──────────────────────────── Insertion ────────────────────────────

    public boolean hasDistributionBehaviour() {
        // Always true, so the overflow option that is gated on this is always active.
        return true;
    }

    /** Only accept when the buffer is empty. */
    public boolean canTakeItems() {
        // A gate holds at most one stack; new input is refused until routing or
        // grabAllStacksOfGroup empties the buffer.
        return bufferedStack.isEmpty();
    }

    public boolean canInsert(Direction side, ItemStack stack) {
        // Side and stack are ignored; acceptance depends only on the buffer being empty.
        return canTakeItems();
    }

    /**
     * Replaces the gate\'s single buffered stack, which tick() then distributes
     * while the belt below is moving.
     */
    public void setStackToDistribute(ItemStack stack, @Nullable Direction side) {
        // The stack is stored as given, not copied, and side is unused; resetting
        // blockedOutputTicks gives every new stack a full overflow delay.
        this.bufferedStack = stack;
        this.blockedOutputTicks = 0;
        sendData();
        setChanged();
    }

    public void setStackToDistribute(ItemStack stack) {
        setStackToDistribute(stack, null);
    }

    /**
     * Returns a copy of the buffered stack. Unless simulating, the buffer is cleared.
     */
    public List<ItemStack> grabAllStacksOfGroup(boolean simulate) {
        // An empty buffer yields an empty list, never a list holding an empty stack.
        if (bufferedStack.isEmpty()) {
            return Collections.emptyList();
        }

        // The caller gets a copy, so changing it leaves the buffer alone; a real grab also resets
        // the overflow counter and syncs the change.
        ItemStack stack = bufferedStack.copy();
        if (!simulate) {
            bufferedStack = ItemStack.EMPTY;
            blockedOutputTicks = 0;
            sendData();
            setChanged();
        }

        return Collections.singletonList(stack);
    }

    /** Delegates to grabAllStacksOfGroup. */
    public List<ItemStack> grabStoredStacks(boolean simulate) {
        return grabAllStacksOfGroup(simulate);
    }

    /** Returns the buffered stack directly. */
    public ItemStack getStoredStack() {
        return bufferedStack;
    }

    /** Returns the configured overflow mode, or NONE before the behaviours are set up. */
    public OverflowMode getOverflowMode() {
        return overflowMode == null ? OverflowMode.NONE : overflowMode.get();
    }

    /**
     * Builds a short summary of the current routing behavior for UI/tooltips.
     */
    public Component getRoutingSummary() {
        // Left and right are taken relative to the belt's movement, which falls back to south when
        // no belt is below.
        Direction forward = getMovementFacing();
        Direction left = forward.getCounterClockWise();
        Direction right = forward.getClockWise();
        // The priority line only differs by whether an overflow side is set.
        MutableComponent priority = Component.translatable(getOverflowMode() == OverflowMode.NONE
                ? "create_stats.overflow_gate.summary.priority.no_overflow"
                : "create_stats.overflow_gate.summary.priority.overflow");

        MutableComponent overflow = switch (getOverflowMode()) {
            case NONE -> Component.translatable("create_stats.overflow_gate.summary.overflow.disabled");
            case LEFT -> Component.translatable("create_stats.overflow_gate.summary.overflow.side",
                    Component.translatable("create_stats.overflow_gate.side.left"),
                    formatDirection(left), OVERFLOW_DELAY_TICKS
            );
            case FORWARD -> Component.translatable("create_stats.overflow_gate.summary.overflow.side",
                    Component.translatable("create_stats.overflow_gate.side.forward"),
                    formatDirection(forward), OVERFLOW_DELAY_TICKS
            );
            case RIGHT -> Component.translatable("create_stats.overflow_gate.summary.overflow.side",
                    Component.translatable("create_stats.overflow_gate.side.right"),
                    formatDirection(right), OVERFLOW_DELAY_TICKS
            );
        };

        // Translation arguments are positional: priority, the forward direction, then left,
        // forward and right, then the overflow line, so reordering them changes the rendered text.
        return Component.translatable("create_stats.overflow_gate.summary",
                priority,
                formatDirection(forward),
                formatDirection(left),
                formatDirection(forward),
                formatDirection(right),
                overflow
        );
    }

    // ──────────────────────────── Distribution ────────────────────────────

    private void routePendingStack() {
        // Works on a copy so the buffer only changes at the end, once the moved amount is known;
        // ticksBeforeTick lets the early exit skip setChanged when nothing changed.
        ItemStack pending = bufferedStack.copy();
        int totalCount = pending.getCount();
        int ticksBeforeTick = blockedOutputTicks;
        Direction overflowSide = getOverflowSide();

        List<Direction> outputs = gatherValidOutputs();
        // With no valid outputs at all, both the counter and the buffer keep their values.
        if (outputs.isEmpty()) return;

        Direction configuredOverflow = null;
        List<Direction> nonOverflowOutputs = new ArrayList<>(outputs.size());

        // The overflow side is removed from normal routing even when it is a valid output, so it
        // only ever receives items after the delay.
        for (Direction side : outputs) {
            if (side == overflowSide) {
                configuredOverflow = side;
                continue;
            }
            nonOverflowOutputs.add(side);
        }

        List<Direction> matchOutputs = new ArrayList<>(nonOverflowOutputs.size());
        for (Direction side : nonOverflowOutputs) {
            // A side counts as a match only if it has a filter and the stack passes it; a side
            // with a non-matching filter receives nothing in either pass.
            if (!flapFilterEmpty(side) && testFlapFilter(side, pending)) {
                matchOutputs.add(side);
            }
        }

        // Matching sides are tried first and only what they leave goes to filterless sides; both
        // passes move the same roundRobinCursor.
        ItemStack remainder = distributeRoundRobin(pending, matchOutputs);
        if (!remainder.isEmpty()) {
            List<Direction> filterlessOutputs = new ArrayList<>(nonOverflowOutputs.size());
            for (Direction side : nonOverflowOutputs) {
                if (flapFilterEmpty(side)) {
                    filterlessOutputs.add(side);
                }
            }
            remainder = distributeRoundRobin(remainder, filterlessOutputs);
        }

        boolean distributedAny = remainder.getCount() < totalCount;
        // True whenever anything moved this tick; only when nothing moved does the overflow
        // counter advance.
        boolean blockedOnOutputs = distributedAny || remainder.isEmpty();

        if (!blockedOnOutputs && configuredOverflow != null) {
            // Capped at OVERFLOW_DELAY_TICKS. Example: after 20 consecutive ticks with nothing
            // moved the counter stays at 20, and every further tick retries the overflow side
            // while that side's filter is empty or matches.
            blockedOutputTicks = Math.min(blockedOutputTicks + 1, OVERFLOW_DELAY_TICKS);
            if (blockedOutputTicks >= OVERFLOW_DELAY_TICKS && (flapFilterEmpty(configuredOverflow) || testFlapFilter(configuredOverflow, remainder))) {
                // The whole remainder is offered at once rather than being split by
                // getTransferStackForSide.
                remainder = insertIntoOutput(configuredOverflow, remainder, false);
            }
        } else {
            // Any movement, or the overflow side not being among the valid outputs, restarts the
            // delay.
            blockedOutputTicks = 0;
        }

        // Nothing moved, so the buffer is untouched and no sync is sent; only a change of the
        // counter needs saving.
        if (remainder.getCount() == totalCount) {
            if (blockedOutputTicks != ticksBeforeTick) setChanged();
            return;
        }

        bufferedStack = remainder;
        if (bufferedStack.isEmpty()) {
            blockedOutputTicks = 0;
        }
        sendData();
        setChanged();
    }

    private ItemStack distributeRoundRobin(ItemStack pending, List<Direction> outputs) {
        if (pending.isEmpty() || outputs.isEmpty()) {
            return pending;
        }

        ItemStack remainder = pending.copy();
        // floorMod keeps the start index in range when the output list differs in size from the
        // pass that set the cursor; example: cursor 4 with 3 outputs starts at index 1.
        int startIndex = Math.floorMod(roundRobinCursor, outputs.size());
        int idleChecks = 0;
        int i = startIndex;

        // Ends once the stack is gone or every output has refused in a row, so one full lap of
        // refusals finishes the pass.
        while (!remainder.isEmpty() && idleChecks < outputs.size()) {
            Direction side = outputs.get(i);
            ItemStack transferStack = getTransferStackForSide(side, remainder, outputs.size());
            ItemStack moved = insertIntoOutput(side, transferStack, false);

            // An unchanged leftover means the side took nothing, which also covers an empty
            // transfer stack from an exact-amount filter that wants more than remains.
            if (moved.getCount() == transferStack.getCount()) {
                idleChecks++;
            } else {
                // Only the accepted part leaves the remainder; example: offering 4 with 1 left
                // over shrinks it by 3.
                remainder.shrink(transferStack.getCount() - moved.getCount());
                idleChecks = 0;
                // The next turn starts just after the side that accepted, and this cursor carries
                // over to the next pass and the next tick.
                roundRobinCursor = (i + 1) & Integer.MAX_VALUE;
            }

            i = (i + 1) % outputs.size();
        }

        return remainder;
    }

    private ItemStack insertIntoOutput(Direction side, ItemStack stack, boolean simulate) {
        if (stack.isEmpty()) {
            return stack;
        }

        FilteringBehaviour filter = getSideFilter(side);
        // An exact-amount filter (upTo off) is all-or-nothing: too few items, or a simulated
        // insert that leaves any items, returns the stack untouched.
        if (filter != null && !filter.upTo) {
            if (stack.getCount() < filter.getAmount()) {
                return stack;
            }

            ItemStack simulated = insertIntoTunnel(this, side, stack, true);
            if (simulated == null || !simulated.isEmpty()) {
                return stack;
            }
        }

        ItemStack inserted = insertIntoTunnel(this, side, stack, simulate);
        // A null result from insertIntoTunnel is treated as nothing inserted.
        return inserted == null ? stack : inserted;
    }

    private ItemStack getTransferStackForSide(Direction side, ItemStack stack, int outputCount) {
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }

        FilteringBehaviour filter = getSideFilter(side);
        // Only a filter that has an item and a real amount limit sets the batch size; an upTo
        // filter of a full stack or more falls through to the default below.
        if (filter != null && !filter.getFilter().isEmpty() && !usesDefaultAmountMode(filter)) {
            // Example: 10 items with amount 4 gives 4; 3 items with an upTo amount of 4 gives 3,
            // but with an exact amount of 4 gives empty, so the side is skipped this lap. An
            // amount of 0 still asks for one.
            int requestedAmount = Math.min(stack.getCount(), Math.max(1, filter.getAmount()));
            if (!filter.upTo && stack.getCount() < filter.getAmount()) {
                return ItemStack.EMPTY;
            }
            return stack.copyWithCount(requestedAmount);
        }

        // Without a limit, several outputs get one item each per turn for an even spread, while a
        // single output takes the whole stack.
        return stack.copyWithCount(outputCount > 1 ? 1 : stack.getCount());
    }

    /**
     * True when the filter is in "up to" mode with an amount of at least a full stack
     * of the filter item, i.e. no amount limit applies.
     */
    private boolean usesDefaultAmountMode(FilteringBehaviour filter) {
        return filter.upTo && filter.getAmount() >= filter.getFilter().getMaxStackSize();
    }

    /**
     * Returns the enabled output sides that can physically receive from this gate.
     */
    private List<Direction> gatherValidOutputs() {
        // An unloaded position or no belt below means no outputs, which routePendingStack treats
        // as nothing to do.
        if (level == null || !level.isLoaded(worldPosition)) {
            return Collections.emptyList();
        }

        BeltBlockEntity belt = BeltHelper.getSegmentBE(level, worldPosition.below());
        if (belt == null) {
            return Collections.emptyList();
        }

        List<Direction> valid = new ArrayList<>(3);
        // Candidates are left, forward and right of the belt direction, never backward, and each
        // must also be in the inherited sides set.
        for (Direction side : getPotentialOutputs()) {
            if (!sides.contains(side)) {
                continue;
            }

            if (!canOutputTo(side, belt)) {
                continue;
            }

            valid.add(side);
        }

        return valid;
    }

    // ──────────────────────────── Output candidates ────────────────────────────

    private boolean canOutputTo(Direction side, BeltBlockEntity inputBelt) {
        if (level == null) return false;

        // outPos is the belt-level block beside the belt below; the funnel check looks one block
        // up, at the gate's own height.
        BlockPos outPos = worldPosition.below().relative(side);
        BlockState state = level.getBlockState(outPos.above());

        // Don\'t allow output into a pulling belt funnel
        if (state.getBlock() instanceof BeltFunnelBlock
                && state.getValue(BeltFunnelBlock.SHAPE) == BeltFunnelBlock.Shape.PULLING
                && FunnelBlock.getFunnelFacing(state) == side) {
            return false;
        }

        // A receiving behaviour at the target decides for itself whether it accepts input from
        // this side.
        DirectBeltInputBehaviour input = BlockEntityBehaviour.get(level, outPos, DirectBeltInputBehaviour.TYPE);
        if (input != null) {
            return input.canInsertFromSide(side);
        }

        // Without a receiving behaviour, only eject in the belt's direction and only if no solid face blocks it
        return side == inputBelt.getMovementFacing()
                && !BlockHelper.hasBlockSolidSide(level.getBlockState(outPos), level, outPos, side.getOpposite());
    }

    private List<Direction> getPotentialOutputs() {
        Direction facing = getMovementFacing();
        List<Direction> potentialOutputs = new ArrayList<>(3);
        potentialOutputs.add(facing.getCounterClockWise());
        potentialOutputs.add(facing);
        potentialOutputs.add(facing.getClockWise());
        return potentialOutputs;
    }

    public Direction getMovementFacing() {
        BeltBlockEntity belt = BeltHelper.getSegmentBE(level, worldPosition.below());
        // Falls back to south without a belt, so the summary and the side mapping still get a
        // direction.
        return belt != null ? belt.getMovementFacing() : Direction.SOUTH;
    }

    /**
     * Maps the currently configured overflow flap to a world side.
     * NONE returns {@code null} and disables overflow delivery.
     */
    @Nullable
    public Direction getOverflowSide() {
        // Guards calls that come before addBehaviours has created the option.
        if (overflowMode == null) {
            return null;
        }

        Direction forward = getMovementFacing();
        return switch (getOverflowMode()) {
            case NONE -> null;
            case LEFT -> forward.getCounterClockWise();
            case FORWARD -> forward;
            case RIGHT -> forward.getClockWise();
        };
    }

    private FilteringBehaviour makeFilter(Direction side, FilteringBehaviour filter) {
        // showCount turns on the per-side amount setting, which getTransferStackForSide and
        // insertIntoOutput read through getAmount and upTo.
        return filter.showCount();
    }

    @Nullable
    private FilteringBehaviour getSideFilter(Direction side) {
        // Null when the sided filter is not set up yet or the side has none; both callers then
        // apply no amount limit.
        return overflowFiltering == null ? null : overflowFiltering.get(side);
    }

    private static Component formatDirection(Direction direction) {
        // The key is built from the direction's lowercase serialized name, such as north.
        return Component.translatable("create_stats.direction." + direction.getSerializedName());
    }

    // ──────────────────────────── Overflow Mode ────────────────────────────

    public enum OverflowMode implements INamedIconOptions {
        NONE(AllIcons.I_TUNNEL_SPLIT),
        LEFT(AllIcons.I_TUNNEL_FORCED_SPLIT),
        FORWARD(AllIcons.I_TUNNEL_ROUND_ROBIN),
        RIGHT(AllIcons.I_TUNNEL_FORCED_ROUND_ROBIN);

        private final String translationKey;
        private final AllIcons icon;

        OverflowMode(AllIcons icon) {
            this.icon = icon;
            // The key is derived from the constant's name, so renaming a constant changes its
            // translation key.
            this.translationKey = "create_stats.overflow_gate.mode." + Lang.asId(name());
        }

        @Override
        public AllIcons getIcon() {
            return icon;
        }

        @Override
        public String getTranslationKey() {
            return translationKey;
        }
    }
}
