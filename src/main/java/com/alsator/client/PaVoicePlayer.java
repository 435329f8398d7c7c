/*
 * Holds a queue of clip names, each stamped with the tick it falls due. accept schedules a
 * packet's clips 13 ticks apart, starting at the current tick or after the last clip queued, and
 * overwrites the source position, severity, volume, pitch and reach shared by everything queued.
 * clientTick advances the clock and plays every due clip at the head of the queue. play looks up
 * the baked sound, scales its volume by config, packet volume and a horizontal distance fade, and
 * raises its pitch by severity.
 */
package com.alsator.client;

import com.alsator.DebugLogging;
import com.alsator.ModConfiguration;
import com.alsator.alarm.annunciator.AlarmSeverity;
import com.alsator.network.PaSpeakPacket;
import com.alsator.registry.ModSounds;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Plays a public-address sentence out loud, at the source block rather than in anyone's ear.
 *
 * <p>The sentence arrives as a list of clips; each clip is scheduled a fixed number of client ticks
 * after the previous one and played as a local block sound when it comes due.
 */
@OnlyIn(Dist.CLIENT)
public final class PaVoicePlayer {

    private PaVoicePlayer() {}

    /** One clip, owed to the player at a given moment. */
    private record Word(String clip, int atTick) {}

    /**
     * clientTick only ever looks at the head, so clips play strictly in queue order.
     */
    private static final Deque<Word> PENDING = new ArrayDeque<>();

    /** Where the announcement is coming from, so it is heard at the block and not in your pocket. */
    private static BlockPos source = BlockPos.ZERO;
    private static AlarmSeverity severity = AlarmSeverity.NORMAL;
    private static float blockVolume = 1f;
    private static float blockPitch = 1f;
    private static int reach = 16;

    /** The client tick counter used as the schedule's clock. */
    private static int tick;

    /** The block the announcement is coming from, or {@code null} when nothing is speaking. */
    public static @org.jetbrains.annotations.Nullable BlockPos speakingAt() {
        return PENDING.isEmpty() ? null : source;
    }

    /** True while a sentence is still being spoken. */
    public static boolean isSpeaking() { return !PENDING.isEmpty(); }

    /** The next clip still queued. {@code ""} when done. */
    public static String currentClip() {
        Word w = PENDING.peek();
        return w == null ? "" : w.clip();
    }

    /** Queues the sequence the packet carries, one clip every 13 ticks. */
    public static void accept(PaSpeakPacket packet) {
        if (Minecraft.getInstance().level == null) return;
        // stopFirst empties the queue even when the packet carries no clips; an empty packet
        // without stopFirst changes nothing.
        if (packet.stopFirst()) PENDING.clear();
        if (packet.clips().isEmpty()) return;
        source = packet.pos();
        severity = packet.severityValue();
        blockVolume = packet.volume();
        blockPitch = packet.pitch();
        reach = packet.range();
        // The first clip is due at the current tick (or 13 ticks after the last clip still queued, if
        // later) and fires on the next clientTick, since tick increments before the check; at tick
        // 100 with nothing queued, three clips fall due at 100, 113 and 126.
        int now = PENDING.isEmpty() ? tick : Math.max(tick, PENDING.peekLast().atTick() + 13);
        for (String clip : packet.clips()) {
            PENDING.addLast(new Word(clip, now));
            now += 13;
        }
    }

    /** Advance the schedule and fire every clip that has come due. Runs on the client tick. */
    public static void clientTick() {
        // The clock advances even while no world is loaded.
        tick++;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            PENDING.clear();
            return;
        }
        // Several clips that are due fire in the same tick.
        while (!PENDING.isEmpty() && PENDING.peek().atTick() <= tick) {
            play(PENDING.pollFirst().clip());
        }
    }

    private static void play(String clip) {
        SoundEvent sound = ModSounds.voiceClip(clip);
        if (sound == null) {
            // No baked audio for this clip - it is skipped and the sentence plays without it.
            DebugLogging.pa("no baked clip for '{}', sentence will be short", clip);
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;

        // The config value is read as a Double and then narrowed.
        float volume = ModConfiguration.CLIENT.paVoiceVolume.get().floatValue()
                * blockVolume * fade(mc);
        // A zero volume from config or packet skips the call entirely.
        if (volume <= 0.0f) return;
        // Higher severity raises the voice slightly.
        float pitch = switch (severity) {
            case CRITICAL -> 1.06f;
            case WARNING -> 1.03f;
            default -> 1.0f;
        };

        // Plays at the block centre.
        mc.level.playLocalSound(source.getX() + 0.5, source.getY() + 0.5, source.getZ() + 0.5,
                sound, SoundSource.BLOCKS, volume, blockPitch * pitch, false);
    }

    /** Volume factor from the listener's horizontal distance relative to the reach, never below 0.45. */
    private static float fade(Minecraft mc) {
        // Only horizontal distance counts. With reach 16 and the listener 8 blocks away, frac is
        // 0.5 and the factor is 1 − 0.275 = 0.725; at 16 blocks or more it bottoms out at 0.45.
        double dx = source.getX() + 0.5 - mc.player.getX();
        double dz = source.getZ() + 0.5 - mc.player.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Math.max(1, reach) keeps a zero or negative reach from dividing by zero.
        double frac = Math.min(1.0, dist / Math.max(1, reach));
        return (float) Math.max(0.45, 1.0 - 0.55 * frac);
    }

    /** Drops everything that has not been heard yet. */
    public static void stop() {
        PENDING.clear();
    }

    /** How many clips are still queued. */
    public static int remaining() {
        return PENDING.size();
    }

    /**
     * Plays a sentence locally on this client, without the server, replacing anything still queued.
     */
    public static void previewLocally(java.util.List<String> clips, BlockPos pos) {
        // A preview always replaces the queue, at normal severity, volume 1, pitch 1 and reach 96.
        accept(new PaSpeakPacket(pos, clips, AlarmSeverity.NORMAL.ordinal(), true, 1f, 1f, 96));
    }
}
