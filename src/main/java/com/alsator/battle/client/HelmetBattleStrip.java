/*
 * Draws a fixed-size battle readout from a BattleReport: three labelled cells for hull integrity,
 * condition and weapons, then a target line with one lamp pip per gun. render lays out the cells
 * and then calls targetRow. The condition comes from report.status(gameTime). shortStatus,
 * statusLine and colorOf turn it into text and colour, so the header helpers and the STATUS cell
 * share one lamp mapping. Text that is too wide is cut one character at a time until it fits.
 */
package com.alsator.battle.client;

import com.alsator.battle.core.BattleReport;
import com.alsator.battle.core.HeaderStatus;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;

import org.jetbrains.annotations.Nullable;

/** The helmet HUD's battle strip: hull %, a short status word and the weapons state in three
 * cells, then a target row with one weapon-ready pip per gun. The text and colour logic lives here
 * as static pieces. */
public final class HelmetBattleStrip {
  /** Width of the strip. */
  public static final int WIDTH = 180;
  /** Height of the strip. */
  public static final int HEIGHT = 44;
  /** Most gun pips drawn in the target row. */
  public static final int MAX_LAMPS = 8;

  /** ARGB colours. */
  private static final int HUD_DIM = 0xC07FE2C8;
  private static final int HUD_TEXT = 0xFFE8FFF4;
  private static final int RED = 0xFFFF5B66;
  private static final int AMBER = 0xFFFFC965;
  private static final int GREEN = 0xFF78FFC4;

  private HelmetBattleStrip() {}

  /** Paint the strip: HULL (amber below 100%, red below 90%, "--" without a reference) | STATUS
   * word | ARMS "FREE"/"SAFE", then the target row. {@code report} null draws a standby strip with
   * "--" in place of values. */
  public static void render(
      GuiGraphics gg,
      Font font,
      int originX,
      int originY,
      @Nullable BattleReport report,
      long gameTime) {
    int pad = 6;
    // With WIDTH 180 and pad 6, cellWidth is (180 - 12) / 3 = 56. The cells start at +0, +62 and
    // +124, so the last one ends exactly at 180.
    int cellWidth = (WIDTH - 2 * pad) / 3;
    if (report == null) {
      cell(gg, font, originX, originY, cellWidth, "HULL", "--", HUD_DIM);
      cell(gg, font, originX + cellWidth + pad, originY, cellWidth, "STATUS", "STBY", HUD_DIM);
      cell(gg, font, originX + 2 * (cellWidth + pad), originY, cellWidth, "ARMS", "--", HUD_DIM);
      return;
    }
    int hp = report.integrityPermille();
    // Permille over 10 uses integer division, so 987 shows "98%". The colour is text at 1000 or
    // more, amber from 900 to 999 and red below 900, so 987 is amber.
    String hullValue = report.hasReference() ? (hp / 10) + "%" : "--";
    int hullColor = !report.hasReference()
        ? HUD_DIM
        : hp >= 1000 ? HUD_TEXT : hp >= 900 ? AMBER : RED;
    HeaderStatus.Status status = report.status(gameTime);
    // Blinking states are dimmed every other 10 ticks.
    boolean blink = status.kind().blinks() && (gameTime / 10) % 2 == 1;
    cell(gg, font, originX, originY, cellWidth, "HULL", hullValue, hullColor);
    cell(
        gg,
        font,
        originX + (cellWidth + pad),
        originY,
        cellWidth,
        "STATUS",
        shortStatus(status),
        blink ? HUD_DIM : colorOf(status.kind().lamp()));
    cell(
        gg,
        font,
        originX + 2 * (cellWidth + pad),
        originY,
        cellWidth,
        "ARMS",
        report.weaponsFree() ? "FREE" : "SAFE",
        report.weaponsFree() ? AMBER : HUD_TEXT);
    targetRow(gg, font, originX, originY + 30, report);
  }

  /** The target row: "TGT name range bearing" in red, a lost contact in amber, "TGT --" dim when
   * there is none, truncated to fit left of the right-aligned pip strip, one pip per gun. */
  private static void targetRow(GuiGraphics gg, Font font, int x, int y, BattleReport report) {
    gg.fill(x, y, x + WIDTH, y + 12, 0x22040A10);
    // At most MAX_LAMPS pips, so the strip never runs into the text.
    int pips = Math.min(MAX_LAMPS, report.guns().size());
    // Each pip takes 7 px, a 5 px box plus a 2 px gap. With 3 guns, stripW is 21 and textW is 180
    // - 8 - 21 - 6 = 145. With no guns, the 6 px gap is dropped and textW is 172.
    int stripW = pips * 7;
    int textW = WIDTH - 8 - stripW - (stripW > 0 ? 6 : 0);
    BattleReport.TargetLine target = report.target();
    String text;
    int color;
    if (!target.present()) {
      text = "TGT --";
      color = HUD_DIM;
    } else if (target.lostSince() >= 0) {
      text = "TGT " + name(target.name()).toUpperCase(Locale.ROOT) + " LOST";
      color = AMBER;
    } else {
      int heading = Math.round(target.bearing());
      // Rounding comes before the modulo, and Java's % keeps the sign. So -5 becomes 355, 365
      // becomes "005", and 359.6 rounds to 360 and shows "000".
      int mod = heading % 360;
      if (mod < 0) mod += 360;
      // Bearing as three digits in 0..359, after name and range.
      text = "TGT "
          + targetLabel(target).toUpperCase(Locale.ROOT)
          + " "
          + String.format(Locale.ROOT, "%03d", mod);
      color = RED;
    }
    // This cut can run down to an empty string when textW is very small.
    String shown = text;
    while (!shown.isEmpty() && font.width(shown) > textW) shown = shown.substring(0, shown.length() - 1);
    gg.drawString(font, shown, x + 4, y + 2, color, false);
    // The pips are right-aligned and end 4 px inside the strip. Each one is a dark 5x5 frame
    // around a 3x3 lamp coloured by that gun's state.
    int px = x + WIDTH - 4 - stripW;
    for (int i = 0; i < pips; i++) {
      BattleReport.GunLine gun = report.guns().get(i);
      gg.fill(px + i * 7, y + 3, px + i * 7 + 5, y + 8, 0xC0000000);
      gg.fill(px + i * 7 + 1, y + 4, px + i * 7 + 4, y + 7, colorOf(gun.gunState().lamp()));
    }
  }

  /** A target's name + range in whole meters. */
  public static String targetLabel(BattleReport.TargetLine target) {
    // Range is rounded to the nearest metre; for example, 1234.5 gives "1235m".
    return name(target.name()) + " " + Math.round(target.range()) + "m";
  }

  /** A display name from its wire form: plain names render as-is; a {@code #} prefix marks a
   * translation key resolved in the client's own locale. Null or empty gives "?". */
  static String name(String key) {
    if (key == null || key.isEmpty()) return "?";
    // Only the leading '#' is removed before the lookup; any other first character leaves the key
    // shown as given.
    return key.charAt(0) == '#' ? I18n.get(key.substring(1)) : key;
  }

  /** The consolidated condition line for the helmet header text slot. */
  public static String statusLine(@Nullable BattleReport report, long gameTime) {
    if (report == null) return "BATTLE STBY";
    HeaderStatus.Status status = report.status(gameTime);
    // The switch expression has no default, so a new status kind will not compile until it gets a
    // case here and in shortStatus.
    return switch (status.kind()) {
      case NO_POWER -> "BRIDGE NO POWER";
      case FIRE -> "FIRE ABOARD";
      case UNDER_FIRE -> "UNDER FIRE " + status.number() + "S";
      case WEAPONS_FREE -> "WEAPONS FREE";
      case SURVEYING -> "SURVEYING " + status.number() + "%";
      // A positive placeCount takes priority over "ALL CLEAR"; for example, 3 gives "3 TO REPAIR".
      case ALL_CLEAR ->
          report.placeCount() > 0 ? report.placeCount() + " TO REPAIR" : "ALL CLEAR";
    };
  }

  /** The condition's colour for the helmet header — the same lamp mapping as the STATUS cell. */
  public static int statusColour(@Nullable BattleReport report, long gameTime) {
    return report == null
        ? HUD_DIM
        : colorOf(report.status(gameTime).kind().lamp());
  }

  private static String shortStatus(HeaderStatus.Status status) {
    return switch (status.kind()) {
      case NO_POWER -> "NO PWR";
      case FIRE -> "FIRE";
      case UNDER_FIRE -> "HIT " + status.number() + "S";
      case WEAPONS_FREE -> "FREE";
      case SURVEYING -> "SURVEY";
      case ALL_CLEAR -> "CLEAR";
    };
  }

  private static int colorOf(HeaderStatus.Lamp lamp) {
    return switch (lamp) {
      case RED -> RED;
      case AMBER -> AMBER;
      case GREEN -> GREEN;
      case GREY -> HUD_DIM;
    };
  }

  private static void cell(
      GuiGraphics gg, Font font, int x, int y, int cellWidth, String label, String value, int valueColor) {
    // The height is fixed at 30, the offset where render places the target row.
    int height = 30;
    gg.fill(x, y, x + cellWidth, y + height, 0x22040A10);
    gg.fill(x, y, x + cellWidth, y + 1, 0x343A4C54); // top edge
    gg.fill(x, y + height - 1, x + cellWidth, y + height, 0x22000000); // bottom edge
    gg.drawString(font, label, x + 4, y + 3, HUD_DIM, false);
    // Truncate long values so they fit the cell.
    String shown = value;
    // The value gets cellWidth - 8 px, leaving 4 px on each side. That is 48 px for the usual 56
    // px cell.
    while (!shown.isEmpty() && font.width(shown) > cellWidth - 8) {
      shown = shown.substring(0, shown.length() - 1);
    }
    gg.drawString(font, shown, x + 4, y + 15, valueColor, false);
  }
}
