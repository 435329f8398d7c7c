// Stands in for Create's com.simibubi.create.content.trains.track.TrackTargetingBlockItem.
package com.simibubi.create.content.trains.track;

import com.simibubi.create.content.trains.graph.EdgePointType;
import com.tterrag.registrate.util.nullness.NonNullBiFunction;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public class TrackTargetingBlockItem extends BlockItem {

    private final EdgePointType<?> type;

    public TrackTargetingBlockItem(Block block, Item.Properties properties, EdgePointType<?> type) {
        super(block, properties);
        this.type = type;
    }

    public static <T extends Block> NonNullBiFunction<T, Item.Properties, TrackTargetingBlockItem> ofType(
            EdgePointType<?> type) {
        return (block, properties) -> new TrackTargetingBlockItem(block, properties, type);
    }

    public EdgePointType<?> getType() {
        return type;
    }
}
