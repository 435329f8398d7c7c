/*
 * Extends the production detector display source, overriding only its translation key.
 */
package com.alsator.display;

public class ProductionDetectorStatsLinkDisplaySource extends ProductionDetectorDisplaySource implements StatsLinkSource {

    @Override
    protected String getTranslationKey() {
        return "stats_link";
    }
}
