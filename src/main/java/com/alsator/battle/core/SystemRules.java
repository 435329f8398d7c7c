/*
 * Assigns each block to one battle system by a fixed priority, working only from a Descriptor
 * whose facts were gathered beforehand. The first match ends the decision, so an earlier rule
 * always beats a later one. A block with both an explicit cargo tag and the BigCannons namespace
 * is CARGO. A kinetic source that also stores energy is PROPULSION.
 */
package com.alsator.battle.core;

import java.util.Set;

/**
 * The rules that put every block into a {@link BattleSystem}.
 *
 * <p>An explicit {@code create_stats:battle/<key>} tag wins over everything. After
 * the tags come the BigCannons namespace, the lift ids and tags, and then the
 * propulsion, power, control and cargo checks; anything left is hull.
 */
public final class SystemRules {

    private SystemRules() {}

    /** Packs tag their own parts with this prefix followed by a {@link BattleSystem#key()}. */
    public static final String TAG_PREFIX = "create_stats:battle/";

    public static final String TAG_NATURAL = TAG_PREFIX + "natural";

    public static final String TAG_IGNORE = TAG_PREFIX + "ignore";

    /**
     * Information about one block, gathered once before anything is classified, so
     * the classifier is a simple decision over data.
     *
     * @param id the block's namespaced id
     * @param tags its tags
     * @param propeller whether it is a propeller
     * @param kineticSource whether it is a kinetic source
     * @param governor whether it is a governor
     * @param kinetic whether it is kinetic
     * @param energy whether it stores energy
     * @param storage whether it is storage
     * @param control whether it is a control block
     */
    public record Descriptor(
            String id,
            Set<String> tags,
            boolean propeller,
            boolean kineticSource,
            boolean governor,
            boolean kinetic,
            boolean energy,
            boolean storage,
            boolean control) {
        /**
         * No tags and no flags, so classify gives HULL unless the namespace or the lift id list
         * says otherwise.
         */
        public static Descriptor plain(String id) {
            return new Descriptor(id, Set.of(), false, false, false, false, false, false, false);
        }

        /**
         * Ids without a colon fall in the minecraft namespace, the default namespace of Minecraft
         * ids.
         */
        String namespace() {
            int colon = id.indexOf(':');
            return colon < 0 ? "minecraft" : id.substring(0, colon);
        }
    }

    /** Of two system tags, the one earlier in this list wins. */
    private static final BattleSystem[] TAG_ORDER = {
        BattleSystem.GUNS,
        BattleSystem.LIFT,
        BattleSystem.PROPULSION,
        BattleSystem.POWER,
        BattleSystem.CONTROL,
        BattleSystem.CARGO,
        BattleSystem.HULL
    };

    /** Aeronautics tags whose blocks count as lift. */
    private static final Set<String> LIFT_TAGS = Set.of(
            "aeronautics:envelope",
            "aeronautics:levitite");

    private static final Set<String> LIFT_IDS = Set.of(
            "aeronautics:adjustable_burner",
            "aeronautics:steam_vent");

    public static BattleSystem classify(Descriptor d) {
        for (BattleSystem system : TAG_ORDER) {
            // Only an exact prefix-plus-key tag counts; a block carrying both the guns and lift
            // tags is GUNS because GUNS comes first.
            if (d.tags().contains(TAG_PREFIX + system.key())) return system;
        }
        // Every BigCannons block counts as a gun.
        if ("createbigcannons".equals(d.namespace())) return BattleSystem.GUNS;
        // Lift ids are checked before lift tags, but both lead to LIFT, so the order between them
        // does not change the result.
        if (LIFT_IDS.contains(d.id())) return BattleSystem.LIFT;
        for (String tag : LIFT_TAGS) if (d.tags().contains(tag)) return BattleSystem.LIFT;
        // Source checks stay ahead of power, control and cargo.
        if (d.propeller() || d.kineticSource() || d.governor()) return BattleSystem.PROPULSION;
        if (d.energy()) return BattleSystem.POWER;
        if (d.control()) return BattleSystem.CONTROL;
        // Storage that is also kinetic is not cargo and falls through to HULL.
        if (d.storage() && !d.kinetic()) return BattleSystem.CARGO;
        return BattleSystem.HULL;
    }
}
