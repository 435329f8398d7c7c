/*
 * Turns the rotation of a Create kinetic network into FE. Each server tick generates up to |speed|
 * times the tier's FE per RPM into a buffer, then pushes the buffer to neighbouring energy
 * capabilities. Neighbours can also pull through energyHandle, which only extracts. Pushes and
 * pulls share one per-tick outflow counter, so the configured transfer rate caps their sum. The
 * tick rolls that counter into the last-outflow readout before generating, and changes to the
 * readouts reach clients through a throttled sync.
 */
package com.alsator.blockentity;

import com.alsator.ModConfiguration;
import com.alsator.block.KineticDynamoBlock;
import com.alsator.power.DynamoTier;
import com.alsator.power.FeForecastingSource;
import com.alsator.power.FeGoggle;
import com.alsator.power.FeSupply;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * Wandelt Kinetik in FE. Potential = |speed| × fe-per-rpm des Tiers, als int.
 */
public class KineticDynamoBE extends KineticBlockEntity implements FeSupply, FeForecastingSource {

    /** Im Puffer geparktes FE. */
    private int energy;
    /** Zuletzt erzeugte FE pro Tick, fuer den Readout. */
    private int lastGeneratedFePerTick;
    /** Im letzten Tick abgegebene FE. */
    private int outflowThisTickPlaceholderUnused;
    /**
     * Copied from outflowThisTick at the start of each tick; feeds the sync readout and is saved
     * with the block.
     */
    private int lastOutflowFePerTick;
    /** FE, die diesen Tick bereits abgegeben wurden. Gegen die Transferrate gezaehlt. */
    private int outflowThisTick;

    /** Noch offene Ausgangskapazitaet fuer diesen Tick. */
    private int outflowBudget() {
        // Clamped at zero so a counter already past the rate, for example after the configured
        // rate is lowered, never yields a negative budget; rate 1024 with 1000 already sent leaves
        // 24.
        return Math.max(0, transferRate() - outflowThisTick);
    }

    private void recordOutflow(int amount) {
        if (amount > 0) {
            outflowThisTick += amount;
        }
    }

    /**
     * Nur entnehmen: der Dynamo gibt FE ab und nimmt keins an.
     */
    private final IEnergyStorage energyView = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            return 0;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            // Bounded by the request, the remaining budget and the buffer at once: with 24 budget
            // left, 500 stored and a request for 100, the answer is 24.
            int out = Math.min(Math.min(maxExtract, outflowBudget()), energy);
            if (out <= 0) {
                return 0;
            }
            // A simulated call reports the amount but leaves energy and the outflow counter
            // unchanged.
            if (!simulate) {
                energy -= out;
                recordOutflow(out);
                setChanged();
            }
            return out;
        }

        @Override
        public int getEnergyStored() {
            return energy;
        }

        @Override
        public int getMaxEnergyStored() {
            return bufferCapacity();
        }

        @Override
        public boolean canExtract() {
            return true;
        }

        @Override
        public boolean canReceive() {
            return false;
        }
    };

    public KineticDynamoBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public IEnergyStorage energyHandle() {
        return energyView;
    }

    /** Geparktes FE. */
    public int storedEnergy() {
        return energy;
    }

    /** Zuletzt erzeugte FE pro Tick. */
    public int lastGeneratedFePerTick() {
        return lastGeneratedFePerTick;
    }

    /** FE, die im letzten fertigen Tick abgegeben wurden. */
    public int lastOutflowFePerTick() {
        return lastOutflowFePerTick;
    }

    @Override
    public int potentialFePerTick() {
        // Direction of rotation is irrelevant, and speeds at or below 0.01 count as standing
        // still. Example: speed -64 with 2.5 FE per RPM gives floor(160.0) = 160 FE/t.
        float rpm = Math.abs(getSpeed());
        if (rpm <= 0.01f) {
            return 0; // stillstehend
        }
        return Math.max(0, (int) Math.floor(rpm * fePerRpm()));
    }

    /**
     * Haengt nicht vom Zeitraum ab: liefert immer das aktuelle Potential.
     */
    @Override
    public int potentialFePerTickIn(int ticksPerTick) {
        return potentialFePerTick();
    }

    @Override
    public void tick() {
        super.tick();
        // Generation and distribution run only on the server; clients only see synced values.
        if (level == null || level.isClientSide()) {
            return;
        }

        // Puffer auf die aktuelle Kapazitaet kappen.
        int capacity = bufferCapacity();
        // Capacity is read from config every tick, so a buffer saved under a larger setting is
        // trimmed here before any intake.
        if (energy > capacity) {
            energy = capacity;
        }
        // Rolled over before generation, so lastOutflowFePerTick covers the previous tick's pushes
        // plus any pulls made since then.
        lastOutflowFePerTick = outflowThisTick;
        outflowThisTick = 0;

        int potential = potentialFePerTick();
        // Intake is limited by free buffer space, so a full buffer generates nothing. With
        // capacity 16000, 15950 stored and potential 160, only 50 is added, and that 50 is what
        // lastGeneratedFePerTick records.
        int intake = Math.min(potential, Math.max(0, capacity - energy));
        lastGeneratedFePerTick = intake;
        if (intake > 0) {
            energy += intake;
            setChanged();
        }

        if (energy > 0) {
            pushToNeighbors();
        }
        // The three values are folded into one number only to detect change. For example, 50
        // generated, 24 out and 6400 stored give 1550 + 168 + 100 = 1818.
        syncReadout(lastGeneratedFePerTick * 31 + lastOutflowFePerTick * 7 + energy / 64);
    }

    /**
     * Gibt FE an benachbarte Energie-Capabilities ab (ausser nach unten),
     * begrenzt durch die Transferrate.
     */
    private void pushToNeighbors() {
        for (Direction d : Direction.values()) {
            if (d == Direction.DOWN) {
                continue;
            }
            if (energy <= 0) {
                return; // alles verteilt
            }
            // Re-read for each face because earlier faces in this loop already used part of the
            // budget.
            int cap = Math.min(outflowBudget(), energy);
            if (cap <= 0) {
                return;
            }
            BlockPos np = worldPosition.relative(d);
            // The neighbour is queried on its face that points back at the dynamo.
            IEnergyStorage sink = level.getCapability(Capabilities.EnergyStorage.BLOCK, np, d.getOpposite());
            if (sink == null || !sink.canReceive()) {
                continue;
            }
            int sent = sink.receiveEnergy(cap, false);
            if (sent > 0) {
                energy -= sent;
                recordOutflow(sent);
                setChanged();
            }
        }
    }

    /**
     * Fester Stress, vom Tier vorgegeben.
     */
    @Override
    public float calculateStressApplied() {
        // Stress comes straight from the tier and does not scale with speed. It is also stored in
        // the inherited lastStressApplied so the kinetic base class sees the same value.
        float stress = (float) tier().stressPerRpm();
        this.lastStressApplied = stress;
        return stress;
    }

    // Schutz gegen Spam: ein Readout-Delta sendet nur, wenn es eine Mindestamplitude ueberschreitet oder mindestens 20 Ticks vergangen sind.
    private int lastSyncedReadout = Integer.MIN_VALUE;
    private int ticksSinceReadoutSync;

    private void syncReadout(int readout) {
        ticksSinceReadoutSync++;
        // The threshold is about 1/32 of the new value, at least 1. A readout of 3200 needs a
        // change of 100 to send at once; smaller changes wait until 20 ticks have passed since the
        // last send.
        int deltaThreshold = Math.max(1, Math.abs(readout) / 32);
        if (Math.abs(readout - lastSyncedReadout) < deltaThreshold
                && ticksSinceReadoutSync < 20) {
            return;
        }
        lastSyncedReadout = readout;
        ticksSinceReadoutSync = 0;
        sendData();
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider reg, boolean clientPacket) {
        super.write(tag, reg, clientPacket);
        tag.putInt("Energy", energy);
        tag.putInt("Generated", lastGeneratedFePerTick);
        tag.putInt("Outflow", lastOutflowFePerTick);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider reg, boolean clientPacket) {
        super.read(tag, reg, clientPacket);
        // Negative stored values become zero; an oversized energy value is trimmed by the next
        // server tick.
        energy = Math.max(0, tag.getInt("Energy"));
        lastGeneratedFePerTick = Math.max(0, tag.getInt("Generated"));
        lastOutflowFePerTick = Math.max(0, tag.getInt("Outflow"));
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        super.addToGoggleTooltip(tooltip, isPlayerSneaking);

        tooltip.add(FeGoggle.title("Kinetic Dynamo"));

        int potential = potentialFePerTick();
        tooltip.add(FeGoggle.output(lastGeneratedFePerTick));
        // Zeigen, wenn weniger erzeugt wird als moeglich waere.
        if (potential > 0 && lastGeneratedFePerTick < potential) {
            tooltip.add(FeGoggle.dim(String.format(Locale.ROOT,
                    "Capable of %,d FE/t, grid not drawing the rest", potential)));
        }
        tooltip.add(FeGoggle.amount("Buffer", energy, bufferCapacity()));

        return true;
    }

    /* ---- Config, mit Fallback, falls sie noch nicht geladen ist ---- */

    private static int bufferCapacity() {
        // Reading the config can throw before it is loaded. The fixed fallback keeps ticking and
        // tooltips working in that case.
        try {
            return ModConfiguration.COMMON.dynamoBufferCapacity.get();
        } catch (RuntimeException configNotLoadedYet) {
            return 16_000;
        }
    }

    private static int transferRate() {
        try {
            return ModConfiguration.COMMON.dynamoTransferRate.get();
        } catch (RuntimeException configNotLoadedYet) {
            return 1_024;
        }
    }

    private double fePerRpm() {
        return tier().fePerRpm();
    }

    /** Tier des Dynamo-Blocks. Faellt auf STANDARD zurueck. */
    public DynamoTier tier() {
        return getBlockState().getBlock() instanceof KineticDynamoBlock kd
                ? kd.tier()
                : DynamoTier.STANDARD;
    }
}
