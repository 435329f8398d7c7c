/*
 * Holds a card's selection state: a machine block id, a box picked by two corners together with
 * the dimension it was started in, and an idle timeout, all saved to and restored from a
 * CompoundTag. The overloads that take a preview position use it in place of the stored second
 * corner. That lets the min and max corners, block count, size label and AABB be worked out while
 * the second corner is still being chosen. The idle timeout is kept within 3 to 600 seconds by the
 * setters and by load.
 */
package com.alsator.factorylogic;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

public class MachineSelectionCardData {
    /**
     * 4096 equals 16x16x16. This class never reads it: callers pass the limit to isAreaTooLarge
     * themselves.
     */
    public static final int MAX_AREA_BLOCKS = 4096;
    public static final int DEFAULT_IDLE_TIMEOUT_SECONDS = 10;

    private static final int MIN_IDLE_TIMEOUT_SECONDS = 3;
    private static final int MAX_IDLE_TIMEOUT_SECONDS = 600;

    @Nullable
    private ResourceLocation machineBlockId;
    @Nullable
    private ResourceLocation dimensionId;
    @Nullable
    private BlockPos firstCorner;
    @Nullable
    private BlockPos secondCorner;
    /**
     * The default of 10 already lies inside the 3 to 600 clamp range, so it is assigned without
     * clamping.
     */
    private int idleTimeoutSeconds = DEFAULT_IDLE_TIMEOUT_SECONDS;

    @Nullable
    public ResourceLocation getMachineBlockId() {
        return machineBlockId;
    }

    public void setMachineBlockId(@Nullable ResourceLocation machineBlockId) {
        this.machineBlockId = machineBlockId;
    }

    @Nullable
    public ResourceLocation getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(@Nullable ResourceLocation dimensionId) {
        this.dimensionId = dimensionId;
    }

    @Nullable
    public BlockPos getFirstCorner() {
        return firstCorner;
    }

    public void setFirstCorner(@Nullable BlockPos firstCorner) {
        this.firstCorner = firstCorner;
    }

    /**
     * Starts a fresh selection. Clearing the second corner stops a corner left from an earlier
     * selection being paired with the new first corner, and the dimension records where this
     * selection began.
     */
    public void startAreaSelection(BlockPos firstCorner, @Nullable ResourceLocation dimensionId) {
        this.firstCorner = firstCorner;
        this.secondCorner = null;
        this.dimensionId = dimensionId;
    }

    @Nullable
    public BlockPos getSecondCorner() {
        return secondCorner;
    }

    public void setSecondCorner(@Nullable BlockPos secondCorner) {
        this.secondCorner = secondCorner;
    }

    public int getIdleTimeoutSeconds() {
        return idleTimeoutSeconds;
    }

    public void setIdleTimeoutSeconds(int idleTimeoutSeconds) {
        // Every value is clamped, for example 1 becomes 3 and 1000 becomes 600.
        this.idleTimeoutSeconds = clampTimeout(idleTimeoutSeconds);
    }

    public void adjustIdleTimeoutSeconds(int amount) {
        // Goes through the setter so the new total is clamped, for example 5 adjusted by -10 ends
        // at 3.
        setIdleTimeoutSeconds(this.idleTimeoutSeconds + amount);
    }

    public boolean hasMachineType() {
        return this.machineBlockId != null;
    }

    /**
     * Looks only at stored corners, so a preview position never counts as a finished area.
     */
    public boolean hasArea() {
        return this.firstCorner != null && this.secondCorner != null;
    }

    public boolean isComplete() {
        return hasMachineType() && hasArea();
    }

    /**
     * Reports a mismatch only when a selection has started and its dimension is recorded. A null
     * currentDimension then counts as a mismatch, while a selection with no recorded dimension
     * never does.
     */
    public boolean hasDimensionMismatch(@Nullable ResourceLocation currentDimension) {
        return this.firstCorner != null
                && this.dimensionId != null
                && !this.dimensionId.equals(currentDimension);
    }

    public void clearArea() {
        this.firstCorner = null;
        this.secondCorner = null;
        this.dimensionId = null;
    }

    /**
     * Unlike clearArea, this also resets the idle timeout to its default.
     */
    public void clearAll() {
        this.machineBlockId = null;
        clearArea();
        this.idleTimeoutSeconds = DEFAULT_IDLE_TIMEOUT_SECONDS;
    }

    @Nullable
    public BlockPos getMinCorner() {
        return getMinCorner(null);
    }

    @Nullable
    public BlockPos getMinCorner(@Nullable BlockPos preview) {
        BlockPos secondCorner = resolveSecondCorner(preview);
        if (this.firstCorner == null || secondCorner == null) {
            return null;
        }

        return new BlockPos(
                Math.min(this.firstCorner.getX(), secondCorner.getX()),
                Math.min(this.firstCorner.getY(), secondCorner.getY()),
                Math.min(this.firstCorner.getZ(), secondCorner.getZ())
        );
    }

    @Nullable
    public BlockPos getMaxCorner() {
        return getMaxCorner(null);
    }

    @Nullable
    public BlockPos getMaxCorner(@Nullable BlockPos preview) {
        BlockPos secondCorner = resolveSecondCorner(preview);
        if (this.firstCorner == null || secondCorner == null) {
            return null;
        }

        return new BlockPos(
                Math.max(this.firstCorner.getX(), secondCorner.getX()),
                Math.max(this.firstCorner.getY(), secondCorner.getY()),
                Math.max(this.firstCorner.getZ(), secondCorner.getZ())
        );
    }

    public int getAreaBlockCount() {
        return getAreaBlockCount(null);
    }

    /**
     * Sizes are inclusive, hence the +1: (1,64,-2) to (5,70,3) gives 5x7x6 = 210. The math is done
     * in long so a huge span cannot overflow, and the result is capped at Integer.MAX_VALUE. An
     * unset area gives 0.
     */
    public int getAreaBlockCount(@Nullable BlockPos preview) {
        BlockPos minCorner = getMinCorner(preview);
        BlockPos maxCorner = getMaxCorner(preview);
        if (minCorner == null || maxCorner == null) {
            return 0;
        }

        long width = maxCorner.getX() - minCorner.getX() + 1L;
        long height = maxCorner.getY() - minCorner.getY() + 1L;
        long depth = maxCorner.getZ() - minCorner.getZ() + 1L;
        long volume = width * height * depth;
        if (volume > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) volume;
    }

    public String getAreaSizeLabel() {
        return getAreaSizeLabel(null);
    }

    /**
     * Returns "Unset" when either corner cannot be resolved. Otherwise it returns inclusive width
     * x height x depth, for example "5x7x6".
     */
    public String getAreaSizeLabel(@Nullable BlockPos preview) {
        BlockPos minCorner = getMinCorner(preview);
        BlockPos maxCorner = getMaxCorner(preview);
        if (minCorner == null || maxCorner == null) {
            return "Unset";
        }

        int width = maxCorner.getX() - minCorner.getX() + 1;
        int height = maxCorner.getY() - minCorner.getY() + 1;
        int depth = maxCorner.getZ() - minCorner.getZ() + 1;
        return width + "x" + height + "x" + depth;
    }

    public boolean isAreaTooLarge(int maxAreaBlocks) {
        return isAreaTooLarge(maxAreaBlocks, null);
    }

    public boolean isAreaTooLarge(int maxAreaBlocks, @Nullable BlockPos preview) {
        // The comparison is strict, so an area of exactly maxAreaBlocks is allowed. An unset area
        // counts as 0 and passes any limit that is not negative.
        return getAreaBlockCount(preview) > maxAreaBlocks;
    }

    @Nullable
    public AABB getSelectionBounds() {
        return getSelectionBounds(null);
    }

    @Nullable
    public AABB getSelectionBounds(@Nullable BlockPos preview) {
        BlockPos minCorner = getMinCorner(preview);
        BlockPos maxCorner = getMaxCorner(preview);
        if (minCorner == null || maxCorner == null) {
            return null;
        }

        // The maximum is raised by 1.0 on each axis so the box covers the whole far block: a max x
        // of 5 becomes 6.0.
        return new AABB(
                minCorner.getX(),
                minCorner.getY(),
                minCorner.getZ(),
                maxCorner.getX() + 1.0D,
                maxCorner.getY() + 1.0D,
                maxCorner.getZ() + 1.0D
        );
    }

    /**
     * Optional fields are written only when set, so the contains checks in load restore them as
     * null. The timeout is always written, and corners are packed with BlockPos.asLong.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        if (this.machineBlockId != null) {
            tag.putString("MachineBlockId", this.machineBlockId.toString());
        }
        if (this.dimensionId != null) {
            tag.putString("DimensionId", this.dimensionId.toString());
        }
        if (this.firstCorner != null) {
            tag.putLong("FirstCorner", this.firstCorner.asLong());
        }
        if (this.secondCorner != null) {
            tag.putLong("SecondCorner", this.secondCorner.asLong());
        }
        tag.putInt("IdleTimeoutSeconds", this.idleTimeoutSeconds);
        return tag;
    }

    public static MachineSelectionCardData load(CompoundTag tag) {
        MachineSelectionCardData data = new MachineSelectionCardData();
        if (tag.contains("MachineBlockId")) {
            // tryParse gives null for a malformed id, so a bad stored string leaves the machine
            // type unset.
            data.machineBlockId = ResourceLocation.tryParse(tag.getString("MachineBlockId"));
        }
        if (tag.contains("DimensionId")) {
            data.dimensionId = ResourceLocation.tryParse(tag.getString("DimensionId"));
        }
        if (tag.contains("FirstCorner")) {
            data.firstCorner = BlockPos.of(tag.getLong("FirstCorner"));
        }
        if (tag.contains("SecondCorner")) {
            data.secondCorner = BlockPos.of(tag.getLong("SecondCorner"));
        }
        if (tag.contains("IdleTimeoutSeconds")) {
            // Clamping again here means a stored timeout outside 3 to 600 comes back inside that
            // range.
            data.idleTimeoutSeconds = clampTimeout(tag.getInt("IdleTimeoutSeconds"));
        }
        // Keeps the rule that a second corner and a dimension exist only alongside a first corner.
        // A tag holding them without FirstCorner restores with no area at all.
        if (data.firstCorner == null) {
            data.secondCorner = null;
            data.dimensionId = null;
        }
        return data;
    }

    @Nullable
    private BlockPos resolveSecondCorner(@Nullable BlockPos preview) {
        // When a preview is given, it overrides the stored second corner.
        return preview != null ? preview : this.secondCorner;
    }

    private static int clampTimeout(int value) {
        return Math.max(MIN_IDLE_TIMEOUT_SECONDS, Math.min(MAX_IDLE_TIMEOUT_SECONDS, value));
    }
}
