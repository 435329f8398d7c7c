/*
 * Turns a flat list of synced device rows into ordered display sections for the Home tab. An
 * optional NOW section comes first and holds up to NOW_MAX rows that need looking, taken from both
 * top-level rows and their plugged rows. Then come the room sections in registry order, with an
 * ELSEWHERE catch-all. When the registry is empty, category sections in KIND_ORDER order are used
 * instead. In detailed mode, rows inside each of those sections, and then the sections themselves,
 * are ordered by draw, highest first.
 */
package com.alsator.gui.home;

import com.alsator.network.SmartHomeSyncPacket;
import com.alsator.power.HomeAppliance;
import com.alsator.power.HomeSegment;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Groups the device grid for the Home tab: what needs looking, then rooms, or categories when no rooms exist. */
public final class HomeGroups {

    private HomeGroups() {}

    public enum Kind { NOW, ROOM, KIND, ELSEWHERE }

    public record Group(Kind kind, int id, List<SmartHomeSyncPacket.Row> rows) {
        /**
         * Packs the kind into the high 32 bits and the id into the low 32. The mask stops a
         * negative id from sign-extending over the kind bits, so ELSEWHERE with id -1 gives (3 <<
         * 32) | 0xFFFFFFFF.
         */
        public long key() { return ((long) kind.ordinal() << 32) | (id & 0xFFFFFFFFL); }
    }

    // Category sections, in display order.
    public static final List<HomeAppliance.Category> KIND_ORDER = List.of(
            HomeAppliance.Category.LIGHTING,
            HomeAppliance.Category.KITCHEN,
            HomeAppliance.Category.LAUNDRY,
            HomeAppliance.Category.SOCKETS,
            HomeAppliance.Category.OTHER);

    public static final int NOW_MAX = 4;

    /** Groups without sorting by draw. */
    public static List<Group> of(List<SmartHomeSyncPacket.Row> rows, List<Integer> registry) {
        return of(rows, registry, false);
    }

    /** @param detailed sort rows within each section by draw, highest first, and the sections by
     *     their total draw. The NOW strip holds the first few rows that need looking regardless. */
    public static List<Group> of(List<SmartHomeSyncPacket.Row> rows, List<Integer> registry, boolean detailed) {
        List<Group> out = new ArrayList<>();

        List<SmartHomeSyncPacket.Row> now = new ArrayList<>();
        for (SmartHomeSyncPacket.Row r : rows) {
            // Scanning stops adding once four rows are collected, taking them in list order with
            // each parent checked before its plugged rows. The rows picked here still appear in
            // their normal section too.
            if (now.size() < NOW_MAX && needsLooking(r)) now.add(r);
            for (SmartHomeSyncPacket.Row p : r.plugged()) {
                if (now.size() < NOW_MAX && needsLooking(p)) now.add(p);
            }
        }
        if (!now.isEmpty()) out.add(new Group(Kind.NOW, 0, now));

        List<Group> rest = byRoomOrKind(rows, registry);
        if (detailed) {
            // Rows sort by draw inside their own section, so section boundaries stay; the
            // sections themselves order by their total draw.
            List<Group> reordered = new ArrayList<>();
            for (Group section : rest) {
                List<SmartHomeSyncPacket.Row> byDraw = new ArrayList<>(section.rows());
                // Draw is capped at Integer.MAX_VALUE, so negating it stays in range. List.sort is
                // stable, so rows with equal draw keep their incoming order.
                byDraw.sort(Comparator.comparingInt((SmartHomeSyncPacket.Row r) -> -drawOf(r)));
                reordered.add(new Group(section.kind(), section.id(), byDraw));
            }
            reordered.sort(Comparator.comparingInt((Group s) -> -drawOf(s.rows())));
            out.addAll(reordered);
        } else {
            out.addAll(rest);
        }
        return out;
    }

    /** Worth a glance now: running, without power, or shed. */
    public static boolean needsLooking(SmartHomeSyncPacket.Row r) {
        // An out-of-range state ordinal is clamped instead of throwing: -2 reads as the first
        // state, and anything past the end reads as the last.
        HomeSegment.State s = HomeSegment.State.values()[Math.max(0,
                Math.min(HomeSegment.State.values().length - 1, r.state()))];
        return r.running() || s == HomeSegment.State.NO_POWER || s == HomeSegment.State.SHED;
    }

    /** Draw of the device plus everything plugged into it, capped at {@code Integer.MAX_VALUE}. */
    public static int drawOf(SmartHomeSyncPacket.Row r) {
        // Negative draws count as zero. The sum is kept in a long and only capped when converted
        // back to int, so a large total becomes Integer.MAX_VALUE instead of wrapping.
        long w = Math.max(0, r.drawFe());
        for (SmartHomeSyncPacket.Row p : r.plugged()) w += Math.max(0, p.drawFe());
        return (int) Math.min(Integer.MAX_VALUE, w);
    }

    private static int drawOf(List<SmartHomeSyncPacket.Row> rows) {
        long w = 0;
        for (SmartHomeSyncPacket.Row r : rows) w += drawOf(r);
        return (int) Math.min(Integer.MAX_VALUE, w);
    }

    private static List<Group> byRoomOrKind(List<SmartHomeSyncPacket.Row> rows, List<Integer> registry) {
        List<Group> out = new ArrayList<>();

        // Rooms in the order given.
        if (!registry.isEmpty()) {
            Set<Integer> registered = new HashSet<>(registry);
            for (int id : registry) {
                List<SmartHomeSyncPacket.Row> inRoom = new ArrayList<>();
                // Only top-level rows are grouped here. Plugged rows travel inside their parent
                // and do not get sections of their own.
                for (SmartHomeSyncPacket.Row r : rows) if (r.roomId() == id) inRoom.add(r);
                // Rooms with no rows are left out, so a registered but empty room produces no
                // section.
                if (!inRoom.isEmpty()) out.add(new Group(Kind.ROOM, id, inRoom));
            }
            // Rows whose room isn't listed go into one catch-all group.
            List<SmartHomeSyncPacket.Row> none = new ArrayList<>();
            for (SmartHomeSyncPacket.Row r : rows) if (!registered.contains(r.roomId())) none.add(r);
            // The catch-all uses id -1, which keeps its key distinct from those of the room
            // groups.
            if (!none.isEmpty()) out.add(new Group(Kind.ELSEWHERE, -1, none));
            return out;
        }

        for (HomeAppliance.Category k : KIND_ORDER) {
            List<SmartHomeSyncPacket.Row> of = new ArrayList<>();
            for (SmartHomeSyncPacket.Row r : rows) {
                if (HomeAppliance.Category.byOrdinal(r.category()) == k) of.add(r);
            }
            // The category's ordinal serves as the group id, and categories with no rows produce
            // no section.
            if (!of.isEmpty()) out.add(new Group(Kind.KIND, k.ordinal(), of));
        }
        return out;
    }
}
