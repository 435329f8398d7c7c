/*
 * Moves FE between a foreign endpoint and the mod's FE grid through one shared buffer, in the
 * direction set by the lever mode. Each server tick, tick() notes mode changes and rolls the
 * buffer's seam movement into the import/export meter rates. On a 20-tick cadence, or when forced,
 * it runs survey(). It then pumps the seam wire, a bolted face neighbour and a plain handler on
 * the grid face, judges a fault and syncs clients. Three IEnergyStorage ports expose the same
 * buffer, gated by mode, loop verdict and managed state, and every wire change goes through
 * linksChanged to force a fresh survey.
 */
package com.alsator.blockentity;

import com.alsator.block.UniversalPowerCouplerBlock;
import com.alsator.compat.CreateAdditionCompatHelper;
import com.alsator.compat.NewAgeCompatHelper;
import com.alsator.power.ConnectorTier;
import com.alsator.power.CouplerBuffer;
import com.alsator.power.CouplerEndpoint;
import com.alsator.power.CouplerFault;
import com.alsator.power.CouplerForeign;
import com.alsator.power.CouplerLoop;
import com.alsator.power.CouplerPrice;
import com.alsator.power.CouplerPushPlan;
import com.alsator.power.CouplerRating;
import com.alsator.power.CouplerSockets;
import com.alsator.power.CouplerSpanWatch;
import com.alsator.power.CouplerSyncGate;
import com.alsator.power.FeGoggle;
import com.alsator.power.FeGridMember;
import com.alsator.power.FeLock;
import com.alsator.power.FeManagedLoad;
import com.alsator.power.FeManagedState;
import com.alsator.power.FePriority;
import com.alsator.power.FeStudPanel;
import com.alsator.power.FeWireNetwork;
import com.alsator.power.FeWireTerminal;
import com.alsator.power.ForeignTerminalNode;
import com.alsator.power.NewAgeFeed;
import com.alsator.power.PowerCouplerMode;
import com.alsator.power.WireTier;
import com.alsator.registry.ModDataComponents;
import com.alsator.registry.ModItems;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

/**
 * Couples a foreign energy endpoint (on the foreign face or via a seam wire)
 * with our FE grid (on the opposite face or via grid wires). The lever mode
 * decides the direction: pull, push or off. The buffered energy travels as
 * item data ({@code STORED_FE}).
 */
public class UniversalPowerCouplerBE extends SmartBlockEntity implements FeManagedLoad, FeWireTerminal, IHaveGoggleInformation {
    /** Default per-tick transfer rating. */
    public static final int RATE_FE_PER_TICK = 8192;
    /**
     * Buffer capacity. It is the max every port reports, an input to the rating and the fault
     * judgement, and the ceiling for the stored-energy sync threshold.
     */
    public static final int BUFFER_FE = 16_384;

    /**
     * Surveys run on game times divisible by this, e.g. 0, 20, 40. Any tick after surveyed is
     * cleared also triggers one.
     */
    private static final int SURVEY_INTERVAL = 20;
    /**
     * Minimum spacing handed to CouplerSyncGate.due for rate-only syncs; state changes ignore it.
     */
    private static final int SYNC_INTERVAL_TICKS = 10;
    /**
     * Meter rates must drift by this much from the last synced values before a rate-only sync
     * fires.
     */
    private static final int SYNC_THRESHOLD_FE = 64;
    /**
     * Stored-energy drift needed for a rate-only sync, checked against BUFFER_FE as the cap.
     */
    private static final int SYNC_THRESHOLD_STORE = 256;

    /** The hand-wired grid reach: the coupler wires like a power connector. */
    private static final int MAX_GRID_LINKS = ConnectorTier.POWER.maxLinks();

    /** Per-level registries for loop detection (see {@link CouplerLoop}). */
    private static final Map<Level, CouplerLoop.Registry> LOOPS = new WeakHashMap<>();

    /**
     * The single store behind all three ports and all pumps. Seam calls and grid calls use
     * separate methods, so the buffer can tell the two sides apart when rolled.
     */
    private final CouplerBuffer buffer = new CouplerBuffer(BUFFER_FE);
    /**
     * Port used on the foreign face when the face verdict is a New Age connector. It moves energy
     * even in a closed direction and signals the mode only through canReceive/canExtract.
     */
    private final IEnergyStorage newAgePort = new NewAgePort();
    /**
     * Port used on the foreign face for Create Addition and generic neighbours; a closed direction
     * returns 0.
     */
    private final IEnergyStorage strictPort = new StrictPort();
    /**
     * The grid-face port; it is the same instance on every call, so the mode and managed gates sit
     * inside its methods.
     */
    private final IEnergyStorage gridPort = new GridPort();

    /**
     * Holds priority, lock, the shed flag and the forced-off/suppressed state that gate pumping
     * and the ports.
     */
    private final FeManagedState managed = new FeManagedState();

    /**
     * Derived only from buffer.roll. Because one is max(0, x) and the other max(0, -x), at most
     * one of the two is non-zero at a time.
     */
    private int importFePerTick;
    private int exportFePerTick;
    /**
     * Set by the loop registry in survey(); while true, every pump returns early and every port
     * gate reports closed.
     */
    private boolean looped;

    // --- judged surveys (server) --------------------------------------------
    private CouplerFault fault = CouplerFault.NONE;
    /**
     * Long.MIN_VALUE means the fault has never changed since placement or load.
     */
    private long faultChangedAt = Long.MIN_VALUE;
    private CouplerEndpoint endpoint = CouplerEndpoint.NONE;
    /** A grid member or an energy handler sits on the grid face. */
    private boolean gridFaceLive;
    /** The coupler's current per-tick transfer rating. */
    private int ratingFePerTick = RATE_FE_PER_TICK;
    /**
     * Far-network figures from the last survey; -1 means the endpoint is not New Age or no survey
     * was made.
     */
    private int theirNodes = -1;
    private int theirSources = -1;
    private int theirGeneration = -1;
    private int theirWire = -1;
    private int theirPullSources = -1;
    /** Game time of the last mode change. */
    private long modeChangedAt = Long.MIN_VALUE;

    // --- the wires ------------------------------------------------------------
    /** Wired links: grid-side terminals plus at most one seam link. */
    private final List<BlockPos> links = new ArrayList<>(2);
    /**
     * Keyed by BlockPos.asLong(); a link without an entry reads as COPPER through tierOf.
     */
    private final Map<Long, WireTier> linkTiers = new HashMap<>(4);
    /** The link that reaches the foreign endpoint, if any — see {@link #wiredSeamPos()}. */
    @Nullable
    private BlockPos seamLink;

    // --- the seam survey -----------------------------------------------------
    private CouplerForeign.Verdict faceVerdict = CouplerForeign.Verdict.EMPTY;
    /**
     * When false, seamHandle() recomputes faceVerdict on its next call; tick() clears it every
     * tick.
     */
    private boolean faceVerdictValid;
    @Nullable
    private PowerCouplerMode seenMode;
    /**
     * Previous forced-off flag; a flip marks the tick dirty so networks are reflooded.
     */
    private boolean seenForcedOff;
    /**
     * Consecutive surveys in which the seam end was not an endpoint; CouplerSpanWatch decides when
     * this drops the wire.
     */
    private int seamMisses;
    /**
     * Per grid link, consecutive surveys without a wire terminal at its end; a link is removed
     * from the map once it reads as present again.
     */
    private final Map<Long, Integer> gridMisses = new HashMap<>(4);
    /**
     * Smoothed far-end acceptance while pushing, the basis of the asked push price; reset on each
     * mode change.
     */
    private final CouplerPrice.Smoothed accepts = new CouplerPrice.Smoothed();
    /** A connector sits on a face other than the foreign face while no seam wire is laid. */
    private boolean wrongFace;
    /** One of our own blocks sits at the seam end. */
    private boolean ownBlockThere;
    /** A New Age connector faces the wrong way. */
    private boolean facesAway;
    /** A bolted New Age connector that is not in pull mode. */
    private boolean theirInert;
    /** A Create Addition connector whose mode opposes ours. */
    private boolean connectorOpposes;

    /** The network survey of the far end ({@code null} = not a New Age net). */
    @Nullable
    private NewAgeCompatHelper.NetworkView theirSurvey;
    /** Grid networks reached from the grid face and the grid links. */
    private List<FeWireNetwork> circuits = List.of();
    /** Cleared to force a survey on the next tick. */
    private boolean surveyed;

    // --- server→client sync memo --------------------------------------------
    private int syncedImport;
    private int syncedExport;
    private int syncedStored;
    private boolean syncedLooped;
    private CouplerFault syncedFault = CouplerFault.NONE;
    private CouplerEndpoint syncedEndpoint = CouplerEndpoint.NONE;
    private boolean syncedGridFace;
    private int syncedRating = RATE_FE_PER_TICK;
    private long syncedModeChangedAt = Long.MIN_VALUE;
    private int syncedLinks;
    /**
     * Long.MIN_VALUE means no sync yet. maybeSync then sends even when nothing moved, and
     * afterTurn resets it to force a send.
     */
    private long lastSyncTick = Long.MIN_VALUE;

    public UniversalPowerCouplerBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * No Create behaviours are attached; all work happens in tick().
     */
    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    // === lever state ===========================================================

    public PowerCouplerMode mode() {
        // A state without the MODE property, e.g. a mismatched block, reads as PULL.
        BlockState s = getBlockState();
        return s.hasProperty(UniversalPowerCouplerBlock.MODE) ? s.getValue(UniversalPowerCouplerBlock.MODE) : PowerCouplerMode.PULL;
    }

    public Direction foreignFace() {
        // Without a FACING property the foreign face falls back to NORTH, which makes the grid
        // face SOUTH.
        BlockState s = getBlockState();
        return s.hasProperty(UniversalPowerCouplerBlock.FACING) ? s.getValue(UniversalPowerCouplerBlock.FACING)
                : Direction.NORTH;
    }

    /** The grid side is the face opposite the foreign face. */
    public Direction gridFace() {
        return foreignFace().getOpposite();
    }

    public int importFePerTick() { return importFePerTick; }
    public int exportFePerTick() { return exportFePerTick; }

    /** The mode-correct crossing rate. */
    public int crossingFePerTick() {
        // PULL reports the import meter; PUSH and off report the export meter.
        return mode() == PowerCouplerMode.PULL ? importFePerTick : exportFePerTick;
    }

    public boolean isLooped() { return looped; }
    public int storedFe() { return buffer.energy(); }
    public long modeChangedAt() { return modeChangedAt; }
    public CouplerFault fault() { return fault; }
    public long faultChangedAt() { return faultChangedAt; }
    public CouplerEndpoint foreignEndpoint() { return endpoint; }
    public boolean gridFaceLive() { return gridFaceLive; }

    /** A live grid face or at least one grid wire. */
    public boolean gridConnected() { return gridFaceLive || gridLinkCount() > 0; }

    public int ratingFePerTick() { return ratingFePerTick; }

    /** Which socket end a link to {@code pos} uses. */
    public CouplerSockets.End socketOf(@Nullable BlockPos pos) {
        // The seam position maps to the foreign end; any other position or null maps to the grid
        // end.
        return CouplerSockets.endOf(isSeamLink(pos));
    }

    public int theirNodes() { return theirNodes; }
    public int theirSources() { return theirSources; }
    public int theirGeneration() { return theirGeneration; }
    public int theirWire() { return theirWire; }
    public int theirPullSources() { return theirPullSources; }
    @Nullable public NewAgeCompatHelper.NetworkView theirSurvey() { return theirSurvey; }

    /** The far end's supply while pulling; 0 otherwise. */
    public int supplyFePerTick() { return supplyFePerTick; }
    /**
     * Written only by survey(). It is zero in PUSH and off, and while looped or forced off.
     */
    private int supplyFePerTick;

    /**
     * The handle exposed on the foreign face: none while a seam wire is laid,
     * otherwise the port matching the face verdict.
     */
    @Nullable
    public IEnergyStorage seamHandle() {
        // A laid seam wire takes over the foreign side, so the face exposes no handle at all.
        if (seamLink != null) return null;
        // The verdict is computed lazily and cached until invalidated; tick() invalidates it every
        // tick, so at most one computation runs per tick after the first request.
        if (!faceVerdictValid && level != null) {
            faceVerdictValid = true;
            faceVerdict = CouplerForeign.Verdict.EMPTY;
            faceVerdict = NewAgeFeed.foreignVerdict(level, worldPosition, foreignFace());
        }
        // NEW_AGE_CONNECTOR gets the lenient port, CREATE_ADDITION and GENERIC the strict one;
        // every other verdict, including EMPTY and OURS, exposes nothing.
        return switch (faceVerdict) {
            case NEW_AGE_CONNECTOR -> newAgePort;
            case CREATE_ADDITION, GENERIC -> strictPort;
            default -> null;
        };
    }

    /** Re-judge the seam face on the next request. */
    public void invalidateForeignSeam() { faceVerdictValid = false; }

    /** The wired seam link, if any. */
    @Nullable
    public BlockPos wiredSeamPos() { return seamLink; }

    /** {@code true} iff {@code pos} is the wired seam link. */
    public boolean isSeamLink(@Nullable BlockPos pos) { return pos != null && pos.equals(seamLink); }

    /** How many links end on grid-side terminals (all links but the seam). */
    public int gridLinkCount() {
        // Example: three links with a seam wire give 3 - 1 = 2 grid links; three links without one
        // give 3.
        return links.size() - (seamLink == null ? 0 : 1);
    }

    /** {@code true} iff {@code pos} holds a foreign endpoint a seam wire can reach. */
    public static boolean isSeamTarget(@Nullable Level level, @Nullable BlockPos pos) {
        // Uses the far verdict, so the judgement rests on what sits at pos and not on which face
        // it touches.
        return NewAgeFeed.farVerdict(level, pos).isEndpoint();
    }

    /** The seam wire's rate from its tier; -1 without a seam wire. */
    private int seamWireRate() {
        // Base connector rate times the seam tier's multiplier; with a base of 1,000 and a
        // multiplier of 4 the seam caps at 4,000. Returns -1 when no seam exists, which survey
        // passes on as "no seam limit".
        return seamLink == null ? -1 : PowerConnectorBE.baseTransferRate() * tierOf(seamLink).multiplier();
    }

    // === the wire-laying contract ============================================

    @Override
    public BlockPos terminalPos() {
        // The coupler is its own wire terminal; wires end at its block position.
        return worldPosition;
    }

    @Override
    public List<BlockPos> links() {
        // Returns the live list, not a copy, so callers see later additions and removals.
        return links;
    }

    @Override
    public WireTier tierOf(BlockPos pos) {
        // Links with no recorded tier, including unknown positions, count as COPPER.
        return linkTiers.getOrDefault(pos.asLong(), WireTier.COPPER);
    }

    @Override
    public void addLink(BlockPos pos, WireTier tier) {
        // Stored immutable so a mutable position passed in cannot shift the link after it is
        // recorded.
        BlockPos key = pos.immutable();
        links.add(key);
        linkTiers.put(key.asLong(), tier == null ? WireTier.COPPER : tier);
        // Whether a new link is the seam is judged from what sits at its far end right now. A seam
        // link resets its miss counter so an earlier absence doesn't carry over.
        boolean seam = isSeamTarget(level, key);
        if (seam) {
            seamLink = key;
            seamMisses = 0;
        }
        linksChanged(seam);
    }

    @Override
    public void removeDeadLink(BlockPos pos) {
        // The tier entry is dropped before the membership check, so a stale tier goes even when
        // the position was not linked.
        linkTiers.remove(pos.asLong());
        // Not a link: nothing changed, and no refresh or neighbour update is sent.
        if (!links.remove(pos)) return;
        boolean seam = pos.equals(seamLink);
        if (seam) seamLink = null;
        // Clearing the miss counter keeps a later link at the same position from inheriting old
        // misses.
        gridMisses.remove(pos.asLong());
        linksChanged(seam);
    }

    /**
     * Unlinks every wire, telling loaded grid-side terminals, and drops the
     * wire items grouped by tier.
     */
    @Override
    public void dropWiresAndUnlinkAll() {
        // Server only, and a no-op without links, so no empty item stacks or updates are produced.
        if (level == null || level.isClientSide() || links.isEmpty()) return;
        // Counts links per tier so each tier drops as one stack, e.g. two copper and one gold link
        // drop stacks of 2 and 1.
        Map<WireTier, Integer> runs = new EnumMap<>(WireTier.class);
        boolean seam = seamLink != null;
        // Iterates a copy so the loop is unaffected if the far terminal's removeDeadLink call
        // leads back into this list.
        for (BlockPos pos : new ArrayList<>(links)) {
            runs.merge(tierOf(pos), 1, Integer::sum);
            // The seam end is a foreign endpoint and is still counted for the drop. Unloaded grid
            // ends are skipped rather than loaded.
            if (pos.equals(seamLink)) continue;
            if (!level.isLoaded(pos)) continue;
            BlockEntity far = level.getBlockEntity(pos);
            if (far instanceof FeWireTerminal terminal) {
                terminal.removeDeadLink(worldPosition);
            }
        }
        // All wire state is cleared together so links, tiers, misses and the seam marker never
        // disagree.
        links.clear();
        linkTiers.clear();
        gridMisses.clear();
        seamLink = null;
        // The seam flag was captured before clearing, so neighbours are told only if a seam wire
        // was actually removed.
        linksChanged(seam);
        for (Map.Entry<WireTier, Integer> run : runs.entrySet()) {
            Block.popResource(level, worldPosition, new ItemStack(ModItems.wireItem(run.getKey()), run.getValue()));
        }
    }

    /** Drops one link and hands back its wire item. */
    private void letGo(BlockPos pos) {
        // Guards against popping a wire item for a position that is not linked.
        if (level == null || !links.contains(pos)) return;
        WireTier tier = tierOf(pos);
        removeDeadLink(pos);
        Block.popResource(level, worldPosition, new ItemStack(ModItems.wireItem(tier), 1));
    }

    @Override
    public int maxLinks() {
        // One foreign socket plus the grid sockets, the same reach as a power connector.
        return 1 + MAX_GRID_LINKS;
    }

    /** Socket rules: one seam, then up to {@link #MAX_GRID_LINKS} grid links. */
    @Nullable
    public Component refuseSocket(CouplerSockets.End end) {
        // A null result means the socket accepts the link; the foreign socket holds exactly one
        // wire.
        if (end == CouplerSockets.End.FOREIGN) {
            return seamLink == null ? null : Component.translatable("message.create_stats.coupler.seam_socket_full");
        }
        // Grid sockets count only non-seam links, so a laid seam wire never uses up grid capacity.
        return gridLinkCount() < MAX_GRID_LINKS ? null
                : Component.translatable("message.create_stats.coupler.grid_socket_full", MAX_GRID_LINKS);
    }

    /**
     * Seam targets go to the foreign socket; couplers never chain to each
     * other, and stud panels that are no wire terminals are refused on the
     * grid side.
     */
    @Nullable
    @Override
    public Component refuseLink(@Nullable Level level, BlockPos pos) {
        // Falls back to the coupler's own level when the caller passes none.
        Level at = level == null ? this.level : level;
        // A seam target always goes to the foreign socket, whatever block entity sits there.
        if (isSeamTarget(at, pos)) return refuseSocket(CouplerSockets.End.FOREIGN);
        BlockEntity be = at == null ? null : at.getBlockEntity(pos);
        // Refused so couplers never chain to each other by wire.
        if (be instanceof UniversalPowerCouplerBE) {
            return Component.translatable("message.create_stats.coupler.no_coupler_chain");
        }
        // Stud panels are refused on the grid side only when they are not wire terminals
        // themselves.
        if (be instanceof FeStudPanel && !(be instanceof FeWireTerminal)) {
            return Component.translatable("message.create_stats.coupler.grid_no_stud");
        }
        return refuseSocket(CouplerSockets.End.GRID);
    }

    /**
     * Wires changed: cached verdicts and the survey are stale; when the seam
     * changed, neighbours are told too.
     */
    private void linksChanged(boolean seamChanged) {
        // Any wire change stales the saved state, the face verdict and the survey, so all three
        // are reset here.
        setChanged();
        invalidateForeignSeam();
        surveyed = false;
        if (level != null && !level.isClientSide()) {
            // Only a seam change can change which handle the foreign face exposes, so only then
            // are capabilities invalidated.
            if (seamChanged) tellNeighbours();
            // Client block update so goggles and renderers pick up the new link list.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    private void tellNeighbours() {
        if (level == null || level.isClientSide()) return;
        // Capability invalidation makes neighbours re-query seamHandle and gridHandle instead of
        // holding stale handles.
        level.invalidateCapabilities(worldPosition);
        level.updateNeighborsAt(worldPosition, getBlockState().getBlock());
    }

    /** The handle exposed on the grid face. */
    public IEnergyStorage gridHandle() {
        // Always the same port; whether it moves energy is decided per call by the mode, loop and
        // managed gates.
        return gridPort;
    }

    // === the heart ===============================================================

    @Override
    public void tick() {
        // Runs on the server only; clients see results through sendData.
        if (level == null || level.isClientSide()) return;
        long now = level.getGameTime();
        boolean dirty = false;

        // The seam face is re-judged every tick.
        faceVerdictValid = false;

        // A mode change stamps modeChangedAt, updates the remembered direction and resets the
        // smoothed acceptance, so a previous mode's price never carries over.
        PowerCouplerMode mode = mode();
        if (seenMode == null) {
            seenMode = mode;
            remember(mode);
        } else if (seenMode != mode) {
            seenMode = mode;
            modeChangedAt = now;
            remember(mode);
            accepts.reset();                 // the next mode records its own price
            dirty = true;
        }
        // A forced-off flip also marks the tick dirty so grid networks recompute with the coupler
        // in or out.
        boolean forcedOff = managed.isForcedOff();
        if (forcedOff != seenForcedOff) {
            seenForcedOff = forcedOff;
            dirty = true;
        }

        // Roll the buffer's seam movement over into the meter rates (signed by direction).
        CouplerBuffer.Tick rolled = buffer.roll(now);
        // When roll returns null the meter rates stay as they were. A seam movement of +500 gives
        // import 500 and export 0; -300 gives import 0 and export 300.
        if (rolled != null) {
            importFePerTick = Math.max(0, rolled.seamMoved());
            exportFePerTick = Math.max(0, -rolled.seamMoved());
        }

        // Surveys run on the interval or right after anything cleared surveyed, such as a wire
        // change, a turn or a full load.
        if (!surveyed || now % SURVEY_INTERVAL == 0L) {
            surveyed = true;
            dirty |= survey(now);
        }
        // Reflooding and neighbour updates happen only on a mode change, a forced-off flip or a
        // changed loop verdict.
        if (dirty) {
            reflood();
            tellNeighbours();
        }

        // The pumps run after the survey so they use this tick's endpoint, loop verdict and
        // rating.
        pumpSeamWire(now);
        pumpBolted();
        pumpThrough(now);

        // The fault is judged after pumping, from the survey flags, the meter rate, the buffer
        // fill and whether the mode is off.
        CouplerFault next = CouplerFault.judge(new CouplerFault.Inputs(
                        mode() == PowerCouplerMode.PULL, wrongFace, looped, endpoint,
                        ownBlockThere, facesAway, gridConnected(), forcedOff, managed.isShed(),
                        theirInert, theirPullSources, connectorOpposes,
                        crossingFePerTick(), buffer.energy(), BUFFER_FE, !mode().isDirection()));
        // faultChangedAt moves only on a real change, so it marks when the current fault began.
        if (next != fault) {
            fault = next;
            faultChangedAt = now;
            setChanged();
        }
        // Sync runs last so clients receive the fault and survey results of this tick.
        maybeSync(now);
    }

    /** @return {@code true} when the loop verdict changed. */
    private boolean survey(long now) {
        // The seam position is either the wired seam end or the block on the foreign face; the
        // verdict is judged from there.
        Level level = this.level;
        BlockPos seam = seamLink;
        BlockPos seamPos;
        CouplerForeign.Verdict full;
        if (seam != null) {
            seamPos = seam;
            if (level.isLoaded(seam)) {
                full = NewAgeFeed.farVerdict(level, seam);
                // Each survey updates the miss count; once CouplerSpanWatch says drop, the wire is
                // returned as an item.
                seamMisses = CouplerSpanWatch.next(seamMisses, full.isEndpoint());
                if (CouplerSpanWatch.drop(seamMisses)) {
                    letGo(seam);
                    // letGo clears seamLink, so the repeat call takes the face branch and
                    // re-judges the foreign face neighbour.
                    return survey(now);      // survey again without the dropped seam wire
                }
            } else {
                // An unloaded seam end is not loaded to be checked; it reads as EMPTY and its miss
                // count is left alone.
                full = CouplerForeign.Verdict.EMPTY;
            }
        } else {
            seamPos = worldPosition.relative(foreignFace());
            full = NewAgeFeed.foreignVerdict(level, worldPosition, foreignFace());
        }
        boolean wired = seam != null;
        // The endpoint family carries over only for a real endpoint; anything else becomes NONE.
        endpoint = full.isEndpoint() ? CouplerEndpoint.of(wired, full.family()) : CouplerEndpoint.NONE;
        // Keeps a wired seam end from flickering to NONE just because its chunk is unloaded.
        if (wired && !level.isLoaded(seam) && syncedEndpoint.wired()) {
            // An unloaded seam end keeps the last synced wired endpoint.
            endpoint = syncedEndpoint;
        }
        ownBlockThere = full == CouplerForeign.Verdict.OURS;
        facesAway = full == CouplerForeign.Verdict.NEW_AGE_ELSEWHERE;
        // A connector on some other face counts only while no seam wire is laid.
        wrongFace = !wired && NewAgeFeed.connectorOnNonForeignFace(level, worldPosition, foreignFace());
        // The far block entity is read only where loaded; every probe below accepts null.
        BlockEntity farBe = level.isLoaded(seamPos) ? level.getBlockEntity(seamPos) : null;

        // The far network survey (New Age endpoints only).
        this.theirSurvey = endpoint.isNewAge() ? NewAgeCompatHelper.surveyNetwork(farBe) : null;
        // All network figures fall back to -1 together when the far end is not a surveyed New Age
        // net.
        theirNodes = theirSurvey == null ? -1 : theirSurvey.nodeCount();
        theirSources = theirSurvey == null ? -1 : theirSurvey.sourceCount();
        theirGeneration = theirSurvey == null ? -1 : theirSurvey.generation();
        theirWire = theirSurvey == null ? -1 : theirSurvey.conductivity();
        // Pull sources are asked for any New Age endpoint, independently of whether the network
        // survey returned a view.
        theirPullSources = endpoint.isNewAge() ? NewAgeCompatHelper.pullSourceCount(farBe) : -1;
        // A bolted New Age connector that is not in pull mode is flagged inert; acceptance probes
        // then read 0.
        theirInert = (endpoint == CouplerEndpoint.BOLTED_NEW_AGE)
                && !NewAgeCompatHelper.isPullMode(level.getBlockState(seamPos));
        // Only a bolted Create Addition connector is compared with our direction, via its block
        // state's mode property.
        connectorOpposes = (endpoint == CouplerEndpoint.BOLTED_CREATE_ADDITION)
                && CouplerForeign.createAdditionOpposes(connectorMode(level.getBlockState(seamPos)), mode() == PowerCouplerMode.PULL);

        // The grid side: the grid face and the grid links.
        BlockPos gridPos = worldPosition.relative(gridFace());
        BlockEntity gridBe = level.isLoaded(gridPos) ? level.getBlockEntity(gridPos) : null;
        // Live when a grid member sits there or the loaded block exposes an energy capability
        // toward us.
        gridFaceLive = (gridBe instanceof FeGridMember)
                || (level.isLoaded(gridPos)
                && level.getCapability(Capabilities.EnergyStorage.BLOCK, gridPos, gridFace().getOpposite()) != null);
        // Grid links are pruned before circuits are collected, so dropped links never count as
        // reached networks.
        pruneGridLinks();
        this.circuits = ourCircuits();

        // Loop registry: publish and ask while a direction is set; off mode is withdrawn.
        boolean looped = this.looped;
        // With a direction set, the coupler publishes its node and reads the loop verdict back;
        // off mode withdraws the entry so it cannot mark others as looped.
        if (mode().isDirection()) {
            this.looped = loopRegistry().publishAndAsk(worldPosition.asLong(), loopNode(seamPos, farBe), now);
        } else {
            loopRegistry().forget(worldPosition.asLong());
            this.looped = false;
        }
        // The rating comes from the base rate, the best known wire conductivity and the buffer
        // size. CouplerRating.binding then applies the seam wire rate, with -1 passed when no seam
        // wire exists.
        long bestWire = NewAgeCompatHelper.bestWireConductivity();
        ratingFePerTick = CouplerRating.binding(CouplerRating.rating(PowerConnectorBE.baseTransferRate(), bestWire, BUFFER_FE),
                wired ? seamWireRate() : -1);

        // Pushing records the far end's acceptance for the push price; pulling records its supply.
        if (mode() == PowerCouplerMode.PUSH) {
            // The larger of what was actually exported and what the far end would accept, so a
            // busy far end still records its real intake.
            accepts.observe(Math.max(exportFePerTick, theirAcceptance(seamPos, farBe)), now);
            supplyFePerTick = 0;
        } else if (mode() == PowerCouplerMode.PULL) {
            // Pull supply is zeroed while looped or forced off, since no energy would cross
            // anyway.
            supplyFePerTick = (this.looped || managed.isForcedOff()) ? 0 : theirSupply(seamPos);
        } else {
            supplyFePerTick = 0;
        }
        // Compares against the verdict read at the start, so only a changed loop verdict reports
        // dirty.
        if (looped != this.looped) {
            setChanged();
            return true;
        }
        return false;
    }

    /** Drop watches for the grid links: links whose terminal stays missing are let go. */
    private void pruneGridLinks() {
        // The seam link and unloaded ends are skipped, so an unloaded grid end never builds up
        // misses.
        for (BlockPos pos : new ArrayList<>(links)) {
            if (pos.equals(seamLink) || !level.isLoaded(pos)) continue;
            boolean stillWired = level.getBlockEntity(pos) instanceof FeWireTerminal;
            // A present terminal resets the count to zero and the map entry is removed, which
            // keeps the map to links being watched.
            int misses = CouplerSpanWatch.next(gridMisses.getOrDefault(pos.asLong(), 0), stillWired);
            if (CouplerSpanWatch.drop(misses)) {
                letGo(pos);
            } else if (misses == 0) {
                gridMisses.remove(pos.asLong());
            } else {
                gridMisses.put(pos.asLong(), misses);
            }
        }
    }

    /** Distinct grid networks reached by our grid side, grid face first. */
    private List<FeWireNetwork> ourCircuits() {
        // Grid face first, then grid links, each network once; the list order is what loopNode and
        // reflood see.
        List<FeWireNetwork> out = new ArrayList<>(2);
        BlockPos gridPos = worldPosition.relative(gridFace());
        // A grid member with no network yet is ignored rather than added as null.
        if (level.isLoaded(gridPos) && level.getBlockEntity(gridPos) instanceof FeGridMember be && be.network() != null) {
            out.add(be.network());
        }
        for (BlockPos pos : links) {
            if (pos.equals(seamLink) || !level.isLoaded(pos)) continue;
            if (level.getBlockEntity(pos) instanceof FeGridMember be && be.network() != null && !out.contains(be.network())) {
                out.add(be.network());
            }
        }
        return out;
    }

    /** Marks our old and current grid networks dirty. */
    private void reflood() {
        // Unions the networks reached before and now, so a network that lost the coupler is also
        // marked dirty.
        Set<FeWireNetwork> graphs = new LinkedHashSet<>(circuits);
        graphs.addAll(ourCircuits());
        for (FeWireNetwork g : graphs) g.markDirty();
    }

    /**
     * Called before the block turns, while circuits still describe the old faces.
     */
    public void beforeTurn() {
        if (level == null || level.isClientSide()) return;
        reflood();
    }

    /**
     * After the turn the face verdict, the survey and the sync memo are stale, so all three are
     * reset.
     */
    public void afterTurn() {
        if (level == null || level.isClientSide()) return;
        // The faces moved: re-judge the seam, re-survey and resync.
        invalidateForeignSeam();
        surveyed = false;
        tellNeighbours();
        lastSyncTick = Long.MIN_VALUE;
    }

    /**
     * Same mode bookkeeping as tick(), done at once, and a sync is always sent even if the mode is
     * unchanged.
     */
    public void leverThrown() {
        if (level == null || level.isClientSide()) return;
        PowerCouplerMode mode = mode();
        if (seenMode != mode) {
            seenMode = mode;
            modeChangedAt = level.getGameTime();
            remember(mode);
            accepts.reset();                 // the next mode records its own price
            reflood();
            tellNeighbours();
        }
        sendNow();
    }

    // --- mode memory ------------------------------------------------------------

    /** The most recent active direction. */
    private PowerCouplerMode rememberedDirection = PowerCouplerMode.PULL;

    /** The most recent active direction (PULL or PUSH) — never off. */
    public PowerCouplerMode rememberedDirection() {
        return rememberedDirection;
    }

    private void remember(PowerCouplerMode mode) {
        // OFF is never remembered, so the last active direction survives a trip through off.
        if (mode.isDirection() && mode != rememberedDirection) {
            rememberedDirection = mode;
            setChanged();
        }
    }

    // --- survey plumbing ------------------------------------------------------

    private CouplerLoop.Registry loopRegistry() {
        // WeakHashMap is not thread-safe, so access is synchronized; its weak keys let a level's
        // registry be reclaimed with the level.
        synchronized (LOOPS) {
            return LOOPS.computeIfAbsent(level, l -> new CouplerLoop.Registry());
        }
    }

    /**
     * Builds the loop node from the grid networks, the far-end identities and whether a grid
     * network already reaches the seam position.
     */
    private CouplerLoop.Node loopNode(BlockPos seamPos, @Nullable BlockEntity farBe) {
        Set<Object> nets = new HashSet<>(circuits);
        Set<Object> farIds = new HashSet<>(2);
        boolean storage = false;
        // Without an endpoint the node has no far ids and no storage flag.
        if (endpoint.present()) {
            // The far end is identified by its position, its New Age network and its foreign network object.
            farIds.add(seamPos.asLong());
            // The New Age id is prefixed so it cannot collide with the position long or the
            // identity key.
            if (theirSurvey != null) farIds.add("cna:" + theirSurvey.networkId());
            Object foreignId = foreignNetworkOf(farBe);
            if (foreignId != null) farIds.add(foreignId);
            for (FeWireNetwork c : circuits) {
                // Storage is set when one of our networks already reaches the seam position
                // itself.
                if (c.reachedPositions().contains(seamPos.asLong())) {
                    storage = true;
                    break;
                }
            }
        }
        return new CouplerLoop.Node(mode() == PowerCouplerMode.PULL, nets, farIds, storage);
    }

    /** A foreign block entity's network, read by a reflective {@code getNetwork()} and keyed by identity. */
    @Nullable
    private static Object foreignNetworkOf(@Nullable BlockEntity farBe) {
        // Our own block entities are skipped; for others any reflection failure, or a null result,
        // yields no id.
        if (farBe == null || CouplerForeign.isOurs(farBe.getClass().getName(), null)) return null;
        try {
            Object net = farBe.getClass().getMethod("getNetwork").invoke(farBe);
            // Wrapped by identity, so two distinct network objects stay distinct even if equals()
            // says otherwise.
            return net == null ? null : new IdentityKey(net);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError reflection) {
            return null;
        }
    }

    /** Identity-based key for foreign network objects. */
    private record IdentityKey(Object of) {
        /**
         * Equality and hash both use reference identity, consistent with each other.
         */
        @Override public boolean equals(Object o) { return o instanceof IdentityKey k && k.of == of; }
        @Override public int hashCode() { return System.identityHashCode(of); }
    }

    /** The value of a block state's {@code mode} property, lower-cased; {@code null} when there is none. */
    @Nullable
    private static String connectorMode(@Nullable BlockState state) {
        // Looks up a property literally named mode; e.g. a value printing as "PUSH" becomes
        // "push".
        if (state == null) return null;
        for (var property : state.getProperties()) {
            if ("mode".equals(property.getName())) {
                return String.valueOf(state.getValue(property)).toLowerCase(java.util.Locale.ROOT);
            }
        }
        return null;
    }

    // --- acceptance probes (simulated only) -------------------------------------

    private int theirAcceptance(BlockPos seamPos, @Nullable BlockEntity farBe) {
        // All probes are simulated; nothing moves here. The result is capped at the current
        // rating.
        int want = ratingFePerTick;
        return switch (endpoint) {
            // An inert bolted New Age connector accepts nothing; otherwise its network is asked
            // relative to our position.
            case BOLTED_NEW_AGE -> theirInert
                    ? 0
                    : Math.min(want, NewAgeCompatHelper.acceptanceFePerTick(farBe, worldPosition));
            // A wired New Age end: its own block takes directly, the network takes the rest.
            case WIRED_NEW_AGE -> {
                // Example: want 8,192, own block takes 3,000 and the network 6,000, giving
                // min(8,192, 9,000) = 8,192.
                BlockPos footYard = NewAgeCompatHelper.supportingPosOf(farBe);
                IEnergyStorage ownBlock = ownBlockOf(farBe);
                int direct = ownBlock == null ? 0 : ownBlock.receiveEnergy(want, true);
                yield Math.min(want, Math.max(0, direct) + NewAgeCompatHelper.acceptanceFePerTick(farBe, footYard));
            }
            // No endpoint, nothing accepted; other families probe the seam handler when wired,
            // else the face handler.
            case NONE -> 0;
            default -> {
                IEnergyStorage handler = endpoint.wired() ? farHandler(true) : faceHandler();
                // Negative handler answers are clamped to 0 before the cap.
                yield handler == null ? 0 : Math.min(want, Math.max(0, handler.receiveEnergy(want, true)));
            }
        };
    }

    /** What the far end can hand us per tick. */
    private int theirSupply(BlockPos seamPos) {
        // Supply is capped at the rating. New Age ends read the surveyed network; others simulate
        // an extract.
        int want = ratingFePerTick;
        if (endpoint.isNewAge()) {
            NewAgeCompatHelper.NetworkView net = theirSurvey;
            if (net == null) return 0;
            // Bolted ends pass our position as the one to exclude, wired ends pass null.
            BlockPos excluding = endpoint.wired() ? null : worldPosition;
            return CouplerPrice.newAgeSupply(want, net.pulledGeneration(), net.demandExcluding(excluding));
        }
        // No endpoint present means no supply.
        if (!endpoint.present()) return 0;
        IEnergyStorage handler = endpoint.wired() ? farHandler(false) : faceHandler();
        int donated = handler == null ? 0 : Math.max(0, handler.extractEnergy(want, true));
        // What we actually imported counts as supply too.
        return CouplerPrice.feedSupply(want, Math.max(donated, importFePerTick));
    }

    /** The seam wire's far end as an energy handler. */
    @Nullable
    private IEnergyStorage farHandler(boolean receiving) {
        // Needs a loaded seam end. A Create Addition mouth, when there is one, is used as is.
        BlockPos seam = seamLink;
        if (level == null || seam == null || !level.isLoaded(seam)) return null;
        BlockEntity far = level.getBlockEntity(seam);
        IEnergyStorage seamMouth = CreateAdditionCompatHelper.seamMouth(far);
        if (seamMouth != null) return seamMouth;
        // Probe the unsided capability first, then each side. Non-connector
        // ends prefer a side that actually moves energy in the wanted direction.
        boolean strict = !NewAgeCompatHelper.isElectricalConnector(far);
        IEnergyStorage first = null, passThrough = null;
        for (Direction side : SIDES) {
            IEnergyStorage cap = level.getCapability(Capabilities.EnergyStorage.BLOCK, seam, side);
            if (cap == null) continue;
            if (first == null) first = cap;
            if (passThrough == null && (receiving ? cap.canReceive() : cap.canExtract())) {
                passThrough = cap;
                if (!strict) break;
            }
            if (strict && (receiving ? cap.receiveEnergy(ratingFePerTick, true)
                    : cap.extractEnergy(ratingFePerTick, true)) > 0) {
                passThrough = cap;
                break;
            }
        }
        // Whatever side was picked is wrapped: a network mouth as a seam wire mouth, anything else
        // as a foreign terminal node.
        IEnergyStorage chosen = passThrough != null ? passThrough : first;
        if (chosen == null) return null;
        if (NewAgeFeed.isNetworkMouth(far, chosen)) {
            return NewAgeFeed.seamWireMouth(far, chosen);
        }
        return ForeignTerminalNode.asMouth(level, seam, chosen);
    }

    /**
     * Null comes first so the unsided capability is probed before any side.
     */
    private static final Direction[] SIDES = {null, Direction.DOWN, Direction.UP, Direction.NORTH,
            Direction.SOUTH, Direction.WEST, Direction.EAST};

    /** The foreign-face neighbour's handler, falling back to its unsided one. */
    @Nullable
    private IEnergyStorage faceHandler() {
        // Asks from the side facing the coupler, then unsided when that side has no handler.
        BlockPos face = worldPosition.relative(foreignFace());
        if (level == null || !level.isLoaded(face)) return null;
        IEnergyStorage f = level.getCapability(Capabilities.EnergyStorage.BLOCK, face, foreignFace().getOpposite());
        return f != null ? f : level.getCapability(Capabilities.EnergyStorage.BLOCK, face, null);
    }

    /**
     * The block a New Age connector is supported by, as an energy handler —
     * unless it is one of ours or a network mouth.
     */
    @Nullable
    private IEnergyStorage ownBlockOf(@Nullable BlockEntity farBe) {
        // Resolves the block the New Age connector is supported by. It rejects our own blocks and
        // network mouth handlers, so energy is not routed back into our grid or their network this
        // way.
        BlockPos pos = NewAgeCompatHelper.supportingPosOf(farBe);
        if (level == null || pos == null || !level.isLoaded(pos)) return null;
        BlockEntity be = level.getBlockEntity(pos);
        if (be == null || CouplerForeign.isOurs(be.getClass().getName(),
                level.getBlockState(pos).getBlock().getClass().getName())) return null;
        Direction face = NewAgeCompatHelper.facingOf(farBe);
        IEnergyStorage cap = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, face);
        return cap != null && !NewAgeCompatHelper.isNetworkMouthHandler(cap) ? cap : null;
    }

    // --- seam forwarding ------------------------------------------------------

    /** Moves energy through the seam wire in the lever's direction. */
    private void pumpSeamWire(long now) {
        // Pumps only with a direction set, no loop, not forced off and a loaded wired endpoint.
        if (!mode().isDirection() || looped || managed.isForcedOff()) return;
        if (level == null || seamLink == null || !level.isLoaded(seamLink) || !endpoint.wired()) return;
        IEnergyStorage far = farHandler(mode() == PowerCouplerMode.PUSH);
        if (far == null) return;
        // The rating bounds every pump per tick; a non-positive rating moves nothing.
        int budget = ratingFePerTick;
        if (budget <= 0) return;
        // Pull sizes the draw to the buffer's room first, then credits only what was really drawn,
        // e.g. room 2,000 and drawn 1,200 credits 1,200.
        if (mode() == PowerCouplerMode.PULL) {
            if (!far.canExtract()) return;
            int room = buffer.seamReceive(budget, true);
            int drawn = room > 0 ? far.extractEnergy(room, false) : 0;
            if (drawn > 0) buffer.seamReceive(drawn, false);
        } else {
            // Push offers only what the buffer can give within the rating and stops when that is
            // nothing.
            int offered = buffer.seamExtract(budget, true);
            if (offered <= 0) return;
            // A wired New Age end: split the push between the connector's own
            // block and its network as the push plan decides.
            if (endpoint == CouplerEndpoint.WIRED_NEW_AGE) {
                // The plan splits the offer between the connector's own block and its network from
                // simulated acceptances; the buffer is debited per leg only by what each actually
                // admitted.
                BlockEntity farBe = level.getBlockEntity(seamLink);
                IEnergyStorage ownSlot = ownBlockOf(farBe);
                int direct = ownSlot == null ? 0 : Math.max(0, ownSlot.receiveEnergy(offered, true));
                CouplerPushPlan plan = CouplerPushPlan.of(offered, direct,
                        far.canReceive() ? Math.max(0, far.receiveEnergy(offered, true)) : 0);
                if (plan.direct() > 0 && ownSlot != null) {
                    int admitted = Math.max(0, ownSlot.receiveEnergy(plan.direct(), false));
                    buffer.seamExtract(admitted, false);
                }
                if (plan.network() > 0) {
                    int admitted = Math.max(0, far.receiveEnergy(plan.network(), false));
                    buffer.seamExtract(admitted, false);
                }
            } else if (far.canReceive()) {
                // Simulate first, then move exactly the admitted amount and debit only what moved.
                int admitted = far.receiveEnergy(offered, true);
                if (admitted > 0) {
                    int moved = Math.max(0, far.receiveEnergy(admitted, false));
                    buffer.seamExtract(moved, false);
                }
            }
        }
    }

    /**
     * Pumps a bolted generic endpoint, or a bolted Create Addition connector
     * whose mode does not drive, through the foreign face.
     */
    private void pumpBolted() {
        // Applies only to bolted ends. Wired ends are pumped by pumpSeamWire, and a Create
        // Addition connector whose mode drives is left to move energy itself.
        if (!mode().isDirection() || looped || managed.isForcedOff()) return;
        if (level == null || endpoint.wired()) return;
        if (endpoint == CouplerEndpoint.BOLTED_CREATE_ADDITION) {
            BlockPos face = worldPosition.relative(foreignFace());
            if (CouplerForeign.createAdditionDrives(connectorMode(level.getBlockState(face)))) return;
        } else if (endpoint != CouplerEndpoint.BOLTED_GENERIC) {
            return;
        }
        IEnergyStorage far = faceHandler();
        if (far == null) return;
        int budget = ratingFePerTick;
        // Same sizing as the seam pump: draw into measured room, then move only what the far end
        // admits.
        if (mode() == PowerCouplerMode.PULL) {
            if (!far.canExtract()) return;
            int room = buffer.seamReceive(budget, true);
            int drawn = room > 0 ? far.extractEnergy(room, false) : 0;
            if (drawn > 0) buffer.seamReceive(drawn, false);
        } else {
            if (!far.canReceive()) return;
            int offered = buffer.seamExtract(budget, true);
            int admitted = offered > 0 ? far.receiveEnergy(offered, true) : 0;
            if (admitted > 0) {
                int moved = Math.max(0, far.receiveEnergy(admitted, false));
                buffer.seamExtract(moved, false);
            }
        }
    }

    /**
     * Pumps a plain energy handler on the grid face; grid members and wiring
     * there are left to the grid network.
     */
    private void pumpThrough(long now) {
        // Not gated by mode here; canGridGive and canGridReceive carry the mode check.
        if (looped || managed.isForcedOff() || level == null) return;
        Direction face = gridFace();
        BlockPos gridPos = worldPosition.relative(face);
        if (!level.isLoaded(gridPos)) return;
        BlockEntity cable = level.getBlockEntity(gridPos);
        // Grid members and wiring get energy from their network through gridPort, so only plain
        // handlers are pumped directly.
        if (cable instanceof FeGridMember || PowerMeterBE.isWiring(cable)) return;
        IEnergyStorage grid = level.getCapability(Capabilities.EnergyStorage.BLOCK, gridPos, face.getOpposite());
        if (grid == null) return;
        int budget = ratingFePerTick;
        // Giving is tried first; receiving runs only when giving is not allowed or the neighbour
        // cannot receive.
        if (canGridGive() && grid.canReceive()) {
            // The grid-side calls pass the rating as limit and the game time, unlike seam calls.
            int offered = buffer.gridExtract(budget, true, budget, now);
            int admitted = offered > 0 ? grid.receiveEnergy(offered, true) : 0;
            if (admitted > 0) {
                int moved = Math.max(0, grid.receiveEnergy(admitted, false));
                buffer.gridExtract(moved, false, budget, now);
            }
        } else if (canGridReceive() && grid.canExtract()) {
            int room = buffer.gridReceive(budget, true, budget, now);
            int drawn = room > 0 ? grid.extractEnergy(room, false) : 0;
            if (drawn > 0) buffer.gridReceive(drawn, false, budget, now);
        }
    }

    // --- sync + readers --------------------------------------------------------

    private void maybeSync(long now) {
        // Any state change syncs at once; otherwise rate drift is checked no more often than the
        // gate allows.
        boolean stateChanged = syncedFault != fault
                || syncedLooped != looped
                || syncedModeChangedAt != modeChangedAt
                || syncedEndpoint != endpoint
                || syncedGridFace != gridFaceLive
                || syncedRating != ratingFePerTick
                || syncedLinks != links.size();
        if (!stateChanged) {
            if (!CouplerSyncGate.due(now, lastSyncTick, SYNC_INTERVAL_TICKS)) return;
            boolean rateChanged = CouplerSyncGate.moved(importFePerTick, syncedImport, SYNC_THRESHOLD_FE, 0)
                    || CouplerSyncGate.moved(exportFePerTick, syncedExport, SYNC_THRESHOLD_FE, 0)
                    || CouplerSyncGate.moved(buffer.energy(), syncedStored, SYNC_THRESHOLD_STORE, BUFFER_FE);
            // Before the first sync a send goes out even with no drift.
            if (!rateChanged && lastSyncTick != Long.MIN_VALUE) return;
        }
        sendNow();
    }

    private void sendNow() {
        // Records exactly what was sent, so drift is measured against the client's view.
        if (level == null || level.isClientSide()) return;
        syncedImport = importFePerTick;
        syncedExport = exportFePerTick;
        syncedStored = buffer.energy();
        syncedLooped = looped;
        syncedFault = fault;
        syncedEndpoint = endpoint;
        syncedGridFace = gridFaceLive;
        syncedRating = ratingFePerTick;
        syncedModeChangedAt = modeChangedAt;
        syncedLinks = links.size();
        lastSyncTick = level.getGameTime();
        sendData();
    }

    // --- ports -----------------------------------------------------------------

    /** Grid side gives: mode allows it, no loop, not forced off. */
    private boolean canGridGive() {
        // Giving to the grid is blocked by forced off, while receiving from it is blocked by
        // suppression instead.
        return mode().gridGives() && !looped && !managed.isForcedOff();
    }

    /** Grid side receives: mode allows it, no loop, not suppressed. */
    private boolean canGridReceive() {
        return mode().gridReceives() && !looped && !managed.isSuppressed();
    }

    /** Seam side receives: mode allows it, no loop, not forced off. */
    private boolean seamReceives() {
        return mode().seamReceives() && !looped && !managed.isForcedOff();
    }

    private boolean seamGives() {
        return mode().seamGives() && !looped && !managed.isForcedOff();
    }

    /**
     * Game time, or 0 when no level is attached.
     */
    private long now() {
        return level == null ? 0L : level.getGameTime();
    }

    // === capabilities ========================================================

    /** Foreign-face port for New Age connectors: moves are gated only through canReceive/canExtract. */
    private final class NewAgePort implements IEnergyStorage {
        /**
         * Moves unconditionally; a New Age connector reads the mode from canReceive/canExtract.
         */
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            return buffer.seamReceive(maxReceive, simulate);
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            return buffer.seamExtract(maxExtract, simulate);
        }

        @Override
        public int getEnergyStored() {
            return buffer.energy();
        }

        @Override
        public int getMaxEnergyStored() {
            return BUFFER_FE;
        }

        @Override
        public boolean canExtract() {
            return seamGives();
        }

        @Override
        public boolean canReceive() {
            return seamReceives();
        }
    }

    /** Strict foreign-face port: a closed direction moves nothing. */
    private final class StrictPort implements IEnergyStorage {
        /**
         * Each move checks its direction first, so a closed direction moves nothing.
         */
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            return seamReceives() ? buffer.seamReceive(maxReceive, simulate) : 0;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            return seamGives() ? buffer.seamExtract(maxExtract, simulate) : 0;
        }

        @Override
        public int getEnergyStored() {
            return buffer.energy();
        }

        @Override
        public int getMaxEnergyStored() {
            return BUFFER_FE;
        }

        @Override
        public boolean canExtract() {
            return seamGives();
        }

        @Override
        public boolean canReceive() {
            return seamReceives();
        }
    }

    /**
     * Grid-side port; moves pass the current rating as limit and the game time.
     */
    private final class GridPort implements IEnergyStorage {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            return canGridReceive() ? buffer.gridReceive(maxReceive, simulate, ratingFePerTick, now()) : 0;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            return canGridGive() ? buffer.gridExtract(maxExtract, simulate, ratingFePerTick, now()) : 0;
        }

        @Override
        public int getEnergyStored() {
            return buffer.energy();
        }

        @Override
        public int getMaxEnergyStored() {
            return BUFFER_FE;
        }

        @Override
        public boolean canExtract() {
            return canGridGive();
        }

        @Override
        public boolean canReceive() {
            return canGridReceive();
        }
    }

    // === drain membership (FeManagedLoad) ======================================

    /** The coupler's claim on the pool is its asked price, not its meter. */
    @Override
    public int ratedDrawFePerTick() {
        // Zero unless the mode takes energy from the grid. Otherwise the price comes from the
        // rating, the smoothed acceptance and the forced-off and loop flags.
        if (!mode().gridReceives()) return 0;
        return CouplerPrice.pushPrice(ratingFePerTick, accepts.value(), managed.isForcedOff(), looped);
    }

    @Override
    public int measuredDrawFePerTick() {
        // Only the export meter counts as draw, and only in a mode that takes from the grid.
        return mode().gridReceives() ? exportFePerTick : 0;
    }

    @Override
    public FePriority managedPriority() {
        return managed.priority();
    }

    @Override
    public void setManagedPriority(FePriority priority) {
        // Saved so the priority persists; no resync is requested here.
        managed.setPriority(priority);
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
    public void setManagedShed(boolean shed) {
        // An unchanged shed flag does not mark the block entity dirty.
        if (managed.isShed() == shed) return;
        managed.setShed(shed);
        setChanged();
    }

    @Override
    public boolean isManagedShed() {
        return managed.isShed();
    }

    @Override
    public void invalidate() {
        // Withdraws this coupler from the level's loop registry on the server so it no longer
        // counts in other couplers' loop checks.
        super.invalidate();
        if (level != null && !level.isClientSide()) loopRegistry().forget(worldPosition.asLong());
    }

    // === item data =============================================================

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        // Only a non-empty buffer is put on the item, so an empty coupler drops without STORED_FE.
        super.collectImplicitComponents(components);
        int e = buffer.energy();
        if (e > 0) components.set(ModDataComponents.STORED_FE.get(), e);
    }

    @Override
    protected void applyImplicitComponents(DataComponentInput components) {
        super.applyImplicitComponents(components);
        // Missing or non-positive values leave the buffer as it is.
        Integer e = components.get(ModDataComponents.STORED_FE.get());
        if (e != null && e > 0) buffer.setEnergy(e);
    }

    @Override
    public void writeSafe(CompoundTag tag, HolderLookup.Provider registries) {
        // Safe data always carries the default priority and the remembered direction.
        super.writeSafe(tag, registries);
        tag.putInt("Priority", FePriority.DEFAULT.ordinal());
        tag.putString("Direction", rememberedDirection.getSerializedName());
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        // Full state, survey results included, so clients see them without a survey of their own.
        tag.putInt("Energy", buffer.energy());
        tag.putInt("Priority", managed.priorityOrdinal());
        tag.putInt("Lock", managed.lockOrdinal());
        tag.putBoolean("Looped", looped);
        tag.putInt("ImportFe", importFePerTick);
        tag.putInt("ExportFe", exportFePerTick);
        tag.putLong("ModeChangedAt", modeChangedAt);
        tag.putString("Direction", rememberedDirection.getSerializedName());
        tag.putInt("Fault", fault.ordinal());
        tag.putLong("FaultAt", faultChangedAt);
        tag.putInt("Endpoint", endpoint.ordinal());
        tag.putBoolean("GridFace", gridFaceLive);
        tag.putInt("Rating", ratingFePerTick);
        tag.putInt("TheirNodes", theirNodes);
        tag.putInt("TheirSources", theirSources);
        tag.putInt("TheirGen", theirGeneration);
        tag.putInt("TheirWire", theirWire);
        tag.putInt("TheirPull", theirPullSources);
        // Each wire is saved with its position, tier ordinal and seam flag.
        ListTag wires = new ListTag();
        for (BlockPos pos : links) {
            CompoundTag wire = new CompoundTag();
            wire.putLong("Pos", pos.asLong());
            wire.putInt("Tier", tierOf(pos).ordinal());
            wire.putBoolean("Seam", pos.equals(seamLink));
            wires.add(wire);
        }
        tag.put("SeamWires", wires);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        buffer.setEnergy(tag.getInt("Energy"));
        managed.load(tag.getInt("Priority"), tag.getInt("Lock"));
        looped = tag.getBoolean("Looped");
        importFePerTick = tag.getInt("ImportFe");
        exportFePerTick = tag.getInt("ExportFe");
        // Missing timestamps load as Long.MIN_VALUE, the never-changed marker.
        modeChangedAt = tag.contains("ModeChangedAt") ? tag.getLong("ModeChangedAt") : Long.MIN_VALUE;
        // Anything other than the serialized PUSH name, including a missing key, loads as PULL.
        rememberedDirection = PowerCouplerMode.PUSH.getSerializedName().equals(tag.getString("Direction"))
                ? PowerCouplerMode.PUSH : PowerCouplerMode.PULL;
        fault = CouplerFault.byOrdinal(tag.getInt("Fault"));
        faultChangedAt = tag.contains("FaultAt") ? tag.getLong("FaultAt") : Long.MIN_VALUE;
        endpoint = CouplerEndpoint.byOrdinal(tag.getInt("Endpoint"));
        gridFaceLive = tag.getBoolean("GridFace");
        // Rating loads as at least 1, so a stored 0 becomes 1; a missing rating falls back to the
        // default.
        ratingFePerTick = tag.contains("Rating") ? Math.max(1, tag.getInt("Rating")) : RATE_FE_PER_TICK;
        theirNodes = tag.contains("TheirNodes") ? tag.getInt("TheirNodes") : -1;
        theirSources = tag.contains("TheirSources") ? tag.getInt("TheirSources") : -1;
        theirGeneration = tag.contains("TheirGen") ? tag.getInt("TheirGen") : -1;
        theirWire = tag.contains("TheirWire") ? tag.getInt("TheirWire") : -1;
        theirPullSources = tag.contains("TheirPull") ? tag.getInt("TheirPull") : -1;
        // Links are rebuilt from scratch, so no entry from before the load survives.
        links.clear();
        linkTiers.clear();
        seamLink = null;
        ListTag wires = tag.getList("SeamWires", Tag.TAG_COMPOUND);
        WireTier[] tiers = WireTier.values();
        for (int i = 0; i < wires.size(); i++) {
            CompoundTag wire = wires.getCompound(i);
            BlockPos pos = BlockPos.of(wire.getLong("Pos"));
            int ordinal = wire.getInt("Tier");
            links.add(pos);
            // An out-of-range tier ordinal, such as -1 or past the last tier, loads as COPPER.
            linkTiers.put(pos.asLong(), ordinal >= 0 && ordinal < tiers.length ? tiers[ordinal] : WireTier.COPPER);
            // Without the flag, a lone link is taken as the seam.
            if (wire.getBoolean("Seam") || (!wire.contains("Seam") && wires.size() == 1)) {
                // Example: a single wire saved without a Seam key becomes the seam, while two such
                // wires leave no seam.
                seamLink = pos;
            }
        }
        // Client packets keep the cached verdicts; a full load forces a fresh face verdict and
        // survey.
        if (!clientPacket) {
            faceVerdictValid = false;     // re-judge the seam face and re-survey after a full load
            surveyed = false;
        }
    }

    // === goggles ===================================================================

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        // Lines: title, mode, endpoint and seam wire, fault, rate, grid wires, then the detailed
        // lines when sneaking.
        tooltip.add(FeGoggle.title(Component.translatable("block.create_stats.universal_power_coupler")));
        PowerCouplerMode mode = mode();
        tooltip.add(pad(Component.translatable("create_stats.universal_power_coupler.mode." + mode.getSerializedName()),
                mode.isDirection() ? ChatFormatting.AQUA : ChatFormatting.GRAY));
        // The endpoint kind, and for a seam wire the far block and its distance.
        if (endpoint.present()) {
            tooltip.add(pad(Component.translatable("create_stats.universal_power_coupler.endpoint." + endpoint.key()),
                    ChatFormatting.DARK_GRAY));
            BlockPos seam = seamLink;
            if (seam != null && level != null) {
                Component anchor = level.getBlockState(seam).getBlock().getName();
                // Distance is rounded up, e.g. distSqr 10 gives sqrt 3.16, shown as 4.
                int distance = Mth.ceil(Math.sqrt(worldPosition.distSqr(seam)));
                tooltip.add(pad(Component.translatable("create_stats.universal_power_coupler.wired_seam", anchor, distance),
                        ChatFormatting.DARK_GRAY));
            }
        }
        if (fault.isFault()) {
            tooltip.add(pad(Component.translatable(fault.langKey()),
                    fault.blocksFlow() ? ChatFormatting.RED : ChatFormatting.GOLD));
        }
        // Non-blocking faults still show the rate line, tinted gold instead of red.
        if (!fault.blocksFlow()) {
            // The rate line is hidden while a fault blocks the flow.
            int rate = crossingFePerTick();
            tooltip.add(pad(Component.literal(String.format(java.util.Locale.ROOT, "%,d / %,d FE/t", rate, ratingFePerTick)),
                    rate > 0 ? ChatFormatting.AQUA : ChatFormatting.DARK_GRAY));
        }
        if (gridLinkCount() > 0) {
            tooltip.add(pad(Component.translatable("create_stats.universal_power_coupler.grid_wires", gridLinkCount()),
                    ChatFormatting.DARK_GRAY));
        }
        // The stored energy always shows when sneaking; far-network lines need survey figures.
        if (isPlayerSneaking) {
            tooltip.add(pad(Component.translatable("create_stats.universal_power_coupler.store",
                            String.format(java.util.Locale.ROOT, "%,d", buffer.energy()),
                            String.format(java.util.Locale.ROOT, "%,d", BUFFER_FE)),
                    ChatFormatting.AQUA));
            // Shown only when a New Age survey filled the figures, since -1 marks none.
            if (theirNodes >= 0) {
                tooltip.add(pad(Component.translatable("create_stats.universal_power_coupler.their_network",
                        theirNodes, theirSources, String.format(java.util.Locale.ROOT, "%,d", Math.max(0, theirGeneration))),
                        ChatFormatting.DARK_GRAY));
                tooltip.add(pad(Component.translatable("create_stats.universal_power_coupler.their_wire",
                        String.format(java.util.Locale.ROOT, "%,d", Math.max(0, theirWire))),
                        ChatFormatting.DARK_GRAY));
            }
        } else {
            tooltip.add(FeGoggle.more());
        }
        // Always true, so the goggle tooltip always shows.
        return true;
    }

    /**
     * Indents a line by four spaces and colours a copy, leaving the passed component unchanged.
     */
    private static Component pad(Component line, ChatFormatting color) {
        return Component.literal("    ").append(line.copy().withStyle(color));
    }
}
