/*
 * Declares every sound event the mod owns as holders on one deferred register for the create_stats
 * namespace, then hands that register to the mod event bus. Most sounds are single static fields.
 * The seismic fall variants, the spoken PA clips and the door clips are built in loops: the PA
 * clips come from Lexicon.allClips() and the door clips from DoorClip.values(). All registrations
 * are queued during class initialization, in textual order, before register() can attach the
 * register to the bus. Callers reach sounds through the holders or through voiceClip and doorClip,
 * and a holder only yields a SoundEvent once the sound registry has been filled.
 */
package com.alsator.registry;

import com.alsator.pa.Lexicon;
import com.alsator.sound.DoorClip;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Mod-owned sounds, including the spoken PA clips and the door clips, all registered
 * as our own {@link SoundEvent}s under the {@code create_stats} namespace.
 */
public class ModSounds {
    /**
     * Every field and loop below shares this register. Each register call only queues a name and a
     * supplier, and the suppliers run when the registry event fires after the register is attached
     * to the bus. A name registered twice is rejected, so a new sound needs a name not already
     * used by the fields, the fall loop, the pa_voice. prefixed clip names or the
     * DoorClip.soundId() values.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "create_stats");

    /**
     * The registry name and the path of the event's ResourceLocation are the same string written
     * twice, and they must stay equal or the holder's id and the event's own location disagree. A
     * variable range event's hearing distance follows the volume it is played at, unlike the fixed
     * range PA voice events further down.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ALARM_RING = SOUNDS.register("alarm_ring",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "alarm_ring")));

    // ---- flywheel ----
    public static final DeferredHolder<SoundEvent, SoundEvent> FLYWHEEL_LOOP = SOUNDS.register("flywheel_loop",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "flywheel_loop")));
    public static final DeferredHolder<SoundEvent, SoundEvent> FLYWHEEL_OVERSTRESS = SOUNDS.register("flywheel_overstress",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "flywheel_overstress")));
    /**
     * Like the other single sounds, this holder can be passed around freely at class load, but
     * calling get() on it only works after the sound registry event has bound it.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> FLYWHEEL_CHARGED = SOUNDS.register("flywheel_charged",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "flywheel_charged")));

    // ---- starter capacitor ----
    public static final DeferredHolder<SoundEvent, SoundEvent> STARTER_CAPACITOR_HUM = SOUNDS.register("starter_capacitor_hum",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "starter_capacitor_hum")));
    public static final DeferredHolder<SoundEvent, SoundEvent> STARTER_CAPACITOR_CLUNK = SOUNDS.register("starter_capacitor_clunk",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "starter_capacitor_clunk")));
    public static final DeferredHolder<SoundEvent, SoundEvent> STARTER_CAPACITOR_CRACK = SOUNDS.register("starter_capacitor_crack",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "starter_capacitor_crack")));
    public static final DeferredHolder<SoundEvent, SoundEvent> STARTER_CAPACITOR_WHINE = SOUNDS.register("starter_capacitor_whine",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "starter_capacitor_whine")));
    public static final DeferredHolder<SoundEvent, SoundEvent> STARTER_CAPACITOR_RELEASE = SOUNDS.register("starter_capacitor_release",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "starter_capacitor_release")));

    // ---- electric air fryer ----
    public static final DeferredHolder<SoundEvent, SoundEvent> AIR_FRYER_FAN = SOUNDS.register("air_fryer_fan",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "air_fryer_fan")));
    public static final DeferredHolder<SoundEvent, SoundEvent> AIR_FRYER_DING = SOUNDS.register("air_fryer_ding",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "air_fryer_ding")));

    // ---- industrial dimmer ----
    public static final DeferredHolder<SoundEvent, SoundEvent> DIMMER_DIAL_TICK = SOUNDS.register("dimmer_dial_tick",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "dimmer_dial_tick")));
    public static final DeferredHolder<SoundEvent, SoundEvent> DIMMER_DIAL_STOP = SOUNDS.register("dimmer_dial_stop",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "dimmer_dial_stop")));
    public static final DeferredHolder<SoundEvent, SoundEvent> DIMMER_DIAL_PUSH = SOUNDS.register("dimmer_dial_push",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "dimmer_dial_push")));
    public static final DeferredHolder<SoundEvent, SoundEvent> DIMMER_PUCK_TICK = SOUNDS.register("dimmer_puck_tick",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "dimmer_puck_tick")));
    public static final DeferredHolder<SoundEvent, SoundEvent> DIMMER_PUCK_STOP = SOUNDS.register("dimmer_puck_stop",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "dimmer_puck_stop")));
    public static final DeferredHolder<SoundEvent, SoundEvent> DIMMER_PUCK_PUSH = SOUNDS.register("dimmer_puck_push",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "dimmer_puck_push")));

    // ---- time switch ----
    public static final DeferredHolder<SoundEvent, SoundEvent> TIME_SWITCH_PIN_IN = SOUNDS.register("time_switch_pin_in",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "time_switch_pin_in")));
    public static final DeferredHolder<SoundEvent, SoundEvent> TIME_SWITCH_PIN_OUT = SOUNDS.register("time_switch_pin_out",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "time_switch_pin_out")));
    public static final DeferredHolder<SoundEvent, SoundEvent> TIME_SWITCH_DETENT = SOUNDS.register("time_switch_detent",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "time_switch_detent")));
    public static final DeferredHolder<SoundEvent, SoundEvent> TIME_SWITCH_CONTACT = SOUNDS.register("time_switch_contact",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "time_switch_contact")));
    public static final DeferredHolder<SoundEvent, SoundEvent> TIME_SWITCH_SWEEP = SOUNDS.register("time_switch_sweep",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "time_switch_sweep")));

    // ---- contactor ----
    public static final DeferredHolder<SoundEvent, SoundEvent> CONTACTOR_PULL_IN = SOUNDS.register("contactor_pull_in",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "contactor_pull_in")));
    public static final DeferredHolder<SoundEvent, SoundEvent> CONTACTOR_DROP_OUT = SOUNDS.register("contactor_drop_out",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "contactor_drop_out")));
    public static final DeferredHolder<SoundEvent, SoundEvent> CONTACTOR_HUM = SOUNDS.register("contactor_hum",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "contactor_hum")));

    // ---- sonic frequency tuner ----
    public static final DeferredHolder<SoundEvent, SoundEvent> TUNER_SWEEP = SOUNDS.register("tuner_sweep",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "tuner_sweep")));
    public static final DeferredHolder<SoundEvent, SoundEvent> TUNER_DETENT = SOUNDS.register("tuner_detent",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "tuner_detent")));

    // ---- mob repeller ----
    public static final DeferredHolder<SoundEvent, SoundEvent> MOB_REPELLER_ENGAGE = SOUNDS.register("mob_repeller_engage",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "mob_repeller_engage")));
    public static final DeferredHolder<SoundEvent, SoundEvent> MOB_REPELLER_POWER_UP = SOUNDS.register("mob_repeller_power_up",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "mob_repeller_power_up")));
    public static final DeferredHolder<SoundEvent, SoundEvent> MOB_REPELLER_POWER_DOWN = SOUNDS.register("mob_repeller_power_down",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "mob_repeller_power_down")));

    // ---- seismic ----
    public static final DeferredHolder<SoundEvent, SoundEvent> SEISMIC_WINCH = SOUNDS.register("seismic_winch",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "seismic_winch")));
    public static final DeferredHolder<SoundEvent, SoundEvent> SEISMIC_RATCHET = SOUNDS.register("seismic_ratchet",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "seismic_ratchet")));
    public static final DeferredHolder<SoundEvent, SoundEvent> SEISMIC_PAWL = SOUNDS.register("seismic_pawl",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "seismic_pawl")));
    public static final DeferredHolder<SoundEvent, SoundEvent> SEISMIC_LEVER = SOUNDS.register("seismic_lever",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "seismic_lever")));

    /** Seven numbered fall variants, seismic_fall_1 to seismic_fall_7. */
    public static final List<DeferredHolder<SoundEvent, SoundEvent>> SEISMIC_FALL = seismicFalls();
    /**
     * Builds the seven fall holders while SEISMIC_FALL is being initialized. SOUNDS is declared
     * earlier in the class, so it is already set when this runs. Index 0 holds seismic_fall_1 and
     * index 6 holds seismic_fall_7, so variant number n from 1 to 7 is read with get(n - 1).
     */
    private static List<DeferredHolder<SoundEvent, SoundEvent>> seismicFalls() {
        List<DeferredHolder<SoundEvent, SoundEvent>> list = new ArrayList<>();
        for (int i = 1; i <= 7; i++) {
            // The loop counter changes every pass and so cannot be captured by the lambda. The
            // name is therefore copied into a fresh local, and each supplier keeps its own key:
            // the third pass, for example, captures seismic_fall_3.
            String key = "seismic_fall_" + i;
            list.add(SOUNDS.register(key, () -> SoundEvent.createVariableRangeEvent(
                    ResourceLocation.fromNamespaceAndPath("create_stats", key))));
        }
        // Returns an unmodifiable copy, so callers cannot add, remove or reorder variants. The
        // elements are the same holders that SOUNDS queued.
        return List.copyOf(list);
    }
    /**
     * Static fields initialize in textual order, so this holder and the ones after it are queued
     * only after seismicFalls() has returned. Lookups go by name, so that order does not change
     * which event a holder resolves to.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SEISMIC_THUD = SOUNDS.register("seismic_thud",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "seismic_thud")));
    public static final DeferredHolder<SoundEvent, SoundEvent> SEISMIC_RUMBLE = SOUNDS.register("seismic_rumble",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "seismic_rumble")));
    public static final DeferredHolder<SoundEvent, SoundEvent> SEISMIC_PEN = SOUNDS.register("seismic_pen",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "seismic_pen")));

    // ---- electric vacuum ----
    public static final DeferredHolder<SoundEvent, SoundEvent> VACUUM_HUM = SOUNDS.register("vacuum_hum",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "vacuum_hum")));
    public static final DeferredHolder<SoundEvent, SoundEvent> VACUUM_HOSE_TAKE = SOUNDS.register("vacuum_hose_take",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "vacuum_hose_take")));
    public static final DeferredHolder<SoundEvent, SoundEvent> VACUUM_HOSE_RETURN = SOUNDS.register("vacuum_hose_return",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "vacuum_hose_return")));
    public static final DeferredHolder<SoundEvent, SoundEvent> VACUUM_FLAP = SOUNDS.register("vacuum_flap",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "vacuum_flap")));
    public static final DeferredHolder<SoundEvent, SoundEvent> VACUUM_SERVO = SOUNDS.register("vacuum_servo",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "vacuum_servo")));
    public static final DeferredHolder<SoundEvent, SoundEvent> VACUUM_GULP = SOUNDS.register("vacuum_gulp",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "vacuum_gulp")));

    // ---- driver helmet ----
    public static final DeferredHolder<SoundEvent, SoundEvent> DRIVER_HELMET_VISOR_OPEN = SOUNDS.register("driver_helmet_visor_open",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "driver_helmet_visor_open")));
    public static final DeferredHolder<SoundEvent, SoundEvent> DRIVER_HELMET_VISOR_CLOSE = SOUNDS.register("driver_helmet_visor_close",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "driver_helmet_visor_close")));
    public static final DeferredHolder<SoundEvent, SoundEvent> DRIVER_HELMET_NIGHT_VISION_ON = SOUNDS.register("driver_helmet_night_vision_on",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "driver_helmet_night_vision_on")));
    public static final DeferredHolder<SoundEvent, SoundEvent> DRIVER_HELMET_NIGHT_VISION_OFF = SOUNDS.register("driver_helmet_night_vision_off",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "driver_helmet_night_vision_off")));
    public static final DeferredHolder<SoundEvent, SoundEvent> DRIVER_HELMET_THEME = SOUNDS.register("driver_helmet_theme",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "driver_helmet_theme")));

    // ---- aviator ----
    public static final DeferredHolder<SoundEvent, SoundEvent> AVIATOR_GOGGLES_DOWN = SOUNDS.register("aviator_goggles_down",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "aviator_goggles_down")));
    public static final DeferredHolder<SoundEvent, SoundEvent> AVIATOR_GOGGLES_UP = SOUNDS.register("aviator_goggles_up",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "aviator_goggles_up")));
    public static final DeferredHolder<SoundEvent, SoundEvent> AVIATOR_HELMET_TONE = SOUNDS.register("aviator_helmet_tone",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "aviator_helmet_tone")));

    // ---- surveyor's staff ----
    public static final DeferredHolder<SoundEvent, SoundEvent> SURVEYOR_STAFF_STAKE = SOUNDS.register("surveyor_staff_stake",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "surveyor_staff_stake")));
    public static final DeferredHolder<SoundEvent, SoundEvent> SURVEYOR_STAFF_CHALK = SOUNDS.register("surveyor_staff_chalk",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "surveyor_staff_chalk")));
    public static final DeferredHolder<SoundEvent, SoundEvent> SURVEYOR_STAFF_LOOP = SOUNDS.register("surveyor_staff_loop",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "surveyor_staff_loop")));
    public static final DeferredHolder<SoundEvent, SoundEvent> SURVEYOR_STAFF_DELETE = SOUNDS.register("surveyor_staff_delete",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "surveyor_staff_delete")));
    public static final DeferredHolder<SoundEvent, SoundEvent> SURVEYOR_STAFF_MODE = SOUNDS.register("surveyor_staff_mode",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "surveyor_staff_mode")));
    public static final DeferredHolder<SoundEvent, SoundEvent> SURVEYOR_STAFF_LINK = SOUNDS.register("surveyor_staff_link",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "surveyor_staff_link")));
    public static final DeferredHolder<SoundEvent, SoundEvent> SURVEYOR_RECORD_START = SOUNDS.register("surveyor_record_start",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "surveyor_record_start")));
    public static final DeferredHolder<SoundEvent, SoundEvent> SURVEYOR_RECORD_STOP = SOUNDS.register("surveyor_record_stop",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "surveyor_record_stop")));

    /** All spoken PA clips, in {@link Lexicon} order. */
    private static final Map<String, DeferredHolder<SoundEvent, SoundEvent>> VOICE = new LinkedHashMap<>();

    /** Range in blocks of the fixed-range PA voice events. */
    public static final float PA_VOICE_RANGE = 96f;

    /**
     * Looks a PA clip up by its Lexicon id, not by its prefixed registry name: an id c maps to the
     * event create_stats:pa_voice.c. An id that Lexicon.allClips() did not list gives null instead
     * of throwing, so callers must check the result. A listed id resolves its holder, which holds
     * an event only after the sound registry has been filled.
     */
    public static SoundEvent voiceClip(String id) {
        DeferredHolder<SoundEvent, SoundEvent> h = VOICE.get(id);
        return h == null ? null : h.get();
    }

    /** Variable-range door clip events, held per clip. */
    private static final EnumMap<com.alsator.sound.DoorClip, DeferredHolder<SoundEvent, SoundEvent>> DOOR;

    static {
        // Runs during class initialization after VOICE's initializer, so the map already exists.
        // If this block were moved above that declaration, the forward use of VOICE would not
        // compile. Each Lexicon id becomes a registry name with a pa_voice. prefix, so ids may
        // only use characters that a ResourceLocation path allows. An id listed twice is refused
        // by the register before its second put can overwrite the map entry.
        for (String clipId : Lexicon.allClips()) {
            String key = "pa_voice." + clipId;
            // A fixed range event ignores volume when working out distance, so every announcement
            // is audible out to PA_VOICE_RANGE, 96 blocks, whether it is played loud or quiet. The
            // key local gives each supplier its own name, as in the fall loop.
            VOICE.put(clipId, SOUNDS.register(key, () -> SoundEvent.createFixedRangeEvent(
                    ResourceLocation.fromNamespaceAndPath("create_stats", key), PA_VOICE_RANGE)));
        }
        // DOOR is a blank final, so this block is the one place where it is assigned, exactly
        // once. The EnumMap keeps its entries in DoorClip declaration order.
        DOOR = new EnumMap<>(DoorClip.class);
        // Every DoorClip constant gets an entry, which is why doorClip can look up any non-null
        // clip without checking for a missing key. soundId() is used as the registry name as it
        // stands, with no prefix, so it must not match any other name in SOUNDS. These are
        // variable range events, so a door clip's audible distance follows the volume it is played
        // at.
        for (DoorClip clip : DoorClip.values()) {
            String key = clip.soundId();
            DOOR.put(clip, SOUNDS.register(key, () -> SoundEvent.createVariableRangeEvent(
                    ResourceLocation.fromNamespaceAndPath("create_stats", key))));
        }
    }

    /**
     * Resolves the holder stored for the given clip. A null clip finds no entry in the EnumMap, so
     * the chained get() then throws a NullPointerException. As with voiceClip, the event is only
     * available once the sound registry has been filled.
     */
    public static SoundEvent doorClip(com.alsator.sound.DoorClip clip) {
        return DOOR.get(clip).get();
    }

    // ---- storm coil ----
    public static final DeferredHolder<SoundEvent, SoundEvent> STORM_COIL_ZAP = SOUNDS.register("storm_coil_zap",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "storm_coil_zap")));
    /**
     * These are queued after the static block because of textual order. Like every other entry,
     * they are still queued before register() attaches SOUNDS to the bus.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> STORM_COIL_HUM = SOUNDS.register("storm_coil_hum",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "storm_coil_hum")));
    public static final DeferredHolder<SoundEvent, SoundEvent> STORM_COIL_BANK = SOUNDS.register("storm_coil_bank",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "storm_coil_bank")));
    public static final DeferredHolder<SoundEvent, SoundEvent> STORM_COIL_CHARGE = SOUNDS.register("storm_coil_charge",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "storm_coil_charge")));
    public static final DeferredHolder<SoundEvent, SoundEvent> STORM_COIL_RUN = SOUNDS.register("storm_coil_run",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "storm_coil_run")));

    // ---- spark crown ----
    public static final DeferredHolder<SoundEvent, SoundEvent> SPARK_CROWN_HUM = SOUNDS.register("spark_crown_hum",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "spark_crown_hum")));
    public static final DeferredHolder<SoundEvent, SoundEvent> SPARK_CROWN_LATCH = SOUNDS.register("spark_crown_latch",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "spark_crown_latch")));
    public static final DeferredHolder<SoundEvent, SoundEvent> SPARK_CROWN_UNLATCH = SOUNDS.register("spark_crown_unlatch",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "spark_crown_unlatch")));
    public static final DeferredHolder<SoundEvent, SoundEvent> SPARK_CROWN_LAND = SOUNDS.register("spark_crown_land",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "spark_crown_land")));

    // ---- coupler ----
    public static final DeferredHolder<SoundEvent, SoundEvent> COUPLER_CRACKLE = SOUNDS.register("coupler_crackle",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "coupler_crackle")));
    public static final DeferredHolder<SoundEvent, SoundEvent> COUPLER_SEAT = SOUNDS.register("coupler_seat",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "coupler_seat")));
    public static final DeferredHolder<SoundEvent, SoundEvent> COUPLER_INDEX = SOUNDS.register("coupler_index",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "coupler_index")));
    public static final DeferredHolder<SoundEvent, SoundEvent> COUPLER_TRIP = SOUNDS.register("coupler_trip",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("create_stats", "coupler_trip")));

    /**
     * Attaches SOUNDS to the mod event bus so that the queued suppliers run when the sound
     * registry event fires. Calling this static method first initializes the class, so every field
     * and the static block have queued their entries before the attach happens. It belongs in mod
     * construction, called once, because the register refuses new entries after the registry event
     * has fired.
     */
    public static void register(IEventBus modEventBus) {
        SOUNDS.register(modEventBus);
    }
}
