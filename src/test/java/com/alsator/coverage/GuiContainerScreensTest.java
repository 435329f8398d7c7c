package com.alsator.coverage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import com.alsator.blockentity.FactoryLogicControllerBE;
import com.alsator.gui.ArcFurnaceScreen;
import com.alsator.gui.FactoryLogicControllerScreen;
import com.alsator.gui.InductionSmelterScreen;
import com.alsator.gui.PowerMeterScreen;
import com.alsator.gui.SecurityLockerScreen;
import com.alsator.gui.home.HomeToast;
import com.alsator.menu.ArcFurnaceMenu;
import com.alsator.menu.FactoryLogicControllerMenu;
import com.alsator.menu.InductionSmelterMenu;
import com.alsator.menu.SecurityLockerMenu;
import com.alsator.network.ArcFurnaceActionPacket;
import com.alsator.network.InductionSmelterActionPacket;
import com.alsator.network.LockerScrollPacket;
import com.alsator.network.PowerMeterHistoryRequestPacket;
import com.alsator.network.SmartHomeToastPacket;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModMenuTypes;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import standin.LocalPayloadContext;
import standin.Loader;

/**
 * Screens with no test yet: the power meter plate, the smart home toast and the four container
 * screens, each built on the client from its menu type's buffer factory and the screen factory
 * the mod registers in RegisterMenuScreensEvent, as the host does when the server opens the menu.
 */
@Tag("client")
class GuiContainerScreensTest {

    private static Loader.Report report;
    private static int column;

    @BeforeAll
    static void startClient() {
        report = Loader.start(true);
    }

    @AfterEach
    void closeTheScreen() {
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void powerMeterOpensFromTheBlockSubscribesPerRangeAndUnsubscribesOnClose() {
        BlockPos pos = placeOnClient(ModBlocks.POWER_METER.get());
        Minecraft mc = Minecraft.getInstance();
        PacketDistributor.clearSent();
        mc.level.getBlockState(pos).useWithoutItem(mc.level, mc.player,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false));
        PowerMeterScreen plate = assertInstanceOf(PowerMeterScreen.class, mc.screen);
        plate.render(new GuiGraphics(mc, null), 10, 10, 0f);
        assertTrue(plate.keyPressed(GLFW.GLFW_KEY_3, 0, 0));
        plate.onClose();
        assertEquals(List.of(new PowerMeterHistoryRequestPacket(pos, 0, 0), new PowerMeterHistoryRequestPacket(pos, 2, 0),
                new PowerMeterHistoryRequestPacket(pos, 2, 2)), sent(PowerMeterHistoryRequestPacket.class));
    }

    @Test
    void smartHomeToastPacketQueuesAToastThatHidesAfterFiveSeconds() {
        Minecraft mc = Minecraft.getInstance();
        mc.getToasts().clear();
        deliver(new SmartHomeToastPacket(new ItemStack(Items.STONE), Component.literal("Front door"),
                Component.literal("Opened by Alex")));
        HomeToast toast = mc.getToasts().getToast(HomeToast.class, Toast.NO_TOKEN);
        assertNotNull(toast, "the packet queues a home toast");
        GuiGraphics graphics = new GuiGraphics(mc, null);
        assertEquals(Toast.Visibility.SHOW, toast.render(graphics, mc.getToasts(), 4999));
        assertEquals(Toast.Visibility.HIDE, toast.render(graphics, mc.getToasts(), 5000));
    }

    @Test
    void securityLockerScreenAsksTheServerForOneRowPerWheelNotchOnlyWhenScrollable() {
        LocalPlayer player = Minecraft.getInstance().player;
        int before = PacketDistributor.sent().size();
        SecurityLockerScreen deep = screen(ModMenuTypes.SECURITY_LOCKER.get(), 7, buf -> {
            buf.writeBlockPos(new BlockPos(0, 64, 0));
            buf.writeVarInt(9);
            buf.writeDouble(1.0);
            buf.writeVarInt(64);
        }, player, SecurityLockerScreen.class);
        assertTrue(deep.mouseScrolled(deep.width / 2.0, deep.height / 2.0, 0, -1));
        deep.mouseScrolled(deep.width / 2.0, deep.height / 2.0, 0, -1);
        assertEquals(List.of(new LockerScrollPacket(7, 1)), sent(LockerScrollPacket.class, before),
                "one request until the server's row arrives");

        before = PacketDistributor.sent().size();
        SecurityLockerScreen shallow = screen(ModMenuTypes.SECURITY_LOCKER.get(), 8, buf -> {
            buf.writeBlockPos(new BlockPos(0, 64, 0));
            buf.writeVarInt(3);
            buf.writeDouble(1.0);
            buf.writeVarInt(64);
        }, player, SecurityLockerScreen.class);
        shallow.mouseScrolled(shallow.width / 2.0, shallow.height / 2.0, 0, -1);
        assertEquals(List.of(), sent(LockerScrollPacket.class, before), "a three-row locker does not scroll");
    }

    @Test
    void arcFurnaceScreenTapButtonSendsTheTapForItsFurnace() {
        BlockPos pos = placeOnClient(ModBlocks.ARC_FURNACE.get());
        ArcFurnaceScreen screen = screen(ModMenuTypes.ARC_FURNACE.get(), 3, buf -> buf.writeBlockPos(pos),
                Minecraft.getInstance().player, ArcFurnaceScreen.class);
        int left = (screen.width - 176) / 2, top = (screen.height - 192) / 2;
        int before = PacketDistributor.sent().size();
        assertTrue(screen.mouseClicked(left + 68 + 5, top + 84 + 5, 0));
        assertEquals(List.of(new ArcFurnaceActionPacket(pos, 1, 2)), sent(ArcFurnaceActionPacket.class, before));
    }

    @Test
    void inductionSmelterScreenDamperButtonSendsItsStep() {
        BlockPos pos = placeOnClient(ModBlocks.INDUCTION_SMELTER.get());
        InductionSmelterScreen screen = screen(ModMenuTypes.INDUCTION_SMELTER.get(), 4, buf -> buf.writeBlockPos(pos),
                Minecraft.getInstance().player, InductionSmelterScreen.class);
        int left = (screen.width - 176) / 2, top = (screen.height - 192) / 2;
        int before = PacketDistributor.sent().size();
        assertTrue(screen.mouseClicked(left + 80 + 5, top + 82 + 5, 0));
        assertEquals(List.of(new InductionSmelterActionPacket(pos, 0, 2)), sent(InductionSmelterActionPacket.class, before));
    }

    @Test
    void factoryLogicControllerScreenRpmButtonChangesTheControllerOnTheServer() {
        BlockPos pos = placeOnClient(ModBlocks.FACTORY_LOGIC_CONTROLLER.get());
        Minecraft mc = Minecraft.getInstance();
        ServerLevel level = report.level;
        level.setBlockAndUpdate(pos, ModBlocks.FACTORY_LOGIC_CONTROLLER.get().defaultBlockState());
        // The player the client joined as opens the controller's menu on the server, and its screen opens here.
        ServerPlayer onServer = report.server.getPlayerList().getPlayer(mc.player.getUUID());
        onServer.setPos(mc.player.getX(), mc.player.getY(), mc.player.getZ());
        level.getBlockState(pos).useItemOn(ItemStack.EMPTY, level, onServer, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false));
        mc.tick();
        FactoryLogicControllerScreen screen = assertInstanceOf(FactoryLogicControllerScreen.class, mc.screen);
        FactoryLogicControllerBE controller = (FactoryLogicControllerBE) level.getBlockEntity(pos);
        int rpm = controller.getTargetRpm();
        // The header's last button is the RPM "+" (menu button 66).
        Button plus = (Button) screen.children().stream().filter(Button.class::isInstance).reduce((a, b) -> b).orElseThrow();
        assertEquals("+", plus.getMessage().getString());
        plus.onPress();
        assertEquals(rpm + 16, controller.getTargetRpm());
    }

    /** Opens the menu as the server's open-screen packet does, with the buffer the server writes. */
    private static <S extends Screen> S screen(MenuType<?> type, int id, Consumer<RegistryFriendlyByteBuf> openData,
            LocalPlayer player, Class<S> screenClass) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.registryAccess());
        openData.accept(buf);
        Minecraft mc = Minecraft.getInstance();
        mc.getConnection().handleOpenScreen(new ClientboundOpenScreenPacket(id, type, Component.literal("menu"), buf));
        S screen = screenClass.cast(mc.screen);
        screen.render(new GuiGraphics(mc, null), 0, 0, 0f);
        return screen;
    }

    private static BlockPos placeOnClient(Block block) {
        LocalPlayer player = Minecraft.getInstance().player;
        BlockPos pos = new BlockPos(column++ * 4, 64, 10);
        Minecraft.getInstance().level.setBlockAndUpdate(pos, block.defaultBlockState());
        player.setPos(pos.getX() + 1.5, pos.getY(), pos.getZ() + 0.5);
        return pos;
    }

    @SuppressWarnings("unchecked")
    private static void deliver(CustomPacketPayload payload) {
        IPayloadHandler<CustomPacketPayload> handler = (IPayloadHandler<CustomPacketPayload>) report.payloadRegistrations
                .stream().filter(r -> r.type().equals(payload.type())).findFirst().orElseThrow().handler();
        handler.handle(payload, new LocalPayloadContext(Minecraft.getInstance().player, PacketFlow.CLIENTBOUND));
    }

    private static <T> List<T> sent(Class<T> type) {
        return sent(type, 0);
    }

    private static <T> List<T> sent(Class<T> type, int from) {
        List<PacketDistributor.Sent> sent = PacketDistributor.sent();
        return sent.subList(from, sent.size()).stream().map(PacketDistributor.Sent::payload)
                .filter(type::isInstance).map(type::cast).toList();
    }
}
