/*
 * Checks that route obstacle sensing ignores hostile mobs while pets, passive animals, villagers,
 * iron golems, players and solid blocks still register. It also checks that unseen-route return
 * clearance follows the same split. Each test lays a stone road along z 11 to 13, spawns AI-less
 * entities at chosen x positions on row z 12, and then runs RouteSensors.sweep or reflectively
 * calls UnseenRoutes.blockedAt on a hand-built Vehicle. Spawned entities are discarded in finally
 * blocks, so each loop iteration senses only its own entity next to the fixed ones.
 */
package com.alsator.gametest;

import com.alsator.surveyor.UnseenRoutes;
import com.alsator.surveyor.core.PathSpline;
import com.alsator.surveyor.core.Pathway;
import com.alsator.surveyor.core.RigidMove;
import com.alsator.vccmk4.route.RouteSensors;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Hostile mobs don't stop route motion; pets, animals, villagers and players still do. */
@GameTestHolder("create_stats")
@PrefixGameTestTemplate(false)
public final class RouteMobGameTest {
    private RouteMobGameTest() {}

    /**
     * All checks run synchronously in the first tick, so a 20-tick timeout is enough.
     */
    @GameTest(template = "fe_bench", timeoutTicks = 20)
    public static void hostileSpeciesDoNotBlockTheDriver(GameTestHelper helper) {
        var spline = road(helper);
        for (EntityType<? extends LivingEntity> type : List.of(
                EntityType.ZOMBIE, EntityType.CREEPER, EntityType.SKELETON,
                EntityType.SPIDER, EntityType.SLIME, EntityType.ENDERMAN)) {
            LivingEntity mob = spawn(helper, type, 10);
            try {
                // A non-finite distance means the sweep hit nothing, which is what a lone hostile
                // on the road must produce.
                helper.assertTrue(!Double.isFinite(sweep(helper, spline).distance()),
                    "hostile still makes the route brake: " + mob.getName().getString());
            } finally {
                // Discarding each mob before the next iteration keeps the sweep seeing one species
                // at a time.
                mob.discard();
            }
        }
        helper.succeed();
    }

    @GameTest(template = "fe_bench", timeoutTicks = 20)
    public static void petsAnimalsVillagersAndPlayersStillBlockTheDriver(GameTestHelper helper) {
        var spline = road(helper);
        for (EntityType<? extends LivingEntity> type : List.of(
                EntityType.CAT, EntityType.WOLF, EntityType.FOX,
                EntityType.COW, EntityType.VILLAGER, EntityType.IRON_GOLEM)) {
            LivingEntity mob = spawn(helper, type, 10);
            try {
                helper.assertTrue(Double.isFinite(sweep(helper, spline).distance()),
                    "protected creature disappeared from the obstacle sweep: " + mob.getName().getString());
                if (mob instanceof Wolf wolf) {
                    // Setting persistent anger time makes the wolf hostile toward players. It must
                    // still count as protected, so protection cannot depend on the wolf's anger.
                    wolf.setRemainingPersistentAngerTime(200);
                    helper.assertTrue(Double.isFinite(sweep(helper, spline).distance()),
                        "an angry wolf must still be protected");
                }
            } finally {
                mob.discard();
            }
        }
        // A fake player with a random profile stands at the same x=10 spot as the mobs, and the
        // hit must be flagged as a player.
        FakePlayer player = FakePlayerFactory.get(helper.getLevel(),
            new GameProfile(UUID.randomUUID(), "Road pedestrian"));
        BlockPos absolute = helper.absolutePos(new BlockPos(10, 1, 12));
        player.setPos(absolute.getX() + 0.5, absolute.getY(), absolute.getZ() + 0.5);
        helper.getLevel().addFreshEntity(player);
        try {
            RouteSensors.Obstacle hit = sweep(helper, spline);
            helper.assertTrue(Double.isFinite(hit.distance()) && hit.player(),
                "player lost emergency obstacle protection");
        } finally {
            player.discard();
        }
        helper.succeed();
    }

    @GameTest(template = "fe_bench", timeoutTicks = 20)
    public static void aCloserHostileCannotHideACatOrABlock(GameTestHelper helper) {
        var spline = road(helper);
        // Along a road that runs from x=2, the zombie at x=8 is closer than the cat at x=14. The
        // reported obstacle must still be the cat, by name.
        LivingEntity zombie = spawn(helper, EntityType.ZOMBIE, 8);
        LivingEntity cat = spawn(helper, EntityType.CAT, 14);
        try {
            RouteSensors.Obstacle hit = sweep(helper, spline);
            helper.assertTrue(hit.what().equals(cat.getName().getString()),
                "closer hostile hid the cat ahead: " + hit.what());
            cat.discard();
            // A solid block behind the ignored zombie must still show in the sweep.
            helper.setBlock(new BlockPos(14, 2, 11), Blocks.STONE);
            // The stone at (14, 2, 11) lies beyond the ignored zombie and at the road's edge, and
            // the sweep must flag it as a block hit.
            helper.assertTrue(sweep(helper, spline).block(),
                "ignoring a hostile must never hide a solid block behind it");
        } finally {
            cat.discard();
            zombie.discard();
        }
        helper.succeed();
    }

    @GameTest(template = "fe_bench", timeoutTicks = 20)
    public static void aHostileInTheReturnSpotDoesNotHoldUnseenTravel(GameTestHelper helper) throws Exception {
        road(helper);
        LivingEntity zombie = spawn(helper, EntityType.ZOMBIE, 10);
        try {
            Clearance clearance = returnClearance(helper);
            // A non-empty reason means the return spot is still rejected. A false road flag means
            // the driver does not wait on the hostile to move.
            helper.assertTrue(!clearance.reason().isEmpty(),
                "return must still reject an occupied assembly footprint");
            helper.assertTrue(!clearance.road(),
                "a hostile must not hold the unseen driver waiting for it to leave");
        } finally {
            zombie.discard();
        }
        helper.succeed();
    }

    @GameTest(template = "fe_bench", timeoutTicks = 20)
    public static void returnClearanceKeepsPetsProtectedInMixedGroups(GameTestHelper helper) throws Exception {
        road(helper);
        LivingEntity zombie = spawn(helper, EntityType.ZOMBIE, 10);
        // The zombie stays at x=10 throughout, while each pet in turn shares its spot. The
        // clearance must then wait on the road and name the pet first.
        for (EntityType<? extends LivingEntity> type : List.of(EntityType.CAT, EntityType.WOLF, EntityType.FOX)) {
            LivingEntity pet = spawn(helper, type, 10);
            try {
                Clearance clearance = returnClearance(helper);
                helper.assertTrue(clearance.road()
                        && clearance.reason().startsWith(pet.getName().getString()),
                    "return clearance hid a pet behind a hostile: " + clearance);
            } finally {
                pet.discard();
            }
        }
        zombie.discard();
        helper.succeed();
    }

    @GameTest(template = "fe_bench", timeoutTicks = 20)
    public static void aHostileAtTheTractorCannotHideAPetAtTheTrailer(GameTestHelper helper) throws Exception {
        road(helper);
        LivingEntity zombie = spawn(helper, EntityType.ZOMBIE, 10);
        // With the park centre at x 10.5, the tractor body spans x 8.5 to 12.5 and holds the
        // zombie. The trailer body spans 4.5 to 8.5 and holds the cat at 6.5.
        LivingEntity cat = spawn(helper, EntityType.CAT, 6);
        try {
            Clearance clearance = returnClearance(helper, true);
            helper.assertTrue(clearance.road()
                    && clearance.reason().startsWith(cat.getName().getString()),
                "an earlier hostile body obstruction hid the trailer's pet: " + clearance);
        } finally {
            cat.discard();
            zombie.discard();
        }
        helper.succeed();
    }

    /**
     * Stone fills x 1 to 22 at y 0. The spline runs between block centres at (2, 1, 12) and (22,
     * 1, 12), converted to absolute coordinates so it matches where entities are spawned.
     */
    private static PathSpline road(GameTestHelper helper) {
        for (int x = 1; x <= 22; x++)
            for (int z = 11; z <= 13; z++)
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
        BlockPos a = helper.absolutePos(new BlockPos(2, 1, 12));
        BlockPos b = helper.absolutePos(new BlockPos(22, 1, 12));
        return PathSpline.of(Pathway.create(UUID.randomUUID(), "Mob road", 3, UUID.randomUUID())
            .appendAll(List.of(
                new double[]{a.getX() + 0.5, a.getY(), a.getZ() + 0.5},
                new double[]{b.getX() + 0.5, b.getY(), b.getZ() + 0.5})));
    }

    private static LivingEntity spawn(GameTestHelper helper,
                                      EntityType<? extends LivingEntity> type, int x) {
        // EntityType.create can return null, so this fails loudly instead of passing a null into
        // the sweep.
        LivingEntity entity = type.create(helper.getLevel());
        if (entity == null) throw new IllegalStateException("could not create " + type);
        // With AI disabled, mobs stay on their block centres for the synchronous checks.
        if (entity instanceof Mob mob) mob.setNoAi(true);
        BlockPos absolute = helper.absolutePos(new BlockPos(x, 1, 12));
        entity.setPos(absolute.getX() + 0.5, absolute.getY(), absolute.getZ() + 0.5);
        helper.getLevel().addFreshEntity(entity);
        return entity;
    }

    /**
     * Every test uses the same fixed sweep arguments and empty lists, so results differ only by
     * the entities and blocks placed.
     */
    private static RouteSensors.Obstacle sweep(GameTestHelper helper, PathSpline spline) {
        return RouteSensors.sweep(helper.getLevel(), spline,
            0.0, 2.0, 1.5, 20.0, List.of(), List.of());
    }

    /**
     * Holds the two values read from blockedAt's private result type.
     */
    private record Clearance(String reason, boolean road) {}

    private static Clearance returnClearance(GameTestHelper helper) throws Exception {
        return returnClearance(helper, false);
    }

    private static Clearance returnClearance(GameTestHelper helper, boolean timelyLiveRotary)
            throws Exception {
        // Vehicle is a nested type of UnseenRoutes that is reached by its binary name. Renaming
        // it, or changing its UUID constructor, breaks these tests at run time rather than at
        // compile time.
        var loaded = Class.forName(UnseenRoutes.class.getName() + "$Vehicle");
        var constructor = loaded.getDeclaredConstructor(UUID.class);
        constructor.setAccessible(true);
        Object vehicle = constructor.newInstance(UUID.randomUUID());
        BlockPos centre = helper.absolutePos(new BlockPos(10, 1, 12));
        double centerX = centre.getX() + 0.5;
        double floor = centre.getY();
        double centerZ = centre.getZ() + 0.5;

        // Park a tractor on the return spot and, with the flag set, a trailer behind it.
        UUID tractor = UUID.randomUUID();
        UUID trailer = UUID.randomUUID();
        // The chain and moving set hold the tractor alone, or the tractor and the trailer when the
        // flag is set.
        field(loaded, vehicle, "chain", timelyLiveRotary ? List.of(tractor, trailer) : List.of(tractor));
        field(loaded, vehicle, "moving", timelyLiveRotary
            ? Set.of(tractor, trailer)
            : Set.of(tractor));
        // Each box is laid out as min x, y, z then max x, y, z. The tractor box is 4 by 3 by 3
        // blocks centred on the park spot, and the trailer box extends from 6 to 2 blocks behind
        // the centre on x.
        double[] body = {centerX - 2.0, floor, centerZ - 1.5, centerX + 2.0, floor + 3.0, centerZ + 1.5};
        double[] bodyBehindTractor = {centerX - 6.0, floor, centerZ - 1.5, centerX - 2.0, floor + 3.0, centerZ + 1.5};
        field(loaded, vehicle, "chainBounds", timelyLiveRotary ? List.of(body, bodyBehindTractor) : List.of(body));
        // The rear value of 6.0 equals the distance from the centre to the far edge of the trailer
        // box.
        if (timelyLiveRotary) field(loaded, vehicle, "rear", 6.0);
        field(loaded, vehicle, "parkX", centerX);
        field(loaded, vehicle, "parkY", floor);
        field(loaded, vehicle, "parkZ", centerZ);
        field(loaded, vehicle, "parkHeading", Math.PI / 2);

        // blockedAt is static, which is why it is invoked with a null target. It is called with
        // RigidMove.NONE, so the clearance is checked where the vehicle is parked.
        Method blockedAt = UnseenRoutes.class.getDeclaredMethod(
            "blockedAt", ServerLevel.class, loaded, RigidMove.class);
        blockedAt.setAccessible(true);
        Object result = blockedAt.invoke(null, helper.getLevel(), vehicle, RigidMove.NONE);
        // The accessors are looked up on the result's runtime class and made accessible, because
        // its type is not visible from here.
        Method reason = result.getClass().getDeclaredMethod("reason");
        reason.setAccessible(true);
        Method road = result.getClass().getDeclaredMethod("road");
        road.setAccessible(true);
        return new Clearance((String) reason.invoke(result), (Boolean) road.invoke(result));
    }

    /**
     * The field is set by its declared name on the nested class, so a missing or renamed field
     * throws and fails the test.
     */
    private static void field(Class<?> loaded, Object target, String name, Object value)
            throws Exception {
        var field = loaded.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
