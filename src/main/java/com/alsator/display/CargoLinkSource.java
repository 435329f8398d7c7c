/*
 * Marker subtype of StatsLinkSource that declares no members of its own.
 */
package com.alsator.display;

public interface CargoLinkSource extends StatsLinkSource {
}
