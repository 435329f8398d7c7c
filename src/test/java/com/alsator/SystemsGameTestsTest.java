package com.alsator;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.gametest.BlockGuardGameTest;
import com.alsator.gametest.ConsoleGuardGameTest;
import com.alsator.gametest.InventoryDisplayGameTest;
import com.alsator.gametest.PduCabinetGameTest;
import com.alsator.gametest.ReserveBandGameTest;
import com.alsator.gametest.RouteMobGameTest;
import com.alsator.gametest.RouteReturnGameTest;
import com.alsator.gametest.SecurityIntegrityGameTest;
import com.alsator.gametest.SecurityRelayGameTest;
import com.alsator.gametest.SparkCrownBoardGameTest;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.gametest.framework.GameTestRegistry;
import net.minecraft.gametest.framework.GameTestTicker;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The mod's own GameTests, grouped by job, started as a bench run
 * (-Dcreate_stats.bench: CouplerBench gives its fixture blocks energy and registers the coupler
 * tests itself; the others are registered as NeoForge does for a @GameTestHolder). Each test is
 * ticked by CouplerBench.BenchTicker on the server tick and must succeed within its timeout.
 */
class SystemsGameTestsTest {

    private static standin.Loader.Report report;
    private static int slot;

    @BeforeAll
    static void startBench() {
        System.setProperty("create_stats.bench", "true");
        report = standin.Loader.start(false);
        for (Class<?> holder : new Class<?>[] { BlockGuardGameTest.class, ConsoleGuardGameTest.class, InventoryDisplayGameTest.class, PduCabinetGameTest.class,
                ReserveBandGameTest.class, RouteMobGameTest.class, RouteReturnGameTest.class, SecurityIntegrityGameTest.class,
                SecurityRelayGameTest.class, SparkCrownBoardGameTest.class }) {
            assertTrue(report.gameTests.stream().anyMatch(line -> line.startsWith(holder.getName() + " ")), report.gameTests.toString());
            GameTestRegistry.register(holder);
        }
    }

    @Test
    void aFailingPduLeavesTheWorldAndHealthyBlocksAreTickedThroughTheGuard() {
        passes("blockguardgametest.afailingpduleavesanddropsitsitem");
        passes("blockguardgametest.ahealthysparkcrownstaysandistickedthroughtheguard");
    }

    @Test
    void disarmAndTheDestroyCommandRemoveConsoles() {
        passes("consoleguardgametest.disarmremovesanaerialonitsfirsttick");
        passes("consoleguardgametest.destroyfromtheserverconsoleremoveseveryloadedconsole");
    }

    @Test
    void theBenchSinkTakesWhatABoltedPushingCouplerPumps() {
        passes("couplergametest.boltedpushpumpsaplainsink");
    }

    @Test
    void anExportingCouplerOnAnActiveAutoLeg() {
        passes("couplerboardgametest.anexportingcoupleronanactiveautoleg");
    }

    @Test
    void anInventoryDisplayWatchesAVaultFilledAndDrainedByHoppers() {
        passes("inventorydisplaygametest.avaultfilledanddrained");
    }

    @Test
    void aSneakingThrowOfTheCouplersLeverSwitchesItOffAndAPlainOneBringsItBack() {
        passes("couplergametest.offmovesnothingandcomesback");
    }

    @Test
    void pduCabinetReadoutsBreakersAndSavedControls() {
        passes("pducabinetgametest.realpowerreadoutsbreakersandsavedcontrols");
        passes("pducabinetgametest.revealedscreenandswunglatchkeeptheirownclicks");
    }

    @Test
    void aLampsReserveBandIsTenMinutesOfIt() {
        passes("reservebandgametest.alampsbandistenminutesofit");
    }

    @Test
    void routeDriversPastMobsAndUnseenInOtherDimensions() {
        passes("routemobgametest.hostilespeciesdonotblockthedriver");
        passes("routereturngametest.unseendriverservesastopwithsavedcargowithoutaconsole");
        passes("routereturngametest.pausedunseenvehiclekeepsitsplacethroughaneditanddeletion");
        passes("routereturngametest.unseenfollowerkeepsitsgaptoapausedvehicle");
        passes("routereturngametest.unseenschedulecrossesajunctionandsurvivestworeloads");
    }

    @Test
    void securityPanelRefusesAStrangerAndItsRelaysDriveTheirBackFace() {
        passes("securityintegritygametest.sec01strangercardisrefused");
        passes("securityrelaygametest.relaydrivesitsbackfaceonly");
        passes("securityrelaygametest.relayfollowsfireandignoreswater");
    }

    @Test
    void theOwnersEveningOnAPduFedSparkCrown() {
        passes("sparkcrownboardgametest.theownersevening");
    }

    /** Runs one registered test function on its own plot, ticking the server as the host does, until it is done. */
    private static void passes(String name) {
        TestFunction function = GameTestRegistry.findTestFunction(name).orElseThrow(() -> new AssertionError("not registered: " + name));
        ServerLevel level = report.level;
        GameTestInfo info = new GameTestInfo(function, level, new BlockPos(1000 + 64 * slot++, 64, 1000));
        GameTestTicker.SINGLETON.add(info);
        BooleanSupplier time = () -> true;
        for (int tick = 0; tick <= function.maxTicks() + 2 && !info.isDone(); tick++) {
            report.server.tickServer(time);
        }
        assertTrue(info.isDone(), name + " never finished");
        assertNull(info.getError(), name);
    }
}
