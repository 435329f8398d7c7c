/*
 * Builds tooltip and drag-preview text for the crown map from a snapshot of a crown, without
 * touching the world. A Crown record bundles the crown's picks, state, board and law, and verdict
 * and judge feed it to the shared CrownPicks rules to learn what a click on a chunk would do. body
 * then turns a verdict into translation-keyed Lines, and problem, paint and reply reuse body for
 * single chunks, drags and server replies. Every key built by line is prefixed with KEY, and
 * numbers are formatted through CrownPlate.group.
 */
package com.alsator.chunkloader.map;

import com.alsator.chunkloader.core.CrownBoard;
import com.alsator.chunkloader.core.CrownLaw;
import com.alsator.chunkloader.core.CrownPicks;
import com.alsator.chunkloader.core.CrownRegion;
import com.alsator.chunkloader.core.CrownState;

import java.util.ArrayList;
import java.util.List;

/**
 * What the map says about its chunks.
 *
 * No string is built here: this produces lines that name a translation key and carry the
 * arguments to fill it in, built only from the crown's last known state.
 */
public final class CrownMapTooltip {

    /** White: what was asked about. */
    public static final int WHITE = 0xFFFFFFFF;
    /** Grey: the rest. */
    public static final int GREY = 0xFFAAAAAA;
    /** What went wrong. */
    public static final int RED = 0xFFFF5555;
    /** What a click will do. */
    public static final int ROSE = 0xFFFF7FA8;
    /** A pick at a dark station. */
    public static final int AMBER = 0xFFF6B64C;

    /** One line of text: a translation key, its arguments, and a colour. */
    public record Line(String key, List<Object> args, int colour) {
        public Line {
            // The arguments are copied into an unmodifiable list, so a Line does not change when
            // the caller's list does; List.copyOf rejects null elements, so no argument may be
            // null.
            args = List.copyOf(args);
        }
    }

    /**
     * Everything the tooltip needs to know about a crown: its own chunk, its picks, its state,
     * board and law, and who owns it.
     */
    public record Crown(
            int ownChunkX,
            int ownChunkZ,
            long[] picks,
            CrownState state,
            CrownBoard board,
            CrownLaw law,
            boolean viewerIsOwner,
            boolean ownerKnown,
            String ownerName) {
        /** How many of the picks are held. */
        public int held() {
            // The state's held count never exceeds the number of picks here; held chunks are the
            // first held() entries of picks.
            return Math.min(state.held(), picks.length);
        }

        /** Where a chunk sits among the picks, or -1. */
        public int indexOf(long point) {
            for (int i = 0; i < picks.length; i++) {
                if (picks[i] == point) {
                    return i;
                }
            }
            return -1;
        }

        /** Whether there are picks and every one of them is held. */
        public boolean allHeld() {
            // With no picks at all this is false, even though held() then equals picks.length.
            return held() > 0 && held() == picks.length;
        }

        /** Whether nothing is held and the station is not charging. */
        public boolean dark() {
            return held() == 0 && !CrownPlate.charging(state);
        }
    }

    private CrownMapTooltip() {
    }

    /**
     * Whether the crown's state lets it hold picks at all.
     */
    public static boolean mayHold(CrownState.Reason state) {
        // Only these three reasons allow holding; every other reason, such as a taken region,
        // makes the pick rules refuse.
        return state == CrownState.Reason.NONE
                || state == CrownState.Reason.NO_POWER
                || state == CrownState.Reason.SWITCHED_OFF;
    }

    public static CrownPicks.Verdict verdict(Crown crown, int chunkX, int chunkZ) {
        int index = crown.indexOf(CrownRegion.pack(chunkX, chunkZ));
        // The chunk counts as owned when it is among the picks, held or not; the held count passed
        // on is the total number of picks, queued ones included.
        return judge(crown, chunkX, chunkZ, index >= 0, crown.picks().length, crown.state().ownerTotal());
    }

    /**
     * The verdict of the shared pick rules for one chunk, with the pick counts given by the caller.
     */
    private static CrownPicks.Verdict judge(
            Crown crown, int chunkX, int chunkZ, boolean owned, int held, int ownerTotal) {
        // All tooltip verdicts go through CrownPicks.toggle with the snapshot's owner flags, board
        // carry and supply figures and the law, so the map is judged by the same Request as the
        // crown's own toggle.
        return CrownPicks.toggle(new CrownPicks.Request(
                crown.ownerKnown(), crown.viewerIsOwner(), mayHold(crown.state().reason()),
                crown.ownChunkX(), crown.ownChunkZ(),
                chunkX, chunkZ, owned,
                held, ownerTotal, crown.board().pickCarry(), crown.board().pickShortIn()),
                crown.law());
    }

    /**
     * The chunk's coordinates and the block range it covers.
     */
    public static List<Line> head(int chunkX, int chunkZ) {
        List<Line> lines = new ArrayList<>();
        lines.add(line("chunk", WHITE, chunkX, chunkZ));
        // A chunk covers 16 blocks per side; chunk -2 covers blocks -32 to -17.
        lines.add(line("range", GREY, chunkX * 16, chunkX * 16 + 15, chunkZ * 16, chunkZ * 16 + 15));
        return lines;
    }

    /** Everything that can be said about one chunk. */
    public static List<Line> lines(Crown crown, int chunkX, int chunkZ) {
        List<Line> result = head(chunkX, chunkZ);
        result.addAll(body(crown, verdict(crown, chunkX, chunkZ), chunkX, chunkZ));
        return result;
    }

    /**
     * What is said of a chunk for a given verdict.
     */
    public static List<Line> body(Crown crown, CrownPicks.Verdict verdict, int chunkX, int chunkZ) {
        CrownLaw law = crown.law();
        // Here held is the number of picks, queued ones included, not crown.held().
        int held = crown.picks().length;
        List<Line> lines = new ArrayList<>();
        switch (verdict) {
            case OWN_CHUNK -> {
                lines.add(line("own", WHITE));
                lines.add(line("own_held", GREY));
                lines.add(line("own_free", GREY));
            }
            case PICK -> {
                // The new pick would be number held plus one, priced by nextPrice at the current
                // pick count.
                lines.add(line("pick_price", GREY,
                        held + 1, law.maxPerStation(), group(law.nextPrice(held))));
                lines.add(line("draw_then", GREY, group(law.totalDraw(held + 1))));
                // A fully held crown is expected to hold the new pick at once, a dark one is
                // warned about, and otherwise the pick waits in the queue.
                if (crown.allHeld()) {
                    lines.add(line("pick_click", ROSE));
                } else if (crown.dark()) {
                    lines.add(line("pick_dark", AMBER));
                    lines.add(line("pick_dark_back", GREY,
                            held + 1, group(law.totalDraw(held + 1))));
                } else {
                    lines.add(line("pick_queued", GREY));
                    lines.add(line("pick_queued_click", ROSE));
                }
            }
            case DROP -> {
                int index = crown.indexOf(CrownRegion.pack(chunkX, chunkZ));
                int after = crown.held();
                // The chunk is held only if it sits among the first crown.held() picks; with 5
                // picks, 3 held and the chunk at index 4, the line reads waiting, 5 of 5.
                if (index >= 0 && index < after) {
                    lines.add(line("held", GREY, index + 1, held));
                    lines.add(line("drop_then", GREY,
                            group(law.totalDraw(after - 1)), group(law.nextPrice(after - 1))));
                } else {
                    lines.add(line("waiting", GREY, index + 1, held));
                }
                lines.add(line("drop_click", ROSE));
            }
            case NO_OWNER -> {
                lines.add(line("no_owner", RED));
                lines.add(line("no_owner_fix", GREY));
            }
            case OUTSIDE_REGION -> {
                lines.add(line("outside", RED, crown.state().regionX(), crown.state().regionZ()));
                lines.add(line("outside_fix", GREY,
                        CrownRegion.regionOf(chunkX), CrownRegion.regionOf(chunkZ)));
            }
            case STATION_FULL -> {
                lines.add(line("station_full", RED, law.maxPerStation()));
                lines.add(line("station_full_fix", GREY));
            }
            case PLAYER_FULL -> {
                lines.add(line("player_full", RED, law.maxPerPlayer()));
                lines.add(line("player_full_fix", GREY));
            }
            case NOT_OWNER -> {
                lines.add(line("not_owner", WHITE, crown.ownerName()));
                lines.add(line("not_owner_fix", GREY));
            }
            case BOARD_CARRY -> {
                CrownBoard board = crown.board();
                lines.add(line("board_carry", RED, group(board.carried())));
                lines.add(line("board_carry_need", RED,
                        held + 1, group(law.totalDraw(held + 1))));
                // One leg at 0 and the other at 1 gets its own advice.
                boolean plus = Math.min(board.legA(), board.legB()) == 0
                        && Math.max(board.legA(), board.legB()) == 1;
                lines.add(line(plus ? "board_carry_fix_hv" : "board_carry_fix", GREY));
            }
            case BOARD_SUPPLY -> {
                // The board's shortIn value is shown as a duration, in seconds or minutes.
                lines.add(line("board_supply", RED, duration(crown.board().shortIn())));
                lines.add(line("board_supply_fix", GREY));
            }
            case SABLE_PLOT -> {
                lines.add(line("sable_plot", RED));
                lines.add(line("sable_plot_fix", GREY));
            }
            case STATION_DARK_FOR_GOOD -> {
                CrownState state = crown.state();
                if (state.reason() == CrownState.Reason.REGION_TAKEN) {
                    long other = state.otherStation();
                    lines.add(line("blocked_region", RED));
                    // The other station is read as a packed long: the top 26 bits, the low 12 bits
                    // and the 26 bits in between, each sign-extended by the shifts.
                    lines.add(line("blocked_region_fix", GREY,
                            (int) (other >> 38), (int) ((other << 52) >> 52), (int) ((other << 26) >> 38)));
                } else if (state.reason() == CrownState.Reason.ON_SABLE) {
                    lines.add(line("blocked_sable", RED));
                    lines.add(line("blocked_sable_fix", GREY));
                } else {
                    lines.add(line("blocked_other", RED));
                    lines.add(line("blocked_other_fix", GREY));
                }
            }
        }
        return lines;
    }

    /** The first line said for a verdict, or a generic one when there is none. */
    public static Line problem(Crown crown, CrownPicks.Verdict verdict, int chunkX, int chunkZ) {
        // Any verdict without a case in body gives an empty list, so this falls back to the
        // generic blocked line.
        List<Line> lines = body(crown, verdict, chunkX, chunkZ);
        return lines.isEmpty() ? line("blocked_other", RED) : lines.get(0);
    }

    /**
     * What a drag over the given chunks will do: for a drop, the draw afterwards and what it
     * saves; for a pick, the price of the run up to the first chunk that would be refused, and
     * why that one is refused.
     */
    public static List<Line> paint(Crown crown, boolean drop, List<Long> chunks) {
        CrownLaw law = crown.law();
        List<Line> lines = new ArrayList<>();
        int span = chunks.size();
        if (drop) {
            // Counts the dragged chunks that are actually held; queued or unpicked chunks do not
            // change the draw.
            int listed = 0;
            for (long point : chunks) {
                int index = crown.indexOf(point);
                if (index >= 0 && index < crown.held()) {
                    listed++;
                }
            }
            int after = crown.held() - listed;
            // The draw once the held chunks of the drag are gone, and the difference to now.
            lines.add(line(span == 1 ? "paint_drop_one" : "paint_drop", WHITE, span));
            lines.add(line("drop_then", GREY,
                    group(law.totalDraw(after)), group(law.totalDraw(crown.held()) - law.totalDraw(after))));
            lines.add(line("paint_drop_release", ROSE));
            return lines;
        }

        int held = crown.picks().length;
        CrownPicks.Verdict verdict = null;
        // Each chunk is judged as if the ones before it had been picked; the run stops at the
        // first one that would not be.
        int picks = 0;
        long refused = 0;
        for (long point : chunks) {
            // Every dragged chunk is judged as not yet picked, with the pick and owner counts
            // raised by the picks already allowed in this run.
            CrownPicks.Verdict at = judge(crown, CrownRegion.x(point), CrownRegion.z(point), false,
                    held + picks, crown.state().ownerTotal() + picks);
            if (at != CrownPicks.Verdict.PICK) {
                verdict = at;
                refused = point;
                break;
            }
            picks++;
        }
        lines.add(line(span == 1 ? "paint_one" : "paint", WHITE, span));
        if (picks > 0) {
            // One pick reuses the single-chunk price; a run of 3 after 2 picks shows picks 3 to 5
            // and costs totalDraw(5) minus totalDraw(2).
            lines.add(picks == 1
                    ? line("pick_price", GREY, held + 1, law.maxPerStation(), group(law.nextPrice(held)))
                    : line("paint_price", GREY, held + 1, held + picks, law.maxPerStation(),
                            group(law.totalDraw(held + picks) - law.totalDraw(held))));
            lines.add(line("draw_then", GREY, group(law.totalDraw(held + picks))));
        }
        if (verdict != null) {
            List<Line> refusal = body(crown, verdict, CrownRegion.x(refused), CrownRegion.z(refused));
            // When part of the run goes through, only the refusal's first line is added; when none
            // does, the full explanation is.
            lines.addAll(picks > 0 ? refusal.subList(0, 1) : refusal);
        }
        if (picks > 0) {
            // A refused chunk gives the count of picks that would go through; otherwise the
            // wording depends on whether the crown is holding all its picks now.
            String finish = verdict != null ? "paint_release_some"
                    : crown.allHeld() ? "paint_release" : "paint_release_queue";
            lines.add(verdict != null ? line(finish, ROSE, picks) : line(finish, ROSE));
        }
        return lines;
    }

    /**
     * What to say when a sent pick or drop stopped at a verdict that changed nothing, or null
     * when it did not stop. For more than one chunk, the line also says how many went through.
     */
    public static Line reply(Crown crown, boolean drop, int chunks, List<CrownPicks.Verdict> verdicts, long point) {
        // No verdict, or a last verdict that changed something, means the request ran to its end
        // and there is nothing to report.
        if (verdicts.isEmpty() || verdicts.get(verdicts.size() - 1).changes()) {
            return null;
        }
        Line problem = problem(crown, verdicts.get(verdicts.size() - 1), CrownRegion.x(point), CrownRegion.z(point));
        if (chunks <= 1) {
            return problem;
        }
        // The last verdict is the one that stopped, so verdicts.size() - 1 went through; with 5
        // chunks sent and 3 verdicts, this reads 2 of 5, with the problem Line nested as an
        // argument.
        return line(drop ? "reply_some_drop" : "reply_some", WHITE, verdicts.size() - 1, chunks, problem);
    }

    /**
     * A time in ticks, as seconds, or as rounded minutes from a minute on.
     */
    public static Line duration(int ticks) {
        // Ticks become whole seconds at 20 per second, negatives counting as 0; from 60 seconds
        // on, minutes round to nearest, so 89 seconds give 1 and 90 give 2; these keys are full
        // keys, not under KEY.
        int seconds = Math.max(0, ticks) / 20;
        return seconds >= 60
                ? new Line("block.create_stats.spark_crown.minutes", List.of((seconds + 30) / 60), GREY)
                : new Line("block.create_stats.spark_crown.seconds", List.of(seconds), GREY);
    }

    /** One line under the map's translation keys. */
    public static Line line(String key, int colour, Object... args) {
        // The args are wrapped with List.of, which also rejects null elements.
        return new Line(KEY + key, List.of(args), colour);
    }

    private static String group(long value) {
        // All numbers in lines go through CrownPlate's grouping, so tooltips format them the same
        // way it does.
        return CrownPlate.group(value);
    }

    public static final String KEY = "gui.create_stats.crown_map.";
}
