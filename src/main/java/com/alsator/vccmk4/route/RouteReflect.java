/*
 * Looks up Sable sub-level loading tickets and Simulated physics-staff state through reflection,
 * so the route system can force-load vehicles and tell when a sub-level is being held.
 * registerTicketType must run first: it stores the created ticket type in the shared ticketType
 * field, and until that field is set forceLoad, heldTickets and releaseById return false, return
 * an empty list or do nothing. Each ticket's key is a route id string, so heldTickets can pair
 * each forced sub-level UUID with its route, and releaseById can drop that ticket later. The staff
 * check resolves its handler method and fields once and caches them in staffPath; if they are
 * missing it sets staffMissing instead, and every later call returns false at once. All failures
 * go through warnOnce, which logs each key at most once.
 */
package com.alsator.vccmk4.route;

import com.alsator.CreateStats;
import com.alsator.flight.bridge.ReflectionAccessors;
import com.alsator.flight.bridge.SableContainers;
import com.mojang.serialization.Codec;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

/**
 * Reflective access to Sable and Simulated used by the route system, resolved by class name so this
 * jar links without them; each failing lookup warns once and the affected behaviour no-ops.
 */
public final class RouteReflect {

    /**
     * These fully qualified names are resolved only at runtime, through Class.forName or
     * ReflectionAccessors.findClass.
     */
    static final String TICKET_TYPE = "dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType";
    static final String TICKET = "dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicket";
    static final String SERVER_SUB_LEVEL = "dev.ryanhcode.sable.sublevel.ServerSubLevel";
    static final String STAFF_HANDLER = "dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler";

    /**
     * Identifier given to the ticket type factory; paired with Codec.STRING, it makes tickets
     * whose key is a string.
     */
    public static final ResourceLocation TICKET_ID =
            ResourceLocation.fromNamespaceAndPath("create_stats", "vehicle_route");

    /**
     * Keys already warned about; the concurrent set makes add atomic, so each key logs once even
     * across threads.
     */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    /**
     * Volatile so a type set by registerTicketType is seen by other threads; null means Sable is
     * absent or creation failed.
     */
    @Nullable private static volatile Object ticketType;

    // Cached staff-seize reflection: [get, isLocked, draggingSessions, DragSession.subLevel].
    private static volatile Object[] staffPath;
    /**
     * Set to true after a failed resolution and never reset, so a missing Simulated costs only one
     * lookup.
     */
    private static volatile boolean staffMissing;

    private RouteReflect() {}

    /** Register the forced-load ticket type with Sable. No-op without Sable on the classpath. */
    public static void registerTicketType() {
        // Makes registration idempotent; a failed attempt leaves the field null, so a later call
        // tries again.
        if (ticketType != null) return;
        try {
            Class<?> type = Class.forName(TICKET_TYPE);
            // Invokes the static create(ResourceLocation, Codec) with a null receiver;
            // Codec.STRING matches the string keys passed later.
            ticketType = type.getMethod("create", ResourceLocation.class, Codec.class).invoke(null, TICKET_ID, Codec.STRING);
        } catch (ClassNotFoundException ignored) {
            // Sable absent — the route system stays inert.
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Any other failure also leaves ticketType null, so ticketsAvailable reports false.
            warnOnce("ticketType", e.toString());
        }
    }

    public static boolean ticketsAvailable() {
        return ticketType != null;
    }

    /**
     * Request (or release) the sub-level loading ticket keyed by {@code uuid}.
     *
     * @return false without a ticket type or sub-level, or if the request gave no result; otherwise
     *         the request's result, always true when forcing.
     */
    public static boolean forceLoad(ServerLevel level, @Nullable Object subLevel, UUID uuid, boolean forced) {
        // Reads the volatile field once, so the null check and the later use see the same value.
        Object type = ticketType;
        if (type == null || subLevel == null) return false;
        Boolean ok = SableContainers.forceLoadTicket(level, subLevel, type, uuid.toString(), forced);
        if (ok == null) return false;
        // When forcing, any non-null result counts as success; when releasing, the real result is
        // returned. For example, ok=false gives true with forced=true and false with forced=false.
        return ok || forced;
    }

    /**
     * Enumerate the live sub-level tickets of this mod's ticket type. Returns
     * {@code [UUID subLevelId, String routeId]} pairs; an empty list means nothing is forced.
     */
    public static List<Object[]> heldTickets(ServerLevel level) {
        List<Object[]> out = new ArrayList<>();
        Object type = ticketType;
        if (type == null) return out;
        try {
            // Held tickets, keyed by sub-level UUID.
            Map<?, ?> tickets = SableContainers.allTickets(level);
            if (tickets == null) return out;
            for (Map.Entry<?, ?> entry : tickets.entrySet()) {
                if (!(entry.getKey() instanceof UUID id)) continue;
                Method ticketsMethod = method(entry.getValue().getClass(), "tickets", 0);
                if (ticketsMethod == null) continue;
                Object raw = ticketsMethod.invoke(entry.getValue());
                if (!(raw instanceof Collection<?> ticketList)) continue;
                for (Object ticket : ticketList) {
                    // Resolved for each ticket, because the concrete ticket classes may differ.
                    Method typeMethod = method(ticket.getClass(), "type", 0);
                    Method keyMethod = method(ticket.getClass(), "key", 0);
                    // Match our ticket type (instance identity) and read its key (a String route id).
                    if (typeMethod == null || keyMethod == null || typeMethod.invoke(ticket) != type) continue;
                    Object key = keyMethod.invoke(ticket);
                    // Tickets whose key is not a String are skipped; a match adds a pair such as
                    // {uuid, "r1"}.
                    if (key instanceof String routeId) out.add(new Object[] {id, routeId});
                }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // A failure partway through still returns the pairs gathered so far.
            warnOnce("heldTickets", e.toString());
        }
        return out;
    }

    /**
     * Takes the ids from a heldTickets pair and looks the sub-level up again by UUID; an unknown
     * sub-level means nothing is released.
     */
    public static void releaseById(ServerLevel level, UUID subLevelId, String routeId) {
        Object type = ticketType;
        if (type == null) return;
        Object subLevel = SableContainers.subLevel(level, subLevelId);
        if (subLevel == null) return;
        // The route id is the key, the same string that heldTickets read from the ticket.
        SableContainers.forceLoadTicket(level, subLevel, type, routeId, false);
    }

    /**
     * The sub-level's plot bounding box, from {@code getPlot().getBoundingBox()}, or null.
     *
     * @return {@code {minX, minY, minZ, maxX, maxY, maxZ}} or null.
     */
    @Nullable
    public static int[] plotBounds(@Nullable Object subLevel) {
        // call returns null for a null target, so a null sub-level or plot falls through to the
        // null return below without throwing.
        Object plot = call(subLevel, "getPlot");
        Object bb = call(plot, "getBoundingBox");
        if (!(bb instanceof BoundingBox3ic box)) return null;
        return new int[] {box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ()};
    }

    /**
     * The sub-level's world bounds, from its {@code boundingBox()}, or null.
     *
     * @return {@code {minX, minY, minZ, maxX, maxY, maxZ}} or null.
     */
    @Nullable
    public static double[] worldBounds(@Nullable Object subLevel) {
        Object bb = call(subLevel, "boundingBox");
        if (!(bb instanceof BoundingBox3dc box)) return null;
        return new double[] {box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ()};
    }

    /**
     * True if a Simulated physics staff currently holds this sub-level, either locked or in an active
     * drag session. Reflected against Simulated's {@code PhysicsStaffServerHandler} by name, degrading
     * to {@code false} if the symbols are missing.
     */
    public static boolean staffHeld(ServerLevel level, @Nullable Object subLevel) {
        // Returns false at once after a failed resolution, without any more reflection.
        if (subLevel == null || staffMissing) return false;
        Object[] p = staffPath;
        if (p == null) {
            // Two threads may both resolve here; each builds an equivalent array, and the last
            // write wins.
            p = resolveStaffPath();
            if (p == null) return false; // staffMissing latched in resolve
            staffPath = p;
        }
        try {
            // get(ServerLevel) is static, so the receiver is null; a null handler means this level
            // has no staff state.
            Object handler = ((Method) p[0]).invoke(null, level);
            if (handler == null) return false;
            Method isLocked = (Method) p[1];
            // isInstance keeps a sub-level of another type from reaching invoke, where it would
            // throw; when isLocked was not found, only drag sessions are checked.
            if (isLocked != null && isLocked.getParameterTypes()[0].isInstance(subLevel)
                    && Boolean.TRUE.equals(isLocked.invoke(handler, subLevel))) {
                return true; // dragging locked on this sub-level
            }
            // draggingSessions must be a Map; only its values, the sessions, are examined.
            Object sessions = ((Field) p[2]).get(handler);
            if (!(sessions instanceof Map<?, ?> map)) return false;
            Field subLevelField = (Field) p[3];
            for (Object session : map.values()) {
                // Uses an identity comparison, so only the same sub-level object counts as
                // dragged.
                if (session != null && subLevelField.get(session) == subLevel) return true; // being dragged
            }
            return false;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Shares the "staff" key with resolveStaffPath, so staff problems log once in total.
            warnOnce("staff", e.toString());
            return false;
        }
    }

    /** Resolve the staff-seize lookup path, or latch staffMissing and return null. */
    @Nullable
    private static Object[] resolveStaffPath() {
        Class<?> handlerClass = ReflectionAccessors.findClass(STAFF_HANDLER);
        Class<?> sessionClass = ReflectionAccessors
                .findClass("dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler$DragSession");
        Method get = handlerClass == null ? null : ReflectionAccessors.findMethodAccepting(handlerClass, "get", ServerLevel.class);
        Method isLocked = null;
        if (handlerClass != null) {
            // getMethods lists public methods, including inherited ones; the first single-argument
            // isLocked is taken, and it is optional.
            for (Method m : handlerClass.getMethods()) {
                if (m.getName().equals("isLocked") && m.getParameterCount() == 1) {
                    isLocked = m;
                    break;
                }
            }
        }
        Field sessions = null;
        Field subLevelField = null;
        try {
            sessions = handlerClass == null ? null : ReflectionAccessors.field(handlerClass, "draggingSessions");
            subLevelField = sessionClass == null ? null : ReflectionAccessors.field(sessionClass, "subLevel");
        } catch (RuntimeException e) {
            warnOnce("staff", e.toString());
        }
        // get, sessions and subLevel are required, while isLocked is not.
        if (get == null || sessions == null || subLevelField == null) {
            staffMissing = true;
            // Warns only when Simulated is present but its members differ; when Simulated is
            // absent, nothing is logged.
            if (handlerClass != null)
                warnOnce("staff", "PhysicsStaffServerHandler.get, draggingSessions or DragSession.subLevel not found");
            return null;
        }
        // This order must match the casts in staffHeld: p[0] get, p[1] isLocked, p[2] sessions,
        // p[3] subLevel.
        return new Object[] {get, isLocked, sessions, subLevelField};
    }

    // ---- shared reflection helpers ----

    @Nullable
    private static Object call(@Nullable Object target, String name) {
        // Passing null through lets callers chain calls, as plotBounds does, without checking each
        // step.
        if (target == null) return null;
        Method m = ReflectionAccessors.method(target.getClass(), name);
        if (m == null) {
            // Keyed by method name, so each missing name logs once whatever class lacks it.
            warnOnce(name, "no " + name + "() on " + target.getClass().getName());
            return null;
        }
        return ReflectionAccessors.invoke(m, target);
    }

    /**
     * Returns the first declared match by name and parameter count, subclass first, so an override
     * wins over its base method.
     */
    @Nullable
    private static Method method(Class<?> cls, String name, int args, Class<?>... typeHint) {
        // Walk the superclass chain so methods declared on a non-public base are found, then make
        // the match accessible.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args) {
                    // With a hint, the first parameter must accept the hint's type; the calls
                    // shown pass none.
                    if (typeHint.length > 0 && !m.getParameterTypes()[0].isAssignableFrom(typeHint[0])) continue;
                    // Needed for non-public declarations; a failure here throws a
                    // RuntimeException, which heldTickets catches.
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * Public so other route classes can share the same once-only set of keys.
     */
    public static void warnOnce(String key, String detail) {
        if (WARNED.add(key)) CreateStats.LOGGER.warn("[VCC Mk IV] route {} unavailable: {}", key, detail);
    }
}
