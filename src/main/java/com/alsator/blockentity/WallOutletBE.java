/*
 * Runs a wall power outlet that feeds energy from its own buffer to whatever sits against it or
 * hangs off its plug cords. On each server tick it charges the buffer from neighbours, checks its
 * cords against the world, and pushes up to the rating to every receiver it can reach. It then
 * measures what those receivers want, sets the lamp from a smoothed delivery figure and sends the
 * load numbers to clients when they change. The cords and cordDemand arrays are indexed by gang
 * and sized once from the block state: two gangs for a duplex outlet, one otherwise. Save and load
 * also carry client sync, so cords, routes and the tooltip's figures reach clients through the
 * same tag.
 */
package com.alsator.blockentity;

import com.alsator.block.WallOutletBlock;
import com.alsator.compat.CreateAdditionCompatHelper;
import com.alsator.compat.NewAgeCompatHelper;
import com.alsator.power.ApplianceStatus;
import com.alsator.power.BoreLinks;
import com.alsator.power.CordPlug;
import com.alsator.power.CordRoute;
import com.alsator.power.FeConsumer;
import com.alsator.power.FeGoggle;
import com.alsator.power.FeLock;
import com.alsator.power.FePowerFx;
import com.alsator.power.FeProfiles;
import com.alsator.power.FeRatedLoad;
import com.alsator.power.Gateable;
import com.alsator.power.HomeAppliance;
import com.alsator.power.IFeConsumer;
import com.alsator.power.PlugHost;
import com.alsator.registry.ModBlocks;
import com.alsator.util.InstrumentSourceHelper;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

/**
 * Server logic runs only from tick(); on the client the fields only hold what the last data packet
 * loaded.
 */
public class WallOutletBE extends BlockEntity implements BoreLinks.Socket, IFeConsumer, Gateable, HomeAppliance, PlugHost, FeRatedLoad, IHaveGoggleInformation {

    @Override public HomeAppliance.Category applianceCategory() { return HomeAppliance.Category.SOCKETS; }
    /**
     * Checks run in a fixed order: gated hides the status, then a held draw, then no supply, then
     * how many appliances it feeds. Only after those does it report a bare FE figure or plain
     * live. The count includes adjacent appliances as well as corded ones, so two appliances reads
     * as feeding_many with 2.
     */
    @Override @Nullable public ApplianceStatus applianceStatus() {
        if (gated) return null;
        if (feConsumer.isSuppressed()) return ApplianceStatus.idle(Component.translatable("status.create_stats.home.held_pdu"));
        if (!isLive()) return ApplianceStatus.idle(Component.translatable("status.create_stats.home.no_supply"));
        int corded = level == null ? 0 : pluggedAppliances(level).size();
        if      (corded == 1) return ApplianceStatus.idle(Component.translatable("status.create_stats.home.feeding_one"));
        else if (corded  > 1) return ApplianceStatus.idle(Component.translatable("status.create_stats.home.feeding_many", corded));
        if (served > 0) return ApplianceStatus.idle(Component.translatable("status.create_stats.home.feeding_fe", served));
        return ApplianceStatus.idle(Component.translatable("status.create_stats.home.live"));
    }

    /**
     * Caps both the FE pushed out in one tick and the reported rating. The lamp reads LOADED at
     * 95% of it, which is 486.4 FE/t.
     */
    public static final int RATED_FE_PER_TICK = 512;

    /**
     * The buffer that neighbours charge and pushToNeighbours draws down; its lock and suppression
     * also gate delivery and demand.
     */
    private final FeConsumer feConsumer = FeConsumer.forBlockEntity(this, FeProfiles.settings("wallOutlet"));
    private final List<BlockPos> bores  = new ArrayList<>(1);
    /**
     * One slot per gang, null when that gang has no cord; the length never changes after
     * construction.
     */
    private final Cord[]         cords;

    /** One plug's cord, once it is settled. */
    private static final class Cord {
        BlockPos  target;
        Direction face;
        /** Where the finished cord droops, mouth to machine. */
        List<Vec3> route = List.of();
        /** Ticks until this cord's route is next checked against the world. */
        int reviewTicks = CORD_REVIEW_TICKS;
    }

    /**
     * FE actually accepted by receivers in the last tick, 0 while gated or suppressed.
     */
    private int     served;
    /**
     * Smoothed copy of served that drives the lamp, so a one-tick spike does not flip it.
     */
    private float   servedAverage;
    /**
     * Total FE/t that adjacent receivers and cord targets said they would take at the last
     * refresh.
     */
    private int     demand;
    /** What each gang is wired to pull, in step with {@link #cords}. */
    private int[]   cordDemand;
    private boolean gated;
    /** Whether a switch is paired to this socket. */
    private boolean linked;

    /**
     * Sizes both arrays from the state passed in, because the gang count comes from which block
     * this is.
     */
    public WallOutletBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        this.cords = new Cord[gangOffsetsFor(state).length];
        this.cordDemand = new int[cords.length];
    }

    @Override public FeConsumer feConsumer()   { return feConsumer; }

    /** FE pushed out to whatever is plugged in, last tick. */
    public int servedFePerTick()    { return served; }
    /**
     * Clamps demand into 0..512; a measured demand of 900 reports 512.
     */
    @Override public int ratedDrawFePerTick() { return Math.min(RATED_FE_PER_TICK, Math.max(0, demand)); }

    /** What was actually delivered last tick, rather than the rating. */
    @Override public int measuredDrawFePerTick() { return Math.max(0, served); }
    /**
     * Creative power counts as live even with an empty buffer.
     */
    public boolean   isLive()        { return !gated && (feConsumer.isCreativePowered() || feConsumer.getEnergyStored() > 0); }

    /**
     * Returns early when nothing changes, so the chunk is only marked dirty on a real change.
     */
    @Override public void setGated(boolean gated) {
        if (this.gated == gated) return;
        this.gated = gated;
        setChanged();
    }
    @Override public boolean isGated() { return gated; }

    // --- switch pairing ---

    public void setLinked(boolean linked) {
        // Unlike gating, pairing is pushed to clients at once, since the tooltip shows it.
        if (this.linked == linked) return;
        this.linked = linked;
        setChanged();
        // Let clients see the change.
        if (level != null && !level.isClientSide()) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }
    public boolean isLinked() { return linked; }

    /**
     * Server only. The buffer is charged first so energy arriving this tick can go out in the same
     * tick. Cords are reviewed before the push so a cord dropped this tick is not fed.
     */
    public void tick() {
        if (level == null || level.isClientSide()) return;

        if (!gated) FePowerFx.chargeFromNeighbors(level, worldPosition, feConsumer);

        // Periodically re-check each cord's route against the world.
        for (int g = 0; g < cords.length; g++) {
            Cord c = cords[g];
            // Each cord counts down on its own and is checked once every CORD_REVIEW_TICKS, then
            // reset.
            if (c != null && --c.reviewTicks <= 0) { c.reviewTicks = CORD_REVIEW_TICKS; reviewCord(g); }
        }

        // A held or suppressed outlet pushes nothing, but it still measures demand below.
        boolean input = gated || feConsumer.isSuppressed();
        served = input ? 0 : pushToNeighbours();

        // Demand is measured even while suppressed; it reads zero while gated or locked off.
        if (gated || feConsumer.lock() == FeLock.FORCE_OFF) {
            demand = 0;
            java.util.Arrays.fill(cordDemand, 0);
        } else refreshDemand();

        // Exponential average with weight 0.25. From 0 at a steady 512 it goes 128, 224, 296 and
        // so on, and passes 486.4 on the eleventh tick. That is when the lamp turns LOADED.
        servedAverage += (served - servedAverage) * 0.25f;
        updateLamp();
        syncLoadIfDue();
    }

    /** Last figures that went out, so a steady load does not keep sending packets. */
    private int lastSyncedServed = Integer.MIN_VALUE;
    private int lastSyncedDemand = Integer.MIN_VALUE;
    /**
     * Ticks since the last send; at 20 a send goes out even if nothing moved.
     */
    private int ticksSinceLoadSync;
    /**
     * Forty ticks, two seconds at the normal 20 ticks per second.
     */
    public static final int CORD_REVIEW_TICKS = 40;

    /** Re-send the draw numbers the tooltip reads when they move noticeably, or at least once a second. */
    private void syncLoadIfDue() {
        ticksSinceLoadSync++;
        // Send when the figure moves 1/16th or so, and at a steady trickle anyway.
        int servedStep = Math.max(1, Math.abs(served) / 16);
        int demandStep = Math.max(1, Math.abs(demand) / 16);
        boolean moved = Math.abs(served - lastSyncedServed) >= servedStep
                     || Math.abs(demand - lastSyncedDemand) >= demandStep;
        // So a busy load sends at most once a tick, and a steady one once every 20 ticks.
        if (!moved && ticksSinceLoadSync < 20) return;
        lastSyncedServed = served;
        lastSyncedDemand = demand;
        ticksSinceLoadSync = 0;
        setChanged();
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    // --- reading what the plugged things want ---

    /**
     * What one of the things on the far end wants from it.
     * <p>{@link FeRatedLoad} first, then the two mods' compat helpers, then a simulated {@code receiveEnergy}
     * for anything left that just accepts energy.</p>
     */
    private int demandOf(BlockPos pos, Direction face) {
        // FeRatedLoad wins, then the two compat helpers, where a negative result means the helper
        // does not know that block. Anything else is asked through the energy capability with a
        // simulated insert of 512. A fallback target that could swallow more than that still reads
        // as at most 512.
        BlockEntity be = level.getBlockEntity(pos);

        if (be instanceof FeRatedLoad rated) return Math.max(0, rated.ratedDrawFePerTick());

        int r = CreateAdditionCompatHelper.consumptionFePerTick(be);
        if (r < 0) r = NewAgeCompatHelper.consumptionFePerTick(be);
        if (r >= 0) return r;

        // Nothing declared a rate: ask the capability what it would take, simulated.
        IEnergyStorage storage = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, face);
        return storage == null ? 0 : storage.receiveEnergy(RATED_FE_PER_TICK, true);
    }

    /** The sum of everything on the far end: adjacent blocks plus each cord's target. */
    private void refreshDemand() {
        int total = 0;
        for (Direction d : Direction.values()) {
            BlockPos at = worldPosition.relative(d);
            if (refuses(at)) continue;
            total += demandOf(at, d.getOpposite());
        }
        for (int g = 0; g < cords.length; g++) {
            Cord c = cords[g];
            int d = (c == null || !level.isLoaded(c.target)) ? 0 : demandOf(c.target, c.face);
            cordDemand[g] = d;
            total += d;
        }
        demand = total;
    }

    /**
     * Push this machine's stored FE into any demanding neighbour or corded target.
     */
    private int pushToNeighbours() {
        int available;
        if (feConsumer.isCreativePowered()) available = RATED_FE_PER_TICK;
        else available = Math.min(RATED_FE_PER_TICK, feConsumer.getEnergyStored());
        // An empty buffer ends here before any capability lookups.
        if (available <= 0) return 0;

        // Six sides plus the cords.
        java.util.List<IEnergyStorage> targets = new java.util.ArrayList<>(7);
        for (Direction d : Direction.values()) {
            BlockPos at = worldPosition.relative(d);
            if (refuses(at)) continue;
            add(targets, level.getCapability(Capabilities.EnergyStorage.BLOCK, at, d.getOpposite()));
        }
        for (Cord c : cords) {
            if (c == null || !level.isLoaded(c.target)) continue;
            add(targets, level.getCapability(Capabilities.EnergyStorage.BLOCK, c.target, c.face));
        }
        if (targets.isEmpty()) return 0;

        int sent = 0;
        int remaining = available;
        // Two passes so a neighbour that caps low cannot leave budget stranded while another still wants some.
        for (int pass = 0; pass < 2 && remaining > 0; pass++) {
            // Each pass offers an even share of what is left, at least 1. Example: 512 across
            // three receivers gives 170 each. If one takes only 50, 122 remains, and pass two
            // offers about 40 each to those still willing. The 2 FE lost to rounding is also spent
            // in pass two.
            int share = Math.max(1, remaining / targets.size());
            for (IEnergyStorage target : targets) {
                if (remaining <= 0) break;
                int accepted = target.receiveEnergy(Math.min(share, remaining), false);
                remaining -= accepted;
                sent += accepted;
            }
        }
        // Only what receivers accepted leaves the buffer; a push nobody takes costs nothing and
        // does not mark the chunk dirty.
        if (sent > 0) { feConsumer.drawDown(sent); setChanged(); }
        return sent;
    }

    private static void add(List<IEnergyStorage> targets, @Nullable IEnergyStorage storage) {
        // A receiver joins only if a simulated 1 FE insert succeeds, so full receivers do not take
        // a share and shrink everyone else's.
        if (storage != null && storage.canReceive() && storage.receiveEnergy(1, true) > 0) targets.add(storage);
    }

    // --- plugging in ---

    /** How many plug positions this outlet has. */
    public int gangCount() { return cords.length; }
    /** The block a gang's cord is plugged into, or null when that gang is empty. */
    @Nullable public BlockPos cordTarget(int gang) { Cord c = cords[gang]; return c == null ? null : c.target; }
    /**
     * Gives an empty list, never null, for an empty gang, so renderers can loop without a check.
     */
    public List<Vec3> cordRoute(int gang)          { Cord c = cords[gang]; return c == null ? List.of() : c.route; }
    @Nullable public Direction cordFace(int gang)  { Cord c = cords[gang]; return c == null ? null : c.face; }

    /** Whether any gang has a cord. */
    public boolean anyCorded() {
        for (Cord c : cords) if (c != null) return true;
        return false;
    }

    /**
     * Every appliance this socket is supplying, adjacent or corded.
     */
    @Override public java.util.List<BlockPos> pluggedAppliances(Level level) {
        java.util.List<BlockPos> out = new java.util.ArrayList<>(cords.length + 6);
        for (Direction d : Direction.values()) {
            BlockPos at = worldPosition.relative(d);
            if (refuses(at) || !level.isLoaded(at)) continue;
            if (level.getBlockEntity(at) instanceof HomeAppliance) out.add(at);
        }
        for (Cord c : cords) {
            if (c == null || !level.isLoaded(c.target)) continue;
            if (level.getBlockEntity(c.target) instanceof HomeAppliance && !out.contains(c.target)) out.add(c.target);
        }
        return out;
    }

    /** Each gang's position along the plate, as handed to {@link CordPlug#socketMouth}: two for a duplex
     *  outlet, one in the middle otherwise. */
    public double[] gangOffsets() { return gangOffsetsFor(getBlockState()); }
    /**
     * Static and driven by the state given, so the constructor can size the arrays before the
     * block entity is placed.
     */
    private static double[] gangOffsetsFor(BlockState state) {
        return state.getBlock() == ModBlocks.DUPLEX_POWER_OUTLET.get()
                ? new double[] { 0.25, 0.75 } : new double[] { 0.5 };
    }

    /** The gang whose mouth is nearest {@code hit}. */
    private int nearestGang(net.minecraft.world.phys.Vec3 hit) {
        // Compares squared distances from each gang's mouth; on a tie the lower gang wins because
        // the test is strictly less-than.
        double[] o = gangOffsets();
        int best = 0; double bestD = Double.MAX_VALUE;
        for (int g = 0; g < o.length; g++) {
            double d = CordPlug.socketMouth(getBlockState(), worldPosition, new double[] { o[g] }, null).distanceToSqr(hit);
            if (d < bestD) { bestD = d; best = g; }
        }
        return best;
    }

    /** Which gang a new plug takes: the nearest free one when one is, otherwise {@code -1}. */
    private int pickGangFor(BlockPos target) {
        // On a duplex outlet the target's centre picks the nearer gang. If that gang is taken, 1 -
        // near names the other; this works because there are never more than two gangs.
        if (cords.length == 1) return cords[0] == null ? 0 : -1; // a single gang is used when free
        int near = nearestGang(Vec3.atCenterOf(target));
        if (cords[near] == null) return near;
        int other = 1 - near;
        return cords[other] == null ? other : -1;
    }

    /**
     * Plug a cord from a free gang into {@code target}, once a face and route for it have been settled.
     *
     * @return {@code null} when it plugged in, else what stopped it.
     */
    @Nullable
    public String plugIn(BlockPos target) {
        // The cord is settled on a fresh object and stored only on success, so a failed plug
        // leaves the gang as it was. Failures come back as text to show the player.
        if (level == null) return "no world";
        if (target.equals(worldPosition)) return "A socket cannot be plugged into itself.";

        int g = pickGangFor(target);
        if (g < 0) return "Both sockets already have a cord. Unplug one first.";

        Cord c = new Cord();
        String problem = settle(c, g, target);
        if (problem != null) return problem;
        cords[g] = c;
        syncCord();
        return null;
    }

    /**
     * Pull out the cord nearest {@code plugAt}, or the only one when just one is plugged in.
     *
     * @return whether anything came out.
     */
    public boolean unplug(Vec3 plugAt) {
        // A lone cord is pulled wherever the player points. With two cords both gangs are
        // occupied, so the nearest gang always holds one.
        int g = occupiedGangNearest(plugAt);
        if (g < 0) return false;
        cords[g] = null;
        syncCord();
        return true;
    }

    private int occupiedGangNearest(Vec3 plugAt) {
        int only = -1, count = 0;
        for (int g = 0; g < cords.length; g++) if (cords[g] != null) { only = g; count++; }
        if (count == 0) return -1;
        if (count == 1) return only; // the lone plug, wherever it hangs
        return nearestGang(plugAt);  // two in: the nearer one
    }

    /** Work out a gang's face and route and write them into {@code c}. Returns null on success, otherwise
     *  why it failed. */
    @Nullable
    private String settle(Cord c, int g, BlockPos target) {
        // This gang's own mouth, so the cord leaves from where it enters the socket.
        double off = gangOffsets()[g];
        net.minecraft.world.phys.Vec3 mouth = CordPlug.socketMouth(getBlockState(), worldPosition, new double[] { off }, null);
        Direction face = CordPlug.machineFace(level, target, mouth);
        if (face == null) return "Nothing on that block will take a plug.";
        net.minecraft.world.phys.Vec3 prong = CordPlug.terminal(target, face);
        if (mouth.distanceTo(prong) > 5.0)
            return "Too far for a cord. Move it closer, or run cable.";
        List<Vec3> route = CordRoute.plan(level, worldPosition, target, mouth, prong);
        if (route == null) return "No way to lay a cord between those two.";
        c.target     = target.immutable();
        c.face       = face;
        c.route      = route;
        c.reviewTicks = CORD_REVIEW_TICKS;
        return null;
    }

    /**
     * Check this cord against the world as it now is: drop it when the target no longer takes energy, and
     * re-route it (or drop it when that fails) when something now sits in its path.
     */
    private void reviewCord(int g) {
        Cord c = cords[g];
        if (c == null || !level.isLoaded(c.target)) return;
        if (c.face == null || level.getCapability(Capabilities.EnergyStorage.BLOCK, c.target, c.face) == null) {
            cords[g] = null; syncCord(); return;
        }

        // Whether any point of the route is now inside a solid block.
        com.alsator.power.CordRoute.Solid solid = CordRoute.worldAround(level, worldPosition, c.target);
        boolean hit = false;
        for (Vec3 p : c.route) if (solid.at(p.x, p.y, p.z) != null) { hit = true; break; }
        // A clear route needs no work, and no sync is sent for it.
        if (!hit) return;

        if (settle(c, g, c.target) != null) cords[g] = null;
        syncCord();
    }

    /**
     * Uses UPDATE_ALL rather than UPDATE_CLIENTS, so neighbours are notified too when a cord comes
     * or goes.
     */
    private void syncCord() {
        setChanged();
        if (level != null && !level.isClientSide()) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    /**
     * What this socket will not feed: other outlets, junctions and grid wiring, so two sockets cannot power
     * each other.
     */
    private boolean refuses(BlockPos at) {
        BlockEntity be = level.getBlockEntity(at);
        return be instanceof WallOutletBE
                || be instanceof DiagnosticJunctionBE
                || InstrumentSourceHelper.isGridWiring(be);
    }

    /**
     * DEAD when not live, LOADED when the smoothed delivery reaches 95% of the rating, else LIVE.
     * The block state is rewritten only when the lamp value differs, so a steady outlet causes no
     * block updates. hasProperty skips states that carry no lamp.
     */
    private void updateLamp() {
        WallOutletBlock.Lamp s = !isLive() ? WallOutletBlock.Lamp.DEAD
                : servedAverage >= RATED_FE_PER_TICK * 0.95f ? WallOutletBlock.Lamp.LOADED : WallOutletBlock.Lamp.LIVE;
        BlockState state = getBlockState();
        if (state.hasProperty(WallOutletBlock.LAMP) && state.getValue(WallOutletBlock.LAMP) != s)
            level.setBlock(worldPosition, state.setValue(WallOutletBlock.LAMP, s), Block.UPDATE_ALL);
    }

    // --- BoreLinks.Socket ---

    @Override public BlockPos        borePosition() { return worldPosition; }
    @Override public List<BlockPos>  bores()        { return bores; }

    /**
     * Rejects an end already present and keeps an immutable copy, so later mutation of the
     * caller's position cannot alter the list.
     */
    @Override public boolean addBore(BlockPos end) {
        if (bores.contains(end)) return false;
        bores.add(end.immutable());
        return true;
    }
    @Override public boolean removeBore(BlockPos end) { return bores.remove(end); }
    /**
     * Uses the level handed in rather than the field, and only resends to clients on the server.
     */
    @Override public void    invalidate(Level level)   {
        setChanged();
        if (level != null && !level.isClientSide()) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    public boolean isBored() { return !bores.isEmpty(); }

    // --- goggles ---

    @Override public boolean addToGoggleTooltip(List<Component> tip, boolean sneaking) {
        tip.add(FeGoggle.title(getBlockState().getBlock().getName()));

        if (gated) { tip.add(FeGoggle.warn("Gated by a switch")); return true; }

        if (!isLive()) {
            tip.add(FeGoggle.bad(isBored() ? "Bored, but the circuit is dead" : "No supply"));
            if (!isBored()) tip.add(FeGoggle.dim("Bore through the wall to a cable behind it"));
            return true;
        }

        tip.add(served > 0 ? FeGoggle.ok("Feeding")
                           : FeGoggle.ok("Live, nothing drawing"));
        if (linked) tip.add(FeGoggle.dim("Paired to a switch"));
        // One line per cord: what it goes to, and what it draws.
        for (int g = 0; g < cords.length; g++) {
            Cord c = cords[g];
            if (c == null) continue;
            String name = "Corded to " + level.getBlockState(c.target).getBlock().getName().getString();
            int d = cordDemand[g];
            tip.add(FeGoggle.dim(d > 0 ? name + String.format(java.util.Locale.ROOT, " (%,d FE/t)", d) : name));
        }
        tip.add(FeGoggle.supplyDemand(served, demand));

        if (sneaking) {
            tip.add(FeGoggle.stored(feConsumer.getEnergyStored(), feConsumer.getMaxEnergyStored()));
            tip.add(FeGoggle.dim(isBored() ? "Fed through a bore"
                                           : "Fed by wiring against the plate"));
        } else {
            tip.add(FeGoggle.more());
        }
        return true;
    }

    // --- persistence ---

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        // Only occupied gangs are written, each with its gang index, so loading can put it back in
        // the right slot. The route is stored point by point, which also lets clients draw the
        // cord without planning it.
        super.saveAdditional(tag, lookup);
        feConsumer.save(tag);
        BoreLinks.save(tag, bores);
        tag.putBoolean("Gated", gated);
        tag.putBoolean("Linked", linked);
        tag.putInt("Served", served);
        tag.putInt("Demand", demand);
        ListTag list = new ListTag();
        for (int g = 0; g < cords.length; g++) {
            Cord c = cords[g];
            if (c == null) continue;
            CompoundTag t = new CompoundTag();
            t.putInt("Gang", g);
            t.putLong("CordAt", c.target.asLong());
            t.putInt("CordFace", c.face.get3DDataValue());
            t.putInt("Demand", cordDemand[g]);
            // The route is saved rather than re-solved on load.
            ListTag route = new ListTag();
            for (Vec3 pt : c.route) {
                CompoundTag p = new CompoundTag();
                p.putDouble("X", pt.x); p.putDouble("Y", pt.y); p.putDouble("Z", pt.z);
                route.add(p);
            }
            t.put("Route", route);
            list.add(t);
        }
        tag.put("Cords", list);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        // Cords and cordDemand are cleared first, so a gang missing from the tag ends up empty.
        // This matters when a client copy receives a packet after an unplug.
        super.loadAdditional(tag, lookup);
        feConsumer.load(tag);
        bores.clear();
        bores.addAll(BoreLinks.load(tag));
        gated = tag.getBoolean("Gated");
        linked = tag.getBoolean("Linked");
        served = tag.getInt("Served");
        demand = tag.getInt("Demand");
        java.util.Arrays.fill(cords, null);
        java.util.Arrays.fill(cordDemand, 0);
        ListTag list = tag.getList("Cords", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            int g = t.getInt("Gang"); // a missing Gang reads as gang 0
            // Happens when a tag written by a duplex outlet is loaded into a single-gang one; gang
            // 1 is then dropped.
            if (g < 0 || g >= cords.length) continue; // skip gangs this block does not have
            Cord c = new Cord();
            c.target = BlockPos.of(t.getLong("CordAt"));
            c.face   = Direction.from3DDataValue(t.getInt("CordFace"));
            cordDemand[g] = t.getInt("Demand");
            ListTag route = t.getList("Route", Tag.TAG_COMPOUND);
            List<Vec3> points = new ArrayList<>(route.size());
            for (int j = 0; j < route.size(); j++) {
                CompoundTag p = route.getCompound(j);
                points.add(new Vec3(p.getDouble("X"), p.getDouble("Y"), p.getDouble("Z")));
            }
            // Restored cords get the default review countdown, so each is re-checked within
            // CORD_REVIEW_TICKS after loading.
            c.route = List.copyOf(points);
            cords[g] = c;
        }
    }

    /**
     * Sends the full save, including served, demand and cord routes, which the client tooltip and
     * renderer read.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider p) {
        CompoundTag tag = new CompoundTag(); saveAdditional(tag, p); return tag;
    }
    @Override public Packet<ClientGamePacketListener> getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
    /**
     * A packet without a tag leaves the client copy unchanged.
     */
    @Override public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket pkt, HolderLookup.Provider p) {
        CompoundTag tag = pkt.getTag(); if (tag != null) loadAdditional(tag, p);
    }

    /** Set when the chunk unloads, so setRemoved can tell an unload from a real removal. */
    private boolean chunkUnloaded;

    @Override public void onChunkUnloaded() {
        chunkUnloaded = true;
        super.onChunkUnloaded();
    }

    /**
     * Bores are severed on the server before removal completes, so the other ends stop pointing at
     * this outlet. A chunk unload keeps them.
     */
    @Override public void setRemoved() {
        if (!chunkUnloaded && level != null && !level.isClientSide()) BoreLinks.severAll(level, this);
        super.setRemoved();
    }
}
