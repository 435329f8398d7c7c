// Stands in for Minecraft's net.minecraft.server.packs.resources.ReloadableResourceManager.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

/** The client's resources: the assets/ tree on the class path, where the mod jar's own pack sits. */
public class ReloadableResourceManager implements ResourceManager {
    private final ClassLoader classLoader;

    public ReloadableResourceManager(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        URL url = classLoader.getResource("assets/" + location.getNamespace() + "/" + location.getPath());
        return url == null ? Optional.empty() : Optional.of(new Resource(location.getNamespace(), url::openStream));
    }
}
