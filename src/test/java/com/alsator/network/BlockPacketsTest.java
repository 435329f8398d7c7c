package com.alsator.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.block.StageLightBlock;
import com.alsator.block.SwitchBlock;
import com.alsator.blockentity.AlarmSettings;
import com.alsator.blockentity.AnnunciatorBE;
import com.alsator.blockentity.StatsAlarmBE;
import com.alsator.blockentity.CalculatorBE;
import com.alsator.blockentity.LoadBalancerBE;
import com.alsator.blockentity.LoadBalancerSettings;
import com.alsator.blockentity.StageLightBE;
import com.alsator.blockentity.SwitchBE;
import com.alsator.registry.ModBlocks;
import com.alsator.timeswitch.TimeSwitchProgram;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import standin.LocalPayloadContext;

/**
 * Player-to-server packets of the block jobs, each sent through the
 * codec and handler that ModPackets registered, from a player next to the block and from one too far away.
 */
class BlockPacketsTest {

    private static standin.Loader.Report report;
    private static ServerLevel level;
    private static int column;

    @BeforeAll
    static void startServer() {
        report = standin.Loader.start(false);
        level = report.level;
    }

    @Test
    void timeSwitchEditSetsPinsModeAndPresetOnlyWithinReach() {
        BlockPos pos = mount(ModBlocks.TIME_SWITCH.get());
        SwitchBE be = (SwitchBE) level.getBlockEntity(pos);
        deliver(TimeSwitchEditPacket.pins(pos, TimeSwitchProgram.bit(3) | TimeSwitchProgram.bit(4), true), playerAt(pos, 2));
        assertEquals(TimeSwitchProgram.bit(3) | TimeSwitchProgram.bit(4), be.timePins());
        deliver(TimeSwitchEditPacket.mode(pos, TimeSwitchProgram.Mode.ON), playerAt(pos, 2));
        assertEquals(TimeSwitchProgram.Mode.ON, be.timeMode());
        deliver(TimeSwitchEditPacket.preset(pos, TimeSwitchProgram.Preset.INVERT), playerAt(pos, 2));
        assertEquals(TimeSwitchProgram.ALL & ~(TimeSwitchProgram.bit(3) | TimeSwitchProgram.bit(4)), be.timePins());
        deliver(TimeSwitchEditPacket.preset(pos, TimeSwitchProgram.Preset.CLEAR), playerAt(pos, 20));
        assertEquals(22, TimeSwitchProgram.count(be.timePins()));
    }

    @Test
    void dimmerTurnStepsOneLevelWhateverTheDelta() {
        BlockPos pos = mount(ModBlocks.ROTARY_DIMMER_DIAL.get());
        SwitchBE be = (SwitchBE) level.getBlockEntity(pos);
        int start = be.dimLevel();
        deliver(new DimmerTurnPacket(pos, start > 0 ? -100 : 100), playerAt(pos, 2));
        assertEquals(start > 0 ? start - 1 : start + 1, be.dimLevel());
        int now = be.dimLevel();
        deliver(new DimmerTurnPacket(pos, 1), playerAt(pos, 20));
        assertEquals(now, be.dimLevel());
    }

    @Test
    void calculatorStateReachesTheControllerWithinReach() {
        BlockPos pos = new BlockPos(column++ * 4, 70, -30);
        level.setBlockAndUpdate(pos, ModBlocks.CALCULATOR.get().defaultBlockState());
        CalculatorBE be = (CalculatorBE) level.getBlockEntity(pos);
        CompoundTag state = new CompoundTag();
        state.putString("Expression", "12*3");
        String before = be.getControllerBE().getExpression();
        deliver(new CalculatorStatePacket(pos, state), playerAt(pos, 20));
        assertEquals(before, be.getControllerBE().getExpression());
        deliver(new CalculatorStatePacket(pos, state), playerAt(pos, 2));
        assertEquals("12*3", be.getControllerBE().getExpression());
    }

    @Test
    void annunciatorControlCyclesTheToggleWithinReach() {
        BlockPos pos = new BlockPos(column++ * 4, 70, -30);
        level.setBlockAndUpdate(pos, ModBlocks.KLAXON_ALARM.get().defaultBlockState());
        AnnunciatorBE be = (AnnunciatorBE) level.getBlockEntity(pos);
        var toggle = be.getToggle();
        deliver(new AnnunciatorControlPacket(pos, AnnunciatorControlPacket.Control.CYCLE_TOGGLE), playerAt(pos, 20));
        assertEquals(toggle, be.getToggle());
        deliver(new AnnunciatorControlPacket(pos, AnnunciatorControlPacket.Control.CYCLE_TOGGLE), playerAt(pos, 2));
        assertEquals(toggle.next(), be.getToggle());
    }

    @Test
    void stageLightConfigClampsAimAndSwitchesTheLamp() {
        BlockPos pos = new BlockPos(column++ * 4, 70, -30);
        level.setBlockAndUpdate(pos, ModBlocks.STAGE_LIGHT.get().defaultBlockState());
        StageLightBE be = (StageLightBE) level.getBlockEntity(pos);
        deliver(new StageLightConfigPacket(pos, 90, -10, be.getRange(), be.getBrightness(), be.getFocus(), 0x1FF8800,
                true, false, true, be.getBeamWidth(), be.getLightSpread(), 99, 1), playerAt(pos, 2));
        assertEquals(75, be.getPan());
        assertEquals(-10, be.getTilt());
        assertEquals(0xFF8800, be.getTint());
        assertEquals(StageLightBE.EFFECT_RAINBOW, be.getEffect());
        assertEquals(true, level.getBlockState(pos).getValue(StageLightBlock.LIT));
    }

    @Test
    void loadBalancerConfigReplacesTheSettingsWithinReach() {
        BlockPos pos = new BlockPos(column++ * 4, 70, -30);
        level.setBlockAndUpdate(pos, ModBlocks.LOAD_BALANCER.get().defaultBlockState());
        LoadBalancerBE be = (LoadBalancerBE) level.getBlockEntity(pos);
        LoadBalancerSettings settings = new LoadBalancerSettings();
        settings.setUpperBound(settings.getLowerBound() + 1);
        settings.setLowerBound(settings.getLowerBound() + 1);
        float lower = settings.getLowerBound();
        deliver(new LoadBalancerConfigPacket(pos, settings), playerAt(pos, 20));
        assertNotEquals(lower, be.getSettings().getLowerBound());
        deliver(new LoadBalancerConfigPacket(pos, settings), playerAt(pos, 2));
        assertEquals(lower, be.getSettings().getLowerBound());
    }

    @Test
    void alarmConfigReachesTheStatsAlarmWithinReach() {
        BlockPos pos = new BlockPos(column++ * 4, 70, -30);
        level.setBlockAndUpdate(pos, ModBlocks.STATS_ALARM.get().defaultBlockState());
        StatsAlarmBE be = (StatsAlarmBE) level.getBlockEntity(pos);
        AlarmSettings settings = new AlarmSettings();
        settings.cycleSound();
        deliver(new AlarmConfigPacket(pos, settings), playerAt(pos, 20));
        assertNotEquals(settings.getSound(), be.getAlarmSettings().getSound());
        deliver(new AlarmConfigPacket(pos, settings), playerAt(pos, 2));
        assertEquals(settings.getSound(), be.getAlarmSettings().getSound());
    }

    private static BlockPos mount(Block block) {
        BlockPos pos = new BlockPos(column++ * 4, 71, -30);
        level.setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(pos, block.defaultBlockState().setValue(SwitchBlock.FACING, Direction.UP));
        return pos;
    }

    private static Player playerAt(BlockPos pos, int away) {
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "builder"));
        player.setPos(pos.getX() + 0.5 + away, pos.getY(), pos.getZ() + 0.5);
        return player;
    }

    /** Encodes and decodes with the registered codec, then runs the registered handler. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static void deliver(CustomPacketPayload payload, Player player) {
        PayloadRegistrar.Registration reg = report.payloadRegistrations.stream()
                .filter(r -> r.type().id().equals(payload.type().id())).findFirst().orElse(null);
        assertNotNull(reg, "registered " + payload.type().id());
        FriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), level.registryAccess());
        StreamCodec codec = reg.codec();
        codec.encode(buf, payload);
        CustomPacketPayload decoded = (CustomPacketPayload) codec.decode(buf);
        assertEquals(0, buf.readableBytes());
        ((IPayloadHandler) reg.handler()).handle(decoded, new LocalPayloadContext(player, PacketFlow.SERVERBOUND));
    }
}
