/*
 * Presents a studio page that switches the shared LocalWebServer on and off, shows its current
 * address with a copy button, and lists fixed statements about the server. build splits the body
 * below the header into stacked switch, address and facts regions and creates the power toggle and
 * the copy button. drawContent reads the server's running state every frame, so the page follows
 * the server whichever side changed it. A successful start binds WebFeed to this view's panel
 * under a position-based name, while a failed one leaves a message in failure until the toggle is
 * used again.
 */
package com.alsator.statsmk3.view;

import com.alsator.statsmk3.ui.Button;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Toggle;
import com.alsator.statsmk3.ui.Tokens;
import com.alsator.web.LocalWebServer;
import com.alsator.web.WebFeed;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The local web interface.
 *
 * <p>One switch, one address, and the facts.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class WebView extends StudioView {

    /**
     * Height of a fact's text; each fact advances y by this plus 12, so facts sit 34 units apart.
     */
    private static final float ROW_H = 22.0f;

    /** Regions, populated during build. */
    private Rect switchArea = Rect.EMPTY;
    private Rect addressArea = Rect.EMPTY;
    private Rect factsArea = Rect.EMPTY;

    /** Why the last start failed, empty when it didn't. */
    private String failure = "";

    public WebView(final StudioContext ctx) {
        super(ctx);
    }

    @Override
    public String id() {
        return "web";
    }

    @Override
    public String label() {
        return "Web Interface";
    }

    @Override
    public void drawIcon(final PanelSurface s, final float cx, final float cy, final int color) {
        // A globe with its equator.
        Shapes.arc(s, cx, cy, 6.5f, 1.2f, 0, 6.2831855f, color);
        Shapes.rect(s, cx - 6.5f, cy - 0.5f, 13.0f, 1.0f, color);
        Shapes.arc(s, cx, cy, 3.4f, 1.1f, -1.5707964f, 3.1415927f, color);
        Shapes.arc(s, cx, cy, 3.4f, 1.1f, 1.5707964f, 3.1415927f, color);
    }

    @Override
    public boolean usesDock() {
        return true;
    }

    @Override
    protected void build() {
        // Same 46-unit header gap as the other studio pages.
        final Rect body = area.inset(0, 46.0f, 0, 0);
        switchArea = body.top(56.0f);
        // Regions stack with 16-unit gaps: the switch card is 56 high and the address card 74.
        addressArea = new Rect(body.x, switchArea.bottom() + 16.0f, body.w, 74.0f);
        // Facts get whatever height is left, clamped at zero rather than going negative on a short
        // body.
        factsArea = new Rect(body.x, addressArea.bottom() + 16.0f, body.w,
                Math.max(0.0f, body.bottom() - addressArea.bottom() - 16.0f));

        // The toggle shows the server's own state rather than a local flag, so a failed start
        // leaves it showing off.
        final Toggle power = new Toggle(() -> LocalWebServer.get().isRunning(), on -> {
            if (on) {
                if (LocalWebServer.get().start()) {
                    failure = "";
                    // The feed is bound only after a successful start, named by panelName.
                    WebFeed.bind(ctx.panel, panelName());
                } else {
                    failure = "Could not open a port. Another program may be using them.";
                }
            } else {
                LocalWebServer.get().stop();
                failure = "";
            }
        });
        power.setBounds(new Rect(switchArea.right() - 30.0f, switchArea.y + 18.0f, 30.0f, 17.0f));
        widgets.add(power);

        // Only a non-empty address is copied to the system clipboard.
        final Button copy = new Button("Copy address", () -> {
            final String url = LocalWebServer.get().url();
            if (!url.isEmpty()) {
                Minecraft.getInstance().keyboardHandler.setClipboard(url);
            }
        }).style(Button.Style.SECONDARY);
        copy.setBounds(new Rect(addressArea.right() - 96.0f, addressArea.y + 40.0f, 96.0f, 22.0f));
        widgets.add(copy);
    }

    @Override
    public void update(final float dt) {
        super.update(dt);
        // Nothing to copy while the server is off.
        if (widgets.size() > 1) {
            widgets.get(1).setEnabled(LocalWebServer.get().isRunning());
        }
    }

    @Override
    protected void drawContent(final PanelSurface s) {
        final LocalWebServer server = LocalWebServer.get();
        final boolean running = server.isRunning();

        s.text("Web Interface", area.x, area.y, -1249550, 1.5f);
        s.text("Read this panel in a browser on this computer.", area.x, area.y + 20.0f,
                -10524813, 1.0f);

        drawSwitch(s, running);
        drawAddress(s, server, running);
        drawFacts(s);
    }

    private void drawSwitch(final PanelSurface s, final boolean running) {
        // Nothing draws until build has assigned the regions.
        if (switchArea.isEmpty()) {
            return;
        }
        // The border takes a tint only while running.
        s.card(switchArea, 8.0f, -15263199, running ? Tokens.alpha(-13315175, 0.42f)
                : -14407374);

        final float tx = switchArea.x + 12.0f;
        s.text("Serve to this computer", tx, switchArea.y + 12.0f, -1249550, 1.0f);

        final String state = running ? "Running. Only this computer can reach it." :
                "Off. Nothing is listening.";
        s.text(state, tx, switchArea.y + 27.0f, running ? -13315175 : -10524813, 0.75f);

        // The failure text sits on a third line inside the 56-unit card.
        if (!failure.isEmpty()) {
            s.text(failure, tx, switchArea.y + 40.0f, -42425, 0.75f);
        }
    }

    private void drawAddress(final PanelSurface s, final LocalWebServer server, final boolean running) {
        if (addressArea.isEmpty()) {
            return;
        }
        s.card(addressArea, 8.0f, -15658216, -14407374);

        s.text(Text.track("Address"), addressArea.x + 12.0f, addressArea.y + 10.0f,
                -10524813, 0.75f);

        // While stopped, the card shows a prompt in place of the address, matching the disabled
        // copy button.
        if (!running) {
            s.text("Switch the interface on to get a web address.", addressArea.x + 12.0f,
                    addressArea.y + 28.0f, -10524813, 1.0f);
            return;
        }

        // The address itself, cut to fit beside the copy button.
        s.text(Text.truncate(s, server.url(), addressArea.w - 24.0f - 104.0f, 1.0f),
                addressArea.x + 12.0f, addressArea.y + 26.0f, -1249550, 1.0f);

        // An empty feed label selects the note without a panel name.
        final String serving = WebFeed.label();
        final String note = serving.isEmpty() ? "New address every time it starts. The old one stops working." :
                "Serving " + serving + ". New address every time it starts.";
        s.text(note, addressArea.x + 12.0f, addressArea.y + 45.0f, -10524813, 0.75f);
    }

    private void drawFacts(final PanelSurface s) {
        // Below 40 units the facts region is skipped entirely rather than drawn in part.
        if (factsArea.isEmpty() || factsArea.h < 40.0f) {
            return;
        }
        s.text(Text.track("What this does and does not do"), factsArea.x, factsArea.y,
                -10524813, 0.75f);

        // Each fact returns the next y; once one does not fit, the rest get the same y and stay
        // hidden too.
        float y = factsArea.y + 18.0f;
        y = fact(s, factsArea, y, true, "Your computer only",
                "Bound to 127.0.0.1. Nothing on your network or the internet can reach it.");
        y = fact(s, factsArea, y, true, "Read only",
                "It answers GET and nothing else. No page can change your world.");
        y = fact(s, factsArea, y, true, "One time address",
                "A random token, made on start, never saved to disk, gone on stop.");
        fact(s, factsArea, y, true, "No other page can read it",
                "Requests from other websites are refused, so a tab you have open cannot spy.");
    }

    /** The name shown on the page for the bound panel. */
    private String panelName() {
        // A missing panel yields an empty name.
        if (ctx.panel == null) {
            return "";
        }
        final BlockPos pos = ctx.panel.getBlockPos();
        return "the panel at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ();
    }

    /** Draws one fact if it fits and returns the y for the next one. */
    private float fact(final PanelSurface s, final Rect area, float y, final boolean positive,
            final String head, final String body) {
        // Needs 22 units below y inside the area, and otherwise returns y unchanged so later facts
        // are skipped as well.
        if (y + ROW_H > area.bottom()) {
            return y;
        }
        final int tick = positive ? -13315175 : -278748;
        Shapes.circle(s, area.x + 4.0f, y + 4.5f, 2.5f, tick);
        s.text(head, area.x + 14.0f, y, -6774611, 1.0f);
        s.text(body, area.x + 14.0f, y + 12.0f, -10524813, 0.75f);
        return y + ROW_H + 12.0f;
    }
}
