/*
 * Wraps block entity ticks so that a step which throws, or which FaultRule judges over budget,
 * gets its block removed and the server keeps running. tick times each server-side step against a
 * per-entity FaultRule. An offence goes through leave, which marks the entity in GONE so it is
 * handled once, logs it, messages nearby players and queues remove as a server task. remove
 * deletes the block only if the same entity still sits there, then gives its item to the nearest
 * non-spectator or drops it. RULES and GONE are synchronized weak-keyed collections shared by all
 * these paths.
 */
package com.alsator.guard;

import com.alsator.CreateStats;
import com.alsator.flight.bridge.ForeignHandles;
import com.alsator.vccmk4.core.FaultRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Containment for a misbehaving block entity: supervise its tick, and when it throws
 * or holds the server over budget, stop it, remove the block a tick later, tell nearby
 * players and hand the item back.
 *
 * <p>State is weak-keyed, so a block entity that is unloaded or garbage collected is
 * forgotten.</p>
 */
public final class BlockFault {
	/** How far from the part a player still hears that it has gone. */
	static final double TELL_RADIUS = 64;

	/**
	 * How close a player must be to get the item into their inventory. Outside this
	 * it is dropped on the floor.
	 */
	static final double GIVE_RADIUS = 16;

	/**
	 * One FaultRule per supervised block entity, created on its first server tick; its presence is
	 * what isTicking reports.
	 */
	private static final Map<BlockEntity, FaultRule> RULES = Collections.synchronizedMap(new WeakHashMap<>());

	/**
	 * Parts already put down. Guards against a second offence from the same part
	 * while its removal is still queued a tick ahead.
	 */
	private static final Set<BlockEntity> GONE = Collections.newSetFromMap(
			Collections.synchronizedMap(new WeakHashMap<>()));

	private BlockFault() {
	}

	/** Run one contained step. Off the server the step runs unsupervised. */
	public static void tick(String what, BlockEntity be, Runnable step) {
		// Removed or already condemned entities skip their step entirely, which stops a faulty
		// part between its offence and its queued removal.
		if (be.isRemoved() || GONE.contains(be)) return;
		if (!(be.getLevel() instanceof ServerLevel level)) {
			step.run();
			return;
		}
		FaultRule rule = RULES.computeIfAbsent(be, k -> new FaultRule());
		long start = System.nanoTime();
		try {
			step.run();
		} catch (Throwable e) {
			// Throwables that ForeignHandles.fatal reports as fatal propagate unchanged; any other
			// is contained and counts as an offence.
			if (ForeignHandles.fatal(e)) throw e;
			leave(level, what, be, e, null);
			return;
		}
		// Only a step that completes normally is timed; the budget check and the count of slow
		// ticks are left to FaultRule.
		long took = System.nanoTime() - start;
		if (rule.overBudget(took)) {
			leave(level, what, be, null, "its tick held the server for " + FaultRule.seconds(took)
					+ (rule.slowRun() > 1 ? ", " + rule.slowRun() + " ticks in a row" : ""));
		}
	}

	/** Whether this block entity is still being ticked under supervision on the server. */
	public static boolean isTicking(BlockEntity be) {
		if (be == null || be.isRemoved() || GONE.contains(be)) return false;
		if (!(be.getLevel() instanceof ServerLevel)) return false;
		synchronized (RULES) {
			return RULES.containsKey(be);
		}
	}

	/** Every supervised part that is still running. */
	static List<BlockEntity> loaded() {
		List<BlockEntity> out = new ArrayList<>();
		// Iterating a synchronizedMap's key set requires holding the map's lock; isTicking takes
		// the same lock again, which Java's reentrant monitors allow.
		synchronized (RULES) {
			for (BlockEntity be : RULES.keySet()) {
				if (isTicking(be)) out.add(be);
			}
		}
		return out;
	}

	/** Put the part down once; later offences while removal is queued are ignored. */
	private static void leave(ServerLevel level, String what, BlockEntity be,
							  @Nullable Throwable error, @Nullable String slow) {
		// Set.add returns false when the entity is already present, so only the first offence
		// leads to removal.
		if (!GONE.add(be)) return;
		try {
			loseIt(level, what, be, error, slow);
		} catch (Throwable t) {
			if (ForeignHandles.fatal(t)) throw t;
			CreateStats.LOGGER.error("[Guard] the {} at {} is stopped, but its removal failed", what, be.getBlockPos(), t);
		}
	}

	private static void loseIt(ServerLevel level, String what, BlockEntity be,
							   @Nullable Throwable error, @Nullable String slow) {
		// Position and state are captured now because the queued removal runs later, when the
		// entity may already have changed.
		BlockPos pos = be.getBlockPos().immutable();
		BlockState state = be.getBlockState();
		Vec3 at = Vec3.atCenterOf(pos);
		String why = error != null ? FaultRule.summary(error) : (slow != null ? slow : "removed");

		if (error != null) {
			CreateStats.LOGGER.error("[Guard] {} at {} failed and removes itself to keep the server up: {}",
					what, pos, why, error);
		} else {
			CreateStats.LOGGER.warn("[Guard] {} at {} removes itself: {}", what, pos, why);
		}
		tell(level, what, at, error != null, why);

		// The removal itself is queued as a server task rather than done inside this tick.
		level.getServer().tell(new TickTask(level.getServer().getTickCount(),
				() -> remove(level, what, be, pos, state, at)));
	}

	/** Everyone within TELL_RADIUS of the part. */
	private static void tell(ServerLevel level, String what, Vec3 at, boolean error, String why) {
		MutableComponent text = Component.literal("[Create: S&P] " + what + (error
				? " hit an error and removed itself so the server stays up. Error: " + why
				: " removed itself: " + why))
				.withStyle(ChatFormatting.RED);
		// Spectators get the message as well, unlike the item hand-back, which skips them.
		for (ServerPlayer p : level.players()) {
			if (p.position().distanceTo(at) <= TELL_RADIUS) p.sendSystemMessage(text);
		}
	}

	private static void remove(ServerLevel level, String what, BlockEntity be,
							   BlockPos pos, BlockState state, Vec3 at) {
		// Only remove the block if it still holds this part.
		try {
			// The identity check leaves alone a block replaced in the meantime, even by the same
			// type; a failed removeBlock also stops here, with no item given.
			if (level.getBlockEntity(pos) != be) return;
			if (!level.removeBlock(pos, false)) return;
		} catch (Throwable t) {
			if (ForeignHandles.fatal(t)) throw t;
			CreateStats.LOGGER.error("[Guard] could not remove the {} at {}; it stays stopped for this session", what, pos, t);
			return;
		}
		try {
			ItemStack stack = new ItemStack(state.getBlock().asItem());
			// A block with no item form gives an empty stack, and nothing is handed back.
			if (stack.isEmpty()) return;
			ServerPlayer near = nearest(level, at);
			if (near != null) {
				// What the inventory cannot hold is dropped at the player.
				if (!near.getInventory().add(stack)) near.drop(stack, false);
				return;
			}
			// Nobody close enough: the item is dropped where the part was.
			var drop = new ItemEntity(level, at.x, at.y + 0.5, at.z, stack);
			drop.setDefaultPickUpDelay();
			level.addFreshEntity(drop);
		} catch (Throwable t) {
			if (ForeignHandles.fatal(t)) throw t;
			CreateStats.LOGGER.error("[Guard] the {} at {} is gone, but its item could not be handed back", what, pos, t);
		}
	}

	@Nullable
	private static ServerPlayer nearest(ServerLevel level, Vec3 at) {
		ServerPlayer best = null;
		double bestDist = GIVE_RADIUS;
		for (ServerPlayer p : level.players()) {
			if (p.isSpectator()) continue;
			double d = p.position().distanceTo(at);
			// Starting bestDist at GIVE_RADIUS limits the search to that range; with <=, a later
			// player at an equal distance replaces an earlier one.
			if (d <= bestDist) { bestDist = d; best = p; }
		}
		return best;
	}

}
