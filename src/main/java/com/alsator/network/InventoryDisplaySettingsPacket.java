/*
 * Decodes one compact detector command, an op code plus a string key and two long arguments, and
 * dispatches it on the server thread. The factory methods fill unused fields with an empty key and
 * zeros, so every op shares one wire layout. The handler requires a server player, a loaded
 * position and a ProductionDetectorBE there. It then mutates the shared InventorySettings object
 * and calls settingsChanged after each toggle, while the viewer and marks ops go through their own
 * block-entity methods.
 */
package com.alsator.network;

import com.alsator.blockentity.ProductionDetectorBE;
import com.alsator.blockentity.inventory.InventorySettings;
import com.alsator.flight.bridge.SableBridge;
import com.alsator.inventory.core.SetPointRelay;
import com.alsator.inventory.core.StallDetector;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * One display/view packet: viewing lifecycle plus all the display toggles in a single record. The
 * server applies it to the detector's settings and reports the change via {@code settingsChanged}.
 * Opcodes:
 */
public record InventoryDisplaySettingsPacket(BlockPos pos, int op, String key, long a, long b) implements CustomPacketPayload {

    public static final int OP_VIEW = 0;            // start viewing
    public static final int OP_UNVIEW = 1;          // stop viewing
    public static final int OP_MARKS = 2;           // set marks for `key` from a and b
    public static final int OP_RELAY = 3;           // a=0 low/else high, b=mode ordinal (SetPointRelay.Mode)
    public static final int OP_STALL = 4;           // stallIndex = a (wrapped into STALL_TICKS)
    public static final int OP_CHART_DAYS = 5;      // chartDays = 1 if a == 1, else 3
    public static final int OP_PREFER_BEHIND = 6;   // preferBehind = (a != 0)
    public static final int OP_DIESEL = 7;          // dieselMulti = (a != 0)

    public static final Type<InventoryDisplaySettingsPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "inventory_display_settings"));

    /**
     * Field order on the wire is pos, op, key, a, b. The key is limited to 256 characters on both
     * write and read, so a longer key fails to encode.
     */
    public static final StreamCodec<FriendlyByteBuf, InventoryDisplaySettingsPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> { buf.writeBlockPos(p.pos); buf.writeVarInt(p.op); buf.writeUtf(p.key, 256); buf.writeVarLong(p.a); buf.writeVarLong(p.b); },
                    buf -> new InventoryDisplaySettingsPacket(buf.readBlockPos(), buf.readVarInt(), buf.readUtf(256), buf.readVarLong(), buf.readVarLong())
            );

    public static InventoryDisplaySettingsPacket of(BlockPos pos, int op) { return new InventoryDisplaySettingsPacket(pos, op, "", 0L, 0L); }
    public static InventoryDisplaySettingsPacket of(BlockPos pos, int op, long a) { return new InventoryDisplaySettingsPacket(pos, op, "", a, 0L); }
    public static InventoryDisplaySettingsPacket marks(BlockPos pos, String key, long a, long b) { return new InventoryDisplaySettingsPacket(pos, OP_MARKS, key, a, b); }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(InventoryDisplaySettingsPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            if (!player.level().isLoaded(packet.pos())) return;
            if (!(player.level().getBlockEntity(packet.pos()) instanceof ProductionDetectorBE be)) return;

            // Unviewing is handled before the range check, so a player who has moved out of range
            // can still be removed as a viewer.
            if (packet.op() == OP_UNVIEW) { be.removeViewer(player); return; }
            if (!SableBridge.isPlayerInInteractionRangeFor(be, player)) return;
            InventorySettings s = be.settings();
            // Ops outside 0 to 7 match no case and change nothing. OP_UNVIEW never reaches this
            // switch because it returned above.
            switch (packet.op()) {
                case OP_VIEW -> be.addViewer(player);
                case OP_MARKS -> be.setMarks(packet.key(), packet.a(), packet.b());
                case OP_RELAY -> {
                    // b is narrowed to int before the ordinal lookup. Which mode an out-of-range
                    // ordinal yields is left to byOrdinal.
                    SetPointRelay.Mode mode = SetPointRelay.Mode.byOrdinal((int) packet.b());
                    if (packet.a() == 0) s.lowMode = mode; else s.highMode = mode;
                    be.settingsChanged();
                }
                // floorMod keeps the index inside the STALL_TICKS table even for negative input: a
                // of -1 becomes the last index, and a equal to the table length wraps to 0.
                case OP_STALL -> { s.stallIndex = Math.floorMod((int) packet.a(), StallDetector.STALL_TICKS.length); be.settingsChanged(); }
                // Only 1 or 3 is ever stored. An a of 1 gives 1, and any other value, such as 0 or
                // 7, gives 3.
                case OP_CHART_DAYS -> { s.chartDays = packet.a() == 1 ? 1 : 3; be.settingsChanged(); }
                case OP_PREFER_BEHIND -> { s.preferBehind = packet.a() != 0; be.settingsChanged(); }
                case OP_DIESEL -> { s.dieselMulti = packet.a() != 0; be.settingsChanged(); }
            }
        });
    }
}
