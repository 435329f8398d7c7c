// Stands in for Ponder's net.createmod.ponder.foundation.registration.PonderSceneRegistry.
package net.createmod.ponder.foundation.registration;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.createmod.ponder.api.registration.SceneRegistryAccess;
import net.createmod.ponder.foundation.PonderStoryBoardEntry;
import net.minecraft.resources.ResourceLocation;

public class PonderSceneRegistry implements SceneRegistryAccess {

    private final Map<ResourceLocation, List<PonderStoryBoardEntry>> scenes = new LinkedHashMap<>();

    public synchronized void addStoryBoard(PonderStoryBoardEntry entry) {
        scenes.computeIfAbsent(entry.getComponent(), id -> new ArrayList<>()).add(entry);
    }

    public synchronized void clearRegistry() {
        scenes.clear();
    }

    public synchronized List<PonderStoryBoardEntry> getStoryBoards(ResourceLocation id) {
        return List.copyOf(scenes.getOrDefault(id, List.of()));
    }

    @Override
    public synchronized boolean doScenesExistForId(ResourceLocation id) {
        return id != null && scenes.containsKey(id);
    }

    @Override
    public synchronized Collection<Map.Entry<ResourceLocation, PonderStoryBoardEntry>> getRegisteredEntries() {
        List<Map.Entry<ResourceLocation, PonderStoryBoardEntry>> out = new ArrayList<>();
        scenes.forEach((id, list) -> list.forEach(entry -> out.add(new AbstractMap.SimpleImmutableEntry<>(id, entry))));
        return out;
    }
}
