/*
 * card adds a Card overlay to the scene. Each tick it replaces the card's lines and moves its
 * level toward 1 or 0 by 0.125. Card.render interpolates that level, projects the anchor to
 * screen, and draws the goggles icon with the hover text box. connector builds lines from a
 * ConnectorReadout, ready to serve as a card's per-tick lines.
 */
package com.alsator.client.ponder.fe;

import com.alsator.client.ponder.KitInstruction;
import com.alsator.client.ponder.Labels;
import com.alsator.power.ConnectorReadout;
import com.alsator.power.ConnectorTier;
import com.alsator.power.WireTier;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.AllItems;
import com.simibubi.create.foundation.gui.RemovedGuiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

import net.createmod.catnip.gui.element.BoxElement;
import net.createmod.catnip.gui.element.GuiGameElement;
import net.createmod.catnip.theme.Color;
import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.ui.PonderUI;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec2;

/**
 * A goggle-style tooltip card beside an anchor, drawn with Create's hover
 * text box and the goggles icon. {@link #connector} builds the lines for a
 * connector reading; {@link #card} shows lines supplied per tick.
 */
public final class FeGoggles {

    private FeGoggles() {}

    /**
     * Length of the fade-out window; it matches the 0.125 level step, since eight steps take the
     * level from 1 to 0.
     */
    static final int FADE = 8;

    /** Shows the card for the instruction's duration, fading out over its last {@link #FADE} ticks. */
    public static KitInstruction card(
        Labels.Anchor anchor, IntFunction<List<Component>> lines, int tick0, int ticks)
    {
        return new KitInstruction(tick0, ticks) {
            private Card card;
            @Override protected void begin(PonderScene scene) {
                card = new Card();
                card.anchor = anchor;
                card.setVisible(true);
                scene.addElement(card);
            }
            @Override protected void step(PonderScene scene, int tick, boolean ending) {
                if (card == null) return;
                // Lines are recomputed every tick, so the card can show changing values.
                card.lines = lines.apply(tick);
                card.prevLevel = card.level;
                // With 60 ticks, offsets 0 to 51 fade in and 52 to 59 fade out.
                boolean held = tick - start < totalTicks - FADE;
                card.level = held ? Math.min(1, card.level + 0.125f) : Math.max(0, card.level - 0.125f);
                // Hidden on the ending tick whatever the level.
                if (ending) card.setVisible(false);
            }
        };
    }

    static final class Card extends FeOverlay
    {
        Labels.Anchor anchor;
        private static final int FLAT = 8; // slide-in distance while fading
        java.util.List<Component> lines = java.util.List.of();
        float level, prevLevel;

        @Override
        public void render(PonderScene scene, PonderUI ui, GuiGraphics graphics,
            float partialTicks, float fade)
        {
            // Combined with the element's own fade; below 0.03 nothing is drawn.
            float alpha = Mth.lerp(partialTicks, prevLevel, level) * fade;
            if (alpha < 0.03f) return;
            if (lines.isEmpty()) return;
            if (anchor == null) return;

            // Anchor position resolved every frame, so the card follows camera moves.
            Vec2 normal = scene.getTransform().sceneToScreen(anchor.at(partialTicks), partialTicks);
            PoseStack pose = graphics.pose();
            pose.pushPose();
            // Cubic slide: at full alpha there is no offset, and alpha 0.5 gives 0.125 * 8 = 1
            // pixel.
            pose.translate(Math.pow(1 - alpha, 3) * FLAT, 0, 0);

            Color bg = BoxElement.COLOR_VANILLA_BACKGROUND.copy().scaleAlpha(0.75f * alpha);
            Color top = BoxElement.COLOR_VANILLA_BORDER.getFirst().copy().scaleAlpha(alpha);
            Color bot = BoxElement.COLOR_VANILLA_BORDER.getSecond().copy().scaleAlpha(alpha);

            // The card sits 12 pixels right of and 12 above the anchor's screen point.
            int x = Math.round(normal.x) + 12, y = Math.round(normal.y) - 12;
            // Pushed forward in depth so it draws over the scene; the icon sits deeper still,
            // above the box.
            pose.translate(0, 0, 400);
            GuiGameElement.of(AllItems.GOGGLES.asStack()).at(x + 10, y - 16, 450).render(graphics);

            // Passes -1 as the maximum width; the box colours carry the fade in their alpha.
            RemovedGuiUtils.drawHoveringText(graphics, lines, x, y,
                ui.width, ui.height, -1, bg.getRGB(), top.getRGB(), bot.getRGB(),
                ui.getFontRenderer());
            pose.popPose();
        }
    }

    /** Tooltip lines of a connector reading, built with the mod's own readout. */
    public static java.util.List<Component> connector(
        ConnectorTier tier, int net, int add, java.util.List<WireTier> bells)
    {
        List<Component> out = new ArrayList<>();
        // The readout appends its own lines to out. add is clamped at zero in one argument and
        // passed unchanged in the next.
        new ConnectorReadout(tier.getDisplayName(), tier, net, bells,
                0, Math.max(0, add), add, true,
                Integer.MAX_VALUE, 0, 0, 0,
                16_000)
            .appendTo(out, false);
        return out;
    }
}
