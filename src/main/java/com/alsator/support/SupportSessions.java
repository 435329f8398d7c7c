/*
 * Keeps each player's server-side support state in static concurrent maps keyed by UUID and turns
 * it into a decision through SupportPolicy. access gathers the facts: creator, online-mode
 * authentication, key-proof verification, singleplayer owner or op level 2, and granted level.
 * Every change to grants or verification is followed by refresh, which pushes a
 * SupportStatusPacket and resends the command tree. The key proof runs issueChallenge and then
 * acceptProof, and each challenge can be used only once. Tier-2 actions open a Journal through
 * tier2, the note methods record only while a journal exists, and finish undoes the work and drops
 * the journal.
 */
package com.alsator.support;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.nodes.PermissionDynamicContext;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side support state: who currently has which tier and why, the
 * signed-key handshake state, request cooldowns, and the support-session
 * undo journal.
 *
 * <p>Everything here lives on the server. Besides timed grants, tiers can
 * come from the permission nodes {@link #NODE_TIER1} / {@link #NODE_TIER2},
 * which default to false; the creator key, op and singleplayer-owner facts
 * are evaluated independently of them.
 */
public final class SupportSessions {
	// ── grant nodes (default false; each node grants exactly its tier)
	public static final PermissionNode<Boolean> NODE_TIER1 = new PermissionNode<>(
			"create_stats", "support.tier1", PermissionTypes.BOOLEAN, (player, id, contexts) -> false);
	/**
	 * Both nodes resolve to false unless a permission handler says otherwise. grantedLevel checks
	 * tier 2 before tier 1, so a player holding both nodes gets tier 2.
	 */
	public static final PermissionNode<Boolean> NODE_TIER2 = new PermissionNode<>(
			"create_stats", "support.tier2", PermissionTypes.BOOLEAN, (player, id, contexts) -> false);

	/** How long an issued challenge stays answerable. */
	private static final long CHALLENGE_LIFETIME_MS = 30_000L;
	/** Cooldown per request class, per player (burst protection). */
	private static final long REQUEST_INTERVAL_MS = 750L;
	/**
	 * Exports have their own longer interval and their own table, so an export never blocks an
	 * ordinary request and an ordinary request never blocks an export.
	 */
	private static final long EXPORT_INTERVAL_MS = 5_000L;

	/**
	 * One shared generator supplies the 32-byte challenge nonces.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/** Time-limited tier grants (self-expiring). */
	private static final Map<UUID, Grant> GRANTS = new ConcurrentHashMap<>();
	/** Players whose creator key proof verified. */
	private static final Set<UUID> VERIFIED = ConcurrentHashMap.newKeySet();
	/** Outstanding challenges. */
	private static final Map<UUID, Challenge> CHALLENGES = new ConcurrentHashMap<>();
	/** Support-session undo journals. */
	private static final Map<UUID, Journal> JOURNALS = new ConcurrentHashMap<>();

	/**
	 * Holds the time in milliseconds of the last accepted request per player. Refused requests
	 * leave it unchanged, so the window counts from the last success.
	 */
	private static final Map<UUID, Long> LAST_REQUEST = new ConcurrentHashMap<>();
	/**
	 * Same as LAST_REQUEST but for exports; onLogout and reset clear both tables.
	 */
	private static final Map<UUID, Long> LAST_EXPORT = new ConcurrentHashMap<>();

	private SupportSessions() {
	}

	// ── policy facts → decision ────────────────────────────────────────

	public static SupportPolicy.Decision access(@Nullable ServerPlayer player) {
		// A missing player gets NONE without consulting the policy.
		if (player == null) {
			return SupportPolicy.Decision.NONE;
		}
		MinecraftServer server = player.getServer();
		// authenticated is false when there is no server or it runs in offline mode. solo covers
		// the singleplayer owner and anyone with permission level 2 or higher.
		boolean authenticated = server != null && server.usesAuthentication();
		boolean solo = server != null && (server.isSingleplayerOwner(player.getGameProfile())
				|| player.hasPermissions(2));
		// VERIFIED holds a player only after acceptProof succeeded. grantedLevel merges timed
		// grants with the permission nodes.
		return SupportPolicy.decide(new SupportPolicy.Facts(
				SupportAccess.isCreator(player),
				authenticated,
				VERIFIED.contains(player.getUUID()),
				solo,
				grantedLevel(player)));
	}

	/**
	 * Takes the higher of a live timed grant and the highest permission node. For example, a live
	 * TIER1 grant plus the tier2 node gives TIER2. An expired grant counts as NONE even before
	 * tick removes it.
	 */
	private static SupportPolicy.Level grantedLevel(ServerPlayer player) {
		SupportPolicy.Level flagged = SupportPolicy.Level.NONE;
		Grant grant = GRANTS.get(player.getUUID());
		if (grant != null && !grant.expired(System.currentTimeMillis())) {
			flagged = grant.level();
		}
		if (node(player, NODE_TIER2)) {
			return SupportPolicy.Level.max(flagged, SupportPolicy.Level.TIER2);
		}
		if (node(player, NODE_TIER1)) {
			return SupportPolicy.Level.max(flagged, SupportPolicy.Level.TIER1);
		}
		return flagged;
	}

	/** Best-effort permission read: an API failure counts as no grant. */
	private static boolean node(ServerPlayer player, PermissionNode<Boolean> node) {
		// Passes an empty dynamic-context array. Any RuntimeException from the permission handler
		// yields false, so a failing handler grants nothing.
		try {
			return Boolean.TRUE.equals(PermissionAPI.getPermission(
					player, node, new PermissionDynamicContext<?>[0]));
		} catch (RuntimeException ignored) {
			return false;
		}
	}

	/** Push the current decision to the player's client. */
	public static void sendStatus(ServerPlayer player) {
		SupportPolicy.Decision decision = access(player);
		Grant grant = GRANTS.get(player.getUUID());
		// secondsLeft is -1 without a grant; otherwise it is whole seconds remaining, floored at 0
		// for an expired grant not yet removed. For example, 90,500 ms left sends 90.
		int secondsLeft = grant == null
				? -1
				: (int) Math.max(0L, (grant.expiresAt() - System.currentTimeMillis()) / 1000L);
		// Sends the level as its ordinal and the basis as its enum name, matching what
		// SupportStatusPacket carries.
		PacketDistributor.sendToPlayer(player, new SupportStatusPacket(
				decision.level().ordinal(), decision.basis().name(), decision.tier2Note(), secondsLeft));
	}

	/** Resend status and command visibility: call after every grant change. */
	private static void refresh(ServerPlayer player) {
		// Status is sent first, then the command tree, so both reflect the same grant state.
		sendStatus(player);
		MinecraftServer server = player.getServer();
		if (server != null) {
			// recomputes command node visibility against the current grants
			server.getCommands().sendCommands(player);
		}
	}

	/**
	 * Cooldown gate for server work. Returns {@code false} when the caller
	 * must refuse this request outright (not queue it).
	 */
	public static boolean allowRequest(ServerPlayer player, boolean export) {
		// With a normal request accepted at t=1000, one at t=1500 is refused (500 < 750). One at
		// t=1750 passes and becomes the new timestamp.
		Map<UUID, Long> table = export ? LAST_EXPORT : LAST_REQUEST;
		long interval = export ? EXPORT_INTERVAL_MS : REQUEST_INTERVAL_MS;
		long now = System.currentTimeMillis();
		Long last = table.get(player.getUUID());
		if (last != null && now - last < interval) {
			return false;
		}
		table.put(player.getUUID(), now);
		return true;
	}

	// ── creator key-proof handshake ────────────────────────────────────

	/** Issue a fresh challenge to an authenticated creator below tier 2. */
	public static void issueChallenge(ServerPlayer player) {
		MinecraftServer server = player.getServer();
		// Returns silently unless the player is a creator on an online-mode server with a key pair
		// and does not already reach tier 2.
		if (!SupportAccess.isCreator(player) || server == null || !server.usesAuthentication()
				|| server.getKeyPair() == null || access(player).atLeast(SupportPolicy.Level.TIER2)) {
			return;
		}
		// A new challenge replaces any outstanding one for this player. acceptProof must arrive
		// within CHALLENGE_LIFETIME_MS of this timestamp.
		byte[] nonce = new byte[32];
		RANDOM.nextBytes(nonce);
		CHALLENGES.put(player.getUUID(), new Challenge(nonce, System.currentTimeMillis()));
		PacketDistributor.sendToPlayer(player, new SupportChallengePacket(nonce));
	}

	/** Check the client's proof; on success the session is verified (audited, always). */
	public static void acceptProof(ServerPlayer player, byte[] proof) {
		// The challenge is removed before any check, so each nonce can be answered only once.
		// After a failed or late proof, a new issueChallenge is needed.
		Challenge challenge = CHALLENGES.remove(player.getUUID());
		MinecraftServer server = player.getServer();
		// If a challenge is issued at t=0, a proof at t=30,000 still passes the age check and a
		// proof at t=30,001 is refused.
		if (challenge == null || System.currentTimeMillis() - challenge.issuedAt() > CHALLENGE_LIFETIME_MS
				|| server == null || server.getKeyPair() == null) {
			SupportAccess.auditAlways(player, "key-proof", "REFUSED", "no live challenge");
			return;
		}
		// Hands SupportKeyProof.verify the creator public key, the player's UUID, the nonce and
		// this server's encoded public key together with the client's proof.
		boolean ok = SupportKeyProof.verify(
				SupportKeyProof.creatorPublicKey(),
				player.getUUID(),
				challenge.nonce(),
				server.getKeyPair().getPublic().getEncoded(),
				proof);
		// On success the player stays in VERIFIED until logout or reset. Both outcomes are
		// audited.
		if (ok) {
			VERIFIED.add(player.getUUID());
			SupportAccess.auditAlways(player, "key-proof", "VERIFIED");
		} else {
			SupportAccess.auditAlways(player, "key-proof", "REFUSED", "signature does not verify");
			player.sendSystemMessage(Component.literal("Support key proof refused by the server.")
					.withStyle(ChatFormatting.RED));
		}
		// Refresh runs on both outcomes, so the client always sees the resulting decision.
		refresh(player);
	}

	// ── grants ─────────────────────────────────────────────────────────

	public static void grant(ServerPlayer player, SupportPolicy.Level level, int minutes, String grantedBy) {
		// minutes is widened to long before the multiplication, so large values cannot overflow
		// int. For example, 30 minutes sets the expiry 1,800,000 ms from now.
		long expiresAt = System.currentTimeMillis() + (long) minutes * 60_000L;
		// A new grant replaces any existing grant for the player, including its level and granter.
		GRANTS.put(player.getUUID(), new Grant(level, expiresAt, grantedBy));
		SupportAccess.auditAlways(player, "grant", level, minutes + "min", "by " + grantedBy);
		player.sendSystemMessage(Component.literal(
				"You have been granted support " + level + " for " + minutes + " minutes by "
						+ grantedBy + ".").withStyle(ChatFormatting.GOLD));
		refresh(player);
	}

	public static boolean revoke(ServerPlayer player, String revokedBy) {
		Grant removed = GRANTS.remove(player.getUUID());
		// Without a grant there is nothing to audit or undo, and the caller gets false.
		if (removed == null) {
			return false;
		}
		SupportAccess.auditAlways(player, "revoke", "by " + revokedBy);
		// Ends the session before refresh: borrowed work is undone, while an own-authority session
		// just closes.
		endBorrowedSession(player, "grant revoked by " + revokedBy);
		player.sendSystemMessage(Component.literal(
				"Your support grant was revoked by " + revokedBy + ".").withStyle(ChatFormatting.GOLD));
		refresh(player);
		return true;
	}

	/** Expire grants (audited) and end the borrowed sessions of online holders. */
	public static void tick(MinecraftServer server) {
		long now = System.currentTimeMillis();
		// Iterates over a copy of the entries, so removing from GRANTS inside the loop does not
		// disturb the iteration.
		for (Map.Entry<UUID, Grant> entry : List.copyOf(GRANTS.entrySet())) {
			if (!entry.getValue().expired(now)) {
				continue;
			}
			// Expired grants of offline players are removed as well, but only online holders get
			// the audit, the session end and the message.
			GRANTS.remove(entry.getKey());
			ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
			if (player != null) {
				SupportAccess.auditAlways(player, "grant", "EXPIRED");
				endBorrowedSession(player, "grant expired");
				player.sendSystemMessage(Component.literal("Your support grant has expired.")
						.withStyle(ChatFormatting.GOLD));
				refresh(player);
			}
		}
	}

	/** One line per online player with any support access. */
	public static List<String> describe(MinecraftServer server) {
		List<String> lines = new ArrayList<>();
		long now = System.currentTimeMillis();
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			SupportPolicy.Decision decision = access(player);
			// Players whose decision is NONE are left out of the listing.
			if (decision.level() == SupportPolicy.Level.NONE) {
				continue;
			}
			StringBuilder line = new StringBuilder()
					.append(player.getGameProfile().getName()).append(": ")
					.append(decision.level()).append(" (").append(decision.basis().label()).append(')');
			Grant grant = GRANTS.get(player.getUUID());
			if (grant != null) {
				// Minutes are floored, so 119 seconds left shows as "1 min left".
				line.append(", grant ").append(Math.max(0, (grant.expiresAt() - now) / 60_000L))
						.append(" min left, by ").append(grant.grantedBy());
			}
			Journal journal = JOURNALS.get(player.getUUID());
			if (journal != null) {
				line.append(", session open: ").append(journal.actions).append(" actions, ")
						.append(journal.rig.size()).append(" rig blocks");
			}
			lines.add(line.toString());
		}
		return lines;
	}

	// ── tier 2: the undo journal ───────────────────────────────────────

	/**
	 * Record a tier-2 action: opens the session journal on first use (audited),
	 * counts the action and writes its audit record.
	 */
	public static void tier2(ServerPlayer player, SupportPolicy.Decision decision,
			String action, Object... details) {
		// computeIfAbsent runs the session-start audit only when it creates the journal, so the
		// audit happens once per session.
		Journal journal = JOURNALS.computeIfAbsent(player.getUUID(), id -> {
			SupportAccess.auditTier2(player, "session-start", decision.basis());
			return new Journal();
		});
		// borrowed only ever turns on. One borrowed-basis action marks the whole session for undo
		// at revoke, expiry or logout.
		journal.borrowed |= decision.basis().borrowed();
		journal.actions++;
		// Prepends the action name to details. For example, action "x" with details [1, 2] audits
		// ["x", 1, 2].
		Object[] record = new Object[details.length + 1];
		record[0] = action;
		System.arraycopy(details, 0, record, 1, details.length);
		SupportAccess.auditTier2(player, "tier2", record);
	}

	/** Capture the pre-support gamemode (first tier-2 use wins). */
	public static void noteGamemodeBefore(ServerPlayer player) {
		Journal journal = JOURNALS.get(player.getUUID());
		// Does nothing without an open journal, so tier2 must run first. Later calls keep the
		// first captured mode.
		if (journal != null && journal.originalMode == null) {
			journal.originalMode = player.gameMode.getGameModeForPlayer();
		}
	}

	/** Capture the pre-support flight state (first tier-2 use wins). */
	public static void noteFlightBefore(ServerPlayer player) {
		Journal journal = JOURNALS.get(player.getUUID());
		// The same rule as for the gamemode: no journal means nothing is captured, and the first
		// value wins.
		if (journal != null && journal.originalMayfly == null) {
			journal.originalMayfly = player.getAbilities().mayfly;
		}
	}

	/** Journal a rig-placed block for clear-rig. */
	public static void noteRigBlock(ServerPlayer player, ServerLevel level, BlockPos pos, Block block) {
		Journal journal = JOURNALS.get(player.getUUID());
		if (journal != null) {
			// Stores an immutable copy of the position, so a mutable BlockPos changed later cannot
			// alter the journal entry.
			journal.rig.add(new RigBlock(level.dimension(), pos.immutable(), block));
		}
	}

	/** Remove journaled rig blocks still standing as placed. @return removed count */
	public static int clearRig(ServerPlayer player) {
		Journal journal = JOURNALS.get(player.getUUID());
		MinecraftServer server = player.getServer();
		if (journal == null || server == null) {
			return 0;
		}
		int removed = 0;
		for (RigBlock placed : journal.rig) {
			ServerLevel level = server.getLevel(placed.dimension());
			// Blocks in missing dimensions or unloaded chunks are skipped. Because the list is
			// cleared afterwards, they are never removed later.
			if (level == null || !level.isLoaded(placed.pos())) {
				continue;
			}
			// only blocks that still stand as we placed them: never deletes
			// player work over support scaffolding
			if (level.getBlockState(placed.pos()).is(placed.block())) {
				// Flag 3 both updates neighbours and sends the change to clients.
				level.setBlock(placed.pos(), Blocks.AIR.defaultBlockState(), 3);
				removed++;
			}
		}
		journal.rig.clear();
		return removed;
	}

	/** End the open support session (explicit: undo happens). */
	public static boolean endSession(ServerPlayer player) {
		// Always undoes, even for an own-authority session. Returns false when no session is open.
		return finish(player, "ended by player", true);
	}

	/**
	 * Close a session, undoing it only if it used borrowed authority. A session
	 * without borrowed actions ran on the player's own authority: it just closes.
	 */
	private static void endBorrowedSession(ServerPlayer player, String reason) {
		Journal journal = JOURNALS.get(player.getUUID());
		finish(player, reason, journal != null && journal.borrowed);
	}

	/**
	 * Undo order matters: the gamemode goes first because the flight check reads the now-current
	 * mode. The rig is cleared next, while the journal still exists for clearRig to read.
	 */
	private static boolean finish(ServerPlayer player, String reason, boolean undo) {
		Journal journal = JOURNALS.get(player.getUUID());
		if (journal == null) {
			return false;
		}
		List<String> undone = new ArrayList<>();
		if (undo) {
			if (journal.originalMode != null && player.gameMode.getGameModeForPlayer() != journal.originalMode) {
				player.setGameMode(journal.originalMode);
				undone.add("gamemode " + journal.originalMode.getName());
			}
			// flight only reverts in survival or adventure; other modes manage it themselves
			if (journal.originalMayfly != null
					&& player.getAbilities().mayfly != journal.originalMayfly
					&& (player.gameMode.getGameModeForPlayer() == GameType.SURVIVAL
							|| player.gameMode.getGameModeForPlayer() == GameType.ADVENTURE)) {
				player.getAbilities().mayfly = journal.originalMayfly;
				// Taking away mayfly also stops active flight, so the player is not left flying
				// without the ability.
				if (!journal.originalMayfly) {
					player.getAbilities().flying = false;
				}
				// Pushes the changed abilities to the client.
				player.onUpdateAbilities();
				undone.add("flight " + (journal.originalMayfly ? "on" : "off"));
			}
			int rig = clearRig(player);
			if (rig > 0) {
				undone.add(rig + " rig blocks removed");
			}
		}
		JOURNALS.remove(player.getUUID());
		String undoSummary = undone.isEmpty() ? "nothing to undo" : String.join(", ", undone);
		// The audit records the undo summary, or "kept (own authority)" when no undo was
		// requested.
		SupportAccess.auditTier2(player, "session-end", reason,
				undo ? undoSummary : "kept (own authority)");
		return true;
	}

	public static void onLogout(ServerPlayer player) {
		// A borrowed session is undone at logout, and an own-authority session simply closes. The
		// rest of the player's state is dropped, so a returning player must prove the key again
		// and has no timed grant.
		endBorrowedSession(player, "logged out");
		GRANTS.remove(player.getUUID());
		VERIFIED.remove(player.getUUID());
		CHALLENGES.remove(player.getUUID());
		LAST_REQUEST.remove(player.getUUID());
		LAST_EXPORT.remove(player.getUUID());
	}

	public static void reset() {
		// Clears all state without undoing open sessions or messaging anyone.
		GRANTS.clear();
		VERIFIED.clear();
		CHALLENGES.clear();
		JOURNALS.clear();
		LAST_REQUEST.clear();
		LAST_EXPORT.clear();
	}

	private record Grant(SupportPolicy.Level level, long expiresAt, String grantedBy) {
		boolean expired(long now) {
			// An expiry exactly equal to now already counts as expired.
			return now >= expiresAt;
		}
	}

	private record Challenge(byte[] nonce, long issuedAt) {
	}

	/**
	 * The dimension key lets clearRig look up the right level on the server.
	 */
	private record RigBlock(ResourceKey<Level> dimension, BlockPos pos, Block block) {
	}

	/** One open support session's undo journal. */
	private static final class Journal {
		/**
		 * Set once any borrowed-basis action runs and never reset within a session;
		 * endBorrowedSession decides on undo from it.
		 */
		boolean borrowed;
		/**
		 * Counted by tier2 and reported by describe.
		 */
		int actions;
		@Nullable
		GameType originalMode;
		/**
		 * null means not yet captured; the boxed Boolean tells "unset" apart from false.
		 */
		@Nullable
		Boolean originalMayfly;
		/**
		 * Emptied only by clearRig; finish removes the whole journal.
		 */
		final List<RigBlock> rig = new ArrayList<>();
	}
}
