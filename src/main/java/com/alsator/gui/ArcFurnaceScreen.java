/*
 * Draws the arc furnace's client screen: one texture gives the static panel, and live parts are
 * painted over it each frame from the flags, readings, charge and progress that the menu exposes.
 * containerTick advances a tick counter, eases the electrode lift and detects finished cycles.
 * renderBg then uses that shared state to draw the energy meter, chamber animation, progress arrow
 * and controls, in that order. Clicks on the power or tap buttons become action packets sent to
 * the server with the furnace's block position, so the screen never changes furnace state itself.
 * Tooltips for the meter, chamber and tap row are built here, and the default tooltip is skipped
 * over the first two.
 */
package com.alsator.gui;

import com.alsator.blockentity.ArcFurnaceBE;
import com.alsator.menu.ArcFurnaceMenu;
import com.alsator.network.ArcFurnaceActionPacket;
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
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Screen of the Arc Furnace. The PNG holds the static panel; the energy
 * meter, progress arrow, chamber animation (pool, sinking item, electrodes,
 * arc and sparks), buttons, readout and lamps are drawn here from the
 * synced menu data.
 */
public class ArcFurnaceScreen extends AbstractContainerScreen<ArcFurnaceMenu> {
    /**
     * Single atlas for the panel and all sprites; every sprite sits at u 176 or beyond, to the
     * right of the panel area.
     */
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("create_stats",
                    "textures/gui/arc_furnace.png");

    /**
     * The constructor copies these into imageWidth and imageHeight, which the base screen uses to
     * centre leftPos and topPos.
     */
    private static final int PANEL_W = 176;
    private static final int PANEL_H = 192;

    /**
     * Meter frame in panel coordinates and the hover area for the buffer tooltip; the fill is
     * inset one pixel on each side, so its 14 by 60 interior matches the sprite size.
     */
    private static final int ENERGY_X = 7;
    private static final int ENERGY_Y = 17;
    private static final int ENERGY_W = 16;
    private static final int ENERGY_H = 62;

    /**
     * Chamber frame and hover area for the result tooltip; renderChamber draws inside the 66 by 62
     * interior one pixel in.
     */
    private static final int CHAMBER_X = 52;
    private static final int CHAMBER_Y = 16;
    private static final int CHAMBER_W = 68;
    private static final int CHAMBER_H = 64;

    /**
     * Arrow box whose size matches SPR_ARROW, so progress crops the sprite from the left.
     */
    private static final int ARROW_X = 124;
    private static final int ARROW_Y = 40;
    private static final int ARROW_W = 22;
    private static final int ARROW_H = 16;

    /**
     * Button rectangles are in panel coordinates, the same space hovering() converts the mouse
     * into, so drawing and click tests share one set of numbers.
     */
    private static final int BTN_POWER_X = 8;
    private static final int BTN_POWER_Y = 84;
    private static final int BTN_POWER_W = 34;
    private static final int BTN_H = 14;

    private static final int BTN_TAP_Y = 84;
    private static final int BTN_TAP_W = 20;
    /**
     * Left edges of the tap buttons; index i selects tap i + 1, and with width 20 they leave
     * 2-pixel gaps.
     */
    private static final int[] BTN_TAP_X = {46, 68, 90};

    /**
     * The readout text is centred within READOUT_W.
     */
    private static final int READOUT_X = 114;
    private static final int READOUT_Y = 84;
    private static final int READOUT_W = 54;

    // Sprites on the atlas: u, v, width, height.
    private static final int[] SPR_ENERGY = {176, 0, 14, 60};
    private static final int[] SPR_ARROW = {176, 62, 22, 16};
    private static final int[] SPR_GLOW = {176, 80, 16, 16};
    private static final int[] SPR_POOL = {176, 98, 32, 12};
    private static final int[] SPR_ELECTRODE = {210, 0, 6, 44};
    /**
     * X offsets of the three electrodes inside the chamber interior; drawArc starts each arc at
     * offset plus half the electrode sprite width, e.g. 12 + 3 = 15.
     */
    private static final int[] CHAMBER_ELECTRODES = {12, 30, 48};

    /**
     * Arc core and halo colours while fully fed; when starved, drawArc swaps them for AMBER and
     * RED.
     */
    private static final int ARC_WHITE = 0xFFECF5FF;
    private static final int ARC_BLUE = 0xFF92C8FF;

    private static final int HEAT = 0xFFE0641E;
    private static final int HEAT_HI = 0xFFFFC46A;
    private static final int AMBER = 0xFFF0A42C;
    private static final int RED = 0xFFE0463A;
    private static final int GREEN = 0xFF5CD872;
    private static final int INK = 0xFF404040;
    private static final int INK_DIM = 0xFF6E6E6E;
    private static final int COPPER = 0xFFC46E34;
    private static final int BRASS = 0xFFCBA04C;

    private static final int BTN_FACE = 0xFF9E9E9E;

    // Bits of the synced flag word.
    private static final int FLAG_POWER = 1;
    private static final int FLAG_ARC = 2;
    private static final int FLAG_STARVED = 4;
    private static final int FLAG_SLAG_FULL = 8;
    private static final int FLAG_CUT = 16;
    private static final int FLAG_SHED = 32;
    private static final int FLAG_BLOCKED = 64;

    // Indices of the synced readings.
    private static final int READ_BUFFER = 0;
    private static final int READ_DRAW = 5;
    private static final int READ_SUPPLY = 6;
    private static final int READ_HELD = 7;

    /**
     * Reseeded before every use in drawArc and the spark loop, so each pattern depends only on the
     * tick count and holds still between reseeds instead of changing every frame.
     */
    private final RandomSource jitter = RandomSource.create();

    /** Smoothed electrode lift: 1 = fully raised, 0 = lowered into the chamber. */
    private float lift = 1.0f;
    /** Ticks left on the flash shown when a cycle completes. */
    private int flash;
    /**
     * Progress from the previous tick, compared with the current value to spot a completed cycle.
     */
    private float lastProgress;
    /**
     * Client tick counter behind every animation phase; only containerTick advances it, and
     * partialTick smooths the pool pulse between ticks.
     */
    private int ticks;

    public ArcFurnaceScreen(ArcFurnaceMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = PANEL_W;
        this.imageHeight = PANEL_H;
        this.inventoryLabelX = 8;
        this.inventoryLabelY = 101;
        this.titleLabelX = 8;
        this.titleLabelY = 6;
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        ticks++;
        // Both flags are read from the synced word; arcing outranks power when the lift target is
        // chosen.
        boolean axiom = menu.flag(FLAG_ARC);
        boolean running = menu.flag(FLAG_POWER);
        // Ease toward the target by at most 0.11 per tick.
        float target = axiom ? 0f : running ? 0.45f : 1f;
        // A full drop from 1 to 0 takes ten ticks: nine steps of 0.11 leave 0.01, and the tenth
        // step is clamped to that remainder.
        lift += Mth.clamp(target - lift, -0.11f, 0.11f);

        float progress = menu.progress();
        // The progress value falls when one cycle ends and the next
        // begins, so the drop marks a completed cycle.
        if (lastProgress > 0.55f && progress < 0.05f) flash = 12;
        lastProgress = progress;
        // The decrement also runs on the tick the flash is set, so renderArrow first sees 11; the
        // flash fades over 11 ticks from alpha 234 down to 21.
        if (flash > 0) flash--;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // super.render draws the background, slots, labels and default tooltip; the custom
        // tooltips come afterwards so they sit on top.
        super.render(g, mouseX, mouseY, partialTick);
        renderCustomTooltips(g, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        // The panel must be drawn first, because every later call paints over it.
        g.blit(TEXTURE, x, y, 0, 0, PANEL_W, PANEL_H);

        renderEnergy(g, x, y);
        renderChamber(g, x, y, partialTick);
        renderArrow(g, x, y);
        renderControls(g, mouseX, mouseY);
    }

    /** Charge meter, filled from the bottom. */
    private void renderEnergy(GuiGraphics g, int x, int y) {
        // Charge is scaled to the 60-pixel sprite height. At charge 0.5, fill is 30 and is drawn
        // 30 pixels below the inner top from sprite row 30, so only the lower half shows. A fill
        // that rounds to zero draws nothing.
        int fill = Math.round(SPR_ENERGY[3] * menu.charge());
        if (fill <= 0) return;
        int fx = x + ENERGY_X + 1;
        int fy = y + ENERGY_Y + 1;
        g.blit(TEXTURE, fx, fy + (SPR_ENERGY[3] - fill),
                SPR_ENERGY[0], SPR_ENERGY[1] + (SPR_ENERGY[3] - fill),
                SPR_ENERGY[2], fill);
        // Amber wash while starved.
        if (menu.flag(FLAG_STARVED)) {
            // The wash covers the whole interior, not only the filled part, at alpha 0x40.
            g.fill(fx, fy, fx + ENERGY_W - 2, fy + ENERGY_H - 2, 0x40F0A42C);
        }
    }

    /** Progress arrow and the flash when a cycle completes. */
    private void renderArrow(GuiGraphics g, int x, int y) {
        // At progress 0.5 the width is round(22 * 0.5) = 11, so the left half of the arrow sprite
        // appears.
        int w = Math.round(ARROW_W * menu.progress());
        if (w > 0) {
            g.blit(TEXTURE, x + ARROW_X, y + ARROW_Y,
                    SPR_ARROW[0], SPR_ARROW[1], w, ARROW_H);
        }
        if (flash > 0) {
            int a = Math.round(255f * (flash / 12f));
            // A 6-pixel strip across the middle of the arrow, white-gold, its alpha taken from the
            // remaining flash ticks.
            g.fill(x + ARROW_X, y + ARROW_Y + 5,
                    x + ARROW_X + ARROW_W, y + ARROW_Y + 11, (a << 24) | 0xFFF4D0);
        }
    }

    /** The chamber: pool, sinking item, electrodes, arc and sparks. */
    private void renderChamber(GuiGraphics g, int x0, int y0, float partialTick) {
        int x = x0 + CHAMBER_X + 1;
        int y = y0 + CHAMBER_Y + 1;
        int w = CHAMBER_W - 2;
        int h = CHAMBER_H - 2;

        boolean running = menu.flag(FLAG_ARC);
        boolean warm = menu.flag(FLAG_STARVED);
        float progress = menu.progress();

        // Pool brightness: full while arcing, dimmed when starved, faint when only powered.
        float pool = running ? (warm ? 0.55f : 1f) : menu.flag(FLAG_POWER) ? 0.25f : 0f;
        // The floor lies 6 pixels above the interior bottom, at y + 56; the pool sprite is drawn
        // from floor - 2 and its glow is centred at floor + 2.
        int floor = y + h - 6;
        // The arc line follows the lift: lift 1 puts it at y + 8, lift 0 at y + 30, and the
        // powered target 0.45 gives round(30 - 9.9) = y + 20.
        int meltY = y + Math.round(Mth.lerp(lift, 30f, 8f));

        // Blending stays on for every translucent fill and tinted blit until disableBlend at the
        // end.
        RenderSystem.enableBlend();
        if (pool > 0.02f) {
            // bob swings between 0.72 and 1.0.
            float bob = 0.86f + 0.14f * Mth.sin((ticks + partialTick) * 0.24f);
            float a = Math.round(255f * Math.min(1f, pool * bob)) / 255f;
            // When starved, green and blue are scaled down so the pool sprite shifts toward
            // orange.
            g.setColor(1f, warm ? 0.62f : 1f, warm ? 0.42f : 1f, a);
            g.blit(TEXTURE, x + w / 2 - SPR_POOL[2] / 2, floor - 2,
                    SPR_POOL[0], SPR_POOL[1], SPR_POOL[2], SPR_POOL[3]);
            // setColor persists on GuiGraphics, so it is reset to white before the next draw.
            g.setColor(1f, 1f, 1f, 1f);
            glow(g, x + w / 2, floor + 2, 52, pool * 0.55f * bob,
                    (warm ? AMBER : HEAT) & 0x00FFFFFF);
        }

        // The input item sinks toward the pool as progress rises.
        ArcFurnaceBE self = menu.furnace();
        // With no furnace on the client, the chamber is treated as empty.
        ItemStack held = self == null ? ItemStack.EMPTY : self.item(0);
        if (!held.isEmpty()) {
            float dip = progress;
            // At dip 0 the item sits 8 pixels below the arc line; at dip 1 it sits at floor - 6 =
            // y + 50, just above the pool.
            int iy = Math.round(Mth.lerp(dip, meltY + 8f, floor - 6f));
            int ix = x + w / 2 - 8;
            if (pool > 0.05f) {
                glow(g, ix + 8, iy + 8, 30, pool * (0.35f + 0.45f * dip),
                        HEAT_HI & 0x00FFFFFF);
            }
            g.renderItem(held, ix, iy);
            if (pool > 0.05f) {
                // At pool 1 the heat overlay's alpha rises from 50 at dip 0 to 200 at dip 1,
                // growing with the square of progress so the item reddens late.
                int ghost = Math.round(200f * pool * (0.25f + 0.75f * dip * dip));
                g.fill(ix, iy, ix + 16, iy + 16, (ghost << 24) | 0xE0641E);
            }
        }

        // Electrodes reach from the top down to the arc line.
        int elLen = meltY - y;
        for (int xOff : CHAMBER_ELECTRODES) {
            if (elLen <= 0) break;
            g.blit(TEXTURE, x + xOff, y,
                    SPR_ELECTRODE[0], SPR_ELECTRODE[1],
                    SPR_ELECTRODE[2], Math.min(elLen, SPR_ELECTRODE[3]));
        }

        // Arcs from the electrode tips to the pool while running.
        if (running) {
            // running here is the arc flag, not the power flag.
            drawArc(g, x, meltY, floor, warm);
        }

        // Rising sparks.
        if (pool > 0.4f) {
            // Sparks need pool above 0.4, which only arcing gives (1, or 0.55 when starved);
            // starving halves their count.
            int sparks = warm ? 3 : 6;
            for (int i = 0; i < sparks; i++) {
                // The seed changes every 3 ticks and differs per spark through the i * 37 offset,
                // masked to 0..255.
                int seed = ((ticks / 3) + i * 37) & 255;
                jitter.setSeed(seed * 2654435761L + i);
                // nextInt(54) places each spark between x + 6 and x + 59.
                int sx = x + 6 + jitter.nextInt(w - 12);
                // Each spark climbs one pixel per tick through a 34-tick cycle, staggered 11 ticks
                // apart, fading from alpha 200 at the floor; at life 17 the alpha is 100.
                int life = (ticks + i * 11) % 34;
                int sy = floor - life;
                if (sy >= y + 3) {
                    int sa = Math.round(200f * (1f - life / 34f));
                    // & binds tighter than |, so the colour is masked to RGB before the alpha is
                    // ORed in.
                    g.fill(sx, sy, sx + 1, sy + 1, (sa << 24) | (warm ? AMBER : HEAT_HI) & 0x00FFFFFF);
                }
            }
        }

        // Shadow along the chamber floor.
        g.fill(x, y + h - 2, x + w, y + h, 0x50000000);
        RenderSystem.disableBlend();
    }

    /** Jagged arcs from each electrode down to the pool; when starved some drop out. */
    private void drawArc(GuiGraphics g, int x, int y0, int y1, boolean warm) {
        int core = warm ? AMBER : ARC_WHITE;
        int halo = warm ? RED : ARC_BLUE;
        for (int i = 0; i < CHAMBER_ELECTRODES.length; i++) {
            int ex = x + CHAMBER_ELECTRODES[i] + SPR_ELECTRODE[2] / 2;
            // The seed mixes the electrode index with a 2-tick window, so each arc's shape and the
            // starved dropout hold for two ticks.
            jitter.setSeed((ticks / 2) * 31L + i * 977L);
            // While starved, each electrode has a 1 in 3 chance per window of showing no arc.
            if (warm && jitter.nextInt(3) == 0) continue;
            int px = ex;
            // Walks down in 3-pixel segments, each ending at a random x within 2 of the electrode
            // centre; the last segment is clamped to y1.
            for (int yy = y0; yy < y1; yy += 3) {
                int nx = ex + jitter.nextInt(5) - 2;
                // The wide faint halo goes down first and the opaque core over it, on the same
                // segment.
                line(g, px, yy, nx, Math.min(yy + 3, y1), halo, 3);
                line(g, px, yy, nx, Math.min(yy + 3, y1), core, 1);
                px = nx;
            }
            // Glow sits where the jagged path ends on the pool, not at the electrode centre.
            glow(g, px, y1, 16, warm ? 0.5f : 0.9f, halo);
        }
    }

    /** Line stepped between the endpoints; wide lines are drawn faint. */
    private void line(GuiGraphics g, int fx, int fy, int tx, int ty, int rgb, int width) {
        // One pixel per step along the longer axis; from (10,0) to (12,3) gives 3 steps and 4
        // plotted pixels.
        int steps = Math.max(Math.abs(tx - fx), Math.abs(ty - fy));
        int a = width > 1 ? 0x55 : 0xFF;
        int col = (a << 24) | (rgb & 0x00FFFFFF);
        for (int i = 0; i <= steps; i++) {
            // A zero-length line still plots its start point.
            float t = steps == 0 ? 0 : i / (float) steps;
            int px = Math.round(Mth.lerp(t, fx, tx));
            int py = Math.round(Mth.lerp(t, fy, ty));
            // Each pixel is widened sideways from px - width / 2, so width 3 covers px - 1 to px +
            // 1.
            g.fill(px - width / 2, py, px - width / 2 + width, py + 1, col);
        }
    }

    /** Tinted glow sprite centred on the given point. */
    private void glow(GuiGraphics g, int cx, int cy, int size, float alpha, int rgb) {
        if (alpha <= 0.01f) return;
        // Unpacks RGB into tint factors; alpha is clamped to 1.
        g.setColor(((rgb >> 16) & 255) / 255f, ((rgb >> 8) & 255) / 255f,
                (rgb & 255) / 255f, Math.min(1f, alpha));
        RenderSystem.enableBlend();
        // This blit form stretches the 16 by 16 glow sprite to size by size, given the 256 by 256
        // texture size.
        g.blit(TEXTURE, cx - size / 2, cy - size / 2, size, size,
                SPR_GLOW[0], SPR_GLOW[1], SPR_GLOW[2], SPR_GLOW[3], 256, 256);
        g.setColor(1f, 1f, 1f, 1f);
    }

    /** Power button, tap buttons, draw readout and the two status lamps. */
    private void renderControls(GuiGraphics g, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        boolean power = menu.flag(FLAG_POWER);

        button(g, x + BTN_POWER_X, y + BTN_POWER_Y, BTN_POWER_W, BTN_H,
                power ? Component.translatable("gui.create_stats.arc_furnace.on")
                        : Component.translatable("gui.create_stats.arc_furnace.off"),
                power, COPPER, hovering(mouseX, mouseY, BTN_POWER_X, BTN_POWER_Y,
                        BTN_POWER_W, BTN_H));

        int tap = menu.tap();
        for (int i = 0; i < BTN_TAP_X.length; i++) {
            // Labels I, II and III; a button shows active when the synced tap equals its number.
            Component roman = Component.literal("I".repeat(i + 1));
            button(g, x + BTN_TAP_X[i], y + BTN_TAP_Y, BTN_TAP_W, BTN_H, roman,
                    tap == i + 1, BRASS,
                    hovering(mouseX, mouseY, BTN_TAP_X[i], BTN_TAP_Y, BTN_TAP_W, BTN_H));
        }

        // Readout: the synced draw in FE/t, or the draw of the selected tap
        // while that reads zero. Dim when off, amber when starved, arc blue
        // while running, pale blue otherwise.
        int sent = menu.reading(READ_DRAW);
        int indicated = ArcFurnaceBE.drawFor(tap);
        MutableComponent text = Component.translatable(
                "gui.create_stats.arc_furnace.fe_per_tick",
                sent > 0 ? sent : indicated);
        int color = !power ? INK_DIM
                : menu.flag(FLAG_STARVED) ? AMBER
                : menu.flag(FLAG_ARC) ? ARC_BLUE
                : 0xFF9CD8FF;
        // Centres the text in the readout box; wider text starts left of READOUT_X.
        int rx = x + READOUT_X + (READOUT_W - font.width(text)) / 2;
        g.drawString(font, text, rx, y + READOUT_Y + 4, color, false);

        // Status lamps: power and arc.
        lamp(g, x + PANEL_W - 20, y + 8,
                !power ? 0xFF3A3F47
                        : menu.flag(FLAG_STARVED) ? AMBER : GREEN);
        // The first lamp shows power (dark when off, amber starved, green fed); this one, 7 pixels
        // right, shows the arc (white, red when starved, dark otherwise).
        lamp(g, x + PANEL_W - 13, y + 8,
                menu.flag(FLAG_ARC)
                        ? (menu.flag(FLAG_STARVED) ? RED : ARC_WHITE)
                        : 0xFF3A3F47);
    }

    /** A raw pixel button: flat face, bevel, centred label. */
    private void button(GuiGraphics g, int bx, int by, int w, int h,
                        Component label, boolean active, int accent, boolean hot) {
        // Active buttons take the accent colour; idle ones lighten while hovered.
        int face = active ? accent : (hot ? 0xFFB4B4B4 : BTN_FACE);
        g.fill(bx, by, bx + w, by + h, face);
        // Active buttons swap the bevel, darker top-left and brighter bottom-right, so they look
        // pressed.
        int hi = active ? shade(accent, 0.55f) : 0xFFFFFFFF;
        int lo = active ? shade(accent, 1.35f) : 0xFF555555;
        g.fill(bx, by, bx + w - 1, by + 1, hi);
        g.fill(bx, by, bx + 1, by + h - 1, hi);
        g.fill(bx + 1, by + h - 1, bx + w, by + h, lo);
        g.fill(bx + w - 1, by + 1, bx + w, by + h, lo);
        g.drawString(font, label,
                bx + (w - font.width(label)) / 2, by + 3,
                active ? 0xFF201810 : INK, false);
    }

    private void lamp(GuiGraphics g, int lx, int ly, int rgb) {
        // A 6 by 6 dark rim around the 4 by 4 lamp, with a 2 by 1 highlight in its top-left
        // corner.
        g.fill(lx - 1, ly - 1, lx + 5, ly + 5, 0xFF20242A);
        g.fill(lx, ly, lx + 4, ly + 4, rgb);
        g.fill(lx, ly, lx + 2, ly + 1, shade(rgb, 1.45f));
    }

    /** Scales an RGB colour's channels (clamped at 255). */
    private static int shade(int rgb, float f) {
        // Alpha is kept. For COPPER, red 196 becomes 108 at 0.55, and 265 at 1.35, clamped to 255.
        int r = Mth.clamp(Math.round(((rgb >> 16) & 255) * f), 0, 255);
        int gr = Mth.clamp(Math.round(((rgb >> 8) & 255) * f), 0, 255);
        int b = Mth.clamp(Math.round((rgb & 255) * f), 0, 255);
        return (rgb & 0xFF000000) | (r << 16) | (gr << 8) | b;
    }

    private boolean hovering(int mouseX, int mouseY, int rx, int ry, int w, int h) {
        // Converts screen coordinates to panel coordinates; the bounds are half-open, so touching
        // rectangles never both match.
        int mx = mouseX - leftPos;
        int my = mouseY - topPos;
        return mx >= rx && mx < rx + w && my >= ry && my < ry + h;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks, and only with a furnace, since send reads its block position.
        if (button == 0 && menu.furnace() != null) {
            int mx = (int) mouseX;
            int my = (int) mouseY;
            if (hovering(mx, my, BTN_POWER_X, BTN_POWER_Y, BTN_POWER_W, BTN_H)) {
                // Action 0: set power to the given state.
                send(ArcFurnaceActionPacket.ACTION_RUNNING, menu.flag(FLAG_POWER) ? 0 : 1);
                return true;
            }
            for (int i = 0; i < BTN_TAP_X.length; i++) {
                if (hovering(mx, my, BTN_TAP_X[i], BTN_TAP_Y, BTN_TAP_W, BTN_H)) {
                    // Action 1: select tap 1..3.
                    send(ArcFurnaceActionPacket.ACTION_TAP, i + 1);
                    return true;
                }
            }
        }
        // All other clicks go to the base screen for slot handling.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void send(int action, int value) {
        // The packet carries the block position, action and value; the click sound plays locally
        // only.
        PacketDistributor.sendToServer(new ArcFurnaceActionPacket(
                menu.furnace().getBlockPos(), action, value));
        if (minecraft != null) {
            minecraft.getSoundManager().play(
                    SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
        }
    }

    private void renderCustomTooltips(GuiGraphics g, int mouseX, int mouseY) {
        // The else-if chain picks one region, so a single tooltip is built per frame.
        List<Component> lines = new ArrayList<>();
        if (hovering(mouseX, mouseY, ENERGY_X, ENERGY_Y, ENERGY_W, ENERGY_H)) {
            lines.add(Component.translatable("gui.create_stats.arc_furnace.buffer",
                    menu.reading(READ_BUFFER), 16000));
            int sent = menu.reading(READ_SUPPLY);
            int wanted = menu.reading(READ_DRAW);
            lines.add(Component.translatable("gui.create_stats.arc_furnace.supply", sent, wanted)
                    .withStyle(s -> s.withColor(sent < wanted ? 0xF0A42C : 0x9CD8FF)));
            if (menu.flag(FLAG_STARVED)) {
                lines.add(Component.translatable("gui.create_stats.arc_furnace.starved")
                        .withStyle(s -> s.withColor(0xF0A42C)));
            }
        } else if (hovering(mouseX, mouseY, CHAMBER_X, CHAMBER_Y, CHAMBER_W, CHAMBER_H)) {
            ArcFurnaceBE self = menu.furnace();
            ItemStack out = self == null ? ItemStack.EMPTY : self.previewResult();
            if (out.isEmpty()) {
                lines.add(Component.translatable("gui.create_stats.arc_furnace.no_charge")
                        .withStyle(s -> s.withColor(0x9E9E9E)));
            } else {
                lines.add(Component.translatable("gui.create_stats.arc_furnace.making",
                        out.getCount(), out.getHoverName()));
                lines.add(Component.translatable("gui.create_stats.arc_furnace.progress",
                        Math.round(menu.progress() * 100f)));
                int slag = menu.reading(READ_HELD);
                // 99 or more shows clean in green; 75 to 98 shows the amount in amber, lower in
                // red.
                Component held = slag >= 99
                        ? Component.translatable("gui.create_stats.arc_furnace.clean")
                                .withStyle(s -> s.withColor(0x5CD872))
                        : Component.translatable("gui.create_stats.arc_furnace.held", slag)
                                .withStyle(s -> s.withColor(slag >= 75 ? 0xF0A42C : 0xE0463A));
                lines.add(held);
            }
            // Status is appended whether or not a result exists.
            statusLine(lines);
        } else if (hovering(mouseX, mouseY, BTN_TAP_X[0], BTN_TAP_Y,
                BTN_TAP_X[2] + BTN_TAP_W - BTN_TAP_X[0], BTN_H)) {
            for (int i = 1; i <= 3; i++) {
                lines.add(Component.translatable("gui.create_stats.arc_furnace.tap_line",
                        "I".repeat(i), ArcFurnaceBE.drawFor(i), i)
                        .withStyle(s -> s.withColor(0xBFC7D1)));
            }
        }
        if (!lines.isEmpty()) {
            // Nothing is drawn when no region matched.
            g.renderComponentTooltip(font, lines, mouseX, mouseY);
        }
    }

    private void statusLine(List<Component> lines) {
        // Only the first matching flag is listed, in the order cut, shed, blocked, slag full.
        if (menu.flag(FLAG_CUT)) {
            lines.add(Component.translatable("gui.create_stats.arc_furnace.cut")
                    .withStyle(s -> s.withColor(0xE0463A)));
        } else if (menu.flag(FLAG_SHED)) {
            lines.add(Component.translatable("gui.create_stats.arc_furnace.shed")
                    .withStyle(s -> s.withColor(0xF0A42C)));
        } else if (menu.flag(FLAG_BLOCKED)) {
            lines.add(Component.translatable("gui.create_stats.arc_furnace.blocked")
                    .withStyle(s -> s.withColor(0xF0A42C)));
        } else if (menu.flag(FLAG_SLAG_FULL)) {
            lines.add(Component.translatable("gui.create_stats.arc_furnace.slag_full")
                    .withStyle(s -> s.withColor(0xF0A42C)));
        }
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // Title and inventory labels are drawn in INK without shadow, at panel-relative positions.
        g.drawString(font, this.title, this.titleLabelX, this.titleLabelY, INK, false);
        g.drawString(font, this.playerInventoryTitle,
                this.inventoryLabelX, this.inventoryLabelY, INK, false);
    }

    @Override
    protected void renderTooltip(GuiGraphics g, int mouseX, int mouseY) {
        // renderCustomTooltips covers these regions; the default tooltip is skipped there.
        if (hovering(mouseX, mouseY, CHAMBER_X, CHAMBER_Y, CHAMBER_W, CHAMBER_H)
                || hovering(mouseX, mouseY, ENERGY_X, ENERGY_Y, ENERGY_W, ENERGY_H)) {
            // Skipping here leaves only the custom tooltip over the chamber and meter.
            return;
        }
        super.renderTooltip(g, mouseX, mouseY);
    }
}
