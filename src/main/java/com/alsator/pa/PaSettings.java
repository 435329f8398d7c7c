/*
 * Holds an announcement computer's tunable settings, with every setter clamping or defaulting its
 * input, and persists them to a CompoundTag under short keys. load routes stored values back
 * through the same setters, so an out-of-range or absent entry lands on a bound or default rather
 * than in the field as written. copy uses that round trip to hand out a detached instance.
 */
package com.alsator.pa;

import net.minecraft.nbt.CompoundTag;

/**
 * The tunable half of an Announcement Computer's state: its scan radius, the
 * speaker's delivery, the bulletin cadence, and the global mute.
 */
public class PaSettings {
    /**
     * Shared bounds for both the scan radius and the hearing range.
     */
    public static final int MIN_RANGE = 4;
    public static final int MAX_RANGE = 32;

    /** Who the PA may address. */
    public enum Audience {
        EVERYONE("everyone", "Everyone"),
        NEARBY("nearby", "Nearby"),
        OWNER("owner", "Owner only");

        private final String serializedName;
        private final String displayName;

        Audience(String serializedName, String displayName) {
            this.serializedName = serializedName;
            this.displayName = displayName;
        }

        public String getSerializedName() {
            return serializedName;
        }

        public String displayName() {
            return displayName;
        }

        public static Audience byName(String name) {
            for (Audience a : values()) {
                if (a.serializedName.equals(name)) return a;
            }
            // Unknown names fall back to NEARBY, which is also the default for a null audience and
            // for a new instance.
            return NEARBY;
        }
    }

    /**
     * Initial values are assigned directly and do not pass through the setters; the scan radius
     * and hearing range start at MAX_RANGE.
     */
    private int scanRadius = 32;
    private int hearingRange = 32;
    private Audience audience = Audience.NEARBY;
    private float volume = 0.8f;
    private float pitch = 1.0f;

    private boolean bulletinEnabled = true;
    private int bulletinIntervalTicks = 6000;   // 5 minutes
    private int bulletinFacts = 3;
    private PaSubscription.Verbosity bulletinVerbosity = PaSubscription.Verbosity.TERSE;

    private boolean muted;

    public int scanRadius() {
        return scanRadius;
    }

    public void setScanRadius(int blocks) {
        // 0 becomes 4 and 50 becomes 32; the hearing range setter below clamps the same way.
        scanRadius = Math.max(MIN_RANGE, Math.min(MAX_RANGE, blocks));
    }

    public int hearingRange() {
        return hearingRange;
    }

    public void setHearingRange(int blocks) {
        hearingRange = Math.max(MIN_RANGE, Math.min(MAX_RANGE, blocks));
    }

    public Audience audience() {
        return audience;
    }

    public void setAudience(Audience value) {
        audience = value == null ? Audience.NEARBY : value;
    }

    public float volume() {
        return volume;
    }

    public void setVolume(float value) {
        // Volume is kept in 0..1 and pitch in 0.5..1.5; for example, a volume of 1.4 is stored as
        // 1.
        volume = Math.max(0f, Math.min(1f, value));
    }

    public float pitch() {
        return pitch;
    }

    public void setPitch(float value) {
        pitch = Math.max(0.5f, Math.min(1.5f, value));
    }

    public boolean bulletinEnabled() {
        return bulletinEnabled;
    }

    public void setBulletinEnabled(boolean value) {
        bulletinEnabled = value;
    }

    public int bulletinIntervalTicks() {
        return bulletinIntervalTicks;
    }

    public void setBulletinIntervalTicks(int ticks) {
        // Values outside 1200..72000 ticks are pulled to the nearer bound; the 6000 default lies
        // inside.
        bulletinIntervalTicks = Math.max(1200, Math.min(72000, ticks));
    }

    public int bulletinFacts() {
        return bulletinFacts;
    }

    public void setBulletinFacts(int value) {
        bulletinFacts = Math.max(1, Math.min(6, value));
    }

    public PaSubscription.Verbosity bulletinVerbosity() {
        return bulletinVerbosity;
    }

    public void setBulletinVerbosity(PaSubscription.Verbosity value) {
        bulletinVerbosity = value == null ? PaSubscription.Verbosity.TERSE : value;
    }

    public boolean muted() {
        return muted;
    }

    public void setMuted(boolean value) {
        muted = value;
    }

    // ------------------------------------------------------------------
    //  Persistence
    // ------------------------------------------------------------------

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Scan", scanRadius);
        tag.putInt("Hear", hearingRange);
        tag.putString("Aud", audience.getSerializedName());
        tag.putFloat("Vol", volume);
        tag.putFloat("Pit", pitch);
        tag.putBoolean("BulOn", bulletinEnabled);
        tag.putInt("BulEvery", bulletinIntervalTicks);
        tag.putInt("BulFacts", bulletinFacts);
        tag.putString("BulV", bulletinVerbosity.getSerializedName());
        tag.putBoolean("Mute", muted);
        return tag;
    }

    public void load(CompoundTag tag) {
        // A null or empty tag leaves every field at its current value; a tag from save is never
        // empty, because save writes all ten keys.
        if (tag == null || tag.isEmpty()) return;
        // An absent Scan or Hear reads as 0 and clamps to MIN_RANGE, not to the default of 32;
        // likewise an absent BulEvery gives 1200 and an absent BulFacts gives 1.
        setScanRadius(tag.getInt("Scan"));
        setHearingRange(tag.getInt("Hear"));
        // Audience.byName turns an unrecognised stored name into NEARBY.
        audience = Audience.byName(tag.getString("Aud"));
        // An absent Vol reads as 0; only Pit and BulOn are checked with contains, so their absence
        // restores 1.0 and true.
        setVolume(tag.getFloat("Vol"));
        setPitch(tag.contains("Pit") ? tag.getFloat("Pit") : 1f);
        bulletinEnabled = !tag.contains("BulOn") || tag.getBoolean("BulOn");
        setBulletinIntervalTicks(tag.getInt("BulEvery"));
        setBulletinFacts(tag.getInt("BulFacts"));
        bulletinVerbosity = PaSubscription.verbosityByName(tag.getString("BulV"));
        // An absent Mute reads as false.
        muted = tag.getBoolean("Mute");
    }

    /** A detached copy, made by a save/load round trip. */
    public PaSettings copy() {
        // load overwrites every default on the new instance, since save always writes each key.
        PaSettings other = new PaSettings();
        other.load(save());
        return other;
    }
}
