/*
 * Immutable HUD widget readout holding display strings, a color int, and a status that flags live
 * data.
 */
package com.alsator.client;

public record HudSourceWidgetReadout(Status status, String title, String label,
                                     String value, String detail, int color) {
    public enum Status { OK, SAMPLE, NO_SOURCE, NO_DATA }
    /**
     * SAMPLE, NO_SOURCE and NO_DATA all report false here.
     */
    public boolean hasLiveData() { return status == Status.OK; }
}
