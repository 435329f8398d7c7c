// Stands in for NeoForge's net.neoforged.neoforge.server.permission.nodes.PermissionNode.
package net.neoforged.neoforge.server.permission.nodes;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class PermissionNode<T> {
    private final String nodeName;
    private final PermissionType<T> type;
    private final PermissionResolver<T> defaultResolver;
    private final PermissionDynamicContextKey<?>[] dynamics;

    public PermissionNode(String modId, String nodeName, PermissionType<T> type, PermissionResolver<T> defaultResolver,
            PermissionDynamicContextKey<?>... dynamics) {
        this.nodeName = modId + "." + nodeName;
        this.type = type;
        this.defaultResolver = defaultResolver;
        this.dynamics = dynamics;
    }

    public String getNodeName() {
        return nodeName;
    }

    public PermissionType<T> getType() {
        return type;
    }

    public PermissionResolver<T> getDefaultResolver() {
        return defaultResolver;
    }

    public PermissionDynamicContextKey<?>[] getDynamics() {
        return dynamics;
    }

    @FunctionalInterface
    public interface PermissionResolver<T> {
        T resolve(ServerPlayer player, UUID playerUUID, PermissionDynamicContext<?>... context);
    }
}
