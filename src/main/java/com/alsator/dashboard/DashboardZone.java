package com.alsator.dashboard;

import com.alsator.blockentity.StatsDisplayPanelBE;

/**
 * Represents a single zone in the dashboard layout, defining its type,
 * position, size, and optionally the data channel assigned to it.
 */
public class DashboardZone {

    /**
     * DashboardRenderer uses the corner types to pick the fallback content for a corner that has
     * no assigned channel.
     */
    public enum ZoneType {
        HEADER,
        MAIN,
        SIDE_LEFT,
        SIDE_RIGHT,
        BOTTOM,
        CORNER_TL,
        CORNER_TR,
        CORNER_BL,
        CORNER_BR,
        SPARKLINE
    }

    /** The type of this zone. */
    public final ZoneType type;

    /** Left edge in pixels. */
    public final int x;

    /** Top edge in pixels. */
    public final int y;

    /** Width in pixels. */
    public final int width;

    /** Height in pixels. */
    public final int height;

    /** Optional data channel assigned to this zone (may be {@code null}). */
    public StatsDisplayPanelBE.DataChannel assignedChannel;

    /** Index of this sparkline zone, used by SparklineRenderer for alternating shading. */
    public int sparklineIndex;

    /**
     * Creates a new dashboard zone.
     *
     * @param type the zone type
     * @param x    left edge
     * @param y    top edge
     * @param w    width
     * @param h    height
     */
    public DashboardZone(ZoneType type, int x, int y, int w, int h) {
        // Geometry is fixed after construction. assignedChannel stays null and sparklineIndex
        // stays 0 until the layout sets them. Zones with an odd sparklineIndex get a tinted
        // background.
        this.type = type;
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
    }
}
