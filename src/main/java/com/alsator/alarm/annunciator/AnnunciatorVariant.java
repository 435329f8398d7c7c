/*
 * Distinguishes the two annunciator forms by a single wired flag, from which grid reading and
 * antenna use are both derived. As a result, exactly one of canReadGrid and usesAntenna is true
 * for each variant.
 */
package com.alsator.alarm.annunciator;

/**
 * The two annunciator forms. Callers ask {@link #isWired()}, {@link #canReadGrid()} or
 * {@link #usesAntenna()} and the variant answers.
 *
 * <p>Persisted by serialised name, never by ordinal.
 */
public enum AnnunciatorVariant {

    /**
     * The wired Klaxon.
     */
    KLAXON("klaxon", true),
    /**
     * The wireless Sentry.
     */
    SENTRY("sentry", false);

    private final String serializedName;
    private final boolean wired;

    AnnunciatorVariant(String serializedName, boolean wired) {
        this.serializedName = serializedName;
        this.wired = wired;
    }

    public String getSerializedName() {
        return serializedName;
    }

    /**
     * Whether this variant is wired.
     */
    public boolean isWired() {
        return wired;
    }

    /**
     * Whether this variant can read the grid; true for the wired variant.
     */
    public boolean canReadGrid() {
        // Returns the wired flag itself, so it always agrees with isWired.
        return wired;
    }

    /**
     * Whether this variant uses an antenna; true for the wireless variant.
     */
    public boolean usesAntenna() {
        return !wired;
    }

    /**
     * Loads a variant by its serialised name (or enum name), defaulting to {@link #SENTRY}.
     */
    public static AnnunciatorVariant byName(String name) {
        for (AnnunciatorVariant v : values()) {
            // Matches the serialised name or the constant name, ignoring case.
            if (v.serializedName.equalsIgnoreCase(name) || v.name().equalsIgnoreCase(name)) return v;
        }
        // Unknown, empty or null names fall back to SENTRY, so a missing tag loads as the wireless
        // form.
        return SENTRY;
    }
}
