/*
 * Holds one module binding (a field key, a mode, a slot or explicit source id, optional source
 * type filter and hints, and a metric label) and round-trips it through a CompoundTag. load copies
 * whichever tag entries exist over the defaults and then calls normalize. normalize maps old key
 * spellings to the canonical names, turns nulls into empty strings, and makes the mode agree with
 * whichever of sourceId or slot is filled. Setters, both constructors and normalize keep every
 * string field non-null, so save and matchesField can call isEmpty and equals without null checks.
 */
package com.alsator.display;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;

/**
 * Custom module binding.
 * Bindings can either preserve explicit source targets or resolve through
 * semantic slots.
 */
public class CustomModuleBinding {
    public static final String PRIMARY_SOURCE = "primarySource";
    public static final String SECONDARY_SOURCE = "secondarySource";
    public static final String SUPPORT_SOURCE = "supportSource";
    public static final String COMPARISON_SOURCE = "comparisonSource";
    public static final String PRIMARY_METRIC = "primaryMetric";
    public static final String SECONDARY_METRIC = "secondaryMetric";
    public static final String STATUS_METRIC = "statusMetric";
    /**
     * Maps older key spellings to the canonical constants, with two aliases both resolving to
     * PRIMARY_SOURCE. Keys not listed pass through unchanged. Map.of throws at class
     * initialisation if the same alias key is added twice.
     */
    private static final Map<String, String> BINDING_KEY_ALIASES = Map.of(
        "primary_source", PRIMARY_SOURCE,
        "secondary_source", SECONDARY_SOURCE,
        "support_source", SUPPORT_SOURCE,
        "comparison_source", COMPARISON_SOURCE,
        "primaryMetricSlot", PRIMARY_METRIC,
        "secondaryMetricSlot", SECONDARY_METRIC,
        "statusMetricSlot", STATUS_METRIC,
        "primary_source_id", PRIMARY_SOURCE
    );

    private String key;
    private Mode mode;
    private String slot;
    private String sourceId;
    private String sourceTypeFilter;
    private String sourceTypeHint;
    // Long.MIN_VALUE means no position hint is set.
    private long sourcePosHint;
    private String metricLabel;

    public CustomModuleBinding() {
        this.key = "";
        this.mode = Mode.SEMANTIC_SLOT;
        this.slot = "";
        this.sourceId = "";
        this.sourceTypeFilter = "";
        this.sourceTypeHint = "";
        this.sourcePosHint = Long.MIN_VALUE;
        this.metricLabel = "";
    }

    /**
     * A null argument yields the same defaults as the no-arg constructor. A null mode in the
     * argument falls back to SEMANTIC_SLOT.
     */
    public CustomModuleBinding(CustomModuleBinding o) {
        this.key = o != null ? safe(o.key) : "";
        this.mode = o != null && o.mode != null ? o.mode : Mode.SEMANTIC_SLOT;
        this.slot = o != null ? safe(o.slot) : "";
        this.sourceId = o != null ? safe(o.sourceId) : "";
        this.sourceTypeFilter = o != null ? safe(o.sourceTypeFilter) : "";
        this.sourceTypeHint = o != null ? safe(o.sourceTypeHint) : "";
        this.sourcePosHint = o != null ? o.sourcePosHint : Long.MIN_VALUE;
        this.metricLabel = o != null ? safe(o.metricLabel) : "";
    }

    public CustomModuleBinding copy() {
        return new CustomModuleBinding(this);
    }

    public String getKey() { return key; }
    public void setKey(String value) { this.key = safe(value); }

    public Mode getMode() { return mode; }
    public void setMode(Mode mode) { this.mode = mode != null ? mode : Mode.SEMANTIC_SLOT; }

    public String getSlot() { return slot; }
    public void setSlot(String value) { this.slot = safe(value); }

    public String getSourceId() { return sourceId; }
    public void setSourceId(String value) { this.sourceId = safe(value); }

    public String getSourceTypeFilter() { return sourceTypeFilter; }
    public void setSourceTypeFilter(String value) { this.sourceTypeFilter = safe(value); }

    public String getSourceTypeHint() { return sourceTypeHint; }
    public void setSourceTypeHint(String value) { this.sourceTypeHint = safe(value); }

    public long getSourcePosHint() { return sourcePosHint; }
    public void setSourcePosHint(long value) { this.sourcePosHint = value; }

    public String getMetricLabel() { return metricLabel; }
    public void setMetricLabel(String value) { this.metricLabel = safe(value); }

    /**
     * An empty key never matches, even when fieldKey is also empty. A null fieldKey returns false.
     */
    public boolean matchesField(String fieldKey) {
        return !key.isEmpty() && key.equals(fieldKey);
    }

    /**
     * Returns true if any field or the mode was rewritten. Strings are normalised before the mode
     * checks, so those checks always see non-null sourceId and slot.
     */
    public boolean normalize() {
        boolean changed = false;

        String normalizedKey = resolveBindingKeyAlias(safe(key));
        if (!normalizedKey.equals(key)) {
            key = normalizedKey;
            changed = true;
        }

        String normalizedSlot = safe(slot);
        if (!normalizedSlot.equals(slot)) {
            slot = normalizedSlot;
            changed = true;
        }

        String normalizedSourceId = safe(sourceId);
        if (!normalizedSourceId.equals(sourceId)) {
            sourceId = normalizedSourceId;
            changed = true;
        }

        String normalizedTypeFilter = safe(sourceTypeFilter);
        if (!normalizedTypeFilter.equals(sourceTypeFilter)) {
            sourceTypeFilter = normalizedTypeFilter;
            changed = true;
        }

        String normalizedTypeHint = safe(sourceTypeHint);
        if (!normalizedTypeHint.equals(sourceTypeHint)) {
            sourceTypeHint = normalizedTypeHint;
            changed = true;
        }

        String normalizedMetricLabel = safe(metricLabel);
        if (!normalizedMetricLabel.equals(metricLabel)) {
            metricLabel = normalizedMetricLabel;
            changed = true;
        }

        // A null mode is inferred from sourceId. For example, null mode with sourceId "x" becomes
        // EXPLICIT_SOURCE.
        if (mode == null) {
            mode = sourceId.isEmpty() ? Mode.SEMANTIC_SLOT : Mode.EXPLICIT_SOURCE;
            changed = true;
        }

        // The mode is switched only when the field it relies on is empty and the other field is
        // filled. For example, EXPLICIT_SOURCE with sourceId "" and slot "primarySource" becomes
        // SEMANTIC_SLOT. When both fields are empty or both are filled, the mode is left as it is.
        if (mode == Mode.EXPLICIT_SOURCE && sourceId.isEmpty() && !slot.isEmpty()) {
            mode = Mode.SEMANTIC_SLOT;
            changed = true;
        } else if (mode == Mode.SEMANTIC_SLOT && slot.isEmpty() && !sourceId.isEmpty()) {
            mode = Mode.EXPLICIT_SOURCE;
            changed = true;
        }

        return changed;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // Key and Mode are always written. The remaining entries are written only when non-empty
        // or, for the position hint, not Long.MIN_VALUE, so load leaves its defaults for anything
        // omitted.
        tag.putString("Key", key);
        tag.putString("Mode", mode.getSerializedName());
        if (!slot.isEmpty()) tag.putString("Slot", slot);
        if (!sourceId.isEmpty()) tag.putString("SourceId", sourceId);
        if (!sourceTypeFilter.isEmpty()) tag.putString("SourceTypeFilter", sourceTypeFilter);
        if (!sourceTypeHint.isEmpty()) tag.putString("SourceTypeHint", sourceTypeHint);
        if (sourcePosHint != Long.MIN_VALUE) tag.putLong("SourcePosHint", sourcePosHint);
        if (!metricLabel.isEmpty()) tag.putString("MetricLabel", metricLabel);
        return tag;
    }

    public static CustomModuleBinding load(CompoundTag tag) {
        CustomModuleBinding binding = new CustomModuleBinding();
        if (tag == null) {
            return binding;
        }

        if (tag.contains("Key")) binding.key = safe(tag.getString("Key"));
        // An unrecognised mode string becomes SEMANTIC_SLOT here. normalize may then switch it to
        // EXPLICIT_SOURCE if only SourceId was stored.
        if (tag.contains("Mode")) binding.mode = Mode.fromSerializedName(tag.getString("Mode"));
        if (tag.contains("Slot")) binding.slot = safe(tag.getString("Slot"));
        if (tag.contains("SourceId")) binding.sourceId = safe(tag.getString("SourceId"));
        if (tag.contains("SourceTypeFilter")) binding.sourceTypeFilter = safe(tag.getString("SourceTypeFilter"));
        if (tag.contains("SourceTypeHint")) binding.sourceTypeHint = safe(tag.getString("SourceTypeHint"));
        if (tag.contains("SourcePosHint")) binding.sourcePosHint = tag.getLong("SourcePosHint");
        if (tag.contains("MetricLabel")) binding.metricLabel = safe(tag.getString("MetricLabel"));

        // Running normalize rewrites stored aliases: a saved Key of "primary_source_id" loads as
        // "primarySource". Its return value is ignored here.
        binding.normalize();
        return binding;
    }

    private static String safe(String value) {
        return value != null ? value : "";
    }

    /**
     * Null becomes "" and then goes through the alias lookup. Any string that is not an alias is
     * returned as it is.
     */
    public static String resolveBindingKeyAlias(String candidate) {
        String id = safe(candidate);
        return BINDING_KEY_ALIASES.getOrDefault(id, id);
    }

    public enum Mode {
        SEMANTIC_SLOT("semantic-slot"),
        EXPLICIT_SOURCE("explicit-source");

        private final String serializedName;

        Mode(String serializedName) {
            this.serializedName = serializedName;
        }

        public String getSerializedName() {
            return serializedName;
        }

        /**
         * Matching is exact and case-sensitive. Null or unknown input falls back to SEMANTIC_SLOT,
         * so this never returns null.
         */
        public static Mode fromSerializedName(String value) {
            for (Mode mode : values()) {
                if (mode.serializedName.equals(value)) {
                    return mode;
                }
            }
            return SEMANTIC_SLOT;
        }
    }
}
