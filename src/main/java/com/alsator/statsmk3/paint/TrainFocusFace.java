/*
 * Paints a detail face for one train from the client rail snapshot. It picks the configured train
 * by name, or the highest-scoring train when no name is set, then draws either a compact glyph or
 * a header followed by stacked sections. The body is a shrinking rectangle, `inner`: each section
 * measures a band, draws only if the band fits, then cuts it off for the next section. Later
 * sections get whatever height earlier ones left, so the order matters. Face flags 1, 4 and 8
 * switch on the speed meter, the problem stripe and the cargo line.
 */
package com.alsator.statsmk3.paint;

import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Tokens;
import com.alsator.train.map.TrainConsistArt;
import com.alsator.train.map.TrainGraphArt;
import com.alsator.train.smart.ClientRailNetwork;
import com.alsator.train.smart.RailSnapshot;
import com.alsator.train.smart.TrainIntel;

import java.util.Locale;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
final class TrainFocusFace {
    private TrainFocusFace() {}

    static void paint(PanelSurface panel, Rect bounds, PanelModel config, Lod level) {
        RailSnapshot snapshot = ClientRailNetwork.get();
        FaceType t = FaceType.of(bounds);
        RailSnapshot.TrainState chosen = resolve(snapshot, config.focusTrain);
        // A null result with an empty focus name means the snapshot has no trains at all, because
        // resolve auto-picks whenever the name is blank.
        if (chosen == null) {
            String title = config.focusTrain.isEmpty() ? "No train chosen" : "Train not found";
            String hint = config.focusTrain.isEmpty() ? "Pick one in the display's Trains tab" : config.focusTrain;
            TrainFaceArt.noData(panel, bounds, t, title, hint);
            return;
        }
        int accent = TrainGraphArt.trainColor(chosen, chosen.id);
        String problem = TrainIntel.cause(snapshot, chosen);
        int verdict = TrainFaceArt.color(TrainIntel.causeSeverity(chosen));
        // The glyph level skips the header and every section below, so nothing after this point
        // runs for it.
        if (level.isGlyph()) {
            glyph(panel, bounds, t, chosen, accent, problem);
            return;
        }
        TrainFaceArt.Head head = TrainFaceArt.header(panel, bounds, t, level, chosen.name,
                Text.track(phase(chosen)), TrainFaceArt.health(chosen), subtitle(chosen));
        // The body starts under the header, inset by one pad on the left, right and bottom.
        Rect inner = new Rect(bounds.x + t.pad, head.bottom(), bounds.w - t.pad * 2f,
                bounds.bottom() - t.pad - head.bottom());
        // A body under 10 high or 24 wide is left blank below the header.
        if (inner.h < 10 || inner.w < 24) return;

        // Schedule column on the right when the face is wide and tall enough.
        float scheduleColumn = panel.textWidth("MMMMMMMMMMMMMM", t.micro) + t.pad * 2f;
        if (level.showsLabels() && inner.w > scheduleColumn * 2.6f && inner.h > 60) {
            Rect rail = new Rect(inner.right() - scheduleColumn, inner.y, scheduleColumn, inner.h);
            drawSchedule(panel, rail, t, snapshot, chosen);
            Shapes.rect(panel, rail.x - t.pad * 0.5f, inner.y, Math.max(1f, t.hair),
                    inner.h, Tokens.alpha(0xFF242932, 0.9f));
            // The column and a one-pad gutter are removed from the body's width, so every later
            // section lays out in the left part only.
            inner = new Rect(inner.x, inner.y, inner.w - scheduleColumn - t.pad, inner.h);
        }

        // Below the header every section claims space based on how much room is left,
        // measuring first and skipping what does not fit.
        if (!problem.isEmpty() && config.faceFlag(4)) {
            // The stripe takes 34% of the height, capped at one head line plus three gaps; with
            // inner.h 100, a head line of 12 and a gap of 2 that is min(34, 18) = 18.
            float band = Math.min(inner.h * 0.34f, Text.lineHeight(t.head) + t.gap * 3);
            // If even a micro line and a gap do not fit, the stripe is skipped and the body keeps
            // its height.
            if (band >= Text.lineHeight(t.micro) + t.gap) {
                Rect stripe = new Rect(inner.x, inner.y, inner.w, band);
                Shapes.roundedRect(panel, stripe, t.unit * 2f, Tokens.alpha(verdict, 0.15f));
                // fitScale shrinks the text from head size down to nano to fit the stripe;
                // truncation then covers text that is still too long.
                float scale = Text.fitScale(panel, problem, stripe.w - t.pad * 2f, stripe.h - t.gap, t.head, t.nano);
                panel.textV(Text.truncate(panel, problem, stripe.w - t.pad * 2f, scale),
                        stripe.x + t.pad, stripe.centerY(), verdict, scale);
                inner = new Rect(inner.x, stripe.bottom() + t.gap, inner.w, inner.bottom() - stripe.bottom() - t.gap);
            }
        }

        // Short bodies give speed a larger share: at inner.h 80 the share is 55% (44), at 120 it
        // is 40% (48), and both are capped at a hero line plus two gaps.
        float speedBand = Math.min(inner.h * (inner.h > 90 ? 0.40f : 0.55f),
                Text.lineHeight(t.hero) + t.gap * 2);
        // The speed band is dropped when it cannot hold one row-size line.
        if (speedBand >= Text.lineHeight(t.row)) {
            drawSpeed(panel, new Rect(inner.x, inner.y, inner.w, speedBand), t, chosen, accent, config);
            inner = new Rect(inner.x, inner.y + speedBand + t.gap, inner.w, inner.h - speedBand - t.gap);
        }

        // Two micro lines and three gaps make room for the names row, the progress bar and the
        // distance footer.
        float legBand = Text.lineHeight(t.micro) * 2f + t.gap * 3f;
        if (inner.h >= legBand && level.showsLabels()) {
            drawLeg(panel, new Rect(inner.x, inner.y, inner.w, legBand), t, snapshot, chosen);
            inner = new Rect(inner.x, inner.y + legBand + t.gap, inner.w, inner.h - legBand - t.gap);
        }

        // The consist and everything after it need at least 14 units of height and a level that
        // shows labels.
        if (inner.h < 14f * t.unit || !level.showsLabels()) return;
        // Height for the cargo line is reserved only when face flag 8 is set.
        float cargoLine = config.faceFlag(8) ? Text.lineHeight(t.micro) + t.gap : 0f;
        // The consist targets 22 units, with a floor of 15, but never takes the reserved cargo
        // line; with unit 1, inner.h 30 and a 10-high cargo line it gets min(20, 22) = 20.
        float consistBand = Math.min(inner.h - cargoLine, Math.max(15f, 22f * t.unit));
        TrainConsistArt.draw(panel, new Rect(inner.x, inner.y, inner.w, consistBand), chosen, accent);
        if (cargoLine > 0) {
            panel.text(Text.truncate(panel, cargo(chosen), inner.w, t.micro),
                     inner.x, inner.y + consistBand + t.gap * 0.5f, 0xFF5F6773, t.micro);
        }
        // Whatever is left below the consist, the cargo line and a gap goes to the network
        // supplement.
        Rect rest = new Rect(inner.x, inner.y + consistBand + cargoLine + t.gap, inner.w,
                inner.bottom() - inner.y - consistBand - cargoLine - t.gap);
        // Network supplement below the consist, only when the body has room for it.
        if (rest.h >= Text.lineHeight(t.micro) * 3f) TrainStatusFace.supplement(panel, rest, t, level, snapshot);
    }

    /** Where the train is calling - each stop with the arrival the network has projected for it. */
    private static void drawSchedule(PanelSurface panel, Rect bounds, FaceType t, RailSnapshot snapshot,
                                  RailSnapshot.TrainState train) {
        panel.text(Text.track("Calling at"), bounds.x, bounds.y, 0xFF5F6773, t.micro);
        // The list begins one micro line and a gap down, and the divider sits half a gap above
        // that point.
        float top = Text.lineHeight(t.micro) + t.gap;
        Shapes.rect(panel, bounds.x, bounds.y + top - t.gap * 0.5f, bounds.w,
                Math.max(1f, t.hair), Tokens.alpha(0xFF242932, 0.9f));
        Rect list = new Rect(bounds.x, bounds.y + top, bounds.w, bounds.h - top);
        if (train.stops.isEmpty()) {
            panel.textCenterV("No schedule", list.centerX(), list.y + Text.lineHeight(t.micro), 0xFF5F6773, t.micro);
            return;
        }
        int stops = train.stops.size();
        // Start at the current schedule entry and wrap around the schedule.
        int first = Math.max(0, Math.min(train.currentEntry, stops - 1));
        // The list height, the stop count and two candidate row heights (nano-based and
        // micro-based) go in; the returned count and height drive the loop.
        TrainFaceArt.Rows rows = TrainFaceArt.rows(list.h, stops,
                Text.lineHeight(t.nano) + t.gap * 0.5f, Text.lineHeight(t.micro) + t.gap * 0.75f);
        // The loop stops at the rows that fit or at the stop count, so a stop is never listed
        // twice.
        for (int i = 0; i < rows.count() && i < stops; i++) {
            String name = train.stops.get((first + i) % stops);
            Rect row = new Rect(list.x, list.y + i * rows.height(), list.w, rows.height());
            // The first row is the current entry, and it is the only one drawn in green and bright
            // text.
            boolean next = i == 0;
            float lineX = row.x + Math.max(2f, 2.5f * t.unit);
            // A continuous thread with a dot on each stop: a timetable, not a list.
            if (i + 1 < rows.count()) {
                Shapes.rect(panel, lineX - Math.max(0.5f, t.hair * 0.5f), row.centerY(),
                        Math.max(1f, t.hair), rows.height(), Tokens.alpha(0xFF323844, 0.9f));
            }
            Shapes.circle(panel, lineX, row.centerY(), Math.max(1.6f, 2.2f * t.unit),
                    next ? 0xFF34D399 : 0xFF5F6773);
            float textX = lineX + Math.max(3f, 4f * t.unit);
            String eta = etaAt(snapshot, train, name);
            // The ETA's width is taken from the name's space, so the name truncates before it
            // reaches the ETA.
            float etaWidth = eta.isEmpty() ? 0 : panel.textWidth(eta, t.nano) + t.gap;
            panel.textV(Text.truncate(panel, name, row.w - (textX - row.x) - etaWidth, t.micro),
                     textX, row.centerY(), next ? 0xFFECEEF2 : 0xFF98A0AD, t.micro);
            if (!eta.isEmpty()) {
                panel.textRightV(eta, row.right(), row.centerY(), next ? 0xFF34D399 : 0xFF5F6773, t.nano);
            }
        }
        // Stops that did not fit are shown as a "+n" count in the list's bottom-right corner.
        if (rows.count() < stops) {
            panel.textRight("+" + (stops - rows.count()), list.right(), list.bottom() - Text.lineHeight(t.nano),
                         0xFF5F6773, t.nano);
        }
    }

    /**
     * The first arrival for this train whose station matches the stop name wins; a negative tick
     * count, or no match, yields an empty string, and then no ETA is drawn.
     */
    private static String etaAt(RailSnapshot snapshot, RailSnapshot.TrainState train, String name) {
        for (RailSnapshot.Arrival a : snapshot.arrivals()) {
            if (!a.trainId.equals(train.id)) continue;
            if (!RailSnapshot.matches(name, a.station)) continue;
            return a.ticks < 0 ? "" : TrainIntel.eta(a.ticks);
        }
        return "";
    }

    private static void drawSpeed(PanelSurface panel, Rect bounds, FaceType t, RailSnapshot.TrainState train,
                                  int accent, PanelModel config) {
        float speed = train.metresPerSecond();
        String figure = TrainIntel.speed(speed);
        int color = train.moving() ? 0xFFECEEF2 : 0xFF98A0AD;
        // Leave room for the unit label beside the figure.
        float unitWidth = panel.textWidth("b/s", t.micro) + t.gap;
        // The figure scales between hero and row size to fit 62% of the band's width, less the
        // space kept for the unit label.
        float drawn = Text.fitScale(panel, figure, bounds.w * 0.62f - unitWidth,
                 bounds.h, t.hero, t.row);
        panel.textV(figure, bounds.x, bounds.centerY(), color, drawn);
        float numberWidth = panel.textWidth(figure, drawn);
        // The unit label's bottom lines up with the bottom of the figure's line, whatever scale
        // the figure was drawn at.
        panel.text("b/s", bounds.x + numberWidth + t.gap,
                 bounds.centerY() + Text.lineHeight(drawn) * 0.5f - Text.lineHeight(t.micro),
                 0xFF5F6773, t.micro);

        boolean meter = config.faceFlag(1);
        if (!meter) return;
        // Everything to the right of the speed shares one column, so the meter and the
        // max-speed line can never draw over each other however small the face gets.
        float left = bounds.x + Math.max(numberWidth + unitWidth + t.pad, bounds.w * 0.55f);
        float width = bounds.right() - left;
        // A column narrower than six micro 'M' glyphs skips the meter, the max-speed text and the
        // notes.
        if (width < panel.textWidth("MMMMMM", t.micro)) return;
        float top = bounds.centerY() - Text.lineHeight(t.micro) * 1.6f;

        // Only worth drawing a band when the top speed is known.
        float maxSpeed = Math.abs(train.maxSpeed) * 20f;
        if (maxSpeed > 0.01f) {
            // The proportion is the current speed over the scaled top speed, and it is rounded to
            // a whole percent for the label.
            float proportion = speed / maxSpeed;
            panel.textRight(Math.round(proportion * 100f) + "% of " + TrainIntel.speed(maxSpeed),
                     bounds.right(), top, 0xFF5F6773, t.micro);
            TrainFaceArt.meter(panel, new Rect(left, top + Text.lineHeight(t.micro) + t.gap * 0.5f,
                    width, Math.max(2, 3 * t.unit)), proportion, train.moving() ? 0xFF34D399 : 0xFF5F6773);
        }
        // Notes are joined with " · " only between items, so there is no leading separator.
        StringBuilder note = new StringBuilder();
        if (train.manual) note.append("manual");
        if (train.backwards) note.append(note.length() > 0 ? " · " : "").append("reversed");
        if (train.doubleEnded) note.append(note.length() > 0 ? " · " : "").append("double ended");
        // Fuel ticks are divided by 20 before formatting, the same tick-to-seconds step used for
        // the booked leg time.
        if (train.fuelTicks > 0) note.append(note.length() > 0 ? " · " : "").append("fuel ")
                .append(TrainIntel.duration(train.fuelTicks / 20f));
        if (note.length() > 0) {
            // The notes turn amber whenever the train is manual, even when other notes come first.
            panel.textRight(Text.truncate(panel, note.toString(), width, t.nano),
                     bounds.right(), top + Text.lineHeight(t.micro) * 2f + t.gap,
                     train.manual ? 0xFFFBBF24 : 0xFF5F6773, t.nano);
        }
    }

    /** Where the train came from against where it is going, as a bar you can read the distance off. */
    private static void drawLeg(PanelSurface panel, Rect bounds, FaceType t,
                                 RailSnapshot snapshot, RailSnapshot.TrainState train) {
        // The origin is the station the train is at; failing that, it is the clamped current
        // schedule entry, or an empty string for a train with no stops.
        RailSnapshot.Station from = train.currentStation == null ? null : snapshot.station(train.currentStation);
        String fromName = from != null ? from.name
                : (train.stops.isEmpty() ? "" : train.stops.get(Math.max(0, Math.min(train.currentEntry,
                        train.stops.size() - 1))));
        String to = train.destinationName.isEmpty() ? "next stop" : train.destinationName;
        float top = bounds.y;
        float fromWidth = panel.textWidth(fromName, t.micro);
        float rowWidth = fromWidth + panel.textWidth(to, t.micro) + t.pad * 2f;
        // Both names go at opposite ends only if they fit with two pads between; otherwise a
        // single truncated "to …" line is drawn.
        if (rowWidth < bounds.w) {
            panel.text(fromName, bounds.x, top, 0xFF5F6773, t.micro);
            panel.textRight(to, bounds.right(), top, 0xFF98A0AD, t.micro);
        } else {
            panel.text(Text.truncate(panel, "to " + to, bounds.w, t.micro),
                     bounds.x, top, 0xFF98A0AD, t.micro);
        }
        float barY = top + Text.lineHeight(t.micro) + t.gap;
        float height = Math.max(2, 3 * t.unit);
        float through = train.legProgress();
        TrainFaceArt.meter(panel, new Rect(bounds.x, barY, bounds.w, height), through,
                 train.moving() ? 0xFF34D399 : 0xFFFBBF24);
        // The train dot sits at the fraction of the leg it has covered.
        Shapes.circle(panel, bounds.x + bounds.w * Math.max(0.02f, Math.min(through, 0.98f)),
                 barY + height * 0.5f, Math.max(2, 3 * t.unit), 0xFFECEEF2);
        float footY = barY + height + t.gap;
        // The footer is skipped unless a micro line fits, allowing one unit of overshoot.
        if (footY + Text.lineHeight(t.micro) > bounds.bottom() + 1) return;
        panel.text(TrainIntel.distance(train.distanceToDestination) + " to go",
                 bounds.x, footY, 0xFF5F6773, t.micro);
        // A NaN lateness or a manual train shows the booked leg time instead, and only when that
        // time is positive.
        float lateness = train.secondsLate();
        if (!Float.isNaN(lateness) && !train.manual) {
            panel.textRight(TrainIntel.lateness(lateness),
                     bounds.right(), footY, TrainFaceArt.latenessColor(lateness), t.micro);
        } else if (train.legPlannedTicks > 0) {
            panel.textRight("booked " + TrainIntel.duration(train.legPlannedTicks / 20f),
                     bounds.right(), footY, 0xFF5F6773, t.micro);
        }
    }

    /** Train by name (exact ignoring case, then a looser match), or the most attention-worthy train. */
    static RailSnapshot.TrainState resolve(RailSnapshot snapshot, String name) {
        // All exact case-insensitive matches are tried first, so an exact name beats an earlier
        // train that only matches loosely.
        if (name != null && !name.isBlank()) {
            for (RailSnapshot.TrainState t : snapshot.trains()) {
                if (t.name.equalsIgnoreCase(name)) return t;
            }
            for (RailSnapshot.TrainState t : snapshot.trains()) {
                if (RailSnapshot.matches(name, t.name)) return t;
            }
            // A name that matches no train returns null rather than falling back to the auto-pick.
            return null;
        }
        RailSnapshot.TrainState best = null;
        int bestScore = Integer.MIN_VALUE;
        for (RailSnapshot.TrainState t : snapshot.trains()) {
            // Unhealthy trains score 300 and trains held at a signal score 200 plus the seconds
            // waited, capped at 99. Moving trains score ten times their speed, so 25 m/s (250)
            // beats a 10-second signal wait (210), and 35 m/s (350) beats an unhealthy train. Ties
            // keep the earlier train, and an empty snapshot returns null.
            int score = t.unhealthy() ? 300 : t.waitingForSignal
                    ? 200 + Math.min(99, t.ticksWaitingForSignal / 20)
                    : Math.round(t.metresPerSecond() * 10);
            if (score > bestScore) { bestScore = score; best = t; }
        }
        return best;
    }

    private static String phase(RailSnapshot.TrainState t) {
        // Derailed, then manual, then docked take precedence over the schedule phase.
        if (t.derailed) return "derailed";
        if (t.manual) return "manual";
        if (t.docked()) return "at platform";
        return switch (t.phase) {
            case IN_TRANSIT -> t.moving() ? "running" : "stopped";
            case NONE -> t.hasSchedule ? "idle" : "no schedule";
            // Other phases print their enum name in lower case, with underscores turned into
            // spaces.
            default -> t.phase.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        };
    }

    /**
     * Joins the schedule title, the car count and the rounded length with " · "; for example "Loop
     * · 3 cars · 42 m", with "car" used for a single carriage.
     */
    private static String subtitle(RailSnapshot.TrainState t) {
        StringBuilder b = new StringBuilder();
        if (!t.scheduleTitle.isEmpty()) b.append(t.scheduleTitle);
        if (t.carriages > 0) b.append(b.length() > 0 ? " · " : "").append(t.carriages)
                .append(t.carriages == 1 ? " car" : " cars");
        // Lengths of 0.5 or less are left out, so a length that rounds to zero is never printed.
        if (t.length > 0.5f) b.append(b.length() > 0 ? " · " : "").append(Math.round(t.length)).append(" m");
        return b.toString();
    }

    /**
     * Lists the items, then the fluid, or "empty" when there is neither. The occupied+reserved
     * block count is appended even after "empty", so a string can read "empty · 2+1 blocks".
     */
    private static String cargo(RailSnapshot.TrainState t) {
        StringBuilder b = new StringBuilder();
        if (t.itemCount > 0) {
            b.append(Text.group(t.itemCount));
            if (!t.topItem.isEmpty()) b.append(' ').append(t.topItem);
        }
        if (t.fluidAmount > 0) {
            b.append(b.length() > 0 ? " · " : "").append(Text.compact(t.fluidAmount)).append(" mB");
            if (!t.topFluid.isEmpty()) b.append(' ').append(t.topFluid);
        }
        if (b.length() == 0) b.append("empty");
        if (t.occupiedBlocks + t.reservedBlocks > 0) {
            b.append(" · ").append(t.occupiedBlocks).append('+').append(t.reservedBlocks).append(" blocks");
        }
        return b.toString();
    }

    private static void glyph(PanelSurface panel, Rect bounds, FaceType t, RailSnapshot.TrainState train,
                              int accent, String problem) {
        // The whole glyph is tinted with the health colour at 16% alpha, and a stopped train's
        // text uses that same colour.
        int color = TrainFaceArt.health(train);
        Shapes.rect(panel, bounds, Tokens.alpha(color, 0.16f));
        panel.advanceLayer();
        // A moving train shows its speed. A stopped one shows the first word of its problem, or
        // IDLE when there is no problem.
        String number = train.moving() ? TrainIntel.speed(train.metresPerSecond())
                : (problem.isEmpty() ? "IDLE" : Text.track(problem.split(" ")[0]));
        float scale = Text.fitScale(panel, number, bounds.w * 0.84f, bounds.h * 0.5f, t.hero, t.row);
        // The figure is centred 26% down the glyph, and the unit label goes one line below it only
        // when the glyph is taller than 30.
        float baseline = bounds.y + bounds.h * 0.26f;
        panel.textCenter(number, bounds.centerX(), baseline,
                train.moving() ? 0xFFECEEF2 : color, scale);
        if (train.moving() && bounds.h > 30) {
            panel.textCenter("b/s", bounds.centerX(), baseline + Text.lineHeight(scale),
                     0xFF5F6773, t.micro);
        }
    }
}
