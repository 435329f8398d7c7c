/*
 * Drives a dial block that shows one reading, taken either from the block behind it or from a
 * linked source that pushes samples in. Each server tick, evaluateAndApply runs the LOCAL or
 * LINKED evaluation. Both build a metric map and classify the source kind, and evaluateMetrics
 * then picks the chosen metric and scales it into 0–1. The result is copied into the active
 * fields, which drive the ACTIVE block state, the comparator signal and, through the update tag,
 * the client, where clientTick eases dialState toward the normalised value. Linked samples arrive
 * through onAutoData or replaceAutoData and time out; after that they are held as stale for a
 * while before the dial drops to no data.
 */
package com.alsator.blockentity;

import com.alsator.block.DataDialBlock;
import com.alsator.data.MetricType;
import com.alsator.display.StatsDisplayTarget;
import com.alsator.util.CopyableSettings;
import com.alsator.util.InstrumentSourceHelper;
import com.alsator.util.InventoryLookupHelper;
import com.alsator.util.ItemHandlerMetrics;
import com.alsator.util.KineticNetworkMetrics;
import com.alsator.util.StockpileSwitchMetrics;
import com.simibubi.create.content.fluids.tank.BoilerData;
import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.gauge.SpeedGaugeBlockEntity;
import com.simibubi.create.content.kinetics.gauge.StressGaugeBlockEntity;
import com.simibubi.create.content.logistics.vault.ItemVaultBlockEntity;
import com.simibubi.create.content.redstone.thresholdSwitch.ThresholdSwitchBlockEntity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.createmod.catnip.theme.Color;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

public class DataDialBE extends BlockEntity implements IAutoDataReceiver, CopyableSettings {
    /**
     * Minimum change in the 0–1 normalised value that counts as worth syncing; the raw value uses
     * its own 0.25 threshold in evaluateAndApply.
     */
    private static final float EPSILON = 0.01f;
    /**
     * Linked samples older than this many ticks are no longer read as fresh, and evaluateLinked
     * falls back to holdLinkedEvaluation.
     */
    private static final long LINK_TIMEOUT_TICKS = 60L;
    /**
     * Ticks after the last linked sample during which the previous reading is still shown, marked
     * stale. With data last at tick 1000, ticks 1061 to 1100 show the stale reading and tick 1101
     * shows nothing.
     */
    private static final long LINK_HOLD_TICKS = 100L;
    /**
     * RPM that fills the dial and reaches the top of the particle colour range; 128 RPM gives 0.5.
     */
    private static final float RPM_MAX = 256.0f;

    /**
     * Player-chosen source mode and per-kind metric; saved, sent to clients, and replaced whole
     * when settings are loaded or applied.
     */
    private DataDialSettings settings = new DataDialSettings();
    /**
     * Latest linked sample per metric id. It is never saved, so after a reload it stays empty
     * until the source sends again, and until then the linked path can only hold the saved
     * reading.
     */
    private final Map<String, MetricSample> linkedMetrics = new LinkedHashMap<>();
    /**
     * The single linked source; a sample from a different position replaces it and clears
     * linkedMetrics.
     */
    @Nullable
    private SourceConfig linkedSource;
    /**
     * Counter that gives each new linked source its string id; it only increases and is saved, so
     * ids are not reused after a reload.
     */
    private int nextAutoSourceIndex = 1;
    /**
     * Game time of the last linked sample; Long.MIN_VALUE marks that nothing has arrived since the
     * link was reset, and holdLinkedEvaluation checks for it before holding.
     */
    private long lastLinkedDataTick = Long.MIN_VALUE;

    /**
     * Snapshot of the last evaluation, written by evaluateAndApply on the server and by
     * loadAdditional; these are the fields the client reads from the update tag.
     */
    private DataDialSettings.SourceKind activeSourceKind = DataDialSettings.SourceKind.NO_SOURCE;
    @Nullable
    private BlockPos activeSourcePos;
    private String activeSourceType = "";
    private String activeMetricId = "";
    private String activeMetricLabel = "";
    private MetricType activeMetricType = MetricType.GENERIC;
    private float activeMetricValue = 0.0f;
    private float normalizedValue = 0.0f;
    private boolean hasData = false;
    private boolean isStale = false;
    /**
     * Last level comparators were told about, so neighbours are notified only when the 0–15 level
     * actually changes.
     */
    private int lastComparatorLevel = 0;

    /**
     * Client-only animation position in 0–1 and its value one tick earlier; neither is saved or
     * synced.
     */
    public float dialState;
    public float prevDialState;

    public DataDialBE(final BlockEntityType<?> type, final BlockPos pos, final BlockState state) {
        super(type, pos, state);
    }

    /**
     * Server side re-evaluates the source every tick; clients return early and only animate in
     * clientTick.
     */
    public void tick() {
        if (this.level == null || this.level.isClientSide()) {
            return;
        }
        this.evaluateAndApply(this.level.getGameTime());
    }

    /**
     * Eases dialState toward the synced reading: 18% of the gap per tick when live, 2% toward zero
     * when stale. Moving from 0 toward 0.5, the dial goes to 0.09, then about 0.164. At targets of
     * 0.40 and above a random jitter is added, and the final clamp keeps that jitter from pushing
     * past either end.
     */
    public void clientTick() {
        if (this.level == null || !this.level.isClientSide()) {
            return;
        }
        this.prevDialState = this.dialState;
        if (this.isStale) {
            this.dialState += (0.0f - this.dialState) * 0.02f;
        } else {
            final float targetState = this.hasData ? this.normalizedValue : 0.0f;
            this.dialState += (targetState - this.dialState) * 0.18f;
            if (this.hasData) {
                final float shakeIntensity = this.getShakeIntensity(targetState);
                if (shakeIntensity > 0.0f) {
                    this.dialState += (this.level.random.nextFloat() - 0.5f) * shakeIntensity;
                }
            }
        }
        this.dialState = Mth.clamp(this.dialState, 0.0f, 1.0f);
    }

    /**
     * Maps the 0–1 value to 0–15 by rounding: 0.5 gives 7.5, which rounds to 8. The min and max
     * bound the result to the redstone range.
     */
    public int getAnalogOutputSignal() {
        return Math.min(15, Math.max(0, Math.round(this.normalizedValue * 15.0f)));
    }

    /**
     * Only RPM readings with data, held ones included, drive particles; the magnitude is used, so
     * reverse rotation counts the same.
     */
    public float getParticleRPM() {
        if (!this.hasData || this.activeMetricType != MetricType.RPM) {
            return 0.0f;
        }
        return Math.abs(this.activeMetricValue);
    }

    /**
     * Returns 0 when there are no particles. Otherwise RPM over RPM_MAX, clamped, picks a blend:
     * below 0.5 it blends within the first colour pair using t doubled, and from 0.5 up within the
     * second pair using 2t−1. At 64 RPM t is 0.25, halfway along the first pair; at 256 RPM and
     * above it is the end of the second pair.
     */
    public int getParticleColor() {
        final float particleRPM = this.getParticleRPM();
        if (particleRPM <= 0.0f) {
            return 0;
        }
        final float t = Mth.clamp(particleRPM / RPM_MAX, 0.0f, 1.0f);
        if (t < 0.5f) {
            return Color.mixColors(0x3F7BFF, 0x42C7A5, t * 2.0f);
        } else {
            return Color.mixColors(0xD9A441, 0xD8572A, t * 2.0f - 1.0f);
        }
    }

    /**
     * Works out which source kind the current mode would see, then asks the settings for the next
     * metric for that kind. On the server the dial is re-evaluated and synced at once; on the
     * client only the dirty flag is set. A null metric means the kind offers none, and this is
     * reported as no source.
     */
    public Component cycleMetric() {
        final DataDialSettings.SourceKind previewSourceKind = this.getPreviewSourceKind(this.settings.getSourceMode());
        final DataDialSettings.Metric nextMetric = this.settings.cycleMetric(previewSourceKind);
        if (this.level != null && !this.level.isClientSide()) {
            this.evaluateAndApply(this.level.getGameTime());
            this.syncToClient();
        } else {
            this.setChanged();
        }
        if (nextMetric == null) {
            return Component.translatable("create_stats.data_dial.no_source");
        }
        return Component.translatable(
                "create_stats.data_dial.metric",
                previewSourceKind.getDisplayName(),
                nextMetric.getDisplayName());
    }

    /**
     * Entering LINKED clears the samples and the last-data tick, so samples that reached the dial
     * before the switch are neither read nor held as stale; the dial waits for fresh data.
     */
    public Component cycleSourceMode() {
        this.settings.cycleSourceMode();
        if (this.settings.getSourceMode() == DataDialSettings.SourceMode.LINKED) {
            this.linkedMetrics.clear();
            this.lastLinkedDataTick = Long.MIN_VALUE;
        }
        if (this.level != null && !this.level.isClientSide()) {
            this.evaluateAndApply(this.level.getGameTime());
            this.syncToClient();
        } else {
            this.setChanged();
        }
        return Component.literal(this.settings.getSourceMode().getDisplayName());
    }

    @Override
    public String settingsKey() {
        return "create_stats:data_dial";
    }

    /**
     * Only the settings are copied; the linked source and the readings stay with this block.
     */
    @Override
    public void writeSettings(final CompoundTag tag, final HolderLookup.Provider registries) {
        tag.put("Settings", this.settings.save());
    }

    @Override
    public boolean applySettings(
            final CompoundTag tag,
            final HolderLookup.Provider registries,
            @Nullable final Player player,
            final boolean clipboard) {
        // Returns false when the tag carries no settings. When clipboard is set, or alreadyHolds
        // reports the tag, it returns true without replacing anything.
        if (!tag.contains("Settings")) {
            return false;
        }
        if (clipboard || this.alreadyHolds(tag, registries)) {
            return true;
        }

        // The mode is read before loading so a change into LINKED can be detected and handled like
        // cycleSourceMode; applying LINKED over LINKED keeps the current samples. The server then
        // re-evaluates and syncs at once.
        final DataDialSettings.SourceMode previousSourceMode = this.settings.getSourceMode();
        this.settings = DataDialSettings.load(tag.getCompound("Settings"));
        if (previousSourceMode != DataDialSettings.SourceMode.LINKED
                && this.settings.getSourceMode() == DataDialSettings.SourceMode.LINKED) {
            this.linkedMetrics.clear();
            this.lastLinkedDataTick = Long.MIN_VALUE;
        }
        if (this.level != null && !this.level.isClientSide()) {
            this.evaluateAndApply(this.level.getGameTime());
            this.syncToClient();
        } else {
            this.setChanged();
        }
        return true;
    }

    /**
     * Runs the chosen evaluation, compares it with the current snapshot, then overwrites the
     * snapshot. Identity fields and flags are compared exactly, and values with tolerances:
     * normalised by EPSILON, raw by 0.25. A stress reading moving from 50.1 to 50.3 changes
     * neither enough, so only setChanged runs and no packet is sent, though the new value is still
     * stored.
     */
    private void evaluateAndApply(final long currentGameTime) {
        final Evaluation evaluation = this.settings.getSourceMode() == DataDialSettings.SourceMode.LOCAL
                ? this.evaluateLocal()
                : this.evaluateLinked(currentGameTime);

        final boolean sourceChanged = this.activeSourceKind != evaluation.sourceKind()
                || !Objects.equals(this.activeSourcePos, evaluation.sourcePos())
                || !Objects.equals(this.activeSourceType, evaluation.sourceType())
                || !Objects.equals(this.activeMetricId, evaluation.metricId())
                || !Objects.equals(this.activeMetricLabel, evaluation.metricLabel())
                || this.activeMetricType != evaluation.metricType()
                || this.hasData != evaluation.hasData()
                || this.isStale != evaluation.stale();
        final boolean valueChanged = Math.abs(this.normalizedValue - evaluation.normalizedValue()) > EPSILON
                || Math.abs(this.activeMetricValue - evaluation.metricValue()) > 0.25f;

        this.activeSourceKind = evaluation.sourceKind();
        this.activeSourcePos = evaluation.sourcePos();
        this.activeSourceType = evaluation.sourceType();
        this.activeMetricId = evaluation.metricId();
        this.activeMetricLabel = evaluation.metricLabel();
        this.activeMetricType = evaluation.metricType();
        this.activeMetricValue = evaluation.metricValue();
        this.normalizedValue = evaluation.normalizedValue();
        this.hasData = evaluation.hasData();
        this.isStale = evaluation.stale();

        // Block state and comparator are updated from the new snapshot before syncing, and each
        // acts only when its own output changes.
        this.updateBlockState();
        this.updateComparatorOutput();
        if (sourceChanged || valueChanged) {
            this.syncToClient();
        } else {
            this.setChanged();
        }
    }

    /**
     * With nothing behind the dial, the settings are given NO_SOURCE; otherwise they are given the
     * detected kind. In both cases ensureMetricSupported is called before the metric is looked up.
     */
    private Evaluation evaluateLocal() {
        final LocalBinding binding = this.resolveLocalBinding();
        if (binding == null) {
            this.settings.ensureMetricSupported(DataDialSettings.SourceKind.NO_SOURCE);
            return Evaluation.noData(DataDialSettings.SourceKind.NO_SOURCE, null, "");
        }

        final SourceReadout readout = this.readLocalMetrics(binding.blockEntity(), binding.accessFace());
        this.settings.ensureMetricSupported(readout.sourceKind());
        return this.evaluateMetrics(readout.sourceKind(), binding.pos(), readout.sourceType(), readout.metrics());
    }

    /**
     * Classifies the linked source from its type name and sample keys. Fresh samples are read only
     * when a link exists, samples are present and the last one is at most LINK_TIMEOUT_TICKS old.
     * Both a timeout and a sample set lacking the chosen metric fall through to
     * holdLinkedEvaluation.
     */
    private Evaluation evaluateLinked(final long currentGameTime) {
        final String sourceType = this.linkedSource != null ? this.linkedSource.getSourceType() : "";
        final BlockPos sourcePos = this.linkedSource != null ? this.linkedSource.getSourcePos() : null;
        final DataDialSettings.SourceKind sourceKind = this.classifyLinkedSource(sourceType, this.linkedMetrics);
        this.settings.ensureMetricSupported(sourceKind);

        if (this.linkedSource == null || this.linkedMetrics.isEmpty() || currentGameTime - this.lastLinkedDataTick > LINK_TIMEOUT_TICKS) {
            return this.holdLinkedEvaluation(sourceKind, sourcePos, sourceType, currentGameTime);
        }

        final Evaluation evaluation = this.evaluateMetrics(sourceKind, sourcePos, sourceType, this.linkedMetrics);
        if (evaluation.hasData()) {
            return evaluation;
        }
        return this.holdLinkedEvaluation(sourceKind, sourcePos, sourceType, currentGameTime);
    }

    private Evaluation holdLinkedEvaluation(
            final DataDialSettings.SourceKind sourceKind,
            @Nullable final BlockPos sourcePos,
            final String sourceType,
            final long currentGameTime) {
        // Keep showing the last reading as stale for a short while; Long.MIN_VALUE means no linked data yet
        if (this.hasData && !this.activeMetricId.isEmpty()
                && this.lastLinkedDataTick != Long.MIN_VALUE
                && currentGameTime - this.lastLinkedDataTick <= LINK_HOLD_TICKS) {
            // Re-emits the current snapshot with hasData and stale both true. It prefers the
            // snapshot's own source details and fills from the current link only where the
            // snapshot is blank.
            return new Evaluation(
                    this.activeSourceKind != DataDialSettings.SourceKind.NO_SOURCE ? this.activeSourceKind : sourceKind,
                    this.activeSourcePos != null ? this.activeSourcePos : sourcePos,
                    this.activeSourceType.isEmpty() ? sourceType : this.activeSourceType,
                    this.activeMetricId,
                    this.activeMetricLabel,
                    this.activeMetricType,
                    this.activeMetricValue,
                    this.normalizedValue,
                    true,
                    true);
        }
        // Past the hold window, or with no previous reading, the dial shows no data for the
        // current link.
        return Evaluation.noData(sourceKind, sourcePos, sourceType);
    }

    /**
     * Looks up the metric chosen for this kind, takes its sample and normalises it. A missing
     * choice or missing sample gives a no-data evaluation for the same source, which the linked
     * path may then hold.
     */
    private Evaluation evaluateMetrics(
            final DataDialSettings.SourceKind sourceKind,
            @Nullable final BlockPos sourcePos,
            final String sourceType,
            final Map<String, MetricSample> metrics) {
        final DataDialSettings.Metric metric = this.settings.getMetric(sourceKind);
        if (metric == null) {
            return Evaluation.noData(sourceKind, sourcePos, sourceType);
        }

        final MetricSample sample = this.selectMetric(sourceKind, metric, metrics);
        if (sample == null) {
            return Evaluation.noData(sourceKind, sourcePos, sourceType);
        }

        final float normalized = this.normalizeMetric(metric, sample.value());
        return new Evaluation(
                sourceKind,
                sourcePos,
                sourceType,
                sample.metricId(),
                sample.label(),
                sample.type(),
                sample.value(),
                normalized,
                true,
                false);
    }

    /**
     * Maps a dial metric to the sample key it reads. Net energy rate falls back to the output rate
     * when no net figure is sent. BOILER_PERCENT reads the boiler gauge for boilers and fill_pct
     * for any other kind. Keys outside this table, such as charge_pct or output_su, are never
     * shown on the dial.
     */
    @Nullable
    private MetricSample selectMetric(
            final DataDialSettings.SourceKind sourceKind,
            final DataDialSettings.Metric metric,
            final Map<String, MetricSample> metrics) {
        return switch (metric) {
            case STRESS_PERCENT -> metrics.get("stress_pct");
            case RPM -> metrics.get("rpm");
            case FILL_PERCENT -> metrics.get("fill_pct");
            case ENERGY_FILL_PERCENT -> metrics.get("energy_fill_pct");
            case ENERGY_STORED -> metrics.get("energy_stored");
            case ENERGY_NET_RATE -> {
                final MetricSample net = metrics.get("energy_net_rate");
                yield net != null ? net : metrics.get("energy_output_rate");
            }
            case BOILER_PERCENT -> metrics.get(sourceKind == DataDialSettings.SourceKind.BOILER ? "boiler_gauge" : "fill_pct");
            case HEAT_PERCENT -> metrics.get("heat_pct");
        };
    }

    /**
     * Scales each metric into 0–1 against a fixed full scale: percentages by 100, RPM by RPM_MAX,
     * stored energy by 1,000,000 and net rate by 8,192. RPM and net rate use their magnitude,
     * while negative stored energy clamps to 0. For example, 250,000 stored gives 0.25 and a net
     * rate of −4,096 gives 0.5.
     */
    private float normalizeMetric(final DataDialSettings.Metric metric, final float value) {
        return switch (metric) {
            case STRESS_PERCENT, FILL_PERCENT, ENERGY_FILL_PERCENT, BOILER_PERCENT, HEAT_PERCENT ->
                    Mth.clamp(value / 100.0f, 0.0f, 1.0f);
            case RPM -> Mth.clamp(Math.abs(value) / RPM_MAX, 0.0f, 1.0f);
            case ENERGY_STORED -> Mth.clamp(value / 1_000_000.0f, 0.0f, 1.0f);
            case ENERGY_NET_RATE -> Mth.clamp(Math.abs(value) / 8_192.0f, 0.0f, 1.0f);
        };
    }

    /**
     * Reads the block one step in the FACING direction and queries it on the opposite face, the
     * one turned toward the dial. With FACING north, the dial reads the block to its north through
     * that block's south side. Returns null without a level or without a block entity there.
     */
    @Nullable
    private LocalBinding resolveLocalBinding() {
        if (this.level == null) {
            return null;
        }

        final Direction front = this.getBlockState().getValue(DataDialBlock.FACING);
        final Direction accessFace = front.getOpposite();
        final BlockPos rearPos = this.worldPosition.relative(front);
        final BlockEntity rearBlockEntity = this.level.getBlockEntity(rearPos);
        if (rearBlockEntity == null) {
            return null;
        }

        return this.normalizeLocalBinding(rearPos, rearBlockEntity, accessFace);
    }

    /**
     * Multiblock tanks and vaults are redirected to their controller, so the dial reads the whole
     * structure and reports the controller's position. A tank with no controller falls through to
     * the vault check and then binds as itself.
     */
    private LocalBinding normalizeLocalBinding(
            final BlockPos rearPos,
            final BlockEntity rearBlockEntity,
            final Direction accessFace) {
        if (rearBlockEntity instanceof FluidTankBlockEntity fluidTank) {
            final FluidTankBlockEntity controller = fluidTank.getControllerBE();
            if (controller != null) {
                return new LocalBinding(controller.getBlockPos(), controller, accessFace);
            }
        }
        if (rearBlockEntity instanceof ItemVaultBlockEntity itemVault) {
            final ItemVaultBlockEntity controller = itemVault.getControllerBE() != null ? itemVault.getControllerBE() : itemVault;
            return new LocalBinding(controller.getBlockPos(), controller, accessFace);
        }
        return new LocalBinding(rearPos, rearBlockEntity, accessFace);
    }

    /**
     * Builds the metric map and source kind for one block entity; checks run most specific first
     * and the first match returns. The order is energy storage found by InstrumentSourceHelper,
     * then gauges, clutches and the flywheel, then any kinetic block, the stockpile switch, fluid
     * tanks, and finally generic item or fluid capabilities. Create's gauges are kinetic block
     * entities, so their checks must stay above the general kinetic branch.
     */
    private SourceReadout readLocalMetrics(final BlockEntity blockEntity, final Direction accessFace) {
        final Map<String, MetricSample> metrics = new LinkedHashMap<>();

        final InstrumentSourceHelper.SourceReadout genericSourceReadout =
                InstrumentSourceHelper.readSource(blockEntity, accessFace);
        if (genericSourceReadout.sourceKind() == InstrumentSourceHelper.SourceKind.ENERGY_STORAGE) {
            for (final InstrumentSourceHelper.MetricSample metricSample :
                    genericSourceReadout.metrics().values()) {
                metrics.put(metricSample.metricId(), new MetricSample(
                        metricSample.metricId(),
                        metricSample.label(),
                        metricSample.value(),
                        metricSample.type()));
            }
            return new SourceReadout(
                    genericSourceReadout.sourceType(),
                    DataDialSettings.SourceKind.ENERGY_STORAGE,
                    metrics);
        }

        if (blockEntity instanceof StressGaugeBlockEntity gauge) {
            // The stress gauge's dialTarget is treated as a 0–1 fraction and scaled to percent.
            metrics.put("stress_pct", new MetricSample("stress_pct", "Stress %", gauge.dialTarget * 100.0f, MetricType.STRESS_PERCENT));
            metrics.put("rpm", new MetricSample("rpm", "RPM", Math.abs(gauge.getSpeed()), MetricType.RPM));
            return new SourceReadout(this.resolveSourceType(blockEntity), DataDialSettings.SourceKind.KINETIC_STRESS, metrics);
        }

        if (blockEntity instanceof SafetyClutchBE clutch) {
            metrics.put("stress_pct", new MetricSample("stress_pct", "Stress %", clutch.getLastStressPercent(), MetricType.STRESS_PERCENT));
            metrics.put("rpm", new MetricSample("rpm", "RPM", Math.abs(clutch.getSpeed()), MetricType.RPM));
            return new SourceReadout("Safety Clutch", DataDialSettings.SourceKind.KINETIC_STRESS, metrics);
        }

        if (blockEntity instanceof AutoTransmissionClutchBE clutch) {
            metrics.put("stress_pct", new MetricSample("stress_pct", "Stress %", clutch.getLastStressPercent(), MetricType.STRESS_PERCENT));
            metrics.put("rpm", new MetricSample("rpm", "RPM", Math.abs(clutch.getSpeed()), MetricType.RPM));
            return new SourceReadout("Auto Variable Clutch", DataDialSettings.SourceKind.KINETIC_STRESS, metrics);
        }

        if (blockEntity instanceof SpeedGaugeBlockEntity gauge) {
            // Speedometer RPM stays signed here; normalisation and particles take its magnitude
            // later. It is reported as a stress source when a network stress readout is available,
            // and otherwise as speed only.
            metrics.put("rpm", new MetricSample("rpm", "RPM", gauge.getSpeed(), MetricType.RPM));
            if (KineticNetworkMetrics.supportsStressReadout(gauge)) {
                final KineticNetworkMetrics.Readout readout = KineticNetworkMetrics.read(gauge);
                metrics.put("stress_pct", new MetricSample("stress_pct", "Stress %", readout.stressPercent(), MetricType.STRESS_PERCENT));
                return new SourceReadout("Speedometer", DataDialSettings.SourceKind.KINETIC_STRESS, metrics);
            }
            return new SourceReadout("Speedometer", DataDialSettings.SourceKind.KINETIC_SPEED, metrics);
        }

        if (blockEntity instanceof KineticFlywheelBE flywheel) {
            final float chargePct = flywheel.getChargePercent();
            // Charge is also stored under stress_pct, so a dial set to the stress metric shows
            // flywheel charge. The BOOLEAN_FLAG samples are 1 or 0.
            metrics.put("stress_pct", new MetricSample("stress_pct", "Charge %", chargePct, MetricType.FILL_LEVEL));
            metrics.put("charge_pct", new MetricSample("charge_pct", "Charge %", chargePct, MetricType.FILL_LEVEL));
            metrics.put("stored_rpm", new MetricSample("stored_rpm", "Stored RPM", flywheel.getStoredRpm(), MetricType.RPM));
            metrics.put("rpm", new MetricSample("rpm", "RPM", Math.abs(flywheel.getStoredRpm()), MetricType.RPM));
            metrics.put("output_su", new MetricSample("output_su", "Output (SU)", flywheel.getOutputStress(), MetricType.STRESS_SU));
            metrics.put("charging", new MetricSample("charging", "Charging", flywheel.getMode() == KineticFlywheelBE.Mode.CHARGING ? 1f : 0f, MetricType.BOOLEAN_FLAG));
            metrics.put("discharging", new MetricSample("discharging", "Discharging", flywheel.getMode() == KineticFlywheelBE.Mode.DISCHARGING ? 1f : 0f, MetricType.BOOLEAN_FLAG));
            return new SourceReadout("Kinetic Flywheel", DataDialSettings.SourceKind.KINETIC_STRESS, metrics);
        }

        // Any other kinetic block reports unsigned RPM and, when the network supports it, stress
        // percent.
        if (blockEntity instanceof KineticBlockEntity kinetic) {
            metrics.put("rpm", new MetricSample("rpm", "RPM", Math.abs(kinetic.getSpeed()), MetricType.RPM));
            if (KineticNetworkMetrics.supportsStressReadout(kinetic)) {
                final KineticNetworkMetrics.Readout readout = KineticNetworkMetrics.read(kinetic);
                metrics.put("stress_pct", new MetricSample("stress_pct", "Stress %", readout.stressPercent(), MetricType.STRESS_PERCENT));
                return new SourceReadout(this.resolveSourceType(blockEntity), DataDialSettings.SourceKind.KINETIC_STRESS, metrics);
            }
            return new SourceReadout(this.resolveSourceType(blockEntity), DataDialSettings.SourceKind.KINETIC_SPEED, metrics);
        }

        if (blockEntity instanceof ThresholdSwitchBlockEntity stockpileSwitch) {
            final StockpileSwitchMetrics.Readout readout = StockpileSwitchMetrics.read(stockpileSwitch);
            metrics.put("fill_pct", new MetricSample("fill_pct", "Fill %", readout.fillPercent(), MetricType.FILL_LEVEL));
            // The switch counts as fluid storage only when its amount is measured in millibuckets;
            // any other amount type is treated as items.
            final DataDialSettings.SourceKind sourceKind = readout.amountMetricType() == MetricType.FLUID_MB
                    ? DataDialSettings.SourceKind.FLUID_STORAGE
                    : DataDialSettings.SourceKind.ITEM_STORAGE;
            return new SourceReadout("Stockpile Switch", sourceKind, metrics);
        }

        // A tank segment reads its controller, or itself if it has none. An active boiler adds
        // gauge and heat percentages and turns the source into BOILER; otherwise the tank is plain
        // fluid storage.
        if (blockEntity instanceof FluidTankBlockEntity tank) {
            final FluidTankBlockEntity controller = tank.getControllerBE() != null ? tank.getControllerBE() : tank;
            metrics.put("fill_pct", new MetricSample("fill_pct", "Fill %", controller.getFillState() * 100.0f, MetricType.FILL_LEVEL));
            final BoilerData boiler = controller.boiler;
            if (boiler != null && boiler.isActive()) {
                metrics.put("boiler_gauge", new MetricSample("boiler_gauge", "Boiler %", boiler.gauge.getValue(1.0f) * 100.0f, MetricType.FILL_LEVEL));
                metrics.put("heat_pct", new MetricSample("heat_pct", "Heat %", this.getBoilerHeatPercent(controller, boiler), MetricType.FILL_LEVEL));
                return new SourceReadout("Steam Boiler", DataDialSettings.SourceKind.BOILER, metrics);
            }
            return new SourceReadout("Fluid Tank", DataDialSettings.SourceKind.FLUID_STORAGE, metrics);
        }

        final IItemHandler itemHandler = this.resolveItemHandler(blockEntity, accessFace);
        if (itemHandler != null) {
            final ItemHandlerMetrics.Readout readout = ItemHandlerMetrics.read(itemHandler);
            metrics.put("fill_pct", new MetricSample("fill_pct", "Fill %", readout.fillPercent(), MetricType.FILL_LEVEL));
            return new SourceReadout(this.resolveSourceType(blockEntity), DataDialSettings.SourceKind.ITEM_STORAGE, metrics);
        }

        // Sums all tanks before dividing, so tanks holding 500 of 1000 and 0 of 1000 give 25%.
        // Zero total capacity yields 0 rather than a division by zero.
        final IFluidHandler fluidHandler = this.resolveFluidHandler(blockEntity, accessFace);
        if (fluidHandler != null) {
            float totalAmount = 0.0f;
            float totalCapacity = 0.0f;
            for (int tank = 0; tank < fluidHandler.getTanks(); tank++) {
                totalAmount += fluidHandler.getFluidInTank(tank).getAmount();
                totalCapacity += fluidHandler.getTankCapacity(tank);
            }
            final float fillPercent = totalCapacity > 0 ? totalAmount * 100.0f / totalCapacity : 0.0f;
            metrics.put("fill_pct", new MetricSample("fill_pct", "Fill %", fillPercent, MetricType.FILL_LEVEL));
            return new SourceReadout(this.resolveSourceType(blockEntity), DataDialSettings.SourceKind.FLUID_STORAGE, metrics);
        }

        // Nothing was recognised: the map stays empty and the kind is UNKNOWN, so evaluateMetrics
        // finds no sample.
        return new SourceReadout(this.resolveSourceType(blockEntity), DataDialSettings.SourceKind.UNKNOWN, metrics);
    }

    /**
     * Heat percent is active heat over the lower of the size limit and the water-supply limit.
     * With activeHeat 6 and limits 9 and 12, the result is 6/9, about 66.7%. A limit of zero or
     * less returns 0 before the division.
     */
    private float getBoilerHeatPercent(final FluidTankBlockEntity controller, final BoilerData boiler) {
        final int maxLevel = Math.min(
                boiler.getMaxHeatLevelForBoilerSize(controller.getTotalTankSize()),
                boiler.getMaxHeatLevelForWaterSupply());
        if (maxLevel <= 0) {
            return 0.0f;
        }
        return Mth.clamp(boiler.activeHeat * 100.0f / maxLevel, 0.0f, 100.0f);
    }

    @Nullable
    private IItemHandler resolveItemHandler(final BlockEntity blockEntity, final Direction accessFace) {
        return InventoryLookupHelper.resolveItemHandler(blockEntity.getLevel(), blockEntity.getBlockPos(), blockEntity, accessFace);
    }

    /**
     * Asks for the fluid capability on the facing side first and, when that yields nothing, with
     * no side.
     */
    @Nullable
    private IFluidHandler resolveFluidHandler(final BlockEntity blockEntity, final Direction accessFace) {
        IFluidHandler handler = blockEntity.getLevel().getCapability(
                Capabilities.FluidHandler.BLOCK,
                blockEntity.getBlockPos(),
                accessFace);
        if (handler == null) {
            handler = blockEntity.getLevel().getCapability(
                    Capabilities.FluidHandler.BLOCK,
                    blockEntity.getBlockPos(),
                    null);
        }
        return handler;
    }

    /**
     * Guesses the kind of a linked source, first from which sample keys are present and then from
     * words in its type name. Order settles overlaps: boiler keys win over fill_pct, and
     * stress_pct wins over rpm because stress sources also send rpm. Name matching covers a link
     * that has a type but no samples yet. An empty type with no samples is NO_SOURCE, and any
     * other type is UNKNOWN.
     */
    private DataDialSettings.SourceKind classifyLinkedSource(
            final String sourceType,
            final Map<String, MetricSample> metrics) {
        if (metrics.containsKey("boiler_gauge") || metrics.containsKey("heat_pct") || metrics.containsKey("heat_level")) {
            return DataDialSettings.SourceKind.BOILER;
        }
        if (metrics.containsKey("stress_pct")) {
            return DataDialSettings.SourceKind.KINETIC_STRESS;
        }
        if (metrics.containsKey("rpm")) {
            return DataDialSettings.SourceKind.KINETIC_SPEED;
        }
        if (metrics.containsKey("energy_fill_pct")
                || metrics.containsKey("energy_stored")
                || metrics.containsKey("energy_capacity")
                || metrics.containsKey("energy_net_rate")
                || metrics.containsKey("energy_output_rate")
                || metrics.containsKey("energy_input_rate")) {
            return DataDialSettings.SourceKind.ENERGY_STORAGE;
        }
        // fill_pct alone is ambiguous, so the type name separates fluid containers from item ones.
        // A name like Fluid Tank gives FLUID_STORAGE, and anything without those words gives
        // ITEM_STORAGE.
        if (metrics.containsKey("fill_pct")) {
            final String normalized = sourceType.toLowerCase();
            if (normalized.contains("boiler") || normalized.contains("tank") || normalized.contains("fluid")) {
                return DataDialSettings.SourceKind.FLUID_STORAGE;
            }
            return DataDialSettings.SourceKind.ITEM_STORAGE;
        }

        final String normalized = sourceType.toLowerCase();
        if (normalized.contains("portable engine") || normalized.contains("steering wheel")) {
            return DataDialSettings.SourceKind.KINETIC_SPEED;
        }
        if (normalized.contains("energy")
                || normalized.matches(".*\\bfe\\b.*")
                || normalized.contains("accumulator")
                || normalized.contains("alternator")
                || normalized.contains("electric motor")
                || normalized.contains("connector")) {
            return DataDialSettings.SourceKind.ENERGY_STORAGE;
        }
        if (sourceType.isEmpty()) {
            return DataDialSettings.SourceKind.NO_SOURCE;
        }
        return DataDialSettings.SourceKind.UNKNOWN;
    }

    /**
     * Prefers the type name the stats display link would report, unless it is one of that link's
     * generic container names; otherwise it uses the block's display name.
     */
    private String resolveSourceType(final BlockEntity blockEntity) {
        final String analogTransmitterType = StatsDisplayTarget.getStatsDisplayLinkSourceType(blockEntity);
        if (!analogTransmitterType.isEmpty() && !StatsDisplayTarget.isGenericContainerType(analogTransmitterType)) {
            return analogTransmitterType;
        }
        return blockEntity.getBlockState().getBlock().getName().getString();
    }

    /**
     * Step table of jitter amplitude by target fill: none below 0.40, then rising at 0.75 and
     * 0.90. At 0.8 the amplitude is 0.009, so each tick moves the dial by up to 0.0045 either way.
     */
    private float getShakeIntensity(final float fill) {
        if (fill < 0.40f) {
            return 0.0f;
        } else if (fill < 0.75f) {
            return 0.0035f;
        } else if (fill < 0.90f) {
            return 0.0090f;
        } else {
            return 0.0180f;
        }
    }

    /**
     * Keeps the block's ACTIVE property equal to hasData, held readings included, and writes only
     * when they differ; flag 3 updates neighbours and sends the change to clients. Blocks lacking
     * the property are left alone.
     */
    private void updateBlockState() {
        if (this.level == null || this.level.isClientSide() || !this.getBlockState().hasProperty(DataDialBlock.ACTIVE)) {
            return;
        }
        final BlockState current = this.getBlockState();
        if (current.getValue(DataDialBlock.ACTIVE) != this.hasData) {
            this.level.setBlock(this.worldPosition, current.setValue(DataDialBlock.ACTIVE, this.hasData), 3);
        }
    }

    /**
     * Notifies neighbours such as comparators only when the rounded 0–15 level changes, so drift
     * within one level causes no updates.
     */
    private void updateComparatorOutput() {
        if (this.level == null || this.level.isClientSide()) {
            return;
        }
        final int newLevel = this.getAnalogOutputSignal();
        if (newLevel == this.lastComparatorLevel) {
            return;
        }
        this.lastComparatorLevel = newLevel;
        this.level.updateNeighbourForOutputSignal(this.worldPosition, this.getBlockState().getBlock());
    }

    /**
     * Marks the block entity dirty and asks the level to send a block update. That update goes out
     * through getUpdatePacket, and the client feeds it to handleUpdateTag.
     */
    private void syncToClient() {
        this.setChanged();
        if (this.level != null) {
            this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), 3);
        }
    }

    /**
     * Detects the source kind for a mode without changing any state. For LOCAL it reads the rear
     * block in full, costing as much as a local evaluation; for LINKED it classifies the cached
     * link.
     */
    public DataDialSettings.SourceKind getPreviewSourceKind(final DataDialSettings.SourceMode sourceMode) {
        if (sourceMode == DataDialSettings.SourceMode.LOCAL) {
            final LocalBinding binding = this.resolveLocalBinding();
            if (binding == null) {
                return DataDialSettings.SourceKind.NO_SOURCE;
            }
            return this.readLocalMetrics(binding.blockEntity(), binding.accessFace()).sourceKind();
        }
        return this.classifyLinkedSource(
                this.linkedSource != null ? this.linkedSource.getSourceType() : "",
                this.linkedMetrics);
    }

    /**
     * Merges a single linked sample. registerOrUpdateSource runs first because it may clear the
     * map for a new source or a changed type, and the new sample must survive that clear. The
     * reading is not evaluated here; the next server tick picks it up.
     */
    @Override
    public void onAutoData(
            final BlockPos sourcePos,
            final String sourceType,
            final String metricId,
            final String metricLabel,
            final float value,
            final MetricType type) {
        if (this.level == null || this.level.isClientSide()) {
            return;
        }
        this.registerOrUpdateSource(sourcePos, sourceType);
        this.linkedMetrics.put(metricId, new MetricSample(metricId, metricLabel, value, type));
        this.lastLinkedDataTick = this.level.getGameTime();
        this.setChanged();
    }

    /**
     * Replaces the whole linked sample set and stamps the arrival tick, so metrics the source
     * stopped sending disappear. An empty map leaves the link with no samples, which
     * evaluateLinked treats as missing data.
     */
    public void replaceAutoData(
            final BlockPos sourcePos,
            final String sourceType,
            final Map<String, InstrumentSourceHelper.MetricSample> metrics) {
        if (this.level == null || this.level.isClientSide()) {
            return;
        }
        this.registerOrUpdateSource(sourcePos, sourceType);
        this.linkedMetrics.clear();
        for (final InstrumentSourceHelper.MetricSample metric : metrics.values()) {
            this.linkedMetrics.put(metric.metricId(), new MetricSample(
                    metric.metricId(),
                    metric.label(),
                    metric.value(),
                    metric.type()));
        }
        this.lastLinkedDataTick = this.level.getGameTime();
        this.setChanged();
    }

    /**
     * Renames the current link without clearing samples, unlike a type change through
     * registerOrUpdateSource; with no link it does nothing.
     */
    @Override
    public void setSourceType(final String sourceType) {
        if (this.linkedSource == null) {
            return;
        }
        this.linkedSource.setSourceType(sourceType);
    }

    /**
     * A different position starts a new link with a fresh id from the counter, the first-connect
     * tick and an empty sample map. With the counter at 3, the new source gets id 3 and the
     * counter moves to 4. The same position with another type clears the samples, so keys from the
     * old type are not mixed in. Either way the last-data tick is stamped, falling back to 0
     * without a level.
     */
    @Override
    public SourceConfig registerOrUpdateSource(final BlockPos sourcePos, final String sourceType) {
        final long now = this.level != null ? this.level.getGameTime() : 0L;
        if (this.linkedSource == null || !this.linkedSource.getSourcePos().equals(sourcePos)) {
            this.linkedSource = new SourceConfig(String.valueOf(this.nextAutoSourceIndex++), sourcePos, sourceType);
            this.linkedSource.setFirstConnectTick(now);
            this.linkedMetrics.clear();
        } else {
            if (!Objects.equals(this.linkedSource.getSourceType(), sourceType)) {
                this.linkedMetrics.clear();
            }
            this.linkedSource.setSourceType(sourceType);
            this.linkedSource.setSourcePos(sourcePos);
        }
        this.linkedSource.setLastDataTick(now);
        return this.linkedSource;
    }

    /**
     * Saves the settings, link configuration, id counter, last-data tick and the whole active
     * snapshot; linkedMetrics and the dial animation are not written. getUpdateTag reuses this, so
     * clients receive exactly these fields.
     */
    @Override
    protected void saveAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Settings", this.settings.save());
        if (this.linkedSource != null) {
            tag.put("LinkedSource", this.linkedSource.save());
        }
        tag.putInt("NextAutoSourceIndex", this.nextAutoSourceIndex);
        tag.putLong("LastLinkedDataTick", this.lastLinkedDataTick);
        tag.putString("ActiveSourceKind", this.activeSourceKind.name());
        if (this.activeSourcePos != null) {
            tag.putLong("ActiveSourcePos", this.activeSourcePos.asLong());
        }
        tag.putString("ActiveSourceType", this.activeSourceType);
        tag.putString("ActiveMetricId", this.activeMetricId);
        tag.putString("ActiveMetricLabel", this.activeMetricLabel);
        tag.putString("ActiveMetricType", this.activeMetricType.name());
        tag.putFloat("ActiveMetricValue", this.activeMetricValue);
        tag.putFloat("NormalizedValue", this.normalizedValue);
        tag.putBoolean("HasData", this.hasData);
        tag.putBoolean("IsStale", this.isStale);
    }

    /**
     * Missing keys fall back to defaults. Unknown or empty enum names make valueOf throw, which is
     * caught and replaced by NO_SOURCE or GENERIC. Settings are kept when the tag has none.
     * lastComparatorLevel is recomputed from the loaded value, so a reload does not notify
     * neighbours again.
     */
    @Override
    public void loadAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);

        if (tag.contains("Settings")) {
            this.settings = DataDialSettings.load(tag.getCompound("Settings"));
        }
        this.linkedSource = tag.contains("LinkedSource") ? SourceConfig.load(tag.getCompound("LinkedSource")) : null;
        this.nextAutoSourceIndex = tag.contains("NextAutoSourceIndex") ? tag.getInt("NextAutoSourceIndex") : 1;
        this.lastLinkedDataTick = tag.contains("LastLinkedDataTick") ? tag.getLong("LastLinkedDataTick") : Long.MIN_VALUE;

        try {
            this.activeSourceKind = DataDialSettings.SourceKind.valueOf(tag.getString("ActiveSourceKind"));
        } catch (final Exception ignored) {
            this.activeSourceKind = DataDialSettings.SourceKind.NO_SOURCE;
        }

        this.activeSourcePos = tag.contains("ActiveSourcePos") ? BlockPos.of(tag.getLong("ActiveSourcePos")) : null;
        this.activeSourceType = tag.getString("ActiveSourceType");
        this.activeMetricId = tag.getString("ActiveMetricId");
        this.activeMetricLabel = tag.getString("ActiveMetricLabel");

        try {
            this.activeMetricType = MetricType.valueOf(tag.getString("ActiveMetricType"));
        } catch (final Exception ignored) {
            this.activeMetricType = MetricType.GENERIC;
        }

        this.activeMetricValue = tag.contains("ActiveMetricValue") ? tag.getFloat("ActiveMetricValue") : 0.0f;
        this.normalizedValue = tag.contains("NormalizedValue") ? tag.getFloat("NormalizedValue") : 0.0f;
        this.hasData = tag.getBoolean("HasData");
        this.isStale = tag.getBoolean("IsStale");

        this.lastComparatorLevel = this.getAnalogOutputSignal();
    }

    /**
     * The full saved state goes into both the initial chunk tag and the block update packet.
     */
    @Override
    public CompoundTag getUpdateTag(final HolderLookup.Provider registries) {
        final CompoundTag tag = super.getUpdateTag(registries);
        this.saveAdditional(tag, registries);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Packet contents are handed to handleUpdateTag; a packet without a tag changes nothing.
     */
    @Override
    public void onDataPacket(
            final Connection connection,
            final ClientboundBlockEntityDataPacket packet,
            final HolderLookup.Provider registries) {
        final CompoundTag tag = packet.getTag();
        if (tag != null) {
            this.handleUpdateTag(tag, registries);
        }
    }

    /**
     * Client updates go through the same loader as world loading, replacing the client's copy of
     * the settings and the snapshot.
     */
    @Override
    public void handleUpdateTag(final CompoundTag tag, final HolderLookup.Provider registries) {
        this.loadAdditional(tag, registries);
    }

    /**
     * pos is the controller's position for multiblocks, which may differ from the block directly
     * behind the dial.
     */
    private record LocalBinding(BlockPos pos, BlockEntity blockEntity, Direction accessFace) {
    }

    private record SourceReadout(
            String sourceType,
            DataDialSettings.SourceKind sourceKind,
            Map<String, MetricSample> metrics) {
    }

    /**
     * One reading with its id, display label, raw value and type; shared by local readouts and
     * linked samples.
     */
    private record MetricSample(String metricId, String label, float value, MetricType type) {
    }

    /**
     * Result of one evaluation: hasData with stale true marks a held linked reading, while noData
     * gives an empty id and label, zero values and the GENERIC type.
     */
    private record Evaluation(
            DataDialSettings.SourceKind sourceKind,
            @Nullable BlockPos sourcePos,
            String sourceType,
            String metricId,
            String metricLabel,
            MetricType metricType,
            float metricValue,
            float normalizedValue,
            boolean hasData,
            boolean stale) {
        private static Evaluation noData(
                final DataDialSettings.SourceKind sourceKind,
                @Nullable final BlockPos sourcePos,
                final String sourceType) {
            return new Evaluation(
                    sourceKind,
                    sourcePos,
                    sourceType,
                    "",
                    "",
                    MetricType.GENERIC,
                    0.0f,
                    0.0f,
                    false,
                    false);
        }
    }
}
