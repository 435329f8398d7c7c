package com.alsator.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import com.alsator.blockentity.SecurityLockerBE;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.MetricType;
import com.alsator.data.TimeSeriesStore;
import com.alsator.gui.LockerModeScreen;
import com.alsator.gui.SecurityLockerScreen;
import com.alsator.registry.ModBlocks;
import com.alsator.security.LockerMode;
import com.mojang.blaze3d.platform.InputConstants;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import standin.LocalPayloadContext;

/**
 * The common-code bridges into client classes. A client-bound stats update, decoded by its registered
 * codec and handled on the client, reaches ClientPacketHandler through StatsClientHooks' reflection and replaces the
 * store of the panel the client level holds. And the joined client and server pass payloads both ways by themselves.
 */
@Tag("client")
class ClientHookBridgesTest {

    private static standin.Loader.Report report;

    @BeforeAll
    static void startClient() {
        report = standin.Loader.start(true);
    }

    @Test
    void aStatsUpdateReplacesTheClientPanelsStoreThroughTheHookBridge() {
        Minecraft mc = Minecraft.getInstance();
        BlockPos pos = new BlockPos(10, 70, 10);
        mc.level.setBlock(pos, ModBlocks.STATS_DISPLAY_PANEL.get().defaultBlockState(), Block.UPDATE_ALL);
        StatsDisplayPanelBE panel = (StatsDisplayPanelBE) mc.level.getBlockEntity(pos);
        panel.getStore().addSampleDirect(99f);

        TimeSeriesStore synced = TimeSeriesStore.forPanel();
        synced.setMetricType(MetricType.STRESS_PERCENT);
        for (float f : new float[] { 12f, 40f, 75f }) synced.addSampleDirect(f);
        deliver(new StatsUpdatePacket(pos, synced), mc.player);

        assertEquals(MetricType.STRESS_PERCENT, panel.getStore().getMetricType());
        assertArrayEquals(new float[] { 12f, 40f, 75f }, panel.getStore().getData());
    }

    /**
     * Through the joined connection, with no handler called by hand: the server's question reaches the joined client,
     * whose keypad's answer sets the server's locker; the code then opens the server's menu and its screen on the client.
     */
    @Test
    void theJoinedPlayersLockerAsksTheClientForItsCodeAndOpensItsStorageThere() {
        Minecraft mc = Minecraft.getInstance();
        ServerPlayer joined = report.server.getPlayerList().getPlayerByName("Dev"); // the client start's player
        ServerLevel level = joined.serverLevel();
        BlockPos pos = new BlockPos(-70, 64, 70);
        Vec3 was = joined.position();
        BlockState state = ModBlocks.SECURITY_LOCKER.get().defaultBlockState();
        try {
            placeAndUse(joined, pos, state);
            for (char c : "12580".toCharArray()) {
                mc.screen.keyPressed(c, 0, 0); // the personal card, then its code
            }
            assertNull(mc.screen, "the keypad closes once the code is sent");
            SecurityLockerBE locker = (SecurityLockerBE) level.getBlockEntity(pos);
            assertEquals(LockerMode.PERSONAL, locker.mode());
            assertTrue(locker.hasCode());
            // Used again, it asks for the code; the right one opens the server's menu and its storage screen here.
            state.useWithoutItem(level, joined, new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false));
            mc.tick();
            mc.screen.init(mc, 400, 300);
            for (char c : "2580".toCharArray()) {
                mc.screen.keyPressed(c, 0, 0);
            }
            mc.tick();
            SecurityLockerScreen storage = assertInstanceOf(SecurityLockerScreen.class, mc.screen);
            assertEquals(joined.containerMenu.containerId, storage.getMenu().containerId);
            assertSame(mc.player.containerMenu, storage.getMenu());
            storage.keyPressed(InputConstants.KEY_ESCAPE, 0, 0);
            assertNull(mc.screen);
            assertSame(joined.inventoryMenu, joined.containerMenu, "Esc closed the server's menu");
        } finally {
            mc.setScreen(null);
            level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
            joined.setPos(was.x, was.y, was.z);
        }
    }

    /** The GENERAL card sends the mode and closes itself; the server's answer, the locker's menu, opens on the next client tick. */
    @Test
    void theGeneralCardLeavesTheLockersStorageScreenOpen() {
        Minecraft mc = Minecraft.getInstance();
        ServerPlayer joined = report.server.getPlayerList().getPlayerByName("Dev");
        ServerLevel level = joined.serverLevel();
        BlockPos pos = new BlockPos(-74, 64, 70);
        Vec3 was = joined.position();
        try {
            placeAndUse(joined, pos, ModBlocks.SECURITY_LOCKER.get().defaultBlockState());
            mc.screen.keyPressed('2', 0, 0); // the general card
            mc.tick();
            SecurityLockerScreen storage = assertInstanceOf(SecurityLockerScreen.class, mc.screen);
            assertEquals(joined.containerMenu.containerId, storage.getMenu().containerId);
            storage.keyPressed(InputConstants.KEY_ESCAPE, 0, 0);
        } finally {
            mc.setScreen(null);
            level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
            joined.setPos(was.x, was.y, was.z);
        }
    }

    /** The joined player, beside {@code pos}, places a locker there and uses it: its mode screen opens on the client. */
    private static void placeAndUse(ServerPlayer joined, BlockPos pos, BlockState state) {
        Minecraft mc = Minecraft.getInstance();
        ServerLevel level = joined.serverLevel();
        joined.setPos(pos.getX() + 1.5, pos.getY(), pos.getZ() + 0.5);
        level.setBlockAndUpdate(pos, state);
        state.getBlock().setPlacedBy(level, pos, state, joined, ItemStack.EMPTY);
        state.useWithoutItem(level, joined, new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false));
        mc.tick();
        assertInstanceOf(LockerModeScreen.class, mc.screen).init(mc, 400, 300);
    }

    /** Encodes and decodes with the registered codec, then runs the registered handler on the client side. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static void deliver(CustomPacketPayload payload, LocalPlayer player) {
        PayloadRegistrar.Registration reg = report.payloadRegistrations.stream()
                .filter(r -> r.type().id().equals(payload.type().id())).findFirst().orElse(null);
        assertNotNull(reg, "registered " + payload.type().id());
        FriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), Minecraft.getInstance().level.registryAccess());
        StreamCodec codec = reg.codec();
        codec.encode(buf, payload);
        CustomPacketPayload decoded = (CustomPacketPayload) codec.decode(buf);
        assertEquals(0, buf.readableBytes());
        ((IPayloadHandler) reg.handler()).handle(decoded, new LocalPayloadContext(player, PacketFlow.CLIENTBOUND));
    }
}
