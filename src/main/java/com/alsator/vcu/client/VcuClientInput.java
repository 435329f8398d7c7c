/*
 * Runs once per client tick after the game tick: it finds the unit this player pilots, builds a
 * bitmask from the held keys, and hands it to send only when it differs from the last frame, the
 * unit changed, or the resend interval has passed. The three static fields hold the last frame
 * sent and are cleared whenever piloting stops or the world is gone.
 */
package com.alsator.vcu.client;

import com.alsator.vccmk4.client.Vcc4Keys;
import com.alsator.vcu.VehicleControlUnitBE;
import com.alsator.vcu.core.PilotInput;
import com.alsator.vcu.network.VcuInputPacket;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client half of the VCU control protocol. While the local player pilots a unit,
 * sends the held-key bitmask (see {@link PilotInput}) to it: immediately on any
 * change, otherwise every {@link #FRAME_INTERVAL_TICKS} ticks, and a zero frame
 * once piloting ends.
 */
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT)
public final class VcuClientInput {

    /**
     * The three non-vanilla bits read these shared bindings; the other six come from the vanilla
     * movement, jump and sprint options.
     */
    public static final KeyMapping DESCEND = Vcc4Keys.AUX3;
    public static final KeyMapping AUX_LEFT = Vcc4Keys.AUX1;
    public static final KeyMapping AUX_RIGHT = Vcc4Keys.AUX2;

    private static final int FRAME_INTERVAL_TICKS = 10;

    /**
     * -1 matches no real mask, since masks are ORs of non-negative flags, so the first tick at a
     * unit always sends.
     */
    private static int lastBits = -1;
    private static BlockPos lastPos;
    /**
     * Game time of the last send, used for the periodic resend.
     */
    private static long lastSent;

    private VcuClientInput() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Without a player or level the state is dropped and no zero frame is sent.
        if (player == null || mc.level == null) {
            lastBits = -1;
            lastPos = null;
            return;
        }
        VehicleControlUnitBE vcu = VehicleControlUnitBE.clientPilotedBy(player.getUUID());
        if (vcu == null) {
            // The zero frame goes to the remembered position, because the lookup no longer returns
            // the unit; it is skipped if nothing was addressed or the last frame was already zero.
            if (lastPos != null && lastBits != 0) send(lastPos, 0);
            lastBits = -1;
            lastPos = null;
            return;
        }
        int bits = 0;
        // With a screen open or the player not riding, the mask stays 0, so the unit receives a
        // release frame rather than stale keys.
        if (mc.screen == null && player.isPassenger()) {
            Options o = mc.options;
            if (o.keyUp.isDown()) bits |= PilotInput.FORWARD;
            if (o.keyDown.isDown()) bits |= PilotInput.BACK;
            if (o.keyLeft.isDown()) bits |= PilotInput.LEFT;
            if (o.keyRight.isDown()) bits |= PilotInput.RIGHT;
            if (o.keyJump.isDown()) bits |= PilotInput.UP;
            if (DESCEND.isDown()) bits |= PilotInput.DOWN;
            if (AUX_LEFT.isDown()) bits |= PilotInput.AUX_LEFT;
            if (AUX_RIGHT.isDown()) bits |= PilotInput.AUX_RIGHT;
            if (o.keySprint.isDown()) bits |= PilotInput.BOOST;
        }
        BlockPos pos = vcu.getBlockPos();
        long now = mc.level.getGameTime();
        // For example, lastSent 100 and unchanged keys give a resend at game time 110; a key
        // change or a different unit position sends at once.
        if (bits != lastBits || !pos.equals(lastPos) || now - lastSent >= FRAME_INTERVAL_TICKS) {
            send(pos, bits);
            lastBits = bits;
            lastPos = pos;
            lastSent = now;
        }
    }

    private static void send(BlockPos pos, int bits) {
        PacketDistributor.sendToServer(new VcuInputPacket(pos, bits));
    }
}
