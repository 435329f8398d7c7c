/*
 * Holds one row's scan verdict together with what the player needs to act on it, and turns it into
 * a sentence or a single status word. The compact constructor turns a null health into EMPTY and a
 * null detail into empty text. As a result, advice and statusWord can switch on health and test
 * detail with no null checks. The factories cover the three shapes the scan builds: empty rows,
 * problem rows with no category or device id, and healthy rows.
 */
package com.alsator.vccmk3.hardware;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

/**
 * One card row's scan result.
 *
 * <p>The {@code row} answers "which slot", {@link #health} how bad, and {@link #advice()}
 * carries the sentence shown to the player. {@link #deviceId} is the identity of the device
 * this slot contributes, if any.
 *
 * @param row         0-based card row
 * @param health      the verdict
 * @param category    classified category, or {@code null} when nothing usable is fitted
 * @param actuatorPos the linked actuator block, or what a card pointed at (for the report)
 * @param governorPos the linked governor, or {@code null}
 * @param deviceId    stable identity, or {@code null} for empty and problem slots
 * @param detail      named culprit for the sentence ("Propeller Card", a position, a block
 *                    name); may be empty
 */
public record LinkSlot(
        int row,
        LinkHealth health,
        @Nullable DeviceCategory category,
        @Nullable BlockPos actuatorPos,
        @Nullable BlockPos governorPos,
        @Nullable UUID deviceId,
        String detail
) {
    public LinkSlot {
        health = health != null ? health : LinkHealth.EMPTY;
        detail = detail != null ? detail : "";
    }

    public static LinkSlot empty(int row) {
        return new LinkSlot(row, LinkHealth.EMPTY, null, null, null, null, "");
    }

    public static LinkSlot problem(int row, LinkHealth health, @Nullable BlockPos actuatorPos,
            @Nullable BlockPos governorPos, String detail) {
        // Problem slots always drop the category and device id, so isCommandable is false for them
        // whatever their health.
        return new LinkSlot(row, health, null, actuatorPos, governorPos, null, detail);
    }

    public static LinkSlot ok(int row, DeviceCategory category, BlockPos actuatorPos,
            @Nullable BlockPos governorPos, UUID deviceId) {
        return new LinkSlot(row, LinkHealth.OK, category, actuatorPos, governorPos, deviceId, "");
    }

    /** Whether the health allows commands and the slot has a device. */
    public boolean isCommandable() {
        // Empty and problem slots built by the factories have no device id, so they fail here even
        // if their health would allow commands.
        return health.isCommandable() && deviceId != null;
    }

    public boolean needsAttention() {
        return health.needsAttention();
    }

    /**
     * The one-sentence status. Healthy slots still get a sentence
     * ("Wheel Mount linked and ready").
     */
    public String advice() {
        if (health == LinkHealth.OK) {
            // An OK slot without a category falls back to the health's own problem text.
            return category == null ? health.problem() : category.label() + " linked and ready";
        }
        String problem = health.problem();
        if (!detail.isEmpty()) {
            // The detail is added in parentheses before the fix, giving the form "problem
            // (Governor Card). fix"; with an empty detail the parentheses are left out.
            problem = problem + " (" + detail + ")";
        }
        return problem + ". " + health.fix();
    }

    /**
     * The slot's status as a single word, for displays with no room for {@link #advice()}:
     * READY, EMPTY, OFF, SETUP, WRONG, GONE, TAKEN or OFFLINE.
     */
    public String statusWord() {
        // The switch has no default, so adding a LinkHealth constant stops compilation until that
        // constant is given a word here.
        return switch (health) {
            case OK -> "READY";
            case EMPTY -> "EMPTY";
            case DISABLED -> "OFF";
            case MISSING_ACTUATOR_CARD, MISSING_GOVERNOR_CARD, CARD_BLANK -> "SETUP";
            case CROSS_DIMENSION, WRONG_TARGET_TYPE -> "WRONG";
            case ACTUATOR_MISSING, GOVERNOR_MISSING -> "GONE";
            case GOVERNOR_CLAIMED -> "TAKEN";
            case OFFLINE -> "OFFLINE";
        };
    }
}
