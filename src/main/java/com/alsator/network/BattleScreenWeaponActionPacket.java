/*
 * Carries a player's request to act on a weapon seen by a damage observer that is linked to a
 * battle screen display, and runs that request on the server. The packet holds the display
 * position, the observer position, an Action and up to three optional arguments. encode and the
 * buffer constructor write and read these in the same fixed order, with a presence flag before
 * each optional value. handle checks reach, the display, the link and the observer's category,
 * then dispatches on the action. Most actions also require a detected cannon of the right kind,
 * and failures and most results are reported as action-bar messages.
 */
package com.alsator.network;

import com.alsator.blockentity.BattleScreenDisplayBE;
import com.alsator.blockentity.DamageObserverBE;
import com.alsator.blockentity.DamageObserverSettings;
import com.alsator.menu.BattleScreenLinkedControllerMenu;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

public class BattleScreenWeaponActionPacket implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<BattleScreenWeaponActionPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "battle_screen_weapon_action"));
    /**
     * Pairs the private encode with the buffer constructor, so a field added to one must be added
     * to the other at the same position, or every later read goes out of step.
     */
    public static final StreamCodec<FriendlyByteBuf, BattleScreenWeaponActionPacket> STREAM_CODEC =
            StreamCodec.of((buf, packet) -> packet.encode(buf), BattleScreenWeaponActionPacket::new);

    /**
     * The main constructor stores both positions as immutable copies; the decoding constructor
     * reads them straight from the buffer.
     */
    private final BlockPos displayPos;
    private final BlockPos observerPos;
    private final Action action;
    /**
     * Used only by SELECT_AUTO_AIM_TARGET; a null value there is answered with the
     * lock_failed_missing message.
     */
    @Nullable private final UUID targetId;
    /**
     * Used only by SET_AUTO_AIM_RESPONSE_MULTIPLIER; when null, that action passes its checks and
     * then changes nothing.
     */
    @Nullable private final Float responseMultiplier;
    /**
     * Used only by SET_LINKED_CONTROLLER_MANUAL_AIM_RPM, with the same null behaviour; it is sent
     * as a VarInt, so small non-negative values take few bytes while negative ones take five.
     */
    @Nullable private final Integer linkedControllerAimRpm;

    /**
     * Shortest form, for actions that need no argument, such as FIRE or the toggles.
     */
    public BattleScreenWeaponActionPacket(BlockPos displayPos, BlockPos observerPos, Action action) {
        this(displayPos, observerPos, action, null, null, null);
    }

    public BattleScreenWeaponActionPacket(BlockPos displayPos, BlockPos observerPos, Action action, @Nullable UUID targetId) {
        this(displayPos, observerPos, action, targetId, null, null);
    }

    public BattleScreenWeaponActionPacket(
            BlockPos displayPos,
            BlockPos observerPos,
            Action action,
            @Nullable UUID targetId,
            @Nullable Float responseMultiplier
    ) {
        this(displayPos, observerPos, action, targetId, responseMultiplier, null);
    }

    /**
     * Boxes the int into the Integer field and leaves the target and multiplier null.
     */
    public BattleScreenWeaponActionPacket(BlockPos displayPos, BlockPos observerPos, Action action, int linkedControllerAimRpm) {
        this(displayPos, observerPos, action, null, null, linkedControllerAimRpm);
    }

    public BattleScreenWeaponActionPacket(
            BlockPos displayPos,
            BlockPos observerPos,
            Action action,
            @Nullable UUID targetId,
            @Nullable Float responseMultiplier,
            @Nullable Integer linkedControllerAimRpm
    ) {
        // immutable() keeps a MutableBlockPos passed by the caller from being moved later and
        // changing where the packet points.
        this.displayPos = displayPos.immutable();
        this.observerPos = observerPos.immutable();
        this.action = action;
        this.targetId = targetId;
        this.responseMultiplier = responseMultiplier;
        this.linkedControllerAimRpm = linkedControllerAimRpm;
    }

    /**
     * Reads in exactly the order encode writes. Example: a SELECT_AUTO_AIM_TARGET packet reads two
     * positions, the enum, true then a UUID, then false and false.
     */
    public BattleScreenWeaponActionPacket(FriendlyByteBuf buf) {
        this.displayPos = buf.readBlockPos();
        this.observerPos = buf.readBlockPos();
        this.action = buf.readEnum(Action.class);
        this.targetId = buf.readBoolean() ? buf.readUUID() : null;
        this.responseMultiplier = buf.readBoolean() ? buf.readFloat() : null;
        this.linkedControllerAimRpm = buf.readBoolean() ? buf.readVarInt() : null;
    }

    /**
     * Each optional value is preceded by a boolean so the reader knows whether to consume it. A
     * packet carrying only an RPM of 30 writes false, false, true, then 30 as a VarInt.
     */
    private void encode(FriendlyByteBuf buf) {
        buf.writeBlockPos(displayPos);
        buf.writeBlockPos(observerPos);
        buf.writeEnum(action);
        buf.writeBoolean(targetId != null);
        if (targetId != null) {
            buf.writeUUID(targetId);
        }
        buf.writeBoolean(responseMultiplier != null);
        if (responseMultiplier != null) {
            buf.writeFloat(responseMultiplier);
        }
        buf.writeBoolean(linkedControllerAimRpm != null);
        if (linkedControllerAimRpm != null) {
            buf.writeVarInt(linkedControllerAimRpm);
        }
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Defers all work to the main server thread through enqueueWork, because it reads and changes
     * block entities. The guards run in this order: reach, display present, observer linked to
     * that display, and observer present in the WEAPONS category. Each failed guard ends the
     * request, most with an explanatory message.
     */
    public static void handle(BattleScreenWeaponActionPacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) ctx.player();
            if (player == null || !(player.level() instanceof ServerLevel level)) {
                return;
            }
            // Squared distance to the display block's centre, where 256 is 16 squared, so the
            // player must be within 16 blocks. Example: 10 blocks away on one axis gives 100,
            // which passes. Only the display position is range-checked.
            if (player.distanceToSqr(packet.displayPos.getX() + 0.5, packet.displayPos.getY() + 0.5, packet.displayPos.getZ() + 0.5) > 256.0) {
                player.displayClientMessage(Component.translatable("message.create_stats.battle_weapon.too_far"), true);
                return;
            }
            BlockEntity displayBlockEntity = level.getBlockEntity(packet.displayPos);
            if (!(displayBlockEntity instanceof BattleScreenDisplayBE display)) {
                player.displayClientMessage(Component.translatable("message.create_stats.battle_screen.link_missing"), true);
                return;
            }
            // Stops the request when the display reports no link to the named observer position.
            if (!display.hasLinkedObserver(packet.observerPos)) {
                player.displayClientMessage(Component.translatable("message.create_stats.battle_weapon.link_missing"), true);
                return;
            }
            BlockEntity observerBlockEntity = level.getBlockEntity(packet.observerPos);
            // The observer must be in the WEAPONS category; any other category gets the same
            // message as a missing observer.
            if (!(observerBlockEntity instanceof DamageObserverBE observer) || observer.getSettings().getCategory() != DamageObserverSettings.ObserverCategory.WEAPONS) {
                player.displayClientMessage(Component.translatable("message.create_stats.battle_weapon.observer_link_missing"), true);
                return;
            }

            // Handled before the scan and the cannon checks, so the controller menu opens whether
            // or not a weapon is currently detected.
            if (packet.action == Action.OPEN_LINKED_CONTROLLER) {
                player.openMenu(new SimpleMenuProvider(
                        (containerId, inventory, ignored) -> new BattleScreenLinkedControllerMenu(
                                containerId,
                                inventory,
                                display,
                                packet.observerPos
                        ),
                        Component.translatable("gui.create_stats.battle_screen.linked_controller")
                ), buffer -> {
                    // Extra data sent with the menu opening: the client-side menu receives the
                    // display position and then the observer position, and must read them in this
                    // order.
                    buffer.writeBlockPos(packet.displayPos);
                    buffer.writeBlockPos(packet.observerPos);
                });
                return;
            }

            // Called before any branch below reads weapon detection, kind, missing blocks or fire
            // rate.
            observer.forceScanObservedVolume();
            if (packet.action == Action.SET_LINKED_CONTROLLER_MANUAL_AIM_RPM) {
                // Weapon gate shared by the aiming actions: a weapon must be detected and its kind
                // must be AUTOCANNON or BIG_CANNON. Only the message key differs from one action
                // to the next.
                if (!observer.isWeaponDetected() || (!"AUTOCANNON".equals(observer.getWeaponKind()) && !"BIG_CANNON".equals(observer.getWeaponKind()))) {
                    player.displayClientMessage(Component.translatable("message.create_stats.battle_weapon.rpm_requires_cannon"), true);
                    return;
                }
                if (packet.linkedControllerAimRpm != null) {
                    display.setLinkedControllerManualAimRpm(packet.observerPos, packet.linkedControllerAimRpm);
                }
                return;
            }

            if (packet.action == Action.SET_AUTO_AIM_RESPONSE_MULTIPLIER) {
                if (!observer.isWeaponDetected() || (!"AUTOCANNON".equals(observer.getWeaponKind()) && !"BIG_CANNON".equals(observer.getWeaponKind()))) {
                    player.displayClientMessage(Component.translatable("message.create_stats.battle_weapon.response_requires_cannon"), true);
                    return;
                }
                if (packet.responseMultiplier != null) {
                    display.setAutoAimResponseMultiplier(packet.observerPos, packet.responseMultiplier);
                }
                return;
            }

            if (packet.action == Action.SELECT_AUTO_AIM_TARGET) {
                if (!observer.isWeaponDetected() || (!"AUTOCANNON".equals(observer.getWeaponKind()) && !"BIG_CANNON".equals(observer.getWeaponKind()))) {
                    player.displayClientMessage(Component.translatable("message.create_stats.battle_weapon.lock_requires_cannon"), true);
                    return;
                }
                // Locking is refused while the weapon reports any missing blocks.
                if (observer.getWeaponMissingBlocks() > 0) {
                    player.displayClientMessage(Component.translatable("message.create_stats.battle_weapon.lock_blocked_damage"), true);
                    return;
                }
                // Checked after the weapon gates, so a packet with no target still gets the cannon
                // and damage messages first.
                if (packet.targetId == null) {
                    player.displayClientMessage(Component.translatable("message.create_stats.battle_weapon.lock_failed_missing"), true);
                    return;
                }
                // The display's boolean result picks between target_locked and
                // lock_failed_unavailable.
                boolean locked = display.lockAutoAimTarget(packet.observerPos, packet.targetId);
                player.displayClientMessage(Component.translatable(
                        locked ? "message.create_stats.battle_weapon.target_locked" : "message.create_stats.battle_weapon.lock_failed_unavailable"
                ), true);
                return;
            }

            // Clearing needs no weapon check and always reports lock_released, whatever the
            // previous state.
            if (packet.action == Action.CLEAR_AUTO_AIM_LOCK) {
                display.clearAutoAimLock(packet.observerPos);
                player.displayClientMessage(Component.translatable("message.create_stats.battle_weapon.lock_released"), true);
                return;
            }

            if (packet.action == Action.LOCK_FACING_TARGET) {
                if (!observer.isWeaponDetected() || (!"AUTOCANNON".equals(observer.getWeaponKind()) && !"BIG_CANNON".equals(observer.getWeaponKind()))) {
                    player.displayClientMessage(Component.translatable("message.create_stats.battle_weapon.facing_requires_cannon"), true);
                    return;
                }
                if (observer.getWeaponMissingBlocks() > 0) {
                    player.displayClientMessage(Component.translatable("message.create_stats.battle_weapon.facing_blocked_damage"), true);
                    return;
                }
                // No target id is passed here; only the observer position goes to the display.
                boolean locked = display.lockFacingAutoAimTarget(packet.observerPos);
                player.displayClientMessage(Component.translatable(
                        locked ? "message.create_stats.battle_weapon.facing_locked" : "message.create_stats.battle_weapon.facing_unavailable"
                ), true);
                return;
            }

            if (packet.action == Action.TOGGLE_AUTO_AIM_LOCK) {
                if (!observer.isWeaponDetected() || (!"AUTOCANNON".equals(observer.getWeaponKind()) && !"BIG_CANNON".equals(observer.getWeaponKind()))) {
                    player.displayClientMessage(Component.translatable("message.create_stats.battle_weapon.lock_requires_cannon"), true);
                    return;
                }
                if (observer.getWeaponMissingBlocks() > 0) {
                    player.displayClientMessage(Component.translatable("message.create_stats.battle_weapon.lock_blocked_damage"), true);
                    return;
                }
                // True selects lock_engaged and false selects lock_released.
                boolean locked = display.toggleAutoAimLock(packet.observerPos);
                player.displayClientMessage(Component.translatable(
                        locked ? "message.create_stats.battle_weapon.lock_engaged" : "message.create_stats.battle_weapon.lock_released"
                ), true);
                return;
            }

            // Hold needs a cannon but, unlike locking, is allowed while blocks are missing.
            if (packet.action == Action.TOGGLE_AUTO_AIM_HOLD) {
                if (!observer.isWeaponDetected() || (!"AUTOCANNON".equals(observer.getWeaponKind()) && !"BIG_CANNON".equals(observer.getWeaponKind()))) {
                    player.displayClientMessage(Component.translatable("message.create_stats.battle_weapon.hold_requires_cannon"), true);
                    return;
                }
                boolean holdEnabled = display.toggleAutoAimHold(packet.observerPos);
                player.displayClientMessage(Component.translatable(
                        holdEnabled ? "message.create_stats.battle_weapon.hold_enabled" : "message.create_stats.battle_weapon.hold_disabled"
                ), true);
                return;
            }

            if (packet.action == Action.TOGGLE_AUTO_AIM_PREDICTION) {
                // Prediction, advanced prediction and auto fire accept AUTOCANNON only, so
                // BIG_CANNON is rejected here.
                if (!observer.isWeaponDetected() || !"AUTOCANNON".equals(observer.getWeaponKind())) {
                    player.displayClientMessage(Component.translatable("message.create_stats.battle_weapon.prediction_requires_autocannon"), true);
                    return;
                }
                boolean predictionEnabled = display.toggleAutoAimPrediction(packet.observerPos);
                player.displayClientMessage(Component.translatable(
                        predictionEnabled ? "message.create_stats.battle_weapon.prediction_enabled" : "message.create_stats.battle_weapon.prediction_disabled"
                ), true);
                return;
            }

            if (packet.action == Action.TOGGLE_AUTO_AIM_ADVANCED_PREDICTION) {
                if (!observer.isWeaponDetected() || !"AUTOCANNON".equals(observer.getWeaponKind())) {
                    player.displayClientMessage(Component.translatable("message.create_stats.battle_weapon.advanced_prediction_requires_autocannon"), true);
                    return;
                }
                boolean advancedEnabled = display.toggleAutoAimAdvancedPrediction(packet.observerPos);
                player.displayClientMessage(Component.translatable(
                        advancedEnabled ? "message.create_stats.battle_weapon.advanced_prediction_enabled" : "message.create_stats.battle_weapon.advanced_prediction_disabled"
                ), true);
                return;
            }

            if (packet.action == Action.TOGGLE_AUTO_FIRE) {
                if (!observer.isWeaponDetected() || !"AUTOCANNON".equals(observer.getWeaponKind())) {
                    player.displayClientMessage(Component.translatable("message.create_stats.battle_weapon.auto_fire_requires_autocannon"), true);
                    return;
                }
                boolean enabled = display.toggleAutoFire(packet.observerPos);
                // The rate is shown only when it is positive; zero or below uses the unknown-rate
                // text. Example: 120 rpm formats fire_rate with 120, which is then embedded in
                // auto_fire_armed.
                Component rateText = observer.getWeaponFireRateRpm() > 0
                        ? Component.translatable("message.create_stats.battle_weapon.fire_rate", observer.getWeaponFireRateRpm())
                        : Component.translatable("message.create_stats.battle_weapon.fire_rate_unknown");
                player.displayClientMessage(enabled
                        ? Component.translatable("message.create_stats.battle_weapon.auto_fire_armed", rateText)
                        : Component.translatable("message.create_stats.battle_weapon.auto_fire_disengaged"), true);
                return;
            }

            // Autocannons are fired through a pulse from the display, and a false result gives
            // fire_no_hook. This branch does not check isWeaponDetected.
            if (packet.action == Action.FIRE && "AUTOCANNON".equals(observer.getWeaponKind())) {
                if (display.pulseAutocannonFire(observer)) {
                    player.displayClientMessage(Component.translatable("message.create_stats.battle_weapon.fire_pulse_sent"), true);
                } else {
                    player.displayClientMessage(Component.translatable("message.create_stats.battle_weapon.fire_no_hook"), true);
                }
                return;
            }

            // Reached only for FIRE when the kind is anything other than AUTOCANNON, a null kind
            // included, since every other action has already returned. The display's result picks
            // cannon_fired or cannon_misfire.
            boolean fired = packet.action == Action.FIRE && display.tryFireObservedWeapon(observer);
            player.displayClientMessage(Component.translatable(
                    fired ? "message.create_stats.battle_weapon.cannon_fired" : "message.create_stats.battle_weapon.cannon_misfire"
            ), true);
        });
    }

    /**
     * writeEnum sends the ordinal, so both sides must share the same constant order; inserting or
     * reordering constants changes which action a number decodes to.
     */
    public enum Action {
        FIRE,
        TOGGLE_AUTO_AIM_LOCK,
        TOGGLE_AUTO_AIM_HOLD,
        TOGGLE_AUTO_AIM_PREDICTION,
        TOGGLE_AUTO_AIM_ADVANCED_PREDICTION,
        TOGGLE_AUTO_FIRE,
        SET_LINKED_CONTROLLER_MANUAL_AIM_RPM,
        SET_AUTO_AIM_RESPONSE_MULTIPLIER,
        SELECT_AUTO_AIM_TARGET,
        CLEAR_AUTO_AIM_LOCK,
        LOCK_FACING_TARGET,
        OPEN_LINKED_CONTROLLER
    }
}
