package com.alsator.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import com.alsator.blockentity.ArcFurnaceBE;
import com.alsator.blockentity.HomeSecurityPanelBE;
import com.alsator.blockentity.MobRepellerBE;
import com.alsator.blockentity.SecurityLockerBE;
import com.alsator.blockentity.SeismicScannerBE;
import com.alsator.menu.SecurityLockerMenu;
import com.alsator.network.LockerModePacket;
import com.alsator.network.OpenLockerModePacket;
import com.alsator.registry.ModBlocks;
import com.alsator.security.LockerMode;
import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import standin.LocalPayloadContext;
import standin.Loader;

/**
 * Hooks the rebuilt block classes give their first-commit block entities: the security panel's placer claims
 * its household, a locker that admits a player without a code opens its door for the menu, the seismic rig
 * rereads its ground on a neighbour change, answers a comparator and names a tuned item's target, and the
 * arc furnace, mob repeller and seismic rig tick their block entities' client animation.
 */
@Tag("client")
class RebuiltBlockHooksATest {

    private static Loader.Report report;
    private static ServerLevel level;
    private static ClientLevel client;
    private static int column;

    @BeforeAll
    static void start() {
        report = Loader.start(true);
        level = report.level;
        client = new ClientLevel(null);
        Minecraft.getInstance().level = client;
    }

    @Test
    void thePlayerWhoPlacesASecurityPanelOwnsItsHousehold() {
        BlockPos wall = next();
        level.setBlockAndUpdate(wall, Blocks.STONE.defaultBlockState());
        ServerPlayer placer = player(wall, "Placer");
        place(placer, ModBlocks.HOME_SECURITY_PANEL.get(), wall, Direction.SOUTH);
        HomeSecurityPanelBE panel = assertInstanceOf(HomeSecurityPanelBE.class, level.getBlockEntity(wall.south()));
        assertTrue(panel.isOwnedBy(placer.getUUID()), "the placer owns the household");
        assertEquals("Placer", panel.houseRaw(), "an unnamed house takes the placer's name");
    }

    @Test
    void aLockerThatAdmitsItsHolderWithoutACodeOpensItsDoorForTheMenuAndLogsTheEntryAtItsPanel() {
        BlockPos wall = next();
        level.setBlockAndUpdate(wall, Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(wall.south().below(), Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(wall.south().east().below(), Blocks.STONE.defaultBlockState());
        ServerPlayer holder = player(wall, "Holder");
        place(holder, ModBlocks.HOME_SECURITY_PANEL.get(), wall, Direction.SOUTH);
        HomeSecurityPanelBE panel = (HomeSecurityPanelBE) level.getBlockEntity(wall.south());
        panel.household().setConfigured(true);
        BlockPos pos = wall.south().east();
        place(holder, ModBlocks.SECURITY_LOCKER.get(), pos.below(), Direction.UP);
        SecurityLockerBE locker = assertInstanceOf(SecurityLockerBE.class, level.getBlockEntity(pos));
        tick(List.of(wall.south(), pos), 45);
        assertTrue(locker.readerLive(), "the panel governs the powered locker");

        // The holder of an unset locker is asked for its mode; the general choice goes on through the block's use.
        int before = PacketDistributor.sent().size();
        level.getBlockState(pos).useWithoutItem(level, holder, new BlockHitResult(Vec3.atCenterOf(pos), Direction.SOUTH, pos, false));
        assertFalse(sent(OpenLockerModePacket.class, before).isEmpty());
        deliver(new LockerModePacket(pos, LockerMode.GENERAL.ordinal(), ""), holder);

        assertTrue(locker.isOpen(), "the admitted holder opens the door");
        SecurityLockerMenu menu = assertInstanceOf(SecurityLockerMenu.class, holder.containerMenu);
        assertTrue(menu.stillValid(holder), "the menu of an open locker stays");
        assertTrue(panel.household().log().recent(3).stream().anyMatch(e -> e.who().equals("Holder") && e.detail().equals("owner bypass")),
                "the panel logs the entry");
    }

    @Test
    void aChangedNeighbourHasTheSeismicRigReadItsGroundOnTheNextTick() {
        BlockPos pos = next();
        level.setBlockAndUpdate(pos.below(), Blocks.DIRT.defaultBlockState());
        level.setBlockAndUpdate(pos, ModBlocks.SEISMIC_SCANNER.get().defaultBlockState());
        SeismicScannerBE rig = (SeismicScannerBE) level.getBlockEntity(pos);
        level.tick(() -> true);
        assertFalse(rig.coupled(), "dirt does not couple the rig");
        level.setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
        level.tick(() -> true);
        assertTrue(rig.coupled(), "the stone set under it couples the rig at once");
    }

    @Test
    void aComparatorReadsTheSeismicRigsChargeAgainstItsBurst() {
        BlockPos pos = next();
        level.setBlockAndUpdate(pos, ModBlocks.SEISMIC_SCANNER.get().defaultBlockState());
        SeismicScannerBE rig = (SeismicScannerBE) level.getBlockEntity(pos);
        CompoundTag saved = rig.saveWithoutMetadata(level.registryAccess());
        saved.putInt("Energy", com.alsator.seismic.SeismicCharge.burstFor(rig.radius()) / 2);
        rig.loadWithComponents(saved, level.registryAccess());
        BlockState state = level.getBlockState(pos);
        assertTrue(state.hasAnalogOutputSignal());
        assertEquals(8, state.getAnalogOutputSignal(level, pos), "half a burst reads 1 + 7");
    }

    @Test
    void aTunedSeismicRigItemNamesItsTargetInItsTooltip() {
        CompoundTag tuning = new CompoundTag();
        tuning.putString("Target", "create_stats:voids");
        tuning.putInt("Radius", 48);
        CompoundTag holder = new CompoundTag();
        holder.put(SeismicScannerBE.ITEM_TUNING, tuning);
        ItemStack stack = new ItemStack(ModBlocks.SEISMIC_SCANNER.get());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(holder));
        List<Component> tooltip = new ArrayList<>();
        ModBlocks.SEISMIC_SCANNER.get().appendHoverText(stack, Item.TooltipContext.of(level), tooltip, TooltipFlag.NORMAL);
        assertEquals(List.of("block.create_stats.seismic_scanner.tooltip.tuned"),
                tooltip.stream().map(c -> ((TranslatableContents) c.getContents()).getKey()).toList());
    }

    @Test
    void theArcFurnaceAnimatesOnTheClient() {
        BlockPos pos = next();
        client.setBlock(pos, ModBlocks.ARC_FURNACE.get().defaultBlockState(), 3);
        client.tickBlockEntities();
        assertEquals(1, ((ArcFurnaceBE) client.getBlockEntity(pos)).clientAge());
    }

    @Test
    void theMobRepellerEasesItsDialsOnTheClient() {
        BlockPos pos = next();
        client.setBlock(pos, ModBlocks.MOB_REPELLER.get().defaultBlockState(), 3);
        client.tickBlockEntities();
        assertTrue(((MobRepellerBE) client.getBlockEntity(pos)).rangeKnob > 0f, "the range knob turns toward its radius");
    }

    @Test
    void theSeismicRigRunsItsClientAnimation() {
        BlockPos pos = next();
        client.setBlock(pos, ModBlocks.SEISMIC_SCANNER.get().defaultBlockState(), 3);
        client.tickBlockEntities();
        assertEquals(1.45f, ((SeismicScannerBE) client.getBlockEntity(pos)).paperDeg, 1e-6f, "the paper drum turns");
    }

    /** Server ticks, each block fed through its energy capability first, as a supply would. */
    private static void tick(List<BlockPos> fed, int ticks) {
        for (int i = 0; i < ticks; i++) {
            for (BlockPos pos : fed) {
                level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, null).receiveEnergy(1000, false);
            }
            level.tick(() -> true);
        }
    }

    private static BlockPos next() {
        return new BlockPos(900 + column++ * 40, 64, 900);
    }

    private static ServerPlayer player(BlockPos near, String name) {
        ServerPlayer player = new ServerPlayer(report.server, level, new GameProfile(UUID.randomUUID(), name),
                ClientInformation.createDefault());
        player.setPos(near.getX() + 0.5, near.getY() + 1, near.getZ() + 2.5);
        return player;
    }

    /** The block's item used on {@code face} of {@code against}, as a player places it. */
    private static void place(ServerPlayer player, Block block, BlockPos against, Direction face) {
        ItemStack item = new ItemStack(block);
        player.setItemInHand(InteractionHand.MAIN_HAND, item);
        item.getItem().useOn(new UseOnContext(level, player, InteractionHand.MAIN_HAND, item,
                new BlockHitResult(Vec3.atCenterOf(against).relative(face, 0.5), face, against, false)));
    }

    @SuppressWarnings("unchecked")
    private static void deliver(CustomPacketPayload payload, Player from) {
        IPayloadHandler<CustomPacketPayload> handler = (IPayloadHandler<CustomPacketPayload>) report.payloadRegistrations
                .stream().filter(r -> r.type().equals(payload.type())).findFirst().orElseThrow().handler();
        handler.handle(payload, new LocalPayloadContext(from, PacketFlow.SERVERBOUND));
    }

    private static <T extends CustomPacketPayload> List<T> sent(Class<T> type, int from) {
        List<PacketDistributor.Sent> sent = PacketDistributor.sent();
        return sent.subList(from, sent.size()).stream().map(PacketDistributor.Sent::payload)
                .filter(type::isInstance).map(type::cast).toList();
    }
}
