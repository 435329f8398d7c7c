/*
 * Holds one body's priority, lock and shed flag, substituting defaults for null and clearing shed
 * on every lock change or load, so a new lock never carries an earlier shed decision.
 */
package com.alsator.power;

/** Shared FE priority/lock/shed state for one managed electric body. */
public final class FeManagedState {
    private FePriority priority = FePriority.DEFAULT;
    private FeLock lock = FeLock.NONE;
    private boolean shed;

    public FePriority priority() {
        return priority;
    }

    public void setPriority(FePriority priority) {
        this.priority = priority == null ? FePriority.DEFAULT : priority;
    }

    public FeLock lock() {
        return lock;
    }

    /** Setting a lock also clears the shed flag. */
    public void setLock(FeLock lock) {
        this.lock = lock == null ? FeLock.NONE : lock;
        shed = false;
    }

    public boolean isShed() {
        return shed;
    }

    public void setShed(boolean shed) {
        this.shed = shed;
    }

    public boolean isForcedOff() {
        return lock == FeLock.FORCE_OFF;
    }

    public boolean isSuppressed() {
        // FORCE_OFF always suppresses, and shed suppresses unless FORCE_ON overrides it; e.g. shed
        // under NONE is suppressed, shed under FORCE_ON is not.
        return lock == FeLock.FORCE_OFF || shed && lock != FeLock.FORCE_ON;
    }

    public int priorityOrdinal() {
        return priority.ordinal();
    }

    public int lockOrdinal() {
        return lock.ordinal();
    }

    /** Restores priority and lock; the shed flag starts cleared. */
    public void load(int priorityOrdinal, int lockOrdinal) {
        priority = FePriority.byOrdinal(priorityOrdinal);
        // Ordinals from lockOrdinal() round-trip here; an out-of-range lock ordinal becomes NONE.
        lock = FeLock.byOrdinal(lockOrdinal);
        shed = false;
    }
}
