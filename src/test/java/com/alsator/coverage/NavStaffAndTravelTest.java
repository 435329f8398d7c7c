package com.alsator.coverage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModItems;
import com.alsator.surveyor.PathwayStore;
import com.alsator.surveyor.core.Pathway;
import com.alsator.surveyor.network.SurveyorEditPacket;
import com.alsator.surveyor.network.SurveyorViewPacket;
import com.alsator.vccmk4.Vcc4BE;
import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import standin.GuardedBus;
import standin.LocalPayloadContext;
import standin.Loader;

/**
 * The Surveyor's Staff on the client (view pings while held, a click that stakes a new pathway) and
 * the /pathways travel watch ({@code off}; the action-bar readout every 20 ticks), run through the
 * dispatcher with the server's level ticks.
 */
@Tag("client")
class NavStaffAndTravelTest {

    private static Loader.Report report;
    private static ServerLevel level;
    private static ClientPacketListener joined;

    @BeforeAll
    static void startClient() {
        report = Loader.start(true);
        // These tests play the server's part by hand, so their client talks to a server elsewhere, not the joined one.
        joined = Minecraft.getInstance().getConnection();
        Minecraft.getInstance().setConnection(new ClientPacketListener());
        level = report.level;
    }

    @AfterAll
    static void rejoin() {
        Minecraft.getInstance().setConnection(joined);
    }

    @Test
    void theHeldStaffPingsTheViewAndAClickOnTheGroundStakesANewPathway() {
        Minecraft mc = Minecraft.getInstance();
        BlockPos ground = new BlockPos(500, 63, 500);
        mc.level = new ClientLevel(null);
        mc.level.setBlockAndUpdate(ground, Blocks.STONE.defaultBlockState());
        LocalPlayer player = new LocalPlayer(mc, mc.level, null, new GameProfile(UUID.randomUUID(), "Surveyor"));
        mc.player = player;
        player.setPos(ground.getX() + 3.5, ground.getY() + 1, ground.getZ() + 0.5);
        ItemStack staff = ModItems.SURVEYOR_STAFF.asStack();
        player.setItemInHand(InteractionHand.MAIN_HAND, staff);

        PacketDistributor.clearSent();
        clientTick();
        assertEquals(List.of(new SurveyorViewPacket(true, false)), toServer(SurveyorViewPacket.class));

        // Right-click on the top of the block starts a stroke; the next tick, with use released, commits it as a click.
        Vec3 top = new Vec3(ground.getX() + 0.5, ground.getY() + 1, ground.getZ() + 0.5);
        staff.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(top, Direction.UP, ground, false)));
        clientTick();
        List<SurveyorEditPacket> edits = toServer(SurveyorEditPacket.class);
        assertEquals(1, edits.size(), edits.toString());
        assertEquals(SurveyorEditPacket.CREATE, edits.getFirst().op());

        ServerPlayer owner = new ServerPlayer(report.server, level, new GameProfile(UUID.randomUUID(), "Owner"),
                ClientInformation.createDefault());
        owner.setPos(top.x + 3, top.y, top.z);
        send(edits.getFirst(), owner);
        List<Pathway> lines = PathwayStore.get(level).sortedFor(owner.getUUID());
        assertEquals(1, lines.size());
        var node = lines.getFirst().nodes().getFirst();
        assertTrue(Math.hypot(node.x() - top.x, node.z() - top.z) < 2.0, node.toString());

        // Put away, the staff stops the view after the grace period.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        PacketDistributor.clearSent();
        for (int i = 0; i < 30; i++) clientTick();
        assertEquals(List.of(new SurveyorViewPacket(false, false)), toServer(SurveyorViewPacket.class));
        mc.player = null;
        mc.level = null;
    }

    @Test
    void aWatchedConsoleShowsItsReadoutOnTheActionBarEveryTwentyTicks() {
        List<String> bar = new ArrayList<>();
        ServerPlayer driver = driverBesideAConsole(new BlockPos(0, 64, 700), bar);
        tick(40);
        assertFalse(bar.isEmpty(), "no readout in 40 ticks");
        assertTrue(bar.stream().allMatch(line -> line.startsWith("Mk IV | ")), bar.toString());
        int shown = bar.size();
        tick(20);
        assertEquals(shown + 1, bar.size(), "one readout per 20 ticks");
        run("/pathways travel off", driver);
    }

    @Test
    void travelOffStopsTheWatch() {
        List<String> bar = new ArrayList<>();
        ServerPlayer driver = driverBesideAConsole(new BlockPos(0, 64, 760), bar);
        assertEquals(List.of("Travel watch stopped."), run("/pathways travel off", driver));
        tick(40);
        assertEquals(List.of(), bar);
    }

    /** Places a Mk IV console, ticks it so its route is hosted, and has a player beside it watch it. */
    private static ServerPlayer driverBesideAConsole(BlockPos pos, List<String> actionBar) {
        level.setBlockAndUpdate(pos, ModBlocks.VCC_MK4.get().defaultBlockState());
        Vcc4BE console = assertInstanceOf(Vcc4BE.class, level.getBlockEntity(pos));
        tick(2);
        ServerPlayer driver = new ServerPlayer(report.server, level, new GameProfile(UUID.randomUUID(), "Driver"),
                ClientInformation.createDefault()) {
            @Override
            public void displayClientMessage(Component message, boolean overlay) {
                if (overlay) actionBar.add(message.getString());
            }
        };
        driver.setPos(pos.getX() + 2.5, pos.getY(), pos.getZ() + 0.5);
        report.server.getPlayerList().placeNewPlayer(driver);
        assertEquals(List.of("Watching Mk IV. Stop with /pathways travel off."),
                run("/pathways travel watch " + console.consoleId(), driver));
        return driver;
    }

    private static void clientTick() {
        GuardedBus.clearFailures();
        Minecraft.getInstance().tick();
        assertEquals(List.of(), GuardedBus.failures());
    }

    private static void tick(int ticks) {
        BooleanSupplier haveTime = () -> true;
        int failures = GuardedBus.failures().size();
        for (int i = 0; i < ticks; i++) {
            report.server.tickServer(haveTime);
        }
        assertEquals(List.of(), GuardedBus.failures().subList(failures, GuardedBus.failures().size()));
    }

    private static List<String> run(String line, ServerPlayer player) {
        List<String> said = new ArrayList<>();
        CommandSource capture = new CommandSource() {
            @Override public void sendSystemMessage(Component message) { said.add(message.getString()); }
            @Override public boolean acceptsSuccess() { return true; }
            @Override public boolean acceptsFailure() { return true; }
            @Override public boolean shouldInformAdmins() { return false; }
        };
        report.server.getCommands().performPrefixedCommand(new CommandSourceStack(capture, player.position(), Vec2.ZERO,
                level, 0, player.getName().getString(), player.getName(), report.server, player), line);
        return said;
    }

    private static <T> List<T> toServer(Class<T> type) {
        return PacketDistributor.sent().stream().map(PacketDistributor.Sent::payload).filter(type::isInstance)
                .map(type::cast).toList();
    }

    @SuppressWarnings("unchecked")
    private static void send(CustomPacketPayload payload, ServerPlayer from) {
        IPayloadHandler<CustomPacketPayload> handler = (IPayloadHandler<CustomPacketPayload>) report.payloadRegistrations
                .stream().filter(r -> r.type().equals(payload.type())).findFirst().orElseThrow().handler();
        handler.handle(payload, new LocalPayloadContext(from, PacketFlow.SERVERBOUND));
    }
}
