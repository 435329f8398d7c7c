/*
 * Part of a block entity that serves as a power panel, managed load, board peer, supply and
 * forecasting source, with goggle readout. The shown helpers read tuning values from the common
 * config, and each catches runtime exceptions from the config read so callers always receive a
 * usable value.
 */
package com.alsator.blockentity;

import com.alsator.ModConfiguration;
import com.alsator.power.FeBoardPeer;
import com.alsator.power.FeForecastingSource;
import com.alsator.power.FeManagedLoad;
import com.alsator.power.FeStudPanel;
import com.alsator.power.FeSupply;
import com.alsator.power.PduLoadModel;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import net.minecraft.world.level.block.entity.BlockEntity;

public class PowerDistributionUnitBE extends BlockEntity implements FeStudPanel, FeManagedLoad, FeBoardPeer, FeSupply, FeForecastingSource, IHaveGoggleInformation {

    // Config reads; each falls back to its default when the config is not available.
    private static int supplyReadIntervalTicks() {
        try {
            // The lower bound of 1 keeps the interval positive, so a configured 0 or negative
            // value becomes one tick.
            return Math.max(1, ModConfiguration.COMMON.pduSupplyReadIntervalTicks.get());
        } catch (RuntimeException e) {
            return 10;
        }
    }

    // Configured as a percentage, returned as a fraction.
    private static float observedDecay() {
        try {
            // Float division turns a configured 98 into 0.98. No clamp is applied here.
            return ModConfiguration.COMMON.pduObservedDecayPct.get() / 100.0f;
        } catch (RuntimeException e) {
            return 0.98f;
        }
    }

    private static int fillTicks() {
        try {
            // Clamped like the read interval, so a configured 0 yields 1.
            return Math.max(1, ModConfiguration.COMMON.pduFillTicks.get());
        } catch (RuntimeException e) {
            return 40;
        }
    }

    // Default tuning with the learn duration taken from the config.
    private static PduLoadModel.Tuning loadModelTuning() {
        PduLoadModel.Tuning tuning = PduLoadModel.Tuning.DEFAULT;
        try {
            // Only the learn duration comes from the config. The other three fields are copied
            // from DEFAULT, so a failed read returns DEFAULT unchanged.
            return new PduLoadModel.Tuning(ModConfiguration.COMMON.pduLearnTicks.get(), tuning.emaAlpha(),
                    tuning.peakDecay(), tuning.maxTracked());
        } catch (RuntimeException e) {
            return tuning;
        }
    }

    private static boolean exportPolicyEnabled() {
        try {
            return ModConfiguration.COMMON.pduExportPolicy.get();
        } catch (RuntimeException e) {
            return true;
        }
    }

    private static boolean coreProtectionEnabled() {
        try {
            return ModConfiguration.COMMON.pduCoreProtection.get();
        } catch (RuntimeException e) {
            return true;
        }
    }

    private static int coreProtectionPct() {
        try {
            // Returned as a whole percentage, so 20 means twenty percent, not 0.2.
            return ModConfiguration.COMMON.pduCoreProtectionPct.get();
        } catch (RuntimeException e) {
            return 20;
        }
    }
}
