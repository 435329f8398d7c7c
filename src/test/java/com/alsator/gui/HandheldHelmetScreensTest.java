package com.alsator.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import com.alsator.aviatorhelmet.AviatorHelmetItem;
import com.alsator.aviatorhelmet.AviatorHelmetPacket;
import com.alsator.aviatorhelmet.HudTone;
import com.alsator.aviatorhelmet.client.AviatorHelmetKeys;
import com.alsator.driverhelmet.HelmetGlowPacket;
import com.alsator.driverhelmet.HelmetGlowSync;
import com.alsator.driverhelmet.HelmetVisor;
import com.alsator.driverhelmet.HudTheme;
import com.alsator.item.PilotHelmetData;
import com.alsator.item.PilotHelmetItem;
import com.alsator.network.PilotHelmetSettingsPacket;
import com.alsator.network.RequestHandheldStatePacket;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModDataComponents;
import com.alsator.registry.ModItems;
import com.mojang.authlib.GameProfile;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import standin.LocalPayloadContext;
import standin.Loader;

/**
 * The Stats Handheld screen and the Pilot Helmet settings screen, opened by using the item in the
 * client's hand, driven by ticks and buttons; what they send is run through the server's handler. The driver
 * helmet's HUD session and the aviator helmet's keys are driven by client ticks with the
 * helmet worn.
 */
@Tag("client")
class HandheldHelmetScreensTest {

    private static Loader.Report report;
    private static LocalPlayer player;
    private static ServerPlayer serverPlayer;
    private static ClientPacketListener joined;

    @BeforeAll
    static void startClient() {
        report = Loader.start(true);
        Minecraft mc = Minecraft.getInstance();
        // These tests play the server's part by hand, so their client talks to a server elsewhere, not the joined one.
        joined = mc.getConnection();
        mc.setConnection(new ClientPacketListener());
        mc.level = new ClientLevel(null);
        UUID id = UUID.randomUUID();
        player = new LocalPlayer(mc, mc.level, null, new GameProfile(id, "Pilot"));
        mc.player = player;
        serverPlayer = new ServerPlayer(report.server, report.level, new GameProfile(id, "Pilot"), ClientInformation.createDefault());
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

    private static Screen use(ItemStack stack) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        stack.getItem().use(Minecraft.getInstance().level, player, InteractionHand.MAIN_HAND);
        return Minecraft.getInstance().screen;
    }

    @Test
    void handheldPollsItsLinkedRecorderAndClosesWhenPutAway() {
        Minecraft mc = Minecraft.getInstance();
        // An unlinked handheld opens but asks the server for nothing.
        Screen unlinked = assertInstanceOf(StatsHandheldScreen.class, use(new ItemStack(ModItems.STATS_HANDHELD.get())));
        int before = PacketDistributor.sent().size();
        for (int i = 0; i < 6; i++) {
            unlinked.tick();
        }
        assertEquals(List.of(), sent(RequestHandheldStatePacket.class, before));

        // Linked to a recorder the way the item links (used on the block on the server).
        BlockPos pos = new BlockPos(60, 70, 60);
        report.level.setBlockAndUpdate(pos, ModBlocks.STATS_RECORDER.get().defaultBlockState());
        ItemStack handheld = new ItemStack(ModItems.STATS_HANDHELD.get());
        serverPlayer.setPos(pos.getX() + 2.5, pos.getY(), pos.getZ() + 0.5);
        serverPlayer.setItemInHand(InteractionHand.MAIN_HAND, handheld);
        handheld.getItem().useOn(new UseOnContext(report.level, serverPlayer, InteractionHand.MAIN_HAND, handheld,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
        StatsHandheldScreen screen = assertInstanceOf(StatsHandheldScreen.class, use(handheld));
        before = PacketDistributor.sent().size();
        for (int i = 0; i < 6; i++) {
            screen.tick();
        }
        assertEquals(2, sent(RequestHandheldStatePacket.class, before).size(), "the first tick asks, then one request per five ticks");

        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        screen.tick();
        assertNull(mc.screen, "the screen closes once the hand no longer holds the handheld");
    }

    @Test
    void pilotHelmetScaleButtonStepsFromTheStoredScaleAndTheServerStoresIt() {
        ItemStack helmet = new ItemStack(ModItems.PILOT_HELMET.get());
        PilotHelmetData data = PilotHelmetItem.getData(helmet);
        data.setHudScaleFactor(2.0F);
        PilotHelmetItem.setData(helmet, data);
        Minecraft mc = Minecraft.getInstance();
        PilotHelmetScreen screen = assertInstanceOf(PilotHelmetScreen.class, use(helmet));
        screen.init(mc, 400, 360);
        Button scale = screen.renderables.stream().filter(r -> r instanceof Button b
                && b.getMessage().getString().startsWith("HUD Scale")).map(Button.class::cast).findFirst().orElseThrow();
        assertEquals("HUD Scale: 2x", scale.getMessage().getString());

        ItemStack held = new ItemStack(ModItems.PILOT_HELMET.get());
        serverPlayer.setItemInHand(InteractionHand.MAIN_HAND, held);
        int before = PacketDistributor.sent().size();
        scale.onPress();
        assertEquals("HUD Scale: 3x", scale.getMessage().getString());
        deliver(sent(PilotHelmetSettingsPacket.class, before).get(0), serverPlayer, PacketFlow.SERVERBOUND);
        assertEquals(3.0F, PilotHelmetItem.getData(held).getHudScaleFactor(), 1e-4);

        before = PacketDistributor.sent().size();
        scale.onPress();
        assertEquals("HUD Scale: 1x (default)", scale.getMessage().getString(), "the cycle wraps after triple");
        deliver(sent(PilotHelmetSettingsPacket.class, before).get(0), serverPlayer, PacketFlow.SERVERBOUND);
        assertEquals(1.0F, PilotHelmetItem.getData(held).getHudScaleFactor(), 1e-4);

        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        screen.tick();
        assertNull(mc.screen);
    }

    @Test
    void driverHelmetHudReportsItsGlowOnlyUnderAGlowingThemeAndTheServerRelaysIt() {
        ItemStack helmet = new ItemStack(ModBlocks.DRIVER_HELMET.get().asItem());
        helmet.set(ModDataComponents.HELMET_VISOR.get(), new HelmetVisor(false, 0L, false, HudTheme.DARK.ordinal(), 0));
        player.setItemSlot(EquipmentSlot.HEAD, helmet);
        int before = PacketDistributor.sent().size();
        for (int i = 0; i < 8; i++) {
            Minecraft.getInstance().tick();
        }
        assertEquals(List.of(), sent(HelmetGlowPacket.class, before), "a theme without glow reports nothing");

        helmet.set(ModDataComponents.HELMET_VISOR.get(), new HelmetVisor(false, 0L, false, HudTheme.PUNK.ordinal(), 0));
        before = PacketDistributor.sent().size();
        for (int i = 0; i < 24; i++) {
            Minecraft.getInstance().tick();
        }
        List<HelmetGlowPacket> glows = sent(HelmetGlowPacket.class, before);
        assertEquals(2, glows.size(), "a changed reading at once, an unchanged one only as a keep-alive");

        ItemStack worn = helmet.copy();
        serverPlayer.setItemSlot(EquipmentSlot.HEAD, worn);
        before = PacketDistributor.sent().size();
        deliver(glows.getFirst(), serverPlayer, PacketFlow.SERVERBOUND);
        HelmetGlowSync relayed = sent(HelmetGlowSync.class, before).getFirst();
        assertEquals(serverPlayer.getId(), relayed.entity());
        assertEquals(glows.getFirst().throttle(), relayed.throttle());
        player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        serverPlayer.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
    }

    @Test
    void aviatorKeysSendOnlyWhileTheHelmetIsWornAndBareHeadedPressesAreDropped() {
        KeyMapping.click(AviatorHelmetKeys.TONE.getKey());
        int before = PacketDistributor.sent().size();
        Minecraft.getInstance().tick();
        ItemStack helmet = new ItemStack(ModBlocks.AVIATOR_HELMET.get().asItem());
        player.setItemSlot(EquipmentSlot.HEAD, helmet);
        Minecraft.getInstance().tick();
        assertEquals(List.of(), sent(AviatorHelmetPacket.class, before), "a press made bare-headed is not kept");

        KeyMapping.click(AviatorHelmetKeys.TONE.getKey());
        Minecraft.getInstance().tick();
        List<AviatorHelmetPacket> sent = sent(AviatorHelmetPacket.class, before);
        assertEquals(List.of(new AviatorHelmetPacket(AviatorHelmetPacket.TONE)), sent);
        ItemStack worn = helmet.copy();
        serverPlayer.setItemSlot(EquipmentSlot.HEAD, worn);
        int tone = AviatorHelmetItem.goggles(worn).tone();
        deliver(sent.getFirst(), serverPlayer, PacketFlow.SERVERBOUND);
        assertEquals(HudTone.next(tone).ordinal(), AviatorHelmetItem.goggles(worn).tone());
        player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        serverPlayer.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
    }
}
