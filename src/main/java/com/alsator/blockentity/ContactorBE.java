/*
 * Records which wire ends sit on the contactor's six studs and, on the server, turns them into
 * per-pole flow readings, a comparator level and goggle loads. Each server tick aligns the coils
 * once, prunes links and syncs loads on position-staggered ticks, measures flow only on closed
 * poles, and moves the comparator output. The stud link lists are shared by measuring, ratings,
 * network tracing and saving. Every change to them ends in syncStudLinks, which marks the entity
 * dirty, invalidates linked terminals' networks and pushes an update; clients only read links and
 * loads from that update and run the hum and animation.
 */
package com.alsator.blockentity;

import com.alsator.block.ContactorBlock;
import com.alsator.client.ContactorHumSound;
import com.alsator.contactor.ContactorLogic;
import com.alsator.contactor.ContactorMotion;
import com.alsator.contactor.ContactorState;
import com.alsator.power.FeGoggle;
import com.alsator.power.FeGridMember;
import com.alsator.power.FeRates;
import com.alsator.power.FeStudPanel;
import com.alsator.power.FeWireNetwork;
import com.alsator.power.FeWireTerminal;
import com.alsator.power.WireTier;
import com.alsator.registry.ModItems;
import com.alsator.util.CopyableSettings;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Block entity of the contactor: three poles, each with two contact studs
 * (stud {@code p} and stud {@code p + 3}), one wire per stud.
 *
 * <p>Each server tick it measures how much flows across every closed pole
 * from the wire network, drives the comparator output from that, and
 * periodically syncs the measured loads to clients for the goggles.
 *
 * <p>Every {@link #PRUNE_TICKS} ticks the server drops recorded wires whose
 * loaded other end is no longer a terminal linked back to this contactor.
 */
public class ContactorBE extends BlockEntity implements FeStudPanel, IHaveGoggleInformation,
        CopyableSettings {
    /**
     * One wire recorded on a stud: the position of the terminal at its other end and its tier,
     * which sets the pole's rating.
     */
    public record StudLink(BlockPos to, WireTier tier) { }

    /** Wires allowed per stud. */
    public static final int MAX_LINKS_PER_STUD = 1;

    /**
     * The prune runs once per this many ticks for each contactor, at a tick offset taken from the
     * position hash.
     */
    private static final int PRUNE_TICKS = 40;

    /** Per stud (0-5): the wires attached to it. */
    private final List<List<StudLink>> studLinks = new ArrayList<>(6);

    /**
     * Holds the first-tick flag and the current comparator level, read through takeFirstTick and
     * moveComparator.
     */
    private final ContactorState contactor = new ContactorState();

    /** What each pole is measurably carrying (from the wire network), FE/t. */
    private final int[] carried = new int[3];

    /** What each pole was carrying when last sent (synced) - for the goggles. */
    private final int[] load = new int[3];

    public ContactorBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        for (int i = 0; i < 6; i++) {
            // All six lists exist from construction, so any stud index 0-5 can be fetched without
            // a null check.
            this.studLinks.add(new ArrayList<>(MAX_LINKS_PER_STUD));
        }
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, ContactorBE be) {
        be.tickServer(level, state);
    }

    /**
     * The order matters: the coil alignment may replace the block, the measurement must come
     * before the comparator and the load sync so both use this tick's values.
     */
    private void tickServer(Level level, BlockState state) {
        if (!(state.getBlock() instanceof ContactorBlock block)) {
            return;
        }
        // On the first tick, align the coils to the neighbours; the block may
        // have been replaced by that.
        if (this.contactor.takeFirstTick()) {
            block.followCoils(level, this.worldPosition, state);
            // followCoils may have changed or replaced the block, so the state is re-read; going
            // on with the old state would measure and rate stale poles.
            state = level.getBlockState(this.worldPosition);
            if (!(state.getBlock() instanceof ContactorBlock)) {
                return;
            }
        }
        long gameTime = level.getGameTime();
        // floorMod keeps the offset in 0..39 even for a negative hashCode. Example: offset 15
        // prunes when gameTime % 40 == 25, that is on ticks 25, 65, 105.
        if ((gameTime + Math.floorMod(this.worldPosition.hashCode(), PRUNE_TICKS)) % PRUNE_TICKS == 0) {
            pruneStudLinks();
        }
        measure(level, state, gameTime);
        boolean[] closed = ContactorBlock.poles(state);
        int[] limits = new int[3];
        for (int pole = 0; pole < 3; pole++) {
            // A pole with no wires on either stud gets limit 0 from poleRating.
            limits[pole] = poleRating(pole);
        }
        if (this.contactor.moveComparator(
                ContactorLogic.comparatorLevel(closed, this.carried, limits))) {
            // Neighbours are only notified when moveComparator reports a change, not on every
            // tick.
            level.updateNeighbourForOutputSignal(this.worldPosition, block);
        }
        syncLoadsIfDue(level, gameTime);
    }

    /** Ask each closed pole how much flows across it. */
    private void measure(Level level, BlockState state, long gameTime) {
        for (int pole = 0; pole < 3; pole++) {
            // An open pole reads 0 whatever the network reports for its studs.
            this.carried[pole] = ContactorBlock.poleClosed(state, pole)
                    ? poleFlow(level, pole, gameTime) : 0;
        }
    }

    /** Flow across one pole: the network's flow between its two studs, or else
     *  the smaller of the flows through each stud (-1 means unknown). */
    private int poleFlow(Level level, int pole, long gameTime) {
        FeGridMember a = memberOn(level, pole);
        FeGridMember b = memberOn(level, pole + 3);
        // Both studs need a loaded grid member at their first wire; a pole wired on one side only
        // reads 0.
        if (a == null || b == null) {
            return 0;
        }
        FeWireNetwork net = a.network();
        if (net == null) {
            return 0;
        }
        net.solveOnce(level); // once per tick: a contactor ticking before the members still reads this tick's flow
        int across = net.flowBetween(a.nodeKey(), b.nodeKey(), gameTime);
        if (across != -1) {
            // Any other negative result is clamped to 0. Example: across = -5 gives 0, while
            // across = -1 falls through to the per-stud flows.
            return Math.max(0, across);
        }
        int sideA = net.flowThrough(a.nodeKey(), gameTime);
        int sideB = net.flowThrough(b.nodeKey(), gameTime);
        if (sideA == -1 || sideB == -1) {
            return 0;
        }
        // The pole cannot pass more than its weaker side. Example: sideA 120, sideB 80 gives 80.
        return Math.max(0, Math.min(sideA, sideB));
    }

    /** The stud's first recorded endpoint, if it is loaded and a grid member. */
    @Nullable
    private FeGridMember memberOn(Level level, int stud) {
        List<StudLink> list = this.studLinks.get(stud);
        // Only the first wire is consulted, which with MAX_LINKS_PER_STUD = 1 is the only one. An
        // endpoint in an unloaded position counts as absent.
        if (list.isEmpty() || !level.isLoaded(list.get(0).to)) {
            return null;
        }
        return level.getBlockEntity(list.get(0).to) instanceof FeGridMember member ? member : null;
    }

    /** Push measured loads to clients when they changed enough to notice. */
    private void syncLoadsIfDue(Level level, long gameTime) {
        // Runs every 10 ticks at an offset of 0..9 from the position hash times 7. Example: offset
        // 3 sends when gameTime % 10 == 7.
        if ((gameTime + Math.floorMod(this.worldPosition.hashCode() * 7, 10)) % 10 != 0) {
            return;
        }
        boolean changed = false;
        for (int pole = 0; pole < 3; pole++) {
            // A noticeable change on any single pole causes all three loads to be sent.
            changed |= ContactorLogic.worthSending(this.load[pole], this.carried[pole]);
        }
        if (changed) {
            // load is only overwritten when an update is sent, so it always matches what clients
            // last received. Flag 2 sends the change to clients.
            System.arraycopy(this.carried, 0, this.load, 0, 3);
            level.sendBlockUpdated(this.worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    public ContactorState contactor() {
        return this.contactor;
    }

    /** What the pole is measurably carrying right now (server side). */
    public int carried(int pole) {
        // Out-of-range poles read 0 instead of throwing.
        return pole >= 0 && pole < 3 ? this.carried[pole] : 0;
    }

    /** The synced load for the goggles. */
    public int load(int pole) {
        return pole >= 0 && pole < 3 ? this.load[pole] : 0;
    }

    /**
     * Returns the live array, so writing into it changes the synced loads.
     */
    public int[] loads() {
        return this.load;
    }

    public List<StudLink> studLinks(int stud) {
        // An invalid stud gives an immutable empty list; a valid one gives the live, mutable list.
        return ContactorLogic.isStud(stud) ? this.studLinks.get(stud) : List.of();
    }

    public int wiresOnStuds() {
        int count = 0;
        for (List<StudLink> list : this.studLinks) {
            count += list.size();
        }
        return count;
    }

    /** Which stud (0-5) has a wire to {@code to}, or -1. */
    public int studOf(BlockPos to) {
        // With the same position on several studs, the lowest stud number is the one returned.
        for (int stud = 0; stud < 6; stud++) {
            for (StudLink link : this.studLinks.get(stud)) {
                if (link.to.equals(to)) {
                    return stud;
                }
            }
        }
        return -1;
    }

    /** Where current from {@code coming} leaves: the pole's other stud, if the
     *  pole is closed (an open pole carries nothing). */
    public List<StudLink> throughFrom(int coming) {
        // Used when tracing current through the contactor: current entering one stud leaves on its
        // paired stud. An invalid stud or an open pole gives an empty list, so the trace ends
        // here.
        if (!ContactorLogic.isStud(coming)
                || !ContactorBlock.poleClosed(getBlockState(), ContactorLogic.poleOf(coming))) {
            return List.of();
        }
        return this.studLinks.get(ContactorLogic.pairedStud(coming));
    }

    /** Through-limit of a pole: the lowest rate among the wires on its two
     *  studs, or 0 when it has none. */
    public int poleRating(int pole) {
        int rating = 0;
        for (int stud : new int[]{pole, pole + 3}) {
            for (StudLink link : studLinks(stud)) {
                int limit = PowerConnectorBE.baseTransferRate() * link.tier().multiplier();
                // 0 stands for "no wire seen yet", so the first wire sets the rating and later
                // wires can only lower it. Example: limits 1000 and 4000 on the two studs give
                // 1000.
                rating = rating == 0 ? limit : Math.min(rating, limit);
            }
        }
        return rating;
    }

    @Override
    public BlockPos panelPos() {
        return this.worldPosition;
    }

    @Override
    public int studLinkCount(int stud) {
        return studLinks(stud).size();
    }

    @Override
    public int maxLinksPerStud() {
        return MAX_LINKS_PER_STUD;
    }

    @Override
    public boolean isLinkedToConnector(BlockPos to) {
        return studOf(to) >= 0;
    }

    /**
     * Bit i of poleMask selects pole i, so 0b101 covers poles 0 and 2. Only loaded endpoints that
     * are grid members are told to invalidate.
     */
    public void invalidatePoles(int poleMask) {
        if (this.level == null || this.level.isClientSide()) {
            return;
        }
        for (int pole = 0; pole < 3; pole++) {
            if ((poleMask & (1 << pole)) == 0) {
                continue;
            }
            for (int stud : new int[]{pole, pole + 3}) {
                for (StudLink link : this.studLinks.get(stud)) {
                    if (this.level.isLoaded(link.to)
                            && this.level.getBlockEntity(link.to) instanceof FeGridMember member) {
                        member.invalidateNetwork();
                    }
                }
            }
        }
    }

    private void invalidateLinkedTerminals() {
        invalidatePoles(0b111);
    }

    @Override
    public void linkStud(int stud, FeWireTerminal terminal, WireTier tier) {
        if (this.level == null || this.level.isClientSide() || !ContactorLogic.isStud(stud)) {
            return;
        }
        // A null tier is recorded as COPPER on both ends.
        WireTier actual = tier != null ? tier : WireTier.COPPER;
        // The position is stored as immutable, so later changes to a mutable BlockPos passed in
        // cannot alter the record.
        this.studLinks.get(stud).add(new StudLink(terminal.terminalPos().immutable(), actual));
        // The link is written on both ends; pruneStudLinks later keeps a wire only while this
        // back-link exists.
        terminal.addLink(this.worldPosition, actual);
        syncStudLinks();
    }

    /** Pops the stud's wires as items and unlinks their terminals. */
    @Override
    public int dropStudWires(int stud) {
        if (this.level == null || this.level.isClientSide() || !ContactorLogic.isStud(stud)) {
            return 0;
        }
        List<StudLink> links = this.studLinks.get(stud);
        if (links.isEmpty()) {
            return 0;
        }
        // Taken before the list is cleared, and returned to the caller as the number of wires
        // dropped.
        int count = links.size();
        Map<WireTier, Integer> byTier = new EnumMap<>(WireTier.class);
        for (StudLink link : new ArrayList<>(links)) {
            // Counted per tier so each tier pops as one stack. Example: two copper wires pop a
            // single stack of two.
            byTier.merge(link.tier, 1, Integer::sum);
            if (this.level.getBlockEntity(link.to) instanceof FeWireTerminal terminal) {
                terminal.removeDeadLink(this.worldPosition);
            }
        }
        // Invalidation happens before clear() so the links are still present and every terminal on
        // this pole can be reached.
        invalidatePoles(1 << ContactorLogic.poleOf(stud));
        links.clear();
        for (Map.Entry<WireTier, Integer> entry : byTier.entrySet()) {
            Block.popResource(this.level, this.worldPosition,
                    new ItemStack(ModItems.wireItem(entry.getKey()), entry.getValue()));
        }
        syncStudLinks();
        return count;
    }

    public void dropAllStudWires() {
        // On the client, or for studs without wires, each call does nothing and returns 0.
        for (int stud = 0; stud < 6; stud++) {
            dropStudWires(stud);
        }
    }

    @Override
    public void forgetLinksTo(BlockPos to) {
        if (this.level == null || this.level.isClientSide()) {
            return;
        }
        boolean changed = false;
        for (List<StudLink> list : this.studLinks) {
            // The position is removed from every stud; an update is sent only if something was
            // actually removed.
            changed |= list.removeIf(link -> link.to.equals(to));
        }
        if (changed) {
            syncStudLinks();
        }
    }

    /** Drop recorded wires whose loaded other end is no longer a terminal
     *  linked back to this contactor. Unloaded peers are kept. */
    private void pruneStudLinks() {
        if (this.level == null) {
            return;
        }
        boolean changed = false;
        for (List<StudLink> list : this.studLinks) {
            // A loaded peer survives only if it is a terminal whose links contain this contactor's
            // position. Unloaded peers are kept because they cannot be checked.
            changed |= list.removeIf(link -> this.level.isLoaded(link.to)
                    && !(this.level.getBlockEntity(link.to) instanceof FeWireTerminal terminal
                    && terminal.links().contains(this.worldPosition)));
        }
        if (changed) {
            syncStudLinks();
        }
    }

    private void syncStudLinks() {
        setChanged();
        // Only terminals still in the lists are reached, so a link removed just before this call
        // does not have its terminal invalidated here.
        invalidateLinkedTerminals();
        if (this.level != null && !this.level.isClientSide()) {
            this.level.sendBlockUpdated(this.worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // The links are still recorded at this point, so the networks of every linked terminal are
        // invalidated once the entity goes away.
        invalidateLinkedTerminals();
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        BlockState state = getBlockState();
        if (!(state.getBlock() instanceof ContactorBlock) || this.level == null) {
            // Returning false shows no goggle tooltip for a replaced block or a missing level.
            return false;
        }
        tooltip.add(FeGoggle.title(Component.translatable("block.create_stats.contactor")));
        boolean onA = ContactorBlock.coil(this.level, this.worldPosition, state, 0);
        boolean onB = ContactorBlock.coil(this.level, this.worldPosition, state, 1);
        tooltip.add(FeGoggle.dim(
                Component.translatable("create_stats.contactor.goggle.coils", coilWord(onA), coilWord(onB)).getString()));
        tooltip.add(FeGoggle.dim(
                Component.translatable("create_stats.contactor.goggle.form",
                        ContactorBlock.formName(state.getValue(ContactorBlock.NORMALLY_CLOSED))).getString()));
        for (int pole = 0; pole < 3; pole++) {
            tooltip.add(poleLine(state, pole));
        }
        return true;
    }

    private static Component coilWord(boolean on) {
        return Component.translatable(on ? "create_stats.contactor.coil.on" : "create_stats.contactor.coil.off");
    }

    private Component poleLine(BlockState state, int pole) {
        String name = ContactorLogic.studName(pole) + " - " + ContactorLogic.studName(pole + 3);
        boolean wired = !studLinks(pole).isEmpty();
        boolean aWired = !studLinks(pole + 3).isEmpty();
        // A pole reads as unwired only when both of its studs are empty; one wired side is enough
        // to go on to the open/closed check.
        if (!wired && !aWired) {
            return FeGoggle.dim(Component.translatable("create_stats.contactor.goggle.pole.unwired", name).getString());
        }
        if (!ContactorBlock.poleClosed(state, pole)) {
            return FeGoggle.warn(Component.translatable("create_stats.contactor.goggle.pole.open", name).getString());
        }
        int rating = poleRating(pole);
        // The synced load is used rather than carried, because only load reaches the client.
        int load = load(pole);
        String text = Component.translatable("create_stats.contactor.goggle.pole.made", name,
                FeRates.perTick(load), FeRates.perTick(rating)).getString();
        // Shown as bad once the load reaches the rating. Example: rating 1000, load 1000 is bad; a
        // rating of 0 always shows ok.
        return rating > 0 && load >= rating ? FeGoggle.bad(text) : FeGoggle.ok(text);
    }

    /* ── Copy/paste: the normally-closed form, nothing else to copy ───────── */

    @Override
    public String settingsKey() {
        return "create_stats:contactor";
    }

    @Override
    public void writeSettings(CompoundTag tag, HolderLookup.Provider lookup) {
        // Anything other than a contactor block writes false.
        tag.putBoolean("NormallyClosed", getBlockState().getBlock() instanceof ContactorBlock
                && getBlockState().getValue(ContactorBlock.NORMALLY_CLOSED));
    }

    @Override
    public boolean applySettings(CompoundTag tag, HolderLookup.Provider lookup, @Nullable Player player,
                                 boolean simulate) {
        // The tag must carry the key and the block must be a contactor; in simulate mode the
        // method only reports that the paste would apply.
        if (!tag.contains("NormallyClosed") || !(getBlockState().getBlock() instanceof ContactorBlock block)) {
            return false;
        }
        if (simulate) {
            return true;
        }
        // Only the server changes the form; on the client a paste still returns true but changes
        // nothing.
        if (this.level != null && !this.level.isClientSide()) {
            block.setForm(this.level, this.worldPosition, getBlockState(), tag.getBoolean("NormallyClosed"));
        }
        return true;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.saveAdditional(tag, lookup);
        // Each wire becomes one compound: S is the stud, P the packed position and T the tier
        // ordinal as a byte.
        ListTag list = new ListTag();
        for (int stud = 0; stud < 6; stud++) {
            for (StudLink link : this.studLinks.get(stud)) {
                CompoundTag entry = new CompoundTag();
                entry.putByte("S", (byte) stud);
                entry.putLong("P", link.to.asLong());
                entry.putByte("T", (byte) link.tier.ordinal());
                list.add(entry);
            }
        }
        tag.put("StudWires", list);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.loadAdditional(tag, lookup);
        // The lists are cleared first so loading replaces them instead of appending, which also
        // matters for repeated client updates.
        for (List<StudLink> list : this.studLinks) {
            list.clear();
        }
        // 10 is the NBT type id of compound tags.
        ListTag list = tag.getList("StudWires", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            int stud = entry.getByte("S");
            // Entries with an invalid stud, or beyond MAX_LINKS_PER_STUD for their stud, are
            // dropped silently.
            if (ContactorLogic.isStud(stud) && this.studLinks.get(stud).size() < MAX_LINKS_PER_STUD) {
                this.studLinks.get(stud).add(new StudLink(BlockPos.of(entry.getLong("P")),
                        WireTier.byOrdinal(entry.getByte("T"))));
            }
        }
        // Load is only written by getUpdateTag, so a saved world restores no loads. Negative
        // values are clamped to 0 and a short array is padded with 0.
        if (tag.contains("Load")) {
            int[] loads = tag.getIntArray("Load");
            for (int pole = 0; pole < 3; pole++) {
                this.load[pole] = pole < loads.length ? Math.max(0, loads[pole]) : 0;
            }
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
        CompoundTag tag = super.getUpdateTag(lookup);
        saveAdditional(tag, lookup);
        // A clone is written so the tag holds the values as they were at the moment the update was
        // built.
        tag.putIntArray("Load", this.load.clone());
        return tag;
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries the tag from getUpdateTag, so clients get both the wires and the
        // loads.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider lookup) {
        // Goes straight to loadAdditional, which replaces the stud links and loads in one step.
        loadAdditional(tag, lookup);
    }

    /* ── Client side: animation and the hum ───── */

    /** Client-side animation state, created on first use. */
    @Nullable
    private ContactorMotion.Unit motion;

    public ContactorMotion.Unit motion() {
        // Created lazily, so a server-side instance never allocates one.
        if (this.motion == null) {
            this.motion = new ContactorMotion.Unit();
        }
        return this.motion;
    }

    public static void clientTick(Level level, BlockPos pos, BlockState state, ContactorBE be) {
        if (ContactorBlock.coil(level, pos, state, 0) || ContactorBlock.coil(level, pos, state, 1)) {
            // Called on every client tick while a coil is on.
            ContactorHumSound.keep(level, pos); // either coil energised
        }
    }

    /* ── Diagnosis ────── */

    /** One-line summary of form, coils and poles. */
    public Component status() {
        BlockState state = getBlockState();
        if (!(state.getBlock() instanceof ContactorBlock) || this.level == null) {
            return Component.empty();
        }
        StringBuilder poles = new StringBuilder();
        for (int pole = 0; pole < 3; pole++) {
            poles.append(ContactorBlock.poleClosed(state, pole) ? 'I' : 'O');
            if (pole < 2) {
                poles.append(' ');
            }
        }
        return Component.translatable("create_stats.contactor.status",
                ContactorBlock.formName(state.getValue(ContactorBlock.NORMALLY_CLOSED)),
                coilWord(ContactorBlock.coil(this.level, this.worldPosition, state, 0)),
                coilWord(ContactorBlock.coil(this.level, this.worldPosition, state, 1)),
                poles.toString()).withStyle(ChatFormatting.GRAY);
    }
}
