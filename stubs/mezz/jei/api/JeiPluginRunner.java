// Stands in for JEI's plugin loader: it calls an IModPlugin in JEI's order and keeps what the plugin registers.
package mezz.jei.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.drawable.IDrawableAnimated;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiRuntime;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class JeiPluginRunner implements IRecipeCategoryRegistration, IRecipeRegistration,
        IRecipeCatalystRegistration, IGuiHandlerRegistration, IJeiRuntime, IJeiHelpers, IIngredientManager, IGuiHelper {

    public record IngredientInfo(List<?> ingredients, IIngredientType<?> type, List<Component> lines) {
    }

    private record Drawable(int width, int height) implements IDrawableAnimated {

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public void draw(GuiGraphics graphics, int xOffset, int yOffset) {
        }
    }

    private final List<IRecipeCategory<?>> categories = new ArrayList<>();
    private final Map<RecipeType<?>, List<Object>> recipes = new LinkedHashMap<>();
    private final Map<RecipeType<?>, List<Object>> catalysts = new LinkedHashMap<>();
    private final List<IngredientInfo> infos = new ArrayList<>();
    private final Map<Class<?>, IGuiContainerHandler<?>> guiHandlers = new LinkedHashMap<>();
    private final Map<IIngredientType<?>, List<Object>> ingredients = new LinkedHashMap<>();

    public JeiPluginRunner(Collection<ItemStack> allItemStacks) {
        ingredients.put(VanillaTypes.ITEM_STACK, new ArrayList<>(allItemStacks));
    }

    public static JeiPluginRunner run(IModPlugin plugin, Collection<ItemStack> allItemStacks) {
        JeiPluginRunner runner = new JeiPluginRunner(allItemStacks);
        plugin.registerCategories(runner);
        plugin.registerRecipes(runner);
        plugin.registerRecipeCatalysts(runner);
        plugin.registerGuiHandlers(runner);
        plugin.onRuntimeAvailable(runner);
        return runner;
    }

    public List<IRecipeCategory<?>> getCategories() {
        return categories;
    }

    public Map<RecipeType<?>, List<Object>> getRecipes() {
        return recipes;
    }

    public Map<RecipeType<?>, List<Object>> getCatalysts() {
        return catalysts;
    }

    public List<IngredientInfo> getIngredientInfos() {
        return infos;
    }

    public Map<Class<?>, IGuiContainerHandler<?>> getGuiHandlers() {
        return guiHandlers;
    }

    @Override
    public void addRecipeCategories(IRecipeCategory<?>... recipeCategories) {
        categories.addAll(Arrays.asList(recipeCategories));
    }

    @Override
    public IJeiHelpers getJeiHelpers() {
        return this;
    }

    @Override
    public IGuiHelper getGuiHelper() {
        return this;
    }

    @Override
    public IIngredientManager getIngredientManager() {
        return this;
    }

    @Override
    public <T> void addRecipes(RecipeType<T> recipeType, List<T> list) {
        recipes.computeIfAbsent(recipeType, type -> new ArrayList<>()).addAll(list);
    }

    @Override
    public void addIngredientInfo(ItemLike ingredient, Component... descriptionComponents) {
        infos.add(new IngredientInfo(List.of(ingredient), VanillaTypes.ITEM_STACK, List.of(descriptionComponents)));
    }

    @Override
    public void addIngredientInfo(ItemStack ingredient, Component... descriptionComponents) {
        infos.add(new IngredientInfo(List.of(ingredient), VanillaTypes.ITEM_STACK, List.of(descriptionComponents)));
    }

    @Override
    public <T> void addIngredientInfo(List<T> list, IIngredientType<T> ingredientType, Component... descriptionComponents) {
        infos.add(new IngredientInfo(List.copyOf(list), ingredientType, List.of(descriptionComponents)));
    }

    @Override
    public void addRecipeCatalyst(ItemStack ingredient, RecipeType<?>... recipeTypes) {
        for (RecipeType<?> type : recipeTypes) {
            catalysts.computeIfAbsent(type, t -> new ArrayList<>()).add(ingredient);
        }
    }

    @Override
    public void addRecipeCatalyst(ItemLike ingredient, RecipeType<?>... recipeTypes) {
        for (RecipeType<?> type : recipeTypes) {
            catalysts.computeIfAbsent(type, t -> new ArrayList<>()).add(ingredient);
        }
    }

    @Override
    public <T extends AbstractContainerScreen<?>> void addGuiContainerHandler(Class<? extends T> guiClass,
            IGuiContainerHandler<T> guiHandler) {
        guiHandlers.put(guiClass, guiHandler);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<ItemStack> getAllItemStacks() {
        return (Collection<ItemStack>) (Collection<?>) ingredients.getOrDefault(VanillaTypes.ITEM_STACK, new ArrayList<>());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <V> Collection<V> getAllIngredients(IIngredientType<V> type) {
        return (Collection<V>) ingredients.getOrDefault(type, new ArrayList<>());
    }

    @Override
    public <V> void addIngredientsAtRuntime(IIngredientType<V> type, Collection<V> list) {
        ingredients.computeIfAbsent(type, t -> new ArrayList<>()).addAll(list);
    }

    @Override
    public <V> void removeIngredientsAtRuntime(IIngredientType<V> type, Collection<V> list) {
        List<Object> present = ingredients.get(type);
        if (present == null) {
            return;
        }
        for (V removed : list) {
            present.removeIf(existing -> sameIngredient(existing, removed));
        }
    }

    private static boolean sameIngredient(Object a, Object b) {
        if (a instanceof ItemStack first && b instanceof ItemStack second) {
            return first.getItem() == second.getItem();
        }
        return a.equals(b);
    }

    @Override
    public IDrawable createDrawableItemLike(ItemLike item) {
        return new Drawable(16, 16);
    }

    @Override
    public IDrawable createDrawableItemStack(ItemStack stack) {
        return new Drawable(16, 16);
    }

    @Override
    public IDrawable createBlankDrawable(int width, int height) {
        return new Drawable(width, height);
    }

    @Override
    public IDrawable getRecipeArrow() {
        return new Drawable(24, 17);
    }

    @Override
    public IDrawableAnimated createAnimatedRecipeArrow(int ticksPerCycle) {
        return new Drawable(24, 17);
    }

    @Override
    public IDrawable getSlotDrawable() {
        return new Drawable(18, 18);
    }

    @Override
    public IDrawable getOutputSlot() {
        return new Drawable(26, 26);
    }
}
