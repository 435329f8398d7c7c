/*
 * Reads a physics body's runtime id and last logical pose by reflection, then copies that pose
 * into a caller-supplied pose object. This lets a pose query on a body the engine no longer holds
 * be answered rather than passed on. Methods are looked up on first use from the first object's
 * class and cached in volatile fields shared by all later calls. A successful copy leads to
 * report(), which logs each runtime id once.
 */
package com.alsator.flight.bridge;

import com.alsator.CreateStats;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Answers pose questions about a body the physics engine no longer holds from
 * the body's last logical pose, and logs each such body once with the stack of
 * the caller.
 */
public final class SablePoseGuard {

    private SablePoseGuard() {}

    /**
     * Runtime ids already reported. An id that failed to read becomes Integer.MIN_VALUE, so all
     * such bodies share one log entry.
     */
    private static final Set<Integer> LOGGED = ConcurrentHashMap.newKeySet();

    /**
     * Each is cached from the class of the first object seen; an object of an incompatible class
     * later fails the invoke and lands in the catch.
     */
    private static volatile Method runtimeId;
    private static volatile Method logicalPose;
    private static volatile Method posePosition;
    private static volatile Method poseOrientation;

    /** The body's runtime id, or {@code Integer.MIN_VALUE} when it cannot be read. */
    public static int runtimeId(Object body) {
        try {
            Method id = runtimeId;
            if (id == null) {
                id = body.getClass().getMethod("getRuntimeId");
                id.trySetAccessible();
                runtimeId = id;
            }
            // The cast unboxes the result; a null or non-Integer result throws a RuntimeException,
            // which the catch turns into MIN_VALUE.
            return (int) id.invoke(body);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Copies the body's last logical pose into {@code into}. Returns true only
     * when it actually put that pose there.
     */
    public static boolean answerFromLogicalPose(Object body, Object into, String caller) {
        try {
            Method pose = logicalPose;
            if (pose == null) {
                pose = body.getClass().getMethod("logicalPose");
                pose.trySetAccessible();
                logicalPose = pose;
            }
            Object value = pose.invoke(body);
            // A null logical pose or a null target ends here, before any report.
            if (value == null || into == null) return false;

            // Resolved once from the pose's class and cached.
            Method position = posePosition;
            Method orientation = poseOrientation;
            if (position == null || orientation == null) {
                // position and orientation are resolved on the pose's class and then also invoked
                // on into, so into must be an object those methods accept; otherwise the invoke
                // throws and the method returns false.
                position = value.getClass().getMethod("position");
                orientation = value.getClass().getMethod("orientation");
                position.trySetAccessible();
                orientation.trySetAccessible();
                posePosition = position;
                poseOrientation = orientation;
            }
            Object fromPosition = position.invoke(value);
            Object fromOrientation = orientation.invoke(value);
            Object toPosition = position.invoke(into);
            Object toOrientation = orientation.invoke(into);
            // The source needs only read-only views, but the target's accessors must return
            // mutable Vector3d and Quaterniond, since the copy writes into the objects they
            // return.
            if (!(fromPosition instanceof Vector3dc fp) || !(fromOrientation instanceof Quaterniondc fo)
                    || !(toPosition instanceof Vector3d tp) || !(toOrientation instanceof Quaterniond to)) {
                return false;
            }
            tp.set(fp);
            to.set(fo);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
        // Reached only after both set calls succeed, so a failed copy is never reported.
        report(body, caller);
        return true;
    }

    /** Warns once per body, with the stack of whoever asked about it. */
    public static void report(Object body, String caller) {
        int id = runtimeId(body);
        if (!LOGGED.add(id)) return;
        // The trailing Throwable is never thrown; it carries the current call stack into the log
        // entry.
        CreateStats.LOGGER.warn("[Sable guard] {} asked for body {} ({}), which the physics engine no longer holds; answered from its last pose instead of letting Rapier abort the game. Caller:",
                caller, id, body, new Throwable("stack of the skipped call"));
    }
}
