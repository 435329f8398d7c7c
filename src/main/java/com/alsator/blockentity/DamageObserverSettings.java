/*
 * Holds one observer's configuration: a display name, watch mode, category, area radius, a weapon
 * governor mapping and two inversion flags. Values move between three forms: an NBT tag through
 * save and load, a network buffer through encode and decode, and separate instances through copy.
 * Both load and decode pass the name and radius through their setters, so a blank name becomes
 * "Hull Zone" and a radius outside 1 to 6 is clamped. The buffer carries no field names, so encode
 * and decode must keep their fields in the same order.
 */
package com.alsator.blockentity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;

public class DamageObserverSettings {
    public enum WatchMode {
        SINGLE_BLOCK("create_stats.damage_observer.watch_mode.single_block"),
        LOCAL_AREA("create_stats.damage_observer.watch_mode.local_area"),
        BEHIND_BOX("create_stats.damage_observer.watch_mode.behind_box");

        private final String translationKey;

        WatchMode(String translationKey) {
            this.translationKey = translationKey;
        }

        public String getDisplayName() {
            // Resolves the translation key each time it is called rather than caching the text.
            return Component.translatable(translationKey).getString();
        }

        public WatchMode next() {
            WatchMode[] values = values();
            // Wraps to the first constant after the last: BEHIND_BOX has ordinal 2, and (2 + 1) %
            // 3 = 0 gives SINGLE_BLOCK. Reordering the constants changes the cycle order.
            return values[(ordinal() + 1) % values.length];
        }
    }

    public enum ObserverCategory {
        HULL("create_stats.damage_observer.category.hull"),
        LIFT("create_stats.damage_observer.category.lift"),
        POWER("create_stats.damage_observer.category.power"),
        WEAPONS("create_stats.damage_observer.category.weapons"),
        CONTROL("create_stats.damage_observer.category.control"),
        CARGO("create_stats.damage_observer.category.cargo");

        private final String translationKey;

        ObserverCategory(String translationKey) {
            this.translationKey = translationKey;
        }

        public String getDisplayName() {
            return Component.translatable(translationKey).getString();
        }

        public ObserverCategory next() {
            ObserverCategory[] values = values();
            return values[(ordinal() + 1) % values.length];
        }
    }

    public enum WeaponGovernorMapping {
        A_YAW_B_PITCH("create_stats.damage_observer.gov_map.yaw_pitch"),
        A_PITCH_B_YAW("create_stats.damage_observer.gov_map.pitch_yaw");

        private final String translationKey;

        WeaponGovernorMapping(String translationKey) {
            this.translationKey = translationKey;
        }

        public String getDisplayName() {
            return Component.translatable(translationKey).getString();
        }

        public WeaponGovernorMapping next() {
            WeaponGovernorMapping[] values = values();
            return values[(ordinal() + 1) % values.length];
        }
    }

    /**
     * The setter falls back to the same "Hull Zone" literal, so the two should stay in step.
     */
    private String observerName = "Hull Zone";
    private WatchMode watchMode = WatchMode.SINGLE_BLOCK;
    private ObserverCategory category = ObserverCategory.HULL;
    /**
     * Kept within 1 to 6 by setAreaRadius, which load and decode both use.
     */
    private int areaRadius = 1;
    private WeaponGovernorMapping weaponGovernorMapping = WeaponGovernorMapping.A_YAW_B_PITCH;
    private boolean weaponYawInverted = false;
    private boolean weaponPitchInverted = false;

    /**
     * Every field is a String, an enum or a primitive, so copying field by field gives an
     * independent instance. A new field must be added here as well as to save, load, encode and
     * decode.
     */
    public DamageObserverSettings copy() {
        DamageObserverSettings copy = new DamageObserverSettings();
        copy.observerName = this.observerName;
        copy.watchMode = this.watchMode;
        copy.category = this.category;
        copy.areaRadius = this.areaRadius;
        copy.weaponGovernorMapping = this.weaponGovernorMapping;
        copy.weaponYawInverted = this.weaponYawInverted;
        copy.weaponPitchInverted = this.weaponPitchInverted;
        return copy;
    }

    public String getObserverName() { return observerName; }
    public void setObserverName(String observerName) {
        // A null or whitespace-only name trims to nothing and takes the default: "  Bow  " becomes
        // "Bow", and "   " becomes "Hull Zone".
        String trimmed = observerName == null ? "" : observerName.trim();
        this.observerName = trimmed.isEmpty() ? "Hull Zone" : trimmed;
    }

    public WatchMode getWatchMode() { return watchMode; }
    public void cycleWatchMode() { watchMode = watchMode.next(); }

    public ObserverCategory getCategory() { return category; }
    public void cycleCategory() { category = category.next(); }

    public int getAreaRadius() { return areaRadius; }
    /**
     * Clamps to 1..6. For example, 0 becomes 1, 9 becomes 6 and 4 stays 4.
     */
    public void setAreaRadius(int areaRadius) { this.areaRadius = Math.max(1, Math.min(6, areaRadius)); }

    public WeaponGovernorMapping getWeaponGovernorMapping() { return weaponGovernorMapping; }
    public void cycleWeaponGovernorMapping() { weaponGovernorMapping = weaponGovernorMapping.next(); }

    public boolean isWeaponYawInverted() { return weaponYawInverted; }
    public void toggleWeaponYawInverted() { weaponYawInverted = !weaponYawInverted; }

    public boolean isWeaponPitchInverted() { return weaponPitchInverted; }
    public void toggleWeaponPitchInverted() { weaponPitchInverted = !weaponPitchInverted; }

    /**
     * Yaw negates the input before the inversion flag is applied. With no inversion, 16 gives -16;
     * when inverted, 16 gives 16. Integer.MIN_VALUE negates to itself.
     */
    public int mapYawGovernorRpm(int rpm) {
        int signed = -rpm;
        return weaponYawInverted ? -signed : signed;
    }

    /**
     * Pitch passes the input through unless inverted. With no inversion, 16 gives 16; when
     * inverted, 16 gives -16.
     */
    public int mapPitchGovernorRpm(int rpm) {
        int signed = rpm;
        return weaponPitchInverted ? -signed : signed;
    }

    /**
     * Enums are stored by name, so reordering constants does not disturb saved data.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("ObserverName", observerName);
        tag.putString("WatchMode", watchMode.name());
        tag.putString("Category", category.name());
        tag.putInt("AreaRadius", areaRadius);
        tag.putString("WeaponGovernorMapping", weaponGovernorMapping.name());
        tag.putBoolean("WeaponYawInverted", weaponYawInverted);
        tag.putBoolean("WeaponPitchInverted", weaponPitchInverted);
        return tag;
    }

    /**
     * Starts from constructor defaults. An absent or unknown enum name makes valueOf throw, and
     * the exception is swallowed, so that field keeps its default. The radius and flags are read
     * only when their key is present. An absent name reads as blank and falls back through
     * setObserverName.
     */
    public static DamageObserverSettings load(CompoundTag tag) {
        DamageObserverSettings settings = new DamageObserverSettings();
        settings.setObserverName(tag.getString("ObserverName"));
        try { settings.watchMode = WatchMode.valueOf(tag.getString("WatchMode")); } catch (Exception ignored) {}
        try { settings.category = ObserverCategory.valueOf(tag.getString("Category")); } catch (Exception ignored) {}
        if (tag.contains("AreaRadius")) settings.setAreaRadius(tag.getInt("AreaRadius"));
        try { settings.weaponGovernorMapping = WeaponGovernorMapping.valueOf(tag.getString("WeaponGovernorMapping")); } catch (Exception ignored) {}
        if (tag.contains("WeaponYawInverted")) settings.weaponYawInverted = tag.getBoolean("WeaponYawInverted");
        if (tag.contains("WeaponPitchInverted")) settings.weaponPitchInverted = tag.getBoolean("WeaponPitchInverted");
        return settings;
    }

    public void encode(FriendlyByteBuf buf) {
        // The name is limited to 48 characters on the buffer, and decode reads with the same
        // limit.
        buf.writeUtf(observerName, 48);
        // writeEnum sends the ordinal, so both ends need the same constant order.
        buf.writeEnum(watchMode);
        buf.writeEnum(category);
        buf.writeVarInt(areaRadius);
        buf.writeEnum(weaponGovernorMapping);
        buf.writeBoolean(weaponYawInverted);
        buf.writeBoolean(weaponPitchInverted);
    }

    public static DamageObserverSettings decode(FriendlyByteBuf buf) {
        DamageObserverSettings settings = new DamageObserverSettings();
        settings.setObserverName(buf.readUtf(48));
        settings.watchMode = buf.readEnum(WatchMode.class);
        settings.category = buf.readEnum(ObserverCategory.class);
        // The radius is clamped again on receipt. The enum and boolean fields are taken as sent.
        settings.setAreaRadius(buf.readVarInt());
        settings.weaponGovernorMapping = buf.readEnum(WeaponGovernorMapping.class);
        settings.weaponYawInverted = buf.readBoolean();
        settings.weaponPitchInverted = buf.readBoolean();
        return settings;
    }
}
