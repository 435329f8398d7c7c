/*
 * Builds a Power Meter specimen for the manual. A Fixture block entity is loaded with fixed meter
 * values through an update tag, then handed to PowerMeterScreen.specimen along with supply and
 * load icons and a generated trace. Fixture overrides the status, the supply and load flags, the
 * names and the load buffer. Whatever the tag holds, the screen therefore always shows a flowing
 * meter between a surface cable and an induction smelter.
 */
package com.alsator.book.specimen;

import com.alsator.block.PowerMeterBlock;
import com.alsator.blockentity.PowerMeterBE;
import com.alsator.gui.PowerMeterScreen;
import com.alsator.registry.ModBlockEntities;
import com.alsator.registry.ModBlocks;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The Power Meter's screen, driven by a fixture block entity that reports a
 * flowing supply and load with fixed readings and a synthetic trace.
 */
@OnlyIn(Dist.CLIENT)
public final class PowerMeterSpecimen {

    private PowerMeterSpecimen() {}

    /**
     * These values are package-private and feed both the update tag and trace(), where RATE is
     * also the centre line of the wave.
     */
    static final int RATE = 295;
    static final int PEAK = 640;
    static final long TOTAL = 1_320_000L;
    static final int LOAD_STORED = 3_200;
    static final int LOAD_CAPACITY = 8_000;

    public static ManualSpecimen create() {
        var state = ModBlocks.POWER_METER.get().defaultBlockState()
                .setValue(PowerMeterBlock.FACING, Direction.NORTH);
        var be = new Fixture(new BlockPos(128, 64, -310), state);

        // Energy starts at 0 and Looped at false; only Rate, PeakFe and TotalFe come from the
        // constants above.
        var tag = new CompoundTag();
        tag.putInt("Rate", RATE);
        tag.putInt("PeakFe", PEAK);
        tag.putLong("TotalFe", TOTAL);
        tag.putInt("Energy", 0);
        tag.putBoolean("Looped", false);
        be.handleUpdateTag(tag, registries());

        // The icon ids match the ids Fixture uses for its supply and load names, so each icon
        // agrees with the name shown beside it.
        return PowerMeterScreen.specimen(
                be,
                stack("create_stats:surface_cable"),
                stack("create_stats:induction_smelter"),
                trace());
    }

    private static HolderLookup.Provider registries() {
        var mc = Minecraft.getInstance();
        return mc.level != null ? mc.level.registryAccess() : RegistryAccess.EMPTY;
    }

    private static ItemStack stack(String id) {
        return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id)));
    }

    /** The display name of the block registered under {@code id}. */
    private static Component name(String id) {
        return BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id)).getName();
    }

    /**
     * 300 samples of a sine around {@link #RATE} with amplitude 150 and a period
     * of 57 samples, plus a small ripple.
     */
    static int[] trace() {
        // With i = 0 the phase and ripple are both 0, giving 295; with i = 14 the sine term is
        // about 149.96 and the ripple about -5.83, giving 439. Values stay within 295 ± 156, well
        // under PEAK.
        int[] out = new int[300];
        for (int i = 0; i < out.length; i++) {
            double phase = i * 2 * Math.PI / 57.0;
            double noise = Math.sin(i * 1.7) * 6.0;
            out[i] = (int) Math.round(RATE + 150 * Math.sin(phase) + noise);
        }
        return out;
    }

    /**
     * A power meter block entity with a fixed status, supply, load and load buffer.
     */
    private static final class Fixture extends PowerMeterBE {

        Fixture(BlockPos pos, BlockState state) {
            super(ModBlockEntities.POWER_METER.get(), pos, state);
        }

        @Override
        public Status status() {
            // Fixed at FLOWING, and hasSupply and hasLoad are always true, so the screen never
            // shows a missing endpoint.
            return Status.FLOWING;
        }

        @Override
        public boolean hasSupply() {
            return true;
        }

        @Override
        public boolean hasLoad() {
            return true;
        }

        @Override
        public Component getSupplyName() {
            return name("create_stats:surface_cable");
        }

        @Override
        public Component getLoadName() {
            return name("create_stats:induction_smelter");
        }

        @Override
        public int[] getLoadBuffer() {
            // A new array on every call, holding stored then capacity: 3200 of 8000, which is 40
            // percent full.
            return new int[] {LOAD_STORED, LOAD_CAPACITY};
        }
    }
}
