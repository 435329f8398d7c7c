/*
 * Draws the client window for the induction smelter on a 176×192 panel texture, and turns clicks
 * on three damper buttons into a packet to the server. Each frame renderBg paints the panel, then
 * the energy bar, the chamber, the heat gauge and the controls row. These read the menu's synced
 * flags and readings, or the live block entity when the client has one, so the animation can be
 * interpolated by partial tick. containerTick advances the animation clock and watches cast
 * progress to start a short flash. Custom tooltips are drawn after everything else, and vanilla
 * item tooltips are held back over the regions that have their own.
 */
package com.alsator.gui;

import com.alsator.blockentity.InductionSmelterBE;
import com.alsator.menu.InductionSmelterMenu;
import com.alsator.network.InductionSmelterActionPacket;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Screen for the induction smelter: an energy bar, the chamber (coil rails, shutter and the work
 * piece travelling along the tunnel), a heat gauge with its cap, the damper buttons and the status
 * readouts and lamps.
 */
public class InductionSmelterScreen extends AbstractContainerScreen<InductionSmelterMenu> {
    /**
     * One sheet holds the panel background at (0, 0) and the sprites listed below; the blit calls
     * that pass no sheet size use the default 256×256.
     */
    private static final ResourceLocation TEXTURE =
        ResourceLocation.fromNamespaceAndPath("create_stats", "textures/gui/induction_smelter.png");

    /**
     * Copied into imageWidth and imageHeight, so the base class centres the panel and sets leftPos
     * and topPos from these.
     */
    private static final int PANEL_W = 176;
    private static final int PANEL_H = 192;

    // ---- panel regions (relative to the panel origin) ----------------------------------------
    private static final int ENERGY_X = 7,   ENERGY_Y = 17, ENERGY_W = 14, ENERGY_H = 48;
    private static final int CHAMBER_X = 48, CHAMBER_Y = 17, CHAMBER_W = 82, CHAMBER_H = 48;
    /**
     * The inside of this strip, between 1-pixel borders, is 121 − 2 = 119 pixels, the width of the
     * heat sprite.
     */
    private static final int HEAT_X = 7,     HEAT_Y = 67,   HEAT_W = 121,  HEAT_H = 10;
    /** Lane caption, to the right of the heat gauge. */
    private static final int LANE_X = HEAT_X + HEAT_W + 4, LANE_Y = HEAT_Y;
    /**
     * LANE_X works out to 7 + 121 + 4 = 132 and LANE_W to 176 − 8 − 132 = 36, so the caption box
     * ends 8 pixels from the panel's right edge.
     */
    private static final int LANE_W = PANEL_W - 8 - LANE_X, LANE_H = HEAT_H;
    /** Three damper buttons, then the FE/t readout at the right end of the row. */
    private static final int BTN_Y = 82, BTN_W = 34, BTN_H = 14;
    /**
     * With BTN_W 34 the buttons cover 8–41, 44–77 and 80–113, with 2-pixel gaps; index i is also
     * the damper value compared with menu.damper() and sent on click.
     */
    private static final int[] BTN_X = {8, 44, 80};
    /**
     * READOUT_W is 176 − 118 − 8 = 50, the box the FE/t text is centred in.
     */
    private static final int READOUT_X = 118, READOUT_Y = BTN_Y, READOUT_W = PANEL_W - READOUT_X - 8, READOUT_H = BTN_H;

    // ---- chamber layout, and sprite rects in the texture (u, v, w, h) ------------------------
    private static final int HOUSING_H = 6, COIL_H = 5, TUNNEL_H = 24;
    /**
     * Coils, shutter and work piece all inset by these, so their horizontal runs line up.
     */
    private static final int LIP_W = 8, BACK_W = 8;       // margins either side of the coil run
    /**
     * 46 rows tall, which is ENERGY_H less its two 1-pixel borders; renderEnergy scales the fill
     * by this height.
     */
    private static final int[] SPR_ENERGY = {176, 0, 12, 46};
    private static final int[] SPR_GLOW = {176, 48, 16, 16};
    private static final int[] SPR_LEAF = {194, 48, 8, 12};
    private static final int[] SPR_HEAT = {0, 196, 119, 8};

    // ---- palette (ARGB) ----------------------------------------------------------------------
    private static final int COIL_LIT = 0xFFFFB856;
    private static final int COIL_CORE = 0xFFFFF2D2;
    private static final int HEAT_HI = 0xFFFFC46A;
    private static final int AMBER = 0xFFF0A42C;
    private static final int RED = 0xFFE0463A;
    private static final int GREEN = 0xFF5CD872;
    private static final int ARC_BLUE = 0xFF9CD8FF;
    private static final int INK = 0xFF404040;
    private static final int INK_DIM = 0xFF767676;
    private static final int BRASS = 0xFFCBA04C;
    private static final int BTN_FACE = 0xFF9E9E9E;
    private static final int DARK = 0xFF3A3F47;

    /** Client ticks since the screen opened (drives the coil animation). */
    private int ticks;
    /** White wash after a finished cast. */
    private int flash;
    /** Previous tick's cast progress, to spot a finished cast. */
    private float lastProgress;

    public InductionSmelterScreen(InductionSmelterMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = PANEL_W;
        this.imageHeight = PANEL_H;
        this.inventoryLabelX = 8;
        // 192 − 91 = 101, the label's y inside the panel.
        this.inventoryLabelY = PANEL_H - 91;       // "Inventory" over the player grid
        this.titleLabelX = 8;
        this.titleLabelY = 6;
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Only counts while the screen is open, so the coil phase restarts each time the screen
        // opens.
        ticks++;
        float progress = menu.progress();
        // A finished cast shows as progress dropping from a real peak back to near zero: flash there.
        if (lastProgress > 0.55F && progress < 0.05F) flash = 12;
        lastProgress = progress;
        // The decrement runs on the same tick as the set, so a new flash is first drawn at 11 and
        // fades out over 11 ticks.
        if (flash > 0) flash--;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draws the background, slots and labels; renderTooltip, which is overridden below, is
        // called next.
        super.render(graphics, mouseX, mouseY, partialTick);
        this.renderTooltip(graphics, mouseX, mouseY);
        renderCustomTooltips(graphics, mouseX, mouseY);   // AFTER everything: a tooltip is an overlay
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int left = leftPos, top = topPos;
        // Panel first; every later draw in this method lies on top of it.
        graphics.blit(TEXTURE, left, top, 0, 0, PANEL_W, PANEL_H);
        renderEnergy(graphics, left, top);
        renderChamber(graphics, left, top, partialTick);
        renderHeat(graphics, left, top, partialTick);
        // Controls are drawn here with screen mouse coordinates; hovering() converts them to panel
        // space itself.
        renderControls(graphics, mouseX, mouseY);
    }

    // ----------------------------------------------------------- the live parts ----------------

    /** Stored charge, filling bottom-up; tinted amber while starved (flag 4). */
    private void renderEnergy(GuiGraphics graphics, int left, int top) {
        // Example: charge 0.5 gives lit = round(46 × 0.5) = 23 rows.
        int lit = Math.round(SPR_ENERGY[3] * menu.charge());
        if (lit > 0) {
            // Both the screen y and the sprite v move down by 46 − lit, so the bar fills from the
            // bottom using the sprite's lower rows.
            graphics.blit(TEXTURE, left + ENERGY_X + 1, top + ENERGY_Y + 1 + (SPR_ENERGY[3] - lit),
                SPR_ENERGY[0], SPR_ENERGY[1] + (SPR_ENERGY[3] - lit), SPR_ENERGY[2], lit);
        }
        if (menu.flag(InductionSmelterMenu.FLAG_STARVED)) {
            // A translucent amber wash (alpha 0x40) over the bar's inside, leaving the 1-pixel
            // border clear.
            graphics.fill(left + ENERGY_X + 1, top + ENERGY_Y + 1,
                left + ENERGY_X + ENERGY_W - 1, top + ENERGY_Y + ENERGY_H - 1, 0x40F0A42C);
        }
    }

    /** The heat needle, plus a brass mark at the cap with the span beyond it dimmed. */
    private void renderHeat(GuiGraphics graphics, int left, int top, float partialTick) {
        InductionSmelterBE be = menu.smelter();
        // The block entity gives a needle interpolated by partial tick; without it the synced heat
        // value is used as is.
        float needle = be != null ? be.needleAt(partialTick) : menu.heat();
        // Example: needle 0.5 gives round(119 × 0.5) = round(59.5) = 60 lit columns; values
        // outside 0–1 are clamped first.
        int lit = Math.round(SPR_HEAT[2] * Mth.clamp(needle, 0, 1));
        if (lit > 0) {
            graphics.blit(TEXTURE, left + HEAT_X + 1, top + HEAT_Y + 1, SPR_HEAT[0], SPR_HEAT[1], lit, SPR_HEAT[3]);
        }
        float cap = menu.heatCap();
        // A cap at or near full draws nothing, so an uncapped gauge shows no brass line.
        if (cap < 0.999F) {
            // Example: cap 0.75 puts the line at left + 8 + round(89.25) = left + 97.
            int wall = left + HEAT_X + 1 + Math.round(SPR_HEAT[2] * cap);
            graphics.fill(wall, top + HEAT_Y, wall + 1, top + HEAT_Y + HEAT_H, BRASS);              // the cap
            // Dims from just right of the brass line to the gauge's inner right edge.
            graphics.fill(wall + 1, top + HEAT_Y + 1, left + HEAT_X + HEAT_W - 1,
                top + HEAT_Y + HEAT_H - 1, 0x30000000);                                            // dead span dims
        }
        // The point sits at HEAT_X + lit, the last lit column since the sprite starts at HEAT_X +
        // 1; it is skipped for one lit column or none.
        if (lit > 1) {
            graphics.fill(left + HEAT_X + lit, top + HEAT_Y + 1,
                left + HEAT_X + lit + 1, top + HEAT_Y + HEAT_H - 1,
                menu.flag(InductionSmelterMenu.FLAG_STARVED) ? AMBER : HEAT_HI);               // the needle point
        }
    }

    /** The chamber: coil rails, the shutter, the work piece travelling along the tunnel, and a
     *  flash when a cast finishes. */
    private void renderChamber(GuiGraphics graphics, int left, int top, float partialTick) {
        InductionSmelterBE be = menu.smelter();
        int x = left + CHAMBER_X + 1;           // inner edge of the left wall
        int y = top + CHAMBER_Y + 1;
        int loopTop = y + HOUSING_H;            // upper coil rail, below the housing
        // With y at the chamber's inner top, loopTop = y + 6, doorY = y + 11 and loopBot = y + 35,
        // so the 24-pixel tunnel lies exactly between the two 5-pixel rails.
        int loopBot = loopTop + COIL_H + TUNNEL_H;            //  lower coil rail, past the tunnel
        int doorY = loopTop + COIL_H;                         //  the tunnel between the rails
        int innerW = CHAMBER_W - 2;                           //  inside both walls
        boolean starved = menu.flag(InductionSmelterMenu.FLAG_STARVED);
        // Without a live smelter on the client, fall back to the flags so the chamber still animates.
        boolean remoteLit = be == null && menu.flag(InductionSmelterMenu.FLAG_HOT);
        float coilGlow = be != null ? be.coilGlow(partialTick)
            : (menu.flag(InductionSmelterMenu.FLAG_WORKING) ? 1f : remoteLit ? 0.45f : 0f);
        float doorOpen = be != null ? be.shutterOpen(partialTick)
            : menu.flag(InductionSmelterMenu.FLAG_WORKING) ? 1f : 0f;
        // Only used with a block entity: renderPiece returns at once when be is null.
        float pieceU = be != null ? be.workTravel(partialTick) : menu.progress();

        // Needed so the alpha in the coil fills, item tint and flash wash is blended, not drawn
        // opaque.
        RenderSystem.enableBlend();
        renderCoils(graphics, x, innerW, loopTop, loopBot, coilGlow, starved, partialTick);
        renderShutter(graphics, x, doorY, doorOpen);
        renderPiece(graphics, be, x, innerW, doorY, pieceU, coilGlow, starved);
        if (flash > 0) {
            // Example: flash 11 gives round(90 × 11 / 12) = 83, flash 6 gives 45, falling to 0.
            int alpha = Math.round(90 * (flash / 12f));
            // CHAMBER_W − 2 is innerW, so the wash spans the whole tunnel between the walls.
            graphics.fill(x, doorY, x + CHAMBER_W - 2, doorY + TUNNEL_H, (alpha << 24) | 0xFFF4D0);
        }
        RenderSystem.disableBlend();
    }

    /** Pulsing coil segments along the upper and lower rails; while starved they run faster, dimmer
     *  and flicker out now and then. A glow wash lies along each rail. */
    private void renderCoils(GuiGraphics graphics, int x, int width, int topY, int botY,
                             float glow, boolean starved, float partialTick) {
        // Below 0.02 nothing is drawn, not even the rail washes.
        if (glow <= 0.02F) return;
        int left = x + LIP_W + 1;
        // With width 80 the run is x + 9 to x + 71; stepping by 3 puts 21 segments at x + 9
        // through x + 69.
        int right = x + width - BACK_W - 1;
        // The time base runs 0.55 per tick while starved and 0.22 otherwise, 2.5 times faster.
        float t = (ticks + partialTick) * (starved ? 0.55F : 0.22F);
        int i = 0;
        for (int px = left; px < right; px += 3, i++) {
            // Each segment lags its left neighbour by 0.42 radians, so the bright band travels
            // along the rail.
            float phase = t - i * 0.42F;
            // lum swings between 0.1 and 1.0.
            float lum = 0.55F + 0.45F * Mth.sin(phase);
            if (starved) {
                // i × 7 mod 5 cycles through every residue, so one segment in five is dark at a
                // time, and the dark set shifts every two ticks since ticks / 2 is integer
                // division.
                if ((ticks / 2 + i * 7) % 5 == 0) continue;   // the flicker while starved
                lum *= 0.7F;
            }
            int argb = blend(COIL_LIT, COIL_CORE, lum);
            // Example: glow 1 and lum 1 give alpha 255; lum 0.1 gives round(255 × 0.55) = 140.
            int a = Math.round(255 * Mth.clamp(glow * (0.5F + 0.5F * lum), 0f, 1f));
            // blend returns an opaque colour; its alpha is replaced by the computed one.
            int rgb = (a << 24) | (argb & 0x00FFFFFF);
            // Each segment is 1 pixel wide and fills the rail's inner 3 rows (COIL_H less a row
            // top and bottom).
            graphics.fill(px, topY + 1, px + 1, topY + COIL_H - 1, rgb);    // upper rail
            graphics.fill(px, botY + 1, px + 1, botY + COIL_H - 1, rgb);    // lower rail
        }
        // The washes are fainter while starved (0.16 against 0.30) and amber instead of coil
        // colour.
        float wash = glow * (starved ? 0.16F : 0.30F);
        glow(graphics, x + width / 2, topY + COIL_H + 2, width, wash, starved ? AMBER : COIL_LIT);
        glow(graphics, x + width / 2, botY - 2, width, wash, starved ? AMBER : COIL_LIT);
    }

    /** The shutter leaf: its top rows are cut away as it opens, and a mirrored strip is drawn
     *  upward from the tunnel floor. */
    private void renderShutter(GuiGraphics graphics, int x, int y, float open) {
        int w = SPR_LEAF[2], h = SPR_LEAF[3];
        // Example: open 0.5 gives show = round(6.5) = 7 rows cut, leaving 5; because of the + 1,
        // show reaches 12 and the leaf vanishes once open ≥ 11.5 / 13, before it hits 1.
        int show = Math.round(open * (h + 1));
        int dropX = x + LIP_W, dropY = y;
        int sinkY = h - show;                                           // rows still showing
        if (sinkY > 0) {
            // The blit starts 'show' rows into the sprite, so the top rows disappear first while
            // the remaining rows stay pinned to the tunnel top.
            graphics.blit(TEXTURE, dropX, dropY, SPR_LEAF[0], SPR_LEAF[1] + show, w, sinkY);
            // Row r lands r pixels above the tunnel floor using sprite row show + r, so the same
            // rows appear upside down from the bottom.
            for (int r = 0; r < sinkY; r++) {
                graphics.blit(TEXTURE, dropX, y + TUNNEL_H - 1 - r,
                    SPR_LEAF[0], SPR_LEAF[1] + show + r, w, 1);
            }
        }
    }

    /** The work item sliding along the tunnel as it progresses, with a glow and tint swelling with it. */
    private void renderPiece(GuiGraphics graphics, InductionSmelterBE be, int x, int width,
                             int doorY, float u, float glow, boolean starved) {
        // The item comes from the block entity's first slot, so without one no piece is drawn.
        if (be == null) return;
        // With width 80 the item's left edge runs from x + 10 to x + 54; the 18 keeps the 16-pixel
        // item clear of the back margin.
        int minX = x + LIP_W + 2, maxX = x + width - BACK_W - 18;
        // doorY + 12 − 8 centres the 16-pixel item vertically in the 24-pixel tunnel.
        int rowY = doorY + TUNNEL_H / 2 - 8;
        ItemStack work = be.item(0);
        if (work.isEmpty()) return;
        int px = Math.round(Mth.lerp(Mth.clamp(u, 0, 1), minX, maxX));
        // Example: with full glow, u = 0 gives halo 0.25 and u = 1 gives 1.0, swelling
        // quadratically.
        float halo = glow * (0.25F + 0.75F * u * u);
        if (halo > 0.05F) {
            glow(graphics, px + 8, rowY + 8, 32, halo * 0.8F, starved ? AMBER : HEAT_HI);
        }
        // The item is drawn before the tint so the tint fill sits over it.
        graphics.renderItem(work, px, rowY);
        // Example: halo 1.0 gives an orange overlay with alpha 190.
        if (halo > 0.05F) graphics.fill(px, rowY, px + 16, rowY + 16, (Math.round(190 * halo) << 24) | 0xE0641E);
    }

    /** The glow sprite, tinted with the given colour and scaled to the given diameter. */
    private void glow(GuiGraphics graphics, int cx, int cy, int diameter, float alpha, int argb) {
        if (alpha <= 0.01F) return;
        // setColor tints every later blit, here splitting the ARGB tint into 0–1 channels, with
        // alpha capped at 1.
        graphics.setColor(((argb >> 16) & 0xFF) / 255f, ((argb >> 8) & 0xFF) / 255f, (argb & 0xFF) / 255f, Math.min(1f, alpha));
        RenderSystem.enableBlend();
        // This blit stretches the 16×16 glow sprite to diameter × diameter, so the sheet size has
        // to be passed.
        graphics.blit(TEXTURE, cx - diameter / 2, cy - diameter / 2, diameter, diameter,
            SPR_GLOW[0], SPR_GLOW[1], SPR_GLOW[2], SPR_GLOW[3], 256, 256);
        // Reset to white, or every later blit would keep the tint.
        graphics.setColor(1f, 1f, 1f, 1f);
    }

    // ----------------------------------------------------------------- controls ----------------

    private void renderControls(GuiGraphics graphics, int mouseX, int mouseY) {
        int left = leftPos, top = topPos;
        int selected = menu.damper();
        for (int i = 0; i < BTN_X.length; i++) {
            int bx = left + BTN_X[i];
            int by = top + BTN_Y;
            // The selected damper is drawn pressed in brass, whatever the mouse does.
            boolean on = selected == i;
            boolean hot = hovering(mouseX, mouseY, BTN_X[i], BTN_Y, BTN_W, BTN_H);
            button(graphics, bx, by, BTN_W, BTN_H,
                Component.translatable("gui.create_stats.induction_smelter.damper_" + i), on, BRASS, hot);
        }
        // FE/t readout: the live rate, or reading 7 while that is zero. Dim when reading 7 is zero,
        // amber while starved, blue otherwise.
        int rate = menu.reading(InductionSmelterMenu.DATA_DRAW);
        // Reading 7 also sets the readout colour and the power lamp below.
        int quote = menu.reading(InductionSmelterMenu.DATA_RATED);
        MutableComponent fe = Component.translatable("gui.create_stats.induction_smelter.fe_per_tick",
            rate > 0 ? rate : quote);
        // Zero or negative reading 7 wins over starvation, so a starved smelter with no reading 7
        // shows dim, not amber.
        int colour = quote <= 0 ? INK_DIM : menu.flag(InductionSmelterMenu.FLAG_STARVED) ? AMBER : ARC_BLUE;
        // Centred in the 50-pixel readout box, 4 pixels below the row's top.
        graphics.drawString(font, fe, left + READOUT_X + (READOUT_W - font.width(fe)) / 2, top + READOUT_Y + 4, colour, false);

        // Lane caption: blast, smelt or cold.
        boolean lanes = menu.flag(InductionSmelterMenu.FLAG_HOT);
        boolean blastLane = menu.flag(InductionSmelterMenu.FLAG_BLASTING);
        // Flag 2 off shows the cold caption whatever flag 8 says.
        MutableComponent lane = Component.translatable(lanes
            ? (blastLane ? "gui.create_stats.induction_smelter.lane_blast" : "gui.create_stats.induction_smelter.lane_smelt")
            : "gui.create_stats.induction_smelter.lane_cold");
        graphics.drawString(font, lane, left + LANE_X + (LANE_W - font.width(lane)) / 2, top + LANE_Y + 2,
            lanes ? (blastLane ? HEAT_HI : 0xFFE0864A) : INK_DIM, false);

        // Bank size, shown only when more than one.
        int gang = menu.reading(InductionSmelterMenu.DATA_BANK);
        // A bank of one, or zero, shows no caption.
        if (gang > 1) {
            MutableComponent g = Component.translatable("gui.create_stats.induction_smelter.bank", gang);
            // The right end sits 26 pixels from the panel edge, just left of the two lamps at
            // PANEL_W − 21 and PANEL_W − 14.
            graphics.drawString(font, g, left + PANEL_W - 26 - font.width(g), top + 6, INK_DIM, false);
        }
        // Status lamps, right end: power state, then lane.
        int power = menu.reading(InductionSmelterMenu.DATA_RATED) > 0 ? 1 : 0;
        // First match wins: flag 16 red, then flag 4 amber, then green when reading 7 is positive,
        // else dark.
        lamp(graphics, left + PANEL_W - 21, top + 7,
            menu.flag(InductionSmelterMenu.FLAG_CUT) ? RED
                : menu.flag(InductionSmelterMenu.FLAG_STARVED) ? AMBER
                    : power != 0 ? GREEN : DARK);
        lamp(graphics, left + PANEL_W - 14, top + 7,
            lanes ? (blastLane ? HEAT_HI : 0xFFE0641E) : DARK);
    }

    private void button(GuiGraphics g, int x, int y, int w, int h, Component label, boolean selected, int ink, boolean hot) {
        // Face colour: the ink when selected, a lighter grey on hover, otherwise the plain face.
        g.fill(x, y, x + w, y + h, selected ? ink : hot ? 0xFFB4B4B4 : BTN_FACE);
        // Selected buttons bevel from their own ink, lightened for the top and left edges and
        // darkened for the bottom and right; others use white and grey.
        int lit = selected ? shade(ink, 1.35f) : 0xFFFFFFFF;
        int shadow = selected ? shade(ink, 0.55f) : 0xFF555555;
        g.fill(x, y, x + w - 1, y + 1, lit);
        g.fill(x, y, x + 1, y + h - 1, lit);
        g.fill(x + 1, y + h - 1, x + w, y + h, shadow);
        g.fill(x + w - 1, y + 1, x + w, y + h, shadow);
        // Text is centred on x and set 3 pixels down; it uses a near-black on the brass face and
        // INK otherwise.
        g.drawString(font, label, x + (w - font.width(label)) / 2, y + 3, selected ? 0xFF201810 : INK, false);
    }

    private void lamp(GuiGraphics g, int x, int y, int state) {
        g.fill(x, y, x + 4, y + 4, state);
        // A 2×1 highlight in the lamp's top-left corner, 1.45 times brighter.
        g.fill(x, y, x + 2, y + 1, shade(state, 1.45f));
    }

    private static int shade(int argb, float k) {
        // Example: BRASS 0xCBA04C scaled by 1.35 gives red 274 clamped to 255, green 216, blue
        // 103; alpha is kept.
        int r = Mth.clamp(Math.round(((argb >> 16) & 0xFF) * k), 0, 255);
        int gr = Mth.clamp(Math.round(((argb >> 8) & 0xFF) * k), 0, 255);
        int b = Mth.clamp(Math.round((argb & 0xFF) * k), 0, 255);
        return (argb & 0xFF000000) | (r << 16) | (gr << 8) | b;
    }

    private static int blend(int a, int b, float t) {
        // t = 0 gives a and t = 1 gives b; the result is always opaque, whatever the inputs'
        // alpha.
        float k = Mth.clamp(t, 0, 1);
        int r = Math.round(Mth.lerp(k, (a >> 16) & 0xFF, (b >> 16) & 0xFF));
        int gr = Math.round(Mth.lerp(k, (a >> 8) & 0xFF, (b >> 8) & 0xFF));
        int bl = Math.round(Mth.lerp(k, a & 0xFF, b & 0xFF));
        return 0xFF000000 | (r << 16) | (gr << 8) | bl;
    }

    private boolean hovering(int mouseX, int mouseY, int x, int y, int w, int h) {
        // Takes screen coordinates and a panel-space box; edges are half-open, so x + w is already
        // outside.
        int rx = mouseX - leftPos, ry = mouseY - topPos;
        return rx >= x && rx < x + w && ry >= y && ry < y + h;
    }

    // --------------------------------------------------------------------- input ---------------

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button, and only when the client holds the block entity, since its
        // position goes in the packet.
        if (button == 0 && menu.smelter() != null) {
            int mx = (int) mouseX, my = (int) mouseY;
            for (int i = 0; i < BTN_X.length; i++) {
                if (hovering(mx, my, BTN_X[i], BTN_Y, BTN_W, BTN_H)) {
                    // The packet carries the block position, a fixed 0 and the damper index; the
                    // selection shown updates only when menu.damper() changes.
                    PacketDistributor.sendToServer(new InductionSmelterActionPacket(
                        menu.smelter().getBlockPos(), InductionSmelterActionPacket.ACTION_DAMPER, i));
                    if (minecraft != null) {
                        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1f));
                    }
                    // Returning true keeps the click from reaching the base class's slot handling.
                    return true;
                }
            }
        }
        // Clicks outside the buttons, other buttons, or any click without a block entity fall
        // through to normal handling.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    // ------------------------------------------------------ tooltips & labels --------------------

    private void renderCustomTooltips(GuiGraphics graphics, int mouseX, int mouseY) {
        // One tooltip per region.
        List<Component> tip = new ArrayList<>();
        // The branches are exclusive, checked energy, heat strip, chamber, then buttons.
        if (hovering(mouseX, mouseY, ENERGY_X, ENERGY_Y, ENERGY_W, ENERGY_H)) {
            tip.add(Component.translatable("gui.create_stats.induction_smelter.buffer",
                menu.reading(InductionSmelterMenu.DATA_ENERGY), 8000));
            int supply = menu.reading(InductionSmelterMenu.DATA_INTAKE);
            int demand = menu.reading(InductionSmelterMenu.DATA_RATED);
            // The supply line turns amber when reading 8 is below reading 7, blue otherwise.
            tip.add(Component.translatable("gui.create_stats.induction_smelter.supply", supply, demand)
                .withStyle(s -> s.withColor(supply < demand ? 0xF0A42C : 0x9CD8FF)));
            int gang = menu.reading(InductionSmelterMenu.DATA_BANK);
            if (gang > 1) {
                tip.add(Component.translatable("gui.create_stats.induction_smelter.bank_note", gang)
                    .withStyle(s -> s.withColor(0x9E9E9E)));
            }
            if (menu.flag(InductionSmelterMenu.FLAG_STARVED)) {
                tip.add(Component.translatable("gui.create_stats.induction_smelter.starved")
                    .withStyle(s -> s.withColor(0xF0A42C)));
            }
        } else if (hovering(mouseX, mouseY, HEAT_X, HEAT_Y, LANE_X + LANE_W - HEAT_X, HEAT_H)) {
            // Shows the synced heat, not the interpolated needle, so the number can lag the needle
            // slightly.
            int percent = Math.round(menu.heat() * 100);
            tip.add(Component.translatable("gui.create_stats.induction_smelter.muffle", percent));
            tip.add(menu.flag(InductionSmelterMenu.FLAG_HOT)
                ? Component.translatable(menu.flag(InductionSmelterMenu.FLAG_BLASTING)
                    ? "gui.create_stats.induction_smelter.lane_blast_note" : "gui.create_stats.induction_smelter.lane_smelt_note")
                    .withStyle(s -> s.withColor(0xE0A050))
                : Component.translatable("gui.create_stats.induction_smelter.too_cold")
                .withStyle(s -> s.withColor(0x9E9E9E)));
            tip.add(Component.translatable("gui.create_stats.induction_smelter.rate", percent)
                .withStyle(s -> s.withColor(0xBFC7D1)));
        } else if (hovering(mouseX, mouseY, CHAMBER_X, CHAMBER_Y, CHAMBER_W, CHAMBER_H)) {
            InductionSmelterBE be = menu.smelter();
            // With no block entity the chamber reads as having no charge.
            ItemStack out = be == null ? ItemStack.EMPTY : be.previewResult();
            if (out.isEmpty()) {
                tip.add(Component.translatable("gui.create_stats.induction_smelter.no_charge")
                    .withStyle(s -> s.withColor(0x9E9E9E)));
            } else {
                tip.add(Component.translatable("gui.create_stats.induction_smelter.making", out.getCount(), out.getHoverName()));
                tip.add(Component.translatable("gui.create_stats.induction_smelter.progress",
                    Math.round(menu.progress() * 100)));
            }
            // Only the chamber tooltip carries the status line.
            statusLine(tip);
        } else if (hovering(mouseX, mouseY, BTN_X[0], BTN_Y,
                BTN_X[2] + BTN_W - BTN_X[0], BTN_H)) {
            // The hover box is 80 + 34 − 8 = 106 wide, covering all three buttons and the gaps
            // between them.
            for (int i = 0; i < InductionSmelterBE.DAMPER_PERCENT.length; i++) {
                tip.add(Component.translatable("gui.create_stats.induction_smelter.damper_line_" + i,
                    InductionSmelterBE.DAMPER_PERCENT[i]).withStyle(s -> s.withColor(0xBFC7D1)));
            }
            tip.add(Component.translatable("gui.create_stats.induction_smelter.hold_cost",
                12, 160).withStyle(s -> s.withColor(0x9E9E9E)));
        }
        // Drawn last, after the base render, so it lies over the panel, slots and labels.
        if (!tip.isEmpty()) graphics.renderComponentTooltip(this.font, tip, mouseX, mouseY);
    }

    private void statusLine(List<Component> tip) {
        String key; int colour;
        // The checks run in order and the first set flag decides; a closed damper is reported only
        // when no flag applies.
        if (menu.flag(InductionSmelterMenu.FLAG_CUT)) { key = "cut"; colour = 0xE0463A; }
        else if (menu.flag(InductionSmelterMenu.FLAG_SHED)) { key = "shed"; colour = 0xF0A42C; }
        else if (menu.flag(InductionSmelterMenu.FLAG_BLOCKED)) { key = "blocked"; colour = 0xF0A42C; }
        else if (menu.flag(InductionSmelterMenu.FLAG_NEEDS_BLAST)) { key = "needs_blast"; colour = 0xE0463A; }
        else if (menu.flag(InductionSmelterMenu.FLAG_NO_RECIPE)) { key = "no_recipe"; colour = 0xF0A42C; }
        else if (menu.damper() == 0) { key = "damper_shut"; colour = 0x9E9E9E; }
        else return;
        tip.add(Component.translatable("gui.create_stats.induction_smelter." + key).withStyle(s -> s.withColor(colour)));
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Label coordinates are relative to the panel origin, as set in the constructor.
        graphics.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, INK, false);
        graphics.drawString(this.font, this.playerInventoryTitle,
            this.inventoryLabelX, this.inventoryLabelY, INK, false);
    }

    @Override
    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        // Vanilla item tooltips are suppressed over the custom regions so the two don't stack.
        if (!hovering(mouseX, mouseY, CHAMBER_X, CHAMBER_Y, CHAMBER_W, CHAMBER_H)
                && !hovering(mouseX, mouseY, ENERGY_X, ENERGY_Y, ENERGY_W, ENERGY_H)
                && !hovering(mouseX, mouseY, HEAT_X, HEAT_Y, LANE_X + LANE_W - HEAT_X, HEAT_H)) {
            super.renderTooltip(graphics, mouseX, mouseY);
        }
    }
}
