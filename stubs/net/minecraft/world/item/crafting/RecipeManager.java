// Stands in for Minecraft's net.minecraft.world.item.crafting.RecipeManager.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

public class RecipeManager {
    private final Map<ResourceLocation, RecipeHolder<?>> byName = new LinkedHashMap<>();

    public RecipeManager() {
    }

    public void replaceRecipes(Iterable<RecipeHolder<?>> recipes) {
        byName.clear();
        for (RecipeHolder<?> holder : recipes) {
            byName.put(holder.id(), holder);
        }
    }

    public void addRecipe(RecipeHolder<?> holder) {
        byName.put(holder.id(), holder);
    }

    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input,
                                                                                               Level level) {
        return getRecipeFor(type, input, level, (ResourceLocation) null);
    }

    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input,
                                                                                               Level level,
                                                                                               ResourceLocation lastRecipe) {
        if (lastRecipe != null) {
            RecipeHolder<T> last = byKeyTyped(type, lastRecipe);
            if (last != null && last.value().matches(input, level)) {
                return Optional.of(last);
            }
        }
        for (RecipeHolder<T> holder : byType(type)) {
            if (holder.value().matches(input, level)) {
                return Optional.of(holder);
            }
        }
        return Optional.empty();
    }

    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input,
                                                                                               Level level,
                                                                                               RecipeHolder<T> lastRecipe) {
        return getRecipeFor(type, input, level, lastRecipe == null ? null : lastRecipe.id());
    }

    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        return byType(type);
    }

    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getRecipesFor(RecipeType<T> type, I input,
                                                                                            Level level) {
        List<RecipeHolder<T>> out = new ArrayList<>();
        for (RecipeHolder<T> holder : byType(type)) {
            if (holder.value().matches(input, level)) {
                out.add(holder);
            }
        }
        return out;
    }

    public <I extends RecipeInput, T extends Recipe<I>> List<ItemStack> getRemainingItemsFor(RecipeType<T> type, I input,
                                                                                             Level level) {
        Optional<RecipeHolder<T>> found = getRecipeFor(type, input, level);
        if (found.isPresent()) {
            return found.get().value().getRemainingItems(input);
        }
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < input.size(); i++) {
            out.add(input.getItem(i));
        }
        return out;
    }

    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) {
        return Optional.ofNullable(byName.get(id));
    }

    public Collection<RecipeHolder<?>> getOrderedRecipes() {
        return byName.values();
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return byName.values();
    }

    public Stream<ResourceLocation> getRecipeIds() {
        return byName.keySet().stream();
    }

    @SuppressWarnings("unchecked")
    private <T extends Recipe<?>> List<RecipeHolder<T>> byType(RecipeType<T> type) {
        List<RecipeHolder<T>> out = new ArrayList<>();
        for (RecipeHolder<?> holder : byName.values()) {
            if (holder.value().getType() == type) {
                out.add((RecipeHolder<T>) holder);
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private <T extends Recipe<?>> RecipeHolder<T> byKeyTyped(RecipeType<T> type, ResourceLocation id) {
        RecipeHolder<?> holder = byName.get(id);
        return holder != null && holder.value().getType() == type ? (RecipeHolder<T>) holder : null;
    }

    public static <I extends RecipeInput, T extends Recipe<I>> CachedCheck<I, T> createCheck(RecipeType<T> type) {
        return new CachedCheck<>() {
            private ResourceLocation lastRecipe;

            @Override
            public Optional<RecipeHolder<T>> getRecipeFor(I input, Level level) {
                Optional<RecipeHolder<T>> found = level.getRecipeManager().getRecipeFor(type, input, level, lastRecipe);
                found.ifPresent(holder -> lastRecipe = holder.id());
                return found;
            }
        };
    }

    public interface CachedCheck<I extends RecipeInput, T extends Recipe<I>> {
        Optional<RecipeHolder<T>> getRecipeFor(I input, Level level);
    }
}
