package com.alsator.powertrack.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import com.alsator.powertrack.GraphRail;
import com.alsator.powertrack.PowerTrack;
import com.alsator.powertrack.SectionView;
import com.alsator.powertrack.net.RailStatePacket;
import com.alsator.registry.ModBlocks;
import com.mojang.authlib.GameProfile;
import com.simibubi.create.AllItems;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import standin.GuardedBus;
import standin.LocalPayloadContext;
import standin.Loader;

/**
 * The power-track goggle overlay over a real client rail, a Create track graph rebuilt by
 * ClientRail on the client tick, with the server's section states delivered through the payload handler.
 */
@Tag("client")
class PowerTrackGogglesTest {

    @BeforeAll
    static void startClient() {
        Loader.start(true);
    }

    @Test
    void gogglesOverPowerTrackShowTheSectionStateOrTheGapAndSneakingAddsCountsAndRating() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = new ClientLevel(null);
        BlockPos onRail = new BlockPos(4, 64, 8), atEnd = new BlockPos(1, 64, 8);
        level.setBlockAndUpdate(onRail, ModBlocks.POWER_TRACK.get().defaultBlockState());
        level.setBlockAndUpdate(atEnd, ModBlocks.POWER_TRACK.get().defaultBlockState());
        mc.level = level;
        mc.player = new LocalPlayer(mc, level, null, new GameProfile(UUID.randomUUID(), "Viewer"));
        mc.player.setPos(6.5, 64, 10.5);
        mc.player.setItemSlot(EquipmentSlot.HEAD, AllItems.GOGGLES.asStack());
        // One straight power-track edge from x=1 to x=9, held both ways as Create's graph holds it.
        TrackGraph graph = new TrackGraph();
        TrackNode west = graph.addNode(new TrackNode(new TrackNodeLocation(1, 64, 8.5).in(level), 1, new Vec3(0, 1, 0)));
        TrackNode east = graph.addNode(new TrackNode(new TrackNodeLocation(9, 64, 8.5).in(level), 2, new Vec3(0, 1, 0)));
        graph.connectNodes(west, east, new TrackEdge(west, east, PowerTrack.MATERIAL));
        graph.connectNodes(east, west, new TrackEdge(east, west, PowerTrack.MATERIAL));
        Create.RAILWAYS.sided(level).trackNetworks.put(graph.id, graph);
        GuardedBus.clearFailures();
        Minecraft.getInstance().tick();
        assertEquals(List.of(), GuardedBus.failures());

        mc.hitResult = new BlockHitResult(new Vec3(4.5, 64.1, 8.5), Direction.UP, onRail, false);
        assertEquals(List.of("Conductor rail"), shown(), "on the rail, before the server's states arrive");
        RailStatePacket.handle(new RailStatePacket(graph.id, GraphRail.fingerprint(graph),
                List.of(new SectionView(SectionView.LIVE, 1, 2, 40))), new LocalPayloadContext(mc.player, PacketFlow.CLIENTBOUND));
        assertTrue(PowerTrackGoggles.render(new GuiGraphics(mc, mc.renderBuffers().bufferSource()), DeltaTracker.ONE));
        assertEquals(List.of("Section live, carrying 40 FE/t"), shown());
        mc.player.setShiftKeyDown(true);
        List<String> detailed = shown();
        assertEquals("1 feeder, 2 cars on it", detailed.get(1));
        assertTrue(detailed.get(2).matches("Rated [\\d,]+ FE/t a section, [\\d,]+ FE/t a shoe"), detailed.get(2));
        mc.player.setShiftKeyDown(false);

        // Half a block in from the dead end at x=1 the rail has not begun: the gap, and the section only as the nearest.
        mc.hitResult = new BlockHitResult(new Vec3(1.2, 64.1, 8.5), Direction.UP, atEnd, false);
        assertTrue(PowerTrackGoggles.render(new GuiGraphics(mc, mc.renderBuffers().bufferSource()), DeltaTracker.ONE));
        assertEquals(List.of("End of electrification", "No rail: a shoe here touches nothing",
                "Nearest section live, carrying 40 FE/t"), shown());
    }

    /** The overlay's lines below its title for the block in view, probed as render probes it. */
    private static List<String> shown() {
        Minecraft mc = Minecraft.getInstance();
        Vec3 hit = mc.hitResult.getLocation();
        List<Component> lines = PowerTrackGoggles.lines(
                ClientRail.railUnder(mc.level, hit.x, hit.y, hit.z, 0.9, -0.6, 1.2), mc.player.isShiftKeyDown());
        return lines.subList(1, lines.size()).stream().map(line -> line.getString().strip()).toList();
    }
}
