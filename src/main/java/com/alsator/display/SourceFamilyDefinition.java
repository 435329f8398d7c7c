/*
 * Holds one immutable source family: its id, display name, group, the exact source types and
 * legacy aliases it matches, its renderer family, allowed macro scenes, and fallback and compact
 * policies. The constructor normalises every input so no getter returns null. Strings are trimmed,
 * null enums get defaults, and collections are copied into unmodifiable insertion-ordered sets
 * without nulls. The two match methods trim the query before looking it up.
 */
package com.alsator.display;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class SourceFamilyDefinition {

    /**
     * GENERIC is the group used when none is given.
     */
    public enum SourceFamilyGroup {
        KINETICS,
        ENERGY,
        DIESEL_FLUIDS,
        FACTORY_INVENTORY,
        FLIGHT_NAVIGATION,
        BATTLE,
        SENSORS_TEXT,
        LOGISTICS,
        GENERIC
    }

    /**
     * NONE is the renderer used when none is given.
     */
    public enum RendererFamily {
        NONE,
        STRESSOMETER,
        STOCKPILE,
        ACCUMULATOR,
        DIESEL_ENGINE,
        DIESEL_PROCESS,
        PORTABLE_ENGINE,
        SENSOR,
        NAVIGATION,
        CONTRAPTION,
        BATTLE_BRIDGE,
        AERO_FLIGHT_DECK,
        AEROLINE_DIRECTOR,
        TEXT_UTILITY,
        FLOW_METER,
        INDUCTION_HEATER,
        CAPACITOR_BANK
    }

    /**
     * ALLOW_GENERIC_WIDGETS is the default when no policy is given.
     */
    public enum GenericFallbackPolicy {
        ALLOW_GENERIC_WIDGETS,
        ALLOW_GENERIC_ATOMS_ONLY,
        REQUIRE_NATIVE_CONTRACT
    }

    /**
     * KEEP is the default when no policy is given.
     */
    public enum CompactPolicy {
        KEEP,
        SIMPLIFY,
        HIDE,
        OFFER_SIBLING
    }

    private final String familyId;
    private final String displayName;
    private final SourceFamilyGroup group;
    private final Set<String> exactSourceTypes;
    private final Set<String> legacyAliases;
    private final RendererFamily rendererFamily;
    private final Set<CustomScreenModuleType> allowedMacroScenes;
    private final GenericFallbackPolicy genericFallbackPolicy;
    private final CompactPolicy compactPolicy;

    public SourceFamilyDefinition(
        String familyId,
        String displayName,
        SourceFamilyGroup group,
        Collection<String> exactSourceTypes,
        Collection<String> legacyAliases,
        RendererFamily rendererFamily,
        Collection<CustomScreenModuleType> allowedMacroScenes,
        GenericFallbackPolicy genericFallbackPolicy,
        CompactPolicy compactPolicy
    ) {
        // A null id becomes an empty string, and any other id is trimmed.
        this.familyId = safe(familyId);
        // A blank display name falls back to the trimmed id. For example, the name "  " with the
        // id " kinetics " leaves both as "kinetics".
        this.displayName = safe(displayName).isEmpty() ? this.familyId : safe(displayName);
        this.group = group != null ? group : SourceFamilyGroup.GENERIC;
        // The sets are copied, so later changes to the caller's collections do not reach this
        // definition.
        this.exactSourceTypes = immutableOrderedSet(exactSourceTypes);
        this.legacyAliases = immutableOrderedSet(legacyAliases);
        this.rendererFamily = rendererFamily != null ? rendererFamily : RendererFamily.NONE;
        this.allowedMacroScenes = immutableOrderedSet(allowedMacroScenes);
        this.genericFallbackPolicy = genericFallbackPolicy != null
            ? genericFallbackPolicy
            : GenericFallbackPolicy.ALLOW_GENERIC_WIDGETS;
        this.compactPolicy = compactPolicy != null ? compactPolicy : CompactPolicy.KEEP;
    }

    public String getFamilyId() {
        return familyId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public SourceFamilyGroup getGroup() {
        return group;
    }

    public Set<String> getExactSourceTypes() {
        return exactSourceTypes;
    }

    public Set<String> getLegacyAliases() {
        return legacyAliases;
    }

    public RendererFamily getRendererFamily() {
        return rendererFamily;
    }

    public Set<CustomScreenModuleType> getAllowedMacroScenes() {
        return allowedMacroScenes;
    }

    public GenericFallbackPolicy getGenericFallbackPolicy() {
        return genericFallbackPolicy;
    }

    public CompactPolicy getCompactPolicy() {
        return compactPolicy;
    }

    public boolean matchesExactSourceType(String sourceType) {
        // Only the query is trimmed; stored entries are compared exactly as given. A null query is
        // treated like an empty one.
        return exactSourceTypes.contains(safe(sourceType));
    }

    public boolean matchesLegacyAlias(String sourceAlias) {
        return legacyAliases.contains(safe(sourceAlias));
    }

    /**
     * Skips null elements and keeps each duplicate at its first position. A null collection gives
     * an empty set.
     */
    private static <T> Set<T> immutableOrderedSet(Collection<T> values) {
        LinkedHashSet<T> ordered = new LinkedHashSet<>();
        if (values != null) {
            for (T value : values) {
                if (value != null) {
                    ordered.add(value);
                }
            }
        }
        return Collections.unmodifiableSet(ordered);
    }

    private static String safe(String value) {
        // Null becomes an empty string, and anything else loses its surrounding whitespace.
        return value != null ? value.trim() : "";
    }
}
