/*
 * Draws and drives the client screen of a production detector block entity, reading every value
 * afresh from that block entity's client face, books, chart and energy consumer instead of keeping
 * copies. init() builds only the current tab's widgets, and tick() rebuilds them whenever the
 * face's layout signature changes, after committing edited watch marks and before syncing the
 * boxes to the server's values. Every choice the user makes is sent as a settings packet and shown
 * at once through a short-lived local override that lapses after PENDING_TICKS. All page drawing
 * happens in renderBackground, which latches at most one tooltip that render paints last, above
 * the widgets.
 */
package com.alsator.client;

import com.alsator.blockentity.ProductionDetectorBE;
import com.alsator.blockentity.inventory.InventoryBooks;
import com.alsator.blockentity.inventory.InventoryFace;
import com.alsator.gui.home.HomeKit;
import com.alsator.inventory.core.BinCardLedger;
import com.alsator.inventory.core.ChartHistory;
import com.alsator.inventory.core.ChartPaperLayout;
import com.alsator.inventory.core.EnergyReadout;
import com.alsator.inventory.core.FaceFormat;
import com.alsator.inventory.core.FlowClock;
import com.alsator.inventory.core.MarkLadder;
import com.alsator.inventory.core.SetPointRelay;
import com.alsator.network.DetectorResetPacket;
import com.alsator.network.InventoryDisplaySettingsPacket;
import com.alsator.power.FeConsumer;
import com.alsator.power.FeLock;
import com.alsator.renderer.ProductionDetectorTextureManager;
import com.alsator.renderer.inventory.LampPainter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/**
 * The detector's screen, with three tabs: the contents of the watched source, the watch
 * page for the marks and the redstone output, and the books with the chart and the bin card.
 */
@OnlyIn(Dist.CLIENT)
public class ProductionDetectorScreen extends Screen {
    /**
     * Panel size in GUI pixels; every coordinate below is relative to the panel's top-left corner
     * and goes through X() and Y().
     */
    private static final int PW = 328;
    private static final int PH = 216;
    /**
     * Horizontal spacing of the three tabs above the panel, used both for drawing them and for
     * hit-testing clicks.
     */
    private static final int TAB_STEP = 27;
    /**
     * Lamp faces are 33 by 12, and a step of 35 leaves a 2-pixel gap between the four lamps.
     */
    private static final int LAMP_W = 33, LAMP_H = 12, LAMP_STEP = 35;
    /**
     * Table row height, shared by table() and scrollTrack() so the scroll range they derive
     * agrees.
     */
    private static final int ROW_H = 18;
    /**
     * SUMMARY_X is the left edge of the summary column beside the grid, and GRID_Y is the top of
     * every page's main area.
     */
    private static final int SUMMARY_X = 180, GRID_Y = 42;

    /**
     * Opaque ARGB inks for text, state words and bars on the light panel.
     */
    private static final int INK = 0xFF404040;
    private static final int GREEN = 0xFF2F7D32;
    private static final int AMBER = 0xFF8A5A00;
    private static final int RED = 0xFFA4241B;
    private static final int WHITE = 0xFFFFFFFF;
    /**
     * Colours of the dark list wells and the text drawn inside them.
     */
    private static final int LIST_BG = 0xFF51493A;
    private static final int LIST_DIM = 0xFFA09A8A;
    private static final int LIST_SUB = 0xFFD8D0C0;
    private static final int LIST_RULE = 0xFF6E6553;
    private static final int LIST_RISE = 0xFF8CE07A;
    private static final int LIST_FALL = 0xFFFFC266;
    private static final int LIST_PROBLEM = 0xFFFFAFA3;
    private static final int BAR_GREEN = 0xFF4FA03C;
    private static final int BAR_AMBER = 0xFFD08A1E;
    private static final int PIP_OK = 0xFF4FC05A;
    /**
     * Tooltip colours carry a zero alpha byte; they are only passed to withColor, which takes the
     * RGB part.
     */
    private static final int TIP_GREY = 0x00A8A8A8;
    private static final int TIP_RISE = 0x008CE07A;
    private static final int TIP_FALL = 0x00FFC266;
    private static final int CARD_INK = 0xFF23284A;
    private static final int CARD_HEAD = 0xFF7A2A24;

    /**
     * Vanilla creative-inventory scroller sprites, drawn 12 by 15 in the table's track; the
     * disabled one shows when nothing can scroll.
     */
    private static final ResourceLocation SCROLLER =
            ResourceLocation.withDefaultNamespace("container/creative_inventory/scroller");
    private static final ResourceLocation SCROLLER_OFF =
            ResourceLocation.withDefaultNamespace("container/creative_inventory/scroller_disabled");

    /**
     * While the screen stays open, tick() resends the viewing packet (kind 0) every 100 ticks.
     */
    private static final int HEARTBEAT_TICKS = 100;
    private static final int HOLD_TICKS = 20; // a second holding the button
    private static final int PENDING_TICKS = 40; // an un-echoed mark falls back to the server's after two seconds

    /**
     * The only data source; every frame and tick reads its client-side views rather than cached
     * state.
     */
    private final ProductionDetectorBE be;
    /**
     * Taken once in the constructor and put into every outgoing packet.
     */
    private final BlockPos pos;

    /**
     * Declaration order is the tab order: index i matches the i-th tab position in tabs() and
     * mouseClicked().
     */
    private enum Tab { CONTENTS, WATCH, BOOKS }

    /**
     * A line of text paired with its colour, used for notices and the header's route line.
     */
    private record Line(String text, int ink) {}

    /** One watch row's drawn state, so the fields beside it and the tooltip share it. */
    private record WatchLine(String markKey, ItemStack icon, String name, String count,
            long low, long high, String unit,
            double frac, double lowFrac, double highFrac,
            String state, int stateInk, int pip, int barInk) {}

    /** The two editable boxes of one watch row. */
    private record WatchFields(WatchLine line, EditBox low, EditBox high) {}

    /**
     * Kept across rebuildWidgets(), because init() reads it to decide which page's widgets to
     * build.
     */
    private Tab tab = Tab.CONTENTS;
    /**
     * Panel origin, recomputed in init() on every rebuild and resize.
     */
    private int left, top;
    /**
     * Client tick counter; the pending-mark and override deadlines and the lamp flashing all count
     * against it.
     */
    private int ticks;
    /** Whether the server has been told this screen is viewing the detector. */
    private boolean viewing;
    /**
     * Index of the first table row shown; clamped in table(), set by the wheel or the scroller,
     * and reset on a tab change.
     */
    private int scroll;
    /**
     * Set when a left click lands in the scroll track; mouseReleased clears it on any button.
     */
    private boolean draggingScroller;
    /**
     * -1 when idle, otherwise the number of ticks the close-books button has been held.
     */
    private int hold = -1;
    /**
     * Ticks left of the bin card's green flash after the books were closed; counts down once per
     * tick.
     */
    private int closedFlash;

    // Optimistic overrides, shown for a couple of seconds before the server's value confirms.
    private int localDays, localDaysUntil;
    /**
     * A value of -1 means no override; low, high and stall share one deadline, so any new choice
     * extends all three.
     */
    private int localLowMode = -1, localHighMode = -1, localStall = -1, localModesUntil;

    // Watch-page edit layer; must survive list rebuilds and server syncs.
    private final Map<String, long[]> pendingMarks = new HashMap<>();
    /**
     * One entry per watch row, in drawing order; init() clears it, so edits must be committed
     * before any rebuild.
     */
    private final List<WatchFields> fields = new ArrayList<>();
    /**
     * The signature from the last init(); tick() rebuilds the widgets when the face's signature no
     * longer matches it.
     */
    private String layoutSignature = "";

    /**
     * Null unless their tab is built; refreshLabels() checks each one before using it.
     */
    private Button relayLow, relayHigh, stallButton, dayButton, threeDaysButton;
    private Button closeBooks, preferButton, dieselButton;
    /** One tooltip per frame. */
    private List<Component> tip;
    /**
     * Screen coordinates of the latched tooltip.
     */
    private int tipX, tipY;

    /**
     * Reads the block position once; the face itself is fetched from the block entity on every
     * use.
     */
    public ProductionDetectorScreen(ProductionDetectorBE be) {
        super(Component.translatable("create_stats.inventory_display.gui.title"));
        this.be = be;
        this.pos = be.getBlockPos();
    }

    /**
     * Returning false keeps a single-player world running behind the screen, so the detector's
     * readings go on updating.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Runs on first open and again on every rebuildWidgets() and resize.
     */
    @Override
    protected void init() {
        // Centres the panel horizontally; top is pushed down 14 pixels and held at 30 or more,
        // leaving room for the tabs drawn 28 pixels above it. With a 240-high screen, (240 - 216)
        // / 2 + 14 = 26, which rises to 30.
        left = (width - PW) / 2;
        top = Math.max(30, (height - PH) / 2 + 14);
        // rebuildWidgets() has already removed the old widgets, so the stale references are
        // dropped too; otherwise tick() would keep syncing boxes that are no longer on screen.
        fields.clear();
        relayLow = relayHigh = stallButton = dayButton = threeDaysButton = null;
        closeBooks = preferButton = dieselButton = null;
        InventoryFace s = be.clientFace();
        // Recorded before any widgets are built; tick() compares against it to spot layout
        // changes.
        layoutSignature = signature(s);
        // A notice page carries no widgets at all; renderBackground draws the notice in their
        // place.
        if (notice(s) == null) {
            switch (tab) {
                case CONTENTS -> initContents(s);
                case WATCH -> initWatch(s);
                case BOOKS -> initBooks();
            }
        }
        // Tell the server once that this screen is viewing.
        if (!viewing) {
            // init() runs again on every rebuild, so the flag keeps the viewing packet to a single
            // send per opening.
            viewing = true;
            send(InventoryDisplaySettingsPacket.of(pos, InventoryDisplaySettingsPacket.OP_VIEW));
        }
    }

    /**
     * Joins everything that decides which widgets exist: the tab, whether a notice replaces the
     * page, the page kind, whether there are two sources, the quantity key, the source, the diesel
     * multi flag and every watch row's mark key in order. Changing, adding or removing any of them
     * yields a different string and a rebuild.
     */
    private String signature(InventoryFace s) {
        StringBuilder b = new StringBuilder().append(tab).append('|').append(notice(s) == null);
        if (s != null) {
            b.append('|').append(s.page).append('|').append(s.bothSources).append('|').append(s.quantityKey)
                    .append('|').append(s.source).append('|').append(s.dieselMulti);
            for (InventoryFace.WatchRow r : s.rows) b.append('|').append(r.markKey());
        }
        return b.toString();
    }

    // ---- contents -----------------------------------------------------------------

    private void initContents(InventoryFace s) {
        // With no face yet there is nothing to choose between.
        if (s == null) return;
        int x = 8;
        if (s.bothSources) {
            // Sends kind 6 with 1 when the current source is 1 and 0 otherwise, asking for the
            // other source; the label names the source that would be chosen.
            preferButton = addRenderableWidget(Button.builder(
                    s.source == 1
                            ? Component.translatable("create_stats.inventory_display.gui.prefer_behind")
                            : Component.translatable("create_stats.inventory_display.gui.prefer_link"),
                    b -> send(InventoryDisplaySettingsPacket.of(pos, InventoryDisplaySettingsPacket.OP_PREFER_BEHIND, s.source == 1 ? 1L : 0L)))
                    .bounds(X(x), Y(192), 154, 16).build());
            // Moves the diesel button beside the prefer button: 8 + 158 puts it at x 166.
            x += 158;
        }
        if (s.page == InventoryFace.Page.DIESEL) {
            // Sends kind 7 with the inverse of the current multi flag, so each click flips it.
            dieselButton = addRenderableWidget(Button.builder(
                    s.dieselMulti
                            ? Component.translatable("create_stats.inventory_display.gui.diesel.multi")
                            : Component.translatable("create_stats.inventory_display.gui.diesel.single"),
                    b -> send(InventoryDisplaySettingsPacket.of(pos, InventoryDisplaySettingsPacket.OP_DIESEL, s.dieselMulti ? 0L : 1L)))
                    .bounds(X(x), Y(192), 154, 16).build());
        }
    }

    /**
     * Must agree with initContents(); table() and scrollTrack() both take 20 pixels off the
     * table's height when this holds.
     */
    private boolean contentsHasButtonRow(InventoryFace s) {
        return s != null && (s.bothSources || s.page == InventoryFace.Page.DIESEL);
    }

    // ---- watch --------------------------------------------------------------------

    private void initWatch(InventoryFace s) {
        // An empty container's banner takes the first 34 pixels, so the rows start below it, just
        // as watch() draws them.
        int y = GRID_Y + (emptyCup(s) ? 34 : 0);
        for (WatchLine line : watchLines(s)) {
            // One pair of boxes per mark, bound to its own line.
            EditBox low = field(150, y + 10, line.low());
            EditBox high = field(202, y + 10, line.high());
            fields.add(new WatchFields(line, low, high));
            // The 34-pixel row step must match watch(), or the boxes would drift away from their
            // drawn rows.
            y += 34;
        }
        // Labels start empty and are filled by refreshLabels() from the displayed modes.
        relayLow = addRenderableWidget(Button.builder(Component.empty(), b -> cycleRelay(false))
                .bounds(X(8), Y(161), 154, 20).build());
        relayHigh = addRenderableWidget(Button.builder(Component.empty(), b -> cycleRelay(true))
                .bounds(X(166), Y(161), 154, 20).build());
        stallButton = addRenderableWidget(Button.builder(Component.empty(), b -> cycleStall())
                .bounds(X(196), Y(186), 124, 16).build());
        // Fills the labels at once, so the first frame does not show blank buttons.
        refreshLabels(s);
    }

    /**
     * A 44 by 14 box at panel coordinates that accepts digits only and at most nine characters, so
     * any accepted text parses as a non-negative long.
     */
    private EditBox field(int x, int y, long value) {
        EditBox box = new EditBox(font, X(x), Y(y), 44, 14, Component.empty());
        box.setMaxLength(9);
        box.setFilter(str -> str.chars().allMatch(Character::isDigit));
        // Seeded with the row's current value, which may already include a pending edit.
        box.setValue(Long.toString(value));
        return addRenderableWidget(box);
    }

    // ---- books --------------------------------------------------------------------

    private void initBooks() {
        // Choose a one-day or three-day chart; refreshLabels() disables whichever matches the
        // current choice.
        dayButton = addRenderableWidget(Button.builder(Component.translatable("create_stats.inventory_display.gui.day"), b -> setDays(1))
                .bounds(X(8), Y(138), 36, 16).build());
        threeDaysButton = addRenderableWidget(Button.builder(Component.translatable("create_stats.inventory_display.gui.three_days"), b -> setDays(3))
                .bounds(X(46), Y(138), 44, 16).build());
        // A hold, not a click.
        closeBooks = addRenderableWidget(new HoldButton(X(232), Y(186), 88, 20));
        // Sets the day buttons' enabled state and the close-books label for the first frame.
        refreshLabels(be.clientFace());
    }

    /** A button that only starts a hold; the reset fires after {@link #HOLD_TICKS} of holding it. */
    private final class HoldButton extends Button {
        /**
         * Its press handler does nothing; the reset only comes from tick() once the hold
         * completes.
         */
        HoldButton(int x, int y, int w, int h) {
            super(x, y, w, h, Component.translatable("create_stats.inventory_display.gui.close_books"), b -> {}, DEFAULT_NARRATION);
        }

        /**
         * A click starts the hold count at 0 and does not press the button; tick() advances it
         * while the button stays held and hovered.
         */
        @Override
        public void onClick(double mx, double my) {
            hold = 0;
        }

        /**
         * Releasing before the count completes cancels the hold; mouseReleased() clears it as
         * well.
         */
        @Override
        public void onRelease(double mx, double my) {
            hold = -1;
        }

        @Override
        public void onPress() {
            // The reset is sent from tick() once the hold completes.
        }
    }

    /**
     * Runs once per client tick: closes the screen if the block is gone, sends the heartbeat,
     * commits idle edits, rebuilds on layout change, syncs the boxes to current values, refreshes
     * labels and advances the close-books hold.
     */
    @Override
    public void tick() {
        super.tick();
        ticks++;
        // The block entity was removed from the world, so there is nothing left to show.
        if (be.isRemoved()) {
            onClose();
            return;
        }
        // With ticks starting at 1, the heartbeat first goes out on tick 100, then every 100
        // ticks.
        if (ticks % HEARTBEAT_TICKS == 0) {
            send(InventoryDisplaySettingsPacket.of(pos, InventoryDisplaySettingsPacket.OP_VIEW));
        }

        InventoryFace s = be.clientFace();
        // Commit every box that is not being edited before a layout rebuild may drop it.
        for (WatchFields f : fields) if (!f.low().isFocused() && !f.high().isFocused()) commit(f);
        // While any box has focus, the rebuild waits so the keystrokes in progress are not lost.
        boolean typing = fields.stream().anyMatch(f -> f.low().isFocused() || f.high().isFocused());

        // Rebuild when the layout changes - but never under a keystroke.
        if (!typing && !signature(s).equals(layoutSignature)) {
            rebuildWidgets(); // init reads the face and decides the layout; this cannot recurse
            // The rebuilt widgets have not been synced yet; the rest of the work waits for the
            // next tick, including the hold count.
            return;
        }

        // Unfocused boxes follow the shown value, which prefers a pending edit until it expires;
        // for example, after typing 50 where the server says 30, the box keeps 50 for 40 ticks and
        // then shows whatever the server holds.
        for (WatchFields f : fields) {
            WatchLine ln = lineFor(s, f.line().markKey());
            if (ln == null) continue;
            if (!f.low().isFocused()) sync(f.low(), ln.low());
            if (!f.high().isFocused()) sync(f.high(), ln.high());
        }
        // Runs every tick so the labels fall back to the server's values once the local overrides
        // lapse.
        refreshLabels(s);

        // Reads the live left-button state and hover each tick; letting go or sliding off the
        // button cancels the hold.
        if (hold >= 0) {
            boolean down = GLFW.glfwGetMouseButton(Minecraft.getInstance().getWindow().getWindow(),
                    GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
            if (down && closeBooks != null && closeBooks.isHovered()) {
                // At 20 ticks held, the reset is sent (when the server has that channel) and the
                // bin card starts its 16-tick flash.
                if (++hold >= HOLD_TICKS) {
                    hold = -1;
                    closedFlash = 16;
                    if (connected(DetectorResetPacket.TYPE))
                        PacketDistributor.sendToServer(new DetectorResetPacket(pos));
                }
            } else hold = -1;
        }
        // Counts the flash down; binCard() alternates the colour every 2 ticks while it is
        // positive.
        if (closedFlash > 0) closedFlash--;
    }

    /**
     * Only rewrites the box when its text differs from the value, so matching text is left as it
     * is.
     */
    private void sync(EditBox box, long value) {
        String text = Long.toString(value);
        if (!box.getValue().equals(text)) box.setValue(text);
    }

    @Override
    public void removed() {
        for (WatchFields f : fields) commit(f);
        if (viewing) {
            viewing = false;
            send(InventoryDisplaySettingsPacket.of(pos, InventoryDisplaySettingsPacket.OP_UNVIEW));
        }
        super.removed();
    }

    // ---- networking: only send on channels the server has ------------------------

    private static boolean connected(CustomPacketPayload.Type<?> type) {
        // False with no connection or when the server does not declare the channel, so packets
        // never go to a server that lacks it.
        ClientPacketListener c = Minecraft.getInstance().getConnection();
        return c != null && c.hasChannel(type);
    }

    /**
     * Quietly drops the packet when the channel is missing; the local overrides still lapse on
     * schedule.
     */
    private static void send(InventoryDisplaySettingsPacket packet) {
        if (connected(InventoryDisplaySettingsPacket.TYPE))
            PacketDistributor.sendToServer(packet);
    }

    // ---- watch interactions -------------------------------------------------------

    private void commit(WatchFields f) {
        // Compares the boxes with the line as currently shown, which includes any pending edit, so
        // an unchanged box is never sent again.
        WatchLine ln = lineFor(be.clientFace(), f.line().markKey());
        // Fall back to the line the boxes were built with if the face no longer carries it.
        WatchLine was = ln != null ? ln : f.line();
        long low = parse(f.low().getValue(), was.low());
        long high = parse(f.high().getValue(), was.high());
        // Nothing changed; no packet goes out and no pending entry is made.
        if (low == was.low() && high == was.high()) return;
        // Records the edit so watchLines() shows it for 40 ticks even if the face has not caught
        // up with it yet.
        pendingMarks.put(f.line().markKey(), new long[]{low, high, ticks + PENDING_TICKS});
        send(InventoryDisplaySettingsPacket.marks(pos, f.line().markKey(), low, high));
    }

    private static long parse(String value, long fallback) {
        // An empty box keeps the old mark rather than setting it to zero.
        if (value == null || value.isEmpty()) return fallback;
        // Negative values are clamped to 0; text too long for a long falls back to the old value.
        try { return Math.max(0L, Long.parseLong(value)); }
        catch (NumberFormatException e) { return fallback; }
    }

    /**
     * Steps from the mode currently shown, override included, to the next mode, shows it locally
     * for 40 ticks and sends kind 3 with 1 for the high relay or 0 for the low one and the new
     * mode's ordinal.
     */
    private void cycleRelay(boolean high) {
        InventoryFace s = be.clientFace();
        if (s == null) return;
        SetPointRelay.Mode next = SetPointRelay.Mode.byOrdinal(high ? highMode(s) : lowMode(s)).next();
        if (high) localHighMode = next.ordinal(); else localLowMode = next.ordinal();
        localModesUntil = ticks + PENDING_TICKS;
        send(new InventoryDisplaySettingsPacket(pos, InventoryDisplaySettingsPacket.OP_RELAY, "", high ? 1L : 0L, next.ordinal()));
        refreshLabels(s);
    }

    /**
     * Cycles four stall settings, wrapping 3 to 0 through floorMod, shows the choice locally and
     * sends it as kind 4.
     */
    private void cycleStall() {
        InventoryFace s = be.clientFace();
        if (s == null) return;
        int idx = Math.floorMod(stallIndex(s) + 1, 4);
        localStall = idx;
        localModesUntil = ticks + PENDING_TICKS;
        send(InventoryDisplaySettingsPacket.of(pos, InventoryDisplaySettingsPacket.OP_STALL, idx));
        refreshLabels(s);
    }

    /**
     * Shows the chosen span at once and sends it as kind 5.
     */
    private void setDays(int days) {
        localDays = days;
        localDaysUntil = ticks + PENDING_TICKS;
        send(InventoryDisplaySettingsPacket.of(pos, InventoryDisplaySettingsPacket.OP_CHART_DAYS, days));
        refreshLabels(be.clientFace());
    }

    /**
     * The local choice wins only when one was made and its deadline has not passed; otherwise the
     * face's value is used.
     */
    private int lowMode(InventoryFace s) {
        return localLowMode >= 0 && ticks < localModesUntil ? localLowMode : (int) s.lowMode;
    }

    private int highMode(InventoryFace s) {
        return localHighMode >= 0 && ticks < localModesUntil ? localHighMode : (int) s.highMode;
    }

    private int stallIndex(InventoryFace s) {
        return localStall >= 0 && ticks < localModesUntil ? localStall : (int) s.stallIndex;
    }

    /**
     * localDays is 0 until a choice is made; without an override, any face value other than 1, or
     * no face at all, means three days.
     */
    private int days(InventoryFace s) {
        if (localDays != 0 && ticks < localDaysUntil) return localDays;
        return s != null && s.chartDays == 1 ? 1 : 3;
    }

    /**
     * Updates whatever buttons exist; each one is null-checked because only the current tab's
     * buttons are built.
     */
    private void refreshLabels(InventoryFace s) {
        if (s == null) return;
        // Pulse and off have their own labels; every other mode reads as steady.
        if (relayLow != null) relayLow.setMessage(switch (SetPointRelay.Mode.byOrdinal(lowMode(s))) {
            case PULSE -> Component.translatable("create_stats.inventory_display.gui.relay.left_pulse");
            case OFF -> Component.translatable("create_stats.inventory_display.gui.relay.left_off");
            default -> Component.translatable("create_stats.inventory_display.gui.relay.left_steady");
        });
        if (relayHigh != null) relayHigh.setMessage(switch (SetPointRelay.Mode.byOrdinal(highMode(s))) {
            case PULSE -> Component.translatable("create_stats.inventory_display.gui.relay.right_pulse");
            case OFF -> Component.translatable("create_stats.inventory_display.gui.relay.right_off");
            default -> Component.translatable("create_stats.inventory_display.gui.relay.right_steady");
        });
        if (stallButton != null) {
            // Index 1, like any value outside 0 to 3, reads as one minute.
            MutableComponent stallName = switch (stallIndex(s)) {
                case 0 -> Component.translatable("create_stats.inventory_display.gui.stall.30s");
                case 2 -> Component.translatable("create_stats.inventory_display.gui.stall.5m");
                case 3 -> Component.translatable("create_stats.inventory_display.gui.stall.hour");
                default -> Component.translatable("create_stats.inventory_display.gui.stall.1m");
            };
            stallButton.setMessage(Component.translatable("create_stats.inventory_display.gui.stall_after", stallName));
        }
        if (dayButton != null) {
            // The current span's button is disabled; threeDaysButton is always built together with
            // dayButton in initBooks().
            dayButton.active = days(s) != 1;
            threeDaysButton.active = days(s) != 3;
        }
        // Shows the holding label for as long as the hold count runs.
        if (closeBooks != null) closeBooks.setMessage(hold >= 0
                ? Component.translatable("create_stats.inventory_display.gui.close_books.hold")
                : Component.translatable("create_stats.inventory_display.gui.close_books"));
    }

    // ---- input --------------------------------------------------------------------

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Each tab's 26 by 28 hit box sits 28 pixels above the panel, at x = i * 27.
        for (int i = 0; i < 3; i++) {
            int tx = X(i * TAB_STEP), ty = Y(-28);
            if (mx >= tx && mx < tx + 26 && my >= ty && my < ty + 28) {
                Tab next = Tab.values()[i];
                if (next != tab) {
                    // Commit pending edits before the old page's boxes go away.
                    for (WatchFields f : fields) commit(f);
                    tab = next;
                    scroll = 0;
                    // Rebuilding builds the new tab's widgets, and the new signature includes the
                    // tab, so tick() will not rebuild again.
                    rebuildWidgets();
                }
                // A click on the tab already shown is still consumed.
                return true;
            }
        }
        // Only the contents page has a table, and only the left button grabs the scroller.
        if (tab == Tab.CONTENTS && button == 0) {
            int[] track = scrollTrack(be.clientFace());
            // The track is 12 pixels wide at x 308 and spans the table's height; a click jumps the
            // thumb to the cursor and starts a drag.
            if (track != null && inside(mx, my, 308, track[0], 12, track[1])) {
                draggingScroller = true;
                scrollTo(my, track);
                return true;
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    /**
     * While dragging, only the cursor's height matters, even when it leaves the track.
     */
    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (draggingScroller) {
            int[] track = scrollTrack(be.clientFace());
            if (track != null) scrollTo(my, track);
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    /**
     * Any release ends a scroller drag and cancels a close-books hold.
     */
    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        draggingScroller = false;
        hold = -1;
        return super.mouseReleased(mx, my, button);
    }

    /**
     * One row per wheel notch, up for a positive sy; with 10 rows and 5 visible, scroll stays
     * within 0 to 5.
     */
    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (tab == Tab.CONTENTS && sy != 0) {
            int[] track = scrollTrack(be.clientFace());
            if (track != null) {
                scroll = Mth.clamp(scroll + (sy > 0 ? -1 : 1), 0, track[2]);
                return true;
            }
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    /**
     * Maps the cursor onto the thumb's travel of height - 17 pixels, offset by 8 so the 15-pixel
     * thumb centres on the cursor. With an 86-pixel track, maxScroll 6 and the cursor 43 pixels
     * below its top, frac = 35 / 69, about 0.51, and scroll = round(3.04) = 3.
     */
    private void scrollTo(double my, int[] track) {
        // Center the thumb on the cursor.
        double frac = Mth.clamp((my - Y(track[0]) - 8) / Math.max(1, track[1] - 17), 0, 1);
        scroll = Mth.clamp((int) Math.round(frac * track[2]), 0, track[2]);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        for (WatchFields f : fields) {
            if (!f.low().isFocused() && !f.high().isFocused()) continue;
            // Enter, keypad Enter and Tab commit the row and drop focus from both boxes.
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER || key == GLFW.GLFW_KEY_TAB) {
                commit(f);
                setFocused(null);
                f.low().setFocused(false);
                f.high().setFocused(false);
                return true;
            }
            // Escape puts back the row's shown values and drops focus; consuming the key keeps it
            // from closing the screen.
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                WatchLine ln = lineFor(be.clientFace(), f.line().markKey());
                WatchLine line = ln != null ? ln : f.line();
                sync(f.low(), line.low());
                sync(f.high(), line.high());
                setFocused(null);
                f.low().setFocused(false);
                f.high().setFocused(false);
                return true;
            }
        }
        return super.keyPressed(key, scan, mods);
    }

    // ---- render -------------------------------------------------------------------

    @Override
    public void renderBackground(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Draws the tabs, frame, header and current page here so the widgets render on top of
        // them.
        renderTransparentBackground(gfx);
        // Cleared each frame; whatever the drawing below hovers last becomes this frame's tooltip.
        tip = null;
        InventoryFace s = be.clientFace();

        // Unselected tabs go behind the frame and the selected tab in front of it, so it joins the
        // panel's edge.
        tabs(gfx, false, mouseX, mouseY);
        HomeKit.frame(gfx, left, top, PW, PH);
        tabs(gfx, true, mouseX, mouseY);
        header(gfx, s, mouseX, mouseY);

        // A notice replaces the page, matching init(), which built no widgets for it.
        List<Line> notice = notice(s);
        if (notice != null) blankPage(gfx, notice);
        else switch (tab) {
            case CONTENTS -> contents(gfx, s, mouseX, mouseY);
            case WATCH -> watch(gfx, s, mouseX, mouseY);
            case BOOKS -> books(gfx, s, mouseX, mouseY);
        }
    }

    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        super.render(gfx, mouseX, mouseY, partialTick);
        if (hold >= 0 && closeBooks != null) {
            // Smooths the bar between ticks; with hold 10 and partialTick 0.5, p = 10.5 / 20 =
            // 0.525 and the bar is round(44.1) = 44 pixels of 84.
            float p = Math.min(hold + partialTick, HOLD_TICKS) / HOLD_TICKS;
            int w = Math.round(84 * p);
            fill(gfx, 234, 202, 234 + w, 204, BAR_GREEN);
        }
        if (tip != null && !tip.isEmpty()) gfx.renderComponentTooltip(font, tip, tipX, tipY);
    }

    /** Latches one tooltip for the frame; a second hover replaces it, not stacks. */
    private void tooltip(List<Component> lines, int x, int y) {
        // Called from many places during one frame; the last hover drawn wins.
        tip = lines;
        tipX = x;
        tipY = y;
    }

    // ---- chrome -------------------------------------------------------------------

    private void tabs(GuiGraphics gfx, boolean selected, int mx, int my) {
        // Plank, ingot and book icons for the contents, watch and books tabs, in Tab order.
        ItemStack[] icons = {
                new ItemStack(Items.OAK_PLANKS), new ItemStack(Items.IRON_INGOT), new ItemStack(Items.BOOK)
        };
        for (int i = 0; i < 3; i++) {
            boolean isSelected = Tab.values()[i] == tab;
            // Each call draws only the selected tab or only the others, per the pass.
            if (isSelected != selected) continue;
            int tx = X(i * TAB_STEP), ty = Y(-28);
            // Picks the vanilla creative tab sprite by selection state and position 1 to 3.
            gfx.blitSprite(ResourceLocation.withDefaultNamespace("container/creative_inventory/tab_top_"
                    + (isSelected ? "selected_" : "unselected_") + (i + 1)), tx, ty, 26, 32);
            gfx.renderItem(icons[i], tx + 5, ty + 9);
            // Only unselected tabs show their name on hover.
            if (!isSelected && mx >= tx && mx < tx + 26 && my >= ty && my < ty + 28)
                tooltip(List.of(switch (i) {
                    case 1 -> Component.translatable("create_stats.inventory_display.gui.tab.watch");
                    case 2 -> Component.translatable("create_stats.inventory_display.gui.tab.books");
                    default -> Component.translatable("create_stats.inventory_display.gui.tab.contents");
                }), mx, my);
        }
    }

    private void header(GuiGraphics gfx, InventoryFace s, int mx, int my) {
        // The title, with the four lamps to its right.
        text(gfx, title.getString(), 8, 6, INK);
        annunciator(gfx, s, 182, 3);

        HomeKit.well(gfx, X(7), Y(17), 18, 18);
        if (s != null && !s.sourceIcon.isEmpty()) gfx.renderItem(s.sourceIcon, X(8), Y(18));
        // The source's name and route must clear the power read-out.
        int textRight = Math.max(40, power(gfx, mx, my) - 36);
        if (s == null) return;

        // The source name and route are clipped to that width; when either is clipped, hovering
        // the two lines shows both in full.
        String source = sourceName(s), who = HomeKit.trim(font, source, textRight);
        text(gfx, who, 30, 19, INK);
        Line how = how(s);
        String route = HomeKit.trim(font, how.text(), textRight);
        text(gfx, route, 30, 28, how.ink());
        boolean clipped = !who.equals(source) || !route.equals(how.text());
        if (clipped && inside(mx, my, 30, 18, textRight, 18))
            tooltip(List.of(Component.literal(source), Component.literal(how.text()).withColor(TIP_GREY)), mx, my);
    }

    private String sourceName(InventoryFace s) {
        // A size suffix is added only when sizeA and sizeC are positive; source 1 further wraps
        // the name as read by link.
        String name = s.title.getString();
        if (s.sizeA > 0 && s.sizeC > 0)
            name = Component.translatable("create_stats.inventory_display.gui.source.sized",
                    name, s.sizeA, s.sizeB, s.sizeC).getString();
        if (s.source == 1)
            name = Component.translatable("create_stats.inventory_display.gui.source.by_link", name).getString();
        return name;
    }

    private Line how(InventoryFace s) {
        // Any source other than 1 is read from behind the block.
        if (s.source != 1)
            return new Line(Component.translatable("create_stats.inventory_display.gui.read_behind").getString(), INK);
        // Out of reach: a link in another dimension or with an unknown (negative) distance gets
        // the generic red line, otherwise the red line names the distance.
        if (s.page == InventoryFace.Page.OUT_OF_REACH) {
            if (s.otherDimension || s.linkDistance < 0)
                return new Line(Component.translatable(
                        "create_stats.inventory_display.gui.read_link_other").getString(), RED);
            return new Line(Component.translatable("create_stats.inventory_display.gui.read_link_far",
                    FaceFormat.grouped(s.linkDistance)).getString(), RED);
        }
        // A negative distance shows as 0; with an antenna, the line also names its tier and reach.
        String dist = FaceFormat.grouped(Math.max(0, s.linkDistance));
        if (s.antennaTier > 0) return new Line(Component.translatable(
                "create_stats.inventory_display.gui.read_link_antenna",
                dist, antennaName(s.antennaTier), FaceFormat.grouped(s.linkReach)).getString(), INK);
        return new Line(Component.translatable("create_stats.inventory_display.gui.read_link", dist).getString(), INK);
    }

    /**
     * Tier 1 is small and 2 advanced; any other value takes the remaining name.
     */
    private static String antennaName(int t) {
        return t == 1 ? Component.translatable("create_stats.inventory_display.gui.antenna.small").getString()
                : t == 2 ? Component.translatable("create_stats.inventory_display.gui.antenna.advanced").getString()
                : Component.translatable("create_stats.inventory_display.gui.antenna.trt").getString();
    }

    /** Returns the left edge it drew from, so the description beside it can wrap to fit. */
    private int power(GuiGraphics gfx, int mx, int my) {
        // Draws the power read-out right-aligned to x 320 at y 24 and returns its left edge so
        // header() can fit the source text beside it.
        FeConsumer fe = be.feConsumer();
        boolean need = fe.requiresPower();
        boolean locked = fe.lock() == FeLock.FORCE_OFF;
        // dry means power is needed but missing; shed counts only when the detector is not forced
        // off.
        boolean dry = need && !fe.isPowered();
        boolean shed = need && fe.isLoadShed() && !locked;
        int left;
        // A single word stands in for the gauge when no power is needed, when forced off, or when
        // dry without load shedding; dry and needed draws it red.
        if (!need || locked || (dry && !shed)) {
            String word = !need ? Component.translatable("create_stats.inventory_display.gui.power_unlimited").getString()
                    : locked ? Component.translatable("create_stats.inventory_display.gui.power_off").getString()
                    : Component.translatable("create_stats.inventory_display.gui.power_none",
                            FaceFormat.grouped(fe.getEnergyStored())).getString();
            left = 320 - font.width(word);
            text(gfx, word, left, 24, dry && !locked && need ? RED : INK);
        } else {
            // fillPct is a percentage clamped to 0 to 1; the bar is amber when shedding or in
            // brownout.
            float fill = Mth.clamp(fe.fillPct() / 100f, 0f, 1f);
            textRight(gfx, Math.round(fill * 100) + "%", 320, 24, INK);
            bar(gfx, 232, 24, 60, 7, fill, !shed && !fe.isBrownout() ? BAR_GREEN : BAR_AMBER, null);
            String word = shed ? Component.translatable("create_stats.inventory_display.gui.power_shed").getString()
                    : Component.translatable("create_stats.inventory_display.gui.power").getString();
            // The label sits left of the 60-pixel bar that starts at x 232; a 30-pixel word gives
            // left = 198.
            left = 228 - font.width(word);
            text(gfx, word, left, 24, shed ? AMBER : INK);
        }
        // Hovering anywhere from the left edge to x 320 lists stored energy and drain, or the
        // unlimited note when no power is needed.
        if (inside(mx, my, left, 22, 320 - left, 11)) {
            List<Component> tip = new ArrayList<>();
            tip.add(Component.translatable("create_stats.inventory_display.gui.power"));
            if (need) {
                tip.add(Component.translatable("create_stats.inventory_display.gui.power.tip.stored",
                        FaceFormat.grouped(fe.getEnergyStored()), FaceFormat.grouped(fe.getMaxEnergyStored()))
                        .withColor(TIP_GREY));
                tip.add(Component.translatable("create_stats.inventory_display.gui.power.tip.draw",
                        FaceFormat.grouped(fe.settings().idleDrain()),
                        FaceFormat.grouped(fe.settings().activeDrain())).withColor(TIP_GREY));
            } else tip.add(Component.translatable("create_stats.inventory_display.gui.power_unlimited").withColor(TIP_GREY));
            tooltip(tip, mx, my);
        }
        return left;
    }

    /** The four lamps in the header: low, full, stall and power. */
    private void annunciator(GuiGraphics gfx, InventoryFace s, int x, int y) {
        // Lamp l tests bit 1 << l of the face's lamp bits: 1 low, 2 full, 4 stall, 8 power.
        FeConsumer fe = be.feConsumer();
        // Without power every lamp stays dark.
        boolean power = fe.requiresPower() && !fe.isPowered();
        // Flashing lamps are lit for 5 ticks and dark for 5.
        boolean flashOn = (ticks / 5) % 2 == 0;
        // A lamp test runs while the level's game time is before the face's lampTestUntil.
        boolean test = s != null && Minecraft.getInstance().level != null
                && s.lampTestUntil > Minecraft.getInstance().level.getGameTime();
        for (int l = 0; l < 4; l++) {
            int bit = 1 << l;
            // A lamp test lights every lamp; the power lamp is lit whenever there is power.
            boolean on = power ? false
                    : test || bit == 8
                    ? true
                    : s != null && s.lit(bit) && (!s.flashing(bit) || flashOn);
            int film = LampPainter.FILMS[l];
            int px = x + l * LAMP_STEP;
            fill(gfx, px - 1, y - 1, px + LAMP_W + 1, y + LAMP_H + 1, 0xFF1a1a1a);
            // An unlit face is the film colour mixed 80% toward black; the top pixel row is
            // lightened as a highlight.
            int face = on ? film : lerp(film, 0xFF000000, 0.8);
            fill(gfx, px, y, px + LAMP_W, y + LAMP_H, face);
            fill(gfx, px, y, px + LAMP_W, y + 1, lerp(face, WHITE, on ? 0.25 : 0.1));
            // Unlit words stay readable.
            int word = on ? lerp(film, 0xFF000000, 0.8) : lerp(lerp(film, WHITE, 0.35), 0xFF000000, 0.22);
            String name = switch (l) {
                case 0 -> Component.translatable("create_stats.inventory_display.lamp.low").getString();
                case 1 -> Component.translatable("create_stats.inventory_display.lamp.full").getString();
                case 2 -> Component.translatable("create_stats.inventory_display.lamp.stall").getString();
                default -> Component.translatable("create_stats.inventory_display.lamp.power").getString();
            };
            // Centres the word on the lamp face, one pixel right of exact centre.
            graphics(gfx, name, px + (LAMP_W - font.width(name)) / 2 + 1, y + 2, word);
        }
    }

    /**
     * Unshadowed text at panel coordinates, the same as the five-argument text().
     */
    private void graphics(GuiGraphics gfx, String s, int x, int y, int color) {
        gfx.drawString(font, s, X(x), Y(y), color, false);
    }

    // ---- the stripped pages -------------------------------------------------------

    private List<Line> notice(InventoryFace s) {
        // Null means the page has real content; an empty list means a stripped page with no words;
        // a list gives the words. init(), renderBackground() and scrollTrack() all branch on this.
        FeConsumer fe = be.feConsumer();
        // Missing power outranks every page state, even when there is no face yet.
        if (fe.requiresPower() && !fe.isPowered())
            return List.of(
                    new Line(Component.translatable("create_stats.inventory_display.gui.no_power.1").getString(), WHITE),
                    new Line(Component.translatable("create_stats.inventory_display.gui.no_power.2").getString(), LIST_SUB),
                    new Line(Component.translatable("create_stats.inventory_display.gui.no_power.3").getString(), LIST_SUB),
                    new Line(Component.translatable("create_stats.inventory_display.gui.no_power.4").getString(), LIST_SUB),
                    new Line(Component.translatable("create_stats.inventory_display.gui.no_power.5").getString(), WHITE));
        // No face, or a blank page, gives an empty stripped page.
        if (s == null || s.page == InventoryFace.Page.BLANK) return List.of();
        return switch (s.page) {
            case OUT_OF_REACH -> reachLines(s);
            case CANT_READ -> List.of(
                    new Line(Component.translatable("create_stats.inventory_display.gui.cant_read.1", s.title.getString()).getString(), LIST_PROBLEM),
                    new Line(Component.translatable("create_stats.inventory_display.gui.cant_read.2").getString(), LIST_SUB));
            case NOTHING -> List.of(
                    new Line(Component.translatable("create_stats.inventory_display.gui.nothing.1").getString(), WHITE),
                    new Line(Component.translatable("create_stats.inventory_display.gui.nothing.2").getString(), LIST_SUB),
                    new Line(Component.translatable("create_stats.inventory_display.gui.nothing.3").getString(), LIST_SUB));
            case NOT_LOADED -> {
                List<Line> lines = new ArrayList<>();
                lines.add(new Line(Component.translatable("create_stats.inventory_display.gui.not_loaded.1").getString(), WHITE));
                lines.add(new Line(Component.translatable("create_stats.inventory_display.gui.not_loaded.2").getString(), LIST_SUB));
                if (s.lastReadSeconds >= 0)
                    lines.add(new Line(Component.translatable("create_stats.inventory_display.gui.not_loaded.3", clock(s.lastReadSeconds)).getString(), LIST_SUB));
                yield lines;
            }
            // Content pages return null so the tab's own page is drawn.
            default -> null;
        };
    }

    /** Why the link is out of reach, and what each antenna tier would reach. */
    private List<Line> reachLines(InventoryFace s) {
        // The antenna lines read 4, 12 and 32 times the base reach, with base at least 1; a base
        // of 100 reads 400, 1,200 and 3,200.
        List<Line> lines = new ArrayList<>();
        int base = Math.max(1, s.baseReach);
        // Distance and base reach are stated only for a known distance in the same dimension.
        if (!s.otherDimension && s.linkDistance >= 0) {
            lines.add(new Line(Component.translatable("create_stats.inventory_display.gui.reach.1",
                    FaceFormat.grouped(s.linkDistance)).getString(), LIST_PROBLEM));
            lines.add(new Line(Component.translatable("create_stats.inventory_display.gui.reach.2",
                    FaceFormat.grouped(base)).getString(), LIST_SUB));
        }
        lines.add(new Line(Component.translatable("create_stats.inventory_display.gui.reach.3").getString(), LIST_SUB));
        // For another dimension only the last tier is listed.
        if (!s.otherDimension) {
            lines.add(new Line("  " + Component.translatable("create_stats.inventory_display.gui.reach.small",
                    FaceFormat.grouped(base * 4L)).getString(), WHITE));
            lines.add(new Line("  " + Component.translatable("create_stats.inventory_display.gui.reach.advanced",
                    FaceFormat.grouped(base * 12L)).getString(), WHITE));
        }
        lines.add(new Line("  " + Component.translatable("create_stats.inventory_display.gui.reach.trt",
                FaceFormat.grouped(base * 32L)).getString(), WHITE));
        return lines;
    }

    /**
     * Draws an empty 3 by 9 slot grid and then the notice in a dark well below it.
     */
    private void blankPage(GuiGraphics gfx, List<Line> lines) {
        for (int i = 0; i < 27; i++)
            HomeKit.slot(gfx, X(8 + (i % 9) * 18), Y(GRID_Y + (i / 9) * 18));
        // The well starts at 104, eight pixels below the grid's bottom (42 + 3 * 18 = 96); lines
        // run 11 pixels apart from y 112.
        listWell(gfx, 8, 104, 312, 104);
        int y = 112;
        for (Line line : lines) {
            text(gfx, line.text(), 16, y, line.ink(), true);
            y += 11;
        }
    }

    // ---- contents -----------------------------------------------------------------

    private boolean itemPage(InventoryFace s) {
        // The pages that hold items, as against fluid, energy or belt pages drawn by gauge().
        return s.page == InventoryFace.Page.CONTAINER || s.page == InventoryFace.Page.VAULT
                || s.page == InventoryFace.Page.WATCH_ONE || s.page == InventoryFace.Page.WATCH_MANY;
    }

    /**
     * Vaults, sources of more than 54 slots, and faces that carry only tiles are summarised as
     * tiles rather than laid out slot by slot.
     */
    private boolean tilePage(InventoryFace s) {
        return s.page == InventoryFace.Page.VAULT || s.totalSlots > 54
                || (s.slots.isEmpty() && !s.tiles.isEmpty());
    }

    private void contents(GuiGraphics gfx, InventoryFace s, int mx, int my) {
        // A link text page is only lines of text; it has no table or summary.
        if (s.page == InventoryFace.Page.LINK_TEXT) {
            listWell(gfx, 8, 42, 312, 166);
            int y = 50;
            for (String line : s.lines) { text(gfx, line, 16, y, WHITE, true); y += 11; }
            return;
        }

        InventoryBooks book = be.clientBooks();
        String rowHighlight = null;
        List<Component> tip = null;
        int used;
        // Three layouts: a slot grid, a tile summary, or a gauge; each sets used, the y where the
        // grid area ends.
        if (itemPage(s) && !tilePage(s)) {
            // At most six rows of nine slots are drawn.
            int slots = Math.min(54, s.slots.size());
            int hovered = -1;
            // Finds the hovered non-empty slot; when hit boxes touch, the last match wins.
            for (int i = 0; i < slots; i++)
                if (!s.slots.get(i).isEmpty() && inside(mx, my, 8 + (i % 9) * 18, GRID_Y + (i / 9) * 18, 18, 18)) hovered = i;
            ItemStack hover = hovered >= 0 ? s.slots.get(hovered) : ItemStack.EMPTY;
            for (int i = 0; i < slots; i++) {
                int x = 8 + (i % 9) * 18, y = GRID_Y + (i / 9) * 18;
                HomeKit.slot(gfx, X(x), Y(y));
                ItemStack stack = s.slots.get(i);
                if (stack.isEmpty()) continue;
                gfx.renderItem(stack, X(x + 1), Y(y + 1));
                gfx.renderItemDecorations(font, stack, X(x + 1), Y(y + 1));
                // Highlight every slot holding the hovered item, the hovered one brighter.
                if (!hover.isEmpty() && ItemStack.isSameItemSameComponents(stack, hover)) {
                    // The hovered slot gets a stronger wash than the others holding the same item.
                    int wash = i == hovered ? 0x80FFFFFF : 0x38FFFFFF;
                    gfx.fillGradient(RenderType.guiOverlay(), X(x + 1), Y(y + 1), X(x + 17), Y(y + 17), wash, wash, 0);
                }
            }
            // Rows are rounded up and at least one: 27 slots give (27 + 8) / 9 = 3 rows and used =
            // 42 + 54 = 96.
            used = GRID_Y + Math.max(1, (slots + 8) / 9) * 18;
            if (!hover.isEmpty()) {
                // The tooltip takes its count from the books' row when there is one, otherwise the
                // sum over every slot holding the item; the stack count always comes from the
                // slots.
                InventoryBooks.Row row = rowFor(book, hover);
                rowHighlight = row != null ? row.key() : null;
                int stacks = 0;
                long here = 0;
                for (ItemStack st : s.slots) if (ItemStack.isSameItemSameComponents(st, hover)) { stacks++; here += st.getCount(); }
                tip = itemTip(hover, row != null ? row.here() : here, stacks, row);
            }
        } else if (itemPage(s)) {
            // With more than twelve types the last cell counts the rest.
            int cells = s.totalTypes > 12 ? 11 : 12;
            // With 20 types and 11 tiles, the last cell reads "+9".
            int shown = Math.min(s.tiles.size(), cells);
            for (int i = 0; i < shown; i++) {
                int x = 8 + (i % 4) * 40, y = GRID_Y + (i / 4) * 18;
                InventoryFace.Tile tile = s.tiles.get(i);
                HomeKit.slot(gfx, X(x), Y(y));
                gfx.renderItem(tile.icon(), X(x + 1), Y(y + 1));
                text(gfx, FaceFormat.stockCount(tile.count()), x + 20, y + 5, INK);
                if (inside(mx, my, x, y, 38, 18)) {
                    InventoryBooks.Row row = rowFor(book, tile.icon());
                    rowHighlight = row != null ? row.key() : null;
                    // Stacks are estimated as the count over 64 rounded up, at least 1: 130 items
                    // give 3.
                    tooltip(itemTip(tile.icon(), tile.count(), (int) Math.max(1, (tile.count() + 63) / 64), row), mx, my);
                }
            }
            if (s.totalTypes > 12) {
                HomeKit.well(gfx, X(128), Y(GRID_Y + 36), 38, 18);
                String more = "+" + (s.totalTypes - shown);
                gfx.drawString(font, more, X(147) - font.width(more) / 2, Y(GRID_Y + 41), WHITE, true);
            }
            // Three rows of tiles, so used = 42 + 54 = 96.
            used = GRID_Y + 54;
        } else {
            used = gauge(gfx, s);
        }

        // An item tooltip takes the summary's place, so the summary is skipped under it.
        if (tip == null) summary(gfx, s);
        table(gfx, s, book, used + 6, rowHighlight, mx, my);
        // Latched after table(), so the item tooltip overrides any row tooltip and sits at the
        // summary's corner instead of at the cursor.
        if (tip != null) tooltip(tip, X(SUMMARY_X + 4) - 12, Y(GRID_Y + 4) + 12);
    }

    /** Tank / belt / generator fill. Returns the y the table may start under. */
    private int gauge(GuiGraphics gfx, InventoryFace s) {
        // Draws one icon slot, a bold figure with a line under it and, when the fill is known, a
        // full-width bar; returns 78.
        HomeKit.slot(gfx, X(8), Y(GRID_Y));
        ItemStack icon = s.sourceIcon;
        // Show the fluid's bucket in place of the source icon when it has one.
        if ((s.page == InventoryFace.Page.TANK || s.page == InventoryFace.Page.DIESEL) && !s.fluid.isEmpty()) {
            net.minecraft.world.level.material.Fluid f = s.fluid.getFluid();
            ItemStack bucket = new ItemStack(f.getBucket());
            if (!bucket.isEmpty()) icon = bucket;
        }
        if (!icon.isEmpty()) gfx.renderItem(icon, X(9), Y(GRID_Y + 1));

        String big, under;
        double fill = s.fill;
        switch (s.page) {
            case ENERGY -> {
                // Stored energy shows amount and capacity; without storage the figure is the input
                // rate and no bar is drawn (fill -1).
                big = s.energyStored ? FaceFormat.fe(s.energy) : feRate(s.energyIn);
                under = s.energyStored ? Component.translatable("create_stats.inventory_display.gui.of", FaceFormat.fe(s.energyCapacity)).getString() : "";
                if (!s.energyStored) fill = -1;
            }
            // A belt shows only its item count, with no bar.
            case BELT -> {
                big = Component.translatable("create_stats.inventory_display.gui.on_belt", s.itemsOnBelt).getString();
                under = "";
                fill = -1;
            }
            // Every other gauge page shows fluid amount and capacity in buckets.
            default -> {
                big = FaceFormat.buckets(s.fluidAmount) + " B";
                under = Component.translatable("create_stats.inventory_display.gui.of", FaceFormat.buckets(s.fluidCapacity) + " B").getString();
            }
        }
        gfx.drawString(font, Component.literal(big).withStyle(ChatFormatting.BOLD), X(30), Y(GRID_Y + 1), INK, false);
        text(gfx, under, 30, GRID_Y + 11, INK);
        if (fill >= 0) bar(gfx, 8, 66, 162, 9, fill, BAR_GREEN, null);
        // 78 is GRID_Y + 36; scrollTrack() assumes the same for gauge pages.
        return 78;
    }

    private String feRate(long f) {
        return Component.translatable("create_stats.inventory_display.gui.fe_rate", FaceFormat.grouped(f)).getString();
    }

    /**
     * Fills the column to the right of the grid or gauge, unless an item tooltip is showing.
     */
    private void summary(GuiGraphics gfx, InventoryFace s) {
        if (s.page == InventoryFace.Page.BELT) {
            // A belt's state comes in order: stalled (with how long), still gathering a rate, or
            // the passing rate.
            if (s.stalledSeconds >= 0) {
                bold(gfx, Component.translatable("create_stats.inventory_display.gui.stalled").getString(), SUMMARY_X, GRID_Y + 1, RED);
                text(gfx, Component.translatable("create_stats.inventory_display.gui.stalled_since", clock(s.stalledSeconds)).getString(), SUMMARY_X, GRID_Y + 11, INK);
            } else if (s.gatherSeconds >= 0) {
                gathering(gfx, s, SUMMARY_X, GRID_Y + 1);
            } else {
                bold(gfx, Component.translatable("create_stats.inventory_display.gui.passing").getString(), SUMMARY_X, GRID_Y + 1, INK);
                text(gfx, rate(s.passPerMinute), SUMMARY_X, GRID_Y + 11, GREEN);
            }
            return;
        }

        int y = GRID_Y + 1;
        boolean bucket = s.page == InventoryFace.Page.TANK || s.page == InventoryFace.Page.DIESEL;
        boolean feMode = s.page == InventoryFace.Page.ENERGY;
        // fill is false only on energy pages that do not store energy; those skip the fill row and
        // any projection.
        boolean fill = !feMode || s.energyStored;
        if (fill) {
            text(gfx, Component.translatable("create_stats.inventory_display.gui.fill").getString(), SUMMARY_X, y, INK);
            bar(gfx, SUMMARY_X + 24, y - 1, 90, 9, s.fill, BAR_GREEN, null);
            textRight(gfx, FaceFormat.percent(s.fill), 320, y, INK);
            y += 14;
        }
        // While rates are still being gathered, that notice replaces the rates and the projection.
        if (fill && s.gatherSeconds >= 0) {
            gathering(gfx, s, SUMMARY_X, y + 1);
            return;
        }
        text(gfx, Component.translatable("create_stats.inventory_display.gui.in").getString(), SUMMARY_X, y, INK);
        // Rates are shown as FE, as buckets for tanks and diesel, or as items.
        text(gfx, feMode ? feRate(s.energyIn) : bucket ? bucketRate(s.inPerMinute) : rate(s.inPerMinute), SUMMARY_X + 24, y, GREEN);
        text(gfx, Component.translatable("create_stats.inventory_display.gui.out").getString(), SUMMARY_X, y + 11, INK);
        text(gfx, feMode ? feRate(s.energyOut) : bucket ? bucketRate(s.outPerMinute) : rate(s.outPerMinute), SUMMARY_X + 24, y + 11, AMBER);

        // Energy pages without a clock have nothing to project.
        boolean measured = !feMode || s.energyClock != EnergyReadout.Clock.NONE.ordinal();
        // No projection without a fill row or, on energy pages, without a clock.
        if (!fill || !measured) return;
        FlowClock.Kind kind = s.clock;
        // Steady or unknown flow says nothing is moving; any other kind gets a time line.
        if (kind == FlowClock.Kind.STEADY || kind == FlowClock.Kind.NONE) {
            bold(gfx, Component.translatable("create_stats.inventory_display.gui.steady").getString(), SUMMARY_X, y + 24, INK);
            text(gfx, Component.translatable("create_stats.inventory_display.gui.nothing_moving").getString(), SUMMARY_X, y + 34, INK);
        } else {
            bold(gfx, clockLine(kind, s.clockSeconds), SUMMARY_X, y + 24, INK);
            // A quoted energy clock is labelled as a forecast.
            text(gfx, Component.translatable(feMode && s.energyClock == EnergyReadout.Clock.QUOTED.ordinal()
                    ? "create_stats.inventory_display.gui.as_forecast"
                    : "create_stats.inventory_display.gui.at_this_rate").getString(), SUMMARY_X, y + 34, INK);
        }
    }

    /**
     * A bold heading and, under it, how long until rates are ready.
     */
    private void gathering(GuiGraphics gfx, InventoryFace s, int x, int y) {
        bold(gfx, Component.translatable("create_stats.inventory_display.gui.gathering").getString(), x, y, INK);
        text(gfx, Component.translatable("create_stats.inventory_display.gui.rates_in", clock(s.gatherSeconds)).getString(), x, y + 11, INK);
    }

    /**
     * Draws a scrollable list of the books' rows below the grid, with stock, in, out and net per
     * minute.
     */
    private void table(GuiGraphics gfx, InventoryFace s, InventoryBooks book, int y, String highlight, int mx, int my) {
        // A table starting at y 102 is 216 - 102 - 8 = 106 high, or 86 with a button row.
        int height = PH - y - 8 - (contentsHasButtonRow(s) ? 20 : 0);
        // Below 32 pixels there is no room for the header and a row, so nothing is drawn.
        if (height < 32) return;
        listWell(gfx, 8, y, 298, height);

        text(gfx, Component.translatable("create_stats.inventory_display.gui.col.item").getString(), 30, y + 3, WHITE, true);
        textRight(gfx, Component.translatable("create_stats.inventory_display.gui.col.here").getString(), 196, y + 3, WHITE, true);
        textRight(gfx, Component.translatable("create_stats.inventory_display.gui.col.in").getString(), 238, y + 3, WHITE, true);
        textRight(gfx, Component.translatable("create_stats.inventory_display.gui.col.out").getString(), 272, y + 3, WHITE, true);
        textRight(gfx, Component.translatable("create_stats.inventory_display.gui.col.net").getString(), 302, y + 3, WHITE, true);
        fill(gfx, 10, y + 12, 304, y + 13, LIST_RULE);

        List<InventoryBooks.Row> rows = book != null ? book.rows : List.of();
        // 106 pixels leave (106 - 14) / 18 = 5 visible rows.
        int visible = Math.max(0, (height - 14) / ROW_H);
        int maxScroll = Math.max(0, rows.size() - visible);
        // Clamping here keeps scroll in range when the row count shrinks between frames.
        scroll = Mth.clamp(scroll, 0, maxScroll);

        for (int i = 0; i < visible && scroll + i < rows.size(); i++) {
            InventoryBooks.Row row = rows.get(scroll + i);
            int ry = y + 14 + i * ROW_H;
            boolean hot = inside(mx, my, 9, ry - 1, 296, ROW_H);
            // The hovered row, or the row matching the item hovered in the grid, gets a light
            // wash.
            if (hot || row.key().equals(highlight)) fill(gfx, 9, ry - 1, 305, ry - 1 + ROW_H, 0x30FFFFFF);
            if (!row.icon().isEmpty()) gfx.renderItem(row.icon(), X(10), Y(ry));
            String name = rowName(row, s);
            String shown = HomeKit.trim(font, name, 112);
            text(gfx, shown, 30, ry + 4, WHITE, true);
            textRight(gfx, amount(row.key(), row.here(), s), 196, ry + 4, WHITE, true);
            // In and out are rounded before the net is taken, so the net column always equals in
            // minus out as shown.
            long in = Math.round(row.inPerMinute()), out = Math.round(row.outPerMinute()), net = in - out;
            textRight(gfx, in != 0 ? flow(row.key(), in, s) : "-", 238, ry + 4, in != 0 ? LIST_RISE : LIST_DIM, true);
            textRight(gfx, out != 0 ? flow(row.key(), out, s) : "-", 272, ry + 4, out != 0 ? LIST_FALL : LIST_DIM, true);
            textRight(gfx, net > 0 ? "+" + flow(row.key(), net, s) : net < 0 ? "-" + flow(row.key(), -net, s) : "0", 302, ry + 4,
                    net > 0 ? LIST_RISE : net < 0 ? LIST_FALL : LIST_DIM, true);
            // A row's full name is shown only when it was clipped to 112 pixels.
            if (hot && !shown.equals(name))
                tooltip(List.of(Component.literal(name)), mx, my);
        }

        HomeKit.well(gfx, X(308), Y(y), 12, height);
        // The 15-pixel thumb travels height - 17 pixels: with 86 pixels, scroll 3 of 6 puts it 1 +
        // 35 = 36 pixels below the top.
        int thumb = y + 1 + (maxScroll == 0 ? 0 : Math.round((height - 2 - 15) * ((float) scroll / maxScroll)));
        gfx.blitSprite(maxScroll > 0 ? SCROLLER : SCROLLER_OFF, X(308), Y(thumb), 12, 15);
    }

    /** The table's scroll range, derived the way table() derived it: {track y, track height, maxScroll}. Null when the page has no table. */
    private int[] scrollTrack(InventoryFace s) {
        // Must derive the same y and height as contents(), gauge() and table(); a layout change
        // there needs the same change here, or clicks and the wheel will miss the drawn track.
        if (s == null || notice(s) != null || s.page == InventoryFace.Page.LINK_TEXT) return null;
        // Slot pages end after their rows, tile pages at GRID_Y + 54, and gauge pages at GRID_Y +
        // 36, which is gauge()'s 78.
        int gridBottom = itemPage(s) && !tilePage(s)
                ? GRID_Y + Math.max(1, (Math.min(54, s.slots.size()) + 8) / 9) * 18
                : itemPage(s) ? GRID_Y + 54 : GRID_Y + 36;
        int y = gridBottom + 6;
        int height = PH - y - 8 - (contentsHasButtonRow(s) ? 20 : 0);
        if (height < 32) return null;
        InventoryBooks book = be.clientBooks();
        int rows = book != null ? book.rows.size() : 0;
        return new int[]{y, height, Math.max(0, rows - Math.max(0, (height - 14) / ROW_H))};
    }

    private String rowName(InventoryBooks.Row row, InventoryFace s) {
        // The name comes from the row's icon, then the fluid for fluid or fuel rows with a fluid
        // present, then the source's title.
        if (!row.icon().isEmpty()) return row.icon().getHoverName().getString();
        if (("fluid".equals(row.key()) || "fuel".equals(row.key())) && !s.fluid.isEmpty())
            return s.fluid.getHoverName().getString();
        return s.title.getString();
    }

    /** A stock stated in its own unit: buckets for fluids, FE for energy, a grouped count otherwise. */
    private String amount(String key, long value, InventoryFace s) {
        // Keys "fluid" and "fuel" are buckets and "fe" is energy; any other key, the empty one
        // included, is a grouped count.
        if ("fluid".equals(key) || "fuel".equals(key)) return FaceFormat.buckets(value) + " B";
        if ("fe".equals(key)) return FaceFormat.fe(value);
        return FaceFormat.grouped(value);
    }

    /** A flow stated in its own unit: items, buckets or FE. */
    private String flow(String key, long perMinute, InventoryFace s) {
        // Fluid flows are in buckets without the " B" suffix, to keep the narrow columns short.
        if ("fluid".equals(key) || "fuel".equals(key)) return FaceFormat.buckets(perMinute);
        // FE flows are written compactly.
        if ("fe".equals(key)) return FaceFormat.compact(perMinute);
        return FaceFormat.grouped(perMinute);
    }

    /**
     * Returns the first row whose icon is the same item with the same components; rows without an
     * icon never match.
     */
    private static InventoryBooks.Row rowFor(InventoryBooks books, ItemStack probe) {
        if (books == null || probe.isEmpty()) return null;
        for (InventoryBooks.Row row : books.rows)
            if (!row.icon().isEmpty() && ItemStack.isSameItemSameComponents(row.icon(), probe)) return row;
        return null;
    }

    /**
     * Builds the tooltip: the name, the count held and in how many stacks (one stack has its own
     * wording), the per-minute in and out, and a rising, falling or still line from their rounded
     * difference.
     */
    private List<Component> itemTip(ItemStack stack, long here, int stacks, InventoryBooks.Row row) {
        List<Component> tip = new ArrayList<>();
        tip.add(stack.getHoverName());
        tip.add((stacks == 1
                ? Component.translatable("create_stats.inventory_display.gui.tip.here_one", FaceFormat.grouped(here))
                : Component.translatable("create_stats.inventory_display.gui.tip.here", FaceFormat.grouped(here), Integer.toString(stacks)))
                .withColor(TIP_GREY));
        long in = row != null ? Math.round(row.inPerMinute()) : 0, out = row != null ? Math.round(row.outPerMinute()) : 0;
        tip.add(Component.translatable("create_stats.inventory_display.gui.tip.flow", FaceFormat.grouped(in), FaceFormat.grouped(out)).withColor(TIP_GREY));
        long net = in - out;
        if (net > 0) tip.add(Component.translatable("create_stats.inventory_display.gui.tip.rising", FaceFormat.grouped(net)).withColor(TIP_RISE));
        else if (net < 0) tip.add(Component.translatable("create_stats.inventory_display.gui.tip.falling", "-" + FaceFormat.grouped(-net)).withColor(TIP_FALL));
        else tip.add(Component.translatable("create_stats.inventory_display.gui.tip.still").withColor(TIP_GREY));
        return tip;
    }

    // ---- watch --------------------------------------------------------------------

    private boolean emptyCup(InventoryFace s) {
        // A container or vault with no watched items; the watch page then watches the whole
        // container and shows a banner.
        return s != null && s.rows.isEmpty()
                && (s.page == InventoryFace.Page.CONTAINER || s.page == InventoryFace.Page.VAULT);
    }

    /**
     * Builds one line per watched item, or when there are none, a single line for the page's own
     * quantity; pending edits replace the server's marks.
     */
    private List<WatchLine> watchLines(InventoryFace s) {
        List<WatchLine> lines = new ArrayList<>();
        if (s == null) return lines;
        for (InventoryFace.WatchRow row : s.rows) {
            long[] pending = pending(row.markKey());
            long low = pending != null ? pending[0] : row.low(), high = pending != null ? pending[1] : row.high();
            // The bar's top leaves headroom over the high mark and the count: with high 100 and
            // count 40, top = max(125, 42, 1) = 125, so the bar fills 0.32 and the high mark sits
            // at 0.8.
            double top = Math.max(Math.max(high * 1.25, row.count() * 1.05), 1);
            // Both tests are inclusive, and below wins: a count equal to the low mark is below it.
            boolean below = row.count() <= low, above = row.count() >= high;
            // The state word is below, above, gathering or the clock line, in that order.
            String state = below ? Component.translatable("create_stats.inventory_display.gui.below_low").getString()
                    : above ? Component.translatable("create_stats.inventory_display.gui.above_high").getString()
                    : s.gatherSeconds >= 0 ? plain(Component.translatable("create_stats.inventory_display.gui.gathering").getString())
                    : clockState(row.clock(), row.clockSeconds());
            lines.add(new WatchLine(row.markKey(), row.icon(), row.name().getString(),
                    FaceFormat.grouped(row.count()), low, high, unit(MarkLadder.ITEMS),
                    row.count() / top, low / top, high / top,
                    state,
                    below || above ? AMBER : GREEN,
                    below ? 0xFFFFB040 : above ? 0xFFE6ECF2 : PIP_OK,
                    below || above ? BAR_AMBER : BAR_GREEN));
        }
        // Without item rows the page's own quantity is the watched line.
        if (lines.isEmpty() && !s.quantityKey.isEmpty()) {
            // The face's unit index is clamped into the ladder's range, so a bad value picks the
            // first or last ladder.
            MarkLadder ladder = MarkLadder.values()[Math.max(0, Math.min(MarkLadder.values().length - 1, s.markUnit))];
            long[] pending = pending(s.quantityKey);
            long low = pending != null ? pending[0] : s.quantityLow, high = pending != null ? pending[1] : s.quantityHigh;
            double value = s.quantityValue;
            // The percent ladders live on 0..100, not on the data's own top.
            boolean pct = ladder == MarkLadder.PERCENT || ladder == MarkLadder.ENERGY_PERCENT;
            double top = pct ? 100.0 : Math.max(Math.max(high * 1.25, value * 1.05), 1);
            boolean below = value <= low, above = value >= high;
            // Percent ladders round to whole numbers with the unit attached; others use the rate
            // figure followed by a space and the unit.
            String count = pct ? Math.round(value) + unit(ladder) : FaceFormat.rateFigure(value) + " " + unit(ladder);
            String name = emptyCup(s) ? Component.translatable("create_stats.inventory_display.gui.whole_container").getString()
                    : s.title.getString();
            // An energy page without a clock shows no state between the marks.
            boolean fe = s.page == InventoryFace.Page.ENERGY && s.energyClock == EnergyReadout.Clock.NONE.ordinal();
            String state = below ? Component.translatable("create_stats.inventory_display.gui.below_low").getString()
                    : above ? Component.translatable("create_stats.inventory_display.gui.above_high").getString()
                    : fe ? ""
                    : s.gatherSeconds >= 0 ? plain(Component.translatable("create_stats.inventory_display.gui.gathering").getString())
                    : clockState(s.clock, s.clockSeconds);
            lines.add(new WatchLine(s.quantityKey, ItemStack.EMPTY, name, count,
                    low, high, unit(ladder),
                    value / top, low / top, high / top,
                    state,
                    below || above ? AMBER : GREEN,
                    below ? 0xFFFFB040 : above ? 0xFFE6ECF2 : PIP_OK,
                    below || above ? BAR_AMBER : BAR_GREEN));
        }
        return lines;
    }

    /**
     * Rebuilds all lines from the face and returns the one with this key, or null when the face no
     * longer has it.
     */
    private WatchLine lineFor(InventoryFace s, String key) {
        for (WatchLine l : watchLines(s)) if (l.markKey().equals(key)) return l;
        return null;
    }

    /**
     * Returns the pending edit until the tick after its expiry and then drops it, so the server's
     * values show again.
     */
    private long[] pending(String key) {
        long[] p = pendingMarks.get(key);
        if (p == null) return null;
        if (ticks > p[2]) { pendingMarks.remove(key); return null; }
        return p;
    }

    private static String unit(MarkLadder ladder) {
        // Items and per-minute have their own words; every other ladder shows as percent.
        return switch (ladder) {
            case ITEMS -> Component.translatable("create_stats.inventory_display.value.items").getString();
            case PER_MINUTE -> Component.translatable("create_stats.inventory_display.value.per_min").getString();
            default -> Component.translatable("create_stats.inventory_display.value.percent").getString();
        };
    }

    /**
     * Strips one trailing colon so a heading text can serve as a state word.
     */
    private static String plain(String not) { return not.endsWith(":") ? not.substring(0, not.length() - 1) : not; }

    /**
     * Steady and unknown read as steady; any other kind gets its time line.
     */
    private String clockState(FlowClock.Kind kind, double seconds) {
        if (kind == FlowClock.Kind.STEADY || kind == FlowClock.Kind.NONE)
            return plain(Component.translatable("create_stats.inventory_display.gui.steady").getString());
        return clockLine(kind, seconds);
    }

    /**
     * Draws one row per built field pair, using the current line for its key, or the line built
     * with it once the face drops that key.
     */
    private void watch(GuiGraphics gfx, InventoryFace s, int mx, int my) {
        int y = GRID_Y;
        if (emptyCup(s)) {
            listWell(gfx, 8, y, 312, 30);
            text(gfx, Component.translatable("create_stats.inventory_display.gui.empty_cup.1").getString(), 14, y + 5, WHITE, true);
            text(gfx, Component.translatable("create_stats.inventory_display.gui.empty_cup.2").getString(), 14, y + 16, LIST_SUB, true);
            y += 34;
        }

        for (WatchFields field : fields) {
            WatchLine line = lineFor(s, field.line().markKey());
            if (line == null) line = field.line();
            HomeKit.slot(gfx, X(8), Y(y));
            if (!line.icon().isEmpty()) gfx.renderItem(line.icon(), X(9), Y(y + 1));
            text(gfx, HomeKit.trim(font, line.name(), 116), 30, y + 1, INK);
            bold(gfx, line.count(), 30, y + 11, INK);
            text(gfx, Component.translatable("create_stats.inventory_display.gui.low").getString(), 150, y + 1, INK);
            text(gfx, Component.translatable("create_stats.inventory_display.gui.high").getString(), 202, y + 1, INK);
            text(gfx, line.unit(), 250, y + 14, INK);
            pip(gfx, 314, y + 2, line.pip());
            // The state word is right-aligned to x 306 and clipped to 74 pixels, next to the pip.
            textRight(gfx, HomeKit.trim(font, line.state(), 74), 306, y + 1, line.stateInk());
            // The two amber ticks on the thin bar mark the low and high fractions.
            bar(gfx, 30, y + 27, 290, 4, line.frac(), line.barInk(),
                    new double[]{line.lowFrac(), line.highFrac()});
            y += 34;
        }

        int sy = 150;
        text(gfx, Component.translatable("create_stats.inventory_display.gui.redstone").getString(), 8, sy, INK);
        text(gfx, Component.translatable("create_stats.inventory_display.gui.comparator").getString(), 8, sy + 40, INK);
        // Fifteen cells, lit from the left up to the comparator level: level 7 lights the first 7.
        int cmp = s != null ? s.comparator : 0;
        for (int i = 0; i < 15; i++) {
            int bx = 68 + i * 7;
            fill(gfx, bx, 189, bx + 5, 197, 0xFF3B2410);
            fill(gfx, bx + 1, 190, bx + 4, 196, i < cmp ? 0xFFF2C04E : 0xFF6A4220);
        }
        text(gfx, Integer.toString(cmp), 176, 190, INK);
        // The tooltip shows the level and the wrapped explanation, 180 pixels wide.
        if (inside(mx, my, 68, 188, 105, 10)) {
            List<Component> tip = new ArrayList<>();
            tip.add(Component.translatable("create_stats.inventory_display.gui.comparator").append(" " + cmp));
            for (FormattedText part : font.getSplitter()
                    .splitLines(Component.translatable("create_stats.inventory_display.gui.comparator.tip"), 180, Style.EMPTY))
                tip.add(Component.literal(part.getString()).withColor(TIP_GREY));
            tooltip(tip, mx, my);
        }
    }

    // ---- books --------------------------------------------------------------------

    private void books(GuiGraphics gfx, InventoryFace s, int mx, int my) {
        // The chart paper is a 310 by 90 texture for the chosen span, scale and range, blitted one
        // pixel inside the well.
        HomeKit.well(gfx, X(8), Y(GRID_Y), 312, 92);
        ChartHistory history = be.clientChart();
        int days = days(s);
        gfx.blit(ProductionDetectorTextureManager.screenPaper(history, 310, 90, days,
                        s != null ? s.chartScale : 1, s != null ? s.chartLow : Float.NaN,
                        s != null ? s.chartHigh : Float.NaN),
                X(9), Y(GRID_Y + 1), 0, 0, 310, 90, 310, 90);

        // Hovering a sampled column marks it and shows its reading.
        if (inside(mx, my, 9, GRID_Y + 1, 310, 90) && history.size() > 0) {
            // Each paper pixel column is one layout column, counted from the paper's left edge.
            int column = mx - X(9);
            ChartPaperLayout lay = ChartPaperLayout.of(history, 310, days);
            if (column >= 0 && column < lay.columns().size()) {
                ChartPaperLayout.Column c = lay.columns().get(column);
                // Columns with no sample (negative index) show no reading.
                if (c.sample() >= 0) {
                    fill(gfx, column + 9, GRID_Y + 1, column + 10, GRID_Y + 91, 0x80FFFFFF);
                    tooltip(chartReading(history.reading(c.sample()), s), mx, my);
                }
            }
        }


        // Names the pen when the face gives it a name, otherwise the whole container.
        Component what = s != null && !s.penName.getString().isEmpty()
                ? Component.translatable("create_stats.inventory_display.gui.pen", s.penName.getString())
                : Component.translatable("create_stats.inventory_display.gui.pen_container");
        text(gfx, HomeKit.trim(font, what.getString(), 224), 96, 142, INK);
        binCard(gfx, s);
    }

    /**
     * Builds a column's tooltip: the day and an hh:mm time, a note when the clock jumped, and
     * either a gap note alone or the value and net trend.
     */
    private List<Component> chartReading(ChartHistory.Reading r, InventoryFace s) {
        List<Component> tip = new ArrayList<>();
        tip.add(Component.translatable("create_stats.inventory_display.gui.chart.tip.when",
                Integer.toString(r.day()), String.format(Locale.ROOT, "%02d:%02d", r.hour(), r.minute())));
        if (r.clockJumped()) tip.add(Component.translatable("create_stats.inventory_display.gui.chart.tip.skip").withColor(TIP_GREY));
        // A gap column has no value, so the tooltip stops there.
        if (r.gap()) {
            tip.add(Component.translatable("create_stats.inventory_display.gui.chart.tip.gap").withColor(TIP_GREY));
            return tip;
        }
        String what = s != null && !s.penName.getString().isEmpty() ? s.penName.getString()
                : Component.translatable("create_stats.inventory_display.gui.whole_container").getString();
        tip.add(Component.translatable("create_stats.inventory_display.gui.chart.tip.value", what, FaceFormat.grouped(r.value())).withColor(TIP_GREY));
        // The trend line appears only when the reading has a net rate.
        if (r.hasNet()) {
            if (r.netPerMinute() > 0) tip.add(Component.translatable("create_stats.inventory_display.gui.tip.rising", FaceFormat.grouped(r.netPerMinute())).withColor(TIP_RISE));
            else if (r.netPerMinute() < 0) tip.add(Component.translatable("create_stats.inventory_display.gui.tip.falling", "-" + FaceFormat.grouped(-r.netPerMinute())).withColor(TIP_FALL));
            else tip.add(Component.translatable("create_stats.inventory_display.gui.tip.still").withColor(TIP_GREY));
        }
        return tip;
    }

    /** The bin card: today, yesterday and the totals since the books were opened. */
    private void binCard(GuiGraphics gfx, InventoryFace s) {
        // Draws a ruled paper card with the today, yesterday and since-opened rows, the icon and
        // opening day beside it, and the close-books help on hover.
        int card = 0xFFF3EFE2;
        fill(gfx, 8, 158, 226, 208, card);
        fill(gfx, 8, 158, 226, 159, 0xFFD9D2BC);
        fill(gfx, 8, 207, 226, 208, 0xFFB8B09A);
        fill(gfx, 225, 158, 226, 208, 0xFFB8B09A);
        // Ruled lines between the card's rows, and the red line under the header.
        for (int gy = 179; gy < 207; gy += 10) fill(gfx, 10, gy, 224, gy + 1, 0xFFB9CBE6);
        fill(gfx, 10, 169, 224, 170, 0xFFD2524A);

        int head = CARD_HEAD;
        text(gfx, Component.translatable("create_stats.inventory_display.gui.card.day").getString(), 12, 160, head);
        textRight(gfx, Component.translatable("create_stats.inventory_display.gui.card.received").getString(), 120, 160, head);
        textRight(gfx, Component.translatable("create_stats.inventory_display.gui.card.issued").getString(), 168, 160, head);
        textRight(gfx, Component.translatable("create_stats.inventory_display.gui.card.balance").getString(), 222, 160, head);

        InventoryBooks book = be.clientBooks();
        ItemStack icon = ItemStack.EMPTY;
        // The card starts as the books' total and switches to the first watch row's own card when
        // the books have a row for that key.
        BinCardLedger.Row cardRow = null;
        String matterKey = "";
        if (book != null) {
            cardRow = book.total;
            if (s != null && !s.rows.isEmpty()) {
                InventoryBooks.Row mine = book.row(s.rows.get(0).markKey());
                if (mine != null) { cardRow = mine.card(); matterKey = mine.key(); }
                icon = s.rows.get(0).icon();
            }
        }
        if (book != null && cardRow != null) {
            boolean diesel = s != null && (s.page == InventoryFace.Page.TANK || s.page == InventoryFace.Page.DIESEL);
            // Units follow that row's key when set, else fluid for tank and diesel pages, FE for
            // energy, or plain counts.
            String key = !matterKey.isEmpty() ? matterKey : diesel ? "fluid"
                    : (s != null && s.page == InventoryFace.Page.ENERGY) ? "fe" : "";
            String[][] days = {
                    {Component.translatable("create_stats.inventory_display.gui.card.today", Integer.toString(book.today)).getString(),
                            amount(key, cardRow.todayIn(), s), amount(key, cardRow.todayOut(), s), amount(key, cardRow.balance(), s)},
                    {Component.translatable("create_stats.inventory_display.gui.card.yesterday", Integer.toString(book.today - 1)).getString(),
                            cardRow.hasYesterday() ? amount(key, cardRow.yesterdayIn(), s) : "-",
                            cardRow.hasYesterday() ? amount(key, cardRow.yesterdayOut(), s) : "-",
                            cardRow.hasYesterday() ? amount(key, cardRow.yesterdayClose(), s) : "-"},
                    {Component.translatable("create_stats.inventory_display.gui.card.since", Integer.toString(book.openedDay)).getString(), amount(key, cardRow.received(), s),
                            amount(key, cardRow.issued(), s), amount(key, cardRow.balance(), s)}};
            // For 16 ticks after a reset, the since-opened received and issued figures alternate
            // green and normal every 2 ticks.
            int emph = closedFlash > 0 && (closedFlash / 2) % 2 == 0 ? GREEN : CARD_INK;
            for (int r = 0; r < 3; r++) {
                int ry = 171 + r * 10;
                text(gfx, days[r][0], 12, ry, CARD_INK);
                textRight(gfx, days[r][1], 120, ry, r == 2 ? emph : CARD_INK);
                textRight(gfx, days[r][2], 168, ry, r == 2 ? emph : CARD_INK);
                textRight(gfx, days[r][3], 222, ry, CARD_INK);
            }
        }

        HomeKit.slot(gfx, X(232), Y(158));
        if (!icon.isEmpty()) gfx.renderItem(icon, X(233), Y(159));
        text(gfx, Component.translatable("create_stats.inventory_display.gui.opened").getString(), 254, 159, INK);
        if (book != null) text(gfx, Component.translatable("create_stats.inventory_display.gui.opened_day", Integer.toString(book.openedDay)).getString(), 254, 168, INK);

        // The help shows only while the button is hovered and not being held, so it does not cover
        // the hold bar.
        if (closeBooks != null && closeBooks.isHovered() && hold < 0) {
            List<Component> tip = new ArrayList<>();
            tip.add(Component.translatable("create_stats.inventory_display.gui.close_books"));
            for (FormattedText part : font.getSplitter()
                    .splitLines(Component.translatable("create_stats.inventory_display.gui.close_books.tip"), 200, Style.EMPTY))
                tip.add(Component.literal(part.getString()).withColor(TIP_GREY));
            tooltip(tip, closeBooks.getX() + 4, closeBooks.getY() + 4);
        }
    }

    // ---- formatting ---------------------------------------------------------------

    private static String clock(double s) {
        // Formats seconds with the translated hour-minute and day patterns.
        return FaceFormat.clock(s, Component.translatable("create_stats.inventory_display.gui.clock.hm").getString(),
                Component.translatable("create_stats.inventory_display.gui.clock.days").getString());
    }

    /**
     * A per-minute rate for items.
     */
    private static String rate(double r) { return Component.translatable("create_stats.inventory_display.gui.rate", FaceFormat.rateFigure(r)).getString(); }

    /** A fluid's rate in buckets. */
    private static String bucketRate(double milliPerMinute) {
        // The rate is milli-buckets per minute, rounded to a whole value before bucket formatting.
        return Component.translatable("create_stats.inventory_display.gui.rate", FaceFormat.buckets(Math.round(milliPerMinute)) + " B").getString();
    }

    /**
     * Words the time for the clock kind; steady and unknown kinds read as steady.
     */
    private static String clockLine(FlowClock.Kind kind, double s) {
        String t = clock(s);
        return switch (kind) {
            case FULL -> Component.translatable("create_stats.inventory_display.gui.full_in", t).getString();
            case EMPTY -> Component.translatable("create_stats.inventory_display.gui.empty_in", t).getString();
            case LOW -> Component.translatable("create_stats.inventory_display.gui.low_in", t).getString();
            case HIGH -> Component.translatable("create_stats.inventory_display.gui.high_in", t).getString();
            case RUNTIME -> Component.translatable("create_stats.inventory_display.gui.runtime", t).getString();
            default -> plain(Component.translatable("create_stats.inventory_display.gui.steady").getString());
        };
    }

    // ---- draw helpers -------------------------------------------------------------

    private int X(int gx) { return left + gx; }
    /**
     * X() and Y() turn panel coordinates into screen coordinates using the origin init() set.
     */
    private int Y(int gy) { return top + gy; }
    /**
     * A half-open rectangle in panel coordinates tested against screen-space mouse coordinates.
     */
    private boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= X(x) && mx < X(x + w) && my >= Y(y) && my < Y(y + h);
    }

    /**
     * Like GuiGraphics.fill, but with panel coordinates for both corners.
     */
    private void fill(GuiGraphics gfx, int x1, int y1, int x2, int y2, int argb) {
        gfx.fill(X(x1), Y(y1), X(x2), Y(y2), argb);
    }
    /**
     * Without shadow, for ink on the light panel; the shadowed overload is for text in dark wells.
     */
    private void text(GuiGraphics gfx, String s, int x, int y, int color) { gfx.drawString(font, s, X(x), Y(y), color, false); }
    private void text(GuiGraphics gfx, String s, int x, int y, int color, boolean shadow) { gfx.drawString(font, s, X(x), Y(y), color, shadow); }
    /**
     * Wraps the string in a bold literal.
     */
    private void bold(GuiGraphics gfx, String s, int x, int y, int color) {
        gfx.drawString(font, Component.literal(s).withStyle(ChatFormatting.BOLD), X(x), Y(y), color, false);
    }
    /**
     * Right-aligns the string so it ends at rightX.
     */
    private void textRight(GuiGraphics gfx, String s, int rightX, int y, int color) {
        gfx.drawString(font, s, X(rightX) - font.width(s), Y(y), color, false);
    }
    private void textRight(GuiGraphics gfx, String s, int rightX, int y, int color, boolean shadow) {
        gfx.drawString(font, s, X(rightX) - font.width(s), Y(y), color, shadow);
    }

    /** A recessed well with a dark list background. */
    private void listWell(GuiGraphics gfx, int gx, int gy, int w, int h) {
        // The dark fill sits one pixel inside the well's border on every side.
        HomeKit.well(gfx, X(gx), Y(gy), w, h);
        gfx.fill(X(gx + 1), Y(gy + 1), X(gx + w - 1), Y(gy + h - 1), LIST_BG);
    }

    /** A recessed bar with a fill and optional marks. */
    private void bar(GuiGraphics gfx, int gx, int gy, int w, int h, double frac, int color, double[] marks) {
        // Draws the fill over w - 2 pixels with frac clamped to 0 to 1: w 90 and frac 0.5 give 44
        // filled pixels.
        HomeKit.well(gfx, X(gx), Y(gy), w, h);
        int filled = (int) Math.round((w - 2) * Math.max(0, Math.min(1, frac)));
        if (filled > 0) {
            fill(gfx, gx + 1, gy + 1, gx + 1 + filled, gy + h - 1, color);
            // A highlight along the top of the fill.
            fill(gfx, gx + 1, gy + 1, gx + 1 + filled, gy + 2, lerp(color, WHITE, 0.35));
        }
        // Each mark is a one-pixel amber tick reaching two pixels above and below the bar.
        if (marks != null) for (double m : marks) {
            int mx = gx + 1 + (int) Math.round((w - 2) * Math.max(0, Math.min(1, m)));
            fill(gfx, mx, gy - 2, mx + 1, gy + h + 2, AMBER);
        }
    }

    /** A small status dot with a highlight and a shadow. */
    private void pip(GuiGraphics gfx, int gx, int gy, int argb) {
        // Two overlapping rectangles give a 5 by 5 dot without corners, with a lighter top-left
        // pixel and a darker bottom row.
        fill(gfx, gx + 1, gy, gx + 4, gy + 5, argb);
        fill(gfx, gx, gy + 1, gx + 5, gy + 4, argb);
        fill(gfx, gx + 1, gy + 1, gx + 2, gy + 2, lerp(argb, WHITE, 0.6));
        fill(gfx, gx + 1, gy + 4, gx + 4, gy + 5, lerp(argb, 0xFF000000, 0.35));
    }

    /**
     * Mixes each RGB channel separately and always returns opaque: lerp(0xFF808080, white, 0.5)
     * gives 128 + 63.5, rounded to 192, which is 0xFFC0C0C0.
     */
    private static int lerp(int a, int b, double t) {
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        return 0xFF000000
                | ((int) Math.round(ar + (br - ar) * t) << 16)
                | ((int) Math.round(ag + (bg - ag) * t) << 8)
                | (int) Math.round(ab + (bb - ab) * t);
    }
}
