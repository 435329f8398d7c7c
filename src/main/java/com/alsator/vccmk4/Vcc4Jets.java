/*
 * Describes the thruster blocks the controller can find, inspect and drive. `of` walks `ALL` and
 * returns the first family whose `matches` accepts a block entity, and `read` asks that family for
 * a `Reading`. `Propulsion` builds a `Spec` only on an assembly's controller block. On every read
 * it takes a fresh snapshot of force, direction, ceiling, clearance, supply and nozzle. It
 * forwards thrust demands and nozzle targets, and writes the nozzle only when the target has moved
 * past a small tolerance. `release` is the counterpart of `command`: it hands the jet back and can
 * put the nozzle back at a given position.
 */
package com.alsator.vccmk4;

import com.alsator.vccmk4.core.JetKind;
import com.alsator.vccmk4.core.JetSupply;
import com.alsator.vccmk4.core.ThrustCommand;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Vector3d;

/**
 * Jet families the controller can read and drive. Currently only the propulsion
 * thruster, accessed by reflection.
 */
final class Vcc4Jets {

    /** One jet family. */
    interface Type {
        String name();

        /**
         * Decides which family owns a block; `of` relies on it to pick the first matching family.
         */
        boolean matches(BlockEntity be);

        /** Null when the block is not the controller of a thruster assembly. */
        @Nullable
        Spec spec(BlockEntity be);

        Reading read(BlockEntity be);

        /** Ask for the force. The nozzle is steered in the same call, only when it
         *  must move. Returns whether the jet took the command. */
        boolean command(ServerLevel level, BlockEntity be, double demand, @Nullable float[] nozzle);

        /** Hand the jet back to its own control, returning the nozzle if given. */
        void release(ServerLevel level, BlockEntity be, @Nullable float[] nozzle);

        /** What the nozzle is being ordered to, as opposed to where it is. */
        @Nullable
        float[] nozzleTarget(BlockEntity be);
    }

    /** Install-time description. */
    record Spec(JetKind kind, Vector3d centre, Vector3d axis, double configForce) {}

    /** One snapshot of a jet's state. */
    record Reading(JetKind kind, double force, Vector3d direction,
                   double ceiling, double clear, JetSupply supply,
                   float nozzleX, float nozzleY, boolean lit) {
        /** The current force along the jet's direction; zero if the force is not finite. */
        Vector3d forceVector() {
            // `mul` changes the vector it is called on, so the direction is copied first to leave
            // the reading's own vector unscaled. A NaN or infinite force gives a zero vector
            // instead of spreading NaN into sums.
            return new Vector3d(direction).mul(Double.isFinite(force) ? force : 0);
        }
    }

    /**
     * Order matters, because `of` returns the first family that matches.
     */
    static final List<Type> ALL = List.of(new Propulsion());

    private Vcc4Jets() {
    }

    @Nullable
    static Type of(@Nullable BlockEntity be) {
        // Returns null both for a null block entity and for one that no family claims.
        if (be == null) {
            return null;
        }
        for (Type type : ALL) {
            if (type.matches(be)) {
                return type;
            }
        }
        return null;
    }

    @Nullable
    static Reading read(@Nullable BlockEntity be) {
        Type type = of(be);
        // Null when no family claims the block, so callers can treat unknown blocks and missing
        // ones alike.
        return type == null ? null : type.read(be);
    }

    // ---- The propulsion thruster, by reflection. -------------

    static final class Propulsion implements Type {

        @Override
        public String name() {
            return "propulsion thruster";
        }

        @Override
        public boolean matches(BlockEntity be) {
            // The variants are told apart afterwards by `kindOf`.
            return Vcc4Reflect.is(
                    "dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity",
                    be);
        }

        @Override
        @Nullable
        public Spec spec(BlockEntity be) {
            // Returning null for non-controller blocks means a multi-block assembly yields exactly
            // one Spec.
            if (!Vcc4Reflect.thrusterController(be)) {
                return null; // not the controller of an assembly
            }
            BlockPos pos = be.getBlockPos();
            int width = Vcc4Reflect.thrusterWidth(be);
            // The centre is measured from the controller's minimum corner toward positive x, y and
            // z; for width 3 at (10, 64, -5), half is 1.5 and the centre is (11.5, 65.5, -3.5).
            double half = width / 2.0;
            // the thrust origin is the centre of the whole assembly, not this block's centre
            Vector3d centre = new Vector3d(pos.getX() + half, pos.getY() + half,
                    pos.getZ() + half);
            Direction facing = Vcc4Scanner.facing(be.getBlockState());
            // A block state without a facing falls back to pointing along -Z.
            Vector3d forward = facing == null ? new Vector3d(0, 0, -1) : Vcc4Scanner.unit(facing);
            return new Spec(kindOf(be), centre, forward, configForce(be, width));
        }

        /** The configured force, scaled by the cube of the assembly width unless
         *  the thruster is creative. NaN when the config value is not finite. */
        private static double configForce(BlockEntity be, int width) {
            double kN = Vcc4Reflect.thrusterConfigForce(be);
            if (!Double.isFinite(kN)) {
                return Double.NaN;
            }
            // For 10 kN and width 2, a normal thruster gives 10 × 8 = 80, while a creative one
            // stays at 10.
            return Vcc4Reflect.thrusterCreative(be) ? kN : kN * width * width * width;
        }

        @Override
        public Reading read(BlockEntity be) {
            JetKind kind = kindOf(be);
            boolean creative = Vcc4Reflect.thrusterCreative(be);
            double units = Vcc4Reflect.thrusterUnits(be);
            // The total is split across the thruster units; a total of 120 over 4 units gives 30
            // per unit.
            double total = Vcc4Reflect.thrusterThrust(be);
            // thrust per unit, negatives clamped to zero
            double force = Double.isFinite(total) ? Math.max(0, total) / units : 0;

            Vector3d direction = Vcc4Reflect.thrusterDirection(be);
            // A missing or near-zero reported direction (length squared under 1e-6) falls back to
            // the block's facing; otherwise the reported vector is normalized in place.
            if (direction == null || direction.lengthSquared() < 1e-6) {
                Direction facing = Vcc4Scanner.facing(be.getBlockState());
                direction = facing == null ? new Vector3d(0, 0, -1) : Vcc4Scanner.unit(facing);
            } else {
                direction.normalize();
            }

            // The lit level feeds both the ceiling and the `lit` flag, which needs a finite value
            // above 0.02.
            double lit = Vcc4Reflect.thrusterLit(be, creative);
            JetSupply supply = supplyOf(be, kind, creative);
            // A jet whose supply is out has a ceiling of zero; otherwise the ceiling comes from
            // the current force, the lit level and the configured force.
            double ceiling = supply.out() ? 0 : ThrustCommand.ceiling(force, lit,
                    configForce(be, Vcc4Reflect.thrusterWidth(be)));
            // Creative jets always count as fully clear, and the empty-block check is skipped for
            // them.
            double clear = creative ? 1 : Vcc4Reflect.thrusterClear(be);
            if (!creative && Vcc4Reflect.thrusterEmptyBlocks(be) <= 0) {
                clear = 0; // no empty blocks in front of the exhaust
            }
            // With no nozzle reading, both angles are reported as 0.
            float[] nozzle = Vcc4Reflect.thrusterNozzleNow(be);
            return new Reading(kind, force, direction, ceiling, clear, supply,
                    nozzle == null ? 0 : nozzle[0], nozzle == null ? 0 : nozzle[1],
                    Double.isFinite(lit) && lit > 0.02);
        }

        @Override
        public boolean command(ServerLevel level, BlockEntity be, double demand,
                               @Nullable float[] nozzle) {
            // If the jet refuses the demand, the nozzle is left untouched and false is returned.
            if (!Vcc4Reflect.thrusterCommand(be, demand)) {
                return false;
            }
            // the nozzle target is only written when it actually differs
            if (nozzle != null) {
                // When the held target is unknown (null), nothing is written; a target of (0.5, 0)
                // against a request of (0.50005, 0) also writes nothing, since neither axis
                // differs by more than 1e-4.
                float[] held = Vcc4Reflect.thrusterNozzleTarget(be);
                if (held != null
                        && (Math.abs(held[0] - nozzle[0]) > 1e-4f
                        || Math.abs(held[1] - nozzle[1]) > 1e-4f)) {
                    Vcc4Reflect.thrusterSetNozzle(be, nozzle[0], nozzle[1]);
                }
            }
            return true;
        }

        @Override
        public void release(ServerLevel level, BlockEntity be, @Nullable float[] nozzle) {
            // The hand-back happens even when no nozzle position is given.
            Vcc4Reflect.thrusterHandBack(be);
            // return the nozzle to the given position if it is held elsewhere
            if (nozzle == null) {
                return;
            }
            float[] held = Vcc4Reflect.thrusterNozzleTarget(be);
            if (held != null
                    && (Math.abs(held[0] - nozzle[0]) > 1e-4f
                    || Math.abs(held[1] - nozzle[1]) > 1e-4f)) {
                Vcc4Reflect.thrusterSetNozzle(be, nozzle[0], nozzle[1]);
            }
        }

        @Override
        @Nullable
        public float[] nozzleTarget(BlockEntity be) {
            // This is the ordered target, whereas `read` reports the current angle.
            return Vcc4Reflect.thrusterNozzleTarget(be);
        }

        /**
         * The more specific variants are checked first, and anything else counts as a plain
         * thruster.
         */
        private static JetKind kindOf(BlockEntity be) {
            if (Vcc4Reflect.is("dev.propulsionteam.propulsionsimulated.content.thruster"
                    + ".solid_fuel_thruster.SolidFuelThrusterBlockEntity", be)) {
                return JetKind.BOOSTER;
            }
            if (Vcc4Reflect.is("dev.propulsionteam.propulsionsimulated.content.thruster"
                    + ".vector_thruster.VectorThrusterBlockEntity", be)) {
                return JetKind.VECTOR;
            }
            return JetKind.THRUSTER;
        }

        /**
         * Checks run in a fixed order: creative, then ion, then booster, then fuel gauge.
         */
        private static JetSupply supplyOf(BlockEntity be, JetKind kind, boolean creative) {
            if (creative) {
                return JetSupply.NONE;
            }
            boolean working = Vcc4Reflect.thrusterWorking(be);
            if (Vcc4Reflect.thrusterIon(be)) {
                // no fuel to gauge: the supply is the run state
                return working ? JetSupply.POWERED : JetSupply.UNPOWERED;
            }
            if (kind == JetKind.BOOSTER) {
                int[] burn = Vcc4Reflect.thrusterBurn(be);
                // A booster is empty only when it is not working and has no burn left, so a
                // working booster is never reported as empty.
                if (!working && burn[0] <= 0) {
                    return JetSupply.EMPTY;
                }
                // With a maximum of 200 and 15 remaining, 15 < 20 gives LOW; integer division
                // makes any maximum below 10 give a threshold of 0, so it never reports LOW.
                return burn[1] > 0 && burn[0] < burn[1] / 10 ? JetSupply.LOW : JetSupply.OK;
            }
            int[] fuel = Vcc4Reflect.thrusterFuel(be);
            // Unlike the booster, a fuel thruster that is not working counts as empty even with
            // fuel left.
            if (!working || fuel[0] <= 0) {
                return JetSupply.EMPTY;
            }
            // low below a tenth of the maximum
            return fuel[1] > 0 && fuel[0] < fuel[1] / 10 ? JetSupply.LOW : JetSupply.OK;
        }
    }
}
