/*
 * Reads plot and sub-level objects through reflection, so their types are never named at compile
 * time. Every read goes through call, which finds a method by name and by the runtime types of the
 * arguments, caches the result in METHODS, and returns null on any failure. Because a null target
 * also yields null, callers chain calls freely and check only the final result. The public helpers
 * build on this: position to sub-level to UUID, sub-level to loaded chunks or world box, and point
 * to the smallest containing sub-level. The split listener is registered at most once.
 */
package com.alsator.battle.world;

import com.alsator.CreateStats;
import com.alsator.flight.bridge.SableBridge;
import com.alsator.flight.bridge.SableContainers;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Reflective reads of Sable's plot and sub-level objects. Methods are looked
 * up by name and cached; a missing or failing method reads as null rather
 * than throwing.
 */
public final class SablePlots {

    static final String HEAT_MANAGER =
            "dev.ryanhcode.sable.sublevel.plot.heat.SubLevelHeatMapManager";
    // nested interface, loaded by its binary name
    static final String SPLIT_LISTENER =
            "dev.ryanhcode.sable.sublevel.plot.heat.SubLevelHeatMapManager$SplitListener";

    /**
     * An empty Optional caches a failed lookup too, so a missing method is searched for only once
     * per signature.
     */
    private static final Map<String, Optional<Method>> METHODS = new ConcurrentHashMap<>();
    private static final AtomicBoolean SPLIT_REGISTERED = new AtomicBoolean(false);

    private SablePlots() {}

    /** Whether Sable is present. */
    public static boolean present() { return SableContainers.present(); }

    /** The sub-level whose plot holds this position; null for anything off a plot. */
    public static @Nullable Object subLevelAt(Level level, BlockPos pos) {
        // Positions outside the plot area return null before any plot lookup.
        if (!SableContainers.inBounds(level, pos)) return null;
        return call(SableContainers.plot(level, new ChunkPos(pos)), "getSubLevel");
    }

    /** The UUID of the sub-level owning a position, or null. */
    public static @Nullable UUID shipAt(Level level, BlockPos pos) {
        Object subLevel = subLevelAt(level, pos);
        return subLevel == null ? null : SableBridge.subLevelId(subLevel);
    }

    /** The plot's loaded chunks; empty when they cannot be read. */
    public static List<LevelChunk> plotChunks(@Nullable Object subLevel) {
        List<LevelChunk> loaded = new ArrayList<>();
        Object plot = call(subLevel, "getPlot");
        Object chunks = call(plot, "getLoadedChunks");
        // Anything other than a collection, including null from a failed call, gives an empty
        // list.
        if (!(chunks instanceof Collection<?> all)) return loaded;
        for (Object lc : all) {
            Object chunk = call(lc, "getChunk");
            // Entries whose chunk is not a LevelChunk are skipped without failing the whole read.
            if (chunk instanceof LevelChunk lchunk) loaded.add(lchunk);
        }
        return loaded;
    }

    /** A sub-level's world-space box, via {@code boundingBox()} and its
     *  getters, read by name. Null when any term is missing or not a number. */
    public static @Nullable AABB worldBounds(@Nullable Object subLevel) {
        Object bounds = call(subLevel, "boundingBox");
        if (bounds == null) return null;
        double[] d = new double[6];
        String[] names = {"minX", "minY", "minZ", "maxX", "maxY", "maxZ"};
        for (int i = 0; i < 6; i++) {
            Object value = call(bounds, names[i]);
            if (!(value instanceof Number n)) return null;
            d[i] = n.doubleValue();
        }
        return new AABB(d[0], d[1], d[2], d[3], d[4], d[5]);
    }

    /** The smallest sub-level whose bounds, grown by {@code inflation}, hold
     *  {@code point}. Null when none does. */
    public static @Nullable Object shipContaining(Level level, Vec3 point, double inflation) {
        Object best = null;
        double bestVolume = Double.MAX_VALUE;
        // The volume comes from the box before inflation, and a strict comparison keeps the first
        // of equal boxes; of two boxes holding the point, sized 1000 and 64, the 64 one wins.
        for (Object subLevel : SableBridge.listSubLevels(level)) {
            AABB box = worldBounds(subLevel);
            if (box == null) continue;
            AABB grown = box.inflate(inflation);
            if (!grown.contains(point)) continue;
            double volume = box.getXsize() * box.getYsize() * box.getZsize();
            if (volume < bestVolume) { bestVolume = volume; best = subLevel; }
        }
        return best;
    }


    // ---------------------------------------------------- split

    /**
     * Registers a handler for Sable's sub-level split, once, when Sable exposes
     * a split listener; logs and gives up otherwise.
     */
    public static void registerSplitListener(Consumer<Object[]> sink) {
        // Only the first caller gets past this; the flag stays set even if registration fails, so
        // it is never retried.
        if (!SPLIT_REGISTERED.compareAndSet(false, true)) return;
        try {
            Class<?> listener = Class.forName(SPLIT_LISTENER);
            // A dynamic proxy implements the listener interface; equals, hashCode and toString on
            // a proxy also arrive here, so they are answered by identity.
            Object proxy = Proxy.newProxyInstance(listener.getClassLoader(),
                    new Class<?>[] {listener}, (obj, m, args) -> {
                        switch (m.getName()) {
                            case "addBlocks" -> {
                                // A call without arguments reaches the handler with null args,
                                // which is passed on as an empty array; exceptions from the sink
                                // are logged and never reach the caller.
                                try { sink.accept(args == null ? new Object[0] : args); }
                                catch (RuntimeException e) {
                                    CreateStats.LOGGER.warn(
                                            "[Battle] split handler failed: {}", e.toString());
                                }
                                return null;
                            }
                            case "equals" -> { return args != null && args.length == 1
                                    && obj == args[0]; }
                            case "hashCode" -> { return System.identityHashCode(obj); }
                            case "toString" -> { return "create_stats battle split listener"; }
                            // Any other interface method returns null.
                            default -> { return null; }
                        }
                    });
            // addSplitListener is invoked as a static method, hence the null target.
            Class.forName(HEAT_MANAGER)
                    .getMethod("addSplitListener", listener).invoke(null, proxy);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            CreateStats.LOGGER.info("[Battle] no Sable split listener ({}); broken-away "
                            + "sections use the 64-block rule", e.toString());
        }
    }

    // ----------------------------------------------------------- core reflection

    /** Invoke by name against the argument types, caching the lookup.
     *  Returns null instead of throwing. */
    static @Nullable Object call(@Nullable Object target, String name, Object... args) {
        // A null target returns null at once, which is what lets lookups chain through missing
        // objects.
        if (target == null) return null;
        Method m = find(target.getClass(), name, args);
        if (m == null) return null;
        // A method that legitimately returns null cannot be told apart from a failed call.
        try { return m.invoke(target, args); }
        catch (ReflectiveOperationException | RuntimeException | LinkageError e) { return null; }
    }

    /** Cache keyed by class, name and argument-class signature. */
    private static @Nullable Method find(Class<?> type, String name, Object[] args) {
        // Example key: a getPlot call with no arguments gives the class name followed by
        // #getPlot(, and each argument adds its class name and a comma; a null argument adds the
        // word null, so calls with null and non-null values are cached separately.
        StringBuilder key = new StringBuilder(type.getName()).append('#').append(name).append('(');
        for (Object a : args) key.append(a == null ? "null" : a.getClass().getName()).append(',');
        return METHODS.computeIfAbsent(key.toString(), k -> Optional.ofNullable(search(type, name, args)))
                .orElse(null);
    }

    private static @Nullable Method search(Class<?> type, String name, Object[] args) {
        try {
            // public methods first, then declared methods up the class chain
            for (Method m : type.getMethods()) {
                if (m.getName().equals(name) && accepts(m, args)) return open(m);
            }
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.getName().equals(name) && accepts(m, args)) return open(m);
                }
            }
            return null;
        }
        catch (RuntimeException | LinkageError e) { return null; }
    }

    private static Method open(Method m) {
        // If access cannot be granted, the method is still returned and a failing invoke later
        // makes call return null.
        try { m.setAccessible(true); } catch (RuntimeException ignored) {}
        return m;
    }

    private static boolean accepts(Method m, Object[] args) {
        Class<?>[] p = m.getParameterTypes();
        if (p.length != args.length) return false;
        for (int i = 0; i < p.length; i++) {
            Object a = args[i];
            // A null argument can never fill a primitive parameter but matches any reference type.
            if (a == null) { if (p[i].isPrimitive()) return false; continue; }
            // A primitive parameter accepts only its own wrapper: a long parameter takes a Long
            // but not an Integer.
            if (p[i].isPrimitive() ? !boxOf(p[i]).isInstance(a) : !p[i].isInstance(a)) return false;
        }
        return true;
    }

    private static Class<?> boxOf(Class<?> primitive) {
        if (primitive == int.class) return Integer.class;
        if (primitive == long.class) return Long.class;
        if (primitive == double.class) return Double.class;
        if (primitive == float.class) return Float.class;
        if (primitive == boolean.class) return Boolean.class;
        // Primitives not listed here, such as short, byte and char, map to Object, so any non-null
        // argument is accepted for them.
        return Object.class;
    }
}
