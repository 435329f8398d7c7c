/*
 * Turns a coupler face's FE direction into three modes whose predicates pair up: in each direction
 * exactly one side receives and the other gives, and OFF does neither. next() toggles between the
 * two directions. click() adds the shift-to-off and off-to-on rules on top of next(). byOrdinal
 * decodes stored ordinals, and getSerializedName supplies the lowercase names that
 * StringRepresentable asks for.
 */
package com.alsator.power;

import net.minecraft.util.StringRepresentable;

import org.jetbrains.annotations.NotNull;

/**
 * Per-face power policy of a Power Coupler: which way FE crosses between the seam and the grid,
 * or neither.
 */
public enum PowerCouplerMode implements StringRepresentable {

	/** The seam receives and the grid gives. */
	PULL("pull"),
	/** The grid receives and the seam gives. */
	PUSH("push"),
	/** A disabled port: neither side receives or gives. */
	OFF("off");

	private final String serialized;

	PowerCouplerMode(String serialized) {
		this.serialized = serialized;
	}

	@NotNull @Override
	public String getSerializedName() {
		return this.serialized;
	}

	/** Whether the seam takes FE in. */
	public boolean seamReceives() { return this == PULL; }

	/** Whether the seam hands FE out. */
	public boolean seamGives() { return this == PUSH; }

	/** Whether the grid takes FE in. */
	public boolean gridReceives() { return this == PUSH; }

	/** Whether the grid hands FE out. */
	public boolean gridGives() { return this == PULL; }

	/** True for either direction, false when off. */
	public boolean isDirection() { return this != OFF; }

	/** The boundary's two directions only; {@link #OFF} is reachable through {@link #click} alone. */
	public PowerCouplerMode next() {
		// PUSH goes to PULL, and both PULL and OFF go to PUSH. click never reaches this while OFF,
		// because the OFF branch returns first.
		return this == PULL ? PUSH : PULL;
	}

	/**
	 * The face's next mode after the player clicks it: a normal click steps through the directions
	 * (PULL -> PUSH -> PULL), a shift-click switches off. While {@link #OFF}, any click turns the
	 * face back on in {@code current}'s direction.
	 *
	 * @param current    the direction to return to from OFF (null or OFF degrades to {@link #PULL})
	 * @param shiftClick whether the click carried shift
	 */
	public PowerCouplerMode click(PowerCouplerMode current, boolean shiftClick) {
		// Example: OFF.click(PUSH, false) gives PUSH, and OFF.click(OFF, true) gives PULL, so a
		// click on an OFF face always turns it on.
		PowerCouplerMode live = current == null || !current.isDirection() ? PULL : current;
		if (this == OFF) // turning back on
			return live;
		// Shift wins over stepping: PUSH.click(x, true) is OFF. While this is a direction, current
		// is never used.
		return shiftClick ? OFF : next();
	}

	/** Out-of-range ordinals fall back to {@link #PULL} rather than throwing. */
	public static PowerCouplerMode byOrdinal(int ordinal) {
		PowerCouplerMode[] all = values();
		// Example: byOrdinal(1) is PUSH, while byOrdinal(3) and byOrdinal(-1) both give PULL.
		return ordinal >= 0 && ordinal < all.length ? all[ordinal] : PULL;
	}
}
