/*
 * Replaces the Create Stats creative tab's item list with the sectioned grid from
 * ModCreativeTab.catalogGrid() and draws catalogue chrome over the vanilla creative screen through
 * client event handlers. The pre-render handler applies or re-applies the grid and records the
 * viewport's first row. The background, foreground and post-render handlers then draw scrollbar
 * notches, banner plates and notch tooltips from the same CatalogLayout. The press handler turns
 * clicks on plates or notches into jumps and cancels them, and the release handler swallows the
 * matching release. All state is static and shared by the handlers, and screen init clears it so
 * the next frame applies the grid again.
 */
package com.alsator.client;

import com.alsator.mixin.CreativeModeInventoryScreenAccessor;
import com.alsator.registry.CatalogLayout;
import com.alsator.registry.ModCreativeTab;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ContainerScreenEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * The Create Stats creative tab, drawn as a catalogue rather than a fixed grid
 * of icons.
 *
 * <p>Each group is headed by a banner plate, the scrollbar carries a notch for
 * every group so a click jumps straight to it, and the group the viewport sits
 * in is offered as a running head beside the tab's name. The layout and row
 * maths live in {@link CatalogLayout}.
 *
 * <p>While this tab is selected the menu's item list is replaced with the
 * stacks of {@link ModCreativeTab#catalogGrid()}, and re-applied whenever the
 * list no longer matches them.
 */
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT)
public final class CreativeCatalogOverlay {

    /**
     * Grid bounds in container coordinates, used for plate hit tests and for the plate width,
     * which is 170 - 8 = 162 pixels.
     */
    public static final int GRID_LEFT = 8;
    public static final int GRID_TOP = 17;
    public static final int GRID_RIGHT = 170;

    /**
     * Height of one grid row in pixels; plates are one row tall, and five rows fill the visible
     * grid, so it spans y 17 to 107.
     */
    private static final int ROW = 18;
    /**
     * Scrollbar track position and thumb size, relative to the container origin; the track's x
     * span, 175 to 187, bounds the notch hit test.
     */
    private static final int SCROLLER_X = 175;
    private static final int SCROLLER_Y = 18;
    private static final int SCROLLER_W = 12;
    private static final int SCROLLER_H = 15;
    /** A notch is found this far, plus half a pixel, either side of its line. */
    private static final int NOTCH_REACH = 2;

    // Palette. All opaque; no translucent washes around text.
    private static final int LABEL_INK = 0xFFF2F2F2;
    private static final int LABEL_FACE = 0xFF1E1F21;
    private static final int LABEL_LIT = 0xFF3A3C40;
    private static final int LABEL_EDGE = 0xFF000000;
    private static final int NOTCH_DARK = 0xFF373737;
    private static final int NOTCH_LIT = 0xFFC6C6C6;

    /** The layout last applied to the menu, or null before one has been applied. */
    @Nullable
    private static ModCreativeTab.CatalogGrid grid;
    /** Last rendered frame's selected tab, to spot the switch back to ours. */
    @Nullable
    private static CreativeModeTab lastSelectedTab;
    /** Where the viewport was, reapplied when switching back to the tab. */
    private static int rememberedRow;
    /**
     * Button whose next release is swallowed because its press landed on a
     * plate or a notch.
     */
    private static int swallowRelease = -1;

    /**
     * One animation clock per banner spec, created on first use and kept for the life of the
     * class; sections sharing a spec share its clock.
     */
    private static final Map<CatalogBannerSpec, CatalogBannerClock> CLOCKS =
        new EnumMap<>(CatalogBannerSpec.class);

    private CreativeCatalogOverlay() {
    }

    // ── Menu injection ──────────────────────────────────────────────

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof CreativeModeInventoryScreen)) {
            return;
        }
        // A new or resized creative screen starts over: a null grid makes the next pre-render
        // apply it again, and a pending swallowed release is dropped. rememberedRow is kept, so
        // the viewport comes back where it was.
        grid = null;
        lastSelectedTab = null;
        swallowRelease = -1;
    }

    @SubscribeEvent
    public static void onScreenRenderPre(ScreenEvent.Render.Pre event) {
        if (!(event.getScreen() instanceof CreativeModeInventoryScreen cg)) {
            return;
        }

        CreativeModeTab tab = CreativeModeInventoryScreenAccessor.createStats$getSelectedTab();
        boolean selected = tab == ModCreativeTab.CREATE_STATS_TAB.get();
        // Entering the tab always re-applies the grid at the remembered row. This includes the
        // first frame after init, when lastSelectedTab is null.
        if (selected && tab != lastSelectedTab) {
            // Switching back to ours: the viewport returns to where it was.
            apply(cg, rememberedRow);
        } else if (selected && (grid == null
            || drifted(cg.getMenu().items, grid.stacks()))) {
            // While the tab stays selected, the grid is re-applied only when none has been applied
            // yet or the menu's list was replaced since.
            apply(cg, rememberedRow);
        }
        // Updated only after the checks above, so the comparison sees the previous frame's tab.
        lastSelectedTab = tab;

        // Tracks the viewport every frame while our tab shows, so leaving the tab keeps the last
        // row seen there.
        if (selected && grid != null) {
            rememberedRow = grid.layout().firstRowFor(scroll(cg));
        }
    }

    /**
     * Whether the menu's list no longer holds our grid: its size differs, or
     * the first non-empty expected stack is not the same instance in the menu.
     */
    private static boolean drifted(List<ItemStack> current, List<ItemStack> expected) {
        // Example: a grid of 90 stacks against a menu of 45 drifts at once. Otherwise only the
        // first non-empty expected stack is compared, by identity, so equal copies put in by other
        // code still count as drift.
        if (current.size() != expected.size()) {
            return true;
        }
        for (int i = 0; i < expected.size(); i++) {
            if (!expected.get(i).isEmpty()) {
                return current.get(i) != expected.get(i);
            }
        }
        // Once the sizes match, an all-empty expected list never reports drift.
        return false;
    }

    private static void apply(CreativeModeInventoryScreen cg, int row) {
        // grid must be set before scrollToRow runs, because scrollToRow reads its layout.
        grid = ModCreativeTab.catalogGrid();
        CreativeModeInventoryScreen.ItemPickerMenu picker = cg.getMenu();
        // The list is refilled in place with the grid's own stack instances, which is what
        // drifted() compares by identity.
        picker.items.clear();
        picker.items.addAll(grid.stacks());
        scrollToRow(cg, row);
    }

    /** Scrolls the menu to {@code row}, clamped to the rows that can be first, and remembers it. */
    private static void scrollToRow(CreativeModeInventoryScreen cg, int row) {
        CatalogLayout layout = grid.layout();
        // Example: with lastFirstRow 9, a request for row 12 becomes 9 and a request for row -3
        // becomes 0.
        int clamped = Math.max(0, Math.min(row, layout.lastFirstRow()));
        float offset = layout.scrollFor(clamped);
        // Both the menu and the screen's own offset are set, so the slots shown and the thumb
        // position agree.
        cg.getMenu().scrollTo(offset);
        ((CreativeModeInventoryScreenAccessor) cg).createStats$setScrollOffs(offset);
        rememberedRow = clamped;
    }

    private static float scroll(CreativeModeInventoryScreen cg) {
        return ((CreativeModeInventoryScreenAccessor) cg).createStats$getScrollOffs();
    }

    @Nullable
    private static ModCreativeTab.CatalogGrid active() {
        // Null unless a grid has been applied and our tab is the selected one; every draw and
        // input handler returns early on null.
        if (grid == null
            || CreativeModeInventoryScreenAccessor.createStats$getSelectedTab()
            != ModCreativeTab.CREATE_STATS_TAB.get()) {
            return null;
        }
        return grid;
    }

    // ── Background: ruling and notches ──────────────────────────────

    @SubscribeEvent
    public static void onBackground(ContainerScreenEvent.Render.Background event) {
        if (!(event.getContainerScreen() instanceof CreativeModeInventoryScreen cg)) {
            return;
        }
        if (active() == null) {
            return;
        }

        GuiGraphics g = event.getGuiGraphics();
        CatalogLayout layout = grid.layout();
        int left = cg.getGuiLeft();
        int top = cg.getGuiTop();

        // Notch positions come from CatalogLayout; one notch on each side of the track.
        for (int section = 0; section < layout.sectionCount(); section++) {
            // A negative y marks a section without a notch.
            int y = layout.notchY(section);
            if (y < 0) {
                continue;
            }
            int rowTop = top + SCROLLER_Y + y;
            // Two 3-pixel marks, one at the track's left edge and one at its right edge (175 + 12
            // - 3 = 184), each a dark row over a lit row.
            for (int x : new int[]{left + SCROLLER_X, left + SCROLLER_X + SCROLLER_W - 3}) {
                g.fill(x, rowTop, x + 3, rowTop + 1, NOTCH_DARK);
                g.fill(x, rowTop + 1, x + 3, rowTop + 2, NOTCH_LIT);
            }
        }

        // The thumb is drawn after the notches, so it covers any notch it overlaps.
        g.blitSprite(ModCreativeTab.CREATE_STATS_TAB.get().getScrollerSprite(),
            left + SCROLLER_X, top + SCROLLER_Y + scrollerOffset(cg), SCROLLER_W, SCROLLER_H);
    }

    private static int scrollerOffset(CreativeModeInventoryScreen cg) {
        // Thumb offset in pixels down the track; example: a scroll of 0.5 gives (int) 47.5 = 47.
        return (int) (((95.0F) * scroll(cg)));
    }

    /** The section whose notch the cursor is on, or -1. */
    private static int notchAt(CreativeModeInventoryScreen cg, double mx, double my) {
        double x = mx - cg.getGuiLeft();
        double y = my - cg.getGuiTop();
        if (x < SCROLLER_X || x >= SCROLLER_X + SCROLLER_W) {
            return -1;
        }
        // The thumb must be grabbed, not jumped to.
        int thumb = SCROLLER_Y + scrollerOffset(cg);
        // Example: at scroll 0 the thumb covers y 18 to 32, so presses there fall through to the
        // vanilla drag.
        if (y >= thumb && y < thumb + SCROLLER_H) {
            return -1;
        }

        CatalogLayout layout = grid.layout();
        for (int section = 0; section < layout.sectionCount(); section++) {
            int notch = layout.notchY(section);
            if (notch < 0) {
                continue;
            }
            // A notch is matched within 2.5 pixels of its centre; example: notch 40 has centre
            // 58.5, so y from 56 to 61 hits it. The first matching section in order wins.
            if (Math.abs(y - (SCROLLER_Y + notch + 0.5)) <= NOTCH_REACH + 0.5) {
                return section;
            }
        }
        return -1;
    }

    // ── Foreground: name plates ─────────────────────────────────────

    @SubscribeEvent
    public static void onForeground(ContainerScreenEvent.Render.Foreground event) {
        if (!(event.getContainerScreen() instanceof CreativeModeInventoryScreen cg)) {
            return;
        }
        if (active() == null) {
            return;
        }

        CatalogLayout layout = grid.layout();
        // The first visible row is computed once, so the hover test and the plate loop see the
        // same viewport.
        int firstRow = layout.firstRowFor(scroll(cg));
        int hovered = bannerAt(cg, firstRow, event.getMouseX(), event.getMouseY());
        long now = Util.getMillis();

        for (int section = 0; section < grid.sections().size(); section++) {
            // Every section with a spec updates its clock each frame, lit only for the hovered
            // one, so clocks of plates not under the cursor are told so too.
            CatalogBannerSpec spec = CatalogBannerSpec.of(grid.sections().get(section).key());
            if (spec != null) {
                clock(spec).update(section == hovered, now);
            }
        }

        GuiGraphics g = event.getGuiGraphics();
        // The foreground is already translated to the container's origin, so
        // plates are placed in container coordinates.
        for (int row = 0; row < 5; row++) {
            // bannerAt gives the section headed at that row, or a negative value for rows without
            // a plate.
            int banner = layout.bannerAt(firstRow + row);
            if (banner < 0) {
                continue;
            }
            // The plates line up with the area bannerAt tests.
            drawBanner(g, grid.sections().get(banner), GRID_LEFT, GRID_TOP + row * ROW, now);
        }
    }

    private static CatalogBannerClock clock(CatalogBannerSpec spec) {
        return CLOCKS.computeIfAbsent(spec, CatalogBannerClock::new);
    }

    /** The section whose plate is under the cursor, or -1. */
    private static int bannerAt(CreativeModeInventoryScreen cg, int firstRow, double mx, double my) {
        double x = mx - cg.getGuiLeft();
        double y = my - cg.getGuiTop();
        // A cursor outside the 162 by 90 grid area hits nothing.
        if (x < GRID_LEFT || x >= GRID_RIGHT || y < GRID_TOP || y >= GRID_TOP + 5 * ROW) {
            return -1;
        }
        // Example: a cursor 50 pixels below the container top is in view row (50 - 17) / 18 = 1,
        // so firstRow + 1 is looked up.
        return grid.layout().bannerAt(firstRow + (int) ((y - GRID_TOP) / ROW));
    }

    /**
     * One plate: the section's banner texture, with its live frame blended over
     * it at the clock's power, then the name label. A section without a banner
     * spec gets only the label.
     */
    private static void drawBanner(GuiGraphics g, ModCreativeTab.Section section, int x, int y, long now) {
        CatalogBannerSpec spec = CatalogBannerSpec.of(section.key());
        if (spec != null) {
            ResourceLocation texture = ResourceLocation.fromNamespaceAndPath("create_stats", spec.texturePath());
            // The base plate is the sheet's top 18-pixel strip, drawn 162 by 18 from a sheet 162
            // wide and spec.textureHeight() tall.
            g.blit(texture, x, y, 0, 0, GRID_RIGHT - GRID_LEFT, ROW, GRID_RIGHT - GRID_LEFT, spec.textureHeight());

            CatalogBannerClock clock = clock(spec);
            // Frame 0 is the base strip itself, so only later frames are blended, and only at
            // positive power.
            int frame = clock.liveFrame(now);
            if (frame > 0 && clock.power() > 0.0f) {
                RenderSystem.enableBlend();
                // The colour's alpha fades the frame by the clock's power. Colour and blend are
                // reset afterwards so later drawing is not tinted.
                g.setColor(1.0f, 1.0f, 1.0f, clock.power());
                // The frame is the strip at v = frame * 18; example: frame 3 is read from v = 54.
                g.blit(texture, x, y, 0, frame * ROW, GRID_RIGHT - GRID_LEFT, ROW,
                    GRID_RIGHT - GRID_LEFT, spec.textureHeight());
                g.setColor(1.0f, 1.0f, 1.0f, 1.0f);
                RenderSystem.disableBlend();
            }
        }
        label(g, section.title(), x, y);
    }

    /**
     * A group name on an opaque plate, cut short with an ellipsis when it is
     * wider than {@link #BOARD_WIDTH}.
     */
    private static void label(GuiGraphics g, Component title, int x, int y) {
        Font font = Minecraft.getInstance().font;
        Component text = title;
        // Example: a 120-pixel title is cut to 96 pixels minus the width of the dots, then given
        // "...", so the text stays within about 96 pixels.
        if (font.width(text) > BOARD_WIDTH) {
            text = Component.literal(font.plainSubstrByWidth(title.getString(), BOARD_WIDTH - font.width("...")) + "...");
        }

        int lx = x + 3;
        int ly = y + 3;
        // The plate is the text width plus 9 pixels wide and 12 pixels tall, inset 3 pixels inside
        // the 18-pixel row.
        int w = font.width(text) + 9;
        int h = ROW - 6;

        // Layered fills: a black border, a dark face, then a one-pixel lit strip along the top and
        // left inside the border.
        g.fill(lx, ly, lx + w, ly + h, LABEL_EDGE);
        g.fill(lx + 1, ly + 1, lx + w - 1, ly + h - 1, LABEL_FACE);
        g.fill(lx + 1, ly + 1, lx + w - 1, ly + 2, LABEL_LIT);
        g.fill(lx + 1, ly + 1, lx + 2, ly + h - 1, LABEL_LIT);

        g.drawString(font, text, lx + 5, ly + 2, LABEL_INK, false);
    }

    private static final int BOARD_WIDTH = 96;

    // ── Input: notch jump + click discipline ────────────────────────

    @SubscribeEvent
    public static void onMousePressed(ScreenEvent.MouseButtonPressed.Pre event) {
        if (!(event.getScreen() instanceof CreativeModeInventoryScreen cg)) {
            return;
        }
        if (active() == null) {
            return;
        }

        double mouseX = event.getMouseX();
        double mouseY = event.getMouseY();
        CatalogLayout layout = grid.layout();

        // Plates end at x 170 and the track starts at 175, so the plate test and the notch test
        // never both hit.
        int banner = bannerAt(cg, layout.firstRowFor(scroll(cg)), mouseX, mouseY);
        if (banner < 0) {
            banner = notchAt(cg, mouseX, mouseY);
        }
        if (banner < 0) {
            return;
        }

        // Only a left click jumps; any button on a plate or notch is swallowed.
        if (event.getButton() == 0) {
            // jumpTarget names the row for the section, and scrollToRow clamps it.
            scrollToRow(cg, layout.jumpTarget(banner));
        }
        // Cancelling hides the press from the vanilla screen. The button is noted so its release
        // is cancelled too, and the screen never sees half a click.
        event.setCanceled(true);
        swallowRelease = event.getButton();
    }

    @SubscribeEvent
    public static void onMouseReleased(ScreenEvent.MouseButtonReleased.Pre event) {
        // Only the release of the noted button is swallowed, and only once; other buttons pass
        // through.
        if (swallowRelease >= 0 && event.getButton() == swallowRelease) {
            swallowRelease = -1;
            event.setCanceled(true);
        }
    }

    // ── Notch names ─────────────────────────────────────────────────

    /** Names the group a scrollbar notch jumps to, with its item count. */
    @SubscribeEvent
    public static void onRenderPost(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof CreativeModeInventoryScreen cg)) {
            return;
        }
        if (active() == null) {
            return;
        }

        // Uses the same hit test as the press handler, so the tooltip appears exactly where a
        // click would jump.
        int notch = notchAt(cg, event.getMouseX(), event.getMouseY());
        if (notch < 0) {
            return;
        }
        ModCreativeTab.Section section = grid.sections().get(notch);
        // The count is the section's items from ModCreativeTab, not its grid rows.
        int count = ModCreativeTab.itemsForSection(section).size();
        // Drawn in the post-render pass, so the tooltip sits above the whole screen.
        event.getGuiGraphics().renderComponentTooltip(Minecraft.getInstance().font,
            List.of(section.title(),
                Component.translatable("itemGroup.create_stats.count", count).withStyle(ChatFormatting.DARK_GRAY)),
            event.getMouseX(), event.getMouseY());
    }

    // ── Group name ──────────────────────────────────────────────────

    /**
     * The group being read, for the tab's running head.
     *
     * <p>Null when the tab is not active, the viewport is in no group, or the
     * name would not fit beside the tab's own name.
     */
    @Nullable
    public static Component runningHead() {
        ModCreativeTab.CatalogGrid g = active();
        if (g == null) {
            return null;
        }
        if (!(Minecraft.getInstance().screen instanceof CreativeModeInventoryScreen cg)) {
            return null;
        }
        // A negative section means the viewport is in no group.
        int section = g.layout().runningHead(g.layout().firstRowFor(scroll(cg)));
        if (section < 0) {
            return null;
        }

        // The head must end before the right edge of the scrollbar.
        Font font = Minecraft.getInstance().font;
        Component title = g.sections().get(section).title();
        // Example: with a tab name 60 pixels wide, a 100-pixel title ends at 8 + 60 + 8 + 100 =
        // 176, within 187, and is shown; a 120-pixel title ends at 196 and gives null.
        int end = 8 + font.width(ModCreativeTab.CREATE_STATS_TAB.get().getDisplayName()) + 8 + font.width(title);
        return end <= SCROLLER_X + SCROLLER_W ? title : null;
    }

    /** Ink for the running head: the tab's own label colour. */
    public static int runningHeadColour() {
        return ModCreativeTab.CREATE_STATS_TAB.get().getLabelColor();
    }
}
