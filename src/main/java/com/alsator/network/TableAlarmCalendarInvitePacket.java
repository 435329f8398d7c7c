/*
 * Carries one calendar event and a target player name from a client to the server, where the event
 * is stored in each target's saved calendar. Both values travel inside a single NBT compound under
 * the keys "Event" and "TargetName". The handler runs on the server thread and resolves "@a" to
 * every online player except the sender; any other name is looked up among online players first
 * and in the server profile cache second. It then stores one invitation per target UUID, sends a
 * fresh calendar list to each target that is online, and reports the result to the sender.
 */
package com.alsator.network;

import com.alsator.alarm.TableAlarmCalendarEvent;
import com.alsator.alarm.TableAlarmCalendarSavedData;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class TableAlarmCalendarInvitePacket implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<TableAlarmCalendarInvitePacket> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("create_stats", "table_alarm_calendar_invite"));

    public static final StreamCodec<FriendlyByteBuf, TableAlarmCalendarInvitePacket> STREAM_CODEC =
            StreamCodec.of((buf, pkt) -> pkt.encode(buf), TableAlarmCalendarInvitePacket::new);

    private final TableAlarmCalendarEvent event;
    /**
     * Always trimmed and at most 32 characters long, because both constructors pass it through
     * sanitizeTargetName; it is empty when the tag could not be read.
     */
    private final String targetName;

    public TableAlarmCalendarInvitePacket(TableAlarmCalendarEvent event, String targetName) {
        this.event = event;
        this.targetName = sanitizeTargetName(targetName);
    }

    /**
     * If readNbt yields null, or load returns null, the event becomes a placeholder with a random
     * UUID. A null tag also gives an empty name, which the handler rejects before doing anything.
     */
    public TableAlarmCalendarInvitePacket(FriendlyByteBuf buf) {
        CompoundTag nbt = buf.readNbt();
        TableAlarmCalendarEvent loadedEvent =
                nbt == null ? null : TableAlarmCalendarEvent.load(nbt.getCompound("Event"));
        this.event = loadedEvent == null
                ? new TableAlarmCalendarEvent(UUID.randomUUID(), null, 0, "Event")
                : loadedEvent;
        // The name is sanitized again on receipt, so a sent value longer than 32 characters is cut
        // to 32 here as well.
        this.targetName = nbt == null ? "" : sanitizeTargetName(nbt.getString("TargetName"));
    }

    public void encode(FriendlyByteBuf buf) {
        CompoundTag nbt = new CompoundTag();
        nbt.put("Event", event.save());
        nbt.putString("TargetName", targetName);
        buf.writeNbt(nbt);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(TableAlarmCalendarInvitePacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) ctx.player();
            // A blank name ends the handler with no message to the sender.
            if (player == null || player.getServer() == null || pkt.targetName.isBlank()) return;

            MinecraftServer server = player.getServer();
            List<TargetPlayer> targets = resolveTargets(server, pkt.targetName, player);
            if (targets.isEmpty()) {
                player.displayClientMessage(Component.translatable(
                        "message.create_stats.table_alarm.invite_target_not_found", pkt.targetName), false);
                return;
            }

            TableAlarmCalendarSavedData data =
                    TableAlarmCalendarSavedData.get(server.overworld());
            // The invitation is built once and added to every target's calendar.
            TableAlarmCalendarEvent invitedEvent =
                    pkt.event.asInvitationFrom(player.getGameProfile().getName());
            for (TargetPlayer target : targets) {
                data.addEvent(target.id(), invitedEvent);
                // A target found only through the profile cache has no online player, so its event
                // is stored but no packet is sent.
                if (target.onlinePlayer() != null) {
                    PacketDistributor.sendToPlayer(target.onlinePlayer(),
                            new TableAlarmCalendarDataPacket(data.getEvents(target.id())));
                }
            }

            player.displayClientMessage(Component.translatable(
                    "message.create_stats.table_alarm.invite_sent", targetLabel(targets)), false);
        });
    }

    private static List<TargetPlayer> resolveTargets(MinecraftServer server, String targetName,
                                                     ServerPlayer sender) {
        // Matches "@a" in any case. Because the sender is skipped, the list is empty when the
        // sender is alone online, and the handler then reports "@a" as not found.
        if ("@a".equalsIgnoreCase(targetName)) {
            List<TargetPlayer> targets = new ArrayList<>();
            for (ServerPlayer online : server.getPlayerList().getPlayers()) {
                if (online.getUUID().equals(sender.getUUID())) continue;
                targets.add(new TargetPlayer(
                        online.getUUID(), online.getGameProfile().getName(), online));
            }
            return targets;
        }

        TargetPlayer target = resolveTarget(server, targetName);
        return target == null ? List.of() : List.of(target);
    }

    /**
     * Online names are compared in lower case with Locale.ROOT, so "steve" finds "Steve". The
     * profile cache is queried with the name as given. A cached profile with no id, or no match at
     * all, gives null.
     */
    private static TargetPlayer resolveTarget(MinecraftServer server, String targetName) {
        String normalized = targetName.toLowerCase(Locale.ROOT);
        for (ServerPlayer online : server.getPlayerList().getPlayers()) {
            if (online.getGameProfile().getName().toLowerCase(Locale.ROOT).equals(normalized)) {
                return new TargetPlayer(online.getUUID(), online.getGameProfile().getName(), online);
            }
        }

        if (server.getProfileCache() != null) {
            Optional<GameProfile> cachedProfile = server.getProfileCache().get(targetName);
            if (cachedProfile.isPresent()) {
                GameProfile profile = cachedProfile.get();
                return profile.getId() == null
                        ? null
                        : new TargetPlayer(profile.getId(), profile.getName(), null);
            }
        }

        return null;
    }

    /**
     * One target is shown by its stored name. Any other count uses the count message; for three
     * targets it receives 3. An empty list never reaches here because the handler returns first.
     */
    private static Component targetLabel(List<TargetPlayer> targets) {
        if (targets.size() == 1) return Component.literal(targets.get(0).name());
        return Component.translatable(
                "message.create_stats.table_alarm.invite_target_count", targets.size());
    }

    /**
     * Null becomes "". Surrounding spaces are trimmed before the 32-character cap, so "  Alex  "
     * becomes "Alex" and a 40-character name keeps its first 32 characters.
     */
    private static String sanitizeTargetName(String targetName) {
        String trimmed = targetName == null ? "" : targetName.trim();
        return trimmed.length() > 32 ? trimmed.substring(0, 32) : trimmed;
    }

    /**
     * onlinePlayer is null when the target was found only in the profile cache.
     */
    private record TargetPlayer(UUID id, String name, ServerPlayer onlinePlayer) {
    }
}
