/*
 * Resolves public static and virtual members as MethodHandles through the public lookup, giving
 * null when they cannot be resolved so callers can treat them as optional. Also sorts thrown
 * errors into fatal and non-fatal.
 */
package com.alsator.flight.bridge;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import javax.annotation.Nullable;

/**
 * Internal helpers for resolving foreign members as {@link MethodHandle}s through the public lookup.
 */
public final class ForeignHandles {
    private ForeignHandles() {
    }

    /** Public lookup of a static method; null on any resolution failure. */
    @Nullable
    public static MethodHandle findStatic(Class<?> owner, String name, Class<?> ret, Class<?>... params) {
        try {
            return MethodHandles.publicLookup()
                    .findStatic(owner, name, MethodType.methodType(ret, params));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }

    /** Public lookup of a virtual method; null on any resolution failure. */
    @Nullable
    public static MethodHandle findVirtual(Class<?> owner, String name, Class<?> ret, Class<?>... params) {
        try {
            return MethodHandles.publicLookup()
                    .findVirtual(owner, name, MethodType.methodType(ret, params));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }

    /** True when {@code t} is a {@link VirtualMachineError} other than a {@link StackOverflowError}. */
    public static boolean fatal(Throwable t) {
        // OutOfMemoryError and InternalError count as fatal. A StackOverflowError does not, so a
        // caller can recover from deep recursion but not from a broken VM.
        return t instanceof VirtualMachineError && !(t instanceof StackOverflowError);
    }
}
