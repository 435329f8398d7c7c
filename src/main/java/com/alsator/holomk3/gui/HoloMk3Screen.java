/*
 * Builds the projector's configuration screen on a staged copy of its state, filled once from the
 * block entity when the screen is constructed. Input is routed in a fixed order: tab rail, then
 * the current tab's widgets, then the channel list. Each frame recomputes the preview scene from
 * the projector's live channels, the staged settings and a clock started in init, then paints it
 * with the widgets. On close, a dirty model goes to the server as one config packet, and the
 * projector's local settings are replaced at the same moment.
 */
package com.alsator.holomk3.gui;

import com.alsator.blockentity.HolographicProjectorBE;
import com.alsator.data.MetricType;
import com.alsator.holomk3.HoloMk3Settings;
import com.alsator.holomk3.HoloProjectorMk3BE;
import com.alsator.holomk3.scene.SceneBuilder;
import com.alsator.network.HoloMk3ConfigPacket;
import com.alsator.power.FeConsumer;
import com.alsator.statsmk3.ui.DrawCtx;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Widget;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Holo MKIII configuration screen, built from the {@link Widget} primitives.
 *
 * <p>Edits are staged into {@link HoloConsole.Model} and sent to the server in one packet when the screen closes, if
 * anything changed. The preview is rebuilt every frame from the projector's live channels and the staged settings.
 */
@OnlyIn(Dist.CLIENT)
public class HoloMk3Screen extends Screen {

    private final HoloProjectorMk3BE projector;
    /**
     * Holds every staged edit; the block entity is only written back in apply.
     */
    private final HoloConsole.Model model = new HoloConsole.Model();
    /**
     * Null until init runs; rebuild replaces it and the widget list together so both match the
     * current size and tab.
     */
    private HoloConsole.Layout layout;
    private List<Widget> widgets = new ArrayList<>();

    /** Animation clock origin for the preview. */
    private long openedAtNanos;

    /**
     * The model is read only here, so later changes on the block entity do not reach the staged
     * fields while the screen is open; only the preview reads live channels each frame.
     */
    public HoloMk3Screen(HoloProjectorMk3BE projector) {
        super(Component.translatable("gui.create_stats.holo_mk3.title"));
        this.projector = projector;
        readFromBlock();
    }

    /** Pull the authoritative state from the block entity into the editable model. */
    private void readFromBlock() {
        HoloMk3Settings s = projector.mk3Settings();
        // Round-trips the projector's settings through save and load, so the model works on an
        // instance built from the serialized form rather than holding the block entity's own
        // object.
        model.cfg = HoloMk3Settings.load(s.save());

        model.title = Component.translatable("block.create_stats.holographic_projector_mk3").getString();
        model.position = projector.getBlockPos().toShortString();
        model.scanEnabled = projector.isScanEnabled();

        model.redstoneEnabled = projector.isRedstoneEnabled();
        model.redstoneChannelId = projector.getRedstoneChannelId();
        model.redstoneThreshold = projector.getRedstoneThreshold();
        model.redstoneAbove = projector.isRedstoneAbove();
        model.redstoneMode = projector.getRedstoneMode();

        model.hidden.clear();
        model.hidden.addAll(projector.getHologramSettings().getHiddenChannelIds());

        FeConsumer fe = projector.feConsumer();
        // -1 marks "no power bar": there is no consumer or it needs no power. Otherwise the
        // percentage is scaled to 0..1, so a fillPct of 75 gives 0.75.
        model.power = (fe == null || !fe.requiresPower()) ? -1f : fe.fillPct() / 100f;

        model.channels.clear();
        for (HolographicProjectorBE.DataChannel ch : projector.getAllChannels().values()) {
            MetricType type = ch.getStore().getMetricType();
            // A channel with no samples gets an empty value string and has = false, so formatValue
            // is never asked to format a missing latest value.
            boolean has = ch.getStore().getSampleCount() > 0;
            model.channels.add(new HoloConsole.Channel(ch.getId(), ch.getLabel(),
                    has ? type.formatValue(ch.getStore().getLatestValue()) : "", has));
        }
    }

    @Override
    protected void init() {
        // The preview clock counts from here; render subtracts this to get seconds since opening.
        openedAtNanos = System.nanoTime();
        rebuild();
    }

    /** Rebuild the layout and the widget objects for the current size and tab. */
    private void rebuild() {
        // Layout depends on the screen size and controls depend on the layout and model.tab, so
        // they are always rebuilt together.
        layout = HoloConsole.layout(width, height);
        widgets = HoloConsole.controls(model, layout);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);

        // Seconds since init, e.g. 1.5e9 ns elapsed gives t = 1.5; this drives the preview
        // animation and the paint call.
        float t = (System.nanoTime() - openedAtNanos) / 1e9f;

        // Rebuild the live preview from the projector's channels and the staged settings.
        model.preview = SceneBuilder.build(projector.getAllChannels().values(), model.hidden, model.cfg,
                projector.getLevel() == null ? 0 : projector.getLevel().getGameTime(), t, 1f, 96);

        // Widgets get their update and the current hover position before painting, so hover state
        // drawn this frame matches the mouse.
        for (Widget w : widgets) {
            w.update(partialTick / 20f);
            w.mouseMoved(mouseX, mouseY);
        }

        DrawCtx g = new DrawCtx(graphics, font);
        HoloConsole.paint(g, model, layout, widgets, t);
        g.flush();
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Tab rail first.
        for (int i = 0; i < HoloConsole.Tab.values().length; i++) {
            // A tab hit switches model.tab and rebuilds the widgets, since the old list belongs to
            // the previous tab; the click goes no further.
            if (HoloConsole.tabRect(layout.rail(), i).contains(mx, my)) {
                model.tab = HoloConsole.Tab.values()[i];
                rebuild();
                return true;
            }
        }

        // Controls in the current tab.
        for (Widget w : widgets) {
            // The first widget that accepts the press consumes it, so overlapping controls resolve
            // in list order.
            if (w.mouseDown(mx, my, button)) return true;
        }

        // The channel list toggles visibility (left edge) or focus (rest of the row).
        Rect list = HoloConsole.channelList(layout, model);
        // An empty rect skips channel hit-testing altogether.
        if (!list.isEmpty()) {
            // Only the rows HoloConsole lists take clicks, not the one kept for the "+N more" count.
            int fit = Math.min(model.channels.size(), (int) (list.h / 14));
            if (model.channels.size() > fit) fit = Math.max(0, fit - 1);
            for (int i = 0; i < fit; i++) {
                Rect r = HoloConsole.channelRect(list, i);
                if (r.contains(mx, my)) {
                    HoloConsole.Channel ch = model.channels.get(i);
                    // The leftmost 10 pixels of a row toggle visibility, and the rest sets focus:
                    // for a row at x = 40, a click at 45 hides or shows the channel, and a click
                    // at 55 focuses it.
                    if (mx < r.x + 10) {
                        model.toggleHidden(ch.id());
                    } else {
                        // Clicking the focused channel again clears the focus.
                        model.cfg.setFocusChannelId(ch.id().equals(model.cfg.getFocusChannelId()) ? "" : ch.id());
                        model.touch();
                    }
                    return true;
                }
            }
        }

        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        boolean handled = false;
        // The non-short-circuit |= delivers the release to every widget, even after one has
        // handled it, so none is left in a pressed or dragging state.
        for (Widget w : widgets) handled |= w.mouseUp(mx, my, button);
        return handled || super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        for (Widget w : widgets) {
            if (w.mouseDragged(mx, my, button, dx, dy)) return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public void resize(Minecraft mc, int w, int h) {
        super.resize(mc, w, h);
        // The layout is sized from width and height, so it must be recomputed after the base class
        // takes the new size.
        rebuild();
    }

    @Override
    public void onClose() {
        // Nothing is sent when no staged change set dirty.
        if (model.dirty) apply();
        super.onClose();
    }

    /** Push the staged model to the projector block entity, in one packet. */
    private void apply() {
        // Hidden channels ride inside the hologram-settings payload.
        CompoundTag hidden = projector.getHologramSettings().save();
        // The projector's current hologram settings are serialized, and their "HiddenChannels"
        // entry is overwritten with the staged set, so other hologram fields travel unchanged.
        ListTag list = new ListTag();
        for (String id : model.hidden) list.add(StringTag.valueOf(id));
        hidden.put("HiddenChannels", list);

        PacketDistributor.sendToServer(new HoloMk3ConfigPacket(
                projector.getBlockPos(),
                model.cfg.save(),
                hidden,
                model.redstoneEnabled,
                model.redstoneChannelId,
                model.redstoneThreshold,
                model.redstoneAbove,
                model.redstoneMode,
                model.scanEnabled));

        // Optimistic local update so the new settings show before the sync packet lands.
        projector.setMk3Settings(HoloMk3Settings.load(model.cfg.save()));
        // Cleared so a second apply without new edits sends nothing.
        model.dirty = false;
    }

    /**
     * Returning false keeps a single-player world running while the screen is open.
     */
    @Override
    public boolean isPauseScreen() { return false; }
}
