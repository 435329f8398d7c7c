/*
 * Immutable power state of one consumer, normalized on construction so every reader sees values in
 * range. fillPct derives the charge percentage, asSettings exposes the configuration fields as
 * FeConsumer.Settings, and syncSignature hashes a coarsened copy of the shown values so that small
 * changes leave it unchanged.
 */
package com.alsator.power;

public record FePowerSnapshot(
    boolean powerRequired,
    boolean powered,
    boolean burstStarved,
    int energy,
    int capacity,
    int idleDrain,
    int activeDrain,
    int burstCost,
    int rebootThresholdPct,
    int measuredDrain,
    int measuredInput,
    float loadMultiplier,
    FePriority priority,
    boolean shed,
    FeLock lock
) {
    /**
     * Capacity is clamped first because energy is then held within 0..capacity; negative counts
     * become 0, the reboot threshold stays within 0..90 percent, a non-finite load becomes 1.0 and
     * any load is at least 1.0, and null priority or lock fall back to NORMAL and NONE.
     */
    public FePowerSnapshot {
        capacity = Math.max(0, capacity);
        energy = Math.max(0, Math.min(energy, capacity));
        idleDrain = Math.max(0, idleDrain);
        activeDrain = Math.max(0, activeDrain);
        burstCost = Math.max(0, burstCost);
        rebootThresholdPct = Math.max(0, Math.min(90, rebootThresholdPct));
        measuredDrain = Math.max(0, measuredDrain);
        measuredInput = Math.max(0, measuredInput);
        loadMultiplier = Float.isFinite(loadMultiplier) ? Math.max(1.0f, loadMultiplier) : 1.0f;
        priority = priority == null ? FePriority.NORMAL : priority;
        lock = lock == null ? FeLock.NONE : lock;
    }

    /**
     * Returns 0 for zero capacity so there is no division by zero; 250 of 1000 gives 25.0.
     */
    public float fillPct() {
        return capacity <= 0 ? 0.0f : Math.max(0.0f, Math.min(100.0f, energy * 100.0f / capacity));
    }

    /** A settings view over this snapshot. */
    public FeConsumer.Settings asSettings() {
        return new FeConsumer.Settings() {
            // enabled maps to powerRequired; the other values are the already clamped components.
            public boolean enabled() { return FePowerSnapshot.this.powerRequired; }

            public int capacity() { return FePowerSnapshot.this.capacity; }

            public int idleDrain() { return FePowerSnapshot.this.idleDrain; }

            public int activeDrain() { return FePowerSnapshot.this.activeDrain; }

            public int burstCost() { return FePowerSnapshot.this.burstCost; }

            public int rebootThresholdPct() { return FePowerSnapshot.this.rebootThresholdPct; }
        };
    }

    /**
     * Energy, idle drain, burst cost and reboot threshold are not hashed directly, so they change
     * the signature only through fillPct or not at all.
     */
    public int syncSignature() {
        return signature(
            powerRequired,
            powered,
            burstStarved,
            fillPct(),
            measuredDrain,
            measuredInput,
            loadMultiplier,
            capacity,
            activeDrain,
            priority.ordinal(),
            shed,
            lock.ordinal()
        );
    }

    /**
     * Order-dependent hash with multiplier 31, where int overflow simply wraps. Fill counts in
     * 2-percent steps, drain and input in steps of 32, and load in tenths: drain 64 and 95 both
     * add 2 while 96 adds 3, and load 1.24 adds 12 while 1.26 adds 13.
     */
    public static int signature(
        boolean required,
        boolean powered,
        boolean burstStarved,
        float fillPct,
        int drain,
        int input,
        float load,
        int capacity,
        int activeDrain,
        int priorityOrdinal,
        boolean shed,
        int lockOrdinal
    ) {
        int hash = required ? 1 : 0;
        hash = hash * 31 + (powered ? 1 : 0);
        hash = hash * 31 + (burstStarved ? 1 : 0);
        hash = hash * 31 + Math.round(fillPct / 2.0f);
        hash = hash * 31 + drain / 32;
        hash = hash * 31 + input / 32;
        hash = hash * 31 + Math.round(load * 10.0f);
        hash = hash * 31 + capacity;
        hash = hash * 31 + activeDrain;
        hash = hash * 31 + priorityOrdinal;
        hash = hash * 31 + (shed ? 1 : 0);
        hash = hash * 31 + lockOrdinal;
        return hash;
    }
}
