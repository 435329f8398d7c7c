/*
 * Tests a Storm Coil governed by a security panel's household through a scripted sequence. The
 * coil is linked, given Away rules that arc only at strangers, stood down, and re-enabled with a
 * rule set whose only player rule applies in Lockdown; then a lockdown is raised. A per-tick
 * callback feeds power, heals both players and sorts each new arc by the target name in the coil's
 * reading into stranger, member or other counts. Each step resets these counts after its change,
 * and the following step checks them. PvP is switched on for the run and restored in the last
 * step.
 */
package com.alsator.gametest;

import com.alsator.block.StormCoilBlock;
import com.alsator.blockentity.StormCoilBE;
import com.alsator.registry.ModBlocks;
import com.alsator.security.SecurityIdentity;
import com.alsator.security.SecurityMode;
import com.alsator.stormcoil.CoilRules;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Storm Coil governed by the household it is linked to: whom it strikes in
 * Away, that it holds when stood down, and whom it strikes in a lockdown.
 */
@GameTestHolder("create_stats")
@PrefixGameTestTemplate(false)
public final class StormCoilSecurityGameTest {
    private static final Logger LOG = LoggerFactory.getLogger("create_stats/gametest");

    private StormCoilSecurityGameTest() {}

    private static final String STRANGER = "coil_stranger";

    private static final String MEMBER = "coil_member";

    /**
     * Builds a fake player through SecurityIntegrityGameTest.fake, puts it in Survival at the
     * given world position and adds it to the level; package-visible so other tests can share it.
     */
    static ServerPlayer survivor(GameTestHelper helper, String who, Vec3 pos) {
        var level = helper.getLevel();
        var player = SecurityIntegrityGameTest.fake(level, who);
        player.setGameMode(GameType.SURVIVAL);
        player.moveTo(pos.x, pos.y, pos.z, 0, 0);
        level.addNewPlayer(player);
        return player;
    }

    private static Runnable guarded(Runnable step, Runnable cleanup) {
        return () -> {
            try {
                step.run();
            } catch (RuntimeException e) {
                cleanup.run();
                throw e;
            }
        };
    }

    @GameTest(template = "fe_bench", timeoutTicks = 1100)
    public static void governedCoilFollowsTheHouse(GameTestHelper helper) {
        var level = helper.getLevel();
        // PvP is switched on for the test and restored at the end
        var pvp = level.getServer().isPvpAllowed();
        level.getServer().setPvpAllowed(true);
        var stand = new BlockPos(2, 1, 4);
        var fake = SecurityIntegrityGameTest.fake(level, "coil_sec_owner");
        var panel = SecurityIntegrityGameTest.panel(helper, stand, fake);
        var coilPos = new BlockPos(10, 1, 10);
        helper.setBlock(coilPos, ModBlocks.STORM_COIL.get().defaultBlockState()
            .setValue(StormCoilBlock.FACING, Direction.NORTH));
        var coil = (StormCoilBE) helper.getBlockEntity(coilPos);
        var coilAt = helper.absolutePos(coilPos);
        var household = panel.household();
        // the coil's security endpoint
        var coilEndpoint = SecurityIdentity.at(level, coilAt);
        // each tick: feed panel and coil, keep both players alive, count arcs by target
        ServerPlayer[] players = new ServerPlayer[2];
        // Slot 0 counts arcs at the stranger, slot 1 at the member, slot 2 at any other or unnamed
        // target.
        final int[] arcs = {0, 0, 0}; // stranger, member, anyone else
        final long[] lastZap = {Long.MIN_VALUE};
        helper.onEachTick(() -> {
            SecurityIntegrityGameTest.feed(helper, stand);
            // Offers 50,000 to the coil's port 0 every tick.
            coil.portFor(0).receiveEnergy(50_000, false);
            for (var player : players) {
                if (player != null) {
                    // A full heal and extinguishing every tick keep both players alive through
                    // repeated strikes.
                    player.setHealth(player.getMaxHealth());
                    player.clearFire();
                }
            }
            if (coil.lastZap() != lastZap[0]) {
                lastZap[0] = coil.lastZap();
                if (lastZap[0] != Long.MIN_VALUE) {
                    var struck = coil.coilReading().lastArc();
                    // Compares the arc target with the names the players were created with; a null
                    // target fails both equals calls and lands in slot 2.
                    arcs[STRANGER.equals(struck) ? 0 : MEMBER.equals(struck) ? 1 : 2]++;
                    LOG.info("[COIL-SEC-GT] t={} arc at {} | stranger {} member {} other {} | {} {}",
                        helper.getTick(), struck, arcs[0], arcs[1], arcs[2],
                        coil.houseState(), coil.securityStatus());
                }
            }
        });
        // Used as the rule for every house state; the Away grid only switches its strangers flag
        // on for AWAY and AWAY_PLUS.
        var away = new CoilRules.Rule(true, false, false, 0);
        Runnable cleanup = () -> {
            household.clearLockdown();
            for (var player : players) {
                if (player != null) {
                    level.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
                }
            }
            level.getServer().setPvpAllowed(pvp);
        };
        helper.startSequence()
            .thenIdle(40)
            .thenExecute(guarded(() -> {
                // Stranger stands 4 blocks north of the coil, member 3 blocks south, each at the
                // bottom centre of its block.
                players[0] = survivor(helper, STRANGER, Vec3.atBottomCenterOf(helper.absolutePos(coilPos.north(4))));
                players[1] = survivor(helper, MEMBER, Vec3.atBottomCenterOf(helper.absolutePos(coilPos.south(3))));
                // the member joins the roster at level 2
                household.roster().add(players[1].getUUID(), MEMBER);
                household.roster().setLevel(players[1].getUUID(), 2);
                panel.link(coilAt, fake);
                helper.assertTrue(panel.linkedFixtures().contains(coilAt), "setup: linked by hand");
            }, cleanup))
            .thenIdle(180)
            .thenExecute(guarded(() -> {
                // The 180 idle ticks give the coil time to take its panel before this check.
                helper.assertTrue(coil.governed() && household.id().equals(coil.governingHousehold()),
                    "the hand-linked coil never took its panel (SEC-07's offer)");
                // in Away and Away+ the coil arcs at strangers
                household.setCoilRules(coilEndpoint, CoilRules.Grid.every(away)
                    .with(CoilRules.HouseState.AWAY, away.withStrangers(true))
                    .with(CoilRules.HouseState.AWAY_PLUS, away.withStrangers(true)));
                household.setMode(SecurityMode.AWAY);
                // the machine must see the new mode without waiting out the sweep
                coil.repoll();
                // Cleared here so the next check counts only arcs under the Away rules.
                arcs[0] = arcs[1] = arcs[2] = 0;
            }, cleanup))
            .thenIdle(180)
            .thenExecute(guarded(() -> {
                LOG.info("[COIL-SEC-GT] away: stranger {} member {}", arcs[0], arcs[1]);
                // Expects at least 3 stranger arcs in 180 ticks, 9 seconds.
                helper.assertTrue(arcs[0] >= 3, "in Away a coil set to arc at strangers struck the stranger "
                    + arcs[0] + " times in 9 s");
                helper.assertTrue(arcs[1] == 0, "in Away the coil arced at a member " + arcs[1]
                    + " times: no rule of this house names members");
                // stand the coil down at the panel
                household.setCoilOn(coilEndpoint, false);
                coil.repoll();
            }, cleanup))
            .thenIdle(5)
            .thenExecute(guarded(() -> {
                // Checked 5 ticks after standing down, once the coil has repolled.
                helper.assertTrue(coil.heldFromArcing(), "stood down at the panel, the coil does not say it is held");
                arcs[0] = arcs[1] = arcs[2] = 0;
            }, cleanup))
            .thenIdle(120)
            .thenExecute(guarded(() -> {
                helper.assertTrue(arcs[0] + arcs[1] + arcs[2] == 0,
                    "stood down, the coil still arced " + (arcs[0] + arcs[1]) + " times");
                household.setCoilOn(coilEndpoint, true);
                // Away now uses the base rule with strangers off, and only LOCKDOWN differs, so no
                // player should be struck until the lockdown is raised.
                household.setCoilRules(coilEndpoint, CoilRules.Grid.every(away)
                    .with(CoilRules.HouseState.LOCKDOWN, new CoilRules.Rule(true, false, true, 3)));
                coil.repoll();
            }, cleanup))
            .thenIdle(5)
            .thenExecute(() -> {
                // Reset 5 ticks after the rule change, so arcs from that gap are not counted.
                arcs[0] = arcs[1] = arcs[2] = 0;
            })
            .thenIdle(120)
            .thenExecute(guarded(() -> {
                helper.assertTrue(arcs[0] + arcs[1] == 0, "in Away with no player rule the coil arced at a player "
                    + (arcs[0] + arcs[1]) + " times");
                // The lockdown is stamped with the current game time.
                household.raiseLockdown(level.getGameTime(), "test intruder");
                coil.repoll();
            }, cleanup))
            .thenIdle(160)
            .thenExecute(guarded(() -> {
                LOG.info("[COIL-SEC-GT] lockdown: stranger {} member {}", arcs[0], arcs[1]);
                // Only the member count is required here; the stranger count is just reported.
                helper.assertTrue(arcs[1] >= 1, "in a Lockdown that arcs at members below 3 the member at 2 was "
                    + "never struck (stranger " + arcs[0] + ")");
                helper.assertTrue(coil.houseState() == CoilRules.HouseState.LOCKDOWN, "the coil never read the lockdown");
                // Cleanup also runs when any step's assertion fails: lockdown cleared, players
                // removed, PvP restored to its captured value.
                cleanup.run();
            }, cleanup))
            .thenSucceed();
    }
}
