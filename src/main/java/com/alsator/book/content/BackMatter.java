/*
 * Defines the four closing sheets of the manual, all placed in the FAULTS section and grouped
 * under one group key. Each is built once, in its static field, through Sheet's builder, and all()
 * hands them to Book, which keeps this order inside the section. Text is given as translation
 * keys. The retired sheet's rows carry full namespaced item ids, the form Book.find compares a
 * query against.
 */
package com.alsator.book.content;

import java.util.List;

/**
 * The back of the book: the troubleshooting index, the glossary, the retired items and the A-Z
 * listing.
 */
public final class BackMatter {
    private BackMatter() {}

    /**
     * Shared group key for all four sheets.
     */
    private static final String BACK = "create_stats.book.group.at_the_back";

    /** Id of the troubleshooting index sheet. */
    public static final String INDEX_ID = "troubleshooting";

    /**
     * Unlike the other three, INDEX is not marked loose, and its hook key comes from
     * Section.FAULTS rather than a fixed string.
     */
    public static final Sheet INDEX = Sheet.of(INDEX_ID, Section.FAULTS)
            .group(BACK)
            .title("create_stats.book.index.title")
            .hook(Section.FAULTS.hookKey())
            .part(new Part.FaultIndex())
            .build();

    /** The words the book uses and what they mean. */
    public static final Sheet GLOSSARY = Sheet.of("glossary", Section.FAULTS)
            .group(BACK)
            .title("create_stats.book.glossary.title")
            .loose()
            .hook("create_stats.book.glossary.hook")
            .part(new Part.Terms(
                    "create_stats.book.part.terms",
                    List.of(
                            term("fe"),
                            term("fe_per_tick"),
                            new Part.Term(
                                    "create_stats.book.term.tick",
                                    "create_stats.book.term.tick.means",
                                    () -> new Object[] {20}),
                            term("rate"),
                            term("peak"),
                            term("supply"),
                            term("load"),
                            term("buffer"),
                            new Part.Term(
                                    "create_stats.book.term.comparator",
                                    "create_stats.book.term.comparator.means",
                                    () -> new Object[] {0, 15}),
                            term("display_link"),
                            term("goggles"),
                            term("ponder"),
                            term("wrench")),
                    true))
            .build();

    /** A glossary row whose word and meaning keys derive from {@code id}. */
    private static Part.Term term(String id) {
        // For example, term("fe") gives create_stats.book.term.fe and
        // create_stats.book.term.fe.means. The tick and comparator rows are built directly
        // instead, because they also pass a supplier of format arguments: 20 for the tick, and 0
        // and 15 for the comparator.
        return new Part.Term("create_stats.book.term." + id, "create_stats.book.term." + id + ".means");
    }

    /** Items that are no longer in the mod, each with a note. */
    public static final Sheet RETIRED = Sheet.of("retired", Section.FAULTS)
            .group(BACK)
            .title("create_stats.book.retired.title")
            .loose()
            .hook("create_stats.book.retired.hook")
            .part(new Part.Retired(List.of(
                    new Part.Unlisted("create_stats:stats_alarm", true, "create_stats.book.retired.stats_alarm"),
                    new Part.Unlisted("create_stats:stats_recorder", true, "create_stats.book.retired.stats_recorder"),
                    new Part.Unlisted("create_stats:memory_cog", true, "create_stats.book.retired.memory_cog"),
                    new Part.Unlisted("create_stats:flour", true, "create_stats.book.retired.flour"),
                    new Part.Unlisted("create_stats:suction_wand", false, "create_stats.book.retired.suction_wand"))))
            .build();

    /** The A-Z listing. */
    public static final Sheet A_TO_Z = Sheet.of("a_to_z", Section.FAULTS)
            .group(BACK)
            .title("create_stats.book.a_to_z.title")
            .loose()
            .hook("create_stats.book.a_to_z.hook")
            .part(new Part.AtoZ())
            .build();

    public static List<Sheet> all() {
        // This order becomes the order inside FAULTS, because Book's sort by section is stable and
        // keeps registration order within a section.
        return List.of(INDEX, GLOSSARY, RETIRED, A_TO_Z);
    }
}
