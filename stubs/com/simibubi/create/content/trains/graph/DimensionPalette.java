// Stands in for Create's com.simibubi.create.content.trains.graph.DimensionPalette.
package com.simibubi.create.content.trains.graph;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class DimensionPalette {

    private final List<ResourceKey<Level>> gatheredDims = new ArrayList<>();

    public int encode(ResourceKey<Level> dimension) {
        int index = gatheredDims.indexOf(dimension);
        if (index == -1) {
            index = gatheredDims.size();
            gatheredDims.add(dimension);
        }
        return index;
    }

    public ResourceKey<Level> decode(int index) {
        return index >= 0 && index < gatheredDims.size() ? gatheredDims.get(index) : null;
    }
}
