// Stands in for NeoForge's net.neoforged.neoforge.server.permission.nodes.PermissionDynamicContextKey.
package net.neoforged.neoforge.server.permission.nodes;

import java.util.function.Function;

public record PermissionDynamicContextKey<T>(Class<T> typeToken, String name, Function<T, String> serializer) {
    public PermissionDynamicContext<T> createContext(T value) {
        return new PermissionDynamicContext<>(this, value);
    }
}
