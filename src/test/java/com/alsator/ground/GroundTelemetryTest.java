package com.alsator.ground;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

/** Ground telemetry from a Mk IV console: the wire feed to the panels, the commands a craft takes, the stale-feed warning. */
class GroundTelemetryTest {

    private static GroundSnapshot car(long tick, String name) {
        GroundSnapshot.Identity identity = new GroundSnapshot.Identity(name, UUID.randomUUID(), "car", VehicleKind.CAR,
                GroundCommand.RESET_TRIP.bit(), true, true, "");
        return new GroundSnapshot(tick, identity, null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null);
    }

    @Test
    void aSnapshotCrossesTheWireAndAPartialFrameKeepsTheBase() throws IOException {
        GroundSnapshot sent = car(900L, "Rover");
        GroundSnapshot got = GroundCodec.decode(GroundCodec.encode(sent), null);
        assertEquals(900L, got.gameTime());
        assertEquals("Rover", got.identity().name());
        assertEquals(VehicleKind.CAR, got.identity().kind());
        assertTrue(got.accepts(GroundCommand.RESET_TRIP));
        assertFalse(got.accepts(GroundCommand.CLEAR_TRAIL));

        byte[] header = GroundCodec.encode(car(950L, "Later"), GroundCodec.Section.HEADER.bit());
        assertEquals(GroundCodec.Section.HEADER.bit(), GroundCodec.maskOf(header));
        assertEquals(950L, GroundCodec.decode(header, got).gameTime());

        byte[] wrong = GroundCodec.encode(sent);
        wrong[0] = (byte) (GroundCodec.VERSION + 1);
        assertThrows(IOException.class, () -> GroundCodec.decode(wrong, null));
    }

    @Test
    void aSilentVehicleRaisesNoFeedWithHysteresis() {
        DriveReadout readout = DriveMath.read(car(10L, "Rover"));
        assertFalse(GroundAlerts.codes(GroundAlerts.evaluate(readout, List.of(), 2.5)).contains(GroundAlerts.Code.NO_FEED));
        assertTrue(GroundAlerts.codes(GroundAlerts.evaluate(readout, List.of(GroundAlerts.Code.NO_FEED), 2.5))
                .contains(GroundAlerts.Code.NO_FEED), "an active warning holds down to two seconds");
        List<GroundAlerts.Alert> stale = GroundAlerts.evaluate(readout, List.of(), 5000);
        assertTrue(GroundAlerts.codes(stale).contains(GroundAlerts.Code.NO_FEED));
        assertTrue(stale.stream().anyMatch(alert -> alert.text().contains("999 s")));
    }
}
