// Stands in for Create's com.simibubi.create.content.redstone.displayLink.source.ItemThroughputDisplaySource.
package com.simibubi.create.content.redstone.displayLink.source;

import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;
import java.util.List;
import net.minecraft.network.chat.MutableComponent;

public class ItemThroughputDisplaySource extends DisplaySource {

    @Override
    public List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats) {
        return List.of();
    }

    @Override
    protected String getTranslationKey() {
        return "item_throughput";
    }
}
