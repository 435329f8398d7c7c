/*
 * Runs a lightning-catching, mob-arcing coil as a block entity. Each server tick it refits its
 * column to the requested stage, re-tests whether its two studs share one wire network, tracks the
 * storm overhead, polls the security panel, calls bolts onto the crown, picks a watch list and
 * steps the aim state machine through aiming and firing. It then mirrors its stores into synced
 * fields. The client tick reads only those synced fields to drive motion, gaze, sound and sparks.
 * Two Port faces over one CoilStores carry energy, and write/read persist and ship the state,
 * splitting what is disk-only from what is packet-only.
 */
package com.alsator.blockentity;

import com.alsator.block.StormCoilBlock;
import com.alsator.block.StormCoilPartBlock;
import com.alsator.block.StormCoilValueBox;
import com.alsator.client.ponder.SceneClock;
import com.alsator.power.ConnectorTier;
import com.alsator.power.FeGoggle;
import com.alsator.power.FeGridMember;
import com.alsator.power.FeGridNode;
import com.alsator.power.FeRatedLoad;
import com.alsator.power.FeRates;
import com.alsator.power.FeStationFeed;
import com.alsator.power.FeStationLoad;
import com.alsator.power.FeStudPanel;
import com.alsator.power.FeSupply;
import com.alsator.power.FeWireNetwork;
import com.alsator.power.FeWireTerminal;
import com.alsator.power.PduReason;
import com.alsator.power.SecurityDevice;
import com.alsator.power.WireTier;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModItems;
import com.alsator.registry.ModSounds;
import com.alsator.security.Clearance;
import com.alsator.security.CoilDevice;
import com.alsator.security.CoilGate;
import com.alsator.security.CoilReading;
import com.alsator.security.CoilStatus;
import com.alsator.security.CoilWords;
import com.alsator.security.PanelSweep;
import com.alsator.security.SecurityIdentity;
import com.alsator.security.SecurityLink;
import com.alsator.security.SecurityLog;
import com.alsator.security.SecurityRoster;
import com.alsator.stormcoil.CoilAim;
import com.alsator.stormcoil.CoilCabinet;
import com.alsator.stormcoil.CoilCatch;
import com.alsator.stormcoil.CoilFit;
import com.alsator.stormcoil.CoilForm;
import com.alsator.stormcoil.CoilGaze;
import com.alsator.stormcoil.CoilLaw;
import com.alsator.stormcoil.CoilMotion;
import com.alsator.stormcoil.CoilRules;
import com.alsator.stormcoil.CoilStage;
import com.alsator.stormcoil.CoilStores;
import com.alsator.stormcoil.CoilTargets;
import com.alsator.stormcoil.CoilWatch;
import com.alsator.stormcoil.CoilZapMemory;
import com.alsator.stormcoil.StormCoilIndex;
import com.alsator.stormcoil.StormCoilStuds;
import com.alsator.stormcoil.client.CoilSounds;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.INamedIconOptions;
import com.simibubi.create.foundation.gui.AllIcons;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.createmod.catnip.levelWrappers.SchematicLevel;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Leashable;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.MushroomCow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.SnowGolem;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.event.EventHooks;

import org.jetbrains.annotations.Nullable;

/** The Storm Coil: catches lightning into a bank, and arcs at mobs in reach from its capacitor or bank. */
public class StormCoilBE extends SmartBlockEntity implements FeStudPanel, IHaveGoggleInformation, FeSupply,
        FeRatedLoad, FeStationLoad, SecurityDevice, CoilDevice {

    /**
     * Per-stud wire limit, handed out through maxLinksPerStud.
     */
    public static final int MAX_LINKS_PER_STUD = 2;
    /**
     * Refit cadence in ticks. The height box's callback can force an earlier refit through
     * fitDirty.
     */
    private static final int FIT_EVERY = 10;
    /**
     * Ticks between re-tests of whether IN and OUT sit on one network, and of which way the duty
     * points.
     */
    private static final int SHARED_EVERY = 5;
    /**
     * Corona is re-tested on ticks where game time modulo this is 3. That never lands on a tick
     * where game time is a multiple of 10.
     */
    private static final int CORONA_EVERY = 20;
    public static final int ARC_TICKS = 6;
    public static final int STRIKE_FLOOD_TICKS = 40;
    /**
     * Behaviour keys for the two scroll boxes, each handed to its box's constructor.
     */
    private static final BehaviourType<GearScrollOptionBehaviour<TargetOption>> TARGETS_TYPE = new BehaviourType<>();
    private static final BehaviourType<FlywheelRpmScrollBehaviour> HEIGHT_TYPE = new BehaviourType<>();

    /** What the scroll modes mean. */
    public enum TargetOption implements INamedIconOptions {
        /**
         * mode() turns the selected ordinal into a CoilTargets.Mode. Reordering these constants
         * therefore changes which mode an existing selection index means.
         */
        HOSTILE(AllIcons.I_TARGET),
        TRANSFORM(AllIcons.I_REFRESH),
        STORM_ONLY(AllIcons.I_PASSIVE);

        private final AllIcons icon;

        TargetOption(AllIcons icon) {
            this.icon = icon;
        }

        @Override public AllIcons getIcon() {
            return icon;
        }

        @Override public String getTranslationKey() {
            // For example, STORM_ONLY yields "create_stats.storm_coil.targets.storm_only";
            // Locale.ROOT keeps the lowercasing the same on every system locale.
            return "create_stats.storm_coil.targets." + name().toLowerCase(Locale.ROOT);
        }
    }

    /** A wire hanging off a stud, to the terminal at its far end. */
    public record StudLink(BlockPos to, WireTier tier) {
    }

    /** Stud 0 takes, stud 1 gives. */
    private final List<List<StudLink>> studLinks = List.of(new ArrayList<>(), new ArrayList<>());

    /**
     * One capacitor-and-bank store shared by both ports, by strikes and by zaps; both ports and
     * all zaps draw on these same numbers.
     */
    private final CoilStores stores = new CoilStores();
    /** Who it last arced at, and when; saved with the coil. */
    private final CoilZapMemory memory = new CoilZapMemory();
    /**
     * IN face. Its stud index only matters while the circuit is not shared.
     */
    private final Port inPort = new Port(0);
    /**
     * OUT face, stud 1.
     */
    private final Port outPort = new Port(1);

    /**
     * Set in addBehaviours. It is null before that, which mode() and relabel guard against.
     */
    private GearScrollOptionBehaviour<TargetOption> targets;
    private FlywheelRpmScrollBehaviour height;

    /**
     * The stage actually built, 1 to 4. read clamps a saved value into that range.
     */
    private int stage = 1;
    /**
     * The blocked cell from CoilFit, with 4 standing for the rod corners (see blockerName).
     */
    private int blockedAt;
    private String blocker = "";
    /**
     * Set by setRedstone. It only holds the coil when the panel has not made it deaf.
     */
    private boolean redstone;
    /**
     * Recomputed every SHARED_EVERY ticks and after every stud change. While true, both ports
     * follow the duty instead of their stud.
     */
    private boolean shared;
    /**
     * Last result of canCatchNow. callLightning only calls bolts while it is true.
     */
    private boolean corona;
    /**
     * True only while placeCells edits the world, restored in a finally block; readable through
     * isReleasing.
     */
    private boolean releasing;
    /**
     * Starts true so the first server tick refits at once.
     */
    private boolean fitDirty = true;
    /** Which way the duty cycle pointed when the grid was last told, so a flip re-seeds every terminal straight away. */
    private boolean dutyWasSource;

    /** When it last caught a bolt, and when it last arced: both missing until the first, never mistaken for ticks. */
    private long lastStrike = Long.MIN_VALUE;
    /**
     * Long.MIN_VALUE until the first volley. read keeps that default when the tag lacks the key,
     * so tick 0 stays distinguishable.
     */
    private long lastZap = Long.MIN_VALUE;
    /** Where the first bolt of the last volley landed, block-relative. */
    private float zapX;
    private float zapY;
    private float zapZ;
    /** Bolts caught in this coil's lifetime. */
    private int strikes;
    /** The coming volley's marks. */
    private final CoilAim aim = new CoilAim();
    /** The watch list, packed; shipped to the client. */
    private int[] watch = new int[0];
    /** The aim's windup start, as shipped to the client. */
    private long syncedAimAt = Long.MIN_VALUE;
    /** The aim's locked targets, as shipped to the client. */
    private int[] syncedAimIds = new int[0];
    /** When a shipped aim was last dropped without firing, and its locked targets. */
    private long aimDroppedAt = Long.MIN_VALUE;
    /**
     * Filled on the client in read when an aim disappears without a zap; renderBounds keeps room
     * for these marks for 10 ticks.
     */
    private int[] droppedAimIds = new int[0];
    /** This volley's points, flat xyz relative to the block: up to four. */
    private final float[] volleyAt = new float[12];
    /** How many entries of {@link #volleyAt} are real: 0 reads as the single point. */
    private int volleySize;
    /** When the next bolt comes down, or 0 while the coil is not gathering. */
    private long nextCall;
    /** Charged this instant: what the particles and the charging sound answer. */
    private boolean primed;

    // What the block entity shows. Filled in on the server, and on the client from what write() sends.
    private int syncedCapacitor;

    /**
     * Defaults that keep the readouts sized before the first syncReadouts or read replaces them.
     */
    private int syncedCapacitorSize = CoilStage.ONE.capacitorSize();
    private int syncedBank;
    private int syncedBankSize = CoilLaw.bankSize(8192);
    private int syncedIn;
    private int syncedOut;

    /**
     * The -1 starting values differ from any real store reading, so the first ten-tick check after
     * load always sends.
     */
    private int lastSentCapacitor = -1;
    private int lastSentBank = -1;
    private int lastSentIn = -1;
    private int lastSentOut = -1;

    /** What the PDU last told us about the stud we share with it. */
    @Nullable
    private FeStationFeed boardFeed;
    /** The board's view, mirrored for the client. */
    private int syncedBoardStud = -1;
    /**
     * The remaining board mirrors are zero whenever no fresh feed is held. They are sent only in
     * client packets.
     */
    private boolean syncedBoardLive;
    private int syncedBoardGive;
    private int syncedBoardCarried;
    private int syncedBoardCost;
    private int syncedBoardReason;
    /** The board's view at the last packet, so a change of answer is sent too. */
    private int lastSentBoard = Integer.MIN_VALUE;
    // ----- the security link

    /** Ticks between re-tests of the panel link. */
    private static final int POLICY_TICKS = 40;
    /** Ticks between refusal entries in the panel's log, per player. */
    private static final int REFUSAL_LOG_GAP = 20;
    /**
     * Upper bound on both fightTargets and fightPlayers. Past it, new UUIDs are no longer
     * recorded, and a player past the cap is not reported to the panel.
     */
    private static final int FIGHT_COUNT_CAP = 256;
    /** Where the linked panel is. */
    @Nullable
    private BlockPos panelPos;
    /** The household of the linked panel, if any. */
    @Nullable
    private UUID panelHousehold;
    /** A panel offered for this coil, tried on the next poll. */
    @Nullable
    private BlockPos offeredPanel;
    /**
     * Snapshot taken from the panel by findPolicy and cleared by loseLink. While null, clears()
     * answers false for everyone.
     */
    @Nullable
    private SecurityRoster roster;
    /**
     * Clearance level the roster must pass. loseLink resets it to 1.
     */
    private int required = 1;
    /**
     * Starts at the threshold, so the pre-increment in tick reaches 41 and polls on the very first
     * server tick.
     */
    private int sincePolicy = POLICY_TICKS;
    /**
     * True only between a successful findPolicy and loseLink. It switches policy(), zapsAtAll()
     * and the goggle lines to the panel's rules.
     */
    private boolean governed;
    /**
     * Panel has stood the coil down; heldFromArcing honours it regardless of redstone.
     */
    private boolean panelOff;
    /**
     * Locked coils refuse scroll changes through CoilGate and show the locked labels.
     */
    private boolean locked;
    /** Ignoring redstone, as the panel set it. */
    private boolean deaf;
    /** The panel's rule bits, or -1 for none. */
    private int rules = -1;
    /**
     * HouseState ordinal, read back through HouseState.byOrdinal.
     */
    private int houseState;
    /**
     * Clipped to 40 characters when copied from the panel.
     */
    private String houseName = "";
    /** Name of the first thing the last volley arced at. */
    private String lastArc = "";
    /** When the current fight began, or never. */
    private long fightStart = Long.MIN_VALUE;
    /**
     * Volleys fired since fightStart. endFightIfOver reports only when this is above zero.
     */
    private int fightVolleys;
    private final Set<UUID> fightTargets = new HashSet<>();
    private final Set<UUID> fightPlayers = new HashSet<>();
    /** Who was last refused, and when: the throttle on refusal entries in the panel's log. */
    @Nullable
    private UUID refusedWho;
    /**
     * Tick of the last logged refusal for refusedWho.
     */
    private long refusedAt;
    /** Client-side eased motion of the coil. */
    public final CoilMotion motion = new CoilMotion();
    /** Client-side gaze, ticked from {@link #clientTick}. */
    public final CoilGaze gaze = new CoilGaze();

    /**
     * Behaviours are created later, in addBehaviours, so targets and height are null here.
     */
    public StormCoilBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Each box's callback keeps dependent state in step. A target change drops the aim, and a
     * height change sets fitDirty so the next tick refits instead of waiting for the ten-tick
     * cadence. relabel runs last so new boxes carry the labels for the current governed and locked
     * flags.
     */
    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        targets = new TargetsBox(this);
        // a change of targets drops the coming volley's aim
        targets.withCallback(i -> aim.reset());
        behaviours.add(targets);
        height = new HeightBox(this);
        height.between(1, 4);
        // The shown text clamps to at least Stage 1, matching requestedStage's lower bound.
        height.withFormatter(v -> "Stage " + Math.max(1, v));
        height.withCallback(v -> fitDirty = true);
        behaviours.add(height);
        relabel();
    }

    /** The height box: a write passes through {@link #refuse} first. */
    private static final class HeightBox extends FlywheelRpmScrollBehaviour {
        private final StormCoilBE coil;

        /**
         * Height box in its own value-box slot, starting at 1.
         */
        HeightBox(StormCoilBE coil) {
            super(Component.translatable("create_stats.storm_coil.height"), coil,
                    new StormCoilValueBox(StormCoilValueBox.Slot.HEIGHT),
                    HEIGHT_TYPE, "Height", 1);
            this.coil = coil;
        }

        @Override
        public void setValueSettings(Player player,
                                     ValueSettingsBehaviour.ValueSettings valueSettings, boolean ctrlDown) {
            // A refused write returns without calling super, so the stored value stays as it was.
            if (coil.refuse(player, CoilGate.Box.HEIGHT)) {
                return;
            }
            super.setValueSettings(player, valueSettings, ctrlDown);
        }
    }

    /** The targets box, gated like the height box. */
    private static final class TargetsBox extends GearScrollOptionBehaviour<TargetOption> {
        private final StormCoilBE coil;

        /**
         * Starts at index 0, the first TargetOption.
         */
        TargetsBox(StormCoilBE coil) {
            super(TargetOption.class, Component.translatable("create_stats.storm_coil.targets"), coil,
                    new StormCoilValueBox(StormCoilValueBox.Slot.TARGETS),
                    TARGETS_TYPE, "Targets", 0);
            this.coil = coil;
        }

        @Override
        public void setValueSettings(Player player,
                                     ValueSettingsBehaviour.ValueSettings valueSettings, boolean ctrlDown) {
            // Same gate as the height box, tagged as a targets change for the message and the log.
            if (coil.refuse(player, CoilGate.Box.TARGETS)) {
                return;
            }
            super.setValueSettings(player, valueSettings, ctrlDown);
        }
    }

    /** The mode picked on the targets box. */
    public CoilTargets.Mode mode() {
        // Before addBehaviours this falls back to index 0.
        return CoilTargets.Mode.of(targets == null ? 0 : targets.get().ordinal());
    }

    /** The stage the scroll asked for, before the column could refuse. */
    public int requestedStage() {
        // Clamped to 1 to 4: a box value of 0 gives 1, and 7 gives 4. Before the box exists the
        // answer is 1.
        return height == null ? 1 : Math.max(1, Math.min(4, height.getValue()));
    }

    /** The stage actually built (see {@link CoilFit}). */
    public int stage() {
        // Can be lower than requestedStage when refit found cells in the way.
        return stage;
    }

    public CoilStage coilStage() {
        return CoilStage.of(stage);
    }


    public boolean isReleasing() {
        return releasing;
    }


    public boolean isShared() {
        return shared;
    }

    public boolean corona() {
        return corona;
    }

    public long lastZap() {
        return lastZap;
    }

    public long lastStrike() {
        return lastStrike;
    }

    /**
     * Block-relative point of the first bolt of the last volley, set by fireVolley or read.
     */
    public Vec3 zapTarget() {
        return new Vec3(zapX, zapY, zapZ);
    }

    /** How many bolts this volley carries: at least 1. */
    public int volleySize() {
        // A coil that never fired has volleySize 0, which still counts as one bolt drawn at
        // zapTarget.
        return Math.max(1, volleySize);
    }

    /** The {@code i}-th mark, block-relative. Out of range answers the single point. */
    public Vec3 volleyTarget(int i) {
        // Index 0 always answers zapTarget, which fireVolley sets to the same numbers as
        // volleyAt[0..2]. For volleySize 3 and i 2, the point comes from volleyAt[6], [7] and [8].
        if (i <= 0 || i >= volleySize) {
            return zapTarget();
        }
        return new Vec3(volleyAt[3 * i], volleyAt[3 * i + 1], volleyAt[3 * i + 2]);
    }

    /** True while the crown is charged for a called bolt. */
    public boolean primed() {
        return primed;
    }

    /** What the coil is watching, as last shipped. */
    public List<CoilWatch.Entry> watched() {
        // Unpacked fresh on each call from the packed array last read from a packet.
        return CoilWatch.unpack(watch);
    }

    /** When the live aim began its windup, or {@code MIN} for none. */
    public long aimAt() {
        return syncedAimAt;
    }

    /** The live aim's locked target ids. */
    public int[] aimIds() {
        // A copy, so callers cannot change the shipped array.
        return syncedAimIds.clone();
    }

    public long aimDroppedAt() {
        return aimDroppedAt;
    }

    public int[] droppedAimIds() {
        return droppedAimIds.clone();
    }

    /** True during the windup before a volley. */
    public boolean windingUp(long now) {
        // True for 30 ticks from the windup start. With syncedAimAt 100, ticks 100 to 129 answer
        // true, 130 answers false, and a clock still before 100 also answers false.
        return syncedAimAt != Long.MIN_VALUE && now >= syncedAimAt && now - syncedAimAt < 30L;
    }

    /** Where the column was blocked, or 0 when nothing blocks it. */
    public int blockedAt() {
        return blockedAt;
    }

    /** IN's draw against the rate a full fight takes. */
    public double inShare() {
        // The draw as a fraction of a full fight's rate, capped at 1. With syncedIn 50 and a
        // volley rate of 200 this gives 0.25. The max(1) keeps a zero rate from dividing by zero.
        if (syncedIn <= 0) {
            return 0.0;
        }
        CoilStage s = coilStage();
        return Math.min(1.0, (double) syncedIn / Math.max(1, CoilLaw.volleyRate(s.zapCost, s.targets())));
    }

    /** The target indicator lamps for the current policy. */
    public boolean[] targetLamps() {
        // Lamps follow policy(), so under a panel they show the panel's rule and not the scroll
        // box.
        return CoilCabinet.targetLamps(policy());
    }

    /** The living entity with this id, or null. */
    @Nullable
    public LivingEntity resolve(int id) {
        // Looks up by network id, which is what the watch list and aim arrays carry. Non-living
        // entities answer null.
        if (level == null) {
            return null;
        }
        // A schematic level keeps its entities in its own list
        if (level instanceof SchematicLevel schematic) {
            // A linear scan of the schematic's entities; first living match wins.
            for (Entity e : schematic.getEntityList()) {
                if (e.getId() == id && e instanceof LivingEntity l) {
                    return l;
                }
            }
            return null;
        }
        return level.getEntity(id) instanceof LivingEntity l ? l : null;
    }

    // What the coil says about itself.
    public int shownCapacitor() {
        // The shown values are synced copies, valid on both sides after a packet.
        return syncedCapacitor;
    }

    public int shownCapacitorSize() {
        // Never below 1, so the charge ratios in clientTick cannot divide by zero.
        return Math.max(1, syncedCapacitorSize);
    }

    public int shownBank() {
        return syncedBank;
    }

    public int shownBankSize() {
        return Math.max(1, syncedBankSize);
    }

    public int shownIn() {
        return syncedIn;
    }

    public int shownOut() {
        return syncedOut;
    }

    /** Redstone (unless the panel made the coil deaf to it) or the panel holds the coil from arcing. */
    public boolean heldFromArcing() {
        // For example, with redstone on and deaf set, the coil is held only if panelOff is also
        // true.
        return (redstone && !deaf) || panelOff;
    }


    /**
     * Sends a packet only on an actual change.
     */
    public void setRedstone(boolean on) {
        if (redstone != on) {
            redstone = on;
            sendData();
        }
    }

    /**
     * The base transfer rate, read from PowerConnectorBE on every call.
     */
    private static int base() {
        return PowerConnectorBE.baseTransferRate();
    }

    private CoilStores.Terms terms() {
        // Rebuilt on every call from stage, whether the coil zaps at all, and the base rate. A
        // mode or stage change therefore reaches ports and readouts at once.
        return CoilLaw.terms(coilStage(), zapsAtAll(), base());
    }

    private long now() {
        // 0 when there is no level.
        return level == null ? 0L : level.getGameTime();
    }

    /** The top cell of the column. */
    public BlockPos crown() {
        // Stage 1 answers the base block itself, and stage 4 the block three above.
        return worldPosition.above(stage - 1);
    }

    /**
     * Registered in StormCoilIndex here. invalidate and onChunkUnloaded take it out again.
     */
    @Override
    public void initialize() {
        super.initialize();
        StormCoilIndex.add(level, worldPosition);
    }

    /**
     * The server steps run in a fixed order. The refit comes first so everything after uses the
     * current stage. Sharing and duty follow, then corona, memory pruning and the policy poll. The
     * fight bookkeeping and the lightning call come next, then the watch list and the aim step.
     * Readouts are synced last, so the packet check sees this tick's changes.
     */
    @Override
    public void tick() {
        super.tick();
        if (level == null) {
            return;
        }
        if (level.isClientSide()) {
            clientTick();
            return;
        }

        long now = now();
        // Refits every FIT_EVERY ticks, or on the tick after the height box changed.
        if (fitDirty || now % FIT_EVERY == 0) {
            fitDirty = false;
            refit();
        }
        if (now % SHARED_EVERY == 0) {
            boolean nowShared = detectShared();
            if (nowShared != shared) {
                shared = nowShared;
                sendData();
            }
            // nowSource is false whenever the circuit is not shared, so unsharing also counts as a
            // flip when the duty had been SOURCE.
            boolean nowSource = shared && dutyIsSource(terms());
            if (nowSource != dutyWasSource) {
                dutyWasSource = nowSource;
                // a duty flip changes which way the ports face, so the linked terminals must re-read them
                invalidateLinkedTerminals();
            }
        }
        // For example, ticks 3, 23 and 43 each re-test the storm.
        if (now % CORONA_EVERY == 3) {
            boolean c = canCatchNow();
            if (c != corona) {
                corona = c;
                sendData();
            }
        }
        // Runs once every 1200 ticks, offset to tick 7 of the cycle.
        if (now % (20 * 60) == 7) {
            memory.prune(now); // once a minute
        }
        // repoll and offerPanel set sincePolicy to the threshold, so the increment here makes the
        // poll run on the next tick.
        if (++sincePolicy >= POLICY_TICKS) {
            sincePolicy = 0;
            findPolicy();
        }
        endFightIfOver(now);
        callLightning(now);
        if (now % 10 == 4) {
            look(now);
        }
        // LOOK picks targets and starts the windup, FIRE fires at them, and any other step does
        // nothing this tick.
        switch (aim.step(now)) {
            case LOOK -> aimVolley(now);
            case FIRE -> fireVolley(now);
            default -> {}
        }

        syncReadouts(now);
    }

    /** The client's half of the tick: motion, gaze, sound and particles. */
    private void clientTick() {
        // Client timing uses SceneClock throughout, as does the dropped-aim stamp in read, so both
        // compare on one clock.
        long now = SceneClock.now(level);
        // Any charge in either store counts as stored charge for the motion.
        boolean storedCharge = syncedCapacitor > 0 || syncedBank > 0;
        motion.aim(stage);
        motion.gap(CoilMotion.gapFor(storedCharge, syncedIn > 0, windingUp(now), now, lastZap));
        motion.blocked(blockedAt > 0);
        motion.headroom(headroom());
        motion.load(inShare());
        // Both ratios divide by the max(1) sizes. For example, a capacitor of 300 out of 1200
        // feeds 0.25.
        motion.charge((double) syncedCapacitor / shownCapacitorSize(), (double) syncedBank / shownBankSize());
        motion.tick(storedCharge);
        tickGaze(now);
        CoilSounds.tick(this);
        if (primed) {
            // Charged sparks scale with height, for example 11 per tick at stage 4.
            sparks(3 + 2 * stage, 0.12, 0.3);
        } else if (corona && level.random.nextInt(3) == 0) {
            // a slow halo while a storm is overhead: one spark on a third of the ticks
            sparks(1, 0.01, 0.05);
        }
        // a burst for the first ticks after a caught strike
        if (lastStrike != Long.MIN_VALUE && now - lastStrike >= 0 && now - lastStrike < 4) {
            // The now - lastStrike >= 0 test keeps a strike time ahead of the client clock from
            // sparking early.
            sparks(8 + 2 * stage, 0.05, 0.25);
        }
    }


    /**
     * True when the cell above the top of the column is air or replaceable. An unloaded cell also
     * counts as room.
     */
    private boolean headroom() {
        BlockPos top = worldPosition.above(stage);
        if (!level.isLoaded(top)) {
            return true;
        }
        BlockState s = level.getBlockState(top);
        return s.isAir() || s.canBeReplaced();
    }

    /** Feeds the gaze the watched entities, relative to the coil's eye. */
    private void tickGaze(long now) {
        // The eye sits at the block's horizontal centre, at a height the form gives in sixteenths
        // of a block for the current duck.
        CoilForm form = CoilForm.at(motion.height(1f));
        double ox = worldPosition.getX() + 0.5;
        double oy = worldPosition.getY() + form.eyeY(motion.duck(1f)) / 16.0;
        double oz = worldPosition.getZ() + 0.5;
        List<CoilGaze.Look> looks = new ArrayList<>(6);
        // Only watched ids that resolve on this client become looks. Entities out of the client's
        // reach are silently left out.
        for (CoilWatch.Entry w : CoilWatch.unpack(watch)) {
            LivingEntity e = resolve(w.id());
            if (e != null) {
                Vec3 c = e.getBoundingBox().getCenter();
                looks.add(new CoilGaze.Look(w.id(), w.verdict(), c.x - ox, c.y - oy, c.z - oz));
            }
        }
        // The coil is drained when primed, or when a storm is overhead and the policy arcs at
        // nothing.
        boolean draining = primed || (corona && !policy().arcsAtAnything());
        // The locked aim ids are passed only during the 30-tick windup, and an empty array
        // otherwise.
        gaze.tick(now, looks, windingUp(now) ? syncedAimIds : new int[0], draining);
    }

    /** A few sparks around the coil's toroid. */
    private void sparks(int n, double horizontal, double rise) {
        // Points are taken on a torus: theta goes round the vertical axis and phi round the tube.
        // With major 6, tube 2 and phi 0, for example, r is 8/16 = 0.5 blocks from the centre.
        CoilForm form = CoilForm.at(motion.height(1f));
        for (int i = 0; i < n; i++) {
            double theta = level.random.nextDouble() * Math.PI * 2;
            double phi = level.random.nextDouble() * Math.PI * 2;
            double r = (form.major + form.tube * Math.cos(phi)) / 16.0;
            double x = worldPosition.getX() + 0.5 + Math.cos(theta) * r;
            double y = worldPosition.getY() + (form.toroidY + form.tube * Math.sin(phi)) / 16.0;
            double z = worldPosition.getZ() + 0.5 + Math.sin(theta) * r;
            level.addParticle(ParticleTypes.ELECTRIC_SPARK, x, y, z,
                    Math.cos(theta) * horizontal * level.random.nextDouble(), rise + level.random.nextDouble() * rise,
                    Math.sin(theta) * horizontal * level.random.nextDouble());
        }
    }

    /** While a storm is overhead, calls a bolt onto the crown on the stage's delay. */
    private void callLightning(long now) {
        // Without a storm, or on a client, the schedule is cleared and the crown unprimed, so the
        // next storm starts a fresh delay.
        if (!corona || !(level instanceof ServerLevel sl)) {
            nextCall = 0;
            setPrimed(false);
            return;
        }
        // The first tick of a storm only schedules and never fires, so a bolt never lands the
        // instant corona turns on.
        if (nextCall == 0) {
            nextCall = now + CoilCatch.callDelay(coilStage(), level.random.nextDouble());
            return;
        }
        // The next call is scheduled before the bystander test, so a skipped bolt still advances
        // the schedule.
        if (now >= nextCall) {
            setPrimed(false);
            nextCall = now + CoilCatch.callDelay(coilStage(), level.random.nextDouble());
            if (bystanders()) {
                return; // no bolt onto people; the clock still moves on
            }
            // create can answer null, in which case this round calls no bolt.
            LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(sl);
            if (bolt != null) {
                // Set on the block above the crown, at its bottom centre, and added to the world
                // as a real bolt.
                bolt.moveTo(Vec3.atBottomCenterOf(crown().above()));
                sl.addFreshEntity(bolt);
            }
        } else {
            // Charged during the window CoilCatch.primed reports, unless someone stands nearby.
            // The sound plays only on the rising edge.
            boolean charged = CoilCatch.primed(now, nextCall) && !bystanders();
            if (charged && !primed) {
                level.playSound(null, crown(), ModSounds.STORM_COIL_CHARGE.get(), SoundSource.BLOCKS, 2.0f, 1.0f);
            }
            setPrimed(charged);
        }
    }

    /** Anything alive and not hostile near the crown, spectators aside. */
    private boolean bystanders() {
        // The box is 6 blocks wide, centred on the crown's middle (from x - 2.5 to x + 3.5), and
        // runs from 2 below the crown to 10 above it. Anything alive that is neither Enemy nor a
        // spectating player counts.
        BlockPos c = crown();
        AABB box = new AABB(
                c.getX() - 2.5, c.getY() - 2, c.getZ() - 2.5, c.getX() + 3.5, c.getY() + 10, c.getZ() + 3.5);
        return !level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e.isAlive() && !(e instanceof Enemy)
                        && !(e instanceof Player p && p.isSpectator()))
                .isEmpty();
    }

    /** Synced the instant it changes, not on the ten-tick cadence. */
    private void setPrimed(boolean p) {
        // Unlike the readouts, this sends at once, so the charge sound and sparks start without
        // waiting for the ten-tick check.
        if (p != primed) {
            primed = p;
            sendData();
        }
    }

    /**
     * The synced fields are refreshed every tick; only the packet is throttled. A board feed that
     * is no longer fresh is treated as absent, which zeroes the board mirrors.
     */
    private void syncReadouts(long now) {
        syncedCapacitor = stores.capacitor();
        syncedBank = stores.bank();
        syncedCapacitorSize = coilStage().capacitorSize();
        syncedBankSize = CoilLaw.bankSize(base());
        syncedIn = stores.inDrawn(now);
        syncedOut = stores.outGiven(now);
        FeStationFeed fresh = boardFeed == null || !boardFeed.fresh(now) ? null : boardFeed;
        // -1 means no fresh feed. Otherwise legA is shifted up by one and floored at 0: legA 2
        // shows as "PDU stud 3", and legA -1 shows as plain "PDU".
        syncedBoardStud = fresh == null ? -1 : Math.max(0, fresh.legA() + 1);
        syncedBoardLive = fresh != null && fresh.liveA();
        syncedBoardGive = fresh == null ? 0 : Math.max(0, fresh.shareA());
        syncedBoardCarried = fresh == null ? 0 : Math.max(0, fresh.carried());
        syncedBoardCost = fresh == null ? 0 : Math.max(0, fresh.cost());
        syncedBoardReason = fresh == null ? 0 : fresh.reason().ordinal();

        // At most every ten ticks, and only when something changed.
        if (now % 10 != 0) {
            return;
        }
        if (syncedCapacitor != lastSentCapacitor || syncedBank != lastSentBank
                || syncedIn != lastSentIn || syncedOut != lastSentOut
                || boardHash() != lastSentBoard) {
            sendData();
        }
    }

    /** A cheap key of the board's view, to notice when it changes. */
    private int boardHash() {
        // Folds the six board mirrors into one int with the usual multiply-by-31 chain.
        return ((((syncedBoardStud * 31 + (syncedBoardLive ? 1 : 0)) * 31 + syncedBoardGive) * 31 + syncedBoardCarried) * 31 + syncedBoardCost) * 31 + syncedBoardReason;
    }

    /**
     * Every packet, whatever triggered it, resets the change baselines. A send from primed or
     * watch changes therefore also counts as having sent the readouts.
     */
    @Override
    public void sendData() {
        lastSentCapacitor = syncedCapacitor;
        lastSentBank = syncedBank;
        lastSentIn = syncedIn;
        lastSentOut = syncedOut;
        lastSentBoard = boardHash();
        super.sendData();
    }



    /** Whether a cell is a part block belonging to this coil. */
    private boolean ownCell(BlockPos p) {
        // A part block counts only if its master resolves to this base. Another coil's cells
        // therefore count as foreign.
        BlockState s = level.getBlockState(p);
        return s.getBlock() instanceof StormCoilPartBlock
                && worldPosition.equals(StormCoilPartBlock.master(level, p, s));
    }

    /**
     * Unloaded cells are never free, unlike headroom(), which treats them as open.
     */
    private boolean free(BlockPos p) {
        return level.isLoaded(p) && (ownCell(p) || level.getBlockState(p).canBeReplaced());
    }

    /** The four diagonal rod cells beside the base. */
    private static final int[][] CORNERS = {{1, 1}, {1, -1}, {-1, 1}, {-1, -1}};

    private boolean rodsFree() {
        for (int[] c : CORNERS) {
            if (!free(worldPosition.offset(c[0], 0, c[1]))) {
                return false;
            }
        }
        return true;
    }

    /** Settle the column and the rods to the stage that fits, and report what blocks the rest. */
    private void refit() {
        CoilFit.Fit fit = CoilFit.fit(
                requestedStage(), s -> free(worldPosition.above(s)), rodsFree());
        int fit0 = fit.stage();
        // A name is looked up only when the fit reports a block.
        String why = fit.blocked() ? blockerName(fit.blockedCell()) : "";

        // Also true when the fit shrinks the column, since any change of stage runs placeCells.
        boolean grew = fit0 != stage;
        if (grew) {
            placeCells(fit0);
            stage = fit0;
            // The aim is dropped because a new stage changes reach, origin and target count.
            aim.reset();
            setChanged();
        }
        // A packet goes out when the stage, the blocked cell or the blocker's name changed. A new
        // block in the same cell with a different name is still reported.
        if (grew || fit.blockedAt() != blockedAt || !why.equals(blocker)) {
            blockedAt = fit.blockedAt();
            blocker = why;
            sendData();
        }
    }

    /** The name of the block in the way at {@code cell}; cell 4 stands for the rod corners. */
    private String blockerName(int cell) {
        // For cell 4 the name comes from the first corner that is not free. It is empty if all
        // corners have cleared since the fit.
        if (cell == 4) {
            for (int[] c : CORNERS) {
                BlockPos p = worldPosition.offset(c[0], 0, c[1]);
                if (!free(p)) {
                    return level.getBlockState(p).getBlock().getName().getString();
                }
            }
            return "";
        }
        return level.getBlockState(worldPosition.above(cell)).getBlock().getName().getString();
    }

    /** Places or removes the column cells and the corner rods to match {@code wanted}. */
    private void placeCells(int wanted) {
        // Column cells 1 to 3 exist only below wanted. wanted 1 places none, 3 places cells 1 and
        // 2, and 4 places all three plus the four rods. Only own cells are ever removed, so
        // foreign blocks are left alone. Flag 3 is the standard neighbour-update plus client-sync
        // flag.
        releasing = true;
        try {
            for (int y = 1; y <= 3; y++) {
                BlockPos p = worldPosition.above(y);
                if (y < wanted) {
                    if (!ownCell(p)) {
                        level.setBlock(p, StormCoilPartBlock.column(), 3);
                    }
                } else if (ownCell(p)) {
                    level.removeBlock(p, false);
                }
            }
            for (int[] c : CORNERS) {
                BlockPos p = worldPosition.offset(c[0], 0, c[1]);
                if (wanted >= 4) {
                    if (!ownCell(p)) {
                        level.setBlock(p, StormCoilPartBlock.rod(c[0], c[1]), 3);
                    }
                } else if (ownCell(p)) {
                    level.removeBlock(p, false);
                }
            }
        } finally {
            releasing = false;
        }
    }

    /** The coil came out: its wires and its extra cells go too. */
    public void onBroken() {
        // Wires go first, returning their items. placeCells(1) then removes every extra cell this
        // coil owns.
        dropAllStudWires();
        if (level != null) {
            placeCells(1);
        }
    }

    /** Whether a bolt could come down on this coil now: thundering, the crown on top of its column, and rain there. */
    public boolean canCatchNow() {
        // All three must hold: the level is thundering, the crown is the topmost block of its
        // column, and it rains on the cell above.
        if (level == null || !level.isThundering()) {
            return false;
        }
        BlockPos crown = crown();
        return isColumnTop(level, crown) && level.isRainingAt(crown.above());
    }

    /** Whether {@code crown} is the top of its column. */
    public static boolean isColumnTop(Level level, BlockPos crown) {
        // The WORLD_SURFACE heightmap answers one above the highest non-air block, so subtracting
        // 1 gives that block's Y.
        return crown.getY() == level.getHeight(Heightmap.Types.WORLD_SURFACE, crown.getX(), crown.getZ()) - 1;
    }

    /** A bolt on a coil cell: only a strike on the crown counts. */
    public static void struck(Level level, BlockPos rod) {
        // A strike counts only on the server, and only when it lands on the crown of the coil
        // whose cell it hit. A bolt on a lower column cell or a rod does nothing.
        if (level == null || level.isClientSide()) {
            return;
        }
        BlockPos master = StormCoilPartBlock.master(level, rod, level.getBlockState(rod));
        if (master != null && level.getBlockEntity(master) instanceof StormCoilBE coil && coil.crown().equals(rod)) {
            coil.onStrike();
        }
    }

    /**
     * The strike counter and lastStrike move even when the store takes nothing. The bank's fill
     * goes to the panel only when something was banked.
     */
    private void onStrike() {
        CoilStores.Terms t = terms();
        int got = stores.strike(t);
        strikes++;
        lastStrike = now();
        if (got > 0) {
            var panel = panel();
            if (panel != null) {
                // the bank's fill in tenths
                int step = Math.max(1, CoilLaw.strikeFe(base()));
                panel.coilBanked(worldPosition, Math.min(10, stores.bank() / step), 10);
            }
        }
        // The pitch drops to 0.85 when the strike banked nothing.
        level.playSound(null, crown(), ModSounds.STORM_COIL_BANK.get(), SoundSource.BLOCKS, 2.5f,
                got > 0 ? 1.0f : 0.85f);
        setChanged();
        sendData();
    }

    /** Where arcs start: near the top of the column. */
    private Vec3 arcOrigin() {
        // Bottom centre of the base plus the stage, less 0.15: stage 1 arcs from 0.85 above the
        // base, stage 4 from 3.85.
        return Vec3.atBottomCenterOf(worldPosition).add(0, stage - 0.15, 0);
    }

    /** Picks what the coil watches among the living entities in reach. */
    private void look(long now) {
        // nothing to arc with: watch nothing
        if (stores.capacitor() <= 0 && stores.bank() <= 0 && stores.inDrawn(now) <= 0) {
            setWatch(new int[0]);
            return;
        }
        var p = policy();
        var s = coilStage();
        var org = arcOrigin();
        // Squared reach, compared against squared distances to avoid square roots.
        double r2 = (double) s.reach * s.reach;
        var seen = new ArrayList<CoilWatch.Seen>();
        var bodies = new HashMap<Integer, LivingEntity>();
        for (var mob : level.getEntitiesOfClass(LivingEntity.class, new AABB(org, org).inflate(s.reach), LivingEntity::isAlive)) {
            if (mob instanceof ArmorStand || mob.isSpectator()) {
                continue;
            }
            double d2 = mob.getBoundingBox().getCenter().distanceToSqr(org);
            if (d2 <= r2) {
                seen.add(new CoilWatch.Seen(mob.getId(), d2, describe(mob, now), personOf(mob)));
                bodies.put(mob.getId(), mob);
            }
        }
        var watching = CoilWatch.pick(p, seen, w -> canSee(org, bodies.get(w.id())));
        setWatch(CoilWatch.pack(watching));
    }

    /** Ships the watch list only when it changed. */
    private void setWatch(int[] next) {
        // The packed list is compared before sending, so an unchanged watch costs no packet.
        if (!CoilWatch.same(next, watch)) {
            watch = next;
            sendData();
        }
    }

    /** Picks the coming volley's targets and starts the windup, or tells the aim there is nothing. */
    private void aimVolley(long now) {
        // The aim is told there is nothing when the coil is held, the policy arcs at nothing, or
        // the stores cannot pay even one zap. Otherwise it starts a windup on the picked ids and
        // ships them for the client's marks.
        var p = policy();
        var s = coilStage();
        if (heldFromArcing() || !p.arcsAtAnything() || !stores.canPay(s.zapCost)) {
            aim.nothing(now);
            return;
        }
        List<LivingEntity> picks = pickVolley(s, p, now);
        if (picks.isEmpty()) {
            aim.nothing(now);
            return;
        }
        int[] ids = new int[picks.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = picks.get(i).getId();
        }
        aim.aim(now, ids);
        sendData();
    }

    /** Fires the volley at the aimed targets that are still alive, in reach, allowed and in sight. */
    private void fireVolley(long now) {
        // The same gates are checked again at fire time, since any of them can change during the
        // windup. A failed gate reports zero fired and sends, so the client sees the aim vanish
        // and records it as dropped.
        var p = policy();
        var s = coilStage();
        if (heldFromArcing() || !p.arcsAtAnything() || !stores.canPay(s.zapCost) || !(level instanceof ServerLevel sl)) {
            aim.fired(now, 0);
            sendData();
            return;
        }
        var org = arcOrigin();
        double r2 = (double) s.reach * s.reach;
        // Each aimed id is re-tested against the current world: still living, alive, in reach,
        // allowed by the policy and visible.
        var kept = CoilAim.kept(aim.ids(), id -> {
            if (!(level.getEntity(id) instanceof LivingEntity cand)) {
                return false;
            }
            return cand.isAlive() && cand.getBoundingBox().getCenter().distanceToSqr(org) <= r2
                    && p.allows(describe(cand, now), personOf(cand)) && canSee(org, cand);
        });
        // each bolt is paid before it is fired: a volley that runs out of charge stops there
        int fired = 0;
        // Bolts stop at the lesser of the stage's target count and 4, the four points volleyAt can
        // hold. Ids no longer resolving to a living entity are skipped.
        for (int id : kept) {
            if (fired >= Math.min(s.targets(), 4)
                    || !(level.getEntity(id) instanceof LivingEntity mob)) {
                continue;
            }
            if (!stores.payZap(s.zapCost)) {
                break;
            }
            LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(sl);
            if (bolt != null) {
                // This bolt is never added to the world; it only carries the hit to the mob.
                bolt.moveTo(Vec3.atBottomCenterOf(mob.blockPosition()));
                // the event may cancel the hit
                if (!EventHooks.onEntityStruckByLightning(mob, bolt)) {
                    mob.thunderHit(sl, bolt);
                }
            }
            // Converting hits are remembered by UUID, which describe later reports through
            // memory.has.
            if (converts(p)) {
                memory.remember(mob.getUUID(), now);
            }
            if (fired == 0) {
                lastArc = SecurityLog.clip(mob.getName().getString(), 32);
            }
            noteHit(mob, now);
            // The hit point is the body's centre, stored relative to the base block.
            var c = mob.getBoundingBox().getCenter();
            float hx = (float) (c.x - worldPosition.getX());
            float hy = (float) (c.y - worldPosition.getY());
            float hz = (float) (c.z - worldPosition.getZ());
            if (fired == 0) {
                zapX = hx;
                zapY = hy;
                zapZ = hz;
            }
            volleyAt[3 * fired] = hx;
            volleyAt[3 * fired + 1] = hy;
            volleyAt[3 * fired + 2] = hz;
            fired++;
        }
        aim.fired(now, fired);
        // When every kept id was skipped or unpaid, lastZap and the volley are left unchanged.
        if (fired == 0) {
            sendData(); // the dropped aim must reach the client too
            return;
        }
        // Volume grows with the bolt count, for example 1.9 for three bolts. Pitch varies between
        // 0.9 and 1.1.
        volleySize = fired;
        lastZap = now;
        fightVolleys++;
        level.playSound(null, worldPosition.above(stage - 1), ModSounds.STORM_COIL_ZAP.get(), SoundSource.BLOCKS,
                1.4f + 0.25f * (fired - 1), 0.9f + level.random.nextFloat() * 0.2f);
        setChanged();
        sendData();
    }


    /** The mobs a volley aims at: in range, allowed, nearest first, sight checked last. */
    private List<LivingEntity> pickVolley(CoilStage s, CoilRules.Policy p, long now) {
        // Allowed mobs in the reach sphere are gathered first, then sorted nearest first. With 2
        // targets and 5 candidates, sight is traced only until two visible mobs are found.
        var org = arcOrigin();
        double r2 = (double) s.reach * s.reach;
        var seen = new ArrayList<LivingEntity>();
        for (var mob : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(org, org).inflate(s.reach), LivingEntity::isAlive)) {
            if (mob.getBoundingBox().getCenter().distanceToSqr(org) <= r2
                    && p.allows(describe(mob, now), personOf(mob))) {
                seen.add(mob);
            }
        }
        // Sight costs a trace each, so it is paid only until the volley is full.
        seen.sort(Comparator.comparingDouble(mob -> mob.getBoundingBox().getCenter().distanceToSqr(org)));
        var picks = new ArrayList<LivingEntity>(s.targets());
        for (var mob : seen) {
            if (picks.size() >= s.targets()) {
                break;
            }
            if (canSee(org, mob)) {
                picks.add(mob);
            }
        }
        return picks;
    }

    /** What the targeting rules need to know about an entity. */
    private CoilTargets.Target describe(LivingEntity mob, long now) {
        // The order of the tests decides the kind. A Creeper is also an Enemy but is tested first,
        // so it reads CREEPER. Golems likewise come before the Enemy test.
        var kind = mob instanceof Player ? CoilTargets.Kind.PLAYER
                : mob instanceof IronGolem
                || mob instanceof SnowGolem ? CoilTargets.Kind.GOLEM
                : mob instanceof Creeper ? CoilTargets.Kind.CREEPER
                : mob instanceof Villager ? CoilTargets.Kind.VILLAGER
                : mob instanceof MushroomCow ? CoilTargets.Kind.MOOSHROOM
                : mob instanceof Pig ? CoilTargets.Kind.PIG
                : mob instanceof Enemy ? CoilTargets.Kind.HOSTILE
                : CoilTargets.Kind.OTHER;
        // Counted as tamed if any of three checks holds: an owner UUID is set, a tamable animal is
        // tame, or a horse is tamed.
        boolean tamed = mob instanceof OwnableEntity owned && owned.getOwnerUUID() != null
                || mob instanceof TamableAnimal tame && tame.isTame()
                || mob instanceof AbstractHorse horse && horse.isTamed();
        boolean leashed = mob instanceof Leashable lead && lead.isLeashed();
        boolean creative = mob instanceof Player p && (p.isCreative() || p.isSpectator());
        boolean charged = mob instanceof Creeper creeper && creeper.isPowered();
        // Counted as vulnerable only when alive and not invulnerable. The last field reports
        // whether a converting hit on this UUID is remembered.
        return new CoilTargets.Target(kind, mob.isAlive() && !mob.isInvulnerable(), tamed,
                mob.hasCustomName(), leashed, creative, charged, memory.has(mob.getUUID(), now));
    }

    /** Line of sight to the centre of the body; the coil's own cells do not block it. */
    private boolean canSee(Vec3 origin, LivingEntity mob) {
        // Anything whose centre is closer than 0.9 blocks is visible without a trace.
        var target = mob.getBoundingBox().getCenter();
        var d = target.subtract(origin);
        double len = d.length();
        if (len < 0.9) {
            return true;
        }
        // start a little toward the target, clear of the crown
        var start = origin.add(d.scale(0.8 / len));
        // Block colliders only; fluids do not block sight.
        BlockHitResult hit = level.clip(new ClipContext(start, target,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, CollisionContext.empty()));
        // A hit on one of this coil's own cells, or on the base, still counts as clear.
        return hit.getType() == HitResult.Type.MISS
                || ownCell(hit.getBlockPos()) || hit.getBlockPos().equals(worldPosition);
    }

    // --- IEnergyStorage: the two faces --------------------------------------------------------------------

    /** The energy face for a stud: 1 is OUT, anything else IN. */
    public IEnergyStorage portFor(int side) {
        // Any side other than 1, including -1, answers the IN face.
        return side == 1 ? outPort : inPort;
    }

    /** The grid node a stud's wire sees. */
    public FeGridNode rateNode(int side) {
        // portFor only ever answers a Port, so the fallback to inPort's node is not reached.
        return portFor(side) instanceof Port p ? p.rate : inPort.rate;
    }

    /** What the wires on a stud can carry together. */
    public int studRate(int side) {
        // Rates are summed through FeRates.plus over every wire on the stud. An empty stud carries
        // 0.
        int r = 0;
        for (var l : studLinks(side)) {
            r = FeRates.plus(r, FeRates.wire(l.tier()));
        }
        return r;
    }

    /**
     * Reads the duty from the stores for the given terms; SOURCE means the coil feeds the grid.
     */
    private boolean dutyIsSource(CoilStores.Terms t) {
        return stores.duty(t) == CoilStores.Duty.SOURCE;
    }

    /**
     * Each face takes or gives according to gives(). On an unshared circuit stud 1 gives and stud
     * 0 takes. On a shared circuit both faces follow the duty, so both give or both take together.
     */
    private final class Port implements IEnergyStorage {
        private final int stud;

        /** The node the grid reads this port's rate from; it holds no buffer of its own. */
        final FeGridNode rate = new FeGridNode() {
            // Both ports answer the same key, the base position.
            @Override public long nodeKey() {
                return worldPosition.asLong();
            }

            // The grid sees no stored energy here; the real energy sits in the stores behind
            // attachedStorage.
            @Override public int storedEnergy() {
                return 0;
            }

            @Override public void setStoredEnergy(int fe) {
            }

            @Override public int bufferCapacity() {
                return 0;
            }

            // The face's rate is OUT's cap while giving and IN's cap while taking, under the same
            // rule as gives().
            @Override public int transferRate() {
                var t = terms();
                // On a shared circuit the duty decides which way the port faces.
                boolean asSource = shared ? dutyIsSource(t) : stud == 1;
                return asSource ? t.outCap() : t.inCap();
            }

            @Override @Nullable public IEnergyStorage attachedStorage() {
                return Port.this;
            }
        };

        Port(int stud) {
            this.stud = stud;
        }

        /** Whether this face gives energy right now. */
        private boolean gives(CoilStores.Terms t) {
            return shared ? dutyIsSource(t) : stud == 1;
        }

        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            // A giving face accepts nothing. The save is marked only for a real, non-simulated
            // transfer.
            var t = terms();
            if (gives(t)) {
                return 0;
            }
            int got = stores.receiveIn(maxReceive, simulate, now(), t);
            if (got > 0 && !simulate) {
                setChanged();
            }
            return got;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            // A taking face yields nothing, so energy leaves only through the giving face.
            var t = terms();
            if (!gives(t)) {
                return 0;
            }
            int got = stores.extractOut(maxExtract, simulate, now(), t);
            if (got > 0 && !simulate) {
                setChanged();
            }
            return got;
        }

        @Override
        public int getEnergyStored() {
            // A giving face reports the bank; a taking face reports the capacitor.
            return gives(terms()) ? stores.bank() : stores.capacitor();
        }

        @Override
        public int getMaxEnergyStored() {
            var t = terms();
            return gives(t) ? t.bankSize() : t.capacitorSize();
        }

        @Override
        public boolean canExtract() {
            return gives(terms());
        }

        @Override
        public boolean canReceive() {
            return !gives(terms());
        }
    }

    // --- readable load (Load Board) ---------------------------------------------------------------------

    @Override
    public int ratedDrawFePerTick() {
        // The rated draw depends on whether the coil is still engaged after its last zap.
        return stores.ratedDraw(terms(), CoilLaw.engaged(now(), lastZap));
    }

    @Override
    public int measuredDrawFePerTick() {
        // The measured draw is whatever IN actually took, as the stores count it for this tick.
        return stores.inDrawn(now());
    }

    @Override
    public void acceptBoardFeed(FeStationFeed feed) {
        // A null feed keeps the previous one. Staleness is judged later, in syncReadouts, through
        // fresh().
        if (feed != null) {
            boardFeed = feed;
        }
    }

    // --- stud copper --------------------------------------------------------------------------------------

    @Override
    @Nullable
    public BlockPos studFarEnd(int side) {
        // Answers only the first wire's end. Any side other than 1 is read as stud 0.
        var links = studLinks(side == 1 ? 1 : 0);
        return links.isEmpty() ? null : links.get(0).to();
    }

    /** What the bank can give at the OUT rate; nothing while a shared circuit has the coil as a load. */
    @Override
    public int potentialFePerTick() {
        // Capped by both OUT's rate and the bank. For example, outCap 100 with a bank of 40 gives
        // 40.
        var t = terms();
        if (shared && !dutyIsSource(t)) {
            return 0;
        }
        return Math.min(t.outCap(), stores.bank());
    }

    /** Whether any wire on stud 0 reaches the same network as a wire on stud 1. */
    private boolean detectShared() {
        // Networks are compared by identity. With no network on IN, the answer is false without
        // looking at OUT.
        var inNets = networksOn(0);
        if (inNets.isEmpty()) {
            return false;
        }
        for (var outNet : networksOn(1)) {
            for (var inNet : inNets) {
                if (inNet == outNet) {
                    return true;
                }
            }
        }
        return false;
    }

    private List<FeWireNetwork> networksOn(int side) {
        // Ends that are unloaded, not grid members, or without a network are left out. Two wires
        // into one network add it twice.
        var nets = new ArrayList<FeWireNetwork>(2);
        for (var link : studLinks(side)) {
            if (level.isLoaded(link.to()) && level.getBlockEntity(link.to()) instanceof FeGridMember b
                    && b.network() != null) {
                nets.add(b.network());
            }
        }
        return nets;
    }

    // --- FeStudPanel ------------------------------------------------------------------------------------

    @Override
    public BlockPos panelPos() {
        // As a stud panel, this coil is its own panel position.
        return worldPosition;
    }


    public List<StudLink> studLinks(int side) {
        // An invalid side answers an empty immutable list.
        return StormCoilStuds.isStud(side) ? studLinks.get(side) : List.of();
    }

    public int wiresOnStuds() {
        return studLinks.get(0).size() + studLinks.get(1).size();
    }

    @Override
    public int studLinkCount(int side) {
        return studLinks(side).size();
    }

    @Override
    public int maxLinksPerStud() {
        return MAX_LINKS_PER_STUD;
    }

    @Override
    public boolean isLinkedToConnector(BlockPos pos) {
        return studOf(pos) >= 0;
    }

    public int studOf(BlockPos pos) {
        // Stud 0 is searched before stud 1, so an endpoint wired to both reports 0.
        for (int s = 0; s < 2; s++) {
            for (var link : studLinks.get(s)) {
                if (link.to().equals(pos)) {
                    return s;
                }
            }
        }
        return -1;
    }

    @Override
    public void linkStud(int side, FeWireTerminal to, WireTier tier) {
        // Server only, and only for a real stud. A null tier becomes copper.
        if (level == null || level.isClientSide() || !StormCoilStuds.isStud(side)) {
            return;
        }
        tier = tier == null ? WireTier.COPPER : tier;
        // The link is recorded on both ends before syncStudLinks refreshes the networks and
        // re-tests sharing.
        studLinks.get(side).add(new StudLink(to.terminalPos().immutable(), tier));
        to.addLink(worldPosition, tier);
        syncStudLinks();
    }

    @Override
    public int dropStudWires(int side) {
        // Server only. Answers the number of wires removed, 0 for an empty stud or an invalid
        // side.
        if (level == null || level.isClientSide() || !StormCoilStuds.isStud(side)) {
            return 0;
        }
        var links = studLinks.get(side);
        if (links.isEmpty()) {
            return 0;
        }
        int n = links.size();
        var byTier = new EnumMap<WireTier, Integer>(WireTier.class);
        // A copy is iterated, so a change to links during the loop cannot break the iteration.
        for (var link : new ArrayList<>(links)) {
            byTier.merge(link.tier(), 1, Integer::sum);
            if (level.getBlockEntity(link.to()) instanceof FeWireTerminal term) {
                term.removeDeadLink(worldPosition);
            }
        }
        // This must run before links.clear(), since invalidateLinkedTerminals walks studLinks to
        // find the terminals to refresh.
        invalidateLinkedTerminals();
        links.clear();
        // One stack per tier: for example, two copper wires and one of another tier drop two
        // stacks of 2 and 1.
        for (var e : byTier.entrySet()) {
            Block.popResource(level, worldPosition, new ItemStack(ModItems.wireItem(e.getKey()), e.getValue()));
        }
        syncStudLinks();
        return n;
    }

    /** Drops the wires on both studs. */
    public void dropAllStudWires() {
        for (int s = 0; s < 2; s++) {
            dropStudWires(s);
        }
    }

    /** Forgets every stud wire that ends at {@code endpoint}. */
    @Override
    public void forgetLinksTo(BlockPos endpoint) {
        // Removes the endpoint from both studs without dropping items, and syncs only when
        // something was removed.
        if (level == null || level.isClientSide()) {
            return;
        }
        boolean touched = false;
        for (var links : studLinks) {
            touched |= links.removeIf(l -> l.to().equals(endpoint));
        }
        if (touched) {
            syncStudLinks();
        }
    }

    /** After any change to {@link #studLinks}: save, refresh the terminals, re-detect sharing, sync. */
    private void syncStudLinks() {
        // Refreshes the terminals again after any change, and re-tests sharing at once instead of
        // waiting for the five-tick check.
        setChanged();
        invalidateLinkedTerminals();
        shared = detectShared();
        sendData();
    }

    private void invalidateLinkedTerminals() {
        // A no-op on the client or without a level. Only loaded ends that are grid members are
        // invalidated.
        if (level == null || level.isClientSide()) {
            return;
        }
        for (var legs : studLinks) {
            for (var link : legs) {
                if (level.isLoaded(link.to()) && level.getBlockEntity(link.to()) instanceof FeGridMember t) {
                    t.invalidateNetwork();
                }
            }
        }
    }

    @Override
    public void invalidate() {
        // Leaves the index and makes the linked terminals rebuild their networks without this
        // coil.
        super.invalidate();
        StormCoilIndex.remove(level, worldPosition);
        invalidateLinkedTerminals();
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        // On unload the entry leaves the index only; the wires keep their links.
        StormCoilIndex.remove(level, worldPosition);
    }

    // --- SecurityDevice ---------------------------------------------------------------------------------

    @Override
    public SecurityDevice.DeviceClass deviceClass() {
        return SecurityDevice.DeviceClass.COIL;
    }

    @Override
    public SecurityDevice.DeviceState deviceState() {
        return securityStatus().deviceState();
    }

    /** The coil's status for the security panel. */
    public CoilStatus securityStatus() {
        // The status is built from four inputs: the panel has not stood the coil down, it hears
        // redstone, the current readings, and whether the policy arcs at anything.
        return CoilStatus.of(!panelOff, !deaf, coilReading(),
                policy().arcsAtAnything());
    }

    /** The lamp the status draws as. */
    public CoilStatus.Lamp securityLamp() {
        // Lockdown is passed separately from the status, as a comparison of the stored house state
        // with the LOCKDOWN ordinal.
        return CoilStatus.lamp(governed,
                houseState == CoilRules.HouseState.LOCKDOWN.ordinal(), securityStatus());
    }

    /** The coil's readings, from the synced values. */
    @Override
    public CoilReading coilReading() {
        var s = coilStage();
        // Long arithmetic keeps the product from overflowing. A capacitor of 300 out of 1200 gives
        // 2 eighths, and a full one 8.
        int eighths = (int) Math.min(8L, syncedCapacitor * 8L / Math.max(1, syncedCapacitorSize));
        // Bank tenths: a bank of 4500 out of 10000 gives a step of 1000 and 4 tenths. The step
        // never drops below 1.
        int starveStep = Math.max(1, syncedBankSize / 10);
        int tenths = Math.min(10, syncedBank / starveStep);
        // starved: it would zap, but neither store can pay a zap and nothing is coming in
        boolean starved = zapsAtAll()
                && syncedCapacitor < s.zapCost && syncedBank < s.zapCost && syncedIn <= 0;
        // Shed only when a fresh board feed gives WIRE_SHORT as its reason.
        boolean shed = syncedBoardStud >= 0
                && PduReason.byOrdinal(syncedBoardReason) == PduReason.WIRE_SHORT;
        return new CoilReading(stage, eighths, 8, tenths, 10, starved,
                blockedAt > 0 ? blocker : "", shed, redstone, CoilLaw.engaged(now(), lastZap),
                lastZap, lastArc, mode());
    }

    // --- policy -----------------------------------

    /** The targeting rules at this instant: the coil's own mode, or the panel's rule for the house state. */
    public CoilRules.Policy policy() {
        // Ungoverned coils follow their own scroll mode. Governed coils follow the panel's rule
        // for the current house state, and are told whether the server allows player combat.
        if (!governed) {
            return CoilRules.Policy.own(mode());
        }
        return CoilRules.Policy.governed(
                grid().rule(CoilRules.HouseState.byOrdinal(houseState)),
                level instanceof ServerLevel sl && sl.getServer().isPvpAllowed());
    }

    private CoilRules.Grid grid() {
        // -1 is "none set": fall back to the coil's own mode
        return rules < 0 ? CoilRules.Grid.ofMode(mode())
                : new CoilRules.Grid(rules);
    }

    /** Whether the coil arcs at anything at all. */
    private boolean zapsAtAll() {
        // Under a panel, the answer comes from the rule grid; otherwise from the scroll mode.
        return governed ? grid().arcsAtAnything() : mode().zaps();
    }

    /** Whether a hit transforms: the rule's say, or the Transform mode without one. */
    private static boolean converts(CoilRules.Policy p) {
        // A rule, when present, decides alone, whatever the scroll mode says.
        return p.rule() == null ? p.mode() == CoilTargets.Mode.TRANSFORM
                : p.rule().transform();
    }

    /** Who the panel's roster has this entity as; not a player otherwise. */
    private CoilRules.Person personOf(LivingEntity mob) {
        // Non-players are always NOT_A_PLAYER; players are looked up in the roster snapshot, which
        // may be null.
        return mob instanceof Player p
                ? CoilGate.personOf(roster, p.getUUID())
                : CoilRules.Person.NOT_A_PLAYER;
    }

    @Override
    @Nullable
    public BlockPos governingPanel() {
        return panelPos;
    }

    @Override
    @Nullable
    public UUID governingHousehold() {
        return panelHousehold;
    }

    public boolean governed() {
        return governed;
    }

    public CoilRules.HouseState houseState() {
        return CoilRules.HouseState.byOrdinal(houseState);
    }

    public boolean panelOff() {
        return panelOff;
    }

    public boolean locked() {
        return locked;
    }

    /** Re-derive the policy on the next tick. */
    @Override
    public void repoll() {
        // Forces a poll on the next tick.
        sincePolicy = POLICY_TICKS;
    }

    /** A panel offered for this coil: tried on the next tick, unless the coil is already linked. */
    @Override
    public void offerPanel(BlockPos panel) {
        // Ignored while a panel is linked, or when the same panel is offered again. Otherwise it
        // forces a poll on the next tick.
        if (panelPos == null && !panel.equals(offeredPanel)) {
            offeredPanel = panel.immutable();
            sincePolicy = POLICY_TICKS;
        }
    }

    /** A panel lets go of this coil: forget it, and look again on the next tick. */
    @Override
    public void releasePanel(BlockPos panel) {
        // Clears the offer or the link that matches. Only losing the link forces a poll.
        if (panel == null) {
            return;
        }
        if (panel.equals(offeredPanel)) {
            offeredPanel = null;
        }
        if (panel.equals(panelPos)) {
            panelPos = null;
            sincePolicy = POLICY_TICKS;
        }
    }

    /** Re-derive which panel governs this coil, and copy its settings for the coil. */
    private void findPolicy() {
        // The link search is told four things: the checked panel, whether a position is held,
        // whether that position is loaded, and whether any wire or offer exists to search from.
        // UNKNOWN leaves everything as it is, a lost link reverts through loseLink, and no panel
        // found changes nothing.
        if (level == null) {
            return;
        }
        boolean hasWire = !networksOn(0).isEmpty() || !networksOn(1).isEmpty() || offeredPanel != null;
        var search = SecurityLink.resolve(panel(), panelPos != null, panelPos != null && level.isLoaded(panelPos),
                hasWire, this::searchPanels);
        if (search.state() == SecurityLink.UNKNOWN) {
            return;
        }
        if (search.state().isLost()) {
            loseLink();
            return;
        }
        // The search's panel comes from panel() or searchPanels, both of which answer a
        // HomeSecurityPanelBE.
        HomeSecurityPanelBE found = search.panel();
        if (found == null) {
            return;
        }
        // The key is taken before copying, so only a changed verdict relabels and sends. Roster
        // and required are outside the key, so a change to either alone sends nothing.
        int before = securityHash();
        panelPos = found.getBlockPos();
        panelHousehold = SecurityIdentity.householdOf(found);
        offeredPanel = null;
        governed = true;
        roster = found.rosterSnapshot();
        required = found.requiredLevel(worldPosition);
        panelOff = !found.coilOn(worldPosition);
        locked = found.coilLocked(worldPosition);
        deaf = !found.coilHearsRedstone(worldPosition);
        var g = found.coilRules(worldPosition);
        rules = g == null ? -1 : g.bits();
        houseState = found.houseState().ordinal();
        houseName = SecurityLog.clip(found.houseName().getString(), 40);
        // only a changed verdict becomes a packet
        if (securityHash() != before) {
            relabel();
            setChanged();
            sendData();
        }
    }

    /** Drop the link and revert to ungoverned. */
    private void loseLink() {
        // A coil already reverted is left quiet: no relabel, no save mark, no packet.
        boolean wasClean = !governed && panelPos == null && !panelOff && !locked && !deaf && rules < 0;
        panelPos = null;
        offeredPanel = null;
        roster = null;
        required = 1;
        governed = false;
        panelOff = false;
        locked = false;
        deaf = false;
        rules = -1;
        houseState = 0;
        houseName = "";
        if (!wasClean) {
            relabel();
            setChanged();
            sendData();
        }
    }

    /**
     * Folds the governed, off, locked and deaf flags, the rule bits, the house state and the name
     * into one int.
     */
    private int securityHash() {
        return ((((((governed ? 1 : 0) * 31 + (panelOff ? 1 : 0)) * 31
                + (locked ? 1 : 0)) * 31 + (deaf ? 1 : 0)) * 31
                + rules) * 31 + houseState) * 31 + houseName.hashCode();
    }

    /** The nearest panel on the networks of either stud, else the offered one. */
    @Nullable
    private HomeSecurityPanelBE searchPanels() {
        // Stud 0's networks are searched before stud 1's, and the first panel found wins. Only
        // when none turns up is the offered panel tried.
        for (var side : new int[]{0, 1}) {
            for (var n : networksOn(side)) {
                var panel = PanelSweep.nearest(level, n, worldPosition, worldPosition, panelHousehold);
                if (panel != null) {
                    return panel;
                }
            }
        }
        return hintedPanel();
    }


    /**
     * Answers null without an offer, or while the offered position is unloaded.
     */
    private @Nullable HomeSecurityPanelBE hintedPanel() {
        if (level == null || offeredPanel == null || !level.isLoaded(offeredPanel)) {
            return null;
        }
        return SecurityIdentity.offered(level, offeredPanel, worldPosition, panelHousehold);
    }

    /** The governing panel, re-checked: loaded, still a panel, and accepted for this coil's household. */
    @Nullable
    public HomeSecurityPanelBE panel() {
        // Answers null when the link is unset or unloaded, the block is no longer a panel, or
        // SecurityIdentity rejects it for the stored household.
        if (level == null || panelPos == null || !level.isLoaded(panelPos)) {
            return null;
        }
        return level.getBlockEntity(panelPos) instanceof HomeSecurityPanelBE p
                && SecurityIdentity.accepts(level, panelHousehold, worldPosition, p) ? p : null;
    }

    @Override
    @Nullable
    public HomeSecurityPanelBE securityPanel() {
        return panel();
    }

    /** Whether the roster clears {@code player} at the required level. */
    @Override
    public boolean clears(Player player) {
        // False with no roster or no player; otherwise the roster must pass the player at the
        // required level.
        return roster != null && player != null && roster.passes(player.getUUID(), required);
    }

    /**
     * Ungoverned coils show the plain targets label. Governed ones show the locked or panel
     * wording. The height label changes only when governed and locked together.
     */
    private void relabel() {
        if (targets != null) {
            // Under a panel the label says who sets the targets.
            Component label;
            if (!governed) {
                label = Component.translatable("create_stats.storm_coil.targets");
            } else {
                label = locked ? Component.translatable("create_stats.storm_coil.targets.locked")
                        : Component.translatable("create_stats.storm_coil.targets.panel");
            }
            targets.setLabel(label);
        }
        if (height != null) {
            height.setLabel(Component.translatable(
                    governed && locked ? "create_stats.storm_coil.height.locked" : "create_stats.storm_coil.height"));
        }
    }

    /**
     * The gate on the scroll boxes: tells the player why a change was refused and records it in the panel's log,
     * at most once per {@link #REFUSAL_LOG_GAP} per player. Returns true when refused.
     */
    private boolean refuse(Player actor, CoilGate.Box box) {
        // Only a server player on the server can be refused; anything else passes through.
        if (!(actor instanceof ServerPlayer sp) || level == null || level.isClientSide()) {
            return false;
        }
        var verdict = CoilGate.decide(box, panelPos != null, locked,
                roster != null, clears(sp));
        if (verdict == CoilGate.ALLOW) {
            return false;
        }
        Component line = switch (verdict) {
            case PANEL_SETS -> Component.translatable("create_stats.storm_coil.refused.panel_sets");
            case LOCKED -> Component.translatable("create_stats.storm_coil.refused.locked");
            case NO_CLEARANCE -> Component.translatable("create_stats.storm_coil.refused.no_clearance",
                    required, Clearance.label(required));
            default -> Component.translatable("create_stats.storm_coil.refused.out_of_contact");
        };
        // The refusal is shown in the action bar, not in chat.
        sp.displayClientMessage(line, true);
        long now = now();
        // Within 20 ticks the same player gets the message but no new log entry. A different
        // player resets the throttle.
        if (sp.getUUID().equals(refusedWho) && now - refusedAt < REFUSAL_LOG_GAP) {
            sendData();
            return true; // visible to the player, quiet in the log
        }
        refusedWho = sp.getUUID();
        refusedAt = now;
        var devicePanel = panel();
        if (devicePanel != null) {
            String why = box == CoilGate.Box.TARGETS
                    ? "tried to change its targets: " : "tried to change its height: ";
            // Logged only if the linked panel is still reachable through panel().
            devicePanel.recordDevice(sp, worldPosition, why + switch (verdict) {
                case PANEL_SETS -> "the panel sets them";
                case LOCKED -> "locked";
                case NO_CLEARANCE -> "needs " + required + " " + Clearance.plain(required);
                default -> "out of contact";
            }, SecurityLog.Verdict.DENIED);
        }
        sendData();
        return true;
    }

    /** Counts a hit into the current fight, and tells the panel the first time a player is arced at in it. */
    private void noteHit(LivingEntity mob, long now) {
        // The first hit of a fight stamps its start. fightTargets counts distinct UUIDs up to the
        // cap.
        if (fightStart == Long.MIN_VALUE) {
            fightStart = now;
        }
        if (fightTargets.size() < FIGHT_COUNT_CAP) {
            fightTargets.add(mob.getUUID());
        }
        // Set.add answers true only for a new UUID, so each player is reported to the panel once
        // per fight.
        if (mob instanceof Player player
                && fightPlayers.size() < FIGHT_COUNT_CAP && fightPlayers.add(player.getUUID())) {
            var panel = panel();
            if (panel != null) {
                panel.coilArcedAt(worldPosition, player.getGameProfile().getName());
            }
        }
    }


    private void endFightIfOver(long now) {
        // Does nothing until a fight has started and the coil is no longer engaged after its last
        // zap.
        if (fightStart == Long.MIN_VALUE || CoilLaw.engaged(now, lastZap)) {
            return;
        }
        var panel = panel();
        if (panel != null && fightVolleys > 0) {
            // Duration in whole seconds, counting the first: a fight spanning 45 ticks reports 45
            // / 20 + 1 = 3.
            panel.coilFought(worldPosition, fightTargets.size(), fightVolleys,
                    (int) Math.max(1, (lastZap - fightStart) / 20 + 1));
        }
        fightStart = Long.MIN_VALUE;
        fightVolleys = 0;
        fightTargets.clear();
        fightPlayers.clear();
    }

    // --- goggle -------------------------------------------------------------------------------------------

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        tooltip.add(FeGoggle.title("Storm Coil"));

        var s = coilStage();
        // The stage line and the fight-rate line are built from the stage's constants, not from
        // the stores.
        tooltip.add(Component.literal("    Stage " + s.number() + " of 4: reach " + s.reach
                + " blocks, catches lightning within " + s.catchRadius).withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("    Arcs to " + (s.targets() == 1 ? "one mob" : s.targets() + " mobs at once")
                + ", a volley a second, " + FeRates.perTick(CoilLaw.volleyRate(s.zapCost, s.targets()))
                + " at full fight").withStyle(ChatFormatting.GRAY));
        if (blockedAt > 0) {
            tooltip.add(FeGoggle.warn("Held at stage " + stage + ": "
                    + (blocker.isEmpty() ? "something" : blocker) + " is in the way"));
        }
        var mode = mode();
        if (governed) {
            addSecurityLines(tooltip);
        } else {
            String word = switch (mode) {
                case HOSTILE -> "Hostile";
                case TRANSFORM -> "Transform";
                case STORM_ONLY -> "Storm only";
            };
            tooltip.add(Component.literal("    Targets: " + word).withStyle(ChatFormatting.GRAY));
        }
        if (redstone && !deaf && zapsAtAll()) {
            tooltip.add(FeGoggle.warn("Zapping off: redstone signal"));
        }

        tooltip.add(FeGoggle.amount("Zap capacitor", syncedCapacitor, syncedCapacitorSize));
        tooltip.add(FeGoggle.amount("Storm bank", syncedBank, syncedBankSize));

        boolean inWired = !studLinks(0).isEmpty();
        boolean outWired = !studLinks(1).isEmpty();
        // The first match in this chain wins: not wired, then drawing, then idle because Storm
        // only takes nothing, then idle because the bank can pay a zap, then idle with a full
        // capacitor, and otherwise waiting.
        tooltip.add(Component.literal("    IN: " + (!inWired ? "not wired"
                : syncedIn > 0 ? "drawing " + FeRates.perTick(syncedIn)
                : !zapsAtAll() ? "idle, Storm only takes nothing"
                : syncedBank >= s.zapCost ? "idle, the storm bank pays the zaps"
                : syncedCapacitor >= syncedCapacitorSize ? "idle, capacitor full"
                : "waiting for power")).withStyle(syncedIn > 0 ? ChatFormatting.AQUA : ChatFormatting.GRAY));
        if (inWired) {
            var connector = CoilLaw.inConnector(s, base());
            String tune = "Full volleys take " + FeRates.perTick(CoilLaw.volleyRate(s.zapCost, s.targets())) + ": "
                    + CoilLaw.inWire(s, base()).getDisplayName()
                    + (connector == ConnectorTier.POWER ? "" : ", " + connector.getDisplayName() + "s");
            // a thin IN wire only slows the recharge
            if (studRate(0) < CoilLaw.inRate(s, base())) {
                // Shown as a warning when the wires on stud 0 together carry less than the stage's
                // IN rate.
                tooltip.add(FeGoggle.warn(tune + " (this wire carries " + FeRates.perTick(studRate(0)) + ")"));
            } else {
                tooltip.add(FeGoggle.dim(tune));
            }
        }
        if (syncedBoardStud >= 0) {
            addBoardLines(tooltip);
        }
        tooltip.add(Component.literal("    OUT: " + (!outWired ? "not wired"
                : syncedOut > 0 ? "exporting " + FeRates.perTick(syncedOut)
                : syncedBank > 0 ? "ready, nothing drawing" : "idle, the storm bank is empty"))
                .withStyle(syncedOut > 0 ? ChatFormatting.AQUA : ChatFormatting.GRAY));
        if (shared) {
            tooltip.add(FeGoggle.warn("IN and OUT are on one circuit"));
            tooltip.add(FeGoggle.dim("It is a source while the bank pays the zaps, a load otherwise."));
        }

        // Ages use server game time, which the client's level also keeps.
        tooltip.add(FeGoggle.dim(lastStrike == Long.MIN_VALUE || level == null
                ? "No strike caught yet"
                : "Last strike " + ago(level.getGameTime() - lastStrike) + " ago, "
                + strikes + " caught"));
        if (corona) {
            tooltip.add(Component.literal("    St Elmo's fire: a storm overhead").withStyle(ChatFormatting.AQUA));
        }
        return true;
    }

    /** The board's words for its stud, from what it last fed us. */
    private void addBoardLines(List<Component> tooltip) {
        // The first match wins: locked off, then breaker open or not live, then a shed reason,
        // then no cost (standing by), then too little spare, and otherwise the normal feed line.
        String where = syncedBoardStud > 0 ? "PDU stud " + syncedBoardStud : "PDU";
        var reason = PduReason.byOrdinal(syncedBoardReason);
        if (reason == PduReason.LOCKED_OFF) {
            tooltip.add(FeGoggle.warn(where + ": switched off at the board"));
        } else if (!syncedBoardLive || reason == PduReason.BREAKER_OPEN) {
            tooltip.add(FeGoggle.warn(where + ": its breaker is open"));
        } else if (reason.isShed()) {
            tooltip.add(FeGoggle.warn(where + ": " + reason.description()));
        } else if (syncedBoardCost <= 0) {
            tooltip.add(Component.literal("    " + where + ": standing by, the coil is ready").withStyle(ChatFormatting.GRAY));
        } else if (syncedBoardCarried < syncedBoardCost) {
            tooltip.add(FeGoggle.warn(where + " has " + FeRates.perTick(syncedBoardCarried)
                    + " spare, an arc a second needs " + FeRates.perTick(syncedBoardCost)));
            tooltip.add(FeGoggle.dim("Fewer arcs, never a trip. A stud of its own carries the rest."));
        } else {
            tooltip.add(Component.literal("    " + where + ": feeds " + FeRates.perTick(syncedBoardGive)
                    + " of " + FeRates.perTick(syncedBoardCost) + " for an arc a second").withStyle(ChatFormatting.AQUA));
        }
    }

    private static String ago(long ticks) {
        // Negative ages read as 0. For example, 4000 ticks is 200 seconds and shows "3 min".
        long seconds = Math.max(0, ticks) / 20;
        if (seconds < 60) {
            return seconds + " s";
        }
        if (seconds < 3600) {
            return (seconds / 60) + " min";
        }
        return (seconds / 3600) + " h";
    }


    private void addSecurityLines(List<Component> tooltip) {
        // An empty house name falls back to a generic translated wording.
        tooltip.add(line(Component.translatable("create_stats.storm_coil.goggle.governed",
                houseName.isEmpty() ? Component.translatable("create_stats.storm_coil.goggle.a_house") : houseName), ChatFormatting.GRAY));
        var state = CoilRules.HouseState.byOrdinal(houseState);
        // The rule shown is the grid's rule for the current house state, the same one policy()
        // uses.
        tooltip.add(line(Component.translatable("create_stats.storm_coil.goggle.rule",
                CoilWords.state(state), CoilWords.rule(grid().rule(state))), ChatFormatting.AQUA));
        if (panelOff) {
            tooltip.add(line(Component.translatable("create_stats.storm_coil.goggle.stood_down"), ChatFormatting.GOLD));
        }
        if (locked) {
            tooltip.add(line(Component.translatable("create_stats.storm_coil.goggle.locked"), ChatFormatting.DARK_GRAY));
        }
        if (deaf) {
            tooltip.add(line(Component.translatable("create_stats.storm_coil.goggle.deaf"), ChatFormatting.DARK_GRAY));
        }
    }

    /** An indented goggle line. */
    private static Component line(Component words, ChatFormatting c) {
        // Four spaces of indent, with the style applied to the whole line.
        return Component.literal("    ").append(words).withStyle(c);
    }

    // --- persistence --------------------------------------------------------------------------------------

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        // The same tag serves disk saves and client packets. clientPacket decides which of the
        // split fields go in.
        super.write(tag, registries, clientPacket);
        tag.putInt("Stage", stage);
        tag.putInt("BlockedAt", blockedAt);
        tag.putString("Blocker", blocker);
        tag.putBoolean("Redstone", redstone);
        tag.putBoolean("Shared", shared);
        tag.putBoolean("Corona", corona);
        tag.putLong("LastStrike", lastStrike);
        tag.putLong("LastZap", lastZap);
        tag.putFloat("ZapX", zapX);
        tag.putFloat("ZapY", zapY);
        tag.putFloat("ZapZ", zapZ);
        tag.putInt("Volley", volleySize);
        // only the volley's real points, as float bits
        int points = Math.max(0, Math.min(4, volleySize));
        int[] packed = new int[3 * points];
        for (int i = 0; i < packed.length; i++) {
            packed[i] = Float.floatToIntBits(volleyAt[i]);
        }
        tag.putIntArray("VolleyAt", packed);
        tag.putBoolean("Primed", primed);
        tag.putInt("Strikes", strikes);
        // Live store amounts, saved so restore can refill the stores.
        tag.putInt("Capacitor", stores.capacitor());
        tag.putInt("Bank", stores.bank());
        tag.putInt("CapacitorSize", syncedCapacitorSize);
        tag.putInt("BankSize", syncedBankSize);
        tag.putInt("InDraw", syncedIn);
        tag.putInt("OutExport", syncedOut);

        tag.putBoolean("SecGoverned", governed);
        tag.putBoolean("SecOff", panelOff);
        tag.putBoolean("SecLocked", locked);
        tag.putBoolean("SecDeaf", deaf);
        tag.putInt("SecRules", rules);
        tag.putInt("SecState", houseState);
        tag.putString("SecHouse", houseName);
        tag.putString("LastArc", lastArc);
        // The panel link is saved, never sent to the client.
        if (!clientPacket) {
            if (panelPos != null) {
                tag.putLong("SecPanel", panelPos.asLong());
            }
            if (panelHousehold != null) {
                tag.putUUID("SecHousehold", panelHousehold);
            }
        }

        // Zap memory is saved only to disk. The board mirrors, the watch list and the aim go only
        // in client packets.
        if (!clientPacket) {
            tag.putLongArray("Zapped", memory.pack());
        } else {
            tag.putInt("BoardStud", syncedBoardStud);
            tag.putBoolean("BoardLive", syncedBoardLive);
            tag.putInt("BoardGive", syncedBoardGive);
            tag.putInt("BoardCarried", syncedBoardCarried);
            tag.putInt("BoardCost", syncedBoardCost);
            tag.putInt("BoardReason", syncedBoardReason);
            tag.putIntArray("Watch", watch);
            // The aim's clock and marks
            tag.putLong("AimAt", aim.aimAt());
            tag.putIntArray("AimIds", aim.ids());
        }

        // Saved on both paths, one compound per wire: side byte, far-end position, tier ordinal.
        var studs = new ListTag();
        for (int side = 0; side < 2; side++) {
            for (var link : studLinks.get(side)) {
                var e = new CompoundTag();
                e.putByte("S", (byte) side);
                e.putLong("P", link.to().asLong());
                e.putByte("T", (byte) link.tier().ordinal());
                studs.add(e);
            }
        }
        tag.put("StudWires", studs);

    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // Clamped to 1 to 4; a missing tag reads 0 and becomes 1.
        stage = Math.max(1, Math.min(4, tag.getInt("Stage")));
        blockedAt = tag.getInt("BlockedAt");
        blocker = tag.getString("Blocker");
        redstone = tag.getBoolean("Redstone");
        shared = tag.getBoolean("Shared");
        corona = tag.getBoolean("Corona");
        lastStrike = tag.contains("LastStrike") ? tag.getLong("LastStrike") : Long.MIN_VALUE;
        // absent on a coil that never fired; 0 is a real tick
        long defaultZap = Long.MIN_VALUE;
        lastZap = tag.contains("LastZap") ? tag.getLong("LastZap") : defaultZap;
        zapX = tag.getFloat("ZapX");
        zapY = tag.getFloat("ZapY");
        zapZ = tag.getFloat("ZapZ");
        // volleyAt is refilled in full. Slots beyond the packed data become 0, so no stale point
        // remains.
        volleySize = Math.max(0, Math.min(4, tag.getInt("Volley")));
        int[] packed = tag.getIntArray("VolleyAt");
        for (int i = 0; i < volleyAt.length; i++) {
            volleyAt[i] = i < packed.length ? Float.intBitsToFloat(packed[i]) : 0f;
        }
        primed = tag.getBoolean("Primed");
        strikes = tag.getInt("Strikes");
        // The stores are restored first, and the synced copies are taken from them.
        stores.restore(tag.getInt("Capacitor"), tag.getInt("Bank"));
        syncedCapacitor = stores.capacitor();
        syncedBank = stores.bank();
        // Older tags without sizes keep the current defaults.
        if (tag.contains("CapacitorSize")) {
            syncedCapacitorSize = tag.getInt("CapacitorSize");
            syncedBankSize = tag.getInt("BankSize");
        }
        syncedIn = tag.getInt("InDraw");
        syncedOut = tag.getInt("OutExport");

        governed = tag.getBoolean("SecGoverned");
        panelOff = tag.getBoolean("SecOff");
        locked = tag.getBoolean("SecLocked");
        deaf = tag.getBoolean("SecDeaf");
        // A missing key means no rule set, matching loseLink's -1.
        rules = tag.contains("SecRules") ? tag.getInt("SecRules") : -1;
        houseState = tag.getInt("SecState");
        houseName = tag.getString("SecHouse");
        lastArc = tag.getString("LastArc");
        // The panel link is restored only on the server.
        if (!clientPacket) {
            panelPos = tag.contains("SecPanel") ? BlockPos.of(tag.getLong("SecPanel")) : null;
            panelHousehold = tag.hasUUID("SecHousehold") ? tag.getUUID("SecHousehold") : null;
        }
        // Runs after the security flags are read, so the boxes' labels match them; relabel itself
        // skips boxes not yet created.
        relabel();
        if (!clientPacket) {
            memory.unpack(tag.getLongArray("Zapped"));
        } else {
            syncedBoardStud = tag.contains("BoardStud") ? tag.getInt("BoardStud") : -1;
            syncedBoardLive = tag.getBoolean("BoardLive");
            syncedBoardGive = tag.getInt("BoardGive");
            syncedBoardCarried = tag.getInt("BoardCarried");
            syncedBoardCost = tag.getInt("BoardCost");
            syncedBoardReason = tag.getInt("BoardReason");
            watch = tag.getIntArray("Watch");
            long aimAt = tag.contains("AimAt") ? tag.getLong("AimAt") : Long.MIN_VALUE;
            // An aim that vanished without a zap after it began is remembered, so its marks can fade out.
            if (syncedAimAt != Long.MIN_VALUE
                    && aimAt == Long.MIN_VALUE && (lastZap == Long.MIN_VALUE || lastZap < syncedAimAt)
                    && level != null) {
                // Stamped with the client's scene clock, which renderBounds compares against for
                // its 10-tick fade room.
                aimDroppedAt = SceneClock.now(level);
                droppedAimIds = syncedAimIds;
            }
            syncedAimAt = aimAt;
            syncedAimIds = tag.getIntArray("AimIds");
        }

        // The links are rebuilt from the tag on both sides. Entries whose side is not a stud are
        // skipped.
        for (var legs : studLinks) {
            legs.clear();
        }
        var studs = tag.getList("StudWires", Tag.TAG_COMPOUND);
        for (int i = 0; i < studs.size(); i++) {
            var e = studs.getCompound(i);
            int side = e.getByte("S");
            if (!StormCoilStuds.isStud(side)) {
                continue;
            }
            studLinks.get(side).add(new StudLink(
                    BlockPos.of(e.getLong("P")),
                    WireTier.byOrdinal(e.getByte("T"))));
        }

    }

    public AABB renderBounds() {
        // The base box reaches 1.5 blocks out on each horizontal side and 4 blocks up.
        var box = new AABB(worldPosition).inflate(1.5, 0, 1.5).expandTowards(0, 4, 0);
        for (var side : studLinks) {
            for (var link : side) {
                // Each wire's far end is pulled into the box, so a long wire is not culled while
                // the coil itself is in view.
                box = box.minmax(new AABB(link.to()));
            }
        }
        if (lastZap != Long.MIN_VALUE) {
            // every point of the volley, not just the first
            for (int i = 0, n = volleySize(); i < n; i++) {
                var tip = volleyTarget(i);
                // A one-block margin is added around each volley point.
                box = box.minmax(new AABB(worldPosition).move(tip.x, tip.y, tip.z).inflate(1.0));
            }
        }
        // room for the aim marks while aiming, and for a short while after an aim was dropped
        boolean aimDropping = aimDroppedAt != Long.MIN_VALUE && level != null
                && SceneClock.now(level) - aimDroppedAt < 10L;
        if (syncedAimAt != Long.MIN_VALUE || aimDropping) {
            // While aiming, or for 10 ticks after a dropped aim, the box spreads a third of the
            // reach plus one block around the base, and up by the stage.
            double far = coilStage().reach / 3.0 + 1.0;
            box = box.minmax(new AABB(worldPosition).inflate(far, 0, far).expandTowards(0, stage, 0));
        }
        // A final two blocks are added on top.
        return box.expandTowards(0, 2, 0);
    }

    public static boolean isCoilBlock(BlockState state) {
        // Matches the registered coil block, or any StormCoilBlock instance.
        return state.is(ModBlocks.STORM_COIL.get()) || state.getBlock() instanceof StormCoilBlock;
    }
}
