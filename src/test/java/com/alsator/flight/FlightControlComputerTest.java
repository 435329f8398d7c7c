package com.alsator.flight;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsator.flight.blockentity.FlightControlComputerBE;
import com.alsator.flight.network.FccOverrideCommandPacket;
import com.alsator.flight.workbench.FccCompositeControl;
import com.alsator.flight.workbench.FccControlRoute;
import com.alsator.flight.workbench.FccGroup;
import com.alsator.registry.ModBlocks;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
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

    private static List<UUID> routeTargets(FlightControlComputerBE fcc, String label) {
        for (FccCompositeControl control : fcc.getControls()) {
            if (control.label().equals(label)) return control.routes().stream().map(FccControlRoute::targetGroupId).toList();
        }
        throw new AssertionError("no control " + label);
    }

    @Test
    void cockpitSyncRoutesTheThrustLeverPastALegacyGasSignalLeverBeforeIt() {
        BlockPos pos = new BlockPos(40, 64, 40);
        level.setBlock(pos, ModBlocks.FLIGHT_CONTROL_COMPUTER.get().defaultBlockState(), Block.UPDATE_ALL);
        FlightControlComputerBE fcc = assertInstanceOf(FlightControlComputerBE.class, level.getBlockEntity(pos));
        fcc.createWorkbenchControl("Gas Signal Lever");
        fcc.createWorkbenchGroup("Main Thrust");
        UUID mainThrust = fcc.getGroups().stream().filter(g -> g.label().equals("Main Thrust"))
                .map(FccGroup::id).findFirst().orElseThrow();

        fcc.syncWorkbenchDiagramCockpit();

        assertTrue(fcc.getControls().stream().noneMatch(c -> c.label().equals("Gas Signal Lever")));
        assertEquals(List.of(mainThrust), routeTargets(fcc, "Thrust Lever"));
        assertEquals(List.of(), routeTargets(fcc, "Levitation Dial"));
    }
}
