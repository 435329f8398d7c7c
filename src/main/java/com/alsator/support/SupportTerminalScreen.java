/*
 * Client screen through which a player with support access pulls diagnostic reports, gives
 * themselves items and triggers world actions, each done by sending a packet to the server. init()
 * closes the screen when SupportClientState refuses access, sends one hello packet, centres the
 * panel, and builds the tab buttons plus the current tab's widgets. Switching tabs sets the tab
 * field and calls rebuildWidgets, which runs init() again. Server replies arrive through the
 * static acceptReport and acceptExportSaved, which change the screen only when it is the one open.
 * Rendering reads the cached geometry and lists, while scroll and click handlers change offsets
 * that render clamps every frame.
 */
package com.alsator.support;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side support terminal with three tabs: diagnostics reports pulled from
 * the server, item grants picked from the live registry, and a fixed palette of
 * world actions.
 */
@OnlyIn(Dist.CLIENT)
public class SupportTerminalScreen extends Screen {

    /**
     * Upper bounds on the panel; init() also shrinks it to the screen size minus a 16 px margin.
     */
    private static final int PANEL_MAX_WIDTH = 480;
    private static final int PANEL_MAX_HEIGHT = 264;
    private static final int PADDING = 8;
    /**
     * Space above the action rows for the title at +7 and the 16 px tab row at +20; action buttons
     * start at HEADER_HEIGHT - 2, that is panelY + 40.
     */
    private static final int HEADER_HEIGHT = 42;
    private static final int FOOTER_HEIGHT = 14;
    /**
     * Row pitch for report text and the wrapped lock note; the number of visible report lines is
     * pane height divided by this.
     */
    private static final int LINE_HEIGHT = 9;
    /**
     * Packed ARGB colours passed straight to fill and drawString.
     */
    private static final int COL_BACKDROP = -401599464;
    private static final int COL_PANE = -16052719;
    private static final int COL_BORDER = -13945536;
    private static final int COL_ACCENT = -2056128;
    private static final int COL_TEXT = -2564380;
    private static final int COL_DIM = -8747633;
    private static final int COL_OK = -8600452;
    private static final int COL_LOCKED = -3116960;

    /**
     * Declaration order sets the left-to-right order of the tab buttons.
     */
    private enum Tab {
        DIAGNOSTICS("Diagnostics"),
        ITEMS("Items"),
        WORLD("World");

        private final String label;

        Tab(String label) {
            this.label = label;
        }
    }

    /**
     * Kept as a field so it survives rebuildWidgets; a new screen starts on diagnostics.
     */
    private Tab tab = Tab.DIAGNOSTICS;

    // Geometry is computed in init() and cached for the tab renderers.
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;

    /**
     * Also used as a status line: request("export"), acceptExportSaved and copyReport overwrite
     * it.
     */
    private String reportTitle = "No report loaded";
    private List<String> reportLines = new ArrayList<>();
    /**
     * Wrapped copy of reportLines, valid only while wrappedForWidth equals the current wrap width;
     * -1 forces the next render to rewrap.
     */
    private List<FormattedCharSequence> wrapped = new ArrayList<>();
    private int wrappedForWidth = -1;
    /**
     * Counted in wrapped lines; render truncates it to an int and clamps it.
     */
    private double diagnosticsScroll;

    /**
     * Kept across rebuilds so initItems can carry the typed text into the new box.
     */
    private EditBox search;
    private List<Item> matches = new ArrayList<>();
    private double itemsScroll;

    /**
     * Per-instance flag, so resizes and tab switches that rerun init() do not resend the hello.
     */
    private boolean helloSent;

    public SupportTerminalScreen() {
        super(Component.literal("create_stats support terminal"));
    }

    /**
     * Ignored unless this screen is open; the lines are copied into a new list, the wrap cache is
     * invalidated and the view goes back to the top.
     */
    public static void acceptReport(String title, List<String> lines) {
        if (Minecraft.getInstance().screen instanceof SupportTerminalScreen screen) {
            screen.reportTitle = title;
            screen.reportLines = new ArrayList<>(lines);
            screen.wrappedForWidth = -1;
            screen.diagnosticsScroll = 0;
        }
    }

    /**
     * Only the title changes; the report lines already shown stay as they are.
     */
    public static void acceptExportSaved(int lines, String path) {
        if (Minecraft.getInstance().screen instanceof SupportTerminalScreen screen) {
            screen.reportTitle = "Export saved: " + path + " (" + lines + " lines)";
        }
    }

    /** Rebuilds the widgets when the support status changes while the screen is open. */
    void statusChanged() {
        rebuildWidgets();
    }

    /**
     * Evaluated when called, so buttons reflect the level at the last init(); statusChanged
     * rebuilds them when it moves.
     */
    private static boolean tier1() {
        return SupportClientState.level().atLeast(SupportPolicy.Level.TIER1);
    }

    private static boolean tier2() {
        return SupportClientState.level().atLeast(SupportPolicy.Level.TIER2);
    }

    @Override
    protected void init() {
        // Runs on first open and again after every rebuildWidgets or resize.
        if (minecraft == null || !SupportClientState.canOpen(minecraft.player)) {
            // The terminal may not be opened: close right away.
            onClose();
            return;
        }

        if (!helloSent) {
            // Announce the terminal to the server once per screen instance.
            helloSent = true;
            SupportClientState.markHelloSent();
            PacketDistributor.sendToServer(new SupportHelloPacket());
        }

        // For a 400x300 screen: width min(480, 384) = 384, height min(264, 284) = 264, so panelX =
        // 8 and panelY = 18.
        panelWidth = Math.min(PANEL_MAX_WIDTH, width - 16);
        panelHeight = Math.min(PANEL_MAX_HEIGHT, height - 16);
        panelX = (width - panelWidth) / 2;
        panelY = (height - panelHeight) / 2;
        wrappedForWidth = -1;

        int tabX = panelX + PADDING;
        int tabY = panelY + 20;
        for (Tab each : Tab.values()) {
            // Tabs are at least 58 px wide, otherwise label width plus 14.
            int w = Math.max(58, font.width(each.label) + 14);
            Button button = Button.builder(Component.literal(each.label), b -> {
                tab = each;
                rebuildWidgets();
            }).bounds(tabX, tabY, w, 16).build();
            // The selected tab's button is disabled, which marks it as current.
            button.active = tab != each;
            addRenderableWidget(button);
            tabX += w + 4;
        }

        switch (tab) {
            case DIAGNOSTICS -> initDiagnostics();
            case ITEMS -> initItems();
            case WORLD -> initWorld();
        }
    }

    private void initDiagnostics() {
        int x = panelX + PADDING;
        // panelY + 40 sits just below the tab row, which spans panelY + 20 to + 36.
        int y = panelY + HEADER_HEIGHT - 2;
        x = addAction(x, y, "Full", () -> request("full"));
        x = addAction(x, y, "Look", () -> request("look"));
        x = addAction(x, y, "Nearby", () -> request("nearby"));
        x = addAction(x, y, "Config", () -> request("config"));
        // Logs and Export stay greyed out below TIER1; the other sections are always enabled.
        x = addAction(x, y, "Logs", tier1(), () -> request("logs"));
        x = addAction(x, y, "Export", tier1(), () -> request("export"));
        // Copy works locally from the loaded report and sends nothing.
        addAction(x, y, "Copy", this::copyReport);
    }

    private void initItems() {
        int x = panelX + PADDING;
        int y = panelY + HEADER_HEIGHT - 2;
        // Reads the previous box before replacing it so the query survives tab switches and
        // resizes; on the first visit there is no box yet.
        String text = search == null ? "" : search.getValue();
        search = new EditBox(font, x, y, panelWidth - PADDING * 2, 16, Component.literal("Search items"));
        search.setHint(Component.literal("search items and blocks..."));
        search.setMaxLength(64);
        search.setValue(text);
        // Every edit sends the grid back to the top row and refilters.
        search.setResponder(value -> {
            itemsScroll = 0;
            refreshMatches(value);
        });
        addRenderableWidget(search);
        // Needed because setValue ran before the responder was attached, so it did not filter.
        refreshMatches(text);
    }

    private void initWorld() {
        int x = panelX + PADDING;
        int y = panelY + HEADER_HEIGHT - 2;
        // Read once so all World buttons share the same state.
        boolean t2 = tier2();
        x = addAction(x, y, "Survival", t2, () -> act(SupportActionPacket.of("gamemode", "survival")));
        x = addAction(x, y, "Creative", t2, () -> act(SupportActionPacket.of("gamemode", "creative")));
        x = addAction(x, y, "Spectator", t2, () -> act(SupportActionPacket.of("gamemode", "spectator")));
        addAction(x, y, "Toggle fly", t2, () -> act(SupportActionPacket.of("fly")));

        // Second row of actions, 20 px below the first.
        y += 20;
        x = panelX + PADDING;
        x = addAction(x, y, "Heal", t2, () -> act(SupportActionPacket.of("heal")));
        x = addAction(x, y, "Place test rig", t2, () -> act(SupportActionPacket.of("rig", "kinetic")));
        x = addAction(x, y, "Clear rig", t2, () -> act(SupportActionPacket.of("rig", "clear")));
        // End session is always enabled, whatever the tier.
        addAction(x, y, "End session", () -> act(SupportActionPacket.of("end")));
    }

    private int addAction(int x, int y, String label, Runnable action) {
        return addAction(x, y, label, true, action);
    }

    /**
     * Returns the x for the next button: width is label plus 12, then a 4 px gap. A 30 px label at
     * x = 100 gives a 42 px button and returns 146.
     */
    private int addAction(int x, int y, String label, boolean active, Runnable action) {
        int w = font.width(label) + 12;
        Button button = Button.builder(Component.literal(label), b -> action.run())
                .bounds(x, y, w, 16)
                .build();
        button.active = active;
        addRenderableWidget(button);
        return x + w + 4;
    }

    private void request(String kind) {
        // Export also records the request in client state and shows a pending title until
        // acceptExportSaved replaces it.
        if ("export".equals(kind)) {
            SupportClientState.markExportRequested();
            reportTitle = "Export requested, saving to this machine...";
        }
        PacketDistributor.sendToServer(new SupportRequestPacket(kind));
    }

    private void act(SupportActionPacket packet) {
        PacketDistributor.sendToServer(packet);
    }

    private void copyReport() {
        // Nothing is copied while no report is loaded.
        if (minecraft == null || reportLines.isEmpty()) {
            return;
        }
        minecraft.keyboardHandler.setClipboard(String.join("\n", reportLines));
        reportTitle = "Copied to clipboard: " + reportTitle;
    }

    /**
     * Scans the whole item registry on each call, matching case-insensitively on the registry id
     * or the localized name; an empty query lists every item except air, in registry order.
     */
    private void refreshMatches(String query) {
        String needle = query.toLowerCase(Locale.ROOT).trim();
        List<Item> result = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            if (item == Items.AIR) {
                continue;
            }
            if (needle.isEmpty()) {
                result.add(item);
                continue;
            }
            // Match on the registry name and the current language's name.
            if (BuiltInRegistries.ITEM.getKey(item).toString().toLowerCase(Locale.ROOT).contains(needle)
                    || item.getDescription().getString().toLowerCase(Locale.ROOT).contains(needle)) {
                result.add(item);
            }
        }
        // Replaced as a whole list, so the grid never sees a half-built result.
        matches = result;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);

        g.fill(panelX, panelY, panelX + panelWidth, panelY + panelHeight, COL_BACKDROP);
        drawBorder(g, panelX, panelY, panelWidth, panelHeight, COL_BORDER);

        g.drawString(font, "create_stats support terminal", panelX + PADDING, panelY + 7, COL_ACCENT, false);
        String status = statusLine();
        // Status text starts 12 px after the title and may use the space up to the right padding.
        int statusX = panelX + PADDING + font.width("create_stats support terminal") + 12;
        int statusMax = panelX + panelWidth - PADDING - statusX;
        // Too-long status is cut to fit with a trailing "..." inside statusMax.
        if (font.width(status) > statusMax) {
            status = font.plainSubstrByWidth(status, statusMax - font.width("...")) + "...";
        }
        // Right-aligned; drawn in the OK colour only when Tier 2 is held.
        g.drawString(font, status, panelX + panelWidth - PADDING - font.width(status), panelY + 7,
                tier2() ? COL_OK : COL_LOCKED, false);

        switch (tab) {
            case DIAGNOSTICS -> renderDiagnostics(g);
            case ITEMS -> renderItems(g, mouseX, mouseY);
            case WORLD -> renderWorld(g);
        }
    }

    /**
     * NONE means the server has not reported a level yet. A negative grantSecondsLeft hides the
     * grant part; otherwise minutes are floored but shown as at least 1, so 30 s and 90 s both
     * read "1 min" and 150 s reads "2 min".
     */
    private static String statusLine() {
        SupportPolicy.Level level = SupportClientState.level();
        if (level == SupportPolicy.Level.NONE) {
            return "waiting for server...";
        }
        String text = level + " (" + SupportClientState.basis().label() + ")";
        int seconds = SupportClientState.grantSecondsLeft();
        if (seconds >= 0) {
            text += ", grant " + Math.max(1, seconds / 60) + " min";
        }
        return text;
    }

    private void renderDiagnostics(GuiGraphics g) {
        int x = panelX + PADDING;
        // The pane starts 60 px below the panel top; the title is drawn 12 px above it.
        int y = panelY + HEADER_HEIGHT + 18;
        int w = panelWidth - PADDING * 2;
        int h = panelY + panelHeight - FOOTER_HEIGHT - y;

        g.drawString(font, reportTitle, x, y - 12, COL_TEXT, false);
        g.fill(x, y, x + w, y + h, COL_PANE);
        drawBorder(g, x, y, w, h, COL_BORDER);

        // Wraps 6 px narrower than the pane to match the 3 px text inset on each side.
        rewrapIfNeeded(w - 6);
        // A 190 px pane shows 21 lines.
        int visible = h / LINE_HEIGHT;
        // Clamped here every frame, so mouseScrolled may push the offset out of range.
        diagnosticsScroll = clampScroll(diagnosticsScroll, wrapped.size(), visible);

        // Scissor is inset 1 px so text never paints over the border.
        g.enableScissor(x + 1, y + 1, x + w - 1, y + h - 1);
        int start = (int) diagnosticsScroll;
        for (int i = 0; i < visible && start + i < wrapped.size(); i++) {
            g.drawString(font, wrapped.get(start + i), x + 3, y + 2 + i * LINE_HEIGHT, COL_TEXT, false);
        }
        g.disableScissor();

        // Placeholder text appears only while no report lines exist.
        if (wrapped.isEmpty()) {
            g.drawString(font, "Pick a section above to pull server state.", x + 4, y + 4, COL_DIM, false);
        }

        footer(g, wrapped.size() + " lines - scroll to read - Export writes the full report to disk");
    }

    private void renderItems(GuiGraphics g, int mouseX, int mouseY) {
        int x = panelX + PADDING;
        int y = panelY + HEADER_HEIGHT + 20;
        int w = panelWidth - PADDING * 2;
        int h = panelY + panelHeight - FOOTER_HEIGHT - y;
        // Cells are CELL px square; a 368 px wide pane holds 20 columns, and at least one column
        // and row always exists.
        int columns = Math.max(1, w / CELL);
        int rows = Math.max(1, h / CELL);

        g.fill(x, y, x + w, y + h, COL_PANE);
        drawBorder(g, x, y, w, h, COL_BORDER);

        // Ceiling division: 45 matches in 20 columns need 3 rows.
        int pageRows = (matches.size() + columns - 1) / columns;
        // itemsScroll counts whole rows, not items.
        itemsScroll = clampScroll(itemsScroll, pageRows, rows);

        ItemStack hovered = ItemStack.EMPTY;
        g.enableScissor(x + 1, y + 1, x + w - 1, y + h - 1);
        int start = (int) itemsScroll;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                // Row-major index, shifted by the scrolled rows.
                int index = (start + row) * columns + col;
                if (index < 0 || index >= matches.size()) {
                    continue;
                }
                int cellX = x + 1 + col * CELL;
                int cellY = y + 1 + row * CELL;
                ItemStack stack = new ItemStack(matches.get(index));
                boolean mouseOver = mouseX >= cellX && mouseX < cellX + CELL
                        && mouseY >= cellY && mouseY < cellY + CELL;
                if (mouseOver) {
                    g.fill(cellX, cellY, cellX + CELL, cellY + CELL, 0x40FFFFFF);
                    hovered = stack;
                }
                // Item drawn 1 px inside its cell.
                g.renderItem(stack, cellX + 1, cellY + 1);
            }
        }
        g.disableScissor();

        // Tooltip is drawn after the scissor ends so it is not clipped to the grid.
        if (!hovered.isEmpty()) {
            g.renderTooltip(font, hovered, mouseX, mouseY);
        }

        footer(g, tier2()
                ? matches.size() + " items - click for one, shift-click for a full stack"
                : "Tier 2 locked: " + SupportClientState.tier2Note());
    }

    private void renderWorld(GuiGraphics g) {
        int x = panelX + PADDING;
        // Notes start below both action rows, which sit at +40 and +60.
        int y = panelY + HEADER_HEIGHT + 42;
        int w = panelWidth - PADDING * 2;
        String[] notes = {
                "The test rig places a driven kinetic network two blocks ahead of you.",
                "Clear removes only the blocks this session's rigs placed.",
                "Every action is written to the server log, unless Tier 2 logging is off.",
                "End session puts back your gamemode and flight and clears the rig. On borrowed",
                "powers (key or grant) that also happens by itself when you log out."
        };
        for (int i = 0; i < notes.length; i++) {
            // After the first two notes an extra 5 px gap separates the rest.
            g.drawString(font, notes[i], x, y + i * 11 + (i >= 2 ? 5 : 0), COL_DIM, false);
        }
        if (!tier2()) {
            String lockMsg = "Tier 2 locked: " + SupportClientState.tier2Note();
            List<FormattedCharSequence> lines = font.split(Component.literal(lockMsg), w);
            int lockY = y + notes.length * 11 + 14;
            for (int i = 0; i < lines.size(); i++) {
                g.drawString(font, lines.get(i), x, lockY + i * LINE_HEIGHT, COL_LOCKED, false);
            }
        }
        footer(g, "World actions require Tier 2");
    }

    private void footer(GuiGraphics g, String text) {
        g.drawString(font, text, panelX + PADDING, panelY + panelHeight - FOOTER_HEIGHT + 3, COL_DIM, false);
    }

    /**
     * Four 1 px strips drawn inside the given rectangle.
     */
    private void drawBorder(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y, x + 1, y + h, color);
        g.fill(x + w - 1, y, x + w, y + h, color);
    }

    /**
     * Skips work unless the width changed or the cache was invalidated.
     */
    private void rewrapIfNeeded(int wrapWidth) {
        if (wrappedForWidth == wrapWidth) {
            return;
        }
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String line : reportLines) {
            // Empty report lines are added explicitly as a blank row so spacing between sections
            // is kept.
            if (line.isEmpty()) {
                lines.add(FormattedCharSequence.EMPTY);
            } else {
                lines.addAll(font.split(Component.literal(line), wrapWidth));
            }
        }
        wrapped = lines;
        wrappedForWidth = wrapWidth;
    }

    /**
     * Limits scroll to [0, total - visible], or [0, 0] when everything fits; 30 lines with 21
     * visible allow offsets 0 to 9.
     */
    private static double clampScroll(double scroll, int total, int visible) {
        return Mth.clamp(scroll, 0, Math.max(0, total - visible));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (tab == Tab.DIAGNOSTICS) {
            // Three lines per wheel notch; scrolling up (positive scrollY) lowers the offset.
            diagnosticsScroll -= scrollY * 3;
            return true;
        }
        if (tab == Tab.ITEMS) {
            // One row per notch on the item grid.
            itemsScroll -= scrollY;
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks on the grid are taken; any other click goes to super so widgets such as
        // the search box still respond.
        if (tab == Tab.ITEMS && button == 0 && handleItemClick(mouseX, mouseY)) {
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Repeats renderItems' geometry so clicks map to the same cells; both must change together.
     */
    private boolean handleItemClick(double mouseX, double mouseY) {
        if (!tier2()) {
            return false;
        }
        int x = panelX + PADDING;
        int y = panelY + HEADER_HEIGHT + 20;
        int w = panelWidth - PADDING * 2;
        int h = panelY + panelHeight - FOOTER_HEIGHT - y;
        if (mouseX < x || mouseX >= x + w || mouseY < y || mouseY >= y + h) {
            return false;
        }
        int columns = Math.max(1, w / CELL);
        // The 1 px offset matches the x + 1 cell origin used when drawing.
        int col = (int) ((mouseX - x - 1) / CELL);
        int row = (int) ((mouseY - y - 1) / CELL);
        if (col < 0 || col >= columns || row < 0) {
            return false;
        }
        // Truncates itemsScroll the same way render does, so the clicked cell is the drawn one.
        int index = (int) itemsScroll * columns + row * columns + col;
        if (index < 0 || index >= matches.size()) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(matches.get(index));
        // Shift asks for 64, otherwise 1.
        int count = hasShiftDown() ? 64 : 1;
        act(SupportActionPacket.give(id.toString(), count));
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Flat translucent dim instead of the default background.
        g.fill(0, 0, width, height, 0x66000000);
    }

    @Override
    public Component getTitle() {
        return Component.literal("create_stats support").withStyle(ChatFormatting.GOLD);
    }

    /**
     * A 16 px item icon plus 1 px on each side.
     */
    private static final int CELL = 18;
}
