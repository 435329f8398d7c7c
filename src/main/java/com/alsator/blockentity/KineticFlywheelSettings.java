/*
 * Holds two flywheel settings, whether discharge is armed and a low-reserve percentage. Moves them
 * through NBT, and the same NBT carries them over a network buffer.
 */
package com.alsator.blockentity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Persistierte Einstellungen des Schwungrads: Entladung scharf und untere Reserve in Prozent.
 */
public class KineticFlywheelSettings {
    private boolean dischargeArmed = true;
    private float lowReservePct = 15f;

    public boolean isDischargeArmed() {
        return dischargeArmed;
    }

    public void setDischargeArmed(boolean armed) {
        dischargeArmed = armed;
    }

    public float getLowReservePct() {
        return lowReservePct;
    }

    public void setLowReservePct(float pct) {
        // Every write path clamps to 0..90, so 120 becomes 90 and -5 becomes 0.
        lowReservePct = Math.max(0f, Math.min(90f, pct));
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("DischargeArmed", dischargeArmed);
        tag.putFloat("LowReservePct", lowReservePct);
        return tag;
    }

    public static KineticFlywheelSettings load(CompoundTag tag) {
        KineticFlywheelSettings s = new KineticFlywheelSettings();
        // Missing keys keep the defaults of armed and 15%. The percentage goes through the setter,
        // so stored values are clamped too.
        if (tag.contains("DischargeArmed")) s.dischargeArmed = tag.getBoolean("DischargeArmed");
        if (tag.contains("LowReservePct")) s.setLowReservePct(tag.getFloat("LowReservePct"));
        return s;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeNbt(save());
    }

    public static KineticFlywheelSettings decode(FriendlyByteBuf buf) {
        CompoundTag tag = buf.readNbt();
        // A buffer without a tag yields default settings instead of null.
        return tag != null ? load(tag) : new KineticFlywheelSettings();
    }
}
