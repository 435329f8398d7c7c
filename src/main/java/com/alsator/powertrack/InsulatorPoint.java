/*
 * A track edge point for an insulator that can share a spot with feeder points only, refusing
 * every other point type, including another insulator.
 */
package com.alsator.powertrack;

import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.signal.SingleBlockEntityEdgePoint;

public class InsulatorPoint extends SingleBlockEntityEdgePoint {

    @Override
    public boolean canCoexistWith(EdgePointType<?> other, boolean originalSide) {
        return other == PowerTrack.FEEDER;
    }
}
