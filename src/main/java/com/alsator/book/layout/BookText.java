/*
 * Supplies the text pages are laid out with: strings looked up by key and formatted with
 * arguments, item display names, and a key's text flattened to one line.
 */
package com.alsator.book.layout;

/**
 * The wording the book's pages are laid out with.
 */
public interface BookText {

	/** The text for {@code key}, formatted with {@code args}. */
	String get(String key, Object... args);

	/**
	 * The text for {@code key} as one run: its line breaks become spaces.
	 */
	default String joined(String key, Object... args) {
		return get(key, args).replace('\n', ' ');
	}

	/** The display name of an item. */
	String itemName(String item);
}
