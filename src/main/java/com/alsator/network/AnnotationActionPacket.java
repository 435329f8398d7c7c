/*
 * Sends add, remove and edit requests for the annotations on a Stats Display Panel from client to
 * server. Static factories fill only the fields that their action needs. encode and the buffer
 * constructor write and read the action first, then switch on it so that only those fields travel.
 * On the server, handle checks reach and the block entity, then validates each action. Only a
 * change accepted by the annotation manager marks the block entity dirty and triggers a block
 * update.
 */
package com.alsator.network;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.Annotation;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class AnnotationActionPacket implements CustomPacketPayload {

    /**
     * Sent with writeEnum, so the wire value is the constant's ordinal. Reordering the constants
     * changes what existing senders mean.
     */
    public enum Action { ADD, REMOVE, EDIT }

    private final BlockPos pos;
    private final Action action;

    // ADD fields
    private long tickStamp;
    /**
     * For a marker this equals tickStamp. For a region it is the inclusive end, and the server
     * requires it to be at or after tickStamp.
     */
    private long endTickStamp;
    private String label;
    private int color;
    private Annotation.AnnotationType annotationType;

    // REMOVE/EDIT fields
    private UUID annotationId;

    // EDIT fields
    private String newLabel;
    /**
     * Replacement colour for EDIT. The server forces the alpha byte to full before storing it.
     */
    private int newColor;

    public static final Type<AnnotationActionPacket> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_stats", "annotation_action"));

    public static final StreamCodec<FriendlyByteBuf, AnnotationActionPacket> STREAM_CODEC =
        StreamCodec.of(
            (buf, pkt) -> pkt.encode(buf),
            AnnotationActionPacket::new
        );

    /**
     * Private so that packets are built only through the factories, which keep the action and its
     * fields consistent.
     */
    private AnnotationActionPacket(BlockPos pos, Action action) {
        this.pos = pos;
        this.action = action;
    }

    // Factories
    public static AnnotationActionPacket add(BlockPos pos, long tickStamp, String label, int color) {
        AnnotationActionPacket pkt = new AnnotationActionPacket(pos, Action.ADD);
        pkt.tickStamp = tickStamp;
        // A marker is a zero-length annotation, so its start and end ticks are the same.
        pkt.endTickStamp = tickStamp;
        pkt.label = label;
        pkt.color = color;
        pkt.annotationType = Annotation.AnnotationType.MARKER;
        return pkt;
    }

    /**
     * Builds an ADD packet of type REGION. The tick order is not checked here; the server rejects
     * an end before the start.
     */
    public static AnnotationActionPacket addRegion(BlockPos pos, long startTick, long endTick, String label, int color) {
        AnnotationActionPacket pkt = new AnnotationActionPacket(pos, Action.ADD);
        pkt.tickStamp = startTick;
        pkt.endTickStamp = endTick;
        pkt.label = label;
        pkt.color = color;
        pkt.annotationType = Annotation.AnnotationType.REGION;
        return pkt;
    }

    public static AnnotationActionPacket remove(BlockPos pos, UUID annotationId) {
        AnnotationActionPacket pkt = new AnnotationActionPacket(pos, Action.REMOVE);
        pkt.annotationId = annotationId;
        return pkt;
    }

    public static AnnotationActionPacket edit(BlockPos pos, UUID annotationId, String newLabel, int newColor) {
        AnnotationActionPacket pkt = new AnnotationActionPacket(pos, Action.EDIT);
        pkt.annotationId = annotationId;
        pkt.newLabel = newLabel;
        pkt.newColor = newColor;
        return pkt;
    }

    /**
     * The action goes out before its fields so the decoder knows which branch to read. Labels are
     * capped at 48 characters by writeUtf, the same limit the reader uses.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeEnum(action);
        switch (action) {
            case ADD -> {
                buf.writeLong(tickStamp);
                buf.writeLong(endTickStamp);
                buf.writeUtf(label, 48);
                buf.writeInt(color);
                buf.writeEnum(annotationType);
            }
            case REMOVE -> buf.writeUUID(annotationId);
            case EDIT -> {
                buf.writeUUID(annotationId);
                buf.writeUtf(newLabel, 48);
                buf.writeInt(newColor);
            }
        }
    }

    /**
     * Mirrors encode branch by branch. Fields that belong to other actions stay at their defaults:
     * zero, or null for references.
     */
    public AnnotationActionPacket(FriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        this.action = buf.readEnum(Action.class);
        switch (action) {
            case ADD -> {
                this.tickStamp = buf.readLong();
                this.endTickStamp = buf.readLong();
                this.label = buf.readUtf(48);
                this.color = buf.readInt();
                this.annotationType = buf.readEnum(Annotation.AnnotationType.class);
            }
            case REMOVE -> this.annotationId = buf.readUUID();
            case EDIT -> {
                this.annotationId = buf.readUUID();
                this.newLabel = buf.readUtf(48);
                this.newColor = buf.readInt();
            }
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * All three actions share the reach check (squared distance at most 64, about 8 blocks) and
     * require a StatsDisplayPanelBE at the position. Any failed check returns silently.
     */
    public static void handle(AnnotationActionPacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer sp = (ServerPlayer) ctx.player();
            if (sp == null) return;

            if (sp.distanceToSqr(packet.pos.getX() + 0.5, packet.pos.getY() + 0.5,
                    packet.pos.getZ() + 0.5) > 64) return;

            if (!(sp.level().getBlockEntity(packet.pos) instanceof StatsDisplayPanelBE be)) return;

            switch (packet.action) {
                case ADD -> {
                    // Validate label length
                    String label = packet.label.trim();
                    // After trimming, the label must hold 1 to 48 characters, so a label of only
                    // spaces is rejected.
                    if (label.isEmpty() || label.length() > 48) return;
                    long gameTime = sp.level().getGameTime();
                    if (packet.tickStamp < 0) return;
                    // Start ticks may be at most 20 ticks past the current game time. With a game
                    // time of 1000, 1020 is accepted and 1021 is dropped.
                    if (packet.tickStamp > gameTime + 20) return;
                    if (packet.endTickStamp < packet.tickStamp) return;

                    // The id and the owner come from the server, not the packet. OR-ing 0xFF000000
                    // makes the colour opaque, so 0x00FF8800 is stored as 0xFFFF8800.
                    Annotation a = new Annotation(UUID.randomUUID(), packet.tickStamp,
                        packet.endTickStamp, label, sp.getUUID(),
                        0xFF000000 | packet.color, packet.annotationType);
                    // Only a true result from the manager marks the entity changed and sends a
                    // block update with flag 3, which notifies neighbours and clients.
                    if (be.getAnnotationManager().add(a)) {
                        be.setChanged();
                        sp.level().sendBlockUpdated(packet.pos,
                            be.getBlockState(), be.getBlockState(), 3);
                    }
                }
                case REMOVE -> {
                    // An unknown id ends the request before the ownership check.
                    Annotation existing = be.getAnnotationManager().getById(packet.annotationId);
                    if (existing == null) return;
                    // Only the owner or an operator (permission level 2+) may remove
                    if (!existing.getPlayerUUID().equals(sp.getUUID()) && !sp.hasPermissions(2)) return;
                    if (be.getAnnotationManager().remove(packet.annotationId)) {
                        be.setChanged();
                        sp.level().sendBlockUpdated(packet.pos,
                            be.getBlockState(), be.getBlockState(), 3);
                    }
                }
                case EDIT -> {
                    Annotation existing = be.getAnnotationManager().getById(packet.annotationId);
                    if (existing == null) return;
                    // Only the owner or an operator (permission level 2+) may edit
                    if (!existing.getPlayerUUID().equals(sp.getUUID()) && !sp.hasPermissions(2)) return;

                    String label = packet.newLabel.trim();
                    // The new label passes the same 1 to 48 character check used for ADD.
                    if (label.isEmpty() || label.length() > 48) return;

                    if (be.getAnnotationManager().edit(packet.annotationId, label, packet.newColor | 0xFF000000)) {
                        be.setChanged();
                        sp.level().sendBlockUpdated(packet.pos,
                            be.getBlockState(), be.getBlockState(), 3);
                    }
                }
            }
        });
    }
}
