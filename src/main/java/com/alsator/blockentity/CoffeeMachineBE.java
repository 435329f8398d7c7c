/*
 * Runs a coffee machine block entity with an insert-only bean slot, an internal energy buffer that
 * the wire network fills through a receive-only energy view, and a tray mug that brew and froth
 * cycles fill. Player actions call the setters and the start methods. Those check readiness
 * through checkReady or checkFrothable, charge energy and beans up front and record a start time.
 * serverTick then solves the network, pays the idle draw and completes any cycle whose tick count
 * has elapsed. Renderer animations come from those stored game times plus the partial tick. State
 * changes go through sync, which pushes the full saved tag to clients, and link changes also
 * invalidate the network.
 */
package com.alsator.blockentity;

import com.alsator.block.CoffeeMachineBlock;
import com.alsator.block.MugContent;
import com.alsator.power.FeGridMember;
import com.alsator.power.FeLock;
import com.alsator.power.FeManagedLoad;
import com.alsator.power.FeManagedState;
import com.alsator.power.FePriority;
import com.alsator.power.FeStudPanel;
import com.alsator.power.FeWireNetwork;
import com.alsator.power.FeWireTerminal;
import com.alsator.power.Gateable;
import com.alsator.power.HomeAppliance;
import com.alsator.power.WireTier;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Coffee Machine block entity. It holds the beans, an internal FE buffer
 * fed from the wire network and a mug on the tray, and runs the brew and
 * froth cycles whose progress the renderer animates.
 */
public class CoffeeMachineBE extends BlockEntity implements FeGridMember, FeManagedLoad, FeWireTerminal, Gateable, HomeAppliance, IHaveGoggleInformation {

    /**
     * Length of one pull in ticks; finishBrew completes the cycle once this many ticks have passed
     * since brewStart, and both lever curves are measured against it.
     */
    public static final int BREW_TICKS = 44;

    /**
     * Ticks the lever takes to rise at the start of a pull; the pour only starts once they have
     * passed.
     */
    private static final int PULL_TICKS = 7;

    /**
     * Ticks the lever takes to fall back at the end of the cycle; the pour must finish before they
     * begin.
     */
    private static final int RETURN_TICKS = 10;

    /**
     * Fraction of a mug added by each completed pull, so three pulls give 1.02, clamped to 1 and
     * reported as full.
     */
    private static final float FILL_PER_BREW = 0.34F;

    /**
     * Ticks the pressure ramp takes to travel fully after the switch flips.
     */
    private static final float PRESSURE_TICKS = 40.0F;

    /**
     * Ticks the wand swing takes to travel fully.
     */
    private static final float WAND_TICKS = 8.0F;

    /**
     * Ticks the portafilter twist takes to travel fully.
     */
    private static final float LOCK_TICKS = 6.0F;

    /**
     * Upper bound on beans, enforced both by the item handler and by addBeans.
     */
    public static final int BEAN_CAPACITY = 64;

    /** Idle draw per tick while switched on. */
    private static final int IDLE_DRAW = 8;

    /** A full brew costs this much from the buffer at start. */
    private static final int BREW_COST = 900;

    /** Steaming the jug is cheaper than pulling a whole shot. */
    private static final int FROTH_COST = 450;

    /** The wand holds this long before the milk is ready. */
    public static final int FROTH_TICKS = 30;

    /**
     * Energy buffer capacity; it also scales the heartbeat drift threshold.
     */
    private static final int BUFFER = 4000;

    /**
     * Power switch state; while false, payIdle draws nothing and both start methods refuse with
     * OFF.
     */
    private boolean on;

    /** The steam wand swung out. */
    private boolean wandOut;

    /** The portafilter twisted into the group head; a pull is refused until it is. */
    private boolean locked;

    /**
     * Bean count, reduced by exactly one per started pull.
     */
    private int beans;

    /** Mug type on the tray, or -1. */
    private int mug = -1;

    /** Filled fraction of the tray mug, 0 empty, 1 full. */
    private float fill;

    /** The mug carries steamed milk; combined with a full fill it is a latte. */
    private boolean milk;

    /** Game time the wand began steaming, negative when idle. */
    private long frothStart = -1L;

    /** Game time the current brew cycle began, negative when idle. */
    private long brewStart = -1L;

    /** Game times the switch, the wand and the portafilter last changed. */
    private long switchTime = Long.MIN_VALUE;

    /**
     * Long.MIN_VALUE here and in the two times around it means the part has not moved since load,
     * and ramp then reports the settled end position.
     */
    private long wandTime = Long.MIN_VALUE;

    /**
     * Compared against game time by lockSwing to animate the portafilter twist.
     */
    private long lockTime = Long.MIN_VALUE;

    /** Fe banked from terminals, paid out as idle draw and brew costs. */
    private int energy;

    /** Last tick's intended and measured idle draw. */
    private int ratedDraw;

    /**
     * Zero whenever the machine is off or the idle draw could not be paid.
     */
    private int measuredDraw;

    /** Last stored-Fe value pushed to clients on the heartbeat. */
    private int lastSyncedEnergy;

    /**
     * Counts down once per server tick; when it reaches zero, heartbeat runs and resets it to 20.
     */
    private int syncCooldown;

    /** FePower load management state: priority, lock and shed. */
    private final FeManagedState managed = new FeManagedState();

    /** Wired links to other terminals and panels. */
    private final List<BlockPos> links = new ArrayList<>();

    /** Wire tier per link, keyed by packed position. */
    private final Map<Long, WireTier> linkTiers = new HashMap<>();

    /** The wire network this terminal belongs to, if built. */
    @Nullable
    private FeWireNetwork network;

    /** Accepts Cocoa Beans only; nothing can be taken back out. */
    private final IItemHandler itemHandle = new IItemHandler() {
        // One slot only, and the slot argument is ignored throughout.
        @Override
        public int getSlots() {
            return 1;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            // Builds a fresh stack from the bean count each call, so changing the returned stack
            // does not change the stored beans.
            return beans <= 0 ? ItemStack.EMPTY : new ItemStack(Items.COCOA_BEANS, beans);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // Anything other than Cocoa Beans is handed back untouched.
            if (!stack.is(Items.COCOA_BEANS)) {
                return stack;
            }
            // Room left caps the amount, e.g. 60 beans stored and a stack of 10 offered accepts 4.
            int accepted = Math.min(stack.getCount(), BEAN_CAPACITY - beans);
            if (accepted <= 0) {
                return stack;
            }
            // A simulated insert reports the same result but leaves the count unchanged and sends
            // no sync.
            if (!simulate) {
                beans += accepted;
                sync();
            }
            // The leftover is a new stack of the rest, 6 in the example above, or empty when
            // everything fit.
            return stack.getCount() == accepted ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - accepted);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Extraction always yields nothing, so hoppers below cannot pull beans out.
            return ItemStack.EMPTY;
        }

        @Override
        public int getSlotLimit(int slot) {
            return BEAN_CAPACITY;
        }

        public boolean isItemValid(int slot, ItemStack stack) {
            return stack.is(Items.COCOA_BEANS);
        }
    };

    public CoffeeMachineBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Gating switches the machine off; releasing the gate switches it back on. */
    @Override
    public void setGated(boolean gated) {
        // Releasing the gate switches the machine on even if it was off before it was gated.
        setOn(!gated);
    }

    @Override
    public boolean isGated() {
        // Any machine that is off reads as gated, whatever switched it off.
        return !isOn();
    }

    @Override
    public HomeAppliance.Category applianceCategory() {
        return HomeAppliance.Category.KITCHEN;
    }

    public IItemHandler itemHandle() {
        return itemHandle;
    }

    /** The face opposite the front, or south when the state has no facing. */
    public Direction backFace() {
        BlockState state = getBlockState();
        // Falls back to south when the block state lacks the facing property.
        return state.hasProperty(CoffeeMachineBlock.FACING)
                ? state.getValue(CoffeeMachineBlock.FACING).getOpposite()
                : Direction.SOUTH;
    }

    /** Beans are inserted from the top face or without a side. */
    public static void registerCapabilities(net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent event) {
        // Only an unsided query or the top face returns the handler; every other side returns
        // null, so beans can only be piped in from above.
        event.registerBlockEntity(
                net.neoforged.neoforge.capabilities.Capabilities.ItemHandler.BLOCK,
                com.alsator.registry.ModBlockEntities.COFFEE_MACHINE.get(),
                (be, side) -> side == null || side == net.minecraft.core.Direction.UP
                        ? be.itemHandle() : null);
    }
    public boolean isOn() {
        return on;
    }

    public boolean isWandOut() {
        return wandOut;
    }

    public boolean isLocked() {
        return locked;
    }

    public int beans() {
        return beans;
    }

    public int mug() {
        return mug;
    }

    public boolean hasMug() {
        return mug >= 0;
    }

    public int storedEnergyFe() {
        return energy;
    }

    /** The group head has a pull running. */
    public boolean isBrewing() {
        return brewStart >= 0;
    }

    public long brewElapsed() {
        // Returns -1 when idle or not yet in a level, which the animation methods treat as no
        // cycle running.
        if (brewStart < 0 || level == null) {
            return -1;
        }
        return level.getGameTime() - brewStart;
    }

    /**
     * Lever angle 0..1 at a tick offset into the pull: rises over the
     * pull, holds, then falls back over the return swing at the end of
     * the cycle.
     */
    public static float leverProgress(float elapsed) {
        // Outside the cycle the lever rests. Inside it, the lever rises for 7 ticks, holds at 1,
        // then falls over the last 10. At elapsed 3.5 it reads 0.5, at 20 it reads 1, and at 40
        // back is 4 so it reads 0.4.
        if (elapsed < 0 || elapsed >= BREW_TICKS) {
            return 0.0F;
        }
        if (elapsed < PULL_TICKS) {
            return elapsed / PULL_TICKS;
        }
        float back = BREW_TICKS - elapsed;
        if (back < RETURN_TICKS) {
            return back / RETURN_TICKS;
        }
        return 1.0F;
    }

    /** What leaves the spout rises linearly between the pull and the return swing. */
    public static float pourProgress(float elapsed) {
        // The divisor is 44 - 10 - 7 = 27, so the pour runs from tick 7 to tick 34. At elapsed 20
        // it gives 13/27, about 0.48, and it holds at 1 through the return swing.
        return Mth.clamp((elapsed - PULL_TICKS) / (BREW_TICKS - RETURN_TICKS - PULL_TICKS), 0.0F, 1.0F);
    }

    /**
     * True while the shot is actually leaving the spout: the lever is
     * pulled down and the pour has not finished.
     */
    public boolean isPouring() {
        long t = brewElapsed();
        // On whole ticks this is true from tick 6 (6/7 is above 0.85) through tick 33; from tick
        // 34 the pour reads 1 and it ends.
        return t >= 0 && leverProgress(t) > 0.85F && pourProgress(t) < 1.0F;
    }

    /** The lever angle for the renderer, 0..1. */
    public float leverSwing(float partial) {
        long t = brewElapsed();
        if (t < 0) {
            return 0.0F;
        }
        // Adds the partial tick so the lever moves smoothly between server ticks.
        return leverProgress(t + partial);
    }

    /** Mug fill for the renderer, climbing while the shot runs. */
    public float displayFill(float partial) {
        if (!hasMug()) {
            return 0.0F;
        }
        long t = brewElapsed();
        if (t < 0) {
            // With no cycle running, the stored fill is shown as it is.
            return fill;
        }
        // Shows the pour adding to the stored fill while the shot runs, up to the same 0.34 that
        // finishBrew later adds for real, so the display does not jump when the cycle ends.
        // Example: fill 0.34 at mid-pour 0.5 shows 0.51.
        return Math.min(1.0F, fill + pourProgress(t + partial) * FILL_PER_BREW);
    }

    /** True once the tray mug holds a full pour. */
    public boolean isFull() {
        // A small tolerance below 1 so float sums of the pour step still count as full.
        return fill >= 0.999F;
    }

    public boolean hasMilk() {
        return milk;
    }

    /** The wand is steaming. */
    public boolean isFrothing() {
        return frothStart >= 0;
    }

    /** 0..1 while frothing. */
    public float frothProgress(float partial) {
        if (frothStart < 0 || level == null) {
            return 0.0F;
        }
        // Example: 15 ticks into steaming gives 15/30 = 0.5; it clamps at 1 until finishFroth
        // clears the start.
        return Mth.clamp((level.getGameTime() - frothStart + partial) / FROTH_TICKS, 0.0F, 1.0F);
    }

    /** What the tray mug currently holds. */
    public MugContent trayContent() {
        // Derived from fullness and milk only, so a partly filled mug without milk reads the same
        // as an empty one here.
        return MugContent.of(isFull(), milk);
    }

    /** Pressure ramp 0..1 following the power switch. */
    public float pressure(float partial) {
        return ramp(switchTime, PRESSURE_TICKS, on, partial);
    }

    public float wandSwing(float partial) {
        return ramp(wandTime, WAND_TICKS, wandOut, partial);
    }

    public float lockSwing(float partial) {
        return ramp(lockTime, LOCK_TICKS, locked, partial);
    }

    private float ramp(long since, float ticks, boolean up, float partial) {
        // With no level or no recorded change, the ramp jumps straight to its end position instead
        // of measuring from Long.MIN_VALUE.
        if (level == null || since == Long.MIN_VALUE) {
            return up ? 1.0F : 0.0F;
        }
        // Example: the wand swung out at game time 100; at 104 with partial 0 this gives 4/8 =
        // 0.5, or 1 - 0.5 = 0.5 when it is swinging back in.
        float travelled = Mth.clamp((level.getGameTime() - since + partial) / ticks, 0.0F, 1.0F);
        // Going down inverts the travel, so a ramp that runs down starts from the top.
        return up ? travelled : 1.0F - travelled;
    }

    public void setOn(boolean on) {
        this.on = on;
        if (level != null) {
            // Every call restamps the switch time, even when the state does not change, so the
            // pressure ramp restarts.
            this.switchTime = level.getGameTime();
        }
        if (!on) {
            // Switching off cancels any running brew or froth at once; energy and beans already
            // charged for them stay spent.
            brewStart = -1L;
            frothStart = -1L;
            if (wandOut) {
                wandOut = false;
                // The wand retracts on the same timestamp as the switch, so both ramps run down
                // together.
                wandTime = switchTime;
            }
        }
        sync();
    }

    public void setWandOut(boolean out) {
        this.wandOut = out;
        if (level != null) {
            // The time is recorded only inside a level; before that the swing keeps its previous
            // timestamp.
            this.wandTime = level.getGameTime();
        }
        sync();
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
        if (level != null) {
            this.lockTime = level.getGameTime();
        }
        sync();
    }

    public void setMug(int mugId) {
        this.mug = mugId;
        // Placing a mug always starts it empty and without milk. A froth already running is not
        // cancelled and can still add milk to the new mug.
        this.fill = 0.0F;
        this.milk = false;
        sync();
    }

    public void clearMug() {
        this.mug = -1;
        this.fill = 0.0F;
        this.milk = false;
        // Removing the mug also cancels steaming, while a running brew continues and finishBrew
        // then finds no mug.
        this.frothStart = -1L;
        sync();
    }

    /** Adds beans up to capacity; returns how many were taken. */
    public int addBeans(int requested) {
        // A request larger than the room left is cut to fit, and only a positive amount is added
        // and synced.
        int landed = Math.min(requested, BEAN_CAPACITY - beans);
        if (landed > 0) {
            beans += landed;
            sync();
        }
        return landed;
    }

    /** Why a brew or a froth would not start. */
    public enum Refusal {
        /**
         * NONE means ready; the other values are returned in the order each check method tests
         * them.
         */
        NONE,
        OFF,
        UNLOCKED,
        NO_BEANS,
        NO_POWER,
        BUSY,
        NO_MUG,
        ALREADY_MILKY
    }

    /** Checks steaming without spending anything. */
    public Refusal checkFrothable() {
        // The tests run from the cheapest condition to the energy check, and the first failure
        // wins. A missing level reports OFF, so startFroth can rely on level being set.
        if (level == null || !on) {
            return Refusal.OFF;
        }
        if (isFrothing()) {
            return Refusal.BUSY;
        }
        if (!hasMug()) {
            return Refusal.NO_MUG;
        }
        // A mug takes milk only once; ALREADY_MILKY stops a second froth until the mug is replaced
        // or cleared.
        if (milk) {
            return Refusal.ALREADY_MILKY;
        }
        if (energy < FROTH_COST) {
            return Refusal.NO_POWER;
        }
        return Refusal.NONE;
    }

    /** Starts steaming the milk in the tray mug, charging the energy up front. */
    public Refusal startFroth() {
        Refusal refusal = checkFrothable();
        if (refusal != Refusal.NONE) {
            return refusal;
        }
        // Energy is charged when steaming starts, and finishFroth spends nothing more.
        energy -= FROTH_COST;
        frothStart = level.getGameTime();
        sync();
        return Refusal.NONE;
    }

    /** Checks a pull without spending anything. */
    public Refusal checkReady() {
        if (level == null || !on) {
            return Refusal.OFF;
        }
        // BUSY is tested before the portafilter, beans and energy, so the tooltip shows brewing
        // progress while a cycle runs. No mug is required; a pull without one runs through and
        // leaves fill untouched.
        if (isBrewing()) {
            return Refusal.BUSY;
        }
        if (!locked) {
            return Refusal.UNLOCKED;
        }
        if (beans <= 0) {
            return Refusal.NO_BEANS;
        }
        if (energy < BREW_COST) {
            return Refusal.NO_POWER;
        }
        return Refusal.NONE;
    }

    /**
     * Pulls a shot: charges the energy and a bean up front and starts the
     * cycle; the tray mug fills when the cycle ends.
     */
    public Refusal startBrew() {
        Refusal refusal = checkReady();
        if (refusal != Refusal.NONE) {
            return refusal;
        }
        // Reaching here means checkReady passed, which also guarantees level is set for the
        // timestamp below.
        energy -= BREW_COST;
        beans--;
        brewStart = level.getGameTime();
        sync();
        return Refusal.NONE;
    }

    public int brewCost() {
        return BREW_COST;
    }

    public int bufferSize() {
        return BUFFER;
    }

    public int idleDraw() {
        return IDLE_DRAW;
    }

    /** Server side: solve the network, pay the idle draw and complete finished cycles. */
    public void serverTick() {
        // Only the server advances the machine; clients animate from the synced timestamps.
        if (level == null || level.isClientSide()) {
            return;
        }
        // Rebuild the wire network when missing or dirty, then run its solve.
        if (network == null || network.isDirty()) {
            FeWireNetwork.buildFrom(this);
        }
        if (network != null) {
            // Solving before payIdle lets energy delivered this tick count towards the idle draw.
            network.solveOnce(level);
        }
        // Without a PDU managing the network, a leftover shed is cleared.
        if (network == null || !network.isPduManaged(level.getGameTime())) {
            setManagedShed(false);
        }
        // payIdle runs before the finish steps, so a machine that switches off for lack of power
        // clears its cycles before finishBrew could complete them.
        payIdle();
        finishBrew();
        finishFroth();
        // Runs last so it compares the energy left after every change this tick.
        heartbeat();
    }

    private void finishFroth() {
        // Waits 30 ticks from frothStart; the start is cleared whether or not a mug remains.
        if (frothStart < 0 || level.getGameTime() - frothStart < FROTH_TICKS) {
            return;
        }
        frothStart = -1L;
        if (hasMug()) {
            // Milk lands only if a mug is on the tray when the wand finishes.
            milk = true;
        }
        sync();
    }

    /** Every 20 ticks, pushes the stored energy to clients if it drifted noticeably. */
    private void heartbeat() {
        // syncCooldown starts at 0, so the first server tick checks straight away and then every
        // 20 ticks after.
        if (--syncCooldown > 0) {
            return;
        }
        syncCooldown = 20;
        // Drift must reach BUFFER/32, about 125 FE, before a push, which keeps small draws from
        // sending a packet every second.
        if (Math.abs(energy - lastSyncedEnergy) * 32 >= BUFFER) {
            lastSyncedEnergy = energy;
            sync();
        }
    }

    /** Pays the idle draw; switches off when it cannot be paid or the load is suppressed. */
    private void payIdle() {
        // A suppressed load is treated like an unpayable one below and switches the machine off.
        boolean suppressed = managed.isSuppressed();
        // Rated draw is the intended draw; a forced-off load intends none.
        ratedDraw = (!on || managed.isForcedOff()) ? 0 : IDLE_DRAW;
        if (!on) {
            measuredDraw = 0;
            return;
        }
        // With 4000 FE and no input, the idle draw of 8 per tick switches the machine off after
        // 500 ticks.
        if (!suppressed && energy >= IDLE_DRAW) {
            energy -= IDLE_DRAW;
            measuredDraw = IDLE_DRAW;
            setChanged();
        } else {
            measuredDraw = 0;
            // setOn(false) also cancels running cycles, retracts the wand and syncs, so the next
            // tick returns early with a measured draw of zero.
            setOn(false);
        }
    }

    private void finishBrew() {
        if (brewStart < 0 || level.getGameTime() - brewStart < BREW_TICKS) {
            return;
        }
        brewStart = -1L;
        if (hasMug()) {
            // Capped at 1, so a pull into a full mug adds nothing.
            fill = Math.min(1.0F, fill + FILL_PER_BREW);
        }
        sync();
    }

    private void sync() {
        setChanged();
        // Records the energy being pushed so heartbeat measures drift from this point.
        lastSyncedEnergy = energy;
        if (level != null && !level.isClientSide()) {
            // Flag 3 notifies neighbours and clients, so the client receives the update tag built
            // below.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    // ---- FeGridMember ----
    // The machine keeps its own buffer (the `energy` field) and exposes it to
    // the network only through the receive-only energy view.

    @Override
    public long nodeKey() {
        return worldPosition.asLong();
    }

    @Override
    public int storedEnergy() {
        // Reports zero here; the machine's FE lives in energy and is reached only through
        // attachedStorage.
        return 0;
    }

    @Override
    public void setStoredEnergy(int fe) {
        /* the machine keeps its own buffer */
    }

    @Override
    public int bufferCapacity() {
        return 0;
    }

    @Override
    public int transferRate() {
        return 225;
    }

    // Receive-only view onto the internal buffer.

    private final IEnergyStorage energyView = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int amount, boolean simulate) {
            // Room is measured against BUFFER. Example: 3900 stored and 225 offered accepts 100,
            // while a full buffer accepts nothing.
            int room = BUFFER - energy;
            int accepted = Math.min(amount, room);
            if (accepted <= 0) {
                return 0;
            }
            if (!simulate) {
                energy += accepted;
                // Receiving marks the entity changed but does not sync; heartbeat pushes the new
                // total once it has drifted far enough.
                setChanged();
            }
            return accepted;
        }

        @Override
        public int extractEnergy(int amount, boolean simulate) {
            // Nothing can be pulled out through this view.
            return 0;
        }

        @Override
        public int getEnergyStored() {
            return energy;
        }

        @Override
        public int getMaxEnergyStored() {
            return BUFFER;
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
    public boolean isGone(Level l) {
        // Counts as gone once removed or moved to another level than the one asked about.
        return isRemoved() || getLevel() != l;
    }

    @Override
    public void setLastFlow(int fe) {
        /* no flow gauge on the machine */
    }

    @Override
    public void adoptNetwork(FeWireNetwork n) {
        network = n;
    }

    @Nullable
    @Override
    public FeWireNetwork network() {
        return network;
    }

    @Override
    public void invalidateNetwork() {
        if (network != null) {
            // The old network is marked dirty before it is dropped, so serverTick rebuilds it.
            network.markDirty();
            network = null;
        }
    }

    public IEnergyStorage energyHandle() {
        return energyView;
    }

    // ---- FeWireTerminal ----

    @Override
    public BlockPos terminalPos() {
        return worldPosition;
    }

    @Override
    public List<BlockPos> links() {
        return links;
    }

    @Override
    public WireTier tierOf(BlockPos panel) {
        // Unknown positions default to copper, as do links loaded without a valid tier.
        return linkTiers.getOrDefault(panel.asLong(), WireTier.COPPER);
    }

    @Override
    public void addLink(BlockPos panel, WireTier tier) {
        BlockPos immutable = panel.immutable();
        // No duplicate check here; a repeated position shares one tier entry, since tiers are
        // keyed by packed position.
        links.add(immutable);
        linkTiers.put(immutable.asLong(), tier == null ? WireTier.COPPER : tier);
        syncLinks();
    }

    @Override
    public void removeDeadLink(BlockPos panel) {
        // The tier entry goes either way; the sync happens only if the list actually held the
        // position, and only its first copy is removed.
        linkTiers.remove(panel.asLong());
        if (links.remove(panel)) {
            syncLinks();
        }
    }

    /** Drops one wire item per link and unlinks the other ends. */
    @Override
    public void dropWiresAndUnlinkAll() {
        // Item drops and unlinking happen only on the server.
        if (level == null || level.isClientSide()) {
            return;
        }
        EnumMap<WireTier, Integer> drops = new EnumMap<>(WireTier.class);
        // Iterates a copy so the loop runs over the links as they were when unlinking began.
        for (BlockPos panel : new ArrayList<>(links)) {
            // Counts drops per tier, so three copper links become one stack of three.
            drops.merge(tierOf(panel), 1, Integer::sum);
            if (level.getBlockEntity(panel) instanceof FeStudPanel other) {
                // The far end is told to forget this machine: stud panels through forgetLinksTo,
                // other terminals through removeDeadLink.
                other.forgetLinksTo(worldPosition);
            } else if (level.getBlockEntity(panel) instanceof FeWireTerminal other && other != this) {
                other.removeDeadLink(worldPosition);
            }
        }
        links.clear();
        linkTiers.clear();
        syncLinks();
        for (Map.Entry<WireTier, Integer> drop : drops.entrySet()) {
            net.minecraft.world.level.block.Block.popResource(level, worldPosition,
                    new ItemStack(com.alsator.registry.ModItems.wireItem(drop.getKey()), drop.getValue()));
        }
    }

    private void syncLinks() {
        setChanged();
        // Any link change makes the current network stale, so the next server tick rebuilds it.
        invalidateNetwork();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    // ---- FeManagedLoad ----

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
    public void setManagedLock(FeLock lockState) {
        managed.setLock(lockState);
        setChanged();
    }

    @Override
    public void setManagedShed(boolean shed) {
        // serverTick clears the shed on every tick without a PDU, so this early return stops those
        // repeats from marking the entity changed each time.
        if (managed.isShed() == shed) {
            return;
        }
        managed.setShed(shed);
        setChanged();
    }

    @Override
    public boolean isManagedShed() {
        return managed.isShed();
    }

    /**
     * Rated is the intended idle draw; measured is what payIdle actually
     * paid on the last tick.
     */
    @Override
    public int ratedDrawFePerTick() {
        return ratedDraw;
    }

    @Override
    public int measuredDrawFePerTick() {
        return measuredDraw;
    }

    // Goggle tooltip: a checklist of what a pull needs, in the order
    // checkReady tests it, followed by the next action.

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        Locale l = Locale.ROOT;
        // Computed once so every step and the final line agree on the same refusal.
        Refusal ready = checkReady();
        tooltip.add(pad(Component.literal("Coffee Machine").withStyle(ChatFormatting.GRAY)));
        // Power shows done only when the buffer covers a whole brew, and it shows active for both
        // OFF and NO_POWER.
        step(tooltip, 1, "Power",
                on ? String.format(l, "%,d FE  (idle %d/t)", energy, IDLE_DRAW) : "switched off",
                on && energy >= BREW_COST, ready == Refusal.OFF || ready == Refusal.NO_POWER);
        step(tooltip, 2, "Portafilter",
                locked ? "locked in" : "loose",
                locked, ready == Refusal.UNLOCKED);
        step(tooltip, 3, "Beans",
                String.format(l, "%d / %d", beans, BEAN_CAPACITY),
                beans > 0, ready == Refusal.NO_BEANS);
        // The mug step is never marked active because checkReady does not test for a mug.
        step(tooltip, 4, "Mug",
                hasMug() ? String.format(l, "%s, %s", mugName(), drinkSummary()) : "none on the tray",
                hasMug(), false);
        // The last line is the next action, coloured by the same refusal.
        tooltip.add(pad(Component.literal(nextAction(ready)).withStyle(actionColour(ready))));
        return true;
    }

    private String mugName() {
        // Id 0 and any unknown id both show as ceramic.
        return switch (mug) {
            case 1 -> "Enamel";
            case 2 -> "Steel";
            default -> "Ceramic";
        };
    }

    /** What the tray mug holds, for the tooltip. */
    private String drinkSummary() {
        MugContent content = trayContent();
        // A partial pour without milk reads EMPTY, so the fill is shown as a percentage; fill 0.68
        // prints coffee 68%.
        if (content == MugContent.EMPTY) {
            return fill > 0.0F
                    ? String.format(Locale.ROOT, "coffee %d%%", Math.round(fill * 100.0F))
                    : "empty";
        }
        // Milk on a mug that is not yet full also shows the coffee percentage.
        if (content == MugContent.MILK && fill > 0.0F) {
            return String.format(Locale.ROOT, "milk, coffee %d%%", Math.round(fill * 100.0F));
        }
        return switch (content) {
            case COFFEE -> "coffee";
            case MILK -> "steamed milk";
            default -> "latte";
        };
    }

    private static void step(List<Component> tooltip, int number, String label, String value,
                             boolean done, boolean active) {
        // Active outranks done, so a blocking step is gold even if its condition is partly met.
        ChatFormatting colour = active ? ChatFormatting.GOLD
                : done ? ChatFormatting.GREEN
                : ChatFormatting.DARK_GRAY;
        // The step that blocks the pull is marked with '>'.
        String line = String.format(Locale.ROOT, "%s %d  %s: %s",
                active ? ">" : " ", number, label, value);
        tooltip.add(pad(Component.literal(line).withStyle(colour)));
    }

    private String nextAction(Refusal ready) {
        // Steaming takes precedence over every refusal message.
        if (isFrothing()) {
            return String.format(Locale.ROOT, "Frothing  %d%%", Math.round(frothProgress(0.0F) * 100.0F));
        }
        if (ready == Refusal.BUSY) {
            long t = brewElapsed();
            // Shows pour progress, which stays at 100% through the return swing from tick 34 to
            // 44.
            return String.format(Locale.ROOT, "Brewing  %d%%", Math.round(pourProgress(t) * 100.0F));
        }
        return switch (ready) {
            case OFF -> "Flip the switch on the front panel";
            case UNLOCKED -> "Twist the portafilter into the group head";
            case NO_BEANS -> "Load Cocoa Beans, by hand or by hopper on top";
            case NO_POWER -> "Wire the back terminal and let it charge";
            // NONE, and ALREADY_MILKY or NO_MUG if they ever arrive here, fall through to the
            // ready text, which points out a missing mug.
            default -> hasMug() ? "Ready. Pull the lever." : "Ready, but there is no mug on the tray";
        };
    }

    private ChatFormatting actionColour(Refusal ready) {
        if (isFrothing()) {
            return ChatFormatting.AQUA;
        }
        return switch (ready) {
            // Ready is green, a running cycle aqua, and every blocking refusal gold.
            case NONE -> ChatFormatting.GREEN;
            case BUSY -> ChatFormatting.AQUA;
            default -> ChatFormatting.GOLD;
        };
    }

    /** Indents a goggle line by four spaces. */
    private static Component pad(Component line) {
        return Component.literal("    ").append(line);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putBoolean("On", on);
        tag.putBoolean("WandOut", wandOut);
        tag.putBoolean("Locked", locked);
        tag.putInt("Beans", beans);
        tag.putInt("Mug", mug);
        tag.putFloat("Fill", fill);
        tag.putBoolean("Milk", milk);
        tag.putLong("BrewStart", brewStart);
        tag.putLong("FrothStart", frothStart);
        tag.putLong("SwitchTime", switchTime);
        tag.putLong("WandTime", wandTime);
        tag.putLong("LockTime", lockTime);
        tag.putInt("Energy", energy);
        tag.putInt("Priority", managed.priorityOrdinal());
        tag.putInt("Lock", managed.lockOrdinal());
        // Links and tiers are written as parallel arrays with the same index, each tier stored as
        // its enum ordinal in one byte.
        long[] ls = new long[links.size()];
        byte[] ts = new byte[links.size()];
        for (int i = 0; i < links.size(); i++) {
            ls[i] = links.get(i).asLong();
            ts[i] = (byte) tierOf(links.get(i)).ordinal();
        }
        tag.putLongArray("Links", ls);
        tag.putByteArray("LinkTiers", ts);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        on = tag.getBoolean("On");
        wandOut = tag.getBoolean("WandOut");
        locked = tag.getBoolean("Locked");
        beans = tag.getInt("Beans");
        // Missing keys fall back to the idle or never-changed sentinels instead of zero, which
        // would read as a cycle started at tick 0.
        mug = tag.contains("Mug") ? tag.getInt("Mug") : -1;
        fill = tag.getFloat("Fill");
        milk = tag.getBoolean("Milk");
        brewStart = tag.contains("BrewStart") ? tag.getLong("BrewStart") : -1L;
        frothStart = tag.contains("FrothStart") ? tag.getLong("FrothStart") : -1L;
        switchTime = tag.contains("SwitchTime") ? tag.getLong("SwitchTime") : Long.MIN_VALUE;
        wandTime = tag.contains("WandTime") ? tag.getLong("WandTime") : Long.MIN_VALUE;
        lockTime = tag.contains("LockTime") ? tag.getLong("LockTime") : Long.MIN_VALUE;
        energy = tag.getInt("Energy");
        // Shed is not saved, so a loaded machine starts unshed until load management sets it
        // again.
        managed.load(tag.getInt("Priority"), tag.getInt("Lock"));
        // Cleared first so loading over an existing entity, as handleUpdateTag does on clients,
        // replaces the old links instead of appending to them.
        links.clear();
        linkTiers.clear();
        long[] ls = tag.getLongArray("Links");
        byte[] ts = tag.getByteArray("LinkTiers");
        WireTier[] allTiers = WireTier.values();
        for (int i = 0; i < ls.length; i++) {
            BlockPos pos = BlockPos.of(ls[i]);
            links.add(pos);
            // A missing or out-of-range tier byte is skipped, and tierOf then reports copper for
            // that link.
            if (i < ts.length && ts[i] >= 0 && ts[i] < allTiers.length) {
                linkTiers.put(pos.asLong(), allTiers[ts[i]]);
            }
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // Clients get the full saved state, including links and energy, so the tooltip and
        // animations read the same fields as the server.
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Applies the whole saved state on the client, replacing what it held.
        loadAdditional(tag, registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries the update tag built above.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // Leaving the world marks the network dirty so the remaining members rebuild without this
        // machine.
        invalidateNetwork();
    }
}
