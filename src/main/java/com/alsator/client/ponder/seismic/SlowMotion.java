/*
 * Plays chosen spans of a ponder scene in slow motion by raising a tick-length field on the open
 * PonderUI through reflection. A slow instruction stores a speed factor for its scene in WANTED
 * when it begins. Each of its steps calls apply, which turns the factor at the current clock into
 * a length and writes it only if it exceeds what the field holds. onClientTick writes that same
 * length again each client tick while the scene sits at that clock or one past it. Any reflection
 * failure turns the feature off with a single warning.
 */
package com.alsator.client.ponder.seismic;

import com.alsator.CreateStats;
import com.alsator.client.ponder.KitInstruction;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.IntUnaryOperator;

import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.ui.PonderUI;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Lets a ponder scene play a span of itself in slow motion by holding {@code PonderUI}'s
 * {@code extendedTickLength} field up, reached by reflection, for as long as the span runs.
 *
 * <p>If the field cannot be found or written, slow motion turns itself off with one log line and
 * scenes play at full speed.
 */
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT)
public final class SlowMotion {

  /** The most ticks per tick a span may be stretched to. */
  public static final int MAX_STRETCH = 10;

  /** The speed factor, by scene tick, that each live scene currently asks for. */
  private static final Map<PonderScene, IntUnaryOperator> WANTED = new WeakHashMap<>();

  /**
   * Null until find succeeds, and set back to null after any failed read or write, which ends slow
   * motion for the rest of the session.
   */
  private static Field lengthField;
  /**
   * Set on the first lookup, so the field is searched for only once; after that, find only reports
   * whether lengthField is still set.
   */
  private static boolean looked;
  private static boolean warned;

  /** The length last asked of {@code lengthField}, and the tick and scene it was asked for. */
  private static int span;

  /**
   * The scene clock apply last ran at; onClientTick holds the span only at this tick or the next.
   */
  private static int spanAt = Integer.MIN_VALUE;
  private static PonderScene spanScene;

  private SlowMotion() {}

  private static synchronized boolean find() {
    if (!looked) {
      looked = true;
      try {
        Field field = PonderUI.class.getDeclaredField("extendedTickLength");
        field.setAccessible(true);
        lengthField = field;
      } catch (ReflectiveOperationException | RuntimeException e) {
        lengthField = null;
        warn(e);
      }
    }
    return lengthField != null;
  }

  private static void warn(Exception e) {
    if (!warned) {
      warned = true;
      CreateStats.LOGGER.warn(
          "[Ponder] slow motion is unavailable, scenes play at full speed: {}", e.toString());
    }
  }

  /** A stretch rounded to whole ticks per tick and kept to {@code [1, }{@link #MAX_STRETCH}{@code ]}. */
  public static int stretch(double ticksEach) {
    // Rounds before clamping, so 2.5 becomes 3, 0.2 becomes 1 and 14 becomes 10.
    return Math.max(1, Math.min(MAX_STRETCH, (int) Math.round(ticksEach)));
  }

  /**
   * An instruction over {@code [from, from + forTicks)} that plays each tick at
   * {@code factor(tick)} ticks per tick, capped at {@link #MAX_STRETCH}, and stops asking for it
   * on its last step.
   */
  public static KitInstruction slow(IntUnaryOperator factor, int from, int forTicks) {
    return new KitInstruction(from, forTicks) {
      @Override
      protected void begin(PonderScene scene) {
        synchronized (WANTED) {
          WANTED.put(scene, factor);
        }
      }

      @Override
      protected void step(PonderScene scene, int clock, boolean live) {
        apply(scene, clock, true);
        // After the final apply the factor is dropped, so onClientTick finds the scene no longer
        // wanting slow motion and releases the span.
        if (live) {
          synchronized (WANTED) {
            WANTED.remove(scene);
          }
        }
      }
    };
  }

  /**
   * Raises the tick length of the open ponder screen to the stretch the scene asks for at
   * {@code clock}, if that scene is the one being shown.
   */
  private static void apply(PonderScene scene, int clock, boolean held) {
    // Only the scene on an open ponder screen is slowed; a step for any other scene leaves the
    // field alone.
    if (!(Minecraft.getInstance().screen instanceof PonderUI ui)
        || ui.getActiveScene() != scene
        || !find()) {
      return;
    }
    IntUnaryOperator factor;
    synchronized (WANTED) {
      factor = WANTED.get(scene);
    }
    if (factor == null) {
      return;
    }
    // The stretch minus one is written, so a factor of 4 writes 3 and a factor of 1 or less writes
    // 0.
    span = Math.max(1, Math.min(MAX_STRETCH, factor.applyAsInt(clock))) - 1;
    spanAt = clock;
    spanScene = scene;
    try {
      // Only raises the field, never lowers it, so a longer length already there is kept.
      if (lengthField.getInt(ui) < span) {
        lengthField.setInt(ui, span);
      }
    } catch (ReflectiveOperationException | RuntimeException e) {
      lengthField = null;
      warn(e);
    }
  }

  /**
   * Keeps the tick length held each client tick while the shown scene still wants slow motion and
   * is at the tick the span was asked for, or one past it; otherwise lets the span go.
   */
  @SubscribeEvent
  public static void onClientTick(ClientTickEvent.Post event) {
    if (spanScene == null) {
      return;
    }
    if (!(Minecraft.getInstance().screen instanceof PonderUI ui)) {
      return;
    }
    PonderScene scene = ui.getActiveScene();
    if (scene != spanScene || lengthField == null) {
      return;
    }
    boolean wanted;
    synchronized (WANTED) {
      wanted = WANTED.containsKey(scene);
    }
    // Lets the span go once the factor is removed or the scene leaves the asked tick, such as
    // after a rewind or two ticks on; the next apply sets it again.
    if (!wanted || scene.getCurrentTime() < spanAt || scene.getCurrentTime() > spanAt + 1) {
      spanScene = null;
      return;
    }
    try {
      if (lengthField.getInt(ui) < span) {
        lengthField.setInt(ui, span);
      }
    } catch (ReflectiveOperationException | RuntimeException e) {
      lengthField = null;
      warn(e);
    }
  }

  /**
   * A factor that ramps smoothly from 1 up to {@code peak} between {@code from} and {@code rise},
   * holds it until {@code fall}, and eases back to 1 by {@code to}; outside that it is 1.
   */
  public static IntUnaryOperator ramp(int from, int rise, int fall, int to, int peak) {
    // With from 0, rise 10, fall 20, to 30 and peak 5: clock 5 gives smooth 0.5 and 1 + 4 × 0.5 =
    // 3, clocks 10 to 19 give 5, clock 25 gives 3, and clock 30 or later gives 1.
    return clock -> {
      double into;
      if (clock < from || clock >= to) {
        into = 0;
      } else if (clock < rise) {
        into = smooth((clock - from) / (double) (rise - from));
      } else if (clock < fall) {
        into = 1;
      } else {
        into = 1 - smooth((clock - fall) / (double) (to - fall));
      }
      return stretch(1 + (peak - 1.0) * into);
    };
  }

  /**
   * Smoothstep 3c² − 2c³ of the clamped input, giving 0 at 0, 0.5 at 0.5 and 1 at 1, flat at both
   * ends so the speed changes gently.
   */
  private static double smooth(double u) {
    double c = Math.max(0, Math.min(1, u));
    return c * c * (3 - 2 * c);
  }
}
