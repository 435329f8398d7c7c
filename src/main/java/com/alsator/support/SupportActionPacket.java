/*
 * Client to server: one tier-2 action of the support terminal (gamemode, flight, heal, give, test
 * rig) or the end of the session. handle decides the sender's tier on the server: every action but
 * "end" needs a TIER2 decision, is journaled and audited through SupportSessions.tier2 before it
 * changes anything, and notes the state it changes so that ending a borrowed session undoes it.
 */
package com.alsator.support;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client to server: a support action with an optional argument and count. */
public record SupportActionPacket(String action, String arg, int count) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SupportActionPacket> TYPE =
        new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "support_action"));

    public static final StreamCodec<FriendlyByteBuf, SupportActionPacket> STREAM_CODEC =
        StreamCodec.of(SupportActionPacket::encode, SupportActionPacket::decode);

    public static SupportActionPacket of(String action) {
        return new SupportActionPacket(action, "", 0);
    }

    public static SupportActionPacket of(String action, String arg) {
        return new SupportActionPacket(action, arg, 0);
    }

    public static SupportActionPacket give(String itemId, int count) {
        return new SupportActionPacket("give", itemId, count);
    }

    private static void encode(FriendlyByteBuf buf, SupportActionPacket packet) {
        buf.writeUtf(packet.action, 32);
        buf.writeUtf(packet.arg, 256);
        buf.writeVarInt(packet.count);
    }

    private static SupportActionPacket decode(FriendlyByteBuf buf) {
        return new SupportActionPacket(buf.readUtf(32), buf.readUtf(256), buf.readVarInt());
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SupportActionPacket p, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)
                    || !SupportSessions.allowRequest(player, false)) {
                return;
            }
            if ("end".equals(p.action)) {
                say(player, SupportSessions.endSession(player) ? "Support session ended." : "No support session is open.",
                        ChatFormatting.GREEN);
                return;
            }
            // The server decides; a client's buttons are never proof of its tier.
            SupportPolicy.Decision decision = SupportSessions.access(player);
            if (!decision.atLeast(SupportPolicy.Level.TIER2)) {
                say(player, "Needs Tier 2. You have " + decision.level() + ": " + decision.tier2Note(), ChatFormatting.RED);
                return;
            }
            switch (p.action) {
                case "gamemode" -> {
                    GameType mode = GameType.byName(p.arg, null);
                    if (mode == null) return;
                    SupportSessions.tier2(player, decision, "gamemode", mode.getName());
                    SupportSessions.noteGamemodeBefore(player);
                    player.setGameMode(mode);
                }
                case "fly" -> {
                    SupportSessions.tier2(player, decision, "fly");
                    SupportSessions.noteFlightBefore(player);
                    boolean fly = !player.getAbilities().mayfly;
                    player.getAbilities().mayfly = fly;
                    if (!fly) player.getAbilities().flying = false;
                    player.onUpdateAbilities();
                }
                case "heal" -> {
                    SupportSessions.tier2(player, decision, "heal");
                    player.setHealth(player.getMaxHealth());
                    player.getFoodData().setFoodLevel(20);
                }
                case "give" -> {
                    ResourceLocation id = ResourceLocation.tryParse(p.arg);
                    Item item = id == null ? Items.AIR : BuiltInRegistries.ITEM.get(id);
                    if (item == Items.AIR) return;
                    int count = Math.max(1, Math.min(64, p.count));
                    SupportSessions.tier2(player, decision, "give", id, count);
                    ItemStack stack = new ItemStack(item, count);
                    if (!player.getInventory().add(stack)) player.drop(stack, false);
                }
                case "rig" -> SupportTestRig.place(player, decision, p.arg);
                default -> { }
            }
        });
    }

    private static void say(ServerPlayer player, String text, ChatFormatting colour) {
        player.sendSystemMessage(Component.literal(text).withStyle(colour));
    }
}
