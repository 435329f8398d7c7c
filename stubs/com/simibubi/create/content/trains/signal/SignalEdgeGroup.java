// Stands in for Create's com.simibubi.create.content.trains.signal.SignalEdgeGroup.
package com.simibubi.create.content.trains.signal;

import com.simibubi.create.content.trains.entity.Train;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class SignalEdgeGroup {

    public UUID id;
    public Set<Train> trains = new HashSet<>();
    public SignalBoundary reserved;

    public SignalEdgeGroup(UUID id) {
        this.id = id;
    }
}
