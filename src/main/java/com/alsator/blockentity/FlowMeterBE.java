/*
 * Each server tick reads Create's pipe flow data at both ends of the block's axis and picks the
 * strongest complete flow. It checks that the downstream neighbour would take that fluid, then
 * records the fluid, rate and direction and adds the rate to a running total. The trigger settings
 * turn that reading into a redstone level of 0 or 15. Changes reach clients through notifyUpdate,
 * with reading updates throttled. write/read carry both the settings and the last reading, while
 * writeSettings/applySettings move only the trigger configuration.
 */
package com.alsator.blockentity;

import com.alsator.power.FeGoggle;
import com.alsator.util.CopyableSettings;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.content.decoration.bracket.BracketedBlockEntityBehaviour;
import com.simibubi.create.content.fluids.FluidTransportBehaviour;
import com.simibubi.create.content.fluids.PipeConnection;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;
import java.util.Locale;

import net.createmod.catnip.data.Couple;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Flow meter: an axis-aligned Create fluid pipe segment that samples the fluid currently crossing it
 * from its {@link PipeConnection.Flow} data, counts cumulative mB, and emits redstone while fluid flows
 * or when the flow rate is above or below a configured threshold.
 */
public class FlowMeterBE extends SmartBlockEntity implements IHaveGoggleInformation, CopyableSettings {

    /**
     * The last sampled fluid. sampleFlow keeps it even when the downstream check zeroes the rate,
     * so it can be non-empty while hasFlow is false.
     */
    private FluidStack currentFluid = FluidStack.EMPTY;
    private int flowRateMbPerTick;
    private Direction flowDirection;
    private long totalMovedMb;
    private boolean triggerEnabled;
    /**
     * applyTrigger stores any mode other than 1 as 0, but read stores whatever number the tag
     * holds.
     */
    private int triggerMode; // 0 = flowing, 1 = rate threshold
    private int triggerThresholdMb;
    private boolean triggerAbove = true;
    /**
     * The redstone level last computed by evaluateTrigger, always 0 or 15 on the server.
     */
    private int emittedRedstone;
    /**
     * Holds the rate last sent to clients; -1 means nothing has been sent, so the first nonzero
     * rate counts as an activity change.
     */
    private int syncedRate = -1;
    private FluidStack syncedFluid = FluidStack.EMPTY;
    private Direction syncedDir;
    /**
     * Game time of the last reading sync, used to space reading updates at least 8 ticks apart.
     */
    private long lastReadingSyncTick;

    public FlowMeterBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        behaviours.add(new MeterPipeBehaviour(this));
        behaviours.add(new BracketedBlockEntityBehaviour(this));
    }

    @Override
    public void tick() {
        super.tick();
        // Only the server samples; clients get fluid, rate and direction through read.
        if (level == null || level.isClientSide)
            return;
        sampleFlow();
        updateEmittedRedstone(false);
        maybeSyncReading();
    }

    private void sampleFlow() {
        FluidTransportBehaviour behaviour = getBehaviour(FluidTransportBehaviour.TYPE);
        if (behaviour == null) {
            clearSample();
            return;
        }

        BlockState state = getBlockState();
        // A state without AXIS falls back to Y here, though MeterPipeBehaviour then allows no flow
        // on any side.
        Direction.Axis axis = state.hasProperty(BlockStateProperties.AXIS) ? state.getValue(BlockStateProperties.AXIS) : Direction.Axis.Y;
        Direction positive = Direction.get(Direction.AxisDirection.POSITIVE, axis);

        FluidStack bestFluid = FluidStack.EMPTY;
        int bestRate = 0;
        Direction bestDirection = null;

        // Follow the strongest complete, non-empty flow on either end of the pipe axis. Pressure alone never
        // yields a rate without a carried fluid.
        for (Direction direction : new Direction[] { positive, positive.getOpposite() }) {
            PipeConnection.Flow flow = behaviour.getFlow(direction);
            if (flow == null || flow.fluid.isEmpty() || !flow.complete)
                continue;
            // A complete flow with no connection object still counts as 1 mB/t.
            int rate = 1;
            PipeConnection connection = behaviour.getConnection(direction);
            if (connection != null) {
                Couple<Float> pressure = connection.getPressure();
                // The rate is half the larger absolute pressure of the connection's two ends,
                // truncated and at least 1. For example, pressures 0 and -50 give 25, while 1.5
                // and 0 give max(1, 0) = 1.
                rate = Math.max(1, (int) (Math.max(
                    Math.abs(pressure.getFirst()),
                    Math.abs(pressure.getSecond())) / 2f));
            }
            // An inbound flow on one end leaves through the other end, so the recorded direction
            // is reversed. An outbound flow keeps the side it leaves by.
            Direction outbound = flow.inbound ? direction.getOpposite() : direction;
            // The first usable flow always wins, and the second replaces it only with a strictly
            // higher rate, so ties keep the positive end.
            if (bestFluid.isEmpty() || rate > bestRate) {
                bestFluid = flow.fluid;
                bestRate = rate;
                bestDirection = outbound;
            }
        }

        // If the neighbour in the flow direction exposes a fluid handler, it must accept some of the fluid
        // (simulated) before the flow is counted.
        if (bestRate > 0 && bestDirection != null && !bestFluid.isEmpty() && level != null) {
            BlockPos consumerPos = getBlockPos().relative(bestDirection);
            IFluidHandler consumer = level.getCapability(Capabilities.FluidHandler.BLOCK, consumerPos, bestDirection.getOpposite());
            if (consumer != null) {
                // Accepting any part of one tick's amount is enough. Refusal zeroes the rate and
                // direction but keeps bestFluid.
                int wouldAccept = consumer.fill(bestFluid.copyWithAmount(Math.max(1, bestRate)), IFluidHandler.FluidAction.SIMULATE);
                if (wouldAccept <= 0) {
                    bestRate = 0;
                    bestDirection = null;
                }
            }
        }

        currentFluid = bestFluid;
        flowRateMbPerTick = bestRate;
        flowDirection = bestRate > 0 ? bestDirection : null;
        // One tick's rate is added per server tick, so the total is in mB.
        if (bestRate > 0)
            totalMovedMb += bestRate;
    }

    private void clearSample() {
        currentFluid = FluidStack.EMPTY;
        flowRateMbPerTick = 0;
        flowDirection = null;
    }

    public int getFlowRateMbPerTick() {
        return flowRateMbPerTick;
    }

    public long getTotalMovedMb() {
        return totalMovedMb;
    }

    public FluidStack getCurrentFluid() {
        return currentFluid;
    }

    public boolean hasFlow() {
        return flowRateMbPerTick > 0 && !currentFluid.isEmpty();
    }

    /**
     * Returns +1 or -1 along the axis, or 0 when there is no direction.
     */
    public int getFlowDirectionSign() {
        if (flowDirection == null)
            return 0;
        return flowDirection.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : -1;
    }

    /**
     * Returns an empty string both when no fluid is present and when the registry has no key for
     * it.
     */
    public String getFluidId() {
        if (currentFluid.isEmpty())
            return "";
        ResourceLocation id = BuiltInRegistries.FLUID.getKey(currentFluid.getFluid());
        return id == null ? "" : id.toString();
    }

    public Component getFluidLabel() {
        return currentFluid.isEmpty() ? Component.translatable("create_stats.flow_meter.fluid.none") : currentFluid.getHoverName();
    }

    public Component getDirectionLabel() {
        if (flowDirection == null || flowRateMbPerTick <= 0)
            return Component.translatable("create_stats.flow_meter.direction.idle");
        return Component.translatable("create_stats.direction." + flowDirection.getName());
    }

    public boolean isTriggerEnabled() {
        return triggerEnabled;
    }

    public int getTriggerMode() {
        return triggerMode;
    }

    public int getTriggerThresholdMb() {
        return triggerThresholdMb;
    }

    public boolean isTriggerAbove() {
        return triggerAbove;
    }

    public int getEmittedRedstone() {
        return emittedRedstone;
    }

    /**
     * Negative thresholds are clamped to 0. Redstone is recomputed at once so the output follows
     * the new settings before the next tick, and notifyUpdate persists and sends them.
     */
    public void applyTrigger(boolean enabled, int mode, int thresholdMb, boolean above) {
        triggerEnabled = enabled;
        triggerMode = mode == 1 ? 1 : 0;
        triggerThresholdMb = Math.max(0, thresholdMb);
        triggerAbove = above;
        updateEmittedRedstone(false);
        notifyUpdate();
    }

    @Override
    public String settingsKey() {
        return "create_stats:flow_meter";
    }

    @Override
    public void writeSettings(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putBoolean("TriggerEnabled", triggerEnabled);
        tag.putInt("TriggerMode", triggerMode);
        tag.putInt("TriggerThreshold", triggerThresholdMb);
        tag.putBoolean("TriggerAbove", triggerAbove);
    }

    @Override
    public boolean applySettings(CompoundTag tag, HolderLookup.Provider registries, @Nullable Player player, boolean simulate) {
        // Only the three core keys are required. A missing TriggerAbove is applied as true,
        // matching the field default.
        if (!tag.contains("TriggerEnabled") || !tag.contains("TriggerMode") || !tag.contains("TriggerThreshold"))
            return false;
        // When simulating, or when alreadyHolds is true, this reports success without changing
        // anything.
        if (simulate || alreadyHolds(tag, registries))
            return true;
        applyTrigger(tag.getBoolean("TriggerEnabled"), tag.getInt("TriggerMode"),
            tag.getInt("TriggerThreshold"), !tag.contains("TriggerAbove") || tag.getBoolean("TriggerAbove"));
        return true;
    }

    @Override
    public void writeSafe(CompoundTag tag, HolderLookup.Provider registries) {
        // The safe copy carries the trigger settings but not the total, the reading or the
        // redstone level.
        super.writeSafe(tag, registries);
        writeFreshDefaults(tag);
        writeSettings(tag, registries);
    }

    private int evaluateTrigger() {
        if (!triggerEnabled)
            return 0;
        boolean active;
        if (triggerMode == 1)
            active = triggerAbove ? flowRateMbPerTick >= triggerThresholdMb : flowRateMbPerTick <= triggerThresholdMb;
        else
            active = hasFlow();
        return active ? 15 : 0;
    }

    /**
     * All shown callers pass false, so neighbours are only updated when the level changes.
     */
    private void updateEmittedRedstone(boolean force) {
        if (level == null || level.isClientSide)
            return;
        int redstone = evaluateTrigger();
        if (redstone != emittedRedstone) {
            emittedRedstone = redstone;
            notifyUpdate();
            // Neighbours are notified so adjacent redstone components pick up the new level in the
            // same tick.
            level.updateNeighborsAt(getBlockPos(), getBlockState().getBlock());
        } else if (force) {
            level.updateNeighborsAt(getBlockPos(), getBlockState().getBlock());
        }
    }

    private void maybeSyncReading() {
        if (level == null || level.isClientSide)
            return;
        boolean fluidChanged = !FluidStack.isSameFluidSameComponents(currentFluid, syncedFluid);
        boolean directionChanged = flowDirection != syncedDir;
        boolean activityChanged = (flowRateMbPerTick > 0) != (syncedRate > 0);
        // The rate must move by more than a fifth of the last synced rate, and by at least 2. For
        // example, from a synced 50 it needs a difference above 10, and from a synced 3 a
        // difference above 1.
        boolean rateChanged = Math.abs(flowRateMbPerTick - syncedRate) > Math.max(1, syncedRate / 5);
        if (!fluidChanged && !directionChanged && !activityChanged && !rateChanged)
            return;
        // Changes inside the 8-tick window are not lost. The synced values stay untouched, so the
        // difference is seen again on a later tick.
        if (level.getGameTime() - lastReadingSyncTick < 8)
            return;
        syncedRate = flowRateMbPerTick;
        // A copy is stored so the comparison is made against the fluid as it was sent.
        syncedFluid = currentFluid.copy();
        syncedDir = flowDirection;
        lastReadingSyncTick = level.getGameTime();
        notifyUpdate();
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        tooltip.add(Component.literal("  ")
            .append(Component.translatable("block.create_stats.flow_meter").withStyle(ChatFormatting.GRAY)));
        int rate = flowRateMbPerTick;
        if (hasFlow()) {
            tooltip.add(Component.literal("    ").append(currentFluid.getHoverName()));
            // The per-second figure multiplies by the game's 20 ticks per second, so 25 mB/t shows
            // as 500 mB/s.
            tooltip.add(Component.literal("    ").append(Component.literal(String.format(Locale.ROOT, "%,d mB/t · %,d mB/s", rate, rate * 20))
                .withStyle(ChatFormatting.AQUA)));
            tooltip.add(Component.literal("    ").append(Component.translatable("block.create_stats.flow_meter.goggle.flowing",
                getDirectionLabel()).withStyle(ChatFormatting.GREEN)));
        } else {
            tooltip.add(Component.literal("    ").append(Component.translatable("block.create_stats.flow_meter.goggle.no_flow")
                .withStyle(ChatFormatting.DARK_GRAY)));
        }

        if (isPlayerSneaking) {
            tooltip.add(Component.literal("    ").append(Component.translatable("block.create_stats.flow_meter.goggle.total",
                String.format(Locale.ROOT, "%,d", totalMovedMb)).withStyle(ChatFormatting.DARK_AQUA)));
        }
        // The trigger line appears while sneaking, or whenever the output is active.
        if (triggerEnabled && (isPlayerSneaking || emittedRedstone > 0)) {
            boolean active = emittedRedstone > 0;
            MutableComponent condition = triggerMode == 1
                ? Component.translatable(triggerAbove ? "block.create_stats.flow_meter.goggle.alarm_above" : "block.create_stats.flow_meter.goggle.alarm_below",
                    String.format(Locale.ROOT, "%,d", triggerThresholdMb))
                : Component.translatable("block.create_stats.flow_meter.goggle.alarm_flowing");
            // An active trigger wraps the condition text in the alarm_active message and shows it
            // red; inactive triggers show the bare condition in yellow. copy() gives a mutable
            // component to style.
            tooltip.add(Component.literal("    ").append((active
                    ? Component.translatable("block.create_stats.flow_meter.goggle.alarm_active", condition) : condition)
                .copy().withStyle(active ? ChatFormatting.RED : ChatFormatting.YELLOW)));
        }
        if (!isPlayerSneaking)
            tooltip.add(FeGoggle.more());
        return true;
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        // clientPacket is ignored, so saved data and client updates carry the same keys, including
        // the live reading.
        super.write(tag, registries, clientPacket);
        tag.putLong("TotalMovedMb", totalMovedMb);
        tag.putBoolean("TriggerEnabled", triggerEnabled);
        tag.putInt("TriggerMode", triggerMode);
        tag.putInt("TriggerThreshold", triggerThresholdMb);
        tag.putBoolean("TriggerAbove", triggerAbove);
        tag.putInt("EmittedRedstone", emittedRedstone);
        tag.put("Fluid", currentFluid.saveOptional(registries));
        tag.putInt("Rate", flowRateMbPerTick);
        tag.putInt("FlowDir", flowDirection == null ? -1 : flowDirection.get3DDataValue());
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        totalMovedMb = tag.getLong("TotalMovedMb");
        triggerEnabled = tag.getBoolean("TriggerEnabled");
        // Unlike applyTrigger, the mode and threshold are taken as stored, without clamping.
        triggerMode = tag.getInt("TriggerMode");
        triggerThresholdMb = tag.getInt("TriggerThreshold");
        // A missing TriggerAbove reads as true, the same as the field default and applySettings.
        triggerAbove = !tag.contains("TriggerAbove") || tag.getBoolean("TriggerAbove");
        emittedRedstone = tag.getInt("EmittedRedstone");
        currentFluid = FluidStack.parseOptional(registries, tag.getCompound("Fluid"));
        flowRateMbPerTick = tag.getInt("Rate");
        int direction = tag.contains("FlowDir") ? tag.getInt("FlowDir") : -1;
        // -1 or a missing key means no direction, mirroring how write encodes null.
        flowDirection = direction < 0 ? null : Direction.from3DDataValue(direction);
    }

    /**
     * Pipe behaviour for the meter. It allows flow only toward the two faces on the block's axis,
     * and toward none when the state has no AXIS property.
     */
    private class MeterPipeBehaviour extends FluidTransportBehaviour {
        MeterPipeBehaviour(SmartBlockEntity blockEntity) {
            super(blockEntity);
        }

        @Override
        public boolean canHaveFlowToward(BlockState state, Direction direction) {
            return state.hasProperty(BlockStateProperties.AXIS)
                && state.getValue(BlockStateProperties.AXIS) == direction.getAxis();
        }
    }
}
