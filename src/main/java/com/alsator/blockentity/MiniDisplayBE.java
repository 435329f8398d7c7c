/*
 * Shows live readings from a wall-mounted mini display that is either one block or a joined 2x1
 * pair. The RIGHT half defers to its LEFT partner, which acts as controller and owns settings,
 * link data and the last readout. Each server tick the controller reads the sources behind the
 * pair, or the metrics pushed to it through IAutoDataReceiver. It reduces them to an Evaluation,
 * copies that into the active fields, sets the ACTIVE block property and syncs clients when
 * anything changed. Linked data ages from LIVE to LINK_STALE to LINK_LOST, and the same NBT serves
 * as save data and client update payload.
 */
package com.alsator.blockentity;

import com.alsator.block.MiniDisplayBlock;
import com.alsator.data.MetricType;
import com.alsator.display.BattleCompactTargetHandler;
import com.alsator.renderer.MiniDisplayTextureManager;
import com.alsator.renderer.instrument.InstrumentRenderPrimitives;
import com.alsator.util.InstrumentSourceHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class MiniDisplayBE extends BlockEntity implements IAutoDataReceiver {
    /**
     * Linked data at most this many ticks old counts as LIVE. Between this and LINK_HOLD_TICKS it
     * shows as LINK_STALE, and beyond the hold evaluateLinked reports LINK_LOST.
     */
    private static final long LINK_TIMEOUT_TICKS = 60L;
    private static final long LINK_HOLD_TICKS = 100L;
    /**
     * Tolerance for float comparison in evaluateAndApply. For example, fill moving from 42.500 to
     * 42.505 differs by less than 0.01, so it only marks the block dirty and sends no client
     * update.
     */
    private static final float EPSILON = 0.01f;

    /**
     * Always an owned copy: setSettings and inheritStateFrom store copy() results, so the caller's
     * instance can change later without affecting this display.
     */
    private MiniDisplaySettings settings;
    /**
     * Latest linked metrics keyed by metric id, in insertion order. onAutoData upserts one key and
     * replaceAutoData replaces the whole set. registerOrUpdateSource clears it when the source
     * position or type changes. Only the controller's map is evaluated, and it is not saved to
     * NBT.
     */
    private final Map<String, InstrumentSourceHelper.MetricSample> linkedMetrics;
    @Nullable
    private SourceConfig linkedSource;
    /**
     * Counter for the string ids of new SourceConfig instances. It grows each time the linked
     * position changes and is saved, so ids keep rising across reloads.
     */
    private int nextAutoSourceIndex;
    /**
     * Game time of the last linked push or pull. It stays at Long.MIN_VALUE until then, and every
     * path that creates linkedSource also stamps this value.
     */
    private long lastLinkedDataTick;
    /**
     * The fields from here down hold the last applied Evaluation. They are what the getters
     * expose, what is saved and what clients receive. Their meaning depends on the source kind;
     * for battle sources see the slot mapping in evaluateBattle.
     */
    private DisplayState displayState;
    private InstrumentSourceHelper.SourceKind activeSourceKind;
    @Nullable
    private BlockPos activeSourcePos;
    private String activeSourceType;
    private float activeFillPercent;
    private float activeTotalItems;
    private float activeFluidAmount;
    private float activeFluidCapacity;
    private float activeStressPercent;
    private float activeStressUsed;
    private float activeStressCapacity;
    private float activeRpm;
    private boolean firstDetailPresent;
    private String firstDetailLabel;
    private float firstDetailValue;
    private boolean secondDetailPresent;
    private String secondDetailLabel;
    private float secondDetailValue;

    /**
     * Set once the segment check has run, once the block is no longer a MiniDisplayBlock, or once
     * retries run out. It is not saved, so every load repeats the check.
     */
    private boolean postLoadValidated = false;
    private int postLoadRetry = 0;
    private static final int POST_LOAD_RETRY_MAX = 20;

    /**
     * Defaults describe a display with no source. String fields start non-null so the getters and
     * saveAdditional never see null.
     */
    public MiniDisplayBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        this.settings = new MiniDisplaySettings();
        this.linkedMetrics = new LinkedHashMap<>();
        this.nextAutoSourceIndex = 1;
        this.lastLinkedDataTick = Long.MIN_VALUE;
        this.displayState = DisplayState.NO_SOURCE;
        this.activeSourceKind = InstrumentSourceHelper.SourceKind.NO_SOURCE;
        this.activeSourceType = "";
        this.firstDetailLabel = "";
        this.secondDetailLabel = "";
    }

    /**
     * Ticks the block entity on the server.
     *
     * <p>After load, the stored LEFT/RIGHT/SINGLE segment is re-checked against
     * {@link MiniDisplayBlock#computeSegment} once both neighbouring positions are
     * chunk-loaded, and patched if they differ. Afterwards, only the controller
     * evaluates its source and updates the display.</p>
     */
    public void tick() {
        // Only the server evaluates; clients receive the results through the update tag.
        if (level == null || level.isClientSide()) return;

        // One-time post-load adjacency re-validation (runs until both neighbours are loaded,
        // or until POST_LOAD_RETRY_MAX ticks have elapsed).
        if (!postLoadValidated) {
            runPostLoadSegmentValidation();
        }

        // A RIGHT half joined to a LEFT controller stops here. The controller evaluates once for
        // the pair, including the source behind the partner block.
        if (getControllerBE() != this) return;
        evaluateAndApply(level.getGameTime());
    }

    /**
     * Compares the stored SEGMENT with MiniDisplayBlock.computeSegment and writes the corrected
     * value. It waits until the chunks of both neighbours along the wall are loaded.
     */
    private void runPostLoadSegmentValidation() {
        if (level == null || level.isClientSide()) return;
        BlockState state = getBlockState();
        // The block was replaced, so there is nothing to check; mark it done so later ticks skip
        // this.
        if (!(state.getBlock() instanceof MiniDisplayBlock)) {
            postLoadValidated = true;
            return;
        }
        // The two positions beside this one, clockwise and counter-clockwise of the facing.
        // getPartnerPos and getControllerBE look at the same two positions.
        Direction facing = state.getValue(MiniDisplayBlock.FACING);
        BlockPos leftRelative  = worldPosition.relative(facing.getClockWise());
        BlockPos rightRelative = worldPosition.relative(facing.getClockWise().getOpposite());

        // Only validate once both neighbours are available in the loaded chunk.
        if (!level.hasChunkAt(leftRelative) || !level.hasChunkAt(rightRelative)) {
            // Retries 1 through 20 just return. On the 21st tick with an unloaded neighbour, the
            // flag is set and the segment is left unchecked for the rest of this load.
            if (++postLoadRetry > POST_LOAD_RETRY_MAX) {
                postLoadValidated = true; // give up after POST_LOAD_RETRY_MAX attempts
            }
            return;
        }

        MiniDisplayBlock.Segment stored  = state.getValue(MiniDisplayBlock.SEGMENT);
        MiniDisplayBlock.Segment correct = MiniDisplayBlock.computeSegment(level, worldPosition, state);
        // Writes the block only when the stored value differs, so a segment that is already
        // correct costs no block update.
        if (stored != correct) {
            // Correct the segment without disturbing other properties.
            level.setBlock(worldPosition, state.setValue(MiniDisplayBlock.SEGMENT, correct), 3);
            if (level.isClientSide()) {
                MiniDisplayTextureManager.disposeFor(worldPosition);
            }
        }
        postLoadValidated = true;
    }

    @Override
    public void setRemoved() {
        // On the client, frees the texture that MiniDisplayTextureManager holds for this position
        // once the block entity goes away.
        super.setRemoved();
        if (level != null && level.isClientSide()) {
            MiniDisplayTextureManager.disposeFor(worldPosition);
        }
    }

    /**
     * Returns this block's own settings object, not a copy. For a RIGHT half that defers,
     * setSettings writes only the controller, so this may not match what is shown.
     */
    public MiniDisplaySettings getSettings() {
        return settings;
    }

    /**
     * Always forwarded to the controller, so a pair shares one settings object. On the server it
     * stores a copy and, in LINKED mode, first reads the linked block entity directly so the
     * change shows without waiting for the next push. It then evaluates and syncs even if
     * evaluateAndApply found no change, because the settings themselves are part of the update
     * tag.
     */
    public void setSettings(MiniDisplaySettings settings) {
        MiniDisplayBE controller = getControllerBE();
        if (controller != this) {
            controller.setSettings(settings);
            return;
        }

        this.settings = settings.copy();
        // On the client, or without a level, it only stores the copy and marks dirty; the server
        // sends the authoritative state later.
        if (level == null || level.isClientSide()) {
            setChanged();
            return;
        }

        if (this.settings.getSourceMode() == MiniDisplaySettings.SourceMode.LINKED) {
            refreshLinkedSnapshot();
        }
        evaluateAndApply(level.getGameTime());
        syncToClient();
    }

    /**
     * Replaces the whole linked snapshot. The source is registered first because a change of
     * position or type clears the map. The map is then cleared and refilled, so keys missing from
     * the new snapshot disappear. Nothing is evaluated or synced here; the next controller tick
     * picks up the data.
     */
    public void replaceAutoData(BlockPos sourcePos, String sourceType, Map<String, InstrumentSourceHelper.MetricSample> metrics) {
        MiniDisplayBE controller = getControllerBE();
        if (controller != this) {
            controller.replaceAutoData(sourcePos, sourceType, metrics);
            return;
        }
        if (level == null || level.isClientSide()) return;
        registerOrUpdateSource(sourcePos, sourceType);
        linkedMetrics.clear();
        linkedMetrics.putAll(metrics);
        lastLinkedDataTick = level.getGameTime();
        setChanged();
    }

    /**
     * Reads this block's own settings, not the controller's.
     */
    public List<ItemStack> getTrackedFilterItems() {
        return settings.getTrackedFilterItems();
    }

    /**
     * Copies the full state of another display into this one. Settings and the linked source are
     * copied into new objects. The metric map entries and active values are copied over. The
     * post-load check flags are not copied. On the server a block update follows so clients get
     * the new state.
     */
    public void inheritStateFrom(MiniDisplayBE other) {
        if (other == this) return;

        this.settings = other.getSettings().copy();

        linkedMetrics.clear();
        linkedMetrics.putAll(other.linkedMetrics);
        // Saving and reloading through SourceConfig gives a separate instance, so the two displays
        // never share one mutable link config.
        this.linkedSource = other.linkedSource != null
                ? SourceConfig.load(other.linkedSource.save())
                : null;
        this.nextAutoSourceIndex = other.nextAutoSourceIndex;
        this.lastLinkedDataTick = other.lastLinkedDataTick;

        this.displayState = other.displayState;
        this.activeSourceKind = other.activeSourceKind;
        // immutable() makes sure this entity does not hold a mutable position object that the
        // other entity might change.
        this.activeSourcePos = other.activeSourcePos != null ? other.activeSourcePos.immutable() : null;
        this.activeSourceType = other.activeSourceType;
        this.activeFillPercent = other.activeFillPercent;
        this.activeTotalItems = other.activeTotalItems;
        this.activeFluidAmount = other.activeFluidAmount;
        this.activeFluidCapacity = other.activeFluidCapacity;
        this.activeStressPercent = other.activeStressPercent;
        this.activeStressUsed = other.activeStressUsed;
        this.activeStressCapacity = other.activeStressCapacity;
        this.activeRpm = other.activeRpm;
        this.firstDetailPresent = other.firstDetailPresent;
        this.firstDetailLabel = other.firstDetailLabel;
        this.firstDetailValue = other.firstDetailValue;
        this.secondDetailPresent = other.secondDetailPresent;
        this.secondDetailLabel = other.secondDetailLabel;
        this.secondDetailValue = other.secondDetailValue;

        setChanged();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * Only a RIGHT segment delegates. Its counter-clockwise neighbour must be a MiniDisplayBE
     * whose block is LEFT and has the same facing. Everything else is its own controller: SINGLE,
     * LEFT, a RIGHT whose partner is gone or mismatched, or no level. Since LEFT always returns
     * itself, delegation is one hop at most, so the forwarding methods cannot loop.
     */
    public MiniDisplayBE getControllerBE() {
        if (!(getBlockState().getBlock() instanceof MiniDisplayBlock)) return this;
        if (getBlockState().getValue(MiniDisplayBlock.SEGMENT) == MiniDisplayBlock.Segment.RIGHT && level != null) {
            Direction facing = getBlockState().getValue(MiniDisplayBlock.FACING);
            BlockPos leftPos = worldPosition.relative(facing.getCounterClockWise());
            if (level.getBlockEntity(leftPos) instanceof MiniDisplayBE leftBe
                    && leftBe.getBlockState().getBlock() instanceof MiniDisplayBlock
                    && leftBe.getBlockState().getValue(MiniDisplayBlock.SEGMENT) == MiniDisplayBlock.Segment.LEFT
                    && leftBe.getBlockState().getValue(MiniDisplayBlock.FACING) == facing) {
                return leftBe;
            }
        }
        return this;
    }

    public boolean isController() {
        return getControllerBE() == this;
    }

    public boolean isExpanded() {
        return getDisplayWidth() > 1;
    }

    /**
     * A LEFT or SINGLE block is 2 wide only when getPartnerPos confirms a matching RIGHT partner.
     * A RIGHT block asks its controller. For example, a LEFT block whose RIGHT partner was broken
     * gets null from getPartnerPos and reports 1.
     */
    public int getDisplayWidth() {
        if (!(getBlockState().getBlock() instanceof MiniDisplayBlock)) return 1;
        MiniDisplayBlock.Segment segment = getBlockState().getValue(MiniDisplayBlock.SEGMENT);
        if (segment == MiniDisplayBlock.Segment.RIGHT) {
            MiniDisplayBE controller = getControllerBE();
            // A RIGHT block with no valid LEFT controller reports itself as a single block.
            return controller != this ? controller.getDisplayWidth() : 1;
        }
        return getPartnerPos() != null ? 2 : 1;
    }

    public String getFootprintSummary() {
        return isExpanded() ? "Joined 2x1" : "Single";
    }

    public String getModeSummary() {
        return settings.getSourceMode() == MiniDisplaySettings.SourceMode.LOCAL ? "Local readout" : "Linked relay";
    }

    /**
     * In LOCAL mode this is always "Direct source". In LINKED mode the relay counts as active
     * while the state is LIVE or LINK_STALE, the same rule as isRelayActive.
     */
    public String getRelaySummary() {
        if (settings.getSourceMode() == MiniDisplaySettings.SourceMode.LOCAL) return "Direct source";
        return displayState == DisplayState.LIVE || displayState == DisplayState.LINK_STALE
                ? "Relay active" : "Relay waiting";
    }

    public boolean isRelayActive() {
        return settings.getSourceMode() == MiniDisplaySettings.SourceMode.LINKED
                && (displayState == DisplayState.LIVE || displayState == DisplayState.LINK_STALE);
    }

    /**
     * A LEFT block looks clockwise of its facing and a RIGHT block counter-clockwise. The
     * neighbour counts only if it is a MiniDisplayBlock with the same facing and the opposite
     * segment, so a half-broken pair gives null. SINGLE always gives null.
     */
    @Nullable
    public BlockPos getPartnerPos() {
        if (!(getBlockState().getBlock() instanceof MiniDisplayBlock) || level == null) return null;
        Direction facing = getBlockState().getValue(MiniDisplayBlock.FACING);
        MiniDisplayBlock.Segment segment = getBlockState().getValue(MiniDisplayBlock.SEGMENT);
        BlockPos partnerPos = switch (segment) {
            case LEFT -> worldPosition.relative(facing.getClockWise());
            case RIGHT -> worldPosition.relative(facing.getCounterClockWise());
            case SINGLE -> null;
        };
        if (partnerPos == null) return null;
        BlockState partnerState = level.getBlockState(partnerPos);
        if (!(partnerState.getBlock() instanceof MiniDisplayBlock)) return null;
        if (partnerState.getValue(MiniDisplayBlock.FACING) != facing) return null;
        // Only LEFT or RIGHT reach this point, since SINGLE returned above, so the opposite
        // segment is always the other of the two.
        MiniDisplayBlock.Segment expectedSegment = segment == MiniDisplayBlock.Segment.LEFT
                ? MiniDisplayBlock.Segment.RIGHT
                : MiniDisplayBlock.Segment.LEFT;
        return partnerState.getValue(MiniDisplayBlock.SEGMENT) == expectedSegment ? partnerPos : null;
    }

    public DisplayState getDisplayState() {
        return displayState;
    }

    public InstrumentSourceHelper.SourceKind getActiveSourceKind() {
        return activeSourceKind;
    }

    public String getActiveSourceType() {
        return activeSourceType;
    }

    public float getActiveFillPercent() {
        return activeFillPercent;
    }

    public float getActiveTotalItems() {
        return activeTotalItems;
    }

    public float getActiveFluidAmount() {
        return activeFluidAmount;
    }

    public float getActiveFluidCapacity() {
        return activeFluidCapacity;
    }

    public float getActiveStressPercent() {
        return activeStressPercent;
    }

    public float getActiveStressUsed() {
        return activeStressUsed;
    }

    public float getActiveStressCapacity() {
        return activeStressCapacity;
    }

    public float getActiveRpm() {
        return activeRpm;
    }

    public boolean hasFirstDetailRow() {
        return firstDetailPresent;
    }

    public String getFirstDetailLabel() {
        return firstDetailLabel;
    }

    public float getFirstDetailValue() {
        return firstDetailValue;
    }

    public boolean hasSecondDetailRow() {
        return secondDetailPresent;
    }

    public String getSecondDetailLabel() {
        return secondDetailLabel;
    }

    public float getSecondDetailValue() {
        return secondDetailValue;
    }

    /**
     * Takes a mode that may differ from the current setting. LOCAL reads the sources behind the
     * display right now. LINKED classifies the cached linked metrics without checking their age.
     */
    public InstrumentSourceHelper.SourceKind getPreviewSourceKind(MiniDisplaySettings.SourceMode mode) {
        if (mode == MiniDisplaySettings.SourceMode.LOCAL) {
            LocalPreview preview = resolveLocalPreview();
            if (preview == null) return InstrumentSourceHelper.SourceKind.NO_SOURCE;
            return preview.readout().sourceKind();
        }
        if (linkedSource == null) return InstrumentSourceHelper.SourceKind.NO_SOURCE;
        return InstrumentSourceHelper.classifyLinkedSource(linkedSource.getSourceType(), linkedMetrics);
    }

    /**
     * Same choice as getPreviewSourceKind, but returns the source type and its short position, or
     * a message when nothing is found.
     */
    public String getPreviewSourceSummary(MiniDisplaySettings.SourceMode mode) {
        if (mode == MiniDisplaySettings.SourceMode.LOCAL) {
            LocalPreview preview = resolveLocalPreview();
            if (preview == null) return "No adjacent source";
            return preview.readout().sourceType() + " @ " + preview.binding().pos().toShortString();
        }
        if (linkedSource == null) return "No linked source";
        return linkedSource.getSourceType() + " @ " + linkedSource.getSourcePos().toShortString();
    }

    /**
     * LINK_STALE reuses the live text with a suffix, so stale values stay readable. LINK_LOST and
     * the states without data show fixed messages.
     */
    public String getLiveSummary() {
        return switch (displayState) {
            case LIVE -> describeLiveValue();
            case LINK_STALE -> describeLiveValue() + " (stale)";
            case LINK_LOST -> "Linked source timed out";
            case NO_SOURCE -> settings.getSourceMode() == MiniDisplaySettings.SourceMode.LOCAL
                    ? "No adjacent source"
                    : "No linked source";
            case UNSUPPORTED -> "Unsupported source";
        };
    }

    /**
     * Battle sources are detected by their type string before the source kind is checked, and
     * their values sit in reused slots as described in evaluateBattle. For example, integrity 87.4
     * gives "Hull 87%". With 4 weapons and 3 ready, the text ends in "Ready 3/4". With no weapons
     * it shows the missing-block count as Breach.
     */
    private String describeLiveValue() {
        if (BattleCompactTargetHandler.isBattleSource(activeSourceType)) {
            String head = "Hull " + String.format("%.0f%%", activeFillPercent);
            String alert = "Alert " + BattleCompactTargetHandler.alertLabel(activeRpm);
            // For battle sources activeFluidCapacity holds the weapon count, so a positive value
            // means there are guns to report.
            if (activeFluidCapacity > 0.0f) {
                return head + " | " + alert + " | Ready " + String.format("%.0f/%.0f",
                        firstDetailValue, activeFluidCapacity);
            }
            return head + " | " + alert + " | Breach " + String.format("%.0f", secondDetailValue);
        }

        return switch (activeSourceKind) {
            case ITEM_STORAGE -> "Fill " + String.format("%.1f%%", activeFillPercent) + " | "
                    + String.format("%.0f", activeTotalItems) + " items";
            case FLUID_STORAGE, BOILER -> "Fill " + String.format("%.1f%%", activeFillPercent) + " | "
                    + MetricType.FLUID_MB.formatValue(activeFluidAmount);
            // For energy sources activeFluidAmount holds the stored FE, because
            // evaluateEnergyStorage puts it in that slot; it is formatted as energy, not fluid.
            case ENERGY_STORAGE, POWER_GRID -> "Energy " + String.format("%.1f%%", activeFillPercent) + " | "
                    + MetricType.ENERGY_FE.formatValue(activeFluidAmount);
            case KINETIC_STRESS -> "Stress " + String.format("%.1f%%", activeStressPercent) + " | "
                    + InstrumentRenderPrimitives.formatCompact(activeStressUsed) + " / "
                    + InstrumentRenderPrimitives.formatCompact(activeStressCapacity) + " SU";
            case KINETIC_SPEED -> "RPM " + InstrumentRenderPrimitives.formatCompact(Math.abs(activeRpm));
            // With no known kind, shows the raw source type, or a waiting message when no type has
            // arrived yet.
            case NO_SOURCE, UNKNOWN -> activeSourceType.isEmpty() ? "Waiting for data" : activeSourceType;
        };
    }

    /**
     * Chooses the evaluator by source mode and compares every field with the active copy, using
     * EPSILON for floats. A full block update is sent only when something changed; otherwise the
     * block is just marked dirty, so small drift is saved but not sent. hasRenderableData is
     * neither compared nor stored.
     */
    private void evaluateAndApply(long gameTime) {
        Evaluation evaluation = settings.getSourceMode() == MiniDisplaySettings.SourceMode.LOCAL
                ? evaluateLocal()
                : evaluateLinked(gameTime);

        boolean changed = displayState != evaluation.displayState()
                || activeSourceKind != evaluation.sourceKind()
                || !Objects.equals(activeSourcePos, evaluation.sourcePos())
                || !Objects.equals(activeSourceType, evaluation.sourceType())
                || Math.abs(activeFillPercent - evaluation.fillPercent()) > EPSILON
                || Math.abs(activeTotalItems - evaluation.totalItems()) > EPSILON
                || Math.abs(activeFluidAmount - evaluation.fluidAmount()) > EPSILON
                || Math.abs(activeFluidCapacity - evaluation.fluidCapacity()) > EPSILON
                || Math.abs(activeStressPercent - evaluation.stressPercent()) > EPSILON
                || Math.abs(activeStressUsed - evaluation.stressUsed()) > EPSILON
                || Math.abs(activeStressCapacity - evaluation.stressCapacity()) > EPSILON
                || Math.abs(activeRpm - evaluation.rpm()) > EPSILON
                || firstDetailPresent != evaluation.firstDetailPresent()
                || secondDetailPresent != evaluation.secondDetailPresent()
                || !Objects.equals(firstDetailLabel, evaluation.firstDetailLabel())
                || !Objects.equals(secondDetailLabel, evaluation.secondDetailLabel())
                || Math.abs(firstDetailValue - evaluation.firstDetailValue()) > EPSILON
                || Math.abs(secondDetailValue - evaluation.secondDetailValue()) > EPSILON;

        // Assigned every time; the comparison above only decides whether clients are told.
        this.displayState = evaluation.displayState();
        this.activeSourceKind = evaluation.sourceKind();
        this.activeSourcePos = evaluation.sourcePos();
        this.activeSourceType = evaluation.sourceType();
        this.activeFillPercent = evaluation.fillPercent();
        this.activeTotalItems = evaluation.totalItems();
        this.activeFluidAmount = evaluation.fluidAmount();
        this.activeFluidCapacity = evaluation.fluidCapacity();
        this.activeStressPercent = evaluation.stressPercent();
        this.activeStressUsed = evaluation.stressUsed();
        this.activeStressCapacity = evaluation.stressCapacity();
        this.activeRpm = evaluation.rpm();
        this.firstDetailPresent = evaluation.firstDetailPresent();
        this.firstDetailLabel = evaluation.firstDetailLabel();
        this.firstDetailValue = evaluation.firstDetailValue();
        this.secondDetailPresent = evaluation.secondDetailPresent();
        this.secondDetailLabel = evaluation.secondDetailLabel();
        this.secondDetailValue = evaluation.secondDetailValue();

        // Runs on every evaluation, so the ACTIVE property always follows the newly applied
        // displayState.
        updateBlockState();
        if (changed) {
            syncToClient();
        } else {
            setChanged();
        }
    }

    /**
     * Tries this block's position first, then the partner's, and returns the first evaluation with
     * data to show. Otherwise it returns the first one that at least found a real source kind. For
     * example, if this side faces an unrecognised block and the partner side faces a tank
     * reporting fill, the tank wins. If the partner side has nothing, the unrecognised block's
     * UNSUPPORTED result is returned.
     */
    private Evaluation evaluateLocal() {
        List<InstrumentSourceHelper.LocalBinding> bindings = resolveLocalBindings();
        if (bindings.isEmpty()) {
            return Evaluation.empty(DisplayState.NO_SOURCE, InstrumentSourceHelper.SourceKind.NO_SOURCE, null, "");
        }

        // Despite its name, this holds the first evaluation that had no data to show but came from
        // a real source kind. It is the fallback when no binding has data.
        Evaluation firstRenderable = null;
        for (InstrumentSourceHelper.LocalBinding binding : bindings) {
            InstrumentSourceHelper.SourceReadout readout = InstrumentSourceHelper.readSource(
                    binding.blockEntity(),
                    binding.accessFace(),
                    settings.getTrackedFilterItems()
            );
            Evaluation evaluation = buildEvaluation(
                    DisplayState.LIVE,
                    readout.sourceKind(),
                    binding.pos(),
                    readout.sourceType(),
                    readout.metrics()
            );
            if (evaluation.hasRenderableData()) {
                return evaluation;
            }
            if (firstRenderable == null && readout.sourceKind() != InstrumentSourceHelper.SourceKind.NO_SOURCE) {
                firstRenderable = evaluation;
            }
        }

        return firstRenderable != null
                ? firstRenderable
                : Evaluation.empty(DisplayState.NO_SOURCE, InstrumentSourceHelper.SourceKind.NO_SOURCE, null, "");
    }

    /**
     * Chooses a tier from age = gameTime minus the last push. With a push at tick 1000: ages up to
     * 60 (tick 1060) give LIVE, ticks 1061 to 1100 give LINK_STALE from the cached metrics, and
     * after 1100 LINK_LOST with zeroed values. Within the hold window, if the metrics give nothing
     * to show, the last applied readout is reused.
     */
    private Evaluation evaluateLinked(long gameTime) {
        if (linkedSource == null) {
            return Evaluation.empty(DisplayState.NO_SOURCE, InstrumentSourceHelper.SourceKind.NO_SOURCE, null, "");
        }

        BlockPos sourcePos = linkedSource.getSourcePos();
        String sourceType = linkedSource.getSourceType();
        // Classified before the age checks, so even the LINK_LOST result can name the kind of the
        // source.
        InstrumentSourceHelper.SourceKind sourceKind = InstrumentSourceHelper.classifyLinkedSource(sourceType, linkedMetrics);
        long age = lastLinkedDataTick == Long.MIN_VALUE ? Long.MAX_VALUE : gameTime - lastLinkedDataTick;

        if (!linkedMetrics.isEmpty() && age <= LINK_TIMEOUT_TICKS) {
            Evaluation live = buildEvaluation(
                    DisplayState.LIVE,
                    sourceKind,
                    sourcePos,
                    sourceType,
                    linkedMetrics
            );
            if (live.hasRenderableData()) {
                return live;
            }
        } else if (!linkedMetrics.isEmpty() && age <= LINK_HOLD_TICKS) {
            Evaluation stale = buildEvaluation(
                    DisplayState.LINK_STALE,
                    sourceKind,
                    sourcePos,
                    sourceType,
                    linkedMetrics
            );
            if (stale.hasRenderableData()) {
                return stale;
            }
        }

        // Keeps the last good readout on screen as LINK_STALE, for example when the newest push
        // held no usable metrics. Active kind, position and type are preferred, with the link
        // config filling any that are unset.
        if (age <= LINK_HOLD_TICKS && hasRenderableState()) {
            return new Evaluation(
                    DisplayState.LINK_STALE,
                    activeSourceKind != InstrumentSourceHelper.SourceKind.NO_SOURCE ? activeSourceKind : sourceKind,
                    activeSourcePos != null ? activeSourcePos : sourcePos,
                    !activeSourceType.isEmpty() ? activeSourceType : sourceType,
                    activeFillPercent,
                    activeTotalItems,
                    activeFluidAmount,
                    activeFluidCapacity,
                    activeStressPercent,
                    activeStressUsed,
                    activeStressCapacity,
                    activeRpm,
                    firstDetailPresent,
                    firstDetailLabel,
                    firstDetailValue,
                    secondDetailPresent,
                    secondDetailLabel,
                    secondDetailValue,
                    true
            );
        }

        // Values are zeroed and there is no data to show, so updateBlockState unlights the
        // display. Kind, position and type are kept so the summaries can still name the source.
        return Evaluation.empty(DisplayState.LINK_LOST, sourceKind, sourcePos, sourceType);
    }

    /**
     * Dispatches on the source kind. Each typed evaluator returns UNSUPPORTED when asked for LIVE
     * and none of its key metrics exist. UNKNOWN kinds are tried as battle sources first.
     * Otherwise an empty map gives UNSUPPORTED, and a non-empty one gives an empty result in the
     * requested state, which both callers treat as a miss.
     */
    private Evaluation buildEvaluation(
            DisplayState state,
            InstrumentSourceHelper.SourceKind sourceKind,
            @Nullable BlockPos sourcePos,
            String sourceType,
            Map<String, InstrumentSourceHelper.MetricSample> metrics
    ) {
        return switch (sourceKind) {
            case ITEM_STORAGE -> evaluateItemStorage(state, sourceKind, sourcePos, sourceType, metrics);
            case FLUID_STORAGE, BOILER -> evaluateFluidStorage(state, sourceKind, sourcePos, sourceType, metrics);
            case ENERGY_STORAGE, POWER_GRID -> evaluateEnergyStorage(state, sourceKind, sourcePos, sourceType, metrics);
            case KINETIC_STRESS -> evaluateKineticStress(state, sourceKind, sourcePos, sourceType, metrics);
            case KINETIC_SPEED -> evaluateKineticSpeed(state, sourceKind, sourcePos, sourceType, metrics);
            case NO_SOURCE -> Evaluation.empty(DisplayState.NO_SOURCE, sourceKind, sourcePos, sourceType);
            case UNKNOWN -> isBattleLinkedSource(sourceType, metrics)
                    ? evaluateBattle(state, sourceKind, sourcePos, sourceType, metrics)
                    : (metrics.isEmpty()
                    ? Evaluation.empty(DisplayState.UNSUPPORTED, sourceKind, sourcePos, sourceType)
                    : Evaluation.empty(state, sourceKind, sourcePos, sourceType));
        };
    }

    /**
     * Both must hold: the type string is recognised as a battle source and the map contains battle
     * metrics.
     */
    private boolean isBattleLinkedSource(String sourceType, Map<String, InstrumentSourceHelper.MetricSample> metrics) {
        return BattleCompactTargetHandler.isBattleSource(sourceType)
                && BattleCompactTargetHandler.hasBattleMetrics(metrics);
    }

    /**
     * Reuses the generic slots: fillPercent holds integrity, totalItems observers, fluidAmount
     * missing blocks, fluidCapacity weapon count, stressPercent readiness and rpm the alert value.
     * describeLiveValue reads the same slots, so a change on one side needs the matching change on
     * the other.
     */
    private Evaluation evaluateBattle(
            DisplayState state,
            InstrumentSourceHelper.SourceKind sourceKind,
            @Nullable BlockPos sourcePos,
            String sourceType,
            Map<String, InstrumentSourceHelper.MetricSample> metrics
    ) {
        InstrumentSourceHelper.MetricSample integrity = sample(metrics, "battle_integrity_pct");
        InstrumentSourceHelper.MetricSample alert = sample(metrics, "battle_alert_pct");
        InstrumentSourceHelper.MetricSample readyPct = sample(metrics, "battle_ready_pct");
        InstrumentSourceHelper.MetricSample observers = sample(metrics, "battle_observer_count");
        InstrumentSourceHelper.MetricSample weapons = sample(metrics, "battle_weapon_count");
        InstrumentSourceHelper.MetricSample readyWeapons = sample(metrics, "battle_ready_weapons");
        InstrumentSourceHelper.MetricSample missing = sample(metrics, "battle_missing_blocks");
        InstrumentSourceHelper.MetricSample rebuild = sample(metrics, "battle_rebuild_blocks");
        // Readiness and weapon counts alone are not enough; at least one of these five metrics
        // must be present.
        boolean hasPayload = integrity != null || alert != null || observers != null
                || missing != null || rebuild != null;

        if (!hasPayload) {
            // Only a LIVE request becomes UNSUPPORTED; a LINK_STALE request keeps its state. Every
            // evaluator below follows the same pattern.
            return Evaluation.empty(state == DisplayState.LIVE ? DisplayState.UNSUPPORTED : state,
                    sourceKind, sourcePos, sourceType);
        }

        float weaponCount = weapons != null ? weapons.value() : 0.0f;
        float readyWeaponCount = readyWeapons != null ? readyWeapons.value() : 0.0f;
        // Without an explicit readiness metric it is derived. For example, 4 weapons with 3 ready
        // gives 3 * 100 / 4 = 75. With no weapons it is 100, which also avoids dividing by zero.
        float readinessPct = readyPct != null
                ? readyPct.value()
                : (weaponCount > 0.0f ? readyWeaponCount * 100.0f / weaponCount : 100.0f);
        // The first detail row shows ready guns when there are weapons, otherwise the observer
        // count. The second row always shows breaches.
        String firstLabel = weaponCount > 0.0f ? "Ready Guns" : "Observers";
        float firstValue = weaponCount > 0.0f ? readyWeaponCount : (observers != null ? observers.value() : 0.0f);

        return new Evaluation(
                state,
                sourceKind,
                sourcePos,
                sourceType,
                integrity != null ? integrity.value() : 0.0f,
                observers != null ? observers.value() : 0.0f,
                missing != null ? missing.value() : 0.0f,
                weaponCount,
                readinessPct,
                0.0f,
                0.0f,
                alert != null ? alert.value() : 0.0f,
                true,
                firstLabel,
                firstValue,
                true,
                "Breaches",
                missing != null ? missing.value() : 0.0f,
                true
        );
    }

    /**
     * Fill comes from fill_pct, else tank_fill. Total items is taken only if its type is
     * ITEM_COUNT, trying total_items before stock_level. Up to two item rows from resolveItemRows
     * become the detail rows. Item rows alone are enough to count as data.
     */
    private Evaluation evaluateItemStorage(
            DisplayState state,
            InstrumentSourceHelper.SourceKind sourceKind,
            @Nullable BlockPos sourcePos,
            String sourceType,
            Map<String, InstrumentSourceHelper.MetricSample> metrics
    ) {
        InstrumentSourceHelper.MetricSample fill = sample(metrics, "fill_pct", "tank_fill");
        InstrumentSourceHelper.MetricSample totalItems = sampleOfType(metrics, MetricType.ITEM_COUNT, "total_items", "stock_level");
        List<ItemRow> selectedItems = resolveItemRows(metrics);
        boolean hasPayload = fill != null || totalItems != null || !selectedItems.isEmpty();
        if (!hasPayload) {
            return Evaluation.empty(state == DisplayState.LIVE ? DisplayState.UNSUPPORTED : state, sourceKind, sourcePos, sourceType);
        }

        return new Evaluation(
                state,
                sourceKind,
                sourcePos,
                sourceType,
                fill != null ? fill.value() : 0.0f,
                totalItems != null ? totalItems.value() : 0.0f,
                0.0f,
                0.0f,
                0.0f,
                0.0f,
                0.0f,
                0.0f,
                selectedItems.size() > 0,
                selectedItems.size() > 0 ? selectedItems.get(0).label() : "",
                selectedItems.size() > 0 ? selectedItems.get(0).value() : 0.0f,
                selectedItems.size() > 1,
                selectedItems.size() > 1 ? selectedItems.get(1).label() : "",
                selectedItems.size() > 1 ? selectedItems.get(1).value() : 0.0f,
                true
        );
    }

    private Evaluation evaluateFluidStorage(
            DisplayState state,
            InstrumentSourceHelper.SourceKind sourceKind,
            @Nullable BlockPos sourcePos,
            String sourceType,
            Map<String, InstrumentSourceHelper.MetricSample> metrics
    ) {
        // Boiler gauge takes priority over the generic fill ids. Amount and capacity are taken
        // only if their type is FLUID_MB. Heat, when present, becomes the first detail row with
        // its own label.
        InstrumentSourceHelper.MetricSample gauge = sample(metrics, "boiler_gauge", "fill_pct", "tank_fill");
        InstrumentSourceHelper.MetricSample amount = sampleOfType(metrics, MetricType.FLUID_MB, "fluid_amount", "stock_level");
        InstrumentSourceHelper.MetricSample capacity = sampleOfType(metrics, MetricType.FLUID_MB, "tank_capacity", "stock_capacity");
        InstrumentSourceHelper.MetricSample heat = sample(metrics, "heat_pct", "heat_level");
        // Capacity alone is not enough to show anything.
        boolean hasPayload = gauge != null || amount != null || heat != null;
        if (!hasPayload) {
            return Evaluation.empty(state == DisplayState.LIVE ? DisplayState.UNSUPPORTED : state, sourceKind, sourcePos, sourceType);
        }

        return new Evaluation(
                state,
                sourceKind,
                sourcePos,
                sourceType,
                gauge != null ? gauge.value() : 0.0f,
                0.0f,
                amount != null ? amount.value() : 0.0f,
                capacity != null ? capacity.value() : 0.0f,
                0.0f,
                0.0f,
                0.0f,
                0.0f,
                heat != null,
                heat != null ? heat.label() : "",
                heat != null ? heat.value() : 0.0f,
                false,
                "",
                0.0f,
                true
        );
    }

    /**
     * Reads fill, stored and capacity energy, a transfer rate and a connector count. The rate
     * tries net, then output, then input, and is taken only if its type is ENERGY_FE_PER_TICK.
     * Rate and connectors fill the two detail rows with their own labels.
     */
    private Evaluation evaluateEnergyStorage(
            DisplayState state,
            InstrumentSourceHelper.SourceKind sourceKind,
            @Nullable BlockPos sourcePos,
            String sourceType,
            Map<String, InstrumentSourceHelper.MetricSample> metrics
    ) {
        InstrumentSourceHelper.MetricSample fill = sample(metrics, "energy_fill_pct", "fill_pct");
        InstrumentSourceHelper.MetricSample stored = sampleOfType(metrics, MetricType.ENERGY_FE, "energy_stored");
        InstrumentSourceHelper.MetricSample capacity = sampleOfType(metrics, MetricType.ENERGY_FE, "energy_capacity");
        InstrumentSourceHelper.MetricSample rate = sampleOfType(metrics, MetricType.ENERGY_FE_PER_TICK, "energy_net_rate", "energy_output_rate", "energy_input_rate");
        InstrumentSourceHelper.MetricSample connectors = sample(metrics, "connector_count");
        boolean hasPayload = fill != null || stored != null || capacity != null || rate != null || connectors != null;
        if (!hasPayload) {
            return Evaluation.empty(state == DisplayState.LIVE ? DisplayState.UNSUPPORTED : state, sourceKind, sourcePos, sourceType);
        }

        // An explicit fill metric wins. Otherwise it is derived: stored 25000 with capacity 100000
        // gives 25000 * 100 / 100000 = 25.0. A missing or zero capacity gives 0 instead of
        // dividing by zero.
        float fillPct = fill != null
                ? fill.value()
                : (stored != null && capacity != null && capacity.value() > 0.0f
                ? stored.value() * 100.0f / capacity.value() : 0.0f);

        return new Evaluation(
                state,
                sourceKind,
                sourcePos,
                sourceType,
                fillPct,
                0.0f,
                stored != null ? stored.value() : 0.0f,
                capacity != null ? capacity.value() : 0.0f,
                0.0f,
                0.0f,
                0.0f,
                0.0f,
                rate != null,
                rate != null ? rate.label() : "",
                rate != null ? rate.value() : 0.0f,
                connectors != null,
                connectors != null ? connectors.label() : "",
                connectors != null ? connectors.value() : 0.0f,
                true
        );
    }

    /**
     * Passes the stress values through unchanged; no percent is computed from used and capacity,
     * so a missing stress_pct shows as 0. Speed prefers abs_rpm and is stored as an absolute
     * value, which drops the direction sign.
     */
    private Evaluation evaluateKineticStress(
            DisplayState state,
            InstrumentSourceHelper.SourceKind sourceKind,
            @Nullable BlockPos sourcePos,
            String sourceType,
            Map<String, InstrumentSourceHelper.MetricSample> metrics
    ) {
        InstrumentSourceHelper.MetricSample stressPercent = sample(metrics, "stress_pct");
        InstrumentSourceHelper.MetricSample stressUsed = sample(metrics, "stress_su");
        InstrumentSourceHelper.MetricSample stressCapacity = sample(metrics, "capacity_su");
        InstrumentSourceHelper.MetricSample speed = sample(metrics, "abs_rpm", "rpm");
        boolean hasPayload = stressPercent != null || stressUsed != null || stressCapacity != null || speed != null;
        if (!hasPayload) {
            return Evaluation.empty(state == DisplayState.LIVE ? DisplayState.UNSUPPORTED : state, sourceKind, sourcePos, sourceType);
        }

        return new Evaluation(
                state,
                sourceKind,
                sourcePos,
                sourceType,
                0.0f,
                0.0f,
                0.0f,
                0.0f,
                stressPercent != null ? stressPercent.value() : 0.0f,
                stressUsed != null ? stressUsed.value() : 0.0f,
                stressCapacity != null ? stressCapacity.value() : 0.0f,
                speed != null ? Math.abs(speed.value()) : 0.0f,
                false,
                "",
                0.0f,
                false,
                "",
                0.0f,
                true
        );
    }

    /**
     * Needs only a speed metric. Its absolute value goes into the rpm slot and every other slot
     * stays zero.
     */
    private Evaluation evaluateKineticSpeed(
            DisplayState state,
            InstrumentSourceHelper.SourceKind sourceKind,
            @Nullable BlockPos sourcePos,
            String sourceType,
            Map<String, InstrumentSourceHelper.MetricSample> metrics
    ) {
        InstrumentSourceHelper.MetricSample speed = sample(metrics, "abs_rpm", "rpm");
        if (speed == null) {
            return Evaluation.empty(state == DisplayState.LIVE ? DisplayState.UNSUPPORTED : state, sourceKind, sourcePos, sourceType);
        }

        return new Evaluation(
                state,
                sourceKind,
                sourcePos,
                sourceType,
                0.0f,
                0.0f,
                0.0f,
                0.0f,
                0.0f,
                0.0f,
                0.0f,
                Math.abs(speed.value()),
                false,
                "",
                0.0f,
                false,
                "",
                0.0f,
                true
        );
    }

    /**
     * Checks the last applied displayState, because the hasRenderableData flag of earlier
     * evaluations is not kept.
     */
    private boolean hasRenderableState() {
        return displayState == DisplayState.LIVE || displayState == DisplayState.LINK_STALE;
    }

    /**
     * Returns nothing unless the detail mode is SELECTED_ITEMS. Otherwise it picks up to two rows.
     * Tracked filter items come first, in filter order; an item the source does not report gets a
     * zero row labelled with its hover name. The largest remaining counts fill any free slot.
     * Example: filters [iron], source reports only cobble 500 and dirt 200, giving iron 0, then
     * cobble 500.
     */
    private List<ItemRow> resolveItemRows(Map<String, InstrumentSourceHelper.MetricSample> metrics) {
        if (settings.getStorageDetailMode() != MiniDisplaySettings.StorageDetailMode.SELECTED_ITEMS) {
            return List.of();
        }

        Map<String, ItemRow> itemRows = new LinkedHashMap<>();
        for (InstrumentSourceHelper.MetricSample sample : metrics.values()) {
            // Only samples whose id starts with item_ and whose type is ITEM_COUNT count as item
            // rows; item_capacity is the store's capacity, not an item.
            if (sample.metricId().startsWith("item_") && !sample.metricId().equals("item_capacity")
                    && sample.type() == MetricType.ITEM_COUNT) {
                itemRows.put(sample.metricId(), new ItemRow(sample.metricId(), sample.label(), sample.value()));
            }
        }

        List<ItemRow> sortedRows = new ArrayList<>(itemRows.values());
        // Sorted by count, largest first; equal counts are ordered by label, ignoring case.
        sortedRows.sort((left, right) -> {
            int compare = Float.compare(right.value(), left.value());
            if (compare != 0) return compare;
            return left.label().compareToIgnoreCase(right.label());
        });

        List<ItemRow> selected = new ArrayList<>(2);
        List<ItemStack> trackedFilterItems = settings.getTrackedFilterItems();
        List<String> usedMetricIds = new ArrayList<>(2);
        for (ItemStack trackedStack : trackedFilterItems) {
            if (trackedStack.isEmpty()) continue;
            String metricId = InstrumentSourceHelper.metricIdForItem(trackedStack);
            // Skips items with no metric id, and repeats of the same item in the filter list, so
            // one item never takes both rows.
            if (metricId.isEmpty() || usedMetricIds.contains(metricId)) continue;
            usedMetricIds.add(metricId);
            ItemRow row = itemRows.get(metricId);
            selected.add(row != null
                    ? row
                    : new ItemRow(metricId, trackedStack.getHoverName().getString(), 0.0f));
            // With two tracked items the sorted list is never consulted.
            if (selected.size() >= 2) {
                return selected;
            }
        }

        for (ItemRow row : sortedRows) {
            // Skips rows already placed through the filter, so no item appears twice.
            if (usedMetricIds.contains(row.metricId())) continue;
            selected.add(row);
            if (selected.size() >= 2) break;
        }
        return selected;
    }

    /**
     * Returns the first id found in the map, whatever its type; the order of the ids sets the
     * priority.
     */
    @Nullable
    private InstrumentSourceHelper.MetricSample sample(Map<String, InstrumentSourceHelper.MetricSample> metrics, String... ids) {
        for (String id : ids) {
            InstrumentSourceHelper.MetricSample sample = metrics.get(id);
            if (sample != null) return sample;
        }
        return null;
    }

    /**
     * Like sample, but an id whose type does not match is skipped and the next id is tried. For
     * example, a stock_level typed FLUID_MB is ignored when looking for ITEM_COUNT.
     */
    @Nullable
    private InstrumentSourceHelper.MetricSample sampleOfType(
            Map<String, InstrumentSourceHelper.MetricSample> metrics,
            MetricType type,
            String... ids
    ) {
        for (String id : ids) {
            InstrumentSourceHelper.MetricSample sample = metrics.get(id);
            if (sample != null && sample.type() == type) return sample;
        }
        return null;
    }

    private record ItemRow(String metricId, String label, float value) {}

    @Nullable
    private InstrumentSourceHelper.LocalBinding resolveLocalBinding() {
        List<InstrumentSourceHelper.LocalBinding> bindings = resolveLocalBindings();
        return bindings.isEmpty() ? null : bindings.get(0);
    }

    /**
     * This block's own position comes first and the partner's second, so in a pair the source
     * behind this block has priority. The list never holds more than two entries.
     */
    private List<InstrumentSourceHelper.LocalBinding> resolveLocalBindings() {
        List<InstrumentSourceHelper.LocalBinding> bindings = new ArrayList<>(2);

        InstrumentSourceHelper.LocalBinding selfBinding = resolveLocalBindingAt(worldPosition);
        if (selfBinding != null) {
            bindings.add(selfBinding);
        }

        BlockPos partnerPos = getPartnerPos();
        if (partnerPos != null) {
            InstrumentSourceHelper.LocalBinding partnerBinding = resolveLocalBindingAt(partnerPos);
            if (partnerBinding != null) {
                bindings.add(partnerBinding);
            }
        }

        return bindings;
    }

    /**
     * Uses this block's facing even for the partner position. getPartnerPos only accepts a partner
     * with the same facing. Returns null without a level or after the block was replaced.
     */
    @Nullable
    private InstrumentSourceHelper.LocalBinding resolveLocalBindingAt(BlockPos blockPos) {
        if (level == null || !(getBlockState().getBlock() instanceof MiniDisplayBlock)) return null;
        Direction facing = getBlockState().getValue(MiniDisplayBlock.FACING);
        return InstrumentSourceHelper.resolveWallMountedBinding(level, blockPos, facing);
    }

    /**
     * Returns the first binding with a recognised source kind, whether or not it has data to show.
     * evaluateLocal instead prefers bindings that do have data.
     */
    @Nullable
    private LocalPreview resolveLocalPreview() {
        for (InstrumentSourceHelper.LocalBinding binding : resolveLocalBindings()) {
            InstrumentSourceHelper.SourceReadout readout = InstrumentSourceHelper.readSource(binding.blockEntity(), binding.accessFace(), settings.getTrackedFilterItems());
            if (readout.sourceKind() != InstrumentSourceHelper.SourceKind.NO_SOURCE) {
                return new LocalPreview(binding, readout);
            }
        }
        return null;
    }

    /**
     * Reads the linked block entity directly, with no access face, and feeds the result through
     * replaceAutoData as if it had been pushed. That also resets the age used by evaluateLinked.
     */
    private void refreshLinkedSnapshot() {
        MiniDisplayBE controller = getControllerBE();
        if (controller != this) {
            controller.refreshLinkedSnapshot();
            return;
        }
        if (level == null || level.isClientSide() || linkedSource == null) return;

        BlockEntity linkedBe = level.getBlockEntity(linkedSource.getSourcePos());
        // Does nothing if the block entity at the linked position is missing or does not support
        // this compact read.
        if (linkedBe == null || !InstrumentSourceHelper.supportsCompactAutoRead(linkedBe)) return;

        InstrumentSourceHelper.SourceReadout readout = InstrumentSourceHelper.readSource(linkedBe, null, settings.getTrackedFilterItems());
        replaceAutoData(linkedSource.getSourcePos(), readout.sourceType(), readout.metrics());
    }

    private void updateBlockState() {
        if (level == null || level.isClientSide()) return;
        if (!getBlockState().hasProperty(MiniDisplayBlock.ACTIVE)) return;

        // The display lights only when the setting allows it and the state is LIVE or LINK_STALE.
        // Both halves of a pair get the same value.
        boolean lit = settings.isLit() && (displayState == DisplayState.LIVE || displayState == DisplayState.LINK_STALE);
        applyActiveState(worldPosition, lit);

        BlockPos partnerPos = getPartnerPos();
        if (partnerPos != null) {
            applyActiveState(partnerPos, lit);
        }
    }

    /**
     * Called only from updateBlockState, after its level check.
     */
    private void applyActiveState(BlockPos blockPos, boolean lit) {
        BlockState state = level.getBlockState(blockPos);
        if (!(state.getBlock() instanceof MiniDisplayBlock) || !state.hasProperty(MiniDisplayBlock.ACTIVE)) return;
        // Skips the write when the property already matches, so evaluating every tick does not
        // cause a block update every tick.
        if (state.getValue(MiniDisplayBlock.ACTIVE) == lit) return;
        level.setBlock(blockPos, state.setValue(MiniDisplayBlock.ACTIVE, lit), Block.UPDATE_ALL);
    }

    /**
     * Marks the block dirty and asks the level to send a block update, which carries
     * getUpdateTag's contents to clients.
     */
    private void syncToClient() {
        setChanged();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    @Override
    public void onAutoData(BlockPos pos, String sourceType, String key, String label, float value, MetricType type) {
        MiniDisplayBE controller = getControllerBE();
        if (controller != this) {
            controller.onAutoData(pos, sourceType, key, label, value, type);
            return;
        }
        if (level == null || level.isClientSide()) return;
        registerOrUpdateSource(pos, sourceType);
        linkedMetrics.put(key, new InstrumentSourceHelper.MetricSample(key, label, value, type));
        lastLinkedDataTick = level.getGameTime();
        setChanged();
    }

    @Override
    public void setSourceType(String sourceType) {
        MiniDisplayBE controller = getControllerBE();
        if (controller != this) {
            controller.setSourceType(sourceType);
            return;
        }
        if (linkedSource != null) {
            linkedSource.setSourceType(sourceType);
        }
    }

    @Override
    public SourceConfig registerOrUpdateSource(BlockPos pos, String sourceType) {
        MiniDisplayBE controller = getControllerBE();
        if (controller != this) {
            return controller.registerOrUpdateSource(pos, sourceType);
        }

        // Without a level the ticks are stamped as 0.
        long gameTime = level != null ? level.getGameTime() : 0L;
        if (linkedSource == null || !linkedSource.getSourcePos().equals(pos)) {
            linkedSource = new SourceConfig(String.valueOf(nextAutoSourceIndex++), pos, sourceType);
            linkedSource.setFirstConnectTick(gameTime);
            linkedMetrics.clear();
        } else {
            if (!Objects.equals(linkedSource.getSourceType(), sourceType)) {
                linkedMetrics.clear();
            }
            linkedSource.setSourceType(sourceType);
            linkedSource.setSourcePos(pos);
        }
        linkedSource.setLastDataTick(gameTime);
        return linkedSource;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Settings", settings.save(registries));
        if (linkedSource != null) {
            tag.put("LinkedSource", linkedSource.save());
        }
        tag.putInt("NextAutoSourceIndex", nextAutoSourceIndex);
        tag.putLong("LastLinkedDataTick", lastLinkedDataTick);
        tag.putString("DisplayState", displayState.name());
        tag.putString("ActiveSourceKind", activeSourceKind.name());
        if (activeSourcePos != null) {
            // Written only when set; loadAdditional turns a missing key back into null.
            tag.putLong("ActiveSourcePos", activeSourcePos.asLong());
        }
        tag.putString("ActiveSourceType", activeSourceType);
        tag.putFloat("ActiveFillPercent", activeFillPercent);
        tag.putFloat("ActiveTotalItems", activeTotalItems);
        tag.putFloat("ActiveFluidAmount", activeFluidAmount);
        tag.putFloat("ActiveFluidCapacity", activeFluidCapacity);
        tag.putFloat("ActiveStressPercent", activeStressPercent);
        tag.putFloat("ActiveStressUsed", activeStressUsed);
        tag.putFloat("ActiveStressCapacity", activeStressCapacity);
        tag.putFloat("ActiveRpm", activeRpm);
        tag.putBoolean("FirstDetailPresent", firstDetailPresent);
        tag.putString("FirstDetailLabel", firstDetailLabel);
        tag.putFloat("FirstDetailValue", firstDetailValue);
        tag.putBoolean("SecondDetailPresent", secondDetailPresent);
        tag.putString("SecondDetailLabel", secondDetailLabel);
        tag.putFloat("SecondDetailValue", secondDetailValue);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        settings = tag.contains("Settings")
                ? MiniDisplaySettings.load(tag.getCompound("Settings"), registries)
                : new MiniDisplaySettings();
        linkedSource = tag.contains("LinkedSource")
                ? SourceConfig.load(tag.getCompound("LinkedSource"))
                : null;
        nextAutoSourceIndex = tag.contains("NextAutoSourceIndex") ? tag.getInt("NextAutoSourceIndex") : 1;
        lastLinkedDataTick = tag.contains("LastLinkedDataTick") ? tag.getLong("LastLinkedDataTick") : Long.MIN_VALUE;

        // valueOf throws on a missing or unrecognised name, and the catch falls back to NO_SOURCE
        // instead of failing the load.
        try {
            displayState = DisplayState.valueOf(tag.getString("DisplayState"));
        } catch (Exception e) {
            displayState = DisplayState.NO_SOURCE;
        }
        try {
            activeSourceKind = InstrumentSourceHelper.SourceKind.valueOf(tag.getString("ActiveSourceKind"));
        } catch (Exception e) {
            activeSourceKind = InstrumentSourceHelper.SourceKind.NO_SOURCE;
        }
        activeSourcePos = tag.contains("ActiveSourcePos") ? BlockPos.of(tag.getLong("ActiveSourcePos")) : null;
        activeSourceType = tag.getString("ActiveSourceType");
        activeFillPercent = tag.getFloat("ActiveFillPercent");
        activeTotalItems = tag.getFloat("ActiveTotalItems");
        activeFluidAmount = tag.getFloat("ActiveFluidAmount");
        activeFluidCapacity = tag.getFloat("ActiveFluidCapacity");
        activeStressPercent = tag.getFloat("ActiveStressPercent");
        activeStressUsed = tag.getFloat("ActiveStressUsed");
        activeStressCapacity = tag.getFloat("ActiveStressCapacity");
        activeRpm = tag.getFloat("ActiveRpm");
        firstDetailPresent = tag.getBoolean("FirstDetailPresent");
        firstDetailLabel = tag.getString("FirstDetailLabel");
        firstDetailValue = tag.getFloat("FirstDetailValue");
        secondDetailPresent = tag.getBoolean("SecondDetailPresent");
        secondDetailLabel = tag.getString("SecondDetailLabel");
        secondDetailValue = tag.getFloat("SecondDetailValue");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Carries the full saved state, so clients get the settings and the readout, not only base
        // block entity data.
        CompoundTag tag = super.getUpdateTag(registries);
        saveAdditional(tag, registries);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet takes its contents from getUpdateTag, so it matches what a chunk load sends.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
        // Sends packet data through handleUpdateTag so packets and chunk loads are applied the
        // same way; a packet with no tag is ignored.
        CompoundTag tag = packet.getTag();
        if (tag != null) {
            handleUpdateTag(tag, registries);
        }
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Applies the full state through loadAdditional, replacing every field on the client.
        loadAdditional(tag, registries);
    }

    /**
     * LIVE and LINK_STALE are the two states with data to show. The lit check, the relay summaries
     * and hasRenderableState all test for exactly these two.
     */
    public enum DisplayState {
        LIVE,
        LINK_STALE,
        LINK_LOST,
        NO_SOURCE,
        UNSUPPORTED
    }

    private record LocalPreview(
            InstrumentSourceHelper.LocalBinding binding,
            InstrumentSourceHelper.SourceReadout readout
    ) {}

    /**
     * One evaluation result, compared field by field with the active fields and then copied into
     * them. The float slots carry different meanings per kind, as in evaluateBattle and
     * evaluateEnergyStorage. hasRenderableData only guides the choice between candidates.
     */
    private record Evaluation(
            DisplayState displayState,
            InstrumentSourceHelper.SourceKind sourceKind,
            @Nullable BlockPos sourcePos,
            String sourceType,
            float fillPercent,
            float totalItems,
            float fluidAmount,
            float fluidCapacity,
            float stressPercent,
            float stressUsed,
            float stressCapacity,
            float rpm,
            boolean firstDetailPresent,
            String firstDetailLabel,
            float firstDetailValue,
            boolean secondDetailPresent,
            String secondDetailLabel,
            float secondDetailValue,
            boolean hasRenderableData
    ) {
        /**
         * All values are zero, with no detail rows and no data to show. The state argument alone
         * decides how the result is labelled, for example UNSUPPORTED or LINK_LOST.
         */
        private static Evaluation empty(
                DisplayState state,
                InstrumentSourceHelper.SourceKind sourceKind,
                @Nullable BlockPos sourcePos,
                String sourceType
        ) {
            return new Evaluation(state, sourceKind, sourcePos, sourceType, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, false, "", 0.0f, false, "", 0.0f, false);
        }

        @Nullable
        @Override
        public BlockPos sourcePos() {
            return sourcePos;
        }
    }
}
