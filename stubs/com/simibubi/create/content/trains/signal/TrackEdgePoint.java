// Stands in for Create's com.simibubi.create.content.trains.signal.TrackEdgePoint.
package com.simibubi.create.content.trains.signal;

import com.simibubi.create.content.trains.graph.DimensionPalette;
import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import java.util.UUID;
import net.createmod.catnip.data.Couple;
import net.minecraft.network.FriendlyByteBuf;

public abstract class TrackEdgePoint {

    public UUID id;
    public Couple<TrackNodeLocation> edgeLocation;
    public double position;
    private EdgePointType<?> type;

    public void setId(UUID id) {
        this.id = id;
    }

    public UUID getId() {
        return id;
    }

    public void setType(EdgePointType<?> type) {
        this.type = type;
    }

    public EdgePointType<?> getType() {
        return type;
    }

    public boolean canCoexistWith(EdgePointType<?> otherType, boolean front) {
        return false;
    }

    public double getLocationOn(TrackEdge edge) {
        return position;
    }

    public void write(FriendlyByteBuf buffer, DimensionPalette dimensions) {
        buffer.writeUUID(id == null ? new UUID(0, 0) : id);
        buffer.writeDouble(position);
    }

    public void read(FriendlyByteBuf buffer, DimensionPalette dimensions) {
        id = buffer.readUUID();
        position = buffer.readDouble();
    }
}
