/*
 * Holds a status tower light's settings and turns a measured value into a severity state. Setters
 * and cycle methods keep two rules after each change: a metric other than AUTO fixes the logic
 * mode to match whether that metric is binary, and the warning and critical thresholds are ordered
 * to suit the threshold direction. The caller passes in a SourceKind, which decides which metrics
 * are offered, and ensureMetricSupported resets a metric the current source cannot provide. The
 * whole state is saved to a CompoundTag by constant name, and the network codec sends that same
 * tag.
 */
package com.alsator.blockentity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

public class StatusTowerLightSettings {

    /**
     * Every threshold write and every load goes through clampThreshold, so stored thresholds
     * always fall within this range.
     */
    private static final float MIN_THRESHOLD = 0.0f;
    private static final float MAX_THRESHOLD = 1_000_000.0f;

    private SourceMode sourceMode = SourceMode.LOCAL;
    private Metric metric = Metric.AUTO;
    private LogicMode logicMode = LogicMode.BINARY;
    private ThresholdDirection thresholdDirection = ThresholdDirection.HIGHER_IS_WORSE;

    /**
     * These defaults already put warning below critical, the order HIGHER_IS_WORSE needs, so a new
     * instance needs no normalising.
     */
    private float warningThreshold = 75.0f;
    private float criticalThreshold = 90.0f;
    private boolean binaryInvert = false;

    /** Colour. {@link Lens#AUTO} = green/amber/red by traffic severity. */
    private Lens lens = Lens.AUTO;
    /** How each state strobes / flows. */
    private AlertStyle alertStyle = AlertStyle.CLASSIC;
    /** Optional alarm tone and the states it sounds for. */
    private Sounder sounder = Sounder.OFF;

    public Lens getLens() {
        return lens;
    }

    public void setLens(Lens lens) {
        this.lens = lens;
    }

    public AlertStyle getAlertStyle() {
        return alertStyle;
    }

    public void setAlertStyle(AlertStyle alertStyle) {
        this.alertStyle = alertStyle;
    }

    public Sounder getSounder() {
        return sounder;
    }

    public void setSounder(Sounder sounder) {
        this.sounder = sounder;
    }

    // ── Source mode ──────────────────────────────────────────────────

    public SourceMode getSourceMode() {
        return sourceMode;
    }

    public void setSourceMode(SourceMode sourceMode) {
        this.sourceMode = sourceMode;
    }

    /**
     * Moves to the next constant through SourceMode.next, wrapping around, and leaves the metric
     * and logic mode as they are.
     */
    public void cycleSourceMode() {
        this.sourceMode = sourceMode.next();
    }

    // ── Metric ───────────────────────────────────────────────────────

    public Metric getMetric() {
        return metric;
    }

    /**
     * Takes any metric without checking it against a SourceKind; normalizeLogicMode then makes the
     * logic mode match it.
     */
    public void setMetric(Metric metric) {
        this.metric = metric;
        normalizeLogicMode();
    }

    /**
     * Steps to the option after the current metric and wraps at the end. With KINETIC_SPEED the
     * options are AUTO, RPM, RUNNING, OVERSTRESSED, so OVERSTRESSED (index 3) becomes (3+1)%4 = 0,
     * which is AUTO. If the current metric is not in the list, say FILL_LEVEL, the index stays 0
     * and the result is RPM.
     */
    public void cycleMetric(SourceKind sourceKind) {
        Metric[] options = getMetricOptions(sourceKind);
        int currentIndex = 0;
        for (int i = 0; i < options.length; i++) {
            if (options[i] == this.metric) {
                currentIndex = i;
                break;
            }
        }
        // options is never empty, because every case in getMetricOptions includes AUTO, so the
        // modulo never divides by zero.
        this.metric = options[(currentIndex + 1) % options.length];
        normalizeLogicMode();
    }

    /**
     * AUTO is in every option list, so this fallback is always valid. Normalising still runs when
     * the metric is kept, which makes a kept non-AUTO metric set the logic mode again.
     */
    public void ensureMetricSupported(SourceKind sourceKind) {
        if (!isMetricSupported(this.metric, sourceKind)) {
            this.metric = Metric.AUTO;
        }
        normalizeLogicMode();
    }

    // ── Logic mode ───────────────────────────────────────────────────

    public LogicMode getLogicMode() {
        return logicMode;
    }

    public boolean isThresholdMode() {
        return logicMode == LogicMode.THRESHOLD;
    }

    /**
     * Stores the mode without normalising. Once a non-AUTO metric is chosen, usesBinaryLogic
     * ignores this value and looks at the metric's binary flag instead.
     */
    public void setLogicMode(LogicMode logicMode) {
        this.logicMode = logicMode;
    }

    public void cycleLogicMode() {
        this.logicMode = logicMode.next();
    }

    public boolean usesAutoLogicSelection() {
        return metric == Metric.AUTO;
    }

    /**
     * A binary metric always means binary logic. Only AUTO lets the stored mode decide, so RPM
     * gives threshold logic even when logicMode is BINARY.
     */
    public boolean usesBinaryLogic() {
        return metric.isBinaryMetric() || (metric == Metric.AUTO && logicMode == LogicMode.BINARY);
    }

    public boolean usesThresholdLogic() {
        return !usesBinaryLogic();
    }

    // ── Threshold direction ──────────────────────────────────────────

    public ThresholdDirection getThresholdDirection() {
        return thresholdDirection;
    }

    /**
     * Changing direction sorts the pair again. With the defaults of 75 and 90, switching to
     * LOWER_IS_WORSE swaps them to warning 90 and critical 75.
     */
    public void setThresholdDirection(ThresholdDirection direction) {
        this.thresholdDirection = direction;
        normalizeThresholdOrder();
    }

    public void cycleThresholdDirection() {
        this.thresholdDirection = thresholdDirection.next();
        normalizeThresholdOrder();
    }

    // ── Thresholds ───────────────────────────────────────────────────

    public float getWarningThreshold() {
        return warningThreshold;
    }

    /**
     * After the swap the new value can end up as the critical threshold. With critical at 90 under
     * HIGHER_IS_WORSE, setting warning to 95 leaves warning 90 and critical 95.
     */
    public void setWarningThreshold(float warningThreshold) {
        this.warningThreshold = clampThreshold(warningThreshold);
        normalizeThresholdOrder();
    }

    public float getCriticalThreshold() {
        return criticalThreshold;
    }

    public void setCriticalThreshold(float criticalThreshold) {
        this.criticalThreshold = clampThreshold(criticalThreshold);
        normalizeThresholdOrder();
    }

    public boolean isBinaryInvert() {
        return binaryInvert;
    }

    public void setBinaryInvert(boolean binaryInvert) {
        this.binaryInvert = binaryInvert;
    }

    /**
     * Both bounds are inclusive and critical is tested first. Under HIGHER_IS_WORSE with warning
     * 75 and critical 90, the value 90 gives CRITICAL, 80 gives WARNING and 74.9 gives NORMAL.
     */
    public StatusTowerLightBE.SignalState thresholdSeverity(float value) {
        if (thresholdDirection == ThresholdDirection.HIGHER_IS_WORSE) {
            if (value >= criticalThreshold) {
                return StatusTowerLightBE.SignalState.CRITICAL;
            }
            return value >= warningThreshold
                    ? StatusTowerLightBE.SignalState.WARNING
                    : StatusTowerLightBE.SignalState.NORMAL;
        }

        // This branch depends on warning being at or above critical, which normalizeThresholdOrder
        // ensures. With warning 30 and critical 10, the value 10 gives CRITICAL, 20 gives WARNING
        // and 31 gives NORMAL.
        if (value <= criticalThreshold) {
            return StatusTowerLightBE.SignalState.CRITICAL;
        }
        return value <= warningThreshold
                ? StatusTowerLightBE.SignalState.WARNING
                : StatusTowerLightBE.SignalState.NORMAL;
    }

    /**
     * Both values are stored before a single reorder, so the caller may pass them in either order
     * and gets the same pair. Setting them one at a time could swap in between.
     */
    public void setThresholds(float warning, float critical) {
        this.warningThreshold = clampThreshold(warning);
        this.criticalThreshold = clampThreshold(critical);
        normalizeThresholdOrder();
    }

    /**
     * Pins the value to the allowed range, so -5 becomes 0 and 2,000,000 becomes 1,000,000.
     */
    private static float clampThreshold(float value) {
        return Math.max(MIN_THRESHOLD, Math.min(MAX_THRESHOLD, value));
    }

    /**
     * For AUTO the chosen logic mode is left alone. Any other metric forces it: RUNNING,
     * OVERSTRESSED and BOOLEAN give BINARY, and every other metric gives THRESHOLD.
     */
    private void normalizeLogicMode() {
        if (metric == Metric.AUTO) {
            return;
        }

        logicMode = metric.isBinaryMetric() ? LogicMode.BINARY : LogicMode.THRESHOLD;
    }

    /**
     * Swaps the pair when it is in the wrong order for the direction. Equal values are never
     * swapped, so warning and critical may be the same number.
     */
    private void normalizeThresholdOrder() {
        if (thresholdDirection == ThresholdDirection.HIGHER_IS_WORSE
                && warningThreshold > criticalThreshold) {
            float temp = warningThreshold;
            warningThreshold = criticalThreshold;
            criticalThreshold = temp;
        }

        if (thresholdDirection == ThresholdDirection.LOWER_IS_WORSE
                && warningThreshold < criticalThreshold) {
            float temp = warningThreshold;
            warningThreshold = criticalThreshold;
            criticalThreshold = temp;
        }
    }

    // ── NBT ──────────────────────────────────────────────────────────

    public CompoundTag save() {
        // Enums are stored by name(), not by ordinal, so reordering constants keeps old saves
        // readable. A renamed constant no longer loads and falls back to its default.
        CompoundTag tag = new CompoundTag();
        tag.putString("SourceMode", sourceMode.name());
        tag.putString("Metric", metric.name());
        tag.putString("LogicMode", logicMode.name());
        tag.putString("ThresholdDirection", thresholdDirection.name());
        tag.putFloat("WarningThreshold", warningThreshold);
        tag.putFloat("CriticalThreshold", criticalThreshold);
        tag.putBoolean("BinaryInvert", binaryInvert);
        tag.putString("Lens", lens.name());
        tag.putString("AlertStyle", alertStyle.name());
        tag.putString("Sounder", sounder.name());
        return tag;
    }

    /**
     * Starts from a default instance and replaces only the fields that parse. A missing or
     * unrecognised name makes valueOf throw, the catch swallows it, and that field keeps its
     * default.
     */
    public static StatusTowerLightSettings load(CompoundTag tag) {
        StatusTowerLightSettings settings = new StatusTowerLightSettings();

        try {
            settings.sourceMode = SourceMode.valueOf(tag.getString("SourceMode"));
        } catch (Exception ignored) {}

        try {
            settings.metric = Metric.valueOf(tag.getString("Metric"));
        } catch (Exception ignored) {}

        try {
            settings.logicMode = LogicMode.valueOf(tag.getString("LogicMode"));
        } catch (Exception ignored) {}

        try {
            settings.thresholdDirection = ThresholdDirection.valueOf(tag.getString("ThresholdDirection"));
        } catch (Exception ignored) {}

        // The contains checks keep the defaults when a key is absent, instead of taking whatever
        // getFloat or getBoolean return for a missing key.
        if (tag.contains("WarningThreshold")) {
            settings.warningThreshold = clampThreshold(tag.getFloat("WarningThreshold"));
        }
        if (tag.contains("CriticalThreshold")) {
            settings.criticalThreshold = clampThreshold(tag.getFloat("CriticalThreshold"));
        }
        if (tag.contains("BinaryInvert")) {
            settings.binaryInvert = tag.getBoolean("BinaryInvert");
        }

        try { settings.lens = Lens.valueOf(tag.getString("Lens")); } catch (Exception ignored) {}
        try { settings.alertStyle = AlertStyle.valueOf(tag.getString("AlertStyle")); }
        catch (Exception ignored) {}
        try { settings.sounder = Sounder.valueOf(tag.getString("Sounder")); }
        catch (Exception ignored) {}

        // Runs only after every field is read, so a saved logic mode that disagrees with the saved
        // metric is overridden, and thresholds saved out of order are swapped.
        settings.normalizeLogicMode();
        settings.normalizeThresholdOrder();
        return settings;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeNbt(save());
    }

    /**
     * A missing tag gives default settings rather than null, so callers always get a usable
     * instance.
     */
    public static StatusTowerLightSettings decode(FriendlyByteBuf buf) {
        CompoundTag tag = buf.readNbt();
        return tag != null ? load(tag) : new StatusTowerLightSettings();
    }

    // ── Source mode enum ─────────────────────────────────────────────

    public enum SourceMode {
        LOCAL("Local"),
        LINKED("Linked");

        private final String displayName;

        SourceMode(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        /**
         * Wraps through the constants by ordinal, so the cycle order is the declaration order.
         */
        public SourceMode next() {
            SourceMode[] values = values();
            return values[(ordinal() + 1) % values.length];
        }
    }

    public enum LogicMode {
        THRESHOLD("Threshold"),
        BINARY("Binary");

        private final String displayName;

        LogicMode(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public LogicMode next() {
            LogicMode[] values = values();
            return values[(ordinal() + 1) % values.length];
        }
    }

    public enum ThresholdDirection {
        HIGHER_IS_WORSE("Higher = worse"),
        LOWER_IS_WORSE("Lower = worse");

        private final String displayName;

        ThresholdDirection(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public ThresholdDirection next() {
            ThresholdDirection[] values = values();
            return values[(ordinal() + 1) % values.length];
        }
    }

    /**
     * The second argument marks a binary metric. Only RUNNING, OVERSTRESSED and BOOLEAN are
     * binary, and this flag drives both normalizeLogicMode and usesBinaryLogic.
     */
    public enum Metric {
        AUTO("Auto", false),
        RUNNING("Running", true),
        OVERSTRESSED("Overstressed", true),
        RPM("RPM", false),
        STRESS_PERCENT("Stress %", false),
        SPARE_CAPACITY("Spare Capacity", false),
        FILL_LEVEL("Fill %", false),
        ITEM_COUNT("Stock / Count", false),
        ITEMS_PER_MIN("Items/min", false),
        FLUID_MB("Fluid Amount", false),
        ENERGY_FILL("Energy %", false),
        ENERGY_STORED("Stored FE", false),
        ENERGY_RATE("FE/t", false),
        HEAT_LEVEL("Heat", false),
        BOOLEAN("Signal", true);

        private final String displayName;
        private final boolean binaryMetric;

        Metric(String displayName, boolean binaryMetric) {
            this.displayName = displayName;
            this.binaryMetric = binaryMetric;
        }

        public String getDisplayName() {
            return displayName;
        }

        public boolean isBinaryMetric() {
            return binaryMetric;
        }
    }

    /**
     * Light colour. {@link #AUTO} means green/amber/red derived from the signal
     * state (traffic colours); anything else is a fixed colour.
     */
    public enum Lens {
        AUTO("Auto (traffic)", 0x000000),
        RED("Red", 0xF2402C),
        AMBER("Amber", 0xFFA61E),
        GREEN("Green", 0x4ADE5A),
        BLUE("Blue", 0x4A8CF0),
        WHITE("White", 0xF2F4F8),
        CYAN("Cyan", 0x3FD8D0);

        /** Traffic colours used when {@link #AUTO} is selected. */
        public static final int AUTO_NORMAL = 0x4ADE5A;
        public static final int AUTO_WARNING = 0xFFA61E;
        public static final int AUTO_CRITICAL = 0xF2402C;

        private final String displayName;
        private final int rgb;

        Lens(String displayName, int rgb) {
            this.displayName = displayName;
            this.rgb = rgb;
        }

        public String getDisplayName() {
            return displayName;
        }

        public int rgb() {
            return rgb;
        }

        public boolean isAuto() {
            return this == AUTO;
        }

        /**
         * The cycle includes AUTO, so stepping past the last fixed colour returns to traffic
         * colours.
         */
        public Lens next() {
            Lens[] values = values();
            return values[(ordinal() + 1) % values.length];
        }
    }

    /** How each alert state strobes. SOLID collapses onto steady burns. */
    public enum AlertStyle {
        CLASSIC("Classic"),
        CALM("Calm"),
        URGENT("Urgent"),
        BEACON("Beacon"),
        SOLID("Solid");

        private final String displayName;

        AlertStyle(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        /** The flash pattern this style uses for a given severity state. */
        public SignalPattern patternFor(StatusTowerLightBE.SignalState state) {
            // SOLID is handled first, so it never reaches the per-state switch below: OFF stays
            // off and every other state burns steady.
            if (this == SOLID) {
                return state == StatusTowerLightBE.SignalState.OFF
                        ? SignalPattern.OFF : SignalPattern.STEADY;
            }
            // The switch expressions must cover every constant, so a new SignalState or AlertStyle
            // constant needs a case here. NORMAL and NO_DATA look the same for every style; only
            // WARNING and CRITICAL differ between styles.
            return switch (state) {
                case OFF -> SignalPattern.OFF;
                case NORMAL -> SignalPattern.STEADY;
                case NO_DATA -> SignalPattern.FAULT;
                case WARNING -> switch (this) {
                    case CLASSIC -> SignalPattern.BLINK;
                    case URGENT -> SignalPattern.FLASH;
                    case CALM -> SignalPattern.PULSE;
                    case BEACON -> SignalPattern.PULSE;
                    case SOLID -> SignalPattern.STEADY;
                };
                case CRITICAL -> switch (this) {
                    case CLASSIC -> SignalPattern.FLASH;
                    case URGENT -> SignalPattern.STROBE;
                    case CALM -> SignalPattern.BLINK;
                    case BEACON -> SignalPattern.ROTATE;
                    case SOLID -> SignalPattern.STEADY;
                };
            };
        }
    }

    /** Optional alarm tone; each step sounds for more alert states. */
    public enum Sounder {
        OFF("Off"),
        CRITICAL("On critical"),
        WARNING("On warning");

        private final String displayName;

        Sounder(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public boolean soundsFor(StatusTowerLightBE.SignalState state) {
            // Each step adds states. CRITICAL sounds only for critical, while WARNING sounds for
            // warning and critical, and neither sounds for NO_DATA or NORMAL.
            return switch (this) {
                case OFF -> false;
                case CRITICAL -> state == StatusTowerLightBE.SignalState.CRITICAL;
                case WARNING -> state == StatusTowerLightBE.SignalState.CRITICAL
                        || state == StatusTowerLightBE.SignalState.WARNING;
            };
        }

        /**
         * Cycles OFF, CRITICAL, WARNING and back to OFF, so each press sounds for more states
         * until it wraps to silent.
         */
        public Sounder next() {
            Sounder[] values = values();
            return values[(ordinal() + 1) % values.length];
        }
    }

    /**
     * Describes what the attached source can report. getMetricOptions maps each kind to the
     * metrics it allows, and cycleMetric and ensureMetricSupported take it as an argument.
     */
    public enum SourceKind {
        NO_SOURCE("No source"),
        AMBIGUOUS("Ambiguous"),
        KINETIC_STRESS("Kinetic (stress)"),
        KINETIC_SPEED("Kinetic (speed)"),
        ITEM_STORAGE("Item storage"),
        FLUID_STORAGE("Fluid storage"),
        ENERGY_STORAGE("Energy storage"),
        PRODUCTION("Throughput"),
        SIGNAL("Signal"),
        UNKNOWN("Unknown");

        private final String displayName;

        SourceKind(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * Searches the list for this kind in order. For NO_SOURCE, AMBIGUOUS and UNKNOWN only AUTO
     * passes.
     */
    public boolean isMetricSupported(Metric metric, SourceKind sourceKind) {
        Metric[] options = getMetricOptions(sourceKind);
        for (Metric option : options) {
            if (option == metric) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a new array on every call, so callers can change the result without affecting later
     * calls. AUTO comes first in every list, which cycleMetric depends on when the current metric
     * is not found, and the exhaustive switch means a new SourceKind needs a case here.
     */
    public Metric[] getMetricOptions(SourceKind sourceKind) {
        Metric[] options = switch (sourceKind) {
            case NO_SOURCE, AMBIGUOUS, UNKNOWN ->
                    new Metric[]{Metric.AUTO};
            case KINETIC_STRESS ->
                    new Metric[]{
                            Metric.AUTO,
                            Metric.STRESS_PERCENT,
                            Metric.SPARE_CAPACITY,
                            Metric.RPM,
                            Metric.RUNNING,
                            Metric.OVERSTRESSED
                    };
            case KINETIC_SPEED ->
                    new Metric[]{
                            Metric.AUTO,
                            Metric.RPM,
                            Metric.RUNNING,
                            Metric.OVERSTRESSED
                    };
            case ITEM_STORAGE ->
                    new Metric[]{
                            Metric.AUTO,
                            Metric.FILL_LEVEL,
                            Metric.ITEM_COUNT,
                            Metric.BOOLEAN
                    };
            case FLUID_STORAGE ->
                    new Metric[]{
                            Metric.AUTO,
                            Metric.FILL_LEVEL,
                            Metric.FLUID_MB,
                            Metric.HEAT_LEVEL,
                            Metric.BOOLEAN
                    };
            case ENERGY_STORAGE ->
                    new Metric[]{
                            Metric.AUTO,
                            Metric.ENERGY_FILL,
                            Metric.ENERGY_STORED,
                            Metric.ENERGY_RATE,
                            Metric.BOOLEAN
                    };
            case PRODUCTION ->
                    new Metric[]{
                            Metric.AUTO,
                            Metric.ITEMS_PER_MIN,
                            Metric.ITEM_COUNT
                    };
            case SIGNAL ->
                    new Metric[]{
                            Metric.AUTO,
                            Metric.BOOLEAN
                    };
        };
        return options;
    }
}
