/*
 * Keeps a two-slot toaster's contents, dial setting, lever cycle, wire links and FE buffer, and
 * drives them all from the server tick. Each tick serverTick rebuilds and solves the wire network,
 * which fills the buffer through energyView. payPower then charges the draw and sets the heating
 * flag, and advanceToasting reads that flag to raise the slice stages and pop when the cycle ends.
 * Player actions, automation through SlotHandler and panel calls all change the same fields and
 * end in sync, which saves, sends the full state to clients and refreshes the comparator. The
 * client reads the saved timestamps to animate the lever, dial, tray, buttons and glow.
 */
package com.alsator.blockentity;

import com.alsator.block.ToasterBlock;
import com.alsator.power.Adjustable;
import com.alsator.power.ApplianceStatus;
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
import com.alsator.registry.ModBlockEntities;
import com.alsator.registry.ModItems;
import com.alsator.util.CopyableSettings;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Toaster: two slots toasted by a timed cycle, powered by FE from cables,
 * wires or a socket, with goggle, home-appliance and managed-load reporting.
 *
 * The detent sets both the cycle length and the target browning:
 * cycle = CYCLE_BASE + d*CYCLE_STEP ticks, and the slices darken in step with
 * the cycle until they reach the target stage at the pop.
 */
public class ToasterBE extends BlockEntity
        implements FeGridMember, FeManagedLoad, FeWireTerminal, Adjustable, Gateable, HomeAppliance,
        IHaveGoggleInformation, CopyableSettings {

    /**
     * Two slots. load pairs slot i with i ^ 1, so that pairing depends on there being exactly two.
     */
    public static final int SLOTS = 2;
    /**
     * Browning stages run from 0 (raw) to 5. Toast items store only 1 to 5 as custom model data.
     */
    public static final int STAGES = 6;
    /**
     * Detents run from 0 to 6. Labels and the tooltip show them one-based, as 1 to 7.
     */
    public static final int DETENTS = 7;
    /** FE per tick while toasting. */
    public static final int DRAW_TOASTING = 80;
    /** FE per tick while toasting in bagel mode. */
    public static final int DRAW_BAGEL = 40;
    /**
     * Trickle paid per tick when the toaster is not running, shed or gated, including while held
     * down without enough charge.
     */
    public static final int DRAW_IDLE = 2;
    /** Internal FE buffer. */
    public static final int BUFFER = 4000;

    /**
     * Cycle length per detent: 50 ticks at detent 0, 98 at detent 3 and 146 at detent 6.
     */
    private static final int CYCLE_BASE = 50;
    private static final int CYCLE_STEP = 16;
    /**
     * Animation lengths in ticks for the lever going down, the pop bounce and the dial turn.
     */
    private static final int DOWN_TICKS = 5;
    private static final int POP_TICKS = 16;
    private static final int DIAL_TICKS = 6;

    private static final int TRAY_TICKS = 8;
    /** How long a pressed button stays shown. */
    private static final int PRESS_TICKS = 4;

    /**
     * Damping and angular rate of the lever bounce, applied to time scaled to 0..1 over POP_TICKS.
     */
    private static final double SPRING_DAMP = 3.6;
    private static final double SPRING_RATE = 7.2;
    /**
     * Peak slice hop in render units and peak slice tilt in degrees.
     */
    private static final float HOP = 1.0f;
    private static final float TILT = 7f;

    /**
     * Share of the remaining gap the glow closes per client tick: it heats quickly and cools
     * slowly.
     */
    private static final float HEAT_UP = 0.10f;
    private static final float HEAT_DOWN = 0.035f;

    /**
     * Each slot holds at most one item. An empty slot is ItemStack.EMPTY, never null.
     */
    private final ItemStack[] slots = {ItemStack.EMPTY, ItemStack.EMPTY};
    /**
     * Browning stage per slot, 0..5. It is reset to 0 whenever a slot is emptied.
     */
    private final int[] stage = new int[SLOTS];
    /** Set when the pop turned the slice into finished toast. */
    private final boolean[] done = new boolean[SLOTS];

    /**
     * Current detent, 0..6. dialFrom and dialTime keep the previous detent and the turn time so
     * the renderer can ease between them.
     */
    private int detent = 3;
    private int dialFrom = 3;
    /**
     * Long.MIN_VALUE means the dial was never turned, so dialAngle shows the target directly.
     */
    private long dialTime = Long.MIN_VALUE;

    private boolean bagel;

    /** The lever is down and a cycle is running. */
    private boolean down;
    /**
     * Game time the lever last went down or popped. carriage, sliceHop and sliceTilt all measure
     * from it.
     */
    private long leverTime = Long.MIN_VALUE;
    /**
     * Ticks toasted so far in this cycle. It counts only ticks whose draw was paid, so a stalled
     * cycle waits instead of running out.
     */
    private int progress;
    /**
     * Cycle length fixed by pushDown and re-timed by dial changes. Loading keeps it at least 1.
     */
    private int cycle;
    /** The toasting draw was paid this tick and the slices are toasting. */
    private boolean heating;

    private boolean trayOpen;
    /**
     * Time of the last tray change, used by trayOut for its easing.
     */
    private long trayTime = Long.MIN_VALUE;

    /**
     * Last pressed button index, or -1. pressTime is the server game time of the press.
     */
    private int pressed = -1;
    private long pressTime = Long.MIN_VALUE;
    /**
     * Client game time at which a new press arrived, set in loadAdditional.
     */
    private long clientPressTime = Long.MIN_VALUE;

    /**
     * Last seen redstone level, so onRedstone reacts only to changes.
     */
    private boolean lastRedstone;
    /**
     * Set by a panel through Gateable. While it is set the toaster draws nothing.
     */
    private boolean gated;

    /**
     * Buffered FE, 0..BUFFER. It is filled only through energyView and spent by payPower.
     */
    private int energy;
    /** Game time energy last arrived at; {@link #isWired} counts it for 40 ticks. */
    private long fedAt = Long.MIN_VALUE;
    /**
     * Draw asked for on the last tick. measuredDraw is what was actually paid; the two differ when
     * the buffer could not cover the ask.
     */
    private int ratedDraw;
    private int measuredDraw;

    /**
     * Energy carried by the last sync. heartbeat compares against it to decide whether a resync is
     * due.
     */
    private int lastSyncedEnergy;
    private int syncCooldown;
    /**
     * Starts at -1 so the first refresh always notifies neighbours.
     */
    private int lastComparator = -1;

    /**
     * Priority, lock and shed state used by the Power Distribution Unit. Suppression parks the
     * toaster.
     */
    private final FeManagedState managed = new FeManagedState();
    /**
     * Wire peers. The tier of each peer is kept in linkTiers by packed position, and a missing
     * entry reads as COPPER.
     */
    private final List<BlockPos> links = new ArrayList<>();
    private final Map<Long, WireTier> linkTiers = new HashMap<>();
    /**
     * Null until a network is built, and null again after invalidateNetwork, which makes
     * serverTick rebuild it.
     */
    @Nullable private FeWireNetwork network;

    /** Client-side glow easing toward the heating flag; never saved. */
    private float heat, heatPrev;

    public ToasterBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    private Direction facing() {
        BlockState s = getBlockState();
        // Falls back to NORTH when the state lacks FACING, so callers never get null.
        return s.hasProperty(ToasterBlock.FACING) ? s.getValue(ToasterBlock.FACING) : Direction.NORTH;
    }

    public Direction backFace() {
        return facing().getOpposite();
    }

    public boolean isDown() { return down; }
    public boolean isHeating() { return heating; }
    public boolean isBagel() { return bagel; }
    public boolean isTrayOpen() { return trayOpen; }
    public int detent() { return detent; }

    // ---- Items ----------------------------------------------------------

    public ItemStack slot(int i) {
        // An out-of-range index is clamped to the nearest slot instead of throwing.
        return slots[Mth.clamp(i, 0, SLOTS - 1)];
    }

    public int sliceStage(int i) {
        return stage[Mth.clamp(i, 0, SLOTS - 1)];
    }

    public boolean loaded() {
        return !slots[0].isEmpty() || !slots[1].isEmpty();
    }

    public int finishedCount() {
        int n = 0;
        // Counts slots that are marked done and still hold their item.
        for (int i = 0; i < SLOTS; i++) if (done[i] && !slots[i].isEmpty()) n++;
        return n;
    }

    public int targetStage() {
        // Maps detents 0..6 onto stages 1..5. Detent 3 gives 1 + round(3*4/6) = 3, detent 0 gives
        // 1 and detent 6 gives 5. Stage 0 is never a target.
        return 1 + Math.round(detent * (STAGES - 2) / (float) (DETENTS - 1));
    }

    public int cycleTicks() {
        return CYCLE_BASE + detent * CYCLE_STEP;
    }

    public int toastingDraw() {
        return bagel ? DRAW_BAGEL : DRAW_TOASTING;
    }

    public int remainingTicks() {
        // Returns -1 while the lever is up. While it is down the result is never negative.
        return down ? Math.max(0, cycle - progress) : -1;
    }

    /** Starts a cycle, or says why it cannot. */
    public Refusal pushDown() {
        // These checks run in order, so a running toaster with the tray out reports RUNNING.
        if (down) return Refusal.RUNNING;
        if (trayOpen) return Refusal.TRAY_OUT;
        if (!loaded()) return Refusal.EMPTY;
        down = true;
        progress = 0;
        cycle = cycleTicks();
        // Stamps the time that carriage eases from. It is 0 when there is no level.
        leverTime = level == null ? 0L : level.getGameTime();
        // Clears last cycle's done flags, so finished toast put back in is toasted again. Stages
        // are kept, so browning resumes from each slice's current shade.
        Arrays.fill(done, false);
        sync();
        return Refusal.NONE;
    }

    /**
     * Ends the cycle: every loaded slice that has browned becomes toast of its
     * stage and is marked done. Does nothing while the lever is up.
     */
    public void pop() {
        if (!down) return;
        down = false;
        setHeating(false);
        leverTime = level == null ? 0L : level.getGameTime();
        for (int i = 0; i < SLOTS; i++) {
            // A slice still at stage 0 is left as it is and not marked done, so unbrowned bread
            // stays bread.
            if (!slots[i].isEmpty() && stage[i] > 0) {
                slots[i] = toast(stage[i]);
                done[i] = true;
            }
        }
        progress = 0;
        sync();
    }

    /** A toast item showing the given browning stage. */
    public static ItemStack toast(int stage) {
        ItemStack out = new ItemStack(ModItems.TOAST.get());
        // The stage is clamped to 1..5, so toast is never raw.
        out.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(Mth.clamp(stage, 1, 5)));
        return out;
    }

    /** Browning stage read back from the item; 0 for anything but toast. */
    public static int stageOf(ItemStack stack) {
        // Anything but toast gives 0, including a plain bread slice.
        if (!stack.is(ModItems.TOAST.get())) return 0;
        CustomModelData data = stack.get(DataComponents.CUSTOM_MODEL_DATA);
        // Toast without model data counts as stage 1. Other values are clamped to 0..5.
        return data == null ? 1 : Mth.clamp(data.value(), 0, STAGES - 1);
    }

    public static boolean toastable(ItemStack stack) {
        // Toast counts as toastable, so finished toast can go in for a darker shade.
        return stack.is(ModItems.BREAD_SLICE.get()) || stack.is(ModItems.TOAST.get());
    }

    public Refusal checkLoad(int i, ItemStack offered) {
        if (down) return Refusal.RUNNING;
        // Check order decides which refusal is shown: a running toaster reports RUNNING even for a
        // full slot or a wrong item.
        if (!slots[i].isEmpty()) return Refusal.SLOT_FULL;
        if (!toastable(offered)) return Refusal.WRONG_ITEM;
        return Refusal.NONE;
    }

    public int load(int i, ItemStack offered) {
        int moved = 0;
        // Tries the chosen slot first, then the other. With i = 1 the order is 1, then 0. A single
        // offered item fills only the first empty one. The item type and the lever are not checked
        // here; checkLoad does that.
        for (int id : new int[] {i, i ^ 1}) {
            if (moved >= offered.getCount() || !slots[id].isEmpty()) continue;
            // Copies one item into the slot. offered itself is not shrunk, and the return value
            // says how many were taken.
            slots[id] = offered.copyWithCount(1);
            stage[id] = stageOf(slots[id]);
            done[id] = false;
            moved++;
        }
        if (moved > 0) sync();
        return moved;
    }

    public ItemStack unload(int i) {
        // Refused while the lever is down, so slices cannot be pulled out mid-cycle.
        if (down || slots[i].isEmpty()) return ItemStack.EMPTY;
        ItemStack out = slots[i];
        slots[i] = ItemStack.EMPTY;
        stage[i] = 0;
        done[i] = false;
        sync();
        return out;
    }

    public List<ItemStack> dropContents() {
        List<ItemStack> out = new ArrayList<>(SLOTS);
        // Empties every slot without syncing. The returned stacks are the ones removed from the
        // slots.
        for (int i = 0; i < SLOTS; i++) {
            if (slots[i].isEmpty()) continue;
            out.add(slots[i]);
            slots[i] = ItemStack.EMPTY;
            stage[i] = 0;
            done[i] = false;
        }
        return out;
    }

    /**
     * Moves the dial one detent, wrapping around. While running, the cycle is
     * re-timed, and the toast pops at once if every loaded slice has already
     * reached the new target.
     *
     * @return true when this turn popped the toast.
     */
    public boolean turnDial(boolean clockwise) {
        // Remembers the old detent for the eased dial animation.
        dialFrom = detent;
        // Wraps in both directions: clockwise from 6 gives 0, and counter-clockwise from 0 gives
        // 6.
        detent = Math.floorMod(detent + (clockwise ? 1 : -1), DETENTS);
        dialTime = level == null ? 0L : level.getGameTime();
        if (down) {
            int target = targetStage();
            cycle = cycleTicks();
            // Caps progress at a shorter cycle. The next paid tick then reaches the end and pops.
            progress = Math.min(progress, cycle);
            // Turning below what the slices already reached ends the cycle.
            if (loaded() && everyLoadedSliceIsAtLeast(target)) {
                // pop clears heating and syncs by itself, so this path returns without the second
                // sync.
                pop();
                return true;
            }
        }
        sync();
        return false;
    }

    private boolean everyLoadedSliceIsAtLeast(int target) {
        for (int i = 0; i < SLOTS; i++) {
            // Empty slots are skipped. With both slots empty this returns true, which is why
            // turnDial also checks loaded.
            if (!slots[i].isEmpty() && stage[i] < target) return false;
        }
        return true;
    }

    public void toggleBagel() {
        // Takes effect at once, so a running cycle uses the new draw from the next tick.
        bagel = !bagel;
        sync();
    }

    // ---- Copyable settings ----------------------------------------------

    @Override
    public String settingsKey() {
        return "create_stats:toaster";
    }

    @Override
    public void writeSettings(CompoundTag tag, HolderLookup.Provider provider) {
        // Only the dial and bagel mode are copied. Contents, links and power settings stay with
        // the block.
        tag.putInt("Detent", detent);
        tag.putBoolean("Bagel", bagel);
    }

    @Override
    public boolean applySettings(CompoundTag tag, HolderLookup.Provider provider,
                                 @Nullable Player player, boolean simulate) {
        // Both keys are required. A tag missing either one is rejected without any change.
        if (!tag.contains("Detent") || !tag.contains("Bagel")) return false;
        if (simulate) return true;
        // Goes through setMode, so the value is clamped and a running cycle is re-timed.
        setMode(tag.getInt("Detent"));
        // Toggles only when the mode differs, which avoids a needless sync.
        if (tag.getBoolean("Bagel") != bagel) toggleBagel();
        return true;
    }

    @Override
    public void writeFreshDefaults(CompoundTag tag) {
        // Fresh copies carry the default priority under the same key that saveAdditional writes.
        tag.putInt("Priority", FePriority.DEFAULT.ordinal());
    }

    // ---- Front-panel state ----------------------------------------------

    public void setTrayOpen(boolean open) {
        // Repeated calls are ignored, so the slide animation does not restart.
        if (trayOpen == open) return;
        trayOpen = open;
        trayTime = level == null ? 0L : level.getGameTime();
        sync();
    }

    public void markPressed(int button) {
        if (level == null) return;
        pressed = button;
        // The flash lasts PRESS_TICKS counted from this time.
        pressTime = level.getGameTime();
        sync();
    }

    /** -1 once the flash has faded, so the face snaps back on its own. */
    public int pressedButton() {
        if (level == null || pressed < 0) return -1;
        // The client measures from clientPressTime, its own clock at arrival, so the flash lasts
        // PRESS_TICKS of local time.
        long since = level.isClientSide() ? clientPressTime : pressTime;
        return since == Long.MIN_VALUE || level.getGameTime() - since >= PRESS_TICKS ? -1 : pressed;
    }

    // ---- Redstone -------------------------------------------------------

    public void adoptRedstone(boolean signaled) {
        // Records the current level without acting on it, so an input that is already powered does
        // not start a cycle.
        lastRedstone = signaled;
        setChanged();
    }

    public void onRedstone(boolean signaled) {
        // Only changes pass, so a steady signal starts at most one cycle per rising edge.
        if (signaled == lastRedstone) return;
        lastRedstone = signaled;
        setChanged();
        // pushDown may refuse, for example with the tray out or the slots empty. The refusal is
        // dropped and the edge is still used up.
        if (signaled && !down) pushDown();
    }

    // ---- Server clock ---------------------------------------------------

    public void serverTick() {
        // Runs only on the logical server.
        if (level == null || level.isClientSide()) return;

        // Rebuild the wire network if needed and let it deliver this tick's power.
        if (network == null || network.isDirty()) FeWireNetwork.buildFrom(this);
        // Solving first lets this tick's delivery into the buffer count before payPower spends it.
        if (network != null) network.solveOnce(level);
        // Outside a PDU-managed network nothing can keep this load shed.
        if (network == null || !network.isPduManaged(level.getGameTime())) {
            setManagedShed(false);
        }

        // Order matters here. payPower sets heating, which advanceToasting reads, and heartbeat
        // runs last so it sees the final energy.
        payPower();
        advanceToasting();
        heartbeat();
    }

    /**
     * Pays this tick's draw from the buffer: nothing while shed or gated, the
     * toasting draw while running, an idle trickle otherwise.
     */
    private void payPower() {
        Refusal reason = checkRun();
        // Shed and gated draw nothing at all, not even the idle trickle.
        boolean parked = reason == Refusal.SHED || reason == Refusal.GATED;

        boolean running = reason == Refusal.NONE;
        // For example, a running bagel cycle asks 40 and a lever that is up asks 2. A lever that
        // is down but short of charge also asks 2, because its reason is NO_POWER.
        int draw = parked ? 0 : running ? toastingDraw() : DRAW_IDLE;
        ratedDraw = draw;

        // If the buffer cannot cover the ask, nothing is taken and heating drops. With the lever
        // up, a rated draw above zero and a measured draw of zero make applianceStatus return
        // null.
        if (draw == 0 || energy < draw) {
            measuredDraw = 0;
            setHeating(false);
            return;
        }
        energy -= draw;
        measuredDraw = draw;
        // Heating turns on only when the full toasting draw was paid. Paying the idle trickle
        // leaves it off.
        setHeating(running);
        setChanged();
    }

    /** Why the toaster cannot toast this tick, or NONE. */
    public Refusal checkRun() {
        // Checked in priority order, so a shed toaster reports SHED even if it is also gated or
        // idle.
        if (managed.isSuppressed()) return Refusal.SHED;
        if (gated) return Refusal.GATED;
        if (!down) return Refusal.IDLE;
        // A full tick's draw must be in the buffer. A partial buffer stalls the toaster instead of
        // toasting at a lower rate.
        if (energy < toastingDraw()) return Refusal.NO_POWER;
        return Refusal.NONE;
    }

    /** Buffered energy, or a network that has power available. */
    public boolean hasSupply() {
        // True with an empty buffer when the network's last result offered power.
        return energy > 0 || network != null && network.lastResult().available() > 0;
    }

    /** Wire links, a network with other members, or energy received within the last 40 ticks. */
    public boolean isWired() {
        // size() > 1 leaves out a network made of this terminal alone.
        return !links.isEmpty() || network != null && network.size() > 1 || isFed();
    }

    /** Recently fed by external energy. */
    private boolean isFed() {
        // fedAt is neither saved nor synced, so after a reload this is false until energy arrives
        // again.
        return level != null && fedAt != Long.MIN_VALUE && level.getGameTime() - fedAt <= 40;
    }

    /** Down but unable to toast this tick. */
    public boolean isStalled() {
        // Only NO_POWER, SHED and GATED count as stalled. IDLE cannot occur while the lever is
        // down.
        if (!down) return false;
        Refusal r = checkRun();
        return r == Refusal.NO_POWER || r == Refusal.SHED || r == Refusal.GATED;
    }

    private void setHeating(boolean on) {
        // Only a change updates LIT and syncs, so steady heating is not resent every tick.
        if (heating == on) return;
        heating = on;
        setLit(on);
        sync();
    }

    private void advanceToasting() {
        // Unpaid ticks leave progress and stages untouched.
        if (!heating) return;
        progress++;

        int target = targetStage();
        // The stage grows in step with progress, capped at the target. With target 3 and cycle 98,
        // progress 49 gives round(147/98) = round(1.5) = 2, and progress 98 gives 3.
        int reached = Math.min(target, Math.round((float) (target * progress) / Math.max(1, cycle)));
        boolean darkened = false;
        for (int i = 0; i < SLOTS; i++) {
            // Stages only rise. A slice already darker than the reached stage, such as reloaded
            // toast, keeps its stage.
            if (!slots[i].isEmpty() && reached > stage[i]) {
                stage[i] = reached;
                darkened = true;
            }
        }

        // On the last paid tick the pop sound plays and pop converts the slices. pop syncs, so the
        // darkened sync is skipped.
        if (progress >= cycle) {
            ToasterBlock.playPop(level, worldPosition);
            pop();
            return;
        }
        if (darkened) sync();
    }

    /** Eases the glow toward the heating flag. */
    public void clientTick() {
        // Keeps the previous value so heat(pt) can interpolate between ticks.
        heatPrev = heat;
        float want = heating ? 1f : 0f;
        // Closes a fixed share of the gap each tick. Heating from 0 gives 0.1 after one tick and
        // 0.19 after two.
        heat += (want - heat) * (want > heat ? HEAT_UP : HEAT_DOWN);
        // Snaps to the target once within 0.004, so the value settles exactly at 0 or 1.
        if (Math.abs(want - heat) < 4e-3f) heat = want;
    }

    /** Every 20 ticks, resyncs when the energy drifted by a sixteenth of the buffer. */
    private void heartbeat() {
        // Decrements every tick. When it reaches zero it resets to 20 and runs the check.
        if (--syncCooldown > 0) return;
        syncCooldown = 20;
        // The threshold is BUFFER / 16 = 250 FE. A fall from 4000 to 3760 does not resync, but a
        // fall to 3750 does.
        if (Math.abs(energy - lastSyncedEnergy) * 16 >= BUFFER) {
            lastSyncedEnergy = energy;
            sync();
        }
    }

    // ---- Clock, for the renderer ----------------------------------------

    /**
     * Lever travel, 1.0 = all the way down. Eases down over five ticks; after a
     * pop it bounces as a damped spring for sixteen ticks.
     */
    public float carriage(float pt) {
        // Without a lever timestamp, shows the resting position.
        if (level == null || leverTime == Long.MIN_VALUE) return down ? 1f : 0f;
        float e = level.getGameTime() - leverTime + pt;
        if (down) {
            float p = Mth.clamp(e / DOWN_TICKS, 0f, 1f);
            // Smoothstep over DOWN_TICKS, so the lever starts and stops slowly.
            return p * p * (3f - 2f * p);
        }
        // After POP_TICKS, or if the clock reads earlier than leverTime, the lever rests at 0.
        if (e >= POP_TICKS || e < 0f) return 0f;
        double t = e / POP_TICKS;
        // Starts at 1, fully down, at the pop, and the envelope decays to exp(-3.6), about 0.03.
        // The cosine turns negative near t = 0.22, which lifts the carriage briefly past rest.
        return (float) (Math.exp(-SPRING_DAMP * t) * Math.cos(SPRING_RATE * t));
    }

    /** Hop of the slices during the first half of the pop. */
    public float sliceHop(float pt) {
        if (down || level == null || leverTime == Long.MIN_VALUE) return 0f;
        // Progress through the pop, scaled to 0..1 over POP_TICKS.
        float p = (level.getGameTime() - leverTime + pt) / POP_TICKS;
        if (p < 0f || p >= 0.5f) return 0f;
        p /= 0.5f;
        // Parabola 4p(1-p) on the rescaled half. It is zero at the pop and at tick 8, and reaches
        // HOP at tick 4.
        return HOP * 4f * p * (1f - p);
    }

    /** Wobble of each slice after a pop, in degrees, opposite for the two slots. */
    public float sliceTilt(int i, float pt) {
        if (down || level == null || leverTime == Long.MIN_VALUE) return 0f;
        float p = (level.getGameTime() - leverTime + pt) / POP_TICKS;
        if (p < 0f || p >= 1f) return 0f;
        // One full sine swing over the pop, fading out linearly. Slot 1 mirrors slot 0.
        return (float) (TILT * Math.sin(p * Math.PI * 2) * (1f - p)) * (i == 0 ? 1f : -1f);
    }

    /** Eased 0..1 element heat, for the glow. */
    public float heat(float pt) {
        return Mth.lerp(pt, heatPrev, heat);
    }

    /** Glow stage 0..3 of the heating elements, quantised from the heat. */
    public int elementStage(float pt) {
        float h = heat(pt);
        // Example thresholds: heat 0.3 gives stage 1, 0.5 gives stage 2 and 0.9 gives stage 3.
        return h < 0.08f ? 0 : h < 0.42f ? 1 : h < 0.78f ? 2 : 3;
    }

    /** In bagel mode only the inner elements glow. */
    public boolean elementLit(int element) {
        // With bagel off every element lights. With bagel on only indices 1 and 2 light.
        return !bagel || element == 1 || element == 2;
    }

    /** Dial angle eased from the previous detent to the current one. */
    public float dialAngle(float pt, float sweep, int detents) {
        float target = detentAngle(detent, sweep, detents);
        if (level == null || dialTime == Long.MIN_VALUE) return target;
        float from = detentAngle(dialFrom, sweep, detents);
        float p = Mth.clamp((level.getGameTime() - dialTime + pt) / DIAL_TICKS, 0f, 1f);
        // Smoothstep over DIAL_TICKS. Wrapping from 6 to 0 swings the needle back across the whole
        // range.
        return from + (target - from) * (p * p * (3f - 2f * p));
    }

    private static float detentAngle(int detent, float sweep, int detents) {
        // Spreads detents evenly across the sweep, centred on zero. With a sweep of 180 and 7
        // detents, detent 0 sits at -90, detent 3 at 0 and detent 6 at 90. detents must be above
        // 1.
        return -sweep / 2f + detent * (sweep / (detents - 1));
    }

    /** 0 drawer in, 1 drawer out. */
    public float trayOut(float pt) {
        if (level == null || trayTime == Long.MIN_VALUE) return trayOpen ? 1f : 0f;
        float p = Mth.clamp((level.getGameTime() - trayTime + pt) / TRAY_TICKS, 0f, 1f);
        float eased = p * p * (3f - 2f * p);
        // Uses the same curve in both directions. Closing runs it backwards from 1 to 0.
        return trayOpen ? eased : 1f - eased;
    }

    // ---- Capabilities ---------------------------------------------------

    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.TOASTER.get(),
                (be, side) -> {
                    // The top side inserts and the bottom side extracts. Other sides expose no
                    // item handler.
                    if (side == Direction.UP) return be.inputHandle;
                    if (side == Direction.DOWN) return be.outputHandle;
                    return null;
                });
    }

    // ---- FeWireTerminal -------------------------------------------------

    @Override
    public long nodeKey() {
        // Packed position, the same key that linkTiers uses.
        return worldPosition.asLong();
    }

    // No grid-side buffer: power arrives through attachedStorage into the
    // toaster's own energy.
    @Override public int storedEnergy() { return 0; }
    @Override public void setStoredEnergy(int e) { }
    @Override public int bufferCapacity() { return 0; }
    /**
     * Fixed rate reported to the network. receiveEnergy still caps intake at the free buffer
     * space.
     */
    @Override public int transferRate() { return 320; }
    @Override public IEnergyStorage attachedStorage() { return energyView; }

    @Override
    public boolean isGone(Level level) {
        // Counts as gone once removed, or when asked about a different level.
        return isRemoved() || getLevel() != level;
    }

    @Override public void setLastFlow(int flow) { }

    @Override
    public void adoptNetwork(FeWireNetwork net) {
        this.network = net;
    }

    @Nullable
    @Override
    public FeWireNetwork network() {
        return network;
    }

    @Override
    public void invalidateNetwork() {
        // Marks the old network dirty so its other members rebuild, then drops the reference so
        // serverTick builds a new one here.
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
    public WireTier tierOf(BlockPos studOrTerminal) {
        // A missing tier defaults to COPPER. This also covers links loaded without a valid tier
        // byte.
        return linkTiers.getOrDefault(studOrTerminal.asLong(), WireTier.COPPER);
    }

    @Override
    public void addLink(BlockPos studOrTerminal, WireTier tier) {
        // The position is stored immutable. Duplicates are not rejected, so adding the same peer
        // twice gives two list entries and one tier.
        BlockPos p = studOrTerminal.immutable();
        links.add(p);
        linkTiers.put(p.asLong(), tier == null ? WireTier.COPPER : tier);
        syncLinks();
    }

    @Override
    public void removeDeadLink(BlockPos pos) {
        // The tier is removed even when the link was absent. An unknown position changes nothing
        // else.
        linkTiers.remove(pos.asLong());
        if (!links.remove(pos)) return;
        syncLinks();
    }

    @Override
    public void dropWiresAndUnlinkAll() {
        // Runs only on the server.
        if (level == null || level.isClientSide()) return;
        Map<WireTier, Integer> dropped = new EnumMap<>(WireTier.class);
        // Loops over a copy, so changes to links made during the peer calls do not disturb the
        // loop.
        for (BlockPos peer : new ArrayList<>(links)) {
            // Counts wires per tier. For example, two copper links and one link of another tier
            // give a stack of 2 and a stack of 1.
            dropped.merge(tierOf(peer), 1, Integer::sum);
            // Stud panels and other terminals each forget this end, so neither side keeps a link
            // to a position that no longer links back.
            if (level.getBlockEntity(peer) instanceof FeStudPanel panel) {
                panel.forgetLinksTo(worldPosition);
            } else if (level.getBlockEntity(peer) instanceof FeWireTerminal other && other != this) {
                other.removeDeadLink(worldPosition);
            }
        }
        links.clear();
        linkTiers.clear();
        syncLinks();
        for (var e : dropped.entrySet()) {
            Block.popResource(level, worldPosition,
                    new ItemStack(ModItems.wireItem(e.getKey()), e.getValue()));
        }
    }

    private void syncLinks() {
        // Any link change affects the network, so it is invalidated here and rebuilt on the next
        // tick.
        setChanged();
        invalidateNetwork();
        if (level != null && !level.isClientSide()) {
            // Flag 2 sends the new links to clients without a neighbour update.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    // ---- FeManagedLoad --------------------------------------------------

    @Override
    public FePriority managedPriority() {
        return managed.priority();
    }

    @Override
    public void setManagedPriority(FePriority p) {
        // Marked for saving only. No client sync is sent.
        managed.setPriority(p);
        setChanged();
    }

    @Override
    public FeLock managedLock() {
        return managed.lock();
    }

    @Override
    public void setManagedLock(FeLock l) {
        managed.setLock(l);
        setChanged();
    }

    @Override
    public void setManagedShed(boolean shed) {
        // Skipped when unchanged. serverTick clears the shed state every tick outside a
        // PDU-managed network.
        if (managed.isShed() == shed) return;
        managed.setShed(shed);
        setChanged();
    }

    /** The draw asked for this tick. */
    @Override
    public int ratedDrawFePerTick() {
        return ratedDraw;
    }

    @Override
    public int measuredDrawFePerTick() {
        return measuredDraw;
    }

    @Override
    public boolean isManagedShed() {
        return managed.isShed();
    }

    // ---- Gateable -------------------------------------------------------

    @Override
    public void setGated(boolean g) {
        if (gated == g) return;
        gated = g;
        sync();
    }

    @Override
    public boolean isGated() {
        return gated;
    }

    // ---- HomeAppliance --------------------------------------------------

    @Override
    public HomeAppliance.Category applianceCategory() {
        return HomeAppliance.Category.KITCHEN;
    }

    @Override
    @Nullable
    public ApplianceStatus applianceStatus() {
        if (down) {
            // While the lever is down the status is a running appliance with the cycle length and
            // the ticks left.
            int left = remainingTicks();
            MutableComponent state;
            if (heating) {
                state = Component.translatable("status.create_stats.home.toasting",
                        ApplianceStatus.clock(left));
            } else {
                // The default branch covers a NONE result on a tick whose draw was not paid, which
                // is still reported as toasting.
                state = switch (checkRun()) {
                    case NO_POWER -> Component.translatable("status.create_stats.home.paused_power");
                    case SHED     -> Component.translatable("status.create_stats.home.paused_pdu");
                    case GATED    -> Component.translatable("status.create_stats.home.paused_off");
                    default       -> Component.translatable("status.create_stats.home.toasting",
                                             ApplianceStatus.clock(left));
                };
            }
            return ApplianceStatus.running(state, cycle, left,
                    Component.translatable("status.create_stats.home.toaster_done"));
        }
        // With the lever up, a gated or shed toaster, or an unpaid idle draw, gives no status at
        // all.
        if (isGated() || isManagedShed()
                || (ratedDrawFePerTick() > 0 && measuredDrawFePerTick() <= 0)) {
            return null;
        }
        if (managed.isSuppressed()) {
            return ApplianceStatus.idle(Component.translatable("status.create_stats.home.held_pdu"));
        }
        // Finished toast outranks an open tray, which in turn outranks a loaded toaster.
        if (finishedCount() > 0) {
            return ApplianceStatus.idle(Component.translatable("status.create_stats.home.toast_ready"));
        }
        if (trayOpen) {
            return ApplianceStatus.idle(Component.translatable("status.create_stats.home.tray_out"));
        }
        if (loaded()) {
            return ApplianceStatus.idle(Component.translatable("status.create_stats.home.loaded"));
        }
        return ApplianceStatus.idle(Component.translatable("status.create_stats.home.empty"));
    }

    // ---- Adjustable -----------------------------------------------------

    @Override
    public int getMode() {
        return detent;
    }

    @Override
    public void setMode(int mode) {
        // Out-of-range modes are clamped: 9 becomes 6 and -1 becomes 0.
        int m = Mth.clamp(mode, 0, DETENTS - 1);
        if (m == detent) return;
        dialFrom = detent;
        detent = m;
        dialTime = level == null ? 0L : level.getGameTime();
        if (down) {
            // Re-time the running cycle, as turning the dial does.
            cycle = cycleTicks();
            // Unlike turnDial, this never pops early when the slices already reach the new target.
            progress = Math.min(progress, cycle);
        }
        sync();
    }

    @Override
    public List<Component> modeLabels() {
        List<Component> labels = new ArrayList<>(DETENTS);
        for (int d = 0; d < DETENTS; d++) labels.add(labelFor(d));
        return labels;
    }

    /** Label for a detent: its number and the shade it toasts to. */
    public static Component labelFor(int detent) {
        int d = Mth.clamp(detent, 0, DETENTS - 1);
        // Uses the same mapping as targetStage, with 4 standing for STAGES - 2. Detent 2 gives 1 +
        // round(1.33) = 2.
        int stage = 1 + Math.round(d * 4f / (DETENTS - 1));
        // Shown one-based, so detent 0 is labelled 1.
        return Component.translatable("mode.create_stats.toaster.detent", d + 1,
                Component.translatable("mode.create_stats.toaster.stage_" + stage));
    }

    // ---- Goggles --------------------------------------------------------

    @Override
    public boolean addToGoggleTooltip(List<Component> out, boolean isPlayerSneaking) {
        // Computed once, so the three steps and the action line all agree.
        Refusal run = checkRun();

        out.add(pad(Component.literal("Toaster").withStyle(ChatFormatting.GRAY)));
        // Mains reads as ready when the buffer covers one tick of toasting. It is flagged when the
        // run is stalled on power, shedding or the gate.
        step(out, 1, "Mains", mainsSummary(), energy >= toastingDraw(),
                run == Refusal.NO_POWER || run == Refusal.SHED || run == Refusal.GATED);
        // Slots is flagged only when the toaster is idle with nothing loaded.
        step(out, 2, "Slots", slotSummary(), loaded(), run == Refusal.IDLE && !loaded());
        // Example: detent 3 without bagel mode reads "4 of 7, 4.9s", from 98 ticks / 20.
        step(out, 3, "Browning", String.format(Locale.ROOT, "%d of %d, %.1fs%s",
                detent + 1, DETENTS, cycleTicks() / 20f, bagel ? ", bagel" : ""), true, false);

        out.add(pad(Component.literal(nextAction(run)).withStyle(actionColour(run))));
        return true;
    }

    private String mainsSummary() {
        // Checks wiring first, then supply, then shows the buffer and the asked draw, for example
        // "3,200 / 4,000 FE  (80/t)".
        if (!isWired()) return "not wired: cable or wire to any side, or a cord from a socket";
        if (energy <= 0 && !hasSupply()) return "wired, but the grid has nothing to give";
        return String.format(Locale.ROOT, "%,d / %,d FE  (%d/t)", energy, BUFFER, ratedDraw);
    }

    private String slotSummary() {
        if (!loaded()) return "empty";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < SLOTS; i++) {
            if (sb.length() > 0) sb.append(", ");
            // Each slot reads empty, done or its shade, joined in slot order.
            sb.append(slots[i].isEmpty() ? "empty" : done[i] ? "done" : shadeName(stage[i]));
        }
        return sb.toString();
    }

    private static String shadeName(int stage) {
        // Stage 5, and anything above it, reads as "very dark".
        return switch (stage) {
            case 0 -> "raw";
            case 1 -> "warm";
            case 2 -> "light";
            case 3 -> "golden";
            case 4 -> "dark";
            default -> "very dark";
        };
    }

    private String nextAction(Refusal run) {
        // Only a paid tick counts as toasting. A lever that is down without heating is reported as
        // held.
        if (heating) return "Toasting, " + clock(remainingTicks()) + " to go";
        if (down) {
            return switch (run) {
                // Wiring decides between waiting for charge and having nothing wired.
                case NO_POWER -> isWired() ? "Held: waiting for charge"
                        : "Held: nothing wired to the studs on the back";
                case SHED     -> "Held: shed by the Power Distribution Unit";
                case GATED    -> "Held: switched off from a panel";
                default       -> "Held.";
            };
        }
        // With the lever up: finished toast comes first, then an empty toaster, then a loaded one
        // ready to start.
        if (finishedCount() > 0) return "Take the toast out";
        if (!loaded()) return "Drop bread in a slot";
        return "Push the lever";
    }

    private ChatFormatting actionColour(Refusal run) {
        // Colours follow the same order as nextAction.
        if (heating) return ChatFormatting.AQUA;
        if (isStalled()) return ChatFormatting.GOLD;
        if (run == Refusal.IDLE && !loaded()) return ChatFormatting.DARK_GRAY;
        return ChatFormatting.GREEN;
    }

    /** Rounds up, so a toast with two ticks left does not read "0:00". */
    public static String clock(int ticks) {
        // Rounds up to whole seconds. 2 ticks gives "0:01", 1200 ticks gives "1:00", and negative
        // values read "0:00".
        int s = (Math.max(0, ticks) + 19) / 20;
        return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    private static void step(List<Component> out, int n, String title, String body,
                             boolean ready, boolean stalled) {
        // A stalled step outranks a ready one and is marked with ">".
        ChatFormatting colour = stalled ? ChatFormatting.GOLD
                : ready ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY;
        out.add(pad(Component.literal(String.format(Locale.ROOT, "%s %d  %s: %s",
                stalled ? ">" : " ", n, title, body)).withStyle(colour)));
    }

    private static Component pad(Component line) {
        return Component.literal("    ").append(line);
    }

    // ---- Block state housekeeping ---------------------------------------

    private void setLit(boolean on) {
        if (level == null || level.isClientSide()) return;
        BlockState state = getBlockState();
        // Writes only when LIT differs. Flag 3 updates both neighbours and clients.
        if (state.hasProperty(ToasterBlock.LIT) && state.getValue(ToasterBlock.LIT) != on) {
            level.setBlock(worldPosition, state.setValue(ToasterBlock.LIT, on), 3);
        }
    }

    /** Scales with the number of finished slices. */
    public int comparatorSignal() {
        int f = finishedCount();
        // One finished slice gives round(7.5) = 8 and two give 15. Any finished slice gives at
        // least 1.
        return f <= 0 ? 0 : Math.max(1, Math.round(f * 15f / SLOTS));
    }

    private void refreshComparator() {
        if (level == null || level.isClientSide()) return;
        int s = comparatorSignal();
        // Neighbours are notified only when the value changes.
        if (s == lastComparator) return;
        lastComparator = s;
        level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
    }

    private void sync() {
        setChanged();
        // Resets the heartbeat baseline, because this sync carries the current energy.
        lastSyncedEnergy = energy;
        if (level != null && !level.isClientSide()) {
            // The update sent to clients carries getUpdateTag, which is the full saved state.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
            refreshComparator();
        }
    }

    // ---- Persistence ----------------------------------------------------

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);

        // Writes every slot, empty ones included, with its index, so loading does not depend on
        // list order.
        ListTag items = new ListTag();
        for (int i = 0; i < SLOTS; i++) {
            CompoundTag entry = new CompoundTag();
            entry.putInt("Slot", i);
            entry.putInt("Stage", stage[i]);
            entry.putBoolean("Done", done[i]);
            if (!slots[i].isEmpty()) entry.put("Item", slots[i].save(provider));
            items.add(entry);
        }
        tag.put("Slots", items);

        tag.putInt("Detent", detent);
        tag.putInt("DialFrom", dialFrom);
        tag.putLong("DialTime", dialTime);
        tag.putBoolean("Bagel", bagel);

        tag.putBoolean("Down", down);
        tag.putBoolean("Heating", heating);
        tag.putLong("LeverTime", leverTime);
        tag.putInt("Progress", progress);
        tag.putInt("Cycle", cycle);

        tag.putBoolean("TrayOpen", trayOpen);
        tag.putLong("TrayTime", trayTime);

        tag.putInt("Pressed", pressed);
        tag.putLong("PressTime", pressTime);

        tag.putBoolean("LastRedstone", lastRedstone);
        tag.putBoolean("Gated", gated);
        tag.putInt("Energy", energy);
        tag.putInt("Priority", managed.priorityOrdinal());
        tag.putInt("Lock", managed.lockOrdinal());

        // Parallel arrays: the tier byte at index i is the WireTier ordinal of the link at index
        // i.
        long[] links = new long[this.links.size()];
        byte[] tiers = new byte[this.links.size()];
        for (int i = 0; i < this.links.size(); i++) {
            links[i] = this.links.get(i).asLong();
            tiers[i] = (byte) tierOf(this.links.get(i)).ordinal();
        }
        tag.putLongArray("Links", links);
        tag.putByteArray("LinkTiers", tiers);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);

        // Clears every slot first, so slots missing from the tag end up empty instead of keeping
        // old contents.
        for (int i = 0; i < SLOTS; i++) {
            slots[i] = ItemStack.EMPTY;
            stage[i] = 0;
            done[i] = false;
        }
        ListTag items = tag.getList("Slots", Tag.TAG_COMPOUND);
        for (int i = 0; i < items.size(); i++) {
            CompoundTag entry = items.getCompound(i);
            // An out-of-range index is folded into slot 0 or slot 1.
            int s = Mth.clamp(entry.getInt("Slot"), 0, SLOTS - 1);
            stage[s] = Mth.clamp(entry.getInt("Stage"), 0, STAGES - 1);
            done[s] = entry.getBoolean("Done");
            slots[s] = entry.contains("Item")
                    ? ItemStack.parseOptional(provider, entry.getCompound("Item"))
                    : ItemStack.EMPTY;
        }

        detent = Mth.clamp(tag.getInt("Detent"), 0, DETENTS - 1);
        dialFrom = Mth.clamp(tag.getInt("DialFrom"), 0, DETENTS - 1);
        // Missing timestamps load as Long.MIN_VALUE, the marker for no animation.
        dialTime = tag.contains("DialTime") ? tag.getLong("DialTime") : Long.MIN_VALUE;
        bagel = tag.getBoolean("Bagel");

        down = tag.getBoolean("Down");
        heating = tag.getBoolean("Heating");
        leverTime = tag.contains("LeverTime") ? tag.getLong("LeverTime") : Long.MIN_VALUE;
        progress = Math.max(0, tag.getInt("Progress"));
        // cycle is kept at least 1 and progress at least 0.
        cycle = Math.max(1, tag.getInt("Cycle"));

        trayOpen = tag.getBoolean("TrayOpen");
        trayTime = tag.contains("TrayTime") ? tag.getLong("TrayTime") : Long.MIN_VALUE;

        lastRedstone = tag.getBoolean("LastRedstone");
        gated = tag.getBoolean("Gated");
        // Clamped to the buffer, so a tag cannot overfill it.
        energy = Mth.clamp(tag.getInt("Energy"), 0, BUFFER);
        managed.load(tag.getInt("Priority"), tag.getInt("Lock"));

        // Remembered so a new press in this update can be detected.
        long prevPress = pressTime;
        pressed = tag.contains("Pressed") ? tag.getInt("Pressed") : -1;
        pressTime = tag.contains("PressTime") ? tag.getLong("PressTime") : Long.MIN_VALUE;
        // On the client, a changed press time within 24 ticks of the local clock starts the flash
        // from local time. Older presses do not flash.
        if (level != null && level.isClientSide() && pressTime != prevPress
                && pressTime != Long.MIN_VALUE
                && Math.abs(level.getGameTime() - pressTime) <= 24) {
            clientPressTime = level.getGameTime();
        }

        links.clear();
        linkTiers.clear();
        // A tier byte that is missing or out of range is left out, so tierOf gives COPPER for that
        // link.
        long[] linkIds = tag.getLongArray("Links");
        byte[] tierOrdinals = tag.getByteArray("LinkTiers");
        WireTier[] all = WireTier.values();
        for (int i = 0; i < linkIds.length; i++) {
            BlockPos p = BlockPos.of(linkIds[i]);
            links.add(p);
            if (i < tierOrdinals.length && tierOrdinals[i] >= 0 && tierOrdinals[i] < all.length) {
                linkTiers.put(p.asLong(), all[tierOrdinals[i]]);
            }
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        // Clients receive the full saved state, items and links included.
        saveAdditional(tag, provider);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider provider) {
        // Reuses loadAdditional, so its client-side press handling also runs for updates.
        loadAdditional(tag, provider);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // Marks the network dirty so the remaining members rebuild without this terminal.
        invalidateNetwork();
    }

    /** Why an action was refused, or why the toaster is not toasting. */
    public enum Refusal {
        NONE, EMPTY, IDLE, RUNNING, TRAY_OUT, SLOT_FULL, WRONG_ITEM, SLOT_EMPTY,
        NO_POWER, SHED, GATED;

        public String key() {
            // For example, TRAY_OUT gives "tray_out".
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Item handler for automation. The input side accepts one toastable item
     * per empty slot while the lever is up; the output side hands out only
     * finished slices while the lever is up.
     */
    private final class SlotHandler implements IItemHandler {
        /**
         * True for the input side and false for the output side.
         */
        private final boolean insert;

        private SlotHandler(boolean insert) {
            this.insert = insert;
        }

        @Override public int getSlots() { return SLOTS; }

        @Override @NotNull
        public ItemStack getStackInSlot(int slot) {
            // Returns the live stack, not a copy.
            return slot >= 0 && slot < SLOTS ? slots[slot] : ItemStack.EMPTY;
        }

        @Override @NotNull
        public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            // Hands the stack back unchanged for the output side, a running cycle, an item that
            // cannot be toasted, a bad index or a full slot.
            if (!insert || down || stack.isEmpty() || !ToasterBE.toastable(stack)
                    || slot < 0 || slot >= SLOTS || !slots[slot].isEmpty()) return stack;

            if (!simulate) {
                slots[slot] = stack.copyWithCount(1);
                // Reads the stage from the incoming stack, so inserted toast keeps its shade.
                stage[slot] = ToasterBE.stageOf(stack);
                done[slot] = false;
                sync();
                refreshComparator();
            }
            // Takes exactly one item: a stack of 5 leaves 4, and a stack of 1 leaves an empty
            // stack.
            return stack.copyWithCount(stack.getCount() - 1);
        }

        @Override @NotNull
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Only finished slices leave, and only while the lever is up. Any amount from 1 upward
            // yields the single item.
            if (insert || down || amount <= 0 || slot < 0 || slot >= SLOTS
                    || slots[slot].isEmpty() || !done[slot]) return ItemStack.EMPTY;

            // A copy is returned, so a simulated call leaves the slot's stack untouched.
            ItemStack out = slots[slot].copy();
            if (!simulate) {
                slots[slot] = ItemStack.EMPTY;
                stage[slot] = 0;
                done[slot] = false;
                sync();
                refreshComparator();
            }
            return out;
        }

        @Override public int getSlotLimit(int slot) { return 1; }

        @Override public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            // Checks neither slot occupancy nor the lever; insertItem checks both.
            return insert && ToasterBE.toastable(stack);
        }
    }

    /** Receive-only energy storage backed by the buffer. */
    private final IEnergyStorage energyView = new IEnergyStorage() {
        @Override public int receiveEnergy(int maxReceive, boolean simulate) {
            // Accepts up to the free space. With 3,950 stored and 320 offered, it takes 50.
            int accepted = Math.min(maxReceive, BUFFER - energy);
            if (accepted <= 0) return 0;
            if (!simulate) {
                energy += accepted;
                // The time is recorded only on the server, and isFed reads it.
                if (level != null && !level.isClientSide()) fedAt = level.getGameTime();
                setChanged();
            }
            return accepted;
        }

        @Override public int extractEnergy(int maxExtract, boolean simulate) {
            return 0;
        }

        @Override public int getEnergyStored() { return energy; }
        @Override public int getMaxEnergyStored() { return BUFFER; }
        @Override public boolean canExtract() { return false; }
        @Override public boolean canReceive() { return true; }
    };

    private final IItemHandler inputHandle = new SlotHandler(true);
    private final IItemHandler outputHandle = new SlotHandler(false);
}
