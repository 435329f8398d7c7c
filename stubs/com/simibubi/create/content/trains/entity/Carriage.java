// Stands in for Create's com.simibubi.create.content.trains.entity.Carriage.
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.content.contraptions.MountedStorageManager;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.createmod.catnip.data.Couple;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class Carriage {

    public static class DimensionalCarriageEntity {
        public WeakReference<CarriageContraptionEntity> entity = new WeakReference<>(null);
    }

    public Train train;
    public UUID trainId;
    public int id;
    public boolean blocked;
    public boolean stalled;
    public int bogeySpacing;
    public Couple<Boolean> presentConductors = Couple.create(false, false);
    public MountedStorageManager storage = new MountedStorageManager();
    private final TravellingPoint leadingPoint = new TravellingPoint();
    private final boolean twoBogeys;
    private final Map<ResourceKey<Level>, DimensionalCarriageEntity> entities = new LinkedHashMap<>();

    public Carriage(boolean twoBogeys, int bogeySpacing) {
        this.twoBogeys = twoBogeys;
        this.bogeySpacing = bogeySpacing;
    }

    public boolean isOnTwoBogeys() {
        return twoBogeys;
    }

    public TravellingPoint getLeadingPoint() {
        return leadingPoint;
    }

    public boolean presentInMultipleDimensions() {
        return entities.size() > 1;
    }

    public List<ResourceKey<Level>> getPresentDimensions() {
        return new ArrayList<>(entities.keySet());
    }

    public DimensionalCarriageEntity getDimensionalIfPresent(ResourceKey<Level> dimension) {
        return entities.get(dimension);
    }

    public DimensionalCarriageEntity getDimensional(ResourceKey<Level> dimension) {
        return entities.computeIfAbsent(dimension, d -> new DimensionalCarriageEntity());
    }

    public CarriageContraptionEntity anyAvailableEntity() {
        for (DimensionalCarriageEntity dimensional : entities.values()) {
            CarriageContraptionEntity entity = dimensional.entity.get();
            if (entity != null)
                return entity;
        }
        return null;
    }
}
