/*
 * Lists the book's sections in reading order; the declaration order fixes each section's 1-based
 * number and its colour slot in BookTokens.SECTION. Each constant carries a translation key
 * fragment, an optional creative section key and an icon item id, from which the name and hook
 * translation keys are built. ofCreativeKey maps a creative section back to its book section.
 */
package com.alsator.book.content;

import com.alsator.book.BookTokens;

/**
 * The sections of the manual, in reading order.
 */
public enum Section {

    BASICS("basics", null, "create_stats:students_manual"),
    STATS("stats", "stats", "create_stats:stats_display_mk3"),
    POWER("power", "power", "create_stats:power_meter"),
    MACHINES("machines", "machines", "create_stats:load_balancer"),
    TRANSPORT("transport", "transport", "create_stats:vcc_mk4"),
    HOME("home", "home", "create_stats:coffee_machine"),
    SECURITY("security", "security", "create_stats:tamper_sensor"),
    FAULTS("faults", null, "create_stats:klaxon_alarm");

    /** Key of the section's translation strings. */
    private final String key;
    /** The creative section carrying the section, or null for the two sections that have none. */
    private final String creativeKey;
    private final String icon;

    Section(String key, String creativeKey, String icon) {
        this.key = key;
        this.creativeKey = creativeKey;
        this.icon = icon;
    }

    public int number() {
        // One-based, so BASICS is 1 and FAULTS is 8.
        return ordinal() + 1;
    }

    public String key() {
        return key;
    }

    public String creativeKey() {
        return creativeKey;
    }

    public String icon() {
        return icon;
    }

    public int colour() {
        // Indexed by declaration order, so BookTokens.SECTION needs one entry per constant and
        // reordering the constants changes which colour each section gets.
        return BookTokens.SECTION[ordinal()];
    }

    public String nameKey() {
        // Example: POWER gives "create_stats.book.section.power", and hookKey() gives that plus
        // ".hook".
        return "create_stats.book.section." + key;
    }

    public String hookKey() {
        return nameKey() + ".hook";
    }

    /** The section that keeps a creative section. */
    public static Section ofCreativeKey(String creative) {
        for (Section s : values()) {
            // BASICS and FAULTS never match here because their creative key is null; a null
            // argument throws NullPointerException.
            if (creative.equals(s.creativeKey)) return s;
        }
        throw new IllegalArgumentException("no book section for creative section " + creative);
    }
}
