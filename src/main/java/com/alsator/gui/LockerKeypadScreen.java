/*
 * Binds the shared keypad to a security locker. A finished code is sent to the server either as an
 * open or claim attempt, or, when the screen was opened to choose personal mode, as a mode change
 * carrying the code. The server's reply comes back through accept. That reply may switch the
 * screen into claim mode, changing the headline and resting line, and it hands the verdict to the
 * base class.
 */
package com.alsator.gui;

import com.alsator.network.LockerKeypadPacket;
import com.alsator.network.LockerModePacket;
import com.alsator.network.OpenLockerKeypadPacket;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The security locker's keypad: enters a code to open the locker, claims it with a new code, or sets
 * the code when switching the locker to personal mode.
 */
@OnlyIn(Dist.CLIENT)
public class LockerKeypadScreen extends KeypadScreen {

    /** True when the entered code sets the locker's code rather than opening it. */
    private boolean claim;
    /** True when opened from the mode screen to set a personal locker's code. */
    private final boolean personal;

    /** A keypad for entering the locker's code. */
    public LockerKeypadScreen(BlockPos pos) {
        // Delegates with personal false: an ordinary keypad that starts in open mode.
        this(pos, false);
    }

    public LockerKeypadScreen(BlockPos pos, boolean personal) {
        super(pos, Component.translatable("gui.create_stats.locker.keypad"));
        this.personal = personal;
        /* In personal mode the entered digits become the locker's code. */
        this.claim = personal;
    }

    /** A server answer arrived (delivered via {@link OpenLockerKeypadPacket}). */
    public void accept(OpenLockerKeypadPacket packet) {
        // The server decides whether the next code claims the locker, overriding the value set in
        // the constructor.
        this.claim = packet.claim();
        acceptVerdict(packet.resultOf(), packet.lockoutSeconds());
    }

    /** While claiming, the headline asks for a new code. */
    @Override
    protected Component headline() {
        return claim
                ? Component.translatable("gui.create_stats.locker.keypad_set")
                : super.headline();
    }

    @Override
    protected Component restingLine() {
        // Personal takes precedence over claim, then the plain hint is used.
        return personal ? Component.translatable("gui.create_stats.locker.keypad_personal")
                : (claim ? Component.translatable("gui.create_stats.locker.keypad_claim")
                         : Component.translatable("gui.create_stats.locker.keypad_hint"));
    }

    @Override
    protected void submit(String code) {
        // In personal mode the screen closes as soon as the code is sent, so no verdict is shown
        // here.
        if (personal) {
            /* Switch the locker to personal mode with this code, then close. */
            PacketDistributor.sendToServer(LockerModePacket.personal(pos, code));
            onClose();
            return;
        }
        // Otherwise the code goes to the server, and the answer arrives later through accept.
        PacketDistributor.sendToServer(new LockerKeypadPacket(pos, code));
    }
}
