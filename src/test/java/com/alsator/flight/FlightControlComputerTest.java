package com.alsator.flight;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alsator.flight.blockentity.FlightControlComputerBE;
import com.alsator.flight.network.FccOverrideCommandPacket;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Loader;

/** The flight control computer's override packet and its cockpit controls. */
class FlightControlComputerTest {

    private static ServerLevel level;

    @BeforeAll
    static void start() {
        level = Loader.start(false).level;
    }

    private static RegistryFriendlyByteBuf buffer() {
        return new RegistryFriendlyByteBuf(Unpooled.buffer(), level.registryAccess());
    }

    private static RegistryFriendlyByteBuf overrideWithCount(int count) {
        RegistryFriendlyByteBuf buf = buffer();
        buf.writeVarInt(3);
        buf.writeVarInt(count);
        return buf;
    }

    @Test
    void overrideRowCountsOutsideTheComputersRowsFailTheDecode() {
        assertThrows(DecoderException.class, () -> FccOverrideCommandPacket.STREAM_CODEC.decode(overrideWithCount(-1)));
        assertThrows(DecoderException.class, () -> FccOverrideCommandPacket.STREAM_CODEC.decode(overrideWithCount(1 << 30)));

        int rows = FlightControlComputerBE.ROW_COUNT;
        int[] indices = new int[rows];
        for (int i = 0; i < rows; i++) indices[i] = i;
        RegistryFriendlyByteBuf buf = buffer();
        FccOverrideCommandPacket.STREAM_CODEC.encode(buf,
                new FccOverrideCommandPacket(3, indices, new int[rows], new boolean[rows]));
        assertArrayEquals(indices, FccOverrideCommandPacket.STREAM_CODEC.decode(buf).bindingRowIndices(), "every row still decodes");
    }
}
