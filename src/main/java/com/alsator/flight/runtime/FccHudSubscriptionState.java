/*
 * Tracks, per player UUID, the set of controller block positions whose HUD that player has
 * subscribed to, in one process-wide static map. Callers add positions with subscribe or set and
 * test them with isSubscribed. They drop positions one at a time with unsubscribe or all at once
 * with clear, and subscriptionFor hands back an arbitrary member. Every method is static and works
 * on the same concurrent map, so all threads see one shared registry.
 */
package com.alsator.flight.runtime;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * In-memory registry of which FCC controllers' HUDs a player is subscribed to.
 *
 * <p>Keyed by {@code (playerUuid, controllerPos)}. A single player may subscribe to multiple HUDs;
 * subscribing adds the controller to the player's set.
 *
 * <pre>
 * FccHudSubscriptionState.subscribe(playerUuid, controllerPos);
 * if (FccHudSubscriptionState.isSubscribed(playerUuid, controllerPos)) { ...render... }
 * FccHudSubscriptionState.unsubscribe(playerUuid, controllerPos);
 * FccHudSubscriptionState.clear(playerUuid);
 * </pre>
 */
public final class FccHudSubscriptionState {
  /**
   * Maps each player UUID to a concurrent key set of positions. Once a player's last position is
   * removed, that player has no entry at all rather than an empty set.
   */
  private static final Map<UUID, Set<BlockPos>> SUBSCRIPTIONS = new ConcurrentHashMap<>();

  private FccHudSubscriptionState() {}

  /** Subscribe a player to a controller's HUD. Same as {@link #subscribe}; additive. */
  public static void set(UUID playerUuid, BlockPos controllerPos) {
    subscribe(playerUuid, controllerPos);
  }

  /** Add {@code controllerPos} to {@code playerUuid}'s subscription set. Additive. */
  public static void subscribe(UUID playerUuid, BlockPos controllerPos) {
    if (playerUuid == null || controllerPos == null) return;
    // compute creates the player's set on first use and adds to it in one atomic step. Storing
    // immutable() means a later change to a caller's mutable position cannot alter a key already
    // in the set.
    SUBSCRIPTIONS.compute(
        playerUuid,
        (k, s) -> {
          if (s == null) s = ConcurrentHashMap.newKeySet();
          s.add(controllerPos.immutable());
          return s;
        });
  }

  /** Clear all subscriptions for this player. */
  public static void clear(UUID playerUuid) {
    if (playerUuid == null) return;
    SUBSCRIPTIONS.remove(playerUuid);
  }

  /** Remove a single controller from the player's subscription set. */
  public static void unsubscribe(UUID playerUuid, @Nullable BlockPos controllerPos) {
    if (playerUuid == null || controllerPos == null) return;
    Set<BlockPos> set = SUBSCRIPTIONS.get(playerUuid);
    if (set == null) return;
    // Dropping the emptied set keeps the map free of players with no subscriptions; subscribe
    // recreates the set when needed.
    SUBSCRIPTIONS.computeIfPresent(
        playerUuid,
        (k, s) -> {
          s.remove(controllerPos);
          return s.isEmpty() ? null : s;
        });
  }

  public static boolean isSubscribed(UUID playerUuid, BlockPos controllerPos) {
    if (playerUuid == null || controllerPos == null) return false;
    Set<BlockPos> set = SUBSCRIPTIONS.get(playerUuid);
    return set != null && set.contains(controllerPos);
  }

  /**
   * Returns one subscribed controller for the player, or null. The registry may contain multiple
   * entries; this returns any one of them.
   */
  @Nullable
  public static BlockPos subscriptionFor(UUID playerUuid) {
    Set<BlockPos> set = SUBSCRIPTIONS.get(playerUuid);
    if (set == null || set.isEmpty()) return null;
    // The key set has no defined iteration order, so with two subscriptions either one may be
    // returned.
    return set.iterator().next();
  }
}
