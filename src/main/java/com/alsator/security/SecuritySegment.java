/*
 * Builds a panel's sorted device list from scratch on every call. scan collects candidate
 * positions from the wire's reached set and from a caller-supplied outside list, and dedups them.
 * It hands each one to describe, which drops anything that is not a security device or fails the
 * household check in answersTo. The surviving one-block rows are folded by groupByAnchor, which
 * uses policyAnchor to find the block that a shutter bank, hood run or door pair is listed under,
 * and are then ordered by order(). Everything is static and nothing is kept between calls.
 */
package com.alsator.security;

import com.alsator.block.BlastShutterBlock;
import com.alsator.block.GarageDoorBodyBlock;
import com.alsator.block.GarageDoorHeaderBlock;
import com.alsator.block.PoweredDoorBlock;
import com.alsator.blockentity.HomeSecurityPanelBE;
import com.alsator.power.FeWireNetwork;
import com.alsator.power.HomeSegment;
import com.alsator.power.SecurityDevice;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.jetbrains.annotations.Nullable;

/**
 * The segment's device inventory, gathered on demand: every
 * {@link SecurityDevice} reached by the wire (or listed from outside it)
 * that answers to this panel's household.
 *
 * Pure function of live wire + loaded block entities + enrollment: the
 * panel stores no inventory of its own.
 */
public final class SecuritySegment {

    private SecuritySegment() {}

    /**
     * One inventory row, resolved at scan time so nothing downstream needs
     * the live block entity. A negative integrity means the device can't be
     * damaged; {@code units} counts the blocks folded into this row.
     */
    public record Device(BlockPos pos, String name, SecurityDevice.DeviceClass deviceClass,
                         SecurityDevice.DeviceState state, float integrity, int required,
                         String bearing, boolean manual, boolean named, int units) {
        /**
         * The row's identity for grouping and the last tie-break in order(): the packed position
         * long, so two rows share a key only when they sit on the same block.
         */
        public long key() { return pos.asLong(); }

        public boolean damageable() { return integrity >= 0.0F; }

        /**
         * Every row starts at one unit from describe, so this turns true once merged has folded in
         * at least one other block.
         */
        public boolean paired() { return units > 1; }

        /** Folds another member in: worst state, lowest integrity, summed units. */
        Device merged(Device other) {
            // Integrity stays a real minimum only when both sides can be damaged; otherwise the
            // row becomes -1. For example 0.8 with 0.5 gives 0.5, while 0.8 with -1 gives -1. The
            // state with the higher ordinal is kept, and manual is true if either side came from
            // the outside list. Name, class, required level and bearing stay those of the
            // receiving row, which groupByAnchor makes the anchor's.
            boolean bothDamageable = integrity >= 0.0F && other.integrity() >= 0.0F;
            return new Device(pos, name, deviceClass,
                    state.ordinal() >= other.state().ordinal() ? state : other.state(),
                    bothDamageable ? Math.min(integrity, other.integrity()) : -1.0F,
                    required, bearing, manual || other.manual(), named, units + other.units());
        }
    }

    /** Maximum rows in an inventory listing. */
    public static final int MAX_ROWS = 128;

    /**
     * A null level or household gives an empty list. Wire positions are scanned before the outside
     * list and share the seen set, so a block reached both ways is described once, with manual
     * false. The panel's own position is skipped only for wire positions, and unloaded positions
     * from either source are never described.
     */
    public static List<Device> scan(Level level, BlockPos at,
                                    @Nullable FeWireNetwork wire,
                                    List<BlockPos> outside, SecurityHousehold home) {
        if (level == null || home == null) return List.of();
        Set<Long> seen = new HashSet<>();
        List<Device> rows = new ArrayList<>();
        if (wire != null) {
            for (long c : wire.reachedPositions()) {
                BlockPos p = BlockPos.of(c);
                if (p.equals(at) || !level.isLoaded(p)) continue;
                if (seen.add(c)) {
                    Device d = describe(level, at, p, home, false);
                    if (d != null) rows.add(d);
                }
            }
        }
        for (BlockPos p : outside) {
            if (!level.isLoaded(p)) continue;
            if (seen.add(p.asLong())) {
                Device d = describe(level, at, p, home, true);
                if (d != null) rows.add(d);
            }
        }
        // Blocks of one multi-block device collapse into a single row.
        rows = groupByAnchor(level, rows);
        // Grouping returns rows in anchor insertion order, so this sort is what gives callers a
        // stable listing.
        rows.sort(order());
        return rows;
    }

    /**
     * Resolve one candidate, or null if it is not a security device or does
     * not answer to this household.
     */
    @Nullable
    private static Device describe(Level level, BlockPos panel, BlockPos devicePos,
                                   SecurityHousehold home, boolean manual) {
        // A null result means the block entity, or its absence, is not a security device, and the
        // candidate is dropped.
        SecurityDevice dev = SecurityDevices.of(level.getBlockEntity(devicePos));
        if (dev == null) return null;
        if (!answersTo(level, devicePos, dev, home)) return null;

        // Name and required level come from the household's record for the
        // device's endpoint, falling back to the device's own name.
        SecurityEndpoint id = SecurityIdentity.anchorOf(level, devicePos);
        String name = home.nameOf(id, dev.deviceName().getString());
        int required = home.requiredLevel(id);
        // units starts at 1 so that merged can count the blocks folded together, and the bearing
        // is taken from the panel to this block.
        return new Device(devicePos.immutable(), name, dev.deviceClass(),
                dev.deviceState(), dev.integrity(), required,
                bearing(panel, devicePos), manual, home.hasName(id), 1);
    }

    /**
     * {@code false} for devices that belong to another household or to
     * another household's panel. An unloaded governing panel can't vouch
     * for itself, so the household's enrollment is asked instead.
     */
    private static boolean answersTo(Level level, BlockPos devPos, SecurityDevice dev,
                                     SecurityHousehold home) {
        // Household-bound devices answer to that household, or to anyone
        // when SecurityIdentity reports the binding as free.
        UUID bound = dev.governingHousehold();
        if (bound != null) return bound.equals(home.id())
                || SecurityIdentity.free(level, bound, devPos);
        BlockPos gov = dev.governingPanel();
        if (gov == null)
            // Unclaimed hardware: any household's panel may read it.
            return true;
        if (!level.isLoaded(gov))
            return home.isEnrolled(SecurityIdentity.anchorOf(level, devPos));
        // A loaded panel with no household yet accepts any household; one with an owner accepts
        // only its own.
        if (level.getBlockEntity(gov) instanceof HomeSecurityPanelBE p) {
            UUID owner = p.householdId();
            return owner == null || owner.equals(home.id());
        }
        // The governing position is loaded but holds no security panel block entity, and the
        // device is listed like unclaimed hardware.
        return true;
    }

    /**
     * Is there physical evidence this device exists? An unloaded position
     * gives no opinion and counts as present.
     */
    public static boolean devicePresent(Level level, BlockPos pos) {
        if (level == null || !level.isLoaded(pos)) return true; // no opinion
        // A recognised device block entity counts first; the block checks below let a door, hood
        // or shutter block count as present even when its position has no such block entity.
        if (SecurityDevices.isDevice(level.getBlockEntity(pos))) return true;
        BlockState s = level.getBlockState(pos);
        Block b = s.getBlock();
        return b instanceof GarageDoorHeaderBlock
                || b instanceof GarageDoorBodyBlock
                || b instanceof PoweredDoorBlock
                || b instanceof BlastShutterBlock;
    }

    /**
     * The block that stands for a multi-block device: a shutter bank's or
     * hood run's anchor, or the lower-keyed lower half of a door pair. Any
     * other block, and any unloaded one, stands for itself.
     */
    public static BlockPos policyAnchor(Level level, BlockPos pos) {
        if (level == null || !level.isLoaded(pos)) return pos;
        BlockState s = level.getBlockState(pos);
        Block b = s.getBlock();
        if (b instanceof BlastShutterBlock)
            return ShutterBank.anchorOf(level, pos, s);
        if (b instanceof GarageDoorHeaderBlock)
            return HoodRun.anchorOf(level, pos, s);
        // Only lower door halves look for a partner; an upper half falls through and stands for
        // itself.
        if (b instanceof PoweredDoorBlock
                && s.getValue(PoweredDoorBlock.HALF) == DoubleBlockHalf.LOWER) {
            BlockPos partner = PoweredDoorBlock.partnerOf(level, pos, s);
            // Both lower halves of a pair pick the one with the smaller packed long, so they
            // agree: with longs 100 and 200, the block at 200 returns its partner at 100 and the
            // block at 100 returns itself.
            return partner != null && partner.asLong() < pos.asLong() ? partner.immutable() : pos;
        }
        return pos;
    }

    /**
     * Collapse rows whose policy anchor is also in the list into the
     * anchor's row (worst state wins), and leave every other row separate.
     */
    private static List<Device> groupByAnchor(Level level, List<Device> rows) {
        Map<Long, Device> byKey = new HashMap<>(rows.size() * 2);
        for (Device d : rows) byKey.put(d.key(), d);
        // LinkedHashMap keeps groups in the order their first member appeared.
        Map<Long, List<Device>> members = new LinkedHashMap<>();
        List<Device> unprovable = new ArrayList<>(rows.size());
        for (Device d : rows) {
            BlockPos anchor = policyAnchor(level, d.pos());
            // A row joins a group only when its anchor is itself one of the scanned rows; an
            // anchor that was never reached or was dropped by describe leaves the row on its own.
            if (byKey.containsKey(anchor.asLong()))
                members.computeIfAbsent(anchor.asLong(), k -> new ArrayList<>(2)).add(d);
            else unprovable.add(d);
        }
        List<Device> out = new ArrayList<>(rows.size());
        for (var e : members.entrySet()) {
            // Start from the anchor's row and fold every other member into it.
            Device cur = byKey.get(e.getKey());
            for (Device m : e.getValue())
                if (m.key() != e.getKey()) cur = cur.merged(m);
            out.add(cur);
        }
        out.addAll(unprovable);
        return out;
    }

    /**
     * The other half of a powered door pair, or null.
     */
    @Nullable
    public static BlockPos pairedWith(Level level, BlockPos pos) {
        if (level == null || !level.isLoaded(pos)) return null;
        BlockState s = level.getBlockState(pos);
        Block b = s.getBlock();
        if (b instanceof PoweredDoorBlock)
            return PoweredDoorBlock.partnerOf(level, pos, s);
        return null;
    }

    /** Compass bearing sign from {@code panel} to {@code target}. */
    public static String bearing(BlockPos panel, BlockPos target) {
        // A null bearing becomes an empty string, so rows never carry null.
        Component c = HomeSegment.bearing(panel, target);
        return c == null ? "" : c.getString();
    }

    /** By device class, then highest required level first, then name, then position. */
    private static Comparator<Device> order() {
        // Reversing the required-level comparator puts level 3 before level 1, and the packed
        // position after the name makes the order total, so rows with equal names still sort the
        // same way every time.
        return Comparator
                .comparingInt((Device r) -> r.deviceClass().ordinal())
                .thenComparing(Comparator.comparingInt((Device r) -> r.required()).reversed())
                .thenComparing(Device::name, String.CASE_INSENSITIVE_ORDER)
                .thenComparingLong(Device::key);
    }
}
