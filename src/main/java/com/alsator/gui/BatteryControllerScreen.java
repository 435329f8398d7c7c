/*
 * Shows a controller's live state on a client screen and turns clicks, drags, scrolls and keys
 * into set packets for the server. Each frame, snapshot copies the controller's read models into a
 * BatteryView and drawPanel renders it through a BatteryCanvas. While drawing, the page code
 * records clickable Hit regions, which the mouse handlers then look up. Slider state set in
 * mouseClicked is read by mouseDragged and applyDrag until release. Alongside this runs a history
 * watch: subscribe on first init, a keepalive from tick and a close message from onClose, with
 * replies filtered by position and range.
 */
package com.alsator.gui;

import com.alsator.blockentity.BatteryControllerBE;
import com.alsator.book.specimen.ManualSpecimen;
import com.alsator.book.specimen.SpecimenAnatomy;
import com.alsator.gui.battery.BatteryCanvas;
import com.alsator.gui.battery.BatteryHistory;
import com.alsator.gui.battery.BatteryPages;
import com.alsator.gui.battery.BatteryView;
import com.alsator.gui.pdu.PduRect;
import com.alsator.network.BatteryControllerHistoryRequestPacket;
import com.alsator.network.BatteryControllerSetPacket;
import com.alsator.power.BatteryControllerPorts;
import com.alsator.power.BatteryOutputMode;
import com.alsator.power.FeBandSettings;
import com.alsator.power.FeReserveReport;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * The controller screen: a client-only view over a {@link BatteryControllerBE} - the bank ledger, the inputs and the
 * outputs - drawn through the same panel path the handbook's specimen uses.
 */
public class BatteryControllerScreen extends Screen {
  /**
   * Read on every frame by snapshot and for a few values in applyDrag and mouseScrolled; its block
   * position addresses every packet the screen sends.
   */
  private final BatteryControllerBE controller;
  /**
   * Placeholder until init sizes it; rendering and all hit regions work in this rectangle's
   * coordinates.
   */
  private PduRect panel = new PduRect(0, 0, 0, 0);
  /**
   * Filled by the page draw during render and read by mouseClicked, so clicks always test the
   * regions of the last frame drawn.
   */
  private final List<BatteryPages.Hit> hits = new ArrayList<>();

  private BatteryPages.Tab tab = BatteryPages.Tab.NOW;
  /**
   * Index of the chosen output row, -1 for none; every tab change resets it, and mouseScrolled
   * uses it to pick whose limit to change.
   */
  private int selected = -1;

  /** Slider drag state: which row is held, what it sets, and the track geometry mapping the cursor to a value. */
  private int dragAction;
  /**
   * -1 means no drag is held; mouseReleased restores it, and both mouseDragged and applyDrag do
   * nothing while it is negative.
   */
  private int dragIndex = -1;
  private PduRect dragTrack;
  private int dragMax;
  private final BatteryHistory history = new BatteryHistory();
  /**
   * Forecast range index carried by every history request; replies for any other index are
   * dropped.
   */
  private int range = 1;
  /** Whether this screen holds a history subscription - set on open, cleared on close. */
  private boolean subscribed;
  /** Ticks up in tick() to pace the keepalive. */
  private int keepaliveCounter;

  public BatteryControllerScreen(BatteryControllerBE controller) {
    super(Component.translatable("block.create_stats.fe_battery_controller"));
    this.controller = controller;
  }

  @Override protected void init() {
    int pw, ph;
    // Picks the largest fixed panel that leaves 8 pixels per side, else shrinks to the window less
    // 12; e.g. a 700x450 window gets 640x400 at (30, 25), and a 400x300 one gets 388x288.
    if (width >= 656 && height >= 416) { pw = 640; ph = 400; }
    else if (width >= 576 && height >= 376) { pw = 560; ph = 360; }
    else { pw = Math.min(500, width - 12); ph = Math.min(330, height - 12); }
    panel = new PduRect((width - pw) / 2, (height - ph) / 2, pw, ph);
    // init runs again on every resize, so the flag keeps a resize from clearing the timeline and
    // opening a second watch.
    if (!subscribed) subscribe();
  }

  @Override public boolean isPauseScreen() { return false; }

  // The panel draws its own background; the vanilla background is skipped.
  @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) { }

  @Override public void render(GuiGraphics g, int mx, int my, float pt) {
    renderBackground(g, mx, my, pt);
    g.drawManaged(() -> {
      // The screen dims itself here because renderBackground is empty.
      g.fill(0, 0, width, height, 0xB8000000);
      // Cleared before drawing because the page draw appends this frame's regions through the
      // State it is handed.
      hits.clear();
      drawPanel(g, font, panel, snapshot(),
          new BatteryPages.State(tab, selected, mx, my, history, range, BatteryControllerBE.portRate(), hits));
    });
    super.render(g, mx, my, pt);
  }

  /** The panel itself, rendered from a snapshot - the one draw path the live screen and the handbook specimen share. */
  static void drawPanel(GuiGraphics g, Font font, PduRect panel, BatteryView p, BatteryPages.State s) {
    BatteryPages.draw(canvas(g, font), panel, p, s);
  }

  /**
   * The controller's panel as a handbook diagram: the same {@link #drawPanel} path the live screen renders, fed a
   * fixed {@link BatteryView}. {@code tab}, {@code selected} and {@code range} pin the page, selection and forecast range.
   */
  public static ManualSpecimen specimen(BatteryView view, BatteryPages.Tab tab, int selected, BatteryHistory history,
      int range, int portRate, int w, int h, Supplier<SpecimenAnatomy> anatomy) {
    // The specimen passes drawPanel a throwaway hit list, so nothing in it can be clicked, and the
    // panel fills the specimen's own w by h box from the origin.
    return new ManualSpecimen() {
      @Override public int specimenWidth() { return w; }
      @Override public int specimenHeight() { return h; }

      @Override public void renderSpecimen(GuiGraphics g, int mx, int my) {
        Font f = Minecraft.getInstance().font;
        g.drawManaged(() -> drawPanel(g, f, new PduRect(0, 0, w, h), view,
            new BatteryPages.State(tab, selected, mx, my, history, range, portRate, new ArrayList<>())));
      }

      @Override public SpecimenAnatomy anatomy() { return anatomy.get(); }
    };
  }

  /** The panel's drawing surface over a font - the one canvas impl the live screen and the handbook specimen share. */
  private static BatteryCanvas canvas(GuiGraphics g, Font font) {
    return new BatteryCanvas() {
      @Override public void fill(int x1, int y1, int x2, int y2, int argb) { g.fill(x1, y1, x2, y2, argb); }
      @Override public void text(String s, int x, int y, int col) { g.drawString(font, s, x, y, col, false); }
      @Override public int width(String s) { return font.width(s); }
      @Override public void bold(String s, int x, int y, int col) {
        g.drawString(font, Component.literal(s).withStyle(ChatFormatting.BOLD), x, y, col, false);
      }
      @Override public int boldWidth(String s) { return font.width(Component.literal(s).withStyle(ChatFormatting.BOLD)); }
    };
  }

  /** Snapshot the synced BE read models into a plain view - the only part of the screen that touches the controller. */
  private BatteryView snapshot() {
    // Three inputs and three outputs are read; output i reads its links and store count through
    // the port index that outputPort maps it to.
    List<BatteryView.Input> ins = new ArrayList<>(3);
    for (int i = 0; i < 3; i++) {
      ins.add(new BatteryView.Input(i, controller.isInputEnabled(i), controller.inputFlow(i),
          controller.inputTankCount(i), controller.inputSourceCount(i), controller.portStoreCount(i), controller.inputStoreFlow(i),
          controller.inputHasStrayPanel(i), controller.inputBankMove(i)));
    }
    List<BatteryView.Output> outsP = new ArrayList<>(3);
    for (int i = 0; i < 3; i++) {
      int portIndex = BatteryControllerPorts.outputPort(i);
      outsP.add(new BatteryView.Output(i, !controller.links(portIndex).isEmpty(), controller.isOutputEnabled(i),
          controller.outputMode(i), controller.outputLimit(i), controller.outputFloorPct(i), controller.outputPriority(i),
          controller.outputReason(i), controller.outputFlow(i), controller.outputDemand(i),
          controller.outputCeiling(i), controller.outputDeviceCount(i), controller.outputPanelCount(i),
          controller.outputCriticalDemand(i), controller.outputBoardAsked(i), controller.outputBoardGranted(i),
          controller.outputBoardReason(i), controller.portStoreCount(portIndex), controller.outputStoreFlow(i)));
    }
    FeReserveReport rs = controller.reserveState();
    return new BatteryView(controller.reserveEnergy(), controller.reserveCapacity(),
        controller.generationFePerTick(), controller.deliveredFePerTick(), controller.bankDrawnFePerTick(),
        controller.bankChargedFePerTick(), controller.reserveRateFePerTick(), controller.chargeClaimFePerTick(),
        rs.stance(), rs.floorPct(), rs.ceilingPct(), controller.bandHealthyPct(), controller.configuredFloorPct(),
        controller.holdTargetPct(), controller.holdTargetFe(), rs.sustainedDraw(), rs.criticalDraw(), controller.claimPctShown(),
        controller.storeCount(), controller.storeStored(), controller.storeCapacity(), controller.storeCharged(),
        controller.storeAsk(), controller.storeBudget(), controller.upstreamHoldShown(), ins, outsP,
        controller.outlook(), controller.bandCriticalWant(), controller.bandSettings(), controller.isBandCustom(),
        controller.bandFullRate());
  }

  @Override public boolean mouseClicked(double mx, double my, int button) {
    if (button == 0) {
      // Walks from the last region added to the first, so where regions overlap the one drawn last
      // wins, and only that first match is handled.
      for (int i = hits.size() - 1; i >= 0; i--) {
        BatteryPages.Hit h = hits.get(i);
        if (!h.r().contains(mx, my)) continue;
        switch (h.action()) {
          // Ruler sliders: the track is rebuilt from the ruler geometry; dragging sweeps the handle.
          case BatteryPages.A_FLOOR_PIN, BatteryPages.A_BAND_HANDLE -> {
            dragAction = h.action(); dragIndex = h.index();
            // The track is widened by 3 on the left and 7 overall so that applyDrag, which strips
            // the same margins, gets start = rulerX0 and span = rulerSpan exactly.
            dragTrack = new PduRect(BatteryPages.rulerX0(h.value()) - 3, h.r().y(), BatteryPages.rulerSpan(h.value()) + 7, h.r().h());
            // Ruler sliders always scale to 0..100; -19 also selects the row, -18 does not.
            dragMax = 100; if (h.action() == BatteryPages.A_FLOOR_PIN) selected = h.index();
          }
          // Plain sliders: send once on click, then let dragging sweep the handle.
          case BatteryPages.A_CAP_TRACK, BatteryPages.A_BAND_TRACK, BatteryPages.A_LIMIT_TRACK, BatteryPages.A_FLOOR_TRACK -> {
            // For these the hit's value is the slider maximum; applying at once means a click
            // without a drag still sends a value.
            dragAction = h.action(); dragIndex = h.index(); dragTrack = h.r(); dragMax = h.value();
            applyDrag(mx);
          }
          case BatteryPages.A_DESELECT -> selected = -1;
          case BatteryPages.A_RANGE -> selectRange(h.value());
          case BatteryPages.A_SELECT -> selected = (selected == h.index()) ? -1 : h.index();
          // The hit value is clamped to a real tab so the array index stays in range; changing
          // page drops the selection.
          case BatteryPages.A_TAB -> { tab = BatteryPages.Tab.values()[Mth.clamp(h.value(), 0, BatteryPages.Tab.values().length - 1)]; selected = -1; }
          // Any other action is forwarded unchanged, so the page code decides the action, index
          // and value the server receives.
          default -> send(h.action(), h.index(), h.value());
        }
        return true;
      }
    }
    return super.mouseClicked(mx, my, button);
  }

  /** Sliders sweep live under the cursor. */
  @Override public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
    if (dragIndex >= 0) { applyDrag(mx); return true; }
    return super.mouseDragged(mx, my, button, dx, dy);
  }

  @Override public boolean mouseReleased(double mx, double my, int button) {
    // Cleared on any button release, which ends a drag even if another button was pressed.
    dragIndex = -1; dragTrack = null;
    return super.mouseReleased(mx, my, button);
  }

  /** One drag tick: map the cursor onto the track and send the resulting value. */
  private void applyDrag(double mx) {
    if (dragTrack == null || dragIndex < 0) return;
    // Undoes the 3-pixel left and 7-pixel total margins, with span at least 1 to avoid dividing by
    // zero; e.g. track x 100, w 107 gives start 103 and span 100, so a cursor at 153 yields f =
    // 0.5, and a cursor off the track clamps to 0 or 1.
    int start = dragTrack.x() + 3, span = Math.max(1, dragTrack.w() - 7);
    float f = Mth.clamp((float) (mx - start) / span, 0f, 1f);
    // -13 and -19 both send action 3; -19 scales to 100 and caps at 95, so a full sweep sends 95,
    // while -13, -16 and -17 scale to the hit's own maximum.
    if (dragAction == BatteryPages.A_FLOOR_TRACK) send(BatteryControllerSetPacket.ACTION_OUTPUT_FLOOR, dragIndex, Math.round(f * dragMax));
    else if (dragAction == BatteryPages.A_FLOOR_PIN) send(BatteryControllerSetPacket.ACTION_OUTPUT_FLOOR, dragIndex, Math.min(95, Math.round(f * 100)));
    else if (dragAction == BatteryPages.A_BAND_TRACK) send(BatteryControllerSetPacket.ACTION_BAND_EDGE, dragIndex, Math.round(f * dragMax));
    else if (dragAction == BatteryPages.A_CAP_TRACK) send(BatteryControllerSetPacket.ACTION_BAND_CAP, dragIndex, Math.round(f * dragMax));
    else if (dragAction == BatteryPages.A_BAND_HANDLE) {
      int pct = Math.round(f * 100);
      // The band slider sends a percent, or the matching minutes when the band is set in minutes.
      FeBandSettings rb = controller.bandSettings();
      // minutesFor converts the dragged percent using reserve capacity and critical want, so the
      // value sent matches the unit the band is set in.
      int value = rb.unit() == FeBandSettings.Unit.PERCENT ? pct
          : FeBandSettings.minutesFor(pct, controller.reserveCapacity(), controller.bandCriticalWant());
      send(BatteryControllerSetPacket.ACTION_BAND_EDGE, dragIndex, value);
    }
    else {
      // Snap to 1/64 of the track's maximum.
      int step = Math.max(1, dragMax / 64);
      // E.g. dragMax 1000 gives step 15 by integer division, and f = 0.5 gives round(500 / 15) =
      // 33, so 495 is sent; maxima under 128 step by 1.
      send(BatteryControllerSetPacket.ACTION_OUTPUT_LIMIT, dragIndex, Math.round(f * dragMax / step) * step);
    }
  }

  @Override public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
    // Scrolling only changes a selected output on the NOW page that is in LIMIT mode; anything
    // else falls through.
    if (tab == BatteryPages.Tab.NOW && selected >= 0 && scrollY != 0
        && controller.outputMode(selected) == BatteryOutputMode.LIMIT) {
      int port = BatteryControllerBE.portRate();
      // Coarse steps are 1/16 of the port rate and shift gives 1/128; with a rate of 2048 that is
      // 128 or 16.
      int step = hasShiftDown() ? Math.max(1, port / 128) : Math.max(1, port / 16);
      // Only the sign of the scroll counts, not its size, and the new limit is clamped to 0..port
      // rate.
      int value = Mth.clamp(controller.outputLimit(selected) + (int) Math.signum(scrollY) * step, 0, port);
      send(BatteryControllerSetPacket.ACTION_OUTPUT_LIMIT, selected, value);
      return true;
    }
    return super.mouseScrolled(mx, my, scrollX, scrollY);
  }

  @Override public boolean keyPressed(int key, int scan, int mods) {
    // Keys 1 to 3 map to range indexes 0 to 2, only on the forecast page.
    if (tab == BatteryPages.Tab.FORECAST && key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_3) {
      selectRange(key - GLFW.GLFW_KEY_1);
      return true;
    }
    // TAB steps the pages around the wheel (shift steps back).
    if (key == GLFW.GLFW_KEY_TAB) {
      BatteryPages.Tab[] all = BatteryPages.Tab.values();
      // Adding length - 1 is one step back modulo the tab count; with four tabs, shift from the
      // first gives (0 + 3) % 4 = 3, the last.
      tab = all[(tab.ordinal() + (hasShiftDown() ? all.length - 1 : 1)) % all.length];
      selected = -1;
      return true;
    }
    return super.keyPressed(key, scan, mods);
  }

  private void send(int action, int index, int value) {
    // Every action, index and value the screen produces leaves through this one packet, addressed
    // by the controller's block position.
    PacketDistributor.sendToServer(new BatteryControllerSetPacket(controller.getBlockPos(), action, index, value));
  }

  // History watch: subscribe on open, keepalive while open, close on exit.

  /** Open a fresh watch with the current range, empty local timeline - shared by open and range change. */
  private void subscribe() {
    subscribed = true;
    // Cleared before asking so samples from an old range cannot mix into the new timeline; action
    // 0 opens the watch.
    history.clear();
    sendHistory(BatteryControllerHistoryRequestPacket.ACTION_SUBSCRIBE, range);
  }

  private void selectRange(int wanted) {
    int r = BatteryHistory.clampRange(wanted);
    // Reselecting the same clamped range does nothing, so the timeline is not reset needlessly.
    if (r == range) return;
    range = r;
    subscribe();
  }

  /** A history reply: the full timeline (open / range change) or the newest sample. */
  public void receiveHistory(BlockPos pos, int rangeIdx, boolean full, byte[] tiers, int[] frames, int[] samples) {
    if (!pos.equals(controller.getBlockPos()) || rangeIdx != range) return; // stale reply from a superseded subscription
    // A full reply swaps in all tiers.length entries; an incremental one is read at index 0 only,
    // and an empty one is ignored.
    if (full) history.replace(tiers, frames, samples, tiers.length);
    else if (tiers.length > 0) history.pushRaw(tiers[0], frames[0], samples[0]); // newest sample
  }

  /** Send a keepalive every 40 ticks while the panel stays up. */
  @Override public void tick() {
    super.tick();
    if (!subscribed) return;
    // Pre-incrementing fires on ticks 40, 80 and so on as action 1 with the current range; it
    // stops once onClose clears the flag.
    if (++keepaliveCounter % 40 == 0) sendHistory(BatteryControllerHistoryRequestPacket.ACTION_KEEPALIVE, range);
  }

  @Override public void onClose() {
    if (subscribed) {
      // Action 2 ends the watch; clearing the flag stops a second close from sending it again.
      sendHistory(BatteryControllerHistoryRequestPacket.ACTION_CLOSE, range);
      subscribed = false;
    }
    super.onClose();
  }

  private void sendHistory(int action, int rangeIdx) {
    PacketDistributor.sendToServer(new BatteryControllerHistoryRequestPacket(controller.getBlockPos(), rangeIdx, action));
  }
}
