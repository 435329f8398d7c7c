/*
 * Presents vanilla smelting recipes as Air Fryer recipes in JEI. setRecipe places the input and
 * output slots. draw asks AirFryerBE whether the result counts as food and how many ticks it
 * cooks, then paints a lane label, a furnace ratio, an animated arrow and two cost rows through
 * row. getTooltipStrings adds lane and basket notes when the figures are hovered. Every result
 * lookup goes through access().
 */
package com.alsator.compat.jei;

import com.alsator.blockentity.AirFryerBE;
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
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.SmeltingRecipe;

/**
 * JEI category for the Air Fryer's smelting recipes. Shows the lane (food or
 * bulk), its speed relative to a furnace, and the time and FE for one item and
 * for a full basket.
 */
public class AirFryerCategory implements IRecipeCategory<RecipeHolder<SmeltingRecipe>> {
    /**
     * Keyed by the create_stats air_frying id; because it is a holder type, getRegistryName can
     * return each recipe's own id.
     */
    public static final RecipeType<RecipeHolder<SmeltingRecipe>> TYPE =
            RecipeType.createRecipeHolderType(ResourceLocation.fromNamespaceAndPath("create_stats", "air_frying"));

    private static final int WIDTH = 170;   // wide enough for the per-row cost lines
    private static final int HEIGHT = 54;

    private static final int SLOT_IN_X = 2, SLOT_OUT_X = 58;
    private static final int SLOT_Y = 4;
    private static final int ARROW_X = 26, ARROW_Y = 5;
    private static final int FIG_X = 84, LANE_Y = 4, RATIO_Y = 15;
    private static final int ROW_ONE_Y = 30, ROW_BASKET_Y = 41;
    /**
     * Right edges for the right-aligned time and FE columns drawn by row; FE_RIGHT works out to
     * 166, four pixels inside the 170-wide background.
     */
    private static final int TIME_RIGHT = 100, FE_RIGHT = WIDTH - 4;

    private static final int INK = 0xFF404040;    // dark grey text
    private static final int DIM = 0xFF7A7A7A;    // helper lines
    private static final int POWER = 0xFF2A5E8C;  // dark blue (energy figures)
    private static final int FOOD = 0xFF2F6B2F;   // dark green (good)
    private static final int BULK = 0xFF8A5A1E;   // muted brown (plain)

    private final IDrawable icon;
    /**
     * Animated arrows cached by cook time, since each arrow's animation length is fixed by the
     * tick count it is created with.
     */
    private final Map<Integer, IDrawableAnimated> arrows = new HashMap<>();
    private final IGuiHelper guiHelper;

    public AirFryerCategory(IGuiHelper guiHelper) {
        this.guiHelper = guiHelper;
        this.icon = guiHelper.createDrawableItemLike(ModBlocks.AIR_FRYER.get());
    }

    @Override
    public RecipeType<RecipeHolder<SmeltingRecipe>> getRecipeType() { return TYPE; }

    @Override
    public Component getTitle() { return Component.translatable("create_stats.jei.air_frying"); }

    @Override
    public int getWidth() { return WIDTH; }

    @Override
    public int getHeight() { return HEIGHT; }

    @Override
    public IDrawable getIcon() { return icon; }

    @Override
    public ResourceLocation getRegistryName(RecipeHolder<SmeltingRecipe> recipe) {
        return recipe.id();
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, RecipeHolder<SmeltingRecipe> holder, IFocusGroup focuses) {
        SmeltingRecipe recipe = holder.value();
        builder.addSlot(RecipeIngredientRole.INPUT, SLOT_IN_X, SLOT_Y)
                .setStandardSlotBackground()
                .addIngredients(recipe.getIngredients().getFirst());
        builder.addSlot(RecipeIngredientRole.OUTPUT, SLOT_OUT_X, SLOT_Y)
                .setOutputSlotBackground()
                .addItemStack(recipe.getResultItem(access()));
    }

    @Override
    public void draw(RecipeHolder<SmeltingRecipe> holder, IRecipeSlotsView slots, GuiGraphics graphics,
                     double mouseX, double mouseY) {
        SmeltingRecipe recipe = holder.value();
        ItemStack result = recipe.getResultItem(access());
        boolean lane = AirFryerBE.isFood(result);
        // Fryer cook ticks for this recipe; the arrow, the time column and both FE figures all
        // derive from this one value.
        int T = AirFryerBE.cookTicksOf(recipe, result);

        // computeIfAbsent builds an arrow the first time a cook time appears and reuses it on
        // later frames, so recipes with equal T share one drawable.
        arrows.computeIfAbsent(T, guiHelper::createAnimatedRecipeArrow).draw(graphics, ARROW_X, ARROW_Y);

        Font font = Minecraft.getInstance().font;

        // lane (dark green = food, muted brown = bulk) + ratio to the furnace
        graphics.drawString(font,
                Component.translatable(lane ? "create_stats.jei.air_frying.lane_food" : "create_stats.jei.air_frying.lane_bulk"),
                FIG_X, LANE_Y, lane ? FOOD : BULK, false);
        graphics.drawString(font,
                Component.translatable("create_stats.jei.air_frying.of_furnace",
                                String.format(Locale.ROOT, "%.2f", lane ? 0.45F : 1.4F)),
                FIG_X, RATIO_Y, DIM, false);

        // the two energy rows: ONE item, and the whole basket
        row(graphics, ROW_ONE_Y, Component.translatable("create_stats.jei.air_frying.one"),
                T, T * 64);
        row(graphics, ROW_BASKET_Y, Component.translatable("create_stats.jei.air_frying.basket", 8),
                T * 8, T * 8 * 64);
    }

    /**
     * The label sits at the left edge, and time and FE are each right-aligned by subtracting their
     * pixel width from TIME_RIGHT or FE_RIGHT. Ticks become seconds at 20 per second, and
     * Locale.ROOT keeps the decimal point and comma grouping the same in every language.
     */
    private void row(GuiGraphics graphics, int y, Component label, int time, long fe) {
        Font font = Minecraft.getInstance().font;
        graphics.drawString(font, label, SLOT_IN_X, y, INK, false);
        String t = String.format(Locale.ROOT, "%.1f s", time / 20f);
        graphics.drawString(font, t, TIME_RIGHT - font.width(t), y, INK, false);
        String f = String.format(Locale.ROOT, "%,d FE", fe);
        graphics.drawString(font, f, FE_RIGHT - font.width(f), y, POWER, false);
    }

    @Override
    public List<Component> getTooltipStrings(RecipeHolder<SmeltingRecipe> holder, IRecipeSlotsView slots,
                                             double mouseX, double mouseY) {
        // The figure block spans x from 84 rightwards and y from 4 up to 30. The row band covers y
        // 30 through 50 at any x, that is, the basket row's top plus 9. A point at (20, 35) hits
        // the rows; (20, 10) hits neither and gets no tooltip.
        boolean overFig = mouseX >= FIG_X && mouseY >= LANE_Y && mouseY < ROW_ONE_Y;
        boolean overRows = mouseY >= ROW_ONE_Y && mouseY <= ROW_BASKET_Y + 9;
        if (!overFig && !overRows) return List.of();

        // The lane is recomputed here with the same food test draw uses on the result.
        boolean lane = AirFryerBE.isFood(holder.value().getResultItem(access()));
        return List.of(
                Component.translatable(lane ? "create_stats.jei.air_frying.lane_food_note"
                                            : "create_stats.jei.air_frying.lane_bulk_note"),
                Component.translatable("create_stats.jei.air_frying.basket_note", 8),
                Component.translatable("create_stats.jei.air_frying.draw_note",
                        64, 4));
    }

    /**
     * Falls back to RegistryAccess.EMPTY when no client level is loaded, so getResultItem still
     * receives a non-null access.
     */
    private static RegistryAccess access() {
        ClientLevel level = Minecraft.getInstance().level;
        return level != null ? level.registryAccess() : RegistryAccess.EMPTY;
    }
}
