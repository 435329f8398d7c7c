/*
 * Sends a block's FE power snapshot from server to client and applies it to the block entity at
 * that position. Four booleans and the priority ordinal share one flag byte. The counters go out
 * as VarInts, the load multiplier as a float and the lock ordinal as a byte. encode and decode
 * must keep the same field order, even though FePowerSnapshot's constructor takes the values in a
 * different order.
 */
package com.alsator.network;

import com.alsator.power.FeLock;
import com.alsator.power.FePowerSnapshot;
import com.alsator.power.FePriority;
import com.alsator.power.IFeConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record FePowerSyncPacket(BlockPos pos, FePowerSnapshot snapshot) implements CustomPacketPayload {

    public static final Type<FePowerSyncPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "fe_power_sync"));

    public static final StreamCodec<FriendlyByteBuf, FePowerSyncPacket> STREAM_CODEC =
            StreamCodec.of((buf, pkt) -> pkt.encode(buf), FePowerSyncPacket::decode);

    /**
     * Bits 0 to 3 hold the boolean flags, and bits 4 to 6 hold the priority.
     */
    private static final int FLAG_POWER_REQUIRED = 1,
            FLAG_POWERED = 1 << 1,
            FLAG_BURST_STARVED = 1 << 2,
            FLAG_SHED = 1 << 3;
    /**
     * The three-bit mask allows priority ordinals 0 to 7; a higher ordinal would lose its upper
     * bits.
     */
    private static final int PRIORITY_SHIFT = 4, PRIORITY_MASK = 0b111;

    public void encode(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        FePowerSnapshot s = snapshot;
        int flags = 0;
        if (s.powerRequired()) flags |= FLAG_POWER_REQUIRED;
        if (s.powered()) flags |= FLAG_POWERED;
        if (s.burstStarved()) flags |= FLAG_BURST_STARVED;
        if (s.shed()) flags |= FLAG_SHED;
        // Example: powerRequired and powered with priority ordinal 2 give 1 | 2 | (2 << 4) = 35.
        flags |= (s.priority().ordinal() & PRIORITY_MASK) << PRIORITY_SHIFT;
        buf.writeByte(flags);
        buf.writeVarInt(s.energy());
        buf.writeVarInt(s.capacity());
        buf.writeVarInt(s.idleDrain());
        buf.writeVarInt(s.activeDrain());
        buf.writeVarInt(s.burstCost());
        buf.writeVarInt(s.rebootThresholdPct());
        buf.writeVarInt(s.measuredDrain());
        buf.writeVarInt(s.measuredInput());
        buf.writeFloat(s.loadMultiplier());
        buf.writeByte(s.lock().ordinal());
    }

    private static FePowerSyncPacket decode(FriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        // & 0xFF undoes readByte's sign extension, so the bit tests and the shift work on a value
        // from 0 to 255.
        int flags = buf.readByte() & 0xFF;
        int energy = buf.readVarInt(), capacity = buf.readVarInt();
        int idleDrain = buf.readVarInt(), activeDrain = buf.readVarInt(), burstCost = buf.readVarInt();
        int rebootThresholdPct = buf.readVarInt();
        int measuredDrain = buf.readVarInt(), measuredInput = buf.readVarInt();
        float loadMultiplier = buf.readFloat();
        // The lock ordinal is read unsigned for the same reason and resolved through
        // FeLock.byOrdinal.
        int lockOrd = buf.readByte() & 0xFF;
        // In the snapshot constructor, priority and shed come after loadMultiplier, unlike their
        // place in the flag byte.
        return new FePowerSyncPacket(pos, new FePowerSnapshot(
                (flags & FLAG_POWER_REQUIRED) != 0,
                (flags & FLAG_POWERED) != 0,
                (flags & FLAG_BURST_STARVED) != 0,
                energy, capacity, idleDrain, activeDrain, burstCost, rebootThresholdPct,
                measuredDrain, measuredInput, loadMultiplier,
                FePriority.byOrdinal((flags >> PRIORITY_SHIFT) & PRIORITY_MASK),
                (flags & FLAG_SHED) != 0,
                FeLock.byOrdinal(lockOrd)
        ));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(FePowerSyncPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // This uses the local player's level. The snapshot is dropped if the block entity
            // there is missing or is not an IFeConsumer.
            Level level = ctx.player().level();
            if (level.getBlockEntity(pkt.pos()) instanceof IFeConsumer consumer)
                consumer.feConsumer().applyClientSnapshot(pkt.snapshot());
        });
    }
}
