/*
 * Wakes a sleeping physics body by walking four reflective handles: the level's container, its
 * physics system, that system's pipeline, and the pipeline's wakeUp. path() resolves the classes
 * and handles once and caches them as a Path record. Any missing class or handle latches the
 * missing flag, so no later call retries. wake() checks the level and the body's type before
 * invoking, and returns false at the first null link or failure. At most one warning is ever
 * logged.
 */
package com.alsator.flight.bridge;

import com.alsator.CreateStats;

import java.lang.invoke.MethodHandle;

import javax.annotation.Nullable;

import net.minecraft.world.level.Level;

/**
 * Wakes a sleeping physics body through Sable's pipeline, reached by reflection
 * as container -> physics system -> pipeline -> wakeUp, and warns once when it
 * cannot.
 */
public final class SableWake {

    static final String CONTAINER = "dev.ryanhcode.sable.api.sublevel.SubLevelContainer";
    static final String SERVER_CONTAINER = "dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer";
    static final String SYSTEM = "dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem";
    static final String PIPELINE = "dev.ryanhcode.sable.api.physics.PhysicsPipeline";
    static final String BODY = "dev.ryanhcode.sable.api.physics.PhysicsPipelineBody";

    /**
     * Published only when every class and handle resolved, so a non-null path never holds a null
     * member.
     */
    private static volatile Path path;
    private static volatile boolean missing;
    /**
     * One flag covers every reason, unlike the per-key set in SableContainers: only the first
     * failure of any kind is logged.
     */
    private static volatile boolean warned;

    private SableWake() {
    }

    /**
     * Wake the body if there is one to wake on a server level.
     *
     * @return whether Sable was asked to wake it
     */
    public static boolean wake(Level level, @Nullable Object body) {
        // Client levels are refused outright; the wake path runs only for server levels.
        if (body == null || level == null || level.isClientSide()) return false;

        Path path = path();
        if (path == null) return false;
        // Only a pipeline body can be handed to wakeUp.
        if (!path.body().isInstance(body)) return false;

        try {
            Object container = path.getContainer().invoke(level);
            // A null container or one that is not a server container fails isInstance and ends
            // here quietly, without a warning.
            if (!path.serverContainer().isInstance(container)) return false;

            Object system = path.physicsSystem().invoke(container);
            if (system == null) return false;

            Object pipeline = path.getPipeline().invoke(system);
            if (pipeline == null) return false;

            // wakeUp returns void, so reaching this line is the only success signal; true means
            // Sable was asked, not that the body woke.
            path.wakeUp().invoke(pipeline, body);
            return true;
        } catch (Throwable t) {
            // Fatal throwables propagate as Error. Any other failure is logged once and reported
            // as false, and the cached path stays in place for later calls.
            if (ForeignHandles.fatal(t)) throw (Error) t;
            warnOnce(t.toString());
            return false;
        }
    }

    @Nullable
    private static Path path() {
        Path p = path;
        if (p != null || missing) return p;

        Class<?> container = ReflectionAccessors.findClass(CONTAINER);
        Class<?> serverContainer = ReflectionAccessors.findClass(SERVER_CONTAINER);
        Class<?> system = ReflectionAccessors.findClass(SYSTEM);
        Class<?> pipeline = ReflectionAccessors.findClass(PIPELINE);
        Class<?> body = ReflectionAccessors.findClass(BODY);
        // A missing class latches missing without a warning; only missing handles, below, are
        // logged.
        if (container == null || serverContainer == null || system == null
                || pipeline == null || body == null) {
            missing = true;
            return null;
        }

        // Each handle is looked up on the class that declares it along the chain; physicsSystem is
        // found on the server container, not the interface.
        MethodHandle getContainer = ForeignHandles.findStatic(container, "getContainer", container, Level.class);
        MethodHandle physicsSystem = ForeignHandles.findVirtual(serverContainer, "physicsSystem", system);
        MethodHandle getPipeline = ForeignHandles.findVirtual(system, "getPipeline", pipeline);
        MethodHandle wakeUp = ForeignHandles.findVirtual(pipeline, "wakeUp", void.class, body);
        if (getContainer == null || physicsSystem == null || getPipeline == null || wakeUp == null) {
            // Missing once is missing forever.
            missing = true;
            warnOnce("Sable's wake path not found (getContainer " + (getContainer != null)
                    + ", physicsSystem " + (physicsSystem != null)
                    + ", getPipeline " + (getPipeline != null)
                    + ", wakeUp " + (wakeUp != null) + ")");
            return null;
        }
        p = new Path(getContainer, serverContainer, physicsSystem, getPipeline, body, wakeUp);
        path = p;
        return p;
    }

    private static void warnOnce(String reason) {
        if (warned) return;
        warned = true;
        CreateStats.LOGGER.warn("[Sable] could not wake a body, ships may hang asleep: {}", reason);
    }

    /**
     * The resolved wake path; {@code body} is held so a wake can refuse an
     * object of the wrong type instead of throwing on it.
     */
    private record Path(MethodHandle getContainer,
                        Class<?> serverContainer,
                        MethodHandle physicsSystem,
                        MethodHandle getPipeline,
                        Class<?> body,
                        MethodHandle wakeUp) {
    }
}
