/*
 * Holds one alarm's configuration as a mutable object with defaults: its sound, particles,
 * on-screen alert text, who sees or hears the alert, redstone output and scan radius. Numeric
 * setters clamp values into fixed ranges. The three nested enums each supply a wrapping next()
 * that the cycle methods use. save() writes every field into a CompoundTag under short keys, and
 * load() starts from defaults and overwrites only what the tag holds, sending numbers back through
 * the clamping setters. encode/decode only wrap that tag, so the NBT layout is also the network
 * format.
 */
package com.alsator.blockentity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Configuration settings for alarms.
 * Controls what happens when the alarm triggers.
 */
public class AlarmSettings {
    
    /**
     * The order of the constants matters because next() cycles by ordinal. save() stores name(),
     * so renaming a constant makes older saves fall back to the default sound.
     */
    public enum AlarmSound {
        BELL("Bell"),
        NOTE_PLING("Note Pling"),
        ANVIL("Anvil Land"),
        RAID_HORN("Raid Horn"),
        WITHER_SPAWN("Wither Spawn"),
        NONE("Silent");
        
        private final String displayName;
        
        AlarmSound(String displayName) {
            this.displayName = displayName;
        }
        
        public String getDisplayName() {
            return displayName;
        }
        
        public AlarmSound next() {
            AlarmSound[] values = values();
            // Wraps at the end: with six constants, NONE (ordinal 5) gives (5 + 1) % 6 = 0, which
            // is BELL again.
            return values[(this.ordinal() + 1) % values.length];
        }
    }
    
    /**
     * Follows the same ordinal-cycling and name-based storage rules as AlarmSound.
     */
    public enum AlarmParticle {
        SMOKE("Smoke"),
        FLAME("Flame"),
        SOUL_FIRE("Soul Fire"),
        REDSTONE("Redstone Dust"),
        SPARK("Electric Spark"),
        NONE("None");
        
        private final String displayName;
        
        AlarmParticle(String displayName) {
            this.displayName = displayName;
        }
        
        public String getDisplayName() {
            return displayName;
        }
        
        public AlarmParticle next() {
            AlarmParticle[] values = values();
            return values[(this.ordinal() + 1) % values.length];
        }
    }
    
    /**
     * Shared by both soundVisibility and textVisibility, so adding a constant changes the cycle
     * order for both.
     */
    public enum AlertVisibility {
        ALL_PLAYERS("All Players"),
        NEARBY_ONLY("Nearby Only"),
        OWNER_ONLY("Owner Only"),
        NOBODY("Nobody");
        
        private final String displayName;
        
        AlertVisibility(String displayName) {
            this.displayName = displayName;
        }
        
        public String getDisplayName() {
            return displayName;
        }
        
        public AlertVisibility next() {
            AlertVisibility[] values = values();
            return values[(this.ordinal() + 1) % values.length];
        }
    }
    
    // Sound settings
    private AlarmSound sound = AlarmSound.BELL;
    /**
     * These initial values are what load() keeps for any key missing from the tag, and what
     * decode() returns when the buffer holds no tag.
     */
    private float volume = 0.6f;           // 0.0 to 1.0
    private float pitch = 1.8f;            // 0.5 to 2.0
    private int soundIntervalTicks = 60;   // Ticks between sounds (20 = 1 second, 60 = 3 seconds)
    private int hearingRange = 32;         // Blocks - how far the alarm can be heard
    
    // Visual settings
    private AlarmParticle particle = AlarmParticle.SMOKE;
    private int particleCount = 3;         // 0 to 20
    
    // Screen alert settings
    private boolean screenAlert = true;
    /**
     * Never null: the setter maps null to an empty string, and load() reads it only when the key
     * exists.
     */
    private String alertMessage = "";
    
    // Visibility settings
    private AlertVisibility soundVisibility = AlertVisibility.ALL_PLAYERS;
    private AlertVisibility textVisibility = AlertVisibility.NEARBY_ONLY;
    private int textRange = 48;  // Blocks - how far text alerts are visible
    
    // Redstone output
    private boolean redstoneEnabled = true;
    
    // Range for nearby scanning
    private int scanRadius = 8;
    
    // ========================================
    // Getters and Setters
    // ========================================
    
    public AlarmSound getSound() {
        return sound;
    }
    
    public void setSound(AlarmSound sound) {
        this.sound = sound;
    }
    
    public void cycleSound() {
        this.sound = sound.next();
    }
    
    public AlarmParticle getParticle() {
        return particle;
    }
    
    public void setParticle(AlarmParticle particle) {
        this.particle = particle;
    }
    
    public void cycleParticle() {
        this.particle = particle.next();
    }
    
    public float getVolume() {
        return volume;
    }
    
    public void setVolume(float volume) {
        // Out-of-range input is pinned rather than rejected, e.g. 1.5 becomes 1.0 and -0.2 becomes
        // 0.0.
        this.volume = Math.max(0.0f, Math.min(1.0f, volume));
    }
    
    public float getPitch() {
        return pitch;
    }
    
    public void setPitch(float pitch) {
        // Pinned to 0.5–2.0, so 3.0 stores 2.0; the default 1.8 already lies inside the range.
        this.pitch = Math.max(0.5f, Math.min(2.0f, pitch));
    }
    
    /**
     * Get the interval between alarm sounds in ticks.
     * 20 ticks = 1 second.
     */
    public int getSoundIntervalTicks() {
        return soundIntervalTicks;
    }
    
    /**
     * Set the interval between alarm sounds in ticks.
     * Range: 20 (1 second) to 600 (30 seconds)
     */
    public void setSoundIntervalTicks(int ticks) {
        // Clamp to range: 1 second to 30 seconds
        this.soundIntervalTicks = Math.max(20, Math.min(600, ticks));
    }
    
    /**
     * Get the interval as seconds (float).
     */
    public float getSoundIntervalSeconds() {
        // Dividing by 20.0f keeps fractions, e.g. the default 60 ticks gives 3.0 and 50 ticks
        // gives 2.5.
        return soundIntervalTicks / 20.0f;
    }
    
    public int getHearingRange() {
        return hearingRange;
    }
    
    public void setHearingRange(int hearingRange) {
        // Range is 8–128 blocks; a value of 4 is stored as 8.
        this.hearingRange = Math.max(8, Math.min(128, hearingRange));
    }
    
    public int getParticleCount() {
        return particleCount;
    }
    
    public void setParticleCount(int count) {
        // Zero is allowed, and anything above 20 is stored as 20.
        this.particleCount = Math.max(0, Math.min(20, count));
    }
    
    public boolean isScreenAlert() {
        return screenAlert;
    }
    
    public void setScreenAlert(boolean screenAlert) {
        this.screenAlert = screenAlert;
    }
    
    public String getAlertMessage() {
        return alertMessage;
    }
    
    public void setAlertMessage(String message) {
        // Maps null to an empty string so later reads and save() never see null.
        this.alertMessage = message != null ? message : "";
    }
    
    public AlertVisibility getSoundVisibility() {
        return soundVisibility;
    }
    
    public void setSoundVisibility(AlertVisibility visibility) {
        this.soundVisibility = visibility;
    }
    
    public AlertVisibility getTextVisibility() {
        return textVisibility;
    }
    
    public void setTextVisibility(AlertVisibility visibility) {
        this.textVisibility = visibility;
    }
    
    public int getTextRange() {
        return textRange;
    }
    
    public void setTextRange(int textRange) {
        // Range is 8–256 blocks, which is wider than the hearing range's upper limit of 128.
        this.textRange = Math.max(8, Math.min(256, textRange));
    }
    
    public boolean isRedstoneEnabled() {
        return redstoneEnabled;
    }
    
    public void setRedstoneEnabled(boolean enabled) {
        this.redstoneEnabled = enabled;
    }
    
    public int getScanRadius() {
        return scanRadius;
    }
    
    public void setScanRadius(int radius) {
        // Range is 1–8, so the default of 8 is already the maximum.
        this.scanRadius = Math.max(1, Math.min(8, radius));
    }
    
    // ========================================
    // NBT serialization
    // ========================================
    
    public CompoundTag save() {
        // Every key is always written, so a tag from save() passes through load() without falling
        // back to any defaults. Enums are stored by name() rather than ordinal, so reordering
        // constants keeps saves valid.
        CompoundTag tag = new CompoundTag();
        tag.putString("Sound", sound.name());
        tag.putString("Particle", particle.name());
        tag.putFloat("Volume", volume);
        tag.putFloat("Pitch", pitch);
        tag.putInt("SoundInterval", soundIntervalTicks);
        tag.putInt("HearRange", hearingRange);
        tag.putInt("ParticleCount", particleCount);
        tag.putBoolean("ScreenAlert", screenAlert);
        tag.putString("AlertMsg", alertMessage);
        tag.putString("SoundVis", soundVisibility.name());
        tag.putString("TextVis", textVisibility.name());
        tag.putInt("TextRange", textRange);
        tag.putBoolean("Redstone", redstoneEnabled);
        tag.putInt("ScanRadius", scanRadius);
        return tag;
    }
    
    public static AlarmSettings load(CompoundTag tag) {
        AlarmSettings settings = new AlarmSettings();
        
        try {
            // valueOf throws when the name is missing or unknown. The catch leaves the default
            // sound in place instead of failing the whole load.
            settings.sound = AlarmSound.valueOf(tag.getString("Sound"));
        } catch (Exception ignored) {}
        
        try {
            settings.particle = AlarmParticle.valueOf(tag.getString("Particle"));
        } catch (Exception ignored) {}
        
        // The contains guard keeps the default when the key is absent. The setter re-clamps, so an
        // out-of-range stored value is pulled back into range.
        if (tag.contains("Volume")) {
            settings.setVolume(tag.getFloat("Volume"));
        }
        
        if (tag.contains("Pitch")) {
            settings.setPitch(tag.getFloat("Pitch"));
        }
        
        if (tag.contains("SoundInterval")) {
            settings.setSoundIntervalTicks(tag.getInt("SoundInterval"));
        }
        
        if (tag.contains("HearRange")) {
            settings.setHearingRange(tag.getInt("HearRange"));
        }
        
        if (tag.contains("ParticleCount")) {
            settings.setParticleCount(tag.getInt("ParticleCount"));
        }
        
        if (tag.contains("ScreenAlert")) {
            // Assigned directly because a boolean needs no clamping.
            settings.screenAlert = tag.getBoolean("ScreenAlert");
        }
        
        if (tag.contains("AlertMsg")) {
            // Assigned directly; the key check keeps the empty-string default when the key is
            // absent.
            settings.alertMessage = tag.getString("AlertMsg");
        }
        
        try {
            // Unknown names fall back to ALL_PLAYERS here and to NEARBY_ONLY for textVisibility
            // below.
            settings.soundVisibility = AlertVisibility.valueOf(tag.getString("SoundVis"));
        } catch (Exception ignored) {}
        
        try {
            settings.textVisibility = AlertVisibility.valueOf(tag.getString("TextVis"));
        } catch (Exception ignored) {}
        
        if (tag.contains("TextRange")) {
            settings.setTextRange(tag.getInt("TextRange"));
        }
        
        if (tag.contains("Redstone")) {
            settings.redstoneEnabled = tag.getBoolean("Redstone");
        }
        
        if (tag.contains("ScanRadius")) {
            settings.setScanRadius(tag.getInt("ScanRadius"));
        }
        
        return settings;
    }
    
    // ========================================
    // Network serialization
    // ========================================
    
    public void encode(FriendlyByteBuf buf) {
        // Sends the whole NBT snapshot, so any field added to save() and load() travels over the
        // network with no extra code.
        buf.writeNbt(save());
    }
    
    public static AlarmSettings decode(FriendlyByteBuf buf) {
        CompoundTag tag = buf.readNbt();
        // A null tag yields a default instance instead of an exception.
        return tag != null ? load(tag) : new AlarmSettings();
    }
}
