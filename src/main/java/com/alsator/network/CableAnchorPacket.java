/*
 * Keeps the client's copy of the cable placement anchor in step with the server, whether the
 * anchor is a block position plus face or no anchor at all. The packet is written as a presence
 * flag, followed by the position and face only when the flag is true. handle stores the decoded
 * step for the receiving player through CablePlacement.
 */
package com.alsator.network;

import com.alsator.power.CablePlacement;
import com.alsator.power.CableRoute;

import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

/**
 * Server → client mirror of the {@link CablePlacement} session anchor for the receiving player.
 * A {@code null} anchor means there is no anchor.
 */
public class CableAnchorPacket implements CustomPacketPayload {

    public static final Type<CableAnchorPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "cable_anchor"));
    public static final StreamCodec<FriendlyByteBuf, CableAnchorPacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> pkt.encode(buf),
            buf -> new CableAnchorPacket(buf));

    @Nullable
    private final CableRoute.Step anchor;

    public CableAnchorPacket(@Nullable CableRoute.Step anchor) {
        this.anchor = anchor;
    }

    public CableAnchorPacket(FriendlyByteBuf buf) {
        // The boolean is read first, and the position and face are read only when it is true,
        // matching the order in encode.
        this.anchor = buf.readBoolean()
                ? new CableRoute.Step(buf.readBlockPos(), buf.readEnum(Direction.class))
                : null;
    }

    public void encode(FriendlyByteBuf buf) {
        // The presence flag lets a null anchor travel as a single boolean.
        buf.writeBoolean(anchor != null);
        if (anchor != null) {
            buf.writeBlockPos(anchor.pos());
            buf.writeEnum(anchor.face());
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final CableAnchorPacket packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            // Without a player there is no UUID to file the anchor under, so the packet is
            // dropped.
            if (context.player() != null) {
                CablePlacement.acceptFromServer(context.player().getUUID(), packet.anchor);
            }
        });
    }
}
