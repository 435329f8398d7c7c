/*
 * Each server tick rebuilds and solves the FE wire network if needed, then picks a State from
 * redstone, panel suppression, slot fullness and the buffered energy. While active, work() drops
 * stale targets, reserves slot space for up to two new item entities, pulls them toward the nozzle
 * mouth and commits them into the slots once they are close. Every reservation made with
 * slots.reserve is later either committed or handed back through release, so releaseAll must run
 * whenever pulling stops. State, aim and draw travel to the client through the clientPacket branch
 * of write, sent at most every two ticks. The client then eases the arm angles, spins the drum and
 * drives the air stream and sound.
 */
package com.alsator.blockentity;

import com.alsator.client.VacuumAirStream;
import com.alsator.client.VacuumSoundInstance;
import com.alsator.power.FeGoggle;
import com.alsator.power.FeGridMember;
import com.alsator.power.FeLock;
import com.alsator.power.FeManagedLoad;
import com.alsator.power.FeManagedState;
import com.alsator.power.FePriority;
import com.alsator.registry.ModBlockEntities;
import com.alsator.registry.ModSounds;
import com.alsator.vacuum.ItemKey;
import com.alsator.vacuum.SnifferSlots;
import com.alsator.vacuum.SuctionEngine;
import com.alsator.vacuum.SuctionReach;
import com.alsator.vacuum.VacuumDraw;
import com.alsator.vacuum.VacuumFrame;
import com.alsator.vacuum.VacuumNet;
import com.alsator.vacuum.VacuumSoundHost;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

/**
 * The vacuum arm. It buffers FE from the grid, reserves slot space for nearby
 * item entities, pulls them to its mouth and stores them in three slots.
 *
 * <p>On the client the arm angles ease toward a target angle chosen by state.
 */
public class VacuumSnifferBE extends SmartBlockEntity
        implements FeGridMember, FeManagedLoad, VacuumSoundHost, IHaveGoggleInformation {

    /** Arm pivot in the mounted frame, as passed to {@link VacuumFrame#mounted}. */
    public static final double PIVOT_X = 8.0;
    public static final double PIVOT_Y = 10.0;
    public static final double PIVOT_Z = 8.5;
    /** Distance from the pivot to the nozzle mouth, in blocks. */
    public static final double MOUTH_REACH = 0.4;

    /** Operating state, synced to the client. */
    public enum State {
        OFF, IDLE, PULL, FULL, DISABLED;

        /**
         * Turns a synced ordinal back into a State; anything out of range, such as -1 or 7,
         * becomes OFF.
         */
        static State of(int i) {
            State[] states = values();
            return i >= 0 && i < states.length ? states[i] : OFF;
        }
    }

    /**
     * Buffered FE, kept within 0..2000: filled only through energyView, spent 4 per active tick
     * plus 24 per caught item, and clamped again on read.
     */
    private int energy;
    /**
     * FE per tick reported to the manager: 4 unless redstone-powered or forced off at the panel,
     * otherwise 0.
     */
    private int ratedDraw;
    /**
     * FE actually spent this tick: 0, 4, or 4 plus 24 for each item caught, for example 52 after
     * two catches.
     */
    private int measuredDraw;
    private final FeManagedState managed = new FeManagedState();
    /**
     * Null until a network adopts this block through adoptNetwork; invalidateNetwork sets it back
     * to null.
     */
    @Nullable private com.alsator.power.FeWireNetwork network;

    /** Three item slots. */
    private final SnifferSlots slots = new SnifferSlots(this::onSlotsChanged);

    /** At most two items are tracked at once. */
    private final List<Target> targets = new ArrayList<>(2);

    private State state = State.OFF;
    /** Lead target's centre; null when not pulling. */
    @Nullable private Vec3 aim;

    /**
     * A sync is requested when the slots change, the state flips or the aim moves; the cooldown
     * spaces actual sendData calls at least two ticks apart.
     */
    private boolean syncDue;
    private int syncCooldown;
    private int caughtTotal;

    /** Client arm angles, eased each tick. */
    public float yaw, pitch, yawVel, pitchVel;

    /**
     * Client-side drum rotation, advanced 18 per tick while pulling and 3 while idle, and never
     * wrapped.
     */
    public float drum;

    public VacuumSnifferBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * The lambda ignores the side, so every face exposes the same three slots.
     */
    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK,
                ModBlockEntities.VACUUM_SNIFFER.get(), (be, d) -> be.slots);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) { }

    // =========================================================
    //  Energy
    // =========================================================

    private final IEnergyStorage energyView = new IEnergyStorage() {
        // Accepts only what fits under 2000: with 1990 stored and 50 offered it takes 10, and a
        // simulated call leaves energy untouched.
        @Override public int receiveEnergy(int max, boolean simulate) {
            int accepted = Math.min(max, 2000 - energy);
            if (accepted <= 0) return 0;
            if (!simulate) { energy += accepted; setChanged(); }
            return accepted;
        }
        // Extraction is always refused, so FE can only come in.
        @Override public int extractEnergy(int max, boolean simulate) { return 0; }
        @Override public int getEnergyStored() { return energy; }
        @Override public int getMaxEnergyStored() { return 2000; }
        @Override public boolean canExtract() { return false; }
        @Override public boolean canReceive() { return true; }
    };

    public IEnergyStorage energyHandle() { return energyView; }

    public Direction facing() {
        BlockState s = getBlockState();
        // Falls back to UP when the block state has no FACING property.
        return s.hasProperty(DirectionalBlock.FACING)
                ? s.getValue(DirectionalBlock.FACING) : Direction.UP;
    }

    public State state() { return state; }
    public SnifferSlots slots() { return slots; }
    @Nullable public Vec3 aim() { return aim; }

    public Vec3 pivot() {
        // Converts the mounted-frame pivot constants into world coordinates for the current
        // facing.
        return VacuumFrame.mounted(worldPosition, facing(), PIVOT_X, PIVOT_Y, PIVOT_Z);
    }

    /** Releases all reservations and empties the slots. */
    public List<ItemStack> dropContents() { releaseAll(); return slots.drain(); }

    private void onSlotsChanged() { setChanged(); syncDue = true; }

    // =========================================================
    //  Ticking
    // =========================================================

    @Override
    public void tick() {
        super.tick();
        if (level == null) return;
        // The client only animates; all energy, targeting and slot logic below runs on the server.
        if (level.isClientSide()) { clientTick(); return; }

        // Rebuilds when there is no network or it was marked dirty; the build may still leave
        // network null, so each later use checks for it.
        if (network == null || network.isDirty()) {
            com.alsator.power.FeWireNetwork.buildFrom(this);
        }
        if (network != null) network.solveOnce(level);
        // Without a network that is PDU-managed at this game time, any earlier shed flag is
        // cleared.
        if (network == null || !network.isPduManaged(level.getGameTime())) {
            setManagedShed(false);
        }

        State oldState = state;
        Vec3 oldAim = aim;
        boolean redstone = level.hasNeighborSignal(worldPosition);
        // The rated figure ignores energy and slot state; it depends only on redstone and the
        // forced-off setting.
        ratedDraw = !redstone && !managed.isForcedOff() ? 4 : 0;

        int spent = 0;
        if (!redstone && !managed.isSuppressed()) {
            if (slots.full() && targets.isEmpty()) {
                // Slots full and nothing in flight: wait without spending energy.
                state = State.FULL;
            } else if (energy < 4) {
                // Too little energy for even the base cost: reservations are returned so slot
                // space is not held for items that will not be pulled.
                releaseAll();
                state = State.OFF;
            } else {
                // The base 4 FE is paid before work(), which adds 24 per catch on top.
                energy -= 4;
                spent += 4;
                spent += work();
                // After work(), any remaining target means PULL; otherwise FULL or IDLE depending
                // on the slots.
                state = targets.isEmpty()
                        ? (slots.full() ? State.FULL : State.IDLE) : State.PULL;
            }
        } else {
            // Redstone or panel suppression parks the arm, returning all reservations.
            releaseAll();
            state = State.DISABLED;
        }

        // Aim is cleared outside PULL so the client stops tracking.
        if (state != State.PULL) aim = null;
        measuredDraw = spent;

        // Aim counts as moved past 0.2 blocks (squared distance 0.04), or when it appears or
        // disappears.
        if (state != oldState || moved(oldAim, aim)) syncDue = true;
        // Cooldown falls only while a sync is due: after a send at tick t it is 2, a request at
        // t+1 brings it to 1 and the send happens at t+2.
        if (syncDue && --syncCooldown <= 0) { syncDue = false; syncCooldown = 2; sendData(); }
        setChanged();
    }

    private static boolean moved(@Nullable Vec3 a, @Nullable Vec3 b) {
        // A change between null and non-null counts as movement; two nulls do not.
        if (a == null || b == null) return a != b;
        return a.distanceToSqr(b) > 0.04;
    }

    /**
     * Returns only the FE spent on catches (24 each); the caller already paid the base 4.
     */
    private int work() {
        ServerLevel server = (ServerLevel) level;
        Direction f = facing();
        Vec3 pivot = pivot();
        SuctionReach.Box box = SuctionReach.sniffer(
                worldPosition.getX(), worldPosition.getY(), worldPosition.getZ());
        AABB aabb = new AABB(box.minX(), box.minY(), box.minZ(),
                box.maxX(), box.maxY(), box.maxZ());
        Vec3 out = Vec3.atLowerCornerOf(f.getNormal());
        int spent = 0;

        // Walks backwards so that remove(i) never skips an entry; a target is dropped with its
        // reservation released once its entity is gone, dead, outside the reach box or no longer
        // has clear air to the pivot.
        for (int i = targets.size() - 1; i >= 0; i--) {
            Target t = targets.get(i);
            if (!(server.getEntity(t.id) instanceof ItemEntity item) || !item.isAlive()
                    || !aabb.contains(SuctionEngine.centre(item))
                    || !SuctionEngine.clearAirFrom(level, worldPosition, pivot, SuctionEngine.centre(item))) {
                slots.release(t.key, t.count);
                targets.remove(i);
            }
        }

        // Tops the target list back up to two from candidates the slots accept, skipping entities
        // already targeted and any whose whole stack count cannot be reserved.
        if (targets.size() < 2) {
            for (ItemEntity item : SuctionEngine.itemsFrom(level, worldPosition, pivot, aabb, slots::accepts, 24)) {
                if (targets.size() >= 2) break;
                if (targeted(item.getUUID())) continue;
                ItemKey key = ItemKey.of(item.getItem());
                int count = item.getItem().getCount();
                if (!slots.reserve(key, count)) continue;
                targets.add(new Target(item.getUUID(), key, count));
                // The servo sound plays only when the first target is taken on, not for the
                // second.
                if (targets.size() == 1) {
                    level.playSound(null, worldPosition, ModSounds.VACUUM_SERVO.get(), SoundSource.BLOCKS,
                            0.35f, 0.9f + level.random.nextFloat() * 0.2f);
                }
            }
        }
        if (targets.isEmpty()) return 0;

        // The first target leads: the mouth sits 0.4 blocks from the pivot toward its centre, or
        // straight along the facing normal if that entity is not found.
        Entity lead = server.getEntity(targets.get(0).id);
        aim = lead == null ? null : SuctionEngine.centre(lead);
        Vec3 mouth = aim == null ? pivot.add(out.scale(MOUTH_REACH))
                : pivot.add(aim.subtract(pivot).normalize().scale(MOUTH_REACH));
        Vec3 axis = aim == null ? out : aim.subtract(pivot).normalize();

        for (int i = targets.size() - 1; i >= 0; i--) {
            Target t = targets.get(i);
            // Targets whose entity vanished this tick are skipped here and cleaned up on the next
            // pass.
            if (!(server.getEntity(t.id) instanceof ItemEntity item)) continue;
            // Items more than 0.6 blocks from the mouth are pulled along the axis; closer ones are
            // caught.
            if (SuctionEngine.centre(item).distanceTo(mouth) > 0.6) {
                SuctionEngine.pull(item, mouth, axis, 1.0, item.getId());
                continue;
            }
            // If VacuumDraw.canAfford refuses, the target keeps its reservation and the catch is
            // tried again next tick.
            if (!VacuumDraw.canAfford(energy, 0, 24)) continue;
            ItemStack whole = item.getItem();
            // The stack may have changed since it was reserved: with 16 reserved and 10 now
            // present, 10 are committed and 6 released; if it grew to 20, 16 are committed and 4
            // stay on the ground.
            int n = Math.min(t.count, whole.getCount());
            slots.commit(t.key, n);
            if (t.count > n) slots.release(t.key, t.count - n);
            energy -= 24;
            spent += 24;
            caughtTotal++;
            VacuumNet.gulp(level, SuctionEngine.centre(item), mouth, whole, item.getId(), 0.3f);
            // Discards the entity only when it was fully taken; otherwise it keeps the remainder.
            if (whole.getCount() <= n) item.discard();
            else item.setItem(whole.copyWithCount(whole.getCount() - n));
            targets.remove(i);
        }
        return spent;
    }

    private boolean targeted(UUID id) {
        for (Target t : targets) if (t.id.equals(id)) return true;
        return false;
    }

    private void releaseAll() {
        // Every outstanding reservation is returned before the list is emptied, so no slot space
        // stays held.
        for (Target t : targets) slots.release(t.key, t.count);
        targets.clear();
    }

    // =========================================================
    //  Client arm motion
    // =========================================================

    /** Idle scan rate, degrees per tick. */
    private static final double IDLE_SWEEP = 1.5;

    private void clientTick() {
        long time = level.getGameTime();
        float tYaw, tPitch;
        switch (state) {
            case PULL -> {
                // With no aim yet, the target is the current pose, so the arm holds still.
                if (aim == null) { tYaw = yaw; tPitch = pitch; }
                else {
                    // Works in the mounted frame: yaw is atan2(-x, -z), so an offset of (-1, 0, 0)
                    // gives 90 degrees, and pitch is the elevation above the horizontal.
                    Vec3 d = VacuumFrame.toMounted(facing(), aim.subtract(pivot()));
                    tYaw = (float) Math.toDegrees(Math.atan2(-d.x, -d.z));
                    tPitch = (float) Math.toDegrees(Math.atan2(d.y, Math.hypot(d.x, d.z)));
                }
            }
            case FULL -> { tYaw = 0; tPitch = -58; }
            case DISABLED -> { tYaw = 0; tPitch = 72; }
            case IDLE -> {
                // Sweeps 1.5 degrees per tick, with each block's phase offset by the low 8 bits of
                // its position hash.
                tYaw = Mth.wrapDegrees((float) (time * IDLE_SWEEP + (worldPosition.hashCode() & 0xFF)));
                // Pitch drifts between -14 and -2 degrees.
                tPitch = -8 + (float) Math.sin(time * 0.021) * 6.0f;
            }
            default -> { tYaw = 0; tPitch = -48; }           // OFF
        }
        // Damped spring: stiffer while pulling, with velocity scaled by 0.62 each tick; the yaw
        // error is wrapped so it turns the short way, e.g. from -170 toward 170 the error is -20.
        float gain = state == State.PULL ? 0.3f : 0.08f;
        yawVel = (yawVel + Mth.wrapDegrees(tYaw - yaw) * gain) * 0.62f;
        pitchVel = (pitchVel + (tPitch - pitch) * gain) * 0.62f;
        yaw = Mth.wrapDegrees(yaw + yawVel);
        // Pitch is held between -80 and 85 degrees.
        pitch = Mth.clamp(pitch + pitchVel, -80f, 85f);

        if (state == State.PULL || state == State.IDLE) drum += state == State.PULL ? 18f : 3f;

        // The air cone runs from the mouth toward the aim, capped at 4 blocks long.
        if (state == State.PULL && aim != null) {
            Vec3 pivot = pivot();
            Vec3 mouth = pivot.add(aim.subtract(pivot).normalize().scale(MOUTH_REACH));
            VacuumAirStream.cone(level, mouth, aim.subtract(mouth),
                    Math.min(4.0, aim.distanceTo(mouth)), 0.5, 2);
        }
        if (state == State.PULL) {
            VacuumSoundInstance.startIfNeeded(this, worldPosition, 1.3f);
        }
    }

    // =========================================================
    //  Sound (VacuumSoundHost)
    // =========================================================

    private boolean soundPlaying;

    @Override public boolean fanRunning() { return state == State.PULL; }
    @Override public boolean isSoundPlaying() { return soundPlaying; }
    @Override public void setSoundPlaying(boolean playing) { soundPlaying = playing; }

    // =========================================================
    //  Goggles
    // =========================================================

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        tooltip.add(FeGoggle.title(Component.translatable("block.create_stats.vacuum_sniffer")));
        tooltip.add(switch (state) {
            case PULL -> FeGoggle.ok("Inhaling");
            case IDLE -> FeGoggle.ok("Scanning");
            case FULL -> FeGoggle.warn("Full: all three kinds are topped up");
            // DISABLED covers two causes; panel suppression is checked first and otherwise
            // redstone is named.
            case DISABLED -> FeGoggle.warn(managed.isSuppressed() ? "Off at the panel" : "Parked by redstone");
            default -> FeGoggle.bad("No power");
        });
        slots.rules();
        for (int i = 0; i < 3; i++) {
            ItemStack stack = slots.getStackInSlot(i);
            tooltip.add(stack.isEmpty()
                    ? FeGoggle.dim("Slot " + (i + 1) + ": free, takes anything")
                    : FeGoggle.dim(stack.getHoverName().getString() + " "
                            + stack.getCount() + " / " + stack.getMaxStackSize()));
        }
        tooltip.add(FeGoggle.draw(measuredDraw));
        tooltip.add(FeGoggle.stored(energy, 2000));
        return true;
    }

    // =========================================================
    //  FeManagedLoad
    // =========================================================

    @Override public int ratedDrawFePerTick() { return ratedDraw; }
    @Override public int measuredDrawFePerTick() { return measuredDraw; }
    @Override public FePriority managedPriority() { return managed.priority(); }
    @Override public void setManagedPriority(FePriority p) { managed.setPriority(p); setChanged(); }
    @Override public FeLock managedLock() { return managed.lock(); }
    @Override public void setManagedLock(FeLock l) { managed.setLock(l); setChanged(); }
    @Override public void setManagedShed(boolean shed) { managed.setShed(shed); }
    @Override public boolean isManagedShed() { return managed.isShed(); }
    @Override public long nodeKey() { return worldPosition.asLong(); }
    /**
     * No grid-side buffer is reported; the block's own 2000 FE buffer is reached through
     * attachedStorage instead.
     */
    @Override public int storedEnergy() { return 0; }
    @Override public void setStoredEnergy(int fe) { }
    @Override public int bufferCapacity() { return 0; }
    @Override public int transferRate() { return 128; }
    @Override public IEnergyStorage attachedStorage() { return energyView; }
    /**
     * Gone once removed or when the grid's level is not this block's level.
     */
    @Override public boolean isGone(Level grid) { return isRemoved() || getLevel() != grid; }
    @Override public void setLastFlow(int fe) { }

    @Override public void adoptNetwork(com.alsator.power.FeWireNetwork n) { network = n; }
    @Nullable @Override public com.alsator.power.FeWireNetwork network() { return network; }
    /**
     * Marks the old network dirty and drops the reference, so the next tick rebuilds it.
     */
    @Override public void invalidateNetwork() { if (network != null) { network.markDirty(); network = null; } }

    @Override
    public void remove() { invalidateNetwork(); super.remove(); }

    // =========================================================
    //  NBT
    // =========================================================

    @Override
    public void writeSafe(CompoundTag tag, HolderLookup.Provider registries) {
        super.writeSafe(tag, registries);
        // The safe copy always records the default priority rather than this block's own.
        tag.putInt("Tier", FePriority.DEFAULT.ordinal());
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putInt("Energy", energy);
        tag.putInt("Tier", managed.priorityOrdinal());
        tag.putInt("Lock", managed.lockOrdinal());
        tag.put("Slots", slots.save(registries));
        // State, draw and aim go only to the client; aim keys are left out when aim is null.
        if (clientPacket) {
            tag.putInt("State", state.ordinal());
            tag.putInt("Draw", measuredDraw);
            if (aim != null) {
                tag.putDouble("AimX", aim.x);
                tag.putDouble("AimY", aim.y);
                tag.putDouble("AimZ", aim.z);
            }
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // Clamped so stored data cannot exceed the 2000 buffer or go negative.
        energy = Mth.clamp(tag.getInt("Energy"), 0, 2000);
        managed.load(tag.getInt("Tier"), tag.getInt("Lock"));
        // Slots are loaded only when a list is present, so otherwise the current contents stay as
        // they are.
        if (tag.contains("Slots", net.minecraft.nbt.Tag.TAG_LIST)) {
            slots.load(tag.getList("Slots", net.minecraft.nbt.Tag.TAG_COMPOUND), registries);
        }
        if (clientPacket) {
            state = State.of(tag.getInt("State"));
            measuredDraw = tag.getInt("Draw");
            // The absence of AimX reads back as a null aim, mirroring write.
            aim = tag.contains("AimX")
                    ? new Vec3(tag.getDouble("AimX"), tag.getDouble("AimY"), tag.getDouble("AimZ"))
                    : null;
        }
    }

    /** One reserved gulp: the item it chose and the units reserved from its slot. */
    private record Target(UUID id, ItemKey key, int count) { }
}
