/*
 * Runs a powered cooking hob that buffers incoming energy, spends it each server tick according to
 * a four-step dial, and turns what it could pay for into a heat level. Energy arrives only through
 * the insert-only energy view, which fills the buffer and tallies intake. The tick then works out
 * the allowed setting after redstone, grid suppression and gating. It steps the draw down to what
 * the buffer can afford, publishes telemetry, writes the heat and starved flag into the block
 * state, and advances cooking of the single batch. The batch slot is shared by the item handler,
 * the food API, the status and tooltip code and NBT, and a finished batch blocks new input until
 * it is removed.
 */
package com.alsator.blockentity;

import com.alsator.block.InductionRangeBlock;
import com.alsator.power.Adjustable;
import com.alsator.power.ApplianceStatus;
import com.alsator.power.FeGoggle;
import com.alsator.power.FeGridMember;
import com.alsator.power.FeLock;
import com.alsator.power.FeManagedLoad;
import com.alsator.power.FeManagedState;
import com.alsator.power.FePriority;
import com.alsator.power.FeWireNetwork;
import com.alsator.power.Gateable;
import com.alsator.power.HomeAppliance;
import com.alsator.registry.ModBlockEntities;
import com.alsator.util.CopyableSettings;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlock;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.BlastingRecipe;
import net.minecraft.world.item.crafting.CampfireCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * The induction range: an FE-powered hob. It buffers Forge Energy received through
 * its insert-only {@link IEnergyStorage} view, spends it each tick according to the
 * dial setting, and turns the draw it can afford into a heat level that drives both
 * the block state and the cooking of the batch on the hob.
 */
public class InductionRangeBE extends BlockEntity implements FeGridMember, FeManagedLoad, Gateable, Adjustable,
        HomeAppliance, IHaveGoggleInformation, CopyableSettings {

    /** FE/t drawn at each dial setting. */
    public static final int DRAW_HIGH = 256;
    public static final int DRAW_MEDIUM = 64;
    public static final int DRAW_LOW = 16;

    /** Internal FE buffer size. */
    private static final int BUFFER = 2000;

    /** Cook progress added per tick at each heat level. */
    private static final float COOK_RATE_LOW = 1.0f;
    private static final float COOK_RATE_MEDIUM = 2.0f;
    /**
     * Progress per tick at each heat; against 600 needed, low finishes in 600 ticks, medium in 300
     * and high in about 180 (600 / 3.3333333).
     */
    private static final float COOK_RATE_HIGH = 3.3333333f;

    /** Progress needed to finish a batch. */
    private static final int COOK_TICKS = 600;

    /** Most items the hob holds at once. */
    public static final int STACK_LIMIT = 8;

    /** Current buffered FE (0..{@link #BUFFER}). */
    private int energy;

    /** FE received since the last tick. */
    private int intakeAccumulator;

    /** Last tick's delivered supply (FE/t) — what the rated bar fills. */
    private int measuredIntake;

    /** FE actually spent last tick (FE/t). */
    private int measuredDraw;

    /** The draw the current setting asks for, regardless of supply. */
    private int ratedDraw;

    // ---- managed identity -----------------------------------------------------

    /** Priority, lock and shed state for grid management. */
    private final FeManagedState managed = new FeManagedState();

    // ---- persisted settings ---------------------------------------------------

    /** 0..3 heat setting (0 off, 1 low, 2 medium, 3 high). */
    private int setting;

    /** Set when the appliance is gated off; forces the hob idle. */
    private boolean gated;

    // ---- effective setting (computed once per tick) ---------------------------

    /** This tick's setting after redstone, PDU suppression and gating are applied. */
    private int allowedSetting;

    // ---- derived visual state -------------------------------------------------

    /** Heat level last solved and written to the block state. */
    private BlazeBurnerBlock.HeatLevel achieved = BlazeBurnerBlock.HeatLevel.NONE;

    // ---- inventory-as-state (the hob's food bay) ------------------------------

    /** The batch on the range. A finished batch stays put until taken out. */
    private ItemStack cookStack = ItemStack.EMPTY;

    /** Cooking progress (capped at {@link #COOK_TICKS}). */
    private float cookProgress;

    /** Whether {@link #cookStack} has finished cooking. */
    private boolean cooked;

    // ---- cached recipe lookups ------------------------------------------------

    private RecipeManager.CachedCheck<SingleRecipeInput, CampfireCookingRecipe> cookCheck;
    /**
     * These cached recipe checks start null and are created on first use by their getters, so they
     * are never read directly.
     */
    private RecipeManager.CachedCheck<SingleRecipeInput, SmeltingRecipe> smeltCheck;
    private RecipeManager.CachedCheck<SingleRecipeInput, BlastingRecipe> blastCheck;

    // ---- item handler view ----------------------------------------------------

    private final IItemHandler itemHandle = new IItemHandler() {
        @Override public int getSlots() { return 1; }
        // Returns the live batch field rather than a copy.
        @Override public ItemStack getStackInSlot(int slot) { return cookStack; }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // A finished batch must be taken out before anything else goes in, and only items with
            // some cooking-family recipe are accepted.
            if (stack.isEmpty() || cooked || !isProcessable(stack)) return stack;
            if (!cookStack.isEmpty() && !ItemStack.isSameItemSameComponents(cookStack, stack)) return stack;
            // Tops the batch up to the limit; for example, 5 held plus 10 offered takes 3 and
            // hands back a remainder of 7.
            int take = Math.min(STACK_LIMIT - cookStack.getCount(), stack.getCount());
            if (take <= 0) return stack;
            // The real insert goes through placeFood, which repeats the checks and syncs to
            // clients.
            if (!simulate) placeFood(stack.copyWithCount(take));
            return stack.copyWithCount(stack.getCount() - take);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Only finished food can be pulled out, so automation never removes a half-cooked
            // batch.
            if (!cooked || cookStack.isEmpty()) return ItemStack.EMPTY;
            int take = Math.min(amount, cookStack.getCount());
            ItemStack out = cookStack.copyWithCount(take);
            if (!simulate) {
                cookStack.shrink(take);
                // When the last item leaves, progress and the done flag reset so the next batch
                // starts from zero.
                if (cookStack.isEmpty()) {
                    cookStack = ItemStack.EMPTY;
                    cookProgress = 0.0f;
                    cooked = false;
                }
                setChanged();
                sync();
            }
            return out;
        }

        @Override public int getSlotLimit(int slot) { return STACK_LIMIT; }
        @Override public boolean isItemValid(int slot, ItemStack stack) { return isProcessable(stack); }
    };

    /** Insert-only energy view filling the internal buffer. */
    private final IEnergyStorage energyView = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            // Accepts only what fits; with 1900 buffered and 256 offered, 100 is taken.
            int accept = Math.min(maxReceive, BUFFER - energy);
            if (accept <= 0) return 0;
            if (!simulate) {
                energy += accept;
                // Intake is tallied separately from the buffer so the tick can report delivered
                // supply even after spending it.
                intakeAccumulator += accept;
                setChanged();
            }
            return accept;
        }

        // Extraction always yields nothing, so the buffer can only be drained by the hob's own
        // draw.
        @Override public int extractEnergy(int maxExtract, boolean simulate) { return 0; }
        @Override public int getEnergyStored() { return energy; }
        @Override public int getMaxEnergyStored() { return BUFFER; }
        @Override public boolean canExtract() { return false; }
        @Override public boolean canReceive() { return true; }
    };

    // === ITEM CAPABILITY =======================================================

    public IItemHandler itemHandle() { return itemHandle; }

    /** Registers the item handler capability. */
    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        // Every side of the block exposes the same one-slot handler.
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                ModBlockEntities.INDUCTION_RANGE.get(),
                (be, dir) -> be.itemHandle());
    }

    public InductionRangeBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    // === FeGridMember ==========================================================

    @Override
    public long nodeKey() {
        // The packed block position serves as this member's identity in the wire network.
        return worldPosition.asLong();
    }

    @Override
    public int storedEnergy() {
        // Reports no grid-visible storage, and ignores writes to it; the real buffer is reached
        // only through attachedStorage.
        return 0;
    }

    @Override
    public void setStoredEnergy(int stored) {}

    @Override
    public int bufferCapacity() {
        return 0;
    }

    @Override
    public int transferRate() {
        // A fixed per-tick transfer rate reported to the network.
        return 512;
    }

    @Override
    public IEnergyStorage attachedStorage() {
        return energyView;
    }

    @Override
    public boolean isGone(Level l) {
        // Counts as gone once removed or when asked about a level other than its own.
        return isRemoved() || getLevel() != l;
    }

    @Override
    public void setLastFlow(int signed) {}

    @Nullable
    private FeWireNetwork network;

    @Override
    public void adoptNetwork(FeWireNetwork n) {
        this.network = n;
    }

    @Override
    @javax.annotation.Nullable
    public FeWireNetwork network() {
        return network;
    }

    @Override
    public void invalidateNetwork() {
        // Marking the old network dirty before dropping it makes this member's next tick rebuild,
        // because the tick rebuilds whenever the network is missing or dirty.
        if (network != null) {
            network.markDirty();
            network = null;
        }
    }

    // === FeManagedLoad =========================================================

    /** The insert-only energy view. */
    public IEnergyStorage energyHandle() {
        return energyView;
    }

    /** Current heat setting, 0..3. */
    public int setting() {
        return setting;
    }

    /** The heat the effective setting asks for, before the supply clamps it. */
    public BlazeBurnerBlock.HeatLevel requested() {
        // Built from allowedSetting, which is only recomputed in the tick, so it lags a dial
        // change until then.
        return heatFor(allowedSetting);
    }

    /** The heat reached on the last solve. */
    public BlazeBurnerBlock.HeatLevel achieved() {
        return achieved;
    }

    public int draw() {
        // Uses the raw dial, ignoring redstone, gating and grid suppression, unlike
        // ratedDrawFePerTick.
        return drawFor(setting);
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
        // The block state is refreshed at once rather than on the next tick.
        refresh();
    }

    @Override
    public void setManagedShed(boolean shed) {
        // Repeating the current shed state is ignored, so there is no redundant refresh. Shed
        // state is not written to NBT.
        if (managed.isShed() == shed) return;
        managed.setShed(shed);
        refresh();
    }

    @Override
    public boolean isManagedShed() {
        return managed.isShed();
    }

    /** Starved when the supply clamped the heat below what the setting asked for. */
    public boolean isStarved() {
        // Compares heat ordinals; asking for SEETHING but reaching KINDLED counts as starved,
        // while NONE asked and NONE reached does not.
        return achieved.ordinal() < requested().ordinal();
    }

    // === the DIAL ==============================================================

    /** Cycles 0→1→2→3→0. A player right-click. */
    public void cycleSetting() {
        // Wraps so that a right-click on High turns the hob Off.
        setting = (setting + 1) % 4;
        setChanged();
        refresh(); // update the block state now, not a tick later
    }

    @Override
    public void setGated(boolean gated) {
        if (this.gated == gated) return;
        this.gated = gated;
        setChanged();
        refresh(); // update the block state now, not a tick later
    }

    @Override
    public boolean isGated() {
        return gated;
    }

    // === UNIVERSAL MODE + SETTINGS CARD ======================================

    @Override
    public int getMode() {
        return setting;
    }

    @Override
    public void setMode(int mode) {
        // Out-of-range modes are clamped, so 7 becomes 3 and -2 becomes 0; an unchanged value
        // skips the save and refresh.
        int clamped = Math.max(0, Math.min(3, mode));
        if (clamped == setting) return;
        setting = clamped;
        setChanged();
        refresh();
    }

    @Override
    public List<Component> modeLabels() {
        return List.of(
                Component.translatable("mode.create_stats.induction_range.off"),
                Component.translatable("mode.create_stats.induction_range.low"),
                Component.translatable("mode.create_stats.induction_range.medium"),
                Component.translatable("mode.create_stats.induction_range.high"));
    }

    @Override
    public String settingsKey() {
        return "create_stats:induction_range";
    }

    @Override
    public void writeSettings(CompoundTag tag, HolderLookup.Provider registries) {
        // Only the dial is copied by a settings card; gating, priority and lock stay with the
        // block.
        tag.putInt("Setting", setting);
    }

    @Override
    public boolean applySettings(CompoundTag tag, HolderLookup.Provider registries,
            @Nullable Player sneakingUser, boolean peek) {
        if (!tag.contains("Setting")) return false;
        // In peek mode the card only reports that it has a setting to apply, without changing
        // anything.
        if (!peek) setMode(tag.getInt("Setting"));
        return true;
    }

    @Override
    public void writeFreshDefaults(CompoundTag tag) {
        // A fresh card starts the priority tier at the default ordinal.
        tag.putInt("Tier", FePriority.DEFAULT.ordinal());
    }

    @Override
    public HomeAppliance.Category applianceCategory() {
        return HomeAppliance.Category.KITCHEN;
    }

    @Override
    @javax.annotation.Nullable
    public ApplianceStatus applianceStatus() {
        final Component home = Component.translatable("status.create_stats.home.range_done");
        // A batch is on the hob and unfinished, so the line explains its progress or what holds
        // it.
        if (!cookStack.isEmpty() && !cooked) {
            if (achieved == BlazeBurnerBlock.HeatLevel.NONE) {
                // No heat on the hob: say which gate/lock/choice held it, instead of "off".
                Component reason;
                // Reasons are checked in a fixed order: gate, grid suppression, redstone, dial
                // off. If none applies, the buffer could not pay even the low draw.
                if (gated) reason = Component.translatable("status.create_stats.home.paused_off");
                else if (managed.isSuppressed()) reason = Component.translatable("status.create_stats.home.paused_pdu");
                else if (level != null && level.hasNeighborSignal(worldPosition))
                    reason = Component.translatable("status.create_stats.home.paused_redstone");
                else if (setting == 0) reason = Component.translatable("status.create_stats.home.paused_dial");
                else reason = Component.translatable("status.create_stats.home.paused_power");
                return new ApplianceStatus(reason, cookFraction(), true, home);
            }
            // Heat is reaching the hob, but no recipe exists at this heat level. This happens when
            // the food is, for example, only blastable while the heat is below SEETHING. The -1
            // progress marks the bar as not applicable.
            if (resultFor(cookStack, achieved) == null) {
                return new ApplianceStatus(Component.translatable("status.create_stats.home.needs_heat"), -1f, true,
                        home);
            }
            // Rounds the progress to a whole percent; a fraction of 0.755 shows as 76.
            int pct = Math.round(cookFraction() * 100);
            Component line = isStarved()
                    ? Component.translatable("status.create_stats.home.cooking_slow", pct)
                    : Component.translatable("status.create_stats.home.cooking", pct);
            return new ApplianceStatus(line, cookFraction(), true, home);
        }

        // An idle line is shown only when not gated or shed, and either nothing is demanded or the
        // demand is actually being drawn.
        if (!isGated() && !isManagedShed()
                && (ratedDrawFePerTick() <= 0 || measuredDrawFePerTick() > 0)) {
            if (managed.isSuppressed()) return ApplianceStatus.idle(Component.translatable("status.create_stats.home.held_pdu"));
            if (cooked && !cookStack.isEmpty()) {
                // A finished batch waiting for pickup is reported with its count.
                return ApplianceStatus.idle(Component.translatable("status.create_stats.home.done_count", cookStack.getCount()));
            }
            if (setting == 0) return ApplianceStatus.idle(Component.translatable("status.create_stats.home.dial_off"));
            if (level != null && level.hasNeighborSignal(worldPosition)) {
                return ApplianceStatus.idle(Component.translatable("status.create_stats.home.held_redstone"));
            }
            return ApplianceStatus.idle(Component.translatable("status.create_stats.home.hob_on", modeLabels().get(setting)));
        }
        // No status when gated, shed, or when power is demanded but none was spent.
        return null;
    }

    /** Maps a dial setting (0..3) to the heat level it requests. */
    public static BlazeBurnerBlock.HeatLevel heatFor(int setting) {
        // Settings outside 1..3 fall through to NONE, so 0 and any stray value mean no heat.
        return switch (setting) {
            case 1 -> BlazeBurnerBlock.HeatLevel.SMOULDERING;
            case 2 -> BlazeBurnerBlock.HeatLevel.KINDLED;
            case 3 -> BlazeBurnerBlock.HeatLevel.SEETHING;
            default -> BlazeBurnerBlock.HeatLevel.NONE;
        };
    }

    /** The FE/t a dial setting asks to draw. */
    public static int drawFor(int setting) {
        // As with heatFor, anything outside 1..3 draws nothing.
        return switch (setting) {
            case 1 -> DRAW_LOW;
            case 2 -> DRAW_MEDIUM;
            case 3 -> DRAW_HIGH;
            default -> 0;
        };
    }

    // === server tick ===========================================================

    public void tick() {
        Level lvl = this.level;
        // Energy, cooking and block-state changes happen only on the server; clients learn of them
        // through sync packets.
        if (lvl == null || lvl.isClientSide()) return;

        // Join or rebuild the wire network when missing or dirty, then run its solve.
        if (network == null || network.isDirty()) {
            FeWireNetwork.buildFrom(this);
        }
        // Checked again after the rebuild, since the network may still be absent.
        if (network != null) {
            network.solveOnce(lvl);
        }
        // Shedding is cleared once no network is managing loads at the current game time, so a
        // stale shed cannot hold the hob off.
        if ((network == null || !network.isPduManaged(lvl.getGameTime())) && isManagedShed()) {
            setManagedShed(false);
        }

        // Redstone and grid suppression both force the dial to 0 for this tick; gating is added
        // just after.
        boolean signalledOff = lvl.hasNeighborSignal(worldPosition) || managed.isSuppressed();
        boolean policyOff = signalledOff || gated;
        int dial = policyOff ? 0 : setting;
        allowedSetting = dial;
        // Rated draw uses isForcedOff rather than isSuppressed, so it can report a setting's
        // demand while allowedSetting is 0.
        ratedDraw = drawFor(lvl.hasNeighborSignal(worldPosition) || managed.isForcedOff() || gated ? 0 : setting);
        // Starting from the allowed dial, the loop drops one step while the buffer is short. With
        // 100 FE and dial 3, 256 cannot be paid, so it falls to 2 and pays 64, leaving 36.
        int spent = dial;
        while (spent > 0 && energy < drawFor(spent)) spent--;

        // Step down to the highest setting the buffer can pay for this tick.
        measuredDraw = spent > 0 ? drawFor(spent) : 0;
        if (spent > 0) {
            // Energy is spent in whole steps only, never partially.
            energy -= measuredDraw;
            setChanged();
        }

        // Publish what was received since last tick, for the rated bar.
        measuredIntake = intakeAccumulator;
        // Clearing the tally makes measuredIntake cover exactly one tick of received energy.
        intakeAccumulator = 0;
        syncTelemetryIfDue();

        // Heat follows what was paid for, not what was asked, so a short buffer lowers the heat
        // and sets the starved flag.
        BlazeBurnerBlock.HeatLevel reached = heatFor(spent);
        if (reached != achieved) {
            achieved = reached;
            // The block state is rewritten only when the reached heat changes.
            refresh();
        }

        // Cooking uses this tick's paid heat, so a starved hob cooks slower or stalls.
        tickCooking(reached);
    }

    /**
     * Writes the achieved heat and the starved flag into the block state.
     * No-op when nothing changed.
     */
    private void refresh() {
        if (level == null || level.isClientSide()) return;
        BlockState state = getBlockState();
        // Guards against the block having been replaced, since the properties written below exist
        // only on the range block.
        if (!(state.getBlock() instanceof InductionRangeBlock)) return;
        boolean starved = isStarved();
        // Skipping identical states avoids needless block updates every tick.
        if (state.getValue(BlazeBurnerBlock.HEAT_LEVEL) == achieved
                && state.getValue(InductionRangeBlock.STARVED) == starved) {
            return;
        }
        level.setBlock(worldPosition,
                state.setValue(BlazeBurnerBlock.HEAT_LEVEL, achieved)
                        .setValue(InductionRangeBlock.STARVED, starved),
                3);
    }

    // === inventory-as-state cooking ===========================================

    /** Runs the current batch's cook progress at this tick's heat. Holds
     *  when no heat reached or no recipe exists for the food. */
    private void tickCooking(BlazeBurnerBlock.HeatLevel reached) {
        // Nothing advances for an empty slot or a finished batch.
        if (cookStack.isEmpty() || cooked || level == null) return;

        float rate = switch (reached) {
            case SEETHING -> COOK_RATE_HIGH;
            // FADING cooks at the medium rate, matching how name() labels it.
            case KINDLED, FADING -> COOK_RATE_MEDIUM;
            case SMOULDERING -> COOK_RATE_LOW;
            default -> 0.0f;
        };
        // With no heat, progress holds where it is rather than decaying.
        if (rate <= 0.0f) return;

        cookProgress += rate;
        // For example, at medium heat progress reaches 600 after 300 ticks and falls through to
        // resolve the recipe.
        if (cookProgress < COOK_TICKS) return;

        // The recipe is resolved from the heat at completion, so the same food can finish as a
        // blasting, smelting or campfire result.
        ItemStack result = resultFor(cookStack, reached);
        if (result == null) {
            cookProgress = 0.0f; // no recipe at this heat — start over
            return;
        }

        // Each item in the batch becomes one result, so 8 raw items yield 8 cooked whatever the
        // recipe's own output count.
        result.setCount(cookStack.getCount());
        cookStack = result;
        cooked = true;
        // Progress is pinned at full so cookFraction reads 1 while the batch waits.
        cookProgress = COOK_TICKS;

        // The bell and smoke play once, on the tick the batch completes.
        if (level instanceof ServerLevel sl) {
            sl.playSound(null, worldPosition, SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.BLOCKS, 1.0f, 1.4f);
            sl.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                    worldPosition.getX() + 0.5, worldPosition.getY() + 0.85, worldPosition.getZ() + 0.5,
                    8, 0.15, 0.05, 0.15, 0.004);
        }

        setChanged();
        sync();
    }

    @javax.annotation.Nullable
    private ItemStack resultFor(ItemStack input, BlazeBurnerBlock.HeatLevel reached) {
        // Without heat no recipe applies; null tells callers that no output exists at this heat.
        if (level == null || input.isEmpty() || reached == BlazeBurnerBlock.HeatLevel.NONE) return null;
        SingleRecipeInput single = new SingleRecipeInput(input);

        // Recipes are tried hottest first: blasting only at SEETHING, then smelting from KINDLED
        // up, then campfire cooking at any heat. At SMOULDERING only campfire recipes count.
        if (reached == BlazeBurnerBlock.HeatLevel.SEETHING) {
            Optional<RecipeHolder<BlastingRecipe>> blast = blastCheck().getRecipeFor(single, level);
            if (blast.isPresent()) return assemble(blast.get().value(), single);
        }
        if (reached.isAtLeast(BlazeBurnerBlock.HeatLevel.KINDLED)) {
            Optional<RecipeHolder<SmeltingRecipe>> smelt = smeltCheck().getRecipeFor(single, level);
            if (smelt.isPresent()) return assemble(smelt.get().value(), single);
        }
        Optional<RecipeHolder<CampfireCookingRecipe>> cook = cookCheck().getRecipeFor(single, level);
        return cook.map(holder -> assemble(holder.value(), single)).orElse(null);
    }

    private ItemStack assemble(AbstractCookingRecipe recipe, SingleRecipeInput single) {
        // Only reached from resultFor after its level null-check, so level is set here.
        return recipe.assemble(single, level.registryAccess());
    }

    private RecipeManager.CachedCheck<SingleRecipeInput, CampfireCookingRecipe> cookCheck() {
        // Created once and reused; the cached check remembers the last matching recipe for
        // repeated lookups.
        if (cookCheck == null) cookCheck = RecipeManager.createCheck(RecipeType.CAMPFIRE_COOKING);
        return cookCheck;
    }

    private RecipeManager.CachedCheck<SingleRecipeInput, SmeltingRecipe> smeltCheck() {
        if (smeltCheck == null) smeltCheck = RecipeManager.createCheck(RecipeType.SMELTING);
        return smeltCheck;
    }

    private RecipeManager.CachedCheck<SingleRecipeInput, BlastingRecipe> blastCheck() {
        if (blastCheck == null) blastCheck = RecipeManager.createCheck(RecipeType.BLASTING);
        return blastCheck;
    }

    /** True if any of the three cooking-family recipe types covers the input. */
    public boolean isProcessable(ItemStack input) {
        // Any of the three recipe families qualifies, so food is accepted even when the present
        // heat cannot finish it.
        if (level == null || input.isEmpty()) return false;
        SingleRecipeInput single = new SingleRecipeInput(input);
        return cookCheck().getRecipeFor(single, level).isPresent()
                || smeltCheck().getRecipeFor(single, level).isPresent()
                || blastCheck().getRecipeFor(single, level).isPresent();
    }

    /** Same as {@link #isProcessable(ItemStack)}. */
    public boolean isCookable(ItemStack input) {
        return isProcessable(input);
    }

    // === food API ==============================================================

    public boolean hasFood() {
        return !cookStack.isEmpty();
    }

    public boolean isCookDone() {
        return cooked;
    }

    public ItemStack displayedFood() {
        return cookStack;
    }

    /** Cook progress fraction (0..1). */
    public float cookFraction() {
        // For example, 450 of 600 progress gives 0.75; an empty slot always reads 0.
        return cookStack.isEmpty() ? 0.0f : Math.min(1.0f, cookProgress / COOK_TICKS);
    }

    /** @return how many items were accepted (capped at {@link #STACK_LIMIT}). */
    public int placeFood(ItemStack stack) {
        if (!isCookable(stack)) return 0;
        // Refuses adding to a finished batch or mixing in a different item or components.
        if (!cookStack.isEmpty() && (cooked || !ItemStack.isSameItemSameComponents(cookStack, stack))) return 0;
        // Caps the batch at 8; if the slot is already full, take is 0 and nothing is accepted.
        int take = Math.min(STACK_LIMIT - cookStack.getCount(), stack.getCount());
        if (take <= 0) return 0;

        if (cookStack.isEmpty()) {
            // A new batch starts with fresh progress; topping up an existing batch keeps its
            // progress, so added items finish together.
            cookStack = stack.copyWithCount(take);
            cookProgress = 0.0f;
            cooked = false;
        } else {
            cookStack.grow(take);
        }

        setChanged();
        sync();
        return take;
    }

    public ItemStack takeFood() {
        // Hands back whatever is on the hob, cooked or not, and clears the slot.
        ItemStack out = cookStack;
        cookStack = ItemStack.EMPTY;
        cookProgress = 0.0f;
        cooked = false;
        setChanged();
        sync();
        return out;
    }

    public void dropFood() {
        if (level == null || cookStack.isEmpty()) return;
        // Spills the batch into the world. Progress and the done flag are left as they are.
        Block.popResource(level, worldPosition, cookStack);
        cookStack = ItemStack.EMPTY;
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // Leaving the world marks the network dirty so the remaining members rebuild without this
        // node.
        invalidateNetwork();
    }

    private void sync() {
        if (level != null && !level.isClientSide()) {
            // Sending the unchanged state with flag 2 makes clients request fresh block entity
            // data.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    /**
     * The last telemetry signature sent and the ticks since then, used to throttle sync packets.
     */
    private int lastSyncedTelemetry = Integer.MIN_VALUE;
    private int ticksSinceTelemetrySync;

    /** Quantized telemetry refresh for meters without spamming chunk updates. */
    private void syncTelemetryIfDue() {
        ticksSinceTelemetrySync++;
        // Folds draw and intake into one number. With draw 64 and intake 64 the signature is 2048,
        // so delta is 128.
        int signature = measuredDraw * 31 + measuredIntake;
        int delta = Math.max(1, Math.abs(signature) / 16);
        // Syncs when the signature moves by at least about one sixteenth, or at least once every
        // 20 ticks while it stays steady.
        if (Math.abs(signature - lastSyncedTelemetry) < delta && ticksSinceTelemetrySync < 20) return;
        lastSyncedTelemetry = signature;
        ticksSinceTelemetrySync = 0;
        sync();
    }

    // === goggle tooltip ========================================================

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        java.util.Locale ROOT = java.util.Locale.ROOT;
        tooltip.add(FeGoggle.title("Induction Range"));
        // The label mirrors modeLabels but is a fixed English string for the tooltip.
        String label = (switch (setting()) { case 1 -> "Low"; case 2 -> "Medium"; case 3 -> "High"; default -> "Off"; });
        tooltip.add(FeGoggle.loadState(setting() == 0, true, isStarved()));
        // When starved, names the heat actually held, for example "Set to High, holding Medium
        // only".
        tooltip.add(FeGoggle.dim("Set to " + label + (isStarved() ? ", holding " + name(achieved) + " only" : "")));
        // Supply against demand appears only while the dial is on, comparing last tick's delivered
        // intake with rated draw.
        if (setting() != 0) tooltip.add(FeGoggle.supplyDemand(measuredIntake, ratedDrawFePerTick()));
        if (!cookStack.isEmpty()) {
            tooltip.add(cooked
                    ? FeGoggle.ok("Batch ready: " + cookStack.getCount())
                    : FeGoggle.warn(String.format(ROOT, "Cooking %d, %d%%", cookStack.getCount(), Math.round(cookFraction() * 100))));
        }
        return true;
    }

    private static net.minecraft.network.chat.Component pad(net.minecraft.network.chat.Component line) {
        return net.minecraft.network.chat.Component.literal("    ").append(line);
    }

    private static String name(BlazeBurnerBlock.HeatLevel heat) {
        // Turns a heat level back into its dial name, with NONE shown as "nothing".
        return switch (heat) {
            case SEETHING -> "High";
            case KINDLED, FADING -> "Medium";
            case SMOULDERING -> "Low";
            default -> "nothing";
        };
    }

    // === NBT ===================================================================

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Telemetry and achieved heat are saved too, so meters and the update tag show the last
        // values straight after loading.
        tag.putInt("Energy", energy);
        tag.putInt("Setting", setting);
        tag.putBoolean("Gated", gated);
        tag.putInt("Tier", managed.priorityOrdinal());
        tag.putInt("Lock", managed.lockOrdinal());
        tag.putInt("Achieved", achieved.ordinal());
        tag.putInt("MDraw", measuredDraw);
        tag.putInt("MIntake", measuredIntake);
        tag.putInt("RDraw", ratedDraw);
        tag.putFloat("Cook", cookProgress);
        tag.putBoolean("Cooked", cooked);
        // An empty batch writes no Food tag, which loading reads back as EMPTY.
        if (!cookStack.isEmpty()) tag.put("Food", cookStack.save(registries));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Loaded values are clamped, so out-of-range numbers cannot break the buffer, dial or heat
        // array index.
        energy = Math.max(0, Math.min(BUFFER, tag.getInt("Energy")));
        setting = Math.max(0, Math.min(3, tag.getInt("Setting")));
        gated = tag.getBoolean("Gated");
        // allowedSetting has no saved value; it is seeded from the dial until the first tick
        // recomputes it.
        allowedSetting = setting;
        managed.load(tag.getInt("Tier"), tag.getInt("Lock"));
        BlazeBurnerBlock.HeatLevel[] heats = BlazeBurnerBlock.HeatLevel.values();
        achieved = heats[Math.max(0, Math.min(heats.length - 1, tag.getInt("Achieved")))];
        measuredDraw = Math.max(0, tag.getInt("MDraw"));
        measuredIntake = Math.max(0, tag.getInt("MIntake"));
        ratedDraw = Math.max(0, tag.getInt("RDraw"));
        cookProgress = tag.getFloat("Cook");
        cooked = tag.getBoolean("Cooked");
        // parseOptional yields EMPTY for an unreadable stack rather than failing the load.
        cookStack = tag.contains("Food") ? ItemStack.parseOptional(registries, tag.getCompound("Food")) : ItemStack.EMPTY;
    }

    // === update packet =========================================================

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // The update tag carries the full saved state, so clients get the food, progress and
        // telemetry for display and goggles.
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet is built from getUpdateTag, so every sync sends the same data.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
