/*
 * Sends the crew's current view, a list of contacts and a list of guns, to the client, where the
 * handler passes it through BattleClientBridge to the client hook. Each list is written as a
 * count, capped by MAX_CONTACTS or MAX_GUNS, followed by each record's fields in declaration
 * order. The decoder reads the same fields in the same order through constructor arguments. Small
 * integer fields such as kind, band, mount and aim travel as single bytes, counts and ids as
 * varints, and measurements as floats.
 */
package com.alsator.battle.net;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: what the crew sees — its contacts and its guns, as data.
 * Contact and gun counts are hard-capped to keep the packet small.
 */
public record BattleWatchPacket(String key, List<ContactLine> contacts,
                                List<GunDetail> guns) implements CustomPacketPayload {

    /**
     * When a list is longer than its cap, only its first entries are sent and the rest are dropped
     * silently, so the order of the list decides which entries survive; for example, 30 contacts
     * send the first 24 and lose the last 6.
     */
    public static final int MAX_CONTACTS = 24;
    public static final int MAX_GUNS = 32;

    /** One other ship as the crew currently knows it: where, how it moves, and
     *  what the crew makes of it. */
    public record ContactLine(int kind, int entityId, String shipId, String name,
                              float range, float bearing, float elevation, float closing,
                              boolean hostile, boolean targetsCrew, float radius, int band) {}

    /** One gun: its mount, its aim and how its yaw and pitch are driven. */
    public record GunDetail(int id, int mount, String yawWhere, String pitchWhere,
                            int yawShare, int pitchShare, int aim,
                            float flight, float lead, float error, float miss,
                            float speed, int yawRpm, int pitchRpm,
                            float yawGain, float pitchGain, float reach) {}

    public static final CustomPacketPayload.Type<BattleWatchPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "battle_watch"));

    public static final StreamCodec<FriendlyByteBuf, BattleWatchPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeUtf(p.key, 128);
                int nc = Math.min(MAX_CONTACTS, p.contacts.size());
                buf.writeVarInt(nc);
                for (int i = 0; i < nc; i++) {
                    ContactLine c = p.contacts.get(i);
                    // kind here and band below are single bytes read back signed, so values
                    // outside -128 to 127 do not round-trip.
                    buf.writeByte(c.kind);
                    buf.writeVarInt(c.entityId);
                    // shipId is capped at 40 characters and name at 64; a longer string fails to
                    // encode.
                    buf.writeUtf(c.shipId, 40);
                    buf.writeUtf(c.name, 64);
                    buf.writeFloat(c.range);
                    buf.writeFloat(c.bearing);
                    buf.writeFloat(c.elevation);
                    buf.writeFloat(c.closing);
                    buf.writeBoolean(c.hostile);
                    buf.writeBoolean(c.targetsCrew);
                    buf.writeFloat(c.radius);
                    buf.writeByte(c.band);
                }
                int ng = Math.min(MAX_GUNS, p.guns.size());
                buf.writeVarInt(ng);
                for (int i = 0; i < ng; i++) {
                    GunDetail g = p.guns.get(i);
                    buf.writeVarInt(g.id);
                    // mount, and aim below, are likewise one signed byte each.
                    buf.writeByte(g.mount);
                    buf.writeUtf(g.yawWhere, 64);
                    buf.writeUtf(g.pitchWhere, 64);
                    buf.writeVarInt(g.yawShare);
                    buf.writeVarInt(g.pitchShare);
                    buf.writeByte(g.aim);
                    buf.writeFloat(g.flight);
                    buf.writeFloat(g.lead);
                    buf.writeFloat(g.error);
                    buf.writeFloat(g.miss);
                    buf.writeFloat(g.speed);
                    buf.writeVarInt(g.yawRpm);
                    buf.writeVarInt(g.pitchRpm);
                    buf.writeFloat(g.yawGain);
                    buf.writeFloat(g.pitchGain);
                    buf.writeFloat(g.reach);
                }
            },
            buf -> {
                String key = buf.readUtf(128);
                // The count is clamped again on read, so a larger claimed count cannot grow the
                // preallocated list past 24.
                int nc = Math.min(MAX_CONTACTS, buf.readVarInt());
                List<ContactLine> contacts = new ArrayList<>(nc);
                for (int i = 0; i < nc; i++) {
                    // Constructor arguments are evaluated left to right, so these reads consume
                    // fields in exactly the order the writer emitted them. Adding or reordering a
                    // record component means changing both sides together and bumping
                    // BattleNet.VERSION.
                    contacts.add(new ContactLine(buf.readByte(), buf.readVarInt(), buf.readUtf(40),
                            buf.readUtf(64), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                            buf.readFloat(), buf.readBoolean(), buf.readBoolean(),
                            buf.readFloat(), buf.readByte()));
                }
                // The same clamp applies to guns, capped at 32.
                int ng = Math.min(MAX_GUNS, buf.readVarInt());
                List<GunDetail> guns = new ArrayList<>(ng);
                for (int i = 0; i < ng; i++) {
                    // The reads follow GunDetail's components exactly, in the same order the
                    // writer above uses.
                    guns.add(new GunDetail(buf.readVarInt(), buf.readByte(),
                            buf.readUtf(64), buf.readUtf(64), buf.readVarInt(), buf.readVarInt(), buf.readByte(),
                            buf.readFloat(), buf.readFloat(), buf.readFloat(),
                            buf.readFloat(), buf.readFloat(),
                            buf.readVarInt(), buf.readVarInt(),
                            buf.readFloat(), buf.readFloat(), buf.readFloat()));
                }
                return new BattleWatchPacket(key, contacts, guns);
            });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BattleWatchPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> BattleClientBridge.watch(pkt));
    }
}
