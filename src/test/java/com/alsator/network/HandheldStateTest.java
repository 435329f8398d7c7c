package com.alsator.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.blockentity.StatsRecorderBE;
import com.alsator.data.MetricType;
import com.alsator.item.HandheldLinkData;
import com.alsator.item.StatsHandheldItem;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModItems;
import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import standin.LocalPayloadContext;

/** The Stats Handheld: it links to a recorder, then each state request is answered with its graph. */
class HandheldStateTest {

    private static ServerLevel level;

    @BeforeAll
    static void startServer() {
        level = standin.Loader.start(false).level;
    }

    @Test
    void linkedRecorderAnswersNoDataThenItsGraph() {
        BlockPos pos = new BlockPos(120, 70, 120);
        level.setBlockAndUpdate(pos, ModBlocks.STATS_RECORDER.get().defaultBlockState());
        StatsRecorderBE recorder = (StatsRecorderBE) level.getBlockEntity(pos);
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "holder"));
        player.setPos(pos.getX() + 3.5, pos.getY(), pos.getZ() + 0.5);
        ItemStack handheld = new ItemStack(ModItems.STATS_HANDHELD.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, handheld);
        handheld.getItem().useOn(new UseOnContext(level, player, InteractionHand.MAIN_HAND, handheld,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
        HandheldLinkData link = StatsHandheldItem.getLinkData(player.getMainHandItem());
        assertEquals(HandheldLinkData.TargetType.STATS_RECORDER, link.getTargetType());
        assertEquals(pos, link.getTargetPos());

        assertEquals(HandheldStatePacket.ConnectionState.NO_DATA, request(player).getConnectionState());
        recorder.onReceiveData(42f, MetricType.GENERIC, "42");
        HandheldStatePacket live = request(player);
        assertEquals(HandheldStatePacket.ConnectionState.LIVE, live.getConnectionState());
        assertEquals(1, live.getStore().getSampleCount());
    }

    private static HandheldStatePacket request(FakePlayer player) {
        int before = PacketDistributor.sent().size();
        RequestHandheldStatePacket.handle(new RequestHandheldStatePacket(InteractionHand.MAIN_HAND),
                new LocalPayloadContext(player, PacketFlow.SERVERBOUND));
        List<PacketDistributor.Sent> sent = PacketDistributor.sent();
        CustomPacketPayload last = sent.get(sent.size() - 1).payload();
        assertEquals(before + 1, sent.size());
        return assertInstanceOf(HandheldStatePacket.class, last);
    }
}
