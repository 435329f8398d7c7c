/*
 * Runs a suction block on the server each tick. It joins or rebuilds its FE wire network, then
 * picks one working State from the button, redstone, panel suppression, catch space and stored
 * energy, and only while running spends fan energy and pulls items and orbs toward the mouth.
 * Caught items go into the nine slot catch and orb points into the condenser, whose ready nuggets
 * then move into the catch. Every AIRLOCK_PERIOD ticks part of one slot is pushed into the
 * inventory below. State, draw, discharge time and catch counts reach clients at most every four ticks, where
 * clientTick eases animation values and starts the air stream and sound.
 */
package com.alsator.blockentity;

import com.alsator.block.VacuumValueBox;
import com.alsator.client.VacuumAirStream;
import com.alsator.client.VacuumSoundInstance;
import com.alsator.power.FeGoggle;
import com.alsator.power.FeGridMember;
import com.alsator.power.FeLock;
import com.alsator.power.FeManagedLoad;
import com.alsator.power.FeManagedState;
import com.alsator.power.FePriority;
import com.alsator.power.FeWireNetwork;
import com.alsator.registry.ModBlockEntities;
import com.alsator.vacuum.SuctionEngine;
import com.alsator.vacuum.SuctionReach;
import com.alsator.vacuum.VacuumCatch;
import com.alsator.vacuum.VacuumDraw;
import com.alsator.vacuum.VacuumFrame;
import com.alsator.vacuum.VacuumNet;
import com.alsator.vacuum.VacuumSoundHost;
import com.alsator.vacuum.XpCondenser;
import com.simibubi.create.AllItems;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.content.logistics.filter.FilterItem;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

import org.jetbrains.annotations.Nullable;

/**
 * The collector. Pulls loose items and experience orbs into its mouth, keeps
 * items in a nine slot catch, condenses orbs into experience nuggets and
 * passes the catch down to an inventory below through the airlock.
 */
public class VacuumCollectorBE extends SmartBlockEntity implements FeGridMember,
		FeManagedLoad, VacuumSoundHost, IHaveGoggleInformation {

	/** Mouth position in pixels, in the block's horizontal frame. */
	public static final double MOUTH_X = 5, MOUTH_Y = 9.75, MOUTH_Z = -2;

	public static final double SCREEN_Z = 0.6;      // filter box on the mouth face
	public static final double DUCT_FRONT = 0;
	public static final double DUCT_TOP = 12;

	/** Ticks between airlock transfers. */
	private static final int AIRLOCK_PERIOD = 4;
	/** Most items moved out of one slot per airlock transfer. */
	private static final int AIRLOCK_POCKET = 16;
	/** Slots in the catch. */
	private static final int MAX_STACKS = 9;
	/** FE spent on each item caught. */
	private static final int TRICKLE = 32;

	/** Rated draw reported to the grid. */
	private int ratedDraw;

	/**
	 * Stored FE, held between 0 and 4000: receiveEnergy caps intake at 4000 minus this value, tick
	 * spends it and read clamps what it loads.
	 */
	private int energy;
	/**
	 * FE actually spent in the last server tick: the fan cost plus TRICKLE per caught item, or 0
	 * when not running.
	 */
	private int measuredDraw;

	/**
	 * Holds panel priority, lock and shed flags; its suppressed and forced-off answers decide
	 * DISABLED and the rated draw.
	 */
	private final FeManagedState managed = new FeManagedState();
	/**
	 * Set through adoptNetwork; invalidateNetwork marks it dirty and clears it, so the next server
	 * tick rebuilds from this block.
	 */
	@Nullable
	private FeWireNetwork network;

	/**
	 * Every change to the catch runs onCatchChanged, so inserts and extracts through the item
	 * capability also flag a save and a sync.
	 */
	private final VacuumCatch catchInv = new VacuumCatch(MAX_STACKS, this::onCatchChanged);
	private final XpCondenser condenser = new XpCondenser();

	/**
	 * Both are assigned in addBehaviours and may still be null before that, which is why radius(),
	 * screened() and takes() check for null.
	 */
	private ScrollValueBehaviour radius;
	private FilteringBehaviour filter;

	/** Working state, synced to the client for rendering and goggles. */
	public enum State {
		/**
		 * Ordinals go into client packets and are decoded by of, so reordering these constants
		 * changes what clients read.
		 */
		OFF, IDLE, PULL, FULL, DISABLED, SWITCHED_OFF;

		/**
		 * An ordinal outside the table, such as -1 or 7, falls back to OFF instead of throwing.
		 */
		static State of(int ordinal) {
			State[] states = values();
			return ordinal >= 0 && ordinal < states.length ? states[ordinal] : OFF;
		}
	}

	/**
	 * Computed on the server each tick; on the client it only changes when read decodes a client
	 * packet.
	 */
	private State state = State.OFF;

	/** Toggled by the button on the block. */
	private boolean switchedOn = true;

	/** Game time of the last pull. */
	private long lastPull = -1000;
	/**
	 * Both start far in the past so the 20 tick PULL test and the 12 tick discharging test read
	 * false until a real pull or transfer happens.
	 */
	private long lastDischarge = -1000;
	/**
	 * Counts ticks from 0 up to AIRLOCK_PERIOD and resets on each attempt.
	 */
	private int airlockClock;
	/**
	 * syncDue marks pending client data; syncCooldown spaces sends so at most one goes out every
	 * four ticks.
	 */
	private boolean syncDue;
	private int syncCooldown;

	/** Items caught in each of the last sixty seconds, newest first. */
	private final int[] perSecond = new int[60];
	/**
	 * Catches since the last whole second; rollStats shifts it into perSecond[0] when game time is
	 * a multiple of 20.
	 */
	private int caughtThisSecond;

	/** Client-side animation values. */
	public float fanAngle;
	public float fanSpeed;
	public float sprocketAngle;
	public float damperOpen;
	public float swirlAngle;

	/**
	 * Read and written only through the VacuumSoundHost methods.
	 */
	private boolean soundPlaying;

	public VacuumCollectorBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
	}

	/** Exposes the catch as an item handler on every side. */
	public static void registerCapabilities(RegisterCapabilitiesEvent event) {
		// The side is ignored: every face, and a null side, get the same outside() view of the
		// catch.
		event.registerBlockEntity(Capabilities.ItemHandler.BLOCK,
				ModBlockEntities.VACUUM_COLLECTOR.get(),
				(be, side) -> be.catchInv.outside());
	}

	@Override
	public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
		// Reach runs 1 to 8 with a default of 4; the callback saves and flags a sync so clients
		// see the new reach in the damper, sound and goggles.
		radius = new ScrollValueBehaviour(Component.translatable("block.create_stats.vacuum_collector.radius"),
				this, new VacuumValueBox(5, 12.15, 3, 0.35f,
						VacuumValueBox.Mount.TOP, 12));
		radius.between(1, 8);
		radius.withFormatter(v -> v + (v == 1 ? " block" : " blocks"));
		radius.withCallback(v -> {
			setChanged();
			syncDue = true;
		});
		radius.setValue(4);
		behaviours.add(radius);

		// The filter box sits on the mouth face at the mouth's height.
		filter = new FilteringBehaviour(this, new VacuumValueBox(5, MOUTH_Y, SCREEN_Z, 0.4f,
				VacuumValueBox.Mount.FRONT, DUCT_FRONT));
		behaviours.add(filter);
	}

	/** True when an item sits in the mouth's filter slot. */
	public boolean screened() {
		// False before behaviours exist, so the collector then counts as unfiltered.
		return filter != null && !filter.getFilter().isEmpty();
	}

	/** What the filter lets through, as a goggle line. */
	private String takes() {
		// Three cases: no filter item, a FilterItem whose own rules apply, or any other item,
		// which is the only thing accepted.
		ItemStack f = filter == null ? ItemStack.EMPTY : filter.getFilter();
		if (f.isEmpty()) return "Takes anything: no filter in the mouth";
		if (f.getItem() instanceof FilterItem)
			return "Takes what its " + f.getHoverName().getString() + " allows";
		return "Takes only " + f.getHoverName().getString();
	}

	/** The energy input. */
	public IEnergyStorage energyHandle() {
		return energyView;
	}

	public Direction facing() {
		BlockState s = getBlockState();
		// A block state without FACING falls back to NORTH.
		return s.hasProperty(HorizontalDirectionalBlock.FACING)
				? s.getValue(HorizontalDirectionalBlock.FACING) : Direction.NORTH;
	}

	public State state() { return state; }

	public boolean switchedOn() { return switchedOn; }

	/** The in-world button: switches the collector on or off. Server only. */
	public void pressButton() {
		// Server only; syncCooldown is zeroed so the next tick's --syncCooldown reaches 0 or below
		// and the new state is sent at once.
		if (level == null || level.isClientSide) return;
		switchedOn = !switchedOn;
		level.playSound(null, worldPosition, switchedOn
						? SoundEvents.STONE_BUTTON_CLICK_ON
						: SoundEvents.STONE_BUTTON_CLICK_OFF,
				SoundSource.BLOCKS, 0.5f, switchedOn ? 0.9f : 0.7f);
		setChanged();
		syncDue = true;
		syncCooldown = 0;
	}

	/** Reach in blocks, clamped to 1..8. */
	public int radius() {
		// Clamped again here so a stored value outside 1..8 never reaches the reach box or the
		// animations.
		return radius == null ? 4
				: Mth.clamp(radius.getValue(), 1, 8);
	}

	public VacuumCatch catchInventory() { return catchInv; }

	public float xpCharge() { return condenser.charge(); }

	/**
	 * True for 12 ticks after the last airlock transfer: a transfer at tick 100 reads true through
	 * tick 111.
	 */
	public boolean discharging(long gameTime) { return gameTime - lastDischarge < 12; }

	/** World position of the mouth. */
	public Vec3 mouth() {
		return VacuumFrame.horizontal(worldPosition, facing(), MOUTH_X, MOUTH_Y, MOUTH_Z);
	}

	// ---------------------------------------------------------------- catch

	/** Everything it holds, for breaking the block. */
	public List<ItemStack> dropContents() {
		// Empties the catch, then converts everything the condenser gives up into one nugget
		// stack, added only when at least one nugget results.
		List<ItemStack> out = catchInv.drain();
		// Condensed points drop as experience nuggets.
		int n = condenser.takeNuggets(Integer.MAX_VALUE);
		if (n > 0) out.add(new ItemStack(AllItems.EXP_NUGGET.get(), n));
		return out;
	}

	private void onCatchChanged() {
		setChanged();
		syncDue = true;
	}

	// ------------------------------------------------------------------ tick

	private final IEnergyStorage energyView = new IEnergyStorage() {
		@Override public int receiveEnergy(int max, boolean sim) {
			// Accepts up to the free space: with 3900 stored and 256 offered, 100 is taken; a
			// simulated call reports the amount without storing it.
			int take = Math.min(max, 4000 - energy);
			if (take <= 0) return 0;
			if (!sim) { energy += take; setChanged(); }
			return take;
		}
		// Extraction is always refused, so neighbours and the grid can only fill this buffer.
		@Override public int extractEnergy(int max, boolean sim) { return 0; }
		@Override public int getEnergyStored() { return energy; }
		@Override public int getMaxEnergyStored() { return 4000; }
		@Override public boolean canExtract() { return false; }
		@Override public boolean canReceive() { return true; }
	};

	@Override
	public void tick() {
		super.tick();
		if (level == null) return;

		if (level.isClientSide) { clientTick(); return; }

		// Rebuilds when there is no network yet or it was marked dirty; network may still be null
		// afterwards, so the next line checks again.
		if (network == null || network.isDirty()) FeWireNetwork.buildFrom(this);
		if (network != null) network.solveOnce(level);
		// Shedding only holds while the network is under panel management.
		if (network == null || !network.isPduManaged(level.getGameTime())) setManagedShed(false);

		// The fan cost is per tick for the current reach, while the rated draw passed to the grid
		// also depends on the switch, redstone and panel forced-off state.
		long gameTime = level.getGameTime();
		boolean redstone = level.hasNeighborSignal(worldPosition);
		int need = VacuumDraw.collectorFan(radius());
		ratedDraw = VacuumDraw.collectorRated(switchedOn, redstone, managed.isForcedOff(), radius());

		// Kept to detect a state change, which forces a sync below.
		State was = state;
		State now;
		int drawnFirst = 0;
		// The checks run in priority order: switched off beats redstone or panel shutdown, which
		// beats a full catch, which beats low energy, so only one reason shows.
		if (!switchedOn) {
			now = State.SWITCHED_OFF;
		} else if (redstone || managed.isSuppressed()) {
			// Shut by redstone or by the panel.
			now = State.DISABLED;
		} else if (!catchInv.hasEmptySlot() && !anyRoomInHeldStacks()) {
			// Full only when no slot is empty and no held stack can grow.
			now = State.FULL;
		} else if (energy < need) {
			// Below the fan cost nothing is spent and nothing is pulled.
			now = State.OFF;
		} else {
			// The fan cost is taken first, so the per-item affordability check in pullAndCatch
			// sees only what remains.
			energy -= need;
			drawnFirst += need;
			drawnFirst += pullAndCatch(gameTime);
			// PULL lasts 20 ticks after the last pull: lastPull 980 gives PULL at 999 and IDLE at
			// 1000.
			now = (gameTime - lastPull < 20) ? State.PULL : State.IDLE;
		}
		state = now;
		measuredDraw = drawnFirst;

		// These run in every state, so nuggets form, the airlock empties and stats roll even when
		// the collector is off or unpowered.
		condense();
		airlock(gameTime);
		rollStats(gameTime);

		if (now != was) syncDue = true;
		if (syncDue) {
			// The first due tick sends, then the cooldown of 4 holds further sends back for three
			// ticks.
			if (--syncCooldown <= 0) {
				syncDue = false;
				syncCooldown = 4;
				sendData();
			}
		}
		// Marked changed every server tick, since energy and stats move constantly.
		setChanged();
	}

	/** Room in anything already held counts as room, for "full". */
	private boolean anyRoomInHeldStacks() {
		// A held stack has room below the smaller of its max stack size and the slot limit: 40
		// cobblestone under a 64 limit counts as room.
		for (int i = 0; i < catchInv.getSlots(); i++) {
			ItemStack s = catchInv.getStackInSlot(i);
			if (!s.isEmpty() && s.getCount() < Math.min(s.getMaxStackSize(), catchInv.getSlotLimit(i)))
				return true;
		}
		return false;
	}

	/**
	 * Pulls items and orbs in reach toward the mouth and catches the ones that
	 * reached it, at most two item entities a tick. Returns FE spent.
	 */
	private int pullAndCatch(long gameTime) {
		Direction face = facing();
		Vec3 mouthPos = mouth();
		// The pull axis is the facing direction's unit vector.
		Vec3 axis = Vec3.atLowerCornerOf(face.getNormal());

		SuctionReach.Box box = SuctionReach.collector(worldPosition.getX(), worldPosition.getY(), worldPosition.getZ(),
			face.getStepX(), face.getStepZ(), radius());
		AABB volume = new AABB(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ());

		// Only items the filter takes and the catch has room for are pulled.
		int fe = 0;
		int items = 0;
		// Only entities the filter passes and the catch can take are even pulled, so rejected
		// items are left lying in reach.
		for (ItemEntity ie : SuctionEngine.items(level, mouthPos, volume,
				it -> filter.test(it) && catchInv.room(it) > 0, 24)) {
			// Set for every candidate, even one still in flight, so the state stays PULL while
			// items travel.
			lastPull = gameTime;
			// Farther than 0.6 from the mouth the item is only pulled this tick; within 0.6 it can
			// be caught.
			if (SuctionEngine.centre(ie).distanceTo(mouthPos) > 0.6) {
				SuctionEngine.pull(ie, mouthPos, axis, 1.0, ie.getId());
				continue;
			}
			// At the mouth: each catch costs TRICKLE FE; whatever does not fit stays on the ground.
			if (items < 2 && VacuumDraw.canAfford(energy, 0, TRICKLE)) {
				ItemStack whole = ie.getItem();
				ItemStack left = catchInv.accept(whole);
				// Nothing was accepted, so nothing is charged or counted.
				if (left.getCount() == whole.getCount()) continue; // catch full
				energy -= TRICKLE;
				fe += TRICKLE;
				items++;
				caughtThisSecond++;
				VacuumNet.gulp(level, SuctionEngine.centre(ie), mouthPos, whole, ie.getId(), 0.35f);
				// A partial catch leaves the remainder on the same entity on the ground.
				if (left.isEmpty()) ie.discard();
				else ie.setItem(left);
			}
		}

		// Orbs cost no FE; one that does not fit whole in the condenser is skipped and left alone.
		for (ExperienceOrb orb : SuctionEngine.orbs(level, mouthPos, volume, 8)) {
			int points = SuctionEngine.orbPoints(orb);
			// Only pull orbs the condenser can hold.
			if (condenser.room() < points) continue;
			lastPull = gameTime;
			if (orb.position().distanceTo(mouthPos) > 0.6) {
				SuctionEngine.pull(orb, mouthPos, axis, 1.0, orb.getId());
				continue;
			}
			condenser.add(points);
			orb.discard();
			// Flags a sync so clients see the new condenser charge.
			syncDue = true;
		}
		return fe;
	}

	/** Moves ready experience nuggets into the catch as far as there is room. */
	private void condense() {
		if (condenser.nuggetsReady() <= 0) return;
		ItemStack probe = new ItemStack(AllItems.EXP_NUGGET.get(), condenser.nuggetsReady());
		// Only what fits is taken: 5 nuggets ready with room for 3 moves 3 and leaves 2 in the
		// condenser.
		int fits = catchInv.room(probe);
		if (fits <= 0) return;
		int taken = condenser.takeNuggets(fits);
		catchInv.accept(new ItemStack(AllItems.EXP_NUGGET.get(), taken));
	}

	/**
	 * Every few ticks moves part of the first slot that fits into the
	 * inventory below the collector.
	 */
	private void airlock(long gameTime) {
		// Transfers are attempted every fourth tick.
		if (++airlockClock < AIRLOCK_PERIOD) return;
		airlockClock = 0;
		// The inventory below is reached through its top face.
		IItemHandler face = level.getCapability(
				Capabilities.ItemHandler.BLOCK,
				worldPosition.below(), Direction.UP);
		if (face == null) return;
		for (int i = 0; i < catchInv.getSlots(); i++) {
			// Each slot is first simulated, up to 16 items out and then into the inventory below,
			// and only the amount that fits is really moved; the first slot that moves anything
			// ends the transfer, so one slot moves per period.
			ItemStack look = catchInv.extractItem(i, AIRLOCK_POCKET, true);
			if (look.isEmpty()) continue;
			ItemStack left = ItemHandlerHelper.insertItemStacked(face, look, true);
			int put = look.getCount() - left.getCount();
			if (put > 0) {
				ItemHandlerHelper.insertItemStacked(face,
						catchInv.extractItem(i, put, false), false);
				// Transfers every four ticks sync only when the previous one was over 8 ticks ago;
				// the client's 12 tick discharging window spans the gaps.
				if (gameTime - lastDischarge > 8) syncDue = true;
				lastDischarge = gameTime;
				return;
			}
		}
	}

	private void rollStats(long gameTime) {
		if (gameTime % 20 != 0) return;
		if (perSecond[perSecond.length - 1] != 0 || caughtThisSecond != 0) syncDue = true;
		// Shifts every bucket one place older, dropping the one at index 59.
		System.arraycopy(perSecond, 0, perSecond, 1, perSecond.length - 1);
		perSecond[0] = caughtThisSecond;
		caughtThisSecond = 0;
	}

	/**
	 * Sums the sixty finished seconds; catches in the current partial second are not counted.
	 */
	private int caughtLastMinute() {
		int total = 0;
		for (int n : perSecond) total += n;
		return total;
	}

	// --------------------------------------------------------------- client

	private void clientTick() {
		long gameTime = level.getGameTime();
		boolean running = state == State.IDLE || state == State.PULL;
		// Fan speed eases 8% of the gap each tick toward 48 while pulling, 30 while idle and 0
		// otherwise.
		float target = running ? (state == State.PULL ? 48 : 30) : 0;
		fanSpeed += (target - fanSpeed) * 0.08f;
		fanAngle = (fanAngle + fanSpeed) % 360;
		swirlAngle = (swirlAngle + (state == State.PULL ? 22 : running ? 4 : 0)) % 360;

		// The sprocket only turns while a recent airlock transfer keeps discharging true.
		if (discharging(gameTime)) sprocketAngle = (sprocketAngle + 9f) % 360;

		// The damper opens wider with a longer reach and shuts when stopped.
		boolean closed = state == State.DISABLED || state == State.OFF || state == State.SWITCHED_OFF;
		// Wider with longer reach: radius 4 gives 12 + 3 × 10 = 42, approached by 20% of the gap
		// each tick.
		float open = closed ? 0 : 12 + (radius() - 1) * 10f;
		damperOpen += (open - damperOpen) * 0.2f;

		if (running) {
			VacuumAirStream.collector(this);
			// The third argument grows with reach, from 0.58 at radius 1 to 0.79 at radius 8.
			VacuumSoundInstance.startIfNeeded(this, worldPosition, 0.55f + radius() * 0.03f);
		}
	}

	@Override public boolean isSoundPlaying() { return soundPlaying; }
	@Override public void setSoundPlaying(boolean playing) { soundPlaying = playing; }
	@Override public boolean fanRunning() { return state == State.IDLE || state == State.PULL; }

	// -------------------------------------------------------------- goggles

	@Override
	public boolean addToGoggleTooltip(List<Component> tip, boolean isPlayerSneaking) {
		tip.add(FeGoggle.title(Component.translatable("block.create_stats.vacuum_collector")));

		// The default branch covers OFF, the only state left.
		tip.add(switch (state) {
			case IDLE -> FeGoggle.ok(screened() ? "Running, nothing the filter takes in reach"
					: "Running, nothing in reach");
			case PULL -> FeGoggle.ok("Pulling");
			case FULL -> FeGoggle.warn("Catch full: empty it through the airlock or a funnel");
			// Both causes give DISABLED; the line names the panel whenever it suppresses, even if
			// redstone is also present.
			case DISABLED -> FeGoggle.warn(managed.isSuppressed()
					? "Off at the panel" : "Damper shut by redstone");
			case SWITCHED_OFF -> FeGoggle.warn("Switched off: press the button under the mouth to start it");
			default -> FeGoggle.bad("No power");
		});

		tip.add(FeGoggle.dim(takes()));
		tip.add(FeGoggle.dim("Reach " + radius() + (radius() == 1 ? " block" : " blocks") + " out of the mouth"));

		tip.add(FeGoggle.dim("Catch: " + catchInv.stacksHeld() + " / " + catchInv.getSlots()));
		if (condenser.points() > 0)
			tip.add(FeGoggle.dim("Condenser " + condenser.points() + " XP"));
		tip.add(FeGoggle.dim(caughtLastMinute() + " items in the last minute"));

		// Shows the last server tick's spending as synced through the client packet.
		tip.add(FeGoggle.draw(measuredDraw));
		tip.add(FeGoggle.stored(energy, 4000));
		return true;
	}

	// -------------------------------------------------------- FE graph

	@Override public int ratedDrawFePerTick() { return ratedDraw; }
	/**
	 * Same value the goggles show: fan cost plus item trickle from the last tick.
	 */
	@Override public int measuredDrawFePerTick() { return measuredDraw; }

	@Override public FePriority managedPriority() { return managed.priority(); }
	@Override public void setManagedPriority(FePriority priority) {
		managed.setPriority(priority); setChanged();
	}
	@Override public FeLock managedLock() { return managed.lock(); }
	@Override public void setManagedLock(FeLock lock) {
		managed.setLock(lock); setChanged();
	}
	@Override public void setManagedShed(boolean s) { managed.setShed(s); }
	@Override public boolean isManagedShed() { return managed.isShed(); }

	/**
	 * The block position as a long keys this node in the grid.
	 */
	@Override public long nodeKey() { return worldPosition.asLong(); }

	/**
	 * No internal buffer is reported to the grid; energy enters through attachedStorage instead.
	 */
	@Override public int storedEnergy() { return 0; }
	@Override public void setStoredEnergy(int fe) { }
	@Override public int bufferCapacity() { return 0; }
	@Override public int transferRate() { return 256; }

	@Override
	public IEnergyStorage attachedStorage() {
		return energyView;
	}

	/**
	 * Gone once removed or moved to a different level than the one asked about.
	 */
	@Override public boolean isGone(Level level) { return isRemoved() || getLevel() != level; }
	@Override public void setLastFlow(int fe) { }

	@Override public void adoptNetwork(FeWireNetwork net) { network = net; }
	@Override @Nullable public FeWireNetwork network() { return network; }

	@Override
	public void invalidateNetwork() {
		// Marking the old network dirty lets the members that remain rebuild it without this
		// block.
		if (network != null) { network.markDirty(); network = null; }
	}

	/**
	 * Dropping out of the network on removal keeps neighbours from solving with a removed block.
	 */
	@Override
	public void remove() { invalidateNetwork(); super.remove(); }

	@Override
	public void writeSafe(CompoundTag tag, HolderLookup.Provider reg) {
		super.writeSafe(tag, reg);
		// Records the default priority ordinal under Tier here, where write stores the managed
		// one.
		tag.putInt("Tier", FePriority.DEFAULT.ordinal());
	}

	@Override
	protected void write(CompoundTag tag, HolderLookup.Provider reg, boolean clientPacket) {
		super.write(tag, reg, clientPacket);
		// Energy, panel settings, catch, condenser points and the switch go into both saves and
		// client packets.
		tag.putInt("Energy", energy);
		tag.putInt("Tier", managed.priorityOrdinal());
		tag.putInt("Lock", managed.lockOrdinal());
		tag.put("Catch", catchInv.serializeNBT(reg));
		tag.putInt("Xp", condenser.points());
		tag.putBoolean("On", switchedOn);
		// State, draw, discharge time and catch counts only travel to clients; the server
		// recomputes them each tick.
		if (clientPacket) {
			tag.putInt("State", state.ordinal());
			tag.putInt("Draw", measuredDraw);
			tag.putLong("Discharge", lastDischarge);
			tag.putIntArray("PerSecond", perSecond);
		}
	}

	@Override
	protected void read(CompoundTag tag, HolderLookup.Provider reg, boolean clientPacket) {
		super.read(tag, reg, clientPacket);
		// Clamped so a tampered or stale tag cannot exceed the 4000 buffer or go negative.
		energy = Mth.clamp(tag.getInt("Energy"), 0, 4000);
		managed.load(tag.getInt("Tier"), tag.getInt("Lock"));
		// Without a Catch tag the current catch contents are kept.
		if (tag.contains("Catch")) catchInv.deserializeNBT(reg, tag.getCompound("Catch"));
		condenser.load(tag.getInt("Xp"));
		// A tag without the flag reads as switched on.
		switchedOn = !tag.contains("On") || tag.getBoolean("On");
		// Only client packets carry these, so a saved world always loads as OFF until the first
		// server tick decides.
		if (clientPacket) {
			state = State.of(tag.getInt("State"));
			measuredDraw = tag.getInt("Draw");
			lastDischarge = tag.getLong("Discharge");
			int[] caught = tag.getIntArray("PerSecond");
			System.arraycopy(caught, 0, perSecond, 0, Math.min(caught.length, perSecond.length));
		}
	}
}
