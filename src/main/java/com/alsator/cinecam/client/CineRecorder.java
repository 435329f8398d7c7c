/*
 * Records the game's view into an MP4 file, splitting the work between the render thread and one
 * encoder thread per take. start builds a Session, which allocates a ring of pixel-pack buffers
 * and starts its encoder thread. Callers claim frame slots through plan, draws or catchUp, and
 * beforeGui then hands finished readbacks to the encoder's queue and captures the slot the last
 * plan aimed at. Each buffer moves from free to pending, then to mapped and queued, then to
 * released and back to free; the encoder only reads a mapping, while binding, mapping and
 * unmapping stay on the render thread. stop, or a failed encoder seen by beforeGui, calls finish,
 * which queues an End item and parks the session until its GL objects can be deleted.
 */
package com.alsator.cinecam.client;

import com.alsator.CreateStats;
import com.alsator.cinecam.CineCameraBE;
import com.alsator.cinecam.core.FilmClock;
import com.alsator.cinecam.core.FilmFormat;
import com.alsator.cinecam.core.FocusPull;
import com.alsator.cinecam.film.MediaFoundationWriter;
import com.alsator.cinecam.film.Mp4Faststart;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

import org.lwjgl.opengl.GL15;

import static org.lwjgl.opengl.GL11.GL_LEQUAL;
import static org.lwjgl.opengl.GL11.GL_LINEAR;
import static org.lwjgl.opengl.GL11.GL_PACK_ALIGNMENT;
import static org.lwjgl.opengl.GL11.GL_PACK_ROW_LENGTH;
import static org.lwjgl.opengl.GL11.GL_PACK_SKIP_PIXELS;
import static org.lwjgl.opengl.GL11.GL_PACK_SKIP_ROWS;
import static org.lwjgl.opengl.GL11.GL_RED;
import static org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE;
import static org.lwjgl.opengl.GL11.glReadPixels;
import static org.lwjgl.opengl.GL13.GL_TEXTURE0;
import static org.lwjgl.opengl.GL15.glBindBuffer;
import static org.lwjgl.opengl.GL15.glBufferData;
import static org.lwjgl.opengl.GL15.glMapBuffer;
import static org.lwjgl.opengl.GL15.glUnmapBuffer;
import static org.lwjgl.opengl.GL21.GL_PIXEL_PACK_BUFFER;
import static org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER;
import static org.lwjgl.opengl.GL32.GL_SIGNALED;
import static org.lwjgl.opengl.GL32.GL_SYNC_FLUSH_COMMANDS_BIT;
import static org.lwjgl.opengl.GL32.GL_SYNC_GPU_COMMANDS_COMPLETE;
import static org.lwjgl.opengl.GL32.GL_SYNC_STATUS;
import static org.lwjgl.opengl.GL32.glClientWaitSync;
import static org.lwjgl.opengl.GL32.glDeleteSync;
import static org.lwjgl.opengl.GL32.glFenceSync;
import static org.lwjgl.opengl.GL32.glGetSynci;

/**
 * A recording in progress: the GPU half and queueing of the three-stage film pipeline.
 * <ol>
 *   <li><b>Filming</b> (render thread): the camera crops the main colour target to the
 *       film frame, runs the NV12 conversion shader, and reads the result into the next
 *       free pixel-buffer object of a ring, with a fence behind it.</li>
 *   <li><b>Readback</b> (render thread, each frame from {@code RenderGuiEvent.Pre}): once a
 *       fence signals, its buffer is mapped and handed to the encoder, which releases it
 *       after writing. With no free buffer left the frame is not captured.</li>
 *   <li><b>Encoding</b> (a per-take thread): pushes the frames into a MediaFoundation
 *       writer muxing an MP4, repeating frames for the slots between captures so that a
 *       frame lost or delayed is shown again, never skipped. Sound, on normal-speed takes,
 *       rides along as AAC.</li>
 * </ol>
 * Frame times are assigned on the game-tick clock ({@link FilmClock}).
 */
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT)
public final class CineRecorder {

    // ====== Recording state (render thread) ======

    /**
     * Bytes the pixel-buffer ring may take; the ring holds between MIN_PBOS and MAX_PBOS
     * frames within it.
     */
    static final long BUFFER_BYTES = 192L << 20;
    /**
     * Bounds on the ring size the Session constructor derives from BUFFER_BYTES; large frames
     * still get MIN_PBOS buffers even when that exceeds the byte budget.
     */
    private static final int MIN_PBOS = 8, MAX_PBOS = 64;
    /**
     * How long finish polls for the encoder to give back its mappings before the session is parked
     * instead; the render thread blocks for at most this, 200 ms.
     */
    private static final long RELEASE_WAIT_NANOS = 200_000_000L;   // bounded wait at finalize

    /**
     * Directory name under the game directory; also prefixed to savedName so that path reads
     * relative to the game directory.
     */
    static final String FOLDER = "cine_films";

    /**
     * Derived by state(): STARTING until the encoder thread has opened the writer, RECORDING after
     * that, SAVING while any ended take is still finalizing, IDLE otherwise.
     */
    enum State { IDLE, STARTING, RECORDING, SAVING }

    /**
     * The live take, null while none runs; stop and the failure path in beforeGui clear it before
     * finishing the old session, so later calls see no take while that one drains.
     */
    @Nullable
    private static Session session;

    // ====== The session ======

    /** A queued unit for the encoder thread. */
    private sealed interface Item permits Frame, Sound, End {}
    /**
     * A filled buffer on its way to the encoder: the ring index, its mapped contents and the slot
     * captured into it; the index is what the encoder hands back through released.
     */
    private record Frame(int pbo, ByteBuffer data, long slot) implements Item {}
    /**
     * A chunk of PCM from CineSound with its frame count and position, passed unchanged to
     * writeAudio.
     */
    private record Sound(short[] pcm, int frames, long at) implements Item {}
    /**
     * Ends the encoding loop; slot is the last frame slot the film must cover, and -1 means no
     * padding repeats are written.
     */
    private record End(long slot) implements Item {}

    /** Superseded sessions whose GL objects outlived their grace period at finish. */
    private static final List<Session> PARKED = new ArrayList<>();
    /** How many takes are still finalizing. */
    private static final AtomicInteger SAVING = new AtomicInteger();
    /** The last saved take, relative to the game directory. */
    @Nullable static volatile String savedName;
    /**
     * Wall-clock time of the last save in milliseconds, -1 before any; set together with savedName
     * by report on the client thread.
     */
    static volatile long savedAtMs = -1;
    /** The frame slot the next capture is aimed at, or -1. */
    private static long planned = -1;

    private CineRecorder() {}

    /**
     * True from a successful start until stop, or until beforeGui sees a failed encoder; already
     * true while the writer is still opening.
     */
    public static boolean recording() { return session != null; }

    /** The recording phase. */
    static State state() {
        Session current = session;
        // readyAt stays negative until the encoder thread opens the writer, so a take reports
        // STARTING between start and that moment.
        if (current != null) return current.readyAt < 0 ? State.STARTING : State.RECORDING;
        // An ended take counts as SAVING until its encoder thread decrements SAVING in its finally
        // block.
        return SAVING.get() > 0 ? State.SAVING : State.IDLE;
    }

    /** Milliseconds of the take the frame clock has assigned to the film. */
    static long filmedMs() {
        Session current = session;
        // lastFrame is a zero-based slot, so slot 59 at 30 fps gives (59 + 1) * 1000 / 30 = 2000
        // ms; before any capture lastFrame is -1 and the guard returns 0.
        return current == null || current.readyAt < 0
                ? 0 : (current.lastFrame + 1) * 1000 / current.fps;
    }

    static int fps() { Session current = session; return current == null ? 0 : current.fps; }

    /** The take's speed. */
    @Nullable
    static FilmFormat.Speed speed() { Session current = session; return current == null ? null : current.speed; }

    /**
     * Width over height of the take's framing, 0 when no take runs.
     */
    static double aspect() { Session current = session; return current == null ? 0 : current.shape.aspect(); }

    /** The take's framing. */
    @Nullable
    static FilmFormat.Shape shape() { Session current = session; return current == null ? null : current.shape; }

    /** The take's written resolution. */
    @Nullable
    static int[] size() { Session current = session; return current == null ? null : new int[] { current.w, current.h }; }

    /** Where the films go. */
    static java.nio.file.Path folder(Minecraft mc) {
        // start creates this directory; the path alone may not exist yet.
        return mc.gameDirectory.toPath().resolve(FOLDER);
    }

    // ------ Start / stop ------

    /**
     * Begins a take. Returns false, announcing why, if the writer is unavailable or the
     * take could not start.
     */
    static boolean start(Minecraft mc, CineCameraBE be) {
        // A second start while a take runs keeps the running session and still reports success.
        if (session != null) return true;
        // Checked first, so no directory, file name or GL objects are made where the writer cannot
        // run.
        if (!MediaFoundationWriter.available()) {
            say(mc, Component.translatable("create_stats.cine_camera.film.unsupported")
                    .withStyle(ChatFormatting.GOLD));
            return false;
        }
        try {
            RenderTarget target = mc.getMainRenderTarget();
            FilmFormat.Shape shape = be.filmShape();
            // The written size comes from the chosen resolution and the framing's aspect, fitted
            // against the main target's current size.
            int[] size = FilmFormat.size(be.filmResolution(), shape.aspect(), target.width, target.height);
            int fps = be.filmRate();
            int bitrate = FilmFormat.bitrate(size[0], size[1], fps, be.filmQuality());

            Path dir = folder(mc);
            Files.createDirectories(dir);
            // Done before the name is picked, so the existence check below sees the folder after
            // that cleanup.
            Mp4Faststart.clearLeftovers(dir);
            String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss"));
            // A targetKind of 0 names the file by timestamp alone; otherwise the file-safe target
            // name is appended after an underscore.
            String name = be.targetKind() == 0 ? "" : FilmFormat.fileSafe(be.targetName());
            String base = name.isEmpty() ? stamp : stamp + "_" + name;
            Path file = dir.resolve(base + ".mp4");
            // Collisions get a counter from 2: base.mp4 taken gives base_2.mp4, then base_3.mp4,
            // until a free name is found.
            for (int i = 2; Files.exists(file); i++) file = dir.resolve(base + "_" + i + ".mp4");

            // Sound is captured at real time, so only a real-time take can carry it.
            boolean sound = be.filmSound() && be.filmSpeed() == FilmFormat.Speed.NORMAL;
            // The constructor allocates the ring, loads the shader and starts the encoder thread;
            // anything it throws lands in the catch below.
            session = new Session(mc, file, size[0], size[1], fps, bitrate, shape, be.filmSpeed(), sound);
            // Drops any plan aimed at a previous take's slots.
            planned = -1;
            return true;
        } catch (IOException | RuntimeException e) {
            CreateStats.LOGGER.error("Cine Camera: the film could not start", e);
            say(mc, Component.translatable("create_stats.cine_camera.film.failed", String.valueOf(e.getMessage()))
                    .withStyle(ChatFormatting.RED));
            // Leaves no session behind after a failed start.
            session = null;
            return false;
        }
    }

    /**
     * Ends the take. The encoder finalizes the file on its own thread; this returns at
     * once. GL objects the encoder still holds are parked and freed on later frames.
     */
    static void stop() {
        // session and planned are cleared before finish runs, so nothing captures into the
        // finishing session and recording() turns false at once.
        Session current = session;
        session = null;
        planned = -1;
        if (current != null) current.finish();
    }

    /**
     * Start of the GUI pass: frees parked sessions, hands filled buffers to the encoder,
     * and captures the frame the last plan aimed at.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void beforeGui(RenderGuiEvent.Pre event) {
        // Parked sessions are retried on every GUI pass; each leaves the list once tryFree has
        // deleted its GL objects.
        if (!PARKED.isEmpty()) PARKED.removeIf(Session::tryFree);
        Session current = session;
        if (current == null) return;
        // failed is set by the encoder thread; finish still hands over pending buffers and parks
        // the session so its GL objects get freed.
        if (current.failed) {
            // The encoder died mid-take: the GL side still has to drain, and the player
            // learns of it from the encoder's report.
            session = null;
            current.finish();
            return;
        }
        // Pumping first returns buffers the encoder has released since the last pass to the free
        // list before this frame's capture takes one.
        current.pump();
        // Capture the planned frame, if the world is in view.
        long slot = planned;
        // The plan is consumed here whether or not it is captured, so one plan never leads to two
        // captures.
        planned = -1;
        // A slot skipped because the world is out of view stays uncaptured; like any gap between
        // captured slots, the encoder fills it with repeats.
        if (slot >= 0 && CineView.inView()) current.captureFrame(Minecraft.getInstance(), slot);
    }

    /** The next frame on the game-tick clock, or null if none is due; see {@link #draws}. */
    @Nullable
    static FilmClock.Plan plan(long nowTick, float partialTick, double nowMs, boolean catching) {
        // Asks draws for at most one slot; the capture aim is set only when catching is true.
        List<FilmClock.Plan> plans = draws(nowTick, partialTick, nowMs, catching, 1);
        return plans.isEmpty() ? null : plans.get(0);
    }

    /**
     * The overdue frame slots, up to maxPlans; when asked, the next capture is aimed at the
     * last of them.
     */
    static List<FilmClock.Plan> draws(long nowTick, float partialTick, double nowMs, boolean catching, int maxPlans) {
        Session current = session;
        // Any earlier plan is discarded first, so an early return leaves nothing aimed for
        // capture.
        planned = -1;
        // No slots are handed out until the writer is open, so frame 0 is timed from when
        // recording really begins.
        if (current == null || current.failed || current.readyAt < 0) return List.of();
        // The first accepted draw fixes frame 0's game time one tick before the current
        // partial-tick time; it stays fixed for the rest of the take.
        if (Double.isNaN(current.start)) current.start = nowTick - 1 + partialTick;
        List<FilmClock.Plan> plans = FilmClock.draws(
                current.start, current.tpf, current.lastFrame, nowTick, partialTick, nowMs, maxPlans);
        // Never claim more slots than the ring has free buffers for; the refusal is counted.
        if (plans.size() > current.free.size()) {
            current.starved += plans.size();
            return List.of();
        }
        current.count(plans);
        // Only the newest overdue slot is aimed for capture; the earlier ones become repeats in
        // the encoder.
        if (!plans.isEmpty() && catching) planned = plans.get(plans.size() - 1).frame();
        return plans;
    }

    /** Slots owed up to endTick, as many as maxFrames and the ring's free buffers allow. */
    static List<FilmClock.Plan> catchUp(long endTick, int maxFrames) {
        Session current = session;
        // Unlike draws this needs frame 0 already fixed, and it trims the request to the free
        // buffers instead of refusing: maxFrames 10 with 4 free buffers asks FilmClock for at most
        // 4.
        if (current == null || current.failed || current.readyAt < 0 || Double.isNaN(current.start)) return List.of();
        List<FilmClock.Plan> plans = FilmClock.catchUp(
                current.start, current.tpf, current.lastFrame, endTick, Math.min(maxFrames, current.free.size()));
        current.count(plans);
        return plans;
    }

    /** Counts slots drawn between ticks after a stall. */
    static void caughtUp(int slots) {
        Session current = session;
        // caughtUp and extra only feed the statistics line that report logs after the save.
        if (current != null) current.caughtUp += slots;
    }

    /** Counts slots drawn by extra passes without a tick. */
    static void extraPasses(int passes) {
        Session current = session;
        if (current != null) current.extra += passes;
    }

    /** Feeds the listener's position and orientation at the given game time to the take's sound. */
    static void soundFrame(Vec3 position, double[] lookReference, double nativeTime) {
        Session current = session;
        // Sound positions are measured from frame 0, so before the first accepted draw there is no
        // reference and the frame is dropped.
        if (current == null || current.sound == null || Double.isNaN(current.start)) return;
        // Game time runs at 20 ticks per second and is turned into a 48 kHz sample position: 40
        // ticks after frame 0 is 2 s, which is sample 96000.
        double seconds = (nativeTime - current.start) / 20.0;
        // Times at or before frame 0 are ignored.
        if (seconds > 0) current.sound.frame(position, lookReference, Math.round(seconds * 48000.0));
    }

    /**
     * Advances the take's sound once per call; a silent take or no take does nothing.
     */
    static void soundTick() { Session current = session; if (current != null && current.sound != null) current.sound.tick(); }

    /**
     * The film frame fitted inside a width x height target, with a one-pixel margin; with
     * blurReach the margin above and below also covers the largest blur circle.
     */
    @Nullable
    static int[] filmBox(int width, int height, boolean blurReach) {
        Session current = session;
        if (current == null) return null;
        // The film is scaled uniformly to fit inside the target, so one axis fills it and the
        // other is centred.
        float scale = Math.min((float) width / current.w, (float) height / current.h);
        float filmW = current.w * scale, filmH = current.h * scale;
        // Vertical margin: one pixel, or one plus the rounded-up largest blur circle for this
        // height plus another pixel.
        int reach = 1 + (blurReach ? (int) Math.ceil(FocusPull.maxCircle(height)) + 1 : 0);
        // Example: a 1920x804 film in a 1920x1080 target has scale 1, so left 0, right 1920, top
        // floor(138) - 1 = 137 and bottom ceil(942) + 1 = 943 without blur reach; every edge is
        // clamped to the target.
        int left = Math.max(0, (int) Math.floor((width - filmW) / 2f) - 1);
        int right = Math.min(width, (int) Math.ceil((width + filmW) / 2f) + 1);
        int top = Math.max(0, (int) Math.floor((height - filmH) / 2f) - reach);
        int bottom = Math.min(height, (int) Math.ceil((height + filmH) / 2f) + reach);
        // Returned as left, top, width, height.
        return new int[] { left, top, right - left, bottom - top };
    }

    /** Captures the given slot while the world is not on screen. */
    static void captureAway(Minecraft mc, long slot) {
        Session current = session;
        // Unlike beforeGui this skips the in-view check; captureFrame still refuses when the
        // writer is not open, the slot is stale or no buffer is free.
        if (current == null || current.failed) return;
        current.captureFrame(mc, slot);
    }

    private static void say(Minecraft mc, Component msg) {
        // Messages are dropped while no player exists.
        if (mc.player != null) mc.player.displayClientMessage(msg, false);
    }

    // ====== Session internals ======

    private static final class Session {

        final Path file;
        final int w, h, fps;
        final FilmFormat.Shape shape;
        final FilmFormat.Speed speed;
        /**
         * Game ticks per film frame, from FilmClock given fps and the speed factor.
         */
        final double tpf;
        double start = Double.NaN;   // game time of frame 0, fixed by the first draws()

        final int frameBytes;
        final FloatTarget target;          // the converter's render target
        final EffectInstance nv12;

        final int pbos;
        final int[] pbo;
        final long[] fence;
        /**
         * Indexed by ring position like pbo, fence and mapped.
         */
        final long[] pboSlot;              // the frame slot whose capture a PBO holds, until its fence signals
        final boolean[] mapped;   // the encoder is reading this buffer's mapping right now
        /**
         * Each ring index sits in at most one of free, pending, queued while mapped, or released;
         * released alone is written by the encoder thread, hence the concurrent queue.
         */
        final ArrayDeque<Integer> free = new ArrayDeque<>();      // idle, ready for a capture
        final ArrayDeque<Integer> pending = new ArrayDeque<>();   // captured, awaiting fill completion
        final ConcurrentLinkedQueue<Integer> released = new ConcurrentLinkedQueue<>();

        /**
         * Frames, Sound chunks and End share one unbounded queue, so the encoder takes them in the
         * order they were offered and adding never blocks.
         */
        final BlockingQueue<Item> queue = new LinkedBlockingQueue<>();
        /**
         * Counted down when the encoder thread exits by any path; the shutdown hook waits on it,
         * and finish and tryFree test it to know no mapping is still being read.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Ends the encoder when the JVM exits mid-take; the encoder removes it on exit.
         */
        final Thread hook;
        @Nullable
        final CineSound sound;   // the take's sound track, or null for a silent take

        /**
         * Written once by the encoder thread after the writer opens; volatile so the render thread
         * sees it.
         */
        volatile long readyAt = -1;        // nanoTime the writer opened; negative until then
        /**
         * failed is written by the encoder and read on the render thread; closing is written by
         * the shutdown hook and read by the encoder and by the rewrite's abort check.
         */
        volatile boolean failed, closing;  // closing: the game is exiting, so the take is not rewritten
        /**
         * Written on the render thread and read by the shutdown hook when it picks the End slot.
         */
        volatile long lastFrame = -1;      // newest frame captured (not necessarily filled yet)
        boolean finished;
        boolean freed;             // GL objects already released
        /**
         * These counters only feed the final statistics log line.
         */
        long held;                 // slots that dated an already-filmed frame
        long late;                 // plans drawn late
        long extra;                // extra passes that redrew a held picture without a tick
        long caughtUp, starved;

        Session(Minecraft mc, Path file, int w, int h, int fps, int bitrate,
                FilmFormat.Shape shape, FilmFormat.Speed speed, boolean withSound) throws IOException {
            this.file = file;
            this.w = w;
            this.h = h;
            this.fps = fps;
            this.shape = shape;
            this.speed = speed;
            this.tpf = FilmClock.ticksPerFrame(fps, speed.factor());
            // NV12 holds a full-resolution luma plane and a half-height chroma plane, 1.5 bytes
            // per pixel: 1920x1080 gives 3110400 bytes.
            frameBytes = w * h * 3 / 2;
            // 192 MiB is 201326592 bytes, so 1920x1080 fits 64 frames (64 after the clamp) and
            // 3840x2160, at 12441600 bytes, fits 16; the max(1, ...) guards a zero-sized frame.
            pbos = (int) Math.max(MIN_PBOS, Math.min(MAX_PBOS, BUFFER_BYTES / Math.max(1, frameBytes)));
            pbo = new int[pbos];
            fence = new long[pbos];
            pboSlot = new long[pbos];
            mapped = new boolean[pbos];

            // The shader loads before any buffer exists; a load failure throws out of start.
            nv12 = new EffectInstance(mc.getResourceManager(), "create_stats:cine_nv12");
            FloatTarget made = null;
            try {
                // The converter writes bytes: the Y plane over h rows, then the UV plane over
                // h / 2 more.
                target = made = FloatTarget.bytes(w, h * 3 / 2);

                // Chunks are offered from CineSound's callback, so audio and video share the encoder's
                // single queue.
                sound = withSound
                        // Sound chunks join the frames on the encoder's queue.
                        ? CineSound.open(mc, chunk -> queue.offer(
                                new Sound(chunk.pcm(), chunk.frames(), chunk.at())))
                        : null;
            } catch (Throwable e) {
                if (made != null) made.destroyBuffers();
                nv12.close();
                throw e;
            }
            // Each buffer gets storage for one frame with stream-read usage, for GPU-to-CPU
            // copies, and starts on the free list.
            for (int i = 0; i < pbos; i++) {
                pbo[i] = GL15.glGenBuffers();
                glBindBuffer(GL_PIXEL_PACK_BUFFER, pbo[i]);
                glBufferData(GL_PIXEL_PACK_BUFFER, frameBytes, GL15.GL_STREAM_READ);
                free.add(i);
            }
            // Unbinding clears pack-buffer state, so later glReadPixels calls elsewhere write to
            // client memory rather than into a ring buffer.
            glBindBuffer(GL_PIXEL_PACK_BUFFER, 0);

            // A daemon thread does not keep the JVM alive; the shutdown hook gives it up to 3 s to
            // close the file instead.
            Thread enc = new Thread(() -> encode(bitrate), "Cine Camera film");
            enc.setDaemon(true);
            hook = new Thread(() -> {
                // Clearing the queue drops unwritten items, so the End offered next is taken at
                // once and the encoder closes the file quickly.
                closing = true;   // the game is exiting: skip the index rewrite
                queue.clear();
                queue.offer(new End(lastFrame));
                try {
                    // The wait is bounded so a stuck encoder cannot hold up JVM exit past 3 s.
                    done.await(3, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
            }, "Cine Camera film shutdown");
            Runtime.getRuntime().addShutdownHook(hook);
            SAVING.incrementAndGet();  // before the thread: the encoder decrements on any exit path
            enc.start();
        }

        // ------ Render side ------

        /** Hands over filled buffers, in capture order, and recycles those the encoder is done with. */
        void pump() {
            // Unmapping first returns released buffers to free before any new capture wants one.
            unmapReleased();
            // Only the head's fence is tested, so a later buffer that finishes first waits behind
            // it and the encoder always receives frames in slot order.
            while (!pending.isEmpty() && signalled(pending.peekFirst())) {
                handOver(pending.pollFirst());
            }
        }

        /**
         * Adds each plan's missed slots to held and counts late ones; called only for plans that
         * were handed out.
         */
        void count(List<FilmClock.Plan> plans) {
            for (FilmClock.Plan p : plans) {
                held += p.missed();
                if (p.late()) late++;
            }
        }

        /**
         * Captures the current frame into a free pixel-buffer object for the given slot.
         *
         * <p>The conversion shader runs from the main colour target (cropped to the film
         * frame) into the converter's target, which is read into the buffer asynchronously;
         * a fence marks when the copy has landed. With no free buffer, or a slot not after
         * the last one, nothing is captured.
         */
        void captureFrame(Minecraft mc, long slot) {
            // Three refusals: the writer is not open, the slot is not strictly after the last
            // capture, or no buffer is free.
            if (readyAt < 0 || slot <= lastFrame || free.isEmpty()) return;
            int id = free.pollFirst();
            capture(mc, id);
            // The fence follows the readback command, so once it signals the pack into this buffer
            // has completed.
            fence[id] = glFenceSync(GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
            pboSlot[id] = slot;
            pending.addLast(id);
            // lastFrame advances at capture time, before the buffer is filled, so later slots are
            // compared against it at once.
            lastFrame = slot;
        }

        private boolean signalled(int id) {
            // Polls the status without waiting, so pump never stalls the frame.
            return glGetSynci(fence[id], GL_SYNC_STATUS, null) == GL_SIGNALED;
        }

        /** Renders the converter from the main colour target and queues the pack into the PBO. */
        private void capture(Minecraft mc, int id) {
            RenderTarget main = mc.getMainRenderTarget();
            // Example: a 2560x1440 main target and a 1920x804 film give scale min(1.333, 1.791) =
            // 1.333, a 2560x1072 crop and an origin of (0, 184).
            float sw = main.width, sh = main.height;
            // The crop, centred and floored to whole pixels.
            float scale = Math.min(sw / w, sh / h);
            float cropW = w * scale, cropH = h * scale;
            int tex = main.getColorTextureId();
            int oldFilter = main.filterMode;
            // Linear filtering interpolates when the crop is scaled to the film size; the previous
            // mode is put back after the read.
            if (oldFilter != GL_LINEAR) main.setFilterMode(GL_LINEAR);
            // The conversion draws with no blending and no depth; the depth state is
            // restored after the readback.
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.colorMask(true, true, true, true);

            nv12.setSampler("DiffuseSampler", () -> tex);
            nv12.safeGetUniform("SrcSize").set(sw, sh);
            nv12.safeGetUniform("Crop").set((float) Math.floor((sw - cropW) / 2f),
                    (float) Math.floor((sh - cropH) / 2f), cropW, cropH);
            nv12.safeGetUniform("OutSize").set(w, h);
            CineFocus.draw(nv12, target);

            // Pack state is reset so the read starts at the buffer's offset 0 with no row length
            // or skips left set by other code.
            GlStateManager._glBindFramebuffer(GL_READ_FRAMEBUFFER, target.frameBufferId);
            GlStateManager._pixelStore(GL_PACK_ALIGNMENT, 4);
            GlStateManager._pixelStore(GL_PACK_ROW_LENGTH, 0);
            GlStateManager._pixelStore(GL_PACK_SKIP_PIXELS, 0);
            GlStateManager._pixelStore(GL_PACK_SKIP_ROWS, 0);
            glBindBuffer(GL_PIXEL_PACK_BUFFER, pbo[id]);
            // With a pack buffer bound the last argument is an offset into pbo[id], so the call
            // queues the copy without waiting; GL_RED bytes over h * 3 / 2 rows give exactly
            // frameBytes.
            glReadPixels(0, 0, w, h * 3 / 2, GL_RED, GL_UNSIGNED_BYTE, 0L);
            glBindBuffer(GL_PIXEL_PACK_BUFFER, 0);
            if (oldFilter != GL_LINEAR) main.setFilterMode(oldFilter);
            // Hand the main target back to Minecraft and restore the depth state it expects.
            main.bindWrite(true);
            // The conversion switched depth off; this puts back the depth state the game's later
            // drawing relies on.
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL_LEQUAL);
            // Leave texture unit 0 active.
            RenderSystem.activeTexture(GL_TEXTURE0);
        }

        private void handOver(int id) {
            // The fence has signalled in pump or been waited on in finish; zeroing it keeps
            // tryFree from deleting it a second time.
            glDeleteSync(fence[id]);
            fence[id] = 0;
            // Map the filled buffer for the encoder to read.
            glBindBuffer(GL_PIXEL_PACK_BUFFER, pbo[id]);
            // The read-only mapping lets the encoder read the bytes in place; it stays valid until
            // unmapReleased unmaps it on this thread.
            ByteBuffer data = glMapBuffer(GL_PIXEL_PACK_BUFFER, GL15.GL_READ_ONLY, frameBytes, null);
            glBindBuffer(GL_PIXEL_PACK_BUFFER, 0);
            // Returning the buffer to free drops this slot's picture; the encoder fills the gap
            // with repeats.
            if (data == null) { free.addLast(id); return; }  // mapping can fail on rare driver states
            mapped[id] = true;
            queue.add(new Frame(id, data, pboSlot[id]));
        }

        // ------ Recycling (render thread, never mid-encode) ------

        /**
         * Unmaps the buffers the encoder is done with and returns them to the free list.
         * Unmapping invalidates the ByteBuffer the encoder held, so it happens here on the
         * render thread, only after the encoder released it.
         */
        private void unmapReleased() {
            Integer id;
            // The encoder may keep adding while this runs; the loop drains until the queue is
            // empty.
            while ((id = released.poll()) != null) {
                unmap(id);
                free.addLast(id);
            }
        }

        private void unmap(int id) {
            // Skips buffers already unmapped, since tryFree unmaps every index whatever its state.
            if (!mapped[id]) return;
            glBindBuffer(GL_PIXEL_PACK_BUFFER, pbo[id]);
            glUnmapBuffer(GL_PIXEL_PACK_BUFFER);
            glBindBuffer(GL_PIXEL_PACK_BUFFER, 0);
            mapped[id] = false;
        }

        /** True while any of this session's buffers is still mapped. */
        private boolean anyMapped() {
            for (boolean m : mapped) if (m) return true;
            return false;
        }

        // ------ Finish / teardown (render thread) ------

        /** Closes the take: pads the held frames of the recorded time to duration and lets the encoder finalize. */
        void finish() {
            // Guards against a second call on the same session.
            if (finished) return;
            finished = true;

            // Hand over what is still pending, waiting up to 100 ms on each fence.
            while (!pending.isEmpty()) {
                // Frames captured before the stop still reach the encoder, in capture order, each
                // after a wait of at most 100 ms that also flushes the commands.
                int id = pending.pollFirst();
                glClientWaitSync(fence[id], GL_SYNC_FLUSH_COMMANDS_BIT, 100_000_000L);
                handOver(id);
            }

            // The take ends at the later of the last captured frame and the frame the game
            // clock has reached.
            long end = Double.isNaN(start) ? lastFrame
                    : Math.max(lastFrame, FilmClock.frameAt(start, CineView.nowTicks(), tpf));
            // The sound track ends at the same time.
            if (sound != null) {
                // Sound length in samples matches the film: end 59 at 30 fps gives 60 * 48000 / 30
                // = 96000.
                sound.finish(Math.max(0, Math.round((end + 1) * 48000.0 / fps)));
            }
            // Queued after every pending frame, so End is the last item the encoder takes from
            // this session.
            queue.add(new End(end));

            long deadline = System.nanoTime() + RELEASE_WAIT_NANOS;
            // Polls every 0.1 ms, unmapping buffers as the encoder releases them, until none is
            // mapped, the encoder exits or 200 ms pass.
            while (anyMapped() && System.nanoTime() < deadline && done.getCount() > 0) {
                unmapReleased();
                LockSupport.parkNanos(100_000L);
            }
            // A session still holding mappings goes to PARKED, where beforeGui retries it each
            // pass.
            if (!tryFree()) PARKED.add(this);
        }

        /**
         * Releases the GL objects once the encoder holds no mapping into them, or has
         * finished. Returns false while it still does; the session then stays parked.
         */
        boolean tryFree() {
            if (freed) return true;
            unmapReleased();
            // Once the encoder has exited it reads no more mappings, so every buffer can be
            // unmapped and deleted even if it never came back through released.
            if (anyMapped() && done.getCount() > 0) return false;
            for (int i = 0; i < pbos; i++) {
                unmap(i);
                if (fence[i] != 0) glDeleteSync(fence[i]);
                GL15.glDeleteBuffers(pbo[i]);
            }
            // The converter's target and the shader are freed together with the ring.
            target.destroyBuffers();
            nv12.close();
            freed = true;
            return true;
        }

        // ------ Encoder thread ------

        private void encode(int bitrate) {
            MediaFoundationWriter mp4 = null;
            boolean ok = false;
            long total = 0;
            boolean packed = false;
            String encoder = null, whyNot = null;
            try {
                // A take with sound offers 48 kHz; a problem opening the track must not
                // cost the video.
                try {
                    // A take with sound opens the writer with a 48 kHz audio track, 0 meaning
                    // none.
                    mp4 = new MediaFoundationWriter(file, w, h, fps, bitrate, sound != null ? 48000 : 0);
                } catch (IOException e) {
                    // A silent take rethrows; with sound, the open is retried once without audio.
                    if (sound == null) throw e;
                    CreateStats.LOGGER.warn("Cine Camera: the film's sound track could not be opened, so this take is silent", e);
                    mp4 = new MediaFoundationWriter(file, w, h, fps, bitrate, 0);
                }
                // The label notes software encoding; it goes into the start and save log lines.
                encoder = mp4.encoder() + (mp4.hardware() ? "" : " (software)");
                CreateStats.LOGGER.info("Cine Camera: filming {}x{} at {} fps, {} kbit/s{}, {} buffers, into {} with {}",
                        w, h, fps, bitrate / 1000,
                        mp4.hasAudio() ? ", sound 48 kHz stereo AAC 192 kbit/s" : ", no sound",
                        pbos, file, encoder);
                readyAt = System.nanoTime();  // the take counts as recording from here

                long last = -1, queued;
                while (true) {
                    Item item = queue.take();
                    if (item instanceof End e) {
                        // Padding needs a previous frame; slot + 1 makes the repeats cover the end
                        // slot itself.
                        if (last >= 0 && e.slot() >= 0) {
                            queued = FilmClock.repeatsBefore(last, e.slot() + 1, fps);
                            while (queued-- > 0) mp4.repeat();
                        }
                        // Read before close, since the writer is released right after.
                        total = mp4.frames();
                        // Read while the writer is still open.
                        boolean streamed = mp4.fragmented();
                        mp4.close();
                        mp4 = null;
                        ok = true;
                        // The rewrite runs only for a fragmented take with frames, and never while
                        // the game is exiting.
                        if (streamed && total > 0 && !closing) packed = index();
                        return;
                    }
                    if (item instanceof Sound audio) {
                        // Audio is written as it arrives, without regard to frame slots.
                        mp4.writeAudio(audio.pcm(), audio.frames(), audio.at());
                        continue;
                    }
                    Frame f = (Frame) item;
                    // Fills the slots between the previous frame and this one with repeats before
                    // writing it; last is -1 before the first frame.
                    queued = FilmClock.repeatsBefore(last, f.slot(), fps);
                    while (queued-- > 0) mp4.repeat();
                    int id = f.pbo();
                    // The callback returns the ring index through released; the render thread
                    // unmaps it later.
                    mp4.write(f.data(), () -> released.add(id));
                    last = f.slot();
                }
            } catch (IOException | RuntimeException | InterruptedException e) {
                CreateStats.LOGGER.error("Cine Camera: the film could not be written", e);
                whyNot = e.getMessage();
                // failed makes beforeGui finish the session and stops draws and catchUp from
                // handing out slots.
                failed = true;
            } finally {
                Item item;
                while ((item = queue.poll()) != null) if (item instanceof Frame f) released.add(f.pbo());
                // Closes the writer if an error left it open; an error from this close is ignored.
                if (mp4 != null) try { mp4.close(); } catch (IOException ignored) {}
                // removeShutdownHook throws IllegalStateException once the JVM is already shutting
                // down, as when the hook itself ended this take.
                try { Runtime.getRuntime().removeShutdownHook(hook); } catch (IllegalStateException ignored) {}
                SAVING.decrementAndGet();
                // Counted down before report so tryFree can free the GL objects without waiting
                // for the message.
                done.countDown();
                report(ok, total, whyNot, encoder, packed);
            }
        }

        /**
         * Rewrites a fragmented take in place as a plain MP4, stopping if the game starts
         * closing. On failure the fragmented file stays as it is.
         */
        private boolean index() {
            long started = System.nanoTime();
            try {
                // The closing supplier lets the rewrite stop if shutdown begins during it.
                Mp4Faststart.rewriteInPlace(file, () -> closing);
                CreateStats.LOGGER.info("Cine Camera: {} indexed for every player in {} ms",
                        file.getFileName(), (System.nanoTime() - started) / 1_000_000);
                return true;
            } catch (IOException | RuntimeException e) {
                CreateStats.LOGGER.warn("Cine Camera: {} stays fragmented (it plays, but Media Player may stutter on it)", file, e);
                return false;
            }
        }

        private void report(boolean ok, long total, @Nullable String whyNot, @Nullable String encoder, boolean packed) {
            Minecraft mc = Minecraft.getInstance();
            // The message and the saved-file fields are handled on the client thread.
            mc.execute(() -> {
                if (!ok) {
                    say(mc, Component.translatable("create_stats.cine_camera.film.failed", String.valueOf(whyNot))
                            .withStyle(ChatFormatting.RED));
                    return;
                }
                // A take with no frames leaves no file behind.
                if (total == 0) {
                    try { Files.deleteIfExists(file); } catch (IOException ignored) {}
                    say(mc, Component.translatable("create_stats.cine_camera.film.empty")
                            .withStyle(ChatFormatting.GRAY));
                    return;
                }
                long size = 0;
                // The size stays 0 if the file cannot be read.
                try { size = Files.size(file); } catch (IOException ignored) {}
                double seconds = FilmClock.seconds(total, fps);
                // 65.2 seconds prints as 1:05.2, the seconds padded to four characters with one
                // decimal.
                String duration = String.format(Locale.ROOT, "%d:%04.1f",
                        (int) (seconds / 60), seconds % 60);
                // Megabytes here are 1048576-byte units.
                String megabytes = String.format(Locale.ROOT, "%.1f MB", size / 1048576.0);
                String fileName = file.getFileName().toString();
                // A click on the name opens the take; one on "folder" opens the folder.
                MutableComponent name = Component.literal(fileName).withStyle(ChatFormatting.UNDERLINE)
                        .withStyle(s -> s.withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_FILE,
                                file.toAbsolutePath().toString())));
                MutableComponent folder = Component.translatable("create_stats.cine_camera.film.folder")
                        .withStyle(ChatFormatting.UNDERLINE)
                        .withStyle(s -> s.withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_FILE,
                                file.getParent().toAbsolutePath().toString())));
                say(mc, Component.translatable("create_stats.cine_camera.film.saved", name, duration, megabytes, folder)
                        .withStyle(ChatFormatting.GREEN));
                savedName = FOLDER + "/" + fileName;
                savedAtMs = System.currentTimeMillis();
                CreateStats.LOGGER.info("Cine Camera: saved {} ({} frames, {}, {}, {})",
                        file, total, megabytes, encoder,
                        packed ? "plain MP4" : "fragmented MP4");
                CreateStats.LOGGER.info("Cine Camera: that take held {} frames for the game, drew {} late, {} by extra passes, {} between ticks after a stall; {} starved of buffers",
                        held, late, extra, caughtUp, starved);
            });
        }
    }
}
