/*
 * Describes one condition a relay can watch and answers the server's questions about it: which
 * behaviours it allows, whether it is a point event, and which device kinds may narrow it to a
 * single scope device.
 */
package com.alsator.security.relay;

import com.alsator.security.SecurityKinds;

import java.util.EnumSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * One source a relay can watch, with the static facts the server validates a
 * configuration against. Conditions are constants in {@link RelayConditions}.
 */
public record RelayCondition(
        /** Stable key persisted in a relay's configuration. */
        String id,
        Shape shape,
        /** Behaviours this condition may be configured with. */
        Set<RelayBehavior> behaviors,
        /** Accepted point-event kind, {@code null} for sustained conditions. */
        @Nullable String eventKind,
        /**
         * Device kinds a scope may point at; {@code "*"} accepts any monitoring
         * device. Empty when the condition cannot be narrowed to one device.
         */
        Set<String> deviceKinds,
        /** Needs a mode key in the configuration. */
        boolean needsMode,
        /** Language key for the human label. */
        String langKey
) {
    /** Kind accepted for any device that counts as a monitor. */
    public static final String ANY_MONITOR = "*";

    public enum Shape {
        /** A truth that is read continuously. */
        SUSTAINED,
        /** Accepted events with increasing sequence numbers. */
        POINT
    }

    public RelayCondition {
        // EnumSet.copyOf throws on an empty collection that is not itself an EnumSet, so an empty
        // set takes the noneOf branch.
        behaviors = behaviors.isEmpty()
                ? EnumSet.noneOf(RelayBehavior.class)
                : EnumSet.copyOf(behaviors);
        // Set.copyOf gives an unmodifiable copy and rejects null elements.
        deviceKinds = Set.copyOf(deviceKinds);
    }

    public boolean isPoint() {
        return shape == Shape.POINT;
    }

    /** Whether the server allows this behaviour for the condition. */
    public boolean offers(RelayBehavior behavior) {
        return behavior != null && behaviors.contains(behavior);
    }

    /** Whether a device scope selection is meaningful for the condition. */
    public boolean narrowable() {
        // An empty deviceKinds set, as for lockdown, means no scope may be chosen.
        return !deviceKinds.isEmpty();
    }

    /** Whether a device of the given kind may be selected as scope. */
    public boolean acceptsDevice(@Nullable String deviceKind) {
        if (deviceKind == null || deviceKinds.isEmpty()) {
            return false;
        }
        // The wildcard defers to SecurityKinds.monitors, so a kind such as sensor:fire passes for
        // trouble only if that method accepts it.
        return deviceKinds.contains(deviceKind)
                || (deviceKinds.contains(ANY_MONITOR) && SecurityKinds.monitors(deviceKind));
    }
}
