/*
 * Identifies a charted device by dimension name and packed block position, with an empty dimension
 * marking a legacy endpoint. The compact constructor turns a null dimension into the empty one.
 * Endpoints sort by dimension text and then by position, so legacy endpoints sort before any named
 * dimension.
 */
package com.alsator.security;

import java.util.Comparator;

/**
 * Where a device is charted - a packed position, made unambiguous by the
 * dimension it stands in.
 *
 * <p>An empty dimension marks a legacy endpoint, one whose dimension is not
 * known.
 */
public record SecurityEndpoint(String dimension, long pos) implements Comparable<SecurityEndpoint> {
    /** The dimension of a legacy endpoint. */
    public static final String NO_DIMENSION = "";

    private static final Comparator<SecurityEndpoint> ORDER =
            Comparator.comparing(SecurityEndpoint::dimension).thenComparingLong(SecurityEndpoint::pos);

    public SecurityEndpoint {
        // Null becomes empty, so a null dimension counts as legacy and equals and compareTo always
        // see a non-null string.
        dimension = dimension == null ? NO_DIMENSION : dimension;
    }

    public static SecurityEndpoint of(String dimension, long pos) {
        return new SecurityEndpoint(dimension, pos);
    }

    /** A position with no dimension. */
    public static SecurityEndpoint legacy(long pos) {
        return new SecurityEndpoint(NO_DIMENSION, pos);
    }

    public boolean isLegacy() {
        return dimension.isEmpty();
    }

    public boolean inDimension(String dim) {
        // A legacy endpoint is in no dimension, not even when dim is empty.
        return !isLegacy() && dimension.equals(dim);
    }

    /** The same position in the given dimension. */
    public SecurityEndpoint in(String dim) {
        // Passing null gives a legacy endpoint, through the constructor's null check.
        return new SecurityEndpoint(dim, pos);
    }

    @Override
    public int compareTo(SecurityEndpoint other) {
        return ORDER.compare(this, other);
    }
}
