/*
 * Keeps the instrument catalogue. A static block registers each instrument once, when the class
 * loads, into an id map used for lookup and a list whose order is the cycle order. get falls back
 * to the instrument registered as "area" for unknown ids, while exists reports only real
 * registrations. indexOf maps an id to its position in the list.
 */
package com.alsator.statsmk3.instrument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Name → instrument. Registration order is the cycle order.
 *
 * Unknown ids resolve to "area".
 */
@OnlyIn(Dist.CLIENT)
public final class InstrumentRegistry {
    private static final Map<String, Instrument> BY_ID = new LinkedHashMap<>();
    private static final List<Instrument> ORDER = new ArrayList<>();

    static {
        // The order of these calls is the order that all() and indexOf() report.
        register(new Instruments.Area());
        register(new Instruments.Line());
        register(new Instruments.Bar());
        register(new Instruments.Arc());
        register(new Instruments.Tape());
        register(new Instruments.Numeric());
        register(new Instruments.Ring());
        register(new Instruments.Matrix());
        register(new Instruments.SparkRow());
        register(new Horizon());
        register(new Radar());
        register(new FlightInstruments.Attitude());
        register(new FlightInstruments.Heading());
        register(new FlightInstruments.Vsi());
        register(new FlightInstruments.Wind());
        register(new FlightInstruments.AltTape());
        register(new DriveInstruments.Speedo());
        register(new DriveInstruments.Gear());
        register(new DriveInstruments.Gg());
        register(new DriveInstruments.Steer());
        register(new DriveInstruments.Telltales());
    }

    private InstrumentRegistry() {}

    /** Adds an instrument; null, unnamed or already registered ids are ignored. */
    public static void register(Instrument instrument) {
        if (instrument == null || instrument.id() == null || instrument.id().isEmpty()) return;
        // putIfAbsent keeps the first instrument registered for an id; a later duplicate is
        // neither mapped nor added to the order.
        if (BY_ID.putIfAbsent(instrument.id(), instrument) == null) ORDER.add(instrument);
    }

    public static Instrument get(String id) {
        Instrument instrument = BY_ID.get(id);
        // Any id without a registration, null included, gets the default instrument.
        return instrument != null ? instrument : defaultInstrument();
    }

    public static boolean exists(String id) {
        return BY_ID.containsKey(id);
    }

    public static Instrument defaultInstrument() {
        // Yields null when nothing is registered under "area".
        return BY_ID.get("area");
    }

    public static List<Instrument> all() {
        // A read-only view: callers cannot change it, but later registrations show through.
        return Collections.unmodifiableList(ORDER);
    }

    public static int indexOf(String id) {
        for (int i = 0; i < ORDER.size(); i++) {
            if (ORDER.get(i).id().equals(id)) return i;
        }
        // Unknown ids map to 0, the first registered entry, rather than to a "not found" value.
        return 0;
    }
}
