/*
 * Runs a vacuum block that lends one player a suction wand, and each trigger pull calls suck,
 * which charges FE from a private 4,000 FE tank. suck pulls nearby item entities toward the wand
 * head, catches the close ones into a 9-slot receiver, and cracks and then breaks an aimed loose
 * block into the receiver. The server tick works the FE wire network, checks the holder every 10
 * ticks and charges idle upkeep. It also turns this tick's spending into measuredDraw, runs the
 * dump cycle that empties the receiver into the item handler below, and picks a State that is
 * synced at most every two ticks. suck and tick share suckingUntil, lastSuck and spentThisTick,
 * while the client side only animates the flap and starts the loop sound from the synced state.
 */
package com.alsator.blockentity;

import com.alsator.client.VacuumSoundInstance;
import com.alsator.power.FeGoggle;
import com.alsator.power.FeGridMember;
import com.alsator.power.FeLock;
import com.alsator.power.FeManagedLoad;
import com.alsator.power.FeManagedState;
import com.alsator.power.FePriority;
import com.alsator.power.FeWireNetwork;
import com.alsator.registry.ModBlockEntities;
import com.alsator.registry.ModDataComponents;
import com.alsator.registry.ModItems;
import com.alsator.registry.ModSounds;
import com.alsator.vacuum.HoseTether;
import com.alsator.vacuum.LooseBlocks;
import com.alsator.vacuum.SuctionEngine;
import com.alsator.vacuum.SuctionReach;
import com.alsator.vacuum.VacuumCatch;
import com.alsator.vacuum.VacuumDraw;
import com.alsator.vacuum.VacuumFrame;
import com.alsator.vacuum.VacuumNet;
import com.alsator.vacuum.VacuumSoundHost;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

import org.jetbrains.annotations.Nullable;

/**
 * The vacuum cleaner. Hands out a suction wand tied to this block; while its holder pulls the
 * trigger within the hose's tether, the cleaner pulls in item drops and lifts loose blocks into its
 * receiver, paying for each from its own FE tank. Once nothing has been sucked for a while, it dumps
 * the receiver into the item handler below.
 */
public class VacuumCleanerBE extends SmartBlockEntity
        implements FeGridMember, FeManagedLoad, VacuumSoundHost, IHaveGoggleInformation {

    /** Where the hose port sits on the front face, in 1/16 units. */
    public static final double PORT_X = 8.0;
    public static final double PORT_Y = 10.0;
    public static final double PORT_Z = 0.25;

    /** Ticks into a dump at which the flap opens and the receiver empties. */
    public static final int DUMP_OPEN = 5;
    /** Total length of a dump, in ticks. */
    public static final int DUMP_TOTAL = 18;
    /** Idle ticks after the last suck before a dump is allowed. */
    private static final int SETTLE = 10;

    /**
     * FE in the tank, kept within 0..BE_BUFFER; it only grows through energyView.receiveEnergy and
     * is spent by suction, catches, lifts and idle upkeep.
     */
    private int energy;
    /**
     * Set every server tick: 0 when redstone-powered or forced off, 40 while the hose is out,
     * otherwise 1.
     */
    private int ratedDraw;
    /**
     * FE actually spent over the last completed tick; also sent to clients as "Draw" for the
     * goggle tooltip.
     */
    private int measuredDraw;
    /** FE spent during the current tick; becomes {@link #measuredDraw}. */
    private int spentThisTick;
    /**
     * Holds the priority, lock and shed flags set through the FeManagedLoad methods; priority and
     * lock are saved as Tier and Lock.
     */
    private final FeManagedState managed = new FeManagedState();
    /**
     * Rebuilt in tick whenever it is null or marked dirty.
     */
    @Nullable
    private FeWireNetwork network;

    /**
     * Nine slots; every change marks the block dirty and schedules a client sync through
     * onReceiverChanged.
     */
    private final VacuumCatch receiver = new VacuumCatch(9, this::onReceiverChanged);

    /**
     * UUID of the player the wand was given to, or null while the hose is parked; only this
     * player's suck calls do anything.
     */
    @Nullable
    private UUID holder;
    /** Tick up to which the cleaner counts as sucking. */
    private long suckingUntil = -1000L;
    /** Last server tick a suck ran in: feeds the dump settle window. */
    private long lastSuck = -1000L;
    /** Game tick whose suction cost has already been paid. */
    private long paidTick = -1L;
    /**
     * 0 when no dump is running; otherwise counts 1 up to DUMP_TOTAL, one step per tick.
     */
    private int dumpTick;
    /**
     * True only when a handler exists below and would take none of the receiver's items.
     */
    private boolean belowFull;
    /**
     * Recomputed every server tick and synced to clients, where it drives the flap, the sound and
     * the tooltip.
     */
    private State state = State.OFF;
    /**
     * With syncCooldown this keeps data packets to at most one every two ticks.
     */
    private boolean syncDue;
    private int syncCooldown;
    /**
     * Raised once per caught item entity and once per lifted block.
     */
    private int caughtTotal;
    /** Rate-limits the full-receiver warning to one per 40 ticks. */
    private long fullWarnedAt = -1000L;

    /** Client-side flap animation, read by the renderer each frame. */
    public float flapPrev;
    /**
     * Eases toward 1 (open) or 0 (closed) in clientTick.
     */
    public float flap;
    /**
     * Set and read through setSoundPlaying and isSoundPlaying.
     */
    private boolean soundPlaying;

    /**
     * Insert-only view of the tank: extraction always returns 0. The same object is handed out by
     * energyHandle and attachedStorage.
     */
    private final IEnergyStorage energyView = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int amount, boolean simulate) {
            // Accepts only what fits: with energy 3,900 and an offer of 256, room is 100 and 100
            // is accepted.
            int room = BE_BUFFER - energy;
            int accepted = Math.min(amount, room);
            // When the tank is full nothing changes and the block is not marked dirty.
            if (accepted <= 0) return 0;
            if (!simulate) {
                energy += accepted;
                setChanged();
            }
            return accepted;
        }

        @Override
        public int extractEnergy(int amount, boolean simulate) {
            return 0;
        }

        @Override
        public int getEnergyStored() {
            return energy;
        }

        @Override
        public int getMaxEnergyStored() {
            return BE_BUFFER;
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

    /** FE the housing's tank holds. */
    private static final int BE_BUFFER = 4_000;

    public VacuumCleanerBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The port is the only item handler this block offers. */
    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        // Every side, including a null side, gets the same receiver.outside() view.
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.VACUUM_CLEANER.get(),
                (be, side) -> be.receiver.outside());
    }

    /**
     * No Create behaviours; all logic sits in tick and suck.
     */
    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {}

    public IEnergyStorage energyHandle() {
        return energyView;
    }

    /**
     * Falls back to NORTH when the current state has no FACING property, so port() always has a
     * direction.
     */
    public Direction facing() {
        BlockState state = getBlockState();
        return state.hasProperty(HorizontalDirectionalBlock.FACING)
                ? state.getValue(HorizontalDirectionalBlock.FACING)
                : Direction.NORTH;
    }

    public State state() {
        return state;
    }

    public VacuumCatch receiver() {
        return receiver;
    }

    @Nullable
    public UUID holder() {
        return holder;
    }

    public boolean belowFull() {
        return belowFull;
    }

    public int dumpTick() {
        return dumpTick;
    }

    /**
     * World position of the hose port, built by VacuumFrame from the PORT_* offsets and the
     * facing; the tether is measured from here.
     */
    public Vec3 port() {
        return VacuumFrame.horizontal(worldPosition, facing(), PORT_X, PORT_Y, PORT_Z);
    }

    /** Empties the receiver and returns what it held. */
    public List<ItemStack> dropContents() {
        return receiver.drain();
    }

    /**
     * Receiver callback: persists the change and asks tick to send fresh data.
     */
    private void onReceiverChanged() {
        setChanged();
        syncDue = true;
    }

    // The hose

    /** Hands out a wand tied to this block, or returns why not. */
    @Nullable
    public Component takeHose(Player player) {
        // Another player has the hose: returns a refusal naming them, or "someone" when that
        // player is not found in this level.
        if (holder != null && !holder.equals(player.getUUID())) {
            Player other = level.getPlayerByUUID(holder);
            return Component.translatable("block.create_stats.vacuum_cleaner.hose_in_use",
                    other == null ? "someone" : other.getName().getString());
        }
        if (holder != null) return null; // the player already holds this hose
        // The wand stores this block's dimension and position; holds and removeWandsFrom match
        // wands to this cleaner by that value.
        ItemStack stick = new ItemStack(ModItems.SUCTION_WAND.get());
        stick.set(ModDataComponents.VACUUM_HOSE.get(), GlobalPos.of(level.dimension(), worldPosition));
        player.setItemInHand(InteractionHand.MAIN_HAND, stick);
        holder = player.getUUID();
        level.playSound(null, worldPosition, ModSounds.VACUUM_HOSE_TAKE.get(), SoundSource.BLOCKS, 0.7F, 1.0F);
        syncDue = true;
        setChanged();
        return null;
    }

    /** Takes the hose back: removes this block's wands from the holder's inventory, if they are online. */
    public void reclaimHose() {
        // Nothing to do while parked.
        if (holder == null) return;
        Player player = level.getPlayerByUUID(holder);
        // A holder who is not found keeps the wand, but with holder cleared here suck ignores it.
        if (player != null) removeWandsFrom(player);
        holder = null;
        // Any lift in progress is cancelled and its crack overlay cleared.
        dropLift();
        level.playSound(null, worldPosition, ModSounds.VACUUM_HOSE_RETURN.get(), SoundSource.BLOCKS, 0.7F, 1.0F);
        syncDue = true;
        setChanged();
    }

    /**
     * Clears every wand tied to this cleaner, in any slot; wands tied to other cleaners stay.
     */
    private void removeWandsFrom(Player player) {
        GlobalPos mine = GlobalPos.of(level.dimension(), worldPosition);
        Inventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.is(ModItems.SUCTION_WAND.get()) && mine.equals(stack.get(ModDataComponents.VACUUM_HOSE.get())))
                inventory.setItem(i, ItemStack.EMPTY);
        }
    }

    /**
     * Same match as removeWandsFrom, stopping at the first wand found.
     */
    private boolean holds(Player player) {
        GlobalPos mine = GlobalPos.of(level.dimension(), worldPosition);
        Inventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.is(ModItems.SUCTION_WAND.get()) && mine.equals(stack.get(ModDataComponents.VACUUM_HOSE.get())))
                return true;
        }
        return false;
    }

    /** Where the head end of the wand is: a little ahead of and below the player's eyes. */
    public static Vec3 wandHead(Player player) {
        // Both the suction mouth and the tether's far end: 1.05 blocks along the look direction
        // and 0.28 below the eyes.
        return player.getEyePosition().add(player.getLookAngle().scale(1.05)).add(0.0, -0.28, 0.0);
    }

    // Suction: the stick's trigger lands here

    /**
     * One trigger pull through the hose: pulls and catches item drops near the aimed point, then
     * works on the aimed block.
     */
    public void suck(Player player) {
        // Only server-side calls from the current holder count.
        if (level == null || level.isClientSide() || holder == null || !holder.equals(player.getUUID())) return;
        long time = level.getGameTime();
        // While disabled or mid-dump a pull does nothing and costs nothing.
        if (state == State.DISABLED || dumpTick > 0) return;
        // anyRoom also sees empty slots; hasEmptySlot is the quick first test.
        if (!receiver.hasEmptySlot() && !anyRoom()) {
            warnFull(player, time);
            return;
        }
        // The suction itself is paid once per tick.
        if (paidTick != time) {
            // paidTick makes repeat calls in the same game tick free: two pulls at tick 100 cost
            // 40 FE once. With under 40 FE the pull does nothing.
            if (energy < 40) return;
            energy -= 40;
            spentThisTick += 40;
            paidTick = time;
        }
        // tick treats time <= suckingUntil as sucking, so a pull at tick 100 keeps the state SUCK
        // in ticks 100 and 101, whether it ran before or after that tick.
        suckingUntil = time + 1;
        // Restarts the SETTLE wait that dump checks before emptying the receiver.
        lastSuck = time;

        Vec3 mouth = wandHead(player);
        // Beyond the tether the hose snaps back at once; the 40 FE for this tick is already spent.
        if (!HoseTether.reaches(new double[]{port().x, port().y, port().z},
                new double[]{mouth.x, mouth.y, mouth.z})) {
            reclaimHose();
            return;
        }

        // Items first, from the area around the aimed point and the wand head.
        HitResult hover = player.pick(player.blockInteractionRange(), 1.0F, false);
        Vec3 aim = hover.getLocation();
        SuctionReach.Box reach = SuctionReach.cleaner(aim.x, aim.y, aim.z);
        // minmax takes the bounding box of both: the reach box around the aimed point plus a
        // 0.8-inflated box around the mouth.
        AABB box = new AABB(reach.minX(), reach.minY(), reach.minZ(), reach.maxX(), reach.maxY(), reach.maxZ())
                .minmax(new AABB(mouth, mouth).inflate(0.8));
        // Passed to SuctionEngine.pull with each item being drawn in.
        Vec3 pullBack = player.getLookAngle().scale(-1.0);
        int caught = 0;
        // The filter keeps only items the receiver still has room for.
        for (ItemEntity entity : SuctionEngine.items(level, mouth, box, item -> receiver.room(item) > 0, 16)) {
            Vec3 centre = SuctionEngine.centre(entity);
            // Items farther than 0.85 blocks from the mouth are only pulled this call, not caught.
            if (centre.distanceTo(mouth) > 0.85) {
                SuctionEngine.pull(entity, mouth, pullBack, 1.0, entity.getId());
                continue;
            }
            // At most two catches per tick, 16 FE each.
            if (caught >= 2 || !VacuumDraw.canAfford(energy, 0, 16)) continue;
            ItemStack stack = entity.getItem();
            ItemStack left = receiver.accept(stack);
            // Nothing is charged when the receiver took none of the stack.
            if (left.getCount() == stack.getCount()) continue; // the receiver took none of it
            energy -= 16;
            spentThisTick += 16;
            caught++;
            caughtTotal++;
            VacuumNet.gulp(level, centre, mouth, stack, entity.getId(), 0.2F);
            // A partial catch leaves the remainder in the world entity.
            if (left.isEmpty()) entity.discard();
            else entity.setItem(left);
        }

        // Then the aimed block.
        if (player instanceof ServerPlayer server) lift(server, hover, mouth, time);
    }

    /** Holds the trigger on a loose block: cracks it over time, then breaks it into the receiver. */
    private void lift(ServerPlayer player, HitResult hover, Vec3 mouth, long time) {
        // Aiming at air or at an entity cancels any lift in progress.
        if (!(hover instanceof BlockHitResult hit) || hover.getType() != HitResult.Type.BLOCK) {
            dropLift();
            return;
        }
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        // Aim at a door's upper half but work on the lower half.
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER) {
            pos = pos.below();
            state = level.getBlockState(pos);
        }
        // A refused block is not tried again until the aim moves off it.
        if (refused != null && !refused.equals(pos)) refused = null;
        // Blocks that SuctionEngine.loose rejects, and the remembered refused block, cancel the
        // lift.
        if (refused != null || !SuctionEngine.loose(level, pos, state)) {
            dropLift();
            return;
        }
        // A new target restarts progress; the ticks needed come from the block's hardness, whether
        // it is shovel-mineable and whether it needs the correct tool.
        if (!pos.equals(liftPos)) {
            dropLift();
            liftPos = pos.immutable();
            liftNeeded = LooseBlocks.ticksToLift(state.getDestroySpeed(level, pos),
                    state.is(BlockTags.MINEABLE_WITH_SHOVEL), state.requiresCorrectToolForDrops());
        }

        ServerLevel server = (ServerLevel) level;
        // Progress is capped at liftNeeded, so holding on a finished block while waiting for FE or
        // room does not grow it.
        liftTicks = Math.min(liftNeeded, liftTicks + 1);
        int stage = LooseBlocks.crackStage(liftTicks, liftNeeded);
        // Crack updates go out only when the stage changes; liftStage starts at -1, so the first
        // stage is always sent.
        if (stage != liftStage) {
            liftStage = stage;
            server.destroyBlockProgress(crackId(), pos, stage);
        }
        // Hit sound on the first lift tick, then on every game tick divisible by 4.
        if (liftTicks == 1 || time % 4 == 0) {
            SoundType sound = state.getSoundType(level, pos, player);
            level.playSound(null, pos, sound.getHitSound(), SoundSource.BLOCKS,
                    (sound.getVolume() + 1.0F) / 8.0F, sound.getPitch() * 0.5F);
        }
        // A finished lift waits here, progress kept, until 24 FE is available.
        if (liftTicks < liftNeeded || !VacuumDraw.canAfford(energy, 0, 24)) return;

        // Drops are worked out before the block is removed, using the item the player is currently
        // using, if any, as the tool.
        List<ItemStack> drops = Block.getDrops(state, server, pos, null, player,
                player.isUsingItem() ? player.getUseItem() : ItemStack.EMPTY);
        // Progress is kept, so the block breaks as soon as room appears.
        if (!receiver.fitsAll(drops)) {
            warnFull(player, time);
            return;
        }
        // A denied interaction or cancelled break event is stored in refused, so the block is not
        // retried while the aim stays on it.
        if (!level.mayInteract(player, pos) || CommonHooks.fireBlockBreak(level,
                player.gameMode.getGameModeForPlayer(), player, pos, state).isCanceled()) {
            dropLift();
            refused = pos.immutable();
            return;
        }
        // The overlay is cleared before the break, and progress resets, whatever the outcome.
        dropLift();
        // Breaks without world drops, since the drops above go to the receiver instead; if the
        // break fails, nothing is charged.
        if (!level.destroyBlock(pos, false, player)) return;

        energy -= 24;
        spentThisTick += 24;
        caughtTotal++;
        Vec3 at = Vec3.atCenterOf(pos);
        int seen = 0;
        for (ItemStack stack : drops) {
            if (stack.isEmpty()) continue;
            receiver.accept(stack); // receiver.fitsAll checked above
            // At most three gulp effects per block, each keyed by the position's long value times
            // 31 plus its index.
            if (seen < 3) {
                VacuumNet.gulp(level, at, mouth, stack, (int) (pos.asLong() * 31 + seen), 0.25F);
                seen++;
            }
        }
    }

    /**
     * Sending progress -1 clears the crack overlay at the old position; only done server-side.
     */
    private void dropLift() {
        if (liftPos != null && level instanceof ServerLevel server)
            server.destroyBlockProgress(crackId(), liftPos, -1);
        liftPos = null;
        liftTicks = 0;
        liftStage = -1;
    }

    /**
     * Forces the sign bit on: a hash of 0x12345678 gives 0x92345678.
     */
    private int crackId() {
        // Negative, derived from this block's position.
        return 0x80000000 | (worldPosition.hashCode() & 0x7FFFFFFF);
    }

    private void warnFull(Player player, long time) {
        // Example: warned at tick 100, the next warning can show at tick 140.
        if (time - fullWarnedAt >= 40) {
            fullWarnedAt = time;
            player.displayClientMessage(Component.translatable("item.create_stats.suction_wand.full"), true);
        }
    }

    /**
     * Also true for an empty slot, so on its own it answers whether anything more can be taken.
     */
    private boolean anyRoom() {
        // Room left in a partly filled stack counts too.
        for (int slot = 0; slot < receiver.getSlots(); slot++) {
            ItemStack stack = receiver.getStackInSlot(slot);
            // Compares against the item's own max stack size, not a slot limit.
            if (stack.isEmpty() || stack.getCount() < stack.getMaxStackSize()) return true;
        }
        return false;
    }

    // Ticking

    /** A block whose break was refused; not retried while the aim stays on it. */
    @Nullable
    private BlockPos refused;

    /** Ticks into a lift, and the total it needs. */
    private int liftTicks;
    private int liftNeeded;
    /**
     * -1 means no crack stage has been sent for liftPos.
     */
    private int liftStage = -1;
    @Nullable
    private BlockPos liftPos;

    @Override
    public void tick() {
        super.tick();
        if (level == null) return;
        if (level.isClientSide()) {
            clientTick();
            return;
        }
        // The FE network is rebuilt when missing or dirty, then solved, before this block reads
        // its own state.
        if (network == null || network.isDirty()) FeWireNetwork.buildFrom(this);
        if (network != null) network.solveOnce(level);
        // Shedding is cleared whenever this block is not under PDU management this tick.
        if (network == null || !network.isPduManaged(level.getGameTime())) setManagedShed(false);

        long time = level.getGameTime();
        boolean redstoned = level.hasNeighborSignal(worldPosition);
        // Runs before sucking is read; it may reclaim the hose and cancel a lift.
        checkHolder(time);
        boolean sucking = suckingUntil >= time;
        // Trigger released: lift progress and the crack overlay are dropped.
        if (!sucking && liftPos != null) dropLift();

        // The rating tells the grid what this block may draw, separate from what it actually
        // spent.
        ratedDraw = redstoned || managed.isForcedOff() ? 0 : holder != null ? 40 : 1;

        // Idle upkeep of 1 FE per tick while not sucking.
        if (!sucking && energy >= 1) {
            energy--;
            spentThisTick++;
        }
        // Example: a tick with the 40 FE suction charge and two 16 FE catches records 72; an idle
        // tick records 1.
        measuredDraw = spentThisTick;
        spentThisTick = 0;

        State prev = state;
        // Runs before the state choice, so a dump started or ended this tick shows in the new
        // state.
        dump(time, sucking);
        // First match wins: disabled, dumping, sucking, no power, full, else idle.
        if (redstoned || managed.isSuppressed()) state = State.DISABLED;
        else if (dumpTick > 0) state = State.DUMP;
        else if (sucking) state = State.SUCK;
        else if (energy < 1) state = State.OFF;
        else if (!receiver.hasEmptySlot() && !anyRoom()) state = State.FULL;
        else state = State.IDLE;
        if (state != prev) syncDue = true;

        // The cooldown only counts down while a sync is due. After a send it is 2, so the next
        // send comes two due ticks later, and the first sync after a quiet spell goes out at once.
        if (syncDue && --syncCooldown <= 0) {
            syncDue = false;
            syncCooldown = 2;
            sendData();
        }
        // Marked dirty every tick, since energy changes even when idle.
        setChanged();
    }

    /**
     * Every 10 ticks, takes the hose back if its holder is gone, no longer carries the wand, or has
     * moved the wand beyond the tether.
     */
    private void checkHolder(long time) {
        // Only every 10 game ticks, and only while the hose is out.
        if (holder == null || time % 10 != 0) return;
        Player player = level.getPlayerByUUID(holder);
        // Reclaimed when the holder is not found, is dead, or no longer carries a wand tied to
        // this cleaner.
        if (player == null || !player.isAlive() || !holds(player)) {
            reclaimHose();
            return;
        }
        // The same tether test suck runs, now caught even when the trigger is not pulled.
        Vec3 port = port();
        Vec3 head = wandHead(player);
        if (!HoseTether.reaches(new double[]{port.x, port.y, port.z}, new double[]{head.x, head.y, head.z}))
            reclaimHose();
    }

    private void dump(long time, boolean sucking) {
        // The handler below is looked up through its top face each tick; belowFull is refreshed
        // before any dump work.
        IItemHandler below = level.getCapability(Capabilities.ItemHandler.BLOCK, worldPosition.below(), Direction.UP);
        boolean wasFull = belowFull;
        belowFull = below != null && !acceptsAny(below);
        if (belowFull != wasFull) syncDue = true;

        // While a dump runs it only advances, and no new dump is considered.
        if (dumpTick > 0) {
            dumpTick++;
            // Items move on tick DUMP_OPEN (5); the cycle ends at DUMP_TOTAL (18).
            if (dumpTick == DUMP_OPEN) {
                for (int slot = 0; slot < receiver.getSlots(); slot++) {
                    // Simulated extraction of up to 64 from each slot, to learn what the slot
                    // could give.
                    ItemStack batch = receiver.extractItem(slot, 64, true);
                    // With no handler below at open time, items stay in the receiver.
                    if (batch.isEmpty() || below == null) continue;
                    ItemStack left = ItemHandlerHelper.insertItemStacked(below, batch, true);
                    int moved = batch.getCount() - left.getCount();
                    // Slots the handler below cannot take from are skipped.
                    if (moved <= 0) continue;
                    // Move only what the simulation showed would fit.
                    ItemHandlerHelper.insertItemStacked(below, receiver.extractItem(slot, moved, false), false);
                }
                level.playSound(null, worldPosition, ModSounds.VACUUM_FLAP.get(), SoundSource.BLOCKS, 0.6F, 1.0F);
            }
            // The closing sound plays and a sync is sent so clients reset their own count.
            if (dumpTick >= DUMP_TOTAL) {
                dumpTick = 0;
                level.playSound(null, worldPosition, ModSounds.VACUUM_FLAP.get(), SoundSource.BLOCKS, 0.45F, 0.75F);
                syncDue = true;
            }
            return;
        }
        // Dump only once nothing has been sucked for the settle window.
        boolean settled = !sucking && time - lastSuck >= SETTLE;
        // Example: with the last suck at tick 100, a dump can start at tick 110. It needs a
        // handler below that is not full and at least one stack held.
        if (settled && below != null && !belowFull && receiver.stacksHeld() > 0) {
            dumpTick = 1;
            syncDue = true;
        }
    }

    /** True when at least one item in the receiver would move into {@code below} right now. */
    private boolean acceptsAny(IItemHandler below) {
        // Probes one item of each held stack and returns true on the first that fits fully.
        for (int slot = 0; slot < receiver.getSlots(); slot++) {
            ItemStack probe = receiver.getStackInSlot(slot);
            if (probe.isEmpty()) continue;
            if (ItemHandlerHelper.insertItemStacked(below, probe.copyWithCount(1), true).isEmpty()) return true;
        }
        // With an empty receiver, probe with a stick to see whether the block below has any room.
        return receiver.stacksHeld() == 0
                ? ItemHandlerHelper.insertItemStacked(below, new ItemStack(Items.STICK), true).isEmpty()
                : false;
    }

    private void clientTick() {
        flapPrev = flap;
        // Target is open while dumpTick runs 1..11 (DUMP_OPEN + 7 is 12), then closed. Opening
        // moves 45% of the gap per tick (0 to 0.45 to 0.6975), closing 22%.
        float target = dumpTick > 0 && dumpTick < DUMP_OPEN + 7 ? 1 : 0; // up on open, down on close
        flap += (target - flap) * (target > flap ? 0.45F : 0.22F);

        // The client advances the dump count itself between syncs, capped at DUMP_TOTAL, so the
        // flap timing keeps running.
        if (dumpTick > 0) dumpTick = Math.min(DUMP_TOTAL, dumpTick + 1);
        // Asked every client tick while SUCK, passing this block as the sound host.
        if (state == State.SUCK) VacuumSoundInstance.startIfNeeded(this, worldPosition, 1.15F);
    }

    @Override
    public boolean fanRunning() {
        // True only in the SUCK state.
        return state == State.SUCK;
    }

    @Override
    public boolean isSoundPlaying() {
        return soundPlaying;
    }

    @Override
    public void setSoundPlaying(boolean playing) {
        soundPlaying = playing;
    }

    // FE plumbing

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean sneaking) {
        // Status line comes from the synced state, followed by the below-full warning, receiver
        // fill, measured draw and tank level.
        tooltip.add(FeGoggle.title(Component.translatable("block.create_stats.vacuum_cleaner")));
        tooltip.add(switch (state) {
            case IDLE -> FeGoggle.ok(holder == null ? "Hose parked" : "Hose out, trigger released");
            case SUCK -> FeGoggle.ok("Sucking");
            case DUMP -> FeGoggle.ok("Dropping a batch");
            case FULL -> FeGoggle.warn("Receiver full");
            // Distinguishes panel suppression from a redstone signal, both of which give DISABLED.
            case DISABLED -> FeGoggle.warn(managed.isSuppressed() ? "Off at the panel" : "Stopped by redstone");
            case OFF -> FeGoggle.bad("No power");
        });
        if (belowFull) tooltip.add(FeGoggle.warn("The block below is full"));
        tooltip.add(FeGoggle.dim("Receiver: " + receiver.stacksHeld() + " / " + receiver.getSlots()));
        tooltip.add(FeGoggle.draw(measuredDraw));
        tooltip.add(FeGoggle.stored(energy, BE_BUFFER));
        return true;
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
        // The shed flag is not written to NBT; tick clears it when no PDU manages this block.
        managed.setShed(shed);
    }

    @Override
    public boolean isManagedShed() {
        return managed.isShed();
    }

    @Override
    public long nodeKey() {
        // The block position packed into a long identifies this member in the network.
        return worldPosition.asLong();
    }

    @Override
    public int storedEnergy() {
        // The grid sees no storage of its own here; the tank is reachable only through
        // attachedStorage.
        return 0;
    }

    @Override
    public void setStoredEnergy(int value) {}

    @Override
    public int bufferCapacity() {
        return 0;
    }

    @Override
    public int transferRate() {
        // Fixed 256 FE per tick.
        return 256;
    }

    @Override
    public IEnergyStorage attachedStorage() {
        return energyView;
    }

    @Override
    public boolean isGone(Level level) {
        // Gone once removed or when asked about a level other than its own.
        return isRemoved() || getLevel() != level;
    }

    /**
     * Flow reports are ignored.
     */
    @Override
    public void setLastFlow(int fePerTick) {}

    @Override
    public void adoptNetwork(FeWireNetwork adopted) {
        network = adopted;
    }

    @Nullable
    @Override
    public FeWireNetwork network() {
        return network;
    }

    @Override
    public void invalidateNetwork() {
        // Marks the old network dirty so the other members rebuild, then forgets it; tick rebuilds
        // on the next server tick.
        if (network != null) {
            network.markDirty();
            network = null;
        }
    }

    @Override
    public void remove() {
        // Leaves the network and clears any crack overlay before the block goes.
        invalidateNetwork();
        dropLift();
        // The hose goes with the block: take the wand back from its holder.
        if (level != null && !level.isClientSide() && holder != null) {
            Player player = level.getPlayerByUUID(holder);
            if (player != null) removeWandsFrom(player);
            holder = null;
        }
        super.remove();
    }

    // NBT

    @Override
    public void writeSafe(CompoundTag tag, HolderLookup.Provider registries) {
        super.writeSafe(tag, registries);
        // Safe data carries only a default-priority Tier, leaving out energy, receiver, holder and
        // lock.
        tag.putInt("Tier", FePriority.DEFAULT.ordinal());
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        // Saved data: tank, priority and lock, receiver, holder and dump progress, so a dump
        // resumes after reload.
        tag.putInt("Energy", energy);
        tag.putInt("Tier", managed.priorityOrdinal());
        tag.putInt("Lock", managed.lockOrdinal());
        tag.put("Receiver", receiver.serializeNBT(registries));
        if (holder != null) tag.putUUID("Holder", holder);
        tag.putInt("Dump", dumpTick);
        // State, draw and the below-full flag go only to clients; the server recomputes them every
        // tick.
        if (clientPacket) {
            tag.putInt("State", state.ordinal());
            tag.putInt("Draw", measuredDraw);
            tag.putBoolean("BelowFull", belowFull);
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // Clamped so a stored value outside the tank's range cannot overfill it.
        energy = Mth.clamp(tag.getInt("Energy"), 0, BE_BUFFER);
        managed.load(tag.getInt("Tier"), tag.getInt("Lock"));
        if (tag.contains("Receiver")) receiver.deserializeNBT(registries, tag.getCompound("Receiver"));
        // A missing Holder clears the holder, which also parks the hose on the client.
        holder = tag.hasUUID("Holder") ? tag.getUUID("Holder") : null;
        dumpTick = tag.getInt("Dump");
        if (clientPacket) {
            state = State.of(tag.getInt("State"));
            measuredDraw = tag.getInt("Draw");
            belowFull = tag.getBoolean("BelowFull");
        }
    }

    /**
     * Order matters: ordinals are written to NBT and read back through of.
     */
    public enum State {
        OFF,
        IDLE,
        SUCK,
        DUMP,
        FULL,
        DISABLED;

        static State of(int ordinal) {
            State[] all = values();
            // Out-of-range ordinals read as OFF.
            return ordinal >= 0 && ordinal < all.length ? all[ordinal] : OFF;
        }
    }
}
