/*
 * Holds one standing order and decides when it trips. Settings arrive through the setters or load,
 * and a null or unknown enum falls back to its default. When following is on and observeSource has
 * supplied a rule, effectiveThreshold and effectiveComparator use that rule; otherwise the order's
 * own threshold and comparator apply. updateTrip compares each reading against the rule in force,
 * updateDeviceTrip sets the state straight from the device, and both report whether it changed.
 * save writes settings and trip state but not availability or the observed rule, so after load
 * nothing is followed until observeSource is called again.
 */
package com.alsator.pa;

import com.alsator.alarm.annunciator.AlarmSeverity;
import com.alsator.alarm.annunciator.RuleComparator;

import net.minecraft.nbt.CompoundTag;

/**
 * One standing order, server-side: which source the terminal follows, when it speaks, at what
 * severity, and whether it is enabled. Threshold, comparator and deadband drive a trip state
 * with hysteresis.
 */
public final class PaSubscription {

    /** When the order speaks. */
    public enum Discipline {
        /**
         * save writes the serialized name and disciplineByName matches it; renaming it makes saved
         * orders fall back to ON_EVENT.
         */
        ON_DEMAND("on_demand", "On Demand"),
        ON_EVENT("on_event", "On Change"),
        PERIODIC("periodic", "Bulletin");

        private final String serializedName;
        private final String displayName;

        Discipline(String serializedName, String displayName) {
            this.serializedName = serializedName;
            this.displayName = displayName;
        }

        public String getSerializedName() { return serializedName; }
        public String displayName() { return displayName; }
    }

    /** How wordy a report is. */
    public enum Verbosity {
        /**
         * verbosityByName matches these serialized names on load; a name that no longer matches
         * loads as NORMAL.
         */
        TERSE("terse", "Terse"),
        NORMAL("normal", "Normal"),
        FULL("full", "Full");

        private final String serializedName;
        private final String displayName;

        Verbosity(String serializedName, String displayName) {
            this.serializedName = serializedName;
            this.displayName = displayName;
        }

        public String getSerializedName() { return serializedName; }
        public String displayName() { return displayName; }
    }

    private PaBinding binding;
    private Discipline discipline = Discipline.ON_EVENT;
    private Verbosity verbosity = Verbosity.NORMAL;
    private AlarmSeverity severity = AlarmSeverity.NOTICE;
    private RuleComparator comparator = RuleComparator.ABOVE;
    private float threshold = 90.0f;
    private float deadband = 5.0f;
    private boolean enabled = true;

    // Follow: ride the source's own rule instead of holding a private threshold.
    // The rule is pushed in through observeSource.
    private boolean followSource = true;
    /**
     * Current trip state. updateTrip reads it to choose between trips and holds, so each result
     * depends on the previous call.
     */
    private boolean tripped;
    /**
     * Starts true and changes only through updateAvailability; it is not saved.
     */
    private boolean available = true;
    private float followedThreshold;
    private boolean followedAbove = true;
    /**
     * Gates the observed values. followedThreshold and followedAbove are ignored while this is
     * false, which is the case after construction, after load and after clearObservedSource.
     */
    private boolean hasFollowed;

    public PaSubscription(PaBinding binding) {
        this.binding = binding;
    }

    public PaBinding binding() { return binding; }
    public String key() { return binding.key(); }

    public Discipline discipline() { return discipline; }
    public void setDiscipline(Discipline d) { this.discipline = d == null ? Discipline.ON_EVENT : d; }
    public Verbosity verbosity() { return verbosity; }
    public void setVerbosity(Verbosity v) { this.verbosity = v == null ? Verbosity.NORMAL : v; }
    public AlarmSeverity severity() { return severity; }
    public void setSeverity(AlarmSeverity s) { this.severity = s == null ? AlarmSeverity.NOTICE : s; }
    public RuleComparator comparator() { return comparator; }
    public void setComparator(RuleComparator c) { this.comparator = c == null ? RuleComparator.ABOVE : c; }
    public float threshold() { return threshold; }
    public void setThreshold(float t) { this.threshold = t; }
    public float deadband() { return deadband; }
    /**
     * Negative deadbands are clamped to zero, so setDeadband(-2) stores 0; load applies the same
     * clamp.
     */
    public void setDeadband(float h) { this.deadband = Math.max(0f, h); }
    public boolean enabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public boolean followSource() { return followSource; }
    public void setFollowSource(boolean followSource) { this.followSource = followSource; }

    /** The source rule this order rides. */
    public void observeSource(float threshold, boolean above) {
        this.followedThreshold = threshold;
        this.followedAbove = above;
        this.hasFollowed = true;
    }

    /** No rule attached to the source. */
    public void clearObservedSource() {
        this.hasFollowed = false;
    }

    /** The threshold actually being listened to, given where it came from. */
    public float effectiveThreshold() {
        // Example: with an own threshold of 90, following on and observeSource(75, false), the
        // order listens to 75 with BELOW. With following off, or nothing observed, it listens to
        // 90 with its own comparator.
        return followSource && hasFollowed ? followedThreshold : threshold;
    }

    /** The comparator actually applied: the followed rule's direction, or the own comparator. */
    public RuleComparator effectiveComparator() {
        if (followSource && hasFollowed) {
            return followedAbove ? RuleComparator.ABOVE : RuleComparator.BELOW;
        }
        return comparator;
    }

    public boolean isFollowing() { return followSource && hasFollowed; }

    public boolean tripped() { return tripped; }
    public boolean isAvailable() { return available; }

    /** @return true if the availability changed */
    public boolean updateAvailability(boolean available) {
        // Returns whether the value changed, so callers can act on transitions only; two calls
        // with false in a row return true, then false.
        boolean changed = available != this.available;
        this.available = available;
        return changed;
    }

    /** Sets the trip state directly from the device. */
    public boolean updateDeviceTrip(boolean on) {
        boolean changed = on != this.tripped;
        this.tripped = on;
        return changed;
    }

    /**
     * Read the reading against the (possibly followed) rule.
     *
     * @return true if the trip state changed
     */
    public boolean updateTrip(float reading) {
        // An order that is already tripped is tested with holds, and a clear one with trips. Both
        // use the order's own deadband even when the threshold is followed, which gives the
        // hysteresis. The result is true only when the state flips.
        boolean was = tripped;
        RuleComparator comparator = effectiveComparator();
        float th = effectiveThreshold();
        tripped = was
                ? comparator.holds(reading, th, deadband)
                : comparator.trips(reading, th, deadband);
        return tripped != was;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // Uses short keys. load reads the same letters, so a renamed key loads as its default.
        tag.put("B", binding.save());
        tag.putString("D", discipline.getSerializedName());
        tag.putString("V", verbosity.getSerializedName());
        tag.putString("S", severity.getSerializedName());
        tag.putString("C", comparator.getSerializedName());
        tag.putFloat("T", threshold);
        tag.putFloat("H", deadband);
        tag.putBoolean("E", enabled);
        tag.putBoolean("F", followSource);
        tag.putBoolean("Tr", tripped);
        return tag;
    }

    public static PaSubscription load(CompoundTag tag) {
        PaSubscription sub = new PaSubscription(PaBinding.load(tag.getCompound("B")));
        sub.discipline = disciplineByName(tag.getString("D"));
        sub.verbosity = verbosityByName(tag.getString("V"));
        sub.severity = AlarmSeverity.byName(tag.getString("S"));
        sub.comparator = comparatorByName(tag.getString("C"));
        sub.threshold = tag.getFloat("T");
        sub.deadband = Math.max(0f, tag.getFloat("H"));
        // A tag without E loads as enabled; a tag with E uses the stored flag.
        sub.enabled = !tag.contains("E") || tag.getBoolean("E");
        // Subscriptions saved without F follow nothing and keep their own threshold.
        sub.followSource = tag.contains("F") && tag.getBoolean("F");
        // The trip state is restored, so if the order was tripped when saved, the next updateTrip
        // starts from holds.
        sub.tripped = tag.getBoolean("Tr");
        return sub;
    }

    /**
     * Matches the serialized name; an unknown or empty name gives ON_EVENT, as does a missing key,
     * for which getString returns an empty string.
     */
    public static Discipline disciplineByName(String name) {
        for (Discipline d : Discipline.values()) {
            if (d.getSerializedName().equals(name)) return d;
        }
        return Discipline.ON_EVENT;
    }

    public static Verbosity verbosityByName(String name) {
        for (Verbosity v : Verbosity.values()) {
            if (v.getSerializedName().equals(name)) return v;
        }
        return Verbosity.NORMAL;
    }

    /**
     * Unknown comparator names load as ABOVE, the same default a new order gets.
     */
    private static RuleComparator comparatorByName(String name) {
        for (RuleComparator c : RuleComparator.values()) {
            if (c.getSerializedName().equals(name)) return c;
        }
        return RuleComparator.ABOVE;
    }
}
