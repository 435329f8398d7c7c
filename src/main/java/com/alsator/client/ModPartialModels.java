/*
 * Declares the client-side Flywheel partial models for the mod's animated blocks and worn items.
 * Each one is a static constant built by block(), which turns a short relative path into a model
 * location in the create_stats namespace under the block/ folder. Most constants are single models
 * grouped by machine. Three helpers build repeated sets: bar() makes numbered segment arrays,
 * DoorModels and buildDoorModels() make one thirteen-part set per door material in an EnumMap, and
 * bakeModels() makes one model per cake flavor. Every model is created during class
 * initialization, in the order the fields appear in the file, and init() is the call that forces
 * that initialization.
 */
package com.alsator.client;

import com.alsator.baking.CakeFlavor;
import com.alsator.block.DoorMaterial;
import com.alsator.powertrack.client.PowerTrackPartials;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Holds only static members. Renderers read the public constants directly, or go through
 * poweredDoor() and the flavor maps for the keyed sets.
 */
public class ModPartialModels {
    /**
     * Every declarator in this list calls block() while the class initializes. Declarators written
     * as NAME[] use the C-style bracket form, so a single list can mix plain models with arrays of
     * the same element type. FLYWHEEL_GAUGE has eight entries, and index i names gauge_i, so a
     * caller that picks a frame must keep the index within 0 to 7. The air fryer and bulk washer
     * digits are separate fields rather than arrays, so mapping a digit value to its field is left
     * to the caller. The two breaker bar arrays at the end of the list come from bar().
     */
    public static final PartialModel
            SAFETY_CLUTCH_GAUGE_NEEDLE = block("safety_clutch/gauge_needle"),
            AUTO_TRANSMISSION_CLUTCH_GAUGE_NEEDLE = block("auto_transmission_clutch/gauge_needle"),
            SMART_GEARSHIFT_GAUGE_NEEDLE = block("smart_gearshift/gauge_needle"),
            RPM_GOVERNOR_GAUGE_NEEDLE = block("rpm_governor/gauge_needle"),
            DATA_DIAL_NEEDLE = block("data_dial/needle"),

            FLYWHEEL_WHEEL = block("kinetic_flywheel/wheel"),

            PORTABLE_POWER_INTERFACE_MIDDLE = block("portable_power_interface/block_middle"),
            PORTABLE_POWER_INTERFACE_MIDDLE_CHARGE = block("portable_power_interface/block_middle_charge"),
            PORTABLE_POWER_INTERFACE_MIDDLE_DRAW = block("portable_power_interface/block_middle_draw"),
            PORTABLE_POWER_INTERFACE_TOP = block("portable_power_interface/block_top"),

            FLYWHEEL_GAUGE[] = {
                    block("kinetic_flywheel/gauge_0"), block("kinetic_flywheel/gauge_1"),
                    block("kinetic_flywheel/gauge_2"), block("kinetic_flywheel/gauge_3"),
                    block("kinetic_flywheel/gauge_4"), block("kinetic_flywheel/gauge_5"),
                    block("kinetic_flywheel/gauge_6"), block("kinetic_flywheel/gauge_7") },

            WINDOW_SHUTTER_SLAT = block("window_shutter/slat"),
            BLAST_SHUTTER_SLAT = block("blast_shutter/slat"),

            GARAGE_DOOR_SLAT = block("garage_door/slat"),
            GARAGE_DOOR_SLAT_VISION = block("garage_door/slat_vision"),
            GARAGE_DOOR_BOTTOM_BAR = block("garage_door/bottom_bar"),
            GARAGE_DOOR_CAP_LEFT = block("garage_door/cap_left"),
            GARAGE_DOOR_CAP_RIGHT = block("garage_door/cap_right"),

            LOCKER_DOOR = block("security_locker/door"),
            LOCKER_BOLT = block("security_locker/bolt"),
            LOCKER_DIAL = block("security_locker/dial"),
            LOCKER_SPOKE = block("security_locker/spoke"),

            FLUID_PUMP_IMPELLER = block("fluid_pump/impeller"),

            STAGE_LIGHT_BASE = block("stage_light/base"),
            STAGE_LIGHT_YOKE = block("stage_light/yoke"),
            STAGE_LIGHT_HEAD = block("stage_light/head"),
            STAGE_LIGHT_HEAD_LENS = block("stage_light/head_lens"),
            STAGE_LIGHT_COG = block("stage_light/cog"),

            STAGE_LIGHT_MK2_BASE = block("stage_light_mk2/base"),
            STAGE_LIGHT_MK2_YOKE = block("stage_light_mk2/yoke"),
            STAGE_LIGHT_MK2_HEAD = block("stage_light_mk2/head"),
            STAGE_LIGHT_MK2_HEAD_LENS = block("stage_light_mk2/head_lens"),
            STAGE_LIGHT_MK2_COG = block("stage_light_mk2/cog"),

            COFFEE_LEVER = block("coffee_machine/lever"),
            COFFEE_NEEDLE = block("coffee_machine/needle"),
            COFFEE_WAND = block("coffee_machine/wand"),
            COFFEE_ROCKER = block("coffee_machine/rocker"),
            COFFEE_LAMP_OFF = block("coffee_machine/lamp_off"),
            COFFEE_LAMP_ON = block("coffee_machine/lamp_on"),
            COFFEE_PORTAFILTER = block("coffee_machine/portafilter"),
            COFFEE_BREW = block("coffee_machine/brew"),
            COFFEE_FILL_MILK = block("coffee_machine/fill_milk"),
            COFFEE_FILL_LATTE = block("coffee_machine/fill_latte"),
            COFFEE_STREAM = block("coffee_machine/stream"),

            AIR_FRYER_DRAWER = block("air_fryer/drawer"),
            AIR_FRYER_WINDOW_OFF = block("air_fryer/window_off"),
            AIR_FRYER_WINDOW_ON = block("air_fryer/window_on"),
            AIR_FRYER_IMPELLER = block("air_fryer/impeller"),
            AIR_FRYER_ROCKER = block("air_fryer/rocker"),
            AIR_FRYER_START_OFF = block("air_fryer/start_off"),
            AIR_FRYER_START_ON = block("air_fryer/start_on"),
            AIR_FRYER_LAMP_OFF = block("air_fryer/lamp_off"),
            AIR_FRYER_LAMP_GREEN = block("air_fryer/lamp_green"),
            AIR_FRYER_LAMP_BLUE = block("air_fryer/lamp_blue"),
            AIR_FRYER_LAMP_AMBER = block("air_fryer/lamp_amber"),
            AIR_FRYER_COLON_ON = block("air_fryer/colon_on"),
            AIR_FRYER_COLON_OFF = block("air_fryer/colon_off"),
            AIR_FRYER_DIGIT_0 = block("air_fryer/digit_0"),
            AIR_FRYER_DIGIT_1 = block("air_fryer/digit_1"),
            AIR_FRYER_DIGIT_2 = block("air_fryer/digit_2"),
            AIR_FRYER_DIGIT_3 = block("air_fryer/digit_3"),
            AIR_FRYER_DIGIT_4 = block("air_fryer/digit_4"),
            AIR_FRYER_DIGIT_5 = block("air_fryer/digit_5"),
            AIR_FRYER_DIGIT_6 = block("air_fryer/digit_6"),
            AIR_FRYER_DIGIT_7 = block("air_fryer/digit_7"),
            AIR_FRYER_DIGIT_8 = block("air_fryer/digit_8"),
            AIR_FRYER_DIGIT_9 = block("air_fryer/digit_9"),

            BULK_WASHER_DOOR_FRAME = block("bulk_washer/door_frame"),
            BULK_WASHER_GLASS_OFF = block("bulk_washer/glass_off"),
            BULK_WASHER_GLASS_ON = block("bulk_washer/glass_on"),
            BULK_WASHER_DRUM = block("bulk_washer/drum"),
            BULK_WASHER_WATER = block("bulk_washer/water"),
            BULK_WASHER_BTN_OFF = block("bulk_washer/btn_off"),
            BULK_WASHER_BTN_GREEN = block("bulk_washer/btn_green"),
            BULK_WASHER_BTN_BLUE = block("bulk_washer/btn_blue"),
            BULK_WASHER_BTN_AMBER = block("bulk_washer/btn_amber"),
            BULK_WASHER_PIP_OFF = block("bulk_washer/pip_off"),
            BULK_WASHER_PIP_ON = block("bulk_washer/pip_on"),
            BULK_WASHER_LAMP_OFF = block("bulk_washer/lamp_off"),
            BULK_WASHER_LAMP_GREEN = block("bulk_washer/lamp_green"),
            BULK_WASHER_LAMP_BLUE = block("bulk_washer/lamp_blue"),
            BULK_WASHER_LAMP_AMBER = block("bulk_washer/lamp_amber"),
            BULK_WASHER_COLON_ON = block("bulk_washer/colon_on"),
            BULK_WASHER_COLON_OFF = block("bulk_washer/colon_off"),
            BULK_WASHER_DIGIT_0 = block("bulk_washer/digit_0"),
            BULK_WASHER_DIGIT_1 = block("bulk_washer/digit_1"),
            BULK_WASHER_DIGIT_2 = block("bulk_washer/digit_2"),
            BULK_WASHER_DIGIT_3 = block("bulk_washer/digit_3"),
            BULK_WASHER_DIGIT_4 = block("bulk_washer/digit_4"),
            BULK_WASHER_DIGIT_5 = block("bulk_washer/digit_5"),
            BULK_WASHER_DIGIT_6 = block("bulk_washer/digit_6"),
            BULK_WASHER_DIGIT_7 = block("bulk_washer/digit_7"),
            BULK_WASHER_DIGIT_8 = block("bulk_washer/digit_8"),
            BULK_WASHER_DIGIT_9 = block("bulk_washer/digit_9"),

            COOLER_PADDLE_SPRING = block("water_cooler/paddle_spring"),
            COOLER_PADDLE_CHILLED = block("water_cooler/paddle_chilled"),
            COOLER_PADDLE_SPARKLING = block("water_cooler/paddle_sparkling"),
            COOLER_ROCKER = block("water_cooler/rocker"),
            COOLER_LAMP_OFF = block("water_cooler/lamp_off"),
            COOLER_LAMP_GREEN = block("water_cooler/lamp_green"),
            COOLER_LAMP_CYAN = block("water_cooler/lamp_cyan"),
            COOLER_LAMP_AMBER = block("water_cooler/lamp_amber"),
            COOLER_LAMP_WHITE = block("water_cooler/lamp_white"),
            COOLER_WATER_TAPER = block("water_cooler/water_taper"),
            COOLER_WATER_BODY = block("water_cooler/water_body"),
            COOLER_BUBBLE = block("water_cooler/bubble"),
            COOLER_STREAM_SPRING = block("water_cooler/stream_spring"),
            COOLER_STREAM_CHILLED = block("water_cooler/stream_chilled"),
            COOLER_STREAM_SPARKLING = block("water_cooler/stream_sparkling"),
            COOLER_FILL_SPRING = block("water_cooler/fill_spring"),
            COOLER_FILL_CHILLED = block("water_cooler/fill_chilled"),
            COOLER_FILL_SPARKLING = block("water_cooler/fill_sparkling"),
            COFFEE_MUG_CERAMIC = block("coffee_machine/mug_ceramic"),
            COFFEE_MUG_ENAMEL = block("coffee_machine/mug_enamel"),
            COFFEE_MUG_STEEL = block("coffee_machine/mug_steel"),

            VCC_MK3_HORIZON_BAR = block("vcc_mk3/horizon_bar"),
            VCC_MK3_ATT_FLAG = block("vcc_mk3/att_flag"),
            VCC_MK3_SHUTTLE_IDLE = block("vcc_mk3/shuttle_idle"),
            VCC_MK3_SHUTTLE_MANUAL = block("vcc_mk3/shuttle_manual"),
            VCC_MK3_SHUTTLE_AUTO = block("vcc_mk3/shuttle_auto"),

            PA_BRAIN_FAN = block("pa_brain/fan"),
            PA_BRAIN_BAR = block("pa_brain/bar"),
            PA_BRAIN_PILOT_ON = block("pa_brain/pilot_on"),
            PA_BRAIN_LENS_NOTICE = block("pa_brain/lens_notice"),
            PA_BRAIN_LENS_WARNING = block("pa_brain/lens_warning"),
            PA_BRAIN_LENS_CRITICAL = block("pa_brain/lens_critical"),

            ARC_ELECTRODE = block("arc_furnace/electrode"),
            ARC_HATCH = block("arc_furnace/hatch"),
            ARC_DRAWER = block("arc_furnace/drawer"),
            ARC_FAN_BLADE = block("arc_furnace/fan_blade"),

            SMELTER_LEAF_LEFT = block("induction_smelter/leaf_left"),
            SMELTER_LEAF_RIGHT = block("induction_smelter/leaf_right"),
            SMELTER_NEEDLE = block("induction_smelter/needle"),
            SMELTER_LEVER = block("induction_smelter/lever"),
            SMELTER_FAN_BLADE = block("induction_smelter/fan_blade"),

            TOASTER_CARRIAGE = block("toaster/carriage"),
            TOASTER_LEVER = block("toaster/lever"),
            TOASTER_DIAL = block("toaster/dial"),
            TOASTER_TRAY = block("toaster/tray"),
            TOASTER_BTN_OFF = block("toaster/btn_off"),
            TOASTER_BTN_BLUE = block("toaster/btn_blue"),
            TOASTER_BTN_RED = block("toaster/btn_red"),
            TOASTER_ELEMENT_0 = block("toaster/element_0"),
            TOASTER_ELEMENT_1 = block("toaster/element_1"),
            TOASTER_ELEMENT_2 = block("toaster/element_2"),
            TOASTER_ELEMENT_3 = block("toaster/element_3"),
            TOASTER_SLICE_0 = block("toaster/slice_0"),
            TOASTER_SLICE_1 = block("toaster/slice_1"),
            TOASTER_SLICE_2 = block("toaster/slice_2"),
            TOASTER_SLICE_3 = block("toaster/slice_3"),
            TOASTER_SLICE_4 = block("toaster/slice_4"),
            TOASTER_SLICE_5 = block("toaster/slice_5"),

            BREAD_SLICER_HOOD_FRAME = block("bread_slicer/hood_frame"),
            BREAD_SLICER_HOOD_GLASS = block("bread_slicer/hood_glass"),
            BREAD_SLICER_BLADE = block("bread_slicer/blade"),
            BREAD_SLICER_PUSHER = block("bread_slicer/pusher"),
            BREAD_SLICER_LOAF_WHOLE = block("bread_slicer/loaf_whole"),
            BREAD_SLICER_LOAF = block("bread_slicer/loaf"),
            BREAD_SLICER_SLICE = block("bread_slicer/slice"),
            BREAD_SLICER_LEVER = block("bread_slicer/lever"),
            BREAD_SLICER_BTN_START = block("bread_slicer/btn_start"),
            BREAD_SLICER_BTN_START_LIT = block("bread_slicer/btn_start_lit"),
            BREAD_SLICER_BTN_START_DEAD = block("bread_slicer/btn_start_dead"),
            BREAD_SLICER_BTN_STOP = block("bread_slicer/btn_stop"),

            POWER_LIMITER_CAM = block("power_limiter/cam"),
            STARTER_CAPACITOR_ARM = block("starter_capacitor_arm"),
            POWER_LIMITER_ARC_LIT = block("power_limiter/arc_lit"),
            POWER_LIMITER_ARC_SHUT = block("power_limiter/arc_shut"),

            MAIN_BREAKER_HANDLE = block("main_breaker/handle"),
            MAIN_BREAKER_STRUT_TUBE = block("main_breaker/strut_tube"),
            MAIN_BREAKER_STRUT_ROD = block("main_breaker/strut_rod"),
            MAIN_BREAKER_PILOT = block("main_breaker/pilot"),
            MAIN_BREAKER_MARK_O = block("main_breaker/mark_o"),
            MAIN_BREAKER_MARK_I = block("main_breaker/mark_i"),
            MAIN_BREAKER_PADLOCK = block("main_breaker/padlock"),
            MAIN_BREAKER_SELECTOR = block("main_breaker/selector"),
            MAIN_BREAKER_BAR[] = bar("main_breaker"),

            CREATIVE_MAIN_BREAKER_HANDLE = block("creative_main_breaker/handle"),
            CREATIVE_MAIN_BREAKER_STRUT_TUBE = block("creative_main_breaker/strut_tube"),
            CREATIVE_MAIN_BREAKER_STRUT_ROD = block("creative_main_breaker/strut_rod"),
            CREATIVE_MAIN_BREAKER_PILOT = block("creative_main_breaker/pilot"),
            CREATIVE_MAIN_BREAKER_MARK_O = block("creative_main_breaker/mark_o"),
            CREATIVE_MAIN_BREAKER_MARK_I = block("creative_main_breaker/mark_i"),
            CREATIVE_MAIN_BREAKER_PADLOCK = block("creative_main_breaker/padlock"),
            CREATIVE_MAIN_BREAKER_SELECTOR = block("creative_main_breaker/selector"),
            CREATIVE_MAIN_BREAKER_BAR[] = bar("creative_main_breaker");
    /**
     * This is a compile-time constant, so bar() reads 4 even though it is called from initializers
     * that appear earlier in the file. If the value were computed instead of constant, class
     * initialization would still read the default 0 at that point, and both breaker bar arrays
     * would come out empty.
     */
    public static final int MAIN_BREAKER_BAR_SEGMENTS = 4;
    /**
     * Builds one model per segment, named root/bar_0 through root/bar_{n-1}. For example, the root
     * main_breaker gives block/main_breaker/bar_0, bar_1, bar_2 and bar_3, with array index i
     * holding segment i.
     */
    private static PartialModel[] bar(String root) {
        // The array length comes from MAIN_BREAKER_BAR_SEGMENTS. A renderer that loops up to that
        // constant therefore stays within the bounds of either breaker bar array.
        PartialModel[] out = new PartialModel[MAIN_BREAKER_BAR_SEGMENTS];
        for (int i = 0; i < out.length; i++) out[i] = block(root + "/bar_" + i);
        return out;
    }

    /**
     * In the two cassette arrays, the model whose suffix is n sits at index n-1. Suffixes 1 to 3
     * fill indexes 0 to 2, and the suffix-0 model is kept apart as COUPLER_CASSETTE_DARK, so the
     * caller must handle the 0 case before it indexes either array. The north and south shoes,
     * lifters and lenses are separate pairs, each with its own off and on lens models.
     */
    public static final PartialModel
            COUPLER_DRUM          = block("universal_power_coupler/drum"),
            COUPLER_CASSETTE_DARK = block("universal_power_coupler/cassette_0"),
            COUPLER_CASSETTE_AMBER[] = {
                    block("universal_power_coupler/cassette_amber_1"),
                    block("universal_power_coupler/cassette_amber_2"),
                    block("universal_power_coupler/cassette_amber_3") },
            COUPLER_CASSETTE_CYAN[] = {
                    block("universal_power_coupler/cassette_cyan_1"),
                    block("universal_power_coupler/cassette_cyan_2"),
                    block("universal_power_coupler/cassette_cyan_3") },
            COUPLER_DRIVER        = block("universal_power_coupler/driver"),
            COUPLER_LEVER         = block("universal_power_coupler/lever"),
            COUPLER_SHOES_NORTH   = block("universal_power_coupler/shoes_north"),
            COUPLER_SHOES_SOUTH   = block("universal_power_coupler/shoes_south"),
            COUPLER_LIFTER_NORTH  = block("universal_power_coupler/lifter_north"),
            COUPLER_LIFTER_SOUTH  = block("universal_power_coupler/lifter_south"),
            COUPLER_SHUTTER       = block("universal_power_coupler/shutter"),
            COUPLER_LENS_NORTH_OFF= block("universal_power_coupler/lens_north_off"),
            COUPLER_LENS_NORTH_ON = block("universal_power_coupler/lens_north_on"),
            COUPLER_LENS_SOUTH_OFF= block("universal_power_coupler/lens_south_off"),
            COUPLER_LENS_SOUTH_ON = block("universal_power_coupler/lens_south_on");

    /**
     * Groups the thirteen part models of one powered door material. Every component has the same
     * type, so the compiler cannot catch a constructor call that puts two arguments in the wrong
     * order.
     */
    public record DoorModels(
            PartialModel leaf,
            PartialModel leafL, PartialModel leafR,
            PartialModel seamHi, PartialModel seamLo,
            PartialModel seamR,  PartialModel seamL,
            PartialModel glassL, PartialModel glassR,
            PartialModel lampShut, PartialModel lampOpen,
            PartialModel lampMoving, PartialModel lampDenied) {

        /**
         * Passes each part suffix to door(). For a material key k, leaf becomes
         * block/powered_door/k_leaf_full and leafL becomes block/powered_door/k_leaf_half_l.
         * Arguments are matched to components by position only. As written, seamR receives
         * leaf_half_r_seam_hi and seamL receives leaf_half_l_seam_lo, so any rename or reorder of
         * components must move these suffixes with them.
         */
        private static DoorModels of(String key) {
            return new DoorModels(
                    door(key, "leaf_full"),
                    door(key, "leaf_half_l"),     door(key, "leaf_half_r"),
                    door(key, "leaf_full_seam_hi"), door(key, "leaf_full_seam_lo"),
                    door(key, "leaf_half_r_seam_hi"), door(key, "leaf_half_l_seam_lo"),
                    door(key, "glass_l"),         door(key, "glass_r"),
                    door(key, "lamp_shut"),       door(key, "lamp_open"),
                    door(key, "lamp_moving"),     door(key, "lamp_denied"));
        }
    }

    /**
     * Filled once, during class initialization. The map is private, so poweredDoor() is the only
     * way to read it, and buildDoorModels() is the only code that writes to it.
     */
    private static final EnumMap<DoorMaterial, DoorModels> POWERED_DOORS = buildDoorModels();

    /**
     * Builds the whole door table in one pass. The function form lets the field above stay final
     * while it is initialized from a loop.
     */
    private static EnumMap<DoorMaterial, DoorModels> buildDoorModels() {
        EnumMap<DoorMaterial, DoorModels> m = new EnumMap<>(DoorMaterial.class);
        // Adds one entry for each material that DoorMaterial.all() returns, keyed by the material
        // itself. The model paths come from mat.key(), so two materials with the same key would
        // get separate DoorModels that name the same resources.
        for (DoorMaterial mat : DoorMaterial.all()) m.put(mat, DoorModels.of(mat.key()));
        return m;
    }

    /**
     * Returns the model set built for the material. EnumMap.get gives null for any material that
     * received no entry, so callers that pass a material outside DoorMaterial.all() must handle
     * null.
     */
    public static DoorModels poweredDoor(DoorMaterial material) { return POWERED_DOORS.get(material); }

    /**
     * The oven digits include OVEN_DIGIT_BLANK as an eleventh frame beside 0 to 9, which lets a
     * display position show nothing. Each on/off pair (glass, elements, colon) is two separate
     * models rather than one model drawn in two states.
     */
    public static final PartialModel
            OVEN_DOOR         = block("oven/door"),
            OVEN_GLASS_OFF    = block("oven/glass_off"),
            OVEN_GLASS_ON     = block("oven/glass_on"),
            OVEN_ELEMENTS_OFF = block("oven/elements_off"),
            OVEN_ELEMENTS_ON  = block("oven/elements_on"),
            OVEN_TIN          = block("oven/tin"),
            OVEN_KNOB         = block("oven/knob"),
            OVEN_BTN_OFF      = block("oven/btn_off"),
            OVEN_BTN_GREEN    = block("oven/btn_green"),
            OVEN_BTN_AMBER    = block("oven/btn_amber"),
            OVEN_COLON_ON     = block("oven/colon_on"),
            OVEN_COLON_OFF    = block("oven/colon_off"),
            OVEN_DIGIT_BLANK  = block("oven/digit_blank"),
            OVEN_DIGIT_0      = block("oven/digit_0"),
            OVEN_DIGIT_1      = block("oven/digit_1"),
            OVEN_DIGIT_2      = block("oven/digit_2"),
            OVEN_DIGIT_3      = block("oven/digit_3"),
            OVEN_DIGIT_4      = block("oven/digit_4"),
            OVEN_DIGIT_5      = block("oven/digit_5"),
            OVEN_DIGIT_6      = block("oven/digit_6"),
            OVEN_DIGIT_7      = block("oven/digit_7"),
            OVEN_DIGIT_8      = block("oven/digit_8"),
            OVEN_DIGIT_9      = block("oven/digit_9");

    /**
     * Both maps cover every CakeFlavor constant, so a lookup with any non-null flavor finds a
     * model. They share the oven folder and differ only in the prefix that bakeModels() puts
     * before the flavor name.
     */
    public static final Map<CakeFlavor, PartialModel>
            OVEN_BATTER = bakeModels("batter_"), OVEN_CAKE = bakeModels("cake_");
    /**
     * Builds an EnumMap so that iteration follows the order in which the CakeFlavor constants are
     * declared. The map is returned as a plain Map.
     */
    private static Map<CakeFlavor, PartialModel> bakeModels(String prefix) {
        EnumMap<CakeFlavor, PartialModel> m = new EnumMap<>(CakeFlavor.class);
        // Each path is oven/, then the prefix, then the flavor's serialized name. For a flavor
        // whose serialized name is s, the prefix batter_ gives block/oven/batter_s. The serialized
        // name is therefore tied directly to the model file name.
        for (CakeFlavor f : CakeFlavor.values()) m.put(f, block("oven/" + prefix + f.getSerializedName()));
        return m;
    }

    /**
     * Joins the material key and the part suffix with an underscore inside the single powered_door
     * folder, rather than using one folder per material. For example, the key k and the part
     * glass_l give block/powered_door/k_glass_l.
     */
    private static PartialModel door(String key, String part) {
        return block("powered_door/" + key + "_" + part);
    }

    /**
     * The default visor. It is also used as the first livery entry below.
     */
    public static final PartialModel DRIVER_HELMET_VISOR = block("driver_helmet_visor");
    /**
     * Index 0 is the very same object as DRIVER_HELMET_VISOR, not a second model built from the
     * same path. The array has five entries, so any livery index must stay within 0 to 4.
     */
    public static final PartialModel[] DRIVER_HELMET_VISOR_LIVERIES = {
            DRIVER_HELMET_VISOR,
            block("driver_helmet_visor_dark"),
            block("driver_helmet_visor_racing"),
            block("driver_helmet_visor_create"),
            block("driver_helmet_visor_punk")
    };

    /**
     * The cap path has no suffix after aviator_helmet, while the goggles and strap paths add one.
     * All three sit directly under block/ rather than in a subfolder.
     */
    public static final PartialModel AVIATOR_HELMET_CAP = block("aviator_helmet");
    public static final PartialModel AVIATOR_HELMET_GOGGLES = block("aviator_helmet_goggles");
    public static final PartialModel AVIATOR_HELMET_STRAP = block("aviator_helmet_strap");

    /**
     * Declared apart from the other bta_g1 models further down, but it uses the same bta_g1
     * folder.
     */
    public static final PartialModel BTA_G1_WHEEL = block("bta_g1/wheel");

    /**
     * Every aerial cockpit part comes from the vcc_mk4_aerial_cockpit folder except the last one.
     * The trim wheel path points to vcc_mk4_aerial_flight_deck instead. The mode lamps come in
     * armed and engaged pairs, as separate models.
     */
    public static final PartialModel
            AERIAL_YOKE = block("vcc_mk4_aerial_cockpit/yoke"),
            AERIAL_THROTTLE_L = block("vcc_mk4_aerial_cockpit/throttle_l"),
            AERIAL_THROTTLE_R = block("vcc_mk4_aerial_cockpit/throttle_r"),
            AERIAL_NEEDLE_ASI = block("vcc_mk4_aerial_cockpit/needle_asi"),
            AERIAL_NEEDLE_ALT = block("vcc_mk4_aerial_cockpit/needle_alt"),
            AERIAL_NEEDLE_TURN = block("vcc_mk4_aerial_cockpit/needle_turn"),
            AERIAL_NEEDLE_HDG = block("vcc_mk4_aerial_cockpit/needle_hdg"),
            AERIAL_NEEDLE_VSI = block("vcc_mk4_aerial_cockpit/needle_vsi"),
            AERIAL_BUG_ALT = block("vcc_mk4_aerial_cockpit/bug_alt"),
            AERIAL_BUG_HDG = block("vcc_mk4_aerial_cockpit/bug_hdg"),
            AERIAL_HORIZON_STRIP = block("vcc_mk4_aerial_cockpit/horizon_strip"),
            AERIAL_SYMBOL = block("vcc_mk4_aerial_cockpit/symbol"),
            AERIAL_COMPASS = block("vcc_mk4_aerial_cockpit/compass"),
            AERIAL_LAMP_CAUTION = block("vcc_mk4_aerial_cockpit/lamp_caution"),
            AERIAL_LAMP_HELM = block("vcc_mk4_aerial_cockpit/lamp_helm"),
            AERIAL_LAMP_ANCHOR_ARMED = block("vcc_mk4_aerial_cockpit/lamp_anchor_armed"),
            AERIAL_LAMP_ANCHOR_ENGAGED = block("vcc_mk4_aerial_cockpit/lamp_anchor_engaged"),
            AERIAL_LAMP_KEEP_ARMED = block("vcc_mk4_aerial_cockpit/lamp_keep_armed"),
            AERIAL_LAMP_KEEP_ENGAGED = block("vcc_mk4_aerial_cockpit/lamp_keep_engaged"),
            AERIAL_LAMP_GOTO_ARMED = block("vcc_mk4_aerial_cockpit/lamp_goto_armed"),
            AERIAL_LAMP_GOTO_ENGAGED = block("vcc_mk4_aerial_cockpit/lamp_goto_engaged"),
            AERIAL_LAMP_MOORED = block("vcc_mk4_aerial_cockpit/lamp_moored"),
            AERIAL_DECK_TRIM_WHEEL = block("vcc_mk4_aerial_flight_deck/trim_wheel");
    /**
     * The bta_g1 lenses and strips are single models, one per indicator. A lit state for each is
     * expected to come from the caller, because no on/off variants exist here, except
     * BTA_G1_DIAL_LIT as its own model.
     */
    public static final PartialModel
            BTA_G1_NEEDLE     = block("bta_g1/needle"),
            BTA_G1_THROTTLE   = block("bta_g1/throttle"),
            BTA_G1_BRAKE      = block("bta_g1/brake"),
            BTA_G1_DIAL_LIT   = block("bta_g1/dial_lit"),
            BTA_G1_GLASS      = block("bta_g1/glass"),
            BTA_G1_LENS_BRAKE = block("bta_g1/lens_brake"),
            BTA_G1_LENS_PARK  = block("bta_g1/lens_park"),
            BTA_G1_LENS_HOLD  = block("bta_g1/lens_hold"),
            BTA_G1_LENS_REV   = block("bta_g1/lens_rev"),
            BTA_G1_STRIP_LEFT  = block("bta_g1/strip_left"),
            BTA_G1_STRIP_READY = block("bta_g1/strip_ready"),
            BTA_G1_STRIP_AUTO  = block("bta_g1/strip_auto"),
            BTA_G1_STRIP_BOOST = block("bta_g1/strip_boost"),
            BTA_G1_STRIP_RIGHT = block("bta_g1/strip_right");

    /**
     * These paths go two folders deep, split into tripod/ and head/. The field name does not
     * always match its file, for example CINE_WHEEL points to head/fwheel. In CINE_FILTERS, index
     * i holds filter{i} for i from 0 to 3.
     */
    public static final PartialModel
            CINE_CROWN         = block("cine_camera/tripod/crown"),
            CINE_LUG           = block("cine_camera/tripod/lug"),
            CINE_LEG           = block("cine_camera/tripod/leg"),
            CINE_FOOT          = block("cine_camera/tripod/foot"),
            CINE_BRACE         = block("cine_camera/tripod/brace"),
            CINE_AZ_WHEEL      = block("cine_camera/head/az_wheel"),
            CINE_HEAD          = block("cine_camera/head/head"),
            CINE_EL_WHEEL      = block("cine_camera/head/el_wheel"),
            CINE_BODY          = block("cine_camera/head/body"),
            CINE_REEL_F        = block("cine_camera/head/reel_f"),
            CINE_REEL_R        = block("cine_camera/head/reel_r"),
            CINE_WHEEL         = block("cine_camera/head/fwheel"),
            CINE_DRIVER        = block("cine_camera/head/driver"),
            CINE_EYEGLASS      = block("cine_camera/head/eyeglass"),
            CINE_TALLY         = block("cine_camera/head/tally"),
            CINE_PLUNGER       = block("cine_camera/head/plunger"),
            CINE_FILTERS[]     = {
                    block("cine_camera/head/filter0"), block("cine_camera/head/filter1"),
                    block("cine_camera/head/filter2"), block("cine_camera/head/filter3") };

    /**
     * The seismic scanner parts are all single models in the seismic_scanner folder, with no
     * arrays or variant sets.
     */
    public static final PartialModel
            SEISMIC_WEIGHT   = block("seismic_scanner/weight"),
            SEISMIC_ROPE     = block("seismic_scanner/rope"),
            SEISMIC_SHEAVE   = block("seismic_scanner/sheave"),
            SEISMIC_DRUM     = block("seismic_scanner/drum"),
            SEISMIC_RATCHET  = block("seismic_scanner/ratchet"),
            SEISMIC_PAWL     = block("seismic_scanner/pawl"),
            SEISMIC_LEVER    = block("seismic_scanner/lever"),
            SEISMIC_PAPER    = block("seismic_scanner/paper"),
            SEISMIC_PEN      = block("seismic_scanner/pen"),
            SEISMIC_TICK     = block("seismic_scanner/tick"),
            SEISMIC_LAMP     = block("seismic_scanner/lamp");

    /**
     * The normally open and normally closed bridges each have a separate middle variant, which
     * makes four bridge models in total.
     */
    public static final PartialModel
            CONTACTOR_CARRIER      = block("contactor/carrier"),
            CONTACTOR_SLIDER       = block("contactor/slider"),
            CONTACTOR_EVENER       = block("contactor/evener"),
            CONTACTOR_BRIDGE_NO    = block("contactor/bridge_no"),
            CONTACTOR_BRIDGE_NC    = block("contactor/bridge_nc"),
            CONTACTOR_BRIDGE_NO_MIDDLE = block("contactor/bridge_no_middle"),
            CONTACTOR_BRIDGE_NC_MIDDLE = block("contactor/bridge_nc_middle"),
            CONTACTOR_FLAG         = block("contactor/flag"),
            CONTACTOR_PILOT        = block("contactor/pilot"),
            CONTACTOR_ARC          = block("contactor/arc"),
            CONTACTOR_RING         = block("contactor/ring");

    /**
     * This is the only place where the namespace and the block/ prefix are added, so every path
     * string in the class is relative to the block model folder. For example, toaster/lever
     * becomes create_stats:block/toaster/lever. ResourceLocation rejects characters it does not
     * allow in a path. Because this runs inside static initializers, such a rejection would fail
     * class initialization and leave every constant here unusable.
     */
    private static PartialModel block(String path) {
        return PartialModel.of(ResourceLocation.fromNamespaceAndPath("create_stats", "block/" + path));
    }

    /**
     * Calling a static method starts class initialization if it has not already run. As a result,
     * every constant and map above exists before PowerTrackPartials.init() is reached. Class
     * initialization runs only once, even if init() is called more than once.
     */
    public static void init() {
        // Hands off to the power-track partials, which are declared outside this class.
        PowerTrackPartials.init();
    }
}
