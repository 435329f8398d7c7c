// Stands in for NeoForge's net.neoforged.neoforge.common.NeoForge.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;
import standin.GuardedBus;

public class NeoForge {
    public static final IEventBus EVENT_BUS = new GuardedBus("game", BusBuilder.builder()
            .classChecker(eventType -> {
                if (IModBusEvent.class.isAssignableFrom(eventType)) {
                    throw new IllegalArgumentException(eventType.getSimpleName() + " is a mod bus event and cannot go on the game bus");
                }
            })
            .build());

    private NeoForge() {
    }
}
