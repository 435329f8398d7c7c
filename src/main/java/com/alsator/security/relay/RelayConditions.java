/*
 * Defines the nine conditions as constants and, when the class loads, indexes them by persisted id
 * in declaration order; byId and all read that index. Lookups from RelayConfig, RelayCodec and
 * RelayRules all go through byId, so an id missing here makes a relay's condition unknown.
 */
package com.alsator.security.relay;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * The closed catalogue of conditions a relay can watch. Identifiers are persisted,
 * so they are exact constants; duplicates fail at class initialisation.
 */
public final class RelayConditions {
    private RelayConditions() {
    }

    /**
     * These behaviour sets come before the conditions because static fields initialise in textual
     * order and the condition constructors read them.
     */
    private static final Set<RelayBehavior> ALL = EnumSet.allOf(RelayBehavior.class);
    /**
     * Point conditions get only PULSE and HOLD, since follow has no level to track for an event.
     */
    private static final Set<RelayBehavior> EVENTS = EnumSet.of(RelayBehavior.PULSE, RelayBehavior.HOLD);
    /**
     * Supervision conditions, trouble and healthy, allow only FOLLOW, so mayConfigure rejects
     * PULSE or HOLD for them.
     */
    private static final Set<RelayBehavior> SUPERVISION = EnumSet.of(RelayBehavior.FOLLOW);

    public static final RelayCondition LOCKDOWN = new RelayCondition(
            "create_stats:lockdown", RelayCondition.Shape.SUSTAINED, ALL,
            null, Set.of(), false, "lockdown");
    /**
     * For point conditions the id doubles as the event kind, which RelayRules.onEvent compares
     * with each event's kind.
     */
    public static final RelayCondition TAMPER = new RelayCondition(
            "create_stats:tamper_accepted", RelayCondition.Shape.POINT, EVENTS,
            "create_stats:tamper_accepted", Set.of("sensor:tamper", "locker"), false, "tamper");
    public static final RelayCondition FIRE = new RelayCondition(
            "create_stats:fire_present", RelayCondition.Shape.SUSTAINED, ALL,
            null, Set.of("sensor:fire"), false, "fire");
    public static final RelayCondition WATER = new RelayCondition(
            "create_stats:water_present", RelayCondition.Shape.SUSTAINED, ALL,
            null, Set.of("sensor:water"), false, "water");
    public static final RelayCondition DENIED = new RelayCondition(
            "create_stats:access_denied", RelayCondition.Shape.POINT, EVENTS,
            "create_stats:access_denied", Set.of("door", "locker"), false, "denied");
    public static final RelayCondition BREACHED = new RelayCondition(
            "create_stats:device_breached", RelayCondition.Shape.SUSTAINED, ALL,
            null, Set.of("door", "shutter"), false, "breached");
    public static final RelayCondition TROUBLE = new RelayCondition(
            "create_stats:device_trouble", RelayCondition.Shape.SUSTAINED, SUPERVISION,
            null, Set.of(RelayCondition.ANY_MONITOR), false, "trouble");
    public static final RelayCondition MODE = new RelayCondition(
            "create_stats:household_mode", RelayCondition.Shape.SUSTAINED, ALL,
            null, Set.of(), true, "mode");
    public static final RelayCondition HEALTHY = new RelayCondition(
            "create_stats:monitoring_healthy", RelayCondition.Shape.SUSTAINED, SUPERVISION,
            null, Set.of(RelayCondition.ANY_MONITOR), false, "healthy");

    /**
     * Must stay above the static block that fills it; LinkedHashMap keeps the catalogue order that
     * all() returns.
     */
    private static final Map<String, RelayCondition> BY_ID = new LinkedHashMap<>();

    static {
        for (RelayCondition condition : List.of(LOCKDOWN, TAMPER, FIRE, WATER, DENIED,
                BREACHED, TROUBLE, MODE, HEALTHY)) {
            // put returns the previous mapping, so a non-null result means an id was reused, and
            // class initialisation fails.
            if (BY_ID.put(condition.id(), condition) != null) {
                throw new IllegalStateException("two relay conditions share the id "
                        + condition.id());
            }
        }
    }

    /** The catalogue entry for a persisted identifier, {@code null} when unknown. */
    @Nullable
    public static RelayCondition byId(@Nullable String id) {
        return id == null ? null : BY_ID.get(id);
    }

    public static List<RelayCondition> all() {
        // An unmodifiable copy, so callers cannot alter the catalogue.
        return List.copyOf(BY_ID.values());
    }
}
