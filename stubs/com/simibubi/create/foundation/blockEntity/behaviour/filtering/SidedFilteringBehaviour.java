// Stands in for Create's com.simibubi.create.foundation.blockEntity.behaviour.filtering.SidedFilteringBehaviour.
package com.simibubi.create.foundation.blockEntity.behaviour.filtering;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;

public class SidedFilteringBehaviour extends FilteringBehaviour {

    private final Map<Direction, FilteringBehaviour> sidedFilters = new EnumMap<>(Direction.class);
    private final BiFunction<Direction, FilteringBehaviour, FilteringBehaviour> filterFactory;
    private final Predicate<Direction> validDirections;

    public SidedFilteringBehaviour(SmartBlockEntity be, ValueBoxTransform.Sided sidedSlot,
            BiFunction<Direction, FilteringBehaviour, FilteringBehaviour> filterFactory,
            Predicate<Direction> validDirections) {
        super(be, sidedSlot);
        this.filterFactory = filterFactory;
        this.validDirections = validDirections;
    }

    public ItemStack getFilter(Direction side) {
        FilteringBehaviour filter = get(side);
        return filter == null ? ItemStack.EMPTY : filter.getFilter();
    }

    public FilteringBehaviour get(Direction side) {
        if (!validDirections.test(side))
            return null;
        return sidedFilters.computeIfAbsent(side,
                d -> filterFactory.apply(d, new FilteringBehaviour(blockEntity, slotPositioning)));
    }
}
