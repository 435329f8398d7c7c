/*
 * Sends Stats Mk.III settings from client to server as an NBT compound together with the panel
 * position. The client-side constructor fills the compound with Mk3Settings.save. On the server
 * thread the handler finds the block entity at pos, moves to its controller, and checks the
 * sender's range against that controller. Only then, and only if the controller is an
 * Mk3PanelBlockEntity, does it load the compound into the controller's settings and mark it for
 * saving and sync.
 */
package com.alsator.network;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.statsmk3.Mk3PanelBlockEntity;
import com.alsator.statsmk3.Mk3Settings;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> Server: the player saved the Stats Mk.III configurator. Carries
 * the settings (via {@link Mk3Settings#save}) in one message. The server
 * honours it only if the sender is within interaction range of the panel.
 */
public class Mk3ConfigPacket implements CustomPacketPayload {

    public static final Type<Mk3ConfigPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "mk3_config"));

    public static final StreamCodec<FriendlyByteBuf, Mk3ConfigPacket> STREAM_CODEC =
            StreamCodec.of((b, p) -> p.encode(b), Mk3ConfigPacket::new);

    private final BlockPos pos;
    private final CompoundTag payload;

    public Mk3ConfigPacket(BlockPos pos, Mk3Settings settings) {
        this.pos = pos;
        // Settings are read only here. The packet keeps the compound, not the Mk3Settings object.
        CompoundTag tag = new CompoundTag();
        settings.save(tag);
        this.payload = tag;
    }

    public Mk3ConfigPacket(FriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        // readNbt can return null. The handler checks for that and drops the packet.
        this.payload = buf.readNbt();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeNbt(payload);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(Mk3ConfigPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer sp = (ServerPlayer) ctx.player();
            if (sp == null || pkt.payload == null) return;
            if (!(sp.level().getBlockEntity(pkt.pos) instanceof StatsDisplayPanelBE be)) return;
            // Range is checked against the controller, not the block at pos, after the controller
            // has been resolved.
            StatsDisplayPanelBE controller = be.getControllerBE();
            // never trust pos on its own — re-check range before touching state
            if (!controller.isPlayerInInteractionRange(sp)) return;
            // A controller that is not an Mk3PanelBlockEntity makes the packet do nothing.
            if (controller instanceof Mk3PanelBlockEntity mk3) {
                mk3.mk3Settings().load(pkt.payload);
                // Called after load so that the dirty mark and sync carry the newly loaded values.
                mk3.markDirtyAndSync();
            }
        });
    }
}
