/*
 * Declares the partial models for the track feeder, the section insulator and the current
 * collector. Each one lives under create_stats at block/power_track/. The static fields are
 * created when the class is initialised, and calling the empty init() is what triggers that
 * initialisation.
 */
package com.alsator.powertrack.client;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.minecraft.resources.ResourceLocation;

/**
 * The partial models used by the power track renderers.
 */
public final class PowerTrackPartials {

    /** The feeder's meter needle. */
    public static final PartialModel FEEDER_NEEDLE = block("track_feeder_needle");

    /** The feeder's green lamp. */
    public static final PartialModel FEEDER_LAMP_GREEN = block("track_feeder_lamp_green");

    /** The feeder's amber lamp. */
    public static final PartialModel FEEDER_LAMP_AMBER = block("track_feeder_lamp_amber");

    /** The section insulator's green lamp. */
    public static final PartialModel INSULATOR_LAMP_GREEN = block("section_insulator_lamp_green");

    /** The section insulator's amber lamp. */
    public static final PartialModel INSULATOR_LAMP_AMBER = block("section_insulator_lamp_amber");

    /** Current collector parts. */
    public static final PartialModel COLLECTOR_BEAM = block("current_collector_beam");

    public static final PartialModel COLLECTOR_BOOM = block("current_collector_boom");

    public static final PartialModel COLLECTOR_BRACKET = block("current_collector_bracket");

    public static final PartialModel COLLECTOR_ARM = block("current_collector_arm");

    public static final PartialModel COLLECTOR_SHOE = block("current_collector_shoe");

    private PowerTrackPartials() {
    }

    /**
     * Builds the model location from a short name; e.g. "track_feeder_needle" gives
     * create_stats:block/power_track/track_feeder_needle.
     */
    private static PartialModel block(String path) {
        return PartialModel.of(ResourceLocation.fromNamespaceAndPath(
                "create_stats", "block/power_track/" + path));
    }

    /** Loads this class so the partials are created. */
    public static void init() {
    }

}
