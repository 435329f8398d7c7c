/*
 * Defines the fixed color schemes a graph can be drawn in, each bundling a display label with four
 * colors for background, plot line, grid and text that callers read through the getters.
 */
package com.alsator.display;

/**
 * Enum for different color schemes for graph rendering.
 */
public enum StatsColorScheme {
    /**
     * Constructor arguments run label, background, line, grid, text, so a new scheme must keep
     * that order or its colors land in the wrong role.
     */
    DARK("Dark (Oscilloscope)", 0xFF1A1A2E, 0xFF00FF88, 0xFF444466, 0xFFAABBCC),
    LIGHT("Light (Graph Paper)", 0xFFF5F5F0, 0xFF2244AA, 0xFFCCCCBB, 0xFF333333),
    RETRO_CRT("Retro CRT", 0xFF0A0A0A, 0xFFFFAA00, 0xFF222200, 0xFF886600);
    
    private final String displayName;
    private final int backgroundColor;
    private final int lineColor;
    private final int gridColor;
    private final int textColor;
    
    StatsColorScheme(String displayName, int backgroundColor, int lineColor, int gridColor, int textColor) {
        this.displayName = displayName;
        this.backgroundColor = backgroundColor;
        this.lineColor = lineColor;
        this.gridColor = gridColor;
        this.textColor = textColor;
    }
    
    public String getDisplayName() {
        return displayName;
    }
    
    public int getBackgroundColor() {
        return backgroundColor;
    }
    
    public int getLineColor() {
        return lineColor;
    }
    
    public int getGridColor() {
        return gridColor;
    }
    
    public int getTextColor() {
        return textColor;
    }
}
