/*
 * Draws the job board rows and the ship sheet of a battle console onto the canvas `c`, reading
 * from the battle report `r` and the optional shape view `shape`. Job rows and done rows each
 * register a region through `hit`, with tooltip lines and an optional click action; clicking a job
 * calls `selectJob`, which toggles `selectedJob` and switches `page`. `boardPage` splits the width
 * between `shipSheet` and `plotBoard`. `shipSheet` picks a banner strip, a placeholder, or
 * `drawings`, which searches for a zoom and cell pooling that fit before drawing. The drawing code
 * shares the hover position `mx`/`my`, the `compact` flag and the `clip` rectangle, and sets
 * `clip` around its ship drawing calls, then clears it.
 */
package com.alsator.battle.console;

import com.alsator.battle.core.BattleReport;
import com.alsator.battle.core.BattleSystem;
import com.alsator.battle.core.GunState;
import com.alsator.battle.core.PlaceName;
import com.alsator.battle.core.Projection;
import com.alsator.battle.core.RefitRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * All layout is in pixel coordinates handed in by the caller; no method keeps its own layout
 * between calls beyond the fields below.
 */
public final class BridgeConsole {
    private final ConsoleHost host;

    /**
     * Report read by every drawing and text method here; none of them check it for null.
     */
    private BattleReport r;
    /**
     * Null means no projection is available: gunPlace falls back to the gun type and shipSheet
     * shows the placeholder.
     */
    @Nullable private ShapeView shape;

    private Page page;
    /**
     * Current time, compared against done.at() to give the age of a finished job.
     */
    private long clock;

    public enum Page {
        BOARD("board"),
        GUNS("guns"),
        SETUP("setup");

        /**
         * Short string tied to each page, set once in the constructor.
         */
        final String key;

        Page(String key) {
            this.key = key;
        }
    }

    /**
     * Key of the selected job, or null; jobs are matched by key equality, so jobs sharing a key
     * share the highlight.
     */
    @Nullable private String selectedJob;

    private ConsoleCanvas c;
    /**
     * Hover position, tested against row bounds to pick the hover tint.
     */
    private int mx;
    private int my;
    /**
     * When set, job rows use a 9-pixel line step and drawings drops the hits log and the frame
     * scale row.
     */
    private boolean compact;
    private final List<int[]> marks = new ArrayList<>();
    private boolean pickerOpen;

    /**
     * When non-null, the rectangle {left, top, right, bottom} that drawings sets around its ship
     * drawing calls; it is reset to null once they finish.
     */
    private int[] clip = null;

    /**
     * Lays out a job row as a 14-pixel number column at x, a verb-and-place block at textX, and an
     * optional needs block at needsX. With rowHeight 30 and compact off, step is 11 and baseY is
     * top + (30 - 8 - 11) / 2 = top + 5, so the two text lines sit at top + 5 and top + 16.
     */
    private void jobRow(JobBoard.Job job, boolean marked, int x, int textX, int needsX,
                        boolean showNeeds, int left, int right, int top, int rowHeight) {
        int ink = jobInk(job);
        boolean selected = job.key().equals(selectedJob);
        boolean hovered = mx >= left - 1 && mx < right + 1 && my >= top && my < top + rowHeight - 1;
        // The selected tint takes precedence over the hover tint; both cover one pixel past each
        // side and stop a pixel short of the next row.
        if (selected) {
            c.fill(left - 1, top, right + 1, top + rowHeight - 1, 0x55e7c21c);
        } else if (hovered) {
            c.fill(left - 1, top, right + 1, top + rowHeight - 1, 0x22ffffff);
        }

        String number = String.valueOf(job.number());
        int step = compact ? 9 : 11;
        int baseY = top + (rowHeight - 8 - step) / 2;
        // Centers the number in the 14-pixel column; a number wider than 14 keeps x because of the
        // max with zero.
        int numberX = x + Math.max(0, (14 - gw(number, 1)) / 2);
        grease(number, numberX, baseY + step / 2, ink, 1);

        int whatW = needsX - textX - 6;
        String verb = jobVerb(job).toUpperCase(Locale.ROOT);
        // Falls back to the short verb when the long one overflows; fitG still trims the short one
        // if it is too wide.
        if (gw(verb, 1) > whatW) {
            verb = jobShort(job).toUpperCase(Locale.ROOT);
        }
        grease(fitG(verb, whatW), textX, baseY, ink, 1);
        c.text(fit(jobWhere(job), needsX - textX - 6),
                textX, baseY + step, 0xff2a4a78);

        if (showNeeds) {
            String[] needLines = jobNeeds(job);
            // An empty first line means the job has no count, so the description moves up to
            // baseY.
            if (!needLines[0].isEmpty()) {
                grease(fitG(needLines[0], right - needsX), needsX, baseY, ink, 1);
            }
            c.text(fit(needLines[1], right - needsX), needsX,
                    baseY + (needLines[0].isEmpty() ? 0 : step), 0xff2a4a78);
        }

        if (marked) {
            greaseRing((left + right) / 2, top + rowHeight / 2 - 1,
                    (right - left) / 2 + 2, rowHeight / 2 + 1, 0xffce2e24, 2);
        }

        List<String> tip = new ArrayList<>();
        tip.add(jobVerb(job) + ": " + jobWhere(job));
        tip.add(jobSentence(job));
        // Gun and load jobs get the gun hint, matching selectJob, which sends those kinds to the
        // guns page.
        tip.add(tr(job.kind() == JobBoard.Kind.GUN || job.kind() == JobBoard.Kind.LOAD
                ? "jobs.click.gun" : "jobs.click.place"));
        hit(left - 1, top, right - left + 2, rowHeight - 1, () -> selectJob(job), tip);
    }

    /**
     * Draws one finished job on a single line centered in the row, then fills a 2-pixel band
     * through the text, 2 pixels wider on each side.
     */
    private void doneRow(JobBoard.Done done, int x, int textX, int needsX,
                         boolean showNeeds, int right, int top, int rowHeight) {
        String number = String.valueOf(done.number());
        int baseY = top + (rowHeight - 8) / 2;
        grease(number, x + Math.max(0, (14 - gw(number, 1)) / 2), baseY, 0xff242424, 1);
        String line = fitG(doneText(done).toUpperCase(Locale.ROOT), needsX - textX - 6);
        grease(line, textX, baseY, 0xff242424, 1);
        c.fill(textX - 2, baseY + 3, textX + gw(line, 1) + 2, baseY + 5, 0xff242424);
        // Age is clock minus the time stored on the done entry.
        String age = tr("jobs.done.ok", clockText(clock - done.at()));
        if (showNeeds) {
            grease(fitG(age, right - needsX), needsX, baseY, 0xff2c8a3e, 1);
        }
        // A null action makes this region tooltip-only.
        hit(textX - 2, top, right - textX, rowHeight - 1, null,
                List.of(doneText(done), tr("jobs.done.tip", age(clock - done.at()))));
    }

    /**
     * Clicking the selected job clears the selection and leaves the page as it is; any other job
     * becomes selected and picks the page for its kind.
     */
    private void selectJob(JobBoard.Job job) {
        selectedJob = job.key().equals(selectedJob) ? null : job.key();
        if (selectedJob == null) {
            return;
        }
        if (job.kind() == JobBoard.Kind.GUN || job.kind() == JobBoard.Kind.LOAD) {
            page = Page.GUNS;
            // Moving to the guns page also closes the picker.
            pickerOpen = false;
        } else {
            page = Page.BOARD;
        }
    }

    /**
     * For places, urgency 2 on a place starting with "B" reads as broken away. Otherwise the first
     * character picks the zone, and an empty place or an unknown letter reads as hull.
     */
    String jobVerb(JobBoard.Job job) {
        return switch (job.kind()) {
            case FIRE -> tr("jobs.fire");
            case LOAD -> tr("jobs.load");
            case GUN -> tr("jobs.gun." + GunState.byOrdinal(job.state()).key());
            case PLACE -> {
                if (job.urgency() == 2 && job.place().startsWith("B")) {
                    yield tr("jobs.place.broke_away");
                }
                char zone = job.place().isEmpty() ? ' ' : job.place().charAt(0);
                yield tr(zone == 'P' ? "jobs.place.propeller"
                        : zone == 'G' ? "jobs.place.gun"
                        : zone == 'E' ? "jobs.place.envelope" : "jobs.place.hull");
            }
        };
    }

    /**
     * Mirrors jobVerb key for key with a ".short" suffix; jobRow uses it when the long verb is too
     * wide, so the two must stay in step.
     */
    String jobShort(JobBoard.Job job) {
        return switch (job.kind()) {
            case FIRE -> tr("jobs.fire.short");
            case LOAD -> tr("jobs.load.short");
            case GUN -> tr("jobs.gun." + GunState.byOrdinal(job.state()).key() + ".short");
            case PLACE -> {
                if (job.urgency() == 2 && job.place().startsWith("B")) {
                    yield tr("jobs.place.broke_away.short");
                }
                char zone = job.place().isEmpty() ? ' ' : job.place().charAt(0);
                yield tr(zone == 'P' ? "jobs.place.propeller.short"
                        : zone == 'G' ? "jobs.place.gun.short"
                        : zone == 'E' ? "jobs.place.envelope.short" : "jobs.place.hull.short");
            }
        };
    }

    String jobWhere(JobBoard.Job job) {
        return switch (job.kind()) {
            case FIRE -> place(job.place());
            case LOAD, GUN -> tr("jobs.gun.where", gunName(job.gunId()), gunPlace(job.gunId()));
            // An urgent place job on the report's fire place gets the waiting wording; an empty
            // fire place never matches.
            case PLACE -> job.urgency() == 2 && !r.firePlace().isEmpty()
                    && job.place().equals(r.firePlace())
                    ? tr("jobs.place.wait", place(job.place()))
                    : place(job.place());
        };
    }

    /**
     * Returns two lines: a count, which may be empty when there is none, and a description. FIRE
     * shows "?" for a count of zero or less; LOAD shows no count for gun kind 1 and "1" otherwise;
     * GUN shows "1" only for the down and missing-drive states.
     */
    String[] jobNeeds(JobBoard.Job job) {
        return switch (job.kind()) {
            case FIRE -> new String[]{
                    job.count() > 0 ? String.valueOf(job.count()) : "?",
                    tr("jobs.fire.needs"),
            };
            case LOAD -> gunKind(job.gunId()) == 1
                    ? new String[]{"", tr("jobs.load.needs.auto")}
                    : new String[]{"1", tr("jobs.load.needs.big")};
            case GUN -> {
                GunState state = GunState.byOrdinal(job.state());
                String what = tr("jobs.gun.needs." + state.key());
                boolean needsPart = state == GunState.DOWN || state == GunState.NO_YAW_DRIVE
                        || state == GunState.NO_PITCH_DRIVE;
                yield new String[]{needsPart ? "1" : "", what};
            }
            case PLACE -> {
                // Places starting with "P" use propeller wording, and a count of exactly one picks
                // the singular key.
                String what = job.place().startsWith("P")
                        ? tr(job.count() == 1 ? "jobs.place.needs.prop" : "jobs.place.needs.props")
                        : tr(job.count() == 1 ? "jobs.place.needs.one" : "jobs.place.needs");
                yield new String[]{group(job.count()), what};
            }
        };
    }

    /**
     * With no packed position (negative) or no shape, names the gun by its kind clamped to 0..2.
     * Otherwise it splits the plan into thirds across and a band about the middle along: planW 30
     * maps x 0–9, 10–19 and 20–29 to files 0, 1 and 2, and planD 20 maps z below 9 to rank 0,
     * above 11 to rank 2, and 9–11 to rank 1.
     */
    String gunPlace(int gunId) {
        int packed = gunPacked(gunId);
        ShapeView frame = shape;
        if (packed < 0 || frame == null) {
            return tr("jobs.gun.type." + clampInt(gunKind(gunId), 0, 2));
        }
        int[] xz = frame.planCell(packed);
        // Width and height are floored at 1 so the division below cannot be by zero.
        int planW = Math.max(1, frame.frame().planW());
        int planD = Math.max(1, frame.frame().planH());
        int file = clampInt(xz[0] * 3 / planW, 0, 2);
        int rank = xz[1] < planD / 2 - 1 ? 0 : xz[1] > planD / 2 + 1 ? 2 : 1;
        // Compass names take rank before file, while ship names take file before rank.
        return r.ground()
                ? place(PlaceName.compass(rank, file, 1))
                : place(PlaceName.ship(file, rank, 1));
    }

    private String jobSentence(JobBoard.Job job) {
        return switch (job.kind()) {
            case FIRE -> tr("status.fire.hint");
            case LOAD, GUN -> {
                BattleReport.GunLine line = gunById(job.gunId());
                // The job can outlive its gun in the report, so a missing line gets the gone text.
                if (line == null) {
                    yield tr("jobs.gun.gone");
                }
                // A load job whose gun is not EMPTY gets the load tip; every other gun or load job
                // uses the gun's full sentence.
                yield job.kind() == JobBoard.Kind.LOAD && line.gunState() != GunState.EMPTY
                        ? tr("jobs.load.tip", line.name()) : sentence(line);
            }
            case PLACE -> tr("jobs.place.tip", "R" + job.placeId(), place(job.place()),
                    group(job.count()));
        };
    }

    String doneText(JobBoard.Done done) {
        return switch (done.kind()) {
            case FIRE -> tr("jobs.done.fire");
            case LOAD -> tr("jobs.done.load", gunName(done.gunId()));
            case GUN -> tr("jobs.done.gun", gunName(done.gunId()));
            case PLACE -> tr("jobs.done.place", place(done.place()));
        };
    }

    /** The gun's name from the report, or "G" plus its id when the report has no such gun. */
    private String gunName(int gunId) {
        BattleReport.GunLine line = gunById(gunId);
        return line == null ? "G" + gunId : line.name();
    }

    /**
     * A gun missing from the report counts as kind 2, so its load job shows a count of 1 and
     * gunPlace names type 2.
     */
    private int gunKind(int gunId) {
        BattleReport.GunLine line = gunById(gunId);
        return line == null ? 2 : line.kind();
    }

    /**
     * Splits into ship sheet and plot board only when the width is at least 470. The board takes
     * 47% clamped to 212..264: a width of 500 gives 235, and 600 gives 282, clamped to 264. An
     * 8-pixel gap separates the two.
     */
    private void boardPage(int x, int top, int right, int bottom) {
        boolean two = right - x >= 470;
        int sheetW = two ? clampInt((right - x) * 47 / 100, 212, 264) : 0;
        int splitGap = 8;
        int shipRight = two ? right - sheetW - splitGap : right;

        shipSheet(x, top, shipRight, bottom);

        if (two) {
            int boardX = shipRight + splitGap;
            plotBoard(boardX, top, right, bottom);
        }
    }

    private void shipSheet(int x, int top, int right, int bottom) {
        paper(x, top, right, bottom, true);
        int inset = 6;

        int left = x + inset;
        int innerRight = right - inset;
        // Ground frames show their size; ships show their name, or a generic title when the name
        // is empty.
        String title = r.ground() ? tr("frame.ground", r.groundSize())
                : r.shipName().isEmpty() ? tr("frame.ship") : r.shipName();
        String scaleNote = tr(r.ground() ? "sheet.north_up" : "sheet.profile");
        int noteW = host.width(scaleNote);

        // The scale note is shown only when it fits beside the upper-cased title with a 12-pixel
        // gap; otherwise the title gets the full width.
        boolean oneLine = host.width(title.toUpperCase(Locale.ROOT)) + noteW + 12
                <= innerRight - left;
        int titleWidth = innerRight - left - (oneLine ? noteW + 12 : 0);
        c.text(fit(title.toUpperCase(Locale.ROOT), titleWidth), left, top + 5, 0xff2a4a78);
        if (oneLine) {
            c.text(scaleNote, innerRight - noteW, top + 5, 0xff6f86a6);
        }
        c.fill(left - 1, top + 15, innerRight + 1, top + 16, 0xff2a4a78);
        int contentTop = top + 19;

        // The strip is shown only for a positive banner value that RefitRules.banner accepts;
        // content then starts 4 pixels below the strip.
        if (r.banner() > 0 && RefitRules.banner(r.banner(), true)) {
            contentTop = noteStrip(left, contentTop, innerRight) + 4;
        }

        // Without a reference or a shape there is nothing to project, so a placeholder is drawn
        // instead.
        if (!r.hasReference() || shape == null) {
            emptySheet(left, contentTop, innerRight, bottom - 6);
        } else {
            drawings(left, contentTop, innerRight, bottom - 5);
        }

        // Drawn last so it lies over everything on the sheet.
        acrylic(x, top, right, bottom);
    }

    /**
     * Draws a 26-pixel note strip and returns its bottom y. The layers are a shadow offset by one
     * pixel, a border, the inner fill, then a small tab centered on the top edge.
     */
    private int noteStrip(int x, int top, int right) {
        String accept = confirming("banner") ? tr("confirm") : tr("banner.accept");
        String keep = tr("banner.keep");
        // Sized for the wider of its two labels so the button does not resize when it switches to
        // the confirm text.
        int acceptW = Math.max(host.width(tr("banner.accept")), host.width(tr("confirm"))) + 10;
        int keepW = host.width(keep) + 10;
        int h = 26;
        c.fill(x + 1, top + 1, right + 1, top + h + 1, 0x40000000);
        c.fill(x, top, right, top + h, 0xffb9a64a);
        c.fill(x + 1, top + 1, right - 1, top + h - 1, 0xfff1e08a);
        c.fill(x + (right - x) / 2 - 8, top - 2, x + (right - x) / 2 + 8, top + 3, 0xff48535b);

        // The text gets what remains after both buttons and 14 pixels of padding.
        int blurbW = right - x - acceptW - keepW - 14;
        List<String> blurbLines = wrap(tr("banner.text", group(r.banner())), blurbW);
        int lineY = top + 4;
        for (int i = 0; i < Math.min(2, blurbLines.size()); i++) {
            String text = blurbLines.get(i);
            // Only two lines fit; when the text wraps to more, the second line gets " ..." and is
            // trimmed to the width.
            if (i == 1 && blurbLines.size() > 2) {
                text = fit(blurbLines.get(1) + " ...", blurbW);
            }
            c.text(text, x + 4, lineY, 0xff242424);
            lineY += 9;
        }

        // Buttons are placed from the right edge inward: keep 3 pixels from the edge, accept 3
        // pixels left of keep.
        int km = right - 3 - keepW;
        tag(km, top + 7, keepW, 12, keep, 0xfff4f4ee, () -> send(5, 0, 0),
                List.of(tr("banner.keep.hint")));

        int am = km - 3 - acceptW;
        confirmTag(am, top + 7, acceptW, accept, "banner", () -> send(5, 1, 0),
                List.of(tr("banner.accept.hint")));
        hit(x, top, blurbW + 4, h, null, List.of(tr("banner.text", group(r.banner())),
                tr("banner.why")));
        return top + h;
    }

    /**
     * Picks one of three messages: no power, surveying with progress (permille 0 or more), or
     * waiting (negative permille). The block is centered vertically using a height of 18 plus 11
     * per wrapped line. For example, permille 437 shows 43 percent.
     */
    private void emptySheet(int x, int top, int right, int bottom) {
        String head;
        String body;
        int headColor;
        if (!r.powered()) {
            head = tr("slate.no_power");
            body = tr("empty.no_power");
            headColor = 0xffce2e24;
        } else if (r.surveyPermille() >= 0) {
            head = tr("slate.surveying");
            body = tr("empty.surveying", shipOrBox(),
                    r.surveyPermille() / 10);
            headColor = 0xff2752b8;
        } else {
            head = tr("slate.surveying");
            body = tr("empty.waiting");
            headColor = 0xff2752b8;
        }
        int bodyW = right - x - 10;
        List<String> lines = wrap(body, bodyW);
        int blockH = 18 + lines.size() * 11;
        int y = (top + bottom) / 2 - blockH / 2;
        grease(head, (x + right - gw(head, 1)) / 2, y, headColor, 1);
        y += 14;
        for (String line : lines) {
            c.text(line, (x + right - host.width(line)) / 2, y, 0xff2a4a78);
            y += 11;
        }

        // The bar shows only for the surveying case. A 160-pixel bar at permille 500 fills (160 -
        // 2) * 500 / 1000 = 79 pixels.
        if (r.powered() && r.surveyPermille() >= 0) {
            int barW = Math.min(160, right - x - 20);
            int barX = (x + right - barW) / 2;
            c.fill(barX, y + 2, barX + barW, y + 9, 0xff2a4a78);
            c.fill(barX + 1, y + 3, barX + barW - 1, y + 8, 0xffdee5e4);
            int fill = (barW - 2) * r.surveyPermille() / 1000;
            c.fill(barX + 1, y + 3, barX + 1 + fill, y + 8, 0xff2752b8);
        }
    }

    private String shipOrBox() {
        return r.ground() ? tr("empty.box", r.groundSize())
                : r.shipName().isEmpty() ? tr("empty.ship") : r.shipName();
    }

    /**
     * Draws the profile, then the plan below it, then the hits log and systems table if room is
     * left. The search is for a pixel zoom of 1 to 6 per cell and a pooling factor `extra` that
     * fit both drawings.
     */
    private void drawings(int x, int top, int right, int bottom) {
        Projection.Frame f = shape.frame();
        int planW = f.planW();
        int planD = f.planH();
        int profileH = f.profileH();

        // Space for one to five hit lines, dropped entirely in compact mode.
        int hitRows = Math.min(5, Math.max(1, r.hits().size()));
        int logH = compact ? 0 : 15 + hitRows * 10;
        int frameRow = compact ? 0 : 13;
        int legendRow = 11;

        // Zero, one or two marker lanes, depending on how many sections the report has.
        int laneCount = r.sections().isEmpty() ? 0 : r.sections().size() > 1 ? 2 : 1;
        int laneRow = 9;
        int plateRow = 16;

        int formGap = 3;
        boolean both = true;
        int innerW = right - x - 4;
        int extra = 1;
        int wantZoom;
        // Shrink the hits log first, then drop the plan view, then pool cells until the drawings fit.
        while (true) {
            int cols = Projection.ceilDiv(planW, extra);
            int rows = Projection.ceilDiv(planD, extra);
            int profileRows = Projection.ceilDiv(profileH, extra);

            // Height is whatever is left after the log, gaps, frame scale, lanes, the plan heading
            // (when both views show) and 4 spare pixels.
            int height = bottom - top - logH - (formGap + frameRow + laneCount * laneRow
                    + (both ? plateRow : 0) + 4);
            wantZoom = Math.min(6, Math.min(innerW / Math.max(1, cols),
                    height / Math.max(1, profileRows + (both ? rows : 0))));
            // Zoom 2 is accepted at once; zoom 1 is accepted once pooling has begun.
            if (wantZoom >= 2 || wantZoom >= 1 && extra > 1) {
                break;
            }
            // The log shrinks by 20 per pass and drops to nothing below 25.
            if (logH > 0) {
                logH = Math.max(0, logH - 20);
                if (logH < 25) {
                    logH = 0;
                }
                continue;
            }
            // The plan view is dropped only when even zoom 1 fails.
            if (both && wantZoom < 1) {
                both = false;
                continue;
            }
            // Zoom 1 without pooling is kept here rather than pooling. The search gives up once
            // `extra` passes 64. For example, 120 plan columns in 100 pixels gives zoom 0; after
            // the log and plan are gone, `extra` 2 gives 60 columns at zoom 1.
            if (wantZoom >= 1 || extra > 64) {
                break;
            }
            extra++;
        }

        // Zoom is floored at 1 in case the search gave up with zoom 0.
        int zoom = Math.max(1, wantZoom);
        int cols = Projection.ceilDiv(planW, extra);
        int rows = Projection.ceilDiv(planD, extra);
        int profileRows = Projection.ceilDiv(profileH, extra);

        byte[] plan = cells(shape.plan(), planW, planD, true);
        byte[] profile = cells(shape.profile(), planW, profileH, false);
        // Pooling uses the unpooled sizes, and its result matches the ceilDiv sizes above.
        if (extra > 1) {
            plan = Projection.pool(plan, planW, planD, extra);
            profile = Projection.pool(profile, planW, profileH, extra);
        }
        // Centers the drawing horizontally within the inner width.
        int shipX = x + 2 + (innerW - cols * zoom) / 2;
        int by = top + 2;
        clip = new int[]{x - 3, top - 1, right + 3, bottom};
        drawShip(profile, cols, profileRows, shipX, by, zoom, false);
        int profileBottom = by + profileRows * zoom;
        fireScribble(shipX, by, zoom, extra, false);
        freshRing(shipX, by, zoom, extra, false);
        int cursor = profileBottom + formGap;
        if (!compact) {
            frameScale(shipX, cursor, cols, zoom, extra);
            cursor += 13;
        }
        if (laneCount > 0) {
            markerLabels(shipX, profileBottom, cursor, x, right, zoom, extra, laneCount);
            cursor += laneCount * laneRow + 2;
        }
        hoverCell(shipX, by, cols, profileRows, zoom, extra, false);

        int planTop = -1;
        if (both) {
            cursor += 3;
            String head = tr(r.ground() ? "sheet.plan.ground" : "sheet.plan");
            c.text(head, x, cursor, 0xff2a4a78);
            legend(x + host.width(head) + 10, cursor, right);
            marks.add(new int[]{x - 3, cursor - 1, right + 3, cursor + 9});

            planTop = cursor + legendRow;
            drawShip(plan, cols, rows, shipX, planTop, zoom, true);
            fireScribble(shipX, planTop, zoom, extra, true);
            planSymbols(shipX, planTop, zoom, extra, plan, cols, rows);
            hoverCell(shipX, planTop, cols, rows, zoom, extra, true);
            cursor = planTop + rows * zoom + 4;
        }

        // Job numbers are clipped to end at the last drawn view so they do not spill into the log
        // area; clip is cleared afterward so later drawing is not clipped.
        clip = new int[]{x - 3, top - 1, right + 3, Math.min(bottom, cursor)};
        jobNumbers(shipX, by, zoom, extra, false);
        if (planTop >= 0) {
            jobNumbers(shipX, planTop, zoom, extra, true);
        }
        clip = null;

        // The log is drawn only if it survived the search and 25 pixels remain; the systems table
        // needs 38 pixels below the log.
        if (logH > 0 && bottom - cursor >= 25) {
            int struckBottom = hitsLog(x, cursor + 4, right, bottom);
            if (bottom - struckBottom >= 38) {
                systemsTable(x, struckBottom + 6, right, bottom);
            }
        }
    }

    /**
     * Lists systems with a positive total, plus HULL always, in two columns. Rows are limited by
     * height and by half the count rounded up: five systems with room for ten rows give three rows
     * (items 0–2 left, 3–4 right).
     */
    private void systemsTable(int x, int top, int right, int bottom) {
        c.text(tr("sheet.systems"), x, top, 0xff2a4a78);
        int ruleY = top + 10;
        c.fill(x - 1, ruleY, right + 1, ruleY + 1, 0xff2a4a78);
        int rowH = 10;
        int first = ruleY + 4;
        List<BattleSystem> systems = new ArrayList<>();
        for (BattleSystem system : BattleSystem.values()) {
            if (r.system(system).total() > 0 || system == BattleSystem.HULL) {
                systems.add(system);
            }
        }
        int rows = Math.max(1, (bottom - first) / rowH);
        rows = Math.max(1, Math.min(rows, (systems.size() + 1) / 2));
        int colW = (right - x - 8) / 2;
        for (int i = 0; i < systems.size(); i++) {
            int column = i / rows;
            int row = i % rows;
            // Items that would need a third column are not drawn; with room for only two rows, the
            // fifth system is dropped.
            if (column > 1) {
                break;
            }
            BattleSystem system = systems.get(i);
            BattleReport.SystemLine line = r.system(system);
            int cx = x + column * (colW + 8);
            int cy = first + row * rowH;

            int total = line.total();
            int intact = line.intact();
            String readout;
            int color;
            // Because of the filter above, only HULL can reach here with a total of zero or less.
            if (total <= 0) {
                readout = "?";
                color = 0xff2752b8;
            } else if (system.unit() == BattleSystem.Unit.BLOCKS) {
                // Multiplies in long so a large intact count cannot overflow. Full strength is
                // green, 900 or more is black, less is red: 45 of 50 gives 900, black.
                int permille = (int) (intact * 1000L / total);
                readout = pct(permille);
                color = permille >= 1000 ? 0xff2c8a3e : permille >= 900 ? 0xff242424 : 0xffce2e24;
            } else {
                readout = tr("value.of", intact, total);
                color = intact >= total ? 0xff2c8a3e : 0xffce2e24;
            }

            String label = tr("system." + system.key());
            int readoutW = gw(readout, 1);
            c.text(fit(label, colW - readoutW - 6), cx, cy, 0xff2a4a78);
            grease(readout, cx + colW - readoutW, cy, color, 1);

            List<String> tip = new ArrayList<>();
            tip.add(label + ": " + readout);
            tip.add(tr("system." + system.key() + ".hint"));
            if (total <= 0) {
                tip.add(tr("system.none"));
            }
            hit(cx, cy - 1, colW, 10, null, tip);
        }
    }
}
