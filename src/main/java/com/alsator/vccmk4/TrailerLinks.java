/*
 * Recognises the four hitch devices a VCC Mark IV console can see and turns each into a common tie
 * and reading. A caller first finds the owning type with of, which asks each entry of ALL in
 * order. That type's tie names the far block, the body it rides and a key. Once both ends are
 * bound to bodies, the type's read measures the joint through the Ends and its Points mapping.
 * Readings from several joints on one rig are then folded by combine, and since the types hold no
 * state, one shared instance of each serves every console.
 */
package com.alsator.vccmk4;

import com.alsator.flight.bridge.SableBridge;
import com.alsator.vccmk4.core.LinkKind;
import com.alsator.vccmk4.core.LinkTrim;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Vector3d;

/**
 * Every tie a VCC Mark IV can see.
 *
 * <p>Each hitch device is its own block with its own geometry, so each needs its own
 * interpretation -- but the caller gets one {@link Tie} and one {@link Reading} either way.
 *
 * <p>Simulated's blocks are matched and read reflectively through {@link Vcc4Reflect};
 * the swivel also reads through {@link SableBridge}.
 */
final class TrailerLinks {

    /**
     * One joint type the console can see. Implementations are stateless; everything they
     * need arrives in the {@link Ends}.
     */
    interface Type {
        /** Something printable. @return readable name */
        String name();

        /**
         * Does this block hold the joint at all?
         * @param be block entity to ask
         * @return true if this type owns it
         */
        boolean matches(BlockEntity be);

        /**
         * The far end, if this block is one end of a tie.
         * @param level the server level
         * @param be one end of the tie
         * @return the tie, or null if there is none
         */
        @Nullable Tie tie(ServerLevel level, BlockEntity be);

        /**
         * Read the joint between two bound rigs.
         *
         * @param level the server level
         * @param ends the two ends, world transforms ready
         * @return a reading, or null if the joint is gone
         */
        @Nullable Reading read(ServerLevel level, Ends ends);
    }

    /**
     * One tie, from one of our blocks: which block is the far end, and what kind of
     * joint it is.
     *
     * @param key identity of the tie
     * @param kind what sort of hitch this is
     * @param farBody the Sable body the far end is riding, or {@code null}
     * @param farBlock where the far end sits
     */
    record Tie(Object key, LinkKind kind, @Nullable UUID farBody, BlockPos farBlock) {}

    /** Maps a point on a body to world space. */
    interface Points {
        /**
         * @param body body id
         * @param local point in that body's local frame
         * @return world point, or null if the body is gone
         */
        @Nullable Vector3d world(int body, Vector3d local);
    }

    /**
     * The two ends of a tie, each on its own body.
     *
     * @param near our end
     * @param nearBody its body id
     * @param far the trailer end
     * @param farBody its body id
     * @param points local-to-world mapping
     */
    record Ends(@Nullable BlockEntity near, int nearBody, @Nullable BlockEntity far, int farBody, Points points) {

        /** World point on either body. */
        @Nullable Vector3d world(int body, @Nullable Vector3d local) {
            // A null attach point from a reflective read yields null here without reaching the
            // mapping, so readers can pass such reads straight in.
            if (local == null) return null;
            return points.world(body, local);
        }

        /** Either end, whichever is present. */
        @Nullable BlockEntity either() { return near != null ? near : far; }
    }

    /**
     * One read of a tie.
     *
     * @param value what the trend follows; NaN when there is no live reading and only
     *     presence should show
     * @param force force, or NaN when the reader cannot see it
     * @param warning draw attention
     * @param settling still settling
     * @param kind this read's kind, or {@code null} to keep the binder's
     * @param share 0..1 of the tie in use, or NaN when unknown
     */
    record Reading(double value, double force, boolean warning, boolean settling,
                   @Nullable LinkKind kind, double share) {
        /**
         * Shorthand for reads that cannot see how much of the tie is in use: share becomes NaN,
         * which combine skips when it takes the largest share.
         */
        Reading(double value, double force, boolean warning, boolean settling,
                @Nullable LinkKind kind) {
            this(value, force, warning, settling, kind, Double.NaN);
        }

        /** Present, but with nothing to read. */
        static Reading present(@Nullable LinkKind kind) {
            // Value and force are both NaN, so combine keeps the tie present without adding to the
            // trend value or to the force sum.
            return new Reading(Double.NaN, Double.NaN, false, false, kind);
        }
    }

    /**
     * Fold several joints on one rig into one reading.
     *
     * <p>Gap readings take the largest value, others the mean. Forces add up, the share
     * is the largest, and warning or settling on any tie carries over. With no live
     * value, presence survives.
     *
     * @param reading how the values are folded
     * @param readings this rig's hitches
     * @return the folded reading, or null if they all read nothing
     */
    @Nullable static Reading combine(LinkKind.Reading reading, List<Reading> readings) {
        // Each accumulator starts as NaN or false, so a field that no reading supplies stays NaN
        // in the result; force and share become numbers only once a finite one arrives.
        double value = Double.NaN;
        double total = 0.0;
        int reads = 0;
        double force = Double.NaN;
        double share = Double.NaN;
        boolean warning = false;
        boolean settling = false;
        boolean any = false;
        LinkKind kind = null;
        for (Reading r : readings) {
            // Null entries count for nothing; if every entry is null, or the list is empty, the
            // method returns null rather than a present reading.
            if (r == null) continue;
            any = true;
            warning |= r.warning();
            settling |= r.settling();
            if (Double.isFinite(r.share()))
                share = Double.isFinite(share) ? Math.max(share, r.share()) : r.share();
            // The first non-null kind wins and later kinds are ignored; if none is set, the folded
            // reading keeps the binder's kind.
            if (kind == null) kind = r.kind();
            // Only finite forces are summed, so one unreadable force does not turn the total into
            // NaN: forces 2.0, NaN and 3.0 give 5.0.
            if (Double.isFinite(r.force()))
                force = (Double.isFinite(force) ? force : 0.0) + r.force();
            // Presence-only readings stop here, after their warning, settling, share, kind and
            // force have already been counted.
            if (!Double.isFinite(r.value())) continue;
            // For a gap the widest tie decides: values 0.2, NaN and 0.5 give 0.5.
            if (reading == LinkKind.Reading.GAP)
                value = Double.isFinite(value) ? Math.max(value, r.value()) : r.value();
            else {
                // Other kinds are summed here and averaged after the loop: values 1.0 and 3.0 give
                // 2.0.
                total += r.value();
                reads++;
            }
        }
        if (!any) return null;
        // With no finite value at all, value stays NaN and the result is presence only.
        if (reading != LinkKind.Reading.GAP && reads > 0)
            value = total / reads;
        return new Reading(value, force, warning, settling, kind, share);
    }

    /** The types this build knows. */
    static final List<Type> ALL = List.of(new Swivel(), new Rope(), new Spring(), new Dock());

    private TrailerLinks() {}

    /**
     * Identify a block entity, if any type owns it.
     * @param be block entity, may be {@code null}
     * @return its type
     */
    @Nullable static Type of(@Nullable BlockEntity be) {
        // A null block entity is owned by no type.
        if (be == null) return null;
        // The first match in ALL order wins, so Swivel is asked before Rope, Spring and Dock.
        for (Type t : ALL) if (t.matches(be)) return t;
        return null;
    }

    /**
     * Order-independent key for a tie of two blocks.
     * @param prefix type label
     * @param a one end
     * @param b the other end
     * @return the same key from either end
     */
    static String pairKey(String prefix, BlockPos a, BlockPos b) {
        // Packing both positions to longs and ordering them gives one key from either end: if a
        // packs to 7 and b to 3, both argument orders give the prefix followed by 3 then 7.
        long la = a.asLong(), lb = b.asLong();
        return prefix + " " + Math.min(la, lb) + " " + Math.max(la, lb);
    }

    // ---- 1. The swivel bearing ---------------------------------------------

    static final class Swivel implements Type {
        @Override public String name() { return "swivel bearing"; }

        @Override
        public boolean matches(BlockEntity be) {
            // Both the bearing and its plate belong to this type, so either end of a swivel can
            // start a tie.
            return SableBridge.matchesSwivelBearing(be)
                    || Vcc4Reflect.is("dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block.SwivelBearingPlateBlockEntity", be);
        }

        @Override
        @Nullable public Tie tie(ServerLevel level, BlockEntity be) {
            // Bearing end: the far end is the plate, on the sub-level the bearing reports; an
            // unassembled bearing has no tie.
            if (SableBridge.matchesSwivelBearing(be)) {
                if (!SableBridge.isSwivelAssembled(be)) return null;
                UUID body = Vcc4Reflect.swivelSubLevelId(be);
                BlockPos plate = Vcc4Reflect.swivelPlatePos(be);
                // Either reflective read can fail, and a tie needs both a body and a far block.
                if (body == null || plate == null) return null;
                // Keyed by the bearing's own position, the same form the plate branch builds from
                // its anchor, so both ends name one tie.
                return new Tie("swivel " + be.getBlockPos().asLong(), kindOf(be), body, plate);
            }
            // A plate: its parent is the bearing, on another body.
            Vcc4Reflect.Joint j = Vcc4Reflect.plateParent(be);
            // A plate with no readable parent is not a tie.
            if (j == null) return null;
            // The lookup also reaches blocks on moving bodies; a null result only changes the kind
            // chosen below.
            BlockEntity parent = SableBridge.getBlockEntityOnContraption(level, j.anchor());
            // The live bearing names the kind; without it, fall back to a hitch.
            LinkKind kind = parent != null ? kindOf(parent) : LinkKind.HITCH;
            return new Tie("swivel " + j.anchor().asLong(), kind, j.body(), j.anchor());
        }

        @Override
        @Nullable public Reading read(ServerLevel level, Ends ends) {
            // Only presence is read for a swivel; there is no value to trend.
            BlockEntity b = SableBridge.matchesSwivelBearing(ends.near()) ? ends.near()
                    : SableBridge.matchesSwivelBearing(ends.far()) ? ends.far() : null;
            // The near end is checked first, then the far end; if neither is an assembled bearing,
            // the joint is gone and null is returned.
            if (b == null || !SableBridge.isSwivelAssembled(b)) return null;
            // Presence only, but the kind is read live, so locking or unlocking between reads
            // shows as a change of kind.
            return Reading.present(kindOf(b));
        }

        /** A locked swivel is a joint, otherwise a hitch. */
        private static LinkKind kindOf(BlockEntity be) {
            // The lock is read from the block state, not from the block entity.
            return Vcc4Scanner.locked(be.getBlockState()) ? LinkKind.JOINT : LinkKind.HITCH;
        }
    }

    // ---- 2. Simulated ropes ------------------------------------------------

    static final class Rope implements Type {
        @Override public String name() { return "rope"; }

        @Override
        public boolean matches(BlockEntity be) {
            return Vcc4Reflect.is("dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBlockEntity", be);
        }

        @Override
        @Nullable public Tie tie(ServerLevel level, BlockEntity be) {
            // Null when the block holds no strand, which means no tie.
            Vcc4Reflect.Rope r = Vcc4Reflect.rope(be);
            if (r == null) return null;
            // The far end is whichever end of the strand is not at this block's position.
            Vcc4Reflect.RopeEnd far = r.other(be.getBlockPos());
            // The strand object itself serves as the tie key.
            return new Tie(r.strand(), LinkKind.ROPE, far.body(), far.block());
        }

        @Override
        @Nullable public Reading read(ServerLevel level, Ends ends) {
            // Either end can supply the rope, so it is still found when one end's block entity is
            // null.
            Vcc4Reflect.Rope r = Vcc4Reflect.rope(ends.either());
            if (r == null) return null;
            Vector3d a = ends.world(ends.nearBody(), Vcc4Reflect.ropeAttachPoint(ends.near()));
            Vector3d b = ends.world(ends.farBody(), Vcc4Reflect.ropeAttachPoint(ends.far()));
            // An end that cannot be placed in the world leaves the rope present with no value.
            // Otherwise, attach points 5.5 apart on a nominal length of 5.0 read 0.5, and slack
            // reads negative.
            if (a == null || b == null) return new Reading(Double.NaN, Double.NaN, false, false, null);
            // Distance between the attach points past the rope's nominal length.
            return new Reading(a.distance(b) - r.nominal(), Double.NaN, false, false, null);
        }
    }

    // ---- 3. Simulated springs ----------------------------------------------

    static final class Spring implements Type {
        @Override public String name() { return "spring"; }

        @Override
        public boolean matches(BlockEntity be) {
            return Vcc4Reflect.is("dev.simulated_team.simulated.content.blocks.spring.SpringBlockEntity", be);
        }

        @Override
        @Nullable public Tie tie(ServerLevel level, BlockEntity be) {
            // A null partner means the spring is not paired.
            BlockEntity partner = Vcc4Reflect.springPartner(be);
            if (partner == null) return null;
            // The far body comes from the partner's own sub-level access.
            UUID farBody = SableBridge.subLevelId(SableBridge.subLevelAccessOf(partner));
            // pairKey gives both halves the same key.
            return new Tie(pairKey("spring", be.getBlockPos(), partner.getBlockPos()),
                    LinkKind.SPRING, farBody, partner.getBlockPos());
        }

        @Override
        @Nullable public Reading read(ServerLevel level, Ends ends) {
            // Only a lost partner ends the joint; the missing halves or points checked below still
            // leave it present.
            if (Vcc4Reflect.springPartner(ends.either()) == null) return null;
            // Measure from the controller half to the centre of the passive one.
            boolean nearLeads = Vcc4Reflect.springController(ends.near());
            BlockEntity controller = nearLeads ? ends.near() : ends.far();
            BlockEntity passive = nearLeads ? ends.far() : ends.near();
            // The controller is measured at its spring centre and the passive half at its block
            // centre, each mapped through its own body.
            Vector3d c = ends.world(nearLeads ? ends.nearBody() : ends.farBody(),
                    Vcc4Reflect.springCentre(controller));
            Vector3d p = passive == null ? null
                    : ends.world(nearLeads ? ends.farBody() : ends.nearBody(),
                    Vcc4Scanner.centre(passive.getBlockPos()));
            // A non-finite desired length, or any missing half or point, gives presence with no
            // value.
            double desired = Vcc4Reflect.springDesired(controller);
            if (controller == null || c == null || p == null || !Double.isFinite(desired))
                return new Reading(Double.NaN, Double.NaN, false, false, null);

            double length = c.distance(p);
            // Overshoot is measured against desired minus 0.75: a desired length of 3.0 and a
            // length of 2.5 give 0.25.
            double overshoot = length - (desired - 0.75);
            // Force comes from the overshoot and from the spring size read from the controller's
            // block state.
            double force = LinkTrim.springForce(overshoot,
                    Vcc4Reflect.springSize(controller.getBlockState()));
            // A share of 0.7 or more raises the warning, and the share is passed on so combine can
            // take the largest.
            double share = LinkTrim.snapShare(length, desired);
            return new Reading(overshoot, force, share >= 0.7, false, null, share);
        }
    }

    // ---- 4. Docking connector ----------------------------------------------

    static final class Dock implements Type {
        @Override public String name() { return "docking connector"; }

        @Override
        public boolean matches(BlockEntity be) {
            return Vcc4Reflect.is("dev.simulated_team.simulated.content.blocks.docking_connector.DockingConnectorBlockEntity", be);
        }

        @Override
        @Nullable public Tie tie(ServerLevel level, BlockEntity be) {
            Vcc4Reflect.Dock d = Vcc4Reflect.dock(be);
            if (d == null || d.other() == null) return null; // undocked: not a tie
            // The partner position is both half of the key and the far block, and pairKey makes
            // the two connectors agree on the key.
            return new Tie(pairKey("dock", be.getBlockPos(), d.other()),
                    LinkKind.DOCK, d.otherBody(), d.other());
        }

        @Override
        @Nullable public Reading read(ServerLevel level, Ends ends) {
            // Read from whichever end is present.
            Vcc4Reflect.Dock d = Vcc4Reflect.dock(ends.either());
            // No strain trace; only whether it is locked is readable.
            if (d == null || d.other() == null) return null;
            // Settling stays set until the connector reports locked, and combine carries it into
            // the rig's reading.
            return new Reading(Double.NaN, Double.NaN, false, !d.locked(), LinkKind.DOCK);
        }
    }
}
