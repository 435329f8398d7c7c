// Stands in for Ponder's net.createmod.ponder.foundation.registration.DefaultPonderSceneRegistrationHelper.
package net.createmod.ponder.foundation.registration;

import java.util.function.Function;

import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.createmod.ponder.api.scene.PonderStoryBoard;
import net.createmod.ponder.foundation.PonderStoryBoardEntry;
import net.minecraft.resources.ResourceLocation;

public class DefaultPonderSceneRegistrationHelper<T> implements PonderSceneRegistrationHelper<T> {

    private final String namespace;
    private final PonderSceneRegistry registry;
    private final Function<T, ResourceLocation> keyGen;

    public DefaultPonderSceneRegistrationHelper(String namespace, PonderSceneRegistry registry,
            Function<T, ResourceLocation> keyGen) {
        this.namespace = namespace;
        this.registry = registry;
        this.keyGen = keyGen;
    }

    @Override
    public <S> PonderSceneRegistrationHelper<S> withKeyFunction(Function<S, T> keyGen) {
        return new DefaultPonderSceneRegistrationHelper<>(namespace, registry, this.keyGen.compose(keyGen));
    }

    @Override
    public PonderStoryBoardEntry addStoryBoard(T component, ResourceLocation schematicLocation,
            PonderStoryBoard storyBoard, ResourceLocation... tags) {
        PonderStoryBoardEntry entry = new PonderStoryBoardEntry(storyBoard, namespace, schematicLocation,
                keyGen.apply(component));
        entry.highlightTags(tags);
        registry.addStoryBoard(entry);
        return entry;
    }

    @Override
    public PonderStoryBoardEntry addStoryBoard(T component, String schematicPath, PonderStoryBoard storyBoard,
            ResourceLocation... tags) {
        return addStoryBoard(component, asLocation(schematicPath), storyBoard, tags);
    }

    @Override
    public ResourceLocation asLocation(String path) {
        return ResourceLocation.fromNamespaceAndPath(namespace, path);
    }
}
