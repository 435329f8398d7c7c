// Stands in for Create's com.simibubi.create.api.behaviour.display.DisplaySource.
package com.simibubi.create.api.behaviour.display;

import com.simibubi.create.api.registry.CreateBuiltInRegistries;
import com.simibubi.create.api.registry.SimpleRegistry;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;
import com.simibubi.create.foundation.gui.ModularGuiLineBuilder;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public abstract class DisplaySource {

    public static final MutableComponent EMPTY_LINE = Component.empty();
    public static final List<MutableComponent> EMPTY = List.of(EMPTY_LINE);

    public static final SimpleRegistry<Block, DisplaySource> BY_BLOCK = SimpleRegistry.create();
    public static final SimpleRegistry<BlockEntityType<?>, DisplaySource> BY_BLOCK_ENTITY =
            SimpleRegistry.create();

    public abstract List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats);

    public void transferData(DisplayLinkContext context, DisplayTarget activeTarget, int line) {
        DisplayTargetStats stats = activeTarget.provideStats(context);
        List<MutableComponent> text = provideText(context, stats);
        if (!text.isEmpty())
            activeTarget.acceptText(line, text, context);
    }

    public void onSignalReset(DisplayLinkContext context) {
    }

    public void populateData(DisplayLinkContext context) {
    }

    public int getPassiveRefreshTicks() {
        return 100;
    }

    public boolean shouldPassiveReset() {
        return true;
    }

    protected String getTranslationKey() {
        return "";
    }

    public Component getName() {
        ResourceLocation id = getId();
        return Component.translatable(id == null ? getTranslationKey()
                : id.getNamespace() + ".display_source." + getTranslationKey());
    }

    public ResourceLocation getId() {
        return CreateBuiltInRegistries.DISPLAY_SOURCE.getKey(this);
    }

    public void initConfigurationWidgets(DisplayLinkContext context, ModularGuiLineBuilder builder, boolean isFirstLine) {
    }

    public static List<DisplaySource> getAll(LevelAccessor level, BlockPos pos) {
        List<DisplaySource> sources = new ArrayList<>();
        addAll(sources, BY_BLOCK, level.getBlockState(pos).getBlock());
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity != null)
            addAll(sources, BY_BLOCK_ENTITY, blockEntity.getType());
        return sources;
    }

    /** Every source attached to the key, the registered one first, then each provider's in the order they were added. */
    private static <K> void addAll(List<DisplaySource> sources, SimpleRegistry<K, DisplaySource> registry, K key) {
        List<DisplaySource> found = new ArrayList<>();
        found.add(registry.registered().get(key));
        for (SimpleRegistry.Provider<K, DisplaySource> provider : registry.providers())
            found.add(provider.get(key));
        for (DisplaySource source : found)
            if (source != null && !sources.contains(source))
                sources.add(source);
    }
}
