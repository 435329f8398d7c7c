package com.alsator.train.manifest;

import com.simibubi.create.api.contraption.storage.fluid.MountedFluidStorageWrapper;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.Train;

import java.util.HashMap;
import java.util.Map;

import net.createmod.catnip.nbt.NBTHelper;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

/**
 * Manifest-scoped cargo breakdown for a single still snapshot.
 *
 * Boundary:
 * - Item/fluid cargo inside carriage storage belongs here.
 * - Energy remains in TrainChargeReading / TrainChargeLedger.
 */
public class TrainCargoSnapshot {

    /**
     * When filled through capture or addAmount it holds only positive totals; a resource absent
     * from the map counts as zero.
     */
    private final Map<FreightManifestResourceKey, Integer> amounts;

    public TrainCargoSnapshot() {
        this.amounts = new HashMap<>();
    }

    /**
     * Returns the live map, so changes made through it alter this snapshot.
     */
    public Map<FreightManifestResourceKey, Integer> getAmounts() {
        return amounts;
    }

    public int getAmount(FreightManifestResourceKey key) {
        return amounts.getOrDefault(key, 0);
    }

    /**
     * Adds a signed delta: a total of 5 plus -7 gives -2, so the key is removed rather than stored
     * as negative; a delta of 0 changes nothing.
     */
    public void addAmount(FreightManifestResourceKey key, int amount) {
        if (amount == 0) return;
        int next = amounts.getOrDefault(key, 0) + amount;
        if (next <= 0) {
            amounts.remove(key);
        } else {
            amounts.put(key, next);
        }
    }

    public boolean isEmpty() {
        return amounts.isEmpty();
    }

    /**
     * The map is copied, so changing the copy's totals leaves this snapshot alone.
     */
    public TrainCargoSnapshot copy() {
        TrainCargoSnapshot copy = new TrainCargoSnapshot();
        copy.amounts.putAll(this.amounts);
        return copy;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (Map.Entry<FreightManifestResourceKey, Integer> entry : amounts.entrySet()) {
            CompoundTag nbt = new CompoundTag();
            nbt.putString("Kind", entry.getKey().getCargoKind().getSerializedName());
            nbt.putString("Id", entry.getKey().getResourceId().toString());
            nbt.putInt("Amount", entry.getValue());
            list.add(nbt);
        }
        tag.put("Entries", list);
        return tag;
    }

    public static TrainCargoSnapshot load(CompoundTag tag) {
        // A null tag yields an empty snapshot, which lets decode pass through an absent NBT
        // payload.
        if (tag == null) return new TrainCargoSnapshot();
        TrainCargoSnapshot snapshot = new TrainCargoSnapshot();
        NBTHelper.iterateCompoundList(tag.getList("Entries", 10), nbt -> {
            ManifestCargoKind kind = ManifestCargoKind.byName(nbt.getString("Kind"));
            ResourceLocation id = ResourceLocation.tryParse(nbt.getString("Id"));
            // Entries whose id string does not parse as a resource location are dropped.
            if (id == null) return;
            snapshot.amounts.put(new FreightManifestResourceKey(kind, id), nbt.getInt("Amount"));
        });
        return snapshot;
    }

    /**
     * Capture all currently loaded contraption cargo attached to a train.
     */
    public static TrainCargoSnapshot capture(Train train) {
        TrainCargoSnapshot snapshot = new TrainCargoSnapshot();

        for (Carriage carriage : train.carriages) {
            IItemHandlerModifiable items = carriage.storage.getMountedItems();
            for (int slot = 0; slot < items.getSlots(); slot++) {
                ItemStack stack = items.getStackInSlot(slot);
                if (stack.isEmpty()) continue;
                ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
                if (id == null) continue;
                // Empty slots are skipped and the same resource is summed across slots, tanks and
                // carriages: 64 of an item in one slot and 32 in another give a single entry of
                // 96.
                snapshot.amounts.merge(
                    new FreightManifestResourceKey(ManifestCargoKind.ITEM, id),
                    stack.getCount(),
                    Integer::sum);
            }

            MountedFluidStorageWrapper fluids = carriage.storage.getFluids();
            for (int tank = 0; tank < fluids.getTanks(); tank++) {
                FluidStack fluid = fluids.getFluidInTank(tank);
                if (fluid.isEmpty()) continue;
                ResourceLocation id = BuiltInRegistries.FLUID.getKey(fluid.getFluid());
                if (id == null) continue;
                snapshot.amounts.merge(
                    new FreightManifestResourceKey(ManifestCargoKind.FLUID, id),
                    fluid.getAmount(),
                    Integer::sum);
            }
        }

        return snapshot;
    }
}
