/*
 * Runs an AerialConsole inside a client screen that does not pause the game, for the helm block at
 * pos. Render, tick, mouse and key events go to the console first, and they reach the base screen
 * only if the console does not take them. The console draws into a Recorder, which is replayed
 * onto GuiGraphics each frame, and the console's tooltip lines are drawn after that. The inner
 * Host gives the console text widths, translations, key bindings and a way to send
 * AerialActionPacket. While the screen is open it sends action 1 every 40 ticks, and on close it
 * sends action 0 and stores the current page.
 */
package com.alsator.vccmk4.client;

import com.alsator.client.LocalGuiDensity;
import com.alsator.vccmk4.console.AerialConsole;
import com.alsator.vccmk4.console.ConsoleHost;
import com.alsator.vccmk4.network.AerialActionPacket;
import com.alsator.vccmk4.network.AerialView;
import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.neoforge.network.PacketDistributor;

/** The aerial console screen. Closed by the inventory key or Esc; closing releases the helm. */
public class AerialScreen extends Screen implements LocalGuiDensity, HelmScreen {
    /** The last tab viewed - persists across opens. */
    private static AerialConsole.Page lastPage = AerialConsole.Page.FLIGHT;

    /** The keepalive period, ticks. */
    private static final int KEEPALIVE_TICKS = 40;

    private final BlockPos pos;
    private final AerialConsole console;
    private final Vcc4Screen.Recorder recorder = new Vcc4Screen.Recorder();
    private int ticks;

    public AerialScreen(BlockPos pos, AerialView view) {
        super(Component.translatable("gui.create_stats.vcc_mk4_aerial.title"));
        // The position is kept as an immutable copy, so every packet this screen sends names the
        // same helm.
        this.pos = pos.immutable();
        // The console opens on the page stored by the last close. That page is static, so it is
        // shared across all helms.
        console = new AerialConsole(new Host(), view, lastPage);
    }

    @Override public BlockPos pos() { return pos; }

    /** Server refresh. */
    public void accept(AerialView view) { console.accept(view); }

    // ------------------------------------------------------------------ HelmScreen

    /** Whether this console wants the held inputs at the helm. */
    @Override
    public boolean passesKeys() {
        return console.passesKeys();
    }

    @Override public int maxEffectiveGuiScale() {
        Window window = Minecraft.getInstance().getWindow();
        // The starting value is the window's GUI scale, rounded and never below 1. For example, a
        // 1920x1080 window at scale 4 gives 480x270, which is too short for 280 rows, so the loop
        // moves on to scale 3, where 640x360 fits.
        int max = Math.max(1, (int) Math.round(window.getGuiScale()));
        // the largest scale at which a 464x280 console still fits
        for (int scale = max; scale > 1; scale--) {
            if (window.getWidth() / scale >= 464
                    && window.getHeight() / scale >= 280) return scale;
        }
        return 1;
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void tick() {
        console.tick();
        // The counter is incremented before the check, so the first keepalive goes out on the 40th
        // tick after opening and then every 40 ticks after that.
        if (++ticks % KEEPALIVE_TICKS == 0) {
            PacketDistributor.sendToServer(AerialActionPacket.of(pos, AerialActionPacket.KEEPALIVE), new CustomPacketPayload[0]);
        }
    }

    /** Releases the helm and remembers the current tab. */
    @Override
    public void onClose() {
        PacketDistributor.sendToServer(AerialActionPacket.of(pos, AerialActionPacket.CLOSE), new CustomPacketPayload[0]);
        // The page is stored before the base close so that the next AerialScreen reopens on the
        // same tab.
        lastPage = console.page();
        super.onClose();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The base screen is drawn first, so the console is drawn on top of it.
        super.render(graphics, mouseX, mouseY, partialTick);
        // The recorder is started fresh each frame, the console records into it at the current
        // screen size, and then everything recorded is replayed using this screen's font.
        recorder.begin();
        console.render(recorder, width, height, mouseX, mouseY);
        recorder.replay(graphics, font);
        List<String> tooltip = console.tooltip();
        if (!tooltip.isEmpty()) {
            List<Component> lines = new ArrayList<>(tooltip.size());
            for (String line : tooltip) lines.add(Component.literal(line));
            graphics.renderComponentTooltip(font, lines, mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The console gets every click first. The base screen only sees clicks the console does
        // not handle.
        if (console.mouseClicked(mouseX, mouseY, button)) return true;
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The || stops early, so a scroll the console takes never reaches the base screen. Only
        // the vertical amount is passed to the console.
        return console.mouseScrolled(mouseX, mouseY, scrollY)
                || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Keys the console takes come before the inventory-key check. A key the console takes
        // therefore never closes the screen.
        if (console.keyPressed(keyCode, scanCode)) return true;
        // the inventory key closes this console too; Esc is handled by the base screen
        if (minecraft != null && minecraft.options.keyInventory.matches(keyCode, scanCode)) {
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        // The release always goes to the console, whatever it returns, so a key held through the
        // console is never left stuck down. The return value comes from the base screen alone.
        console.keyReleased(keyCode, scanCode);
        return super.keyReleased(keyCode, scanCode, modifiers);
    }

    private final class Host implements ConsoleHost {
        @Override public int width(String text) { return font.width(text); }
        @Override public String tr(String key, Object... args) { return I18n.get(key, args); }
        @Override public String name(String itemId) {
            // A null or empty id shows as an empty name.
            if (itemId == null || itemId.isEmpty()) return "";
            // an id without a translation is shown as is
            return I18n.exists(itemId) ? I18n.get(itemId) : itemId;
        }
        @Override public String keyName(int slot) { return Vcc4Keys.name(slot); }
        @Override public List<String> keyAlso(int slot) { return Vcc4Keys.alsoBound(slot); }
        @Override public boolean keyLeavesSeat(int slot) { return Vcc4Keys.leavesSeat(slot); }
        @Override public int resolveKey(int keyCode, int scanCode) { return Vcc4Keys.resolve(keyCode, scanCode); }
        @Override public int resolveMouse(int button) { return Vcc4Keys.resolveMouse(button); }
        /**
         * Every console action becomes one packet that carries this screen's helm position.
         */
        @Override public void send(int action, int slot, int id, long value) {
            PacketDistributor.sendToServer(new AerialActionPacket(pos, action, slot, id, value), new CustomPacketPayload[0]);
        }
        @Override public void click() {
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
        }
    }
}
