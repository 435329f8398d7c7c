/*
 * Tracks and reports the electrical state of a diagnostic junction, which runs in one of two ways:
 * as a cable splice that sits in a wire network and exposes a small energy buffer, or as a wire
 * terminal with six studs grouped into channels A, B and C. Each server tick keeps the structure
 * current: the splice rebuilds its network if needed and solves it, and the stud variant prunes
 * stale wires. Every SYNC_INTERVAL ticks a scan refreshes the flow, capacity, buffer and fault
 * readouts. Those readouts, the stud wiring and the merged and cut-off flags are saved, sent to
 * clients when their hash changes, and shown in the goggle tooltip.
 */
package com.alsator.blockentity;

import com.alsator.block.DiagnosticJunctionBlock;
import com.alsator.power.DiagnosticJunctionStuds;
import com.alsator.power.FeConsumer;
import com.alsator.power.FeGoggle;
import com.alsator.power.FeGridMember;
import com.alsator.power.FeGridSolver;
import com.alsator.power.FeRatedLoad;
import com.alsator.power.FeRates;
import com.alsator.power.FeStudPanel;
import com.alsator.power.FeWireNetwork;
import com.alsator.power.FeWireTerminal;
import com.alsator.power.WireTier;
import com.alsator.registry.ModItems;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

public class DiagnosticJunctionBE extends BlockEntity
        implements FeGridMember, FeWireTerminal, FeStudPanel, IHaveGoggleInformation {

    /**
     * Scans and sync checks run once every this many ticks, each junction at its own phase within
     * the interval.
     */
    private static final int SYNC_INTERVAL = 10;

    /**
     * Size in FE of the junction's own buffer; bufferCapacity, the energy clamps and the splice
     * buffer readout all use it.
     */
    public static final int JUNCTION_BUFFER = 64;

    /**
     * Set through adoptNetwork and cleared by invalidateNetwork; the splice tick rebuilds it
     * whenever it is null or dirty.
     */
    @Nullable
    private FeWireNetwork network;
    private int energy;
    private int lastFlow;

    /**
     * Both this and terminalPos report the block position, so stud panels and wire terminals
     * address the junction at the same place.
     */
    @Override
    public BlockPos panelPos() {
        return worldPosition;
    }

    @Override
    public int maxLinksPerStud() {
        return 1;
    }

    /**
     * Diagnostic outcome of a scan, with a short code shown in the tooltip and a colour used for
     * its lines. Ordinals are saved to NBT and mixed into the sync hash, so reordering the
     * constants changes what saved data means.
     */
    public enum Fault {
        OK("J00", ChatFormatting.GREEN),
        NO_BUS("J10", ChatFormatting.DARK_GRAY),
        OPEN_CIRCUIT("J11", ChatFormatting.YELLOW),
        ROUTE_BLOCKED("J12", ChatFormatting.RED),
        SOURCE_STARVED("J20", ChatFormatting.YELLOW),
        BACKFEED("J21", ChatFormatting.AQUA),
        OVERLOAD("J30", ChatFormatting.RED),
        BUFFER_FULL("J31", ChatFormatting.GOLD),
        UNSTABLE("J32", ChatFormatting.YELLOW),
        ISOLATED("J40", ChatFormatting.RED);

        private final String code;
        private final ChatFormatting color;

        Fault(String code, ChatFormatting color) {
            this.code = code;
            this.color = color;
        }

        public String code() {
            return code;
        }

        public ChatFormatting color() {
            return color;
        }
    }

    /**
     * One wire from a stud to another terminal's position, with the tier that sets its rate
     * multiplier.
     */
    public record StudLink(BlockPos to, WireTier tier) {
    }

    /**
     * Overall fault; stays NO_BUS until the first scan.
     */
    private Fault fault = Fault.NO_BUS;
    /**
     * Per-channel faults for A, B and C at indexes 0 to 2; the splice modes copy the overall fault
     * into index 0 and leave the others as NO_BUS.
     */
    private final Fault[] channels = new Fault[] { Fault.NO_BUS, Fault.NO_BUS, Fault.NO_BUS };
    private final int[] channelFlow = new int[3];
    private final int[] channelCapacity = new int[3];
    private final int[] channelBuffer = new int[3];
    /**
     * Hash of the last readouts sent to clients; starting at MIN_VALUE makes the first scan very
     * likely to send an update.
     */
    private int lastSignature = Integer.MIN_VALUE;
    private boolean merged;
    private boolean cutOff;
    /**
     * Highest rate among neighbouring cables, or the base connector rate when none is found;
     * transferRate uses it for the splice.
     */
    private int spliceRate = PowerConnectorBE.baseTransferRate();

    /**
     * Builds six empty lists, one per stud, so studLinks.get(stud) never needs a null check for an
     * index from 0 to 5.
     */
    private static List<List<StudLink>> newStudLinks() {
        List<List<StudLink>> out = new ArrayList<>(6);
        for (int i = 0; i < 6; i++) {
            out.add(new ArrayList<>());
        }
        return out;
    }

    /**
     * Stud index c (top) and c + 3 (bottom) together form channel c, so studs 0 and 3 are A, 1 and
     * 4 are B, and 2 and 5 are C.
     */
    private final List<List<StudLink>> studLinks = newStudLinks();

    /**
     * Energy handle for the splice, bounded per call by transferRate and by the free room in the
     * 64 FE buffer.
     */
    private final IEnergyStorage energyView = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            // With energy 60, transferRate 100 and maxReceive 500, accepted is min(500, 100, 4) =
            // 4; a full buffer or a zero rate from cut-off gives 0.
            int accepted = Math.min(Math.min(maxReceive, transferRate()), bufferCapacity() - energy);
            if (accepted <= 0) {
                return 0;
            }
            if (!simulate) {
                energy += accepted;
                setChanged();
            }
            return accepted;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            int extracted = Math.min(Math.min(maxExtract, transferRate()), energy);
            if (extracted <= 0) {
                return 0;
            }
            if (!simulate) {
                energy -= extracted;
                setChanged();
            }
            // Energy is already removed from the buffer at this point, and the amount returned is
            // whatever the network's seam bookkeeping reports for the extraction.
            return FeWireNetwork.noteSeamTransfer(network, level, simulate, extracted, nodeKey());
        }

        @Override
        public int getEnergyStored() {
            return energy;
        }

        @Override
        public int getMaxEnergyStored() {
            return bufferCapacity();
        }

        @Override
        public boolean canExtract() {
            return true;
        }

        @Override
        public boolean canReceive() {
            return true;
        }
    };

    public DiagnosticJunctionBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Only an active splice exposes energy; the stud variant and a cut-off splice both return
     * null.
     */
    @Nullable
    public IEnergyStorage energyHandle() {
        return isCableSplice() && !cutOff ? energyView : null;
    }

    public boolean isCableSplice() {
        return kind() == DiagnosticJunctionBlock.Kind.CABLE;
    }

    /**
     * Runs on the server only. The network work happens every tick, but the more costly neighbour
     * scan and the client sync happen once per SYNC_INTERVAL.
     */
    public void tick() {
        if (level == null || level.isClientSide()) {
            return;
        }

        if (isCableSplice()) {
            if (network == null || network.isDirty()) {
                // network is read again after the rebuild, so a solve runs only if a network is
                // attached by then.
                FeWireNetwork.buildFrom(this);
            }
            if (network != null) {
                network.solveOnce(level);
            }
        } else if (wiresOnStuds() > 0) {
            // Wires whose far end is loaded but no longer links back are removed every tick,
            // before the periodic scan counts them.
            pruneStudLinks();
        }

        // Offsetting by the position's hash staggers junctions: with a hash mod 10 of 3, game time
        // 107 gives (107 + 3) % 10 = 0, so this junction scans on ticks 107, 117 and so on.
        long phase = (level.getGameTime() + Math.floorMod(worldPosition.hashCode(), SYNC_INTERVAL)) % SYNC_INTERVAL;
        if (phase != 0L) {
            return;
        }

        if (isCableSplice()) {
            scanCableRun(level);
        } else {
            scanWireStuds(level);
        }
        syncIfChanged();
    }

    /**
     * Any block that is not a DiagnosticJunctionBlock is treated as the cable kind.
     */
    public DiagnosticJunctionBlock.Kind kind() {
        return getBlockState().getBlock() instanceof DiagnosticJunctionBlock block
                ? block.kind()
                : DiagnosticJunctionBlock.Kind.CABLE;
    }

    public int flow() {
        return flow;
    }

    public int capacity() {
        return capacity;
    }

    public int buffer() {
        return buffer;
    }

    public int maxBuffer() {
        return maxBuffer;
    }

    public Fault fault() {
        return fault;
    }

    /**
     * Out-of-range indexes read as NO_BUS rather than throwing.
     */
    public Fault channel(int index) {
        return index >= 0 && index < channels.length ? channels[index] : Fault.NO_BUS;
    }

    public float loadFraction() {
        // Clamped to the range 0 to 1, so flow 150 over capacity 100 gives 1.0, and a zero
        // capacity gives 0.
        return capacity <= 0 ? 0.0f : Math.max(0.0f, Math.min(1.0f, (float) flow / (float) capacity));
    }

    public boolean isOpen() {
        // Reports closed when the block state lacks the OPEN property.
        return getBlockState().hasProperty(DiagnosticJunctionBlock.OPEN)
                && getBlockState().getValue(DiagnosticJunctionBlock.OPEN);
    }

    public boolean isMerged() {
        return merged;
    }

    public boolean isCutOff() {
        return cutOff;
    }

    /**
     * Merging changes which studs reach which, so the links are resynced and the affected networks
     * are marked for a rebuild.
     */
    public void toggleMerged() {
        if (level == null || level.isClientSide()) {
            return;
        }
        merged = !merged;
        syncStudLinks();
    }

    /**
     * Cut-off drops transferRate to 0 and hides the energy handle, so adjacent conductors also
     * rebuild their networks, along with the wired ones.
     */
    public void toggleCutOff() {
        if (level == null || level.isClientSide()) {
            return;
        }
        cutOff = !cutOff;
        syncStudLinks();
        invalidateAdjacentConductors();
    }

    /**
     * Readouts from the last scan, saved and sent to clients; flow and capacity are in FE per tick
     * and the buffer values are in FE.
     */
    private int flow;
    private int capacity;
    private int buffer;
    private int maxBuffer;

    /**
     * Reads the six neighbours for cables. When none are found it falls back to adjacent power
     * connectors; otherwise it derives flow from the network and picks a fault by precedence.
     */
    private void scanCableRun(Level level) {
        int cables = 0;
        int maxRate = 0;
        int storedSum = 0;
        int capacitySum = 0;
        boolean overloaded = false;
        for (Direction dir : Direction.values()) {
            if (!(level.getBlockEntity(worldPosition.relative(dir)) instanceof CableBE cable)) {
                continue;
            }
            cables++;
            maxRate = Math.max(maxRate, cable.transferRate());
            storedSum += cable.storedEnergy();
            capacitySum += cable.bufferCapacity();
            overloaded |= cable.isOverloaded();
        }
        spliceRate = maxRate > 0 ? maxRate : PowerConnectorBE.baseTransferRate();

        if (cables == 0) {
            scanConnectorFallback(level);
            return;
        }

        int runningFlow = circuitThroughput(level);
        // Cut-off reports zero flow, but the fault test below still uses the real running flow.
        flow = cutOff ? 0 : runningFlow;
        capacity = spliceRate;
        // The fallback buffer adds this junction's own energy and 64 FE capacity to the cable
        // totals.
        readCircuitBuffer(energy + storedSum, bufferCapacity() + capacitySum);

        if (cutOff) {
            fault = Fault.ISOLATED;
        } else if (overloaded || runningFlow >= Math.max(1, spliceRate)) {
            fault = Fault.OVERLOAD;
        } else if (cables < 2) {
            fault = Fault.OPEN_CIRCUIT;
        } else if (circuitStarved()) {
            fault = Fault.SOURCE_STARVED;
        } else {
            fault = Fault.OK;
        }
        channels[0] = fault;
        channels[1] = Fault.NO_BUS;
        channels[2] = Fault.NO_BUS;
    }

    /**
     * Returns 0 without a network; otherwise uses this node's own flow, falling back to the whole
     * network's throughput.
     */
    private int circuitThroughput(Level level) {
        if (network == null) {
            return 0;
        }
        long gameTime = level.getGameTime();
        int runningFlow = network.flowThrough(nodeKey(), gameTime);
        // -1 means the network has no per-node flow for this junction
        return runningFlow == -1 ? network.throughputFePerTick(gameTime) : runningFlow;
    }

    /**
     * Starved means the last solve fell short with nothing available. It is never reported while a
     * PDU manages the network, or when there is no network or level.
     */
    private boolean circuitStarved() {
        if (network == null || level == null || network.isPduManaged(level.getGameTime())) {
            return false;
        }
        FeGridSolver.Result last = network.lastResult();
        return last.shortfall() > 0 && last.available() <= 0;
    }

    /** Prefers the last solve's stored totals; falls back to the given sums. */
    private void readCircuitBuffer(int connectorStored, int connectorCapacity) {
        // A solve result with a positive capacity wins; a stored total below zero is shown as 0.
        FeGridSolver.Result last = network == null ? null : network.lastResult();
        if (last != null && last.capacity() > 0) {
            buffer = Math.max(0, last.stored());
            maxBuffer = last.capacity();
            return;
        }
        buffer = connectorStored;
        maxBuffer = connectorCapacity;
    }

    /**
     * Used when a splice touches no cables. Capacity is the sum of adjacent connector rates, each
     * counted as at least 1: rates 0 and 50 give 51.
     */
    private void scanConnectorFallback(Level level) {
        List<PowerConnectorBE> connectors = adjacentConnectors(level);
        if (connectors.isEmpty()) {
            setEmpty(Fault.NO_BUS);
            return;
        }
        // The splice rate is only raised here, to the first connector's rate.
        spliceRate = Math.max(spliceRate, connectors.get(0).transferRate());
        int rateSum = 0;
        int storedSum = 0;
        int capacitySum = 0;
        boolean full = false;
        for (PowerConnectorBE connector : connectors) {
            rateSum += Math.max(1, connector.transferRate());
            storedSum += connector.storedEnergy();
            capacitySum += connector.bufferCapacity();
            // One full connector is enough to report BUFFER_FULL for the junction.
            full |= connector.storedEnergy() >= connector.bufferCapacity();
        }
        flow = cutOff ? 0 : circuitThroughput(level);
        capacity = rateSum;
        readCircuitBuffer(storedSum, capacitySum);
        if (cutOff) {
            fault = Fault.ISOLATED;
        } else if (full) {
            fault = Fault.BUFFER_FULL;
        } else if (circuitStarved()) {
            fault = Fault.SOURCE_STARVED;
        } else {
            fault = Fault.OK;
        }
        channels[0] = fault;
        channels[1] = Fault.NO_BUS;
        channels[2] = Fault.NO_BUS;
    }

    /**
     * Classifies each channel, samples every loaded grid member wired to its two studs, and merges
     * the channel results into totals and an overall fault by severity.
     */
    private void scanWireStuds(Level level) {
        int totalFlow = 0;
        int totalCapacity = 0;
        int totalBuffer = 0;
        int totalMaxBuffer = 0;
        // With no wires at all the overall fault starts as NO_BUS; otherwise it starts as OK and
        // only rises.
        Fault overall = wiresOnStuds() == 0 ? Fault.NO_BUS : Fault.OK;

        for (int channel = 0; channel < 3; channel++) {
            Fault channelFault = classifyChannel(level, channel);
            channels[channel] = channelFault;
            if (channelFault != Fault.NO_BUS && severity(channelFault) > severity(overall)) {
                overall = channelFault;
            }

            int flowMax = 0;
            int channelRate = 0;
            int storedSum = 0;
            int capacitySum = 0;
            boolean hasLink = false;
            // Each channel samples its top stud and its bottom stud, which is three slots higher.
            for (int slot : new int[] { channel, channel + 3 }) {
                for (StudLink link : studLinks.get(slot)) {
                    if (!level.isLoaded(link.to())
                            || !(level.getBlockEntity(link.to()) instanceof FeGridMember member)) {
                        continue;
                    }
                    hasLink = true;
                    StudSample sample = sampleStudTerminal(level, member, link);
                    flowMax = Math.max(flowMax, sample.flow());
                    // Flow is the largest sample and rate the smallest: members with rates 100 and
                    // 60 and flows 30 and 70 give flow 70 against capacity 60, which is then an
                    // overload.
                    channelRate = channelRate == 0 ? sample.rate() : Math.min(channelRate, sample.rate());
                    storedSum += sample.stored();
                    capacitySum += sample.capacity();
                    // Only raises the overall fault to BUFFER_FULL; a fault already at that
                    // severity or above is kept.
                    if (sample.full() && severity(overall) < severity(Fault.BUFFER_FULL)) {
                        overall = Fault.BUFFER_FULL;
                    }
                }
            }

            channelFlow[channel] = hasLink && !cutOff ? flowMax : 0;
            channelCapacity[channel] = hasLink ? channelRate : 0;
            channelBuffer[channel] = storedSum;
            // Cut-off marks only channels that have live links as ISOLATED.
            if (cutOff && hasLink) {
                channels[channel] = Fault.ISOLATED;
                if (severity(overall) < severity(Fault.ISOLATED)) {
                    overall = Fault.ISOLATED;
                }
            } else if (hasLink && channelFlow[channel] >= Math.max(1, channelCapacity[channel])) {
                channels[channel] = Fault.OVERLOAD;
                // Overload sets the overall fault directly, even over a fault of equal severity.
                overall = Fault.OVERLOAD;
            }

            totalFlow += channelFlow[channel];
            totalCapacity += channelCapacity[channel];
            totalBuffer += storedSum;
            // The maximum buffer is summed here but not kept per channel; only the stored amount
            // is.
            totalMaxBuffer += capacitySum;
        }

        flow = totalFlow;
        capacity = totalCapacity;
        buffer = totalBuffer;
        maxBuffer = totalMaxBuffer;
        fault = overall;
    }

    /**
     * Rate is the member's rate capped by the base rate times the wire tier multiplier, and never
     * below 1. Flow is the largest of every reading available for the member.
     */
    private static StudSample sampleStudTerminal(Level level, FeGridMember member, StudLink link) {
        int connectorRate = Math.max(1,
                Math.min(member.transferRate(), PowerConnectorBE.baseTransferRate() * link.tier().multiplier()));
        FeWireNetwork memberNetwork = member.network();
        // -1 marks a network with no per-node flow for this member, and also a member with no
        // network.
        int sectionFlow = memberNetwork == null ? -1
                : memberNetwork.flowThrough(member.nodeKey(), level.getGameTime());
        // lastFlow may be signed, so its magnitude is used.
        int localFlow = Math.abs(member.lastFlow());
        if (sectionFlow != -1) {
            localFlow = Math.max(localFlow, sectionFlow);
        } else if (memberNetwork != null) {
            localFlow = Math.max(localFlow, memberNetwork.throughputFePerTick(level.getGameTime()));
        }

        int stored = member.storedEnergy();
        int capacity = member.bufferCapacity();
        boolean full = member.storedEnergy() >= member.bufferCapacity();
        IEnergyStorage attached = member.attachedStorage();
        if (attached != null) {
            stored = FeRates.plus(stored, Math.max(0, attached.getEnergyStored()));
            capacity = FeRates.plus(capacity, Math.max(0, attached.getMaxEnergyStored()));
            // Attached storage counts as full only when it reports a positive maximum that is
            // reached.
            full |= attached.getMaxEnergyStored() > 0 && attached.getEnergyStored() >= attached.getMaxEnergyStored();
            if (attached instanceof FeConsumer consumer) {
                localFlow = Math.max(localFlow, consumer.measuredDrainFePerTick());
            }
        }

        // For a connector, the block it is mounted on is checked; any other member is checked
        // itself.
        BlockEntity behindStud = member instanceof PowerConnectorBE connector
                ? level.getBlockEntity(connector.getBlockPos().relative(connector.mountedOn()))
                : member instanceof BlockEntity memberBe ? memberBe : null;
        if (behindStud instanceof PowerDistributionUnitBE pdu) {
            localFlow = Math.max(localFlow, Math.max(pdu.measuredInputFePerTick(), pdu.lastBranchResult().delivered()));
        } else if (behindStud instanceof FeRatedLoad load) {
            localFlow = Math.max(localFlow, load.measuredDrawFePerTick());
        }
        return new StudSample(localFlow, connectorRate, stored, capacity, full);
    }

    /** Per-channel readouts (channels A, B, C). */
    public int channelFlow(int channel) {
        return channel >= 0 && channel < channelFlow.length ? channelFlow[channel] : 0;
    }

    public int channelCapacity(int channel) {
        return channel >= 0 && channel < channelCapacity.length ? channelCapacity[channel] : 0;
    }

    public int channelBuffer(int channel) {
        return channel >= 0 && channel < channelBuffer.length ? channelBuffer[channel] : 0;
    }

    /**
     * Precedence is: cut-off, then merged (any wire is OK), then no wires, then one side only
     * (OPEN_CIRCUIT), then any loaded target that is not a wire terminal (ROUTE_BLOCKED).
     */
    private Fault classifyChannel(Level level, int channel) {
        boolean topWired = !studLinks.get(channel).isEmpty();
        boolean bottomWired = !studLinks.get(channel + 3).isEmpty();
        if (cutOff) {
            return topWired || bottomWired ? Fault.ISOLATED : Fault.NO_BUS;
        }
        if (merged) {
            return topWired || bottomWired ? Fault.OK : Fault.NO_BUS;
        }
        if (!topWired && !bottomWired) {
            return Fault.NO_BUS;
        }
        if (topWired != bottomWired) {
            return Fault.OPEN_CIRCUIT;
        }
        for (int slot : new int[] { channel, channel + 3 }) {
            for (StudLink link : studLinks.get(slot)) {
                // Unloaded targets cannot be inspected, so they do not block the route.
                if (!level.isLoaded(link.to())) {
                    continue;
                }
                if (!(level.getBlockEntity(link.to()) instanceof FeWireTerminal)) {
                    return Fault.ROUTE_BLOCKED;
                }
            }
        }
        return Fault.OK;
    }

    private List<PowerConnectorBE> adjacentConnectors(Level level) {
        List<PowerConnectorBE> out = new ArrayList<>();
        for (Direction dir : Direction.values()) {
            if (level.getBlockEntity(worldPosition.relative(dir)) instanceof PowerConnectorBE connector) {
                out.add(connector);
            }
        }
        return out;
    }

    /**
     * Clears every readout and channel to NO_BUS while the overall fault takes the value passed
     * in.
     */
    private void setEmpty(Fault nextFault) {
        flow = 0;
        capacity = 0;
        buffer = 0;
        maxBuffer = 0;
        fault = nextFault;
        for (int i = 0; i < channels.length; i++) {
            channels[i] = Fault.NO_BUS;
            channelFlow[i] = 0;
            channelCapacity[i] = 0;
            channelBuffer[i] = 0;
        }
    }

    /**
     * Ranks faults for merging. Callers replace a fault only with a strictly higher rank, so
     * within a rank the first one found stays. The switch has to cover every constant, so adding a
     * Fault means adding it here.
     */
    private static int severity(Fault fault) {
        return switch (fault) {
            case OK -> 0;
            case NO_BUS -> 1;
            case OPEN_CIRCUIT, SOURCE_STARVED -> 2;
            case BUFFER_FULL, BACKFEED, UNSTABLE -> 3;
            case ROUTE_BLOCKED, OVERLOAD, ISOLATED -> 4;
        };
    }

    /**
     * Returns the live list for a valid stud, so changes a caller makes affect this junction, and
     * an empty immutable list for any other index.
     */
    public List<StudLink> studLinks(int stud) {
        return DiagnosticJunctionStuds.isStudIndex(stud) ? studLinks.get(stud) : List.of();
    }

    public int wiresOnStuds() {
        int count = 0;
        for (List<StudLink> links : studLinks) {
            count += links.size();
        }
        return count;
    }

    @Override
    public int studLinkCount(int stud) {
        return studLinks(stud).size();
    }

    @Override
    public boolean isLinkedToConnector(BlockPos connector) {
        for (List<StudLink> links : studLinks) {
            for (StudLink link : links) {
                if (link.to().equals(connector)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Endpoints reachable through this junction from a linked connector. */
    public List<BlockPos> reachableTerminalsFrom(BlockPos connector) {
        if (cutOff || !isLinkedToConnector(connector)) {
            return List.of();
        }
        List<BlockPos> out = new ArrayList<>();
        if (merged) {
            for (List<StudLink> links : studLinks) {
                appendLinkedPositionsExcept(out, links, connector);
            }
            return out;
        }
        for (int stud = 0; stud < 6; stud++) {
            if (studHasConnector(stud, connector)) {
                appendLinkedPositionsExcept(out, studLinks.get(DiagnosticJunctionStuds.pairedStud(stud)), connector);
            }
        }
        return out;
    }

    private boolean studHasConnector(int stud, BlockPos connector) {
        for (StudLink link : studLinks(stud)) {
            if (link.to().equals(connector)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Skips the excluded position and any position already collected, so the result has no
     * duplicates.
     */
    private static void appendLinkedPositionsExcept(List<BlockPos> out, List<StudLink> links, BlockPos exclude) {
        for (StudLink link : links) {
            if (!link.to().equals(exclude) && !out.contains(link.to())) {
                out.add(link.to());
            }
        }
    }

    @Override
    public void linkStud(int stud, FeWireTerminal peer, WireTier tier) {
        if (level == null || level.isClientSide() || !DiagnosticJunctionStuds.isStudIndex(stud)) {
            return;
        }
        WireTier resolvedTier = tier != null ? tier : WireTier.COPPER;
        studLinks.get(stud).add(new StudLink(peer.terminalPos().immutable(), resolvedTier));
        peer.addLink(worldPosition, resolvedTier);
        syncStudLinks();
    }

    @Override
    public int dropStudWires(int stud) {
        if (level == null || level.isClientSide() || !DiagnosticJunctionStuds.isStudIndex(stud)) {
            return 0;
        }
        List<StudLink> links = studLinks.get(stud);
        if (links.isEmpty()) {
            return 0;
        }
        int dropped = links.size();
        Map<WireTier, Integer> tierCounts = new EnumMap<>(WireTier.class);
        // A copy is iterated so that changes to this list during the peer callbacks cannot disturb
        // the loop.
        for (StudLink link : new ArrayList<>(links)) {
            tierCounts.merge(link.tier(), 1, Integer::sum);
            if (level.getBlockEntity(link.to()) instanceof FeWireTerminal peer) {
                peer.removeDeadLink(worldPosition);
            }
        }
        links.clear();
        for (Map.Entry<WireTier, Integer> entry : tierCounts.entrySet()) {
            Block.popResource(level, worldPosition,
                    new ItemStack(ModItems.wireItem(entry.getKey()), entry.getValue()));
        }
        syncStudLinks();
        return dropped;
    }

    public void dropAllStudWires() {
        for (int stud = 0; stud < 6; stud++) {
            dropStudWires(stud);
        }
    }

    @Override
    public void forgetLinksTo(BlockPos connector) {
        if (level == null || level.isClientSide()) {
            return;
        }
        boolean changed = false;
        for (List<StudLink> links : studLinks) {
            changed |= links.removeIf(link -> link.to().equals(connector));
        }
        if (changed) {
            syncStudLinks();
        }
    }

    /**
     * Unloaded targets are kept. A loaded target is dropped when it is no longer a wire terminal
     * or its own links no longer include this junction.
     */
    private void pruneStudLinks() {
        if (level == null) {
            return;
        }
        boolean changed = false;
        for (List<StudLink> links : studLinks) {
            changed |= links.removeIf(link -> level.isLoaded(link.to())
                    && (!(level.getBlockEntity(link.to()) instanceof FeWireTerminal peer)
                    || !peer.links().contains(worldPosition)));
        }
        if (changed) {
            syncStudLinks();
        }
    }

    /**
     * Marks the block for saving, forces this junction's network and every linked member's network
     * to rebuild, and sends the new state to clients with flag 2.
     */
    private void syncStudLinks() {
        setChanged();
        invalidateNetwork();
        invalidateLinkedConnectors();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    /**
     * Only members still linked at call time are invalidated; links removed before the sync are
     * not visited here.
     */
    private void invalidateLinkedConnectors() {
        if (level == null || level.isClientSide()) {
            return;
        }
        for (List<StudLink> links : studLinks) {
            for (StudLink link : links) {
                if (level.getBlockEntity(link.to()) instanceof FeGridMember member) {
                    member.invalidateNetwork();
                }
            }
        }
    }

    private void invalidateAdjacentConductors() {
        if (level == null || level.isClientSide()) {
            return;
        }
        for (Direction dir : Direction.values()) {
            if (level.getBlockEntity(worldPosition.relative(dir)) instanceof FeGridMember member) {
                member.invalidateNetwork();
            }
        }
    }

    @Override
    public long nodeKey() {
        return worldPosition.asLong();
    }

    @Override
    public int storedEnergy() {
        return energy;
    }

    @Override
    public void setStoredEnergy(int amount) {
        // Clamped to 0 through 64, and an unchanged value skips setChanged.
        int clamped = Math.max(0, Math.min(amount, bufferCapacity()));
        if (clamped == energy) {
            return;
        }
        energy = clamped;
        setChanged();
    }

    @Override
    public int bufferCapacity() {
        return JUNCTION_BUFFER;
    }

    /**
     * Cut-off gives 0. A splice gets at least the base rate. A stud junction sums base times tier
     * multiplier over every wire, so wires with multipliers 1 and 4 give 5 times base, and no
     * wires gives base.
     */
    @Override
    public int transferRate() {
        if (cutOff) {
            return 0;
        }
        int base = PowerConnectorBE.baseTransferRate();
        if (isCableSplice()) {
            return Math.max(base, spliceRate);
        }
        int total = 0;
        for (List<StudLink> links : studLinks) {
            for (StudLink link : links) {
                total += base * link.tier().multiplier();
            }
        }
        return total > 0 ? total : base;
    }

    @Override
    @Nullable
    public IEnergyStorage attachedStorage() {
        return null;
    }

    @Override
    public boolean isGone(Level level) {
        return isRemoved() || getLevel() != level;
    }

    @Override
    public void setLastFlow(int fePerTick) {
        lastFlow = fePerTick;
    }

    @Override
    public void adoptNetwork(FeWireNetwork adopted) {
        network = adopted;
    }

    @Override
    @Nullable
    public FeWireNetwork network() {
        return network;
    }

    @Override
    public void invalidateNetwork() {
        if (network != null) {
            network.markDirty();
        }
        network = null;
    }

    @Override
    public BlockPos terminalPos() {
        return worldPosition;
    }

    /**
     * Flat list in stud order; a peer wired to more than one stud appears more than once.
     */
    @Override
    public List<BlockPos> links() {
        List<BlockPos> out = new ArrayList<>();
        for (List<StudLink> links : studLinks) {
            for (StudLink link : links) {
                out.add(link.to());
            }
        }
        return out;
    }

    @Override
    public WireTier tierOf(BlockPos peer) {
        for (List<StudLink> links : studLinks) {
            for (StudLink link : links) {
                if (link.to().equals(peer)) {
                    return link.tier();
                }
            }
        }
        return WireTier.COPPER;
    }

    @Override
    public void addLink(BlockPos peer, WireTier tier) {
        for (int stud = 0; stud < 6; stud++) {
            if (studLinks.get(stud).isEmpty()) {
                studLinks.get(stud).add(new StudLink(peer.immutable(), tier != null ? tier : WireTier.COPPER));
                syncStudLinks();
                return;
            }
        }
    }

    @Override
    public void removeDeadLink(BlockPos peer) {
        boolean changed = false;
        for (List<StudLink> links : studLinks) {
            changed |= links.removeIf(link -> link.to().equals(peer));
        }
        if (changed) {
            syncStudLinks();
        }
    }

    @Override
    public void dropWiresAndUnlinkAll() {
        dropAllStudWires();
    }

    @Override
    public int maxLinks() {
        return 6;
    }

    /**
     * Hashes every displayed value with multiplier 31, letting int overflow wrap, and sends a
     * block update only when the hash differs from the last one sent.
     */
    private void syncIfChanged() {
        int signature = ((((flow * 31 + capacity) * 31 + buffer) * 31 + maxBuffer) * 31 + energy) * 31 + fault.ordinal();
        for (Fault channel : channels) {
            signature = signature * 31 + channel.ordinal();
        }
        for (int i = 0; i < channelFlow.length; i++) {
            signature = (signature * 31 + channelFlow[i]) * 31 + channelCapacity[i];
            signature = signature * 31 + channelBuffer[i];
        }
        signature = signature * 31 + wiresOnStuds();
        signature = signature * 31 + (merged ? 1 : 0);
        signature = signature * 31 + (cutOff ? 1 : 0);
        if (signature == lastSignature) {
            return;
        }
        lastSignature = signature;
        setChanged();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        boolean stud = !isCableSplice();
        tooltip.add(goggleLine(Component.literal(stud ? "Wire Terminal Junction" : "Cable Diagnostic Junction")
                .withStyle(ChatFormatting.GRAY)));
        if (stud && !merged) {
            tooltip.add(goggleLine(Component.literal(cutOff ? "Power: cut off" : "Power: conducting")
                    .withStyle(cutOff ? ChatFormatting.RED : ChatFormatting.GREEN)));
            tooltip.add(goggleLine(Component.literal("Mode: separate A, B, C").withStyle(ChatFormatting.DARK_AQUA)));
            for (int channel = 0; channel < 3; channel++) {
                Fault channelFault = channels[channel];
                String line = isPlayerSneaking
                        ? String.format(Locale.ROOT, "%s: %s, %s, %,d / %,d FE/t, %,d FE held",
                                (char) ('A' + channel), channelStatus(channelFault), channelWiring(channel),
                                channelFlow[channel], channelCapacity[channel], channelBuffer[channel])
                        : String.format(Locale.ROOT, "%s: %s, %,d / %,d FE/t", (char) ('A' + channel),
                                channelStatus(channelFault), channelFlow[channel], channelCapacity[channel]);
                tooltip.add(goggleLine(Component.literal(line).withStyle(channelFault.color())));
            }
            if (isPlayerSneaking || fault != Fault.OK) {
                tooltip.add(goggleLine(Component.literal("Overall: " + channelStatus(fault) + " " + fault.code())
                        .withStyle(fault.color())));
            }
            if (!isPlayerSneaking) {
                tooltip.add(FeGoggle.more());
            }
            return true;
        }
        if (stud) {
            tooltip.add(goggleLine(Component.literal(cutOff ? "Power: cut off" : "Power: conducting")
                    .withStyle(cutOff ? ChatFormatting.RED : ChatFormatting.GREEN)));
            tooltip.add(goggleLine(Component.literal("Mode: merged bus, all six studs").withStyle(ChatFormatting.GOLD)));
        } else {
            tooltip.add(goggleLine(Component.literal(cutOff ? "Power: cut off" : "Power: conducting")
                    .withStyle(cutOff ? ChatFormatting.RED : ChatFormatting.GREEN)));
        }
        tooltip.add(goggleLine(Component.literal(String.format(Locale.ROOT, "Flow: %,d / %,d FE/t", flow, capacity))
                .withStyle(fault.color())));
        if (isPlayerSneaking && maxBuffer > 0) {
            tooltip.add(goggleLine(Component.literal(String.format(Locale.ROOT, "Buffer: %,d / %,d FE", buffer, maxBuffer))
                    .withStyle(ChatFormatting.AQUA)));
        }
        if (isPlayerSneaking || fault != Fault.OK) {
            tooltip.add(goggleLine(Component.literal("Code: " + fault.code()).withStyle(fault.color())));
        }
        if (!isPlayerSneaking) {
            tooltip.add(FeGoggle.more());
        }
        return true;
    }

    /**
     * Indents each line by four spaces under the goggle header.
     */
    private static Component goggleLine(Component line) {
        return Component.literal("    ").append(line);
    }

    /**
     * Describes which of the channel's two studs carry wires: stud c on top, stud c + 3 at the
     * bottom.
     */
    private String channelWiring(int channel) {
        boolean topWired = !studLinks.get(channel).isEmpty();
        boolean bottomWired = !studLinks.get(channel + 3).isEmpty();
        if (topWired && bottomWired) {
            return "top and bottom wired";
        }
        if (topWired) {
            return "top only wired";
        }
        if (bottomWired) {
            return "bottom only wired";
        }
        return "no wires";
    }

    /**
     * A switch that covers every constant, so a new Fault will not compile until it is given a
     * label here.
     */
    public static String channelStatus(Fault fault) {
        return switch (fault) {
            case OK -> "OK";
            case NO_BUS -> "No bus";
            case OPEN_CIRCUIT -> "Open circuit";
            case ROUTE_BLOCKED -> "Route blocked";
            case SOURCE_STARVED -> "Source starved";
            case BUFFER_FULL -> "Buffer full";
            case OVERLOAD -> "Overload";
            case BACKFEED -> "Backfeed";
            case UNSTABLE -> "Unstable";
            case ISOLATED -> "Isolated";
        };
    }

    /**
     * Two-letter labels for compact displays; NO_BUS shows as dashes.
     */
    public static String shortCode(Fault fault) {
        return switch (fault) {
            case OK -> "OK";
            case NO_BUS -> "--";
            case OPEN_CIRCUIT -> "OP";
            case ROUTE_BLOCKED -> "RB";
            case SOURCE_STARVED -> "ST";
            case BUFFER_FULL -> "BF";
            case OVERLOAD -> "OV";
            case BACKFEED -> "BK";
            case UNSTABLE -> "UN";
            case ISOLATED -> "IS";
        };

    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("Energy", energy);
        tag.putInt("LastFlow", lastFlow);
        tag.putInt("Flow", flow);
        tag.putInt("Capacity", capacity);
        tag.putInt("Buffer", buffer);
        tag.putInt("MaxBuffer", maxBuffer);
        tag.putByte("Fault", (byte) fault.ordinal());
        tag.putBoolean("Merged", merged);
        tag.putBoolean("CutOff", cutOff);
        tag.putInt("SpliceRate", spliceRate);
        tag.putIntArray("ChFlow", channelFlow.clone());
        tag.putIntArray("ChRate", channelCapacity.clone());
        tag.putIntArray("ChBuffer", channelBuffer.clone());
        byte[] channels = new byte[this.channels.length];
        for (int i = 0; i < channels.length; i++) {
            channels[i] = (byte) this.channels[i].ordinal();
        }
        tag.putByteArray("Channels", channels);
        ListTag studWireList = new ListTag();
        for (int stud = 0; stud < 6; stud++) {
            for (StudLink link : studLinks.get(stud)) {
                CompoundTag linkTag = new CompoundTag();
                linkTag.putByte("S", (byte) stud);
                linkTag.putLong("P", link.to().asLong());
                linkTag.putByte("T", (byte) link.tier().ordinal());
                studWireList.add(linkTag);
            }
        }
        tag.put("StudWires", studWireList);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Every value is clamped or range-checked, so a missing or malformed tag loads as an empty
        // junction rather than failing.
        super.loadAdditional(tag, registries);
        energy = Math.max(0, Math.min(bufferCapacity(), tag.getInt("Energy")));
        lastFlow = tag.getInt("LastFlow");
        flow = Math.max(0, tag.getInt("Flow"));
        capacity = Math.max(0, tag.getInt("Capacity"));
        buffer = Math.max(0, tag.getInt("Buffer"));
        maxBuffer = Math.max(0, tag.getInt("MaxBuffer"));
        fault = faultByOrdinal(tag.getByte("Fault"));
        merged = tag.getBoolean("Merged");
        cutOff = tag.getBoolean("CutOff");
        // Falls back to the base rate when the key is absent, and never goes below 1.
        spliceRate = Math.max(1, tag.contains("SpliceRate") ? tag.getInt("SpliceRate")
                : PowerConnectorBE.baseTransferRate());
        readChannelInts(tag.getIntArray("ChFlow"), channelFlow);
        readChannelInts(tag.getIntArray("ChRate"), channelCapacity);
        readChannelInts(tag.getIntArray("ChBuffer"), channelBuffer);
        byte[] channels = tag.getByteArray("Channels");
        for (int i = 0; i < this.channels.length; i++) {
            this.channels[i] = i < channels.length ? faultByOrdinal(channels[i]) : Fault.NO_BUS;
        }
        // The lists are cleared first, so a client update replaces the wiring rather than adding
        // to it.
        for (List<StudLink> links : studLinks) {
            links.clear();
        }
        ListTag studWireList = tag.getList("StudWires", Tag.TAG_COMPOUND);
        for (int i = 0; i < studWireList.size(); i++) {
            CompoundTag linkTag = studWireList.getCompound(i);
            int stud = linkTag.getByte("S");
            // Entries with a stud byte outside the valid range, including negative bytes, are
            // skipped.
            if (!DiagnosticJunctionStuds.isStudIndex(stud)) {
                continue;
            }
            studLinks.get(stud).add(new StudLink(BlockPos.of(linkTag.getLong("P")),
                    WireTier.byOrdinal(linkTag.getByte("T"))));
        }
    }

    /**
     * Missing entries become 0 and negative ones are raised to 0.
     */
    private static void readChannelInts(int[] source, int[] target) {
        for (int channel = 0; channel < target.length; channel++) {
            target[channel] = channel < source.length ? Math.max(0, source[channel]) : 0;
        }
    }

    /**
     * An ordinal outside the enum reads as NO_BUS.
     */
    private static Fault faultByOrdinal(int ordinal) {
        Fault[] values = Fault.values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : Fault.NO_BUS;
    }

    private record StudSample(int flow, int rate, int stored, int capacity, boolean full) {
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        loadAdditional(tag, registries);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        invalidateNetwork();
    }
}
