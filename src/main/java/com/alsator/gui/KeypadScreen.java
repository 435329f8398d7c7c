/*
 * Provides the shared client-side keypad that subclasses bind to a block by supplying submit() and
 * restingLine(). Mouse clicks and number keys both end in typeDigit, which collects up to four
 * digits and calls send on the fourth. Send clears the buffer and hands the code to submit. The
 * server's answer comes back through acceptVerdict, which stores the verdict and lockout time.
 * Those two fields drive the status line, the dimmed keys and the shake. Tick counts the shake and
 * the lockout down, and render draws the panel, pips, optional body, keys and status in that
 * order.
 */
package com.alsator.gui;

import com.alsator.security.LockerCode;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * A four-digit keypad drawn from a sprite sheet.
 *
 * Shared behaviour: keyboard as well as mouse input, a shake on a rejected code, and a lockout during
 * which the keys are disabled. The screen does not pause the game.
 */
@OnlyIn(Dist.CLIENT)
public abstract class KeypadScreen extends Screen {

    /**
     * The default sheet, which subclasses may replace through sheet().
     */
    protected static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("create_stats", "textures/gui/security_locker_keypad.png");

    /** Panel size on the sprite sheet. */
    protected static final int PANEL_W = 132, PANEL_H = 176;
    /**
     * Keys are 20 pixels with a 4-pixel gap, a pitch of 24, so the 3-column grid is 68 pixels
     * wide.
     */
    private static final int KEY = 20, KEY_GAP = 4;
    /** Where the 3 × 4 key grid starts inside the panel. */
    private static final int GRID_X = 32, GRID_Y = 58;
    /** Sprite y of the key face, hover plate and pressed recess. */
    private static final int SPR_KEY_X = 0, SPR_KEY_Y = 176, SPR_HOT_Y = 196, SPR_DOWN_Y = 216;

    /**
     * Plain RGB values with no alpha byte. The pip fill ORs in full alpha itself.
     */
    protected static final int INK = 0x2A2E31;
    protected static final int INK_DIM = 0x6E7774;
    protected static final int INK_BAD = 0xB4361F;
    private static final int PIP_ON = 0xC8A44C, PIP_OFF = 0x3A4043;

    protected final BlockPos pos;
    /** Digits typed so far, at most four. */
    protected final StringBuilder typed = new StringBuilder(4);

    /**
     * Recomputed in init, so the panel stays centred after a resize.
     */
    private int left, top;
    /** Outcome of the last submitted code; drives the status line. */
    @Nullable protected LockerCode.Result verdict;
    /**
     * Remaining lockout reported by the server. While it is above zero, locked() blocks input.
     */
    protected int lockoutSeconds;
    /**
     * Ticks of shake left, counted down in tick.
     */
    protected int shake;
    /**
     * Ticks since the screen opened, incremented once per tick.
     */
    private int sinceOpen;

    /** Seconds since the screen opened, including the partial tick. */
    protected float openSeconds(float partialTicks) {
        // Twenty ticks make a second, so 30 ticks with a partial tick of 0.5 gives 1.525 seconds.
        return (sinceOpen + partialTicks) / 20.0F;
    }

    /** Key currently held down with the mouse, or {@code -1}. */
    private int pressed = -1;

    protected KeypadScreen(BlockPos pos, Component title) {
        super(title);
        this.pos = pos;
    }

    /** The block this keypad is bound to. */
    public BlockPos target() {
        return pos;
    }

    /** Handles a complete four-digit code. */
    protected abstract void submit(String code);

    /** The status line shown when there is no verdict to report. */
    protected abstract Component restingLine();

    // --- geometry: subclasses may override these ---

    /** The text drawn at the top of the panel. */
    protected Component headline() {
        return title;
    }

    protected int panelW() {
        return PANEL_W;
    }

    protected int panelH() {
        return PANEL_H;
    }

    protected int gridX() {
        return GRID_X;
    }

    protected int gridY() {
        return GRID_Y;
    }

    protected int headlineY() {
        return 8;
    }

    protected int pipsY() {
        return 30;
    }

    /** The sprite to sample, so a subclass can ship its own sheet without forking the draw code. */
    protected net.minecraft.resources.ResourceLocation sheet() {
        return TEXTURE;
    }

    /**
     * The sheet size is passed to blit so texture coordinates scale correctly for a sheet of
     * another size.
     */
    protected int sheetW() {
        return 256;
    }

    protected int sheetH() {
        return 256;
    }

    /** Extra drawing after the pips and before the keys. */
    protected void drawBody(GuiGraphics g, int x, int y, float partialTicks) {
    }

    /** The server's answer arrived; show it, and clear the partial code so a retry starts clean. */
    protected void acceptVerdict(@Nullable LockerCode.Result result, int seconds) {
        // The verdict and lockout replace the previous ones and the partial code is dropped. Only
        // a non-null verdict other than OPENED triggers the 10-tick shake.
        this.verdict = result;
        this.lockoutSeconds = seconds;
        typed.setLength(0);
        if (result != null && result != LockerCode.Result.OPENED) shake = 10;
    }

    @Override
    protected void init() {
        left = (width - panelW()) / 2;
        top = (height - panelH()) / 2;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void tick() {
        sinceOpen++;
        if (shake > 0) shake--;
        /* Count the lockout down once per second of game time. */
        if (lockoutSeconds > 0 && minecraft != null && minecraft.level != null
                && minecraft.level.getGameTime() % 20 == 0) lockoutSeconds--;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
        super.render(g, mouseX, mouseY, partialTicks);
        // While shaking, the panel moves 2 pixels right or left, switching every two ticks. For
        // example, shake 10 gives -2 (10 % 4 = 2), and 9 and 8 give +2 and -2 in turn.
        int x = left + (shake > 0 ? (shake % 4 < 2 ? 2 : -2) : 0), y = top;

        // The panel is sampled from the sheet's top-left corner at the panel's own size.
        g.blit(sheet(), x, y, 0, 0, panelW(), panelH(), sheetW(), sheetH());

        g.drawCenteredString(font, headline(), x + panelW() / 2, y + headlineY(), INK);
        drawPips(g, x, y);
        drawBody(g, x, y, partialTicks);
        drawKeys(g, x, y, mouseX, mouseY);
        drawStatus(g, x, y);
    }

    private void drawPips(GuiGraphics g, int x, int y) {
        /* Fixed width for four slots, so the row does not jump as digits arrive. */
        int slot = 18, px = x + (panelW() - 66) / 2;
        for (int i = 0; i < 4; i++) {
            boolean on = i < typed.length();
            g.fill(px, y + pipsY(), px + 12, y + pipsY() + 12, 0xFF000000 | (on ? PIP_ON : PIP_OFF));
            px += slot;
        }
    }

    private void drawKeys(GuiGraphics g, int x, int y, int mouseX, int mouseY) {
        // Keys are indexed 0 to 11 row by row: index i sits at column i % 3 and row i / 3.
        for (int i = 0; i < 12; i++) {
            int col = i % 3, row = i / 3;
            int gx = x + gridX() + col * (KEY + KEY_GAP), gy = y + gridY() + row * (KEY + KEY_GAP);
            boolean hit = mouseX >= gx && mouseX < gx + KEY && mouseY >= gy && mouseY < gy + KEY;
            int face = pressed == i ? SPR_DOWN_Y : (hit ? SPR_HOT_Y : SPR_KEY_Y);
            // The key sprites sit below the panel on the sheet. The v coordinate is the face
            // offset (0, 20 or 40) plus panelH(), so with the default 176-pixel panel it reads
            // rows 176, 196 and 216.
            g.blit(sheet(), gx, gy, SPR_KEY_X, face - SPR_KEY_Y + panelH(), KEY, KEY, sheetW(), sheetH());
            // Labels are dimmed while input is blocked. The key faces still react to the mouse.
            g.drawCenteredString(font, labelOf(i), gx + KEY / 2, gy + 6,
                    locked() ? INK_DIM : INK);
        }
    }

    /** Key labels: 1 to 9, then C (clear), 0 and E (enter). */
    private static String labelOf(int i) {
        // Indexes 0 to 8 are the digits 1 to 9, matching a phone-style layout with the bottom row
        // C, 0, E.
        return switch (i) {
            case 9 -> "C";
            case 10 -> "0";
            case 11 -> "E";
            default -> String.valueOf(i + 1);
        };
    }

    private void drawStatus(GuiGraphics g, int x, int y) {
        Component line;
        int colour = INK_DIM;
        // A lockout or a blocking verdict takes precedence over any wrong-code message. The max
        // shows at least 1 second when the verdict locks input but no seconds were given.
        if (locked()) {
            line = Component.translatable("gui.create_stats.locker.keypad_locked", Math.max(1, lockoutSeconds));
            colour = INK_BAD;
        } else if (verdict == LockerCode.Result.WRONG) {
            line = Component.translatable("gui.create_stats.locker.keypad_wrong");
            colour = INK_BAD;
        } else if (verdict == LockerCode.Result.NO_CODE) {
            line = Component.translatable("gui.create_stats.locker.keypad_no_code");
            colour = INK_BAD;
        } else {
            // With no verdict, or with OPENED, the subclass chooses the line.
            line = restingLine();
        }
        g.drawCenteredString(font, line, x + panelW() / 2, y + panelH() - 16, colour);
    }

    /** Input is ignored during a lockout or after a tamper or lockout verdict. */
    protected boolean locked() {
        // A TAMPER or LOCKED_OUT verdict keeps input blocked even after the countdown reaches
        // zero. Only a new verdict from acceptVerdict clears it.
        return lockoutSeconds > 0
                || verdict == com.alsator.security.LockerCode.Result.TAMPER
                || verdict == com.alsator.security.LockerCode.Result.LOCKED_OUT;
    }

    // --------------------------------------------------------------------- input

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only the left button presses keys, and never while locked. Other clicks fall through to
        // the default handling.
        if (button == 0 && !locked()) {
            int key = keyAt(mx, my);
            if (key >= 0) {
                // Pressed only selects the recessed sprite. The key acts immediately, on press.
                pressed = key;
                press(key);
                return true;
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        /* The key acts on press; release only clears the highlight. */
        pressed = -1;
        return super.mouseReleased(mx, my, button);
    }

    /** The index of the key under the cursor, or {@code -1} between keys and outside the grid. */
    private int keyAt(double mx, double my) {
        // Hit-testing repeats the drawing's grid maths from left and top. The 4-pixel gaps between
        // keys match nothing.
        for (int i = 0; i < 12; i++) {
            int col = i % 3, row = i / 3;
            int gx = left + gridX() + col * (KEY + KEY_GAP), gy = top + gridY() + row * (KEY + KEY_GAP);
            if (mx >= gx && mx < gx + KEY && my >= gy && my < gy + KEY) return i;
        }
        return -1;
    }

    private void press(int key) {
        click();
        // C also clears the verdict, so the status returns to the resting line. E submits whatever
        // has been typed. Index 10 is the 0 key, and indexes 0 to 8 map to the characters '1' to
        // '9'.
        if (key == 9) {
            typed.setLength(0);
            verdict = null;
        } else if (key == 11) {
            send();
        } else {
            typeDigit(key == 10 ? '0' : (char) ('1' + key));
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While locked, every key goes to the default handling, so keys such as Escape keep their
        // usual effect.
        if (locked()) return super.keyPressed(keyCode, scanCode, modifiers);
        /* GLFW digits: top row are keys 48..57, the numpad 320..329, in the same order. */
        if (keyCode >= 320 && keyCode <= 329) {
            // For example, numpad key 325 gives '0' + 5, which is '5'.
            typeDigit((char) ('0' + (keyCode - 320)));
            return true;
        }
        if (keyCode >= 48 && keyCode <= 57) {
            typeDigit((char) ('0' + (keyCode - 48)));
            return true;
        }
        // Backspace in GLFW. It only clicks when a digit is actually removed.
        if (keyCode == 259) {
            /* Backspace removes the last digit. */
            if (typed.length() > 0) {
                typed.setLength(typed.length() - 1);
                click();
            }
            return true;
        }
        // GLFW Enter and numpad Enter.
        if (keyCode == 257 || keyCode == 335) {
            send();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private void typeDigit(char c) {
        // A fifth digit is ignored, though the fourth has already submitted and emptied the buffer
        // by then.
        if (typed.length() >= 4) return;
        typed.append(c);
        // Typing clears the last verdict, so its message disappears as soon as a new code begins.
        verdict = null;
        click();
        if (typed.length() == 4) send();   /* submit automatically on the fourth digit */
    }

    private void send() {
        // An incomplete code is not sent and gets a shorter shake, 8 ticks against a rejection's
        // 10.
        if (typed.length() != 4) {
            shake = 8;   /* incomplete code: shake instead of submitting */
            return;
        }
        String line = typed.toString();
        // The buffer is emptied before submit, so the pips reset even if the subclass closes the
        // screen.
        typed.setLength(0);
        submit(line);
    }

    protected void click() {
        Minecraft mc = Minecraft.getInstance();
        // Plays the standard UI click at normal pitch.
        if (mc != null) {
            mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
        }
    }
}
