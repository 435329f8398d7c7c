/*
 * Container screen for a locker menu. It draws a fixed six-row window over a grid that can hold
 * more rows. The scroll position lives in the menu and is only changed by asking the server with a
 * LockerScrollPacket. The screen remembers the last row it asked for so it never repeats a
 * request. Wheel, bar click and knob drag all end in requestScroll. renderBg places the knob from
 * the menu's current row. renderLabels draws the capacity readouts and, when the block entity is
 * available, its clearance badge and code state. render adds hover tooltips.
 */
package com.alsator.gui;

import com.alsator.blockentity.SecurityLockerBE;
import com.alsator.menu.SecurityLockerMenu;
import com.alsator.network.LockerScrollPacket;
import com.alsator.security.Clearance;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The security locker's screen: a header band, one band per row, a player-inventory band, and a
 * scrollbar with capacity readouts on the east side.
 *
 * <p>The header also shows the access rule: the clearance badge and whether a code is set.
 */
@OnlyIn(Dist.CLIENT)
public class SecurityLockerScreen extends AbstractContainerScreen<SecurityLockerMenu> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("create_stats", "textures/gui/security_locker.png");

    /** Panel width and source V offsets of the bands in security_locker.png. */
    private static final int PANEL_W = 190;
    private static final int TOP_V = 0;
    /** Row bands are 18px high, one slot each; live and dead rows have their own band. */
    private static final int ROW_V = 29;
    /**
     * The bands are stacked down the texture: header 0 to 29, live row 29 to 47, dead row 47 to
     * 65, then the bottom band from 65.
     */
    private static final int ROW_DEAD_V = 47;
    private static final int BOTTOM_V = 65;
    /** The scrollbar track and its knob and rack textures. */
    private static final int TRACK_Y = 29;
    private static final int KNOB_U = 192;
    private static final int KNOB_LIVE_V = 0;
    /**
     * The dead knob sits directly below the live one, offset by the 15px knob height.
     */
    private static final int KNOB_DEAD_V = 15;
    private static final int RACK_U = 208;
    private static final int RACK_V = 0;
    /** Counts above this render as 1.0k / 12k. */
    private static final int COMPACT_ABOVE = 999;

    /** Label ink. */
    private static final int INK = 0x404040;
    private static final int INK_DIM = 0x707070;
    private static final int INK_WARN = 0x9A3F24;

    /** True while the knob is held. */
    private boolean scrolling;
    /** Last row the server was asked for; an unchanged row is not sent again. */
    private int requested;

    public SecurityLockerScreen(SecurityLockerMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // 224 is the 190px panel plus the rack, which starts at x 186 and is 38 wide. This keeps
        // the rack inside the screen's bounds.
        this.imageWidth = 224;
        this.imageHeight = menu.panelHeight();
        // The player-inventory label sits 12px above the player grid.
        this.inventoryLabelY = menu.invY() - 12;
        // Starting from the menu's current row means an early scroll that lands on the same row
        // sends nothing.
        this.requested = menu.scrollRow();
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mx, int my) {
        int x = leftPos;
        int y = topPos;
        // Header band.
        g.blit(TEXTURE, x, y, 0, TOP_V, PANEL_W, 29);
        // Rows begin at 29 below the top, which is also TRACK_Y, so the scrollbar and rack line up
        // with the first row.
        y += 29;
        // One band per grid row.
        for (int row = 0; row < 6; row++) {
            g.blit(TEXTURE, x, y, 0, menu.rowLive(row) ? ROW_V : ROW_DEAD_V, PANEL_W, 18);
            y += 18;
        }
        g.blit(TEXTURE, x, y, 0, BOTTOM_V, PANEL_W, 97);
        // The east wall: knob first, then the rack the readouts ride.
        boolean scrollable = menu.scrollable();
        // The knob is drawn at x+172, and its vertical position comes from knobY.
        g.blit(TEXTURE, x + 172, topPos + knobY(),
                KNOB_U, scrollable ? KNOB_LIVE_V : KNOB_DEAD_V, 12, 15);
        g.blit(TEXTURE, x + 186, topPos + TRACK_Y, RACK_U, RACK_V, 38, gridHeight());
    }

    private static int gridHeight() {
        return 108;
    }

    /**
     * Counts over 999 are drawn in compact form ("1.0k", "12k") instead of the full number.
     */
    @Override
    protected void renderSlot(GuiGraphics g, Slot slot) {
        ItemStack stack = slot.getItem();
        // Only counts above 999 take this path; every other slot uses the normal rendering.
        if (!stack.isEmpty() && stack.getCount() > COMPACT_ABOVE) {
            g.pose().pushPose();
            g.pose().translate(0, 0, 100);
            // The seed passed to renderItem is derived from the slot's position, so each slot gets
            // a different seed.
            g.renderItem(stack, slot.x, slot.y, slot.x + slot.y * imageWidth);
            g.renderItemDecorations(this.font, stack, slot.x, slot.y, compact(stack.getCount()));
            g.pose().popPose();
            return;
        }
        super.renderSlot(g, slot);
    }

    /**
     * Under 10,000, the count rounds to tenths of a thousand: 1234 becomes 1.2k, and 9960 becomes
     * 10.0k. From 10,000 up it rounds to whole thousands: 12499 becomes 12k and 12500 becomes 13k.
     * The smallest input here, 1000, gives 1.0k.
     */
    private static String compact(int count) {
        if (count < 10_000) {
            int hundreds = (count + 50) / 100; // one decimal below 10k
            return (hundreds / 10) + "." + (hundreds % 10) + "k";
        }
        return ((count + 500) / 1000) + "k";
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mx, int my) {
        g.drawString(font, title, titleLabelX, titleLabelY, INK, false);
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, INK, false);

        // Capacity readouts on the rack: slot count, then stack depth.
        drawReadout(g, 72, String.valueOf(slotCount()));
        drawReadout(g, 88, String.valueOf(menu.stackCap()));

        SecurityLockerBE lock = menu.locker();
        // With no block entity, the title, inventory label and readouts are still drawn, but the
        // access line is skipped.
        if (lock == null) return;

        // An ungoverned locker, or one with no code, is drawn in the warning ink instead of the
        // dim ink.
        String badge = lock.governed()
                ? Clearance.badge(lock.requiredLevel()).getString()
                : Component.translatable("gui.create_stats.locker.ungoverned").getString();
        g.drawString(font, badge, 8, 18,
                lock.governed() ? INK_DIM : INK_WARN, false);

        Component state = Component.translatable(lock.hasCode()
                ? "gui.create_stats.locker.code_set"
                : "gui.create_stats.locker.no_code");
        int width = font.width(state);
        // The text is right-aligned so it ends at x 182.
        g.drawString(font, state, 182 - width, 18,
                lock.hasCode() ? INK_DIM : INK_WARN, false);
    }

    /** Draws a readout right-aligned on the rack, {@code offset} pixels below the track top. */
    private void drawReadout(GuiGraphics g, int offset, String text) {
        g.drawString(font, text, 220 - font.width(text), TRACK_Y + offset + 3, INK, false);
    }

    private int slotCount() {
        // Nine slots per row.
        return menu.rows() * 9;
    }

    // ---- tooltips over the upgrade strip and the two readout cells ----

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        renderTooltip(g, mouseX, mouseY);
        // No tooltips are shown while an item is held on the cursor.
        if (!menu.getCarried().isEmpty()) return;

        List<Component> tip = new ArrayList<>(2);
        // Hit boxes are in panel-local coordinates through within, so they move with leftPos and
        // topPos.
        if (within(mouseX, mouseY, 190, 31, 30, 10)) {
            tip.add(Component.translatable("gui.create_stats.locker.upgrades"));
            tip.add(Component.translatable("gui.create_stats.locker.upgrades_hint").withStyle(ChatFormatting.DARK_GRAY));
        } else if (within(mouseX, mouseY, 192, 101, 30, 14)) {
            tip.add(Component.translatable("gui.create_stats.locker.capacity_slots", slotCount()));
            tip.add(Component.translatable("gui.create_stats.locker.capacity_rows", menu.rows(), 9)
                    .withStyle(ChatFormatting.DARK_GRAY));
        } else if (within(mouseX, mouseY, 192, 117, 30, 14)) {
            tip.add(Component.translatable("gui.create_stats.locker.capacity_depth", menu.stackCap()));
            tip.add(Component.translatable("gui.create_stats.locker.capacity_depth_hint")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        if (!tip.isEmpty()) {
            g.renderComponentTooltip(font, tip, mouseX, mouseY);
        }
    }

    /**
     * Half-open box test: the right and bottom edges are excluded.
     */
    private boolean within(int mouseX, int mouseY, int x, int y, int w, int h) {
        int lx = mouseX - leftPos;
        int ly = mouseY - topPos;
        return lx >= x && lx < x + w && ly >= y && ly < y + h;
    }

    // ---- the east wall: a draggable scrollbar over however many rows exist ----------------------

    private int trackHeight() {
        // The knob's travel is the 108px track minus its own 15px height, which is 93.
        return gridHeight() - 15;
    }

    private int knobY() {
        int range = menu.scrollRange();
        if (range <= 0) return TRACK_Y;
        // For example, scroll range 4 and row 2 put the knob at 29 + round(46.5) = 76. A range of
        // 0 keeps the knob at the top.
        return TRACK_Y + Math.round(trackHeight() * (float) menu.scrollRow() / range);
    }

    /** Move the window to {@code row} and tell the server which rows to send. */
    private void requestScroll(int row) {
        // Clamps to 0..scrollRange. The packet is sent only when the row differs from the last
        // request.
        int clamped = Math.max(0, Math.min(menu.scrollRange(), row));
        if (clamped == requested) return;
        requested = clamped;
        PacketDistributor.sendToServer(new LockerScrollPacket(menu.containerId, clamped));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (menu.scrollable() && scrollY != 0) {
            // One row per wheel event, whatever the wheel magnitude. Scrolling up (positive) moves
            // back one row.
            requestScroll(menu.scrollRow() - (int) Math.signum(scrollY));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A click on the bar starts the drag and jumps the window to the cursor straight away.
        if (menu.scrollable() && overBar(mouseX, mouseY)) {
            scrolling = true;
            dragTo(mouseY);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (scrolling) {
            dragTo(mouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Cleared on any release, whichever button, so a drag never outlives the press.
        scrolling = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    private boolean overBar(double mouseX, double mouseY) {
        // The hit area is the 12px-wide knob column over the full 108px grid height.
        int barX = leftPos + 172;
        int barY = topPos + TRACK_Y;
        return mouseX >= barX && mouseX < barX + 12
                && mouseY >= barY && mouseY < barY + gridHeight();
    }

    private void dragTo(double mouseY) {
        int track = trackHeight();
        // With the knob centred, a cursor 46.5px below the knob's top centre is halfway through
        // the 93px track. With range 4, that gives row 2.
        if (track <= 0) return;
        // Centre the 15px knob on the cursor.
        requestScroll((int) Math.round((mouseY - (topPos + TRACK_Y + 7.5)) / track * menu.scrollRange()));
    }
}
