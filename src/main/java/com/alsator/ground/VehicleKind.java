/*
 * Sorts a vehicle's assembled parts into one of a fixed set of kinds, each carrying the noun used
 * in display text. classify applies its rules in order, and byOrdinal recovers a kind from its
 * stored position.
 */
package com.alsator.ground;

import com.alsator.vccmk4.core.SteerPreset;

/**
 * What kind of thing is on the frame, decided from the assembled parts.
 *
 * <p>Identity is a classification only: it changes no physics.</p>
 */
public enum VehicleKind {
	EMPTY("vehicle"),
	CAR("car"),
	TRUCK("truck"),
	FORKLIFT("forklift"),
	TRACKED("tracked"),
	ARTICULATED("articulated"),
	ROAD_TRAIN("road train"),
	HOVER("hovercraft"),
	WORK("work vehicle");

	/** The word that follows "this is a ___". */
	public final String noun;

	VehicleKind(String noun) {
		this.noun = noun;
	}

	/**
	 * Classify from what was assembled.
	 *
	 * <p>Order is most-specific-mechanism first: a vehicle with trailers is a road
	 * train whatever else it has; steering preset is checked before wheel count.</p>
	 */
	public static VehicleKind classify(int axles, int wheels, int propellers,
											   SteerPreset preset, boolean articulated,
											   boolean lifting, int trailers, int machines) {
		// With no wheels only propellers matter, so 2 propellers and 0 wheels give HOVER, and none
		// of either gives EMPTY.
		if (wheels <= 0) return propellers > 0 ? HOVER : EMPTY;
		if (trailers > 0) return ROAD_TRAIN;
		if (articulated) return ARTICULATED;
		if (lifting) return HOVER;
		if (preset == SteerPreset.SKID) return TRACKED;
		if (preset == SteerPreset.REAR) return FORKLIFT;
		if (machines > 0) return WORK;
		// The last size test makes 6 wheels on 3 axles a CAR, while 8 wheels or 4 axles make a
		// TRUCK.
		return (axles >= 4 || wheels >= 8) ? TRUCK : CAR;
	}

	/** Anything out of range reads as a bare vehicle. */
	public static VehicleKind byOrdinal(int ordinal) {
		// The mapping follows declaration order, so reordering or inserting constants changes
		// which kind an earlier stored ordinal reads as.
		VehicleKind[] all = values();
		return ordinal >= 0 && ordinal < all.length ? all[ordinal] : EMPTY;
	}
}
