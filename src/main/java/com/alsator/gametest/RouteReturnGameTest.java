/*
 * Runs route persistence and offline driving on a live server through NeoForge game tests. Each
 * test puts a Pathway into a level's PathwayStore, writes a saved runner into a CompoundTag with
 * RouteNbt, and loads it into one of three hosts: a placed console block entity, a Vcc4Route over
 * a proxied host, or a GhostHost that moves without a loaded vehicle. The tests then call ticks by
 * hand, sometimes rebuilding a GhostHost from its own save() output partway through. Assertions
 * check that state, progress, waits and world places come through intact. Every test removes its
 * pathways and unassigns or removes its route before succeed(), so later tests do not find
 * leftover data.
 */
package com.alsator.gametest;

import com.alsator.registry.ModBlocks;
import com.alsator.surveyor.PathwayStore;
import com.alsator.surveyor.PathwayTraffic;
import com.alsator.surveyor.RouteTrack;
import com.alsator.surveyor.core.CargoSnapshot;
import com.alsator.surveyor.core.Pathway;
import com.alsator.surveyor.core.PlantModel;
import com.alsator.surveyor.core.RouteRunner;
import com.alsator.surveyor.core.RouteSchedule;
import com.alsator.surveyor.core.Stop;
import com.alsator.surveyor.core.StopCondition;
import com.alsator.surveyor.core.UnseenTravel;
import com.alsator.vccmk4.Vcc4BE;
import com.alsator.vccmk4.route.GhostHost;
import com.alsator.vccmk4.route.RouteHost;
import com.alsator.vccmk4.route.RouteNbt;
import com.alsator.vccmk4.route.Vcc4Route;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Server game tests for the route behavior that temporary vehicle loss must not undo. */
@GameTestHolder("create_stats")
@PrefixGameTestTemplate(false)
public final class RouteReturnGameTest {
    /**
     * Only holds static test methods, so it is never instantiated.
     */
    private RouteReturnGameTest() {}

    /** A console loaded into an existing world must not pause before its first vehicle scan. */
    @GameTest(template = "fe_bench", timeoutTicks = 20)
    public static void loadedConsoleDoesNotPauseBeforeItsFirstVehicleScan(final GameTestHelper helper) {
        final BlockPos local = new BlockPos(4, 1, 4);
        // The console is placed at a position relative to the test structure, while the pathway
        // below uses absolutePos, so both refer to the same world block.
        helper.setBlock(local, ModBlocks.VCC_MK4.getDefaultState());
        final Vcc4BE console = (Vcc4BE) helper.getBlockEntity(local);
        final BlockPos pos = helper.absolutePos(local);
        // Two nodes starting at the console and running 60 blocks along +X give the loaded route
        // somewhere to drive.
        final Pathway pathway = Pathway.create(UUID.randomUUID(), "Return startup", 3, UUID.randomUUID())
                .appendAll(List.of(
                        new double[] {pos.getX(), pos.getY(), pos.getZ()},
                        new double[] {pos.getX() + 60, pos.getY(), pos.getZ()}));
        PathwayStore.get(helper.getLevel()).put(pathway);

        final CompoundTag nbt = new CompoundTag();
        nbt.putUUID("Pathway", pathway.id());
        // The runner is saved as RUNNING with an empty reason. Loading it before any vehicle has
        // been scanned is exactly the startup case under test.
        nbt.put("Runner", RouteNbt.writeSaved(new RouteRunner.Saved(
                RouteRunner.State.RUNNING, "", 8.0, -1, -1, 0L, -1, false, 0, -1)));
        // load must come before serverTick, so the first tick sees a route that already believes
        // it is running.
        console.route().load(nbt);
        console.serverTick();
        // Any state except PAUSED passes. The runner's reason is added to the message so a failure
        // shows why it paused.
        helper.assertTrue(console.route().state() != RouteRunner.State.PAUSED,
                "route paused on the initial EMPTY vehicle scan: " + console.route().runner().reason());

        // Cleanup runs in this order: the pathway first, then unassign, which leaves the console
        // with no route.
        PathwayStore.get(helper.getLevel()).remove(pathway.id());
        console.route().unassign(helper.getLevel(), "test complete");
        helper.succeed();
    }

    /** An incomplete vehicle must not restart anything; hand-back must resume automatically. */
    @GameTest(template = "fe_bench", timeoutTicks = 20)
    public static void completeHandBackResumesAfterTheHostBecomesReady(final GameTestHelper helper) {
        final BlockPos pos = helper.absolutePos(new BlockPos(4, 1, 4));
        final Pathway pathway = Pathway.create(UUID.randomUUID(), "Return continuity", 3, UUID.randomUUID())
                .appendAll(List.of(
                        new double[] {pos.getX(), pos.getY(), pos.getZ()},
                        new double[] {pos.getX() + 100, pos.getY(), pos.getZ()}));
        final PathwayStore store = PathwayStore.get(helper.getLevel());
        store.put(pathway);

        final UUID vehicleId = UUID.randomUUID();
        final CompoundTag saved = new CompoundTag();
        saved.putUUID("Pathway", pathway.id());
        saved.put("Runner", RouteNbt.writeSaved(new RouteRunner.Saved(
                RouteRunner.State.RUNNING, "", 20.0, -1, -1, 0L, -1, false, 2, 12.0)));
        final CompoundTag plantNbt = new CompoundTag();
        plantNbt.putDouble("Kappa", 0.15);
        plantNbt.putDouble("Height", 3.0);

        // The GhostHost serves only as a complete RouteHost to forward to and as a source of full
        // host NBT. It is never ticked here.
        final GhostHost host = new GhostHost(
                helper.getLevel(), vehicleId, UUID.randomUUID(), "Test vehicle", List.of(),
                pos, plantNbt, new double[] {2, 2, 1, 3}, CargoSnapshot.unavailable(0), saved,
                20.0, 0.0, new UnseenTravel.Place(pos.getX() + 20, pos.getY(), pos.getZ(),
                Math.PI / 2.0));
        final CompoundTag hostNbt = host.save();
        // Flags the saved host as resuming after a return. The test expects the route to start
        // driving without any further call once the host reports ready.
        hostNbt.putBoolean("ReturnResume", true);
        // Uses a one-element array because the proxy lambda can only capture effectively final
        // locals, and the test must flip this flag after the proxy exists.
        final boolean[] present = {false};

        // A JDK dynamic proxy replaces three answers and forwards every other RouteHost method to
        // the GhostHost by reflection. present is always true. returnReady and cannotFollow follow
        // the flag, and cannotFollow gives an empty string once ready.
        final RouteHost dynamic = (RouteHost) Proxy.newProxyInstance(
                RouteHost.class.getClassLoader(), new Class<?>[] {RouteHost.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "present" -> true;
                    case "returnReady" -> present[0];
                    case "cannotFollow" -> present[0] ? "" : "not on a vehicle";
                    default -> method.invoke(host, args);
                });
        final Vcc4Route route = new Vcc4Route(dynamic);
        route.load(hostNbt);
        // resume and the first tick run while returnReady is false. The route must stay RUNNING
        // but wait for a vehicle, and must not pause or reset.
        route.resume(helper.getLevel());
        final long time = helper.getLevel().getGameTime();
        route.tick(helper.getLevel(), time, null, null);
        helper.assertTrue(route.state() == RouteRunner.State.RUNNING && route.awaitingVehicle(),
                "startup lost the running intent");
        // Flipping the flag makes the vehicle ready. The very next tick, at time + 1, must hand
        // driving back without any other call.
        present[0] = true;
        route.tick(helper.getLevel(), time + 1, null, null);
        helper.assertTrue(route.drives() && !route.awaitingVehicle(),
                "driver did not take the restored vehicle automatically");
        // A tolerance of 0.1 allows for floating error. Any reset of progress to 0 or of laps
        // would fail.
        helper.assertTrue(route.runner().laps() == 2 && Math.abs(route.runner().progress() - 20.0) < .1,
                "hand-back lost progress or laps");

        route.unassign(helper.getLevel(), "test complete");
        store.remove(pathway.id());
        helper.succeed();
    }

    /** A dimension that is never visited still completes a bounded cargo stop offline. */
    @GameTest(template = "fe_bench", timeoutTicks = 20)
    public static void unseenDriverServesAStopWithSavedCargoWithoutAConsole(final GameTestHelper helper) {
        // The Nether is used as a dimension with no console and no players near the route, so only
        // the GhostHost can move the vehicle.
        final ServerLevel level = helper.getLevel().getServer().getLevel(Level.NETHER);
        // Three nodes lie along +X at x 0, 40 and 100. Node 2 gets a stop whose rule list holds an
        // iron ingot count condition together with a two-unit wait.
        final Pathway pathway = Pathway.create(UUID.randomUUID(), "Unseen stop", 3, UUID.randomUUID())
                .appendAll(List.of(
                        new double[] {0.0, 64.0, 0.0},
                        new double[] {40.0, 64.0, 0.0},
                        new double[] {100.0, 64.0, 0.0}))
                .update(2, node -> node.withStop(Stop.DEFAULT.withRules(List.of(List.of(
                        new StopCondition.Items(StopCondition.Op.GREATER, 10, false, "minecraft:iron_ingot"),
                        new StopCondition.Wait(2))))));
        PathwayStore.get(level).put(pathway);

        final CompoundTag saved = new CompoundTag();
        saved.putUUID("Pathway", pathway.id());
        saved.put("Runner", RouteNbt.writeSaved(new RouteRunner.Saved(
                RouteRunner.State.RUNNING, "", 0.0, 0, -1, 0L, -1, false, 0, -1)));
        // The later check expects samples() to remain 100, which means synthetic ghost motion must
        // never feed this plant model.
        saved.put("Plant", RouteNbt.writePlant(new PlantModel(8.0, 1.0, .2, 100, 10, 0.0)));
        final CompoundTag plantNbt = new CompoundTag();
        plantNbt.putDouble("Kappa", 0.15);
        plantNbt.putDouble("Height", 3.0);
        final UUID vehicleId = UUID.randomUUID();
        final UUID driverId = UUID.randomUUID();
        // Saved cargo holds 20 iron ingots, which meets the greater-than-10 item condition without
        // any live inventory.
        final CargoSnapshot cargo = new CargoSnapshot(
                Map.of("minecraft:iron_ingot", 20L), Map.of(), Map.of(),
                0, 0L, true);
        GhostHost host = new GhostHost(level, vehicleId, driverId, "Ghost test",
                List.of(driverId), BlockPos.ZERO, plantNbt, new double[] {2, 2, 1, 3},
                cargo, saved, 0.0, 0.0, new UnseenTravel.Place(
                0.0, 64.0, 0.0, Math.PI / 2.0));

        // sawWait proves the stop was reached. relaunched proves the rebuild happened during the
        // wait. stopTicks counts WAITING ticks across both hosts.
        boolean sawWait = false;
        boolean relaunched = false;
        int stopTicks = 0;
        // Ticks start at 1 and are passed as explicit times. The 2500-tick bound keeps a stuck
        // route from looping forever.
        for (int tick = 1; tick < 2500; ++tick) {
            host.tick(tick);
            if (host.route().state() == RouteRunner.State.WAITING) {
                sawWait = true;
                ++stopTicks;
                // The check is exact, so the rebuild happens once, on the 20th waiting tick. The
                // new host takes the old host's save, progress, speed and place, as a reload
                // would.
                if (stopTicks == 20) {
                    // Rebuild the host from its saved state partway through the wait.
                    host = new GhostHost(level, vehicleId, driverId, "Ghost test",
                            List.of(driverId), BlockPos.ZERO, plantNbt, new double[] {2, 2, 1, 3},
                            cargo, host.save(), host.progress(), host.speed(), host.place());
                    relaunched = true;
                }
            }
            // The state is read after a possible rebuild, so the loop stops on the new host's
            // FINISHED.
            if (host.route().state() == RouteRunner.State.FINISHED) break;
        }
        // stopTicks keeps counting across the rebuild. A wait that started over on reload would
        // add the 20 ticks already spent and overshoot the window.
        helper.assertTrue(sawWait && relaunched && stopTicks >= 40 && stopTicks < 50,
                "unseen stop or remaining wait failed: " + stopTicks);
        helper.assertTrue(host.route().state() == RouteRunner.State.FINISHED,
                "unseen driver did not finish its one-way route");
        helper.assertTrue(host.route().plant().samples() == 100,
                "synthetic motion relearned its own model");
        host.route().removed(level);
        PathwayStore.get(level).remove(pathway.id());
        helper.succeed();
    }

    /** A paused leader blocks the next offline vehicle rather than overlapping it. */
    @GameTest(template = "fe_bench", timeoutTicks = 20)
    public static void unseenFollowerKeepsItsGapToAPausedVehicle(final GameTestHelper helper) {
        // The End gives the follower a dimension with no live vehicles. Its only traffic is the
        // reported leader.
        final ServerLevel level = helper.getLevel().getServer().getLevel(Level.END);
        final Pathway pathway = Pathway.create(UUID.randomUUID(), "Mixed traffic", 3, UUID.randomUUID())
                .appendAll(List.of(new double[] {0, 64, 0}, new double[] {100, 64, 0}));
        final PathwayStore store = PathwayStore.get(level);
        store.put(pathway);

        final UUID leaderId = UUID.randomUUID();
        final UUID vehicleId = UUID.randomUUID();
        final UUID driverId = UUID.randomUUID();
        // Reports a leader on the same pathway in the PAUSED state at x 35. It exists only as a
        // traffic record, with no host behind it.
        PathwayTraffic.report(level, new RouteTrack(
                leaderId, pathway.id(), "Paused leader", RouteRunner.State.PAUSED.ordinal(),
                "paused", 35.0, 64.0, 0.0, (float) (Math.PI / 2.0), 0f, 35f, -1,
                -1f, -1f, "", 0, -1f, 2f, 2f, 0L, 0, UUID.randomUUID(), 0f, 1f));
        final CompoundTag saved = new CompoundTag();
        saved.putUUID("Pathway", pathway.id());
        saved.put("Runner", RouteNbt.writeSaved(new RouteRunner.Saved(
                RouteRunner.State.RUNNING, "", 0.0, -1, -1, 0L, -1, false, 0, -1)));
        saved.put("Plant", RouteNbt.writePlant(new PlantModel(8.0, 1.0, .2, 100, 10, 0.0)));
        final CompoundTag plantNbt = new CompoundTag();
        plantNbt.putDouble("Kappa", 0.15);
        plantNbt.putDouble("Height", 3.0);

        final GhostHost host = new GhostHost(level, vehicleId, driverId, "Follower",
                List.of(driverId), BlockPos.ZERO, plantNbt, new double[] {2, 2, 1, 3},
                CargoSnapshot.unavailable(0), saved, 0.0, 0.0,
                new UnseenTravel.Place(0.0, 64.0, 0.0, Math.PI / 2.0));
        // After 999 ticks, the follower must sit short of x 31, at least 4 blocks behind the
        // leader, and be nearly stopped rather than overlapping it.
        for (int tick = 1; tick < 1000; ++tick) host.tick(tick);
        helper.assertTrue(host.progress() < 31.0 && host.speed() < .3,
                "unseen follower passed the paused leader: " + host.progress() + " speed " + host.speed());

        // Forgetting the leader clears the road. Tick numbers continue from 1000 so time keeps
        // increasing for the same host.
        PathwayTraffic.forget(level, leaderId);
        for (int tick = 1000; tick < 2000; ++tick) host.tick(tick);
        // Reaching FINISHED within these 1000 ticks shows the follower was blocked only by the
        // leader and did not stay paused for good.
        helper.assertTrue(host.route().state() == RouteRunner.State.FINISHED,
                "follower did not go on after the road cleared");
        host.route().removed(level);
        store.remove(pathway.id());
        helper.succeed();
    }

    /** A paused host keeps its own world place through an edit and a deletion of its pathway. */
    @GameTest(template = "fe_bench", timeoutTicks = 20)
    public static void pausedUnseenVehicleKeepsItsPlaceThroughAnEditAndDeletion(final GameTestHelper helper) {
        final ServerLevel level = helper.getLevel().getServer().getLevel(Level.NETHER);
        final Pathway pathway = Pathway.create(UUID.randomUUID(), "Edit unseen", 3, UUID.randomUUID())
                .appendAll(List.of(new double[] {0, 64, 0}, new double[] {100, 64, 0}));
        final PathwayStore store = PathwayStore.get(level);
        store.put(pathway);
        final CompoundTag saved = new CompoundTag();
        saved.putUUID("Pathway", pathway.id());
        // The runner is saved PAUSED at progress 40, and the host place below is also at x 40.
        // Both start out matching.
        saved.put("Runner", RouteNbt.writeSaved(new RouteRunner.Saved(
                RouteRunner.State.PAUSED, "owner paused", 40.0, -1, -1, 0L, -1, false, 0, -1)));
        final CompoundTag plantNbt = new CompoundTag();
        plantNbt.putDouble("Kappa", 0.15);
        plantNbt.putDouble("Height", 3.0);
        final UUID driverId = UUID.randomUUID();
        final GhostHost host = new GhostHost(level, UUID.randomUUID(), driverId, "Paused edit",
                List.of(driverId), BlockPos.ZERO, plantNbt, new double[] {2, 2, 1, 3},
                CargoSnapshot.unavailable(0), saved, 40.0, 0.0,
                new UnseenTravel.Place(40.0, 64.0, 0.0, Math.PI / 2.0));

        // Moving node 1 to x -20 changes the pathway's geometry under the same id. Mapping
        // progress 40 onto the new shape would give a different x, but the assertion requires x to
        // stay 40.
        store.put(pathway.update(1, node -> node.at(-20, 64, 0)));
        // A tick is needed for the host to notice the edited pathway in the store.
        host.tick(10);
        helper.assertTrue(host.route().state() == RouteRunner.State.PAUSED && Math.abs(host.place().x() - 40) < .1,
                "edited route moved a paused vehicle to a different world place: " + host.place().x());

        // Deleting the pathway must unassign the route on the next tick. The last world place at x
        // 40 stays as the point to return to.
        store.remove(pathway.id());
        host.tick(11);
        helper.assertTrue(!host.route().assigned() && Math.abs(host.place().x() - 40) < .1,
                "deleted route did not retain its last unassigned return place");
        // removed is called even though the route is already unassigned, and the pathway was
        // removed from the store above.
        host.route().removed(level);
        helper.succeed();
    }

    /** An unseen scheduled vehicle crosses from one pathway to the next and survives two reloads. */
    @GameTest(template = "fe_bench", timeoutTicks = 20)
    public static void unseenScheduleCrossesAJunctionAndSurvivesTwoReloads(final GameTestHelper helper) {
        final ServerLevel level = helper.getLevel().getServer().getLevel(Level.END);
        final UUID routeId = UUID.randomUUID();
        // The first 8 characters of the random route id make the destination name unique. The
        // schedule's TravelTo then matches only this test's node.
        final String destination = "Finish " + routeId.toString().substring(0, 8);
        // Both pathways share routeId and meet at x 50. This junction is the crossing the vehicle
        // must make to reach the named stop on the outbound line.
        final Pathway inbound = Pathway.create(UUID.randomUUID(), "Inbound", 3, routeId)
                .appendAll(List.of(new double[] {0, 64, 0}, new double[] {50, 64, 0}));
        final Pathway outbound = Pathway.create(UUID.randomUUID(), "Outbound", 3, routeId)
                .appendAll(List.of(new double[] {50, 64, 0}, new double[] {100, 64, 0}))
                .update(2, node -> node.withName(destination).withStop(Stop.DEFAULT));
        PathwayStore.get(level).put(inbound);
        PathwayStore.get(level).put(outbound);

        final CompoundTag saved = new CompoundTag();
        saved.putUUID("Pathway", inbound.id());
        saved.put("Runner", RouteNbt.writeSaved(new RouteRunner.Saved(
                RouteRunner.State.RUNNING, "", 0.0, -1, -1, 0L, -1, false, 0, -1)));
        saved.put("Plant", RouteNbt.writePlant(new PlantModel(8.0, 1.0, 0.2, 100, 10, 0.0)));
        final CompoundTag plantNbt = new CompoundTag();
        plantNbt.putDouble("Kappa", 0.15);
        plantNbt.putDouble("Height", 3.0);
        final UUID vehicleId = UUID.randomUUID();
        final UUID driverId = UUID.randomUUID();
        GhostHost host = new GhostHost(level, vehicleId, driverId, "Scheduled unseen",
                List.of(driverId), BlockPos.ZERO, plantNbt, new double[] {2, 2, 1, 3},
                CargoSnapshot.unavailable(0), saved, 0.0, 0.0,
                new UnseenTravel.Place(0.0, 64.0, 0.0, Math.PI / 2.0));
        // A single schedule entry travels to the named node, then applies a two-unit wait.
        final RouteSchedule schedule = new RouteSchedule(List.of(new RouteSchedule.Entry(
                new RouteSchedule.TravelTo(destination), List.of(List.of(new StopCondition.Wait(2))),
                List.of())), false);
        // The schedule is installed on the first host. Later rebuilds must carry it through
        // host.save().
        host.route().installSchedule(level, schedule, 0, null);

        boolean driving = false;
        boolean waiting = false;
        boolean crossed = false;
        int reloads = 0;
        int stopTicks = 0;
        for (int tick = 1; tick < 3000; ++tick) {
            host.tick(tick);
            // Once set, crossed stays true, even if the pathway id changes again after the
            // crossing.
            crossed |= outbound.id().equals(host.route().pathwayId());
            // The first reload fires while still on the inbound pathway past progress 20, in the
            // middle of driving. Setting driving stops it from firing twice.
            boolean reload = !driving && inbound.id().equals(host.route().pathwayId()) && host.progress() > 20.0;
            if (reload) {
                driving = true;
            }
            if (host.route().state() == RouteRunner.State.WAITING) {
                // The second reload fires on the 20th waiting tick. The pre-increment makes this
                // happen exactly once.
                if (++stopTicks == 20) {
                    reload = true;
                    waiting = true;
                }
            }
            // Both reload triggers end up here. The new host is built from the old host's save,
            // progress, speed and place.
            if (reload) {
                host = new GhostHost(level, vehicleId, driverId, "Scheduled unseen",
                        List.of(driverId), BlockPos.ZERO, plantNbt, new double[] {2, 2, 1, 3},
                        CargoSnapshot.unavailable(0), host.save(), host.progress(), host.speed(),
                        host.place());
            }
            // The schedule ends with the route paused for a reason containing "completed". reloads
            // becomes nonzero only here, so it marks that this point was reached.
            if (host.route().state() == RouteRunner.State.PAUSED
                    && host.route().runner().reason().contains("completed")) {
                reloads = 1;
                break;
            }
        }

        // The message dumps runner mode, target node, current pathway and command, so a failure
        // shows where continuity broke.
        helper.assertTrue(driving && crossed && waiting && reloads != 0,
                "scheduled network continuity failed: moving=" + driving + " crossed=" + crossed
                        + " wait=" + waiting + " state=" + host.route().state() + " reason="
                        + host.route().runner().reason() + " s=" + host.progress()
                        + " v=" + host.speed() + " x=" + host.place().x()
                        + " mode=" + host.route().runner().mode()
                        + " target=" + host.route().runner().nextStopNode()
                        + " line=" + host.route().pathwayId()
                        + " expected=" + outbound.id()
                        + " command=" + host.route().command());
        // As in the single-stop test, a wait that restarted after the mid-wait reload would push
        // the count past the window.
        helper.assertTrue(stopTicks >= 40 && stopTicks < 50, "scheduled wait restarted after load: " + stopTicks);
        host.route().removed(level);
        PathwayStore.get(level).remove(inbound.id());
        PathwayStore.get(level).remove(outbound.id());
        helper.succeed();
    }
}
