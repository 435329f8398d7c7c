/*
 * Wraps a NodeRadial in a non-pausing screen bound to one pathway node. Each tick counts time open
 * and closes the screen once PathwayClientCache no longer has the pathway or the node; rendering
 * hands the radial a Canvas over GuiGraphics and the HOST stub, with an opening fraction that
 * ramps over 20 ticks. Mouse positions become offsets from the screen centre before the radial is
 * asked what is highlighted, and a left click or a middle release closes the screen and forwards
 * the item's id with the pathway and node.
 */
package com.alsator.surveyor.client;

import com.alsator.vccmk4.console.ConsoleCanvas;
import com.alsator.vccmk4.console.ConsoleHost;
import com.alsator.vccmk4.console.NodeRadial;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

import org.joml.Matrix4f;

/**
 * Shows the console's node radial for one node of a pathway, drawn through GuiGraphics, and passes the chosen item on
 * to [StaffInput.radial].
 */
public final class StaffRadialScreen extends Screen {
  private final NodeRadial radial;
  private final UUID pathway;
  private final int node;
  /**
   * Ticks since opening; drives the opening ramp and the guard on early middle releases.
   */
  private int ticksOpen;

  StaffRadialScreen(NodeRadial radial, UUID pathway, int node) {
    super(Component.translatable("create_stats.surveyor.radial.title"));
    this.radial = radial;
    this.pathway = pathway;
    this.node = node;
  }

  @Override
  public boolean isPauseScreen() {
    return false;
  }

  @Override
  public void tick() {
    ticksOpen++;
    // close once the pathway or its node is gone
    PathwayClientCache.Entry entry = PathwayClientCache.get(pathway);
    if (entry == null || entry.pathway.node(node) == null) {
      onClose();
    }
  }

  // no background dimming
  @Override
  public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
  }

  @Override
  public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    // Example: 5 ticks plus half a tick gives 5.5 / 20 = 0.275; it reaches 1 after 20 ticks and
    // stays there.
    float open = Math.min(1f, (ticksOpen + partialTick) / 20f);
    radial.render(new Canvas(graphics, font), HOST, width, height, mouseX, mouseY, open);
    // Draws what the radial queued, including quads that Canvas.quad adds straight to the buffer
    // source.
    graphics.flush();
  }

  @Override
  public boolean mouseClicked(double mouseX, double mouseY, int button) {
    // The hover is recomputed at the click point first, so the choice matches where the click
    // landed even with no prior mouse move. A left click is consumed even when nothing is
    // highlighted; choose then does nothing and the screen stays open.
    radial.hover((int) mouseX - width / 2, (int) mouseY - height / 2);
    if (button == 0) {
      choose();
      return true;
    }
    if (button == 1) {
      onClose();
      return true;
    }
    return super.mouseClicked(mouseX, mouseY, button);
  }

  // Releasing the middle button confirms the highlighted item; releases in the first few ticks are ignored.
  @Override
  public boolean mouseReleased(double mouseX, double mouseY, int button) {
    if (button == 2 && ticksOpen >= 3) {
      radial.hover((int) mouseX - width / 2, (int) mouseY - height / 2);
      // A release over nothing falls through to Screen's handling and leaves the radial open.
      if (radial.chosen() != null) {
        choose();
        return true;
      }
    }
    return super.mouseReleased(mouseX, mouseY, button);
  }

  @Override
  public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
    if (scrollY == 0) {
      return false;
    }
    // Scrolling down steps the radial by +1 and up by -1; the click sounds only when the radial
    // reports that the step took effect, and the event is consumed either way.
    if (radial.scroll(scrollY < 0 ? 1 : -1)) {
      Minecraft.getInstance().getSoundManager()
          .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.6f, 0.15f));
    }
    return true;
  }

  private void choose() {
    NodeRadial.Item chosen = radial.chosen();
    if (chosen == null) {
      return;
    }
    // close before acting on the choice
    onClose();
    // Screen.onClose clears the current screen, so closing after forwarding would also dismiss any
    // screen the choice opened.
    StaffInput.radial(chosen.id(), pathway, node);
  }

  private record Canvas(GuiGraphics graphics, Font font) implements ConsoleCanvas {
    @Override public void fill(int x0, int y0, int x1, int y1, int argb) {
      graphics.fill(x0, y0, x1, y1, argb);
    }

    @Override public void text(String text, int x, int y, int argb) {
      graphics.drawString(font, text, x, y, argb, false);
    }

    @Override public void quad(float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3,
        int argb) {
      // The corners go into the GUI render type under the current pose in the order 0, 3, 2, 1,
      // the reverse of the order given.
      VertexConsumer vc = graphics.bufferSource().getBuffer(RenderType.gui());
      Matrix4f pose = graphics.pose().last().pose();
      vc.addVertex(pose, x0, y0, 0f).setColor(argb);
      vc.addVertex(pose, x3, y3, 0f).setColor(argb);
      vc.addVertex(pose, x2, y2, 0f).setColor(argb);
      vc.addVertex(pose, x1, y1, 0f).setColor(argb);
    }

    // flush so the next layer is drawn over what came before
    @Override public void layer() {
      graphics.flush();
    }
  }

  /** Host for the radial in a plain screen: text width, translations and the click sound; key handling and sending
   *  do nothing. */
  static final ConsoleHost HOST = new ConsoleHost() {
    @Override public int width(String text) {
      return Minecraft.getInstance().font.width(text);
    }

    @Override public String tr(String key, Object... args) {
      return I18n.get(key, args);
    }

    @Override public String name(String block) {
      // A block key with a translation is shown translated; otherwise the key itself is shown.
      return I18n.exists(block) ? I18n.get(block) : block;
    }

    @Override public String keyName(int ch) {
      return "";
    }

    @Override public List<String> keyAlso(int ch) {
      return List.of();
    }

    @Override public boolean keyLeavesSeat(int ch) {
      return false;
    }

    @Override public int resolveKey(int code, int scan) {
      // Keys resolve to their own code, and every mouse button below resolves to 0.
      return code;
    }

    @Override public int resolveMouse(int button) {
      return 0;
    }

    @Override public void send(int vehicle, int slot, int value, long session) {
    }

    @Override public void click() {
      // Pitch 1.0 at volume 0.25, louder and lower than the scroll tick's pitch 1.6 at 0.15.
      Minecraft.getInstance().getSoundManager()
          .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.0f, 0.25f));
    }
  };
}
