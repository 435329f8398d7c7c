/*
 * Holds an FE buffer, hands it to the block on its mounted face and joins other wire terminals
 * into a shared FeWireNetwork. Energy asked of the attached block's handle comes from the local
 * buffer first, and any remainder goes to the network. Each server tick clamps the buffer,
 * rebuilds the network when it is absent or dirty, runs one solve, then refreshes the goggle
 * readout fields and throttles client syncs. Links, per-span tiers and tensions are kept in
 * parallel structures keyed by packed position, and every link edit goes through syncLinks. The
 * whole state is written to NBT and the same tag is shipped to clients.
 */
package com.alsator.blockentity;

import com.alsator.ModConfiguration;
import com.alsator.block.PowerConnectorBlock;
import com.alsator.power.ConnectorReadout;
import com.alsator.power.ConnectorTier;
import com.alsator.power.FeGoggle;
import com.alsator.power.FeGridMember;
import com.alsator.power.FeRates;
import com.alsator.power.FeStudPanel;
import com.alsator.power.FeWireNetwork;
import com.alsator.power.FeWireTerminal;
import com.alsator.power.ForeignTerminalNode;
import com.alsator.power.NewAgeFeed;
import com.alsator.power.WireTension;
import com.alsator.power.WireTier;
import com.alsator.registry.ModItems;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

/**
 * A wire connector that buffers FE, exchanges it with the block it is mounted on, and links to other
 * terminals to form an {@link FeWireNetwork}.
 */
public class PowerConnectorBE extends BlockEntity implements FeGridMember, FeWireTerminal, IHaveGoggleInformation {

    /**
     * Order matters: saveAdditional writes the tier and tension byte arrays by index into this
     * list, and loadAdditional pairs them back by the same index.
     */
    private final List<BlockPos> links = new ArrayList<>();
    // Tier of the wire on each link, keyed by the linked position.
    private final Map<Long, WireTier> linkTiers = new HashMap<>();
    // The slack on each link, keyed by position like linkTiers - a link with no entry hangs at STANDARD.
    private final Map<Long, WireTension> linkTension = new HashMap<>();

    /**
     * Buffered FE. setStoredEnergy clamps it to 0..bufferCapacity, and tick clamps it again, while
     * energyView changes it directly within the same bounds.
     */
    private int energy;
    /**
     * Null until a network is adopted. invalidateNetwork sets it back to null, which makes the
     * next tick rebuild it.
     */
    @Nullable
    private FeWireNetwork network;
    // What the grid carried to/from this connector's block - shown by the Engineer's Goggles.
    private int lastFlow;
    // Summed transfer rate of the feeder cables next to this connector, measured by measureCableFeed.
    private int cableFeed;
    // Energy moved through this node last tick, and the attached block's signed share of it.
    private int carried;
    /**
     * Signed, unlike carried, which is never negative once refreshReadout has run.
     */
    private int blockFlow;
    // Whether an energy-capable block sits on the mounted face.
    private boolean servesBlock = true;
    // The network's supply ceiling; unbounded without a network.
    private int branchCeiling = Integer.MAX_VALUE;
    // Exposed to the attached block. What the buffer can't cover is forwarded into the network.
    private final IEnergyStorage energyView = new IEnergyStorage() {
        // Both sides clamp to transferRate() per call, capped by the physical buffer.
        @Override public int receiveEnergy(int max, boolean simulate) {
            // Example: rate 8192, capacity 16000, energy 15000, max 10000. The offer is 8192 and
            // the buffer takes 1000, so the other 7192 is offered to the network.
            int offer = Math.min(max, transferRate());
            // The outer max(0, …) covers a buffer already above a lowered capacity, where the free
            // space would come out negative.
            int accepted = Math.max(0, Math.min(offer, bufferCapacity() - energy));
            if (accepted > 0 && !simulate) { energy += accepted; setChanged(); }
            // Forward what the buffer can't hold into the grid.
            if (accepted < offer && network != null) {
                // In simulate mode the buffer is left alone, but the network is still asked with
                // the simulate flag passed through.
                accepted += network.takeFromExternal(nodeKey(), offer - accepted, simulate, level);
            }
            return accepted;
        }

        @Override public int extractEnergy(int max, boolean simulate) {
            // Example: energy 500 and ask 2000 gives drawn = 500 from the buffer, and the network
            // is asked for the other 1500.
            int ask = Math.min(max, transferRate());
            int drawn = Math.max(0, Math.min(ask, energy));
            if (drawn > 0 && !simulate) { energy -= drawn; setChanged(); }
            // Top up the shortfall from the grid.
            if (drawn < ask && network != null) {
                drawn += network.giveToExternal(nodeKey(), ask - drawn, simulate, level);
            }
            // Let the network record the transfer across this seam.
            return FeWireNetwork.noteSeamTransfer(network, level, simulate, drawn, nodeKey());
        }

        @Override public int getEnergyStored() { return energy; }
        // This reports only the local buffer, even though receiveEnergy can accept more by
        // forwarding into the network.
        @Override public int getMaxEnergyStored() { return bufferCapacity(); }
        @Override public boolean canExtract() { return true; }
        @Override public boolean canReceive() { return true; }
    };

    public PowerConnectorBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        // The wildcard type is cast to the form the BlockEntity constructor takes.
        super((BlockEntityType<? extends BlockEntity>) type, pos, state);
    }

    /** The handle a FE-aware relay should expose on the side facing this connector. */
    public IEnergyStorage energyHandle() { return energyView; }

    /**
     * Returns the internal list itself, so changes made through it skip syncLinks and the per-link
     * maps.
     */
    @Override public List<BlockPos> links() { return links; }
    // How thick the wire on a given span is. A span with no recorded tier defaults to copper.
    @Override public WireTier tierOf(BlockPos linked) { return linkTiers.getOrDefault(linked.asLong(), WireTier.COPPER); }
    // How much slack the span hangs with - STANDARD unless set.
    public WireTension tensionOf(BlockPos linked) {
        WireTension t = linkTension.get(linked.asLong());
        return t == null ? WireTension.STANDARD : t;
    }
    // Re-tension a span; the server pushes the change to clients.
    public void setTension(BlockPos linked, WireTension t) {
        // Setting the tension a span already has is a no-op, so no dirty mark and no packet are
        // sent.
        if (t == linkTension.get(linked.asLong())) return;
        linkTension.put(linked.asLong(), t);
        setChanged();
        // Flag 2 sends the block update to clients.
        if (level != null && !level.isClientSide) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }
    /** The wire slack on a span, read from either end. */
    public static WireTension tensionBetween(@Nullable BlockGetter level, BlockPos a, BlockPos b) {
        // With no level there is nothing to look up, so the default is used.
        if (level == null) return WireTension.STANDARD;
        // a's record wins. If a stores TIGHT and b stores SLACK for the same span, TIGHT is
        // returned, and b is only read when a has no entry.
        if (level.getBlockEntity(a) instanceof PowerConnectorBE ca) {
            WireTension t = ca.linkTension.get(b.asLong());
            if (t != null) return t;
        }
        if (level.getBlockEntity(b) instanceof PowerConnectorBE cb) {
            WireTension t = cb.linkTension.get(a.asLong());
            if (t != null) return t;
        }
        return WireTension.STANDARD;
    }
    /** Every span's wire tier, one per link. */
    public List<WireTier> spanTiers() {
        // Same order as links, one entry per link.
        List<WireTier> tiers = new ArrayList<>(links.size());
        for (BlockPos p : links) tiers.add(tierOf(p));
        return tiers;
    }

    /**
     * Sums the transfer rates of the feeder cables on the six faces of this connector into cableFeed.
     * Server side only.
     */
    public void measureCableFeed() {
        // Only the server measures. Clients get cableFeed through the synced tag.
        if (level == null || level.isClientSide) return;
        int total = 0;
        for (Direction dir : Direction.values()) {
            BlockPos np = worldPosition.relative(dir);
            // Unloaded neighbours add nothing to the total.
            if (!level.isLoaded(np)) continue;
            BlockEntity be = level.getBlockEntity(np);
            // Cables always feed; a switch only while closed; a junction only as an intact splice.
            boolean feeds = be instanceof CableBE || be instanceof IndoorCableBE
                    || (be instanceof SwitchBE sw && sw.isClosed())
                    || (be instanceof DiagnosticJunctionBE j && j.isCableSplice() && !j.isCutOff());
            if (!feeds) continue;
            // Negative rates count as zero.
            total = FeRates.plus(total, Math.max(0, ((FeGridMember) be).transferRate()));
        }
        // The field is written and marked dirty only when the total changed.
        if (total != cableFeed) { cableFeed = total; setChanged(); }
    }

    @Override public int storedEnergy() { return energy; }

    /**
     * The order matters: the network has to exist before solving, and the readout is refreshed
     * after the solve so it shows this tick's result.
     */
    public void tick() {
        if (level == null || level.isClientSide) return;
        // Clamp against a lowered capacity config so the buffer never holds more than it can give back.
        if (energy > bufferCapacity()) energy = bufferCapacity();
        // If the rebuild still leaves network null, the solve below is skipped for this tick.
        if (network == null || network.isDirty()) FeWireNetwork.buildFrom(this);
        if (network != null) network.solveOnce(level);
        refreshReadout();
        syncReadoutIfDue();
    }

    // Work out what the grid did this tick for the goggle readout. The attached block's measured flow is
    // used where it can be read, otherwise the last flow the grid recorded.
    private void refreshReadout() {
        // level is non-null here, because tick returned early otherwise.
        BlockEntity att = level.getBlockEntity(worldPosition.relative(mountedOn()));
        servesBlock = attachedStorage() != null;
        int measured = FeGoggle.deviceFlowFePerTick(att);
        // When the device reads 0 and its flow can't be read at all, the grid's last recorded
        // value from setLastFlow is used instead.
        if (measured == 0 && !FeGoggle.readsDeviceFlow(att)) measured = lastFlow;
        blockFlow = servesBlock ? measured : 0;
        long t = level.getGameTime();
        // -1 means no network, or no flow recorded for this node.
        int netFlow = network == null ? -1 : network.flowThrough(nodeKey(), t);
        // No flow known (-1): fall back to the block's own flow.
        carried = netFlow == -1 ? Math.abs(blockFlow) : Math.max(0, netFlow);
        // With no network the ceiling is unbounded.
        branchCeiling = network == null ? Integer.MAX_VALUE : network.supplyCeiling(level);
    }

    @Override public boolean isGone(Level level) {
        // True once removed, or when asked about a level other than the one this entity is in.
        return isRemoved() || getLevel() != level;
    }

    @Override public void setLastFlow(int rate) { lastFlow = rate; }
    @Override public int lastFlow() { return lastFlow; }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        // Returning true keeps the tooltip shown every time.
        readout().appendTo(tooltip, isPlayerSneaking);
        return true;
    }

    /** Everything the goggle readout needs, in one record. */
    public ConnectorReadout readout() {
        // A snapshot of the current fields. On clients these are the values from the last synced
        // tag.
        ConnectorTier tier = connectorTier();
        return new ConnectorReadout(
                tier.getDisplayName(), tier,
                baseTransferRate(), spanTiers(),
                cableFeed, carried, blockFlow, servesBlock, branchCeiling,
                bridgeCount(), sendOnlyBridgeCount(), energy, bufferCapacity());
    }

    /** How many of its links run to send-only bridges. */
    private int sendOnlyBridgeCount() {
        // Zero without a level. Each link is checked separately.
        if (level == null) return 0;
        int n = 0;
        for (BlockPos linked : links) if (NewAgeFeed.isSendOnlyBridge(level, linked)) n++;
        return n;
    }

    /** How many of its links run to a foreign terminal - see {@link ForeignTerminalNode}. */
    private int bridgeCount() {
        if (level == null) return 0;
        int n = 0;
        for (BlockPos linked : links) if (ForeignTerminalNode.isBridgeTarget(level, linked)) n++;
        return n;
    }

    // ---- FeGridMember seam ----

    @Override public long nodeKey() { return worldPosition.asLong(); }

    /** Throughput of this node from the base rate, the connector tier, its span tiers and the cable feed. */
    @Override public int transferRate() {
        // The result depends on cableFeed and on the span tiers, so adding links or moving cables
        // changes this node's throughput.
        return FeRates.connectorThroughput(baseTransferRate(), connectorTier(), spanTiers(), cableFeed);
    }
    /** The connector's tier. Falls back to POWER if the block is not a PowerConnectorBlock. */
    public ConnectorTier connectorTier() {
        // FACING-less or foreign blocks fall back to POWER, so every other tier-derived value does
        // as well.
        return getBlockState().getBlock() instanceof PowerConnectorBlock cb ? cb.tier() : ConnectorTier.POWER;
    }
    /** The configured per-connector base rate. */
    public static int baseTransferRate() {
        // If reading the config value throws, the fallback rate is used instead.
        try { return ModConfiguration.COMMON.connectorTransferRate.get(); }
        catch (RuntimeException e) { return 8192; } // config not loaded
    }

    /** Fallback energy buffer size. */
    public static final int DEFAULT_BUFFER = 16_000;

    /**
     * Read live each call, so the buffer size follows config changes without reloading the block.
     */
    @Override public int bufferCapacity() {
        try { return ModConfiguration.COMMON.connectorBufferCapacity.get(); }
        catch (RuntimeException e) { return DEFAULT_BUFFER; }
    }
    /**
     * Falls back to 32 if reading the config value throws.
     */
    public static int wireRange() {
        try { return ModConfiguration.COMMON.connectorWireRange.get(); }
        catch (RuntimeException e) { return 32; }
    }
    /** Max links = this connector tier's cap. */
    @Override public int maxLinks() { return connectorTier().maxLinks(); }

    /** The energy capability of the block this connector is mounted on, if any. */
    @Nullable
    @Override
    public IEnergyStorage attachedStorage() {
        // Null without a level. Otherwise the neighbour's capability is queried from the face that
        // touches this connector.
        if (level == null) return null;
        Direction mount = mountedOn();
        return level.getCapability(Capabilities.EnergyStorage.BLOCK, worldPosition.relative(mount), mount.getOpposite());
    }

    /** The direction of the block this connector is mounted on (opposite of FACING). */
    public Direction mountedOn() {
        // A state without FACING is treated as facing UP, which makes the mounted side DOWN.
        Direction facing = getBlockState().hasProperty(PowerConnectorBlock.FACING)
                ? getBlockState().getValue(PowerConnectorBlock.FACING) : Direction.UP;
        return facing.getOpposite();
    }

    // ---- network ownership ----

    @Override public void adoptNetwork(FeWireNetwork network) { this.network = network; }
    @Override @Nullable public FeWireNetwork network() { return network; }

    /** Sets the buffer, clamped to 0..capacity; marks dirty on change. */
    @Override public void setStoredEnergy(int amount) {
        // Example: with capacity 16000, 20000 stores 16000 and -5 stores 0. Only a real change
        // marks the block dirty.
        int clamped = Math.max(0, Math.min(amount, bufferCapacity()));
        if (clamped != energy) { energy = clamped; setChanged(); }
    }

    // ---- link management ----

    @Override public BlockPos terminalPos() { return worldPosition; }

    /**
     * Records the link on this terminal only; the peer must record its own side. A null tier is
     * stored as COPPER.
     */
    @Override
    public void addLink(BlockPos other, WireTier tier) {
        // Made immutable so a mutable position passed in can't change the stored key later.
        BlockPos immutableOther = other.immutable();
        links.add(immutableOther);
        linkTiers.put(immutableOther.asLong(), tier == null ? WireTier.COPPER : tier);
        syncLinks();
    }

    @Override
    public void dropWiresAndUnlinkAll() {
        // Server only, so wire items are never popped on the client.
        if (level == null || level.isClientSide) return;
        // Break every peer link and drop one wire item per link of its recorded tier.
        Map<WireTier, Integer> spent = new EnumMap<>(WireTier.class);
        // Iterates over a copy, so the loop is unaffected by any change to links made during the
        // peer callbacks.
        for (BlockPos p : new ArrayList<>(links)) {
            // Counts links per tier. Two copper links and one of another tier produce two stacks,
            // of 2 and 1.
            spent.merge(tierOf(p), 1, Integer::sum);
            BlockEntity be = level.getBlockEntity(p);
            if (be instanceof FeStudPanel panel) {
                panel.forgetLinksTo(worldPosition);
            } else if (be instanceof FeWireTerminal peer && peer != this) {
                peer.removeDeadLink(worldPosition);
            }
        }
        links.clear();
        linkTiers.clear();
        linkTension.clear();
        syncLinks(); // sets changed + invalidates network + resyncs client
        // One stack per tier used, dropped at this connector's position.
        for (Map.Entry<WireTier, Integer> e : spent.entrySet()) {
            Block.popResource(level, worldPosition,
                    new ItemStack(ModItems.wireItem(e.getKey()), e.getValue()));
        }
    }

    @Override
    public void removeDeadLink(BlockPos other) {
        // The tier and tension entries are dropped even when the link is absent, but a resync
        // happens only if a link was actually removed.
        linkTiers.remove(other.asLong());
        linkTension.remove(other.asLong());
        if (links.remove(other)) syncLinks();
    }

    @Override
    public void invalidateNetwork() {
        // Marking the old network dirty lets the other members rebuild, and nulling it makes this
        // node rebuild on its next tick.
        if (network != null) network.markDirty();
        network = null;
    }

    @Override
    public void setRemoved() {
        // The network is invalidated after the base removal, so later isGone checks see this node
        // as removed.
        super.setRemoved();
        invalidateNetwork();
    }

    /** Wire two connectors together: both links and both tiers are recorded, then both resync. */
    public static void linkPair(PowerConnectorBE a, PowerConnectorBE b, WireTier tier) {
        // Both ends get the same tier. No tension is set, so the new span hangs at STANDARD.
        a.links.add(b.worldPosition.immutable());
        b.links.add(a.worldPosition.immutable());
        a.linkTiers.put(b.worldPosition.asLong(), tier);
        b.linkTiers.put(a.worldPosition.asLong(), tier);
        a.syncLinks();
        b.syncLinks();
    }

    /**
     * Called after every link change: persists it, forces a network rebuild and, on the server,
     * pushes the new links to clients.
     */
    private void syncLinks() {
        setChanged();
        invalidateNetwork();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    // ---- sync (NBT + vanilla block-entity packet) ----

    /** The readout values last sent to clients, used to throttle update packets. */
    private int syncedCarried = Integer.MIN_VALUE;
    /**
     * Starting at MIN_VALUE makes the first comparison count as moved, so the first tick always
     * syncs.
     */
    private int syncedBlockFlow = Integer.MIN_VALUE;
    /**
     * Hash of the readout fields that change in steps rather than continuously. Any change to it
     * forces a sync.
     */
    private int syncedShape = Integer.MIN_VALUE;
    /** Server ticks since the last readout sync. */
    private int ticksSinceReadoutSync;

    /** Sends a block update when a readout value moved noticeably, or at least every 20 ticks. */
    private void syncReadoutIfDue() {
        ticksSinceReadoutSync++;
        // transferRate() is recomputed here each tick, so tier or feed changes show up in the
        // hash.
        int shape = Objects.hash(servesBlock, branchCeiling, cableFeed, transferRate());
        boolean moved = moved(carried, syncedCarried) || moved(blockFlow, syncedBlockFlow)
                || shape != syncedShape;
        // Example: with no change, packets go out once every 20 ticks; a moved value sends one
        // right away and resets the count.
        if (!moved && ticksSinceReadoutSync < 20) return; // ~1 s freshness either way
        syncedCarried = carried;
        syncedBlockFlow = blockFlow;
        syncedShape = shape;
        ticksSinceReadoutSync = 0;
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    // True when the value differs from the synced one by at least 1/32 of its magnitude (and at least 1).
    // Compared in long space so the Integer.MIN_VALUE start value can't overflow the difference.
    private static boolean moved(int v, int synced) {
        // Example: v=3200 gives a threshold of 100. synced=3150 is a difference of 50, which
        // doesn't count as moved, while 3000 is a difference of 200, which does. At v=0 any
        // difference of 1 or more counts.
        long delta = Math.abs((long) v - synced);
        // Larger values need larger changes before they trigger a packet, so busy nodes don't send
        // one every tick.
        return delta >= Math.max(1, Math.abs(v) / 32);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.saveAdditional(tag, reg);
        // Every readout field is saved too, because the update tag reuses this method.
        tag.putInt("Energy", energy);
        tag.putInt("LastFlow", lastFlow);
        tag.putInt("CableFeed", cableFeed);
        tag.putInt("Carried", carried);
        tag.putInt("BlockFlow", blockFlow);
        tag.putBoolean("ServesBlock", servesBlock);
        tag.putInt("BranchCeiling", branchCeiling);
        byte[] ids = new byte[links.size()];
        // Tiers are stored by ordinal, so reordering WireTier would remap the tiers of saved
        // spans.
        for (int i = 0; i < ids.length; i++) ids[i] = (byte) tierOf(links.get(i)).ordinal();
        tag.putByteArray("LinkTiers", ids);
        byte[] slack = new byte[links.size()];
        for (int i = 0; i < slack.length; i++) {
            WireTension s = linkTension.get(links.get(i).asLong());
            // A value of -1 marks a link with no recorded tension.
            slack[i] = (byte) (s == null ? -1 : s.id()); // -1: no recorded slack
        }
        tag.putByteArray("LinkTension", slack);
        long[] packed = new long[links.size()];
        for (int i = 0; i < packed.length; i++) packed[i] = links.get(i).asLong();
        // The packed positions come last, but their order matches the two byte arrays above.
        tag.putLongArray("Links", packed);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.loadAdditional(tag, reg);
        // A negative saved value loads as an empty buffer.
        energy = Math.max(0, tag.getInt("Energy"));
        if (tag.contains("LastFlow")) lastFlow = tag.getInt("LastFlow"); // absent: keep the current value
        cableFeed = Math.max(0, tag.getInt("CableFeed"));
        carried = Math.max(0, tag.getInt("Carried"));
        blockFlow = tag.getInt("BlockFlow");
        // Tags without this field default to serving the block.
        servesBlock = !tag.contains("ServesBlock") || tag.getBoolean("ServesBlock");
        // A tag without this field reads as unbounded, matching the field's default.
        branchCeiling = tag.contains("BranchCeiling") ? tag.getInt("BranchCeiling") : Integer.MAX_VALUE;
        // Cleared first so a load replaces the link state rather than adding to it.
        // handleUpdateTag also runs this method on clients.
        links.clear();
        linkTiers.clear();
        linkTension.clear();
        byte[] ids = tag.getByteArray("LinkTiers");
        byte[] slack = tag.getByteArray("LinkTension");
        long[] packed = tag.getLongArray("Links");
        // The number of positions decides the link count. A link past the end of the tier array
        // has no entry, so tierOf reports COPPER.
        for (int i = 0; i < packed.length; i++) {
            BlockPos pos = BlockPos.of(packed[i]);
            links.add(pos);
            // Entries are keyed by the raw packed long, the same key tierOf and tensionOf build
            // through asLong.
            if (i < ids.length) linkTiers.put(packed[i], WireTier.byOrdinal(ids[i]));
            // Links without slack bytes hang at the default.
            if (i < slack.length && slack[i] >= 0) linkTension.put(packed[i], WireTension.byId(slack[i]));
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider reg) {
        // Ship the full state so clients see the links and readout fields.
        CompoundTag tag = super.getUpdateTag(reg);
        // The full save data goes into the update tag, so clients get links, tiers, tensions and
        // readout fields in one tag.
        saveAdditional(tag, reg);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet is built from getUpdateTag, so it carries the same full state.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider reg) {
        // Loads the whole tag directly, replacing the client's links and readout values.
        loadAdditional(tag, reg);
    }
}
