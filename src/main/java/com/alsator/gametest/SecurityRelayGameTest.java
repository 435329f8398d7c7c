/*
 * Runs the security relay block end to end in a live level through NeoForge GameTests. Each test
 * builds a small rig with relay() and panelBeside(), and adds doors, sensors or a distribution
 * board through the shared SecurityIntegrityGameTest helpers. A per-tick callback from
 * helper.onEachTick keeps the blocks fed with energy, and startSequence() then runs timed idles
 * and checks against the relay's contact, output, reading and verdicts. State shared between the
 * tick callback and the sequence steps sits in one-element arrays, because lambdas may only
 * capture effectively final locals. Each test idles long enough for relay and panel to link before
 * configure() is called with the relay's current revision.
 */
package com.alsator.gametest;

import com.alsator.block.HomeSecurityPanelBlock;
import com.alsator.block.PowerConnectorBlock;
import com.alsator.block.PoweredDoorBlock;
import com.alsator.block.SecurityRelayBlock;
import com.alsator.blockentity.HomeSecurityPanelBE;
import com.alsator.blockentity.PowerConnectorBE;
import com.alsator.blockentity.PowerDistributionUnitBE;
import com.alsator.blockentity.PoweredDoorBE;
import com.alsator.blockentity.SecurityRelayBE;
import com.alsator.blockentity.SecuritySensorBE;
import com.alsator.network.SecurityRelayActionPacket;
import com.alsator.network.SecuritySyncPacket;
import com.alsator.power.FeLock;
import com.alsator.power.FeWireTerminal;
import com.alsator.power.PduMode;
import com.alsator.power.SecurityDevice;
import com.alsator.power.WireTier;
import com.alsator.registry.ModBlocks;
import com.alsator.security.HazardWatch;
import com.alsator.security.SecurityEndpoint;
import com.alsator.security.SecurityHousehold;
import com.alsator.security.SecurityIdentity;
import com.alsator.security.SecurityMode;
import com.alsator.security.SecurityRole;
import com.alsator.security.SecuritySegment;
import com.alsator.security.SensorKind;
import com.alsator.security.Truth;
import com.alsator.security.relay.RelayBehavior;
import com.alsator.security.relay.RelayCondition;
import com.alsator.security.relay.RelayConditions;
import com.alsator.security.relay.RelayConfig;
import com.alsator.security.relay.RelayContact;
import com.alsator.security.relay.RelayRules;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.RedstoneSide;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The redstone relay block, end to end, in game: the post that drives the line
 * behind it with what its panel says is happening.
 * <p>
 * What this proves.
 * <ul>
 *   <li><b>It drives its back face only.</b> Dust behind the post reads
 *       {@code 15}, dust in front of the faceplate reads {@code 0}, in every
 *       heading. A lamp directly behind the post lights; a lamp behind a
 *       <i>wall</i> behind the post does not.</li>
 *   <li><b>A relay holds.</b> Out of power it drives nothing while the
 *       household keeps the incident; power back, it drives again; a reload
 *       keeps the hold, and so does the loss of its panel, which also refuses
 *       a reset.</li>
 *   <li><b>Pulse is one pulse.</b> A refusal from before the relay was set does
 *       not replay, a next refusal is one pulse of N ticks, and a reload after
 *       the pulse does not relight it.</li>
 *   <li><b>Relay to door</b>, including the pair: a door broken out of the wall
 *       is held as a breach, a relay broken and put back takes over its record,
 *       and a second leaf broken out is a breach of its doorway.</li>
 *   <li><b>Rights</b>: a member or a stranger may not retune a relay, a stranger
 *       may not reset it, a promoted member may retune it, and an edit drawn
 *       before the last one landed is stale.</li>
 *   <li><b>The identity rule</b>: a relay placed by someone else against the
 *       owner's panel is a candidate that drives <i>nothing</i>, even on a
 *       standing lockdown; the owner accepts it and it joins and is driven.</li>
 *   <li><b>Hazards</b>: a relay following fire goes high on a lit campfire and
 *       drops when it is gone, a relay following water does not move.</li>
 *   <li><b>Under the board</b>: fed through an AUTO leg of a Power Distribution
 *       Unit, a relay runs, obeys a managed lock and recovers when its wire is
 *       restored.</li>
 * </ul>
 * Relays and panels are kept fed through {@code SecurityIntegrityGameTest.feed}.
 */
@GameTestHolder("create_stats")
@PrefixGameTestTemplate(false)
public final class SecurityRelayGameTest {

    /**
     * One logger under a fixed name. trace() and the fire test's diagnostic lines write to it;
     * nothing in the tests reads it back, so it only helps when a run fails.
     */
    private static final Logger LOG = LoggerFactory.getLogger("create_stats/gametest");

    /**
     * Only static tests and rig helpers live here, so the class is never instantiated.
     */
    private SecurityRelayGameTest() {
    }

    /**
     * Logs one line with the relay's state for the current tick, tagged with `where` so runs of
     * different tests can be told apart. When a household is passed, it adds what that household
     * knows: enrollments, relay count and its own reading of this relay's record. It asserts
     * nothing and is called from tick callbacks every 10 or 20 ticks.
     */
    static void trace(String where, GameTestHelper helper, SecurityRelayBE relay,
                      @Nullable SecurityHousehold seen) {
        // The governing panel is printed as a relative position plus whatever block entity now
        // stands there, or "none". The removed flag shows whether the reference being traced is a
        // block entity that has since been replaced.
        StringBuilder sb = new StringBuilder("[RELAY-GT] ").append(where)
                .append(" t=").append(helper.getTick())
                .append(" contact=").append(relay.contact())
                .append(" powered=").append(relay.powered())
                .append(" out=").append(relay.output())
                .append(" cond=").append(relay.config().conditionId())
                .append(" beh=").append(relay.config().behavior())
                .append(" pend=").append(relay.pending())
                .append(" read=").append(relay.readingDetail())
                .append(" rev=").append(relay.revision())
                .append(" gov=").append(relay.governingPanel() == null ? "none"
                        : (helper.relativePos(relay.governingPanel()) + "=" + helper.getLevel().getBlockEntity(relay.governingPanel())))
                .append(" removed=").append(relay.isRemoved());
        // The hold test passes null here, so only the relay's own fields are logged.
        if (seen != null) {
            sb.append(" | enrolled=").append(seen.enrollments()).append(" relays=").append(seen.relays().size());
            // Both the relay id and the household's record for it must exist before the record's
            // reading is printed; a relay that has not joined yet has neither.
            if (relay.relayId() != null && seen.relay(relay.relayId()) != null) {
                sb.append(" sub.read=").append(seen.relay(relay.relayId()).reading());
            }
        }
        // Logged at info level so it appears in a normal test run without extra configuration.
        LOG.info(sb.toString());
    }

    // --- the rig ---------------------------------------------------------------------------

    /** A relay on the floor, its face toward {@code facing}. */
    static SecurityRelayBE relay(GameTestHelper helper, BlockPos pos, Direction facing, FakePlayer player) {
        // A stone floor goes under the post before the relay itself is placed.
        helper.setBlock(pos.below(), Blocks.STONE);
        // FACING fixes which side is the faceplate. The tests treat facing.getOpposite() as the
        // back, the side that carries the output.
        helper.setBlock(pos, ModBlocks.SECURITY_RELAY.get().defaultBlockState()
                .setValue(SecurityRelayBlock.FACING, facing));
        // The cast assumes the relay block created its own block entity; anything else throws
        // ClassCastException and fails the test.
        SecurityRelayBE be = (SecurityRelayBE) helper.getBlockEntity(pos);
        // The placer is what decides whether the relay links or waits as a candidate.
        // candidateDrivesNothingUntilAccepted passes a player other than the panel's owner here.
        be.setPlacer(player);
        return be;
    }

    /** A claimed, configured panel next to the relay on its {@code from} side, backed by stone. */
    static HomeSecurityPanelBE panelBeside(GameTestHelper helper, BlockPos relayPos, Direction from, FakePlayer player) {
        // Along `from` the rig reads relay, panel, stone: the panel sits one step from the relay
        // and the stone one step beyond it.
        BlockPos panelPos = relayPos.relative(from);
        helper.setBlock(panelPos.relative(from), Blocks.STONE);
        helper.setBlock(panelPos, ModBlocks.HOME_SECURITY_PANEL.get().defaultBlockState()
                .setValue(HomeSecurityPanelBlock.FACING, from));
        HomeSecurityPanelBE panel = (HomeSecurityPanelBE) helper.getBlockEntity(panelPos);
        // claim() makes `player` the owner, which is why a relay placed by the same player links
        // without an accept step. household() is only used after the claim.
        panel.claim(player);
        // Marks the household as configured directly, so the test does not have to go through any
        // setup flow on the panel.
        panel.household().setConfigured(true);
        return panel;
    }

    /**
     * Builds a FOLLOW config on the given condition with fixed values for the other slots. The
     * last slot, which the breach tests fill with a door's anchor, is left null.
     */
    static RelayConfig follow(RelayCondition condition) {
        return new RelayConfig(condition.id(), RelayBehavior.FOLLOW, 10, "home", null);
    }

    /** The power the dust at {@code rel} shows, or {@code -1} if it is air or anything else. */
    static int dustPower(GameTestHelper helper, BlockPos rel) {
        // `rel` is relative to the test structure, so it is converted before asking the level,
        // which takes absolute positions.
        BlockState state = helper.getLevel().getBlockState(helper.absolutePos(rel));
        // Returning -1 for anything that is not dust keeps a missing or popped-off wire apart from
        // dust that is present at power 0.
        return state.is(Blocks.REDSTONE_WIRE) ? state.getValue(RedStoneWireBlock.POWER) : -1;
    }

    // --- 1. the face ----------------------------------------------------------------------

    /**
     * It drives the line behind it and nothing else - in all four headings, so the
     * proof holds for how the relay was placed and not for the one it was tested at.
     */
    @GameTest(template = "fe_bench", timeoutTicks = 400)
    public static void relayDrivesItsBackFaceOnly(GameTestHelper helper) {
        // One fake owner places all six relays and claims all six panels, so every relay links as
        // the owner's own.
        ServerLevel level = helper.getLevel();
        // Every test gets its players from SecurityIntegrityGameTest.fake, each under a distinct
        // name.
        FakePlayer player = SecurityIntegrityGameTest.fake(level, "relay_face_owner");

        // headings[i] goes with posts[i]. The posts are 8 blocks apart on both axes, so one rig's
        // dust, panel and backing stone never touch another's.
        Direction[] headings = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};
        BlockPos[] posts = {new BlockPos(4, 1, 4), new BlockPos(12, 1, 4),
                new BlockPos(4, 1, 12), new BlockPos(12, 1, 12)};
        // The arrays carry the relays and panels from the build loop into the sequence lambdas.
        SecurityRelayBE[] relays = new SecurityRelayBE[4];
        HomeSecurityPanelBE[] panels = new HomeSecurityPanelBE[4];

        // Builds one rig per heading, so a relay that drove a fixed world side would fail in three
        // of the four.
        for (int i = 0; i < 4; i++) {
            Direction heading = headings[i];
            BlockPos pos = posts[i];

            // Dust behind the post and dust in front of the faceplate.
            BlockPos back = pos.relative(heading.getOpposite());
            // Redstone wire needs a block under it to stay in place, so each dust line gets a
            // stone floor first.
            helper.setBlock(back.below(), Blocks.STONE);
            helper.setBlock(back, Blocks.REDSTONE_WIRE);
            // The front dust sits one step in the facing direction, right against the faceplate.
            BlockPos front = pos.relative(heading);
            helper.setBlock(front.below(), Blocks.STONE);
            helper.setBlock(front, Blocks.REDSTONE_WIRE);

            // The relay is placed with its face toward `heading`, which puts the back dust at
            // heading.getOpposite().
            relays[i] = relay(helper, pos, heading, player);
            // The panel stands off at right angles, clear of both dust lines.
            panels[i] = panelBeside(helper, pos, heading.getClockWise(), player);
        }

        // A lamp directly behind the post.
        BlockPos lampE = new BlockPos(20, 1, 4);
        // The post faces NORTH, so its back is south. For lampE at (20,1,4) the lamp lands at
        // (20,1,5), directly against the output side.
        BlockPos lampRel = lampE.south();
        // A lamp needs no floor, so none is placed.
        helper.setBlock(lampRel, Blocks.REDSTONE_LAMP);
        // The panel goes on the EAST side, off the north–south line through the lamp.
        SecurityRelayBE east = relay(helper, lampE, Direction.NORTH, player);
        panelBeside(helper, lampE, Direction.EAST, player);

        // A lamp behind a stone block behind the post: a weak source must not reach it.
        BlockPos farE = new BlockPos(20, 1, 12);
        // With stone at (20,1,13) and the lamp at (20,1,14), the lamp can only light if the stone
        // is strongly powered. A weakly powered block does not pass power to a lamp beside it.
        helper.setBlock(farE.south(), Blocks.STONE);
        helper.setBlock(farE.south(2), Blocks.REDSTONE_LAMP);
        // This relay is also configured in the first step, so the unlit lamp cannot be put down to
        // an idle relay.
        SecurityRelayBE farEast = relay(helper, farE, Direction.NORTH, player);
        panelBeside(helper, farE, Direction.EAST, player);

        // Keep every relay and panel fed.
        helper.onEachTick(() -> {
            // Feeds each relay and the panel on its clockwise side, matching where panelBeside
            // placed it.
            for (int i = 0; i < 4; i++) {
                SecurityIntegrityGameTest.feed(helper, posts[i]);
                SecurityIntegrityGameTest.feed(helper, posts[i].relative(headings[i].getClockWise()));
            }
            // The two lamp rigs put their panels on the EAST side, so that is where their feed
            // goes.
            SecurityIntegrityGameTest.feed(helper, lampE);
            SecurityIntegrityGameTest.feed(helper, lampE.relative(Direction.EAST));
            SecurityIntegrityGameTest.feed(helper, farE);
            SecurityIntegrityGameTest.feed(helper, farE.relative(Direction.EAST));
        });

        // The 90-tick idle gives every relay and panel time to find each other before the setup
        // checks.
        helper.startSequence()
                .thenIdle(90)
                .thenExecute(() -> {
                    // All six relays are set up, including the two lamp rigs, so that both lamp
                    // checks watch a relay that is actually driving.
                    for (SecurityRelayBE relay : new SecurityRelayBE[]
                            {relays[0], relays[1], relays[2], relays[3], east, farEast}) {
                        // The assert expects LINKED with no accept step, because relay and panel
                        // share one owner.
                        helper.assertTrue(relay.contact() == RelayContact.LINKED,
                                "setup: a relay placed by the owner beside the owner's panel joins at once, was "
                                        + relay.contact());
                        // Give it something that is true to follow: Household mode, at Home.
                        helper.assertTrue(relay.configure(player, follow(RelayConditions.MODE),
                                        relay.revision()).applied(),
                                "setup: the owner sets it to follow Household mode = Home");
                    }
                })
                .thenIdle(20)
                .thenExecute(() -> {
                    // The 20-tick idle lets the new config take effect and the dust update before
                    // anything is read.
                    for (int i = 0; i < 4; i++) {
                        Direction heading = headings[i];
                        SecurityRelayBE relay = relays[i];

                        // Checked first, so that a dust failure below cannot be blamed on a relay
                        // that was not driving at all.
                        helper.assertTrue(relay.output() == 15,
                                heading + ": the relay should be driving 15");

                        // 15 here means the relay's output reaches the dust behind it at full
                        // strength.
                        int back = dustPower(helper, posts[i].relative(heading.getOpposite()));
                        helper.assertTrue(back == 15,
                                heading + ": the dust behind the post should read 15, read " + back);
                        // Front dust at 0, rather than -1, also proves the wire is still standing.
                        int front = dustPower(helper, posts[i].relative(heading));
                        helper.assertTrue(front == 0,
                                heading + ": the dust in front of the faceplate must read 0");

                        // The dust behind must connect toward the post.
                        var behind = level.getBlockState(helper.absolutePos(posts[i].relative(heading.getOpposite())));
                        // The dust behind the post sits at post.relative(opposite), so its side
                        // toward the post is `heading`. For a NORTH post the dust is south of it
                        // and its north side must not be NONE.
                        helper.assertTrue(behind.getValue(RedStoneWireBlock.PROPERTY_BY_DIRECTION.get(heading))
                                        != RedstoneSide.NONE,
                                heading + ": the dust behind must bend toward the output post");
                    }

                    // The lamp is read straight from its block state, so the check does not depend
                    // on any lamp helper.
                    helper.assertTrue(level.getBlockState(helper.absolutePos(lampRel))
                                    .getValue(RedstoneLampBlock.LIT),
                            "a lamp directly behind the post lights");
                    // The far lamp is read at farE.south(2), two steps behind the post with stone
                    // between.
                    helper.assertFalse(level.getBlockState(helper.absolutePos(farE.south(2)))
                                    .getValue(RedstoneLampBlock.LIT),
                            "a weak source must not power through the wall behind it");
                })
                .thenSucceed();
    }

    // --- 2. outage, return, reload --------------------------------------------------------

    /**
     * A relay keeps a held incident through a power outage, a reload and the loss
     * of its panel, and drives it again as soon as it has power.
     */
    @GameTest(template = "fe_bench", timeoutTicks = 900)
    public static void relayHoldsThroughOutageAndReload(GameTestHelper helper) {
        // One fake player owns both the relay and the panel here.
        ServerLevel level = helper.getLevel();
        FakePlayer player = SecurityIntegrityGameTest.fake(level, "relay_hold_owner");
        BlockPos relayPos = new BlockPos(6, 1, 6);
        // panelBeside will put the panel one step EAST, so its position is known ahead of time for
        // the feed.
        BlockPos panelPos = relayPos.relative(Direction.EAST);

        // The relay sits in a one-element array because the reload step replaces the block entity,
        // and both the tick callback and later steps must see the new one.
        SecurityRelayBE[] relay = {relay(helper, relayPos, Direction.NORTH, player)};
        HomeSecurityPanelBE panel = panelBeside(helper, relayPos, Direction.EAST, player);

        // fed[0] controls the relay's feed and fed[1] the panel's, so each can be cut on its own.
        boolean[] fed = {true, true};
        helper.onEachTick(() -> {
            if (fed[0]) SecurityIntegrityGameTest.feed(helper, relayPos);
            if (fed[1]) SecurityIntegrityGameTest.feed(helper, panelPos);
            // Traces every 10 ticks without a household.
            if (helper.getTick() % 10 == 0) trace("hold", helper, relay[0], null);
        });

        // The alert is about TAMPER in away mode; the relay holds it rather than following.
        SecurityHousehold household = panel.household();

        // Steps run in order: configure and cut power, trip while dark, restore, reload, remove
        // the panel.
        helper.startSequence()
                .thenIdle(90)
                .thenExecute(() -> {
                    // Configuring requires a link, so LINKED is checked first.
                    helper.assertTrue(relay[0].contact() == RelayContact.LINKED,
                            "setup: linked");
                    // HOLD on TAMPER is the behaviour whose incident must outlive the outage, the
                    // reload and the loss of the panel.
                    helper.assertTrue(relay[0].configure(player, new RelayConfig(
                                    RelayConditions.TAMPER.id(), RelayBehavior.HOLD, 10, "home", null),
                            relay[0].revision()).applied(), "setup: Hold tamper");
                    // The mode change and the feed cut happen in the same tick, before the
                    // 260-tick dark period starts.
                    household.setMode(SecurityMode.AWAY);
                    fed[0] = false; // cut the relay's feed
                })
                .thenIdle(260) // ~13s dark
                .thenExecute(() -> {
                    // Asserting that power is really gone keeps the later output checks
                    // meaningful.
                    helper.assertFalse(relay[0].powered(), "setup: the relay has run out of power");
                    // An unpowered relay must show 0 even before there is anything to hold.
                    helper.assertTrue(relay[0].output() == 0, "no power, no output");

                    // A tamper while the relay is dark: the household holds it.
                    panel.tripped(panel.getBlockPos(), SensorKind.TAMPER, "test tamper");

                    // The check goes to the household's record for this relay rather than the
                    // block, since the dark block drives nothing and cannot show the hold itself.
                    helper.assertTrue(household.relay(relay[0].relayId()).state().pending(),
                            "the household held the incident while the relay was dark");
                    // The held incident must not leak onto the line while the relay is unpowered.
                    helper.assertTrue(relay[0].output() == 0, "a dark relay still drives nothing");

                    // Feeding resumes. Ten ticks later the held incident must be back on the line
                    // without being tripped again.
                    fed[0] = true;
                })
                .thenIdle(10)
                .thenExecute(() -> helper.assertTrue(relay[0].output() == 15,
                        "power back: the held incident is on the line"))
                .thenExecute(() -> {
                    // A round trip through save and load: the config and the pending
                    // incident must both survive it.
                    CompoundTag saved = relay[0].saveWithFullMetadata(level.registryAccess());
                    // The block is set to air and then a fresh relay is placed, so the new block
                    // entity starts from defaults. Only loadWithComponents gives it the saved
                    // state back.
                    helper.setBlock(relayPos, Blocks.AIR);
                    helper.setBlock(relayPos, ModBlocks.SECURITY_RELAY.get().defaultBlockState()
                            .setValue(SecurityRelayBlock.FACING, Direction.NORTH));
                    relay[0] = (SecurityRelayBE) helper.getBlockEntity(relayPos);
                    // The saved tag is applied to the new block entity, which already sits in
                    // relay[0].
                    relay[0].loadWithComponents(saved, level.registryAccess());
                })
                .thenIdle(60)
                .thenExecute(() -> {
                    helper.assertTrue(relay[0].output() == 15,
                            "after a reload the relay is holding again");

                    // Now the panel leaves the world: contact is LOST and the hold survives,
                    // and the reset button cannot claim it back.
                    helper.setBlock(panelPos, Blocks.AIR);
                    // Stops feeding a position that is now air, so the panel cannot be revived by
                    // the callback.
                    fed[1] = false;
                    // repoll() makes the relay check its contact again now; the next step waits 60
                    // ticks and then expects LOST.
                    relay[0].repoll();
                })
                .thenIdle(60)
                .thenExecute(() -> {
                    // LOST means the relay has no reachable panel left.
                    helper.assertTrue(relay[0].contact() == RelayContact.LOST,
                            "no panel left: lost, was " + relay[0].contact());
                    // The output must still be 15 after the panel is gone, even though nothing can
                    // feed the relay a new reading.
                    helper.assertTrue(relay[0].output() == 15,
                            "a lost relay keeps the hold it had received");
                    // NO_CONTACT is the verdict when there is no panel to reset against.
                    helper.assertTrue(relay[0].pressReset(player) == RelayRules.ResetVerdict.NO_CONTACT,
                            "a reset needs the house to be reachable");
                    // Read again after the refused reset, to prove the refusal had no side effect.
                    helper.assertTrue(relay[0].output() == 15, "and a refused reset changes nothing");
                })
                .thenSucceed();
    }

    // --- 3. pulse -------------------------------------------------------------------------

    /**
     * Pulse is exactly N ticks per incident accepted after the relay was set, and a
     * reload never relights a pulse that already ran.
     */
    @GameTest(template = "fe_bench", timeoutTicks = 600)
    public static void relayPulsesExactlyAndNeverReplays(GameTestHelper helper) {
        // The stranger is used only to be refused at the door.
        ServerLevel level = helper.getLevel();
        FakePlayer player = SecurityIntegrityGameTest.fake(level, "relay_pulse_owner");
        FakePlayer stranger = SecurityIntegrityGameTest.fake(level, "relay_pulse_stranger");
        BlockPos relayPos = new BlockPos(6, 1, 6);
        BlockPos panelPos = relayPos.relative(Direction.EAST);
        // The door is placed diagonally from the relay, clear of the relay and its panel.
        BlockPos doorPos = new BlockPos(7, 1, 7);

        // An array again, because the reload step replaces the relay's block entity.
        SecurityRelayBE[] relay = {relay(helper, relayPos, Direction.NORTH, player)};
        panelBeside(helper, relayPos, Direction.EAST, player);
        // The door helper places a door that the panel governs, as the first setup check confirms.
        PoweredDoorBE door = SecurityIntegrityGameTest.door(helper, doorPos);

        // Counts the ticks on which the tick callback sees output above 0. Each step resets it to
        // measure a fresh window.
        int[] poweredTicks = {0};
        helper.onEachTick(() -> {
            SecurityIntegrityGameTest.feed(helper, relayPos);
            SecurityIntegrityGameTest.feed(helper, panelPos);
            SecurityIntegrityGameTest.feed(helper, doorPos);
            // The count is taken after the feeds in the same callback, so it samples output once
            // per tick.
            if (relay[0].output() > 0) poweredTicks[0]++;
        });

        // Three windows are checked: before the setting (0), one refusal (6 or 7), and after the
        // reload (0).
        helper.startSequence()
                .thenIdle(90)
                .thenExecute(() -> {
                    // A door that is not governed would report no refusals to the household, and
                    // the whole test would pass for the wrong reason.
                    helper.assertTrue(door.governed(), "setup: the door answers to the panel");

                    // A refusal from BEFORE the relay was set. It predates the subscription
                    // and must not be replayed to it.
                    door.noteAccess(stranger, false);

                    // PULSE with 7 in the slot that follow() fills with 10; the step after next
                    // expects a pulse of 6 or 7 ticks.
                    helper.assertTrue(relay[0].configure(player, new RelayConfig(
                                    RelayConditions.DENIED.id(), RelayBehavior.PULSE, 7, "home", null),
                            relay[0].revision()).applied(), "setup: Pulse 7 on access denied");
                    // The counter is reset right after configuring, so the first window covers
                    // only what comes after the setting.
                    poweredTicks[0] = 0;
                })
                .thenIdle(30)
                .thenExecute(() -> {
                    // Thirty ticks with no output show the earlier refusal was not replayed to the
                    // new subscription.
                    helper.assertTrue(poweredTicks[0] == 0,
                            "a refusal from before the relay was set must not replay, saw "
                                    + poweredTicks[0] + " ticks on");

                    // A second refusal, after the relay is set: one pulse, counted as
                    // 7 or 6 ticks depending on the tick it starts on.
                    door.noteAccess(stranger, false);
                })
                .thenIdle(30)
                .thenExecute(() -> {
                    // Any count other than 6 or 7 means either no pulse, a double pulse, or a
                    // pulse of the wrong length.
                    helper.assertTrue(poweredTicks[0] == 7 || poweredTicks[0] == 6,
                            "one refusal, one pulse of its 7 ticks from acceptance, saw "
                                    + poweredTicks[0]);

                    // Reload after the pulse has run: a box that forgot it ran would
                    // light the same refusal again.
                    CompoundTag saved = relay[0].saveWithFullMetadata(level.registryAccess());
                    // Same reload pattern as the hold test: air, a fresh block, then the saved tag
                    // loaded into it.
                    helper.setBlock(relayPos, Blocks.AIR);
                    helper.setBlock(relayPos, ModBlocks.SECURITY_RELAY.get().defaultBlockState()
                            .setValue(SecurityRelayBlock.FACING, Direction.NORTH));
                    relay[0] = (SecurityRelayBE) helper.getBlockEntity(relayPos);
                    relay[0].loadWithComponents(saved, level.registryAccess());
                    // Reset after the reload, so the 80-tick window counts only output from the
                    // reloaded relay.
                    poweredTicks[0] = 0;
                })
                .thenIdle(80)
                .thenExecute(() -> helper.assertTrue(poweredTicks[0] == 0,
                        "a reload must not replay a pulse that already ran, saw "
                                + poweredTicks[0]))
                .thenSucceed();
    }

    // --- 4. the whole circuit, and the pair -----------------------------------------------

    /**
     * A relay bound to one door holds its breach while the door is gone, refuses a
     * reset until it is back, and a relay broken and put back takes over its record,
     * incident and all.
     */
    @GameTest(template = "fe_bench", timeoutTicks = 700)
    public static void relayHoldsABrokenDoorAndKeepsItsPlace(GameTestHelper helper) {
        // One fake owner for the relay, the panel and the door.
        ServerLevel level = helper.getLevel();
        FakePlayer player = SecurityIntegrityGameTest.fake(level, "relay_breach_owner");
        BlockPos relayPos = new BlockPos(6, 1, 6);
        BlockPos panelPos = relayPos.relative(Direction.EAST);
        // The door sits diagonally from the relay, as in the pulse test.
        BlockPos doorPos = new BlockPos(7, 1, 7);

        // Arrays for both the relay and the door, since both are replaced mid-test.
        SecurityRelayBE[] relay = {relay(helper, relayPos, Direction.NORTH, player)};
        HomeSecurityPanelBE panel = panelBeside(helper, relayPos, Direction.EAST, player);
        PoweredDoorBE[] door = {SecurityIntegrityGameTest.door(helper, doorPos)};

        // Controls only the door's feed; relay and panel stay fed throughout.
        boolean[] poweredOn = {true};
        // The door's anchor is taken while the door stands and serves as a fixed key after the
        // door is broken.
        SecurityEndpoint doorId = SecurityIdentity.anchorOf(level, helper.absolutePos(doorPos));
        // Kept as one value because it is used twice: to configure the first relay, and to prove
        // the replacement took over exactly this record.
        RelayConfig holdBreach = new RelayConfig(RelayConditions.BREACHED.id(),
                RelayBehavior.HOLD, 10, "home", doorId);
        SecurityHousehold household = panel.household();
        // Traces every 10 ticks with the household, so enrollments and the household's own reading
        // show up around the break.
        helper.onEachTick(() -> {
            SecurityIntegrityGameTest.feed(helper, relayPos);
            SecurityIntegrityGameTest.feed(helper, panelPos);
            if (poweredOn[0]) SecurityIntegrityGameTest.feed(helper, doorPos);
            if (helper.getTick() % 10 == 0) trace("breach", helper, relay[0], household);
        });

        helper.startSequence()
                .thenIdle(90)
                .thenExecute(() -> {
                    // Linked and governed are both needed before binding to one door makes sense.
                    helper.assertTrue(relay[0].contact() == RelayContact.LINKED, "setup: linked");
                    helper.assertTrue(door[0].governed(), "setup: the door answers to the panel");

                    // Bound to that one door, by its anchor.
                    helper.assertTrue(relay[0].configure(player, holdBreach, relay[0].revision()).applied(),
                            "setup: Hold on a breach of that one door");
                })
                .thenIdle(5)
                .thenExecute(() -> {
                    // After 5 ticks a standing door must read as known FALSE, not merely as not
                    // TRUE.
                    helper.assertTrue(relay[0].reading() == Truth.FALSE,
                            "a standing door is known not breached, read " + relay[0].reading());
                    // No breach yet, so HOLD has nothing to hold.
                    helper.assertTrue(relay[0].output() == 0, "nothing held yet");

                    // Cutting the door's feed first keeps its power from bearing on the breach the
                    // relay has to detect.
                    poweredOn[0] = false; // stop feeding the door
                    // Break the door out of the wall, upper half then lower.
                    helper.setBlock(doorPos.above(), Blocks.AIR);
                    // With both halves gone, the door's anchor position is empty.
                    helper.setBlock(doorPos, Blocks.AIR);
                })
                .thenIdle(45)
                .thenExecute(() -> {
                    // pending() is the block's own view of the held incident.
                    helper.assertTrue(relay[0].pending(),
                            "the door broken out of the wall is held as a breach");
                    helper.assertTrue(relay[0].output() == 15,
                            "and driven, output " + relay[0].output());
                    // STILL_ACTIVE is the verdict while the condition is still true; reset is
                    // refused as long as the door is missing.
                    helper.assertTrue(relay[0].pressReset(player) == RelayRules.ResetVerdict.STILL_ACTIVE,
                            "the door is still gone, so the incident is not over");

                    // Break the relay itself and put a new one in its place: breaking
                    // it must not drop the incident it holds.
                    helper.setBlock(relayPos, Blocks.AIR);
                    // The new relay is built by relay(), not loaded from a tag, so any config or
                    // incident it ends up with must come from the household's record.
                    relay[0] = relay(helper, relayPos, Direction.NORTH, player);
                })
                .thenIdle(60)
                .thenExecute(() -> {
                    // Sixty ticks after it is placed, the replacement must have linked again.
                    helper.assertTrue(relay[0].contact() == RelayContact.LINKED,
                            "put back: linked, was " + relay[0].contact());
                    // The comparison uses equals with holdBreach, so condition, behaviour, slots
                    // and door anchor must all match.
                    helper.assertTrue(holdBreach.equals(relay[0].config()),
                            "put back: it took over its record, door and all, not defaults: "
                                    + relay[0].config());
                    // Both the held flag and the driven output are checked, so a record copied
                    // without its incident fails.
                    helper.assertTrue(relay[0].pending() && relay[0].output() == 15,
                            "breaking the relay is not a way to drop the incident it held");
                    // One record, one place: the panel reads the relay the block is,
                    // not a second copy.
                    helper.assertTrue(household.relays().size() == 1,
                            "one place, one record, saw " + household.relays().size());
                    // relayAt looks up the panel's view at the relay's absolute position; the ids
                    // must match the block's own.
                    helper.assertTrue(panel.relayAt(helper.absolutePos(relayPos)).relayId()
                                    .equals(relay[0].relayId()),
                            "the panel's Relays tab reads the record the block runs");

                    // Put the door back and feed it again.
                    door[0] = SecurityIntegrityGameTest.door(helper, doorPos);
                    // The new door is fed again from the next tick.
                    poweredOn[0] = true;
                })
                .thenIdle(90)
                .thenExecute(() -> {
                    // Ninety ticks are allowed for the replaced door to be seen and the reading to
                    // go back to FALSE.
                    helper.assertTrue(relay[0].reading() == Truth.FALSE,
                            "the door is back, so the breach is over, read "
                                    + relay[0].reading());
                    // With the condition over, RESET is the expected verdict.
                    helper.assertTrue(relay[0].pressReset(player) == RelayRules.ResetVerdict.RESET,
                            "reset now allowed");
                })
                .thenIdle(3)
                .thenExecute(() -> helper.assertTrue(relay[0].output() == 0,
                        "reset: the line drops"))
                .thenSucceed();
    }

    /**
     * A double door is one doorway: enrolling the pair yields one door row and no
     * ghost row for its second leaf, the leaf is tied to its doorway, and breaking
     * that leaf out of the wall is a breach of the doorway a relay bound to it holds.
     */
    @GameTest(template = "fe_bench", timeoutTicks = 700)
    public static void relayHoldsADoubleDoorOpenedByItsSecondLeaf(GameTestHelper helper) {
        // The relay, panel and anchor door positions match the single-door test; the second leaf
        // is added by hand.
        ServerLevel level = helper.getLevel();
        FakePlayer player = SecurityIntegrityGameTest.fake(level, "relay_double_owner");
        BlockPos relayPos = new BlockPos(6, 1, 6);
        BlockPos panelPos = relayPos.relative(Direction.EAST);
        BlockPos doorPos = new BlockPos(7, 1, 7);

        // Nothing here is replaced, so plain locals are enough.
        SecurityRelayBE relay = relay(helper, relayPos, Direction.NORTH, player);
        HomeSecurityPanelBE panel = panelBeside(helper, relayPos, Direction.EAST, player);

        // A double door built by hand: a second leaf beside the first along the
        // door's width, hinged on the other side, on stone of its own.
        SecurityIntegrityGameTest.door(helper, doorPos);
        // The anchor's state is read back after placement, to copy its FACING and HALF into the
        // leaf.
        BlockState anchorState = level.getBlockState(helper.absolutePos(doorPos));
        // Absolute, because the leaf is placed with level calls rather than helper calls.
        BlockPos anchorPos = helper.absolutePos(doorPos);
        // widthAxis(FACING) gives the direction along the door's width, so the leaf ends up side
        // by side with the anchor and not in front of it.
        BlockPos leafPos = anchorPos.relative(PoweredDoorBlock.widthAxis(
                anchorState.getValue(PoweredDoorBlock.FACING)));
        // Takes the anchor's state with the hinge set to RIGHT. It goes in as is at leafPos, and
        // with HALF set to UPPER one block above.
        BlockState upper = anchorState.setValue(PoweredDoorBlock.HINGE, DoorHingeSide.RIGHT);
        // A Runnable so that the same build puts the leaf back after it is broken: stone floor,
        // then the lower block, then the upper.
        Runnable placeLeaf = () -> {
            level.setBlockAndUpdate(leafPos.below(), Blocks.STONE.defaultBlockState());
            level.setBlockAndUpdate(leafPos, upper);
            level.setBlockAndUpdate(leafPos.above(), upper.setValue(
                    PoweredDoorBlock.HALF, DoubleBlockHalf.UPPER));
        };
        // Built once up front; the 90-tick idle then gives the two leaves time to pair and enroll.
        placeLeaf.run();

        // The second leaf is fed directly while it stands.
        boolean[] dripping = {true};
        // The doorway is keyed by the anchor of the door placed at doorPos.
        SecurityEndpoint doorId = SecurityIdentity.anchorOf(level, helper.absolutePos(doorPos));
        // The leaf's own endpoint uses at() rather than anchorOf(), so it identifies the leaf's
        // position itself.
        SecurityEndpoint leafId = SecurityIdentity.at(level, leafPos);
        RelayConfig holdBreach = new RelayConfig(RelayConditions.BREACHED.id(),
                RelayBehavior.HOLD, 10, "home", doorId);
        // Held in a local for the checks and the trace.
        SecurityHousehold household = panel.household();
        helper.onEachTick(() -> {
            SecurityIntegrityGameTest.feed(helper, relayPos);
            SecurityIntegrityGameTest.feed(helper, panelPos);
            SecurityIntegrityGameTest.feed(helper, doorPos);
            if (dripping[0]) {
                // The capability is looked up at the leaf's absolute position and is null while no
                // block there offers energy storage, so the guard skips it. Passing false to
                // receiveEnergy inserts the energy instead of simulating.
                IEnergyStorage energy = level.getCapability(Capabilities.EnergyStorage.BLOCK, leafPos, null);
                if (energy != null) energy.receiveEnergy(1000, false);
            }
            // Traces every 10 ticks with the household.
            if (helper.getTick() % 10 == 0) trace("double", helper, relay, household);
        });

        helper.startSequence()
                .thenIdle(90)
                .thenExecute(() -> {
                    // partnerOf must find the leaf from the anchor; without a pair the rest of the
                    // test is about a single door.
                    helper.assertTrue(
                            PoweredDoorBlock.partnerOf(level, helper.absolutePos(doorPos), anchorState) != null,
                            "setup: the two leaves pair as one double door");
                    // The second leaf must not be the doorway's anchor.
                    helper.assertTrue(doorId.pos() != leafId.pos(),
                            "setup: the leaf mined below is not the row's anchor (a wrong pairing would make it so)");

                    helper.assertTrue(relay.contact() == RelayContact.LINKED, "setup: linked");
                    // The doorway has to be enrolled before anything can be bound to it.
                    helper.assertTrue(household.isEnrolled(doorId), "setup: the doorway is enrolled");
                    // A leaf is a witness of its doorway and of no other record.
                    helper.assertTrue(household.isEnrolled(leafId)
                                    && household.doorwayOf(leafId).equals(doorId),
                            "the second leaf is enrolled and tied to its doorway");
                    // Counts the panel's DOOR rows. The doorway's record is expected to cover both
                    // leaves, so the count must be 1.
                    long doors = panel.devices().stream()
                            .filter(d -> d.deviceClass() == SecurityDevice.DeviceClass.DOOR).count();
                    helper.assertTrue(doors == 1,
                            "still one row for the pair, no ghost row for its leaf: " + doors);

                    // Bound to the doorway by its anchor.
                    helper.assertTrue(relay.configure(player, holdBreach, relay.revision()).applied(),
                            "setup: Hold on a breach of the doorway");
                })
                .thenIdle(5)
                .thenExecute(() -> {
                    // Both leaves standing: the doorway reads as known FALSE.
                    helper.assertTrue(relay.reading() == Truth.FALSE,
                            "both leaves standing: not breached, read " + relay.reading());

                    // Feeding stops before the break, mirroring the single-door test.
                    dripping[0] = false; // stop feeding the second leaf
                    // Break the second leaf out of the wall, upper half then lower.
                    level.setBlockAndUpdate(leafPos.above(), Blocks.AIR.defaultBlockState());
                    // The anchor door at doorPos stays standing; only the leaf is removed.
                    level.setBlockAndUpdate(leafPos, Blocks.AIR.defaultBlockState());
                })
                .thenIdle(45)
                .thenExecute(() -> {
                    // The relay is bound to doorId, so a pending hold here shows the leaf's loss
                    // was credited to its doorway.
                    helper.assertTrue(relay.pending(),
                            "the second leaf broken out is held as a breach of the doorway");
                    helper.assertTrue(relay.output() == 15,
                            "and driven, output " + relay.output());

                    // The leaf is rebuilt from the same Runnable and fed again from the next tick.
                    placeLeaf.run();
                    dripping[0] = true;
                })
                .thenIdle(90)
                .thenExecute(() -> {
                    // Ninety ticks are allowed for the rebuilt leaf to be seen and the reading to
                    // go back to FALSE.
                    helper.assertTrue(relay.reading() == Truth.FALSE,
                            "the leaf is back, so the breach is over, read " + relay.reading());
                    // RESET is allowed only once the doorway reads FALSE again; three ticks later
                    // the line must drop.
                    helper.assertTrue(relay.pressReset(player) == RelayRules.ResetVerdict.RESET,
                            "reset now allowed");
                })
                .thenIdle(3)
                .thenExecute(() -> helper.assertTrue(relay.output() == 0, "reset: the line drops"))
                .thenSucceed();
    }

    // --- 5. authorization -----------------------------------------------------------------

    /**
     * The panel's rules carry to the relay: a member or a stranger may not retune it,
     * a stranger may not reset it, a promoted member may retune it, and an edit drawn
     * before the last landed is refused as stale rather than applied by luck.
     */
    @GameTest(template = "fe_bench", timeoutTicks = 300)
    public static void relayRefusesWithoutRights(GameTestHelper helper) {
        // Three fake players: the owner, a roster member and someone outside the roster.
        ServerLevel level = helper.getLevel();
        FakePlayer owner = SecurityIntegrityGameTest.fake(level, "relay_auth_owner");
        FakePlayer member = SecurityIntegrityGameTest.fake(level, "relay_auth_member");
        FakePlayer stranger = SecurityIntegrityGameTest.fake(level, "relay_auth_stranger");
        BlockPos relayPos = new BlockPos(6, 1, 6);
        BlockPos panelPos = relayPos.relative(Direction.EAST);

        // The owner places the relay, so it links without an accept step.
        SecurityRelayBE relay = relay(helper, relayPos, Direction.NORTH, owner);
        HomeSecurityPanelBE panel = panelBeside(helper, relayPos, Direction.EAST, owner);
        // Adds the member with no role given; the first checks show that role cannot retune.
        panel.household().roster().add(member.getUUID(), "relay_auth_member");
        helper.onEachTick(() -> {
            SecurityIntegrityGameTest.feed(helper, relayPos);
            SecurityIntegrityGameTest.feed(helper, panelPos);
        });

        // Every check runs in one step after the 90-tick idle.
        helper.startSequence()
                .thenIdle(90)
                .thenExecute(() -> {
                    // Snapshot taken before the refused edits, compared with equals afterwards.
                    RelayConfig before = relay.config();
                    // Each attempt passes the current revision, so FORBIDDEN can only come from
                    // rights, not from staleness.
                    helper.assertTrue(relay.configure(member, follow(RelayConditions.FIRE), relay.revision())
                            == RelayRules.ConfigVerdict.FORBIDDEN, "a member may not retune a relay");
                    helper.assertTrue(relay.configure(stranger, follow(RelayConditions.FIRE), relay.revision())
                            == RelayRules.ConfigVerdict.FORBIDDEN, "a stranger may not retune a relay");
                    // Both refused edits carried a FIRE config, so any change would show in
                    // equals.
                    helper.assertTrue(relay.config().equals(before), "a refused edit changes nothing");

                    // Reset is checked separately from configure; the stranger is refused here
                    // too.
                    helper.assertTrue(relay.pressReset(stranger) == RelayRules.ResetVerdict.FORBIDDEN,
                            "a stranger may not reset");

                    // Promote the member to admin and the same edit goes through.
                    panel.household().roster().setRole(member.getUUID(), SecurityRole.ADMIN);
                    // Same edit, same current revision as the refused one; only the role differs.
                    helper.assertTrue(relay.configure(member, follow(RelayConditions.FIRE), relay.revision())
                                    .applied(),
                            "promoted to admin, the same edit is accepted");

                    // And one drawn BEFORE that edit is now stale - a second writer's change
                    // is never silently overwritten by an edit that was drawn earlier.
                    helper.assertTrue(relay.configure(owner, follow(RelayConditions.WATER), relay.revision() - 1)
                                    == RelayRules.ConfigVerdict.STALE,
                            "an edit drawn before that one is stale");
                })
                .thenSucceed();
    }

    // --- 6. the identity rule -------------------------------------------------------------

    /**
     * A relay placed by someone else against the owner's panel is a CANDIDATE and
     * drives exactly nothing, even on a standing lockdown. The moment the owner
     * accepts it, it joins and is driven.
     */
    @GameTest(template = "fe_bench", timeoutTicks = 400)
    public static void candidateDrivesNothingUntilAccepted(GameTestHelper helper) {
        // The owner claims the panel, and the other fake player places the relay.
        ServerLevel level = helper.getLevel();
        FakePlayer owner = SecurityIntegrityGameTest.fake(level, "relay_cand_owner");
        FakePlayer getter = SecurityIntegrityGameTest.fake(level, "relay_cand_stranger");
        BlockPos relayPos = new BlockPos(6, 1, 6);
        // The panel goes one step EAST of the relay, as in the other tests.
        BlockPos panelPos = relayPos.relative(Direction.EAST);

        // Placed by someone else, against the owner's wall.
        SecurityRelayBE relay = relay(helper, relayPos, Direction.NORTH, getter);
        // The panel belongs to the owner, so the relay placed by the other player does not match
        // it.
        HomeSecurityPanelBE panel = panelBeside(helper, relayPos, Direction.EAST, owner);
        // Both blocks are fed, so the candidate's zero output cannot be put down to a lack of
        // power.
        helper.onEachTick(() -> {
            SecurityIntegrityGameTest.feed(helper, relayPos);
            SecurityIntegrityGameTest.feed(helper, panelPos);
        });

        helper.startSequence()
                .thenIdle(90)
                .thenExecute(() -> {
                    // CANDIDATE is the contact state of a relay whose placer is not the panel's
                    // owner.
                    helper.assertTrue(relay.contact() == RelayContact.CANDIDATE,
                            "placed by a stranger: a candidate, was " + relay.contact());

                    // Raising the lockdown at the current game time makes the household's state as
                    // strong as it gets, so the candidate would have every reason to drive if it
                    // were allowed to.
                    panel.household().raiseLockdown(level.getGameTime(), "test");
                })
                .thenIdle(10)
                .thenExecute(() -> {
                    // On a standing lockdown. Still nothing: a candidate drives no line
                    // until the owner accepts it.
                    helper.assertTrue(relay.output() == 0,
                            "a candidate drives nothing, lockdown or not");

                    // rebuild() runs on the panel in the same tick, just before the owner's action
                    // on the relay's position.
                    panel.rebuild();
                    // The owner accepts; the block joins; and since the lockdown is
                    // standing it is driven at once.
                    panel.relayAction(owner, helper.absolutePos(relayPos), SecurityRelayActionPacket.ACCEPT, RelayConfig.DEFAULT, 0);
                })
                .thenIdle(60)
                .thenExecute(() -> {
                    // Sixty ticks after the owner's action, the relay must have joined.
                    helper.assertTrue(relay.contact() == RelayContact.LINKED,
                            "accepted by the owner: linked");
                    // The lockdown raised before the accept is still standing, so once linked the
                    // relay drives 15.
                    helper.assertTrue(relay.output() == 15, "and following the standing lockdown");
                })
                .thenSucceed();
    }

    /**
     * A relay following fire is driven while the house is on fire and not while it
     * is not, and a relay configured for a different hazard stays dark through it.
     */
    @GameTest(template = "fe_bench", timeoutTicks = 900)
    public static void relayFollowsFireAndIgnoresWater(GameTestHelper helper) {
        // One owner for both relays, the panel and both sensors.
        ServerLevel level = helper.getLevel();
        FakePlayer player = SecurityIntegrityGameTest.fake(level, "relay_fire_owner");
        BlockPos relayPos = new BlockPos(6, 1, 6);
        // The water relay sits two blocks south of the fire relay, with the fire sensor at z=7
        // between them.
        BlockPos waterRelayPos = new BlockPos(6, 1, 8);
        SecurityRelayBE fireRelay = relay(helper, relayPos, Direction.NORTH, player);
        HomeSecurityPanelBE panel = panelBeside(helper, relayPos, Direction.EAST, player);
        // The panel is next to the fire relay only; the water relay has to reach it from two
        // blocks away.
        BlockPos panelPos = relayPos.relative(Direction.EAST);

        // A fire sensor between the two relays.
        BlockPos firePos = new BlockPos(6, 1, 7);
        // The sensor is placed through SecurityIntegrityGameTest.sensor with kind FIRE.
        SecurityIntegrityGameTest.sensor(helper, firePos, SensorKind.FIRE);

        // A second relay that follows water only, with a water sensor beside it.
        SecurityRelayBE waterRelay = relay(helper, waterRelayPos, Direction.NORTH, player);
        // The water sensor stands next to the water relay, on its west side.
        BlockPos waterSensorPos = new BlockPos(5, 1, 8);
        // The water sensor is in place, but the shown code never puts water in the structure.
        SecurityIntegrityGameTest.sensor(helper, waterSensorPos, SensorKind.WATER);

        // Where the campfire will go, on stone.
        BlockPos campfirePos = new BlockPos(9, 1, 9);
        // Only the stone goes in now; the campfire itself is placed after the quiet period.
        helper.setBlock(campfirePos.below(), Blocks.STONE);
        // Relays, panel and both sensors are fed every tick.
        helper.onEachTick(() -> {
            SecurityIntegrityGameTest.feed(helper, relayPos);
            SecurityIntegrityGameTest.feed(helper, waterRelayPos);
            SecurityIntegrityGameTest.feed(helper, panelPos);
            SecurityIntegrityGameTest.feed(helper, firePos);
            SecurityIntegrityGameTest.feed(helper, waterSensorPos);
            // Every 20 ticks: the relay trace plus the panel's rows, how the sensor is governed
            // and what the household knows of its fire reading.
            if (helper.getTick() % 20 == 0) {
                trace("fire", helper, fireRelay, panel.household());
                // The panel's rows, the fire sensor's governance and what the
                // household knows of its fire reading.
                SecurityEndpoint sensorEp = SecurityIdentity.at(level, helper.absolutePos(firePos));
                // Cast each time, since only the current block entity at firePos matters.
                SecuritySensorBE fireBe = (SecuritySensorBE) helper.getBlockEntity(firePos);
                StringBuilder rows = new StringBuilder();
                // Rows are written as relative position and device class, separated by spaces.
                for (SecuritySegment.Device d : panel.devices()) {
                    rows.append(helper.relativePos(d.pos())).append(':')
                            .append(d.deviceClass()).append(' ');
                }
                // The sensor's governing panel is printed relative, or null when it has none.
                LOG.info("[RELAY-GT] fire panel house=" + panel.householdId()
                        + " awake=" + panel.isAwake() + " rows=" + rows
                        + " | sensor governed=" + fireBe.governed()
                        + " gov=" + fireBe.governingHousehold()
                        + " panel=" + (fireBe.governingPanel() == null ? null
                                : helper.relativePos(fireBe.governingPanel())));
                // The hazard truth and presence are asked at the current game time, the same way
                // the household judges them.
                LOG.info("[RELAY-GT] fire sensor facet "
                        + panel.household().hazards().truth(
                                sensorEp, HazardWatch.Hazard.FIRE, level.getGameTime())
                        + " heard=" + panel.household().hazards().heardFrom(
                                sensorEp, HazardWatch.Hazard.FIRE)
                        + " presence=" + panel.household().presence(
                                sensorEp, level.getGameTime()));
            }
        });

        // 90 ticks to link, 160 with no fire, 120 with fire, 140 after it is put out.
        helper.startSequence()
                .thenIdle(90)
                .thenExecute(() -> {
                    // Both relays follow a hazard with the same FOLLOW settings; only the
                    // condition differs.
                    helper.assertTrue(fireRelay.configure(player, follow(RelayConditions.FIRE),
                            fireRelay.revision()).applied(), "setup: follow fire");
                    helper.assertTrue(waterRelay.configure(player, follow(RelayConditions.WATER),
                            waterRelay.revision()).applied(), "setup: follow water");
                })
                .thenIdle(160)
                .thenExecute(() -> {
                    // After 160 quiet ticks the fire line must still be 0, so a later 15 can only
                    // come from the campfire.
                    helper.assertTrue(fireRelay.output() == 0, "no fire yet: 0");
                    // A campfire's default block state is lit, so placing it is enough to start
                    // the hazard.
                    helper.setBlock(campfirePos, Blocks.CAMPFIRE);
                })
                .thenIdle(120)
                .thenExecute(() -> {
                    // A lit campfire in reach of the sensor: the fire line goes high.
                    helper.assertTrue(fireRelay.output() == 15,
                            "a lit campfire in reach: the fire line is high");
                    // The water relay is checked in the same step, while the fire is burning.
                    helper.assertTrue(waterRelay.output() == 0,
                            "and the water line knows nothing about fire");

                    // What the panel's Relays tab is handed must say what the block does.
                    SecuritySyncPacket.RelayRow row = SecuritySyncPacket.of(panel, player).relays().stream()
                            .filter(r -> r.pos().equals(fireRelay.getBlockPos()))
                            .findFirst().orElse(null);
                    // The packet row stores contact and truth as ints, so they are compared with
                    // the enums' ordinal() values.
                    helper.assertTrue(row != null && row.subscribed() && row.output() == 15
                                    && row.contact() == RelayContact.LINKED.ordinal()
                                    && row.condition().equals(RelayConditions.FIRE.id())
                                    && row.truth() == Truth.TRUE.ordinal(),
                            "the panel's row must say what the block does: " + row);

                    // The tag the BLOCK hands the client at the same moment must
                    // say it too.
                    CompoundTag tag = fireRelay.getUpdateTag(level.registryAccess());
                    // Reads the update tag's Out, Powered and Contact keys; these are the values
                    // the client copy of the relay gets.
                    helper.assertTrue(tag.getInt("Out") == 15 && tag.getBoolean("Powered")
                                    && tag.getInt("Contact") == RelayContact.LINKED.ordinal(),
                            "the client copy must say what the block does: " + tag);

                    // And the output is real: the neighbour behind the face is getting it.
                    helper.assertTrue(level.getSignal(fireRelay.getBlockPos(), Direction.NORTH) == 15,
                            "and the neighbour behind it must be getting it");

                    // Stone replaces the campfire, which ends the fire source.
                    helper.setBlock(campfirePos, Blocks.STONE);
                })
                // The fire is put out: once the hazard clears, the line drops.
                .thenIdle(140)
                .thenExecute(() -> {
                    // The line must have dropped within 140 ticks of the fire being put out.
                    helper.assertTrue(fireRelay.output() == 0, "the fire is out and a clean sweep has passed: 0");
                    // Zero here, after the zero during the fire, shows the water relay stayed dark
                    // through the whole test.
                    helper.assertTrue(waterRelay.output() == 0, "the water line never moved");
                })
                .thenSucceed();
    }

    // --- 7. under the board ---------------------------------------------------------------

    /**
     * A relay fed through an AUTO leg of a Power Distribution Unit runs and draws
     * standby plus coil, obeys a managed lock, goes dark when its wire is cut and
     * comes back by itself when it is restored, without its leg tripping.
     */
    @GameTest(template = "fe_bench", timeoutTicks = 1500)
    public static void relayUnderAnActiveAutoBoard(GameTestHelper helper) {
        // The only fake player in this test owns the relay and the panel.
        FakePlayer player = SecurityIntegrityGameTest.fake(helper.getLevel(), "relay_pdu_owner");
        BlockPos pduPos = new BlockPos(3, 1, 3);
        helper.setBlock(pduPos, ModBlocks.POWER_DISTRIBUTION_UNIT.get().defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH));
        // The cast assumes the distribution unit block created its own block entity.
        PowerDistributionUnitBE pdu = (PowerDistributionUnitBE) helper.getBlockEntity(pduPos);

        // The relay with a connector on top of it, wired to stud 2, and a second
        // connector on stud 0.
        BlockPos relayPos = new BlockPos(10, 1, 10);
        // The relay is placed before its connector, so the connector sits on top of an existing
        // relay.
        SecurityRelayBE relay = relay(helper, relayPos, Direction.NORTH, player);
        // The connector directly above the relay is the relay's only route to energy here.
        BlockPos wireHi = relayPos.above();
        helper.setBlock(wireHi, ModBlocks.POWER_CONNECTOR.get().defaultBlockState()
                .setValue(PowerConnectorBlock.FACING, Direction.UP));
        // Stud 2's connector goes through the board's wire to the relay below it.
        PowerConnectorBE stud2 = (PowerConnectorBE) helper.getBlockEntity(wireHi);
        // Stud 0's connector stands on its own stone at (6,2,1) with nothing beside it to feed.
        BlockPos wireLo = new BlockPos(6, 2, 1); // stud 0
        helper.setBlock(wireLo.below(), Blocks.STONE);
        helper.setBlock(wireLo, ModBlocks.POWER_CONNECTOR.get().defaultBlockState()
                .setValue(PowerConnectorBlock.FACING, Direction.UP));
        FeWireTerminal stud0 = (FeWireTerminal) helper.getBlockEntity(wireLo);
        // Both studs are linked with copper wire before AUTO is set.
        pdu.linkStud(0, stud0, WireTier.COPPER);
        pdu.linkStud(2, stud2, WireTier.COPPER);
        // AUTO is set after both links are in place.
        pdu.setMode(PduMode.AUTO);

        // The panel is placed after the board is wired; it is fed directly in the callback, not
        // through the board.
        panelBeside(helper, relayPos, Direction.EAST, player);
        BlockPos panelPos = relayPos.relative(Direction.EAST);

        // The board is fed from both sides every tick; the relay gets its power
        // only through the board, the panel is fed directly.
        Direction face = pdu.getBlockState().getValue(HorizontalDirectionalBlock.FACING);
        // The two input handles are on the sides at right angles to the board's facing, one each
        // way.
        var clockwiseFeed = pdu.inputHandle(face.getClockWise());
        var counterFeed = pdu.inputHandle(face.getCounterClockWise());
        // Gates the board's feed in the callback.
        boolean[] feeding = {true};
        // Counts every tick on which leg 2 reports tripped, so any trip during the test, however
        // short, fails the final check.
        int[] leg2Tripped = {0};
        helper.onEachTick(() -> {
            if (feeding[0]) {
                // Both inputs get 20000 FE per tick.
                clockwiseFeed.receiveEnergy(20000, false);
                counterFeed.receiveEnergy(20000, false);
            }
            // Only the panel is fed through feed(); the relay is never fed that way in this test.
            SecurityIntegrityGameTest.feed(helper, panelPos);
            // Checked every tick, including while the wire is cut and after it is restored.
            if (pdu.isLegTripped(2)) leg2Tripped[0]++;
        });

        // Idles 160 ticks before the first check, longer than the other tests.
        helper.startSequence()
                .thenIdle(160)
                .thenExecute(() -> {
                    // The relay has to link while its power comes only through the board.
                    helper.assertTrue(relay.contact() == RelayContact.LINKED,
                            "setup: linked, was " + relay.contact());
                    // FOLLOW on MODE, as in the face test, gives the relay a condition that holds
                    // throughout.
                    helper.assertTrue(relay.configure(player, follow(RelayConditions.MODE),
                            relay.revision()).applied(), "setup: follow Household mode = Home");
                })
                .thenIdle(60)
                .thenExecute(() -> {
                    // Fed through the board, the relay runs and drives.
                    helper.assertTrue(relay.powered(), "fed through the board, the relay runs");
                    // A high output proves power is arriving through the board, since nothing else
                    // feeds the relay.
                    helper.assertTrue(relay.output() == 15, "and drives its line with the coil in");
                    // measuredDrawFePerTick must read exactly 3 FE per tick.
                    helper.assertTrue(relay.measuredDrawFePerTick() == 3,
                            "standby plus coil, 3 FE/t, measured " + relay.measuredDrawFePerTick());

                    // Manual lock held OFF must beat the auto verdict.
                    relay.setManagedLock(FeLock.FORCE_OFF);
                })
                .thenIdle(20)
                .thenExecute(() -> {
                    // Twenty ticks under FORCE_OFF, and the line must be at 0.
                    helper.assertTrue(relay.output() == 0, "locked off at the board: nothing on the line");
                    relay.setManagedLock(FeLock.NONE); // lifting the lock hands it back to the board
                })
                .thenIdle(40)
                .thenExecute(() -> {
                    // Forty ticks after the lock is lifted, the line is back at 15 with no other
                    // change.
                    helper.assertTrue(relay.output() == 15, "unlocked: back on the line");

                    // Now cut the relay's wire at the board.
                    pdu.dropStudWires(2);
                })
                .thenIdle(200) // long enough for its buffer to run out
                .thenExecute(() -> {
                    // After 200 ticks with no wire on stud 2, the relay's output must have dropped
                    // to 0.
                    helper.assertTrue(relay.output() == 0, "cut off from the board, its buffer runs out: no output");
                    // powered() must agree with the output, so a relay that is merely not driving
                    // does not pass.
                    helper.assertFalse(relay.powered(), "and it says it has no power");

                    // Relinks the same connector on the same stud with the same tier.
                    pdu.linkStud(2, stud2, WireTier.COPPER);
                })
                .thenIdle(200)
                .thenExecute(() -> {
                    // Two hundred ticks to recover with no further call on the relay.
                    helper.assertTrue(relay.output() == 15, "wire restored: the relay comes back by itself");
                    // Zero tripped ticks over the whole run, including the period with the wire
                    // cut.
                    helper.assertTrue(leg2Tripped[0] == 0,
                            "the relay's leg tripped for " + leg2Tripped[0] + " ticks");
                })
                .thenSucceed();
    }
}
