// Stands in for NeoForge's net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent.
package net.neoforged.neoforge.common.world.chunk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterTicketControllersEvent extends Event implements IModBusEvent {
    private final List<TicketController> controllers = new ArrayList<>();

    public void register(TicketController controller) {
        controllers.add(controller);
    }

    public List<TicketController> getControllers() {
        return Collections.unmodifiableList(controllers);
    }
}
