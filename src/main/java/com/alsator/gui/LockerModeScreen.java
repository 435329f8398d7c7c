/*
 * Shows two cards, personal and general, for choosing a security locker's mode, and marks the one
 * the server reports as current. A mouse press arms a card and the release over that same card
 * picks it, while the 1 and 2 keys pick at once. Both paths lead to choose. General sends the mode
 * change to the server and closes. Personal opens the keypad in personal mode, which sends the
 * mode change together with the new code. Pressed is the only state shared between input and
 * drawing, and it selects the card sprite.
 */
package com.alsator.gui;

import com.alsator.network.LockerModePacket;
import com.alsator.security.LockerMode;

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
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Lets the player choose between personal and general mode for a security locker.
 *
 * <p>A card is picked with the mouse, or with the 1 and 2 keys.
 */
@OnlyIn(Dist.CLIENT)
public class LockerModeScreen extends Screen {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("create_stats", "textures/gui/security_locker_mode.png");

    /**
     * The panel is 176 × 132, centred in init.
     */
    private static final int PANEL_W = 176, PANEL_H = 132;
    /** Size and position of the two mode cards inside the panel. */
    private static final int CARD_W = 160, CARD_H = 40, CARD_X = 8, CARD_Y0 = 24, CARD_Y1 = 66;
    /** Sprite y of the card face and its hover/press plates (x 0). */
    private static final int SPR_CARD_Y = 132, SPR_HOT_Y = 172, SPR_DOWN_Y = 212;

    /**
     * Plain RGB colours. The brass tone marks the title and the current mode.
     */
    private static final int INK = 0x2A2E31, INK_DIM = 0x6E7774, BRASS = 0xD0A655;

    private final BlockPos pos;
    /**
     * Used only to place the "current" mark on the matching card.
     */
    private final LockerMode current;

    private int left, top;
    /**
     * Index of the card armed by a mouse press, or -1 when none is armed.
     */
    private int pressed = -1;

    public LockerModeScreen(BlockPos pos, LockerMode current) {
        super(Component.translatable("gui.create_stats.locker.mode"));
        this.pos = pos;
        this.current = current;
    }

    /** The block this screen was opened from. */
    public BlockPos target() {
        return pos;
    }

    @Override
    protected void init() {
        left = (width - PANEL_W) / 2;
        top = (height - PANEL_H) / 2;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
        super.render(g, mouseX, mouseY, partialTicks);
        int x = left, y = top;

        // No sheet size is given, so blit uses its default texture size.
        g.blit(TEXTURE, x, y, 0, 0, PANEL_W, PANEL_H);
        g.drawCenteredString(font, title, x + PANEL_W / 2, y + 8, BRASS);

        card(g, 0, CARD_Y0, mouseX, mouseY, LockerMode.PERSONAL,
                "gui.create_stats.locker.mode_personal", "gui.create_stats.locker.mode_personal_note");
        card(g, 1, CARD_Y1, mouseX, mouseY, LockerMode.GENERAL,
                "gui.create_stats.locker.mode_general", "gui.create_stats.locker.mode_general_note");

        g.drawCenteredString(font, Component.translatable("gui.create_stats.locker.mode_foot"),
                x + PANEL_W / 2, y + PANEL_H - 19, INK_DIM);
    }

    /**
     * The which argument is the card index that pressed is compared with. yOffset is the card's
     * top within the panel.
     */
    private void card(GuiGraphics g, int which, int yOffset, int mouseX, int mouseY, LockerMode mode, String titleKey, String noteKey) {
        int cx = left + CARD_X, cy = top + yOffset;
        boolean hit = mouseX >= cx && mouseX < cx + CARD_W && mouseY >= cy && mouseY < cy + CARD_H;
        // Pressed wins over hover, so an armed card keeps its recessed look even when the cursor
        // leaves it.
        int face = pressed == which ? SPR_DOWN_Y : (hit ? SPR_HOT_Y : SPR_CARD_Y);
        g.blit(TEXTURE, cx, cy, 0, face, CARD_W, CARD_H);

        g.drawString(font, Component.translatable(titleKey), cx + 8, cy + 5, INK, false);
        // The mark is right-aligned 8 pixels inside the card, on the title's line.
        if (mode == current) {
            Component mark = Component.translatable("gui.create_stats.locker.mode_current");
            g.drawString(font, mark, cx + CARD_W - 8 - font.width(mark), cy + 5, BRASS, false);
        }
        int ty = cy + 17;
        // The note wraps to 144 pixels, the card width less 8 pixels each side. Lines start 17
        // pixels down and are spaced 10 pixels apart.
        for (var line : font.split(Component.translatable(noteKey), CARD_W - 16)) {
            g.drawString(font, line, cx + 8, ty, INK_DIM, false);
            ty += 10;
        }
    }

    // --------------------------------------------------------------------- input

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // A press only arms the card. Nothing is chosen until the release.
        if (button == 0) {
            int card = cardAt(mx, my);
            if (card >= 0) {
                pressed = card;
                return true;
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        /* Pick on release, and only if it came up on the same card: drag off a card to back out of it. */
        int armed = pressed;
        // Pressed is cleared before the test, so the recessed sprite never sticks after any
        // release.
        pressed = -1;
        if (button == 0 && armed >= 0 && cardAt(mx, my) == armed) {
            choose(armed);
            return true;
        }
        return super.mouseReleased(mx, my, button);
    }

    private int cardAt(double mx, double my) {
        for (int i = 0; i < 2; i++) {
            // Hit-testing uses the same rectangles the cards are drawn in. Index 0 is personal and
            // 1 is general.
            int cx = left + CARD_X, cy = top + (i == 0 ? CARD_Y0 : CARD_Y1);
            if (mx >= cx && mx < cx + CARD_W && my >= cy && my < cy + CARD_H) return i;
        }
        return -1;
    }

    private void choose(int card) {
        click();
        if (card == 0) {
            /* Personal mode needs a code first; the keypad sends the mode change with it. */
            Minecraft.getInstance().setScreen(new LockerKeypadScreen(pos, true));
        } else {
            // General mode needs no code, so it is sent directly and the screen closes.
            PacketDistributor.sendToServer(LockerModePacket.general(pos));
            onClose();
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Key choices act at once, with no arming step.
        if (keyCode == 49 || keyCode == 321) {   /* '1' / numpad 1 */
            choose(0);
            return true;
        }
        if (keyCode == 50 || keyCode == 322) {   /* '2' / numpad 2 */
            choose(1);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private void click() {
        Minecraft mc = Minecraft.getInstance();
        if (mc != null) {
            mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
        }
    }
}
