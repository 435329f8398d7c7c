/*
 * Value key that pairs a cargo kind with a resource id. Two keys are equal only when both parts
 * match, so the same id under two kinds gives two distinct keys in a map or set. `equals` calls
 * `resourceId.equals`, and `FreightManifestLine.getResourceKey` only builds a key when the id is
 * non-null.
 */
package com.alsator.train.manifest;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public class FreightManifestResourceKey {
    private final ManifestCargoKind cargoKind;
    private final ResourceLocation resourceId;

    public FreightManifestResourceKey(ManifestCargoKind cargoKind, ResourceLocation resourceId) {
        this.cargoKind = cargoKind;
        this.resourceId = resourceId;
    }

    public ManifestCargoKind getCargoKind() {
        return cargoKind;
    }

    public ResourceLocation getResourceId() {
        return resourceId;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof FreightManifestResourceKey other)) {
            return false;
        }
        return cargoKind == other.cargoKind && resourceId.equals(other.resourceId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cargoKind, resourceId);
    }
}
