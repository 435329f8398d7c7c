/*
 * Runs a kitchen machine that turns one loaf into slices over a 160-tick pass, paid for tick by
 * tick out of an 8000 FE buffer that the wires fill through energyView. Each server tick first
 * rebuilds or solves the wire network, then payPower charges the buffer, then advance moves the
 * pass only while checkRun reports NONE; finishPass then turns the loaf into slices on the
 * delivery end. checkRun is the one gate that the tick, the start button, the goggle tooltip and
 * the appliance status all read, so the order of its refusals decides what every display blames.
 * The menu, the button block and redstone call the verbs, which change state on the server and
 * push it to clients through sync. The client animates the hood, lever, buttons and carriage from
 * the synced times and progress, and the wiring links, tiers and PDU priority and lock are saved
 * with the rest.
 */
package com.alsator.blockentity;

import com.alsator.block.BreadSlicerBlock;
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
import com.alsator.recipe.SlicingRecipe;
import com.alsator.recipe.SlicingRecipeInput;
import com.alsator.registry.ModBlockEntities;
import com.alsator.registry.ModItems;
import com.alsator.registry.ModRecipes;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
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
 * The Bread Slicer: cuts one loaf into slices over a timed pass of the blade, drawing FE from its
 * wires. It has a hood over the deck, a thickness lever, and start and stop buttons.
 */
public class BreadSlicerBE extends BlockEntity implements FeGridMember, FeManagedLoad,
        FeWireTerminal, Adjustable, Gateable, HomeAppliance,
        IHaveGoggleInformation {

    // ---------------------------------------------------------------------------------------------
    // Thickness: the stroke notches, and what turns a loaf into slices
    // ---------------------------------------------------------------------------------------------

    /**
     * The strokes one loaf is cut with at each notch. More strokes, more slices from the loaf, and the
     * {@linkplain #draw draw} doubles with every notch.
     */
    public static final int[] STROKES = {4, 6, 8};
    /**
     * Notch 1 is the middle setting: 6 strokes and, with the draw doubled once, 40 FE a tick.
     */
    public static final int DEFAULT_NOTCH = 1;

    /** Ticks for one pass of the blade. */
    public static final int PASS_TICKS = 160;

    /** The draw at the first notch, in FE a tick. */
    public static final int DRAW_BASE = 20;
    /** The draw while idle, in FE a tick. */
    public static final int DRAW_IDLE = 2;

    /** Ticks the hood takes to open or shut. */
    private static final int HOOD_TICKS = 9;
    /** Ticks a pressed button stays shown. */
    private static final int PRESS_TICKS = 4;
    /** Ticks the lever takes to move to its next notch. */
    private static final int LEVER_TICKS = 5;

    // Carriage travel: an approach before the blade reaches the loaf, then the span the strokes are
    // spread evenly over.
    public static final float APPROACH = 0.52f;
    /**
     * The approach is covered before any stroke lands: with TRAVEL at 4.52, the blade reaches the
     * loaf at about 0.115 of the pass, near tick 18 of 160.
     */
    public static final float CUT_SPAN = 4.0f;
    /**
     * Total carriage travel, 4.52; feed times TRAVEL gives the carriage's place along it.
     */
    public static final float TRAVEL = APPROACH + CUT_SPAN;
    // Within one stroke: where the carriage has finished its step, and where the stroke is counted.
    public static final float RISE_START = 0.4f;
    /**
     * strokesCut counts a stroke at 0.78 of its way and fedPitches finishes the step at 0.4, the
     * same values as these two.
     */
    public static final float RISE_END = 0.78f;

    // ---------------------------------------------------------------------------------------------
    // State
    // ---------------------------------------------------------------------------------------------

    private ItemStack loaf = ItemStack.EMPTY,
            output = ItemStack.EMPTY;
    /**
     * Index into STROKES; every reader clamps it, and loading clamps it too, so a bad saved value
     * never indexes past the array.
     */
    private int notch = DEFAULT_NOTCH;
    /**
     * Game time of the last lever move; Long.MIN_VALUE means there is no move to animate, so
     * leverPosition shows the notch at rest.
     */
    private long leverTime = Long.MIN_VALUE;

    /**
     * The hood must be shut for the blade to run, but open for a hand to load the deck; automation
     * loads only while it is shut.
     */
    private boolean hoodOpen;
    /**
     * Game time the hood last moved; hood() eases from it over HOOD_TICKS, and Long.MIN_VALUE
     * makes it snap to its current position.
     */
    private long hoodTime = Long.MIN_VALUE;

    /**
     * Whether a pass has been started; a running pass can still be held, so isCutting, not this
     * flag, tells whether the blade is moving.
     */
    private boolean running;
    /**
     * Ticks into the current pass, 0 to PASS_TICKS; kept when the pass is stopped or held so it
     * resumes where it left off, and reset by finishPass or when the loaf is unloaded.
     */
    private int progress;
    /** Strokes with a sound already played: the per-stroke chatter is diffed against it. */
    private int soundedStrokes;

    /**
     * Index of the button shown pressed, 0 for start and 1 for stop, or -1 for none.
     */
    private int pressed = -1;
    /**
     * Server time of the last press; it is synced so that clients can spot a fresh press.
     */
    private long pressTime = Long.MIN_VALUE;
    /**
     * Client-side start of the press window, taken from the client's own clock; it is never saved,
     * so each client latches it locally.
     */
    private long clientPressTime = Long.MIN_VALUE;

    /**
     * The last redstone level seen, kept so that only a rising edge starts a pass.
     */
    private boolean lastRedstone;
    /**
     * Set from a panel through setGated; it holds the pass and stops all draw.
     */
    private boolean gated;

    /** The energy the machine can hold, in FE. */
    public static final int BUFFER = 8000;
    /** Most slices the delivery end holds. */
    public static final int OUTPUT_CAP = 32;

    /**
     * FE in the buffer, 0 to BUFFER; filled only through energyView and drained only by payPower.
     */
    private int energy;
    /**
     * Server time that energy last arrived; isFed uses it to count the machine as wired for FRESH
     * ticks after a feed.
     */
    private long fedAt = Long.MIN_VALUE;
    /** What the machine would draw if its power were there. */
    private int ratedDraw;
    /** What the machine actually drew last tick. */
    private int measuredDraw;
    /**
     * Starts at -1, a signal that is never produced, so the first refresh always notifies
     * neighbours.
     */
    private int lastComparator = -1;
    /**
     * Holds the PDU priority, lock, shed and suppression flags that checkRun and the managed-load
     * methods read.
     */
    private final FeManagedState managed = new FeManagedState();

    /**
     * Panel positions this terminal is wired to, in order; saved next to a parallel array of
     * tiers.
     */
    private final List<BlockPos> links = new ArrayList<>();
    /**
     * Wire tier per link, keyed by BlockPos.asLong; a link with no entry reads as copper.
     */
    private final Map<Long, WireTier> linkTiers = new HashMap<>();
    /**
     * Built lazily by serverTick and dropped through invalidateNetwork whenever the links change
     * or the block is removed.
     */
    @Nullable private FeWireNetwork network;

    // ---------------------------------------------------------------------------------------------
    // The mains, energy in and nothing out
    // ---------------------------------------------------------------------------------------------

    /** Energy in only: the buffer accepts up to {@link #BUFFER} and gives nothing back. */
    private final IEnergyStorage energyView = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int offered, boolean simulate) {
            // Takes what fits: with 7990 held and 100 offered, take is 10. A zero or negative
            // offer, or a full buffer, takes nothing and leaves the state untouched.
            int take = Math.min(offered, BUFFER - energy);
            if (take <= 0) return 0;
            if (!simulate) {
                energy += take;
                // Only the server records the feed time; a call on the client still fills the
                // buffer.
                if (level != null && !level.isClientSide()) fedAt = level.getGameTime();
                setChanged();
            }
            return take;
        }
        // Extraction is refused outright, so nothing on the grid can pull the buffer back out.
        @Override public int extractEnergy(int offered, boolean simulate) { return 0; }
        @Override public int getEnergyStored() { return energy; }
        @Override public int getMaxEnergyStored() { return BUFFER; }
        @Override public boolean canExtract() { return false; }
        @Override public boolean canReceive() { return true; }
    };

    /**
     * The deck: the loaf in, the slices out, anything else refused. Insertion and extraction check
     * their own preconditions rather than trusting a caller to.
     */
    private final IItemHandler inputHandle = new DeckHandler(true);
    /**
     * Both handlers see both slots; the flag decides which face may insert and which may extract.
     */
    private final IItemHandler outputHandle = new DeckHandler(false);

    /**
     * Nothing is set here beyond the field defaults; saved state arrives later through
     * loadAdditional.
     */
    public BreadSlicerBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** North when the state has no facing. */
    private Direction facing() {
        BlockState state = getBlockState();
        // Falls back to north, so a state without FACING still gives a direction instead of
        // throwing.
        return state.hasProperty(BreadSlicerBlock.FACING)
                ? state.getValue(BreadSlicerBlock.FACING) : Direction.NORTH;
    }

    /**
     * The face opposite facing(); south when the state has no facing.
     */
    public Direction backFace() {
        return facing().getOpposite();
    }

    // ---------------------------------------------------------------------------------------------
    // Reads, for the model and the goggles
    // ---------------------------------------------------------------------------------------------

    public boolean isHoodOpen() {
        return hoodOpen;
    }

    public boolean isRunning() {
        return running;
    }

    public int notch() {
        return notch;
    }

    public int strokes() {
        // Clamped so that a bad notch reads as the nearest end: 4, 6 or 8 strokes for notches 0, 1
        // and 2.
        return STROKES[Mth.clamp(notch, 0, STROKES.length - 1)];
    }

    public ItemStack loaf() {
        // Returns the live stack, not a copy.
        return loaf;
    }

    public ItemStack output() {
        return output;
    }

    public int progress() {
        return progress;
    }

    /** Ticks left in the pass, never negative, always 0 when idle. */
    public int remainingTicks() {
        // Example: 100 ticks in gives 60 left.
        return running ? Math.max(0, PASS_TICKS - progress) : 0;
    }

    /** FE a tick at the current notch: the base draw, doubled for each notch. */
    public int draw() {
        // The shift doubles the draw per notch: 20, 40 and 80 FE a tick for notches 0 to 2. A full
        // pass then costs 3200, 6400 or 12800 FE; the last is more than BUFFER, so at notch 2 the
        // buffer must be refilled during the pass.
        return DRAW_BASE << Mth.clamp(notch, 0, STROKES.length - 1);
    }

    /** The FE one slice costs at the current notch. */
    public int drawPerSlice() {
        // The pass cost divided by the strokes, rounded: notch 0 gives 3200 / 4 = 800, notch 1
        // gives 6400 / 6 = 1066.67, rounded to 1067, and notch 2 gives 12800 / 8 = 1600.
        return Math.round((float) (draw() * PASS_TICKS) / strokes());
    }

    // ---------------------------------------------------------------------------------------------
    // Recipes
    // ---------------------------------------------------------------------------------------------

    public Optional<SlicingRecipe> recipeFor(ItemStack stack) {
        // With no level or an empty stack there is no lookup at all; otherwise the first slicing
        // recipe that matches the single stack is unwrapped from its holder.
        if (level == null || stack.isEmpty()) return Optional.empty();
        return level.getRecipeManager().getRecipeFor(
                ModRecipes.SLICING_TYPE.get(), new SlicingRecipeInput(stack), level)
                .map(RecipeHolder::value);
    }

    public boolean sliceable(ItemStack stack) {
        // Decides both what the deck accepts and, through checkRun, whether a loaded loaf still
        // counts as something to slice.
        return recipeFor(stack).isPresent();
    }

    // ---------------------------------------------------------------------------------------------
    // Deck transfers, called by the menu; every one of them verifies its own preconditions
    // ---------------------------------------------------------------------------------------------

    /**
     * Takes one loaf from the stack onto the deck, only with the hood up and the machine stopped.
     *
     * @return what the hand keeps
     */
    public ItemStack loadFromHand(ItemStack stack) {
        // Refuses unless the hood is up, the machine stopped, the deck empty and the stack
        // sliceable; a refused stack goes back unchanged.
        if (stack.isEmpty() || running || !hoodOpen || !loaf.isEmpty() || !sliceable(stack)) {
            return stack;
        }
        // Only one item leaves the hand; the rest comes back as a new stack of the count minus
        // one, which is empty when the hand held a single loaf.
        loaf = stack.copyWithCount(1);
        sync();
        return stack.copyWithCount(stack.getCount() - 1);
    }

    /** The deck back into the hand; a running pass is stopped. */
    public ItemStack unloadDeck() {
        // An empty deck returns EMPTY without calling stop, so no button is latched.
        if (loaf.isEmpty()) return ItemStack.EMPTY;
        ItemStack out = loaf;
        loaf = ItemStack.EMPTY;
        progress = 0;
        soundedStrokes = 0;
        // stop also latches the stop button as pressed, and plays its click if a pass was running.
        stop();
        sync();
        return out;
    }

    /** The delivery end back into the hand, everything at once. */
    public ItemStack collect() {
        // Hands over the stack itself, not a copy, and leaves the delivery end empty; sync then
        // refreshes the comparator.
        if (output.isEmpty()) return ItemStack.EMPTY;
        ItemStack out = output;
        output = ItemStack.EMPTY;
        sync();
        return out;
    }

    // ---------------------------------------------------------------------------------------------
    // Verbs, called by the button block and the menu; the block entity owns every flag
    // ---------------------------------------------------------------------------------------------

    /** Opens or shuts the hood over the deck; the blade does not run while it is up. */
    public void setHoodOpen(boolean open) {
        // A call with the state already set does nothing, so no sound plays and hoodTime is not
        // reset partway through the animation.
        if (hoodOpen == open || level == null) return;
        hoodOpen = open;
        // hoodTime is set on both sides, so a client that calls this animates at once; only the
        // server plays the sound and syncs.
        hoodTime = level.getGameTime();
        if (!level.isClientSide()) {
            level.playSound(null, worldPosition,
                    open ? SoundEvents.IRON_TRAPDOOR_OPEN : SoundEvents.IRON_TRAPDOOR_CLOSE,
                    SoundSource.BLOCKS, 0.42f, open ? 1.35f : 1.25f);
            sync();
        }
    }

    /**
     * Starts a pass if nothing stands in the way, and returns the objection otherwise. A redstone
     * pulse starts it through here too.
     */
    public Refusal start() {
        // The start button is latched before any check, so it shows pressed even when the start is
        // refused.
        markPressed(0);
        // Already running counts as success, with no sound and no sync.
        if (running) return Refusal.NONE;
        Refusal r = checkRun();
        // A stopped machine gets IDLE rather than NONE from checkRun when nothing stands in the
        // way, so both mean go; any other refusal is handed back to the caller.
        if (r != Refusal.NONE && r != Refusal.IDLE) return r;
        running = true;
        // Progress is kept from any earlier stop; only the sound count is reset, so announceStroke
        // plays one catch-up sound on the first tick if strokes were already cut.
        soundedStrokes = 0;
        if (level != null && !level.isClientSide()) {
            level.playSound(null, worldPosition, SoundEvents.STONE_BUTTON_CLICK_ON,
                    SoundSource.BLOCKS, 0.5f, 0.9f);
        }
        sync();
        return Refusal.NONE;
    }

    /** Stops the pass without losing the loaf or its progress. */
    public void stop() {
        // The stop button latches even when nothing was running.
        markPressed(1);
        if (!running) return;
        running = false;
        if (level != null && !level.isClientSide()) {
            level.playSound(null, worldPosition, SoundEvents.STONE_BUTTON_CLICK_OFF,
                    SoundSource.BLOCKS, 0.5f, 0.8f);
        }
        sync();
    }

    /**
     * Moves the lever to the next notch, wrapping from the last back to the first. Does nothing while
     * running.
     *
     * @return whether anything changed
     */
    public boolean nudgeLever() {
        if (running || level == null) return false;
        // Wraps round: 0 to 1, 1 to 2, 2 back to 0.
        notch = (notch + 1) % STROKES.length;
        leverTime = level.getGameTime();
        if (!level.isClientSide()) {
            level.playSound(null, worldPosition, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.4f, 1.1f);
        }
        sync();
        return true;
    }

    /** Latches a pressed button for the window the model shows it across, on either side. */
    public void markPressed(int index) {
        if (level == null) return;
        pressed = index;
        pressTime = level.getGameTime();
        // The server syncs so that pressed and pressTime reach clients, whose loadAdditional then
        // opens their own window.
        if (!level.isClientSide()) {
            sync();
        } else {
            // The client latches its own window too.
            clientPressTime = level.getGameTime();
        }
    }

    /** The button being shown pressed right now, or -1. */
    public int pressedButton() {
        if (level == null || pressed < 0) return -1;
        // Each side measures the window on its own clock: the server against pressTime, the client
        // against clientPressTime.
        long t = level.isClientSide() ? clientPressTime : pressTime;
        // Shown for PRESS_TICKS ticks: pressed at tick 100, it shows through ticks 100 to 103 and
        // clears at 104.
        if (t == Long.MIN_VALUE || level.getGameTime() - t >= PRESS_TICKS) return -1;
        return pressed;
    }

    // ---------------------------------------------------------------------------------------------
    // Redstone: a rising edge starts a pass; a falling one does not stop it. The last level is saved
    // so the edge survives a reload.
    // ---------------------------------------------------------------------------------------------

    public void onRedstone(boolean powered) {
        // Server only; clients never start a pass from redstone.
        if (level == null || level.isClientSide()) return;
        // Only a rising edge starts a pass; staying powered or losing power does nothing to it.
        if (powered && !lastRedstone) start();
        // The stored level changes on either edge and is marked for saving, so a reload keeps it.
        if (lastRedstone != powered) {
            lastRedstone = powered;
            setChanged();
        }
    }

    /** Takes on a redstone level without acting on it. */
    public void adoptRedstone(boolean powered) {
        // Unlike onRedstone, it neither starts a pass nor marks the block for saving.
        lastRedstone = powered;
    }

    // ---------------------------------------------------------------------------------------------
    // Server tick
    // ---------------------------------------------------------------------------------------------

    public void serverTick() {
        if (level == null || level.isClientSide()) return;

        // The network is rebuilt when it is missing or marked dirty; if one exists it is solved
        // once this tick, before the buffer is read.
        if (network == null || network.isDirty()) FeWireNetwork.buildFrom(this);
        if (network != null) network.solveOnce(level);
        // Without a PDU managing the grid nothing else would clear the shed flag.
        if (network == null || !network.isPduManaged(level.getGameTime())) setManagedShed(false);

        // Paying lands before the pass reads the buffer.
        payPower();

        // advance moves the pass only on a tick that payPower paid at the cutting draw, and
        // heartbeat runs last so it sees whether the pass is still running.
        advance();
        heartbeat();
    }

    /**
     * Takes this tick's draw from the buffer: the full draw while cutting, the idle draw otherwise,
     * nothing when shed or gated. If the buffer cannot cover it nothing is taken and the lamp goes
     * dark.
     */
    private void payPower() {
        // mine is the live answer, which counts a PDU hold as shed; ratedRun ignores the hold, so
        // the rated draw shows what the load would take if it were released.
        Refusal mine = checkRun();
        // What the machine would draw with its power there.
        ratedDraw = switch (ratedRun()) {
            // Shed or gated rates at nothing. NONE and NO_POWER rate at the full draw, because
            // checkRun reaches NO_POWER only after the deck, hood and room checks pass. Every
            // other refusal, and IDLE, rates at the idle draw.
            case SHED, GATED -> 0;
            case NONE, NO_POWER -> draw();
            default -> DRAW_IDLE;
        };
        var need = mine == Refusal.SHED || mine == Refusal.GATED
                ? 0 : running && mine == Refusal.NONE ? draw() : DRAW_IDLE;
        // The whole need is paid or none of it: at notch 1, with 30 FE held and 40 needed, nothing
        // is taken and measuredDraw reads 0. Shed or gated makes need 0, which also lands in the
        // else branch.
        if (need != 0 && energy >= need) {
            energy -= need;
            measuredDraw = need;
            // The lamp is lit only while the paid tick is a cutting tick, not an idle one.
            setLit(running && mine == Refusal.NONE);
            setChanged();
        } else {
            measuredDraw = 0;
            setLit(false);
        }
    }

    /**
     * Why the machine would not run, first reason first: shed, gated, hood up, nothing to slice, no
     * room for the slices, no power. NONE while running, IDLE when it could start.
     */
    public Refusal checkRun() { return checkRun(false); }
    /** The rated answer: a PDU hold does not count against it. */
    private Refusal ratedRun() { return checkRun(true); }
    private Refusal checkRun(boolean rated) {
        // Forced off sheds in both modes; a suppression, the PDU hold, sheds only the live answer.
        if (managed.isForcedOff() || (!rated && managed.isSuppressed())) return Refusal.SHED;
        if (gated) return Refusal.GATED;
        if (hoodOpen) return Refusal.HOOD;
        // A loaf whose recipe no longer matches counts as empty.
        if (loaf.isEmpty() || !sliceable(loaf)) return Refusal.EMPTY;
        if (!hasRoomForYield()) return Refusal.FULL;
        // Needs a full tick's draw in the buffer, not merely enough for the idle draw.
        if (energy < draw()) return Refusal.NO_POWER;
        // NONE is possible only while running, so a stopped machine that could go reports IDLE.
        return running ? Refusal.NONE : Refusal.IDLE;
    }

    private boolean hasRoomForYield() {
        // The yield is the recipe's output for the current stroke count, so changing the notch
        // changes what must fit.
        Optional<SlicingRecipe> recipe = recipeFor(loaf);
        if (recipe.isEmpty()) return false;
        ItemStack make = recipe.get().yieldFor(strokes());
        // An empty delivery end takes any yield up to OUTPUT_CAP. A filled one needs the same item
        // with the same components and a total of at most 32: 28 waiting plus a yield of 4 fits,
        // plus 6 does not.
        if (output.isEmpty()) return make.getCount() <= OUTPUT_CAP;
        return ItemStack.isSameItemSameComponents(output, make)
                && output.getCount() + make.getCount() <= OUTPUT_CAP;
    }

    private void advance() {
        if (!running) return;
        // Only a tick payPower paid at the full cutting draw moves the pass; payPower checked
        // checkRun before charging, so anything in the way holds the pass where it is.
        if (measuredDraw != draw()) return;
        // One tick of progress per cutting tick, so the pass ends after 160 ticks that each passed
        // checkRun.
        progress++;
        announceStroke();
        // Mid-pass it only marks for saving; clients get progress from heartbeat every 32 ticks or
        // from a sync.
        if (progress < PASS_TICKS) {
            setChanged();
            return;
        }
        finishPass();
    }

    /** One sound per stroke, not one per pass. */
    private void announceStroke() {
        // strokesCut is read after progress++, so the sound lands on the tick a stroke crosses
        // 0.78 of its way. Only a rise in the count plays, and at most one sound per tick however
        // many strokes it crossed.
        int cutNow = strokesCut();
        if (cutNow <= soundedStrokes || level == null) return;
        soundedStrokes = cutNow;
        // Pitch climbs a touch with the stroke so a run of strokes does not sound like a loop.
        level.playSound(null, worldPosition, SoundEvents.SHEEP_SHEAR,
                SoundSource.BLOCKS, 0.22f, 1.45f + (cutNow % 3) * 0.06f);
    }

    private void finishPass() {
        // The recipe is looked up while the loaf is still on the deck; the loaf is used up either
        // way, and slices are added only if a recipe still matches.
        Optional<SlicingRecipe> recipe = recipeFor(loaf);
        running = false;
        progress = 0;
        soundedStrokes = 0;
        if (recipe.isPresent()) {
            ItemStack made = recipe.get().yieldFor(strokes());
            // Growing the existing stack relies on checkRun having passed hasRoomForYield on this
            // same tick, which confirmed the same item and room under OUTPUT_CAP.
            if (output.isEmpty()) output = made;
            else output.grow(made.getCount());
        }
        loaf = ItemStack.EMPTY;
        if (level != null) {
            level.playSound(null, worldPosition, SoundEvents.NOTE_BLOCK_HAT.value(),
                    SoundSource.BLOCKS, 0.45f, 1.2f);
        }
        // sync pushes the finished state to clients and updates the comparator for the new slices.
        sync();
    }

    /** Refreshes clients every 32 ticks while a pass runs. */
    private void heartbeat() {
        if (level == null || !running) return;
        // The mask takes the game time modulo 32, so updates go out at ticks 0, 32, 64 and so on;
        // flag 2 sends to clients only.
        if ((level.getGameTime() & 0x1F) == 0) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Animation: driven by the server's progress
    // ---------------------------------------------------------------------------------------------

    /** How far through the pass the machine is, 0 to 1; {@code partial} is the partial tick. */
    public float feed(float partial) {
        // When stopped it shows the saved progress without the partial tick, so a held pass does
        // not creep; progress 80 gives 0.5.
        if (!running) return progress <= 0 ? 0 : Mth.clamp(progress / (float) PASS_TICKS, 0, 1);
        // While running, the partial tick smooths between ticks; the clamp keeps a partial past
        // the last tick at 1.
        return Mth.clamp((progress + partial) / (float) PASS_TICKS, 0, 1);
    }

    /** Where the blade is within its current stroke, 0 to 1. */
    public float strokePhase(float partial) {
        // c is the number of strokes reached: at notch 1, feed 0.5 gives (2.26 - 0.52) / 4 * 6 =
        // 2.61, so the phase is 0.61. During the approach c is negative and the phase still lands
        // in 0 to 1: feed 0 gives c = -0.78 and a phase of 0.22.
        float c = (feed(partial) * TRAVEL - APPROACH) / CUT_SPAN * strokes();
        return c - Mth.floor(c);
    }

    /** How far the cut has got through the loaf, 0 to 1. */
    public float cutFraction(float partial) {
        // Zero through the approach, then linear over the span: feed 0.5 gives 1.74 / 4 = 0.435.
        return Mth.clamp((feed(partial) * TRAVEL - APPROACH) / CUT_SPAN, 0, 1);
    }

    /** Whole strokes struck so far. */
    public int strokesCut(float partial) {
        int n = strokes();
        // At notch 1 and a cut fraction of 0.435, c is 2.61, so 2 strokes count; at 0.47, c is
        // 2.82 and the third one counts.
        float c = cutFraction(partial) * n;
        int whole = Mth.floor(c);
        // The last stroke is capped, so the count never passes n.
        if (whole >= n) return n;
        // A stroke counts once it is 0.78 of its way through.
        return c - whole >= RISE_END ? whole + 1 : whole;
    }

    /**
     * Without a partial tick, which is how the server uses it for sounds and the tooltip.
     */
    public int strokesCut() { return strokesCut(0); }

    /** The cut in steps: eased up to each whole stroke over the first 0.4 of it, then held. */
    public float fedPitches(float partial) {
        int n = strokes();
        float c = cutFraction(partial) * n;
        int whole = Mth.floor(c);
        if (whole >= n) return n;
        // The step eases from whole to whole + 1 over the first 0.4 of a stroke, then holds: s =
        // 0.2 gives whole + 0.5, and s = 0.6 gives whole + 1.
        float s = c - whole;
        return whole + (s >= RISE_START ? 1 : ease(s / RISE_START));
    }

    /** The carriage's travel: straight through the approach, then stepping with the strokes. */
    public float travel(float partial) {
        float f = feed(partial) * TRAVEL;
        // Linear through the approach, so the carriage moves steadily until the blade meets the
        // loaf. From there it advances in eased steps and reaches TRAVEL when fedPitches reaches
        // the stroke count.
        if (f <= APPROACH) return f;
        return APPROACH + fedPitches(partial) / strokes() * CUT_SPAN;
    }

    private static float ease(float s) {
        // A half cosine: 0 at 0, 0.5 at 0.5 and 1 at 1, with zero slope at both ends.
        return (1f - Mth.cos(Mth.clamp(s, 0, 1) * Mth.PI)) * 0.5f;
    }

    /** 0 = shut, 1 = up, moving over {@link #HOOD_TICKS}. */
    public float hood(float partial) {
        // With no recorded move, the hood snaps to its state.
        if (level == null || hoodTime == Long.MIN_VALUE) return hoodOpen ? 1 : 0;
        // Example: opened at tick 100, at tick 104 with a partial of 0.5 the hood is 4.5 / 9 = 0.5
        // up; closing runs the same curve in reverse.
        float t = Mth.clamp((level.getGameTime() - hoodTime + partial) / (float) HOOD_TICKS, 0, 1);
        return hoodOpen ? t : 1 - t;
    }

    /** The lever's position, moving from the previous notch to the current one. */
    public float leverPosition(float partial) {
        if (level == null || leverTime == Long.MIN_VALUE) return notch;
        float t = Mth.clamp((level.getGameTime() - leverTime + partial) / (float) LEVER_TICKS, 0, 1);
        // prev is the notch before this one in wrap order, so a move from 2 to 0 sweeps back
        // across the whole range, from 2 down to 0.
        int prev = (notch + STROKES.length - 1) % STROKES.length;
        return prev + (notch - prev) * t;
    }

    public boolean isCutting() {
        // Running and held by nothing; used for the tooltip's wording and colour.
        return running && checkRun() == Refusal.NONE;
    }

    // ---------------------------------------------------------------------------------------------
    // Capability
    // ---------------------------------------------------------------------------------------------

    /** Loaves go in from the top, slices come out from the bottom. */
    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        // Any other side, a null side included, gets no item handler.
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.BREAD_SLICER.get(),
                (be, side) -> {
                    BreadSlicerBE self = be;
                    return side == Direction.UP ? self.inputHandle
                            : side == Direction.DOWN ? self.outputHandle : null;
                });
    }

    // ---------------------------------------------------------------------------------------------
    // FeGridMember: a load; nothing here stores for the grid
    // ---------------------------------------------------------------------------------------------

    @Override public long nodeKey() { return worldPosition.asLong(); }

    /** The buffer is not reported to the grid; energy arrives through {@link #attachedStorage}. */
    @Override public int storedEnergy() { return 0; }
    /** Ignored; see {@link #storedEnergy}. */
    @Override public void setStoredEnergy(int e) { }
    /** Nothing held for the grid; see {@link #storedEnergy}. */
    @Override public int bufferCapacity() { return 0; }
    /**
     * (20 << 2) * 4 = 320 FE a tick, four times the draw at the highest notch.
     */
    @Override public int transferRate() { return (DRAW_BASE << (STROKES.length - 1)) * 4; }

    /**
     * The grid delivers into the buffer through this view, which only receives.
     */
    @Override public IEnergyStorage attachedStorage() { return energyView; }
    /**
     * Gone once it is removed, or when it sits in a different level from the one asking.
     */
    @Override public boolean isGone(Level level) { return isRemoved() || getLevel() != level; }

    @Override
    public void setLastFlow(int flow) {
        // Flow is not tracked here.
    }

    /**
     * Set from the network side; serverTick treats a null network as a cue to rebuild.
     */
    @Override public void adoptNetwork(FeWireNetwork adopted) { this.network = adopted; }
    @Nullable @Override public FeWireNetwork network() { return network; }

    @Override
    public void invalidateNetwork() {
        // Marks the old network dirty so that its other members rebuild, then forgets it so this
        // node's next serverTick builds afresh.
        if (network != null) { network.markDirty(); network = null; }
    }

    /**
     * The same object the grid sees through attachedStorage.
     */
    public IEnergyStorage energyHandle() {
        return energyView;
    }

    // ---------------------------------------------------------------------------------------------
    // FeWireTerminal
    // ---------------------------------------------------------------------------------------------

    @Override public BlockPos terminalPos() { return worldPosition; }
    /**
     * Returns the live list, not a copy.
     */
    @Override public List<BlockPos> links() { return links; }

    @Override
    public WireTier tierOf(BlockPos panel) {
        // A link with no recorded tier, such as one loaded from a bad saved byte, reads as copper.
        return linkTiers.getOrDefault(panel.asLong(), WireTier.COPPER);
    }

    @Override
    public void addLink(BlockPos panel, WireTier tier) {
        // Stored as an immutable position, so a mutable BlockPos passed in cannot change the key
        // later.
        BlockPos canonical = panel.immutable();
        links.add(canonical);
        // A null tier is recorded as copper.
        linkTiers.put(canonical.asLong(), tier == null ? WireTier.COPPER : tier);
        syncLinks();
    }

    @Override
    public void removeDeadLink(BlockPos panel) {
        // The tier is removed first; the list removal reports whether the link existed, and only
        // then is the topology resynced.
        linkTiers.remove(panel.asLong());
        if (links.remove(panel)) syncLinks();
    }

    @Override
    public void dropWiresAndUnlinkAll() {
        // Server only, since it drops items into the world.
        if (level == null || level.isClientSide()) return;
        // Return the wire it was wired with: breaking the machine must not delete it.
        Map<WireTier, Integer> recovered = new EnumMap<>(WireTier.class);
        // Loops over a copy so that the list may change while neighbours are told; every link
        // counts one wire of its tier toward the drop.
        for (BlockPos panelPos : new ArrayList<>(links)) {
            recovered.merge(tierOf(panelPos), 1, Integer::sum);
            // A stud panel forgets every link to this position, and any other terminal drops its
            // dead link; a position with neither gets nothing.
            if (level.getBlockEntity(panelPos) instanceof FeStudPanel panel) {
                panel.forgetLinksTo(worldPosition);
            } else if (level.getBlockEntity(panelPos) instanceof FeWireTerminal other && other != this) {
                other.removeDeadLink(worldPosition);
            }
        }
        links.clear();
        linkTiers.clear();
        syncLinks();
        // One stack per tier: three copper links and one link of another tier give two stacks, of
        // three and one.
        for (var entry : recovered.entrySet()) {
            Block.popResource(level, worldPosition,
                    new ItemStack(ModItems.wireItem(entry.getKey()), entry.getValue()));
        }
    }

    /** Topology changed: rebuild and redraw. */
    private void syncLinks() {
        // Marks the block for saving, drops the network so serverTick rebuilds it with the new
        // links, and tells clients to redraw the wires.
        setChanged();
        invalidateNetwork();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // FeManagedLoad
    // ---------------------------------------------------------------------------------------------

    @Override public FePriority managedPriority() { return managed.priority(); }
    @Override
    public void setManagedPriority(FePriority priority) {
        // The priority is saved with the block, so the change is marked for saving.
        managed.setPriority(priority);
        setChanged();
    }
    @Override public FeLock managedLock() { return managed.lock(); }
    @Override
    public void setManagedLock(FeLock lock) {
        // The lock is saved with the block, so the change is marked for saving.
        managed.setLock(lock);
        setChanged();
    }
    @Override
    public void setManagedShed(boolean shed) {
        // An unchanged shed state returns early, so the per-tick reset in serverTick costs no save
        // mark.
        if (managed.isShed() == shed) return;
        managed.setShed(shed);
        setChanged();
    }
    @Override public boolean isManagedShed() { return managed.isShed(); }
    /**
     * ratedDraw and measuredDraw are both set by payPower on each server tick and are never saved.
     */
    @Override public int ratedDrawFePerTick() { return ratedDraw; }
    @Override public int measuredDrawFePerTick() { return measuredDraw; }

    // ---------------------------------------------------------------------------------------------
    // Gateable
    // ---------------------------------------------------------------------------------------------

    /** Switches the machine off from a panel; the loaf and the pass stay as they are. */
    @Override
    public void setGated(boolean gated) {
        // Gating keeps running and progress as they are; checkRun then holds the pass and payPower
        // takes nothing.
        if (this.gated == gated) return;
        this.gated = gated;
        sync();
    }
    @Override public boolean isGated() { return gated; }

    // ---------------------------------------------------------------------------------------------
    // HomeAppliance + Adjustable
    // ---------------------------------------------------------------------------------------------

    @Override public HomeAppliance.Category applianceCategory() { return HomeAppliance.Category.KITCHEN; }

    @Override @Nullable
    public ApplianceStatus applianceStatus() {
        // Engaged means a pass is running, or a stopped pass has progress on a loaf that is still
        // on the deck.
        boolean engaged = running || (progress > 0 && !loaf.isEmpty());
        if (!engaged) {
            // A stopped bench that is switched off, shed or starved reports nothing.
            if (isGated() || isManagedShed()
                    || (ratedDrawFePerTick() > 0 && measuredDrawFePerTick() <= 0)) return null;
            // The idle reports are checked in order: PDU hold, slices waiting, lid up, loaded,
            // empty; the first one that applies wins.
            if (managed.isSuppressed())
                return ApplianceStatus.idle(Component.translatable("status.create_stats.home.held_pdu"));
            if (!output.isEmpty())
                return ApplianceStatus.idle(Component.translatable("status.create_stats.home.done_count", output.getCount()));
            // Before Loaded: the lid is what stopped this.
            if (hoodOpen)
                return ApplianceStatus.idle(Component.translatable("status.create_stats.home.lid_open"));
            if (!loaf.isEmpty())
                return ApplianceStatus.idle(Component.translatable("status.create_stats.home.loaded"));
            return ApplianceStatus.idle(Component.translatable("status.create_stats.home.empty"));
        }
        // The same time left as remainingTicks while running, but also given for a stopped pass,
        // where remainingTicks would return 0.
        int remaining = Math.max(0, PASS_TICKS - progress);
        MutableComponent state;
        if (!running) {
            state = Component.translatable("status.create_stats.home.stopped", ApplianceStatus.clock(remaining));
        } else {
            // Why it is held, rather than just that it is.
            state = switch (checkRun()) {
                case SHED -> Component.translatable("status.create_stats.home.paused_pdu");
                case GATED -> Component.translatable("status.create_stats.home.paused_off");
                case HOOD -> Component.translatable("status.create_stats.home.paused_lid");
                case FULL -> Component.translatable("status.create_stats.home.paused_full");
                case NO_POWER -> Component.translatable("status.create_stats.home.paused_power");
                // Anything not listed, NONE included, reads as slicing with the time left.
                default -> Component.translatable("status.create_stats.home.slicing",
                        ApplianceStatus.clock(remaining));
            };
        }
        // The total and remaining ticks let the status show progress: 160 and 60 for a pass 100
        // ticks in.
        return ApplianceStatus.running(state, PASS_TICKS, remaining, Component.translatable("status.create_stats.home.slicer_done"));
    }

    /**
     * The mode is the notch, 0 to 2.
     */
    @Override public int getMode() { return notch; }

    @Override
    public void setMode(int mode) {
        // Out-of-range modes clamp to the nearest notch: -1 gives 0 and 5 gives 2.
        int clamped = Mth.clamp(mode, 0, STROKES.length - 1);
        // The thickness is fixed while a pass runs.
        if (clamped == notch || running) return;
        notch = clamped;
        // Starts the lever animation, which leverPosition eases from the notch before this one in
        // wrap order.
        if (level != null) leverTime = level.getGameTime();
        sync();
    }

    @Override
    public List<Component> modeLabels() {
        List<Component> labels = new ArrayList<>(STROKES.length);
        for (int i = 0; i < STROKES.length; i++) {
            // The keys run from notch.0 to notch.2, one per STROKES entry.
            labels.add(Component.translatable("create_stats.bread_slicer.notch." + i));
        }
        return labels;
    }

    // ---------------------------------------------------------------------------------------------
    // Goggles: three steps, then what to do next
    // ---------------------------------------------------------------------------------------------

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        // One checkRun answer drives all three steps and the closing line, so they all blame the
        // same thing.
        Refusal why = checkRun();

        tooltip.add(pad(Component.literal("Bread Slicer").withStyle(ChatFormatting.GRAY)));

        // The marker points at the step the current refusal belongs to.
        step(tooltip, 1, "Mains", mainsSummary(), energy >= draw(),
                why == Refusal.NO_POWER || why == Refusal.SHED || why == Refusal.GATED);
        // The deck step is met when a loaf is on it; hood, empty and full refusals all point here.
        step(tooltip, 2, "Deck", deckSummary(), !loaf.isEmpty(),
                why == Refusal.EMPTY || why == Refusal.HOOD || why == Refusal.FULL);
        // Thickness always shows as met and never as the hinge; at notch 1 it reads 6 slices, 40
        // FE/t, 1,067 FE a slice.
        step(tooltip, 3, "Thickness",
                String.format(Locale.ROOT, "%d slices, %d FE/t, %,d FE a slice",
                        strokes(), draw(), drawPerSlice()),
                true, false);

        // The recommendation gets its own line.
        tooltip.add(pad(Component.literal(nextAction(why)).withStyle(actionColour(why))));
        // Always true, so the tooltip is always shown.
        return true;
    }

    private String mainsSummary() {
        // Three cases in order: not wired; wired with nothing held and nothing offered; otherwise
        // the buffer and the rated draw, such as 6,400 / 8,000 FE (40/t).
        if (!isWired()) return "not wired: cable or wire to any side, or a cord from a socket";
        if (energy <= 0 && !hasSupply()) return "wired, but the grid has nothing to give";
        return String.format(Locale.ROOT, "%,d / %,d FE  (%d/t)", energy, BUFFER, ratedDraw);
    }

    private String deckSummary() {
        // The loaf's hover name, or empty, then any waiting slices and the lid: the name followed
        // by ", 12 waiting, lid up".
        StringBuilder s = new StringBuilder(loaf.isEmpty() ? "empty" : loaf.getHoverName().getString());
        if (!output.isEmpty()) s.append(", ").append(output.getCount()).append(" waiting");
        if (hoodOpen) s.append(", lid up");
        return s.toString();
    }

    private String nextAction(Refusal why) {
        // Cutting shows the strokes struck, the total and the time left: 100 ticks in at notch 1
        // reads 3 of 6, 0:03 to go.
        if (isCutting()) return String.format(Locale.ROOT, "Slicing, %d of %d, %s to go",
                strokesCut(), strokes(), clock(remainingTicks()));
        // Running but held: each refusal names its cause, and NO_POWER tells a machine with no
        // wiring apart from one waiting to charge.
        if (running) return switch (why) {
            case SHED -> "Held: shed by the Power Distribution Unit";
            case GATED -> "Held: switched off from a panel";
            case HOOD -> "Held: close the lid";
            case FULL -> "Held: take the slices off the delivery end";
            case NO_POWER -> isWired()
                    ? "Held: waiting for charge" : "Held: nothing wired to the studs on the back";
            default -> "Held.";
        };
        // Stopped: SHED, GATED and NO_POWER all read as not powered; a lid-up refusal asks for a
        // loaf first if the deck is empty; IDLE falls through to the start hint.
        return switch (why) {
            case SHED, GATED, NO_POWER -> "Not powered";
            case HOOD -> loaf.isEmpty() ? "Put a loaf on the deck" : "Close the lid";
            case EMPTY -> "Open the lid and put a loaf in";
            case FULL -> "Take the slices off the delivery end";
            default -> "Press the green button";
        };
    }

    private ChatFormatting actionColour(Refusal why) {
        // Aqua while cutting, gold while held, green when ready to start, dark grey otherwise.
        if (isCutting()) return ChatFormatting.AQUA;
        if (running) return ChatFormatting.GOLD;
        return why == Refusal.IDLE ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY;
    }

    /**
     * Ticks as minutes and seconds: 160 ticks is 0:08. Rounded up, so the final second shows as
     * 0:01 rather than 0:00.
     */
    public static String clock(int ticks) {
        // Adds 19 before dividing so that any part of a second counts: 1 tick gives 0:01, 20 gives
        // 0:01, 21 gives 0:02 and 1300 gives 1:05.
        int s = (Math.max(0, ticks) + 19) / 20;
        return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    /** {@code ['>' or ' '] [n]  label: summary}, green when met and gold at the hinge. */
    private static void step(List<Component> tooltip, int n, String label, String summary,
                             boolean met, boolean hinge) {
        // Gold wins over green: a step that is met but holds the current refusal still shows gold.
        ChatFormatting colour = hinge ? ChatFormatting.GOLD
                : met ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY;
        // Reads as "> 1  Mains: ..." when the step is the hinge, with a space in place of the
        // marker otherwise.
        tooltip.add(pad(Component.literal(
                String.format(Locale.ROOT, "%s %d  %s: %s", hinge ? ">" : " ", n, label, summary))
                .withStyle(colour)));
    }

    private static Component pad(Component line) {
        // Four spaces indent each line under the goggle header.
        return Component.literal("    ").append(line);
    }

    /** Whether there is energy held, or the grid had some to give last time it was solved. */
    public boolean hasSupply() {
        // Reads the network's last result rather than solving it again.
        return energy > 0 || (network != null && network.lastResult().available() > 0);
    }

    /** Wired: has links, sits on a network with others, or was fed recently. */
    public boolean isWired() {
        // Any one of the three signs will do; a network holding only this member does not count,
        // but a recent feed does.
        return !links.isEmpty() || (network != null && network.size() > 1) || isFed();
    }

    /** Received energy within the last {@link #FRESH} ticks. */
    private boolean isFed() {
        // Example: fed at tick 1000, the machine counts as fed through tick 1040 and stops
        // counting at 1041.
        return level != null && fedAt != Long.MIN_VALUE && level.getGameTime() - fedAt <= FRESH;
    }

    /** How many ticks a feed keeps the machine counted as wired. */
    private static final long FRESH = 40;

    private void setLit(boolean lit) {
        // Server only; the lit state reaches clients through the block state itself.
        if (level == null || level.isClientSide()) return;
        BlockState state = getBlockState();
        // Set only on a change, since setBlock with flag 3 notifies neighbours and clients each
        // time; a state without LIT is left alone.
        if (state.hasProperty(BreadSlicerBlock.LIT) && state.getValue(BreadSlicerBlock.LIT) != lit) {
            level.setBlock(worldPosition, state.setValue(BreadSlicerBlock.LIT, lit), 3);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Comparator: the slices on the delivery end
    // ---------------------------------------------------------------------------------------------

    /** Fullness of the delivery end as a redstone signal, at least 1 when anything is there. */
    public int comparatorSignal() {
        if (output.isEmpty()) return 0;
        // 15 times the share of OUTPUT_CAP, rounded: 16 slices give 7.5, rounded to 8; 32 give 15;
        // a single slice rounds to 0 and is raised to 1.
        return Math.max(1, Math.round(15f * output.getCount() / OUTPUT_CAP));
    }

    private void refreshComparator() {
        if (level == null || level.isClientSide()) return;
        int now = comparatorSignal();
        // Neighbours are told only when the signal level actually changes.
        if (now != lastComparator) {
            lastComparator = now;
            level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
        }
    }

    private void sync() {
        // Marks for saving on both sides, but only the server sends the update and refreshes the
        // comparator.
        setChanged();
        if (level == null || level.isClientSide()) return;
        // Clients get the new state through getUpdateTag and getUpdatePacket; neighbours are
        // updated as well.
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(),
                Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
        refreshComparator();
    }

    /** What a broken bench gives back: the loaf and the slices. */
    public List<ItemStack> dropContents() {
        // Copies, so the machine's own stacks are left as they are; an empty deck and an empty
        // delivery end give an empty list.
        List<ItemStack> out = new ArrayList<>(2);
        if (!loaf.isEmpty()) out.add(loaf.copy());
        if (!output.isEmpty()) out.add(output.copy());
        return out;
    }

    // ---------------------------------------------------------------------------------------------
    // NBT
    // ---------------------------------------------------------------------------------------------

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.saveAdditional(tag, lookup);
        // Empty stacks are not written; loadAdditional reads a missing key as EMPTY.
        if (!loaf.isEmpty()) tag.put("Loaf", loaf.save(lookup));
        if (!output.isEmpty()) tag.put("Output", output.save(lookup));
        tag.putInt("Notch", notch);
        tag.putLong("LeverTime", leverTime);
        tag.putBoolean("HoodOpen", hoodOpen);
        tag.putLong("HoodTime", hoodTime);
        tag.putBoolean("Running", running);
        tag.putInt("Progress", progress);
        tag.putInt("Sounded", soundedStrokes);
        // The press is saved and sent so that clients can spot a new press by a change in
        // pressTime.
        tag.putInt("Pressed", pressed);
        tag.putLong("PressTime", pressTime);
        // Saved so a reload does not read as a rising edge.
        tag.putBoolean("LastRedstone", lastRedstone);
        tag.putBoolean("Gated", gated);
        tag.putInt("Energy", energy);
        // Priority and lock go as ordinals; the shed and suppression flags are not written here.
        tag.putInt("Priority", managed.priorityOrdinal());
        tag.putInt("Lock", managed.lockOrdinal());
        // Links and tiers go as two parallel arrays of equal length: position longs and tier
        // ordinals.
        long[] lk = new long[links.size()];
        byte[] lt = new byte[links.size()];
        for (int i = 0; i < links.size(); i++) {
            lk[i] = links.get(i).asLong();
            lt[i] = (byte) tierOf(links.get(i)).ordinal();
        }
        tag.putLongArray("Links", lk);
        tag.putByteArray("LinkTiers", lt);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.loadAdditional(tag, lookup);
        // Missing keys fall back to defaults, and numbers are clamped to their ranges: notch 0 to
        // 2, progress 0 to 160, energy 0 to 8000.
        loaf = tag.contains("Loaf") ? ItemStack.parseOptional(lookup, tag.getCompound("Loaf")) : ItemStack.EMPTY;
        output = tag.contains("Output") ? ItemStack.parseOptional(lookup, tag.getCompound("Output")) : ItemStack.EMPTY;
        notch = Mth.clamp(tag.getInt("Notch"), 0, STROKES.length - 1);
        leverTime = tag.contains("LeverTime") ? tag.getLong("LeverTime") : Long.MIN_VALUE;
        hoodOpen = tag.getBoolean("HoodOpen");
        hoodTime = tag.contains("HoodTime") ? tag.getLong("HoodTime") : Long.MIN_VALUE;
        running = tag.getBoolean("Running");
        progress = Mth.clamp(tag.getInt("Progress"), 0, PASS_TICKS);
        soundedStrokes = Math.max(0, tag.getInt("Sounded"));
        lastRedstone = tag.getBoolean("LastRedstone");
        gated = tag.getBoolean("Gated");
        energy = Mth.clamp(tag.getInt("Energy"), 0, BUFFER);
        managed.load(tag.getInt("Priority"), tag.getInt("Lock"));
        // Kept to tell whether this tag carries a press the client has not seen yet.
        long previousPressTime = pressTime;
        pressed = tag.contains("Pressed") ? tag.getInt("Pressed") : -1;
        pressTime = tag.contains("PressTime") ? tag.getLong("PressTime") : Long.MIN_VALUE;
        // On the client, a fresh press from the server opens the local window; a stale one does not.
        if (level != null && level.isClientSide()
                && pressTime != previousPressTime && pressTime != Long.MIN_VALUE
                && Math.abs(level.getGameTime() - pressTime) <= PRESS_TICKS * 6L) {
            // Taken only if the press is within 24 ticks of the client's clock, so a full resync
            // long after a press does not flash the button.
            clientPressTime = level.getGameTime();
        }

        // Links are rebuilt from scratch, so no entries from before the load remain.
        links.clear();
        linkTiers.clear();
        long[] lk = tag.getLongArray("Links");
        byte[] lt = tag.getByteArray("LinkTiers");
        WireTier[] tiers = WireTier.values();
        for (int i = 0; i < lk.length; i++) {
            BlockPos pos = BlockPos.of(lk[i]);
            links.add(pos);
            // A missing or out-of-range tier byte leaves no entry, so tierOf reads that link as
            // copper.
            if (i < lt.length && lt[i] >= 0 && lt[i] < tiers.length) linkTiers.put(pos.asLong(), tiers[lt[i]]);
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
        CompoundTag tag = new CompoundTag();
        // The update tag carries the full saved state, so a client sees the same fields a reload
        // would.
        saveAdditional(tag, lookup);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider lookup) {
        // Applied directly through loadAdditional, which is also where the client opens its button
        // window.
        loadAdditional(tag, lookup);
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet is built from getUpdateTag, so block updates carry the full state.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // After removal the network is marked dirty, so the remaining members rebuild without this
        // node.
        invalidateNetwork();
    }

    /** Why the machine would not run; NONE while it runs, IDLE when it could start. */
    public enum Refusal {
        /**
         * NONE means running with nothing in the way; the rest follow checkRun's order, with IDLE
         * for a stopped machine that could start.
         */
        NONE,
        SHED,
        GATED,
        HOOD,
        EMPTY,
        FULL,
        NO_POWER,
        IDLE
    }

    /**
     * Slot 0 is the loaf, slot 1 the slices. The input side takes a sliceable loaf only while the
     * machine is stopped and the hood shut; the output side gives slices only while stopped.
     */
    private final class DeckHandler implements IItemHandler {
        /**
         * True for the top face's handler, false for the bottom's.
         */
        private final boolean insert;

        private DeckHandler(boolean insert) {
            this.insert = insert;
        }

        @Override
        public int getSlots() {
            // Both slots are visible from either face; only the permissions differ.
            return 2;
        }

        @Override
        @NotNull
        public ItemStack getStackInSlot(int slot) {
            // Returns the live stacks, not copies; any other slot number reads as empty.
            return slot == 0 ? loaf : slot == 1 ? output : ItemStack.EMPTY;
        }

        @Override
        @NotNull
        public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            // Automation loads only with the hood shut, the reverse of loading by hand, and takes
            // only one item per call.
            if (!insert || slot != 0 || running || hoodOpen || stack.isEmpty()
                    || !loaf.isEmpty() || !sliceable(stack)) {
                return stack;
            }
            if (!simulate) {
                loaf = stack.copyWithCount(1);
                sync();
            }
            // The remainder is the count minus one, whether simulated or not.
            return stack.copyWithCount(stack.getCount() - 1);
        }

        @Override
        @NotNull
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Extraction waits for the pass to stop; the top handler and slot 0 never give
            // anything.
            if (insert || slot != 1 || amount <= 0 || running || output.isEmpty()) {
                return ItemStack.EMPTY;
            }
            // Asked for 64 with 20 waiting, it gives 20.
            int take = Math.min(amount, output.getCount());
            ItemStack out = output.copyWithCount(take);
            if (!simulate) {
                output.shrink(take);
                // An emptied stack is swapped for the EMPTY constant, so later checks and saving
                // treat it like any empty delivery end.
                if (output.isEmpty()) output = ItemStack.EMPTY;
                sync();
            }
            return out;
        }

        @Override
        public int getSlotLimit(int slot) {
            // Slot 0 holds one loaf and slot 1 up to OUTPUT_CAP slices.
            return slot == 0 ? 1 : OUTPUT_CAP;
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            // Only the top handler's slot 0 accepts anything, and only a sliceable stack; the hood
            // and running checks are left to insertItem.
            return insert && slot == 0 && sliceable(stack);
        }
    }
}
