/*
 * Client screen that edits a lighting trigger block entity's mode and action using two cycling
 * buttons and a Done button. Each click reads the current value, writes the next one in a fixed
 * cycle straight onto the held block entity, and relabels the button. render draws its own panel
 * and then each widget on top.
 */
package com.alsator.lighting.gui;

import com.alsator.lighting.trigger.LightingTriggerBE;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class LightingTriggerScreen extends Screen {
    private final LightingTriggerBE triggerBE;

    public LightingTriggerScreen(LightingTriggerBE triggerBE) {
        super(Component.literal("Lighting Trigger Configuration"));
        this.triggerBE = triggerBE;
    }

    @Override
    protected void init() {
        super.init();
        // Centers a 240x180 panel; render repeats the same math, so both must change together.
        int startX = (this.width - 240) / 2;
        int startY = (this.height - 180) / 2;

        // Trigger Mode Selection: [RISING_EDGE | FALLING_EDGE | TRAIN_ENTER]
        this.addRenderableWidget(Button.builder(Component.literal("Trigger Mode: " + triggerBE.getTriggerMode()), b -> {
            // Cycles RISING_EDGE to FALLING_EDGE to TRAIN_ENTER and back to RISING_EDGE.
            // Comparison ignores case, and any other value, including null, resets to RISING_EDGE.
            if ("RISING_EDGE".equalsIgnoreCase(triggerBE.getTriggerMode())) {
                triggerBE.setTriggerMode("FALLING_EDGE");
            } else if ("FALLING_EDGE".equalsIgnoreCase(triggerBE.getTriggerMode())) {
                triggerBE.setTriggerMode("TRAIN_ENTER");
            } else {
                triggerBE.setTriggerMode("RISING_EDGE");
            }
            // The label is built only once in init, so it has to be rebuilt here after the value
            // changes.
            b.setMessage(Component.literal("Trigger Mode: " + triggerBE.getTriggerMode()));
        }).bounds(startX + 20, startY + 40, 200, 20).build());

        // Action Selection: [TOGGLE_PROGRAM | START_PROGRAM | STOP_PROGRAM | BLACKOUT]
        this.addRenderableWidget(Button.builder(Component.literal("Action: " + triggerBE.getAction()), b -> {
            // Cycles through four actions, ending at BLACKOUT before wrapping; any unrecognised
            // value restarts at TOGGLE_PROGRAM.
            if ("TOGGLE_PROGRAM".equalsIgnoreCase(triggerBE.getAction())) {
                triggerBE.setAction("START_PROGRAM");
            } else if ("START_PROGRAM".equalsIgnoreCase(triggerBE.getAction())) {
                triggerBE.setAction("STOP_PROGRAM");
            } else if ("STOP_PROGRAM".equalsIgnoreCase(triggerBE.getAction())) {
                triggerBE.setAction("BLACKOUT");
            } else {
                triggerBE.setAction("TOGGLE_PROGRAM");
            }
            b.setMessage(Component.literal("Action: " + triggerBE.getAction()));
        }).bounds(startX + 20, startY + 70, 200, 20).build());

        // Done button
        this.addRenderableWidget(Button.builder(Component.literal("Done"), b -> this.onClose())
                .bounds(startX + 70, startY + 140, 100, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // This class does not override renderBackground, so the screen's default background is
        // drawn first.
        this.renderBackground(graphics, mouseX, mouseY, partialTick);

        int startX = (this.width - 240) / 2;
        int startY = (this.height - 180) / 2;

        // Render background window layer
        graphics.fill(startX, startY, startX + 240, startY + 180, 0xEE1E1E28);
        graphics.drawCenteredString(this.font, this.title, this.width / 2, startY + 15, 0xFFFFFFFF);

        // Widgets are drawn by looping over renderables instead of calling super.render, and after
        // the panel so they appear on top of it.
        for (Renderable renderable : this.renderables) {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the screen is open.
        return false;
    }
}
