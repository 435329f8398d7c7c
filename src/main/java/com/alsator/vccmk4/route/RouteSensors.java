/*
 * Gathers what a moving vehicle senses, so that route logic can decide whether to stop or wait.
 * CargoWatch is fed every tick through readings and tick. tick refreshes the item and fluid
 * handlers of the carried block entities and advances an idle clock by the real tick gap. Every 20
 * ticks it also hashes the contents, and any change restarts that clock; the StopRules queries
 * read those handlers and cache their answers until the next read. sweep walks the path ahead of
 * the vehicle and returns the nearest entity, other vehicle or solid block as an Obstacle; each
 * later stage only searches closer than the best hit so far.
 */
package com.alsator.vccmk4.route;

import com.alsator.flight.bridge.SableBridge;
import com.alsator.surveyor.PathwayChecks;
import com.alsator.surveyor.core.CargoSnapshot;
import com.alsator.surveyor.core.PathProjection;
import com.alsator.surveyor.core.PathSpline;
import com.alsator.surveyor.core.StopRules;
import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

/** The sensors a vehicle reports: the forward obstacle sweep and the stop gate's cargo context. */
public final class RouteSensors {

    /** The gate's read of the vehicle, fed each tick. */
    public static final class CargoWatch implements StopRules.Cargo {
        /** The vehicle's current handlers: every inventory and tank of its carried blocks. */
        private List<IItemHandler> itemHandlers = List.of();
        private List<IFluidHandler> fluidHandlers = List.of();
        /**
         * Hash of the last content read; Long.MIN_VALUE after construction or reset, so the next
         * read restarts the idle clock.
         */
        private long checksum = Long.MIN_VALUE;
        /**
         * Ticks since the contents last changed, saturating at Integer.MAX_VALUE.
         */
        private int idle;
        /**
         * Tick of the last content read; Long.MIN_VALUE forces the next tick to read.
         */
        private long lastRead = Long.MIN_VALUE;
        /**
         * Tick of the previous tick call, used to measure the real gap for the idle clock.
         */
        private long lastTick = Long.MIN_VALUE;
        /**
         * Memo for items and fluidMb, keyed by query; cleared only when tick reads the contents,
         * so answers hold for up to 20 ticks.
         */
        private final Map<String, Long> itemCache = new HashMap<>();
        private final Map<String, Long> fluidCache = new HashMap<>();
        /**
         * -1 until a read finds at least one handler; 0 means handlers exist but are empty.
         */
        private int totalItems = -1;
        /**
         * Null until the first tick; until then the count queries return 0.
         */
        @Nullable private ServerLevel level;
        private long dayTime = -1L;
        private int seated;
        private boolean stopPowered;
        private boolean docked;

        /** Driver data the vehicle records each tick. */
        public void readings(long dayTime, int seated, boolean stopPowered, boolean docked) {
            this.dayTime = dayTime;
            this.seated = seated;
            this.stopPowered = stopPowered;
            this.docked = docked;
        }

        @Override public long dayTime() { return dayTime; }
        @Override public int seated() { return seated; }
        @Override public boolean stopPowered() { return stopPowered; }
        @Override public boolean docked() { return docked; }

        /** Refresh the handlers + the idle clock; inventories are hashed only every 20 ticks. */
        public void tick(ServerLevel level, List<BlockEntity> carryingBlocks, long gameTick) {
            this.level = level;
            // idle clock: measure the real gap since the last call rather than assuming one tick
            if (lastTick != Long.MIN_VALUE) {
                // Example: a previous call at tick 100 and this one at 103 add 3, not 1; a clock
                // running backwards adds nothing.
                idle = (int) Math.min((long) Integer.MAX_VALUE, idle + Math.max(0L, gameTick - lastTick));
            }
            lastTick = gameTick;
            // Reads the contents only when 20 or more ticks have passed since the last read, or
            // when nothing has been read yet.
            if (gameTick - lastRead < 20 && lastRead != Long.MIN_VALUE) return;
            // Gap since the last read, capped at 20; 0 on the first read after construction or
            // reset.
            int dt = lastRead == Long.MIN_VALUE ? 0 : (int) Math.min(20L, gameTick - lastRead);
            lastRead = gameTick;

            // Cleared here because cached counts describe the contents as read at lastRead.
            itemCache.clear();
            fluidCache.clear();

            // Collect the handlers of the carried inventory blocks (deduplicated — a handler can
            // span several blocks).
            Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
            List<IItemHandler> items = new ArrayList<>();
            List<IFluidHandler> fluids = new ArrayList<>();
            for (BlockEntity be : carryingBlocks) {
                IItemHandler ih = itemHandler(level, be);
                if (ih != null && seen.add(ih)) items.add(ih);
                IFluidHandler fh = fluidHandler(level, be);
                if (fh != null && seen.add(fh)) fluids.add(fh);
            }
            itemHandlers = items;
            fluidHandlers = fluids;

            // fold the contents into a checksum; any change restarts the idle clock
            long sum = 17;
            int total = 0;
            boolean any = !items.isEmpty() || !fluids.isEmpty();
            for (IItemHandler handler : items) for (int i = 0; i < handler.getSlots(); i++) {
                ItemStack st = handler.getStackInSlot(i);
                if (st.isEmpty()) continue;
                // Rolling hash over slot order, item registry id and count; long overflow wraps
                // silently, which is harmless for a change check.
                sum = sum * 31 + BuiltInRegistries.ITEM.getId(st.getItem()) * 131L + st.getCount();
                total += st.getCount();
            }
            for (IFluidHandler handler : fluids) for (int i = 0; i < handler.getTanks(); i++) {
                FluidStack fs = handler.getFluidInTank(i);
                if (!fs.isEmpty()) sum = sum * 31 + BuiltInRegistries.FLUID.getId(fs.getFluid()) * 137L + fs.getAmount();
            }
            // Any difference, including the first read after a reset, sets idle back to 0.
            if (sum != checksum) { checksum = sum; idle = 0; }
            else if (dt > 0) idle = Math.max(idle, 0);
            // totalItems includes only item counts; fluids affect the checksum but not this total.
            totalItems = any ? total : -1;
        }

        /** The game tick the contents were last read at. */
        public long readAt() { return lastRead; }

        /** A plain content snapshot of the carried items, full stacks and fluids. */
        public CargoSnapshot snapshot(long nowTick) {
            Map<String, Long> items = new HashMap<>();
            Map<String, Long> stacks = new HashMap<>();
            Map<String, Long> fluids = new HashMap<>();
            for (IItemHandler ih : itemHandlers) {
                for (int i = 0; i < ih.getSlots(); i++) {
                    ItemStack st = ih.getStackInSlot(i);
                    if (st.isEmpty()) continue;
                    String id = BuiltInRegistries.ITEM.getKey(st.getItem()).toString();
                    items.merge(id, (long) st.getCount(), Long::sum);
                    // A slot counts as one full stack only when its count reaches the item's max
                    // stack size; example: 64 stone in one slot adds 1, 63 adds 0.
                    if (st.getCount() >= st.getMaxStackSize()) stacks.merge(id, 1L, Long::sum);
                }
            }
            for (IFluidHandler fh : fluidHandlers) {
                for (int i = 0; i < fh.getTanks(); i++) {
                    FluidStack fs = fh.getFluidInTank(i);
                    if (fs.isEmpty()) continue;
                    fluids.merge(BuiltInRegistries.FLUID.getKey(fs.getFluid()).toString(), (long) fs.getAmount(), Long::sum);
                }
            }
            return new CargoSnapshot(items, stacks, fluids, idle, nowTick, true);
        }

        /** Total carried item count (-1 = no inventories). */
        public int totalItems() { return totalItems; }

        /** Carried count of one item id, or any item when `key` is empty, memoized within the tick. */
        @Override
        public long items(String key, boolean fullStacksOnly) {
            // Suffix keeps full-stack and plain counts apart: "minecraft:stone#s" and
            // "minecraft:stone#i" are cached separately.
            String cacheKey = key + (fullStacksOnly ? "#s" : "#i");
            Long c = itemCache.get(cacheKey);
            if (c != null) return c;
            long sum = 0;
            // An empty key means any item; a key that does not resolve to a registered item leaves
            // item null.
            Item item = key.isEmpty() ? null
                    : BuiltInRegistries.ITEM.getOptional(ResourceLocation.tryParse(key)).orElse(null);
            // An unknown id therefore sums nothing and caches 0.
            if (level != null && (key.isEmpty() || item != null)) {
                for (IItemHandler handler : itemHandlers) for (int i = 0; i < handler.getSlots(); i++) {
                    ItemStack st = handler.getStackInSlot(i);
                    if (st.isEmpty() || item != null && st.getItem() != item) continue;
                    // With fullStacksOnly each slot at its max stack size adds 1, otherwise it
                    // adds its item count.
                    sum += fullStacksOnly ? (st.getCount() >= st.getMaxStackSize() ? 1 : 0) : st.getCount();
                }
            }
            itemCache.put(cacheKey, sum);
            return sum;
        }

        /** Carried millibuckets of one fluid id (empty = any), memoized within the tick. */
        @Override
        public long fluidMb(String fluid) {
            Long c = fluidCache.get(fluid);
            if (c != null) return c;
            long sum = 0;
            // Matching is by registry key string, so an id that names no fluid simply matches
            // nothing and yields 0.
            if (level != null) for (IFluidHandler handler : fluidHandlers) for (int i = 0; i < handler.getTanks(); i++) {
                FluidStack fs = handler.getFluidInTank(i);
                if (fs.isEmpty()) continue;
                if (fluid.isEmpty() || BuiltInRegistries.FLUID.getKey(fs.getFluid()).toString().equals(fluid)) sum += fs.getAmount();
            }
            fluidCache.put(fluid, sum);
            return sum;
        }

        @Override public int idleTicks() { return idle; }

        /**
         * Whether the Create redstone link network on the given frequency pair has any loaded
         * power. Failures are logged once and read as unpowered.
         */
        @Override
        public boolean linkPowered(String f1, String f2) {
            // The lookup is wrapped so that a failure in Create's link network or a missing class
            // reads as unpowered instead of breaking the tick.
            try {
                var key = Couple.create(frequency(f1), frequency(f2));
                return Create.REDSTONE_LINK_NETWORK_HANDLER.hasAnyLoadedPower(key);
            } catch (RuntimeException | LinkageError e) {
                RouteReflect.warnOnce("linkPower", e.toString());
                return false;
            }
        }

        /** Idle clock back to zero; the next tick re-reads the contents. */
        public void reset() {
            // Clearing lastTick stops the next tick from adding the time since the previous call
            // to the idle clock.
            idle = 0;
            // Long.MIN_VALUE makes the next checksum differ, which restarts the idle clock.
            checksum = Long.MIN_VALUE;
            // Forces the next tick to re-read at once, instead of waiting out the 20-tick
            // interval.
            lastRead = Long.MIN_VALUE;
            lastTick = Long.MIN_VALUE;
        }
    }

    /**
     * Whether the stop block at `stop` or the block under it receives a neighbor signal. A block
     * whose own chunk or any neighbor's chunk is unloaded reads unpowered.
     */
    public static boolean stopPowered(ServerLevel level, BlockPos stop) {
        // Checks the stop position first, then the block below it; either one being powered is
        // enough.
        for (BlockPos p : new BlockPos[]{stop, stop.below()}) {
            boolean loaded = level.isLoaded(p);
            for (Direction d : Direction.values()) {
                // hasNeighborSignal reads all six neighbors, so every one of them must be loaded
                // before it is asked.
                loaded &= level.isLoaded(p.relative(d));
            }
            if (loaded && level.hasNeighborSignal(p)) return true;
        }
        return false;
    }

    /** A Create redstone link frequency from a registry id (empty string or unknown item → EMPTY). */
    public static RedstoneLinkNetworkHandler.Frequency frequency(String item) {
        if (item == null || item.isEmpty()) {
            return RedstoneLinkNetworkHandler.Frequency.EMPTY;
        }
        Item i = BuiltInRegistries.ITEM
                .getOptional(ResourceLocation.tryParse(item)).orElse(null);
        if (i == null) return RedstoneLinkNetworkHandler.Frequency.EMPTY;
        // Builds the frequency from a one-item stack of the resolved item.
        return RedstoneLinkNetworkHandler.Frequency.of(new ItemStack(i));
    }

    private static @Nullable IItemHandler itemHandler(ServerLevel level, BlockEntity be) {
        try {
            // Block capability lookup with no side; a RuntimeException yields null, so that block
            // is skipped in tick.
            return level.getCapability(Capabilities.ItemHandler.BLOCK,
                    be.getBlockPos(), be.getBlockState(), be, null);
        } catch (RuntimeException e) { return null; }
    }

    private static @Nullable IFluidHandler fluidHandler(ServerLevel level, BlockEntity be) {
        try {
            // Same no-side lookup as itemHandler but for fluids; a RuntimeException yields null.
            return level.getCapability(Capabilities.FluidHandler.BLOCK,
                    be.getBlockPos(), be.getBlockState(), be, null);
        } catch (RuntimeException e) { return null; }
    }

    private RouteSensors() {}

    /**
     * distance is along the path from the sweep origin; block marks a solid-block hit, what is a
     * readable description.
     */
    public record Obstacle(double distance, boolean player, String what, boolean block) {
        /**
         * Infinite distance makes any real hit compare closer, so sweep can start from NONE.
         */
        public static final Obstacle NONE = new Obstacle(Double.POSITIVE_INFINITY, false, "", false);

        /**
         * Non-block obstacles: entities and vehicles.
         */
        public Obstacle(double distance, boolean player, String what) {
            this(distance, player, what, false);
        }
    }

    /** Whether the entity is a hostile mob; the sweep ignores these. */
    public static boolean isHostile(Entity e) {
        return e instanceof Enemy;
    }

    public static final double MARGIN = 3.0;   // vertical tolerance
    public static final double MAX_SWEEP = 32.0; // cap on the sweep distance

    /**
     * Scan the corridor ahead of station `start + ahead` for the nearest obstacle: a non-hostile
     * living entity that is not riding one of the own bodies, another vehicle, or a solid block.
     * The sweep length is `blocked` clamped to [4, MAX_SWEEP]; the corridor is `probeWidth` to
     * each side of the path. `closed` paths wrap the along-track distance onto the loop.
     */
    public static Obstacle sweep(ServerLevel level, PathSpline path, double start, double ahead,
                                 double probeWidth, double blocked, List<UUID> ownIds, List<double[]> ownAabbs) {
        // Example: blocked 2 sweeps 4 blocks, blocked 50 sweeps 32.
        double sweep = Math.min(MAX_SWEEP, Math.max(4.0, blocked));

        // Path station the sweep measures from; all distances in the returned Obstacle are
        // relative to it.
        double world = start + ahead;
        Obstacle best = Obstacle.NONE;

        // 1) Living entities: projected onto the path and tested against the corridor.
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        // Samples one block apart to bound the swept stretch; open paths clamp at their end, so
        // the box stops there.
        for (double ds = 0.0; ds <= sweep; ds += 1.0) {
            double s = path.closed() ? world + ds : Math.min(path.length(), world + ds);
            minX = Math.min(minX, path.x(s));
            maxX = Math.max(maxX, path.x(s));
            minY = Math.min(minY, path.y(s));
            maxY = Math.max(maxY, path.y(s));
            minZ = Math.min(minZ, path.z(s));
            maxZ = Math.max(maxZ, path.z(s));
        }
        double dVert = MARGIN;
        // Padded by the corridor plus one block sideways, two below and four above, so entities
        // partly off the path are still fetched.
        AABB queryBox = new AABB(minX - probeWidth - 1.0, minY - 2.0, minZ - probeWidth - 1.0,
                maxX + probeWidth + 1.0, maxY + 4.0, maxZ + probeWidth + 1.0);
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class,
                queryBox, e -> e.isAlive() && !e.isSpectator())) {
            // Hostile mobs and entities inside or near the vehicle's own bounds are skipped.
            if (isHostile(entity) || onOwn(entity, ownAabbs)) continue;
            PathProjection.Result rel = PathProjection.window(path,
                entity.getX(), entity.getY(), entity.getZ(), world + sweep * 0.5, sweep * 0.5 + 2.0, sweep * 0.5 + 2.0);
            if (!rel.found()) continue;
            double dy = Math.abs(rel.dy());
            // Entities more than MARGIN (3) above or below the path are ignored.
            if (dy > dVert) continue;
            // inside the corridor, widened by the entity's own half-width
            double bodyHalf = entity.getBbWidth() * 0.5;
            // Example: probeWidth 1.5 and an entity 0.6 wide give a limit of 1.5 + 0.3 + 0.3 = 2.1
            // blocks off the centre line.
            if (Math.abs(rel.lateral()) > probeWidth + bodyHalf + 0.3) continue;
            // On closed paths signedDelta measures distance along the loop, so an entity just past
            // the seam is still ahead.
            double ds = path.closed() ? path.signedDelta(world, rel.s()) : rel.s() - world;
            // Accepts entities up to one block behind the origin, or as far ahead as the sweep.
            if (ds < -1.0 || ds > sweep) continue;
            // Example: a centre 5 blocks ahead with half-width 0.3 gives a gap of 4.7.
            double gap = ds - bodyHalf; // surface distance
            // Written as a negated comparison so that a NaN gap is also rejected.
            if (!(gap < best.distance())) continue;
            boolean player = entity instanceof Player;
            String name = player ? "a player (" + entity.getName().getString() + ")"
                    : entity.getName().getString();
            // A gap below zero, an entity overlapping the origin, is reported as distance 0.
            best = new Obstacle(Math.max(0.0, gap), player, name);
        }

        // 2) Other Sable sublevels (vehicles): overlap of their bounds with the path samples.
        for (Object sosub : SableBridge.listSubLevels(level)) {
            UUID id = SableBridge.subLevelId(sosub);
            // The vehicle's own sublevels are never obstacles to itself.
            if (id == null || ownIds.contains(id)) continue;
            // Bounds are read as min x, y, z at indexes 0 to 2 and max x, y, z at 3 to 5.
            double[] nb = RouteReflect.worldBounds(sosub);
            if (nb == null) continue;
            // Cheap horizontal rejection against the entity query box before sampling the path.
            if (nb[3] < queryBox.minX || nb[0] > queryBox.maxX || nb[5] < queryBox.minZ || nb[2] > queryBox.maxZ) continue;
            // Steps every half block and stops at the closest hit found so far, so only a nearer
            // vehicle replaces it.
            for (double d = 0.0; d <= sweep && d < best.distance(); d += 0.5) {
                double s = path.closed() ? world + d : Math.min(path.length(), world + d);
                double wx = path.x(s);
                double wz = path.z(s);
                if (wx + probeWidth < nb[0] || wx - probeWidth > nb[3]) continue;
                if (wz + probeWidth < nb[2] || wz - probeWidth > nb[5]) continue;
                double py = path.y(s);
                // Overlaps vertically when the path height lies between MARGIN below the vehicle's
                // bottom and half a block above its top.
                if (py + MARGIN < nb[1] || py - 0.5 > nb[4]) continue;
                // First overlapping sample is this vehicle's nearest point; later samples could
                // only be farther.
                best = new Obstacle(d, false, "another vehicle");
                break;
            }
        }

        // 3) Static blocks on the corridor: solid blocks one and two above the ground, across
        //    the probe width, sampled every half block along the path.
        BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos();
        // The loop condition ends the walk once it passes the nearest entity or vehicle, or a
        // block already found.
        for (double d = 0.5; d <= sweep && d < best.distance(); d += 0.5) {
            double s = path.closed() ? world + d : Math.min(path.length(), world + d);
            double x = path.x(s);
            double z = path.z(s);
            double groundY = PathwayChecks.groundAt(level, x, path.y(s), z, cur);
            // Samples where no ground is found are skipped.
            if (Double.isNaN(groundY)) continue;
            double[] tan = path.tangent(s);
            // Lateral offsets centred on the path one block apart; example: probeWidth 1.5 tests
            // -1, 0 and 1, and probeWidth 1 tests -0.5 and 0.5.
            for (double o = -probeWidth + 0.5; o <= probeWidth - 0.5 + 1e-6; o += 1.0) {
                // Offsets along the horizontal normal of the tangent, read as x at index 0 and z
                // at index 1.
                int bx = (int) Math.floor(x - tan[1] * o);
                int bz = (int) Math.floor(z + tan[0] * o);
                for (int dy = 1; dy <= 2; dy++) {
                    // The -0.01 makes a full block topping out at 64.0 read the block at 63, so
                    // ground 64.0 tests the cells at 64 and 65, as a slab topping at 63.5 does.
                    int by = (int) Math.floor(groundY - 0.01) + dy;
                    cur.set(bx, by, bz);
                    if (!level.isLoaded(cur)) continue;
                    BlockState state = level.getBlockState(cur);
                    // Blocks with no collision shape do not stop a vehicle.
                    if (state.isAir() || state.getCollisionShape(level, cur).isEmpty()) continue;
                    String what = state.getBlock().getName().getString().toLowerCase(Locale.ROOT);
                    best = new Obstacle(d, false, what + " at " + bx + " " + by + " " + bz, true);
                    break;
                }
                // Stops scanning across the corridor once this sample has a hit.
                if (best.distance() <= d) break;
            }
        }

        return best;
    }

    /**
     * Counts an entity as riding the vehicle when its position lies within one of the vehicle's
     * boxes, padded by half a block sideways and one block up and down.
     */
    private static boolean onOwn(LivingEntity entity, List<double[]> ownAabbs) {
        double x = entity.getX();
        double y = entity.getY();
        double z = entity.getZ();
        for (double[] aabb : ownAabbs) {
            if (x >= aabb[0] - 0.5 && x <= aabb[3] + 0.5
                    && y >= aabb[1] - 1.0 && y <= aabb[4] + 1.0
                    && z >= aabb[2] - 0.5 && z <= aabb[5] + 0.5) return true;
        }
        return false;
    }
}
