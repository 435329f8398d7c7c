/*
 * Holds a vehicle light's server-side input and its client-side display state. Each server tick
 * combines neighbour redstone with a short-lived computer signal from drive, asks the block's kind
 * for a glow and writes it into the block state. hail stores a sequence start and sends it through
 * getUpdateTag and getUpdatePacket, and loadAdditional rebuilds it on the client. The client also
 * keeps the last shown level and a HeadlightState, and registers with ClientLightOwners while
 * loaded.
 */
package com.alsator.vehiclelight;

import com.alsator.dynlight.ClientLightOwners;
import com.alsator.flight.bridge.SableBridge;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A vehicle light's block entity: keeps the block's glow in step with its input, and holds the hail the client plays. */
public class VehicleLightBE extends BlockEntity {

    /** Ticks a computer signal stays asserted after its last refresh. */
    private static final int HELD_TICKS = 3;

    /** How often the lamp re-checks whether it sits on a craft, ticks. */
    private static final int CRAFT_CHECK_TICKS = 40;

    /**
     * A computer-driven level from 0 to 15, counted only while game time is at or before
     * commandedUntil.
     */
    private int commanded;
    private long commandedUntil = Long.MIN_VALUE;

    /** Whether this lamp sits on a craft; re-checked every {@link #CRAFT_CHECK_TICKS}. */
    private boolean onCraft;
    /**
     * Starts at 0, so the first server tick checks for a craft at once.
     */
    private int craftCheck;

    /** The hail this lamp last received, in game time; {@code null} = never hailed. */
    private HailSequence.Hail hail;

    /** Level the lens was last shown at, client-side; -1 until first shown. */
    private float shown = -1f;

    /** When {@link #shown} was last set. */
    private long shownNanos;

    /** This lamp's headlight state. */
    private final HeadlightState headlight = new HeadlightState();

    public VehicleLightBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Latches a computer signal for this lamp, held for {@link #HELD_TICKS} past {@code gameTime}. */
    public void drive(int level, long gameTime) {
        // Example: drive(20, 100) stores 15 and holds it through tick 103; a new call within that
        // window extends the hold.
        this.commanded = Math.max(0, Math.min(15, level));
        this.commandedUntil = gameTime + HELD_TICKS;
    }

    /** Releases the computer hold now. */
    public void release() {
        this.commanded = 0;
        this.commandedUntil = Long.MIN_VALUE;
    }

    /** This lamp's effective input: the best neighbour redstone signal or the held computer signal, whichever is higher. */
    public int input() {
        Level level = getLevel();
        if (level == null) return 0;
        // With commandedUntil at Long.MIN_VALUE the held signal is 0, both before any drive call
        // and after release.
        int held = level.getGameTime() <= commandedUntil ? commanded : 0;
        return Math.max(level.getBestNeighborSignal(worldPosition), held);
    }

    /** Starts a hail for this lamp at {@code gameTime}; server-side only, sent to clients with a block update. */
    public void hail(long gameTime, HailSequence.Role role, HailSequence.Place place) {
        Level level = getLevel();
        // Clients never start a hail themselves; they only receive one through the update tag.
        if (level == null || level.isClientSide() || role == null) return;
        this.hail = new HailSequence.Hail(gameTime, role, place == null ? HailSequence.Place.MIDDLE : place);
        BlockState state = getBlockState();
        // Flag 2 sends the change to clients, which carries this entity's update packet and so the
        // new hail tag.
        level.sendBlockUpdated(worldPosition, state, state, 2);
    }

    /** The hail this lamp received; {@code null} = never hailed. */
    public HailSequence.Hail hailing() {
        return hail;
    }

    /** Server tick: keep the block's glow in step with the input. */
    void serverTick() {
        Level level = getLevel();
        if (level == null || !(getBlockState().getBlock() instanceof VehicleLightBlock block)) return;
        if (--craftCheck <= 0) {
            // The check runs only every 40 ticks; between checks the glow uses the last known
            // value.
            onCraft = SableBridge.subLevelAccessOf(this) != null;
            craftCheck = CRAFT_CHECK_TICKS;
        }
        BlockState state = getBlockState();
        VehicleLightGlow glow = block.kind().glow(input(), level.getGameTime(), onCraft);
        // Writing only on change avoids a block update every tick, and flag 2 updates clients
        // without notifying neighbours.
        if (state.getValue(VehicleLightBlock.GLOW) != glow) {
            level.setBlock(worldPosition, state.setValue(VehicleLightBlock.GLOW, glow), 2);
        }
    }

    /** Level this lamp's lens was last shown at, or -1 before it was. */
    public float shownLevel() {
        return shown;
    }

    /** The stamp of {@link #shown}. */
    public long shownNanos() {
        return shownNanos;
    }

    /** Records the level the lens is shown at and its stamp. */
    public void show(float level, long nanos) {
        this.shown = level;
        this.shownNanos = nanos;
    }

    /** This lamp's headlight state. */
    public HeadlightState headlight() {
        return headlight;
    }

    /** The update tag carries the current hail, so a client joining mid-sequence plays it too. */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        if (hail != null) {
            tag.putLong("HailStart", hail.start());
            // The role travels as its ordinal and the place as floats, so the client's place can
            // differ from the server's by float rounding.
            tag.putByte("HailRole", (byte) hail.role().ordinal());
            tag.putFloat("HailRadial", (float) hail.place().radial());
            tag.putFloat("HailLateral", (float) hail.place().lateral());
        }
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /** Restores the hail from the update tag. */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains("HailStart")) {
            // An ordinal no Role has leaves the lamp with no hail; a tag without HailStart keeps
            // the hail already held.
            HailSequence.Role role = HailSequence.Role.byOrdinal(tag.getByte("HailRole"));
            hail = role == null ? null : new HailSequence.Hail(tag.getLong("HailStart"), role,
                    new HailSequence.Place(tag.getFloat("HailRadial"), tag.getFloat("HailLateral")));
        }
    }

    /** Registers this lamp as a client light owner when it loads. */
    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && level.isClientSide()) {
            // Registration and unregistration run only on the client, paired across onLoad,
            // onChunkUnloaded and setRemoved.
            ClientLightOwners.loaded(this);
        }
    }

    /** Unregisters this lamp as its chunk unloads. */
    @Override
    public void onChunkUnloaded() {
        if (level != null && level.isClientSide()) {
            ClientLightOwners.unloaded(this);
        }
        super.onChunkUnloaded();
    }

    /** Unregisters this lamp on removal. */
    @Override
    public void setRemoved() {
        if (level != null && level.isClientSide()) {
            ClientLightOwners.unloaded(this);
        }
        super.setRemoved();
    }
}
