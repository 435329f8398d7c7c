/*
 * Lists the cargo kinds a manifest line can target, each with a serialized name, display name,
 * default line amount and unit label; FLUID defaults to 1000 mB and ITEM to 1 item.
 */
package com.alsator.train.manifest;

public enum ManifestCargoKind {
    ITEM("item", "Item", 1, "items"),
    FLUID("fluid", "Fluid", 1000, "mB");

    private final String serializedName;
    private final String displayName;
    private final int defaultAmount;
    private final String unitLabel;

    ManifestCargoKind(String serializedName, String displayName, int defaultAmount, String unitLabel) {
        this.serializedName = serializedName;
        this.displayName = displayName;
        this.defaultAmount = defaultAmount;
        this.unitLabel = unitLabel;
    }

    public String getSerializedName() {
        return serializedName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getDefaultAmount() {
        return defaultAmount;
    }

    public String getUnitLabel() {
        return unitLabel;
    }

    public static ManifestCargoKind byName(String name) {
        for (ManifestCargoKind kind : values()) {
            if (kind.serializedName.equals(name)) {
                return kind;
            }
        }
        // Unknown names, including null, fall back to ITEM instead of throwing.
        return ITEM;
    }
}
