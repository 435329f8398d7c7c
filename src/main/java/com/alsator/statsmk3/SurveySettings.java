/*
 * Holds the survey page's camera and filter state: orientation, zoom, an optional look-at centre,
 * an optional Y slice, a focus, a hidden list and a pin. Unset values are shown as NaN or
 * Long.MIN_VALUE sentinels. save omits the keys for unset centre, slice and pin values, and load
 * turns missing, non-finite or out-of-range values back into those sentinels or into defaults.
 * Mk3Settings calls save and load on the shared "Mk3" compound, and copyFrom and frames let
 * callers copy a view and compare two views.
 */
package com.alsator.statsmk3;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * The survey panel's view state, saved as a sub-compound. This class only
 * stores and clamps the values.
 */
public final class SurveySettings {
    static final String TAG = "Survey";

    public static final float DEFAULT_YAW = 32f, DEFAULT_PITCH = 30f;
    public static final float MIN_ZOOM = 0.5f, MAX_ZOOM = 12f;
    /** Largest accepted |x| / |z| of a loaded centre. */
    static final float MAX_COORD = 30_000_000f;
    /** Accepted Y range for a loaded centre and slice band. */
    static final float MIN_Y = -2048f, MAX_Y = 2048f;
    /** Length caps for the loaded focus and hidden strings. */
    static final int MAX_TARGET = 128, MAX_HIDDEN = 1024;

    public float yaw = DEFAULT_YAW;
    public float pitch = DEFAULT_PITCH;
    public float zoom = 1f;
    /** Look-at centre in world coords; NaN = unset. */
    public float cx = Float.NaN, cy = Float.NaN, cz = Float.NaN;
    /** Slice band on the Y axis (blocks); NaN/NaN = off. */
    public float sliceLo = Float.NaN, sliceHi = Float.NaN;
    /** Focus target; empty when unfocused. */
    public String focus = "";
    /** Hidden entries as a string; empty = nothing hidden. */
    public String hidden = "";
    /** Pinned entry; {@code Long.MIN_VALUE} = no pin. */
    public long pin = Long.MIN_VALUE;

    /**
     * isFinite treats NaN and infinities alike, so a centre or slice counts as set only when every
     * part is a finite number.
     */
    public boolean hasCentre() { return Float.isFinite(cx) && Float.isFinite(cy) && Float.isFinite(cz); }
    public boolean hasSlice() { return Float.isFinite(sliceLo) && Float.isFinite(sliceHi); }

    /**
     * All fields are copied, the pin included. The strings are immutable, so sharing them needs no
     * deeper copy.
     */
    public void copyFrom(SurveySettings o) {
        yaw = o.yaw; pitch = o.pitch; zoom = o.zoom;
        cx = o.cx; cy = o.cy; cz = o.cz;
        sliceLo = o.sliceLo; sliceHi = o.sliceHi;
        focus = o.focus;
        hidden = o.hidden;
        pin = o.pin;
    }

    /** True when both settings frame the same view; the pin is not compared. */
    public boolean frames(SurveySettings o) {
        // Floats are compared with a 0.001 tolerance, and NaN only matches NaN. The strings must
        // be exactly equal.
        return same(yaw, o.yaw) && same(pitch, o.pitch) && same(zoom, o.zoom)
            && same(cx, o.cx) && same(cy, o.cy) && same(cz, o.cz)
            && same(sliceLo, o.sliceLo) && same(sliceHi, o.sliceHi)
            && focus.equals(o.focus) && hidden.equals(o.hidden);
    }

    private static boolean same(float a, float b) {
        return Float.isNaN(a) ? Float.isNaN(b) : Math.abs(a - b) < 0.001f;
    }

    /**
     * Only the camera is reset. The slice, focus, hidden list and pin are left as they are.
     */
    public void resetView() {
        yaw = DEFAULT_YAW;
        pitch = DEFAULT_PITCH;
        zoom = 1f;
        cx = cy = cz = Float.NaN;
    }

    void save(CompoundTag into) {
        CompoundTag c = new CompoundTag();
        c.putFloat("Yaw", yaw);
        c.putFloat("Pitch", pitch);
        c.putFloat("Zoom", zoom);
        // An unset centre or slice writes no keys. load then reads the missing keys as NaN, so the
        // unset state survives a round trip.
        if (hasCentre()) { c.putFloat("Cx", cx); c.putFloat("Cy", cy); c.putFloat("Cz", cz); }
        if (hasSlice()) { c.putFloat("SliceLo", sliceLo); c.putFloat("SliceHi", sliceHi); }
        c.putString("Focus", focus);
        c.putString("Hidden", hidden);
        if (pin != Long.MIN_VALUE) c.putLong("Pin", pin);
        into.put(TAG, c);
    }

    void load(CompoundTag from) {
        // A missing "Survey" compound, or one with another tag type, leaves every field unchanged.
        if (!from.contains(TAG, Tag.TAG_COMPOUND)) return;
        CompoundTag c = from.getCompound(TAG);
        // Clamp values, and fall back to defaults for non-finite ones.
        float y = c.getFloat("Yaw");
        // Yaw is wrapped into the range 0 to 360 using doubles. For example, -30 becomes ((-30 %
        // 360) + 360) % 360 = 330, and 720 becomes 0.
        yaw = Float.isFinite(y) ? (float) (((y % 360d) + 360d) % 360d) : DEFAULT_YAW;
        float p = c.getFloat("Pitch");
        pitch = Float.isFinite(p) ? Math.max(0f, Math.min(90f, p)) : DEFAULT_PITCH;
        // A missing zoom reads as 1, and the result is clamped to MIN_ZOOM..MAX_ZOOM, so 20 loads
        // as 12.
        float z = c.contains("Zoom") ? c.getFloat("Zoom") : 1f;
        zoom = Float.isFinite(z) ? Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z)) : 1f;
        // A partial or out-of-range centre resets all three coordinates to unset.
        float fx = c.contains("Cx") ? c.getFloat("Cx") : Float.NaN;
        float fy = c.contains("Cy") ? c.getFloat("Cy") : Float.NaN;
        float fz = c.contains("Cz") ? c.getFloat("Cz") : Float.NaN;
        // All three coordinates must be present and finite, with x and z within MAX_COORD and y
        // within MIN_Y..MAX_Y. A Cy of 3000 therefore clears the whole centre.
        boolean okc = Float.isFinite(fx) && Float.isFinite(fy) && Float.isFinite(fz)
            && Math.abs(fx) <= MAX_COORD && Math.abs(fz) <= MAX_COORD
            && fy >= MIN_Y && fy <= MAX_Y;
        cx = okc ? fx : Float.NaN;
        cy = okc ? fy : Float.NaN;
        cz = okc ? fz : Float.NaN;
        float sl = c.contains("SliceLo") ? c.getFloat("SliceLo") : Float.NaN;
        float sh = c.contains("SliceHi") ? c.getFloat("SliceHi") : Float.NaN;
        // The band must also be ordered. A stored low of 10 with a high of 5 turns the slice off.
        boolean oks = Float.isFinite(sl) && Float.isFinite(sh)
            && sl >= MIN_Y && sh <= MAX_Y && sl <= sh;
        sliceLo = oks ? sl : Float.NaN;
        sliceHi = oks ? sh : Float.NaN;
        // Over-long strings are dropped rather than truncated.
        String f = c.getString("Focus");
        // Anything longer becomes "", not a shortened string.
        focus = f.length() > MAX_TARGET ? "" : f;
        String ha = c.getString("Hidden");
        hidden = ha.length() > MAX_HIDDEN ? "" : ha;
        // Long.MIN_VALUE is the no-pin sentinel, and save never writes a Pin key for it.
        pin = c.contains("Pin") ? c.getLong("Pin") : Long.MIN_VALUE;
    }
}
