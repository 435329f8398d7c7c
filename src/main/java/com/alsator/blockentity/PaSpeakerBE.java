/*
 * Runs a powered speaker that buffers FE received through its energy storage view and spends an
 * idle draw from that buffer each server tick. Each server tick it rebuilds or solves the wire
 * network, clears shedding when no PDU manages the network, and derives the powered flag and draw
 * figures from FeIdleLoad. The same tick counts down the speaking time, checks every 20 ticks
 * whether an announcement brain is linked, and syncs to clients when energy moves far enough. The
 * client counts speakingFor down on its own and drives status and voice animations from it and
 * from phase. Wire links and their tiers are saved, and any change to them invalidates the
 * network.
 */
package com.alsator.blockentity;

import com.alsator.pa.PaSpeakerLink;
import com.alsator.pa.SpeakerKind;
import com.alsator.power.FeGridMember;
import com.alsator.power.FeIdleLoad;
import com.alsator.power.FeLock;
import com.alsator.power.FeManagedLoad;
import com.alsator.power.FeManagedState;
import com.alsator.power.FePriority;
import com.alsator.power.FeStudPanel;
import com.alsator.power.FeWireNetwork;
import com.alsator.power.FeWireTerminal;
import com.alsator.power.WireTier;
import com.alsator.registry.ModItems;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.foundation.utility.CreateLang;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

public class PaSpeakerBE extends BlockEntity implements FeGridMember, FeManagedLoad, FeWireTerminal,
		IHaveGoggleInformation {

	/**
	 * Extra ticks a speaker stays speaking after an announcement, and also the number of final
	 * ticks over which voiceLevel fades out.
	 */
	private static final int SPEAKING_TAIL = 6;
	private static final int LINK_CHECK_TICKS = 20;

	private final SpeakerKind kind;
	private int energy;
	/**
	 * Energy value at the last energy-triggered sync, used to hold back update packets until the
	 * buffer has moved enough.
	 */
	private int lastSyncedEnergy;
	private boolean powered;
	private int ratedDraw;
	private int measuredDraw;
	private final FeManagedState managed = new FeManagedState();
	private final List<BlockPos> links = new ArrayList<>();
	/**
	 * Keyed by BlockPos.asLong so that any BlockPos equal in position finds the tier, and a
	 * position with no entry reads as COPPER.
	 */
	private final Map<Long, WireTier> linkTiers = new HashMap<>();

	@Nullable
	private FeWireNetwork network;
	/**
	 * Remaining speaking ticks; the server counts it down, and clients receive it through the
	 * update tag and count down locally between packets.
	 */
	private int speakingFor;
	/**
	 * Client-only animation counter that feeds the sine wobble in statusLevel and voiceLevel.
	 */
	private int phase;
	private boolean linkedToBrain;

	public PaSpeakerBE(BlockEntityType<?> type, BlockPos pos, BlockState state, SpeakerKind kind) {
		super(type, pos, state);
		this.kind = kind;
	}

	public SpeakerKind kind() {
		return kind;
	}

	public int capacity() {
		return kind.bufferFe();
	}

	public int storedEnergyFe() {
		return energy;
	}

	public boolean isPowered() {
		return powered;
	}

	public boolean isSpeaking() {
		return speakingFor > 0;
	}

	/**
	 * The countdown becomes announcementTicks plus the tail, never less than the tail, so 40 gives
	 * 46 and a negative value gives 6. Clients are only told when this extends the current
	 * countdown.
	 */
	public void markSpoke(int announcementTicks) {
		int next = Math.max(SPEAKING_TAIL, announcementTicks + SPEAKING_TAIL);
		boolean changed = next > speakingFor;
		speakingFor = next;
		if (changed)
			markDirtyAndSync();
	}

	public void stopSpeaking() {
		if (speakingFor <= 0)
			return;

		speakingFor = 0;
		markDirtyAndSync();
	}

	public void serverTick() {
		if (!(level instanceof ServerLevel server))
			return;

		// A missing or dirty network is rebuilt starting from this member; network can still be
		// null afterwards, which the next check covers.
		if (network == null || network.isDirty())
			FeWireNetwork.buildFrom(this);
		if (network != null)
			network.solveOnce(server);
		// When no PDU manages this network at the current game time, shedding is cleared so a
		// stale shed flag cannot keep the speaker suppressed.
		if (network == null || !network.isPduManaged(server.getGameTime()))
			setManagedShed(false);

		// FeIdleLoad decides from suppression, buffered energy and idle draw whether the speaker
		// runs and how much it spends this tick.
		FeIdleLoad load = FeIdleLoad.of(managed.isSuppressed(), energy, kind.idleDrawFe());
		boolean next = load.powered();
		energy -= load.spend();
		ratedDraw = load.rated();
		measuredDraw = load.measured();

		if (next != powered) {
			powered = next;
			// Losing power cuts off any announcement in progress.
			if (!next)
				speakingFor = 0;
			markDirtyAndSync();
		}

		// The countdown is decremented every tick but synced only when it reaches zero, so clients
		// learn the exact end.
		if (speakingFor > 0 && --speakingFor == 0)
			markDirtyAndSync();

		long gameTime = server.getGameTime();
		// Link checks are staggered per position so speakers don't all scan on the same tick
		if ((gameTime + Math.floorMod(worldPosition.hashCode(), LINK_CHECK_TICKS)) % LINK_CHECK_TICKS == 0L) {
			boolean linked = !PaSpeakerLink.brainsFor(server, this).isEmpty();
			if (linked != linkedToBrain) {
				linkedToBrain = linked;
				markDirtyAndSync();
			}
		}

		// A sync is sent when energy has moved by at least an eighth of capacity since the last
		// energy sync, or every 200 ticks. With a capacity of 800, for example, a change of 100 FE
		// triggers it.
		if (Math.abs(energy - lastSyncedEnergy) * 8 >= capacity() || gameTime % 200L == 0L) {
			lastSyncedEnergy = energy;
			markDirtyAndSync();
		}
	}

	public void clientTick() {
		phase++;
		if (speakingFor > 0)
			speakingFor--;
	}

	/**
	 * Returns 0 when unpowered, 0.34 when idle, and a pulse between 0.44 and 1.0 while speaking.
	 */
	public float statusLevel(float partialTicks) {
		if (!powered)
			return 0F;
		if (speakingFor > 0) {
			return 0.72F + 0.28F * Mth.sin((phase + partialTicks) * 0.42F);
		}
		return 0.34F;
	}

	public boolean statusIsHealthy() {
		return linkedToBrain;
	}

	public float voiceLevel(float partialTicks) {
		if (!powered || speakingFor <= 0)
			return 0F;
		// The envelope ramps linearly over the last SPEAKING_TAIL ticks. For example, speakingFor
		// 3 and partial 0.5 give a remaining value of 2.5 and an envelope of about 0.42, which
		// then scales a 0.72..1.0 wobble.
		float remaining = Math.max(0F, speakingFor - partialTicks);
		float envelope = Math.min(1F, remaining / SPEAKING_TAIL);
		return envelope * (0.86F + 0.14F * Mth.sin((phase + partialTicks) * 0.9F));
	}

	@Override
	public long nodeKey() {
		return worldPosition.asLong();
	}

	/**
	 * Reports no grid buffer; the speaker's FE lives in energy and is reachable only through
	 * energyView.
	 */
	@Override
	public int storedEnergy() {
		return 0;
	}

	@Override
	public void setStoredEnergy(int stored) {
	}

	@Override
	public int bufferCapacity() {
		return 0;
	}

	@Override
	public int transferRate() {
		// At least 32 FE, otherwise 16 times the idle draw, so an idle draw of 3 gives 48.
		return Math.max(32, kind.idleDrawFe() * 16);
	}

	/**
	 * Receive-only view onto energy. It only calls setChanged, and client syncing is left to the
	 * threshold check in serverTick.
	 */
	private final IEnergyStorage energyView = new IEnergyStorage() {
		@Override
		public int receiveEnergy(int maxReceive, boolean simulate) {
			// Accepts up to the free space, so a full buffer, or energy above capacity, returns 0.
			int accepted = Math.min(maxReceive, capacity() - energy);
			if (accepted <= 0)
				return 0;
			if (!simulate) {
				energy += accepted;
				setChanged();
			}
			return accepted;
		}

		@Override
		public int extractEnergy(int maxExtract, boolean simulate) {
			return 0;
		}

		@Override
		public int getEnergyStored() {
			return energy;
		}

		@Override
		public int getMaxEnergyStored() {
			return capacity();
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

	@Override
	public IEnergyStorage attachedStorage() {
		return energyView;
	}

	@Override
	public boolean isGone(Level expectedLevel) {
		return isRemoved() || getLevel() != expectedLevel;
	}

	@Override
	public void setLastFlow(int fe) {
	}

	@Override
	public void adoptNetwork(FeWireNetwork network) {
		this.network = network;
	}

	@Override
	public @Nullable FeWireNetwork network() {
		return network;
	}

	@Nullable
	public FeWireNetwork feNetwork() {
		return network;
	}

	@Override
	public void invalidateNetwork() {
		// Marks the shared network dirty so other members rebuild it, then drops this reference so
		// the next serverTick builds a fresh one.
		if (network != null) {
			network.markDirty();
			network = null;
		}
	}

	public IEnergyStorage energyHandle() {
		return energyView;
	}

	@Override
	public BlockPos terminalPos() {
		return worldPosition;
	}

	@Override
	public List<BlockPos> links() {
		return links;
	}

	@Override
	public WireTier tierOf(BlockPos other) {
		return linkTiers.getOrDefault(other.asLong(), WireTier.COPPER);
	}

	@Override
	public void addLink(BlockPos other, WireTier tier) {
		// Stored as an immutable copy so a caller's mutable position cannot change later.
		// Duplicates are not checked, so adding the same position twice lists it twice but keeps
		// one tier entry.
		BlockPos key = other.immutable();
		links.add(key);
		linkTiers.put(key.asLong(), tier == null ? WireTier.COPPER : tier);
		syncLinks();
	}

	@Override
	public void removeDeadLink(BlockPos other) {
		linkTiers.remove(other.asLong());
		// List.remove drops one matching entry; a sync happens only if something was actually
		// removed.
		if (links.remove(other))
			syncLinks();
	}

	@Override
	public void dropWiresAndUnlinkAll() {
		// Runs only on the server. It counts links per tier, tells each far end to forget this
		// position, clears everything, then drops one wire item per link grouped by tier.
		if (level == null || level.isClientSide())
			return;
		Map<WireTier, Integer> gauges = new EnumMap<>(WireTier.class);
		// Iterates a copy so that links can change while the far ends are being notified.
		for (BlockPos other : new ArrayList<>(links)) {
			gauges.merge(tierOf(other), 1, Integer::sum);
			if (level.getBlockEntity(other) instanceof FeStudPanel panel)
				panel.forgetLinksTo(worldPosition);
			else if (level.getBlockEntity(other) instanceof FeWireTerminal terminal && terminal != this)
				terminal.removeDeadLink(worldPosition);
		}

		links.clear();
		linkTiers.clear();
		syncLinks();
		gauges.forEach((tier, count) -> Block.popResource(level, worldPosition,
				new ItemStack(ModItems.wireItem(tier), count)));
	}

	private void syncLinks() {
		setChanged();
		invalidateNetwork();
		if (level != null && !level.isClientSide())
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
	}

	@Override
	public FePriority managedPriority() {
		return managed.priority();
	}

	@Override
	public void setManagedPriority(FePriority priority) {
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
		// Called every tick from serverTick, so the state is only marked changed on a real
		// transition.
		if (managed.isShed() != shed) {
			managed.setShed(shed);
			setChanged();
		}
	}

	@Override
	public boolean isManagedShed() {
		return managed.isShed();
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
	public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
		CreateLang.translate(kind == SpeakerKind.MEGAPHONE ? "gui.goggles.pa_megaphone" : "gui.goggles.pa_speaker")
				.forGoggles(tooltip);
		// Priority order is powered, then forced off, then shed, then plain no power; the two
		// panel-caused states are shown in yellow.
		String power = powered ? "Powered"
				: managed.lock() == FeLock.FORCE_OFF ? "Switched off at the power panel"
						: managed.isShed() ? "Shed by the power panel" : "No power";
		ChatFormatting tone = powered ? ChatFormatting.GREEN
				: power.startsWith("Switched") || power.startsWith("Shed") ? ChatFormatting.YELLOW : ChatFormatting.RED;
		CreateLang.text(power).style(tone).forGoggles(tooltip, 1);
		CreateLang.text("Heard " + kind.range() + " blocks out, " + kind.halfHeight()
				+ " up and down").style(ChatFormatting.GRAY).forGoggles(tooltip, 1);
		CreateLang.text(energy + " / " + capacity() + " FE").style(ChatFormatting.GRAY).forGoggles(tooltip, 1);
		CreateLang.text(linkedToBrain ? "On a circuit with an Announcement Computer"
				: "No Announcement Computer on this circuit")
				.style(linkedToBrain ? ChatFormatting.GREEN : ChatFormatting.YELLOW).forGoggles(tooltip, 1);
		return true;
	}

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
		super.saveAdditional(tag, lookup);
		// Speaking time is not saved here, so loading from disk reads 0 for it; only getUpdateTag
		// adds it for clients.
		tag.putInt("Energy", energy);
		tag.putBoolean("Powered", powered);
		tag.putBoolean("Linked", linkedToBrain);
		tag.putInt("Priority", managed.priorityOrdinal());
		tag.putInt("Lock", managed.lockOrdinal());

		ListTag linkTags = new ListTag();
		for (BlockPos other : links) {
			CompoundTag entry = new CompoundTag();
			entry.putLong("P", other.asLong());
			entry.putString("T", tierOf(other).name());
			linkTags.add(entry);
		}
		tag.put("Links", linkTags);
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
		super.loadAdditional(tag, lookup);
		// Loaded energy is clamped into 0..capacity.
		energy = Math.max(0, Math.min(capacity(), tag.getInt("Energy")));
		powered = tag.getBoolean("Powered");
		linkedToBrain = tag.getBoolean("Linked");
		speakingFor = tag.getInt("Speaking");
		managed.load(tag.getInt("Priority"), tag.getInt("Lock"));

		links.clear();
		linkTiers.clear();
		ListTag linkTags = tag.getList("Links", Tag.TAG_COMPOUND);
		for (int i = 0; i < linkTags.size(); i++) {
			CompoundTag entry = linkTags.getCompound(i);
			BlockPos other = BlockPos.of(entry.getLong("P"));
			links.add(other);
			try {
				linkTiers.put(other.asLong(), WireTier.valueOf(entry.getString("T")));
			} catch (IllegalArgumentException ignored) {
				// An unknown tier name falls back to COPPER instead of failing the load.
				linkTiers.put(other.asLong(), WireTier.COPPER);
			}
		}
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
		CompoundTag tag = super.getUpdateTag(lookup);
		saveAdditional(tag, lookup);
		tag.putInt("Speaking", speakingFor);
		return tag;
	}

	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	public void markDirtyAndSync() {
		setChanged();
		if (level != null && !level.isClientSide())
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
	}
}
