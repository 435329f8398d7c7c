/*
 * Connects the mod to JEI, which calls these hooks in a fixed order: categories first, then
 * recipes and info pages, then catalysts and GUI handlers, and finally the runtime callback.
 * Recipe lists are read from the client level's recipe manager and filtered before they are handed
 * to the category types created in registerCategories. Tap-to-learn pages build their numbers from
 * live rate helpers such as FeRates, PortableFeLadder and RailPower, so the text follows those
 * values. The Arc Furnace FE-per-ingot figure comes from one helper and feeds both the conductor
 * ladder pages and the Refined Copper page. Once the runtime is available, experimental blocks are
 * removed from the ingredient list unless the config enables them.
 */
package com.alsator.compat.jei;

import com.alsator.blockentity.ArcFurnaceBE;
import com.alsator.blockentity.PortablePowerInterfaceBE;
import com.alsator.blockentity.PowerConnectorBE;
import com.alsator.blockentity.TrackFeederBE;
import com.alsator.compat.NewAgeCompatHelper;
import com.alsator.power.CableTier;
import com.alsator.power.ConnectorTier;
import com.alsator.power.CouplerRating;
import com.alsator.power.FeRates;
import com.alsator.power.PortableFeLadder;
import com.alsator.power.WireTier;
import com.alsator.powertrack.core.RailPower;
import com.alsator.recipe.ArcRecipe;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModFluids;
import com.alsator.registry.ModItems;
import com.alsator.registry.ModRecipes;
import com.alsator.security.SensorKind;
import com.alsator.seismic.SeismicCharge;
import com.alsator.seismic.SeismicRig;
import com.alsator.vccmk3.client.VccMk3Screen;
import com.simibubi.create.AllRecipeTypes;
import com.simibubi.create.content.kinetics.fan.processing.SplashingRecipe;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.neoforge.NeoForgeTypes;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * JEI integration: recipe categories, catalysts and tap-to-learn info pages.
 */
@JeiPlugin
public class CreateStatsJeiPlugin implements IModPlugin
{
    /**
     * Identifies this plugin to JEI. It must stay unique and unchanged, because JEI keys the
     * plugin's registrations by this id.
     */
    private static final ResourceLocation UID = ResourceLocation.fromNamespaceAndPath("create_stats", "jei_plugin");

    @Override
    public ResourceLocation getPluginUid() { return UID; }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration)
    {
        // All six categories share the GUI helper JEI supplies, and each one is built here once.
        // Their TYPE constants are what registerRecipes and registerRecipeCatalysts attach recipes
        // and catalysts to.
        IGuiHelper guiHelper = registration.getJeiHelpers().getGuiHelper();
        registration.addRecipeCategories(
            new ArcFurnaceCategory(guiHelper),
            new InductionSmelterCategory(guiHelper),
            new AirFryerCategory(guiHelper),
            new BulkWasherCategory(guiHelper),
            new BiofuelFuelCategory(guiHelper),
            new ConductorLadderCategory(guiHelper)
        );
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration)
    {
        Minecraft mc = Minecraft.getInstance();
        // Recipes come from the client level, so with no level loaded the method returns at once.
        // In that case no recipe lists and none of the info pages below are registered, since they
        // all follow this check.
        if (mc.level == null) return;
        RecipeManager recipes = mc.level.getRecipeManager();

        // Arc Furnace recipes.
        registration.addRecipes(ArcFurnaceCategory.TYPE, new ArrayList<>(recipes.getAllRecipesFor(ModRecipes.ARC_TYPE.get())));

        // The Induction Smelter handles every smelting + blasting recipe.
        List<RecipeHolder<AbstractCookingRecipe>> smithing = new ArrayList<>();
        // The registry access is needed because getResultItem takes it to resolve a recipe's
        // output stack. The filters below use it to drop recipes whose result is empty.
        RegistryAccess registries = mc.level.registryAccess();
        // Smelting and blasting recipes go into one shared list. A recipe that exists in both
        // types appears twice, once per type, each with its own holder.
        collectCooking(recipes, registries, RecipeType.SMELTING, smithing);
        collectCooking(recipes, registries, RecipeType.BLASTING, smithing);
        registration.addRecipes(InductionSmelterCategory.TYPE, smithing);

        // The Air Fryer handles every Smelting recipe, skipping special recipes and ones
        // with no ingredients or an empty result.
        List<RecipeHolder<SmeltingRecipe>> fryable = new ArrayList<>();
        // The filter matches collectCooking but keeps only the SMELTING type, and keeps the
        // holders as they are because the Air Fryer category takes SmeltingRecipe directly.
        for (RecipeHolder<SmeltingRecipe> holder : recipes.getAllRecipesFor(RecipeType.SMELTING))
        {
            SmeltingRecipe smelt = holder.value();
            if (!smelt.isSpecial() && !smelt.getResultItem(registries).isEmpty() && !smelt.getIngredients().isEmpty())
                fryable.add(holder);
        }
        registration.addRecipes(AirFryerCategory.TYPE, fryable);

        // The Bulk Washer handles every Create Splashing recipe that has ingredients and results.
        List<RecipeHolder<SplashingRecipe>> washable = new ArrayList<>();
        // Create's splashing type is looked up through AllRecipeTypes. A recipe is kept only when
        // it has at least one ingredient and at least one rollable result; a recipe lacking either
        // would give the Bulk Washer page nothing to show.
        RecipeType<SplashingRecipe> splashing = AllRecipeTypes.SPLASHING.getType();
        for (RecipeHolder<SplashingRecipe> holder : recipes.getAllRecipesFor(splashing))
        {
            SplashingRecipe wash = holder.value();
            if (!wash.getIngredients().isEmpty() && !wash.getRollableResults().isEmpty())
                washable.add(holder);
        }
        registration.addRecipes(BulkWasherCategory.TYPE, washable);

        // Industrial Biofuel Burner — burnable items grouped by the biofuel they yield.
        registration.addRecipes(BiofuelFuelCategory.TYPE,
            BiofuelFuelCategory.pagesFor(registration.getIngredientManager().getAllItemStacks()));

        // FE/tick tier ladder — every conductor chain and every Power Connector tier.
        registration.addRecipes(ConductorLadderCategory.TYPE, ConductorLadderCategory.pagesFor(arcFePerIngot(recipes)));

        // Ladder info pages are registered in their own helper, which receives the same recipe
        // manager so that it can recompute the Arc Furnace figure.
        registerLadderInfo(registration, recipes);

        // Tap-to-learn descriptions.
        registration.addIngredientInfo(ModBlocks.INDUCTION_SMELTER.get(),
            Component.translatable("create_stats.jei.induction_smelter.info"));
        registration.addIngredientInfo(ModBlocks.AIR_FRYER.get(),
            Component.translatable("create_stats.jei.air_fryer.info"));
        registration.addIngredientInfo(ModBlocks.BULK_WASHER.get(),
            Component.translatable("create_stats.jei.bulk_washer.info"));
        registration.addIngredientInfo(ModBlocks.OVEN.get(),
            Component.translatable("create_stats.jei.oven.info"));
        registration.addIngredientInfo(ModBlocks.BIOFUEL_BURNER.get(),
            Component.translatable("create_stats.jei.biofuel_burner.info", 180, 16000));

        // Smart Home and Home Security panels.
        registration.addIngredientInfo(ModBlocks.SMART_HOME_PANEL.get(),
            Component.translatable("create_stats.jei.smart_home_panel.info", 1));
        registration.addIngredientInfo(ModBlocks.HOME_SECURITY_PANEL.get(),
            Component.translatable("create_stats.jei.home_security_panel.info", 1));

        // Home Security — add each sensing/relay block's tap-to-learn entry.
        for (SensorKind kind : SensorKind.all())
            registration.addIngredientInfo(ModBlocks.securitySensor(kind).get(),
                Component.translatable("create_stats.jei." + kind.blockId() + ".info"));
        // Weather Panel.
        registration.addIngredientInfo(ModBlocks.WEATHER_PANEL.get(),
            Component.translatable("create_stats.jei.weather_panel.info", 1));

        // Seismic Scanner.
        registration.addIngredientInfo(ModBlocks.SEISMIC_SCANNER.get(),
            Component.translatable("create_stats.jei.seismic_scanner.info",
                32,
                64,
                String.format(Locale.ROOT, "%,d", SeismicCharge.burstFor(32)),
                String.format(Locale.ROOT, "%,d", SeismicCharge.burstFor(64)),
                SeismicRig.comparator(1L, 1L),
                8,
                5,
                16,
                32));

        // Portable Power Interface — minimum and maximum FE/tick.
        registration.addIngredientInfo(ModBlocks.PORTABLE_POWER_INTERFACE.get(),
            Component.translatable("create_stats.jei.portable_power_interface.info",
                FeRates.perTick(PortableFeLadder.feAt(0, PortablePowerInterfaceBE.ceiling())),
                FeRates.perTick(PortableFeLadder.feAt(
                    PortableFeLadder.maxDial(PortablePowerInterfaceBE.ceiling()),
                    PortablePowerInterfaceBE.ceiling()))));

        // Power Track — section ceiling, collector rate and the two-car rate.
        registration.addIngredientInfo(ModBlocks.POWER_TRACK.get(),
            Component.translatable("create_stats.jei.power_track.info",
                FeRates.perTick(RailPower.sectionCeiling(FeRates.base())),
                FeRates.perTick(RailPower.collectorRate(FeRates.base())),
                FeRates.perTick(RailPower.carRate(FeRates.base(), 2))));
        // Track Feeder — minimum and maximum FE/tick.
        registration.addIngredientInfo(ModBlocks.TRACK_FEEDER.get(),
            Component.translatable("create_stats.jei.track_feeder.info",
                FeRates.perTick(PortableFeLadder.feAt(0, TrackFeederBE.ceiling())),
                FeRates.perTick(PortableFeLadder.feAt(
                    PortableFeLadder.maxDial(TrackFeederBE.ceiling()),
                    TrackFeederBE.ceiling()))));
        // Section Insulator and Current Collector.
        registration.addIngredientInfo(ModBlocks.SECTION_INSULATOR.get(),
            Component.translatable("create_stats.jei.section_insulator.info"));
        // The collector rate uses the same FeRates.base() input as the Power Track page above, so
        // both pages show the same collector figure.
        registration.addIngredientInfo(ModBlocks.CURRENT_COLLECTOR.get(),
            Component.translatable("create_stats.jei.current_collector.info",
                FeRates.perTick(RailPower.collectorRate(FeRates.base())),
                2));
        // Universal Power Coupler — rated with the best available wire conductivity.
        registration.addIngredientInfo(ModBlocks.UNIVERSAL_POWER_COUPLER.get(),
            Component.translatable("create_stats.jei.universal_power_coupler.info",
                FeRates.perTick(CouplerRating.rating(PowerConnectorBE.baseTransferRate(),
                    NewAgeCompatHelper.bestWireConductivity(), 16384)),
                FeRates.amount(16384)));
        // Security Locker.
        registration.addIngredientInfo(ModBlocks.SECURITY_LOCKER.get(),
            Component.translatable("create_stats.jei.security_locker.info"));
        // Powered doors.
        for (com.alsator.block.DoorMaterial mat : com.alsator.block.DoorMaterial.all())
            registration.addIngredientInfo(ModBlocks.poweredDoor(mat).get(),
                Component.translatable("create_stats.jei.powered_door.info",
                    480, 1, 160));
        // Blast shutters.
        for (com.alsator.block.ShutterTier tier : com.alsator.block.ShutterTier.all())
            registration.addIngredientInfo(ModBlocks.blastShutter(tier).get(),
                Component.translatable("create_stats.jei.blast_shutter.info"));
        // One garage-door info page is registered for each block returned by garageDoorFeBlocks().
        // Every page gets the same three format arguments.
        for (net.minecraft.world.level.block.Block b : com.alsator.registry.ModBlocks.garageDoorFeBlocks())
            registration.addIngredientInfo(b, Component.translatable("create_stats.jei.garage_door.info",
                60,
                8,
                3));

        // Toaster and Bread Slicer.
        registration.addIngredientInfo(ModBlocks.TOASTER.get(),
            Component.translatable("create_stats.jei.toaster.info"));
        registration.addIngredientInfo(ModBlocks.BREAD_SLICER.get(),
            Component.translatable("create_stats.jei.bread_slicer.info"));
    }

    /** FE drawn by the Arc Furnace per Refined Copper ingot, or 0 if no arc recipe yields it. */
    private static int arcFePerIngot(RecipeManager recipes)
    {
        // Scans the arc recipes in the order the recipe manager returns them and stops at the
        // first one whose result is Refined Copper with a positive count.
        for (RecipeHolder<ArcRecipe> holder : recipes.getAllRecipesFor(ModRecipes.ARC_TYPE.get()))
        {
            ArcRecipe recipe = holder.value();
            if (recipe.result().is(ModItems.REFINED_COPPER.get()) && recipe.result().getCount() > 0)
            {
                // A duration of zero or less is raised to 1, so the product below is never zero
                // just because of the duration.
                int coppers = Math.max(1, recipe.duration());
                // Multiplying before dividing keeps precision, and then integer division
                // truncates. For example, if drawFor(1) were 40 with a duration of 200 and a
                // result count of 2, the value would be 40 × 200 / 2 = 4000. The earlier count > 0
                // check keeps the divisor from being zero.
                return ArcFurnaceBE.drawFor(1) * coppers / recipe.result().getCount();
            }
        }
        // With no matching recipe the pages that use this value show 0, both the conductor ladder
        // pages and the Refined Copper page.
        return 0;
    }

    /** Tap-to-learn descriptions for the ladder components, from the live values. */
    private static void registerLadderInfo(IRecipeRegistration registration, RecipeManager recipes)
    {
        // The connector wire range is read once and passed to all four wire pages, so they always
        // show the same range.
        int wireRange = PowerConnectorBE.wireRange();

        // Cable tiers.
        registration.addIngredientInfo(ModBlocks.SURFACE_CABLE.get(),
            Component.translatable("create_stats.jei.surface_cable.info",
                FeRates.perTick(FeRates.cable(CableTier.SURFACE))));
        // Each cable page formats its own tier's rate through FeRates.cable, so changing a tier's
        // rate updates its page with no text edit.
        registration.addIngredientInfo(ModBlocks.CABLE_TRAY.get(),
            Component.translatable("create_stats.jei.cable_tray.info",
                FeRates.perTick(FeRates.cable(CableTier.TRAY))));
        registration.addIngredientInfo(ModBlocks.BUS_DUCT.get(),
            Component.translatable("create_stats.jei.bus_duct.info",
                FeRates.perTick(FeRates.cable(CableTier.DUCT))));
        registration.addIngredientInfo(ModBlocks.BUSBAR_TRUNK.get(),
            Component.translatable("create_stats.jei.busbar_trunk.info",
                FeRates.perTick(FeRates.cable(CableTier.TRUNK))));

        // Copper wire can have more than one page of info, so the entries are collected in a list
        // and then passed to the varargs call as an array.
        java.util.List<Component> copperInfo = new java.util.ArrayList<>();
        copperInfo.add(Component.translatable("create_stats.jei.copper_wire.info",
            FeRates.perTick(FeRates.wire(WireTier.COPPER)), wireRange));
        // The saw note is added only when Create: New Age is loaded; otherwise copper wire shows
        // only its rate and range page.
        if (ModList.get().isLoaded("create_new_age"))
            copperInfo.add(Component.translatable("create_stats.jei.copper_wire.saw_note"));
        registration.addIngredientInfo(ModItems.COPPER_WIRE.get(), copperInfo.toArray(Component[]::new));
        // The insulated, shielded and HV pages follow the copper pattern with a single page each,
        // and each reads its tier through FeRates.wire.
        registration.addIngredientInfo(ModItems.INSULATED_WIRE.get(),
            Component.translatable("create_stats.jei.insulated_wire.info",
                FeRates.perTick(FeRates.wire(WireTier.INSULATED)), wireRange));
        registration.addIngredientInfo(ModItems.SHIELDED_WIRE.get(),
            Component.translatable("create_stats.jei.shielded_wire.info",
                FeRates.perTick(FeRates.wire(WireTier.SHIELDED)), wireRange));
        registration.addIngredientInfo(ModItems.HV_LINE.get(),
            Component.translatable("create_stats.jei.hv_line.info",
                FeRates.perTick(FeRates.wire(WireTier.HV)), wireRange));

        // Power Connector tiers.
        registration.addIngredientInfo(ModBlocks.POWER_CONNECTOR.get(),
            Component.translatable("create_stats.jei.power_connector.info",
                FeRates.perTick(FeRates.connector(ConnectorTier.POWER)), ConnectorTier.POWER.maxLinks()));
        // Each connector page shows the tier's transfer rate and its maxLinks count, both read
        // from ConnectorTier.
        registration.addIngredientInfo(ModBlocks.ADVANCED_POWER_CONNECTOR.get(),
            Component.translatable("create_stats.jei.advanced_power_connector.info",
                FeRates.perTick(FeRates.connector(ConnectorTier.ADVANCED)), ConnectorTier.ADVANCED.maxLinks()));
        registration.addIngredientInfo(ModBlocks.INDUSTRIAL_POWER_CONNECTOR.get(),
            Component.translatable("create_stats.jei.industrial_power_connector.info",
                FeRates.perTick(FeRates.connector(ConnectorTier.INDUSTRIAL)), ConnectorTier.INDUSTRIAL.maxLinks()));

        // Refined copper — FE drawn per ingot by the Arc Furnace recipe.
        int arcFePerIngot = arcFePerIngot(recipes);
        // The FE amount here comes from a second call to arcFePerIngot, which scans the arc
        // recipes again. The figure therefore always matches the one given to the conductor ladder
        // category.
        registration.addIngredientInfo(ModItems.REFINED_COPPER.get(),
            Component.translatable("create_stats.jei.refined_copper.info",
                FeRates.amount(arcFePerIngot),
                "I".repeat(1)));
        registration.addIngredientInfo(ModItems.REFINED_COPPER_SHEET.get(),
            Component.translatable("create_stats.jei.refined_copper_sheet.info"));

        // Insulator crafting chain.
        registration.addIngredientInfo(ModItems.UNFIRED_INSULATOR.get(),
            Component.translatable("create_stats.jei.unfired_insulator.info"));
        // The porcelain insulator is the fired product of the unfired insulator above; both get
        // plain info pages with no arguments.
        registration.addIngredientInfo(ModItems.PORCELAIN_INSULATOR.get(),
            Component.translatable("create_stats.jei.porcelain_insulator.info"));
        // Insulating resin is a fluid — tap-to-learn it through a fluid ingredient, not item.
        registration.addIngredientInfo(List.of(new FluidStack(ModFluids.INSULATING_RESIN.get(), 1000)),
            NeoForgeTypes.FLUID_STACK,
            Component.translatable("create_stats.jei.insulating_resin.info"));
    }

    /** Collects the non-special cooking recipes of a type that have ingredients and a result, rewrapped as cooking-recipe holders. */
    private static <R extends AbstractCookingRecipe> void collectCooking(
            RecipeManager recipes,
            RegistryAccess registries,
            RecipeType<R> type,
            List<RecipeHolder<AbstractCookingRecipe>> out)
    {
        // The type parameter lets smelting and blasting share this loop, whatever their concrete
        // recipe class.
        for (RecipeHolder<R> holder : recipes.getAllRecipesFor(type))
        {
            R recipe = holder.value();
            // Skips special recipes, recipes with no result and recipes with no ingredients. These
            // are the same three rules the Air Fryer loop applies.
            if (recipe.isSpecial() || recipe.getResultItem(registries).isEmpty() || recipe.getIngredients().isEmpty()) continue;
            // Rewraps the recipe in a new holder with the same id. A RecipeHolder of R is not a
            // RecipeHolder of AbstractCookingRecipe under Java's invariant generics, so it could
            // not be added to the list as it is.
            out.add(new RecipeHolder<>(holder.id(), recipe));
        }
    }

    /**
     * Catalysts make a block appear on a category's page as a machine that can process its
     * recipes. A block may be attached to several categories, both this mod's and JEI's built-in
     * ones.
     */
    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration)
    {
        // The Arc Furnace catalyzes its own category.
        registration.addRecipeCatalyst(ModBlocks.ARC_FURNACE.get(), ArcFurnaceCategory.TYPE);
        registration.addRecipeCatalyst(ModBlocks.BIOFUEL_BURNER.get(), BiofuelFuelCategory.TYPE);
        // Both the Arc Furnace and the Induction Heater catalyze the Conductor Ladder.
        registration.addRecipeCatalyst(ModBlocks.ARC_FURNACE.get(), ConductorLadderCategory.TYPE);
        // The Induction Heater is listed on the Conductor Ladder alongside the Arc Furnace.
        registration.addRecipeCatalyst(ModBlocks.INDUCTION_HEATER.get(), ConductorLadderCategory.TYPE);
        registration.addRecipeCatalyst(ModBlocks.INDUCTION_SMELTER.get(), InductionSmelterCategory.TYPE);
        // Adding JEI's built-in smelting and blasting types also shows the Induction Smelter on
        // the vanilla furnace and blast furnace pages.
        registration.addRecipeCatalyst(ModBlocks.INDUCTION_SMELTER.get(), RecipeTypes.SMELTING, RecipeTypes.BLASTING);
        registration.addRecipeCatalyst(ModBlocks.AIR_FRYER.get(), AirFryerCategory.TYPE);
        registration.addRecipeCatalyst(ModBlocks.AIR_FRYER.get(), RecipeTypes.SMELTING);
        // The Induction Heater is also listed on JEI's campfire-cooking page, alongside its place
        // on the ladder.
        registration.addRecipeCatalyst(ModBlocks.INDUCTION_HEATER.get(), RecipeTypes.CAMPFIRE_COOKING);
        registration.addRecipeCatalyst(ModBlocks.BULK_WASHER.get(), BulkWasherCategory.TYPE);
        // FAN_WASHING is a second type held by BulkWasherCategory, which puts the Bulk Washer on
        // that page as well.
        registration.addRecipeCatalyst(ModBlocks.BULK_WASHER.get(), BulkWasherCategory.FAN_WASHING);
    }

    /**
     * GUI handlers tell JEI which screen areas to leave alone when it lays out its overlay.
     */
    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration)
    {
        // Keep JEI clear of the VCC MK3 console area.
        registration.addGuiContainerHandler(VccMk3Screen.class, new IGuiContainerHandler<VccMk3Screen>()
        {
            @Override
            public List<Rect2i> getGuiExtraAreas(VccMk3Screen screen)
            {
                // Returns the console rectangle as an extra area, so JEI places its ingredient
                // list and buttons outside it. The bounds are read from the screen on every call,
                // so they follow the screen's current layout.
                return List.of(screen.consoleBounds());
            }
        });
    }

    /**
     * Runs once JEI's runtime exists. By that point the ingredient list is built, so entries can
     * only be removed and not kept from being registered.
     */
    @Override
    public void onRuntimeAvailable(mezz.jei.api.runtime.IJeiRuntime runtime)
    {
        // Hide the experimental blocks unless the config enables them.
        boolean showExperimental;
        // Reading the config value can throw if the config is not loaded yet; the catch keeps that
        // failure from escaping into JEI.
        try
        {
            showExperimental = com.alsator.ModConfiguration.COMMON.showExperimentalBlocks.get();
        }
        catch (RuntimeException e)
        {
            // Config not readable yet: treat the experimental blocks as hidden.
            showExperimental = false;
        }
        // Hiding is the default. When the flag is false, or could not be read, the listed stacks
        // are removed from the ingredient list.
        if (!showExperimental)
        {
            // Removes one stack per experimental entry. The VCU item is wrapped in a new ItemStack
            // because it is taken from VcuRegistry.ITEM directly, while the others come from
            // asStack().
            runtime.getIngredientManager().removeIngredientsAtRuntime(VanillaTypes.ITEM_STACK,
                List.of(ModBlocks.VCC_MK_II.asStack(), ModBlocks.VCC_MK3.asStack(),
                    ModBlocks.STATS_DISPLAY_MK2.asStack(), ModBlocks.HOLOGRAPHIC_PROJECTOR_MK3.asStack(),
                    ModItems.HINGE.asStack(),
                    new net.minecraft.world.item.ItemStack(
                        com.alsator.vcu.VcuRegistry.ITEM)));
        }
    }
}
