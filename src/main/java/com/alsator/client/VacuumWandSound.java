/*
 * Plays a looping, high-pitched hum that follows the head of a player's suction wand. A static map
 * keyed by player UUID holds each player's instance, so startIfNeeded starts a new one only if the
 * player has none or theirs has stopped. Each tick moves the sound to the wand head. It then eases
 * the volume toward 0.22 while the player is using a SuctionWandItem and the machine is in SUCK;
 * otherwise it lowers the volume by 0.05 per tick and stops once silent.
 */
package com.alsator.client;

import com.alsator.blockentity.VacuumCleanerBE;
import com.alsator.item.SuctionWandItem;
import com.alsator.registry.ModSounds;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The hum of the suction wand: it follows the wand's head, fades in while sucking and fades out
 * when it stops. Keyed by player UUID, so each player has at most one.
 */
public class VacuumWandSound extends AbstractTickableSoundInstance {

    /**
     * Entries are removed with remove(key, value), so a stopping instance never evicts a newer one
     * for the same player.
     */
    private static final Map<UUID, VacuumWandSound> PLAYING = new HashMap<>();

    private static final float TARGET_VOLUME = 0.22f;

    private final Player player;
    private final VacuumCleanerBE machine;

    private VacuumWandSound(Player player, VacuumCleanerBE machine) {
        super(ModSounds.VACUUM_HUM.get(), SoundSource.PLAYERS, RandomSource.create());
        this.player = player;
        this.machine = machine;
        this.looping = true;
        this.delay = 0;
        // Start just above silence and fade in from tick().
        this.volume = 0.02f;
        this.pitch = 1.75f;
        // Places the sound at the wand head before it is handed to the sound manager.
        follow();
    }

    /** Starts the hum unless this player already has one playing. */
    public static void startIfNeeded(Player player, VacuumCleanerBE machine) {
        VacuumWandSound current = PLAYING.get(player.getUUID());
        if (current != null && !current.isStopped()
                && Minecraft.getInstance().getSoundManager().isActive(current)) {
            return;
        }
        VacuumWandSound sound = new VacuumWandSound(player, machine);
        PLAYING.put(player.getUUID(), sound);
        Minecraft.getInstance().getSoundManager().play(sound);
    }

    private boolean sucking() {
        // All five conditions must hold; a removed player or machine counts as not sucking.
        return !player.isRemoved()
                && !machine.isRemoved()
                && player.isUsingItem()
                && player.getUseItem().getItem() instanceof SuctionWandItem
                && machine.state() == VacuumCleanerBE.State.SUCK;
    }

    /**
     * Keeps the sound pinned to the wand's head.
     */
    private void follow() {
        Vec3 head = VacuumCleanerBE.wandHead(player);
        this.x = head.x;
        this.y = head.y;
        this.z = head.z;
    }

    @Override
    public void tick() {
        if (player.isRemoved()) {
            PLAYING.remove(player.getUUID(), this);
            stop();
            return;
        }

        follow();

        if (!sucking()) {
            // Fade out; once silent, stop and drop it from the map.
            this.volume = Math.max(0f, this.volume - 0.05f);
            if (this.volume <= 0.001f) {
                PLAYING.remove(player.getUUID(), this);
                stop();
            }
            return;
        }

        // Closes 25% of the gap each tick, a faster fade-in than the block hum's 10%.
        this.volume += (TARGET_VOLUME - this.volume) * 0.25f;
    }
}
