/*
 * Draws a live power meter as an engraved rating plate, where the player can pick a history span,
 * reset the meter by holding a stud, and read tooltips. Each client tick reads status, rate, peak
 * and totals from the block entity, animates the flow slots and the hold progress, and keeps a
 * history subscription alive over the network. receiveHistory feeds server samples into a
 * MeterHistory, and the trace draws from it. Geometry from PlateGeometry is rebuilt on every
 * layout and is shared by drawing, hit testing and tooltips, all in plate-local coordinates. The
 * same class also serves as a frozen manual specimen, built through specimen(), which skips
 * networking, ticking and closing.
 */
package com.alsator.gui;

import com.alsator.blockentity.PowerMeterBE;
import com.alsator.book.specimen.ManualSpecimen;
import com.alsator.book.specimen.SpecimenAnatomy;
import com.alsator.book.specimen.Specimens;
import com.alsator.gui.meter.MeterHistory;
import com.alsator.gui.meter.plate.GlassFont;
import com.alsator.gui.meter.plate.HoldGesture;
import com.alsator.gui.meter.plate.MeterText;
import com.alsator.gui.meter.plate.PlateGeometry;
import com.alsator.gui.meter.plate.PlateHotspots;
import com.alsator.gui.meter.plate.PlateInk;
import com.alsator.gui.meter.plate.RatingPlate;
import com.alsator.gui.meter.plate.TraceMath;
import com.alsator.network.PowerMeterActionPacket;
import com.alsator.network.PowerMeterHistoryRequestPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * The power meter's screen: a rating plate drawn by {@link RatingPlate},
 * laid out by {@link PlateGeometry}. It also serves as a static specimen
 * in the manual.
 */
public class PowerMeterScreen extends Screen implements ManualSpecimen {

    private static final int SCRIM = 0xB8000000;
    /**
     * Span labels indexed by range, used on the key caps and at the trace's left edge. The same
     * index selects the entry in MeterHistory.CADENCE.
     */
    private static final String[] SPAN = {"1m", "5m", "15m"};

    private final PowerMeterBE meter;
    private final MeterHistory history = new MeterHistory();
    private final HoldGesture hold = new HoldGesture();
    /**
     * A placeholder layout, so geo is never null before layout() first runs with the real size.
     */
    private PlateGeometry geo = PlateGeometry.of(853, 533);
    /**
     * Built in layout() together with geo. All plate drawing goes through it, so it must be
     * recreated whenever geo changes.
     */
    private RatingPlate plate;

    /**
     * The selected history span, 0 to 2. History replies for any other range are ignored.
     */
    private int range = 0;
    /**
     * True from the first subscribe until onClose. It guards the keepalive and the closing
     * unsubscribe, and it stops init() from subscribing again on a resize.
     */
    private boolean subscribed;
    /**
     * Counts only while subscribed, so the keepalive fires every 40 ticks of subscription rather
     * than in step with ticks.
     */
    private int keepaliveCounter;

    /**
     * Ticks since the screen opened. It drives the jewel blink, the neighbour refresh and the
     * animated dots.
     */
    private int ticks;
    /**
     * Dash phase of the flow slots, kept in [0, 8) to match the eight-pixel dash cycle.
     */
    private float flow;
    /**
     * Pixels per tick the dashes move. Also used to extrapolate the phase by the partial tick.
     */
    private float flowSpeed;
    /**
     * Ticks left of the post-reset highlight. resetMeter sets it to 8 and tick() counts it down.
     */
    private int flash;
    /** The stud shows as sealed until the first reset. */
    private boolean sealed = true;
    /**
     * Item icons of the blocks on the input and output faces, or EMPTY. Refreshed every ten ticks.
     */
    private ItemStack supplyStack = ItemStack.EMPTY;
    private ItemStack loadStack = ItemStack.EMPTY;

    // ----- specimen mode ------------------------------------------------
    private boolean specimen;

    /**
     * Only records the block entity. Geometry, fonts and the subscription come later, from init(),
     * or from specimen() when the screen is shown in the manual.
     */
    public PowerMeterScreen(PowerMeterBE meter) {
        super(Component.translatable("block.create_stats.power_meter"));
        this.meter = meter;
    }

    /**
     * Builds a screen that is never opened, so the minecraft, font and size fields that init()
     * would normally fill are set by hand, and the sample takes the place of server history.
     * Because specimen is set, tick() and onClose() return at once and no packets are ever sent.
     */
    public static PowerMeterScreen specimen(
            PowerMeterBE be, ItemStack supply, ItemStack load, int[] sample) {

        PowerMeterScreen s = new PowerMeterScreen(be);
        s.specimen = true;
        s.minecraft = Minecraft.getInstance();
        s.font = s.minecraft.font;
        s.width = 364;
        s.height = 232;
        // Must follow the font and size assignments, since RatingPlate is built with the font and
        // PlateGeometry with the size.
        s.layout();
        s.supplyStack = supply;
        s.loadStack = load;
        s.history.replace(sample, sample.length);
        return s;
    }

    // ----- layout -------------------------------------------------------

    @Override
    protected void init() {
        // init runs on open and on every resize, so the layout is rebuilt each time. The
        // subscribed check keeps a resize from clearing the history and requesting it again.
        layout();
        refreshNeighbours();
        if (!subscribed) {
            subscribe();
        }
    }

    private void layout() {
        geo = PlateGeometry.of(width, height);
        List<PlateGeometry.Rect> windows = new ArrayList<>();
        windows.add(geo.rate);
        windows.add(geo.slotIn);
        windows.add(geo.slotOut);
        windows.add(geo.trace);
        windows.add(geo.peak.window());
        windows.add(geo.carried.window());
        windows.add(geo.load.window());
        // The rectangles collected above are handed to RatingPlate as its windows, together with
        // the geometry.
        plate = new RatingPlate(font, geo, windows);
        GlassFont.ensure();
    }

    /**
     * Reports the plate's size from the current geometry.
     */
    @Override public int specimenWidth() { return geo.w; }
    @Override public int specimenHeight() { return geo.h; }

    @Override
    public void renderSpecimen(GuiGraphics g, int mx, int my) {
        // Draws at the caller's origin with a partial tick of zero, so the flow dashes sit at
        // their stored phase.
        drawPlate(g, mx, my, 0);
    }

    @Override
    public SpecimenAnatomy anatomy() {
        return Specimens.powerMeter(geo);
    }

    // ----- lifecycle ----------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        if (specimen) {
            return; // a frozen picture
        }
        // Closes when the world is gone or the block entity was removed or replaced. Comparing by
        // identity catches a new meter placed at the same position.
        if (minecraft == null || minecraft.level == null
                || meter.isRemoved()
                || minecraft.level.getBlockEntity(meter.getBlockPos()) != meter) {
            onClose();
            return;
        }

        ticks++;
        // Op 1 goes out every 40 ticks while subscribed, which is two seconds at 20 ticks per
        // second.
        if (subscribed && ++keepaliveCounter % 40 == 0) {
            send(PowerMeterHistoryRequestPacket.ACTION_KEEPALIVE);
        }
        // Neighbour icons refresh every ten ticks rather than every frame.
        if (ticks % 10 == 0) {
            refreshNeighbours();
        }

        int peak = meter.getPeakFePerTick();
        // The ratio is rate over peak, capped at 1, and zero unless the meter is flowing with a
        // positive peak. For example, a rate of 50 against a peak of 100 gives 0.5, so flowSpeed =
        // 0.35 + 2.3 × 0.5 = 1.5 pixels per tick. A full ratio gives 2.65, and a ratio of zero
        // stops the dashes.
        float ratio = meter.status() == PowerMeterBE.Status.FLOWING && peak > 0
                ? Math.min(1F, (float) meter.getRateFePerTick() / peak)
                : 0F;
        flowSpeed = ratio > 0 ? 0.35F + 2.3F * ratio : 0F;
        // Wrapping modulo 8 keeps the phase small; drawFlow only needs it modulo the dash cycle.
        flow = (flow + flowSpeed) % 8.0F;

        // The reset fires when hold.tick() returns true, so it is timed in ticks, not by mouse
        // events.
        if (hold.tick()) {
            resetMeter();
        }
        if (flash > 0) {
            flash--;
        }
    }

    private void refreshNeighbours() {
        // A side only gets an icon when the meter reports a name for it.
        supplyStack = neighbour(meter.inputFace(), meter.getSupplyName() != null);
        loadStack = neighbour(meter.outputFace(), meter.getLoadName() != null);
    }

    /**
     * Turns the block at the given face into its item form. A block with no item form gives AIR,
     * and so no icon.
     */
    private ItemStack neighbour(Direction face, boolean present) {
        if (!present || minecraft == null || minecraft.level == null) {
            return ItemStack.EMPTY;
        }
        Item item = minecraft.level.getBlockState(meter.getBlockPos().relative(face))
                .getBlock().asItem();
        return item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
    }

    // ----- rendering ----------------------------------------------------

    @Override
    public void renderBackground(
            GuiGraphics g, int mx, int my, float partialTick) {
        // No default background; render() draws its own scrim.
    }

    /**
     * Draws the scrim over whatever super.render drew, then draws the plate with the pose
     * translated to geo's origin. Mouse coordinates are shifted the same way, so hit tests in
     * drawTrace, drawKeys and tooltipAt match mouseClicked. The tooltip is drawn after popPose, at
     * screen coordinates.
     */
    @Override
    public void render(
            GuiGraphics g, int mouseX, int mouseY, float partialTick) {

        super.render(g, mouseX, mouseY, partialTick);
        g.fill(0, 0, width, height, SCRIM);

        int lx = mouseX - geo.x, ly = mouseY - geo.y;
        g.pose().pushPose();
        g.pose().translate(geo.x, geo.y, 0);
        drawPlate(g, lx, ly, partialTick);
        g.pose().popPose();

        List<Component> tip = tooltipAt(lx, ly);
        if (tip != null) {
            g.renderComponentTooltip(font, tip, mouseX, mouseY);
        }
    }

    /**
     * Layers are drawn back to front: the plate body first, the item icons last.
     */
    private void drawPlate(GuiGraphics g, int mx, int my, float pt) {
        plate.plate(g);
        drawHeader(g);
        drawWiring(g, pt);
        drawRate(g);
        drawTrace(g, mx, my);
        drawKeys(g, mx, my);
        drawFoot(g, pt);
        // Item icons sit in the two header notches, drawn over the plate.
        if (!supplyStack.isEmpty()) {
            // These icon positions match the socket positions in drawWiring, so an icon takes the
            // place of its socket.
            g.renderItem(supplyStack, 7, 18);
        }
        if (!loadStack.isEmpty()) {
            g.renderItem(loadStack, geo.w - 23, 18);
        }
    }

    // ----- status -------------------------------------------------------

    private PowerMeterBE.Status status() {
        return meter.status();
    }

    /**
     * Only these three states count as faults. They switch the rate window to a single word, grey
     * out the foot and the trace line, and bring up the fault band.
     */
    private boolean isFault() {
        var s = status();
        return s == PowerMeterBE.Status.LOOPED
                || s == PowerMeterBE.Status.NO_SUPPLY
                || s == PowerMeterBE.Status.NO_LOAD;
    }

    /**
     * FLOWING is green, BACKED_UP amber and IDLE gets its own ink; the default sends every fault
     * state to red.
     */
    private static PlateInk.Ink inkFor(PowerMeterBE.Status status) {
        return switch (status) {
            case FLOWING -> PlateInk.GREEN;
            case BACKED_UP -> PlateInk.AMBER;
            case IDLE -> PlateInk.IDLE;
            default -> PlateInk.RED;
        };
    }

    /**
     * The switch expression has no default, so a new Status constant fails to compile here until
     * it gets a key.
     */
    private static String stateWord(PowerMeterBE.Status status) {
        return Component.translatable("gui.create_stats.power_meter.state."
                + switch (status) {
            case FLOWING -> "flowing";
            case BACKED_UP -> "backed_up";
            case IDLE -> "idle";
            case LOOPED -> "looped";
            case NO_SUPPLY -> "no_supply";
            case NO_LOAD -> "no_load";
        }).getString();
    }

    // ----- the plate ----------------------------------------------------

    /** Name plate and the block's position. */
    private void drawHeader(GuiGraphics g) {
        plate.engrave(g, "POWER METER", 15, 8);
        BlockPos p = meter.getBlockPos();
        // The position stamp is right-aligned 16 pixels in from the plate's right edge.
        plate.stampRight(g, "X" + p.getX() + " Y" + p.getY() + " Z" + p.getZ(),
                geo.w - 16, 8);
    }

    /** Supply and load names, the flow slots, terminal and gland, and the
     *  face directions. */
    private void drawWiring(GuiGraphics g, float pt) {
        // half is one side of the header less a margin. Each name may use half - 27 pixels after
        // its notch offset, so the two names never meet in the middle.
        int half = (geo.w >> 1) - 6;
        Component supply = meter.getSupplyName();
        Component load = meter.getLoadName();

        // Names over the icon notches, in the plate's own engraved type.
        plate.engrave(g, trim(supply == null ? "nothing" : supply.getString(), half - 27),
                27, 22, supply == null ? 0xFF4F565C : 0xFF2B3035);
        // A missing name reads "nothing" in the lighter grey. Both names are cut with an ellipsis
        // to fit.
        plate.engraveRight(g, trim(load == null ? "nothing" : load.getString(), half - 27),
                geo.w - 27, 22, load == null ? 0xFF4F565C : 0xFF2B3035);

        // A socket is drawn only where no icon will cover it.
        if (supplyStack.isEmpty()) {
            plate.socket(g, 7, 18);
        }
        if (loadStack.isEmpty()) {
            plate.socket(g, geo.w - 23, 18);
        }

        // In and out are windows: a dark channel with light moving in it.
        plate.window(g, geo.slotIn, false);
        // The windows are drawn before drawFlow, so the moving light sits on top of the dark
        // channel.
        plate.window(g, geo.slotOut, false);
        drawFlow(g, pt);

        // An arrow centred over each slot.
        plate.arrow(g, (geo.slotIn.x() + geo.slotIn.right()) / 2 - 7, geo.lineY - 11);
        // Each arrow is placed at its slot's midpoint less 7, eleven pixels above the line row.
        plate.arrow(g, (geo.slotOut.x() + geo.slotOut.right()) / 2 - 7, geo.lineY - 11);

        // A terminal block on the input side, a cable gland on the output one.
        plate.sprite(g, RatingPlate.Sprite.TERMINAL, geo.terminal.x(), geo.terminal.y());
        plate.sprite(g, RatingPlate.Sprite.GLAND, geo.gland.x(), geo.gland.y());

        drawJewels(g);

        // The face directions, left and right on the face row.
        plate.engrave(g, "IN " + meter.inputFace().getName().toUpperCase(java.util.Locale.ROOT),
                8, geo.faceY);
        // The input label is left-aligned and the output label right-aligned, mirroring the
        // terminal and gland sides.
        plate.engraveRight(g,
                meter.outputFace().getName().toUpperCase(java.util.Locale.ROOT) + " OUT",
                geo.w - 8, geo.faceY, 0xFF2B3035);
    }

    /** The pilot lights beside each terminal: green for a working side,
     *  amber for a load that is backed up, red for the faulty side. */
    private void drawJewels(GuiGraphics g) {
        var s = status();
        // The blink phase flips every ten ticks.
        boolean blink = ticks / 10 % 2 == 0;

        RatingPlate.Sprite tin = RatingPlate.Sprite.JEWEL_GREEN;
        RatingPlate.Sprite tout = RatingPlate.Sprite.JEWEL_GREEN;
        if (s == PowerMeterBE.Status.NO_SUPPLY) {
            tin = RatingPlate.Sprite.JEWEL_RED;
        }
        if (s == PowerMeterBE.Status.NO_LOAD) {
            tout = RatingPlate.Sprite.JEWEL_RED;
        }
        // Only the output light turns amber; the input side still shows as working.
        if (s == PowerMeterBE.Status.BACKED_UP) {
            tout = RatingPlate.Sprite.JEWEL_AMBER;
        }
        // A loop blames neither face, so the two lights blink alternately.
        if (s == PowerMeterBE.Status.LOOPED) {
            // In alternating ten-tick phases one light is red and the other is off.
            tin = blink ? RatingPlate.Sprite.JEWEL_RED : RatingPlate.Sprite.JEWEL_OFF;
            tout = blink ? RatingPlate.Sprite.JEWEL_OFF : RatingPlate.Sprite.JEWEL_RED;
        }
        plate.sprite(g, tin, geo.jewelIn.x(), geo.jewelIn.y());
        plate.sprite(g, tout, geo.jewelOut.x(), geo.jewelOut.y());
    }

    /** Dashes march along both slots while FE flows; a backed-up meter shows
     *  a steady amber line in the input slot, anything else a faint line. */
    private void drawFlow(GuiGraphics g, float pt) {
        PowerMeterBE.Status s = status();
        // The stored phase plus the partial tick's share of flowSpeed smooths the motion between
        // ticks, and it is wrapped to the dash cycle again.
        float offset = (flow + flowSpeed * pt) % 8.0F;
        g.drawManaged(() -> {
        for (PlateGeometry.Rect slot : new PlateGeometry.Rect[]{geo.slotIn, geo.slotOut}) {
            // True for the input slot; the backed-up amber line is drawn only there.
            boolean toSine = slot == geo.slotIn;
            // The inner strip is inset two pixels on each side and is three rows tall, starting
            // two rows below the slot's top.
            int x0 = slot.x() + 2, x1 = slot.right() - 2, yy = slot.y() + 2;
            if (s == PowerMeterBE.Status.FLOWING) {
                for (int x = x0; x < x1; x++) {
                    // Eight-pixel cycle, four lit and four dark, shifted by the offset.
                    float m = (x - x0 - offset);
                    // The double modulo folds a negative m into [0, 8). For example, column 1 with
                    // an offset of 3.5 gives m = -2.5; -2.5 % 8 = -2.5, plus 8 is 5.5, and the
                    // floor is 5, a dark pixel. As the offset grows, the lit run moves toward
                    // higher x.
                    int off = (int) Math.floor(((m % 8f) + 8f) % 8f);
                    if (off < 4) {
                        // off == 3 is the last lit pixel of each dash and gets the bright shade.
                        // The rows above and below get the dim shade, making each dash three
                        // pixels tall.
                        g.fill(x, yy + 1, x + 1, yy + 2, off == 3 ? PlateInk.GREEN.bright() : PlateInk.GREEN.main());
                        g.fill(x, yy, x + 1, yy + 1, PlateInk.GREEN.dim());
                        g.fill(x, yy + 2, x + 1, yy + 3, PlateInk.GREEN.dim());
                    } else {
                        g.fill(x, yy + 1, x + 1, yy + 2, PlateInk.GREEN.faint());
                    }
                }
            } else if (s == PowerMeterBE.Status.BACKED_UP && toSine) {
                // A steady three-row line, mid shade in the centre and dim at the edges, with no
                // motion.
                g.fill(x0, yy + 1, x1, yy + 2, PlateInk.AMBER.mid());
                g.fill(x0, yy, x1, yy + 1, PlateInk.AMBER.dim());
                g.fill(x0, yy + 2, x1, yy + 3, PlateInk.AMBER.dim());
            } else {
                // Any other status, and the output slot while backed up, shows a single faint
                // centre row.
                g.fill(x0, yy + 1, x1, yy + 2, PlateInk.IDLE.faint());
            }
        }
        });
    }

    /** The rate window: the state word, a secondary reading, and the rate in
     *  FE/t at double size. */
    private void drawRate(GuiGraphics g) {
        PlateGeometry.Rect w = geo.rate;
        plate.window(g, w, true);
        PowerMeterBE.Status s = status();
        PlateInk.Ink ink = inkFor(s);
        // x and cw describe the glass interior after a two-pixel inset. Both the fault word and
        // the rate are centred within it.
        int x = w.x() + 2, cw = w.w() - 4;

        // A fault shows only its state word, centred at double size.
        if (isFault()) {
            String f = stateWord(s);
            // Centred by halving what is left of cw after the word's double-size width.
            GlassFont.glow(g, f, x + (cw - GlassFont.width(f, 2)) / 2, w.y() + 9, ink, 2);
            return;
        }

        GlassFont.glow(g, stateWord(s), w.x() + 6, w.y() + 5, ink, 1);
        int rateT = meter.getRateFePerTick();
        int[] lb = meter.getLoadBuffer();
        String gap;
        if (s == PowerMeterBE.Status.FLOWING) {
            // FE/t times 20 ticks gives FE/s. Multiplying by 20L does the product in long, so a
            // large rate cannot overflow int.
            gap = MeterText.compact(rateT * 20L) + " FE/s";
        } else if (lb[1] > 0 && lb[0] >= lb[1]) {
            // When not flowing, a buffer whose first value has reached a positive second value
            // reads LOAD FULL, ahead of the status-based messages. A second value of zero means no
            // buffer, as in drawFoot.
            gap = "LOAD FULL";
        } else {
            gap = s == PowerMeterBE.Status.BACKED_UP
                    ? "LOAD NOT TAKING" : "NOTHING DRAWING";
        }
        // The secondary reading is right-aligned six pixels from the window edge, on the same row
        // as the state word.
        GlassFont.draw(g, gap, w.right() - 6 - GlassFont.width(gap),
                w.y() + 5, ink.mid(), 1);

        // Falls back to the compact form when the grouped digits and the
        // unit don't fit together.
        String full = MeterText.group(rateT);
        int unit = GlassFont.width("FE/t");
        // The test holds back 12 pixels of margin plus the 5-pixel gap before the unit; if the
        // grouped digits don't fit, the compact form is used.
        if (GlassFont.width(full, 2) + 5 + unit > cw - 12) {
            full = MeterText.compact(rateT);
        }
        int numW = GlassFont.width(full, 2);
        // ux centres the number, the gap and the unit together as one run within cw.
        int ux = x + (cw - numW - 5 - unit) / 2;
        // Right after a reset the main shade is raised to the bright one.
        PlateInk.Ink inkNum = flash > 0 ? new PlateInk.Ink(
                ink.bright(), ink.bright(), ink.mid(), ink.dim(),
                ink.faint(), ink.halo()) : ink;
        GlassFont.glow(g, full, ux, w.y() + 14, inkNum, 2);
        GlassFont.draw(g, "FE/t", ux + numW + 5, w.y() + 21, ink.mid(), 1);
    }

    /** The trace is a small scope: a faint graticule, an inset glass, a
     *  vertical scale drawn on the screen, time running left to right, and
     *  a crosshair that reads out value and age. */
    private void drawTrace(GuiGraphics g, int mx, int my) {
        PlateGeometry.Rect w = geo.trace;
        PlateGeometry.Rect glass = w.glass();
        plate.window(g, w, true);
        PlateInk.Ink ink = PlateInk.GREEN;
        // baseline is the last row inside the glass. The dotted graticule verticals and the
        // newest-column marker stop above it.
        int baseline = glass.bottom() - 1;
        int centre = glass.y() + glass.h() / 2;
        int cols = glass.w();
        // Oldest sample first. n stays zero until any sample arrives.
        int[] data = history.chronological();
        int n = data.length;
        boolean fault = isFault();
        // In a fault the graticule stays green, but the band and the line switch to the idle ink.
        PlateInk.Ink faint = fault ? PlateInk.IDLE : ink;
        int peak = meter.getPeakFePerTick();

        // The vertical scale comes from the column values and the peak.
        int[] env = TraceMath.columns(data, 300, cols);
        int axis = TraceMath.axisFor(env, peak);
        int plotH = geo.plotHeight();

        // The early return below on an empty history only leaves this lambda; the label code after
        // it still runs.
        g.drawManaged(() -> {
        // The graticule: four span divisions and a centre line, drawn faint
        // behind everything.
        for (int d = 1; d < 4; d++) {
            // d runs from 1 to 3, so three dotted verticals split the glass into quarters, with a
            // dot on every other row.
            int gx = glass.x() + Math.round(glass.w() * d / 4.0F);
            for (int gy = glass.y() + 1; gy < baseline; gy += 2) {
                g.fill(gx, gy, gx + 1, gy + 1, ink.faint());
            }
        }
        for (int gx = glass.x() + 1; gx < glass.right() - 1; gx += 2) {
            g.fill(gx, centre, gx + 1, centre + 1, ink.faint());
        }

        if (n == 0) {
            return; // cold start: nothing yet, not even an idle floor
        }

        // The plot row of each column; MIN_VALUE marks a column with no sample.
        int[] row = new int[cols];
        for (int c = 0; c < cols; c++) {
            row[c] = env[c] == Integer.MIN_VALUE ? Integer.MIN_VALUE
                    : TraceMath.rowOf(env[c], axis, baseline, plotH);
        }

        // A dithered band around the line, from the envelope over three columns.
        int[][] band = TraceMath.envelope(row, 3);
        for (int c = 0; c < cols; c++) {
            if (row[c] == Integer.MIN_VALUE) {
                continue;
            }
            int px = glass.x() + c;
            for (int y = band[c][0]; y <= band[c][1]; y++) {
                // Masking absolute coordinates to 0–3 keeps the dither pattern fixed on screen.
                // The threshold of 5 lights 5 of the 16 cells, about a third of the band.
                if (BAYER[y & 3][px & 3] < 5) {
                    g.fill(px, y, px + 1, y + 1, faint.faint());
                }
            }
        }

        // The line itself: a dim shadow under each point and short vertical
        // joins where neighbouring points step by a few rows.
        int prev = Integer.MIN_VALUE;
        for (int c = 0; c < cols; c++) {
            int y = row[c];
            if (y == Integer.MIN_VALUE) {
                // Resetting prev means the first point after a gap never gets a join.
                prev = Integer.MIN_VALUE;
                continue; // no sample: a gap in the trace
            }
            int px = glass.x() + c;
            // The shadow pixel is skipped when it would fall below the baseline.
            if (y + 1 <= baseline) {
                g.fill(px, y + 1, px + 1, y + 2, faint.dim());
            }
            // Joins are drawn only for steps of 2 to 4 rows: a 1-row step already touches, and
            // larger jumps are left open. The fill covers the rows strictly between the two
            // points; for example, prev 10 and y 14 fills rows 11 to 13.
            if (prev != Integer.MIN_VALUE && Math.abs(prev - y) > 1 && Math.abs(prev - y) <= 4) {
                g.fill(px, Math.min(prev, y) + 1, px + 1, Math.max(prev, y), faint.mid());
            }
            g.fill(px, y, px + 1, y + 1, faint.main());
            prev = y;
        }

        // The newest column: a dotted marker and a bright point.
        if (!fault && row[cols - 1] != Integer.MIN_VALUE) {
            // Drawn only outside a fault and only when the newest column has a sample. The marker
            // dots every third row, and the bright point covers the 2×2 pixels up and to the left
            // of the sample.
            int px = glass.x() + cols - 1;
            int y = row[cols - 1];
            for (int py = glass.y(); py < baseline; py += 3) {
                g.fill(px, py, px + 1, py + 1, ink.dim());
            }
            g.fill(px - 1, y - 1, px + 1, y + 1, ink.bright());
        }

        // The peak row, dashed.
        if (!fault && peak > 0 && peak <= axis) {
            // Shown only for a positive peak within the axis, so its row lands inside the plot.
            // The dashes are two pixels on and two off, from ((x - glass.x()) >> 1) % 2.
            int py = TraceMath.rowOf(peak, axis, baseline, plotH);
            for (int x = glass.x() + 1; x < glass.right() - 1; x++) {
                if (((x - glass.x()) >> 1) % 2 == 0) {
                    g.fill(x, py, x + 1, py + 1, 0xFF8FD9A8);
                }
            }
        }
        });

        if (n == 0) {
            // Cycles through one to three dots every ten ticks. Centring on the three-dot width
            // keeps the text from shifting as the dots change.
            int dots = 1 + ticks / 10 % 3;
            GlassFont.draw(g, "GATHERING TRACE" + ".".repeat(dots),
                    glass.x() + (glass.w() - GlassFont.width("GATHERING TRACE...")) / 2,
                    centre - 3, ink.mid(), 1);
        } else {
            // The peak label sits on the peak row.
            if (!fault && peak > 0 && peak <= axis) {
                // The label sits nine pixels above the dashed peak row.
                int py = TraceMath.rowOf(peak, axis, baseline, plotH);
                plate.label(g, "PEAK", glass.right() - 4 - GlassFont.width("PEAK"),
                        py - 9, 0xFF8FD9A8);
            }
            // With fewer than 20 samples the hint is laid over the partial trace.
            if (n < 20 && !fault) {
                plate.label(g, "GATHERING TRACE",
                        glass.x() + (glass.w() - GlassFont.width("GATHERING TRACE")) / 2,
                        centre - 3, ink.mid());
            }
            // The top-left label gives the scale's full value, axis.
            plate.label(g, MeterText.group(axis) + " FE/t", glass.x() + 3, glass.y() + 3, ink.mid());
        }
        // The time span at the left edge, "now" at the right.
        plate.label(g, "-" + SPAN[range], glass.x() + 3, baseline - 8, ink.mid());
        plate.label(g, "now", glass.right() - 3 - GlassFont.width("now"),
                baseline - 8, ink.mid());

        // In a fault the band covers the trace and no crosshair is offered.
        if (fault) {
            drawFaultBand(g, glass);
            return;
        }

        if (n > 0 && glass.contains(mx, my)) {
            // col indexes env directly, one entry per glass column, because the pointer lies over
            // the glass.
            int col = mx - glass.x();
            int v = env[col];
            if (v != Integer.MIN_VALUE) {
                // A dotted crosshair, with a box giving the value and its age.
                g.drawManaged(() -> {
                for (int y = glass.y(); y <= baseline; y++) {
                    g.fill(mx, y, mx + 1, y + 1, (y & 1) == 1 ? ink.bright() : ink.mid());
                }
                });
                // The age comes from the column's position among the 300 samples and the current
                // range's cadence; zero reads as "now".
                int ageTicks = TraceMath.ageTicks(col, cols, 300,
                        MeterHistory.CADENCE[range]);
                String txt = (v == 0 ? "idle" : MeterText.group(v) + " FE/t");
                String age = ageTicks == 0 ? "now" : MeterText.duration(ageTicks) + " ago";
                int bw = Math.max(GlassFont.width(txt), GlassFont.width(age)) + 10;
                // The box flips to the left of the cursor when it would cross the glass's right
                // edge.
                int bx = mx + 4 + bw < glass.right() ? mx + 4 : mx - 4 - bw;
                int by = glass.y() + 3;
                // A dark box 23 pixels tall with a one-pixel dim border. The value and age lines
                // sit at rows 4 and 13.
                g.fill(bx, by, bx + bw, by + 23, 0xFF070D0A);
                g.fill(bx, by, bx + bw, by + 1, ink.dim());
                g.fill(bx, by + 22, bx + bw, by + 23, ink.dim());
                g.fill(bx, by, bx + 1, by + 23, ink.dim());
                g.fill(bx + bw - 1, by, bx + bw, by + 23, ink.dim());
                GlassFont.glow(g, txt, bx + 5, by + 4, ink, 1);
                GlassFont.draw(g, age, bx + 5, by + 13, ink.mid(), 1);
            }
        }
    }

    /** Explains the fault in words, in a band across the trace. */
    private void drawFaultBand(GuiGraphics g, PlateGeometry.Rect glass) {
        PowerMeterBE.Status s = status();
        // Only called while isFault() holds, so the default branch is NO_LOAD.
        String msg = switch (s) {
            case LOOPED -> "One circuit reaches both terminals, so it would count "
                    + "the same FE forever. Break the loop on one side.";
            case NO_SUPPLY ->
                "Nothing on the " + meter.inputFace().getName()
                        + " face can supply it. That end is the brass terminal.";
            default ->
                "Nothing on the " + meter.outputFace().getName()
                        + " face can take power. That end is the gland.";
        };
        // Wrapped to the glass width less 28 pixels, since the text starts 16 pixels in from the
        // glass edge.
        List<String> lines = GlassFont.split(msg, glass.w() - 28);
        // Ten pixels per line plus 8 of padding; for example, three lines give a 38-pixel band,
        // centred vertically in the glass.
        int bh = lines.size() * 10 + 8;
        int by = glass.y() + (glass.h() - bh) / 2;
        int x0 = glass.x() + 8, x1 = glass.right() - 8;
        g.fill(x0, by, x1, by + bh, 0xE6070D0A);
        g.fill(x0, by, x1, by + 1, PlateInk.RED.dim());
        g.fill(x0, by + bh - 1, x1, by + bh, PlateInk.RED.dim());
        g.fill(x0, by, x0 + 1, by + bh, PlateInk.RED.dim());
        g.fill(x1 - 1, by, x1, by + bh, PlateInk.RED.dim());
        for (int i = 0; i < lines.size(); i++) {
            if (i == 0) {
                // The first line glows as a headline; the rest are plain red.
                GlassFont.glow(g, lines.get(i), glass.x() + 16, by + 5 + i * 10, PlateInk.RED, 1);
            } else {
                GlassFont.draw(g, lines.get(i), glass.x() + 16, by + 5 + i * 10,
                        PlateInk.RED.main(), 1);
            }
        }
    }

    private void drawKeys(GuiGraphics g, int mx, int my) {
        for (int i = 0; i < 3; i++) {
            PlateGeometry.Rect r = geo.keys[i];
            boolean on = range == i;
            // The selected key never shows the hover state.
            boolean hover = !on && r.contains(mx, my);
            plate.sprite(g, on ? RatingPlate.Sprite.KEY_DOWN
                    : hover ? RatingPlate.Sprite.KEY_HOVER : RatingPlate.Sprite.KEY_UP, r.x(), r.y());
            // The cap label moves down a pixel when the key is pressed.
            String label = SPAN[i];
            g.drawString(font, label, r.x() + (r.w() - font.width(label)) / 2,
                    r.y() + (on ? 5 : 4), 0xFF4A3510, false);
            // The digits 1 to 3 are engraved at the plate's left edge on each key row. They match
            // the number keys that keyPressed accepts.
            plate.engrave(g, String.valueOf(i + 1), 7, r.y() + 4, 0xFF4F565C);
        }
    }

    /** The foot: peak, carried total, comparator lamps, the load buffer
     *  gauge, the bracket rules and the reset stud. */
    private void drawFoot(GuiGraphics g, float pt) {
        // In a fault the foot's readings switch to the idle ink.
        PlateInk.Ink ink = isFault() ? PlateInk.IDLE : PlateInk.GREEN;
        // While the flash lasts, value() draws the numbers in the bright shade.
        boolean lit = flash > 0;
        // Legends, engraved beside their windows.
        for (PlateGeometry.Line line : new PlateGeometry.Line[]{
                geo.peak, geo.carried, geo.comparator, geo.load}) {
            plate.engrave(g, line.legend(), line.legendX(), line.window().y() + 3);
        }
        // Three value windows.
        plate.window(g, geo.peak.window(), false);
        plate.window(g, geo.carried.window(), false);
        plate.window(g, geo.load.window(), false);
        value(g, geo.peak.window(), MeterText.group(meter.getPeakFePerTick()),
                MeterText.compact(meter.getPeakFePerTick()), "FE/t", ink, lit);
        // Both forms are compact here, so only dropping the unit can change how the carried total
        // is shown.
        value(g, geo.carried.window(), MeterText.compact(meter.getTotalFe()),
                MeterText.compact(meter.getTotalFe()), "FE", ink, lit);

        // The comparator output as fifteen lamps, in groups of five.
        PlateGeometry.Rect cw = geo.comparator.window();
        int cmp = meter.getAnalogOutputSignal();
        // The lamp cell is 3 or 4 pixels wide; for example, a window width of 72 gives (72 − 8) /
        // 16 = 4.
        int cell = Math.max(3, Math.min(4, (cw.w() - 8) / 16));
        // The background width is 15 cells less 1, plus 4 for the left pad, 4 for the two group
        // gaps and 4 for the right pad, capped at the window width. At a cell of 4 that is 71.
        plate.cut(g, cw.x(), cw.y(), Math.min(cw.w(), 15 * cell - 1 + 4 + 4 + 4), cw.h(),
                0xFF1E1810);
        for (int i = 0; i < 15; i++) {
            // (i / 5) * 2 adds two pixels before each new group of five. Each lamp is cell − 1
            // wide, leaving a one-pixel gap.
            int lx = cw.x() + 4 + i * cell + (i / 5) * 2;
            // Lamps whose index is below the signal light up, so a signal of 7 lights seven.
            plate.sprite(g, i < cmp ? RatingPlate.Sprite.LAMP_ON : RatingPlate.Sprite.LAMP_OFF,
                    lx, cw.y() + 4, cell - 1);
        }

        // The load buffer: a percentage and fill gauge, or "no buffer".
        PlateGeometry.Rect lw = geo.load.window();
        int[] lb = meter.getLoadBuffer();
        // A positive second value means the load has a buffer; the pair is read as amount and
        // capacity.
        if (lb[1] > 0) {
            // For example, 750 of 1000 gives 75. Values over 100 are possible and turn the ink
            // amber.
            int pct = Math.round(100f * lb[0] / lb[1]);
            PlateInk.Ink loadInk = pct >= 100 ? PlateInk.AMBER : ink;
            // "%4s" pads to four characters, so shorter values right-align with "100%".
            String text = String.format(java.util.Locale.ROOT, "%4s", pct + "%");
            GlassFont.draw(g, text, lw.x() + 3, lw.y() + 3, loadInk.main(), 1);
            // The gauge starts after the widest possible text, "100%", plus 5 pixels.
            int gx = lw.x() + 3 + GlassFont.width("100%") + 5;
            int gw = lw.right() - 5 - gx;
            // The gauge is left out when six pixels or fewer remain.
            if (gw > 6) {
                // Clamped at 100 percent; for example, a 40-pixel gauge at 75 percent fills 30
                // pixels.
                int filled = Math.round(gw * Math.min(100, pct) / 100f);
                g.drawManaged(() -> {
                    for (int x = gx; x < gx + gw; x++) {
                        boolean edge = (x - gx & 1) == 1; // etched, not filled
                        g.fill(x, lw.y() + 3, x + 1, lw.y() + 10,
                                edge ? loadInk.faint() : loadInk.dim());
                    }
                    g.fill(gx, lw.y() + 3, gx + filled, lw.y() + 10, loadInk.mid());
                    g.fill(gx, lw.y() + 3, gx + filled, lw.y() + 4, loadInk.main());
                });
            }
        } else {
            GlassFont.draw(g, "no buffer", lw.x() + 3, lw.y() + 3, PlateInk.IDLE.mid(), 1);
        }

        // Rules from the load window up the right edge, then the stud's bracket.
        int xr = geo.w - 6, yr = lw.y() + 6;
        // A horizontal rule runs from the load window to the right margin, then a vertical one up
        // to three rows below the face row.
        plate.rule(g, lw.right() + 1, yr, xr, yr);
        plate.rule(g, xr, geo.faceY + 3, xr, yr);
        int[][] segs = bracket();
        for (int[] s : segs) {
            plate.rule(g, s[0], s[1], s[2], s[3]);
        }
        // The reset stud and its labels.
        PlateGeometry.Rect stud = geo.stud;
        // Pressed while held; otherwise sealed until the first reset, and open after it.
        plate.sprite(g, hold.holding() ? RatingPlate.Sprite.STUD_DOWN
                        : sealed ? RatingPlate.Sprite.STUD
                                : RatingPlate.Sprite.STUD_OPEN,
                stud.x(), stud.y());
        PlateGeometry.Rect zone = geo.studZone;
        plate.engrave(g, "RESET", zone.x() + (zone.w() - font.width("RESET")) / 2, stud.y() - 9);
        plate.engrave(g, "HOLD", zone.x() + (zone.w() - font.width("HOLD")) / 2,
                stud.y() + 19, 0xFF4F565C);
        if (hold.holding()) {
            // Progress is taken with the partial tick, so the ring and the rules fill smoothly
            // between ticks.
            holdMoment(g, segs, hold.progress(pt));
        }
    }

    /** Draws a value with its unit; the short form is used when the full one
     *  and the unit don't fit, and the unit is dropped if even that fails.
     *  While inverted, the value is drawn in the bright shade. */
    private void value(GuiGraphics g, PlateGeometry.Rect w, String full, String small,
            String unit, PlateInk.Ink ink, boolean inverted) {
        // cw is the window interior less 6. The unit needs a 4-pixel gap. The full form gives way
        // to the short one, and if even that doesn't fit with the unit, the unit is dropped.
        // joined is recomputed after the substitution.
        int cw = w.w() - 6;
        String text = full;
        if (GlassFont.width(text) + 4 + GlassFont.width(unit) > cw) {
            text = small;
        }
        boolean joined = GlassFont.width(text) + 4 + GlassFont.width(unit) <= cw;
        // The value returned by GlassFont.draw is used as the text's advance when placing the
        // unit.
        int next = GlassFont.draw(g, text, w.x() + 3, w.y() + 3,
                inverted ? ink.bright() : ink.main(), 1);
        if (joined) {
            GlassFont.draw(g, unit, w.x() + 3 + next + 4, w.y() + 3,
                    ink.mid(), 1);
        }
    }

    /**
     * The bracket rules, as segments in layout order, so a hold can fill
     * them one after another. Everything derives from
     * {@link PlateGeometry#bracketX} and {@link PlateGeometry#bracketStudY}.
     */
    private int[][] bracket() {
        // Segment 0 runs from the stud's right edge to bracketX on the stud's row. Segments 1 and
        // 2 run from that joint to bracketTop and to bracketRow2. Segments 3 and 4 leave bracketX
        // on the two rows and stop four pixels short of the peak and carried legends.
        int x = geo.bracketX;
        return new int[][]{
                {geo.stud.right(), geo.bracketStudY, x, geo.bracketStudY},
                {x, geo.bracketStudY, x, geo.bracketTop},
                {x, geo.bracketStudY, x, geo.bracketRow2},
                {x, geo.bracketRow1, geo.peak.legendX() - 4, geo.bracketRow1},
                {x, geo.bracketRow2, geo.carried.legendX() - 4, geo.bracketRow2}
        };
    }

    /** Progress while the stud is held: a ring around it filling clockwise,
     *  and the bracket rules lighting amber along their length. */
    private void holdMoment(GuiGraphics g, int[][] segs, float p) {
        // The ring is centred eight pixels right of and below the stud's origin.
        int cx = geo.stud.x() + 8, cy = geo.stud.y() + 8;
        g.drawManaged(() -> {
        // The ring: the annulus turns amber up to the angle reached.
        for (int dy = -10; dy <= 10; dy++) {
            for (int dx = -10; dx <= 10; dx++) {
                // Pixels between radius 9.2 and 10.4 form a ring about one pixel thick.
                double d = Math.sqrt(dx * dx + dy * dy);
                if (d < 9.2 || d > 10.4) {
                    continue;
                }
                // The angle is measured from straight up and grows clockwise on screen, because y
                // increases downward. For example, dx = 10 and dy = 0 give π/2, a quarter turn, so
                // that pixel lights once p ≥ 0.25.
                double a = (Math.atan2(dx, -dy) + Math.PI * 2) % (Math.PI * 2);
                g.fill(cx + dx, cy + dy, cx + dx + 1, cy + dy + 1,
                        a / (Math.PI * 2) <= p ? PlateInk.AMBER.main() : 0xFF3A3F44);
            }
        }

        // The rules: each segment lights pixel by pixel once the fill has
        // passed its start distance along the bracket.
        int l1 = Math.abs(segs[0][2] - segs[0][0]);
        int l2 = Math.abs(segs[3][1] - segs[0][1]);
        int l3 = Math.abs(segs[2][3] - segs[2][1]);
        // Distance along the bracket at which each segment starts: 0 for the stud run, l1 for both
        // runs from the joint, and l1 plus the vertical distance from the stud row to each branch
        // row for the two branches. The fill therefore spreads outward from the stud.
        int[] starts = {0, l1, l1, l1 + l2, l1 + l3};
        int total = 0;
        for (int i = 0; i < segs.length; i++) {
            // total is the farthest end point, so p = 1 lights every pixel.
            total = Math.max(total, starts[i]
                    + Math.abs(segs[i][2] - segs[i][0])
                    + Math.abs(segs[i][3] - segs[i][1]));
        }
        float reach = p * total;
        for (int i = 0; i < segs.length; i++) {
            int[] s = segs[i];
            // Segments are horizontal or vertical, so the larger delta is the length, and signum
            // steps along it.
            int half = Math.max(Math.abs(s[2] - s[0]), Math.abs(s[3] - s[1]));
            for (int t = 0; t <= half; t++) {
                if (starts[i] + t <= reach) {
                    int x = s[0] + Integer.signum(s[2] - s[0]) * t;
                    int y = s[1] + Integer.signum(s[3] - s[1]) * t;
                    g.fill(x, y, x + 1, y + 1, PlateInk.AMBER.main());
                }
            }
        }
        });
    }

    // ----- plate tooltips -----------------------------------------------

    private List<Component> tooltipAt(int lx, int ly) {
        // Hotspots are built from the current geo on each call, so they follow resizes.
        PlateHotspots hs = new PlateHotspots(geo);

        // The checks run in order and the first hit wins, so the trace suppresses tooltips before
        // any other area is tested.
        if (hs.trace().contains(lx, ly)) {
            return null; // the trace has its own crosshair readout
        }
        for (int i = 0; i < 3; i++) {
            if (hs.key(i).contains(lx, ly)) {
                return lines(Component.translatable(
                        "gui.create_stats.power_meter.tip.span", spanName(i)).getString(),
                        Component.translatable(
                                "gui.create_stats.power_meter.tip.key", i + 1).getString());
            }
        }
        if (hs.stud().contains(lx, ly)) {
            return body("gui.create_stats.power_meter.tip.stud",
                    "gui.create_stats.power_meter.tip.stud.body");
        }

        String inName = meter.inputFace().getName();
        String outName = meter.outputFace().getName();
        Component supplyName = meter.getSupplyName();
        Component loadName = meter.getLoadName();

        if (hs.peak().contains(lx, ly)) {
            return body("gui.create_stats.power_meter.tip.peak",
                    "gui.create_stats.power_meter.tip.peak.body");
        }
        if (hs.carried().contains(lx, ly)) {
            return body("gui.create_stats.power_meter.tip.carried",
                    "gui.create_stats.power_meter.tip.carried.body");
        }
        if (hs.comparator().contains(lx, ly)) {
            List<Component> tip = body("gui.create_stats.power_meter.tip.comparator",
                    "gui.create_stats.power_meter.tip.comparator.body");
            // The head line is replaced with the same key, taking the current signal and 15 as
            // arguments.
            tip.set(0, Component.translatable(
                    "gui.create_stats.power_meter.tip.comparator",
                    meter.getAnalogOutputSignal(), 15));
            return tip;
        }
        if (hs.load().contains(lx, ly)) {
            return body("gui.create_stats.power_meter.tip.load",
                    "gui.create_stats.power_meter.tip.load.body");
        }
        if (hs.rate().contains(lx, ly)) {
            return body("gui.create_stats.power_meter.tip.rate",
                    "gui.create_stats.power_meter.tip.rate.body");
        }

        // Terminal and gland each tell which face they are and what is
        // wired to it.
        if (hs.terminal().contains(lx, ly)) {
            return lines(Component.translatable(
                    "gui.create_stats.power_meter.tip.terminal", inName).getString(),
                    supplyName != null
                            ? Component.translatable("gui.create_stats.power_meter.tip.terminal.supply",
                                    supplyName.getString()).getString()
                            : Component.translatable("gui.create_stats.power_meter.tip.terminal.none").getString());
        }
        if (hs.gland().contains(lx, ly)) {
            return lines(Component.translatable(
                    "gui.create_stats.power_meter.tip.gland", outName).getString(),
                    loadName != null
                            ? Component.translatable("gui.create_stats.power_meter.tip.gland.load",
                                    loadName.getString()).getString()
                            : Component.translatable("gui.create_stats.power_meter.tip.gland.none").getString());
        }

        // The supply and load names in the header.
        if (hs.supply().contains(lx, ly)) {
            // Hovering the supply name repeats the terminal's supply line and adds the face. With
            // no supply there is a single line naming the face.
            return supplyName != null
                    ? lines(Component.translatable(
                                    "gui.create_stats.power_meter.tip.terminal.supply",
                                    supplyName.getString()).getString(),
                            Component.translatable(
                                    "gui.create_stats.power_meter.tip.supply.on", inName).getString())
                    : lines(Component.translatable(
                            "gui.create_stats.power_meter.tip.supply.none", inName).getString());
        }
        if (hs.loadName().contains(lx, ly)) {
            return loadName != null
                    ? lines(Component.translatable(
                                    "gui.create_stats.power_meter.tip.gland.load",
                                    loadName.getString()).getString(),
                            Component.translatable(
                                    "gui.create_stats.power_meter.tip.load.on", outName).getString())
                    : lines(Component.translatable(
                            "gui.create_stats.power_meter.tip.load.none", outName).getString());
        }

        if (hs.stamp().contains(lx, ly)) {
            BlockPos p = meter.getBlockPos();
            return lines(Component.translatable("gui.create_stats.power_meter.tip.position",
                    p.getX(), p.getY(), p.getZ()).getString());
        }
        // A null result means render draws no tooltip.
        return null;
    }

    /** The span of a range in minutes: 300 samples at the range's cadence. */
    private static String spanName(int index) {
        // 1200 ticks is a minute at 20 ticks per second. For example, a cadence of 20 gives 300 ×
        // 20 / 1200 = 5; the integer division truncates.
        int minutes = 300 * MeterHistory.CADENCE[index] / 1200;
        return Component.translatable(minutes == 1
                ? "gui.create_stats.power_meter.tip.span.minute"
                : "gui.create_stats.power_meter.tip.span.minutes", minutes).getString();
    }

    private static List<Component> body(String headKey, String bodyKey) {
        // Each line of the body text becomes its own grey tooltip line.
        return lines(Component.translatable(headKey).getString(),
                Component.translatable(bodyKey).getString().split("\n"));
    }

    /**
     * The head stays in the default style; every following line is grey.
     */
    private static List<Component> lines(String head, String... rest) {
        List<Component> out = new ArrayList<>();
        out.add(Component.literal(head));
        for (String l : rest) {
            out.add(Component.literal(l).withStyle(ChatFormatting.GRAY));
        }
        return out;
    }

    /**
     * Drops characters from the end until the prefix plus "..." fits in px. If nothing fits, n
     * reaches 0 and the result is "..." alone.
     */
    private String trim(String s, int px) {
        if (font.width(s) <= px) {
            return s;
        }
        int n = s.length();
        while (n > 0 && font.width(s.substring(0, n)) + font.width("...") > px) {
            n--;
        }
        return s.substring(0, n) + "...";
    }

    // ----- interaction ----------------------------------------------------

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Converted to plate-local coordinates exactly as render does, so clicks hit the same
        // rectangles that were drawn.
        int lx = (int) Math.floor(mx) - geo.x, ly = (int) Math.floor(my) - geo.y;
        PlateHotspots hs = new PlateHotspots(geo);

        for (int i = 0; i < 3; i++) {
            if (hs.key(i).contains(lx, ly)) {
                // Clicking the selected key plays no sound and changes nothing, but still consumes
                // the click.
                if (i != range) {
                    click(1.25F);
                    selectRange(i);
                }
                return true;
            }
        }
        if (hs.stud().contains(lx, ly)) {
            click(0.8F);
            // Only starts the hold. The reset itself comes from hold.tick() in tick(), and
            // mouseReleased ends the hold.
            hold.press();
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Any release of any button ends a hold, wherever the pointer is.
        hold.release();
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // The GLFW key codes for 1 to 3 are consecutive, so subtracting GLFW_KEY_1 gives a range
        // of 0 to 2.
        if (key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_3) {
            int i = key - GLFW.GLFW_KEY_1;
            if (i != range) {
                click(1.25F);
                selectRange(i);
            }
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    private void click(float pitch) {
        if (minecraft != null) {
            minecraft.getSoundManager().play(
                    SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, pitch));
        }
    }

    private void selectRange(int i) {
        // clampRange keeps the stored index valid before it goes into a request.
        range = MeterHistory.clampRange(i);
        // Resubscribing clears the history and asks for the new range. Replies still tagged with
        // the old range are dropped by receiveHistory.
        subscribe();
    }

    private void resetMeter() {
        // Sends action 0 for this position, then clears the local history at once so the trace
        // starts over. It also starts the eight-tick highlight and unseals the stud.
        PacketDistributor.sendToServer(
                new PowerMeterActionPacket(meter.getBlockPos(), PowerMeterActionPacket.ACTION_RESET));
        history.clear();
        flash = 8;
        sealed = false;
        if (minecraft != null) {
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
                    SoundEvents.TRIPWIRE_DETACH, 1.2F, 0.9F));
        }
    }

    public void receiveHistory(BlockPos pos, int range, boolean full, int[] data) {
        // Filters out replies for another meter or for a range that is no longer selected.
        if (!pos.equals(meter.getBlockPos()) || range != this.range) {
            return;
        }
        // A full reply replaces the whole history. A partial one records only its first element as
        // one new sample, and an empty partial reply is ignored.
        if (full) {
            history.replace(data, data.length);
        } else if (data.length > 0) {
            history.record(data[0]);
        }
    }

    /**
     * Sets subscribed before sending, so the keepalive starts counting, and clears the history so
     * old samples don't mix with the new range.
     */
    private void subscribe() {
        subscribed = true;
        history.clear();
        send(PowerMeterHistoryRequestPacket.ACTION_SUBSCRIBE);
    }

    /**
     * Op codes used here: 0 when subscribing, 1 as the keepalive, 2 when closing.
     */
    private void send(int op) {
        PacketDistributor.sendToServer(
                new PowerMeterHistoryRequestPacket(meter.getBlockPos(), range, op));
    }

    @Override
    public void onClose() {
        // A specimen is never subscribed, so closing it does nothing.
        if (specimen) {
            return;
        }
        // The unsubscribe is sent once; clearing the flag stops a second onClose from sending it
        // again.
        if (subscribed) {
            send(PowerMeterHistoryRequestPacket.ACTION_CLOSE);
            subscribed = false;
        }
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    // ----- Bayer 4x4 ------------------------------------------------------

    // 4x4 ordered-dither matrix for the band around the trace.
    private static final int[][] BAYER = {
            { 0,  8,  2, 10},
            {12,  4, 14,  6},
            { 3, 11,  1,  9},
            {15,  7, 13,  5}
    };
}
