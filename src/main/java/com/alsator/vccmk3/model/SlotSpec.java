/*
 * Describes one slot as an immutable record: a key, two labels, the axis it answers to, its
 * pairing and the device categories it takes. The compact constructor refuses a missing category
 * set and stores an immutable copy, so accepts and isSurface always query a non-null set.
 */
package com.alsator.vccmk3.model;

import com.alsator.vccmk3.hardware.DeviceCategory;

import java.util.Set;

/**
 * One slot the captain may fill on the craft.
 *
 * <p>A slot is a place, not a device: it says what belongs there and which
 * axis it answers to.</p>
 *
 * @param key        the stable identity of the slot
 * @param label      what the captain reads
 * @param shortLabel what fits on a row
 * @param axis       what this slot deviates
 * @param symmetry   how the slot pairs with its partner, or
 *                   {@link Symmetry#SINGLE} when it has none
 * @param accepts    which categories may be seated here
 * @param wantsLift  whether the slot is a lifting surface
 */
public record SlotSpec(
        String key,
        String label,
        String shortLabel,
        ControlAxis axis,
        Symmetry symmetry,
        Set<DeviceCategory> accepts,
        boolean wantsLift) {

    /** How a slot pairs with its partner. */
    public enum Symmetry {
        /** The pair acts together in the same sense. */
        SYMMETRIC,

        /** The pair acts in opposite senses. */
        ANTISYMMETRIC,

        /** A slot with no partner. */
        SINGLE
    }

    /** The accepted set is copied, so the record holds an immutable one. */
    public SlotSpec {
        // Checked before Set.copyOf, which would otherwise throw a NullPointerException that does
        // not name the slot.
        if (accepts == null) {
            throw new IllegalArgumentException("Slot '" + key + "' was built with no accepted"
                    + " categories. If this came from an enum catalogue, its category sets were"
                    + " read before they were assigned.");
        }
        // Set.copyOf also rejects a null element with a NullPointerException.
        accepts = Set.copyOf(accepts);
    }

    /** Whether a device of this category may be seated in the slot. */
    public boolean accepts(final DeviceCategory category) {
        // A null category answers false without being passed to the immutable set.
        return category != null && accepts.contains(category);
    }

    /** Whether the slot takes a control surface. */
    public boolean isSurface() {
        // True whenever the set includes CONTROL_SURFACE, even alongside other categories, as in
        // the hybrid YAW slot.
        return accepts.contains(DeviceCategory.CONTROL_SURFACE);
    }
}
