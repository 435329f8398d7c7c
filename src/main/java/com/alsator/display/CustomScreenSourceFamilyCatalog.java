/*
 * Maps the free-text source type of a SourceConfig to a SourceFamilyDefinition, which supplies the
 * label, group, renderer family, modules and compact policy for that type. The static block builds
 * every definition through def and register, and register fills three shared maps: definitions by
 * family id, plus lookups from normalised exact source types and from legacy aliases. Lookups trim
 * and lower-case their input, try exact types before aliases, and fall back to the generic.unknown
 * definition. The maps are written only during class initialisation, and every public method only
 * reads them after that.
 */
package com.alsator.display;

import com.alsator.blockentity.SourceConfig;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class CustomScreenSourceFamilyCatalog
{
    /**
     * Family id of the fallback definition; sourceTypeMatchesFamilyFilter also uses it to mean
     * that a filter names no known family.
     */
    public static final String GENERIC_UNKNOWN = "generic.unknown";
    /**
     * Keyed by family id exactly as given, so keys are case-sensitive; the iteration order is
     * registration order, which allDefinitions keeps, with generic.unknown last.
     */
    private static final LinkedHashMap<String, SourceFamilyDefinition> DEFINITIONS = new LinkedHashMap<>();
    /**
     * Keys are trimmed source types lower-cased with Locale.ROOT, e.g. "Safety Clutch" is stored
     * as "safety clutch"; a later registration of the same key replaces the earlier one.
     */
    private static final Map<String, SourceFamilyDefinition> EXACT_SOURCE_TYPES = new HashMap<>();
    /**
     * Uses the same key form as EXACT_SOURCE_TYPES and is consulted only when no exact type
     * matches; the only alias registered here is "Battle Screen" for battle.bridge.
     */
    private static final Map<String, SourceFamilyDefinition> LEGACY_ALIASES = new HashMap<>();

    /**
     * Not instantiable; all state is static.
     */
    private CustomScreenSourceFamilyCatalog()
    {
    }

    /**
     * A null source is treated like an empty type, and an empty type always resolves to the
     * generic definition.
     */
    public static SourceFamilyDefinition familyForSource(SourceConfig source)
    {
        return familyForSourceType(source != null ? source.getSourceType() : "");
    }

    /**
     * Lookup order is exact type, then legacy alias, then generic.unknown, so a string present in
     * both maps resolves through its exact entry. The result is never null, because the fallback
     * family is registered in the static block. Example: "  FE MOTOR " becomes the key "fe motor"
     * and resolves to energy.motor.
     */
    public static SourceFamilyDefinition familyForSourceType(String sourceType)
    {
        String key = key(sourceType);
        SourceFamilyDefinition exact = EXACT_SOURCE_TYPES.get(key);
        if (exact != null)
        {
            return exact;
        }
        SourceFamilyDefinition alias = LEGACY_ALIASES.get(key);
        return alias != null ? alias : definition(GENERIC_UNKNOWN);
    }

    /**
     * Family ids are trimmed but not lower-cased, so "Energy.Motor" misses and yields the generic
     * definition instead of energy.motor; null or unknown ids fall back the same way.
     */
    public static SourceFamilyDefinition definition(String familyId)
    {
        SourceFamilyDefinition definition = DEFINITIONS.get(safe(familyId));
        return definition != null ? definition : DEFINITIONS.get(GENERIC_UNKNOWN);
    }

    /**
     * List.copyOf returns an unmodifiable list in registration order, so callers can iterate over
     * the families but cannot add any.
     */
    public static List<SourceFamilyDefinition> allDefinitions()
    {
        return List.copyOf(DEFINITIONS.values());
    }

    /**
     * True only for alias keys, never for exact source types: "battle screen" gives true and
     * "Battle Bridge" gives false, although both resolve to battle.bridge.
     */
    public static boolean isLegacyAlias(String sourceType)
    {
        return LEGACY_ALIASES.containsKey(key(sourceType));
    }

    /**
     * The source type is normalised like any other lookup, but familyId is only trimmed and then
     * compared exactly, so a family id that differs only in case returns false. Exact source types
     * never count here; only aliases do.
     */
    public static boolean isAliasForFamily(String sourceType, String familyId)
    {
        SourceFamilyDefinition alias = LEGACY_ALIASES.get(key(sourceType));
        return alias != null && alias.getFamilyId().equals(safe(familyId));
    }

    /**
     * A null source never matches, even with an empty filter; a non-null source with an empty
     * filter always matches.
     */
    public static boolean matchesSourceTypeFilter(SourceConfig source, String familyFilter)
    {
        return source != null && sourceTypeMatchesFamilyFilter(source.getSourceType(), familyFilter);
    }

    /**
     * The filter is read as a source type or alias, not as a family id: it is resolved through
     * familyForSourceType, and if it lands in a known family, every source type of that family
     * matches. Example: the filter "Auto Variable Clutch" matches "safety clutch", because both
     * resolve to kinetics.clutch.
     */
    public static boolean sourceTypeMatchesFamilyFilter(String sourceType, String familyFilter)
    {
        String filter = safe(familyFilter);
        // A null or blank filter turns filtering off.
        if (filter.isEmpty())
        {
            return true;
        }
        // A family id such as "kinetics.clutch" is not registered as a source type, so as a filter
        // it resolves to generic.unknown and takes the literal comparison below.
        SourceFamilyDefinition filterDefinition = familyForSourceType(filter);
        if (!GENERIC_UNKNOWN.equals(filterDefinition.getFamilyId()))
        {
            // An unrecognised source type resolves to generic.unknown here and so never matches a
            // filter that names a real family.
            return familyForSourceType(sourceType).getFamilyId().equals(filterDefinition.getFamilyId());
        }
        // A filter that names no known family matches only the same source type.
        return safe(sourceType).equalsIgnoreCase(filter);
    }

    /**
     * Register order sets the DEFINITIONS order and decides which entry wins when two definitions
     * share a family id, exact type or alias, because later puts replace earlier ones.
     */
    private static void register(SourceFamilyDefinition definition)
    {
        DEFINITIONS.put(definition.getFamilyId(), definition);
        // Exact types and aliases are stored under key(), so later lookups ignore case and
        // surrounding whitespace.
        for (String exact : definition.getExactSourceTypes())
        {
            EXACT_SOURCE_TYPES.put(key(exact), definition);
        }
        for (String alias : definition.getLegacyAliases())
        {
            LEGACY_ALIASES.put(key(alias), definition);
        }
    }

    /**
     * Shortcut used by the static block; every family built through it gets
     * GenericFallbackPolicy.ALLOW_GENERIC_WIDGETS, so a family with another fallback policy would
     * have to call the SourceFamilyDefinition constructor directly.
     */
    private static SourceFamilyDefinition def(String familyId,
                                              String label,
                                              SourceFamilyDefinition.SourceFamilyGroup group,
                                              Collection<String> exact,
                                              Collection<String> aliases,
                                              SourceFamilyDefinition.RendererFamily rendererFamily,
                                              Collection<CustomScreenModuleType> modules,
                                              SourceFamilyDefinition.CompactPolicy policy)
    {
        return new SourceFamilyDefinition(familyId,
            label,
            group,
            exact,
            aliases,
            rendererFamily,
            modules,
            SourceFamilyDefinition.GenericFallbackPolicy.ALLOW_GENERIC_WIDGETS,
            policy);
    }

    /**
     * Turns null into an empty string and trims surrounding whitespace; no family registers an
     * empty type or alias, so empty input always falls through to the generic definition.
     */
    private static String safe(String value)
    {
        return value != null ? value.trim() : "";
    }

    /**
     * Locale.ROOT keeps lower-casing independent of the default locale, e.g. "TESLA COIL" always
     * becomes "tesla coil".
     */
    private static String key(String value)
    {
        return safe(value).toLowerCase(Locale.ROOT);
    }

    /**
     * This block must stay below the three map field declarations: static initialisers run in
     * source order, and register would hit null maps if it ran first. Each family lists the exact
     * source-type strings it claims, and the renderer family, modules and compact policy are
     * passed to SourceFamilyDefinition unchanged.
     */
    static
    {
        register(def("kinetics.stressometer", "Stressometer", SourceFamilyDefinition.SourceFamilyGroup.KINETICS,
            List.of("Stressometer"), List.of(), SourceFamilyDefinition.RendererFamily.STRESSOMETER, List.of(),
            SourceFamilyDefinition.CompactPolicy.SIMPLIFY));
        register(def("kinetics.speedometer", "Speedometer", SourceFamilyDefinition.SourceFamilyGroup.KINETICS,
            List.of("Speedometer"), List.of(), SourceFamilyDefinition.RendererFamily.NONE, List.of(),
            SourceFamilyDefinition.CompactPolicy.KEEP));
        // Two source types share this family, so a filter that names either one matches both.
        register(def("kinetics.clutch", "Clutch", SourceFamilyDefinition.SourceFamilyGroup.KINETICS,
            List.of("Safety Clutch", "Auto Variable Clutch"), List.of(), SourceFamilyDefinition.RendererFamily.NONE,
            List.of(), SourceFamilyDefinition.CompactPolicy.KEEP));
        register(def("kinetics.flywheel", "Kinetic Flywheel", SourceFamilyDefinition.SourceFamilyGroup.KINETICS,
            List.of("Kinetic Flywheel"), List.of(), SourceFamilyDefinition.RendererFamily.NONE, List.of(),
            SourceFamilyDefinition.CompactPolicy.KEEP));
        register(def("kinetics.load_balancer", "Load Balancer", SourceFamilyDefinition.SourceFamilyGroup.KINETICS,
            List.of("Load Balancer"), List.of(), SourceFamilyDefinition.RendererFamily.NONE, List.of(),
            SourceFamilyDefinition.CompactPolicy.KEEP));
        register(def("kinetics.topology_scanner", "Topology Scanner", SourceFamilyDefinition.SourceFamilyGroup.KINETICS,
            List.of("Topology Scanner"), List.of(), SourceFamilyDefinition.RendererFamily.NONE, List.of(),
            SourceFamilyDefinition.CompactPolicy.SIMPLIFY));
        register(def("energy.accumulator", "Modular Accumulator", SourceFamilyDefinition.SourceFamilyGroup.ENERGY,
            List.of("Modular Accumulator"), List.of(), SourceFamilyDefinition.RendererFamily.ACCUMULATOR, List.of(),
            SourceFamilyDefinition.CompactPolicy.SIMPLIFY));
        register(def("energy.capacitor_bank", "Capacitor Bank", SourceFamilyDefinition.SourceFamilyGroup.ENERGY,
            List.of("Capacitor Bank"), List.of(), SourceFamilyDefinition.RendererFamily.CAPACITOR_BANK, List.of(),
            SourceFamilyDefinition.CompactPolicy.SIMPLIFY));
        register(def("energy.alternator", "Alternator", SourceFamilyDefinition.SourceFamilyGroup.ENERGY,
            List.of("Alternator"), List.of(), SourceFamilyDefinition.RendererFamily.NONE, List.of(),
            SourceFamilyDefinition.CompactPolicy.KEEP));
        register(def("energy.motor", "Electric Motor", SourceFamilyDefinition.SourceFamilyGroup.ENERGY,
            List.of("Electric Motor", "FE Motor"), List.of(), SourceFamilyDefinition.RendererFamily.NONE, List.of(),
            SourceFamilyDefinition.CompactPolicy.KEEP));
        // Five distinct source types all resolve to energy.connector.
        register(def("energy.connector", "Energy Connector", SourceFamilyDefinition.SourceFamilyGroup.ENERGY,
            List.of("Portable Energy Interface", "Energy Connector", "Large Energy Connector", "Tesla Coil", "Creative Energy Source"), List.of(), SourceFamilyDefinition.RendererFamily.NONE, List.of(),
            SourceFamilyDefinition.CompactPolicy.KEEP));
        register(def("energy.dynamo", "Kinetic Dynamo", SourceFamilyDefinition.SourceFamilyGroup.ENERGY,
            List.of("Kinetic Dynamo"), List.of(), SourceFamilyDefinition.RendererFamily.NONE, List.of(),
            SourceFamilyDefinition.CompactPolicy.KEEP));
        register(def("energy.grid", "Power Grid", SourceFamilyDefinition.SourceFamilyGroup.ENERGY,
            List.of("Power Connector", "Cable Diagnostic Junction"), List.of(), SourceFamilyDefinition.RendererFamily.NONE, List.of(),
            SourceFamilyDefinition.CompactPolicy.KEEP));
        register(def("energy.pdu", "Power Distribution Unit", SourceFamilyDefinition.SourceFamilyGroup.ENERGY,
            List.of("Power Distribution Unit"), List.of(), SourceFamilyDefinition.RendererFamily.NONE, List.of(),
            SourceFamilyDefinition.CompactPolicy.SIMPLIFY));
        register(def("energy.battery_controller", "FE Battery Controller", SourceFamilyDefinition.SourceFamilyGroup.ENERGY,
            List.of("FE Battery Controller"), List.of(), SourceFamilyDefinition.RendererFamily.NONE, List.of(),
            SourceFamilyDefinition.CompactPolicy.SIMPLIFY));
        register(def("factory.stockpile_switch", "Stockpile Switch", SourceFamilyDefinition.SourceFamilyGroup.FACTORY_INVENTORY,
            List.of("Stockpile Switch"), List.of(), SourceFamilyDefinition.RendererFamily.STOCKPILE, List.of(),
            SourceFamilyDefinition.CompactPolicy.KEEP));
        register(def("factory.observer", "Observer", SourceFamilyDefinition.SourceFamilyGroup.FACTORY_INVENTORY,
            List.of("Content Observer", "Smart Observer"), List.of(), SourceFamilyDefinition.RendererFamily.NONE, List.of(),
            SourceFamilyDefinition.CompactPolicy.KEEP));
        register(def("factory.production", "Production / Inventory", SourceFamilyDefinition.SourceFamilyGroup.FACTORY_INVENTORY,
            List.of("Production Detector", "Inventory Display"), List.of(), SourceFamilyDefinition.RendererFamily.NONE, List.of(),
            SourceFamilyDefinition.CompactPolicy.KEEP));
        register(def("factory.container", "Container", SourceFamilyDefinition.SourceFamilyGroup.FACTORY_INVENTORY,
            List.of("Container"), List.of(), SourceFamilyDefinition.RendererFamily.NONE, List.of(),
            SourceFamilyDefinition.CompactPolicy.KEEP));
        register(def("storage.refined_storage", "Refined Storage Network", SourceFamilyDefinition.SourceFamilyGroup.FACTORY_INVENTORY,
            List.of("Refined Storage Network"), List.of(), SourceFamilyDefinition.RendererFamily.NONE, List.of(),
            SourceFamilyDefinition.CompactPolicy.SIMPLIFY));
        register(def("factory.panel", "Factory Panel", SourceFamilyDefinition.SourceFamilyGroup.FACTORY_INVENTORY,
            List.of("Factory Panel"), List.of(), SourceFamilyDefinition.RendererFamily.NONE, List.of(),
            SourceFamilyDefinition.CompactPolicy.KEEP));
        register(def("heat.induction_heater", "Induction Heater", SourceFamilyDefinition.SourceFamilyGroup.FACTORY_INVENTORY,
            List.of("Induction Heater"), List.of(), SourceFamilyDefinition.RendererFamily.INDUCTION_HEATER, List.of(),
            SourceFamilyDefinition.CompactPolicy.SIMPLIFY));
        // All four engine variants resolve to diesel.engine, and this family carries a module
        // list, as only the flight deck, director and battle families also do.
        register(def("diesel.engine", "Diesel Engine", SourceFamilyDefinition.SourceFamilyGroup.DIESEL_FLUIDS,
            List.of("Diesel Engine", "Modular Diesel Engine", "Huge Diesel Engine", "Diesel Engine Group"), List.of(),
            SourceFamilyDefinition.RendererFamily.DIESEL_ENGINE, List.of(CustomScreenModuleType.DIESEL_ENGINE_PAGE),
            SourceFamilyDefinition.CompactPolicy.HIDE));
        register(def("diesel.portable_engine", "Portable Engine", SourceFamilyDefinition.SourceFamilyGroup.DIESEL_FLUIDS,
            List.of("Portable Engine"), List.of(), SourceFamilyDefinition.RendererFamily.PORTABLE_ENGINE, List.of(),
            SourceFamilyDefinition.CompactPolicy.SIMPLIFY));
        register(def("diesel.reserve", "Diesel Fuel Reserve", SourceFamilyDefinition.SourceFamilyGroup.DIESEL_FLUIDS,
            List.of("Diesel Fuel Reserve"), List.of(), SourceFamilyDefinition.RendererFamily.NONE, List.of(),
            SourceFamilyDefinition.CompactPolicy.KEEP));
        register(def("diesel.process", "Diesel Process", SourceFamilyDefinition.SourceFamilyGroup.DIESEL_FLUIDS,
            List.of("Diesel Distillation Tower", "Oil Barrel"), List.of(), SourceFamilyDefinition.RendererFamily.DIESEL_PROCESS, List.of(),
            SourceFamilyDefinition.CompactPolicy.HIDE));
        register(def("diesel.pumpjack", "Oil Pumpjack", SourceFamilyDefinition.SourceFamilyGroup.DIESEL_FLUIDS,
            List.of("Oil Pumpjack"), List.of(), SourceFamilyDefinition.RendererFamily.DIESEL_PROCESS, List.of(),
            SourceFamilyDefinition.CompactPolicy.SIMPLIFY));
        register(def("diesel.burner", "Diesel Burner", SourceFamilyDefinition.SourceFamilyGroup.DIESEL_FLUIDS,
            List.of("Diesel Burner"), List.of(), SourceFamilyDefinition.RendererFamily.DIESEL_PROCESS, List.of(),
            SourceFamilyDefinition.CompactPolicy.KEEP));
        register(def("fluid.tank", "Fluid Tank", SourceFamilyDefinition.SourceFamilyGroup.DIESEL_FLUIDS,
            List.of("Fluid Tank"), List.of(), SourceFamilyDefinition.RendererFamily.NONE, List.of(),
            SourceFamilyDefinition.CompactPolicy.KEEP));
        register(def("fluid.flow_meter", "Flow Meter", SourceFamilyDefinition.SourceFamilyGroup.DIESEL_FLUIDS,
            List.of("Flow Meter"), List.of(), SourceFamilyDefinition.RendererFamily.FLOW_METER, List.of(),
            SourceFamilyDefinition.CompactPolicy.KEEP));
        register(def("steam.boiler", "Steam Boiler", SourceFamilyDefinition.SourceFamilyGroup.DIESEL_FLUIDS,
            List.of("Steam Boiler"), List.of(), SourceFamilyDefinition.RendererFamily.NONE, List.of(),
            SourceFamilyDefinition.CompactPolicy.KEEP));
        register(def("flight.aero_deck", "Aero Flight Deck", SourceFamilyDefinition.SourceFamilyGroup.FLIGHT_NAVIGATION,
            List.of("Aero Flight Deck"), List.of(), SourceFamilyDefinition.RendererFamily.AERO_FLIGHT_DECK,
            List.of(CustomScreenModuleType.AERO_FLIGHT_DECK), SourceFamilyDefinition.CompactPolicy.HIDE));
        register(def("flight.aeroline_director", "Aeroline Director", SourceFamilyDefinition.SourceFamilyGroup.FLIGHT_NAVIGATION,
            List.of("Aeroline Director"), List.of(), SourceFamilyDefinition.RendererFamily.AEROLINE_DIRECTOR,
            List.of(CustomScreenModuleType.AEROLINE_DIRECTOR), SourceFamilyDefinition.CompactPolicy.HIDE));
        register(def("flight.navigation_table", "Navigation Table", SourceFamilyDefinition.SourceFamilyGroup.FLIGHT_NAVIGATION,
            List.of("Navigation Table"), List.of(), SourceFamilyDefinition.RendererFamily.NAVIGATION, List.of(),
            SourceFamilyDefinition.CompactPolicy.SIMPLIFY));
        register(def("flight.velocity_sensor", "Velocity Sensor", SourceFamilyDefinition.SourceFamilyGroup.FLIGHT_NAVIGATION,
            List.of("Velocity Sensor"), List.of(), SourceFamilyDefinition.RendererFamily.SENSOR, List.of(),
            SourceFamilyDefinition.CompactPolicy.KEEP));
        register(def("flight.gimbal_sensor", "Gimbal Sensor", SourceFamilyDefinition.SourceFamilyGroup.FLIGHT_NAVIGATION,
            List.of("Gimbal Sensor"), List.of(), SourceFamilyDefinition.RendererFamily.SENSOR, List.of(),
            SourceFamilyDefinition.CompactPolicy.KEEP));
        register(def("flight.altitude_sensor", "Altitude Sensor", SourceFamilyDefinition.SourceFamilyGroup.FLIGHT_NAVIGATION,
            List.of("Altitude Sensor"), List.of(), SourceFamilyDefinition.RendererFamily.SENSOR, List.of(),
            SourceFamilyDefinition.CompactPolicy.KEEP));
        register(def("flight.docking_connector", "Docking Connector", SourceFamilyDefinition.SourceFamilyGroup.FLIGHT_NAVIGATION,
            List.of("Docking Connector"), List.of(), SourceFamilyDefinition.RendererFamily.SENSOR, List.of(),
            SourceFamilyDefinition.CompactPolicy.KEEP));
        register(def("flight.steering_wheel", "Steering Wheel", SourceFamilyDefinition.SourceFamilyGroup.FLIGHT_NAVIGATION,
            List.of("Steering Wheel"), List.of(), SourceFamilyDefinition.RendererFamily.SENSOR, List.of(),
            SourceFamilyDefinition.CompactPolicy.KEEP));
        register(def("flight.air_support", "Hot Air / Steam Vent", SourceFamilyDefinition.SourceFamilyGroup.FLIGHT_NAVIGATION,
            List.of("Hot Air Burner", "Steam Vent"), List.of(), SourceFamilyDefinition.RendererFamily.TEXT_UTILITY, List.of(),
            SourceFamilyDefinition.CompactPolicy.KEEP));
        register(def("flight.vcc_aerial", "VCC Mk IV Aerial", SourceFamilyDefinition.SourceFamilyGroup.FLIGHT_NAVIGATION,
            List.of("VCC Mk IV Aerial"), List.of(), SourceFamilyDefinition.RendererFamily.NONE, List.of(),
            SourceFamilyDefinition.CompactPolicy.KEEP));
        // The id prefix differs from the flight families, but the group argument still places it
        // in FLIGHT_NAVIGATION; grouping comes only from that argument, never from the id prefix.
        register(def("vehicle.vcc_ground", "VCC Mk IV Ground", SourceFamilyDefinition.SourceFamilyGroup.FLIGHT_NAVIGATION,
            List.of("VCC Ground Mk IV"), List.of(), SourceFamilyDefinition.RendererFamily.NONE, List.of(),
            SourceFamilyDefinition.CompactPolicy.KEEP));
        register(def("survey.seismic", "Seismic Survey", SourceFamilyDefinition.SourceFamilyGroup.SENSORS_TEXT,
            List.of("Seismic Survey"), List.of(), SourceFamilyDefinition.RendererFamily.NONE, List.of(),
            SourceFamilyDefinition.CompactPolicy.KEEP));
        register(def("flight.contraption_info", "Contraption Info", SourceFamilyDefinition.SourceFamilyGroup.FLIGHT_NAVIGATION,
            List.of("Contraption Info"), List.of(), SourceFamilyDefinition.RendererFamily.CONTRAPTION, List.of(),
            SourceFamilyDefinition.CompactPolicy.HIDE));
        // The only family with a legacy alias: "Battle Screen" reaches it through LEGACY_ALIASES.
        // It is also the only family that carries two module types.
        register(def("battle.bridge", "Battle Bridge", SourceFamilyDefinition.SourceFamilyGroup.BATTLE,
            List.of("Battle Bridge"), List.of("Battle Screen"), SourceFamilyDefinition.RendererFamily.BATTLE_BRIDGE,
            List.of(CustomScreenModuleType.BATTLE_SCREEN_COMPOSITION, CustomScreenModuleType.BATTLE_TACTICAL_V2),
            SourceFamilyDefinition.CompactPolicy.HIDE));
        register(def("sensor.laser", "Laser Sensor", SourceFamilyDefinition.SourceFamilyGroup.SENSORS_TEXT,
            List.of("Laser Sensor"), List.of(), SourceFamilyDefinition.RendererFamily.SENSOR, List.of(),
            SourceFamilyDefinition.CompactPolicy.KEEP));
        register(def("sensor.optical", "Optical Sensor", SourceFamilyDefinition.SourceFamilyGroup.SENSORS_TEXT,
            List.of("Optical Sensor"), List.of(), SourceFamilyDefinition.RendererFamily.SENSOR, List.of(),
            SourceFamilyDefinition.CompactPolicy.KEEP));
        register(def("text.linked_typewriter", "Linked Typewriter", SourceFamilyDefinition.SourceFamilyGroup.SENSORS_TEXT,
            List.of("Linked Typewriter"), List.of(), SourceFamilyDefinition.RendererFamily.TEXT_UTILITY, List.of(),
            SourceFamilyDefinition.CompactPolicy.KEEP));
        register(def("text.mini_display", "Mini Display", SourceFamilyDefinition.SourceFamilyGroup.SENSORS_TEXT,
            List.of("Mini Display"), List.of(), SourceFamilyDefinition.RendererFamily.TEXT_UTILITY, List.of(),
            SourceFamilyDefinition.CompactPolicy.KEEP));
        register(def("logistics.train", "Train Logistics", SourceFamilyDefinition.SourceFamilyGroup.LOGISTICS,
            List.of("Train Station", "Freight Manifest", "Dispatch Board"), List.of(), SourceFamilyDefinition.RendererFamily.NONE, List.of(),
            SourceFamilyDefinition.CompactPolicy.KEEP));
        register(def("logistics.tunnel", "Tunnel", SourceFamilyDefinition.SourceFamilyGroup.LOGISTICS,
            List.of("Tunnel"), List.of(), SourceFamilyDefinition.RendererFamily.NONE, List.of(),
            SourceFamilyDefinition.CompactPolicy.KEEP));
        // Registered last, with no exact types or aliases, so it is reached only as the fallback
        // or by its id; definition and familyForSourceType both rely on this entry existing.
        register(def(GENERIC_UNKNOWN, "Generic Source", SourceFamilyDefinition.SourceFamilyGroup.GENERIC,
            List.of(), List.of(), SourceFamilyDefinition.RendererFamily.NONE, List.of(),
            SourceFamilyDefinition.CompactPolicy.KEEP));
    }
}
