/*
 * Draws a client-side status panel in the bottom-right corner for one pinned display block entity,
 * which is identified only by the position and dimension held in two static fields. pin and clear
 * set that shared state, and render runs each frame, looks the block entity up again and passes it
 * to renderHud. renderHud asks priorityObserver for the most urgent linked observer, then draws
 * one of three layouts: a no-feed message, a weapon layout through renderWeaponHud, or a
 * block-loss layout. The scores, colours, ship totals and text lines come from small static
 * helpers.
 */
package com.alsator.client;

import com.alsator.blockentity.BattleScreenDisplayBE;
import com.alsator.blockentity.DamageObserverSettings;

import java.util.Comparator;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * Client-only picture-in-picture HUD for a pinned Battle Screen Display.
 * The HUD keeps watching the selected observer even when the display GUI is closed.
 */
@OnlyIn(Dist.CLIENT)
public final class BattleScreenPipHudOverlay {
    /**
     * Sizes are in GUI-scaled pixels, and render keeps the panel HUD_MARGIN away from the right
     * and bottom edges; on a 480x270 scaled window the panel starts at x = 480 - 244 - 8 = 228 and
     * y = 270 - 82 - 8 = 180.
     */
    private static final int HUD_WIDTH = 244;
    private static final int HUD_HEIGHT = 82;
    private static final int HUD_MARGIN = 8;
    private static final int LINE_STEP = 13;
    private static final int TITLE_BASELINE = 9;
    /**
     * BODY_TOP works out to 24, which puts the first body row just below the divider drawn at
     * TITLE_BASELINE + 11 = 20.
     */
    private static final int BODY_TOP = TITLE_BASELINE + 15;

    /**
     * Colours are ARGB; PANEL's alpha of 0xEA leaves the background slightly translucent, while
     * the other colours are fully opaque.
     */
    private static final int PANEL = 0xEA071018;
    private static final int PANEL_DARK = 0xFF101821;
    private static final int TEXT = 0xFFE7F3F5;
    private static final int TEXT_DIM = 0xFF8FA9B4;
    private static final int GREEN = 0xFF62E8A3;
    private static final int AMBER = 0xFFFFC15E;
    private static final int RED = 0xFFFF5D69;
    private static final int CYAN = 0xFF4AD9FF;
    private static final int VIOLET = 0xFFA985FF;

    /**
     * Pin state is static and shared by every call; pin and clear set both fields together, and
     * render draws nothing unless both are non-null.
     */
    @Nullable private static BlockPos pinnedDisplayPos;
    @Nullable private static ResourceKey<Level> pinnedDimension;

    private BattleScreenPipHudOverlay() {}

    public static void pin(BattleScreenDisplayBE display) {
        // A display with no level is ignored because its dimension cannot be recorded. The
        // position is stored through immutable(), so a mutable position passed in cannot later
        // move the pin.
        if (display == null || display.getLevel() == null) return;
        pinnedDisplayPos = display.getBlockPos().immutable();
        pinnedDimension = display.getLevel().dimension();
    }

    public static void clear() {
        pinnedDisplayPos = null;
        pinnedDimension = null;
    }

    /**
     * Both the dimension and the position must match, so a display at the same coordinates in
     * another dimension does not count as pinned.
     */
    public static boolean isPinned(BattleScreenDisplayBE display) {
        return display != null
                && display.getLevel() != null
                && pinnedDisplayPos != null
                && pinnedDimension != null
                && pinnedDimension.equals(display.getLevel().dimension())
                && pinnedDisplayPos.equals(display.getBlockPos());
    }

    /**
     * Nothing is drawn while any screen is open, so the panel appears only during normal play.
     */
    public static void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen != null || minecraft.level == null || pinnedDisplayPos == null || pinnedDimension == null) {
            return;
        }

        // The display is looked up every frame instead of being cached. If it is broken or
        // unloaded the panel disappears but the pin stays, and the panel returns once the block
        // entity exists again.
        BattleScreenDisplayBE display = resolvePinnedDisplay(minecraft);
        if (display == null) return;

        int screenWidth = minecraft.getWindow().getGuiScaledWidth();
        int screenHeight = minecraft.getWindow().getGuiScaledHeight();
        int x = screenWidth - HUD_WIDTH - HUD_MARGIN;
        int y = screenHeight - HUD_HEIGHT - HUD_MARGIN;
        // Game ticks plus the partial tick give a smooth float time that drives the scan-line
        // animation; the partial tick falls back to 0 when no DeltaTracker is given.
        long tick = minecraft.level.getGameTime();
        float partialTick = deltaTracker != null ? deltaTracker.getGameTimeDeltaPartialTick(false) : 0.0f;
        renderHud(graphics, minecraft.font, x, y, HUD_WIDTH, HUD_HEIGHT, display, tick + partialTick);
    }

    @Nullable
    private static BattleScreenDisplayBE resolvePinnedDisplay(Minecraft minecraft) {
        if (minecraft.level == null || pinnedDisplayPos == null || pinnedDimension == null) return null;
        // A pin made in another dimension is kept, but it resolves to nothing while the player is
        // elsewhere.
        if (!pinnedDimension.equals(minecraft.level.dimension())) return null;
        BlockEntity blockEntity = minecraft.level.getBlockEntity(pinnedDisplayPos);
        // A removed block entity that is still returned for the position is treated the same as a
        // missing one.
        return blockEntity instanceof BattleScreenDisplayBE display && !display.isRemoved() ? display : null;
    }

    private static void renderHud(GuiGraphics graphics, Font font, int x, int y, int width, int height,
                                  BattleScreenDisplayBE display, float time) {
        List<BattleScreenDisplayBE.LinkedObserver> observers = display.getLinkedObservers();
        BattleScreenDisplayBE.LinkedObserver target = priorityObserver(observers);
        // The accent colour follows the chosen observer's health, and it is amber when there is no
        // observer at all.
        int color = target == null ? AMBER : healthColor(target.healthPercent(), target.missingBlocks());

        // The shadow is offset 3 px right and 4 px down and drawn first, so the panel fill covers
        // everything except its lower-right edge.
        graphics.fill(x + 3, y + 4, x + width + 3, y + height + 4, 0x66000000);
        graphics.fill(x, y, x + width, y + height, PANEL);
        border(graphics, x, y, width, height, color);
        // Thick accent strips sit just inside the 1 px border at the top and bottom.
        graphics.fill(x + 1, y + 1, x + width - 1, y + 3, color);
        graphics.fill(x + 1, y + height - 3, x + width - 1, y + height - 1, color);

        if (target == null) {
            graphics.drawString(font, "BATTLE PiP", x + 10, y + TITLE_BASELINE, TEXT_DIM, false);
            divider(graphics, x, y + TITLE_BASELINE + 11, width, color);
            graphics.drawString(font, "NO OBSERVER FEED", x + 10, y + BODY_TOP, AMBER, false);
            graphics.drawString(font, "Open Battle Bridge / link Display Link", x + 10, y + BODY_TOP + LINE_STEP, TEXT_DIM, false);
            return;
        }

        // Only weapon observers whose weapon is detected get the weapon layout; every other
        // observer, including undetected weapons, uses the block-loss layout below.
        if (target.category() == DamageObserverSettings.ObserverCategory.WEAPONS && target.weapon().detected()) {
            renderWeaponHud(graphics, font, x, y, width, height, observers, target, time);
            return;
        }

        double overall = overallHealth(observers);
        String title = target.missingBlocks() > 0 ? "LOSS PiP" : "BATTLE PiP";
        graphics.drawString(font, title, x + 10, y + TITLE_BASELINE, TEXT_DIM, false);
        // The right-aligned figure is the target's own health, and the loss line shows the whole
        // ship's health from overallHealth. Right alignment subtracts the text width and a 10 px
        // inset, matching the left inset.
        String overallText = Math.round(target.healthPercent()) + "%";
        graphics.drawString(font, overallText, x + width - font.width(overallText) - 10, y + TITLE_BASELINE, color, false);
        divider(graphics, x, y + TITLE_BASELINE + 11, width, color);

        graphics.drawString(font, trimToWidth(font, target.name(), width - 20), x + 10, y + BODY_TOP, TEXT, false);
        String lossLine = target.missingBlocks() <= 0
                ? "No block loss / ship " + Math.round(overall) + "%"
                : "Lost " + target.missingBlocks() + " of " + target.baselineBlocks() + " blocks / ship " + Math.round(overall) + "%";
        graphics.drawString(font, trimToWidth(font, lossLine, width - 20), x + 10, y + BODY_TOP + LINE_STEP,
                target.missingBlocks() > 0 ? RED : GREEN, false);

        int barX = x + 10;
        int barY = y + height - 11;
        int barWidth = width - 20;
        graphics.fill(barX, barY, barX + barWidth, barY + 4, PANEL_DARK);
        // The fill is proportional to health with a minimum of 2 px, so it stays visible at 0%;
        // for example, 50% of a 224 px bar gives 112 px.
        graphics.fill(barX, barY, barX + Math.max(2, (int)(barWidth * target.healthPercent() / 100.0)), barY + 4, color);
        if (target.missingBlocks() > 0) {
            // The red loss segment grows from the right end by the share of missing to baseline
            // blocks and is clamped to between 2 and barWidth, with a baseline of at least 1; 10
            // missing of 40 gives 224 * 10 / 40 = 56 px. The multiplication happens before the
            // integer division.
            int lossWidth = Math.max(2, Math.min(barWidth, barWidth * target.missingBlocks()
                    / Math.max(1, target.baselineBlocks())));
            graphics.fill(barX + barWidth - lossWidth, barY, barX + barWidth, barY + 4, RED);
        }

        int scanTop = y + BODY_TOP - 2;
        int scanBot = y + height - 13;
        // time * 0.035 mod 1 gives the sweep fraction, so the line crosses the 232 px span from x
        // + 6 about every 28.6 ticks.
        int scanX = x + 6 + (int)((width - 12) * ((time * 0.035f) % 1.0f));
        graphics.fill(scanX, scanTop, scanX + 1, scanBot, 0x884AD9FF);
    }

    private static void renderWeaponHud(GuiGraphics graphics, Font font, int x, int y, int width, int height,
                                        List<BattleScreenDisplayBE.LinkedObserver> observers,
                                        BattleScreenDisplayBE.LinkedObserver target, float time) {
        BattleScreenDisplayBE.WeaponSnapshot weapon = target.weapon();
        int color = weaponColor(weapon);
        // Any positive risk score turns the title into an alert.
        String title = weaponRiskScore(target) > 0 ? "WEAPON ALERT" : "WEAPON PiP";
        graphics.drawString(font, title, x + 10, y + TITLE_BASELINE, TEXT_DIM, false);
        String integrity = Math.round(target.healthPercent()) + "%";
        graphics.drawString(font, integrity, x + width - font.width(integrity) - 10, y + TITLE_BASELINE, color, false);
        divider(graphics, x, y + TITLE_BASELINE + 11, width, color);

        graphics.drawString(font, trimToWidth(font, target.name(), width - 20), x + 10, y + BODY_TOP, TEXT, false);
        String status = weapon.readiness() + " / " + weapon.loadedState() + " / ship "
                + Math.round(overallHealth(observers)) + "%";
        graphics.drawString(font, trimToWidth(font, status, width - 20), x + 10, y + BODY_TOP + LINE_STEP, color, false);
        graphics.drawString(font, trimToWidth(font, weaponWarningLine(weapon), width - 20), x + 10, y + BODY_TOP + LINE_STEP * 2,
                weaponRiskScore(target) > 0 ? RED : GREEN, false);

        int barX = x + 10;
        int barY = y + height - 11;
        int barWidth = width - 20;
        // The baseline is floored at 1, so the bar ratios below never divide by zero.
        int baseline = Math.max(1, weapon.baselineBlocks());
        graphics.fill(barX, barY, barX + barWidth, barY + 4, PANEL_DARK);
        // The present-block fill is clamped to barWidth in case the present count exceeds the
        // baseline.
        graphics.fill(barX, barY, barX + Math.max(2, Math.min(barWidth, barWidth * weapon.presentBlocks() / baseline)), barY + 4, color);
        // A 2 px payload strip sits just above the main bar, with its length measured against the
        // weapon's total blocks. It is violet when any projectile is present and amber when there
        // is only propellant.
        if (weapon.projectileBlocks() > 0 || weapon.propellantBlocks() > 0) {
            int payloadWidth = Math.max(2, Math.min(barWidth, barWidth * (weapon.projectileBlocks() + weapon.propellantBlocks())
                    / Math.max(1, weapon.blocks())));
            graphics.fill(barX, barY - 4, barX + payloadWidth, barY - 2, weapon.projectileBlocks() > 0 ? VIOLET : AMBER);
        }
        // Barrel, breech and mount losses count as critical, and the red segment uses whichever is
        // larger: that sum or the weapon's total missing count.
        int critical = weapon.missingBarrelBlocks() + weapon.missingBreechBlocks() + weapon.missingMountBlocks();
        if (critical > 0 || weapon.missingBlocks() > 0) {
            int lossWidth = Math.max(2, Math.min(barWidth, barWidth * Math.max(critical, weapon.missingBlocks()) / baseline));
            graphics.fill(barX + barWidth - lossWidth, barY, barX + barWidth, barY + 4, RED);
        }

        int scanTop = y + BODY_TOP - 2;
        int scanBot = y + height - 13;
        // The weapon sweep is faster, taking 25 ticks per pass at 0.04.
        int scanX = x + 6 + (int)((width - 12) * ((time * 0.04f) % 1.0f));
        graphics.fill(scanX, scanTop, scanX + 1, scanBot, 0x884AD9FF);
    }

    @Nullable
    private static BattleScreenDisplayBE.LinkedObserver priorityObserver(List<BattleScreenDisplayBE.LinkedObserver> observers) {
        // Null or empty input returns null, which makes renderHud show the no-feed message.
        if (observers == null || observers.isEmpty()) return null;
        // First pass: among detected weapons, the highest risk score wins, with ties going to the
        // lower health because 100 - health is larger. This pick is used only if its score is
        // above zero; otherwise every observer, weapons included, goes through the general
        // ranking.
        BattleScreenDisplayBE.LinkedObserver weaponAlert = observers.stream()
                .filter(observer -> observer.category() == DamageObserverSettings.ObserverCategory.WEAPONS
                        && observer.weapon().detected())
                .max(Comparator.comparingInt(BattleScreenPipHudOverlay::weaponRiskScore)
                        .thenComparingDouble(observer -> 100.0 - observer.healthPercent()))
                .orElse(null);
        if (weaponAlert != null && weaponRiskScore(weaponAlert) > 0) return weaponAlert;

        // The general ranking uses missing * 4 + new blocks, then lower health, then cargo as
        // items plus fluid and energy each integer-divided by 1000. For example, 2 missing and 3
        // new scores 11, which beats 0 missing and 10 new at 10.
        return observers.stream().max(Comparator
                .comparingInt((BattleScreenDisplayBE.LinkedObserver observer) -> observer.missingBlocks() * 4 + observer.newBlocks())
                .thenComparingDouble(observer -> 100.0 - observer.healthPercent())
                .thenComparingLong(observer -> observer.cargoItems()
                        + observer.cargoFluidAmount() / 1_000L
                        + observer.cargoEnergyStored() / 1_000L)).orElse(null);
    }

    /**
     * The score is a weighted sum of missing weapon parts, weapon and observer block losses, a
     * readiness penalty and an empty-load penalty. For example, LOADING with an EMPTY load and no
     * missing blocks scores 8 + 3 = 11, and READY contributes 0.
     */
    private static int weaponRiskScore(BattleScreenDisplayBE.LinkedObserver observer) {
        BattleScreenDisplayBE.WeaponSnapshot weapon = observer.weapon();
        int score = weapon.missingBarrelBlocks() * 18
                + weapon.missingBreechBlocks() * 22
                + weapon.missingMountBlocks() * 18
                + weapon.missingLoaderBlocks() * 8;
        score += weapon.missingBlocks() * 5 + observer.missingBlocks() * 3;
        score += switch (weapon.readiness()) {
            case "DAMAGED" -> 28;
            case "OFFLINE" -> 36;
            case "LOADING" -> 8;
            case "UNKNOWN" -> 4;
            default -> 0;
        };
        // The constant is compared first, so a null loaded state simply adds nothing.
        if ("EMPTY".equals(weapon.loadedState())) score += 3;
        return score;
    }

    /**
     * A readiness outside the listed values falls back to the dim text colour.
     */
    private static int weaponColor(BattleScreenDisplayBE.WeaponSnapshot weapon) {
        return switch (weapon.readiness()) {
            case "READY" -> GREEN;
            case "LOADING", "UNKNOWN" -> AMBER;
            case "DAMAGED", "OFFLINE" -> RED;
            default -> TEXT_DIM;
        };
    }

    /**
     * Only the first matching problem is shown, checked in the order breech, barrel, mount,
     * loader, then loaded state.
     */
    private static String weaponWarningLine(BattleScreenDisplayBE.WeaponSnapshot weapon) {
        if (weapon.missingBreechBlocks() > 0) return "Breech missing / M" + weapon.missingBreechBlocks();
        if (weapon.missingBarrelBlocks() > 0) return "Barrel loss / M" + weapon.missingBarrelBlocks();
        if (weapon.missingMountBlocks() > 0) return "Mount offline / M" + weapon.missingMountBlocks();
        if (weapon.missingLoaderBlocks() > 0) return "Loader service / M" + weapon.missingLoaderBlocks();
        if ("EMPTY".equals(weapon.loadedState())) return "Structure ready / payload empty";
        if ("LOADING".equals(weapon.loadedState())) return "Loader motion detected";
        return "Weapon channel nominal";
    }

    /**
     * Ship health is the summed present baseline blocks over the summed baseline, clamped to
     * 0-100; observers at 30/40 and 10/10 give 40/50 = 80% rather than the mean of 87.5. When the
     * total baseline is 0 it uses the mean of healthPercent, and an empty list gives 100.
     */
    private static double overallHealth(List<BattleScreenDisplayBE.LinkedObserver> observers) {
        if (observers == null || observers.isEmpty()) return 100.0;
        int baseline = 0;
        int present = 0;
        double sum = 0.0;
        for (BattleScreenDisplayBE.LinkedObserver observer : observers) {
            baseline += observer.baselineBlocks();
            present += observer.presentBaselineBlocks();
            sum += observer.healthPercent();
        }
        return baseline > 0 ? clamp(present * 100.0 / baseline, 0.0, 100.0) : sum / observers.size();
    }

    /**
     * Green needs both at least 85% health and no missing blocks, so 90% with one missing block is
     * amber; anything below 55% is red.
     */
    private static int healthColor(double healthPercent, int missingBlocks) {
        if (healthPercent >= 85.0 && missingBlocks == 0) return GREEN;
        if (healthPercent >= 55.0) return AMBER;
        return RED;
    }

    /**
     * Text that fits is returned unchanged and null becomes empty. Longer text is cut to maxWidth
     * minus the ellipsis width before "..." is appended, so the result stays within maxWidth.
     */
    private static String trimToWidth(Font font, String text, int maxWidth) {
        if (text == null || text.isEmpty() || font.width(text) <= maxWidth) return text == null ? "" : text;
        String ellipsis = "...";
        int ellipsisWidth = font.width(ellipsis);
        String trimmed = font.plainSubstrByWidth(text, Math.max(0, maxWidth - ellipsisWidth));
        return trimmed + ellipsis;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Four 1 px fills trace the outline along the panel's outer edge.
     */
    private static void border(GuiGraphics graphics, int x, int y, int width, int height, int color) {
        graphics.fill(x, y, x + width, y + 1, color);
        graphics.fill(x, y + height - 1, x + width, y + height, color);
        graphics.fill(x, y, x + 1, y + height, color);
        graphics.fill(x + width - 1, y, x + width, y + height, color);
    }

    /**
     * A faint full-width line is inset 8 px on each side, then an accent segment of up to 28 px
     * overlays its left end, keeping the accent's RGB with its alpha replaced by 0x66.
     */
    private static void divider(GuiGraphics graphics, int panelX, int dividerY, int panelWidth, int accent) {
        graphics.fill(panelX + 8, dividerY, panelX + panelWidth - 8, dividerY + 1, 0x33FFFFFF);
        graphics.fill(panelX + 8, dividerY, panelX + 8 + Math.min(28, panelWidth - 16), dividerY + 1, (accent & 0x00FFFFFF) | 0x66000000);
    }
}
