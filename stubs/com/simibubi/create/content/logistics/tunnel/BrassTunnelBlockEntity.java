// Stands in for Create's com.simibubi.create.content.logistics.tunnel.BrassTunnelBlockEntity.
package com.simibubi.create.content.logistics.tunnel;

import com.simibubi.create.content.redstone.displayLink.source.ItemThroughputDisplaySource;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.SidedFilteringBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.INamedIconOptions;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollOptionBehaviour;
import com.simibubi.create.foundation.gui.AllIcons;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

public class BrassTunnelBlockEntity extends SmartBlockEntity {

    public enum SelectionMode implements INamedIconOptions {
        SPLIT(AllIcons.I_TUNNEL_SPLIT),
        FORCED_SPLIT(AllIcons.I_TUNNEL_FORCED_SPLIT),
        ROUND_ROBIN(AllIcons.I_TUNNEL_ROUND_ROBIN),
        FORCED_ROUND_ROBIN(AllIcons.I_TUNNEL_FORCED_ROUND_ROBIN),
        PREFER_NEAREST(AllIcons.I_TUNNEL_SPLIT),
        RANDOMIZE(AllIcons.I_TUNNEL_SPLIT),
        SYNCHRONIZE(AllIcons.I_TUNNEL_SPLIT);

        private final AllIcons icon;

        SelectionMode(AllIcons icon) {
            this.icon = icon;
        }

        @Override
        public AllIcons getIcon() {
            return icon;
        }

        @Override
        public String getTranslationKey() {
            return "create.tunnel.selection_mode." + name().toLowerCase(Locale.ROOT);
        }
    }

    public Map<Direction, LerpedFloat> flaps = new EnumMap<>(Direction.class);
    public Set<Direction> sides = EnumSet.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);
    protected ScrollOptionBehaviour<SelectionMode> selectionMode;
    protected SidedFilteringBehaviour filtering;
    protected ItemStack stackToDistribute = ItemStack.EMPTY;

    public BrassTunnelBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        selectionMode = new ScrollOptionBehaviour<>(SelectionMode.class,
                Component.translatable("create.logistics.when_multiple_outputs_available"), this,
                new BrassTunnelModeSlot());
        behaviours.add(selectionMode);
    }

    @Override
    public void addBehavioursDeferred(List<BlockEntityBehaviour> behaviours) {
        super.addBehavioursDeferred(behaviours);
        filtering = createSidedFilter();
        if (filtering != null)
            behaviours.add(filtering);
    }

    protected SidedFilteringBehaviour createSidedFilter() {
        return new SidedFilteringBehaviour(this, new BrassTunnelFilterSlot(), this::makeFilter, d -> d.getAxis()
                .isHorizontal());
    }

    private FilteringBehaviour makeFilter(Direction side, FilteringBehaviour filter) {
        return filter;
    }

    public ItemStack getStackToDistribute() {
        return stackToDistribute;
    }

    public boolean flapFilterEmpty(Direction side) {
        return filtering == null || filtering.getFilter(side).isEmpty();
    }

    public boolean testFlapFilter(Direction side, ItemStack stack) {
        if (filtering == null) {
            return true;
        }
        FilteringBehaviour filter = filtering.get(side);
        return filter == null || filter.test(stack);
    }

    public IItemHandler getBeltCapability() {
        if (level == null) {
            return null;
        }
        return level.getCapability(Capabilities.ItemHandler.BLOCK, worldPosition.below(), Direction.UP);
    }

    public static ItemStack insertIntoTunnel(BrassTunnelBlockEntity tunnel, Direction side, ItemStack stack,
            boolean simulate) {
        Level level = tunnel.getLevel();
        if (level == null || stack.isEmpty()) {
            return stack;
        }
        BlockPos target = tunnel.getBlockPos().below().relative(side);
        IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, target, side.getOpposite());
        if (handler != null) {
            int count = stack.getCount();
            ItemStack remainder = ItemHandlerHelper.insertItem(handler, stack, simulate);
            if (!simulate && remainder.getCount() < count)
                ItemThroughputDisplaySource.itemsPassed(level, tunnel.getBlockPos(), count - remainder.getCount());
            return remainder;
        }
        if (!level.getBlockState(target).isAir()) {
            return stack;
        }
        if (!simulate) {
            Vec3 out = Vec3.atCenterOf(target);
            level.addFreshEntity(new ItemEntity(level, out.x, out.y, out.z, stack.copy()));
            tunnel.flap(side, false);
            ItemThroughputDisplaySource.itemsPassed(level, tunnel.getBlockPos(), stack.getCount());
        }
        return ItemStack.EMPTY;
    }

    public void flap(Direction side, boolean inward) {
        flaps.computeIfAbsent(side, d -> LerpedFloat.linear()).setValue(inward ? 1 : -1);
    }
}
