// Stands in for NeoForge's net.neoforged.neoforge.client.event.RegisterGuiLayersEvent.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    private final List<Layer> layers = new ArrayList<>();

    public void registerBelowAll(ResourceLocation id, LayeredDraw.Layer layer) {
        add(id, layer, "below all", null);
    }

    public void registerBelow(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        add(id, layer, "below", other);
    }

    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        add(id, layer, "above", other);
    }

    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) {
        add(id, layer, "above all", null);
    }

    public void replaceLayer(ResourceLocation id, java.util.function.Function<LayeredDraw.Layer, LayeredDraw.Layer> replacer) {
        layers.add(new Layer(id, null, "replaces", id));
    }

    private void add(ResourceLocation id, LayeredDraw.Layer layer, String placement, ResourceLocation other) {
        for (Layer existing : layers) {
            if (existing.id().equals(id)) {
                throw new IllegalArgumentException("GUI layer " + id + " is already registered");
            }
        }
        layers.add(new Layer(id, layer, placement, other));
    }

    public List<Layer> getLayers() {
        return Collections.unmodifiableList(layers);
    }

    public record Layer(ResourceLocation id, LayeredDraw.Layer layer, String placement, ResourceLocation other) {
    }
}
