/*
 * Client-side logic for a stats display panel that summarizes linked kinetic devices and sends
 * edits back to the server. The load-balancer helpers turn a topology status and live stress
 * figures into a color, a short label and a longer hint, and all three share the same
 * disabled-first, then status, then borrowing checks. The per-device helpers look up a link id
 * through the panel each time. They prefer the settings of the client-loaded block entity over the
 * link's cached settings, and they send config or action packets addressed to the link's source
 * position. The click handlers scan the registered hit rectangles, change the panel settings, play
 * a click, then call applyPanelSettingsChange and rebuildWidgets, in that order.
 */
package com.alsator.client;
import com.alsator.blockentity.AutoTransmissionClutchBE;
import com.alsator.blockentity.AutoTransmissionClutchSettings;
import com.alsator.blockentity.KineticFlywheelBE;
import com.alsator.blockentity.KineticFlywheelSettings;
import com.alsator.blockentity.LoadBalancerBE;
import com.alsator.blockentity.LoadBalancerSettings;
import com.alsator.blockentity.MiniDisplayBE;
import com.alsator.blockentity.MiniDisplaySettings;
import com.alsator.blockentity.SafetyClutchBE;
import com.alsator.blockentity.SafetyClutchSettings;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.network.AutoTransmissionClutchConfigPacket;
import com.alsator.network.FreightManifestDeliveryOrderActionPacket;
import com.alsator.network.KineticFlywheelConfigPacket;
import com.alsator.network.LoadBalancerConfigPacket;
import com.alsator.network.MiniDisplayConfigPacket;
import com.alsator.network.SafetyClutchConfigPacket;
import com.alsator.train.manifest.DeliveryOrderAction;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-only, because it reads minecraft.level and sends packets to the server, and neither
 * exists on a dedicated server.
 */
@OnlyIn(Dist.CLIENT)
public class StatsDisplayScreen extends Screen {

    /**
     * Every id-based helper resolves its link through this panel on each call instead of caching
     * it, so a link removed between clicks shows up as null rather than as a stale object.
     */
    private final StatsDisplayPanelBE panel;
    /**
     * Colors used by the status and load color helpers. They are ARGB ints like the 0xFF-prefixed
     * literals mixed in with them.
     */
    private int DIM;
    private int ACCENT;
    private int WARN;
    /**
     * Hit rectangles for the vehicle settings page. List order matters because the click handler
     * checks later entries first.
     */
    private final List<VehicleClickTarget> vehicleClickTargets;

    /**
     * Fixed hit rectangle with an action and a string payload. For the preset and nose actions,
     * value must be the exact name of an enum constant, because it is parsed with valueOf when
     * clicked.
     */
    private static final class VehicleClickTarget {
        private final VehicleClickAction action;
        private final int x;
        private final int y;
        private final int w;
        private final int h;
        private final String value;

        private VehicleClickTarget(VehicleClickAction action, int x, int y, int w, int h, String value) {
            this.action = action;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.value = value;
        }

        /**
         * The test is half-open: the left and top edges are inside, the right and bottom edges are
         * not. With x=10 and w=20, mx=10 hits and mx=30 misses, so two adjacent targets that share
         * an edge never both match.
         */
        private boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * Hit rectangles for battle board presets, also scanned from the end so later entries win.
     */
    private final List<BattleBoardClickTarget> battleBoardClickTargets;

    /**
     * Same shape as VehicleClickTarget but keyed by BattleBoardClickAction. value names a
     * BattleBoardPreset constant.
     */
    private static final class BattleBoardClickTarget {
        private final BattleBoardClickAction action;
        private final int x;
        private final int y;
        private final int w;
        private final int h;
        private final String value;

        private BattleBoardClickTarget(BattleBoardClickAction action, int x, int y, int w, int h, String value) {
            this.action = action;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.value = value;
        }

        /**
         * Same half-open bounds as VehicleClickTarget.contains.
         */
        private boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * A disabled balancer gets DIM whatever its status. For OK, right-only input and the case
     * where both or neither flag is set give ACCENT, and only left-only input gets the separate
     * literal. The switch has no default, so adding a TopologyStatus constant will not compile
     * until it is mapped here.
     */
    private int getLoadBalancerStatusColor(LoadBalancerSettings settings, LoadBalancerBE.TopologyStatus status,
                                           boolean leftInputOnly, boolean rightInputOnly) {
        if (!settings.isEnabled()) return DIM;
        return switch (status) {
            case OK -> rightInputOnly ? ACCENT : leftInputOnly ? 0xFF44FF88 : ACCENT;
            case NO_SOURCE -> DIM;
            case NO_BRANCHES, TRUNCATED -> 0xFFFFFF00;
            case SIDE_INPUT, MERGED_BRANCHES, BRANCH_SOURCE -> WARN;
        };
    }

    /**
     * Checks run in this order: disabled, then each faulty topology status. Only OK goes on to the
     * load-based runtime hint, so the stress figures are ignored whenever the topology is faulty.
     */
    private String getLoadBalancerHint(LoadBalancerSettings settings, LoadBalancerBE.TopologyStatus status,
                                       float capacitySU, float coreLoadSU, float leftLoadSU,
                                       float rightLoadSU, float leftDemandSU, float rightDemandSU) {
        if (!settings.isEnabled()) return "Re-enable the balancer to resume branch control.";
        return switch (status) {
            case NO_SOURCE -> "Feed RPM into the rear shaft to wake it up.";
            case NO_BRANCHES -> "Attach machines to the left or right output shafts.";
            case SIDE_INPUT -> "The rear shaft must be the only power input.";
            case MERGED_BRANCHES -> "Keep left and right output networks separated.";
            case BRANCH_SOURCE -> "Remove motors or controllers from the output branches.";
            case TRUNCATED -> "Topology scan hit its limit; simplify the branch network.";
            case OK -> getLoadBalancerRuntimeHint(settings, capacitySU, coreLoadSU,
                    leftLoadSU, rightLoadSU, leftDemandSU, rightDemandSU);
        };
    }

    /**
     * STRICT returns early. Otherwise the upper bound is turned into SU: in percentage mode it is
     * a share of capacity, otherwise it is taken as absolute SU. The right share is the remainder,
     * so the two shares always add up to the upper bound. Example: capacity 256 at 50% gives 128;
     * a 25% left share gives left 32 and right 96.
     */
    private String getLoadBalancerRuntimeHint(LoadBalancerSettings settings, float capacitySU,
                                              float coreLoadSU, float leftLoadSU, float rightLoadSU,
                                              float leftDemandSU, float rightDemandSU) {
        if (settings.getSharingMode() == LoadBalancerSettings.SharingMode.STRICT) {
            return "Strict keeps each branch inside its own share.";
        }
        float activeUpperSU = settings.getLimitMode() == LoadBalancerSettings.LimitMode.PERCENTAGE
                ? capacitySU * settings.getUpperBound() / 100f
                : settings.getUpperBound();
        float leftShareSU = activeUpperSU * settings.getLeftSharePct() / 100f;
        float rightShareSU = activeUpperSU - leftShareSU;
        // A branch counts as borrowing only when both its demand and its granted load exceed its
        // share by more than 0.5 SU, which stops float noise from flipping the hint. With a left
        // share of 32, demand 40 and load 35, the left branch is borrowing.
        boolean leftBorrowing = leftDemandSU > leftShareSU + 0.5f && leftLoadSU > leftShareSU + 0.5f;
        boolean rightBorrowing = rightDemandSU > rightShareSU + 0.5f && rightLoadSU > rightShareSU + 0.5f;
        float totalLoadSU = coreLoadSU + leftLoadSU + rightLoadSU;
        // A side is named only when exactly one branch borrows. When both borrow, the code falls
        // through to the fill and hold checks below.
        if (leftBorrowing && !rightBorrowing) return "Elastic is borrowing unused headroom toward the left branch.";
        if (rightBorrowing && !leftBorrowing) return "Elastic is borrowing unused headroom toward the right branch.";
        // Filling means the total load, core included, is more than 0.5 SU below the upper bound.
        // Example: upper 128 and total 120 gives filling; total 127.8 gives hold.
        if (totalLoadSU < activeUpperSU - 0.5f) return "Elastic is filling spare capacity toward the upper band.";
        return "Elastic is holding both branches near the active band.";
    }

    /**
     * Colors a branch by how much of its request was granted. No demand gives WARN. A request of
     * zero or less returns before the division, so the ratio never divides by zero.
     */
    private int getBranchLoadColor(boolean hasDemand, float grantedSU, float requestSU) {
        if (!hasDemand) return WARN;
        if (requestSU <= 0) return 0xFFFFFF00;
        // Example: granted 90 of a 100 request gives a ratio of 0.9, which falls in the 0.85 to 1
        // band and selects 0xFFFFA500. A ratio of 1 or more gives WARN, and below 0.85 gives
        // ACCENT.
        float ratio = grantedSU / requestSU;
        if (ratio >= 1f) return WARN;
        if (ratio >= 0.85f) return 0xFFFFA500;
        return ACCENT;
    }

    /**
     * Short label that follows the same decision order as getLoadBalancerHint and
     * getLoadBalancerRuntimeHint, so label and hint should always describe the same state for the
     * same inputs.
     */
    private String getLoadBalancerRuntimeLabel(LoadBalancerSettings settings, LoadBalancerBE.TopologyStatus status,
                                               float capacitySU, float coreLoadSU, float leftLoadSU,
                                               float rightLoadSU, float leftDemandSU, float rightDemandSU) {
        if (!settings.isEnabled()) return "Disabled";
        if (status != LoadBalancerBE.TopologyStatus.OK) {
            return switch (status) {
                case NO_SOURCE -> "Waiting for RPM";
                case NO_BRANCHES -> "Waiting for branch";
                case SIDE_INPUT -> "Wrong input";
                case MERGED_BRANCHES -> "Branches merged";
                case BRANCH_SOURCE -> "Branch source";
                case TRUNCATED -> "Topology limit";
                // The default arm only covers OK, which the guard above already rules out. The
                // compiler still needs it because the switch expression has to be exhaustive.
                default -> "Standby";
            };
        }
        if (settings.getSharingMode() == LoadBalancerSettings.SharingMode.STRICT) return "Strict share";
        // Uses the shared bound helper, while the runtime hint repeats the same formula inline.
        // Both must change together or the label and the hint will disagree.
        float activeUpperSU = getLoadBalancerBoundSU(settings.getUpperBound(), settings.getLimitMode(), capacitySU);
        float leftShareSU = activeUpperSU * settings.getLeftSharePct() / 100f;
        float rightShareSU = activeUpperSU - leftShareSU;
        boolean leftBorrowing = leftDemandSU > leftShareSU + 0.5f && leftLoadSU > leftShareSU + 0.5f;
        boolean rightBorrowing = rightDemandSU > rightShareSU + 0.5f && rightLoadSU > rightShareSU + 0.5f;
        float totalLoadSU = coreLoadSU + leftLoadSU + rightLoadSU;
        if (leftBorrowing && !rightBorrowing) return "Borrowing left";
        if (rightBorrowing && !leftBorrowing) return "Borrowing right";
        if (totalLoadSU < activeUpperSU - 0.5f) return "Filling spare";
        return "Elastic hold";
    }

    /**
     * Percentage mode scales capacity: 75 with a capacity of 512 gives 384 SU. Absolute mode
     * returns the bound unchanged.
     */
    private float getLoadBalancerBoundSU(float bound, LoadBalancerSettings.LimitMode limitMode, float capacitySU) {
        return limitMode == LoadBalancerSettings.LimitMode.PERCENTAGE ? capacitySU * bound / 100f : bound;
    }

    /**
     * Gives the bound as a 0..1 fraction for drawing a band. Absolute bounds are divided by the
     * maximum capacity with a floor of 1, so a capacity of 0 cannot divide by zero. Example: bound
     * 300 with capacity 0 gives 300/1, which is clamped to 1.
     */
    private float getLoadBalancerBandFraction(float bound, LoadBalancerSettings.LimitMode limitMode,
                                              float maxCapacitySU) {
        if (limitMode == LoadBalancerSettings.LimitMode.PERCENTAGE) {
            return Math.min(1f, Math.max(0f, bound / 100f));
        }
        return Math.min(1f, Math.max(0f, bound / Math.max(1f, maxCapacitySU)));
    }

    /**
     * The upper fraction is clamped into 0..1 and a 0.0001 margin is added, so a stress that only
     * equals the bound after float rounding is not counted as exceeding it. An upper of 1.2
     * becomes 1, and stress must then be above 1.0001.
     */
    private boolean stressFractionExceedsUpper(float stressFraction, float upperFraction) {
        return stressFraction > Math.min(1f, Math.max(0f, upperFraction)) + 0.0001f;
    }

    /**
     * Returns speed per SU of stress. The source pair is preferred, the request pair is the
     * fallback, and 0 is returned when both have a near-zero member. The 0.0001 absolute-value
     * guards prevent division by zero or by tiny values, and the sign of the inputs carries
     * through to the result.
     */
    private float estimateLoadBalancerSourceSpeed(float sourceStressSU, float applicableSourceSpeed,
                                                  float fallbackRequestSU, float fallbackRequestSpeed) {
        if (Math.abs(sourceStressSU) > 0.0001f && Math.abs(applicableSourceSpeed) > 0.0001f) {
            return applicableSourceSpeed / sourceStressSU;
        }
        if (Math.abs(fallbackRequestSU) > 0.0001f && Math.abs(fallbackRequestSpeed) > 0.0001f) {
            return fallbackRequestSpeed / fallbackRequestSU;
        }
        return 0;
    }

    /**
     * Returns null when the position, the client or the level is missing, or when the block entity
     * at that position is absent or of another type, because instanceof is false for null.
     */
    private AutoTransmissionClutchBE getLoadedAutoTransmission(BlockPos pos) {
        if (pos == null || minecraft == null || minecraft.level == null) return null;
        return minecraft.level.getBlockEntity(pos) instanceof AutoTransmissionClutchBE clutch ? clutch : null;
    }

    /**
     * Always returns true, so the caller treats the click as handled even when opening fails. The
     * failure is shown through showExportFeedback with a §c-prefixed message instead.
     */
    private boolean openAutoTransmissionControls(String linkId) {
        StatsDisplayPanelBE.AutoTransmissionClutchLink link = panel.getAutoTransmissionClutchLink(linkId);
        if (link == null) {
            showExportFeedback("§cSelected transmission link is missing", false);
            return true;
        }
        AutoTransmissionClutchBE clutch = getLoadedAutoTransmission(link.getSourcePos());
        if (clutch == null) {
            showExportFeedback("§cSelected transmission is not client-loaded", false);
            return true;
        }
        // Hands this screen to the helper together with the live block entity. Opening is possible
        // only for a block the client has loaded.
        ClientScreenHelper.openAutoTransmissionClutch(clutch, this);
        return true;
    }

    /**
     * Returns null only when the link is gone. When the block is loaded, its current settings win
     * over the link's cached settings, so edits start from the freshest state available on the
     * client.
     */
    private AutoTransmissionClutchSettings copyTransmissionSettings(String linkId) {
        StatsDisplayPanelBE.AutoTransmissionClutchLink link = panel.getAutoTransmissionClutchLink(linkId);
        if (link == null) return null;
        AutoTransmissionClutchBE clutch = getLoadedAutoTransmission(link.getSourcePos());
        return clutch != null ? clutch.getSettings() : link.getSettings();
    }

    /**
     * Returns true even when nothing is sent because the link or the settings are null. The packet
     * targets the device's source position, not the panel's position.
     */
    private boolean sendTransmissionSettings(String linkId, AutoTransmissionClutchSettings settings) {
        StatsDisplayPanelBE.AutoTransmissionClutchLink link = panel.getAutoTransmissionClutchLink(linkId);
        if (link == null || settings == null) return true;
        PacketDistributor.sendToServer(new AutoTransmissionClutchConfigPacket(link.getSourcePos(), settings),
                new CustomPacketPayload[0]);
        return true;
    }

    /**
     * Same lookup pattern as getLoadedAutoTransmission, narrowed to LoadBalancerBE.
     */
    private LoadBalancerBE getLoadedLoadBalancer(BlockPos pos) {
        if (pos == null || minecraft == null || minecraft.level == null) return null;
        return minecraft.level.getBlockEntity(pos) instanceof LoadBalancerBE balancer ? balancer : null;
    }

    /**
     * Same flow as openAutoTransmissionControls: a missing link or an unloaded block gives
     * feedback, and the click is still consumed.
     */
    private boolean openLoadBalancerControls(String linkId) {
        StatsDisplayPanelBE.LoadBalancerLink link = panel.getLoadBalancerLink(linkId);
        if (link == null) {
            showExportFeedback("§cSelected load balancer link is missing", false);
            return true;
        }
        LoadBalancerBE balancer = getLoadedLoadBalancer(link.getSourcePos());
        if (balancer == null) {
            showExportFeedback("§cSelected load balancer is not client-loaded", false);
            return true;
        }
        ClientScreenHelper.openLoadBalancer(balancer, this);
        return true;
    }

    /**
     * Live block-entity settings are preferred over the link's cached copy. Null means the link id
     * no longer resolves.
     */
    private LoadBalancerSettings copyLoadBalancerSettings(String linkId) {
        StatsDisplayPanelBE.LoadBalancerLink link = panel.getLoadBalancerLink(linkId);
        if (link == null) return null;
        LoadBalancerBE balancer = getLoadedLoadBalancer(link.getSourcePos());
        return balancer != null ? balancer.getSettings() : link.getSettings();
    }

    /**
     * A missing link or null settings is silently treated as handled. Otherwise one config packet
     * is sent to the balancer's source position.
     */
    private boolean sendLoadBalancerSettings(String linkId, LoadBalancerSettings settings) {
        StatsDisplayPanelBE.LoadBalancerLink link = panel.getLoadBalancerLink(linkId);
        if (link == null || settings == null) return true;
        PacketDistributor.sendToServer(new LoadBalancerConfigPacket(link.getSourcePos(), settings),
                new CustomPacketPayload[0]);
        return true;
    }

    /**
     * Resolves to the controller returned by getControllerBE rather than to the block at the link
     * position, so reading and opening go through the controller.
     */
    private MiniDisplayBE getLoadedMiniDisplay(BlockPos pos) {
        if (pos == null || minecraft == null || minecraft.level == null) return null;
        return minecraft.level.getBlockEntity(pos) instanceof MiniDisplayBE display
                ? display.getControllerBE()
                : null;
    }

    /**
     * Feedback names the stats link. Opening uses the controller resolved above, not the linked
     * block itself.
     */
    private boolean openMiniDisplayControls(String linkId) {
        StatsDisplayPanelBE.MiniDisplayLink link = panel.getMiniDisplayLink(linkId);
        if (link == null) {
            showExportFeedback("§cSelected stats link is missing", false);
            return true;
        }
        MiniDisplayBE display = getLoadedMiniDisplay(link.getSourcePos());
        if (display == null) {
            showExportFeedback("§cSelected mini display is not client-loaded", false);
            return true;
        }
        ClientScreenHelper.openMiniDisplay(display, this);
        return true;
    }

    /**
     * The controller's settings are preferred when it is loaded, and the link's cached settings
     * are used otherwise.
     */
    private MiniDisplaySettings copyMiniDisplaySettings(String linkId) {
        StatsDisplayPanelBE.MiniDisplayLink link = panel.getMiniDisplayLink(linkId);
        if (link == null) return null;
        MiniDisplayBE display = getLoadedMiniDisplay(link.getSourcePos());
        return display != null ? display.getSettings() : link.getSettings();
    }

    /**
     * Sends to the link's source position even though reads went through the controller.
     */
    private boolean sendMiniDisplaySettings(String linkId, MiniDisplaySettings settings) {
        StatsDisplayPanelBE.MiniDisplayLink link = panel.getMiniDisplayLink(linkId);
        if (link == null || settings == null) return true;
        PacketDistributor.sendToServer(new MiniDisplayConfigPacket(link.getSourcePos(), settings),
                new CustomPacketPayload[0]);
        return true;
    }

    /**
     * Same typed lookup as the other getLoaded helpers, for SafetyClutchBE.
     */
    private SafetyClutchBE getLoadedSafetyClutch(BlockPos pos) {
        if (pos == null || minecraft == null || minecraft.level == null) return null;
        return minecraft.level.getBlockEntity(pos) instanceof SafetyClutchBE clutch ? clutch : null;
    }

    /**
     * Same typed lookup as the other getLoaded helpers, for KineticFlywheelBE.
     */
    private KineticFlywheelBE getLoadedKineticFlywheel(BlockPos pos) {
        if (pos == null || minecraft == null || minecraft.level == null) return null;
        return minecraft.level.getBlockEntity(pos) instanceof KineticFlywheelBE flywheel ? flywheel : null;
    }

    /**
     * Same live-over-cached preference as the other copy helpers. Null means the link id no longer
     * resolves.
     */
    private KineticFlywheelSettings copyKineticFlywheelSettings(String linkId) {
        StatsDisplayPanelBE.KineticFlywheelLink link = panel.getKineticFlywheelLink(linkId);
        if (link == null) return null;
        KineticFlywheelBE flywheel = getLoadedKineticFlywheel(link.getSourcePos());
        return flywheel != null ? flywheel.getSettings() : link.getSettings();
    }

    /**
     * No packet is sent for a missing link or null settings, but the click still counts as
     * handled.
     */
    private boolean sendKineticFlywheelSettings(String linkId, KineticFlywheelSettings settings) {
        StatsDisplayPanelBE.KineticFlywheelLink link = panel.getKineticFlywheelLink(linkId);
        if (link == null || settings == null) return true;
        PacketDistributor.sendToServer(new KineticFlywheelConfigPacket(link.getSourcePos(), settings),
                new CustomPacketPayload[0]);
        return true;
    }

    /**
     * Uses the action form of the config packet. Only the link is checked; action is passed
     * through as given.
     */
    private boolean sendKineticFlywheelAction(String linkId,
                                              KineticFlywheelConfigPacket.Action action) {
        StatsDisplayPanelBE.KineticFlywheelLink link = panel.getKineticFlywheelLink(linkId);
        if (link == null) return true;
        PacketDistributor.sendToServer(new KineticFlywheelConfigPacket(link.getSourcePos(), action),
                new CustomPacketPayload[0]);
        return true;
    }

    /**
     * Same open flow as the other devices, with clutch-specific feedback.
     */
    private boolean openSafetyClutchControls(String linkId) {
        StatsDisplayPanelBE.SafetyClutchLink link = panel.getSafetyClutchLink(linkId);
        if (link == null) {
            showExportFeedback("§cSelected clutch link is missing", false);
            return true;
        }
        SafetyClutchBE clutch = getLoadedSafetyClutch(link.getSourcePos());
        if (clutch == null) {
            showExportFeedback("§cSelected clutch is not client-loaded", false);
            return true;
        }
        ClientScreenHelper.openSafetyClutch(clutch, this);
        return true;
    }

    /**
     * Live clutch settings are preferred over the link's cached copy.
     */
    private SafetyClutchSettings copySafetyClutchSettings(String linkId) {
        StatsDisplayPanelBE.SafetyClutchLink link = panel.getSafetyClutchLink(linkId);
        if (link == null) return null;
        SafetyClutchBE clutch = getLoadedSafetyClutch(link.getSourcePos());
        return clutch != null ? clutch.getSettings() : link.getSettings();
    }

    /**
     * A missing link or null settings sends nothing and still returns true.
     */
    private boolean sendSafetyClutchSettings(String linkId, SafetyClutchSettings settings) {
        StatsDisplayPanelBE.SafetyClutchLink link = panel.getSafetyClutchLink(linkId);
        if (link == null || settings == null) return true;
        PacketDistributor.sendToServer(new SafetyClutchConfigPacket(link.getSourcePos(), settings),
                new CustomPacketPayload[0]);
        return true;
    }

    /**
     * Action variant of the clutch packet, checked only for a missing link.
     */
    private boolean sendSafetyClutchAction(String linkId, SafetyClutchConfigPacket.Action action) {
        StatsDisplayPanelBE.SafetyClutchLink link = panel.getSafetyClutchLink(linkId);
        if (link == null) return true;
        PacketDistributor.sendToServer(new SafetyClutchConfigPacket(link.getSourcePos(), action),
                new CustomPacketPayload[0]);
        return true;
    }

    /**
     * Plays the standard UI button click. Callers vary the pitch, and all click handlers here pass
     * 1.0.
     */
    private void playPanelClick(float pitch) {
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, pitch));
    }

    /**
     * Rebuilds the whole entry list from the current manifest and station links on every call,
     * then searches it linearly by id. Returns null when no entry matches, including when id is
     * null, since equals on a non-null id returns false for null.
     */
    private FactoryFreightEntry findFactoryFreightEntry(String id) {
        List<FactoryFreightEntry> entries = getFactoryFreightEntries(
                getFactoryManifestLinks(), getFactoryTrainStationLinks());
        for (FactoryFreightEntry entry : entries) {
            if (entry.id.equals(id)) return entry;
        }
        return null;
    }

    /**
     * The action needs a manifest link on the matching entry. Both an unknown id and an entry
     * without a manifest give the same clipboard feedback and consume the click.
     */
    private boolean sendFactoryFreightAction(String id, DeliveryOrderAction action) {
        FactoryFreightEntry entry = findFactoryFreightEntry(id);
        if (entry == null || entry.manifestLink == null) {
            showExportFeedback("§cNo clipboard linked for this freight view", false);
            return true;
        }
        PacketDistributor.sendToServer(new FreightManifestDeliveryOrderActionPacket(
                entry.manifestLink.getSourcePos(), null, action), new CustomPacketPayload[0]);
        return true;
    }

    /**
     * Handles only the preset and nose actions. A hit on any other action does not stop the scan,
     * so a lower target underneath can still take the click. valueOf throws
     * IllegalArgumentException if value is not a constant name.
     */
    private boolean handleVehicleSettingsPageClick(double mx, double my) {
        // Walk backwards so the most recently registered (topmost) target wins
        for (int i = vehicleClickTargets.size() - 1; i >= 0; i--) {
            VehicleClickTarget target = vehicleClickTargets.get(i);
            if (!target.contains(mx, my)) continue;
            switch (target.action) {
                case SET_PRESET -> {
                    panel.getSettings().setVehiclePreset(
                            StatsDisplaySettings.VehiclePreset.valueOf(target.value));
                    playPanelClick(1.0f);
                    // Settings are changed before applyPanelSettingsChange and rebuildWidgets are
                    // called, so both calls see the new preset.
                    applyPanelSettingsChange();
                    rebuildWidgets();
                    return true;
                }
                case SET_NOSE -> {
                    panel.getSettings().setNoseSetting(
                            StatsDisplaySettings.NoseSetting.valueOf(target.value));
                    playPanelClick(1.0f);
                    applyPanelSettingsChange();
                    rebuildWidgets();
                    return true;
                }
                // Other actions do nothing here, and the loop keeps scanning earlier targets
                // instead of returning.
                default -> { }
            }
        }
        return false;
    }

    /**
     * Same backward scan as the vehicle handler, but only SET_PRESET acts. Returns false when
     * nothing handled the click, so the caller can try other handlers.
     */
    private boolean handleBattleBoardPresetClick(double mx, double my) {
        for (int i = battleBoardClickTargets.size() - 1; i >= 0; i--) {
            BattleBoardClickTarget target = battleBoardClickTargets.get(i);
            if (!target.contains(mx, my)) continue;
            switch (target.action) {
                case SET_PRESET -> {
                    panel.getSettings().setBattleBoardPreset(
                            StatsDisplaySettings.BattleBoardPreset.valueOf(target.value));
                    playPanelClick(1.0f);
                    applyPanelSettingsChange();
                    rebuildWidgets();
                    return true;
                }
                // Other actions fall through, and the scan continues to lower targets.
                default -> { }
            }
        }
        return false;
    }

}
