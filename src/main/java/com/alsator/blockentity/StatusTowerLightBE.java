/*
 * Drives one segment of a status tower lamp on the server. Each tick it draws FE from a buffer
 * shared with the tower's bottom segment; when powered, it reads a metric and turns it into a
 * signal state that sets glow, colour, comparator output, redstone and an alarm sound. Metrics
 * come either from nearby blocks (the block below, then horizontal neighbours), read directly, or
 * from a linked source that pushes samples into linkedMetrics through onAutoData or onReceiveData.
 * Linked samples count as silent once 60 ticks pass with no push. Each evaluation copies its
 * result into the active* fields, which are saved to NBT and sent to clients when anything visible
 * changes.
 */
package com.alsator.blockentity;

import com.alsator.block.StatusTowerLightBlock;
import com.alsator.data.MetricType;
import com.alsator.display.StatsDisplayTarget;
import com.alsator.power.FeConsumer;
import com.alsator.power.FeGoggle;
import com.alsator.power.FeLoadCurve;
import com.alsator.power.FePowerFx;
import com.alsator.power.FeProfiles;
import com.alsator.power.IFeConsumer;
import com.alsator.registry.ModSounds;
import com.alsator.topology.NodeType;
import com.alsator.util.CopyableSettings;
import com.alsator.util.InstrumentSourceHelper;
import com.alsator.util.KineticNetworkMetrics;
import com.alsator.util.StockpileSwitchMetrics;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.content.fluids.tank.BoilerData;
import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.gauge.SpeedGaugeBlockEntity;
import com.simibubi.create.content.kinetics.gauge.StressGaugeBlockEntity;
import com.simibubi.create.content.logistics.vault.ItemVaultBlockEntity;
import com.simibubi.create.content.redstone.thresholdSwitch.ThresholdSwitchBlockEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

import org.jetbrains.annotations.Nullable;

public class StatusTowerLightBE extends BlockEntity implements IAutoDataReceiver, IFeConsumer, IHaveGoggleInformation, CopyableSettings {
    /**
     * RPM magnitude a source must exceed to count as running; a speed of 0.005 gives running = 0,
     * and 0.02 gives running = 1.
     */
    private static final float EPSILON = 0.01F;
    /**
     * Linked samples older than this many game ticks make evaluateLinked report NO_DATA. With the
     * last push at tick 1000, tick 1060 still evaluates (1060 - 1000 = 60 is not above 60) and
     * tick 1061 goes quiet.
     */
    private static final long LINK_TIMEOUT_TICKS = 60L;

    /**
     * Only ever replaced whole, by setSettings or loadAdditional, never edited in place here;
     * evaluation, summaries, sounds and lens colour all read it.
     */
    private StatusTowerLightSettings settings;
    /**
     * Latest linked sample per metric id, in arrival order. Keys are either the source's own
     * metric ids or "line_N" from display lines. registerOrUpdateSource clears the map when the
     * source position changes, so samples from two sources never mix.
     */
    private final Map<String, MetricSample> linkedMetrics;

    /**
     * Null until the first linked push arrives. A push from a different position replaces it with
     * a fresh SourceConfig instead of updating it.
     */
    @Nullable
    private SourceConfig linkedSource;
    /**
     * Id counter for new linked SourceConfig objects. It starts at 1, rises with each new source
     * and is saved, so ids keep counting up across reloads.
     */
    private int nextAutoSourceIndex;
    /**
     * Tick of the last linked sample, Long.MIN_VALUE before any. Before the first push, the
     * empty-map check in evaluateLinked is what reports NO_DATA, because gameTime minus
     * Long.MIN_VALUE wraps around to a negative number.
     */
    private long lastLinkedDataTick;

    /**
     * Current lamp state, set by evaluateAndApply or forced to OFF while unpowered. Glow, colour,
     * comparator, redstone, sounds and the tooltip all follow it.
     */
    private SignalState signalState;
    /**
     * MISSING comes only from idle evaluations and the defaults. Every evaluation with a source
     * reports BOUND, and nothing here produces AMBIGUOUS.
     */
    private SourceState sourceState;

    /** FE buffer of this segment. The bottom segment of a tower owns the buffer the whole
     *  stack draws from; segments above hand their charge over to it. */
    private final FeConsumer feConsumer = FeConsumer.forBlockEntity(
            this, FeProfiles.settings("statusTowerLight"));

    /** Position of the segment whose buffer this segment currently uses. */
    @Nullable
    private BlockPos bankPos;

    /**
     * The source, type and metric behind the current signal, copied from the last Evaluation. The
     * next evaluation compares against them to decide whether clients need a resync.
     */
    @Nullable
    private BlockPos activeSourcePos;
    private String activeSourceType;
    private String activeMetricId;
    private String activeMetricLabel;
    private MetricType activeMetricType;
    private float activeMetricValue;

    /**
     * Upper bound on local bindings: the block below is tried first, then horizontal neighbours,
     * until two distinct positions are bound.
     */
    public static final int MAX_LOCAL_SOURCES = 2;
    
    /**
     * Severity orders the states so the worst can be picked. NO_DATA ranks above NORMAL, so a
     * silent source reads as worse than a healthy one but better than WARNING.
     */
    public enum SignalState {
        OFF("Off", 0),
        NORMAL("Normal", 1),
        NO_DATA("No Data", 2),
        WARNING("Warning", 3),
        CRITICAL("Critical", 4);

        private final String displayName;
        private final int severity;

        SignalState(String displayName, int severity) {
            this.displayName = displayName;
            this.severity = severity;
        }

        public String getDisplayName() {
            return displayName;
        }

        public int severity() {
            return severity;
        }

        /**
         * On equal severity the first argument is returned, so worst(WARNING, WARNING) gives back
         * the first.
         */
        public static SignalState worst(SignalState first, SignalState second) {
            return first.severity() >= second.severity() ? first : second;
        }
    }

    public enum SourceState {
        BOUND("Bound"),
        MISSING("Missing"),
        AMBIGUOUS("Ambiguous");

        private final String displayName;

        SourceState(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }
    
    /**
     * Starts with no source and NO_DATA; the first powered server tick replaces these values
     * through evaluateAndApply.
     */
    public StatusTowerLightBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        this.settings = new StatusTowerLightSettings();
        this.linkedMetrics = new LinkedHashMap<>();
        this.nextAutoSourceIndex = 1;
        this.lastLinkedDataTick = Long.MIN_VALUE;
        this.signalState = SignalState.NO_DATA;
        this.sourceState = SourceState.MISSING;
        this.activeSourcePos = null;
        this.activeSourceType = "";
        this.activeMetricId = "";
        this.activeMetricLabel = "";
        this.activeMetricType = MetricType.GENERIC;
        this.activeMetricValue = 0F;
    }

    // ==================== Tick Logic ====================

    @Override
    public FeConsumer feConsumer() {
        // Capability callers always get the bank owner's buffer, so FE delivered to any segment
        // lands in the base segment's store.
        return bankOwner().feConsumer;
    }

    /** The tower's base segment, which owns the shared FE buffer; this segment if there is none. */
    private StatusTowerLightBE bankOwner() {
        // With no level the tower can't be walked, so the segment falls back to its own buffer.
        if (level == null) {
            return this;
        }
        BlockPos base = StatusTowerLightBlock.towerBase(level, worldPosition);
        if (base.equals(worldPosition)) {
            return this;
        }
        // If the base position holds anything other than a tower block entity, this segment keeps
        // its own buffer instead of failing.
        return level.getBlockEntity(base) instanceof StatusTowerLightBE owner ? owner : this;
    }

    public void tick() {
        // Client copies only render synced state; power, evaluation, redstone updates and sounds
        // happen on the server alone.
        if (level == null || level.isClientSide) return;
        // An unpowered tower goes dark instead of evaluating its source.
        if (!feServiceTick()) {
            applyUnpoweredVisual();
            return;
        }
        // evaluateAndApply calls level methods without a null check, so it must only run after a
        // guard like the one above.
        evaluateAndApply(level.getGameTime());
    }

    /** Settle this tick's energy from the bank owner. Only the owner runs the service tick for
     *  the stack; other segments just report the owner's powered state. Returns whether the
     *  stack is powered. */
    private boolean feServiceTick() {
        // adoptBank runs before any charging, so a segment whose owner just changed hands its
        // charge over before the shared buffer is filled or read.
        StatusTowerLightBE bank = bankOwner();
        FeConsumer fe = bank.feConsumer;
        adoptBank(bank);

        // Every segment pulls FE from its own neighbours into the shared buffer, so a supply
        // attached at any height feeds the whole tower.
        FePowerFx.chargeFromNeighbors(level, worldPosition, fe);

        // Only the owner calls serviceTick, so the tower's load is billed once per tick, not once
        // per segment.
        if (bank != this) {
            return fe.isPowered();
        }

        // litSegments counts every segment in the stack, lit or not, so it ranges from 1 to 5 and
        // sets the FeLoadCurve multiplier. enabled turns true if any segment shows NORMAL, WARNING
        // or CRITICAL; segments that are all OFF or NO_DATA pass enabled = false.
        int litSegments = 0;
        boolean enabled = false;
        for (StatusTowerLightBE seg : stack()) {
            litSegments++;
            enabled |= seg.signalState != SignalState.OFF && seg.signalState != SignalState.NO_DATA;
        }
        boolean powered = fe.serviceTick(enabled, FeLoadCurve.multiplier(litSegments));
        // Whatever power transition the buffer reports is played at the base segment's position.
        FePowerFx.playTransition(level, worldPosition, fe.pollTransition());
        return powered;
    }

    /** Switch to a new bank owner, moving this segment's own charge over to it. */
    private void adoptBank(StatusTowerLightBE bank) {
        // Returns early while the owner is unchanged, so the charge move and capability
        // invalidation happen once per change of owner. bankPos starts null and isn't saved, so
        // the first tick after loading always runs the full path.
        BlockPos target = bank.getBlockPos();
        if (target.equals(bankPos)) {
            return;
        }

        // Stored as an immutable position so later changes to a mutable BlockPos can't move the
        // recorded owner.
        bankPos = target.immutable();
        if (bank != this) {
            // Charge moves only toward another segment. When this segment becomes its own owner,
            // for example after the segments below are removed, nothing is moved back from the old
            // owner.
            this.feConsumer.transferChargeTo(bank.feConsumer);
        }

        if (level != null) {
            // Capabilities cached for this position would still point at the old buffer, so they
            // are invalidated whenever the owner changes.
            level.invalidateCapabilities(worldPosition);
        }
    }

    /** This segment followed by up to four tower segments stacked directly above it. */
    private List<StatusTowerLightBE> stack() {
        // Scans upward from this segment and stops at the first block that isn't a tower segment,
        // so a gap splits the stack. Segments beyond four above the owner are left out of the
        // count. Only the bank owner calls this.
        List<StatusTowerLightBE> members = new ArrayList<>(4);
        members.add(this);
        if (level == null) {
            return members;
        }

        BlockPos above = worldPosition.above();
        for (int i = 0; i < 4; i++) {
            if (!(level.getBlockEntity(above) instanceof StatusTowerLightBE tower)) {
                break;
            }

            members.add(tower);
            above = above.above();
        }

        return members;
    }

    /** Turn the lamp off while unpowered, updating redstone neighbours if it was signalling
     *  critical. */
    private void applyUnpoweredVisual() {
        // Already dark: returning here keeps an unpowered tower from resyncing and updating its
        // block state every tick.
        if (signalState == SignalState.OFF) {
            return;
        }

        // Read before signalState changes, because redstone output depends on the state being
        // CRITICAL.
        boolean wasCritical = isCriticalPowered();

        signalState = SignalState.OFF;
        // Only the signal changes; the source and metric fields keep their last values, so the
        // summaries still show the last reading.
        updateSteadyBlockState();

        if (wasCritical && level != null) {
            level.updateNeighborsAt(worldPosition, getBlockState().getBlock());
            level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
        }

        syncToClient();
    }
    
    // ==================== Settings & State ====================
    
    public StatusTowerLightSettings getSettings() {
        return settings;
    }

    /**
     * On the server the new settings are evaluated at once while the tower is powered, and pushed
     * to clients. Elsewhere the
     * block is only marked dirty.
     */
    public void setSettings(StatusTowerLightSettings settings) {
        // Keeps the instance loaded back from the saved tag, not the object the caller passed in.
        this.settings = StatusTowerLightSettings.load(settings.save());
        if (level != null && !level.isClientSide) {
            if (feConsumer().isPowered()) {
                evaluateAndApply(level.getGameTime());
            }
            syncToClient();
        } else {
            setChanged();
        }
    }

    @Override
    public String settingsKey() {
        // Key naming this settings format to CopyableSettings.
        return "create_stats:status_tower_light";
    }

    @Override
    public void writeSettings(CompoundTag tag, HolderLookup.Provider provider) {
        // Uses the same "Settings" entry as saveAdditional, so copied tags and saved data share
        // one format.
        tag.put("Settings", settings.save());
    }

    @Override
    public boolean applySettings(CompoundTag tag, HolderLookup.Provider provider, @Nullable Player player, boolean simulate) {
        // Tags without a settings entry are refused. A true result means the tag applies, or would
        // apply when simulate is set.
        if (!tag.contains("Settings")) {
            return false;
        }
        // simulate only reports whether the tag applies. alreadyHolds skips rewriting identical
        // settings, which would otherwise re-evaluate and resync for nothing.
        if (!simulate && !alreadyHolds(tag, provider)) {
            setSettings(StatusTowerLightSettings.load(tag.getCompound("Settings")));
        }
        return true;
    }
    
    /**
     * CRITICAL is the only state that counts as critical-powered; the redstone neighbour updates
     * in this class key off this check.
     */
    public boolean isCriticalPowered() {
        return signalState == SignalState.CRITICAL;
    }
    
    public SignalState getSignalState() {
        return signalState;
    }
    
    public SourceState getSourceState() {
        return sourceState;
    }
    
    public String getSourceSummary() {
        // Summary for the currently configured source mode.
        return getPreviewSourceSummary(settings.getSourceMode());
    }
    
    public float getActiveMetricValue() {
        return activeMetricValue;
    }
    
    public String getActiveMetricLabel() {
        return activeMetricLabel;
    }
    
    public MetricType getActiveMetricType() {
        return activeMetricType;
    }

    /**
     * One line per bound local source, in binding order (below first), such as "Stressometer @ 1,
     * 64, -3". The name comes from resolveSourceType, not from the type name readLocalMetrics
     * returns, so a boiler's line can differ from its evaluation.
     */
    public List<String> localSourceSummaries() {
        List<String> summaries = new ArrayList<>();
        for (LocalBinding binding : resolveLocalBindings()) {
            if (binding.blockEntity() == null || binding.pos() == null) {
                continue;
            }

            summaries.add(resolveSourceType(binding.blockEntity()) + " @ " + binding.pos().toShortString());
        }

        return summaries;
    }
    
    public String getMetricSummary() {
        // An empty label means the last evaluation chose no metric, as in the idle and no-data
        // results.
        if (activeMetricLabel.isEmpty()) {
            return "No live metric";
        }
        return activeMetricLabel + ": " + activeMetricType.formatValue(activeMetricValue);
    }
    
    public String getRuleSummary() {
        // Binary rules show only what inversion does. Threshold rules show the direction's name,
        // then warning and critical through formatNumber: thresholds 75.0 and 90.5 give "… | W 75
        // | C 90.5".
        if (settings.getLogicMode() == StatusTowerLightSettings.LogicMode.BINARY) {
            return settings.isBinaryInvert() ? "Binary: true = off" : "Binary: true = green";
        }

        return settings.getThresholdDirection().getDisplayName()
            + " | W " + formatNumber(settings.getWarningThreshold())
            + " | C " + formatNumber(settings.getCriticalThreshold());
    }
    
    // ==================== Evaluation ====================
    
    private void evaluateAndApply(long gameTime) {
        // Local mode reads the nearby blocks on every call. Linked mode uses whatever samples have
        // been pushed since the last source change.
        Evaluation evaluation = settings.getSourceMode() == StatusTowerLightSettings.SourceMode.LOCAL
            ? evaluateLocal()
            : evaluateLinked(gameTime);

        boolean oldCritical = isCriticalPowered();
        boolean sourceChanged = !Objects.equals(activeSourcePos, evaluation.sourcePos())
            || !Objects.equals(activeSourceType, evaluation.sourceType());
        // Value drift of 0.5 or less doesn't count as a change. Going from 40.0 to 40.4 still
        // updates activeMetricValue, but clients see it only when something else triggers a sync.
        boolean metricChanged = !Objects.equals(activeMetricId, evaluation.metricId())
            || !Objects.equals(activeMetricLabel, evaluation.metricLabel())
            || activeMetricType != evaluation.metricType()
            || Math.abs(activeMetricValue - evaluation.metricValue()) > 0.5F;
        boolean stateChanged = this.signalState != evaluation.signalState()
            || this.sourceState != evaluation.sourceState()
            || sourceChanged
            || metricChanged;

        SignalState oldSignalState = this.signalState;
        this.signalState = evaluation.signalState();
        // The previous state is passed in before anything is overwritten, so maybeSound can tell
        // an escalation from a drop.
        maybeSound(oldSignalState, this.signalState);
        this.sourceState = evaluation.sourceState();
        this.activeSourcePos = evaluation.sourcePos();
        this.activeSourceType = evaluation.sourceType();
        this.activeMetricId = evaluation.metricId();
        this.activeMetricLabel = evaluation.metricLabel();
        this.activeMetricType = evaluation.metricType();
        this.activeMetricValue = evaluation.metricValue();

        // Runs on every evaluation; updateSteadyBlockState writes the block only when the glow
        // level actually differs.
        updateSteadyBlockState();

        // Neighbours are notified only when redstone output flips, that is, on entering or leaving
        // CRITICAL.
        if (oldCritical != isCriticalPowered()) {
            level.updateNeighborsAt(worldPosition, getBlockState().getBlock());
            level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
        }

        // The full block-entity tag goes to clients only when a visible field changed, which keeps
        // network traffic down while readings sit still.
        if (stateChanged) {
            syncToClient();
        }
    }
    
    private void updateSteadyBlockState() {
        // A block state without the GLOW property (for example after the block was swapped) is
        // left alone.
        if (level == null || !getBlockState().hasProperty(StatusTowerLightBlock.GLOW)) {
            return;
        }

        BlockState current = getBlockState();
        BlockState updated = current.setValue(StatusTowerLightBlock.GLOW, computeGlow());

        // setValue returns the same state instance when the value is already set, so comparing
        // references is enough to skip no-op writes. Flag 3 notifies neighbours and sends the
        // change to clients.
        if (updated != current) {
            level.setBlock(worldPosition, updated, 3);
        }
    }

    /** Plays the alarm when the signal escalates into a state the sounder setting covers;
     *  critical rings louder and lower. */
    private void maybeSound(SignalState oldState, SignalState newState) {
        // Only rises in severity can ring. NO_DATA to WARNING (2 to 3) can ring, while CRITICAL to
        // WARNING never does. The sounder setting also has to cover the new state.
        if (level == null || level.isClientSide || oldState == newState) {
            return;
        }

        if (newState.severity() <= oldState.severity() || !settings.getSounder().soundsFor(newState)) {
            return;
        }

        // Critical plays at volume 0.85 and pitch 1.0; lesser alerts play at 0.45 and 1.35,
        // quieter and higher.
        boolean critical = newState == SignalState.CRITICAL;
        level.playSound(null, worldPosition, ModSounds.ALARM_RING.get(), SoundSource.BLOCKS,
            critical ? 0.85F : 0.45F, critical ? 1.0F : 1.35F);
    }

    /**
     * Each bound source is read and judged on its own, and the highest severity wins. Sources that
     * produce no metrics count only when no source produced any; then the first of them gives a
     * NO_DATA result bound to its position.
     */
    private Evaluation evaluateLocal() {
        List<LocalBinding> bindings = resolveLocalBindings();
        if (bindings.isEmpty()) {
            return Evaluation.idle();
        }

        Evaluation missingOnly = null;
        Evaluation worstEvaluation = null;
        for (LocalBinding binding : bindings) {
            if (binding.blockEntity() == null || binding.pos() == null) {
                continue;
            }

            Map<String, MetricSample> metrics = new LinkedHashMap<>();
            String sourceType = readLocalMetrics(binding.blockEntity(), metrics);
            if (metrics.isEmpty()) {
                if (missingOnly == null) {
                    missingOnly = Evaluation.noData(SourceState.BOUND, binding.pos(), sourceType);
                }
                continue;
            }

            Evaluation evaluation = evaluateMetrics(metrics, SourceState.BOUND, binding.pos(), sourceType);
            // Strictly greater, so on a tie the earlier binding wins, and the block below beats a
            // side neighbour.
            if (worstEvaluation == null || evaluation.signalState().severity() > worstEvaluation.signalState().severity()) {
                worstEvaluation = evaluation;
            }
        }

        if (worstEvaluation != null) {
            return worstEvaluation;
        }

        return missingOnly != null ? missingOnly : Evaluation.idle();
    }

    /**
     * A linked source with no fresh samples stays BOUND but shows NO_DATA, which the tooltip
     * reports as gone quiet.
     */
    private Evaluation evaluateLinked(long gameTime) {
        if (linkedSource == null) {
            return Evaluation.idle();
        }
        if (linkedMetrics.isEmpty() || gameTime - lastLinkedDataTick > LINK_TIMEOUT_TICKS) {
            return Evaluation.noData(SourceState.BOUND, linkedSource.getSourcePos(), linkedSource.getSourceType());
        }
        return evaluateMetrics(linkedMetrics, SourceState.BOUND, linkedSource.getSourcePos(), linkedSource.getSourceType());
    }

    private Evaluation evaluateMetrics(Map<String, MetricSample> metrics, SourceState sourceState,
                                       @Nullable BlockPos sourcePos, String sourceType) {
        // selectMetric returns null when none of the ids allowed by the metric setting are
        // present; the bound source is then shown with NO_DATA.
        MetricSample metric = selectMetric(metrics);
        if (metric == null) {
            return Evaluation.noData(sourceState, sourcePos, sourceType);
        }

        // Binary logic applies to boolean-typed samples, to metric settings the settings class
        // marks as binary, and to AUTO with BINARY logic mode. The battle alert percentage is
        // always exempt.
        boolean binaryMode = "battle_alert_pct".equals(metric.metricId())
            ? false // this one is a genuine percentage - keep it numeric
            : metric.type() == MetricType.BOOLEAN_FLAG
            || settings.getMetric().isBinaryMetric()
            || (settings.getMetric() == StatusTowerLightSettings.Metric.AUTO
            && settings.getLogicMode() == StatusTowerLightSettings.LogicMode.BINARY);

        if (binaryMode) {
            // Anything above 0.5 counts as true, so a numeric sample such as 30 RPM reads as on
            // when binary logic is forced.
            boolean on = metric.value() > 0.5F;
            if (settings.isBinaryInvert()) {
                on = !on;
            }

            // Overstress is a fault: a true value lights critical, a false one normal.
            if ("overstressed".equals(metric.metricId())) {
                return new Evaluation(on ? SignalState.CRITICAL : SignalState.NORMAL, sourceState,
                    sourcePos, sourceType, metric.metricId(), metric.label(),
                    metric.type(), metric.value());
            }

            // Ordinary binary metrics give NORMAL when on and OFF when off; binary mode never
            // yields WARNING.
            return new Evaluation(on ? SignalState.NORMAL : SignalState.OFF, sourceState,
                sourcePos, sourceType, metric.metricId(), metric.label(), metric.type(), metric.value());
        }

        // Numeric metrics go through the warning and critical thresholds held in settings.
        SignalState signalState = evaluateThreshold(metric.value());
        return new Evaluation(signalState, sourceState, sourcePos, sourceType, metric.metricId(),
            metric.label(), metric.type(), metric.value());
    }

    private SignalState evaluateThreshold(float value) {
        return settings.thresholdSeverity(value);
    }

    @Nullable
    private MetricSample selectMetric(Map<String, MetricSample> metrics) {
        // Each setting lists acceptable ids in order of preference, and the first one present
        // wins. RPM on a speedometer picks "rpm", which keeps the sign there, while "abs_rpm" is
        // used only if "rpm" is missing.
        return switch (settings.getMetric()) {
            case AUTO -> selectAutoMetric(metrics);
            case RUNNING -> sampleByIds(metrics, "running");
            case OVERSTRESSED -> sampleByIds(metrics, "overstressed");
            case RPM -> sampleByIds(metrics, "rpm", "abs_rpm");
            case STRESS_PERCENT -> sampleByIds(metrics, "stress_pct");
            case SPARE_CAPACITY -> sampleByIds(metrics, "remaining_su", "capacity_su");
            case FILL_LEVEL -> sampleByIds(metrics, "fill_pct", "tank_fill", "boiler_gauge");
            case ITEM_COUNT -> sampleByIds(metrics, "stock_level", "total_items", "total_seen");
            case ITEMS_PER_MIN -> sampleByIds(metrics, "items_per_min", "rate_per_min");
            case FLUID_MB -> sampleByIds(metrics, "fluid_amount", "tank_capacity");
            case ENERGY_FILL -> sampleByIds(metrics, "energy_fill_pct");
            case ENERGY_STORED -> sampleByIds(metrics, "energy_stored", "energy_capacity");
            case ENERGY_RATE -> sampleByIds(metrics, "energy_net_rate", "energy_output_rate",
                "energy_input_rate", "network_pushed", "network_pulled");
            case HEAT_LEVEL -> sampleByIds(metrics, "heat_level");
            case BOOLEAN -> sampleByIds(metrics, "powered", "running", "connected",
                "energy_can_receive", "energy_can_extract", "passive_heat", "overstressed");
        };
    }

    @Nullable
    private MetricSample selectAutoMetric(Map<String, MetricSample> metrics) {
        // The battle alert percentage always takes priority when present. Then BINARY logic
        // prefers on/off-style ids. After that a fixed ranking applies, with stress before energy,
        // fill, rates, speed and counts.
        MetricSample battle = metrics.get("battle_alert_pct");
        if (battle != null) {
            return battle;
        }

        if (settings.getLogicMode() == StatusTowerLightSettings.LogicMode.BINARY) {
            MetricSample booleanSample = sampleByIds(metrics, "running", "powered", "connected",
                "overstressed", "rpm", "stress_pct", "energy_fill_pct", "fill_pct", "tank_fill");
            if (booleanSample != null) {
                return booleanSample;
            }
        }

        MetricSample preferred = sampleByIds(metrics, "stress_pct", "energy_fill_pct", "energy_net_rate",
            "energy_stored", "fill_pct", "tank_fill", "boiler_gauge", "items_per_min", "rate_per_min",
            "rpm", "stock_level", "total_items", "total_seen", "fluid_amount", "running", "powered");
        if (preferred != null) {
            return preferred;
        }

        // If no ranked id is present, the first sample in insertion order is used, which is the
        // first one the reader wrote.
        for (MetricSample metric : metrics.values()) {
            return metric;
        }

        return null;
    }

    @Nullable
    private MetricSample sampleByIds(Map<String, MetricSample> metrics, String... ids) {
        for (String id : ids) {
            MetricSample sample = metrics.get(id);
            if (sample != null) {
                return sample;
            }
        }
        return null;
    }
    
    // ==================== Local Source Resolution ====================
    
    private List<LocalBinding> resolveLocalBindings() {
        // Below first, then horizontal neighbours in Direction.Plane.HORIZONTAL order. Tank and
        // vault blocks are replaced by their controller, and the seen set drops a second block of
        // the same multiblock, so one tank counts once.
        List<LocalBinding> bindings = new ArrayList<>(MAX_LOCAL_SOURCES);
        if (level == null) {
            return bindings;
        }

        Set<BlockPos> seen = new HashSet<>();
        BlockPos below = worldPosition.below();
        BlockEntity belowBe = level.getBlockEntity(below);
        if (isSupportedLocalSource(belowBe)) {
            LocalBinding binding = normalizeLocalBinding(below, belowBe);
            if (binding.pos() != null && seen.add(binding.pos())) {
                bindings.add(binding);
            }
        }

        for (Direction dir : Direction.Plane.HORIZONTAL) {
            // Checked before each neighbour, so with a source below at most one side neighbour is
            // added.
            if (bindings.size() >= MAX_LOCAL_SOURCES) {
                break;
            }

            BlockPos adjacent = worldPosition.relative(dir);
            BlockEntity adjacentBe = level.getBlockEntity(adjacent);
            if (!isSupportedLocalSource(adjacentBe)) {
                continue;
            }

            LocalBinding binding = normalizeLocalBinding(adjacent, adjacentBe);
            if (binding.pos() != null && seen.add(binding.pos())) {
                bindings.add(binding);
            }
        }

        return bindings;
    }

    /**
     * Multiblock tanks and vaults bind to their controller, so readings and the reported position
     * cover the whole structure. When no controller is found, the touched block itself is bound.
     */
    private LocalBinding normalizeLocalBinding(BlockPos pos, BlockEntity blockEntity) {
        if (blockEntity instanceof FluidTankBlockEntity tank) {
            FluidTankBlockEntity controller = tank.getControllerBE();
            if (controller != null) {
                return new LocalBinding(controller.getBlockPos(), controller, SourceState.BOUND);
            }
        }
        if (blockEntity instanceof ItemVaultBlockEntity vault) {
            ItemVaultBlockEntity controller = vault.getControllerBE();
            if (controller != null) {
                return new LocalBinding(controller.getBlockPos(), controller, SourceState.BOUND);
            }
        }
        return new LocalBinding(pos, blockEntity, SourceState.BOUND);
    }

    private boolean isSupportedLocalSource(@Nullable BlockEntity blockEntity) {
        // Grid wiring is never a local source, even when the shared reader could read it.
        if (blockEntity == null || InstrumentSourceHelper.isGridWiring(blockEntity)) {
            return false;
        }

        // Don't chain towers to each other
        if (blockEntity instanceof StatusTowerLightBE) return false;
        // Other tower segments are excluded above, so stacked towers don't read each other. The
        // specific types here are accepted outright; anything else needs the shared reader's
        // approval.
        return blockEntity instanceof KineticBlockEntity
            || blockEntity instanceof ThresholdSwitchBlockEntity
            || blockEntity instanceof FluidTankBlockEntity
            || blockEntity instanceof ProductionDetectorBE
            || InstrumentSourceHelper.supportsAutoRead(blockEntity);
    }
    
    /**
     * Fills out with the source's samples and returns the type name shown to players. The shared
     * readout is taken first; energy storage uses it at once, each specific type has its own
     * branch, and the shared samples are the fallback. Branch order matters, because subclasses
     * must be matched before the generic KineticBlockEntity.
     */
    private String readLocalMetrics(BlockEntity blockEntity, Map<String, MetricSample> out) {
        InstrumentSourceHelper.SourceReadout shared = InstrumentSourceHelper.readSource(blockEntity, null);
        if (shared.sourceKind() == InstrumentSourceHelper.SourceKind.ENERGY_STORAGE) {
            for (InstrumentSourceHelper.MetricSample metric : shared.metrics().values()) {
                putSample(out, metric.metricId(), metric.label(), metric.value(), metric.type());
            }
            return shared.sourceType();
        }

        if (blockEntity instanceof StressGaugeBlockEntity gauge) {
            // dialTarget is a fraction, so 0.8 becomes 80 percent.
            putSample(out, "stress_pct", "Stress %", gauge.dialTarget * 100F, MetricType.STRESS_PERCENT);
            float stressSU = gauge.getNetworkStress();
            putSample(out, "stress_su", "Current Stress (SU)", stressSU, MetricType.STRESS_SU);
            float capacitySU = gauge.getNetworkCapacity();
            putSample(out, "capacity_su", "Capacity (SU)", capacitySU, MetricType.STRESS_SU);
            // Remaining capacity is clamped at zero: capacity 256 with stress 300 gives 0 rather
            // than -44.
            putSample(out, "remaining_su", "Remaining (SU)", Math.max(0F, capacitySU - stressSU), MetricType.STRESS_SU);
            float rpm = Math.abs(gauge.getSpeed());
            putSample(out, "rpm", "RPM", rpm, MetricType.RPM);
            putSample(out, "running", "Running", rpm > EPSILON ? 1F : 0F, MetricType.BOOLEAN_FLAG);
            putSample(out, "overstressed", "Overstressed", gauge.isOverStressed() ? 1F : 0F, MetricType.BOOLEAN_FLAG);
            return "Stressometer";
        }

        if (blockEntity instanceof SpeedGaugeBlockEntity gauge) {
            // Speedometer RPM keeps its sign; abs_rpm and the running flag use the magnitude, so
            // -32 reads as running.
            float rpm = gauge.getSpeed();
            putSample(out, "rpm", "RPM", rpm, MetricType.RPM);
            putSample(out, "abs_rpm", "Speed (abs)", Math.abs(rpm), MetricType.RPM);
            putSample(out, "running", "Running", Math.abs(rpm) > EPSILON ? 1F : 0F, MetricType.BOOLEAN_FLAG);
            putGenericKineticMetrics(out, gauge);
            return "Speedometer";
        }

        // Clutches report values recorded when they last sampled the network, not a fresh network
        // read.
        if (blockEntity instanceof SafetyClutchBE clutch) {
            putSample(out, "stress_pct", "Stress %", clutch.getLastStressPercent(), MetricType.STRESS_PERCENT);
            putSample(out, "stress_su", "Current Stress (SU)", clutch.getLastStressSU(), MetricType.STRESS_SU);
            putSample(out, "capacity_su", "Capacity (SU)", clutch.getLastCapacitySU(), MetricType.STRESS_SU);
            putSample(out, "remaining_su", "Remaining (SU)", Math.max(0F, clutch.getLastCapacitySU() - clutch.getLastStressSU()), MetricType.STRESS_SU);
            putSample(out, "rpm", "RPM", Math.abs(clutch.getSpeed()), MetricType.RPM);
            putSample(out, "running", "Running", clutch.isNetworkRunning() ? 1F : 0F, MetricType.BOOLEAN_FLAG);
            putSample(out, "overstressed", "Overstressed", clutch.isLastOverstressed() ? 1F : 0F, MetricType.BOOLEAN_FLAG);
            return "Safety Clutch";
        }

        if (blockEntity instanceof AutoTransmissionClutchBE clutch) {
            putSample(out, "stress_pct", "Stress %", clutch.getLastStressPercent(), MetricType.STRESS_PERCENT);
            putSample(out, "stress_su", "Current Stress (SU)", clutch.getLastStressSU(), MetricType.STRESS_SU);
            putSample(out, "capacity_su", "Capacity (SU)", clutch.getLastCapacitySU(), MetricType.STRESS_SU);
            putSample(out, "remaining_su", "Remaining (SU)", Math.max(0F, clutch.getLastCapacitySU() - clutch.getLastStressSU()), MetricType.STRESS_SU);
            putSample(out, "rpm", "RPM", Math.abs(clutch.getSpeed()), MetricType.RPM);
            putSample(out, "running", "Running", clutch.isNetworkRunning() ? 1F : 0F, MetricType.BOOLEAN_FLAG);
            putSample(out, "overstressed", "Overstressed", clutch.isLastOverstressed() ? 1F : 0F, MetricType.BOOLEAN_FLAG);
            return "Auto Variable Clutch";
        }

        if (blockEntity instanceof ThresholdSwitchBlockEntity switchBE) {
            StockpileSwitchMetrics.Readout readout = StockpileSwitchMetrics.read(switchBE);
            MetricType unitType = readout.amountMetricType();

            putSample(out, "fill_pct", "Fill Level %", readout.fillPercent(), MetricType.FILL_LEVEL);
            putSample(out, "stock_level", "Current Amount", readout.currentAmount(), unitType);
            putSample(out, "stock_capacity", "Capacity", readout.capacityAmount(), unitType);
            putSample(out, "powered", "Signal Output", switchBE.isPowered() ? 1F : 0F, MetricType.BOOLEAN_FLAG);
            return "Stockpile Switch";
        }

        // Reads from the controller so the values cover the whole multiblock; fill state is a
        // fraction scaled to percent.
        if (blockEntity instanceof FluidTankBlockEntity tankBE) {
            FluidTankBlockEntity ctrl = tankBE.getControllerBE();
            if (ctrl != null) tankBE = ctrl;
            putSample(out, "tank_fill", "Tank Fill %", tankBE.getFillState() * 100F, MetricType.FILL_LEVEL);
            FluidTank tank = tankBE.getTankInventory();
            if (tank != null) {
                putSample(out, "fluid_amount", "Fluid Amount (mB)", tank.getFluidAmount(), MetricType.FLUID_MB);
                putSample(out, "tank_capacity", "Tank Capacity (mB)", tank.getCapacity(), MetricType.FLUID_MB);
            }
            BoilerData boiler = tankBE.boiler;
            // An active boiler adds heat and gauge samples and reports itself as a steam boiler;
            // inactive boilers read as plain tanks.
            if (boiler != null && boiler.isActive()) {
                putSample(out, "heat_level", "Heat Level", boiler.activeHeat, MetricType.HEAT_LEVEL);
                putSample(out, "boiler_gauge", "Boiler Gauge %", boiler.gauge.getValue(1F) * 100F, MetricType.FILL_LEVEL);
                return "Steam Boiler";
            }
            return "Fluid Tank";
        }

        if (blockEntity instanceof ProductionDetectorBE detectorBE) {
            putSample(out, "total_items", "Total Items", detectorBE.getTotalItemsSeen(), MetricType.ITEM_COUNT);
            putSample(out, "unique_types", "Unique Types", detectorBE.getTrackedItemTypeCount(), MetricType.ITEM_COUNT);
            return "Production Detector";
        }

        // Kinetic flywheel (before generic KineticBlockEntity)
        if (blockEntity instanceof KineticFlywheelBE flywheel) {
            float chargePct = flywheel.getChargePercent();
            // charge_pct always keeps the charge. The stress_pct entry can be replaced by
            // putGenericKineticMetrics below, because putSample overwrites by id.
            putSample(out, "stress_pct", "Charge %", chargePct, MetricType.FILL_LEVEL);
            putSample(out, "charge_pct", "Charge %", chargePct, MetricType.FILL_LEVEL);
            putSample(out, "stored_rpm", "Stored RPM", flywheel.getStoredRpm(), MetricType.RPM);
            putSample(out, "rpm", "RPM", Math.abs(flywheel.getStoredRpm()), MetricType.RPM);
            putSample(out, "output_su", "Output (SU)", flywheel.getOutputStress(), MetricType.STRESS_SU);
            putSample(out, "charging", "Charging", flywheel.getMode() == KineticFlywheelBE.Mode.CHARGING ? 1F : 0F, MetricType.BOOLEAN_FLAG);
            putSample(out, "discharging", "Discharging", flywheel.getMode() == KineticFlywheelBE.Mode.DISCHARGING ? 1F : 0F, MetricType.BOOLEAN_FLAG);
            putSample(out, "running", "Running", Math.abs(flywheel.getStoredRpm()) > EPSILON ? 1F : 0F, MetricType.BOOLEAN_FLAG);
            putGenericKineticMetrics(out, flywheel);
            return "Kinetic Flywheel";
        }

        // Generic kinetic blocks supply speed and running, plus stress samples when the network
        // readout supports them.
        if (blockEntity instanceof KineticBlockEntity kinetic) {
            float rpm = Math.abs(kinetic.getSpeed());
            putSample(out, "rpm", "RPM", rpm, MetricType.RPM);
            putSample(out, "running", "Running", rpm > EPSILON ? 1F : 0F, MetricType.BOOLEAN_FLAG);
            putGenericKineticMetrics(out, kinetic);
            return resolveSourceType(blockEntity);
        }

        // Anything else uses the shared reader's samples. An empty readout falls back to the
        // block's resolved name as its type.
        for (InstrumentSourceHelper.MetricSample metric : shared.metrics().values()) {
            putSample(out, metric.metricId(), metric.label(), metric.value(), metric.type());
        }
        return shared.metrics().isEmpty() ? resolveSourceType(blockEntity) : shared.sourceType();
    }

    /**
     * Later calls with the same id replace earlier ones, so the order of calls decides which value
     * is kept.
     */
    private void putSample(Map<String, MetricSample> target, String metricId, String label, float value, MetricType type) {
        target.put(metricId, new MetricSample(metricId, label, value, type));
    }

    /**
     * Without stress readout support only the overstressed flag is added, so AUTO selection falls
     * to rpm or running for these blocks.
     */
    private void putGenericKineticMetrics(Map<String, MetricSample> target, KineticBlockEntity kinetic) {
        if (!KineticNetworkMetrics.supportsStressReadout(kinetic)) {
            putSample(target, "overstressed", "Overstressed", kinetic.isOverStressed() ? 1F : 0F, MetricType.BOOLEAN_FLAG);
            return;
        }

        KineticNetworkMetrics.Readout readout = KineticNetworkMetrics.read(kinetic);
        putSample(target, "stress_pct", "Stress %", readout.stressPercent(), MetricType.STRESS_PERCENT);
        putSample(target, "stress_su", "Current Stress (SU)", readout.networkStress(), MetricType.STRESS_SU);
        putSample(target, "capacity_su", "Capacity (SU)", readout.networkCapacity(), MetricType.STRESS_SU);
        putSample(target, "remaining_su", "Remaining (SU)", readout.remainingCapacity(), MetricType.STRESS_SU);
        putSample(target, "overstressed", "Overstressed", readout.overstressed() ? 1F : 0F, MetricType.BOOLEAN_FLAG);
    }
    
    /**
     * Uses the display-link type name unless it is empty or a generic container name; then the
     * block's own display name is used.
     */
    private String resolveSourceType(BlockEntity blockEntity) {
        String type = StatsDisplayTarget.getStatsDisplayLinkSourceType(blockEntity);
        if (type.isEmpty() || StatsDisplayTarget.isGenericContainerType(type)) {
            return blockEntity.getBlockState().getBlock().getName().getString();
        }
        return type;
    }

    public StatusTowerLightSettings.SourceKind getPreviewSourceKind(StatusTowerLightSettings.SourceMode sourceMode) {
        return buildSourcePreview(sourceMode).sourceKind();
    }

    /**
     * Example with two local sources: "Stressometer @ 1, 64, -3 (+1)". The "+N" counts extra local
     * bindings and is always 0 in linked mode.
     */
    public String getPreviewSourceSummary(StatusTowerLightSettings.SourceMode sourceMode) {
        SourcePreview preview = buildSourcePreview(sourceMode);
        // Without both a position and a type name, the summary falls back to a fixed phrase for
        // the source state.
        if (preview.sourcePos() == null || preview.sourceType().isEmpty()) {
            return switch (preview.sourceState()) {
                case BOUND -> preview.sourceType().isEmpty() ? "Source connected" : preview.sourceType();
                case MISSING -> sourceMode == StatusTowerLightSettings.SourceMode.LOCAL
                    ? "No nearby source"
                    : "No linked source";
                case AMBIGUOUS -> "Multiple nearby sources";
            };
        }

        String base = preview.sourceType() + " @ " + preview.sourcePos().toShortString();
        int extra = sourceMode == StatusTowerLightSettings.SourceMode.LOCAL
            ? resolveLocalBindings().size() - 1
            : 0;
        return extra > 0 ? base + " (+" + extra + ")" : base;
    }

    private SourcePreview buildSourcePreview(StatusTowerLightSettings.SourceMode sourceMode) {
        return sourceMode == StatusTowerLightSettings.SourceMode.LOCAL
            ? buildLocalPreview()
            : buildLinkedPreview();
    }

    /**
     * The preview describes only the first binding (the block below when it qualifies), while
     * evaluation looks at all of them.
     */
    private SourcePreview buildLocalPreview() {
        List<LocalBinding> bindings = resolveLocalBindings();
        if (bindings.isEmpty()) {
            return new SourcePreview(SourceState.MISSING, null, "", StatusTowerLightSettings.SourceKind.NO_SOURCE);
        }

        LocalBinding binding = bindings.get(0);
        if (binding.blockEntity() == null || binding.pos() == null) {
            return new SourcePreview(SourceState.MISSING, null, "", StatusTowerLightSettings.SourceKind.NO_SOURCE);
        }

        String sourceType = resolveSourceType(binding.blockEntity());
        return new SourcePreview(
            SourceState.BOUND,
            binding.pos(),
            sourceType,
            classifySource(binding.blockEntity(), binding.pos(), sourceType)
        );
    }

    /**
     * Any recorded linked source counts as BOUND, even when stale. The entity is null when nothing
     * is at that position or there is no level, and classifySource then works from the name and
     * samples.
     */
    private SourcePreview buildLinkedPreview() {
        if (linkedSource == null) {
            return new SourcePreview(SourceState.MISSING, null, "", StatusTowerLightSettings.SourceKind.NO_SOURCE);
        }

        BlockPos sourcePos = linkedSource.getSourcePos();
        String sourceType = linkedSource.getSourceType();
        BlockEntity sourceEntity = level != null ? level.getBlockEntity(sourcePos) : null;
        return new SourcePreview(
            SourceState.BOUND,
            sourcePos,
            sourceType,
            classifySource(sourceEntity, sourcePos, sourceType)
        );
    }

    /**
     * A failure in the shared reader becomes UNKNOWN, so classification falls through to name
     * matching instead of breaking the preview.
     */
    private static InstrumentSourceHelper.SourceKind readKind(BlockEntity blockEntity) {
        try {
            return InstrumentSourceHelper.readSource(blockEntity, null).sourceKind();
        } catch (RuntimeException ignored) {
            return InstrumentSourceHelper.SourceKind.UNKNOWN;
        }
    }

    @Nullable
    private static StatusTowerLightSettings.SourceKind mapSourceKind(InstrumentSourceHelper.SourceKind sourceKind) {
        return switch (sourceKind) {
            case KINETIC_STRESS -> StatusTowerLightSettings.SourceKind.KINETIC_STRESS;
            case KINETIC_SPEED -> StatusTowerLightSettings.SourceKind.KINETIC_SPEED;
            case ITEM_STORAGE -> StatusTowerLightSettings.SourceKind.ITEM_STORAGE;
            case FLUID_STORAGE, BOILER -> StatusTowerLightSettings.SourceKind.FLUID_STORAGE;
            case ENERGY_STORAGE, POWER_GRID -> StatusTowerLightSettings.SourceKind.ENERGY_STORAGE;
            case NO_SOURCE, UNKNOWN -> null;
        };
    }

    /**
     * Checks run in this order: direct type checks, the shared reader, energy detection from
     * linked samples when there is no entity, stockpile switches, kinetic name lookup, substring
     * matching on the name, and finally a retry with the entity found at sourcePos.
     */
    private StatusTowerLightSettings.SourceKind classifySource(@Nullable BlockEntity blockEntity,
                                                               @Nullable BlockPos sourcePos,
                                                               String sourceType) {
        if (blockEntity instanceof StressGaugeBlockEntity
            || blockEntity instanceof SafetyClutchBE
            || blockEntity instanceof AutoTransmissionClutchBE) {
            return StatusTowerLightSettings.SourceKind.KINETIC_STRESS;
        }
        if (blockEntity instanceof SpeedGaugeBlockEntity || blockEntity instanceof KineticBlockEntity) {
            return KineticNetworkMetrics.supportsStressReadout(blockEntity)
                ? StatusTowerLightSettings.SourceKind.KINETIC_STRESS
                : StatusTowerLightSettings.SourceKind.KINETIC_SPEED;
        }
        if (blockEntity instanceof FluidTankBlockEntity) {
            return StatusTowerLightSettings.SourceKind.FLUID_STORAGE;
        }
        if (blockEntity instanceof ProductionDetectorBE) {
            return StatusTowerLightSettings.SourceKind.PRODUCTION;
        }
        if (blockEntity != null) {
            // Let the shared source reader classify the block entity first.
            StatusTowerLightSettings.SourceKind kind = mapSourceKind(readKind(blockEntity));
            if (kind != null) {
                return kind;
            }
        } else if (InstrumentSourceHelper.classifyLinkedSource(sourceType, convertMetrics(linkedMetrics))
                == InstrumentSourceHelper.SourceKind.ENERGY_STORAGE) {
            return StatusTowerLightSettings.SourceKind.ENERGY_STORAGE;
        }
        // Reached only when the shared reader gave no kind. The switch's amount unit decides
        // between fluid and item storage.
        if (blockEntity instanceof ThresholdSwitchBlockEntity switchBE) {
            return StockpileSwitchMetrics.read(switchBE).amountMetricType() == MetricType.FLUID_MB
                ? StatusTowerLightSettings.SourceKind.FLUID_STORAGE
                : StatusTowerLightSettings.SourceKind.ITEM_STORAGE;
        }

        // Matching is a plain lowercase substring search, checked in the order below, so a name
        // containing both "clutch" and "fluid" counts as kinetic stress.
        String normalized = sourceType.toLowerCase();
        // Ask the kinetic metrics which kinetic family the source name belongs to before
        // falling back to matching words in the name.
        NodeType kinetic = KineticNetworkMetrics.classifySourceType(sourceType);
        if (kinetic != null) {
            return KineticNetworkMetrics.supportsStressReadout(kinetic)
                ? StatusTowerLightSettings.SourceKind.KINETIC_STRESS
                : StatusTowerLightSettings.SourceKind.KINETIC_SPEED;
        }
        if (normalized.contains("stress")
            || normalized.contains("clutch")
            || normalized.contains("speedometer")
            || normalized.contains("kinetic")) {
            return StatusTowerLightSettings.SourceKind.KINETIC_STRESS;
        }
        if (normalized.contains("portable engine")
            || normalized.contains("steering wheel")) {
            return StatusTowerLightSettings.SourceKind.KINETIC_SPEED;
        }
        if (normalized.contains("fluid") || normalized.contains("boiler")) {
            return StatusTowerLightSettings.SourceKind.FLUID_STORAGE;
        }
        if (normalized.contains("energy")
            || normalized.matches(".*\\bfe\\b.*")
            || normalized.contains("accumulator")
            || normalized.contains("alternator")
            || normalized.contains("electric motor")
            || normalized.contains("connector")) {
            return StatusTowerLightSettings.SourceKind.ENERGY_STORAGE;
        }
        if (normalized.contains("production")
            || normalized.contains("factory panel")
            || normalized.contains("throughput")
            || normalized.contains("auger")) {
            return StatusTowerLightSettings.SourceKind.PRODUCTION;
        }
        if (normalized.contains("stockpile") || normalized.contains("observer")) {
            // Uses the type of the last evaluated metric, not this source's own readout, to tell
            // fluid stockpiles from item stockpiles.
            return activeMetricType == MetricType.FLUID_MB
                ? StatusTowerLightSettings.SourceKind.FLUID_STORAGE
                : StatusTowerLightSettings.SourceKind.ITEM_STORAGE;
        }
        if (normalized.contains("station")
            || normalized.contains("signal")
            || normalized.contains("linked typewriter")) {
            return StatusTowerLightSettings.SourceKind.SIGNAL;
        }

        // A second pass runs with the entity found at sourcePos. It passes a null position, so
        // that call can't recurse again.
        if (sourcePos != null && level != null && blockEntity == null) {
            BlockEntity resolved = level.getBlockEntity(sourcePos);
            if (resolved != null) {
                return classifySource(resolved, null, sourceType);
            }
        }

        return StatusTowerLightSettings.SourceKind.UNKNOWN;
    }

    /**
     * Copies each local sample into the shared reader's sample type, keeping ids and insertion
     * order.
     */
    private static Map<String, InstrumentSourceHelper.MetricSample> convertMetrics(Map<String, MetricSample> metrics) {
        Map<String, InstrumentSourceHelper.MetricSample> converted = new LinkedHashMap<>();
        for (MetricSample sample : metrics.values()) {
            converted.put(sample.metricId(), new InstrumentSourceHelper.MetricSample(
                sample.metricId(), sample.label(), sample.value(), sample.type()));
        }
        return converted;
    }
    
    // ==================== Goggle Tooltip ====================
    
    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        // The state line comes first, then source and metric lines, then power read from the bank
        // owner, so every segment of a tower shows the same supply.
        tooltip.add(FeGoggle.title("Status Tower Light"));

        switch (signalState) {
            case CRITICAL -> tooltip.add(FeGoggle.bad("Critical"));
            case WARNING -> tooltip.add(FeGoggle.warn("Warning"));
            case NORMAL -> tooltip.add(FeGoggle.ok("Normal"));
            case NO_DATA -> tooltip.add(FeGoggle.warn("Source has gone quiet"));
            case OFF -> tooltip.add(FeGoggle.dim(sourceState == SourceState.MISSING ? "No source yet" : "Off"));
        }

        tooltip.add(FeGoggle.dim(getSourceSummary()));
        if (!activeMetricLabel.isEmpty()) {
            tooltip.add(FeGoggle.dim(getMetricSummary()));
        }

        StatusTowerLightBE bank = bankOwner();
        FeConsumer fe = bank.feConsumer;
        tooltip.add(FeGoggle.loadState(false, fe.isPowered(), fe.isBurstStarved()));
        tooltip.add(FeGoggle.stored(fe.getEnergyStored(), fe.getMaxEnergyStored()));

        if (bank != this) {
            BlockPos owner = bank.getBlockPos();
            tooltip.add(FeGoggle.dim("Shares the tower's supply, fed at "
                + owner.getX() + " " + owner.getY() + " " + owner.getZ()));
        }

        if (isPlayerSneaking) {
            tooltip.add(FeGoggle.dim(getRuleSummary()));
            // Sneaking shows the rule and the lens with its blink pattern; otherwise a hint line
            // points to more detail.
            tooltip.add(FeGoggle.dim(settings.getLens().getDisplayName() + " | " + lensPattern().getDisplayName()));
        } else {
            tooltip.add(FeGoggle.more());
        }

        return true;
    }

    // ==================== Alert Lens ====================

    /** The blink pattern the configured alert style gives the current signal state. */
    public SignalPattern lensPattern() {
        // Changes with signalState alone, so a new pattern follows each evaluation.
        return settings.getAlertStyle().patternFor(signalState);
    }

    /** The lamp colour: the chosen lens colour, or with an auto lens the colour of the current
     *  signal state (green, amber, red). */
    public int lensColour() {
        StatusTowerLightSettings.Lens lens = settings.getLens();
        if (!lens.isAuto()) {
            return lens.rgb();
        }

        return switch (signalState) {
            case CRITICAL -> 0xF2402C;
            case WARNING, NO_DATA -> 0xFFA61E;
            case OFF, NORMAL -> 0x4ADE5A;
        };
    }

    // ==================== Comparator ====================

    /** Comparator output follows the alert state, not the raw metric value. */
    public int comparatorLevel() {
        // Example: a warning gives 10, and NO_DATA at 7 sits between healthy and warning, so
        // comparators can tell silence from both.
        return switch (signalState) {
            case OFF -> 0;
            case NORMAL -> 5;
            case NO_DATA -> 7;
            case WARNING -> 10;
            case CRITICAL -> 15;
        };
    }

    // ==================== Glow ladder ====================

    /** Map the current signal state onto the block's glow property. */
    private StatusTowerLightBlock.Glow computeGlow() {
        // NO_DATA shares the middle glow with WARNING, so a silent source stays visibly lit.
        return switch (signalState) {
            case OFF -> StatusTowerLightBlock.Glow.OFF;
            case NORMAL -> StatusTowerLightBlock.Glow.DIM;
            case NO_DATA, WARNING -> StatusTowerLightBlock.Glow.MID;
            case CRITICAL -> StatusTowerLightBlock.Glow.HOT;
        };
    }

    // ==================== Networking ====================
    
    private void syncToClient() {
        // Marks the block for saving, then sends a block update with flag 3, which leads to
        // getUpdatePacket sending the full tag to clients.
        setChanged();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    // ==================== IAutoDataReceiver ====================
    
    public void onReceiveData(BlockPos sourcePos, String sourceType, int lineIndex, float value,
                              MetricType type, String rawLabelText) {
        if (level == null || level.isClientSide) return;

        // Registration comes first, so a push from a new position clears the old source's samples
        // before this one is stored.
        registerOrUpdateSource(sourcePos, sourceType);
        String metricId = "line_" + lineIndex;
        // Strip formatting codes from the display line
        String label = rawLabelText == null ? "" : rawLabelText.replaceAll("\u00a7[0-9a-fk-or]", "").trim();
        int colonIndex = label.indexOf(':');
        // Must be above zero: a line that starts with a colon keeps its whole text. An empty line
        // falls back to the metric type's display name.
        if (colonIndex > 0) {
            label = label.substring(0, colonIndex).trim();
        } else if (label.isEmpty()) {
            label = type.getDisplayName();
        }

        linkedMetrics.put(metricId, new MetricSample(metricId, label, value, type));
        lastLinkedDataTick = level.getGameTime();
        // Only marks the block dirty. Clients see the data after the next tick's evaluation, and
        // only if it changes something visible.
        setChanged();
    }

    @Override
    public void onAutoData(BlockPos sourcePos, String sourceType, String metricId, String label,
                           float value, MetricType type) {
        if (level == null || level.isClientSide) return;

        registerOrUpdateSource(sourcePos, sourceType);
        linkedMetrics.put(metricId, new MetricSample(metricId, label, value, type));
        lastLinkedDataTick = level.getGameTime();
        setChanged();
    }

    @Override
    public void setSourceType(String sourceType) {
        // Ignored until a linked source exists.
        if (linkedSource != null) {
            linkedSource.setSourceType(sourceType);
        }
    }

    @Override
    public SourceConfig registerOrUpdateSource(BlockPos sourcePos, String sourceType) {
        long gameTime = level != null ? level.getGameTime() : 0L;
        // A new position creates a config with the next id and a first-connect tick, and drops all
        // samples from the old source. The same position only refreshes the type. With no level,
        // ticks are recorded as 0.
        if (linkedSource == null || !linkedSource.getSourcePos().equals(sourcePos)) {
            linkedSource = new SourceConfig(String.valueOf(nextAutoSourceIndex++), sourcePos, sourceType);
            linkedSource.setFirstConnectTick(gameTime);
            linkedMetrics.clear();
        } else {
            linkedSource.setSourceType(sourceType);
            linkedSource.setSourcePos(sourcePos);
        }

        linkedSource.setLastDataTick(gameTime);
        return linkedSource;
    }
    
    // ==================== NBT ====================
    
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Also used for update tags, so clients receive settings, linked state, active fields and
        // buffer data in one tag.
        super.saveAdditional(tag, registries);

        tag.put("Settings", settings.save());

        if (linkedSource != null) {
            tag.put("LinkedSource", linkedSource.save());
        }
        tag.putInt("NextAutoSourceIndex", nextAutoSourceIndex);
        tag.putLong("LastLinkedDataTick", lastLinkedDataTick);

        // Enums are stored by name; loadAdditional replaces unknown names with defaults.
        tag.putString("SignalState", signalState.name());
        tag.putString("SourceState", sourceState.name());
        if (activeSourcePos != null) {
            tag.putLong("ActiveSourcePos", activeSourcePos.asLong());
        }
        tag.putString("ActiveSourceType", activeSourceType);
        tag.putString("ActiveMetricId", activeMetricId);
        tag.putString("ActiveMetricLabel", activeMetricLabel);
        tag.putString("ActiveMetricType", activeMetricType.name());
        tag.putFloat("ActiveMetricValue", activeMetricValue);

        // Every segment saves its own buffer, including segments whose charge was already handed
        // to the base.
        feConsumer.save(tag);
    }
    
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Missing keys reset to defaults, except settings, which stay as they are when absent.
        // This also runs on clients through handleUpdateTag.
        super.loadAdditional(tag, registries);

        if (tag.contains("Settings")) {
            settings = StatusTowerLightSettings.load(tag.getCompound("Settings"));
        }

        linkedSource = tag.contains("LinkedSource") ? SourceConfig.load(tag.getCompound("LinkedSource")) : null;
        nextAutoSourceIndex = tag.contains("NextAutoSourceIndex") ? tag.getInt("NextAutoSourceIndex") : 1;
        lastLinkedDataTick = tag.contains("LastLinkedDataTick") ? tag.getLong("LastLinkedDataTick") : Long.MIN_VALUE;

        try {
            // An absent key reads as an empty string, which valueOf rejects, so missing or unknown
            // names fall back to NO_DATA.
            signalState = SignalState.valueOf(tag.getString("SignalState"));
        } catch (Exception e) {
            signalState = SignalState.NO_DATA;
        }

        try {
            sourceState = SourceState.valueOf(tag.getString("SourceState"));
        } catch (Exception e) {
            sourceState = SourceState.MISSING;
        }

        // Positions are stored packed into a long; if the key is absent there is no active source.
        activeSourcePos = tag.contains("ActiveSourcePos") ? BlockPos.of(tag.getLong("ActiveSourcePos")) : null;
        activeSourceType = tag.getString("ActiveSourceType");
        activeMetricId = tag.getString("ActiveMetricId");
        activeMetricLabel = tag.getString("ActiveMetricLabel");

        try {
            activeMetricType = MetricType.valueOf(tag.getString("ActiveMetricType"));
        } catch (Exception e) {
            activeMetricType = MetricType.GENERIC;
        }

        activeMetricValue = tag.contains("ActiveMetricValue") ? tag.getFloat("ActiveMetricValue") : 0F;

        // Restores this segment's own buffer; bankPos isn't saved, so adoptBank re-links on the
        // first tick.
        feConsumer.load(tag);
    }
    
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Sends the full saved state, not a smaller view, so clients can render summaries and
        // power lines.
        CompoundTag tag = super.getUpdateTag(registries);
        saveAdditional(tag, registries);
        return tag;
    }
    
    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet's tag comes from getUpdateTag, so it carries the same data.
        return ClientboundBlockEntityDataPacket.create(this);
    }
    
    @Override
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket pkt, HolderLookup.Provider registries) {
        CompoundTag tag = pkt.getTag();
        if (tag != null) {
            // A packet with no tag leaves the client copy unchanged.
            handleUpdateTag(tag, registries);
        }
    }
    
    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Every field is overwritten from the tag, so client state always matches the last server
        // sync.
        loadAdditional(tag, registries);
    }
    
    // ==================== Helpers ====================

    private static String formatNumber(float value) {
        // Near-whole values print without decimals: 75.0004 gives "75", and 12.34 gives "12.3".
        // The decimal separator follows the default locale.
        if (Math.abs(value - Math.round(value)) < 0.001F) {
            return Integer.toString(Math.round(value));
        }
        return String.format("%.1f", value);
    }

    /**
     * One named reading. Local readings live only for one evaluation; linked ones persist in
     * linkedMetrics.
     */
    private record MetricSample(String metricId, String label, float value, MetricType type) {
    }

    /**
     * Callers check the nullable fields, but normalizeLocalBinding always fills them, and its
     * state is always BOUND.
     */
    private record LocalBinding(@Nullable BlockPos pos, @Nullable BlockEntity blockEntity, SourceState state) {
    }

    /**
     * Used only for summaries and kind previews; it never changes the lamp.
     */
    private record SourcePreview(SourceState sourceState, @Nullable BlockPos sourcePos, String sourceType,
                                 StatusTowerLightSettings.SourceKind sourceKind) {
    }

    /**
     * The full result of one evaluation, copied field by field into the active* fields.
     */
    private record Evaluation(SignalState signalState, SourceState sourceState, @Nullable BlockPos sourcePos,
                              String sourceType, String metricId, String metricLabel, MetricType metricType,
                              float metricValue) {
        private static Evaluation noData(SourceState sourceState, @Nullable BlockPos sourcePos, String sourceType) {
            // Leaves the metric fields empty, so getMetricSummary reports no live metric while the
            // source stays bound.
            return new Evaluation(SignalState.NO_DATA, sourceState, sourcePos, sourceType, "", "", MetricType.GENERIC, 0F);
        }

        private static Evaluation idle() {
            // No source at all: the lamp is OFF, the source is MISSING and there is no position.
            return new Evaluation(SignalState.OFF, SourceState.MISSING, null, "", "", "", MetricType.GENERIC, 0F);
        }
    }
}
