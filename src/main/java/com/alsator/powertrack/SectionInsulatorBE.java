/*
 * Holds a status and two SectionView readings pushed in through report, syncs them to clients, and
 * on the client drives one LampGlow per lamp from them. On the server, tick falls back to
 * SEARCHING when no report has arrived for more than 20 game ticks. addBehaviours registers a
 * Create track-targeting behaviour of type PowerTrack.INSULATOR. The goggle tooltip and the NBT
 * read and write use the same three fields, and NBT also carries whether the block has been
 * oriented.
 */
package com.alsator.powertrack;

import com.alsator.power.FeGoggle;
import com.alsator.powertrack.client.PowerTrackLights;
import com.alsator.powertrack.core.LampGlow;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.content.trains.track.TrackTargetingBehaviour;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Section Insulator: sits on the track and shows, with a lamp at each end, what the section
 * on that side is doing. It holds no energy; it only displays what is reported to it.
 */
public class SectionInsulatorBE extends SmartBlockEntity implements IHaveGoggleInformation {

    /** Local x of each lamp on the model, left then right, in 16ths of a block. */
    public static final double[] LAMP_X = {4, 12};

    /** What the insulator knows about itself. */
    public enum Status {
        /** Nothing has reported for it recently; it is on no track. */
        SEARCHING,
        /** It is on ordinary track, with nothing to insulate. */
        NOT_POWER_TRACK,
        /** It ends a section: the lamps mean something. */
        WORKING
    }

    /**
     * Created in addBehaviours, so it is null until the SmartBlockEntity base has called that.
     */
    public TrackTargetingBehaviour<InsulatorPoint> edgePoint;

    // Shown:
    private Status status = Status.SEARCHING;
    /**
     * Both views start as NONE, so lamp(), write and the tooltip have a reading before the first
     * report.
     */
    private SectionView left = SectionView.NONE;
    private SectionView right = SectionView.NONE;

    /**
     * Set by orientOnce and saved to NBT, so the facing is adjusted at most once, even across
     * reloads.
     */
    private boolean oriented;

    // Game time of the last report.
    private long reportedAt = Long.MIN_VALUE;

    // Set when a stored change has not yet been sent to clients.
    private boolean unsent;

    /** One glow per lamp. */
    private final LampGlow[] glows = {new LampGlow(), new LampGlow()};

    public SectionInsulatorBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        edgePoint = new TrackTargetingBehaviour<>(this, PowerTrack.INSULATOR);
        behaviours.add(edgePoint);
    }

    @Override
    public void tick() {
        super.tick();
        if (getLevel() == null) return;

        // The client only animates the synced fields; the timeout below runs on the server alone.
        if (getLevel().isClientSide) {
            // Lamps only glow while the insulator is working, and only for live or collecting
            // sections.
            boolean lit = false;
            for (int i = 0; i < 2; i++) {
                // A lamp reads 0 unless the insulator is WORKING, and the next line also turns
                // DEAD and IDLE into 0, so LampGlow only ever gets LIVE (2), COLLECTING (3) or 0.
                int t = status == Status.WORKING ? lamp(i).state() : 0;
                glows[i].tick(t == SectionView.LIVE || t == SectionView.COLLECTING ? t : 0);
                // A lamp counts as lit when it has a colour and its glow at partial tick 1 is
                // above half strength.
                lit |= glows[i].colour() != 0 && glows[i].glow(1) > 0.5f;
            }

            // Called at most once per tick, even when both lamps are lit.
            if (lit)
                PowerTrackLights.lamp(this, worldPosition);
            return;
        }

        // A status loaded from NBT starts its timeout from the first server tick.
        if (reportedAt == Long.MIN_VALUE && status != Status.SEARCHING)
            reportedAt = getLevel().getGameTime();

        // If nothing has reported for a second, fall back to SEARCHING.
        if (reportedAt != Long.MIN_VALUE
            && getLevel().getGameTime() - reportedAt > 20L
            && status != Status.SEARCHING) {
            // Example: last report at tick 100; at tick 121 the gap is 21 > 20, so empty views are
            // reported as SEARCHING. The Long.MIN_VALUE check skips blocks never reported and
            // keeps the subtraction from overflowing; the SEARCHING check stops this repeating
            // every tick.
            report(Status.SEARCHING, SectionView.NONE, SectionView.NONE, getLevel().getGameTime());
        }
    }

    /**
     * Takes a fresh reading. Changes to state, feeder or car counts are sent at once; changes
     * only in flow are sent at most every 10 ticks.
     */
    public void report(Status status, SectionView left, SectionView right, long gameTime) {
        // Refreshed on every call, even when nothing changed, so a steady reporter keeps the
        // timeout in tick from firing.
        reportedAt = gameTime;

        // True on any difference between the records, flow included.
        boolean geometry = status != this.status
            || !left.equals(this.left) || !right.equals(this.right);

        // Ignores flow; any other change here is sent straight away.
        boolean liveData = status != this.status
            || left.state() != this.left.state() || right.state() != this.right.state()
            || left.feeders() != this.left.feeders() || right.feeders() != this.right.feeders()
            || left.cars() != this.left.cars() || right.cars() != this.right.cars();

        // Fields are stored before sendData so the packet carries the new values.
        this.status = status;
        this.left = left;
        this.right = right;
        unsent |= geometry;

        // && binds before ||: flow alone changing from 40 to 50 at tick 1234 is stored at once
        // and sent at tick 1240.
        if (liveData || unsent && gameTime % 10 == 0) {
            unsent = false;
            setChanged();
            sendData();
        }
    }

    /**
     * Aligns FACING with the given horizontal direction, the first time it is called only.
     */
    public void orientOnce(Direction away) {
        // A vertical direction returns before oriented is set, so a later horizontal call can
        // still orient the block.
        if (oriented || getLevel() == null || away.getAxis().isVertical()) return;
        oriented = true;

        BlockState state = getBlockState();
        // Only a FACING on the other axis is rewritten; NORTH stays NORTH when away is SOUTH,
        // because both lie on the Z axis.
        if (state.hasProperty(HorizontalDirectionalBlock.FACING)
            && state.getValue(HorizontalDirectionalBlock.FACING).getAxis() != away.getAxis())
            getLevel().setBlock(worldPosition, state.setValue(HorizontalDirectionalBlock.FACING, away), Block.UPDATE_ALL);

        // Marks the entity dirty even when the block state is left alone, so the oriented flag is
        // saved.
        setChanged();
    }

    public Direction facing() {
        BlockState state = getBlockState();
        // NORTH is the fallback when the state has no FACING property.
        return state.hasProperty(HorizontalDirectionalBlock.FACING) ? state.getValue(HorizontalDirectionalBlock.FACING) : Direction.NORTH;
    }

    /** Lamp 0 points counter-clockwise of FACING, lamp 1 clockwise. */
    public Direction lampDirection(int lamp) {
        // Any index other than 0 is treated as lamp 1, as lamp() does.
        return lamp == 0 ? facing().getCounterClockWise() : facing().getClockWise();
    }

    /**
     * Lamp 0 shows the left view and any other index the right.
     */
    public SectionView lamp(int lamp) {
        return lamp == 0 ? left : right;
    }

    /** The colour a lamp is showing. */
    public int lampColour(int lamp) { return glows[lamp].colour(); }

    /** How strongly a lamp is glowing at the given partial tick. */
    public float lampGlow(int lamp, float partialTick) { return glows[lamp].glow(partialTick); }

    public Status status() {
        return status;
    }

    // ---------------------------------------------------------------------- goggles

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        tooltip.add(FeGoggle.title(Component.translatable(getBlockState().getBlock().getDescriptionId())));

        // Only WORKING lists per-lamp lines; the other two statuses give a single warning.
        switch (status) {
            case SEARCHING -> tooltip.add(FeGoggle.warn("    Not on a track yet"));
            case NOT_POWER_TRACK ->
                tooltip.add(FeGoggle.warn("    On ordinary track: nothing to insulate"));
            case WORKING -> {
                tooltip.add(FeGoggle.dim("    Ends a section: nothing crosses the gap"));

                for (int i = 0; i < 2; i++) {
                    SectionView lamp = lamp(i);
                    // The lamp's world direction names the line, e.g. "east" becomes "East lamp:
                    // ".
                    String name = lampDirection(i).getName();
                    tooltip.add(lamp.stateLine("    " + Character.toUpperCase(name.charAt(0))
                                                + name.substring(1) + " lamp: "));
                    // Feeder and car counts appear only while the player sneaks.
                    if (isPlayerSneaking)
                        tooltip.add(lamp.countsLine());
                }
            }
        }
        // Always true, so the tooltip is shown for every status.
        return true;
    }

    // ---------------------------------------------------------------------- nbt

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        // Status is stored as its enum ordinal, so the order of the Status constants is part of
        // the saved format.
        tag.putByte(NBT_STATUS, (byte) status.ordinal());
        tag.put(NBT_LEFT, left.write());
        tag.put(NBT_RIGHT, right.write());
        // Written to client packets as well as saves.
        tag.putBoolean(NBT_ORIENTED, oriented);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        Status[] all = Status.values();
        // floorMod maps any byte into range: 5 and -1 both become 2 (WORKING), and a missing tag
        // reads 0 (SEARCHING).
        status = all[Math.floorMod(tag.getByte(NBT_STATUS), all.length)];
        left = SectionView.read(tag.getCompound(NBT_LEFT));
        right = SectionView.read(tag.getCompound(NBT_RIGHT));
        oriented = tag.getBoolean(NBT_ORIENTED);
    }

    /**
     * Lamp keys are numbered to match lamp indices 0 and 1, i.e. left and right.
     */
    private static final String NBT_STATUS = "Status";
    private static final String NBT_LEFT = "Lamp0";
    private static final String NBT_RIGHT = "Lamp1";
    private static final String NBT_ORIENTED = "Oriented";
}
