/*
 * Builds and draws a client-side tooltip for power track seen through Engineer's Goggles. render
 * checks the player, goggles and looked-at block, asks ClientRail.railUnder for the rail under the
 * hit point, and passes the lines built by lines() to draw(). lines() turns the probe result into
 * a title, a contact or gap line, an optional section state line and, when sneaking, counts and
 * rated rates. hoverTicks and lastTarget are shared static state: render counts game ticks spent
 * on the same block, forget() clears them whenever nothing is drawn, and draw() uses the count to
 * fade and slide the box in.
 */
package com.alsator.powertrack.client;

import com.alsator.power.FeGoggle;
import com.alsator.power.FeRates;
import com.alsator.powertrack.SectionView;
import com.alsator.powertrack.core.RailLayout;
import com.alsator.powertrack.core.RailPower;
import com.alsator.powertrack.core.SectionGraph;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.equipment.goggles.GogglesItem;
import com.simibubi.create.content.trains.track.ITrackBlock;
import com.simibubi.create.foundation.gui.RemovedGuiUtils;
import com.simibubi.create.infrastructure.config.AllConfigs;
import com.simibubi.create.infrastructure.config.CClient;

import java.util.ArrayList;
import java.util.List;

import net.createmod.catnip.gui.element.BoxElement;
import net.createmod.catnip.gui.element.GuiGameElement;
import net.createmod.catnip.theme.Color;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.Mth;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The power track goggle overlay: with Engineer's Goggles on and track in view,
 * shows whether there is conductor rail under the looked-at point, what kind of
 * gap it is if not, and the section's state. Sneaking adds the section counts
 * and the rated transfer rates.
 */
public final class PowerTrackGoggles {

    /** Probe distance passed to {@link ClientRail#railUnder}. */
    private static final double PROBE = 0.9;
    /** Vertical offset passed to {@link ClientRail#railUnder}. */
    private static final double PROBE_UP = -0.6;
    /** Reach passed to {@link ClientRail#railUnder}. */
    private static final double REACH = 1.2;

    /** Ticks the overlay takes to fade and slide in. */
    private static final int HOVER_TICKS = 24;

    /**
     * Count of game ticks spent aimed at the same block position, starting at zero on a new
     * target; draw turns it into the fade-in alpha.
     */
    private static int hoverTicks;
    /** Level game time at which the current target was first seen. */
    private static long hoverStart;
    /**
     * Packed BlockPos of the last drawn target, with Long.MIN_VALUE standing for no target after
     * forget().
     */
    private static long lastTarget = Long.MIN_VALUE;

    private PowerTrackGoggles() {
    }

    /**
     * Draw the section readout for whatever the player is looking at.
     *
     * @return whether the overlay was drawn
     */
    public static boolean render(GuiGraphics graphics, DeltaTracker partial) {
        Minecraft mc = Minecraft.getInstance();
        // Any failing condition hides the overlay: no player, level or game mode, a hidden GUI,
        // spectator mode, no goggles, or a hit that is not a block; the pattern also binds bhr for
        // the code below.
        if (mc.player == null || mc.level == null || mc.options.hideGui
                || mc.gameMode == null || mc.gameMode.getPlayerMode() == GameType.SPECTATOR
                || !GogglesItem.isWearingGoggles(mc.player)
                || !(mc.hitResult instanceof BlockHitResult bhr)
                || bhr.getType() != HitResult.Type.BLOCK) {
            // Every early return clears the hover state, so looking away and back makes the box
            // fade in again from zero.
            forget();
            return false;
        }
        boolean isTrack = mc.level.getBlockState(bhr.getBlockPos()).getBlock() instanceof ITrackBlock;
        if (!isTrack) {
            forget();
            return false;
        }

        Vec3 hit = bhr.getLocation();
        // A null answer means no rail was found near the hit point, so even a track block shows
        // nothing.
        ClientRail.Under under = ClientRail.railUnder(mc.level, hit.x, hit.y, hit.z, PROBE, PROBE_UP, REACH);
        if (under == null) {
            forget();
            return false;
        }

        long target = bhr.getBlockPos().asLong();
        // The same block as the last call counts the game ticks since it was first seen, and a new
        // block restarts it at zero, which restarts the fade.
        long now = mc.level.getGameTime();
        if (target != lastTarget) {
            hoverStart = now;
        }
        hoverTicks = (int) Math.min(Math.max(now - hoverStart, 0L), HOVER_TICKS);
        lastTarget = target;

        draw(graphics, partial, lines(under, mc.player.isShiftKeyDown()));
        return true;
    }

    /**
     * The probe's answer as tooltip lines.
     */
    static List<Component> lines(ClientRail.Under under, boolean detailed) {
        List<Component> lines = new ArrayList<>();
        RailLayout.Hit hit = under.hit();
        lines.add(FeGoggle.title(Component.translatable("block.create_stats.power_track")));

        SectionView view = under.view();
        // With contact and no section view, only a dimmed "Conductor rail" is shown; with a view,
        // the view writes its own state line.
        if (hit.contact()) {
            lines.add(view == null
                    ? FeGoggle.dim("    Conductor rail")
                    : view.stateLine("    Section "));
        } else {
            // What is here, and why a shoe would find nothing to touch.
            SectionGraph.Gap gap = under.gap();
            lines.add(FeGoggle.warn("    " + gapLine(gap)));
            lines.add(FeGoggle.dim("    No rail: a shoe here touches nothing"));
            if (view != null) {
                // Past an insulated gap or the end of electrification the section
                // does not carry on, so it is only the nearest one.
                String label = (gap == SectionGraph.Gap.INSULATED
                        || gap == SectionGraph.Gap.END)
                        ? "    Nearest section " : "    Section ";
                lines.add(view.stateLine(label));
            }
        }

        // detailed is true only while the player is sneaking, as passed from render.
        if (detailed) {
            if (view != null) {
                lines.add(view.countsLine());
            }
            // Both rated figures come from the same base, scaled by RailPower for a whole section
            // and for a single shoe, then formatted per tick by FeRates.
            int base = FeRates.base();
            lines.add(FeGoggle.dim("    Rated " + FeRates.perTick(RailPower.sectionCeiling(base))
                    + " a section, " + FeRates.perTick(RailPower.collectorRate(base)) + " a shoe"));
        }
        return lines;
    }

    static String gapLine(SectionGraph.Gap gap) {
        // A switch expression over the enum with no default must cover every Gap constant, so a
        // new constant without a case here fails to compile.
        return switch (gap) {
            case INSULATED -> "Insulated gap: the section ends";
            case JUNCTION -> "Junction gap: jumpers carry it on";
            case GRADE -> "Grade change gap: jumpers carry it on";
            case CLIMBING_CURVE -> "Climbing curve: jumpers carry it on";
            case SHORT -> "Too short to lay: jumpers carry it on";
            case END -> "End of electrification";
            case NONE -> "Conductor rail";
        };
    }

    private static void forget() {
        hoverTicks = 0;
        lastTarget = Long.MIN_VALUE;
    }

    /** Draws the lines in Create's goggle overlay box, with the goggles icon at
     * its corner. */
    private static void draw(GuiGraphics graphics, DeltaTracker partial, List<Component> lines) {
        Minecraft mc = Minecraft.getInstance();
        PoseStack ms = graphics.pose();
        ms.pushPose();

        // Width is the widest line in font pixels; height is 8 for the first line plus 2 and then
        // 10 for each further line, so four lines give 8 + 2 + 30 = 40.
        int width = 0;
        for (FormattedText line : lines) {
            width = Math.max(width, mc.font.width(line));
        }
        int height = 8;
        if (lines.size() > 1) {
            height += 2 + (lines.size() - 1) * 10;
        }

        int screenWidth = graphics.guiWidth();
        int screenHeight = graphics.guiHeight();

        CClient client = AllConfigs.client();
        // The box sits at screen centre plus the configured offset, clamped so a 20-pixel margin
        // stays past its edge; e.g. screen width 400, text width 150 and offset 20 give min(220,
        // 230) = 220.
        int x = Math.min(screenWidth / 2 + client.overlayOffsetX.get(), screenWidth - width - 20);
        int y = Math.min(screenHeight / 2 + client.overlayOffsetY.get(), screenHeight - height - 20);

        // Alpha climbs from 0 to 1 over HOVER_TICKS counted game ticks plus the partial tick; e.g.
        // hoverTicks 12 and partial 0 give 12 / 24 = 0.5.
        float alpha = Mth.clamp((hoverTicks + partial.getGameTimeDeltaPartialTick(false)) / HOVER_TICKS, 0f, 1f);
        boolean useCustomColors = client.overlayCustomColor.get();

        Color backgroundColor = useCustomColors
                ? new Color(client.overlayBackgroundColor.get())
                : BoxElement.COLOR_VANILLA_BACKGROUND.scaleAlpha(.75f);

        Color borderColorTop = useCustomColors ? new Color(client.overlayBorderColorTop.get())
                : BoxElement.COLOR_VANILLA_BORDER.getFirst().copy();

        Color borderColorBottom = useCustomColors ? new Color(client.overlayBorderColorBot.get())
                : BoxElement.COLOR_VANILLA_BORDER.getSecond().copy();

        if (alpha < 1) {
            // Slide in from the side of the configured offset while fading in.
            double slide = Math.pow(1 - alpha, 3) * Math.signum(client.overlayOffsetX.get() + .5f);
            ms.translate(slide * 8, 0, 0);
            backgroundColor.scaleAlpha(alpha);
            borderColorTop.scaleAlpha(alpha);
            borderColorBottom.scaleAlpha(alpha);
        }

        // The goggles icon is drawn at depth 450, 10 pixels right of and 16 pixels above the text
        // corner.
        GuiGameElement.of(AllItems.GOGGLES.asStack())
                .at(x + 10, y - 16, 450)
                .render(graphics);

        RemovedGuiUtils.drawHoveringText(graphics, lines, x, y, screenWidth, screenHeight, -1,
                backgroundColor.getRGB(), borderColorTop.getRGB(), borderColorBottom.getRGB(), mc.font);

        // Popping the pose undoes the slide translation, so it never carries over to anything
        // drawn after the overlay.
        ms.popPose();
    }
}
