/*
 * Shows the preset ring opened by a hub hold and commits one choice. Each frame, render() picks
 * the quadrant under the mouse, previews that preset's result through TimeSwitchView and draws
 * each panel with the pins it would produce. The commit then sends the picked preset to the
 * server, or only plays a click if the hub was picked. It fires on the first of these: use seen up
 * in tick(), the use button or key released, or a left click. removed() clears the preview and
 * disarms TimeSwitchInput however the screen closes.
 */
package com.alsator.client.timeswitch;

import com.alsator.blockentity.SwitchBE;
import com.alsator.network.TimeSwitchEditPacket;
import com.alsator.timeswitch.TimeSwitchProgram;
import com.alsator.timeswitch.TimeSwitchText;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/**
 * The bare dial: four preset panels around the mouse. Drag to a panel and release; release over the hub
 * keeps the pins as they are.
 */
@OnlyIn(Dist.CLIENT)
public class TimeSwitchScreen extends Screen {

    private static final int OUTLINE = 0xFF000000;
    private static final int HIGHLIGHT = 0xFFFFFFFF;
    private static final int FACE = 0xFFC6C6C6;
    private static final int FACE_HOT = 0xFFD8D8D8;
    private static final int SHADOW = 0xFF555555;
    private static final int LABEL = 0xFF404040;
    private static final int PAD = 5;
    /**
     * Radius in pixels around the centre inside which the pointer counts as the hub.
     */
    private static final int HUB_RADIUS = 22;

    /** Order is compass order: up, right, down, left, so a muscle-memory swipe always lands the same card. */
    private static final TimeSwitchProgram.Preset[] SLOTS = {TimeSwitchProgram.Preset.DUSK_TO_DAWN,
            TimeSwitchProgram.Preset.DAYTIME, TimeSwitchProgram.Preset.CLEAR, TimeSwitchProgram.Preset.INVERT};

    private final BlockPos pos;
    /**
     * Slot 0–3 from the last render, or -1 for the hub; commit sends whatever was last drawn as
     * picked.
     */
    private int hovered = -1;
    /**
     * Set by the first commit, so later release events and ticks send nothing more.
     */
    private boolean done;
    /**
     * A layout exists from construction; init() replaces it with one sized to the real screen and
     * the keep label.
     */
    private TimeSwitchRingLayout layout = TimeSwitchRingLayout.of(320, 240, 24);

    public TimeSwitchScreen(BlockPos pos) {
        super(Component.translatable("block.create_stats.time_switch"));
        this.pos = pos.immutable();
    }

    @Override
    protected void init() {
        // Screen runs init() again on resize, so the layout follows the window.
        layout = TimeSwitchRingLayout.of(
                this.width, this.height, this.font.width(Component.translatable("create_stats.time_switch.preset.keep")));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // No blur, no dim: the ring floats over a world the player is still acting in.
    }

    @Override
    public void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Closes when the player or level is gone, the entity at pos is no longer a SwitchBE, or
        // the player is more than 8 blocks (64 squared) from the block's centre.
        if (mc.player == null || mc.level == null
                || !(mc.level.getBlockEntity(pos) instanceof SwitchBE)
                || mc.player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 64.0) {
            onClose();
            return;
        }
        // Commit once the use button is seen released while this screen is open.
        if (!useHeld(mc)) commit();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !(mc.level.getBlockEntity(pos) instanceof SwitchBE be)) return;
        int cx = this.width / 2;
        int cy = this.height / 2;
        // The pick comes from the mouse offset to the screen centre, recomputed every frame.
        hovered = pick(mouseX - cx, mouseY - cy);
        int pins = TimeSwitchView.shownPins(be);
        int hour = TimeSwitchProgram.hourOf(mc.level.getDayTime());

        if (hovered >= 0) {
            TimeSwitchView.preview(pos, result(SLOTS[hovered], pins));
        } else {
            TimeSwitchView.clearPreview(pos); // hovering nothing is previewing nothing
        }

        int[][] rects = layout.rects(this.width, this.height);
        for (int i = 0; i < SLOTS.length; i++) {
            int[] r = rects[i];
            panel(graphics, r[0], r[1], r[2], r[3], i == hovered);
            graphics.drawString(this.font, TimeSwitchText.preset(SLOTS[i]), r[0] + PAD, r[1] + PAD, LABEL, false);
            // Each strip shows the preset's outcome, ticks the cells where it differs from the
            // current pins, and marks the current hour.
            TimeSwitchStrip.draw(graphics, this.font, r[0] + PAD, r[1] + PAD + 14,
                    result(SLOTS[i], pins), pins, hour, true);
        }
        int[] hub = rects[SLOTS.length];
        // The hub is lit when no panel is picked: a release then keeps the pins.
        panel(graphics, hub[0], hub[1], hub[2], hub[3], hovered == -1);
        graphics.drawString(this.font, Component.translatable("create_stats.time_switch.preset.keep"), hub[0] + PAD, hub[1] + PAD, LABEL, false);

        int textW = Math.max(40, this.width - 16);
        List<FormattedCharSequence> hint = this.font.split(Component.translatable("create_stats.time_switch.ring.hint"), textW);
        // The hint lines stack upward from the bottom; three lines start at height-32.
        int hy = this.height - 12 - (hint.size() - 1) * 10;
        for (FormattedCharSequence line : hint) {
            graphics.drawCenteredString(this.font, line, cx, hy, HIGHLIGHT);
            hy += 10;
        }

        super.render(graphics, mouseX, mouseY, partialTick); // the cursor goes on top of the geometry
    }

    private static int result(TimeSwitchProgram.Preset preset, int pins) {
        // Works out what a preset makes of the current pins, for preview and drawing only; the
        // commit sends the preset itself, not this mask.
        return TimeSwitchProgram.preset(preset, pins, 13000L, 23000L);
    }

    /** The four deadzones are quadrants, so any drag direction has an answer; only the hub cancels. */
    private int pick(int dx, int dy) {
        // Example: with rx 88 and ry 76, offset (60, 40) gives nx 0.68 and ny 0.53, so the pick is
        // the right panel (1); offset (10, 10) lies within 22 pixels, so it is the hub. Exact
        // diagonals go to top or bottom.
        if (dx * dx + dy * dy <= HUB_RADIUS * HUB_RADIUS) return -1;
        // Normalize by the ellipse so a wide window does not make the side panels unreachable.
        double nx = dx / (double) layout.rx();
        double ny = dy / (double) layout.ry();
        if (Math.abs(ny) >= Math.abs(nx)) return ny < 0 ? 0 : 2;
        return nx > 0 ? 1 : 3;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // A left click commits whatever render last picked.
        if (button == 0) { // aimed + clicked, the hold-drag rules do not apply
            commit();
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // The block is right-clicked, so the button that commits is the use key, not left.
        if (Minecraft.getInstance().options.keyUse.matchesMouse(button)) {
            commit();
            return true;
        }
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        // A use key bound to the keyboard commits on its release too.
        if (Minecraft.getInstance().options.keyUse.matches(keyCode, scanCode)) {
            commit();
            return true;
        }
        return super.keyReleased(keyCode, scanCode, modifiers);
    }

    @Override
    public void removed() {
        TimeSwitchView.clearPreview(pos);
        TimeSwitchInput.ringClosed(); // however it closed, the button may still be down underneath it
        super.removed();
    }

    private void commit() {
        if (done) return;
        done = true;
        if (hovered >= 0) {
            PacketDistributor.sendToServer(TimeSwitchEditPacket.preset(pos, SLOTS[hovered]));
        } else {
            // Picking the hub sends no packet; a UI click is the only feedback.
            Minecraft.getInstance().getSoundManager().play(
                    SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 0.7f, 0.3f));
        }
        // Closing goes through removed(), which clears the preview and disarms the input handler.
        onClose();
    }

    private static boolean useHeld(Minecraft mc) {
        // Polls the window directly for the bound mouse button or key, choosing the GLFW call by
        // the binding's type.
        com.mojang.blaze3d.platform.InputConstants.Key key = mc.options.keyUse.getKey();
        long window = mc.getWindow().getWindow();
        if (key.getType() == com.mojang.blaze3d.platform.InputConstants.Type.MOUSE) {
            return GLFW.glfwGetMouseButton(window, key.getValue()) == GLFW.GLFW_PRESS;
        }
        return com.mojang.blaze3d.platform.InputConstants.isKeyDown(window, key.getValue());
    }

    /** A raised panel: black frame, light top-left, dark bottom-right, so the hit area reads as a button. */
    private static void panel(GuiGraphics graphics, int x, int y, int w, int h, boolean hot) {
        // Later fills draw over earlier ones: frame, face, top and left highlight, then bottom and
        // right shadow, which leaves a one-pixel outline that turns white when hot.
        graphics.fill(x, y, x + w, y + h, hot ? HIGHLIGHT : OUTLINE);
        graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, hot ? FACE_HOT : FACE);
        graphics.fill(x + 1, y + 1, x + w - 1, y + 2, HIGHLIGHT);
        graphics.fill(x + 1, y + 1, x + 2, y + h - 1, HIGHLIGHT);
        graphics.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, SHADOW);
        graphics.fill(x + w - 2, y + 1, x + w - 1, y + h - 1, SHADOW);
    }
}
