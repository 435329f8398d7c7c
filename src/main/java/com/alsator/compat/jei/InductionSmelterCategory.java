/*
 * Shows each smelting or blasting recipe in JEI as an Induction Smelter page. setRecipe places the
 * single input slot and the result slot once per recipe. draw then paints, on every frame, an
 * arrow timed to the machine's cook duration, the cycle time in seconds, an energy total, a fixed
 * note and a coloured kind label. getTooltipStrings adds explanatory lines while the pointer is
 * over that text. All timing comes from InductionSmelterBE.durationOf, so the page follows
 * whatever the machine computes, and the arrow cache is the only state kept between calls.
 */
package com.alsator.compat.jei;

import com.alsator.blockentity.InductionSmelterBE;
import com.alsator.registry.ModBlocks;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.drawable.IDrawableAnimated;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.BlastingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

/**
 * JEI category for the Induction Smelter, drawn inline from the
 * {@link AbstractCookingRecipe} data: input, output, cook time, FE cost and
 * the recipe kind (smelting or blasting).
 */
public class InductionSmelterCategory implements IRecipeCategory<RecipeHolder<AbstractCookingRecipe>> {

    /**
     * JEI matches recipes to this category through this type, whose id sits in the create_stats
     * namespace.
     */
    public static final RecipeType<RecipeHolder<AbstractCookingRecipe>> TYPE =
            RecipeType.createRecipeHolderType(ResourceLocation.fromNamespaceAndPath("create_stats", "induction_smelting"));

    /**
     * Page size in GUI pixels; HEIGHT also sets the lower edge of the tooltip hit area.
     */
    private static final int WIDTH = 170;
    private static final int HEIGHT = 52;
    /** Slot positions ({@code setStandardSlotBackground} /
     *  {@code setOutputSlotBackground} draw the 18px frame around these coords). */
    private static final int SLOT_IN_X = 2;
    private static final int SLOT_OUT_X = 58;
    private static final int SLOT_Y = 4;
    /** Animated arrow position. */
    private static final int ARROW_X = 26;
    private static final int ARROW_Y = 5;
    /** Specs column, to the right of the arrow. */
    private static final int FIG_X = 84;
    private static final int FIG_TIME_Y = 4;   // total cycle time
    private static final int FIG_FE_Y = 15;    // FE per item
    private static final int FIG_NOTE_Y = 26;  // "at full load" annotation
    /** Recipe-kind lane below everything. */
    private static final int LANE_Y = 41;

    private static final int INK = 0xFF404040;       // primary text
    private static final int DIM = 0xFF7A7A7A;       // "at full load"
    private static final int POWER = 0xFF2A5E8C;     // FE figure
    private static final int BLAST = 0xFFA0561E;     // "Blast" lane label
    private static final int SMELT = 0xFF5E5E5E;     // "Smelt" lane label

    private final IGuiHelper guiHelper;
    /**
     * Built once from the smelter block, so the category tab shows that block's item.
     */
    private final IDrawable icon;
    // Arrow cache keyed by cook ticks.
    private final Map<Integer, IDrawableAnimated> arrows = new HashMap<>();

    public InductionSmelterCategory(IGuiHelper guiHelper) {
        this.guiHelper = guiHelper;
        this.icon = guiHelper.createDrawableItemLike(ModBlocks.INDUCTION_SMELTER.get());
    }

    @Override
    public RecipeType<RecipeHolder<AbstractCookingRecipe>> getRecipeType() { return TYPE; }

    @Override
    public Component getTitle() { return Component.translatable("create_stats.jei.induction_smelting"); }

    @Override
    public int getWidth() { return WIDTH; }

    @Override
    public int getHeight() { return HEIGHT; }

    @Override
    public IDrawable getIcon() { return icon; }

    @Override
    public ResourceLocation getRegistryName(RecipeHolder<AbstractCookingRecipe> recipe) {
        // The recipe holder's id serves as JEI's key for this entry.
        return recipe.id();
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, RecipeHolder<AbstractCookingRecipe> holder, IFocusGroup focuses) {
        // Only the first ingredient is placed, so the layout expects at least one; a cooking
        // recipe carries a single input.
        AbstractCookingRecipe recipe = holder.value();
        // The result lookup needs registries; fall back to the empty set when no level is loaded.
        ClientLevel level = Minecraft.getInstance().level;
        // RegistryAccess.EMPTY is itself a HolderLookup.Provider, so both branches fit the same
        // variable.
        HolderLookup.Provider registries = (level != null) ? level.registryAccess() : RegistryAccess.EMPTY;

        builder.addSlot(RecipeIngredientRole.INPUT, SLOT_IN_X, SLOT_Y)
                .setStandardSlotBackground()
                .addIngredients(recipe.getIngredients().getFirst());

        // The result slot sits on the same row as the input, to the right of the arrow.
        builder.addSlot(RecipeIngredientRole.OUTPUT, SLOT_OUT_X, SLOT_Y)
                .setOutputSlotBackground()
                .addItemStack(recipe.getResultItem(registries));
    }

    /**
     * Runs every time JEI paints the page, which is why the arrow is cached per duration instead
     * of being built on each call.
     */
    @Override
    public void draw(RecipeHolder<AbstractCookingRecipe> holder, IRecipeSlotsView slots, GuiGraphics g,
                     double mouseX, double mouseY) {
        AbstractCookingRecipe recipe = holder.value();
        // Any cooking recipe that is not a BlastingRecipe, including other subtypes, is labelled
        // as a smelt.
        boolean blast = recipe instanceof BlastingRecipe;
        // Every figure below comes from this one tick count, so arrow speed, seconds and FE always
        // agree.
        int cookTicks = InductionSmelterBE.durationOf(recipe);
        // Holds one animated arrow per distinct tick count, created on first use and shared by
        // every recipe with that duration. The map only grows, by one entry per new duration.
        IDrawableAnimated arrow = arrows.computeIfAbsent(cookTicks, ticks -> guiHelper.createAnimatedRecipeArrow(ticks));
        arrow.draw(g, ARROW_X, ARROW_Y);

        Font font = Minecraft.getInstance().font;
        // At 20 ticks per second, 100 ticks prints "5.0 s" and 130 prints "6.5 s". Locale.ROOT
        // keeps the decimal point fixed whatever the player's language.
        float seconds = cookTicks / 20f;
        g.drawString(font, String.format(Locale.ROOT, "%.1f s", seconds), FIG_X, FIG_TIME_Y, INK, false);
        // The total is 64 per cook tick: 100 ticks gives 6400, printed "6,400 FE" because %,d
        // groups thousands with commas under Locale.ROOT.
        int feTotal = cookTicks * 64;
        g.drawString(font, String.format(Locale.ROOT, "%,d FE", feTotal), FIG_X, FIG_FE_Y, POWER, false);
        g.drawString(font, Component.translatable("create_stats.jei.induction_smelting.at_full"), FIG_X, FIG_NOTE_Y, DIM, false);
        // The kind label goes below the slots at the input's x, in a colour chosen by the same
        // blast flag.
        g.drawString(font, Component.translatable(blast ? "create_stats.jei.induction_smelting.lane_blast"
                        : "create_stats.jei.induction_smelting.lane_smelt"),
                SLOT_IN_X, LANE_Y, blast ? BLAST : SMELT, false);
    }

    @Override
    public List<Component> getTooltipStrings(RecipeHolder<AbstractCookingRecipe> holder, IRecipeSlotsView slots,
                                             double mouseX, double mouseY) {
        // Hovering the specs column or the lane label explains the model; everything else gets no tooltip.
        boolean onInfo = mouseY >= FIG_TIME_Y && mouseY <= HEIGHT - 2
                && (mouseX >= FIG_X || mouseY >= LANE_Y - 2);
        // With the bounds above, the hit area spans y 4 to 50 and needs either x from 84 (the
        // specs column) or y from 39 (the lane row). So (100, 20) and (10, 45) qualify, while (10,
        // 20), over the slots, does not.
        if (!onInfo) {
            return List.of();
        }
        // Only the first line depends on the kind; the other two always pass the same fixed
        // arguments to their translation keys.
        boolean blast = holder.value() instanceof BlastingRecipe;
        return List.of(
                Component.translatable(blast ? "create_stats.jei.induction_smelting.lane_blast_note"
                        : "create_stats.jei.induction_smelting.lane_smelt_note"),
                Component.translatable("create_stats.jei.induction_smelting.cold_start",
                        38400, 30),
                Component.translatable("create_stats.jei.induction_smelting.hold",
                        12));
    }
}
