/*
 * Runs the client side of looking through a Cine Camera: entering puts an invisible marker entity
 * at the camera's trunnion and makes it the render camera, and every client tick reads keys, mode
 * and power, while every render frame servoes the head, places the eye and asks the recorder which
 * film passes to draw. The mouse turns the player, and playerHands converts that turn into a
 * gimbal command before pinning the player back. All state is static and shared by the event
 * handlers: camera, inView and remotePass decide what is drawn. Calls must follow enter, then
 * leave or end; leave may instead step away, in which case frame keeps filming until awayTick or a
 * second enter on the same camera.
 */
package com.alsator.cinecam.client;

import com.alsator.CreateStats;
import com.alsator.battle.world.SablePlots;
import com.alsator.cinecam.CineCameraBE;
import com.alsator.cinecam.CineShips;
import com.alsator.cinecam.core.AutoZoom;
import com.alsator.cinecam.core.CineHead;
import com.alsator.cinecam.core.CineMode;
import com.alsator.cinecam.core.FilmClock;
import com.alsator.cinecam.core.FilmFormat;
import com.alsator.cinecam.core.FocusPull;
import com.alsator.cinecam.core.PhotoPrint;
import com.alsator.cinecam.net.CineControlPacket;
import com.alsator.flight.bridge.SableBridge;
import com.alsator.power.FeConsumer;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderBlockScreenEffectEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3d;

/** Looking through a Cine Camera. The eye rides the trunnion and the gimbal turns the lens; while a
 *  film is recording, the view can also be put down and the camera keeps filming. */
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT)
public final class CineView {

    /**
     * Upper bound of the zoom factor, for the wheel and for auto zoom; the wheel's lower bound is
     * 1.
     */
    static final double ZOOM_MAX = 8.0;
    /** Zoom factor one wheel notch multiplies or divides by. */
    static final double ZOOM_STEP = 1.25;
    /** Degrees the gimbal turns per degree the operator's view turns, at zoom 1. */
    static final double GEARING = 0.55;
    /** Ease constant of the head while following a target in film mode. */
    static final double FILM_TAU = 0.33;
    /** Seconds the fade on entering and leaving the view takes. */
    static final double FADE = 0.28;
    /** Ease constant of the letterbox and the shown aspect. */
    static final double BAND_TAU = 0.12;
    /** Milliseconds a briefly-shown HUD note stays up after the last change to it. */
    static final long IRIS_SHOWN_MS = 1_600;

    /**
     * Read once at class load; every ship call below is skipped when this is false, so ownShip
     * returns null and directions fall back to the camera's own frame.
     */
    private static final boolean SABLE = ModList.get().isLoaded("sable");
    /**
     * Either loader counts, since shaderPackInUse asks the same Iris API class under both.
     */
    private static final boolean IRIS = ModList.get().isLoaded("iris") || ModList.get().isLoaded("oculus");
    /** The camera the player is held in, looking or away. */
    @Nullable
    static BlockPos camera;
    /** Eye at the trunnion and framed through the lens. False while away: the player has their own view
     *  back while the camera keeps recording. */
    static boolean inView;
    /** True for exactly the pass that draws the lens while away. */
    static boolean remotePass;

    /** {@link #cameraBE}'s last result, re-fetched only when the camera or the level changes. */
    @Nullable
    private static CineCameraBE cached;
    /** Invisible entity the camera renders from. Created when looking starts and dropped when it ends. */
    @Nullable
    private static Marker eye;
    /** Servoed lens direction in world space, cached so {@link #sight} does not redo the trig. Null when
     *  not looking. */
    @Nullable
    private static double[] viewDir;
    /** Aim the gimbal actually holds, degrees, tracking {@code handYaw}/{@code handPitch} through the
     *  servo. */
    static double viewYaw;
    static double viewPitch;
    /** Where the operator's look (or the target) is pointing the gimbal. Seeded from the stored pose. */
    private static double handYaw;
    private static double handPitch;
    /** The body view on entry. The mouse still turns the player, and the drift from this rest is the
     *  command. */
    private static float baseYRot;
    private static float baseXRot;
    static double zoom = 1.0;
    /** Where zoom is going; {@link #zoom} eases to it so a notch doesn't lurch the picture. */
    private static double zoomWant = 1.0;
    /**
     * Wall-clock nanos of the previous frame, used for the clamped frame delta; enter and resume
     * reseed it so the first frame after a gap doesn't see a long dt.
     */
    private static long lastNanos;
    /** Unpaused client ticks, the clock everything records against. */
    private static long ticks;
    /** Where the last frame landed on {@link #ticks}, fractional. */
    private static double lastNow = Double.NaN;
    /** How far the head has been servoed, in ticks. */
    private static double servoAt = Double.NaN;
    /** Where the held view was last drawn, in ticks. */
    private static double drawnAt = Double.NaN;
    /** The player's eye height on the main camera is due to be restored once the player view is back. */
    private static boolean playerEyeDue;
    /** Below this frame rate only one draw is made a frame. */
    static final double PLAYABLE_FPS = 30.0;
    /**
     * Draws per frame when the smoothed frame time beats PLAYABLE_FPS: one extra film pass plus
     * the picture on screen.
     */
    private static final int MAX_DRAWS = 2;
    /** Passes the tick catch-up may replay at most. */
    private static final int MAX_CATCH_UP = 12;
    /** Time the catch-up may spend per frame. */
    private static final long CATCH_UP_BUDGET_NANOS = 50_000_000L;
    /**
     * Exponentially smoothed frame time in seconds, starting at 60 fps, moved one tenth of the way
     * to each new frame's delta.
     */
    private static double frameSeconds = 1.0 / 60.0;
    /** What the catch-up has cost this frame, reset by every frame. */
    private static long catchUpNanos;
    /** The share of the view the subject should fill under auto zoom. The wheel nudges it. */
    private static double framing;
    /** Which target the framing was last set for — picking a new one brings the default back. */
    @Nullable
    private static String framingFor;
    /** Whether the lens pass left zoom under auto framing, which decides what the wheel edits. */
    static boolean autoHolding;
    /** Hand aim is sent at most every few ticks. */
    private static int aimCooldown;
    /**
     * Set when the mouse has turned the hand aim since the last send, so tick only sends when
     * something changed.
     */
    private static boolean aimDirty;
    /** A photo is taken on the next GUI render. */
    private static boolean photoPending;
    /**
     * Wall-clock millis of the last accepted attack press, for the shutter's debounce in click.
     */
    private static long lastReleaseMs;
    /** 1.0 the moment a frame is taken, decaying — a shutter flash. */
    static float flash;
    /** When the camera was locked on, -1 once the lock is lost. */
    static long lockedAtMs = -1L;
    /**
     * Camera status seen on the previous tick; -1 forces the first tick after entering to treat
     * any status as a change.
     */
    private static int lastStatus = -1;
    /** Current iris stop, and the last stop it had while on. */
    static double tStop = 0.0;
    private static double lastOn = 2.8;
    /** When the iris last changed, for the HUD. */
    static long irisAtMs = -1L;
    /** When an aspect change was refused during a recording, for the HUD. */
    static long aspectDeniedAtMs = -1L;
    /** Whether the film HUD is shown; toggled by the hide-GUI key while film holds the GUI hidden. */
    static boolean filmHud = true;
    /** Distance along the sight to the tracked subject and its radius; zero when there is none. */
    static float lockDistance;
    static float lockRadius;
    /** Letterbox amount and the aspect behind it, eased. */
    static double band;
    static double aspect = 2.39;
    /**
     * The fade runs while this is set and fadeAlpha clears it once FADE seconds have passed since
     * fadeAtNanos.
     */
    private static boolean fading;
    private static long fadeAtNanos;
    /** The view before looking, restored on the way out. */
    @Nullable
    private static CameraType cameraTypeBefore;
    /** Whether {@link #holdFilm} has the interface hidden. */
    private static boolean filmHeld;
    private static boolean hideGuiBefore;

    /**
     * Ship lookup used by clientTarget; forgotten on enter and end so a stale ship isn't reused.
     */
    private static final CineShips SHIPS = new CineShips();
    /** The tracked ship's size, read off its bounds, refreshed every second. */
    @Nullable
    private static UUID radiusFor;
    private static double shipRadius;
    /**
     * The ship's own size from CineShips, falling back to shipRadius when that reports nothing
     * positive.
     */
    private static double shipOwnRadius;
    private static long shipRadiusAt;
    /**
     * Culling helper open only while away; created by stepAway and closed by resume or end.
     */
    @Nullable
    private static AwayCull awayCull;
    /** The scissor box of the current away pass, null outside one. */
    @Nullable
    private static int[] awayScissor;
    /**
     * Map palette colours and matching map ids, built lazily by buildPalette on the first photo
     * and kept for the session.
     */
    private static int[] paletteRgb;
    private static byte[] paletteIds;

    private CineView() {
    }

    /**
     * True from enter until end, including while stepped away.
     */
    public static boolean active() {
        return camera != null;
    }

    /**
     * The eye is being driven by the operator; false both when idle and when away.
     */
    static boolean inView() {
        return camera != null && inView;
    }

    /** A recording running with the view put down. */
    static boolean away() {
        // Held by a camera but not looking: only reachable through stepAway, so a film is
        // recording.
        return camera != null && !inView;
    }

    /** The world is being drawn from the camera's eye. */
    static boolean drawingLens() {
        // True on screen frames while looking and inside filmPass while away; the render event
        // handlers use it to know they are drawing from the lens.
        return camera != null && (inView || remotePass);
    }

    /**
     * drawingLens guarantees camera is non-null here, so the equals call can't fail.
     */
    public static boolean lookingThrough(BlockPos pos) {
        return drawingLens() && camera.equals(pos);
    }

    /** The camera the player is held in, or null whenever it can't be resolved. */
    @Nullable
    static CineCameraBE cameraBE() {
        // The cached block entity is reused only while it is live, in the current level and at the
        // held position; otherwise it is looked up again and replaced, becoming null if the block
        // there is no longer a camera.
        Minecraft mc = Minecraft.getInstance();
        if (camera == null || mc.level == null) return null;
        if (cached != null && !cached.isRemoved() && cached.getLevel() == mc.level
                && cached.getBlockPos().equals(camera)) return cached;
        cached = mc.level.getBlockEntity(camera) instanceof CineCameraBE cam ? cam : null;
        return cached;
    }

    /**
     * Starts looking through the camera at pos, or resumes a recording left running there.
     */
    public static void enter(BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        /* Away from a recording camera: the same camera resumes it, any other ends it. */
        if (camera != null && !inView) {
            // The same camera while away resumes the take without resetting the aim, zoom or
            // clock; any other camera ends the take first.
            if (camera.equals(pos) && mc.player != null) {
                resume(mc);
                return;
            }
            end();
        }
        // Refuses when already looking through a camera, since end above has only cleared the away
        // case.
        if (mc.level == null || mc.player == null || camera != null) return;
        if (!(mc.level.getBlockEntity(pos) instanceof CineCameraBE cam)) return;
        // Stale record presses are dropped so one made before entering can't start a take on the
        // first tick.
        forgetRecordPresses();
        if (!cam.runs()) {
            noPower(mc, cam);
            return;
        }

        // Stored immutable because the caller's position may be a mutable one reused elsewhere.
        camera = pos.immutable();
        inView = true;
        cached = cam;
        /* The lens holds where it was left. */
        viewYaw = handYaw = cam.dispYaw;
        viewPitch = handPitch = cam.dispPitch;
        // The player's rotation at entry is the rest from which playerHands measures each frame's
        // turn.
        baseYRot = mc.player.getYRot();
        baseXRot = mc.player.getXRot();
        zoomWant = 1.0;
        zoom = 1.0;
        tStop = cam.tStop();
        if (FocusPull.on(tStop)) lastOn = tStop;
        filmHud = true;
        lastStatus = -1;
        lockedAtMs = -1;
        irisAtMs = -1;
        lockRadius = 0;
        lockDistance = 0;
        SHIPS.forget();
        radiusFor = null;
        // The letterbox starts fully in or out instead of easing from its previous value.
        band = cam.cineMode() == CineMode.FILM ? 1 : 0;
        aspect = shownAspect(cam);
        cameraTypeBefore = mc.options.getCameraType();
        if (!cameraTypeBefore.isFirstPerson()) mc.options.setCameraType(CameraType.FIRST_PERSON);
        holdFilm(mc, cam);
        // The eye is placed before becoming the camera entity, so the first frame doesn't render
        // from the marker's default position.
        eye = new Marker(EntityType.MARKER, mc.level);
        final float partial = mc.getTimer().getGameTimeDeltaPartialTick(true);
        viewDir = unit(worldDir(cam, CineHead.sight(cam.facingDegrees(), viewYaw, viewPitch), partial));
        placeEye(trunnionAt(cam, partial), viewDir);
        mc.setCameraEntity(eye);
        playerEyeDue = false;
        // NaN clears the clocks so the first lens call servoes with dt 0 and frame doesn't
        // extrapolate from an old frame.
        drawnAt = Double.NaN;
        servoAt = Double.NaN;
        lastNow = Double.NaN;
        lastNanos = System.nanoTime();
        CineFocus.snap();
        fade();
        mc.player.displayClientMessage(Component.translatable("create_stats.cine_camera.hint")
                .withStyle(ChatFormatting.GRAY), true);
    }

    /**
     * Leaving while a film records in film mode only puts the view down; everything else ends the
     * session.
     */
    public static void leave() {
        CineCameraBE cam = cameraBE();
        Minecraft mc = Minecraft.getInstance();
        if (inView && CineRecorder.recording() && cam != null && cam.cineMode() == CineMode.FILM) {
            /* A running film keeps recording with the view put down, unless a shader pack is in use. */
            if (!shaderPackInUse()) {
                stepAway(mc);
                return;
            }
            if (mc.player != null)
                mc.player.displayClientMessage(
                        Component.translatable("create_stats.cine_camera.film.shaders")
                                .withStyle(ChatFormatting.GOLD), false);
        }
        end();
    }

    /** A shader pack under Iris or Oculus, looked up reflectively since neither is a dependency. */
    private static boolean shaderPackInUse() {
        // Any failure to reach the API, whether missing class, method or a linkage problem, is
        // treated as no shader pack.
        if (!IRIS) return false;
        try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object instance = api.getMethod("getInstance").invoke(null);
            return Boolean.TRUE.equals(api.getMethod("isShaderPackInUse").invoke(instance));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * Ends the session completely, stopping any film and releasing the view.
     */
    static void end() {
        Minecraft mc = Minecraft.getInstance();
        // Stopped while camera is still set, because stopFilm only sends its stop packet when a
        // camera position is known.
        stopFilm();
        boolean wasInView = inView;
        camera = null;
        inView = false;
        cached = null;
        eye = null;
        viewDir = null;
        photoPending = false;
        flash = 0;
        lockRadius = 0;
        lockDistance = 0;
        autoHolding = false;
        framingFor = null;
        closeAwayCull();
        SHIPS.forget();
        CineFocus.close();
        // While away the player view was already handed back by stepAway, so it is restored and
        // faded only when ending from the lens.
        if (wasInView) {
            releasePlayerView(mc);
            fade();
        }
    }

    /** Put the view down while the film keeps recording. */
    private static void stepAway(Minecraft mc) {
        // The eye, viewDir and recording stay as they are; frame keeps issuing film passes from
        // them while the player has their own view.
        inView = false;
        photoPending = false;
        closeAwayCull();
        // Any previous culling helper is closed before a fresh one is opened, so at most one is
        // held.
        awayCull = new AwayCull();
        awayCull.open();
        releasePlayerView(mc);
        fade();
        if (mc.player != null)
            mc.player.displayClientMessage(Component.translatable(
                            "create_stats.cine_camera.film.away", CineClientSetup.RECORD.getTranslatedKeyMessage())
                    .withStyle(ChatFormatting.GRAY), true);
    }

    /** Catch up with a recording {@link #stepAway} left running. */
    private static void resume(Minecraft mc) {
        // Without the block entity, the eye or a player there is nothing to resume into, so the
        // session ends instead.
        CineCameraBE cam = cameraBE();
        if (cam == null || eye == null || mc.player == null) {
            end();
            return;
        }
        inView = true;
        closeAwayCull();
        // Re-seeded so the player's turning while away isn't read as a gimbal command on the first
        // frame back.
        baseYRot = mc.player.getYRot();
        baseXRot = mc.player.getXRot();
        filmHud = true;
        band = cam.cineMode() == CineMode.FILM ? 1 : 0;
        cameraTypeBefore = mc.options.getCameraType();
        if (!cameraTypeBefore.isFirstPerson()) mc.options.setCameraType(CameraType.FIRST_PERSON);
        holdFilm(mc, cam);
        mc.setCameraEntity(eye);
        playerEyeDue = false;
        // Only drawnAt is cleared; servoAt and lastNow keep running because film passes continued
        // while away.
        drawnAt = Double.NaN;
        lastNanos = System.nanoTime();
        fade();
    }

    /**
     * Undoes what entering did to the player's options and camera, in the order hide-GUI, camera
     * type, camera entity.
     */
    private static void releasePlayerView(Minecraft mc) {
        if (filmHeld) {
            mc.options.hideGui = hideGuiBefore;
            filmHeld = false;
        }
        if (cameraTypeBefore != null) {
            mc.options.setCameraType(cameraTypeBefore);
            cameraTypeBefore = null;
        }
        if (mc.player != null) {
            mc.setCameraEntity(mc.player);
            // The main camera's eye height is restored on the next frame by holdEyeHeight, once
            // the player is the camera again.
            playerEyeDue = true;
        }
    }

    private static void closeAwayCull() {
        if (awayCull != null) {
            awayCull.close();
            awayCull = null;
        }
    }

    /** The aspect of the film being recorded, or the camera's film shape when none is. */
    static double shownAspect(CineCameraBE cam) {
        // A positive recorder aspect wins, so the shown frame matches the take even if the
        // camera's shape changes.
        double exact = CineRecorder.aspect();
        return exact > 0 ? exact : cam.filmShape().aspect();
    }

    /** Film mode hides the GUI, restoring the player's setting when it ends. */
    private static void holdFilm(Minecraft mc, CineCameraBE cam) {
        // Acts only on a change: hideGuiBefore is saved when film starts holding and put back when
        // it stops, so the player's own setting survives.
        boolean wanted = cam.cineMode() == CineMode.FILM;
        if (wanted == filmHeld) return;
        if (wanted) {
            hideGuiBefore = mc.options.hideGui;
            mc.options.hideGui = true;
        } else {
            mc.options.hideGui = hideGuiBefore;
        }
        filmHeld = wanted;
    }

    /**
     * Restarts the fade from full opacity; fadeAlpha reads the time since this call.
     */
    private static void fade() {
        fading = true;
        fadeAtNanos = System.nanoTime();
    }

    /** Opacity of the fade, falling from 1 to 0 over {@link #FADE} seconds. */
    static float fadeAlpha() {
        if (!fading) return 0;
        // t is elapsed time as a fraction of FADE; a negative value from a clock jump also ends
        // the fade.
        double t = (System.nanoTime() - fadeAtNanos) / 1_000_000_000.0 / FADE;
        if (t >= 1 || t < 0) {
            fading = false;
            return 0;
        }
        /* Smoothstep of the remaining time. */
        double s = 1 - t;
        return (float) (s * s * (3 - 2 * s));
    }

    /** The direction the lens is pointing. */
    static double[] sight(CineCameraBE cam) {
        // Outside a session viewDir is null and the direction is recomputed from the gimbal in the
        // camera's own frame, without the ship pose.
        return viewDir != null ? viewDir : unit(cam.toWorldDir(CineHead.sight(cam.facingDegrees(), viewYaw, viewPitch)));
    }

    /** The ship the camera stands on, or null for level ground. */
    @Nullable
    private static Object ownShip(CineCameraBE cam) {
        // The camera's ship handle, or null when the ship mod is absent or the camera stands on
        // level ground.
        return SABLE ? SableBridge.subLevelAccessOf(cam) : null;
    }

    /** Where the lens stands, on the moving deck at this partial tick. */
    static @Nullable Vec3 trunnionAt(CineCameraBE cam, float partial) {
        // On a ship the trunnion is carried by the interpolated ship pose; if that pose can't be
        // read, the camera's stored world position is used.
        Object ship = ownShip(cam);
        if (ship != null) {
            Vec3 p = CinePose.point(ship, cam.trunnionLocal(), partial);
            if (p != null) return p;
        }
        return cam.trunnionWorld();
    }

    /** A body-frame direction carried into world space with its deck. */
    static double[] worldDir(CineCameraBE cam, double[] local, float partial) {
        // Same fallback as trunnionAt: without a ship or a pose the camera's own frame transform
        // is used.
        Object ship = ownShip(cam);
        if (ship != null) {
            Vec3 d = CinePose.normal(ship, new Vec3(local[0], local[1], local[2]), partial);
            if (d != null) return new double[]{d.x, d.y, d.z};
        }
        return cam.toWorldDir(local);
    }

    /** The inverse: a world direction in the camera's body frame. */
    static double[] localDir(CineCameraBE cam, double[] world, float partial) {
        // Used by lens to turn a world offset to the target into the head's frame before computing
        // bearing and elevation.
        Object ship = ownShip(cam);
        if (ship != null) {
            Vec3 d = CinePose.normalInverse(ship, new Vec3(world[0], world[1], world[2]), partial);
            if (d != null) return new double[]{d.x, d.y, d.z};
        }
        return cam.toLocalDir(world);
    }

    private static double[] unit(double[] v) {
        // A near-zero vector has no direction, so it normalises to straight down negative z
        // instead of dividing by almost nothing.
        double len = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        if (len < 1.0e-9) return new double[]{0, 0, -1};
        return new double[]{v[0] / len, v[1] / len, v[2] / len};
    }

    /** Place the eye just forward of the trunnion and face it down the view vector. Rotations are
     *  derived from the vector, so they can't disagree with it. */
    private static void placeEye(@Nullable Vec3 at, double[] view) {
        // Does nothing before the eye exists or when the trunnion position is unknown, leaving the
        // eye where it was.
        if (eye == null || at == null) return;
        final double fwd = 0.78125;
        double ex = at.x + view[0] * fwd;
        double ey = at.y + view[1] * fwd;
        double ez = at.z + view[2] * fwd;
        eye.setPos(ex, ey, ez);
        // The previous-position fields are set too, so rendering interpolates between equal
        // positions and the eye doesn't smear across the frame.
        eye.xOld = eye.xo = ex;
        eye.yOld = eye.yo = ey;
        eye.zOld = eye.zo = ez;

        // For a view of (0, 0, 1) the yaw is 0; for (-1, 0, 0) it is atan2(1, 0), 90 degrees. The
        // pitch is minus the arcsine of the clamped y, so looking straight up, y = 1, gives -90.
        float yRot = (float) Math.toDegrees(Math.atan2(-view[0], view[2]));
        float xRot = (float) -Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, view[1]))));
        eye.setYRot(yRot);
        eye.setXRot(xRot);
        eye.yRotO = yRot;
        eye.xRotO = xRot;
    }

    /** Where the tracked subject is, its current radius and its own size. */
    record Aim(Vec3 at, double radius, double size) {}

    /**
     * Resolves the locked subject for this partial tick: kind 1 is an entity by network id, kind 2
     * a ship by id; any other kind, a missing subject or a ship call throwing returns null.
     */
    @Nullable
    static Aim clientTarget(ClientLevel level, CineCameraBE cam, float partial) {
        if (cam.targetKind() == 1 && cam.targetEntityId() >= 0) {
            Entity e = level.getEntity(cam.targetEntityId());
            if (e == null) return null;
            EntityDimensions sized = e.getType().getDimensions();
            // The aim is the entity's interpolated feet plus half its current box height; radius
            // uses the current box, size the type's base dimensions.
            return new Aim(e.getPosition(partial).add(0, e.getBbHeight() / 2.0, 0),
                    Math.max(e.getBbWidth(), e.getBbHeight()) / 2.0, Math.max(sized.width(), sized.height()) / 2.0);
        }
        if (cam.targetKind() == 2) {
            try {
                // Game time drives the ship radius refresh, so it pauses with the game.
                long now = level.getGameTime();
                Object ship = SHIPS.find(level, cam.targetId(), now);
                if (ship == null) return null;
                Vec3 at = CinePose.position(ship, partial);
                if (at == null) {
                    Vector3d c = SableBridge.subLevelWorldCenter(ship);
                    if (c == null) return null;
                    at = new Vec3(c.x, c.y, c.z);
                }
                /* Once a second, not frame by frame. */
                if (!cam.targetId().equals(radiusFor) || now - shipRadiusAt >= 20
                        || now < shipRadiusAt) {
                    AABB b = SablePlots.worldBounds(ship);
                    // Half the bounds' diagonal: bounds 6 by 4 by 12 give the square root of 196,
                    // 14, so a radius of 7. Without bounds the radius is 4.
                    shipRadius = b == null ? 4
                            : 0.5 * Math.sqrt(b.getXsize() * b.getXsize() + b.getYsize() * b.getYsize()
                            + b.getZsize() * b.getZsize());
                    double own = CineShips.ownRadius(ship);
                    shipOwnRadius = own > 0 ? own : shipRadius;
                    radiusFor = cam.targetId();
                    shipRadiusAt = now;
                }
                return new Aim(at, shipRadius, shipOwnRadius);
            } catch (RuntimeException ignored) {
                return null;
            }
        }
        return null;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Pre event) {
        if (camera == null) {
            // Presses made outside a session are drained every tick so none is waiting when one
            // starts.
            forgetRecordPresses();
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        CineCameraBE cam = cameraBE();

        if (!inView) {
            awayTick(mc, player, cam);
            return;
        }

        if (player == null || cam == null || !player.isAlive()) {
            end();
            return;
        }

        // Sneak is the way out, going through leave so a running film can be stepped away from.
        if (mc.options.keyShift.isDown()) {
            leave();
            return;
        }

        /* Out of reach of the camera drops the view. */
        Vec3 trunnion = cam.trunnionWorld();
        // Beyond 9 blocks from the trunnion the player stays only if the ship mod still counts
        // them in interaction range.
        if (trunnion != null && player.getEyePosition().distanceTo(trunnion) > 9
                && !SableBridge.isPlayerInInteractionRangeFor(cam, player)) {
            leave();
            return;
        }

        if (!cam.runs()) {
            player.displayClientMessage(Component.translatable("create_stats.cine_camera.power_lost")
                    .withStyle(ChatFormatting.GOLD), false);
            end();
            return;
        }

        /* Hotbar keys pick the mode; pressing the film key again while in film cycles the film shape. */
        for (int i = 0; i < 9; i++) {
            while (mc.options.keyHotbarSlots[i].consumeClick()) {
                if (i >= CineMode.values().length) continue;
                // Pressing the film slot again while already filming cycles the film shape, sent
                // as a format packet carrying the other settings unchanged.
                if (i == cam.mode() && CineMode.byIndex(i) == CineMode.FILM) {
                    /* The shape can't change during a recording. */
                    if (CineRecorder.recording()) {
                        // The refusal time is kept for the HUD note instead of changing anything.
                        aspectDeniedAtMs = System.currentTimeMillis();
                        continue;
                    }
                    send(CineControlPacket.format(camera, FilmFormat.pack(cam.filmRate(), cam.filmResolution(),
                            cam.filmQuality(), cam.filmShape().next(), cam.filmSpeed())));
                    continue;
                }
                send(CineControlPacket.of(camera, CineControlPacket.MODE, i, 0));
            }
        }

        while (mc.options.keyInventory.consumeClick()) {
            if (mc.screen == null) mc.setScreen(new CineMenuScreen(camera));
        }

        while (CineClientSetup.RECORD.consumeClick()) {
            if (cam.cineMode() == CineMode.FILM) toggleFilm(mc, cam);
        }

        // The shutter flash falls by 0.25 a tick, from 1 to 0 in four ticks.
        if (flash > 0) flash = Math.max(0, flash - 0.25f);

        if (cam.status() != lastStatus) {
            // lockedAtMs marks the moment status becomes 1 and is cleared at status 0; other
            // statuses keep it.
            if (cam.status() == 1 && lastStatus != 1)
                lockedAtMs = System.currentTimeMillis();
            if (cam.status() == 0) lockedAtMs = -1;
            lastStatus = cam.status();
        }

        // The cooldown is decremented before the check, so after a send with cooldown 2 the next
        // one can go two ticks later: aim goes to the server at most every other tick, and only
        // while nothing is locked.
        if (aimCooldown > 0) aimCooldown--;
        if (aimDirty && aimCooldown == 0 && cam.targetKind() == 0) {
            send(CineControlPacket.of(camera, CineControlPacket.AIM, (float) handYaw, (float) handPitch));
            aimDirty = false;
            aimCooldown = 2;
        }

        // Switching out of film mode ends any take.
        if (cam.cineMode() != CineMode.FILM) {
            stopFilm();
        }

        // Rechecked every tick because the mode can change through the server while looking.
        holdFilm(mc, cam);

        // The player's view mode may be changed by a key while looking; it is forced back to first
        // person.
        if (!mc.options.getCameraType().isFirstPerson()) {
            mc.options.setCameraType(CameraType.FIRST_PERSON);
        }
    }

    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        if (camera != null) end();
    }

    /** While away, the recording ends on the record key, on power loss or when the player goes too far. */
    private static void awayTick(Minecraft mc, @Nullable LocalPlayer player, @Nullable CineCameraBE cam) {
        // The take ends if the player, camera, recording or film mode is gone.
        if (player == null || cam == null || !player.isAlive() || !CineRecorder.recording()
                || cam.cineMode() != CineMode.FILM) {
            end();
            return;
        }
        // A single record press ends the take while away.
        if (CineClientSetup.RECORD.consumeClick()) {
            end();
            return;
        }
        if (!cam.runs()) {
            player.displayClientMessage(Component.translatable("create_stats.cine_camera.power_lost")
                    .withStyle(ChatFormatting.GOLD), false);
            end();
            return;
        }
        Vec3 origin = cam.trunnionWorld();
        // Away, the player may go up to 160 blocks from the trunnion before the take ends.
        if (origin != null && player.getEyePosition().distanceTo(origin) > 160.0) {
            player.displayClientMessage(Component.translatable("create_stats.cine_camera.film.too_far")
                    .withStyle(ChatFormatting.GOLD), false);
            end();
        }
    }

    @SubscribeEvent
    public static void counted(ClientTickEvent.Post event) {
        if (Minecraft.getInstance().isPaused()) return;
        ticks++;
        CineRecorder.soundTick();
    }

    /** Replays film passes the recorder still owes, within the frame's catch-up budget. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void closing(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.isPaused() || camera == null || eye == null || !CineRecorder.recording()) {
            return;
        }
        CineCameraBE cam = cameraBE();
        if (cam == null) {
            return;
        }
        boolean film = cam.cineMode() == CineMode.FILM;
        int drawn = 0;
        for (FilmClock.Plan replay : CineRecorder.catchUp(ticks, MAX_CATCH_UP)) {
            if (catchUpNanos > CATCH_UP_BUDGET_NANOS) {
                break;
            }
            long at = System.nanoTime();
            filmPass(mc, cam, film, ticks, replay);
            catchUpNanos += System.nanoTime() - at;
            drawn++;
        }
        // The recorder is told how many of the owed passes were actually drawn.
        CineRecorder.caughtUp(drawn);
    }

    /** The last frame's position on the clock, fractional. */
    static double nowTicks() {
        // NaN until the first frame of a session has run.
        return lastNow;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void frame(RenderFrameEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        // Runs before the camera check so the player's eye height is restored on the first frame
        // after leaving.
        holdEyeHeight(mc);
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(true);
        // The catch-up budget resets every frame, whether or not a session is active.
        catchUpNanos = 0L;
        if (camera == null) return;
        CineCameraBE cam = cameraBE();
        if (cam == null || mc.player == null || mc.level == null) return;
        long nanos = System.nanoTime();
        // The wall-clock delta is clamped to 0 to 0.1 seconds, so a stall doesn't jump the eases.
        double dt = Math.min(0.1, Math.max(0.0, (nanos - lastNanos) / 1_000_000_000.0));
        lastNanos = nanos;
        frameSeconds += (dt - frameSeconds) * 0.1;
        long tick = ticks;
        // ticks has already counted the current tick, so the frame sits one tick back: with ticks
        // 100 and partial 0.4 now is 99.4.
        double now = tick - 1L + partial;
        /* One frame ahead of now, extrapolated from the last frame. */
        double ahead = !Double.isNaN(lastNow) && !(now < lastNow) ? now + (now - lastNow) : now;
        lastNow = now;
        if (inView) playerHands(mc);
        boolean film = cam.cineMode() == CineMode.FILM;
        // Two draws only above 30 fps; slower frames make one.
        int maxDraws = frameSeconds < 1.0 / PLAYABLE_FPS ? MAX_DRAWS : 1;
        List<FilmClock.Plan> plans = CineRecorder.recording()
                ? CineRecorder.draws(tick, partial, ahead, inView, maxDraws) : List.of();
        // Any draw beyond the first costs an extra pass, reported to the recorder.
        if (plans.size() > 1) CineRecorder.extraPasses(plans.size() - 1);
        if (inView) {
            /* All but the last draw are extra passes; the last one is the frame on screen. */
            for (int i = 0; i + 1 < plans.size(); i++) {
                filmPass(mc, cam, film, tick, plans.get(i));
            }
            FilmClock.Plan last = plans.isEmpty() ? null : plans.get(plans.size() - 1);
            float drawPartial = partial;
            if (last != null) {
                drawPartial = last.partial();
            } else if (drawnAt > now && drawnAt <= tick) {
                drawPartial = (float) (drawnAt - (tick - 1L));
            }
            // If FilmTime can't shift the level to that partial, the frame is drawn at the real
            // partial instead.
            if (drawPartial != partial && !FilmTime.shift(mc, drawPartial)) {
                drawPartial = partial;
            }
            drawnAt = tick - 1L + drawPartial;
            lens(mc, cam, film, drawPartial, drawnAt);
        } else {
            for (FilmClock.Plan plan : plans) {
                filmPass(mc, cam, film, tick, plan);
            }
        }
        if (eye != null && viewDir != null) {
            CineRecorder.soundFrame(eye.position(), viewDir, inView ? drawnAt : now);
        }
        // Letterbox and aspect ease toward film mode and the shown aspect with the same factor, on
        // both lens and away frames.
        double ease = FocusPull.ease(dt, BAND_TAU);
        band += ((film ? 1.0 : 0.0) - band) * ease;
        aspect += (shownAspect(cam) - aspect) * ease;
    }

    @SubscribeEvent
    public static void frameEnd(RenderFrameEvent.Post event) {
        // Undoes any time shift made for the frame on screen.
        FilmTime.restore(Minecraft.getInstance());
    }

    static void holdEyeHeight(Minecraft mc) {
        // Runs once after the player view is back, and only if the session didn't resume
        // meanwhile.
        if (playerEyeDue) {
            playerEyeDue = false;
            if (mc.player != null && !inView()) {
                FilmTime.eyeHeight(mc.gameRenderer.getMainCamera(), mc.player.getEyeHeight());
            }
        }
        // While looking, the main camera uses the marker's eye height every frame.
        if (inView() && eye != null) {
            FilmTime.eyeHeight(mc.gameRenderer.getMainCamera(), eye.getEyeHeight());
        }
    }

    /** Servo the head towards its aim at time {@code at} (ticks), place the eye and ease the zoom. */
    private static void lens(Minecraft mc, CineCameraBE cam, boolean film, float partial, double at) {
        // dt is the clock advance in seconds, 20 ticks each, capped at 1. From servoAt 99.0 to
        // 99.4 that is 0.02 seconds; an earlier time gets dt 0 and leaves servoAt, so out-of-order
        // passes don't move the head.
        double dt = !Double.isNaN(servoAt) && !(at < servoAt) ? Math.min(1.0, (at - servoAt) / 20.0) : 0.0;
        if (Double.isNaN(servoAt) || at > servoAt) servoAt = at;
        Vec3 trunnion = trunnionAt(cam, partial);
        Aim aim = null;
        double yaw = handYaw;
        double pitch = handPitch;
        double tau = 0.08;
        // With a lock the command comes from the subject's bearing and elevation in the head's
        // frame; if the subject can't be resolved, the camera's stored pose is held.
        if (cam.targetKind() != 0) {
            aim = clientTarget(mc.level, cam, partial);
            if (aim != null && trunnion != null) {
                double[] local = localDir(cam, new double[]{aim.at().x - trunnion.x, aim.at().y - trunnion.y,
                        aim.at().z - trunnion.z}, partial);
                yaw = CineHead.yawFor(CineHead.bearing(local[0], local[2]), cam.facingDegrees());
                pitch = CineHead.clampPitch(CineHead.elevation(local[0], local[1], local[2]));
            } else {
                yaw = cam.dispYaw;
                pitch = cam.dispPitch;
            }
            // The hand aim follows the target so that releasing a lock leaves the head where it
            // was.
            handYaw = yaw;
            handPitch = pitch;
            tau = film ? FILM_TAU : 0.12;
        }
        // Film mode eases slower with lower rate caps, 72 and 48 against 120 and 80, so tracking
        // in a take is gentler.
        viewYaw = CineHead.wrap180(CineHead.follow(viewYaw, yaw, dt, tau, film ? 72.0 : 120.0, true));
        viewPitch = CineHead.follow(viewPitch, pitch, dt, tau, film ? 48.0 : 80.0, false);
        double[] view = unit(worldDir(cam, CineHead.sight(cam.facingDegrees(), viewYaw, viewPitch), partial));
        viewDir = view;
        placeEye(trunnion, view);
        lockDistance = 0;
        lockRadius = 0;
        if (aim != null && eye != null) {
            Vec3 from = eye.position();
            // The dot product gives the subject's distance along the sight; a subject behind or
            // almost at the eye sets no lock distance.
            double along = (aim.at().x - from.x) * view[0] + (aim.at().y - from.y) * view[1]
                    + (aim.at().z - from.z) * view[2];
            if (along > 0.05) {
                lockDistance = (float) along;
                lockRadius = (float) (aim.radius() + 0.5);
            }
        }
        AutoZoom.Framing auto = cam.autoZoom();
        autoHolding = auto.on() && aim != null && eye != null && aim.size() > 0.0;
        if (autoHolding) {
            // The key covers the framing mode and the full target, so any new pick resets the
            // share to its default while wheel nudges survive for the same target.
            String key = auto.key() + ":" + cam.targetKind() + ":" + cam.targetId() + ":" + cam.targetEntityId();
            if (!key.equals(framingFor)) {
                framing = auto.share();
                framingFor = key;
            }
            // A window of zero height falls back to 16:9; in film mode the shown aspect is passed
            // so framing fits the letterbox.
            double screenAspect = mc.getWindow().getHeight() > 0
                    ? (double) mc.getWindow().getWidth() / mc.getWindow().getHeight() : 16.0 / 9.0;
            double tanHalf = AutoZoom.tanHalf(mc.options.fov().get(), screenAspect, film ? shownAspect(cam) : 0.0);
            zoomWant = AutoZoom.zoomFor(aim.at().distanceTo(eye.position()), aim.size(), framing, tanHalf, ZOOM_MAX);
        }
        // Auto zoom eases faster than manual zoom.
        zoom = FocusPull.easeZoom(zoom, zoomWant, dt, autoHolding ? 0.6 : 0.12);
    }

    /** Read the mouse off the player's turn since the last frame, then pin the player back. */
    private static void playerHands(Minecraft mc) {
        /* The hide-GUI key while film holds the GUI hidden toggles the film HUD instead. */
        if (filmHeld && !mc.options.hideGui) {
            mc.options.hideGui = true;
            filmHud = !filmHud;
        }
        LocalPlayer player = mc.player;
        // The player's turn since the last frame is read and then undone, so the body stays at its
        // rest and only the hand aim moves.
        double dYaw = player.getYRot() - baseYRot;
        double dPitch = player.getXRot() - baseXRot;
        player.setYRot(baseYRot);
        player.setXRot(baseXRot);
        player.yRotO = baseYRot;
        player.xRotO = baseXRot;
        if (dYaw != 0.0 || dPitch != 0.0) {
            // Dividing by zoom makes turning finer when zoomed: a 10 degree mouse turn at zoom 2
            // moves the aim by 10 times 0.275, 2.75 degrees.
            double gear = GEARING / zoom;
            handYaw = CineHead.wrap180(handYaw - dYaw * gear);
            handPitch = CineHead.clampPitch(handPitch - dPitch * gear);
            aimDirty = true;
        }
    }

    /** Render one extra pass of the world from the lens and hand it to the recorder. */
    private static void filmPass(Minecraft mc, CineCameraBE cam, boolean film, long tick, FilmClock.Plan plan) {
        if (eye == null) return;
        // The lens is servoed to the plan's own time first, so each pass shows the head where it
        // stood then.
        lens(mc, cam, film, plan.partial(), tick - 1L + plan.partial());
        RenderTarget target = mc.getMainRenderTarget();
        int[] box = CineRecorder.filmBox(target.width, target.height, FocusPull.on(tStop));
        CameraType typeBefore = mc.options.getCameraType();
        Entity entityBefore = mc.cameraEntity;
        Camera mainCamera = mc.gameRenderer.getMainCamera();
        // remotePass makes drawingLens true, so the angle, FOV, hand and overlay handlers treat
        // this pass as the lens.
        remotePass = true;
        awayScissor = box;
        if (awayCull != null) awayCull.begin(mc.levelRenderer);
        boolean shifted = FilmTime.shift(mc, plan.partial());
        float[] heights = FilmTime.eyeHeight(mainCamera, eye.getEyeHeight());
        try {
            if (!typeBefore.isFirstPerson()) mc.options.setCameraType(CameraType.FIRST_PERSON);
            mc.cameraEntity = eye;
            target.bindWrite(true);
            if (box != null) RenderSystem.enableScissor(box[0], box[1], box[2], box[3]);
            mc.gameRenderer.renderLevel(mc.getTimer());
            mc.levelRenderer.doEntityOutline();
        } finally {
            RenderSystem.disableScissor();
            awayScissor = null;
            if (awayCull != null) awayCull.end(mc.levelRenderer);
            // While looking the eye stays the camera; while away the previous entity comes back,
            // or the player if that was null or the eye itself.
            mc.cameraEntity = inView ? eye
                    : entityBefore != null && entityBefore != eye ? entityBefore : mc.player;
            if (!typeBefore.isFirstPerson()) mc.options.setCameraType(typeBefore);
            FilmTime.eyeHeight(mainCamera, heights);
            if (shifted) FilmTime.restore(mc);
            remotePass = false;
        }
        // Frames drawn while the away culling helper warms up are rendered but not captured.
        if (awayCull != null && awayCull.warming()) return;
        CineRecorder.captureAway(mc, plan.frame());
    }

    @Nullable
    static int[] awayScissor() {
        return awayScissor;
    }

    @SubscribeEvent
    public static void angles(ViewportEvent.ComputeCameraAngles event) {
        double[] view = viewDir;
        if (!drawingLens() || view == null) return;
        event.setYaw((float) Math.toDegrees(Math.atan2(-view[0], view[2])));
        event.setPitch((float) -Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, view[1])))));
        event.setRoll(0);
    }

    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov event) {
        // Only configured-FOV requests are changed; the lens FOV is narrowed by zoom through
        // FocusPull.
        if (drawingLens() && event.usedConfiguredFov()) {
            event.setFOV(FocusPull.zoomFov(lensFov(event.getCamera()), zoom));
        }
    }

    /** The configured FOV with vanilla's underwater and in-lava narrowing. */
    static double lensFov(Camera camera) {
        Minecraft mc = Minecraft.getInstance();
        double fov = mc.options.fov().get();
        FogType fluid = camera.getFluidInCamera();
        if (fluid == FogType.LAVA || fluid == FogType.WATER) {
            // The factor is interpolated by the FOV effect scale: at 0 the FOV is unchanged, at 1
            // it is the full narrowing.
            fov *= Mth.lerp(mc.options.fovEffectScale().get(), 1.0, 0.8571428656578064);
        }
        return fov;
    }

    @SubscribeEvent
    public static void hand(RenderHandEvent event) {
        // Neither the player's hand nor block overlays like in-wall or fire are drawn from the
        // lens.
        if (drawingLens()) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void screenEffect(RenderBlockScreenEffectEvent event) {
        if (drawingLens()) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void scroll(InputEvent.MouseScrollingEvent event) {
        if (!inView() || event.getScrollDeltaY() == 0) return;
        event.setCanceled(true);
        boolean wheel = event.getScrollDeltaY() > 0;
        /* Ctrl + wheel is the iris in film mode. */
        CineCameraBE cam = cameraBE();
        if (cam != null && cam.cineMode() == CineMode.FILM && Screen.hasControlDown()) {
            setIris(FocusPull.stepStop(tStop, wheel ? 1 : -1));
            return;
        }
        /* Under auto zoom the wheel sets the framing instead of the zoom. */
        if (autoHolding) {
            framing = AutoZoom.nudge(framing, wheel ? 1 : -1);
            return;
        }
        // Each notch multiplies or divides by 1.25 within 1 to 8: 6.5536 up one notch is 8.192,
        // held at 8.
        zoomWant = Math.max(1.0, Math.min(ZOOM_MAX, zoomWant * (wheel ? ZOOM_STEP : 1.0 / ZOOM_STEP)));
    }

    /**
     * Stops a running take; otherwise starts one if the camera runs, telling the server only when
     * the recorder actually started.
     */
    private static void toggleFilm(Minecraft mc, CineCameraBE cam) {
        if (CineRecorder.recording()) {
            stopFilm();
            return;
        }
        if (!cam.runs()) {
            noPower(mc, cam);
            return;
        }
        if (CineRecorder.start(mc, cam)) {
            send(CineControlPacket.of(camera, CineControlPacket.RECORD, 1, 0));
        }
    }

    private static void noPower(Minecraft mc, CineCameraBE cam) {
        if (mc.player == null) return;
        FeConsumer fe = cam.feConsumer();
        // Energy is formatted with grouping under the root locale, so 12345 shows as 12,345
        // whatever the player's locale.
        mc.player.displayClientMessage(Component.translatable("create_stats.cine_camera.no_power",
                String.format(Locale.ROOT, "%,d", fe.getEnergyStored()),
                String.format(Locale.ROOT, "%,d", fe.getMaxEnergyStored()),
                fe.rebootThresholdPct()).withStyle(ChatFormatting.GOLD), true);
    }

    /**
     * Counts plain maps across every inventory slot, summing stack sizes.
     */
    private static int emptyMaps(LocalPlayer player) {
        int maps = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++)
            if (player.getInventory().getItem(i).is(Items.MAP))
                maps += player.getInventory().getItem(i).getCount();
        return maps;
    }

    /** Drop queued record presses so they can't start a take later. */
    private static void forgetRecordPresses() {
        // consumeClick returns true once per queued press, so the loop empties the queue.
        while (CineClientSetup.RECORD.consumeClick()) {
        }
    }

    private static void stopFilm() {
        // Safe to call when nothing records, which end and the mode check rely on.
        if (!CineRecorder.recording()) return;
        CineRecorder.stop();
        Minecraft mc = Minecraft.getInstance();
        try {
            // The stop packet needs a camera and a connection; a failure to send is swallowed so
            // ending still completes.
            if (camera != null && mc.getConnection() != null) {
                send(CineControlPacket.of(camera, CineControlPacket.RECORD, 0, 0));
            }
        } catch (RuntimeException ignored) {
        }
    }

    private static void setIris(double stop) {
        // The HUD time is updated even when the stop doesn't change, so the note shows on a notch
        // that hits a limit.
        irisAtMs = System.currentTimeMillis();
        if (stop == tStop || camera == null) return;
        tStop = stop;
        // Only open stops are remembered, so pick-block can return to the last one after closing
        // the iris.
        if (FocusPull.on(stop)) lastOn = stop;
        send(CineControlPacket.of(camera, CineControlPacket.IRIS, (float) stop, 0));
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void click(InputEvent.InteractionKeyMappingTriggered event) {
        if (!inView()) return;
        event.setCanceled(true);
        event.setSwingHand(false);
        CineCameraBE cam = cameraBE();
        Minecraft mc = Minecraft.getInstance();
        if (cam == null || mc.player == null) return;
        if (event.isUseItem()) {
            /* Use locks onto what the lens points at, or releases a lock. */
            if (cam.targetKind() != 0) {
                send(CineControlPacket.of(camera, CineControlPacket.RELEASE, 0, 0));
            } else if (!pickAndLock(mc, cam)) {
                mc.player.displayClientMessage(Component.translatable("create_stats.cine_camera.nothing")
                        .withStyle(ChatFormatting.GRAY), true);
            }
        } else if (event.isAttack()) {
            long now = System.currentTimeMillis();
            // Presses closer than 1000 ms in photo mode or 250 ms otherwise are ignored.
            if (now - lastReleaseMs < (cam.cineMode() == CineMode.PHOTO ? 1000 : 250)) return;
            lastReleaseMs = now;
            if (cam.cineMode() == CineMode.PHOTO) {
                // Map prints need as many blank maps as PhotoPrint asks for the side; creative
                // players skip the check.
                int maps = cam.photoTarget().maps() ? PhotoPrint.mapsFor(cam.photoSide()) : 0;
                if (!cam.runs()) {
                    noPower(mc, cam);
                } else if (maps > 0 && !mc.player.getAbilities().instabuild && emptyMaps(mc.player) < maps) {
                    mc.player.displayClientMessage(Component.translatable("create_stats.cine_camera.photo.no_map",
                            maps).withStyle(ChatFormatting.GOLD), true);
                } else {
                    // The photo is taken on the next GUI render, from the frame already drawn.
                    photoPending = true;
                }
            } else if (cam.cineMode() == CineMode.FILM) {
                toggleFilm(mc, cam);
            } else {
                send(CineControlPacket.of(camera, CineControlPacket.MARK, 0, 0));
            }
        } else if (event.isPickBlock() && cam.cineMode() == CineMode.FILM) {
            /* Pick toggles the iris between open and its last stop. */
            setIris(FocusPull.on(tStop) ? 0.0 : lastOn);
        }
    }

    /** Lock onto the entity, ship or ship bounds the lens points at, within 256 blocks. */
    private static boolean pickAndLock(Minecraft mc, CineCameraBE cam) {
        // Searches in order: a pickable entity along the sight up to the first hit, the ship under
        // that hit, then the nearest ship bounds the sight crosses first. Sends a lock and returns
        // true on the first success.
        if (eye == null || mc.level == null || mc.player == null) return false;
        Vec3 from = eye.position();
        double[] dir = sight(cam);
        Vec3 look = new Vec3(dir[0], dir[1], dir[2]);
        Vec3 far = from.add(look.scale(256.0));
        // The block clip uses visual shapes and ignores fluids, so the lens sees past water.
        BlockHitResult block = mc.level.clip(new ClipContext(from, far, ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE, CollisionContext.empty()));
        UUID own = null;
        UUID hitShip = null;
        double reach = 256.0;
        try {
            Object ship = ownShip(cam);
            own = ship == null ? null : SableBridge.subLevelId(ship);
            if (block.getType() != HitResult.Type.MISS) {
                hitShip = SablePlots.shipAt(mc.level, block.getBlockPos());
                // A hit on a ship's block is measured after projecting it out of the ship into the
                // world, so reach is the distance in the world.
                reach = Math.min(256.0, (hitShip == null ? block.getLocation()
                        : SableBridge.projectOutOfSubLevel(mc.level, block.getLocation())).distanceTo(from));
                /* The camera's own ship is not a target. */
                if (hitShip != null && hitShip.equals(own)) hitShip = null;
            }
        } catch (RuntimeException e) {
            // If a ship call throws, the plain block distance is used and no ship is taken from
            // the hit.
            if (block.getType() != HitResult.Type.MISS) {
                reach = Math.min(256.0, block.getLocation().distanceTo(from));
            }
        }
        Vec3 to = from.add(look.scale(reach));
        LocalPlayer player = mc.player;
        EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(mc.level, player, from, to,
                new AABB(from, to).inflate(1.0),
                e -> e != player && !e.isSpectator() && e.isPickable(), 0.3F);
        if (entityHit != null) {
            send(CineControlPacket.lock(camera, 1, entityHit.getEntity().getUUID()));
            return true;
        }
        if (hitShip != null) {
            send(CineControlPacket.lock(camera, 2, hitShip));
            return true;
        }
        /* Nearest ship whose bounds the sight crosses before the block hit. */
        UUID nearest = null;
        double best = reach;
        try {
            for (Object ship : SableBridge.listSubLevels(mc.level)) {
                UUID id = SableBridge.subLevelId(ship);
                if (id == null || id.equals(own)) continue;
                AABB box = SablePlots.worldBounds(ship);
                // Bounds containing the eye are skipped, so a ship around the camera can't win
                // with a zero distance.
                if (box == null || box.contains(from)) continue;
                Optional<Vec3> hit = box.clip(from, to);
                // Starting best at reach means only bounds crossed before the block hit count.
                if (hit.isPresent() && hit.get().distanceTo(from) < best) {
                    best = hit.get().distanceTo(from);
                    nearest = id;
                }
            }
        } catch (RuntimeException ignored) {
        }
        if (nearest != null) {
            send(CineControlPacket.lock(camera, 2, nearest));
            return true;
        }
        return false;
    }

    /** GUI layers kept outside film mode. */
    private static final Set<ResourceLocation> KEEP = Set.of(
            VanillaGuiLayers.CHAT, VanillaGuiLayers.OVERLAY_MESSAGE, VanillaGuiLayers.TITLE,
            VanillaGuiLayers.SUBTITLE_OVERLAY, VanillaGuiLayers.DEBUG_OVERLAY,
            VanillaGuiLayers.TAB_LIST, VanillaGuiLayers.SAVING_INDICATOR,
            VanillaGuiLayers.BOSS_OVERLAY);

    @SubscribeEvent
    public static void layer(RenderGuiLayerEvent.Pre event) {
        // The mod's own layer is always drawn.
        if (!inView() || event.getName().equals(CineClientSetup.LAYER)) return;
        CineCameraBE cam = cameraBE();
        if (cam == null) return;
        /* Film hides every other layer; other modes keep the listed ones. */
        if (cam.cineMode() == CineMode.FILM || !KEEP.contains(event.getName())) {
            event.setCanceled(true);
        }
    }

    /** Takes a pending photo from the frame just rendered, before the GUI draws over it. */
    @SubscribeEvent
    public static void photo(RenderGuiEvent.Pre event) {
        if (!photoPending || !inView()) return;
        photoPending = false;
        Minecraft mc = Minecraft.getInstance();
        CineCameraBE cam = cameraBE();
        if (cam == null) return;
        try {
            buildPalette();
            // A locked subject's name becomes the photo's title; an unlocked photo has an empty
            // one.
            String title = cam.targetKind() == 0 ? "" : cam.targetName();
            CinePhotoTaker.take(mc, camera,
                    cam.photoTarget(), cam.photoSide(), title, paletteRgb, paletteIds);
            flash = 1;
            if (mc.player != null) mc.player.playSound(SoundEvents.SPYGLASS_USE, 0.8f, 1.8f);
        } catch (RuntimeException e) {
            // A failed photo is logged and leaves no flash or sound; photoPending is already
            // cleared, so it isn't retried.
            CreateStats.LOGGER.warn("Cine Camera: the photograph could not be read from the frame", e);
        }
    }

    /** The map palette, built once: every map colour in its four shades and the matching map ids. */
    private static void buildPalette() {
        if (paletteRgb != null) return;
        // Each channel is scaled by shade over 255: a channel of 200 at shade 180 becomes 200
        // times 180 over 255, 141.
        int[] shade = {180, 220, 255, 135};
        List<Integer> rgb = new ArrayList<>();
        List<Byte> ids = new ArrayList<>();
        for (int b = 1; b < 64; b++) {
            MapColor color = MapColor.byId(b);
            // Ids 1 to 63 are tried; missing colours, NONE and black ones are skipped.
            if (color == null || color == MapColor.NONE || color.col == 0) continue;
            for (int s = 0; s < 4; s++) {
                rgb.add(((color.col >> 16 & 255) * shade[s] / 255 << 16)
                        | ((color.col >> 8 & 255) * shade[s] / 255 << 8)
                        | (color.col & 255) * shade[s] / 255);
                // The id packs base and shade as base times 4 plus shade: base 5 at shade 2 is 22.
                ids.add((byte) (b * 4 + s));
            }
        }
        paletteRgb = rgb.stream().mapToInt(Integer::intValue).toArray();
        paletteIds = new byte[ids.size()];
        for (int i = 0; i < ids.size(); i++) paletteIds[i] = ids.get(i);
    }

    private static void send(CustomPacketPayload payload) {
        // Every control packet goes to the server; the server decides what it changes.
        PacketDistributor.sendToServer(payload);
    }
}
