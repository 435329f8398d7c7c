/*
 * Draws an in-game manual as a two-column book: a scrollable contents list of parts and entries on
 * the left, and the selected entry's current sheet on the right. Each entry's blocks are split
 * into sheets by ManualPaginator to fit the body area that computeLayout sizes, and rebuildSheets
 * must run again whenever the entry or that area changes. Every frame, render clears and refills a
 * list of clickable regions (entry links, sheet pips, ponder buttons), and mouseClicked tests
 * against them before falling back to the contents rows and the page-turn strips. A single notes
 * text box is shown only on sheets that hold a non-troubleshooting generated block; its text is
 * kept in a draft string and saved through ManualPlayerNotesStorage when the screen closes. Entry,
 * sheet and scroll position are copied into static fields on close so the next screen can resume
 * there.
 */
package com.alsator.gui;

import com.alsator.manual.ManualBook;
import com.alsator.manual.ManualEntry;
import com.alsator.manual.ManualPart;
import com.alsator.manual.ManualPlayerNotesStorage;
import com.alsator.manual.ManualTheme;
import com.alsator.manual.block.ManualBlock;
import com.alsator.manual.figure.ManualFigureRenderer;
import com.alsator.manual.render.ManualBlockRenderer;
import com.alsator.manual.render.ManualPaginator;
import com.alsator.manual.render.ManualPonderLink;
import com.alsator.manual.render.ManualSceneRenderer;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public class FactoryManualScreen extends Screen {
    private static final int MAX_PANEL_WIDTH = 560;
    private static final int MAX_PANEL_HEIGHT = 350;
    private static final int MIN_PANEL_WIDTH = 420;
    private static final int MIN_PANEL_HEIGHT = 270;
    private static final int INNER_MARGIN = 14;
    private static final int COLUMN_GAP = 12;
    private static final int TOC_ROW_HEIGHT = 16;
    private static final int PAGE_TURN_ZONE = 18;

    // Remember the last page, position and sheet for the rest of the session.
    private static int lastEntry;
    /**
     * Sheet index within the remembered entry; it is clamped against the new pagination when the
     * screen reopens.
     */
    private static int lastSheet;
    /**
     * Contents scroll offset, counted in rows, clamped against the current row count on reopen.
     */
    private static int lastScroll;

    /**
     * When null, the screen resumes from the remembered static position instead of jumping to an
     * entry.
     */
    private final String initialEntryId;
    private final List<TocRow> tocRows = new ArrayList<>();
    /**
     * Replaced as a whole by rebuildSheets; empty only before the first pagination.
     */
    private List<ManualPaginator.Sheet> sheets = List.of();
    /**
     * Cleared at the start of each render and refilled while drawing, so clicks are tested against
     * the regions drawn in the last frame.
     */
    private final List<Hit> hits = new ArrayList<>();

    /**
     * Index into ManualBook, kept in range by selectEntry and advance.
     */
    private int entryIndex;
    private int sheetIndex;
    /**
     * Index of the first visible contents row, counted in rows (headings included), not in pixels.
     */
    private int scroll;

    /**
     * Screen-space layout, all written by computeLayout; the body rectangle is the part of the
     * article column below its header band.
     */
    private int panelLeft;
    private int panelTop;
    private int panelWidth;
    private int panelHeight;
    private int tocLeft;
    private int tocTop;
    private int tocWidth;
    private int tocHeight;
    private int tocListTop;
    private int tocVisibleRows;
    private int articleLeft;
    private int articleTop;
    private int articleWidth;
    private int articleHeight;
    private int bodyLeft;
    private int bodyTop;
    private int bodyWidth;
    private int bodyHeight;

    private EditBox notesEditor;
    /**
     * Working copy of the player's notes; it outlives the editor widget, which init discards and
     * recreates.
     */
    private String notesDraft = "";
    /**
     * False until the first init finishes, so later inits keep the current position instead of
     * restoring the saved one.
     */
    private boolean initialized;

    /**
     * Opens at the position remembered from the last session.
     */
    public FactoryManualScreen() {
        this(null);
    }

    public FactoryManualScreen(String initialEntryId) {
        super(Component.translatable("gui.create_stats.factory_manual.title"));
        this.initialEntryId = initialEntryId;
    }

    @Override
    protected void init() {
        super.init();
        // The draft must be read before clearWidgets drops the editor; otherwise unsaved typing
        // would be lost when init runs again.
        captureNotes();
        clearWidgets();
        // A fresh editor is created on demand by updateNotesEditor with the current draft and the
        // new body position.
        notesEditor = null;
        // Layout must come before buildTocRows and maxScroll, since the row count that fits
        // depends on tocHeight.
        computeLayout();
        buildTocRows();

        // On first init, an explicit entry id that resolves opens at its first sheet. Otherwise the
        // screen returns to where the last session left off, clamped to the current book size.
        // Later inits keep the current position.
        int requested = initialized || initialEntryId == null ? -1 : ManualBook.indexOf(initialEntryId);
        if (requested >= 0) {
            entryIndex = requested;
            sheetIndex = 0;
        } else if (!initialized) {
            entryIndex = Mth.clamp(lastEntry, 0, ManualBook.size() - 1);
            sheetIndex = Math.max(0, lastSheet);
        }
        // For example, a saved scroll of 15 with 20 rows and 12 visible is clamped to 8.
        scroll = Mth.clamp(initialized ? scroll : lastScroll, 0, maxScroll());

        if (!initialized) {
            // Only the first init loads stored notes; later inits keep the draft already being
            // edited.
            notesDraft = ManualPlayerNotesStorage.get();
        }
        initialized = true;
        // Pagination depends on the body size just computed, so sheets are rebuilt while the
        // current sheet is kept where possible.
        rebuildSheets(true);
        ensureEntryVisible();
    }

    @Override
    public void removed() {
        // These statics outlive the screen and feed the next instance's first init.
        lastEntry = entryIndex;
        lastSheet = sheetIndex;
        lastScroll = scroll;
        captureNotes();
        // Storage is written only when the draft differs from what it already holds.
        if (!notesDraft.equals(ManualPlayerNotesStorage.get())) {
            ManualPlayerNotesStorage.set(notesDraft);
        }
        super.removed();
    }

    // Opening the manual does not pause the game, and the world shows through behind the book.
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
        renderTransparentBackground(g);
        // Clearing first means regions from a previous entry or sheet cannot be clicked.
        hits.clear();
        renderBoards(g);
        renderContents(g, mouseX, mouseY);
        renderArticle(g, mouseX, mouseY, partialTicks);
        // Drawn last so registered widgets, such as the notes editor, sit above the pages.
        super.render(g, mouseX, mouseY, partialTicks);
    }

    // ── Boards ─────────────────────────────────────────────────────────────

    private void renderBoards(GuiGraphics g) {
        g.fill(panelLeft, panelTop, panelLeft + panelWidth, panelTop + panelHeight, -1451593);
        g.fill(panelLeft + 2, panelTop + 2, panelLeft + panelWidth - 2, panelTop + panelHeight - 2, -792372);
        // Three layers: an outer board, a board inset by 2 pixels, and a one-pixel border.
        outline(g, panelLeft, panelTop, panelWidth, panelHeight, -9415624);

        // Binding spine: a strip of rings down the left board.
        g.fill(panelLeft + 8, panelTop + 10, panelLeft + 14, panelTop + panelHeight - 10, 1437633367);
        // Rings repeat every 34 pixels from 22 below the top edge until 12 pixels from the bottom.
        for (int y = panelTop + 22; y < panelTop + panelHeight - 12; y += 34) {
            g.fill(panelLeft + 8, y, panelLeft + 14, y + 5, -4222640);
            g.fill(panelLeft + 9, y + 1, panelLeft + 13, y + 4, -1451593);
        }

        // Title plate on the top edge.
        int plateWidth = 128;
        // The 128-pixel plate is centred on the screen and straddles the panel's top edge, from 6
        // above to 8 below it.
        int plateLeft = width / 2 - plateWidth / 2;
        g.fill(plateLeft, panelTop - 6, plateLeft + plateWidth, panelTop + 8, -4222640);
        g.fill(plateLeft + 8, panelTop - 3, plateLeft + plateWidth - 8, panelTop + 5, -2048380);
        g.fill(plateLeft + 12, panelTop - 1, plateLeft + 16, panelTop + 3, -9415624);
        g.fill(plateLeft + plateWidth - 16, panelTop - 1, plateLeft + plateWidth - 12, panelTop + 3, -9415624);

        well(g, tocLeft, tocTop, tocWidth, tocHeight);
        well(g, articleLeft, articleTop, articleWidth, articleHeight);

        String bookTitle = title.getString();
        // Centred on the screen width, like the plate behind it.
        g.drawString(font, bookTitle, width / 2 - font.width(bookTitle) / 2, panelTop - 1, -13359336, false);
    }

    // ── Contents list ──────────────────────────────────────────────────────

    private void renderContents(GuiGraphics g, int mouseX, int mouseY) {
        String heading = Component.translatable("gui.create_stats.factory_manual.contents").getString();
        g.drawString(font, heading, tocLeft + 8, tocTop + 8, -13359336, false);
        String count = Component.translatable("gui.create_stats.factory_manual.entry_count", ManualBook.size()).getString();
        // Right-aligned by subtracting its width from the list's right inset.
        g.drawString(font, count, tocLeft + tocWidth - 8 - font.width(count), tocTop + 8, -8689327, false);

        // Reserves the icon column and right padding; longer titles are trimmed to fit.
        int labelWidth = tocWidth - 60;
        for (int i = 0; i < tocVisibleRows; i++) {
            // Only rows from the scroll offset onward are drawn, at most tocVisibleRows of them,
            // stopping early at the end of the list.
            int rowIndex = scroll + i;
            if (rowIndex >= tocRows.size()) {
                break;
            }
            TocRow row = tocRows.get(rowIndex);
            int rowY = tocListTop + i * TOC_ROW_HEIGHT;
            if (row.isHeading()) {
                String label = row.part().title().getString();
                g.drawString(font, label, tocLeft + 8, rowY + 4, ManualTheme.inkOf(row.part().accent()), false);
                // The rule runs from 6 pixels past the heading text to the list's right inset.
                int ruleStart = tocLeft + 8 + font.width(label) + 6;
                g.fill(ruleStart, rowY + 8, tocLeft + tocWidth - 8, rowY + 9, ManualTheme.alpha(row.part().accent(), 140));
            } else {
                ManualEntry entry = ManualBook.get(row.entryIndex());
                boolean selected = row.entryIndex() == entryIndex;
                // tocIndexAt returns an entry index, so this compares with the row's entry, never
                // a heading.
                boolean hovered = tocIndexAt(mouseX, mouseY) == row.entryIndex();
                if (selected) {
                    g.fill(tocLeft + 4, rowY - 1, tocLeft + tocWidth - 4, rowY + TOC_ROW_HEIGHT - 1,
                            ManualTheme.alpha(row.part().accent(), 72));
                    // The selected row gets a tinted band plus a 3-pixel solid accent strip on its
                    // left edge; the hover tint applies only to rows that are not selected.
                    g.fill(tocLeft + 4, rowY - 1, tocLeft + 7, rowY + TOC_ROW_HEIGHT - 1, row.part().accent());
                } else if (hovered) {
                    g.fill(tocLeft + 4, rowY - 1, tocLeft + tocWidth - 4, rowY + TOC_ROW_HEIGHT - 1, 985633104);
                }
                g.renderItem(entry.iconStack(), tocLeft + 9, rowY);
                g.drawString(font, ManualBlockRenderer.trim(font, entry.title().getString(), labelWidth), tocLeft + 28, rowY + 4,
                        selected ? -13359336 : -12110553, false);
            }
        }
    }

    // ── Article ────────────────────────────────────────────────────────────

    private void renderArticle(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
        ManualEntry entry = ManualBook.get(entryIndex);
        int accent = entry.part().accent();

        // Header band and the rule beneath it.
        int headerBottom = bodyTop - 8;
        g.fill(articleLeft + 1, articleTop + 1, articleLeft + articleWidth - 1, headerBottom, -1912662);
        g.fill(articleLeft + 8, headerBottom, articleLeft + articleWidth - 8, headerBottom + 1, -9415624);

        // Header: part chip, page number, icon, title.
        chip(g, articleLeft + 10, articleTop + 8, entry.part().title().getString(), accent);
        // Shown 1-based, as entry number over the number of entries in the book.
        String position = Component.translatable("gui.create_stats.factory_manual.page",
                entryIndex + 1, ManualBook.size()).getString();
        g.drawString(font, position, articleLeft + articleWidth - 10 - font.width(position), articleTop + 11,
                -8689327, false);
        g.renderItem(entry.iconStack(), articleLeft + 10, articleTop + 26);
        // Trimmed to the article width less the icon column and margins.
        g.drawString(font, ManualBlockRenderer.trim(font, entry.title().getString(), articleWidth - 52),
                articleLeft + 34, articleTop + 30, -13359336, false);

        renderSheet(g, entry, accent, mouseX, mouseY, partialTicks);

        // Pips are drawn only when the entry spans more than one sheet.
        if (sheets.size() > 1) {
            renderSheetPips(g, mouseX, mouseY, accent);
        }
        renderTurnHints(g, mouseX, mouseY);
    }

    private void renderSheet(GuiGraphics g, ManualEntry entry, int accent, int mouseX, int mouseY, float partialTicks) {
        if (sheets.isEmpty()) {
            return;
        }
        // Clamped so a stale sheet index still picks an existing sheet.
        ManualPaginator.Sheet sheet = sheets.get(Mth.clamp(sheetIndex, 0, sheets.size() - 1));
        // Scenes animate on player ticks plus the partial tick, and fall back to 0 with no client
        // or player; figures below use wall-clock milliseconds instead.
        float ticks = (minecraft == null ? 0 : minecraft.player == null ? 0 : minecraft.player.tickCount) + partialTicks;

        boolean notesSheet = false;
        // Used only if no notes block appears on this sheet, in which case the editor is hidden
        // anyway.
        int notesTop = bodyTop + 4;
        for (ManualPaginator.Placed placed : sheet.placed()) {
            int y = bodyTop + placed.offsetY();
            ManualBlock block = placed.block();
            switch (block) {
                case ManualBlock.Figure figure -> ManualFigureRenderer.render(
                        g, font, bodyLeft, y, bodyWidth, placed.height(), figure.sheet(), System.currentTimeMillis());
                case ManualBlock.Scene scene -> renderScene(g, scene, y, placed.height(), ticks);
                case ManualBlock.PonderJump jump -> renderPonderJump(g, jump, y, mouseX, mouseY, accent);
                case ManualBlock.SeeAlso seeAlso -> renderSeeAlso(g, seeAlso, y, mouseX, mouseY);
                // The troubleshooting index is drawn here; any other generated kind marks this
                // sheet as the notes sheet and fixes the editor's top at the block's position.
                case ManualBlock.Generated generated -> {
                    if (generated.kind() == ManualBlock.Generated.Kind.TROUBLESHOOTING_INDEX) {
                        renderTroubleshooting(g, y, placed.height(), mouseX, mouseY);
                    } else {
                        notesSheet = true;
                        notesTop = y;
                    }
                }
                default -> ManualBlockRenderer.render(g, font, bodyLeft, y, bodyWidth, block, accent);
            }
        }
        // Runs every frame after the blocks are drawn, so the editor is shown only while a notes
        // sheet is on screen and follows that block's position.
        updateNotesEditor(notesSheet, notesTop);
    }

    private void renderScene(GuiGraphics g, ManualBlock.Scene scene, int y, int allotted, float ticks) {
        String captionKey = scene.spec().captionKey();
        // A caption reserves one line plus 3 pixels from the allotted height; without one, the
        // scene gets it all.
        int caption = captionKey == null ? 0 : font.lineHeight + 3;
        int viewport = allotted - caption;
        ManualSceneRenderer.render(g, bodyLeft, y, bodyWidth, viewport, scene.spec(), ticks);
        if (captionKey != null) {
            String text = Component.translatable(captionKey).getString();
            // The caption is centred under the scene viewport, 3 pixels below it.
            g.drawString(font, text, bodyLeft + bodyWidth / 2 - font.width(text) / 2, y + viewport + 3, -8689327, false);
        }
    }

    private void renderPonderJump(GuiGraphics g, ManualBlock.PonderJump jump, int y, int mouseX, int mouseY, int accent) {
        ItemStack target = jump.target().get();
        // Items without ponder scenes get neither a button nor a click region.
        if (!ManualPonderLink.hasScenes(target)) {
            return;
        }
        String label = Component.translatable(jump.labelKey()).getString();
        // The button fits the label plus 30 pixels for icon and padding, capped at the body width.
        int w = Math.min(bodyWidth, font.width(label) + 30);
        int h = 14;
        boolean hovered = inside(mouseX, mouseY, bodyLeft, y, w, h);
        g.fill(bodyLeft, y, bodyLeft + w, y + h, ManualTheme.alpha(accent, hovered ? 84 : 48));
        outline(g, bodyLeft, y, w, h, ManualTheme.alpha(accent, 200));
        g.renderItem(target, bodyLeft + 4, y - 1);
        g.drawString(font, label, bodyLeft + 23, y + 3, hovered ? -13359336 : ManualTheme.inkOf(accent), false);
        hits.add(Hit.ponder(bodyLeft, y, w, h, target));
    }

    private void renderSeeAlso(GuiGraphics g, ManualBlock.SeeAlso seeAlso, int y, int mouseX, int mouseY) {
        String label = Component.translatable("create_stats.manual.see_also").getString();
        g.drawString(font, label, bodyLeft, y + 3, -8689327, false);
        // Link chips start 6 pixels past the label and are spaced 4 pixels apart.
        int x = bodyLeft + font.width(label) + 6;
        for (String id : seeAlso.entryIds()) {
            int index = ManualBook.indexOf(id);
            // Ids that do not resolve to an entry are skipped silently.
            if (index < 0) {
                continue;
            }
            ManualEntry target = ManualBook.get(index);
            String name = target.title().getString();
            int w = font.width(name) + 8;
            // Chips stop at the first that would overflow the body's right edge; later ids are not
            // drawn even if shorter.
            if (x + w > bodyLeft + bodyWidth) {
                break;
            }
            boolean hovered = inside(mouseX, mouseY, x, y, w, font.lineHeight + 4);
            g.fill(x, y, x + w, y + font.lineHeight + 4, ManualTheme.alpha(target.part().accent(), hovered ? 92 : 52));
            g.drawString(font, name, x + 4, y + 3, hovered ? -13359336 : ManualTheme.inkOf(target.part().accent()), false);
            hits.add(Hit.entry(x, y, w, font.lineHeight + 4, index));
            x += w + 4;
        }
    }

    private void renderTroubleshooting(GuiGraphics g, int top, int allotted, int mouseX, int mouseY) {
        int y = top;
        // A row is started only while its top is no lower than one line above the end of the
        // allotted area.
        int limit = top + allotted - font.lineHeight;
        for (Map.Entry<ManualEntry, List<ManualBlock.Fault>> group : ManualBook.allFaults().entrySet()) {
            ManualEntry owner = group.getKey();
            if (y > limit) {
                break;
            }
            for (ManualBlock.Fault fault : group.getValue()) {
                if (y > limit) {
                    break;
                }
                String symptom = Component.translatable(fault.symptomKey()).getString();
                String where = owner.title().getString();
                int rowHeight = font.lineHeight + 3;
                boolean hovered = inside(mouseX, mouseY, bodyLeft, y, bodyWidth, rowHeight);
                if (hovered) {
                    g.fill(bodyLeft, y - 1, bodyLeft + bodyWidth, y + rowHeight - 1, 985633104);
                }
                g.fill(bodyLeft, y + 3, bodyLeft + 3, y + 6, -5748437);
                int whereWidth = font.width(where);
                // The symptom is trimmed so it stops 16 pixels short of the owner's title, which
                // is right-aligned on the same row.
                g.drawString(font, ManualBlockRenderer.trim(font, symptom, bodyWidth - whereWidth - 16), bodyLeft + 8, y,
                        -13359336, false);
                g.drawString(font, where, bodyLeft + bodyWidth - whereWidth, y,
                        ManualTheme.inkOf(owner.part().accent()), false);
                // Clicking a fault row opens the entry that owns the fault.
                hits.add(Hit.entry(bodyLeft, y, bodyWidth, rowHeight, ManualBook.indexOf(owner.id())));
                y += rowHeight;
            }
        }
    }

    private void renderSheetPips(GuiGraphics g, int mouseX, int mouseY, int accent) {
        int count = sheets.size();
        int pipWidth = 7;
        // Pips are 7 pixels wide with 3-pixel gaps: three sheets give 3*7 + 2*3 = 27 pixels,
        // centred in the article.
        int totalWidth = count * pipWidth + (count - 1) * 3;
        int x = articleLeft + articleWidth / 2 - totalWidth / 2;
        int y = articleTop + articleHeight - 13;
        for (int i = 0; i < count; i++) {
            int px = x + i * (pipWidth + 3);
            boolean active = i == sheetIndex;
            boolean hovered = inside(mouseX, mouseY, px, y, pipWidth, 5);
            g.fill(px, y, px + pipWidth, y + 5, active ? accent : ManualTheme.alpha(accent, hovered ? 140 : 62));
            // The click region extends 1 pixel to each side, 3 above and 3 below the 5-pixel pip,
            // easing clicks.
            hits.add(Hit.sheet(px - 1, y - 3, pipWidth + 2, 11, i));
        }
    }

    private void renderTurnHints(GuiGraphics g, int mouseX, int mouseY) {
        int y = bodyTop + bodyHeight / 2;
        // The back arrow shows while an earlier sheet or an earlier entry exists, matching what
        // advance(-1) can reach.
        if (sheetIndex > 0 || entryIndex > 0) {
            // The hover strips use PAGE_TURN_ZONE, the same bounds mouseClicked uses for turning
            // pages.
            boolean hovered = mouseX >= articleLeft && mouseX <= articleLeft + PAGE_TURN_ZONE
                    && insideArticle(mouseX, mouseY, this);
            g.drawString(font, "<", articleLeft + 6, y, hovered ? -13359336 : -6255506, false);
        }
        if (sheetIndex < sheets.size() - 1 || entryIndex < ManualBook.size() - 1) {
            boolean hovered = mouseX >= articleLeft + articleWidth - PAGE_TURN_ZONE
                    && insideArticle(mouseX, mouseY, this);
            g.drawString(font, ">", articleLeft + articleWidth - 11, y, hovered ? -13359336 : -6255506, false);
        }
    }

    // ── Interaction ────────────────────────────────────────────────────────

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Registered widgets such as the notes editor take the click first.
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        // The first region that contains the point wins, in the order regions were added while
        // drawing.
        for (Hit hit : hits) {
            if (hit.contains(mouseX, mouseY)) {
                return applyHit(hit);
            }
        }
        int clicked = tocIndexAt(mouseX, mouseY);
        if (clicked >= 0) {
            selectEntry(clicked);
            return true;
        }
        // Clicks inside the article but outside both edge strips are not handled.
        if (insideArticle(mouseX, mouseY, this)) {
            if (mouseX <= articleLeft + PAGE_TURN_ZONE) {
                return advance(-1);
            }
            if (mouseX >= articleLeft + articleWidth - PAGE_TURN_ZONE) {
                return advance(1);
            }
        }
        return false;
    }

    private boolean applyHit(Hit hit) {
        switch (hit.kind()) {
            case ENTRY -> selectEntry(hit.value());
            case SHEET -> {
                // Clamped because the region was registered during the last frame and the sheet
                // list may have changed since.
                sheetIndex = Mth.clamp(hit.value(), 0, sheets.size() - 1);
                // Hidden here; the next render shows it again if the chosen sheet carries the
                // notes block.
                updateNotesEditor(false, bodyTop);
            }
            case PONDER -> ManualPonderLink.open(this, hit.stack());
        }
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (insideContents(mouseX, mouseY, this)) {
            // Each wheel event moves exactly one row whatever its magnitude; a positive scrollY
            // scrolls toward the top.
            scroll = Mth.clamp(scroll + (scrollY > 0 ? -1 : 1), 0, maxScroll());
            return true;
        }
        if (insideArticle(mouseX, mouseY, this)) {
            // Scrolling up turns back a sheet and scrolling down turns forward, crossing into
            // neighbouring entries.
            return advance(scrollY > 0 ? -1 : 1);
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The base screen handles its own keys first, such as closing.
        if (super.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        // While the player's note is being edited, keys belong to the text.
        if (notesEditor != null && notesEditor.visible && notesEditor.isFocused()) {
            return true;
        }
        return switch (keyCode) {
            // Left and right turn sheets, up and down jump whole entries, and Home and End go to
            // the first and last entry.
            case InputConstants.KEY_RIGHT, InputConstants.KEY_PAGEDOWN, InputConstants.KEY_SPACE -> advance(1);
            case InputConstants.KEY_LEFT, InputConstants.KEY_PAGEUP -> advance(-1);
            case InputConstants.KEY_DOWN -> step(1);
            case InputConstants.KEY_UP -> step(-1);
            case InputConstants.KEY_HOME -> selectEntry(0);
            case InputConstants.KEY_END -> selectEntry(ManualBook.size() - 1);
            default -> false;
        };
    }

    private boolean selectEntry(int index) {
        // Returns false when the clamped target is already selected, so Home on the first entry
        // reports the key as unhandled.
        int clamped = Mth.clamp(index, 0, ManualBook.size() - 1);
        if (clamped == entryIndex) {
            return false;
        }
        // The draft is read before the entry changes, since rebuildSheets hides the editor.
        captureNotes();
        entryIndex = clamped;
        sheetIndex = 0;
        rebuildSheets(false);
        ensureEntryVisible();
        return true;
    }

    private boolean step(int delta) {
        // Moves by whole entries, always landing on the first sheet.
        return selectEntry(entryIndex + delta);
    }

    private boolean advance(int delta) {
        // Within the current entry only the sheet changes; otherwise it crosses into the
        // neighbouring entry.
        int next = sheetIndex + delta;
        if (next >= 0 && next < sheets.size()) {
            sheetIndex = next;
            updateNotesEditor(false, bodyTop);
            return true;
        }
        int targetEntry = entryIndex + delta;
        if (targetEntry >= 0 && targetEntry < ManualBook.size()) {
            captureNotes();
            entryIndex = targetEntry;
            rebuildSheets(false);
            // Set after rebuildSheets, which resets to sheet 0: going back from entry 3's first
            // sheet lands on entry 2's last sheet, going forward lands on the next entry's first.
            sheetIndex = delta > 0 ? 0 : sheets.size() - 1;
            ensureEntryVisible();
            return true;
        }
        // At either end of the book nothing changes and the event is reported unhandled.
        return false;
    }

    // ── State management ───────────────────────────────────────────────────

    private void rebuildSheets(boolean preserveSheet) {
        ManualEntry entry = ManualBook.get(entryIndex);
        // Pagination uses the current body size, so a layout change requires a rebuild.
        sheets = ManualPaginator.paginate(font, bodyWidth, bodyHeight, entry.blocks());
        sheetIndex = preserveSheet ? Mth.clamp(sheetIndex, 0, sheets.size() - 1) : 0;
        // The editor starts hidden; renderSheet shows it on the next frame if this sheet holds the
        // notes block.
        updateNotesEditor(false, bodyTop);
    }

    private void ensureEntryVisible() {
        int row = -1;
        for (int i = 0; i < tocRows.size(); i++) {
            if (!tocRows.get(i).isHeading() && tocRows.get(i).entryIndex() == entryIndex) {
                row = i;
                break;
            }
        }
        if (row < 0) {
            return;
        }
        // The part heading directly above the row is kept in view with it: with the entry at row
        // 5, its heading at row 4 and scroll 6, scroll becomes 4.
        int first = row > 0 && tocRows.get(row - 1).isHeading() ? row - 1 : row;
        if (first < scroll) {
            scroll = first;
        } else if (row >= scroll + tocVisibleRows) {
            scroll = row - tocVisibleRows + 1;
        }
        scroll = Mth.clamp(scroll, 0, maxScroll());
    }

    private void computeLayout() {
        // The first pass clamps into the minimum and maximum: a 480 by 300 screen gives a 460 by
        // 284 panel.
        panelWidth = Math.min(MAX_PANEL_WIDTH, Math.max(MIN_PANEL_WIDTH, width - 20));
        panelHeight = Math.min(MAX_PANEL_HEIGHT, Math.max(MIN_PANEL_HEIGHT, height - 16));
        // The second pass lets the panel shrink below its minimum on small screens: a 300-wide
        // screen gives 290 instead of 420.
        panelWidth = Math.min(panelWidth, Math.max(200, width - 10));
        panelHeight = Math.min(panelHeight, Math.max(160, height - 10));
        panelLeft = (width - panelWidth) / 2;
        // Centred, raised 4 pixels, but never closer than 6 pixels to the top so the title plate
        // stays on screen.
        panelTop = Math.max(6, (height - panelHeight) / 2 - 4);

        int top = panelTop + 30;
        int bottom = panelTop + panelHeight - 20;
        tocLeft = panelLeft + INNER_MARGIN;
        tocTop = top;
        tocHeight = bottom - top;
        // A third of the panel bounded to 132 to 156 pixels; a 460-wide panel gives 153.
        tocWidth = Mth.clamp(panelWidth / 3, 132, 156);
        tocListTop = tocTop + 24;
        // Leaves 30 pixels for the heading; a 234-pixel-tall list gives (234 - 30) / 16 = 12 rows,
        // and never fewer than one.
        tocVisibleRows = Math.max(1, (tocHeight - 30) / TOC_ROW_HEIGHT);

        articleLeft = tocLeft + tocWidth + COLUMN_GAP;
        articleTop = top;
        articleWidth = (panelLeft + panelWidth - INNER_MARGIN) - articleLeft;
        articleHeight = bottom - top;
        bodyLeft = articleLeft + 10;
        bodyTop = articleTop + 48;
        bodyWidth = articleWidth - 20;
        // The body is inset 10 pixels each side, starts 48 below the article top for the header,
        // and leaves 16 at the bottom for the pips.
        bodyHeight = articleHeight - 48 - 16;
    }

    private void buildTocRows() {
        tocRows.clear();
        ManualPart current = null;
        for (int i = 0; i < ManualBook.size(); i++) {
            ManualEntry entry = ManualBook.get(i);
            // Parts are compared by reference; a heading is inserted whenever the part differs
            // from the previous entry's, so parts A, A, B give heading A, entry 0, entry 1,
            // heading B, entry 2.
            if (entry.part() != current) {
                current = entry.part();
                tocRows.add(TocRow.heading(current));
            }
            tocRows.add(TocRow.entry(i, current));
        }
    }

    private int maxScroll() {
        // The last visible row can reach the end of the list but no further: 20 rows with 12
        // visible gives 8, and never below 0.
        return Math.max(0, tocRows.size() - tocVisibleRows);
    }

    private int tocIndexAt(double mouseX, double mouseY) {
        if (!insideContents(mouseX, mouseY, this) || mouseY < tocListTop) {
            return -1;
        }
        // Rows are 16 pixels tall from tocListTop: a point 35 pixels below it falls in visible row
        // 2, list row scroll + 2.
        int row = (int) ((mouseY - tocListTop) / TOC_ROW_HEIGHT);
        if (row < 0 || row >= tocVisibleRows) {
            return -1;
        }
        int index = scroll + row;
        if (index < 0 || index >= tocRows.size()) {
            return -1;
        }
        TocRow tocRow = tocRows.get(index);
        // Heading rows are not clickable and report -1, as does any point outside the list.
        return tocRow.isHeading() ? -1 : tocRow.entryIndex();
    }

    private void updateNotesEditor(boolean visible, int top) {
        // The editor is created only once a notes sheet is first shown, seeded from the draft and
        // limited to 256 characters.
        if (visible && notesEditor == null) {
            notesEditor = new EditBox(font, bodyLeft, top, bodyWidth, font.lineHeight + 6,
                    Component.translatable("create_stats.manual.entry.player_notes.hint"));
            notesEditor.setMaxLength(256);
            notesEditor.setValue(notesDraft);
            // Registering it lets the base screen draw it and route clicks and keys to it.
            addRenderableWidget(notesEditor);
        }
        if (notesEditor != null) {
            if (visible) {
                // Repositioned only when shown, since a hidden editor's position does not matter.
                notesEditor.setPosition(bodyLeft, top);
            }
            notesEditor.visible = visible;
            // Deactivated along with hiding so it cannot take input while off screen.
            notesEditor.active = visible;
        }
    }

    private void captureNotes() {
        // The editor is read only while it is shown; otherwise the draft keeps its last captured
        // value.
        if (notesEditor != null && notesEditor.visible) {
            notesDraft = notesEditor.getValue();
        }
    }

    private static boolean insideContents(double x, double y, FactoryManualScreen s) {
        // Bounds are inclusive on every edge, unlike inside and Hit.contains.
        return x >= s.tocLeft && x <= s.tocLeft + s.tocWidth && y >= s.tocTop && y <= s.tocTop + s.tocHeight;
    }

    private static boolean insideArticle(double x, double y, FactoryManualScreen s) {
        return x >= s.articleLeft && x <= s.articleLeft + s.articleWidth && y >= s.articleTop && y <= s.articleTop + s.articleHeight;
    }

    private static boolean inside(double x, double y, int left, int top, int w, int h) {
        // Half-open bounds: the right and bottom edges lie outside.
        return x >= left && x < left + w && y >= top && y < top + h;
    }

    private static void well(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, -792372);
        // The border uses the board outline colour at reduced alpha.
        outline(g, x, y, w, h, ManualTheme.alpha(-9415624, 110));
    }

    private static void outline(GuiGraphics g, int x, int y, int w, int h, int color) {
        // The four one-pixel strips lie inside the rectangle, so it does not grow.
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y, x + 1, y + h, color);
        g.fill(x + w - 1, y, x + w, y + h, color);
    }

    private void chip(GuiGraphics g, int x, int y, String label, int accent) {
        // The chip is 8 pixels wider than its label, one line plus 3 pixels tall, with a 2-pixel
        // solid accent bar on the left.
        int w = font.width(label) + 8;
        g.fill(x, y, x + w, y + font.lineHeight + 3, ManualTheme.alpha(accent, 70));
        g.fill(x, y, x + 2, y + font.lineHeight + 3, accent);
        g.drawString(font, label, x + 5, y + 2, ManualTheme.inkOf(accent), false);
    }

    /**
     * A contents row: an entry index of -1 marks a part heading; otherwise it indexes ManualBook,
     * and part carries the colour for either kind.
     */
    private record TocRow(int entryIndex, ManualPart part) {
        static TocRow heading(ManualPart part) {
            return new TocRow(-1, part);
        }

        static TocRow entry(int index, ManualPart part) {
            return new TocRow(index, part);
        }

        boolean isHeading() {
            return entryIndex < 0;
        }
    }

    /**
     * A click region recorded while drawing: value is an entry index for ENTRY and a sheet index
     * for SHEET, and only PONDER carries a non-empty stack.
     */
    private record Hit(Kind kind, int left, int top, int width, int height, int value, ItemStack stack) {
        enum Kind { ENTRY, SHEET, PONDER }

        static Hit entry(int x, int y, int w, int h, int index) {
            return new Hit(Kind.ENTRY, x, y, w, h, index, ItemStack.EMPTY);
        }

        static Hit sheet(int x, int y, int w, int h, int index) {
            return new Hit(Kind.SHEET, x, y, w, h, index, ItemStack.EMPTY);
        }

        static Hit ponder(int x, int y, int w, int h, ItemStack stack) {
            return new Hit(Kind.PONDER, x, y, w, h, 0, stack);
        }

        boolean contains(double x, double y) {
            // Half-open bounds, so neighbouring regions that touch do not both match one point.
            return x >= left && x < left + width && y >= top && y < top + height;
        }
    }
}
