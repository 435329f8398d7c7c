/*
 * Keeps a locker's four-digit keypad code with a strike count and a lockout deadline measured in
 * game ticks. offer checks an attempt against the code and counts wrong tries; the third one
 * starts a cooldown of LOCKOUT_TICKS from the given time. set and clear reset the strikes and the
 * lockout. Every time check uses the now the caller passes, so callers must pass the same tick
 * clock each time. save and load carry the three fields through NBT, and copy makes a separate
 * duplicate.
 */
package com.alsator.security;

import net.minecraft.nbt.CompoundTag;

/**
 * The code on a locker's keypad, and its strike count: three wrong tries and it
 * locks itself for a minute.
 */
public final class LockerCode {

    /** A code is this many digits. */
    public static final int DIGITS = 4;

    /** Wrong tries before the locker tamper-locks. */
    public static final int STRIKES = 3;

    /** One minute of cooldown after the strikes run out. */
    public static final int LOCKOUT_TICKS = 1200;

    /** What the locker says when a code is offered to it. */
    public enum Result {
        /** The code was right. The strike count is back to zero. */
        OPENED,
        /** Wrong, with tries left. */
        WRONG,
        /** Wrong, and that was the last of them. The locker is locked out. */
        TAMPER,
        /** Already locked out. Not counted, not answered - it does not hear you. */
        LOCKED_OUT,
        /** No code is set. There is nothing to check an offer against. */
        NO_CODE,
        /** Not four digits. Not an attempt either. */
        MALFORMED
    }

    /**
     * An empty string means no code is set; isSet and offer test for emptiness, not null.
     */
    private String code = "";
    private int strikes;
    /**
     * Long.MIN_VALUE means no lockout: no tick count is below it, so lockedOut is false for any
     * now.
     */
    private long lockedUntil = Long.MIN_VALUE;

    /** A four-character string of digits, and nothing else. */
    public static boolean wellFormed(String s) {
        if (s == null || s.length() != DIGITS) return false;
        for (int i = 0; i < DIGITS; i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') return false;
        }
        return true;
    }

    /** True while a code is on the locker at all. */
    public boolean isSet() {
        return !code.isEmpty();
    }

    /**
     * Sets the code, and clears the strikes and any lockout.
     *
     * @return whether {@code next} was well formed; a malformed code is refused
     *         and nothing changes. Clearing the code is a different thing: see
     *         {@link #clear()}.
     */
    public boolean set(String next) {
        if (!wellFormed(next)) return false;
        code = next;
        strikes = 0;
        lockedUntil = Long.MIN_VALUE;
        return true;
    }

    /** Removes the code, and the strikes and lockout with it. Not an attempt. */
    public void clear() {
        code = "";
        strikes = 0;
        lockedUntil = Long.MIN_VALUE;
    }

    /** True while the locker is deaf. */
    public boolean lockedOut(long now) {
        return now < lockedUntil;
    }

    /** Ticks left on the cooldown, or zero when there is none. */
    public int lockoutRemaining(long now) {
        // Here lockedUntil - now is positive, and it is capped at Integer.MAX_VALUE before the
        // cast; e.g. lockedUntil 1500 at now 400 gives 1100.
        return lockedOut(now) ? (int) Math.min(Integer.MAX_VALUE, lockedUntil - now) : 0;
    }

    public int strikes() {
        return strikes;
    }

    /**
     * A code offered to the locker.
     *
     * @return what the locker said, which is all it ever says
     */
    public Result offer(String attempt, long now) {
        // Order matters: a lockout is answered first, so no try during the cooldown, malformed or
        // not, adds a strike or opens it. NO_CODE and MALFORMED also leave the strikes untouched.
        if (lockedOut(now)) return Result.LOCKED_OUT;
        if (!isSet()) return Result.NO_CODE;
        if (!wellFormed(attempt)) return Result.MALFORMED;
        if (code.equals(attempt)) {
            strikes = 0;
            return Result.OPENED;
        }
        // Worked example: the first two wrong tries return WRONG with strikes at 1 and then 2. The
        // third reaches 3, resets strikes to 0 and sets lockedUntil to now + 1200, so a try at now
        // + 1199 is LOCKED_OUT and one at now + 1200 is heard again.
        strikes++;
        if (strikes >= STRIKES) {
            strikes = 0;
            lockedUntil = now + LOCKOUT_TICKS;
            return Result.TAMPER;
        }
        return Result.WRONG;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Code", code);
        tag.putInt("Strikes", strikes);
        tag.putLong("LockedUntil", lockedUntil);
        return tag;
    }

    public void load(CompoundTag tag) {
        code = tag.getString("Code");
        strikes = tag.getInt("Strikes");
        // A tag without LockedUntil loads as no lockout; missing Code and Strikes read as empty
        // and zero, so a bare tag loads as no code and no strikes.
        lockedUntil = tag.contains("LockedUntil") ? tag.getLong("LockedUntil") : Long.MIN_VALUE;
    }

    public LockerCode copy() {
        LockerCode out = new LockerCode();
        out.code = this.code;
        out.strikes = this.strikes;
        out.lockedUntil = this.lockedUntil;
        return out;
    }
}
