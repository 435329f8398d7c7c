/*
 * Draws and handles input for a container screen on a VccMk2Menu, where a left navigation column
 * picks one of six stations and left clicks go to that station's handler. A click either changes
 * screen-local state (station, mixer view, selected prop row, frequency target, payload toggles)
 * or sends a numbered action with one integer value to the server through VccMk2ActionPacket,
 * followed by a UI click sound. Rectangles come from shared geometry helpers and are recomputed on
 * every frame and every click, so the handlers hit-test the same offsets the drawing uses.
 */
package com.alsator.vccmk2;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public class VccMk2Screen extends AbstractContainerScreen<VccMk2Menu> {

    /**
     * Declaration order matters: mouseClicked maps nav index i to values()[i], so reordering
     * constants moves stations in the navigation column.
     */
    private enum Station {
        HANGAR("Hangar", "craft setup"),
        BIND("Bind", "hardware"),
        MIXER("Mixer", "roles & mixing"),
        COCKPIT("Cockpit", "fly & test"),
        AUTO("Auto", "autopilot"),
        ADVANCED("Advanced", "power user");

        final String label;
        final String sub;

        Station(String label, String sub) {
            this.label = label;
            this.sub = sub;
        }
    }

    /**
     * handleMixerClick maps view button i to values()[i] and loops over exactly six, so the
     * constant count and order must match the buttons.
     */
    private enum MixView {
        TOP,
        BOTTOM,
        FRONT,
        REAR,
        LEFT,
        RIGHT
    }

    /**
     * Index i here pairs with mixAxisBtnRect(i) and with mixPreviewAxis.
     */
    private static final String[] AXES = {"Throttle", "Vertical", "Yaw", "Pitch", "Roll"};
    private Station active = Station.HANGAR;
    /**
     * Set by either proposal button in handleHangarClick; while true, those proposal buttons no
     * longer take clicks.
     */
    private boolean proposalDismissed;
    private MixView mixView = MixView.TOP;
    /**
     * Selected prop node index from the schematic (0 to 7), or -1 for no selection; role buttons
     * only respond while this row has a linked propeller card.
     */
    private int mixSelRow = -1;
    /**
     * Axis index into AXES being previewed, or -1; clicking the same axis button again returns it
     * to -1.
     */
    private int mixPreviewAxis = -1;
    /**
     * Non-null only during a cockpit drag; mouseDragged feeds it pointer positions and
     * mouseReleased clears it.
     */
    private Ctl dragCtl;
    /**
     * Cruise position as a fraction along the auto station's cruise track, rewritten while
     * autoDragCruise is set.
     */
    private float autoCruise = 0.4F;
    private boolean autoDragCruise;

    // collected during render, drawn last so it sits on top
    private List<Component> pendingTip;

    // channel * 2 + half of the freq slot waiting for an item, -1 if none
    private int activeFreqTarget = -1;
    /**
     * Payload toggles live only in this screen; flipping them sends no packet.
     */
    private boolean bombSafety;
    private boolean bayOpen;
    /**
     * Millisecond timestamp of the last accepted drop; it starts at 0, so the flash window has
     * long passed until the first drop.
     */
    private long dropFlash;

    // --- render ---

    /** One channel row: name + activity bar + paired dot + 2 freq-item slots. */
    private void drawChannelRow(GuiGraphics g, VccMk2BlockEntity be, String key, String name,
                                int rx, int ry, int rw, double time, int mouseX, int mouseY) {
        // Rows are 18 pixels tall; handleAdvancedClick advances 18 per channel row to stay aligned
        // with this.
        int h = 18;
        boolean hovered = inRect(mouseX, mouseY, rx, ry, rw, h);
        g.fill(rx, ry, rx + rw, ry + h, hovered ? 0xFF161C25 : 0xFF11161D);
        g.drawString(this.font, name, rx + 6, ry + 5, 0xFFE2E7ED, false);
        // The tooltip covers only the 124-pixel name area at the left of the row, not the bar or
        // the slots.
        tip(mouseX, mouseY, rx, ry, 124, h, name, "Assign 2 frequency items, then pair a transmitter.");

        // The channel index picks which freq stacks and pairing state belong to this row; slot
        // indices below are ci * 2 + s, so channel 3 uses 6 and 7.
        int ci = VccMk2BlockEntity.channelIndex(key);
        boolean paired = be != null && be.channelPaired(ci);
        int barX = rx + 132;
        // The bar runs from 132 pixels in to 56 pixels before the right edge, leaving room for the
        // two slots and the dot; on narrow rows of 12 pixels or less it is skipped.
        int barW = (rx + rw - 56) - barX;
        if (barW > 12) {
            g.fill(barX, ry + 7, barX + barW, ry + 11, 0xFF05080C);
            if (paired) {
                // The sine term sweeps 0 to 1, so the fill stays between 20% and 80% of the bar;
                // adding ci shifts the phase so rows do not pulse together.
                double wob = 0.2 + 0.6 * (0.5 + 0.5 * Math.sin(time * 3.0 + ci));
                g.fill(barX, ry + 7, barX + (int) (barW * wob), ry + 11, 0xFF7BD68A);
            }
        }

        // 2 freq-item slots
        for (int s = 0; s < 2; s++) {
            int[] c = advFreqCell(rx, ry, rw, s);
            int idx = ci * 2 + s;
            // The waiting slot gets a gold outline and tinted fill; hover only changes the outline
            // of the other slots.
            boolean active = (idx == activeFreqTarget);
            boolean hov = inRect(mouseX, mouseY, c[0], c[1], 16, 16);
            ItemStack item = be != null ? be.freqStack(ci, s) : ItemStack.EMPTY;
            g.fill(c[0], c[1], c[0] + 16, c[1] + 16, active ? 0xFF24290F : 0xFF05080C);
            g.renderOutline(c[0], c[1], 16, 16, active ? 0xFFF0CD78 : hov ? 0xFF78E6CD : 0xFF8A6E3C);
            if (!item.isEmpty()) {
                g.renderItem(item, c[0], c[1]);
            } else {
                g.drawString(this.font, "+", c[0] + 5, c[1] + 4, 0xFF39414C, false);
            }
        }

        // paired dot
        int dx = rx + rw - 6;
        // The dot sits 6 pixels from the row's right edge and turns green when channelPaired
        // reports the channel as paired.
        g.fill(dx, ry + 6, dx + 4, ry + 12, paired ? 0xFF7BD68A : 0xFF39414C);
    }

    private void drawAdvActions(GuiGraphics g, int mouseX, int mouseY) {
        int[] p = advRightPanel();
        // The payload panel is a fixed 116 pixels tall; the how-it-works panel below starts 12
        // pixels under it.
        int px = p[0], py = p[1], pw = p[2], ph = 116;
        panel(g, px, py, pw, ph);
        g.drawString(this.font, "PAYLOAD  ·  manual + guarded", px + 10, py + 8, 0xFFF0CD78, false);

        int x = px + 10, w = pw - 20;
        // arm safety + bomb bay levers
        advToggleRow(g, "ARM SAFETY", bombSafety ? "ARMED" : "SAFE", bombSafety ? 0xFFE07070 : 0xFF7BD68A,
                x, py + 26, w, mouseX, mouseY);
        advToggleRow(g, "BOMB BAY", bayOpen ? "OPEN" : "CLOSED", bayOpen ? 0xFF7BD68A : 0xFF8A95A0,
                x, py + 48, w, mouseX, mouseY);
        tip(mouseX, mouseY, x, py + 26, w, 18, "Arm Safety", "Master safety for the payload.");
        tip(mouseX, mouseY, x, py + 48, w, 18, "Bomb Bay", "Open the bay before dropping.");

        // big DROP button, guarded + flash
        boolean ok = bombSafety && bayOpen;
        int dy = py + 72, dh = 30;
        // Hover highlighting is only shown when the drop is allowed, which needs both safety armed
        // and bay open.
        boolean dropHov = ok && inRect(mouseX, mouseY, x, dy, w, dh);
        // For 500 ms after a drop the label reads BOMB AWAY and the outline alternates every 100
        // ms: since % 200 below 100 gives white, otherwise red.
        long since = System.currentTimeMillis() - dropFlash;
        boolean flashing = since < 500;
        int fill = ok ? (dropHov ? 0xFF3A1414 : 0xFF241010) : 0xFF161B22;
        int out = flashing ? (since % 200 < 100 ? 0xFFFFFFFF : 0xFFE07070)
                : ok ? 0xFFE07070 : 0xFF39414C;
        g.fill(x, dy, x + w, dy + dh, fill);
        g.renderOutline(x, dy, w, dh, out);
        String dlbl = flashing ? "BOMB AWAY" : "DROP";
        g.drawString(this.font, dlbl, x + (w - this.font.width(dlbl)) / 2, dy + 7, out, false);
        if (!ok) {
            String hint = !bombSafety ? "safety on" : "bay closed";
            g.drawString(this.font, hint, x + (w - this.font.width(hint)) / 2, dy + 18, 0xFFF5C064, false);
        }
        tip(mouseX, mouseY, x, dy, w, dh, "Bomb Drop",
                ok ? "Armed and open, click to drop." : "Arm safety and open the bay first.");

        // how-it-works note
        int ny = py + ph + 12;
        // The note panel fills the gap down to 8 pixels above the inventory panel and is drawn
        // only if that gap exceeds 36 pixels.
        int nh = advInvRect()[1] - 8 - ny;
        if (nh > 36) {
            panel(g, px, ny, pw, nh);
            g.drawString(this.font, "HOW PAIRING WORKS", px + 10, ny + 8, 0xFFF0CD78, false);
            String[] lines = {
                    "1. Click a freq slot, then click an item",
                    "   below to set that half of the frequency.",
                    "2. Put the same 2 items on a transmitter",
                    "   (Linked Controller / keyboard / link).",
                    "3. The VCC receives that channel's signal.",
                    "Both slots filled = paired (green dot)."
            };
            int ty = ny + 24;
            for (String s : lines) {
                g.drawString(this.font, s, px + 10, ty, 0xFF8A95A0, false);
                ty += 12;
            }
        }
    }

    private void advToggleRow(GuiGraphics g, String name, String value, int color,
                              int rx, int ry, int rw, int mouseX, int mouseY) {
        int h = 18;
        g.fill(rx, ry, rx + rw, ry + h, inRect(mouseX, mouseY, rx, ry, rw, h) ? 0xFF161C25 : 0xFF11161D);
        g.drawString(this.font, name, rx + 6, ry + 5, 0xFFE2E7ED, false);
        // The value badge is sized to its text plus 10 and pinned 4 pixels from the row's right
        // edge, so long values grow leftward.
        int bw = this.font.width(value) + 10;
        int bx = rx + rw - bw - 4;
        g.fill(bx, ry + 2, bx + bw, ry + h - 2, dim(color, 0.25));
        g.renderOutline(bx, ry + 2, bw, h - 4, color);
        g.drawString(this.font, value, bx + 5, ry + 5, color, false);
    }

    /** Player inventory so frequency items can be picked to assign. */
    private void drawAdvInventory(GuiGraphics g, int mouseX, int mouseY) {
        int[] b = advInvRect();
        panel(g, b[0], b[1], b[2], b[3]);
        // Picking mode, meaning a freq slot is waiting, changes the header text and lets hovered
        // inventory cells highlight.
        boolean picking = activeFreqTarget >= 0;
        g.drawString(this.font, picking ? "PICK A FREQUENCY ITEM  ·  click one" : "YOUR ITEMS  ·  click a freq slot first",
                b[0] + 10, b[1] + 5, picking ? 0xFFF0CD78 : 0xFF8A95A0, false);

        Player p = Minecraft.getInstance().player;
        if (p == null) {
            return;
        }
        // Slots 0 to 8 go on the lower line at rowHot + 56, and slots 9 to 35 form three rows
        // starting at rowHot; for example slot 20 gives mi 11, column 2, second row.
        int sx = b[0] + 12, cell = 18;
        // main inventory (9-35) in three rows on top, hotbar (0-8) below
        int rowHot = b[1] + 18, rowMain = rowHot + 56;
        for (int i = 0; i < 36; i++) {
            int cx, cy;
            if (i < 9) {
                cx = sx + i * cell;
                cy = rowMain;
            } else {
                int mi = i - 9;
                cx = sx + (mi % 9) * cell;
                cy = rowHot + (mi / 9) * cell;
            }
            // The draw loop reads the local player's inventory list directly, and
            // handleAdvancedClick repeats this same cell math to hit-test it.
            ItemStack st = p.getInventory().items.get(i);
            boolean hov = inRect(mouseX, mouseY, cx, cy, 16, 16);
            g.fill(cx, cy, cx + 16, cy + 16, hov && picking ? 0xFF24290F : 0xFF05080C);
            g.renderOutline(cx, cy, 16, 16, hov && picking ? 0xFFF0CD78 : 0xFF8A6E3C);
            if (!st.isEmpty()) {
                g.renderItem(st, cx, cy);
                g.renderItemDecorations(this.font, st, cx, cy);
            }
        }
    }

    private boolean handleAdvancedClick(double mouseX, double mouseY) {
        // Without a chosen profile the channel list falls back to CUSTOM, which must match the
        // rows the matrix draws for the same state.
        VccMk2BlockEntity be = ((VccMk2Menu) this.menu).blockEntity();
        VccMk2CraftProfile profile = be != null && be.profileChosen() ? be.profile()
                : VccMk2CraftProfile.CUSTOM;
        int[] m = advMatrix();
        int rx = m[0] + 10, rw = m[2] - 20;
        int ry = m[1] + 22;
        // freq slots: walk the rows the same way the matrix lays them out
        for (String[] ch : advChannels(profile)) {
            // Header entries are marked by "H" in the first field, take 20 pixels and have no
            // slots; channel rows take 18, so the walk tracks the same y values as the drawing.
            if ("H".equals(ch[0])) {
                ry += 20;
                continue;
            }
            int ci = VccMk2BlockEntity.channelIndex(ch[1]);
            for (int s = 0; s < 2; s++) {
                int[] c = advFreqCell(rx, ry, rw, s);
                if (inRect(mouseX, mouseY, c[0], c[1], 16, 16)) {
                    int idx = ci * 2 + s;
                    // A filled slot is cleared on click instead of being targeted; an empty slot
                    // toggles as the waiting target, so a second click on it cancels.
                    if (be != null && !be.freqStack(ci, s).isEmpty()) {
                        send(11, idx); // filled slot: clear it
                        activeFreqTarget = -1;
                    } else {
                        activeFreqTarget = activeFreqTarget == idx ? -1 : idx;
                    }
                    click();
                    return true;
                }
            }
            // Only channel rows reach this line; headers have already added their 20 pixels and
            // continued.
            ry += 18;
        }

        // payload controls
        int[] p = advRightPanel();
        int x = p[0] + 10, w = p[2] - 20, py = p[1];
        // These three hit boxes repeat the toggle rows at py + 26 and py + 48 and the drop button
        // at py + 72 from drawAdvActions.
        if (inRect(mouseX, mouseY, x, py + 26, w, 18)) {
            bombSafety = !bombSafety;
            click();
            return true;
        }
        if (inRect(mouseX, mouseY, x, py + 48, w, 18)) {
            bayOpen = !bayOpen;
            click();
            return true;
        }
        // A click on the drop button is consumed even when the drop is not allowed, so it never
        // falls through to the inventory check or the container.
        if (inRect(mouseX, mouseY, x, py + 72, w, 30)) {
            if (bombSafety && bayOpen) {
                dropFlash = System.currentTimeMillis();
                click();
            }
            return true;
        }

        // pick an inventory item for the waiting freq slot
        if (activeFreqTarget >= 0) {
            // Item picking only runs while a slot is waiting, and only non-empty inventory cells
            // accept the click.
            int[] b = advInvRect();
            Player pl = Minecraft.getInstance().player;
            if (pl != null) {
                int sx = b[0] + 12, cell = 18;
                int rowHot = b[1] + 18, rowMain = rowHot + 56;
                for (int i = 0; i < 36; i++) {
                    int cx, cy;
                    if (i < 9) {
                        cx = sx + i * cell;
                        cy = rowMain;
                    } else {
                        int mi = i - 9;
                        cx = sx + (mi % 9) * cell;
                        cy = rowHot + (mi / 9) * cell;
                    }
                    if (inRect(mouseX, mouseY, cx, cy, 16, 16) && !pl.getInventory().items.get(i).isEmpty()) {
                        // Packs target and inventory slot into one value as target * 64 + slot;
                        // slot is below 36, so it never reaches the target's multiples, for
                        // example target 7 with slot 12 gives 460.
                        send(10, activeFreqTarget * 64 + i);
                        activeFreqTarget = -1;
                        click();
                        return true;
                    }
                }
            }
        }
        // Returning false lets mouseClicked pass the click to the container's own handling.
        return false;
    }

    private void drawPlaceholder(GuiGraphics g) {
        // Both lines are centered horizontally on the stage, 14 pixels above and 2 pixels below
        // its vertical middle.
        int cx = stageX() + stageW() / 2, cy = stageY() + stageH() / 2;
        String t = this.active.label + ", coming next";
        g.drawString(this.font, t, cx - this.font.width(t) / 2, cy - 14, 0xFFF0CD78, false);
        String s = "This station's controls land in the next phase.";
        g.drawString(this.font, s, cx - this.font.width(s) / 2, cy + 2, 0xFF8A95A0, false);
    }

    // --- helpers ---

    private void panel(GuiGraphics g, int x, int y, int w, int h) {
        // Shared panel look: dark fill with a bronze outline.
        g.fill(x, y, x + w, y + h, 0xFF12171F);
        g.renderOutline(x, y, w, h, 0xFF8A6E3C);
    }

    private void button(GuiGraphics g, int x, int y, int w, int h, String label, int color,
                        int mouseX, int mouseY) {
        boolean hovered = inRect(mouseX, mouseY, x, y, w, h);
        g.fill(x, y, x + w, y + h, hovered ? 0xFF20262E : 0xFF161B22);
        g.renderOutline(x, y, w, h, color);
        // The label is centered horizontally, and (h - 8) / 2 centers text about 8 pixels tall
        // vertically.
        g.drawString(this.font, label, x + (w - this.font.width(label)) / 2, y + (h - 8) / 2, color, false);
    }

    private void badge(GuiGraphics g, int x, int y, String text, int color) {
        // Badges are 13 pixels tall with 6 pixels of padding on each side of the text.
        int w = this.font.width(text) + 12;
        g.fill(x, y, x + w, y + 13, 0xFF161B22);
        g.renderOutline(x, y, w, 13, color);
        g.drawString(this.font, text, x + 6, y + 3, color, false);
    }

    /** Draw a badge whose right edge sits at rightX. Returns its width. */
    private int badgeRight(GuiGraphics g, int rightX, int y, String text, int color) {
        // Same sizing as badge, but x is found by subtracting the width from rightX; the returned
        // width lets callers stack badges leftward.
        int w = this.font.width(text) + 12;
        int x = rightX - w;
        g.fill(x, y, x + w, y + 13, 0xFF161B22);
        g.renderOutline(x, y, w, 13, color);
        g.drawString(this.font, text, x + 6, y + 3, color, false);
        return w;
    }

    private boolean inRect(double mx, double my, int x, int y, int w, int h) {
        // The range is half-open, so a point on the right or bottom edge misses; cells placed side
        // by side never both match one point.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    // --- hover tooltips (collected, drawn last in render) ---

    private void tip(int mouseX, int mouseY, int x, int y, int w, int h,
                     String title, String... lines) {
        // Called for every hover region during render, so pendingTip ends up holding the last
        // region that matched the pointer.
        if (!inRect(mouseX, mouseY, x, y, w, h)) {
            return;
        }
        List<Component> c = new ArrayList<>();
        c.add(Component.literal(title)
                .withStyle(s -> s.withColor(TextColor.fromRgb(0xF0CD78)).withBold(true)));
        for (String l : lines) {
            c.add(Component.literal(l).withStyle(s -> s.withColor(TextColor.fromRgb(0xB8C2CD))));
        }
        // This overwrites any earlier tooltip from the same frame rather than merging with it.
        this.pendingTip = c;
    }

    // --- input ---

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button reaches station handling; other buttons go straight to the
        // container.
        if (button == 0) {
            Station[] stations = Station.values();
            for (int i = 0; i < stations.length; i++) {
                // Nav items are 134 by 36 at x 8; clicking the already active station consumes the
                // click without a sound.
                if (inRect(mouseX, mouseY, 8, navItemY(i), 134, 36)) {
                    if (this.active != stations[i]) {
                        this.active = stations[i];
                        click();
                    }
                    return true;
                }
            }
            // Only the active station's handler runs; if it declines, the click falls through to
            // the container.
            if (this.active == Station.HANGAR && handleHangarClick(mouseX, mouseY)) {
                return true;
            }
            if (this.active == Station.BIND && handleBindClick(mouseX, mouseY)) {
                return true;
            }
            if (this.active == Station.MIXER && handleMixerClick(mouseX, mouseY)) {
                return true;
            }
            if (this.active == Station.COCKPIT && handleCockpitClick(mouseX, mouseY)) {
                return true;
            }
            if (this.active == Station.AUTO && handleAutoClick(mouseX, mouseY)) {
                return true;
            }
            if (this.active == Station.ADVANCED && handleAdvancedClick(mouseX, mouseY)) {
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape is consumed while a frequency slot is waiting, so the first press only cancels
        // picking and the screen stays open.
        if (this.active == Station.ADVANCED && activeFreqTarget >= 0 && keyCode == 256) {
            activeFreqTarget = -1; // esc cancels frequency assignment
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Each drag applies only to its own station and only while its drag flag or control is
        // set.
        if (button == 0 && this.active == Station.COCKPIT && this.dragCtl != null) {
            updateCtl(this.dragCtl, mouseX, mouseY);
            return true;
        }
        if (button == 0 && this.active == Station.AUTO && this.autoDragCruise) {
            // The track starts 90 pixels into cruise row 0 and ends 6 pixels before its right
            // edge.
            int[] row = autoRowRect(0); // cruise row
            int barX = row[0] + 90, trackW = (row[0] + row[2] - 6) - barX;
            // The value is the pointer's offset along the track over its width, passed through
            // clampF; for example barX 100, trackW 200 and mouseX 150 give 0.25.
            this.autoCruise = clampF((float) ((mouseX - barX) / trackW));
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Releasing any button ends both kinds of drag.
        if (this.dragCtl != null) {
            this.dragCtl = null;
        }
        this.autoDragCruise = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    private boolean handleHangarClick(double mouseX, double mouseY) {
        VccMk2CraftProfile[] values = VccMk2CraftProfile.values();
        for (int i = 0; i < values.length; i++) {
            // Card index i is sent as the value, so it lines up with VccMk2CraftProfile
            // declaration order.
            int[] card = profileCardRect(i);
            if (inRect(mouseX, mouseY, card[0], card[1], card[2], card[3])) {
                send(0, i);
                click();
                return true;
            }
        }

        // The side column begins 24 pixels right of the left column, which takes 56% of the inner
        // stage width; with stageW 444 the inner width is 400, so sideX is stageX + 270.
        int layoutY = stageY() + 50 + 162;
        int sideX = stageX() + 22 + (int) ((stageW() - 44) * 0.56) + 24;
        int sideRight = stageX() + stageW() - 22 - sideX;
        int note = 104;
        int by = layoutY + note;
        // sideRight is a width despite its name; with stageW 444 it is 152, so each button is (152
        // - 12) / 2 = 70 wide with a 12-pixel gap.
        int bw = (sideRight - 12) / 2;
        if (inRect(mouseX, mouseY, sideX, by, bw, 26)) {
            send(1, 0);
            click();
            return true;
        }
        if (inRect(mouseX, mouseY, sideX + bw + 12, by, bw, 26)) {
            send(2, 0);
            click();
            return true;
        }

        // sensor cells: click to clear a manually-added sensor
        for (int i = 0; i < 4; i++) {
            // Clicks on the four sensor cells are always consumed, but action 25 is sent only when
            // that sensor has a manual position.
            int[] c = hangarSensorRect(i);
            if (inRect(mouseX, mouseY, c[0], c[1], c[2], c[3])) {
                VccMk2BlockEntity be = ((VccMk2Menu) this.menu).blockEntity();
                // A null sensorManualPos means there is no manually added sensor to clear, so
                // nothing is sent.
                if (be != null && be.sensorManualPos(i) != null) {
                    send(25, i);
                    click();
                }
                return true;
            }
        }

        VccMk2BlockEntity be = ((VccMk2Menu) this.menu).blockEntity();
        // The proposal buttons take clicks only while the proposal applies, meaning a chosen
        // profile that has not been dismissed.
        if (be != null && be.profileChosen() && !this.proposalDismissed) {
            int px = stageX() + 22, pw = stageW() - 44;
            int propY = stageY() + stageH() - 86;
            // Both buttons sit 38 pixels below the proposal's top, which is 86 pixels above the
            // stage bottom; each only dismisses locally and sends no packet.
            if (inRect(mouseX, mouseY, px + pw - 250, propY + 38, 110, 24)) {
                this.proposalDismissed = true;
                click();
                return true;
            }
            if (inRect(mouseX, mouseY, px + pw - 132, propY + 38, 120, 24)) {
                this.proposalDismissed = true;
                click();
                return true;
            }
        }
        return false;
    }

    private boolean handleBindClick(double mouseX, double mouseY) {
        // Eight type cells, each sending its own index with action 13.
        for (int i = 0; i < 8; i++) {
            int[] t = bindTypeRect(i);
            if (inRect(mouseX, mouseY, t[0], t[1], t[2], t[3])) {
                send(13, i);
                click();
                return true;
            }
        }
        int[] b = bindTableGeom();
        // Two 108-wide footer buttons sit right-aligned with a 6-pixel gap: one from right - 226,
        // the other from right - 112.
        int right = b[0] + b[1], fy = bindFooterY();
        if (inRect(mouseX, mouseY, right - 226, fy, 108, 14)) {
            send(4, 0);
            click();
            return true;
        }
        if (inRect(mouseX, mouseY, right - 112, fy, 108, 14)) {
            send(5, 0);
            click();
            return true;
        }
        return false;
    }

    private boolean handleMixerClick(double mouseX, double mouseY) {
        MixView[] views = MixView.values();
        // Switching views is local only and sends nothing.
        for (int i = 0; i < 6; i++) {
            int[] v = mixViewBtnRect(i);
            if (inRect(mouseX, mouseY, v[0], v[1], v[2], v[3])) {
                this.mixView = views[i];
                click();
                return true;
            }
        }
        int[] nose = mixNoseBtnRect();
        if (inRect(mouseX, mouseY, nose[0], nose[1], nose[2], nose[3])) {
            send(8, 0);
            click();
            return true;
        }
        for (int i = 0; i < AXES.length; i++) {
            int[] a = mixAxisBtnRect(i);
            if (inRect(mouseX, mouseY, a[0], a[1], a[2], a[3])) {
                // Clicking the previewed axis again clears the preview.
                this.mixPreviewAxis = (mixPreviewAxis == i) ? -1 : i;
                click();
                return true;
            }
        }
        VccMk2BlockEntity be = ((VccMk2Menu) this.menu).blockEntity();
        // A row counts as linked only if a propeller card is linked at that row's prop slot;
        // otherwise the auto button is active in place of the role buttons.
        boolean selLinked = this.mixSelRow >= 0 && be != null
                && be.linkedPos(VccMk2BlockEntity.propSlot(this.mixSelRow), "FccPropellerCard") != null;
        if (selLinked) {
            int[] side = mixSideRect();
            if (inRect(mouseX, mouseY, side[0] + side[2] - 58, side[1] + 8, 46, 14)) {
                this.mixSelRow = -1; // close the selection
                click();
                return true;
            }
            VccMk2Role[] roles = VccMk2Role.ASSIGNABLE;
            for (int i = 0; i < roles.length; i++) {
                int[] rb = mixRoleBtnRect(i);
                if (inRect(mouseX, mouseY, rb[0], rb[1], rb[2], rb[3])) {
                    // Row goes in the high bits and role ordinal in the low four, so row 3 with
                    // ordinal 2 gives 50; ordinals must stay below 16 to fit.
                    send(6, this.mixSelRow << 4 | roles[i].ordinal());
                    click();
                    return true;
                }
            }
        } else {
            // The auto button is hit-tested only when no linked row is selected.
            int[] ab = mixAutoBtnRect();
            if (inRect(mouseX, mouseY, ab[0], ab[1], ab[2], ab[3])) {
                send(7, 0);
                click();
                return true;
            }
        }
        // select a prop node on the schematic
        if (be != null) {
            // Node hit boxes are 18 by 18 centered on each position; null entries are prop slots
            // with no node and are skipped.
            int[][] pos = mixNodePositions(mixSchematicRect());
            for (int i = 0; i < 8; i++) {
                // Selecting a node does not check whether it is linked; the side panel acts on it
                // only when it is.
                if (pos[i] != null && inRect(mouseX, mouseY, pos[i][0] - 9, pos[i][1] - 9, 18, 18)) {
                    this.mixSelRow = i;
                    click();
                    return true;
                }
            }
        }
        return false;
    }

    private void send(int action, int value) {
        // The menu's containerId ties the action to this open container.
        PacketDistributor.sendToServer(new VccMk2ActionPacket(this.menu.containerId, action, value));
    }

    private void click() {
        // The same UI button click sound at full pitch follows every accepted action.
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }
}
