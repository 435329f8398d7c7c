/*
 * Defines the cine camera's block item, which keeps its FE charge in a data component on the
 * stack. The charge is shown as an item bar and taken in through a receive-only energy view.
 * stored and setStored are the only readers and writers of that component, and the capacity comes
 * from the config profile.
 */
package com.alsator.cinecam;

import com.alsator.cinecam.core.CinePower;
import com.alsator.power.FeProfiles;
import com.alsator.registry.ModDataComponents;

import net.minecraft.util.Mth;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * Block item for the cine camera. The stack carries its stored FE, exposed as an
 * {@link IEnergyStorage} through {@link Battery}.
 */
public class CineCameraItem extends BlockItem {

    public CineCameraItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    public static int stored(ItemStack stack) {
        // A missing component reads as 0, and negative values are clamped to 0.
        return Math.max(0, stack.getOrDefault(ModDataComponents.STORED_FE.get(), 0));
    }

    static void setStored(ItemStack stack, int fe) {
        // A charge of 0 or less removes the component, so a drained stack carries the same
        // components as an unused one.
        if (fe > 0) {
            stack.set(ModDataComponents.STORED_FE.get(), fe);
        } else {
            stack.remove(ModDataComponents.STORED_FE.get());
        }
    }

    static int capacity() {
        // At least 1, so fill never divides by zero.
        return Math.max(1, FeProfiles.settings("cineCamera").capacity());
    }

    /** Charge fraction for the item bar, capped at 1. */
    private static float fill(ItemStack stack) {
        return Math.min(1.0f, stored(stack) / (float) capacity());
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        return stored(stack) > 0;
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        // The bar is 13 pixels wide: half charge gives round(6.5) = 7.
        return Math.round(13.0f * fill(stack));
    }

    @Override
    public int getBarColor(ItemStack stack) {
        // Hue runs from 0 (red) when empty to 1/3 (green) when full.
        return Mth.hsvToRgb(fill(stack) / 3.0f, 1.0f, 1.0f);
    }

    /** Receive-only energy view of a camera stack; it accepts charge only while the stack holds one item. */
    public static final class Battery implements IEnergyStorage {

        private final ItemStack stack;

        public Battery(ItemStack stack) {
            this.stack = stack;
        }

        @Override
        public int receiveEnergy(int offered, boolean simulate) {
            // The amount is decided by CinePower.accepts from the current charge, the capacity,
            // the offer and the stack size; only a real transfer of at least 1 FE is written back.
            int accepted = CinePower.accepts(stored(stack), capacity(), offered, stack.getCount());
            if (!simulate && accepted > 0) {
                setStored(stack, stored(stack) + accepted);
            }
            return accepted;
        }

        @Override
        public int extractEnergy(int request, boolean simulate) {
            return 0; // not extractable
        }

        @Override
        public int getEnergyStored() {
            // Capped at the capacity, so a stored charge above a lowered configured capacity
            // reports as full.
            return Math.min(stored(stack), capacity());
        }

        @Override
        public int getMaxEnergyStored() {
            return capacity();
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            return stack.getCount() == 1;
        }
    }
}
