/*
 * Builds the cinecamera settings screen opened while looking through a camera, and forwards each
 * change to the server for the camera block at the stored position. The constructor copies the
 * camera block entity's current settings into fields, or defaults if it is absent. init lays out
 * cycle buttons whose callbacks update those fields and send them as packets. tick and the photo
 * callbacks re-run lock, which enables or disables controls from recording state, speed and print
 * target. render draws live text from the same fields and the window size: frame size, data rate,
 * speed or FPS warnings, photo output and power.
 */
package com.alsator.cinecam.client;

import com.alsator.cinecam.CineCameraBE;
import com.alsator.cinecam.core.AutoZoom;
import com.alsator.cinecam.core.CinePower;
import com.alsator.cinecam.core.FilmClock;
import com.alsator.cinecam.core.FilmFormat;
import com.alsator.cinecam.core.PhotoPrint;
import com.alsator.cinecam.net.CineControlPacket;
import com.alsator.power.FeConsumer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The cinecamera menu with two sections:
 * - Film (recording): frame rate, resolution, quality, aspect ratio, speed, and game sound. Settings
 *   are locked while recording; the resulting frame size and data rate are shown live.
 * - Photo: "print to" and printed side length.
 * Between them sits the Auto-zoom cycle button.
 */
public final class CineMenuScreen extends Screen {

    /**
     * Layout units in GUI pixels; every row position below is derived from these, so changing one
     * moves the whole column of rows and text lines.
     */
    private static final int BUTTON_W = 160;
    private static final int GAP = 8;
    private static final int ROW = 24;
    private static final int LINE = 12;
    private static final int SPACE = 6;
    /**
     * lensRow and render both multiply by this, so adding a film row without raising it would
     * overlap the summary text with the new buttons.
     */
    private static final int FILM_ROWS = 3; // rate/resolution + quality/shape + speed/sound
    /**
     * Total block height used for vertical centring and for placing the footer buttons at top +
     * HEIGHT - 20, so the footer sits at top + 228.
     */
    private static final int HEIGHT = 248;

    private static final int GREY = 0xFFA0A0A0;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int GOLD = 0xFFFFAA00;
    private static final int GREEN = 0xFF55FF55;
    private static final int RED = 0xFFFF5555;

    /**
     * Position of the camera block that every control packet is addressed to; the block entity
     * itself is looked up through CineView instead.
     */
    private final BlockPos camera;
    private int rate;
    private FilmFormat.Resolution resolution;
    private FilmFormat.Quality quality;
    private FilmFormat.Shape shape;
    private FilmFormat.Speed speed;
    private boolean sound;
    private AutoZoom.Framing autoZoom;
    private PhotoPrint.Target target;
    private int side;
    /**
     * Film buttons collected so lock can toggle them together; the sound button stays out of this
     * list because it has its own extra rule.
     */
    private final List<CycleButton<?>> filmSettings = new ArrayList<>();
    private CycleButton<Integer> sideButton;
    private CycleButton<Boolean> soundButton;
    /**
     * Top edge of the centred block, set in init and read by the row helpers and by render, so
     * render must not run before init.
     */
    private int top;

    /**
     * Snapshots the camera's settings once; later changes made elsewhere are not read back while
     * the screen is open.
     */
    public CineMenuScreen(BlockPos camera) {
        super(Component.translatable("create_stats.cine_camera.menu.title"));
        this.camera = camera;
        CineCameraBE cameraBe = CineView.cameraBE();
        this.rate = cameraBe == null ? 30 : cameraBe.filmRate();
        this.resolution = cameraBe == null ? FilmFormat.DEFAULT_RESOLUTION : cameraBe.filmResolution();
        this.quality = cameraBe == null ? FilmFormat.DEFAULT_QUALITY : cameraBe.filmQuality();
        this.shape = cameraBe == null ? FilmFormat.DEFAULT_SHAPE : cameraBe.filmShape();
        this.speed = cameraBe == null ? FilmFormat.DEFAULT_SPEED : cameraBe.filmSpeed();
        // The OR makes sound default to on when no camera block entity is found, matching the
        // other defaults used in that case.
        this.sound = cameraBe == null || cameraBe.filmSound();
        this.autoZoom = cameraBe == null ? AutoZoom.DEFAULT : cameraBe.autoZoom();
        this.target = cameraBe == null ? PhotoPrint.DEFAULT_TARGET : cameraBe.photoTarget();
        this.side = cameraBe == null ? 1 : cameraBe.photoSide();
    }

    @Override
    protected void init() {
        // init runs again whenever the screen is rebuilt, such as on a resize, so old button
        // references are dropped first to keep lock from toggling widgets that are no longer
        // shown.
        filmSettings.clear();
        // Two columns of BUTTON_W with GAP between, centred: at width 400 the left column starts
        // at 36 and the right at 204, which together span 328 pixels.
        int left = this.width / 2 - BUTTON_W - GAP / 2;
        int right = this.width / 2 + GAP / 2;
        // Centres the block vertically but never closer than 4 pixels to the top edge when the
        // window is shorter than HEIGHT.
        this.top = Math.max(4, (this.height - HEIGHT) / 2);

        // First button row sits under the title line plus a spacer, at top + 18; the next film
        // rows follow at top + 42 and top + 66.
        int y = top + LINE + SPACE;

        // Film - three rows, locked while recording (tick).
        List<Integer> rates = new ArrayList<>();
        // Boxes the int array so CycleButton can cycle the values; if the current rate is not
        // among them the initial value cannot match a listed choice.
        for (int r : FilmFormat.RATES) {
            rates.add(r);
        }
        filmSettings.add(addRenderableWidget(CycleButton
                .builder((Integer value) -> Component.translatable("create_stats.cine_camera.menu.fps", value))
                .withValues(rates)
                .withInitialValue(rate)
                .withTooltip(value -> Tooltip.create(Component.translatable("create_stats.cine_camera.menu.rate." + value)))
                .create(left, y, BUTTON_W, 20, Component.translatable("create_stats.cine_camera.menu.rate"), (button, v) -> {
                    // Each film callback stores its field and then sends the whole film block, so
                    // the server always gets one consistent set rather than a single changed
                    // field.
                    rate = v;
                    sendFilm();
                })));
        filmSettings.add(addRenderableWidget(CycleButton
                .builder((FilmFormat.Resolution value) -> Component.translatable("create_stats.cine_camera.menu.res." + value.key()))
                .withValues(FilmFormat.Resolution.values())
                .withInitialValue(resolution)
                .withTooltip(value -> resolutionTip(value))
                .create(right, y, BUTTON_W, 20, Component.translatable("create_stats.cine_camera.menu.resolution"), (button, v) -> {
                    resolution = v;
                    sendFilm();
                })));
        y += ROW;
        filmSettings.add(addRenderableWidget(CycleButton
                .builder((FilmFormat.Quality value) -> Component.translatable("create_stats.cine_camera.menu.quality." + value.key()))
                .withValues(FilmFormat.Quality.values())
                .withInitialValue(quality)
                .withTooltip(value -> qualityTip(value))
                .create(left, y, BUTTON_W, 20, Component.translatable("create_stats.cine_camera.menu.quality"), (button, v) -> {
                    quality = v;
                    sendFilm();
                })));
        filmSettings.add(addRenderableWidget(CycleButton
                .builder((FilmFormat.Shape value) -> Component.translatable("create_stats.cine_camera.menu.shape." + value.key()))
                .withValues(FilmFormat.Shape.values())
                .withInitialValue(shape)
                .withTooltip(value -> Tooltip.create(Component.translatable("create_stats.cine_camera.menu.shape." + value.key() + ".tip")))
                .create(right, y, BUTTON_W, 20, Component.translatable("create_stats.cine_camera.menu.shape"), (button, v) -> {
                    shape = v;
                    sendFilm();
                })));
        y += ROW;
        filmSettings.add(addRenderableWidget(CycleButton
                .builder((FilmFormat.Speed value) -> Component.translatable("create_stats.cine_camera.menu.speed." + value.key()))
                .withValues(Arrays.asList(FilmFormat.SPEED_CYCLE))
                .withInitialValue(speed)
                .withTooltip(value -> speedTip(value))
                .create(left, y, BUTTON_W, 20, Component.translatable("create_stats.cine_camera.menu.speed"), (button, v) -> {
                    speed = v;
                    sendFilm();
                })));
        // Game sound - only active at normal speed (see lock).
        soundButton = addRenderableWidget(CycleButton
                .booleanBuilder(Component.translatable("create_stats.cine_camera.menu.sound.on"),
                        Component.translatable("create_stats.cine_camera.menu.sound.off"))
                .withInitialValue(sound)
                .withTooltip(value -> Tooltip.create(Component.translatable(
                        value ? "create_stats.cine_camera.menu.sound.on.tip" : "create_stats.cine_camera.menu.sound.off.tip")))
                .create(right, y, BUTTON_W, 20, Component.translatable("create_stats.cine_camera.menu.sound"), (button, v) -> {
                    // Sound is sent as a separate setting packet, index 11, with value 1 or 0,
                    // instead of as part of the packed film block.
                    sound = v;
                    send(CineControlPacket.setting(camera, CineControlPacket.SOUND, v ? 1 : 0));
                }));

        // Auto-zoom - sent straight to the server as a camera setting, not locked while recording.
        addRenderableWidget(CycleButton
                .builder((AutoZoom.Framing value) -> Component.translatable("create_stats.cine_camera.menu.zoom." + value.key()))
                .withValues(AutoZoom.Framing.values())
                .withInitialValue(autoZoom)
                .withTooltip(value -> Tooltip.create(Component.translatable(value.on() ? "create_stats.cine_camera.menu.zoom.on.tip" : "create_stats.cine_camera.menu.zoom.off.tip")))
                .create(left, lensRow(), 2 * BUTTON_W + GAP, 20, Component.translatable("create_stats.cine_camera.menu.zoom"), (button, v) -> {
                    autoZoom = v;
                    // The framing is sent by its ordinal, so reordering AutoZoom.Framing constants
                    // changes what the server receives for the same choice.
                    send(CineControlPacket.setting(camera, CineControlPacket.ZOOM, v.ordinal()));
                }));

        // Photo - the print target; a map also needs a side length.
        addRenderableWidget(CycleButton
                .builder((PhotoPrint.Target value) -> Component.translatable("create_stats.cine_camera.menu.print." + value.key()))
                .withValues(PhotoPrint.Target.values())
                .withInitialValue(target)
                .withTooltip(value -> Tooltip.create(Component.translatable("create_stats.cine_camera.menu.print." + value.key() + ".tip")))
                .create(left, photoRow(), BUTTON_W, 20, Component.translatable("create_stats.cine_camera.menu.print"), (button, v) -> {
                    // The print target and side go together through sendPhoto, which also re-runs
                    // lock so the side button turns on or off at once.
                    target = v;
                    sendPhoto();
                }));
        List<Integer> sides = new ArrayList<>();
        // Side lengths 1 to 4; the tooltip shows mapsFor and pixelsFor each value.
        for (int n = 1; n <= 4; n++) {
            sides.add(n);
        }
        sideButton = addRenderableWidget(CycleButton
                .builder((Integer value) -> Component.translatable("create_stats.cine_camera.menu.side_value", value, value))
                .withValues(sides)
                .withInitialValue(side)
                .withTooltip(value -> Tooltip.create(Component.translatable("create_stats.cine_camera.menu.side.tip",
                        PhotoPrint.mapsFor(value), PhotoPrint.pixelsFor(value), PhotoPrint.pixelsFor(value), value, value)))
                .create(right, photoRow(), BUTTON_W, 20, Component.translatable("create_stats.cine_camera.menu.side"), (button, v) -> {
                    side = v;
                    sendPhoto();
                }));

        // Film folder | photo folder | Done. The folder needs no connection - local to this client.
        int foot = top + HEIGHT - 20;
        // Splits the 328-pixel span into three buttons with two gaps: (320 + 8 - 16) / 3 = 104
        // pixels each.
        int buttonW = (2 * BUTTON_W + GAP - 2 * GAP) / 3;
        Minecraft client = Minecraft.getInstance();
        // The folder path is resolved again on each click, while the tooltip path is computed once
        // here when the widgets are built.
        addRenderableWidget(Button.builder(Component.translatable("create_stats.cine_camera.menu.folder"), button ->
                        openFolder(CineRecorder.folder(client)))
                .bounds(left, foot, buttonW, 20)
                .tooltip(Tooltip.create(Component.literal(CineRecorder.folder(client).toAbsolutePath().toString())))
                .build());
        addRenderableWidget(Button.builder(Component.translatable("create_stats.cine_camera.menu.photo_folder"), button ->
                        openFolder(CinePhotoTaker.folder(client)))
                .bounds(left + buttonW + GAP, foot, buttonW, 20)
                .tooltip(Tooltip.create(Component.literal(CinePhotoTaker.folder(client).toAbsolutePath().toString())))
                .build());
        // The Done button takes whatever width is left after two buttons and two gaps, 328 - 224 =
        // 104, so integer division leftovers go to it.
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> onClose())
                .bounds(left + 2 * (buttonW + GAP), foot, 2 * BUTTON_W + GAP - 2 * (buttonW + GAP), 20).build());

        // Applies the enabled states right away so the first frame already reflects recording and
        // the print target, before any tick.
        lock();
    }

    /** Row of the "Auto-zoom" cycle button - below the film block, above the photo. */
    private int lensRow() {
        // With the constants above this is top + 120: title and spacer 18, three film rows 72, two
        // text lines in one ROW 24, and a spacer 6.
        return top + LINE + SPACE + FILM_ROWS * ROW + ROW + SPACE;
    }

    /** Row of the "print" section - below the "Auto-zoom" button. */
    private int photoRow() {
        // The photo buttons sit one row under the auto-zoom button, at top + 144.
        return lensRow() + ROW;
    }

    /** Sends on the client connection - skipped when there is no connection. */
    private static void send(CustomPacketPayload payload) {
        // Without a connection there is no server to send to, so the change stays only in this
        // screen's fields.
        if (Minecraft.getInstance().getConnection() == null) {
            return; // no connection to send on
        }
        PacketDistributor.sendToServer(payload);
    }

    /**
     * Whether this game can slow the world - the player has permission level 2, or is alone
     * on the local singleplayer server.
     */
    private static boolean worldSlows() {
        Minecraft client = Minecraft.getInstance();
        // Permission level 2 counts on any server; otherwise only an integrated server with
        // exactly one player qualifies, so opening the world to LAN with a second player turns
        // this off.
        if (client.player != null && client.player.hasPermissions(2)) {
            return true;
        }
        var server = client.getSingleplayerServer();
        return server != null && server.getPlayerCount() == 1;
    }

    /** The tooltip of a speed choice - the concrete slow-down or acceleration, from the current rate. */
    private Tooltip speedTip(FilmFormat.Speed s) {
        // For slow motion the tooltip gets the whole-number inverse of the factor both alone and
        // as a fraction: a factor of 0.25 gives 4 and "1/4".
        if (s.slow()) {
            return Tooltip.create(Component.translatable("create_stats.cine_camera.menu.speed.slow.tip", Math.round(1.0 / s.factor()), "1/" + Math.round(1.0 / s.factor())));
        } else if (s.lapse()) {
            // Passes two durations, 60 divided by the factor and the factor divided by the current
            // frame rate; with a factor of 10 at 30 fps these are "6 s" and "0.33 s".
            return Tooltip.create(Component.translatable("create_stats.cine_camera.menu.speed.lapse.tip",
                    seconds(60.0 / s.factor()), seconds(s.factor() / rate)));
        }
        return Tooltip.create(Component.translatable("create_stats.cine_camera.menu.speed.normal.tip"));
    }

    /** A duration for the menu - minutes, seconds, or a precise fraction of a second. */
    private static String seconds(double value) {
        // Picks the precision by size: 120 gives "2 min", 12.4 gives "12 s", 2.0 gives "2 s" after
        // the ".0" is trimmed, 2.5 gives "2.5 s", and 0.25 gives "0.25 s".
        if (value >= 60.0) {
            return String.format(Locale.ROOT, "%.0f min", value / 60.0);
        } else if (value >= 10.0) {
            return String.format(Locale.ROOT, "%.0f s", value);
        } else if (value >= 1.0) {
            // The replace only strips a trailing ".0 s", so whole values in the one-to-ten range
            // print without a decimal while 2.5 keeps it.
            return String.format(Locale.ROOT, "%.1f s", value).replace(".0 s", " s");
        }
        return String.format(Locale.ROOT, "%.2f s", value);
    }

    /** We're watching through the camera - the game keeps running. */
    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the integrated server ticking while the menu is open.
        return false;
    }

    @Override
    public void tick() {
        // Closes once the view has left the camera or the camera is gone.
        if (!CineView.inView() || CineView.cameraBE() == null) {
            // Checked every tick so the menu cannot stay open on a camera that was broken or after
            // the view was left by other means.
            onClose();
            return;
        }
        // Re-evaluated each tick because recording can start or stop, and the speed choice changes
        // the sound rule, without any callback here calling lock.
        lock();
    }

    /** Locks the film settings while recording, and locks sound to the speed where it is heard. */
    private void lock() {
        // Recording state is read from the client-side recorder, so the lock follows this client's
        // recording only.
        boolean idle = !CineRecorder.recording();
        for (CycleButton<?> button : filmSettings) {
            button.active = idle;
        }
        // Null checks cover lock being reached before init has created these buttons.
        if (sideButton != null) { // a map's side only matters when a map is printed
            sideButton.active = target.maps();
        }
        if (soundButton != null) { // game sound only at normal speed, and not changeable while recording
            // Sound can be changed only when not recording and the speed is NORMAL; its last value
            // is kept and shown greyed out otherwise.
            soundButton.active = idle && speed == FilmFormat.Speed.NORMAL;
        }
    }

    /** The inventory key closes the menu. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Lets the inventory key close this screen as it does container screens, and keeps it from
        // reaching other handlers.
        if (minecraft != null && minecraft.options.keyInventory.matches(keyCode, scanCode)) {
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The transparent fill keeps the camera view readable behind the controls.
        renderTransparentBackground(graphics); // no blur - you are watching through the camera
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Widgets are drawn first, and the text lines after them on top.
        super.render(graphics, mouseX, mouseY, partialTick);

        int centerX = this.width / 2;
        graphics.drawCenteredString(this.font, this.title, centerX, top, WHITE);
        // The summary text starts right under the third film row, at top + 90, and the state line
        // follows at top + 102, both above the auto-zoom row at top + 120.
        int lineY = top + LINE + SPACE + FILM_ROWS * ROW; // under the three film rows

        // The film summary - the frame and data rate the current settings mean in this window.
        int[] window = window();
        // The frame size depends on the actual render target, so the same settings can show
        // different sizes after a window resize.
        int[] frame = FilmFormat.size(resolution, shape.aspect(), window[0], window[1]);
        int bitrate = FilmFormat.bitrate(frame[0], frame[1], rate, quality);
        graphics.drawCenteredString(this.font, Component.translatable("create_stats.cine_camera.menu.summary",
                frame[0], frame[1], rate, String.format(Locale.ROOT, "%.0f", FilmFormat.megabytesPerMinute(bitrate))), centerX, lineY, WHITE);
        lineY += LINE;

        // Film state - locked while recording, a warning when the frame does not fit the window or
        // the game renders below the needed rate, a notice for slow motion/lapse, the game FPS otherwise.
        int gameFps = Minecraft.getInstance().getFps();
        boolean slowWorld = worldSlows();
        // This local int shadows the field holding the print target within render; world slow-down
        // counts only when the speed is slow and worldSlows allows it.
        int target = FilmClock.smoothFps(rate, speed.factor(), speed.slow() && slowWorld);
        // Only the first matching state is shown, in this order: recording lock, frame too wide,
        // game FPS below the needed rate, slow-motion notice, lapse notice, then the plain game
        // FPS.
        if (CineRecorder.recording()) {
            graphics.drawCenteredString(this.font, Component.translatable("create_stats.cine_camera.menu.locked"), centerX, lineY, GOLD);
        } else if (!FilmFormat.fits(resolution, shape.aspect(), window[0], window[1])) {
            graphics.drawCenteredString(this.font, Component.translatable("create_stats.cine_camera.menu.too_wide",
                    resolution.width(), frame[0], frame[1]), centerX, lineY, GOLD);
        } else if (gameFps < target) {
            graphics.drawCenteredString(this.font, Component.translatable("create_stats.cine_camera.menu.game_slow", gameFps, target), centerX, lineY, GOLD);
        } else if (speed.slow()) {
            // Slow motion is grey when the world itself can be slowed and gold when it cannot,
            // with the needed frame rate passed in that case.
            graphics.drawCenteredString(this.font, slowWorld ? Component.translatable("create_stats.cine_camera.menu.slow_world", "1/" + Math.round(1.0 / speed.factor()))
                            : Component.translatable("create_stats.cine_camera.menu.slow_frames", target),
                    centerX, lineY, slowWorld ? GREY : GOLD);
        } else if (speed.lapse()) {
            graphics.drawCenteredString(this.font, Component.translatable("create_stats.cine_camera.menu.lapse",
                    seconds(60.0 / speed.factor())), centerX, lineY, GREY);
        } else {
            graphics.drawCenteredString(this.font, Component.translatable("create_stats.cine_camera.menu.game_fps", gameFps), centerX, lineY, GREY);
        }
        // The photo summary is placed one row below the photo buttons, at top + 168, skipping any
        // lines that might be left unused above.
        lineY = photoRow() + ROW;

        // The photo - what the current settings print to.
        graphics.drawCenteredString(this.font, photoSummary(Math.min(window[0], window[1])), centerX, lineY, WHITE);
        // Adds six extra pixels before the power line to set it apart from the photo summary.
        lineY += LINE + 6;

        // The power state - how much runtime the buffer holds at the current consumption, and
        // where the reboot threshold stands.
        CineCameraBE cameraBe = CineView.cameraBE();
        // When the camera block entity is missing, the power line is left empty but its line
        // height is still added, so the lines below keep their positions.
        if (cameraBe != null) {
            FeConsumer power = cameraBe.feConsumer();
            String stored = String.format(Locale.ROOT, "%,d", power.getEnergyStored());
            String max = String.format(Locale.ROOT, "%,d", power.getMaxEnergyStored());
            Component text;
            int color;
            // Colour shows the state: grey when no power is needed, green while running, gold
            // while running in brownout, red when stopped with the reboot threshold shown.
            if (!power.requiresPower()) {
                text = Component.translatable("create_stats.cine_camera.menu.power.free");
                color = GREY;
            } else if (cameraBe.runs()) {
                text = Component.translatable("create_stats.cine_camera.menu.power.on", stored, max,
                        CinePower.duration(CinePower.ticksAt(power.getEnergyStored(), power.settings().activeDrain())));
                color = power.isBrownout() ? GOLD : GREEN;
            } else {
                text = Component.translatable("create_stats.cine_camera.menu.power.off", stored, max, power.rebootThresholdPct());
                color = RED;
            }
            graphics.drawCenteredString(this.font, text, centerX, lineY, color);
        }
        lineY += LINE;

        // Instructions - how and where recording happens.
        graphics.drawCenteredString(this.font, Component.translatable("create_stats.cine_camera.menu.how"), centerX, lineY, GREY);
        lineY += LINE;
        graphics.drawCenteredString(this.font, Component.translatable("create_stats.cine_camera.menu.away",
                CineClientSetup.RECORD.getTranslatedKeyMessage()), centerX, lineY, GREY);
    }

    /** What the photo will be printed to, for the current settings. */
    private Component photoSummary(int shortSide) {
        // Both counts come from the chosen side length, so they are computed once for whichever
        // case needs them.
        int pixels = PhotoPrint.pixelsFor(side);
        int maps = PhotoPrint.mapsFor(side);
        // The switch has no default branch, so adding a Target constant makes this fail to compile
        // until a case handles it.
        return switch (target) {
            // A single map uses its own message without sizes; larger sides pass the side in
            // pixels twice and the map count.
            case MAP -> maps == 1
                    ? Component.translatable("create_stats.cine_camera.menu.photo.one_map")
                    : Component.translatable("create_stats.cine_camera.menu.photo.maps", pixels, pixels, maps);
            case FILE -> Component.translatable("create_stats.cine_camera.menu.photo.file", shortSide, shortSide);
            case BOTH -> maps == 1
                    ? Component.translatable("create_stats.cine_camera.menu.photo.both_one", shortSide, shortSide)
                    : Component.translatable("create_stats.cine_camera.menu.photo.both", pixels, pixels, maps, shortSide, shortSide);
        };
    }

    /** The tooltip of a resolution choice - the frame size it gives in this window. */
    private Tooltip resolutionTip(FilmFormat.Resolution r) {
        // Computed when the tooltip is built, so it uses the window size and shape current at that
        // moment.
        int[] window = window();
        int[] frame = FilmFormat.size(r, shape.aspect(), window[0], window[1]);
        // NATIVE always shows its frame size without the fit check that the other resolutions get.
        if (r == FilmFormat.Resolution.NATIVE) {
            return Tooltip.create(Component.translatable("create_stats.cine_camera.menu.res.native.tip", frame[0], frame[1]));
        }
        if (!FilmFormat.fits(r, shape.aspect(), window[0], window[1])) {
            return Tooltip.create(Component.translatable("create_stats.cine_camera.menu.too_wide", r.width(), frame[0], frame[1]));
        }
        return Tooltip.create(Component.translatable("create_stats.cine_camera.menu.res.tip", frame[0], frame[1]));
    }

    /** The data rate and megabytes per minute of the current settings, beside the quality name. */
    private Tooltip qualityTip(FilmFormat.Quality q) {
        // Uses the chosen resolution, shape and rate with the quality being shown, so each quality
        // option reports its own data rate for the same frame.
        int[] window = window();
        int[] frame = FilmFormat.size(resolution, shape.aspect(), window[0], window[1]);
        int bitrate = FilmFormat.bitrate(frame[0], frame[1], rate, q);
        // The bitrate is shown in millions per second with one decimal place, and the per-minute
        // size rounded to whole megabytes.
        return Tooltip.create(Component.translatable("create_stats.cine_camera.menu.quality." + q.key() + ".tip",
                String.format(Locale.ROOT, "%.1f", bitrate / 1_000_000.0),
                String.format(Locale.ROOT, "%.0f", FilmFormat.megabytesPerMinute(bitrate))));
    }

    /** The window the frame must fit into - {@link com.mojang.blaze3d.pipeline.RenderTarget} dimensions. */
    private int[] window() {
        Minecraft client = Minecraft.getInstance();
        // Uses the main render target's size in framebuffer pixels, not the GUI-scaled width and
        // height of this screen.
        return new int[]{client.getMainRenderTarget().width, client.getMainRenderTarget().height};
    }

    /** Sends the whole film block in one packet. */
    private void sendFilm() {
        // Same connection guard as send, repeated here because this sends through
        // PacketDistributor directly.
        if (Minecraft.getInstance().getConnection() == null) {
            return; // no connection to send on
        }
        // All five film fields are packed into one value, so the server side unpacks them in the
        // order FilmFormat.pack uses.
        PacketDistributor.sendToServer(CineControlPacket.format(camera,
                FilmFormat.pack(rate, resolution, quality, shape, speed)));
    }

    /** Sends the photo block (target + side). */
    private void sendPhoto() {
        // Runs before the connection check so the side button updates even when nothing can be
        // sent.
        lock(); // the side only matters when a map is printed
        if (Minecraft.getInstance().getConnection() == null) {
            return; // no connection to send on
        }
        // Target and side travel together as one packed value, the same way the film block does.
        PacketDistributor.sendToServer(CineControlPacket.photo(camera, PhotoPrint.pack(target, side)));
    }

    /** Opens a folder in the file manager - local to this client. */
    private void openFolder(Path folder) {
        Minecraft client = Minecraft.getInstance();
        try {
            // Creating the folder first means a click before anything was saved still opens an
            // existing folder instead of failing.
            Files.createDirectories(folder); // exists before the first save too - there is something to open
            Util.getPlatform().openPath(folder);
        } catch (IOException | RuntimeException e) {
            if (client.player != null) {
                // String.valueOf turns a null exception message into the text "null" instead of
                // failing; with no player the failure passes silently.
                client.player.displayClientMessage(Component.translatable("create_stats.cine_camera.film.failed",
                        String.valueOf(e.getMessage())).withStyle(ChatFormatting.RED), false);
            }
        }
    }
}
