/*
 * Gives the direction of a manifest line, LOAD or UNLOAD, with serialized and display names; cycle
 * switches to the other value.
 */
package com.alsator.train.manifest;

public enum ManifestOperation {
    LOAD("load", "Load"),
    UNLOAD("unload", "Unload");

    private final String serializedName;
    private final String displayName;

    ManifestOperation(String serializedName, String displayName) {
        this.serializedName = serializedName;
        this.displayName = displayName;
    }

    public String getSerializedName() {
        return serializedName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public ManifestOperation cycle() {
        return this == LOAD ? UNLOAD : LOAD;
    }

    public static ManifestOperation byName(String name) {
        for (ManifestOperation operation : values()) {
            if (operation.serializedName.equals(name)) {
                return operation;
            }
        }
        // Unknown names, including null, fall back to LOAD.
        return LOAD;
    }
}
