/*
 * Links two block hosts that sit on one axis 2 to 9 blocks apart with at least one solid,
 * breakable block between them. hostAt turns a position into a Host, using the block entity first
 * and then the door, shutter and garage-frame helpers. samePair and valid decide whether two hosts
 * may be linked. join, part, severAll and prune edit the bore lists on both ends and then call
 * invalidate on each host they touch. Each host stores the other end's anchor, as given by
 * boreAnchorFor, so the key one side removes must match the one the other side stored.
 */
package com.alsator.power;

import com.alsator.block.BlastShutterBlock;
import com.alsator.block.GarageDoorHeaderBlock;
import com.alsator.block.PoweredDoorBlock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Bore links between two hosts on one axis: the pairing rule, the cells a bore crosses, the
 * persistence shape, and the join/part transactions written against the minimal {@link Host} interface.
 */
public final class BoreLinks {

    /** NBT key for the bore list on a host's save-data. */
    private static final String TAG = "Bores";

    private BoreLinks() {}

    /** A block that can hold bores. */
    public interface Host {
        /** The host's own position. */
        BlockPos borePosition();

        /** The host-side end of a bore toward {@code partner}. Defaults to {@link #borePosition()}. */
        default BlockPos boreAnchorFor(BlockPos partner) { return borePosition(); }
        /** The other ends of this host's bores. */
        List<BlockPos> bores();
        /** Record a bore to {@code partner}. {@code false} if already there. */
        boolean addBore(BlockPos partner);
        /** Drop a bore to {@code partner}. {@code false} if not there. */
        boolean removeBore(BlockPos partner);
        /** The data derived from the bores is stale. */
        void invalidate(Level level);
    }

    /** A host that pairs with any non-socket host; two sockets never pair. */
    public interface Socket extends Host {}

    /** Persist {@code entries} to the host's save-data under {@link #TAG}. No-op for empty lists. */
    public static void save(CompoundTag tag, List<BlockPos> entries) {
        // With an empty list no Bores key is written at all; load then takes its missing-key
        // branch and returns an empty list, so the round trip still matches.
        if (entries.isEmpty()) return;
        ListTag list = new ListTag();
        for (BlockPos at : entries) {
            CompoundTag e = new CompoundTag();
            // asLong packs the three coordinates into one long, and load unpacks it with
            // BlockPos.of.
            e.putLong("At", at.asLong());
            list.add(e);
        }
        tag.put(TAG, list);
    }

    /** Read the link list from the host's save-data. */
    public static List<BlockPos> load(CompoundTag tag) {
        // Returns a fresh mutable list, so callers can add to it.
        if (!tag.contains(TAG)) return new ArrayList<>(0);
        ListTag list = tag.getList(TAG, Tag.TAG_COMPOUND);
        List<BlockPos> out = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            out.add(BlockPos.of(list.getCompound(i).getLong("At")));
        }
        return out;
    }

    /**
     * The link axis between two blocks. {@code from} and {@code to} must lie on a single axis,
     * 2 to 9 blocks apart. Returns {@code null} for diagonal, adjacent, or over-long pairs.
     */
    public static @Nullable Direction axisBetween(BlockPos from, BlockPos to) {
        int dx = to.getX() - from.getX();
        int dy = to.getY() - from.getY();
        int dz = to.getZ() - from.getZ();
        // Exactly one non-zero delta means both blocks share a line along a single axis. For
        // example, (0,0,5) has one non-zero delta, while (1,0,5) has two and (0,0,0) has none.
        int axesNonZero = (dx != 0 ? 1 : 0) + (dy != 0 ? 1 : 0) + (dz != 0 ? 1 : 0);
        if (axesNonZero != 1) return null; // diagonal or the same block

        // On a single axis the sum of the absolute deltas is the gap along that axis. For example,
        // (0,64,0) to (0,64,-4) gives 4, and the signums (0,0,-1) give NORTH.
        int distance = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
        // A gap of 1 means the blocks are adjacent, which leaves no cell for the bore to cross.
        if (distance < 2
                || distance > 9) {
            return null;
        }
        return Direction.fromDelta(Integer.signum(dx), Integer.signum(dy), Integer.signum(dz));
    }

    /**
     * The cells strictly between {@code from} and {@code to}, in order from {@code from}. Diagonal,
     * adjacent or over-long pairs return empty.
     */
    public static List<BlockPos> crossings(BlockPos from, BlockPos to) {
        Direction axis = axisBetween(from, to);
        if (axis == null) return List.of();
        // step is the gap along the axis, and there are step-1 cells strictly between the ends. A
        // gap of 4 yields the cells 1, 2 and 3 blocks out from from.
        int step = Math.abs(to.getX() - from.getX()) + Math.abs(to.getY() - from.getY())
                + Math.abs(to.getZ() - from.getZ());
        List<BlockPos> out = new ArrayList<>(step - 1);
        // Starts one cell out so from is left out, and the loop stops before reaching to.
        BlockPos cell = from.relative(axis);
        for (int i = 1; i < step; i++) {
            out.add(cell);
            cell = cell.relative(axis);
        }
        return out;
    }

    /**
     * Of two candidate ends, the one on a bore axis with {@code pos}. A block on both axes takes the
     * nearer one; a block on neither takes {@code first}.
     */
    public static BlockPos anchorFor(BlockPos pos, BlockPos first, BlockPos second) {
        boolean onFirst = axisBetween(first, pos) != null;
        boolean onSecond = axisBetween(second, pos) != null;
        if (onFirst && onSecond) {
            // On a tie first wins, because the comparison is strict.
            return pos.distSqr(second) < pos.distSqr(first) ? second : first;
        }
        // Also covers the case of neither: first is returned.
        return onSecond ? second : first;
    }

    /**
     * {@code true} when a bore between {@code from} and {@code to} is allowed. Returns {@code true}
     * while either end or any crossed cell is not loaded.
     */
    public static boolean valid(LevelReader level, BlockPos from, BlockPos to) {
        if (axisBetween(from, to) == null) return false;
        // Unloaded ends count as valid, so a bore survives while its far end is not loaded. prune
        // likewise skips unloaded partners.
        if (!level.hasChunkAt(from) || !level.hasChunkAt(to)) return true;
        // Both ends must be hosts that may pair.
        if (!samePair(level, from, to)) return false;
        // At least one crossed cell must be a solid block for the bore to pierce; an unbreakable one
        // refuses the bore.
        boolean shortcutsACable = false;
        for (BlockPos p : crossings(from, to)) {
            if (!level.hasChunkAt(p)) return true;     // cell not yet known; stay valid, decide later
            BlockState state = level.getBlockState(p);
            // Air and replaceable blocks count as open.
            if (!state.isAir() && !state.canBeReplaced()) {
                // A negative destroy speed marks an unbreakable block. The check only runs when
                // the reader is a full Level; a plain LevelReader skips it.
                if (level instanceof Level livelevel
                        && state.getDestroySpeed(livelevel, p) < 0F)
                    return false;
                // If every crossed cell is air or replaceable, this flag stays false and the bore
                // is refused.
                shortcutsACable = true;
            }
        }
        return shortcutsACable;
    }

    /** Whether the hosts at {@code from} and {@code to} may be paired by a bore. */
    private static boolean samePair(LevelReader level, BlockPos from, BlockPos to) {
        // Either lookup returns null for an unloaded position, which makes the pair fail.
        Host atFrom = hostAt(level, from);
        Host atTo = hostAt(level, to);
        // Both ends must be hosts.
        if (atFrom == null || atTo == null) return false;
        // Two sockets never pair.
        boolean memberFrom = atFrom instanceof Socket;
        boolean memberTo = atTo instanceof Socket;
        if (memberFrom && memberTo) return false;
        // A socket pairs with any other host.
        if (memberFrom || memberTo) return true;
        // Two plain hosts pair only when they are the same block.
        if (level.getBlockState(from).getBlock() != level.getBlockState(to).getBlock()) return false;

        return true;
    }

    /** The bore host at {@code at}, or {@code null} for a block that is none. */
    public static @Nullable Host hostAt(LevelReader level, BlockPos at) {
        if (!level.hasChunkAt(at)) return null;
        // A block entity is a host only if it implements Host.
        BlockEntity at_entity = level.getBlockEntity(at);
        // A block entity that is not a Host ends the search. The next line keeps the door, shutter
        // and frame fallbacks from being tried for it.
        if (at_entity instanceof Host host) return host;
        if (at_entity != null) return null;
        // Without a block entity, door, shutter and garage door frames may still act as hosts.
        Host door = PoweredDoorBlock.boreHostAt(level, at);
        if (door != null) return door;
        Host shutter = BlastShutterBlock.boreHostAt(level, at);
        if (shutter != null) return shutter;
        return GarageDoorHeaderBlock.frameHostAt(level, at, level.getBlockState(at));
    }

    /**
     * Walk {@code direction} from {@code origin} for the nearest valid partner, 2 to 9 blocks away.
     */
    public static @Nullable BlockPos findPartner(LevelReader level, BlockPos origin, Direction direction) {
        // At step d the walk is at distance d+1 from origin. So d runs from 0 (adjacent) to 8 (9
        // away), which matches the 2 to 9 range of axisBetween.
        BlockPos at = origin.relative(direction);
        for (int d = 0; d <= 8; d++) {
            // Stops at the first unloaded cell, even if cells further on are loaded.
            if (!level.hasChunkAt(at)) return null; // past the last loaded chunk

            // d == 0 is the adjacent cell, which axisBetween would reject anyway. Validity here is
            // tested from origin itself, not from a host anchor.
            if (d > 0 && samePair(level, origin, at) && valid(level, origin, at)) return at;

            at = at.relative(direction);
        }
        return null;
    }

    /**
     * The two anchors of a bore between the given blocks, each resolved by its host. Empty when
     * either block is no {@link Host}.
     */
    public static List<BlockPos> ends(LevelReader level, BlockPos first, BlockPos second) {
        Host from = hostAt(level, first);
        Host to = hostAt(level, second);
        if (from == null || to == null) return List.of();
        // First the near host's anchor toward second is found, then the far host's anchor toward
        // that anchor. Both are made immutable before being stored.
        BlockPos anchor = from.boreAnchorFor(second).immutable();
        return List.of(anchor, to.boreAnchorFor(anchor).immutable());
    }

    /** Verify then bore {@code from}{@code ·}{@code to}. Re-picking the same pair changes nothing. */
    public static boolean join(Level level, BlockPos from, BlockPos to) {
        List<BlockPos> ends = ends(level, from, to);
        // Validity is checked between the resolved anchors, not the clicked blocks.
        if (ends.isEmpty() || !valid(level, ends.get(0), ends.get(1))) return false;

        // The hosts are looked up again at the anchors, because an anchor can differ from the
        // clicked position.
        Host hostA = hostAt(level, ends.get(0));
        Host hostB = hostAt(level, ends.get(1));
        if (hostA == null || hostB == null) return false;

        // The non-short-circuit | makes both ends attempt addBore even when the first already had
        // the bore. If both already hold it, changed is false and neither side is invalidated.
        boolean changed = hostA.addBore(ends.get(1)) | hostB.addBore(ends.get(0));
        if (changed) {
            hostA.invalidate(level);
            hostB.invalidate(level);
        }
        return changed;
    }

    /** Cut the bore between the two blocks from both ends. Returns whether anything was cut. */
    public static boolean part(Level level, BlockPos clicked, BlockPos partner) {
        Host hostClicked = hostAt(level, clicked);
        Host hostPartner = hostAt(level, partner);
        // The partner keys the bore by the clicked host's anchor toward it.
        BlockPos keyClicked = hostClicked == null ? clicked : hostClicked.boreAnchorFor(partner);
        boolean changed = false;
        if (hostClicked != null) {
            changed |= hostClicked.removeBore(partner);
            // invalidate runs even when removeBore found nothing to drop.
            hostClicked.invalidate(level);
        }
        if (hostPartner != null) {
            changed |= hostPartner.removeBore(keyClicked);
            hostPartner.invalidate(level);
        }
        return changed;
    }

    /** Sever every bore {@code destroyed} holds, from both ends. */
    public static void severAll(Level level, Host destroyed) {
        // Loops over a copy so removeBore can change the host's list mid-loop. The destroyed host
        // itself is never invalidated here.
        for (BlockPos partner : new ArrayList<>(destroyed.bores())) {
            Host other = hostAt(level, partner);
            if (other != null) {
                // The partner stores the destroyed host's anchor toward it, not the destroyed
                // host's position.
                other.removeBore(destroyed.boreAnchorFor(partner));
                other.invalidate(level);
            }
            destroyed.removeBore(partner);
        }
    }

    /**
     * Drop every bore that no longer validates, from both ends. Bores to unloaded positions are kept.
     */
    public static boolean prune(Level level, Host host) {
        boolean changed = false;
        for (BlockPos partner : new ArrayList<>(host.bores())) {
            // Skipping unloaded partners keeps their bores until they can be checked.
            if (!level.isLoaded(partner)) continue;

            // Re-validated from this host's anchor, the same end that join checked.
            if (!valid(level, host.boreAnchorFor(partner), partner)) {
                changed |= host.removeBore(partner);
                // The partner keys the bore by this host's anchor toward it.
                Host other = hostAt(level, partner);
                if (other != null) {
                    other.removeBore(host.boreAnchorFor(partner));
                    other.invalidate(level);
                }
            }
        }
        // The host is invalidated once after the loop, while each partner is invalidated as its
        // bore is dropped.
        if (changed) host.invalidate(level);
        return changed;
    }

}
