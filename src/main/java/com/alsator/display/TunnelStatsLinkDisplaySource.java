package com.alsator.display;

import com.simibubi.create.content.redstone.displayLink.source.ItemThroughputDisplaySource;

/**
 * Stats Link data source for Create tunnel lines.
 *
 * <p>Wraps Create's {@link ItemThroughputDisplaySource}: inherits all throughput
 * data collection but uses the "stats_link" translation key.
 */
public class TunnelStatsLinkDisplaySource extends ItemThroughputDisplaySource
        implements StatsLinkSource {

    /**
     * Only the translation key differs from the parent source; every throughput value comes from
     * the inherited collection unchanged.
     */
    @Override
    protected String getTranslationKey() {
        return "stats_link";
    }
}
