/*
 * Enumerates the kinds of device a card row can drive. Each kind fixes its labels, a colour value,
 * whether a paired governor card is required, and the set of output types it accepts. Callers
 * classify a block into one of these kinds. They then use accepts and defaultOutput to check or
 * seed an output choice, and safeValueOf to restore a saved name without an exception.
 */
package com.alsator.vccmk3.hardware;

import com.alsator.vccmk3.model.OutputType;

import java.util.Locale;
import java.util.Set;

/**
 * The kind of mechanism a VCC device drives, detected from the block linked to its card row.
 *
 * <p>Each category carries its display labels and colour, whether it needs a paired Governor
 * card, and which {@link com.alsator.vccmk3.model.OutputType outputs} it accepts.
 */
public enum DeviceCategory {
    /**
     * Only the three spin kinds (propeller, gyro bearing and wheel) pass true for
     * requiresGovernor, and the scan rejects a row of these kinds that has no linked governor
     * card.
     */
    PROPELLER("Propeller", "Prop", 0xFF39C8FF, true,
            Set.of(OutputType.RPM_DELTA, OutputType.RPM_SCALE)),
    GYRO_BEARING("Gyro Bearing", "Gyro", 0xFFD4AF37, true,
            Set.of(OutputType.RPM_DELTA, OutputType.RPM_SCALE, OutputType.ANGLE_TARGET, OutputType.ANGLE_OFFSET)),
    WHEEL("Wheel Mount", "Wheel", 0xFF9ACD32, true,
            Set.of(OutputType.RPM_DELTA, OutputType.RPM_SCALE, OutputType.STEER_SIGNAL)),
    CONTROL_SURFACE("Control Surface", "Surf", 0xFF55E0A0, false,
            Set.of(OutputType.ANGLE_TARGET, OutputType.ANGLE_OFFSET)),
    SIGNAL_LINK("Signal Link", "Link", 0xFFFF6B6B, false,
            Set.of(OutputType.SIGNAL_LEVEL, OutputType.TOGGLE_STATE, OutputType.PULSE_EVENT));

    private final String label;
    private final String shortLabel;
    private final int color;
    private final boolean requiresGovernor;
    /**
     * Built with Set.of, so the set is unmodifiable, and acceptedOutputs hands out this same set.
     */
    private final Set<OutputType> accepts;

    DeviceCategory(String label, String shortLabel, int color, boolean requiresGovernor,
            Set<OutputType> accepts) {
        this.label = label;
        this.shortLabel = shortLabel;
        this.color = color;
        this.requiresGovernor = requiresGovernor;
        this.accepts = accepts;
    }

    public String label() {
        return label;
    }

    /** Short form of {@link #label} for narrow displays. */
    public String shortLabel() {
        return shortLabel;
    }

    public int color() {
        return color;
    }

    /** Whether the device must be paired with a Governor card. */
    public boolean requiresGovernor() {
        return requiresGovernor;
    }

    public boolean accepts(OutputType type) {
        // Null is rejected first because a Set.of set throws when asked contains(null).
        return type != null && accepts.contains(type);
    }

    public Set<OutputType> acceptedOutputs() {
        return accepts;
    }

    /** The output a freshly linked device starts with: the most native way to drive it. */
    public OutputType defaultOutput() {
        // Each default is a member of that category's accepts set; for example, WHEEL starts on
        // RPM_DELTA, which its set includes.
        return switch (this) {
            case PROPELLER, WHEEL -> OutputType.RPM_DELTA;
            case GYRO_BEARING -> OutputType.RPM_DELTA;
            case CONTROL_SURFACE -> OutputType.ANGLE_TARGET;
            case SIGNAL_LINK -> OutputType.SIGNAL_LEVEL;
        };
    }

    /** Nullable string lookup for values persisted in saved data, rather than {@link #valueOf}'s throwing contract. */
    public static DeviceCategory safeValueOf(String name, DeviceCategory fallback) {
        if (name == null || name.isEmpty()) {
            return fallback;
        }
        try {
            // Trimming and upper-casing with Locale.ROOT lets a saved " wheel " resolve to WHEEL
            // under any default locale, and an unknown name falls back instead of throwing.
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return fallback;
        }
    }
}
