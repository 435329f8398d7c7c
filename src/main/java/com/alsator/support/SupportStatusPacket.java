/*
 * Carries a player's support decision from the server to the client. sendStatus builds it,
 * STREAM_CODEC writes and reads its four fields in a fixed order, and handle hands them to the
 * client state before refreshing the terminal.
 */
package com.alsator.support;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The player's current support decision, sent to the client.
 * Level is the {@link SupportPolicy.Level} ordinal, basis the name of the
 * decision's basis, grantSecondsLeft -1 when there is no timed grant.
 */
public record SupportStatusPacket(int level, String basis, String note, int grantSecondsLeft) implements CustomPacketPayload {
	public static final Type<SupportStatusPacket> TYPE =
			new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "support_status"));

	public static final StreamCodec<FriendlyByteBuf, SupportStatusPacket> STREAM_CODEC =
			StreamCodec.of(SupportStatusPacket::encode, SupportStatusPacket::decode);

	private static void encode(FriendlyByteBuf buf, SupportStatusPacket packet) {
		buf.writeVarInt(packet.level);
		// The basis is capped at 32 characters on both sides.
		buf.writeUtf(packet.basis, 32);
		// The note is cut to 160 characters before writing, so it stays within writeUtf's 160
		// limit.
		buf.writeUtf(packet.note.length() > 160 ? packet.note.substring(0, 160) : packet.note, 160);
		buf.writeVarInt(packet.grantSecondsLeft + 1); // -1 (none) sent as 0
	}

	private static SupportStatusPacket decode(FriendlyByteBuf buf) {
		// Reads in the same order as encode and subtracts 1, restoring -1 for "no grant"; for
		// example, 90 seconds travels as 91.
		return new SupportStatusPacket(buf.readVarInt(), buf.readUtf(32), buf.readUtf(160),
				buf.readVarInt() - 1);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(SupportStatusPacket packet, IPayloadContext context) {
		// enqueueWork moves the update off the network thread onto the client's main thread before
		// touching client state.
		context.enqueueWork(() -> {
			SupportClientState.acceptStatus(
					packet.level, packet.basis, packet.note, packet.grantSecondsLeft);
			SupportClientAccess.refreshTerminal();
		});
	}
}
