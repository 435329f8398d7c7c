// Stands in for Ponder's net.createmod.ponder.api.registration.SceneRegistryAccess.
package net.createmod.ponder.api.registration;

import java.util.Collection;
import java.util.Map;

import net.createmod.ponder.foundation.PonderStoryBoardEntry;
import net.minecraft.resources.ResourceLocation;

public interface SceneRegistryAccess {

    boolean doScenesExistForId(ResourceLocation id);

    Collection<Map.Entry<ResourceLocation, PonderStoryBoardEntry>> getRegisteredEntries();
}
