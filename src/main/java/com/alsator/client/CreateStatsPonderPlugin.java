/*
 * Registers the create_stats Ponder storyboards, keyed by the item registry id of each block or
 * item. Several components share one scene method and schematic, so the same storyboard appears
 * under each of them. Some components also get several scenes: the distribution unit gets three,
 * and the seismic scanner gets three on separate schematics. No tags are registered.
 */
package com.alsator.client;

import com.alsator.client.ponder.powertrack.PowerTrackScenes;
import com.alsator.client.ponder.seismic.SeismicScenes;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModItems;

import net.createmod.ponder.api.registration.PonderPlugin;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.createmod.ponder.api.registration.PonderTagRegistrationHelper;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;
import net.neoforged.fml.ModList;

public class CreateStatsPonderPlugin implements PonderPlugin {

    @Override
    public String getModId() {
        return "create_stats";
    }

    @Override
    public void registerScenes(PonderSceneRegistrationHelper<ResourceLocation> helper) {
        // Maps any ItemLike to the registry id of its item, so blocks and items can be passed
        // directly as the scene key.
        PonderSceneRegistrationHelper<ItemLike> h = helper.withKeyFunction(item ->
                BuiltInRegistries.ITEM.getKey(item.asItem()));

        // Aerial scenes only when both companion mods are present
        if (ModList.get().isLoaded("aeronautics") && ModList.get().isLoaded("simulated")) {
            // The first two aerial scenes share the hangar schematic, and the telegraph scene uses
            // voyage. When either mod is missing, none of the three are registered.
            h.addStoryBoard(ModBlocks.VCC_MK4_AERIAL.get(), "vcc_mk4_aerial/hangar", AerialScenes::firstFlight);
            h.addStoryBoard(ModBlocks.VCC_MK4_AERIAL.get(), "vcc_mk4_aerial/hangar", AerialScenes::altitude);
            h.addStoryBoard(ModBlocks.VCC_MK4_AERIAL.get(), "vcc_mk4_aerial/voyage", AerialScenes::telegraph);
        }

        // The four cable blocks all open the same bench scene.
        h.addStoryBoard(ModBlocks.SURFACE_CABLE.get(), "fe/bench", FeScenes::cables);
        h.addStoryBoard(ModBlocks.CABLE_TRAY.get(), "fe/bench", FeScenes::cables);
        h.addStoryBoard(ModBlocks.BUS_DUCT.get(), "fe/bench", FeScenes::cables);
        h.addStoryBoard(ModBlocks.BUSBAR_TRUNK.get(), "fe/bench", FeScenes::cables);

        // The distribution unit gets two workshop scenes here and the board scene in the yard
        // below.
        h.addStoryBoard(ModBlocks.POWER_DISTRIBUTION_UNIT.get(), "fe/workshop", FeScenes::pdu);
        h.addStoryBoard(ModBlocks.POWER_DISTRIBUTION_UNIT.get(), "fe/workshop", FeScenes::auto);

        // Every connector tier and every wire item opens the same spans scene.
        h.addStoryBoard(ModBlocks.POWER_CONNECTOR.get(), "fe/spans", FeScenes::wires);
        h.addStoryBoard(ModBlocks.ADVANCED_POWER_CONNECTOR.get(), "fe/spans", FeScenes::wires);
        h.addStoryBoard(ModBlocks.INDUSTRIAL_POWER_CONNECTOR.get(), "fe/spans", FeScenes::wires);
        h.addStoryBoard(ModItems.COPPER_WIRE.get(), "fe/spans", FeScenes::wires);
        h.addStoryBoard(ModItems.INSULATED_WIRE.get(), "fe/spans", FeScenes::wires);
        h.addStoryBoard(ModItems.SHIELDED_WIRE.get(), "fe/spans", FeScenes::wires);
        h.addStoryBoard(ModItems.HV_LINE.get(), "fe/spans", FeScenes::wires);

        h.addStoryBoard(ModBlocks.CAPACITOR_BANK.get(), "fe/bank", FeScenes::bank);
        h.addStoryBoard(ModBlocks.FE_BATTERY_CONTROLLER.get(), "fe/controller", FeScenes::controller);

        // The board scene is shared by the battery controller and the distribution unit on the
        // yard schematic.
        h.addStoryBoard(ModBlocks.FE_BATTERY_CONTROLLER.get(), "fe/yard", FeScenes::board);
        h.addStoryBoard(ModBlocks.POWER_DISTRIBUTION_UNIT.get(), "fe/yard", FeScenes::board);

        // Each scanner scene loads its own schematic: pad, rig and strip.
        h.addStoryBoard(ModBlocks.SEISMIC_SCANNER.get(), "seismic/pad", SeismicScenes::setup);
        h.addStoryBoard(ModBlocks.SEISMIC_SCANNER.get(), "seismic/rig", SeismicScenes::survey);
        h.addStoryBoard(ModBlocks.SEISMIC_SCANNER.get(), "seismic/strip", SeismicScenes::reading);

        // laying is registered under both the track and the feeder. The feeder also gets its own
        // feeder scene, and the section insulator shares gaps with the track.
        h.addStoryBoard(ModBlocks.POWER_TRACK.get(), "powertrack/line", PowerTrackScenes::laying);
        h.addStoryBoard(ModBlocks.TRACK_FEEDER.get(), "powertrack/line", PowerTrackScenes::laying);
        h.addStoryBoard(ModBlocks.CURRENT_COLLECTOR.get(), "powertrack/line", PowerTrackScenes::collector);
        h.addStoryBoard(ModBlocks.TRACK_FEEDER.get(), "powertrack/line", PowerTrackScenes::feeder);
        h.addStoryBoard(ModBlocks.POWER_TRACK.get(), "powertrack/yard", PowerTrackScenes::gaps);
        h.addStoryBoard(ModBlocks.SECTION_INSULATOR.get(), "powertrack/yard", PowerTrackScenes::gaps);
        h.addStoryBoard(ModBlocks.SPARK_CROWN.get(), "spark_crown/station", SparkCrownScenes::crown);
        h.addStoryBoard(ModBlocks.STORM_COIL.get(), "storm_coil/yard", StormCoilScenes::coil);
        // The coupler storyboard is the timed script built in CouplerScenes.
        h.addStoryBoard(ModBlocks.UNIVERSAL_POWER_COUPLER.get(), "coupler/exchange",
                CouplerScenes::exchange);
    }

    /**
     * Left empty, so none of these scenes are grouped under tags.
     */
    @Override
    public void registerTags(PonderTagRegistrationHelper<ResourceLocation> helper) {}
}
