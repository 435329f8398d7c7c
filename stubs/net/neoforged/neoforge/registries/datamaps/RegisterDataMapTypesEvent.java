// Stands in for NeoForge's net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent.
package net.neoforged.neoforge.registries.datamaps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterDataMapTypesEvent extends Event implements IModBusEvent {
    private final List<DataMapType<?, ?>> types = new ArrayList<>();

    public <T, R> void register(DataMapType<R, T> type) {
        types.add(type);
    }

    public List<DataMapType<?, ?>> getTypes() {
        return Collections.unmodifiableList(types);
    }
}
