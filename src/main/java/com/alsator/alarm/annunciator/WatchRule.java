/*
 * Holds one configurable alarm rule: its binding, unit, measure, comparator, threshold, deadband,
 * severity, latching and armed flags. Setters normalise null, non-finite and negative input to
 * defaults, so the fields always hold usable values. applyDefaultsFor seeds the threshold and
 * deadband from a metric's defaults and a live reading. Copies can keep or replace the id. save
 * and load round-trip every field through NBT, with fallbacks for missing or unknown values.
 */
package com.alsator.alarm.annunciator;

import com.alsator.data.MetricType;
import com.alsator.display.MetricContract;

import net.minecraft.nbt.CompoundTag;

/**
 * One watched condition: what to read, the threshold, the hysteresis band,
 * and how a trip is reported.
 */
public class WatchRule {

    /** Maximum number of rules. */
    public static final int MAX_RULES = 8;

    /**
     * Final, so a rule's identity changes only by making a copy with copyWithId.
     */
    private final String id;
    private String label;
    private RuleBinding binding;
    private MetricType metricType;
    private RuleMeasure measure;
    private RuleComparator comparator;

    private float threshold;
    /**
     * Width of the hysteresis band handed to the comparator. It is kept at zero or above by the
     * setter and by load.
     */
    private float deadband;

    private AlarmSeverity severity;
    /**
     * Defaults to true in both the constructor and load.
     */
    private boolean latching;

    /** Only an armed rule can annunciate. */
    private boolean armed;

    public WatchRule(String id) {
        this.id = id;
        this.label = "";
        this.binding = RuleBinding.UNBOUND;
        this.metricType = MetricType.GENERIC;
        this.measure = RuleMeasure.LEVEL;
        this.comparator = RuleComparator.ABOVE;
        this.threshold = 0f;
        this.deadband = 0f;
        this.severity = AlarmSeverity.WARNING;
        this.latching = true;
        this.armed = false;
    }

    public String getId() {
        return id;
    }

    /** The player's label, falling back to what the rule watches. */
    public String getLabel() {
        // An empty or null label shows the binding's short label instead, while getRawLabel keeps
        // the empty string for saving.
        return label == null || label.isEmpty() ? binding.shortLabel() : label;
    }

    public String getRawLabel() {
        return label == null ? "" : label;
    }

    public void setLabel(String label) {
        this.label = label == null ? "" : label;
    }

    public RuleBinding getBinding() {
        return binding;
    }

    public void setBinding(RuleBinding binding) {
        this.binding = binding == null ? RuleBinding.UNBOUND : binding;
    }

    public MetricType getMetricType() {
        return metricType;
    }

    public void setMetricType(MetricType metricType) {
        this.metricType = metricType == null ? MetricType.GENERIC : metricType;
    }

    public RuleMeasure getMeasure() {
        return measure;
    }

    public void setMeasure(RuleMeasure measure) {
        this.measure = measure == null ? RuleMeasure.LEVEL : measure;
    }

    public RuleComparator getComparator() {
        return comparator;
    }

    public void setComparator(RuleComparator comparator) {
        this.comparator = comparator == null ? RuleComparator.ABOVE : comparator;
    }

    public float getThreshold() {
        return threshold;
    }

    public void setThreshold(float threshold) {
        // NaN and infinities become 0, so comparisons always see a real number.
        this.threshold = Float.isFinite(threshold) ? threshold : 0f;
    }

    public float getDeadband() {
        return deadband;
    }

    public void setDeadband(float deadband) {
        // Negative values clamp to 0, and non-finite values become 0.
        this.deadband = Float.isFinite(deadband) ? Math.max(0f, deadband) : 0f;
    }

    public AlarmSeverity getSeverity() {
        return severity;
    }

    public void setSeverity(AlarmSeverity severity) {
        // Through this setter, severity is never NORMAL. Null and NORMAL both become WARNING.
        this.severity = severity == null || severity == AlarmSeverity.NORMAL ? AlarmSeverity.WARNING : severity;
    }

    public boolean isLatching() {
        return latching;
    }

    public void setLatching(boolean latching) {
        this.latching = latching;
    }

    public boolean isArmed() {
        return armed;
    }

    public void setArmed(boolean armed) {
        this.armed = armed;
    }

    /** Whether the rule is eligible to annunciate at all. */
    public boolean isLive() {
        // A rule needs to be both armed and bound. An armed rule with no binding stays silent.
        return armed && binding.isBound();
    }

    /**
     * Seeds the metric, threshold, deadband and comparator from the metric's
     * defaults and a current reading.
     */
    public void applyDefaultsFor(MetricType type, float currentValue) {
        this.metricType = type == null ? MetricType.GENERIC : type;
        // defaultAlarm supplies the default threshold in slot 0 and a direction flag in slot 1.
        float[] alarm = MetricContract.defaultAlarm(this.metricType, null);
        float[] range = MetricContract.fixedRange(this.metricType);

        // For a metric with a fixed range, the default threshold is used and the deadband is 2% of
        // the span. A range of 0 to 100 gives a deadband of 2.
        if (range != null) {
            this.threshold = alarm[0];
            this.deadband = Math.abs(range[1] - range[0]) * 0.02f;
        } else {
            // Five percent above the current reading, or the default line when there is none.
            this.threshold = currentValue > 0.001f ? currentValue * 1.05f : alarm[0];
            this.deadband = Math.abs(this.threshold) * 0.02f;
        }
        // A flag above 0.5 picks ABOVE, and anything else picks BELOW. The measure is left
        // unchanged.
        this.comparator = alarm[1] > 0.5f ? RuleComparator.ABOVE : RuleComparator.BELOW;
    }

    /** A duplicate that keeps the identity ({@link #copyWithId}). */
    public WatchRule copy() {
        return copyWithId(id);
    }

    /** A copy under the given id, or this rule's id if none is given. */
    public WatchRule copyWithId(String newId) {
        // A null or empty id keeps this rule's id. The binding record is shared, not rebuilt.
        WatchRule copy = new WatchRule(newId == null || newId.isEmpty() ? id : newId);
        copy.label = label;
        copy.binding = binding;
        copy.metricType = metricType;
        copy.measure = measure;
        copy.comparator = comparator;
        copy.threshold = threshold;
        copy.deadband = deadband;
        copy.severity = severity;
        copy.latching = latching;
        copy.armed = armed;
        return copy;
    }

    /** The label, comparator symbol and formatted threshold. */
    public String describe() {
        // For example, "Bank Charge ≥ " followed by the threshold formatted in the rule's unit.
        return getLabel() + " " + comparator.symbol() + " " + formatValue(threshold);
    }

    /** Formats a value in this rule's own unit and measure, since a rate and a level share a quantity but not a unit. */
    public String formatValue(float value) {
        // The null check keeps formatting from failing even if the field was never set through the
        // setter.
        return (metricType == null ? MetricType.GENERIC : metricType).formatValue(value)
                + measure.unitSuffix();
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Id", id);
        tag.putString("Label", getRawLabel());
        tag.put("Binding", binding.save());
        // Saved by enum constant name, which parseMetric reads back with valueOf.
        tag.putString("Metric", metricType.name());
        tag.putString("Measure", measure.getSerializedName());
        tag.putString("Comparator", comparator.getSerializedName());
        tag.putFloat("Threshold", threshold);
        tag.putFloat("Deadband", deadband);
        tag.putString("Severity", severity.getSerializedName());
        tag.putBoolean("Latching", latching);
        tag.putBoolean("Armed", armed);
        return tag;
    }

    public static WatchRule load(CompoundTag tag) {
        WatchRule rule = new WatchRule(tag.getString("Id"));
        rule.label = tag.getString("Label");
        // Without a Binding tag, the rule stays UNBOUND from the constructor.
        if (tag.contains("Binding")) {
            rule.binding = RuleBinding.load(tag.getCompound("Binding"));
        }
        rule.metricType = parseMetric(tag.getString("Metric"));
        rule.measure = RuleMeasure.byName(tag.getString("Measure"));
        rule.comparator = RuleComparator.byName(tag.getString("Comparator"));
        rule.threshold = tag.getFloat("Threshold");
        rule.deadband = Math.max(0f, tag.getFloat("Deadband"));
        rule.severity = AlarmSeverity.byName(tag.getString("Severity"));
        // A missing Latching key loads as true, matching the constructor default.
        rule.latching = !tag.contains("Latching") || tag.getBoolean("Latching");
        // A missing Armed key loads as false, so such rules come back disarmed.
        rule.armed = tag.getBoolean("Armed");
        return rule;
    }

    private static MetricType parseMetric(String name) {
        try {
            // An empty or unknown name makes valueOf throw, and the rule then falls back to
            // GENERIC.
            return MetricType.valueOf(name);
        } catch (IllegalArgumentException ignored) {
            return MetricType.GENERIC;
        }
    }
}
