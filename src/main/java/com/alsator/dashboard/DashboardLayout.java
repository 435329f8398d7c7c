/*
 * Sorts a list of zones into typed slots once, in the constructor, and hands them back through
 * plain getters. The lists are wrapped as unmodifiable and the fields are final, so a layout does
 * not change after construction. Single slots are null when the input has no zone of that type.
 */
package com.alsator.dashboard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable container for a dashboard's zone layout.
 * Holds all zones (main, header, bottom, sparklines, corners) and provides
 * query methods to find zones by type.
 */
public class DashboardLayout {

    private final List<DashboardZone> allZones;
    private final DashboardZone mainZone;
    private final DashboardZone headerZone;
    private final DashboardZone bottomZone;
    private final List<DashboardZone> sparklineZones;
    private final List<DashboardZone> cornerZones;

    public DashboardLayout(List<DashboardZone> zones) {
        // Copies the list first, so later changes to the caller's list do not reach allZones.
        this.allZones = Collections.unmodifiableList(new ArrayList<>(zones));

        DashboardZone main = null, header = null, bottom = null;
        List<DashboardZone> sparklines = new ArrayList<>();
        List<DashboardZone> corners = new ArrayList<>();

        // For the single slots, the last zone of a given type wins. Earlier duplicates remain only
        // in allZones.
        for (DashboardZone z : zones) {
            switch (z.type) {
                case MAIN -> main = z;
                case HEADER -> header = z;
                case BOTTOM -> bottom = z;
                case SPARKLINE -> sparklines.add(z);
                // Corner zones keep the input order, not an order by corner position.
                case CORNER_TL, CORNER_TR, CORNER_BL, CORNER_BR -> corners.add(z);
            }
        }

        this.mainZone = main;
        this.headerZone = header;
        this.bottomZone = bottom;
        this.sparklineZones = Collections.unmodifiableList(sparklines);
        this.cornerZones = Collections.unmodifiableList(corners);
    }

    public List<DashboardZone> getAllZones() { return allZones; }
    public DashboardZone getMainZone() { return mainZone; }
    public DashboardZone getHeaderZone() { return headerZone; }
    public DashboardZone getBottomZone() { return bottomZone; }
    public List<DashboardZone> getSparklineZones() { return sparklineZones; }
    public List<DashboardZone> getCornerZones() { return cornerZones; }
}
