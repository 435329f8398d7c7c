// Stands in for Minecraft's net.minecraft.client.renderer.EffectInstance.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntSupplier;
import net.minecraft.server.packs.resources.ResourceProvider;

public class EffectInstance implements AutoCloseable {
    private final String name;
    private final Map<String, Uniform> uniforms = new HashMap<>();
    private final Map<String, IntSupplier> samplers = new HashMap<>();

    public EffectInstance(ResourceProvider provider, String name) throws IOException {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setSampler(String name, IntSupplier texture) {
        samplers.put(name, texture);
    }

    public Uniform getUniform(String name) {
        return uniforms.get(name);
    }

    public Uniform safeGetUniform(String name) {
        return uniforms.computeIfAbsent(name, Uniform::new);
    }

    public void apply() {
    }

    public void clear() {
    }

    @Override
    public void close() {
    }
}
