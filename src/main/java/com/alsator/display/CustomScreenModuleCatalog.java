/*
 * Holds the fixed set of module contracts for the custom screen editor and builds new module
 * instances from them. A static initializer registers one contract per module type into an
 * insertion-ordered map. Every lookup, listing and filter reads that map, so registration order is
 * the order callers get back. createInstance combines a contract with per-type default config,
 * default bindings and a shared id counter, and createStarterLayout uses it to tile eight modules
 * into an 18-column grid. Alias ids are translated through a table before any lookup by string.
 */
package com.alsator.display;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.alsator.display.CustomModuleBinding.Mode;
import com.alsator.display.CustomModuleInstance.ModuleScale;
import com.alsator.display.CustomModuleInstance.VisibilityPolicy.VisibilityMode;
import com.alsator.display.CustomScreenLayout.VariantFamily;
import com.alsator.display.CustomScreenModuleContract.Domain;
import com.alsator.display.CustomScreenModuleContract.HeroPolicy;
import com.alsator.display.CustomScreenModuleContract.PlacementPolicy;
import com.alsator.display.CustomScreenModuleContract.RendererStyle;

import net.minecraft.nbt.CompoundTag;

public final class CustomScreenModuleCatalog {
    /**
     * Keyed by module type, and only the static initializer below fills it, so the set is fixed
     * once the class is initialized. LinkedHashMap keeps registration order, and allContracts and
     * filteredContracts return contracts in that order.
     */
    private static final LinkedHashMap<CustomScreenModuleType, CustomScreenModuleContract> CONTRACTS = new LinkedHashMap<>();
    // Alternative module ids mapped to the serialized names of their module types.
    private static final Map<String, String> MODULE_TYPE_ALIASES = Map.of(
        "macro_aero_flight_deck", CustomScreenModuleType.AERO_FLIGHT_DECK.getSerializedName(),
        "macro_aeroline_director", CustomScreenModuleType.AEROLINE_DIRECTOR.getSerializedName(),
        "macro_diesel_engine", CustomScreenModuleType.DIESEL_ENGINE_PAGE.getSerializedName(),
        "macro_battle_screen", CustomScreenModuleType.BATTLE_SCREEN_COMPOSITION.getSerializedName(),
        "macro_battle_tactical_v2", CustomScreenModuleType.BATTLE_TACTICAL_V2.getSerializedName()
    );
    /**
     * One counter is shared by every createInstance call and is never reset; it starts at 1 each
     * time this class is loaded. The first instance created gets suffix -1 and each later instance
     * of any type takes the next number. getAndIncrement keeps numbers distinct even when
     * instances are created from several threads.
     */
    private static final AtomicInteger NEXT_INSTANCE_ID = new AtomicInteger(1);

    static {
        // The visibility helpers build a new policy object per call, so no two contracts share
        // one. Each contract's binding key list names the same keys that defaultBindings creates
        // for that type, for example primaryMetric and secondaryMetric for the dual card, so the
        // two places must change together. Registering a type a second time would replace the
        // earlier contract but keep its original position in the map.
        register(new CustomScreenModuleContract(
            CustomScreenModuleType.TITLE,
            "Title",
            Domain.STRUCTURE,
            ModuleScale.ATOM,
            8,
            2,
            4,
            1,
            List.of(),
            false,
            List.of("default"),
            alwaysVisible(),
            HeroPolicy.NO,
            "",
            PlacementPolicy.FREE,
            RendererStyle.TITLE
        ));

        register(new CustomScreenModuleContract(
            CustomScreenModuleType.SUBTITLE,
            "Subtitle",
            Domain.STRUCTURE,
            ModuleScale.ATOM,
            8,
            2,
            4,
            1,
            List.of(),
            false,
            List.of("default"),
            alwaysVisible(),
            HeroPolicy.NO,
            "",
            PlacementPolicy.FREE,
            RendererStyle.SUBTITLE
        ));

        register(new CustomScreenModuleContract(
            CustomScreenModuleType.DIVIDER,
            "Divider",
            Domain.STRUCTURE,
            ModuleScale.ATOM,
            8,
            1,
            3,
            1,
            List.of(),
            false,
            List.of("default"),
            alwaysVisible(),
            HeroPolicy.NO,
            "",
            PlacementPolicy.FREE,
            RendererStyle.DIVIDER
        ));

        register(new CustomScreenModuleContract(
            CustomScreenModuleType.STATUS_BADGE,
            "Status Badge",
            Domain.STATUS,
            ModuleScale.ATOM,
            4,
            2,
            3,
            1,
            List.of("statusMetric"),
            true,
            List.of("default", "warning"),
            alwaysVisible(),
            HeroPolicy.NO,
            "",
            PlacementPolicy.FREE,
            RendererStyle.BADGE
        ));

        register(new CustomScreenModuleContract(
            CustomScreenModuleType.LOGO,
            "Logo / Icon",
            Domain.STRUCTURE,
            ModuleScale.ATOM,
            3,
            3,
            2,
            2,
            List.of(),
            false,
            List.of("default"),
            alwaysVisible(),
            HeroPolicy.NO,
            "",
            PlacementPolicy.FREE,
            RendererStyle.LOGO
        ));

        register(new CustomScreenModuleContract(
            CustomScreenModuleType.BIG_VALUE,
            "Big Value Card",
            Domain.METRICS,
            ModuleScale.WIDGET,
            6,
            4,
            4,
            3,
            List.of("primaryMetric"),
            true,
            List.of("default", "dense"),
            widgetVisibility(false),
            HeroPolicy.NO,
            "",
            PlacementPolicy.FREE,
            RendererStyle.BIG_VALUE
        ));

        register(new CustomScreenModuleContract(
            CustomScreenModuleType.ANALOG_GAUGE,
            "Analog Gauge",
            Domain.METRICS,
            ModuleScale.WIDGET,
            6,
            4,
            4,
            3,
            List.of("primaryMetric"),
            true,
            List.of("default", "compact"),
            widgetVisibility(false),
            HeroPolicy.NO,
            "",
            PlacementPolicy.FREE,
            RendererStyle.ANALOG_GAUGE
        ));

        register(new CustomScreenModuleContract(
            CustomScreenModuleType.STATUS_STRIP,
            "Status Strip",
            Domain.STATUS,
            ModuleScale.WIDGET,
            8,
            2,
            5,
            2,
            List.of("statusMetric"),
            true,
            List.of("default"),
            alwaysVisible(),
            HeroPolicy.NO,
            "",
            PlacementPolicy.FREE,
            RendererStyle.STATUS_STRIP
        ));

        register(new CustomScreenModuleContract(
            CustomScreenModuleType.DUAL_CARD,
            "Dual Card",
            Domain.METRICS,
            ModuleScale.WIDGET,
            8,
            4,
            5,
            3,
            List.of("primaryMetric", "secondaryMetric"),
            true,
            List.of("default"),
            widgetVisibility(false),
            HeroPolicy.NO,
            "",
            PlacementPolicy.FREE,
            RendererStyle.DUAL_CARD
        ));

        register(new CustomScreenModuleContract(
            CustomScreenModuleType.TRIPLE_CARD,
            "Triple Card",
            Domain.METRICS,
            ModuleScale.WIDGET,
            9,
            4,
            6,
            3,
            List.of("primaryMetric", "secondaryMetric", "statusMetric"),
            true,
            List.of("default"),
            widgetVisibility(true),
            HeroPolicy.NO,
            "",
            PlacementPolicy.FREE,
            RendererStyle.TRIPLE_CARD
        ));

        register(new CustomScreenModuleContract(
            CustomScreenModuleType.CHANNEL_LIST,
            "Channel List",
            Domain.STATUS,
            ModuleScale.WIDGET,
            6,
            5,
            4,
            4,
            List.of("primarySource"),
            false,
            List.of("default"),
            widgetVisibility(true),
            HeroPolicy.NO,
            "",
            PlacementPolicy.FREE,
            RendererStyle.CHANNEL_LIST
        ));

        // The macro scene contracts from here on all use heroVisibility(true), HERO_LOCKED
        // placement and the MACRO_SCENE renderer; the diesel page is the only one that uses
        // PREFER_YES instead of YES.
        register(new CustomScreenModuleContract(
            CustomScreenModuleType.AERO_FLIGHT_DECK,
            "Aero Flight Deck",
            Domain.STRUCTURE,
            ModuleScale.MACRO_SCENE,
            12,
            10,
            10,
            8,
            List.of("primarySource"),
            false,
            List.of("default"),
            heroVisibility(true),
            HeroPolicy.YES,
            "",
            PlacementPolicy.HERO_LOCKED,
            RendererStyle.MACRO_SCENE
        ));

        register(new CustomScreenModuleContract(
            CustomScreenModuleType.AEROLINE_DIRECTOR,
            "Aeroline Director",
            Domain.STRUCTURE,
            ModuleScale.MACRO_SCENE,
            12,
            9,
            10,
            8,
            List.of("primarySource"),
            false,
            List.of("default"),
            heroVisibility(true),
            HeroPolicy.YES,
            "",
            PlacementPolicy.HERO_LOCKED,
            RendererStyle.MACRO_SCENE
        ));

        register(new CustomScreenModuleContract(
            CustomScreenModuleType.DIESEL_ENGINE_PAGE,
            "Diesel Engine Page",
            Domain.STRUCTURE,
            ModuleScale.MACRO_SCENE,
            10,
            8,
            8,
            6,
            List.of("primarySource"),
            false,
            List.of("default"),
            heroVisibility(true),
            HeroPolicy.PREFER_YES,
            "",
            PlacementPolicy.HERO_LOCKED,
            RendererStyle.MACRO_SCENE
        ));

        register(new CustomScreenModuleContract(
            CustomScreenModuleType.BATTLE_SCREEN_COMPOSITION,
            "Battle Bridge",
            Domain.STRUCTURE,
            ModuleScale.MACRO_SCENE,
            12,
            9,
            10,
            8,
            List.of("primarySource"),
            false,
            List.of("default"),
            heroVisibility(true),
            HeroPolicy.YES,
            "",
            PlacementPolicy.HERO_LOCKED,
            RendererStyle.MACRO_SCENE
        ));

        register(new CustomScreenModuleContract(
            CustomScreenModuleType.BATTLE_TACTICAL_V2,
            "Battle Tactical V2",
            Domain.STRUCTURE,
            ModuleScale.MACRO_SCENE,
            12,
            9,
            1,
            1,
            List.of("primarySource"),
            false,
            List.of("default"),
            heroVisibility(true),
            HeroPolicy.YES,
            "",
            PlacementPolicy.HERO_LOCKED,
            RendererStyle.MACRO_SCENE
        ));
    }

    private CustomScreenModuleCatalog() {
    }

    /**
     * A null type returns null without touching the map, and a type with no registered contract
     * also yields null from the lookup.
     */
    public static CustomScreenModuleContract getContract(CustomScreenModuleType type) {
        return type != null ? CONTRACTS.get(type) : null;
    }

    /**
     * Goes through resolveModuleTypeId first, so an alias such as macro_diesel_engine reaches the
     * diesel engine contract. fromSerializedName decides how an unknown or empty name is handled.
     */
    public static CustomScreenModuleContract getContract(String moduleTypeId) {
        return getContract(CustomScreenModuleType.fromSerializedName(resolveModuleTypeId(moduleTypeId)));
    }

    /**
     * Null becomes the empty string, because maps built by Map.of throw on a null lookup key. Ids
     * that are not in the alias table, including current serialized names, come back unchanged.
     */
    public static String resolveModuleTypeId(String moduleTypeId) {
        String safeId = moduleTypeId != null ? moduleTypeId : "";
        return MODULE_TYPE_ALIASES.getOrDefault(safeId, safeId);
    }

    /**
     * Returns an unmodifiable snapshot in registration order, so changes to the map made after the
     * call do not show through it.
     */
    public static List<CustomScreenModuleContract> allContracts() {
        return List.copyOf(CONTRACTS.values());
    }

    /**
     * A null domain keeps contracts of every domain, and a null or blank query keeps every
     * contract that passes the domain check. The result is a new mutable list on each call, in
     * registration order.
     */
    public static List<CustomScreenModuleContract> filteredContracts(String query, Domain domain) {
        String normalizedQuery = query != null ? query.trim().toLowerCase(Locale.ROOT) : "";
        ArrayList<CustomScreenModuleContract> list = new ArrayList<>();
        for (CustomScreenModuleContract contract : CONTRACTS.values()) {
            if (contract == null) {
                continue;
            }
            if (domain != null && contract.getDomain() != domain) {
                continue;
            }
            if (!normalizedQuery.isEmpty()) {
                // The trimmed, lower-cased query is matched as a substring of the lower-cased
                // display name joined by a space to the serialized type name. For example, "
                // Gauge " becomes "gauge" and matches Analog Gauge. Only the display name is
                // lower-cased here; the serialized name is used as it is.
                String haystack = contract.getDisplayName().toLowerCase(Locale.ROOT) + " " + contract.getType().getSerializedName();
                if (!haystack.contains(normalizedQuery)) {
                    continue;
                }
            }
            list.add(contract);
        }
        return list;
    }

    /**
     * Returns null when the type has no contract, and does so before an id is consumed. Otherwise
     * the instance starts at (x, y) with the contract's default width and height, the default
     * variant, the contract's responsive visibility defaults, and the per-type config and bindings
     * built below.
     */
    public static CustomModuleInstance createInstance(CustomScreenModuleType type, int x, int y) {
        CustomScreenModuleContract contract = getContract(type);
        if (contract == null) {
            return null;
        }

        CustomModuleInstance instance = new CustomModuleInstance();
        // The id is the serialized type name, a dash and the counter value, so the third instance
        // created overall ends in -3 whatever its type.
        instance.setId(type.getSerializedName() + "-" + NEXT_INSTANCE_ID.getAndIncrement());
        instance.setModuleType(type.getSerializedName());
        instance.setScale(contract.getScale());
        instance.setBounds(new CustomModuleInstance.GridBounds(x, y, contract.getDefaultWidth(), contract.getDefaultHeight()));
        instance.setVariant("default");
        instance.setVisibilityPolicy(contract.createResponsiveDefaults());
        instance.setModuleConfig(defaultConfig(type));
        instance.setBindings(defaultBindings(type));
        // normalize runs only after every field is set, so it works on the complete instance.
        instance.normalize();
        return instance;
    }

    /**
     * Builds a fixed 18-column layout. Row 0 holds the title (10 wide) and subtitle (8 wide). Rows
     * 2 to 5 hold three 6-wide cards at x 0, 6 and 12. Rows 6 and 7 hold an 18-wide status strip.
     * Rows 8 to 11 hold the channel list and the triple card, 9 wide each. A type without a
     * contract is left out and the rest keep their positions.
     */
    public static CustomScreenLayout createStarterLayout() {
        CustomScreenLayout layout = new CustomScreenLayout();

        CustomModuleInstance titleModule = createInstance(CustomScreenModuleType.TITLE, 0, 0);
        if (titleModule != null) {
            // The position matches the one passed to createInstance; only the size replaces the
            // contract default, here 10 by 2.
            titleModule.setBounds(new CustomModuleInstance.GridBounds(0, 0, 10, 2));
            layout.addModule(titleModule);
        }

        CustomModuleInstance subtitleModule = createInstance(CustomScreenModuleType.SUBTITLE, 10, 0);
        if (subtitleModule != null) {
            subtitleModule.setBounds(new CustomModuleInstance.GridBounds(10, 0, 8, 2));
            layout.addModule(subtitleModule);
        }

        CustomModuleInstance bigValueModule = createInstance(CustomScreenModuleType.BIG_VALUE, 0, 2);
        if (bigValueModule != null) {
            bigValueModule.setBounds(new CustomModuleInstance.GridBounds(0, 2, 6, 4));
            layout.addModule(bigValueModule);
        }

        CustomModuleInstance gaugeModule = createInstance(CustomScreenModuleType.ANALOG_GAUGE, 6, 2);
        if (gaugeModule != null) {
            gaugeModule.setBounds(new CustomModuleInstance.GridBounds(6, 2, 6, 4));
            layout.addModule(gaugeModule);
        }

        CustomModuleInstance dualModule = createInstance(CustomScreenModuleType.DUAL_CARD, 12, 2);
        if (dualModule != null) {
            dualModule.setBounds(new CustomModuleInstance.GridBounds(12, 2, 6, 4));
            layout.addModule(dualModule);
        }

        CustomModuleInstance stripModule = createInstance(CustomScreenModuleType.STATUS_STRIP, 0, 6);
        if (stripModule != null) {
            stripModule.setBounds(new CustomModuleInstance.GridBounds(0, 6, 18, 2));
            layout.addModule(stripModule);
        }

        CustomModuleInstance channelModule = createInstance(CustomScreenModuleType.CHANNEL_LIST, 0, 8);
        if (channelModule != null) {
            channelModule.setBounds(new CustomModuleInstance.GridBounds(0, 8, 9, 4));
            layout.addModule(channelModule);
        }

        CustomModuleInstance tripleModule = createInstance(CustomScreenModuleType.TRIPLE_CARD, 9, 8);
        if (tripleModule != null) {
            tripleModule.setBounds(new CustomModuleInstance.GridBounds(9, 8, 9, 4));
            layout.addModule(tripleModule);
        }

        // The layout is normalized once, after all modules are added.
        layout.normalize();
        return layout;
    }

    /**
     * Suggests an x for a new module so that half of its width overlaps the current rightmost
     * edge; y is not considered. With the starter layout the edge is 18, so width 6 gives 18 - 3 =
     * 15, and width 7 also gives 15 because of integer division. A negative width counts as 0 and
     * gives the edge itself. The result never goes below 0, modules without bounds are skipped,
     * and a null or empty layout yields 0.
     */
    public static int findNextX(CustomScreenLayout layout, int width) {
        if (layout == null || layout.getModules().isEmpty()) {
            return 0;
        }
        int maxRight = 0;
        for (CustomModuleInstance instance : layout.getModules()) {
            if (instance == null || instance.getBounds() == null) {
                continue;
            }
            maxRight = Math.max(maxRight, instance.getBounds().getX() + instance.getBounds().getWidth());
        }
        return Math.max(0, maxRight - Math.max(0, width / 2));
    }

    /**
     * Returns the contract so that a registration can be used inline; the static initializer
     * ignores the return value.
     */
    private static CustomScreenModuleContract register(CustomScreenModuleContract contract) {
        CONTRACTS.put(contract.getType(), contract);
        return contract;
    }

    /**
     * Sets SHOW for every VariantFamily value, so a family added to that enum is shown by default.
     * The other two helpers start from this policy and only switch families to HIDE.
     */
    private static CustomModuleInstance.VisibilityPolicy alwaysVisible() {
        CustomModuleInstance.VisibilityPolicy policy = new CustomModuleInstance.VisibilityPolicy();
        for (VariantFamily family : VariantFamily.values()) {
            policy.set(family, VisibilityMode.SHOW);
        }
        return policy;
    }

    /**
     * true hides the widget only in the COMPACT family. The triple card and channel list pass
     * true, and the other metric widgets pass false.
     */
    private static CustomModuleInstance.VisibilityPolicy widgetVisibility(boolean hideCompact) {
        CustomModuleInstance.VisibilityPolicy policy = alwaysVisible();
        if (hideCompact) {
            policy.set(VariantFamily.COMPACT, VisibilityMode.HIDE);
        }
        return policy;
    }

    /**
     * Macro scenes are always hidden in COMPACT. TALL is hidden only when tallVisible is false,
     * and every registration here passes true.
     */
    private static CustomModuleInstance.VisibilityPolicy heroVisibility(boolean tallVisible) {
        CustomModuleInstance.VisibilityPolicy policy = alwaysVisible();
        policy.set(VariantFamily.COMPACT, VisibilityMode.HIDE);
        if (!tallVisible) {
            policy.set(VariantFamily.TALL, VisibilityMode.HIDE);
        }
        return policy;
    }

    /**
     * Metric widgets bind semantic slots with a metric label, while the channel list and macro
     * scenes bind an explicit source. Types with no case, such as title, divider and logo, get an
     * empty list, which matches their empty key lists. createInstance returns early for an
     * unregistered type, so a null type never reaches this switch.
     */
    private static List<CustomModuleBinding> defaultBindings(CustomScreenModuleType type) {
        return switch (type) {
            case STATUS_BADGE -> List.of(semanticBinding("statusMetric", "status", "Network"));
            case BIG_VALUE -> List.of(semanticBinding("primaryMetric", "throughput", "Throughput"));
            case ANALOG_GAUGE -> List.of(semanticBinding("primaryMetric", "rpm", "RPM"));
            case STATUS_STRIP -> List.of(semanticBinding("statusMetric", "status", "Plant"));
            case DUAL_CARD -> List.of(
                semanticBinding("primaryMetric", "stress", "Load"),
                semanticBinding("secondaryMetric", "capacity", "Capacity")
            );
            case TRIPLE_CARD -> List.of(
                semanticBinding("primaryMetric", "input", "Input"),
                semanticBinding("secondaryMetric", "output", "Output"),
                semanticBinding("statusMetric", "status", "State")
            );
            case CHANNEL_LIST -> List.of(explicitBinding("primarySource", "primary_source"));
            case AERO_FLIGHT_DECK -> List.of(explicitBinding("primarySource", "", "Aero Flight Deck"));
            case AEROLINE_DIRECTOR -> List.of(explicitBinding("primarySource", "", "Aeroline Director"));
            case DIESEL_ENGINE_PAGE -> List.of(explicitBinding("primarySource", "", "Diesel Engine"));
            case BATTLE_SCREEN_COMPOSITION -> List.of(explicitBinding("primarySource", "", "Battle Bridge"));
            case BATTLE_TACTICAL_V2 -> List.of(explicitBinding("primarySource", "", "Battle Bridge"));
            default -> List.of();
        };
    }

    /**
     * Every config starts with configVersion 1, and types without a case, such as DIVIDER, get
     * only that entry. The other entries are the starting text of a new instance. Their key names
     * differ by type (text, label and value, left/center/right, a/b/c pairs, title and subtitle),
     * so renaming a key here changes what fresh instances store.
     */
    private static CompoundTag defaultConfig(CustomScreenModuleType type) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("configVersion", 1);
        switch (type) {
            case TITLE -> tag.putString("text", "Stats Display");
            case SUBTITLE -> tag.putString("text", "Custom layout draft");
            case STATUS_BADGE -> tag.putString("text", "Connected");
            case LOGO -> tag.putString("text", "SD");
            case BIG_VALUE -> {
                tag.putString("label", "Throughput");
                tag.putString("value", "432");
                tag.putString("suffix", "su");
            }
            case ANALOG_GAUGE -> {
                tag.putString("label", "RPM");
                tag.putString("value", "78%");
            }
            case STATUS_STRIP -> {
                tag.putString("left", "Live");
                tag.putString("center", "Nominal");
                tag.putString("right", "Stable");
            }
            case DUAL_CARD -> {
                tag.putString("leftLabel", "Used");
                tag.putString("leftValue", "320");
                tag.putString("rightLabel", "Cap");
                tag.putString("rightValue", "512");
            }
            case TRIPLE_CARD -> {
                tag.putString("aLabel", "Input");
                tag.putString("aValue", "128");
                tag.putString("bLabel", "Output");
                tag.putString("bValue", "119");
                tag.putString("cLabel", "State");
                tag.putString("cValue", "Good");
            }
            case CHANNEL_LIST -> tag.putString("title", "Channels");
            case AERO_FLIGHT_DECK -> {
                tag.putString("title", "Aero Flight Deck");
                tag.putString("subtitle", "Hero macro scene");
            }
            case AEROLINE_DIRECTOR -> {
                tag.putString("title", "Aeroline Director");
                tag.putString("subtitle", "Hero macro scene");
            }
            case DIESEL_ENGINE_PAGE -> {
                tag.putString("title", "Diesel Engine");
                tag.putString("subtitle", "Macro page");
            }
            case BATTLE_SCREEN_COMPOSITION -> {
                tag.putString("title", "Battle Bridge");
                tag.putString("subtitle", "Macro composition");
                // The battle composition is the only type whose config carries a boardPreset
                // entry.
                tag.putString("boardPreset", "STRATEGIC_OVERVIEW");
            }
            case BATTLE_TACTICAL_V2 -> {
                tag.putString("title", "Battle Tactical V2");
                tag.putString("subtitle", "Tactical console");
            }
            default -> {
            }
        }
        return tag;
    }

    /**
     * The binding is built in SEMANTIC_SLOT mode with a slot and a metric label; source id and
     * type filter are not set here. normalize is called after all setters so that it sees the
     * finished binding.
     */
    private static CustomModuleBinding semanticBinding(String key, String slot, String metricLabel) {
        CustomModuleBinding binding = new CustomModuleBinding();
        binding.setKey(key);
        binding.setMode(Mode.SEMANTIC_SLOT);
        binding.setSlot(slot);
        binding.setMetricLabel(metricLabel);
        binding.normalize();
        return binding;
    }

    /**
     * A shortcut that passes an empty type filter; only the channel list uses it.
     */
    private static CustomModuleBinding explicitBinding(String key, String sourceId) {
        return explicitBinding(key, sourceId, "");
    }

    /**
     * Follows the same pattern as semanticBinding, but in EXPLICIT_SOURCE mode with a source id
     * and type filter instead of a slot and label. The macro scene types pass an empty source id
     * together with a type filter text.
     */
    private static CustomModuleBinding explicitBinding(String key, String sourceId, String sourceTypeFilter) {
        CustomModuleBinding binding = new CustomModuleBinding();
        binding.setKey(key);
        binding.setMode(Mode.EXPLICIT_SOURCE);
        binding.setSourceId(sourceId);
        binding.setSourceTypeFilter(sourceTypeFilter);
        binding.normalize();
        return binding;
    }
}
