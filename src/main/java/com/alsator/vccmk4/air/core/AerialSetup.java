/*
 * Holds a vessel's stored airframe settings: public vessel-wide fields plus maps of per-part
 * settings keyed by part id. Per-part values are immutable records whose compact constructors
 * replace null with a fallback and clamp numbers; their with-methods return a copy with one field
 * changed, which passes through the same clamps. Lookups return the stored entry or a default
 * supplied by the caller or the record, so absent entries mean default. The enums carry stored
 * keys and fall back on unknown keys or ordinals, and the static steppers walk the fixed cap
 * lists.
 */
package com.alsator.vccmk4.air.core;

import com.alsator.vccmk4.core.Channel;
import com.alsator.vccmk4.core.Control;
import com.alsator.vccmk4.core.Keymap;
import com.alsator.vccmk4.core.MachineAxis;
import com.alsator.vccmk4.core.PartInput;

import java.util.HashMap;
import java.util.Map;

/**
 * The stored airframe settings: vessel-wide options plus per-part engine, balloon,
 * surface, tool and lamp settings.
 */
public final class AerialSetup {

    // ── Caps and the steps the adjustable settings walk ───────────────────
    /** Power limits, percent. */
    public static final int[] LIMITS = {25, 50, 75, 100};
    /** Surface throw caps, degrees. */
    public static final int[] THROWS = {10, 15, 20, 30, 45};
    /** Degrees per step for a tool's throw. */
    public static final int TOOL_STEP = 5;
    /** Altitude-cap step. */
    public static final int CAP_STEP = 8;

    /** Every control slot, in editor order. */
    public static final java.util.List<Control> CONTROLS = java.util.List.of(
            Control.THROTTLE, Control.STEER, Control.LIFT, Control.BOOST, Control.TRIM,
            Control.SLIDE, Control.BEAM, Control.AUX_A, Control.AUX_B, Control.AUX_C, Control.AUX_D);

    /** What an engine is used for; unknown keys and ordinals fall back to AUTO. */
    public enum EngineJob {
        AUTO("auto"), PUSH("push"), LIFT("lift"), OFF("off");
        public final String key;
        EngineJob(String key) { this.key = key; }
        /**
         * Cycles through the constants in declaration order, wrapping from the last back to the
         * first.
         */
        public EngineJob next() { EngineJob[] v = values(); return v[(ordinal() + 1) % v.length]; }
        public static EngineJob byOrdinal(int i) { EngineJob[] v = values(); return i >= 0 && i < v.length ? v[i] : AUTO; }
        public static EngineJob byKey(String key) {
            for (EngineJob j : values()) if (j.key.equals(key)) return j;
            return AUTO;
        }
    }

    /** One engine's setting: its job, whether reverse is enabled, and its power
     *  limit in percent (clamped to LIMITS[0]..100). */
    public record Engine(EngineJob job, boolean reverse, int limit) {
        public static final Engine DEFAULT = new Engine(EngineJob.AUTO, true, 100);

        /**
         * The limit is clamped to [25, 100] but not snapped to a step: 10 becomes 25, 130 becomes
         * 100, and 60 stays 60.
         */
        public Engine {
            if (job == null) job = EngineJob.AUTO;
            limit = Math.max(LIMITS[0], Math.min(100, limit));
        }

        public Engine withJob(EngineJob v) { return new Engine(v, reverse, limit); }
        public Engine withReverse(boolean v) { return new Engine(job, v, limit); }
        public Engine withLimit(int v) { return new Engine(job, reverse, v); }
    }

    /** What a surface part is used as; unknown keys and ordinals fall back to OFF. */
    public enum SurfaceRole {
        OFF("off"), RUDDER("rudder"), ELEVATOR("elevator"), TOOL("tool");
        public final String key;
        SurfaceRole(String key) { this.key = key; }
        public SurfaceRole next() { SurfaceRole[] v = values(); return v[(ordinal() + 1) % v.length]; }
        public static SurfaceRole byOrdinal(int i) { SurfaceRole[] v = values(); return i >= 0 && i < v.length ? v[i] : OFF; }
        public static SurfaceRole byKey(String key) {
            for (SurfaceRole r : values()) if (r.key.equals(key)) return r;
            return OFF;
        }
    }

    /** One surface part: its role, its throw in degrees, its inversion, its input
     *  and whether it latches. TOOL throws clamp to 5..180 degrees; other roles
     *  clamp to the {@link #THROWS} range. */
    public record Surface(SurfaceRole role, int degrees, boolean invert, PartInput input, boolean latched) {
        public Surface {
            if (role == null) role = SurfaceRole.OFF;
            // A TOOL clamps to 5..180 and any other role to 10..45, so degrees 90 stays 90 as TOOL
            // but becomes 45 as RUDDER. Because withRole re-runs this clamp, changing a 90-degree
            // TOOL to RUDDER and back leaves 45.
            degrees = role == SurfaceRole.TOOL ? Math.max(5, Math.min(180, degrees))
                    : Math.max(THROWS[0], Math.min(THROWS[THROWS.length - 1], degrees));
            if (input == null) input = PartInput.OFF;
        }

        public Surface withRole(SurfaceRole v) { return new Surface(v, degrees, invert, input, latched); }
        public Surface withDegrees(int v) { return new Surface(role, v, invert, input, latched); }
        public Surface withInvert(boolean v) { return new Surface(role, degrees, v, input, latched); }
        public Surface withInput(PartInput v) { return new Surface(role, degrees, invert, v, latched); }
        public Surface withLatched(boolean v) { return new Surface(role, degrees, invert, input, v); }
    }

    /** A tool motor's setting: its input and its sanitised axis setting
     *  (SPRUNG when none is given). */
    public record Tool(PartInput input, MachineAxis.Setting setting) {
        public Tool {
            if (input == null) input = PartInput.OFF;
            // A given setting is passed through sane() before it is stored.
            setting = setting == null ? MachineAxis.Setting.SPRUNG : setting.sane();
        }

        public Tool withInput(PartInput v) { return new Tool(v, setting); }
        public Tool withSetting(MachineAxis.Setting v) { return new Tool(input, v); }
    }

    /** One lamp's setting: its job and whether it toggles. */
    public record Light(AirLight job, boolean toggle) {
        public Light {
            if (job == null) job = AirLight.OFF;
        }

        public Light withJob(AirLight v) { return new Light(v, toggle); }
        public Light withToggle(boolean v) { return new Light(job, v); }
    }

    // ── The model ────────────────────────────────────────────────────────
    /** The vessel's feel. */
    public Feel feel = Feel.STANDARD;

    /** What the vessel does with no pilot. */
    public LeaveMode leave = LeaveMode.ANCHOR;

    /** The nose's baseline heading setting. */
    public int noseTurn;
    /** True once the nose heading has been set. */
    public boolean noseSet;

    /** The stored trim, -1 … +1 in steps of 0.05 (see {@link #setTrim}). */
    public double trim;
    /** The altitude cap (NaN = none). */
    public double altitudeCap = Double.NaN;

    /** Whether the bell is on. */
    public boolean bell = true;

    /** The stored key bindings, starting from {@link #defaultKeys}. */
    public Keymap keymap = defaultKeys();

    /**
     * Each call builds a fresh keymap from Keymap.defaults. It binds lift up to jump and lift down
     * to AUX2, and binds Channel.NONE to brake plus and to AUX_A minus.
     */
    public static Keymap defaultKeys() {
        Keymap k = Keymap.defaults();
        k.setPlus(Control.LIFT, Channel.JUMP.id());    // jump = up
        k.setMinus(Control.LIFT, Channel.AUX2.id());   // AUX2 = down
        k.setPlus(Control.BRAKE, Channel.NONE.id());
        k.setMinus(Control.AUX_A, Channel.NONE.id());
        return k;
    }

    /** Per-engine settings by part id. */
    public final Map<Long, Engine> engines = new HashMap<>();
    /** Balloons opted out of being driven, by part id; absent means driven. */
    public final Map<Long, Boolean> balloonOff = new HashMap<>();
    /** Surface settings by part id. */
    public final Map<Long, Surface> surfaces = new HashMap<>();
    /** Tool-motor settings by part id. */
    public final Map<Long, Tool> tools = new HashMap<>();
    /** Lamp settings by part id. */
    public final Map<Long, Light> lights = new HashMap<>();

    public Engine engine(long part) { return engines.getOrDefault(part, Engine.DEFAULT); }

    /** Whether this balloon is driven; the default is driven. */
    public boolean balloonDriven(long part) {
        // A stored false acts the same as no entry; only a stored true stops the balloon being
        // driven.
        return !balloonOff.getOrDefault(part, false);
    }

    /** A surface's setting, or {@code shipped} when none is stored. */
    public Surface surface(long part, Surface shipped) {
        return surfaces.getOrDefault(part, shipped);
    }

    /** A tool motor's setting, or {@code neutral} when none is stored. */
    public Tool tool(long part, Tool neutral) {
        return tools.getOrDefault(part, neutral);
    }

    /** A lamp's setting, or {@code proposal} when none is stored. */
    public Light light(long part, Light proposal) {
        return lights.getOrDefault(part, proposal);
    }

    /** Sets the altitude cap: non-finite clears it, a finite value is rounded and
     *  clamped into [min, max]. */
    public void setCap(double v, double min, double max) {
        // The value is rounded before clamping. For example, v = 100.4 with range [16, 96] rounds
        // to 100 and clamps to 96; NaN or an infinite value clears the cap.
        altitudeCap = Double.isFinite(v) ? Math.max(min, Math.min(max, Math.round(v))) : Double.NaN;
    }

    /** Stores the trim clamped to -1 … 1 and rounded to steps of 0.05. */
    public void setTrim(double value) {
        // Clamps first and then rounds to a twentieth: 0.437 becomes round(8.74) / 20 = 0.45, and
        // 3 becomes 1.
        trim = Math.round(Math.max(-1, Math.min(1, value)) * 20d) / 20d;
    }

    // ── The editor's steppers (caps walk the fixed steps, never free values) ──
    public static int stepLimit(int current, int dir) { return step(LIMITS, current, dir); }
    /** Steps a surface throw: a tool moves by {@link #TOOL_STEP} degrees within
     *  5..180, other roles walk the {@link #THROWS} steps. */
    public static int stepThrow(SurfaceRole role, int current, int dir) {
        // A tool moves 5 degrees and stops at the ends: 178 stepped up gives 180, and 7 stepped
        // down gives 5.
        return role == SurfaceRole.TOOL
                ? Math.max(5, Math.min(180, current + (dir > 0 ? TOOL_STEP : -TOOL_STEP)))
                : step(THROWS, current, dir);
    }

    /**
     * A positive dir returns the first step above current, or the top step. Any other dir,
     * including 0, returns the last step below current, or the bottom step. So an off-list value
     * snaps to a neighbour: a limit of 60 steps up to 75 and down to 50.
     */
    private static int step(int[] steps, int current, int dir) {
        if (dir > 0) {
            for (int v : steps) if (v > current) return v;
            return steps[steps.length - 1];
        }
        for (int i = steps.length - 1; i >= 0; i--) if (steps[i] < current) return steps[i];
        return steps[0];
    }

    /** Forgets every per-part setting; vessel-wide options stay. */
    public void resetParts() {
        // Vessel-wide fields and the keymap are kept; every lookup afterwards returns its default.
        engines.clear();
        balloonOff.clear();
        surfaces.clear();
        tools.clear();
        lights.clear();
    }
}
