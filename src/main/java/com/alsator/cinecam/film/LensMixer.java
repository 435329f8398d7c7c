/*
 * Turns queued sound commands into chunks of 16-bit stereo PCM that an OpenAL loopback device
 * renders, each stamped by a frame cursor. Public methods only post closures to a blocking queue,
 * and one daemon thread opens the device and then runs those closures in order. All OpenAL handles
 * and the source, buffer and waiting maps are therefore touched by that thread alone. A start
 * whose sound has no buffer yet asks the decoder, parks the start under the sound's name and
 * replays it once the data is uploaded. finish queues a last mix and the STOP sentinel, then waits
 * up to two seconds.
 */
package com.alsator.cinecam.film;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.EXTThreadLocalContext;
import org.lwjgl.openal.SOFTLoopback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mixes a film's sounds into a 48 kHz PCM stream.
 *
 * <p>One thread owns OpenAL. Callers only queue work for it. A chunk is handed out even if OpenAL
 * does not render, so the video never stalls for sound.</p>
 */
public final class LensMixer {
    private static final Logger LOGGER = LoggerFactory.getLogger("Cine Camera sound");

    public static final int RATE = 48000;
    /**
     * Frames per chunk, a tenth of a second at RATE: mixing from cursor 0 to 12000 sends chunks of
     * 4800, 4800 and 2400 frames.
     */
    private static final int CHUNK = 4800;

    private static final int AL_SOURCE_DISTANCE_MODEL = 0x200;
    private static final int AL_LINEAR_DISTANCE = 0xD003;

    /**
     * pcm holds frames * 2 interleaved shorts, and at is the cursor value of the chunk's first
     * frame.
     */
    public record Chunk(short[] pcm, int frames, long at) {
    }

    /** Decoded sound, interleaved 16-bit PCM at its own rate. */
    public record Pcm(java.nio.ByteBuffer data, int channels, int rate) {
    }

    private final Consumer<Chunk> out;
    private final Function<String, CompletableFuture<Pcm>> decoder;
    /**
     * Unbounded, so producers never block, and drained strictly in post order.
     */
    private final LinkedBlockingQueue<Runnable> todo = new LinkedBlockingQueue<>();
    private final Thread thread;
    /**
     * closing is set once, by finish, and turns later posts and late decode results into no-ops;
     * opened becomes true only after the context is current on the sound thread.
     */
    private volatile boolean closing, opened;

    /**
     * Sound-thread state; cursor counts frames already handed to out and only grows.
     */
    private long device, context, cursor;
    private final java.util.Map<Integer, Integer> sources = new java.util.HashMap<>();
    /**
     * Ids whose start is parked on a decode; a stop for one of these is recorded in cancelled so
     * the retried start drops it.
     */
    private final java.util.Set<Integer> pending = new java.util.HashSet<>();
    private final java.util.Set<Integer> cancelled = new java.util.HashSet<>();
    /**
     * A value of 0 marks a sound that failed to decode, so it is never decoded again and its
     * starts are dropped.
     */
    private final java.util.Map<String, Integer> buffers = new java.util.HashMap<>();
    /**
     * One list per sound with a decode in flight; the first miss creates it and later misses
     * append to it.
     */
    private final java.util.Map<String, java.util.List<Runnable>> waiting = new java.util.HashMap<>();

    public LensMixer(String name, Consumer<Chunk> out, Function<String, CompletableFuture<Pcm>> decoder) {
        this.out = out;
        this.decoder = decoder;
        this.thread = new Thread(this::run, name);
        this.thread.setDaemon(true);
        // Started here, so posts that arrive while open() is still running simply wait in the
        // queue behind it.
        this.thread.start();
    }

    public boolean opened() {
        return opened;
    }

    // --- producer API: any thread, no OpenAL ------------------------------------------------

    public void play(int id, String sound, double x, double y, double z, float gain, float pitch,
            boolean positional, float falloff, boolean loop, long samplePtr) {
        post(() -> start(id, sound, (float) x, (float) y, (float) z, gain, pitch, positional,
                falloff, loop, samplePtr));
    }

    public void move(int id, double x, double y, double z, float gain, float pitch) {
        post(() -> moveNow(id, (float) x, (float) y, (float) z, gain, pitch));
    }

    public void stop(int id) {
        post(() -> stopNow(id));
    }

    /** Position and orientation are set in one step, so there is never a half-updated listener. */
    public void listen(double x, double y, double z, float[] orientation) {
        final float px = (float) x, py = (float) y, pz = (float) z;
        // Copied now so a caller reusing its array cannot change what the sound thread applies
        // later.
        final float[] at = orientation.clone();
        post(() -> {
            if (context == 0) return;
            AL10.alListener3f(AL10.AL_POSITION, px, py, pz);
            AL10.alListenerfv(AL10.AL_ORIENTATION, at);
        });
    }

    /** Render up to {@code until} samples. */
    public void mix(long until) {
        post(() -> mixNow(until));
    }

    /** Render out the tail and stop. */
    public void finish(long until) {
        if (closing) return;
        closing = true;
        // post refuses work once closing is set, so these go to the queue directly; the mix is
        // queued before STOP so the tail gets rendered.
        todo.add(() -> mixNow(until));
        todo.add(STOP);
        try {
            // If the thread is slower than two seconds, finish returns anyway and the thread goes
            // on until it reaches STOP.
            thread.join(TimeUnit.SECONDS.toMillis(2));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // --- listener orientation ---------------------------------------------------------------

    /**
     * The listener orientation for a forward vector: the forward vector, then world up made
     * perpendicular to it.
     */
    public static float[] orientation(double x, double y, double z) {
        // Subtracts from world up (0,1,0) its part along forward, which assumes a unit forward
        // vector. Forward (0,0.6,0.8) gives (0,0.64,-0.48), length 0.8, normalised to
        // (0,0.8,-0.6).
        double ux = -x * y;
        double uy = 1 - y * y;
        double uz = -z * y;
        double n = Math.sqrt(ux * ux + uy * uy + uz * uz);
        // Looking straight up or down leaves no usable up vector, so the z axis is used, signed by
        // y.
        if (n < 1.0e-6) {
            ux = 0;
            uy = 0;
            uz = y > 0 ? 1 : -1;
            n = 1;
        }
        return new float[] { (float) x, (float) y, (float) z,
                (float) (ux / n), (float) (uy / n), (float) (uz / n) };
    }

    // --- the sound thread -------------------------------------------------------------------

    private static final Runnable STOP = () -> { };

    private void post(Runnable task) {
        // Nothing is queued once closing.
        if (closing) return;
        todo.add(task);
    }

    private void run() {
        try {
            open();
            while (true) {
                Runnable task = todo.take();
                // STOP is compared by identity, so only the sentinel itself ends the loop.
                if (task == STOP) break;
                try {
                    task.run();
                } catch (RuntimeException e) {
                    // A failing task is logged and skipped so one bad command does not end the
                    // thread.
                    LOGGER.warn("Cine Camera: the camera's sound skipped a step", e);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            // Runs after STOP or an interrupt alike, releasing the handles on the thread that made
            // them.
            close();
        }
    }

    private void open() {
        try {
            device = SOFTLoopback.alcLoopbackOpenDeviceSOFT((java.nio.ByteBuffer) null);
            if (device == 0) throw new IllegalStateException("no loopback device");
            if (!SOFTLoopback.alcIsRenderFormatSupportedSOFT(device, RATE, 0x1501, 0x1402)) {
                throw new IllegalStateException("48 kHz stereo 16-bit is not supported");
            }
            java.nio.IntBuffer attrs = java.nio.ByteBuffer.allocateDirect(28)
                    .order(java.nio.ByteOrder.nativeOrder())
                    .asIntBuffer()
                    .put(0x1990).put(0x1501).put(0x1991).put(0x1402)
                    .put(0x1007).put(RATE).put(0).flip();
            context = ALC10.alcCreateContext(device, attrs);
            if (context == 0) throw new IllegalStateException("no loopback context");
            // The context is current for this thread only, which is why every OpenAL call has to
            // stay on it.
            if (!EXTThreadLocalContext.alcSetThreadContext(context)) {
                throw new IllegalStateException("no thread context");
            }
            AL.createCapabilities(ALC.getCapabilities());
            AL10.alEnable(AL_SOURCE_DISTANCE_MODEL);
            AL10.alListenerf(AL10.AL_GAIN, 1f);
            opened = true;
        } catch (RuntimeException | LinkageError e) {
            LOGGER.warn("Cine Camera: the camera's sound could not open, so this film is silent", e);
            // Whatever was opened is released and context stays 0, so later tasks return early and
            // mixing sends silence.
            close();
        }
    }

    private void close() {
        try {
            if (context != 0) {
                // Sources and buffers are deleted before the context that owns them is destroyed.
                for (int s : sources.values()) AL10.alDeleteSources(s);
                for (int b : buffers.values()) if (b != 0) AL10.alDeleteBuffers(b);
                EXTThreadLocalContext.alcSetThreadContext(0);
                ALC10.alcDestroyContext(context);
            }
            if (device != 0) ALC10.alcCloseDevice(device);
        } catch (RuntimeException | LinkageError e) {
            LOGGER.warn("Cine Camera: the camera's sound did not close cleanly", e);
        } finally {
            // Cleared even if a deletion threw, so a second close finds nothing left to delete.
            sources.clear();
            buffers.clear();
            context = device = 0;
        }
    }

    // --- sound-thread work ------------------------------------------------------------------

    private void mixNow(long until) {
        // Does nothing when until is at or behind cursor, so repeated or late mix calls are
        // harmless.
        while (cursor < until) {
            int frames = (int) Math.min(CHUNK, until - cursor);
            short[] buf = new short[frames * 2];
            // Without a context the zeroed array still goes out, keeping the timing intact.
            if (context != 0) SOFTLoopback.alcRenderSamplesSOFT(device, buf, frames);
            out.accept(new Chunk(buf, frames, cursor));
            cursor += frames;
        }

        // Reclaim finished voices after rendering.
        if (context == 0) return;
        // Sources that finished on their own are deleted and forgotten, so later move or stop
        // calls for their id find nothing.
        java.util.Iterator<java.util.Map.Entry<Integer, Integer>> it = sources.entrySet().iterator();
        while (it.hasNext()) {
            int source = it.next().getValue();
            if (AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) == AL10.AL_STOPPED) {
                AL10.alDeleteSources(source);
                it.remove();
            }
        }
    }

    private void start(int id, String sound, float x, float y, float z, float gain, float pitch,
            boolean positional, float falloff, boolean loop, long samplePtr) {
        // Every run, retries included, clears the pending mark; a stop that came while parked is
        // consumed from cancelled here.
        pending.remove(id);
        if (context == 0 || cancelled.remove(id)) return;

        Integer buffer = buffers.get(sound);
        // Cache miss: park a retry with the same arguments and, only on the first miss for this
        // sound, ask for one decode.
        if (buffer == null) {
            pending.add(id);
            Runnable retry = () -> start(id, sound, x, y, z, gain, pitch, positional, falloff,
                    loop, samplePtr);
            java.util.List<Runnable> wait = waiting.get(sound);
            if (wait != null) {
                wait.add(retry);
                return;
            }
            waiting.put(sound, new java.util.ArrayList<>(java.util.List.of(retry)));
            CompletableFuture<Pcm> decode;
            try {
                decode = decoder.apply(sound);
            } catch (RuntimeException e) {
                // A decoder that throws is treated as a failed decode.
                decode = CompletableFuture.completedFuture(null);
            }
            if (decode.isDone()) {
                // An already finished decode is handled at once, which runs the parked retry
                // inside this call.
                arrived(sound, decode.isCompletedExceptionally() ? null : decode.getNow(null));
            } else {
                // The completion may run on any thread, so it only queues arrived, keeping OpenAL
                // on the sound thread.
                decode.whenComplete((p, error) -> {
                    // Results arriving after shutdown are dropped.
                    if (closing) return;
                    todo.add(() -> arrived(sound, error == null ? p : null));
                });
            }
            return;
        }
        if (buffer == 0) return;

        int source = AL10.alGenSources();
        if (positional) {
            // With the linear model, reference distance 0 and rolloff 1, gain falls from full at
            // the source to zero at falloff, half at falloff / 2.
            AL10.alSourcei(source, 0xD000, AL_LINEAR_DISTANCE);
            AL10.alSourcef(source, AL10.AL_MAX_DISTANCE, falloff);
            AL10.alSourcef(source, AL10.AL_ROLLOFF_FACTOR, 1f);
            AL10.alSourcef(source, AL10.AL_REFERENCE_DISTANCE, 0f);
        } else {
            AL10.alSourcei(source, 0xD000, 0);
        }
        AL10.alSourcef(source, AL10.AL_PITCH, pitch);
        AL10.alSourcef(source, AL10.AL_GAIN, gain);
        AL10.alSourcei(source, AL10.AL_LOOPING, loop ? 1 : 0);
        AL10.alSource3f(source, AL10.AL_POSITION, x, y, z);
        AL10.alSourcei(source, AL10.AL_BUFFER, buffer);

        // A start that arrives late joins part way through. Cursor 9600, samplePtr 4800 and pitch
        // 2 give skip 4800 and offset 0.1 s * 2 = 0.2 s.
        long skip = cursor - samplePtr;
        if (skip > 0) {
            float offset = (skip / (float) RATE) * pitch;
            float length = length(buffer);
            // A one-shot already past its end is discarded instead of played.
            if (!loop && offset >= length) {
                AL10.alDeleteSources(source);
                return;
            }
            // Looping sounds wrap the offset into the buffer; the length check avoids taking a
            // remainder by zero.
            AL10.alSourcef(source, AL11.AL_SEC_OFFSET, loop && length > 0 ? offset % length : offset);
        }
        AL10.alSourcePlay(source);
        sources.put(id, source);
    }

    private void arrived(String sound, @Nullable Pcm pcm) {
        // The parked list is taken out before the context check so it never lingers.
        java.util.List<Runnable> wait = waiting.remove(sound);
        if (context == 0) return;

        int buffer = 0;
        // Only one- or two-channel data with bytes left is uploaded; anything else stores 0.
        if (pcm != null && (pcm.channels() == 1 || pcm.channels() == 2) && pcm.data().remaining() > 0) {
            buffer = AL10.alGenBuffers();
            AL10.alBufferData(buffer, pcm.channels() == 2 ? 4355 : 4353, pcm.data(), pcm.rate());
        }
        buffers.put(sound, buffer);
        // Each parked start now finds the buffer and either plays or is dropped.
        if (wait != null) wait.forEach(Runnable::run);
    }

    private static float length(int buffer) {
        int bytes = AL10.alGetBufferi(buffer, AL10.AL_SIZE);
        int channels = Math.max(1, AL10.alGetBufferi(buffer, AL10.AL_CHANNELS));
        int bits = Math.max(8, AL10.alGetBufferi(buffer, AL10.AL_BITS));
        int rate = Math.max(1, AL10.alGetBufferi(buffer, AL10.AL_FREQUENCY));
        // Seconds are bytes over bytes per second: 192000 bytes of 2-channel 16-bit 48000 Hz data
        // give 1 s. The max guards keep the divisor non-zero.
        return bytes / (float) (channels * (bits / 8) * rate);
    }

    private void moveNow(int id, float x, float y, float z, float gain, float pitch) {
        Integer source = sources.get(id);
        // Ids never started, already stopped or already reclaimed are ignored.
        if (source == null || context == 0) return;
        AL10.alSource3f(source, AL10.AL_POSITION, x, y, z);
        AL10.alSourcef(source, AL10.AL_GAIN, gain);
        AL10.alSourcef(source, AL10.AL_PITCH, pitch);
    }

    private void stopNow(int id) {
        Integer source = sources.remove(id);
        if (source == null) {
            // Not playing yet: if the start is parked on a decode, mark it so the retry drops it.
            if (pending.contains(id)) cancelled.add(id);
            return;
        }
        if (context == 0) return;
        AL10.alSourceStop(source);
        AL10.alDeleteSources(source);
    }
}
