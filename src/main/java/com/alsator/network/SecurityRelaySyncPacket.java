/*
 * Builds a snapshot of a relay's state for one player on the server and hands it to the client
 * screen code on arrival. open and refresh share one builder and differ only in the purpose code,
 * while close sends a nearly empty packet that only carries the position. Enums travel as ordinals
 * and the time since the last trigger as a clamped int. The codec's write and read order must
 * match field for field.
 */
package com.alsator.network;

import com.alsator.blockentity.SecurityRelayBE;
import com.alsator.security.SecurityHousehold;
import com.alsator.security.relay.RelayContact;
import com.alsator.security.relay.RelayReading;
import com.alsator.util.ClientScreenAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server→client state for the relay screen: household, edit right, contact, output,
 * config, pulse state and the latest reading. The client only displays what it is sent.
 */
public record SecurityRelaySyncPacket(
	BlockPos pos, int purpose, String house, boolean mayEdit, int contact, boolean powered, int output,
	String condition, String behavior, int pulse, String mode, long revision,
	boolean pending, int pulseLeft, int truth, int sources, int unavailable, int sinceTrigger,
	boolean scoped, BlockPos scope
) implements CustomPacketPayload {

	/**
	 * Purpose codes carried in the purpose field; open, refresh and close set them respectively.
	 */
	public static final int OPEN = 0;
	public static final int REFRESH = 1;
	public static final int CLOSE = 2;

	public static final Type<SecurityRelaySyncPacket> TYPE = new Type<>(
		ResourceLocation.fromNamespaceAndPath("create_stats", "security_relay_sync"));

	public static final StreamCodec<FriendlyByteBuf, SecurityRelaySyncPacket> STREAM_CODEC =
		StreamCodec.of(
			(buf, packet) -> {
				buf.writeBlockPos(packet.pos());
				buf.writeVarInt(packet.purpose());
				buf.writeUtf(clip(packet.house(), 32), 32);
				buf.writeBoolean(packet.mayEdit());
				buf.writeVarInt(packet.contact());
				buf.writeBoolean(packet.powered());
				buf.writeVarInt(packet.output());
				buf.writeUtf(clip(packet.condition(), 64), 64);
				buf.writeUtf(clip(packet.behavior(), 16), 16);
				buf.writeVarInt(packet.pulse());
				buf.writeUtf(clip(packet.mode(), 16), 16);
				buf.writeVarLong(packet.revision());
				buf.writeBoolean(packet.pending());
				buf.writeVarInt(packet.pulseLeft());
				buf.writeVarInt(packet.truth());
				buf.writeVarInt(packet.sources());
				buf.writeVarInt(packet.unavailable());
				buf.writeVarInt(packet.sinceTrigger());
				// The scope position is always written, so only the scoped flag says whether it is
				// meaningful; unscoped relays send their own position.
				buf.writeBoolean(packet.scoped());
				buf.writeBlockPos(packet.scope());
			},
			buf -> new SecurityRelaySyncPacket(
				buf.readBlockPos(), buf.readVarInt(), buf.readUtf(32), buf.readBoolean(),
				buf.readVarInt(), buf.readBoolean(), buf.readVarInt(),
				buf.readUtf(64), buf.readUtf(16), buf.readVarInt(), buf.readUtf(16),
				buf.readVarLong(),
				buf.readBoolean(), buf.readVarInt(),
				buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
				buf.readVarInt(),
				buf.readBoolean(), buf.readBlockPos()));

	/** Defensively bound a server-supplied string before the wire codec sees it. */
	private static String clip(String value, int maxLength) {
		// Null becomes empty and longer text is cut to the writeUtf limit, so a 40-char house name
		// is sent as its first 32 chars.
		return value == null ? "" : (value.length() <= maxLength ? value : value.substring(0, maxLength));
	}

	public static SecurityRelaySyncPacket open(SecurityRelayBE be, ServerPlayer player) {
		return of(be, player, OPEN);
	}

	public static SecurityRelaySyncPacket refresh(SecurityRelayBE be, ServerPlayer player) {
		return of(be, player, REFRESH);
	}

	public static SecurityRelaySyncPacket close(SecurityRelayBE be) {
		// sinceTrigger is -1, as in the never-triggered case, and scope repeats the relay's own
		// position.
		return new SecurityRelaySyncPacket(be.getBlockPos(), CLOSE, "", false, 0, false, 0,
			"", "", 0, "", 0L, false, 0, 0, 0, 0, -1, false, be.getBlockPos());
	}

	private static SecurityRelaySyncPacket of(SecurityRelayBE be, ServerPlayer player, int purpose) {
		// A candidate relay reports the household it may be accepted into.
		SecurityHousehold household = be.contact() == RelayContact.CANDIDATE
			? be.candidateHousehold() : be.household();
		// Edit rights come from the player's role in the chosen household; with no household
		// mayEdit is false and the house name is sent empty.
		boolean mayEdit = household != null
			&& household.roster().roleOf(player.getUUID()).mayEditDevices();
		long now = be.getLevel() == null ? 0L : be.getLevel().getGameTime();
		// Long.MIN_VALUE marks a relay that was never triggered and is sent as -1; otherwise the
		// age is clamped at 0, so a trigger time ahead of the clock (which reads 0 without a
		// level) never goes negative. A trigger at tick 100 with the clock at 160 gives 60.
		long sinceTrigger = be.lastTriggerAt() == Long.MIN_VALUE
			? -1L : Math.max(0L, now - be.lastTriggerAt());
		RelayReading reading = be.readingDetail();
		boolean scoped = be.config().scope() != null;
		// contact and truth are sent as ordinals, so the client must read them against the same
		// enum order; sinceTrigger is capped at Integer.MAX_VALUE before the int cast so it cannot
		// wrap.
		return new SecurityRelaySyncPacket(be.getBlockPos(), purpose,
			household == null ? "" : household.house(),
			mayEdit,
			be.contact().ordinal(), be.powered(), be.output(),
			be.config().conditionId(), be.config().behavior().key(), be.config().pulseTicks(),
			be.config().mode(), be.revision(), be.pending(), be.pulseLeft(),
			reading.truth().ordinal(), reading.sources(), reading.unavailable(),
			(int) Math.min(Integer.MAX_VALUE, sinceTrigger),
			scoped, scoped ? BlockPos.of(be.config().scope().pos()) : be.getBlockPos());
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(SecurityRelaySyncPacket packet, IPayloadContext context) {
		// The received state is passed to ClientScreenAccess on the client's main thread.
		context.enqueueWork(() -> ClientScreenAccess.acceptSecurityRelay(packet));
	}
}
