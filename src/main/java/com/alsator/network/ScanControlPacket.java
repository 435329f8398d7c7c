/*
 * Carries one control action from a client to a stats display panel: start a manual scan, replace
 * scan settings, or toggle one source. A single class holds an Action tag, and only the payload
 * field for that action is filled, written and read. The handler resolves the panel's controller,
 * checks the player's range against it and applies the action there. The two changing actions then
 * mark the controller dirty and sync it.
 */
package com.alsator.network;

import com.alsator.blockentity.ScanSettings;
import com.alsator.blockentity.StatsDisplayPanelBE;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class ScanControlPacket implements CustomPacketPayload {

    public static final Type<ScanControlPacket> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_stats", "scan_control")
    );

    public static final StreamCodec<FriendlyByteBuf, ScanControlPacket> STREAM_CODEC =
        StreamCodec.of((buf, p) -> p.encode(buf), ScanControlPacket::new);

    private final BlockPos pos;
    private final Action action;

    // Action payloads
    private ScanSettings settings;
    /**
     * This is set only for TOGGLE_SOURCE and stays null for the other actions, and the codec
     * limits it to 256 characters.
     */
    private String sourceId;

    public enum Action {
        TRIGGER_SCAN,
        UPDATE_SETTINGS,
        TOGGLE_SOURCE
    }

    /**
     * The constructor is private, so packets come from the three factories, each of which fills
     * only the field its action reads.
     */
    private ScanControlPacket(BlockPos pos, Action action) {
        this.pos = pos;
        this.action = action;
    }

    public static ScanControlPacket triggerScan(BlockPos pos) {
        return new ScanControlPacket(pos, Action.TRIGGER_SCAN);
    }

    public static ScanControlPacket updateSettings(BlockPos pos, ScanSettings settings) {
        ScanControlPacket p = new ScanControlPacket(pos, Action.UPDATE_SETTINGS);
        p.settings = settings;
        return p;
    }

    public static ScanControlPacket toggleSource(BlockPos pos, String sourceId) {
        ScanControlPacket p = new ScanControlPacket(pos, Action.TOGGLE_SOURCE);
        p.sourceId = sourceId;
        return p;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        // The action is written before its payload so the decoder knows what follows. writeEnum
        // sends the ordinal, so reordering the Action constants changes what existing packets
        // mean.
        buf.writeEnum(action);
        switch (action) {
            case UPDATE_SETTINGS -> settings.encode(buf);
            case TOGGLE_SOURCE -> buf.writeUtf(sourceId, 256);
            default -> {} // TRIGGER_SCAN has no payload
        }
    }

    /**
     * This mirrors encode: position, action, then the action's payload, or nothing for
     * TRIGGER_SCAN.
     */
    public ScanControlPacket(FriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        this.action = buf.readEnum(Action.class);
        switch (action) {
            case UPDATE_SETTINGS -> this.settings = ScanSettings.decode(buf);
            case TOGGLE_SOURCE -> this.sourceId = buf.readUtf(256);
            default -> {}
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ScanControlPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player == null) return;
            if (!player.level().isLoaded(packet.pos)) return;

            BlockEntity be = player.level().getBlockEntity(packet.pos);
            if (!(be instanceof StatsDisplayPanelBE statsBE)) return;

            // The action is applied to the block entity that getControllerBE returns, which need
            // not be the one at pos, and the range check also uses that controller.
            StatsDisplayPanelBE controller = statsBE.getControllerBE();

            // Distance validation
            if (!controller.isPlayerInInteractionRange(player)) return;

            switch (packet.action) {
                case TRIGGER_SCAN -> {
                    controller.triggerManualScan();
                }
                case UPDATE_SETTINGS -> {
                    // Four values are copied into the existing settings object rather than
                    // replacing it. Anything else that object holds, including the state that
                    // toggleSource changes, is kept as it was.
                    ScanSettings current = controller.getScanSettings();
                    current.setScanMode(packet.settings.getScanMode());
                    current.setScanRadius(packet.settings.getScanRadius());
                    current.setRadiusUnlocked(packet.settings.isRadiusUnlocked());
                    current.setAutoIntervalTicks(packet.settings.getAutoIntervalTicks());
                    // Settings changes are only persisted and sent to clients after this call, and
                    // TRIGGER_SCAN skips it.
                    controller.markDirtyAndSync();
                }
                case TOGGLE_SOURCE -> {
                    controller.getScanSettings().toggleSource(packet.sourceId);
                    controller.markDirtyAndSync();
                }
            }
        });
    }
}
