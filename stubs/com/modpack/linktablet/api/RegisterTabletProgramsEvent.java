// Stands in for Link Tablet's com.modpack.linktablet.api.RegisterTabletProgramsEvent.
package com.modpack.linktablet.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterTabletProgramsEvent extends Event implements IModBusEvent {

    private final Map<String, TabletProgram> programs = new LinkedHashMap<>();

    public void register(TabletProgram program) {
        programs.put(program.key(), program);
    }

    public Map<String, TabletProgram> getPrograms() {
        return Collections.unmodifiableMap(programs);
    }
}
