/*
 * Runs a kinetic heater that turns shaft rotation into stored charge, maps that charge onto the
 * Blaze Burner heat level of its own block state, and uses that heat to cook one stack of food
 * with campfire recipes. Each server tick moves the charge toward a cap chosen by speed and coil
 * presence, derives the heat, wears the coil at the two top tiers, advances cooking, pushes stress
 * to the kinetic network and periodically syncs to clients. Items enter and leave through a
 * two-slot item handler or the public coil and food methods, which all change the same fields and
 * resend data. write and read persist charge, coil and cook state.
 */
package com.alsator.blockentity;

import com.alsator.ModConfiguration;
import com.alsator.item.InductionCoilItem;
import com.alsator.power.FeGoggle;
import com.alsator.registry.ModBlockEntities;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlock;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CampfireCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.items.IItemHandler;

public class InductionHeaterBE extends KineticBlockEntity {

    // ── SU policy: tier-gated rotation, constant stress ──────────────────────
    public static final int   RPM_WARM      = 64;
    /**
     * Together with RPM_WARM and RPM_SEETHING these are thresholds on the absolute speed, so the
     * direction of rotation never matters; chargeCapFor compares against all three.
     */
    public static final int   RPM_KINDLED   = 128;
    public static final int   RPM_SEETHING  = 256;
    public static final float STRESS_IMPACT = 32f;

    // ── Charge ceilings / decay ──────────────────────────────────────────────
    // Without a coil the cap is the SMOULDERING ceiling, so only warm heat is reachable.
    private static final float CHARGE_WARM     = 0x5000;
    /**
     * The ceilings stand at 1:2:4, so against CHARGE_SEETHING the WARM ceiling reads as 25% and
     * the KINDLED ceiling as 50% in getChargePercent.
     */
    private static final float CHARGE_KINDLED  = 0xA000;
    private static final float CHARGE_SEETHING = 0x14000;
    /**
     * Charge drains by this much per tick only while it sits above the current cap; below the cap
     * it rises by the speed instead.
     */
    private static final float CHARGE_DECAY = 128f;

    /**
     * A newly calculated stress is sent to the network only if it differs from the last pushed
     * value by more than this, unless the push is forced.
     */
    private static final float STRESS_PUSH_EPS = 0.5f;

    // Cooking progress added per tick at each heat tier.
    private static final float COOK_RATE_WARM     = 1f;
    /**
     * Relative to WARM, KINDLED cooks twice as fast and SEETHING about 3.33 times as fast;
     * tickCooking and getCookSecondsRemaining must use the same table.
     */
    private static final float COOK_RATE_SEETHING = 3.3333333f;
    private static final float COOK_RATE_KINDLED = 2f;
    // Coil wear per tick at KINDLED, relative to SEETHING.
    private static final float KINDLED_WEAR_FACTOR = 0.33f;

    // ── Runtime state ────────────────────────────────────────────────────────
    private float          charge;
    /**
     * The single installed coil; empty means no coil. Its wear is kept on the item itself through
     * InductionCoilItem.getWear and setWear.
     */
    private ItemStack      coil            = ItemStack.EMPTY;
    /**
     * NaN marks that no stress has been pushed yet, so the first non-forced pushStress always
     * sends.
     */
    private float          lastPushedStress = Float.NaN;
    /**
     * Set only while updateStressFor runs, so a nested pushStress during that call returns at
     * once.
     */
    private boolean        pushingStress;
    /**
     * Holds fractional wear between ticks; only whole units are moved onto the coil item.
     */
    private float          coilWearAccumulator;
    /**
     * The -1 starting values match the no-coil marker in tick, so with no coil installed the first
     * checks do not sync on coil damage alone.
     */
    private float          lastSyncedCharge = -1;
    private int            lastSyncedCoilDamage = -1;

    // Cooking: a single stack of food processed with campfire recipes.
    private ItemStack                 cookStack     = ItemStack.EMPTY;
    /**
     * cookProgress counts rate-weighted ticks toward cookTime scaled by batch size; cookTime is
     * the recipe's base time, captured when a fresh stack is placed.
     */
    private float                     cookProgress;
    private int                       cookTime;
    private boolean                   cooked;
    /**
     * A cached campfire recipe lookup shared by placement checks, insertion and completion, so
     * repeated queries for the same item stay cheap.
     */
    private final RecipeManager.CachedCheck<SingleRecipeInput, CampfireCookingRecipe> cookCheck =
            RecipeManager.createCheck(RecipeType.CAMPFIRE_COOKING);

    public InductionHeaterBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Exposes the same plateHandler on every side; the side argument is ignored.
     */
    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK,
                ModBlockEntities.INDUCTION_HEATER.get(),
                (be, side) -> be.plateHandler);
    }

    // Item handler with two slots: slot 0 takes a coil, slot 1 takes cookable food and
    // hands the stack back out only once it has finished cooking.
    private final IItemHandler plateHandler = new IItemHandler() {
        private static final int SLOT_COIL = 0;
        private static final int SLOT_FOOD = 1;

        @Override public int getSlots() { return 2; }

        @Override
        public ItemStack getStackInSlot(int slot) {
            // Raw food is reported as an empty slot, so automation only sees the stack once it is
            // cooked.
            return slot == SLOT_FOOD && isCookDone() ? cookStack : ItemStack.EMPTY;
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            if (slot == SLOT_COIL) {
                // Rejects when a coil is already installed, so at most one coil is ever held.
                if (hasCoil() || !isCoilItem(stack)) return stack;
                if (!simulate) {
                    // Splitting from a copy leaves the caller's stack untouched, as the item
                    // handler contract requires.
                    ItemStack one = stack.copy();
                    insertCoil(one.split(1));
                }
                // The same remainder, one item fewer, is returned in simulate and real mode, so
                // simulation predicts exactly what a real insert takes.
                ItemStack remainder = stack.copy();
                remainder.shrink(1);
                return remainder;
            }
            if (slot == SLOT_FOOD) {
                if (!isCookableItem(stack)) return stack;
                if (simulate) {
                    // Mirrors placeFood()'s capacity rules (fresh slot, or a stack of the
                    // same not-yet-cooked item with room) without committing anything.
                    int accepted;
                    if (cookStack.isEmpty()) {
                        accepted = Math.min(stack.getCount(), Math.min(64, stack.getMaxStackSize()));
                    } else if (!cooked && ItemStack.isSameItemSameComponents(cookStack, stack)) {
                        // For example, 40 raw items already on the plate with a 64-size item leave
                        // room for 24, so inserting 30 accepts 24 and returns 6.
                        accepted = Math.min(Math.min(64, cookStack.getMaxStackSize()) - cookStack.getCount(), stack.getCount());
                    } else {
                        accepted = 0;
                    }
                    if (accepted <= 0) return stack;
                    ItemStack remainder = stack.copy();
                    remainder.shrink(accepted);
                    return remainder;
                }
                // placeFood does the real work and reports how many items it took from the stack.
                int placed = placeFood(stack);
                if (placed <= 0) return stack;
                ItemStack remainder = stack.copy();
                remainder.shrink(placed);
                return remainder;
            }
            return stack;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Only finished food may leave; asking for the coil slot, for raw food or for zero
            // items yields an empty stack.
            if (slot != SLOT_FOOD || !isCookDone() || amount <= 0) return ItemStack.EMPTY;
            int toTake = Math.min(amount, cookStack.getCount());
            if (simulate) return cookStack.copyWithCount(toTake);
            ItemStack taken = cookStack.split(toTake);
            // Once the last item is gone the cook time and done flag must be cleared too, or the
            // next food placed would start out already marked cooked.
            if (cookStack.isEmpty()) {
                takeFood(); // full reset (time/doneness), not just count — the slot is now truly empty
            } else {
                setChanged();
                sendData();
            }
            return taken;
        }

        // The coil slot holds one item; the food slot holds up to 64, matching the cap in
        // placeFood.
        @Override public int getSlotLimit(int slot) { return slot == SLOT_COIL ? 1 : 64; }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return slot == SLOT_COIL ? isCoilItem(stack) : isCookableItem(stack);
        }
    };

    @Override
    public void tick() {
        // super.tick keeps Create's kinetic handling first; all heating logic below runs on the
        // server only.
        super.tick();
        if (level == null || level.isClientSide) return;

        // Charge rises by the absolute speed each tick and is clamped to the cap, so it can land
        // exactly on a ceiling; for example, at 64 RPM it reaches the WARM ceiling of 0x5000
        // (20480) after 320 ticks.
        float speed   = Math.abs(getSpeed());
        float cap     = chargeCapFor(speed);
        if (charge < cap) charge = Math.min(cap, charge + speed);
        else if (charge > cap) charge = Math.max(cap, charge - CHARGE_DECAY);

        BlazeBurnerBlock.HeatLevel heat = currentHeat();
        BlockState state = getBlockState();
        // The block state is written only when the tier changes, which avoids a block update every
        // tick.
        if (state.getValue(BlazeBurnerBlock.HEAT_LEVEL) != heat) {
            level.setBlock(worldPosition, state.setValue(BlazeBurnerBlock.HEAT_LEVEL, heat), Block.UPDATE_ALL);
            // Comparators next to the block read the heat, so they are told about the new state.
            level.updateNeighbourForOutputSignal(worldPosition, state.getBlock());
        }

        // SMOULDERING and NONE leave the coil untouched; KINDLED wears it at a third of the
        // SEETHING rate.
        if (heat == BlazeBurnerBlock.HeatLevel.SEETHING) wearCoil(1f);
        else if (heat == BlazeBurnerBlock.HeatLevel.KINDLED) wearCoil(KINDLED_WEAR_FACTOR);

        tickCooking(heat);
        // Called unforced each tick, so stress reaches the network only once
        // calculateStressApplied has moved past STRESS_PUSH_EPS.
        pushStress(false);

        int coilDamage = coil.isEmpty() ? -1 : InductionCoilItem.getWear(coil);
        // Checked every 10 ticks and sent only if charge moved more than 256 since the last sync
        // or the coil wear changed; at 64 RPM charge rises by 640 per 10 ticks, so each check
        // sends.
        if (level.getGameTime() % 10 == 0
            && (java.lang.Math.abs(charge - lastSyncedCharge) > 256 || coilDamage != lastSyncedCoilDamage)) {
            lastSyncedCharge = charge;
            lastSyncedCoilDamage = coilDamage;
            sendData();
        }
    }

    private float chargeCapFor(float speed) {
        // Below RPM_WARM the cap is zero and any stored charge decays toward zero at CHARGE_DECAY
        // per tick.
        if (speed < RPM_WARM)     return 0f;
        // Without a coil every speed of RPM_WARM or more is held to the WARM ceiling, so the
        // higher tiers need a coil.
        if (!hasCoil())           return CHARGE_WARM;
        if (speed < RPM_KINDLED)  return CHARGE_WARM;
        if (speed < RPM_SEETHING) return CHARGE_KINDLED;
        return CHARGE_SEETHING;
    }

    private BlazeBurnerBlock.HeatLevel currentHeat() {
        // Both upper tiers also test for a coil, so removing it drops the heat to SMOULDERING at
        // once even while charge is still decaying from a higher level.
        if (charge >= CHARGE_SEETHING && hasCoil()) return BlazeBurnerBlock.HeatLevel.SEETHING;
        if (charge >= CHARGE_KINDLED  && hasCoil()) return BlazeBurnerBlock.HeatLevel.KINDLED;
        if (charge >= CHARGE_WARM) return BlazeBurnerBlock.HeatLevel.SMOULDERING;
        return BlazeBurnerBlock.HeatLevel.NONE;
    }

    private void wearCoil(float rateScale) {
        if (coil.isEmpty()) return;
        // lifetimeTicks holds the configured lifetime in ticks (seconds times 20, at least 20). With
        // 600 seconds that is 12000 ticks, so SEETHING adds 0.4 wear per tick and reaches 4800
        // after exactly 600 seconds.
        int lifetimeTicks = Math.max(20, ModConfiguration.COMMON.inductionCoilLifetimeSeconds.get() * 20);
        coilWearAccumulator += rateScale * 4800f / (float) lifetimeTicks;
        if (coilWearAccumulator < 1f) return;
        // Only whole units move onto the item and the fraction stays behind, so small per-tick
        // rates still add up exactly.
        int whole = (int) coilWearAccumulator;
        coilWearAccumulator -= whole;
        int wear = InductionCoilItem.getWear(coil) + whole;
        // At 4800 wear the coil is destroyed in place rather than dropped, and the accumulator is
        // reset for the next coil.
        if (wear >= 4800) {
            coil = ItemStack.EMPTY;
            coilWearAccumulator = 0f;
            if (level != null) {
                level.playSound(null, worldPosition, SoundEvents.ITEM_BREAK, SoundSource.BLOCKS, 0.8f, 0.8f);
            }
            setChanged();
            sendData();
        } else {
            // No sendData here, since the wear sync check in tick notices the changed damage
            // within 10 ticks.
            InductionCoilItem.setWear(coil, wear);
            setChanged();
        }
    }

    // Advances the cook at the current heat tier's rate and converts the stack via its
    // campfire recipe once the scaled cook time is reached.
    private void tickCooking(BlazeBurnerBlock.HeatLevel heat) {
        if (cookStack.isEmpty() || cooked) return;

        // The tier table mirrors getCookSecondsRemaining; any heat without a rate stalls cooking
        // but keeps the progress made so far.
        float rate = switch (heat) {
            case SEETHING   -> COOK_RATE_SEETHING;
            case FADING, KINDLED -> COOK_RATE_KINDLED;
            case SMOULDERING  -> COOK_RATE_WARM;
            default       -> 0f;
        };
        if (rate <= 0f) return;

        cookProgress += rate;
        // The target grows with the batch, so a larger stack takes longer at the same rate.
        float effective = effectiveCookTicks();
        if (cookProgress < effective) {
            // Occasional resync so clients see progress without sending data every tick.
            if (level.getGameTime() % 20 == 0) sendData();
            return;
        }

        // The recipe is looked up again at completion rather than stored, so the output follows
        // the recipe that matches now.
        SingleRecipeInput input = new SingleRecipeInput(cookStack);
        Optional<RecipeHolder<CampfireCookingRecipe>> recipe = cookCheck.getRecipeFor(input, level);
        if (recipe.isPresent()) {
            ItemStack result = recipe.get().value().assemble(input, level.registryAccess());
            // The recipe result is given the batch size, so 16 raw items become 16 cooked ones. If
            // no recipe matches any more, the raw stack stays but is still marked cooked.
            result.setCount(cookStack.getCount());
            cookStack = result;
        }
        cooked = true;
        // Clamping keeps getCookProgressPercent at exactly 100 and getCookSecondsRemaining at
        // zero.
        cookProgress = effective; // clamp
        if (level instanceof ServerLevel serverLevel) {
            // Bell "ding" and a small puff of smoke to signal that the food is ready.
            serverLevel.playSound(null, worldPosition, SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.BLOCKS, 1f, 1.4f);
            serverLevel.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                worldPosition.getX() + 0.5, worldPosition.getY() + 0.9, worldPosition.getZ() + 0.5,
                8, 0.15, 0.05, 0.15, 0.004);
        }
        setChanged();
        sendData();
    }

    public boolean isCookableItem(ItemStack stack) {
        if (stack.isEmpty() || level == null) return false;
        // Cookable means some campfire recipe accepts the stack; on the client or before a level
        // is set this is always false.
        return cookCheck.getRecipeFor(new SingleRecipeInput(stack), level).isPresent();
    }

    public boolean hasCookStack() { return !cookStack.isEmpty(); }

    public ItemStack getCookStack() { return cookStack; }

    // True only once a cook has actually FINISHED, not merely while a raw item is
    // sitting on the plate: cookStack holds the raw item until the recipe result
    // replaces it, so cookStack.isEmpty() alone says nothing about doneness.
    public boolean isCookDone() { return cooked && !cookStack.isEmpty(); }

    // Cook-time multiplier for a batch: 1 + 3.65*(sqrt(count) - 1), so 1x for a single
    // item and growing with the square root of the count.
    private static float countScale(int count) {
        // For example, 16 items give 1 + 3.65 × (4 − 1) = 11.95, so a 600-tick recipe needs 7170
        // progress, about 107.6 seconds at SEETHING.
        if (count <= 1) return 1f;
        return 1f + 3.65f * ((float) java.lang.Math.sqrt(count) - 1f);
    }

    private float effectiveCookTicks() {
        // Recomputed from the live count, so topping up or partly extracting the stack changes the
        // target mid-cook.
        return cookTime * countScale(cookStack.getCount());
    }

    // 0-100, measured against the SCALED cook time (see effectiveCookTicks).
    public float getCookProgressPercent() {
        if (cookStack.isEmpty() || cookTime <= 0) return 0f;
        // Because the target is rescaled on every call, adding items can make the percentage drop.
        return Mth.clamp(cookProgress / effectiveCookTicks() * 100f, 0f, 100f);
    }

    // Returns how many items were taken from the given stack.
    public int placeFood(ItemStack stack) {
        if (stack.isEmpty() || level == null) return 0;
        if (!cookStack.isEmpty()) {
            // Top-up: only while nothing is cooked yet — mixing raw into a finished
            // stack would scramble "which items are cooked" down to one boolean.
            if (cooked) return 0;
            if (!ItemStack.isSameItemSameComponents(cookStack, stack)) return 0;
            // Progress is kept on a top-up but the target grows: one item halfway through a
            // 600-tick cook (300 progress) plus three more gives 600 × 4.65 = 2790, about 11%.
            int room = Math.min(64, cookStack.getMaxStackSize()) - cookStack.getCount();
            if (room <= 0) return 0;
            int added = Math.min(room, stack.getCount());
            cookStack.grow(added);
            setChanged();
            sendData();
            return added;
        }
        // A fresh stack must match a campfire recipe, and its base cook time is taken from that
        // recipe.
        var recipe = cookCheck.getRecipeFor(new SingleRecipeInput(stack), level);
        if (recipe.isEmpty()) return 0;
        // At most 64 items are taken, fewer for smaller stack sizes; the copy leaves the caller to
        // shrink its own stack by the returned count.
        int count = Math.min(stack.getCount(), Math.min(64, stack.getMaxStackSize()));
        cookStack  = stack.copyWithCount(count);
        cookTime    = recipe.get().value().getCookingTime();
        cookProgress = 0f;
        cooked       = false;
        setChanged();
        sendData();
        return count;
    }

    /**
     * Hands back the stack in any state, raw or cooked, and clears every cook field so the plate
     * is empty.
     */
    public ItemStack takeFood() {
        ItemStack out = cookStack;
        cookStack   = ItemStack.EMPTY;
        cookProgress = 0f;
        cookTime    = 0;
        cooked      = false;
        setChanged();
        sendData();
        return out;
    }

    public void dropFood() {
        // Spills the food at the block position on the server only and clears the same cook fields
        // as takeFood.
        if (level != null && !level.isClientSide && !cookStack.isEmpty()) {
            Containers.dropItemStack(level, worldPosition.getX(), worldPosition.getY(), worldPosition.getZ(), cookStack);
            cookStack   = ItemStack.EMPTY;
            cookProgress = 0f;
            cookTime    = 0;
            cooked      = false;
        }
    }

    private void pushStress(boolean force) {
        // Skipped on the client, without a network, or while a push is already under way.
        if (level == null || level.isClientSide || !hasNetwork() || pushingStress) return;
        float applied = calculateStressApplied();
        // The first push (NaN) and forced pushes always go through; otherwise the change must
        // exceed STRESS_PUSH_EPS.
        if (!force && !java.lang.Float.isNaN(lastPushedStress)
            && !(java.lang.Math.abs(applied - lastPushedStress) > STRESS_PUSH_EPS)) return;
        // The finally block clears the flag even if the network update throws, so later pushes are
        // not blocked for good.
        pushingStress = true;
        try {
            getOrCreateNetwork().updateStressFor(this, applied);
            lastPushedStress = applied;
        } finally {
            pushingStress = false;
        }
    }

    @Override
    public float calculateStressApplied() {
        // Constant stress impact, applied only once the rotation reaches RPM_WARM.
        float impact = Math.abs(getSpeed()) >= RPM_WARM ? (float) ModConfiguration.COMMON.inductionHeaterStressImpact.get().doubleValue() : 0f;
        // Stores the per-RPM impact, which getCurrentDrawSu later multiplies by speed; below
        // RPM_WARM the impact is zero, so a slow shaft puts no load on the network.
        this.lastStressApplied = impact;
        return impact;
    }

    @Override
    public void onSpeedChanged(float oldSpeed) {
        super.onSpeedChanged(oldSpeed);
        // A speed change is pushed at once, whatever the epsilon says.
        pushStress(true);
    }

    public boolean isCoilItem(ItemStack stack) {
        // Any InductionCoilItem qualifies, whatever its wear.
        return stack.getItem() instanceof InductionCoilItem;
    }

    public boolean hasCoil() { return !coil.isEmpty(); }

    /**
     * Takes the given stack as the coil without copying and starts fractional wear from zero.
     */
    public void insertCoil(ItemStack stack) {
        coil = stack;
        coilWearAccumulator = 0f;
        setChanged();
        sendData();
    }

    /**
     * Returns the coil as it is, worn or not, and leaves the heater without one.
     */
    public ItemStack extractCoil() {
        ItemStack out = coil;
        coil = ItemStack.EMPTY;
        coilWearAccumulator = 0f;
        setChanged();
        sendData();
        return out;
    }

    /**
     * Server only; spills the coil at the block position and clears the field.
     */
    public void dropCoil() {
        if (level == null || level.isClientSide || coil.isEmpty()) return;
        Containers.dropItemStack(level, worldPosition.getX(), worldPosition.getY(), worldPosition.getZ(), coil);
        coil = ItemStack.EMPTY;
    }

    public BlazeBurnerBlock.HeatLevel getHeat() {
        // Reads the block state rather than recomputing from charge, so it shows the tier last
        // written by tick.
        return getBlockState().getValue(BlazeBurnerBlock.HEAT_LEVEL);
    }

    public float getChargePercent() {
        // Measured against the SEETHING ceiling: a charge of 0xA000 reads as 50%.
        return Mth.clamp(charge / CHARGE_SEETHING * 100f, 0f, 100f);
    }

    public float getCurrentDrawSu() {
        // For example, an impact of 8 at 128 RPM gives 1024.
        return lastStressApplied * Math.abs(getSpeed());
    }

    public float getCoilHealthPercent() {
        if (coil.isEmpty()) return 0f;
        // Fresh coils read 100 and a coil at 4799 wear reads just above 0.
        return 100f * (4800 - InductionCoilItem.getWear(coil)) / 4800f;
    }

    // Heat tier as a number: 0=NONE, 1=SMOULDERING, 2=KINDLED/FADING, 3=SEETHING.
    public int getHeatTierOrdinal() {
        return switch (getHeat()) {
            case SEETHING    -> 3;
            case FADING,
                 KINDLED     -> 2;
            case SMOULDERING -> 1;
            default          -> 0;
        };
    }

    // 0 without a coil; -1 when the current heat does not wear the coil.
    public float getCoilSecondsRemaining() {
        if (coil.isEmpty()) return 0f;
        // Unlike wearCoil, the lifetime here stays in seconds, so dividing by the wear scale gives
        // seconds directly; a half-worn coil with a 600-second lifetime at KINDLED lasts 300 /
        // 0.33, about 909 seconds.
        float rate = switch (getHeat()) { case SEETHING -> 1f; case FADING, KINDLED -> KINDLED_WEAR_FACTOR; default -> 0f; };
        if (rate <= 0f) return -1f;
        int lifetimeSec = Math.max(1, ModConfiguration.COMMON.inductionCoilLifetimeSeconds.get());
        float healthFrac = Math.max(0f, (4800 - InductionCoilItem.getWear(coil)) / 4800f);
        return (lifetimeSec * healthFrac) / rate;
    }

    // 0 when the plate is empty or done; -1 when food is present but the current heat
    // does not cook.
    public float getCookSecondsRemaining() {
        if (cookStack.isEmpty() || cooked) return 0f;
        float rate = switch (getHeat()) { case SEETHING -> COOK_RATE_SEETHING; case FADING, KINDLED -> COOK_RATE_KINDLED; case SMOULDERING -> COOK_RATE_WARM; default -> 0f; };
        if (rate <= 0f) return -1f;
        // Remaining progress is divided by the per-tick rate and by 20 ticks per second.
        float remainingTicks = effectiveCookTicks() - cookProgress;
        if (remainingTicks <= 0f) return 0f;
        return remainingTicks / rate / 20f;
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putFloat("HeatCharge", charge);
        // Cook fields are written only while food is present; read resets them when the key is
        // missing, so both sides agree on an empty plate.
        if (!coil.isEmpty()) tag.put("Coil", coil.save(registries));
        if (!cookStack.isEmpty()) {
            tag.put("CookStack", cookStack.save(registries));
            tag.putFloat("CookProgress", cookProgress);
            tag.putInt("CookTime", cookTime);
            tag.putBoolean("Cooked", cooked);
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        charge = tag.getFloat("HeatCharge");
        coil   = tag.contains("Coil") ? ItemStack.parseOptional(registries, tag.getCompound("Coil")) : ItemStack.EMPTY;
        // The key checks keep read symmetric with write, so a packet without food or coil clears
        // any stale client copy.
        if (tag.contains("CookStack")) {
            cookStack  = ItemStack.parseOptional(registries, tag.getCompound("CookStack"));
            cookProgress = tag.getFloat("CookProgress");
            cookTime   = tag.getInt("CookTime");
            cooked     = tag.getBoolean("Cooked");
        } else {
            cookStack  = ItemStack.EMPTY;
            cookProgress = 0f;
            cookTime   = 0;
            cooked     = false;
        }
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        // Create's own kinetic lines come first and the heater lines are appended below them.
        super.addToGoggleTooltip(tooltip, isPlayerSneaking);

        BlazeBurnerBlock.HeatLevel heat = getHeat();
        tooltip.add(Component.literal(" ").append(Component.translatable(
            "block.create_stats.induction_heater.goggle.title")
            .withStyle(ChatFormatting.GRAY)));

        ChatFormatting heatColor = switch (heat) {
            case SEETHING -> ChatFormatting.AQUA;
            case FADING, KINDLED -> ChatFormatting.GOLD;
            case SMOULDERING -> ChatFormatting.RED;
            default -> ChatFormatting.DARK_GRAY;
        };
        tooltip.add(Component.literal("    ").append(Component.translatable(
            "block.create_stats.induction_heater.goggle.heat." + heat.getSerializedName())
            .withStyle(heatColor)));

        float pct = getChargePercent();
        // The ten-cell bar rounds to the nearest tenth, so 47% fills 5 cells.
        int filled = Mth.clamp(Math.round(pct / 10f), 0, 10);
        StringBuilder bar = new StringBuilder();
        for (int i = 0; i < 10; i++) bar.append(i < filled ? '\u25A0' : '\u25A1');
        // Gold from 50% upward, the KINDLED ceiling, and aqua only at the full SEETHING ceiling.
        ChatFormatting barColor = pct >= 100f ? ChatFormatting.AQUA
                                : pct >= 50f  ? ChatFormatting.GOLD
                                :               ChatFormatting.RED;
        tooltip.add(Component.literal("    ")
            .append(Component.literal(bar.toString()).withStyle(barColor))
            .append(Component.literal(String.format(" %.0f%%", pct))
                .withStyle(ChatFormatting.GRAY)));

        if (hasCoil()) {
            // Coil health is shown only while sneaking; a missing coil is always reported.
            if (isPlayerSneaking) {
                tooltip.add(Component.literal("    ").append(Component.translatable(
                    "block.create_stats.induction_heater.goggle.coil",
                    String.format("%.0f%%", getCoilHealthPercent()))
                    .withStyle(ChatFormatting.LIGHT_PURPLE)));
            }
        } else {
            tooltip.add(Component.literal("    ").append(Component.translatable(
                "block.create_stats.induction_heater.goggle.no_coil")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC)));
        }

        // Cook status is shown whether or not the player is sneaking.
        if (hasCookStack()) {
            // Cooked food shows count and name; raw food also shows progress, in gold once the
            // heat is at least FADING.
            if (isCookDone()) {
                tooltip.add(Component.literal("    ").append(Component.translatable(
                    "block.create_stats.induction_heater.goggle.cook_done",
                    cookStack.getCount(), cookStack.getHoverName())
                    .withStyle(ChatFormatting.GREEN)));
            } else {
                tooltip.add(Component.literal("    ").append(Component.translatable(
                    "block.create_stats.induction_heater.goggle.cooking",
                    cookStack.getCount(), cookStack.getHoverName(), String.format("%.0f%%", getCookProgressPercent()))
                    .withStyle(heat.isAtLeast(BlazeBurnerBlock.HeatLevel.FADING) ? ChatFormatting.GOLD : ChatFormatting.DARK_GRAY)));
            }
        }

        if (!isPlayerSneaking) {
            tooltip.add(FeGoggle.more());
        }
        // Returning true makes the goggle overlay show these lines.
        return true;
    }
}
