/*
 * Lets common code invoke static methods of the client hooks class by name, without referring to
 * that class at compile time. The call method returns at once off the client; otherwise it loads
 * the hooks class, finds a public method taking the given type, caches it and invokes it with no
 * receiver.
 */
package com.alsator.surveyor;

import com.alsator.CreateStats;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * Bridge from common code to the client hooks. A direct call would load
 * client classes on a dedicated server; this resolves them reflectively at
 * first use.
 */
public final class SurveyorClientBridge {

    private static final String HOOKS = "com.alsator.surveyor.client.SurveyorClientHooks";

    private static final Map<String, Method> CACHE = new ConcurrentHashMap<>();

    private SurveyorClientBridge() {
    }

    /** Calls the named SurveyorClientHooks method with the given argument. Client only. */
    public static <T> void call(String hook, Class<T> parameter, T value) {
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return;
        }
        try {
            // The cache is keyed by hook name alone, so the parameter type given on the first call
            // decides which method is kept.
            Method method = CACHE.get(hook);
            if (method == null) {
                method = Class.forName(HOOKS).getMethod(hook, parameter);
                CACHE.put(hook, method);
            }
            method.invoke(null, value);
        } catch (ReflectiveOperationException e) {
            CreateStats.LOGGER.error("[Pathways] client hook {} failed", hook, e);
        }
    }
}
