// Stands in for Create's com.simibubi.create.content.trains.graph.EdgePointType.
package com.simibubi.create.content.trains.graph;

import com.simibubi.create.content.trains.signal.SignalBoundary;
import com.simibubi.create.content.trains.signal.TrackEdgePoint;
import com.simibubi.create.content.trains.station.GlobalStation;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public class EdgePointType<T extends TrackEdgePoint> {

    public static final Map<ResourceLocation, EdgePointType<?>> TYPES = new LinkedHashMap<>();

    public static final EdgePointType<SignalBoundary> SIGNAL =
            register(ResourceLocation.fromNamespaceAndPath("create", "signal"), SignalBoundary::new);
    public static final EdgePointType<GlobalStation> STATION =
            register(ResourceLocation.fromNamespaceAndPath("create", "station"), GlobalStation::new);

    private final ResourceLocation id;
    private final Supplier<T> factory;

    public EdgePointType(ResourceLocation id, Supplier<T> factory) {
        this.id = id;
        this.factory = factory;
    }

    public static <T extends TrackEdgePoint> EdgePointType<T> register(ResourceLocation id, Supplier<T> factory) {
        EdgePointType<T> type = new EdgePointType<>(id, factory);
        TYPES.put(id, type);
        return type;
    }

    public T create() {
        T point = factory.get();
        point.setType(this);
        return point;
    }

    public ResourceLocation getId() {
        return id;
    }
}
