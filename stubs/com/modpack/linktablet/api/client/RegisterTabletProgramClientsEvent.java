// Stands in for Link Tablet's com.modpack.linktablet.api.client.RegisterTabletProgramClientsEvent.
package com.modpack.linktablet.api.client;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterTabletProgramClientsEvent extends Event implements IModBusEvent {

    private final Map<String, TabletProgramClient> clients = new LinkedHashMap<>();

    public void register(String programKey, TabletProgramClient client) {
        clients.put(programKey, client);
    }

    public Map<String, TabletProgramClient> getClients() {
        return Collections.unmodifiableMap(clients);
    }
}
