/*
 * Describes each craft type as a fixed table of slots and answers lookups against it. Each
 * constant calls a static builder that fills a LinkedHashMap through put. The constructor turns
 * that table into an ordered immutable list for iteration and an immutable map for lookup by key.
 * serves scans the list, slot and hasSlot use the map, and safeValueOf and byOrdinal turn stored
 * names or ordinals back into a constant, falling back rather than throwing. The builders run
 * while the enum itself is still initialising, so every category set they read must come from the
 * nested Categories holder or be built locally.
 */
package com.alsator.vccmk3.model;

import com.alsator.vccmk3.hardware.DeviceCategory;
import com.alsator.vccmk3.model.SlotSpec.Symmetry;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * The movement types a craft can be built as.
 *
 * <p>Each airframe carries a fixed table of slots, and each slot names the
 * control axis it answers to, how it pairs with its partner and which device
 * categories may be seated in it. A hybrid has generic per-axis slots that the
 * captain assigns by hand.</p>
 */
public enum Airframe {

    /**
     * Declaration order fixes the ordinals that byOrdinal decodes: FIXED_WING is 0, AIRSHIP 1,
     * GROUND 2 and HYBRID 3. Reordering or inserting a constant changes what a stored ordinal
     * loads as.
     */
    FIXED_WING("Fixed Wing", "FIXED", buildFixedWing()),
    AIRSHIP("Airship", "AIRSHIP", buildAirship()),
    GROUND("Ground Vehicle", "GROUND", buildGround()),
    HYBRID("Hybrid", "HYBRID", buildHybrid());

    /** Long form of the name. */
    private final String label;

    /** Short form of the name. */
    private final String shortLabel;

    /** The slots, keyed by slot key. */
    private final Map<String, SlotSpec> slots;

    /** The slots as an ordered, immutable list. */
    private final List<SlotSpec> slotList;

    Airframe(final String label, final String shortLabel, final Map<String, SlotSpec> slots) {
        this.label = label;
        this.shortLabel = shortLabel;
        // Both views come from the same table, so they always agree about
        // which slots an airframe has.
        this.slotList = List.copyOf(slots.values());
        // The list is taken from the LinkedHashMap first because Map.copyOf keeps no iteration
        // order; slotList follows the builder's insertion order, while the map serves only lookup
        // by key.
        this.slots = Map.copyOf(slots);
    }

    /**
     * Whether any slot of this airframe answers to {@code axis}. A ground
     * vehicle also serves yaw, although none of its slots names that axis.
     */
    public boolean serves(@Nullable final ControlAxis axis) {
        if (axis == null) return false;
        for (final SlotSpec spec : slotList) {
            if (spec.axis() == axis) return true;
        }
        // Only reached when no slot matched. GROUND's six slots all sit on FORWARD, so
        // GROUND.serves(YAW) is true through this clause alone, while AIRSHIP.serves(ROLL) scans
        // nine slots, finds no ROLL and returns false.
        return this == GROUND && axis == ControlAxis.YAW;
    }

    // ----------------------------------------------------------------------
    // Presentation

    public String label() {
        return label;
    }

    public String shortLabel() {
        return shortLabel;
    }

    /** Whether the captain assigns the roles himself rather than the slots naming them. */
    public boolean isFreeform() {
        // HYBRID is the only freeform airframe; its slots are all SINGLE, one per axis.
        return this == HYBRID;
    }

    // ----------------------------------------------------------------------
    // Slots

    public List<SlotSpec> slotList() {
        return slotList;
    }

    @Nullable
    public SlotSpec slot(@Nullable final String key) {
        // Maps built by Map.copyOf do not permit null keys, so a null key is answered here with
        // null instead of being passed to the map.
        return key == null ? null : slots.get(key);
    }

    public boolean hasSlot(@Nullable final String key) {
        // The same null guard as slot, answering false.
        return key != null && slots.containsKey(key);
    }

    /**
     * Matches constant names only, not labels: " fixed_wing" trims and upper-cases to FIXED_WING,
     * while "Fixed Wing" or the short label "FIXED" names no constant, so valueOf throws and the
     * fallback is returned. A blank string such as "  " passes the isEmpty check, trims to empty
     * and also ends at the fallback. Locale.ROOT keeps the upper-casing independent of the default
     * locale.
     */
    public static Airframe safeValueOf(@Nullable final String name, final Airframe fallback) {
        if (name == null || name.isEmpty()) return fallback;
        try {
            return Airframe.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (final IllegalArgumentException malformed) {
            return fallback;
        }
    }

    /**
     * Any ordinal outside 0 to 3 gives FIXED_WING rather than an exception: byOrdinal(2) is
     * GROUND, while byOrdinal(-1) and byOrdinal(4) are both FIXED_WING.
     */
    public static Airframe byOrdinal(final int ordinal) {
        final Airframe[] all = Airframe.values();
        return (ordinal >= 0 && ordinal < all.length) ? all[ordinal] : FIXED_WING;
    }

    // ----------------------------------------------------------------------
    // The fixed-slot tables.

    /**
     * The category sets the slot tables draw from. Held in a nested class so
     * they are assigned before the enum constants build their tables.
     */
    private static final class Categories {
        /**
         * The nested class is initialised on first access, from inside buildFixedWing, so these
         * sets are assigned by then; a static field declared on Airframe after the constants would
         * still be null and SlotSpec would reject it.
         */
        static final Set<DeviceCategory> THRUST = Set.of(
                DeviceCategory.PROPELLER, DeviceCategory.GYRO_BEARING);
        static final Set<DeviceCategory> SURFACE = Set.of(
                DeviceCategory.CONTROL_SURFACE);
        static final Set<DeviceCategory> WHEEL = Set.of(
                DeviceCategory.WHEEL);
        static final Set<DeviceCategory> LINK = Set.of(
                DeviceCategory.SIGNAL_LINK);
    }

    /**
     * Insertion order here becomes slotList order. A repeated key would replace the earlier spec
     * but keep its original place, leaving one slot, not two.
     */
    private static void put(final Map<String, SlotSpec> into, final String key, final String label,
            final String shortLabel, final ControlAxis axis, final Symmetry symmetry,
            final Set<DeviceCategory> accepts, final boolean wantsLift) {
        into.put(key, new SlotSpec(key, label, shortLabel, axis, symmetry, accepts, wantsLift));
    }

    /**
     * Eleven slots; the ailerons, flaps and elevators are the lifting surfaces, while the engines,
     * rudder and airbrake are not.
     */
    private static Map<String, SlotSpec> buildFixedWing() {
        final Map<String, SlotSpec> m = new LinkedHashMap<>();
        put(m, "NOSE_ENGINE", "Nose Engine", "NOSE", ControlAxis.FORWARD, Symmetry.SINGLE, Categories.THRUST, false);
        put(m, "PORT_ENGINE", "Port Engine", "P ENG", ControlAxis.FORWARD, Symmetry.SYMMETRIC, Categories.THRUST, false);
        put(m, "STBD_ENGINE", "Starboard Engine", "S ENG", ControlAxis.FORWARD, Symmetry.SYMMETRIC, Categories.THRUST, false);
        // The ailerons are antisymmetric on ROLL, so the pair deflects in opposite senses, whereas
        // the flaps and elevators pair symmetrically on UP and PITCH.
        put(m, "PORT_AILERON", "Port Aileron", "P AIL", ControlAxis.ROLL, Symmetry.ANTISYMMETRIC, Categories.SURFACE, true);
        put(m, "STBD_AILERON", "Starboard Aileron", "S AIL", ControlAxis.ROLL, Symmetry.ANTISYMMETRIC, Categories.SURFACE, true);
        put(m, "PORT_FLAP", "Port Flap", "P FLP", ControlAxis.UP, Symmetry.SYMMETRIC, Categories.SURFACE, true);
        put(m, "STBD_FLAP", "Starboard Flap", "S FLP", ControlAxis.UP, Symmetry.SYMMETRIC, Categories.SURFACE, true);
        put(m, "PORT_ELEVATOR", "Port Elevator", "P ELV", ControlAxis.PITCH, Symmetry.SYMMETRIC, Categories.SURFACE, true);
        put(m, "STBD_ELEVATOR", "Starboard Elevator", "S ELV", ControlAxis.PITCH, Symmetry.SYMMETRIC, Categories.SURFACE, true);
        put(m, "RUDDER", "Rudder", "RUD", ControlAxis.YAW, Symmetry.SINGLE, Categories.SURFACE, false);
        put(m, "AIRBRAKE", "Airbrake", "BRK", ControlAxis.AUX, Symmetry.SINGLE, Categories.SURFACE, false);
        return m;
    }

    private static Map<String, SlotSpec> buildAirship() {
        final Map<String, SlotSpec> m = new LinkedHashMap<>();
        // Burner, vent and ballast are driven through signal links.
        put(m, "BURNER", "Burner", "BURNER", ControlAxis.UP, Symmetry.SINGLE, Categories.LINK, false);
        put(m, "VENT", "Vent", "VENT", ControlAxis.UP, Symmetry.SINGLE, Categories.LINK, false);
        put(m, "BALLAST", "Ballast", "BALLAST", ControlAxis.AUX, Symmetry.SINGLE, Categories.LINK, false);
        put(m, "PORT_ENGINE", "Port Engine", "P ENG", ControlAxis.FORWARD, Symmetry.SYMMETRIC, Categories.THRUST, false);
        put(m, "STBD_ENGINE", "Starboard Engine", "S ENG", ControlAxis.FORWARD, Symmetry.SYMMETRIC, Categories.THRUST, false);
        put(m, "PORT_ELEVATOR", "Port Elevator", "P ELV", ControlAxis.PITCH, Symmetry.SYMMETRIC, Categories.SURFACE, true);
        put(m, "STBD_ELEVATOR", "Starboard Elevator", "S ELV", ControlAxis.PITCH, Symmetry.SYMMETRIC, Categories.SURFACE, true);
        // The two rudders pair symmetrically on YAW, where the fixed wing has a single rudder.
        put(m, "UPPER_RUDDER", "Upper Rudder", "U RUD", ControlAxis.YAW, Symmetry.SYMMETRIC, Categories.SURFACE, false);
        put(m, "LOWER_RUDDER", "Lower Rudder", "L RUD", ControlAxis.YAW, Symmetry.SYMMETRIC, Categories.SURFACE, false);
        return m;
    }

    private static Map<String, SlotSpec> buildHybrid() {
        final Map<String, SlotSpec> m = new LinkedHashMap<>();
        // Lift and thrust take no control surfaces; the rotational and
        // auxiliary roles take every category.
        final Set<DeviceCategory> nonSurface = Set.of(DeviceCategory.PROPELLER,
                DeviceCategory.GYRO_BEARING, DeviceCategory.WHEEL, DeviceCategory.SIGNAL_LINK);
        // The two sets differ only by CONTROL_SURFACE, so isSurface is false for LIFT and THRUST
        // and true for YAW, PITCH, ROLL and AUX.
        final Set<DeviceCategory> withSurfaces = Set.of(DeviceCategory.PROPELLER,
                DeviceCategory.GYRO_BEARING, DeviceCategory.WHEEL, DeviceCategory.CONTROL_SURFACE,
                DeviceCategory.SIGNAL_LINK);
        put(m, "LIFT", "Lift", "LIFT", ControlAxis.UP, Symmetry.SINGLE, nonSurface, false);
        put(m, "THRUST", "Thrust", "THRUST", ControlAxis.FORWARD, Symmetry.SINGLE, nonSurface, false);
        put(m, "YAW", "Yaw", "YAW", ControlAxis.YAW, Symmetry.SINGLE, withSurfaces, false);
        put(m, "PITCH", "Pitch", "PITCH", ControlAxis.PITCH, Symmetry.SINGLE, withSurfaces, false);
        put(m, "ROLL", "Roll", "ROLL", ControlAxis.ROLL, Symmetry.SINGLE, withSurfaces, false);
        put(m, "AUX", "Auxiliary", "AUX", ControlAxis.AUX, Symmetry.SINGLE, withSurfaces, false);
        return m;
    }

    /** Six wheel slots, all on the forward axis, paired left against right. */
    private static Map<String, SlotSpec> buildGround() {
        final Map<String, SlotSpec> m = new LinkedHashMap<>();
        // Every wheel sits on FORWARD, so the slots alone serve only that axis; YAW comes from the
        // special case in serves.
        put(m, "FRONT_LEFT", "Front Left", "FL", ControlAxis.FORWARD, Symmetry.ANTISYMMETRIC, Categories.WHEEL, false);
        put(m, "FRONT_RIGHT", "Front Right", "FR", ControlAxis.FORWARD, Symmetry.ANTISYMMETRIC, Categories.WHEEL, false);
        put(m, "MID_LEFT", "Mid Left", "ML", ControlAxis.FORWARD, Symmetry.ANTISYMMETRIC, Categories.WHEEL, false);
        put(m, "MID_RIGHT", "Mid Right", "MR", ControlAxis.FORWARD, Symmetry.ANTISYMMETRIC, Categories.WHEEL, false);
        put(m, "REAR_LEFT", "Rear Left", "RL", ControlAxis.FORWARD, Symmetry.ANTISYMMETRIC, Categories.WHEEL, false);
        put(m, "REAR_RIGHT", "Rear Right", "RR", ControlAxis.FORWARD, Symmetry.ANTISYMMETRIC, Categories.WHEEL, false);
        return m;
    }
}
