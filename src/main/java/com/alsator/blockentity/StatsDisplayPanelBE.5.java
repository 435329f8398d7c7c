/*
 * Reads live values from the machines next to the panel and from what observers look at, and files
 * each reading as an auto-data sample under a registered source. autoReadFromNearby picks a branch
 * by the neighbour's concrete type and emits metrics through onAutoData. It also records or clears
 * the block that an observer-style source is watching. readObservedItemHandler and
 * publishBattleScreenChannels publish totals and then zero channels whose metric disappeared, so
 * stale values do not linger. These passes, and refreshDiscoveredSourceChannels, find a source's
 * channels by the id prefix "src_<sourceId>_auto_".
 */
package com.alsator.blockentity;
import com.alsator.antenna.RangeAttachment;
import com.alsator.compat.DieselCompatHelper;
import com.alsator.data.MetricType;
import com.alsator.power.IFeConsumer;
import com.alsator.util.InventoryLookupHelper;
import com.alsator.util.StockpileSwitchMetrics;
import com.simibubi.create.content.fluids.tank.BoilerData;
import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import com.simibubi.create.content.kinetics.gauge.SpeedGaugeBlockEntity;
import com.simibubi.create.content.kinetics.gauge.StressGaugeBlockEntity;
import com.simibubi.create.content.redstone.thresholdSwitch.ThresholdSwitchBlockEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

public class StatsDisplayPanelBE extends BlockEntity implements IAutoDataReceiver, RangeAttachment, IFeConsumer {

    /**
     * Keyed by channel id, and auto-data channels follow the "src_<sourceId>_auto_<metricId>"
     * pattern that the prefix scans below depend on. Insertion order is kept, so those scans visit
     * channels in the order they were first created.
     */
    private final LinkedHashMap<String, DataChannel> channels;

    /**
     * Raised when an observed target is set or cleared with a real change. This code only sets it
     * and never resets it.
     */
    private boolean needsSync;

    // ===================================================================
    // REGISTERED SOURCES
    // ===================================================================

    /** All registered data sources */
    private final LinkedHashMap<String, SourceConfig> sourceRegistry;

    /**
     * pos is the key that every source for this neighbour registers under. Metrics from one
     * neighbour, and from what it observes, are therefore grouped by the neighbour's position, not
     * by the observed block's.
     */
    private void autoReadFromNearby(BlockPos pos, BlockEntity nearby) {
        // Any exception from a neighbour's API is swallowed. A failing block can leave a partial
        // set of readings for this pass without interrupting the caller.
        try {
            // If the compat helper handled the block, the method stops here. Fluid tanks are the
            // exception: they fall through so that the generic tank and boiler metrics are still
            // emitted alongside anything the helper added.
            if (DieselCompatHelper.emitAutoData(this, pos, nearby) && !(nearby instanceof FluidTankBlockEntity)) {
                return;
            }
            // Each branch tests the simple class name before the instanceof. A subclass whose
            // simple name lacks the fragment skips its branch even though the type would match.
            String cls = nearby.getClass().getSimpleName();

            if (cls.contains("StressGauge") && nearby instanceof StressGaugeBlockEntity gauge) {
                String src = "Stressometer";
                setSourceType("Stressometer");
                // dialTarget is scaled by 100 into a percentage, so a dial at 0.75 is published as
                // 75.
                onAutoData(pos, src, "stress_pct", "Stress %", gauge.dialTarget * 100f, MetricType.STRESS_PERCENT);
                float curStress = gauge.getNetworkStress();
                onAutoData(pos, src, "stress_su", "Current Stress (SU)", curStress, MetricType.STRESS_SU);
                float totalCap = gauge.getNetworkCapacity();
                onAutoData(pos, src, "capacity_su", "Capacity (SU)", totalCap, MetricType.STRESS_SU);
                // Clamped at zero so an overstressed network reports 0 remaining. For example,
                // stress 600 against capacity 512 gives 0, not -88.
                float remaining = Math.max(0f, totalCap - curStress);
                onAutoData(pos, src, "remaining_su", "Remaining (SU)", remaining, MetricType.STRESS_SU);
                // Speed is signed by rotation direction, and this branch publishes only its
                // magnitude.
                float rpm = Math.abs(gauge.getSpeed());
                onAutoData(pos, src, "rpm", "RPM", rpm, MetricType.RPM);
                onAutoData(pos, src, "overstressed", "Overstressed", gauge.isOverStressed() ? 1f : 0f, MetricType.BOOLEAN_FLAG);

            } else if (cls.contains("SpeedGauge") && nearby instanceof SpeedGaugeBlockEntity gauge) {
                String src = "Speedometer";
                setSourceType(src);
                // abs holds the signed speed from getSpeed. The rpm channel keeps the sign and
                // abs_rpm drops it, so a speed of -128 publishes rpm -128 and abs_rpm 128.
                float abs = gauge.getSpeed();
                onAutoData(pos, src, "rpm", "RPM", abs, MetricType.RPM);
                onAutoData(pos, src, "abs_rpm", "Speed (abs)", Math.abs(abs), MetricType.RPM);
                onAutoData(pos, src, "speed_pct", "Speed %", gauge.dialTarget * 100f, MetricType.GENERIC);

            } else if (cls.contains("ThresholdSwitch") && nearby instanceof ThresholdSwitchBlockEntity sw) {
                String src = "Stockpile Switch";
                setSourceType(src);
                StockpileSwitchMetrics.Readout readout = StockpileSwitchMetrics.read(sw);
                // Current amount, capacity, minimum and both thresholds share the unit type chosen
                // by the readout, so they can be compared directly.
                MetricType amountType = readout.amountMetricType();

                onAutoData(pos, src, "fill_pct", "Fill Level %", readout.fillPercent(), MetricType.FILL_LEVEL);
                onAutoData(pos, src, "stock_level", "Current Amount", readout.currentAmount(), amountType);
                onAutoData(pos, src, "stock_capacity", "Capacity", readout.capacityAmount(), amountType);
                onAutoData(pos, src, "min_level", "Minimum Level", readout.minAmount(), amountType);
                onAutoData(pos, src, "upper_thresh", "Upper Threshold", readout.upperThreshold(), amountType);
                onAutoData(pos, src, "lower_thresh", "Lower Threshold", readout.lowerThreshold(), amountType);
                onAutoData(pos, src, "powered", "Signal Output", sw.isPowered() ? 1f : 0f, MetricType.BOOLEAN_FLAG);

                // Record the block the switch observes as this source's target
                net.minecraft.world.level.Level level = sw.getLevel();
                // Without a level the previously recorded target is left untouched. Only a missing
                // direction or an empty neighbour clears it.
                if (level != null) {
                    net.minecraft.core.Direction targetDir = com.simibubi.create.content.redstone.DirectedDirectionalBlock.getTargetDirection(sw.getBlockState());
                    if (targetDir != null) {
                        net.minecraft.core.BlockPos targetPos = sw.getBlockPos().relative(targetDir);
                        // Only a block entity counts as an observed target. A plain block or air
                        // in front of the switch clears any target recorded earlier.
                        if (level.getBlockEntity(targetPos) != null) {
                            recordObservedTarget(pos, src, level, targetPos);
                        } else {
                            clearObservedTargetIfPresent(pos, src);
                        }
                    } else {
                        clearObservedTargetIfPresent(pos, src);
                    }
                }

            } else if (cls.contains("FluidTank") && nearby instanceof FluidTankBlockEntity fb) {
                // A multi-block tank holds its contents in the controller, so all readings come
                // from the controller. A tank whose getControllerBE returns null is read directly.
                FluidTankBlockEntity controller = fb.getControllerBE();
                FluidTankBlockEntity tank = controller != null ? controller : fb;
                String srcTank = "Fluid Tank";

                // getFillState is multiplied by 100 into a percentage.
                onAutoData(pos, srcTank, "tank_fill", "Tank Fill %",
                        tank.getFillState() * 100f, MetricType.FILL_LEVEL);
                FluidTank inv = tank.getTankInventory();
                if (inv != null) {
                    onAutoData(pos, srcTank, "fluid_amount", "Fluid Amount (mB)",
                            inv.getFluidAmount(), MetricType.FLUID_MB);
                    onAutoData(pos, srcTank, "tank_capacity", "Tank Capacity (mB)",
                            inv.getCapacity(), MetricType.FLUID_MB);
                }

                // With an active boiler the source type becomes Steam Boiler and no observed
                // target is recorded. Otherwise the type is Fluid Tank and the controller's
                // position becomes the target. The tank metrics above are emitted in both cases.
                BoilerData boiler = tank.boiler;
                if (boiler != null && boiler.isActive()) {
                    String boilerSrc = "Steam Boiler";
                    setSourceType(boilerSrc);
                    onAutoData(pos, boilerSrc, "heat_level",   "Heat Level",    boiler.activeHeat, MetricType.HEAT_LEVEL);
                    onAutoData(pos, boilerSrc, "water_supply", "Water Supply",  boiler.waterSupply, MetricType.WATER_SUPPLY);
                    onAutoData(pos, boilerSrc, "engines",      "Engines",       boiler.attachedEngines, MetricType.ENGINE_COUNT);
                } else {
                    setSourceType(srcTank);
                    recordObservedTarget(pos, srcTank, tank.getLevel(), tank.getBlockPos());
                }

            } else if (cls.contains("SmartObserver") && nearby instanceof com.simibubi.create.content.redstone.smartObserver.SmartObserverBlockEntity obs) {
                // Every early return below still calls registerOrUpdateSource, so the observer
                // stays registered even when it has nothing to read.
                String src = "Content Observer";
                setSourceType(src);

                // The observer watches the block on its target face. With no face there is nothing
                // to read, so any old target is cleared.
                net.minecraft.core.Direction targetDir = com.simibubi.create.content.redstone.DirectedDirectionalBlock.getTargetDirection(obs.getBlockState());
                if (targetDir == null) {
                    clearObservedTargetIfPresent(pos, src);
                    registerOrUpdateSource(pos, src);
                    return;
                }

                net.minecraft.world.level.Level level = obs.getLevel();
                // With no level, the target is neither recorded nor cleared.
                if (level == null) {
                    registerOrUpdateSource(pos, src);
                    return;
                }

                net.minecraft.core.BlockPos tPos = obs.getBlockPos().relative(targetDir);
                BlockEntity targetBE = level.getBlockEntity(tPos);
                if (targetBE == null) {
                    clearObservedTargetIfPresent(pos, src);
                    registerOrUpdateSource(pos, src);
                    return;
                }

                // Set when either inventory or fluid discovery publishes something. If it stays
                // false, the observed block is treated like an empty space and its old target is
                // cleared.
                boolean foundAny = false;

                // 1. Inventory discovery
                net.neoforged.neoforge.items.IItemHandler handler = InventoryLookupHelper.resolveItemHandler(level, targetBE.getBlockPos(), targetBE, null);
                // Items are read first and fluids checked independently. A block that is both an
                // inventory and a fluid store gets both sets of metrics under the same source.
                if (handler != null) {
                    readObservedItemHandler(pos, src, handler);
                    recordObservedTarget(pos, src, level, targetBE.getBlockPos());
                    foundAny = true;
                }

                // 2. Fluid tank / storage discovery
                if (targetBE instanceof FluidTankBlockEntity fb) {
                    FluidTankBlockEntity controller = fb.getControllerBE();
                    FluidTankBlockEntity tank = controller != null ? controller : fb;
                    
                    // The target is the controller's position, so the recorded target is the same
                    // whichever block of the multi-block the observer faces.
                    recordObservedTarget(pos, src, level, tank.getBlockPos());

                    // Let the compat helper emit any extra stats for the tank
                    DieselCompatHelper.emitAutoData(this, tank.getBlockPos(), tank, null);

                    FluidTank inv = tank.getTankInventory();
                    if (inv != null) {
                        onAutoData(pos, src, "tank_fill", "Tank Fill %", tank.getFillState() * 100f, MetricType.FILL_LEVEL);
                        onAutoData(pos, src, "fluid_amount", "Fluid Amount (mB)", inv.getFluidAmount(), MetricType.FLUID_MB);
                        onAutoData(pos, src, "tank_capacity", "Tank Capacity (mB)", inv.getCapacity(), MetricType.FLUID_MB);
                        
                        FluidStack stack = inv.getFluid();
                        if (!stack.isEmpty()) {
                            String name = stack.getHoverName().getString();
                            // The per-fluid channel id comes from the fluid's display name. Two
                            // fluids sharing a name would share one channel.
                            onAutoData(pos, src, "fluid_" + sanitizeMetricId(name), name + " (mB)", stack.getAmount(), MetricType.FLUID_MB);
                        }
                        foundAny = true;
                    }
                } else {
                    // Other fluid stores are read through the block fluid-handler capability,
                    // queried with a null side.
                    net.neoforged.neoforge.fluids.capability.IFluidHandler fh = level.getCapability(
                            net.neoforged.neoforge.capabilities.Capabilities.FluidHandler.BLOCK, targetBE.getBlockPos(), null);

                    if (fh != null) {
                        boolean hasFluid = false;
                        float totalAmount = 0f;
                        float totalCapacity = 0f;

                        // Capacity is summed over every tank, including empty ones, while amounts
                        // count only filled tanks. For example, tanks of 1000 and 4000 mB holding
                        // 500 mB in total give amount 500, capacity 5000 and fill 10%.
                        for (int tank = 0; tank < fh.getTanks(); tank++) {
                            // Negative capacities are clamped to zero so they cannot lower the
                            // total.
                            totalCapacity += Math.max(0f, fh.getTankCapacity(tank));

                            net.neoforged.neoforge.fluids.FluidStack stack = fh.getFluidInTank(tank);
                            if (stack.isEmpty()) {
                                continue;
                            }
                            String name = stack.getHoverName().getString();
                            String metricId = "fluid_" + sanitizeMetricId(name);
                            float amount = stack.getAmount();
                            totalAmount += amount;
                            onAutoData(pos, src, metricId, name + " (mB)", amount, MetricType.FLUID_MB);
                            hasFluid = true;
                            foundAny = true;
                        }

                        // Totals, fill and the target are published only if some tank held fluid.
                        // An empty store adds nothing and ends on the not-found path unless items
                        // were found.
                        if (hasFluid) {
                            onAutoData(pos, src, "fluid_amount", "Fluid Amount (mB)", totalAmount, MetricType.FLUID_MB);
                            onAutoData(pos, src, "tank_capacity", "Tank Capacity (mB)", totalCapacity, MetricType.FLUID_MB);
                            // Avoids dividing by zero when every tank reports no capacity.
                            float fullPct = totalCapacity > 0f ? (totalAmount * 100f / totalCapacity) : 0f;
                            onAutoData(pos, src, "tank_fill", "Tank Fill %", fullPct, MetricType.FILL_LEVEL);
                            
                            // Let the compat helper emit any extra stats for the fluid storage
                            DieselCompatHelper.emitAutoData(this, targetBE.getBlockPos(), targetBE, null);
                            
                            recordObservedTarget(pos, src, level, targetBE.getBlockPos());
                        }
                    }
                }
                if (!foundAny) {
                    clearObservedTargetIfPresent(pos, src);
                    registerOrUpdateSource(pos, src);
                }
            }

        } catch (Exception e) { /* ignore */ }
    }

    /**
     * Rebuilds the discovered source's channel snapshot from the auto-data channels of all
     * sources registered at its position that already hold samples.
     */
    private void refreshDiscoveredSourceChannels(ScanSettings.DiscoveredSource newSrc) {
        if (newSrc == null) {
            return;
        }

        // The snapshot list is always emptied before any other check. A source without a position
        // or registrations therefore ends up with no channels rather than stale ones.
        newSrc.channels.clear();
        if (newSrc.pos == null) {
            return;
        }

        // More than one registered source can sit at the same position, so the ids of all of them
        // are gathered.
        List<String> registeredSourceIds = new ArrayList<>();
        for (SourceConfig sourceConfig : sourceRegistry.values()) {
            if (sourceConfig != null && newSrc.pos.equals(sourceConfig.getSourcePos())) {
                registeredSourceIds.add(sourceConfig.getSourceId());
            }
        }
        if (registeredSourceIds.isEmpty()) {
            return;
        }

        for (Map.Entry<String, DataChannel> entry : channels.entrySet()) {
            String channelId = entry.getKey();
            // A cheap filter only; the exact per-source match is the prefix test below.
            if (!channelId.contains("auto_")) {
                continue;
            }
            for (String sourceId : registeredSourceIds) {
                // The trailing underscore keeps source id 1 from matching channels of source id
                // 12, since "src_1_" is not a prefix of "src_12_auto_rpm".
                if (!channelId.startsWith("src_" + sourceId + "_")) {
                    continue;
                }
                DataChannel ch = entry.getValue();
                // Channels without samples are left out, so a snapshot never reports a latest
                // value from an empty store.
                if (ch.getStore().getSampleCount() > 0) {
                    newSrc.channels.add(new ScanSettings.ChannelSnapshot(channelId, ch.getLabel(), ch.getStore().getLatestValue()));
                }
                // Stops after the first matching source so each channel is added at most once.
                break;
            }
        }
    }

    /**
     * Merges item counts across all slots, publishes totals and one channel per item, then zeroes
     * item channels whose items are gone. unique_types is published last.
     */
    private void readObservedItemHandler(BlockPos pos, String src, net.neoforged.neoforge.items.IItemHandler handler) {
        LinkedHashMap<String, Integer> stacks = new LinkedHashMap<>();
        Map<String, String> labels = new LinkedHashMap<>();
        int totalItems = 0;
        int slotCapacity = 0;

        for (int slot = 0; slot < handler.getSlots(); slot++) {
            // Slot limits are summed for every slot, filled or not. For example, 27 slots with a
            // limit of 64 give 1728.
            slotCapacity += handler.getSlotLimit(slot);
            net.minecraft.world.item.ItemStack stack = handler.getStackInSlot(slot);
            if (stack.isEmpty()) {
                continue;
            }
            String display = stack.getHoverName().getString();
            // Items are keyed by registry id when one exists, otherwise by the sanitised display
            // name. The same item spread over several slots merges into one count.
            String label = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()) != null
                    ? net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()
                    : sanitizeMetricId(display);
            stacks.merge(label, stack.getCount(), Integer::sum);
            // The first display name seen for a key becomes that channel's label.
            labels.putIfAbsent(label, display);
            totalItems += stack.getCount();
        }

        onAutoData(pos, src, "total_items", "Total Items", totalItems, MetricType.ITEM_COUNT);
        onAutoData(pos, src, "slot_capacity", "Slot Capacity", slotCapacity, MetricType.ITEM_COUNT);

        // Collects the item metric ids emitted in this pass, so the cleanup below can tell current
        // items from vanished ones.
        java.util.Set<String> seenMetricIds = new java.util.HashSet<>();
        stacks.forEach((id, count) -> {
            String itemMetricId = "item_" + sanitizeMetricId(id);
            seenMetricIds.add(itemMetricId);
            onAutoData(pos, src, itemMetricId, labels.get(id), count, MetricType.ITEM_COUNT);
        });
        // Looked up after the per-item emits, only to get the source id needed for the channel
        // prefix.
        SourceConfig sourceConfig = registerOrUpdateSource(pos, src);
        if (sourceConfig != null) {
            String channelPrefix = "src_" + sourceConfig.getSourceId() + "_auto_";
            // Zero item channels whose items are no longer in the inventory
            for (String channelId : new ArrayList<>(channels.keySet())) {
                if (!channelId.startsWith(channelPrefix)) {
                    continue;
                }
                String rawMetricId = channelId.substring(channelPrefix.length());
                if (!rawMetricId.startsWith("item_") || seenMetricIds.contains(rawMetricId)) {
                    continue;
                }
                DataChannel channel = channels.get(channelId);
                // Only channels still above zero get a zero sample. A removed item is zeroed once
                // instead of being re-sampled on every pass.
                if (channel != null && !(channel.getStore().getLatestValue() <= 0f)) {
                    onAutoData(pos, src, rawMetricId, channel.getLabel(), 0f, MetricType.ITEM_COUNT);
                }
            }
        }
        // Counts distinct item keys, not occupied slots.
        onAutoData(pos, src, "unique_types", "Unique Types", stacks.size(), MetricType.ITEM_COUNT);
    }

    /**
     * Shared handler for recording what a source is currently observing.
     * Updates the source registration and marks the panel as dirty/needing sync when the target changes.
     */
    private void recordObservedTarget(BlockPos pos, String src, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos targetPos) {
        // A null level or target position leaves the source's state as it was.
        if (level == null || targetPos == null) {
            return;
        }
        try {
            SourceConfig sc = registerOrUpdateSource(pos, src);
            if (sc == null) {
                return;
            }

            net.minecraft.world.level.block.Block targetBlock = level.getBlockState(targetPos).getBlock();
            String targetName = targetBlock.getName().getString();
            if (targetName == null || targetName.isEmpty()) {
                // Fallback label used when the block's name resolves to an empty string.
                targetName = "Inventory";
            }

            // Sync and save are triggered only when setObservedTarget returns true. Re-reading the
            // same target on each pass then causes no extra work.
            if (sc.setObservedTarget(targetPos, targetName)) {
                needsSync = true;
                setChanged();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Helper to clear display residue (e.g. if a block was removed or looking into air).
     */
    private void clearObservedTargetIfPresent(BlockPos pos, String src) {
        try {
            // Goes through registerOrUpdateSource, so this clear path also yields a source entry
            // before clearing.
            SourceConfig sc = registerOrUpdateSource(pos, src);
            if (sc == null) {
                return;
            }
            // Flags are raised only when clearObservedTarget reports a change, so clearing an
            // already empty target does nothing.
            if (sc.clearObservedTarget()) {
                needsSync = true;
                setChanged();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Publishes totals across all battle observer snapshots and per-observer channels under one
     * source, then zeroes any battle_ channel not emitted this time.
     */
    private void publishBattleScreenChannels(BlockPos pos, String src,
            List<com.alsator.battle.BattleObserverSnapshot> snapshots) {
        SourceConfig sourceConfig = registerOrUpdateSourceExact(pos, src);
        if (sourceConfig == null) {
            return;
        }

        java.util.Set<String> activeMetricIds = new java.util.HashSet<>();
        int observerCount = snapshots.size();
        int weaponObserverCount = 0;
        int totalMissing = 0;
        int totalNew = 0;
        double totalHealth = 0.0D;

        for (com.alsator.battle.BattleObserverSnapshot snapshot : snapshots) {
            totalHealth += snapshot.healthPercent();
            totalMissing += snapshot.missingBlocks();
            totalNew += snapshot.newBlocks();
            if (snapshot.weapon().detected()) {
                weaponObserverCount++;
            }
        }

        // Overall integrity is the mean of the observers' health percentages; 100, 80 and 60 give
        // 80. With no observers the value is 0 instead of a division by zero.
        emitBattleScreenChannel(sourceConfig, activeMetricIds, "battle_overall_health_pct", "Battle Overall Integrity %",
                observerCount == 0 ? 0f : (float) (totalHealth / observerCount), MetricType.FILL_LEVEL);
        emitBattleScreenChannel(sourceConfig, activeMetricIds, "battle_total_missing_blocks", "Battle Lost Blocks",
                totalMissing, MetricType.ITEM_COUNT);
        emitBattleScreenChannel(sourceConfig, activeMetricIds, "battle_total_new_blocks", "Battle New Blocks",
                totalNew, MetricType.ITEM_COUNT);
        emitBattleScreenChannel(sourceConfig, activeMetricIds, "battle_observer_count", "Battle Observer Count",
                observerCount, MetricType.ITEM_COUNT);
        emitBattleScreenChannel(sourceConfig, activeMetricIds, "battle_weapon_observer_count", "Battle Weapon Observers",
                weaponObserverCount, MetricType.ITEM_COUNT);

        for (com.alsator.battle.BattleObserverSnapshot snapshot : snapshots) {
            // Each observer gets its own id prefix and label, and these separate its channels from
            // those of other observers under the same source.
            String prefix = buildBattleObserverMetricBase(snapshot);
            String label = buildBattleObserverLabel(snapshot);

            emitBattleScreenChannel(sourceConfig, activeMetricIds, prefix + "_health_pct", label + " Integrity %",
                    (float) snapshot.healthPercent(), MetricType.FILL_LEVEL);
            emitBattleScreenChannel(sourceConfig, activeMetricIds, prefix + "_missing_blocks", label + " Lost Blocks",
                    snapshot.missingBlocks(), MetricType.ITEM_COUNT);
            emitBattleScreenChannel(sourceConfig, activeMetricIds, prefix + "_new_blocks", label + " New Blocks",
                    snapshot.newBlocks(), MetricType.ITEM_COUNT);

            // Cargo fill percentages for items, fluids and energy are emitted only for cargo
            // observers.
            if (snapshot.category() == DamageObserverSettings.ObserverCategory.CARGO) {
                emitBattleScreenChannel(sourceConfig, activeMetricIds, prefix + "_cargo_items_pct", label + " Cargo Items %",
                        percent(snapshot.cargoItems(), snapshot.cargoItemCapacity()), MetricType.FILL_LEVEL);
                emitBattleScreenChannel(sourceConfig, activeMetricIds, prefix + "_cargo_fluids_pct", label + " Cargo Fluids %",
                        percent(snapshot.cargoFluidAmount(), snapshot.cargoFluidCapacity()), MetricType.FILL_LEVEL);
                emitBattleScreenChannel(sourceConfig, activeMetricIds, prefix + "_cargo_energy_pct", label + " Cargo Energy %",
                        percent(snapshot.cargoEnergyStored(), snapshot.cargoEnergyCapacity()), MetricType.FILL_LEVEL);
            }

            // Weapon channels are emitted for weapons-category observers and for any observer
            // whose snapshot detected a weapon. Observers that skip them here have those channels
            // zeroed by the stale pass.
            if (snapshot.category() != DamageObserverSettings.ObserverCategory.WEAPONS
                    && !snapshot.weapon().detected()) {
                continue;
            }

            emitBattleScreenChannel(sourceConfig, activeMetricIds, prefix + "_weapon_ready_state",
                    label + " Weapon Readiness", weaponReadinessValue(snapshot.weapon().readiness()), MetricType.FILL_LEVEL);
            emitBattleScreenChannel(sourceConfig, activeMetricIds, prefix + "_weapon_loaded_state",
                    label + " Weapon Loaded State", weaponLoadedValue(snapshot.weapon().loadedState()), MetricType.FILL_LEVEL);
            emitBattleScreenChannel(sourceConfig, activeMetricIds, prefix + "_weapon_integrity_pct",
                    label + " Weapon Integrity %",
                    percent(snapshot.weapon().presentBlocks(), snapshot.weapon().baselineBlocks()), MetricType.FILL_LEVEL);
        }

        // Runs last so activeMetricIds already holds every id emitted above.
        zeroStaleBattleScreenChannels(sourceConfig, activeMetricIds);
    }

    private void emitBattleScreenChannel(SourceConfig sourceConfig, Set<String> activeMetricIds,
            String metricId, String label, float value, MetricType type) {
        // The id is recorded before publishing so the stale pass spares it. The full channel id is
        // built here and passed to the onAutoData overload that takes a channel id directly.
        activeMetricIds.add(metricId);
        String channelId = "src_" + sourceConfig.getSourceId() + "_auto_" + metricId;
        onAutoData(channelId, label, value, type);
    }

    private void zeroStaleBattleScreenChannels(SourceConfig sourceConfig, Set<String> activeMetricIds) {
        String channelPrefix = "src_" + sourceConfig.getSourceId() + "_auto_";
        // Iterates over a copy of the keys because onAutoData may add entries to the channel map.
        for (String channelId : new ArrayList<>(channels.keySet())) {
            if (!channelId.startsWith(channelPrefix)) {
                continue;
            }
            String metricId = channelId.substring(channelPrefix.length());
            // Only battle_ metrics are considered, so other auto channels under the same source
            // are never zeroed here.
            if (!metricId.startsWith("battle_") || activeMetricIds.contains(metricId)) {
                continue;
            }
            DataChannel channel = channels.get(channelId);
            if (channel == null) {
                continue;
            }
            // Empty channels and channels already at zero are skipped. A vanished observer's
            // channels get one zero sample rather than one on every pass.
            if (channel.getStore().getSampleCount() == 0 || channel.getStore().getLatestValue() == 0f) {
                continue;
            }
            // Reuses the channel's existing label and metric type, so zeroing changes only the
            // value.
            onAutoData(channelId, channel.getLabel(), 0f, channel.getStore().getMetricType());
        }
    }
}
