// Stands in for Create's com.simibubi.create.content.trains.display.GlobalTrainDisplayData.
package com.simibubi.create.content.trains.display;

import com.simibubi.create.content.trains.entity.Train;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;

public class GlobalTrainDisplayData {

    public static final Map<String, Collection<TrainDeparturePrediction>> statusByDestination = new HashMap<>();

    public static class TrainDeparturePrediction {
        public Train train;
        public int ticks;
        public Component scheduleTitle;
        public String destination;

        public TrainDeparturePrediction(Train train, int ticks, Component scheduleTitle, String destination) {
            this.train = train;
            this.ticks = ticks;
            this.scheduleTitle = scheduleTitle;
            this.destination = destination;
        }
    }
}
