/*
 * Stores one stress-network reading on a kinetic multimeter stack, under KMReading in CUSTOM_DATA,
 * as a nested compound. The role and state codes defined here are written and read back as single
 * bytes. read returns Reading.empty() when nothing is stored. hasNetwork and loadPercent derive
 * display facts from the stored capacity and state.
 */
package com.alsator.data;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Lightweight point-in-time stress-network container stored in the kinetic multimeter's
 * CUSTOM_DATA component.
 *
 * <p>Gate display logic on {@link #hasNetwork()}.
 */
public final class KineticMultimeterData {
    private static final String KEY = "KMReading";

    /**
     * read passes back whatever byte is stored and does not check it against these role codes.
     */
    public static final byte ROLE_NONE = 0;
    public static final byte ROLE_SOURCE = 1;
    public static final byte ROLE_CONSUMER = 2;

    /**
     * A stored 0 reads back as STATE_NONET, so any reading saved with this state fails hasNetwork.
     */
    public static final byte STATE_NONET = 0;
    public static final byte STATE_OK = 1;
    public static final byte STATE_WARN = 2;
    public static final byte STATE_OVER = 3;

    /**
     * @param time       world gametime of the reading
     * @param rpm        rotation speed
     * @param stressUsed stress in use
     * @param stressCap  stress capacity; 0 means no network
     * @param role       {@link #ROLE_SOURCE}, {@link #ROLE_CONSUMER}, or {@link #ROLE_NONE}
     * @param blockId    identifier of the block read
     * @param state      {@link #STATE_NONET}, {@link #STATE_OK}, {@link #STATE_WARN}, or {@link #STATE_OVER}
     */
    public record Reading(
            long time,
            float rpm,
            float stressUsed,
            float stressCap,
            byte role,
            String blockId,
            byte state
    ) {
        public static Reading empty() {
            return new Reading(0L, 0f, 0f, 0f, ROLE_NONE, "", STATE_NONET);
        }

        /**
         * Both a state other than STATE_NONET and a positive capacity are needed, so a STATE_OK
         * reading with capacity 0 still counts as having no network.
         */
        public boolean hasNetwork() { return state != STATE_NONET && stressCap > 0f; }

        /**
         * The result is not clamped, so 384 used of 256 gives 150; capacity 0 or less returns 0 to
         * avoid dividing by zero.
         */
        public float loadPercent() { return stressCap > 0 ? (stressUsed / stressCap) * 100f : 0f; }
    }

    private KineticMultimeterData() {}

    public static void write(ItemStack stack, Reading reading) {
        // update copies the existing tag, so only KMReading is replaced and other entries stay.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            CompoundTag out = new CompoundTag();
            out.putLong("t", reading.time());
            out.putFloat("rpm", reading.rpm());
            out.putFloat("used", reading.stressUsed());
            out.putFloat("cap", reading.stressCap());
            out.putByte("role", reading.role());
            out.putString("block", reading.blockId());
            out.putByte("state", reading.state());
            tag.put(KEY, out);
        });
    }

    public static boolean has(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data != null && data.copyTag().contains(KEY, Tag.TAG_COMPOUND);
    }

    public static Reading read(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return Reading.empty();
        CompoundTag tag = data.copyTag();
        // Missing inner keys read as 0, which equals ROLE_NONE and STATE_NONET, so a partial
        // compound reads as no network.
        if (!tag.contains(KEY, Tag.TAG_COMPOUND)) return Reading.empty();
        CompoundTag in = tag.getCompound(KEY);
        return new Reading(
                in.getLong("t"),
                in.getFloat("rpm"),
                in.getFloat("used"),
                in.getFloat("cap"),
                in.getByte("role"),
                in.getString("block"),
                in.getByte("state")
        );
    }
}
