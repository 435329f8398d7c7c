/*
 * Describes one screen section that a data source can offer, and turns it into a configured module
 * instance. The constructor turns null text into empty strings and null enums into defaults, so
 * the getters, matches and createModule only ever see a null sourcePos. createModule asks
 * CustomScreenModuleCatalog for a sized instance of moduleType. It then gives the instance a new
 * id, rebuilds its bindings around this source, writes source and section details into its config
 * and normalizes it. The static visualModeFor picks a gauge style from keywords and the source
 * family, and seededConfig uses it for analog gauges.
 */
package com.alsator.display;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public class CustomScreenSourceCapability {

    /**
     * Coarse palette grouping; the label is also part of the text that matches searches.
     */
    public enum PaletteDomain {
        FLIGHT("Flight"),
        ENGINES("Engines"),
        BATTLE("Battle"),
        FACTORY("Factory"),
        FLUIDS("Fluids"),
        SENSORS("Sensors"),
        GENERIC("Generic");

        private final String label;

        PaletteDomain(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * The label is searched by matches, while serializedName is what seededConfig writes under
     * "sectionRole" and passes to visualModeFor.
     */
    public enum SectionRole {
        HERO("Hero", "hero"),
        INSTRUMENT("Instrument", "instrument"),
        METRIC("Metric", "metric"),
        STATUS("Status", "status"),
        CONTROL("Control", "control"),
        LIST("List", "list"),
        UTILITY("Utility", "utility");

        private final String label;
        private final String serializedName;

        SectionRole(String label, String serializedName) {
            this.label = label;
            this.serializedName = serializedName;
        }

        public String getLabel() {
            return label;
        }

        public String getSerializedName() {
            return serializedName;
        }
    }

    private final String sourceId;
    private final String sourceType;
    private final String sourceLabel;
    private final PaletteDomain domain;
    private final String ownerScreen;
    private final String sectionId;
    private final String sectionLabel;
    private final SectionRole sectionRole;
    private final CustomScreenModuleType moduleType;
    private final String primaryMetric;
    private final String description;
    private final boolean hero;
    private final boolean online;
    /**
     * May be null; bindings only get a position hint when it is set.
     */
    private final BlockPos sourcePos;

    public CustomScreenSourceCapability(String sourceId, String sourceType, String sourceLabel,
                                        PaletteDomain domain, String ownerScreen,
                                        String sectionId, String sectionLabel, SectionRole sectionRole,
                                        CustomScreenModuleType moduleType, String primaryMetric,
                                        String description, boolean hero, boolean online,
                                        BlockPos sourcePos) {
        // Every string field ends up non-null, so later concatenation and isEmpty checks need no
        // null test. Null enums fall back to GENERIC, STATUS and STATUS_STRIP.
        this.sourceId = safe(sourceId);
        this.sourceType = safe(sourceType);
        this.sourceLabel = safe(sourceLabel);
        this.domain = domain != null ? domain : PaletteDomain.GENERIC;
        this.ownerScreen = safe(ownerScreen);
        this.sectionId = safe(sectionId);
        this.sectionLabel = safe(sectionLabel);
        this.sectionRole = sectionRole != null ? sectionRole : SectionRole.STATUS;
        this.moduleType = moduleType != null ? moduleType : CustomScreenModuleType.STATUS_STRIP;
        this.primaryMetric = safe(primaryMetric);
        this.description = safe(description);
        this.hero = hero;
        this.online = online;
        this.sourcePos = sourcePos;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getSourceType() {
        return sourceType;
    }

    /**
     * Falls back to sourceId when no label was given, so seededConfig always has some text for
     * sourceLabel, title text and the strip centre.
     */
    public String getSourceLabel() {
        return sourceLabel.isEmpty() ? sourceId : sourceLabel;
    }

    public PaletteDomain getDomain() {
        return domain;
    }

    public String getOwnerScreen() {
        return ownerScreen;
    }

    public String getSectionId() {
        return sectionId;
    }

    public String getSectionLabel() {
        return sectionLabel;
    }

    public SectionRole getSectionRole() {
        return sectionRole;
    }

    public CustomScreenModuleType getModuleType() {
        return moduleType;
    }

    public String getPrimaryMetric() {
        return primaryMetric;
    }

    public String getDescription() {
        return description;
    }

    public boolean isHero() {
        return hero;
    }

    public boolean isOnline() {
        return online;
    }

    /**
     * Case-insensitive substring search. A null, empty or whitespace-only query matches
     * everything. Fields are joined with single spaces, so a query containing a space can match
     * across two neighbouring fields. The raw sourceLabel is searched, not the sourceId fallback,
     * but sourceId is in the text anyway.
     */
    public boolean matches(String query) {
        String needle = safe(query).trim().toLowerCase(Locale.ROOT);
        if (needle.isEmpty()) {
            return true;
        }
        String blob = (sourceId + " " + sourceType + " " + sourceLabel + " " + domain.getLabel() + " "
                + ownerScreen + " " + sectionId + " " + sectionLabel + " " + sectionRole.getLabel() + " "
                + primaryMetric + " " + description).toLowerCase(Locale.ROOT);
        return blob.contains(needle);
    }

    /**
     * Returns null when the catalog yields no instance for moduleType. seededBindings reads the
     * instance's existing bindings and seededConfig reads its existing config, so both run on the
     * fresh instance before normalize is called.
     */
    public CustomModuleInstance createModule(int width, int height) {
        CustomModuleInstance instance = CustomScreenModuleCatalog.createInstance(moduleType, width, height);
        if (instance == null) {
            return null;
        }

        // For example, sourceId "Reactor #1" and sectionId "engine_speed" give the serialized type
        // name, then "-reactor-1-engine-speed-", then the current nanoTime. The time suffix lets
        // repeated placements of the same capability carry different ids.
        instance.setId(moduleType.getSerializedName()
                + "-" + slug(sourceId)
                + "-" + slug(sectionId)
                + "-" + System.nanoTime());
        instance.setBindings(seededBindings(instance));
        instance.setModuleConfig(seededConfig(instance));
        instance.normalize();
        return instance;
    }

    /**
     * Order of the result: the explicit source binding first, then the metric binding when
     * primaryMetric is set, then copies of the instance's default bindings. Null defaults and
     * defaults whose key one of the seeded bindings already uses are dropped.
     */
    private List<CustomModuleBinding> seededBindings(CustomModuleInstance instance) {
        List<CustomModuleBinding> bindings = new ArrayList<>();
        bindings.add(explicitSourceBinding());

        if (!primaryMetric.isEmpty()) {
            bindings.add(metricBinding(metricBindingKey(instance), primaryMetric, sectionLabel, sourceId, sourceType, sourcePos));
        }

        for (CustomModuleBinding binding : instance.getBindings()) {
            if (binding == null) {
                continue;
            }
            if ("primarySource".equals(binding.getKey())) {
                continue;
            }
            // The metric key is only skipped when a metric binding was actually added; otherwise
            // the default binding under that key is kept.
            if (!primaryMetric.isEmpty() && metricBindingKey(instance).equals(binding.getKey())) {
                continue;
            }
            bindings.add(binding.copy());
        }
        return bindings;
    }

    /**
     * Writes into the tag returned by getModuleConfig and returns that same tag. putString
     * replaces any default stored under the same key. Common source keys come first, then display
     * text for the module type. Example: BIG_VALUE with an empty primaryMetric gets label =
     * sectionLabel, value "Live" and suffix = sourceType.
     */
    private CompoundTag seededConfig(CustomModuleInstance instance) {
        CompoundTag config = instance.getModuleConfig();
        config.putString("ownerScreen", ownerScreen);
        config.putString("sectionId", sectionId);
        config.putString("sectionLabel", sectionLabel);
        config.putString("sectionRole", sectionRole.getSerializedName());
        config.putString("sourceId", sourceId);
        config.putString("sourceType", sourceType);
        config.putString("sourceLabel", getSourceLabel());
        config.putBoolean("sourceOnline", online);
        config.putBoolean("sourceHero", hero);
        // Written only when non-empty, so any default primaryMetric already in the config stays in
        // place.
        if (!primaryMetric.isEmpty()) {
            config.putString("primaryMetric", primaryMetric);
        }

        // Module types with no case here keep only the common keys written above.
        switch (moduleType) {
            case TITLE -> config.putString("text", getSourceLabel());
            case SUBTITLE -> config.putString("text", ownerScreen + " / " + sourceType);
            case STATUS_BADGE -> config.putString("text", online ? "Live" : "Offline");
            case BIG_VALUE -> {
                config.putString("label", sectionLabel);
                config.putString("value", primaryMetric.isEmpty() ? "Live" : primaryMetric);
                config.putString("suffix", sourceType);
            }
            case ANALOG_GAUGE -> {
                config.putString("label", sectionLabel);
                config.putString("value", primaryMetric.isEmpty() ? "Live" : primaryMetric);
                config.putString("visualMode", visualModeFor(sourceType, sectionLabel, primaryMetric, sectionRole.getSerializedName()));
            }
            case STATUS_STRIP -> {
                config.putString("left", sectionLabel);
                config.putString("center", getSourceLabel());
                config.putString("right", ownerScreen);
            }
            case DUAL_CARD -> {
                config.putString("leftLabel", sectionLabel);
                config.putString("leftValue", primaryMetric.isEmpty() ? "Live" : primaryMetric);
                config.putString("rightLabel", "Source");
                config.putString("rightValue", sourceType);
            }
            case TRIPLE_CARD -> {
                config.putString("aLabel", sectionLabel);
                config.putString("aValue", primaryMetric.isEmpty() ? "Live" : primaryMetric);
                config.putString("bLabel", "Source");
                config.putString("bValue", sourceType);
                config.putString("cLabel", "Owner");
                config.putString("cValue", ownerScreen);
            }
            case CHANNEL_LIST -> config.putString("title", sectionLabel);
            case AERO_FLIGHT_DECK, AEROLINE_DIRECTOR, DIESEL_ENGINE_PAGE,
                    BATTLE_SCREEN_COMPOSITION, BATTLE_TACTICAL_V2 -> {
                config.putString("title", sectionLabel);
                config.putString("subtitle", ownerScreen + " / " + getSourceLabel());
            }
            default -> {
            }
        }
        return config;
    }

    /**
     * Returns the first of primaryMetric, secondaryMetric or statusMetric in the contract's
     * binding-field order. For example, fields [statusMetric, primaryMetric] give "statusMetric".
     * Falls back to "primaryMetric" for a null instance, a missing contract, or a contract listing
     * none of the three.
     */
    private String metricBindingKey(CustomModuleInstance instance) {
        if (instance == null) {
            return "primaryMetric";
        }
        CustomScreenModuleContract contract = CustomScreenModuleCatalog.getContract(instance.getModuleType());
        if (contract != null) {
            for (String field : contract.getBindingFields()) {
                if ("primaryMetric".equals(field) || "secondaryMetric".equals(field) || "statusMetric".equals(field)) {
                    return field;
                }
            }
        }
        return "primaryMetric";
    }

    /**
     * Each branch returns, so order decides the result. Accumulator and connector families always
     * give "accumulator", whatever the text. Any kinetics family whose text holds "speed" gives
     * "rpm" before the stress check runs, even when "stress" is present too. Among the keyword
     * checks, tank words come before heat words, so "Boiler Water" gives "tank". Text with no
     * match gives "dial".
     */
    public static String visualModeFor(String sourceType, String sectionLabel, String primaryMetric, String sectionRole) {
        String blob = (safe(sourceType) + " " + safe(sectionLabel) + " " + safe(primaryMetric) + " "
                + safe(sectionRole)).toLowerCase(Locale.ROOT);
        String family = CustomScreenSourceFamilyCatalog.familyForSourceType(sourceType).getFamilyId();
        if ("energy.accumulator".equals(family) || "energy.connector".equals(family)) {
            return "accumulator";
        }
        if (family.startsWith("kinetics.") && (blob.contains("rpm") || blob.contains("speed"))) {
            return "rpm";
        }
        if (("kinetics.stressometer".equals(family) || "kinetics.clutch".equals(family)
                || "kinetics.load_balancer".equals(family))
                && (blob.contains("stress") || blob.contains("capacity") || blob.contains("load"))) {
            return "stress";
        }
        if ("flight.velocity_sensor".equals(family)
                && (blob.contains("velocity") || blob.contains("speed") || blob.contains("rpm"))) {
            return "rpm";
        }
        if (blob.contains("fuel") || blob.contains("fluid") || blob.contains("tank")
                || blob.contains("reserve") || blob.contains("water") || blob.contains("oil")) {
            return "tank";
        }
        if (blob.contains("heat") || blob.contains("burner") || blob.contains("boiler")) {
            return "heat";
        }
        if (blob.contains("altitude") || blob.contains("height") || blob.contains("pressure")) {
            return "altitude";
        }
        if (blob.contains("horizon") || blob.contains("attitude") || blob.contains("angle")) {
            return "horizon";
        }
        return "dial";
    }

    /**
     * Pins the binding to this exact sourceId, with sourceType as both filter and hint and the
     * position packed into a long when it is known.
     */
    private CustomModuleBinding explicitSourceBinding() {
        CustomModuleBinding binding = new CustomModuleBinding();
        binding.setKey("primarySource");
        binding.setMode(CustomModuleBinding.Mode.EXPLICIT_SOURCE);
        binding.setSourceId(sourceId);
        binding.setSourceTypeFilter(sourceType);
        binding.setSourceTypeHint(sourceType);
        if (sourcePos != null) {
            binding.setSourcePosHint(sourcePos.asLong());
        }
        binding.normalize();
        return binding;
    }

    /**
     * Targets the same source as the explicit binding but in SEMANTIC_SLOT mode. The slot is the
     * metric name and metricLabel is the section label.
     */
    private static CustomModuleBinding metricBinding(String key, String slot, String metricLabel,
                                                     String sourceId, String sourceType, BlockPos sourcePos) {
        CustomModuleBinding binding = new CustomModuleBinding();
        binding.setKey(key);
        binding.setMode(CustomModuleBinding.Mode.SEMANTIC_SLOT);
        binding.setSlot(slot);
        binding.setMetricLabel(metricLabel);
        binding.setSourceId(sourceId);
        binding.setSourceTypeFilter(sourceType);
        binding.setSourceTypeHint(sourceType);
        if (sourcePos != null) {
            binding.setSourcePosHint(sourcePos.asLong());
        }
        binding.normalize();
        return binding;
    }

    private static String safe(String value) {
        return value != null ? value : "";
    }

    /**
     * Lowercases, turns each run of characters outside a-z and 0-9 into one dash, then trims a
     * single dash at each end. That is enough because runs are already collapsed. For example,
     * "Reactor #1!" becomes "reactor-1". Null or all-symbol input becomes "source".
     */
    private static String slug(String raw) {
        String safe = safe(raw).toLowerCase(Locale.ROOT);
        safe = safe.replaceAll("[^a-z0-9]+", "-");
        safe = safe.replaceAll("(^-|-$)", "");
        return safe.isEmpty() ? "source" : safe;
    }
}
