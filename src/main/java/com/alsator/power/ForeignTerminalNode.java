/*
 * Bridges this mod's FE wire grid to energy connectors from other mods. Static checks decide
 * whether a block entity counts as a foreign connector, by block tag or by class-name prefix, and
 * cache the answer per class. at() then builds a grid member around the block's energy capability.
 * anchorOf finds where a wire attaches through a reflective lookup that is also cached per class.
 * Every storage handed to the grid is wrapped so that it forwards transfers but reports no stored
 * energy, and the node keeps no buffer of its own.
 */
package com.alsator.power;

import com.alsator.blockentity.PowerConnectorBE;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

/**
 * Grid member standing in for one foreign connector; it is built only through at(), which runs the
 * checks first.
 */
public final class ForeignTerminalNode implements FeGridMember {

    //Foreign wire endpoints are recognised by block tag or by class-name prefix.
    //Our own FeWireTerminal and FeStudPanel are never treated as bridge targets
    public static final TagKey<Block> FOREIGN_CONNECTORS =
            TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("create_stats", "foreign_wire_connectors"));

    //Class-name prefixes matched against a block entity's class, superclasses and interfaces
    private static final String[] CONNECTOR_CLASSES = {
            "com.mrh0.createaddition.blocks.connector.",
            "com.mrh0.createaddition.energy.IWireNode",
            "org.antarcticgardens.cna.content.electricity.connector."
    };

    /**
     * Caches the result of the prefix scan per class name, so the walk over superclasses and
     * interfaces in matches runs once for each block entity class.
     */
    private static final Map<String, Boolean> RECOGNISED = new ConcurrentHashMap<>();

    //Per-class anchor method, cached; NO_ANCHOR marks classes without one so the miss is cached too
    private static final Map<Class<?>, Method> ANCHOR_METHODS = new ConcurrentHashMap<>();
    private static final Method NO_ANCHOR;
    static {
        // A handle to the empty noAnchor method marks a miss, because a ConcurrentHashMap cannot
        // store null values.
        Method none = null;
        try {
            none = ForeignTerminalNode.class.getDeclaredMethod("noAnchor");
        } catch (NoSuchMethodException ignored) {
        }
        NO_ANCHOR = none;
    }

    private final Level level;
    private final BlockPos pos;
    private final BlockEntity foreign;
    /**
     * Wrapped storage handed to the grid, chosen once by mouthFor; foreign is kept only for the
     * isGone check.
     */
    private final IEnergyStorage mouth;
    private final int rate;
    private int lastFlow;

    private ForeignTerminalNode(Level level, BlockPos pos, BlockEntity foreign, IEnergyStorage external, int rate) {
        this.level = level;
        this.pos = pos;
        this.foreign = foreign;
        this.mouth = mouthFor(foreign, external);
        this.rate = rate;
    }

    public static boolean isBridgeTarget(@Nullable BlockGetter level, @Nullable BlockPos pos) {
        if (level == null || pos == null) {
            return false;
        }
        BlockEntity be = level.getBlockEntity(pos);
        // Our own terminal and stud panel are excluded before any tag or class test, so they never
        // count as bridge targets.
        if (be == null || be instanceof FeWireTerminal || be instanceof FeStudPanel) {
            return false;
        }
        // The tag result is not cached, and a tagged block is accepted even when its class matches
        // no prefix.
        if (level.getBlockState(pos).is(FOREIGN_CONNECTORS)) {
            return true;
        }
        Class<?> type = be.getClass();
        return RECOGNISED.computeIfAbsent(type.getName(), name -> matches(type));
    }

    /**
     * Returns null unless the position is loaded, is a bridge target and exposes an energy
     * capability. A null tier falls back to COPPER, and the rate is baseTransferRate times the
     * tier multiplier. The position is made immutable because it becomes the node key.
     */
    @Nullable
    public static ForeignTerminalNode at(@Nullable Level level, BlockPos pos, WireTier tier) {
        if (level == null || !level.isLoaded(pos) || !isBridgeTarget(level, pos)) {
            return null;
        }
        BlockEntity be = level.getBlockEntity(pos);
        if (be == null) {
            return null;
        }
        IEnergyStorage foreign = handlerAt(level, pos);
        if (foreign == null) {
            return null;
        }
        WireTier t = tier == null ? WireTier.COPPER : tier;
        return new ForeignTerminalNode(level, pos.immutable(), be, foreign,
                PowerConnectorBE.baseTransferRate() * t.multiplier());
    }

    //Unsided capability first, then the first side that exposes one
    @Nullable
    private static IEnergyStorage handlerAt(Level level, BlockPos pos) {
        IEnergyStorage block = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, null);
        if (block != null) {
            return block;
        }
        // Sides are tried in Direction enum order, so without an unsided capability the first of
        // DOWN, UP, NORTH, SOUTH, WEST and EAST to answer wins.
        for (Direction side : Direction.values()) {
            IEnergyStorage sided = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, side);
            if (sided != null) {
                return sided;
            }
        }
        return null;
    }

    /**
     * Returns an attachment point within the block. It falls back to the centre for a null level,
     * a missing block entity, a class with no anchor method, a result that is not a Vec3, or any
     * reflective or runtime failure.
     */
    public static Vec3 anchorOf(@Nullable BlockGetter level, BlockPos pos) {
        Vec3 center = new Vec3(0.5, 0.5, 0.5);
        if (level == null) {
            return center;
        }
        BlockEntity be = level.getBlockEntity(pos);
        if (be == null) {
            return center;
        }
        Method method = ANCHOR_METHODS.computeIfAbsent(be.getClass(), ForeignTerminalNode::findAnchor);
        if (method == NO_ANCHOR) {
            return center;
        }
        try {
            //getNodeOffset(int) is relative to the block centre, getConnectionPoint() is absolute within the block
            Object raw = method.getParameterCount() == 1
                    ? method.invoke(be, 0)
                    : method.invoke(be);
            if (raw instanceof Vec3 offset) {
                // Example: getNodeOffset(0) returning (0, 0.3, 0) gives (0.5, 0.8, 0.5), while a
                // getConnectionPoint result is returned unchanged. Only node index 0 is ever
                // requested.
                return method.getParameterCount() == 1 ? center.add(offset) : offset;
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        return center;
    }

    /**
     * getNodeOffset(int) wins when a class has both methods; getMethod finds only public methods,
     * inherited ones included.
     */
    private static Method findAnchor(Class<?> type) {
        try {
            return type.getMethod("getNodeOffset", int.class);
        } catch (NoSuchMethodException ignored) {
        }
        try {
            return type.getMethod("getConnectionPoint");
        } catch (NoSuchMethodException ignored) {
        }
        return NO_ANCHOR;
    }

    /**
     * Never called; it only gives NO_ANCHOR a distinct Method to point at.
     */
    private static void noAnchor() {
    }

    private static boolean matches(Class<?> type) {
        // Walks up to but excluding Object, testing each class and its directly declared
        // interfaces; interfaces inherited by those interfaces are not checked.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            if (matchesName(c.getName())) {
                return true;
            }
            for (Class<?> i : c.getInterfaces()) {
                if (matchesName(i.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean matchesName(String name) {
        for (String p : CONNECTOR_CLASSES) {
            if (name.startsWith(p)) {
                return true;
            }
        }
        return false;
    }

    //Wraps the storage of a bridge target; anything else passes through untouched
    public static IEnergyStorage asMouth(@Nullable Level level, BlockPos pos, IEnergyStorage storage) {
        // A null storage, or a position that is not a bridge target, is returned unchanged and
        // unwrapped.
        if (storage == null || !isBridgeTarget(level, pos)) {
            return storage;
        }
        return mouthFor(level == null ? null : level.getBlockEntity(pos), storage);
    }

    public static IEnergyStorage mouth(IEnergyStorage storage) {
        return new Mouth(storage);
    }

    //New Age network storages get their own mouth, everything else the plain pass-through
    private static IEnergyStorage mouthFor(@Nullable BlockEntity entity, IEnergyStorage storage) {
        if (NewAgeFeed.isNetworkMouth(entity, storage)) {
            return NewAgeFeed.mouth(entity, storage);
        }
        return new Mouth(storage);
    }

    public BlockPos pos() {
        return pos;
    }

    @Override
    public int lastFlow() {
        return lastFlow;
    }

    @Override
    public long nodeKey() {
        return pos.asLong();
    }

    /**
     * The node buffers nothing: stored energy and capacity are always zero and setStoredEnergy
     * discards its value, so energy only moves through attachedStorage.
     */
    @Override
    public int storedEnergy() {
        return 0;
    }

    @Override
    public void setStoredEnergy(int value) {
    }

    @Override
    public int bufferCapacity() {
        return 0;
    }

    @Override
    public int transferRate() {
        return rate;
    }

    @Override
    public IEnergyStorage attachedStorage() {
        return mouth;
    }

    @Override
    public boolean isGone(Level current) {
        // Gone once the foreign block entity is removed, or when it or this node belongs to a
        // level other than the one passed in.
        return foreign.isRemoved() || foreign.getLevel() != current || level != current;
    }

    @Override
    public void setLastFlow(int value) {
        lastFlow = value;
    }

    @Override
    public void invalidateNetwork() {
    }

    //Forwards transfers to the wrapped storage but always reports an empty, zero-capacity buffer
    record Mouth(IEnergyStorage handler) implements IEnergyStorage {
        /**
         * Transfers, including simulated ones, and the canExtract and canReceive flags go straight
         * to the wrapped handler.
         */
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            return handler.receiveEnergy(maxReceive, simulate);
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            return handler.extractEnergy(maxExtract, simulate);
        }

        /**
         * Stored and maximum energy read as zero whatever the wrapped handler holds, so any reader
         * of these values sees an empty storage.
         */
        @Override
        public int getEnergyStored() {
            return 0;
        }

        @Override
        public int getMaxEnergyStored() {
            return 0;
        }

        @Override
        public boolean canExtract() {
            return handler.canExtract();
        }

        @Override
        public boolean canReceive() {
            return handler.canReceive();
        }
    }
}
