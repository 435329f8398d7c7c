/*
 * Turns a block entity that an instrument is bound to into a SourceReadout: a display label, a
 * SourceKind category, and an ordered map of metric samples keyed by id. resolveWallMountedBinding
 * and normalizeLocalBinding first pick the block to read, redirecting multi-block tanks and vaults
 * to their controller. readSource then offers the block to each available compat helper in a fixed
 * order and falls back to readBaseSource, which matches known block types and then generic item,
 * fluid, power and energy capabilities. The supports* predicates decide which blocks may be
 * auto-read, and classifyLinkedSource infers a category from metric ids or a name when only those
 * are known.
 */
package com.alsator.util;

import com.alsator.blockentity.AutoTransmissionClutchBE;
import com.alsator.blockentity.BatteryControllerBE;
import com.alsator.blockentity.CableBE;
import com.alsator.blockentity.IndoorCableBE;
import com.alsator.blockentity.InductionHeaterBE;
import com.alsator.blockentity.KineticFlywheelBE;
import com.alsator.blockentity.PowerConnectorBE;
import com.alsator.blockentity.PowerDistributionUnitBE;
import com.alsator.blockentity.PowerMeterBE;
import com.alsator.blockentity.SafetyClutchBE;
import com.alsator.blockentity.SwitchBE;
import com.alsator.compat.CreateAdditionCompat;
import com.alsator.compat.CreateAdditionCompatHelper;
import com.alsator.compat.DieselCompat;
import com.alsator.compat.DieselCompatHelper;
import com.alsator.compat.ElectroEnergeticsCompat;
import com.alsator.compat.ElectroEnergeticsCompatHelper;
import com.alsator.compat.NewAgeCompat;
import com.alsator.compat.NewAgeCompatHelper;
import com.alsator.compat.SimulatedCompat;
import com.alsator.compat.SimulatedCompatHelper;
import com.alsator.data.MetricType;
import com.alsator.display.StatsDisplayTarget;
import com.alsator.netscan.NetscanHost;
import com.simibubi.create.content.fluids.tank.BoilerData;
import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.gauge.SpeedGaugeBlockEntity;
import com.simibubi.create.content.kinetics.gauge.StressGaugeBlockEntity;
import com.simibubi.create.content.logistics.vault.ItemVaultBlockEntity;
import com.simibubi.create.content.redstone.thresholdSwitch.ThresholdSwitchBlockEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Static-only utility; the private constructor below keeps it from being instantiated.
 */
public final class InstrumentSourceHelper {
    private InstrumentSourceHelper() {
    }

    /**
     * Returns null when no block entity sits on the side the instrument is attached to, so callers
     * must treat a missing binding as "nothing to read".
     */
    public static @Nullable LocalBinding resolveWallMountedBinding(Level level, BlockPos instrumentPos, Direction attachedFace) {
        // The instrument touches the target from the opposite side, so capability lookups use that
        // face: attached to NORTH means the target lies north and is queried through its SOUTH
        // face.
        Direction accessFace = attachedFace.getOpposite();
        BlockPos targetPos = instrumentPos.relative(attachedFace);
        BlockEntity targetBlockEntity = level.getBlockEntity(targetPos);
        if (targetBlockEntity == null) {
            return null;
        }
        return normalizeLocalBinding(targetPos, targetBlockEntity, accessFace);
    }

    /**
     * Never returns null; when a block is not part of a multi-block, or has no controller, the
     * binding keeps the original position and block entity.
     */
    public static LocalBinding normalizeLocalBinding(BlockPos targetPos, BlockEntity targetBlockEntity, Direction accessFace) {
        if (targetBlockEntity instanceof FluidTankBlockEntity tank) {
            // A tank segment without a controller is not redirected here and falls through to the
            // final return, bound to the segment itself.
            FluidTankBlockEntity controller = tank.getControllerBE();
            if (controller != null) {
                return new LocalBinding(controller.getBlockPos(), controller, accessFace);
            }
        }
        if (targetBlockEntity instanceof ItemVaultBlockEntity vault) {
            // Unlike the tank case, a vault always takes this branch, using itself when it has no
            // controller.
            ItemVaultBlockEntity controller = vault.getControllerBE() != null ? vault.getControllerBE() : vault;
            return new LocalBinding(controller.getBlockPos(), controller, accessFace);
        }
        // The access face is passed through unchanged in every branch, even when the position
        // moves to a controller.
        return new LocalBinding(targetPos, targetBlockEntity, accessFace);
    }

    /**
     * Convenience overload with no selected detail items, so item readouts carry only the per-type
     * entries found in the inventory.
     */
    public static SourceReadout readSource(BlockEntity blockEntity, @Nullable Direction accessFace) {
        return readSource(blockEntity, accessFace, List.of());
    }

    /**
     * Compat helpers are asked in a fixed order and the first non-null readout wins, so a block
     * claimed by an earlier integration is never seen by later ones or by the base reader.
     */
    public static SourceReadout readSource(BlockEntity blockEntity, @Nullable Direction accessFace, Collection<ItemStack> selectedDetailItems) {
        if (ElectroEnergeticsCompat.isAvailable()) {
            SourceReadout eeReadout = ElectroEnergeticsCompatHelper.readSource(blockEntity);
            if (eeReadout != null) {
                return eeReadout;
            }
        }
        if (DieselCompat.isAvailable()) {
            SourceReadout dieselReadout = DieselCompatHelper.readSource(blockEntity, accessFace);
            if (dieselReadout != null) {
                return dieselReadout;
            }
        }
        if (CreateAdditionCompat.isAvailable()) {
            SourceReadout createAdditionReadout = CreateAdditionCompatHelper.readSource(blockEntity, accessFace, selectedDetailItems);
            if (createAdditionReadout != null) {
                return createAdditionReadout;
            }
        }
        if (NewAgeCompat.isAvailable()) {
            SourceReadout newAgeReadout = NewAgeCompatHelper.readSource(blockEntity, accessFace, selectedDetailItems);
            if (newAgeReadout != null) {
                return newAgeReadout;
            }
        }

        // The base readout is computed before the Simulated check because it is returned whenever
        // that integration is absent or declines the block.
        SourceReadout baseReadout = readBaseSource(blockEntity, accessFace, selectedDetailItems);
        if (!SimulatedCompat.isAvailable()) {
            return baseReadout;
        }

        // Simulated is consulted last and, when it returns a readout, that readout replaces the
        // base one outright rather than being merged into it.
        SourceReadout simulatedReadout = SimulatedCompatHelper.readSource(blockEntity, accessFace, selectedDetailItems);
        return simulatedReadout != null ? simulatedReadout : baseReadout;
    }

    /**
     * The instanceof checks run from the most specific block types down to the general
     * KineticBlockEntity branch, then to capability lookups; any specific type that is also a
     * KineticBlockEntity would otherwise land in the generic kinetic branch. The first matching
     * branch returns, and the map preserves the order in which samples were first put.
     */
    public static SourceReadout readBaseSource(BlockEntity blockEntity, @Nullable Direction accessFace, Collection<ItemStack> selectedDetailItems) {
        Map<String, MetricSample> metrics = new LinkedHashMap<>();
        if (blockEntity instanceof StressGaugeBlockEntity gauge) {
            // dialTarget is scaled by 100 to a percentage; if the network supports a stress
            // readout, putKineticMetrics below replaces this stress_pct with the network value,
            // while the key keeps its first position in the map.
            putSample(metrics, "stress_pct", "Stress %", gauge.dialTarget * 100f, MetricType.STRESS_PERCENT);
            putKineticMetrics(metrics, gauge);
            float speed = Math.abs(gauge.getSpeed());
            putSample(metrics, "rpm", "RPM", speed, MetricType.RPM);
            putSample(metrics, "running", "Running", speed > 0.01f ? 1f : 0f, MetricType.BOOLEAN_FLAG);
            return new SourceReadout("Stressometer", SourceKind.KINETIC_STRESS, metrics);
        }
        // Both clutch branches read cached last-tick values from the clutch rather than querying
        // the kinetic network directly.
        if (blockEntity instanceof SafetyClutchBE clutch) {
            putSample(metrics, "stress_pct", "Stress %", clutch.getLastStressPercent(), MetricType.STRESS_PERCENT);
            putSample(metrics, "stress_su", "Current Stress (SU)", clutch.getLastStressSU(), MetricType.STRESS_SU);
            putSample(metrics, "capacity_su", "Capacity (SU)", clutch.getLastCapacitySU(), MetricType.STRESS_SU);
            // Clamped at zero so an overstressed network, e.g. capacity 256 and stress 300,
            // reports 0 remaining instead of -44.
            putSample(metrics, "remaining_su", "Remaining (SU)", Math.max(0f, clutch.getLastCapacitySU() - clutch.getLastStressSU()), MetricType.STRESS_SU);
            putSample(metrics, "rpm", "RPM", Math.abs(clutch.getSpeed()), MetricType.RPM);
            putSample(metrics, "running", "Running", clutch.isNetworkRunning() ? 1f : 0f, MetricType.BOOLEAN_FLAG);
            putSample(metrics, "overstressed", "Overstressed", clutch.isLastOverstressed() ? 1f : 0f, MetricType.BOOLEAN_FLAG);
            return new SourceReadout("Safety Clutch", SourceKind.KINETIC_STRESS, metrics);
        }
        if (blockEntity instanceof AutoTransmissionClutchBE autoTransmissionClutch) {
            putSample(metrics, "stress_pct", "Stress %", autoTransmissionClutch.getLastStressPercent(), MetricType.STRESS_PERCENT);
            putSample(metrics, "stress_su", "Current Stress (SU)", autoTransmissionClutch.getLastStressSU(), MetricType.STRESS_SU);
            putSample(metrics, "capacity_su", "Capacity (SU)", autoTransmissionClutch.getLastCapacitySU(), MetricType.STRESS_SU);
            putSample(metrics, "remaining_su", "Remaining (SU)", Math.max(0f, autoTransmissionClutch.getLastCapacitySU() - autoTransmissionClutch.getLastStressSU()), MetricType.STRESS_SU);
            putSample(metrics, "rpm", "RPM", Math.abs(autoTransmissionClutch.getSpeed()), MetricType.RPM);
            putSample(metrics, "running", "Running", autoTransmissionClutch.isNetworkRunning() ? 1f : 0f, MetricType.BOOLEAN_FLAG);
            putSample(metrics, "overstressed", "Overstressed", autoTransmissionClutch.isLastOverstressed() ? 1f : 0f, MetricType.BOOLEAN_FLAG);
            return new SourceReadout("Auto Variable Clutch", SourceKind.KINETIC_STRESS, metrics);
        }
        // charge_pct and stress_pct carry the same charge value; stored_rpm keeps its sign while
        // abs_rpm and rpm are magnitudes.
        if (blockEntity instanceof KineticFlywheelBE flywheel) {
            putSample(metrics, "charge_pct", "Charge %", flywheel.getChargePercent(), MetricType.FILL_LEVEL);
            putSample(metrics, "stress_pct", "Charge %", flywheel.getChargePercent(), MetricType.FILL_LEVEL);
            putSample(metrics, "stored_rpm", "Stored RPM", flywheel.getStoredRpm(), MetricType.RPM);
            putSample(metrics, "abs_rpm", "Speed (abs)", Math.abs(flywheel.getStoredRpm()), MetricType.RPM);
            putSample(metrics, "output_su", "Output (SU)", flywheel.getOutputStress(), MetricType.STRESS_SU);
            putSample(metrics, "charging", "Charging", flywheel.getMode() == KineticFlywheelBE.Mode.CHARGING ? 1f : 0f, MetricType.BOOLEAN_FLAG);
            putSample(metrics, "discharging", "Discharging", flywheel.getMode() == KineticFlywheelBE.Mode.DISCHARGING ? 1f : 0f, MetricType.BOOLEAN_FLAG);
            putSample(metrics, "rpm", "Network RPM", Math.abs(flywheel.getSpeed()), MetricType.RPM);
            // Spinning is judged by stored RPM with a 0.5 threshold, independent of the network
            // speed reported under rpm.
            putSample(metrics, "running", "Spinning", Math.abs(flywheel.getStoredRpm()) > 0.5f ? 1f : 0f, MetricType.BOOLEAN_FLAG);
            // Runs after the flywheel-specific samples, so when a stress readout is supported the
            // stress_pct value written just above is overwritten with the network stress
            // percentage.
            putKineticMetrics(metrics, flywheel);
            return new SourceReadout("Kinetic Flywheel", SourceKind.KINETIC_STRESS, metrics);
        }
        // Unlike the other kinetic branches, rpm here keeps its sign (for example -32), with the
        // magnitude under abs_rpm.
        if (blockEntity instanceof SpeedGaugeBlockEntity gauge) {
            float signedRpm = gauge.getSpeed();
            putSample(metrics, "rpm", "RPM", signedRpm, MetricType.RPM);
            putSample(metrics, "abs_rpm", "Speed (abs)", Math.abs(signedRpm), MetricType.RPM);
            putSample(metrics, "running", "Running", Math.abs(signedRpm) > 0.01f ? 1f : 0f, MetricType.BOOLEAN_FLAG);
            // The kind depends on network support: with stress data the speedometer is
            // KINETIC_STRESS, otherwise KINETIC_SPEED with only speed samples.
            if (KineticNetworkMetrics.supportsStressReadout(gauge)) {
                putKineticMetrics(metrics, gauge);
                return new SourceReadout("Speedometer", SourceKind.KINETIC_STRESS, metrics);
            }
            return new SourceReadout("Speedometer", SourceKind.KINETIC_SPEED, metrics);
        }
        // The heater is reported with the BOILER kind; its heat tier is stored by ordinal as a
        // float under heat_level.
        if (blockEntity instanceof InductionHeaterBE inductionHeater) {
            float rpm = Math.abs(inductionHeater.getSpeed());
            putSample(metrics, "heat_level", "Heat Level", inductionHeater.getHeatTierOrdinal(), MetricType.HEAT_LEVEL);
            putSample(metrics, "charge_pct", "Charge %", inductionHeater.getChargePercent(), MetricType.FILL_LEVEL);
            putSample(metrics, "draw_su", "SU Draw", inductionHeater.getCurrentDrawSu(), MetricType.STRESS_SU);
            putSample(metrics, "rpm", "RPM", rpm, MetricType.RPM);
            putSample(metrics, "coil_present", "Coil", inductionHeater.hasCoil() ? 1f : 0f, MetricType.BOOLEAN_FLAG);
            putSample(metrics, "coil_health_pct", "Coil Health", inductionHeater.getCoilHealthPercent(), MetricType.FILL_LEVEL);
            putSample(metrics, "coil_seconds", "Coil Time", inductionHeater.getCoilSecondsRemaining(), MetricType.GENERIC);
            // Cooking is 1 only while a stack is loaded and not yet finished, so it and cook_done
            // are never both 1.
            putSample(metrics, "cooking", "Cooking", inductionHeater.hasCookStack() && !inductionHeater.isCookDone() ? 1f : 0f, MetricType.BOOLEAN_FLAG);
            putSample(metrics, "cook_pct", "Cook %", inductionHeater.getCookProgressPercent(), MetricType.FILL_LEVEL);
            putSample(metrics, "cook_done", "Ready", inductionHeater.isCookDone() ? 1f : 0f, MetricType.BOOLEAN_FLAG);
            putSample(metrics, "cook_seconds", "Cook Time", inductionHeater.getCookSecondsRemaining(), MetricType.GENERIC);
            return new SourceReadout("Induction Heater", SourceKind.BOILER, metrics);
        }
        // Generic fallback for any other kinetic block, which also gets power metrics or, failing
        // those, generic energy metrics.
        if (blockEntity instanceof KineticBlockEntity kinetic) {
            float rpm = Math.abs(kinetic.getSpeed());
            putSample(metrics, "rpm", "RPM", rpm, MetricType.RPM);
            putSample(metrics, "running", "Running", rpm > 0.01f ? 1f : 0f, MetricType.BOOLEAN_FLAG);
            boolean stressSupported = KineticNetworkMetrics.supportsStressReadout(kinetic);
            if (stressSupported) {
                putKineticMetrics(metrics, kinetic);
            } else {
                putSample(metrics, "overstressed", "Overstressed", kinetic.isOverStressed() ? 1f : 0f, MetricType.BOOLEAN_FLAG);
            }
            // collect returns false when it adds nothing, and only then is the block's energy
            // capability tried, so those two metric sets are never both added here.
            if (!CreateStatsPowerMetrics.collect(blockEntity, metrics)) {
                IEnergyStorage energy = resolveEnergyStorage(blockEntity, accessFace);
                if (energy != null) {
                    CreateAdditionCompatHelper.putGenericEnergyMetrics(metrics, blockEntity, energy);
                }
            }
            // The kind follows the same stress-support test used above, so it matches whether
            // stress samples were written.
            return new SourceReadout(resolveSourceType(blockEntity), stressSupported ? SourceKind.KINETIC_STRESS : SourceKind.KINETIC_SPEED, metrics);
        }
        // The switch's amount and capacity use whatever unit StockpileSwitchMetrics reports, which
        // also decides the storage kind below.
        if (blockEntity instanceof ThresholdSwitchBlockEntity stockpileSwitch) {
            StockpileSwitchMetrics.Readout readout = StockpileSwitchMetrics.read(stockpileSwitch);
            MetricType amountType = readout.amountMetricType();
            putSample(metrics, "fill_pct", "Fill %", readout.fillPercent(), MetricType.FILL_LEVEL);
            putSample(metrics, "stock_level", "Current Amount", readout.currentAmount(), amountType);
            putSample(metrics, "stock_capacity", "Capacity", readout.capacityAmount(), amountType);
            putSample(metrics, "powered", "Signal Output", stockpileSwitch.isPowered() ? 1f : 0f, MetricType.BOOLEAN_FLAG);
            // Any amount type other than FLUID_MB, including item counts, is treated as item
            // storage.
            SourceKind sourceKind = amountType == MetricType.FLUID_MB ? SourceKind.FLUID_STORAGE : SourceKind.ITEM_STORAGE;
            return new SourceReadout("Stockpile Switch", sourceKind, metrics);
        }
        // Only reached when the block was not redirected earlier, so it resolves the controller
        // again, falling back to the tank itself.
        if (blockEntity instanceof FluidTankBlockEntity tank) {
            FluidTankBlockEntity controller = tank.getControllerBE() != null ? tank.getControllerBE() : tank;
            // getFillState is scaled by 100 to a percentage, e.g. 0.25 becomes 25; fill_pct and
            // tank_fill hold the same value.
            float fillPercent = controller.getFillState() * 100f;
            putSample(metrics, "fill_pct", "Fill %", fillPercent, MetricType.FILL_LEVEL);
            putSample(metrics, "tank_fill", "Tank Fill %", fillPercent, MetricType.FILL_LEVEL);
            FluidTank fluidTank = controller.getTankInventory();
            if (fluidTank != null) {
                putSample(metrics, "fluid_amount", "Fluid Amount (mB)", fluidTank.getFluidAmount(), MetricType.FLUID_MB);
                putSample(metrics, "tank_capacity", "Tank Capacity (mB)", fluidTank.getCapacity(), MetricType.FLUID_MB);
                putSample(metrics, "fluid_capacity", "Fluid Capacity (mB)", fluidTank.getCapacity(), MetricType.FLUID_MB);
            }
            BoilerData boiler = controller.boiler;
            // An active boiler turns the whole tank into a Steam Boiler readout with the fluid
            // samples already added; an inactive one stays a plain Fluid Tank.
            if (boiler != null && boiler.isActive()) {
                putSample(metrics, "boiler_gauge", "Boiler %", boiler.gauge.getValue(1.0f) * 100f, MetricType.FILL_LEVEL);
                putSample(metrics, "heat_pct", "Heat %", getBoilerHeatPercent(controller, boiler), MetricType.FILL_LEVEL);
                putSample(metrics, "heat_level", "Heat Level", boiler.activeHeat, MetricType.HEAT_LEVEL);
                return new SourceReadout("Steam Boiler", SourceKind.BOILER, metrics);
            }
            return new SourceReadout("Fluid Tank", SourceKind.FLUID_STORAGE, metrics);
        }

        // Item handlers are tried before fluid handlers, so a block exposing both is reported as
        // item storage only.
        IItemHandler itemHandler = resolveItemHandler(blockEntity, accessFace);
        if (itemHandler != null) {
            addItemMetrics(metrics, itemHandler, selectedDetailItems);
            return new SourceReadout(resolveSourceType(blockEntity), SourceKind.ITEM_STORAGE, metrics);
        }

        IFluidHandler fluidHandler = resolveFluidHandler(blockEntity, accessFace);
        if (fluidHandler != null) {
            float totalAmount = 0f;
            float totalCapacity = 0f;
            // Totals are summed over every tank: one tank with 1000 of 4000 mB and an empty 4000
            // mB tank give 1000 of 8000 mB, 12.5% fill.
            for (int tank = 0; tank < fluidHandler.getTanks(); tank++) {
                totalAmount += fluidHandler.getFluidInTank(tank).getAmount();
                totalCapacity += fluidHandler.getTankCapacity(tank);
            }
            // A zero total capacity reports 0% rather than dividing by zero.
            float fillPercent = totalCapacity > 0f ? (totalAmount * 100f / totalCapacity) : 0f;
            putSample(metrics, "fill_pct", "Fill %", fillPercent, MetricType.FILL_LEVEL);
            putSample(metrics, "tank_fill", "Tank Fill %", fillPercent, MetricType.FILL_LEVEL);
            putSample(metrics, "fluid_amount", "Fluid Amount (mB)", totalAmount, MetricType.FLUID_MB);
            putSample(metrics, "tank_capacity", "Tank Capacity (mB)", totalCapacity, MetricType.FLUID_MB);
            putSample(metrics, "fluid_capacity", "Fluid Capacity (mB)", totalCapacity, MetricType.FLUID_MB);
            return new SourceReadout(resolveSourceType(blockEntity), SourceKind.FLUID_STORAGE, metrics);
        }

        // Reached only by blocks with no item or fluid handler; the kind comes from
        // CreateStatsPowerMetrics rather than a fixed value.
        if (CreateStatsPowerMetrics.collect(blockEntity, metrics)) {
            return new SourceReadout(resolveSourceType(blockEntity), CreateStatsPowerMetrics.kindFor(blockEntity), metrics);
        }

        // Energy capability is the last probe; when it also fails the readout is UNKNOWN with an
        // empty metric map.
        IEnergyStorage energyStorage = resolveEnergyStorage(blockEntity, accessFace);
        if (energyStorage != null) {
            CreateAdditionCompatHelper.putGenericEnergyMetrics(metrics, blockEntity, energyStorage);
            return new SourceReadout(resolveSourceType(blockEntity), SourceKind.ENERGY_STORAGE, metrics);
        }

        return new SourceReadout(resolveSourceType(blockEntity), SourceKind.UNKNOWN, metrics);
    }

    /**
     * Create Stats power blocks and netscan hosts are accepted first, then known Create and mod
     * block types, any block with an unsided energy capability, and finally compat helpers that
     * are only asked when their integration is available.
     */
    public static boolean supportsAutoRead(@Nullable BlockEntity blockEntity) {
        if (blockEntity instanceof BatteryControllerBE || blockEntity instanceof PowerDistributionUnitBE || blockEntity instanceof PowerMeterBE || blockEntity instanceof NetscanHost) {
            return true;
        }
        return blockEntity instanceof StressGaugeBlockEntity
                || blockEntity instanceof SpeedGaugeBlockEntity
                || blockEntity instanceof ThresholdSwitchBlockEntity
                || blockEntity instanceof FluidTankBlockEntity
                || blockEntity instanceof ItemVaultBlockEntity
                || blockEntity instanceof SafetyClutchBE
                || blockEntity instanceof AutoTransmissionClutchBE
                || blockEntity instanceof KineticFlywheelBE
                || blockEntity instanceof InductionHeaterBE
                || resolveEnergyStorage(blockEntity, null) != null
                || (CreateAdditionCompat.isAvailable() && CreateAdditionCompatHelper.supportsCompactAutoRead(blockEntity))
                || (NewAgeCompat.isAvailable() && NewAgeCompatHelper.supportsCompactAutoRead(blockEntity))
                || (ElectroEnergeticsCompat.isAvailable() && ElectroEnergeticsCompatHelper.isMeter(blockEntity))
                || (DieselCompat.isAvailable() && DieselCompatHelper.supportsCompactAutoRead(blockEntity))
                || (SimulatedCompat.isAvailable() && SimulatedCompatHelper.supportsCompactAutoRead(blockEntity));
    }

    public static boolean isGridWiring(@Nullable BlockEntity blockEntity) {
        return blockEntity instanceof CableBE || blockEntity instanceof IndoorCableBE || blockEntity instanceof PowerConnectorBE || blockEntity instanceof SwitchBE;
    }

    /**
     * Currently identical to supportsAutoRead; callers that distinguish compact from rich reads go
     * through this name.
     */
    public static boolean supportsCompactAutoRead(@Nullable BlockEntity blockEntity) {
        return supportsAutoRead(blockEntity);
    }

    /**
     * Accepts everything supportsAutoRead does plus blocks the Simulated integration can read in
     * its fuller mode.
     */
    public static boolean supportsRichAutoRead(@Nullable BlockEntity blockEntity) {
        return supportsAutoRead(blockEntity)
                || (SimulatedCompat.isAvailable() && SimulatedCompatHelper.supportsAutoRead(blockEntity));
    }

    /**
     * Probes with a null side, so only the unsided capability and the null-side fallback are
     * checked.
     */
    public static boolean hasEnergyStorageCapability(@Nullable BlockEntity blockEntity) {
        return resolveEnergyStorage(blockEntity, null) != null;
    }

    /**
     * Metric ids are checked first, in priority order, and the source name is only used when none
     * match. Boiler keys come before stress keys, and stress keys before rpm keys, because stress
     * and heater readouts also carry rpm; energy, item and fluid checks follow.
     */
    public static SourceKind classifyLinkedSource(String sourceName, Map<String, MetricSample> sourceMetrics) {
        if (sourceMetrics.containsKey("boiler_gauge") || sourceMetrics.containsKey("heat_pct") || sourceMetrics.containsKey("heat_level")) {
            return SourceKind.BOILER;
        }
        if (sourceMetrics.containsKey("stress_pct") || sourceMetrics.containsKey("stress_su") || sourceMetrics.containsKey("capacity_su")) {
            return SourceKind.KINETIC_STRESS;
        }
        if (sourceMetrics.containsKey("rpm") || sourceMetrics.containsKey("abs_rpm")) {
            return SourceKind.KINETIC_SPEED;
        }
        if (sourceMetrics.containsKey("generated_speed")) {
            return SourceKind.KINETIC_SPEED;
        }
        if (hasEnergyMetrics(sourceMetrics)) {
            return SourceKind.ENERGY_STORAGE;
        }
        if (hasItemMetrics(sourceMetrics)) {
            return SourceKind.ITEM_STORAGE;
        }
        if (hasFluidMetrics(sourceMetrics)) {
            return SourceKind.FLUID_STORAGE;
        }

        // A null name is treated like an empty one, and with no recognisable metrics both yield
        // NO_SOURCE rather than UNKNOWN.
        String normalizedName = sourceName == null ? "" : sourceName.toLowerCase();
        if (normalizedName.isEmpty()) {
            return SourceKind.NO_SOURCE;
        }
        // Substring tests run in this order and the first hit wins, so a name matching several
        // groups takes the earliest group's kind.
        if (normalizedName.contains("vault") || normalizedName.contains("item") || normalizedName.contains("observer")) {
            return SourceKind.ITEM_STORAGE;
        }
        if (normalizedName.contains("tank") || normalizedName.contains("fluid")) {
            return SourceKind.FLUID_STORAGE;
        }
        if (normalizedName.contains("energy")
                || normalizedName.matches(".*\\bfe\\b.*")
                || normalizedName.contains("accumulator")
                || normalizedName.contains("alternator")
                || normalizedName.contains("electric motor")
                || normalizedName.contains("connector")) {
            return SourceKind.ENERGY_STORAGE;
        }
        if (normalizedName.contains("boiler")) {
            return SourceKind.BOILER;
        }
        if (normalizedName.contains("stress")
                || normalizedName.contains("clutch")
                || normalizedName.contains("speedometer")
                || normalizedName.contains("kinetic")
                || normalizedName.contains("diesel engine")) {
            return SourceKind.KINETIC_STRESS;
        }
        if (normalizedName.contains("portable engine") || normalizedName.contains("steering wheel")) {
            return SourceKind.KINETIC_SPEED;
        }
        if (normalizedName.contains("auger")
                || normalizedName.contains("throughput")
                || normalizedName.contains("typewriter")) {
            return SourceKind.UNKNOWN;
        }
        return SourceKind.UNKNOWN;
    }

    /**
     * Prefers the type string the display link reports, skipping it when it is empty or only a
     * generic container label, and otherwise uses the block's resolved display name.
     */
    public static String resolveSourceType(BlockEntity blockEntity) {
        String directType = StatsDisplayTarget.getStatsDisplayLinkSourceType(blockEntity);
        if (!directType.isEmpty() && !StatsDisplayTarget.isGenericContainerType(directType)) {
            return directType;
        }
        return blockEntity.getBlockState().getBlock().getName().getString();
    }

    /**
     * Lowercases first, then replaces every character outside a-z, 0-9 and underscore:
     * "minecraft:iron_ingot" becomes "minecraft_iron_ingot"; null input yields an empty string.
     */
    public static String sanitizeMetricId(String input) {
        return input == null ? "" : input.toLowerCase().replaceAll("[^a-z0-9_]", "_");
    }

    /**
     * Produces the same id shape addItemMetrics uses, e.g. "item_minecraft_iron_ingot"; an empty
     * stack yields "", which no item metric uses as an id.
     */
    public static String metricIdForItem(ItemStack stack) {
        if (stack.isEmpty()) {
            return "";
        }
        ResourceLocation registryName = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return "item_" + sanitizeMetricId(registryName != null ? registryName.toString() : stack.getHoverName().getString());
    }

    /**
     * Any id with the item_ prefix counts, which also covers item_capacity and the per-type
     * entries written by addItemMetrics.
     */
    private static boolean hasItemMetrics(Map<String, MetricSample> metrics) {
        if (metrics.containsKey("total_items") || metrics.containsKey("unique_types")) {
            return true;
        }
        MetricSample stockLevel = metrics.get("stock_level");
        if (stockLevel != null && stockLevel.type() == MetricType.ITEM_COUNT) {
            return true;
        }
        // Linear scan of all ids; runs only when the fixed keys above are absent.
        for (String metricId : metrics.keySet()) {
            if (metricId.startsWith("item_")) {
                return true;
            }
        }
        return false;
    }

    /**
     * A stockpile switch counts as fluid only when its stock_level sample is typed in
     * millibuckets.
     */
    private static boolean hasFluidMetrics(Map<String, MetricSample> metrics) {
        if (metrics.containsKey("fluid_amount") || metrics.containsKey("tank_capacity")) {
            return true;
        }
        MetricSample stockLevel = metrics.get("stock_level");
        return stockLevel != null && stockLevel.type() == MetricType.FLUID_MB;
    }

    /**
     * Recognises energy either by the fixed energy ids or by any sample typed as FE or FE per
     * tick, so compat metrics with other ids still classify as energy.
     */
    private static boolean hasEnergyMetrics(Map<String, MetricSample> metrics) {
        if (metrics.containsKey("energy_stored")
                || metrics.containsKey("energy_capacity")
                || metrics.containsKey("energy_fill_pct")
                || metrics.containsKey("energy_net_rate")
                || metrics.containsKey("energy_output_rate")
                || metrics.containsKey("energy_input_rate")) {
            return true;
        }
        // Checks types rather than ids, catching energy samples whose ids do not match the list
        // above.
        for (MetricSample metric : metrics.values()) {
            if (metric.type() == MetricType.ENERGY_FE || metric.type() == MetricType.ENERGY_FE_PER_TICK) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the summary samples first, then one item_ sample per distinct item sorted by count,
     * then any selected detail items. Each sample replaces one with the same id while keeping its
     * original position, so a selected item already present keeps its sorted slot.
     */
    private static void addItemMetrics(Map<String, MetricSample> metrics, IItemHandler itemHandler, Collection<ItemStack> selectedDetailItems) {
        ItemHandlerMetrics.Readout itemReadout = ItemHandlerMetrics.read(itemHandler);
        putSample(metrics, "fill_pct", "Fill %", itemReadout.fillPercent(), MetricType.FILL_LEVEL);
        putSample(metrics, "total_items", "Total Items", itemReadout.totalItems(), MetricType.ITEM_COUNT);
        putSample(metrics, "item_capacity", "Capacity", itemReadout.totalCapacity(), MetricType.ITEM_COUNT);
        // Written as 0 here only to fix its position before the per-item entries; the real count
        // overwrites it once the slots are scanned.
        putSample(metrics, "unique_types", "Unique Types", 0, MetricType.ITEM_COUNT);

        Map<String, Integer> uniqueItems = new LinkedHashMap<>();
        Map<String, String> displayNames = new LinkedHashMap<>();
        for (int slot = 0; slot < itemHandler.getSlots(); slot++) {
            ItemStack stack = itemHandler.getStackInSlot(slot);
            if (stack.isEmpty()) {
                continue;
            }
            ResourceLocation registryName = BuiltInRegistries.ITEM.getKey(stack.getItem());
            // The grouping key is the raw registry name with its colon, and sanitizeMetricId is
            // applied only when building the metric id below; the selected-item lookup relies on
            // that same raw key.
            String itemId = registryName != null ? registryName.toString() : sanitizeMetricId(stack.getHoverName().getString());
            // Stacks of the same item in different slots are added together, e.g. 64 and 32 iron
            // in two slots give one entry of 96.
            uniqueItems.merge(itemId, stack.getCount(), Integer::sum);
            displayNames.putIfAbsent(itemId, stack.getHoverName().getString());
        }
        putSample(metrics, "unique_types", "Unique Types", uniqueItems.size(), MetricType.ITEM_COUNT);

        // Largest stacks first, ties broken by item id
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(uniqueItems.entrySet());
        // For counts iron 96, coal 5 and dirt 5, the order is iron, then coal before dirt because
        // "minecraft:coal" sorts before "minecraft:dirt".
        entries.sort(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry::getKey));
        for (Map.Entry<String, Integer> entry : entries) {
            putSample(metrics, "item_" + sanitizeMetricId(entry.getKey()), displayNames.get(entry.getKey()), entry.getValue(), MetricType.ITEM_COUNT);
        }

        // The set keeps each selected item from being written twice when the same item appears
        // several times in the selection.
        Set<String> seenFilters = new LinkedHashSet<>();
        for (ItemStack selectedStack : selectedDetailItems) {
            if (selectedStack.isEmpty()) {
                continue;
            }
            ResourceLocation registryName = BuiltInRegistries.ITEM.getKey(selectedStack.getItem());
            // Selected items with no registry name are skipped entirely, unlike inventory stacks,
            // which fall back to their hover name.
            if (registryName == null || !seenFilters.add(registryName.toString())) {
                continue;
            }
            String metricId = "item_" + sanitizeMetricId(registryName.toString());
            // A selected item absent from the inventory is still reported, with amount 0, so the
            // display keeps a stable entry for it.
            int amount = uniqueItems.getOrDefault(registryName.toString(), 0);
            putSample(metrics, metricId, selectedStack.getHoverName().getString(), amount, MetricType.ITEM_COUNT);
        }
    }

    /**
     * Without network stress support only the block's own overstressed flag is written; otherwise
     * the full set of network stress samples replaces any same-id samples already in the map.
     */
    private static void putKineticMetrics(Map<String, MetricSample> metrics, KineticBlockEntity kinetic) {
        if (!KineticNetworkMetrics.supportsStressReadout(kinetic)) {
            putSample(metrics, "overstressed", "Overstressed", kinetic.isOverStressed() ? 1f : 0f, MetricType.BOOLEAN_FLAG);
            return;
        }
        KineticNetworkMetrics.Readout stress = KineticNetworkMetrics.read(kinetic);
        putSample(metrics, "stress_pct", "Stress %", stress.stressPercent(), MetricType.STRESS_PERCENT);
        putSample(metrics, "stress_su", "Current Stress (SU)", stress.networkStress(), MetricType.STRESS_SU);
        putSample(metrics, "capacity_su", "Capacity (SU)", stress.networkCapacity(), MetricType.STRESS_SU);
        putSample(metrics, "remaining_su", "Remaining (SU)", stress.remainingCapacity(), MetricType.STRESS_SU);
        putSample(metrics, "overstressed", "Overstressed", stress.overstressed() ? 1f : 0f, MetricType.BOOLEAN_FLAG);
    }

    private static float getBoilerHeatPercent(FluidTankBlockEntity controller, BoilerData boiler) {
        // The usable heat ceiling is the lower of the size limit and the water-supply limit.
        int maxHeat = Math.min(boiler.getMaxHeatLevelForBoilerSize(controller.getTotalTankSize()), boiler.getMaxHeatLevelForWaterSupply());
        if (maxHeat <= 0) {
            return 0f;
        }
        // Active heat as a share of that ceiling, clamped to 0 to 100: heat 6 with ceiling 8 gives
        // 75, and heat 10 with ceiling 8 gives 100.
        return Math.max(0f, Math.min(100f, boiler.activeHeat * 100f / maxHeat));
    }

    /**
     * Delegates to InventoryLookupHelper with the block's own level and position, so any side
     * handling comes from that helper.
     */
    private static @Nullable IItemHandler resolveItemHandler(BlockEntity blockEntity, @Nullable Direction accessFace) {
        return InventoryLookupHelper.resolveItemHandler(blockEntity.getLevel(), blockEntity.getBlockPos(), blockEntity, accessFace);
    }

    /**
     * Tries the given face first, then the unsided capability, so a block that exposes fluids only
     * without a side is still found.
     */
    private static @Nullable IFluidHandler resolveFluidHandler(BlockEntity blockEntity, @Nullable Direction accessFace) {
        IFluidHandler handler = blockEntity.getLevel().getCapability(Capabilities.FluidHandler.BLOCK, blockEntity.getBlockPos(), accessFace);
        if (handler == null) {
            handler = blockEntity.getLevel().getCapability(Capabilities.FluidHandler.BLOCK, blockEntity.getBlockPos(), null);
        }
        return handler;
    }

    /**
     * Unlike the fluid lookup, a null block entity or one without a level yields null, which lets
     * supportsAutoRead pass a null block safely.
     */
    private static @Nullable IEnergyStorage resolveEnergyStorage(@Nullable BlockEntity blockEntity, @Nullable Direction accessFace) {
        if (blockEntity == null || blockEntity.getLevel() == null) {
            return null;
        }
        IEnergyStorage handler = blockEntity.getLevel().getCapability(Capabilities.EnergyStorage.BLOCK, blockEntity.getBlockPos(), accessFace);
        if (handler == null) {
            handler = blockEntity.getLevel().getCapability(Capabilities.EnergyStorage.BLOCK, blockEntity.getBlockPos(), null);
        }
        return handler;
    }

    /**
     * Keeps the record's metricId equal to its map key; putting an existing id replaces the value
     * but, being a LinkedHashMap in every caller here, keeps the entry's first position.
     */
    private static void putSample(Map<String, MetricSample> metrics, String metricId, String displayName, float value, MetricType type) {
        metrics.put(metricId, new MetricSample(metricId, displayName, value, type));
    }

    /**
     * sourceType is the display label, sourceKind the category used by displays, and metrics the
     * ordered samples keyed by metric id.
     */
    public record SourceReadout(String sourceType, SourceKind sourceKind, Map<String, MetricSample> metrics) {
    }

    /**
     * pos is the position actually read, which for tanks and vaults is the controller's rather
     * than the block the instrument touches.
     */
    public record LocalBinding(BlockPos pos, BlockEntity blockEntity, Direction accessFace) {
    }

    /**
     * Each kind carries a fixed, human-readable label returned by getDisplayName.
     */
    public enum SourceKind {
        NO_SOURCE("No source"),
        KINETIC_STRESS("Kinetic"),
        KINETIC_SPEED("Speed"),
        ITEM_STORAGE("Item storage"),
        FLUID_STORAGE("Fluid storage"),
        ENERGY_STORAGE("Energy storage"),
        POWER_GRID("Power grid"),
        BOILER("Boiler"),
        UNKNOWN("Unknown");

        private final String displayName;

        SourceKind(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * Every value is a float, so flags are stored as 1 or 0 and counts and ordinals are widened to
     * float.
     */
    public record MetricSample(String metricId, String label, float value, MetricType type) {
    }
}
