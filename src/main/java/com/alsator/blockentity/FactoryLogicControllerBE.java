/*
 * Runs up to sixteen rules. Each rule pairs a machine card (a block type plus a marked area) with
 * a link card aimed at a safety clutch, a control clutch or a Kinetic Flywheel, and runs or stops
 * that target depending on whether the watched machines are working. On the server, tick first
 * services FE power. Every ten ticks it then evaluates each row in order: it scans the area,
 * fingerprints items in and around each machine, and moves the target between running, idle
 * countdown and stopped. Flywheel rows are gathered into a shared list during that pass and
 * balanced per shaft network by the bank strategy. Card changes, manual pause and reset, and
 * setting edits mark the block for a debounced client sync, and all state, per-row runtimes
 * included, round-trips through NBT.
 */
package com.alsator.blockentity;

import com.alsator.antenna.AntennaRange;
import com.alsator.antenna.AntennaTier;
import com.alsator.antenna.RangeAttachment;
import com.alsator.factorylogic.MachineSelectionCardData;
import com.alsator.factorylogic.SafetyClutchLinkData;
import com.alsator.item.MachineSelectionCardItem;
import com.alsator.item.SafetyClutchLinkCardItem;
import com.alsator.menu.FactoryLogicControllerMenu;
import com.alsator.power.FeConsumer;
import com.alsator.power.FePowerFx;
import com.alsator.power.FeProfiles;
import com.alsator.power.IFeConsumer;
import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;
import com.simibubi.create.content.kinetics.crusher.CrushingWheelBlockEntity;
import com.simibubi.create.content.kinetics.crusher.CrushingWheelControllerBlock;
import com.simibubi.create.content.kinetics.crusher.CrushingWheelControllerBlockEntity;
import com.simibubi.create.content.kinetics.deployer.DeployerBlockEntity;
import com.simibubi.create.content.kinetics.fan.AirCurrent;
import com.simibubi.create.content.kinetics.fan.EncasedFanBlockEntity;
import com.simibubi.create.content.kinetics.millstone.MillstoneBlockEntity;
import com.simibubi.create.content.kinetics.mixer.MechanicalMixerBlockEntity;
import com.simibubi.create.content.kinetics.press.MechanicalPressBlockEntity;
import com.simibubi.create.content.kinetics.saw.SawBlockEntity;
import com.simibubi.create.content.processing.basin.BasinOperatingBlockEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

public class FactoryLogicControllerBE extends BlockEntity implements MenuProvider, RangeAttachment, IFeConsumer {
    /**
     * Power draw goes through the FE profile named factoryLogicController; whether its serviceTick
     * reports the controller as powered decides, every tick, whether any rule is evaluated.
     */
    private final FeConsumer feConsumer = FeConsumer.forBlockEntity(this, FeProfiles.settings("factoryLogicController"));

    public static final int RULE_COUNT = 16;
    public static final int MIN_VISIBLE_ROWS = 3;
    /**
     * Two slots per row: the even slot holds the machine card and the odd slot holds the link
     * card, so 16 rows need 32 slots (row 3 uses slots 6 and 7).
     */
    public static final int SLOT_COUNT = RULE_COUNT * 2;
    /**
     * Idle time a row must build up before its countdown even starts: 5 s × 20 ticks = 100 ticks,
     * on top of the timeout stored on the machine card.
     */
    public static final int IDLE_TIMEOUT_GRACE_SECONDS = 5;
    /**
     * A mechanical saw row keeps counting as active for this long after its last sign of input or
     * processing; with evaluations every 10 ticks, that covers the next two quiet evaluations.
     */
    private static final int MECHANICAL_SAW_INPUT_BUFFER_TICKS = 30;
    /**
     * Rows are evaluated once per 10 ticks, so idleTicks grows in steps of 10 and the saw buffer
     * shrinks by 10 per evaluation.
     */
    private static final int EVALUATION_INTERVAL_TICKS = 10;
    /**
     * Minimum number of quiet ticks after the last markForClientSync before a block update is
     * sent, which batches many small changes into one update.
     */
    private static final int CLIENT_SYNC_INTERVAL_TICKS = 10;
    private static final int IDLE_TIMEOUT_GRACE_TICKS = IDLE_TIMEOUT_GRACE_SECONDS * 20;
    private static final ResourceLocation MECHANICAL_SAW_ID =
        ResourceLocation.fromNamespaceAndPath("create", "mechanical_saw");
    /**
     * 64 × 64 = 4096, handed to isAreaTooLarge as the limit; areas over it get AREA_ERROR and are
     * never scanned block by block.
     */
    private static final int MAX_SCAN_VOLUME = 64 * 64;
    /**
     * Redstone power passed to a control clutch along with the run state; STOP_SIGNAL goes with
     * the stop state. Flywheel and safety clutch targets never receive it.
     */
    private static final int RUN_SIGNAL = 15;
    private static final int STOP_SIGNAL = 0;
        /**
         * Charge percentage that an armed member of a sequential bank must stay above to keep its
         * turn; at or below it, chooseSequentialActive hands over to the fullest member.
         */
        private static final float SEQUENTIAL_ADVANCE_PCT = 2f;

        /** Smart Bank: target output speed range. */
        private static final int TARGET_RPM_MIN = 16;
        private static final int TARGET_RPM_MAX = 256;
        /**
         * adjustTargetRpm moves in steps of this size, so from the default 64 only multiples of 16
         * between 16 and 256 can be reached.
         */
        private static final int TARGET_RPM_STEP = 16;

    /**
     * Strategy for coordinating multiple Kinetic Flywheel rows sharing one network.
     *  - PARALLEL: every flywheel stays armed and discharges (default)
     *  - SEQUENTIAL: only one member is armed at a time, the others stand by
     *  - SMART: like SEQUENTIAL, with the active member commanded to the target RPM
     */
    public enum BankStrategy {
        PARALLEL("Parallel"),
        SEQUENTIAL("Sequential"),
        SMART("Smart");

        private final String displayName;

        BankStrategy(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return this.displayName;
        }

        /**
         * Cycles in declaration order and wraps from SMART back to PARALLEL; cycleBankStrategy
         * calls it once per call.
         */
        public BankStrategy next() {
            return switch (this) {
                case PARALLEL -> SEQUENTIAL;
                case SEQUENTIAL -> SMART;
                case SMART -> PARALLEL;
            };
        }

        /**
         * Used when loading. Any name that matches no constant falls back to PARALLEL instead of
         * failing the load.
         */
        public static BankStrategy fromName(String name) {
            try {
                return BankStrategy.valueOf(name);
            } catch (IllegalArgumentException ignored) {
                return PARALLEL;
            }
        }
    }

    /**
     * GUI-only view of a row, derived from RuleStatus by getScreenCellState; both error statuses
     * fold into ERROR, and rows with no cards show UNUSED whatever their runtime says.
     */
    public enum ScreenCellState {
        UNUSED,
        INCOMPLETE,
        RUNNING,
        COUNTDOWN,
        STOPPED,
        ERROR,
        NO_MACHINES
    }

    /**
     * Outcome of a row's last evaluation; getRowStatusLabel shows the display name. COUNTDOWN is
     * also used for flywheel bank members on standby, which is why it reads as Idle.
     */
    public enum RuleStatus {
        INCOMPLETE("Need setup"),
        AREA_ERROR("Area issue"),
        LINK_ERROR("Link issue"),
        NO_MACHINES("No machines"),
        RUNNING("Running"),
        COUNTDOWN("Idle"),
        STOPPED("Paused");

        private final String displayName;

        RuleStatus(String displayName) {
            this.displayName = displayName;
        }
    }

    /**
     * Thirty-two single-item slots holding the cards; its change hook releases and clears the
     * affected row on the server whenever a card is inserted or removed.
     */
    private final ItemStackHandler inventory;
    /**
     * One runtime per row at the same index. loadAdditional replaces these objects outright, so a
     * reference taken before a load goes stale.
     */
    private final RuleRuntime[] runtimes;
    /**
     * Counts ticks toward the next evaluation pass; reset to zero whenever a pass runs.
     */
    private int evaluationTimer;
    private int clientSyncTimer;
    /**
     * Set by markForClientSync and cleared by syncToClient; while it is set, tick counts
     * clientSyncTimer up to the sync interval.
     */
    private boolean needsClientSync;
    /**
     * Decides whether links into another dimension can be resolved; only TRT allows it, and
     * AntennaRange still has to agree.
     */
    private AntennaTier antennaTier;
    private BankStrategy bankStrategy = BankStrategy.PARALLEL;
    /**
     * Output RPM commanded to the active member of a SMART bank; kept between 16 and 256 by
     * adjustTargetRpm and by loading.
     */
    private int targetRpm = 64;

    /** Per-row Kinetic Flywheel data gathered during the last row scan so the controller can
     *  coordinate banks of linked flywheels. */
    private final java.util.List<FlywheelMember> flywheelMembers = new java.util.ArrayList<>();

    /**
     * Pairs a flywheel with the row that links it, so the outcome of the bank strategy can be
     * written back into that row's runtime.
     */
    private record FlywheelMember(int row, KineticFlywheelBE flywheel) {
    }

    public FactoryLogicControllerBE(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        super(type, pos, blockState);

        this.inventory = new ItemStackHandler(SLOT_COUNT) {
            @Override
            protected void onContentsChanged(int slot) {
                // Skipped on the client and before the block entity has a level, so only the
                // server releases targets and clears runtimes when cards move.
                if (FactoryLogicControllerBE.this.level == null || FactoryLogicControllerBE.this.level.isClientSide()) {
                    return;
                }

                FactoryLogicControllerBE.this.setChanged();
                // Releases whatever the row was holding before its remembered link is wiped, so
                // swapping or removing a card never leaves the old clutch stuck in the stopped
                // state.
                FactoryLogicControllerBE.this.resetRuntimeForSlot(slot);
                FactoryLogicControllerBE.this.markForClientSync();
            }

            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                // Slot parity decides the card type, matching getMachineSlotIndex (even) and
                // getLinkSlotIndex (odd); with a limit of 1, each slot holds exactly one card.
                if (slot % 2 == 0) {
                    return stack.getItem() instanceof MachineSelectionCardItem;
                }

                return stack.getItem() instanceof SafetyClutchLinkCardItem;
            }

            @Override
            public int getSlotLimit(int slot) {
                return 1;
            }
        };

        // Every row starts INCOMPLETE with no remembered link until its first evaluation or a load
        // replaces it.
        this.runtimes = new RuleRuntime[RULE_COUNT];
        for (int i = 0; i < RULE_COUNT; i++) {
            this.runtimes[i] = new RuleRuntime();
        }
            this.antennaTier = AntennaTier.NONE;
    }

        @Override
        public AntennaTier getAntennaTier() {
            return this.antennaTier;
        }

        @Override
        public void setAntennaTier(AntennaTier antennaTier) {
            // A null tier is stored as NONE. An unchanged tier returns early, so no save, sync or
            // block update is triggered.
            AntennaTier resolved = antennaTier == null ? AntennaTier.NONE : antennaTier;
            if (this.antennaTier == resolved) {
                return;
            }
            this.antennaTier = resolved;
            this.setChanged();
            this.markForClientSync();
            // Pushes the change to clients at once with flag 3. The debounced sync in tick only
            // runs while the controller is powered, so it cannot be relied on here.
            if (this.level != null) {
                this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), 3);
            }
        }

    @Override
    public FeConsumer feConsumer() { return feConsumer; }

    public void tick() {
        if (this.level == null || this.level.isClientSide()) {
            return;
        }

                // handleTransition is called every server tick with the consumer, whether or not
                // serviceTick reported power.
                boolean active = this.feConsumer.serviceTick(true);
                FePowerFx.handleTransition(this.level, this.worldPosition, this.feConsumer);

                // Without power nothing below runs: rows keep their last status, link targets stay
                // as last driven, and any pending client sync waits until power returns.
                if (!active) {
                        return;
                }

                this.evaluationTimer++;
                if (this.evaluationTimer >= EVALUATION_INTERVAL_TICKS) {
                        this.evaluationTimer = 0;
                        // The member list must be cleared before the row loop and coordinated
                        // after it; otherwise banks would mix in flywheels from earlier passes or
                        // be balanced before every row has been seen.
                        this.flywheelMembers.clear();
                        for (int row = 0; row < RULE_COUNT; row++) {
                                this.evaluateRow(row);
                        }
                        this.coordinateFlywheelBanks();
                }

                // Every markForClientSync resets the timer, so the update goes out only after 10
                // ticks with no new change. Example: an evaluation marks on tick T, the timer
                // reaches 1 on that same tick and 10 on T+9, so the sync lands just before the
                // next evaluation.
                if (this.needsClientSync) {
                        this.clientSyncTimer++;
                        if (this.clientSyncTimer >= CLIENT_SYNC_INTERVAL_TICKS) {
                                this.syncToClient();
                        }
                }
    }

    public ItemStackHandler getInventory() {
        return this.inventory;
    }

    public ItemStack getMachineCardStack(int row) {
        return this.inventory.getStackInSlot(getMachineSlotIndex(row));
    }

    public ItemStack getClutchLinkStack(int row) {
        return this.inventory.getStackInSlot(getLinkSlotIndex(row));
    }

    /**
     * The row must be 0 to 15; the array access throws for anything else. The returned object is
     * live and is replaced on load.
     */
    public RuleRuntime getRuntime(int row) {
        return this.runtimes[row];
    }

    /**
     * Returns the runtime-driven visual state for one screen row.
     * This is purely for the controller GUI and never affects saved runtime logic.
     */
    public ScreenCellState getScreenCellState(int row) {
        // Out-of-range rows and rows with both slots empty report UNUSED, so a leftover runtime
        // status from a removed card is never drawn.
        if (row < 0 || row >= RULE_COUNT || !isRowUsed(row)) {
            return ScreenCellState.UNUSED;
        }

        RuleRuntime runtime = this.runtimes[row];
        return switch (runtime.status) {
            case INCOMPLETE -> ScreenCellState.INCOMPLETE;
            case AREA_ERROR, LINK_ERROR -> ScreenCellState.ERROR;
            case NO_MACHINES -> ScreenCellState.NO_MACHINES;
            case RUNNING -> ScreenCellState.RUNNING;
            case COUNTDOWN -> ScreenCellState.COUNTDOWN;
            case STOPPED -> ScreenCellState.STOPPED;
        };
    }

    public boolean isRowUsed(int row) {
        if (row < 0 || row >= RULE_COUNT) {
            return false;
        }

        // A row counts as used as soon as either of its two slots holds anything, even a
        // half-configured pair.
        return !getMachineCardStack(row).isEmpty() || !getClutchLinkStack(row).isEmpty();
    }

    public int getVisibleRowCount() {
        int lastUsedRow = -1;

        for (int row = 0; row < RULE_COUNT; row++) {
            if (isRowUsed(row)) {
                lastUsedRow = row;
            }
        }

        // Shows one spare row after the last used one, between 3 and 16 rows. Example: last used
        // row 5 gives 7; no used rows gives -1 + 2 = 1, raised to 3; row 15 gives 17, capped at
        // 16.
        return Math.max(MIN_VISIBLE_ROWS, Math.min(RULE_COUNT, lastUsedRow + 2));
    }

    /**
     * Adjusts the idle timeout for the machine card in one row.
     */
    public void adjustRowTimeout(int row, int deltaSeconds) {
        if (row < 0 || row >= RULE_COUNT) {
            return;
        }

        // The new timeout is written back onto the card stack, so it travels with the card; the
        // limits on the delta are left to adjustIdleTimeoutSeconds.
        ItemStack machineStack = getMachineCardStack(row);
        if (!(machineStack.getItem() instanceof MachineSelectionCardItem)) {
            return;
        }

        MachineSelectionCardData data = MachineSelectionCardItem.getData(machineStack);
        data.adjustIdleTimeoutSeconds(deltaSeconds);
        MachineSelectionCardItem.setData(machineStack, data);
        this.setChanged();
        this.markForClientSync();
    }

    /**
     * Pauses one row immediately at the clutch.
     * The row stays latched under manual control until the player presses Reset.
     */
    public void manualTripRow(int row) {
        // The stop is applied before any runtime field changes. If the link card is missing or
        // unlinked, or its target cannot be resolved, the row becomes LINK_ERROR and no latch is
        // set.
        SafetyClutchLinkData link = this.getLinkedTargetData(row);
        if (link == null || !this.applyLinkedState(row, link, false, STOP_SIGNAL)) {
            this.setRuntime(row, RuleStatus.LINK_ERROR, "Manual pause failed, clutch missing");
            return;
        }
        RuleRuntime runtime = this.runtimes[row];
        runtime.rememberLink(link);
        // manualStopLatched makes evaluateRow reapply the stop ahead of every other check.
        // controllerHeldStopped lets releaseLinkedTarget restart the target if the card is later
        // pulled.
        runtime.manualStopLatched = true;
        runtime.controllerHeldStopped = true;
        runtime.idleTicks = 0;
        runtime.status = RuleStatus.STOPPED;
        runtime.detail = "Manual pause latched until Reset";
        this.setChanged();
        this.markForClientSync();
    }

    /**
     * Resets a manually paused row and lets the controller make a fresh live decision.
     */
    public void manualResetRow(int row) {
        RuleRuntime runtime = this.runtimes[row];
        // The latch is cleared before the link is tried, so even a failed reset frees the row for
        // normal evaluation on the next pass.
        runtime.manualStopLatched = false;
        SafetyClutchLinkData link = this.getLinkedTargetData(row);
        if (link == null || !this.applyLinkedState(row, link, true, RUN_SIGNAL)) {
            this.setRuntime(row, RuleStatus.LINK_ERROR, "Manual reset failed, clutch missing");
            return;
        }
        runtime.rememberLink(link);
        runtime.controllerHeldStopped = false;
        runtime.idleTicks = 0;
        if (this.level != null) {
            // Stamping the activity time and zeroing idleTicks gives the row a full grace window
            // before the idle countdown can stop it again.
            runtime.lastActivityGameTime = this.level.getGameTime();
        }
        runtime.status = RuleStatus.RUNNING;
        runtime.detail = "Branch resumed";
        this.setChanged();
        this.markForClientSync();
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.create_stats.factory_logic_controller");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new FactoryLogicControllerMenu(containerId, playerInventory, this);
    }

    /**
     * Drops each card at the block's corner coordinates, then empties every slot. Emptying runs
     * onContentsChanged for each slot, which releases any targets the rows were holding.
     */
    public void dropContents() {
        if (this.level == null || this.level.isClientSide()) {
            return;
        }

        for (int slot = 0; slot < this.inventory.getSlots(); slot++) {
            ItemStack stack = this.inventory.getStackInSlot(slot);
            if (!stack.isEmpty()) {
                Containers.dropItemStack(this.level, this.worldPosition.getX(), this.worldPosition.getY(), this.worldPosition.getZ(), stack);
            }
        }

        for (int slot = 0; slot < this.inventory.getSlots(); slot++) {
            this.inventory.setStackInSlot(slot, ItemStack.EMPTY);
        }
    }

    public String getRowMachineLabel(int row) {
        // Flywheel rows ignore the machine slot entirely, matching evaluateRow, where a flywheel
        // link short-circuits before the machine card is read.
        if (this.isRowFlywheelLinked(row)) {
            return "Flywheel control (no machine)";
        }

        ItemStack machineStack = getMachineCardStack(row);
        if (!(machineStack.getItem() instanceof MachineSelectionCardItem)) {
            return "Insert machine card";
        }

        ResourceLocation machineBlockId = MachineSelectionCardItem.getData(machineStack).getMachineBlockId();
        if (machineBlockId == null) {
            return "Pick watched machine";
        }

        // Falls back to the raw id text when the registry lookup returns null; otherwise it shows
        // the block's translated name.
        Block block = BuiltInRegistries.BLOCK.get(machineBlockId);
        if (block == null) {
            return machineBlockId.toString();
        }

        return Component.translatable(block.getDescriptionId()).getString();
    }

    public String getRowInfoLabel(int row) {
        if (this.isRowFlywheelLinked(row)) {
            return "Stands alone, use Pause/Run to hold or arm it";
        }

        ItemStack machineStack = getMachineCardStack(row);
        if (!(machineStack.getItem() instanceof MachineSelectionCardItem)) {
            return "Add a Machine Selection Card";
        }

        MachineSelectionCardData data = MachineSelectionCardItem.getData(machineStack);
        // The hints follow the same order as the INCOMPLETE checks in evaluateRow: machine type
        // first, then corner A, then corner B.
        if (!data.hasMachineType()) {
            return "Sneak-right-click a machine with the card";
        }

        if (!data.hasArea()) {
            if (data.getFirstCorner() == null) {
                return "Use the card on a block to set corner A";
            }

            return "Use the card on another block to set corner B";
        }

        // A fully set-up row shows its area size followed by the timeout, for example the size
        // label, a separator and "timeout 30s".
        return data.getAreaSizeLabel() + "  |  timeout " + data.getIdleTimeoutSeconds() + "s";
    }

    public String getRowLinkLabel(int row) {
        ItemStack linkStack = getClutchLinkStack(row);
        if (!(linkStack.getItem() instanceof SafetyClutchLinkCardItem)) {
            return "No link card";
        }

        SafetyClutchLinkData data = SafetyClutchLinkCardItem.getData(linkStack);
        if (!data.isLinked()) {
            return "Link a clutch or flywheel";
        }

        BlockPos pos = data.getClutchPos();
        // Shows the target's display name and its block coordinates, for example a name followed
        // by " @ 10, 64, -3".
        return data.getTargetDisplayName() + " @ " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ();
    }

    /** True if this row's link card targets a Kinetic Flywheel. */
    public boolean isRowFlywheelLinked(int row) {
        ItemStack linkStack = this.getClutchLinkStack(row);
        if (!(linkStack.getItem() instanceof SafetyClutchLinkCardItem)) {
            return false;
        }

        // Only the target type recorded on the card is checked; the card need not be linked, nor
        // the flywheel present, for this to return true.
        return SafetyClutchLinkCardItem.getData(linkStack).getTargetType() == SafetyClutchLinkData.TargetType.KINETIC_FLYWHEEL;
    }

    public BankStrategy getBankStrategy() {
        return this.bankStrategy;
    }

    public void cycleBankStrategy() {
        this.bankStrategy = this.bankStrategy.next();
        this.setChanged();
        this.markForClientSync();
    }

    /** True if any row has a Kinetic Flywheel linked. */
    public boolean hasFlywheelRows() {
        for (int row = 0; row < RULE_COUNT; row++) {
            if (this.isRowFlywheelLinked(row)) {
                return true;
            }
        }

        return false;
    }

    public int getTargetRpm() {
        return this.targetRpm;
    }

    public void adjustTargetRpm(int steps) {
        // Example: from 64, two steps up give 64 + 2 × 16 = 96; ten steps down give -96, clamped
        // to 16. An unchanged result skips the save and the sync.
        int next = Mth.clamp(this.targetRpm + (steps * TARGET_RPM_STEP), TARGET_RPM_MIN, TARGET_RPM_MAX);
        if (next != this.targetRpm) {
            this.targetRpm = next;
            this.setChanged();
            this.markForClientSync();
        }
    }

    public String getRowStatusLabel(int row) {
        return this.runtimes[row].status.displayName;
    }

    public String getRowDetailLabel(int row) {
        return this.runtimes[row].detail;
    }

    /** Whether the given row can currently be paused (sitting on idle countdown or running). */
    public boolean canManualPause(int row) {
        if (row < 0 || row >= RULE_COUNT) {
            return false;
        }

        RuleStatus status = this.runtimes[row].status;
        // Only rows the controller currently lets run can be paused. Flywheel standby members also
        // report COUNTDOWN, so they pass this check too.
        return status == RuleStatus.RUNNING || status == RuleStatus.COUNTDOWN;
    }

    /** Whether the given row can currently be reset (paused, or held stopped). */
    public boolean canManualReset(int row) {
        if (row < 0 || row >= RULE_COUNT) {
            return false;
        }

        RuleRuntime runtime = this.runtimes[row];
        // NO_MACHINES counts only while the controller holds the clutch stopped. That happens when
        // the area empties after the row has already been stopped for idling.
        return runtime.status == RuleStatus.STOPPED
            || (runtime.status == RuleStatus.NO_MACHINES && runtime.isControllerHeldStopped());
    }

    public long getLastActivityTicksAgo(int row) {
        if (this.level == null) {
            return -1L;
        }

        RuleRuntime runtime = this.runtimes[row];
        // Zero means no activity has been stamped since the runtime was created or cleared; it is
        // reported as -1, just like a missing level.
        if (runtime.lastActivityGameTime <= 0L) {
            return -1L;
        }

        // Clamped at zero, so a stamp from a later game time than the current one (possible after
        // loading old data) never yields a negative age.
        return Math.max(0L, this.level.getGameTime() - runtime.lastActivityGameTime);
    }

    private void evaluateRow(int row) {
        ItemStack machineStack = getMachineCardStack(row);
        ItemStack linkStack = getClutchLinkStack(row);
        RuleRuntime runtime = this.runtimes[row];

        // The manual latch outranks everything else, including the flywheel and card checks, so a
        // paused row stays paused until manualResetRow runs.
        if (runtime.manualStopLatched) {
            SafetyClutchLinkData manualTarget = this.getLinkedTargetData(row);
            if (manualTarget == null) {
                this.releaseLinkedTarget(row);
                this.setRuntime(row, RuleStatus.LINK_ERROR, "Manual trip lost its clutch link");
                runtime.resetObservation();
                return;
            }

            runtime.rememberLink(manualTarget);
            // The stop is reapplied on every pass, so a target restarted by other means is stopped
            // again while the latch holds.
            if (this.applyLinkedState(row, manualTarget, false, STOP_SIGNAL)) {
                runtime.controllerHeldStopped = true;
                this.setRuntime(row, RuleStatus.STOPPED, "Manual pause latched until Reset");
            } else {
                this.releaseLinkedTarget(row);
                this.setRuntime(row, RuleStatus.LINK_ERROR, "Linked clutch is missing");
            }
            return;
        }

        // Kinetic Flywheel rows don't use a machine card. They arm the flywheel itself;
        // banks are balanced afterward.
        if (linkStack.getItem() instanceof SafetyClutchLinkCardItem) {
            SafetyClutchLinkData flywheelLinkData = SafetyClutchLinkCardItem.getData(linkStack);
            if (flywheelLinkData.getTargetType() == SafetyClutchLinkData.TargetType.KINETIC_FLYWHEEL) {
                this.handleFlywheelRow(row, flywheelLinkData);
                return;
            }
        }

        // Each setup failure below releases any held target and resets observation, so a
        // half-configured row neither holds a clutch stopped nor carries old fingerprints into its
        // first complete evaluation.
        if (!(machineStack.getItem() instanceof MachineSelectionCardItem)) {
            this.releaseLinkedTarget(row);
            this.setRuntime(row, RuleStatus.INCOMPLETE, "Insert a machine card to define this row");
            runtime.resetObservation();
            return;
        }

        MachineSelectionCardData machineData = MachineSelectionCardItem.getData(machineStack);
        if (!machineData.hasMachineType()) {
            this.releaseLinkedTarget(row);
            this.setRuntime(row, RuleStatus.INCOMPLETE, "Sneak-right-click a machine with the card");
            runtime.resetObservation();
            return;
        }

        if (!machineData.hasArea()) {
            this.releaseLinkedTarget(row);
            String incompleteMessage = machineData.getFirstCorner() == null
                ? "Use the machine card on a block to set corner A"
                : "Use the machine card on another block to set corner B";
            this.setRuntime(row, RuleStatus.INCOMPLETE, incompleteMessage);
            runtime.resetObservation();
            return;
        }

        // Compares the dimension recorded on the card with this level's; the area is only scanned
        // in the controller's own dimension.
        if (machineData.hasDimensionMismatch(this.level.dimension().location())) {
            this.releaseLinkedTarget(row);
            this.setRuntime(row, RuleStatus.AREA_ERROR, "Marked area is in another dimension");
            runtime.resetObservation();
            return;
        }

        if (machineData.isAreaTooLarge(MAX_SCAN_VOLUME)) {
            this.releaseLinkedTarget(row);
            this.setRuntime(row, RuleStatus.AREA_ERROR, "Marked area is too large");
            runtime.resetObservation();
            return;
        }

        if (!(linkStack.getItem() instanceof SafetyClutchLinkCardItem)) {
            this.releaseLinkedTarget(row);
            this.setRuntime(row, RuleStatus.LINK_ERROR, "Insert a clutch link card");
            runtime.resetObservation();
            return;
        }

        SafetyClutchLinkData linkData = SafetyClutchLinkCardItem.getData(linkStack);
        if (!linkData.isLinked()) {
            this.releaseLinkedTarget(row);
            this.setRuntime(row, RuleStatus.LINK_ERROR, "Link a clutch");
            runtime.resetObservation();
            return;
        }
        // Remembered before scanning, so releaseLinkedTarget can still reach this target if the
        // card is later removed or relinked.
        runtime.rememberLink(linkData);

        List<BlockPos> matchingMachines = this.collectMatchingMachines(machineData);
        // With no matching blocks, a row already held stopped stays stopped (so a dismantled line
        // does not restart); otherwise the target is released and left alone.
        if (matchingMachines.isEmpty()) {
            runtime.idleTicks = 0;
            if (runtime.controllerHeldStopped) {
                if (this.applyLinkedState(row, linkData, false, STOP_SIGNAL)) {
                    this.setRuntime(row, RuleStatus.NO_MACHINES, "No machines in area, clutch held stopped");
                } else {
                    this.releaseLinkedTarget(row);
                    this.setRuntime(row, RuleStatus.LINK_ERROR, "Linked clutch is missing");
                }
            } else {
                this.releaseLinkedTarget(row);
                this.setRuntime(row, RuleStatus.NO_MACHINES, "No matching machines in area");
            }
            return;
        }

        // Both fingerprints from the previous pass are kept. The exact one changes whenever items
        // move; the content one changes only when item types or counts change.
        MachineObservation observation = this.collectObservation(matchingMachines);
        boolean firstObservation = !runtime.hasObservation;
        // Neither change flag is set on the first observation after a reset, so the first scan
        // alone never counts as activity unless a machine reports it is processing.
        boolean exactChange = runtime.hasObservation && runtime.lastFingerprint != observation.fingerprint;
        boolean contentChange = runtime.hasObservation && runtime.lastContentFingerprint != observation.contentFingerprint;
        runtime.hasObservation = true;
        runtime.lastFingerprint = observation.fingerprint;
        runtime.lastContentFingerprint = observation.contentFingerprint;
        // Runs on every complete pass, so non-saw rows have their buffer zeroed and the saw buffer
        // counts down only on this rule's passes.
        boolean mechanicalSawActivityBuffer = this.updateMechanicalSawInputBuffer(runtime, machineData, observation);

        // activeNow resets the idle clock. Item movement alone (exactChange) is enough to keep a
        // running row alive.
        boolean activeNow = observation.processingActive || exactChange || mechanicalSawActivityBuffer;
        // A held-stopped row restarts only on freshInput. Movement alone is not enough; it needs
        // processing, the saw buffer, or items present that are either new since a reset or
        // changed in type or count.
        boolean freshInput = observation.processingActive
            || mechanicalSawActivityBuffer
            || (observation.inputAvailable && (firstObservation || contentChange));

        if (activeNow) {
            runtime.idleTicks = 0;
            runtime.lastActivityGameTime = this.level.getGameTime();
        } else {
            // Only consecutive quiet passes add up, since any active pass zeroes the counter; each
            // quiet pass adds exactly 10 ticks.
            runtime.idleTicks += EVALUATION_INTERVAL_TICKS;
        }

        // Once stopped for idling, the row ignores grace and timeout maths and waits only for
        // fresh input, reapplying the stop on every quiet pass.
        if (runtime.controllerHeldStopped) {
            if (freshInput) {
                if (this.applyLinkedState(row, linkData, true, RUN_SIGNAL)) {
                    runtime.controllerHeldStopped = false;
                    runtime.idleTicks = 0;
                    runtime.lastActivityGameTime = this.level.getGameTime();
                    this.setRuntime(row, RuleStatus.RUNNING, "Restarted from fresh input/activity");
                } else {
                    this.releaseLinkedTarget(row);
                    this.setRuntime(row, RuleStatus.LINK_ERROR, "Linked clutch is missing");
                }
            } else {
                if (this.applyLinkedState(row, linkData, false, STOP_SIGNAL)) {
                    this.setRuntime(row, RuleStatus.STOPPED, "Paused after idle timeout");
                } else {
                    this.releaseLinkedTarget(row);
                    this.setRuntime(row, RuleStatus.LINK_ERROR, "Linked clutch is missing");
                }
            }
            return;
        }

        // Every active pass drives the target to run, not just the pass where activity begins.
        if (activeNow) {
            if (this.applyLinkedState(row, linkData, true, RUN_SIGNAL)) {
                this.setRuntime(row, RuleStatus.RUNNING, matchingMachines.size() + " machine(s) active");
            } else {
                this.releaseLinkedTarget(row);
                this.setRuntime(row, RuleStatus.LINK_ERROR, "Linked clutch is missing");
            }
            return;
        }

        // Example with a 30 s card: 600 timeout ticks. The row shows the grace message up to
        // idleTicks 100, counts down from 110 to 690, and stops at 700, after 70 quiet passes. A 0
        // s timeout stops on the first pass past grace.
        int idleTimeoutTicks = machineData.getIdleTimeoutSeconds() * 20;
        int idleTicksAfterGrace = Math.max(0, runtime.idleTicks - IDLE_TIMEOUT_GRACE_TICKS);

        // The target is driven to run on each grace pass as well, so a clutch tripped by other
        // means restarts here.
        if (idleTicksAfterGrace <= 0) {
            if (this.applyLinkedState(row, linkData, true, RUN_SIGNAL)) {
                this.setRuntime(row, RuleStatus.COUNTDOWN, "Grace window, idle countdown pending");
            } else {
                this.releaseLinkedTarget(row);
                this.setRuntime(row, RuleStatus.LINK_ERROR, "Linked clutch is missing");
            }
            return;
        }

        if (idleTicksAfterGrace >= idleTimeoutTicks) {
            if (this.applyLinkedState(row, linkData, false, STOP_SIGNAL)) {
                // Setting controllerHeldStopped moves later passes into the held branch above,
                // which restarts only on fresh input.
                runtime.controllerHeldStopped = true;
                this.setRuntime(row, RuleStatus.STOPPED, "Paused after idle timeout");
            } else {
                this.releaseLinkedTarget(row);
                this.setRuntime(row, RuleStatus.LINK_ERROR, "Linked clutch is missing");
            }
            return;
        }

        int countdownTicksRemaining = Math.max(0, idleTimeoutTicks - idleTicksAfterGrace);
        // Rounds up to whole seconds: 300 ticks left gives (300 + 19) / 20 = 15 s, and 5 ticks
        // left still shows 1 s.
        int secondsRemaining = Math.max(0, (countdownTicksRemaining + 19) / 20);
        if (this.applyLinkedState(row, linkData, true, RUN_SIGNAL)) {
            this.setRuntime(row, RuleStatus.COUNTDOWN, "Idle timeout in " + secondsRemaining + "s");
        } else {
            this.releaseLinkedTarget(row);
            this.setRuntime(row, RuleStatus.LINK_ERROR, "Linked clutch is missing");
        }
    }

    /** Per-tick evaluation for a row whose linked clutch is a Kinetic Flywheel. */
    private void handleFlywheelRow(int row, SafetyClutchLinkData linkData) {
        RuleRuntime runtime = this.runtimes[row];
        // An unlinked card or a missing flywheel releases the row. A present flywheel is added to
        // the pass's member list, and the bank coordination that follows replaces this RUNNING
        // detail in nearly every case.
        if (!linkData.isLinked()) {
            this.releaseLinkedTarget(row);
            this.setRuntime(row, RuleStatus.LINK_ERROR, "Link a Kinetic Flywheel");
            runtime.resetObservation();
            return;
        }

        KineticFlywheelBE flywheel = this.resolveKineticFlywheel(linkData);
        if (flywheel == null) {
            this.releaseLinkedTarget(row);
            this.setRuntime(row, RuleStatus.LINK_ERROR, "Linked flywheel is missing");
            runtime.resetObservation();
            return;
        }

        runtime.rememberLink(linkData);
        // Flywheel rows are never held stopped by the idle logic; only the bank strategy decides
        // whether the flywheel stays armed.
        runtime.controllerHeldStopped = false;
        runtime.idleTicks = 0;
        this.flywheelMembers.add(new FlywheelMember(row, flywheel));
        this.setRuntime(row, RuleStatus.RUNNING,
            String.format("Armed: %.0f%% charge, %s", flywheel.getChargePercent(), flywheelModeLabel(flywheel)));
    }

    @Nullable
    private KineticFlywheelBE resolveKineticFlywheel(SafetyClutchLinkData linkData) {
        return this.resolveLinkedBlockEntity(linkData) instanceof KineticFlywheelBE flywheel ? flywheel : null;
    }

    /**
     * Returns at once when the arm flag already matches. Otherwise it rebuilds a settings object
     * from the current settings' saved form, flips only the arm flag, and passes it back through
     * setSettings.
     */
    private static void setFlywheelArmed(KineticFlywheelBE flywheel, boolean armed) {
        if (flywheel.isDischargeArmed() == armed) {
            return;
        }

        KineticFlywheelSettings settings = KineticFlywheelSettings.load(flywheel.getSettings().save());
        settings.setDischargeArmed(armed);
        flywheel.setSettings(settings);
    }

    /**
     * Exhaustive switch over the flywheel's mode, giving the lower-case word used inside row
     * detail strings.
     */
    private static String flywheelModeLabel(KineticFlywheelBE flywheel) {
        return switch (flywheel.getMode()) {
            case DISCHARGING -> "discharging";
            case CHARGING -> "charging";
            case IDLE -> "idle";
        };
    }

    /**
     * Groups linked Kinetic Flywheels by their network and applies the active bank
     * strategy to each group. Flywheels without a network simply stay armed.
     */
    private void coordinateFlywheelBanks() {
        // With no flywheel rows this pass, nothing is touched, so flywheels linked by earlier
        // passes keep their last arm state.
        if (this.flywheelMembers.isEmpty()) {
            return;
        }

        java.util.Map<Long, java.util.List<FlywheelMember>> byNetwork = new java.util.HashMap<>();
        for (FlywheelMember member : this.flywheelMembers) {
            Long networkKey = member.flywheel().getNetworkKey();
            // A flywheel with no network cannot share load, so it is always armed with no output
            // command, whatever the strategy.
            if (networkKey == null) {
                // No shaft network, just keep the flywheel armed.
                member.flywheel().clearOutputCommand();
                setFlywheelArmed(member.flywheel(), true);
                this.setRuntime(member.row(), RuleStatus.RUNNING,
                    String.format("Armed: %.0f%% charge, %s", member.flywheel().getChargePercent(), flywheelModeLabel(member.flywheel())));
                continue;
            }

            // Members with the same network key form one bank. Inside a bank they keep ascending
            // row order, which matters for tie-breaking in chooseSequentialActive.
            byNetwork.computeIfAbsent(networkKey, k -> new java.util.ArrayList<>()).add(member);
        }

        for (java.util.List<FlywheelMember> bank : byNetwork.values()) {
            this.applyBankStrategy(bank);
        }
    }

    /**
     * Applies the current strategy to one bank and writes each member's row status. The average
     * charge is used only for the display tag.
     */
    private void applyBankStrategy(java.util.List<FlywheelMember> bank) {
        int bankSize = bank.size();
        float bankChargeSum = 0f;
        for (FlywheelMember member : bank) {
            bankChargeSum += member.flywheel().getChargePercent();
        }
        // The tag appears only for banks of two or more. Example: members at 30% and 50% give "
        // (bank 40%, 2 units)".
        String bankTag = bankSize > 1
            ? String.format(" (bank %.0f%%, %d units)", bankChargeSum / bankSize, bankSize)
            : "";

        // PARALLEL arms every member and clears any RPM command, so all members share the load;
        // each row reports RUNNING.
        if (this.bankStrategy == BankStrategy.PARALLEL) {
            for (FlywheelMember member : bank) {
                member.flywheel().clearOutputCommand();
                setFlywheelArmed(member.flywheel(), true);
                float charge = member.flywheel().getChargePercent();
                String detail = bankSize > 1
                    ? String.format("Sharing load: %.0f%%, %s%s", charge, flywheelModeLabel(member.flywheel()), bankTag)
                    : String.format("Armed: %.0f%% charge, %s", charge, flywheelModeLabel(member.flywheel()));
                this.setRuntime(member.row(), RuleStatus.RUNNING, detail);
            }
            return;
        }

        // SEQUENTIAL and SMART arm only the chosen member and disarm the rest.
        boolean smart = this.bankStrategy == BankStrategy.SMART;
        FlywheelMember active = this.chooseSequentialActive(bank);
        for (FlywheelMember member : bank) {
            boolean isActive = (member == active);
            setFlywheelArmed(member.flywheel(), isActive);

            // Only the active member of a SMART bank gets an RPM command. Every other member, and
            // all members under SEQUENTIAL, have any earlier command cleared, so a member that
            // loses its turn stops holding speed.
            if (isActive && smart) {
                // Hold this member at the configured output RPM.
                member.flywheel().commandOutputRpm(this.targetRpm);
            } else {
                member.flywheel().clearOutputCommand();
            }

            float charge = member.flywheel().getChargePercent();
            if (isActive) {
                String detail = smart
                    ? String.format("Smart: holding %d RPM, %.0f%%%s", this.targetRpm, charge, bankTag)
                    : String.format("Active: %.0f%%, %s%s", charge, flywheelModeLabel(member.flywheel()), bankTag);
                this.setRuntime(member.row(), RuleStatus.RUNNING, detail);
            } else {
                // Standby members report COUNTDOWN, so the GUI shows them as waiting and
                // canManualPause still allows pausing them.
                this.setRuntime(member.row(), RuleStatus.COUNTDOWN,
                    String.format("Standby: %.0f%% held%s", charge, bankTag));
            }
        }
    }

    /**
     * Example: A armed at 1.5%, B at 40%, C at 60%. A is not above 2%, so the highest charge, C,
     * is picked. Ties keep the earlier row because of the strict comparison. Starting at -1 means
     * a bank where every member is at 0% still gets a member.
     */
    private FlywheelMember chooseSequentialActive(java.util.List<FlywheelMember> bank) {
        // Stay on an armed member while it is above SEQUENTIAL_ADVANCE_PCT.
        // Otherwise, swap to whichever member currently has the most charge.
        FlywheelMember best = null;
        float bestCharge = -1f;
        for (FlywheelMember member : bank) {
            float charge = member.flywheel().getChargePercent();
            if (member.flywheel().isDischargeArmed() && charge > SEQUENTIAL_ADVANCE_PCT) {
                return member;
            }
            if (charge > bestCharge) {
                bestCharge = charge;
                best = member;
            }
        }
        return best;
    }

    /**
     * Returns an empty list when the level, block id, either corner or the registry block is
     * missing, which evaluateRow reports as NO_MACHINES.
     */
    private List<BlockPos> collectMatchingMachines(MachineSelectionCardData data) {
        List<BlockPos> result = new ArrayList<>();
        if (this.level == null || data.getMachineBlockId() == null) {
            return result;
        }

        BlockPos min = data.getMinCorner();
        BlockPos max = data.getMaxCorner();
        if (min == null || max == null) {
            return result;
        }

        Block targetBlock = BuiltInRegistries.BLOCK.get(data.getMachineBlockId());
        if (targetBlock == null) {
            return result;
        }

        // The corners are inclusive. betweenClosed hands back one reused mutable position, so each
        // match is stored as an immutable copy.
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            if (this.level.getBlockState(pos).is(targetBlock)) {
                result.add(pos.immutable());
            }
        }

        return result;
    }

    /**
     * Merges the per-machine results: the flags are OR-ed, and each machine's fingerprints are
     * folded in together with its position, so identical contents at two machines still produce
     * different hashes.
     */
    private MachineObservation collectObservation(List<BlockPos> machinePositions) {
        MachineObservation observation = new MachineObservation();

        // The fold depends on order; it stays stable because collectMatchingMachines walks an
        // unchanged area in the same order every time.
        for (BlockPos pos : machinePositions) {
            MachineObservation machineObservation = this.observeMachine(pos);
            observation.processingActive |= machineObservation.processingActive;
            observation.inputAvailable |= machineObservation.inputAvailable;
            observation.fingerprint = hashLong(observation.fingerprint, pos.asLong());
            observation.fingerprint = hashLong(observation.fingerprint, machineObservation.fingerprint);
            observation.contentFingerprint = hashLong(observation.contentFingerprint, pos.asLong());
            observation.contentFingerprint = hashLong(observation.contentFingerprint, machineObservation.contentFingerprint);
        }

        return observation;
    }

    /**
     * Returns an empty observation (no activity, fingerprints at 1) when there is no level;
     * otherwise it picks a workspace scan based on the block entity's type.
     */
    private MachineObservation observeMachine(BlockPos pos) {
        MachineObservation observation = new MachineObservation();
        if (this.level == null) {
            return observation;
        }

        BlockEntity blockEntity = this.level.getBlockEntity(pos);
        // Cases are tried top to bottom and the first matching type wins. Presses and mixers also
        // report their own running flag; other basin operators report only their workspace.
        // Anything unrecognised, including no block entity, falls back to the block and the one
        // below plus nearby loose items.
        switch (blockEntity) {
            case BasinOperatingBlockEntity basinOperatingBlockEntity -> {
                if (basinOperatingBlockEntity instanceof MechanicalPressBlockEntity press) {
                    observation.processingActive = press.pressingBehaviour != null && press.pressingBehaviour.running;
                } else if (basinOperatingBlockEntity instanceof MechanicalMixerBlockEntity mixer) {
                    observation.processingActive = mixer.running;
                }

                this.observeBasinWorkspace(pos, observation);
            }

            case CrushingWheelControllerBlockEntity controller -> this.observeCrushingWheelController(pos, controller, observation);

            case CrushingWheelBlockEntity crushingWheel -> this.observeCrushingWheelWorkspace(pos, observation);

            case MillstoneBlockEntity millstone -> this.observeMillstoneWorkspace(pos, millstone, observation);

            case SawBlockEntity saw -> this.observeSawWorkspace(pos, saw, observation);

            case DeployerBlockEntity deployer -> this.observeDeployerWorkspace(pos, deployer.getBlockState(), observation);

            case EncasedFanBlockEntity fan -> this.observeFanWorkspace(pos, fan, observation);

            case null, default -> {
                this.observeNearbyInventories(pos, observation);
                this.observeNearbyItemEntities(pos, observation);
            }
        }

        return observation;
    }

    private void observeBasinWorkspace(BlockPos pos, MachineObservation observation) {
        // Watches the machine, the block under it and the basin two blocks down, plus items in the
        // box from the basin up to the block above it.
        BlockPos basinPos = pos.below(2);
        this.observeInventories(List.of(pos, pos.below(), basinPos), observation);
        this.observeItemEntities(createBlockBounds(basinPos, pos.below()).inflate(0.25D), observation);
    }

    private void observeCrushingWheelWorkspace(BlockPos pos, MachineObservation observation) {
        boolean observedController = false;
        // Directions along the wheel's own axis are skipped, leaving the four sides where a paired
        // wheel could sit.
        Direction.Axis wheelAxis = this.level != null && this.level.getBlockState(pos).hasProperty(BlockStateProperties.AXIS)
            ? this.level.getBlockState(pos).getValue(BlockStateProperties.AXIS)
            : null;

        for (Direction direction : Direction.values()) {
            if (wheelAxis != null && direction.getAxis() == wheelAxis) {
                continue;
            }

            BlockPos sideControllerPos = pos.relative(direction);
            BlockPos sideWheelPos = pos.relative(direction, 2);
            if (this.level == null) {
                continue;
            }

            // A pair is recognised by a controller one block away and a second wheel two blocks
            // away in the same direction. The first valid controller is observed and the search
            // stops, so a shared controller is counted once per wheel.
            if (this.level.getBlockEntity(sideWheelPos) instanceof CrushingWheelBlockEntity
                && this.level.getBlockEntity(sideControllerPos) instanceof CrushingWheelControllerBlockEntity controller) {
                if (this.observeCrushingWheelController(sideControllerPos, controller, observation)) {
                    observedController = true;
                    break;
                }
            }
        }

        // With no valid controller beside it, the wheel is treated like an unknown machine and
        // only its block, the block below and nearby items are watched.
        if (!observedController) {
            this.observeNearbyInventories(pos, observation);
            this.observeNearbyItemEntities(pos, observation);
        }
    }

    private boolean observeCrushingWheelController(BlockPos pos, CrushingWheelControllerBlockEntity controller,
        MachineObservation observation) {
        if (this.level == null) {
            return false;
        }

        BlockState state = this.level.getBlockState(pos);
        // A controller whose state lacks the VALID property, or has it false, reports nothing and
        // returns false, which lets the wheel caller fall back to a nearby scan.
        if (!state.hasProperty(CrushingWheelControllerBlock.VALID) || !state.getValue(CrushingWheelControllerBlock.VALID)) {
            return false;
        }

        // OR-ed rather than assigned, so one occupied controller keeps the observation active even
        // when other checks report nothing.
        observation.processingActive |= controller.isOccupied();
        this.observeItemHandler(pos, controller.inventory, observation);
        this.observeItemEntities(new AABB(pos).inflate(0.5D), observation);
        return true;
    }

    private void observeMillstoneWorkspace(BlockPos pos, MillstoneBlockEntity millstone, MachineObservation observation) {
        // A timer above zero is read as the millstone working. Only its input inventory and items
        // in the two-block column from the millstone upward are watched.
        observation.processingActive = millstone.timer > 0;
        this.observeItemHandler(pos, millstone.inputInv, observation);
        this.observeItemEntities(createBlockBounds(pos, pos.above()).inflate(0.2D), observation);
    }

    private void observeDeployerWorkspace(BlockPos pos, BlockState state, MachineObservation observation) {
        // Without a facing property the deployer is watched like an unknown machine; otherwise its
        // own and frontal columns are.
        Direction facing = this.resolveFacingDirection(state);
        if (facing == null) {
            this.observeNearbyInventories(pos, observation);
            this.observeNearbyItemEntities(pos, observation);
            return;
        }

        BlockPos front = pos.relative(facing);
        // The deployer, the block under it, the block it faces and the block under that; the
        // checked set inside observeInventories drops duplicates.
        List<BlockPos> watchedPositions = new ArrayList<>(List.of(pos, pos.below(), front, front.below()));
        this.observeInventories(watchedPositions, observation);
        this.observeItemEntities(createBlockBounds(front, front.below()).inflate(0.35D), observation);
    }

    private void observeSawWorkspace(BlockPos pos, SawBlockEntity saw, MachineObservation observation) {
        // The saw's own inventory is always read. Front and back columns are added only when a
        // facing can be found, so a saw without one is watched at its own column alone.
        BlockState sawState = saw.getBlockState();
        Direction facing = this.resolveFacingDirection(sawState);
        List<BlockPos> watchedPositions = new ArrayList<>(List.of(pos, pos.below()));

        if (facing != null) {
            BlockPos front = pos.relative(facing);
            BlockPos back = pos.relative(facing.getOpposite());
            watchedPositions.add(front);
            watchedPositions.add(front.below());
            watchedPositions.add(back);
            watchedPositions.add(back.below());
        }

        this.observeItemHandler(pos, saw.inventory, observation);
        this.observeInventories(watchedPositions, observation);

        // Item box: the saw's block grown by 0.55, stretched 0.75 blocks toward its facing, then
        // grown another 0.2 on every side.
        AABB itemBounds = new AABB(pos).inflate(0.55D);
        if (facing != null) {
            itemBounds = itemBounds.expandTowards(facing.getStepX() * 0.75D, facing.getStepY() * 0.75D, facing.getStepZ() * 0.75D);
        }

        this.observeItemEntities(itemBounds.inflate(0.2D), observation);
    }

    private void observeFanWorkspace(BlockPos pos, EncasedFanBlockEntity fan, MachineObservation observation) {
        if (this.level == null) {
            return;
        }

        // The air current's direction is preferred; the block state's facing is used only when the
        // current reports none.
        Direction facing = fan.getAirCurrent().direction;
        if (facing == null) {
            facing = this.resolveFacingDirection(fan.getBlockState());
        }

        if (facing == null) {
            this.observeNearbyItemEntities(pos, observation);
            return;
        }

        // Scan distance is at least 4 blocks, capped at 16 for the flow-limit query, and at least
        // 1 block. Example: with maxDistance 20 the query uses 16; a flow limit of 6.2 rounds up
        // to 7, so the 7 blocks in front of the fan are watched.
        float maxDistance = Math.max(4.0f, fan.getAirCurrent().maxDistance);
        int flowLimit = Math.max(1, Mth.ceil(AirCurrent.getFlowLimit(this.level, pos, Math.min(16.0f, maxDistance), facing)));
        AABB airVolume = createBlockBounds(pos.relative(facing), pos.relative(facing, flowLimit)).inflate(0.15D);
        this.observeInventoriesInBounds(airVolume, observation);
        this.observeItemEntities(airVolume, observation);
    }

    private void observeNearbyInventories(BlockPos pos, MachineObservation observation) {
        this.observeInventories(List.of(pos, pos.below()), observation);
    }

    private void observeInventories(List<BlockPos> positions, MachineObservation observation) {
        if (this.level == null) {
            return;
        }

        // The checked set lives for one call, so a position listed twice is read once, but
        // separate calls may read the same block again.
        Set<BlockPos> checked = new HashSet<>();
        for (BlockPos checkPos : positions) {
            this.observeInventoryAtPos(checkPos, observation, checked);
        }
    }

    private void observeInventoriesInBounds(AABB bounds, MachineObservation observation) {
        if (this.level == null) {
            return;
        }

        int minX = Mth.floor(bounds.minX);
        int minY = Mth.floor(bounds.minY);
        int minZ = Mth.floor(bounds.minZ);
        // The small offset keeps a box that ends exactly on a block edge from reaching into the
        // next block. Example: maxX 5.0 floors to 4, so x runs 3 to 4 for a box starting at 3.0.
        int maxX = Mth.floor(bounds.maxX - 0.000001D);
        int maxY = Mth.floor(bounds.maxY - 0.000001D);
        int maxZ = Mth.floor(bounds.maxZ - 0.000001D);

        Set<BlockPos> checked = new HashSet<>();
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    this.observeInventoryAtPos(new BlockPos(x, y, z), observation, checked);
                }
            }
        }
    }

    private void observeInventoryAtPos(BlockPos pos, MachineObservation observation, Set<BlockPos> checked) {
        if (this.level == null) {
            return;
        }

        // Positions may be mutable, so an immutable copy is what goes into the checked set and
        // into the block entity lookup.
        BlockPos immutablePos = pos.immutable();
        if (!checked.add(immutablePos)) {
            return;
        }

        BlockEntity blockEntity = this.level.getBlockEntity(immutablePos);
        if (blockEntity == null) {
            return;
        }

        if (blockEntity instanceof BeltBlockEntity beltBlockEntity) {
            // Every segment of a belt maps to its controller belt, and the controller position is
            // recorded as checked, so a long belt is read once per scan however many of its blocks
            // are watched.
            BeltBlockEntity controllerBelt = beltBlockEntity.getControllerBE();
            BlockPos beltPos = controllerBelt != null ? controllerBelt.getBlockPos() : beltBlockEntity.getBlockPos();
            if (!checked.add(beltPos)) {
                return;
            }

            // Each transported stack adds its place along the belt to the exact fingerprint, so
            // items moving on the belt count as activity; the content fingerprint sees only item
            // type and count.
            for (TransportedItemStack transported : (controllerBelt != null ? controllerBelt : beltBlockEntity).getInventory().getTransportedItems()) {
                if (transported == null || transported.stack.isEmpty()) {
                    continue;
                }

                observation.inputAvailable = true;
                observation.fingerprint = hashLong(
                    observation.fingerprint,
                    Objects.hash(beltPos.asLong(), BuiltInRegistries.ITEM.getKey(transported.stack.getItem()),
                        transported.stack.getCount(), transported.beltPosition)
                );
                observation.contentFingerprint = hashLong(
                    observation.contentFingerprint,
                    Objects.hash(BuiltInRegistries.ITEM.getKey(transported.stack.getItem()), transported.stack.getCount())
                );
            }

            return;
        }

        // Asks the level for the item-handler capability with a null side. Blocks without one add
        // nothing.
        IItemHandler itemHandler = blockEntity.getLevel()
            .getCapability(Capabilities.ItemHandler.BLOCK, blockEntity.getBlockPos(), null);
        if (itemHandler != null) {
            this.observeItemHandler(immutablePos, itemHandler, observation);
        }
    }

    private void observeItemHandler(BlockPos pos, IItemHandler itemHandler, MachineObservation observation) {
        // Slot number and position go into the exact fingerprint, so a stack moving between slots
        // counts as a change while the content fingerprint stays the same.
        for (int slot = 0; slot < itemHandler.getSlots(); slot++) {
            ItemStack stack = itemHandler.getStackInSlot(slot);
            if (stack.isEmpty()) {
                continue;
            }

            observation.inputAvailable = true;
            observation.fingerprint = hashLong(observation.fingerprint,
                Objects.hash(pos.asLong(), slot, BuiltInRegistries.ITEM.getKey(stack.getItem()), stack.getCount()));
            observation.contentFingerprint = hashLong(observation.contentFingerprint,
                Objects.hash(BuiltInRegistries.ITEM.getKey(stack.getItem()), stack.getCount()));
        }
    }

    private void observeNearbyItemEntities(BlockPos pos, MachineObservation observation) {
        this.observeItemEntities(new AABB(pos).inflate(0.4D), observation);
    }

    private boolean updateMechanicalSawInputBuffer(RuleRuntime runtime, MachineSelectionCardData data,
        MachineObservation observation) {
        // Non-saw rows always clear the buffer. Example for a saw: activity sets 30 and returns
        // true; the following quiet passes give 20 (true), 10 (true), then 0 (false).
        if (!MECHANICAL_SAW_ID.equals(data.getMachineBlockId())) {
            runtime.mechanicalSawInputBufferTicks = 0;
            return false;
        }

        if (observation.processingActive || observation.inputAvailable) {
            runtime.mechanicalSawInputBufferTicks = MECHANICAL_SAW_INPUT_BUFFER_TICKS;
            return true;
        }

        runtime.mechanicalSawInputBufferTicks = Math.max(0, runtime.mechanicalSawInputBufferTicks - EVALUATION_INTERVAL_TICKS);
        return runtime.mechanicalSawInputBufferTicks > 0;
    }

    private void observeItemEntities(AABB bounds, MachineObservation observation) {
        if (this.level == null) {
            return;
        }

        // Every non-empty item entity in the box marks input as available, even one that is just
        // lying there.
        List<ItemEntity> items = this.level.getEntitiesOfClass(ItemEntity.class, bounds);
        for (ItemEntity itemEntity : items) {
            ItemStack stack = itemEntity.getItem();
            if (stack.isEmpty()) {
                continue;
            }

            observation.inputAvailable = true;
            // Coordinates are rounded to tenths of a block, so drifting items change the exact
            // fingerprint while the content fingerprint stays tied to item type and count.
            observation.fingerprint = hashLong(
                observation.fingerprint,
                Objects.hash(BuiltInRegistries.ITEM.getKey(stack.getItem()), stack.getCount(),
                    Math.round(itemEntity.getX() * 10.0D),
                    Math.round(itemEntity.getY() * 10.0D),
                    Math.round(itemEntity.getZ() * 10.0D))
            );
            observation.contentFingerprint = hashLong(
                observation.contentFingerprint,
                Objects.hash(BuiltInRegistries.ITEM.getKey(stack.getItem()), stack.getCount())
            );
        }
    }

    /**
     * FACING is checked before HORIZONTAL_FACING; null means neither exists, and callers then fall
     * back to plainer scans.
     */
    private Direction resolveFacingDirection(BlockState state) {
        if (state.hasProperty(BlockStateProperties.FACING)) {
            return state.getValue(BlockStateProperties.FACING);
        }

        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            return state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        }

        return null;
    }

    /**
     * Turns two inclusive block corners into a box covering both. Example: (2,4,2) and (2,5,2)
     * give x 2 to 3, y 4 to 6, z 2 to 3.
     */
    private AABB createBlockBounds(BlockPos first, BlockPos second) {
        return new AABB(
            Math.min(first.getX(), second.getX()),
            Math.min(first.getY(), second.getY()),
            Math.min(first.getZ(), second.getZ()),
            Math.max(first.getX(), second.getX()) + 1,
            Math.max(first.getY(), second.getY()) + 1,
            Math.max(first.getZ(), second.getZ()) + 1
        );
    }

    @Nullable
    private SafetyClutchLinkData getLinkedTargetData(int row) {
        // Null for a missing or unlinked card, which the manual pause and reset paths turn into
        // LINK_ERROR.
        ItemStack linkStack = this.getClutchLinkStack(row);
        if (!(linkStack.getItem() instanceof SafetyClutchLinkCardItem)) {
            return null;
        }

        SafetyClutchLinkData linkData = SafetyClutchLinkCardItem.getData(linkStack);
        return linkData.isLinked() ? linkData : null;
    }

    @Nullable
    private SafetyClutchBE resolveSafetyClutch(SafetyClutchLinkData linkData) {
        return this.resolveLinkedBlockEntity(linkData) instanceof SafetyClutchBE safetyClutchBE
            ? safetyClutchBE
            : null;
    }

    @Nullable
    private ControlClutchBE resolveControlClutch(SafetyClutchLinkData linkData) {
        return this.resolveLinkedBlockEntity(linkData) instanceof ControlClutchBE controlClutchBE
            ? controlClutchBE
            : null;
    }

    /**
     * Resolves the linked target's block entity: same-dimension always,
     * cross-dimension only when the controller is at TRT and AntennaRange allows it.
     */
    @Nullable
    private BlockEntity resolveLinkedBlockEntity(SafetyClutchLinkData linkData) {
        // Any missing link field gives null. Crossing dimensions needs a server level, a running
        // server, the TRT tier, a loaded target level and AntennaRange.canReach approving both
        // positions.
        if (this.level == null || !linkData.isLinked() || linkData.getDimensionId() == null || linkData.getClutchPos() == null) {
            return null;
        }

        // A same-dimension lookup never consults the antenna tier.
        if (Objects.equals(this.level.dimension().location(), linkData.getDimensionId())) {
            return this.level.getBlockEntity(linkData.getClutchPos());
        }

        if (!(this.level instanceof ServerLevel serverLevel) || this.level.getServer() == null) {
            return null;
        }

        if (this.antennaTier != AntennaTier.TRT) {
            return null;
        }

        ResourceKey<Level> targetDimension = ResourceKey.create(Registries.DIMENSION, linkData.getDimensionId());
        ServerLevel targetLevel = this.level.getServer().getLevel(targetDimension);
        if (targetLevel == null || !AntennaRange.canReach(serverLevel, this.worldPosition, targetLevel,
                linkData.getClutchPos(), this.antennaTier)) {
            return null;
        }

        return targetLevel.getBlockEntity(linkData.getClutchPos());
    }

    /**
     * Returns false only when the target's block entity cannot be resolved as the expected type;
     * every caller then releases the row and reports LINK_ERROR.
     */
    private boolean applyLinkedState(int row, SafetyClutchLinkData linkData, boolean namedOutputOn, int redstonePower) {
        if (linkData.getTargetType() == SafetyClutchLinkData.TargetType.KINETIC_FLYWHEEL) {
            KineticFlywheelBE flywheel = this.resolveKineticFlywheel(linkData);
            if (flywheel == null) {
                return false;
            }

            setFlywheelArmed(flywheel, namedOutputOn);
            return true;
        }

        if (linkData.getTargetType() == SafetyClutchLinkData.TargetType.CONTROL_CLUTCH) {
            ControlClutchBE controlClutch = this.resolveControlClutch(linkData);
            if (controlClutch == null) {
                return false;
            }

            // The entry is identified by this controller's position and the row, and
            // releaseLinkedTarget clears it with the same pair.
            controlClutch.applyControllerState(this.worldPosition, row, namedOutputOn, redstonePower);
            return true;
        }

        SafetyClutchBE safetyClutch = this.resolveSafetyClutch(linkData);
        if (safetyClutch == null) {
            return false;
        }

        // A safety clutch has no level input: run maps to manualReset and stop maps to manualTrip,
        // and either is called on every pass that applies a state.
        if (namedOutputOn) {
            safetyClutch.manualReset();
        } else {
            safetyClutch.manualTrip();
        }
        return true;
    }

    private void setRuntime(int row, RuleStatus status, String detail) {
        RuleRuntime runtime = this.runtimes[row];
        // Syncs only when the status or the detail text actually changes. A countdown whose
        // seconds tick down therefore syncs on each evaluation, while a steady row does not.
        if (runtime.status != status || !Objects.equals(runtime.detail, detail)) {
            runtime.status = status;
            runtime.detail = detail;
            this.markForClientSync();
        }
    }

    private void resetRuntimeForSlot(int slot) {
        // Both slots of a row share one runtime. Example: slot 7 is the link card of row 3 (7 /
        // 2), so it clears the same runtime as slot 6.
        int row = slot / 2;
        this.releaseLinkedTarget(row);
        this.runtimes[row].clearForCardChange();
    }

    /**
     * Undoes what the controller did to the last remembered target and forgets it. With no
     * remembered link it only clears the stop flags.
     */
    private void releaseLinkedTarget(int row) {
        RuleRuntime runtime = this.runtimes[row];
        if (!runtime.hasRememberedLink()) {
            runtime.controllerHeldStopped = false;
            runtime.manualStopLatched = false;
            return;
        }

        SafetyClutchLinkData rememberedLink = runtime.getRememberedLink();
        BlockEntity linkedBlockEntity = this.resolveLinkedBlockEntity(rememberedLink);
        // Whether to restore is read before the flags are cleared, and the link is resolved before
        // it is forgotten, so a second call finds no link and returns early.
        boolean shouldRelease = runtime.controllerHeldStopped;
        runtime.clearRememberedLink();
        runtime.controllerHeldStopped = false;
        runtime.manualStopLatched = false;

        if (linkedBlockEntity == null) {
            return;
        }

        if (rememberedLink.getTargetType() == SafetyClutchLinkData.TargetType.KINETIC_FLYWHEEL) {
            if (linkedBlockEntity instanceof KineticFlywheelBE flywheel) {
                flywheel.clearOutputCommand();
                setFlywheelArmed(flywheel, true);
            }
            return;
        }

        if (rememberedLink.getTargetType() == SafetyClutchLinkData.TargetType.CONTROL_CLUTCH) {
            if (linkedBlockEntity instanceof ControlClutchBE controlClutch) {
                // A control clutch has the controller's entry removed whether or not the row was
                // holding it stopped.
                controlClutch.clearControllerState(this.worldPosition, row);
            }
            return;
        }

        // A safety clutch is reset only if the controller was holding it stopped; a clutch the
        // controller had left running is not touched.
        if (!shouldRelease || !(linkedBlockEntity instanceof SafetyClutchBE safetyClutchBE)) {
            return;
        }

        safetyClutchBE.manualReset();
    }

    private void markForClientSync() {
        this.needsClientSync = true;
        this.clientSyncTimer = 0;
    }

    /**
     * Flag 3 sends the block update to clients; clearing the flag first means changes marked later
     * start a new 10-tick wait.
     */
    private void syncToClient() {
        if (this.level == null) {
            return;
        }

        this.needsClientSync = false;
        this.clientSyncTimer = 0;
        this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), 3);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // The FE state, the cards, the antenna tier, the strategy, the RPM and every runtime are
        // written. The saw buffer is not part of a runtime's saved data, so it restarts at zero
        // after a load.
        super.saveAdditional(tag, registries);
        this.feConsumer.save(tag);
        tag.put("Inventory", this.inventory.serializeNBT(registries));
        tag.putString("AntennaTier", this.antennaTier.name());
        tag.putString("BankStrategy", this.bankStrategy.name());
        tag.putInt("TargetRpm", this.targetRpm);

        ListTag runtimeList = new ListTag();
        for (RuleRuntime runtime : this.runtimes) {
            runtimeList.add(runtime.save());
        }
        tag.put("Runtimes", runtimeList);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Also runs on the client through handleUpdateTag and onDataPacket, so the GUI sees the
        // same cards, runtimes and settings as the server.
        this.feConsumer.load(tag);
        this.inventory.deserializeNBT(registries, tag.getCompound("Inventory"));
        this.antennaTier = AntennaTier.byName(tag.getString("AntennaTier"));
        this.bankStrategy = BankStrategy.fromName(tag.getString("BankStrategy"));
        // An absent key keeps the current value, 64 on a new block; a present one is clamped into
        // 16 to 256.
        if (tag.contains("TargetRpm")) {
            this.targetRpm = Mth.clamp(tag.getInt("TargetRpm"), TARGET_RPM_MIN, TARGET_RPM_MAX);
        }

        // Runtimes are reset first and then replaced by the saved entries. With fewer saved
        // entries the rest stay reset; entries beyond 16 are ignored.
        for (RuleRuntime runtime : this.runtimes) {
            runtime.clearForCardChange();
        }

        if (tag.contains("Runtimes")) {
            ListTag runtimeList = tag.getList("Runtimes", Tag.TAG_COMPOUND);
            for (int i = 0; i < Math.min(runtimeList.size(), this.runtimes.length); i++) {
                this.runtimes[i] = RuleRuntime.load(runtimeList.getCompound(i));
            }
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag carries the full save data, inventory included, so clients can draw the
        // card labels and row states.
        CompoundTag tag = super.getUpdateTag(registries);
        this.saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Loads the tag through the same path as a world load; there is no separate client-side
        // format.
        this.loadAdditional(tag, registries);
    }

    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // Wraps getUpdateTag into the packet sent by sendBlockUpdated; onDataPacket below reads it
        // back.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
        // A packet without a tag is ignored and client state stays as it was.
        CompoundTag tag = packet.getTag();
        if (tag != null) {
            this.loadAdditional(tag, registries);
        }
    }

    public static int getMachineSlotIndex(int row) {
        return row * 2;
    }

    public static int getLinkSlotIndex(int row) {
        return row * 2 + 1;
    }

    /**
     * Folds a value into a running hash as seed × 31 + value, letting long overflow wrap. Example:
     * seed 1 with value 5 gives 36. Order matters, so the same values in a different order give a
     * different result.
     */
    private static long hashLong(long seed, long value) {
        return 31 * seed + value;
    }

    /**
     * Result of one scan. Both fingerprints start at 1, so a scan that finds no items gives the
     * same value on every pass and never looks like a change.
     */
    private static class MachineObservation {
        private boolean processingActive;
        private boolean inputAvailable;
        private long fingerprint = 1L;
        private long contentFingerprint = 1L;
    }

    /**
     * State the rule logic keeps for one row between passes, saved with the block. The manual and
     * idle paths in the controller read and write its fields directly.
     */
    public static class RuleRuntime {
        private RuleStatus status = RuleStatus.INCOMPLETE;
        private String detail = "Insert both cards to start this rule";
        /**
         * Quiet time in ticks, grown by 10 per quiet pass and measured against the grace window
         * plus the card's timeout.
         */
        private int idleTicks;
        private long lastActivityGameTime;
        private long lastFingerprint;
        private long lastContentFingerprint;
        private boolean hasObservation;
        private boolean controllerHeldStopped;
        private boolean manualStopLatched;
        /**
         * Countdown used only for saw rows. It is not part of save or load, so it is zero after a
         * load.
         */
        private int mechanicalSawInputBufferTicks;
        @Nullable
        private ResourceLocation linkedDimensionId;
        @Nullable
        private BlockPos linkedClutchPos;
        /**
         * Reset to SAFETY_CLUTCH when the link is cleared, so a cleared runtime is read as a plain
         * safety clutch until a link is remembered again.
         */
        private SafetyClutchLinkData.TargetType linkedTargetType = SafetyClutchLinkData.TargetType.SAFETY_CLUTCH;

        public RuleStatus getStatus() {
            return this.status;
        }

        public String getDetail() {
            return this.detail;
        }

        public int getIdleTicks() {
            return this.idleTicks;
        }

        public boolean isControllerHeldStopped() {
            return this.controllerHeldStopped;
        }

        public boolean isManualStopLatched() {
            return this.manualStopLatched;
        }

        public void rememberLink(SafetyClutchLinkData linkData) {
            this.linkedDimensionId = linkData.getDimensionId();
            this.linkedClutchPos = linkData.getClutchPos();
            this.linkedTargetType = linkData.getTargetType();
        }

        public boolean hasRememberedLink() {
            // Both the dimension and the position must be set; the target type alone does not
            // count as a remembered link.
            return this.linkedDimensionId != null && this.linkedClutchPos != null;
        }

        public SafetyClutchLinkData getRememberedLink() {
            // Builds a new link data object from the stored fields each call, so
            // releaseLinkedTarget can resolve the target even after the card that set it is gone.
            SafetyClutchLinkData linkData = new SafetyClutchLinkData();
            linkData.setTargetType(this.linkedTargetType);
            linkData.setDimensionId(this.linkedDimensionId);
            linkData.setClutchPos(this.linkedClutchPos);
            return linkData;
        }

        public void clearRememberedLink() {
            this.linkedDimensionId = null;
            this.linkedClutchPos = null;
            this.linkedTargetType = SafetyClutchLinkData.TargetType.SAFETY_CLUTCH;
        }

        /**
         * Full wipe used on card changes and before a load. Unlike resetObservation, it also
         * clears the status text, the stop flags, the activity time and the remembered link.
         */
        private void clearForCardChange() {
            this.status = RuleStatus.INCOMPLETE;
            this.detail = "Insert both cards to start this rule";
            this.idleTicks = 0;
            this.lastActivityGameTime = 0L;
            this.lastFingerprint = 0L;
            this.lastContentFingerprint = 0L;
            this.hasObservation = false;
            this.controllerHeldStopped = false;
            this.manualStopLatched = false;
            this.mechanicalSawInputBufferTicks = 0;
            this.clearRememberedLink();
        }

        /**
         * Drops only what the idle logic learned, so the next complete pass counts as a first
         * observation. The status, the stop flags and the remembered link are kept.
         */
        private void resetObservation() {
            this.idleTicks = 0;
            this.lastFingerprint = 0L;
            this.lastContentFingerprint = 0L;
            this.hasObservation = false;
            this.mechanicalSawInputBufferTicks = 0;
        }

        /**
         * The dimension and position are written only when set, so loading leaves them null when
         * they were never remembered.
         */
        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("Status", this.status.name());
            tag.putString("Detail", this.detail);
            tag.putInt("IdleTicks", this.idleTicks);
            tag.putLong("LastActivityGameTime", this.lastActivityGameTime);
            tag.putLong("LastFingerprint", this.lastFingerprint);
            tag.putLong("LastContentFingerprint", this.lastContentFingerprint);
            tag.putBoolean("HasObservation", this.hasObservation);
            tag.putBoolean("ControllerHeldStopped", this.controllerHeldStopped);
            tag.putBoolean("ManualStopLatched", this.manualStopLatched);
            if (this.linkedDimensionId != null) {
                tag.putString("LinkedDimensionId", this.linkedDimensionId.toString());
            }
            if (this.linkedClutchPos != null) {
                tag.putLong("LinkedClutchPos", this.linkedClutchPos.asLong());
            }
            tag.putString("LinkedTargetType", this.linkedTargetType.name());
            return tag;
        }

        private static RuleRuntime load(CompoundTag tag) {
            RuleRuntime runtime = new RuleRuntime();
            // An unknown status name keeps the default INCOMPLETE instead of failing; the
            // remaining fields use the tag's defaults for missing keys.
            try {
                runtime.status = RuleStatus.valueOf(tag.getString("Status"));
            } catch (IllegalArgumentException ignored) {
            }

            runtime.detail = tag.getString("Detail");
            runtime.idleTicks = tag.getInt("IdleTicks");
            runtime.lastActivityGameTime = tag.getLong("LastActivityGameTime");
            runtime.lastFingerprint = tag.getLong("LastFingerprint");
            runtime.lastContentFingerprint = tag.getLong("LastContentFingerprint");
            runtime.hasObservation = tag.getBoolean("HasObservation");
            runtime.controllerHeldStopped = tag.getBoolean("ControllerHeldStopped");
            runtime.manualStopLatched = tag.getBoolean("ManualStopLatched");
            // A dimension string that does not parse gives null, which makes hasRememberedLink
            // false for this runtime.
            if (tag.contains("LinkedDimensionId")) {
                runtime.linkedDimensionId = ResourceLocation.tryParse(tag.getString("LinkedDimensionId"));
            }
            if (tag.contains("LinkedClutchPos")) {
                runtime.linkedClutchPos = BlockPos.of(tag.getLong("LinkedClutchPos"));
            }
            runtime.linkedTargetType = SafetyClutchLinkData.TargetType.fromName(tag.getString("LinkedTargetType"));
            return runtime;
        }
    }
}
