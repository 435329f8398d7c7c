/*
 * Pure decision rules that tie a line's reset mode and completion state to archiving, leaving the
 * active manifest, and keeping the ONCE gate.
 */
package com.alsator.train.manifest;

import java.util.Collection;

public final class DeliveryOrderLifecyclePolicy {

    private DeliveryOrderLifecyclePolicy() {}

    public record Direction(ManifestOperation operation, ManifestCargoKind cargoKind) {}

    public static boolean isArchived(DeliveryOrderResetMode resetMode, boolean persistedComplete, boolean completed) {
        // Requires persistedComplete; then either current completion or ONCE mode archives the
        // line, so a ONCE line stays archived even when its current progress is incomplete.
        return persistedComplete && (completed || resetMode == DeliveryOrderResetMode.ONCE);
    }

    public static boolean retiresFromActiveManifest(DeliveryOrderResetMode resetMode, boolean completed) {
        return resetMode == DeliveryOrderResetMode.ONCE && completed;
    }

    public static boolean archivesOnCompletion(DeliveryOrderResetMode resetMode) {
        return resetMode == DeliveryOrderResetMode.ONCE;
    }

    public static boolean publishKeepsOnceGate(Direction changedDirection, Collection<Direction> directions) {
        // Record equality on operation and cargo kind decides membership; an empty collection
        // always returns false.
        return !directions.isEmpty() && !directions.contains(changedDirection);
    }
}
