/*
 * Names what a mug can hold, each with a lowercase serialized name; of maps coffee and milk flags
 * to one value, byOrdinal decodes a stored index, and the predicates sort drinkable, water and
 * cold kinds.
 */
package com.alsator.block;

import net.minecraft.util.StringRepresentable;

public enum MugContent implements StringRepresentable {
	EMPTY("empty"),
	COFFEE("coffee"),
	MILK("milk"),
	LATTE("latte"),
	SPRING_WATER("spring_water"),
	CHILLED_WATER("chilled_water"),
	SPARKLING_WATER("sparkling_water");

	private final String name;

	MugContent(String name) {
		this.name = name;
	}

	@Override
	public String getSerializedName() {
		return name;
	}

	public static MugContent of(boolean hasCoffee, boolean hasMilk) {
		if (hasCoffee && hasMilk) return LATTE;
		if (hasCoffee) return COFFEE;
		return hasMilk ? MILK : EMPTY;
	}

	/**
	 * An index outside 0..6, such as -1 or 7, yields EMPTY instead of throwing.
	 */
	public static MugContent byOrdinal(int ordinal) {
		MugContent[] contents = values();
		return ordinal < 0 || ordinal >= contents.length ? EMPTY : contents[ordinal];
	}

	public boolean isDrinkable() {
		return this != EMPTY;
	}

	public boolean isWater() {
		return switch (this) {
			case SPRING_WATER, CHILLED_WATER, SPARKLING_WATER -> true;
			default -> false;
		};
	}

	public boolean isCold() {
		return switch (this) {
			case CHILLED_WATER, SPARKLING_WATER -> true;
			default -> false;
		};
	}
}
