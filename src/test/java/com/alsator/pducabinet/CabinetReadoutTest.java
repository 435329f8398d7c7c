package com.alsator.pducabinet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The PDU Cabinet's faceplate readout: each port's lamp word, and the board's totals over the eight outputs and the bus. */
class CabinetReadoutTest {

    private static CabinetReadout.Port port(int delivered, boolean wired, boolean closed, boolean tripped, boolean shed) {
        return new CabinetReadout.Port(delivered, 0, 200, 0, wired, closed, tripped, false, shed);
    }

    @Test
    void portsReadTheirStateAndTheBoardTotalsThem() {
        assertEquals("TRIP", port(0, true, false, true, true).state(), "a trip outranks open and shed");
        assertEquals("PARTIAL", port(50, true, true, false, true).state());
        assertEquals("NO WIRE", port(0, false, true, false, false).state());
        assertEquals("IDLE", port(0, true, true, false, false).state());
        assertEquals(1.0, port(300, true, true, false, false).fraction());

        List<CabinetReadout.Port> ports = new ArrayList<>(Collections.nCopies(8, port(0, true, true, false, false)));
        ports.set(0, port(100, true, true, false, false));
        ports.set(1, port(0, true, false, true, false));
        ports.add(port(65_436, true, true, true, false)); // the bus
        CabinetReadout readout = new CabinetReadout(null, 10, -5, 0, ports, List.of(), null, 0);
        assertEquals(65_536, readout.total());
        assertEquals(2, readout.flags());
        assertEquals(1, readout.trips(), "the bus is not one of the eight outputs");
        assertTrue(readout.trip());
        assertEquals(1.0, readout.wireFraction(), "capped, and the limit never divides by zero");
        assertEquals(1, readout.flowing());
        assertEquals("OFF", readout.mode());
        assertEquals(0, CabinetReadout.empty().wired());
        assertThrows(IllegalArgumentException.class,
                () -> new CabinetReadout("AUTO", 0, 0, 1, ports.subList(0, 8), List.of(), "", 0));
    }
}
