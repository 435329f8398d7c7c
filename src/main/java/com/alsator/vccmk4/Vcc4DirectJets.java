/*
 * Lets code read and throttle jet units directly, through the same type lookup and thrust leases a
 * held drive uses. read copies a unit's state out of Vcc4Jets. command finds the unit, renews the
 * driver's lease and only then sends a clamped throttle. releaseAll returns every lease a driver
 * holds once they let go.
 */
package com.alsator.vccmk4;

import com.alsator.flight.bridge.SableBridge;
import com.alsator.vccmk4.core.JetKind;
import com.alsator.vccmk4.core.JetSupply;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Vector3d;

/**
 * Direct, programmatic control of jet units.
 *
 * <p>Commands go through the same thrust leases a held drive takes, and the leases are
 * given back when the driver lets go.
 */
public final class Vcc4DirectJets {

    /**
     * One unit as read from {@link Vcc4Jets}.
     *
     * @param kind what the unit is
     * @param force the unit's force
     * @param direction the unit's direction
     * @param ceiling the unit's ceiling
     * @param clear the unit's clearance
     * @param supply the unit's supply
     * @param lit whether the unit is lit
     */
    public record Reading(JetKind kind, double force, Vector3d direction,
                          double ceiling, double clear, JetSupply supply,
                          boolean lit) {}

    /** The outcomes of a command. */
    public enum Result {
        /** Driven. */
        DRIVEN,
        /** Somebody else holds it; nothing was sent. */
        HELD,
        /** It is not there any more. */
        GONE
    }

    private Vcc4DirectJets() {}

    /**
     * Read a jet unit.
     *
     * @param jets the unit's block entity, may be {@code null}
     * @return its reading, or {@code null} if it is not a jet unit
     */
    @Nullable
    public static Reading read(@Nullable BlockEntity jets) {
        // Anything Vcc4Jets cannot read comes back as null.
        Vcc4Jets.Reading r = Vcc4Jets.read(jets);
        if (r == null) return null;
        // A fresh vector, so a caller cannot write through to the unit's own.
        return new Reading(r.kind(), r.force(), new Vector3d(r.direction()),
                r.ceiling(), r.clear(), r.supply(), r.lit());
    }

    /**
     * Command a unit, renewing the driver's lease on it first.
     * @param level server level
     * @param pos the unit
     * @param driver who is driving
     * @param throttle the command, clamped to 0..1
     * @return what happened
     */
    public static Result command(ServerLevel level, BlockPos pos, UUID driver, double throttle) {
        // The contraption-aware lookup also finds units on moving bodies.
        BlockEntity be = SableBridge.getBlockEntityOnContraption(level, pos);
        Vcc4Jets.Type type = Vcc4Jets.of(be);
        // An unknown type, a missing block entity or a removed one all mean GONE, before any lease
        // is touched.
        if (type == null || be == null || be.isRemoved()) return Result.GONE;
        // The same lease a held drive takes, so two drivers do not fight over the unit.
        if (!Vcc4ThrustLeases.renew(level, pos, driver, be, type)) return Result.HELD;
        // Throttle is clamped first, so 1.4 sends 1 and -0.2 sends 0. A command the type reports
        // as failed also maps to GONE, although the lease has already been renewed by then.
        return type.command(level, be, Math.max(0, Math.min(1, throttle)), null)
                ? Result.DRIVEN : Result.GONE;
    }

    /**
     * Whether somebody other than {@code driver} holds a unit.
     * @param level server level
     * @param pos the unit
     * @param driver asking for
     * @return taken by another
     */
    public static boolean heldByAnother(ServerLevel level, BlockPos pos, UUID driver) {
        // Answers from the same lease table that command renews against.
        return Vcc4ThrustLeases.heldByAnother(level, pos, driver);
    }

    /**
     * Give back every unit a driver holds.
     * @param level server level
     * @param driver who let go
     */
    public static void releaseAll(ServerLevel level, UUID driver) {
        // Drops every lease the driver holds in this level, so other drivers can take those units.
        Vcc4ThrustLeases.releaseAll(level, driver);
    }
}
