/*
 * Block entity for a stud panel board that holds an FE buffer, the figures from the last grid
 * solve, synced upstream reserve figures and the wires leaving each stud. rebuildTopology walks
 * every network reached from the nine legs, turns each member into a raw node and passes them to
 * PduTopology.build with a 256-node cap; topology() and topologyTruncated() hand that result to
 * the client graph. The goggle hover is built from the cached solve fields and the mode, and only
 * AUTO boards add the supply, reserve, deal, export and lock lines. tierRollCall counts the roster
 * per priority tier and caches it. The static knobs read the common config and fall back to fixed
 * defaults.
 */
package com.alsator.blockentity;

import com.alsator.ModConfiguration;
import com.alsator.block.PowerConnectorBlock;
import com.alsator.gui.pdu.PduLegRow;
import com.alsator.gui.pdu.PduTopology;
import com.alsator.power.FeAttachment;
import com.alsator.power.FeBoardDeal;
import com.alsator.power.FeBoardPeer;
import com.alsator.power.FeForecastingSource;
import com.alsator.power.FeGoggle;
import com.alsator.power.FeGridMember;
import com.alsator.power.FeGridSolver;
import com.alsator.power.FeLock;
import com.alsator.power.FeManagedLoad;
import com.alsator.power.FePriority;
import com.alsator.power.FeReserveReport;
import com.alsator.power.FeStudPanel;
import com.alsator.power.FeSupply;
import com.alsator.power.FeWireNetwork;
import com.alsator.power.FeWireTerminal;
import com.alsator.power.IFeConsumer;
import com.alsator.power.PduMode;
import com.alsator.power.ReserveWords;
import com.alsator.power.WireTier;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.jetbrains.annotations.Nullable;

/**
 * Power Distribution Unit: a stud panel that serves the branches wired to its studs from a buffer,
 * and can export out of its back boss.
 */
public class PowerDistributionUnitBE extends BlockEntity implements FeStudPanel, FeManagedLoad, FeBoardPeer, FeSupply, FeForecastingSource, IHaveGoggleInformation {

    // --- the buffer ------------------------------------------------------------------

    /** FE held in the buffer. */
    private int energy;

    /** Branch split from the last solve, read for the served/shed hover line. */
    private FeGridSolver.BranchResult lastBranch = FeGridSolver.BranchResult.EMPTY;
    /** FE/t exported out of the back boss last tick. */
    private int backExport;
    /** Export demand counted against generation. */
    private int exportDemand;
    /** Synced: number of upstream bank tanks. */
    private int syncedTankCount;
    /** Synced: how many of those tanks are holding. */
    private int syncedReserveDepth;
    /** Synced: FE held upstream. */
    private int syncedReserveTotal;
    /** Synced: upstream bank capacity. */
    private int syncedReserveCapacity;
    /** Synced: the reserve is down to what is held for Critical. */
    private boolean syncedCoreOnly;
    /** Synced: a New Age connector feeds this board without a coupler. */
    private boolean syncedFeedMisplaced;
    /** Last solve's generation. */
    private int lastGeneration;
    /** Last solve's running demand, for the hover read. */
    private int lastDemand;
    /**
     * Demand that was actually run in the last solve; the hover prints it first in "running X of
     * Y", with lastDemand as Y.
     */
    private int lastServedDemand;
    /** Last survivable-ride estimate, {@code Integer.MAX_VALUE} when generation covers demand. */
    private int lastEnduranceTicks = Integer.MAX_VALUE;
    /** FE/t arriving from upstream PDUs. */
    private int upstreamPanelFeed;
    /** Starter Capacitors counted for the hover. */
    private int storeCount;
    /** FE/t refilling those Starter Capacitors. */
    private int storeCharged;
    /** Lock ordered by upstream panels; {@link FeLock#NONE} when none. */
    private FeLock upstreamLock = FeLock.NONE;

    /**
     * Priority and lock of one device. settingsAt returns one for a position or null, and
     * deviceTierByte falls back to FePriority.DEFAULT when it gets null.
     */
    private interface DeviceSettings {
        FePriority priority();
        void setPriority(FePriority x);
        FeLock lock();
        void setLock(FeLock x);
    }

    /** One wire leaving a stud: the block at the far end and the wire's tier. */
    public record StudLink(BlockPos to, WireTier tier) {}

    /**
     * Outer list has one entry per stud, inner list holds every wire on that stud. rebuildTopology
     * flattens it into the PDU node's links.
     */
    private final List<List<StudLink>> studLinks = newStudLinks();

    /**
     * Read by the sneaking hover only when tanks() is above zero; fill() is a fraction that is
     * scaled by 100 and rounded, so 0.375 prints as 38%.
     */
    private BranchStorage branchStorageSummary;

    /** Devices on the branches, for the panel's device table. */
    private final List<BranchDevice> roster;

    /** The board's mode. */
    private PduMode mode;

    /** The node graph, rebuilt by {@link #rebuildTopology}. */
    private List<PduTopology.BranchNode> topology;

    /** Whether the last build hit the node cap. */
    private boolean topologyTruncated;

    /** Rebuilds the node graph from the stud wires and the networks on every leg. */
    private void rebuildTopology() {
        // Without a level there is nothing to query, so the previous graph is kept as it is.
        if (level == null) return;
        List<PduTopology.RawNode> raw = new ArrayList<>();
        // Positions already turned into nodes, so a block reached from several networks, or as
        // both a member and a connector host, becomes a single node.
        Set<BlockPos> seen = new HashSet<>();
        BlockPos selfPos = worldPosition.immutable();
        // Room for every stud wire plus the one back-boss neighbour added below.
        List<BlockPos> selfLinks = new ArrayList<>(wiresOnStuds() + 1);
        for (var perStud : studLinks) for (StudLink pl : perStud) selfLinks.add(pl.to());
        // The block beside the back face is linked as well, so the graph also follows the export
        // side.
        selfLinks.add(worldPosition.relative(backFace()));
        // The board itself is the first node, with tier 0 and not open, and its position is also
        // the root handed to PduTopology.build.
        raw.add(new PduTopology.RawNode(selfPos, (byte) PduTopology.Kind.PDU.ordinal(), (byte) 0, false, selfLinks));
        seen.add(selfPos);
        List<FeWireNetwork> nets = new ArrayList<>();
        // Several legs can land on the same network. The check uses reference identity, so one
        // network object is walked once, while two distinct objects are both kept even if they
        // compare equal.
        for (int i = 0; i < 9; i++) {
            for (FeWireNetwork n : legNetworks(i)) {
                boolean dup = false;
                for (FeWireNetwork m : nets) if (m == n) {
                    dup = true;
                    break;
                }
                if (!dup) nets.add(n);
            }
        }
        for (var n : nets) {
            for (FeGridMember a : n.members()) {
                // An attachment is drawn at the machine it serves, as a DEVICE with no links, and
                // the rest of the loop, including the switch scan, is skipped for it.
                if (a instanceof FeAttachment fs) {
                    BlockPos pos = fs.machine().immutable();
                    if (seen.add(pos)) raw.add(new PduTopology.RawNode(pos, (byte) PduTopology.Kind.DEVICE.ordinal(), deviceTierByte(pos), false, List.of()));
                    continue;
                }
                // Members that are neither attachments nor block entities have no position to
                // draw, so they are dropped.
                if (!(a instanceof BlockEntity be)) continue;
                BlockPos pos = be.getBlockPos().immutable();
                PduTopology.Kind kind;
                byte tier = 0;
                List<BlockPos> links = List.of();
                if (a instanceof PowerConnectorBE conn) {
                    kind = PduTopology.Kind.CONNECTOR;
                    // Links are copied into a new list so the node does not hold the connector's
                    // own collection.
                    links = new ArrayList<>(conn.links());
                } else if (a instanceof FeWireTerminal term) {
                    kind = PduTopology.Kind.DEVICE;
                    tier = deviceTierByte(pos);
                    links = new ArrayList<>(term.links());
                } else if (a instanceof CableBE cb) {
                    // The switch covers all four cable tiers with no default, so adding a tier to
                    // the enum fails to compile until it is mapped here.
                    kind = switch (cb.tier()) {
                        case SURFACE -> PduTopology.Kind.CABLE;
                        case TRAY -> PduTopology.Kind.TRAY;
                        case DUCT -> PduTopology.Kind.DUCT;
                        case TRUNK -> PduTopology.Kind.TRUNK;
                    };
                } else if (a instanceof IndoorCableBE) {
                    kind = PduTopology.Kind.CABLE;
                } else if (a instanceof SwitchBE) {
                    kind = PduTopology.Kind.SWITCH;
                } else {
                    kind = PduTopology.Kind.DEVICE;
                    tier = deviceTierByte(pos);
                }
                // The add happens only for an unseen position, so a block first met as an
                // attachment's machine keeps its DEVICE kind and empty links.
                if (seen.add(pos)) raw.add(new PduTopology.RawNode(pos, (byte) kind.ordinal(), tier, false, links));
                // A connector also pulls in the machine it faces into as a DEVICE node, but only
                // when that block is a power block.
                if (a instanceof PowerConnectorBE c) {
                    BlockPos host = attachedMachinePos(c);
                    // When the host already has a node, this continue also skips the open-switch
                    // scan for this connector.
                    if (host != null && seen.contains(host)) continue;
                    if (host != null && isPowerBlock(host) && seen.add(host)) {
                        raw.add(new PduTopology.RawNode(host, (byte) PduTopology.Kind.DEVICE.ordinal(), deviceTierByte(host), false, List.of()));
                    }
                }
                // Open switches next to a member are shown as open nodes.
                for (Direction d : Direction.values()) {
                    // Each of the six neighbours of every member is checked, and only switches
                    // that are not closed are added.
                    BlockPos np = pos.relative(d).immutable();
                    if (!(level.getBlockEntity(np) instanceof SwitchBE sw)) continue;
                    if (sw.isClosed()) continue;
                    // Open switches are flagged open, carry tier 0 and have no links.
                    if (seen.add(np)) raw.add(new PduTopology.RawNode(np, (byte) PduTopology.Kind.SWITCH.ordinal(), (byte) 0, true, List.of()));
                }
            }
        }
        // The build is capped at 256 nodes, and its truncated flag is kept for the client.
        PduTopology.Result r = PduTopology.build(raw, selfPos, 256);
        topology = r.nodes();
        topologyTruncated = r.truncated();
    }

    /**
     * A block counts as a power block when it is an IFeConsumer or exposes the energy capability
     * on at least one of its six sides. All six sides are tried, so a block that offers energy on
     * only one side still counts.
     */
    private boolean isPowerBlock(BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        if (be == null) return false;
        if (be instanceof IFeConsumer) return true;
        for (Direction d : Direction.values()) {
            if (level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, d) != null) return true;
        }
        return false;
    }

    private byte deviceTierByte(BlockPos pos) {
        DeviceSettings s = settingsAt(pos);
        // The tier byte is the device's priority ordinal, matching the indexing used by
        // tierRollCall.
        return (byte) (s != null ? s.priority().ordinal() : FePriority.DEFAULT.ordinal());
    }

    /**
     * The block the connector at {@code be} faces into, or null when the connector has no facing.
     */
    @Nullable
    private BlockPos attachedMachinePos(PowerConnectorBE be) {
        // When the block state has no FACING property there is no direction to follow, so no host
        // is reported.
        if (!be.getBlockState().hasProperty(PowerConnectorBlock.FACING)) return null;
        Direction facing = be.getBlockState().getValue(PowerConnectorBlock.FACING);
        // The host lies opposite the facing: a connector at (0,0,0) facing north has its host at
        // (0,0,1).
        return be.getBlockPos().relative(facing.getOpposite()).immutable();
    }

    /** This board's wire topology, for the client graph layout. */
    public List<PduTopology.BranchNode> topology() {
        return topology;
    }

    /** @return whether the last topology build was truncated at the node cap. */
    public boolean topologyTruncated() {
        return topologyTruncated;
    }

    // --- hover tooltip -------------------------------------------------------------

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        // The title comes first, then the board's lines, and a "more" hint only when the player is
        // not sneaking. Returning true makes the hover show.
        tooltip.add(FeGoggle.title("Power Distribution Unit"));
        addPduTooltip(tooltip, isPlayerSneaking);
        if (!isPlayerSneaking) {
            tooltip.add(FeGoggle.more());
        }
        return true;
    }

    /** Adds every PDU-specific hover line, without the title. */
    public void addPduTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        // Wiring faults lead the hover.
        if (syncedFeedMisplaced) {
            // Wiring faults are added before anything else, in red, so they lead the hover.
            tooltip.add(Component.literal("    ").append(
                    Component.literal("New Age connector with no Coupler: fit a Universal Power Coupler between them").withStyle(ChatFormatting.RED)));
        }
        // A negative index means no stray leg. Otherwise the index is turned into a leg name by
        // PduLegRow.name.
        int strayLeg = firstStrayControllerLeg();
        if (strayLeg >= 0) {
            tooltip.add(Component.literal("    ").append(
                    Component.literal(PduLegRow.name(strayLeg) + " runs to a Battery Controller input and carries nothing").withStyle(ChatFormatting.RED)));
            tooltip.add(FeGoggle.dim("Wire the stud to the connector that controller's input already holds"));
        }
        int strayStudLeg = firstStrayPanelStudLeg();
        if (strayStudLeg >= 0) {
            tooltip.add(Component.literal("    ").append(
                    Component.literal(PduLegRow.name(strayStudLeg) + " runs to another panel's stud and carries nothing").withStyle(ChatFormatting.RED)));
            tooltip.add(FeGoggle.dim("A stud is an output on both boards. Land this leg on its side boss instead"));
        }

        // Mode colour: AUTO is green, MANUAL is gray, and any other mode is dark gray.
        tooltip.add(Component.literal("    ").append(
                Component.literal("Mode: " + mode.getDisplayName())
                        .withStyle(mode == PduMode.AUTO ? ChatFormatting.GREEN
                                : mode == PduMode.MANUAL ? ChatFormatting.GRAY
                                : ChatFormatting.DARK_GRAY)));

        if (isPlayerSneaking) {
            // Buffer level against capacity() is shown only while sneaking.
            tooltip.add(FeGoggle.amount("Buffer", energy, capacity()));
        }

        // Branch summary.
        tooltip.add(Component.literal("    ").append(
                Component.literal(String.format(Locale.ROOT, "Branch: %d served, %d shed",
                        lastBranch.served(), lastBranch.shed()))
                        .withStyle(lastBranch.shed() > 0 ? ChatFormatting.YELLOW : ChatFormatting.GREEN)));
        if (isPlayerSneaking && branchStorageSummary.tanks() > 0) {
            // The suffix appears only while the tanks are charging, for example ", +1,200 FE/t". A
            // rate of zero leaves both the suffix and the aqua colour off.
            String chargeSuffix = branchStorageSummary.chargeRate() > 0
                    ? String.format(Locale.ROOT, ", +%,d FE/t", branchStorageSummary.chargeRate()) : "";
            tooltip.add(Component.literal("    ").append(
                    Component.literal(String.format(Locale.ROOT, "Branch storage: %d %s, %,d of %,d FE (%d%%)%s",
                            branchStorageSummary.tanks(),
                            branchStorageSummary.tanks() == 1 ? "tank" : "tanks",
                            branchStorageSummary.stored(), branchStorageSummary.capacity(),
                            Math.round(branchStorageSummary.fill() * 100f), chargeSuffix))
                            .withStyle(branchStorageSummary.chargeRate() > 0
                                    ? ChatFormatting.AQUA : ChatFormatting.GRAY)));
        }

        // The rest applies to managed boards only.
        if (mode == PduMode.AUTO) {
            // A board linked to a Battery Controller shows the controller's supply and outlook
            // instead of its own generation and ride lines.
            if (isReserveLinked()) {
                addLinkedSupplyLines(tooltip);
            } else {
                tooltip.add(Component.literal("    ").append(
                        Component.literal(String.format(Locale.ROOT, "Gen %,d FE/t, running %,d of %,d",
                                lastGeneration, lastServedDemand, lastDemand))
                                .withStyle(lastDemand > lastGeneration ? ChatFormatting.YELLOW : ChatFormatting.GREEN)));
                // Ride colour: Integer.MAX_VALUE (generation covers demand) is green, under 200
                // ticks is red, and anything between is yellow.
                tooltip.add(Component.literal("    ").append(
                        Component.literal("Reserve: " + rideText())
                                .withStyle(lastEnduranceTicks == Integer.MAX_VALUE ? ChatFormatting.GREEN
                                        : lastEnduranceTicks < 200 ? ChatFormatting.RED : ChatFormatting.YELLOW)));
            }
            // The forecast lines are added in AUTO mode whether or not the board is linked.
            addForecastTooltip(tooltip, isPlayerSneaking);
            if (isReserveLinked()) {
                FeReserveReport.Stance s = linkedStance();
                // The count is clamped to at least 1, so zero or one controller prints with no
                // suffix, while three prints as " x3".
                int n = Math.max(1, reserveLinkCount());
                tooltip.add(Component.literal("    ").append(Component.literal(
                        String.format(Locale.ROOT, "Battery Controller%s: banks %d%%, %s",
                                n == 1 ? "" : " x" + n, linkedReserveSocPct(),
                                s == null ? "linked" : s.label()))
                        .withStyle(s == null ? ChatFormatting.AQUA : switch (s) {
                            case SURPLUS -> ChatFormatting.GREEN;
                            case NOMINAL -> ChatFormatting.AQUA;
                            case CONSERVE -> ChatFormatting.GOLD;
                            case CRITICAL -> ChatFormatting.RED;
                        })));
                if (linkedChargeClaim() > 0) {
                    tooltip.add(Component.literal("    ").append(Component.literal(
                            String.format(Locale.ROOT, "Upstream is holding %,d FE/t back to refill the banks",
                                    linkedChargeClaim()))
                            .withStyle(ChatFormatting.AQUA)));
                }
            }
            // The deal names its source as the board's own banks or the controller. It is gold
            // when anything is short, and the reason sentence follows.
            FeBoardDeal.Answer a = dealShown();
            if (a.isPresent()) {
                tooltip.add(Component.literal("    ").append(Component.literal(String.format(Locale.ROOT,
                        "%s: asked %,d, granted %,d FE/t", a.own() ? "Own banks" : "Controller", a.asked().total(), a.total()))
                        .withStyle(a.shortfall() > 0 ? ChatFormatting.GOLD : ChatFormatting.GREEN)));
                if (a.shortfall() > 0) tooltip.add(FeGoggle.dim(a.reason().sentence()));
                // The bank percent is clamped at 0 so a negative value prints as 0%. This detail
                // shows only for own-bank deals while sneaking.
                if (a.own() && isPlayerSneaking) tooltip.add(FeGoggle.dim(String.format(Locale.ROOT,
                        "Banks %d%%, %s, default band. A Battery Controller sets your own", Math.max(0, a.socPct()), a.stance().label())));
            }

            // Feed from upstream panels.
            if (upstreamPanelCount() > 0) {
                tooltip.add(Component.literal("    ").append(Component.literal(
                        String.format(Locale.ROOT, "Fed by %d Power Distribution Unit%s, %,d FE/t",
                                upstreamPanelCount(), upstreamPanelCount() == 1 ? "" : "s", upstreamPanelFeed()))
                        .withStyle(ChatFormatting.AQUA)));
            }
            // Export out of the back boss.
            if (backExport > 0 || exportDemand > 0) {
                // A negative value means no downstream bank figure, and the ", banks N%" suffix is
                // then left off.
                int chainHeld = downstreamReserveSocPct();
                tooltip.add(Component.literal("    ").append(Component.literal(
                        String.format(Locale.ROOT, "Exporting %,d FE/t out of the back boss%s",
                                backExport, chainHeld >= 0 ? ", banks " + chainHeld + "%" : ""))
                        .withStyle(ChatFormatting.AQUA)));
                // The note appears only when export demand exists and there is generation for it
                // to be counted against.
                if (exportDemand > 0 && lastGeneration > 0) {
                    tooltip.add(FeGoggle.dim(String.format(Locale.ROOT,
                            "Counted as demand: %,d FE/t of generation is spoken for", exportDemand)));
                }
            }
            if (isExportHeld()) {
                tooltip.add(Component.literal("    ").append(Component.literal(
                        "Back boss held: the buffer is below the mark, the branch comes first")
                        .withStyle(ChatFormatting.GOLD)));
            }
            // When the upstream lock is FORCE_OFF, the red lock line below replaces this gold
            // notice, so the two never show together.
            if (isManagedShed() && upstreamLock != FeLock.FORCE_OFF) {
                tooltip.add(Component.literal("    ").append(
                        Component.literal("An upstream panel is not feeding this board right now")
                                .withStyle(ChatFormatting.GOLD)));
            }
            if (upstreamLock == FeLock.FORCE_OFF) {
                tooltip.add(Component.literal("    ").append(
                        Component.literal("Locked off from the panel upstream").withStyle(ChatFormatting.RED)));
            }
            // Upstream reserve: one tank reads as a bank, several as a cascade.
            if (syncedTankCount == 1) {
                int pct = Math.round(reserveFillFraction() * 100);
                tooltip.add(Component.literal("    ").append(Component.literal(
                        String.format(Locale.ROOT, "Bank: %,d of %,d FE upstream (%d%%)", syncedReserveTotal, syncedReserveCapacity, pct))
                        .withStyle(syncedCoreOnly ? ChatFormatting.RED : pct >= 40 ? ChatFormatting.GREEN : ChatFormatting.YELLOW)));
            }
            if (syncedTankCount > 1) {
                int pct = Math.round(reserveFillFraction() * 100);
                tooltip.add(Component.literal("    ").append(Component.literal(String.format(Locale.ROOT,
                        "Cascade: %,d FE upstream (%d%%), %d of %d tanks holding", syncedReserveTotal, pct,
                        syncedReserveDepth, syncedTankCount))
                        .withStyle(syncedCoreOnly ? ChatFormatting.RED : pct >= 40 ? ChatFormatting.GREEN : ChatFormatting.YELLOW)));
                // The extra core-only warning is given only for a cascade. A single bank signals
                // the same state only through its red colour.
                if (syncedCoreOnly) {
                    tooltip.add(Component.literal("    ").append(Component.literal(
                            "Reserve low: what is left is held for Critical").withStyle(ChatFormatting.GOLD)));
                }
            }
        }
    }

    /** The supply and reserve hover lines for a board linked to a Battery Controller. */
    private void addLinkedSupplyLines(List<Component> tooltip) {
        tooltip.add(Component.literal("    ").append(Component.literal(
                String.format(Locale.ROOT, "Fed %,d FE/t, running %,d of %,d", lastGeneration, lastServedDemand, lastDemand))
                .withStyle(lastDemand > lastGeneration ? ChatFormatting.YELLOW : ChatFormatting.GREEN)));

        // The sign of the rate picks the wording: -300 reads "banks covering 300 FE/t", +300 reads
        // "banks charging 300 FE/t", and 0 reads "banks steady". Only a negative rate turns the
        // line gold.
        int rate = linkedReserveRate();
        String rideWord = rate < 0 ? "banks covering " + ReserveWords.fe(-rate) + " FE/t"
                : rate > 0 ? "banks charging " + ReserveWords.fe(rate) + " FE/t"
                : "banks steady";
        tooltip.add(Component.literal("    ").append(Component.literal(
                String.format(Locale.ROOT, "Controller: generating %s FE/t, %s", ReserveWords.fe(linkedGeneration()), rideWord))
                .withStyle(rate < 0 ? ChatFormatting.GOLD : ChatFormatting.GREEN)));

        // Outlook colour by ticks: 0 is gold, negative is green, under 1200 is red, under 12000 is
        // yellow, and anything larger is green again.
        int ticks = linkedShortInTicks();
        String outlook = ReserveWords.boardOutlook(ticks, linkedSettlePct(), rate);
        tooltip.add(Component.literal("    ").append(Component.literal("Reserve: " + outlook)
                .withStyle(ticks == 0 ? ChatFormatting.GOLD : ticks < 0 ? ChatFormatting.GREEN
                        : ticks < 1200 ? ChatFormatting.RED : ticks < 12000 ? ChatFormatting.YELLOW : ChatFormatting.GREEN)));

        // The capacitor line needs both a count and a refill rate above zero.
        if (storeCount > 0 && storeCharged > 0) {
            tooltip.add(FeGoggle.dim(String.format(Locale.ROOT,
                    "Starter Capacitor%s refilling %s FE/t from the controller's spare",
                    storeCount == 1 ? "" : "s", ReserveWords.fe(storeCharged))));
        }
    }

    /** The ride estimate as a sentence: stable, or the time left as m:ss. */
    private String rideText() {
        // Integer.MAX_VALUE is the stable marker and is never turned into a time.
        if (lastEnduranceTicks == Integer.MAX_VALUE) return "stable, generation covers the running set";
        // Partial seconds are dropped: 1250 ticks is 62 seconds, which prints as "1:02 remaining".
        int seconds = lastEnduranceTicks / 20;
        return String.format(Locale.ROOT, "%d:%02d remaining", seconds / 60, seconds % 60);
    }

    // --- the board-interior device roster ----------------------------------------------

    /** Cached result of {@link #tierRollCall}. */
    @Nullable
    private TierRollCall cachedRollCall;

    /**
     * Per priority tier, how many devices there are and how many of them are lit.
     * Locked-off devices and storage are skipped.
     */
    public TierRollCall tierRollCall() {
        // Once built, the roll call is returned from the cache until the field is set back to
        // null.
        if (cachedRollCall != null) return cachedRollCall;
        // One slot per priority, indexed by ordinal, the same index deviceTierByte writes into
        // node tiers.
        int tiers = FePriority.values().length;
        int[] total = new int[tiers];
        int[] served = new int[tiers];
        for (BranchDevice d : roster) {
            // Locked-off devices and storage are left out of both counts. Dark devices count
            // toward total but not served.
            if (d.lock() == FeLock.FORCE_OFF || d.isStorage()) continue;
            int t = d.priority().ordinal();
            total[t]++;
            if (!d.isDark()) served[t]++;
        }
        // The record holds these arrays themselves, so every caller shares the cached arrays.
        cachedRollCall = new TierRollCall(total, served);
        return cachedRollCall;
    }

    /**
     * The two roll-call vectors of {@link #tierRollCall()}: {@code total[t]}/{@code served[t]} indexed
     * by {@link FePriority#ordinal()}.
     */
    public record TierRollCall(int[] total, int[] served) {}

    // --- the knobs ------------------------------------------------------------------------
    // Config values, with defaults when the config cannot be read.

    /** The buffer's capacity in FE. */
    public static int bufferCapacity() {
        // Any RuntimeException from the read gives 512,000 FE.
        try { return ModConfiguration.COMMON.pduBufferCapacity.get(); }
        catch (RuntimeException e) { return 512_000; }
    }

    /** Idle drain per tick: the configured value over 20. */
    public static int idleDrainPerTick() {
        // The configured value is divided with integer division and clamped at 0, so 1,030 becomes
        // 51. The fallback is already per tick.
        try { return Math.max(0, ModConfiguration.COMMON.pduIdleDrain.get() / 20); }
        catch (RuntimeException e) { return 51; }
    }

    /** Reserve floor percent. Default 15. */
    private static int reserveFloorPct() {
        // Unlike the idle drain and the ride horizon, the configured percent is returned without
        // clamping.
        try { return ModConfiguration.COMMON.pduReserveFloorPct.get(); }
        catch (RuntimeException e) { return 15; }
    }

    /** Restore target as a fraction. Default 0.45. */
    private static float restoreSocFraction() {
        // The percent is turned into a fraction, so 45 becomes 0.45.
        try { return ModConfiguration.COMMON.pduRestoreSocPct.get() / 100.0f; }
        catch (RuntimeException e) { return 0.45f; }
    }

    /** Burst margin as a fraction. Default 0.10. */
    private static float burstMarginFraction() {
        // Same conversion as the restore target: 10 becomes 0.10.
        try { return ModConfiguration.COMMON.pduBurstMarginPct.get() / 100.0f; }
        catch (RuntimeException e) { return 0.10f; }
    }

    /** Dwell window. Default 60 ticks (3 s). */
    private static int dwellTicks() {
        // Returned as configured, with no clamp.
        try { return ModConfiguration.COMMON.pduDwellTicks.get(); }
        catch (RuntimeException e) { return 60; }
    }

    /** Restore interval. Default 20 ticks. */
    private static int restoreIntervalTicks() {
        // Returned as configured, with no clamp.
        try { return ModConfiguration.COMMON.pduRestoreIntervalTicks.get(); }
        catch (RuntimeException e) { return 20; }
    }

    /** Survivable-ride horizon, at least 1 tick. Default 600 ticks (30 s). */
    private static int rideHorizonTicks() {
        // Configured values below 1 are raised to 1. The 600-tick fallback applies only when the
        // read throws.
        try { return Math.max(1, ModConfiguration.COMMON.pduRideHorizonTicks.get()); }
        catch (RuntimeException e) { return 600; }
    }
}
