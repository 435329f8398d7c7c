/*
 * Turns whatever the detector faces, or whatever a feeding Create display link points at, into
 * readings, flow rates, a bin-card ledger, a chart, relay outputs and a rendered face. Each
 * powered server tick follows a fixed path: resolve the source, scan it (every 5 ticks, or every
 * tick on a belt), advance the relays, sample the chart, then send the face. Scans rebuild the
 * watch rows and the whole-source quantity, which feed the set-point relays and then the face.
 * Faces go to every player tracking the chunk, with the seq guarding order. Books go only to
 * players registered through addViewer, and each of them is dropped after 200 ticks unless
 * re-added.
 */
package com.alsator.blockentity;

import com.alsator.antenna.AntennaRange;
import com.alsator.antenna.AntennaTier;
import com.alsator.antenna.RangeAttachment;
import com.alsator.block.ProductionDetectorBlock;
import com.alsator.blockentity.inventory.InventoryBooks;
import com.alsator.blockentity.inventory.InventoryDialBox;
import com.alsator.blockentity.inventory.InventoryFace;
import com.alsator.blockentity.inventory.InventorySave;
import com.alsator.blockentity.inventory.InventoryScanner;
import com.alsator.blockentity.inventory.InventorySettings;
import com.alsator.blockentity.inventory.ItemKeys;
import com.alsator.blockentity.inventory.SampleCupBox;
import com.alsator.display.DisplayLinkDimensionExtension;
import com.alsator.inventory.core.BeltPassCounter;
import com.alsator.inventory.core.BinCardLedger;
import com.alsator.inventory.core.BridgeReach;
import com.alsator.inventory.core.ChartHistory;
import com.alsator.inventory.core.Eased;
import com.alsator.inventory.core.EnergyReadout;
import com.alsator.inventory.core.FaceFormat;
import com.alsator.inventory.core.FeederBook;
import com.alsator.inventory.core.FlowClock;
import com.alsator.inventory.core.MarkLadder;
import com.alsator.inventory.core.SetPointRelay;
import com.alsator.inventory.core.StallDetector;
import com.alsator.inventory.core.StockFlow;
import com.alsator.network.InventoryBooksPacket;
import com.alsator.network.InventoryFacePacket;
import com.alsator.power.FeConsumer;
import com.alsator.power.FePowerFx;
import com.alsator.power.FeProfiles;
import com.alsator.power.IFeConsumer;
import com.alsator.util.ClientScreenAccess;
import com.simibubi.create.content.logistics.filter.FilterItemStack;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsBoard;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsFormatter;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringBehaviour;
import com.simibubi.create.infrastructure.config.AllConfigs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The Production Detector: reads the inventory, tank, belt or energy source behind it (or one fed
 * through a display link), keeps flow rates, a bin-card ledger and a chart, drives low/high set-point
 * relays, a stall lamp and a comparator output, and syncs its face to nearby players.
 */
public class ProductionDetectorBE extends SmartBlockEntity implements IFeConsumer, RangeAttachment
{
	/**
	 * Power gate for the whole server path. tick asks serviceTick whether to work, and its state
	 * is saved and loaded alongside the detector's own data in write and read.
	 */
	private final FeConsumer feConsumer = FeConsumer.forBlockEntity(this,
		FeProfiles.settings("productionDetector"));

	@Override
	public FeConsumer feConsumer()
	{
		return feConsumer;
	}

	/**
	 * Rows 0 through 7 are accepted by acceptLinkText. fillPage pads the face to this many lines
	 * before trimming trailing blanks.
	 */
	public static final int MAX_DISPLAY_LINK_LINES = 8;
	/**
	 * Characters kept per received link row; anything past this is cut off.
	 */
	public static final int LINK_LINE_WIDTH = 36;
	/** How long a received link line stays without being refreshed. */
	private static final int LINK_LINE_TIMEOUT_TICKS = 200;
	/** The scan cadence off-belt: 5 game ticks. */
	private static final int SCAN_INTERVAL = 5;

	/**
	 * Block event id raised by pressTest on the server. triggerEvent answers it on the client by
	 * stamping testPressedAt.
	 */
	public static final int EVENT_TEST = 1;
	/**
	 * At 20 ticks per second this is the one-second lamp test that pressTest starts when there is
	 * nothing to acknowledge.
	 */
	private static final int LAMP_TEST_TICKS = 20;
	/**
	 * In PULSE mode, applyOutputs re-arms the jewel for this many ticks each time the output is
	 * on, so a one-tick pulse stays visible on the face.
	 */
	private static final int JEWEL_HOLD_TICKS = 10;
	/** How long a viewer keeps receiving book packets without re-opening. */
	private static final int VIEWER_TIMEOUT_TICKS = 200;

	// ----- settings dials and sample cup -----

	private static final BehaviourType<SettingsDial> LOW_DIAL = new BehaviourType<>("inventory_low_dial");
	/**
	 * Separate behaviour types for the two dials, so both can be registered on the same block
	 * entity.
	 */
	private static final BehaviourType<SettingsDial> HIGH_DIAL = new BehaviourType<>("inventory_high_dial");
	/**
	 * Its filter decides the watch rows in watchRows. A change calls onCupChanged, which forces a
	 * rescan and fresh relays.
	 */
	private FilteringBehaviour cup;
	private SettingsDial lowDial;
	private SettingsDial highDial;

	/**
	 * A value box whose callbacks all read this detector's state at call time. The current notch
	 * comes from dialNotch, a pick goes through setMarkFromDial, and labels come from dialLadder.
	 * The dial therefore always edits the marks of the first watched subject, or of the whole
	 * source when nothing is watched.
	 */
	private final class SettingsDial extends SettingsValueBox
	{
		private final boolean high;

		SettingsDial(boolean high)
		{
			super(Component.translatable(high ? "create_stats.inventory_display.value.high"
				: "create_stats.inventory_display.value.low"), ProductionDetectorBE.this, new InventoryDialBox(high),
				high ? HIGH_DIAL : LOW_DIAL, high ? 3 : 2, high ? "InventoryHighMark" : "InventoryLowMark",
				20, 4, List.of(Component.translatable("create_stats.inventory_display.value.items")),
				() -> new ValueSettingsBehaviour.ValueSettings(0, ProductionDetectorBE.this.dialNotch(high)),
				(player, settings) -> ProductionDetectorBE.this.setMarkFromDial(high, settings.value()),
				settings -> Component.literal(ProductionDetectorBE.this.dialLadder().label(settings.value())),
				() -> ProductionDetectorBE.this.dialLabel(high));
			this.high = high;
		}

		/** Open the standard Create count dial on the active face's value ladder. */
		@Override
		public ValueSettingsBoard createBoard(Player player, BlockHitResult hitResult)
		{
			// The board is rebuilt on every open from the current ladder, so its range (maxNotch)
			// and unit follow the source. For example, it counts items when a cup row exists and
			// shows percent for a bare tank.
			MarkLadder ladder = ProductionDetectorBE.this.dialLadder();
			return new ValueSettingsBoard(label, ladder.maxNotch(), 4, List.of(unitName(ladder)),
				new ValueSettingsFormatter(settings -> Component.literal(ladder.label(settings.value()))));
		}
	}

	/**
	 * Only ITEMS and PER_MINUTE get their own unit names; every other ladder, ENERGY_PERCENT
	 * included, is labelled as a percent.
	 */
	private static Component unitName(MarkLadder ladder)
	{
		return switch (ladder)
		{
			case ITEMS -> Component.translatable("create_stats.inventory_display.value.items");
			case PER_MINUTE -> Component.translatable("create_stats.inventory_display.value.per_min");
			default -> Component.translatable("create_stats.inventory_display.value.percent");
		};
	}

	// ----- persistent state -----

	private InventorySettings settings = new InventorySettings();
	/**
	 * Display links that announced they feed this detector. resolveSource asks it to choose one
	 * each scan, and the book is saved.
	 */
	private FeederBook feeders = new FeederBook();
	/**
	 * Bin card: it is opened or reconciled on the first read after a rebaseline and fed deltas on
	 * later reads. It persists through InventorySave.
	 */
	private BinCardLedger ledger = new BinCardLedger();
	/**
	 * Server chart, sampled on ChartHistory sample ticks by recordChart. It is cleared whenever
	 * the pen key changes.
	 */
	private ChartHistory chart = new ChartHistory();
	/**
	 * Per-key stock tracker. It is rebaselined on every target change, and it supplies the rates,
	 * nets and top movers for the face and the books.
	 */
	private StockFlow flow = new StockFlow();
	private StallDetector stall = new StallDetector();
	private BeltPassCounter passes = new BeltPassCounter();
	/**
	 * The single page-level clock projection used by the items, tank, energy and diesel pages. It
	 * is reset on a target change.
	 */
	private FlowClock pageClock = new FlowClock();
	private ItemKeys keys = new ItemKeys();
	/**
	 * Feeds the reach verdict in linkSource and the reach shown on the face. Changing it forces a
	 * rescan.
	 */
	private AntennaTier antennaTier = AntennaTier.NONE;
	/** The chart's current pen ("items", "fluid", "watch:<key>", ...); switching pens clears the chart. */
	private String penKey = "";
	/** A link position from an older save, announced to the feeder book on the first server tick. */
	private Long legacyLinkPos;

	/**
	 * One relay per entry of relayKeys, in the same order as relayInputs. updateRelays replaces
	 * the whole list whenever the watched key list changes.
	 */
	private final List<SetPointRelay> relays = new ArrayList<>();
	/** One FlowClock per watch row. */
	private final List<FlowClock> rowClocks = new ArrayList<>();
	/** The keys {@link #relays} are latched for; any change rebuilds them, reset and all. */
	private final List<String> relayKeys = new ArrayList<>();
	/**
	 * Fed stall.stalled on every scan, cleared by releaseOutputs and acknowledged by the test
	 * button, just like the relays.
	 */
	private final SetPointRelay.AlarmLamp stallLamp = new SetPointRelay.AlarmLamp();

	/** Sample stacks by {@link ItemKeys} key, used as icons for key-only rows; LRU-bounded to 256 entries. */
	private final Map<String, ItemStack> knownSamples = new LinkedHashMap<>(64, 0.75f, true)
	{
		// The map runs in access order (the third constructor argument is true), so lookups in
		// sample() refresh an entry. Inserting the 257th key evicts the least recently used one.
		@Override protected boolean removeEldestEntry(Map.Entry<String, ItemStack> eldest)
		{
			return size() > 256;
		}
	};
	/** Viewer UUID → game time they were last added as a viewer. */
	private final Map<UUID, Long> viewers = new HashMap<>();

	// ----- per-tick scan output -----

	/** Text lines received from a display link, and the game time each arrived. */
	private final LinkedHashMap<Integer, String> linkLines = new LinkedHashMap<>();
	/**
	 * Holds the same row keys as linkLines. expireLinkLines removes a row from both maps together.
	 */
	private final Map<Integer, Long> linkLineTimes = new HashMap<>();
	/**
	 * Starts true so the first unpowered tick releases the outputs. While it is false, relaySignal
	 * and comparatorLevel report 0.
	 */
	private boolean lastPowered = true;
	/**
	 * Long.MIN_VALUE means the next server tick scans regardless of the interval. Settings, cup,
	 * antenna, feeder and test changes set it back to force a rescan.
	 */
	private long lastScanTick = Long.MIN_VALUE;
	/**
	 * Game time of the last readable scan, used for the staleness shown on the NOT_LOADED page;
	 * MIN_VALUE means the source was never read.
	 */
	private long lastReadTick = Long.MIN_VALUE;
	/**
	 * "dimension@packedPos" of the current READ source, or empty. Any change runs onTargetChanged.
	 */
	private String targetIdentity = "";
	/** The last non-empty target identity; kept across empty scans so a return can reconcile the ledger. */
	private String storeIdentity = "";
	/**
	 * Set by onTargetChanged when a different store follows a known one. The next first read
	 * consumes it and opens a new ledger instead of reconciling.
	 */
	private boolean freshTarget;
	/** The last scan read a belt (scans then run every tick). */
	private boolean readingBelt;

	/**
	 * Stamped onto each pushed face. applyFace uses it to drop faces that arrive out of order.
	 */
	private int seq;
	/**
	 * Bumped by every readable scan that produced a delta. It is hashed into the content hash so
	 * stock movement forces a repaint.
	 */
	private int contentSeq;
	private long lampTestUntil = Long.MIN_VALUE;
	private boolean lowOut;
	private boolean highOut;
	private long lowJewelUntil = Long.MIN_VALUE;
	private long highJewelUntil = Long.MIN_VALUE;
	private int comparator;

	/**
	 * Hashes of the last face actually sent. maybeSendFace compares new faces against them to
	 * decide whether, and how soon, to send again.
	 */
	private int lastContentHash;
	private int lastRateHash;
	private long lastContentSend = Long.MIN_VALUE;
	private long lastRateSend = Long.MIN_VALUE;
	private long lastBooksSend = Long.MIN_VALUE;
	/**
	 * Set by recordChart so the next maybeSendFace sends the new chart point even if neither hash
	 * changed.
	 */
	private boolean chartAppended;

	/**
	 * Face composed by the last scan, or null before the first scan. maybeSendFace, addViewer and
	 * the client packet in write all skip a null face.
	 */
	private InventoryFace serverFace;
	/**
	 * Null when the source did not resolve to READ. The chart, books and display accessors all
	 * read this rather than rescanning.
	 */
	private InventoryScanner.Reading lastReading;

	/** The watch rows from the sample cup — the relays' inputs when present. */
	private List<Watch> watch = new ArrayList<>();
	/** The whole-source quantity the set points use when there are no watch rows. */
	private Quantity quantity;

	/**
	 * Client copy of the latest face accepted by applyFace.
	 */
	private InventoryFace clientFace;
	private ChartHistory clientChart;
	private InventoryBooks clientBooks;
	/**
	 * Face bytes from a client packet that arrived without a registry or level. clientTick decodes
	 * them once the level exists.
	 */
	private byte[] pendingFaceBytes;

	/** Client game time of the last test-button press. */
	public long testPressedAt = Long.MIN_VALUE;
	/** Client-only eased render state. */
	public final Anim anim = new Anim();

	public static final class Anim
	{
		public final Eased pen = new Eased();
		public final Eased low = new Eased();
		public final Eased high = new Eased();
		public int lastContentSeq = Integer.MIN_VALUE;
		public double blinkUntil = Double.NEGATIVE_INFINITY;
	}

	/** One watched item: its mark key, ladder, icon, name, stock, capacity and rates. */
	private record Watch(String markKey, MarkLadder unit, ItemStack icon, Component name,
		long count, long capacity, double inPerMinute, double outPerMinute) {}

	/** The whole-source quantity when there is no watch row (tank/energy/diesel/belt). */
	private record Quantity(String markKey, MarkLadder unit, double value, boolean valid) {}

	/** The ladder the mark dial edits — the first watched subject's unit. */
	private MarkLadder dialLadder()
	{
		if (level != null && level.isClientSide && clientFace != null)
		{
			return MarkLadder.values()[clientFace.markUnit];
		}
		if (!watch.isEmpty())
		{
			return watch.get(0).unit();
		}
		return quantity != null ? quantity.unit() : MarkLadder.PERCENT;
	}

	/** The edited coordinate: the first watch row's mark key, else the whole-source key. */
	private String dialKey()
	{
		if (!watch.isEmpty())
		{
			return watch.get(0).markKey();
		}
		// With nothing read it falls back to "container", the same key that items, tanks and
		// diesel use for their quantity.
		return quantity != null ? quantity.markKey() : "container";
	}

	/** The dial's notch on its ladder for the current low or high mark. */
	private int dialNotch(boolean high)
	{
		// With no settings the dial shows notch 0.
		if (settings == null)
		{
			return 0;
		}
		long[] known = clientMarks();
		if (known != null)
		{
			return dialLadder().notchOf(high ? known[1] : known[0]);
		}
		InventorySettings.Marks marks = settings.marks(dialKey(), dialLadder());
		// Marks are stored as absolute values, so they are converted back to the nearest ladder
		// notch for the dial.
		return dialLadder().notchOf(high ? marks.high() : marks.low());
	}

	/** Live readout, always in the absolute, unit-suffixed ladder vocabulary. */
	private String dialLabel(boolean high)
	{
		if (settings == null)
		{
			return "";
		}
		MarkLadder ladder = dialLadder();
		long[] known = clientMarks();
		if (known != null)
		{
			return ladder.label(ladder.notchOf(high ? known[1] : known[0]));
		}
		InventorySettings.Marks marks = settings.marks(dialKey(), ladder);
		return ladder.label(ladder.notchOf(high ? marks.high() : marks.low()));
	}

	/** On the client, the dial's low and high marks as carried by the last face, or null. */
	@Nullable
	private long[] clientMarks()
	{
		if (level == null || !level.isClientSide || clientFace == null)
		{
			return null;
		}
		if (!clientFace.rows.isEmpty())
		{
			InventoryFace.WatchRow row = clientFace.rows.get(0);
			return new long[]{ row.low(), row.high() };
		}
		if (clientFace.quantityKey != null && !clientFace.quantityKey.isEmpty())
		{
			return new long[]{ clientFace.quantityLow, clientFace.quantityHigh };
		}
		return null;
	}

	private void setMarkFromDial(boolean high, int value)
	{
		if (settings == null || level == null || level.isClientSide)
		{
			return;
		}
		MarkLadder ladder = dialLadder();
		InventorySettings.Marks marks = settings.marks(dialKey(), ladder);
		// Converts the picked notch back to an absolute mark value on the current ladder.
		long picked = ladder.valueAt(value);
		if (high)
		{ // setting the high mark pulls the low mark below it
			// Example: low 12, and high is picked at 10 gives low min(12, 9) = 9 and high 10.
			// Picking high 0 forces low to max(0, -1) = 0.
			settings.setMarks(dialKey(), ladder, Math.min(marks.low(), Math.max(0, picked - 1)), picked);
		}
		else
		{ // setting the low mark pushes the high mark above it
			// Example: high 40, and low is picked at 50 gives high max(40, 51) = 51, so low always
			// stays strictly below high.
			settings.setMarks(dialKey(), ladder, picked, Math.max(marks.high(), picked + 1));
		}
		// Forces a rescan, so the relays and the face pick up the new marks on the next tick
		// instead of waiting up to 5 ticks.
		settingsChanged();
	}

	/**
	 * Runs on the server only. Emptying relayKeys guarantees updateRelays builds fresh relays on
	 * the next scan, even when the new cup happens to produce the same keys.
	 */
	private void onCupChanged()
	{
		if (level == null || level.isClientSide)
		{
			return;
		}
		lastScanTick = Long.MIN_VALUE;
		relays.clear();
		relayKeys.clear();
		rowClocks.clear(); // a new cup key means a new watch; the old clocks do not persist onto it
		setChanged();
	}

	public ProductionDetectorBE(BlockEntityType<?> type, BlockPos pos, BlockState state)
	{
		// The client chart exists from construction, so read and applyFace can restore into it
		// before the first tick.
		super((BlockEntityType<? extends ProductionDetectorBE>) type, pos, state);
		this.clientChart = new ChartHistory();
		setLazyTickRate(20);
	}

	/**
	 * Creates the cup and then both dials. The dials are inner instances whose callbacks reach
	 * this detector's settings and current watch.
	 */
	@Override
	public void addBehaviours(List<BlockEntityBehaviour> behaviours)
	{
		// The sample cup picks the watched items.
		cup = new FilteringBehaviour(this, new SampleCupBox())
			.withCallback(stack -> onCupChanged());
		cup.setLabel(Component.translatable("create_stats.inventory_display.value.sample_cup"));
		behaviours.add(cup);

		// The low and high set-point dials.
		lowDial = new SettingsDial(false);
		highDial = new SettingsDial(true);
		behaviours.add(lowDial);
		behaviours.add(highDial);
	}

	// ----- ticking -----

	@Override
	@SuppressWarnings("null")
	public void tick()
	{
		// The client only applies pending face bytes. The server first services power, then runs
		// the whole scan path only when the consumer reports it is active.
		super.tick();
		if (level == null)
		{
			return;
		}
		if (level.isClientSide)
		{
			clientTick();
			return;
		}

		// The last scan's belt flag goes to the power service along with the tick. The power
		// effects are handled on every tick, whether or not the detector is active.
		boolean active = feConsumer.serviceTick(readingBelt);
		FePowerFx.handleTransition(level, worldPosition, feConsumer);
		if (!active)
		{
			// Outputs are released only on the powered-to-unpowered transition. Later unpowered
			// ticks return straight away without touching the outputs.
			if (lastPowered)
			{
				releaseOutputs();
			}
			lastPowered = false;
			return;
		}
		lastPowered = true;
		serverTick(level.getGameTime());
	}

	/**
	 * Same release as an unpowered tick, triggered when the consumer reports the loss directly.
	 */
	@Override
	public void onFePowerLost()
	{
		releaseOutputs();
	}

	/** Pull every relay and lamp OFF; the comparator falls. */
	@SuppressWarnings("null")
	private void releaseOutputs()
	{
		// Runs on the server only. hardwareActive is captured before clearing, so neighbours are
		// notified only if a relay or the comparator was actually on.
		if (level == null || level.isClientSide)
		{
			return;
		}
		for (SetPointRelay relay : relays)
		{
			relay.reset();
		}
		stallLamp.reset();
		lampTestUntil = Long.MIN_VALUE;
		boolean hardwareActive = lowOut || highOut || comparator != 0;
		lowOut = false;
		highOut = false;
		lowJewelUntil = Long.MIN_VALUE;
		highJewelUntil = Long.MIN_VALUE;
		comparator = 0;
		setPoweredState(false);
		if (hardwareActive)
		{
			notifyOutputs();
		}
		// The face is patched and pushed at once, because maybeSendFace does not run while the
		// detector is unpowered.
		if (serverFace != null)
		{
			serverFace.lampsLit = 0;
			serverFace.lampsFlashing = 0;
			serverFace.lowRelay = false;
			serverFace.highRelay = false;
			serverFace.comparator = 0;
			pushFace(serverFace, true);
		}
	}

	/**
	 * Order matters: the link is announced before the scan can choose it, and stale link text
	 * expires before a face is built from it. Relays advance after the scan that updated their
	 * inputs, and the chart is sampled before the send so the new point goes out the same tick.
	 */
	@SuppressWarnings("null")
	private void serverTick(long tick)
	{
		// Announce a link position loaded from an older save.
		if (legacyLinkPos != null)
		{
			// The saved link is announced in the detector's own dimension and then forgotten, so
			// this happens only once per load.
			feeders.announce(level.dimension().location().toString(), legacyLinkPos, tick);
			legacyLinkPos = null;
		}

		expireLinkLines(tick);

		// Off-belt the content scan runs every 5 game ticks; on a belt, every tick.
		if (readingBelt || lastScanTick == Long.MIN_VALUE || tick - lastScanTick >= SCAN_INTERVAL)
		{
			scan(tick);
		}

		// Relay latches advance every server tick.
		boolean changed = false;
		// Relay latches tick every server tick, even between scans. When any of them changes
		// state, applyOutputs recombines the outputs immediately.
		for (SetPointRelay relay : relays)
		{
			changed |= relay.tick();
		}
		if (changed)
		{
			applyOutputs();
		}

		if (ChartHistory.isSampleTick(tick))
		{
			recordChart(tick);
		}

		if (serverFace != null)
		{
			maybeSendFace(tick);
		}
		// Books are sent to registered viewers at most once every 20 ticks, and only while someone
		// is viewing.
		if ((lastBooksSend == Long.MIN_VALUE || tick - lastBooksSend >= 20) && !viewers.isEmpty())
		{
			sendBooksToViewers(tick, false);
		}
	}

	// ----- scanning & attachment -----

	/** The resolved reading target. */
	private record Source(Source.Kind kind, @Nullable Level level, BlockPos pos, @Nullable Direction accessFace,
		boolean viaLink, @Nullable BlockPos linkPos, int linkDistance,
		@Nullable BridgeReach.Verdict verdict, boolean behindPresent)
	{
		/**
		 * READ means there is a position to scan. NONE means the linked block is no longer a
		 * display link. OUT_OF_REACH means the reach verdict failed. NOT_LOADED means the link or
		 * its source is not loaded.
		 */
		enum Kind
		{
			READ, NONE, OUT_OF_REACH, NOT_LOADED
		}
	}

	/**
	 * The block behind is the default source. A chosen feeder link wins, unless preferBehind is
	 * set and something non-air is loaded behind. With no feeders, the behind source is used even
	 * when it is air, and the scan decides what it is.
	 */
	private Source resolveSource(long tick)
	{
		Direction facing = getBlockState().getValue(ProductionDetectorBlock.FACING);
		BlockPos behind = worldPosition.relative(facing);
		// Counts as present only when loaded and not air. This flag drives both preferBehind and
		// bothSources on the face.
		boolean behindPresent = level.isLoaded(behind) && !level.getBlockState(behind).isAir();
		Optional<FeederBook.Choice> choice = feeders.isEmpty()
			? Optional.empty()
			: feeders.choose(this::linkState);
		Source behindSource = new Source(Source.Kind.READ, level, behind, facing.getOpposite(), false,
			null, -1, null, behindPresent);
		if (choice.isEmpty() || (settings.preferBehind && behindPresent))
		{
			return behindSource;
		}
		return linkSource(choice.get(), behindPresent);
	}

	/** Resolve the source through a feeding display link, checking its reach and load state. */
	private Source linkSource(FeederBook.Choice choice, boolean behindPresent)
	{
		FeederBook.Entry entry = choice.entry();
		BlockPos linkPos = BlockPos.of(entry.pos());
		ServerLevel linkLevel = levelOf(entry.dimension());
		boolean sameDim = linkLevel == level;
		if (!choice.loaded() || linkLevel == null)
		{
			// Distance is shown only within one dimension. Example: a link 30 and 40 blocks off on
			// two axes gives round(sqrt(2500)) = 50; across dimensions it is -1.
			return new Source(Source.Kind.NOT_LOADED, linkLevel, linkPos, null, true, linkPos,
				sameDim ? (int) Math.round(Math.sqrt(linkPos.distSqr(worldPosition))) : -1, null,
				behindPresent);
		}
		// The verdict combines same-dimension, an overworld/nether pairing, both ends in the
		// nether, the squared distance (0 across dimensions), the base link range and the antenna
		// tier.
		BridgeReach.Verdict verdict = BridgeReach.check(sameDim,
			AntennaRange.isOverworldNetherPair(linkLevel.dimension(), level.dimension()),
			sameDim && Level.NETHER.equals(level.dimension()),
			sameDim ? linkPos.distSqr(worldPosition) : 0, linkRange(), antennaTier);
		int distance = sameDim ? (int) Math.round(verdict.distance()) : -1;
		if (!verdict.reaches())
		{
			return new Source(Source.Kind.OUT_OF_REACH, linkLevel, linkPos, null, true, linkPos, distance,
				verdict, behindPresent);
		}
		if (!(linkLevel.getBlockEntity(linkPos) instanceof DisplayLinkBlockEntity link))
		{
			return new Source(Source.Kind.NONE, linkLevel, linkPos, null, true, linkPos, distance, verdict,
				behindPresent);
		}
		// The detector reads the link's source block, not the link itself, so that position must
		// be loaded in the link's level.
		BlockPos target = link.getSourcePosition();
		if (!linkLevel.isLoaded(target))
		{
			return new Source(Source.Kind.NOT_LOADED, linkLevel, target, null, true, linkPos, distance,
				verdict, behindPresent);
		}
		return new Source(Source.Kind.READ, linkLevel, target, null, true, linkPos, distance, verdict,
			behindPresent);
	}

	/**
	 * Create's configured display-link range. It falls back to 64 when reading the config throws.
	 */
	private static double linkRange()
	{
		try
		{
			return AllConfigs.server().logistics.displayLinkRange.get();
		}
		catch (RuntimeException configUnavailable)
		{
			return 64;
		}
	}

	@Nullable
	private ServerLevel levelOf(String dimension)
	{
		// Returns null on the client, for an unparsable id, or for a dimension the server has no
		// level for.
		if (!(level instanceof ServerLevel server) || server.getServer() == null)
		{
			return null;
		}
		ResourceLocation loc = ResourceLocation.tryParse(dimension);
		return loc == null ? null
			: server.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, loc));
	}

	/**
	 * An entry counts as LOADED only while a display link still stands there and targets this
	 * detector, or the block above it, in this dimension. A link that implements the dimension
	 * extension can name another target dimension, and then it no longer counts as feeding here.
	 */
	private FeederBook.State linkState(FeederBook.Entry entry)
	{
		ServerLevel owner = levelOf(entry.dimension());
		if (owner == null)
		{
			return FeederBook.State.GONE;
		}
		BlockPos pos = BlockPos.of(entry.pos());
		if (!owner.isLoaded(pos))
		{
			return FeederBook.State.UNLOADED;
		}
		if (!(owner.getBlockEntity(pos) instanceof DisplayLinkBlockEntity link))
		{
			return FeederBook.State.GONE;
		}
		ResourceLocation linkDimension = link instanceof DisplayLinkDimensionExtension ext
			? ext.createStats$getTargetDimension() : null;
		ResourceLocation local = level.dimension().location();
		ResourceLocation viewed = linkDimension != null ? linkDimension : owner.dimension().location();
		BlockPos bound = link.getTargetPosition();
		// The detector is two blocks tall, so a link bound to either half counts as feeding it.
		boolean feedsHere = viewed.equals(local)
			&& (bound.equals(worldPosition) || bound.equals(worldPosition.above()));
		return feedsHere ? FeederBook.State.LOADED : FeederBook.State.GONE;
	}

	/** A display link announced that it feeds this detector. */
	public void acceptFeeder(ResourceKey<Level> dimension, BlockPos pos)
	{
		if (level == null || level.isClientSide)
		{
			return;
		}
		// Only an announce that returns true forces a rescan and marks the block dirty. Repeated
		// announcements of a known link cost nothing.
		if (feeders.announce(dimension.location().toString(), pos.asLong(), level.getGameTime()))
		{
			lastScanTick = Long.MIN_VALUE;
			setChanged();
		}
	}

	/**
	 * Store text lines sent by a display link, starting at the given row: printable ASCII only
	 * (others become '?'), capped to the line width and the row count.
	 */
	public void acceptLinkText(int startRow, List<MutableComponent> paint)
	{
		// Example: startRow 6 with four lines stores rows 6 and 7 and then stops. Each kept row is
		// cut to 36 printable ASCII characters and timestamped for expiry.
		if (level == null || level.isClientSide || paint == null)
		{
			return;
		}
		long tick = level.getGameTime();
		for (int i = 0; i < paint.size(); i++)
		{
			int row = startRow + i;
			if (row < 0 || row >= MAX_DISPLAY_LINK_LINES)
			{
				break;
			}
			String text = paint.get(i).getString();
			StringBuilder safe = new StringBuilder();
			for (int k = 0; k < text.length() && safe.length() < LINK_LINE_WIDTH; k++)
			{
				char c = text.charAt(k);
				// Anything outside space through tilde, including control characters and non-Latin
				// text, becomes '?'.
				safe.append(c >= 0x20 && c <= 0x7E ? c : '?');
			}
			linkLines.put(row, safe.toString());
			linkLineTimes.put(row, tick);
		}
	}

	/** Drop all received link text. */
	public void clearLinkText()
	{
		linkLines.clear();
		linkLineTimes.clear();
	}

	/**
	 * Drops rows not refreshed for more than 200 ticks, removing from both maps through the
	 * iterator so iteration stays valid.
	 */
	private void expireLinkLines(long tick)
	{
		Iterator<Map.Entry<Integer, Long>> ages = linkLineTimes.entrySet().iterator();
		while (ages.hasNext())
		{
			Map.Entry<Integer, Long> age = ages.next();
			if (tick - age.getValue() > LINK_LINE_TIMEOUT_TICKS)
			{
				linkLines.remove(age.getKey());
				ages.remove();
			}
		}
	}

	/** One scan: read the target, run the flow tracker, rebuild watch/quantity, step the relays, compose. */
	private void scan(long tick)
	{
		lastScanTick = tick;
		stall.setStallIndex(settings.stallIndex);
		Source src = resolveSource(tick);
		// Only a READ source gets an identity. Any other kind yields an empty string, which counts
		// as a change from a real target.
		String identity = src.kind() == Source.Kind.READ && src.level() != null
			? src.level().dimension().location() + "@" + src.pos().asLong() : "";
		if (!identity.equals(targetIdentity))
		{
			// A changed or removed target resets the runtime trackers.
			onTargetChanged(identity);
		}
		InventoryScanner.Reading reading = null;
		if (src.kind() == Source.Kind.READ && src.level() != null)
		{
			reading = InventoryScanner.scan(src.level(), src.pos(), new InventoryScanner.Context(keys,
				src.accessFace(), settings.dieselMulti,
				getBlockState().getValue(ProductionDetectorBlock.FACING)));
			// An unreadable reading still becomes lastReading and can drive the face, but it does
			// not refresh the last-read time.
			if (reading.readable())
			{
				lastReadTick = tick;
			}
		}
		// Updated every scan, so the switch to or from per-tick scanning takes effect on the very
		// next tick.
		readingBelt = reading != null && reading.kind == InventoryScanner.Kind.BELT;
		lastReading = reading;

		// Remember sample stacks for later key-only rows.
		if (reading != null)
		{
			for (Map.Entry<String, ItemStack> sample : reading.samples.entrySet())
			{
				knownSamples.put(sample.getKey(), sample.getValue());
			}
		}

		// The scan has to go through countsOf so that tanks, energy and diesel track under the
		// single keys "fluid", "fe" and "fuel".
		Map<String, Long> counts = countsOf(reading);
		if (reading != null && reading.readable())
		{
			// Captured before observe, because observe is what establishes the baseline and turns
			// the next read into a normal one.
			boolean firstRead = flow.awaitingBaseline();
			Map<String, Long> deltas = flow.observe(tick, counts);

			// The bin card: the first read after a rebaseline opens a fresh ledger (new store or none open)
			// or reconciles the open one; later reads apply the deltas.
			int today = BinCardLedger.dayOf(level.getDayTime());
			if (firstRead)
			{
				// A fresh store, or a ledger that was never opened, starts a new card from the
				// current counts. Returning to the same store reconciles the counts instead of
				// discarding its history.
				if (freshTarget || !ledger.isOpen())
				{
					ledger.open(today, counts);
				}
				else
				{
					ledger.reconcile(today, counts);
				}
				freshTarget = false;
			}
			else
			{
				ledger.apply(today, deltas);
			}
			if (!deltas.isEmpty())
			{
				contentSeq++;
			}

			// On a belt, crossings at the gate feed the pass counter and the stall detector.
			if (readingBelt)
			{
				List<BeltPassCounter.Item> items = new ArrayList<>(reading.belt.size());
				for (InventoryScanner.BeltEntry entry : reading.belt)
				{
					items.add(new BeltPassCounter.Item(entry.identity(), entry.key(), entry.position(), entry.count()));
				}
				Map<String, Integer> passDeltas = passes.observe(tick, items, reading.beltGate, reading.beltPositive);
				stall.observe(tick, !passDeltas.isEmpty());
			}
			else
			{
				stall.observe(tick, !deltas.isEmpty());
			}
			if (!deltas.isEmpty())
			{
				setChanged(); // a ledger mutation persists now
			}
		}

		// Watch rows and the whole-source quantity.
		this.watch = watchRows(reading, tick);
		this.quantity = quantityOf(reading, tick);
		updateRelays(tick);
		serverFace = buildFace(tick, src, reading);
	}

	/** A changed or removed target clears the coupled runtime state immediately; a new store, different
	 *  from the last one seen, opens a fresh ledger on its first read. */
	private void onTargetChanged(String identity)
	{
		targetIdentity = identity;
		flow.rebaseline();
		stall.reset();
		passes.reset();
		pageClock.reset();
		rowClocks.clear();
		relays.clear();
		relayKeys.clear();
		if (!identity.isEmpty())
		{
			freshTarget = !storeIdentity.isEmpty() && !storeIdentity.equals(identity);
			storeIdentity = identity;
		}
	}

	/** The flow tracker's numeric view of a reading. */
	private static Map<String, Long> countsOf(@Nullable InventoryScanner.Reading reading)
	{
		Map<String, Long> out = new LinkedHashMap<>();
		if (reading == null)
		{
			return out;
		}
		switch (reading.kind)
		{
			case ITEMS, BELT -> out.putAll(reading.counts);
			case FLUID, CAULDRON -> out.put("fluid", reading.fluidAmount);
			case ENERGY -> // a reading without a stored figure has nothing to count
			{
				if (reading.energy != null && reading.energy.hasStored())
				{
					out.put("fe", reading.energy.stored());
				}
			}
			case DIESEL -> out.put("fuel", reading.fuelAmount);
			default ->
			{
			}
		}
		return out;
	}

	/** Watch rows from the sample cup (item sources only): up to three items of a whitelist filter,
	 *  one row for another filter item, or one row for a plain item. */
	private List<Watch> watchRows(@Nullable InventoryScanner.Reading reading, long tick)
	{
		List<Watch> rows = new ArrayList<>();
		if (reading == null || reading.kind != InventoryScanner.Kind.ITEMS || cup == null || cup.getFilter().isEmpty())
		{
			return rows;
		}
		// Works on copies, so the cup's own stack is never altered.
		ItemStack filter = cup.getFilter().copy();
		FilterItemStack filterStack = FilterItemStack.of(filter.copy());
		if (filterStack instanceof FilterItemStack.ListFilterItemStack listFilter && !listFilter.isBlacklist)
		{
			for (FilterItemStack listed : listFilter.containedItems)
			{
				if (rows.size() >= 3)
				{
					break;
				}
				ItemStack icon = listed.item().copyWithCount(1);
				rows.add(watchOf(reading, tick, keys.key(icon, level.registryAccess()), icon, icon.getHoverName(),
					stack -> listed.test(level, stack, listFilter.shouldRespectNBT)));
			}
			return rows;
		}
		if (filterStack.isFilterItem())
		{
			// The "filter:" prefix keeps a filter item's marks separate from those of a plain item
			// with the same key.
			rows.add(watchOf(reading, tick, "filter:" + keys.key(filter, level.registryAccess()),
				filter.copyWithCount(1), filter.getHoverName(), stack -> filterStack.test(level, stack)));
			return rows;
		}
		ItemStack icon = filter.copyWithCount(1);
		rows.add(watchOf(reading, tick, keys.key(icon, level.registryAccess()), icon, icon.getHoverName(),
			stack -> filterStack.test(level, stack)));
		return rows;
	}

	/**
	 * Every sampled key that passes the predicate adds its count and its flow rates, so one row
	 * can merge several variants of an item.
	 */
	private Watch watchOf(InventoryScanner.Reading reading, long tick, String markKey, ItemStack icon,
		Component name, Predicate<ItemStack> subject)
	{
		long count = 0;
		long openRooms = 0;
		double inRate = 0;
		double outRate = 0;
		for (var entry : reading.counts.entrySet())
		{
			ItemStack sample = reading.samples.get(entry.getKey());
			if (sample != null && subject.test(sample))
			{
				count += entry.getValue();
				StockFlow.Rate rate = flow.rate(entry.getKey(), tick);
				inRate += rate.inPerMinute();
				outRate += rate.outPerMinute();
			}
		}
		// Per-slot capacity is the smaller of the inventory's slot limit and the item's stack
		// size, at least 1. Example: a slot limit of 64 with a 16-stack item gives 16.
		int stackCap = Math.max(1, Math.min(reading.emptySlotLimit, icon.getMaxStackSize()));
		for (var room : reading.partialRoom.entrySet())
		{
			ItemStack sample = reading.samples.get(room.getKey());
			if (sample != null && subject.test(sample))
			{
				openRooms += room.getValue();
			}
		}
		// Example: 100 matching items, 28 spare room in partial stacks and 3 empty slots at 64
		// each give 100 + 28 + 192 = 320.
		long capacity = openRooms + count + (long) reading.emptySlots * stackCap;
		return new Watch(markKey, MarkLadder.ITEMS, icon, name, count, capacity, inRate, outRate);
	}

	/** The whole-source operative scalar; null when there is none. */
	@Nullable
	private Quantity quantityOf(@Nullable InventoryScanner.Reading reading, long tick)
	{
		if (reading == null || !reading.readable())
		{
			return null;
		}
		return switch (reading.kind)
		{
			case ITEMS -> new Quantity("container", MarkLadder.PERCENT, reading.fill * 100, true);
			case BELT -> new Quantity("belt", MarkLadder.PER_MINUTE, passes.totalPerMinute(tick), !passes.gathering(tick));
			case FLUID, CAULDRON -> new Quantity("container", MarkLadder.PERCENT,
				reading.fluidCapacity > 0 ? reading.fluidAmount * 100.0 / reading.fluidCapacity : 0, reading.fluidCapacity > 0);
			case ENERGY -> new Quantity("energy", MarkLadder.ENERGY_PERCENT,
				reading.energy != null ? reading.energy.fill() * 100 : 0, reading.energy != null && reading.energy.hasStored());
			case DIESEL -> new Quantity("container", MarkLadder.PERCENT,
				reading.fuelCapacity > 0 ? reading.fuelAmount * 100.0 / reading.fuelCapacity : 0, reading.fuelCapacity > 0);
			default -> null;
		};
	}

	/** Relay inputs [value, low, high]: one per watch row, else one for a valid whole-source quantity. */
	private List<double[]> relayInputs()
	{
		List<double[]> inputs = new ArrayList<>();
		for (Watch watched : watch)
		{
			InventorySettings.Marks marks = settings.marks(watched.markKey(), watched.unit());
			inputs.add(new double[]{ watched.count(), marks.low(), marks.high() });
		}
		if (watch.isEmpty() && quantity != null && quantity.valid())
		{
			InventorySettings.Marks marks = settings.marks(quantity.markKey(), quantity.unit());
			inputs.add(new double[]{ quantity.value(), marks.low(), marks.high() });
		}
		return inputs;
	}

	private List<String> relayKeysNow()
	{
		List<String> keys = new ArrayList<>();
		for (Watch watched : watch)
		{
			keys.add(watched.markKey());
		}
		if (watch.isEmpty() && quantity != null && quantity.valid())
		{
			keys.add(quantity.markKey());
		}
		return keys;
	}

	/**
	 * The list comparison is ordered, so reordering the same keys also resets every relay. The
	 * update loop is bounded by both sizes in case the lists ever disagree.
	 */
	private void updateRelays(long tick)
	{
		List<String> keys = relayKeysNow();
		if (!keys.equals(relayKeys))
		{
			// A new watched set: every relay starts fresh.
			relays.clear();
			relayKeys.clear();
			relayKeys.addAll(keys);
			for (int i = 0; i < keys.size(); i++)
			{
				relays.add(new SetPointRelay());
			}
		}
		List<double[]> inputs = relayInputs();
		for (int i = 0; i < relays.size() && i < inputs.size(); i++)
		{
			double[] in = inputs.get(i);
			relays.get(i).update(in[0], in[1], in[2], settings.lowMode, settings.highMode);
		}
		stallLamp.update(stall.stalled(tick));
		applyOutputs();
	}

	/** Combine the relays into the low/high outputs and the comparator level; notify neighbours on change. */
	private void applyOutputs()
	{
		boolean low = false;
		boolean high = false;
		for (SetPointRelay relay : relays)
		{
			low |= relay.lowOutput();
			high |= relay.highOutput();
		}
		List<double[]> inputs = relayInputs();
		int signal = inputs.isEmpty() ? 0
			: SetPointRelay.comparator(inputs.get(0)[0], inputs.get(0)[1], inputs.get(0)[2]);
		boolean relayChanged = low != lowOut || high != highOut;
		boolean comparatorChanged = signal != comparator;
		lowOut = low;
		highOut = high;
		comparator = signal;
		if (level != null && settings != null)
		{
			long tick = level.getGameTime();
			// Re-armed on every call while the output is on, so the jewel stays lit until 10 ticks
			// after the output last read true.
			if (low && settings.lowMode == SetPointRelay.Mode.PULSE)
			{
				lowJewelUntil = tick + JEWEL_HOLD_TICKS;
			}
			if (high && settings.highMode == SetPointRelay.Mode.PULSE)
			{
				highJewelUntil = tick + JEWEL_HOLD_TICKS;
			}
		}
		if (relayChanged)
		{
			// The block-state flag follows the combined relay output only when a relay output
			// actually flipped. A comparator change alone does not touch it.
			setPoweredState(low || high);
		}
		if (relayChanged || comparatorChanged)
		{
			notifyOutputs();
		}
	}

	/**
	 * Both halves are notified, so redstone and comparators read correctly whichever half they sit
	 * next to.
	 */
	private void notifyOutputs()
	{
		if (level == null)
		{
			return;
		}
		BlockState state = getBlockState();
		level.updateNeighborsAt(worldPosition, state.getBlock());
		level.updateNeighbourForOutputSignal(worldPosition, state.getBlock());
		BlockPos upper = worldPosition.above();
		level.updateNeighborsAt(upper, state.getBlock());
		level.updateNeighbourForOutputSignal(upper, state.getBlock());
	}

	@SuppressWarnings("null")
	private void setPoweredState(boolean powered)
	{
		if (level == null)
		{
			return;
		}
		BlockState state = level.getBlockState(worldPosition);
		if (state.hasProperty(ProductionDetectorBlock.POWERED)
			&& state.getValue(ProductionDetectorBlock.POWERED) != powered)
		{
			level.setBlock(worldPosition, state.setValue(ProductionDetectorBlock.POWERED, powered), 2);
		}
		BlockPos upper = worldPosition.above();
		BlockState upperState = level.getBlockState(upper);
		if (upperState.is(state.getBlock()) && upperState.hasProperty(ProductionDetectorBlock.HALF)
			&& upperState.getValue(ProductionDetectorBlock.HALF) == DoubleBlockHalf.UPPER
			&& upperState.getValue(ProductionDetectorBlock.POWERED) != powered)
		{
			level.setBlock(upper, upperState.setValue(ProductionDetectorBlock.POWERED, powered), 2);
		}
	}

	/** Redstone output on a side: the low relay counter-clockwise of facing, the high relay clockwise. */
	public int relaySignal(Direction side)
	{
		if (!lastPowered)
		{
			return 0;
		}
		Direction facing = getBlockState().getValue(ProductionDetectorBlock.FACING);
		if (side == facing.getCounterClockWise())
		{
			return lowOut ? 15 : 0;
		}
		if (side == facing.getClockWise())
		{
			return highOut ? 15 : 0;
		}
		return 0;
	}

	/**
	 * Reports 0 while unpowered, even before releaseOutputs has cleared the stored level.
	 */
	public int comparatorLevel()
	{
		return lastPowered ? comparator : 0;
	}

	public boolean lowRelayOn()
	{
		return lowOut;
	}

	public boolean highRelayOn()
	{
		return highOut;
	}

	/** The test button: acknowledges latched alarms, or runs a one-second lamp test when there is
	 *  nothing to acknowledge. Unpowered, only the press event is sent. */
	public void pressTest(@Nullable Player player)
	{
		if (level == null || level.isClientSide)
		{
			return;
		}
		level.blockEvent(worldPosition, getBlockState().getBlock(), EVENT_TEST, 0);
		if (!feConsumer.isPowered())
		{
			return;
		}
		boolean ackedAlarm = false;
		for (SetPointRelay relay : relays)
		{
			ackedAlarm |= relay.acknowledge();
		}
		ackedAlarm |= stallLamp.acknowledge();
		if (!ackedAlarm)
		{
			lampTestUntil = level.getGameTime() + LAMP_TEST_TICKS;
		}
		if (player != null)
		{
			player.displayClientMessage(
				Component.translatable(ackedAlarm ? "create_stats.inventory_display.test.acknowledged"
					: "create_stats.inventory_display.test.lamps"), true);
		}
		// Forces a rescan on the next tick, so the face picks up the acknowledged lamps or the new
		// lamp-test deadline.
		lastScanTick = Long.MIN_VALUE;
	}

	@Override
	public boolean triggerEvent(int id, int param)
	{
		if (id == EVENT_TEST)
		{
			if (level != null && level.isClientSide)
			{
				testPressedAt = level.getGameTime();
			}
			return true;
		}
		return super.triggerEvent(id, param);
	}

	// ----- chart history -----

	private void recordChart(long tick)
	{
		String pen = penKeyNow();
		boolean penChanged = !pen.equals(penKey);
		if (penChanged)
		{
			penKey = pen;
			chart.clear();
		}
		if (pen.isEmpty())
		{
			if (penChanged)
			{
				sendData();
			}
			return;
		}
		long value = penValue(tick);
		long period = ChartHistory.periodOf(tick);
		int stamp = ChartHistory.stampOf(level.getDayTime());
		chart.record(period, stamp, (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value)));
		chartAppended = true;
		setChanged();
		if (serverFace != null)
		{
			fillChart(serverFace);
		}
		if (penChanged)
		{
			sendData();
		}
	}

	/**
	 * The first watch row always owns the pen. An unreadable or missing reading returns the
	 * current pen unchanged, so a lapse does not clear the chart. Energy without a stored figure
	 * yields no pen.
	 */
	private String penKeyNow()
	{
		InventoryScanner.Reading reading = lastReading;
		if (!watch.isEmpty())
		{
			return "watch:" + watch.get(0).markKey();
		}
		if (reading == null || !reading.readable())
		{
			return penKey;
		}
		return switch (reading.kind)
		{
			case ITEMS -> "items";
			case BELT -> "belt";
			case FLUID, CAULDRON -> "fluid";
			case ENERGY -> reading.energy != null && reading.energy.hasStored() ? "fe" : "";
			case DIESEL -> "fuel";
			default -> "";
		};
	}

	/**
	 * Has to pick the same subject as penKeyNow. With no reading and no watch row it records 0
	 * under whatever pen is kept.
	 */
	private long penValue(long tick)
	{
		InventoryScanner.Reading reading = lastReading;
		if (!watch.isEmpty())
		{
			return watch.get(0).count();
		}
		if (reading == null)
		{
			return 0;
		}
		return switch (reading.kind)
		{
			case ITEMS -> reading.totalItems;
			case BELT -> Math.round(passes.totalPerMinute(tick));
			case FLUID, CAULDRON -> reading.fluidAmount;
			case ENERGY -> reading.energy != null ? reading.energy.stored() : 0;
			case DIESEL -> reading.fuelAmount;
			default -> 0;
		};
	}

	/**
	 * Sets the chart's vertical scale and the mark lines as fractions of that scale. Marks stay
	 * NaN when there is nothing to scale against.
	 */
	private void fillChart(InventoryFace face)
	{
		InventoryScanner.Reading reading = lastReading;
		long scaleValue = 1;
		double low = Double.NaN;
		double high = Double.NaN;
		long dataMax = 1;
		for (int i = 0; i < chart.size(); i++)
		{
			if (!chart.gap(i))
			{
				dataMax = Math.max(dataMax, chart.value(i));
			}
		}
		if (!watch.isEmpty())
		{
			InventorySettings.Marks marks = settings.marks(watch.get(0).markKey(), MarkLadder.ITEMS);
			// Example: high mark 200 with a peak of 300 gives scale max(250, 315) = 315, so a low
			// mark of 50 is drawn at about 0.159.
			scaleValue = Math.max(Math.max(Math.round(marks.high() * 1.25), Math.round(dataMax * 1.05)), 1);
			low = (double) marks.low() / scaleValue;
			high = (double) marks.high() / scaleValue;
			face.penName = watch.get(0).name();
		}
		else if (reading != null && reading.readable())
		{
			switch (reading.kind)
			{
				case ITEMS ->
				{
					// Item containers scale to total plus free space, and percent marks divide by
					// 100, so a low mark of 20 is drawn at 0.2.
					scaleValue = Math.max(1, reading.totalItems + reading.freeItems);
					InventorySettings.Marks marks = settings.marks("container", MarkLadder.PERCENT);
					low = marks.low() / 100.0;
					high = marks.high() / 100.0;
				}
				case BELT ->
				{
					InventorySettings.Marks marks = settings.marks("belt", MarkLadder.PER_MINUTE);
					scaleValue = Math.max(Math.max(Math.round(marks.high() * 1.25), Math.round(dataMax * 1.05)), 1);
					low = (double) marks.low() / scaleValue;
					high = (double) marks.high() / scaleValue;
				}
				case FLUID, CAULDRON, DIESEL ->
				{
					scaleValue = Math.max(1, reading.kind == InventoryScanner.Kind.DIESEL ? reading.fuelCapacity
						: reading.fluidCapacity);
					InventorySettings.Marks marks = settings.marks("container", MarkLadder.PERCENT);
					low = marks.low() / 100.0;
					high = marks.high() / 100.0;
				}
				case ENERGY ->
				{
					scaleValue = Math.max(1, reading.energy != null ? reading.energy.capacity() : 1);
					InventorySettings.Marks marks = settings.marks("energy", MarkLadder.ENERGY_PERCENT);
					low = marks.low() / 100.0;
					high = marks.high() / 100.0;
				}
				default ->
				{
				}
			}
			face.penName = reading.name;
		}
		// Clamped because the scale is a long but the face field is an int.
		face.chartScale = (int) Math.min(Integer.MAX_VALUE, scaleValue);
		face.chartLow = (float) low;
		face.chartHigh = (float) high;
		// Only the newest point travels with the face. applyFace appends it to the client chart,
		// and full history goes only through the books and the client packet.
		if (chart.size() > 0)
		{
			int i = chart.size() - 1;
			face.chartPeriod = chart.lastPeriod();
			face.chartStamp = chart.stamp(i);
			face.chartValue = chart.value(i);
			face.chartGap = chart.gap(i);
		}
	}

	// ----- face + books composition (server) -----

	private InventoryFace buildFace(long tick, Source src, @Nullable InventoryScanner.Reading reading)
	{
		InventoryFace face = new InventoryFace();
		face.contentSeq = contentSeq;
		face.source = src.viaLink() ? (byte) 1 : (byte) 0;
		face.antennaTier = (byte) antennaTier.ordinal();
		face.linkReach = (int) Math.round(
			BridgeReach.reachOf(linkRange(), antennaTier, Level.NETHER.equals(level.dimension())));
		face.linkDistance = src.linkDistance();
		face.baseReach = (int) Math.round(linkRange());
		// Flags the case where a link and a present block behind compete, so the face can show
		// that preferBehind matters.
		face.bothSources = src.viaLink()
			? src.behindPresent()
			: (!feeders.isEmpty() && src.behindPresent());
		face.preferBehind = settings.preferBehind;
		face.lowMode = (byte) settings.lowMode.ordinal();
		face.highMode = (byte) settings.highMode.ordinal();
		face.stallIndex = (byte) settings.stallIndex;
		face.chartDays = (byte) settings.chartDays;
		face.markUnit = (byte) dialLadder().ordinal();
		face.lampTestUntil = lampTestUntil;
		face.sourcePos = reading != null ? reading.pos.asLong() : 0;
		if (reading != null)
		{
			face.title = reading.name;
			face.sizeA = reading.sizeA;
			face.sizeB = reading.sizeB;
			face.sizeC = reading.sizeC;
			if (src.level() != null && src.level().isLoaded(reading.pos))
			{
				face.sourceIcon = new ItemStack(
					src.level().getBlockState(reading.pos).getBlock().asItem());
			}
		}

		// Lens: 1 readable, 2 unreadable, 0 for nothing or a linked source.
		face.lens = src.viaLink() ? (byte) 0
			: (reading == null || reading.kind == InventoryScanner.Kind.NOTHING ? (byte) 0
			: (reading.readable() ? (byte) 1 : (byte) 2));

		switch (src.kind())
		{
			case NONE -> face.page = InventoryFace.Page.NOTHING;
			case OUT_OF_REACH ->
			{
				face.page = InventoryFace.Page.OUT_OF_REACH;
				face.title = linkTargetName(src);
				BridgeReach.Verdict verdict = src.verdict();
				if (verdict != null)
				{
					face.otherDimension = verdict.crossDimension();
					face.neededTier = verdict.needed() == null ? (byte) -1 : (byte) verdict.needed().ordinal();
					face.neededReach = verdict.needed() == null ? 0
						: (int) Math.round(BridgeReach.reachOf(linkRange(), verdict.needed(),
							Level.NETHER.equals(level.dimension())));
				}
			}
			case NOT_LOADED ->
			{
				face.page = InventoryFace.Page.NOT_LOADED;
				face.title = linkTargetName(src);
				// Whole seconds since the last readable scan. Example: 1200 ticks ago shows 60,
				// and -1 means never read.
				face.lastReadSeconds = lastReadTick == Long.MIN_VALUE ? -1
					: (int) Math.min(Integer.MAX_VALUE, (tick - lastReadTick) / 20);
			}
			case READ -> fillPage(face, tick, src, reading);
		}

		// The quantity and its marks, when valid.
		if (quantity != null && quantity.valid())
		{
			InventorySettings.Marks marks = settings.marks(quantity.markKey(), quantity.unit());
			face.quantityKey = quantity.markKey();
			face.quantityValue = (float) quantity.value();
			face.quantityLow = marks.low();
			face.quantityHigh = marks.high();
		}
		fillOutputs(face, tick);
		fillChart(face);
		return face;
	}

	/**
	 * Names the block the link reads when both the link and its source are loaded. Otherwise it
	 * falls back to a generic display-link title.
	 */
	private Component linkTargetName(Source src)
	{
		if (src.level() != null && src.linkPos() != null && src.level().isLoaded(src.linkPos())
			&& src.level().getBlockEntity(src.linkPos()) instanceof DisplayLinkBlockEntity link
			&& src.level().isLoaded(link.getSourcePosition()))
		{
			return src.level().getBlockState(link.getSourcePosition()).getBlock().getName();
		}
		return Component.translatable("create_stats.inventory_display.face.display_link");
	}

	/** Fill the page for a readable source; otherwise show received link text, or an unreadable/empty page. */
	private void fillPage(InventoryFace face, long tick, Source src, @Nullable InventoryScanner.Reading reading)
	{
		boolean inventoryPage = reading != null && reading.kind != InventoryScanner.Kind.NOTHING
			&& reading.kind != InventoryScanner.Kind.CANT_READ;
		if (!inventoryPage && src.viaLink() && !linkLines.isEmpty())
		{
			face.page = InventoryFace.Page.LINK_TEXT;
			for (int i = 0; i < MAX_DISPLAY_LINK_LINES; i++)
			{
				face.lines.add(linkLines.getOrDefault(i, ""));
			}
			while (!face.lines.isEmpty() && face.lines.get(face.lines.size() - 1).isEmpty())
			{
				face.lines.remove(face.lines.size() - 1);
			}
			return;
		}
		if (!inventoryPage)
		{
			face.page = reading != null && reading.kind == InventoryScanner.Kind.CANT_READ
					? InventoryFace.Page.CANT_READ
					: InventoryFace.Page.NOTHING;
			return;
		}
		// While the flow tracker is gathering, the clocks and movers are withheld and the face
		// counts down the seconds until rates exist.
		boolean gathering = flow.gathering(tick);
		face.gatherSeconds = gathering ? flow.secondsUntilRates(tick) : -1;
		switch (reading.kind)
		{
			case ITEMS -> fillItems(face, tick, reading, gathering);
			case BELT -> fillBelt(face, tick, reading);
			case FLUID, CAULDRON -> fillTank(face, tick, reading, gathering);
			case ENERGY -> fillEnergy(face, tick, reading, gathering);
			case DIESEL -> fillDiesel(face, tick, reading, gathering);
			default -> face.page = InventoryFace.Page.NOTHING;
		}
	}

	private ItemStack sample(String key)
	{
		ItemStack found = knownSamples.get(key);
		return found != null ? found : ItemStack.EMPTY;
	}

	private void fillItems(InventoryFace face, long tick, InventoryScanner.Reading reading, boolean gathering)
	{
		face.totalSlots = reading.slotCount;
		face.fill = (float) reading.fill;
		face.totalItems = reading.totalItems;
		StockFlow.Rate total = flow.total(tick);
		face.inPerMinute = (float) total.inPerMinute();
		face.outPerMinute = (float) total.outPerMinute();

		// One row per watched item, each with its own flow clock.
		if (!watch.isEmpty())
		{
			// Clocks are added lazily to match the rows. onCupChanged and onTargetChanged clear
			// them, so a row never inherits another watch's clock.
			while (rowClocks.size() < watch.size())
			{
				rowClocks.add(new FlowClock());
			}
			for (int i = 0; i < watch.size(); i++)
			{
				Watch w = watch.get(i);
				InventorySettings.Marks marks = settings.marks(w.markKey(), w.unit());
				FlowClock.Projection clock = FlowClock.Projection.NONE;
				if (!gathering)
				{
					// The projection uses the row's net rate (in minus out), both marks and a
					// limit of max(high, count).
					clock = rowClocks.get(i).update(w.count(), w.capacity(), w.inPerMinute() - w.outPerMinute(),
						Double.valueOf(marks.low()), Double.valueOf(marks.high()), false,
						Math.max(marks.high(), w.count()));
				}
				// Marker 1 means the count is at or below the low mark, 2 means at or above the
				// high mark, and 0 means between them. Low is tested first.
				int marker = w.count() <= marks.low() ? 1 : (w.count() >= marks.high() ? 2 : 0);
				face.rows.add(new InventoryFace.WatchRow(w.markKey(), w.icon(), w.name(), w.count(),
					marks.low(), marks.high(),
					(float) w.inPerMinute(), (float) w.outPerMinute(), clock.kind(), (float) clock.seconds(),
					(byte) marker, w.unit().ordinal()));
			}
		}

		// Over 54 slots the face shows the 16 largest stacks by count, with ties broken by key,
		// instead of a slot grid.
		boolean vault = reading.slotCount > 54;
		if (vault)
		{
			face.page = InventoryFace.Page.VAULT;
			List<Map.Entry<String, Long>> held = new ArrayList<>(reading.counts.entrySet());
			held.sort((a, b) ->
			{
				int byCount = Long.compare(b.getValue(), a.getValue());
				return byCount != 0 ? byCount : a.getKey().compareTo(b.getKey());
			});
			face.totalTypes = held.size();
			for (int i = 0; i < held.size() && i < 16; i++)
			{
				Map.Entry<String, Long> entry = held.get(i);
				face.tiles.add(new InventoryFace.Tile(
					reading.samples.getOrDefault(entry.getKey(), ItemStack.EMPTY), entry.getValue()));
			}
		}
		else
		{
			face.page = InventoryFace.Page.CONTAINER;
			// One byte per slot: 1 when that slot's item key is rising, 2 when falling, 0 when
			// flat, empty, or while gathering.
			byte[] motion = new byte[reading.slots.size()];
			int occupied = 0;
			for (int i = 0; i < reading.slots.size(); i++)
			{
				ItemStack slot = reading.slots.get(i);
				face.slots.add(slot);
				if (!slot.isEmpty())
				{
					occupied++;
					if (!gathering)
					{
						double net = flow.net(keys.key(slot, level.registryAccess()), tick);
						motion[i] = net > 0 ? (byte) 1 : (net < 0 ? (byte) 2 : (byte) 0);
					}
				}
			}
			face.slotFlow = motion;
			face.usedSlots = occupied;
		}

		if (!gathering)
		{
			for (StockFlow.Mover mover : flow.top(2, true, tick))
			{
				face.risers.add(new InventoryFace.Mover(sample(mover.key()), (float) mover.perMinute()));
			}
			for (StockFlow.Mover mover : flow.top(2, false, tick))
			{
				face.fallers.add(new InventoryFace.Mover(sample(mover.key()), (float) mover.perMinute()));
			}
			FlowClock.Projection clock = pageClock.update(reading.totalItems, reading.totalItems + reading.freeItems,
				total.net(), null, null, false);
			face.clock = clock.kind();
			face.clockSeconds = (float) clock.seconds();
		}

		// Watch rows take over the page last, whatever the vault or container choice above was.
		if (!face.rows.isEmpty())
		{
			face.page = face.rows.size() == 1 ? InventoryFace.Page.WATCH_ONE : InventoryFace.Page.WATCH_MANY;
		}
	}

	/**
	 * Belt entries within 3 units of the gate are mapped to 0..1 along the glass: -3 becomes 0,
	 * the gate 0.5, and +3 becomes 1. The direction is 0 for a stopped belt.
	 */
	private void fillBelt(InventoryFace face, long tick, InventoryScanner.Reading reading)
	{
		face.page = InventoryFace.Page.BELT;
		face.itemsOnBelt = reading.belt.size();
		face.beltGate = reading.beltIndex;
		face.beltLength = reading.beltLength;
		face.beltSpeed = reading.beltSpeed;
		face.beltDirection = (byte) (reading.beltSpeed == 0 ? 0
			: (reading.beltPositive ? reading.beltGlassSign : -reading.beltGlassSign));
		for (InventoryScanner.BeltEntry entry : reading.belt)
		{
			float leader = (entry.position() - reading.beltGate) * reading.beltGlassSign;
			if (Math.abs(leader) <= 3)
			{
				face.beltItems.add(new InventoryFace.BeltItem(entry.sample(), (leader + 3) / 6));
			}
		}
		// The countdown is 60 minus the seconds already covered, never below 1. Example: 45
		// covered seconds show 15.
		face.gatherSeconds = passes.gathering(tick) ? Math.max(1, 60 - passes.coveredSeconds(tick)) : -1;
		for (StockFlow.Mover mover : passes.top(3, tick))
		{
			face.passing.add(new InventoryFace.Mover(sample(mover.key()), (float) mover.perMinute()));
		}
		face.passPerMinute = (float) passes.totalPerMinute(tick);
		face.stalledSeconds = stall.stalled(tick) ? (int) (stall.quietTicks(tick) / 20) : -1;
	}

	/**
	 * Engine and whistle counts are capped at 127 to fit a byte. With zero capacity the fill shows
	 * 0.
	 */
	private void fillTank(InventoryFace face, long tick, InventoryScanner.Reading reading, boolean gathering)
	{
		face.page = InventoryFace.Page.TANK;
		face.fluid = reading.fluid.copy();
		face.fluidAmount = reading.fluidAmount;
		face.fluidCapacity = reading.fluidCapacity;
		face.cauldron = reading.kind == InventoryScanner.Kind.CAULDRON;
		face.boilerLevel = (byte) reading.boilerLevel;
		face.engines = (byte) Math.min(127, reading.engines);
		face.whistles = (byte) Math.min(127, reading.whistles);
		face.fill = reading.fluidCapacity > 0 ? (float) ((double) reading.fluidAmount / reading.fluidCapacity) : 0;
		StockFlow.Rate rate = flow.rate("fluid", tick);
		face.inPerMinute = (float) rate.inPerMinute();
		face.outPerMinute = (float) rate.outPerMinute();
		if (!gathering)
		{
			FlowClock.Projection clock = pageClock.update(reading.fluidAmount, reading.fluidCapacity, rate.net(), null, null, false);
			face.clock = clock.kind();
			face.clockSeconds = (float) clock.seconds();
		}
	}

	/**
	 * The gather countdown applies only when the quote uses the detector's own clock. Without
	 * figures the page keeps only the grid flag.
	 */
	private void fillEnergy(InventoryFace face, long tick, InventoryScanner.Reading reading, boolean gathering)
	{
		face.page = InventoryFace.Page.ENERGY;
		EnergyReadout.Figures figures = reading.energy;
		face.energyGrid = reading.energyGrid;
		if (figures == null)
		{
			return; // no figures: the clock stays NONE
		}
		face.energyStored = figures.hasStored();
		face.energyFlows = figures.hasFlows();
		face.energy = figures.stored();
		face.energyCapacity = figures.capacity();
		face.energyIn = figures.inPerTick();
		face.energyOut = figures.outPerTick();
		face.energyCountKind = (byte) figures.countKind().ordinal();
		face.energyCount = figures.count();
		face.fill = (float) figures.fill();
		EnergyReadout.Quote quote = figures.quote();
		face.energyClock = (byte) quote.clock().ordinal();
		boolean ownGathering = quote.clock() == EnergyReadout.Clock.OWN;
		if (!ownGathering)
		{
			face.gatherSeconds = -1;
		}
		if (figures.hasStored() && !(ownGathering && gathering))
		{
			// The own clock runs off the tracked net rate of stored energy.
			FlowClock.Projection clock = EnergyReadout.clock(quote, () -> pageClock.update(figures.stored(),
				figures.capacity(), flow.rate("fe", tick).net(), null, null, true));
			face.clock = clock.kind();
			face.clockSeconds = (float) clock.seconds();
		}
	}

	/**
	 * Diesel reuses the fluid amount and capacity fields, so the fill bar renders the same way as
	 * a tank.
	 */
	private void fillDiesel(InventoryFace face, long tick, InventoryScanner.Reading reading, boolean gathering)
	{
		face.page = InventoryFace.Page.DIESEL;
		face.fluidAmount = reading.fuelAmount;
		face.fluidCapacity = reading.fuelCapacity;
		face.fill = reading.fuelCapacity > 0 ? (float) ((double) reading.fuelAmount / reading.fuelCapacity) : 0;
		face.dieselRpm = reading.rpm;
		face.dieselState = (byte) reading.dieselState;
		face.dieselMulti = reading.dieselMulti;
		StockFlow.Rate rate = flow.rate("fuel", tick);
		face.inPerMinute = (float) rate.inPerMinute();
		face.outPerMinute = (float) rate.outPerMinute();
		if (!gathering)
		{
			FlowClock.Projection clock = pageClock.update(reading.fuelAmount, reading.fuelCapacity, rate.net(), null, null, false);
			face.clock = clock.kind();
			face.clockSeconds = (float) clock.seconds();
		}
	}

	/** Lamp bits (1 low, 2 full, 4 stall), relay jewels, comparator and dial needles. */
	private void fillOutputs(InventoryFace face, long tick)
	{
		int lit = 0;
		int flashing = 0;
		for (SetPointRelay relay : relays)
		{
			if (relay.lowLamp().lit())
			{
				lit |= InventoryFace.LAMP_LOW;
			}
			if (relay.lowLamp() == SetPointRelay.Lamp.FLASHING)
			{
				flashing |= InventoryFace.LAMP_LOW;
			}
			if (relay.fullLamp().lit())
			{
				lit |= InventoryFace.LAMP_FULL;
			}
			if (relay.fullLamp() == SetPointRelay.Lamp.FLASHING)
			{
				flashing |= InventoryFace.LAMP_FULL;
			}
		}
		if (stallLamp.state().lit())
		{
			lit |= InventoryFace.LAMP_STALL;
		}
		if (stallLamp.state() == SetPointRelay.Lamp.FLASHING)
		{
			flashing |= InventoryFace.LAMP_STALL;
		}
		face.lampsLit = (byte) lit;
		face.lampsFlashing = (byte) flashing;
		face.lowRelay = lowOut || tick < lowJewelUntil;
		face.highRelay = highOut || tick < highJewelUntil;
		face.comparator = (byte) comparator;
		MarkLadder ladder = dialLadder();
		InventorySettings.Marks marks = settings.marks(dialKey(), ladder);
		face.lowNeedle = (float) ladder.fraction(marks.low());
		face.highNeedle = (float) ladder.fraction(marks.high());
	}

	// ----- change detection & sync -----

	private void maybeSendFace(long tick)
	{
		InventoryFace face = serverFace;
		int content = contentHash(face);
		int rates = rateHash(face);
		boolean contentChanged = content != lastContentHash;
		boolean ratesChanged = rates != lastRateHash;
		boolean sendContent = contentChanged && (lastContentSend == Long.MIN_VALUE || tick - lastContentSend >= 5);
		boolean sendRates = ratesChanged && (lastRateSend == Long.MIN_VALUE || tick - lastRateSend >= 20);
		boolean sendChart = chartAppended;
		if (!sendContent && !sendRates && !sendChart)
		{
			return;
		}
		lastContentHash = content;
		lastRateHash = rates;
		if (sendContent)
		{
			lastContentSend = tick;
		}
		if (sendRates || sendContent)
		{
			lastRateSend = tick;
		}
		chartAppended = false;
		pushFace(face, false);
	}

	/**
	 * Sends to every player tracking the chunk who has the face channel. If anyone lacks it, a
	 * block update is sent instead, and its client packet carries the face bytes through write.
	 */
	private void pushFace(InventoryFace face, boolean ignoredInterval)
	{
		if (!(level instanceof ServerLevel server))
		{
			return;
		}
		face.seq = ++seq;
		boolean missed = false;
		for (ServerPlayer player : server.getChunkSource().chunkMap.getPlayers(new ChunkPos(worldPosition), false))
		{
			if (player.connection != null && player.connection.hasChannel(InventoryFacePacket.TYPE))
			{
				player.connection.send(new InventoryFacePacket(worldPosition, face));
			}
			else
			{
				missed = true;
			}
		}
		if (missed)
		{
			server.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
		}
	}

	/**
	 * Deliberately coarse. The fill is hashed in tenths of a percent, the energy in steps of 100
	 * and the staleness in minutes, so small jitter does not trigger a content send.
	 */
	private static int contentHash(InventoryFace face)
	{
		int hash = face.page.ordinal();
		hash = 31 * hash + face.title.getString().hashCode();
		hash = 31 * hash + face.contentSeq;
		hash = 31 * hash + face.lampsLit * 7 + face.lampsFlashing;
		hash = 31 * hash + (face.lowRelay ? 1 : 0) + (face.highRelay ? 2 : 0) + face.comparator * 4;
		hash = 31 * hash + Float.hashCode(face.lowNeedle) + 3 * Float.hashCode(face.highNeedle);
		hash = 31 * hash + face.lens + 5 * face.source + 11 * face.antennaTier;
		hash = 31 * hash + Long.hashCode(face.lampTestUntil); // the test must repaint when it ends
		hash = 31 * hash + face.lowMode + 3 * face.highMode + 9 * face.stallIndex + 27 * face.chartDays
			+ (face.preferBehind ? 81 : 0) + (face.bothSources ? 162 : 0) + 324 * face.markUnit;
		hash = 31 * hash + face.linkDistance + 7 * face.neededTier + (face.otherDimension ? 1 : 0)
			+ face.lastReadSeconds / 60; // coarse: a minute of staleness may repaint, not a second
		hash = 31 * hash + Math.round(face.fill * 1000);
		hash = 31 * hash + face.lines.hashCode();
		hash = 31 * hash + Long.hashCode(face.fluidAmount) + Long.hashCode(face.energy / 100)
			+ 13 * face.energyClock; // energy in coarse steps of 100
		hash = 31 * hash + face.itemsOnBelt + 3 * face.beltItems.size();
		for (InventoryFace.WatchRow row : face.rows)
		{
			hash = 31 * hash + Long.hashCode(row.count()) + Long.hashCode(row.low()) * 3
				+ Long.hashCode(row.high()) * 7 + row.state();
		}
		hash = 31 * hash + Float.hashCode(face.chartLow) + Float.hashCode(face.chartHigh) + face.chartScale;
		hash = 31 * hash + Long.hashCode(face.quantityLow) + 7 * Long.hashCode(face.quantityHigh)
			+ face.quantityKey.hashCode();
		return hash;
	}

	/**
	 * Rates are hashed in tenths per minute and clocks in whole seconds, so rate noise below that
	 * precision does not count as a change.
	 */
	private static int rateHash(InventoryFace face)
	{
		int hash = Math.round(face.inPerMinute * 10);
		hash = 31 * hash + Math.round(face.outPerMinute * 10);
		hash = 31 * hash + face.clock.ordinal();
		hash = 31 * hash + Math.round(face.clockSeconds);
		hash = 31 * hash + face.gatherSeconds;
		hash = 31 * hash + Math.round(face.passPerMinute * 10) + face.stalledSeconds;
		for (InventoryFace.Mover mover : face.risers)
		{
			hash = 31 * hash + Math.round(mover.perMinute() * 10) + mover.icon().getItem().hashCode();
		}
		for (InventoryFace.Mover mover : face.fallers)
		{
			hash = 31 * hash + Math.round(mover.perMinute() * 10) + mover.icon().getItem().hashCode();
		}
		for (InventoryFace.Mover mover : face.passing)
		{
			hash = 31 * hash + Math.round(mover.perMinute() * 10);
		}
		hash = 31 * hash + (int) (face.energyIn + 7L * face.energyOut);
		hash = 31 * hash + new String(face.slotFlow, StandardCharsets.ISO_8859_1).hashCode();
		for (InventoryFace.WatchRow row : face.rows)
		{
			hash = 31 * hash + Math.round(row.netPerMinute() * 10) + row.clock().ordinal() + Math.round(row.clockSeconds());
		}
		return hash;
	}

	// ----- viewer & book sync -----

	public void addViewer(ServerPlayer player)
	{
		if (level == null)
		{
			return;
		}
		boolean entering = !viewers.containsKey(player.getUUID());
		viewers.put(player.getUUID(), level.getGameTime());
		if (entering)
		{
			sendBooks(player, true);
			if (serverFace != null)
			{
				player.connection.send(new InventoryFacePacket(worldPosition, serverFace));
			}
		}
	}

	public void removeViewer(ServerPlayer player)
	{
		viewers.remove(player.getUUID());
	}

	@SuppressWarnings("null")
	private void sendBooksToViewers(long tick, boolean fullChart)
	{
		lastBooksSend = tick;
		if (!(level instanceof ServerLevel server))
		{
			return;
		}
		Iterator<Map.Entry<UUID, Long>> it = viewers.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry<UUID, Long> viewer = it.next();
			ServerPlayer player = server.getServer().getPlayerList().getPlayer(viewer.getKey());
			if (player == null || tick - viewer.getValue() > VIEWER_TIMEOUT_TICKS
				|| player.level() != level)
			{
				it.remove();
				continue;
			}
			sendBooks(player, fullChart);
		}
	}

	private void sendBooks(ServerPlayer player, boolean full)
	{
		if (player.connection == null || !player.connection.hasChannel(InventoryBooksPacket.TYPE))
		{
			return;
		}
		player.connection.send(new InventoryBooksPacket(worldPosition, buildBooks(full)));
	}

	/**
	 * Rows are every key from the last item or belt scan plus every key on the bin card except
	 * "#other", sorted by current count with ties by key, capped at 64. Keys missing from the card
	 * get a zeroed row.
	 */
	private InventoryBooks buildBooks(boolean fullChart)
	{
		InventoryBooks books = new InventoryBooks();
		long tick = level.getGameTime();
		InventoryScanner.Reading reading = lastReading;
		Map<String, Long> current = reading != null && (reading.kind == InventoryScanner.Kind.ITEMS
			|| reading.kind == InventoryScanner.Kind.BELT)
				? reading.counts
				: Map.of();

		// Rows: every key counted in the last scan, plus every key the bin card holds.
		List<String> keySet = new ArrayList<>(current.keySet());
		for (String key : ledger.keys())
		{
			if (!keySet.contains(key) && !"#other".equals(key))
			{
				keySet.add(key);
			}
		}
		keySet.sort((a, b) ->
		{
			int byCount = Long.compare(current.getOrDefault(b, 0L), current.getOrDefault(a, 0L));
			return byCount != 0 ? byCount : a.compareTo(b);
		});
		Map<String, BinCardLedger.Row> card = new HashMap<>();
		for (BinCardLedger.Row row : ledger.export())
		{
			card.put(row.key(), row);
		}
		for (String key : keySet)
		{
			if (books.rows.size() >= 64)
			{
				break;
			}
			StockFlow.Rate rate = flow.rate(key, tick);
			BinCardLedger.Row row = card.getOrDefault(key, new BinCardLedger.Row(key, 0, 0, 0, 0, 0, 0, 0, 0, false));
			books.rows.add(new InventoryBooks.Row(key, sample(key), current.getOrDefault(key, 0L),
				(float) rate.inPerMinute(), (float) rate.outPerMinute(), row));
		}
		BinCardLedger.Card total = ledger.total();
		books.total = new BinCardLedger.Row("", total.opening(), total.received(), total.issued(),
			total.todayIn(), total.todayOut(), total.yesterdayIn(), total.yesterdayOut(),
			total.yesterdayClose(), total.hasYesterday());
		books.today = BinCardLedger.dayOf(level.getDayTime());
		// With no open ledger, today is reported as the opening day.
		books.openedDay = ledger.isOpen() ? ledger.openedDay() : books.today;

		if (fullChart)
		{
			books.chartPresent = true; // a full sync always carries the history (possibly empty)
			books.chartLast = chart.lastPeriod();
			books.chartValues = chart.exportValues();
			books.chartStamps = chart.exportStamps();
			books.chartFlags = chart.exportFlags();
		}
		return books;
	}

	/**
	 * Closes the ledger on the current day, saves, and pushes the books to viewers at once rather
	 * than waiting for the 20-tick cadence.
	 */
	public void closeBooks()
	{
		if (level == null || level.isClientSide)
		{
			return;
		}
		ledger.close(BinCardLedger.dayOf(level.getDayTime()));
		setChanged();
		sendBooksToViewers(level.getGameTime(), false);
	}

	/**
	 * Every settings mutation must end here, so that it reaches both the next scan and the save.
	 */
	public void settingsChanged()
	{
		lastScanTick = Long.MIN_VALUE;
		setChanged();
	}

	public InventorySettings settings()
	{
		return settings;
	}

	/** Set the marks for a key; the ladder follows from the key ("container"/"energy" -> percent). */
	public void setMarks(String markKey, long low, long high)
	{
		MarkLadder ladder = unitOfKey(markKey);
		settings.setMarks(markKey, ladder, low, high);
		settingsChanged();
	}

	private MarkLadder unitOfKey(String markKey)
	{
		if ("container".equals(markKey))
		{
			return MarkLadder.PERCENT;
		}
		if ("belt".equals(markKey))
		{
			return MarkLadder.PER_MINUTE;
		}
		if ("energy".equals(markKey))
		{
			return MarkLadder.ENERGY_PERCENT;
		}
		return MarkLadder.ITEMS;
	}

	// RangeAttachment
	@Override
	public AntennaTier getAntennaTier()
	{
		return antennaTier;
	}

	/**
	 * Null means no antenna. An unchanged tier does nothing. A change rescans and also sends data,
	 * so clients see the new tier.
	 */
	@Override
	public void setAntennaTier(AntennaTier tier)
	{
		AntennaTier next = tier == null ? AntennaTier.NONE : tier;
		if (next == antennaTier)
		{
			return;
		}
		antennaTier = next;
		lastScanTick = Long.MIN_VALUE; // the reach verdict re-runs against the new tier
		setChanged();
		sendData();
	}

	// ----- display source accessors: summaries of the last reading -----

	/** Minecraft item id -> tracked item total from the last reading. */
	public LinkedHashMap<String, Integer> getItemCounts()
	{
		LinkedHashMap<String, Integer> out = new LinkedHashMap<>();
		InventoryScanner.Reading reading = lastReading;
		if (reading == null)
		{
			return out;
		}
		for (var entry : reading.counts.entrySet())
		{
			out.merge(ItemKeys.itemId(entry.getKey()),
				(int) Math.min(Integer.MAX_VALUE, entry.getValue()), (a, b) -> (int) Math.min(Integer.MAX_VALUE, (long) a + b));
		}
		return out;
	}

	/** Minecraft item id -> human display name (first sample wins). */
	public LinkedHashMap<String, String> getItemDisplayNames()
	{
		LinkedHashMap<String, String> out = new LinkedHashMap<>();
		InventoryScanner.Reading reading = lastReading;
		if (reading == null)
		{
			return out;
		}
		for (var entry : reading.samples.entrySet())
		{
			String id = ItemKeys.itemId(entry.getKey());
			if (!out.containsKey(id))
			{
				out.put(id, new ItemStack(entry.getValue().getItem()).getHoverName().getString());
			}
		}
		return out;
	}

	public long getTotalItemsSeen()
	{
		InventoryScanner.Reading reading = lastReading;
		return reading == null ? 0 : reading.totalItems;
	}

	public int getTrackedItemTypeCount()
	{
		return getItemCounts().size();
	}

	/** The name of what this detector reads, or "nothing". */
	public String getTrackingSummaryLabel()
	{
		InventoryScanner.Reading reading = lastReading;
		if (reading == null || !reading.readable())
		{
			return Component.translatable("create_stats.inventory_display.link.nothing").getString();
		}
		return reading.name.getString();
	}

	/** Status summary of the target: power, name, and for items the stock and slot usage. */
	public String getTargetStatusSummary()
	{
		if (!feConsumer.isPowered())
		{
			return Component.translatable("create_stats.inventory_display.link.no_power").getString();
		}
		InventoryScanner.Reading reading = lastReading;
		if (reading == null || !reading.readable())
		{
			return Component.translatable("create_stats.inventory_display.link.nothing").getString();
		}
		if (reading.kind == InventoryScanner.Kind.ITEMS)
		{
			int occupied = 0;
			for (ItemStack slot : reading.slots)
			{
				if (!slot.isEmpty())
				{
					occupied++;
				}
			}
			return Component.translatable(
				"create_stats.inventory_display.link.items", reading.name,
					FaceFormat.grouped(reading.totalItems),
					reading.slotCount > 54 ? Integer.toString(reading.counts.size()) : Integer.toString(occupied),
					Integer.toString(reading.slotCount)).getString();
		}
		return reading.name.getString();
	}

	// ----- client view -----

	@Nullable
	public InventoryFace serverFace()
	{
		return serverFace;
	}

	/**
	 * Client-side ticks only finish a face that read had to defer.
	 */
	private void clientTick()
	{
		// Apply a face that arrived before the level was available.
		if (pendingFaceBytes != null && level != null)
		{
			byte[] bytes = pendingFaceBytes;
			pendingFaceBytes = null;
			applyFace(InventoryFace.fromBytes(bytes, level.registryAccess()));
		}
	}

	/**
	 * A face with a lower positive seq than the current one is dropped, unless the gap is 1000 or
	 * more, in which case it is accepted as a new sequence. A seq of 0 is always accepted. A face
	 * carrying a chart point appends it as a value or a gap.
	 */
	public void applyFace(InventoryFace face)
	{
		if (clientFace != null && face.seq != 0 && clientFace.seq > face.seq && face.seq > 0)
		{
			if (clientFace.seq - face.seq < 1000)
			{
				return;
			}
		}
		clientFace = face;
		if (face.chartPeriod != Long.MIN_VALUE)
		{
			if (face.chartGap)
			{
				clientChart.recordGap(face.chartPeriod, face.chartStamp);
			}
			else
			{
				clientChart.record(face.chartPeriod, face.chartStamp, face.chartValue);
			}
		}
	}

	/** Store the books; a full chart snapshot replaces the client chart. */
	public void applyBooks(InventoryBooks books)
	{
		clientBooks = books;
		if (books.chartPresent)
		{
			clientChart.restore(books.chartLast, books.chartValues, books.chartStamps, books.chartFlags);
		}
	}

	@Nullable
	public InventoryFace clientFace()
	{
		return clientFace;
	}

	public ChartHistory clientChart()
	{
		return clientChart;
	}

	@Nullable
	public InventoryBooks clientBooks()
	{
		return clientBooks;
	}

	public FilteringBehaviour cup()
	{
		return cup;
	}

	// ----- persistence -----

	@Override
	protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket)
	{
		super.write(tag, registries, clientPacket);
		if (clientPacket)
		{
			tag.putString("Antenna", antennaTier.getSerializedName());
			if (serverFace != null && registries instanceof RegistryAccess access)
			{
				tag.putByteArray("Face", serverFace.toBytes(access));
			}
			else if (serverFace != null && level != null)
			{
				tag.putByteArray("Face", serverFace.toBytes(level.registryAccess()));
			}
			CompoundTag chartTag = new CompoundTag();
			chartTag.putLong("Last", chart.lastPeriod());
			chartTag.putIntArray("V", chart.exportValues());
			chartTag.putIntArray("S", chart.exportStamps());
			chartTag.putByteArray("F", chart.exportFlags());
			tag.put("Chart", chartTag);
			return;
		}
		feConsumer.save(tag);
		InventorySave.write(tag, settings, feeders, ledger, chart, antennaTier, penKey, stall.lastMovement());
		tag.putString("Store", storeIdentity);
	}

	@Override
	protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket)
	{
		super.read(tag, registries, clientPacket);
		if (clientPacket)
		{
			antennaTier = AntennaTier.byName(tag.getString("Antenna"));
			if (tag.contains("Chart"))
			{
				CompoundTag chartTag = tag.getCompound("Chart");
				clientChart.restore(chartTag.getLong("Last"), chartTag.getIntArray("V"),
					chartTag.getIntArray("S"), chartTag.getByteArray("F"));
			}
			if (tag.contains("Face"))
			{
				byte[] bytes = tag.getByteArray("Face");
				if (registries instanceof RegistryAccess access)
				{
					applyFace(InventoryFace.fromBytes(bytes, access));
				}
				else if (level != null)
				{
					applyFace(InventoryFace.fromBytes(bytes, level.registryAccess()));
				}
				else
				{
					pendingFaceBytes = bytes;
				}
			}
			return;
		}
		feConsumer.load(tag);
		InventorySave.Loaded loaded = InventorySave.read(tag);
		settings = loaded.settings;
		feeders = loaded.feeders;
		ledger = loaded.ledger;
		chart = loaded.chart;
		antennaTier = loaded.antenna;
		penKey = loaded.penKey;
		legacyLinkPos = loaded.legacyLinkPos;
		storeIdentity = tag.getString("Store");
		// The stall detector is restored only when a last movement was saved.
		if (loaded.stallLastMovement != Long.MIN_VALUE)
		{
			stall.restore(loaded.stallLastMovement);
		}
	}

	@Override
	public void invalidate()
	{
		super.invalidate();
		if (level != null && level.isClientSide)
		{
			ClientScreenAccess.cleanupProductionDetectorTexture(worldPosition);
		}
	}

	@Override
	protected AABB createRenderBoundingBox()
	{
		return new AABB(worldPosition).expandTowards(0, 2, 0).inflate(0.25);
	}

}
