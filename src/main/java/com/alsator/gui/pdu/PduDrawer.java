/*
 * Draws a sliding card for one branch device over the right edge of a panel and turns clicks on it
 * into callback calls. Each draw call eases the open fraction and then lays the card out from top
 * to bottom: label, position with a Locate button, leg, draw, reason, and then either tier and
 * lock rows or a storage body. While drawing, it records the screen rectangles of its buttons.
 * mouseClicked and the rect getters read those rectangles, so they only reflect the most recent
 * frame.
 */
package com.alsator.gui.pdu;

import com.alsator.blockentity.PowerDistributionUnitBE;
import com.alsator.power.FeLock;
import com.alsator.power.FePriority;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * A machine's card that slides in over the right edge of the panel, showing its draw and letting
 * its tier and lock be set.
 */
public final class PduDrawer {

    /** Callbacks fire for the device as drawn, captured at click time. */
    public interface Callback {
        void setTier(PowerDistributionUnitBE.BranchDevice device, FePriority priority);
        void setLock(PowerDistributionUnitBE.BranchDevice device, FeLock lock);
        void locate(PowerDistributionUnitBE.BranchDevice device);
    }

    /**
     * Full card width; draw clamps it to the panel width minus 40, so a 150-wide panel gets a
     * 110-wide card.
     */
    private static final int WIDTH = 132;

    /**
     * The selected device, set to null to start closing.
     */
    private PowerDistributionUnitBE.BranchDevice device;
    /**
     * The last non-null device, kept so the card still has content while it slides shut after
     * device is cleared.
     */
    private PowerDistributionUnitBE.BranchDevice shown;
    /**
     * How far the card is slid in, eased toward 1 while a device is set and toward 0 otherwise.
     */
    private float openFraction;
    private PduRect bounds;

    /**
     * Each entry is {x0, y0, x1, y1, ordinal}, with exclusive right and bottom edges; both lists
     * are cleared and refilled on every draw.
     */
    private final List<int[]> tierHits = new ArrayList<>();
    private final List<int[]> lockHits = new ArrayList<>();
    private int[] locateHit;

    public void setDevice(PowerDistributionUnitBE.BranchDevice device) {
        this.device = device;
        // Clearing the device leaves shown as it was, so the closing animation keeps drawing the
        // old card.
        if (device != null) shown = device;
    }

    public boolean isOpen() {
        // Stays true after the device is cleared, until the slide-out drops to 0.02 or below.
        return device != null || openFraction > 0.02F;
    }

    /** Whether (x, y) is over the drawer. */
    public boolean covers(double x, double y) {
        return bounds != null && bounds.contains(x, y);
    }

    public void draw(GuiGraphics graphics, Font font, PduRect panel, int mouseX, int mouseY,
                     float partialTick, BlockPos guiPos) {
        draw(graphics, font, panel, mouseX, mouseY, partialTick, guiPos, false);
    }

    /** @param showHintSetting whether to show the note that these settings are kept by this panel
     *                         and do not carry over a rewire, when there is room for it. */
    public void draw(GuiGraphics graphics, Font font, PduRect panel, int mouseX, int mouseY,
                     float partialTick, BlockPos guiPos, boolean showHintSetting) {
        // Hit areas are reset before the early return, so a closed or nearly closed card never
        // absorbs clicks.
        openFraction = Ease.ease(openFraction, device != null ? 1F : 0F, 0.25F, partialTick);
        tierHits.clear();
        lockHits.clear();
        locateHit = null;
        if (shown == null || openFraction < 0.02F) {
            bounds = null;
            return;
        }

        int width = Math.min(WIDTH, panel.w() - 40);
        int right = panel.right();
        // The left edge moves with the slide, so at openFraction 0.5 a 110-wide card begins 55 px
        // left of the panel's right edge. The bounds still use the full width from that edge.
        int left = right - Math.round(width * openFraction);
        bounds = new PduRect(left, panel.y(), width, panel.h());

        // Clips to the panel so a half-slid card does not spill past it; every path after this
        // reaches disableScissor at the end.
        graphics.enableScissor(panel.x(), panel.y(), panel.right(), panel.bottom());
        graphics.fill(left - 3, panel.y(), left, panel.bottom(), 0x30000000);   // the edge it rolls in along
        graphics.fill(left, panel.y(), panel.right(), panel.bottom(), 0xFF1A1F26);
        graphics.fill(left, panel.y(), left + 1, panel.bottom(), 0xFF3D4855);

        int x = left + 10;
        int lineRight = right - 10;
        int y = panel.y() + 10;

        graphics.drawString(font, trim(font, shown.label(), lineRight - x),
                x, y, 0xFFE4E9EF, false);
        y += 12;
        BlockPos pos = shown.pos();
        int locateW = font.width("Locate") + 8;
        // The coordinate text is given the Locate button's width plus a small gap less room than
        // the label, leaving space on the right for the Locate button on the same row.
        graphics.drawString(font,
                trim(font, pos.getX() + ", " + pos.getY() + ", " + pos.getZ(), lineRight - x - locateW - 4),
                x, y, 0xFF8A96A4, false);
        int locateX = lineRight - locateW;
        boolean locateHover = mouseX >= locateX && mouseX < locateX + locateW
                && mouseY >= y - 2 && mouseY < y + 9;
        graphics.fill(locateX, y - 2, locateX + locateW, y + 9,
                locateHover ? 0xFF232A33 : 0xFF12161B);
        PduTheme.outline(graphics, locateX, y - 2, locateW, 11, 0xFF2E3742);
        graphics.drawString(font, "Locate", locateX + 4, y, 0xFF5AA9D6, false);
        // Stored with its corners so mouseClicked and locateRect can test and rebuild it without
        // redoing the layout.
        locateHit = new int[]{locateX, y - 2, locateX + locateW, y + 9};
        y += 14;

        graphics.fill(x, y, x + 3, y + 8, PduLegRow.colour(shown.leg()));
        graphics.drawString(font, trim(font, PduLegRow.name(shown.leg()), lineRight - x - 7),
                x + 7, y, 0xFF8A96A4, false);
        y += 12;

        graphics.drawString(font,
                String.format(Locale.ROOT, "%,d FE/t", shown.draw()),
                x, y, 0xFFE4E9EF, false);
        y += 10;
        // A second line appears only for non-storage devices whose cost differs from their draw;
        // when it is skipped, the rows below move up 10 px.
        if (!shown.isStorage() && shown.cost() != shown.draw()) {
            graphics.drawString(font,
                    trim(font, "costed at " + String.format(Locale.ROOT, "%,d", shown.cost()),
                            lineRight - x),
                    x, y, 0xFF56606C, false);
            y += 10;
        }
        y += 4;

        graphics.drawWordWrap(font, Component.literal(shown.reason().description()),
                x, y, lineRight - x, 0xFF8A96A4);
        // Advances by the wrapped height of the reason, so a long description pushes the rows
        // below further down.
        y += font.wordWrapHeight(shown.reason().description(), lineRight - x) + 8;

        if (shown.isStorage()) drawStorageBody(graphics, font, x, lineRight, y);
        else {
            PduCard.drawHeading(graphics, font, "Tier", x, y);
            y += 11;
            for (FePriority tier : FePriority.values()) {
                boolean current = shown.priority() == tier;
                // The current tier gets no hover state, but its fill colour is the same as the
                // hover colour.
                boolean hover = !current && mouseX >= x && mouseX < lineRight
                        && mouseY >= y && mouseY < y + 13;
                graphics.fill(x, y, lineRight, y + 13,
                        current ? 0xFF232A33 : hover ? 0xFF232A33 : 0xFF12161B);
                PduTheme.outline(graphics, x, y, lineRight - x, 13,
                        current ? 0xFFB08C46 : 0xFF2E3742);
                graphics.fill(x + 3, y + 4, x + 8, y + 9, PduGlyphs.tierColour(tier));
                graphics.drawString(font, tier.getDisplayName(), x + 12, y + 3,
                        current ? 0xFFE4E9EF : 0xFF8A96A4, false);
                // The ordinal is stored so mouseClicked can map the row back with
                // FePriority.byOrdinal.
                tierHits.add(new int[]{x, y, lineRight, y + 13, tier.ordinal()});
                y += 15;
            }

            y += 4;
            PduCard.drawHeading(graphics, font, "Lock", x, y);
            y += 11;
            for (FeLock lock : FeLock.values()) {
                boolean current = shown.lock() == lock;
                boolean hover = mouseX >= x && mouseX < lineRight
                        && mouseY >= y && mouseY < y + 13;
                // When guiPos matches the shown machine's position, the Lock off row is drawn in
                // red with a confirmation label instead of its usual look.
                boolean armed = lock == FeLock.FORCE_OFF && guiPos != null && guiPos.equals(shown.pos());
                graphics.fill(x, y, lineRight, y + 13,
                        current || hover ? 0xFF232A33 : 0xFF12161B);
                PduTheme.outline(graphics, x, y, lineRight - x, 13,
                        armed ? 0xFFCF5C4A : current ? 0xFFB08C46 : 0xFF2E3742);
                graphics.drawString(font, armed ? "Sure? Lock off" : lockLabel(lock), x + 6, y + 3,
                        armed ? 0xFFCF5C4A : current ? 0xFFE4E9EF : 0xFF8A96A4, false);
                lockHits.add(new int[]{x, y, lineRight, y + 13, lock.ordinal()});
                y += 15;
            }

            // The hint is drawn only when the caller asks for it and more than 20 px remain above
            // the panel bottom.
            if (showHintSetting && y + 20 < panel.bottom()) {
                y += 4;
                graphics.fill(x, y, lineRight, y + 1, 0xFF2E3742);
                y += 4;
                graphics.drawWordWrap(font, Component.literal(
                        "Settings kept by this panel. "
                                + "Rewiring this machine will not carry them."), x, y, lineRight - x, 0xFF56606C);
            }
        }

        graphics.disableScissor();
    }

    /** Body for a storage device: its charge and the energy moving in or out. */
    private void drawStorageBody(GuiGraphics graphics, Font font, int x, int right, int y) {
        PduCard.drawHeading(graphics, font, "Charge", x, y);
        y += 11;
        graphics.drawString(font,
                trim(font,
                        String.format(Locale.ROOT, "%,d / %,d FE",
                                shown.stored(), shown.capacity()), right - x),
                x, y, 0xFFE4E9EF, false);
        y += 11;
        // Storage devices get no tier or lock rows, so after drawing this body the hit lists stay
        // empty and only Locate can be clicked.
        PduGauge.drawHorizontal(graphics, x, y, right - x, 7, shown.fill(), 0F, 0xFF5AA9D6);
        y += 12;

        int net = shown.draw();
        // The sign decides text and colour: 1500 becomes green "+1,500 FE/t", -200 becomes blue
        // "-200 FE/t" (the format supplies the minus), and 0 becomes "Not moving".
        String flow = net == 0 ? "Not moving"
                : String.format(Locale.ROOT, "%s%,d FE/t", net > 0 ? "+" : "", net);
        graphics.drawString(font, flow, x, y,
                net > 0 ? 0xFF5FBF7F : net < 0 ? 0xFF5AA9D6 : 0xFF8A96A4, false);
        y += 14;

        graphics.drawWordWrap(font, Component.literal(
                        "A battery has no tier and is never shed, so there is nothing here to set."),
                x, y, right - x, 0xFF56606C);
    }

    public PduRect bounds() {
        return bounds;
    }

    /** Null when no tier rows were drawn in the last frame. */
    public PduRect tierRect(FePriority tier) {
        // Looks up the rectangle recorded in the last draw, so it returns null for a storage
        // device or a closed card.
        return rectOf(tierHits, tier.ordinal());
    }

    public PduRect lockRect(FeLock lock) {
        return rectOf(lockHits, lock.ordinal());
    }

    public PduRect locateRect() {
        return locateHit == null ? null
                : new PduRect(locateHit[0], locateHit[1],
                        locateHit[2] - locateHit[0], locateHit[3] - locateHit[1]);
    }

    /**
     * Converts stored corners back to x, y, width and height, returning the first entry whose
     * ordinal matches.
     */
    private static PduRect rectOf(List<int[]> hits, int ordinal) {
        for (int[] hit : hits) {
            if (hit[4] == ordinal)
                return new PduRect(hit[0], hit[1], hit[2] - hit[0], hit[3] - hit[1]);
        }
        return null;
    }

    public boolean mouseClicked(double x, double y, int button, Callback callback) {
        // Only the left button (0) inside the current bounds is handled; any other click returns
        // false so the panel behind can take it.
        if (button != 0 || bounds == null || !bounds.contains(x, y) || shown == null) return false;
        // Checked in order: Locate, then tiers, then locks. The callback receives shown, which is
        // the device that was drawn.
        if (locateHit != null && inside(locateHit, x, y)) {
            callback.locate(shown);
            return true;
        }
        for (int[] hit : tierHits) {
            if (inside(hit, x, y)) {
                callback.setTier(shown, FePriority.byOrdinal(hit[4]));
                return true;
            }
        }
        for (int[] hit : lockHits) {
            if (inside(hit, x, y)) {
                callback.setLock(shown, FeLock.byOrdinal(hit[4]));
                return true;
            }
        }
        return true; // inside the drawer, so the panel behind it stays quiet
    }

    private static boolean inside(int[] r, double x, double y) {
        // Left and top edges are inclusive and right and bottom are exclusive, the same rule the
        // hover tests in draw use.
        return x >= r[0] && x < r[2] && y >= r[1] && y < r[3];
    }

    private static String lockLabel(FeLock lock) {
        return switch (lock) {
            case NONE -> "Auto";
            case FORCE_ON -> "Lock on";
            case FORCE_OFF -> "Lock off";
        };
    }

    private static String trim(Font font, String text, int maxWidth) {
        // Text that already fits is returned unchanged.
        if (font.width(text) <= maxWidth) return text;
        String ellipsis = "...";
        int width = font.width(ellipsis);
        int end = text.length();
        while (end > 0 && font.width(text.substring(0, end)) + width > maxWidth) end--;
        return text.substring(0, end) + ellipsis;
    }
}
