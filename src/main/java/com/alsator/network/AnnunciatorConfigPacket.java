/*
 * Saves an Annunciator's settings together with its watch rules, sent from client to server in one
 * packet. AnnunciatorSettings encodes itself after the position, and the rules follow as a single
 * NBT compound. Both encode and decode keep at most the first eight rules. The handler checks
 * reach on the main thread, then applies the settings before the rules.
 */
package com.alsator.network;

import com.alsator.alarm.annunciator.AnnunciatorSettings;
import com.alsator.alarm.annunciator.WatchRule;
import com.alsator.blockentity.AnnunciatorBE;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: save the Annunciator's settings plus its watch rules in
 * one packet. Rules ship as one NBT blob — {@code {Rules: [...]}} — capped at
 * eight rules on both ends.
 */
public class AnnunciatorConfigPacket implements CustomPacketPayload {

    public static final Type<AnnunciatorConfigPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "annunciator_config"));

    public static final StreamCodec<FriendlyByteBuf, AnnunciatorConfigPacket> STREAM_CODEC =
        StreamCodec.of(
            (buf, pkt) -> pkt.encode(buf),
            AnnunciatorConfigPacket::new
        );

    /**
     * Target block position. It is written first and read first.
     */
    private final BlockPos pos;
    private final AnnunciatorSettings settings;
    /**
     * Ordered watch rules. Both ends truncate this list to its first eight entries.
     */
    private final List<WatchRule> rules;

    public AnnunciatorConfigPacket(BlockPos pos, AnnunciatorSettings settings,
                                   List<WatchRule> rules) {
        this.pos = pos;
        this.settings = settings;
        this.rules = rules;
    }

    /**
     * Decoding constructor. It rebuilds the rule list from the NBT compound that encode produced.
     */
    public AnnunciatorConfigPacket(FriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        this.settings = AnnunciatorSettings.decode(buf);
        // If readNbt returns null, the rule list stays empty. It is not treated as an error.
        CompoundTag tag = buf.readNbt();
        this.rules = new ArrayList<>();
        if (tag != null) {
            // getList with TAG_COMPOUND returns an empty list when the key is missing or holds
            // another type, so bad input gives no rules.
            ListTag list = tag.getList("Rules", Tag.TAG_COMPOUND);
            // Entries past the eighth are skipped. Given twelve rules, only indices 0 to 7 are
            // loaded.
            for (int i = 0; i < list.size() && i < 8; i++) {
                rules.add(WatchRule.load(list.getCompound(i)));
            }
        }
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        settings.encode(buf);
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        // The same cap of eight is applied on the sending side, so the rules written already fit
        // the reader's limit.
        for (int i = 0; i < rules.size() && i < 8; i++)
            list.add(rules.get(i).save());
        tag.put("Rules", list);
        buf.writeNbt(tag);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(AnnunciatorConfigPacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer sp = (ServerPlayer) ctx.player();
            if (sp == null) return;

            // The squared distance must be at most 64, so the player is within 8 blocks of the
            // block centre.
            if (sp.distanceToSqr(packet.pos.getX() + 0.5, packet.pos.getY() + 0.5,
                    packet.pos.getZ() + 0.5) > 64) return;

            if (sp.level().getBlockEntity(packet.pos) instanceof AnnunciatorBE be) {
                // The settings are applied before the rules. Both come from one packet, so the
                // block entity never receives rules without their matching settings.
                be.setSettings(packet.settings);
                be.setRules(packet.rules);
            }
        });
    }
}
