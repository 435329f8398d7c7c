// Stands in for Ponder's net.createmod.ponder.foundation.PonderIndex.
package net.createmod.ponder.foundation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import net.createmod.ponder.api.registration.PonderPlugin;
import net.createmod.ponder.api.registration.SceneRegistryAccess;
import net.createmod.ponder.foundation.registration.DefaultPonderSceneRegistrationHelper;
import net.createmod.ponder.foundation.registration.DefaultPonderTagRegistrationHelper;
import net.createmod.ponder.foundation.registration.PonderSceneRegistry;
import net.minecraft.resources.ResourceLocation;

public final class PonderIndex {

    private static final List<PonderPlugin> PLUGINS = new ArrayList<>();
    private static final PonderSceneRegistry SCENES = new PonderSceneRegistry();
    private static final Map<ResourceLocation, Set<ResourceLocation>> TAGS = new LinkedHashMap<>();

    private PonderIndex() {
    }

    public static synchronized void addPlugin(PonderPlugin plugin) {
        PLUGINS.add(plugin);
    }

    public static synchronized void forEachPlugin(Consumer<PonderPlugin> action) {
        List.copyOf(PLUGINS).forEach(action);
    }

    public static synchronized List<PonderPlugin> getPlugins() {
        return List.copyOf(PLUGINS);
    }

    public static synchronized void registerAll() {
        SCENES.clearRegistry();
        TAGS.clear();
        for (PonderPlugin plugin : PLUGINS) {
            plugin.registerScenes(new DefaultPonderSceneRegistrationHelper<>(plugin.getModId(), SCENES, Function.identity()));
            plugin.registerTags(new DefaultPonderTagRegistrationHelper<>(TAGS, Function.identity()));
        }
    }

    public static SceneRegistryAccess getSceneAccess() {
        return SCENES;
    }

    public static PonderSceneRegistry getSceneRegistry() {
        return SCENES;
    }

    public static synchronized Map<ResourceLocation, Set<ResourceLocation>> getTags() {
        return Map.copyOf(TAGS);
    }
}
