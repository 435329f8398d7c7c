// Stands in for Ponder's net.createmod.ponder.foundation.registration.DefaultPonderTagRegistrationHelper.
package net.createmod.ponder.foundation.registration;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.createmod.ponder.api.registration.PonderTagRegistrationHelper;
import net.minecraft.resources.ResourceLocation;

public class DefaultPonderTagRegistrationHelper<T> implements PonderTagRegistrationHelper<T> {

    private final Map<ResourceLocation, Set<ResourceLocation>> tags;
    private final Function<T, ResourceLocation> keyGen;

    public DefaultPonderTagRegistrationHelper(Map<ResourceLocation, Set<ResourceLocation>> tags,
            Function<T, ResourceLocation> keyGen) {
        this.tags = tags;
        this.keyGen = keyGen;
    }

    @Override
    public <S> PonderTagRegistrationHelper<S> withKeyFunction(Function<S, T> keyGen) {
        return new DefaultPonderTagRegistrationHelper<>(tags, this.keyGen.compose(keyGen));
    }

    @Override
    public void addTagToComponent(T component, ResourceLocation tag) {
        tags.computeIfAbsent(tag, t -> new java.util.LinkedHashSet<>()).add(keyGen.apply(component));
    }
}
