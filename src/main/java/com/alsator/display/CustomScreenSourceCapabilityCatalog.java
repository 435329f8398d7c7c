/*
 * Builds the searchable list of section capabilities for a map of configured sources. Each
 * source's family is resolved once and gives the palette domain and owner-screen name. The source
 * then gets a status-strip summary, a channel list, one hero entry per supported macro scene, and
 * one entry per specialized HUD widget for its type. Widget entries get their role and module type
 * by keyword matching on the widget's label and primary key. All methods are static and keep no
 * state, so each collect call builds a fresh list.
 */
package com.alsator.display;

import com.alsator.blockentity.SourceConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class CustomScreenSourceCapabilityCatalog {

    private CustomScreenSourceCapabilityCatalog() {
    }

    /**
     * A null or empty map gives a new empty list. Null values are skipped and keys are ignored.
     * Sources appear in the map's value iteration order, each contributing its entries as one
     * contiguous block.
     */
    public static List<CustomScreenSourceCapability> collect(Map<String, SourceConfig> sources) {
        List<CustomScreenSourceCapability> capabilities = new ArrayList<>();
        if (sources == null || sources.isEmpty()) {
            return capabilities;
        }

        for (SourceConfig source : sources.values()) {
            if (source == null) {
                continue;
            }
            addSourceCapabilities(capabilities, source);
        }
        return capabilities;
    }

    private static void addSourceCapabilities(List<CustomScreenSourceCapability> output, SourceConfig source) {
        // Made non-null here because sourceType drives the widget lookup and sourceId goes into
        // description text, where null would print as "null".
        String sourceType = safe(source.getSourceType());
        String sourceId = safe(source.getSourceId());
        SourceFamilyDefinition family = CustomScreenSourceFamilyCatalog.familyForSource(source);
        CustomScreenSourceCapability.PaletteDomain domain = classifyDomain(family);
        String ownerScreen = ownerScreen(family);
        // Activity is read once and copied into every entry for this source, so entries reflect
        // the state at collection time.
        boolean online = source.isActive();

        // Every source gets a summary entry and a channel overview entry.
        output.add(capability(
                source, domain, ownerScreen, "source_summary", "Source Summary",
                CustomScreenSourceCapability.SectionRole.STATUS,
                CustomScreenModuleType.STATUS_STRIP, "state",
                "Live identity and health for " + sourceId, false, online));

        output.add(capability(
                source, domain, ownerScreen, "channel_overview", "Channel Overview",
                CustomScreenSourceCapability.SectionRole.LIST,
                CustomScreenModuleType.CHANNEL_LIST, "",
                "Source-owned channel and signal overview", false, online));

        // Hero entries for each macro scene the family allows.
        addHeroScene(output, source, family, domain, ownerScreen, online);

        // Section entries drawn from SpecializedHudWidgetCatalog.
        for (SpecializedHudWidgetCatalog.Definition widget
                : SpecializedHudWidgetCatalog.definitionsFor(sourceType)) {
            // The section id combines label and primary key; for example, label "Engine Speed" and
            // key "rpm" give "engine-speed-rpm".
            output.add(capability(
                    source, domain, ownerScreen,
                    sectionId(widget.label(), widget.primaryKey()),
                    widget.label(),
                    roleFor(widget),
                    moduleTypeFor(widget),
                    widget.primaryKey(),
                    "Specialized HUD section from " + ownerScreen,
                    false, online));
        }
    }

    private static void addHeroScene(List<CustomScreenSourceCapability> output,
                                     SourceConfig source,
                                     SourceFamilyDefinition family,
                                     CustomScreenSourceCapability.PaletteDomain domain,
                                     String ownerScreen,
                                     boolean online) {
        // Only these five macro types produce entries; any other allowed scene falls to the empty
        // default. Every hero entry has hero set and the HERO role, with primary metric "running"
        // for the diesel page and "state" for the rest.
        for (CustomScreenModuleType macro : family.getAllowedMacroScenes()) {
            switch (macro) {
                case AERO_FLIGHT_DECK -> output.add(capability(
                        source, domain, ownerScreen, "aero_flight_deck_scene", "Aero Flight Deck Scene",
                        CustomScreenSourceCapability.SectionRole.HERO,
                        CustomScreenModuleType.AERO_FLIGHT_DECK,
                        "state", "Full flight deck specialized panel", true, online));
                case AEROLINE_DIRECTOR -> output.add(capability(
                        source, domain, ownerScreen, "aeroline_director_scene", "Aeroline Director Scene",
                        CustomScreenSourceCapability.SectionRole.HERO,
                        CustomScreenModuleType.AEROLINE_DIRECTOR,
                        "state", "Target director and aircraft guidance panel", true, online));
                case DIESEL_ENGINE_PAGE -> output.add(capability(
                        source, domain, ownerScreen, "diesel_engine_scene", "Diesel Engine Scene",
                        CustomScreenSourceCapability.SectionRole.HERO,
                        CustomScreenModuleType.DIESEL_ENGINE_PAGE,
                        "running", "Diesel engine specialized page", true, online));
                case BATTLE_SCREEN_COMPOSITION -> output.add(capability(
                        source, domain, ownerScreen, "battle_screen_scene", "Battle Bridge Scene",
                        CustomScreenSourceCapability.SectionRole.HERO,
                        CustomScreenModuleType.BATTLE_SCREEN_COMPOSITION,
                        "state", "Battle tactical board and weapon status", true, online));
                case BATTLE_TACTICAL_V2 -> output.add(capability(
                        source, domain, ownerScreen, "battle_tactical_v2_scene", "Battle Tactical V2",
                        CustomScreenSourceCapability.SectionRole.HERO,
                        CustomScreenModuleType.BATTLE_TACTICAL_V2,
                        "state", "Responsive tactical console panel", true, online));
                default -> {
                }
            }
        }
    }

    /**
     * Source id, type, display label and position are read from the source for each entry. The
     * capability constructor turns null strings and enums into empty strings or defaults.
     */
    private static CustomScreenSourceCapability capability(SourceConfig source,
                                                           CustomScreenSourceCapability.PaletteDomain domain,
                                                           String ownerScreen,
                                                           String sectionId,
                                                           String sectionLabel,
                                                           CustomScreenSourceCapability.SectionRole role,
                                                           CustomScreenModuleType moduleType,
                                                           String primaryMetric,
                                                           String description,
                                                           boolean hero,
                                                           boolean online) {
        return new CustomScreenSourceCapability(
                source.getSourceId(),
                source.getSourceType(),
                source.getDisplayLabel(),
                domain,
                ownerScreen,
                sectionId,
                sectionLabel,
                role,
                moduleType,
                primaryMetric,
                description,
                hero,
                online,
                source.getSourcePos());
    }

    /**
     * A switch expression with no default, so every group constant needs a case or compilation
     * fails. KINETICS and ENERGY share ENGINES, and SENSORS_TEXT and LOGISTICS share SENSORS.
     */
    private static CustomScreenSourceCapability.PaletteDomain classifyDomain(SourceFamilyDefinition family) {
        return switch (family.getGroup()) {
            case FLIGHT_NAVIGATION -> CustomScreenSourceCapability.PaletteDomain.FLIGHT;
            case KINETICS, ENERGY -> CustomScreenSourceCapability.PaletteDomain.ENGINES;
            case BATTLE -> CustomScreenSourceCapability.PaletteDomain.BATTLE;
            case FACTORY_INVENTORY -> CustomScreenSourceCapability.PaletteDomain.FACTORY;
            case DIESEL_FLUIDS -> CustomScreenSourceCapability.PaletteDomain.FLUIDS;
            case SENSORS_TEXT, LOGISTICS -> CustomScreenSourceCapability.PaletteDomain.SENSORS;
            case GENERIC -> CustomScreenSourceCapability.PaletteDomain.GENERIC;
        };
    }

    /**
     * The "generic.unknown" family shows as "Generic Source" instead of the family's display name.
     */
    private static String ownerScreen(SourceFamilyDefinition family) {
        return "generic.unknown".equals(family.getFamilyId()) ? "Generic Source" : family.getDisplayName();
    }

    /**
     * Looks only at the label, and the first matching group wins: instrument words, then list
     * words, then status words, else METRIC. For example, "Status Gauge" gives INSTRUMENT.
     */
    private static CustomScreenSourceCapability.SectionRole roleFor(
            SpecializedHudWidgetCatalog.Definition widget) {
        String label = widget.label().toLowerCase(Locale.ROOT);
        if (label.contains("indicator") || label.contains("gauge") || label.contains("scope")
                || label.contains("horizon") || label.contains("tape")) {
            return CustomScreenSourceCapability.SectionRole.INSTRUMENT;
        }
        if (label.contains("list") || label.contains("row") || label.contains("content")
                || label.contains("trains")) {
            return CustomScreenSourceCapability.SectionRole.LIST;
        }
        if (label.contains("status") || label.contains("state") || label.contains("mode")
                || label.contains("strip")) {
            return CustomScreenSourceCapability.SectionRole.STATUS;
        }
        return CustomScreenSourceCapability.SectionRole.METRIC;
    }

    /**
     * Status words are checked first across label and primary key, so label "Fuel Tank" with key
     * "running" gives STATUS_STRIP. Broad gauge words come next, then list and status words in the
     * label only, then key count: three or more keys give TRIPLE_CARD, two give DUAL_CARD, and
     * zero or one give BIG_VALUE. The list check here has no "row", so a "Row" label can have LIST
     * as its role but a card module.
     */
    private static CustomScreenModuleType moduleTypeFor(
            SpecializedHudWidgetCatalog.Definition widget) {
        String label = widget.label().toLowerCase(Locale.ROOT);
        String primaryKey = widget.primaryKey().toLowerCase(Locale.ROOT);
        String blob = label + " " + primaryKey;
        if (blob.contains("running") || blob.contains("state") || blob.contains("status")
                || blob.contains("valid_fuel") || blob.contains("connected")) {
            return CustomScreenModuleType.STATUS_STRIP;
        }
        if (blob.contains("gauge") || blob.contains("scope") || blob.contains("horizon")
                || blob.contains("altitude") || blob.contains("velocity") || blob.contains("stress")
                || blob.contains("rpm") || blob.contains("speed") || blob.contains("fuel")
                || blob.contains("fluid") || blob.contains("tank") || blob.contains("reserve")
                || blob.contains("heat") || blob.contains("charge") || blob.contains("energy")
                || blob.contains("fe/t") || blob.contains("flow") || blob.contains("pressure")
                || blob.contains("signal") || blob.contains("angle")) {
            return CustomScreenModuleType.ANALOG_GAUGE;
        }
        if (label.contains("gauge") || label.contains("scope") || label.contains("horizon")
                || label.contains("altitude") || label.contains("velocity")) {
            return CustomScreenModuleType.ANALOG_GAUGE;
        }
        if (label.contains("list") || label.contains("content") || label.contains("trains")) {
            return CustomScreenModuleType.CHANNEL_LIST;
        }
        if (label.contains("status") || label.contains("state") || label.contains("mode")
                || label.contains("strip")) {
            return CustomScreenModuleType.STATUS_STRIP;
        }
        if (widget.keys().length >= 3) {
            return CustomScreenModuleType.TRIPLE_CARD;
        }
        if (widget.keys().length == 2) {
            return CustomScreenModuleType.DUAL_CARD;
        }
        return CustomScreenModuleType.BIG_VALUE;
    }

    /**
     * Uses the same slug rules as the capability class, on label plus primary key. When nothing
     * alphanumeric remains, it returns "section".
     */
    private static String sectionId(String label, String primaryKey) {
        String raw = safe(label) + " " + safe(primaryKey);
        String safe = raw.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
        safe = safe.replaceAll("(^-|-$)", "");
        return safe.isEmpty() ? "section" : safe;
    }

    private static String safe(String value) {
        return value != null ? value : "";
    }
}
