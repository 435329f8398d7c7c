// Stands in for Create's com.simibubi.create.content.redstone.displayLink.source.ItemThroughputDisplaySource.
package com.simibubi.create.content.redstone.displayLink.source;

import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.Level;

public class ItemThroughputDisplaySource extends DisplaySource {

    /**
     * The items counted since the last reading, as a rate per the link's Interval (0 a second, 2 an hour, else a
     * minute); the count then starts again.
     */
    @Override
    public List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats) {
        CompoundTag config = context.sourceConfig();
        long now = context.level().getGameTime();
        long since = config.contains("Since") ? config.getLong("Since") : now;
        int interval = switch (config.getInt("Interval")) {
            case 0 -> 20;
            case 2 -> 72000;
            default -> 1200;
        };
        long rate = 0;
        if (now > since) {
            rate = Math.round(config.getInt("Passed") * (double) interval / (now - since));
            config.putInt("Passed", 0);
        }
        config.putLong("Since", now);
        return List.of(Component.literal(String.valueOf(rate)));
    }

    public void itemReceived(DisplayLinkBlockEntity link, int amount) {
        CompoundTag config = link.getSourceConfig();
        if (!config.contains("Since"))
            config.putLong("Since", link.getLevel().getGameTime());
        config.putInt("Passed", config.getInt("Passed") + amount);
    }

    /** Counts items sent through the block at pos for each Display Link beside it that reads it with this source. */
    public static void itemsPassed(Level level, BlockPos pos, int amount) {
        for (Direction side : Direction.values())
            if (level.getBlockEntity(pos.relative(side)) instanceof DisplayLinkBlockEntity link
                    && link.getSourcePosition().equals(pos)
                    && link.activeSource instanceof ItemThroughputDisplaySource source)
                source.itemReceived(link, amount);
    }

    @Override
    protected String getTranslationKey() {
        return "item_throughput";
    }
}
