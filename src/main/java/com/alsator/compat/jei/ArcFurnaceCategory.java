/*
 * Shows the Arc Furnace's ArcRecipe entries in JEI. setRecipe lays out two counted inputs, the
 * result with a clean-bonus tooltip, and a display-only slag slot. draw paints an arrow and a
 * three-row tap guide whose time and energy come from the recipe duration and
 * ArcFurnaceBE.drawFor.
 */
package com.alsator.compat.jei;

import com.alsator.blockentity.ArcFurnaceBE;
import com.alsator.recipe.ArcRecipe;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModItems;
import com.alsator.registry.ModRecipes;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;

/**
 * JEI category for the Arc Furnace's arc recipes ({@link ArcRecipe}): the two
 * counted inputs, the result, the slag byproduct, and a per-tap time and energy
 * guide.
 */
public class ArcFurnaceCategory implements IRecipeCategory<RecipeHolder<ArcRecipe>> {
    /**
     * Wraps the registered arc recipe type, so JEI lists exactly the recipes of that type under
     * this category.
     */
    public static final RecipeType<RecipeHolder<ArcRecipe>> TYPE =
            RecipeType.createFromVanilla(ModRecipes.ARC_TYPE.get());

    private static final int WIDTH = 170;

    // Slot row + three tap rows + the clean row.
    private static final int HEIGHT = 73;

    private final IDrawable icon;
    private final IDrawable arrow;

    public ArcFurnaceCategory(IGuiHelper helper) {
        this.icon = helper.createDrawableItemLike(ModBlocks.ARC_FURNACE.get());
        this.arrow = helper.getRecipeArrow();
    }

    @Override
    public RecipeType<RecipeHolder<ArcRecipe>> getRecipeType() { return TYPE; }

    @Override
    public Component getTitle() { return Component.translatable("create_stats.jei.arc_smelting"); }

    @Override
    public int getWidth() { return WIDTH; }

    @Override
    public int getHeight() { return HEIGHT; }

    @Override
    public IDrawable getIcon() { return icon; }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, RecipeHolder<ArcRecipe> holder, IFocusGroup focuses) {
        ArcRecipe recipe = holder.value();
        // Each input slot shows its ingredient at the count the recipe needs.
        builder.addSlot(RecipeIngredientRole.INPUT, 2, 4)
                .setStandardSlotBackground()
                .addItemStacks(counted(recipe.first(), recipe.firstCount()));
        // The second input sits 20 pixels to the right of the first, on the same row.
        builder.addSlot(RecipeIngredientRole.INPUT, 22, 4)
                .setStandardSlotBackground()
                .addItemStacks(counted(recipe.second(), recipe.secondCount()));
        // The result's tooltip explains the clean bonus.
        builder.addSlot(RecipeIngredientRole.OUTPUT, 76, 4)
                .setOutputSlotBackground()
                .addItemStack(recipe.result())
                .addRichTooltipCallback((view, tooltip) -> tooltip.add(
                        Component.translatable("create_stats.jei.arc_smelting.clean_bonus", "I".repeat(1))));
        // Render-only: the slag byproduct.
        builder.addSlot(RecipeIngredientRole.RENDER_ONLY, 100, 4)
                .addItemStack(new ItemStack(ModItems.SLAG.get()))
                .addRichTooltipCallback((view, tooltip) -> tooltip.add(
                        Component.translatable("create_stats.jei.arc_smelting.slag")));
    }

    @Override
    public void draw(RecipeHolder<ArcRecipe> holder, IRecipeSlotsView slots, GuiGraphics graphics,
                     double mouseX, double mouseY) {
        arrow.draw(graphics, 50, 5);

        // Tap guide: for each tap level, the duration shrinks by that factor and
        // the energy is the tap's draw times the resulting ticks.
        int duration = holder.value().duration();
        Font font = Minecraft.getInstance().font;
        for (int drawId = 1; drawId <= 3; drawId++) {
            int ticks = Math.max(1, (duration + drawId - 1) / drawId);
            // An int product of the tap's drawFor value and the shortened tick count.
            int fe = ArcFurnaceBE.drawFor(drawId) * ticks;
            // %-3s pads the numeral to three characters so the time and FE columns line up across
            // I, II and III. Rows sit 11 pixels apart at y 26, 37 and 48, which leaves y 59 for
            // the clean row.
            graphics.drawString(font, String.format(Locale.ROOT,
                    "Tap %-3s  %5.1fs   %,d FE",
                    "I".repeat(drawId), ticks / 20f, fe), 2, 26 + (drawId - 1) * 11, 0xFF404040, false);
        }
        graphics.drawString(font,
                Component.translatable("create_stats.jei.arc_smelting.clean_row", "I".repeat(1)),
                2, 59, 0xFF404040, false);
    }

    /**
     * Copies every stack the ingredient matches at the recipe's count, so the slot cycles through
     * them showing that count. An ingredient that matches no items yields an empty list.
     */
    private static List<ItemStack> counted(Ingredient ingredient, int count) {
        List<ItemStack> stacks = new ArrayList<>();
        for (ItemStack stack : ingredient.getItems()) stacks.add(stack.copyWithCount(count));
        return stacks;
    }
}
