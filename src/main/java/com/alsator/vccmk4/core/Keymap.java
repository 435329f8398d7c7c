/*
 * Holds, for every Control, a plus key id, a minus key id and an inverted flag in three EnumMaps.
 * The constructor fills all three through reset, so lookups always find an entry. Setters clean
 * the ids through KeyIds.sane and enforce the axis-only rules for minus and inverted. The whole
 * map flattens to an int array of STRIDE entries per control in Control.values() order. fromInts
 * rebuilds from that array, and copy round-trips through it.
 */
package com.alsator.vccmk4.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The keyboard bindings for the controls, platform-free.
 *
 * <p>Each control holds one key id per direction and an inverted flag. Only axis
 * controls have a minus key or can be inverted.</p>
 */
public final class Keymap {

    /**
     * Per control the layout is plus, minus, then inverted as 0 or 1. The third offset has no
     * named constant and is written as 2.
     */
    public static final int STRIDE = 3;
    public static final int PLUS = 0;
    public static final int MINUS = 1;

    private final Map<Control, Integer> plus = new EnumMap<>(Control.class);
    private final Map<Control, Integer> minus = new EnumMap<>(Control.class);
    private final Map<Control, Boolean> inverted = new EnumMap<>(Control.class);

    public Keymap() {
        // Filling every control here is what keeps the unboxing in plus, minus and inverted from
        // hitting a missing entry.
        reset();
    }

    public static Keymap defaults() {
        return new Keymap();
    }

    public Keymap copy() {
        return fromInts(toInts());
    }

    public int plus(Control control) {
        return plus.get(control);
    }

    public int minus(Control control) {
        return minus.get(control);
    }

    public int key(Control control, int slot) {
        // Any slot other than MINUS reads the plus key.
        return slot == MINUS ? minus(control) : plus(control);
    }

    public boolean inverted(Control control) {
        return inverted.get(control);
    }

    public void setPlus(Control control, int rawId) {
        plus.put(control, KeyIds.sane(rawId));
    }

    /** Non-axis controls have no minus key, so their minus slot is held at NONE. */
    public void setMinus(Control control, int rawId) {
        minus.put(control, control.isAxis() ? KeyIds.sane(rawId) : KeyIds.NONE);
    }

    public void set(Control control, int slot, int rawId) {
        if (slot == MINUS) setMinus(control, rawId);
        else setPlus(control, rawId);
    }

    public void setInverted(Control control, boolean value) {
        // A non-axis control is always stored as not inverted, whatever value is passed.
        inverted.put(control, control.isAxis() && value);
    }

    public void reset() {
        for (Control c : Control.values()) {
            plus.put(c, c.defaultPlus());
            minus.put(c, c.defaultMinus());
            inverted.put(c, false);
        }
    }

    public boolean isDefault() {
        // Compared against a freshly built map through toInts, so the inverted flags count as well
        // as the keys.
        return Arrays.equals(toInts(), new Keymap().toInts());
    }

    /**
     * The control's value in -1..1 for the frame's held keys. Non-axis controls give
     * 0 or 1.
     */
    public double axis(Control control, HeldKeys keys) {
        double raw = 0;
        // Holding both keys on an axis cancels to 0. Example: plus held, minus not, inverted gives
        // -1.
        if (keys.has(plus.get(control))) raw += 1;
        if (keys.has(minus.get(control))) raw -= 1;
        // A non-axis control gives 1 only when the sum is positive, so a held minus key can only
        // pull it to 0.
        if (!control.isAxis()) return raw > 0 ? 1 : 0;
        return inverted.get(control) ? -raw : raw;
    }

    public boolean held(Control control, HeldKeys keys) {
        // Unlike axis, this is true when both keys are held, even though the axis reads 0 then.
        return keys.has(plus.get(control)) || keys.has(minus.get(control));
    }

    public boolean bound(Control control) {
        return plus.get(control) != KeyIds.NONE || minus.get(control) != KeyIds.NONE;
    }

    /** Every key id some control would consume, sorted and without repeats. */
    public int[] keysInUse() {
        TreeSet<Integer> out = new TreeSet<>();
        for (Control c : Control.values()) {
            // Unbound slots are left out. The TreeSet sorts the ids and drops the repeats of keys
            // shared by several controls.
            if (plus.get(c) != KeyIds.NONE) out.add(plus.get(c));
            if (minus.get(c) != KeyIds.NONE) out.add(minus.get(c));
        }
        return out.stream().mapToInt(Integer::intValue).toArray();
    }

    /** Where a single key is used. */
    public record Slot(Control control, int slot) {
    }

    public List<Slot> slotsOf(int keyId) {
        List<Slot> out = new ArrayList<>();
        // NONE would match every unbound slot, so it returns an empty list.
        if (keyId == KeyIds.NONE) return out;
        // Only controls in Control.DISPLAY are searched, and the result follows that list's order.
        // Both slots of one control can match.
        for (Control c : Control.DISPLAY) {
            if (plus.get(c) == keyId) out.add(new Slot(c, PLUS));
            if (minus.get(c) == keyId) out.add(new Slot(c, MINUS));
        }
        return out;
    }

    public int[] toInts() {
        Control[] all = Control.values();
        int[] out = new int[all.length * STRIDE];
        for (int i = 0; i < all.length; i++) {
            out[i * STRIDE + PLUS] = plus.get(all[i]);
            out[i * STRIDE + MINUS] = minus.get(all[i]);
            // The inverted flag is written as 1 or 0 at offset 2.
            out[i * STRIDE + 2] = inverted.get(all[i]) ? 1 : 0;
        }
        return out;
    }

    /** Controls the data has no words for keep their defaults; stale key ids become unbound. */
    public static Keymap fromInts(int[] raw) {
        Keymap out = new Keymap();
        if (raw == null) return out;
        Control[] all = Control.values();
        // Reading stops at the first control without a full stride. Example: 7 ints with STRIDE 3
        // read two controls, and the rest keep their defaults. Values pass through the setters, so
        // bad ids become NONE and axis rules apply.
        for (int i = 0; i < all.length && raw.length >= (i + 1) * STRIDE; i++) {
            out.setPlus(all[i], raw[i * STRIDE + PLUS]);
            out.setMinus(all[i], raw[i * STRIDE + MINUS]);
            out.setInverted(all[i], raw[i * STRIDE + 2] != 0);
        }
        return out;
    }
}
