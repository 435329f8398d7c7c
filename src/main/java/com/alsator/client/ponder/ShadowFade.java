/*
 * Looks up two methods of an optional scene extension interface by reflection, once, and uses them
 * to show or hide the base plate's shadow. When they are missing, removeIfUnavailable removes the
 * scene's shadow and fade instructions do nothing.
 */
package com.alsator.client.ponder;

import com.alsator.CreateStats;

import java.lang.reflect.Method;

import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.foundation.PonderScene;

public final class ShadowFade {

    private static final String EXTENSION = "dev.simulated_team.simulated.mixin_interface.ponder.PonderSceneExtension";

    private static Method toggle;
    private static Method timer;
    private static boolean looked;
    private static boolean warned;

    private ShadowFade() {}

    /**
     * The lookup runs at most once, under the class lock, and reports success only when both
     * methods were found.
     */
    private static synchronized boolean find() {
        if (!looked) {
            looked = true;
            try {
                Class<?> scene = Class.forName(EXTENSION);
                toggle = scene.getMethod("simulated$toggleRenderBasePlateShadow");
                timer = scene.getMethod("simulated$getBasePlateAnimationTimer", float.class);
            } catch (ReflectiveOperationException | LinkageError probe) {
                toggle = null;
                timer = null;
            }
        }
        return toggle != null && timer != null;
    }

    public static boolean available() {
        return find();
    }

    public static void removeIfUnavailable(SceneBuilder scene) {
        if (!available()) scene.removeShadow();
    }

    public static KitInstruction fade(boolean in, int x0) {
        return new KitInstruction(x0, 1) {
            @Override
            protected void step(PonderScene scene, int time, boolean last) {
                if (!find()) return;
                try {
                    // The timer is read with a partial tick of 0, and a value above 0.5 counts as
                    // shown. The toggle is called only when that state differs from in, so fading
                    // in twice toggles once.
                    if (((float) timer.invoke(scene, 0f) > 0.5f) != in) toggle.invoke(scene);
                } catch (ReflectiveOperationException | ClassCastException failed) {
                    // warned is static, so only the first failure of any fade instruction is
                    // logged.
                    if (!warned) {
                        warned = true;
                        CreateStats.LOGGER.warn("[Ponder] the base plate's shadow could not be faded: {}", failed.toString());
                    }
                }
            }
        };
    }
}
