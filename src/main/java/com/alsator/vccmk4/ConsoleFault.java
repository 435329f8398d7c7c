/*
 * Guards every console tick. tick is the entry point: on the server it checks the disarm flag,
 * times the run, catches throwables and asks the console's FaultRule whether the elapsed time is
 * over budget. Any of these leads to leave, which uses GONE to act only once per console, then
 * logs, records the cause in RECENT, tells nearby players, and schedules a server task that
 * removes the block and hands back its item. RULES and GONE are weak, synchronized maps keyed by
 * block entity. The /vcc4 commands read loaded and recent and call destroyNear and destroyAll.
 */
package com.alsator.vccmk4;

import com.alsator.CreateStats;
import com.alsator.flight.bridge.ForeignHandles;
import com.alsator.flight.bridge.SableBridge;
import com.alsator.vccmk4.air.AerialBE;
import com.alsator.vccmk4.core.FaultRule;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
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
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.joml.Vector3d;

/**
 * Keeps one broken console from being able to hurt anything but itself.
 *
 * <p>On the server, a console tick that throws or holds the server longer than its budget makes the
 * console leave its ship: a chat line, the console's item handed back, a log with the cause. While
 * the server is disarmed every ticking console leaves the same way. On a client, a failing tick only
 * stops that console ticking there.
 */
public final class ConsoleFault {

	/** A console further than this from the player who used {@code /vcc4 destroy} stays: no ranged disassembly. */
	static final double DESTROY_REACH = 8.0;
	/** Chat reach of the removal notice. */
	static final double TELL_RADIUS = 64.0;
	/** A console's item goes to a player within this many blocks, else drops where the console was. */
	static final double GIVE_RADIUS = 16.0;

	/** Remembered removals, newest last, surfaced by {@code /vcc4 status}. */
	static final int RECENT_MAX = 5;

	/** Per-console rules, keyed by the block entity so they die with it. */
	private static final Map<BlockEntity, FaultRule> RULES = Collections.synchronizedMap(new WeakHashMap<>());

	/** Consoles that left or stopped ticking, so none is handled a second time. */
	private static final Set<BlockEntity> GONE = Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));

	/**
	 * Guarded by synchronizing on itself; depart trims it to RECENT_MAX entries.
	 */
	private static final Deque<String> RECENT = new ArrayDeque<>();

	private ConsoleFault() {}

	/**
	 * Runs one tick of {@code impl} for {@code be} and converts anything that goes wrong into a
	 * self-removal, at most once per console. Returns nothing: the caller keeps its own early outs.
	 */
	public static void tick(BlockEntity be, Runnable impl) {
		// A removed or departed console does not run at all, on either side.
		if (be.isRemoved() || GONE.contains(be)) return;
		if (!(be.getLevel() instanceof ServerLevel level)) {
			// Client side: there is no block to remove here, a failure only stops this console ticking.
			clientTick(be, impl);
			return;
		}
		// The rule is created on a console's first server tick and is kept for as long as the
		// block entity lives.
		FaultRule rule = RULES.computeIfAbsent(be, b -> new FaultRule());
		// Checked every tick before impl runs, so a console that loads while disarmed leaves
		// without ticking.
		if (Mk4DisarmData.disarmed(level)) {
			leave(level, be, null, "VCC Mk IV consoles are disarmed on this server (/vcc4 arm allows them again)", null);
			return;
		}

		// Time is measured only for a normal return; a throwing tick never reaches the budget
		// check.
		long start = System.nanoTime();
		try {
			impl.run();
		} catch (Throwable t) {
			// Throwables that ForeignHandles.fatal picks out are rethrown instead of becoming a
			// removal.
			if (ForeignHandles.fatal(t)) throw t;
			leave(level, be, t, null, null);
			return;
		}
		long elapsed = System.nanoTime() - start;

		if (rule.overBudget(elapsed)) {
			// The run length is named only above one, giving for example "..., 3 ticks in a row".
			leave(level, be, null, "its tick held the server for " + FaultRule.seconds(elapsed)
					+ (rule.slowRun() > 1 ? ", " + rule.slowRun() + " ticks in a row" : ""), null);
		}
	}

	/**
	 * The client half: a failure leaves nothing to remove (only the server may act on the block),
	 * and one failure stops the console ticking on this client. No time budget applies here.
	 */
	private static void clientTick(BlockEntity be, Runnable impl) {
		try {
			impl.run();
		} catch (Throwable t) {
			if (ForeignHandles.fatal(t)) throw t;
			// Adding to GONE makes the early out in tick skip this console from then on.
			GONE.add(be);
			CreateStats.LOGGER.error("[VCC Mk IV] client tick of the console at {} failed; it stops"
					+ " ticking on this client: {}", be.getBlockPos(), FaultRule.summary(t), t);
		}
	}

	/** The consoles whose rules are live, {@code /vcc4 status}'s count. */
	static List<BlockEntity> loaded() {
		List<BlockEntity> keys = new ArrayList<>();
		// Iterating the keys of a synchronized map requires holding its lock; null keys are
		// skipped because of the weak map.
		synchronized (RULES) {
			for (BlockEntity be : RULES.keySet()) {
				if (be != null && !be.isRemoved() && !GONE.contains(be) && be.getLevel() instanceof ServerLevel) {
					keys.add(be);
				}
			}
		}
		return keys;
	}

	/** Whether {@code be} is a loaded console still ticking on the server. */
	public static boolean isTicking(BlockEntity be) {
		// Builds the whole loaded list and scans it, so the cost grows with the number of
		// consoles.
		return be != null && loaded().contains(be);
	}

	static List<String> recent() {
		synchronized (RECENT) {
			// Returns a copy made under the lock, so callers iterate without holding it.
			return new ArrayList<>(RECENT);
		}
	}

	/**
	 * Lets the console at {@code be} leave its ship: once per console whatever else fails around it,
	 * and nothing but this console's block is removed.
	 *
	 * @param error  the failure, or null for an administrative removal
	 * @param reason a plain-language cause shown instead of an exception (budget, disarm, destroy)
	 * @param asker  who asked for it: gets the item back and no chat notice is sent; null for none
	 */
	static void leave(ServerLevel level, BlockEntity be, @Nullable Throwable error, @Nullable String reason,
			@Nullable ServerPlayer asker) {
		// Marked before departure, so the console stays stopped even if depart then throws.
		if (!GONE.add(be)) return; // this console already left
		try {
			depart(level, be, error, reason, asker);
		} catch (Throwable t) {
			// The console is stopped either way; a failure here must not reach the tick it was called from.
			if (ForeignHandles.fatal(t)) throw t;
			CreateStats.LOGGER.error("[VCC Mk IV] the console at {} is stopped, but its removal failed",
					be.getBlockPos(), t);
		}
	}

	private static void depart(ServerLevel level, BlockEntity be, @Nullable Throwable error, @Nullable String reason,
			@Nullable ServerPlayer asker) {
		// Copied as immutable because the removal task uses it later.
		BlockPos pos = be.getBlockPos().immutable();
		BlockState state = be.getBlockState();
		// Captured now, while the block entity still sits on its ship.
		Vec3 world = worldPos(be);
		// The error summary comes first, then the reason, else "removed".
		String cause = error != null ? FaultRule.summary(error) : reason != null ? reason : "removed";
		// Whole blocks in Locale.ROOT, for example "12 64 -7".
		String at = String.format(Locale.ROOT, "%.0f %.0f %.0f", world.x, world.y, world.z);

		// A failure is logged as an error with its exception, any other removal as a warning.
		if (error != null) {
			CreateStats.LOGGER.error("[VCC Mk IV] {} at {} (world {}) failed and takes itself off its"
					+ " ship to keep the server up: {}", nameOf(be), pos, at, cause, error);
		} else {
			CreateStats.LOGGER.warn("[VCC Mk IV] {} at {} (world {}) takes itself off its ship: {}",
					nameOf(be), pos, at, cause);
		}
		synchronized (RECENT) {
			RECENT.addLast(nameOf(be) + " at " + at + ": " + cause);
			while (RECENT.size() > RECENT_MAX) RECENT.removeFirst();
		}
		// A player who asked for the removal gets the item back and no chat notice.
		if (asker == null) tell(level, world, state, error != null, cause);
		// Remove the block in a server task; it does nothing if the block entity was replaced meanwhile.
		level.getServer().tell(new TickTask(level.getServer().getTickCount(),
				() -> remove(level, be, pos, state, world, asker)));
	}

	private static void tell(ServerLevel level, Vec3 world, BlockState state, boolean failed, String cause) {
		MutableComponent msg = Component.literal("[VCC Mk IV] ").withStyle(ChatFormatting.RED)
				.append(state.getBlock().getName().copy().withStyle(ChatFormatting.RED))
				.append(Component.literal(failed
						? " hit an error and removed itself so the server stays up. Error: " + cause
						: " removed itself: " + cause).withStyle(ChatFormatting.RED));
		for (ServerPlayer p : level.players()) {
			// Distance is taken from the ship-transformed position, inclusive of 64 blocks.
			if (p.position().distanceTo(world) <= TELL_RADIUS) p.sendSystemMessage(msg);
		}
	}

	private static void remove(ServerLevel level, BlockEntity be, BlockPos pos, BlockState state, Vec3 world,
			@Nullable ServerPlayer asker) {
		try {
			// The identity check stops the removal of a block that now holds a different block
			// entity.
			if (level.getBlockEntity(pos) != be) return; // removed or replaced meanwhile, nothing left to undo
			// If removal is refused, GONE still keeps the console from ticking.
			if (!level.removeBlock(pos, false)) return; // removal refused: the console stays, but no longer ticks
		} catch (Throwable t) {
			if (ForeignHandles.fatal(t)) throw t;
			CreateStats.LOGGER.error("[VCC Mk IV] could not remove the console at {}; it stays stopped for this session", pos, t);
			return;
		}

		try {
			// Hand the console's item to the asker or the nearest player, or drop it where the console was.
			ItemStack stack = new ItemStack(state.getBlock().asItem());
			// A block with no item gives an empty stack, and then nothing is handed out.
			if (stack.isEmpty()) return;
			ServerPlayer give = asker != null ? asker : nearest(level, world);
			if (give != null) {
				// A full inventory drops the stack at the player's position.
				if (!give.getInventory().add(stack)) give.drop(stack, false);
			} else {
				// The world position is the block centre, so +0.5 puts the item at the top of the
				// block's space.
				ItemEntity loose = new ItemEntity(level, world.x, world.y + 0.5, world.z, stack);
				loose.setDefaultPickUpDelay();
				level.addFreshEntity(loose);
			}
		} catch (Throwable t) {
			if (ForeignHandles.fatal(t)) throw t;
			CreateStats.LOGGER.error("[VCC Mk IV] the console at {} is gone, but its item could not be handed back", pos, t);
		}
	}

	/** The player nearest the console within {@link #GIVE_RADIUS}, or null if none is close enough. */
	@Nullable
	private static ServerPlayer nearest(ServerLevel level, Vec3 world) {
		ServerPlayer best = null;
		// Starting at GIVE_RADIUS limits the search to 16 blocks inclusive; because equal
		// distances replace the earlier pick, the last of two equally near players wins.
		double bestDist = GIVE_RADIUS;
		for (ServerPlayer p : level.players()) {
			// Spectators do not receive the item.
			if (p.isSpectator()) continue;
			double d = p.position().distanceTo(world);
			if (d <= bestDist) {
				bestDist = d;
				best = p;
			}
		}
		return best;
	}

	/**
	 * {@code /vcc4 destroy} for a player: every loaded console within reach, removed with its item
	 * handed over, answering to the same block-break events another mod could cancel. Returns how
	 * many were removed and how many stayed.
	 */
	static int[] destroyNear(ServerPlayer player) {
		int removed = 0;
		int refused = 0;
		if (!(player.level() instanceof ServerLevel level)) return new int[] {0, 0};
		// loaded() spans every server level, so consoles in other levels are filtered out next.
		for (BlockEntity be : loaded()) {
			if (be.getLevel() != level) continue;
			// Reach is measured to the ship-aware world position, 8 blocks inclusive; consoles out
			// of reach count as neither removed nor refused.
			if (player.position().distanceTo(worldPos(be)) > DESTROY_REACH) continue;
			// Spectators cannot break blocks; a denied break is not this command's to override.
			if (player.isSpectator() || !player.mayBuild()) {
				refused++;
				continue;
			}
			// Fires the same break event as a player breaking the block, so a listener that
			// cancels it keeps the console, which then counts as refused.
			BlockEvent.BreakEvent ev = CommonHooks.fireBlockBreak(level, player.gameMode.getGameModeForPlayer(),
					player, be.getBlockPos(), be.getBlockState());
			if (ev.isCanceled()) {
				refused++;
				continue;
			}
			// Passing the player as asker sends the item to them and no chat notice.
			leave(level, be, null, "sent away by " + player.getGameProfile().getName() + " (/vcc4 destroy)", player);
			removed++;
		}
		return new int[] {removed, refused};
	}

	/** {@code /vcc4 destroy all}: every loaded console. {@code who} is named in the removal notice. */
	static int destroyAll(String who) {
		int removed = 0;
		for (BlockEntity be : loaded()) {
			if (!(be.getLevel() instanceof ServerLevel level)) continue;
			// With no asker, nearby players get the chat notice and the item goes to the nearest
			// player or drops.
			leave(level, be, null, "sent away by " + who + " (/vcc4 destroy)", null);
			removed++;
		}
		return removed;
	}

	/** Who a log line or chat message names: the console or the Aerial sharing its rule. */
	static String nameOf(BlockEntity be) {
		return be instanceof AerialBE ? "VCC Mk IV Aerial" : "VCC Mk IV";
	}

	/** The console's place in the world: its block centre carried through the ship's frame. */
	static Vec3 worldPos(BlockEntity be) {
		BlockPos pos = be.getBlockPos();
		try {
			Object sub = SableBridge.subLevelAccessOf(be);
			// No sub-level means the console is not on a ship, and it falls back to the block
			// centre; non-finite results fall back the same way.
			Vector3d world = sub == null ? null : SableBridge.localToWorld(sub, Vcc4Scanner.centre(pos));
			if (world != null && Double.isFinite(world.x) && Double.isFinite(world.y) && Double.isFinite(world.z)) {
				return new Vec3(world.x, world.y, world.z);
			}
		} catch (RuntimeException | LinkageError ignored) {
			// The foreign ship API misbehaved: fall back to the block position.
		}
		return Vec3.atCenterOf(pos);
	}
}
