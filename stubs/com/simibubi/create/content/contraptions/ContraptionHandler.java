// Stands in for Create's com.simibubi.create.content.contraptions.ContraptionHandler.
package com.simibubi.create.content.contraptions;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.level.LevelAccessor;

public class ContraptionHandler {

    public static final LoadedContraptions loadedContraptions = new LoadedContraptions();

    public static class LoadedContraptions {
        private final Map<LevelAccessor, Map<Integer, WeakReference<AbstractContraptionEntity>>> byLevel =
                new WeakHashMap<>();

        public Map<Integer, WeakReference<AbstractContraptionEntity>> get(LevelAccessor level) {
            return byLevel.computeIfAbsent(level, l -> new HashMap<>());
        }
    }

    public static void addSpawnedContraptionsToCollisionList(AbstractContraptionEntity entity, LevelAccessor level) {
        loadedContraptions.get(level).put(entity.getId(), new WeakReference<>(entity));
    }
}
