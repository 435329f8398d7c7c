package com.alsator.gui;

import com.alsator.blockentity.StageLightBE;
import com.alsator.blockentity.StageLightMk2BE;
import com.alsator.network.StageLightConfigPacket;
import com.alsator.power.client.FeStatusWidget;
import com.alsator.util.StageLightColors;

import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.DyeColor;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Configuration screen for the Stage Light: pan, tilt, range, brightness, focus, beam width,
 * light spread and effect speed sliders, a beam-filter tint swatch row, toggles for the beam
 * cone, volumetric fog, the live effect and the power switch. Drawn as a dark "lighting desk"
 * panel with a live animated {@linkplain #renderBeamDiagram beam diagram}. Buttons and sliders
 * all ship the new state to the server as one {@link StageLightConfigPacket}.
 */
public class StageLightScreen extends Screen {

    // --- Palette ("lighting desk" console) ---
    private static final int PANEL_BG = 0xF0121821;
    private static final int PANEL_DEEP = 0xFF0B141C;
    private static final int BORDER = 0xFF315064;
    private static final int BORDER_DIM = 0xFF223241;
    private static final int TEXT = 0xFFE7F3F5;
    private static final int TEXT_DIM = 0xFF8FA9B4;
    private static final int CYAN = 0xFF4AD9FF;
    private static final int GREEN = 0xFF62E8A3;
    private static final int AMBER = 0xFFFFC15E;
    private static final int TRACK = 0xFF09121A;
    private static final int SHADOW = 0x8A000000;

    private final StageLightBE be;

    // Working copies of the beam-behaviour dials, sent to the server on change and on close.
    private int pan;
    /**
     * The pan, tilt, range, brightness and focus fields are only written by the slider setter
     * lambdas built in init, so each one always holds the value shown on its slider.
     */
    private int tilt;
    private int range;
    private int brightness;
    private int focus;

    /** Beam cone width — see {@link StageLightBE#getBeamWidth()}. */
    private int beamWidth;
    /** Spill-light spread — see {@link StageLightBE#getLightSpread()}. */
    private int lightSpread;

    /**
     * Beam-filter colour as bare 0xRRGGBB. 0xFFFFFF is the clear swatch, and a swatch is outlined
     * as selected only when this value equals its colour exactly.
     */
    private int tint;
    private boolean beamVisible;
    private boolean volumetric;
    private boolean lit;
    /** Live-effect index — see {@link StageLightBE#getEffect()}. */
    private int effect;
    /** Effect cycle speed, {@code 1..10} — see {@link StageLightBE#getEffectSpeed()}. */
    private int effectSpeed;

    // --- Layout (recomputed in init) ---
    private int panelLeft;
    private int panelTop;

    /**
     * Width of the left control column. Sliders are LEFT_COL - 32 = 248 px wide with 16-px
     * margins, and the beam diagram starts LEFT_COL + 12 px into the panel.
     */
    private static final int LEFT_COL = 280;
    private final int panelWidth = 508;
    private final int panelHeight = 430;

    private static final int SWATCH_COUNT = 17; // 0 = clear, then the 16 dye colours
    private static final int SWATCH_SIZE = 13;
    /**
     * One pixel wider than SWATCH_SIZE, which leaves a 1-px gap. The 17 swatches span 16 * 14 + 13
     * = 237 px, which fits inside the 248-px column.
     */
    private static final int SWATCH_STEP = 14;
    private int swatchX;
    private int swatchY;

    /**
     * The order is fixed because render reads sliders[2] as the range slider for its hint. init
     * fills all eight before render or any mouse handler walks the array.
     */
    private final Slider[] sliders = new Slider[8];
    /**
     * The slider captured on a left press. It keeps getting drag updates even after the pointer
     * leaves its hit box, until mouseReleased clears it and sends the packet.
     */
    private Slider dragging;

    private Button onOffButton;
    private Button coneButton;
    private Button fogButton;
    private Button effectButton;

    /**
     * Copies every dial from the block entity once. After this the screen edits only its own
     * fields and never reads the dials back, so render always shows the local working state.
     */
    public StageLightScreen(StageLightBE be) {
        super(Component.translatable("block.create_stats.stage_light"));
        this.be = be;
        this.pan = be.getPan();
        this.tilt = be.getTilt();
        this.range = be.getRange();
        this.brightness = be.getBrightness();
        this.focus = be.getFocus();
        this.beamWidth = be.getBeamWidth();
        this.lightSpread = be.getLightSpread();
        this.tint = be.getTint();
        this.beamVisible = be.isBeamVisible();
        this.volumetric = be.isVolumetric();
        this.lit = be.isLit();
        this.effect = be.getEffect();
        this.effectSpeed = be.getEffectSpeed();
    }

    /**
     * Runs on open and again on every resize. clearWidgets stops a resize from stacking duplicate
     * buttons, and the sliders are rebuilt so they follow the new centre while the field values
     * carry over.
     */
    @Override
    protected void init() {
        super.init();
        clearWidgets();

        // Centres the 508x430 panel. On a window smaller than the panel the offsets go negative
        // and the panel reaches past the window edge.
        panelLeft = (this.width - panelWidth) / 2;
        panelTop = (this.height - panelHeight) / 2;

        int lx = panelLeft + 16;
        int sliderW = LEFT_COL - 32;
        // The first slider row sits 44 px below the panel top. Each later row moves 34 px lower
        // through the sy += row inside each constructor call, so the eighth lands at panelTop +
        // 282.
        int sy = panelTop + 44;
        final int row = 34;

        // Each slider gets a getter and setter bound to one field, so a drag writes straight into
        // the working copy. The format lambda builds the right-hand readout: pan 12 reads "+12°",
        // while -5 and 0 get no plus sign.
        sliders[0] = new Slider(Component.translatable("block.create_stats.stage_light.pan").getString(),
                lx, sy, sliderW, -75, 75, () -> pan, v -> pan = v,
                v -> (v > 0 ? "+" : "") + v + "°");
        sliders[1] = new Slider(Component.translatable("block.create_stats.stage_light.tilt").getString(),
                lx, sy += row, sliderW, -75, 75, () -> tilt, v -> tilt = v,
                v -> (v > 0 ? "+" : "") + v + "°");
        // The upper bound is read from be.getMaxRange() each time init runs, while the lower bound
        // is fixed at 4.
        sliders[2] = new Slider(Component.translatable("gui.create_stats.stage_light.slider.range").getString(),
                lx, sy += row, sliderW, 4, be.getMaxRange(), () -> range, v -> range = v,
                v -> Component.translatable("gui.create_stats.stage_light.value.blocks", v).getString());
        sliders[3] = new Slider(Component.translatable("gui.create_stats.stage_light.slider.brightness").getString(),
                lx, sy += row, sliderW, 1, 15, () -> brightness, v -> brightness = v,
                v -> v + " / 15");
        // The readout picks a label key by band: 1 to 3 is tight, 8 to 10 is flood, and 4 to 7 is
        // beam. The number itself is passed as the translation argument.
        sliders[4] = new Slider(Component.translatable("gui.create_stats.stage_light.slider.focus").getString(),
                lx, sy += row, sliderW, 1, 10, () -> focus, v -> focus = v,
                v -> Component.translatable(v <= 3 ? "gui.create_stats.stage_light.value.tight"
                        : v >= 8 ? "gui.create_stats.stage_light.value.flood" : "gui.create_stats.stage_light.value.beam", v).getString());
        sliders[5] = new Slider(Component.translatable("gui.create_stats.stage_light.slider.beam_width").getString(),
                lx, sy += row, sliderW, 2, 16, () -> beamWidth, v -> beamWidth = v,
                v -> Component.translatable("gui.create_stats.stage_light.value.blocks_cone", v).getString());
        sliders[6] = new Slider(Component.translatable("gui.create_stats.stage_light.slider.light_spread").getString(),
                lx, sy += row, sliderW, 2, 16, () -> lightSpread, v -> lightSpread = v,
                v -> Component.translatable("gui.create_stats.stage_light.value.blocks_light", v).getString());
        sliders[7] = new Slider(Component.translatable("gui.create_stats.stage_light.slider.effect_speed").getString(),
                lx, sy += row, sliderW, 1, 10, () -> effectSpeed, v -> effectSpeed = v,
                v -> v + " / 10");

        // Beam-filter colour swatches sit just under the last slider.
        swatchX = lx;
        // These offsets are fixed values and are not derived from sy. Adding a slider row means
        // moving this, btnY and the rows below by hand.
        swatchY = panelTop + 322;

        // Toggle rows under the swatches
        int btnY = panelTop + 348;
        // Every toggle follows the same three steps: flip the field, relabel the button from the
        // new value, then send. The button rows are at panelTop + 348 and + 372, with the effect
        // cycler spanning the full column.
        coneButton = addRenderableWidget(Button.builder(coneLabel(), b -> {
            beamVisible = !beamVisible;
            b.setMessage(coneLabel());
            sendUpdate();
        }).bounds(panelLeft + 16, btnY, 120, 20).build());

        fogButton = addRenderableWidget(Button.builder(fogLabel(), b -> {
            volumetric = !volumetric;
            b.setMessage(fogLabel());
            sendUpdate();
        }).bounds(panelLeft + LEFT_COL - 16 - 120, btnY, 120, 20).build());

        effectButton = addRenderableWidget(Button.builder(effectLabel(), b -> {
            // Cycles through the four indices effectName knows. From 3, (3 + 1) % 4 = 0 wraps back
            // to none.
            effect = (effect + 1) % 4;
            b.setMessage(effectLabel());
            sendUpdate();
        }).bounds(panelLeft + 16, btnY + 24, LEFT_COL - 32, 20).build());

        // Footer: power switch (left) + close (right)
        int footY = panelTop + panelHeight - 28;
        // The footer row sits 28 px above the panel bottom, at panelTop + 402.
        onOffButton = addRenderableWidget(Button.builder(onOffLabel(), b -> {
            lit = !lit;
            b.setMessage(onOffLabel());
            sendUpdate();
        }).bounds(panelLeft + 16, footY, 120, 20).build());
        // Closing goes through onClose, so this button also sends the final packet.
        addRenderableWidget(Button.builder(Component.translatable("gui.create_stats.stage_light.close"),
                b -> onClose()).bounds(panelLeft + LEFT_COL - 16 - 80, footY, 80, 20).build());
    }

    private Component onOffLabel() {
        return Component.translatable(lit ? "gui.create_stats.stage_light.power.on"
                : "gui.create_stats.stage_light.power.off");
    }

    private Component coneLabel() {
        return Component.translatable(beamVisible ? "gui.create_stats.stage_light.cone.on"
                : "gui.create_stats.stage_light.cone.off");
    }

    private Component fogLabel() {
        return Component.translatable(volumetric ? "gui.create_stats.stage_light.fog.on"
                : "gui.create_stats.stage_light.fog.off");
    }

    /** The effect-cycler button label — names the {@linkplain StageLightBE live effect} in play. */
    private Component effectLabel() {
        return Component.translatable("gui.create_stats.stage_light.effect", effectName(effect));
    }

    /**
     * The readable short name of a {@linkplain StageLightBE#getEffect() live effect} index:
     * none / strobe / pulse / rainbow.
     */
    static String effectName(int effect) {
        // Any index other than 1 to 3 falls back to the none label, including negative or larger
        // values.
        String key = switch (effect) {
            case 1 -> "gui.create_stats.stage_light.effect.strobe";
            case 2 -> "gui.create_stats.stage_light.effect.pulse";
            case 3 -> "gui.create_stats.stage_light.effect.rainbow";
            default -> "gui.create_stats.stage_light.effect.none";
        };
        // Resolved to a plain String because the result is used as an argument inside another
        // translatable component.
        return Component.translatable(key).getString();
    }

    /**
     * Returning false keeps the game running while this screen is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Skip vanilla's background blur/tint; the panel draws its own body.
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Calls the empty override above, so nothing is drawn under the FE card and panel besides
        // what follows. The FE card is pinned 130 px from the window's right edge, independent of
        // the panel position.
        renderBackground(g, mouseX, mouseY, partialTick);

        // FE level/draw card, pinned away from the panel.
        FeStatusWidget.draw(g, this.font, this.width - 130, 8, 120, be.feConsumer());

        // Drop shadow + main panel body.
        g.fill(panelLeft + 5, panelTop + 6, panelLeft + panelWidth + 5, panelTop + panelHeight + 6, SHADOW);
        // The shadow fill just above is offset 5 px right and 6 px down and drawn first. This body
        // covers all of it except the offset strip.
        g.fill(panelLeft, panelTop, panelLeft + panelWidth, panelTop + panelHeight, PANEL_BG);
        drawBorder(g, panelLeft, panelTop, panelWidth, panelHeight, BORDER);
        // Title strip: thin cyan accent + type line.
        g.fill(panelLeft + 1, panelTop + 1, panelLeft + panelWidth - 1, panelTop + 3, CYAN);

        // The concrete type picks the title. It also decides whether the second line shows the
        // static subtitle or the beacon-upgrade status, which is green once installed.
        boolean mk2 = be instanceof StageLightMk2BE;
        g.drawString(font, Component.translatable(mk2
                ? "block.create_stats.stage_light_mk2" : "block.create_stats.stage_light"),
                panelLeft + 16, panelTop + 12, TEXT, false);
        if (mk2) {
            // Mk.II status line in place of the Mk.I subtitle — the beacon status at a glance.
            StageLightMk2BE mk2Be = (StageLightMk2BE) be;
            Component upgradeStatus = Component.translatable(mk2Be.hasBeaconUpgrade()
                    ? "gui.create_stats.stage_light.upgrade.installed"
                    : "gui.create_stats.stage_light.upgrade.hint");
            g.drawString(font, upgradeStatus, panelLeft + 16, panelTop + 24,
                    mk2Be.hasBeaconUpgrade() ? GREEN : TEXT_DIM, false);
        } else {
            g.drawString(font, Component.translatable("gui.create_stats.stage_light.subtitle"),
                    panelLeft + 16, panelTop + 24, TEXT_DIM, false);
        }

        // The sliders are not registered widgets. The screen has to draw them here and route mouse
        // events to them itself.
        for (Slider s : sliders) s.render(g, mouseX, mouseY);

        // Range hint under the range slider (range slider = sliders[2]).
        Slider rangeSlider = sliders[2];
        // The hint switches at be.getPeakRange(): a range at or below it gets the "full" text,
        // anything above gets the "beyond" text, and both quote the peak value.
        Component rangeHint = range <= be.getPeakRange()
                ? Component.translatable("gui.create_stats.stage_light.range_hint.full", be.getPeakRange())
                : Component.translatable("gui.create_stats.stage_light.range_hint.beyond", be.getPeakRange());
        // Drawn 24 px below the slider top. This is past the track border, which ends at y + 17,
        // and inside the 34-px gap before the next row.
        g.drawString(font, rangeHint, rangeSlider.x, rangeSlider.y + 24, AMBER, false);

        // Beam filter swatches.
        g.drawString(font, Component.translatable("gui.create_stats.stage_light.beam_filter"),
                swatchX, swatchY - 12, TEXT_DIM, false);
        // Selection is matched by colour value, not by index. A tint equal to no swatch colour
        // leaves every outline dark.
        for (int i = 0; i < SWATCH_COUNT; i++) {
            int sx = swatchX + i * SWATCH_STEP;
            int value = swatchTint(i);
            boolean selected = tint == value;
            if (i == 0) {
                // Clear swatch: dark desk colour + an "×" mark.
                g.fill(sx, swatchY, sx + SWATCH_SIZE, swatchY + SWATCH_SIZE, 0xFF1B232C);
                g.drawString(font, "×", sx + 3, swatchY + 3, 0xFFB7C4CC, false);
            } else {
                // ORs in full alpha because swatchTint returns only RGB bits.
                g.fill(sx, swatchY, sx + SWATCH_SIZE, swatchY + SWATCH_SIZE, 0xFF000000 | value);
            }
            // The selected swatch gets a white outline. The others get a near-black outline so
            // they stay separated from the panel.
            g.renderOutline(sx, swatchY, SWATCH_SIZE, SWATCH_SIZE, selected ? 0xFFFFFFFF : 0xFF0A1219);
        }

        // Beam projection diagram panel on the right.
        int diagX = panelLeft + LEFT_COL + 12;
        // The diagram fills the right column. With the current sizes it is 508 - 280 - 24 = 204 px
        // wide and 430 - 60 = 370 px tall.
        int diagY = panelTop + 44;
        int diagW = panelWidth - LEFT_COL - 24;
        int diagH = panelHeight - 60;
        renderBeamDiagram(g, diagX, diagY, diagW, diagH);

        // super.render runs last, so the registered buttons draw on top of the custom panel.
        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button is intercepted. Swatches are tested before sliders, and the first
        // hit consumes the click, so nothing else sees it.
        if (button == 0) {
            // Beam-filter swatches.
            if (mouseY >= swatchY && mouseY < swatchY + SWATCH_SIZE) {
                // The row test comes first. A click in the 1-px gap between swatches matches none
                // and falls through to the slider check.
                for (int i = 0; i < SWATCH_COUNT; i++) {
                    int sx = swatchX + i * SWATCH_STEP;
                    if (mouseX >= sx && mouseX < sx + SWATCH_SIZE) {
                        tint = swatchTint(i);
                        sendUpdate();
                        return true;
                    }
                }
            }
            for (Slider s : sliders) {
                if (s.contains(mouseX, mouseY)) {
                    dragging = s;
                    // The value jumps to the click position at once. The packet goes out on
                    // release, not on the press or during the drag.
                    s.setFromMouse(mouseX);
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * The beam-filter colour for swatch {@code i}: index 0 is the clear (neutral white)
     * swatch, the rest map 1:1 onto the 16 dye colours.
     */
    private static int swatchTint(int i) {
        // Swatch i maps to the DyeColor constant at ordinal i - 1, so swatch 1 is the first dye in
        // enum order and swatch 16 the last.
        return i == 0 ? 0xFFFFFF
                : StageLightColors.rgb(DyeColor.values()[i - 1]);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Only the horizontal pointer position is used. Vertical movement is ignored, so the
        // pointer can wander off the track while dragging.
        if (button == 0 && dragging != null) {
            dragging.setFromMouse(mouseX);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Release ends the drag and sends one packet with the final value, so a whole drag
        // produces a single update.
        if (button == 0 && dragging != null) {
            dragging = null;
            sendUpdate();
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling works on whichever slider is under the pointer, whether or not a drag is in
        // progress.
        for (Slider s : sliders) {
            if (s.contains(mouseX, mouseY)) {
                // Moves one step per scroll event in the scroll direction, and nudge clamps it to
                // the slider's range. A purely horizontal scroll gives signum 0, which leaves the
                // value unchanged but still sends.
                s.nudge((int) Math.signum(scrollY));
                sendUpdate();
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Syncs every optic/behaviour dial to the server in a single {@link StageLightConfigPacket},
     * invoked whenever any slider, toggle or swatch changes.
     */
    private void sendUpdate() {
        // Every field goes out on every send, so the server gets a complete state rather than a
        // diff. The argument order must match the packet's constructor parameters.
        PacketDistributor.sendToServer(new StageLightConfigPacket(
                be.getBlockPos(), pan, tilt, range, brightness, focus, tint,
                beamVisible, volumetric, lit, beamWidth, lightSpread,
                effect, effectSpeed));
    }

    @Override
    public void onClose() {
        // Make sure the final state lands server-side even if no last change was packeted.
        sendUpdate();
        // Setting a null screen returns to the game view directly; super.onClose is not called.
        Minecraft.getInstance().setScreen(null);
    }

    // ------------------------------------------------------------------ helpers

    private static void drawBorder(GuiGraphics g, int x, int y, int w, int h, int color) {
        // Draws four 1-px fills for the top, bottom, left and right edges, all inside the w x h
        // box.
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y, x + 1, y + h, color);
        g.fill(x + w - 1, y, x + w, y + h, color);
    }

    /**
     * A live side-view schematic of the rig: a mounted head aims a beam whose angle follows
     * {@link #tilt}, whose length follows {@link #range}, whose cone widens with {@link #focus}
     * up to the beam width, and whose opacity and colour follow {@link #brightness}, the tint
     * and the live effect. Spill rings at the beam end show the light spread, and a separate
     * top-down compass shows the {@link #pan}.
     */
    private void renderBeamDiagram(GuiGraphics g, int x, int y, int w, int h) {
        // Animation clock in 50 ms ticks.
        float time = (System.currentTimeMillis() % 100_000L) / 50.0F;
        // The clock computed above wraps every 100 s, so time runs from 0 to 2000 ticks and stays
        // small enough for float precision.
        g.fill(x, y, x + w, y + h, PANEL_DEEP);
        // Faint vertical grid lines on the workspace.
        for (int gx = x + 28; gx < x + w; gx += 34) g.fill(gx, y, gx + 1, y + h, 0x0A4AD9FF);
        // A slow scanning line moving down the diagram.
        int scanY = y + ((int) (time * 0.8F) % Math.max(1, h));
        // The scan line moves 0.8 px per tick, which is 16 px per second, and wraps at the diagram
        // height. Math.max keeps the modulo from dividing by zero when h is 0.
        g.fill(x, scanY, x + w, scanY + 1, 0x124AD9FF);
        drawBorder(g, x, y, w, h, BORDER_DIM);
        g.fill(x, y, x + w, y + 16, 0xFF0E1722);
        g.drawString(font, Component.translatable("gui.create_stats.stage_light.beam_projection"), x + 8, y + 5, TEXT_DIM, false);
        String status = Component.translatable(lit ? "gui.create_stats.stage_light.state.live"
                : "gui.create_stats.stage_light.state.off").getString();
        // The status text is right-aligned 8 px from the diagram edge by subtracting its rendered
        // width.
        g.drawString(font, status, x + w - 8 - font.width(status), y + 5, lit ? GREEN : 0xFF566D78, false);

        // Live-effect colour and brightness this frame, so the cone visibly flashes/pulses.
        // Neutral white falls back to a warm tone.
        long gameTick = System.currentTimeMillis() / 50L;
        // The tick count comes from the wall clock at 20 per second and is passed with a zero
        // partial tick. Only the RGB bits of tint are handed to the effect function.
        int beamTint = StageLightBE.effectTint(effect, effectSpeed, tint & 0xFFFFFF, gameTick, 0F);
        if (beamTint == 0xFFFFFF) beamTint = 0xFFE8B0;
        // Alpha multiplies three factors: brightness as a fraction of 15 floored at 0.12, a 0.28
        // dimming when unlit, and the effect factor floored at 0.08 while lit. For example,
        // brightness 6, lit, factor 1 gives 0.4, so the fill alpha is (int) (70 * 0.4) = 28.
        float intensity = lit ? 1.0F : 0.28F;
        float effectFactor = lit ? Math.max(0.08F, StageLightBE.effectBrightnessFactor(effect, effectSpeed, gameTick, 0F)) : 1.0F;
        float alpha = Mth.clamp(brightness / 15.0F, 0.12F, 1.0F) * intensity * effectFactor;
        // The head sits centred 44 px below the diagram top. Beam pixels are clipped to a 10-px
        // inner margin, and the ground line is 26 px above the bottom so the caption rows stay
        // clear.
        int source = x + w / 2;
        int sourceY = y + 44;
        int minX = x + 10;
        int maxX = x + w - 10;
        int groundY = y + h - 26;

        // Stand-mounted head.
        g.fill(source - 22, y + 24, source + 22, y + 29, 0xFF16232E);
        drawBorder(g, source - 22, y + 24, 44, 5, BORDER);
        g.fill(source - 13, y + 28, source - 10, sourceY, BORDER);
        g.fill(source + 10, y + 28, source + 13, sourceY, BORDER);
        // Tilt is clamped to ±58° and scaled by 0.7, so the drawn angle never passes about 40.6°
        // from vertical. Tilt 30 draws at 21°, and positive tilt leans the beam right.
        double tanTilt = Math.tan(Math.toRadians(Mth.clamp(tilt, -58, 58) * 0.7D));
        // The cone half-angle grows with focus, from 6.4° at focus 1 to 28° at focus 10.
        double tanSpread = Math.tan(Math.toRadians(4.0D + focus * 2.4D));
        // Pixels per unit of beam width / light spread.
        double t = 0.26D * w / 16.0D;
        // t is pixels per width unit, about 3.3 for a 204-px diagram. Beam width 16 therefore caps
        // the cone half-width near 53 px.
        double beamSpan = beamWidth * t;
        double lightSpan = lightSpread * t;
        // Beam length scales with range, clamped so a tiny range still draws a readable stub.
        float rangeNorm = Mth.clamp(range / 80.0F, 0.30F, 1.0F);
        // Range 80 or more draws the full source-to-ground distance, and below 24 the 0.30 floor
        // holds. With the current 300-px drop, range 40 gives 150 px, and the 18-px minimum covers
        // very short diagrams.
        int beamLength = Math.max(18, (int) ((groundY - sourceY) * rangeNorm));
        int endX = source + (int) (beamLength * tanTilt);
        int endY = sourceY + beamLength;

        // 26 slices, one pixel row each, spread evenly along the beam length.
        int steps = 26;
        int fillColor = argb((int) (70 * alpha), beamTint);
        int coreColor = argb((int) (150 * alpha), beamTint);
        // Horizontal slices of the cone from the lens outward, with a brighter core.
        for (int i = 1; i <= steps; i++) {
            // Each slice's centre follows the tilted axis. Its half-width grows with the focus
            // angle until it reaches the beam-width cap, after which the cone becomes a parallel
            // shaft.
            double u = i / (double) steps;
            int py = sourceY + (int) (beamLength * u);
            int cx = source + (int) (beamLength * u * tanTilt);
            // Slices narrower than 0.6 px are skipped, so there are no single-pixel specks near
            // the lens. The core is half the slice width at roughly double the fill alpha.
            double spread = Math.min(beamLength * u * tanSpread, beamSpan);
            if (spread < 0.6D) continue;
            int left = Math.max(minX, cx - (int) spread);
            int right = Math.min(maxX, cx + (int) spread);
            if (right > left) g.fill(left, py, right, py + 1, fillColor);
            int core = (int) (spread * 0.5D);
            int cl = Math.max(minX, cx - core);
            int cr = Math.min(maxX, cx + core);
            if (cr > cl) g.fill(cl, py, cr, py + 1, coreColor);
        }
        // The centre ray is drawn over the slices. Only its end x is clamped to the margins; the
        // start stays at the lens.
        diagLine(g, source, sourceY, Math.max(minX, Math.min(maxX, endX)), endY, argb((int) (210 * alpha), beamTint));

        // The lens housing is drawn after the beam so it covers the ray's start. Its border and
        // centre take the beam colour only while lit.
        g.fill(source - 7, sourceY - 6, source + 7, sourceY + 6, 0xFF222F3A);
        drawBorder(g, source - 7, sourceY - 6, 14, 12, lit ? 0xFF000000 | beamTint : BORDER);
        g.fill(source - 3, sourceY - 2, source + 3, sourceY + 4, lit ? 0xFF000000 | beamTint : 0xFF2A3A46);

        // Spill-light rings at the beam end: a flattened ellipse kept inside the diagram, with
        // an outer spill ring and a smaller, dimmer inner ring.
        int rx = Math.max(3, (int) Math.min(beamLength * tanSpread, lightSpan));
        // The footprint radius follows the cone's end half-width, capped by light spread instead
        // of beam width, with a floor of 3. The height is 40% of the width for a ground-plane
        // look, so rx 30 gives ry 12.
        int ry = Math.max(2, rx * 2 / 5);
        // The centre is pulled in by rx from each margin, and lifted so the ellipse's lower edge
        // never drops below the ground line.
        int ovalCx = Math.max(minX + rx, Math.min(maxX - rx, endX));
        int ovalCy = Math.min(endY, groundY - ry);
        diagRing(g, ovalCx, ovalCy, rx, ry, argb((int) (120 * alpha), beamTint));
        diagRing(g, ovalCx, ovalCy, Math.max(2, rx * 3 / 5), Math.max(1, ry * 3 / 5), argb((int) (80 * alpha), beamTint));
        // Drifting dust motes in the cone when fog is on.
        if (volumetric && lit) {
            // Motes appear only when fog and power are both on.
            for (int i = 0; i < 6; i++) {
                // Six motes are evenly phased along the beam. Each advances 0.012 of the beam
                // length per tick and wraps, and alpha fades to zero at the far end.
                double u = ((time * 0.012D) + i / 6.0D) % 1.0D;
                int py = sourceY + (int) (beamLength * u);
                int cx = source + (int) (beamLength * u * tanTilt);
                double spread = Math.min(beamLength * u * tanSpread, beamSpan);
                // A sine sway moves each mote across up to 60% of the local cone half-width,
                // clamped to the diagram margins.
                int px = Math.max(minX, Math.min(maxX, cx + (int) (Math.sin((time * 0.1D) + i * 1.7D) * spread * 0.6D)));
                g.fill(px, py, px + 1, py + 1, argb((int) (160 * alpha * (1.0D - u)), 0xFFFFFF));
            }
        }

        // Pan compass card in the upper-right of the diagram (top-down azimuth).
        int panRadius = 12;
        // Pan 0 points straight up. Positive pan swings clockwise because x uses sin and y
        // subtracts cos, so +75 points nearly right.
        int cx = x + w - 22;
        int cy = y + 34;
        // The card runs 13 px below the ring so the compass label fits inside it.
        g.fill(cx - panRadius - 2, cy - panRadius - 2, cx + panRadius + 3, cy + panRadius + 13, 0xCC0A141C);
        diagRing(g, cx, cy, panRadius, panRadius, BORDER);
        // Pan is used unscaled here, unlike tilt, so the needle shows the full ±75° dial range.
        double panRad = Math.toRadians(pan);
        diagLine(g, cx, cy, cx + (int) (Math.sin(panRad) * panRadius), cy - (int) (Math.cos(panRad) * panRadius), lit ? CYAN : TEXT_DIM);
        g.fill(cx - 1, cy - 1, cx + 1, cy + 1, TEXT);
        Component compass = Component.translatable("gui.create_stats.stage_light.pan_compass");
        g.drawString(font, compass, cx - font.width(compass) / 2, cy + panRadius + 2, TEXT_DIM, false);

        // Caption rows: line 1 carries the tilt / range / focus readout, line 2 the beam
        // width and light spread.
        int captionY = y + h - 22;
        // The caption quotes the raw dial values, not the clamped or scaled values used for
        // drawing.
        Component line1 = Component.translatable("gui.create_stats.stage_light.caption.line1", tilt, range, focus);
        Component line2 = Component.translatable("gui.create_stats.stage_light.caption.line2", beamWidth, lightSpread);
        g.drawString(font, line1, x + 8, captionY, TEXT_DIM, false);
        g.drawString(font, line2, x + 8, captionY + 10, 0xFF566D78, false);
    }

    /** Colour with the given opacity packed into the ARGB alpha byte. */
    private static int argb(int alpha, int rgb) {
        // Clamps alpha to 0 to 255 before the shift so it stays within the top byte. Any alpha
        // bits already in rgb are discarded.
        return (Math.max(0, Math.min(255, alpha)) << 24) | (rgb & 0xFFFFFF);
    }

    /** Approximate ellipse outline — just enough to read as a ground footprint at GUI scale. */
    private void diagRing(GuiGraphics g, int cx, int cy, int rx, int ry, int color) {
        // Nonpositive radii draw nothing.
        if (rx <= 0 || ry <= 0) return;
        // Plots 60 single pixels at 6° steps. Large radii leave gaps between the dots, which still
        // read as a ring.
        for (int deg = 0; deg < 360; deg += 6) {
            double rad = Math.toRadians(deg);
            int px = cx + (int) Math.round(Math.cos(rad) * rx);
            int py = cy + (int) Math.round(Math.sin(rad) * ry);
            g.fill(px, py, px + 1, py + 1, color);
        }
    }

    /** Bresenham line — vanilla GUI graphics only expose filled rects. */
    private void diagLine(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
        // Uses the integer error form for every octant. dy is kept negative so one err term
        // decides both the x and y steps.
        int dx = Math.abs(x1 - x0);
        int dy = -Math.abs(y1 - y0);
        int stepX = x0 < x1 ? 1 : -1;
        int stepY = y0 < y1 ? 1 : -1;
        int err = dx + dy;
        int px = x0;
        int py = y0;
        while (true) {
            g.fill(px, py, px + 1, py + 1, color);
            // The exit test runs after plotting, so both end points are drawn, and a zero-length
            // line plots just one pixel.
            if (px == x1 && py == y1) return;
            int e2 = 2 * err;
            if (e2 >= dy) {
                err += dy;
                px += stepX;
            }
            if (e2 <= dx) {
                err += dx;
                py += stepY;
            }
        }
    }

    /** A labelled, draggable integer track with a filled bar and a knob. */
    private final class Slider {
        private final String label;
        /**
         * x and y are the top-left of the label line. They are package-visible so render can place
         * the range hint under sliders[2].
         */
        final int x;
        final int y;
        private final int w;
        private final int min;
        private final int max;
        /**
         * The getter and setter read and write a field of the outer screen. The slider keeps no
         * value of its own.
         */
        private final IntSupplier getter;
        private final IntConsumer setter;
        private final IntFunction<String> format;

        /**
         * The track top sits 11 px below the label's top edge.
         */
        private static final int TRACK_Y_OFFSET = 11;
        private static final int H = 18;

        Slider(String label, int x, int y, int w, int min, int max,
               IntSupplier getter, IntConsumer setter, IntFunction<String> format) {
            this.label = label;
            this.x = x;
            this.y = y;
            this.w = w;
            this.min = min;
            this.max = max;
            this.getter = getter;
            this.setter = setter;
            this.format = format;
        }

        boolean contains(double mx, double my) {
            // The hit box spans the full width, vertically from y + 7 to y + 19. That is larger
            // than the 4-px track, so it is easier to grab.
            return mx >= x && mx < x + w && my >= y + TRACK_Y_OFFSET - 4 && my < y + TRACK_Y_OFFSET + 8;
        }

        void setFromMouse(double mx) {
            // Maps pointer x to 0 to 1 across the width, then rounds the interpolated value. On
            // the 248-px pan slider, 62 px in gives 0.25, which lerps to -37.5 and rounds to -37.
            float t = Mth.clamp((float) ((mx - x) / Math.max(1, w)), 0.0F, 1.0F);
            setter.accept(Math.round(Mth.lerp(t, min, max)));
        }

        void nudge(int delta) {
            // Steps from the current value, and clamping keeps a nudge at either end in place.
            setter.accept(Mth.clamp(getter.getAsInt() + delta, min, max));
        }

        void render(GuiGraphics g, int mouseX, int mouseY) {
            int value = getter.getAsInt();
            // Fraction of the range for bar and knob placement. Math.max guards against dividing
            // by zero when max equals min.
            float t = (value - min) / (float) Math.max(1, max - min);
            int ty = y + TRACK_Y_OFFSET;
            boolean hot = contains(mouseX, mouseY);

            g.drawString(font, label, x, y, TEXT, false);
            String valueText = format.apply(value);
            g.drawString(font, valueText, x + w - font.width(valueText), y, CYAN, false);

            // Track well.
            g.fill(x, ty, x + w, ty + 4, TRACK);
            drawBorder(g, x, ty - 2, w, 8, hot ? CYAN : BORDER_DIM);

            // Filled bar.
            int filled = Math.round(w * t);
            // The green bar is skipped at the minimum, where the rounded fill width is 0.
            if (filled > 0) {
                g.fill(x, ty, x + filled, ty + 4, GREEN);
            }

            // Knob at the thumb position.
            int knobX = x + filled;
            // The knob is 7 px wide around the bar end and 12 px tall, overlapping the track
            // border. It turns green while the pointer is over the hit box.
            g.fill(knobX - 3, ty - 4, knobX + 4, ty + 8, PANEL_DEEP);
            drawBorder(g, knobX - 3, ty - 4, 7, 12, hot ? GREEN : TEXT);
        }
    }
}
