package com.alsator.coverage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import com.alsator.flight.client.FccClientState;
import com.alsator.flight.client.FccHud;
import com.alsator.flight.network.FccHudSubscriptionPacket;
import com.alsator.flight.network.FccTelemetryPacket;
import com.alsator.registry.ModBlocks;
import com.alsator.statsmk3.view.Mk3StudioScreen;
import com.alsator.surveyor.PathwayOps;
import com.alsator.surveyor.PathwayStore;
import com.alsator.surveyor.PathwaySync;
import com.alsator.surveyor.core.Pathway;
import com.alsator.surveyor.network.PathwaySyncPacket;
import com.alsator.surveyor.network.SurveyorEditPacket;
import com.alsator.vccmk3.client.VccMk3HudState;
import com.alsator.vccmk3.network.VccMk3ActionPacket;
import com.alsator.vccmk3.network.VccMk3HudPacket;
import com.alsator.vccmk4.client.PathwayBoardScreen;
import com.mojang.authlib.GameProfile;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import standin.LocalPayloadContext;
import standin.Loader;

/**
 * The FCC pinned HUD, VCC Mk III pinned HUD, Pathway Board and Mk III Studio:
 * the server feeds each one through the packets it registers, the client state takes them in, and the lines the
 * HUD or screen builds from that state are read back from one drawn frame. Pixels and GL output are not checked.
 */
@Tag("client")
class GuiFlightHudsTest {

    private static Loader.Report report;
    private static ServerLevel level;
    private static int column;

    /** The text of one frame, as the HUD or screen hands it to the graphics. */
    private static final class Frame extends GuiGraphics {
        final List<String> texts = new ArrayList<>();

        Frame() {
            super(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource());
        }

        @Override
        public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
            if (text != null) texts.add(text);
            return super.drawString(font, text, x, y, color, dropShadow);
        }
    }

    @BeforeAll
    static void startClient() {
        report = Loader.start(true);
        level = report.level;
    }

    @AfterEach
    void leaveTheWorld() {
        Minecraft mc = Minecraft.getInstance();
        mc.setScreen(null);
        mc.player = null;
        mc.level = null;
    }

    @Test
    void fccHudSubscriptionBringsTelemetryThatThePinnedHudShows() {
        BlockPos pos = place(ModBlocks.FLIGHT_CONTROL_COMPUTER.get().defaultBlockState().getBlock());
        ServerPlayer pilot = player("Pilot", pos);
        level.getBlockState(pos).useWithoutItem(level, pilot, hit(pos));
        int menu = pilot.containerMenu.containerId;
        send(new FccHudSubscriptionPacket(menu, pos.asLong(), true), pilot);
        pilot.closeContainer();
        PacketDistributor.clearSent();
        tick(8);
        FccTelemetryPacket telemetry = toPlayer(pilot, FccTelemetryPacket.class).getLast();
        assertEquals(pos.asLong(), telemetry.controllerPosLong());

        joinClient();
        FccClientState.pinHud(pos); // as the FCC screen's pin button does, beside the subscription
        deliver(telemetry);
        assertEquals(telemetry, FccClientState.pinnedTelemetry());
        List<String> lines = drawFrame();
        assertTrue(lines.contains("FCC PIN HUD"), lines.toString());
        assertTrue(lines.contains(FccHud.formatPos(pos.getX(), pos.getY(), pos.getZ())), lines.toString());

        FccClientState.pinHud(null);
        assertFalse(drawFrame().contains("FCC PIN HUD"), "an unpinned HUD draws nothing");
    }

    @Test
    void vccMk3HudPinSubscribesAndThePanelShowsTheCraftsChannels() {
        BlockPos pos = place(ModBlocks.VCC_MK3.get());
        ServerPlayer pilot = player("Aviator", pos);
        level.getBlockState(pos).useItemOn(ItemStack.EMPTY, level, pilot, InteractionHand.MAIN_HAND, hit(pos));
        PacketDistributor.clearSent();
        joinClient();
        VccMk3HudState.setPinned(pos); // the console's HUD button pins locally, then tells the server
        send(new VccMk3ActionPacket(pilot.containerMenu.containerId, VccMk3ActionPacket.Action.SET_HUD_PIN, null, 1, ""), pilot);
        VccMk3HudPacket frame = toPlayer(pilot, VccMk3HudPacket.class).getFirst();
        assertEquals(pos, frame.controllerPos());

        deliver(frame);
        List<String> lines = drawFrame();
        assertTrue(lines.containsAll(List.of("VCC MK III", "SAFE", "ALT", "IAS", "GS", "V/S", "HDG", "RA")), lines.toString());
        assertTrue(lines.contains("---"), "channels without a sensor read as missing: " + lines);

        VccMk3HudState.setPinned(null);
        assertNull(VccMk3HudState.packet());
        assertFalse(drawFrame().contains("SAFE"));
    }

    @Test
    void pathwayBoardListsThePathwaysTheServerSynced() {
        BlockPos at = new BlockPos(column++ * 64, 64, 300);
        ServerPlayer surveyor = player("Surveyor", at);
        PathwayOps.apply(surveyor, SurveyorEditPacket.at(SurveyorEditPacket.CREATE, null, 0, -1, at.getX(), at.getY(), at.getZ()));
        Pathway line = PathwayStore.get(level).sortedFor(surveyor.getUUID()).getFirst();
        PathwayOps.apply(surveyor, SurveyorEditPacket.named(SurveyorEditPacket.SET_NAME, line.id(), line.version(), -1, "Harbour Loop"));
        PacketDistributor.clearSent();
        PathwaySync.ping(surveyor, true, true);
        PathwaySyncPacket sync = toPlayer(surveyor, PathwaySyncPacket.class).getFirst();

        joinClient();
        deliver(sync);
        PathwayBoardScreen.open(line.id(), null, null);
        assertTrue(PathwayBoardScreen.isOpen());
        Frame frame = new Frame();
        Minecraft.getInstance().screen.render(frame, 0, 0, 0f);
        assertTrue(frame.texts.stream().anyMatch(t -> t.contains("Harbour Loop")), frame.texts.toString());
    }

    @Test
    void mkThreeStudioOpensFromTheWallAndPagesWithTheNumberKeys() {
        joinClient();
        Minecraft mc = Minecraft.getInstance();
        BlockPos pos = new BlockPos(column++ * 64, 64, 400);
        mc.level.setBlockAndUpdate(pos, ModBlocks.STATS_DISPLAY_MK3.get().defaultBlockState());
        mc.level.getBlockState(pos).useItemOn(ItemStack.EMPTY, mc.level, mc.player, InteractionHand.MAIN_HAND, hit(pos));
        Mk3StudioScreen studio = assertInstanceOf(Mk3StudioScreen.class, mc.screen);
        List<String> sources = page(studio, GLFW.GLFW_KEY_1);
        assertTrue(sources.containsAll(List.of("STUDIO", "Sources", "Compose", "Instruments", "Style")), sources.toString());
        String styleNote = "Good, caution and critical stay reserved and never follow the accent.";
        assertFalse(sources.contains(styleNote));
        assertTrue(page(studio, GLFW.GLFW_KEY_4).contains(styleNote), "key 4 opens the style page");
        assertFalse(page(studio, GLFW.GLFW_KEY_1).contains(styleNote), "key 1 goes back to sources");
    }

    /** Presses a page key in the studio and returns the text of the next frame. */
    private static List<String> page(Mk3StudioScreen studio, int key) {
        assertTrue(studio.keyPressed(key, 0, 0));
        Frame frame = new Frame();
        studio.render(frame, 0, 0, 0f);
        return frame.texts;
    }

    private static BlockPos place(net.minecraft.world.level.block.Block block) {
        BlockPos pos = new BlockPos(column++ * 64, 64, 200);
        level.setBlockAndUpdate(pos, block.defaultBlockState());
        return pos;
    }

    private static BlockHitResult hit(BlockPos pos) {
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false);
    }

    private static ServerPlayer player(String name, BlockPos near) {
        ServerPlayer player = new ServerPlayer(report.server, level, new GameProfile(UUID.randomUUID(), name),
                ClientInformation.createDefault());
        player.setPos(near.getX() + 1.5, near.getY(), near.getZ() + 0.5);
        report.server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    private static void joinClient() {
        Minecraft mc = Minecraft.getInstance();
        mc.level = new ClientLevel(null);
        mc.player = new LocalPlayer(mc, mc.level, null, new GameProfile(UUID.randomUUID(), "Viewer"));
    }

    private static void tick(int ticks) {
        BooleanSupplier haveTime = () -> true;
        for (int i = 0; i < ticks; i++) report.server.tickServer(haveTime);
    }

    private static List<String> drawFrame() {
        Frame frame = new Frame();
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(frame, DeltaTracker.ONE));
        return frame.texts;
    }

    private static <T> List<T> toPlayer(ServerPlayer player, Class<T> type) {
        return PacketDistributor.sent().stream().filter(s -> s.target().equals("player " + player.getUUID()))
                .map(PacketDistributor.Sent::payload).filter(type::isInstance).map(type::cast).toList();
    }

    private static void send(CustomPacketPayload payload, ServerPlayer from) {
        handler(payload).handle(payload, new LocalPayloadContext(from, PacketFlow.SERVERBOUND));
    }

    private static void deliver(CustomPacketPayload payload) {
        handler(payload).handle(payload, new LocalPayloadContext(Minecraft.getInstance().player, PacketFlow.CLIENTBOUND));
    }

    @SuppressWarnings("unchecked")
    private static IPayloadHandler<CustomPacketPayload> handler(CustomPacketPayload payload) {
        return (IPayloadHandler<CustomPacketPayload>) report.payloadRegistrations.stream()
                .filter(r -> r.type().equals(payload.type())).findFirst().orElseThrow().handler();
    }
}
