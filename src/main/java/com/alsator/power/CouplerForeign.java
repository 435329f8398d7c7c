/*
 * Turns what is seen at the coupler's mouth, as class names, mode words and flags, into a Verdict.
 * bolted and wired share one order: our own classes first, then NEW_AGE energy blocks, then no
 * energy means EMPTY, and finally the connector package prefix picks CREATE_ADDITION or GENERIC. A
 * verdict's family feeds CouplerEndpoint.of, and verdicts that are not endpoints map to
 * Family.NONE.
 */
package com.alsator.power;

import org.jetbrains.annotations.Nullable;

/**
 * How to read the mouth of the Universal Power Coupler. Everything here is a function of plain mode
 * words, class names and flags, so no block needs to be loaded.
 */
public final class CouplerForeign {

    /** Anything under this package is ours. */
    public static final String OUR_PACKAGE = "com.alsator.";

    /** The package of Create: Crafts &amp; Additions' power connectors. */
    public static final String CREATE_ADDITION_CONNECTORS = "com.mrh0.createaddition.blocks.connector.";

    private CouplerForeign() {}

    /** What one mouth holds. */
    public enum Verdict {
        /** No energy block there. */
        EMPTY,
        /** One of our own blocks. */
        OURS,
        /** A New Age block where a connector is expected. */
        NEW_AGE_CONNECTOR,
        /** A New Age block that is not a connector. */
        NEW_AGE_ELSEWHERE,
        /** A Create: Crafts &amp; Additions power connector. */
        CREATE_ADDITION,
        /** Any other energy block. */
        GENERIC;

        /** Can the coupler work with this as an endpoint? */
        public boolean isEndpoint() {
            // OURS, EMPTY and NEW_AGE_ELSEWHERE are not usable endpoints.
            return this == NEW_AGE_CONNECTOR || this == CREATE_ADDITION || this == GENERIC;
        }

        /** The endpoint family this verdict names. */
        public CouplerEndpoint.Family family() {
            return switch (this) {
                case NEW_AGE_CONNECTOR -> CouplerEndpoint.Family.NEW_AGE;
                case CREATE_ADDITION -> CouplerEndpoint.Family.CREATE_ADDITION;
                case GENERIC -> CouplerEndpoint.Family.GENERIC;
                default -> CouplerEndpoint.Family.NONE;
            };
        }
    }

    /** Is a Create: Crafts &amp; Additions connector in this mode moving energy (push or pull)? */
    public static boolean createAdditionDrives(@Nullable String mode) {
        // equals is called on the literal, so a null mode is simply false.
        return "push".equals(mode) || "pull".equals(mode);
    }

    /**
     * Does a Create: Crafts &amp; Additions connector in this mode work against the coupler's
     * direction? A push opposes unless faced inward, a pull only when faced inward; any other mode,
     * or none, does not.
     */
    public static boolean createAdditionOpposes(@Nullable String mode, boolean faceInward) {
        // push inward gives false, push outward true, pull inward true, pull outward false.
        if ("push".equals(mode)) return !faceInward;
        if ("pull".equals(mode)) return faceInward;
        return false;
    }

    /** Is either class one of ours? */
    public static boolean isOurs(@Nullable String facedClass, @Nullable String ownClass) {
        // A prefix match, so subpackages count too; a match on either class makes the whole mouth
        // ours.
        return (facedClass != null && facedClass.startsWith(OUR_PACKAGE))
                || (ownClass != null && ownClass.startsWith(OUR_PACKAGE));
    }

    /** True when the faced block is a Create: Crafts &amp; Additions power connector. */
    public static boolean isCreateAdditionConnector(@Nullable String facedClass) {
        return facedClass != null && facedClass.startsWith(CREATE_ADDITION_CONNECTORS);
    }

    /**
     * The verdict for a bolted mouth.
     *
     * @param energyBlock is it a New Age energy block?
     * @param connector   is that New Age block a connector?
     * @param looksEnergy does it offer energy at all?
     */
    public static Verdict bolted(@Nullable String facedClass, @Nullable String ownClass,
                                 boolean energyBlock, boolean connector, boolean looksEnergy) {
        // Ours wins even when the energy flags are set.
        if (isOurs(facedClass, ownClass)) return Verdict.OURS;
        if (energyBlock) return connector ? Verdict.NEW_AGE_CONNECTOR : Verdict.NEW_AGE_ELSEWHERE;
        // Without energy the class name is never consulted, so an unpowered connector class is
        // still EMPTY.
        if (!looksEnergy) return Verdict.EMPTY;
        return isCreateAdditionConnector(facedClass) ? Verdict.CREATE_ADDITION : Verdict.GENERIC;
    }

    /**
     * The verdict for a wired mouth.
     *
     * @param energyBlock is it a New Age energy block?
     * @param looksEnergy does it offer energy at all?
     */
    public static Verdict wired(@Nullable String facedClass, @Nullable String beyondClass,
                                boolean energyBlock, boolean looksEnergy) {
        if (isOurs(facedClass, beyondClass)) return Verdict.OURS;
        // Unlike bolted, any NEW_AGE energy block reached by wire counts as a connector.
        if (energyBlock) return Verdict.NEW_AGE_CONNECTOR;
        if (!looksEnergy) return Verdict.EMPTY;
        return isCreateAdditionConnector(facedClass) ? Verdict.CREATE_ADDITION : Verdict.GENERIC;
    }
}
