/*
 * Publishes a player's edited freight manifest for the station that a clipboard block is linked
 * to. The client sends the clipboard position, the manifest version it last loaded and its draft
 * lines, and the codec writes and reads those three fields in that order. On the server, handle
 * runs a chain of checks: reach, clipboard present, link complete, dimension loaded, lines valid,
 * station live, ownership and version match. Only when every check passes does it replace the
 * lines, bump the version and store the manifest. Whatever the outcome, a finally block sends a
 * FreightManifestClipboardStatePacket back, flagged with whether the save committed.
 */
package com.alsator.network;

import com.alsator.blockentity.FreightManifestClipboardBE;
import com.alsator.train.manifest.DeliveryOrderBoardView;
import com.alsator.train.manifest.FreightManifest;
import com.alsator.train.manifest.FreightManifestLine;
import com.alsator.train.manifest.FreightManifestLogic;
import com.alsator.train.manifest.FreightManifestSavedData;
import com.alsator.train.manifest.FreightManifestStationResolver;
import com.alsator.train.manifest.FreightManifestValidationResult;
import com.alsator.train.manifest.FreightStationCargoView;
import com.alsator.train.manifest.FreightStationLink;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class SaveFreightManifestPacket implements CustomPacketPayload {

    public static final Type<SaveFreightManifestPacket> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_stats", "save_freight_manifest")
    );

    /**
     * Both directions delegate to this class, so encode and the buffer constructor must keep the
     * same field order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SaveFreightManifestPacket> STREAM_CODEC =
        StreamCodec.of(
            (buf, p) -> p.encode(buf),
            SaveFreightManifestPacket::new
        );

    private final BlockPos pos;
    private final int expectedVersion;
    private final List<FreightManifestLine> lines;

    public SaveFreightManifestPacket(BlockPos pos, int expectedVersion, List<FreightManifestLine> lines) {
        this.pos = pos;
        this.expectedVersion = expectedVersion;
        // Each line goes through copy() into a fresh list, so the packet never holds the caller's
        // list.
        this.lines = new ArrayList<>();
        for (FreightManifestLine line : lines) {
            this.lines.add(line.copy());
        }
    }

    public SaveFreightManifestPacket(RegistryFriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        this.expectedVersion = buf.readVarInt();
        int count = buf.readVarInt();
        // The count is checked before any line is decoded, so a negative count or one above 32
        // aborts decoding with an exception.
        if (count < 0 || count > 32) {
            throw new IllegalArgumentException("Freight manifest line count " + count
                + " exceeds maximum of 32");
        }
        this.lines = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            lines.add(FreightManifestLine.decode(buf));
        }
    }

    /**
     * This must mirror the buffer constructor: position, version, count, then lines. It does not
     * cap the list itself, so a list of more than 32 lines would encode but be refused on the
     * receiving side.
     */
    public void encode(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeVarInt(expectedVersion);
        buf.writeVarInt(lines.size());
        for (FreightManifestLine line : lines) {
            line.encode(buf);
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SaveFreightManifestPacket packet, IPayloadContext context) {
        // enqueueWork runs the body on the main thread, where the level, block entities and saved
        // data can be touched.
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player == null) return;

            // The finally block reads both of these. committed becomes true only after putManifest
            // returns, and a null linkSnapshot means the handler stopped before reading the link,
            // so a placeholder view is sent.
            boolean committed = false;
            FreightStationLink linkSnapshot = null;
            try {
            // 64 is a squared distance, which is 8 blocks from the block's center. For example, a
            // player 6 blocks away gives 36 and passes, while 9 blocks gives 81 and is refused.
            if (player.distanceToSqr(packet.pos.getX() + 0.5, packet.pos.getY() + 0.5, packet.pos.getZ() + 0.5) > 64) {
                player.displayClientMessage(Component.literal("Too far from the clipboard to publish. Your draft was kept.")
                    .withStyle(ChatFormatting.RED), false);
                return;
            }
            BlockEntity be = player.level().getBlockEntity(packet.pos);
            if (!(be instanceof FreightManifestClipboardBE clipboard)) {
                player.displayClientMessage(Component.literal("The clipboard is gone. Nothing was published.")
                    .withStyle(ChatFormatting.RED), false);
                return;
            }

            FreightStationLink link = clipboard.getStationLink();
            // The link is captured before it is checked, so any return from here on still rebuilds
            // the reply from this link and not from the placeholder.
            linkSnapshot = link;
            if (!link.isLinked() || link.getStationDimension() == null || link.getStationId() == null) {
                player.displayClientMessage(Component.translatable(
                    "message.create_stats.freight_manifest.not_linked").withStyle(ChatFormatting.RED), false);
                return;
            }

            // The stored dimension id is turned into a level key, and getLevel gives null when
            // that level is not loaded.
            ServerLevel stationLevel = player.server.getLevel(
                ResourceKey.create(Registries.DIMENSION, link.getStationDimension()));
            if (stationLevel == null) {
                player.displayClientMessage(Component.translatable(
                    "message.create_stats.freight_manifest.dimension_unloaded").withStyle(ChatFormatting.RED), false);
                return;
            }

            // Validation runs before the station is looked up, so a malformed draft is refused
            // with the validator's own message whether or not the station is reachable.
            FreightManifestValidationResult validation = FreightManifestLogic.validate(packet.lines);
            if (!validation.isValid()) {
                player.displayClientMessage(Component.literal(validation.getMessage()).withStyle(ChatFormatting.RED), false);
                return;
            }

            // This id is the key the manifest is later stored under, and null means the station
            // cannot be resolved right now.
            UUID stationId = FreightManifestStationResolver.resolveLiveStationId(stationLevel, link);
            if (stationId == null) {
                player.displayClientMessage(Component.literal(
                    "Linked station is unavailable. Load its chunk or relink the clipboard to a station.")
                    .withStyle(ChatFormatting.RED), false);
                return;
            }

            FreightManifestSavedData data = FreightManifestSavedData.get(stationLevel);
            // Ownership and version are judged against this server-side manifest, never against
            // anything the client sent.
            FreightManifestStationResolver.StationView authoritative =
                FreightManifestStationResolver.captureStationView(stationLevel, link);
            FreightManifest manifest = authoritative.manifest();
            // An unowned manifest may be published by anyone. An owned one may only be published
            // by its owner or by a player with permission level 2 or higher.
            if (manifest.getOwnerId() != null
                && !manifest.getOwnerId().equals(player.getUUID())
                && !player.hasPermissions(2)) {
                player.displayClientMessage(Component.translatable(
                    "message.create_stats.freight_manifest.no_permission").withStyle(ChatFormatting.RED), false);
                return;
            }
            // The client's version must match the current one exactly. For example, a draft opened
            // at version 5 is refused if another save has already moved the manifest to 6, and the
            // stored manifest is left untouched.
            if (manifest.getVersion() != packet.expectedVersion) {
                player.displayClientMessage(Component.translatable(
                    "message.create_stats.freight_manifest.version_conflict").withStyle(ChatFormatting.RED), false);
                player.displayClientMessage(Component.literal(
                    "Your draft was kept. Reopen the clipboard to load the current orders before editing again.")
                    .withStyle(ChatFormatting.RED), false);
                return;
            }
            // The first player to publish to an unowned manifest becomes its owner.
            if (manifest.getOwnerId() == null) manifest.setOwnerId(player.getUUID());

            // The lines are set and the version is bumped before storing, so the saved copy
            // carries the new version. The next save must then send that number as
            // expectedVersion.
            manifest.setLines(packet.lines);
            manifest.bumpVersion();
            data.putManifest(stationId, manifest, stationLevel.getGameTime());
            committed = true;
            player.displayClientMessage(Component.translatable(
                "message.create_stats.freight_manifest.saved").withStyle(ChatFormatting.GOLD), false);
            } finally {
                // This runs on every early return as well. It rebuilds the view from the live
                // station when a link was captured, and otherwise builds an empty manifest with
                // unavailable cargo and board views.
                FreightManifestStationResolver.StationView finalView = linkSnapshot != null
                    ? FreightManifestStationResolver.captureStationView(player.server, linkSnapshot)
                    : new FreightManifestStationResolver.StationView(
                        new FreightManifest(),
                        FreightStationCargoView.unavailable("Clipboard out of reach."),
                        DeliveryOrderBoardView.empty(player.level().getGameTime(), "Clipboard out of reach."));
                // The reply always goes to the sender. committed lets the client tell a successful
                // publish from a refusal that kept the draft.
                PacketDistributor.sendToPlayer(player,
                    new FreightManifestClipboardStatePacket(
                        packet.pos,
                        finalView.manifest(),
                        finalView.cargoView(),
                        finalView.deliveryBoard(),
                        true,
                        committed));
            }
        });
    }
}
