/*
 * A client screen that wraps a MarkerConsole created from a DamageObserverBE's name, cover,
 * permille, attached and reportsTo values. Each tick pushes fresh values from the block entity
 * into the console and advances it. Each frame, the console draws into a ConsoleRecorder, which is
 * replayed, and then any tooltip is drawn on top. Input goes to the console first and reaches
 * vanilla handling only when the console does not consume it. When the console reports done or the
 * block entity is removed, the screen closes and sends the name and cover to the server.
 */
package com.alsator.battle.client;

import com.alsator.battle.console.ConsoleHost;
import com.alsator.battle.console.MarkerConsole;
import com.alsator.battle.net.SectionMarkerPacket;
import com.alsator.blockentity.DamageObserverBE;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.neoforge.network.PacketDistributor;

/** The Section Marker console screen. All behavior lives in the shared {@link MarkerConsole}; this
 * class only wires the observer's BE state in and sends the result packet once when it closes. */
public class SectionMarkerScreen extends Screen {

  private final DamageObserverBE be;
  private final MarkerConsole console;
  private final ConsoleRecorder recorder = new ConsoleRecorder();
  /**
   * onClose can be reached from tick, from input and from vanilla closing, so this flag keeps the
   * packet to a single send.
   */
  private boolean sent;

  public SectionMarkerScreen(DamageObserverBE be) {
    super(Component.translatable("battle.create_stats.marker.title"));
    this.be = be;
    this.console = new MarkerConsole(
        new Host(), be.name(), be.cover(), be.permille(), be.attached(), be.reportsTo());
  }

  @Override
  public boolean isPauseScreen() {
    return false;
  }

  @Override
  public void tick() {
    // Closing here still goes through onClose, so the packet is sent even after the block entity
    // is removed.
    if (be.isRemoved()) {
      onClose();
      return;
    }
    // Fresh values are given to the console before it ticks, so each tick works with this tick's
    // state.
    console.accept(be.permille(), be.attached(), be.reportsTo());
    console.tick();
    if (console.done()) onClose();
  }

  @Override
  public void onClose() {
    if (!sent) {
      sent = true;
      PacketDistributor.sendToServer(new SectionMarkerPacket(be.getBlockPos(), console.name(), console.cover()));
    }
    super.onClose();
  }

  // No background: the world stays visible behind the panel.
  @Override
  public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {}

  @Override
  public void render(GuiGraphics gg, int mouseX, int mouseY, float partialTicks) {
    // super.render runs first so vanilla widgets sit beneath the console. renderBackground is
    // empty, so no backdrop is drawn.
    super.render(gg, mouseX, mouseY, partialTicks);
    // The recording is cleared every frame; without this, earlier frames' layers would be redrawn
    // as well.
    recorder.begin();
    console.render(recorder, width, height, mouseX, mouseY);
    recorder.replay(gg, font);
    // The tooltip is drawn after replay so it appears above the console panel.
    List<String> tip = console.tooltip();
    if (!tip.isEmpty()) {
      List<Component> lines = new ArrayList<>(tip.size());
      for (String line : tip) lines.add(Component.literal(line));
      gg.renderComponentTooltip(font, lines, mouseX, mouseY);
    }
  }

  @Override
  public boolean mouseClicked(double mouseX, double mouseY, int button) {
    if (console.mouseClicked(mouseX, mouseY, button)) {
      // A click or key that finishes the console closes the screen within the same event.
      if (console.done()) onClose();
      return true;
    }
    return super.mouseClicked(mouseX, mouseY, button);
  }

  @Override
  public boolean charTyped(char codePoint, int modifiers) {
    return console.charTyped(codePoint) || super.charTyped(codePoint, modifiers);
  }

  @Override
  public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
    if (console.keyPressed(keyCode)) {
      if (console.done()) onClose();
      return true;
    }
    return super.keyPressed(keyCode, scanCode, modifiers);
  }

  /** Real host: measurement and translation from this screen, clicks from vanilla's UI sound. */
  private final class Host implements ConsoleHost {
    @Override
    public int width(String text) {
      return font.width(text);
    }

    @Override
    public String tr(String key, Object... args) {
      return I18n.get(key, args);
    }

    @Override
    public String name(String raw) {
      // Null gives an empty string; a known translation key gives its translated text; anything
      // else is shown as given.
      return raw == null ? "" : I18n.exists(raw) ? I18n.get(raw) : raw;
    }

    @Override
    public void send(int action, int a, int b, String text) {}

    @Override
    public void click() {
      Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }
  }
}
