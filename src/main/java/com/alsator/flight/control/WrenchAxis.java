/*
 * Names the six wrench components, each carrying its row index in Wrench6's order.
 */
package com.alsator.flight.control;

public enum WrenchAxis {
    FX(0), FY(1), FZ(2), TX(3), TY(4), TZ(5);

    public final int row;

    WrenchAxis(int row) { this.row = row; }
}
