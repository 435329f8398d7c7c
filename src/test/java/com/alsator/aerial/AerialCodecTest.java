package com.alsator.aerial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Aerial telemetry travels to the consoles as AerialCodec packets decoded onto the cached snapshot. */
class AerialCodecTest {

    private static AerialSnapshot snapshot(long tick, String name, V3 position) {
        AerialSnapshot.Body body = new AerialSnapshot.Body(position, Quat.IDENTITY, new V3(0, 0, -1), new V3(3, 0.5, -4), V3.ZERO);
        return new AerialSnapshot(tick, name, UUID.randomUUID(), 0, body, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null, null, null, null);
    }

    @Test
    void roundTripsASnapshot() throws IOException {
        AerialSnapshot sent = snapshot(1200L, "Skylark", new V3(10.5, 96.0, -20.25));
        AerialSnapshot got = AerialCodec.decode(AerialCodec.encode(sent), null);
        assertEquals(1200L, got.gameTime());
        assertEquals("Skylark", got.name());
        assertEquals(sent.body().position().y(), got.body().position().y(), 1e-3);
        assertEquals(sent.body().velocity().z(), got.body().velocity().z(), 1e-3);
    }

    @Test
    void aPartialPacketKeepsTheBaseForSectionsItLacks() throws IOException {
        AerialSnapshot base = snapshot(100L, "Base", new V3(1, 2, 3));
        AerialSnapshot update = snapshot(200L, "Update", new V3(7, 8, 9));
        byte[] headerOnly = AerialCodec.encode(update, AerialCodec.Section.HEADER.bit());
        assertEquals(AerialCodec.Section.HEADER.bit(), AerialCodec.maskOf(headerOnly));
        AerialSnapshot got = AerialCodec.decode(headerOnly, base);
        assertEquals(200L, got.gameTime());
        assertEquals(2.0, got.body().position().y(), 1e-6);
    }

    @Test
    void refusesAPacketOfAnotherVersion() {
        byte[] packet = AerialCodec.encode(snapshot(1L, "x", V3.ZERO));
        packet[0] = (byte) (AerialCodec.VERSION + 1);
        assertThrows(IOException.class, () -> AerialCodec.decode(packet, null));
    }
}
