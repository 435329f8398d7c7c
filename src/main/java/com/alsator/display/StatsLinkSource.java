package com.alsator.display;

/**
 * Marker interface for stats link sources.
 */
public interface StatsLinkSource {
}
