package com.alsator.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import com.alsator.block.HomeSecurityPanelBlock;
import com.alsator.block.SecurityRelayBlock;
import com.alsator.blockentity.HomeSecurityPanelBE;
import com.alsator.blockentity.SecurityRelayBE;
import com.alsator.gui.PanelKeypadScreen;
import com.alsator.gui.SecurityRelayScreen;
import com.alsator.network.OpenSecurityPanelPacket;
import com.alsator.network.PanelKeypadPacket;
import com.alsator.network.SecurityRelayActionPacket;
import com.alsator.network.SecurityRelaySyncPacket;
import com.alsator.network.SecuritySyncPacket;
import com.alsator.registry.ModBlocks;
import com.alsator.security.relay.RelayConditions;
import com.alsator.security.relay.RelayContact;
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import standin.LocalPayloadContext;
import standin.Loader;

/**
 * The Security Relay bound to a Home Security Panel's household (asked for the house code at
 * the relay, its plate opened by the sync the server sends, accepted and set through the plate) and the server side
 * of the panel keypad (the code a PanelKeypadPacket carries checked against the powered panel's household). Panel
 * and relay take FE through their energy capability every tick; packets travel through the registered handlers.
 */
@Tag("client")
class SecurityRelayTest {

    private static Loader.Report report;
    private static ServerLevel level;
    private static int column;
    private static ClientPacketListener joined;

    @BeforeAll
    static void startClient() {
        report = Loader.start(true);
        level = report.level;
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

    @Test
    void aRelayBesideThePanelIsAcceptedAndSetThroughItsPlateAfterTheHouseCodeAndFollowsTheHouseMode() {
        Minecraft mc = Minecraft.getInstance();
        BlockPos panelPos = next();
        ServerPlayer owner = player(panelPos, "Owner");
        HomeSecurityPanelBE panel = panel(panelPos, owner);
        BlockPos relayPos = panelPos.east();
        level.setBlockAndUpdate(relayPos, ModBlocks.SECURITY_RELAY.get().defaultBlockState()
                .setValue(SecurityRelayBlock.FACING, Direction.NORTH));
        SecurityRelayBE relay = (SecurityRelayBE) level.getBlockEntity(relayPos);
        tick(panelPos, relayPos, 45);
        assertEquals(RelayContact.CANDIDATE, relay.contact(), "a relay nobody accepted waits at the panel");

        // Use asks for the house code at the relay; the keypad sends what was typed.
        int before = PacketDistributor.sent().size();
        level.getBlockState(relayPos).useWithoutItem(level, owner, new BlockHitResult(Vec3.atCenterOf(relayPos), Direction.NORTH, relayPos, false));
        OpenSecurityPanelPacket ask = sent(OpenSecurityPanelPacket.class, before).getFirst();
        assertEquals(OpenSecurityPanelPacket.RELAY, ask.purpose());
        deliver(ask, mc.player, PacketFlow.CLIENTBOUND);
        assertInstanceOf(PanelKeypadScreen.class, mc.screen).init(mc, 400, 300);
        before = PacketDistributor.sent().size();
        type("2468");
        deliver(sent(PanelKeypadPacket.class, before).getFirst(), owner, PacketFlow.SERVERBOUND);
        assertTrue(panel.household().admitted(owner.getUUID(), level.getGameTime()));
        SecurityRelaySyncPacket open = sent(SecurityRelaySyncPacket.class, before).getFirst();
        assertEquals(SecurityRelaySyncPacket.OPEN, open.purpose());
        assertTrue(open.mayEdit(), "the owner may edit the relay");
        deliver(open, mc.player, PacketFlow.CLIENTBOUND);
        SecurityRelayScreen plate = assertInstanceOf(SecurityRelayScreen.class, mc.screen);
        plate.init(mc, 400, 300);
        plate.render(new GuiGraphics(mc, null), 0, 0, 0f);

        // The candidate's plate offers only the accept key, centred under the window.
        before = PacketDistributor.sent().size();
        plate.mouseClicked(200, 40 + 176 + 8, 0);
        serve(before, owner);
        assertNotNull(panel.household().relay(relay.relayId()), "the household took the relay");
        tick(panelPos, relayPos, 2);
        assertEquals(RelayContact.LINKED, relay.contact());
        before = PacketDistributor.sent().size();
        for (int i = 0; i < 10; i++) plate.tick(); // the plate polls and gets the linked state
        serve(before, owner);

        // The household-mode key (eighth condition, second column) sets the relay to follow "away".
        long revision = relay.revision();
        before = PacketDistributor.sent().size();
        plate.mouseClicked(44 + 118 + 5, 40 + 125 + 2 * 10 + 2, 0);
        SecurityRelayActionPacket configure = sent(SecurityRelayActionPacket.class, before).getFirst();
        assertEquals(SecurityRelayActionPacket.CONFIGURE, configure.action());
        assertEquals(RelayConditions.MODE.id(), configure.condition());
        serve(before, owner);
        assertEquals(RelayConditions.MODE.id(), panel.household().relay(relay.relayId()).config().conditionId());
        assertEquals("away", panel.household().relay(relay.relayId()).config().mode());
        assertTrue(relay.revision() > revision);

        tick(panelPos, relayPos, 2);
        assertEquals(0, relay.output(), "the house is at home");
        assertTrue(panel.setMode(SecurityMode.AWAY, owner));
        tick(panelPos, relayPos, 2);
        assertEquals(15, relay.output());
        assertEquals(15, level.getBlockState(relayPos).getSignal(level, relayPos, Direction.NORTH), "the block behind gets the signal");
        assertEquals(0, level.getBlockState(relayPos).getSignal(level, relayPos, Direction.SOUTH), "the face gives none");
        mc.setScreen(null);
    }

    @Test
    void theKeypadCodeAnswersASealingModeChangeAndAStrangersThirdWrongCodeLocksThePanelOut() {
        BlockPos panelPos = next();
        ServerPlayer owner = player(panelPos, "Warden");
        HomeSecurityPanelBE panel = panel(panelPos, owner);
        SecurityHousehold house = panel.household();

        // Dark: the keypad is shut, the code is not tried.
        int before = PacketDistributor.sent().size();
        deliver(new PanelKeypadPacket(panelPos, "1111"), owner, PacketFlow.SERVERBOUND);
        assertEquals(List.of(OpenSecurityPanelPacket.shut(panelPos)), sent(OpenSecurityPanelPacket.class, before));
        assertEquals(0, house.passwordStrikes());

        // Sealing the house waits for the code: a wrong one counts, the right one commits the mode.
        tick(panelPos, null, 2);
        assertFalse(panel.setMode(SecurityMode.AWAY_PLUS, owner));
        assertEquals(SecurityMode.HOME, house.mode());
        before = PacketDistributor.sent().size();
        deliver(new PanelKeypadPacket(panelPos, "1111"), owner, PacketFlow.SERVERBOUND);
        OpenSecurityPanelPacket wrong = sent(OpenSecurityPanelPacket.class, before).getLast();
        assertEquals(LockerCode.Result.WRONG, wrong.resultOf());
        assertTrue(wrong.isSeal());
        assertEquals(1, house.passwordStrikes());
        deliver(new PanelKeypadPacket(panelPos, "2468"), owner, PacketFlow.SERVERBOUND);
        assertEquals(SecurityMode.AWAY_PLUS, house.mode());
        assertEquals(0, house.passwordStrikes(), "the right code clears the strikes");
        assertFalse(sent(SecuritySyncPacket.class, before).isEmpty(), "the owner is let into the panel");

        // A stranger: out of reach nothing is heard; near, three wrong codes lock the panel out.
        ServerPlayer stranger = player(panelPos, "Stranger");
        stranger.setPos(panelPos.getX() + 20, panelPos.getY(), panelPos.getZ());
        before = PacketDistributor.sent().size();
        deliver(new PanelKeypadPacket(panelPos, "0000"), stranger, PacketFlow.SERVERBOUND);
        assertEquals(List.of(), sent(CustomPacketPayload.class, before));
        stranger.setPos(panelPos.getX() + 1.5, panelPos.getY(), panelPos.getZ() + 0.5);
        for (String code : List.of("0000", "1234", "9999")) {
            deliver(new PanelKeypadPacket(panelPos, code), stranger, PacketFlow.SERVERBOUND);
        }
        List<OpenSecurityPanelPacket> verdicts = sent(OpenSecurityPanelPacket.class, before);
        assertEquals(List.of(LockerCode.Result.WRONG, LockerCode.Result.WRONG, LockerCode.Result.TAMPER),
                verdicts.stream().map(OpenSecurityPanelPacket::resultOf).toList());
        assertEquals(LockerCode.LOCKOUT_TICKS / 20, verdicts.getLast().lockoutSeconds());
        assertTrue(house.log().recent(5).stream().anyMatch(e -> (e.who() + " " + e.detail()).contains("Stranger failed the panel code")),
                "the last strike trips tamper at the panel");

        before = PacketDistributor.sent().size();
        deliver(new PanelKeypadPacket(panelPos, "2468"), stranger, PacketFlow.SERVERBOUND);
        assertEquals(LockerCode.Result.LOCKED_OUT, sent(OpenSecurityPanelPacket.class, before).getFirst().resultOf());
        assertFalse(house.admitted(stranger.getUUID(), level.getGameTime()), "a locked-out panel does not hear the right code");
    }

    @Test
    void aRelayTheOwnerPlacesLinksWithoutBeingAccepted() {
        BlockPos panelPos = next();
        ServerPlayer owner = player(panelPos, "Owner");
        panel(panelPos, owner);
        BlockPos relayPos = panelPos.east();
        level.setBlockAndUpdate(relayPos.below(), Blocks.STONE.defaultBlockState());
        ItemStack item = new ItemStack(ModBlocks.SECURITY_RELAY.get());
        owner.setItemInHand(InteractionHand.MAIN_HAND, item);
        item.getItem().useOn(new UseOnContext(level, owner, InteractionHand.MAIN_HAND, item,
                new BlockHitResult(Vec3.atCenterOf(relayPos.below()), Direction.UP, relayPos.below(), false)));
        SecurityRelayBE relay = (SecurityRelayBE) level.getBlockEntity(relayPos);
        tick(panelPos, relayPos, 45);
        assertEquals(RelayContact.LINKED, relay.contact(), "the owner's own relay needs no accepting");
    }

    private static BlockPos next() {
        return new BlockPos(600 + column++ * 40, 64, 600);
    }

    private static ServerPlayer player(BlockPos near, String name) {
        ServerPlayer player = new ServerPlayer(report.server, level, new GameProfile(UUID.randomUUID(), name),
                ClientInformation.createDefault());
        player.setPos(near.getX() + 0.5, near.getY(), near.getZ() + 1.5);
        return player;
    }

    /** A panel on a wall, claimed by its owner, set up, with the house code 2468. */
    private static HomeSecurityPanelBE panel(BlockPos pos, ServerPlayer owner) {
        level.setBlockAndUpdate(pos.north(), Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(pos, ModBlocks.HOME_SECURITY_PANEL.get().defaultBlockState()
                .setValue(HomeSecurityPanelBlock.FACING, Direction.NORTH));
        HomeSecurityPanelBE panel = (HomeSecurityPanelBE) level.getBlockEntity(pos);
        panel.claim(owner);
        panel.household().setConfigured(true);
        assertTrue(panel.setPassword("2468", owner));
        return panel;
    }

    /** Server ticks, the panel (and relay) fed through the energy capability first, as a supply would. */
    private static void tick(BlockPos panel, BlockPos relay, int ticks) {
        for (int i = 0; i < ticks; i++) {
            for (BlockPos pos : relay == null ? List.of(panel) : List.of(panel, relay)) {
                IEnergyStorage storage = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, null);
                storage.receiveEnergy(1000, false);
            }
            level.tick(() -> true);
        }
    }

    /** Hands the relay plate's requests since {@code from} to the server and its answers back to the client. */
    private static void serve(int from, ServerPlayer player) {
        for (SecurityRelayActionPacket request : sent(SecurityRelayActionPacket.class, from)) {
            int answered = PacketDistributor.sent().size();
            deliver(request, player, PacketFlow.SERVERBOUND);
            for (SecurityRelaySyncPacket sync : sent(SecurityRelaySyncPacket.class, answered)) {
                deliver(sync, Minecraft.getInstance().player, PacketFlow.CLIENTBOUND);
            }
        }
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
}
