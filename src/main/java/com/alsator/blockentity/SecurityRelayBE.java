/*
 * Runs a redstone relay block that buffers FE from a wire network, binds to a security panel's
 * household and drives its redstone output from that household's relay subscription. On each
 * server tick it rebuilds or solves the FE network and re-resolves the panel link every 40 ticks,
 * or sooner when something forces a repoll. While linked it copies the household's config, state
 * and reading. RelayRules then picks a signal level, and RelayPower decides whether the buffered
 * energy can run the logic and the coil. Player actions such as admission, password entry, reset,
 * configuration and acceptance go through the household chosen by admissionHousehold or
 * household(). Any visible change sets syncDue, which sends one client update per tick carrying
 * the fields written by getUpdateTag.
 */
package com.alsator.blockentity;

import com.alsator.block.SecurityRelayBlock;
import com.alsator.network.OpenSecurityPanelPacket;
import com.alsator.network.SecurityRelaySyncPacket;
import com.alsator.power.BoreLinks;
import com.alsator.power.FeGoggle;
import com.alsator.power.FeGridMember;
import com.alsator.power.FeLock;
import com.alsator.power.FeManagedLoad;
import com.alsator.power.FeManagedState;
import com.alsator.power.FePriority;
import com.alsator.power.FeWireNetwork;
import com.alsator.power.SecurityDevice;
import com.alsator.security.LockerCode;
import com.alsator.security.PanelAccess;
import com.alsator.security.PanelSweep;
import com.alsator.security.RelayDevice;
import com.alsator.security.SecurityEndpoint;
import com.alsator.security.SecurityHousehold;
import com.alsator.security.SecurityHouseholds;
import com.alsator.security.SecurityIdentity;
import com.alsator.security.SecurityLink;
import com.alsator.security.SecurityLog;
import com.alsator.security.SecuritySegment;
import com.alsator.security.SensorKind;
import com.alsator.security.Truth;
import com.alsator.security.relay.RelayBehavior;
import com.alsator.security.relay.RelayCodec;
import com.alsator.security.relay.RelayCondition;
import com.alsator.security.relay.RelayConfig;
import com.alsator.security.relay.RelayContact;
import com.alsator.security.relay.RelayPower;
import com.alsator.security.relay.RelayReading;
import com.alsator.security.relay.RelayRules;
import com.alsator.security.relay.RelayState;
import com.alsator.security.relay.RelaySubscription;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Acts as a grid member and managed load for the FE network, as a security device and relay for
 * the household system, as a bore socket for pipe links and as a goggle tooltip source. The
 * interface methods near the end connect each of those roles to the fields below.
 */
public class SecurityRelayBE extends BlockEntity implements FeGridMember, FeManagedLoad, SecurityDevice,
        RelayDevice, BoreLinks.Socket, IHaveGoggleInformation {

    /**
     * Interval in ticks between panel link resolutions. Setting sincePolicy to this value makes
     * the very next tick resolve at once, which is how repoll, offerPanel, accept and load force
     * an early check.
     */
    private static final int POLICY_TICKS = 40;

    /**
     * Squared distance limit; 64.0 is 8 blocks squared.
     */
    public static final double REACH_SQ = 64.0D;

    /**
     * FE buffer filled through energyView and spent by RelayPower.step each tick. It stays within
     * 0..200 and is clamped to that range when loaded.
     */
    private int energy;

    /**
     * Wire network this relay belongs to. It stays null until FeWireNetwork.buildFrom hands one
     * over through adoptNetwork, and invalidateNetwork sets it back to null.
     */
    @Nullable
    private FeWireNetwork network;

    /**
     * Priority, lock and shed flags used by the FE manager. Priority starts CRITICAL in the
     * constructor. The suppressed flag feeds the power step and the forced-off flag feeds the
     * rated draw.
     */
    private final FeManagedState managed = new FeManagedState();
    /**
     * ratedDraw is what RelayPower.rated reports for the current forced-off state; measuredDraw is
     * what the last tick actually paid.
     */
    private int ratedDraw;
    private int measuredDraw;

    /**
     * Pipe positions linked to this block as a bore socket; addBore stores them immutable and
     * without duplicates.
     */
    private final List<BlockPos> bores = new ArrayList<>(1);

    /**
     * Starts at POLICY_TICKS so the first server tick resolves the panel link immediately.
     */
    private int sincePolicy = POLICY_TICKS;

    /**
     * relayId names this relay to the household and is created on the first tick. placer and
     * placerName let link() auto-claim for a device editor. panelPos is the panel in use, claimed
     * is the household id once a claim stands, and offeredPanel is a position pushed in by
     * offerPanel before any link exists.
     */
    @Nullable private UUID relayId;
    @Nullable private UUID placer;
    private String placerName = "";
    @Nullable private BlockPos panelPos;
    @Nullable private UUID claimed;
    @Nullable private BlockPos offeredPanel;
    /**
     * Link state used by RelayRules, the tooltip and device reporting: UNBOUND, CANDIDATE, LINKED,
     * UNKNOWN or LOST.
     */
    private RelayContact contact = RelayContact.UNBOUND;

    /**
     * Last copies taken from the household subscription. receive() replaces all four together.
     * When not linked they keep their last values, which the tooltip describes as holding what it
     * had.
     */
    private RelayConfig config = RelayConfig.DEFAULT;
    private long revision;
    private RelayState received = RelayState.seed(0L);
    private RelayReading reading = RelayReading.NONE;

    /**
     * Trigger marker passed back into RelayRules.signal. It updates only on ticks where the coil
     * runs at a positive level, so a tick without power does not consume a trigger.
     */
    private long seenTrigger = Long.MIN_VALUE;
    private int output;
    private boolean powered;

    /**
     * Game times of the last output change, pending flip and reset press, with Long.MIN_VALUE
     * meaning never. They and pulseLeft are kept for client display and are not saved.
     */
    private long outputChangedAt = Long.MIN_VALUE;
    private long pendingChangedAt = Long.MIN_VALUE;
    private long resetPressedAt = Long.MIN_VALUE;
    private int pulseLeft;

    /**
     * Starts true so the first tick pushes a full client update.
     */
    private boolean syncDue = true;

    public SecurityRelayBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        this.managed.setPriority(FePriority.CRITICAL);
    }

    // Receive-only buffer: takes up to 64 FE per call, holds at most 200 FE.
    private final IEnergyStorage energyView = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int amount, boolean simulate) {
            // Example: with energy at 180 and 100 offered, min(100, 64) = 64 and then min(64, 20)
            // = 20 is taken, so the buffer tops out at exactly 200.
            int taken = Math.min(Math.min(amount, 64), 200 - energy);
            // A full buffer or a non-positive offer returns 0 without marking the block changed.
            if (taken <= 0) {
                return 0;
            }
            // Simulated calls report the amount but leave energy and the save flag untouched.
            if (!simulate) {
                energy += taken;
                setChanged();
            }
            return taken;
        }

        @Override
        public int extractEnergy(int amount, boolean simulate) {
            // Extraction always returns 0, so neighbours cannot draw from the relay's buffer.
            return 0;
        }

        @Override
        public int getEnergyStored() {
            return energy;
        }

        @Override
        public int getMaxEnergyStored() {
            return 200;
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            return true;
        }
    };

    public IEnergyStorage energyHandle() {
        return energyView;
    }

    /**
     * Static figure of 3 FE per tick. tick() charges through RelayPower.step and does not read
     * this value.
     */
    public static int drawPerTick() {
        return 3;
    }

    public void tick() {
        // All logic runs on the server. The client copy changes only through handleUpdateTag.
        if (level == null || level.isClientSide()) {
            return;
        }
        long gameTime = level.getGameTime();
        // The id is created lazily on the first server tick, so a freshly placed relay has none
        // until then; it is saved with the block.
        if (relayId == null) {
            relayId = UUID.randomUUID();
            setChanged();
        }

        // When the network is missing or dirty, stale bore links are pruned first. If pruning
        // returns true, the rest of this tick is skipped. Otherwise the network is rebuilt from
        // this node and handed back through adoptNetwork.
        if (network == null || network.isDirty()) {
            if (BoreLinks.prune(level, this)) {
                return;
            }
            FeWireNetwork.buildFrom(this);
        }
        if (network != null) {
            // Lets the network balance its flow for this game tick before the relay spends from
            // its own buffer.
            network.solveOnce(level);
        }
        // Shedding holds only while the network is PDU-managed this tick. Off a managed network
        // the flag is cleared every tick, so a stale shed cannot persist.
        if (network == null || !network.isPduManaged(gameTime)) {
            setManagedShed(false);
        }
        ratedDraw = RelayPower.rated(managed.isForcedOff());

        // Pre-increment: with the counter at 39, this tick makes it 40, runs findPolicy and
        // restarts from 0.
        if (++sincePolicy >= POLICY_TICKS) {
            sincePolicy = 0;
            findPolicy(gameTime);
        }

        // While linked, a missing subscription means the household no longer lists this relay, so
        // it turns LOST and forces a policy check on the next tick. Otherwise the household is
        // advanced to the current time and the subscription's data is copied in.
        if (contact == RelayContact.LINKED) {
            RelaySubscription subscription = subscription();
            if (subscription == null) {
                sincePolicy = POLICY_TICKS;
                contact = RelayContact.LOST;
            } else {
                SecurityHousehold household = household();
                if (household != null) {
                    household.advance(gameTime);
                }
                receive(subscription, gameTime);
            }
        }

        // The signal is computed from the received config and state, the current reading truth and
        // the contact, even when not linked; the fourth argument is always true here.
        RelayRules.Output out = RelayRules.signal(config, received, reading.truth(), true, contact, gameTime, seenTrigger);

        // RelayPower.step spends from the buffer. logicRuns sets the powered flag, and coilRuns
        // decides whether the computed level reaches the output; when the coil cannot run, the
        // output drops to 0.
        RelayPower.Tick step = RelayPower.step(energy, managed.isSuppressed(), out.level() > 0);
        energy = step.energyAfter();
        measuredDraw = step.paid();

        boolean nowPowered = step.logicRuns();
        int actual = step.coilRuns() ? out.level() : 0;
        if (step.coilRuns() && out.level() > 0) {
            seenTrigger = out.seenTrigger();
        }

        if (nowPowered != powered) {
            powered = nowPowered;
            syncDue = true;
        }
        // An output change records its time, saves, and notifies neighbours so that redstone
        // reading signalTowards sees the new level.
        if (actual != output) {
            output = actual;
            outputChangedAt = gameTime;
            setChanged();
            level.updateNeighborsAt(worldPosition, getBlockState().getBlock());
            syncDue = true;
        }
        // pulseLeft is compared with its last value so the countdown syncs to clients each tick it
        // moves.
        int remaining = pulseLeft(gameTime);
        if (remaining != pulseLeft) {
            pulseLeft = remaining;
            syncDue = true;
        }

        // Paying energy changes the saved buffer, so the block is marked changed.
        if (step.paid() > 0) {
            setChanged();
        }
        // At most one client block update goes out per tick, however many fields changed.
        if (syncDue) {
            syncDue = false;
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Copies all four subscription fields every call, but saves and syncs only when the config,
     * revision, saved state fields or reading truth differ, so identical data each tick sends no
     * packet. pendingChangedAt follows a flip of the pending flag independently of that test.
     */
    private void receive(RelaySubscription subscription, long gameTime) {
        boolean wasPending = received.pending();
        boolean changed = !subscription.config().equals(config)
                || subscription.revision() != revision
                || RelayRules.savedFieldsDiffer(received, subscription.state())
                || subscription.reading().truth() != reading.truth();
        config = subscription.config();
        revision = subscription.revision();
        received = subscription.state();
        reading = subscription.reading();
        if (received.pending() != wasPending) {
            pendingChangedAt = gameTime;
        }
        if (changed) {
            setChanged();
            syncDue = true;
        }
    }

    /**
     * Ticks left in a running pulse, for display, capped at 200; a pulseUntil of Long.MIN_VALUE
     * means no pulse. Example: pulseUntil 1050 at game time 1000 gives 50. Time 1050 or later, or
     * a behaviour other than PULSE, gives 0.
     */
    private int pulseLeft(long gameTime) {
        if (config.behavior() != RelayBehavior.PULSE || received.pulseUntil() == Long.MIN_VALUE
                || gameTime >= received.pulseUntil()) {
            return 0;
        }
        long remaining = received.pulseUntil() - gameTime;
        return (int) Math.min(200L, remaining);
    }

    /**
     * Asks SecurityLink.resolve whether a panel holds. It passes the current panel, whether a
     * position is remembered, whether that chunk is loaded, whether a search is possible (a
     * network or an offer exists), and searchCircuit as the finder. Only a change of contact saves
     * and syncs.
     */
    private void findPolicy(long gameTime) {
        SecurityLink.Contact result = SecurityLink.resolve(panel(), panelPos != null,
                panelPos != null && level.isLoaded(panelPos), network != null || offeredPanel != null, this::searchCircuit);
        RelayContact prior = contact;
        switch (result.state()) {
            // A claimed relay shows UNKNOWN. An unclaimed one stays CANDIDATE if it was already
            // waiting for acceptance, and otherwise falls back to UNBOUND.
            case UNKNOWN -> contact = claimed != null ? RelayContact.UNKNOWN
                    : (contact == RelayContact.CANDIDATE ? RelayContact.CANDIDATE : RelayContact.UNBOUND);
            case LOST -> {
                // The panel position is forgotten but claimed is kept, so a claimed relay reports
                // LOST rather than UNBOUND.
                panelPos = null;
                contact = claimed != null ? RelayContact.LOST : RelayContact.UNBOUND;
            }
            case LINKED -> link((HomeSecurityPanelBE) result.panel(), gameTime);
            default -> {
            }
        }
        if (contact != prior) {
            setChanged();
            syncDue = true;
        }
    }

    /**
     * Records the panel and drops any pending offer, then looks up this relay's standing in the
     * panel's household. Without a household, contact is left as it was.
     */
    private void link(@Nullable HomeSecurityPanelBE panel, long gameTime) {
        if (panel == null) {
            return;
        }
        panelPos = panel.getBlockPos();
        offeredPanel = null;
        SecurityHousehold household = panel.household();
        if (household == null) {
            return;
        }

        SecurityEndpoint endpoint = SecurityIdentity.at(level, worldPosition);
        RelaySubscription standing = household.relayStandingAt(relayId, endpoint, gameTime);
        // A standing bound to another endpoint means this relay id was copied; start over with a fresh id.
        if (standing != null && !standing.endpoint().equals(endpoint)) {
            relayId = UUID.randomUUID();
            claimed = null;
            standing = null;
        }
        // Without a standing, a placer whose roster role allows editing devices claims the relay
        // automatically, under the relay id and endpoint in force at this point.
        if (standing == null && placer != null && household.roster().roleOf(placer).mayEditDevices()) {
            standing = household.claimRelay(relayId, endpoint, placer, placerName, gameTime);
        }
        // Otherwise the relay waits as CANDIDATE until someone accepts it through accept().
        if (standing == null) {
            claimed = null;
            contact = RelayContact.CANDIDATE;
            return;
        }
        // A standing, found or freshly claimed, binds the household id and copies its data at once
        // rather than on the next tick.
        claimed = household.id();
        contact = RelayContact.LINKED;
        receive(standing, gameTime);
    }

    @Nullable
    private HomeSecurityPanelBE searchCircuit() {
        // Prefers the nearest panel reached along the wire network and falls back to the offered
        // panel; both lookups also receive claimed.
        HomeSecurityPanelBE panel = PanelSweep.nearest(level, network, worldPosition, worldPosition, claimed);
        return panel == null ? SecurityIdentity.offered(level, offeredPanel, worldPosition, claimed) : panel;
    }

    @Nullable
    public HomeSecurityPanelBE panel() {
        // Returns the remembered panel only if its chunk is loaded, it is still a panel block
        // entity, and SecurityIdentity accepts it for this position and claimed household;
        // otherwise null.
        if (level == null || panelPos == null || !level.isLoaded(panelPos)) {
            return null;
        }
        if (!(level.getBlockEntity(panelPos) instanceof HomeSecurityPanelBE panel)) {
            return null;
        }
        return SecurityIdentity.accepts(level, claimed, worldPosition, panel) ? panel : null;
    }

    @Nullable
    public SecurityHousehold household() {
        // An unclaimed relay has no household; a claimed one is looked up by id in the level's
        // SecurityHouseholds, which may itself be absent.
        if (claimed == null) {
            return null;
        }
        SecurityHouseholds households = SecurityHouseholds.of(level);
        return households == null ? null : households.find(claimed);
    }

    @Nullable
    public SecurityHousehold candidateHousehold() {
        // Reads the household of the remembered panel without the acceptance check that panel()
        // makes, since a CANDIDATE relay has no claim yet.
        HomeSecurityPanelBE panel = panelPos == null || level == null || !level.isLoaded(panelPos) ? null
                : (level.getBlockEntity(panelPos) instanceof HomeSecurityPanelBE found ? found : null);
        return panel == null ? null : panel.household();
    }

    @Nullable
    private RelaySubscription subscription() {
        SecurityHousehold household = household();
        // Null unless a claim exists, the household is found and it lists this relay id.
        return household == null || relayId == null ? null : household.relay(relayId);
    }

    @Nullable
    private SecurityHousehold admissionHousehold() {
        // Candidates are gated by the panel's household and bound relays by their claimed one, so
        // the same password rules apply before and after acceptance.
        return contact == RelayContact.CANDIDATE ? candidateHousehold() : household();
    }

    public boolean admits(ServerPlayer player) {
        // A null player or level denies. With no household, anyone is admitted. Otherwise
        // PanelAccess decides from the password, the always-ask setting, ownership and access
        // level. If it does not give OPEN, an admission the household still honours at the current
        // time lets the player in.
        if (player == null || level == null) {
            return false;
        }
        SecurityHousehold household = admissionHousehold();
        if (household == null) {
            return true;
        }
        UUID playerId = player.getUUID();
        return PanelAccess.demand(household.hasPassword(), household.alwaysAsk(),
                household.roster().isOwner(playerId), household.roster().levelOf(playerId))
                == PanelAccess.Entry.OPEN
                || household.admitted(playerId, level.getGameTime());
    }

    public void refreshAdmission(ServerPlayer player) {
        SecurityHousehold household = admissionHousehold();
        if (household == null || player == null || level == null) {
            return;
        }
        // Extends the player's existing admission from the current game time; nothing happens
        // without a household.
        household.refreshAdmission(player.getUUID(), level.getGameTime());
    }

    public void askPassword(ServerPlayer player) {
        SecurityHousehold household = admissionHousehold();
        if (household == null || player == null) {
            return;
        }
        // Sends OpenSecurityPanelPacket.askAtRelay for this position with the household's house;
        // nothing is sent without a household.
        PacketDistributor.sendToPlayer(player, OpenSecurityPanelPacket.askAtRelay(worldPosition, household.house()));
    }

    public void offerPassword(ServerPlayer player, String typed) {
        SecurityHousehold household = admissionHousehold();
        if (player == null || level == null) {
            return;
        }
        // Without a household the client is told to shut its screen instead of getting a verdict.
        if (household == null) {
            PacketDistributor.sendToPlayer(player, OpenSecurityPanelPacket.shut(worldPosition));
            return;
        }
        long gameTime = level.getGameTime();
        // OPENED admits the player and sends the relay sync packet with no verdict. Any other
        // result gets a verdict whose lockout is read after this attempt; for example, 41 ticks is
        // sent as (41 + 19) / 20 = 3 seconds, and 40 as 2.
        LockerCode.Result result = household.offerPassword(typed, gameTime);
        if (result == LockerCode.Result.OPENED) {
            household.admit(player.getUUID(), gameTime);
            PacketDistributor.sendToPlayer(player, SecurityRelaySyncPacket.open(this, player));
            return;
        }
        // A tamper result trips the panel when one matching the household is loaded; otherwise it
        // is written straight to the household log as a FAULT.
        if (result == LockerCode.Result.TAMPER) {
            String name = player.getGameProfile().getName();
            String message = name + " failed the house code at a Security Relay";
            HomeSecurityPanelBE panel = admissionPanel();
            if (panel != null) {
                panel.tripped(worldPosition, SensorKind.TAMPER, message);
            } else {
                household.log().add(gameTime, "relay", "Security Relay", message, SecurityLog.Verdict.FAULT);
            }
        }
        // Lockout ticks rounded up to whole seconds.
        PacketDistributor.sendToPlayer(player,
                OpenSecurityPanelPacket.verdict(worldPosition, result, (household.passwordLockout(gameTime) + 19) / 20,
                household.house(), 4));
    }

    @Nullable
    private HomeSecurityPanelBE admissionPanel() {
        // Panel used for tamper reports. It must be loaded, be a panel block entity and belong to
        // the same household that admission uses; otherwise null.
        if (level == null || panelPos == null || !level.isLoaded(panelPos)) {
            return null;
        }
        SecurityHousehold household = admissionHousehold();
        return household == null || !(level.getBlockEntity(panelPos) instanceof HomeSecurityPanelBE panel)
                || !household.id().equals(panel.householdId()) ? null : panel;
    }

    public RelayRules.ResetVerdict pressReset(ServerPlayer player) {
        if (level == null) {
            return RelayRules.ResetVerdict.NO_CONTACT;
        }
        // The press time and a sync are recorded even when the reset fails, so clients always see
        // the press.
        resetPressedAt = level.getGameTime();
        syncDue = true;
        SecurityHousehold household = household();
        if (household == null || relayId == null) {
            return RelayRules.ResetVerdict.NO_CONTACT;
        }
        // The household checks the player and whether the relay is LINKED. A completed reset
        // re-reads the subscription at once so the cleared state shows without waiting a tick.
        RelayRules.ResetVerdict verdict = household.resetRelay(relayId, player.getUUID(),
                player.getGameProfile().getName(), contact == RelayContact.LINKED, level.getGameTime());
        if (verdict.done()) {
            RelaySubscription subscription = subscription();
            if (subscription != null) {
                receive(subscription, level.getGameTime());
            }
        }
        return verdict;
    }

    /**
     * Only a LINKED relay with an id and a household may configure, and the household checks
     * wantedRevision and the player. The subscription is re-read whatever the verdict, so a
     * rejected edit still refreshes config and revision to the household's copy.
     */
    public RelayRules.ConfigVerdict configure(ServerPlayer player, RelayConfig proposed, long wantedRevision) {
        SecurityHousehold household = household();
        if (household == null || relayId == null || level == null || contact != RelayContact.LINKED) {
            return RelayRules.ConfigVerdict.FORBIDDEN;
        }
        RelayRules.ConfigVerdict verdict = household.configureRelay(relayId, proposed, wantedRevision,
                player.getUUID(), player.getGameProfile().getName(), level.getGameTime());
        RelaySubscription subscription = subscription();
        if (subscription != null) {
            receive(subscription, level.getGameTime());
        }
        return verdict;
    }

    /**
     * Claims the relay for the panel's household on the player's behalf, but only while it is a
     * CANDIDATE. Success forces a policy check on the next tick so that link() finds the new
     * standing and turns LINKED.
     */
    public boolean accept(ServerPlayer player) {
        SecurityHousehold household = candidateHousehold();
        if (household == null || relayId == null || level == null || contact != RelayContact.CANDIDATE) {
            return false;
        }
        if (household.claimRelay(relayId, SecurityIdentity.at(level, worldPosition),
                player.getUUID(), player.getGameProfile().getName(), level.getGameTime()) == null) {
            return false;
        }
        sincePolicy = POLICY_TICKS;
        return true;
    }

    /**
     * A null player leaves any earlier placer in place.
     */
    public void setPlacer(@Nullable Player player) {
        if (player != null) {
            placer = player.getUUID();
            placerName = player.getGameProfile().getName();
            setChanged();
        }
    }

    /**
     * The message key ends in the verdict name in lower case, so NO_CONTACT gives
     * ...reset.no_contact. It is green when the reset was done and red otherwise, and shown on the
     * action bar.
     */
    public static void tell(Player player, RelayRules.ResetVerdict verdict) {
        player.displayClientMessage(Component.translatable("message.create_stats.security_relay.reset."
                + verdict.name().toLowerCase(Locale.ROOT)).withStyle(verdict.done() ? ChatFormatting.GREEN : ChatFormatting.RED), true);
    }

    @Override
    @Nullable
    public UUID relayId() {
        return relayId;
    }

    @Override
    public RelayContact contact() {
        return contact;
    }

    @Override
    public boolean powered() {
        return powered;
    }

    @Override
    public int output() {
        return output;
    }

    @Override
    @Nullable
    public UUID placer() {
        return placer;
    }

    public RelayConfig config() {
        return config;
    }

    @Nullable
    public RelayCondition condition() {
        return config.condition();
    }

    public boolean pending() {
        return received.pending();
    }

    public Truth reading() {
        return reading.truth();
    }

    public RelayReading readingDetail() {
        return reading;
    }

    public long revision() {
        return revision;
    }

    public long lastTriggerAt() {
        return received.lastTriggerAt();
    }

    /**
     * Cached value refreshed in tick() and synced to clients, not recomputed here.
     */
    public int pulseLeft() {
        return pulseLeft;
    }

    public long outputChangedAt() {
        return outputChangedAt;
    }

    public long pendingChangedAt() {
        return pendingChangedAt;
    }

    public long resetPressedAt() {
        return resetPressedAt;
    }

    public int energy() {
        return energy;
    }

    @Override
    public void repoll() {
        // Forces findPolicy on the next tick.
        sincePolicy = POLICY_TICKS;
    }

    @Override
    public void offerPanel(BlockPos pos) {
        // Offers are ignored once a panel is remembered, when null, or when they repeat the
        // current offer; a new offer forces a policy check on the next tick.
        if (panelPos != null || pos == null || pos.equals(offeredPanel)) {
            return;
        }
        offeredPanel = pos.immutable();
        sincePolicy = POLICY_TICKS;
    }

    @Override
    public void releasePanel(BlockPos pos) {
        // Forgets the position wherever it is held; losing the active panel also forces a policy
        // check on the next tick.
        if (pos == null) {
            return;
        }
        if (pos.equals(offeredPanel)) {
            offeredPanel = null;
        }
        if (pos.equals(panelPos)) {
            panelPos = null;
            sincePolicy = POLICY_TICKS;
        }
    }

    @Override
    public SecurityDevice.DeviceClass deviceClass() {
        return SecurityDevice.DeviceClass.RELAY;
    }

    @Override
    public SecurityDevice.DeviceState deviceState() {
        // Unpowered takes precedence, so a relay without power reports UNPOWERED even if output
        // was last nonzero.
        if (!powered) {
            return SecurityDevice.DeviceState.UNPOWERED;
        }
        return output > 0 ? SecurityDevice.DeviceState.ACTIVE : SecurityDevice.DeviceState.IDLE;
    }

    @Override
    @Nullable
    public BlockPos governingPanel() {
        // Reports a panel only for claimed relays, so a CANDIDATE's remembered panel is not
        // presented as governing it.
        return claimed == null ? null : panelPos;
    }

    @Override
    @Nullable
    public UUID governingHousehold() {
        return claimed;
    }

    @Override
    public long nodeKey() {
        // The packed block position serves as this node's key in the wire network.
        return worldPosition.asLong();
    }

    @Override
    public int storedEnergy() {
        // The grid sees no buffer or stored energy of the relay's own; energy reaches it through
        // attachedStorage, which is energyView, at a transfer rate of 64 that matches
        // receiveEnergy's per-call cap.
        return 0;
    }

    @Override
    public void setStoredEnergy(int amount) {
    }

    @Override
    public int bufferCapacity() {
        return 0;
    }

    @Override
    public int transferRate() {
        return 64;
    }

    @Override
    public IEnergyStorage attachedStorage() {
        return energyView;
    }

    @Override
    public boolean isGone(Level level) {
        // Gone once removed or moved to a different level than the one the network is asking
        // about.
        return isRemoved() || getLevel() != level;
    }

    @Override
    public void setLastFlow(int amount) {
    }

    @Override
    public void adoptNetwork(FeWireNetwork built) {
        network = built;
    }

    @Override
    @Nullable
    public FeWireNetwork network() {
        return network;
    }

    @Override
    public void invalidateNetwork() {
        if (network != null) {
            network.markDirty();
            network = null;
        }
        sincePolicy = POLICY_TICKS;
    }

    @Override
    public BlockPos borePosition() {
        return worldPosition;
    }

    @Override
    public List<BlockPos> bores() {
        return bores;
    }

    @Override
    public boolean addBore(BlockPos pipe) {
        // Returns false for a duplicate so the caller knows nothing changed; new entries are
        // stored immutable.
        if (bores.contains(pipe)) {
            return false;
        }
        bores.add(pipe.immutable());
        return true;
    }

    @Override
    public boolean removeBore(BlockPos pipe) {
        return bores.remove(pipe);
    }

    @Override
    public void invalidate(Level level) {
        setChanged();
        invalidateNetwork();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    public int ratedDrawFePerTick() {
        return ratedDraw;
    }

    @Override
    public int measuredDrawFePerTick() {
        return measuredDraw;
    }

    @Override
    public FePriority managedPriority() {
        return managed.priority();
    }

    @Override
    public void setManagedPriority(FePriority p) {
        managed.setPriority(p);
        setChanged();
    }

    @Override
    public FeLock managedLock() {
        return managed.lock();
    }

    @Override
    public void setManagedLock(FeLock lock) {
        managed.setLock(lock);
        setChanged();
    }

    @Override
    public void setManagedShed(boolean flag) {
        if (managed.isShed() == flag) {
            return;
        }
        managed.setShed(flag);
        setChanged();
    }

    @Override
    public boolean isManagedShed() {
        return managed.isShed();
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        tooltip.add(FeGoggle.title("Security Relay"));

        RelayCondition condition = config.condition();
        if (!powered) {
            tooltip.add(FeGoggle.bad("No power, output 0"));
        } else if (contact == RelayContact.UNBOUND) {
            tooltip.add(FeGoggle.warn("No household on this circuit"));
        } else if (contact == RelayContact.CANDIDATE) {
            tooltip.add(FeGoggle.warn("Waiting to be accepted at the panel"));
        } else if (contact == RelayContact.UNKNOWN) {
            tooltip.add(FeGoggle.warn("Panel asleep, holding what it had"));
        } else if (contact == RelayContact.LOST) {
            tooltip.add(FeGoggle.bad("Household lost, holding what it had"));
        } else if (output > 0) {
            tooltip.add(FeGoggle.ok("Output 15"));
        } else {
            tooltip.add(FeGoggle.dim("Output 0"));
        }

        if (contact.bound()) {
            // A config with no condition object is shown as unsupported; otherwise the condition
            // and behaviour are shown by their translation keys.
            String what = condition == null ? "Unsupported condition" : Component.translatable("relay.create_stats.condition." + condition.langKey()).getString();
            String behavior = Component.translatable("relay.create_stats.behavior." + config.behavior().key()).getString();
            tooltip.add(FeGoggle.dim(what + ", " + behavior));
            if (received.pending()) {
                tooltip.add(FeGoggle.warn("Holding an incident, reset to clear"));
            }
        }

        tooltip.add(FeGoggle.stored(energy, 200));
        tooltip.add(FeGoggle.draw(measuredDraw));
        return true;
    }

    @Override
    public void setRemoved() {
        // Invalidating after removal makes the remaining members rebuild without this node.
        super.setRemoved();
        invalidateNetwork();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        tag.putInt("Energy", energy);
        tag.putInt("Tier", managed.priorityOrdinal());
        tag.putInt("Lock", managed.lockOrdinal());
        if (relayId != null) {
            tag.putUUID("RelayId", relayId);
        }
        if (placer != null) {
            tag.putUUID("Placer", placer);
            tag.putString("PlacerName", placerName);
        }
        if (panelPos != null) {
            tag.putLong("Panel", panelPos.asLong());
        }
        if (claimed != null) {
            tag.putUUID("PanelHousehold", claimed);
        }
        if (relayId != null) {
            tag.put("Received", RelayCodec.save(new RelaySubscription(relayId, SecurityEndpoint.legacy(worldPosition.asLong()),
                    config, revision, received, 0L, null)));
        }
        tag.putLong("SeenTrigger", seenTrigger);
        tag.putInt("Output", output);
        BoreLinks.save(tag, bores);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        // Energy is clamped to 0..200 and output to 0..15 so a damaged tag cannot break either
        // range.
        this.energy = Math.max(0, Math.min(200, tag.getInt("Energy")));
        if (tag.contains("Tier")) {
            // Priority and lock are restored only when Tier was saved; otherwise the CRITICAL
            // default from the constructor stays.
            this.managed.load(tag.getInt("Tier"), tag.getInt("Lock"));
        }
        relayId = tag.hasUUID("RelayId") ? tag.getUUID("RelayId") : null;
        placer = tag.hasUUID("Placer") ? tag.getUUID("Placer") : null;
        placerName = tag.getString("PlacerName");
        panelPos = tag.contains("Panel") ? BlockPos.of(tag.getLong("Panel")) : null;
        claimed = tag.hasUUID("PanelHousehold") ? tag.getUUID("PanelHousehold") : null;
        RelaySubscription received = tag.contains("Received") ? RelayCodec.load(tag.getCompound("Received")) : null;
        // Received is applied only when RelayCodec reads it back as supported; otherwise the
        // defaults remain.
        if (received != null && received.supported()) {
            config = received.config();
            revision = received.revision();
            this.received = received.state();
        }
        // Reading resets to NONE, and contact to UNKNOWN for claimed relays or UNBOUND otherwise,
        // until the first policy check, which the last line makes happen on the next tick.
        reading = RelayReading.NONE;
        seenTrigger = tag.contains("SeenTrigger") ? tag.getLong("SeenTrigger") : Long.MIN_VALUE;
        output = Math.max(0, Math.min(15, tag.getInt("Output")));
        contact = claimed != null ? RelayContact.UNKNOWN : RelayContact.UNBOUND;
        bores.clear();
        bores.addAll(BoreLinks.load(tag));
        sincePolicy = POLICY_TICKS;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Out", output);
        tag.putInt("Contact", contact.ordinal());
        tag.putBoolean("Powered", powered);
        tag.putString("Cond", config.conditionId());
        tag.putString("Beh", config.behavior().key());
        tag.putInt("PulseT", config.pulseTicks());
        tag.putString("ModeKey", config.mode());
        tag.putBoolean("Pend", received.pending());
        tag.putInt("PulseLeft", pulseLeft);
        tag.putInt("Truth", reading.truth().ordinal());
        tag.putLong("OutAt", outputChangedAt);
        tag.putLong("PendAt", pendingChangedAt);
        tag.putLong("PressAt", resetPressedAt);
        tag.putInt("Energy", energy);
        tag.putInt("Draw", measuredDraw);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider provider) {
        // Builds a display config from the sent condition id, behaviour key, pulse length clamped
        // to 1..200 and mode; an unknown behaviour key becomes FOLLOW. Only the pending flag of
        // received is replaced.
        output = tag.getInt("Out");
        contact = RelayContact.byOrdinal(tag.getInt("Contact"));
        powered = tag.getBoolean("Powered");
        RelayBehavior behavior = RelayBehavior.byKey(tag.getString("Beh"));
        config = new RelayConfig(tag.getString("Cond"), behavior == null ? RelayBehavior.FOLLOW : behavior,
                Math.max(1, Math.min(200, tag.getInt("PulseT"))),
                tag.getString("ModeKey"), null);
        received = received.withPending(tag.getBoolean("Pend"));
        pulseLeft = tag.getInt("PulseLeft");
        reading = RelayReading.of(Truth.byOrdinal(tag.getInt("Truth")));
        outputChangedAt = tag.getLong("OutAt");
        pendingChangedAt = tag.getLong("PendAt");
        resetPressedAt = tag.getLong("PressAt");
        energy = tag.getInt("Energy");
        measuredDraw = tag.getInt("Draw");
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider provider) {
        CompoundTag tag = packet.getTag();
        // A packet without a tag leaves the client state unchanged.
        if (tag != null) {
            handleUpdateTag(tag, provider);
        }
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // ClientboundBlockEntityDataPacket.create fills the packet from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    public int signalTowards() {
        // The current output level, read by the block for redstone queries.
        return output;
    }

    public BlockPos outputPos() {
        // The neighbour behind the block's facing; for example, FACING north gives the position
        // one block south.
        return worldPosition.relative(getBlockState().getValue(SecurityRelayBlock.FACING).getOpposite());
    }

    public SecurityEndpoint endpoint() {
        // Unlike link(), which identifies the relay by its own position, this endpoint is anchored
        // at SecuritySegment.policyAnchor.
        return SecurityIdentity.at(level, SecuritySegment.policyAnchor(level, worldPosition));
    }
}
