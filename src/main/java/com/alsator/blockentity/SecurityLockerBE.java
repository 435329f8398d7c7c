/*
 * Holds the server-side state, and a client mirror of it, for a storage block that draws FE from a
 * wire circuit and is gated by a code and by clearance. Each server tick takes one FE from a 200
 * FE buffer that is filled through energyView. Every POLICY_TICKS it refreshes its link to a
 * security panel and its roster, it closes the door once nobody has viewed it for a few ticks, and
 * it pushes a throttled readout to clients. Whether the locker opens depends on the mode, code,
 * roster clearance, reader liveness and house seal, which are combined through LockerAccess, and
 * each verdict is logged on the governing panel when one resolves. Item capacity grows with
 * upgrades held in a separate rack, and any rack change resizes the item list. The side-aware
 * getters read server fields on the server and the client* mirrors, filled by handleUpdateTag, on
 * the client.
 */
package com.alsator.blockentity;

import com.alsator.ModConfiguration;
import com.alsator.block.SecurityLockerBlock;
import com.alsator.menu.SecurityLockerMenu;
import com.alsator.power.BoreLinks;
import com.alsator.power.FeGoggle;
import com.alsator.power.FeGridMember;
import com.alsator.power.FeLock;
import com.alsator.power.FeManagedLoad;
import com.alsator.power.FeManagedState;
import com.alsator.power.FePriority;
import com.alsator.power.FeWireNetwork;
import com.alsator.power.LockerPower;
import com.alsator.power.SecurityDevice;
import com.alsator.security.Clearance;
import com.alsator.security.GovernedDevice;
import com.alsator.security.LockerAccess;
import com.alsator.security.LockerCode;
import com.alsator.security.LockerMode;
import com.alsator.security.PanelSweep;
import com.alsator.security.SecurityIdentity;
import com.alsator.security.SecurityLink;
import com.alsator.security.SecurityRoster;
import com.alsator.security.SecuritySegment;
import com.alsator.security.SensorKind;
import com.alsator.upgrade.DeepItems;
import com.alsator.upgrade.UpgradeKind;
import com.alsator.upgrade.UpgradeRack;
import com.alsator.upgrade.UpgradeScale;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

public class SecurityLockerBE extends BlockEntity implements FeGridMember, FeManagedLoad, SecurityDevice, BoreLinks.Socket, MenuProvider, GovernedDevice, IHaveGoggleInformation
{
    public static final int COLUMNS = 9;

    public static final int BASE_ROWS = 3;

    /**
     * 27 slots, the length the item list starts with before upgrades or loaded data resize it.
     */
    public static final int SLOTS = COLUMNS * BASE_ROWS;

    /**
     * Ticks between panel-policy refreshes. Several callers set sincePolicy to this value, which
     * makes tick() refresh on its very next pass.
     */
    private static final int POLICY_TICKS = 40;

    /**
     * An open locker counts as watched while the last noteViewer call is at most this many ticks
     * old; after that tick() closes it.
     */
    private static final int VIEWER_GRACE_TICKS = 5;

    /**
     * Length of the warm window that a holding close opens: for 200 ticks afterwards, mining is
     * not reported as tampering.
     */
    private static final int RELEASE_TICKS = 200;

    /**
     * Minimum gap between two mining alarms from the same locker.
     */
    private static final int MINING_REPORT_TICKS = 200;

    /**
     * beingMined() stays true for this many ticks after the last noteMining call, the same 40 as
     * the policy interval.
     */
    private static final int MINING_HOLD_TICKS = POLICY_TICKS;

    /**
     * A routine readout waits at least this many ticks before an energy-only change may be pushed.
     */
    private static final int SYNC_INTERVAL_TICKS = 10;

    /**
     * A routine push also needs energy to differ from the last synced value by at least this much:
     * with 140 synced and 160 now, nothing is sent.
     */
    private static final int SYNC_STEP = 25;

    /**
     * FE buffer size; receiveEnergy and both load paths never let energy go above it.
     */
    private static final int CAPACITY_FE = 200;

    private static final int DRAW_PER_TICK = 1;

    /**
     * Length of the door animation in ticks; settled() and motionTicks measure against it.
     */
    private static final int MOTION_TICKS = 31;

    /**
     * On the server this is the FE buffer; on the client handleUpdateTag overwrites it with the
     * synced value.
     */
    private int energy;

    @Nullable private FeWireNetwork network;

    private final FeManagedState managed = new FeManagedState();

    /**
     * Draw reported to the grid: zero while the managed state is forced off, otherwise whatever
     * LockerPower gives for the current buffer.
     */
    private int ratedDraw;

    /**
     * FE actually taken this tick, either 1 or 0.
     */
    private int measuredDraw;

    /**
     * FE received through energyView since the current tick began; tick() moves it into lastIntake
     * and zeroes it.
     */
    private int intake;

    private int lastIntake;

    /**
     * Integer.MIN_VALUE means nothing has been synced yet, which makes pushReadout treat the next
     * tick as important.
     */
    private int lastSyncedEnergy = Integer.MIN_VALUE;

    private int ticksSinceSync;

    private boolean lastSyncedWired;

    private boolean lastSyncedSuppressed;

    private int lastSyncedCircuit;

    /**
     * The client* fields hold server values received in handleUpdateTag; the side-aware getters
     * read them only when level is client-side.
     */
    private boolean clientWired;

    private boolean clientSuppressed;

    private int clientCircuitSize;

    private boolean clientPowered;

    private boolean clientGoverned;

    private LockerMode clientMode = LockerMode.UNSET;

    private String clientHolder = "";

    private boolean clientHasCode;

    private boolean clientLinked;

    private boolean clientDemand;

    private int clientRows = BASE_ROWS;

    private float clientStackMultiplier = 1.0F;

    private int clientSlotUpgrades;

    private int clientStackUpgrades;

    private boolean clientReportsUpgrades;

    /**
     * Positions of bore partners, stored immutable and kept free of duplicates by addBore.
     */
    private final List<BlockPos> bores = new ArrayList<>(1);

    /**
     * Receive-only FE handle given to neighbours and to the grid. It adds to energy and intake but
     * never hands energy back.
     */
    private final IEnergyStorage energyView = new IEnergyStorage()
    {
        @Override
        public int receiveEnergy(int offered, boolean simulate)
        {
            // Takes at most the free room. With 190 stored and 64 offered, 10 is accepted; a full
            // buffer returns 0 before anything changes.
            int accepted = Math.min(offered, CAPACITY_FE - energy);
            if (accepted <= 0) return 0;
            if (!simulate)
            {
                energy += accepted;
                // intake feeds the supply figure on the goggles through lastIntake.
                intake += accepted;
                setChanged();
            }
            return accepted;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate)
        {
            return 0;
        }

        @Override
        public int getEnergyStored()
        {
            return energy;
        }

        @Override
        public int getMaxEnergyStored()
        {
            return CAPACITY_FE;
        }

        @Override
        public boolean canExtract()
        {
            return false;
        }

        @Override
        public boolean canReceive()
        {
            return true;
        }
    };

    /**
     * Position of the panel now governing this locker. It is null until refreshPolicy adopts a
     * panel, and again after the link is lost or released.
     */
    @Nullable private BlockPos panelPos;

    /**
     * Household of the adopted panel; panel() and searchCircuit use it to check that a panel found
     * later belongs to the same household.
     */
    @Nullable private UUID panelHousehold;

    /**
     * A panel pushed to this locker by offerPanel. searchCircuit uses it only as a fallback, and
     * adopting any panel clears it.
     */
    @Nullable private BlockPos offeredPanel;

    /**
     * Roster snapshot copied from the panel. Non-null means governed, which is also what arms
     * breach().
     */
    @Nullable private SecurityRoster roster;

    private boolean linked;

    /**
     * Set by breach when the reader goes down; any successful code entry or code change clears it.
     */
    private boolean codeDemanded;

    private boolean houseSealed;

    /**
     * Reader liveness as of the last tick, used to catch the live-to-dead edge. It is persisted,
     * so after a reload the edge is measured against the saved value.
     */
    private boolean readerWasLive;

    /**
     * Clearance level the panel demands at this position; loaded values pass through
     * Clearance.clamp.
     */
    private int required = 1;

    private String ownerName = "";

    @Nullable private UUID ownerId;

    private LockerMode mode = LockerMode.UNSET;

    private String holderName = "";

    /**
     * The holder may choose the mode and is the player isHolder matches; claim makes the holder
     * the same as the owner.
     */
    @Nullable private UUID holderId;

    /**
     * tick() replaces this value with a staggered one before its first policy check.
     */
    private int sincePolicy = POLICY_TICKS;

    private boolean staggered;

    /**
     * Item slots. On the server its length is slotCount() after reshape or loadItems, and it
     * always changes in whole rows of COLUMNS.
     */
    private NonNullList<ItemStack> items = NonNullList.withSize(SLOTS, ItemStack.EMPTY);

    private final UpgradeRack upgrades = new UpgradeRack();

    private final LockerCode code = new LockerCode();

    private boolean open;

    /**
     * Game time at which the door last started moving; Long.MIN_VALUE means no motion is recorded,
     * so the door renders fully open or fully shut.
     */
    private long moveStart = Long.MIN_VALUE;

    /**
     * True while the most recent movement was a close.
     */
    private boolean locking;

    /**
     * Game time of the last noteViewer call; Long.MIN_VALUE means none since the last close.
     */
    private long lastViewer = Long.MIN_VALUE;

    /**
     * warm() stays true while game time is below this value.
     */
    private long releaseUntil;

    private long lastMined = Long.MIN_VALUE;

    private long lastMiningReport = Long.MIN_VALUE;

    public SecurityLockerBE(BlockEntityType<?> type, BlockPos pos, BlockState state)
    {
        super(type, pos, state);
        // New lockers start at HIGH priority in the managed-load state; a saved Tier replaces this
        // in loadAdditional.
        managed.setPriority(defaultTier());
    }

    public static FePriority defaultTier()
    {
        return FePriority.HIGH;
    }

    public IEnergyStorage energyHandle()
    {
        return energyView;
    }

    public static int drawPerTick()
    {
        return DRAW_PER_TICK;
    }

    public net.minecraft.world.Container menuContainer()
    {
        return container;
    }

    /**
     * Configured row ceiling; if reading the config throws a runtime exception, 36 rows is used
     * instead.
     */
    private static int maxRows()
    {
        try
        {
            return ModConfiguration.COMMON.lockerMaxRows.get();
        }
        catch (RuntimeException e)
        {
            return 36;
        }
    }

    /**
     * Configured stack ceiling, falling back to 768 if reading the config throws a runtime
     * exception.
     */
    private static int maxStack()
    {
        try
        {
            return ModConfiguration.COMMON.lockerMaxStack.get();
        }
        catch (RuntimeException e)
        {
            return 768;
        }
    }

    /**
     * The client returns the row count sent by the server, never below 3. The server takes the
     * rows its slot upgrades allow and raises that to what UpgradeScale.rowsToHold reports for the
     * last occupied index. Removing upgrades therefore never shrinks the grid below that figure.
     */
    public int rows()
    {
        if (level != null && level.isClientSide()) return Math.max(BASE_ROWS, clientRows);
        int wanted = UpgradeScale.rows(BASE_ROWS, upgrades.multiplier(UpgradeKind.SLOTS), maxRows());
        return Math.max(wanted, UpgradeScale.rowsToHold(highestOccupied(), COLUMNS));
    }

    public int slotCount()
    {
        return rows() * COLUMNS;
    }

    public int stackCapFor(net.minecraft.world.item.ItemStack stack)
    {
        // An empty stack is capped as if its normal maximum were 64.
        int vanilla = stack.isEmpty() ? 64 : stack.getMaxStackSize();
        return UpgradeScale.stackCap(vanilla, stackMultiplier(), maxStack());
    }

    public int stackCap()
    {
        return UpgradeScale.stackCap(64, stackMultiplier(), maxStack());
    }

    public double stackMultiplier()
    {
        // The client clamps the synced multiplier to at least 1.0; the server reads it straight
        // from the rack.
        return level != null && level.isClientSide()
            ? Math.max(1.0, clientStackMultiplier)
            : upgrades.multiplier(UpgradeKind.STACK);
    }

    public int maxStackCeiling()
    {
        return maxStack();
    }

    public Container rackContainer()
    {
        return rack;
    }

    /**
     * Container view of the upgrade rack for the menu. Each slot holds a single item, and every
     * real change resizes the item grid and syncs.
     */
    private final Container rack = new Container()
    {
        @Override
        public int getContainerSize()
        {
            return upgrades.size();
        }

        @Override
        public boolean isEmpty()
        {
            return upgrades.isEmpty();
        }

        @Override
        public ItemStack getItem(int slot)
        {
            return upgrades.get(slot);
        }

        @Override
        public ItemStack removeItem(int slot, int amount)
        {
            ItemStack taken = ContainerHelper.removeItem(upgrades.contents(), slot, amount);
            // Only an actual removal resizes and syncs; taking from an empty slot changes nothing.
            if (!taken.isEmpty()) upgradesChanged();
            return taken;
        }

        @Override
        public ItemStack removeItemNoUpdate(int slot)
        {
            ItemStack taken = ContainerHelper.takeItem(upgrades.contents(), slot);
            if (!taken.isEmpty()) upgradesChanged();
            return taken;
        }

        @Override
        public void setItem(int slot, ItemStack stack)
        {
            upgrades.set(slot, stack);
            ItemStack now = upgrades.get(slot);
            // The stored stack is trimmed to one after it is placed, whatever count the caller
            // passed.
            if (now.getCount() > 1) now.setCount(1);
            upgradesChanged();
        }

        @Override
        public void setChanged()
        {
            SecurityLockerBE.this.setChanged();
        }

        @Override
        public boolean stillValid(net.minecraft.world.entity.player.Player player)
        {
            return false;
        }

        @Override
        public int getMaxStackSize()
        {
            return 1;
        }

        @Override
        public void clearContent()
        {
            upgrades.contents().clear();
            upgradesChanged();
        }
    };

    public UpgradeRack upgradeRack()
    {
        return upgrades;
    }

    public int upgradeCount(UpgradeKind kind)
    {
        if (level != null && level.isClientSide())
        {
            // On the client only SLOTS has its own count, and every other kind reads the STACK
            // count. Both stay zero unless the server reported upgrades.
            return kind == UpgradeKind.SLOTS ? clientSlotUpgrades : clientStackUpgrades;
        }
        return upgrades.count(kind);
    }

    public boolean reportsUpgrades()
    {
        if (level != null && level.isClientSide()) return clientReportsUpgrades;
        // Personal lockers keep their upgrades out of the readout.
        return !mode.personal();
    }

    /**
     * Finds the largest stored stack and its normal maximum; because the comparison is strict, the
     * first such stack wins a tie. It passes these, the grid limits and the last occupied index to
     * UpgradeRack.blocksRemoval, and allows removal only when that returns false.
     */
    public boolean mayRemoveUpgrade(int slot)
    {
        int largest = 0;
        int vanillaMax = 0;
        for (ItemStack held : items)
        {
            if (!held.isEmpty() && held.getCount() > largest)
            {
                largest = held.getCount();
                vanillaMax = held.getMaxStackSize();
            }
        }
        return !upgrades.blocksRemoval(slot, BASE_ROWS, COLUMNS, maxRows(), highestOccupied(),
            largest, vanillaMax, maxStack());
    }

    /**
     * Index of the last non-empty slot, or -1 for an empty locker.
     */
    private int highestOccupied()
    {
        for (int i = items.size() - 1; i >= 0; i--)
        {
            if (!items.get(i).isEmpty()) return i;
        }
        return -1;
    }

    /**
     * Resizes items to slotCount() and copies the shared prefix. Stacks beyond the new length
     * move, in order, into the first empty slots of the new list. If one finds no room, the method
     * returns and the old list stays in place whole. It does nothing when the length already
     * matches.
     */
    private void reshape()
    {
        int wanted = slotCount();
        if (wanted == items.size()) return;
        NonNullList<ItemStack> reshaped = NonNullList.withSize(wanted, ItemStack.EMPTY);
        int keep = Math.min(wanted, items.size());
        for (int i = 0; i < keep; i++) reshaped.set(i, items.get(i));
        for (int i = keep; i < items.size(); i++)
        {
            ItemStack stranded = items.get(i);
            if (stranded.isEmpty()) continue;
            int place = -1;
            for (int j = 0; j < reshaped.size(); j++)
            {
                if (reshaped.get(j).isEmpty())
                {
                    place = j;
                    break;
                }
            }
            if (place < 0) return;
            reshaped.set(place, stranded);
        }
        items = reshaped;
    }

    /**
     * Called after any rack change. It resizes the grid, marks the data dirty and pushes an update
     * that carries the new rows and stack multiplier.
     */
    public void upgradesChanged()
    {
        reshape();
        setChanged();
        sync();
    }

    /**
     * Item grid as menus see it. Its size follows slotCount(), which on the client comes from the
     * synced rows rather than the list length, so reads and writes check the index against the
     * real list.
     */
    private final Container container = new Container()
    {
        @Override
        public int getContainerSize()
        {
            return slotCount();
        }

        @Override
        public boolean isEmpty()
        {
            for (ItemStack stack : items)
            {
                if (!stack.isEmpty()) return false;
            }
            return true;
        }

        @Override
        public ItemStack getItem(int index)
        {
            return index < 0 || index >= items.size() ? ItemStack.EMPTY : items.get(index);
        }

        @Override
        public ItemStack removeItem(int index, int amount)
        {
            ItemStack taken = ContainerHelper.removeItem(items, index, amount);
            if (!taken.isEmpty()) setChanged();
            return taken;
        }

        @Override
        public ItemStack removeItemNoUpdate(int index)
        {
            // Unlike removeItem, this takes the stack without marking the data dirty.
            return ContainerHelper.takeItem(items, index);
        }

        @Override
        public void setItem(int index, ItemStack stack)
        {
            // Writes outside the list are dropped silently.
            if (index < 0 || index >= items.size()) return;
            items.set(index, stack);
            // The stack is placed first and then trimmed in place. A 1000-count stack under a cap
            // of 768 is stored as 768, and the caller's stack object shows the same count.
            int cap = stackCapFor(stack);
            if (stack.getCount() > cap) stack.setCount(cap);
            setChanged();
        }

        @Override
        public int getMaxStackSize()
        {
            return stackCap();
        }

        @Override
        public int getMaxStackSize(ItemStack stack)
        {
            return stackCapFor(stack);
        }

        @Override
        public void setChanged()
        {
            SecurityLockerBE.this.setChanged();
        }

        @Override
        public boolean stillValid(net.minecraft.world.entity.player.Player player)
        {
            return false;
        }

        @Override
        public void clearContent()
        {
            items.clear();
            setChanged();
        }
    };

    /**
     * Returns the live list itself, so changes through it bypass the container's stack caps.
     */
    public NonNullList<ItemStack> contents()
    {
        return items;
    }

    public boolean isEmptyInside()
    {
        return container.isEmpty();
    }

    @Override
    public Component getDisplayName()
    {
        return getBlockState().getBlock().getName();
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player)
    {
        return new SecurityLockerMenu(containerId, inventory, this);
    }

    public boolean mayOpen(@Nullable Player player)
    {
        // Roster clearance counts only when both a player and a roster are present and the roster
        // passes that player's UUID at the required level. LockerAccess then weighs it together
        // with the mode, code, reader, demand, holder and seal flags.
        boolean roles = player != null && roster != null && roster.passes(player.getUUID(), required);
        return LockerAccess.opensWithoutCode(mode, roster != null, hasCode(), readerLive(), codeDemanded, roles, isHolder(player), houseSealed);
    }

    public boolean readerLive()
    {
        // The reader needs both power and a panel link.
        return hasPower() && linkedHere();
    }

    public boolean linkedHere()
    {
        return level != null && level.isClientSide() ? clientLinked : linked;
    }

    public boolean demandsCode()
    {
        return level != null && level.isClientSide() ? clientDemand : codeDemanded;
    }

    public boolean mayClaimCode()
    {
        return LockerAccess.mayClaimCode(mode, roster != null, hasCode(), readerLive());
    }

    public boolean isOwner(@Nullable Player player)
    {
        return player != null && roster != null && roster.isOwner(player.getUUID());
    }

    public boolean governed()
    {
        // On the server, governed means a roster snapshot is held.
        return level != null && level.isClientSide() ? clientGoverned : roster != null;
    }

    public int requiredLevel()
    {
        return required;
    }

    public LockerMode mode()
    {
        return level != null && level.isClientSide() ? clientMode : mode;
    }

    public String holderName()
    {
        return level != null && level.isClientSide() ? clientHolder : holderName;
    }

    public boolean isHolder(@Nullable Player player)
    {
        return player != null && holderId != null && holderId.equals(player.getUUID());
    }

    public boolean mayChooseMode(@Nullable Player player)
    {
        return isHolder(player);
    }

    public boolean needsModeChoice(@Nullable Player player)
    {
        // Only the holder of a locker whose mode is still UNSET is asked to choose one.
        return mode == LockerMode.UNSET && isHolder(player);
    }

    /**
     * Works only on the server and only for the holder. It switches to GENERAL, logs the change
     * and syncs; any existing code is left as it is.
     */
    public boolean chooseGeneral(@Nullable Player player)
    {
        if (level == null || level.isClientSide() || !mayChooseMode(player))
        {
            return false;
        }
        mode = LockerMode.GENERAL;
        note(player, "set to household", com.alsator.security.SecurityLog.Verdict.PASSED);
        setChanged();
        sync();
        return true;
    }

    /**
     * The mode changes only after LockerCode accepts the chosen code. On success any pending code
     * demand is cleared and the door opens for the holder.
     */
    public boolean goPersonal(@Nullable Player player, String chosenCode)
    {
        if (level == null || level.isClientSide() || !mayChooseMode(player))
        {
            return false;
        }
        if (!code.set(chosenCode))
        {
            return false;
        }
        mode = LockerMode.PERSONAL;
        codeDemanded = false;
        note(player, "set to personal", com.alsator.security.SecurityLog.Verdict.PASSED);
        setOpen(true);
        setChanged();
        sync();
        return true;
    }

    public boolean hasCode()
    {
        return level != null && level.isClientSide() ? clientHasCode : code.isSet();
    }

    public boolean keypadLocked()
    {
        return level != null && code.lockedOut(level.getGameTime());
    }

    public int keypadLockoutRemaining()
    {
        return level == null ? 0 : code.lockoutRemaining(level.getGameTime());
    }

    public int keypadStrikes()
    {
        return code.strikes();
    }

    /**
     * Refused in personal mode. Null or blank clears the code and always succeeds; anything else
     * must pass code.set, and success lifts a pending code demand.
     */
    public boolean setCode(@Nullable String plain)
    {
        if (mode.personal()) return false;
        if (plain == null || plain.isBlank())
        {
            code.clear();
            setChanged();
            sync();
            return true;
        }
        if (!code.set(plain)) return false;
        codeDemanded = false;
        setChanged();
        sync();
        return true;
    }

    /**
     * Lets someone set a code at the block when LockerAccess allows it. Success opens the door and
     * is logged on the panel with the FAULT verdict.
     */
    public boolean claimCode(@Nullable Player player, String plain)
    {
        if (level == null || level.isClientSide() || !mayClaimCode()) return false;
        if (!code.set(plain)) return false;
        codeDemanded = false;
        note(player, "code set at the block", com.alsator.security.SecurityLog.Verdict.FAULT);
        setOpen(true);
        setChanged();
        sync();
        return true;
    }

    public LockerCode.Result tryCode(Player player, String attempt)
    {
        // Calls on the client return MALFORMED and leave the code untouched.
        if (level == null || level.isClientSide()) return LockerCode.Result.MALFORMED;
        LockerCode.Result result = code.offer(attempt, level.getGameTime());
        // The result of code.offer picks the side effects. OPENED logs, clears any code demand and
        // opens; WRONG logs a denial; TAMPER also trips the panel alarm; any other result only
        // saves.
        switch (result)
        {
            case OPENED ->
            {
                note(player, "code", com.alsator.security.SecurityLog.Verdict.PASSED);
                codeDemanded = false;
                setOpen(true);
            }
            case WRONG -> denied(player, "bad code");
            case TAMPER ->
            {
                denied(player, "bad code");
                HomeSecurityPanelBE panel = panel();
                if (panel != null)
                {
                    panel.tripped(worldPosition, SensorKind.TAMPER, "3 bad codes");
                }
            }
            default ->
            {
            }
        }
        // Always marked dirty, because the strike and lockout state inside code is written out by
        // saveAdditional.
        setChanged();
        return result;
    }

    private void note(@Nullable Player player, String what, com.alsator.security.SecurityLog.Verdict verdict)
    {
        // Log entries are simply dropped when no governing panel resolves.
        HomeSecurityPanelBE panel = panel();
        if (panel != null) panel.recordDevice(player, worldPosition, what, verdict);
    }

    private void denied(@Nullable Player player, String why)
    {
        HomeSecurityPanelBE panel = panel();
        if (panel != null) panel.recordDenied(player, worldPosition, why);
    }

    public void noteRefusal(@Nullable Player player, String what)
    {
        note(player, what, com.alsator.security.SecurityLog.Verdict.DENIED);
    }

    public void noteAccess(Player player, boolean entering)
    {
        HomeSecurityPanelBE panel = panel();
        if (panel != null)
        {
            panel.recordAccess(player, worldPosition, deviceName().getString(), required, entering);
        }
    }

    public boolean isOpen()
    {
        return open;
    }

    /**
     * Opening a locker that is already open only refreshes the viewer time. Opening starts the
     * door motion and syncs, while closing goes through close(true), which starts the warm window.
     */
    public void setOpen(boolean value)
    {
        if (level == null) return;
        if (open == value)
        {
            if (value) noteViewer();
            return;
        }
        if (value)
        {
            open = true;
            locking = false;
            moveStart = level.getGameTime();
            noteViewer();
            setChanged();
            sync();
        }
        else
        {
            close(true);
        }
    }

    /**
     * Does nothing when already closed. It clears the viewer so hasViewer turns false at once.
     * With hold set, releaseUntil moves 200 ticks ahead: a close at 5000 stays warm until 5200.
     */
    private void close(boolean hold)
    {
        if (level == null || !open) return;
        open = false;
        locking = true;
        moveStart = level.getGameTime();
        lastViewer = Long.MIN_VALUE;
        if (hold) releaseUntil = level.getGameTime() + RELEASE_TICKS;
        setChanged();
        sync();
    }

    public void noteViewer()
    {
        if (level == null || level.isClientSide()) return;
        lastViewer = level.getGameTime();
    }

    private boolean hasViewer()
    {
        // With the last view at tick 100, the locker still counts as watched at 105 and stops
        // counting at 106.
        return level != null && lastViewer != Long.MIN_VALUE && level.getGameTime() - lastViewer <= VIEWER_GRACE_TICKS;
    }

    public boolean warm()
    {
        return level != null && level.getGameTime() < releaseUntil;
    }

    public float motionTicks(float partialTick)
    {
        // Without a recorded motion, the door is fully open (31) or shut (0). Otherwise, with a
        // start at 1000, time 1010 and partial tick 0.5, it gives 10.5, capped at 31.
        if (level == null || moveStart == Long.MIN_VALUE) return open ? MOTION_TICKS : 0.0F;
        float elapsed = (level.getGameTime() - moveStart) + partialTick;
        return Math.min(elapsed, (float) MOTION_TICKS);
    }

    public boolean lockingNow()
    {
        return locking;
    }

    public boolean settled()
    {
        return level == null || moveStart == Long.MIN_VALUE
            || level.getGameTime() - moveStart >= MOTION_TICKS;
    }

    /**
     * Always records the time, so beingMined works even when no alarm is raised. Alarms are
     * skipped while the door is open or warm and are throttled: after a report at 1000, the next
     * can come at 1200.
     */
    public void noteMining(@Nullable Player player)
    {
        if (level == null || level.isClientSide()) return;
        long now = level.getGameTime();
        lastMined = now;
        if (open || warm()) return;
        if (lastMiningReport != Long.MIN_VALUE
            && now - lastMiningReport < MINING_REPORT_TICKS) return;
        lastMiningReport = now;
        HomeSecurityPanelBE panel = panel();
        if (panel != null)
        {
            panel.tripped(worldPosition, SensorKind.TAMPER, "being mined");
        }
        note(player, "being mined", com.alsator.security.SecurityLog.Verdict.FAULT);
        sync();
    }

    public boolean beingMined()
    {
        return level != null && lastMined != Long.MIN_VALUE
            && level.getGameTime() - lastMined < MINING_HOLD_TICKS;
    }

    @Override
    public SecurityDevice.DeviceClass deviceClass()
    {
        return SecurityDevice.DeviceClass.LOCKER;
    }

    @Override
    public SecurityDevice.DeviceState deviceState()
    {
        // Being mined outranks an open door, which outranks the power state.
        if (beingMined()) return SecurityDevice.DeviceState.DAMAGED;
        if (open) return SecurityDevice.DeviceState.ACTIVE;
        return hasPower() ? SecurityDevice.DeviceState.IDLE : SecurityDevice.DeviceState.UNPOWERED;
    }

    @Override
    public float integrity()
    {
        return -1.0F;
    }

    /**
     * Only the first claim counts, while ownerName is still empty; the claimer becomes both owner
     * and holder.
     */
    public void claim(@Nullable Player player)
    {
        if (player == null || !ownerName.isEmpty()) return;
        ownerId = player.getUUID();
        ownerName = player.getGameProfile().getName();
        holderId = ownerId;
        holderName = ownerName;
        setChanged();
    }

    public String sealOwnerName()
    {
        // A personal locker with a holder is sealed under the holder's name; otherwise the owner's
        // name is used.
        return mode.personal() && !holderName.isEmpty() ? holderName : ownerName;
    }

    public String ownerName()
    {
        return ownerName;
    }

    /**
     * Server tick. The order is: snapshot intake, rebuild and solve the circuit, draw power,
     * refresh the policy when due, react to the reader edge, auto-close, and push the readout.
     */
    public void tick()
    {
        if (level == null || level.isClientSide()) return;
        // Keeps last tick's intake before zeroing the counter for this tick's deliveries.
        lastIntake = intake;
        intake = 0;
        if (!staggered)
        {
            // Spread policy refreshes of different lockers across ticks
            staggered = true;
            // floorMod by 40 gives 0 to 39, so sincePolicy starts between 1 and 40. A remainder of
            // 15 gives 25, and the first refresh fires 15 ticks later.
            sincePolicy = POLICY_TICKS - Math.floorMod(worldPosition.asLong(), POLICY_TICKS);
        }
        // Rebuilds the circuit when it is missing or dirty; if pruning the bore links returns
        // true, the rest of this tick is skipped.
        if (network == null || network.isDirty())
        {
            if (BoreLinks.prune(level, this)) return;
            FeWireNetwork.buildFrom(this);
        }
        if (network != null) network.solveOnce(level);
        // Shedding holds only while a PDU manages the network at this game time; otherwise it is
        // cleared.
        if (network == null || !network.isPduManaged(level.getGameTime()))
        {
            setManagedShed(false);
        }
        ratedDraw = managed.isForcedOff() ? 0 : LockerPower.ratedDrawFor(energy);
        // One FE is drawn each tick unless the load is suppressed or the buffer is empty; hasPower
        // reports the same test.
        boolean want = !managed.isSuppressed() && energy >= DRAW_PER_TICK;
        if (want)
        {
            energy -= DRAW_PER_TICK;
            measuredDraw = DRAW_PER_TICK;
            setChanged();
        }
        else
        {
            measuredDraw = 0;
        }
        if (++sincePolicy >= POLICY_TICKS)
        {
            sincePolicy = 0;
            refreshPolicy();
        }
        boolean live = readerLive();
        // The reader going from live to dead triggers breach before the new state is stored, so
        // the edge fires only once.
        if (readerWasLive && !live) breach();
        if (readerWasLive != live)
        {
            readerWasLive = live;
            setChanged();
        }
        // Closes automatically once the door has finished moving and no viewer has checked in
        // within the grace period.
        if (open && settled() && !hasViewer())
        {
            close(true);
        }
        // Runs last, so the readout sees this tick's energy and link state.
        pushReadout();
    }

    /**
     * Resolves the governing panel through SecurityLink, giving it the current panel, whether a
     * position is known and loaded, whether there is a circuit or an offer to search, and the
     * circuit search itself. On success it copies the roster, required level and house seal from
     * the panel.
     */
    private void refreshPolicy()
    {
        if (level == null) return;
        SecurityLink.Contact contact = SecurityLink.resolve(
            panel(),
            panelPos != null,
            panelPos != null && level.isLoaded(panelPos),
            network != null || offeredPanel != null,
            this::searchCircuit);
        // UNKNOWN keeps every current value until the next refresh.
        if (contact.state() == SecurityLink.UNKNOWN) return;
        if (contact.state().isLost())
        {
            loseLink();
            return;
        }
        HomeSecurityPanelBE panel = (HomeSecurityPanelBE) contact.panel();
        if (panel == null) return;
        boolean wasLinked = linked;
        linked = true;
        panelPos = panel.getBlockPos();
        panelHousehold = SecurityIdentity.householdOf(panel);
        offeredPanel = null;
        boolean hadRoster = roster != null;
        int oldRequired = required;
        boolean oldSealed = houseSealed;
        roster = panel.rosterSnapshot();
        required = panel.requiredLevel(worldPosition);
        houseSealed = panel.houseSealed();
        UUID boss = roster == null ? null : roster.owner();
        // If the roster names a different owner and has an entry for them, ownership here follows
        // the panel's roster.
        if (boss != null && !boss.equals(ownerId))
        {
            SecurityRoster.Entry entry = roster.find(boss);
            if (entry != null)
            {
                ownerId = boss;
                ownerName = entry.name();
            }
        }
        setChanged();
        // Client-visible link data is sent only when something changed; a steady link just marks
        // the data dirty.
        if (!hadRoster || !wasLinked || oldRequired != required || oldSealed != houseSealed)
        {
            sync();
        }
    }

    /**
     * panelPos is always dropped, but a locker that was not linked neither marks dirty nor syncs.
     */
    private void loseLink()
    {
        panelPos = null;
        if (!linked) return;
        linked = false;
        setChanged();
        sync();
    }

    /**
     * Only governed lockers react. close(false) starts no warm window, the block thunk plays only
     * if the door had been open, and the code demand is logged once until something clears it.
     */
    private void breach()
    {
        if (level == null || roster == null) return;
        boolean wasOpen = open;
        close(false);
        if (wasOpen) SecurityLockerBlock.thunk(level, worldPosition, false);
        if (!codeDemanded)
        {
            codeDemanded = true;
            note(null, "reader lost, code required", com.alsator.security.SecurityLog.Verdict.FAULT);
        }
        setChanged();
        sync();
    }

    /**
     * Prefers the nearest panel that PanelSweep finds across the network and segment anchor for
     * this household, and falls back to the offered panel.
     */
    @Nullable
    private HomeSecurityPanelBE searchCircuit()
    {
        BlockPos segmentPolicy = SecuritySegment.policyAnchor(level, worldPosition);
        HomeSecurityPanelBE crossed = PanelSweep.nearest(level, network, worldPosition, segmentPolicy, panelHousehold);
        return crossed != null ? crossed : SecurityIdentity.offered(level, offeredPanel, worldPosition, panelHousehold);
    }

    /**
     * Returns the panel at panelPos only when that chunk is loaded and SecurityIdentity accepts it
     * for the recorded household; otherwise null.
     */
    @Nullable
    public HomeSecurityPanelBE panel()
    {
        if (level == null || panelPos == null || !level.isLoaded(panelPos))
        {
            return null;
        }
        return level.getBlockEntity(panelPos) instanceof HomeSecurityPanelBE panel
            && SecurityIdentity.accepts(level, panelHousehold, worldPosition, panel)
            ? panel
            : null;
    }

    /**
     * Forces a policy refresh on the next tick.
     */
    @Override
    public void repoll()
    {
        sincePolicy = POLICY_TICKS;
    }

    /**
     * Ignored when a panel is already held, when the offer is null, or when it repeats the current
     * offer. A new offer forces a refresh on the next tick.
     */
    @Override
    public void offerPanel(@Nullable BlockPos panel)
    {
        if (panelPos != null || panel == null || panel.equals(offeredPanel)) return;
        offeredPanel = panel.immutable();
        sincePolicy = POLICY_TICKS;
    }

    /**
     * Dropping the governing panel forces a refresh, so a replacement can be searched for at once.
     */
    @Override
    public void releasePanel(@Nullable BlockPos panel)
    {
        if (panel == null) return;
        if (panel.equals(offeredPanel)) offeredPanel = null;
        if (panel.equals(panelPos))
        {
            panelPos = null;
            sincePolicy = POLICY_TICKS;
        }
    }

    @Override
    @Nullable
    public UUID governingHousehold()
    {
        return panelHousehold;
    }

    public boolean hasPower()
    {
        // On the server, power means at least one FE stored and no suppression.
        return level != null && level.isClientSide() ? clientPowered : energy >= DRAW_PER_TICK && !managed.isSuppressed();
    }

    public int storedFe()
    {
        return energy;
    }

    public int capacityFe()
    {
        return CAPACITY_FE;
    }

    @Override public int ratedDrawFePerTick()
    {
        return ratedDraw;
    }

    @Override public int measuredDrawFePerTick()
    {
        return measuredDraw;
    }

    @Override public FePriority managedPriority()
    {
        return managed.priority();
    }

    @Override public void setManagedPriority(FePriority priority)
    {
        managed.setPriority(priority);
        setChanged();
    }

    @Override public FeLock managedLock()
    {
        return managed.lock();
    }

    @Override public void setManagedLock(FeLock lock)
    {
        managed.setLock(lock);
        setChanged();
    }

    @Override public void setManagedShed(boolean shed)
    {
        if (managed.isShed() == shed) return;
        managed.setShed(shed);
        setChanged();
    }

    @Override public boolean isManagedShed()
    {
        return managed.isShed();
    }

    /**
     * The block position packed into a long identifies this node on the grid.
     */
    @Override public long nodeKey()
    {
        return worldPosition.asLong();
    }

    /**
     * Reports no buffer of its own to the grid; the FE is held in energy and exposed through
     * attachedStorage.
     */
    @Override public int storedEnergy()
    {
        return 0;
    }

    @Override public void setStoredEnergy(int amount)
    {
    }

    @Override public int bufferCapacity()
    {
        return 0;
    }

    @Override public int transferRate()
    {
        return 64;
    }

    @Override public net.neoforged.neoforge.energy.IEnergyStorage attachedStorage()
    {
        return energyView;
    }

    /**
     * A removed locker, or one being solved from a different level, counts as gone.
     */
    @Override public boolean isGone(net.minecraft.world.level.Level solving)
    {
        return isRemoved() || getLevel() != solving;
    }

    @Override public void setLastFlow(int fePerTick)
    {
    }

    @Override public void adoptNetwork(FeWireNetwork adopted)
    {
        network = adopted;
    }

    @Override @Nullable public FeWireNetwork network()
    {
        return network;
    }

    /**
     * Marks the old network dirty so it rebuilds, and drops it. It also forces a policy refresh,
     * and resetting lastSyncedEnergy makes the next readout important.
     */
    @Override public void invalidateNetwork()
    {
        if (network != null)
        {
            network.markDirty();
            network = null;
        }
        sincePolicy = POLICY_TICKS;
        lastSyncedEnergy = Integer.MIN_VALUE;
        ticksSinceSync = SYNC_INTERVAL_TICKS;
    }

    @Override public BlockPos borePosition()
    {
        return worldPosition;
    }

    @Override public List<BlockPos> bores()
    {
        return bores;
    }

    @Override public boolean addBore(BlockPos other)
    {
        // Duplicates are refused and reported as false; stored positions are immutable copies.
        if (bores.contains(other)) return false;
        bores.add(other.immutable());
        return true;
    }

    @Override public boolean removeBore(BlockPos other)
    {
        return bores.remove(other);
    }

    /**
     * Drops the network and, on the server, sends a block update to clients.
     */
    @Override public void invalidate(net.minecraft.world.level.Level world)
    {
        setChanged();
        invalidateNetwork();
        if (world != null && !world.isClientSide())
        {
            world.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), net.minecraft.world.level.block.Block.UPDATE_CLIENTS);
        }
    }

    private boolean suppressedHere()
    {
        return level != null && level.isClientSide() ? clientSuppressed : managed.isSuppressed();
    }

    private boolean wiredHere()
    {
        return level != null && level.isClientSide() ? clientWired : network != null;
    }

    private int circuitSizeHere()
    {
        if (level != null && level.isClientSide()) return clientCircuitSize;
        return network == null ? 0 : network.size();
    }

    /**
     * The first matching status line wins: suppression, open door, code demand, sealed house with
     * a code, no power, then a governed locker with no link; otherwise "Locked". Lines for energy,
     * supply against demand, circuit, mode and upgrades follow.
     */
    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean sneaking)
    {
        tooltip.add(FeGoggle.title(getBlockState().getBlock().getName()));
        if (suppressedHere())
        {
            tooltip.add(FeGoggle.bad("Switched off from a distribution panel"));
        }
        else if (open)
        {
            tooltip.add(FeGoggle.warn("Open, somebody is inside it"));
        }
        else if (demandsCode())
        {
            tooltip.add(FeGoggle.bad("Reader was lost, code required"));
        }
        else if (houseSealed && hasCode())
        {
            tooltip.add(FeGoggle.bad("AWAY+, the code is the only way in"));
        }
        else if (!hasPower())
        {
            tooltip.add(FeGoggle.warn("No power, code only"));
        }
        else if (governed() && !linkedHere())
        {
            tooltip.add(FeGoggle.warn("No panel, code only"));
        }
        else
        {
            tooltip.add(FeGoggle.ok("Locked"));
        }
        tooltip.add(FeGoggle.stored(energy, CAPACITY_FE));
        // Supply is last tick's intake. Demand is computed from the buffer directly rather than
        // read from ratedDraw, which the update tag never carries.
        tooltip.add(FeGoggle.supplyDemand(lastIntake, LockerPower.ratedDrawFor(energy)));
        if (!wiredHere())
        {
            tooltip.add(FeGoggle.bad("Not on a circuit"));
        }
        else
        {
            tooltip.add(FeGoggle.dim("Circuit: " + circuitSizeHere() + " blocks"));
        }
        if (mode().personal())
        {
            String holder = holderName();
            tooltip.add(FeGoggle.dim("Personal" + (holder.isEmpty() ? "" : ", " + holder + "'s")));
            tooltip.add(readerLive()
                ? FeGoggle.dim("Opens for its holder, code for everybody else")
                : FeGoggle.warn("Off the network, so the code is the only way in"));
        }
        else if (!governed())
        {
            tooltip.add(hasCode()
                ? FeGoggle.dim("Sealed, and no panel here to lift it. The code is the only way in")
                : FeGoggle.dim("No security panel on this circuit, opens for anyone"));
        }
        else
        {
            tooltip.add(FeGoggle.dim("Needs " + Clearance.badge(required).getString()));
            if (!hasCode())
            {
                tooltip.add(readerLive()
                    ? FeGoggle.warn("No code set, clearance is the only way in")
                    : FeGoggle.warn("No code set, and no reader. The next person here sets one"));
            }
            else
            {
                tooltip.add(FeGoggle.dim("Code set"));
            }
        }
        if (reportsUpgrades())
        {
            int extraSlots = upgradeCount(UpgradeKind.SLOTS);
            int bigStacks = upgradeCount(UpgradeKind.STACK);
            if (extraSlots > 0 || bigStacks > 0)
            {
                // The slot figure is rows() times 9, so 6 rows read as 54 slots.
                tooltip.add(FeGoggle.dim("Upgraded: " + rows() * COLUMNS + " slots, " + stackCap() + " to a stack"));
            }
        }
        tooltip.add(FeGoggle.dim("No hoppers, funnels or pipes, in or out"));
        return true;
    }

    /**
     * Records the time and energy of this send so pushReadout can throttle the next one, then
     * sends the block update carrying getUpdateTag to clients.
     */
    private void sync()
    {
        setChanged();
        if (level != null && !level.isClientSide())
        {
            ticksSinceSync = 0;
            lastSyncedEnergy = energy;
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), net.minecraft.world.level.block.Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Sends at once when the powered threshold, wiring, suppression or circuit size changes.
     * Otherwise it waits 10 ticks and then needs a 25 FE change: going from 0 to 1 FE sends
     * immediately, while 150 against a synced 140 does not.
     */
    private void pushReadout()
    {
        boolean wired = network != null;
        boolean suppressed = managed.isSuppressed();
        int circuit = wired ? network.size() : 0;
        boolean important = lastSyncedEnergy == Integer.MIN_VALUE
            || (energy >= DRAW_PER_TICK) != (lastSyncedEnergy >= DRAW_PER_TICK)
            || wired != lastSyncedWired
            || suppressed != lastSyncedSuppressed
            || circuit != lastSyncedCircuit;
        if (!important)
        {
            if (ticksSinceSync < SYNC_INTERVAL_TICKS)
            {
                ticksSinceSync++;
                return;
            }
            if (Math.abs(energy - lastSyncedEnergy) < SYNC_STEP) return;
        }
        lastSyncedWired = wired;
        lastSyncedSuppressed = suppressed;
        lastSyncedCircuit = circuit;
        sync();
    }

    /**
     * Open, motion and viewer state are not written, so a reloaded locker comes back shut.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries)
    {
        super.saveAdditional(tag, registries);
        tag.putInt("Energy", energy);
        tag.putInt("Tier", managed.priorityOrdinal());
        tag.putInt("Lock", managed.lockOrdinal());
        tag.putInt("Required", required);
        tag.putLong("Release", releaseUntil);
        tag.putBoolean("Linked", linked);
        tag.putBoolean("Demand", codeDemanded);
        tag.putBoolean("HouseSealed", houseSealed);
        tag.putBoolean("ReaderLive", readerWasLive);
        tag.putLong("LastMined", lastMined);
        tag.put("Code", code.save());
        tag.putString("OwnerName", ownerName);
        if (ownerId != null) tag.putUUID("OwnerId", ownerId);
        tag.putInt("Mode", mode.ordinal());
        tag.putString("HolderName", holderName);
        if (holderId != null) tag.putUUID("HolderId", holderId);
        DeepItems.save(tag, items, registries);
        tag.put("Upgrades", upgrades.save(registries));
        BoreLinks.save(tag, bores);
        if (panelPos != null) tag.putLong("Panel", panelPos.asLong());
        if (panelHousehold != null) tag.putUUID("PanelHousehold", panelHousehold);
        if (roster != null) tag.put("Roster", roster.save());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries)
    {
        super.loadAdditional(tag, registries);
        // Energy is clamped to the 200 FE capacity on load.
        energy = Math.min(CAPACITY_FE, tag.getInt("Energy"));
        if (tag.contains("Tier")) managed.load(tag.getInt("Tier"), tag.getInt("Lock"));
        required = Clearance.clamp(tag.contains("Required") ? tag.getInt("Required") : 1);
        open = false;
        locking = false;
        moveStart = Long.MIN_VALUE;
        lastViewer = Long.MIN_VALUE;
        releaseUntil = tag.getLong("Release");
        linked = tag.getBoolean("Linked");
        codeDemanded = tag.getBoolean("Demand");
        houseSealed = tag.getBoolean("HouseSealed");
        readerWasLive = tag.getBoolean("ReaderLive");
        lastMined = tag.contains("LastMined") ? tag.getLong("LastMined") : Long.MIN_VALUE;
        if (tag.contains("Code")) code.load(tag.getCompound("Code"));
        ownerName = tag.getString("OwnerName");
        ownerId = tag.hasUUID("OwnerId") ? tag.getUUID("OwnerId") : null;
        mode = LockerMode.fromOrdinal(tag.contains("Mode") ? tag.getInt("Mode") : LockerMode.UNSET.ordinal());
        // A tag without holder keys makes the owner the holder. A tag with HolderName but no
        // HolderId leaves holderId null.
        holderName = tag.contains("HolderName") ? tag.getString("HolderName") : ownerName;
        holderId = tag.hasUUID("HolderId")
            ? tag.getUUID("HolderId")
            : tag.contains("HolderName") ? null : ownerId;
        // Upgrades must load before items, because loadItems sizes the grid from the slot
        // multiplier.
        upgrades.load(tag.getCompound("Upgrades"), registries);
        loadItems(tag, registries);
        bores.clear();
        bores.addAll(BoreLinks.load(tag));
        panelPos = tag.contains("Panel") ? BlockPos.of(tag.getLong("Panel")) : null;
        panelHousehold = tag.hasUUID("PanelHousehold") ? tag.getUUID("PanelHousehold") : null;
        if (tag.contains("Roster"))
        {
            SecurityRoster loaded = new SecurityRoster();
            loaded.load(tag.getCompound("Roster"));
            roster = loaded;
        }
        else
        {
            roster = null;
        }
        sincePolicy = POLICY_TICKS;
    }

    /**
     * Sizes the list to the larger of the upgraded row count and the rows needed for the highest
     * saved slot index, never below 3 rows, before the stacks are read into it.
     */
    private void loadItems(CompoundTag tag, HolderLookup.Provider registries)
    {
        int needed = UpgradeScale.rowsToHold(DeepItems.highestSlot(tag), COLUMNS);
        int size = Math.max(BASE_ROWS, Math.max(UpgradeScale.rows(BASE_ROWS, upgrades.multiplier(UpgradeKind.SLOTS), maxRows()), needed)) * COLUMNS;
        items = NonNullList.withSize(size, ItemStack.EMPTY);
        DeepItems.load(tag, items, registries);
    }

    /**
     * Packs items, upgrades, code, ownership and mode into a standalone tag under the same keys
     * that saveAdditional uses. Energy, links and roster are left out.
     */
    public CompoundTag sealPayload(HolderLookup.Provider registries)
    {
        CompoundTag payload = new CompoundTag();
        DeepItems.save(payload, items, registries);
        payload.put("Upgrades", upgrades.save(registries));
        payload.put("Code", code.save());
        payload.putString("OwnerName", ownerName);
        if (ownerId != null) payload.putUUID("OwnerId", ownerId);
        payload.putInt("Mode", mode.ordinal());
        payload.putString("HolderName", holderName);
        if (holderId != null) payload.putUUID("HolderId", holderId);
        return payload;
    }

    /**
     * Uses the same order as loadAdditional, upgrades before items. The door is reset to shut with
     * no motion, and energy, links and roster are left untouched.
     */
    public void loadSealPayload(CompoundTag payload, HolderLookup.Provider registries)
    {
        upgrades.load(payload.getCompound("Upgrades"), registries);
        loadItems(payload, registries);
        if (payload.contains("Code")) code.load(payload.getCompound("Code"));
        ownerName = payload.getString("OwnerName");
        ownerId = payload.hasUUID("OwnerId") ? payload.getUUID("OwnerId") : null;
        mode = LockerMode.fromOrdinal(payload.contains("Mode") ? payload.getInt("Mode") : LockerMode.UNSET.ordinal());
        holderName = payload.contains("HolderName") ? payload.getString("HolderName") : ownerName;
        holderId = payload.hasUUID("HolderId")
            ? payload.getUUID("HolderId")
            : payload.contains("HolderName") ? null : ownerId;
        open = false;
        moveStart = Long.MIN_VALUE;
        setChanged();
    }

    /**
     * Carries only what clients need for rendering, goggles and access hints; the upgrade counts
     * are included only when upgrades are reported.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries)
    {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("Open", open);
        tag.putBoolean("Locking", locking);
        tag.putLong("MoveStart", moveStart);
        tag.putInt("Required", required);
        tag.putBoolean("Governed", roster != null);
        tag.putBoolean("HasCode", code.isSet());
        tag.putInt("Mode", mode.ordinal());
        tag.putString("HolderName", holderName);
        tag.putBoolean("Linked", linked);
        tag.putBoolean("Demand", codeDemanded);
        tag.putBoolean("HouseSealed", houseSealed);
        tag.putLong("Release", releaseUntil);
        tag.putInt("Energy", energy);
        tag.putInt("Intake", lastIntake);
        tag.putBoolean("Powered", energy >= DRAW_PER_TICK && !managed.isSuppressed());
        tag.putBoolean("Wired", network != null);
        tag.putBoolean("Suppressed", managed.isSuppressed());
        tag.putInt("Circuit", network == null ? 0 : network.size());
        tag.putLong("LastMined", lastMined);
        tag.putInt("UpRows", rows());
        tag.putFloat("UpStack", (float) upgrades.multiplier(UpgradeKind.STACK));
        boolean reports = reportsUpgrades();
        tag.putBoolean("UpReport", reports);
        if (reports)
        {
            tag.putInt("UpSlots", upgrades.count(UpgradeKind.SLOTS));
            tag.putInt("UpDepth", upgrades.count(UpgradeKind.STACK));
        }
        return tag;
    }

    /**
     * Fills the client mirrors. Open, motion, required level, house seal, release time, energy,
     * intake and mining time are written straight into the shared fields. Rows and the stack
     * multiplier are clamped to their base values.
     */
    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries)
    {
        open = tag.getBoolean("Open");
        locking = tag.getBoolean("Locking");
        moveStart = tag.contains("MoveStart") ? tag.getLong("MoveStart") : Long.MIN_VALUE;
        required = Clearance.clamp(tag.getInt("Required"));
        clientGoverned = tag.getBoolean("Governed");
        clientHasCode = tag.getBoolean("HasCode");
        clientMode = LockerMode.fromOrdinal(tag.getInt("Mode"));
        clientHolder = tag.getString("HolderName");
        clientLinked = tag.getBoolean("Linked");
        clientDemand = tag.getBoolean("Demand");
        houseSealed = tag.getBoolean("HouseSealed");
        releaseUntil = tag.getLong("Release");
        energy = Math.min(CAPACITY_FE, tag.getInt("Energy"));
        lastIntake = tag.getInt("Intake");
        clientPowered = tag.getBoolean("Powered");
        clientWired = tag.getBoolean("Wired");
        clientSuppressed = tag.getBoolean("Suppressed");
        clientCircuitSize = tag.getInt("Circuit");
        lastMined = tag.getLong("LastMined");
        clientRows = Math.max(BASE_ROWS, tag.getInt("UpRows"));
        clientStackMultiplier = Math.max(1.0F, tag.getFloat("UpStack"));
        clientReportsUpgrades = tag.getBoolean("UpReport");
        clientSlotUpgrades = clientReportsUpgrades ? tag.getInt("UpSlots") : 0;
        clientStackUpgrades = clientReportsUpgrades ? tag.getInt("UpDepth") : 0;
    }

    @Override
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries)
    {
        CompoundTag tag = packet.getTag();
        // A packet without a tag is ignored.
        if (tag != null) handleUpdateTag(tag, registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket()
    {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void setRemoved()
    {
        // Dropping the network on removal marks it dirty so the remaining nodes rebuild without
        // this locker.
        super.setRemoved();
        invalidateNetwork();
    }

    public static boolean isLocker(@Nullable BlockEntity be)
    {
        return be instanceof SecurityLockerBE;
    }

    /**
     * Returns null for an unloaded position, so callers never load a chunk just to look.
     */
    @Nullable
    public static SecurityLockerBE at(@Nullable Level level, BlockPos pos)
    {
        return level == null || !level.isLoaded(pos) ? null
            : level.getBlockEntity(pos) instanceof SecurityLockerBE locker ? locker : null;
    }

    @Override
    @Nullable
    public BlockPos governingPanel()
    {
        return panelPos;
    }
}
