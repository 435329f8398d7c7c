/*
 * Turns a flat collection of item stacks into JEI pages of Biofuel Burner fuels. pagesFor keeps
 * one default stack per accepted item and leaves grouping by burn time, ordering and splitting to
 * BiofuelPages.build. Each FuelPage is laid out as a 9 by 4 slot grid, and draw labels it with the
 * duration and total FE that BiofuelValue derives from the page's burn ticks.
 */
package com.alsator.compat.jei;

import com.alsator.power.BiofuelFuel;
import com.alsator.power.BiofuelPages;
import com.alsator.power.BiofuelValue;
import com.alsator.registry.ModBlocks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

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
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * JEI category listing every accepted Biofuel Burner fuel in ONE category,
 * paginated by burn duration.
 */
public class BiofuelFuelCategory implements IRecipeCategory<BiofuelFuelCategory.FuelPage> {
    /**
     * One JEI entry: burnTicks is the page's burn time, and items are the stacks placed in the
     * grid in list order.
     */
    public record FuelPage(int burnTicks, List<ItemStack> items) {}

    public static final RecipeType<FuelPage> TYPE = RecipeType.create(
            "create_stats", "biofuel_fuel", FuelPage.class);

    // 9 columns, up to 4 rows per page.
    private static final int COLUMNS = 9;
    private static final int ROWS = 4;
    public static final int PER_PAGE = COLUMNS * ROWS;
    private static final int WIDTH = 170;

    private static final int SLOT = 18;
    private static final int GRID_X = 4, GRID_Y = 26;
    /**
     * 26 + 4 × 18 + 2 = 100 pixels: room for the two text lines above the grid, four slot rows,
     * and a 2-pixel margin.
     */
    private static final int HEIGHT = GRID_Y + ROWS * SLOT + 2;

    private static final int INK = 0xFF404040;    // text
    private static final int POWER = 0xFF2A5E8C;  // energy figures

    private final IDrawable icon;

    public BiofuelFuelCategory(IGuiHelper helper) {
        this.icon = helper.createDrawableItemLike(ModBlocks.BIOFUEL_BURNER.get());
    }

    /** One default stack per accepted item, grouped into pages by burn time (see BiofuelPages). */
    public static List<FuelPage> pagesFor(Iterable<ItemStack> stacks) {
        // Keyed by Item, so the first accepted occurrence wins and later stacks of that item are
        // skipped. A rejected item never enters the map, so it is tested again on each later
        // occurrence.
        Map<Item, ItemStack> unique = new LinkedHashMap<>();
        for (ItemStack stack : stacks) {
            if (!stack.isEmpty() && !unique.containsKey(stack.getItem())) {
                // The default instance drops the source stack's count and components, so
                // acceptance and burn time are judged on the plain item.
                ItemStack copy = stack.getItem().getDefaultInstance();
                if (BiofuelFuel.accepts(copy)) unique.put(stack.getItem(), copy);
            }
        }
        List<FuelPage> pages = new ArrayList<>();
        // Pages are sized PER_PAGE, which is 36, and the comparator passed here orders items by
        // registry id, independent of input order.
        for (var page : BiofuelPages.build(unique.values(), BiofuelFuel::burnTicksOf,
                Comparator.comparing(s -> BuiltInRegistries.ITEM.getKey(s.getItem())), PER_PAGE)) {
            pages.add(new FuelPage(page.burnTicks(), page.items()));
        }
        return pages;
    }

    @Override
    public RecipeType<FuelPage> getRecipeType() { return TYPE; }

    @Override
    public Component getTitle() { return Component.translatable("create_stats.jei.biofuel_fuel"); }

    @Override
    public int getWidth() { return WIDTH; }

    @Override
    public int getHeight() { return HEIGHT; }

    @Override
    public IDrawable getIcon() { return icon; }

    @Override
    public ResourceLocation getRegistryName(FuelPage page) {
        // Burn time plus the first item's id, made path-safe.
        return ResourceLocation.fromNamespaceAndPath("create_stats", "biofuel_fuel/"
                + page.burnTicks() + "_" + BuiltInRegistries.ITEM.getKey(page.items().getFirst().getItem())
                .toString().replace(':', '_').replace('/', '_'));
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, FuelPage page, IFocusGroup focuses) {
        List<ItemStack> items = page.items();
        // Slot index maps to column index % 9 and row index / 9, with a 1-pixel inset. Index 10
        // lands at column 1, row 1, which is x 23, y 45.
        for (int index = 0; index < items.size(); index++) {
            builder.addSlot(RecipeIngredientRole.INPUT,
                            GRID_X + (index % COLUMNS) * SLOT + 1,
                            GRID_Y + (index / COLUMNS) * SLOT + 1)
                    .setStandardSlotBackground()
                    .addItemStack(items.get(index));
        }
    }

    @Override
    public void draw(FuelPage page, IRecipeSlotsView slots, GuiGraphics graphics,
                     double mouseX, double mouseY) {
        Font font = Minecraft.getInstance().font;
        // The line at y 1 shows the burn duration and the line at y 12 the comma-grouped total FE.
        // Both depend only on the page's burnTicks, so they hold for every item on the page. 180
        // is passed unchanged as the second argument to the FE translation.
        graphics.drawString(font,
                Component.translatable("create_stats.jei.biofuel_fuel.burns",
                        BiofuelValue.duration(page.burnTicks())), 2, 1, INK, false);
        graphics.drawString(font,
                Component.translatable("create_stats.jei.biofuel_fuel.fe",
                        String.format(Locale.ROOT, "%,d", BiofuelValue.totalFe(page.burnTicks())),
                        180), 2, 12, POWER, false);
    }
}
