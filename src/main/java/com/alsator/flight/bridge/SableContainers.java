/*
 * Resolves Sable's sub-level container API by reflection and exposes it as static calls that do
 * not throw on ordinary failures. handles() looks up the classes and method handles once and
 * caches them in a volatile record. It latches the missing flag only when the container interface
 * is absent. Each public call fetches that record, gets the level's container through of(), then
 * invokes one handle on it. Server-only calls go through serverContainer(), which also checks the
 * container's type. Failures become null, false or an empty list, and warnOnce logs each method
 * name at most once.
 */
package com.alsator.flight.bridge;

import com.alsator.CreateStats;

import java.lang.invoke.MethodHandle;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * One reflective door into Sable's per-level sub-level container. Every call
 * fails soft: an absent API, a missing method or a failed call yields null,
 * false or an empty list, and each failure is logged once.
 */
public final class SableContainers {

    /**
     * Static access only; no instances.
     */
    private SableContainers() {
    }

    /**
     * The fully qualified names that handles() resolves. Only the container interface's absence
     * disables the whole class; any other missing name just nulls the handles that need it.
     */
    static final String CONTAINER = "dev.ryanhcode.sable.api.sublevel.SubLevelContainer";
    static final String SERVER_CONTAINER = "dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer";
    static final String SUB_LEVEL = "dev.ryanhcode.sable.sublevel.SubLevel";
    static final String SERVER_SUB_LEVEL = "dev.ryanhcode.sable.sublevel.ServerSubLevel";
    static final String PLOT = "dev.ryanhcode.sable.sublevel.plot.LevelPlot";
    static final String TICKET_TYPE = "dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType";
    static final String HOLDING_MAP = "dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap";

    /**
     * Set by handles() after the first lookup that finds the container interface and null until
     * then. The record it holds may still contain null handles.
     */
    private static volatile Handles handles;

    /**
     * Latches when Sable's container class is absent, so later calls skip the
     * lookup.
     */
    private static volatile boolean missing;

    /**
     * Keys already logged by warnOnce: method names, plus "handles" for the startup summary. Once
     * a key is added, every later warning under it is suppressed.
     */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    /**
     * True whenever the container interface resolved, even if every handle inside came back null,
     * so callers still depend on each call's own null or false result.
     */
    public static boolean present() {
        return handles() != null;
    }

    /** Sable's container for the level, or null when the level, the API or the
     *  call is missing. */
    @Nullable
    public static Object of(@Nullable Level level) {
        // getContainer is a static handle that takes the Level, so no receiver is needed. A throw
        // is logged under "getContainer", and later calls keep trying.
        Handles h = handles();
        if (h == null || level == null || h.getContainer() == null) return null;
        try {
            return h.getContainer().invoke(level);
        } catch (Throwable t) {
            // failed returns null, which becomes this method's result.
            return failed("getContainer", t);
        }
    }

    /**
     * Every sub-level in the container, empty rather than null -- a missing index
     * and an empty one are the same answer to a caller that is about to loop.
     */
    public static List<Object> subLevels(@Nullable Level level) {
        Handles h = handles();
        // of() may itself log a getContainer failure; this method then just sees a null container.
        Object container = of(level);
        if (h == null || container == null || h.getAllSubLevels() == null) {
            return List.of();
        }
        try {
            // Any Iterable result is accepted; a null or non-Iterable return counts as empty.
            if (!(h.getAllSubLevels().invoke(container) instanceof Iterable<?> all)) {
                return List.of();
            }
            // Copied into a fresh list with null entries dropped, so [a, null, b] comes back as
            // [a, b] and callers never hold the container's own collection.
            List<Object> out = new ArrayList<>();
            for (Object subLevel : all) {
                if (subLevel != null) out.add(subLevel);
            }
            return out;
        } catch (Throwable t) {
            failed("getAllSubLevels", t);
            return List.of();
        }
    }

    /** The container's own lookup: a sub-level by its id, or null. */
    @Nullable
    public static Object subLevel(@Nullable Level level, @Nullable UUID id) {
        Handles h = handles();
        Object container = of(level);
        if (h == null || container == null || id == null || h.getSubLevel() == null) {
            return null;
        }
        try {
            // Whatever Sable's lookup returns is passed through, including null for an unknown id.
            return h.getSubLevel().invoke(container, id);
        } catch (Throwable t) {
            return failed("getSubLevel", t);
        }
    }

    /**
     * Whether a block position sits inside the container's bounds, by Sable's
     * own test. Fails toward false.
     */
    public static boolean inBounds(@Nullable Level level, BlockPos pos) {
        Handles h = handles();
        Object container = of(level);
        if (h == null || container == null || pos == null || h.inBounds() == null) return false;
        try {
            // Boolean.TRUE.equals maps a null or non-Boolean result to false rather than failing
            // on unboxing.
            return Boolean.TRUE.equals(h.inBounds().invoke(container, pos));
        } catch (Throwable t) {
            failed("inBounds", t);
            return false;
        }
    }

    /**
     * Sable's plot for a chunk, or null.
     */
    @Nullable
    public static Object plot(@Nullable Level level, ChunkPos chunk) {
        Handles h = handles();
        Object container = of(level);
        if (h == null || container == null || chunk == null || h.getPlot() == null) return null;
        try {
            return h.getPlot().invoke(container, chunk);
        } catch (Throwable t) {
            return failed("getPlot", t);
        }
    }

    /**
     * Sable's own force-load ticket index of a server level, or null when it
     * cannot be read.
     */
    @Nullable
    public static Map<?, ?> allTickets(@Nullable Level level) {
        Handles h = handles();
        // serverContainer returns null for a null h, a client level, or a container of the wrong
        // type, so one check covers all three.
        Object server = serverContainer(h, level);
        // h is non-null past the server check, because serverContainer returned null when it was
        // null.
        if (server == null || h.getAllTickets() == null) return null;
        try {
            // A non-Map result is treated the same as a failed read.
            return h.getAllTickets().invoke(server) instanceof Map<?, ?> tickets ? tickets : null;
        } catch (Throwable t) {
            failed("getAllTickets", t);
            return null;
        }
    }

    /**
     * Take or drop a force-load ticket for a sub-level.
     *
     * @return whatever Sable reported, or null when the call did not happen at all
     */
    @Nullable
    public static Boolean forceLoadTicket(@Nullable Level level, @Nullable Object subLevel,
                                          @Nullable Object type, Object chunk, boolean add) {
        Handles h = handles();
        Object server = serverContainer(h, level);
        // The add or remove handle is picked before the null checks, so one guard covers both
        // directions; both share the signature built by ticket().
        MethodHandle op = h == null ? null : (add ? h.addTicket() : h.removeTicket());
        // chunk is not checked; it is passed on untouched as an Object argument.
        if (server == null || op == null || subLevel == null || type == null) {
            return null;
        }
        try {
            // The handle's declared boolean return is boxed by invoke. A result that is not a
            // Boolean yields null, the same as a call that never happened.
            return op.invoke(server, subLevel, type, chunk) instanceof Boolean b ? b : null;
        } catch (Throwable t) {
            // The two directions log under separate keys, so a failing remove still warns after a
            // failing add.
            failed(add ? "addForceLoadTicket" : "removeForceLoadTicket", t);
            return null;
        }
    }

    /**
     * The holding chunk map of a server container, or null.
     */
    @Nullable
    public static Object holdingChunkMap(@Nullable Level level) {
        Handles h = handles();
        Object server = serverContainer(h, level);
        if (server == null || h.holdingMap() == null) return null;
        try {
            return h.holdingMap().invoke(server);
        } catch (Throwable t) {
            return failed("getHoldingChunkMap", t);
        }
    }

    /** The level's container when the level is server-side and the container is
     *  Sable's server container, else null. */
    @Nullable
    private static Object serverContainer(@Nullable Handles h, @Nullable Level level) {
        // A client level, or one for which the server container class did not resolve, ends here
        // before of() is called.
        if (h == null || h.serverContainer() == null || level == null || level.isClientSide()) return null;
        Object c = of(level);
        // isInstance(null) is false, so a missing container also yields null.
        return h.serverContainer().isInstance(c) ? c : null;
    }

    @Nullable
    private static Handles handles() {
        // Fast path: a cached record, or the latched absence, returns without any lookup.
        Handles h = handles;
        if (h != null || missing) return h;

        // Only the interface's absence latches missing; the other classes may be null and only
        // disable the handles that use them.
        Class<?> iface = ReflectionAccessors.findClass(CONTAINER);
        if (iface == null) {
            missing = true;
            return null;
        }
        Class<?> server = ReflectionAccessors.findClass(SERVER_CONTAINER);
        Class<?> subLevel = ReflectionAccessors.findClass(SUB_LEVEL);
        Class<?> serverSubLevel = ReflectionAccessors.findClass(SERVER_SUB_LEVEL);
        Class<?> plot = ReflectionAccessors.findClass(PLOT);
        Class<?> type = ReflectionAccessors.findClass(TICKET_TYPE);
        Class<?> holding = ReflectionAccessors.findClass(HOLDING_MAP);

        // Each handle whose owning, return or parameter class failed to resolve is left null
        // rather than looked up. getContainer, getAllSubLevels and inBounds need only the
        // interface.
        h = new Handles(
                server,
                ForeignHandles.findStatic(iface, "getContainer", iface, Level.class),
                ForeignHandles.findVirtual(iface, "getAllSubLevels", List.class),
                subLevel == null ? null : ForeignHandles.findVirtual(iface, "getSubLevel", subLevel, UUID.class),
                ForeignHandles.findVirtual(iface, "inBounds", boolean.class, BlockPos.class),
                plot == null ? null : ForeignHandles.findVirtual(iface, "getPlot", plot, ChunkPos.class),
                server == null ? null : ForeignHandles.findVirtual(server, "getAllTickets", Map.class),
                ticket(server, "addForceLoadTicket", serverSubLevel, type),
                ticket(server, "removeForceLoadTicket", serverSubLevel, type),
                server == null || holding == null ? null
                        : ForeignHandles.findVirtual(server, "getHoldingChunkMap", holding));

        // Collects every null handle so one warning names all missing calls, e.g. "getPlot,
        // getHoldingChunkMap" when those two classes are absent.
        List<String> failed = new ArrayList<>();
        if (h.getContainer() == null) failed.add("getContainer");
        if (h.getAllSubLevels() == null) failed.add("getAllSubLevels");
        if (h.getSubLevel() == null) failed.add("getSubLevel");
        if (h.inBounds() == null) failed.add("inBounds");
        if (h.getPlot() == null) failed.add("getPlot");
        if (h.getAllTickets() == null) failed.add("getAllTickets");
        if (h.addTicket() == null) failed.add("addForceLoadTicket");
        if (h.removeTicket() == null) failed.add("removeForceLoadTicket");
        if (h.holdingMap() == null) failed.add("getHoldingChunkMap");
        if (!failed.isEmpty()) {
            warnOnce("handles", "not found in this Sable: " + String.join(", ", failed));
        }
        // Cached even with null handles, so a partial API is resolved and reported once rather
        // than on every call.
        handles = h;
        return h;
    }

    /** Both ticket operations share this signature; only the name differs. */
    @Nullable
    private static MethodHandle ticket(@Nullable Class<?> server, String name,
                                       @Nullable Class<?> subLevel, @Nullable Class<?> type) {
        // The signature is boolean(serverSubLevel, ticketType, Object); if any of the three
        // classes is missing, the handle stays null.
        return server == null || subLevel == null || type == null ? null
                : ForeignHandles.findVirtual(server, name, boolean.class, subLevel, type, Object.class);
    }

    @Nullable
    private static Object failed(String method, Throwable t) {
        // A throwable that ForeignHandles.fatal flags is rethrown as an Error instead of being
        // swallowed. Every other one is logged once per method and turned into null.
        if (ForeignHandles.fatal(t)) throw (Error) t;
        warnOnce(method, t.toString());
        return null;
    }

    /**
     * WARNED.add returns false for a key already present, so a key is logged only by its first
     * caller.
     */
    private static void warnOnce(String method, String why) {
        if (WARNED.add(method)) {
            CreateStats.LOGGER.warn("[Sable] container {} unavailable: {}", method, why);
        }
    }

    /**
     * Every handle the container calls need; any of them is null when this Sable
     * build lacks it.
     */
    private record Handles(@Nullable Class<?> serverContainer,
                           @Nullable MethodHandle getContainer,
                           @Nullable MethodHandle getAllSubLevels,
                           @Nullable MethodHandle getSubLevel,
                           @Nullable MethodHandle inBounds,
                           @Nullable MethodHandle getPlot,
                           @Nullable MethodHandle getAllTickets,
                           @Nullable MethodHandle addTicket,
                           @Nullable MethodHandle removeTicket,
                           @Nullable MethodHandle holdingMap) {
    }
}
