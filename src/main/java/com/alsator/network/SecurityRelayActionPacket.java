/*
 * Carries a relay-screen request from client to server and applies it on the main thread. The
 * codec writes and reads fields in one fixed order and clips strings to the limits the reader
 * uses. handle checks reach to the via block, then either routes through a household panel
 * (admission check, optional relayAction, panel-wide sync) or acts on the relay at via (admission
 * check, one action, relay sync). The verdict helpers turn rule outcomes into coloured
 * translatable messages keyed by the lowercased enum name.
 */
package com.alsator.network;

import com.alsator.block.SecurityRelayBlock;
import com.alsator.blockentity.HomeSecurityPanelBE;
import com.alsator.blockentity.SecurityRelayBE;
import com.alsator.security.SecurityIdentity;
import com.alsator.security.relay.RelayBehavior;
import com.alsator.security.relay.RelayConfig;
import com.alsator.security.relay.RelayRules;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

/**
 * Client→server request from the relay screen: refresh / configure / reset /
 * accept / retire, sent either straight to the relay or through a household panel.
 */
public record SecurityRelayActionPacket(
	BlockPos via, boolean viaPanel, BlockPos relay,
	int action, String condition, String behavior, int pulse, String mode,
	Optional<BlockPos> scope, long revision
) implements CustomPacketPayload {

	/**
	 * Action codes travel as varints and handle dispatches on them; REFRESH changes nothing and
	 * only triggers a resync.
	 */
	public static final int REFRESH = 0;
	public static final int CONFIGURE = 1;
	public static final int RESET = 2;
	public static final int ACCEPT = 3;
	public static final int RETIRE = 4;

	/**
	 * Squared reach: 64 means the player must be within 8 blocks of the centre of the via block.
	 */
	private static final double REACH_SQ = 64.0;

	public static final Type<SecurityRelayActionPacket> TYPE = new Type<>(
		ResourceLocation.fromNamespaceAndPath("create_stats", "security_relay_action"));

	public static final StreamCodec<FriendlyByteBuf, SecurityRelayActionPacket> STREAM_CODEC =
		StreamCodec.of(
			(buf, packet) -> {
				buf.writeBlockPos(packet.via());
				buf.writeBoolean(packet.viaPanel());
				buf.writeBlockPos(packet.relay());
				buf.writeVarInt(packet.action());
				buf.writeUtf(clip(packet.condition(), 64), 64);
				buf.writeUtf(clip(packet.behavior(), 16), 16);
				buf.writeVarInt(packet.pulse());
				buf.writeUtf(clip(packet.mode(), 16), 16);
				// Scope is encoded as a presence flag, followed by the position only when present;
				// the reader mirrors this with its ternary, so both sides must keep the same
				// order.
				buf.writeBoolean(packet.scope().isPresent());
				packet.scope().ifPresent(buf::writeBlockPos);
				buf.writeVarLong(packet.revision());
			},
			buf -> new SecurityRelayActionPacket(
				buf.readBlockPos(), buf.readBoolean(), buf.readBlockPos(),
				buf.readVarInt(), buf.readUtf(64), buf.readUtf(16), buf.readVarInt(), buf.readUtf(16),
				buf.readBoolean() ? Optional.of(buf.readBlockPos()) : Optional.empty(),
				buf.readVarLong()));

	/** Defensively bound a client-supplied string before the wire codec sees it. */
	private static String clip(String value, int maxLength) {
		// Null becomes the empty string and longer text is cut to maxLength chars, so writeUtf
		// never receives a string over its limit; a 70-char condition is sent as its first 64
		// chars.
		return value == null ? "" : (value.length() <= maxLength ? value : value.substring(0, maxLength));
	}

	public static SecurityRelayActionPacket simple(BlockPos via, boolean viaPanel, BlockPos relay, int action) {
		// Config fields get fixed filler values: empty strings, a pulse of 10, no scope and
		// revision 0.
		return new SecurityRelayActionPacket(via, viaPanel, relay, action, "", "",
			10, "", Optional.empty(), 0L);
	}

	public static SecurityRelayActionPacket configure(BlockPos via, boolean viaPanel, BlockPos relay,
			RelayConfig config, @Nullable BlockPos scope, long revision) {
		return new SecurityRelayActionPacket(via, viaPanel, relay, CONFIGURE,
			config.conditionId(), config.behavior().key(), config.pulseTicks(), config.mode(),
			Optional.ofNullable(scope), revision);
	}

	/** The config this packet asks for, with the scope position resolved to an anchor. */
	RelayConfig wanted(ServerPlayer player) {
		// When byKey finds no behaviour (null) the config falls back to FOLLOW; an absent scope
		// becomes a null anchor, and a present one is resolved in the player's current level.
		RelayBehavior behaviour = RelayBehavior.byKey(this.behavior);
		return new RelayConfig(
			condition,
			behaviour == null ? RelayBehavior.FOLLOW : behaviour,
			pulse,
			mode,
			scope.map(target -> SecurityIdentity.anchorOf(player.level(), target)).orElse(null));
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(SecurityRelayActionPacket packet, IPayloadContext context) {
		// Queued so the block-entity lookups and changes below run on the main thread rather than
		// the network thread.
		context.enqueueWork(() -> {
			if (!(context.player() instanceof ServerPlayer player)) return;
			// Reach is measured only to the block the screen was opened on, so on the panel path
			// the target relay itself may lie outside this range.
			if (player.distanceToSqr(packet.via().getX() + 0.5, packet.via().getY() + 0.5,
					packet.via().getZ() + 0.5) > REACH_SQ) return;
			BlockEntity viaBE = player.level().getBlockEntity(packet.via());
			if (packet.viaPanel()) {
				if (!(viaBE instanceof HomeSecurityPanelBE panel) || !panel.admits(player)) return;
				// Admission is refreshed even for a plain REFRESH, before any action runs.
				panel.refreshAdmission(player);
				if (packet.action() != REFRESH) {
					Component verdict = panel.relayAction(player, packet.relay(), packet.action(),
						packet.wanted(player), packet.revision());
					// relayAction may return null, in which case no action-bar message is shown;
					// the panel sync below is sent either way.
					if (verdict != null) player.displayClientMessage(verdict, true);
				}
				PacketDistributor.sendToPlayer(player, SecuritySyncPacket.of(panel, player));
				return;
			}
			// Used directly, only the relay whose screen was opened is acted on.
			if (!(viaBE instanceof SecurityRelayBE relay) || !packet.via().equals(packet.relay())) return;
			if (!relay.admits(player)) {
				player.displayClientMessage(Component.translatable(
					"message.create_stats.security_relay.not_admitted")
					.withStyle(ChatFormatting.GRAY), true);
				// A player who is not admitted gets a CLOSE sync for this relay instead of a
				// refresh, and nothing is changed.
				PacketDistributor.sendToPlayer(player, SecurityRelaySyncPacket.close(relay));
				return;
			}
			relay.refreshAdmission(player);
			switch (packet.action()) {
				case CONFIGURE -> player.displayClientMessage(
					configVerdict(relay.configure(player, packet.wanted(player), packet.revision())),
					true);
				case RESET -> SecurityRelayBE.tell(player, relay.pressReset(player));
				case ACCEPT -> player.displayClientMessage(Component.translatable(
						relay.accept(player)
							? "message.create_stats.security_relay.accepted"
							: "message.create_stats.security_relay.not_accepted")
						.withStyle(ChatFormatting.GRAY), true);
				default -> { /* anything else only resyncs the screen */ }
			}
			// Every admitted direct request ends with a REFRESH sync so the screen shows the
			// relay's state after the action.
			PacketDistributor.sendToPlayer(player, SecurityRelaySyncPacket.refresh(relay, player));
		});
	}

	/** Styled chat feedback for a configuration verdict. */
	public static Component configVerdict(RelayRules.ConfigVerdict verdict) {
		// The key is the enum name lowercased with Locale.ROOT, so it does not vary with the
		// server's locale; UNCHANGED maps to the config.unchanged key. Colour is green when
		// applied() is true, otherwise grey for UNCHANGED and red for any other verdict.
		return Component.translatable("message.create_stats.security_relay.config."
				+ verdict.name().toLowerCase(java.util.Locale.ROOT))
			.withStyle(verdict.applied() ? ChatFormatting.GREEN
				: verdict == RelayRules.ConfigVerdict.UNCHANGED ? ChatFormatting.GRAY : ChatFormatting.RED);
	}

	public static Component retireVerdict(RelayRules.RetireVerdict verdict) {
		// A RETIRED verdict gives the retire.retired key in green; every other verdict is red.
		return Component.translatable("message.create_stats.security_relay.retire."
				+ verdict.name().toLowerCase(java.util.Locale.ROOT))
			.withStyle(verdict == RelayRules.RetireVerdict.RETIRED ? ChatFormatting.GREEN : ChatFormatting.RED);
	}

	public static Component resetVerdict(RelayRules.ResetVerdict verdict) {
		// copy() gives a mutable copy of the block's verdict text, so styling it leaves the
		// returned component untouched; done() picks green or red.
		return SecurityRelayBlock.verdict(verdict).copy()
			.withStyle(verdict.done() ? ChatFormatting.GREEN : ChatFormatting.RED);
	}
}
