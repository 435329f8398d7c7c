/*
 * Draws and drives the client-side screen for a desk alarm clock block: a side list of modes, a
 * content panel whose contents and buttons depend on the clock's current mode, and a header and
 * footer showing world time and ringing state. Clock buttons change the block entity directly,
 * send its saved state to the server and rebuild the widgets. Calendar buttons edit a local event
 * list and send the whole list back. Calendar events are requested once, arrive through
 * updateCalendarEvents, and are edited through draft fields that are captured from the text boxes
 * before rebuilds. Click hit tests repeat the drawing geometry, so the two must change together.
 */
package com.alsator.gui;

import com.alsator.alarm.TableAlarmCalendarEvent;
import com.alsator.blockentity.TableAlarmClockBE;
import com.alsator.network.RequestTableAlarmCalendarPacket;
import com.alsator.network.TableAlarmCalendarInvitePacket;
import com.alsator.network.TableAlarmCalendarSavePacket;
import com.alsator.network.TableAlarmClockStatePacket;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Layout is recomputed in init on every open, resize and rebuild; every other coordinate derives
 * from leftPos, topPos, guiW, guiH and navW.
 */
public class TableAlarmClockScreen extends Screen {
    /**
     * The panel size is clamped to these bounds after leaving a 12-pixel margin on each side of
     * the window; the minimum wins over the space available.
     */
    private static final int MAX_GUI_W = 720;
    private static final int MIN_GUI_W = 680;
    private static final int MAX_GUI_H = 386;
    private static final int MIN_GUI_H = 330;
    /**
     * Header and footer heights are shared by the drawing code, the click tests and the
     * content-area helpers, so changing one moves all of them together.
     */
    private static final int HEADER_H = 38;
    private static final int FOOTER_H = 36;

    /**
     * ARGB colours passed straight to GuiGraphics.fill and drawString; alpha is in the top eight
     * bits, which brighten leaves unchanged.
     */
    private static final int C_BACKDROP = 0xD8080A0D;
    private static final int C_BG = 0xFF11151B;
    private static final int C_SURFACE = 0xFF181D24;
    private static final int C_SURFACE_2 = 0xFF202733;
    private static final int C_CARD = 0xFF151A21;
    private static final int C_CARD_2 = 0xFF1D242E;
    private static final int C_BORDER = 0xFF3A4554;
    private static final int C_BORDER_SOFT = 0xFF27313D;
    private static final int C_TEXT = 0xFFE8EEF5;
    private static final int C_MUTED = 0xFF8E9AA8;
    private static final int C_DIM = 0xFF5F6975;
    private static final int C_BRASS = 0xFFE0AA45;
    private static final int C_BRASS_DARK = 0xFF8B6427;
    private static final int C_BLUE = 0xFF58A6FF;
    private static final int C_GREEN = 0xFF4FCD82;
    private static final int C_RED = 0xFFEF5B5B;

    /**
     * Block entity on display; mode, stopwatch, timer and alarm state are read from it every frame
     * and changed by the action buttons.
     */
    private final TableAlarmClockBE clock;
    /**
     * Local copy of the player's calendar, replaced by updateCalendarEvents and edited in place
     * before the whole list is sent back by syncCalendarEvents.
     */
    private final List<TableAlarmCalendarEvent> calendarEvents = new ArrayList<>();
    /**
     * Selected day; the grid always shows the month of this date, so the month arrows move it and
     * the grid follows.
     */
    private LocalDate selectedCalendarDate;
    /**
     * Editor time as minutes after midnight, kept in 0..1439 by adjustCalendarMinute.
     */
    private int selectedCalendarMinute;
    /**
     * Id of the event loaded in the editor; null means the editor will create a new event, which
     * also sets the Add label and hides the EDITING badge.
     */
    private UUID selectedCalendarEventId;
    /**
     * Drafts hold the text box contents across rebuilds, because init discards and re-creates both
     * boxes.
     */
    private String draftEventTitle;
    private String draftInvitePlayer;
    /**
     * Set once the request packet has gone out, so later rebuilds or returning to calendar mode do
     * not request again.
     */
    private boolean calendarRequested;
    /**
     * Flips the agenda badge from LOADING to SYNCED once the first list arrives.
     */
    private boolean calendarLoaded;
    /**
     * Switches calendar mode between the month editor and the pending-invite list.
     */
    private boolean calendarInviteView;
    /**
     * Null whenever the current layout has no editor, as in other modes or the invite view; every
     * reader checks for that.
     */
    private EditBox eventTitleBox;
    private EditBox invitePlayerBox;

    /**
     * Top-left corner of the centred panel.
     */
    private int leftPos;
    private int topPos;
    private int guiW;
    private int guiH;
    private int navW;

    /**
     * Starts the calendar editor on today's date at the current local time; for example 14:35
     * gives a minute of 14 * 60 + 35 = 875.
     */
    public TableAlarmClockScreen(TableAlarmClockBE clock) {
        super(Component.literal("Alarm Clock"));
        this.clock = clock;
        LocalTime now = LocalTime.now();
        this.selectedCalendarDate = LocalDate.now();
        this.selectedCalendarMinute = now.getHour() * 60 + now.getMinute();
        this.draftEventTitle = "New event";
        this.draftInvitePlayer = "";
    }

    @Override
    protected void init() {
        super.init();
        // With a 900-pixel window, min(720, 876) = 720 and the width is 720; with 600 pixels,
        // min(720, 576) = 576 is raised to 680.
        guiW = Math.max(MIN_GUI_W, Math.min(MAX_GUI_W, width - 24));
        guiH = Math.max(MIN_GUI_H, Math.min(MAX_GUI_H, height - 24));
        navW = guiW < 340 ? 76 : 92;
        leftPos = (width - guiW) / 2;
        topPos = (height - guiH) / 2;

        // Nulled before the widgets are rebuilt so captureCalendarDraft and keyPressed never read
        // a box from an earlier layout; addCalendarControls sets them again only in the editor
        // view.
        eventTitleBox = null;
        invitePlayerBox = null;

        clearWidgets();
        addModeControls();
        addFooterButtons();
    }

    /**
     * Button rows sit at the bottom of the content card: row1 is 28 pixels above its bottom edge
     * and row2 24 pixels above row1. CLOCK and REALTIME add no controls.
     */
    private void addModeControls() {
        int contentX = contentX();
        int contentY = contentY();
        int contentW = contentW();
        int contentH = contentH();
        int row1 = contentY + contentH - 28;
        int row2 = row1 - 24;
        int center = contentX + contentW / 2;
        switch (clock.getMode()) {
            case STOPWATCH -> {
                addRenderableWidget(actionButton(center - 88, row1, 82, 20,
                        clock.isStopwatchRunning() ? "Stop" : "Start", () -> clock.toggleStopwatch()));
                addRenderableWidget(actionButton(center + 6, row1, 82, 20,
                        "Reset", () -> clock.resetStopwatch()));
            }
            case TIMER -> {
                // Four small buttons with three 6-pixel gaps; with contentW 596, (596 - 36) / 4 =
                // 140 is clamped to 42, so the row is 4 * 42 + 18 = 186 wide and starts 93 pixels
                // left of centre.
                int small = Math.max(32, Math.min(42, (contentW - 36) / 4));
                int x = center - (small * 4 + 18) / 2;
                addRenderableWidget(actionButton(x, row2, small, 18, "-1m",
                        () -> clock.adjustTimerBySeconds(-60)));
                addRenderableWidget(actionButton(x + small + 6, row2, small, 18, "-10s",
                        () -> clock.adjustTimerBySeconds(-10)));
                addRenderableWidget(actionButton(x + (small + 6) * 2, row2, small, 18, "+10s",
                        () -> clock.adjustTimerBySeconds(10)));
                addRenderableWidget(actionButton(x + (small + 6) * 3, row2, small, 18, "+1m",
                        () -> clock.adjustTimerBySeconds(60)));
                // The Start/Pause label is fixed when the widget is built; actionButton rebuilds
                // after every press so it stays in step with the clock.
                addRenderableWidget(actionButton(center - 88, row1, 82, 20,
                        clock.isTimerRunning() ? "Pause" : "Start",
                        () -> clock.toggleTimerRunning()));
                addRenderableWidget(actionButton(center + 6, row1, 82, 20,
                        "Reset", () -> clock.resetTimer()));
            }
            case ALARM -> {
                int small = Math.max(32, Math.min(42, (contentW - 36) / 4));
                int x = center - (small * 4 + 18) / 2;
                addRenderableWidget(actionButton(x, row2, small, 18, "-1h",
                        () -> clock.adjustAlarmMinutes(-60)));
                addRenderableWidget(actionButton(x + small + 6, row2, small, 18, "-10m",
                        () -> clock.adjustAlarmMinutes(-10)));
                addRenderableWidget(actionButton(x + (small + 6) * 2, row2, small, 18, "+10m",
                        () -> clock.adjustAlarmMinutes(10)));
                addRenderableWidget(actionButton(x + (small + 6) * 3, row2, small, 18, "+1h",
                        () -> clock.adjustAlarmMinutes(60)));
                // Wider button because the label names the current state rather than an action.
                addRenderableWidget(actionButton(center - 74, row1, 148, 20,
                        clock.isAlarmEnabled() ? "Alarm enabled" : "Alarm disabled",
                        () -> clock.toggleAlarmEnabled()));
            }
            case CALENDAR -> addCalendarControls(contentX, contentY, contentW, contentH);
            default -> {
            }
        }
    }

    /**
     * Sends the one-time calendar request, then lays out the month arrows, view tabs and either
     * the invite buttons or the event editor. Everything below the tabs is positioned from
     * calendarEditorY so it lines up with drawCalendarEditor and drawPendingInviteFooter.
     */
    private void addCalendarControls(int contentX, int contentY, int contentW, int contentH) {
        requestCalendarEvents();
        int x = contentX;
        int y = contentY;
        int w = contentW;
        int h = contentH;
        int editorY = calendarEditorY(y, h);
        // Month arrows and tabs use localButton because they change only screen state; calendar
        // changes are sent by the save, invite, accept, decline and delete actions themselves.
        addRenderableWidget(localButton(x + 128, y + 8, 34, 16, "<",
                () -> adjustCalendarMonth(-1)));
        addRenderableWidget(localButton(x + 166, y + 8, 34, 16, ">",
                () -> adjustCalendarMonth(1)));
        addRenderableWidget(localButton(x + 210, y + 8, 70, 16,
                "Calendar", () -> {
                    captureCalendarDraft();
                    calendarInviteView = false;
                }));
        // The count in the label is read at build time and refreshed on every rebuild.
        addRenderableWidget(localButton(x + 284, y + 8, 82, 16,
                "Invites " + pendingInviteCount(), this::showInviteView));

        // The invite view returns before creating the edit boxes, leaving both null, so draft
        // capture keeps the last typed values.
        if (calendarInviteView) {
            ensureSelectedPendingInvite();
            addRenderableWidget(localButton(x + w - 168, editorY + 20, 80, 20,
                    "Accept", this::acceptSelectedInvite));
            addRenderableWidget(localButton(x + w - 82, editorY + 20, 70, 20,
                    "Decline", this::declineSelectedInvite));
            return;
        }

        // Boxes are filled from the draft fields, which is how typed text survives a rebuild; the
        // title is capped at 48 characters and the player name at 32.
        eventTitleBox = new EditBox(font, x + 58, editorY + 14, 168, 16,
                Component.literal("Event title"));
        eventTitleBox.setMaxLength(48);
        eventTitleBox.setValue(draftEventTitle);
        addRenderableWidget(eventTitleBox);

        invitePlayerBox = new EditBox(font, x + 58, editorY + 40, 118, 16,
                Component.literal("Invite player"));
        invitePlayerBox.setMaxLength(32);
        invitePlayerBox.setValue(draftInvitePlayer);
        addRenderableWidget(invitePlayerBox);

        addRenderableWidget(localButton(x + 180, editorY + 40, 28, 16, "@a",
                () -> {
                    captureCalendarDraft();
                    setInviteTarget("@a");
                }));
        addRenderableWidget(localButton(x + 212, editorY + 40, 30, 16, "Fill",
                this::completeInviteName));

        // Time steps wrap around midnight in adjustCalendarMinute, so -1h from 00:30 gives 23:30.
        int timeX = x + 246;
        int timeY = editorY + 38;
        addRenderableWidget(localButton(timeX, timeY, 30, 18, "-1h",
                () -> adjustCalendarMinute(-60)));
        addRenderableWidget(localButton(timeX + 34, timeY, 30, 18, "-15",
                () -> adjustCalendarMinute(-15)));
        addRenderableWidget(localButton(timeX + 68, timeY, 30, 18, "+15",
                () -> adjustCalendarMinute(15)));
        addRenderableWidget(localButton(timeX + 102, timeY, 30, 18, "+1h",
                () -> adjustCalendarMinute(60)));

        int actionX = x + w - 168;
        // Add and Save both call saveCalendarEvent; the label only shows whether an event was
        // loaded when the layout was built.
        addRenderableWidget(localButton(actionX, editorY + 12, 52, 18,
                selectedCalendarEventId == null ? "Add" : "Save",
                this::saveCalendarEvent));
        addRenderableWidget(localButton(actionX + 58, editorY + 12, 52, 18,
                "New", this::beginNewCalendarEvent));
        addRenderableWidget(localButton(actionX + 116, editorY + 12, 52, 18,
                "Delete", this::deleteCalendarEvent));
        // Uses the event and player name currently in the editor; a blank name does nothing.
        addRenderableWidget(localButton(actionX, editorY + 38, 168, 18,
                "Invite Player", this::inviteCalendarEvent));
    }

    /**
     * Silence appears only if the clock was ringing at the last rebuild. Done goes through
     * onClose, which sends a last state sync.
     */
    private void addFooterButtons() {
        int y = topPos + guiH - 27;
        if (clock.isRinging()) {
            addRenderableWidget(actionButton(leftPos + 10, y, 70, 20,
                    "Silence", () -> clock.silence()));
        }
        addRenderableWidget(Button.builder(Component.literal("Done"),
                        b -> onClose())
                .bounds(leftPos + guiW - 62, y, 52, 20)
                .build());
    }

    /**
     * For controls that change the block entity: the action runs locally, the resulting clock
     * state is sent to the server, and the screen is rebuilt so labels match the new state.
     */
    private Button actionButton(int x, int y, int w, int h, String label, Runnable action) {
        return Button.builder(Component.literal(label), b -> {
                    action.run();
                    sync();
                    rebuild();
                })
                .bounds(x, y, w, h)
                .build();
    }

    /**
     * For controls that change only this screen's state; the action runs, then the widgets are
     * rebuilt from the updated fields with no clock sync.
     */
    private Button localButton(int x, int y, int w, int h, String label, Runnable action) {
        return Button.builder(Component.literal(label), b -> {
                    action.run();
                    rebuild();
                })
                .bounds(x, y, w, h)
                .build();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Backdrop, frame, header, mode list, content and footer are painted in that order, each
        // over the last; super.render runs last so the widgets land on top of the custom panels.
        renderTransparentBackground(g);
        g.fill(0, 0, width, height, C_BACKDROP);
        drawFrame(g);
        drawHeader(g);
        drawNavigation(g, mouseX, mouseY);
        drawContent(g);
        drawFooter(g);
        super.render(g, mouseX, mouseY, partialTick);
    }

    /**
     * Left empty so super.render does not paint a second background over the panel drawn before
     * it.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The background is drawn in render().
    }

    /**
     * A copy shifted 4 right and 5 down in translucent black sits under the panel as a shadow,
     * followed by the panel, its border and a one-pixel highlight under the top edge.
     */
    private void drawFrame(GuiGraphics g) {
        int x = leftPos;
        int y = topPos;
        fillChamfered(g, x + 4, y + 5, x + guiW + 4, y + guiH + 5, 0x66000000);
        fillChamfered(g, x, y, x + guiW, y + guiH, C_BG);
        drawBorder(g, x, y, guiW, guiH, C_BORDER);
        g.fill(x + 3, y + 1, x + guiW - 3, y + 2, 0x33FFFFFF);
    }

    private void drawHeader(GuiGraphics g) {
        int x = leftPos;
        int y = topPos;
        fillGradientChamfered(g, x + 1, y + 1, x + guiW - 1, y + HEADER_H,
                C_SURFACE_2, C_SURFACE);
        g.drawString(font, "ALARM CLOCK", x + 14, y + 9, C_TEXT, false);
        g.drawString(font, "Desk time console", x + 14, y + 21, C_MUTED, false);

        String world = formatGameTimeFull(dayTime());
        // Right-aligned by measuring the string, so its left edge is the string's width plus 14 in
        // from the panel's right edge.
        int timeX = x + guiW - font.width(world) - 14;
        g.drawString(font, world, timeX, y + 10, C_BRASS, false);
        drawBadge(g, x + guiW - 88, y + 23, 74, 12,
                clock.isRinging() ? "RINGING" : "READY",
                clock.isRinging() ? C_RED : C_GREEN);
    }

    /**
     * Row geometry here must match handleNavClick exactly, since mode clicks are hit-tested by
     * recomputing the same rows rather than through widgets.
     */
    private void drawNavigation(GuiGraphics g, int mouseX, int mouseY) {
        int x = leftPos + 10;
        int y = topPos + HEADER_H + 10;
        int w = navW;
        int h = guiH - HEADER_H - FOOTER_H - 20;
        fillChamfered(g, x, y, x + w, y + h, C_CARD);
        drawBorder(g, x, y, w, h, C_BORDER_SOFT);
        g.drawString(font, "MODES", x + 9, y + 8, C_DIM, false);

        TableAlarmClockBE.Mode[] modes = TableAlarmClockBE.Mode.values();
        // Divides the space under the MODES label among all modes, clamped to 17..22 pixels; with
        // a list height of 292 and six modes, (292 - 26) / 6 = 44 is clamped to 22.
        int rowH = Math.max(17, Math.min(22, (h - 26) / modes.length));
        int row = y + 23;
        for (TableAlarmClockBE.Mode mode : modes) {
            boolean active = mode == clock.getMode();
            boolean hover = mouseX >= x + 6 && mouseX < x + w - 6
                    && mouseY >= row && mouseY < row + rowH;
            // Rows are drawn two pixels shorter than rowH to leave a gap; hover is tested over the
            // full row height, matching the click test.
            g.fill(x + 6, row, x + w - 6, row + rowH - 2,
                    active ? 0xFF2C3542 : hover ? 0xFF202833 : C_CARD);
            if (active) {
                g.fill(x + 6, row, x + 9, row + rowH - 2, C_BRASS);
            }
            String label = truncate(mode.getDisplayName(), w - 22);
            g.drawString(font, label, x + 13, row + 5,
                    active ? C_TEXT : C_MUTED, false);
            row += rowH;
        }
    }

    /**
     * Paints the shared content card and hands its rectangle to the drawing method for the current
     * mode; any mode without its own case falls back to the clock view.
     */
    private void drawContent(GuiGraphics g) {
        int x = contentX();
        int y = contentY();
        int w = contentW();
        int h = contentH();
        fillChamfered(g, x, y, x + w, y + h, C_CARD_2);
        drawBorder(g, x, y, w, h, C_BORDER_SOFT);

        switch (clock.getMode()) {
            case CLOCK -> drawClockMode(g, x, y, w, h);
            case REALTIME -> drawRealtimeMode(g, x, y, w, h);
            case STOPWATCH -> drawStopwatchMode(g, x, y, w, h);
            case TIMER -> drawTimerMode(g, x, y, w, h);
            case ALARM -> drawAlarmMode(g, x, y, w, h);
            case CALENDAR -> drawCalendarMode(g, x, y, w, h);
            default -> drawClockMode(g, x, y, w, h);
        }
    }

    /**
     * Shows the world clock, the world day number and the alarm time. The day is worldTime / 24000
     * + 1, so time 30000 is day 2.
     */
    private void drawClockMode(GuiGraphics g, int x, int y, int w, int h) {
        long time = dayTime();
        drawSectionTitle(g, x, y, "Minecraft time", "World day and active alarm status");
        String gameTime = formatGameClock(time);
        // fitScale shrinks the preferred 3.9 scale until the text fits 16 pixels inside each side
        // of the card.
        drawScaledCentered(g, gameTime, x + w / 2, y + 35,
                fitScale(gameTime, w - 32, 3.9f), C_BRASS);
        int cardY = y + 86;
        int cardW = (w - 28) / 2;
        drawMetricCard(g, x + 10, cardY, cardW, 42, "WORLD DAY",
                String.valueOf(time / 24000L + 1L), C_BLUE);
        drawMetricCard(g, x + 18 + cardW, cardY, cardW, 42, "ALARM",
                clock.isAlarmEnabled() ? formatAlarmMinute(clock.getAlarmMinuteOfDay())
                        : "Off",
                clock.isAlarmEnabled() ? C_GREEN : C_DIM);
    }

    /**
     * Draws the month grid on the left, then the agenda, editor and autocomplete hint; the invite
     * view replaces all of it. The grid geometry here is repeated in handleCalendarClick.
     */
    private void drawCalendarMode(GuiGraphics g, int x, int y, int w, int h) {
        if (calendarInviteView) {
            drawPendingInvites(g, x, y, w, h);
            return;
        }
        LocalDate today = LocalDate.now();
        YearMonth month = YearMonth.from(selectedCalendarDate);
        drawSectionTitle(g, x, y, "Calendar",
                month.format(DateTimeFormatter.ofPattern("MMMM yyyy"))
                        + "  -  " + calendarEvents.size() + " saved");

        int gridX = x + 12;
        int gridY = y + 44;
        int cellW = calendarGridW(w) / 7;
        int cellH = calendarCellH(y, h);
        String[] days = {"M", "T", "W", "T", "F", "S", "S"};
        for (int i = 0; i < 7; i++) {
            drawCentered(g, days[i], gridX + i * cellW, gridY, cellW, C_DIM);
        }

        int daysInMonth = month.lengthOfMonth();
        // Columns run Monday to Sunday, so the offset is the first day's ISO weekday minus one; a
        // month starting on a Wednesday has offset 2, placing day 10 at index 11, column 4
        // (Friday), row 1.
        int firstOffset = month.atDay(1).getDayOfWeek().getValue()
                - DayOfWeek.MONDAY.getValue();
        // At most, offset 6 plus 30 more days gives index 36, so six rows always hold the month,
        // which is why calendarCellH divides the height by 6.
        for (int day = 1; day <= daysInMonth; day++) {
            LocalDate date = month.atDay(day);
            int index = firstOffset + day - 1;
            int col = index % 7;
            int row = index / 7;
            int xx = gridX + col * cellW;
            // The first row of days starts 12 pixels below the weekday letters.
            int yy = gridY + 12 + row * cellH;
            boolean selected = date.equals(selectedCalendarDate);
            boolean isToday = date.equals(today);
            int eventCount = eventCountOn(date);
            g.fill(xx + 1, yy, xx + cellW - 1, yy + cellH - 2,
                    selected ? 0xFF26354B : isToday ? 0xFF2D3D32 : C_CARD);
            if (selected) {
                drawBorder(g, xx + 1, yy, cellW - 2, cellH - 2, C_BLUE);
            } else if (isToday) {
                drawBorder(g, xx + 1, yy, cellW - 2, cellH - 2, C_GREEN);
            }
            drawCentered(g, String.valueOf(day), xx, yy + 4, cellW,
                    selected ? C_TEXT : isToday ? C_TEXT : C_MUTED);
            // A brass bar marks any day with events; two or more also show a count, capped at 9 so
            // it stays one digit.
            if (eventCount > 0) {
                g.fill(xx + 5, yy + cellH - 5, xx + cellW - 5,
                        yy + cellH - 3, C_BRASS);
                if (eventCount > 1) {
                    drawCentered(g, String.valueOf(Math.min(9, eventCount)),
                            xx, yy + cellH - 14, cellW, C_BRASS);
                }
            }
        }

        drawCalendarAgenda(g, x, y, w, h);
        drawCalendarEditor(g, x, y, w, h);
        drawInviteAutocomplete(g, x, y, w, h);
    }

    /**
     * Big elapsed time, green while running and brass otherwise, plus a status strip above the
     * Start/Reset row.
     */
    private void drawStopwatchMode(GuiGraphics g, int x, int y, int w, int h) {
        drawSectionTitle(g, x, y, "Stopwatch",
                clock.isStopwatchRunning() ? "Counting elapsed game ticks"
                        : "Paused and ready");
        String time = formatDuration(clock.getCurrentStopwatchTicks());
        drawScaledCentered(g, time, x + w / 2, y + 43,
                fitScale(time, w - 32, 3.55f),
                clock.isStopwatchRunning() ? C_GREEN : C_BRASS);
        drawStatusStrip(g, x + 12, y + h - 62, w - 24,
                clock.isStopwatchRunning() ? "RUNNING" : "STOPPED",
                clock.isStopwatchRunning() ? C_GREEN : C_DIM);
    }

    private void drawTimerMode(GuiGraphics g, int x, int y, int w, int h) {
        // Progress is the elapsed fraction: with a 1200-tick duration and 300 ticks left, 300 /
        // 1200 = 0.25 remains and the bar fills 0.75. The duration is floored at 1 so the division
        // never divides by zero.
        long remaining = clock.getCurrentTimerRemainingTicks();
        long duration = Math.max(1L, clock.getTimerDurationTicks());
        float elapsed = 1f - Math.max(0f, Math.min(1f,
                (float) remaining / duration));
        // Running shows green; stopped at or below zero shows red and DONE; otherwise brass and
        // PAUSED.
        int color = clock.isTimerRunning() ? C_GREEN : remaining <= 0L ? C_RED : C_BRASS;
        drawSectionTitle(g, x, y, "Timer", clock.isTimerRunning()
                ? "Counting down" : "Adjust duration below");
        String time = formatDuration(remaining);
        drawScaledCentered(g, time, x + w / 2, y + 36,
                fitScale(time, w - 32, 3.35f), color);
        int progressY = y + h - 82;
        // The bar sits 20 pixels above the status strip but never higher than 74 pixels below the
        // card top, so it stays below the big digits on short panels.
        drawProgress(g, x + 16, Math.max(y + 74, progressY - 20), w - 32, 12,
                elapsed, color);
        g.drawString(font, "Set " + formatDuration(duration),
                x + 16, Math.max(y + 91, progressY - 5), C_MUTED, false);
        drawStatusStrip(g, x + 12, progressY, w - 24,
                clock.isTimerRunning() ? "ACTIVE" : remaining <= 0L ? "DONE" : "PAUSED",
                color);
    }

    /**
     * Counts down to the next time the displayed game clock reaches the alarm minute.
     */
    private void drawAlarmMode(GuiGraphics g, int x, int y, int w, int h) {
        long time = dayTime();
        int current = displayedMinuteOfDay(time);
        int alarm = clock.getAlarmMinuteOfDay();
        // floorMod keeps the distance in 0..1439 across midnight: at 23:30 (1410) with an alarm at
        // 06:00 (360), 360 - 1410 = -1050 wraps to 390, shown as In 6h 30m.
        int distance = Math.floorMod(alarm - current, 1440);
        int color = clock.isAlarmEnabled() ? C_GREEN : C_BRASS_DARK;
        drawSectionTitle(g, x, y, "Daily alarm",
                clock.isAlarmEnabled() ? "Armed for the next matching game time"
                        : "Disabled");
        String alarmTime = formatAlarmMinute(alarm);
        drawScaledCentered(g, alarmTime, x + w / 2, y + 37,
                fitScale(alarmTime, w - 32, 3.55f), color);
        int progressY = y + h - 82;
        // The bar fills as the alarm approaches; 390 minutes away gives 1 - 390 / 1440 ≈ 0.73. A
        // disabled alarm shows an empty bar.
        float remainingRatio = clock.isAlarmEnabled() ? 1f - (distance / 1440f) : 0f;
        drawProgress(g, x + 16, Math.max(y + 74, progressY - 20), w - 32, 12,
                remainingRatio, color);
        String countdown = clock.isAlarmEnabled()
                ? distance == 0 ? "Rings now"
                : "In " + (distance / 60) + "h " + (distance % 60) + "m"
                : "Alarm is off";
        drawStatusStrip(g, x + 12, progressY, w - 24, countdown, color);
    }

    /**
     * Shows the computer's local wall-clock time and date, independent of the world clock, with
     * the world time in a card below.
     */
    private void drawRealtimeMode(GuiGraphics g, int x, int y, int w, int h) {
        String realTime = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
        String date = LocalDate.now().format(DateTimeFormatter.ofPattern("EEE, dd MMM yyyy"));
        drawSectionTitle(g, x, y, "Real time", "Local wall clock");
        drawScaledCentered(g, realTime, x + w / 2, y + 38,
                fitScale(realTime, w - 32, 3.35f), C_BLUE);
        drawStatusStrip(g, x + 12, y + 86, w - 24, date, C_BLUE);
        drawMetricCard(g, x + 12, y + h - 62, w - 24, 36, "WORLD",
                formatGameTimeFull(dayTime()), C_BRASS);
    }

    /**
     * The status text is truncated to guiW - 166 pixels so it ends well before the Done button.
     */
    private void drawFooter(GuiGraphics g) {
        int x = leftPos;
        int y = topPos + guiH - FOOTER_H;
        g.fill(x + 1, y, x + guiW - 1, y + FOOTER_H - 1, C_SURFACE);
        g.fill(x + 1, y, x + guiW - 1, y + 1, C_BORDER_SOFT);
        String status = clock.isRinging()
                ? "Ringing: " + clock.getRingSource().getDisplayName()
                : "Idle";
        int dot = clock.isRinging() ? C_RED : C_MUTED;
        g.fill(x + 14, y + 14, x + 20, y + 20, dot);
        g.drawString(font, truncate(status, guiW - 166), x + 26, y + 13,
                dot, false);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0 && handleNavClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0
                && clock.getMode() == TableAlarmClockBE.Mode.CALENDAR
                && handleCalendarClick(mouseX, mouseY)) {
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // Tab cycles through invite name suggestions
        if (clock.getMode() == TableAlarmClockBE.Mode.CALENDAR
                && invitePlayerBox != null
                && invitePlayerBox.isFocused()
                && key == org.lwjgl.glfw.GLFW.GLFW_KEY_TAB) {
            // Consuming Tab here also stops the default Tab focus change while the invite box is
            // focused.
            completeInviteName();
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    /**
     * Recomputes the month and agenda geometry used by drawCalendarMode and drawCalendarAgenda to
     * map a click to a day or an event; returns false when nothing was hit so the click can reach
     * the widgets.
     */
    private boolean handleCalendarClick(double mouseX, double mouseY) {
        if (calendarInviteView) {
            return handlePendingInviteClick(mouseX, mouseY);
        }
        int x = contentX();
        int y = contentY();
        int w = contentW();
        int h = contentH();
        int gridX = x + 12;
        int gridY = y + 44;
        int cellW = calendarGridW(w) / 7;
        int cellH = calendarCellH(y, h);
        YearMonth month = YearMonth.from(selectedCalendarDate);
        int firstOffset = month.atDay(1).getDayOfWeek().getValue()
                - DayOfWeek.MONDAY.getValue();
        for (int day = 1; day <= month.lengthOfMonth(); day++) {
            int index = firstOffset + day - 1;
            int col = index % 7;
            int row = index / 7;
            int xx = gridX + col * cellW;
            int yy = gridY + 12 + row * cellH;
            if (mouseX >= xx + 1 && mouseX < xx + cellW - 1
                    && mouseY >= yy && mouseY < yy + cellH - 2) {
                // The draft is captured before the date changes; the title is then reset or
                // replaced, while the typed invite name is kept.
                captureCalendarDraft();
                selectedCalendarDate = month.atDay(day);
                List<TableAlarmCalendarEvent> selectedDayEvents = eventsOn(selectedCalendarDate);
                if (selectedDayEvents.isEmpty()) {
                    // Passes false because the draft was just captured; a day with no events
                    // starts a new event on that date at the current editor time.
                    beginNewCalendarEvent(false);
                } else {
                    // Otherwise the first event in sort order is loaded, which also sets the
                    // editor's date and time.
                    selectCalendarEvent(selectedDayEvents.get(0));
                }
                rebuild();
                return true;
            }
        }

        List<TableAlarmCalendarEvent> dayEvents = eventsOn(selectedCalendarDate);
        int agendaX = calendarAgendaX(x, w);
        int agendaY = y + 44;
        int agendaW = calendarAgendaW(w);
        int editorY = calendarEditorY(y, h);
        int listH = editorY - agendaY - 10;
        int rowH = 22;
        int listX = agendaX + 10;
        int listY = agendaY + 42;
        int listW = agendaW - 20;
        // Same row count as drawCalendarAgenda: with the 720 by 386 panel the list starts 86 below
        // the content top and ends at 188, so (188 - 86) / 22 = 4 rows are clickable however many
        // events the day has.
        int visibleRows = Math.min(dayEvents.size(),
                Math.max(1, (agendaY + listH - 8 - listY) / rowH));
        for (int i = 0; i < visibleRows; i++) {
            int rowY = listY + i * rowH;
            if (mouseX >= listX && mouseX < listX + listW
                    && mouseY >= rowY && mouseY < rowY + rowH - 3) {
                captureCalendarDraft();
                selectCalendarEvent(dayEvents.get(i));
                rebuild();
                return true;
            }
        }
        return false;
    }

    /**
     * Mirrors drawNavigation's rows; a click on the active mode is consumed without a sync, while
     * a different mode is set on the block entity, sent to the server and laid out.
     */
    private boolean handleNavClick(double mouseX, double mouseY) {
        int x = leftPos + 10;
        int y = topPos + HEADER_H + 10;
        int h = guiH - HEADER_H - FOOTER_H - 20;
        TableAlarmClockBE.Mode[] modes = TableAlarmClockBE.Mode.values();
        int rowH = Math.max(17, Math.min(22, (h - 26) / modes.length));
        int row = y + 23;
        for (TableAlarmClockBE.Mode mode : modes) {
            if (mouseX >= x + 6 && mouseX < x + navW - 6
                    && mouseY >= row && mouseY < row + rowH) {
                if (mode != clock.getMode()) {
                    clock.setMode(mode);
                    sync();
                    rebuild();
                }
                return true;
            }
            row += rowH;
        }
        return false;
    }

    /**
     * Re-runs init to replace every widget; minecraft is null until the screen has first been
     * initialised, in which case there is nothing to rebuild.
     */
    private void rebuild() {
        if (minecraft != null) {
            init();
        }
    }

    /**
     * Sends the block position with whatever saveClockState returns, after every clock button
     * press, mode change and on close.
     */
    private void sync() {
        PacketDistributor.sendToServer(new TableAlarmClockStatePacket(
                clock.getBlockPos(), clock.saveClockState()));
    }

    /**
     * Replaces and sorts the list, sets the loaded flag, and reloads the editor from the event
     * with the selected id so its fields match the new data. A null list is treated as empty. The
     * rebuild is skipped while another screen is showing.
     */
    public void updateCalendarEvents(List<TableAlarmCalendarEvent> events) {
        calendarEvents.clear();
        if (events != null) {
            calendarEvents.addAll(events);
        }
        calendarEvents.sort(TableAlarmCalendarEvent.SORT_ORDER);
        calendarLoaded = true;
        TableAlarmCalendarEvent selected = findSelectedCalendarEvent();
        if (selected != null) {
            selectCalendarEvent(selected);
        }
        if (minecraft != null && minecraft.screen == this) {
            rebuild();
        }
    }

    /**
     * calendarLoaded stays false, and the agenda shows LOADING, until updateCalendarEvents runs.
     */
    private void requestCalendarEvents() {
        if (calendarRequested) {
            return;
        }
        calendarRequested = true;
        PacketDistributor.sendToServer(new RequestTableAlarmCalendarPacket());
    }

    /**
     * Sorts first because upserts and accepts append at the end of the list, then sends the whole
     * list.
     */
    private void syncCalendarEvents() {
        calendarEvents.sort(TableAlarmCalendarEvent.SORT_ORDER);
        PacketDistributor.sendToServer(new TableAlarmCalendarSavePacket(calendarEvents));
    }

    /**
     * Writes the editor's draft into the list, reloads the editor from the stored event, and sends
     * the list.
     */
    private void saveCalendarEvent() {
        TableAlarmCalendarEvent existing = upsertCalendarEvent();
        selectCalendarEvent(existing);
        syncCalendarEvents();
    }

    /**
     * Builds the event from the captured draft, reusing the selected event's id, inviter and
     * invitation flag when one is selected, or a fresh random id otherwise. The old copy is
     * removed by id before the new one is added, so saving never duplicates an event.
     */
    private TableAlarmCalendarEvent upsertCalendarEvent() {
        captureCalendarDraft();
        TableAlarmCalendarEvent existing = findSelectedCalendarEvent();
        TableAlarmCalendarEvent upserted = new TableAlarmCalendarEvent(
                existing == null ? UUID.randomUUID() : existing.getId(),
                selectedCalendarDate, selectedCalendarMinute, draftEventTitle,
                existing == null ? "" : existing.getInvitedBy(),
                existing != null && existing.isInvitation());
        calendarEvents.removeIf(e -> e.getId().equals(upserted.getId()));
        calendarEvents.add(upserted);
        selectedCalendarEventId = upserted.getId();
        return upserted;
    }

    private void inviteCalendarEvent() {
        captureCalendarDraft();
        if (draftInvitePlayer.isBlank()) {
            return;
        }
        TableAlarmCalendarEvent event = upsertCalendarEvent();
        selectCalendarEvent(event);
        syncCalendarEvents();
        PacketDistributor.sendToServer(
                new TableAlarmCalendarInvitePacket(event, draftInvitePlayer));
    }

    /**
     * With nothing selected, Delete only starts a fresh draft. Otherwise the event is removed by
     * id, the editor reset without capturing the title being discarded, and the shortened list
     * sent.
     */
    private void deleteCalendarEvent() {
        if (selectedCalendarEventId == null) {
            beginNewCalendarEvent();
            return;
        }
        UUID id = selectedCalendarEventId;
        calendarEvents.removeIf(e -> e.getId().equals(id));
        beginNewCalendarEvent(false);
        syncCalendarEvents();
    }

    private void beginNewCalendarEvent() {
        beginNewCalendarEvent(true);
    }

    /**
     * Only the id and title are reset; the selected date and time carry over, so a new event
     * starts on the day and at the time last shown.
     */
    private void beginNewCalendarEvent(boolean captureDraft) {
        if (captureDraft) {
            captureCalendarDraft();
        }
        selectedCalendarEventId = null;
        draftEventTitle = "New event";
    }

    /**
     * Loads an event into the editor fields; null starts a new draft instead. The text box shows
     * the new title after the next rebuild.
     */
    private void selectCalendarEvent(TableAlarmCalendarEvent event) {
        if (event == null) {
            beginNewCalendarEvent(false);
            return;
        }
        selectedCalendarEventId = event.getId();
        selectedCalendarDate = event.getDate();
        selectedCalendarMinute = event.getMinuteOfDay();
        draftEventTitle = event.getTitle();
    }

    /**
     * Copies text box contents into the drafts, passing the title through sanitizeTitle and
     * trimming the player name. Actions that change the selection or read the drafts call this
     * first, since init drops the boxes.
     */
    private void captureCalendarDraft() {
        if (eventTitleBox != null) {
            draftEventTitle = TableAlarmCalendarEvent.sanitizeTitle(eventTitleBox.getValue());
        }
        if (invitePlayerBox != null) {
            draftInvitePlayer = invitePlayerBox.getValue().trim();
        }
    }

    private void adjustCalendarMonth(int delta) {
        captureCalendarDraft();
        selectedCalendarDate = selectedCalendarDate.plusMonths(delta);
    }

    private void adjustCalendarDate(int deltaDays) {
        captureCalendarDraft();
        selectedCalendarDate = selectedCalendarDate.plusDays(deltaDays);
    }

    /**
     * Wraps into 0..1439: 30 - 60 = -30 becomes 1410, which is 23:30.
     */
    private void adjustCalendarMinute(int delta) {
        captureCalendarDraft();
        selectedCalendarMinute = Math.floorMod(selectedCalendarMinute + delta, 1440);
    }

    /**
     * Linear search by id; returns null both when nothing is selected and when the id is no longer
     * in the list, such as after a reload dropped it.
     */
    private TableAlarmCalendarEvent findSelectedCalendarEvent() {
        if (selectedCalendarEventId == null) {
            return null;
        }
        for (TableAlarmCalendarEvent event : calendarEvents) {
            if (event.getId().equals(selectedCalendarEventId)) {
                return event;
            }
        }
        return null;
    }

    /**
     * Returns a new sorted list on each call, so its indexes match the rows drawCalendarAgenda
     * shows for the same day.
     */
    private List<TableAlarmCalendarEvent> eventsOn(LocalDate date) {
        List<TableAlarmCalendarEvent> filtered = new ArrayList<>();
        for (TableAlarmCalendarEvent event : calendarEvents) {
            if (event.getDate().equals(date)) {
                filtered.add(event);
            }
        }
        filtered.sort(TableAlarmCalendarEvent.SORT_ORDER);
        return filtered;
    }

    private boolean hasEventOn(LocalDate date) {
        for (TableAlarmCalendarEvent event : calendarEvents) {
            if (event.getDate().equals(date)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called once per grid cell every frame, so drawing a month scans the list once per day.
     */
    private int eventCountOn(LocalDate date) {
        int count = 0;
        for (TableAlarmCalendarEvent event : calendarEvents) {
            if (event.getDate().equals(date)) {
                count++;
            }
        }
        return count;
    }

    private int pendingInviteCount() {
        return pendingInvites().size();
    }

    /**
     * Events still marked as invitations, in the same sort order as the agenda; drawPendingInvites
     * and handlePendingInviteClick both index into this order.
     */
    private List<TableAlarmCalendarEvent> pendingInvites() {
        List<TableAlarmCalendarEvent> filtered = new ArrayList<>();
        for (TableAlarmCalendarEvent event : calendarEvents) {
            if (event.isInvitation()) {
                filtered.add(event);
            }
        }
        filtered.sort(TableAlarmCalendarEvent.SORT_ORDER);
        return filtered;
    }

    private void showInviteView() {
        captureCalendarDraft();
        calendarInviteView = true;
        ensureSelectedPendingInvite();
    }

    /**
     * Keeps the current selection if it is an invitation; otherwise selects the first pending
     * invite, or clears the selection when there are none, so Accept and Decline act on a listed
     * invite or do nothing.
     */
    private void ensureSelectedPendingInvite() {
        TableAlarmCalendarEvent selected = findSelectedCalendarEvent();
        if (selected != null && selected.isInvitation()) {
            return;
        }
        List<TableAlarmCalendarEvent> invites = pendingInvites();
        if (invites.isEmpty()) {
            selectedCalendarEventId = null;
        } else {
            selectCalendarEvent(invites.get(0));
        }
    }

    /**
     * Replaces the invite with a copy built from only its id, date, time and title, without the
     * inviter and flag arguments that upsertCalendarEvent passes, then returns to the month view
     * and sends the list.
     */
    private void acceptSelectedInvite() {
        TableAlarmCalendarEvent selected = findSelectedCalendarEvent();
        if (selected == null || !selected.isInvitation()) {
            return;
        }
        TableAlarmCalendarEvent accepted = new TableAlarmCalendarEvent(
                selected.getId(), selected.getDate(), selected.getMinuteOfDay(),
                selected.getTitle());
        calendarEvents.removeIf(e -> e.getId().equals(selected.getId()));
        calendarEvents.add(accepted);
        selectCalendarEvent(accepted);
        calendarInviteView = false;
        syncCalendarEvents();
    }

    /**
     * Removes the invite, moves the selection to the next pending one if any, and sends the list;
     * the view stays on invites.
     */
    private void declineSelectedInvite() {
        TableAlarmCalendarEvent selected = findSelectedCalendarEvent();
        if (selected == null || !selected.isInvitation()) {
            return;
        }
        calendarEvents.removeIf(e -> e.getId().equals(selected.getId()));
        selectedCalendarEventId = null;
        ensureSelectedPendingInvite();
        syncCalendarEvents();
    }

    /**
     * Same geometry as drawPendingInvites: 28-pixel rows from 48 below the content top to 14 above
     * the editor, so the default panel has (192 - 48) / 28 = 5 clickable rows.
     */
    private boolean handlePendingInviteClick(double mouseX, double mouseY) {
        int x = contentX();
        int y = contentY();
        int w = contentW();
        int h = contentH();
        int listX = x + 14;
        int listY = y + 48;
        int listW = w - 28;
        int rowH = 28;
        int listBottom = calendarEditorY(y, h) - 14;
        List<TableAlarmCalendarEvent> invites = pendingInvites();
        int visibleRows = Math.min(invites.size(),
                Math.max(1, (listBottom - listY) / rowH));
        for (int i = 0; i < visibleRows; i++) {
            int rowY = listY + i * rowH;
            if (mouseX >= listX && mouseX < listX + listW
                    && mouseY >= rowY && mouseY < rowY + rowH - 4) {
                selectCalendarEvent(invites.get(i));
                rebuild();
                return true;
            }
        }
        return false;
    }

    /**
     * Lists pending invites with date, time, title and inviter, highlighting the selected one,
     * then fills the lower card with the selected invite's details.
     */
    private void drawPendingInvites(GuiGraphics g, int x, int y, int w, int h) {
        drawSectionTitle(g, x, y, "Pending invites",
                pendingInviteCount() + " waiting in your calendar");
        int listX = x + 14;
        int listY = y + 48;
        int listW = w - 28;
        int listBottom = calendarEditorY(y, h) - 14;
        fillChamfered(g, listX, listY - 8, listX + listW, listBottom, C_CARD);
        drawBorder(g, listX, listY - 8, listW, listBottom - listY + 8,
                C_BORDER_SOFT);

        List<TableAlarmCalendarEvent> invites = pendingInvites();
        if (invites.isEmpty()) {
            g.drawString(font, "No pending invites", listX + 14, listY + 12,
                    C_MUTED, false);
            drawPendingInviteFooter(g, x, y, w, h, null);
            return;
        }

        int rowH = 28;
        int visibleRows = Math.min(invites.size(),
                Math.max(1, (listBottom - listY) / rowH));
        for (int i = 0; i < visibleRows; i++) {
            TableAlarmCalendarEvent invite = invites.get(i);
            int rowY = listY + i * rowH;
            boolean selected = invite.getId().equals(selectedCalendarEventId);
            g.fill(listX + 8, rowY, listX + listW - 8, rowY + rowH - 4,
                    selected ? 0xFF26354B : C_CARD_2);
            if (selected) {
                g.fill(listX + 8, rowY, listX + 11, rowY + rowH - 4, C_BLUE);
            }
            String date = invite.getDate()
                    .format(DateTimeFormatter.ofPattern("dd MMM"));
            g.drawString(font, date, listX + 18, rowY + 4, C_BRASS, false);
            g.drawString(font, formatAlarmMinute(invite.getMinuteOfDay()),
                    listX + 58, rowY + 4, C_BRASS, false);
            // Title and inviter get width budgets within the row so the date, time and INV badge
            // keep fixed positions.
            g.drawString(font, truncate(invite.getTitle(), listW - 230),
                    listX + 100, rowY + 4, C_TEXT, false);
            g.drawString(font, "from " + truncate(invite.getInvitedBy(), 92),
                    listX + listW - 126, rowY + 4, C_MUTED, false);
            drawBadge(g, listX + listW - 46, rowY + 6, 30, 11, "INV", C_BLUE);
        }

        drawPendingInviteFooter(g, x, y, w, h, findSelectedCalendarEvent());
    }

    /**
     * selected may be null or no longer an invitation after the list empties or reloads; both
     * cases show the prompt instead of details.
     */
    private void drawPendingInviteFooter(GuiGraphics g, int x, int y, int w,
                                         int h, TableAlarmCalendarEvent selected) {
        int editorY = calendarEditorY(y, h);
        int editorH = y + h - editorY - 10;
        fillChamfered(g, x + 10, editorY, x + w - 10, editorY + editorH, C_CARD);
        drawBorder(g, x + 10, editorY, w - 20, editorH, C_BORDER_SOFT);
        if (selected == null || !selected.isInvitation()) {
            g.drawString(font, "Select an invite to accept or decline",
                    x + 22, editorY + 25, C_MUTED, false);
            return;
        }
        g.drawString(font, truncate(selected.getTitle(), w - 220),
                x + 22, editorY + 16, C_TEXT, false);
        g.drawString(font, selected.getDate().format(
                        DateTimeFormatter.ofPattern("EEE dd MMM")) + "  "
                        + formatAlarmMinute(selected.getMinuteOfDay()),
                x + 22, editorY + 30, C_BRASS, false);
        if (!selected.getInvitedBy().isBlank()) {
            g.drawString(font, "from " + truncate(selected.getInvitedBy(), 96),
                    x + 22, editorY + 44, C_MUTED, false);
        }
    }

    /**
     * Updates both the draft and the visible box so the next capture does not overwrite the
     * choice.
     */
    private void setInviteTarget(String name) {
        draftInvitePlayer = name == null ? "" : name.trim();
        if (invitePlayerBox != null) {
            invitePlayerBox.setValue(draftInvitePlayer);
        }
    }

    /**
     * Cycles through suggestions filtered by the current text. With text "pl" and online players
     * PlayerOne and PlayerTwo, the text is not in the list (index -1), so (-1 + 1) % 2 picks
     * PlayerOne; the next Tab filters by "playerone", leaving one suggestion at index 0, so it
     * stays there.
     */
    private void completeInviteName() {
        captureCalendarDraft();
        List<String> names = inviteNameSuggestions();
        if (names.isEmpty()) {
            return;
        }
        int current = names.indexOf(draftInvitePlayer);
        setInviteTarget(names.get((current + 1) % names.size()));
    }

    private List<String> inviteNameSuggestions() {
        String prefix = draftInvitePlayer == null ? "" : draftInvitePlayer.trim();
        String lowerPrefix = prefix.toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        if (prefix.isBlank() || "@a".startsWith(lowerPrefix)) {
            names.add("@a");
        }
        if (minecraft != null && minecraft.getConnection() != null) {
            for (PlayerInfo player : minecraft.getConnection().getOnlinePlayers()) {
                String name = player.getProfile().getName();
                if (name == null) {
                    continue;
                }
                if (!prefix.isBlank() && !name.toLowerCase(Locale.ROOT)
                        .startsWith(lowerPrefix)) {
                    continue;
                }
                if (!names.contains(name)) {
                    names.add(name);
                }
            }
        }
        return names;
    }

    /**
     * Shows up to four suggestions on one line under the invite box, only while that box is
     * focused.
     */
    private void drawInviteAutocomplete(GuiGraphics g, int x, int y, int w, int h) {
        if (invitePlayerBox == null || !invitePlayerBox.isFocused()) {
            return;
        }
        List<String> names = inviteNameSuggestions();
        if (names.isEmpty()) {
            return;
        }
        StringBuilder line = new StringBuilder();
        int shown = Math.min(4, names.size());
        for (int i = 0; i < shown; i++) {
            if (i > 0) {
                line.append("  ");
            }
            line.append(names.get(i));
        }
        g.drawString(font, truncate(line.toString(), 176), x + 58,
                calendarEditorY(y, h) + 60, C_MUTED, false);
    }

    /**
     * Header with the selected date, sync badge and event count, then as many rows of the day's
     * events as fit above the editor; rows beyond that are not drawn. Invitations get an INV badge
     * and, when the inviter is known, a second line.
     */
    private void drawCalendarAgenda(GuiGraphics g, int x, int y, int w, int h) {
        int agendaX = calendarAgendaX(x, w);
        int agendaY = y + 44;
        int agendaW = calendarAgendaW(w);
        int editorY = calendarEditorY(y, h);
        int listH = editorY - agendaY - 10;
        fillChamfered(g, agendaX, agendaY, agendaX + agendaW, agendaY + listH, C_CARD);
        drawBorder(g, agendaX, agendaY, agendaW, listH, C_BORDER_SOFT);

        String selectedText = selectedCalendarDate
                .format(DateTimeFormatter.ofPattern("EEE dd MMM"));
        g.drawString(font, selectedText, agendaX + 10, agendaY + 9,
                C_TEXT, false);
        drawBadge(g, agendaX + agendaW - 70, agendaY + 7, 58, 12,
                calendarLoaded ? "SYNCED" : "LOADING",
                calendarLoaded ? C_GREEN : C_BRASS);

        List<TableAlarmCalendarEvent> dayEvents = eventsOn(selectedCalendarDate);
        String count = dayEvents.size() == 1 ? "1 event"
                : dayEvents.size() + " events";
        g.drawString(font, count, agendaX + 10, agendaY + 23,
                C_MUTED, false);

        if (dayEvents.isEmpty()) {
            g.fill(agendaX + 10, agendaY + 42, agendaX + agendaW - 10,
                    agendaY + 68, C_CARD_2);
            drawBorder(g, agendaX + 10, agendaY + 42, agendaW - 20, 26,
                    C_BORDER_SOFT);
            g.drawString(font, "No events on this day", agendaX + 18,
                    agendaY + 51, C_DIM, false);
            return;
        }

        int rowY = agendaY + 42;
        int rowH = 22;
        int visibleRows = Math.min(dayEvents.size(),
                Math.max(1, (agendaY + listH - 8 - rowY) / rowH));
        for (int i = 0; i < visibleRows; i++) {
            TableAlarmCalendarEvent event = dayEvents.get(i);
            int rowTop = rowY + i * rowH;
            boolean selected = event.getId().equals(selectedCalendarEventId);
            g.fill(agendaX + 10, rowTop, agendaX + agendaW - 10,
                    rowTop + rowH - 3,
                    selected ? 0xFF26354B : C_CARD_2);
            if (selected) {
                g.fill(agendaX + 10, rowTop, agendaX + 13,
                        rowTop + rowH - 3, C_BLUE);
            }
            String time = formatAlarmMinute(event.getMinuteOfDay());
            g.drawString(font, time, agendaX + 18, rowTop + 3,
                    C_BRASS, false);
            String title = truncate(event.getTitle(),
                    Math.max(36, agendaW - 102));
            g.drawString(font, title, agendaX + 58, rowTop + 3,
                    C_TEXT, false);
            if (event.isInvitation()) {
                drawBadge(g, agendaX + agendaW - 54, rowTop + 3, 36, 11,
                        "INV", C_BLUE);
            }
            if (event.isInvitation() && !event.getInvitedBy().isBlank()) {
                g.drawString(font, "from "
                                + truncate(event.getInvitedBy(), agendaW - 70),
                        agendaX + 58, rowTop + 12, C_MUTED, false);
            }
        }
    }

    /**
     * Paints the editor card with its labels and values; the text boxes and buttons on it are
     * widgets added by addCalendarControls at matching offsets from calendarEditorY.
     */
    private void drawCalendarEditor(GuiGraphics g, int x, int y, int w, int h) {

        int editorY = calendarEditorY(y, h);
        int editorH = y + h - editorY - 10;
        fillChamfered(g, x + 10, editorY, x + w - 10, editorY + editorH, C_CARD);
        drawBorder(g, x + 10, editorY, w - 20, editorH, C_BORDER_SOFT);

        g.drawString(font, "Title", x + 18, editorY + 18, C_DIM, false);
        g.drawString(font, "Invite", x + 18, editorY + 44, C_DIM, false);
        g.drawString(font, "Date", x + 238, editorY + 16, C_DIM, false);
        String date = selectedCalendarDate.format(
                DateTimeFormatter.ofPattern("dd MMM yyyy"));
        g.drawString(font, date, x + 270, editorY + 16, C_TEXT, false);
        g.drawString(font, "Time", x + 238, editorY + 29, C_DIM, false);
        g.drawString(font, formatAlarmMinute(selectedCalendarMinute),
                x + 270, editorY + 29, C_BRASS, false);

        if (selectedCalendarEventId != null) {
            drawBadge(g, x + w - 88, editorY + editorH - 18, 70, 12,
                    "EDITING", C_BLUE);
        }
    }

    /**
     * Half the content width less 12, clamped to 238..280; with contentW 596 that gives 280 and
     * 40-pixel cells.
     */
    private int calendarGridW(int w) {
        return Math.min(280, Math.max(238, w / 2 - 12));
    }

    /**
     * Six rows between 58 below the content top and the editor, capped at 25 pixels; with
     * contentH 292 the editor starts 206 down, and (206 - 58) / 6 = 24.
     */
    private int calendarCellH(int y, int h) {
        int top = y + 58;
        int bottom = calendarEditorY(y, h);
        return Math.min(25, (bottom - top) / 6);
    }

    private int calendarAgendaX(int x, int w) {
        return x + 12 + calendarGridW(w) + 16;
    }

    /**
     * Whatever width the grid leaves, but at least 186: 596 - 280 - 40 = 276 with the default
     * panel.
     */
    private int calendarAgendaW(int w) {
        return Math.max(186, w - calendarGridW(w) - 40);
    }

    /**
     * The editor card fills the bottom 86 pixels of the content card; the grid, agenda, invite
     * list and every editor widget are placed from this value.
     */
    private int calendarEditorY(int y, int h) {
        return y + h - 86;
    }

    @Override
    public void onClose() {
        sync();
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private int contentX() {
        // Content starts right of the mode list: a 10-pixel margin, the nav width, then a 12-pixel
        // gap; contentW removes those and a 10-pixel right margin.
        return leftPos + 10 + navW + 12;
    }

    private int contentY() {
        return topPos + HEADER_H + 10;
    }

    private int contentW() {
        return guiW - navW - 32;
    }

    private int contentH() {
        return guiH - HEADER_H - FOOTER_H - 20;
    }

    /**
     * Without a level the screen shows time 0, which displays as Day 1  06:00.
     */
    private long dayTime() {
        return clock.getLevel() != null ? clock.getLevel().getDayTime() : 0L;
    }

    private void drawSectionTitle(GuiGraphics g, int x, int y, String title, String subtitle) {
        g.drawString(font, title, x + 12, y + 10, C_TEXT, false);
        g.drawString(font, truncate(subtitle, Math.max(20, contentW() - 26)),
                x + 12, y + 22, C_MUTED, false);
    }

    private void drawMetricCard(GuiGraphics g, int x, int y, int w, int h,
                                String label, String value, int color) {
        fillChamfered(g, x, y, x + w, y + h, C_CARD);
        drawBorder(g, x, y, w, h, C_BORDER_SOFT);
        g.fill(x + 2, y + 2, x + w - 2, y + 4, color);
        g.drawString(font, truncate(label, w - 10), x + 6, y + 9, C_DIM, false);
        g.drawString(font, truncate(value, w - 10), x + 6, y + 23, color, false);
    }

    private void drawStatusStrip(GuiGraphics g, int x, int y, int w,
                                 String text, int color) {
        g.fill(x, y, x + w, y + 20, C_CARD);
        drawBorder(g, x, y, w, 20, C_BORDER_SOFT);
        g.fill(x + 5, y + 6, x + 10, y + 14, color);
        g.drawString(font, truncate(text, w - 22), x + 16, y + 6, color, false);
    }

    /**
     * ratio is clamped to 0..1; the fill covers that fraction of the inner width with a brighter
     * two-pixel band on top, and nothing is filled at zero.
     */
    private void drawProgress(GuiGraphics g, int x, int y, int w, int h,
                              float ratio, int color) {
        float clamped = Math.max(0f, Math.min(1f, ratio));
        g.fill(x, y, x + w, y + h, C_CARD);
        drawBorder(g, x, y, w, h, C_BORDER_SOFT);
        int fill = Math.max(0, Math.round((w - 2) * clamped));
        if (fill > 0) {
            g.fill(x + 1, y + 1, x + 1 + fill, y + h - 1, color);
            g.fill(x + 1, y + 1, x + 1 + fill, y + 3, brighten(color, 1.25f));
        }
    }

    /**
     * Static, so it takes the client font through drawCentered rather than the screen's font
     * field.
     */
    private static void drawBadge(GuiGraphics g, int x, int y, int w, int h,
                                  String text, int color) {
        g.fill(x, y, x + w, y + h, darken(color, 0.55f));
        drawBorder(g, x, y, w, h, color);
        drawCentered(g, text, x, y + 2, w, 0xFFFFFFFF);
    }

    /**
     * The left edge is x plus half the spare width: text 12 wide in a 40-wide box starts 14 in.
     */
    private static void drawCentered(GuiGraphics g, String text, int x, int y,
                                     int w, int color) {
        Font font = Minecraft.getInstance().font;
        g.drawString(font, text, x + (w - font.width(text)) / 2, y, color, false);
    }

    /**
     * Translates so the scaled text's left edge lands half its scaled width left of centerX, then
     * scales about that point; push and pop keep the transform out of later drawing.
     */
    private void drawScaledCentered(GuiGraphics g, String text, int centerX,
                                    int y, float scale, int color) {
        int w = font.width(text);
        g.pose().pushPose();
        g.pose().translate(centerX - (w * scale) / 2f, y, 0);
        g.pose().scale(scale, scale, 1f);
        g.drawString(font, text, 0, 0, color, false);
        g.pose().popPose();
    }

    /**
     * Steps down by 0.25 until the scaled width fits, never below 1: text 60 wide in 200 pixels
     * from 3.9 tries 234, 219 and 204, then stops at 3.15 with 189.
     */
    private float fitScale(String text, int maxW, float preferred) {
        float scale = preferred;
        while (scale > 1f && font.width(text) * scale > maxW) {
            scale -= 0.25f;
        }
        return Math.max(1f, scale);
    }

    /**
     * Returns fitting text unchanged; otherwise drops characters until the text plus two dots
     * fits, keeping at least two characters even if that still overflows. Null becomes an empty
     * string.
     */
    private String truncate(String text, int maxW) {
        if (text == null) {
            return "";
        }
        if (font.width(text) <= maxW) {
            return text;
        }
        while (text.length() > 2 && font.width(text + "..") > maxW) {
            text = text.substring(0, text.length() - 1);
        }
        return text + "..";
    }

    /**
     * Day number plus clock: 30000 gives Day 2  12:00.
     */
    private static String formatGameTimeFull(long worldTime) {
        return "Day " + (worldTime / 24000L + 1L) + "  "
                + formatGameClock(worldTime);
    }

    /**
     * A game day is 24000 ticks and tick 0 shows as 06:00, hence the 6-hour shift; each 1000 ticks
     * is an hour, so 1500 gives 07:30 and 18000 wraps to 00:00.
     */
    private static String formatGameClock(long worldTime) {
        long dayTime = worldTime % 24000L;
        int hours = (int) ((dayTime / 1000L + 6L) % 24L);
        int minutes = (int) ((dayTime % 1000L) * 60L / 1000L);
        return String.format("%02d:%02d", hours, minutes);
    }

    /**
     * 20 ticks per second; hours appear only when non-zero, so 1200 ticks gives 01:00 and 75000
     * gives 01:02:30. Negative counts show as 00:00.
     */
    private static String formatDuration(long ticks) {
        long totalSeconds = Math.max(0L, ticks) / 20L;
        long hours = totalSeconds / 3600L;
        long minutes = totalSeconds % 3600L / 60L;
        long seconds = totalSeconds % 60L;
        return hours > 0L
                ? String.format("%02d:%02d:%02d", hours, minutes, seconds)
                : String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Formats a minute of the day as HH:mm; 875 gives 14:35 and 1439 gives 23:59.
     */
    private static String formatAlarmMinute(int minuteOfDay) {
        int hours = Math.floorDiv(minuteOfDay, 60) % 24;
        int minutes = Math.floorMod(minuteOfDay, 60);
        return String.format("%02d:%02d", hours, minutes);
    }

    /**
     * Same arithmetic as formatGameClock but returned as minutes, so the alarm countdown agrees
     * with the clock shown; 1500 ticks gives 7 * 60 + 30 = 450.
     */
    private static int displayedMinuteOfDay(long worldTime) {
        long dayTime = worldTime % 24000L;
        int hours = (int) ((dayTime / 1000L + 6L) % 24L);
        int minutes = (int) ((dayTime % 1000L) * 60L / 1000L);
        return hours * 60 + minutes;
    }

    /**
     * Fills a rectangle with cut corners by insetting the first and last rows by 3 pixels and the
     * second and second-last rows by 1.
     */
    private static void fillChamfered(GuiGraphics g, int x1, int y1, int x2,
                                      int y2, int color) {
        g.fill(x1 + 3, y1, x2 - 3, y1 + 1, color);
        g.fill(x1 + 1, y1 + 1, x2 - 1, y1 + 2, color);
        g.fill(x1, y1 + 2, x2, y2 - 2, color);
        g.fill(x1 + 1, y2 - 2, x2 - 1, y2 - 1, color);
        g.fill(x1 + 3, y2 - 1, x2 - 3, y2, color);
    }

    /**
     * Same outline as fillChamfered, with the two top rows in the top colour, a vertical gradient
     * between, and the two bottom rows in the bottom colour.
     */
    private static void fillGradientChamfered(GuiGraphics g, int x1, int y1,
                                              int x2, int y2, int top, int bottom) {
        g.fill(x1 + 3, y1, x2 - 3, y1 + 1, top);
        g.fill(x1 + 1, y1 + 1, x2 - 1, y1 + 2, top);
        g.fillGradient(x1, y1 + 2, x2, y2 - 2, top, bottom);
        g.fill(x1 + 1, y2 - 2, x2 - 1, y2 - 1, bottom);
        g.fill(x1 + 3, y2 - 1, x2 - 3, y2, bottom);
    }

    /**
     * One-pixel outline drawn inside the given rectangle.
     */
    private static void drawBorder(GuiGraphics g, int x, int y, int w, int h,
                                   int color) {
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y, x + 1, y + h, color);
        g.fill(x + w - 1, y, x + w, y + h, color);
    }

    /**
     * Scales each colour channel by factor and caps it at 255, keeping alpha: a channel of 200 at
     * 1.25 becomes 250, one of 220 becomes 255.
     */
    private static int brighten(int color, float factor) {
        int a = color >>> 24;
        int r = Math.min(255, Math.round(((color >> 16) & 0xFF) * factor));
        int g = Math.min(255, Math.round(((color >> 8) & 0xFF) * factor));
        int b = Math.min(255, Math.round((color & 0xFF) * factor));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Same scaling with a factor below 1, so channels shrink; drawBadge uses 0.55 for its fill,
     * turning a channel of 200 into 110.
     */
    private static int darken(int color, float factor) {
        return brighten(color, factor);
    }
}
