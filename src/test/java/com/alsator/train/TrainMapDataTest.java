package com.alsator.train;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.Test;

/** The legacy train-map page's data: stations and trains by dimension, the name filter, and the synced NBT form. */
class TrainMapDataTest {

    @Test
    void mapDataFiltersByDimensionAndNameAndSurvivesItsTag() {
        TrainMapData data = new TrainMapData();
        data.setServerTick(400);
        data.getStations().add(new TrainMapData.StationEntry(UUID.randomUUID(), "North Depot", 10, -20, "minecraft:overworld", false));
        data.getStations().add(new TrainMapData.StationEntry(UUID.randomUUID(), "Nether Hub", 1, 2, "minecraft:the_nether", true));
        data.getTrains().add(new TrainMapData.TrainEntry(UUID.randomUUID(), "Express", "Ada", 5, 5, "minecraft:overworld", 1.2f,
                "North Depot", List.of("North Depot", "Quarry"), false, "", false, 0));
        assertEquals(Set.of("minecraft:overworld", "minecraft:the_nether"), data.getDimensions());
        TrainMapData overworld = data.filterByDimension("minecraft:overworld");
        assertEquals(1, overworld.getStations().size());
        assertEquals(1, overworld.getTrains().size());
        assertEquals(400, overworld.getServerTick());
        assertSame(data, data.filterByDimension(""));

        assertTrue(TrainMapData.matchesStationFilter("*Depot", "North Depot"));
        assertTrue(TrainMapData.matchesStationFilter("North*", "North Depot"));
        assertFalse(TrainMapData.matchesStationFilter("*depot", "North Depot"), "case-sensitive");

        TrainMapData read = TrainMapData.read(data.write());
        assertEquals(400, read.getServerTick());
        assertEquals("North Depot", read.getStations().getFirst().name);
        assertEquals(2, read.getStations().size());
        assertEquals(1, read.getTrains().size());
        assertFalse(read.isEmpty());
    }
}
