/*
 * Lets Create's click-to-link placement put a Display Link beyond its normal distance or in
 * another dimension when the selected target carries an attached antenna. A HEAD hook on useOn
 * stores the context and click data in thread-locals. If placement would normally fail but the
 * antenna check passes, it swaps the item's click data for one pointing at the placed position, so
 * Create's own checks succeed. Redirects inside useOn then scale the distance, relax the distance
 * and dimension tests and rewrite the placement tag. The RETURN hook repairs the placed block
 * entity with the real target, restores the original click data and clears all thread-local state.
 */
package com.alsator.mixin;

import com.alsator.DebugLogging;
import com.alsator.antenna.AntennaLinkHelper;
import com.alsator.antenna.AntennaRange;
import com.alsator.antenna.AntennaTier;
import com.alsator.display.DisplayLinkDimensionExtension;
import com.simibubi.create.AllDataComponents;
import com.simibubi.create.api.behaviour.display.DisplayTarget;
import com.simibubi.create.api.registry.CreateBuiltInRegistries;
import com.simibubi.create.content.redstone.displayLink.ClickToLinkBlockItem;
import com.simibubi.create.content.redstone.displayLink.ClickToLinkBlockItem.ClickToLinkData;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockItem;

import java.util.Locale;

import net.createmod.catnip.nbt.NBTHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Extends Create's Display Link placement range and dimension check for
 * antenna-linked targets.
 */
@Mixin(value = ClickToLinkBlockItem.class, remap = false)
public abstract class ClickToLinkBlockItemMixin {
    /**
     * Key in the item's CUSTOM_DATA holding the serialized antenna tier of the last selected
     * target. It is written by rememberSelectedDisplayTarget, read by getCachedTargetTier, and
     * also stripped from BLOCK_ENTITY_DATA.
     */
    @Unique
    private static final String CREATE_STATS_TARGET_TIER_KEY = "CreateStatsTargetAntennaTier";
    /**
     * Key in the item's CUSTOM_DATA holding the display target registry id of the last selected
     * target, or absent when none was found.
     */
    @Unique
    private static final String CREATE_STATS_TARGET_TYPE_KEY = "CreateStatsTargetType";
    /**
     * Key under which the target's tier is written into the tag that useOn hands to CustomData.of
     * during placement.
     */
    @Unique
    private static final String CREATE_STATS_PLACED_TARGET_TIER_KEY = "TargetAntennaTier";

    // Per-use placement state, cleared when useOn returns.
    @Unique
    private static final ThreadLocal<UseOnContext> createStats$activeUseContext = new ThreadLocal<>();
    /**
     * The click data as it was at HEAD, before any forced swap. getActiveClickData prefers it over
     * the stack component, so later checks still see the player's real selection.
     */
    @Unique
    private static final ThreadLocal<ClickToLinkBlockItem.ClickToLinkData> createStats$activeClickData = new ThreadLocal<>();
    /**
     * Set only when prepareForcedPlacement swapped the item's click data. Its presence tells the
     * tag rewrite, the repair and the restore steps that a forced placement is under way.
     */
    @Unique
    private static final ThreadLocal<ClickToLinkBlockItem.ClickToLinkData> createStats$forcedOriginalClickData = new ThreadLocal<>();
    /**
     * Placement position computed before the block was placed, set together with the forced
     * original click data.
     */
    @Unique
    private static final ThreadLocal<BlockPos> createStats$forcedPlacedPos = new ThreadLocal<>();

    @Inject(method = "useOn", at = @At("HEAD"))
    private void createStats$captureUseContext(UseOnContext context,
            CallbackInfoReturnable<InteractionResult> cir) {
        // The redirects receive only their call's arguments, so this thread-local is their only
        // route to the context; it must be set before any of them run.
        createStats$activeUseContext.set(context);
        // Read before prepareForcedPlacement may replace the component, so this is always the
        // player's own selection.
        ClickToLinkData clickData = context.getItemInHand()
                .get(AllDataComponents.CLICK_TO_LINK_DATA);
        createStats$activeClickData.set(clickData);

        if ((Object) this instanceof DisplayLinkBlockItem) {
            // Target tier/type keys left in the block entity data would be copied
            // onto the placed Display Link, so they are removed here.
            createStats$clearLegacyUnsafeCache(context.getItemInHand());
        }

        // Runs last, so activeClickData already holds the unswapped selection when the component
        // is overwritten.
        createStats$prepareForcedPlacement(context, clickData);
    }

    @Inject(method = "useOn", at = @At("RETURN"))
    private void createStats$clearUseContext(UseOnContext context,
            CallbackInfoReturnable<InteractionResult> cir) {
        ClickToLinkBlockItem.ClickToLinkData originalClickData = createStats$forcedOriginalClickData.get();
        // Repair runs before the restore below and is handed the original selection explicitly. It
        // does nothing when no forced placement happened.
        createStats$repairPlacedDisplayLink(context, originalClickData, cir.getReturnValue());
        if (originalClickData != null) {
            ItemStack stack = context.getItemInHand();
            // The original is put back only if useOn left a click-data component on the stack; a
            // removed component is not re-added.
            if (stack.has(AllDataComponents.CLICK_TO_LINK_DATA)) {
                // Restore the selection that was swapped out for the forced placement.
                stack.set(AllDataComponents.CLICK_TO_LINK_DATA, originalClickData);
            }
            createStats$forcedOriginalClickData.remove();
            createStats$forcedPlacedPos.remove();
        }
        // Uses the active (original) click data, not whatever the stack now holds.
        createStats$rememberSelectedDisplayTarget(context, cir.getReturnValue());
        // Both thread-locals are removed so state from this use cannot leak into the next useOn
        // call on the same thread.
        createStats$activeClickData.remove();
        createStats$activeUseContext.remove();
    }

    @Redirect(method = "useOn", at = @At(value = "INVOKE", target = "Lcom/simibubi/create/content/redstone/displayLink/ClickToLinkBlockItem;getMaxDistanceFromSelection()I"))
    private int createStats$overrideMaxDistance(ClickToLinkBlockItem self) {
        // The unmodified distance from Create; every early return below keeps it.
        int base = self.getMaxDistanceFromSelection();
        UseOnContext context = createStats$activeUseContext.get();

        if (context == null || !((Object) this instanceof DisplayLinkBlockItem)) {
            return base;
        }

        ItemStack stack = context.getItemInHand();
        ClickToLinkData data = createStats$getActiveClickData(stack);
        AntennaTier tier = createStats$getCachedTargetTier(stack);
        // Scaling only applies to a same-dimension selection whose cached tier reports an attached
        // antenna; cross-dimension cases go through the equals redirect instead.
        if (data == null || !data.selectedDim().equals(context.getLevel().dimension().location())
                || tier == null || !tier.isAttached()) {
            return base;
        }

        // The scaled range replaces Create's limit for this one call inside useOn.
        return AntennaRange.scale(base, tier);
    }

    @Redirect(method = "useOn", at = @At(value = "INVOKE", target = "Lnet/minecraft/core/BlockPos;closerThan(Lnet/minecraft/core/Vec3i;D)Z"))
    private boolean createStats$allowAntennaDistance(BlockPos self, Vec3i other, double maxDistance) {
        // A position already within the distance keeps Create's normal result and skips the
        // antenna lookup.
        if (self.closerThan(other, maxDistance)) {
            return true;
        }

        // Out of normal range: allow if an attached antenna covers the distance.
        return createStats$canUseDisplayLinkAntenna(self, createStats$asBlockPos(other),
                ((ClickToLinkBlockItem) (Object) this).getMaxDistanceFromSelection());
    }

    @Redirect(method = "useOn", at = @At(value = "INVOKE", target = "Lnet/minecraft/resources/ResourceLocation;equals(Ljava/lang/Object;)Z"))
    private boolean createStats$allowAntennaDimension(ResourceLocation self, Object other) {
        // Redirects every ResourceLocation.equals call in useOn, not only the dimension test. Any
        // mismatch gets the antenna fallback below.
        if (self.equals(other)) {
            return true;
        }

        UseOnContext context = createStats$activeUseContext.get();
        // A non-ResourceLocation argument could never be equal, so it keeps the plain false.
        if (context == null || !(other instanceof ResourceLocation)) {
            return false;
        }

        // Reads the stack component directly; after a forced swap this is the swapped data in the
        // link's own dimension.
        ClickToLinkData data = context.getItemInHand().get(AllDataComponents.CLICK_TO_LINK_DATA);
        if (data == null) {
            return false;
        }

        // Position the Display Link would be placed at.
        BlockPos usedPos = context.getClickedPos().relative(context.getClickedFace(),
                context.getLevel().getBlockState(context.getClickedPos()).canBeReplaced() ? 0 : 1);
        return createStats$canUseDisplayLinkAntenna(data.selectedPos(), usedPos,
                ((ClickToLinkBlockItem) (Object) this).getMaxDistanceFromSelection());
    }

    @Redirect(method = "useOn", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/item/component/CustomData;of(Lnet/minecraft/nbt/CompoundTag;)Lnet/minecraft/world/item/component/CustomData;"))
    private CustomData createStats$writeTargetTypeToPlacedDisplayLink(CompoundTag tag) {
        createStats$rewriteForcedPlacementTarget(tag);
        createStats$writeSelectedTargetType(tag);
        return CustomData.of(tag);
    }

    /**
     * Shared gate used by both redirects and by all Display Link antenna checks. It returns false
     * for other click-to-link items, with no context, or with no click data.
     */
    @Unique
    private boolean createStats$canUseDisplayLinkAntenna(BlockPos selectedPos, BlockPos usedPos, double maxDistance) {
        if (!((Object) this instanceof DisplayLinkBlockItem)) {
            return false;
        }

        UseOnContext context = createStats$activeUseContext.get();
        if (context == null) {
            // This denial goes straight to DebugLogging.antennaInfo rather than through
            // createStats$debug, so it skips the antennaDebugEnabled check.
            DebugLogging.antennaInfo("[DL antenna] place DENY reason=no-active-context selected={} placed={} base={}",
                    createStats$formatPos(selectedPos), createStats$formatPos(usedPos), maxDistance);
            return false;
        }

        ItemStack stack = context.getItemInHand();
        ClickToLinkData clickData = createStats$getActiveClickData(stack);
        if (clickData == null) {
            createStats$debug(context, "place DENY reason=no-click-data selected=" + createStats$formatPos(selectedPos)
                    + " placed=" + createStats$formatPos(usedPos) + " base=" + maxDistance
                    + " cachedTier=" + createStats$tierName(createStats$getCachedTargetTier(stack)));
            return false;
        }

        AntennaTier cachedTier = createStats$getCachedTargetTier(stack);
        // The decision is delegated to AntennaLinkHelper, with the tier cached on the item passed
        // alongside the live level and positions.
        boolean allowed = AntennaLinkHelper.canUseDisplayLinkAntenna(context.getLevel(), usedPos, selectedPos, clickData.selectedDim(),
                maxDistance, cachedTier);
        createStats$debug(context, "place " + (allowed ? "ALLOW" : "DENY")
                + " side=" + (context.getLevel().isClientSide() ? "client" : "server")
                + " selected=" + createStats$formatPos(selectedPos)
                + " placed=" + createStats$formatPos(usedPos)
                + " linkDim=" + context.getLevel().dimension().location()
                + " targetDim=" + clickData.selectedDim()
                + " dist=" + String.format(Locale.ROOT, "%.1f", Math.sqrt(usedPos.distSqr(selectedPos)))
                + " base=" + maxDistance
                + " cachedTier=" + createStats$tierName(cachedTier)
                + createStats$liveTargetDebug(context, clickData.selectedDim(), selectedPos));
        return allowed;
    }

    @Unique
    private void createStats$prepareForcedPlacement(UseOnContext context,
            @Nullable ClickToLinkData clickData) {
        // Only Display Link items holding a selection can be forced.
        if (!((Object) this instanceof DisplayLinkBlockItem) || clickData == null) {
            return;
        }

        Player player = context.getPlayer();
        // Placement is left to Create when there is no player or the player is sneaking.
        if (player == null || player.isShiftKeyDown()) {
            return;
        }

        ItemStack stack = context.getItemInHand();
        Level level = context.getLevel();
        BlockPos clickedPos = context.getClickedPos();
        BlockState clickedState = level.getBlockState(clickedPos);
        BlockPos placedPos = clickedPos.relative(context.getClickedFace(), clickedState.canBeReplaced() ? 0 : 1);
        ResourceLocation linkDim = level.dimension().location();
        BlockPos selectedPos = clickData.selectedPos();
        ResourceLocation targetDim = clickData.selectedDim();
        int maxDistance = ((ClickToLinkBlockItem) (Object) this).getMaxDistanceFromSelection();
        // A max distance of -1 leaves this use entirely to Create's own logic.
        if (maxDistance == -1) {
            return;
        }

        // Mirrors Create's own distance and dimension test. When it already passes, nothing is
        // swapped.
        boolean normallyAllowed = selectedPos.closerThan(placedPos, maxDistance) && targetDim.equals(linkDim);
        if (normallyAllowed) {
            return;
        }

        AntennaTier forcedTier = createStats$getCachedTargetTier(stack);
        boolean allowed = AntennaLinkHelper.canUseDisplayLinkAntenna(level, placedPos, selectedPos, targetDim, maxDistance,
                forcedTier);
        if (!allowed) {
            return;
        }

        // The real selection is stored before the component is overwritten, so the RETURN hook can
        // restore it.
        createStats$forcedOriginalClickData.set(clickData);
        createStats$forcedPlacedPos.set(placedPos);
        // Points the selection at the placed position in the link's own dimension. Create's
        // distance check then sees zero and its dimension check sees a match; the real target is
        // restored into the tag and block entity later.
        stack.set(AllDataComponents.CLICK_TO_LINK_DATA, new ClickToLinkData(placedPos, linkDim));
        createStats$debug(context, "place PREPASS allow selected=" + createStats$formatPos(selectedPos)
                + " placed=" + createStats$formatPos(placedPos)
                + " targetDim=" + targetDim
                + " placedDim=" + linkDim
                + " cachedTier=" + createStats$tierName(forcedTier));
    }

    @Unique
    private static void createStats$rewriteForcedPlacementTarget(CompoundTag tag) {
        // Does nothing unless a forced swap happened during this use.
        ClickToLinkData originalClickData = createStats$forcedOriginalClickData.get();
        UseOnContext context = createStats$activeUseContext.get();
        if (originalClickData == null || context == null) {
            return;
        }

        BlockPos clickedPos = context.getClickedPos();
        BlockState clickedState = context.getLevel().getBlockState(clickedPos);
        BlockPos placedPos = clickedPos.relative(context.getClickedFace(), clickedState.canBeReplaced() ? 0 : 1);
        // Replaces the offset Create derived from the swapped data, which would be zero, with the
        // real one. For example, selected 100,64,0 minus placed 0,65,0 gives 100,-1,0.
        tag.put("TargetOffset", NbtUtils.writeBlockPos(originalClickData.selectedPos().subtract(placedPos)));
        // Writes the original target's dimension, not the link's own, since the swapped data named
        // the link's dimension.
        NBTHelper.writeResourceLocation(tag, "TargetDimension", originalClickData.selectedDim());
    }

    @Unique
    private void createStats$repairPlacedDisplayLink(UseOnContext context,
            @Nullable ClickToLinkData originalClickData, InteractionResult result) {
        // Only a forced placement that useOn reported as consuming the action is repaired.
        if (originalClickData == null || !result.consumesAction()) {
            return;
        }
        // Block entity changes are made on the server only.
        if (!(context.getLevel() instanceof ServerLevel level)) {
            return;
        }

        // The position computed before placement; the placed link now occupies it and is not
        // replaceable.
        BlockPos placedPos = createStats$forcedPlacedPos.get();
        // If no Display Link block entity ended up at the placement position, nothing is changed
        // and only a debug line is written.
        if (!(level.getBlockEntity(placedPos) instanceof DisplayLinkBlockEntity displayLink)) {
            createStats$debug(context, "place POSTFIX skip reason=no-display-link-be placed=" + createStats$formatPos(placedPos));
            return;
        }

        ItemStack stack = context.getItemInHand();
        // The live target type is preferred; the type cached on the item is the fallback.
        ResourceLocation targetType = createStats$resolveTargetType(level, stack, originalClickData);
        AntennaTier targetTier = createStats$getPlacedTargetTier(level, originalClickData);
        if (targetTier == null) {
            // When the target's chunk or dimension is unavailable, the tier cached at selection
            // time is used instead.
            targetTier = createStats$getCachedTargetTier(stack);
        }
        // Block entities carrying the dimension extension receive dimension, type, tier and
        // position. Any other Display Link only gets its target position set.
        if (displayLink instanceof DisplayLinkDimensionExtension extension) {
            extension.createStats$setTargetDimension(originalClickData.selectedDim());
            extension.createStats$setTargetTypeId(targetType);
            extension.createStats$setTargetAntennaTier(targetTier);
            extension.createStats$setStoredTargetPos(originalClickData.selectedPos());
        } else {
            displayLink.target(originalClickData.selectedPos());
        }
        // Refreshes gathered data, marks the block entity dirty and sends it to clients, so the
        // repaired target takes effect and persists.
        displayLink.updateGatheredData();
        displayLink.setChanged();
        displayLink.sendData();
        createStats$debug(context, "place POSTFIX repaired placed=" + createStats$formatPos(placedPos)
                + " target=" + createStats$formatPos(originalClickData.selectedPos())
                + " targetDim=" + originalClickData.selectedDim()
                + " targetType=" + (targetType == null ? "none" : targetType)
                + " targetTier=" + createStats$tierName(targetTier));
    }

    @Unique
    private void createStats$rememberSelectedDisplayTarget(UseOnContext context, InteractionResult result) {
        // Runs only for a successful Display Link use on the server.
        if (!result.consumesAction() || !((Object) this instanceof DisplayLinkBlockItem)
                || !(context.getLevel() instanceof ServerLevel level)) {
            return;
        }

        ItemStack stack = context.getItemInHand();
        ClickToLinkData clickData = createStats$getActiveClickData(stack);
        // Only a click on the selected block itself, in the same dimension, counts as selecting a
        // target. Clicks that place the link are skipped here.
        if (clickData == null
                || !clickData.selectedPos().equals(context.getClickedPos())
                || !clickData.selectedDim().equals(level.dimension().location())) {
            return;
        }

        BlockEntity target = level.getBlockEntity(clickData.selectedPos());
        // The tier and type are read from the live block entity now, because the later placement
        // may happen far away where the target is unloaded.
        AntennaTier tier = AntennaLinkHelper.getAttachedTier(target);
        DisplayTarget displayTarget = DisplayTarget.get(level, clickData.selectedPos());
        ResourceLocation targetType = displayTarget == null ? null : CreateBuiltInRegistries.DISPLAY_TARGET.getKey(displayTarget);
        // Updates the item's CUSTOM_DATA in place with the tier and, when known, the target type.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, storedTag -> {
            storedTag.putString(CREATE_STATS_TARGET_TIER_KEY, tier.getSerializedName());
            if (targetType != null) {
                storedTag.putString(CREATE_STATS_TARGET_TYPE_KEY, targetType.toString());
            } else {
                // A target with no display type removes any type cached from an earlier selection.
                storedTag.remove(CREATE_STATS_TARGET_TYPE_KEY);
            }
        });
        createStats$debug(context, "select target=" + createStats$formatPos(clickData.selectedPos())
                + " dim=" + clickData.selectedDim()
                + " tier=" + tier.getSerializedName()
                + " targetType=" + (targetType == null ? "none" : targetType)
                + " be=" + (target == null ? "none" : target.getClass().getSimpleName()));
    }

    @Unique
    private void createStats$writeSelectedTargetType(CompoundTag tag) {
        // Fills the placement tag for Display Link items only. It runs after the forced-target
        // rewrite inside the same redirect.
        if (!((Object) this instanceof DisplayLinkBlockItem)) {
            return;
        }

        UseOnContext context = createStats$activeUseContext.get();
        if (context == null) {
            return;
        }

        ItemStack stack = context.getItemInHand();
        ClickToLinkData clickData = createStats$getActiveClickData(stack);
        // Needs a server to look up the target's dimension, so on the client the tag is left
        // unchanged.
        if (clickData == null || !(context.getLevel() instanceof ServerLevel level)
                || level.getServer() == null) {
            return;
        }

        ResourceLocation targetType = createStats$resolveTargetType(level, stack, clickData);
        if (targetType != null) {
            // TargetType is written only when a live or cached type exists.
            tag.putString("TargetType", targetType.toString());
        }

        // Same preference as the repair step: live tier first, then the tier cached on the item.
        AntennaTier targetTier = createStats$getPlacedTargetTier(level, clickData);
        if (targetTier == null) {
            targetTier = createStats$getCachedTargetTier(stack);
        }
        if (targetTier != null) {
            tag.putString(CREATE_STATS_PLACED_TARGET_TIER_KEY, targetTier.getSerializedName());
        }
        createStats$debug(context, "write placement tag targetType=" + (targetType == null ? "none" : targetType)
                + " targetTier=" + createStats$tierName(targetTier));
    }

    @Unique
    private static @Nullable ClickToLinkData createStats$getActiveClickData(ItemStack stack) {
        // The HEAD-captured selection wins over the component, which may have been swapped for a
        // forced placement.
        ClickToLinkData active = createStats$activeClickData.get();
        return active != null ? active : stack.get(AllDataComponents.CLICK_TO_LINK_DATA);
    }

    @Unique
    private static @Nullable AntennaTier createStats$getPlacedTargetTier(ServerLevel level, ClickToLinkData clickData) {
        MinecraftServer server = level.getServer();
        if (server == null) {
            return null;
        }

        // Looks up the target's own dimension, which may differ from the level the link is placed
        // in.
        ServerLevel target = server.getLevel(ResourceKey.create(Registries.DIMENSION,
                clickData.selectedDim()));
        // Returns null for a missing dimension or an unloaded chunk, so the block entity is only
        // read where the chunk is loaded.
        if (target == null || !AntennaRange.isChunkLoaded(target, clickData.selectedPos())) {
            return null;
        }
        return AntennaLinkHelper.getAttachedTier(target.getBlockEntity(clickData.selectedPos()));
    }

    @Unique
    private static @Nullable ResourceLocation createStats$resolveTargetType(ServerLevel level, ItemStack stack, ClickToLinkData clickData) {
        MinecraftServer server = level.getServer();
        if (server != null) {
            // Same lookup as getPlacedTargetTier; a null type from a loaded target still falls
            // through to the cache.
            ServerLevel target = server.getLevel(ResourceKey.create(Registries.DIMENSION, clickData.selectedDim()));
            if (target != null && AntennaRange.isChunkLoaded(target, clickData.selectedPos())) {
                DisplayTarget displayTarget = DisplayTarget.get(target, clickData.selectedPos());
                ResourceLocation targetType = displayTarget == null ? null
                        : CreateBuiltInRegistries.DISPLAY_TARGET.getKey(displayTarget);
                if (targetType != null) {
                    return targetType;
                }
            }
        }
        // Falls back to the type stored at selection time, or null when none was stored.
        return createStats$getCachedTargetType(stack);
    }

    @Unique
    private static @Nullable AntennaTier createStats$getCachedTargetTier(ItemStack stack) {
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null) {
            return null;
        }

        // copyTag gives a separate tag, so reading it leaves the stack unchanged.
        CompoundTag tag = customData.copyTag();
        // A missing or non-string entry gives null; otherwise the result comes from
        // AntennaTier.byName.
        return tag.contains(CREATE_STATS_TARGET_TIER_KEY, Tag.TAG_STRING)
                ? AntennaTier.byName(tag.getString(CREATE_STATS_TARGET_TIER_KEY)) : null;
    }

    @Unique
    private static @Nullable ResourceLocation createStats$getCachedTargetType(ItemStack stack) {
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null) {
            return null;
        }

        CompoundTag tag = customData.copyTag();
        // tryParse yields null for a malformed id, so a bad cached string reads as no type.
        return tag.contains(CREATE_STATS_TARGET_TYPE_KEY, Tag.TAG_STRING)
                ? ResourceLocation.tryParse(tag.getString(CREATE_STATS_TARGET_TYPE_KEY)) : null;
    }

    @Unique
    private static void createStats$clearLegacyUnsafeCache(ItemStack stack) {
        // Cleans these keys out of BLOCK_ENTITY_DATA rather than CUSTOM_DATA, where the current
        // cache lives.
        CustomData blockEntityData = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        if (blockEntityData == null) {
            return;
        }

        CompoundTag tag = blockEntityData.copyTag();
        // Leaves the stack untouched when neither key is present.
        if (!tag.contains(CREATE_STATS_TARGET_TIER_KEY) && !tag.contains(CREATE_STATS_TARGET_TYPE_KEY)) {
            return;
        }

        tag.remove(CREATE_STATS_TARGET_TIER_KEY);
        tag.remove(CREATE_STATS_TARGET_TYPE_KEY);
        // A tag emptied by the removal drops the whole component instead of leaving an empty one.
        if (tag.isEmpty()) {
            stack.remove(DataComponents.BLOCK_ENTITY_DATA);
        } else {
            stack.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(tag));
        }
    }

    @Unique
    private static String createStats$liveTargetDebug(UseOnContext context, ResourceLocation targetDim,
            BlockPos selectedPos) {
        // Live details need the server, so the client side appends nothing to the log line.
        if (!(context.getLevel() instanceof ServerLevel level) || level.getServer() == null) {
            return "";
        }

        ServerLevel target = level.getServer().getLevel(ResourceKey.create(
                Registries.DIMENSION, targetDim));
        if (target == null) {
            return " liveTarget=missing-dim";
        }

        boolean loaded = AntennaRange.isChunkLoaded(target, selectedPos);
        BlockEntity blockEntity = loaded ? target.getBlockEntity(selectedPos) : null;
        // An unloaded chunk or a missing block entity reports tier NONE.
        AntennaTier liveTier = blockEntity == null ? AntennaTier.NONE : AntennaLinkHelper.getAttachedTier(blockEntity);
        DisplayTarget displayTarget = loaded ? DisplayTarget.get(target, selectedPos) : null;
        ResourceLocation targetType = displayTarget == null ? null
                : CreateBuiltInRegistries.DISPLAY_TARGET.getKey(displayTarget);
        return " liveLoaded=" + loaded
                + " liveTier=" + liveTier.getSerializedName()
                + " liveType=" + (targetType == null ? "none" : targetType)
                + " liveBE=" + (blockEntity == null ? "none" : blockEntity.getClass().getSimpleName());
    }

    @Unique
    private static String createStats$formatPos(BlockPos pos) {
        // For example, 1,64,-3.
        return pos.getX() + "," + pos.getY() + "," + pos.getZ();
    }

    @Unique
    private static String createStats$tierName(@Nullable AntennaTier tier) {
        return tier == null ? "missing" : tier.getSerializedName();
    }

    @Unique
    private static void createStats$debug(UseOnContext context, String suffix) {
        // Unlike the direct antennaInfo calls, these lines are written only when antenna debugging
        // is enabled.
        if (!DebugLogging.antennaDebugEnabled()) {
            return;
        }
        DebugLogging.antennaInfo("[DL antenna] " + suffix);
    }

    @Unique
    private static BlockPos createStats$asBlockPos(Vec3i pos) {
        // Existing BlockPos instances are returned as they are; any other Vec3i is copied into a
        // new BlockPos.
        return pos instanceof BlockPos blockPos ? blockPos : new BlockPos(pos.getX(), pos.getY(), pos.getZ());
    }
}
