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

import com.alsator.blockentity.SecurityLockerBE;
import com.alsator.network.LockerKeypadPacket;
import com.alsator.network.LockerModePacket;
import com.alsator.network.OpenLockerKeypadPacket;
import com.alsator.network.OpenLockerModePacket;
import com.alsator.network.OpenSecurityPanelPacket;
import com.alsator.network.PanelKeypadPacket;
import com.alsator.network.SecurityActionPacket;
import com.alsator.registry.ModBlocks;
import com.alsator.security.LockerCode;
import com.alsator.security.LockerMode;
import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import standin.LocalPayloadContext;
import standin.Loader;

/**
 * The locker mode chooser and locker keypad (opened by the locker's use through the server's open
 * packets), the security panel's plain and seal keypads (opened by OpenSecurityPanelPacket), typed on with keys,
 * and the home security console that the same packet opens over a panel the client holds.
 */
@Tag("client")
class SecurityKeypadScreensTest {

    private static Loader.Report report;
    private static ClientPacketListener joined;

    @BeforeAll
    static void startClient() {
        report = Loader.start(true);
        Minecraft mc = Minecraft.getInstance();
        // These tests play the server's part by hand, so their client talks to a server elsewhere, not the joined one.
        joined = mc.getConnection();
        mc.setConnection(new ClientPacketListener());
        mc.level = new ClientLevel(null);
        mc.player = new LocalPlayer(mc, mc.level, null, new GameProfile(UUID.randomUUID(), "Keyholder"));
    }

    @AfterAll
    static void rejoin() {
        Minecraft.getInstance().setConnection(joined);
    }

    @SuppressWarnings("unchecked")
    private static void deliver(CustomPacketPayload payload, Player to, PacketFlow flow) {
        IPayloadHandler<CustomPacketPayload> handler = (IPayloadHandler<CustomPacketPayload>) report.payloadRegistrations
                .stream().filter(r -> r.type().equals(payload.type())).findFirst().orElseThrow().handler();
        handler.handle(payload, new LocalPayloadContext(to, flow));
    }

    private static <T extends CustomPacketPayload> List<T> sent(Class<T> type, int from) {
        List<PacketDistributor.Sent> sent = PacketDistributor.sent();
        return sent.subList(from, sent.size()).stream().map(PacketDistributor.Sent::payload)
                .filter(type::isInstance).map(type::cast).toList();
    }

    private static void type(String digits) {
        for (char c : digits.toCharArray()) {
            Minecraft.getInstance().screen.keyPressed(c, 0, 0);
        }
    }

    private static ServerPlayer playerNear(BlockPos pos, String name) {
        ServerPlayer player = new ServerPlayer(report.server, report.level, new GameProfile(UUID.randomUUID(), name),
                ClientInformation.createDefault());
        player.setPos(pos.getX() + 1.5, pos.getY(), pos.getZ() + 0.5);
        return player;
    }

    /** Uses the locker as the player and returns what the server sent back. */
    private static List<CustomPacketPayload> use(BlockPos pos, ServerPlayer player) {
        int before = PacketDistributor.sent().size();
        report.level.getBlockState(pos).useWithoutItem(report.level, player,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false));
        return sent(CustomPacketPayload.class, before);
    }

    @Test
    void holderChoosesPersonalModeAndTheKeypadSetsTheCodeThenAStrangerIsLockedOut() {
        Minecraft mc = Minecraft.getInstance();
        BlockPos pos = new BlockPos(30, 64, 30);
        BlockState state = ModBlocks.SECURITY_LOCKER.get().defaultBlockState();
        report.level.setBlockAndUpdate(pos, state);
        ServerPlayer holder = playerNear(pos, "Holder");
        state.getBlock().setPlacedBy(report.level, pos, state, holder, ItemStack.EMPTY);
        SecurityLockerBE locker = assertInstanceOf(SecurityLockerBE.class, report.level.getBlockEntity(pos));

        OpenLockerModePacket ask = assertInstanceOf(OpenLockerModePacket.class, use(pos, holder).getLast());
        deliver(ask, mc.player, PacketFlow.CLIENTBOUND);
        assertInstanceOf(LockerModeScreen.class, mc.screen).init(mc, 400, 300);
        type("1"); // the personal card
        assertInstanceOf(LockerKeypadScreen.class, mc.screen);
        int before = PacketDistributor.sent().size();
        type("2580");
        assertNull(mc.screen, "the personal keypad closes once the code is sent");
        LockerModePacket choice = sent(LockerModePacket.class, before).getFirst();
        deliver(choice, holder, PacketFlow.SERVERBOUND);
        assertEquals(LockerMode.PERSONAL, locker.mode());
        assertTrue(locker.hasCode());

        // A stranger gets the plain keypad; three wrong codes come back as verdicts and the last one locks it.
        ServerPlayer stranger = playerNear(pos, "Stranger");
        deliver(assertInstanceOf(OpenLockerKeypadPacket.class, use(pos, stranger).getLast()), mc.player, PacketFlow.CLIENTBOUND);
        LockerKeypadScreen plain = assertInstanceOf(LockerKeypadScreen.class, mc.screen);
        plain.init(mc, 400, 300);
        for (String wrong : List.of("0000", "1111", "3333")) {
            before = PacketDistributor.sent().size();
            type(wrong);
            deliver(sent(LockerKeypadPacket.class, before).getFirst(), stranger, PacketFlow.SERVERBOUND);
            deliver(sent(OpenLockerKeypadPacket.class, before).getFirst(), mc.player, PacketFlow.CLIENTBOUND);
            assertSame(plain, mc.screen, "a verdict refreshes the open keypad");
        }
        assertTrue(plain.locked());
        before = PacketDistributor.sent().size();
        type("2580");
        assertEquals(List.of(), sent(LockerKeypadPacket.class, before), "a locked keypad sends nothing");
        mc.setScreen(null);
    }

    @Test
    void panelKeypadSendsTheFourDigitsAndSealAndPlainKeypadsReplaceEachOther() {
        Minecraft mc = Minecraft.getInstance();
        BlockPos panel = new BlockPos(50, 64, 50);
        deliver(OpenSecurityPanelPacket.ask(panel, "Maple House"), mc.player, PacketFlow.CLIENTBOUND);
        PanelKeypadScreen keypad = assertInstanceOf(PanelKeypadScreen.class, mc.screen);
        keypad.init(mc, 400, 300);
        keypad.render(new GuiGraphics(mc, null), 0, 0, 0f);
        assertEquals("Maple House", keypad.headline().getString());
        int before = PacketDistributor.sent().size();
        type("12");
        keypad.keyPressed(257, 0, 0); // Enter with two digits sends nothing and keeps them
        assertEquals(List.of(), sent(PanelKeypadPacket.class, before));
        type("47");
        assertEquals(List.of(new PanelKeypadPacket(panel, "1247")), sent(PanelKeypadPacket.class, before));

        deliver(OpenSecurityPanelPacket.verdict(panel, LockerCode.Result.TAMPER, 30, "Maple House", 0), mc.player,
                PacketFlow.CLIENTBOUND);
        assertSame(keypad, mc.screen);
        assertTrue(keypad.locked());

        // A seal question at the same panel replaces the plain keypad, and a plain one replaces the seal.
        deliver(OpenSecurityPanelPacket.askToSeal(panel, "Maple House", true), mc.player, PacketFlow.CLIENTBOUND);
        assertInstanceOf(SealKeypadScreen.class, mc.screen).init(mc, 400, 300);
        deliver(OpenSecurityPanelPacket.ask(panel, "Maple House"), mc.player, PacketFlow.CLIENTBOUND);
        PanelKeypadScreen again = assertInstanceOf(PanelKeypadScreen.class, mc.screen);
        assertFalse(again instanceof SealKeypadScreen);
        // The panel shuts the keypad of its own position only.
        deliver(OpenSecurityPanelPacket.shut(panel.east()), mc.player, PacketFlow.CLIENTBOUND);
        assertSame(again, mc.screen);
        deliver(OpenSecurityPanelPacket.shut(panel), mc.player, PacketFlow.CLIENTBOUND);
        assertNull(mc.screen);
    }

    @Test
    void homeSecurityConsoleOpensOverItsPanelPollsItAndClosesWhenThePanelGoes() {
        Minecraft mc = Minecraft.getInstance();
        BlockPos pos = new BlockPos(70, 64, 70);
        deliver(OpenSecurityPanelPacket.open(pos), mc.player, PacketFlow.CLIENTBOUND);
        assertNull(mc.screen, "no console without a panel in the client's level");
        mc.level.setBlockAndUpdate(pos, ModBlocks.HOME_SECURITY_PANEL.get().defaultBlockState());
        deliver(OpenSecurityPanelPacket.open(pos), mc.player, PacketFlow.CLIENTBOUND);
        HomeSecurityPanelScreen console = assertInstanceOf(HomeSecurityPanelScreen.class, mc.screen);
        console.init(mc, 640, 400);
        console.render(new GuiGraphics(mc, null), 0, 0, 0f);

        int before = PacketDistributor.sent().size();
        for (int i = 0; i < 20; i++) {
            console.tick();
        }
        assertEquals(List.of(SecurityActionPacket.refresh(pos), SecurityActionPacket.refresh(pos)),
                sent(SecurityActionPacket.class, before), "one refresh every ten ticks");
        deliver(OpenSecurityPanelPacket.open(pos), mc.player, PacketFlow.CLIENTBOUND);
        assertSame(console, mc.screen, "an open console is kept");

        mc.level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        console.tick();
        assertNull(mc.screen);
    }
}
