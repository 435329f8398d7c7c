package com.alsator.manual.render;

import com.alsator.manual.block.ManualBlock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;

/**
 * Pages planned blocks onto sheets. Blocks accumulate while they fit the page
 * height. A block that overflows is poured into the room left when it is
 * flexible, split when it is a long step or spec list, and otherwise carried
 * whole to a fresh sheet — or shipped alone on its own sheet when even an empty
 * one can't hold it.
 */
public final class ManualPaginator {

    /** Below this much room a {@link ManualBlock.Generated} block does not start on
     *  the current page but takes a fresh one whole. */
    private static final int GENERATED_MIN = 90;

    /**
     * Translation key used as the heading of the continuation part of a split block.
     */
    public static final String CONTINUED = "create_stats.manual.continued";

    private ManualPaginator() {}

    /** A block placed on a sheet at {@code offsetY}, given {@code height}. */
    public record Placed(ManualBlock block, int offsetY, int height) {}

    public record Sheet(List<Placed> placed) {
        public Sheet { placed = List.copyOf(placed); }
    }

    public static List<Sheet> paginate(Font font, int width, int height, List<ManualBlock> blocks) {
        List<Sheet> sheets = new ArrayList<>();
        List<Placed> current = new ArrayList<>();
        int cursor = 0;

        for (int i = 0; i < blocks.size(); i++) {
            ManualBlock block = blocks.get(i);
            int h = ManualBlockRenderer.measure(font, width, block);

            // Only Generated blocks return the sentinel, so this test singles them out before any
            // fit check.
            if (h >= ManualBlockRenderer.WHOLE_SHEET) {
                // Generated: it takes the rest of this sheet when at least
                // GENERATED_MIN is left, otherwise a whole fresh one.
                int room = height - cursor;
                // A generated block placed here takes all the room left; on a fresh sheet it takes
                // the full page height.
                if (room >= GENERATED_MIN) {
                    current.add(new Placed(block, cursor, room));
                } else {
                    cursor = flush(sheets, current, cursor);
                    current = new ArrayList<>();
                    current.add(new Placed(block, 0, height));
                }
                // A generated block owns its sheet: nothing else shares it.
                cursor = flush(sheets, current, cursor);
                current = new ArrayList<>();
                continue;
            }

            // Zero-height blocks such as a Ponder jump without scenes or an empty see-also are
            // dropped, not placed.
            if (h <= 0) continue; // a block of no height takes no place
            int remaining = height - cursor;
            if (h <= remaining) {
                // A heading never ends a sheet: when the block after it would not
                // fit in the space the heading leaves (less the gap), the
                // heading starts the next page.
                if (isHeadingLike(block)
                        && !followerFits(font, width, blocks, i, remaining - h)) {
                    cursor = flush(sheets, current, cursor);
                    current = new ArrayList<>();
                    remaining = height;
                }
                current.add(new Placed(block, cursor, h));
                // 7 pixels separate consecutive blocks; followerFits counts the same 7 against
                // the space a heading leaves.
                cursor += h + 7;
                continue;
            }

            // Does not fit the remaining space.
            int minH = ManualBlockRenderer.minHeight(font, width, block);
            // Requiring cursor > 0 means a flexible block is never squeezed on an empty page;
            // there it falls through to splitting or carrying.
            if (minH > 0 && remaining >= minH && cursor > 0) {
                // A flexible block whose floor fits this leftover space takes the
                // leftover and closes the sheet. Only ever reached from a
                // non-empty page.
                current.add(new Placed(block, cursor, remaining));
                cursor = flush(sheets, current, cursor);
                current = new ArrayList<>();
                continue;
            }
            List<ManualBlock> split = trySplit(font, width, block, remaining);
            if (split != null) {
                // Steps and spec rows move whole — never a row's text — and at
                // least the first two stay here; the tail opens the next page.
                ManualBlock head = split.get(0);
                current.add(new Placed(head, cursor, ManualBlockRenderer.measure(font, width, head)));
                cursor = flush(sheets, current, cursor);
                current = new ArrayList<>();
                // The list is copied, not edited in place, so the caller's list is untouched; the
                // tail then goes through the same checks, possibly splitting again.
                blocks = replaceTail(blocks, i, split.get(1)); // the tail takes index i
                i--;                                           // and is measured next
                continue;
            }
            // Unsplittable: carry it to a fresh page whole, or — if even an empty
            // page couldn't hold it — ship it alone on its own sheet.
            cursor = flush(sheets, current, cursor);
            current = new ArrayList<>();
            // A block taller than a whole page gets a sheet alone and overflows it; the cursor
            // stays 0 so the next block opens a fresh sheet.
            if (h > height) {
                sheets.add(new Sheet(List.of(new Placed(block, 0, h))));
            } else {
                current.add(new Placed(block, 0, h));
                cursor = h + 7;
            }
        }

        if (!current.isEmpty()) sheets.add(new Sheet(current));
        // An empty plan still yields one empty sheet, so callers can always index sheet 0.
        if (sheets.isEmpty()) sheets.add(new Sheet(List.of())); // always at least one sheet
        return sheets;
    }

    /**
     * Returns 0 so callers can reset the cursor in the same statement; the caller must also
     * replace the current list.
     */
    private static int flush(List<Sheet> sheets, List<Placed> current, int cursor) {
        if (!current.isEmpty()) sheets.add(new Sheet(current));
        return 0;
    }

    /** Hooks and headings should not be left dangling at the bottom of a sheet. */
    private static boolean isHeadingLike(ManualBlock block) {
        return block instanceof ManualBlock.Heading || block instanceof ManualBlock.Hook;
    }

    /** Whether the block after {@code index} seats in {@code space}, less the gap
     *  between blocks. The end of the plan and a generated block
     *  always count as fitting. */
    private static boolean followerFits(Font font, int width, List<ManualBlock> blocks,
                                        int index, int space) {
        if (index + 1 >= blocks.size()) return true;
        int next = ManualBlockRenderer.measure(font, width, blocks.get(index + 1));
        // Generated followers count as fitting because they find their own sheet anyway.
        return next >= ManualBlockRenderer.WHOLE_SHEET || next + 7 <= space;
    }

    // ── Splitting ────────────────────────────────────────────────────────────

    /**
     * Splits a {@link ManualBlock.Spec} or {@link ManualBlock.Steps} of more than
     * three rows into {@code [head, tail]}, the tail titled {@link #CONTINUED} —
     * or returns {@code null} when the block may not be split or either part
     * would keep fewer than two rows.
     */
    private static List<ManualBlock> trySplit(Font font, int width, ManualBlock block, int space) {
        int overhead; // height of the block with no rows
        if (block instanceof ManualBlock.Spec s) {
            if (s.rows().size() <= 3) return null;
            overhead = ManualBlockRenderer.measure(font, width, new ManualBlock.Spec(s.titleKey(), List.of()));
        } else if (block instanceof ManualBlock.Steps s) {
            if (s.keys().size() <= 3) return null;
            overhead = ManualBlockRenderer.measure(font, width, new ManualBlock.Steps(s.titleKey(), List.of()));
        } else {
            return null;
        }

        if (block instanceof ManualBlock.Spec s) {
            // Spec rows are all one height.
            int room = (space - overhead) / 11;
            // At least 2 rows must stay and at least 2 must move; e.g. 6 rows with room 5 refuses
            // the split to avoid a single orphan row.
            if (room < 2 || room >= s.rows().size() - 1) return null;
            return List.of(
                    new ManualBlock.Spec(s.titleKey(), s.rows().subList(0, room)),
                    new ManualBlock.Spec(CONTINUED, s.rows().subList(room, s.rows().size())));
        }

        ManualBlock.Steps s = (ManualBlock.Steps) block;
        int consumed = overhead, room = 0;
        while (room < s.keys().size()) {
            // Each step measured alone, without a heading.
            int stepHeight = ManualBlockRenderer.measure(
                    font, width, new ManualBlock.Steps(null, List.of(s.keys().get(room))));
            // Steps are added greedily until the next would overflow; each is measured with its
            // own 2-pixel gap.
            if (consumed + stepHeight > space) break;
            consumed += stepHeight;
            room++;
        }
        if (room < 2 || room >= s.keys().size() - 1) return null;
        return List.of(
                new ManualBlock.Steps(s.titleKey(), s.keys().subList(0, room)),
                new ManualBlock.Steps(CONTINUED, s.keys().subList(room, s.keys().size())));
    }

    private static List<ManualBlock> replaceTail(List<ManualBlock> blocks, int index, ManualBlock tail) {
        List<ManualBlock> copy = new ArrayList<>(blocks);
        copy.set(index, tail);
        return copy;
    }
}
