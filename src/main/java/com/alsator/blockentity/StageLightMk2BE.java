/*
 * Extends the stage light by returning larger peak, maximum and tracking ranges, choosing between
 * two sets with a beacon-upgrade flag. Toggling the flag runs the current settings through
 * applyConfig again under the new ranges. The flag is saved and read along with the parent's data.
 */
package com.alsator.blockentity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Stage Light Mk2: the stage light with longer ranges, extended further when the
 * beacon upgrade is installed.
 */
public class StageLightMk2BE extends StageLightBE {

    public static final int MK2_PEAK_RANGE = 64;
    public static final int MK2_MAX_RANGE = 128;
    public static final int MK2_TRACKING_RANGE = 160;

    /** Ranges with the beacon upgrade installed. */
    public static final int BEACON_PEAK_RANGE = 128;
    public static final int BEACON_MAX_RANGE = 256;
    public static final int BEACON_TRACKING_RANGE = 256;

    /**
     * Chooses which range set the three getters return. Persisted under BeaconUpgrade.
     */
    private boolean beaconUpgrade;

    public StageLightMk2BE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override public int getPeakRange() { return beaconUpgrade ? BEACON_PEAK_RANGE : MK2_PEAK_RANGE; }
    @Override public int getMaxRange() { return beaconUpgrade ? BEACON_MAX_RANGE : MK2_MAX_RANGE; }
    @Override public int getTrackingRange() { return beaconUpgrade ? BEACON_TRACKING_RANGE : MK2_TRACKING_RANGE; }

    public boolean hasBeaconUpgrade() {
        return beaconUpgrade;
    }

    /** Toggles the upgrade and reapplies the current settings against the new ranges. */
    public void setBeaconUpgrade(boolean on) {
        // Setting the same value does nothing and skips the reapply.
        if (beaconUpgrade == on) return;
        beaconUpgrade = on;
        // Every current setting goes back through applyConfig while the getters already return the
        // new ranges.
        applyConfig(getPan(), getTilt(), getRange(), getBrightness(), getFocus(), getTint(),
            isBeamVisible(), isVolumetric(), getBeamWidth(), getLightSpread(), getEffect(), getEffectSpeed());
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider provider, boolean clientPacket) {
        super.write(tag, provider, clientPacket);
        tag.putBoolean("BeaconUpgrade", beaconUpgrade);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider provider, boolean clientPacket) {
        // Read before super.read, so the range getters already reflect the upgrade while the
        // parent reads its settings.
        beaconUpgrade = tag.getBoolean("BeaconUpgrade");
        super.read(tag, provider, clientPacket);
    }
}
