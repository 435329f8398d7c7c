// Stands in for Ponder's net.createmod.ponder.api.registration.PonderTagRegistrationHelper.
package net.createmod.ponder.api.registration;

import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

public interface PonderTagRegistrationHelper<T> {

    <S> PonderTagRegistrationHelper<S> withKeyFunction(Function<S, T> keyGen);

    void addTagToComponent(T component, ResourceLocation tag);
}
