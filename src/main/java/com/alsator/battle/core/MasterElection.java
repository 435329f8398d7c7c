/*
 * Tracks which positions have checked in recently and elects the lowest as master. Members call
 * checkIn with the current tick, and update is the only place where stale entries are dropped and
 * the master is recomputed. hasMaster, master and isMaster therefore reflect the last update call,
 * not the latest check-ins.
 */
package com.alsator.battle.core;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;

public final class MasterElection {

    /**
     * An entry is stale once now minus its last tick exceeds 20; a check-in at tick 100 survives
     * update(120) and is dropped at update(121).
     */
    public static final int WINDOW = 20;

    private final Long2LongOpenHashMap lastCheckIn = new Long2LongOpenHashMap();
    private boolean hasMaster;
    private long master;

    public void checkIn(long position, long tick) {
        // A repeat check-in overwrites the earlier tick.
        lastCheckIn.put(position, tick);
    }

    public void leave(long position) {
        // Removing the master here does not change master() until the next update.
        lastCheckIn.remove(position);
    }

    // Drops stale members and elects the lowest position; returns whether the master changed.
    public boolean update(long now) {
        boolean found = false;
        long lowest = 0L;
        LongIterator it = lastCheckIn.keySet().iterator();
        while (it.hasNext()) {
            long position = it.nextLong();
            if (now - lastCheckIn.get(position) > WINDOW) {
                // Removal goes through the iterator, which is the supported way to delete from the
                // map mid-iteration.
                it.remove();
                continue;
            }
            if (!found || position < lowest) {
                found = true;
                lowest = position;
            }
        }
        // Reports going from no master to one, going from one to none, or a change of position.
        boolean changed = found != hasMaster || (found && lowest != master);
        hasMaster = found;
        // master() reads 0 when there is none, so hasMaster is needed to tell that apart from a
        // real position 0.
        master = found ? lowest : 0L;
        return changed;
    }

    public boolean hasMaster() {
        return hasMaster;
    }

    public long master() {
        return master;
    }

    public boolean isMaster(long position) {
        return hasMaster && master == position;
    }

    public int members() {
        return lastCheckIn.size();
    }

    public long[] positions() {
        // May include entries that have gone stale but not yet been dropped by update.
        return lastCheckIn.keySet().toLongArray();
    }
}
