/*
 * Sends a full stage light configuration from client to server and applies it to the light block
 * entity at a position. STREAM_CODEC goes through encode and the buffer constructor, which must
 * handle the fourteen fields in exactly the same order: position, six ints, three booleans, then
 * four ints. handle runs on the server thread and rejects unloaded positions and players more than
 * 64 blocks away. It passes every setting except lit to StageLightBE.applyConfig and applies lit
 * as the LIT property of the block state.
 */
package com.alsator.network;

import com.alsator.block.StageLightBlock;
import com.alsator.blockentity.StageLightBE;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class StageLightConfigPacket implements CustomPacketPayload {

    public static final Type<StageLightConfigPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "stage_light_config"));

    public static final StreamCodec<FriendlyByteBuf, StageLightConfigPacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> pkt.encode(buf),
            StageLightConfigPacket::new
    );

    /**
     * Values are carried exactly as sent, and this class checks no ranges on any of them.
     */
    private final BlockPos pos;
    private final int pan;
    private final int tilt;
    private final int range;
    private final int brightness;
    private final int focus;
    private final int tint;
    private final boolean beamVisible;
    private final boolean volumetric;
    /**
     * Unlike the other settings, lit is kept in the block state rather than passed to the block
     * entity; see handle.
     */
    private final boolean lit;
    private final int beamWidth;
    private final int lightSpread;
    private final int effect;
    private final int effectSpeed;

    public StageLightConfigPacket(BlockPos pos, int pan, int tilt, int range, int brightness, int focus, int tint,
                                  boolean beamVisible, boolean volumetric, boolean lit,
                                  int beamWidth, int lightSpread, int effect, int effectSpeed) {
        this.pos = pos;
        this.pan = pan;
        this.tilt = tilt;
        this.range = range;
        this.brightness = brightness;
        this.focus = focus;
        this.tint = tint;
        this.beamVisible = beamVisible;
        this.volumetric = volumetric;
        this.lit = lit;
        this.beamWidth = beamWidth;
        this.lightSpread = lightSpread;
        this.effect = effect;
        this.effectSpeed = effectSpeed;
    }

    public StageLightConfigPacket(FriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        // Each int uses readInt and writeInt, so it takes a fixed four bytes whatever its value.
        this.pan = buf.readInt();
        this.tilt = buf.readInt();
        this.range = buf.readInt();
        this.brightness = buf.readInt();
        this.focus = buf.readInt();
        this.tint = buf.readInt();
        // Reordering any read here without the same change in encode shifts every later field and
        // corrupts the packet.
        this.beamVisible = buf.readBoolean();
        this.volumetric = buf.readBoolean();
        this.lit = buf.readBoolean();
        this.beamWidth = buf.readInt();
        this.lightSpread = buf.readInt();
        this.effect = buf.readInt();
        this.effectSpeed = buf.readInt();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeInt(pan);
        buf.writeInt(tilt);
        buf.writeInt(range);
        buf.writeInt(brightness);
        buf.writeInt(focus);
        buf.writeInt(tint);
        buf.writeBoolean(beamVisible);
        buf.writeBoolean(volumetric);
        buf.writeBoolean(lit);
        buf.writeInt(beamWidth);
        buf.writeInt(lightSpread);
        buf.writeInt(effect);
        buf.writeInt(effectSpeed);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(StageLightConfigPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) {
                Level level = sp.level();
                // Checked before any block access, so the handler never reads from an unloaded
                // position.
                if (!level.isLoaded(pkt.pos)) return;
                // A squared distance above 4096 means the player is more than 64 blocks from the
                // block centre, and the packet is dropped.
                if (sp.distanceToSqr(pkt.pos.getX() + 0.5, pkt.pos.getY() + 0.5, pkt.pos.getZ() + 0.5) > 64 * 64) return;

                BlockEntity be = level.getBlockEntity(pkt.pos);
                if (be instanceof StageLightBE light) {
                    light.applyConfig(pkt.pan, pkt.tilt, pkt.range, pkt.brightness, pkt.focus, pkt.tint,
                            pkt.beamVisible, pkt.volumetric, pkt.beamWidth, pkt.lightSpread, pkt.effect, pkt.effectSpeed);

                    // The state is read after applyConfig, so the LIT comparison uses the block's
                    // current state.
                    BlockState state = level.getBlockState(pkt.pos);
                    // hasProperty skips blocks whose state has no LIT property, and setBlock runs
                    // only when the value differs, so an unchanged lit flag causes no block
                    // update.
                    if (state.hasProperty(StageLightBlock.LIT) && state.getValue(StageLightBlock.LIT) != pkt.lit) {
                        // Flag 3 both notifies neighbours and sends the new state to clients.
                        level.setBlock(pkt.pos, state.setValue(StageLightBlock.LIT, pkt.lit), 3);
                    }
                }
            }
        });
    }
}
