/*
 * Answers one relay condition at a time from a Facts snapshot of the household. read dispatches on
 * the condition: lockdown and mode compare panel facts directly, while the device conditions first
 * narrow Facts.devices through scope. They then fold each device into a Truth with Kleene OR, or
 * into a count. Each device reading carries the number of devices considered plus a second count:
 * unknown readings for hazards and breaches, troubled devices for TROUBLE and HEALTHY. Nothing is
 * stored between calls.
 */
package com.alsator.security;

import com.alsator.security.relay.RelayCondition;
import com.alsator.security.relay.RelayConditions;
import com.alsator.security.relay.RelayConfig;
import com.alsator.security.relay.RelayReading;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The household as the {@link RelayConditions} evaluator reads it: the
 * panel's lockdown and mode, its watched devices and the hazard feed.
 */
public final class SecuritySituations {

    private SecuritySituations() {}

    /**
     * One device, reduced to what a relay condition can ask of it.
     * {@code doorway} is the device whose trouble this one counts towards.
     */
    public record Watched(SecurityEndpoint at, String kind, Presence presence,
            boolean breached, boolean impaired, boolean required, SecurityEndpoint doorway) {
        /**
         * The short form makes the device its own doorway, so scope gathers it only when it is the
         * named device itself.
         */
        public Watched(SecurityEndpoint at, String kind, Presence presence,
                boolean breached, boolean impaired, boolean required) {
            this(at, kind, presence, breached, impaired, required, at);
        }

        /** A missing doorway means the device is its own doorway. */
        public Watched {
            if (doorway == null) doorway = at;
        }

    }

    /**
     * The household as seen at one instant.
     *
     * @param lockdown        the panel is in lockdown.
     * @param modeKey         the panel's current {@code SecurityMode.key}.
     * @param now             the instant hazards are read at.
     */
    public record Facts(boolean lockdown, String modeKey, long now,
            Map<SecurityEndpoint, Watched> devices, HazardWatch hazards) {}

    /**
     * One condition, read against {@code config.scope} — or the whole
     * household when it has none.
     */
    public static RelayReading read(RelayConfig config, Facts facts) {
        RelayCondition condition = config.condition();
        // Point conditions and a missing condition give RelayReading.NONE without looking at the
        // facts.
        if (condition == null || condition.isPoint())
            return RelayReading.NONE;

        // Lockdown and mode read panel-wide facts, so any scope in the config is ignored for them.
        if (condition == RelayConditions.LOCKDOWN)
            return RelayReading.of(Truth.of(facts.lockdown()));
        if (condition == RelayConditions.MODE)
            return RelayReading.of(Truth.of(facts.modeKey().equals(config.mode())));

        Collection<Watched> devices = scope(config, facts);
        // A scope that names a device no longer watched reads as trouble,
        // not as an answer for the rest of the home.
        boolean missingScope = config.scope() != null
                && !facts.devices().containsKey(config.scope());

        // With a missing scope, FIRE, WATER and BREACHED get an empty collection from scope and so
        // read UNKNOWN with zero sources.
        if (condition == RelayConditions.FIRE)
            return hazard(HazardWatch.Hazard.FIRE, "sensor:fire", devices, facts);
        if (condition == RelayConditions.WATER)
            return hazard(HazardWatch.Hazard.WATER, "sensor:water", devices, facts);

        if (condition == RelayConditions.BREACHED)
            return breach(devices);

        // A missing scope reads as one troubled source for TROUBLE and one unhealthy source for
        // HEALTHY, which keeps the two opposite.
        if (condition == RelayConditions.TROUBLE)
            return missingScope
                    ? new RelayReading(Truth.TRUE, 1, 1) : trouble(devices);
        if (condition == RelayConditions.HEALTHY)
            return missingScope
                    ? new RelayReading(Truth.FALSE, 1, 1) : healthy(devices);

        return RelayReading.NONE;
    }

    /** The watched set a relay reasons over: the scoped device plus every
     *  device whose doorway it is, or the whole household. */
    private static Collection<Watched> scope(RelayConfig config, Facts f) {
        // With no scope every watched device counts; a scope that is not watched gives an empty
        // list.
        if (config.scope() == null) return f.devices().values();
        Watched named = f.devices().get(config.scope());
        if (named == null) return List.of();
        List<Watched> out = new ArrayList<>();
        out.add(named);
        // Devices whose doorway is the named endpoint are added; the named device is skipped here
        // because it is already in the list and is normally its own doorway.
        for (Watched w : f.devices().values())
            if (!w.at().equals(named.at()) && w.doorway().equals(named.at()))
                out.add(w);
        return out;
    }

    // -------------------------------------------------------- per family

    /** FIRE / WATER — the hazard truth of every watched sensor of the kind. */
    private static RelayReading hazard(HazardWatch.Hazard family, String kind,
            Collection<Watched> devices, Facts f) {
        int n = 0, unknown = 0;
        Truth acc = Truth.FALSE;
        for (Watched w : devices) {
            // Only sensors whose kind string matches count. Two fire sensors reading TRUE and
            // UNKNOWN give TRUE with n 2 and unknown 1, while FALSE and UNKNOWN give UNKNOWN.
            if (!kind.equals(w.kind())) continue;
            n++;
            Truth t = f.hazards().truth(w.at(), family, f.now());
            // An unavailable sensor may still report a hazard, but not its absence.
            if (!w.presence().available() && t != Truth.TRUE) t = Truth.UNKNOWN;
            if (t == Truth.UNKNOWN) unknown++;
            acc = acc.or(t);
        }
        // No watched device of the family reads UNKNOWN, not FALSE.
        return new RelayReading(n == 0 ? Truth.UNKNOWN : acc, n, unknown);
    }

    /**
     * BREACHED — over every breachable watched device.
     */
    private static RelayReading breach(Collection<Watched> devices) {
        int n = 0, unknown = 0;
        Truth acc = Truth.FALSE;
        for (Watched w : devices) {
            if (!SecurityKinds.breachable(w.kind())) continue;
            n++;
            // A missing device counts as breached; an unavailable one is unknown.
            Truth t = broken(w) ? Truth.TRUE
                    : w.presence().available() ? Truth.of(w.breached())
                    : Truth.UNKNOWN;
            if (t == Truth.UNKNOWN) unknown++;
            acc = acc.or(t);
        }
        // Nothing breachable is watched → UNKNOWN, not FALSE.
        return new RelayReading(n == 0 ? Truth.UNKNOWN : acc, n, unknown);
    }

    /** The device is gone. */
    private static boolean broken(Watched w) {
        // breach checks this before availability, so a missing device reads TRUE rather than
        // UNKNOWN.
        return w.presence() == Presence.MISSING;
    }

    // ----------------------------------------- the arrangement verdict

    /**
     * TROUBLE counts the required devices that are in trouble; devices not
     * required never count.
     */
    private static RelayReading trouble(Collection<Watched> devices) {
        int n = 0, counted = 0;
        for (Watched w : devices) {
            if (!w.required()) continue;
            n++;
            if (inTrouble(w)) counted++;
        }
        // The third field carries the troubled count, not an unknown count; the reading is TRUE as
        // soon as one required device is troubled.
        return new RelayReading(Truth.of(counted > 0), n, counted);
    }

    /** The opposite polarity: something required and none of it in trouble. */
    private static RelayReading healthy(Collection<Watched> devices) {
        // Built from trouble's counts, this is TRUE only when at least one device is required and
        // none is troubled. No required devices gives FALSE, 0, 0; three required with one
        // troubled gives FALSE, 3, 1.
        RelayReading troubled = trouble(devices);
        return new RelayReading(
                Truth.of(troubled.sources() > 0 && troubled.unavailable() == 0),
                troubled.sources(), troubled.unavailable());
    }

    /**
     * The single definition of "unhealthy": unavailable, breached or impaired.
     */
    public static boolean inTrouble(Watched w) {
        // An unavailable device is in trouble whatever its breach and impairment flags say;
        // trouble and healthy both rest on this check.
        return !w.presence().available() || w.breached() || w.impaired();
    }
}
