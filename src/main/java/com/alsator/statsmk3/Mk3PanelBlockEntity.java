/*
 * Runs an Mk3 stats panel that can join a multi-block wall. On the server, every member tries to
 * apply a pending print each tick. The controller also refits its tile layout to the wall's grid
 * and the visible channel count at regular intervals. Settings copy and paste as a unit through
 * the controller, and a paste is refused if its layout would lose tiles on this grid. Prints carry
 * the wall size and wait until the controller's wall matches it; on the client, a one-second hold
 * lets local edits survive incoming syncs.
 */
package com.alsator.statsmk3;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.util.CopyableSettings;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * A stats panel that can be part of an Mk3 formation. The controller shapes the tile
 * layout, and copying a member's settings goes through the controller.
 */
public class Mk3PanelBlockEntity extends StatsDisplayPanelBE implements CopyableSettings {

    private static final int LAYOUT_CHECK_TICKS = 20;

    private final Mk3Settings mk3 = new Mk3Settings();
    /**
     * Counts down to the next layout check. It starts at 0, so the first server tick after
     * creation or load runs a check immediately.
     */
    private int layoutCheck;

    /** Settings carried by a print; applied to the controller once the wall reaches
     *  the printed width and height. */
    @Nullable
    private CompoundTag printed;

    public Mk3PanelBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** This panel's Mk3 settings. */
    public Mk3Settings mk3Settings() {
        return mk3;
    }

    @Override
    public String rsFocusedItemId() {
        return mk3.rsFocusItem;
    }

    @Override
    public void tick() {
        super.tick();
        if (level == null || level.isClientSide()) return;
        // Runs before the controller check, so a member that is not the controller can still hand
        // its print on.
        settlePrint();
        if (!isController()) return; // only the controller shapes the layout
        // Pre-decrement: with the counter reset to 20, a check runs on every 20th tick.
        if (--layoutCheck > 0) return;
        layoutCheck = LAYOUT_CHECK_TICKS;
        List<?> visible = getVisibleChannels();
        // A null channel list counts as zero active channels.
        int active = visible == null ? 0 : visible.size();
        // A save and client sync happen only when ensureLayout returns true.
        if (mk3.ensureLayout(layoutCols(), layoutRows(), active)) {
            markDirtyAndSync();
        }
    }

    /** Layout grid size for the formation's width and height. */
    public int layoutCols() {
        return Mk3Settings.colsFor(getMultiblockWidth());
    }

    public int layoutRows() {
        return Mk3Settings.rowsFor(getMultiblockHeight());
    }

    /**
     * The controller gets the merged wall volume; other members keep their own block.
     */
    @Override
    public AABB getRenderBoundingBox() {
        if (!isController()) return new AABB(getBlockPos());
        // Falls back to this block's own position when no controller position is set, and to NORTH
        // when the state has no FACING.
        BlockPos origin = getControllerPos() != null ? getControllerPos() : getBlockPos();
        BlockState state = getBlockState();
        Direction facing = state.hasProperty(HorizontalDirectionalBlock.FACING)
                ? state.getValue(HorizontalDirectionalBlock.FACING) : Direction.NORTH;
        return Mk3RenderBounds.assembly(origin, getMultiblockWidth(), getMultiblockHeight(), facing);
    }

    /** Steps to the next time range and returns its label. */
    public String cycleTimeRange() {
        // Wraps from the last range back to the first. The stored value is in seconds; the
        // returned string is the matching label.
        int next = (Mk3Settings.timeRangeIndex(mk3.timeRangeSeconds) + 1) % Mk3Settings.TIME_RANGES.length;
        mk3.timeRangeSeconds = Mk3Settings.TIME_RANGES[next];
        markDirtyAndSync();
        return Mk3Settings.TIME_RANGE_LABELS[next];
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        mk3.save(tag);
        if (printed != null) tag.put("Mk3Print", printed.copy());
    }

    @Override
    public String settingsKey() {
        return "create_stats:stats_display_mk3";
    }

    @Override
    public CopyableSettings settingsHolder() {
        // a formation copies as a unit: every member relays through the controller
        return getControllerBE() instanceof Mk3PanelBlockEntity c ? c : this;
    }

    @Override
    public void writeSettings(CompoundTag tag, HolderLookup.Provider registries) {
        mk3.save(tag);
    }

    @Override
    public boolean applySettings(CompoundTag tag, HolderLookup.Provider registries, @Nullable Player player, boolean dryRun) {
        // A tag without an Mk3 entry is rejected with no message.
        if (!tag.contains("Mk3")) return false;
        // refuse a layout that would lose tiles on this wall's grid
        Mk3Settings incoming = new Mk3Settings();
        incoming.load(tag);
        // Loads into a scratch Mk3Settings first, so the current settings stay untouched if the
        // layout is refused. A dry run reports a refusal without messaging the player.
        int fatTiles = incoming.layout.tilesLostFitting(layoutCols(), layoutRows());
        if (fatTiles > 0) {
            if (!dryRun) CopyableSettings.deny(player,
                    Component.translatable("create_stats.clipboard.layout_lost", fatTiles, incoming.layout.size()));
            return false;
        }
        // A dry run that passed, or a tag matching what this panel already holds, counts as
        // success without reloading or syncing.
        if (dryRun || alreadyHolds(tag, registries)) return true;
        mk3.load(tag);
        // fit the imported layout onto this wall's grid
        List<?> visible = getVisibleChannels();
        int active = visible == null ? 0 : visible.size();
        // Refits the imported layout to this wall's grid and current channel count, as the
        // periodic check would.
        mk3.ensureLayout(layoutCols(), layoutRows(), active);
        printed = null; // a live copy replaces whatever rode in from a print
        markDirtyAndSync();
        return true;
    }

    /** Fresh copies start out as their own controller. */
    @Override
    public void writeFreshDefaults(CompoundTag tag) {
        tag.putBoolean("IsController", true);
    }

    /** Writes the copy-safe state: fresh defaults, the merge flag and, on the controller,
     *  the Mk3 settings together with the wall size. */
    @Override
    public void writeSafe(CompoundTag tag, HolderLookup.Provider registries) {
        writeFreshDefaults(tag);
        if (isMultiblockMergeDisabled()) tag.putBoolean("MergeDisabled", true);
        // Only the controller writes a print; copies of other members carry only the defaults and
        // the merge flag.
        if (isController()) {
            CompoundTag print = new CompoundTag();
            mk3.save(print);
            // record the wall size so the print applies only once the wall matches it
            print.putInt("W", getMultiblockWidth());
            print.putInt("H", getMultiblockHeight());
            tag.put("Mk3Print", print);
        }
    }

    /** Applies a pending print once the controller's wall matches the printed size. */
    private void settlePrint() {
        // Keeps the print and waits until the controller is an Mk3 panel whose wall width and
        // height equal the printed W and H.
        if (printed == null) return;
        if (!(getControllerBE() instanceof Mk3PanelBlockEntity controller)
                || controller.getMultiblockWidth() != printed.getInt("W")
                || controller.getMultiblockHeight() != printed.getInt("H")) return;
        // The print is loaded into the controller's settings, not this member's, and the layout is
        // then refitted to the controller's grid.
        controller.mk3.load(printed);
        List<?> visible = controller.getVisibleChannels();
        int active = visible == null ? 0 : visible.size();
        controller.mk3.ensureLayout(controller.layoutCols(), controller.layoutRows(), active);
        printed = null;
        // setChanged saves this member's cleared print. The controller is marked and synced
        // separately because its settings changed.
        setChanged();
        controller.markDirtyAndSync();
    }

    /* ── Client edit hold ──
     * For a short while after holdClientEdits(), incoming syncs on the client keep the
     * local Mk3 settings instead of loading the received ones. */

    private static final long CLIENT_EDIT_HOLD_NANOS = 1_000_000_000L;

    private long clientEditHoldUntil;

    /** Client: ignore incoming Mk3 settings for the next second. */
    public void holdClientEdits() {
        if (level != null && level.isClientSide()) {
            // Only the client sets the hold; on the server this does nothing.
            clientEditHoldUntil = System.nanoTime() + CLIENT_EDIT_HOLD_NANOS;
        }
    }

    private boolean clientEditsHeld() {
        // Compares by subtraction because System.nanoTime values are meaningful only as
        // differences and can overflow.
        return level != null && level.isClientSide() && System.nanoTime() - clientEditHoldUntil < 0;
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Only the Mk3 settings are skipped during the hold; the base panel data and the pending
        // print still load.
        if (!clientEditsHeld()) mk3.load(tag);
        // The print is replaced on every load and cleared when the tag has none.
        printed = tag.contains("Mk3Print") ? tag.getCompound("Mk3Print").copy() : null;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // Adds the Mk3 settings to the sync tag so that clients receive them.
        mk3.save(tag);
        return tag;
    }
}
