/*
 * Holds the changing registration of one relay. Its id and registration time are fixed. The
 * endpoint, config, state and reading change through moveTo, apply, setState and setReading. Only
 * apply advances the revision, so comparing revisions shows config changes but not moves, plain
 * state changes or new readings. Nothing here synchronises these fields, so callers that share a
 * subscription must order their own calls.
 */
package com.alsator.security.relay;

import com.alsator.security.SecurityEndpoint;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * One relay's registration: where it points, its current config and state, and the latest reading.
 */
public final class RelaySubscription {

    private final UUID relayId;
    private SecurityEndpoint endpoint;
    private RelayConfig config;
    private long revision;
    private RelayState state;
    private final long registeredAt;

    /**
     * Starts as NONE, and setReading turns null back into NONE, so reading() never returns null.
     */
    private RelayReading reading = RelayReading.NONE;

    /// Non-null when the relay asked for something this build does not support. Such a subscription is
    /// kept, but reports itself as unsupported.
    @Nullable
    private final Object unsupported;

    public RelaySubscription(
        final UUID relayId,
        final SecurityEndpoint endpoint,
        final RelayConfig config,
        final long revision,
        final RelayState state,
        final long registeredAt,
        @Nullable final Object unsupported
    ) {
        this.relayId = relayId;
        this.endpoint = endpoint;
        this.config = config;
        this.revision = revision;
        this.state = state;
        this.registeredAt = registeredAt;
        this.unsupported = unsupported;
    }

    public UUID relayId() {
        return this.relayId;
    }

    public SecurityEndpoint endpoint() {
        return this.endpoint;
    }

    public RelayConfig config() {
        return this.config;
    }

    public long revision() {
        return this.revision;
    }

    public RelayState state() {
        return this.state;
    }

    public long registeredAt() {
        return this.registeredAt;
    }

    public RelayReading reading() {
        return this.reading;
    }

    public boolean supported() {
        // A subscription with no unsupported tag still reports unsupported when its config has no
        // condition.
        return this.unsupported == null && this.config.condition() != null;
    }

    @Nullable
    public Object unsupportedTag() {
        return this.unsupported;
    }

    public void moveTo(final SecurityEndpoint endpoint) {
        this.endpoint = endpoint;
    }

    /// Stores a new config and state and bumps the revision.
    public void apply(final RelayConfig config, final RelayState state) {
        this.config = config;
        this.state = state;
        // The revision rises by one on every call, even when the new config and state match the
        // old ones.
        this.revision++;
    }

    public void setState(final RelayState state) {
        this.state = state;
    }

    public void setReading(final RelayReading reading) {
        this.reading = reading == null ? RelayReading.NONE : reading;
    }
}
