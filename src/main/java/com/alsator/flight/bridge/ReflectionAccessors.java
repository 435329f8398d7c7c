/*
 * Reflective lookup helpers that report absence as null rather than throwing. Class,
 * declared-method and field lookups are memoized in concurrent maps keyed by name, including
 * misses, so repeated probes of an absent member cost one map read. findMethodAccepting instead
 * rescans the public methods and matches them by type compatibility on every call. The invoke,
 * read and tryGet helpers then use the resolved members and turn failures into null.
 */
package com.alsator.flight.bridge;

import com.alsator.CreateStats;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * Shared reflection lookup primitives for the compat bridges.
 *
 * <p>Class, method and field resolution is cached; a missing class / method / field
 * returns null instead of throwing.
 */
public final class ReflectionAccessors {
    private ReflectionAccessors() {}

    /**
     * Marks a lookup that was tried and failed. ConcurrentHashMap cannot store null values, so a
     * sentinel is needed to tell "absent" apart from "not yet looked up".
     */
    static final Object MISSING = new Object();

    /**
     * The caches are never cleared, so both hits and misses last as long as this class does.
     */
    private static final ConcurrentMap<String, Object> CLASS_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentMap<String, Object> METHOD_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentMap<String, Object> FIELD_CACHE  = new ConcurrentHashMap<>();

    // -------- Class discovery --------

    /**
     * Try multiple fully-qualified class names; first one that resolves wins.
     */
    public static @Nullable Class<?> findClassAny(String... names) {
        // Names are tried in the given order and each is cached separately. Example:
        // findClassAny("a.X", "b.X") returns b.X only when a.X fails to resolve.
        for (String n : names) {
            Class<?> c = findClass(n);
            if (c != null) return c;
        }
        return null;
    }

    /**
     * Resolve a class by binary name. Returns null if the class is absent or fails to link — never throws.
     *
     * <p>Uses {@code initialize=false} so the class's static initializer is not run.
     */
    public static @Nullable Class<?> findClass(String binaryName) {
        // The check and the later put are not atomic. Two threads may resolve the same name at
        // once, but both store the same kind of result.
        Object cached = CLASS_CACHE.get(binaryName);
        if (cached == MISSING) return null;
        if (cached != null) return (Class<?>) cached;
        try {
            // Uses this class's own loader. Passing initialize=false means no class under test
            // runs code just by being probed.
            Class<?> c = Class.forName(binaryName, false, ReflectionAccessors.class.getClassLoader());
            CLASS_CACHE.put(binaryName, c);
            return c;
        } catch (ClassNotFoundException | LinkageError | RuntimeException e) {
            CLASS_CACHE.put(binaryName, MISSING);
            return null;
        }
    }

    /** Initializing, uncached variant of {@link #findClass}. */
    public static @Nullable Class<?> initClass(String binaryName) {
        // A failing static initializer surfaces as ExceptionInInitializerError, which is a
        // LinkageError, so it also returns null.
        try {
            return Class.forName(binaryName, true, ReflectionAccessors.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError | RuntimeException e) {
            return null;
        }
    }

    /**
     * First public method with the given name and parameter count whose parameters accept the given types;
     * a null entry in {@code paramTypes} matches any parameter type.
     */
    public static @Nullable Method findMethodAccepting(Class<?> owner, String name, Class<?>... paramTypes) {
        try {
            // getMethods can raise a LinkageError when a signature names a type that cannot be
            // loaded. That case is reported as not found.
            return firstAccepting(owner, name, paramTypes);
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    private static @Nullable Method firstAccepting(Class<?> owner, String name, Class<?>... paramTypes) {
        // getMethods lists public methods, inherited ones included, in no specified order. If
        // several overloads match, which one is returned is not fixed. The results are not cached.
        for (Method m : owner.getMethods()) {
            if (!m.getName().equals(name)) continue;
            Class<?>[] declared = m.getParameterTypes();
            if (declared.length != paramTypes.length) continue;
            boolean ok = true;
            for (int i = 0; i < declared.length; i++) {
                Class<?> needed = paramTypes[i];
                if (needed == null) continue;
                // The declared parameter must be a supertype of the requested type. Example: a
                // declared Vector3dc parameter accepts a requested Vector3d, but a declared
                // Vector3d does not accept a requested Vector3dc.
                if (!declared[i].isAssignableFrom(needed)) { ok = false; break; }
            }
            // Lets public methods on non-public classes be invoked reflectively.
            if (ok) { m.setAccessible(true); return m; }
        }
        return null;
    }

    // -------- Method / Field resolution --------

    /**
     * Resolve a declared method (any access) on {@code owner} with the given
     * parameter types. Returns null if no match. Zero-arg methods are also
     * searched on superclasses below {@link Object}.
     */
    public static @Nullable Method method(Class<?> owner, String name, Class<?>... paramTypes) {
        // Example key: owner com.x.Foo, name bar, parameters (int, String) gives
        // "com.x.Foo#bar(int,java.lang.String)".
        String key = owner.getName() + "#" + name + paramSig(paramTypes);
        Object cached = METHOD_CACHE.get(key);
        if (cached == MISSING) return null;
        if (cached != null) return (Method) cached;

        // Method declared on the owner itself
        try {
            // Only the owner's own declarations are checked here. A method with parameters is
            // never found on a superclass.
            Method m = owner.getDeclaredMethod(name, paramTypes);
            m.setAccessible(true);
            METHOD_CACHE.put(key, m);
            return m;
        } catch (NoSuchMethodException | LinkageError | RuntimeException ignored) {
        }
        // Walk up the hierarchy for zero-arg inherited methods.
        if (paramTypes.length == 0) {
            Class<?> c = owner.getSuperclass();
            // The walk stops before Object, so zero-argument methods declared only on Object are
            // never returned.
            while (c != null && c != Object.class) {
                try {
                    Method m = c.getDeclaredMethod(name);
                    m.setAccessible(true);
                    METHOD_CACHE.put(key, m);
                    return m;
                } catch (NoSuchMethodException | LinkageError | RuntimeException ignored) {
                    c = c.getSuperclass();
                }
            }
        }
        // A miss is cached for good, so a later call with the same key returns null without
        // searching again.
        METHOD_CACHE.put(key, MISSING);
        return null;
    }

    /**
     * Resolve a declared FIELD on {@code owner} (or any superclass below {@link Object}), by name.
     */
    public static @Nullable Field field(Class<?> owner, String name) {
        String key = owner.getName() + "@" + name;
        Object cached = FIELD_CACHE.get(key);
        if (cached == MISSING) return null;
        if (cached != null) return (Field) cached;

        // The search starts at the owner itself, so the closest declaration wins over a shadowed
        // superclass field. Interfaces are not searched.
        Class<?> c = owner;
        while (c != null && c != Object.class) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                FIELD_CACHE.put(key, f);
                return f;
            } catch (NoSuchFieldException | LinkageError | RuntimeException ignored) {
                c = c.getSuperclass();
            }
        }
        FIELD_CACHE.put(key, MISSING);
        return null;
    }

    // -------- Soft invocation helpers --------

    /**
     * Invoke a method, silently swallowing failures. Returns the result, or null on failure.
     *
     * @param m         resolved method (from {@link #method})
     * @param owner     receiver (null for static)
     * @param args      arguments in order
     */
    public static @Nullable Object invoke(@Nullable Method m, @Nullable Object owner, Object... args) {
        if (m == null) return null;
        try {
            // Exceptions thrown by the target arrive wrapped in InvocationTargetException, a
            // ReflectiveOperationException, so they are swallowed too. A method that legitimately
            // returns null looks the same as a failure.
            return m.invoke(owner, args);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return null;
        }
    }

    /** Read a field; null on any failure. */
    public static @Nullable Object read(@Nullable Field f, @Nullable Object owner) {
        if (f == null) return null;
        try {
            // Pass a null owner for static fields. Primitive values come back boxed.
            return f.get(owner);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Call a supplier; returns null if it throws a {@link RuntimeException} or {@link LinkageError}.
     */
    public static @Nullable <T> T tryGet(Supplier<T> supplier) {
        try {
            // Errors other than LinkageError still propagate.
            return supplier.get();
        } catch (LinkageError | RuntimeException ignored) {
            return null;
        }
    }

    /** Warn that a capability is unavailable on this loadout. */
    static void warnOnce(String capability, String reason) {
        // Writes one warn line per call, tagged FCC/Bridge, naming the capability and the reason.
        CreateStats.LOGGER.warn("[FCC/Bridge] capability '{}' unavailable: {}", capability, reason);
    }

    private static String paramSig(Class<?>[] params) {
        if (params.length == 0) return "()";
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < params.length; i++) {
            if (i > 0) sb.append(',');
            // Binary names are used, for example java.lang.String, so overloads that differ only
            // by parameter type get distinct keys.
            sb.append(params[i].getName());
        }
        return sb.append(')').toString();
    }
}
