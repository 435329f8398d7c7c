/*
 * Enumerates craft profiles, each with a serialized id, a display label and a short hint line;
 * isGround marks the two ground profiles and byOrdinal turns a stored index back into a profile.
 */
package com.alsator.vccmk2;

import net.minecraft.util.StringRepresentable;

/** Craft profili — kimlik, etiket ve kısa açıklama. */
public enum VccMk2CraftProfile implements StringRepresentable {
    AIRSHIP  ("airship",   "Airship",   "lift + thrust"),
    MULTIROTOR("multirotor","Multirotor","quad / hexa"),
    PLANE    ("plane",     "Plane",     "wings + surfaces"),
    VTOL     ("vtol",      "VTOL",      "hover -> forward"),
    OTOMOBIL ("otomobil",  "Otomobil",  "4+ wheel car"),
    TANK     ("tank",      "Tank",      "differential"),
    BOAT     ("boat",      "Boat",      "thrust + yaw"),
    CUSTOM   ("custom",    "Custom",    "you decide");

    private final String id, label, sub;

    VccMk2CraftProfile(String id, String label, String sub) {
        this.id = id; this.label = label; this.sub = sub;
    }

    @Override
    public String getSerializedName() { return id; }

    public String label() { return label; }
    /** Alt satır açıklaması. */
    public String sub() { return sub; }

    /** Yer taşıtı profilleri: otomobil ve tank. */
    public boolean isGround() { return this == OTOMOBIL || this == TANK; }

    /** Sıra numarasından profil; geçersiz sırada AIRSHIP döner. */
    public static VccMk2CraftProfile byOrdinal(int i) {
        VccMk2CraftProfile[] v = values();
        // Declaration order is the index, so 6 gives BOAT while -1 or 8 give AIRSHIP; reordering
        // the constants changes what stored indices mean.
        return i < 0 || i >= v.length ? AIRSHIP : v[i];
    }
}
