/*
 * Draws the weather panel window every frame and handles its two clickable controls. Each render
 * reads the panel block entity and its level and pushes the current readings into the shared
 * WeatherAnim. It then wraps the panel, the animation, the palette, the night factor and the sync
 * age in one WeatherContext, which the header and all four card renderers read. The first drawn
 * frame sets openedAt, and every card's staggered slide-in is timed from it. Hit-testing for the
 * unit toggle and the close button is done by static methods that must match the geometry the
 * drawing code uses.
 */
package com.alsator.gui;

import com.alsator.ModConfiguration;
import com.alsator.blockentity.WeatherPanelBE;
import com.alsator.client.AnimationClock;
import com.alsator.gui.weather.BarometerDial;
import com.alsator.gui.weather.DayStrip;
import com.alsator.gui.weather.NextStrip;
import com.alsator.gui.weather.SkyCard;
import com.alsator.gui.weather.WeatherAnim;
import com.alsator.gui.weather.WeatherContext;
import com.alsator.gui.weather.WeatherTheme;
import com.alsator.renderer.WeatherFaceTextureManager;
import com.alsator.weather.Condition;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

/**
 * The Weather Panel GUI, opened for a {@link WeatherPanelBE}: a fixed
 * 320x256 window with a header (place name, unit toggle, close button),
 * four instrument cards ({@link SkyCard}, {@link BarometerDial},
 * {@link NextStrip}, {@link DayStrip}) and a notice when the panel has no supply.
 */
public class WeatherPanelScreen extends Screen {

    private static final int GUI_W = 320, GUI_H = 256;

    private static final int CHIP_W = 46, CHIP_H = 12;          // unit toggle pill
    private static final int CLOSE_W = 11;                      // close button

    /** Ticks for the card stack to settle from its open offset to home. */
    private static final float OPEN_TICKS = 3.6f;
    /** Stagger step between successive cards' open transitions. */
    private static final float CARD_STAGGER = 1.6f;

    private final WeatherPanelBE panel;
    private int left;
    private int top;
    /**
     * NaN until the first render. render then stores the clock time here, so the opening animation
     * starts from the first drawn frame, not from construction.
     */
    private double openedAt = Double.NaN;

    public WeatherPanelScreen(WeatherPanelBE panel) {
        super(Component.translatable("block.create_stats.weather_panel"));
        this.panel = panel;
    }

    @Override protected void init() {
        // Centres the fixed window. The result is recomputed each time the screen is initialised,
        // so left and top follow the current window size; both drawing and hit-testing use them.
        left = (width - GUI_W) / 2;
        top = (height - GUI_H) / 2;
    }

    /**
     * Returning false keeps a single-player game ticking while the panel is open, so level time,
     * rain and the animation clock keep moving behind it.
     */
    @Override public boolean isPauseScreen() { return false; }

    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        g.fill(0, 0, width, height, 0x90101418);
    }

    @Override public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        final double t = clock(pt);
        // Only the first frame sets this. Every later frame measures card progress against it.
        if (Double.isNaN(openedAt)) openedAt = t;

        WeatherAnim anim = WeatherFaceTextureManager.animFor(panel);
        float night = nightness(pt);
        float sync = elapsedSinceSync(pt);
        // Feeding happens before the context is built, so the palette and animation state the
        // cards see belong to this frame.
        feed(anim, t, pt);

        boolean awake = panel.isAwake();
        WeatherContext ctx = new WeatherContext(panel, anim, anim.palette(night),
                night, pt, sync, font, WeatherFaceTextureManager.fahrenheit(), !awake);
        WeatherTheme.Palette p = ctx.palette();

        g.fill(left, top, left + GUI_W, top + GUI_H, p.ground());
        WeatherTheme.outline(g, left, top, GUI_W, GUI_H, WeatherTheme.alpha(p.ink(), 0.18f));

        header(g, mx, my, ctx);

        // The two top cards share a row: 8 + 184 + 8 + 112 + 8 = 320, so they fill GUI_W with
        // 8-pixel gutters. The strips below span 304 = 320 - 2 * 8. The index argument sets each
        // card's place in the opening stagger.
        card(g, ctx, 0, t, left + 8, top + 30, 184, 104, SkyCard::render);
        card(g, ctx, 1, t, left + 8 + 184 + 8, top + 30, 112, 104, BarometerDial::render);
        card(g, ctx, 2, t, left + 8, top + 142, 304, 38, NextStrip::render);
        card(g, ctx, 3, t, left + 8, top + 188, 304, 62, DayStrip::render);

        // Drawn last so the notice sits on top of the cards.
        if (!awake) staleChip(g, ctx);
    }

    private void card(
            GuiGraphics g, WeatherContext ctx, int i, double t,
            int at, int y, int w, int h, CardDraw draw) {
        // Opening progress for this card. Card i starts i * 1.6 ticks after opening and runs for
        // 3.6 ticks. For card 2 at 5 ticks after opening, (5 - 3.2) / 3.6 = 0.5 before easing.
        // Before its start the value clamps to 0, and after its end it clamps to 1.
        float accept = UiFx.easeOut(UiFx.clamp01((float) ((t - openedAt - i * CARD_STAGGER) / OPEN_TICKS)));
        // Slide offset in pixels: 6 when accept is 0, shrinking to 0 at 1, so the card rises into
        // place.
        int drop = Math.round((1 - accept) * 6);
        draw.draw(g, at, y - drop, w, h, ctx);
        // Cover the card with ground, fading out as it settles.
        if (accept < 1)
            g.fill(at, y - drop - 2, at + w, y - drop + h + 2,
                    WeatherTheme.alpha(ctx.palette().ground(), 1 - accept));
    }

    @FunctionalInterface
    private interface CardDraw {
        void draw(GuiGraphics g, int x, int y, int w, int h, WeatherContext ctx);
    }

    private void header(
            GuiGraphics g, int mx, int my, WeatherContext ctx) {
        WeatherTheme.Palette p = ctx.palette();
        int y = top + 8, x = left + 8;

        WeatherTheme.disc(g, x + 3.5f, y + 6.5f, 3.5f, p.accent());
        WeatherTheme.text(g, font, "Weather", x + 12, y + 3, 1, p.ink());

        String place = placeName();
        WeatherTheme.text(g, font, place, x + 62, y + 4, 0.75f,
                WeatherTheme.alpha(p.inkDim(), 0.95f));

        unitChip(g, mx, my, ctx);

        // The close button's left edge is left + 320 - 8 - 11 = left + 301. hitsClose computes the
        // same position, so the two must change together.
        int cx = left + GUI_W - 8 - CLOSE_W;
        boolean chov = inside(mx, my, cx, y + 2, CLOSE_W, CHIP_H);
        WeatherTheme.textCentre(g, font, "x", cx + CLOSE_W / 2f, y + 4, 1,
                chov ? p.ink() : p.inkDim());

        // A divider one pixel tall, spanning the header between the 8-pixel margins.
        g.fill(x, y + 22 - 3, left + GUI_W - 8, y + 22 - 2, WeatherTheme.alpha(p.ink(), 0.10f));
    }

    private void unitChip(
            GuiGraphics g, int mx, int my, WeatherContext ctx) { WeatherTheme.Palette p = ctx.palette();
        int x = chipX(left), y = top + 8 + 2;
        boolean fahr = ctx.fahrenheit();
        WeatherTheme.pill(g, x, y, CHIP_W, CHIP_H, WeatherTheme.alpha(p.ink(), 0.08f));
        // The accent half covers the right side for Fahrenheit and the left side for Celsius. The
        // active label switches to the card colour so it reads against the accent.
        WeatherTheme.pill(g, fahr ? x + CHIP_W / 2 : x, y, CHIP_W / 2, CHIP_H, p.accent());
        WeatherTheme.textCentre(g, font, "°C", x + CHIP_W / 4f, y + 2, 0.75f, fahr ? p.inkDim() : p.card());
        WeatherTheme.textCentre(g, font, "°F", x + CHIP_W * 3 / 4f, y + 2, 0.75f, fahr ? p.card() : p.inkDim());
        // Hover tint over the whole chip, using the same bounds as hitsUnitChip.
        if (inside(mx, my, x, y, CHIP_W, CHIP_H)) WeatherTheme.pill(g, x, y, CHIP_W, CHIP_H, 0x18ffffff);
    }

    private void staleChip(GuiGraphics g, WeatherContext ctx) {
        // A 150-wide chip centred in the window at x = left + (320 - 150) / 2 = left + 85, just
        // below the header divider.
        int w = 150, x = left + (GUI_W - w) / 2, y = top + 8 + 22 + 4;
        WeatherTheme.pill(g, x, y, w, 14, WeatherTheme.alpha(0xffe0a03a, 0.92f));
        // A sync time of 0 is treated as never read. Otherwise the elapsed ticks are rounded and
        // formatted by NextStrip.
        String when = panel.syncGameTime() == 0
                ? "never read" : "last read " + NextStrip.formatTicks(Math.round(ctx.elapsedSinceSync())) + " ago";
        WeatherTheme.textCentre(g, font, "No supply, " + when, x + w / 2f, y + 3, 0.75f, 0xff201404);
    }

    /**
     * The chip sits 6 pixels left of the close button: left + 320 - 8 - 11 - 6 - 46 = left + 249.
     */
    private static int chipX(int left) { return left + GUI_W - 8 - CLOSE_W - 6 - CHIP_W; }

    /**
     * Static, so callers that know only the window origin can test clicks. The bounds are
     * half-open and must stay equal to what unitChip draws.
     */
    public static boolean hitsUnitChip(
            int mx, int my, int left, int top) { int x = chipX(left), y = top + 8 + 2;
        return mx >= x && mx < x + CHIP_W && my >= y && my < y + CHIP_H;
    }

    public static boolean hitsClose(
            int mx, int my, int left, int top) { int x = left + GUI_W - 8 - CLOSE_W, y = top + 8 + 2;
        return mx >= x && mx < x + CLOSE_W && my >= y && my < y + CHIP_H;
    }

    /**
     * Only the left button is handled here, and coordinates are truncated to whole pixels before
     * testing. The unit toggle flips whatever the manager currently reports and saves the config
     * at once, so the choice persists. Both controls consume the click.
     */
    @Override public boolean mouseClicked(double mx, double my, int button) {
        if (button == 0) {
            if (hitsUnitChip((int) mx, (int) my, left, top)) {
                boolean to = !WeatherFaceTextureManager.fahrenheit();
                ModConfiguration.CLIENT.weatherFahrenheit.set(to);
                ModConfiguration.CLIENT_SPEC.save();
                return true;
            }
            if (hitsClose((int) mx, (int) my, left, top)) { onClose(); return true; }
        }
        return super.mouseClicked(mx, my, button);
    }

    private static boolean inside(
            int mx, int my, int x, int y, int w, int h) { return mx >= x && mx < x + w && my >= y && my < y + h; }

    private void feed(WeatherAnim anim, double t, float pt) {
        Level level = panel.getLevel();
        float precip = level == null ? 0 : level.getRainLevel(pt);

        // As a clear spell nears its end, ramp the shown rain up over the
        // last 8000 ticks.
        int free = panel.ticksToNextChange();
        // For a clear spell with 4000 ticks left, funnel = 1 - 4000 / 8000 = 0.5. At 8000 ticks or
        // more it is 0. A negative count gives 0, and so does any other condition.
        float funnel = panel.condition() == Condition.CLEAR && free >= 0
                ? 1 - Math.min(1, free / 8000f) : 0;

        // The displayed precipitation is the larger of real rain and funnel, and the real rain
        // value is also passed on its own.
        anim.sync(panel.condition(),
                WeatherFaceTextureManager.displayTemperature(panel),
                panel.pressure(), panel.humidity(), Math.max(precip, funnel), precip, panel.forecast());
        anim.updateTo(t);
    }

    private double clock(float pt) {
        Level level = panel.getLevel();
        // Without a level the clock reads 0, so opening timing and animation hold still.
        return level == null ? 0 : AnimationClock.time(level, pt);
    }

    /** Game ticks since the panel last synced; 0 when unknown, never negative. */
    private float elapsedSinceSync(float pt) {
        Level level = panel.getLevel();
        // A sync time of 0 means the panel has never synced, so no age is reported.
        if (level == null || panel.syncGameTime() == 0) return 0;
        // Adding the partial tick smooths the count between ticks. Clamping to 0 covers a sync
        // time ahead of the level's clock.
        return Math.max(0, level.getGameTime() - panel.syncGameTime() + pt);
    }

    /** 0 through the day, 1 through the night, easing across dusk and dawn. */
    private float nightness(float pt) {
        Level level = panel.getLevel();
        if (level == null) return 0;
        // cos is 1 at time 0 and -1 at time 0.5. With the 1.6 gain, 0.5 - 1.6c stays between 0 and
        // 1 only while c lies between 0.3125 and -0.3125. So time 0 gives -1.1, clamped to 0, and
        // time 0.5 gives 2.1, clamped to 1.
        float c = (float) Math.cos(level.getTimeOfDay(pt) * Math.PI * 2);
        return UiFx.clamp01(0.5f - c * 1.6f);
    }

    /**
     * The biome name at the panel, if it has a key, followed by the panel's height.
     */
    private String placeName() {
        Level level = panel.getLevel();
        if (level == null) return "";
        // Builds the biome translation key from the registry key's namespace and path. A biome
        // without a key gives an empty name.
        String name = level.getBiome(panel.getBlockPos()).unwrapKey()
                .map(k -> "biome." + k.location().getNamespace() + "." + k.location().getPath())
                .orElse("");
        if (!name.isEmpty()) name = Component.translatable(name).getString();
        // Yields, for example, "<biome>, y 64", or just "y 64" when no name was found.
        return name + (name.isEmpty() ? "y " : ", y ") + panel.getBlockPos().getY();
    }
}
