/*
 * Specialises the base keypad for one panel. accept stores the house and purpose from a reply and
 * passes the verdict on, headline and restingLine read those stored fields, and submit sends the
 * typed PIN to the server.
 */
package com.alsator.gui;

import com.alsator.network.OpenSecurityPanelPacket;
import com.alsator.network.PanelKeypadPacket;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-only PIN keypad for a security panel. The house name, the purpose
 * of the panel and the verdict of the last try arrive by packet.
 */
@OnlyIn(Dist.CLIENT)
public class PanelKeypadScreen extends KeypadScreen {

    /**
     * Empty until a reply arrives, in which case headline falls back to the base keypad's title.
     */
    private String house = "";
    /**
     * Stays 0 until a reply sets it; any value other than 1 or 4 shows the general hint.
     */
    private int purpose = 0;

    public PanelKeypadScreen(BlockPos pos) {
        super(pos, Component.translatable("gui.create_stats.security.keypad"));
    }

    /**
     * A reply from the panel: the house, the purpose, and the verdict of the
     * last try.
     */
    public void accept(OpenSecurityPanelPacket pkt) {
        house = pkt.house();
        purpose = pkt.purpose();
        // The verdict and lockout seconds are handed to the base class to show.
        acceptVerdict(pkt.resultOf(), pkt.lockoutSeconds());
    }

    @Override
    protected Component headline() {
        return house.isEmpty() ? super.headline() : Component.literal(house);
    }

    protected int purpose() {
        return purpose;
    }

    @Override
    protected Component restingLine() {
        // purpose 1 = join, 4 = relay
        return Component.translatable(purpose == 1
                ? "gui.create_stats.security.keypad_join"
                : purpose == 4
                        ? "gui.create_stats.security.keypad_relay"
                        : "gui.create_stats.security.keypad_hint");
    }

    @Override
    protected void submit(String pin) {
        // Sends the PIN with this panel's block position; a later verdict is applied through
        // accept.
        PacketDistributor.sendToServer(new PanelKeypadPacket(pos, pin));
    }
}
