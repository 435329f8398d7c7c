/*
 * Builds the manual as a paged screen and keeps reading position, page turns and index search in
 * step across resizes. init measures the window, lays every page out through a canvas that only
 * measures text, and picks the opening page from the kept page, the deep link, the saved ribbon or
 * the first section with content. Each render builds a fresh Ctx over a drawing canvas, paints it,
 * and records the hit rectangles and the frame itself. Later clicks, scrolls and keys are resolved
 * against those. Turns are queued in a deque that tick advances, and most input waits while a turn
 * runs. On removal the page the view settles on is stored as the ribbon.
 */
package com.alsator.book.screen;

import com.alsator.CreateStats;
import com.alsator.book.content.Book;
import com.alsator.book.content.FaultIndex;
import com.alsator.book.content.Section;
import com.alsator.book.content.Sheet;
import com.alsator.book.content.Symptom;
import com.alsator.book.layout.BookCanvas;
import com.alsator.book.layout.BookGeometry;
import com.alsator.book.layout.BookPages;
import com.alsator.book.layout.BookPainter;
import com.alsator.book.layout.BookText;
import com.alsator.book.layout.Ctx;
import com.alsator.book.layout.IndexState;
import com.alsator.book.layout.Page;
import com.alsator.book.scene.BlockFigures;
import com.alsator.book.specimen.BatteryControllerSpecimen;
import com.alsator.book.specimen.BatteryPlates;
import com.alsator.book.specimen.BlockSpecimen;
import com.alsator.book.specimen.ManualSpecimen;
import com.alsator.book.specimen.PduPlates;
import com.alsator.book.specimen.PduSpecimen;
import com.alsator.book.specimen.PowerMeterSpecimen;
import com.alsator.book.specimen.RingPlates;
import com.alsator.book.specimen.WireTensionSpecimen;
import com.alsator.client.CreateStatsGuiScale;
import com.alsator.client.LocalGuiDensity;
import com.alsator.registry.ModCreativeTab;
import com.mojang.blaze3d.platform.Window;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import org.lwjgl.glfw.GLFW;

/**
 * The Student's Manual screen: lays out the book's pages, paints them through BookPainter over
 * GuiBookCanvas, animates page turns, remembers the ribbon place and hosts the troubleshooting
 * index search.
 */
@OnlyIn(Dist.CLIENT)
public class StudentsManualScreen extends Screen implements LocalGuiDensity {
    /**
     * ARGB colour that renderBackground spreads over the whole screen behind the book.
     */
    private static final int SCRIM = 0xA0101214;
    /** Window pixels needed per effective GUI scale step. */
    private static final int MIN_CANVAS_W = 640;
    /**
     * Paired with MIN_CANVAS_W in maxEffectiveGuiScale, so the smaller of the two window ratios
     * caps the scale.
     */
    private static final int MIN_CANVAS_H = 360;
    /**
     * Longest text the search box accepts; names put in by a deep link are cut to this length too.
     */
    private static final int SEARCH_MAX = 32;
    /** How long a jumped-to index target pulses (~1.2s of ticks). */
    private static final int PULSE_TICKS = 24;

    /**
     * Id the screen was asked to open on; init consults it only when there is no current page to
     * keep.
     */
    private final String openAt;
    /**
     * Screen that onClose returns to; may be null, in which case the screen closes normally.
     */
    private final Screen parent;

    /**
     * Geometry and layout context are rebuilt on every init, so page indices are valid only until
     * the next resize.
     */
    private BookGeometry geo;
    private Ctx layout;
    private List<Page> pages = List.of();
    /**
     * Left page of the view at rest, always aligned to the view width; -1 before the first init,
     * which is how init tells a first open from a resize.
     */
    private int at = -1;
    /** The page the saved ribbon marks; -1 when there is none. */
    private int ribbonPage = -1;

    /** Queued stops of the page turn in progress. */
    private final Deque<Integer> turns = new ArrayDeque<>();
    /**
     * Page the current leg of a turn starts from; tick moves it to each stop as that stop is
     * reached.
     */
    private int turnFrom;
    /**
     * Ticks spent in the current leg, reset to 0 when a leg completes or a new turn starts.
     */
    private int turnTicks;
    /**
     * Ticks per leg: 6 for a single-view turn, 2 for each stop of a long jump.
     */
    private int turnLength;

    /**
     * Id of the hot under the mouse in the last frame painted at rest; null while a turn is in
     * progress.
     */
    private String hover;
    private String pulse; // the hot id to flare
    /**
     * Counts down once per tick; render shows the pulse only in alternating four-tick bands while
     * it is above 0.
     */
    private int pulseTicks;
    /**
     * Hit rectangles from the last painted canvas, in paint order, so later entries lie on top.
     */
    private List<GuiBookCanvas.Hot> hots = List.of();
    /**
     * Stack of places pushed by remembered jumps and popped by back(); places are stored by entry
     * and sheet so they survive a relayout.
     */
    private final Deque<BookMemory.Place> history = new ArrayDeque<>();

    /**
     * Figures built once per id by specimen(); a build that yields null is not stored by
     * computeIfAbsent, so it is attempted again on the next request.
     */
    private final Map<String, ManualSpecimen> specimens = new HashMap<>();
    /**
     * Per-section cache of registry ids of items that have Ponder scenes, filled lazily by
     * ponderIds.
     */
    private final Map<Section, List<String>> ponder = new EnumMap<>(Section.class);

    /**
     * Registered as a widget for input only; its text, caret and selection reach the painter
     * through indexState.
     */
    private SearchBox search;
    /**
     * Mirrors the box text through its responder; stays empty until the reader types or a deep
     * link fills it.
     */
    private String query = "";
    /**
     * Optional symptom filter, toggled by clicking the same sym: hot twice.
     */
    private Symptom symptom;
    private Section sectionFilter;
    /**
     * First result row shown; every query or filter change resets it to 0.
     */
    private int offset;
    /** Section of the object the search was opened for. */
    private Section near;
    /**
     * Name a deep link put in the box; near is kept only while the query still equals it.
     */
    private String nearQuery;
    /** The frame actually painted last — paging and hit-resolution work against it. */
    private Ctx lastFrame;

    public StudentsManualScreen(String openAt) {
        this(openAt, null);
    }

    public StudentsManualScreen(String openAt, Screen parent) {
        super(Component.translatable("create_stats.book.title"));
        this.openAt = openAt;
        this.parent = parent;
    }

    /**
     * Factory that reads naturally at call sites; it is the same as the two-argument constructor.
     */
    public static StudentsManualScreen at(String openAt, Screen parent) {
        return new StudentsManualScreen(openAt, parent);
    }

    @Override
    public void onClose() {
        // With a parent, closing hands the game back to that screen instead of closing to the
        // world.
        if (parent != null && minecraft != null) {
            minecraft.setScreen(parent);
            return;
        }
        super.onClose();
    }

    @Override
    public int maxEffectiveGuiScale() {
        Window window = Minecraft.getInstance().getWindow();
        // Example: a 1920x1080 window gives min(1920/640, 1080/360) = min(3, 3) = 3; a tiny window
        // still gets 1.
        return Math.max(1, Math.min(window.getWidth() / MIN_CANVAS_W, window.getHeight() / MIN_CANVAS_H));
    }

    @Override
    protected void init() {
        BookGrain.ensure();
        WireTensionSpecimen.useGameText();
        // On a resize, the current page is remembered by entry and sheet, because page numbers
        // change with the new geometry.
        var keepAt = at >= 0 && at < pages.size()
                ? new BookMemory.Place(pages.get(at).entryId(), pages.get(at).index()) : null;

        // Effective scale: the game's GUI scale divided by CreateStatsGuiScale.factor(this),
        // rounded, at least 1; e.g. GUI scale 4 with factor 2 gives 2.
        int s = Math.max(1, (int) Math.round(minecraft.getWindow().getGuiScale() / CreateStatsGuiScale.factor(this)));
        geo = BookGeometry.of(width, height, s);
        // MeasureCanvas lets BookPages.build measure text with the real font without drawing or
        // registering hots.
        layout = new Ctx(new MeasureCanvas(font), text(), geo, this::ponderIds);
        pages = BookPages.build(layout);
        var bookmark = BookMemory.ribbon(player());
        // The saved ribbon is re-found in the new pages; a missing bookmark or a sheet that cannot
        // be found gives -1.
        ribbonPage = bookmark == null ? -1 : BookPages.find(pages, bookmark.entry(), bookmark.sheet());

        // Read before the box is replaced, so a focused search stays focused across a resize.
        var searching = search != null && search.isFocused();
        search = new SearchBox(font);
        search.setMaxLength(SEARCH_MAX);
        search.setBordered(false);
        search.setCanLoseFocus(true);
        // The text is restored before the responder is attached, so restoring it neither resets
        // offset nor clears near.
        search.setValue(query);
        // Every edit copies the text into query and returns results to the first row; the near
        // section is dropped once the text differs from what the deep link filled in.
        search.setResponder(value -> {
            query = value;
            offset = 0;
            if (!value.equals(nearQuery)) {
                near = null;
            }
        });
        search.visible = false;
        // addWidget, not addRenderableWidget, so Screen's own render never draws the box.
        addWidget(search);

        int target;
        // Priority: page kept across a resize, then the deep link, then the ribbon, then the first
        // section with content.
        if (keepAt != null) {
            target = BookPages.find(pages, keepAt.entry(), keepAt.sheet());
        } else if (openAt != null) {
            target = deepLink(openAt);
            // deepLink fills the box through setValue, which runs the responder and sets query, so
            // a non-empty query means it opened the index with a search.
            searching = !query.isEmpty();
        } else {
            target = ribbonPage >= 0 ? ribbonPage : firstContent();
        }
        // Math.max turns a failed lookup of -1 into page 0, and align moves the target to the left
        // page of its view.
        at = align(Math.max(0, target));
        // Any turn in flight is dropped, because its queued stops are page indices from the old
        // layout.
        turns.clear();
        // The box is shown and focused only if the view being opened actually contains the index.
        if (searching && indexOpen()) {
            search.visible = true;
            setFocused(search);
        }
    }

    /** Resolves an opening id to its sheet, or to the troubleshooting index searching for the object's name. */
    private int deepLink(String id) {
        // Objects with their own sheet open straight onto that sheet's page when the layout
        // contains it.
        Sheet sheet = Book.find(id).orElse(null);
        if (sheet != null) {
            int page = BookPages.find(pages, sheet.id());
            if (page >= 0) {
                return page;
            }
        }
        // No sheet for this object: search the troubleshooting index for its name.
        var name = nameOf(id);
        // Page of the troubleshooting sheet, used as the fallback destination for objects without
        // a sheet.
        int router = BookPages.find(pages, "troubleshooting");
        if (name != null && router >= 0) {
            // Example: a 40-character name keeps its first 32 characters, so the box and nearQuery
            // hold the same text.
            nearQuery = name.length() > SEARCH_MAX ? name.substring(0, SEARCH_MAX) : name;
            // setValue runs the responder, which sets query and offset; nearQuery is assigned
            // first, so the responder sees matching text and leaves near alone.
            search.setValue(nearQuery);
            // Both filters are cleared so the search for the name is not narrowed by an earlier
            // choice.
            near = sectionOf(id);
            symptom = null;
            sectionFilter = null;
            return router;
        }
        // Without a readable name or an index page, the link falls back to the ribbon or the first
        // content page.
        return ribbonPage >= 0 ? ribbonPage : firstContent();
    }

    /** The section whose creative tab lists the object, or null. */
    private static Section sectionOf(String entry) {
        // Bare ids are taken as create_stats ones, so "battery" is looked up as
        // create_stats:battery; tryParse returns null for ids with invalid characters.
        ResourceLocation id = ResourceLocation.tryParse(entry.contains(":") ? entry : "create_stats:" + entry);
        // The item registry returns AIR for unknown ids, so AIR stands for "not an item" here.
        var item = id == null ? Items.AIR : BuiltInRegistries.ITEM.get(id);
        if (item == Items.AIR) {
            return null;
        }
        // The first catalog section that lists the item wins; a creative key that Section cannot
        // map throws IllegalArgumentException and becomes null.
        for (var section : ModCreativeTab.catalogSections()) {
            for (var stack : ModCreativeTab.itemsForSection(section)) {
                if (stack.is(item)) {
                    try {
                        return Section.ofCreativeKey(section.key());
                    } catch (IllegalArgumentException ignored) {
                        return null;
                    }
                }
            }
        }
        return null;
    }

    private static String nameOf(String entry) {
        ResourceLocation id = ResourceLocation.tryParse(entry.contains(":") ? entry : "create_stats:" + entry);
        if (id == null) {
            return null;
        }
        // A block's name is preferred; only ids with no block fall back to the item's hover name.
        Block block = BuiltInRegistries.BLOCK.get(id);
        if (block != Blocks.AIR) {
            return block.getName().getString();
        }
        Item item = BuiltInRegistries.ITEM.get(id);
        return item == Items.AIR ? null : new ItemStack(item).getHoverName().getString();
    }

    private int firstContent() {
        // Sections are tried in enum order, and the first one with any sheet gives the start page;
        // with none the book opens on page 0.
        for (var section : Section.values()) {
            if (!Book.in(section).isEmpty()) {
                return BookPages.sectionStart(pages, section);
            }
        }
        return 0;
    }

    /** Spread views always start on the left: pages either side of the ribbon are one view. */
    private int align(int index) {
        // Example: with two pages per view, index 5 becomes 4; with one page per view the index is
        // unchanged.
        return index - index % geo.perView();
    }

    private UUID player() {
        // Null before a player exists, for example when the book is opened from a menu with no
        // world loaded.
        return minecraft != null && minecraft.player != null ? minecraft.player.getUUID() : null;
    }

    private BookText text() {
        return new BookText() {
            @Override
            public String get(String key, Object... args) {
                return I18n.get(key, args);
            }

            @Override
            public String itemName(String id) {
                ResourceLocation rl = ResourceLocation.tryParse(id);
                Item item = rl == null ? Items.AIR : BuiltInRegistries.ITEM.get(rl);
                return item == Items.AIR ? id : new ItemStack(item).getHoverName().getString();
            }
        };
    }

    private List<String> ponderIds(Section section) {
        return ponder.computeIfAbsent(section, s -> {
            List<String> ids = new ArrayList<>();
            // Sections without a creative key cache an empty list, so they are never scanned
            // again.
            if (s.creativeKey() == null) {
                return ids;
            }
            for (ModCreativeTab.Section sec : ModCreativeTab.catalogSections()) {
                if (!sec.key().equals(s.creativeKey())) {
                    continue;
                }
                for (ItemStack stack : ModCreativeTab.itemsForSection(sec)) {
                    if (PonderLink.hasScenes(stack)) {
                        // Stored as the full registry key, e.g. "namespace:path", the same form a
                        // ponder: hot carries back to mouseClicked.
                        ids.add(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
                    }
                }
            }
            return ids;
        });
    }

    private ManualSpecimen specimen(String figure) {
        // The specific figure kinds are checked before falling back to BlockFigures; any
        // RuntimeException while building is logged and yields null instead of failing the frame.
        return specimens.computeIfAbsent(figure, f -> {
            try {
                if ("power_meter".equals(f)) {
                    return PowerMeterSpecimen.create();
                }
                if (BatteryPlates.isPlate(f)) {
                    return BatteryControllerSpecimen.create(f);
                }
                if (RingPlates.isPlate(f)) {
                    return WireTensionSpecimen.create(f);
                }
                if (PduPlates.isPlate(f)) {
                    return PduSpecimen.create(f);
                }
                return BlockFigures.byId(f).<ManualSpecimen>map(BlockSpecimen::new).orElse(null);
            } catch (RuntimeException e) {
                CreateStats.LOGGER.warn("Student's Manual: could not build the {} figure", f, e);
                return null;
            }
        });
    }

    private int shownAt() {
        // While turning, the view will settle on the last queued stop, so that stop counts as the
        // page shown.
        return turns.isEmpty() ? at : turns.peekLast();
    }

    private boolean indexOpen() {
        int shownAt = shownAt();
        // Each page of the settling view is checked, since the index sheet may fall on either side
        // of a spread.
        for (int left = shownAt; left < shownAt + geo.perView() && left < pages.size(); left++) {
            Page page = pages.get(left);
            if (page.sheet() != null && page.sheet().id().equals("troubleshooting")) {
                return true;
            }
        }
        return false;
    }

    private IndexState indexState() {
        boolean focused = search.isFocused() && search.visible;
        // The caret blinks every 300 ms.
        boolean caret = focused && Util.getMillis() / 300L % 2L == 0L;
        // anchor comes from SearchBox because EditBox keeps its highlight position private.
        return new IndexState(query, search.getCursorPosition(), search.anchor,
                focused, caret, symptom, sectionFilter, offset, near);
    }

    /** Ctrl+F turns to the troubleshooting index and focuses its search field. */
    private void openIndex() {
        int index = BookPages.find(pages, "troubleshooting");
        if (index < 0) {
            return;
        }
        // The jump is remembered so back() returns to where Ctrl+F was pressed; indexOpen already
        // sees the target as shown, so the focus survives the turn.
        go(index, true);
        search.visible = true;
        setFocused(search);
        search.moveCursorToEnd(false);
    }

    private void openFirstResult() {
        // Results come from the last painted frame, so Enter acts on exactly what the reader sees;
        // fault entries take precedence over matching sheets.
        if (lastFrame == null) {
            return;
        }
        var results = lastFrame.results();
        if (!results.entries().isEmpty()) {
            jumpTo(results.entries().get(0));
        } else if (!results.sheets().isEmpty()) {
            go(BookPages.find(pages, results.sheets().get(0).id()), true);
        }
    }

    private void jumpTo(FaultIndex.Entry entry) {
        // rowPage maps an entry's target to a page label, and byLabel turns that label into a page
        // index; an unmapped target gives -1 and nothing happens.
        int left = BookPages.byLabel(pages, layout.rowPage.get(entry.target()));
        if (left < 0) {
            return;
        }
        // The target row pulses for PULSE_TICKS after the jump lands.
        pulse = entry.target();
        pulseTicks = PULSE_TICKS;
        go(left, true);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Replaces the default background with a single flat fill.
        graphics.fill(0, 0, width, height, SCRIM);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draws the background; the search box is not drawn here because it was added only as a
        // widget.
        super.render(graphics, mouseX, mouseY, partialTick);
        if (pages.isEmpty()) {
            return;
        }
        var canvas = new GuiBookCanvas(graphics, font, this::specimen);
        // Painting uses the page assignments computed in init; only the canvas differs from the
        // layout context, plus the live index state.
        Ctx ctx = new Ctx(canvas, layout.text, geo, layout.ponder);
        ctx.firstPage = layout.firstPage;
        ctx.controlsPage = layout.controlsPage;
        ctx.figurePage = layout.figurePage;
        ctx.figureNumber = layout.figureNumber;
        ctx.rowPage = layout.rowPage;
        ctx.sectionPage = layout.sectionPage;
        ctx.pageH = layout.pageH;
        ctx.wide = layout.wide;
        ctx.index = indexState();

        // Hover, pulse and mouse position are handed over only at rest, so nothing highlights
        // during a turn.
        var flip = turning(partialTick);
        if (flip == null) {
            ctx.hover = hover;
            // Example: pulseTicks 19 gives 19/4 = 4, even, so the pulse is drawn; 15 gives 3, odd,
            // so it is hidden.
            ctx.pulse = pulseTicks > 0 && (pulseTicks / 4) % 2 == 0 ? pulse : null;
            ctx.mouseX = mouseX;
            ctx.mouseY = mouseY;
        }
        BookPainter.paint(ctx, pages, at, flip, ribbonPage);
        // Saved for the input handlers, which run between frames.
        hots = canvas.hots;
        lastFrame = ctx;
        // Interaction is resolved against the painted hot list, and only while the page is at
        // rest — a turn animation owns the whole paper.
        hover = flip == null ? canvas.hotAt(mouseX, mouseY) : null;
        // The box can be placed only when a search hot was painted at rest.
        placeSearch(flip == null);

        if (hover != null && hover.startsWith("tab:")) {
            // "tab:N" carries the ordinal of a Section, so N indexes Section.values() directly.
            var section = Section.values()[Integer.parseInt(hover.substring(4))];
            List<Component> tip = new ArrayList<>();
            tip.add(Component.literal(section.number() + "  " + I18n.get(section.nameKey())));
            if (Book.in(section).isEmpty()) {
                tip.add(Component.translatable("create_stats.book.empty.section").withStyle(ChatFormatting.GRAY));
            }
            graphics.renderComponentTooltip(font, tip, mouseX, mouseY);
        } else if (hover != null && !geo.spread() && (hover.startsWith("sec:") || hover.startsWith("secname:"))) {
            var section = Section.valueOf(hover.substring(hover.indexOf(':') + 1));
            graphics.renderComponentTooltip(font, List.of(
                    Component.literal(section.number() + "  " + I18n.get(section.nameKey()))), mouseX, mouseY);
        }
    }

    /** Places the search box over the painted "search" hot; without one it stays only while focused on the index. */
    private void placeSearch(boolean atRest) {
        GuiBookCanvas.Hot box = null;
        if (atRest) {
            // If several search hots are painted, the last one wins, matching the paint order.
            for (var hot : hots) {
                if (hot.id().equals("search")) {
                    box = hot;
                }
            }
        }
        if (box == null) {
            // Without a painted box, the field stays usable only while the index is in view and
            // focused; leaving the index drops the focus as well.
            search.visible = indexOpen() && search.isFocused();
            if (!indexOpen() && search.isFocused()) {
                setFocused(null);
            }
            return;
        }
        search.visible = true;
        // The edit box takes over the painted hot's exact rectangle so clicks land on its text.
        search.setX(box.x0());
        search.setY(box.y0());
        search.setWidth(box.x1() - box.x0());
        search.setHeight(box.y1() - box.y0());
    }

    private BookPainter.Turn turning(float partialTick) {
        if (turns.isEmpty() || turnLength <= 0) {
            return null;
        }
        // Example: turnTicks 3, partialTick 0.5 and turnLength 6 give (3 + 0.5) / 6 ≈ 0.58,
        // clamped to 1 at the end of a leg.
        float progress = Math.min(1f, (turnTicks + partialTick) / turnLength);
        return new BookPainter.Turn(turnFrom, turns.peekFirst(), progress);
    }

    @Override
    public void tick() {
        super.tick();
        if (pulseTicks > 0) {
            pulseTicks--;
        }
        // A leg ends after turnLength ticks: the view rests on that stop and the next leg starts
        // from it.
        if (!turns.isEmpty() && ++turnTicks >= turnLength) {
            at = turns.pollFirst();
            turnFrom = at;
            turnTicks = 0;
        }
    }

    private void go(int index, boolean remember) {
        if (index < 0 || index >= pages.size()) {
            return;
        }
        // A new jump during a turn first snaps to the turn's final stop, so the distance is
        // measured from where the reader was heading.
        if (!turns.isEmpty()) {
            at = turns.peekLast();
            turns.clear();
        }
        index = align(index);
        // Jumps within the current view do nothing: no sound and no history entry.
        if (index == at) {
            return;
        }
        if (remember) {
            history.push(place(at));
        }
        int perView = geo.perView();
        // Distance counts views. Example: two pages per view, at 0, index 20 gives 10, so steps =
        // 4 and the stops are align(5) = 4, align(10) = 10, align(15) = 14, then 20.
        int distance = Math.abs(index - at) / perView;
        turnFrom = at;
        turnTicks = 0;
        if (distance <= 1) {
            turnLength = 6;
            turns.add(index);
        } else {
            // Long jumps turn quickly through at most 4 aligned stops.
            turnLength = 2;
            int steps = Math.min(4, distance);
            int prev = at;
            for (int k = 1; k <= steps; k++) {
                int stop = k == steps ? index : align(at + (index - at) * k / steps);
                // Stops that align onto the previous one are skipped, so no leg turns to the page
                // already shown.
                if (stop != prev) {
                    turns.add(stop);
                    prev = stop;
                }
            }
        }
        // Long jumps play the page sound slightly higher pitched.
        playTurn(distance > 1 ? 1.15F : 1f);
    }

    private void turn(int delta) {
        // Measured from the pending stop, so repeated presses during a turn carry on past it;
        // targets outside the book are ignored.
        int pending = turns.isEmpty() ? at : turns.peekLast();
        int target = pending + delta * geo.perView();
        if (target >= 0 && target < pages.size()) {
            go(target, false);
        }
    }

    private BookMemory.Place place(int index) {
        // Clamped so any index, even -1, maps onto a real page.
        Page page = pages.get(Math.max(0, Math.min(pages.size() - 1, index)));
        return new BookMemory.Place(page.entryId(), page.index());
    }

    private void back() {
        if (history.isEmpty()) {
            return;
        }
        var place = history.pop();
        // go is called without remembering, so going back never adds to history; places whose
        // sheet is no longer found are simply dropped.
        int index = BookPages.find(pages, place.entry(), place.sheet());
        if (index >= 0) {
            go(index, false);
        }
    }

    private void playTurn(float pitch) {
        if (minecraft != null) {
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, pitch));
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // GLFW's fourth mouse button goes back from anywhere on the screen.
        if (button == 3) {
            back();
            return true;
        }
        // Left clicks act on the book only at rest; during a turn they pass to Screen.
        if (button == 0 && turns.isEmpty()) {
            String id = hotAt(mouseX, mouseY);
            if ("search".equals(id) && search.visible) {
                setFocused(search);
                // Forwarded so the edit box can place its caret under the click.
                search.mouseClicked(mouseX, mouseY, button);
                return true;
            }
            if (search.isFocused()) {
                setFocused(null); // clicking elsewhere drops search focus
            }
            if (id == null) {
                return super.mouseClicked(mouseX, mouseY, button);
            }
            if (id.equals("nav:prev")) {
                turn(-1);
            } else if (id.equals("nav:next")) {
                turn(1);
            } else if (id.startsWith("tab:")) {
                go(BookPages.sectionStart(pages,
                        Section.values()[Integer.parseInt(id.substring(4))]), true);
            } else if (id.startsWith("toc:") || id.startsWith("chip:")) {
                // The text after the first colon is a sheet id; an unknown id gives -1, which go
                // ignores.
                go(BookPages.find(pages, id.substring(id.indexOf(':') + 1)), true);
            } else if (id.startsWith("ponder:")) {
                ResourceLocation rl = ResourceLocation.tryParse(id.substring("ponder:".length()));
                if (rl != null) {
                    PonderLink.open(this, new ItemStack(BuiltInRegistries.ITEM.get(rl)));
                }
            } else if (id.startsWith("ctl:")) {
                showControl(id);
            } else if (id.startsWith("sym:")) {
                Symptom picked = Symptom.valueOf(id.substring("sym:".length()));
                // Clicking the active symptom again clears the filter.
                symptom = symptom == picked ? null : picked;
                offset = 0;
                click();
            } else if (id.startsWith("sec:")) {
                Section wanted = Section.valueOf(id.substring("sec:".length()));
                sectionFilter = sectionFilter == wanted ? null : wanted;
                offset = 0;
                click();
            } else if (id.startsWith("hit:") && lastFrame != null) {
                // Row numbers index the result entries of the last painted frame, and are
                // bounds-checked because that frame may be stale.
                int row = Integer.parseInt(id.substring("hit:".length()));
                var entries = lastFrame.results().entries();
                if (row >= 0 && row < entries.size()) {
                    jumpTo(entries.get(row));
                }
            } else if (id.equals("res:prev") || id.equals("res:next")) {
                pageResults(id.equals("res:next") ? 1 : -1);
                click();
            }
            // Any hot consumes the click, even one with no action here.
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void pageResults(int direction) {
        // Paging works only when the matching button was painted, which is what bounds offset from
        // above.
        if (!hasHot(direction > 0 ? "res:next" : "res:prev")) {
            return;
        }
        // Steps by the number of rows that fitted last frame, at least 1; e.g. offset 0 with 7
        // fitted rows moves to 7.
        int step = lastFrame == null ? 1 : Math.max(1, lastFrame.resultsFitted);
        offset = Math.max(0, offset + direction * step);
    }

    private boolean hasHot(String id) {
        for (var hot : hots) {
            if (hot.id().equals(id)) {
                return true;
            }
        }
        return false;
    }

    private void click() {
        if (minecraft != null) {
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1f));
        }
    }

    private void showControl(String id) {
        pulse = id;
        // A control pulses for 16 ticks, shorter than an index jump.
        pulseTicks = 16;
        String sheetId = Ctx.controlSheet(id);
        String figureId = Ctx.controlFigure(id);
        if (sheetId == null) {
            return;
        }
        int controlsLeft = BookPages.byLabel(pages, layout.controlsPage.get(figureId));
        int figureLeft = BookPages.byLabel(pages, layout.figurePage.get(figureId));
        int targetLeft = figureLeft >= 0 ? figureLeft : BookPages.find(pages, sheetId);
        int viewEnd = at + geo.perView();
        // The controls page is preferred; otherwise the figure's page, or the sheet's first page,
        // is used, and only when that page is outside the current view.
        if (controlsLeft >= 0 && (controlsLeft < at || controlsLeft >= viewEnd)) {
            go(controlsLeft, true);
        } else if (targetLeft >= 0 && (targetLeft < at || targetLeft >= viewEnd)) {
            go(targetLeft, true);
        }
    }

    /** Last hot wins (it was painted on top). */
    private String hotAt(double mouseX, double mouseY) {
        for (int i = hots.size() - 1; i >= 0; i--) {
            if (hots.get(i).contains(mouseX, mouseY)) {
                return hots.get(i).id();
            }
        }
        return null;
    }

    private boolean within(String id, double mouseX, double mouseY) {
        // Unlike hotAt, ignores overlap and checks only whether any hot with this id covers the
        // point.
        for (var hot : hots) {
            if (hot.id().equals(id) && hot.contains(mouseX, mouseY)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling down (negative scrollY) moves forward, both through results and through pages.
        if (scrollY != 0 && turns.isEmpty()) {
            // Over paged results the wheel pages them; everywhere else it turns pages.
            if (lastFrame != null && within("results", mouseX, mouseY) && resultsPaged()) {
                pageResults(scrollY < 0 ? 1 : -1);
                return true;
            }
            turn(scrollY < 0 ? 1 : -1);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private boolean resultsPaged() {
        return hasHot("res:prev") || hasHot("res:next");
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // A focused search box gets keys first: Enter opens the first result; Escape and
        // Page Up/Down are left to the screen.
        if (search.isFocused() && search.visible) {
            // Only keys the box does not consume fall through to Ctrl+F and the page keys below.
            int key = keyCode;
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                openFirstResult();
                return true;
            }
            if (key != GLFW.GLFW_KEY_ESCAPE && key != GLFW.GLFW_KEY_PAGE_UP && key != GLFW.GLFW_KEY_PAGE_DOWN
                    && search.keyPressed(keyCode, scanCode, modifiers)) {
                return true;
            }
        }
        if (keyCode == GLFW.GLFW_KEY_F && hasControlDown()) {
            openIndex();
            return true;
        }
        return switch (keyCode) {
            case GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_PAGE_DOWN -> {
                turn(1);
                yield true;
            }
            case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_PAGE_UP -> {
                turn(-1);
                yield true;
            }
            // Reached only when the box did not take Backspace, so deleting text never turns the
            // book back.
            case GLFW.GLFW_KEY_BACKSPACE -> {
                back();
                yield true;
            }
            default -> super.keyPressed(keyCode, scanCode, modifiers);
        };
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Typing anywhere on the index spread goes into the search box.
        if (indexOpen()) {
            // The first character typed on the index focuses the box with the caret at the end, so
            // typing appends to the current query.
            if (!search.isFocused()) {
                search.visible = true;
                setFocused(search);
                search.moveCursorToEnd(false);
            }
            return search.charTyped(codePoint, modifiers);
        }
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public void removed() {
        super.removed();
        if (!pages.isEmpty() && at >= 0) {
            // The ribbon is stored at the page the view would have settled on, even when the
            // screen closes mid-turn.
            int resting = turns.isEmpty() ? at : turns.peekLast();
            BookMemory.setRibbon(player(), place(resting));
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** Tracks EditBox's private highlight anchor. */
    private static final class SearchBox extends EditBox {
        /**
         * Kept in step with every setHighlightPos call so indexState can report where the
         * selection starts.
         */
        int anchor;

        SearchBox(Font font) {
            super(font, 0, 0, 100, 18, Component.translatable("create_stats.book.index.head"));
        }

        @Override
        public void setHighlightPos(int pos) {
            super.setHighlightPos(pos);
            // Clamped to the text; e.g. value "abc" with pos 9 gives 3.
            anchor = Math.max(0, Math.min(getValue().length(), pos));
        }
    }

    /** Font-backed text measurement for layout; draws nothing. */
    private static final class MeasureCanvas implements BookCanvas {
        private final Font font;

        MeasureCanvas(Font font) {
            this.font = font;
        }

        @Override
        public int width(String text, boolean bold) {
            // Null and empty strings measure 0.
            if (text == null || text.isEmpty()) {
                return 0;
            }
            // Bold text is measured with a bold style because bold glyphs are wider, so lines laid
            // out here match what GuiBookCanvas draws.
            return bold
                    ? font.width(Component.literal(text).withStyle(ChatFormatting.BOLD))
                    : font.width(text);
        }

        @Override
        public void fill(int x0, int y0, int x1, int y1, int color) {
        }

        @Override
        public void text(String s, int x, int y, int color, boolean bold) {
        }

        @Override
        public void textScaled(String s, int x, int y, int color, int percent) {
        }

        @Override
        public void item(String id, int x, int y) {
        }

        @Override
        public void sprite(String id, int x, int y, int w, int h) {
        }

        @Override
        public void paper(int x, int y, int w, int h) {
        }

        @Override
        public void vinyl(int x, int y, int w, int h) {
        }

        @Override
        public void specimen(String figure, int x, int y, int w, int h, int elapsed, int frame) {
        }

        @Override
        public void hot(String id, int x0, int y0, int x1, int y1) {
        }

        @Override
        public void pushFlip(int mid, float cov) {
        }

        @Override
        public void popFlip() {
        }

        @Override
        public void raise(int lift) {
        }
    }
}
