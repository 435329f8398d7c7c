/*
 * Drives the physics sublevel library entirely through reflection. A single lazy probe resolves
 * every class and member into an immutable Caps bundle. Every public method first fetches caps()
 * and returns null, false or nothing when that bundle is absent, so callers never see reflection
 * errors. Typical flow: locate sublevels with allServerSubLevels or subLevelById, then convert
 * between world and local coordinates through the logical pose. Next, join two sublevels with
 * createRotary, which builds a configuration and adds it through the level's physics pipeline. The
 * returned handle is later checked with isConstraintValid and released with removeConstraint. The
 * only shared state is the probe result and a one-shot warning flag.
 */
package com.alsator.flight.bridge;

import com.alsator.CreateStats;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Reflective Sable rotary-constraint + pose accessor.
 *
 * <h3>What this bridge talks to (all reflection):</h3>
 * <pre>
 *   - dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem
 *       static require(Level)
 *       instance getPipeline()
 *   - dev.ryanhcode.sable.api.physics.PhysicsPipeline
 *       addConstraint(ServerSubLevel, ServerSubLevel, configuration)
 *       wakeUp(ServerSubLevel)   (optional — called after addConstraint to wake both bodies)
 *       applyImpulse(ServerSubLevel, Vector3dc, Vector3dc)
 *   - dev.ryanhcode.sable.sublevel.ServerSubLevel     (listed through SableContainers)
 *       getUniqueId()
 *       logicalPose()
 *   - the return type of logicalPose()
 *       transformPosition(Vector3dc, Vector3d) / transformPositionInverse(Vector3dc, Vector3d)
 *       orientation() / position()
 *   - dev.ryanhcode.sable.api.physics.constraint.rotary.RotaryConstraintConfiguration
 *       ctor(Vector3dc, Vector3dc, Vector3dc, Vector3dc)
 *   - dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle
 *       remove() / isValid() / setContactsEnabled(boolean)   (optional)
 *   - dev.ryanhcode.sable.api.SubLevelHelper   (optional)
 *       static pushEntityLocal(ServerSubLevel, Entity) / popEntityLocal(ServerSubLevel, Entity)
 * </pre>
 *
 * <p>{@link #isAvailable()} gates every public path; when Sable is not loaded or any required bootstrap
 * step fails, the bridge returns null / no-ops thereafter.</p>
 */
public final class HingeConstraintBridge {
    /**
     * Shared by the bootstrap failure path and createRotary's failure path. At most one warning is
     * logged across both combined, and every later failure on those paths is silent.
     */
    private static final AtomicBoolean WARNED = new AtomicBoolean(false);

    /**
     * Null means the library is unavailable. The value is only meaningful once PROBED is true.
     */
    @Nullable private static volatile Caps CAPS;
    /**
     * Written after CAPS in caps(). A thread that reads true here also sees the CAPS assignment,
     * so the fast path needs no lock.
     */
    private static volatile boolean PROBED = false;

    private HingeConstraintBridge() {}

    /**
     * Resolved members, fixed once built. bootstrap only constructs this when every required
     * member is non-null. The members marked optional may be null, and each caller checks them
     * before use.
     */
    @SuppressWarnings("unused")
    private static final class Caps {
        // SubLevelPhysicsSystem
        final Method systemRequire;            // static (Level) -> SubLevelPhysicsSystem
        final Method systemGetPipeline;        // instance () -> PhysicsPipeline

        // PhysicsPipeline
        final Method pipelineAddConstraint;    // (SubLevel, SubLevel, config) -> handle
        final Method pipelineApplyImpulse;     // (SubLevel, Vector3dc, Vector3dc)
        final @Nullable Method pipelineWakeUp; // (SubLevel) — optional

        // ServerSubLevel / Pose
        final Method subLevelLogicalPose;      // () -> pose
        final Method subLevelGetUniqueId;      // () -> UUID
        final Method poseTransform;            // (Vector3dc local, Vector3d out)   — local -> world
        final Method poseTransformInverse;     // (Vector3dc world, Vector3d out)  — world -> local
        final Method poseOrientation;          // () -> orientation
        final Method posePosition;             // () -> position

        // RotaryConstraintConfiguration ctor
        final Constructor<?> rotaryCtor;

        // PhysicsConstraintHandle
        final Method handleRemove;
        final Method handleIsValid;
        final @Nullable Method handleSetContacts;  // optional

        // SubLevelHelper — optional (entity helpers)
        final @Nullable Method pushEntityLocal;
        final @Nullable Method popEntityLocal;

        // ServerSubLevel Class object
        final Class<?> serverSubLevelClass;

        Caps(
            Method systemRequire, Method systemGetPipeline,
            Method pipelineAddConstraint, Method pipelineApplyImpulse, @Nullable Method pipelineWakeUp,
            Method subLevelLogicalPose, Method subLevelGetUniqueId,
            Method poseTransform, Method poseTransformInverse, Method poseOrientation, Method posePosition,
            Constructor<?> rotaryCtor,
            Method handleRemove, Method handleIsValid, @Nullable Method handleSetContacts,
            @Nullable Method pushEntityLocal, @Nullable Method popEntityLocal,
            Class<?> serverSubLevelClass
        ) {
            this.systemRequire = systemRequire;
            this.systemGetPipeline = systemGetPipeline;
            this.pipelineAddConstraint = pipelineAddConstraint;
            this.pipelineApplyImpulse = pipelineApplyImpulse;
            this.pipelineWakeUp = pipelineWakeUp;
            this.subLevelLogicalPose = subLevelLogicalPose;
            this.subLevelGetUniqueId = subLevelGetUniqueId;
            this.poseTransform = poseTransform;
            this.poseTransformInverse = poseTransformInverse;
            this.poseOrientation = poseOrientation;
            this.posePosition = posePosition;
            this.rotaryCtor = rotaryCtor;
            this.handleRemove = handleRemove;
            this.handleIsValid = handleIsValid;
            this.handleSetContacts = handleSetContacts;
            this.pushEntityLocal = pushEntityLocal;
            this.popEntityLocal = popEntityLocal;
            this.serverSubLevelClass = serverSubLevelClass;
        }
    }

    /**
     * Double-checked lazy probe: the first caller runs bootstrap under the class lock and later
     * callers read the cached result. Success or failure is final; the probe is never retried, so
     * a failed probe leaves the bridge unavailable for the rest of the class's lifetime.
     */
    private static @Nullable Caps caps() {
        if (PROBED) return CAPS;
        synchronized (HingeConstraintBridge.class) {
            if (PROBED) return CAPS;
            try {
                // Anything bootstrap throws ends up here, most notably the NoSuchMethodException
                // from the rotary constructor lookup. A null return from bootstrap is not an error
                // and logs nothing.
                CAPS = bootstrap();
            } catch (Throwable t) {
                if (WARNED.compareAndSet(false, true)) {
                    CreateStats.LOGGER.warn("[Hinge/Bridge] bootstrap failed: {}", t.toString());
                }
                CAPS = null;
            }
            // Set even after a failure, so a broken environment costs one probe rather than one
            // per call.
            PROBED = true;
            return CAPS;
        }
    }

    /**
     * Missing classes or required methods give a quiet null. Only a missing four-vector rotary
     * constructor throws, and caps() catches and logs that.
     */
    private static @Nullable Caps bootstrap() throws ReflectiveOperationException {
        Class<?> physSystem = ReflectionAccessors.findClass("dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem");
        Class<?> physPipeline = ReflectionAccessors.findClass("dev.ryanhcode.sable.api.physics.PhysicsPipeline");
        Class<?> subLevelClass = ReflectionAccessors.findClass("dev.ryanhcode.sable.sublevel.ServerSubLevel");
        Class<?> rotaryConfigClass = ReflectionAccessors.findClass("dev.ryanhcode.sable.api.physics.constraint.rotary.RotaryConstraintConfiguration");
        Class<?> handleClass = ReflectionAccessors.findClass("dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle");
        // SableContainers must also report present, because sublevel listing goes through it
        // rather than through a member resolved here.
        if (physSystem == null || physPipeline == null || !SableContainers.present() || subLevelClass == null
            || rotaryConfigClass == null || handleClass == null) return null;

        Method require = ReflectionAccessors.findMethodAccepting(physSystem, "require", Level.class);
        Method getPipeline = ReflectionAccessors.findMethodAccepting(physSystem, "getPipeline");
        // The null third type matches any parameter type, so the configuration parameter's
        // declared type need not be named. The rotary configuration only has to fit it when the
        // method is invoked.
        Method addConstraint = ReflectionAccessors.findMethodAccepting(physPipeline, "addConstraint", subLevelClass, subLevelClass, null);
        // findMethodAccepting matches when a declared parameter is a supertype of the requested
        // type. Here the declared parameters must accept Vector3dc.
        Method applyImpulse = ReflectionAccessors.findMethodAccepting(physPipeline, "applyImpulse", subLevelClass, Vector3dc.class, Vector3dc.class);
        // Optional. If it is missing, createRotary simply skips waking the bodies.
        Method wakeUp = ReflectionAccessors.findMethodAccepting(physPipeline, "wakeUp", subLevelClass);

        Method getUniqueId = ReflectionAccessors.findMethodAccepting(subLevelClass, "getUniqueId");
        Method logicalPose = ReflectionAccessors.findMethodAccepting(subLevelClass, "logicalPose");

        Method handleRemove = ReflectionAccessors.findMethodAccepting(handleClass, "remove");
        Method handleIsValid = ReflectionAccessors.findMethodAccepting(handleClass, "isValid");
        Method handleSetContacts = ReflectionAccessors.findMethodAccepting(handleClass, "setContactsEnabled", boolean.class);

        // Bail early if any REQUIRED handle failed. Optional ones (wakeUp, setContactsEnabled) stay null-safe.
        if (require == null || getPipeline == null || addConstraint == null || applyImpulse == null
            || getUniqueId == null || logicalPose == null || handleRemove == null || handleIsValid == null) return null;

        // Pose members are searched on logicalPose's declared return type, not on the runtime
        // class of any particular pose.
        Class<?> poseClass = logicalPose.getReturnType();
        Method transformPose = ReflectionAccessors.findMethodAccepting(poseClass, "transformPosition", Vector3dc.class, Vector3d.class);
        Method transformPoseInv = ReflectionAccessors.findMethodAccepting(poseClass, "transformPositionInverse", Vector3dc.class, Vector3d.class);
        Method poseOrientation = ReflectionAccessors.findMethodAccepting(poseClass, "orientation");
        Method posePosition = ReflectionAccessors.findMethodAccepting(poseClass, "position");
        // Unlike the lookups above, getConstructor throws when no match exists. That exception
        // escapes to caps(), which logs it once.
        @SuppressWarnings({"rawtypes"})
        Constructor rotaryCtor = rotaryConfigClass.getConstructor(
            Vector3dc.class, Vector3dc.class, Vector3dc.class, Vector3dc.class
        );
        if (transformPose == null || transformPoseInv == null || poseOrientation == null || posePosition == null) return null;

        // Optional surfaces that tolerate absence.
        @Nullable Method pushEntityLocal = null;
        @Nullable Method popEntityLocal = null;
        // Optional helper class. Without it, both entity hooks stay null and withEntityLocal
        // always returns false.
        Class<?> subLevelHelper = ReflectionAccessors.findClass("dev.ryanhcode.sable.api.SubLevelHelper");
        if (subLevelHelper != null) {
            pushEntityLocal = ReflectionAccessors.findMethodAccepting(subLevelHelper, "pushEntityLocal", subLevelClass, Entity.class);
            popEntityLocal = ReflectionAccessors.findMethodAccepting(subLevelHelper, "popEntityLocal", subLevelClass, Entity.class);
        }

        // Logged once, on success only, recording which optional members were found.
        CreateStats.LOGGER.info(
            "[Hinge/Bridge] Sable constraint API bootstrapped (wakeUp={}, setContacts={}).",
            wakeUp != null, handleSetContacts != null
        );
        return new Caps(
            require, getPipeline,
            addConstraint, applyImpulse, wakeUp,
            logicalPose, getUniqueId,
            transformPose, transformPoseInv, poseOrientation, posePosition,
            rotaryCtor,
            handleRemove, handleIsValid, handleSetContacts,
            pushEntityLocal, popEntityLocal,
            subLevelClass
        );
    }

    // -------- capability probe --------

    public static boolean isAvailable() { return caps() != null; }

    /**
     * Pull a list of live sublevels for the given level.
     *
     * @return {@link List} of opaque Sable sublevel instances (reflectively typed); empty if Sable not loaded.
     */
    public static List<Object> allServerSubLevels(@Nullable ServerLevel level) {
        // Returns an immutable empty list both when the bridge is unavailable and when no level is
        // given.
        if (caps() == null || level == null) return List.of();
        return SableContainers.subLevels(level);
    }

    // -------- sublevel identity + transforms --------

    /** The sublevel's unique id. Null on failure. */
    public static @Nullable UUID subLevelId(@Nullable Object subLevel) {
        Caps c = caps();
        if (c == null || subLevel == null) return null;
        try {
            // Any result that is not a UUID, including null, gives null. Callers therefore cannot
            // tell a failed call from a missing id.
            Object id = c.subLevelGetUniqueId.invoke(subLevel);
            return (id instanceof UUID u) ? u : null;
        } catch (Throwable t) { return null; }
    }

    /** Find a live {@code ServerSubLevel} for the given Level + UUID; null if not loaded. */
    public static @Nullable Object subLevelById(@Nullable ServerLevel level, @Nullable UUID id) {
        if (caps() == null || level == null || id == null) return null;
        // Linear scan that makes one reflective id call per sublevel. If two sublevels share an
        // id, the first in list order wins.
        for (Object sl : allServerSubLevels(level)) {
            if (id.equals(subLevelId(sl))) return sl;
        }
        return null;
    }

    /** The sublevel's logical pose position, as a copy. */
    public static @Nullable Vector3d worldAnchor(@Nullable Object subLevel) {
        Caps c = caps();
        if (c == null || subLevel == null) return null;
        try {
            Object pose = c.subLevelLogicalPose.invoke(subLevel);
            Object pos = c.posePosition.invoke(pose);
            // Both branches return a new vector, so later edits by the caller never reach the
            // pose's own position. A position of any other type gives null.
            if (pos instanceof Vector3d v) return new Vector3d(v);
            if (pos instanceof Vector3dc v) return new Vector3d(v);
            return null;
        } catch (Throwable t) { return null; }
    }

    /** Inverse of {@code pose.transformPosition}: WORLD → LOCAL. */
    public static @Nullable Vector3d worldToLocal(@Nullable Object subLevel, @Nullable Vector3dc world) {
        Caps c = caps();
        if (c == null || subLevel == null || world == null) return null;
        try {
            Object pose = c.subLevelLogicalPose.invoke(subLevel);
            // transformPositionInverse writes into its second argument, and the result is read
            // from out rather than from invoke's return value. A fresh vector per call keeps
            // callers from sharing results.
            Vector3d out = new Vector3d();
            c.poseTransformInverse.invoke(pose, world, out);
            return out;
        } catch (Throwable t) { return null; }
    }

    /** Forward of {@code pose.transformPosition}: LOCAL → WORLD. */
    public static @Nullable Vector3d localToWorld(@Nullable Object subLevel, @Nullable Vector3dc local) {
        Caps c = caps();
        if (c == null || subLevel == null || local == null) return null;
        try {
            Object pose = c.subLevelLogicalPose.invoke(subLevel);
            Vector3d out = new Vector3d();
            // Same output pattern as worldToLocal, running the forward transform: local point in,
            // world point out.
            c.poseTransform.invoke(pose, local, out);
            return out;
        } catch (Throwable t) { return null; }
    }

    /** Project a WORLD axis into the sublevel's LOCAL frame via the pose orientation inverse. */
    public static @Nullable Vector3d worldAxisToLocal(@Nullable Object subLevel, @Nullable Vector3dc worldAxis) {
        Caps c = caps();
        if (c == null || subLevel == null || worldAxis == null) return null;
        try {
            Object pose = c.subLevelLogicalPose.invoke(subLevel);
            Object q = c.poseOrientation.invoke(pose);
            // The runtime orientation must be a concrete Quaterniond, otherwise the result is
            // null. Only rotation is applied, never translation, because the input is a direction
            // rather than a point.
            if (!(q instanceof Quaterniond quat)) return null;
            Vector3d out = new Vector3d();
            // Rotates by the inverse of the orientation. Example: if the pose is turned 90° about
            // +Y, world axis (1,0,0) maps to local (0,0,1). Normalizing afterwards returns a unit
            // vector even when the input axis was not unit length.
            quat.transformInverse(worldAxis, out);
            out.normalize();
            return out;
        } catch (Throwable t) { return null; }
    }

    // -------- constraints --------

    /**
     * Add a rotary constraint between two sublevels. Contacts are enabled on the new handle (when
     * supported) and both bodies are woken (when supported).
     *
     * @return the {@code PhysicsConstraintHandle}, or null on reject.
     */
    public static @Nullable Object createRotary(
        @Nullable ServerLevel level,
        @Nullable Object subLevelA, @Nullable Object subLevelB,
        @Nullable Vector3dc pivotParentWorld, @Nullable Vector3dc pivotChildWorld,
        @Nullable Vector3dc parentAxisLocal,  @Nullable Vector3dc childAxisLocal
    ) {
        Caps c = caps();
        // Every argument is required. A single null rejects the call with null before any
        // reflection runs.
        if (c == null || level == null || subLevelA == null || subLevelB == null
            || pivotParentWorld == null || pivotChildWorld == null
            || parentAxisLocal == null || childAxisLocal == null) return null;
        try {
            // The pipeline is looked up again from the level on every call and is never cached.
            Object pipeline = pipeline(c, level);
            if (pipeline == null) return null;
            // The four vectors are passed in the constructor's positional order: parent pivot,
            // child pivot, parent axis, child axis. The two pivots are in world space and the two
            // axes in each body's local frame, as the parameter names give them.
            Object configuration = c.rotaryCtor.newInstance(
                pivotParentWorld, pivotChildWorld, parentAxisLocal, childAxisLocal
            );
            // The argument order (A, B, configuration) follows the addConstraint signature matched
            // during bootstrap.
            Object handle = c.pipelineAddConstraint.invoke(pipeline, subLevelA, subLevelB, configuration);

            // Follow-up steps run only for a non-null handle. Their failures are logged at debug
            // and never change the returned handle.
            if (handle != null) {
                if (c.handleSetContacts != null) {
                    try {
                        // Keep contacts between the two constrained bodies enabled.
                        c.handleSetContacts.invoke(handle, Boolean.TRUE);
                    } catch (Throwable t) {
                        CreateStats.LOGGER.debug("[Hinge/Bridge] setContactsEnabled(true) failed: {}", t.toString());
                    }
                }
                if (c.pipelineWakeUp != null) {
                    try {
                        // If waking A throws, B is not woken. Both steps share a single catch.
                        c.pipelineWakeUp.invoke(pipeline, subLevelA);
                        c.pipelineWakeUp.invoke(pipeline, subLevelB);
                    } catch (Throwable t) {
                        CreateStats.LOGGER.debug("[Hinge/Bridge] wakeUp after createRotary failed: {}", t.toString());
                    }
                }
            }
            return handle;
        } catch (Throwable t) {
            // Gated by the shared WARNED flag, so only the first failure on either path is logged
            // at warn.
            if (WARNED.compareAndSet(false, true)) {
                CreateStats.LOGGER.warn("[Hinge/Bridge] createRotary failed: {}", t.toString());
            }
            return null;
        }
    }

    /**
     * Apply an impulse to a sublevel at a contact point. Silent no-op on failure.
     */
    public static void applyImpulse(
        @Nullable ServerLevel level,
        @Nullable Object subLevel,
        @Nullable Vector3dc worldContactPoint,
        @Nullable Vector3dc worldImpulse
    ) {
        Caps c = caps();
        if (c == null || level == null || subLevel == null
            || worldContactPoint == null || worldImpulse == null) return;
        try {
            // A null pipeline, or any exception, ends the call silently. The caller cannot tell
            // whether the impulse was applied.
            Object pipeline = pipeline(c, level);
            if (pipeline == null) return;
            c.pipelineApplyImpulse.invoke(pipeline, subLevel, worldContactPoint, worldImpulse);
        } catch (Throwable t) {
            // Silent by design.
        }
    }

    /** Remove a prior constraint. No-op on a null handle. */
    public static void removeConstraint(@Nullable Object handle) {
        Caps c = caps();
        if (c == null || handle == null) return;
        try {
            // Not gated by WARNED: every failure is logged at warn, and success is logged at
            // debug.
            c.handleRemove.invoke(handle);
            CreateStats.LOGGER.debug("[Hinge/Bridge] removeConstraint ok");
        } catch (Throwable t) {
            CreateStats.LOGGER.warn("[Hinge/Bridge] removeConstraint failed: {}", t.toString());
        }
    }

    /** True when the given handle is still valid. */
    public static boolean isConstraintValid(@Nullable Object handle) {
        Caps c = caps();
        if (c == null || handle == null) return false;
        try {
            Object r = c.handleIsValid.invoke(handle);
            // Any non-Boolean result, or any exception, reads as false. A failed check is
            // therefore indistinguishable from an invalidated handle.
            return r instanceof Boolean b && b;
        } catch (Throwable t) { return false; }
    }

    // -------- entity transport --------

    /**
     * Run the given action while the entity is pushed into the sublevel's LOCAL frame.
     * popEntityLocal runs whenever push succeeded, regardless of the action's outcome; pop failures are silent.
     *
     * @return true if push and action both completed; false if either threw or the helpers are unavailable.
     */
    public static boolean withEntityLocal(
        @Nullable Object subLevel,
        @Nullable Entity entity,
        Runnable action
    ) {
        Caps c = caps();
        // Both helpers are needed. Pushing without being able to pop is never attempted.
        if (c == null || c.pushEntityLocal == null || c.popEntityLocal == null
            || subLevel == null || entity == null || action == null) return false;
        boolean pushed = false;
        try {
            // The helpers are static, hence the null receiver. If the push throws, pushed stays
            // false and no pop runs.
            c.pushEntityLocal.invoke(null, subLevel, entity);
            pushed = true;
            // Anything the action throws, Errors included, is swallowed and reported as false
            // after the pop.
            action.run();
            return true;
        } catch (Throwable t) {
            return false;
        } finally {
            if (pushed) {
                // Pop failures are ignored so they cannot replace the method's return value.
                try { c.popEntityLocal.invoke(null, subLevel, entity); } catch (Throwable ignored) {}
            }
        }
    }

    // -------- internal helpers --------

    private static @Nullable Object pipeline(Caps c, ServerLevel level) throws ReflectiveOperationException {
        // require is static and invoked with a null receiver. Reflective exceptions from either
        // call propagate into the caller's own catch, which turns them into null or a no-op.
        Object system = c.systemRequire.invoke(null, level);
        if (system == null) return null;
        return c.systemGetPipeline.invoke(system);
    }
}
