// Stands in for Create's com.simibubi.create.content.trains.signal.SignalBoundary.
package com.simibubi.create.content.trains.signal;

import java.util.UUID;
import net.createmod.catnip.data.Couple;

public class SignalBoundary extends TrackEdgePoint {

    public Couple<UUID> groups = Couple.create(null, null);
}
