/*
 * Runs a lamp as a 1 FE/t consumer on the FE wire network. Energy arrives through a receive-only
 * 100 FE buffer. Each server tick rebuilds or solves the network, drains one FE when allowed, and
 * refresh sets the LIT block state from the buffer, the switch gate, panel suppression and
 * redstone. Brightness is the DIM block state property, exposed both as modes and as copyable
 * settings. Panel priority, lock and shed live in a shared managed state, and changes to gate,
 * lock or shed call refresh at once instead of waiting for the tick. The lamp keeps no grid
 * buffer, so its grid storage methods are empty.
 */
package com.alsator.blockentity;

import com.alsator.block.LampBlock;
import com.alsator.power.Adjustable;
import com.alsator.power.ApplianceStatus;
import com.alsator.power.FeGoggle;
import com.alsator.power.FeGridMember;
import com.alsator.power.FeLock;
import com.alsator.power.FeManagedLoad;
import com.alsator.power.FeManagedState;
import com.alsator.power.FePriority;
import com.alsator.power.FeWireNetwork;
import com.alsator.power.Gateable;
import com.alsator.power.HomeAppliance;
import com.alsator.util.CopyableSettings;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

/**
 * Die Lampe: ein einfacher FE-Verbraucher mit festem Verbrauch von 1 FE/t,
 * dimmbar, per Schalter gatterbar und vom Panel abschaltbar.
 */
public class LampBE extends BlockEntity
        implements FeGridMember, FeManagedLoad, Gateable, Adjustable, HomeAppliance, IHaveGoggleInformation,
        CopyableSettings {
    private static final int BUFFER = 100;
    private static final int DRAIN = 1;

    private int energy;
    /** Von einem verknuepften Schalter ausgeschaltet. */
    private boolean gated;
    /** Angeforderte Leistung im letzten Tick. */
    private int ratedDraw;
    /** Tatsaechlich entnommene Leistung im letzten Tick. */
    private int measuredDraw;
    /** Tier + Lock + Abschaltzustand, aus dem geteilten Managed-State. */
    private final FeManagedState managed = new FeManagedState();

    private final IEnergyStorage energyView = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            // Accepts only the free space: with 70 stored, a 64 FE offer yields 30, and a full
            // buffer yields 0.
            int accepted = Math.min(maxReceive, BUFFER - energy);
            if (accepted <= 0) {
                return 0;
            }
            if (!simulate) {
                energy += accepted;
                setChanged();
            }
            return accepted;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            return 0; // nimmt nur entgegen
        }

        @Override
        public int getEnergyStored() {
            return energy;
        }

        @Override
        public int getMaxEnergyStored() {
            return BUFFER;
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            return true;
        }
    };

    public LampBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public IEnergyStorage energyHandle() {
        return energyView;
    }

    /* ---- Gatter ---- */

    @Override
    public void setGated(boolean gated) {
        // Unchanged values return early, so repeated switch signals neither mark the block dirty
        // nor touch the block state.
        if (this.gated == gated) {
            return;
        }
        this.gated = gated;
        setChanged();
        // Sofort, nicht erst mit dem naechsten Tick.
        refresh();
    }

    @Override
    public boolean isGated() {
        return gated;
    }

    /** Helligkeitsstufe als Modus. */
    @Override
    public int getMode() {
        BlockState st = getBlockState();
        // Without a DIM property the lamp reports the last index of DIM_FRACTION.
        return st.hasProperty(LampBlock.DIM) ? st.getValue(LampBlock.DIM) : LampBlock.DIM_FRACTION.length - 1;
    }

    @Override
    public void setMode(int mode) {
        // Only the server changes block state. Out-of-range modes are clamped to the DIM_FRACTION
        // indices, and the block is rewritten only when the value actually changes.
        if (level == null || level.isClientSide()) {
            return;
        }
        BlockState st = getBlockState();
        if (!st.hasProperty(LampBlock.DIM)) {
            return;
        }
        int clamped = Math.max(0, Math.min(LampBlock.DIM_FRACTION.length - 1, mode));
        if (clamped != st.getValue(LampBlock.DIM)) {
            level.setBlock(worldPosition, st.setValue(LampBlock.DIM, clamped), Block.UPDATE_ALL);
        }
    }

    @Override
    public List<Component> modeLabels() {
        List<Component> labels = new ArrayList<>(LampBlock.DIM_FRACTION.length);
        for (float fraction : LampBlock.DIM_FRACTION) {
            // Each fraction becomes a rounded percentage label; 0.25 gives "25%".
            labels.add(Component.literal(Math.round(fraction * 100.0F) + "%"));
        }
        return labels;
    }

    /* ---- Settings-Kopie: dieselbe Helligkeit fuer mehrere Lampen ---- */

    @Override
    public String settingsKey() {
        return "create_stats:lamp";
    }

    @Override
    public boolean hasCopyableSettings() {
        return getBlockState().hasProperty(LampBlock.DIM);
    }

    @Override
    public void writeSettings(CompoundTag tag, HolderLookup.Provider reg) {
        tag.putInt("Dim", getMode());
    }

    @Override
    public boolean applySettings(CompoundTag tag, HolderLookup.Provider reg,
            @Nullable Player player, boolean simulate) {
        // Rejected when the tag carries no brightness or this block has no DIM property. A
        // simulated call reports success without changing anything.
        if (!tag.contains("Dim") || !getBlockState().hasProperty(LampBlock.DIM)) {
            return false;
        }
        if (!simulate) {
            setMode(tag.getInt("Dim"));
        }
        return true;
    }

    @Override
    public void writeFreshDefaults(CompoundTag tag) {
        // Uses the same "Tier" key that saveAdditional writes, so the default priority ordinal
        // lands where loading reads it.
        tag.putInt("Tier", FePriority.DEFAULT.ordinal());
    }

    @Override
    public void writeSafe(CompoundTag extraData, HolderLookup.Provider reg) {
        // Only the default priority is written, not energy, gate or lock.
        writeFreshDefaults(extraData);
    }

    @Override
    public Category applianceCategory() {
        return Category.LIGHTING;
    }

    @Override
    @Nullable
    public ApplianceStatus applianceStatus() {
        // Checks run in order: a lit lamp shows its brightness, then gated or shed lamps report
        // nothing, then panel suppression, then a redstone hold.
        if (isLit()) {
            // Die Dimmung zeigen.
            int pct = Math.round(LampBlock.dimFraction(getBlockState()) * 100);
            return ApplianceStatus.idle(pct >= 100
                    ? Component.translatable("status.create_stats.home.lamp_lit")
                    : Component.translatable("status.create_stats.home.lamp_dimmed", pct));
        }
        if (gated || isManagedShed()) {
            return null;
        }
        if (managed.isSuppressed()) {
            return ApplianceStatus.idle(Component.translatable("status.create_stats.home.held_pdu"));
        }
        if (level != null && level.hasNeighborSignal(worldPosition)) {
            return ApplianceStatus.idle(Component.translatable("status.create_stats.home.held_redstone"));
        }
        return null;
    }

    public int drawFePerTick() {
        return DRAIN;
    }

    /**
     * Fester Verbrauch pro Tick, unabhaengig vom aktuellen Zustand.
     */
    public static int drawPerTick() {
        return DRAIN;
    }

    /* ---- FeManagedLoad ---- */

    @Override
    public int ratedDrawFePerTick() {
        return ratedDraw;
    }

    @Override
    public int measuredDrawFePerTick() {
        return measuredDraw;
    }

    @Override
    public FePriority managedPriority() {
        return managed.priority();
    }

    @Override
    public void setManagedPriority(FePriority prio) {
        managed.setPriority(prio);
        setChanged();
    }

    @Override
    public FeLock managedLock() {
        return managed.lock();
    }

    @Override
    public void setManagedLock(FeLock lock) {
        managed.setLock(lock);
        setChanged();
        refresh(); // sofort
    }

    @Override
    public void setManagedShed(boolean shed) {
        // Skips refresh when nothing changes. Unlike the priority and lock setters, this does not
        // call setChanged, and saveAdditional does not write shed.
        if (managed.isShed() == shed) {
            return;
        }
        managed.setShed(shed);
        refresh(); // sofort, wie bei setGated
    }

    @Override
    public boolean isManagedShed() {
        return managed.isShed();
    }

    public boolean isLit() {
        return getBlockState().hasProperty(LampBlock.LIT) && getBlockState().getValue(LampBlock.LIT);
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        tooltip.add(FeGoggle.title("Lamp"));
        boolean lit = isLit();
        // The first matching state wins, so a gated lamp reports the gate even if power or the
        // panel would also keep it off.
        if (gated) {
            tooltip.add(FeGoggle.dim("Gated by a linked switch"));
        } else if (lit) {
            // Die Dimmung mitsagen.
            int pct = Math.round(LampBlock.dimFraction(getBlockState()) * 100);
            tooltip.add(FeGoggle.ok(pct >= 100 ? "Lit" : "Lit, dimmed to " + pct + "%"));
        } else if (managed.isSuppressed()) {
            tooltip.add(FeGoggle.warn("Off at the panel"));
        } else {
            tooltip.add(FeGoggle.bad("No power"));
        }
        // Shows the fixed draw whenever the lamp is lit, rather than measuredDraw.
        tooltip.add(FeGoggle.draw(lit ? drawFePerTick() : 0));
        return true;
    }

    /* ---- FeGridMember ---- */

    @Override
    public long nodeKey() {
        // The packed block position serves as this node's key.
        return worldPosition.asLong();
    }

    @Override
    public int storedEnergy() {
        return 0; // kein Netz-Puffer
    }

    @Override
    public void setStoredEnergy(int e) {
        // kein Netz-Puffer
    }

    @Override
    public int bufferCapacity() {
        return 0; // kein Netz-Puffer
    }

    @Override
    public int transferRate() {
        return 64;
    }

    @Override
    public IEnergyStorage attachedStorage() {
        return energyView;
    }

    @Override
    public boolean isGone(Level level) {
        // A removed lamp, or one whose level differs from the given one, counts as gone.
        return isRemoved() || getLevel() != level;
    }

    @Override
    public void setLastFlow(int f) {
        // kein Netz-Puffer
    }

    @Nullable
    private FeWireNetwork network;

    @javax.annotation.Nullable
    @Override
    public FeWireNetwork network() {
        return network;
    }

    @Override
    public void adoptNetwork(FeWireNetwork n) {
        this.network = n;
    }

    @Override
    public void invalidateNetwork() {
        // The network is marked dirty before the reference is dropped; this lamp's next tick then
        // finds a null field and rebuilds.
        if (network != null) {
            network.markDirty();
            network = null;
        }
    }

    /**
     * Serverseitiger Tick: Netz aufbauen und loesen, dann FE verbrauchen.
     */
    public void tick() {
        if (level == null || level.isClientSide()) {
            return;
        }
        // A missing or dirty network is rebuilt starting from this lamp, and solveOnce runs only
        // if a network exists afterwards.
        if (network == null || network.isDirty()) {
            FeWireNetwork.buildFrom(this);
        }
        if (network != null) {
            network.solveOnce(level);
        }
        // Shed only holds while the network is panel-managed at the current game time. Otherwise
        // it is cleared, which also refreshes the light.
        if (network == null || !network.isPduManaged(level.getGameTime())) {
            setManagedShed(false); // ohne Panel-Verwaltung nie abgeschaltet
        }

        // wantsDraw decides the actual drain and checks panel suppression. ratedDraw, the
        // requested draw the panel sees, checks forced-off instead, so the two can differ.
        boolean wantsDraw = !gated && !managed.isSuppressed() && !level.hasNeighborSignal(worldPosition);
        ratedDraw = !gated && !managed.isForcedOff() && !level.hasNeighborSignal(worldPosition) ? DRAIN : 0;
        // Energy is taken one FE per tick and never drops below zero; with an empty buffer
        // measuredDraw is 0 even when draw is wanted.
        if (wantsDraw && energy > 0) {
            energy = Math.max(0, energy - DRAIN);
            measuredDraw = DRAIN;
            setChanged();
        } else {
            measuredDraw = 0;
        }
        // Refreshing after the drain lets the last FE turn the light off in the same tick: 1
        // stored becomes 0 and LIT is cleared.
        refresh();
    }

    /** Licht folgt dem Puffer, dem Gatter, dem Panel und dem Redstone-Signal. Keine Hysterese. */
    private void refresh() {
        if (level == null || level.isClientSide()) {
            return;
        }
        BlockState cur = getBlockState();
        if (!(cur.getBlock() instanceof LampBlock)) {
            return;
        }
        boolean buffered = energy > 0;
        // Uses the same conditions as wantsDraw plus a non-empty buffer, judged on the buffer as
        // it is now.
        boolean want = buffered && !gated && !managed.isSuppressed() && !level.hasNeighborSignal(worldPosition);
        boolean on = cur.getValue(LampBlock.LIT);
        if (want != on) {
            level.setBlock(worldPosition, cur.setValue(LampBlock.LIT, want), Block.UPDATE_ALL);
        }
    }

    /* ---- Persistenz ---- */

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.saveAdditional(tag, reg);
        // Shed and the draw readouts are not saved.
        tag.putInt("Energy", energy);
        tag.putBoolean("Gated", gated);
        tag.putInt("Tier", managed.priorityOrdinal());
        tag.putInt("Lock", managed.lockOrdinal());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.loadAdditional(tag, reg);
        // Stored energy is clamped to 0..100 on load.
        energy = Math.max(0, Math.min(BUFFER, tag.getInt("Energy")));
        gated = tag.getBoolean("Gated");
        managed.load(tag.getInt("Tier"), tag.getInt("Lock"));
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // Leaving the world goes through invalidateNetwork, which marks the shared network dirty.
        invalidateNetwork();
    }
}
