/*
 * Registers Create virtual fluids through the mod's registrate in a static initialiser: plain cake
 * batter, one batter per CakeFlavor sharing the batter textures with its own tint, and insulating
 * resin with separate textures. register() only logs; calling it forces the class to initialise,
 * which runs the registrations. Every fluid type reports its tint with the alpha byte forced
 * opaque, and batter(CakeFlavor) reads the map filled during initialisation.
 */
package com.alsator.registry;

import com.alsator.CreateStats;
import com.alsator.baking.CakeFlavor;
import com.simibubi.create.AllFluids;
import com.simibubi.create.content.fluids.VirtualFluid;
import com.tterrag.registrate.util.entry.FluidEntry;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.fluids.FluidStack;

public class ModFluids {

    private static final ResourceLocation STILL = ResourceLocation.fromNamespaceAndPath("create_stats",
            "fluid/cake_batter_still");
    private static final ResourceLocation FLOW = ResourceLocation.fromNamespaceAndPath("create_stats",
            "fluid/cake_batter_flow");

    public static final FluidEntry<VirtualFluid> CAKE_BATTER;

    private static final ResourceLocation RESIN_STILL = ResourceLocation.fromNamespaceAndPath("create_stats",
            "fluid/insulating_resin_still");
    private static final ResourceLocation RESIN_FLOW = ResourceLocation.fromNamespaceAndPath("create_stats",
            "fluid/insulating_resin_flow");

    public static final FluidEntry<VirtualFluid> INSULATING_RESIN;

    /**
     * Filled once for every flavour in the static block and read only by batter(CakeFlavor).
     */
    private static final Map<CakeFlavor, FluidEntry<VirtualFluid>> FLAVOURED = new EnumMap<>(CakeFlavor.class);

    static {
        // Static initialisers run in textual order, so the texture fields and FLAVOURED above are
        // already set here; moving this block above them would pass nulls.
        CAKE_BATTER = batter("cake_batter", 0xF2E4C4);
        for (CakeFlavor flavour : CakeFlavor.values()) {
            FLAVOURED.put(flavour, batter(flavour.batterName(), flavour.tint()));
        }
        INSULATING_RESIN = virtual("insulating_resin", RESIN_STILL, RESIN_FLOW, 0xFFFFFF);
    }

    /** Loads the class, which registers the fluids. */
    public static void register() {
        // The log line is the only statement; the registration happens because this first call
        // initialises the class.
        CreateStats.LOGGER.debug("Registering fluids for {}", "create_stats");
    }

    private static FluidEntry<VirtualFluid> batter(String name, int tint) {
        // Every batter shares the same still and flowing textures and differs only in tint.
        return virtual(name, STILL, FLOW, tint);
    }

    /**
     * A virtual fluid with the given textures, tinted fully opaque with
     * {@code tint}.
     */
    private static FluidEntry<VirtualFluid> virtual(String name, ResourceLocation still, ResourceLocation flow,
            int tint) {
        return CreateStats.registrate()
                .virtualFluid(
                        name,
                        still,
                        flow,
                        (properties, stillTexture, flowTexture) -> new AllFluids.TintedFluidType(properties,
                                stillTexture, flowTexture) {
                            @Override
                            protected int getTintColor(FluidStack stack) {
                                // OR-ing sets the alpha byte whatever the input's top bits hold:
                                // 0xF2E4C4 becomes 0xFFF2E4C4.
                                return tint | 0xFF000000;
                            }

                            @Override
                            protected int getTintColor(FluidState state, BlockAndTintGetter getter, BlockPos pos) {
                                // The in-world fluid gets the same fixed tint at every position,
                                // ignoring getter and pos.
                                return tint | 0xFF000000;
                            }
                        },
                        VirtualFluid::createSource,
                        VirtualFluid::createFlowing)
                .register();
    }

    public static FluidEntry<VirtualFluid> batter(CakeFlavor flavour) {
        // Every CakeFlavor constant is stored during class initialisation, so any non-null flavour
        // returns an entry.
        return FLAVOURED.get(flavour);
    }
}
