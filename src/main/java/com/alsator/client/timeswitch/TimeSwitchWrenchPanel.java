/*
 * Shows a wrench HUD panel for a clock switch and lets the scroll wheel choose among a "keep" tab
 * and four presets. Each client tick resolves which switch the wrench targets, resets the tab when
 * that target changes, and republishes the picked preset's result to TimeSwitchView as a preview.
 * Scroll events move the picked index only for the switch already recorded as target, so they
 * depend on the tick handler having run. The GUI layer then re-reads the block entity at target
 * and draws the panel from the shown pins, mode and the cached aim. All state lives in two statics
 * shared by these handlers.
 */
package com.alsator.client.timeswitch;

import com.alsator.blockentity.SwitchBE;
import com.alsator.timeswitch.TimeSwitchDial;
import com.alsator.timeswitch.TimeSwitchProgram;
import com.alsator.timeswitch.TimeSwitchText;
import com.simibubi.create.AllItems;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import org.jetbrains.annotations.Nullable;

/**
 * The time-switch panel on the wrench: while a clock switch is targeted with
 * the wrench in hand, a panel with the schedule and a row of preset tabs is
 * drawn, the scroll wheel flips the tabs, and the picked tab's result is
 * pushed as a preview into {@link TimeSwitchView}.
 */
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT)
public final class TimeSwitchWrenchPanel {

    /**
     * Opaque ARGB colours for a bevelled, inventory-style panel.
     */
    private static final int OUTLINE = 0xFF_000000;
    private static final int HIGHLIGHT = 0xFF_FFFFFF;
    private static final int FACE = 0xFF_C6C6C6;
    private static final int RECESSED = 0xFF_8B8B8B;
    private static final int SHADOW = 0xFF_555555;
    private static final int LABEL = 0xFF_404040;
    private static final int GOOD = 0xFF_2E7D32;
    private static final int WARN = 0xFF_9A5B0C;

    /**
     * PAD is the inner margin, TAB_H the height of one tab, and LIFT how far the 84-pixel-high
     * panel sits above the bottom of the screen.
     */
    private static final int PAD = 5, TAB_H = 12, LIFT = 62;

    /** The strip's tabs, one per preset (after a leading "keep" tab). */
    private static final TimeSwitchProgram.Preset[] TABS = {TimeSwitchProgram.Preset.DUSK_TO_DAWN,
            TimeSwitchProgram.Preset.DAYTIME, TimeSwitchProgram.Preset.CLEAR, TimeSwitchProgram.Preset.INVERT};

    /** The block currently targeted, or null while the wrench targets nothing. */
    @Nullable
    private static BlockPos target;
    /** The picked tab: 0 = keep the schedule, n = {@code TABS[n - 1]}. */
    private static int picked;

    private TimeSwitchWrenchPanel() {
    }

    /** The picked preset for {@code pos}, or null while the keep tab is picked. */
    @Nullable
    static TimeSwitchProgram.Preset picked(BlockPos pos) {
        // Returns a preset only for the recorded target, so asking about any other position always
        // yields null.
        return pos.equals(target) && picked > 0 ? TABS[picked - 1] : null;
    }

    /** Resets the tabs to "keep" and drops the preview. */
    static void applied() {
        // The target is kept, so the panel stays up. The next tick's publish with picked 0 clears
        // the preview as well.
        picked = 0;
        if (target != null) {
            TimeSwitchView.clearPreview(target);
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        SwitchBE be = hovered(Minecraft.getInstance());
        if (be == null) {
            release();
            return;
        }
        // Moving to another switch drops the old preview and restarts at the keep tab.
        if (!be.getBlockPos().equals(target)) {
            release();
            target = be.getBlockPos().immutable();
        }
        // Republished every tick, because the shown pins can change as pending edits are confirmed
        // or expire, and the preview must follow them.
        publishPreview(be);
    }

    /**
     * While the targeted switch is hovered, the wheel is consumed and flips the
     * tabs by one per event; a zero vertical delta passes through untouched.
     */
    @SubscribeEvent
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.getInstance();
        SwitchBE be = hovered(mc);
        // Only the switch the tick handler already recorded reacts, so a scroll in the same tick
        // the wrench first reaches a switch passes through.
        if (be == null || !be.getBlockPos().equals(target)) {
            return;
        }
        if (event.getScrollDeltaY() == 0) {
            return;
        }
        // Cancelling stops the wheel from also changing the hotbar slot.
        event.setCanceled(true);
        int cycle = TABS.length + 1;
        // There are five positions. Scrolling down (negative delta) moves right, and scrolling up
        // moves left with wrap-around. Example: from keep (0), one step up gives floorMod(-1, 5) =
        // 4, which is INVERT.
        picked = Math.floorMod(picked + (event.getScrollDeltaY() < 0 ? 1 : -1), cycle);
        mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(),
                1.3f, 0.35f));
        publishPreview(be);
    }

    private static void render(GuiGraphics graphics, DeltaTracker tracker) {
        Minecraft mc = Minecraft.getInstance();
        // The block entity is fetched again because the position can outlive the switch. Hidden
        // GUI or a missing level draws nothing.
        if (target == null || mc.options.hideGui || mc.level == null
                || !(mc.level.getBlockEntity(target) instanceof SwitchBE be)) {
            return;
        }
        // The raw day time is passed on, so the panel does not interpolate between ticks.
        draw(graphics, mc.font, be, mc.level.getDayTime());
    }

    /** The switch the wrench is targeting, only while the wrench is in the main hand and no screen is open. */
    @Nullable
    private static SwitchBE hovered(Minecraft mc) {
        if (mc.player == null || mc.screen != null
                || !AllItems.WRENCH.isIn(mc.player.getMainHandItem())) {
            return null;
        }
        return TimeSwitchInput.target(mc);
    }

    /**
     * Clears the preview before forgetting the target, otherwise the preview would stay pinned to
     * a block no longer tracked.
     */
    private static void release() {
        if (target != null) {
            TimeSwitchView.clearPreview(target);
        }
        target = null;
        picked = 0;
    }

    private static void publishPreview(SwitchBE be) {
        if (picked > 0) {
            TimeSwitchView.preview(be.getBlockPos(), result(TABS[picked - 1], TimeSwitchView.shownPins(be)));
        } else {
            TimeSwitchView.clearPreview(be.getBlockPos());
        }
    }

    private static int result(TimeSwitchProgram.Preset preset, int pins) {
        // Applies the preset to the given pins with a fixed pair of day-time arguments; the same
        // call feeds both the preview and the drawn strip, so the two always agree.
        return TimeSwitchProgram.preset(preset, pins, 13000L, 23000L);
    }

    static void draw(GuiGraphics g, Font font, SwitchBE be, long dayTime) {
        int pins = TimeSwitchView.shownPins(be);
        TimeSwitchProgram.Mode mode = TimeSwitchView.shownMode(be);
        boolean closed = be.isClosed();
        // The strip shows the preset's result when a tab is picked and the current schedule
        // otherwise.
        int shown = picked > 0 ? result(TABS[picked - 1], pins) : pins;

        // Content first ----------------------------------------------------
        MutableComponent title = Component.translatable("block.create_stats.time_switch");
        MutableComponent state = Component.translatable("create_stats.time_switch.panel.state",
                TimeSwitchText.mode(mode),
                Component.translatable(closed ? "create_stats.time_switch.panel.closed" : "create_stats.time_switch.panel.open"));
        Component detail = detail(be, pins, mode, closed, dayTime);
        MutableComponent hint = Component.translatable("create_stats.time_switch.panel.hint");

        Component[] labels = new Component[TABS.length + 1];
        labels[0] = Component.translatable("create_stats.time_switch.preset.keep");
        for (int i = 0; i < TABS.length; i++) {
            labels[i + 1] = TimeSwitchText.preset(TABS[i]);
        }
        // Each tab is its text plus 8 pixels of padding, and tabs are separated by 2-pixel gaps;
        // the trailing gap is removed. Example: labels 20 and 30 wide give 30 + 40 - 2 = 68.
        int stripW = 0;
        for (Component tab : labels) {
            stripW += font.width(tab) + 8 + 2;
        }
        stripW -= 2;

        // The panel is wide enough for the tab strip, the 123-pixel schedule strip, the title and
        // state line with an 8-pixel gap between them, the detail and the hint, plus padding on
        // both sides.
        int width = Math.max(Math.max(stripW, 123),
                Math.max(font.width(title) + 8 + font.width(state),
                        Math.max(font.width(detail), font.width(hint)))) + PAD * 2;
        int x = (g.guiWidth() - width) / 2;
        int y = g.guiHeight() - LIFT - 84;

        bevel(g, x, y, width, 84);
        int cy = y + PAD;
        g.drawString(font, title, x + PAD, cy, LABEL, false);
        // The state text is right-aligned and coloured GOOD when the switch is closed, WARN when
        // it is open.
        g.drawString(font, state, x + width - PAD - font.width(state), cy,
                closed ? GOOD : WARN, false);
        cy += 10;
        g.drawString(font, detail, x + PAD, cy, LABEL, false);
        cy += 13;
        // The strip is centred in its 123-pixel width. The unmodified pins are passed as a
        // comparison only while a preset is picked, and -1 means there is none.
        TimeSwitchStrip.draw(g, font, x + (width - 123) / 2, cy, shown,
                picked > 0 ? pins : -1, TimeSwitchProgram.hourOf(dayTime), true);
        cy += 26;

        int tabX = x + PAD;
        // Tabs are laid out with the same widths and gaps used to measure stripW, so the row fits
        // the width computed above.
        for (int i = 0; i < labels.length; i++) {
            int tabW = font.width(labels[i]) + 8;
            tab(g, tabX, cy, tabW, i == picked);
            g.drawString(font, labels[i], tabX + 4, cy + 2, LABEL, false);
            tabX += tabW + 2;
        }
        cy += TAB_H + 4;
        // A one-pixel recessed divider sits just above the hint line.
        g.fill(x + PAD, cy - 2, x + width - PAD, cy - 1, RECESSED);
        g.drawString(font, hint, x + PAD, cy + 1, SHADOW, false);
    }

    /** One status line: the hovered dial part's sentence, or the program readout. */
    private static Component detail(SwitchBE be, int pins, TimeSwitchProgram.Mode mode,
                                    boolean closed, long dayTime) {
        // Only the cached aim is read; this panel never computes an aim itself, so it shows the
        // hovered part only after something else has updated the cache.
        TimeSwitchDial.Aim aim = TimeSwitchView.aimed(be.getBlockPos());
        return switch (aim.kind()) {
            case PIN -> TimeSwitchText.pin(aim.index(), TimeSwitchProgram.isIn(pins, aim.index()));
            case MODE -> TimeSwitchText.detent(TimeSwitchProgram.Mode.byId(aim.index()),
                    aim.index() == mode.id());
            case HUB -> Component.translatable("create_stats.time_switch.hover.hub");
            default -> {
                Component next = TimeSwitchText.next(closed, pins, mode, dayTime);
                // When no next change is available, only the program readout is shown.
                yield next == null
                        ? TimeSwitchText.program(pins, 2)
                        : Component.translatable("create_stats.time_switch.panel.program_next",
                                TimeSwitchText.program(pins, 2), next);
            }
        };
    }

    /**
     * Draws a 1-pixel black outline around the face, with a highlight on the top and left inner
     * edges and a shadow on the bottom and right inner edges.
     */
    private static void bevel(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, OUTLINE);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, FACE);
        g.fill(x + 1, y + 1, x + w - 1, y + 2, HIGHLIGHT);
        g.fill(x + 1, y + 1, x + 2, y + h - 1, HIGHLIGHT);
        g.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, SHADOW);
        g.fill(x + w - 2, y + 1, x + w - 1, y + h - 1, SHADOW);
    }

    /** One tab; the picked one is drawn raised in the panel's face colour. */
    private static void tab(GuiGraphics g, int x, int y, int w, boolean picked) {
        // An unpicked tab is a recessed fill with a shadow border. A picked one gets a highlight
        // border, a face-coloured fill and a shadow on its bottom and right edges, so it looks
        // raised.
        g.fill(x, y, x + w, y + TAB_H, picked ? HIGHLIGHT : SHADOW);
        g.fill(x + 1, y + 1, x + w - 1, y + TAB_H - 1, picked ? FACE : RECESSED);
        if (picked) {
            g.fill(x + 1, y + TAB_H - 1, x + w, y + TAB_H, SHADOW);
            g.fill(x + w - 1, y + 1, x + w, y + TAB_H, SHADOW);
        }
    }

    /** The panel registers just below the chat layer. */
    @EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Layer {

        private Layer() {
        }

        @SubscribeEvent
        public static void register(RegisterGuiLayersEvent event) {
            // Registration happens on the mod bus; the layer callback then runs every frame, and
            // render decides whether anything is drawn.
            event.registerBelow(VanillaGuiLayers.CHAT,
                    ResourceLocation.fromNamespaceAndPath("create_stats", "time_switch_wrench"),
                    TimeSwitchWrenchPanel::render);
        }
    }
}
