/*
 * Holds an annunciator's output configuration and keeps it valid: enum setters replace null with a
 * default, and numeric setters clamp into fixed ranges. save writes every field to an NBT compound
 * under fixed keys. load rebuilds the settings from that compound, sending each stored number back
 * through its setter and keeping the field default when a key is absent. copy, encode and decode
 * all reuse the same save/load pair, so a copy or a network round trip gives exactly what a reload
 * would. The three nested enums supply display names and wrap-around next cycling.
 */
package com.alsator.alarm.annunciator;

import com.alsator.registry.ModSounds;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * The output settings of an annunciator: horn, particles, audiences, HUD alert, message, redstone
 * output and scan radius. NBT/wire-serialisable via {@link #save()} / {@link #load}.
 *
 * <p>Every numeric is clamped to a sane range by its setter; out-of-range input snaps to the
 * nearest edge and never throws.
 */
public class AnnunciatorSettings {

    // -- sane ranges ----------------------------------------------------------------------------

    /** The default scan radius. */
    public static final int DEFAULT_SCAN_RADIUS = 16;

    /** Smallest and largest scan radius. */
    public static final int MIN_SCAN_RADIUS = 4;

    /**
     * Upper clamp for setScanRadius, so a stored 100 loads as 32.
     */
    public static final int MAX_SCAN_RADIUS = 32;

    /** The largest aerial radius; above {@link #MAX_SCAN_RADIUS}. */
    public static final int MAX_AERIAL_RADIUS = 64;

    /** Stored scan radii below this are replaced by {@link #DEFAULT_SCAN_RADIUS} on load. */
    private static final int LEGACY_SCAN_RADIUS_CEILING = 4;

    // -- fields ---------------------------------------------------------------------------------

    /** The sound the horn plays. */
    public enum Horn {
        ALARM_RING("Alarm Ring"),
        BELL("Bell"),
        NOTE_PLING("Note Pling"),
        ANVIL("Anvil"),
        RAID_HORN("Raid Horn"),
        WITHER("Wither"),
        SILENT("Silent");

        private final String displayName;

        Horn(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        /** The sound to play; {@link #SILENT} maps to the alarm ring sound. */
        public SoundEvent soundEvent() {
            return switch (this) {
                // SILENT and ALARM_RING return the same sound, and only isSilent tells them apart.
                case ALARM_RING, SILENT -> ModSounds.ALARM_RING.get();
                case BELL -> SoundEvents.BELL_BLOCK;
                // Some vanilla sounds are held as registry references, hence value(); the others
                // are plain SoundEvent fields.
                case NOTE_PLING -> SoundEvents.NOTE_BLOCK_PLING.value();
                case ANVIL -> SoundEvents.ANVIL_LAND;
                case RAID_HORN -> SoundEvents.RAID_HORN.value();
                case WITHER -> SoundEvents.WITHER_SPAWN;
            };
        }

        public boolean isSilent() {
            return this == SILENT;
        }

        public Horn next() {
            Horn[] all = values();
            // Wraps after the last constant, so SILENT steps back to ALARM_RING.
            return all[(ordinal() + 1) % all.length];
        }
    }

    /** The particle effect at the horn. */
    public enum Particle {
        NONE("None"),
        SMOKE("Smoke"),
        FLAME("Flame"),
        SOUL_FIRE("Soul Fire"),
        REDSTONE("Redstone"),
        SPARK("Electric Spark");

        private final String displayName;

        Particle(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public Particle next() {
            Particle[] all = values();
            // Wraps, so SPARK steps to NONE; the order of the constants is the cycle order.
            return all[(ordinal() + 1) % all.length];
        }
    }

    /**
     * Who an alert channel reaches: all players, only players near the panel, only the owner, or
     * nobody at all.
     */
    public enum Audience {
        ALL_PLAYERS("All Players"),
        NEARBY_ONLY("Nearby Only"),
        OWNER_ONLY("Owner Only"),
        NOBODY("Nobody");

        private final String displayName;

        Audience(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public Audience next() {
            Audience[] all = values();
            // Wraps, so NOBODY steps to ALL_PLAYERS.
            return all[(ordinal() + 1) % all.length];
        }
    }

    /**
     * For the numeric and boolean fields, these initial values are what load keeps when a key is
     * absent, so changing one changes how tags without that key load.
     */
    private Horn horn = Horn.ALARM_RING;
    private Particle particle = Particle.SMOKE;
    private float volume = 0.7f;
    private float pitch = 1.0f;
    /**
     * Ticks between horn repeats. 40 = 2 s.
     */
    private int hornIntervalTicks = 40;
    /**
     * Block radius the horn is audible from.
     */
    private int hearingRange = 32;
    /**
     * Particle emitters per cloud. 0 = none.
     */
    private int particleCount = 3;
    private Audience hornAudience = Audience.ALL_PLAYERS;

    // -- HUD alert --
    private boolean hudAlert = true;
    private Audience hudAudience = Audience.NEARBY_ONLY;
    /**
     * Block radius for HUD alerts. Default 48.
     */
    private int hudRange = 48;

    // -- message --------------------------------------------------------------------------------
    /**
     * The operator's note, or empty for none.
     */
    private String message = "";

    // -- redstone output ------------------------------------------------------------------------
    /**
     * Whether an active alarm drives the block's redstone output. On by default.
     */
    private boolean redstoneEnabled = true;

    /**
     * Scan radius in blocks, clamped to {@link #MIN_SCAN_RADIUS}..{@link #MAX_SCAN_RADIUS}.
     */
    private int scanRadius = DEFAULT_SCAN_RADIUS;

    // -- accessors ------------------------------------------------------------------------------

    /**
     * The horn sound.
     */
    public Horn getHorn() {
        return horn;
    }

    public void setHorn(Horn h) {
        this.horn = h == null ? Horn.ALARM_RING : h;
    }

    /**
     * The particle effect.
     */
    public Particle getParticle() {
        return particle;
    }

    public void setParticle(Particle p) {
        // Null maps to NONE, whereas load falls back to SMOKE for a missing or unknown name.
        this.particle = p == null ? Particle.NONE : p;
    }

    /**
     * Output volume, 0–1.
     */
    public float getVolume() {
        return volume;
    }

    public void setVolume(float v) {
        // Example: 1.5 stores 1.0, and -0.2 stores 0.
        this.volume = clamp(v, 0f, 1f);
    }

    /**
     * Horn pitch, 0.5–2.0.
     */
    public float getPitch() {
        return pitch;
    }

    public void setPitch(float p) {
        // Example: 0.1 stores 0.5, and 3.0 stores 2.0.
        this.pitch = clamp(p, 0.5f, 2.0f);
    }

    /**
     * Ticks between horn repeats.
     */
    public int getHornIntervalTicks() {
        return hornIntervalTicks;
    }

    public void setHornIntervalTicks(int t) {
        // The int passes through the float clamp and back. The range is 20 to 600 ticks, which is
        // 1 to 30 seconds, so 10 stores 20.
        this.hornIntervalTicks = (int) clamp(t, 20, 600);
    }

    /**
     * The horn repeat interval in seconds.
     */
    public float getHornIntervalSeconds() {
        // Float division keeps fractions, so 30 ticks reads as 1.5.
        return hornIntervalTicks / 20f;
    }

    /**
     * Horn audibility radius in blocks.
     */
    public int getHearingRange() {
        return hearingRange;
    }

    public void setHearingRange(int r) {
        // Clamped to 8..128 blocks; the default of 32 sits inside that range.
        this.hearingRange = (int) clamp(r, 8, 128);
    }

    /**
     * Particle emitters per cloud.
     */
    public int getParticleCount() {
        return particleCount;
    }

    public void setParticleCount(int c) {
        // Clamped to 0..20, where 0 turns the cloud off without changing the particle type.
        this.particleCount = (int) clamp(c, 0, 20);
    }

    /**
     * Who hears the horn.
     */
    public Audience getHornAudience() {
        return hornAudience;
    }

    public void setHornAudience(Audience a) {
        // Null restores ALL_PLAYERS, the field default.
        this.hornAudience = a == null ? Audience.ALL_PLAYERS : a;
    }

    /**
     * Whether the panel shows an alert on the HUD.
     */
    public boolean isHudAlert() {
        return hudAlert;
    }

    public void setHudAlert(boolean b) {
        this.hudAlert = b;
    }

    /**
     * Who sees the HUD alert.
     */
    public Audience getHudAudience() {
        return hudAudience;
    }

    public void setHudAudience(Audience a) {
        this.hudAudience = a == null ? Audience.NEARBY_ONLY : a;
    }

    /**
     * Block radius for HUD alerts.
     */
    public int getHudRange() {
        return hudRange;
    }

    public void setHudRange(int r) {
        // Clamped to 8..256 blocks, wider than the horn's 8..128 hearing range.
        this.hudRange = (int) clamp(r, 8, 256);
    }

    /**
     * The operator's one-line note, or empty for none.
     */
    public String getMessage() {
        return message;
    }

    public void setMessage(String m) {
        // Null is stored as the empty string, which save and load carry as no note.
        this.message = m == null ? "" : m;
    }

    /**
     * Whether an active alarm drives the block's redstone output.
     */
    public boolean isRedstoneEnabled() {
        return redstoneEnabled;
    }

    public void setRedstoneEnabled(boolean b) {
        this.redstoneEnabled = b;
    }

    /**
     * The scan radius, in blocks.
     */
    public int getScanRadius() {
        return scanRadius;
    }

    public void setScanRadius(int r) {
        // Example: 2 stores 4, and 40 stores 32. load treats stored values below 4 differently,
        // before calling this.
        this.scanRadius = (int) clamp(r, MIN_SCAN_RADIUS, MAX_SCAN_RADIUS);
    }

    private static float clamp(float v, float lo, float hi) {
        // Working in float lets the int setters share this helper. Their ranges are small enough
        // that the casts back to int are exact.
        return Math.max(lo, Math.min(hi, v));
    }

    // -- serialisation --------------------------------------------------------------------------

    /**
     * An independent copy with the same values.
     */
    public AnnunciatorSettings copy() {
        // Round-trips through NBT, so the copy shares no state with this object and comes out
        // already clamped.
        return AnnunciatorSettings.load(save());
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        // Enums are written by constant name, which load matches ignoring case; renaming a
        // constant sends old saves to the fallback.
        t.putString("Horn", horn.name());
        t.putString("Particle", particle.name());
        t.putFloat("Volume", volume);
        t.putFloat("Pitch", pitch);
        t.putInt("HornInterval", hornIntervalTicks);
        t.putInt("HearRange", hearingRange);
        t.putInt("ParticleCount", particleCount);
        t.putString("HornAudience", hornAudience.name());
        t.putBoolean("Hud", hudAlert);
        t.putString("HudAudience", hudAudience.name());
        t.putInt("HudRange", hudRange);
        t.putString("Message", message);
        t.putBoolean("Redstone", redstoneEnabled);
        t.putInt("ScanRadius", scanRadius);
        return t;
    }

    public static AnnunciatorSettings load(CompoundTag t) {
        AnnunciatorSettings s = new AnnunciatorSettings();
        // Absent keys read as empty strings, which enumOr maps to these fallbacks.
        s.horn = enumOr(Horn.class, t.getString("Horn"), Horn.ALARM_RING);
        s.particle = enumOr(Particle.class, t.getString("Particle"), Particle.SMOKE);
        // Route loaded numbers through the setters so every one is clamped into a sane range.
        if (t.contains("Volume")) s.setVolume(t.getFloat("Volume"));
        if (t.contains("Pitch")) s.setPitch(t.getFloat("Pitch"));
        if (t.contains("HornInterval")) s.setHornIntervalTicks(t.getInt("HornInterval"));
        if (t.contains("HearRange")) s.setHearingRange(t.getInt("HearRange"));
        if (t.contains("ParticleCount")) s.setParticleCount(t.getInt("ParticleCount"));
        s.hornAudience = enumOr(Audience.class, t.getString("HornAudience"), Audience.ALL_PLAYERS);
        // The booleans are gated because a missing key would otherwise read as false and turn the
        // HUD alert off.
        if (t.contains("Hud")) s.hudAlert = t.getBoolean("Hud");
        s.hudAudience = enumOr(Audience.class, t.getString("HudAudience"), Audience.NEARBY_ONLY);
        if (t.contains("HudRange")) s.setHudRange(t.getInt("HudRange"));
        // Restore the note verbatim — present-but-empty is a valid stored value ("no note"), so no
        // contains() gate is needed (getString already defaults to "").
        s.message = t.getString("Message");
        // Redstone follows the default unless the tag says otherwise.
        if (t.contains("Redstone")) s.redstoneEnabled = t.getBoolean("Redstone");
        if (t.contains("ScanRadius")) {
            int radius = t.getInt("ScanRadius");
            // A stored radius below the floor is replaced by the default.
            if (radius < LEGACY_SCAN_RADIUS_CEILING) {
                radius = DEFAULT_SCAN_RADIUS;
            }
            s.setScanRadius(radius);
        }
        return s;
    }

    private static <E extends Enum<E>> E enumOr(Class<E> type, String name, E fallback) {
        // Null, empty or unmatched names all yield the fallback, so load never throws on a bad
        // enum name.
        if (name == null || name.isEmpty()) return fallback;
        for (E c : type.getEnumConstants()) {
            if (c.name().equalsIgnoreCase(name)) return c;
        }
        return fallback;
    }

    public void encode(FriendlyByteBuf buf) {
        // Sends the full NBT form, so the receiver decodes it through the same clamping load.
        buf.writeNbt(save());
    }

    public static AnnunciatorSettings decode(FriendlyByteBuf buf) {
        CompoundTag t = buf.readNbt();
        // A null tag from the buffer gives all-default settings.
        return t == null ? new AnnunciatorSettings() : load(t);
    }
}
