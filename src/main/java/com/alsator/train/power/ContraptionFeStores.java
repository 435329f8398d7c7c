/*
 * Reads the stored block NBT of an assembled contraption and presents every recognised energy
 * store as a cell. scan() finds the cells and fixes their order by y, x and z. ledger() reads
 * energies and capacities in that order, and commit() writes a ledger's energies back into the
 * same tags by index. bankCells() and tagAt() feed the carried telemetry and the sync code. A
 * ledger is only meaningful against the instance that produced it, because indices are positions
 * in this instance's cell list.
 */
package com.alsator.train.power;

import com.alsator.ModConfiguration;
import com.alsator.block.CapacitorBankBlock;
import com.alsator.power.TrainBankLedger;
import com.alsator.registry.ModBlocks;
import com.simibubi.create.content.contraptions.Contraption;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * View of every energy store in an assembled contraption, read from and written back to the
 * contraption's stored block NBT ({@link Contraption#getBlocks()}).
 */
public final class ContraptionFeStores {

    /** {@code createaddition:modular_accumulator}; id string so CA's classes are never linked. */
    private static final ResourceLocation CA_ACCUMULATOR =
            ResourceLocation.fromNamespaceAndPath("createaddition", "modular_accumulator");

    /** What a scanned cell is, and therefore how its NBT carries energy. */
    private enum Kind { BANK, ACCUMULATOR }

    /**
     * The tag is the same object stored in the contraption's block info, so writes through it
     * change the carried NBT directly.
     */
    private record Cell(Kind kind, BlockPos pos, CompoundTag tag) {}

    private final Contraption contraption;
    private final List<Cell> cells;
    /** pos → cell, for {@link #tagAt}. */
    private final Map<BlockPos, Cell> byPos;

    private ContraptionFeStores(Contraption contraption, List<Cell> cells) {
        this.contraption = contraption;
        this.cells = cells;
        // Sized at twice the cell count to hold every position without a rehash.
        this.byPos = new HashMap<>(cells.size() * 2);
        for (Cell c : cells) {
            byPos.put(c.pos(), c);
        }
    }

    public static ContraptionFeStores scan(Contraption contraption) {
        List<StructureTemplate.StructureBlockInfo> found = new ArrayList<>();
        for (StructureTemplate.StructureBlockInfo info : contraption.getBlocks().values()) {
            // Blocks without stored NBT are never stores, because both kinds read their energy
            // from the tag.
            if (info.nbt() != null && kindOf(info.state(), info.nbt()) != null) {
                found.add(info);
            }
        }
        // The block map's enumeration order is not stable, so sort by y, then x, then z to give
        // the cells a canonical index order.
        found.sort(Comparator
                .comparingInt((StructureTemplate.StructureBlockInfo i) -> i.pos().getY())
                .thenComparingInt(i -> i.pos().getX())
                .thenComparingInt(i -> i.pos().getZ()));
        // kindOf runs again here on the same state and tag, so the kind matches the earlier
        // filter.
        List<Cell> cells = new ArrayList<>(found.size());
        for (StructureTemplate.StructureBlockInfo info : found) {
            cells.add(new Cell(kindOf(info.state(), info.nbt()), info.pos(), info.nbt()));
        }
        return new ContraptionFeStores(contraption, cells);
    }

    /** True if the contraption carries no energy store at all. */
    public boolean isEmpty() {
        return cells.isEmpty();
    }

    /**
     * Index i of both arrays is cell i in scan order, which commit() relies on.
     */
    public TrainBankLedger ledger() {
        int[] energies = new int[cells.size()];
        int[] capacities = new int[cells.size()];
        for (int i = 0; i < cells.size(); i++) {
            Cell cell = cells.get(i);
            energies[i] = energyOf(cell);
            capacities[i] = capacityOf(cell);
        }
        return new TrainBankLedger(energies, capacities);
    }

    /**
     * Writes the ledger's energies back into the stored tags in place. Returns whether anything
     * changed.
     */
    public boolean commit(TrainBankLedger ledger) {
        boolean changed = false;
        // Only the shared index range is written; extra cells or ledger entries beyond it are
        // ignored.
        int n = Math.min(cells.size(), ledger.cells());
        for (int i = 0; i < n; i++) {
            Cell cell = cells.get(i);
            int after = ledger.energyAt(i);
            // The comparison uses energyOf, which clamps at 0, so a stored negative energy is left
            // as is when the ledger holds 0 for it.
            if (after == energyOf(cell)) {
                continue;
            }
            changed = true;
            if (cell.kind() == Kind.BANK) {
                cell.tag().putInt("Energy", after);
            } else {
                // kindOf required EnergyContent to be a compound, so the write lands in the
                // existing sub-tag instead of a detached one.
                CompoundTag ec = cell.tag().getCompound("EnergyContent");
                ec.putInt("energy", after);
            }
        }
        return changed;
    }

    public Contraption contraption() {
        return contraption;
    }

    /**
     * The capacitor-bank cells as {@link CarriedBankTelemetry} cells, with the LED level read
     * from each cell's blockstate {@code LEVEL} ({@code -1} when absent).
     */
    public List<CarriedBankTelemetry.Cell> bankCells() {
        Map<BlockPos, StructureTemplate.StructureBlockInfo> blocks = contraption.getBlocks();
        List<CarriedBankTelemetry.Cell> out = new ArrayList<>();
        for (Cell cell : cells) {
            if (cell.kind() != Kind.BANK) {
                continue;
            }
            StructureTemplate.StructureBlockInfo info = blocks.get(cell.pos());
            int led = -1;
            // The LED is -1 when the block entry is missing or its state has no LEVEL property.
            if (info != null && info.state().hasProperty(CapacitorBankBlock.LEVEL)) {
                led = info.state().getValue(CapacitorBankBlock.LEVEL);
            }
            out.add(new CarriedBankTelemetry.Cell(cell.pos(), energyOf(cell), capacityOf(cell), led));
        }
        return out;
    }

    /** The stored NBT of the store cell at {@code pos}, or {@code null} when it holds none. */
    @Nullable
    public CompoundTag tagAt(BlockPos pos) {
        Cell cell = byPos.get(pos);
        return cell == null ? null : cell.tag();
    }

    private static Kind kindOf(BlockState state, CompoundTag tag) {
        // Banks are recognised by block alone; their energy layout is read without further checks.
        if (state.is(ModBlocks.CAPACITOR_BANK.get())) {
            return Kind.BANK;
        }
        // Accumulators need an EnergyContent compound, a positive EnergyCapacity and a registry id
        // match, so a look-alike tag on another block is not counted.
        if (tag.contains("EnergyContent", Tag.TAG_COMPOUND)
                && tag.getInt("EnergyCapacity") > 0
                && CA_ACCUMULATOR.equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()))) {
            return Kind.ACCUMULATOR;
        }
        return null;
    }

    private static int energyOf(Cell cell) {
        return cell.kind() == Kind.BANK
                ? Math.max(0, cell.tag().getInt("Energy"))
                : Math.max(0, cell.tag().getCompound("EnergyContent").getInt("energy"));
    }

    private static int capacityOf(Cell cell) {
        if (cell.kind() == Kind.ACCUMULATOR) {
            return Math.max(0, cell.tag().getInt("EnergyCapacity"));
        }
        // The stored capacity, else the configured default.
        return cell.tag().contains("Cap")
                ? Math.max(1, cell.tag().getInt("Cap"))
                : ModConfiguration.COMMON.capacitorBankCapacity.get();
    }

    public int size() {
        return cells.size();
    }
}
