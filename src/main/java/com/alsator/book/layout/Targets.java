/*
 * Declares the single method through which an entry reports the keys it depends on.
 */
package com.alsator.book.layout;

import java.util.List;

/** The keys an entry depends on. */
interface Targets {
    List<String> targets();
}
