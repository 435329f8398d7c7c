/*
 * Holds one projector's display configuration: render style, layout, motion, volume size, several
 * tuning values and on/off flags, and converts it to and from an NBT compound. Every numeric
 * setter clamps into a fixed range and every enum or string setter replaces null with a default,
 * so an instance never holds null or out-of-range values. load builds a fresh instance and routes
 * each stored value through those same setters, so values read from a tag are clamped too, and
 * absent keys keep the field defaults. save writes every field each time, so a save followed by
 * load restores the same state.
 */
package com.alsator.holomk3;

import net.minecraft.nbt.CompoundTag;

/**
 * Per-projector settings for the Mk3 holoformer.
 *
 * @remarks
 * Stored in the block entity.
 */
public class HoloMk3Settings {
    /**
     * Styles are saved by constant name, so renaming a constant makes older tags fall back to
     * VECTOR, while reordering only changes the cycle order of next.
     */
    public enum Style {
        VECTOR("Vector"),
        PARTICLE("Particle"),
        SLICE("Slice"),
        SOLID("Solid"),
        PRISM("Prism");

        private final String displayName;

        Style(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        /**
         * Wraps past the last constant, so PRISM.next() is VECTOR.
         */
        public Style next() {
            return values()[(ordinal() + 1) % values().length];
        }
    }

    public enum Layout {
        TANK("Tank"),
        ARRAY("Array");

        private final String displayName;

        Layout(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        /**
         * With two constants this simply toggles between TANK and ARRAY.
         */
        public Layout next() {
            return values()[(ordinal() + 1) % values().length];
        }
    }

    public enum Motion {
        FIXED("Fixed"),
        /**
         * The display text differs from the constant name here; only the name BILLBOARD is
         * persisted.
         */
        BILLBOARD("Face me"),
        SPIN("Spin");

        private final String displayName;

        Motion(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public Motion next() {
            return values()[(ordinal() + 1) % values().length];
        }
    }

    /**
     * Shared bounds for all three volume setters, in blocks.
     */
    public static final float MIN_EXTENT = 1.0f;
    public static final float MAX_EXTENT = 12.0f;
    /**
     * Bounds for laneLimit; setLaneLimit clamps into 1..8.
     */
    public static final int MIN_LANES = 1;
    public static final int MAX_LANES = 8;

    private Style style = Style.VECTOR;
    private Layout layout = Layout.TANK;
    private Motion motion = Motion.FIXED;
    /**
     * Kept in 0..4 by setSpinSpeed.
     */
    private float spinSpeed = 0.35f;

    // Volume dimensions, in blocks.
    private float volumeWidth = 3.2f;
    private float volumeHeight = 2.2f;
    private float volumeDepth = 2.0f;

    /**
     * Kept in 0..6 by setLift.
     */
    private float lift = 0.6f;
    private int laneLimit = 4;
    /**
     * The setters keep sweepSeconds in 0..60, depthCue in 0..1 and glow in 0.1..1.5.
     */
    private float sweepSeconds = 7.0f;
    private float depthCue = 0.62f;
    private float glow = 0.85f;

    private boolean graticule = true;
    private boolean callouts = true;
    private boolean cone = true;
    private boolean floorShadows = true;
    private boolean shaderPath = false;

    /**
     * Never null: both the setter and load map null to an empty string.
     */
    private String focusChannelId = "";

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        // Null falls back to the same value the field starts with, and load relies on this.
        this.style = style == null ? Style.VECTOR : style;
    }

    public void cycleStyle() {
        // Repeated calls visit all five styles and then return to the first.
        style = style.next();
    }

    public Layout getLayout() {
        return layout;
    }

    public void setLayout(Layout layout) {
        this.layout = layout == null ? Layout.TANK : layout;
    }

    public Motion getMotion() {
        return motion;
    }

    public void setMotion(Motion motion) {
        this.motion = motion == null ? Motion.FIXED : motion;
    }

    public float getSpinSpeed() {
        return spinSpeed;
    }

    public void setSpinSpeed(float spinSpeed) {
        this.spinSpeed = clamp(spinSpeed, 0f, 4f);
    }

    public float getVolumeWidth() {
        return volumeWidth;
    }

    public void setVolumeWidth(float volumeWidth) {
        this.volumeWidth = clamp(volumeWidth, MIN_EXTENT, MAX_EXTENT);
    }

    public float getVolumeHeight() {
        return volumeHeight;
    }

    public void setVolumeHeight(float volumeHeight) {
        this.volumeHeight = clamp(volumeHeight, MIN_EXTENT, MAX_EXTENT);
    }

    public float getVolumeDepth() {
        return volumeDepth;
    }

    public void setVolumeDepth(float volumeDepth) {
        this.volumeDepth = clamp(volumeDepth, MIN_EXTENT, MAX_EXTENT);
    }

    public float getLift() {
        return lift;
    }

    public void setLift(float lift) {
        this.lift = clamp(lift, 0f, 6f);
    }

    public int getLaneLimit() {
        return laneLimit;
    }

    public void setLaneLimit(int laneLimit) {
        // The int is widened to float for clamp and cast back, which is exact within 1..8; 12
        // becomes 8 and -3 becomes 1.
        this.laneLimit = (int) clamp(laneLimit, MIN_LANES, MAX_LANES);
    }

    public float getSweepSeconds() {
        return sweepSeconds;
    }

    public void setSweepSeconds(float sweepSeconds) {
        // Zero is allowed here, unlike the volume extents, whose lower bound is MIN_EXTENT.
        this.sweepSeconds = clamp(sweepSeconds, 0f, 60f);
    }

    public float getDepthCue() {
        return depthCue;
    }

    public void setDepthCue(float depthCue) {
        this.depthCue = clamp(depthCue, 0f, 1f);
    }

    public float getGlow() {
        return glow;
    }

    public void setGlow(float glow) {
        // The lower bound is 0.1, not 0, so glow can never be set to zero.
        this.glow = clamp(glow, 0.1f, 1.5f);
    }

    public boolean isGraticule() {
        return graticule;
    }

    public void setGraticule(boolean graticule) {
        this.graticule = graticule;
    }

    public boolean isCallouts() {
        return callouts;
    }

    public void setCallouts(boolean callouts) {
        this.callouts = callouts;
    }

    public boolean isCone() {
        return cone;
    }

    public void setCone(boolean cone) {
        this.cone = cone;
    }

    public boolean isFloorShadows() {
        return floorShadows;
    }

    public void setFloorShadows(boolean floorShadows) {
        this.floorShadows = floorShadows;
    }

    public boolean isShaderPath() {
        return shaderPath;
    }

    public void setShaderPath(boolean shaderPath) {
        this.shaderPath = shaderPath;
    }

    public String getFocusChannelId() {
        return focusChannelId;
    }

    public void setFocusChannelId(String focusChannelId) {
        this.focusChannelId = focusChannelId == null ? "" : focusChannelId;
    }

    /**
     * Non-finite input goes to the lower bound, not the nearest one: NaN or +Infinity for width
     * gives 1.0, while 15 gives 12 and 0.5 gives 1.
     */
    private static float clamp(float value, float min, float max) {
        if (!Float.isFinite(value)) {
            return min;
        }
        return value < min ? min : Math.min(value, max);
    }

    /**
     * The key names here must match the ones read in load; a key written under another name is
     * ignored there and its field keeps its default.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Style", style.name());
        tag.putString("Layout", layout.name());
        tag.putString("Motion", motion.name());
        tag.putFloat("SpinSpeed", spinSpeed);
        tag.putFloat("VolW", volumeWidth);
        tag.putFloat("VolH", volumeHeight);
        tag.putFloat("VolD", volumeDepth);
        tag.putFloat("Lift", lift);
        tag.putInt("LaneLimit", laneLimit);
        tag.putFloat("SweepSeconds", sweepSeconds);
        tag.putFloat("DepthCue", depthCue);
        tag.putFloat("Glow", glow);
        tag.putBoolean("Graticule", graticule);
        tag.putBoolean("Callouts", callouts);
        tag.putBoolean("Cone", cone);
        tag.putBoolean("FloorShadows", floorShadows);
        tag.putBoolean("ShaderPath", shaderPath);
        tag.putString("FocusChannel", focusChannelId);
        return tag;
    }

    public static HoloMk3Settings load(CompoundTag tag) {
        HoloMk3Settings settings = new HoloMk3Settings();
        // A missing or unrecognized name ends at the given fallback through enumOr rather than
        // failing.
        settings.setStyle(enumOr(Style.class, tag.getString("Style"), Style.VECTOR));
        settings.setLayout(enumOr(Layout.class, tag.getString("Layout"), Layout.TANK));
        settings.setMotion(enumOr(Motion.class, tag.getString("Motion"), Motion.FIXED));
        // The contains checks keep field defaults for absent keys instead of using whatever
        // getFloat or getBoolean returns for a missing key.
        if (tag.contains("SpinSpeed")) {
            settings.setSpinSpeed(tag.getFloat("SpinSpeed"));
        }
        if (tag.contains("VolW")) {
            settings.setVolumeWidth(tag.getFloat("VolW"));
        }
        if (tag.contains("VolH")) {
            settings.setVolumeHeight(tag.getFloat("VolH"));
        }
        if (tag.contains("VolD")) {
            settings.setVolumeDepth(tag.getFloat("VolD"));
        }
        if (tag.contains("Lift")) {
            settings.setLift(tag.getFloat("Lift"));
        }
        if (tag.contains("LaneLimit")) {
            settings.setLaneLimit(tag.getInt("LaneLimit"));
        }
        if (tag.contains("SweepSeconds")) {
            settings.setSweepSeconds(tag.getFloat("SweepSeconds"));
        }
        if (tag.contains("DepthCue")) {
            settings.setDepthCue(tag.getFloat("DepthCue"));
        }
        if (tag.contains("Glow")) {
            settings.setGlow(tag.getFloat("Glow"));
        }
        if (tag.contains("Graticule")) {
            settings.setGraticule(tag.getBoolean("Graticule"));
        }
        if (tag.contains("Callouts")) {
            settings.setCallouts(tag.getBoolean("Callouts"));
        }
        if (tag.contains("Cone")) {
            settings.setCone(tag.getBoolean("Cone"));
        }
        if (tag.contains("FloorShadows")) {
            settings.setFloorShadows(tag.getBoolean("FloorShadows"));
        }
        if (tag.contains("ShaderPath")) {
            settings.setShaderPath(tag.getBoolean("ShaderPath"));
        }
        // Read without a contains check; setFocusChannelId turns a null result into an empty
        // string.
        settings.setFocusChannelId(tag.getString("FocusChannel"));
        return settings;
    }

    /**
     * Matching is on the exact, case-sensitive constant name: SOLID resolves, but the display name
     * Solid gives the fallback, as do null and empty names, which skip valueOf entirely.
     */
    private static <E extends Enum<E>> E enumOr(Class<E> type, String name, E fallback) {
        if (name == null || name.isEmpty()) {
            return fallback;
        }
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException ex) {
            return fallback;
        }
    }
}
