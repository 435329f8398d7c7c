/*
 * An enrolment record that never changes: markedMissing and present return either a new record or
 * this one. Long.MIN_VALUE in missingSince means the endpoint is not missing.
 */
package com.alsator.security;

/**
 * An enrolled endpoint: its kind, when it enrolled, and since when it has been
 * missing.
 *
 * @param kind          a kind id; null is kept as empty
 * @param enrolledAt    when it enrolled
 * @param missingSince  when it went missing, or {@link #NEVER} while it is not
 */
public record SecurityEnrollment(String kind, long enrolledAt, long missingSince) {
    /** The value of {@code missingSince} while the endpoint is not missing. */
    public static final long NEVER = Long.MIN_VALUE;

    public SecurityEnrollment {
        kind = kind == null ? "" : kind;
    }

    public boolean missing() {
        return missingSince != NEVER;
    }

    /**
     * Marks it missing since the given time, unless it already is; the kind and
     * enrolment time are kept.
     */
    public SecurityEnrollment markedMissing(long since) {
        // A repeat call keeps the first time; e.g. marked at 500 and then at 700 stays missing
        // since 500.
        return missing() ? this : new SecurityEnrollment(kind, enrolledAt, since);
    }

    public SecurityEnrollment present() {
        // Clears only the missing time; a record that is already present is returned unchanged.
        return missing() ? new SecurityEnrollment(kind, enrolledAt, NEVER) : this;
    }
}
