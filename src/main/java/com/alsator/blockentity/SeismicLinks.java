/*
 * Keeps the set of survey rigs linked to one display panel and turns what they heard into a
 * seismic scene and a set of panel channels. On the server, rigs report in through heartbeat, and
 * serverTick then drives everything else in order: it prunes dead links, reads rig states, picks
 * up finished background work, and starts a scene build or a channel count when the stamp or the
 * timers call for it. It also publishes the channels. Builds and counts run on one shared worker
 * thread from copies taken on the tick, and their results are only taken back on the tick in
 * collect, so the fields are only touched from the tick thread. The client half keeps the last
 * scene it received and asks again through requestIfNeeded when the stamp saved with the panel
 * differs. save and load carry the links, numbers and worked entries, and a full save also carries
 * the build stamp and rig states.
 */
package com.alsator.blockentity;

import com.alsator.CreateStats;
import com.alsator.data.MetricType;
import com.alsator.network.SeismicPanelPacket;
import com.alsator.network.SeismicScenePacket;
import com.alsator.seismic.SeismicCatalog;
import com.alsator.seismic.SeismicCharge;
import com.alsator.seismic.archive.ArchiveBlow;
import com.alsator.seismic.archive.SceneBuilder;
import com.alsator.seismic.archive.SceneCodec;
import com.alsator.seismic.archive.SeismicArchive;
import com.alsator.seismic.archive.SeismicArchiveData;
import com.alsator.seismic.archive.SurveyChannels;
import com.alsator.seismic.archive.SurveyFinds;
import com.alsator.seismic.archive.SurveyScene;
import com.alsator.statsmk3.Mk3PanelBlockEntity;
import com.alsator.statsmk3.Mk3Settings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * the survey scanners this panel is linked to, and the seismic scene built from what they heard.
 */
public final class SeismicLinks {
	/** the source type the survey channels are published under */
	public static final String SOURCE_TYPE = "Seismic Survey";
	/** after this long without a heartbeat a link is dropped */
	public static final long HEARTBEAT_TIMEOUT = 200; // 10s
	/** how long a link lasts once its loaded position no longer holds a rig */
	public static final long REMOVED_DELAY = 40; // 2s
	/** the most rigs a panel keeps track of. past this the oldest unlinked one goes */
	public static final int MAX_KNOWN = 32;
	/** a watcher that hasn't asked again within this long is dropped */
	static final long WATCH_TICKS = 600; // 30s
	/** the shortest gap between two scene builds */
	static final long BUILD_GAP = 20; // 1s
	/** how often the channels are published, and recounted while the newest blow is fresh */
	static final long CHANNEL_TICKS = 20; // 1s
	/** the recount cadence once the newest blow is no longer fresh */
	static final long WARM_TICKS = 400; // 20s
	/** how often the linked rigs' states are read */
	static final long RIG_TICKS = 10; // 0.5s
	/** how long past the fresh window a blow still keeps the channels being recounted */
	public static final long NEW_TICKS = 12000; // 10 minutes
	/** the shortest gap between a client's scene requests while it is behind */
	static final long REQUEST_GAP = 40; // 2s
	/** a client asks for the face's scene */
	public static final int OP_REQUEST = 0;
	/** forget a rig, with its link, state and number */
	public static final int OP_FORGET = 1;
	/** only count blows from now on */
	public static final int OP_CLEAR = 2;
	/** count all blows again */
	public static final int OP_UNCLEAR = 3;
	/** a client asks for the full scene */
	public static final int OP_REQUEST_PAGE = 4;
	/** mark an entry as worked */
	public static final int OP_WORK = 5;
	/** unmark a worked entry */
	public static final int OP_UNWORK = 6;

	/** past this many worked entries the oldest one is dropped */
	static final int MAX_WORKED = 256;

	/**
	 * one thread is shared by every panel, so builds and counts from all panels queue behind one
	 * another; as a daemon it never holds the process open on shutdown
	 */
	private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "Create Stats seismic scenes");
		thread.setDaemon(true);
		// slightly below normal, so the builds don't compete with the server thread
		thread.setPriority(Thread.NORM_PRIORITY - 1);
		return thread;
	});

	/**
	 * the last thing read off a rig.
	 *
	 * {@code coupled} is as reported by {@link SeismicScannerBE}.
	 */
	public record RigState(int state, int chargePct, int radius, String target, boolean coupled) {}

	/**
	 * the owning panel, used for its position, its face settings, publishing channels and flagging
	 * that this data changed
	 */
	private final StatsDisplayPanelBE panel;

	/** the linked rigs, and when each was last heard from */
	private final Map<BlockPos, Long> linked = new LinkedHashMap<>();
	/** every rig that has reported in since it was last forgotten, linked or not, oldest first */
	private final LinkedHashSet<Long> known = new LinkedHashSet<>();

	/** the {@code #N} each known rig was given, in the order they first reported in */
	private final Map<Long, Integer> numbers = new HashMap<>();
	/**
	 * numbers only ever grow, so a rig that was forgotten or trimmed and reports in again gets a
	 * new number rather than its old one
	 */
	private int nextNumber = 1;
	/** {@link #OP_CLEAR}'s answer. a tick count, and only blows at or after it count */
	private long since = Long.MIN_VALUE;

	/** what each rig was last read as doing */
	private final Map<Long, RigState> rigStates = new LinkedHashMap<>();

	/**
	 * the worked entries and when they were marked. a LinkedHashMap because it's read back
	 * in order and trimmed from the front; re-marking an entry moves it to the end.
	 */
	private final LinkedHashMap<Long, Long> worked = new LinkedHashMap<>();

	/** players who asked for this panel's scene lately */
	private final Map<UUID, Watch> watchers = new HashMap<>();
	/** when a watcher last asked, and whether it asked for the full page */
	private record Watch(long tick, boolean page) {}

	/** the stamp of the last finished build */
	private long builtStamp = Long.MIN_VALUE;
	/**
	 * the tick the last build was started at, which BUILD_GAP is measured from
	 */
	private long lastBuild = Long.MIN_VALUE;
	/** a build still running on {@link #WORKER} */
	private Future<Built> building;
	/**
	 * the encoded full scene from the last successful build. null before the first build and after
	 * one that failed
	 */
	private byte[] sceneBytes;
	/** the face's filtered copy of the scene. null when the face isn't showing a survey */
	private byte[] faceBytes;
	private long faceSpec;

	/**
	 * one finished build: the stamp it was built for, the scene, and its two encodings. face is
	 * null when the face wasn't showing a survey
	 */
	private record Built(long stamp, SurveyScene scene, byte[] full, byte[] face) {}

	/** the channel figures, counted on {@link #WORKER} rather than on the tick */
	private Future<Map<String, SurveyChannels.Figures>> counting;
	/**
	 * the stamp and tick the last count was started at. the figures are the last finished count,
	 * and stay empty until one finishes
	 */
	private long countedStamp = Long.MIN_VALUE;
	private long lastCount = Long.MIN_VALUE;
	private Map<String, SurveyChannels.Figures> figures = Map.of();
	/** how many blows the last count ran over */
	private int blowCount;
	/** the newest of them, which "since the last blow" is measured from */
	private long newestBlow = Long.MIN_VALUE;

	/** when the channels were last published */
	private long lastChannels = Long.MIN_VALUE;

	/** when the rigs' states were last read onto {@link #rigStates} */
	private long lastRigRead = Long.MIN_VALUE;

	// ---- the renderer's half

	/** the scene the renderer draws, and the stamp of it once one has been received */
	private SurveyScene scene = SurveyScene.EMPTY;
	/**
	 * Long.MIN_VALUE stands for nothing received yet, which received() and behind() rely on
	 */
	private long sceneStamp = Long.MIN_VALUE;
	/** whether the scene above is the full one, or the face's copy */
	private boolean sceneFull;
	/** the stamp the server last saved into the panel's data */
	private long wireStamp = Long.MIN_VALUE;
	/** when the last request went out */
	private long lastRequest = Long.MIN_VALUE;

	SeismicLinks(StatsDisplayPanelBE panel) {
		this.panel = panel;
	}

	/**
	 * the scanner at a position, or right below it. null when there's none loaded.
	 */
	public static SeismicScannerBE rigAt(Level level, BlockPos pos) {
		// the isLoaded checks keep the lookup from touching unloaded chunks
		if (level == null || pos == null || !level.isLoaded(pos)) return null;

		if (level.getBlockEntity(pos) instanceof SeismicScannerBE be) return be;

		// a position one above a scanner also resolves to it
		BlockPos below = pos.below();
		return level.isLoaded(below) && level.getBlockEntity(below) instanceof SeismicScannerBE scanner ? scanner : null;
	}

	// ---- linking ----

	/** a rig reporting in. a new one is linked, made known and given a number */
	public void heartbeat(BlockPos pos, long beat) {
		// the key is made immutable so a mutable position passed in can't later change the map key
		BlockPos key = pos.immutable();
		boolean news = !linked.containsKey(key);
		linked.put(key, beat);

		long id = key.asLong();
		// a rig already linked and known only has its beat refreshed, without flagging a change.
		// otherwise it is moved to the newest end of known, and keeps its number if it still has
		// one
		if (news || !known.contains(id)) {
			known.remove(id);
			known.add(id);
			if (!numbers.containsKey(id)) numbers.put(id, nextNumber++);
			trimKnown();
			panel.markSeismicLinksChanged();
		}
	}

	/** drops the link at a position, or right below it. false when there was none */
	public boolean remove(BlockPos pos) {
		// the exact position is tried first, then the one below it, matching rigAt
		BlockPos id = linked.containsKey(pos) ? pos : (linked.containsKey(pos.below()) ? pos.below() : null);
		if (id == null) return false;

		linked.remove(id);
		panel.markSeismicLinksChanged();
		return true;
	}

	/**
	 * past {@link #MAX_KNOWN} the oldest UNLINKED rig goes. a linked one never does.
	 */
	private void trimKnown() {
		// walks from the oldest and skips linked rigs, so when every known rig is linked the set
		// can stay above MAX_KNOWN
		Iterator<Long> it = known.iterator();
		while (known.size() > MAX_KNOWN && it.hasNext()) {
			long rig = it.next();
			if (!linked.containsKey(BlockPos.of(rig))) {
				it.remove();
				rigStates.remove(rig);
				numbers.remove(rig);
			}
		}
	}

	public boolean hasRigs() { return !known.isEmpty(); }
	public boolean hasLinks() { return !linked.isEmpty(); }
	/**
	 * a copy, oldest first, so callers can't change the set
	 */
	public List<Long> knownRigs() { return List.copyOf(known); }
	public boolean isLinked(long rig) { return linked.containsKey(BlockPos.of(rig)); }

	/** the floor blows are counted from. {@link Long#MIN_VALUE} is "all of them" */
	public long since() { return since; }

	/**
	 * what each rig was last read as doing. a linked rig that hasn't been read yet has no
	 * entry here.
	 */
	public Map<Long, RigState> rigStates() { return Collections.unmodifiableMap(rigStates); }

	/** the worked entries and when they were marked, newest last */
	public Map<Long, Long> worked() { return Collections.unmodifiableMap(worked); }

	/**
	 * the {@code #N} every known rig has been given.
	 */
	public Map<Long, Integer> rigNumbers() { return Collections.unmodifiableMap(numbers); }

	// ---- travelling ----

	public void serverTick(ServerLevel level, long time) {
		// with no rigs at all nothing is pruned, built, counted or published
		if (known.isEmpty() && linked.isEmpty()) return;

		// a link dies when its heartbeat stops, or sooner once its loaded position no longer holds a rig
		boolean count = false;
		Iterator<Map.Entry<BlockPos, Long>> it = linked.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<BlockPos, Long> rig = it.next();
			long silence = time - rig.getValue();
			// gone is only judged where the chunk is loaded. an unloaded rig is dropped only by
			// the heartbeat timeout. e.g. beat 1000: gone at 1041 drops it (41 > 40), otherwise it
			// lasts until 1201
			boolean gone = level.isLoaded(rig.getKey())
				&& !(level.getBlockEntity(rig.getKey()) instanceof SeismicScannerBE);
			// a negative silence means the beat is later than now, as when the game time went
			// backwards, and the link is dropped as well
			if (silence > HEARTBEAT_TIMEOUT || (gone && silence > REMOVED_DELAY) || silence < 0) {
				it.remove();
				rigStates.remove(rig.getKey().asLong());
				count = true;
			}
		}

		// the usual throttle here: run the first time, once the gap has passed, or when the clock
		// went backwards. e.g. last read at 100 reads again at 110
		if (lastRigRead == Long.MIN_VALUE || time - lastRigRead >= RIG_TICKS || time < lastRigRead) {
			lastRigRead = time;
			// or'd in so a removal above still flags the change
			count |= readRigs(level);
		}
		if (count) panel.markSeismicLinksChanged();

		SeismicArchiveData data = SeismicArchiveData.get(level);
		SeismicArchive archive = data.archive();
		// resolve stale entries before the scene is read from the same archive
		archive.closeStale(time);
		data.touched();
		collect(level, time);

		// the face's settings are folded into the stamp, so changing them rebuilds the scene
		long faceSpec = faceSpec();
		// a faceSpec of 0 leaves the archive stamp unchanged
		long stamp = stamp(archive) ^ faceSpec;

		// a scene is only built while somebody is watching
		watchers.values().removeIf(w -> time - w.tick() > WATCH_TICKS || w.tick() > time);

		// only one build runs at a time, and BUILD_GAP caps builds at one a second even when the
		// stamp keeps changing
		if (!watchers.isEmpty() && stamp != builtStamp && building == null
			&& (lastBuild == Long.MIN_VALUE || time - lastBuild >= BUILD_GAP || time < lastBuild)) {
			startBuild(archive, time, stamp, faceSpec);
		}

		// a count still running blocks a new one, whatever the stamp
		if (counting == null && !known.isEmpty() && countDue(archive, time, stamp)) {
			startCount(archive, time, stamp);
		}

		// publishing runs on its own timer from the last finished figures, even while a count is
		// still running
		if (!known.isEmpty() && (lastChannels == Long.MIN_VALUE || time - lastChannels >= CHANNEL_TICKS || time < lastChannels)) {
			lastChannels = time;
			publish(time);
		}
	}

	/** everything that could make the scene different, folded into an FNV-1a style stamp */
	long stamp(SeismicArchive archive) {
		// the FNV-1a 64-bit offset basis and prime. the fold depends on order, so a rig moving to
		// the newest end of known changes the stamp
		long stamp = 0xcbf29ce484222325L;
		for (long rig : known) {
			stamp = (stamp ^ rig) * 1099511628211L;
			stamp = (stamp ^ archive.revisionOf(rig)) * 1099511628211L;
			// 1 or 2 for linked or not, so linking or unlinking a rig changes the stamp
			stamp = (stamp ^ (linked.containsKey(BlockPos.of(rig)) ? 1L : 2L)) * 1099511628211L;
		}
		stamp = (stamp ^ since) * 1099511628211L;
		// Long.MIN_VALUE is reserved for builtStamp's "nothing built", so a stamp that lands on it
		// is moved to 0
		return stamp == Long.MIN_VALUE ? 0 : stamp;
	}

	/**
	 * a stamp for what the face shows: its mode, its hide list and its pin. 0 when it isn't
	 * showing a survey.
	 */
	private long faceSpec() {
		// only an Mk3 panel has face settings. any other panel always gets 0
		Mk3Settings s = panel instanceof Mk3PanelBlockEntity mk3 ? mk3.mk3Settings() : null;
		if (s == null || !s.faceMode.isSurvey()) return 0;

		long spec = 0x9E3779B97F4A7C15L ^ s.faceMode.ordinal();
		spec = 31 * spec + s.survey.hidden.hashCode();
		spec = 31 * spec + Long.hashCode(s.survey.pin);
		// 0 is reserved for "not showing a survey", so a real spec that comes out as 0 is moved to
		// 1
		return spec == 0 ? 1 : spec;
	}

	/**
	 * the code faceView takes for each survey mode. any other survey mode passes 0
	 */
	private static int faceWhat(Mk3Settings.FaceMode mode) {
		return switch (mode) {
			case SURVEY_FINDS -> 1;
			case SURVEY_ECHO -> 2;
			default -> 0;
		};
	}

	private void startBuild(SeismicArchive archive, long time, long stamp, long faceSpec) {
		// the blows, rig lists and settings are read here on the tick. the worker only sees these
		// copies
		List<ArchiveBlow> blows = archive.snapshot(known, since);
		List<Long> rigs = List.copyOf(known);
		// a local list of packed positions that shadows the field
		List<Long> linked = new ArrayList<>();
		for (BlockPos rig : this.linked.keySet()) linked.add(rig.asLong());

		// everything the worker needs is copied out here, so it never reads the panel
		BlockPos panelPos = panel.getBlockPos();
		long since = this.since;

		Mk3Settings s = panel instanceof Mk3PanelBlockEntity mk3 ? mk3.mk3Settings() : null;
		boolean showing = faceSpec != 0 && s != null;
		int what = showing ? faceWhat(s.faceMode) : 0;
		Set<String> hidden = showing ? hiddenOf(s.survey.hidden) : Set.of();
		// Long.MIN_VALUE as the pin when the face isn't showing
		long pin = showing ? s.survey.pin : Long.MIN_VALUE;

		// lastBuild is set when the build is submitted, not when it finishes
		lastBuild = time;
		building = WORKER.submit(() -> {
			SurveyScene full = SceneBuilder.build(blows, rigs, linked, since,
				panelPos.getX(), panelPos.getY(), panelPos.getZ(), 20000, time, stamp);
			byte[] fullBytes = SceneCodec.encode(full);
			// the face's copy is filtered here, once per build
			byte[] faceBytes = showing
				? SceneCodec.encode(full.faceView(what, hidden, pin, panelPos.getX() + 0.5, panelPos.getZ() + 0.5))
				: null;
			return new Built(stamp, full, fullBytes, faceBytes);
		});
	}

	/**
	 * splits a comma list, trims each name and skips blanks. e.g. " iron, ,gold" gives {iron,
	 * gold}, and null gives an empty set
	 */
	private static Set<String> hiddenOf(String hidden) {
		Set<String> out = new HashSet<>();
		if (hidden != null) for (String finding : hidden.split(",")) {
			if (!finding.isBlank()) out.add(finding.trim());
		}
		return out;
	}

	// ---- counting ----

	/**
	 * recount when the stamp changed, or on a slowing cadence while the newest blow is recent.
	 */
	private boolean countDue(SeismicArchive archive, long time, long stamp) {
		// a changed stamp recounts at most once per CHANNEL_TICKS
		if (stamp != countedStamp) {
			return lastCount == Long.MIN_VALUE || time - lastCount >= CHANNEL_TICKS || time < lastCount;
		}
		long gap;
		// with no blows there is no timed recount. e.g. newest at 1000: at 1200 it recounts every
		// 20 ticks, at 5000 every 400, and at 14000 only when the stamp changes
		if (newestBlow == Long.MIN_VALUE) gap = -1;
		else if (time - newestBlow <= 300) gap = CHANNEL_TICKS;
		else if (time - newestBlow <= 300 + NEW_TICKS) gap = WARM_TICKS;
		else gap = -1;
		return gap > 0 && (time - lastCount >= gap || time < lastCount);
	}

	private void startCount(SeismicArchive archive, long time, long stamp) {
		List<ArchiveBlow> blows = archive.snapshot(known, since);
		BlockPos panelPos = panel.getBlockPos();
		// the stamp, the blow count and the newest blow are taken at submit time, so the blow
		// channels run ahead of the figures until the count finishes
		this.lastCount = time;
		this.countedStamp = stamp;
		this.blowCount = blows.size();

		long newest = Long.MIN_VALUE;
		// stays Long.MIN_VALUE when there are no blows, which hides "since the last blow"
		for (ArchiveBlow blow : blows) newest = Math.max(newest, blow.at);
		this.newestBlow = newest;

		counting = WORKER.submit(() -> SurveyChannels.compute(blows,
			panelPos.getX() + 0.5, panelPos.getZ() + 0.5, time));
	}

	/**
	 * takes in any finished build and sends it to the watchers, and any finished count.
	 */
	private void collect(ServerLevel level, long time) {
		// isDone is polled so get never blocks the tick
		if (building != null && building.isDone()) {
			Future<Built> job = building;
			// cleared before get, so a failed build doesn't block later ones. builtStamp is left
			// as it was, so the stamp still differs and a rebuild follows after BUILD_GAP
			building = null;
			try {
				Built built = job.get();
				builtStamp = built.stamp();
				sceneBytes = built.full();
				faceBytes = built.face();
				// flagged because a full save carries builtStamp, which is what clients compare
				// against
				panel.markSeismicLinksChanged();
				sendAll(level, time);
			} catch (Exception e) {
				CreateStats.LOGGER.warn("[Seismic] building a panel's scene failed at {}: {}", panel.getBlockPos(), e.toString());
				sceneBytes = null;
				faceBytes = null;
			}
		}

		if (counting != null && counting.isDone()) {
			Future<Map<String, SurveyChannels.Figures>> job = counting;
			counting = null;
			try {
				// a failed count keeps the old figures, but countedStamp was already moved when
				// the count started, so the same stamp is only recounted on the timed cadence
				figures = job.get();
			} catch (Exception e) {
				// the previous figures stay
				CreateStats.LOGGER.debug("[Seismic] a panel's channel pass failed: {}", e.toString());
			}
		}
	}

	private void sendAll(ServerLevel level, long time) {
		BlockPos pos = panel.getBlockPos();
		for (Map.Entry<UUID, Watch> e : watchers.entrySet()) {
			ServerPlayer player = level.getServer().getPlayerList().getPlayer(e.getKey());
			// only online players in this same level are sent the scene, each in the form it last
			// asked for
			if (player != null && player.serverLevel() == level) send(player, e.getValue().page());
		}
	}

	/**
	 * a player asking for the scene. it's recorded as a watcher, and sent the scene when its
	 * stamp is out of date or it newly wants the full page.
	 */
	public void onRequest(ServerPlayer player, long knownStamp, boolean wantPage) {
		// only acted on where the player is in a server level
		if (!(player.level() instanceof ServerLevel level)) return;

		// the full page is only for somebody in range of the panel
		if (wantPage && !panel.isPlayerInInteractionRange(player)) return;

		// a face that isn't showing a survey has nothing to ask for
		if (!wantPage && faceSpec() == 0) return;

		long time = level.getGameTime();
		// the watch is recorded before any early return, so a player who asks before the first
		// build still keeps builds going and is sent the scene by sendAll
		Watch was = watchers.put(player.getUUID(), new Watch(time, wantPage));

		// nothing has been built yet
		if (sceneBytes == null && faceBytes == null) return;
		// a finished build never carries Long.MIN_VALUE, so a client that offers it is always
		// answered. an up-to-date client is still answered when it newly asks for the page
		if (knownStamp == builtStamp
			&& (!wantPage || (was != null && was.page()))) return;

		send(player, wantPage);
	}

	private void send(ServerPlayer player, boolean wantPage) {
		BlockPos pos = panel.getBlockPos();
		// the full scene only goes to a player in range; otherwise the face's copy
		if (wantPage && sceneBytes != null && panel.isPlayerInInteractionRange(player)) {
			PacketDistributor.sendToPlayer(player, new SeismicScenePacket(pos, builtStamp, true, sceneBytes));
		} else if (faceBytes != null) {
			PacketDistributor.sendToPlayer(player, new SeismicScenePacket(pos, builtStamp, false, faceBytes));
		}
	}

	/**
	 * request ops fall to default here and do nothing
	 */
	public void command(ServerLevel level, int op, long rig) {
		switch (op) {
			case OP_FORGET -> {
				// only a known rig is forgotten. if it reports in again it is linked afresh under
				// a new number
				if (known.remove(rig)) {
					linked.remove(BlockPos.of(rig));
					rigStates.remove(rig);
					numbers.remove(rig);
					panel.markSeismicLinksChanged();
				}
			}
			case OP_CLEAR -> {
				// moving the floor changes the stamp, so the scene is rebuilt and the channels
				// recounted
				since = level.getGameTime();
				panel.markSeismicLinksChanged();
			}
			case OP_UNCLEAR -> {
				since = Long.MIN_VALUE;
				panel.markSeismicLinksChanged();
			}
			case OP_WORK -> {
				// remove-then-put moves the entry to the end
				worked.remove(rig);
				worked.put(rig, level.getGameTime());
				while (worked.size() > MAX_WORKED) worked.remove(worked.keySet().iterator().next());
				panel.markSeismicLinksChanged();
			}
			case OP_UNWORK -> {
				// only flags a change when the entry was there
				if (worked.remove(rig) != null) panel.markSeismicLinksChanged();
			}
			default -> {}
		}
	}

	/**
	 * reads what every loaded linked rig is doing out of its block entity. true when any state changed.
	 */
	private boolean readRigs(Level level) {
		boolean changed = false;
		for (BlockPos pos : linked.keySet()) {
			// an unloaded rig is skipped and keeps its last state
			SeismicScannerBE be = level.isLoaded(pos)
				&& level.getBlockEntity(pos) instanceof SeismicScannerBE scanner ? scanner : null;
			if (be == null) continue;

			int full = SeismicCharge.burstFor(be.radius());
			// e.g. stored 740 of a full 1000 gives 74, which steps down to 70. anything above full
			// is clamped to 100, and a full of zero or less reads as 0
			int pct = full <= 0 ? 0 : (int)Math.min(100, Math.round(100.0 * be.stored() / full));
			// the charge moves in steps of 5%
			RigState next = new RigState(be.state().ordinal(), pct / 5 * 5, be.radius(), be.target(), be.coupled());
			// put hands back the previous state, and a rig with none counts as a change
			if (!next.equals(rigStates.put(pos.asLong(), next))) changed = true;
		}
		return changed;
	}

	/** publishes the last counted figures as the panel's channels */
	private void publish(long time) {
		for (SurveyChannels.Figures f : figures.values()) {
			String key = channelId(f.target());
			String finds = SurveyFinds.station(f.target());

			// NaN means nothing was found, and the two nearest channels aren't published then
			if (!Double.isNaN(f.nearest())) {
				String what = SurveyFinds.noun(f.target(), f.nearestKind());
				put(key + "_nearest", "Nearest " + what + " along the ground (m)", Math.round(f.nearest()));
				put(key + "_y", "Nearest " + what + ", Y", f.nearestY());
			}
			put(key + "_blocks", finds + " blocks known", f.blocks());
			put(key + "_new", finds + " blocks heard (10 min)", f.fresh());
			put(key + "_heard", finds + " blocks heard (5 s)", f.heard());
		}
		put("seismic_blows", "Seismic blows", blowCount);
		if (newestBlow != Long.MIN_VALUE) {
			// ticks to seconds at 20 a second, and never below 0
			put("seismic_since_blow", "Since the last blow (s)", Math.max(0, time - newestBlow) / 20);
		}
	}

	/**
	 * the channel key a target's figures are published under.
	 */
	public static String channelId(String target) {
		// the two special targets have fixed keys. any other target uses its ore path, with
		// slashes turned to underscores and lowercased
		if ("create_stats:voids".equals(target)) return "seismic_voids";
		if ("create_stats:liquids".equals(target)) return "seismic_liquids";
		return "seismic_" + SeismicCatalog.orePath(target).replace('/', '_').toLowerCase(Locale.ROOT);
	}

	private void put(String key, String label, double value) {
		// every value goes out as a float under the survey source type
		panel.onAutoData(panel.getBlockPos(), SOURCE_TYPE, key, label, (float)value, MetricType.GENERIC);
	}

	// ---- persistence ----

	/**
	 * writes the links, known rigs, numbers and worked entries. {@code full} adds the build
	 * stamp and the rigs' states.
	 */
	public void save(CompoundTag tag, boolean full) {
		CompoundTag data = new CompoundTag();

		ListTag linked = new ListTag();
		for (Map.Entry<BlockPos, Long> rig : this.linked.entrySet()) {
			CompoundTag entry = new CompoundTag();
			entry.putLong("Pos", rig.getKey().asLong());
			entry.putLong("Beat", rig.getValue());
			linked.add(entry);
		}
		data.put("Linked", linked);

		// written oldest first. Numbers runs alongside Known, with 0 for a rig that has no number
		long[] known = this.known.stream().mapToLong(Long::longValue).toArray();
		data.put("Known", new LongArrayTag(known));
		int[] numbers = new int[known.length];
		for (int i = 0; i < known.length; i++) numbers[i] = this.numbers.getOrDefault(known[i], 0);
		data.put("Numbers", new IntArrayTag(numbers));
		data.putInt("NextNumber", nextNumber);
		data.putLong("Since", since);

		// key and time interleaved
		long[] worked = new long[this.worked.size() * 2];
		int w = 0;
		for (Map.Entry<Long, Long> e : this.worked.entrySet()) {
			worked[w++] = e.getKey();
			worked[w++] = e.getValue();
		}
		data.put("Worked", new LongArrayTag(worked));

		if (full) {
			data.putLong("Stamp", builtStamp);
			ListTag rigs = new ListTag();
			for (Map.Entry<Long, RigState> e : rigStates.entrySet()) {
				CompoundTag rig = new CompoundTag();
				rig.putLong("Pos", e.getKey());
				rig.putInt("State", e.getValue().state());
				rig.putInt("Charge", e.getValue().chargePct());
				rig.putInt("Radius", e.getValue().radius());
				rig.putString("Target", e.getValue().target());
				rig.putBoolean("Coupled", e.getValue().coupled());
				rigs.add(rig);
			}
			data.put("Rigs", rigs);
		}
		tag.put("SeismicLinks", data);
	}

	public void load(CompoundTag tag, boolean full) {
		// with no saved data a full load clears the links and the scene. worked and since are
		// kept, and a partial load changes nothing
		if (!tag.contains("SeismicLinks", Tag.TAG_COMPOUND)) {
			if (full) {
				linked.clear();
				known.clear();
				numbers.clear();
				rigStates.clear();
				scene = SurveyScene.EMPTY;
				sceneStamp = Long.MIN_VALUE;
				wireStamp = Long.MIN_VALUE;
				sceneFull = false;
			}
			return;
		}

		CompoundTag data = tag.getCompound("SeismicLinks");

		// a link saved without a beat keeps the one it had
		Map<BlockPos, Long> previous = new LinkedHashMap<>(linked);
		linked.clear();
		ListTag linked = data.getList("Linked", Tag.TAG_COMPOUND);
		// at most MAX_KNOWN links are read
		for (int i = 0; i < linked.size() && i < MAX_KNOWN; i++) {
			CompoundTag entry = linked.getCompound(i);
			BlockPos pos = BlockPos.of(entry.getLong("Pos"));
			this.linked.put(pos, entry.contains("Beat") ? entry.getLong("Beat") : previous.getOrDefault(pos, 0L));
		}

		this.known.clear();
		numbers.clear();
		long[] known = data.getLongArray("Known");
		int[] saved = data.getIntArray("Numbers");
		int top = 0;
		for (int i = 0; i < known.length && this.known.size() < MAX_KNOWN; i++) {
			this.known.add(known[i]);
			// a missing or zero number falls back to the rig's position in the list
			int number = i < saved.length && saved[i] > 0 ? saved[i] : i + 1;
			numbers.put(known[i], number);
			top = Math.max(top, number);
		}
		// the next number is at least one past the highest loaded one, so no two rigs share a
		// number. e.g. numbers 3 and 7 with NextNumber 5 give 8
		nextNumber = Math.max(top + 1, data.contains("NextNumber") ? data.getInt("NextNumber") : 1);
		since = data.contains("Since") ? data.getLong("Since") : Long.MIN_VALUE;

		worked.clear();
		long[] worked = data.getLongArray("Worked");
		// read in key and time pairs. a trailing odd value is ignored
		for (int i = 0; i + 1 < worked.length && this.worked.size() < MAX_WORKED; i += 2) {
			this.worked.put(worked[i], worked[i + 1]);
		}

		if (full) {
			// only a full load brings the server's stamp, which behind() compares to the received
			// scene
			wireStamp = data.contains("Stamp") ? data.getLong("Stamp") : Long.MIN_VALUE;

			rigStates.clear();
			ListTag rigs = data.getList("Rigs", Tag.TAG_COMPOUND);
			for (int i = 0; i < rigs.size() && i < MAX_KNOWN; i++) {
				CompoundTag rig = rigs.getCompound(i);
				String target = rig.getString("Target");
				// the charge is clamped to 0..100, and a target longer than 128 chars is stored as
				// an empty string
				rigStates.put(rig.getLong("Pos"), new RigState(rig.getInt("State"),
					Math.max(0, Math.min(100, rig.getInt("Charge"))), rig.getInt("Radius"),
					target.length() > 128 ? "" : target, rig.getBoolean("Coupled")));
			}

			// no rigs, nothing to draw
			if (this.known.isEmpty()) {
				scene = SurveyScene.EMPTY;
				sceneStamp = Long.MIN_VALUE;
				sceneFull = false;
			}
		}
	}

	// ---- client side ----

	/** the scene the renderer draws. {@link SurveyScene#EMPTY} until one has been received, never null */
	public SurveyScene scene() { return scene; }

	/** whether a scene has been received at all */
	public boolean received() { return sceneStamp != Long.MIN_VALUE; }

	/**
	 * whether the server's stamp differs from the scene received.
	 */
	public boolean behind() { return wireStamp != sceneStamp; }

	/**
	 * asks for the face's copy
	 */
	public void requestIfNeeded(long gameTime) {
		requestIfNeeded(gameTime, false);
	}

	/**
	 * asks the server for the scene. {@code full} asks for the full scene rather than the face's copy.
	 */
	public void requestIfNeeded(long gameTime, boolean full) {
		// a client that knows of no rigs never asks
		if (known.isEmpty()) return;

		// asking sooner while behind or missing the full scene
		boolean need = behind() || (full && !sceneFull);
		long since = gameTime - lastRequest;
		// e.g. last asked at 100 and behind: nothing at 130, a request at 140. when not behind it
		// repeats every 200 ticks, which keeps the watch inside WATCH_TICKS. a negative gap, from
		// the clock going backwards, asks at once
		if (lastRequest != Long.MIN_VALUE && since >= 0 && since < (need ? REQUEST_GAP : 200)) return;

		lastRequest = gameTime;
		PacketDistributor.sendToServer(new SeismicPanelPacket(panel.getBlockPos(), full ? OP_REQUEST_PAGE : OP_REQUEST,
			// without the full scene yet, no stamp is offered so the server always answers
			full && !sceneFull ? Long.MIN_VALUE : sceneStamp));
	}

	public void acceptScene(long stamp, boolean full, byte[] bytes) {
		try {
			// a scene that fails to decode is dropped, and the previous scene and stamps stay
			scene = SceneCodec.decode(bytes);
			sceneStamp = stamp;
			sceneFull = full;
			// without a saved stamp, the first scene received sets it, so behind() reads false
			if (wireStamp == Long.MIN_VALUE) wireStamp = stamp;
		} catch (IOException e) {
			CreateStats.LOGGER.debug("[Seismic] dropped a scene packet: {}", e.getMessage());
		}
	}
}
