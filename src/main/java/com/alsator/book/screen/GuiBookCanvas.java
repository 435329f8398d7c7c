/*
 * Implements the book's drawing interface on one GuiGraphics, turning text, fills, items, sprites,
 * grain tiles and specimen renders into GUI calls. It keeps state between calls: a count of open
 * page flips, which suppresses both hotspots and specimen hover while it is nonzero; the z the
 * page has been raised to; and the hotspots collected while drawing, which hotAt searches
 * afterwards to resolve the mouse. pushFlip and popFlip must be paired, since each pushes or pops
 * a pose.
 */
package com.alsator.book.screen;

import com.alsator.book.layout.BookCanvas;
import com.alsator.book.specimen.ManualSpecimen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * A {@link BookCanvas} drawn through Minecraft's GUI pipeline.
 */
@OnlyIn(Dist.CLIENT)
final class GuiBookCanvas implements BookCanvas {

    /** Z distance per raise level. */
    private static final float RAISE = 200f;

    /** Z offset applied to a page while it is being flipped. */
    private static final float LEAF = 420f;

    private final GuiGraphics g;
    private final Font font;
    private final Function<String, ManualSpecimen> specimens;
    /**
     * Caches item lookups for this canvas's lifetime, unknown ids included as empty stacks, so the
     * registry is queried once per id.
     */
    private final Map<String, ItemStack> stacks = new HashMap<>();

    /** A hotspot in screen space, and what it names. */
    record Hot(String id, int x0, int y0, int x1, int y1) {
        /**
         * Half-open bounds: the right and bottom edges lie outside, so two hotspots that share an
         * edge never both claim a point on it.
         */
        boolean contains(double x, double y) {
            return x >= x0 && x < x1 && y >= y0 && y < y1;
        }
    }

    /**
     * Filled as pages draw and read by hotAt, so it is only complete once drawing has finished.
     */
    final List<Hot> hots = new ArrayList<>();
    private int flips;
    /** The z this page has lifted itself to. */
    private float raised;

    GuiBookCanvas(GuiGraphics g, Font font, Function<String, ManualSpecimen> specimens) {
        this.g = g;
        this.font = font;
        this.specimens = specimens;
    }

    @Override
    public int width(String text, boolean bold) {
        if (text == null || text.isEmpty()) return 0;
        // Bold text is measured with the bold style so the width matches what text draws when bold
        // is set.
        return bold ? font.width(Component.literal(text).withStyle(ChatFormatting.BOLD))
                : font.width(text);
    }

    @Override
    public void fill(int x0, int y0, int x1, int y1, int argb) {
        // Fully transparent or empty fills draw nothing.
        if (argb >>> 24 == 0 || x1 <= x0 || y1 <= y0) return;
        g.fill(x0, y0, x1, y1, argb);
    }

    @Override
    public void text(String text, int x, int y, int argb, boolean bold) {
        if (text == null || text.isEmpty()) return;
        if (bold) {
            g.drawString(font, Component.literal(text).withStyle(ChatFormatting.BOLD), x, y, argb, false);
        } else {
            g.drawString(font, text, x, y, argb, false);
        }
    }

    @Override
    public void shadowText(String text, int x, int y, int argb) {
        g.drawString(font, text, x, y, argb, true);
    }

    @Override
    public void textScaled(String text, int x, int y, int argb, int scale) {
        // The scale applies around x, y, so the text grows from that corner, and the push and pop
        // keep it from affecting later draws.
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(scale, scale, 1);
        g.drawString(font, text, 0, 0, argb, false);
        g.pose().popPose();
    }

    @Override
    public void item(String itemId, int x, int y) {
        ItemStack stack = stacks.computeIfAbsent(itemId, id -> {
            ResourceLocation rl = ResourceLocation.tryParse(id);
            // An unparsable id, or one that resolves to air, gives an empty stack that is cached
            // and never drawn.
            if (rl == null) return ItemStack.EMPTY;
            Item item = BuiltInRegistries.ITEM.get(rl);
            return item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
        });
        if (!stack.isEmpty()) g.renderItem(stack, x, y);
    }

    @Override
    public void sprite(String spriteId, int x, int y, int w, int h) {
        g.blitSprite(ResourceLocation.withDefaultNamespace(spriteId), x, y, w, h);
    }

    @Override
    public void paper(int x0, int y0, int x1, int y1) {
        BookGrain.tile(g, BookGrain.PAPER, x0, y0, x1, y1);
    }

    @Override
    public void vinyl(int x0, int y0, int x1, int y1) {
        BookGrain.tile(g, BookGrain.VINYL, x0, y0, x1, y1);
    }

    @Override
    public void specimen(String id, int x, int y, int fit, int full, int mouseX, int mouseY) {
        ManualSpecimen specimen = specimens.apply(id);
        if (specimen == null) return; // an unknown id draws nothing

        // fit over full is the shrink factor, e.g. fit 60 and full 120 give 0.5, so a 100×70
        // specimen fills a 50×35 box.
        float scale = fit / (float) full;
        int w = (int) Math.ceil(specimen.specimenWidth() * scale);
        int h = (int) Math.ceil(specimen.specimenHeight() * scale);

        // The mouse reaches the specimen only when no page is flipping and
        // it lies over the specimen's box; otherwise it is sent far away.
        boolean hovered = flips == 0
                && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        // Converts the mouse back into the specimen's unscaled coordinates, e.g. at scale 0.5 a
        // mouse 10 pixels right of x becomes 20.
        int mx = hovered ? (int) Math.floor((mouseX - x) / scale) : -10_000;
        int my = hovered ? (int) Math.floor((mouseY - y) / scale) : -10_000;

        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(scale, scale, 1);
        if (specimen.clipsItsDrawing()) {
            // Clipping specimens draw through a graphics that maps their
            // scissor rectangles through the current pose.
            GuiGraphics mask = PosedGraphics.over(g);
            specimen.renderSpecimen(mask, mx, my);
            mask.flush();
        } else {
            specimen.renderSpecimen(g, mx, my);
        }
        g.pose().popPose();
    }

    @Override
    public void hot(String id, int x0, int y0, int x1, int y1) {
        // Only pages that are not being flipped present hotspots.
        if (flips == 0) hots.add(new Hot(id, x0, y0, x1, y1));
    }

    @Override
    public void pushFlip(int cx, float factor) {
        // Squeezes the page horizontally about cx: translate to cx, scale x by factor, translate
        // back, so factor 1 leaves it unchanged and 0 collapses it onto cx, while LEAF lifts it
        // above the other pages.
        flips++;
        g.pose().pushPose();
        g.pose().translate(cx, 0, LEAF);
        g.pose().scale(factor, 1f, 1f);
        g.pose().translate(-cx, 0, 0);
    }

    @Override
    public void popFlip() {
        g.pose().popPose();
        flips--;
    }

    @Override
    public void raise(int level) {
        // Moves the pose by the difference to the requested z; an unchanged z costs nothing.
        float z = level * RAISE;
        // raised tracks the total z moved, e.g. raise(2) then raise(1) moves by 400 and then by
        // -200, and raise(0) returns to the starting depth.
        if (z != raised) {
            g.pose().translate(0, 0, z - raised);
            raised = z;
        }
    }

    @Override
    public void line(int x0, int y0, int x1, int y1, int argb) {
        // The interface's default line drawing runs inside drawManaged, so its output is flushed
        // as one batch.
        g.drawManaged(() -> BookCanvas.super.line(x0, y0, x1, y1, argb));
    }

    @Override
    public void dots(int x0, int y0, int x1, int y1, int argb) {
        g.drawManaged(() -> BookCanvas.super.dots(x0, y0, x1, y1, argb));
    }

    /**
     * The id of the hotspot at these coordinates, the most recently added
     * one winning, or null if there is none.
     */
    String hotAt(double mouseX, double mouseY) {
        for (int i = hots.size() - 1; i >= 0; i--)
            if (hots.get(i).contains(mouseX, mouseY)) return hots.get(i).id();
        return null;
    }

}
