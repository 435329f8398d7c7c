package com.alsator.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import com.alsator.network.DispatchBoardStatePacket;
import com.alsator.network.FreightManifestClipboardStatePacket;
import com.alsator.network.FreightManifestDeliveryOrderActionPacket;
import com.alsator.network.OpenDispatchBoardPacket;
import com.alsator.network.OpenFreightManifestClipboardPacket;
import com.alsator.network.RequestDispatchBoardStatePacket;
import com.alsator.network.SaveFreightManifestPacket;
import com.alsator.train.manifest.DeliveryOrderAction;
import com.alsator.train.manifest.DeliveryOrderBoardView;
import com.alsator.train.manifest.DeliveryOrderLineView;
import com.alsator.train.manifest.DeliveryOrderResetMode;
import com.alsator.train.manifest.FreightManifest;
import com.alsator.train.manifest.FreightManifestLine;
import com.alsator.train.manifest.FreightStationCargoView;
import com.alsator.train.manifest.FreightStationLink;
import com.alsator.train.manifest.ManifestCargoKind;
import com.alsator.train.manifest.ManifestOperation;
import com.alsator.train.manifest.StationTrainRoster;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import standin.LocalPayloadContext;
import standin.Loader;

/**
 * The freight manifest clipboard and the station dispatch console, opened from their open packets as
 * the client receives them, then driven through their own buttons and fields.
 */
@Tag("client")
class FreightDispatchScreensTest {

    private static Loader.Report report;
    private static final BlockPos STATION = new BlockPos(40, 64, 40);
    private static ClientPacketListener joined;

    @BeforeAll
    static void startClient() {
        report = Loader.start(true);
        Minecraft mc = Minecraft.getInstance();
        // These tests play the server's part by hand, so their client talks to a server elsewhere, not the joined one.
        joined = mc.getConnection();
        mc.setConnection(new ClientPacketListener());
        mc.level = new ClientLevel(null);
        mc.player = new LocalPlayer(mc, mc.level, null, new GameProfile(UUID.randomUUID(), "Clerk"));
    }

    @AfterAll
    static void rejoin() {
        Minecraft.getInstance().setConnection(joined);
    }

    @SuppressWarnings("unchecked")
    private static void receive(CustomPacketPayload payload) {
        IPayloadHandler<CustomPacketPayload> handler = (IPayloadHandler<CustomPacketPayload>) report.payloadRegistrations
                .stream().filter(r -> r.type().equals(payload.type())).findFirst().orElseThrow().handler();
        handler.handle(payload, new LocalPayloadContext(Minecraft.getInstance().player, PacketFlow.CLIENTBOUND));
    }

    private static <T extends CustomPacketPayload> List<T> sentToServer(Class<T> type, int from) {
        List<PacketDistributor.Sent> sent = PacketDistributor.sent();
        return sent.subList(from, sent.size()).stream().filter(s -> s.target().equals("server"))
                .map(PacketDistributor.Sent::payload).filter(type::isInstance).map(type::cast).toList();
    }

    private static InkButton button(Screen screen, String label) {
        return screen.renderables.stream().filter(r -> r instanceof InkButton b && b.getMessage().getString().equals(label))
                .map(InkButton.class::cast).findFirst().orElseThrow(() -> new AssertionError("no button " + label));
    }

    private static EditBox amountField(Screen screen) {
        return screen.renderables.stream().filter(r -> r instanceof EditBox box && box.getMessage().getString().equals("Amount"))
                .map(EditBox.class::cast).findFirst().orElseThrow();
    }

    private static FreightStationLink link() {
        return new FreightStationLink(UUID.randomUUID(), "Ore Yard", ResourceLocation.withDefaultNamespace("overworld"),
                new BlockPos(0, 64, 0));
    }

    private static FreightManifestLine ironLine(UUID id, int amount) {
        return new FreightManifestLine(id, ManifestCargoKind.ITEM, ManifestOperation.LOAD, DeliveryOrderResetMode.EVERY_ARRIVAL,
                1, BuiltInRegistries.ITEM.getKey(Items.IRON_INGOT), new ItemStack(Items.IRON_INGOT), amount);
    }

    @Test
    void clipboardPublishesTheTypedAmountTakesTheStationsStateAndRefusesALineWithoutCargo() {
        FreightManifest manifest = new FreightManifest();
        manifest.setLines(List.of(ironLine(UUID.randomUUID(), 64)));
        receive(new OpenFreightManifestClipboardPacket(STATION, link(), manifest,
                FreightStationCargoView.unavailable("none"), DeliveryOrderBoardView.empty(0, "none"), true));
        Minecraft mc = Minecraft.getInstance();
        FreightManifestClipboardScreen screen = assertInstanceOf(FreightManifestClipboardScreen.class, mc.screen);
        screen.init(mc, 900, 500);
        screen.render(new GuiGraphics(mc, null), 0, 0, 0f);

        EditBox amount = amountField(screen);
        amount.setValue("250");
        amount.setValue("25x"); // the field takes digits only
        int before = PacketDistributor.sent().size();
        button(screen, "Publish").onPress();
        List<SaveFreightManifestPacket> saves = sentToServer(SaveFreightManifestPacket.class, before);
        assertEquals(1, saves.size());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), report.level.registryAccess());
        saves.get(0).encode(buf);
        assertEquals(STATION, buf.readBlockPos());
        buf.readVarInt();
        assertEquals(1, buf.readVarInt());
        FreightManifestLine published = FreightManifestLine.decode(buf);
        assertEquals(250, published.getAmount());

        // The station accepts the save, then a later station state replaces the now clean draft.
        FreightManifest accepted = new FreightManifest();
        accepted.setLines(List.of(published));
        accepted.setVersion(1);
        receive(new FreightManifestClipboardStatePacket(STATION, accepted, FreightStationCargoView.unavailable("none"),
                DeliveryOrderBoardView.empty(0, "none"), true, true));
        FreightManifest later = new FreightManifest();
        later.setLines(List.of(ironLine(published.getLineId(), 96)));
        later.setVersion(2);
        receive(new FreightManifestClipboardStatePacket(STATION, later, FreightStationCargoView.unavailable("none"),
                DeliveryOrderBoardView.empty(0, "none")));
        assertEquals("96", amountField(screen).getValue());

        // A fresh line has no cargo yet, so the draft cannot be published until one is chosen.
        button(screen, "+ Line").onPress();
        assertFalse(button(screen, "Publish").active);
        mc.setScreen(null);
    }

    @Test
    void clipboardEditAfterAFirstCloseTurnsDiscardBackToClose() {
        FreightManifest manifest = new FreightManifest();
        manifest.setLines(List.of(ironLine(UUID.randomUUID(), 64)));
        receive(new OpenFreightManifestClipboardPacket(STATION, link(), manifest,
                FreightStationCargoView.unavailable("none"), DeliveryOrderBoardView.empty(0, "none"), true));
        Minecraft mc = Minecraft.getInstance();
        FreightManifestClipboardScreen screen = assertInstanceOf(FreightManifestClipboardScreen.class, mc.screen);
        screen.init(mc, 900, 500);
        screen.render(new GuiGraphics(mc, null), 0, 0, 0f);

        amountField(screen).setValue("80");
        button(screen, "Close").onPress();
        amountField(screen).setValue("90");
        button(screen, "Close").onPress();
        assertSame(screen, mc.screen);
        mc.setScreen(null);
    }

    @Test
    void dispatchBoardPollsItsStationSendsBulkActionsAndFollowsTheStationsState() {
        UUID done = UUID.randomUUID();
        UUID open = UUID.randomUUID();
        FreightManifest manifest = new FreightManifest();
        manifest.setLines(List.of(ironLine(done, 64), ironLine(open, 32)));
        DeliveryOrderBoardView board = new DeliveryOrderBoardView(true, true, "Ore Train", "Loading", 100L, 2, 1, 0,
                List.of(lineView(done, 64, 64, false), lineView(open, 32, 8, false)), List.of());
        receive(new OpenDispatchBoardPacket(STATION, link(), manifest, FreightStationCargoView.unavailable("none"), board,
                StationTrainRoster.empty(100L), true));
        Minecraft mc = Minecraft.getInstance();
        DispatchBoardScreen screen = assertInstanceOf(DispatchBoardScreen.class, mc.screen);
        screen.init(mc, 900, 500);
        screen.render(new GuiGraphics(mc, null), 0, 0, 0f);

        int before = PacketDistributor.sent().size();
        for (int i = 0; i < 10; i++) {
            screen.tick();
        }
        assertEquals(2, sentToServer(RequestDispatchBoardStatePacket.class, before).size(), "one request per five ticks");

        assertTrue(button(screen, "Hide Done").active);
        assertTrue(button(screen, "Reset Done").active);
        before = PacketDistributor.sent().size();
        button(screen, "Hide Done").onPress();
        List<FreightManifestDeliveryOrderActionPacket> actions = sentToServer(FreightManifestDeliveryOrderActionPacket.class, before);
        assertEquals(1, actions.size());
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        actions.get(0).encode(buf);
        assertEquals(STATION, buf.readBlockPos());
        assertFalse(buf.readBoolean(), "a bulk action names no line");
        assertEquals(DeliveryOrderAction.HIDE_COMPLETED, buf.readEnum(DeliveryOrderAction.class));

        // The station's next state (the done order now hidden) reaches the open board through the client hooks.
        DeliveryOrderBoardView hidden = new DeliveryOrderBoardView(true, true, "Ore Train", "Loading", 105L, 2, 1, 1,
                List.of(lineView(done, 64, 64, true), lineView(open, 32, 8, false)), List.of());
        receive(new DispatchBoardStatePacket(STATION, manifest, FreightStationCargoView.unavailable("none"), hidden,
                StationTrainRoster.empty(105L)));
        assertFalse(button(screen, "Hide Done").active);
        assertTrue(button(screen, "Show Hidden").active);

        // A reader without edit rights gets no bulk buttons at all.
        receive(new OpenDispatchBoardPacket(STATION.above(), link(), manifest, FreightStationCargoView.unavailable("none"), board,
                StationTrainRoster.empty(100L), false));
        assertTrue(mc.screen.renderables.stream().noneMatch(r -> r instanceof InkButton b
                && b.getMessage().getString().equals("Hide Done")));
        mc.setScreen(null);
        assertNull(mc.screen);
    }

    private static DeliveryOrderLineView lineView(UUID id, int target, int delivered, boolean dismissed) {
        return new DeliveryOrderLineView(id, ManifestCargoKind.ITEM, ManifestOperation.LOAD, DeliveryOrderResetMode.EVERY_ARRIVAL,
                1, new ItemStack(Items.IRON_INGOT), "Iron Ingot", target, delivered, 0, dismissed, 0L, "");
    }
}
