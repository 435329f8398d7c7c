package com.alsator.power;

/**
 * What a distribution board tells the battery controllers fed from its export: which board
 * (its position), its reserve stance, the FE/t it lets out, and whether they should hold off
 * charging their banks from it. {@link #NONE} is no report.
 */
public record FeExportReport(long panelPos, FeReserveReport.Stance stance, int allowance, boolean holdCharging) {

    public static final FeExportReport NONE = new FeExportReport(Long.MIN_VALUE, FeReserveReport.Stance.NOMINAL, 0, false);

    public boolean isPresent() {
        return panelPos != Long.MIN_VALUE;
    }

    /** The take limited to the allowance when a report is present. */
    public int capped(int take) {
        return isPresent() ? Math.max(0, Math.min(take, allowance)) : take;
    }
}
