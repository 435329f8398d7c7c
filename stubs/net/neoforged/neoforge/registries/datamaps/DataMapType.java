// Stands in for NeoForge's net.neoforged.neoforge.registries.datamaps.DataMapType.
package net.neoforged.neoforge.registries.datamaps;

import com.mojang.serialization.Codec;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DataMapType<R, T> {
    private final ResourceLocation id;
    private final ResourceKey<Registry<R>> registryKey;
    private final Codec<T> codec;
    private final boolean mandatorySync;

    private DataMapType(ResourceLocation id, ResourceKey<Registry<R>> registryKey, Codec<T> codec, boolean mandatorySync) {
        this.id = id;
        this.registryKey = registryKey;
        this.codec = codec;
        this.mandatorySync = mandatorySync;
    }

    public static <T, R> Builder<T, R> builder(ResourceLocation id, ResourceKey<Registry<R>> registry, Codec<T> codec) {
        return new Builder<>(id, registry, codec);
    }

    public ResourceLocation id() {
        return id;
    }

    public ResourceKey<Registry<R>> registryKey() {
        return registryKey;
    }

    public Codec<T> codec() {
        return codec;
    }

    public boolean mandatorySync() {
        return mandatorySync;
    }

    public static class Builder<T, R> {
        private final ResourceLocation id;
        private final ResourceKey<Registry<R>> registryKey;
        private final Codec<T> codec;
        private boolean mandatorySync;

        Builder(ResourceLocation id, ResourceKey<Registry<R>> registryKey, Codec<T> codec) {
            this.id = id;
            this.registryKey = registryKey;
            this.codec = codec;
        }

        public Builder<T, R> synced(Codec<T> networkCodec, boolean mandatory) {
            this.mandatorySync = mandatory;
            return this;
        }

        public DataMapType<R, T> build() {
            return new DataMapType<>(id, registryKey, codec, mandatorySync);
        }
    }
}
