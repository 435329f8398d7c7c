/*
 * Immutable snapshot of one cabinet's state that the faceplate is drawn from. The compact
 * constructors clamp counts to be non-negative and copy the lists, and the derived methods
 * summarise the ports. There are always nine ports, the eight outputs first and the BUS last.
 * total, flags and trip count all nine, while wired, flowing and trips look only at the first
 * eight.
 */
package com.alsator.pducabinet;

import java.util.Collections;
import java.util.List;

/**
 * Telemetry snapshot of a cabinet: input mode and levels, eight outputs plus the BUS, delivery history and the
 * latest event.
 */
public record CabinetReadout(
        String mode,
        int inputA,
        int inputB,
        int inputLimit,
        List<Port> ports,
        List<Long> history,
        String event,
        long eventTick
) {
    public static final int PORTS = 9;

    /** One output as captured. {@code intake} separates a fed but idle port from an unfed one. */
    public record Port(
            int delivered,
            int intake,
            int rating,
            int requested,
            boolean wired,
            boolean closed,
            boolean tripped,
            boolean limited,
            boolean shed
    ) {
        public Port {
            delivered = Math.max(0, delivered);
            intake = Math.max(0, intake);
            rating = Math.max(0, rating);
            requested = Math.max(0, requested);
        }

        /**
         * Checks run in priority order, so a tripped port reads TRIP even when it is also open or
         * shed. A shed port that still delivers something reads PARTIAL rather than LIVE.
         */
        public String state() {
            if (!wired) return "NO WIRE";
            if (tripped) return "TRIP";
            if (!closed) return "OPEN";
            if (limited) return "WIRE";
            if (shed) return delivered > 0 ? "PARTIAL" : "SHED";
            if (delivered > 0) return "LIVE";
            return intake > 0 ? "FEED" : "IDLE";
        }

        /**
         * Capped at 1, and 0 when the rating is 0: 300 of 200 gives 1.0, and 50 of 200 gives 0.25.
         */
        public double fraction() {
            return rating > 0 ? Math.min(1.0, delivered / (double) rating) : 0.0;
        }

        public boolean warning() {
            return tripped || limited || shed;
        }
    }

    /**
     * List.copyOf rejects a null list or a null element, and the size check runs on the copy.
     * inputLimit stays at 1 or more, so wireFraction never divides by zero.
     */
    public CabinetReadout {
        List<Port> rows = List.copyOf(ports);
        List<Long> samples = List.copyOf(history);
        if (rows.size() != PORTS) throw new IllegalArgumentException("Eight outputs plus BUS required");
        inputA = Math.max(0, inputA);
        inputB = Math.max(0, inputB);
        inputLimit = Math.max(1, inputLimit);
        mode = mode == null ? "OFF" : mode;
        event = event == null ? "WAITING FOR OUTPUT" : event;
        ports = rows;
        history = samples;
    }

    public long total() {
        return ports.stream().mapToLong(Port::delivered).sum();
    }

    public int flags() {
        return (int) ports.stream().filter(Port::warning).count();
    }

    public boolean trip() {
        return ports.stream().anyMatch(Port::tripped);
    }

    /** Total delivery against twice the input limit, capped at 1. */
    public double wireFraction() {
        // A total of 98304 with a limit of 65536 gives 98304 / 131072 = 0.75.
        return Math.min(1.0, total() / (2.0 * inputLimit));
    }

    public int wired() {
        return (int) ports.subList(0, 8).stream().filter(Port::wired).count();
    }

    public int flowing() {
        return (int) ports.subList(0, 8).stream().filter(port -> port.delivered > 0).count();
    }

    public int trips() {
        return (int) ports.subList(0, 8).stream().filter(Port::tripped).count();
    }

    /**
     * Every port is closed but unwired, so each one reads NO WIRE.
     */
    public static CabinetReadout empty() {
        return new CabinetReadout("OFF", 0, 0, 65536,
                Collections.nCopies(PORTS, new Port(0, 0, 0, 0, false, true, false, false, false)),
                List.of(), "WAITING FOR OUTPUT", 0);
    }
}
