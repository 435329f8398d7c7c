/*
 * Lets the player choose the fallback instrument for each tile shape, and browse, select and apply
 * instruments to every tile at once, drawing each preview with the current model's channels.
 * build() asks bandsFor to split the area into a rules strip, a scrolling catalogue and an action
 * bar. drawContent paints those three bands in order, and each band records the rectangles it drew
 * into its own hit list. The mouse handlers test clicks against those lists, then write either the
 * four auto-rule settings or every tile's instrumentId and call ctx.commit(). One InstrumentCtx is
 * refilled by prepare before each preview draw, so it only ever holds the latest preview's data.
 */
package com.alsator.statsmk3.view;

import com.alsator.statsmk3.Mk3Settings;
import com.alsator.statsmk3.instrument.Instrument;
import com.alsator.statsmk3.instrument.InstrumentCtx;
import com.alsator.statsmk3.instrument.InstrumentRegistry;
import com.alsator.statsmk3.layout.Mk3Layout;
import com.alsator.statsmk3.layout.Tile;
import com.alsator.statsmk3.paint.ChannelView;
import com.alsator.statsmk3.paint.LayoutResolver;
import com.alsator.statsmk3.paint.Lod;
import com.alsator.statsmk3.paint.PanelPainter;
import com.alsator.statsmk3.ui.Layout;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Scroll;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Tokens;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Chooses what a tile draws with when it is left on {@code AUTO}, and shows the
 * catalogue of instruments.
 *
 * <ul>
 *   <li><b>Rules</b> — per tile shape, which instrument an {@code AUTO} tile
 *       falls back to: the default, one for tiny tiles, one for wide, one for
 *       square. Clicking a rule cycles it through the registry.</li>
 *   <li><b>Catalogue</b> — {@link InstrumentRegistry}, each card drawn with
 *       this panel's own channels. A selected card can be applied to every
 *       tile at once.</li>
 * </ul>
 */
@OnlyIn(Dist.CLIENT)
public final class InstrumentsView extends StudioView {

    // ── Tunables ─────────────────────────────────────────────────────────────
    private static final float CARD_H       = 96;  // catalogue card height
    /**
     * bandsFor picks the tight variants. It uses the shorter rules strip when the catalogue would
     * drop under MIN_GALLERY_H, and the shorter card when the gallery itself is under
     * MIN_GALLERY_H + 8.
     */
    private static final float CARD_H_TIGHT = 72;
    private static final float RULES_H       = 92;  // "Auto chooses" strip
    private static final float RULES_H_TIGHT = 46;
    private static final float ACTIONS_H     = 40;  // "apply to all" bar
    private static final float MIN_GALLERY_H = 96;  // below this, rules cede space

    // ── Hit records ──────────────────────────────────────────────────────────
    private record Hit<T>(Rect rect, T value) {}

    // ── State ────────────────────────────────────────────────────────────────
    private final Scroll scroll = new Scroll();
    /**
     * The rule slots and catalogue cards share this context, and prepare overwrites every field
     * they read, so prepare must run right before each draw that uses it.
     */
    private final InstrumentCtx cell = new InstrumentCtx();   // one reused context for every preview

    /**
     * All three lists are cleared and refilled on every paint, so a click is matched against the
     * latest frame's layout; before the first paint they are empty and clicks fall through.
     */
    private final List<Hit<PanelPainter.AutoRule>> ruleHits   = new ArrayList<>();
    private final List<Hit<String>>                cardHits   = new ArrayList<>();   // instrument id
    private final List<Hit<Integer>>               actionHits = new ArrayList<>(); // 0 = apply, 1 = clear (overrides)

    /**
     * Only build() assigns these, from bandsFor. Until the first build they stay EMPTY, so the
     * bands draw nothing and catch no clicks.
     */
    private Rect rulesArea = Rect.EMPTY;
    private Rect galleryArea = Rect.EMPTY;
    private Rect actionsArea = Rect.EMPTY;

    // ── Band layout ──────────────────────────────────────────────────────────
    // Rules, catalogue, actions — top-down.

    private boolean tight;
    private float cardH = CARD_H;
    /**
     * Holds the selected card's id, or the empty string for none. Clicking the same card again
     * clears it, and only a non-empty id enables the apply button.
     */
    private String selectedId = "";

    /** The three bands below the header, top-down. */
    record Bands(Rect rules, Rect gallery, Rect actions, boolean tight, float cardHeight) {}

    /** Splits the view's area into the rules strip, the catalogue and the action bar. */
    static Bands bandsFor(Rect area) {
        Rect top = area;
        // The action bar is pinned to the bottom edge; the other bands are measured down from the
        // top and stopped at actions.y.
        Rect actions = new Rect(top.x, top.bottom() - ACTIONS_H, top.w, ACTIONS_H);

        // Below the title and subtitle.
        float y = top.y + 44;
        // The 44 units leave room for the title and subtitle that drawContent paints. Example with
        // area y=0, h=300: actions.y=260 and below=216, and 216 - 32 - 92 = 92 is under 96, so the
        // layout goes tight. With h=400, below=316 and 316 - 124 = 192, so the full strip fits.
        float below = actions.y - y;
        // The catalogue always gets *something* — rules must not starve it.
        boolean tight = below - 32 - RULES_H < MIN_GALLERY_H;
        // The strip is capped at the room available, so a very short area gives a thin or
        // zero-height strip instead of one running into the bar. max(0, ...) covers a negative
        // below, which happens when the area is shorter than the header plus the bar.
        float rulesH = Math.max(0, Math.min(tight ? RULES_H_TIGHT : RULES_H, below));
        Rect rules = new Rect(top.x, y, top.w, rulesH);

        // A 16-unit gap follows the rules strip, but the gallery never starts below the action
        // bar. In the h=300 case the rules end at 90, so the gallery spans 106 to 244 (h=138); its
        // height never goes below zero.
        y = Math.min(rules.bottom() + 16, actions.y);
        Rect gallery = new Rect(top.x, y, top.w, Math.max(0, actions.y - y - 16));

        // Short galleries get shorter cards.
        float cardH = gallery.h < MIN_GALLERY_H + 8 ? CARD_H_TIGHT : CARD_H;
        // The card height depends on the final gallery height, separately from tight. With h=138
        // the 96-unit card stays, while any gallery under 104 gets the 72-unit card.
        return new Bands(rules, gallery, actions, tight, cardH);
    }

    public InstrumentsView(StudioContext ctx) { super(ctx); }

    @Override public String id()    { return "instruments"; }
    @Override public String label() { return "Instruments"; }

    @Override
    public void drawIcon(PanelSurface p, float cx, float cy, int color) {
        // A gauge: an arc with a needle.
        Shapes.arc(p, cx, cy + 1.5f, 5.5f, 1.3f, 2.5132742f, 4.3982296f, color);
        Shapes.line(p, cx, cy + 1.5f, cx + 3.2f, cy - 2.6f, 1.3f, color);
    }

    @Override
    protected void build() {
        // The bands are computed once per build and cached in fields; drawing and input read those
        // fields, not area.
        Bands b = bandsFor(area);
        rulesArea = b.rules();
        galleryArea = b.gallery();
        actionsArea = b.actions();
        tight = b.tight();
        cardH = b.cardHeight();
    }

    // ── Update ───────────────────────────────────────────────────────────────
    @Override public void update(float time) {
        super.update(time);
        scroll.update(time);
    }

    private double mouseX, mouseY;
    @Override public boolean mouseMoved(double mx, double my) {
        // This stored position drives every hover highlight, because the paint methods receive no
        // mouse coordinates of their own.
        mouseX = mx; mouseY = my;
        return super.mouseMoved(mx, my);
    }

    // ── Paint ────────────────────────────────────────────────────────────────
    @Override
    protected void drawContent(PanelSurface p) {
        p.text("Instruments", area.x, area.y, -1249550, 1.5f);
        p.text(Text.truncate(p, "What a tile draws with when it says AUTO. "
                + "Compose overrides this tile by tile.", area.w, 1), area.x, area.y + 20,
                -10524813, 1.0f);

        // Each band clears and refills its own hit list while it draws.
        drawRules(p);
        drawGallery(p);
        drawActions(p);
    }

    // ── Rules ────────────────────────────────────────────────────────────────

    private void drawRules(PanelSurface p) {
        ruleHits.clear();
        p.card(rulesArea, 8, -15658216, -14407374);

        // Live count of the tiles left on AUTO.
        int affected = countAutoTiles();
        p.text(Text.track("Auto chooses"), rulesArea.x + 12, rulesArea.y + 8,
                -10524813, 0.75f);
        // The count's colour changes once at least one tile is on AUTO, and a count of 1 takes the
        // singular "tile".
        p.textRightV(affected + (affected == 1 ? " tile on auto" : " tiles on auto"),
                rulesArea.right() - 12,
                rulesArea.y + 8 + 4,
                affected == 0 ? -10524813 : -6774611, 0.75f);

        // The 20-unit top inset clears the heading line at y + 8. The rest of the row is split
        // into one equal column per AutoRule value, 8 units apart, so a new rule value gets a
        // column without further changes.
        Rect row = rulesArea.inset(12, 20, 12, 8);
        PanelPainter.AutoRule[] rules = PanelPainter.AutoRule.values();
        Rect[] cols = Layout.columns(row, rules.length, 8);
        // The channel is resolved once for all slots. It is null when the model has no channels,
        // and then the slots show only names.
        ChannelView primary = focusView();
        for (int i = 0; i < rules.length; i++) {
            drawRuleSlot(p, cols[i], rules[i], primary);
            // The whole slot is the hit area that onMouseDown passes to cycleRule.
            ruleHits.add(new Hit<>(cols[i], rules[i]));
        }
    }

    private void drawRuleSlot(PanelSurface p, Rect r, PanelPainter.AutoRule rule, ChannelView primary) {
        // Hover wins over in-use when the border colour is picked.
        boolean hot = r.contains(mouseX, mouseY);
        // This runs once per rule per frame, and each call walks every tile.
        int underN = countTilesUnder(rule);
        boolean inUse = underN > 0;

        // A slot with tiles behind it shows their count instead of its description.
        p.card(r, 4, -16119026, hot ? -41840 : (inUse ? -13486012 : -14407374));
        p.text(rule.label(), r.x + 6, r.y + 5, inUse ? -6774611 : -10524813, 0.75f);
        p.text(inUse ? (underN + (underN == 1 ? " tile" : " tiles")) : rule.detail(),
                r.x + 6, r.y + 15, inUse ? -41840 : -10524813, 0.75f);

        // This is the instrument id stored in the settings field for this rule.
        String picked = ruleValue(rule);
        int nameColor = hot ? -1249550 : (inUse ? -6774611 : -10524813);

        // The instrument, drawn with this panel's focused channel. In the tight
        // layout there is no room for a drawing, only the name.
        String name = InstrumentRegistry.get(picked).displayName();
        if (tight) {
            // The name is right-aligned and truncated to 55% of the slot width, which leaves the
            // left side to the label and count lines.
            p.textRightV(Text.truncate(p, name, r.w * 0.55f, 0.75f),
                    r.right() - 6, r.y + 20, nameColor, 0.75f);
            return;
        }
        // The canvas starts below the two text lines and ends above the name line, which costs 44
        // units of height. A short slot therefore gets an empty canvas and no drawing.
        Rect canvas = new Rect(r.x + 6, r.y + 27, r.w - 12, r.h - 44);
        if (!canvas.isEmpty() && primary != null) {
            // prepare has to run here because cell is shared with the catalogue cards.
            prepare(primary);
            p.clip(canvas);
            InstrumentRegistry.get(picked).draw(p, canvas, cell);
            p.unclip();
        }
        p.textV(Text.truncate(p, name, r.w - 12, 0.75f),
                r.x + 6, r.bottom() - 9, nameColor, 0.75f);
    }

    /**
     * Tiles falling to this rule: left on {@code AUTO} ({@code instrumentId}
     * empty) and with an inset rectangle whose shape {@link PanelPainter#autoRuleFor}
     * assigns to it. A tile citing an instrument is an override and is skipped.
     */
    private int countTilesUnder(PanelPainter.AutoRule rule) {
        // Geometry is rebuilt on a synthetic region of 16 units per layout cell, then passed
        // through bodyOf, gapOf, rectOf and the style's pad. Each tile's shape therefore comes
        // from its proportions on the layout grid, not from this view's size.
        Mk3Layout lay = ctx.settings().layout;
        // Without a layout or a model no tile can be classified, so every rule reports zero.
        if (lay.isEmpty() || ctx.currentModel == null) return 0;

        Rect region = new Rect(0, 0, lay.cols() * 16f, lay.rows() * 16f);
        Rect body = PanelPainter.bodyOf(region, ctx.currentModel, Lod.FULL);
        float seam = PanelPainter.gapOf(region, ctx.currentModel);
        if (body.isEmpty()) return 0;
        float pad = ctx.currentModel.style.pad(6.0f);

        int n = 0;
        for (Tile t : lay.tiles()) {
            if (t.instrumentId != null && !t.instrumentId.isEmpty()) continue;   // override
            Rect c = LayoutResolver.rectOf(t, lay, body, seam).inset(pad);
            // A tile inset down to nothing has no shape and counts for no rule.
            if (c.isEmpty()) continue;
            if (PanelPainter.autoRuleFor(c.w, c.h) == rule) n++;
        }
        return n;
    }

    // ── Catalogue ────────────────────────────────────────────────────────────

    /** Three columns on wide panels, two otherwise. */
    private int galleryColumns() {
        // The 480 threshold applies to the gallery width. The same column count feeds both the
        // scroll height and gridCell, and the two must agree.
        return galleryArea.w > 480 ? 3 : 2;
    }

    private void drawGallery(PanelSurface p) {
        cardHits.clear();
        // Below 30 units nothing is drawn and cardHits stays empty, so no card can be clicked.
        if (galleryArea.h < 30) return;

        // The heading sits in the 16-unit gap that bandsFor leaves above galleryArea.
        p.text(Text.track("Catalog"), galleryArea.x, galleryArea.y - 14, -10524813, 0.75f);

        List<Instrument> all = InstrumentRegistry.all();
        int columns = galleryColumns();
        scroll.setMetrics(Layout.gridHeight(all.size(), columns, cardH, 8), galleryArea.h);

        ChannelView primary = focusView();
        p.clip(galleryArea);
        // Moving the viewport up by the scroll value shifts every card up, and the clip on
        // galleryArea hides whatever slides out.
        Rect viewport = new Rect(galleryArea.x, galleryArea.y - scroll.value(),
                galleryArea.w, galleryArea.h);

        for (int i = 0; i < all.size(); i++) {
            Rect cell = Layout.gridCell(viewport, columns, cardH, 8, i);
            // Every card gets a hit record, including cards scrolled out of view. onMouseDown only
            // searches the cards when the pointer is inside galleryArea, which keeps hidden cards
            // from taking clicks.
            cardHits.add(new Hit<>(cell, all.get(i).id()));
            // Cards lying wholly above or below the visible band are skipped for drawing only.
            if (cell.bottom() < galleryArea.y || cell.y > galleryArea.bottom()) continue;
            drawCard(p, cell, all.get(i), primary);
        }
        p.unclip();
        // The bar is drawn after unclip, and it uses the same 3-unit track that input tests
        // against.
        scroll.drawBar(p, barTrack());
    }

    private void drawCard(PanelSurface p, Rect r, Instrument inst, ChannelView primary) {
        boolean selected = inst.id().equals(selectedId);
        // Hover means over this card and inside the visible part of the gallery.
        boolean hot = r.contains(mouseX, mouseY) && galleryArea.contains(mouseX, mouseY);

        p.card(r, 8,
                selected ? -15263199 : -15658216,
                selected ? -41840 : (hot ? -13486012 : -14407374));

        // Icon-dominant: the drawing *is* the card.
        Rect canvas = r.inset(8).top(r.h - 26);
        // The canvas is the card inset by 8 and cut to its top r.h - 26, which leaves the bottom
        // rail for text; the drawing sits a further 6 units in.
        Shapes.roundedRect(p, canvas, 4, -16119026);
        // With no channel, only the empty backdrop is shown.
        if (primary != null) {
            prepare(primary);
            Rect drawn = canvas.inset(6);
            if (!drawn.isEmpty()) {
                p.clip(drawn);
                inst.draw(p, drawn, cell);
                p.unclip();
            }
        }

        // Bottom rail: name and short description on the left, and on the right
        // how many tiles cite this instrument directly.
        int behind = countTilesUsing(inst.id());
        boolean inUse = behind > 0;
        p.text(inst.displayName(), r.x + 8, r.bottom() - 22,
                selected ? -1249550 : -6774611, 1.0f);
        if (inUse) {
            String mark = behind + (behind == 1 ? " tile" : " tiles");
            // The pill is the count text's width plus 12, anchored 8 units from the card's right
            // edge on the name's line.
            float markW = p.textWidth(mark, 0.75f) + 12;
            Rect pill = new Rect(r.right() - 8 - markW, r.bottom() - 24, markW, 14);
            p.card(pill, 7, Tokens.alpha(-41840, 0.12f),
                    Tokens.alpha(-41840, 0.4f));
            p.textCenterV(mark, pill.centerX(), pill.centerY(), -41840, 0.75f);
        }
        p.text(inst.description(), r.x + 8, r.bottom() - 11, -10524813, 0.75f);
    }

    /** Tiles that cite this instrument directly. */
    private int countTilesUsing(String instrumentId) {
        int n = 0;
        for (Tile t : tiles()) {
            // Calling equals on instrumentId means a tile whose id is null simply does not match.
            if (instrumentId.equals(t.instrumentId)) n++;
        }
        return n;
    }

    // ── Action bar ───────────────────────────────────────────────────────────

    private void drawActions(PanelSurface p) {
        actionHits.clear();
        boolean hasPick = !selectedId.isEmpty();
        int tileCount = tiles().size();

        p.hairlineH(actionsArea.x, actionsArea.y, actionsArea.w, -14407374);
        // The buttons start 8 units below the hairline, and the hint is vertically centred at cy +
        // 8.
        float cy = actionsArea.y + 8;

        // Clicking a card only selects it; the hint names what applies it.
        String hint = hasPick
                ? "Selected: " + InstrumentRegistry.get(selectedId).displayName()
                : "Pick one from the catalog to apply it to the whole face";
        p.textV(hint, actionsArea.x, cy + 8, hasPick ? -1249550 : -10524813,
                1.0f);

        // Right-anchored: "Clear" sits at the edge, "Apply" to its left.
        float left = drawAction(p, actionsArea.right(), cy, "Clear all overrides",
                countOverrides() > 0, 1) - 8;
        // drawAction returns the left edge of "Clear", and 8 units left of that anchors "Apply".
        // Each button is enabled only when it would change something: Clear needs at least one
        // override, and Apply needs a selection and at least one tile.
        drawAction(p, left, cy, "Apply to all " + tileCount + (tileCount == 1 ? " tile" : " tiles"),
                hasPick && tileCount > 0, 0);
    }

    /** Draws a button whose right edge is {@code rightEdge} and returns its left edge. */
    private float drawAction(PanelSurface p, float rightEdge, float cy,
                             String label, boolean enabled, int id) {
        // The width is the label plus 10 units of padding on each side, and the button is 22 units
        // tall starting at cy.
        float w = p.textWidth(label, 1.0f) + 20;
        Rect r = new Rect(rightEdge - w, cy, w, 22);
        // A disabled button never highlights.
        boolean hot = enabled && r.contains(mouseX, mouseY);
        p.card(r, 6.8f, hot ? -14802389 : -15263199,
                hot ? -13486012 : -14407374);
        p.textCenterV(label, r.centerX(), r.centerY(),
                enabled ? (hot ? -1249550 : -6774611) : -10524813, 1.0f);
        // Only enabled buttons get hit records, so a click on a disabled button falls through and
        // returns false.
        if (enabled) actionHits.add(new Hit<>(r, id));
        return r.x;
    }

    // ── Input ────────────────────────────────────────────────────────────────

    @Override
    protected boolean onMouseDown(double mx, double my, int button) {
        // Clicks are checked in this order: rule slots, scroll bar, cards, actions. The first
        // match consumes the click.
        mouseX = mx; mouseY = my;
        for (Hit<PanelPainter.AutoRule> h : ruleHits) {
            // Any button on a rule steps it: button 1 steps backward and every other button steps
            // forward.
            if (h.rect().contains(mx, my)) { cycleRule(h.value(), button == 1 ? -1 : 1); return true; }
        }
        // The bar first — it overlaps the gallery's right edge.
        if (button == 0 && scroll.pressBar(barTrack(), mx, my)) return true;
        if (button == 0 && galleryArea.contains(mx, my)) {
            for (Hit<String> h : cardHits) {
                if (h.rect().contains(mx, my)) {
                    // Selection toggles, so clicking the already-selected card sets selectedId
                    // back to empty.
                    selectedId = h.value().equals(selectedId) ? "" : h.value();
                    return true;
                }
            }
            return false;   // a viewport the pointer is over owns the click
        }
        if (button == 0) {
            for (Hit<Integer> h : actionHits) {
                if (h.rect().contains(mx, my)) {
                    // "Clear" writes the empty id, putting every tile back on AUTO.
                    if (h.value() == 0) applyToAll(selectedId);
                    else applyToAll("");
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected boolean onScroll(double mx, double my, double delta) {
        // Wheel input outside the gallery is ignored. Inside it, scroll.wheel's result decides
        // whether the event is consumed.
        return galleryArea.contains(mx, my) && scroll.wheel(delta);
    }

    private Rect barTrack() {
        // This 3-unit strip flush with the gallery's right edge is shared by drawing, pressing and
        // dragging, so all three agree.
        return new Rect(galleryArea.right() - 3, galleryArea.y, 3, galleryArea.h);
    }

    /** A drag on the scroll bar moves the catalogue; anything else goes to the base view. */
    @Override public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        mouseX = mx; mouseY = my;
        // The bar is tried before the base view, so a drag on the bar scrolls the catalogue.
        if (scroll.dragBar(barTrack(), my)) return true;
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override public boolean mouseUp(double x, double y, int button) {
        // Any bar drag ends on every release, whatever the button or position.
        scroll.endDrag();
        return super.mouseUp(x, y, button);
    }

    // ── Actions ──────────────────────────────────────────────────────────────

    /** Steps one rule through the registry, wrapping at either end. */
    private void cycleRule(PanelPainter.AutoRule rule, int step) {
        List<Instrument> all = InstrumentRegistry.all();
        // floorMod wraps in both directions. With 5 instruments, a rule at index 4 stepped by +1
        // goes to 0, and a rule at index 0 stepped by -1 goes to 4.
        int next = Math.floorMod(InstrumentRegistry.indexOf(ruleValue(rule)) + step, all.size());
        String id = all.get(next).id();
        switch (rule) {
            case DEFAULT -> ctx.settings().instrument     = id;
            case TINY    -> ctx.settings().autoTiny       = id;
            case WIDE    -> ctx.settings().autoWide       = id;
            case SQUARE  -> ctx.settings().autoSquare     = id;
        }
        // Each step is committed right away.
        ctx.commit();
    }

    private void applyToAll(String instrumentId) {
        // Every tile is overwritten, overrides included; the empty id returns a tile to AUTO.
        for (Tile t : tiles()) t.instrumentId = instrumentId;
        ctx.commit();
    }

    /**
     * This switch is the read side of the one in cycleRule, and both must name the same settings
     * field for each rule.
     */
    private String ruleValue(PanelPainter.AutoRule rule) {
        Mk3Settings settings = ctx.settings();
        return switch (rule) {
            case DEFAULT -> settings.instrument;
            case TINY    -> settings.autoTiny;
            case WIDE    -> settings.autoWide;
            case SQUARE  -> settings.autoSquare;
        };
    }

    private List<Tile> tiles() { return ctx.settings().layout.tiles(); }

    private int countOverrides() {
        int n = 0;
        for (Tile t : tiles()) if (t.instrumentId != null && !t.instrumentId.isEmpty()) n++;
        return n;
    }

    /**
     * Any tile without a non-empty id counts as AUTO, so null and empty ids both count.
     */
    private int countAutoTiles() { return tiles().size() - countOverrides(); }

    // ── Shared cell wiring ───────────────────────────────────────────────────

    /** Preview-grade level of detail: a short history keeps the small cards readable and cheap. */
    private static final Lod PREVIEW = Lod.preview(48);

    /** How many channels a preview overlays at most. */
    private static final int PREVIEW_SERIES = 4;

    private void prepare(ChannelView primary) {
        // Every preview draws from the focused channel, overlaid with at most PREVIEW_SERIES of
        // the model's channels.
        cell.primary = primary;
        cell.all = previewSeries(primary);
        // Without a model, the style left by the previous preview stays in place.
        if (ctx.currentModel != null) cell.style = ctx.currentModel.style;
        cell.lod = PREVIEW;
        cell.time = ctx.time;
    }

    /**
     * The model's first {@link #PREVIEW_SERIES} channels, or just the given
     * channel when the model has none.
     */
    private List<ChannelView> previewSeries(ChannelView primary) {
        // Falling back to a one-element list holding the primary keeps the list non-empty.
        if (ctx.currentModel == null || ctx.currentModel.channels.isEmpty()) return List.of(primary);
        List<ChannelView> all = ctx.currentModel.channels;
        // subList returns a view backed by the model's list, not a copy.
        return all.size() <= PREVIEW_SERIES ? all : all.subList(0, PREVIEW_SERIES);
    }

    /**
     * The channel previews are drawn with: the focused channel if the model has
     * it, otherwise the model's first channel, or null without any channels.
     */
    private ChannelView focusView() {
        if (ctx.currentModel == null || ctx.currentModel.channels.isEmpty()) return null;
        for (ChannelView c : ctx.currentModel.channels) {
            // Channels are matched by id, so a focus id that is null or names no channel falls
            // through to the first channel.
            if (c.id.equals(ctx.focusedChannelId)) return c;
        }
        return ctx.currentModel.channels.get(0);
    }
}
