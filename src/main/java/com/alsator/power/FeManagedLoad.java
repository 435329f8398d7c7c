/*
 * Extends FeRatedLoad with get/set pairs for a load's priority, lock and shed flag, so a grid can
 * read and change them.
 */
package com.alsator.power;

/** A priority-shed load's authored policy and transient shed state. */
public interface FeManagedLoad extends FeRatedLoad {

    FePriority managedPriority();
    void setManagedPriority(FePriority priority);

    FeLock managedLock();
    void setManagedLock(FeLock lock);

    void setManagedShed(boolean shed);
    boolean isManagedShed();
}
