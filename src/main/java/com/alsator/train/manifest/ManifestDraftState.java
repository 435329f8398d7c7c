/*
 * Tracks a locally edited manifest against the server's version. edit bumps a local revision,
 * beginSave records that revision and blocks further saves until a result arrives, and receive
 * applies either a save result or an incoming snapshot.
 */
package com.alsator.train.manifest;

/** Optimistic version and pending-save state of an edited manifest draft. */
public final class ManifestDraftState {
    private int version;
    private long revision;
    /**
     * The difference from revision reveals edits made after the save was sent.
     */
    private long sentRevision;
    private boolean dirty;
    private boolean pending;

    public ManifestDraftState(int version) {
        this.version = version;
    }

    public int version() {
        return version;
    }

    public boolean dirty() {
        return dirty;
    }

    public boolean pending() {
        return pending;
    }

    public void edit() {
        revision++;
        dirty = true;
    }

    /** Returns false while the previous save result is outstanding. */
    public boolean beginSave() {
        if (pending) {
            return false;
        }
        sentRevision = revision;
        pending = true;
        return true;
    }

    /**
     * Returns true when the displayed draft can be replaced by a different authoritative manifest.
     */
    public boolean receive(int snapshotVersion, boolean isResult, boolean accepted) {
        if (isResult && pending) {
            pending = false;
            if (accepted) {
                version = snapshotVersion;
                // Sent at revision 3 and edited up to 5 before acceptance, the draft stays dirty
                // and the display is kept.
                dirty = revision != sentRevision;
                return !dirty;
            }
            // A rejected save keeps the version and leaves the draft dirty.
            dirty = true;
            return false;
        }
        // A snapshot that is not a save result is adopted only when the draft is clean, no save is
        // pending and the version differs. The assignment always compares equal, so it only stores
        // the new version.
        return !dirty && !pending && snapshotVersion != version && (version = snapshotVersion) == snapshotVersion;
    }
}
