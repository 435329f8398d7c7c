/*
 * Carries a client's request to change stage lights reached through a battle screen display, and
 * applies that request on the server. encode writes the payload and the buffer constructor reads
 * it back in the same field order, with a presence flag before the optional target id. handle
 * first checks that the player is within 16 blocks of the display. It then branches into one of
 * three paths: switching all lights on or off across every linked observer, saving or recalling a
 * scene by slot, or a single-light action. The single-light path requires a linked observer and a
 * light that observer has detected.
 */
package com.alsator.network;

import com.alsator.battle.BattleLightSnapshot;
import com.alsator.blockentity.BattleScreenDisplayBE;
import com.alsator.blockentity.DamageObserverBE;
import com.alsator.blockentity.StageLightBE;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

public class BattleScreenLightActionPacket implements CustomPacketPayload {
    public static final Type<BattleScreenLightActionPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "battle_screen_light_action"));
    /**
     * Writing goes through encode and reading through the buffer constructor, so those two must
     * keep the same field order.
     */
    public static final StreamCodec<FriendlyByteBuf, BattleScreenLightActionPacket> STREAM_CODEC = StreamCodec.of((buf, packet) -> packet.encode(buf), BattleScreenLightActionPacket::new);

    private final BlockPos displayPos;
    private final BlockPos observerPos;
    /**
     * Holds a packed BlockPos. It is unpacked with BlockPos.of for the world lookup and compared
     * as a raw long against detected light entries.
     */
    private final long lightPos;
    private final Action action;
    /**
     * Null unless a target is supplied; only SET_TARGET reads it.
     */
    @Nullable
    private final UUID targetId;

    public BattleScreenLightActionPacket(BlockPos displayPos, BlockPos observerPos, long lightPos, Action action) {
        // Builds a packet with no target id, for every action except SET_TARGET.
        this(displayPos, observerPos, lightPos, action, null);
    }

    public BattleScreenLightActionPacket(BlockPos displayPos, BlockPos observerPos, long lightPos, Action action, @Nullable UUID targetId) {
        // immutable() stops a mutable position held by the caller from changing the packet after
        // it is built.
        this.displayPos = displayPos.immutable();
        this.observerPos = observerPos.immutable();
        this.lightPos = lightPos;
        this.action = action;
        this.targetId = targetId;
    }

    public BattleScreenLightActionPacket(FriendlyByteBuf buf) {
        this.displayPos = buf.readBlockPos();
        this.observerPos = buf.readBlockPos();
        this.lightPos = buf.readLong();
        this.action = buf.readEnum(Action.class);
        // The boolean mirrors the flag encode writes, so the UUID is read only when one was sent.
        this.targetId = buf.readBoolean() ? buf.readUUID() : null;
    }

    private void encode(FriendlyByteBuf buf) {
        buf.writeBlockPos(this.displayPos);
        buf.writeBlockPos(this.observerPos);
        buf.writeLong(this.lightPos);
        buf.writeEnum(this.action);
        buf.writeBoolean(this.targetId != null);
        if (this.targetId != null) {
            buf.writeUUID(this.targetId);
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BattleScreenLightActionPacket packet, IPayloadContext ctx) {
        // The work is queued onto the main thread, so the block entity reads and writes below
        // happen there rather than on the network thread.
        ctx.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) ctx.player();
            if (player == null || !(player.level() instanceof ServerLevel level)) {
                return;
            }
            // Distance is measured from the block centre and compared squared: 16 blocks gives
            // 256. A player 17 blocks away has 289 > 256 and is refused.
            if (player.distanceToSqr(packet.displayPos.getX() + 0.5, packet.displayPos.getY() + 0.5, packet.displayPos.getZ() + 0.5) > 16.0 * 16.0) {
                player.displayClientMessage(Component.translatable("message.create_stats.battle_screen.too_far"), true);
                return;
            }

            BlockEntity displayBe = level.getBlockEntity(packet.displayPos);
            if (!(displayBe instanceof BattleScreenDisplayBE display)) {
                player.displayClientMessage(Component.translatable("message.create_stats.battle_screen.link_missing"), true);
                return;
            }

            // Bulk on/off ignores observerPos and lightPos and reaches every light of every linked
            // observer. Links whose block entity is not a DamageObserverBE are skipped with no
            // message.
            if (packet.action == Action.ALL_ON || packet.action == Action.ALL_OFF) {
                boolean lit = packet.action == Action.ALL_ON;
                for (var linked : display.getLinkedObservers()) {
                    BlockEntity observerBe = level.getBlockEntity(linked.sourcePos());
                    if (observerBe instanceof DamageObserverBE observer) {
                        forEachLight(observer, light -> light.setLit(lit));
                    }
                }
                return;
            }

            // Scene actions map to slots 0 to 2, and everything else gives -1. Messages show
            // sceneSlot + 1, so SCENE_RECALL_2 becomes slot 1 and appears to the player as 2.
            int sceneSlot = sceneSlotOf(packet.action);
            if (sceneSlot >= 0) {
                if (isSceneSave(packet.action)) {
                    // A positive return selects the success message with the count. Zero selects
                    // the empty-save message.
                    int saved = display.saveLightScene(sceneSlot, level);
                    player.displayClientMessage(saved > 0
                                    ? Component.translatable("message.create_stats.battle_screen.scene_saved", sceneSlot + 1, saved)
                                    : Component.translatable("message.create_stats.battle_screen.scene_save_empty", sceneSlot + 1),
                            true);
                } else {
                    int applied = display.recallLightScene(sceneSlot, level);
                    player.displayClientMessage(applied > 0
                                    ? Component.translatable("message.create_stats.battle_screen.scene_recalled", sceneSlot + 1, applied)
                                    : Component.translatable("message.create_stats.battle_screen.scene_empty", sceneSlot + 1),
                            true);
                }
                return;
            }

            // Only an observer position listed among this display's links may be addressed. Any
            // other position stops here with light_link_missing.
            if (!isLinkedObserver(display, packet.observerPos)) {
                player.displayClientMessage(Component.translatable("message.create_stats.battle_screen.light_link_missing"), true);
                return;
            }

            BlockEntity observerBe = level.getBlockEntity(packet.observerPos);
            // The level is checked here because the light lookup below calls observer.getLevel()
            // directly.
            if (!(observerBe instanceof DamageObserverBE observer) || observer.getLevel() == null) {
                player.displayClientMessage(Component.translatable("message.create_stats.battle_screen.light_link_missing"), true);
                return;
            }

            // A light missing from the detected list triggers one forced rescan and a second
            // check. This lets a recently placed light be found; a second miss reports
            // light_missing.
            if (!isDetectedLight(observer, packet.lightPos)) {
                observer.forceScanObservedVolume();
                if (!isDetectedLight(observer, packet.lightPos)) {
                    player.displayClientMessage(Component.translatable("message.create_stats.battle_screen.light_missing"), true);
                    return;
                }
            }

            // A detected entry alone does not prove a StageLightBE stands at that position, so the
            // block entity type is checked again.
            BlockEntity lightBe = observer.getLevel().getBlockEntity(BlockPos.of(packet.lightPos));
            if (!(lightBe instanceof StageLightBE light)) {
                player.displayClientMessage(Component.translatable("message.create_stats.battle_screen.light_missing"), true);
                return;
            }

            switch (packet.action) {
                case TOGGLE -> light.toggleLit();
                // Range moves in steps of 4, while every other adjust and cycle call moves by 1.
                // The sign gives the direction.
                case RANGE_DOWN -> light.adjustRange(-4);
                case RANGE_UP -> light.adjustRange(4);
                case BRIGHT_DOWN -> light.adjustBrightness(-1);
                case BRIGHT_UP -> light.adjustBrightness(1);
                case FOCUS_DOWN -> light.adjustFocus(-1);
                case FOCUS_UP -> light.adjustFocus(1);
                case WIDTH_DOWN -> light.adjustBeamWidth(-1);
                case WIDTH_UP -> light.adjustBeamWidth(1);
                case SPREAD_DOWN -> light.adjustLightSpread(-1);
                case SPREAD_UP -> light.adjustLightSpread(1);
                case COLOR_PREV -> light.cycleColor(-1);
                case COLOR_NEXT -> light.cycleColor(1);
                case TOGGLE_BEAM -> light.toggleBeamVisible();
                case TOGGLE_FOG -> light.toggleVolumetric();
                // Without a target id this case does nothing and shows no message.
                case SET_TARGET -> {
                    if (packet.targetId != null) {
                        light.setBattleTarget(packet.targetId);
                        player.displayClientMessage(Component.translatable("message.create_stats.battle_screen.light_tracking"), true);
                    }
                }
                case CLEAR_TARGET -> {
                    light.clearBattleTarget();
                    player.displayClientMessage(Component.translatable("message.create_stats.battle_screen.light_tracking_cleared"), true);
                }
                case EFFECT_PREV -> light.cycleEffect(-1);
                case EFFECT_NEXT -> light.cycleEffect(1);
                case EFFECT_SPEED_DOWN -> light.adjustEffectSpeed(-1);
                case EFFECT_SPEED_UP -> light.adjustEffectSpeed(1);
                // These actions returned earlier. They are listed so the switch names every
                // constant.
                case ALL_ON, ALL_OFF, SCENE_SAVE_1, SCENE_SAVE_2, SCENE_SAVE_3, SCENE_RECALL_1, SCENE_RECALL_2, SCENE_RECALL_3 -> {
                }
            }
        });
    }

    /**
     * Returns the scene slot for a save or recall action, or -1 when the action is not a scene
     * action.
     */
    private static int sceneSlotOf(Action action) {
        return switch (action) {
            case SCENE_SAVE_1, SCENE_RECALL_1 -> 0;
            case SCENE_SAVE_2, SCENE_RECALL_2 -> 1;
            case SCENE_SAVE_3, SCENE_RECALL_3 -> 2;
            default -> -1;
        };
    }

    /**
     * Linear scan of the display's links, matching by BlockPos equality.
     */
    private static boolean isLinkedObserver(BattleScreenDisplayBE display, BlockPos pos) {
        for (var linked : display.getLinkedObservers()) {
            if (pos.equals(linked.sourcePos())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares packed positions as longs, so a match needs the exact same block.
     */
    private static boolean isDetectedLight(DamageObserverBE observer, long pos) {
        for (BattleLightSnapshot.Entry entry : observer.getDetectedLights()) {
            if (entry.pos() == pos) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSceneSave(Action action) {
        return action == Action.SCENE_SAVE_1 || action == Action.SCENE_SAVE_2 || action == Action.SCENE_SAVE_3;
    }

    /**
     * Rescans before iterating so the bulk action reaches the lights detected at that moment. It
     * does nothing when the observer has no level, and it skips entries that do not resolve to a
     * StageLightBE.
     */
    private static void forEachLight(DamageObserverBE observer, Consumer<StageLightBE> action) {
        if (observer.getLevel() == null) {
            return;
        }
        observer.forceScanObservedVolume();
        for (BattleLightSnapshot.Entry entry : observer.getDetectedLights()) {
            if (observer.getLevel().getBlockEntity(BlockPos.of(entry.pos())) instanceof StageLightBE light) {
                action.accept(light);
            }
        }
    }

    /**
     * readEnum and writeEnum send the constant's ordinal. Reordering or inserting constants
     * therefore changes what a sent value means, and client and server must agree on this order.
     */
    public enum Action {
        TOGGLE,
        RANGE_DOWN,
        RANGE_UP,
        BRIGHT_DOWN,
        BRIGHT_UP,
        FOCUS_DOWN,
        FOCUS_UP,
        WIDTH_DOWN,
        WIDTH_UP,
        SPREAD_DOWN,
        SPREAD_UP,
        COLOR_PREV,
        COLOR_NEXT,
        TOGGLE_BEAM,
        TOGGLE_FOG,
        SET_TARGET,
        CLEAR_TARGET,
        ALL_ON,
        ALL_OFF,
        EFFECT_PREV,
        EFFECT_NEXT,
        EFFECT_SPEED_DOWN,
        EFFECT_SPEED_UP,
        SCENE_SAVE_1,
        SCENE_SAVE_2,
        SCENE_SAVE_3,
        SCENE_RECALL_1,
        SCENE_RECALL_2,
        SCENE_RECALL_3
    }
}
