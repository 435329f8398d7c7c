/*
 * Shows Create splashing recipes as drum washing in a JEI page. JEI calls setRecipe once per
 * recipe to place the input slot and a grid of output slots, then calls draw each frame to paint
 * the arrow, the fact line and a table with one row per WashMode constant. draw and
 * getTooltipStrings both compute the average yield from the recipe's rollable results, so the fact
 * line and its hover notes always agree on whether the yield is above one. The layout constants
 * are shared by all three methods, and FACT_Y is also the point above which getTooltipStrings
 * returns nothing.
 */
package com.alsator.compat.jei;

import com.alsator.blockentity.BulkWasherBE;
import com.alsator.registry.ModBlocks;
import com.simibubi.create.content.kinetics.fan.processing.SplashingRecipe;
import com.simibubi.create.content.processing.recipe.ProcessingOutput;

import java.util.List;
import java.util.Locale;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.drawable.IDrawableAnimated;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeHolder;

/**
 * Drum washing recipe page: the splashing input and its outputs, a fact line
 * with water use and average yield, and a table with one row per wash mode
 * (rate, FE per item, drum time).
 */
public class BulkWasherCategory implements IRecipeCategory<RecipeHolder<SplashingRecipe>> {

    /**
     * getRecipeType returns this id, so only recipes registered under this type appear on the
     * page.
     */
    public static final RecipeType<RecipeHolder<SplashingRecipe>> TYPE = RecipeType.createRecipeHolderType(ResourceLocation.fromNamespaceAndPath("create_stats", "drum_washing"));
    /** Create's own fan-washing category id. */
    public static final RecipeType<RecipeHolder<SplashingRecipe>> FAN_WASHING = RecipeType.createRecipeHolderType(ResourceLocation.fromNamespaceAndPath("create", "fan_washing"));

    // Layout constants
    private static final int W = 170, H = 86;
    /**
     * SLOT_IN_X also serves as the left margin for every left-aligned line of text in draw.
     */
    private static final int SLOT_IN_X = 2,  SLOT_Y  = 4;
    private static final int ARROW_X   = 26, ARROW_Y = 5;
    /**
     * Outputs wrap every OUT_COLS slots, so the sixth output starts at x = 56 + 5·19 = 151 and a
     * seventh wraps to y = 4 + 19 = 23, just above the fact line at FACT_Y = 25. That is why draw
     * drops the fact line when there are more than six outputs.
     */
    private static final int OUT_X     = 56, OUT_STEP = 19, OUT_COLS = 6;
    private static final int FACT_Y    = 25;
    private static final int HEAD_Y    = 43;
    private static final int RULE_Y    = 52;
    /**
     * Table row i is drawn at 55 + 10·i, so every mode must fit above the page height H = 86.
     */
    private static final int ROW_Y     = 55, ROW_H = 10;
    // right-justify anchors
    private static final int RX_RATE = 82, RX_FE = 134, RX_OPS = 168;

    private static final int INK  = 0xFF404040;
    private static final int DIM  = 0xFF7A7A7A;
    private static final int FE   = 0xFF2A5E8C;
    private static final int WA   = 0xFF2F7FA0;
    private static final int GAIN = 0xFF2F6B2F;
    private static final int RULE = 0x30000000;

    private final IDrawable icon;
    private final IDrawableAnimated arrow;

    /**
     * Both drawables are built once here and reused by every recipe page of this category.
     */
    public BulkWasherCategory(IGuiHelper helper) {
        this.icon = helper.createDrawableItemLike(ModBlocks.BULK_WASHER.get());
        // Arrow period follows the Half mode's cycle.
        this.arrow = helper.createAnimatedRecipeArrow(BulkWasherBE.WashMode.HALF.cycleTicks);
    }

    @Override public RecipeType<RecipeHolder<SplashingRecipe>> getRecipeType() { return TYPE; }
    @Override public Component getTitle() { return Component.translatable("create_stats.jei.drum_washing"); }
    @Override public int getWidth() { return W; }
    @Override public int getHeight() { return H; }
    @Override public IDrawable getIcon() { return icon; }
    /**
     * Each page is keyed by its recipe holder's own id.
     */
    @Override public ResourceLocation getRegistryName(RecipeHolder<SplashingRecipe> r) { return r.id(); }

    @Override
    public void setRecipe(IRecipeLayoutBuilder b, RecipeHolder<SplashingRecipe> r, IFocusGroup focuses) {
        SplashingRecipe recipe = r.value();

        var inputs = recipe.getIngredients();
        // Only the first ingredient gets a slot, and a recipe with no ingredients gets no input
        // slot at all.
        if (!inputs.isEmpty()) {
            b.addSlot(RecipeIngredientRole.INPUT, SLOT_IN_X, SLOT_Y)
                    .setStandardSlotBackground()
                    .addIngredients(inputs.getFirst());
        }

        List<ProcessingOutput> outs = recipe.getRollableResults();
        for (int i = 0; i < outs.size(); i++) {
            ProcessingOutput o = outs.get(i);
            // Output i goes to column i % 6 and row i / 6, so i = 7 lands at x = 56 + 1·19 = 75, y
            // = 4 + 1·19 = 23.
            int ox = OUT_X + (i % OUT_COLS) * OUT_STEP;
            int oy = SLOT_Y + (i / OUT_COLS) * OUT_STEP;
            b.addSlot(RecipeIngredientRole.OUTPUT, ox, oy)
                    .setOutputSlotBackground()
                    .addItemStack(o.getStack())
                    .addRichTooltipCallback((view, tip) -> {
                        // Guaranteed outputs get no chance line. Otherwise the chance is truncated
                        // to a whole percent, so 0.125 shows 12, and anything under 1% shows "<1"
                        // instead of 0.
                        float chance = o.getChance();
                        if (chance != 1.0f) {
                            tip.add(Component.translatable("create_stats.jei.drum_washing.chance",
                                            chance < 0.01f ? "<1" : Integer.toString((int) (chance * 100)))
                                    .withStyle(ChatFormatting.GOLD));
                        }
                    });
        }
    }

    @Override
    public void draw(RecipeHolder<SplashingRecipe> r, IRecipeSlotsView view, GuiGraphics g, double mouseX, double mouseY) {
        SplashingRecipe recipe = r.value();
        Font font = Minecraft.getInstance().font;

        arrow.draw(g, ARROW_X, ARROW_Y);

        // The fact line is only drawn when the outputs fit on one row.
        if (recipe.getRollableResults().size() <= 6) {
            g.drawString(font, Component.translatable("create_stats.jei.drum_washing.water", 20),
                    SLOT_IN_X, FACT_Y, WA, false);
            // The yield is right-aligned so it ends at RX_OPS, level with the drum column. It
            // turns green only above one item per input, for example one item at 1.0 plus one at
            // 0.5 gives 1.50.
            float avg = averageYield(recipe);
            MutableComponent yield = Component.translatable("create_stats.jei.drum_washing.yield",
                    String.format(Locale.ROOT, "%.2f", avg));
            g.drawString(font, yield, RX_OPS - font.width(yield), FACT_Y,
                    avg > 1.0f ? GAIN : INK, false);
        }

        g.drawString(font, Component.translatable("create_stats.jei.drum_washing.col_mode"),
                SLOT_IN_X, HEAD_Y, DIM, false);
        head(g, font, "col_rate", RX_RATE);
        head(g, font, "col_fe", RX_FE);
        head(g, font, "col_drum", RX_OPS);

        // A one-pixel rule from x 2 to 168 separates the headers from the rows.
        g.fill(SLOT_IN_X, RULE_Y, W - 2, RULE_Y + 1, RULE);

        // Modes appear in enum declaration order.
        BulkWasherBE.WashMode[] modes = BulkWasherBE.WashMode.values();
        for (int i = 0; i < modes.length; i++) {
            row(g, font, modes[i], ROW_Y + i * ROW_H);
        }
    }

    /**
     * Headers are right-aligned to the same anchors that right() uses for the values, so each
     * column's text ends at one x.
     */
    private static void head(GuiGraphics g, Font font, String key, int rx) {
        MutableComponent c = Component.translatable("create_stats.jei.drum_washing." + key);
        g.drawString(font, c, rx - font.width(c), HEAD_Y, DIM, false);
    }

    /**
     * The drum column uses ceiling division. For example, cycleTicks 40 with batch 16 gives
     * (256·40 + 15) / 16 = 640 ticks, and batch 3 gives (10240 + 2) / 3 = 3414, not 3413.
     */
    private static void row(GuiGraphics g, Font font, BulkWasherBE.WashMode m, int y) {
        g.drawString(font, Component.translatable("mode.create_stats.bulk_washer." + m.key()),
                SLOT_IN_X, y, INK, false);
        right(g, font, String.format(Locale.ROOT, "%.1f/s", m.itemsPerSecond()), RX_RATE, y, INK);
        // Locale.ROOT with %,d groups thousands with commas whatever the client locale is, so 1200
        // shows as "1,200 FE".
        right(g, font, String.format(Locale.ROOT, "%,d FE", m.fePerItem()), RX_FE, y, FE);
        // Ticks to work through 256 items, rounded up to whole batches.
        right(g, font, BulkWasherBE.clock((256 * m.cycleTicks + m.batch - 1) / m.batch), RX_OPS, y, INK);
    }

    /**
     * Subtracting the string's pixel width makes the text end exactly at rx.
     */
    private static void right(GuiGraphics g, Font font, String s, int rx, int y, int color) {
        g.drawString(font, s, rx - font.width(s), y, color, false);
    }

    /** Expected items out per item in (count × chance, summed over outputs). */
    private static float averageYield(SplashingRecipe recipe) {
        // The sum is an expectation, so two items at 0.5 plus one at 1.0 give 2.0. The result can
        // be below 1 when every output is chance-based.
        float sum = 0f;
        for (ProcessingOutput out : recipe.getRollableResults()) {
            sum += out.getStack().getCount() * out.getChance();
        }
        return sum;
    }

    @Override
    public List<Component> getTooltipStrings(RecipeHolder<SplashingRecipe> recipe, IRecipeSlotsView view, double mouseX, double mouseY) {
        // Hovering the slot row returns no lines, and anywhere from the fact line down shows the
        // full set of notes.
        if (mouseY < FACT_Y) return List.of();
        // The same yield test as draw picks the gain wording when avg exceeds 1.
        float avg = averageYield(recipe.value());
        return List.of(
                Component.translatable("create_stats.jei.drum_washing.water_note",
                        20, String.format(Locale.ROOT, "%,d", 3000), 150),
                Component.translatable(avg > 1.0f
                                ? "create_stats.jei.drum_washing.yield_gain_note"
                                : "create_stats.jei.drum_washing.yield_note",
                        256),
                Component.translatable("create_stats.jei.drum_washing.dial_note"),
                Component.translatable("create_stats.jei.drum_washing.draw_note",
                        BulkWasherBE.WashMode.ECO.drawFe, BulkWasherBE.WashMode.FULL.drawFe, 4));
    }
}
