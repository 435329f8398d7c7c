package com.alsator.security;

import com.alsator.security.relay.RelayContact;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * A governed device that is a relay.
 */
public interface RelayDevice extends GovernedDevice {
    /** The relay's stable identity, if it has one. */
    @Nullable
    UUID relayId();

    /** The relay's contact. */
    RelayContact contact();

    /** Whether it is powered. */
    boolean powered();

    /** The signal it puts out. */
    int output();

    /** Who placed it, if known. */
    @Nullable
    UUID placer();
}
