/*
 * Reads whatever block sits at a position into one mutable Reading describing items, a belt, a
 * fluid tank or boiler, a cauldron, an FE source or a diesel/fuel source. scan resolves the
 * display name, then calls the readers in fixed order; each reader sets kind and its own fields
 * and returns true, and the first success ends the scan. Fields belonging to other kinds stay at
 * their defaults. Context carries the item-key function, the access face, any known diesel
 * structure mode and the display's facing, which the belt reader needs for its sign. A fresh
 * Reading is built on every call, so nothing is shared between scans.
 */
package com.alsator.blockentity.inventory;

import com.alsator.blockentity.BatteryControllerBE;
import com.alsator.blockentity.CapacitorBankBE;
import com.alsator.blockentity.PowerConnectorBE;
import com.alsator.blockentity.PowerDistributionUnitBE;
import com.alsator.blockentity.PowerMeterBE;
import com.alsator.compat.DieselCompat;
import com.alsator.compat.DieselCompatHelper;
import com.alsator.inventory.core.EnergyReadout;
import com.alsator.power.FeGridSolver;
import com.alsator.power.FeWireNetwork;
import com.alsator.power.IFeConsumer;
import com.alsator.util.InstrumentSourceHelper;
import com.alsator.util.InventoryLookupHelper;
import com.simibubi.create.content.fluids.tank.BoilerData;
import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import com.simibubi.create.content.kinetics.belt.transport.BeltInventory;
import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;
import com.simibubi.create.content.logistics.vault.ItemVaultBlockEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Nameable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Turns whatever the sheet is pointed at into one {@link Reading}.
 *
 * <p>Sources are tried in order: belt, diesel/oil source, energy, items, fluid, cauldron.
 * The first that can read the block wins.
 */
public final class InventoryScanner {

    private InventoryScanner() {
    }

    /**
     * NOTHING is only left for air; CANT_READ is set when a non-air block matched none of the
     * readers.
     */
    public enum Kind {
        /** Nothing attached. */
        NOTHING,
        /** Something attached, but nothing this sheet knows how to read it through. */
        CANT_READ,
        ITEMS,
        BELT,
        FLUID,
        CAULDRON,
        /** FE storage or power grid endpoint. */
        ENERGY,
        DIESEL
    }

    /** One item crossing a belt segment. */
    public record BeltEntry(int identity, String key, ItemStack sample, float position, int count) {
    }

    /**
     * Filled in place by exactly one reader per scan; readers may also touch the size or generic
     * fluid fields shared with other kinds.
     */
    public static final class Reading {
        public Kind kind = Kind.NOTHING;
        public BlockPos pos = BlockPos.ZERO;
        public Component name = Component.empty();

        // ---- geometry, when the source has any ----
        public int sizeA;
        /**
         * Vaults and tanks set both A and B to the width and C to the height; every other source
         * leaves all three at 0.
         */
        public int sizeB;
        public int sizeC;

        // ---- items, order preserved so a grid keeps its pattern ----
        public final List<ItemStack> slots = new ArrayList<>();
        /**
         * The handler's full slot count, kept even when slots stays empty because the inventory
         * has more than 54 slots.
         */
        public int slotCount;

        // ---- totals per item key ----
        public final Map<String, Long> counts = new LinkedHashMap<>();
        /**
         * One count-1 copy of the first stack seen per key, used by itemCapacity for the key's max
         * stack size.
         */
        public final Map<String, ItemStack> samples = new HashMap<>();
        /** Room left in each key's own partial stacks. */
        public final Map<String, Long> partialRoom = new HashMap<>();
        /**
         * Counted per empty slot regardless of that slot's own limit, which is reflected in
         * emptySlotLimit instead.
         */
        public int emptySlots;
        /** Smallest slot limit among the empty slots, capped at 64. */
        public int emptySlotLimit = 64;
        /**
         * Mean of each slot's count over its stack limit, empty slots counting 0, capped at 1.0;
         * one slot with 32 of 64 plus one empty slot gives 0.25.
         */
        public double fill;
        /** What is in the store, and what there is still room for. */
        public long totalItems;
        /**
         * Each empty slot adds min(slot limit, 64) and each occupied slot adds its remaining room
         * up to its stack limit.
         */
        public long freeItems;

        // ---- belt ----
        public final List<BeltEntry> belt = new ArrayList<>();
        /**
         * Set to the scanned segment's index plus 0.5, the midpoint between that index and the
         * next.
         */
        public float beltGate;
        public int beltIndex;
        public int beltLength;
        /**
         * True only for speed strictly above 0, so a stopped belt reads as not positive.
         */
        public boolean beltPositive;
        public float beltSpeed;
        /** Sign of the belt's chain direction along the display's clockwise axis. */
        public int beltGlassSign = 1;

        // ---- fluid / cauldron ----
        public FluidStack fluid = FluidStack.EMPTY;
        public long fluidAmount;
        /**
         * Summed over all tanks for generic handlers, the controller tank's capacity for boilers,
         * 1000 for cauldrons and the fuel capacity for diesel sources.
         */
        public long fluidCapacity;
        // ---- boiler ---- -1 when the source is not an active boiler.
        public int boilerLevel = -1;
        /**
         * Copied from the boiler only when it is active; otherwise engines and whistles stay 0.
         */
        public int engines;
        public int whistles;
        /**
         * Always 3 for every cauldron kind and 0 for everything else.
         */
        public int cauldronLevels;

        // ---- energy ----
        /** Whichever figures this source's shape has. */
        public EnergyReadout.Figures energy;
        /** True when the source was read as a power grid endpoint. */
        public boolean energyGrid;

        // ---- diesel/fuel source ----
        public long fuelAmount;
        /**
         * Never below fuelAmount, because readDiesel takes the larger of the two.
         */
        public long fuelCapacity;
        public float rpm;
        /** 0 ready, 1 running, 2 no valid fuel. */
        public int dieselState;
        /** The structure mode this reading was taken with. */
        public boolean dieselMulti;

        public boolean readable() {
            return kind != Kind.NOTHING && kind != Kind.CANT_READ;
        }

        /**
         * What the store could hold if this key owned all of it: what it already has, the
         * room in its partial stacks, plus whole new stacks in every empty slot.
         */
        public long itemCapacity(String key) {
            // For example, 100 of an item with 28 room in its partial stacks and 3 empty slots at
            // limit 64 gives 100 + 28 + 192 = 320; an item stacking to 16 would add 3 × 16
            // instead. A key with no sample falls back to 64 per empty slot, and Math.max keeps
            // the per-slot limit at least 1.
            ItemStack sample = samples.get(key);
            int limit = sample == null ? 64
                    : Math.max(1, Math.min(emptySlotLimit, sample.getMaxStackSize()));
            return counts.getOrDefault(key, 0L)
                    + partialRoom.getOrDefault(key, 0L)
                    + (long) emptySlots * limit;
        }
    }

    /**
     * The settings a scan needs that are not on the world.
     *
     * <p>{@code dieselMulti} is null when the structure mode is not known; the scan then
     * asks the block itself.
     */
    public record Context(ItemKeys keys, @Nullable Direction accessFace, @Nullable Boolean dieselMulti,
                          Direction displayFacing) {
        public @Nullable Direction accessFace() {
            return accessFace;
        }

        public @Nullable Boolean dieselMulti() {
            return dieselMulti;
        }
    }

    /**
     * Air returns at once with kind NOTHING and an empty name. A belt always returns its reading,
     * even when it carries no inventory, so a belt never falls through to the item reader.
     */
    public static Reading scan(Level level, BlockPos pos, Context ctx) {
        Reading r = new Reading();
        // An immutable copy, so the reading does not shift if the caller reuses a mutable
        // position.
        r.pos = pos.immutable();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return r;
        BlockEntity be = level.getBlockEntity(pos);
        // Resolved before any reader runs, so even a CANT_READ reading carries the block's name.
        r.name = nameOf(state, be);

        if (be instanceof BeltBlockEntity belt) {
            readBelt(level, belt, ctx, r);
            return r;
        }
        // An oil source is tried before the generic energy and item branches.
        if (be != null && DieselCompat.isAvailable() && DieselCompatHelper.isDieselSourceBlockEntity(be) && readDiesel(be, ctx, r)) {
            return r;
        }
        // Energy before the item branch, so an energy block is not read as its items.
        if (be != null && readEnergy(be, ctx, r)) {
            return r;
        }
        // Items need a block entity; the fluid reader below can still run with a null one because
        // it looks up the capability by position.
        if (be != null && readItems(level, pos, be, ctx, r)) {
            return r;
        }
        if (readFluid(level, pos, be, r)) {
            return r;
        }
        if (readCauldron(state, r)) {
            return r;
        }
        r.kind = Kind.CANT_READ;
        return r;
    }

    private static Component nameOf(BlockState state, @Nullable BlockEntity be) {
        // A custom name wins over the block's own name only when one is set and non-null.
        if (be instanceof Nameable nameable
                && nameable.hasCustomName() && nameable.getCustomName() != null) {
            return nameable.getCustomName();
        }
        return state.getBlock().getName();
    }

    /**
     * A vault is read through its controller, so pointing at any segment reports the whole vault.
     * Returns false only when no handler is found, letting scan go on to fluids and cauldrons.
     */
    private static boolean readItems(Level level, BlockPos pos, BlockEntity be, Context ctx, Reading r) {
        IItemHandler handler;
        if (be instanceof ItemVaultBlockEntity vault) {
            ItemVaultBlockEntity controller = vault.getControllerBE() != null ? vault.getControllerBE() : vault;
            // Queried at the controller's position with a null side.
            handler = level.getCapability(Capabilities.ItemHandler.BLOCK, controller.getBlockPos(), null);
            r.sizeA = controller.getWidth();
            r.sizeB = controller.getWidth();
            r.sizeC = controller.getHeight();
        } else {
            handler = InventoryLookupHelper.resolveItemHandler(level, pos, be, ctx.accessFace());
        }
        if (handler == null) {
            return false;
        }
        int slots = handler.getSlots();
        r.kind = Kind.ITEMS;
        r.slotCount = slots;

        double fillSum = 0;
        long items = 0;
        long room = 0;
        int emptyLimit = Integer.MAX_VALUE;
        for (int s = 0; s < slots; s++) {
            ItemStack st = handler.getStackInSlot(s);
            // The slot's own limit caps how much a stack in it can hold.
            int limit = Math.max(1, handler.getSlotLimit(s));
            // Per-slot copies are kept only for inventories of up to 54 slots; larger ones are
            // still counted but leave slots empty.
            if (slots <= 54) {
                r.slots.add(st.isEmpty() ? ItemStack.EMPTY : st.copy());
            }
            if (st.isEmpty()) {
                r.emptySlots++;
                emptyLimit = Math.min(emptyLimit, limit);
                // An empty slot's room is capped at 64 even when its slot limit is higher,
                // matching the cap on emptySlotLimit.
                room += Math.min(limit, 64);
                continue;
            }
            String key = ctx.keys().key(st, level.registryAccess());
            // The lower of the slot limit and the item's max stack; a 64-limit slot holding an
            // item that stacks to 16 gets 16, so 10 in it leaves 6 room.
            int stackLimit = Math.max(1, Math.min(limit, st.getMaxStackSize()));
            r.counts.merge(key, (long) st.getCount(), Long::sum);
            r.samples.putIfAbsent(key, st.copyWithCount(1));
            // Math.max stops a stack above its limit from producing negative room.
            long left = Math.max(0, stackLimit - st.getCount());
            r.partialRoom.merge(key, left, Long::sum);
            room += left;
            items += st.getCount();
            fillSum += (double) st.getCount() / stackLimit;
        }
        // With no empty slots the limit stays at Integer.MAX_VALUE and is reported as 64.
        r.emptySlotLimit = emptyLimit == Integer.MAX_VALUE ? 64 : Math.min(64, emptyLimit);
        // A handler with zero slots gets fill 0 rather than dividing by zero.
        r.fill = slots > 0 ? Math.min(1.0, fillSum / slots) : 0;
        r.totalItems = items;
        r.freeItems = room;
        return true;
    }

    /**
     * Always marks the reading as BELT; the item lists stay empty when the controller has no
     * inventory.
     */
    private static void readBelt(Level level, BeltBlockEntity segment, Context ctx, Reading r) {
        r.kind = Kind.BELT;
        // Length, speed and the carried items live on the belt's controller segment.
        BeltBlockEntity controller = segment.getControllerBE() != null ? segment.getControllerBE() : segment;
        // Index and gate come from the segment looked at, while length and speed come from the
        // controller.
        r.beltIndex = segment.index;
        r.beltLength = controller.beltLength;
        r.beltGate = segment.index + 0.5f;
        r.beltSpeed = controller.getDirectionAwareBeltMovementSpeed();
        r.beltPositive = r.beltSpeed > 0.0f;
        // Measured against the horizontal axis of the display, so Y does not count.
        Vec3i chain = segment.getBeltChainDirection();
        Direction beam = ctx.displayFacing().getClockWise();
        // The dot product of the chain direction with the display's clockwise direction, ignoring
        // Y: facing north gives east (step X +1), so a chain pointing west gives −1 and sign −1. A
        // perpendicular chain gives 0 and keeps sign 1.
        r.beltGlassSign = chain.getX() * beam.getStepX() + chain.getZ() * beam.getStepZ() < 0 ? -1 : 1;
        BeltInventory inventory = controller.getInventory();
        if (inventory == null) {
            return;
        }
        long items = 0;
        for (TransportedItemStack in : inventory.getTransportedItems()) {
            if (in.stack.isEmpty()) {
                continue;
            }
            String key = ctx.keys().key(in.stack, level.registryAccess());
            // System.identityHashCode tags each carried stack object, so the same object yields
            // the same identity across scans while it lives.
            r.belt.add(new BeltEntry(System.identityHashCode(in), key, in.stack.copyWithCount(1),
                    in.beltPosition, in.stack.getCount()));
            r.counts.merge(key, (long) in.stack.getCount(), Long::sum);
            r.samples.putIfAbsent(key, in.stack.copyWithCount(1));
            items += in.stack.getCount();
        }
        // Belts set only totals; fill, freeItems and the slot fields stay at their defaults.
        r.totalItems = items;
    }

    private static boolean readFluid(Level level, BlockPos pos, @Nullable BlockEntity be, Reading r) {
        // An active boiler is read before the generic tank branch, with its heat level
        // clamped to what the tank size and water supply allow.
        if (be instanceof FluidTankBlockEntity boilerBe) {
            // The sizes are set for any tank, even when the boiler is inactive and the generic
            // capability branch then reads it.
            FluidTankBlockEntity controller = boilerBe.getControllerBE() != null ? boilerBe.getControllerBE() : boilerBe;
            r.sizeA = controller.getWidth();
            r.sizeB = controller.getWidth();
            r.sizeC = controller.getHeight();
            BoilerData boiler = controller.boiler;
            if (boiler != null && boiler.isActive()) {
                int boilerSize = controller.getTotalTankSize();
                int rawHeat = Math.min(boiler.activeHeat, boiler.getMaxHeatLevelForWaterSupply());
                // Heat is the least of active heat, the water-supply limit and the size limit,
                // then clamped to 0–18; heat 10 with a water limit of 8 and a size limit of 12
                // gives 8.
                r.boilerLevel = Math.max(0, Math.min(18,
                        Math.min(rawHeat, boiler.getMaxHeatLevelForBoilerSize(boilerSize))));
                r.engines = boiler.attachedEngines;
                r.whistles = boiler.attachedWhistles;

                FluidStack held = controller.getTankInventory().getFluid();
                r.kind = Kind.FLUID;
                r.fluid = held.copy();
                r.fluidAmount = held.getAmount();
                r.fluidCapacity = controller.getTankInventory().getCapacity();
                return true;
            }
        }
        // Asked with a null side at the block's position, which also covers blocks with no block
        // entity.
        IFluidHandler handler = level.getCapability(Capabilities.FluidHandler.BLOCK, pos, null);
        // A handler with no tanks counts as unreadable, so scan goes on to the cauldron check.
        if (handler == null || handler.getTanks() <= 0) {
            return false;
        }
        FluidStack shown = FluidStack.EMPTY;
        long amount = 0;
        long cap = 0;
        // Capacity sums every tank, empty ones included, but amount counts only tanks matching the
        // first non-empty fluid and its components. Tanks holding water 500, lava 200 and water
        // 300, each of 1000, show water with amount 800 of 3000.
        for (int t = 0; t < handler.getTanks(); t++) {
            FluidStack in = handler.getFluidInTank(t);
            cap += Math.max(0, handler.getTankCapacity(t));
            if (in.isEmpty()) {
                continue;
            }
            if (shown.isEmpty()) {
                shown = in.copy();
            }
            if (FluidStack.isSameFluidSameComponents(shown, in)) {
                amount += in.getAmount();
            }
        }
        // Also reached when every tank is empty, giving FLUID with an empty stack and amount 0.
        r.kind = Kind.FLUID;
        r.fluid = shown;
        r.fluidAmount = amount;
        r.fluidCapacity = cap;
        return true;
    }

    private static boolean readCauldron(BlockState state, Reading r) {
        if (state.is(Blocks.LAVA_CAULDRON)) {
            r.kind = Kind.CAULDRON;
            r.fluid = new FluidStack(Fluids.LAVA, 1000);
            r.fluidAmount = 1000;
            r.fluidCapacity = 1000;
            r.cauldronLevels = 3;
            return true;
        }
        if (state.is(Blocks.WATER_CAULDRON)) {
            // Each level is a third of 1000 with integer division: level 2 gives 666 and level 3
            // gives 1000.
            int level = (Integer) state.getValue((Property) LayeredCauldronBlock.LEVEL);
            r.kind = Kind.CAULDRON;
            r.fluid = new FluidStack(Fluids.WATER, 1000);
            r.fluidAmount = level * 1000L / 3L;
            r.fluidCapacity = 1000;
            r.cauldronLevels = 3;
            return true;
        }
        if (state.is(Blocks.CAULDRON) || state.is(Blocks.POWDER_SNOW_CAULDRON)) {
            r.kind = Kind.CAULDRON;
            r.fluid = FluidStack.EMPTY;
            // Powder snow reports a level-based amount while fluid stays EMPTY; a plain cauldron
            // reports 0.
            r.fluidAmount = state.is(Blocks.POWDER_SNOW_CAULDRON)
                    ? ((Integer) state.getValue((Property) LayeredCauldronBlock.LEVEL)) * 1000L / 3L : 0;
            r.fluidCapacity = 1000;
            r.cauldronLevels = 3;
            return true;
        }
        return false;
    }

    /** FE sources: energy storage or a power grid endpoint, shaped by the block type. */
    private static boolean readEnergy(BlockEntity be, Context ctx, Reading r) {
        // Any runtime exception from the helper counts as unreadable, so scan moves on to the item
        // reader.
        InstrumentSourceHelper.SourceReadout readout;
        try {
            readout = InstrumentSourceHelper.readSource(be, ctx.accessFace());
        } catch (RuntimeException ignored) {
            return false;
        }
        InstrumentSourceHelper.SourceKind kind = readout.sourceKind();
        // Only storage or grid readouts qualify; any other source kind is left for the later
        // readers.
        if (kind != InstrumentSourceHelper.SourceKind.ENERGY_STORAGE
                && kind != InstrumentSourceHelper.SourceKind.POWER_GRID) {
            return false;
        }
        if (readout.metrics().isEmpty()) {
            return false;
        }
        // Metrics are re-keyed by metric id; if two samples share an id, the later one in
        // iteration order wins.
        Map<String, Float> m = new HashMap<>();
        for (InstrumentSourceHelper.MetricSample s : readout.metrics().values()) {
            m.put(s.metricId(), s.value());
        }
        EnergyReadout.Shape shape;
        EnergyReadout.Reserve reserve = EnergyReadout.Reserve.NONE;
        EnergyReadout.Outlook outlook = EnergyReadout.Outlook.UNMANAGED;
        // The shape follows the block entity type, and the first matching instanceof wins. The
        // reserve and outlook are filled only where that type exposes them, otherwise they stay
        // NONE and UNMANAGED.
        if (be instanceof PowerConnectorBE connector) {
            shape = EnergyReadout.Shape.CONNECTOR;
            FeWireNetwork n = connector.network();
            if (n != null) {
                FeGridSolver.Result last = n.lastResult();
                reserve = new EnergyReadout.Reserve(
                        last.reserveCapacity() > 0, last.reserve(), last.reserveCapacity(),
                        last.charged(), last.discharged());
                // Managed status is checked against the current game time and needs the block
                // entity to have a level.
                if (be.getLevel() != null && n.isPduManaged(be.getLevel().getGameTime())) {
                    outlook = EnergyReadout.Outlook.managed(-1, -1);
                }
            }
        } else if (be instanceof PowerDistributionUnitBE board) {
            shape = EnergyReadout.Shape.BOARD;
            if (board.reserveTankCount() > 0) {
                reserve = new EnergyReadout.Reserve(true,
                        board.reserveStored(), board.reserveCapacity(), 0L, 0L);
            }
            outlook = EnergyReadout.Outlook.managed(board.linkedShortInTicks(), -1);
        } else if (be instanceof BatteryControllerBE controller) {
            shape = EnergyReadout.Shape.CONTROLLER;
            outlook = EnergyReadout.Outlook.ofForecast(controller.outlook());
        } else if (be instanceof PowerMeterBE) {
            shape = EnergyReadout.Shape.METER;
        } else if (be instanceof CapacitorBankBE bank) {
            shape = EnergyReadout.Shape.BANK;
            if (bank.isManaged()) {
                outlook = EnergyReadout.Outlook.managed(-1, bank.managedFullInTicks());
            }
        } else if (be instanceof IFeConsumer) {
            shape = EnergyReadout.Shape.DEVICE;
        } else {
            // Any other storage or grid block entity is read with the BANK shape.
            shape = EnergyReadout.Shape.BANK;
        }

        EnergyReadout.Figures figures = EnergyReadout.read(shape, m, reserve, outlook);
        // If the shape yields neither stored energy nor flows, the block is left to the item
        // reader.
        if (!figures.hasStored() && !figures.hasFlows()) {
            return false;
        }
        r.kind = Kind.ENERGY;
        r.energy = figures;
        // Distinguishes grid endpoints from plain storage for the same ENERGY kind.
        r.energyGrid = kind == InstrumentSourceHelper.SourceKind.POWER_GRID;
        return true;
    }

    /**
     * A known mode from Context is used as-is; the block is only asked when it is null. Returns
     * false on an exception, a null readout or no metrics, so scan continues with energy.
     */
    private static boolean readDiesel(BlockEntity be, Context ctx, Reading r) {
        // Without a known structure mode, ask the block itself.
        boolean multi = ctx.dieselMulti() != null ? ctx.dieselMulti()
                : DieselCompatHelper.isMultiStructureMode(null, be);
        InstrumentSourceHelper.SourceReadout readout;
        try {
            readout = DieselCompatHelper.readSource(be, ctx.accessFace(), multi);
        } catch (RuntimeException ignored) {
            return false;
        }
        if (readout == null || readout.metrics().isEmpty()) {
            return false;
        }
        Map<String, InstrumentSourceHelper.MetricSample> m = readout.metrics();
        // Each figure takes the first id present among its alternatives, so a source reporting
        // only "oil_remaining_mb" of 1500 gives amount 1500.
        float amount = value(m, "fuel_amount", "fluid_amount", "oil_remaining_mb");
        // With no capacity metric the capacity equals the amount, so the tank reads as full.
        float capacity = Math.max(amount, value(m, "fuel_capacity", "fluid_capacity", "tank_capacity"));
        // The absolute value, so a reverse spin still counts towards running.
        float rpm = Math.abs(value(m, "rpm", "generated_speed", "generated_rpm"));
        boolean running = value(m, "running", "burner_lit") > 0.5f || rpm > 0.01f;
        // An explicit validity metric decides when present; otherwise any fuel above zero counts
        // as valid.
        boolean valid = m.containsKey("valid_fuel") || m.containsKey("pumpjack_valid")
                ? value(m, "valid_fuel", "pumpjack_valid") > 0.5f
                : amount > 0;

        r.kind = Kind.DIESEL;
        // Math.round turns the float figures into whole amounts.
        r.fuelAmount = Math.round(amount);
        r.fuelCapacity = Math.round(capacity);
        r.rpm = rpm;
        // Invalid fuel takes priority over running: a running source without valid fuel reports 2.
        r.dieselState = !valid ? 2 : running ? 1 : 0;
        r.dieselMulti = multi;
        // Mirror the fuel figures into the generic fluid fields.
        r.fluid = FluidStack.EMPTY;
        // The generic fluid fields mirror the fuel figures, with an empty fluid stack.
        r.fluidAmount = r.fuelAmount;
        r.fluidCapacity = r.fuelCapacity;
        return true;
    }

    /** The value of the first metric id present, or 0. */
    private static float value(Map<String, InstrumentSourceHelper.MetricSample> m, String... ids) {
        // The ids are tried in the given order, so earlier ids take priority over later ones.
        for (String id : ids) {
            InstrumentSourceHelper.MetricSample s = m.get(id);
            if (s != null) {
                return s.value();
            }
        }
        return 0;
    }
}
