/*
 * Captures the fills and texts a console draws into an ordered list of layers, then plays them
 * back onto a GuiGraphics. begin must run before any fill, text or layer call, because the current
 * layer is null until then. It also clears the previous recording. replay draws each layer's fills
 * before its texts, so a shape in a later layer covers text from an earlier one.
 */
package com.alsator.battle.client;

import com.alsator.battle.console.ConsoleCanvas;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** A record-only {@link ConsoleCanvas}: the console records its fills and texts here, grouped in
 * layers, and {@link #replay} plays them back in order inside one managed draw scope. */
final class ConsoleRecorder implements ConsoleCanvas {
  /**
   * Scale is already clamped to at least 1 when recorded. Scale 1 with bold false takes the plain
   * drawString path in replay.
   */
  private record Text(String text, int x, int y, int colour, int scale, boolean bold) {}

  private static final class Layer {
    /**
     * Each entry holds x1, y1, x2, y2, argb in that order, which replay reads by index.
     */
    final List<int[]> fills = new ArrayList<>();
    final List<Text> texts = new ArrayList<>();
  }

  private final List<Layer> layers = new ArrayList<>();
  /**
   * The layer that receives new calls; it is null until the first begin.
   */
  private Layer current;

  void begin() {
    layers.clear();
    current = new Layer();
    layers.add(current);
  }

  @Override
  public void fill(int x1, int y1, int x2, int y2, int argb) {
    // Zero-width, zero-height or inverted rectangles are dropped; for example, fill(10, 5, 10, 20)
    // is never stored.
    if (x2 > x1 && y2 > y1) current.fills.add(new int[] {x1, y1, x2, y2, argb});
  }

  @Override
  public void text(String s, int x, int y, int argb) {
    if (s != null && !s.isEmpty()) current.texts.add(new Text(s, x, y, argb, 1, false));
  }

  @Override
  public void text(String s, int x, int y, int argb, int scale, boolean bold) {
    if (s != null && !s.isEmpty()) {
      // A scale of 0 or below is recorded as 1; for example, -2 becomes 1.
      current.texts.add(new Text(s, x, y, argb, Math.max(1, scale), bold));
    }
  }

  @Override
  public void layer() {
    current = new Layer();
    layers.add(current);
  }

  /** Replay every recorded layer in order: its fills first, then its texts. */
  void replay(GuiGraphics gg, Font font) {
    gg.drawManaged(() -> {
      for (Layer layer : layers) {
        for (int[] fill : layer.fills) gg.fill(fill[0], fill[1], fill[2], fill[3], fill[4]);
        for (Text text : layer.texts) {
          if (text.scale() == 1 && !text.bold()) {
            gg.drawString(font, text.text(), text.x(), text.y(), text.colour(), false);
          } else {
            MutableComponent comp = text.bold()
                ? Component.literal(text.text()).withStyle(ChatFormatting.BOLD)
                : Component.literal(text.text());
            if (text.scale() == 1) {
              gg.drawString(font, comp, text.x(), text.y(), text.colour(), false);
            } else {
              // The pose is translated to x,y and then scaled, so text drawn at 0,0 grows from
              // that corner. At scale 2 and (10, 20), the text is double size with its top-left at
              // (10, 20). Push and pop keep the scale off later draws.
              gg.pose().pushPose();
              gg.pose().translate(text.x(), text.y(), 0.0F);
              gg.pose().scale(text.scale(), text.scale(), 1.0F);
              gg.drawString(font, comp, 0, 0, text.colour(), false);
              gg.pose().popPose();
            }
          }
        }
      }
    });
  }
}
