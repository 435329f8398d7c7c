/*
 * Holds a fixed set of starter layouts (presets) drawn on an 18 by 12 base grid, and builds
 * modules from them into a screen layout. find first turns legacy alias ids into current ids, then
 * scans PRESETS. apply creates each templated module through CustomScreenModuleCatalog, writes the
 * template's config strings over the module's config, and fills explicit-source bindings with the
 * selected source when the preset supports that source's family. It counts direct, fallback and
 * unresolved bindings as it goes, then runs the result through
 * CustomScreenMigrationCoordinator.normalizeLayout. In ADD mode every module is shifted by an
 * offset worked out from how far the existing layout already reaches.
 */
package com.alsator.display;

import com.alsator.blockentity.SourceConfig;

import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

public final class CustomScreenPresetCatalog
{
    /**
     * A preset whose family list contains this value accepts a source of any family.
     */
    public static final String ANY_SOURCE_FAMILY = "any";

    /**
     * Base grid size used only by computeAddOffset, to decide whether an added preset fits to the
     * right of or below the existing modules.
     */
    private static final int BASE_COLUMNS = 18;
    private static final int BASE_ROWS = 12;

    /**
     * REPLACE starts from an empty layout with fresh metadata. ADD works on a copy of the current
     * layout and offsets the new modules.
     */
    public enum ApplyMode
    {
        REPLACE,
        ADD
    }

    public static final class PresetDefinition
    {
        private final String id;
        private final String label;
        private final String description;
        private final List<String> supportedSourceFamilies;
        private final List<ModuleTemplate> templates;
        private final int width;
        private final int height;

        private PresetDefinition(String id, String label, String description, List<String> supportedSourceFamilies, List<ModuleTemplate> templates)
        {
            this.id = id;
            this.label = label;
            this.description = description;
            this.supportedSourceFamilies = supportedSourceFamilies != null ? List.copyOf(supportedSourceFamilies) : List.of();
            this.templates = templates != null ? List.copyOf(templates) : List.of();
            // A preset's width and height are the furthest right and bottom template edges. For
            // starter_dashboard, TRIPLE_CARD at x 9 with width 9 reaches 18, and CHANNEL_LIST at y
            // 8 with height 4 reaches 12, so the preset is 18 by 12. A preset with no templates is
            // 1 by 1.
            int maxX = 0;
            int maxY = 0;
            for (ModuleTemplate template : this.templates)
            {
                maxX = Math.max(maxX, template.gridX + template.width);
                maxY = Math.max(maxY, template.gridY + template.height);
            }
            this.width = Math.max(1, maxX);
            this.height = Math.max(1, maxY);
        }

        public String id() { return id; }
        public String label() { return label; }
        public String description() { return description; }
        public List<String> supportedSourceFamilies() { return supportedSourceFamilies; }
        public boolean supportsAnyFamily() { return supportedSourceFamilies.contains(ANY_SOURCE_FAMILY); }
        /**
         * Returns true when the preset lists ANY_SOURCE_FAMILY, or when it lists this exact family
         * id.
         */
        public boolean supportsFamily(String familyId)
        {
            return supportsAnyFamily() || supportedSourceFamilies.contains(familyId);
        }
    }

    /**
     * layout is the normalized layout, or the un-normalized one when normalization returned null.
     * The three binding counts match the numbers in summary.
     */
    public record ApplyResult(
        CustomScreenLayout layout,
        int addedModules,
        int directBindings,
        int fallbackBindings,
        int unresolvedBindings,
        String summary)
    {
    }

    /**
     * Position and size are relative to the preset's origin, before any ADD offset.
     * configOverrides are string entries written over the module's default config.
     */
    private record ModuleTemplate(
        CustomScreenModuleType type,
        int gridX,
        int gridY,
        int width,
        int height,
        Map<String, String> configOverrides)
    {
    }

    /**
     * allPresets returns presets in this order. Only starter_dashboard accepts any family; each of
     * the others accepts one family id.
     */
    private static final List<PresetDefinition> PRESETS = List.of(
        new PresetDefinition(
            "starter_dashboard",
            "Starter",
            "Balanced starter layout with cards and list widgets.",
            List.of(ANY_SOURCE_FAMILY),
            List.of(
                module(CustomScreenModuleType.TITLE, 0, 0, 10, 2, Map.of("text", "Stats Display")),
                module(CustomScreenModuleType.SUBTITLE, 10, 0, 8, 2, Map.of("text", "Preset starter")),
                module(CustomScreenModuleType.BIG_VALUE, 0, 2, 6, 4, Map.of("label", "Throughput")),
                module(CustomScreenModuleType.ANALOG_GAUGE, 6, 2, 6, 4, Map.of("label", "RPM")),
                module(CustomScreenModuleType.DUAL_CARD, 12, 2, 6, 4, Map.of()),
                module(CustomScreenModuleType.STATUS_STRIP, 0, 6, 18, 2, Map.of()),
                module(CustomScreenModuleType.CHANNEL_LIST, 0, 8, 9, 4, Map.of("title", "Focused Source")),
                module(CustomScreenModuleType.TRIPLE_CARD, 9, 8, 9, 4, Map.of())
            )
        ),
        new PresetDefinition(
            "aero_bridge",
            "Aero Bridge",
            "Flight Deck hero scene plus support instruments.",
            List.of("flight.aero_deck"),
            List.of(
                module(CustomScreenModuleType.TITLE, 0, 0, 12, 2, Map.of("text", "Aero Bridge")),
                module(CustomScreenModuleType.SUBTITLE, 12, 0, 6, 2, Map.of("text", "Deck + support")),
                module(CustomScreenModuleType.AERO_FLIGHT_DECK, 0, 2, 12, 8, Map.of()),
                module(CustomScreenModuleType.STATUS_STRIP, 12, 2, 6, 2, Map.of("left", "Live", "center", "Flight", "right", "Ready")),
                module(CustomScreenModuleType.BIG_VALUE, 12, 4, 6, 3, Map.of("label", "Altitude")),
                module(CustomScreenModuleType.CHANNEL_LIST, 12, 7, 6, 3, Map.of("title", "Deck feeds"))
            )
        ),
        new PresetDefinition(
            "director_console",
            "Director",
            "Aeroline Director hero scene plus route summary cards.",
            List.of("flight.aeroline_director"),
            List.of(
                module(CustomScreenModuleType.TITLE, 0, 0, 12, 2, Map.of("text", "Director Console")),
                module(CustomScreenModuleType.SUBTITLE, 12, 0, 6, 2, Map.of("text", "Mode + route")),
                module(CustomScreenModuleType.AEROLINE_DIRECTOR, 0, 2, 12, 8, Map.of()),
                module(CustomScreenModuleType.STATUS_STRIP, 12, 2, 6, 2, Map.of("left", "Mode", "center", "Track", "right", "Climb")),
                module(CustomScreenModuleType.DUAL_CARD, 12, 4, 6, 3, Map.of("leftLabel", "Turn", "rightLabel", "Lane")),
                module(CustomScreenModuleType.CHANNEL_LIST, 12, 7, 6, 3, Map.of("title", "Director feeds"))
            )
        ),
        new PresetDefinition(
            "diesel_operations",
            "Diesel Ops",
            "Diesel engine macro page with supporting metrics.",
            List.of("diesel.engine"),
            List.of(
                module(CustomScreenModuleType.TITLE, 0, 0, 12, 2, Map.of("text", "Diesel Operations")),
                module(CustomScreenModuleType.SUBTITLE, 12, 0, 6, 2, Map.of("text", "Engine overview")),
                module(CustomScreenModuleType.DIESEL_ENGINE_PAGE, 0, 2, 12, 8, Map.of()),
                module(CustomScreenModuleType.BIG_VALUE, 12, 2, 6, 3, Map.of("label", "Reserve")),
                module(CustomScreenModuleType.DUAL_CARD, 12, 5, 6, 3, Map.of("leftLabel", "Shaft", "rightLabel", "Burn")),
                module(CustomScreenModuleType.CHANNEL_LIST, 12, 8, 6, 4, Map.of("title", "Engine feeds"))
            )
        ),
        new PresetDefinition(
            "stressometer_starter",
            "Stressometer",
            "Starter board for stressometer and stress network readouts.",
            List.of("kinetics.stressometer"),
            List.of(
                module(CustomScreenModuleType.TITLE, 0, 0, 11, 2, Map.of("text", "Stressometer")),
                module(CustomScreenModuleType.SUBTITLE, 11, 0, 7, 2, Map.of("text", "Network starter")),
                module(CustomScreenModuleType.BIG_VALUE, 0, 2, 6, 4, Map.of("label", "Stress")),
                module(CustomScreenModuleType.ANALOG_GAUGE, 6, 2, 6, 4, Map.of("label", "RPM")),
                module(CustomScreenModuleType.DUAL_CARD, 12, 2, 6, 4, Map.of("leftLabel", "Load", "rightLabel", "Cap")),
                module(CustomScreenModuleType.STATUS_STRIP, 0, 6, 18, 2, Map.of("left", "Live", "center", "Stress", "right", "Stable")),
                module(CustomScreenModuleType.CHANNEL_LIST, 0, 8, 18, 4, Map.of("title", "Stress feeds"))
            )
        ),
        new PresetDefinition(
            "portable_engine_starter",
            "Portable Engine",
            "Starter board for portable engine monitoring.",
            List.of("diesel.portable_engine"),
            List.of(
                module(CustomScreenModuleType.TITLE, 0, 0, 12, 2, Map.of("text", "Portable Engine")),
                module(CustomScreenModuleType.SUBTITLE, 12, 0, 6, 2, Map.of("text", "Starter board")),
                module(CustomScreenModuleType.BIG_VALUE, 0, 2, 6, 4, Map.of("label", "Burn")),
                module(CustomScreenModuleType.STATUS_STRIP, 6, 2, 12, 2, Map.of("left", "Fuel", "center", "Heat", "right", "Drive")),
                module(CustomScreenModuleType.DUAL_CARD, 6, 4, 12, 3, Map.of("leftLabel", "Speed", "rightLabel", "Heat")),
                module(CustomScreenModuleType.CHANNEL_LIST, 0, 8, 18, 4, Map.of("title", "Portable feeds"))
            )
        ),
        new PresetDefinition(
            "battle_board",
            "Battle Board",
            "Battle Bridge composition with tactical support widgets.",
            List.of("battle.bridge"),
            List.of(
                module(CustomScreenModuleType.TITLE, 0, 0, 11, 2, Map.of("text", "Battle Board")),
                module(CustomScreenModuleType.SUBTITLE, 11, 0, 7, 2, Map.of("text", "Strategic overview")),
                module(CustomScreenModuleType.BATTLE_SCREEN_COMPOSITION, 0, 2, 12, 8, Map.of("boardPreset", "STRATEGIC_OVERVIEW")),
                module(CustomScreenModuleType.TRIPLE_CARD, 12, 2, 6, 3, Map.of("aLabel", "Hull", "bLabel", "Weapons", "cLabel", "Cargo")),
                module(CustomScreenModuleType.STATUS_STRIP, 12, 5, 6, 2, Map.of("left", "Fleet", "center", "Trend", "right", "Focus")),
                module(CustomScreenModuleType.CHANNEL_LIST, 12, 7, 6, 4, Map.of("title", "Battle feeds"))
            )
        )
    );

    /**
     * Maps legacy ids to current preset ids. Only one lookup is made, so an alias must point
     * directly at a real preset id.
     */
    private static final Map<String, String> PRESET_ALIASES = Map.of(
        "diesel_starter", "diesel_operations",
        "aero_flight_deck_starter", "aero_bridge",
        "battle_starter", "battle_board"
    );

    private CustomScreenPresetCatalog()
    {
    }

    public static List<PresetDefinition> allPresets()
    {
        return PRESETS;
    }

    /**
     * Returns null for a null, empty or unknown id. A known alias such as "battle_starter" finds
     * battle_board.
     */
    public static PresetDefinition find(String presetId)
    {
        String resolvedId = resolvePresetId(presetId);
        if (resolvedId.isEmpty())
            return null;

        for (PresetDefinition preset : PRESETS)
        {
            if (preset.id.equals(resolvedId))
                return preset;
        }
        return null;
    }

    /**
     * Null and empty input both become "". Alias keys map to their target, and any other id passes
     * through unchanged, so "foo" stays "foo".
     */
    public static String resolvePresetId(String presetId)
    {
        if (presetId == null || presetId.isEmpty())
            return "";
        return PRESET_ALIASES.getOrDefault(presetId, presetId);
    }

    public static ApplyResult apply(
        CustomScreenLayout currentLayout,
        PresetDefinition preset,
        ApplyMode mode,
        String selectedSourceId,
        Map<String, SourceConfig> sources)
    {
        // A null current layout gives a fresh layout even in ADD mode; otherwise ADD works on
        // copy() and the caller's layout object is left alone.
        CustomScreenLayout layout = mode == ApplyMode.REPLACE || currentLayout == null
            ? new CustomScreenLayout()
            : currentLayout.copy();
        // The offset is measured on the working layout before any preset module is added, so only
        // pre-existing modules count.
        Offset offset = mode == ApplyMode.ADD ? computeAddOffset(layout, preset) : new Offset(0, 0);
        int directCount = 0;
        int semanticCount = 0;
        int unresolvedCount = 0;
        int addedCount = 0;

        // In REPLACE the metadata is reset first. In ADD the existing metadata is kept, except
        // that name and notes below are overwritten with the preset's.
        if (mode == ApplyMode.REPLACE)
            layout.setLayoutMeta(new CustomScreenLayout.LayoutMeta());

        CustomScreenLayout.LayoutMeta meta = layout.getLayoutMeta() != null
            ? layout.getLayoutMeta().copy()
            : new CustomScreenLayout.LayoutMeta();
        meta.setName(preset.label);
        meta.setNotes(preset.description);
        layout.setLayoutMeta(meta);

        for (ModuleTemplate template : preset.templates)
        {
            // The catalog may return null for a type it cannot build. Such templates are skipped
            // and are not counted in addedModules.
            CustomModuleInstance module = CustomScreenModuleCatalog.createInstance(template.type, template.gridX + offset.x, template.gridY + offset.y);
            if (module == null)
                continue;
            // Sets the bounds again with the template's size, so the preset decides width and
            // height rather than the catalog's default size.
            module.setBounds(new CustomModuleInstance.GridBounds(template.gridX + offset.x, template.gridY + offset.y, template.width, template.height));

            // Override strings are put onto the module's config tag, which is then stored back
            // with setModuleConfig.
            CompoundTag config = module.getModuleConfig();
            for (Map.Entry<String, String> entry : template.configOverrides.entrySet())
                config.putString(entry.getKey(), entry.getValue());
            module.setModuleConfig(config);

            for (CustomModuleBinding binding : module.getBindings())
            {
                if (binding == null)
                    continue;
                // Explicit-source bindings end up either pointing at the selected source (counted
                // as direct) or set to an empty source id (counted as unresolved); each is then
                // normalized.
                if (binding.getMode() == CustomModuleBinding.Mode.EXPLICIT_SOURCE)
                {
                    if (canPrefill(preset, binding, selectedSourceId, sources))
                    {
                        binding.setSourceId(selectedSourceId);
                        directCount++;
                    }
                    else
                    {
                        binding.setSourceId("");
                        unresolvedCount++;
                    }
                    binding.normalize();
                }
                else if (binding.getMode() == CustomModuleBinding.Mode.SEMANTIC_SLOT && !binding.getSlot().isEmpty())
                {
                    semanticCount++;
                }
            }

            // Each module is normalized after its config and bindings are set, and before it joins
            // the layout.
            module.normalize();
            layout.addModule(module);
            addedCount++;
        }

        CustomScreenLayout normalized = CustomScreenMigrationCoordinator.normalizeLayout(layout, sources);
        // Example: "Starter applied  |  direct 3  fallback 2  unresolved 0"; ADD mode says "added"
        // instead of "applied".
        String summary = preset.label + (mode == ApplyMode.ADD ? " added" : " applied")
            + "  |  direct " + directCount + "  fallback " + semanticCount + "  unresolved " + unresolvedCount;
        return new ApplyResult(normalized != null ? normalized : layout, addedCount, directCount, semanticCount, unresolvedCount, summary);
    }

    /**
     * Prefill is refused when there is no selected id, no source map, no matching source, or a
     * family the preset does not support. If all of those pass, a binding without a source-type
     * filter accepts the source, and a binding with a filter defers to the catalog's family-filter
     * match.
     */
    private static boolean canPrefill(PresetDefinition preset, CustomModuleBinding binding, String selectedSourceId, Map<String, SourceConfig> sources)
    {
        if (selectedSourceId == null || selectedSourceId.isEmpty() || sources == null)
            return false;

        SourceConfig source = sources.get(selectedSourceId);
        if (source == null)
            return false;

        SourceFamilyDefinition family = CustomScreenSourceFamilyCatalog.familyForSource(source);
        if (preset == null || !preset.supportsFamily(family.getFamilyId()))
            return false;

        String filter = binding.getSourceTypeFilter();
        if (filter == null || filter.isEmpty())
            return true;
        return CustomScreenSourceFamilyCatalog.sourceTypeMatchesFamilyFilter(source.getSourceType(), filter);
    }

    /**
     * Finds how far the existing modules reach to the right and downward. The preset goes to the
     * right, at row 0, if it still fits in 18 columns; otherwise it goes below, at column 0, if it
     * fits in 12 rows; otherwise it is offset by (1,1). Example: modules reaching x 6 plus a
     * 12-wide preset give 6+12=18, so the offset is (6,0). An empty layout gives (0,0). Adding an
     * 18 by 12 preset to a full 18 by 12 board fits neither way, so it lands at (1,1).
     */
    private static Offset computeAddOffset(CustomScreenLayout layout, PresetDefinition preset)
    {
        int maxRight = 0;
        int maxBottom = 0;
        for (CustomModuleInstance module : layout.getModules())
        {
            // Modules without bounds take no part in the extent.
            if (module == null || module.getBounds() == null)
                continue;
            maxRight = Math.max(maxRight, module.getBounds().getX() + module.getBounds().getWidth());
            maxBottom = Math.max(maxBottom, module.getBounds().getY() + module.getBounds().getHeight());
        }

        if (maxRight + preset.width <= BASE_COLUMNS)
            return new Offset(maxRight, 0);
        if (maxBottom + preset.height <= BASE_ROWS)
            return new Offset(0, maxBottom);
        return new Offset(1, 1);
    }

    /**
     * Factory used by PRESETS; it stores an immutable copy of the overrides, or an empty map for
     * null.
     */
    private static ModuleTemplate module(CustomScreenModuleType type, int gridX, int gridY, int width, int height, Map<String, String> configOverrides)
    {
        return new ModuleTemplate(type, gridX, gridY, width, height, configOverrides != null ? Map.copyOf(configOverrides) : Map.of());
    }

    private record Offset(int x, int y)
    {
    }
}
