/*
 * Describes one kind of screen module as a fixed bundle of traits: its type, label, domain, scale,
 * default and minimum grid size, bound field names, variant keys, responsive visibility defaults,
 * hero and placement rules, and renderer style. The constructor replaces each null argument with a
 * fallback and each non-positive size with 1, so every getter except getType returns a non-null
 * value. The two lists are stored as unmodifiable copies. Each call to createResponsiveDefaults
 * hands out a new copy() of the stored policy, so callers can change it without changing the
 * contract. The authoring minimums are derived from the readable minimums, with a one-cell
 * allowance for plain widgets.
 */
package com.alsator.display;

import java.util.List;

public class CustomScreenModuleContract
{
    /**
     * Each constant carries a display label, and getLabel returns it; STRUCTURE is the fallback
     * when the constructor gets null.
     */
    public enum Domain
    {
        STRUCTURE("Structure"),
        METRICS("Metrics"),
        STATUS("Status");

        private final String label;

        Domain(String label)
        {
            this.label = label;
        }

        public String getLabel()
        {
            return label;
        }
    }

    /**
     * In the shown code, only NO affects anything: together with WIDGET scale it relaxes the
     * authoring minimums by one cell.
     */
    public enum HeroPolicy
    {
        YES,
        PREFER_YES,
        NO
    }

    public enum PlacementPolicy
    {
        FREE,
        HERO_LOCKED
    }

    /**
     * CARD is used when the constructor receives a null style.
     */
    public enum RendererStyle
    {
        TITLE,
        SUBTITLE,
        DIVIDER,
        BADGE,
        LOGO,
        BIG_VALUE,
        ANALOG_GAUGE,
        STATUS_STRIP,
        DUAL_CARD,
        TRIPLE_CARD,
        CHANNEL_LIST,
        MACRO_SCENE,
        CARD
    }

    private final CustomScreenModuleType type;
    private final String displayName;
    private final Domain domain;
    private final CustomModuleInstance.ModuleScale scale;
    private final int defaultWidth;
    private final int defaultHeight;
    private final int minReadableWidth;
    private final int minReadableHeight;
    private final List<String> bindingFields;
    private final boolean allowSemanticFallback;
    private final List<String> variantKeys;
    private final CustomModuleInstance.VisibilityPolicy responsiveDefaults;
    private final HeroPolicy heroPolicy;
    private final String compactSiblingModuleId;
    private final PlacementPolicy placementPolicy;
    private final RendererStyle rendererStyle;

    public CustomScreenModuleContract(
        CustomScreenModuleType type,
        String displayName,
        Domain domain,
        CustomModuleInstance.ModuleScale scale,
        int defaultWidth,
        int defaultHeight,
        int minReadableWidth,
        int minReadableHeight,
        List<String> bindingFields,
        boolean allowSemanticFallback,
        List<String> variantKeys,
        CustomModuleInstance.VisibilityPolicy responsiveDefaults,
        HeroPolicy heroPolicy,
        String compactSiblingModuleId,
        PlacementPolicy placementPolicy,
        RendererStyle rendererStyle
    )
    {
        this.type = type;
        this.displayName = displayName != null ? displayName : "Module";
        this.domain = domain != null ? domain : Domain.STRUCTURE;
        this.scale = scale != null ? scale : CustomModuleInstance.ModuleScale.WIDGET;
        // Clamps to at least 1, so a default width of 0 or -3 is stored as 1; the three lines
        // below do the same for the other sizes.
        this.defaultWidth = Math.max(1, defaultWidth);
        this.defaultHeight = Math.max(1, defaultHeight);
        this.minReadableWidth = Math.max(1, minReadableWidth);
        this.minReadableHeight = Math.max(1, minReadableHeight);
        // List.copyOf throws if any element is null, so binding field names must all be non-null.
        this.bindingFields = bindingFields != null ? List.copyOf(bindingFields) : List.of();
        this.allowSemanticFallback = allowSemanticFallback;
        // When no variants are given, the contract still exposes exactly one key, "default".
        this.variantKeys = variantKeys != null ? List.copyOf(variantKeys) : List.of("default");
        // Keeps a copy() of the given policy, or a fresh default policy when it is null.
        this.responsiveDefaults = responsiveDefaults != null ? responsiveDefaults.copy() : new CustomModuleInstance.VisibilityPolicy();
        this.heroPolicy = heroPolicy != null ? heroPolicy : HeroPolicy.NO;
        // An empty string stands for "no compact sibling", so callers test isEmpty rather than
        // null.
        this.compactSiblingModuleId = compactSiblingModuleId != null ? compactSiblingModuleId : "";
        this.placementPolicy = placementPolicy != null ? placementPolicy : PlacementPolicy.FREE;
        this.rendererStyle = rendererStyle != null ? rendererStyle : RendererStyle.CARD;
    }

    public CustomScreenModuleType getType() { return type; }
    public String getDisplayName() { return displayName; }
    public Domain getDomain() { return domain; }
    public CustomModuleInstance.ModuleScale getScale() { return scale; }
    public int getDefaultWidth() { return defaultWidth; }
    public int getDefaultHeight() { return defaultHeight; }
    public int getMinReadableWidth() { return minReadableWidth; }
    public int getMinReadableHeight() { return minReadableHeight; }
    /**
     * A WIDGET with HeroPolicy.NO may be authored one column narrower than its readable minimum.
     * For example, a readable width of 4 gives 3, and a readable width of 1 stays 1 because of the
     * max. Every other scale or hero policy returns the readable width unchanged.
     */
    public int getMinAuthoringWidth()
    {
        if (scale == CustomModuleInstance.ModuleScale.WIDGET && heroPolicy == HeroPolicy.NO)
            return Math.max(1, minReadableWidth - 1);
        return minReadableWidth;
    }
    /**
     * Same rule as the width: a readable height of 3 gives 2 for a non-hero WIDGET.
     */
    public int getMinAuthoringHeight()
    {
        if (scale == CustomModuleInstance.ModuleScale.WIDGET && heroPolicy == HeroPolicy.NO)
            return Math.max(1, minReadableHeight - 1);
        return minReadableHeight;
    }
    public List<String> getBindingFields() { return bindingFields; }
    public boolean allowsSemanticFallback() { return allowSemanticFallback; }
    public List<String> getVariantKeys() { return variantKeys; }
    /**
     * Returns a new copy() on every call, so each module instance can get its own editable policy.
     */
    public CustomModuleInstance.VisibilityPolicy createResponsiveDefaults() { return responsiveDefaults.copy(); }
    public HeroPolicy getHeroPolicy() { return heroPolicy; }
    public String getCompactSiblingModuleId() { return compactSiblingModuleId; }
    public PlacementPolicy getPlacementPolicy() { return placementPolicy; }
    public RendererStyle getRendererStyle() { return rendererStyle; }
}
