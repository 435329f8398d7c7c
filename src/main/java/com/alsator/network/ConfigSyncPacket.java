/*
 * Carries a player's edit to a stats display panel from the client to the server and applies it
 * there. One of six static factories picks a ConfigType and fills only the fields that type needs.
 * encode writes the block position, the type and then just those fields, and the buffer
 * constructor reads them back in the same order under the same switch, so the two must change
 * together. On the server, handle queues the work, resolves the panel to its controller and checks
 * the sender's interaction range. It then applies the values to the controller or its settings and
 * syncs only when something actually changed.
 */
package com.alsator.network;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.display.DisplayTheme;
import com.alsator.display.InstrumentDensityPreset;
import com.alsator.display.InstrumentEffectPreset;
import com.alsator.display.InstrumentStyleFamily;
import com.alsator.display.InstrumentStyleOptions;
import com.alsator.display.StatsColorScheme;
import com.alsator.display.StatsDisplaySettings;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> Server: Sync configuration changes.
 * Handles scan toggles, alert config, redstone config, theme changes, and display settings.
 */
public class ConfigSyncPacket implements CustomPacketPayload {

    /**
     * Selects which group of fields travels with the packet. It is written with writeEnum and read
     * with readEnum, which go by the constant's ordinal, so reordering or inserting constants
     * changes what an existing byte means on the other side.
     */
    public enum ConfigType {
        SCAN_TOGGLE,          // Toggle scan enabled
        ALERT_CONFIG,         // Update alert threshold, direction and enable state
        REDSTONE_CONFIG,      // Update redstone output config
        THEME_CHANGE,         // Change display theme
        SETTINGS_CHANGE,      // Change display settings
        PREDICTION_TOGGLE     // Toggle prediction
    }

    /**
     * Position of the panel block the player acted on. handle looks up the block entity here and
     * then redirects every change to that panel's controller.
     */
    private final BlockPos pos;
    /**
     * Fixed at construction; every switch in encode, the buffer constructor and handle branches on
     * it, and fields outside the chosen branch stay at their defaults and are never sent.
     */
    private final ConfigType configType;

    // Scan toggle
    private boolean scanEnabled;

    // Alert config
    private String channelId;
    /**
     * Compared against the channel value in the direction given by alertAbove; handle copies it
     * onto the matching DataChannel without checking its range.
     */
    private float alertThreshold;
    private boolean alertAbove;
    private boolean alertEnabled;

    // Redstone config
    private String redstoneChannelId;
    private float redstoneThreshold;
    private boolean redstoneAbove;
    private boolean redstoneEnabled;
    /**
     * Sent as a varint and passed straight to setRedstoneMode; any bounds on it are left to the
     * controller.
     */
    private int redstoneMode;

    // Theme / settings change
    private int themeOrdinal;
    /**
     * The enum-valued settings travel as ordinals. handle indexes them back into values() only
     * after a bounds check, so an out-of-range number leaves the current setting untouched.
     */
    private int graphTypeOrdinal;
    private int colorSchemeOrdinal;
    private int timeRangeOrdinal;
    private boolean showGrid;
    private boolean showAxisLabels;
    private boolean showMinMaxAvg;
    private boolean doubleSided;
    private boolean showValueOverlay;
    private int cycleInterval;
    /**
     * Starts empty and is replaced by a fresh set in both settingsChange and the buffer
     * constructor. encode writes its size first, so the set must never be null when a
     * SETTINGS_CHANGE packet is encoded.
     */
    private Set<String> hiddenChannelIds = new HashSet<>();
    private int customAccentColor;
    private float predictionRatio;
    private int displayModeOrdinal;
    private boolean aeroFlightDeckEnabled;
    private boolean aerolineDirectorEnabled;
    /**
     * The empty-string defaults on these text fields mean a packet built by a factory that never
     * sets them still holds non-null strings.
     */
    private String dashboardMainChannelId = "";
    private String preferredSourceId = "";
    private int vehicleNoseOrdinal;
    private int vehiclePresetOrdinal;
    private boolean dashboardLayoutLocked;
    private int clockFormat;
    private float analogGaugeMin;
    private float analogGaugeMax;
    private float analogZoneYellow;
    private float analogZoneRed;
    private boolean analogShowZones;
    private boolean analogShowGlass;
    private boolean analogShowRivets;
    /**
     * These three travel as enum constant names rather than ordinals. handle turns them back with
     * valueOf, and an empty or unrecognised name leaves the existing setting as it was.
     */
    private String instrumentStyleFamily = "";
    private String instrumentDensityPreset = "";
    private String instrumentEffectPreset = "";
    /**
     * Holds its own copy of the options, taken in settingsChange. It has its own encode/decode
     * pair, which the packet calls in the middle of the SETTINGS_CHANGE field sequence.
     */
    private InstrumentStyleOptions instrumentStyleOptions = new InstrumentStyleOptions();
    private boolean topologyShowLabels;
    private boolean topologyAnimateEdges;
    private boolean topologyColorByStress;
    private int topologyMaxNodes;
    private int trainMapQualityOrdinal;
    private boolean autoScale;
    private boolean predictionEnabled;
    private int battleBoardPresetOrdinal;
    private CompoundTag customScreenLayoutTag;
    /**
     * Null means "no custom screen state". encode sends a presence boolean before the tag, so null
     * is a normal value here and not an error.
     */
    private CompoundTag customScreenStateTag = null;
    /**
     * Sent independently of the state tag, so the layout can be switched on or off whether or not
     * a state tag is present.
     */
    private boolean customScreenLayoutEnabled = false;

    /**
     * Payload identifier under the create_stats namespace; both sides must register the same id
     * for the payload to be routed to handle.
     */
    public static final Type<ConfigSyncPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "config_sync"));

    /**
     * Encoding delegates to encode and decoding to the FriendlyByteBuf constructor. Any field
     * added to one must be added at the same position in the other, or every later field is read
     * misaligned.
     */
    public static final StreamCodec<FriendlyByteBuf, ConfigSyncPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, packet) -> packet.encode(buf),
                    ConfigSyncPacket::new
            );

    /**
     * Private so packets are only built through the factories, each of which sets the type
     * together with the fields that type needs.
     */
    private ConfigSyncPacket(BlockPos pos, ConfigType configType) {
        this.pos = pos;
        this.configType = configType;
    }

    /**
     * Create a scan toggle packet
     */
    public static ConfigSyncPacket scanToggle(BlockPos pos, boolean enabled) {
        ConfigSyncPacket packet = new ConfigSyncPacket(pos, ConfigType.SCAN_TOGGLE);
        packet.scanEnabled = enabled;
        return packet;
    }

    /**
     * Create an alert config packet
     */
    public static ConfigSyncPacket alertConfig(BlockPos pos, String channelId, float threshold, boolean above, boolean enabled) {
        ConfigSyncPacket packet = new ConfigSyncPacket(pos, ConfigType.ALERT_CONFIG);
        packet.channelId = channelId;
        packet.alertThreshold = threshold;
        packet.alertAbove = above;
        packet.alertEnabled = enabled;
        return packet;
    }

    /**
     * Create a redstone config packet
     */
    public static ConfigSyncPacket redstoneConfig(BlockPos pos, String channelId, float threshold, boolean above, boolean enabled, int mode) {
        ConfigSyncPacket packet = new ConfigSyncPacket(pos, ConfigType.REDSTONE_CONFIG);
        packet.redstoneChannelId = channelId;
        packet.redstoneThreshold = threshold;
        packet.redstoneAbove = above;
        packet.redstoneEnabled = enabled;
        packet.redstoneMode = mode;
        return packet;
    }

    /**
     * Create a theme change packet
     */
    public static ConfigSyncPacket themeChange(BlockPos pos, DisplayTheme theme) {
        ConfigSyncPacket packet = new ConfigSyncPacket(pos, ConfigType.THEME_CHANGE);
        packet.themeOrdinal = theme.ordinal();
        return packet;
    }

    /**
     * Create a settings change packet
     */
    public static ConfigSyncPacket settingsChange(BlockPos pos, StatsDisplaySettings settings) {
        // Snapshots the whole settings object in one packet, so the server replaces every setting
        // at once rather than merging. Enums become ordinals or names, and collections and option
        // objects are copied.
        ConfigSyncPacket packet = new ConfigSyncPacket(pos, ConfigType.SETTINGS_CHANGE);
        packet.graphTypeOrdinal = settings.getGraphType().ordinal();
        packet.colorSchemeOrdinal = settings.getColorScheme().ordinal();
        packet.timeRangeOrdinal = settings.getTimeRange().ordinal();
        // The theme is included here as well as in THEME_CHANGE, so a settings change also resets
        // the theme to whatever the client currently holds.
        packet.themeOrdinal = settings.getDisplayTheme().ordinal();
        packet.showGrid = settings.showGrid();
        packet.showAxisLabels = settings.showAxisLabels();
        packet.showMinMaxAvg = settings.showMinMaxAvg();
        packet.doubleSided = settings.isDoubleSided();
        packet.showValueOverlay = settings.showValueOverlay();
        packet.cycleInterval = settings.getCycleInterval();
        // A new set, so later edits to the client's settings do not change what this packet will
        // encode.
        packet.hiddenChannelIds = new HashSet<>(settings.getHiddenChannelIds());
        packet.customAccentColor = settings.getCustomAccentColor();
        packet.predictionRatio = settings.getPredictionRatio();
        packet.predictionEnabled = settings.isPredictionEnabled();
        packet.displayModeOrdinal = settings.getDisplayMode().ordinal();
        packet.aeroFlightDeckEnabled = settings.isAeroFlightDeckEnabled();
        packet.aerolineDirectorEnabled = settings.isAerolineDirectorEnabled();
        packet.dashboardMainChannelId = settings.getDashboardMainChannelId();
        packet.preferredSourceId = settings.getPreferredSourceId();
        packet.vehicleNoseOrdinal = settings.getNoseSetting().ordinal();
        packet.vehiclePresetOrdinal = settings.getVehiclePreset().ordinal();
        packet.dashboardLayoutLocked = settings.isDashboardLayoutLocked();
        packet.clockFormat = settings.getClockFormat();
        packet.analogGaugeMin = settings.getAnalogGaugeMin();
        packet.analogGaugeMax = settings.getAnalogGaugeMax();
        packet.analogZoneYellow = settings.getAnalogZoneYellow();
        packet.analogZoneRed = settings.getAnalogZoneRed();
        packet.analogShowZones = settings.isAnalogShowZones();
        packet.analogShowGlass = settings.isAnalogShowGlass();
        packet.analogShowRivets = settings.isAnalogShowRivets();
        // Uses name() rather than ordinal(); handle resolves the name with valueOf, so only a
        // constant that has been renamed, and not one that has been reordered, stops matching on
        // the server.
        packet.instrumentStyleFamily = settings.getInstrumentStyleFamily().name();
        packet.instrumentDensityPreset = settings.getInstrumentDensityPreset().name();
        packet.instrumentEffectPreset = settings.getInstrumentEffectPreset().name();
        packet.instrumentStyleOptions = settings.getInstrumentStyleOptions().copy();
        packet.topologyShowLabels = settings.topologyShowLabels();
        packet.topologyAnimateEdges = settings.topologyAnimateEdges();
        packet.topologyColorByStress = settings.topologyColorByStress();
        packet.topologyMaxNodes = settings.getTopologyMaxNodes();
        packet.trainMapQualityOrdinal = settings.getTrainMapRenderQuality().ordinal();
        packet.autoScale = settings.isAutoScale();
        packet.battleBoardPresetOrdinal = settings.getBattleBoardPreset().ordinal();
        // Only captured when a custom layout exists. Otherwise the tag stays null and encode
        // writes a false presence flag with no NBT.
        packet.customScreenStateTag = settings.hasCustomScreenLayout() ? settings.saveCustomScreenState() : null;
        packet.customScreenLayoutEnabled = settings.isCustomScreenLayoutEnabled();
        return packet;
    }

    /**
     * Create a prediction toggle packet
     */
    public static ConfigSyncPacket predictionToggle(BlockPos pos, boolean enabled) {
        ConfigSyncPacket packet = new ConfigSyncPacket(pos, ConfigType.PREDICTION_TOGGLE);
        packet.predictionEnabled = enabled;
        return packet;
    }

    /**
     * Decoding constructor used by STREAM_CODEC. It reads the position and type first and then
     * exactly the branch encode wrote for that type; any other fields keep their defaults.
     */
    public ConfigSyncPacket(FriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        this.configType = buf.readEnum(ConfigType.class);

        switch (configType) {
            case SCAN_TOGGLE -> this.scanEnabled = buf.readBoolean();
            case ALERT_CONFIG -> {
                // The 256-character cap matches the one encode writes with. readUtf rejects longer
                // input, so both sides must keep the same limit.
                this.channelId = buf.readUtf(256);
                this.alertThreshold = buf.readFloat();
                this.alertAbove = buf.readBoolean();
                this.alertEnabled = buf.readBoolean();
            }
            case REDSTONE_CONFIG -> {
                this.redstoneChannelId = buf.readUtf(256);
                this.redstoneThreshold = buf.readFloat();
                this.redstoneAbove = buf.readBoolean();
                this.redstoneEnabled = buf.readBoolean();
                this.redstoneMode = buf.readVarInt();
            }
            // A theme change carries only the single varint ordinal, which is checked against
            // DisplayTheme.values() in handle.
            case THEME_CHANGE -> this.themeOrdinal = buf.readVarInt();
            case SETTINGS_CHANGE -> {
                this.graphTypeOrdinal = buf.readVarInt();
                this.colorSchemeOrdinal = buf.readVarInt();
                this.timeRangeOrdinal = buf.readVarInt();
                this.themeOrdinal = buf.readVarInt();
                this.showGrid = buf.readBoolean();
                this.showAxisLabels = buf.readBoolean();
                this.showMinMaxAvg = buf.readBoolean();
                this.doubleSided = buf.readBoolean();
                this.showValueOverlay = buf.readBoolean();
                this.cycleInterval = buf.readVarInt();
                // The count prefix tells the loop how many strings follow. For example, two hidden
                // channels are sent as the varint 2 followed by two strings. Duplicates collapse
                // in the HashSet.
                int hiddenCount = buf.readVarInt();
                this.hiddenChannelIds = new HashSet<>();
                for (int i = 0; i < hiddenCount; i++) {
                    this.hiddenChannelIds.add(buf.readUtf(256));
                }
                this.customAccentColor = buf.readInt();
                this.predictionRatio = buf.readFloat();
                this.predictionEnabled = buf.readBoolean();
                this.displayModeOrdinal = buf.readVarInt();
                this.aeroFlightDeckEnabled = buf.readBoolean();
                this.aerolineDirectorEnabled = buf.readBoolean();
                this.dashboardMainChannelId = buf.readUtf(256);
                this.preferredSourceId = buf.readUtf(256);
                this.vehicleNoseOrdinal = buf.readVarInt();
                this.vehiclePresetOrdinal = buf.readVarInt();
                this.dashboardLayoutLocked = buf.readBoolean();
                this.clockFormat = buf.readVarInt();
                this.analogGaugeMin = buf.readFloat();
                this.analogGaugeMax = buf.readFloat();
                this.analogZoneYellow = buf.readFloat();
                this.analogZoneRed = buf.readFloat();
                this.analogShowZones = buf.readBoolean();
                this.analogShowGlass = buf.readBoolean();
                this.analogShowRivets = buf.readBoolean();
                // The instrument names use a 64-character cap, again matched in encode.
                this.instrumentStyleFamily = buf.readUtf(64);
                this.instrumentDensityPreset = buf.readUtf(64);
                this.instrumentEffectPreset = buf.readUtf(64);
                // Reads however many bytes InstrumentStyleOptions.encode wrote, so the topology
                // fields after it depend on that pair staying in step.
                this.instrumentStyleOptions = InstrumentStyleOptions.decode(buf);
                this.topologyShowLabels = buf.readBoolean();
                this.topologyAnimateEdges = buf.readBoolean();
                this.topologyColorByStress = buf.readBoolean();
                this.topologyMaxNodes = buf.readVarInt();
                this.trainMapQualityOrdinal = buf.readVarInt();
                this.autoScale = buf.readBoolean();
                this.battleBoardPresetOrdinal = buf.readVarInt();
                // The enabled flag comes before the presence flag, in the same order encode writes
                // them.
                this.customScreenLayoutEnabled = buf.readBoolean();
                // Only when this is true does an NBT compound follow; otherwise
                // customScreenStateTag stays at its null default.
                boolean hasCustomScreenState = buf.readBoolean();
                if (hasCustomScreenState) {
                    this.customScreenStateTag = buf.readNbt();
                }
            }
            case PREDICTION_TOGGLE -> this.predictionEnabled = buf.readBoolean();
        }
    }

    /**
     * Writes the position and type and then the branch for configType. The order of each branch is
     * the contract the buffer constructor reads back.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeEnum(configType);

        switch (configType) {
            case SCAN_TOGGLE -> buf.writeBoolean(scanEnabled);
            case ALERT_CONFIG -> {
                // Fails if channelId is null or longer than 256 characters. alertConfig is the
                // only place it is set.
                buf.writeUtf(channelId, 256);
                buf.writeFloat(alertThreshold);
                buf.writeBoolean(alertAbove);
                buf.writeBoolean(alertEnabled);
            }
            case REDSTONE_CONFIG -> {
                buf.writeUtf(redstoneChannelId, 256);
                buf.writeFloat(redstoneThreshold);
                buf.writeBoolean(redstoneAbove);
                buf.writeBoolean(redstoneEnabled);
                buf.writeVarInt(redstoneMode);
            }
            case THEME_CHANGE -> buf.writeVarInt(themeOrdinal);
            case SETTINGS_CHANGE -> {
                buf.writeVarInt(graphTypeOrdinal);
                buf.writeVarInt(colorSchemeOrdinal);
                buf.writeVarInt(timeRangeOrdinal);
                buf.writeVarInt(themeOrdinal);
                buf.writeBoolean(showGrid);
                buf.writeBoolean(showAxisLabels);
                buf.writeBoolean(showMinMaxAvg);
                buf.writeBoolean(doubleSided);
                buf.writeBoolean(showValueOverlay);
                buf.writeVarInt(cycleInterval);
                // Size first, then each id, matching the count-then-loop read in the constructor.
                // A HashSet's iteration order does not matter because the receiver rebuilds a set.
                buf.writeVarInt(hiddenChannelIds.size());
                for (String id : hiddenChannelIds) buf.writeUtf(id, 256);
                buf.writeInt(customAccentColor);
                buf.writeFloat(predictionRatio);
                buf.writeBoolean(predictionEnabled);
                buf.writeVarInt(displayModeOrdinal);
                buf.writeBoolean(aeroFlightDeckEnabled);
                buf.writeBoolean(aerolineDirectorEnabled);
                buf.writeUtf(dashboardMainChannelId, 256);
                buf.writeUtf(preferredSourceId, 256);
                buf.writeVarInt(vehicleNoseOrdinal);
                buf.writeVarInt(vehiclePresetOrdinal);
                buf.writeBoolean(dashboardLayoutLocked);
                buf.writeVarInt(clockFormat);
                buf.writeFloat(analogGaugeMin);
                buf.writeFloat(analogGaugeMax);
                buf.writeFloat(analogZoneYellow);
                buf.writeFloat(analogZoneRed);
                buf.writeBoolean(analogShowZones);
                buf.writeBoolean(analogShowGlass);
                buf.writeBoolean(analogShowRivets);
                buf.writeUtf(instrumentStyleFamily, 64);
                buf.writeUtf(instrumentDensityPreset, 64);
                buf.writeUtf(instrumentEffectPreset, 64);
                instrumentStyleOptions.encode(buf);
                buf.writeBoolean(topologyShowLabels);
                buf.writeBoolean(topologyAnimateEdges);
                buf.writeBoolean(topologyColorByStress);
                buf.writeVarInt(topologyMaxNodes);
                buf.writeVarInt(trainMapQualityOrdinal);
                buf.writeBoolean(autoScale);
                buf.writeVarInt(battleBoardPresetOrdinal);
                buf.writeBoolean(customScreenLayoutEnabled);
                // Presence flag for the optional NBT. A null tag writes false and nothing more.
                buf.writeBoolean(customScreenStateTag != null);
                if (customScreenStateTag != null) {
                    buf.writeNbt(customScreenStateTag);
                }
            }
            case PREDICTION_TOGGLE -> buf.writeBoolean(predictionEnabled);
        }
    }

    /**
     * Returns the shared TYPE so the payload is routed by the id registered above.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Server-side handler. The body runs through enqueueWork, so the block-entity lookups and
     * setting changes below happen on the thread the context schedules work on rather than inline
     * where the payload arrived.
     */
    public static void handle(ConfigSyncPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The cast assumes the payload reached the server; a null player ends the work without
            // effect.
            ServerPlayer player = (ServerPlayer) context.player();
            if (player == null) return;

            // Ignores positions that are not loaded or do not hold a stats panel, such as a broken
            // block or another block type, without any reply.
            if (!player.level().isLoaded(packet.pos)) return;
            if (!(player.level().getBlockEntity(packet.pos) instanceof StatsDisplayPanelBE be)) return;
            // Every change is applied to the controller, so editing any panel that resolves to the
            // same controller changes the same shared state.
            StatsDisplayPanelBE controller = be.getControllerBE();
            // Requests from players outside the controller's interaction range are dropped
            // silently.
            if (!controller.isPlayerInInteractionRange(player)) return;

            // Set only by branches that actually applied something, so rejected requests cause no
            // save or sync.
            boolean dirty = false;
            switch (packet.configType) {
                case SCAN_TOGGLE -> {
                    controller.setScanEnabled(packet.scanEnabled);
                    dirty = true;
                }
                case ALERT_CONFIG -> {
                    // The channel is looked up by id. An unknown id changes nothing and leaves
                    // dirty false.
                    StatsDisplayPanelBE.DataChannel ch = controller.getChannel(packet.channelId);
                    if (ch != null) {
                        ch.setAlertThreshold(packet.alertThreshold);
                        ch.setAlertAbove(packet.alertAbove);
                        ch.setAlertEnabled(packet.alertEnabled);
                        dirty = true;
                    }
                }
                case REDSTONE_CONFIG -> {
                    // All five redstone values are applied together, with no checks in this
                    // handler.
                    controller.setRedstoneChannelId(packet.redstoneChannelId);
                    controller.setRedstoneThreshold(packet.redstoneThreshold);
                    controller.setRedstoneAbove(packet.redstoneAbove);
                    controller.setRedstoneEnabled(packet.redstoneEnabled);
                    controller.setRedstoneMode(packet.redstoneMode);
                    dirty = true;
                }
                case THEME_CHANGE -> {
                    DisplayTheme[] themes = DisplayTheme.values();
                    // Bounds check before indexing. For example, with four themes an ordinal of 4
                    // or −1 is ignored and the panel keeps its current theme.
                    if (packet.themeOrdinal >= 0 && packet.themeOrdinal < themes.length) {
                        controller.getSettings().setDisplayTheme(themes[packet.themeOrdinal]);
                        dirty = true;
                    }
                }
                case SETTINGS_CHANGE -> {
                    // Applies the full snapshot. Enum ordinals are bounds-checked one by one, so a
                    // bad value skips only that setting, while plain booleans, numbers and strings
                    // are passed through as sent.
                    StatsDisplaySettings s = controller.getSettings();
                    StatsDisplaySettings.GraphType[] graphTypes = StatsDisplaySettings.GraphType.values();
                    StatsColorScheme[] schemes = StatsColorScheme.values();
                    StatsDisplaySettings.TimeRange[] timeRanges = StatsDisplaySettings.TimeRange.values();
                    DisplayTheme[] themes = DisplayTheme.values();
                    StatsDisplaySettings.DisplayMode[] displayModes = StatsDisplaySettings.DisplayMode.values();

                    // Each ordinal is checked against its own enum's values() length. A bad graph
                    // type does not stop the color scheme or time range below it from applying.
                    if (packet.graphTypeOrdinal >= 0 && packet.graphTypeOrdinal < graphTypes.length)
                        s.setGraphType(graphTypes[packet.graphTypeOrdinal]);
                    if (packet.colorSchemeOrdinal >= 0 && packet.colorSchemeOrdinal < schemes.length)
                        s.setColorScheme(schemes[packet.colorSchemeOrdinal]);
                    if (packet.timeRangeOrdinal >= 0 && packet.timeRangeOrdinal < timeRanges.length)
                        s.setTimeRange(timeRanges[packet.timeRangeOrdinal]);
                    if (packet.themeOrdinal >= 0 && packet.themeOrdinal < themes.length)
                        s.setDisplayTheme(themes[packet.themeOrdinal]);

                    s.setShowGrid(packet.showGrid);
                    s.setShowAxisLabels(packet.showAxisLabels);
                    s.setShowMinMaxAvg(packet.showMinMaxAvg);
                    s.setDoubleSided(packet.doubleSided);
                    s.setShowValueOverlay(packet.showValueOverlay);
                    // Numeric values such as the cycle interval, accent color and prediction ratio
                    // are not range-checked here.
                    s.setCycleInterval(packet.cycleInterval);
                    s.setHiddenChannelIds(packet.hiddenChannelIds);
                    s.setCustomAccentColor(packet.customAccentColor);
                    s.setPredictionRatio(packet.predictionRatio);
                    s.setPredictionEnabled(packet.predictionEnabled);
                    // The display mode follows the same rule: an out-of-range ordinal keeps the
                    // previous mode and the rest of the snapshot still applies.
                    if (packet.displayModeOrdinal >= 0 && packet.displayModeOrdinal < displayModes.length) {
                        s.setDisplayMode(displayModes[packet.displayModeOrdinal]);
                    }
                    s.setAeroFlightDeckEnabled(packet.aeroFlightDeckEnabled);
                    s.setAerolineDirectorEnabled(packet.aerolineDirectorEnabled);
                    s.setDashboardMainChannelId(packet.dashboardMainChannelId);
                    s.setPreferredSourceId(packet.preferredSourceId);
                    // The vehicle nose and preset ordinals are each bounds-checked against their
                    // own enum before being applied.
                    StatsDisplaySettings.NoseSetting[] noses = StatsDisplaySettings.NoseSetting.values();
                    if (packet.vehicleNoseOrdinal >= 0 && packet.vehicleNoseOrdinal < noses.length) {
                        s.setNoseSetting(noses[packet.vehicleNoseOrdinal]);
                    }
                    StatsDisplaySettings.VehiclePreset[] presets = StatsDisplaySettings.VehiclePreset.values();
                    if (packet.vehiclePresetOrdinal >= 0 && packet.vehiclePresetOrdinal < presets.length) {
                        s.setVehiclePreset(presets[packet.vehiclePresetOrdinal]);
                    }
                    s.setDashboardLayoutLocked(packet.dashboardLayoutLocked);
                    // The gauge bounds and zone values are set in sequence with no check here that
                    // min is below max or that the zones fall between them.
                    s.setClockFormat(packet.clockFormat);
                    s.setAnalogGaugeMin(packet.analogGaugeMin);
                    s.setAnalogGaugeMax(packet.analogGaugeMax);
                    s.setAnalogZoneYellow(packet.analogZoneYellow);
                    s.setAnalogZoneRed(packet.analogZoneRed);
                    s.setAnalogShowZones(packet.analogShowZones);
                    s.setAnalogShowGlass(packet.analogShowGlass);
                    s.setAnalogShowRivets(packet.analogShowRivets);
                    // An empty name skips the setter. A name that valueOf does not recognise
                    // throws IllegalArgumentException, which is caught so the old value remains
                    // and the rest of the snapshot still applies.
                    if (!packet.instrumentStyleFamily.isEmpty()) {
                        try { s.setInstrumentStyleFamily(InstrumentStyleFamily.valueOf(packet.instrumentStyleFamily)); } catch (IllegalArgumentException ignored) {}
                    }
                    if (!packet.instrumentDensityPreset.isEmpty()) {
                        try { s.setInstrumentDensityPreset(InstrumentDensityPreset.valueOf(packet.instrumentDensityPreset)); } catch (IllegalArgumentException ignored) {}
                    }
                    if (!packet.instrumentEffectPreset.isEmpty()) {
                        try { s.setInstrumentEffectPreset(InstrumentEffectPreset.valueOf(packet.instrumentEffectPreset)); } catch (IllegalArgumentException ignored) {}
                    }
                    // Applies the options object decoded from the packet; it is not validated
                    // here.
                    s.setInstrumentStyleOptions(packet.instrumentStyleOptions);
                    s.setTopologyShowLabels(packet.topologyShowLabels);
                    s.setTopologyAnimateEdges(packet.topologyAnimateEdges);
                    s.setTopologyColorByStress(packet.topologyColorByStress);
                    // The node limit is passed through unchecked, like the other topology values.
                    s.setTopologyMaxNodes(packet.topologyMaxNodes);
                    // The train map quality and battle board preset follow the same bounds-checked
                    // ordinal pattern as the other enums.
                    StatsDisplaySettings.TrainMapRenderQuality[] trainMapQualities = StatsDisplaySettings.TrainMapRenderQuality.values();
                    if (packet.trainMapQualityOrdinal >= 0 && packet.trainMapQualityOrdinal < trainMapQualities.length) {
                        s.setTrainMapRenderQuality(trainMapQualities[packet.trainMapQualityOrdinal]);
                    }
                    s.setAutoScale(packet.autoScale);
                    StatsDisplaySettings.BattleBoardPreset[] battleBoardPresets = StatsDisplaySettings.BattleBoardPreset.values();
                    if (packet.battleBoardPresetOrdinal >= 0 && packet.battleBoardPresetOrdinal < battleBoardPresets.length) {
                        s.setBattleBoardPreset(battleBoardPresets[packet.battleBoardPresetOrdinal]);
                    }
                    // Receives the tag exactly as decoded, which is null when the client had no
                    // custom layout. The enabled flag is applied after the state.
                    s.loadCustomScreenState(packet.customScreenStateTag);
                    s.setCustomScreenLayoutEnabled(packet.customScreenLayoutEnabled);
                    // Runs once after every setter, so it sees the complete new combination of
                    // settings rather than each field in turn. The derived-data refresh follows
                    // it.
                    controller.normalizeSettingsState();
                    controller.refreshDerivedDataAfterSettingsChange();
                    // A settings change always counts as dirty, even if some ordinals or names
                    // were rejected above.
                    dirty = true;
                }
                case PREDICTION_TOGGLE -> {
                    // Changes only the prediction flag, unlike SETTINGS_CHANGE, which sends the
                    // same flag together with everything else.
                    controller.getSettings().setPredictionEnabled(packet.predictionEnabled);
                    dirty = true;
                }
            }

            // One save-and-sync after the switch, so a multi-field change is sent as a single
            // update.
            if (dirty) {
                controller.markDirtyAndSync();
            }
        });
    }
}
