// Stands in for NeoForge's net.neoforged.neoforge.server.permission.nodes.PermissionDynamicContext.
package net.neoforged.neoforge.server.permission.nodes;

public class PermissionDynamicContext<T> {
    private final PermissionDynamicContextKey<T> key;
    private final T value;

    public PermissionDynamicContext(PermissionDynamicContextKey<T> key, T value) {
        this.key = key;
        this.value = value;
    }

    public PermissionDynamicContextKey<T> getDynamic() {
        return key;
    }

    public T getValue() {
        return value;
    }
}
