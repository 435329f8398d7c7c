/*
 * Draws a RailSnapshot.TrainState into a rectangle and builds a one-line text summary of it. draw
 * picks one of three renderings. With no car list it draws uniform placeholder segments. When the
 * cars cannot each get more than MIN_CAR_W it draws one compact segment filled to the average
 * cargo level. Otherwise it draws a nose followed by one card per car, each as wide as its spacing
 * allows. All three renderings keep the bottom 11 pixels of the rectangle for a caption.
 */
package com.alsator.train.map;

import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Tokens;
import com.alsator.train.smart.RailSnapshot;

import java.util.List;
import java.util.Locale;

/**
 * Draws a train <b>car for car</b>.
 *
 * <p>Each car gets a segment proportional to its spacing and its cargo its own fill level
 * (see {@link RailSnapshot.Car}); stalled, blocked and portal cars get a coloured outline and a
 * conductor gets a small dot.
 *
 * <p>Without per-carriage data the train is drawn as uniform segments instead, and when the cars
 * do not fit, as one compact segment.
 */
public final class TrainConsistArt {

    private TrainConsistArt() {
    }

    /** The narrowest a car may be drawn before the train is drawn as one compact segment. */
    private static final float MIN_CAR_W = 7f;
    /** Gap between two cars, in pixels. */
    private static final float COUPLING = 2f;

    /**
     * The consist silhouette in {@code r}: a nose at the front, then the cars in order - left to
     * right, or right to left when the train runs backwards.
     */
    public static void draw(PanelSurface s, Rect r, RailSnapshot.TrainState st, int accent) {
        if (r.isEmpty() || st == null) return;
        List<RailSnapshot.Car> cars = st.cars;
        // No per-carriage data: a strip of uniform segments.
        if (cars.isEmpty()) {
            drawUnknown(s, r, st);
            return;
        }
        Rect body = r.inset(0f, 0f, 0f, 11f);     // room for the caption below

        // scale so that the whole consist and the nose fit, honouring lengths - or fall back if too narrow
        float totalSpacing = 0f;
        // Spacing below 1 counts as 1, so every car gets a share even with zero or negative
        // spacing.
        for (RailSnapshot.Car c : cars) totalSpacing += Math.max(1, c.spacing);
        // avail is the width left for car bodies after the nose and one COUPLING between each
        // pair. For example, 100 pixels and 4 cars leave 100 - 7 - 6 = 87.
        float avail = body.w - MIN_CAR_W - COUPLING * Math.max(0, cars.size() - 1);
        // Unless avail exceeds MIN_CAR_W per car (28 for 4 cars), per-car drawing is abandoned.
        if (avail <= cars.size() * MIN_CAR_W) {
            // Too narrow to draw car for car: one compact segment.
            drawCompact(s, r, st, accent);
            return;
        }
        // These are pixels per unit of spacing. Spacings 2, 3, 3 and 2 sum to 10, so 87 pixels
        // give 8.7 and widths 17.4, 26.1, 26.1 and 17.4.
        float scale = totalSpacing <= 0f ? 1f : avail / totalSpacing;

        boolean backwards = st.backwards;
        // The first car starts MIN_CAR_W in from the leading edge, which leaves room for the nose.
        // Going backwards, the leading edge is the right side and the cars run leftwards.
        float x = backwards ? body.right() - MIN_CAR_W : body.x + MIN_CAR_W;
        // a small nose ahead of the front car
        drawNose(s, backwards ? body.right() : body.x, body.centerY(), body.h * 0.62f, backwards, accent);

        for (int i = 0; i < cars.size(); i++) {
            RailSnapshot.Car car = cars.get(i);
            // The MIN_CAR_W floor keeps a very short car visible.
            float w = Math.max(MIN_CAR_W, Math.max(1, car.spacing) * scale);
            // Going backwards, x is the car's right edge, so the rect starts w to its left.
            Rect cr = new Rect(backwards ? x - w : x, body.y, w, body.h);
            drawCar(s, cr, car, accent, i == 0);
            x += backwards ? -(w + COUPLING) : (w + COUPLING);
        }
        drawCaption(s, r, st);
    }

    private static void drawCar(PanelSurface s, Rect r, RailSnapshot.Car car, int accent, boolean front) {
        // The outline follows a priority order: a car that is both stalled and blocked shows as
        // stalled, and blocked beats portal.
        s.card(r, 2f, -15658216,
                car.stalled ? -42425 : car.blocked ? -278748
                : car.portal ? Tokens.SERIES[4] : -13486012);

        // cargo fill from the bottom
        float fill = car.fill();
        if (fill > 0.001f) {
            // The fill is at least 1.5 pixels tall so small loads stay visible. It is capped at a
            // fill of 1 so an overfull car stays inside its card.
            float h = Math.max(1.5f, (r.h - 3f) * Math.min(1f, fill));
            // The fluid colour is used only when the car has fluid capacity and holds fluid; any
            // other fill uses the item colour.
            int liquid = car.fluidCapacity > 0 && car.fluid > 0 ? Tokens.SERIES[0] : Tokens.SERIES[2];
            Shapes.rect(s, r.x + 1.5f, r.bottom() - 1.5f - h, r.w - 3f, h, Tokens.alpha(liquid, 0.55f));
        } else if (car.carriesAnything()) {
            // carries something without a fill level: a faint mark on the floor
            s.hairlineH(r.x + 2f, r.bottom() - 2.5f, r.w - 4f, Tokens.alpha(-10524813, 0.5f));
        }
        // conductor marker
        if (car.conductor) {
            Shapes.circle(s, r.centerX(), r.y + 3f, 1.6f, Tokens.alpha(-13315175, 0.95f));
        }
        // the front car gets an accent strip
        if (front) {
            // The strip always sits on the card's left edge, whichever way the train runs.
            Shapes.rect(s, r.x + 1f, r.y + 1f, 1.5f, r.h - 2f, Tokens.alpha(accent, 0.9f));
        }
    }

    private static void drawNose(PanelSurface s, float x, float y, float h, boolean backwards, int accent) {
        // The triangle's point is at x and its base is MIN_CAR_W further in, where draw starts the
        // first car.
        float tip = backwards ? x - MIN_CAR_W : x + MIN_CAR_W;
        int c = Tokens.alpha(accent, 0.85f);
        s.tri(x, y, c, tip, y - h * 0.5f, c, tip, y + h * 0.5f, c);
    }

    private static void drawUnknown(PanelSurface s, Rect r, RailSnapshot.TrainState st) {
        // Between 1 and 12 segments are drawn whatever the carriage count, while the caption still
        // states the real count.
        int n = Math.max(1, Math.min(12, st.carriages));
        Rect body = r.inset(0f, 0f, 0f, 11f);
        float w = (body.w - COUPLING * (n - 1)) / n;
        for (int i = 0; i < n; i++) {
            s.card(new Rect(body.x + i * (w + COUPLING), body.y, w, body.h), 2f,
                    Tokens.alpha(-15658216, 0.6f), Tokens.alpha(-14407374, 0.7f));
        }
        s.text(st.carriages + (st.carriages == 1 ? " carriage" : " carriages") + "  .  not loaded",
                r.x, r.bottom() - 10f, -10524813, 0.75f);
    }

    private static void drawCompact(PanelSurface s, Rect r, RailSnapshot.TrainState st, int accent) {
        Rect body = r.inset(0f, 0f, 0f, 11f);
        s.card(body, 2f, -15658216, -13486012);
        float sum = 0f;
        for (RailSnapshot.Car c : st.cars) sum += c.fill();
        // The average fill over all cars sets the fraction of the compact segment painted in the
        // accent colour.
        float avg = st.cars.isEmpty() ? 0f : sum / st.cars.size();
        Shapes.rect(s, body.x + 1f, body.y + 1f, (body.w - 2f) * Math.min(1f, avg), body.h - 2f, Tokens.alpha(accent, 0.4f));
        drawCaption(s, r, st);
    }

    private static void drawCaption(PanelSurface s, Rect r, RailSnapshot.TrainState st) {
        StringBuilder line = new StringBuilder();
        // The count comes from the car list when there is one, otherwise from carriages. The
        // plural form is always chosen from carriages.
        line.append(st.cars.isEmpty() ? st.carriages : st.cars.size())
                .append(st.carriages == 1 ? " carriage" : " carriages");
        if (st.length > 0.5f) {
            // Locale.ROOT keeps the number format independent of the default locale.
            line.append("  .  ").append(String.format(Locale.ROOT, "%.0f blocks long", st.length));
        }
        int loaded = 0;
        // A car counts as loaded once its fill exceeds 1 percent.
        for (RailSnapshot.Car c : st.cars) if (c.fill() > 0.01f) loaded++;
        if (loaded > 0) line.append("  .  ").append(loaded).append(" loaded");
        // The text is truncated to r's width at the same 0.75 scale it is drawn with.
        String text = Text.truncate(s, line.toString(), r.w, 0.75f);
        s.text(text, r.x, r.bottom() - 10f, -10524813, 0.75f);
    }

    /** One line of the train's facts: cars, length, cargo and charge. */
    public static String summary(RailSnapshot.TrainState st) {
        if (st == null) return "";
        StringBuilder sb = new StringBuilder();
        sb.append(st.cars.isEmpty() ? st.carriages : st.cars.size()).append(" car");
        if (st.length > 0.5f) sb.append("  .  ").append(Math.round(st.length)).append('m');
        // Items take precedence; the fluid amount appears only when there are no items.
        if (st.itemCount > 0) {
            sb.append("  .  ").append(Text.group(st.itemCount));
            if (!st.topItem.isEmpty()) sb.append(' ').append(st.topItem);
        } else if (st.fluidAmount > 0) {
            sb.append("  .  ").append(Text.group(st.fluidAmount)).append(" mB");
        }
        // The charge is shown only for trains with an energy capacity.
        if (st.feCapacity > 0) sb.append("  .  FE ").append(st.charge().percent()).append('%');
        return sb.toString();
    }
}
