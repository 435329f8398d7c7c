/*
 * Converts a RelaySubscription to and from a CompoundTag. save writes either a verbatim copy of a
 * tag it could not interpret or the full field layout. load rebuilds the config and state and
 * clamps the pulse and revision. When the behaviour or condition key is not recognised, load keeps
 * a copy of the source tag for recovery. putEndpoint and endpoint share a key prefix, so the
 * relay's own endpoint and the optional scope use the same D/P layout.
 */
package com.alsator.security.relay;

import com.alsator.security.SecurityEndpoint;
import com.alsator.security.Truth;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * Saved-shape translation for relay subscriptions, kept apart from
 * {@link RelaySubscription}. A tag that has lost its relay id or a valid endpoint
 * is discarded; a tag with an unknown condition or behaviour is kept unchanged as
 * the subscription's unsupported tag and written back as it was.
 */
public final class RelayCodec {
    private RelayCodec() {
    }

    /**
     * Layout: {@code Relay}, {@code D}/{@code P} (endpoint), {@code Cond},
     * {@code Beh}, {@code Pulse}, {@code ModeKey}, optional {@code ScopeD}/
     * {@code ScopeP}, and {@code Rev}, {@code Seq}, {@code Until}, {@code Held},
     * {@code Trig}, {@code At}. The baseline reading is not saved.
     */
    public static CompoundTag save(RelaySubscription subscription) {
        // A subscription loaded in recovery mode is written back exactly as it was read, so its
        // unrecognised keys survive a save and load round trip.
        if (subscription.unsupportedTag() instanceof CompoundTag unsupported) {
            return unsupported.copy();
        }
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Relay", subscription.relayId());
        putEndpoint(tag, "", subscription.endpoint());

        RelayConfig config = subscription.config();
        tag.putString("Cond", config.conditionId());
        tag.putString("Beh", config.behavior().key());
        tag.putInt("Pulse", config.pulseTicks());
        tag.putString("ModeKey", config.mode());
        if (config.scope() != null) {
            putEndpoint(tag, "Scope", config.scope());
        }
        tag.putLong("Rev", subscription.revision());

        RelayState state = subscription.state();
        tag.putLong("Seq", state.lastEventSequence());
        tag.putLong("Until", state.pulseUntil());
        tag.putBoolean("Held", state.pending());
        tag.putLong("Trig", state.lastTriggerAt());
        tag.putLong("At", subscription.registeredAt());
        return tag;
    }

    /**
     * Decodes a subscription, or {@code null} when the relay id or the endpoint is
     * missing. An unknown condition or behaviour keeps a copy of the source tag.
     * Pulse is clamped into range; an unknown mode is kept. The baseline always
     * starts as {@link Truth#UNKNOWN}.
     */
    @Nullable
    public static RelaySubscription load(CompoundTag tag) {
        if (!tag.hasUUID("Relay")) {
            return null;
        }
        SecurityEndpoint endpoint = endpoint(tag, "");
        if (endpoint == null) {
            return null;
        }

        UUID id = tag.getUUID("Relay");
        RelayBehavior behavior = RelayBehavior.byKey(tag.getString("Beh"));
        String conditionId = tag.getString("Cond");
        // Recovery mode still lets the subscription load; editBehavior gives it a usable FOLLOW
        // config while the tag copy keeps the original data.
        boolean recoveryMode = behavior == null
                || RelayConditions.byId(conditionId) == null;
        RelayBehavior editBehavior = behavior == null ? RelayBehavior.FOLLOW : behavior;
        // Clamps into 1..200: a saved 500 becomes 200, a saved 0 becomes 1, and a missing key
        // falls back to 10.
        int pulse = Math.max(RelayConfig.MIN_PULSE,
                Math.min(RelayConfig.MAX_PULSE,
                        tag.contains("Pulse") ? tag.getInt("Pulse") : RelayConfig.DEFAULT_PULSE));
        RelayConfig config = new RelayConfig(conditionId, editBehavior, pulse,
                tag.getString("ModeKey"), endpoint(tag, "Scope"));
        // A missing Until or Trig reads as NEVER rather than 0, because RelayRules and
        // ticksSinceTrigger treat NEVER, not 0, as no activation; the UNKNOWN baseline means the
        // first reading after loading cannot count as a rising edge.
        RelayState state = new RelayState(
                tag.getLong("Seq"),
                tag.contains("Until") ? tag.getLong("Until") : RelayState.NEVER,
                tag.getBoolean("Held"),
                Truth.UNKNOWN,
                tag.contains("Trig") ? tag.getLong("Trig") : RelayState.NEVER);
        // A negative saved revision is raised to 0.
        return new RelaySubscription(id, endpoint, config,
                Math.max(0L, tag.getLong("Rev")), state,
                tag.getLong("At"), recoveryMode ? tag.copy() : null);
    }

    public static void putEndpoint(CompoundTag tag, String prefix, SecurityEndpoint endpoint) {
        tag.putString(prefix + "D", endpoint.dimension());
        tag.putLong(prefix + "P", endpoint.pos());
    }

    @Nullable
    public static SecurityEndpoint endpoint(CompoundTag tag, String prefix) {
        // Only a long P entry counts; without one there is no endpoint, so load drops the tag or
        // leaves the scope null.
        if (!tag.contains(prefix + "P", Tag.TAG_LONG)) {
            return null;
        }
        return SecurityEndpoint.of(tag.getString(prefix + "D"),
                tag.getLong(prefix + "P"));
    }
}
