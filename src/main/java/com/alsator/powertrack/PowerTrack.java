/*
 * Registers the power track material and its block factory, the insulator and feeder edge point
 * types, the feeder display source and the arc sound, and wires them in through mod-bus events.
 * The static fields are built when the class loads, while the sound and the display-source
 * provider are set only once their events fire.
 */
package com.alsator.powertrack;

import com.alsator.CreateStats;
import com.alsator.registry.ModBlocks;
import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.track.TrackMaterial;
import com.simibubi.create.content.trains.track.TrackMaterialFactory;
import com.tterrag.registrate.util.nullness.NonNullSupplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "create_stats", bus = EventBusSubscriber.Bus.MOD)
public final class PowerTrack {

    private PowerTrack() {
    }

    public static final ResourceLocation MATERIAL_ID = id("power");
    /**
     * The block supplier is lazy, so ModBlocks.POWER_TRACK is read only when the material first
     * needs its block, not while this class initialises.
     */
    public static final TrackMaterial MATERIAL = TrackMaterialFactory.make(MATERIAL_ID)
            .lang("Power")

            .block(NonNullSupplier.lazy(() -> ModBlocks.POWER_TRACK))

            .particle(ResourceLocation.fromNamespaceAndPath("create",
                    "block/palettes/stone_types/polished/andesite_cut_polished"))
            .defaultModels()
            .customBlockFactory(PowerTrackBlock::new)
            .build();

    public static final EdgePointType<InsulatorPoint> INSULATOR = EdgePointType
            .register(id("section_insulator"), InsulatorPoint::new);
    public static final EdgePointType<FeederPoint> FEEDER = EdgePointType
            .register(id("track_feeder"), FeederPoint::new);

    /**
     * A deferred holder whose get() works only after registration, which is why commonSetup reads
     * it rather than a static initialiser.
     */
    public static final DeferredHolder<DisplaySource, FeederDisplaySource> FEEDER_SOURCE = CreateStats.DISPLAY_SOURCES
            .register("track_feeder", FeederDisplaySource::new);

    public static final ResourceLocation ARC_SOUND_ID = id("power_track_arc");
    /**
     * Null until the sound-event registration runs; arcSound() returns whatever is set at call
     * time.
     */
    private static SoundEvent ARC_SOUND;

    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("create_stats", path);
    }

    /**
     * Empty; calling it forces the class to load, which runs the static registrations above.
     */
    public static void init() {
    }

    public static SoundEvent arcSound() {
        return ARC_SOUND;
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.SOUND_EVENT, helper -> {
            ARC_SOUND = SoundEvent.createVariableRangeEvent(ARC_SOUND_ID);
            helper.register(ARC_SOUND_ID, ARC_SOUND);
        });
    }

    @SubscribeEvent
    public static void addTrackBlock(BlockEntityTypeAddBlocksEvent event) {
        // Adds the power track block to Create's track block entity type so placed power track is
        // valid for that block entity.
        event.modify((BlockEntityType<?>) AllBlockEntityTypes.TRACK.get(), (Block) ModBlocks.POWER_TRACK.get());
    }

    @SubscribeEvent
    public static void commonSetup(FMLCommonSetupEvent event) {
        // Queued work runs after parallel setup; the provider answers with the feeder source for
        // TrackFeederBlock blocks and null for any other block.
        event.enqueueWork(() -> {
            FeederDisplaySource source = FEEDER_SOURCE.get();
            DisplaySource.BY_BLOCK.addProvider(block -> block instanceof TrackFeederBlock ? source : null);
        });
    }
}
