/*
 * Draws the path scanner console as a fixed 600 by 360 window: an oriented chunk grid on the left,
 * a control panel with buttons, a coverage panel and a footer. Every value is read again each
 * frame from the scanner block entity held by the menu, so the screen itself keeps no scan state.
 * Buttons only send their numeric id through the container button click, and what each id does is
 * decided outside this screen. The Unknown button's label is rewritten on init and on every
 * container tick, so it follows the scanner's policy once that changes on the client.
 */
package com.alsator.pathfinder.client;

import com.alsator.pathfinder.blockentity.PathScannerBE;
import com.alsator.pathfinder.menu.PathScannerMenu;
import com.alsator.pathfinder.model.ChunkScanCacheEntry;
import com.alsator.pathfinder.model.ScanRegion;
import com.alsator.pathfinder.model.UnknownPolicy;
import com.alsator.pathfinder.settings.PathScanSettings;
import com.alsator.power.client.FeStatusWidget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class PathScannerScreen extends AbstractContainerScreen<PathScannerMenu> {
    private static final int WINDOW_WIDTH = 600;
    private static final int WINDOW_HEIGHT = 360;

    private static final int MAP_X = 18;
    private static final int MAP_Y = 56;
    private static final int MAP_W = 278;
    private static final int MAP_H = 254;

    private static final int CONTROL_X = 314;
    private static final int CONTROL_Y = 56;
    private static final int CONTROL_W = 268;
    private static final int CONTROL_H = 132;

    private static final int COVERAGE_X = 314;
    private static final int COVERAGE_Y = 204;
    private static final int COVERAGE_W = 268;
    private static final int COVERAGE_H = 106;

    private static final int FOOTER_X = 18;
    private static final int FOOTER_Y = 322;
    private static final int FOOTER_W = 564;
    private static final int FOOTER_H = 24;

    /**
     * CELL_SIZE is only an upper bound for a grid cell, and CELL_GAP is used only when the grid is
     * at most 6 by 6; larger grids use a 2 pixel gap.
     */
    private static final int CELL_SIZE = 34;
    private static final int CELL_GAP = 5;

    private static final int BG = 0xF00A1114;
    private static final int PANEL = 0xF0111D22;
    private static final int PANEL_SOFT = 0xE516252B;
    private static final int BORDER = 0xFF4D6670;
    private static final int SOFT_BORDER = 0x665A737B;
    private static final int ACCENT = 0xFF64D8C8;
    private static final int OK = 0xFF7EE0A2;
    private static final int TEXT = 0xFFE8F2EE;
    private static final int DIM = 0xFF92A8AD;
    private static final int WARN = 0xFFFFC75F;
    private static final int BAD = 0xFFFF7F6E;
    private static final int MUTED = 0xFF4C5B60;

    /**
     * Kept so refreshButtonText can relabel it; it stays null until init runs, and
     * refreshButtonText checks for that.
     */
    private Button unknownButton;

    public PathScannerScreen(PathScannerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = WINDOW_WIDTH;
        imageHeight = WINDOW_HEIGHT;
        // Places the default title and inventory label positions far outside the window; all text
        // here comes from renderLabels.
        inventoryLabelY = 10000;
        titleLabelY = 10000;
    }

    @Override
    protected void init() {
        super.init();

        int control = leftPos + CONTROL_X;
        int top = topPos + CONTROL_Y;

        // Ids 10 and 11 sit on the Depth row and ids 12 and 13 on the Width row: an 18 pixel
        // button at offset 43 spans the text drawn at offset 48, and one at 71 spans the text at
        // 76.
        addActionButton(10, control + 198, top + 43, 20, "-");
        addActionButton(11, control + 224, top + 43, 20, "+");
        addActionButton(12, control + 198, top + 71, 20, "-");
        addActionButton(13, control + 224, top + 71, 20, "+");

        // The literal "Unknown" is replaced at once by the refreshButtonText call at the end of
        // init.
        unknownButton = addActionButton(17, control + 116, top + 103, 92, "Unknown");
        addActionButton(1, control + 214, top + 103, 54, "Scan");

        refreshButtonText();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // A click changes nothing locally, so the label is re-read every tick to show the policy
        // once the client copy of the settings changes.
        refreshButtonText();
    }

    private Button addActionButton(int id, int x, int y, int width, String label) {
        Button button = Button.builder(Component.literal(label), b -> sendButton(id))
                .bounds(x, y, width, 18)
                .build();
        addRenderableWidget(button);
        return button;
    }

    /**
     * Does nothing when there is no game mode, for example while no level is loaded.
     */
    private void sendButton(int id) {
        Minecraft minecraft = this.minecraft;
        if (minecraft == null || minecraft.gameMode == null) {
            return;
        }
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    private void refreshButtonText() {
        if (unknownButton != null) {
            unknownButton.setMessage(Component.literal(unknownPolicyLabel(menu.getScanner().settings().unknownPolicy())));
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draw order matters: the dimmed world first, then the console fill, then widgets and
        // labels from super.render on top, then the FE widget 6 pixels past the right edge, and
        // the tooltip last so it covers everything.
        renderTransparentBackground(graphics);
        renderConsole(graphics);
        super.render(graphics, mouseX, mouseY, partialTick);
        FeStatusWidget.draw(graphics, font, leftPos + imageWidth + 6, topPos + 6, 110,
                menu.getScanner() == null ? null : menu.getScanner().feConsumer());
        renderTooltip(graphics, mouseX, mouseY);
    }

    /**
     * Left empty so the default background pass, which runs inside super.render, cannot paint over
     * the console that renderConsole has already drawn.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        PathScannerBE scanner = menu.getScanner();
        PathScanSettings settings = scanner.settings();
        ScanRegion region = scanner.currentRegion();

        // While a region is active, the grid and the Depth and Width values show that region's
        // size instead of the current settings.
        int forward = region == null ? settings.forwardChunks() : region.forwardChunks();
        int side = region == null ? settings.sideChunks() : region.sideChunks();

        graphics.drawString(font, "Path Scanner", MAP_X, 14, ACCENT, false);
        graphics.drawString(font, "top-surface drive silhouette", MAP_X, 28, DIM, false);
        // The count is green only when every expected chunk is loaded and none is unknown; 582 is
        // the right edge the text is aligned to.
        drawHeaderMetric(graphics, coverageText(scanner), 582, 14,
                scanner.loadedChunkCount() >= scanner.expectedChunkCount() && scanner.unknownChunkCount() <= 0 ? OK : WARN);
        drawHeaderMetric(graphics, scanner.debugFacingLabel(), 582, 28, DIM);

        // Boxes are filled before their contents so the text and cells drawn next stay visible.
        drawBox(graphics, MAP_X, MAP_Y, MAP_W, MAP_H, PANEL);
        drawBox(graphics, CONTROL_X, CONTROL_Y, CONTROL_W, CONTROL_H, PANEL_SOFT);
        drawBox(graphics, COVERAGE_X, COVERAGE_Y, COVERAGE_W, COVERAGE_H, PANEL);
        drawBox(graphics, FOOTER_X, FOOTER_Y, FOOTER_W, FOOTER_H, 0xE70D171B);

        renderSilhouetteBoard(graphics, scanner, settings, region, forward, side);
        renderControlPanel(graphics, scanner, settings, forward, side);
        renderCoveragePanel(graphics, scanner);

        String footer = scanner.hasActiveVehicleScanFrame()
                ? "Vehicle frame active: scanner is following the moving contraption."
                : "Mounted frame: scanner uses this block position and facing.";
        graphics.drawString(font, font.plainSubstrByWidth(footer, FOOTER_W - 18), FOOTER_X + 9, FOOTER_Y + 8,
                scanner.hasActiveVehicleScanFrame() ? ACCENT : DIM, false);
    }

    /**
     * Row 0 is the chunk farthest ahead, at distance forward-1, and the last row is 3 chunks
     * behind. Column 0 is the left edge of the envelope, with side offsets from -side to +side
     * along the scanner's right-hand direction.
     */
    private void renderSilhouetteBoard(GuiGraphics graphics, PathScannerBE scanner, PathScanSettings settings, ScanRegion region, int forward, int side) {
        graphics.drawString(font, "Top Silhouette", MAP_X + 12, MAP_Y + 10, TEXT, false);

        int behind = 3;
        int deep = forward + behind;
        int wide = side * 2 + 1;
        String scope = deep + " deep x " + wide + " wide";
        graphics.drawString(font, scope, MAP_X + MAP_W - 12 - font.width(scope), MAP_Y + 10, ACCENT, false);
        graphics.drawString(font, forward + " ahead / " + behind + " behind", MAP_X + 12, MAP_Y + 24, DIM, false);

        int mapTop = MAP_Y + 40;
        int mapBottom = MAP_Y + MAP_H - 40;
        int availableW = MAP_W - 24;
        int availableH = mapBottom - mapTop - 8;
        // Worked example, forward 10 and side 3: deep is 13 and wide is 7, so the gap is 2.
        // availableW is 254 and availableH is 166, so the width allows (254-12)/7 = 34 and the
        // height allows (166-24)/13 = 10. The cell is 10 and labels are hidden. With forward 3 and
        // side 1 (6 by 3, gap 5), the height allows (166-25)/6 = 23, so the cell is 23 and labels
        // are shown.
        int gap = deep <= 6 && wide <= 6 ? CELL_GAP : 2;
        int cell = Math.max(8, Math.min(CELL_SIZE, Math.min((availableW - gap * (wide - 1)) / wide, (availableH - gap * (deep - 1)) / deep)));
        boolean drawLabels = cell >= 22;
        int gridW = cell * wide + gap * (wide - 1);
        int gridH = cell * deep + gap * (deep - 1);
        int startX = MAP_X + (MAP_W - gridW) / 2;
        // Centers the grid vertically in the map area, but never places it above mapTop.
        int startY = mapTop + Math.max(0, (availableH - gridH) / 2);

        BlockPos origin = region == null ? scanner.debugScanOrigin() : region.origin();
        // With no region, the grid faces south around the debug origin.
        Direction facing = region == null ? Direction.SOUTH : facingForYaw(region.yawDeg());
        // The arithmetic shift floors, so negative block coordinates map correctly, for example
        // block -1 to chunk -1.
        int originChunkX = origin.getX() >> 4;
        int originChunkZ = origin.getZ() >> 4;
        int forwardX = facing.getStepX();
        int forwardZ = facing.getStepZ();
        // Right is forward turned a quarter clockwise seen from above. Facing south (0,1) gives
        // right (-1,0), which is west. Facing north (0,-1) gives right (1,0), which is east.
        int rightX = -forwardZ;
        int rightZ = forwardX;

        for (int row = 0; row < deep; row++) {
            int dist = forward - 1 - row;
            for (int col = 0; col < wide; col++) {
                int sideOffset = col - side;
                // Example: origin chunk (10,20) facing north, with dist 2 and sideOffset -1, gives
                // cx = 10 + 1*(-1) = 9 and cz = 20 + (-1)*2 = 18.
                int cx = originChunkX + forwardX * dist + rightX * sideOffset;
                int cz = originChunkZ + forwardZ * dist + rightZ * sideOffset;
                ChunkScanCacheEntry entry = scanner.getCacheEntry(cx, cz);
                int x = startX + col * (cell + gap);
                int y = startY + row * (cell + gap);

                graphics.fill(x, y, x + cell, y + cell, chunkColor(entry, true));
                // The row with dist 0, which holds the scanner's own chunk, gets the accent
                // border.
                border(graphics, x, y, cell, cell, dist == 0 ? ACCENT : SOFT_BORDER);
                if (drawLabels) {
                    graphics.drawCenteredString(font, chunkLabel(entry), x + cell / 2, y + (cell - 8) / 2, entry == null || !entry.loaded() ? DIM : TEXT);
                }
            }
        }

        int currentRow = forward - 1;
        // The line sits in the middle of the gap under the current row, separating ahead from
        // behind.
        int lineY = startY + currentRow * (cell + gap) + cell + (gap + 1) / 2;
        if (behind > 0) {
            graphics.fill(startX - 2, lineY, startX + gridW + 2, lineY + 1, 0x66516E86);
        }

        // Column index side is the middle column, so the marker lands on the scanner's own chunk.
        int centerX = startX + side * (cell + gap) + cell / 2;
        int centerY = startY + currentRow * (cell + gap) + cell / 2;
        int markerRadius = Math.max(2, cell / 6);
        graphics.fill(centerX - markerRadius, centerY - markerRadius, centerX + markerRadius, centerY + markerRadius, ACCENT);

        int legendY = mapBottom;
        int legendStart = MAP_X + 18;
        // "ahead" is drawn only when centering left at least 9 pixels above the grid.
        if (startY - mapTop >= 9) {
            graphics.drawCenteredString(font, "ahead", startX + gridW / 2, startY - 9, DIM);
        }
        drawLegend(graphics, legendStart, legendY, OK, "clear");
        drawLegend(graphics, legendStart + 70, legendY, WARN, "rough");
        drawLegend(graphics, legendStart + 142, legendY, BAD, "blocked");
        drawLegend(graphics, legendStart + 214, legendY, MUTED, "wait");
    }

    private void renderControlPanel(GuiGraphics graphics, PathScannerBE scanner, PathScanSettings settings, int forward, int side) {
        graphics.drawString(font, "Scan Square", CONTROL_X + 12, CONTROL_Y + 10, TEXT, false);
        graphics.drawString(font, "player adjustable scan envelope", CONTROL_X + 12, CONTROL_Y + 24, DIM, false);

        // The /10 and /7 are fixed text and are not read from the settings.
        drawControlLine(graphics, "Depth", forward + "/10 chunks", CONTROL_Y + 48, ACCENT);
        drawControlLine(graphics, "Width", (side * 2 + 1) + "/7 chunks", CONTROL_Y + 76, ACCENT);

        graphics.drawString(font, "Unknown", CONTROL_X + 12, CONTROL_Y + 106, DIM, false);
        // Shows how many chunks were handled in the last tick against the configured per-tick
        // budget.
        drawControlLine(graphics, "Budget", scanner.lastProcessedChunks() + "/" + settings.chunksPerTick() + " per tick", CONTROL_Y + 122, DIM);
    }

    private void renderCoveragePanel(GuiGraphics graphics, PathScannerBE scanner) {
        graphics.drawString(font, "Coverage", COVERAGE_X + 12, COVERAGE_Y + 10, TEXT, false);
        // expected is at least 1 to avoid division by zero, and loaded is capped at expected so
        // the bar never passes 100; 15 of 20 gives 75 percent.
        int expected = Math.max(1, scanner.expectedChunkCount());
        int loaded = Math.min(expected, scanner.loadedChunkCount());
        int percent = Math.round(loaded * 100.0F / expected);
        drawProgressBar(graphics, COVERAGE_X + 12, COVERAGE_Y + 28, COVERAGE_W - 24, 8, percent, scanner.unknownChunkCount() > 0 ? WARN : ACCENT);
        drawMetric(graphics, "Loaded chunks", scanner.loadedChunkCount(), COVERAGE_Y + 46, TEXT);
        drawMetric(graphics, "Unknown chunks", scanner.unknownChunkCount(), COVERAGE_Y + 62, scanner.unknownChunkCount() > 0 ? WARN : TEXT);
        drawMetric(graphics, "Passable cells", scanner.totalPassableCells(), COVERAGE_Y + 78, OK);
        // Marginal and blocked cells are shown as one sum, drawn red as soon as any cell is
        // blocked.
        drawMetric(graphics, "Marginal / blocked", scanner.totalMarginalCells() + scanner.totalBlockedCells(), COVERAGE_Y + 94, scanner.totalBlockedCells() > 0 ? BAD : WARN);
    }

    private void drawControlLine(GuiGraphics graphics, String label, String value, int y, int valueColor) {
        graphics.drawString(font, label, CONTROL_X + 12, y, DIM, false);
        // Values end at x 188 in the panel, which leaves room for the buttons that start at 198.
        graphics.drawString(font, value, CONTROL_X + 188 - font.width(value), y, valueColor, false);
    }

    private void drawMetric(GuiGraphics graphics, String label, int value, int y, int valueColor) {
        graphics.drawString(font, label, COVERAGE_X + 12, y, DIM, false);
        String number = String.valueOf(value);
        graphics.drawString(font, number, COVERAGE_X + COVERAGE_W - 14 - font.width(number), y, valueColor, false);
    }

    private void drawLegend(GuiGraphics graphics, int x, int y, int color, String label) {
        graphics.fill(x, y, x + 10, y + 10, color);
        border(graphics, x, y, 10, 10, SOFT_BORDER);
        graphics.drawString(font, label, x + 14, y + 1, DIM, false);
    }

    /**
     * Picks a cell color from the blocked and marginal shares of the counted cells. Every call
     * here passes enabled true. Example: 10 passable, 3 marginal and 2 blocked give a blocked
     * share of 0.13 and a marginal share of 0.20, both under their limits, so the cell is green.
     */
    private static int chunkColor(ChunkScanCacheEntry entry, boolean enabled) {
        if (!enabled) {
            return 0xFF0C1215;
        }
        if (entry == null || !entry.loaded()) {
            return 0xFF223038;
        }
        // An entry with all counts zero gets a total of 1 and both shares 0, so it shows green.
        int total = Math.max(1, entry.passableCount() + entry.marginalCount() + entry.blockedCount());
        float blocked = entry.blockedCount() / (float) total;
        float marginal = entry.marginalCount() / (float) total;
        if (blocked > 0.55F) {
            return 0xFF4B2024;
        }
        if (marginal > 0.28F || blocked > 0.22F) {
            return 0xFF4A3A1E;
        }
        return 0xFF183F34;
    }

    /**
     * Gives "..." when there is no entry and "?" when the entry is not loaded. Otherwise it
     * returns a score that counts each marginal cell as 0.45 of a passable one: 10 passable, 3
     * marginal and 2 blocked give (10 + 1.35) * 100 / 15, which rounds to 76%.
     */
    private static String chunkLabel(ChunkScanCacheEntry entry) {
        if (entry == null) {
            return "...";
        }
        if (!entry.loaded()) {
            return "?";
        }
        int total = Math.max(1, entry.passableCount() + entry.marginalCount() + entry.blockedCount());
        int percent = Math.round((entry.passableCount() + entry.marginalCount() * 0.45F) * 100.0F / total);
        return percent + "%";
    }

    /**
     * Wraps the yaw into the range -180 to 180 and maps Minecraft yaw to a compass side, with 0 as
     * south, 90 as west, -90 as east and ±180 as north. Examples: 450 becomes 90 and gives WEST;
     * -200 becomes 160 and gives NORTH.
     */
    private static Direction facingForYaw(float yawDeg) {
        float yaw = yawDeg % 360.0F;
        if (yaw < -180.0F) {
            yaw += 360.0F;
        }
        if (yaw > 180.0F) {
            yaw -= 360.0F;
        }
        if (yaw > 45.0F && yaw <= 135.0F) {
            return Direction.WEST;
        }
        if (yaw < -45.0F && yaw >= -135.0F) {
            return Direction.EAST;
        }
        if (yaw > 135.0F || yaw <= -135.0F) {
            return Direction.NORTH;
        }
        return Direction.SOUTH;
    }

    private static String coverageText(PathScannerBE scanner) {
        int expected = Math.max(1, scanner.expectedChunkCount());
        int loaded = Math.min(expected, scanner.loadedChunkCount());
        return loaded + "/" + expected + " loaded";
    }

    /**
     * Any policy other than WANDERING or TENTATIVE is labeled Block.
     */
    private static String unknownPolicyLabel(UnknownPolicy policy) {
        return switch (policy) {
            case WANDERING -> "Wander";
            case TENTATIVE -> "Tentative";
            default -> "Block";
        };
    }

    private void drawHeaderMetric(GuiGraphics graphics, String text, int right, int y, int color) {
        graphics.drawString(font, text, right - font.width(text), y, color, false);
    }

    private void renderConsole(GuiGraphics graphics) {
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, BG);
        border(graphics, leftPos, topPos, imageWidth, imageHeight, BORDER);
    }

    private static void drawBox(GuiGraphics graphics, int x, int y, int width, int height, int fill) {
        graphics.fill(x, y, x + width, y + height, fill);
        border(graphics, x, y, width, height, BORDER);
    }

    private static void drawProgressBar(GuiGraphics graphics, int x, int y, int width, int height, int percent, int color) {
        graphics.fill(x, y, x + width, y + height, 0xFF071014);
        // percent is clamped to 0..100 before scaling; a width of 244 at 75 percent fills 183
        // pixels.
        int fill = Math.round(width * Math.max(0, Math.min(100, percent)) / 100.0F);
        if (fill > 0) {
            graphics.fill(x, y, x + fill, y + height, color);
        }
        border(graphics, x, y, width, height, SOFT_BORDER);
    }

    /**
     * Draws four 1 pixel strips inside the rectangle, so the border never extends past width by
     * height.
     */
    private static void border(GuiGraphics graphics, int x, int y, int width, int height, int color) {
        graphics.fill(x, y, x + width, y + 1, color);
        graphics.fill(x, y + height - 1, x + width, y + height, color);
        graphics.fill(x, y, x + 1, y + height, color);
        graphics.fill(x + width - 1, y, x + width, y + height, color);
    }
}
