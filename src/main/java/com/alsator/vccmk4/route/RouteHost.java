/*
 * Defines what a route reads from and sends to its craft: level, ids, local geometry, steering
 * tune values, drive output and cargo. Hosts with a body in the level use the defaults, which
 * describe a present craft read live with no known obstacle. GhostHost overrides those defaults to
 * simulate a craft without a body.
 */
package com.alsator.vccmk4.route;

import com.alsator.surveyor.core.StopRules;
import com.alsator.vccmk4.core.DriveModel;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Vector3d;

/**
 * Where a route gets its craft-specific data from.
 */
public interface RouteHost {

    /**
     * True unless a host overrides it.
     */
    default boolean returnReady() {
        return true;
    }

    /**
     * Whether the craft's body is in the level.
     */
    default boolean present() {
        return true;
    }

    /**
     * The hull extents, or null when not known.
     */
    default double[] extents() {
        return null;
    }

    /**
     * Frozen cargo readings, or null when the cargo is read live.
     */
    default StopRules.Cargo frozenCargo() {
        return null;
    }

    /**
     * An obstacle known without sensing; NONE by default.
     */
    default RouteSensors.Obstacle unseenObstacle() {
        return RouteSensors.Obstacle.NONE;
    }

    ServerLevel routeLevel();

    UUID consoleId();

    BlockPos consolePos();

    /**
     * GhostHost returns null here despite the missing annotation, so callers reachable by a ghost
     * must allow for it.
     */
    BlockEntity consoleEntity();

    @Nullable Object craft();

    @Nullable UUID craftId();

    @Nullable Object serverSubLevel();

    /**
     * The reference point, in craft-local coordinates.
     */
    Vector3d referenceLocal();

    /**
     * Unit direction along travel.
     */
    Vector3d noseLocal();

    /**
     * Unit direction to the right.
     */
    Vector3d rightLocal();

    double kappaPerStick(double mass);

    double lockAt(double speedMs);

    boolean skidSteer();

    /**
     * Why this craft cannot follow a path, or empty when it can.
     */
    String cannotFollow();

    boolean jointSteered();

    double halfTrack();

    double measuredSpeed();

    boolean calibrated();

    /**
     * Paired with calibrated(); GhostHost reports calibrated and does nothing here.
     */
    void armCalibration();

    DriveModel.Output appliedOutput();

    int maxRpm();

    String vehicleName();

    List<UUID> ownBodies();

    /**
     * GhostHost lists none and supplies frozenCargo() instead.
     */
    List<BlockEntity> cargoBlocks();

    boolean seatedDriver();

    /**
     * Called when the route's state changed.
     */
    void routeChanged();

    /**
     * Whether the craft is docked; false by default.
     */
    default boolean docked() {
        return false;
    }

    /**
     * The drive wheel reading; NaN by default.
     */
    default double wheelDrive() {
        return Double.NaN;
    }

    /**
     * Does nothing by default.
     */
    default void wake() {}
}
