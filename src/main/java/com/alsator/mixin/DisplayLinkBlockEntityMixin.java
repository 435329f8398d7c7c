/*
 * Extends Create's display link so its target can sit in another dimension or beyond the
 * configured same-dimension range, with reach decided by antenna tiers. It keeps its own absolute
 * target position, target dimension, target type id and antenna tier, and saves them in the
 * gathered-data tag. It rewrites Create's relative targetOffset from the stored position whenever
 * the two disagree or a reset to the origin arrives. At the start of updateGatheredData it either
 * lets Create's default update run or replaces it with a cross-dimension or long same-dimension
 * transfer, both gated by chunk loading and AntennaRange reach. Separately, each server tick
 * announces the link to InventoryFeeders once per target.
 */
package com.alsator.mixin;

import com.alsator.DebugLogging;
import com.alsator.antenna.AntennaLinkHelper;
import com.alsator.antenna.AntennaRange;
import com.alsator.antenna.AntennaTier;
import com.alsator.display.CrossDimDisplayLinkContext;
import com.alsator.display.DisplayLinkDimensionExtension;
import com.alsator.display.InventoryFeeders;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.api.behaviour.display.DisplayTarget;
import com.simibubi.create.api.registry.CreateBuiltInRegistries;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity;
import com.simibubi.create.foundation.advancement.AllAdvancements;
import com.simibubi.create.infrastructure.config.AllConfigs;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = DisplayLinkBlockEntity.class, remap = false)
public abstract class DisplayLinkBlockEntityMixin implements DisplayLinkDimensionExtension {

    /**
     * Shadowed state of Create's block entity. targetOffset is relative to the link's own
     * position, which is why every stored absolute position is converted with subtract before it
     * is written back.
     */
    @Shadow protected BlockPos targetOffset;
    @Shadow public DisplaySource activeSource;
    @Shadow private CompoundTag sourceConfig;
    @Shadow public DisplayTarget activeTarget;
    @Shadow public int targetLine;

    @Shadow public abstract BlockPos getSourcePosition();
    @Shadow public abstract BlockPos getTargetPosition();

    /**
     * Dimension id of the target. Null is treated as the link's own dimension wherever it is
     * compared.
     */
    @Unique private ResourceLocation createStats$targetDimension;
    /**
     * Tier of the antenna last found attached at the target, recorded on each long or
     * cross-dimension update and persisted. It is cleared whenever a new target is set through
     * target.
     */
    @Unique private AntennaTier createStats$targetAntennaTier;
    /**
     * Registry key of the target's DisplayTarget, saved so read can rebuild activeTarget when
     * Create left it null.
     */
    @Unique private ResourceLocation createStats$targetTypeId;
    /**
     * Absolute target position, which takes precedence over targetOffset. Null means nothing is
     * remembered, and Create's own offset is then used unchanged.
     */
    @Unique private BlockPos createStats$storedTargetPos;
    /**
     * Game time of the last debug line, used to throttle output to one line per 40 ticks.
     */
    @Unique private long createStats$lastDebugTick;
    /**
     * Whether InventoryFeeders accepted the announcement for the current target, together with the
     * earliest game time a failed announcement may retry. Both are reset when target is called.
     */
    @Unique private boolean createStats$feederAnnounced;
    @Unique private long createStats$feederRetryAt;

    @Inject(method = "tick", at = @At("HEAD"))
    private void createStats$announceToInventoryDisplay(CallbackInfo ci) {
        // Once the announcement has succeeded it is not repeated until the target changes.
        if (createStats$feederAnnounced) return;
        var blockEntity = (DisplayLinkBlockEntity) (Object) this;
        // Announcing happens only on the server; on the client the level is not a ServerLevel, so
        // this returns early.
        if (!(blockEntity.getLevel() instanceof ServerLevel serverLevel)) return;

        // Failed announcements are retried after 100 ticks.
        long gameTime = serverLevel.getGameTime();
        if (gameTime < createStats$feederRetryAt) return;
        // Example: a failure at game time 500 sets the retry time to 600, so ticks 501 to 599
        // return at the check above.
        if (InventoryFeeders.announce(blockEntity)) {
            createStats$feederAnnounced = true;
        } else {
            createStats$feederRetryAt = gameTime + 100L;
        }
    }

    /**
     * Runs after Create has written its own data. Each key is written only when its field is
     * non-null, so read treats a missing key as null.
     */
    @Inject(method = "writeGatheredData", at = @At("TAIL"))
    private void createStats$writeTargetDimension(CompoundTag tag, CallbackInfo ci) {
        if (createStats$targetDimension != null) {
            tag.putString("TargetDimension", createStats$targetDimension.toString());
        }
        if (createStats$targetAntennaTier != null) {
            tag.putString("TargetAntennaTier", createStats$targetAntennaTier.getSerializedName());
        }
        if (createStats$targetTypeId != null) {
            tag.putString("TargetType", createStats$targetTypeId.toString());
        }
        if (createStats$storedTargetPos != null) {
            tag.put("CreateStatsTargetPos", NbtUtils.writeBlockPos(createStats$storedTargetPos));
            var blockEntity = (DisplayLinkBlockEntity) (Object) this;
            // Create's TargetOffset entry is overwritten with the offset derived from the stored
            // position, so the saved offset always agrees with CreateStatsTargetPos. Example: a
            // link at (10,64,10) with a stored target of (15,70,-5) saves the offset (5,6,-15).
            tag.put("TargetOffset", NbtUtils.writeBlockPos(
                createStats$storedTargetPos.subtract(blockEntity.getBlockPos())
            ));
        }
    }

    /**
     * Runs after Create's read, so targetOffset and activeTarget already hold Create's values.
     * Each field is reset when its key is missing, so an earlier value never survives a tag that
     * lacks the key.
     */
    @Inject(method = "read", at = @At("TAIL"))
    private void createStats$readTargetDimension(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        // Type 8 is the NBT string tag. tryParse gives null for a malformed id, which then behaves
        // like an absent key.
        if (tag.contains("TargetDimension", 8)) {
            createStats$targetDimension = ResourceLocation.tryParse(tag.getString("TargetDimension"));
        } else {
            createStats$targetDimension = null;
        }
        if (tag.contains("TargetType", 8)) {
            createStats$targetTypeId = ResourceLocation.tryParse(tag.getString("TargetType"));
        } else {
            createStats$targetTypeId = null;
        }
        // Resolve the target type from its synced registry id when no target was found locally.
        if (this.activeTarget == null && createStats$targetTypeId != null) {
            this.activeTarget = DisplayTarget.get(createStats$targetTypeId);
        }
        if (tag.contains("TargetAntennaTier", 8)) {
            createStats$targetAntennaTier = AntennaTier.byName(tag.getString("TargetAntennaTier"));
        } else {
            createStats$targetAntennaTier = null;
        }
        // Block positions are stored as int arrays (tag type 11).
        if (tag.contains("CreateStatsTargetPos", 11)) {
            createStats$storedTargetPos = NbtUtils.readBlockPos(tag, "CreateStatsTargetPos").orElse(null);
        } else {
            // Without the key, the position Create produced from the tag is adopted, except the
            // origin, which counts as no target.
            BlockPos oldTargetPos = getTargetPosition();
            createStats$storedTargetPos = oldTargetPos.equals(BlockPos.ZERO) ? null : oldTargetPos;
        }
        // Makes Create's offset match the stored position; this does nothing when no position is
        // stored.
        createStats$applyStoredTargetOffset();
    }

    /**
     * Cancels Create's target call when it would move the target to the origin while the stored
     * target is still needed, meaning it is in another dimension or the antenna helper requires an
     * antenna for it.
     */
    @Inject(method = "target", at = @At("HEAD"), cancellable = true)
    private void createStats$blockPlaceholderTargetReset(BlockPos target, CallbackInfo ci) {
        if (!createStats$shouldIgnoreZeroTargetReset(target)) return;

        // Keep the stored target instead of accepting a reset to (0,0,0).
        createStats$applyStoredTargetOffset();
        if (((DisplayLinkBlockEntity) (Object) this).getLevel() instanceof ServerLevel level) {
            createStats$debug(level, "blocked zero-target reset stored=" + createStats$storedTargetPos + " targetDim=" + createStats$targetDimension);
        }
        ci.cancel();
    }

    @Inject(method = "target", at = @At("TAIL"))
    private void createStats$rememberLocalTargetDimension(BlockPos target, CallbackInfo ci) {
        var blockEntity = (DisplayLinkBlockEntity) (Object) this;
        if (createStats$shouldIgnoreZeroTargetReset(target)) return;

        // A (0,0,0) target does not overwrite an already remembered target.
        if (!target.equals(BlockPos.ZERO) || createStats$storedTargetPos == null) {
            createStats$storedTargetPos = target;
        }

        // A new target triggers a fresh announcement on the next tick.
        createStats$feederAnnounced = false;
        createStats$feederRetryAt = 0L;

        if (blockEntity.getLevel() != null) {
            // A target set through this method is recorded in the link's own dimension. The tier
            // is cleared until an update looks for an antenna again.
            createStats$targetDimension = blockEntity.getLevel().dimension().location();
            createStats$targetAntennaTier = null;
            // Remember the registry id of the target type found at the new position.
            DisplayTarget targetType = DisplayTarget.get(blockEntity.getLevel(), target);
            createStats$targetTypeId = targetType == null
                ? null
                : CreateBuiltInRegistries.DISPLAY_TARGET.getKey(targetType);
        }
    }

    /**
     * Replaces Create's offset-based answer with the stored position when the two differ and the
     * stored target is needed. As a side effect it rewrites targetOffset, so later reads of the
     * offset agree.
     */
    @Inject(method = "getTargetPosition", at = @At("HEAD"), cancellable = true)
    private void createStats$useStoredTargetPosition(CallbackInfoReturnable<BlockPos> cir) {
        if (createStats$storedTargetPos == null) return;

        var blockEntity = (DisplayLinkBlockEntity) (Object) this;
        BlockPos localTarget = blockEntity.getBlockPos().offset(targetOffset);
        // When the offset already points at the stored position, Create's own computation returns
        // that same value.
        if (localTarget.equals(createStats$storedTargetPos)) return;

        if (blockEntity.getLevel() != null && createStats$shouldUseStoredTarget(blockEntity.getLevel())) {
            targetOffset = createStats$storedTargetPos.subtract(blockEntity.getBlockPos());
            cir.setReturnValue(createStats$storedTargetPos);
        }
    }

    /**
     * Chooses the update path. A different dimension always takes the cross-dimension path, and a
     * same-dimension target for which the antenna helper requires an antenna takes the long path.
     * Anything else falls through to Create's default update.
     */
    @Inject(method = "updateGatheredData", at = @At("HEAD"), cancellable = true)
    private void createStats$updateCrossDimensionalData(CallbackInfo ci) {
        var blockEntity = (DisplayLinkBlockEntity) (Object) this;
        if (!(blockEntity.getLevel() instanceof ServerLevel localLevel)) return;

        // targetOffset is restored from the stored position first, so both the path choice and
        // Create's default update use the remembered target.
        BlockPos targetPos = createStats$restoreStoredTargetPosition(localLevel);
        ResourceLocation localDim = localLevel.dimension().location();
        ResourceLocation targetDim = createStats$targetDimension != null
            ? createStats$targetDimension
            : localDim;

        if (!targetDim.equals(localDim)) {
            ci.cancel();  // skip Create's default update
            createStats$runCrossDimensionalUpdate(localLevel, targetDim, targetPos);
            return;
        }

        // Create's configured display link range is the base distance handed to the antenna
        // checks.
        double localRange = AllConfigs.server().logistics.displayLinkRange.get();
        if (!AntennaLinkHelper.requiresAntennaForSameDimension(
            localLevel,
            blockEntity.getBlockPos(),
            targetPos,
            localRange
        )) return;

        ci.cancel();  // skip Create's default update
        createStats$runLongSameDimensionUpdate(localLevel, targetPos, localRange);
    }

    /**
     * Repeats Create's update inside one level without its range limit. It waits for loaded chunks
     * and checks antenna reach, then refreshes activeTarget and drops a source no longer offered
     * at the source position. Finally it transfers the data and syncs.
     */
    @Unique
    private void createStats$runLongSameDimensionUpdate(ServerLevel localLevel, BlockPos targetPos, double localRange) {
        var blockEntity = (DisplayLinkBlockEntity) (Object) this;
        BlockPos sourcePos = getSourcePosition();
        // Returning here leaves activeTarget and activeSource untouched, so an unloaded chunk
        // never clears the link's configuration.
        if (!localLevel.isLoaded(sourcePos) || !AntennaRange.isChunkLoaded(localLevel, targetPos)) {
            createStats$debug(
                localLevel,
                "same-dim waiting sourceLoaded=" + localLevel.isLoaded(sourcePos)
                    + " targetLoaded=" + AntennaRange.isChunkLoaded(localLevel, targetPos)
                    + " target=" + targetPos
            );
            return;
        }

        AntennaTier tier = AntennaLinkHelper.getAttachedTier(localLevel, targetPos);
        // The tier is stored before the reach check, so it is saved and exposed even when the link
        // is out of reach.
        createStats$targetAntennaTier = tier;
        if (!AntennaRange.canReach(localLevel, blockEntity.getBlockPos(), localLevel, targetPos, tier, localRange)) {
            createStats$debug(
                localLevel,
                "same-dim long link blocked tier=" + tier.getSerializedName()
                    + " link=" + blockEntity.getBlockPos()
                    + " target=" + targetPos
                    + " base=" + localRange
            );
            return;
        }

        DisplayTarget target = DisplayTarget.get(localLevel, targetPos);
        createStats$targetTypeId = target == null
            ? null
            : CreateBuiltInRegistries.DISPLAY_TARGET.getKey(target);
        createStats$debug(
            localLevel,
            "same-dim tick tier=" + tier.getSerializedName()
                + " targetType=" + (target == null ? "none" : target.getClass().getSimpleName())
                + " sources=" + DisplaySource.getAll(localLevel, sourcePos).size()
        );

        List<DisplaySource> availableSources = DisplaySource.getAll(localLevel, sourcePos);
        boolean dirty = false;
        // This is a reference comparison: a different DisplayTarget instance, including null when
        // nothing is found at the target, counts as a change.
        if (activeTarget != target) {
            activeTarget = target;
            dirty = true;
        }
        if (activeSource != null && !availableSources.contains(activeSource)) {
            activeSource = null;
            // Dropping the source also discards its configuration, which belonged to that source.
            sourceConfig = new CompoundTag();
            dirty = true;
        }
        // notifyUpdate runs at most once for both changes, and not at all when nothing changed.
        if (dirty) {
            blockEntity.notifyUpdate();
        }
        // With no source or no target there is nothing to transfer; any change above has already
        // been sent.
        if (activeSource == null || activeTarget == null) return;

        // The context carries the link's level and the target's level. Here both are the local
        // level, whereas the cross-dimension path passes the target dimension's level.
        CrossDimDisplayLinkContext context = new CrossDimDisplayLinkContext(localLevel, blockEntity, localLevel, targetPos);
        activeSource.transferData(context, activeTarget, targetLine);
        blockEntity.sendPulseNextSync();
        blockEntity.sendData();
        blockEntity.award(AllAdvancements.DISPLAY_LINK);
    }

    /**
     * Follows the same sequence as the long same-dimension path. The difference is that the
     * target's chunk, block entity, antenna tier and DisplayTarget are looked up in the target
     * dimension's level, while sources stay in the local level.
     */
    @Unique
    private void createStats$runCrossDimensionalUpdate(ServerLevel localLevel, ResourceLocation targetDim, BlockPos targetPos) {
        var blockEntity = (DisplayLinkBlockEntity) (Object) this;
        if (localLevel.getServer() == null) return;

        // getLevel gives null for a dimension the server does not have, which the check below
        // treats as waiting.
        ServerLevel targetLevel = localLevel.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, targetDim));
        BlockPos sourcePos = getSourcePosition();
        // Wait until the target level exists and both the source and target chunks are loaded.
        if (targetLevel == null || !localLevel.isLoaded(sourcePos) || !AntennaRange.isChunkLoaded(targetLevel, targetPos)) {
            createStats$debug(localLevel, "cross-dim waiting targetDim=" + targetDim
                + " targetLevel=" + (targetLevel != null)
                + " sourceLoaded=" + localLevel.isLoaded(sourcePos)
                + " targetLoaded=" + (targetLevel != null && AntennaRange.isChunkLoaded(targetLevel, targetPos)));
            return;
        }

        // Used only in the debug message when reach fails.
        BlockEntity targetBlockEntity = targetLevel.getBlockEntity(targetPos);

        AntennaTier tier = AntennaLinkHelper.getAttachedTier(targetLevel, targetPos);
        createStats$targetAntennaTier = tier;
        // This canReach call passes no base range, unlike the same-dimension call.
        if (!AntennaRange.canReach(localLevel, blockEntity.getBlockPos(), targetLevel, targetPos, tier)) {
            createStats$debug(localLevel, "cross-dim blocked tier=" + tier.getSerializedName()
                + " targetBE=" + (targetBlockEntity == null ? "none" : targetBlockEntity.getClass().getSimpleName())
                + " target=" + targetPos
                + " targetDim=" + targetDim);
            return;
        }

        DisplayTarget target = DisplayTarget.get(targetLevel, targetPos);
        createStats$targetTypeId = target == null
            ? null
            : CreateBuiltInRegistries.DISPLAY_TARGET.getKey(target);
        createStats$debug(localLevel, "cross-dim tick tier=" + tier.getSerializedName()
            + " targetType=" + (target == null ? "none" : target.getClass().getSimpleName())
            + " sources=" + DisplaySource.getAll(localLevel, sourcePos).size());

        List<DisplaySource> availableSources = DisplaySource.getAll(localLevel, sourcePos);
        boolean dirty = false;
        if (activeTarget != target) {
            activeTarget = target;
            dirty = true;
        }
        if (activeSource != null && !availableSources.contains(activeSource)) {
            activeSource = null;
            sourceConfig = new CompoundTag();
            dirty = true;
        }
        if (dirty) {
            blockEntity.notifyUpdate();
        }
        if (activeSource == null || activeTarget == null) return;

        CrossDimDisplayLinkContext ctx = new CrossDimDisplayLinkContext(localLevel, blockEntity, targetLevel, targetPos);
        activeSource.transferData(ctx, activeTarget, targetLine);
        blockEntity.sendPulseNextSync();
        blockEntity.sendData();
        blockEntity.award(AllAdvancements.DISPLAY_LINK);
    }

    /**
     * Returns the position an update should use. This is Create's offset-derived position,
     * replaced by the stored one when they differ and either the stored target is needed or the
     * offset points at the origin. Example: a link at (100,64,0) with offset (-100,-64,0) gives
     * (0,0,0); with a stored target of (120,64,0), the offset becomes (20,0,0).
     */
    @Unique
    private BlockPos createStats$restoreStoredTargetPosition(ServerLevel localLevel) {
        var blockEntity = (DisplayLinkBlockEntity) (Object) this;
        BlockPos targetPos = blockEntity.getBlockPos().offset(targetOffset);
        if (createStats$storedTargetPos == null || createStats$storedTargetPos.equals(targetPos)) {
            return targetPos;
        }

        if (createStats$shouldUseStoredTarget(localLevel) || targetPos.equals(BlockPos.ZERO)) {
            BlockPos oldTarget = targetPos;
            targetOffset = createStats$storedTargetPos.subtract(blockEntity.getBlockPos());
            // Recomputing from the new offset yields exactly the stored position.
            targetPos = blockEntity.getBlockPos().offset(targetOffset);
            createStats$debug(localLevel, "restored stored target previous=" + oldTarget + " restored=" + targetPos + " targetDim=" + createStats$targetDimension);
        }
        return targetPos;
    }

    /**
     * True only when the requested target is the origin, a target is stored, the link has a level
     * and the stored target is still needed. In every other case Create's target call proceeds.
     */
    @Unique
    private boolean createStats$shouldIgnoreZeroTargetReset(BlockPos target) {
        if (!target.equals(BlockPos.ZERO) || createStats$storedTargetPos == null) return false;
        var blockEntity = (DisplayLinkBlockEntity) (Object) this;
        if (blockEntity.getLevel() == null) return false;
        return createStats$shouldUseStoredTarget(blockEntity.getLevel());
    }

    /**
     * False when nothing is stored and always true for another dimension. Otherwise it returns
     * what requiresAntennaForSameDimension reports for the stored position against the configured
     * range.
     */
    @Unique
    private boolean createStats$shouldUseStoredTarget(Level localLevel) {
        if (createStats$storedTargetPos == null) return false;

        ResourceLocation localDim = localLevel.dimension().location();
        ResourceLocation targetDim = createStats$targetDimension != null
            ? createStats$targetDimension
            : localDim;
        if (!targetDim.equals(localDim)) return true;

        double localRange = AllConfigs.server().logistics.displayLinkRange.get();
        return AntennaLinkHelper.requiresAntennaForSameDimension(
            localLevel,
            ((DisplayLinkBlockEntity) (Object) this).getBlockPos(),
            createStats$storedTargetPos,
            localRange
        );
    }

    /**
     * The DisplayLinkDimensionExtension getters return the fields as they stand, any of which may
     * be null.
     */
    @Override
    public @Nullable ResourceLocation createStats$getTargetDimension() {
        return createStats$targetDimension;
    }

    @Override
    public void createStats$setTargetDimension(@Nullable ResourceLocation dim) {
        createStats$targetDimension = dim;
    }

    @Override
    public @Nullable AntennaTier createStats$getTargetAntennaTier() {
        return createStats$targetAntennaTier;
    }

    @Override
    public void createStats$setTargetAntennaTier(@Nullable AntennaTier tier) {
        createStats$targetAntennaTier = tier;
    }

    @Override
    public @Nullable ResourceLocation createStats$getTargetTypeId() {
        return createStats$targetTypeId;
    }

    @Override
    public void createStats$setTargetTypeId(@Nullable ResourceLocation id) {
        createStats$targetTypeId = id;
    }

    @Override
    public @Nullable BlockPos createStats$getStoredTargetPos() {
        return createStats$storedTargetPos;
    }

    /**
     * Unlike the other setters, this one also rewrites targetOffset at once; null leaves the
     * offset unchanged.
     */
    @Override
    public void createStats$setStoredTargetPos(@Nullable BlockPos pos) {
        createStats$storedTargetPos = pos;
        createStats$applyStoredTargetOffset();
    }

    /**
     * The offset is the stored position minus the link position, the inverse of
     * getBlockPos().offset(targetOffset).
     */
    @Unique
    private void createStats$applyStoredTargetOffset() {
        if (createStats$storedTargetPos == null) return;
        var blockEntity = (DisplayLinkBlockEntity) (Object) this;
        targetOffset = createStats$storedTargetPos.subtract(blockEntity.getBlockPos());
    }

    /**
     * Logs only when antenna debugging is enabled and at least 40 game ticks have passed since the
     * last line. Messages in between are dropped, not queued: after a line at tick 1000, nothing
     * more is logged before tick 1040.
     */
    @Unique
    private void createStats$debug(ServerLevel level, String message) {
        if (!DebugLogging.antennaDebugEnabled()) return;
        long now = level.getGameTime();
        if (now - createStats$lastDebugTick < 40) return;
        createStats$lastDebugTick = now;
        var blockEntity = (DisplayLinkBlockEntity) (Object) this;
        DebugLogging.antennaInfo(
            "[DL antenna BE@{}] {}",
            blockEntity.getBlockPos(),
            message
        );
    }
}
