/*
 * Draws the pilot helmet's heads-up display and night-vision overlays on the client, and keeps the
 * server subscription for the linked flight controller in step with what the helmet can reach.
 * Each call to tick, render or isActive rebuilds a HelmetContext from the worn helmet's data and
 * link checks. render then takes telemetry from FccClientState, preferring the live frame over the
 * cached packet, and hands it to the vehicle HUD, the commercial HUD or the military display drawn
 * here. Shared static state holds the subscribed controller position, the G-load integrator that
 * is fed once per render, and two cached full-screen textures that are rebuilt only when the
 * screen size or vignette strength changes.
 */
package com.alsator.client;

import com.alsator.battle.client.HelmetBattleStrip;
import com.alsator.battle.core.BattleReport;
import com.alsator.blockentity.BattleScreenDisplayBE;
import com.alsator.client.hud.CommercialHud;
import com.alsator.client.hud.OtomobilPersistedStats;
import com.alsator.flight.bridge.SableBridge;
import com.alsator.flight.client.FccClientState;
import com.alsator.flight.network.FccGuiControlEntry;
import com.alsator.flight.network.FccGuiSnapshot;
import com.alsator.flight.network.FccTelemetryPacket;
import com.alsator.item.PilotHelmetData;
import com.alsator.item.PilotHelmetItem;
import com.alsator.network.PilotHelmetFccSubscriptionPacket;
import com.alsator.registry.ModItems;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Every member is static and the private constructor prevents instances; the annotation limits the
 * class to the client dist.
 */
@OnlyIn(Dist.CLIENT)
public final class PilotHelmetHudOverlay {
    /**
     * A squared radius of 256 blocks, compared against squared player distances so no square root
     * is needed; a link farther away than this counts as unavailable.
     */
    private static final double MAX_LINK_DISTANCE_SQR = 256.0D * 256.0D;
    /**
     * Telemetry older than this many seconds, by FccClientState's age, counts as stale: readouts
     * become NaN, the G-load resets and the military display shows the "SIGNAL STALE" banner.
     */
    private static final double TELEMETRY_STALE_SECONDS = 1.5D;
    /**
     * Unscaled size of the battle strip; render multiplies it by the HUD scale only to clamp the
     * strip's top-left corner on screen.
     */
    private static final int BATTLE_STRIP_WIDTH = 180;
    private static final int BATTLE_STRIP_HEIGHT = 44;
    /**
     * Colours are ARGB with alpha in the top byte, which drawUrgentText relies on when it masks
     * off the low 24 bits and swaps the alpha.
     */
    private static final int HUD = 0xFFB8FFE8;
    private static final int HUD_DIM = 0xC07FE2C8;
    private static final int HUD_TEXT = 0xFFE8FFF4;
    private static final int TARGET = 0xFFFF5B66;
    private static final int TARGET_DIM = 0xC0FF5B66;
    private static final int WARN = 0xFFFFC965;
    private static final int OK = 0xFF78FFC4;
    private static final int CHIP_BG = 0x80050810;
    private static final float HIT_CHANCE_LOCK_THRESHOLD = 0.90f;

    /**
     * The controller position the server was last asked to stream to this helmet, or null when no
     * subscription is open; only tick and clear change it.
     */
    @Nullable private static BlockPos subscribedFccPos;

    // Persistent G-load integration state. Derived from raw α = Δv / Δt
    // between consecutive telemetry samples, EWMA-smoothed for display.
    private static long gLoadPrevTimeNanos;
    /**
     * Velocity of the previous sample, which updateGLoad subtracts from the next one.
     */
    private static float gLoadPrevVelX;
    private static float gLoadPrevVelY;
    private static float gLoadPrevVelZ;
    /**
     * Starts at 1 G, the same value updateGLoad resets to whenever telemetry is not fresh.
     */
    private static float gLoadSmoothed = 1.0F;

    private PilotHelmetHudOverlay() {
    }

    /**
     * Compares the wanted controller with the subscribed one. When they match, or both are null,
     * no packet is sent and only the client pin is refreshed. Otherwise the old subscription is
     * cancelled before the new one is opened, so at most one is requested at a time. Example:
     * moving from a controller at A to one at B sends (A, false) and then (B, true); taking the
     * helmet off sends only (A, false).
     */
    public static void tick() {
        // Runs on every call, whether or not a helmet context exists.
        OtomobilPersistedStats.saveThrottled();
        HelmetContext context = resolveContext(Minecraft.getInstance());
        // With no context no controller is wanted, so a null here leads to an unsubscribe below.
        BlockPos desiredFccPos = context == null ? null : context.fccPos();
        if ((subscribedFccPos == null && desiredFccPos == null)
                || (subscribedFccPos != null && subscribedFccPos.equals(desiredFccPos))) {
            // Re-pinned on unchanged calls as well, so the client state keeps following the helmet
            // even when no packet goes out.
            FccClientState.pinHelmetHud(desiredFccPos);
            return;
        }

        if (subscribedFccPos != null) {
            PacketDistributor.sendToServer(new PilotHelmetFccSubscriptionPacket(subscribedFccPos, false));
        }
        // immutable() copies a possibly mutable BlockPos, so later changes to the source cannot
        // alter the stored subscription key.
        subscribedFccPos = desiredFccPos == null ? null : desiredFccPos.immutable();
        FccClientState.pinHelmetHud(subscribedFccPos);
        if (subscribedFccPos != null) {
            PacketDistributor.sendToServer(new PilotHelmetFccSubscriptionPacket(subscribedFccPos, true));
        }
    }

    /**
     * Forgets the subscription locally without sending an unsubscribe packet, so the next tick
     * treats any linked controller as new and subscribes again.
     */
    public static void clear() {
        subscribedFccPos = null;
        FccClientState.pinHelmetHud(null);
    }

    /**
     * True when a context can be built right now: the helmet is worn, the visor is effectively
     * deployed and the link the mode needs is in range.
     */
    public static boolean isActive() {
        return resolveContext(Minecraft.getInstance()) != null;
    }

    /**
     * Draw order matters. Night vision comes first so every HUD element lands on top of it, then
     * the canopy vignette, then the mode's HUD. Telemetry, angles and readouts are resolved once
     * here and passed down, so every element agrees within a frame.
     */
    public static void render(GuiGraphics graphics, DeltaTracker partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        // The night-vision layer needs only the helmet and its toggle, so it is drawn before the
        // context check and still shows when no link is available.
        if (minecraft.screen == null) {
            renderNightVisionOverlayIfActive(graphics, minecraft);
        }
        HelmetContext ctx = resolveContext(minecraft);
        if (ctx == null || minecraft.screen != null) {
            // No full HUD — but if the local visor is down, show a small
            // status pill so the pilot knows why the HUD is empty.
            if (minecraft.screen == null
                    && PilotHelmetVisorState.isLocalVisorDeployed()) {
                renderVisorStandbyBadge(graphics, minecraft);
            }
            return;
        }

        // Sizes are in GUI-scaled pixels; centerY sits 8 px below the true centre and anchors the
        // horizon stack, the chips and the battle strip.
        int width = minecraft.getWindow().getGuiScaledWidth();
        int height = minecraft.getWindow().getGuiScaledHeight();
        int centerX = width / 2;
        int centerY = height / 2 + 8;
        Camera camera = minecraft.gameRenderer.getMainCamera();

        // The live frame is preferred for every value; the older cached packet is used only when
        // no frame exists.
        FccClientState.HelmetTelemetryFrame liveFrame = FccClientState.helmetTelemetryFrame();
        FccTelemetryPacket telemetry = liveFrame == null ? FccClientState.helmetTelemetry() : liveFrame.packet();
        FccGuiSnapshot snapshot = FccClientState.helmetSnapshot();
        boolean hasAny = liveFrame != null || telemetry != null;
        // One age is used for both sources, so a live frame older than TELEMETRY_STALE_SECONDS is
        // stale as well.
        boolean stale = hasAny && FccClientState.helmetTelemetryAgeSeconds() > TELEMETRY_STALE_SECONDS;
        boolean fresh = hasAny && !stale;

        // With no telemetry at all the heading falls back to the player's yaw, and pitch and bank
        // fall back to zero.
        float heading = liveFrame != null
                ? liveFrame.headingDeg()
                : telemetry != null ? telemetry.headingDeg() : fallbackHeading(ctx.player());
        // Telemetry pitch is negated here, and the camera pitch is negated the same way below, so
        // both add up in one sign convention.
        float pitch = liveFrame != null ? -liveFrame.pitchDeg() : telemetry != null ? -telemetry.pitchDeg() : 0.0f;
        float bank = liveFrame != null ? liveFrame.rollDeg() : telemetry != null ? telemetry.rollDeg() : 0.0f;

        // Use the camera as the HUD view reference when available so head look directly
        // aligns the horizon stack and target marker with what is on screen.
        float viewHeading = camera != null ? wrap360(camera.getYRot() + 180.0f) : wrap360(heading);
        // Minecraft's camera X rotation is positive when looking down, hence the minus; the sum
        // lets head pitch move the ladder the same way craft pitch does.
        float viewPitch = pitch + (camera != null ? -camera.getXRot() : -ctx.player().getXRot());

        // The velocity components feed the speed readout, the flight path marker and the G-load
        // integrator; they are zero when there is no telemetry.
        float velX = liveFrame != null ? liveFrame.velX() : telemetry != null ? telemetry.velX() : 0.0f;
        float velY = liveFrame != null ? liveFrame.velY() : telemetry != null ? telemetry.velY() : 0.0f;
        float velZ = liveFrame != null ? liveFrame.velZ() : telemetry != null ? telemetry.velZ() : 0.0f;

        // Stale or missing telemetry: push every live readout to NaN so
        // the tape/chips turn into "---" and the user knows the link is
        // dead rather than trusting the last-known numbers.
        double speed = fresh ? Math.sqrt(velX * velX + velY * velY + velZ * velZ) : Double.NaN;
        // Evaluated only when fresh, which implies hasAny, so telemetry is non-null whenever
        // liveFrame is null here.
        double altitude = fresh ? (liveFrame != null ? liveFrame.altitude() : telemetry.altitude()) : Double.NaN;
        double climb = fresh ? (liveFrame != null ? liveFrame.climbRate() : telemetry.climbRate()) : Double.NaN;
        // Called exactly once per rendered HUD frame, before the mode dispatch, because the
        // integrator measures the time between calls.
        float gLoad = updateGLoad(fresh, velX, velY, velZ);

        // Strength is a percentage; renderCanopyVignette clamps it again to 0..100.
        if (ctx.vignetteStrength() > 0) {
            renderCanopyVignette(graphics, width, height, ctx.vignetteStrength());
        }

        // HUD scale is applied as a pose transform around each top-level
        // block (tape, bank, chip, strip). Values are clamped to 1..3.
        float hudScale = Math.max(1.0F, Math.min(3.0F, ctx.hudScaleFactor()));

        // Per-mode dispatch. OTOMOBIL and TANK share the dedicated
        // vehicle HUD. COMMERCIAL gets an analog
        // airliner-style primary flight display (see
        // {@link com.alsator.client.hud.CommercialHud}).
        // All other modes fall through to the military PFD below.
        if (ctx.mode() == PilotHelmetData.Mode.OTOMOBIL
                || ctx.mode() == PilotHelmetData.Mode.TANK) {
            // Gets the cached packet rather than the live frame, plus the raw velocity and both
            // headings, and returns before any military element is drawn.
            com.alsator.client.hud.OtomobilHud.render(
                    graphics, minecraft,
                    ctx.statsDisplayPos(),
                    width, height, centerX, centerY, hudScale,
                    telemetry, snapshot, fresh, stale,
                    ctx.mode() == PilotHelmetData.Mode.TANK,
                    viewHeading, heading, velX, velY, velZ, partialTick);
            return;
        }
        if (ctx.mode() == PilotHelmetData.Mode.COMMERCIAL) {
            // Gets the already derived angles, the NaN-filled readouts and the G-load, so it
            // follows the same freshness rules as this method.
            CommercialHud.render(graphics, minecraft, width, height, centerX, centerY,
                    hudScale, telemetry, snapshot, fresh, stale,
                    viewHeading, heading, viewPitch, bank, speed, altitude, climb, gLoad);
            return;
        }

        // Compass tape
        scaleAt(graphics, centerX, 18, hudScale, () ->
                renderHeadingTape(graphics, minecraft.font, centerX, 18, Math.min(width - 160, 260), viewHeading));
        // Bank pointer — purely visual, doesn't need telemetry freshness.
        scaleAt(graphics, centerX, 42, hudScale, () ->
                renderBankPointer(graphics, minecraft.font, centerX, 42, bank));
        // Horizon stack — pitch ladder, FPM and craft reference all anchor
        // at centerY; they scale together so the FPM marker doesn't drift
        // off the ladder mid-pitch.
        scaleAt(graphics, centerX, centerY, hudScale, () -> {
            // Gets viewPitch, so head pitch and craft pitch both shift the rungs, and bank rotates
            // them about centerY.
            renderPitchLadder(graphics, minecraft.font, centerX, centerY, viewPitch, bank);
            // viewHeading is the camera yaw, so the marker shows where the craft is moving
            // relative to where the pilot is looking.
            renderFlightPathMarker(graphics, centerX, centerY, viewHeading, viewPitch, fresh,
                    velX, velY, velZ);
            // Drawn last in the stack so the fixed datum sits on top of the ladder rungs.
            renderCraftReference(graphics, centerX, centerY);
        });
        // Big "NO SIGNAL" pill above the horizon centre — this is the
        // primary visual cue that telemetry is dead.
        if (!fresh) {
            // 46 px above centerY keeps the pill clear of the craft reference and of the dim
            // marker ring 22 px below centre.
            int bannerY = centerY - 46;
            // hasAny tells a link that went quiet apart from one that never delivered data.
            String label = hasAny ? "SIGNAL STALE" : "NO SIGNAL";
            scaleAt(graphics, centerX, bannerY, hudScale, () ->
                    renderNoSignalBanner(graphics, minecraft.font, centerX, bannerY, label));
        }
        // Top-left FCC status strip — keeps its compact FCC-specific readout.
        scaleAt(graphics, 18, 18, hudScale, () ->
                renderFccStrip(graphics, minecraft.font, 18, 18, telemetry, snapshot));
        // Live controller warnings stacked under the FCC strip.
        java.util.List<com.alsator.client.hud.HudWarnings.Entry> warnings =
                com.alsator.client.hud.HudWarnings.collect(snapshot);
        // Skipped when nothing is collected, so no empty block is drawn; at most 4 warnings are
        // shown.
        if (!warnings.isEmpty()) {
            // At scale 1, y = 66 sits just below the FCC strip, which starts at 18 and is 41 px
            // tall.
            scaleAt(graphics, 18, 66, hudScale, () ->
                    com.alsator.client.hud.HudWarnings.render(graphics, minecraft.font, 18, 66, warnings, 4));
        }
        // Battle strip — offset from the horizon centre and clamped so the
        // scaled strip stays on screen.
        int baseStripX = centerX + 72;
        int baseStripY = centerY - 72;
        // Example at width 427 and scale 2: stripW is 360, so the right limit is max(18, 427 - 360
        // - 18) = 49, and a base X of 285 is clamped to 49.
        int stripW = Math.round(BATTLE_STRIP_WIDTH * hudScale);
        int stripH = Math.round(BATTLE_STRIP_HEIGHT * hudScale);
        // The inner max keeps the upper bound at 18 or more, so Mth.clamp never gets an upper
        // bound below its lower bound on small screens.
        int stripX = Mth.clamp(baseStripX, 18, Math.max(18, width - stripW - 18));
        int stripY = Mth.clamp(baseStripY, 18, Math.max(18, height - stripH - 18));
        // Game time in ticks, or 0 when there is no level.
        long tickNow = minecraft.level == null ? 0L : minecraft.level.getGameTime();
        // The strip scales about its clamped corner and grows right and down, which is why the
        // clamp above uses the scaled size.
        scaleAt(graphics, stripX, stripY, hudScale, () ->
                HelmetBattleStrip.render(graphics, minecraft.font, stripX, stripY,
                        ctx.battleReport(), tickNow));
        // Lock marker — drawn unscaled in screen space.
        renderBattleTarget(graphics, minecraft, width, height, ctx.battleReport());

        // Speed / climb / altitude / G-load — corner pills pinned to the
        // left and right of the artificial horizon so they never collide
        // with the velocity vector or the pitch ladder. Animated urgency
        // (fast descent = red+pulse; G ≥ 5 = big red + pulse) lives
        // here because that's where the eye lands during a turn.
        int chipX = 18;
        // 74 px in from the right edge; the altitude chip right-aligns its text to this x, so the
        // chip grows leftward.
        int chipX2 = width - 74;
        // 16 px above centerY puts the two-row chips roughly level with the horizon datum.
        int chipY = centerY - 16;
        scaleAt(graphics, chipX, chipY, hudScale, () ->
                renderSpeedClimbChip(graphics, minecraft.font, chipX, chipY, speed, climb));
        scaleAt(graphics, chipX2, chipY, hudScale, () ->
                renderAltGChip(graphics, minecraft.font, chipX2, chipY, altitude, gLoad, fresh));

        // Bottom status line — carries FCC link state + battle summary.
        scaleAt(graphics, centerX, height - 18, hudScale, () ->
                renderStatusLine(graphics, minecraft.font, centerX, height - 18, telemetry, ctx.battleReport(), tickNow));
    }

    /**
     * Wraps {@code renderer} in an MC {@link GuiGraphics#pose} push/pop
     * with a uniform scale around {@code (pivotX, pivotY)}. Used by the
     * HUD top-level to apply the helmet's HUD scale factor.
     * Skipped path returns fast for scale = 1.
     */
    private static void scaleAt(GuiGraphics g, float pivotX, float pivotY, float scale, Runnable renderer) {
        // Skips the pose push when the scale is 1 to within 0.001, the common default.
        if (Math.abs(scale - 1.0F) < 0.001F) {
            renderer.run();
            return;
        }
        g.pose().pushPose();
        // Translate, scale, translate back keeps the pivot fixed: a point d pixels from the pivot
        // lands scale·d away. Example: with pivot 100 and scale 2, a point at 110 draws at 120.
        g.pose().translate(pivotX, pivotY, 0);
        g.pose().scale(scale, scale, 1.0F);
        g.pose().translate(-pivotX, -pivotY, 0);
        renderer.run();
        g.pose().popPose();
    }

    /**
     * Discreet "VISOR DOWN" badge drawn at the lower-centre of the screen
     * when the local visor is down but no full HUD is shown.
     */
    private static void renderVisorStandbyBadge(GuiGraphics graphics, Minecraft minecraft) {
        // Called from render only when no screen is open and no context exists, so it reads the
        // window size itself.
        Font font = minecraft.font;
        int width = minecraft.getWindow().getGuiScaledWidth();
        int height = minecraft.getWindow().getGuiScaledHeight();
        String text = "▼ VISOR DOWN";
        int tw = font.width(text);
        int cx = (width - tw) / 2;
        int cy = height - 30;
        // 5 px of padding on each side; the 15 px tall background runs from 4 px above to 11 px
        // below the top of the text.
        graphics.fill(cx - 5, cy - 4, cx + tw + 5, cy + 11, CHIP_BG);
        graphics.drawString(font, text, cx, cy, HUD, false);
    }

    /**
     * Builds the context in a fixed order: world and player present, a pilot helmet in the head
     * slot, the visor effectively deployed, then every link resolved and the mode's requirement
     * tested. It returns null at the first failed step. FIGHTER accepts a controller or a battle
     * display, OTOMOBIL and TANK accept a controller or a stats display, and all other modes
     * accept only a controller.
     */
    @Nullable
    private static HelmetContext resolveContext(Minecraft minecraft) {
        if (minecraft == null || minecraft.level == null || minecraft.player == null) {
            return null;
        }
        Player player = minecraft.player;
        ItemStack helmet = player.getItemBySlot(EquipmentSlot.HEAD);
        // An empty head slot or any other head item gives no HUD.
        if (helmet.isEmpty() || !helmet.is(ModItems.PILOT_HELMET.get())) {
            return null;
        }

        PilotHelmetData data = PilotHelmetItem.getData(helmet);
        PilotHelmetData.Mode mode = data.getMode();

        // Checked before any link lookup, so a raised visor costs no block-entity access.
        if (!PilotHelmetVisorState.effectiveDeployed(player, helmet)) {
            return null;
        }
        // Resolve every linked node up-front so the per-mode check below
        // is just a null test against the results.
        BlockPos fccPos = resolveFccPos(minecraft.level, player, data.getFccLink());
        BattleScreenDisplayBE battleDisplay = resolveBattleDisplay(minecraft.level, player, data.getBattleBridgeLink());
        // The report is read once and carried in the context, so the whole render pass works from
        // the same report object.
        BattleReport battleReport = battleDisplay == null ? null : battleDisplay.report();
        // Uses the same dimension and distance rules as the controller link; only the target
        // position is kept.
        BlockPos statsDisplayPos = isLinkAvailable(minecraft.level, player, data.getStatsDisplayLink())
                ? data.getStatsDisplayLink().getTargetPos() : null;
        // At least one driving source is required — otherwise bail
        // (the pilot doesn't have a HUD source for this mode at all).
        if (mode == PilotHelmetData.Mode.FIGHTER) {
            if (fccPos == null && battleDisplay == null) {
                return null;
            }
        } else if (mode == PilotHelmetData.Mode.OTOMOBIL
                || mode == PilotHelmetData.Mode.TANK) {
            if (fccPos == null && statsDisplayPos == null) {
                return null;
            }
        } else {
            // Every other mode needs an FCC link for live telemetry.
            if (fccPos == null) {
                return null;
            }
        }
        // vignetteStrength and hudScaleFactor are copied as stored; render clamps the scale and
        // renderCanopyVignette clamps the strength.
        return new HelmetContext(player, mode, fccPos, battleDisplay, battleReport,
                statsDisplayPos,
                data.getVignetteStrength(), data.getHudScaleFactor());
    }

    /**
     * Returns the linked controller position only when isLinkAvailable passes; no block entity is
     * looked up.
     */
    @Nullable
    private static BlockPos resolveFccPos(Level level, Player player, PilotHelmetData.LinkedNode node) {
        if (!isLinkAvailable(level, player, node)) {
            return null;
        }
        return node.getTargetPos();
    }

    /**
     * Unlike isLinkAvailable, this looks the block entity up through SableBridge, so the display
     * can sit on a contraption, and it measures distance from the display's world-space centre.
     * The link must name the player's current dimension, and the block entity must be a
     * BattleScreenDisplayBE that has not been removed.
     */
    @Nullable
    private static BattleScreenDisplayBE resolveBattleDisplay(Level level, Player player, PilotHelmetData.LinkedNode node) {
        if (node == null || !node.isLinked() || node.getTargetPos() == null || node.getDimensionId() == null) {
            return null;
        }
        if (!level.dimension().location().equals(node.getDimensionId())) {
            return null;
        }
        // A missing block entity, or one of another type, fails the instanceof; the pattern
        // binding and the removal check share one test.
        if (!(SableBridge.getBlockEntityOnContraption(level, node.getTargetPos()) instanceof BattleScreenDisplayBE display)
                || display.isRemoved()) {
            return null;
        }
        Vec3 boundWorld = SableBridge.worldPointOf(display, Vec3.atCenterOf(display.getBlockPos()));
        // When SableBridge returns no world point, the distance check is skipped and the display
        // is still returned.
        if (boundWorld != null && player.distanceToSqr(boundWorld) > MAX_LINK_DISTANCE_SQR) {
            return null;
        }
        return display;
    }

    /**
     * The shared link test: linked, with position and dimension both set, in the player's
     * dimension, and within 256 blocks of the block's centre, measured from the raw stored
     * position.
     */
    private static boolean isLinkAvailable(Level level, Player player, PilotHelmetData.LinkedNode node) {
        if (node == null || !node.isLinked() || node.getTargetPos() == null || node.getDimensionId() == null) {
            return false;
        }
        if (!level.dimension().location().equals(node.getDimensionId())) {
            return false;
        }
        BlockPos pos = node.getTargetPos();
        // Compares squared distances; for example a block 200 blocks away gives 40000, which is
        // under the 65536 limit.
        return player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) <= MAX_LINK_DISTANCE_SQR;
    }

    /**
     * Draws the top-left controller panel inside a 184 by 41 frame, with columns at x + 6, 58 and
     * 116. The header always shows, and with neither telemetry nor snapshot only "LINKING"
     * follows. The second row needs either source and shows thrust, lift and mode; the third row
     * needs a snapshot.
     */
    private static void renderFccStrip(GuiGraphics graphics, Font font, int x, int y, @Nullable FccTelemetryPacket telemetry, @Nullable FccGuiSnapshot snapshot) {
        drawFrame(graphics, x, y, 184, 41, HUD_DIM);
        graphics.drawString(font, "FCC", x + 6, y + 3, HUD, false);
        if (telemetry == null && snapshot == null) {
            graphics.drawString(font, "LINKING", x + 44, y + 3, WARN, false);
            return;
        }

        // Thrust is 0 % with no telemetry; lift is null with no snapshot and then prints "--".
        float thrustPct = computeThrustPercent(telemetry);
        Float liftPct = extractLiftPercent(snapshot);
        // Underscores become spaces, and the label is cut to 52 px so it ends before the frame's
        // right edge (116 + 52 < 184).
        String modeLabel = snapshot == null ? "--" : trim(font, snapshot.mode().name().replace('_', ' '), 52);
        graphics.drawString(font, "THR " + formatSignedPercent(thrustPct), x + 6, y + 14, HUD_TEXT, false);
        graphics.drawString(font, "LIFT " + formatOptionalPercent(liftPct), x + 58, y + 14, HUD_TEXT, false);
        graphics.drawString(font, "MODE " + modeLabel, x + 116, y + 14, HUD_TEXT, false);

        if (snapshot != null) {
            // Any mode other than OFF reads as ARMED.
            boolean armed = snapshot.mode() != com.alsator.flight.FlightMode.OFF;
            graphics.drawString(font, armed ? "ARMED" : "SAFE", x + 6, y + 27, armed ? OK : HUD_DIM, false);
            Float trimPct = extractTrimPercent(snapshot);
            // %+.0f always prints a sign; for example a normalised trim of 0.25 shows "TRM +25%".
            graphics.drawString(font, trimPct == null ? "TRM --" : String.format(Locale.ROOT, "TRM %+.0f%%", trimPct),
                    x + 58, y + 27, HUD_TEXT, false);
            int activeControls = countActiveControls(snapshot);
            graphics.drawString(font, activeControls + " CTL ACT", x + 116, y + 27, activeControls > 0 ? HUD_TEXT : HUD_DIM, false);
        }
    }

    /**
     * Returns the first control entry, in controlEntries order, whose lowercased label contains
     * "trim", as its normalised value times 100; null when nothing matches.
     */
    @Nullable
    private static Float extractTrimPercent(FccGuiSnapshot snapshot) {
        for (FccGuiControlEntry entry : snapshot.controlEntries()) {
            String label = entry.label() == null ? "" : entry.label().toLowerCase(Locale.ROOT);
            if (label.contains("trim")) {
                return normalizeSigned(entry) * 100.0f;
            }
        }
        return null;
    }

    /**
     * Counts entries more than 2 % from neutral on normalizeSigned's -1..1 scale, so small jitter
     * around neutral is not counted as an active control.
     */
    private static int countActiveControls(FccGuiSnapshot snapshot) {
        int active = 0;
        for (FccGuiControlEntry entry : snapshot.controlEntries()) {
            if (Math.abs(normalizeSigned(entry)) > 0.02f) {
                active++;
            }
        }
        return active;
    }

    /**
     * Draws a ±60° window of ticks every 10° at 3 px per degree and skips ticks beyond half the
     * tape width; every 30° gets a tall tick and a label. Example for heading 47: base is
     * floor(-1.3)·10 = -20, so i runs from -20 to 100; i = -20 wraps to 340, its delta is
     * wrapDegrees(293) = -67, and its x is 201 px left of centre, so it is dropped when halfWidth
     * is 130.
     */
    private static void renderHeadingTape(GuiGraphics graphics, Font font, int centerX, int y, int tapeWidth, float headingDeg) {
        // At least 80 px per side, so even a narrow window shows about ±26°.
        int halfWidth = Math.max(80, tapeWidth / 2);
        drawLine(graphics, centerX - halfWidth, y + 12, centerX + halfWidth, y + 12, HUD);
        drawLine(graphics, centerX - halfWidth, y + 13, centerX + halfWidth, y + 13, HUD_DIM);

        int base = (int) Math.floor((wrap360(headingDeg) - 60.0f) / 10.0f) * 10;
        for (int i = base; i <= base + 120; i += 10) {
            float tickHeading = wrap360(i);
            // Wrapping the difference to -180..180 keeps ticks near north on the right side; for
            // example tick 10 against heading 350 gives +20, not -340.
            float delta = Mth.wrapDegrees(tickHeading - headingDeg);
            int tickX = centerX + Math.round(delta * 3.0f);
            if (Math.abs(tickX - centerX) > halfWidth) {
                continue;
            }
            // Java's % keeps the sign, but negative multiples of 30 still give 0, so i = -30 gets
            // the same major tick as 330.
            int tickTop = y + (i % 30 == 0 ? 0 : 5);
            drawLine(graphics, tickX, tickTop, tickX, y + 13, i % 30 == 0 ? HUD : HUD_DIM);
            if (i % 30 == 0) {
                String label = compassLabel(tickHeading);
                graphics.drawString(font, label, tickX - font.width(label) / 2, y, HUD_TEXT, false);
            }
        }

        drawLine(graphics, centerX, y + 12, centerX, y + 18, HUD);
        // Rounding can give 360, which the % turns back into 0, so heading 359.7 reads "000".
        String readout = String.format(Locale.ROOT, "%03d", Math.round(wrap360(headingDeg)) % 360);
        int readoutWidth = font.width(readout);
        // Boxed numeric heading readout under the tape.
        drawChip(graphics, centerX - readoutWidth / 2 - 3, y + 19, readoutWidth + 6, 12);
        graphics.drawString(font, readout, centerX - readoutWidth / 2, y + 20, HUD_TEXT, true);
    }

    /**
     * Rungs every 10° from -60 to 60 sit 3.4 px per degree away from pitchDeg and are then rotated
     * about the centre by the roll angle with rotateX and rotateY. Multiples of 20 are longer (32
     * rather than 22 px per side) and brighter. Example: at pitch 10 the 20° rung gets offsetY
     * -34, which is 34 px above centre before rotation.
     */
    private static void renderPitchLadder(GuiGraphics graphics, Font font, int centerX, int centerY, float pitchDeg, float rollDeg) {
        float rollRad = (float) Math.toRadians(rollDeg);
        float cos = Mth.cos(rollRad);
        float sin = Mth.sin(rollRad);
        for (int i = -60; i <= 60; i += 10) {
            // The zero rung is skipped because the wider horizon line drawn after the loop takes
            // its place.
            if (i == 0) {
                continue;
            }
            float offsetY = -(i - pitchDeg) * 3.4f;
            int half = Math.abs(i) % 20 == 0 ? 32 : 22;
            int leftX = rotateX(-half, offsetY, cos, sin, centerX);
            int leftY = rotateY(-half, offsetY, cos, sin, centerY);
            int rightX = rotateX(half, offsetY, cos, sin, centerX);
            int rightY = rotateY(half, offsetY, cos, sin, centerY);
            int color = Math.abs(i) % 20 == 0 ? HUD : HUD_DIM;
            drawLine(graphics, leftX, leftY, rightX, rightY, color);
            String label = Integer.toString(Math.abs(i));
            // Labels use the absolute value, so a rung above the horizon and the matching rung
            // below show the same number, at both ends.
            graphics.drawString(font, label, leftX - font.width(label) - 6, leftY - 4, color, false);
            graphics.drawString(font, label, rightX + 6, rightY - 4, color, false);
        }

        // The horizon sits pitchDeg·3.4 px from centre, where the loop's formula would put a 0°
        // rung.
        int horizonLeftX = rotateX(-42, pitchDeg * 3.4f, cos, sin, centerX);
        int horizonLeftY = rotateY(-42, pitchDeg * 3.4f, cos, sin, centerY);
        int horizonRightX = rotateX(42, pitchDeg * 3.4f, cos, sin, centerX);
        int horizonRightY = rotateY(42, pitchDeg * 3.4f, cos, sin, centerY);
        drawLine(graphics, horizonLeftX, horizonLeftY, horizonRightX, horizonRightY, HUD);
    }

    private static void renderCraftReference(GuiGraphics graphics, int centerX, int centerY) {
        // Fixed aircraft reference mark: two wing bars with short legs
        // angled down toward the centre. Lets the pilot fly the pitch
        // ladder against a fixed cockpit datum.
        int wing = 20;
        // The bars start 10 px either side of centre, and the legs meet 2 px from centre and 6 px
        // below the bars, making a shallow W.
        int gap = 10;
        drawLine(graphics, centerX - gap - wing, centerY, centerX - gap, centerY, HUD);
        drawLine(graphics, centerX + gap, centerY, centerX + gap + wing, centerY, HUD);
        drawLine(graphics, centerX - gap, centerY, centerX - 2, centerY + 6, HUD);
        drawLine(graphics, centerX + gap, centerY, centerX + 2, centerY + 6, HUD);
    }

    /**
     * Without fresh telemetry, or with horizontal and vertical speed both under 0.05, a dim ring
     * is parked 22 px below centre. Otherwise the flight direction taken from the velocity is
     * compared with the view angles, and the marker moves 3 px per degree, clamped to ±28°
     * sideways and ±18° vertically. Example: velocity (0, 2, 10) gives flight heading 180° and
     * flight pitch atan2(2, 10) ≈ 11.3°; with view heading 180° and view pitch 0 the marker sits 34
     * px above centre.
     */
    private static void renderFlightPathMarker(GuiGraphics graphics, int centerX, int centerY, float headingDeg, float pitchDeg, boolean fresh, float velX, float velY, float velZ) {
        if (!fresh) {
            drawCircle(graphics, centerX, centerY + 22, 8, HUD_DIM);
            return;
        }

        double horizontal = Math.sqrt(velX * velX + velZ * velZ);
        if (horizontal < 0.05D && Math.abs(velY) < 0.05D) {
            drawCircle(graphics, centerX, centerY + 22, 8, HUD_DIM);
            return;
        }

        float flightHeading = (float) Math.toDegrees(Math.atan2(-velX, velZ)) + 180.0f;
        // The 0.001 floor keeps the second atan2 argument non-zero; purely vertical motion gives
        // about ±90°, which the clamp then limits.
        float flightPitch = (float) Math.toDegrees(Math.atan2(velY, Math.max(horizontal, 0.001D)));
        float deltaHeading = Mth.clamp(Mth.wrapDegrees(flightHeading - headingDeg), -28.0f, 28.0f);
        float deltaPitch = Mth.clamp(flightPitch - pitchDeg, -18.0f, 18.0f);

        int markerX = centerX + Math.round(deltaHeading * 3.0f);
        // Screen Y grows downward, so a positive pitch difference is subtracted.
        int markerY = centerY - Math.round(deltaPitch * 3.0f);
        drawCircle(graphics, markerX, markerY, 9, HUD);
        drawLine(graphics, markerX - 14, markerY, markerX - 5, markerY, HUD);
        drawLine(graphics, markerX + 5, markerY, markerX + 14, markerY, HUD);
        drawLine(graphics, markerX, markerY + 5, markerX, markerY + 14, HUD);
    }

    /**
     * Draw a small solid-outline chevron (pointing toward a target bearing) relative to the
     * screen centre. Used as a fallback when the target is off screen, so the pilot can
     * still see which way to turn.
     */
    private static void drawChevron(GuiGraphics graphics, int cx, int cy, float bearingRad, int color) {
        // Rotates the three points by bearingRad about (cx, cy) with screen Y pointing down, so
        // positive bearings turn clockwise. Example: at 90° the tip (0, -10) maps to (10, 0) and
        // points right.
        float cos = Mth.cos(bearingRad);
        float sin = Mth.sin(bearingRad);
        // chevron shape points up (−Y) before rotating
        float[][] pts = {{0f, -10f}, {-7f, 6f}, {7f, 6f}};
        int[] xs = new int[3];
        int[] ys = new int[3];
        for (int i = 0; i < 3; i++) {
            float px = pts[i][0];
            float py = pts[i][1];
            xs[i] = cx + Math.round(px * cos - py * sin);
            ys[i] = cy + Math.round(px * sin + py * cos);
        }
        drawLine(graphics, xs[0], ys[0], xs[1], ys[1], color);
        drawLine(graphics, xs[1], ys[1], xs[2], ys[2], color);
        drawLine(graphics, xs[2], ys[2], xs[0], ys[0], color);
    }

    /**
     * Four L-shaped corner brackets — the locked-on bracket used by modern HUDs.
     */
    private static void drawCornerBrackets(GuiGraphics graphics, int cx, int cy, int size, int color) {
        // Each corner gets two 4 px arms that meet at the corner; size is the full edge length, so
        // integer halving makes odd sizes one pixel smaller.
        int half = size / 2;
        int arm = 4; // corner arm length
        // top-left
        drawLine(graphics, cx - half, cy - half, cx - half + arm, cy - half, color);
        drawLine(graphics, cx - half, cy - half, cx - half, cy - half + arm, color);
        // top-right
        drawLine(graphics, cx + half - arm, cy - half, cx + half, cy - half, color);
        drawLine(graphics, cx + half, cy - half, cx + half, cy - half + arm, color);
        // bottom-left
        drawLine(graphics, cx - half, cy + half - arm, cx - half, cy + half, color);
        drawLine(graphics, cx - half, cy + half, cx - half + arm, cy + half, color);
        // bottom-right
        drawLine(graphics, cx + half - arm, cy + half, cx + half, cy + half, color);
        drawLine(graphics, cx + half, cy + half - arm, cx + half, cy + half, color);
    }

    /**
     * Draws nothing unless a target is present, not lost, and has a findable world position. Kind
     * 1 is treated as a ship found through SableBridge by UUID, using its world centre; any other
     * kind is an entity id looked up in the client level, using its bounding-box centre. On screen
     * the target gets brackets and a label; off screen it gets a chevron around the screen centre.
     */
    private static void renderBattleTarget(GuiGraphics graphics, Minecraft minecraft, int width, int height, @Nullable BattleReport report) {
        if (report == null || minecraft.level == null) {
            return;
        }
        BattleReport.TargetLine target = report.target();
        // A lostSince of 0 or more counts as lost, so the marker disappears as soon as the report
        // records a loss.
        if (!target.present() || target.lostSince() >= 0L) {
            return;
        }

        Vec3 targetWorld = null;
        int color = TARGET;

        if (target.kind() == 1) {
            try {
                // A malformed id string throws IllegalArgumentException, which is caught, and then
                // no marker is drawn.
                UUID shipUuid = UUID.fromString(target.shipId());
                Object subLevel = SableBridge.findSubLevelById(minecraft.level, shipUuid);
                org.joml.Vector3d shipPos = subLevel == null ? null : SableBridge.subLevelWorldCenter(subLevel);
                if (shipPos != null) {
                    targetWorld = new Vec3(shipPos.x, shipPos.y, shipPos.z);
                }
            } catch (IllegalArgumentException ignored) {
            }
        } else {
            net.minecraft.world.entity.Entity entity = minecraft.level.getEntity(target.entityId());
            if (entity != null) {
                targetWorld = entity.getBoundingBox().getCenter();
            }
        }

        if (targetWorld == null) {
            return;
        }

        // The projection accepts points up to 64 px past the screen edges,
        // so check the real bounds first and draw a directional chevron
        // inside the viewport when the target is off screen.
        ScreenPoint screenPoint = projectWorldPointToScreen(minecraft, width, height, targetWorld);
        // A null projection counts as off screen, which covers points behind or beside the camera
        // past the 85° limits.
        boolean onScreen = screenPoint != null
                && screenPoint.x() >= 0 && screenPoint.x() <= width
                && screenPoint.y() >= 0 && screenPoint.y() <= height;

        if (onScreen) {
            Camera camera = minecraft.gameRenderer.getMainCamera();
            double distance = camera.getPosition().distanceTo(targetWorld);
            // Corner brackets — classic "locked on" reticle.
            int bracket = (int) Mth.clamp(900.0D / Math.max(1.0D, distance), 14.0D, 48.0D);
            // Bracket size shrinks with distance as 900/distance, clamped to 14..48 px: 30 blocks
            // gives 30 px, 10 blocks would give 90 and is capped at 48, and 100 blocks gives 9 and
            // is raised to 14.
            drawCornerBrackets(graphics, screenPoint.x(), screenPoint.y(), bracket, color);
            // The label is centred under the bracket, 3 px below its bottom edge.
            String targetLabel = HelmetBattleStrip.targetLabel(target);
            graphics.drawString(minecraft.font, targetLabel,
                    screenPoint.x() - minecraft.font.width(targetLabel) / 2,
                    screenPoint.y() + bracket / 2 + 3, color, false);
            return;
        }

        // Off-screen: compute yaw-relative bearing so the chevron points
        // in the camera-local "which way to turn" direction.
        Camera camera = minecraft.gameRenderer.getMainCamera();
        Vec3 camPos = camera.getPosition();
        // Uses Minecraft's yaw convention, atan2(-dx, dz), the same as projectWorldPointToScreen,
        // so it can be compared directly with the camera's Y rotation.
        float yawToTarget = (float) Math.toDegrees(Math.atan2(-(targetWorld.x - camPos.x), targetWorld.z - camPos.z));
        float relativeBearing = Mth.wrapDegrees(yawToTarget - camera.getYRot());
        float bearingRad = (float) Math.toRadians(relativeBearing);
        // The chevron sits on a circle whose radius is a third of the shorter screen side; bearing
        // 0 puts it above centre and 180 below, because sin moves X and cos moves Y upward.
        int pivotRadiusFromCentre = Math.min(width, height) / 3;
        int ax = width / 2 + Math.round(Mth.sin(bearingRad) * pivotRadiusFromCentre);
        int ay = height / 2 - Math.round(Mth.cos(bearingRad) * pivotRadiusFromCentre);
        drawChevron(graphics, ax, ay, bearingRad, color);
    }

    /**
     * Turns the world point into a yaw and pitch seen from the camera and passes them to
     * projectAnglesToScreen. It returns null when the point coincides with the camera, because no
     * direction can be derived.
     */
    @Nullable
    private static ScreenPoint projectWorldPointToScreen(Minecraft minecraft, int width, int height, Vec3 worldPoint) {
        Camera camera = minecraft.gameRenderer.getMainCamera();
        if (camera == null) {
            return null;
        }

        Vec3 cameraPos = camera.getPosition();
        double dx = worldPoint.x - cameraPos.x;
        double dy = worldPoint.y - cameraPos.y;
        double dz = worldPoint.z - cameraPos.z;
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        if (horizontalDistance < 1.0E-6D && Math.abs(dy) < 1.0E-6D) {
            return null;
        }

        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        // The horizontal distance is floored at 1e-6, so a point straight above or below gives
        // about ±90°.
        float pitch = (float) Math.toDegrees(Math.atan2(dy, Math.max(1.0E-6D, horizontalDistance)));
        return projectAnglesToScreen(minecraft, width, height, yaw, pitch);
    }

    /**
     * Rectilinear projection: the angle differences from the camera become tangents, normalised by
     * half the vertical field of view and by that times the aspect ratio. Example at 427×240 and a
     * 70° FOV: a 10° yaw difference gives tan 10° / (tan 35° · 1.779) ≈ 0.142, so x = 213.5 +
     * 0.142·213.5 ≈ 244. Points more than 64 px past any edge return null.
     */
    @Nullable
    private static ScreenPoint projectAnglesToScreen(Minecraft minecraft, int width, int height, float yaw, float pitch) {
        Camera camera = minecraft.gameRenderer.getMainCamera();
        if (camera == null || width <= 0 || height <= 0) {
            return null;
        }

        float cameraYaw = camera.getYRot();
        float cameraPitch = -camera.getXRot();
        float yawDelta = Mth.wrapDegrees(yaw - cameraYaw);
        float pitchDelta = Mth.wrapDegrees(pitch - cameraPitch);
        // Differences of 85° or more are rejected before tan, which grows without bound near 90°
        // and flips sign beyond it, so points behind the camera never project.
        if (Math.abs(yawDelta) >= 85.0F || Math.abs(pitchDelta) >= 85.0F) {
            return null;
        }

        double verticalFov = Math.toRadians(currentVerticalFovDegrees(minecraft));
        double halfVerticalTan = Math.tan(verticalFov * 0.5D);
        if (halfVerticalTan <= 1.0E-6D) {
            return null;
        }
        double halfHorizontalTan = halfVerticalTan * ((double) width / (double) height);
        double xNorm = Math.tan(Math.toRadians(yawDelta)) / halfHorizontalTan;
        double yNorm = Math.tan(Math.toRadians(pitchDelta)) / halfVerticalTan;
        // Non-finite results are rejected before rounding to int.
        if (!Double.isFinite(xNorm) || !Double.isFinite(yNorm)) {
            return null;
        }

        int x = (int) Math.round(width * 0.5D + xNorm * width * 0.5D);
        int y = (int) Math.round(height * 0.5D - yNorm * height * 0.5D);
        if (x < -64 || x > width + 64 || y < -64 || y > height + 64) {
            return null;
        }
        return new ScreenPoint(x, y);
    }

    /**
     * Starts from 70° unless the FOV option yields a Number, multiplies by the player's FOV
     * modifier when it is finite and above 0.1, and clamps the result to 30..170°.
     */
    private static float currentVerticalFovDegrees(Minecraft minecraft) {
        float fov = 70.0F;
        if (minecraft.options.fov().get() instanceof Number number) {
            fov = number.floatValue();
        }
        if (minecraft.player != null) {
            float modifier = minecraft.player.getFieldOfViewModifier();
            if (Float.isFinite(modifier) && modifier > 0.1F) {
                fov *= modifier;
            }
        }
        return Mth.clamp(fov, 30.0F, 170.0F);
    }

    /**
     * Speed + climb readout pinned to the left edge of the HUD. Climb rate at
     * -8 m/s or below turns into a larger pulsing red readout, so a falling
     * pilot can't miss it.
     */
    private static void renderSpeedClimbChip(GuiGraphics graphics, Font font, int x, int y, double speed, double climb) {
        // A NaN from render means no fresh telemetry, and each such value becomes a "---" line in
        // the warning colour.
        boolean speedOk = !Double.isNaN(speed);
        boolean climbOk = !Double.isNaN(climb);
        String speedLine = speedOk ? String.format(Locale.ROOT, "SPD %.1f", speed) : "SPD ---";
        String climbLine = climbOk ? String.format(Locale.ROOT, "CLM %+.1f", climb) : "CLM ---";
        // The width follows the longer of the two lines plus 6 px and is measured at normal text
        // size.
        int chipWidth = Math.max(font.width(speedLine), font.width(climbLine)) + 6;
        drawChip(graphics, x - 3, y - 2, chipWidth, 26);
        graphics.drawString(font, speedLine, x, y, speedOk ? HUD_TEXT : WARN, true);
        // Fast descent warning. Slow animated pulse + larger
        // glyph so it can't be missed inside a chip already filled with HUD
        // colour. Climb colour stays OK at or above 0 m/s.
        if (climbOk && climb <= -8.0D) {
            drawUrgentText(graphics, font, climbLine, x, y + 12, 1.4F, TARGET, -1, true);
        } else {
            // Colour rule: no value is WARN, zero or rising is OK, falling but above -8 is WARN.
            // Example: -3.0 shows "CLM -3.0" in WARN, while -9.2 takes the larger pulsing TARGET
            // branch above.
            graphics.drawString(font, climbLine, x, y + 12,
                    !climbOk ? WARN : climb >= 0 ? OK : WARN, true);
        }
    }

    /**
     * Altitude (top row) + G-load (below, only when fresh) pinned to the
     * right edge of the HUD. G ≥ 5 flips big + red with pulse.
     */
    private static void renderAltGChip(GuiGraphics graphics, Font font, int x, int y, double altitude, float gLoad, boolean fresh) {
        // Text is right-aligned to x: the altitude line starts at x minus its width, and the G
        // line uses drawUrgentText's right alignment or the same subtraction.
        boolean altOk = !Double.isNaN(altitude);
        String altLine = altOk ? String.format(Locale.ROOT, "ALT %.1f", altitude) : "ALT ---";
        // G is omitted entirely when telemetry is stale — showing the
        // EWMA toward 1G after the link drops would actively lie.
        String gLine = fresh ? String.format(Locale.ROOT, "G %.1f", gLoad) : null;
        int chipWidth = font.width(altLine) + 6;
        // The box is one row (14 px) without G and two rows (26 px) with it.
        int boxH = gLine != null ? 26 : 14;
        // The left edge works out to x - width - 3, so the box reaches 3 px past each side of the
        // right-aligned altitude text.
        drawChip(graphics, x - chipWidth + 6 - 3, y - 2, chipWidth, boxH);
        // Right-align by adjusting x passed downstream (graphics.drawString positions left-aligned).
        graphics.drawString(font, altLine, x - font.width(altLine), y, altOk ? HUD_TEXT : WARN, true);
        if (gLine != null) {
            // Three tiers with escalating visual weight:
            //   ≥ 5 : big red + pulse
            //   ≥ 3 : larger warn colour, no pulse
            //   else: normal HUD text
            if (gLoad >= 5.0F) {
                drawUrgentText(graphics, font, gLine, x, y + 12, 1.6F, TARGET, 1, true);
            } else if (gLoad >= 3.0F) {
                drawUrgentText(graphics, font, gLine, x, y + 12, 1.3F, WARN, 1, false);
            } else {
                graphics.drawString(font, gLine, x - font.width(gLine), y + 12, HUD_TEXT, true);
            }
        }
    }

    /**
     * Draws text scaled around an anchor point. {@code align} > 0 right-aligns
     * the text to the anchor, 0 centres it and < 0 left-aligns it. When
     * {@code pulse} is true the colour's alpha oscillates so the readout
     * stands out from the surrounding HUD.
     */
    private static void drawUrgentText(GuiGraphics graphics, Font font, String text,
            float x, float y, float scale, int innerColor, int align, boolean pulse) {
        // Alpha is fully opaque unless pulsing, when it follows HudAnim's 500 ms cycle; only the
        // alpha byte of innerColor is replaced, and its RGB is kept.
        int alpha = 0xFF;
        if (pulse) {
            // 500 ms period.
            float p = com.alsator.client.hud.HudAnim.pulse(
                    System.currentTimeMillis(), 500L);
            alpha = 0xAA + Math.round(0x55 * p); // range 0xAA..0xFF
        }
        int color = (alpha << 24) | (innerColor & 0x00FFFFFF);
        graphics.pose().pushPose();
        // Translating before scaling makes the anchor the scale origin, so the text grows away
        // from (x, y) and the alignment offsets below are in unscaled text units.
        graphics.pose().translate(x, y, 0);
        graphics.pose().scale(scale, scale, 1f);
        int w = font.width(text);
        // Example: 40 px of text gives an offset of -40 when right-aligned and -20 when centred.
        int offsetX = align > 0 ? -w : align == 0 ? -w / 2 : 0;
        graphics.drawString(font, text, offsetX, 0, color, /*shadow*/ true);
        graphics.pose().popPose();
    }

    /**
     * Banner shown when telemetry is stale or absent. Sits above the
     * horizon centre so it's hard to miss. Uses TARGET red for the
     * "danger" reading.
     */
    private static void renderNoSignalBanner(GuiGraphics graphics, Font font, int centerX, int y, String label) {
        // 7 px of padding each side; the label is centred 3 px below the top of a 13 px panel.
        int w = font.width(label) + 14;
        int left = centerX - w / 2;
        // Background panel, then 1 px red edge box.
        graphics.fill(left, y, left + w, y + 13, 0xC0260000);
        drawFrame(graphics, left, y, w, 13, TARGET);
        graphics.drawCenteredString(font, label, centerX, y + 3, TARGET);
    }

    /**
     * The left half depends only on whether a telemetry packet is cached; the battle half and the
     * colour come from HelmetBattleStrip, and the colour is dim when there is no report.
     */
    private static void renderStatusLine(GuiGraphics graphics, Font font, int centerX, int y, @Nullable FccTelemetryPacket telemetry, @Nullable BattleReport report, long tick) {
        String fcc = telemetry == null ? "FCC STBY" : "FCC LINK";
        String battle = HelmetBattleStrip.statusLine(report, tick);
        String line = fcc + "   |   " + battle;
        int tone = report == null ? HUD_DIM : HelmetBattleStrip.statusColour(report, tick);
        graphics.drawString(font, line, centerX - font.width(line) / 2, y, tone, false);
    }

    /**
     * Prefers the signed thrust array and averages its absolute values times 100; otherwise it
     * averages commanded RPM, divides by 256 and takes that times 100. Both results are clamped to
     * 0..100. Examples: thrust [0.5, -0.3] gives 40 %, RPM [128, 256] gives 75 %, and two empty
     * arrays give 0.
     */
    private static float computeThrustPercent(@Nullable FccTelemetryPacket telemetry) {
        if (telemetry == null) {
            return 0.0f;
        }
        if (telemetry.thrustSigned().length > 0) {
            float sum = 0.0f;
            for (float value : telemetry.thrustSigned()) {
                sum += Math.abs(value);
            }
            return Mth.clamp(sum / telemetry.thrustSigned().length * 100.0f, 0.0f, 100.0f);
        }
        if (telemetry.commandedRpm().length > 0) {
            float sum = 0.0f;
            for (int value : telemetry.commandedRpm()) {
                sum += Math.abs(value);
            }
            return Mth.clamp((sum / telemetry.commandedRpm().length / 256.0f) * 100.0f, 0.0f, 100.0f);
        }
        return 0.0f;
    }

    /**
     * The share of bound rows that resolved, e.g. 3 of 4 gives 75 %; zero or fewer bound rows give
     * 0 instead of dividing by zero.
     */
    private static float computeAuthorityPercent(FccGuiSnapshot snapshot) {
        if (snapshot.boundRowCount() <= 0) {
            return 0.0f;
        }
        return Mth.clamp((snapshot.resolvedBindingCount() * 100.0f) / snapshot.boundRowCount(), 0.0f, 100.0f);
    }

    /**
     * The first entry whose lowercased label contains "levitation" or "lift" wins, scaled like
     * trim to -100..100; null with no snapshot or no match.
     */
    @Nullable
    private static Float extractLiftPercent(@Nullable FccGuiSnapshot snapshot) {
        if (snapshot == null) {
            return null;
        }
        for (FccGuiControlEntry entry : snapshot.controlEntries()) {
            String label = entry.label() == null ? "" : entry.label().toLowerCase(Locale.ROOT);
            if (label.contains("levitation") || label.contains("lift")) {
                return normalizeSigned(entry) * 100.0f;
            }
        }
        return null;
    }

    /**
     * Maps the control value onto -1..1 around its neutral value, scaling each side by its own
     * span so uneven ranges still reach ±1 at their ends. Example with neutral 0, min -2 and max
     * 1: a value of 0.5 gives 0.5, and -1 gives -0.5. Spans are floored at 0.0001 so neither side
     * divides by zero, and the results are clamped.
     */
    private static float normalizeSigned(FccGuiControlEntry entry) {
        double neutral = entry.neutralValue();
        double value = entry.value();
        if (value >= neutral) {
            double span = Math.max(0.0001D, entry.inputMax() - neutral);
            return (float) Mth.clamp((value - neutral) / span, 0.0D, 1.0D);
        }
        double span = Math.max(0.0001D, neutral - entry.inputMin());
        return (float) -Mth.clamp((neutral - value) / span, 0.0D, 1.0D);
    }

    /**
     * Turns the player's yaw into a heading: yaw 0 gives 180, yaw 90 gives -90 after wrapping and
     * yaw -90 gives 90. The result is in -180..180, and the tape wraps it again.
     */
    private static float fallbackHeading(Player player) {
        return Mth.wrapDegrees(player.getYRot() + 180.0f);
    }

    /**
     * Java's % keeps the sign of the dividend, so negative results are shifted up: -30 becomes 330
     * and 725 becomes 5.
     */
    private static float wrap360(float degrees) {
        float wrapped = degrees % 360.0f;
        return wrapped < 0.0f ? wrapped + 360.0f : wrapped;
    }

    /**
     * Cardinal points get letters; any other heading shows its tens as two digits, e.g. 30 gives
     * "03" and 300 gives "30".
     */
    private static String compassLabel(float headingDeg) {
        int heading = Math.round(wrap360(headingDeg)) % 360;
        return switch (heading) {
            case 0 -> "N";
            case 90 -> "E";
            case 180 -> "S";
            case 270 -> "W";
            default -> String.format(Locale.ROOT, "%02d", heading / 10);
        };
    }

    /**
     * %+.0f always prints a sign and no decimals, e.g. 40.4 becomes "+40%".
     */
    private static String formatSignedPercent(float value) {
        return String.format(Locale.ROOT, "%+.0f%%", value);
    }

    private static String formatOptionalPercent(@Nullable Float value) {
        return value == null ? "--" : formatSignedPercent(value);
    }

    /**
     * Null or blank text becomes "--"; otherwise the longest prefix that fits maxWidth pixels in
     * this font.
     */
    private static String trim(Font font, String text, int maxWidth) {
        if (text == null || text.isBlank()) {
            return "--";
        }
        return font.plainSubstrByWidth(text, maxWidth);
    }

    /**
     * A bracket-style frame: the sides run full height, but the top and bottom edges get only 18
     * px at each corner, leaving the middle open. Widths under 36 make the corner runs overlap.
     */
    private static void drawFrame(GuiGraphics graphics, int x, int y, int width, int height, int color) {
        drawLine(graphics, x, y, x + 18, y, color);
        drawLine(graphics, x, y, x, y + height, color);
        drawLine(graphics, x + width - 18, y, x + width, y, color);
        drawLine(graphics, x + width, y, x + width, y + height, color);
        drawLine(graphics, x, y + height, x + 18, y + height, color);
        drawLine(graphics, x + width - 18, y + height, x + width, y + height, color);
    }

    /**
     * Plots 30 single pixels, one every 12°, rather than a continuous outline.
     */
    private static void drawCircle(GuiGraphics graphics, int centerX, int centerY, int radius, int color) {
        for (int angle = 0; angle < 360; angle += 12) {
            int px = centerX + Math.round(Mth.cos((float) Math.toRadians(angle)) * radius);
            int py = centerY + Math.round(Mth.sin((float) Math.toRadians(angle)) * radius);
            graphics.fill(px, py, px + 1, py + 1, color);
        }
    }

    /**
     * Four lines joining the points radius pixels above, right of, below and left of the centre.
     */
    private static void drawDiamond(GuiGraphics graphics, int centerX, int centerY, int radius, int color) {
        drawLine(graphics, centerX, centerY - radius, centerX + radius, centerY, color);
        drawLine(graphics, centerX + radius, centerY, centerX, centerY + radius, color);
        drawLine(graphics, centerX, centerY + radius, centerX - radius, centerY, color);
        drawLine(graphics, centerX - radius, centerY, centerX, centerY - radius, color);
    }

    /**
     * A diamond with a half-size of at least 4, with four 4 px ticks that start one pixel outside
     * its points.
     */
    private static void drawAimMarker(GuiGraphics graphics, int centerX, int centerY, int size, int color) {
        int arm = Math.max(4, size);
        int gap = arm + 1;
        drawDiamond(graphics, centerX, centerY, arm, color);
        drawLine(graphics, centerX - gap - 4, centerY, centerX - gap, centerY, color);
        drawLine(graphics, centerX + gap, centerY, centerX + gap + 4, centerY, color);
        drawLine(graphics, centerX, centerY - gap - 4, centerX, centerY - gap, color);
        drawLine(graphics, centerX, centerY + gap, centerX, centerY + gap + 4, color);
    }

    /**
     * Square outline with corners at ±size/2; integer halving makes odd sizes one pixel smaller.
     */
    private static void drawSquare(GuiGraphics graphics, int centerX, int centerY, int size, int color) {
        int half = size / 2;
        drawLine(graphics, centerX - half, centerY - half, centerX + half, centerY - half, color);
        drawLine(graphics, centerX + half, centerY - half, centerX + half, centerY + half, color);
        drawLine(graphics, centerX + half, centerY + half, centerX - half, centerY + half, color);
        drawLine(graphics, centerX - half, centerY + half, centerX - half, centerY - half, color);
    }

    /**
     * 2D rotation of a local offset about the origin with screen Y down, so positive angles turn
     * clockwise. Example: a roll of 90° moves the local point (32, 0) to 32 px below the origin.
     */
    private static int rotateX(float localX, float localY, float cos, float sin, int originX) {
        return originX + Math.round(localX * cos - localY * sin);
    }

    /**
     * The Y half of the same rotation; callers pass the same cos and sin to both helpers.
     */
    private static int rotateY(float localX, float localY, float cos, float sin, int originY) {
        return originY + Math.round(localX * sin + localY * cos);
    }

    /**
     * Fills only the translucent chip background; callers draw their text over it afterwards.
     */
    private static void drawChip(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, CHIP_BG);
    }

    /**
     * EWMA-smooths raw G from per-sample Δv. Stale frames reset the
     * smoothed value to 1.0 G so the chip settles back to neutral after
     * the link drops.
     */
    private static float updateGLoad(boolean fresh, float velX, float velY, float velZ) {
        // The first call, and any call without fresh telemetry, only records the sample and
        // returns 1 G, so the first fresh frame after a gap has nothing to difference against.
        // Example of a later step: dt of 0.05 s with Y velocity rising by 0.5 gives ay = 10 + 9.81
        // = 19.81, a raw value of about 2.02 G and alpha 0.15, moving a 1.0 reading to about 1.15.
        long now = System.nanoTime();
        if (!fresh || gLoadPrevTimeNanos == 0L) {
            gLoadPrevTimeNanos = now;
            gLoadPrevVelX = velX;
            gLoadPrevVelY = velY;
            gLoadPrevVelZ = velZ;
            gLoadSmoothed = 1.0F;
            return gLoadSmoothed;
        }
        // Seconds elapsed since the stored sample.
        float dt = (now - gLoadPrevTimeNanos) / 1e9F;
        if (dt < 0.02F) {
            // Samples too close together — bail rather than divide by tiny.
            return gLoadSmoothed;
        }
        float ax = (velX - gLoadPrevVelX) / dt;
        float ay = (velY - gLoadPrevVelY) / dt + 9.81F; // add gravity so level flight reads 1 G
        float az = (velZ - gLoadPrevVelZ) / dt;
        float accelMag = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        // Capped at 9.9 G, so "G %.1f" always has one digit before the point.
        float raw = Mth.clamp(accelMag / 9.81F, 0.0F, 9.9F);
        // EWMA: blend more on long sample gaps, less on short ones.
        float alpha = Mth.clamp(dt * 3.0F, 0.05F, 1.0F);
        // Example: dt 0.1 s gives alpha 0.3, and dt of 0.5 s or more gives 1, jumping straight to
        // the raw value. When dt was under 0.02 the stored sample is not replaced, so the next
        // call differences against the older sample.
        gLoadSmoothed = gLoadSmoothed + (raw - gLoadSmoothed) * alpha;
        gLoadPrevTimeNanos = now;
        gLoadPrevVelX = velX;
        gLoadPrevVelY = velY;
        gLoadPrevVelZ = velZ;
        return gLoadSmoothed;
    }

    /**
     * Nothing is drawn at strength 0 or when the texture cannot be built for a zero-sized screen.
     */
    private static void renderCanopyVignette(GuiGraphics graphics, int width, int height, int strength) {
        int clampedStrength = Math.max(0, Math.min(100, strength));
        if (clampedStrength == 0) return;
        ResourceLocation texture = vignetteTexture(width, height, clampedStrength);
        if (texture == null) return;
        // Single blit covers the whole screen. Alpha is baked into the texture.
        graphics.blit(texture, 0, 0, 0f, 0f, width, height, width, height);
    }

    // ─── Vignette texture cache ──────────────────────────────────────
    //
    // Dynamically-generated vignette texture: a screen-filling RGBA image with a
    // transparent centre that ramps to an opaque-ish dark band at the edges, plus a darker
    // band at the top. Drawn as ONE textured quad and regenerated only when the
    // canopy strength or window size changes.

    private static int cachedVignetteWidth = -1;
    /**
     * Cache key for the vignette texture; -1 means nothing has been built yet.
     */
    private static int cachedVignetteHeight = -1;
    private static int cachedVignetteStrength = -1;
    @Nullable private static net.minecraft.client.renderer.texture.DynamicTexture cachedVignetteTexture = null;
    @Nullable private static ResourceLocation cachedVignetteTextureId = null;

    /**
     * Returns the cached id when size and strength match. Otherwise it releases and closes the old
     * texture, bakes a new RGBA image and registers it under one fixed id. Every change of
     * strength or window size rebakes the whole screen-sized image once, so the cost is paid per
     * change, not per frame.
     */
    @Nullable
    private static ResourceLocation vignetteTexture(int width, int height, int strength) {
        if (width <= 0 || height <= 0) return null;
        if (cachedVignetteTextureId != null
                && cachedVignetteWidth == width
                && cachedVignetteHeight == height
                && cachedVignetteStrength == strength) {
            return cachedVignetteTextureId;
        }
        if (cachedVignetteTexture != null) {
            try {
                // Release errors are swallowed so that the close and the rebuild below still run.
                Minecraft.getInstance().getTextureManager().release(cachedVignetteTextureId);
            } catch (Throwable ignored) {
            }
            cachedVignetteTexture.close();
            cachedVignetteTexture = null;
            cachedVignetteTextureId = null;
        }
        com.mojang.blaze3d.platform.NativeImage image =
                new com.mojang.blaze3d.platform.NativeImage(
                        com.mojang.blaze3d.platform.NativeImage.Format.RGBA, width, height, true);
        bakeVignettePixels(image, width, height, strength);
        net.minecraft.client.renderer.texture.DynamicTexture texture =
                new net.minecraft.client.renderer.texture.DynamicTexture(image);
        // No blur and no mipmaps, so the texture is sampled 1:1 without smoothing.
        texture.setFilter(false, false);
        // Registering again under the same id replaces the previous registration.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                "create_stats", "vignette_dynamic");
        Minecraft.getInstance().getTextureManager().register(id, texture);
        cachedVignetteTexture = texture;
        cachedVignetteTextureId = id;
        cachedVignetteWidth = width;
        cachedVignetteHeight = height;
        cachedVignetteStrength = strength;
        return id;
    }

    /**
     * Higher strength shrinks the clear ellipse and raises the alpha of the edge and of the top
     * band. Example at 400×200 and 50 %: the ellipse sizes are 310 and 147 px, the ramp is 20 px,
     * edge alpha is 120, and top-band alpha is 48 over the top 8 rows.
     */
    private static void bakeVignettePixels(com.mojang.blaze3d.platform.NativeImage image,
                                            int width, int height, int strengthPercent) {
        float t = strengthPercent / 100f;
        float cx = width / 2f;
        float cy = height / 2f;
        float ellipseW = width * (0.95f - 0.35f * t);
        float ellipseH = height * (0.92f - 0.37f * t);
        float rampPx = Math.max(8f, Math.min(width, height) * 0.10f);
        int edgeAlpha = Math.round(240f * t);
        int topTintAlpha = Math.round(0x60 * t);
        // Alpha is zero inside the ellipse and ramps up over rampPx pixels outside it.
        for (int y = 0; y < height; y++) {
            // dy and dx are divided by the ellipse half-sizes, so d = 1 lies on the ellipse edge.
            float dy = (y - cy) / (ellipseH * 0.5f);
            for (int x = 0; x < width; x++) {
                float dx = (x - cx) / (ellipseW * 0.5f);
                float d = (float) Math.sqrt(dx * dx + dy * dy);
                int a;
                if (d <= 1f) {
                    a = 0;
                } else {
                    // The overshoot d - 1 is turned into pixels using the smaller ellipse half-size,
                    // so alpha reaches the full edgeAlpha rampPx pixels past the edge along that
                    // axis.
                    float rampT = Math.min(1f, (d - 1f) * Math.min(ellipseW, ellipseH) * 0.5f / rampPx);
                    a = Math.round(edgeAlpha * rampT);
                }
                // At strength 0 the bound is 0, so no row enters the band and the division below
                // is never reached.
                if (y < height * 0.08f * t) {
                    // Linear fall-off of the top-tint band to avoid a hard horizon.
                    float topFalloff = 1f - (y / (height * 0.08f * t));
                    a = Math.min(255, a + Math.round(topTintAlpha * topFalloff));
                }
                // Only alpha is set and the colour bits stay zero, so the texture darkens the
                // scene with black.
                image.setPixelRGBA(x, y, (a << 24));
            }
        }
    }

    /**
     * A linear bank scale of ±45° over ±60 px, with 7 ticks every 15°. Roll beyond ±45° pins the
     * pointer at the end, but the label shows the true value. Example: roll 30 puts the pointer 40
     * px right in WARN; roll 60 pins it at 60 px and switches the label to the pulsing TARGET
     * banner.
     */
    private static void renderBankPointer(GuiGraphics graphics, Font font, int centerX, int y, float rollDeg) {
        int halfWidth = 60;
        drawLine(graphics, centerX - halfWidth, y, centerX + halfWidth, y, HUD_DIM);
        for (int i = -45; i <= 45; i += 15) {
            int tickX = centerX + Math.round((i / 45.0f) * halfWidth);
            drawLine(graphics, tickX, y, tickX, y + (i == 0 ? 6 : 3), HUD_DIM);
        }
        int pointerX = centerX + Math.round((Mth.clamp(rollDeg, -45.0f, 45.0f) / 45.0f) * halfWidth);
        boolean extreme = Math.abs(rollDeg) >= 45.0f;
        int pointerColor = extreme ? TARGET : Math.abs(rollDeg) >= 30.0f ? WARN : HUD;
        drawLine(graphics, pointerX - 4, y - 6, pointerX + 4, y - 6, pointerColor);
        drawLine(graphics, pointerX - 4, y - 6, pointerX, y - 1, pointerColor);
        drawLine(graphics, pointerX + 4, y - 6, pointerX, y - 1, pointerColor);
        String bankLabel = String.format(Locale.ROOT, "BNK %+.0f°", rollDeg);
        int labelWidth = font.width(bankLabel);
        drawChip(graphics, centerX - labelWidth / 2 - 3, y - 18, labelWidth + 6, 11);
        if (extreme) {
            // Extreme bank turns the readout into a louder animated banner
            // so the pilot can't miss it before correcting.
            drawUrgentText(graphics, font, bankLabel, centerX, y - 20, 1.5F, TARGET, 0, true);
        } else {
            graphics.drawString(font, bankLabel, centerX - labelWidth / 2, y - 17, HUD_TEXT, true);
        }
    }

    /**
     * Vertical and horizontal lines are one fill each, including both endpoints. Other lines use
     * Bresenham's integer stepping with one 1 px fill per pixel, so a long diagonal costs one fill
     * call per pixel. Each step moves toward (x2, y2), so the loop reaches the end point.
     */
    private static void drawLine(GuiGraphics graphics, int x1, int y1, int x2, int y2, int color) {
        if (x1 == x2) {
            graphics.fill(x1, Math.min(y1, y2), x1 + 1, Math.max(y1, y2) + 1, color);
            return;
        }
        if (y1 == y2) {
            graphics.fill(Math.min(x1, x2), y1, Math.max(x1, x2) + 1, y1 + 1, color);
            return;
        }
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        int sx = x1 < x2 ? 1 : -1;
        int sy = y1 < y2 ? 1 : -1;
        // err tracks how far the plotted pixel is from the ideal line; doubling it lets both axes
        // be tested with integers only.
        int err = dx - dy;
        int x = x1;
        int y = y1;
        while (true) {
            graphics.fill(x, y, x + 1, y + 1, color);
            if (x == x2 && y == y2) {
                break;
            }
            int err2 = err * 2;
            if (err2 > -dy) {
                err -= dy;
                x += sx;
            }
            if (err2 < dx) {
                err += dx;
                y += sy;
            }
        }
    }

    /**
     * The result of one resolveContext call. It is rebuilt on every tick, render and isActive call
     * and never stored, so link changes take effect on the next call.
     */
    private record HelmetContext(
            Player player,
            PilotHelmetData.Mode mode,
            @Nullable BlockPos fccPos,
            @Nullable BattleScreenDisplayBE battleDisplay,
            @Nullable BattleReport battleReport,
            @Nullable BlockPos statsDisplayPos,
            int vignetteStrength,
            float hudScaleFactor
    ) {
    }

    /**
     * A projected position in GUI-scaled pixels that can lie up to 64 px outside the screen.
     */
    private record ScreenPoint(int x, int y) {
    }

    // ─── Night vision HUD overlay ────────────────────────────────────
    //
    // Rendered every frame while the helmet is worn and night vision is
    // toggled ON (and no screen is open). All draws are translucent
    // overlays over the existing scene so the world stays visible.

    /** "NV" + mode abbreviation badge so the pilot can read it at a glance. */
    private static void renderNightVisionLogo(GuiGraphics graphics, Font font,
                                              PilotHelmetData.NightVisionMode mode) {
        // A fixed 56×26 badge at (12, 12) in the top-left corner.
        int x = 12;
        int y = 12;
        int w = 56;
        int h = 26;
        // Pulse the border so it stands out from any background while
        // still being quiet enough to not distract pilots in combat.
        float t = (System.currentTimeMillis() % 100_000L) / 1000f;
        // t is seconds within a 100 s window; sin(t·3) repeats about every 2.1 s, so pulse swings
        // between 0.1 and 1.0 and the border alpha between 16 and 160.
        float pulse = 0.55f + 0.45f * (float) Math.sin(t * 3f);
        int bgAlpha = (int) (160f * pulse);
        // The background alpha is a third of the border alpha but never below 0x28, so the panel
        // stays visible at the low point of the pulse.
        int bg = (Math.max(0x28, bgAlpha / 3) << 24) | 0x041808;
        int borderColour = (bgAlpha << 24) | 0x00C8FFC8;
        // Translucent dark panel
        graphics.fill(x, y, x + w, y + h, bg);
        // 1px NV-green border
        graphics.fill(x, y, x + w, y + 1, borderColour);
        graphics.fill(x, y + h - 1, x + w, y + h, borderColour);
        graphics.fill(x, y, x + 1, y + h, borderColour);
        graphics.fill(x + w - 1, y, x + w, y + h, borderColour);

        // Abbreviated label: "NV" + "TAC" / "CLR"
        String top = "NV";
        // Any mode other than TACTICAL is labelled "CLR".
        String bottom = mode == PilotHelmetData.NightVisionMode.TACTICAL ? "TAC" : "CLR";
        int topColour = (Math.min(255, (int) (35 + 220f * pulse)) << 24) | 0x00B6FFB6;
        int botColour = (Math.min(255, (int) (30 + 160f * pulse)) << 24) | 0x0078E078;
        graphics.drawString(font, top, x + 6, y + 5, topColour, false);
        graphics.drawString(font, bottom, x + 6 + font.width(top) + 4, y + 7, botColour, false);
        // Tiny status dot at the right edge
        int dotX = x + w - 8;
        int dotY = y + h / 2;
        int dotColour = ((int) (255f * pulse) << 24) | 0x0042E84A;
        graphics.fill(dotX, dotY - 2, dotX + 4, dotY + 2, dotColour);
    }

    /** Green static texture + faux-noise grain. Kept low alpha so the scene stays readable. */
    private static void renderTacticalNvgOverlay(GuiGraphics graphics, int width, int height) {
        // Cached static texture (scanlines + edge darkening) first, then
        // a fresh scatter of random grain pixels on top.
        ResourceLocation staticTex = nvgStaticTexture(width, height);
        // The static layer goes down first, and the grain is drawn over it.
        if (staticTex != null) {
            graphics.blit(staticTex, 0, 0, 0f, 0f, width, height, width, height);
        }
        long t = System.nanoTime();
        long seed = t >>> 18; // reseeds roughly every 0.26 ms
        // One grain pixel per 600 screen pixels, capped at 600; for example 427×240 gives 170.
        int grainLimit = Math.min(600, (width * height) / 600);
        for (int i = 0; i < grainLimit; i++) {
            // Linear congruential generator for grain positions.
            seed = seed * 6364136223846793005L + 1442695040888963407L;
            // The unsigned shift leaves a non-negative value, so % width stays on screen; two
            // generator steps give x and then y.
            int gx = (int) (((seed >>> 33) % width));
            seed = seed * 6364136223846793005L + 1442695040888963407L;
            int gy = (int) (((seed >>> 33) % height));
            // About one pixel in 32, those whose low five bits are zero, uses the brighter colour.
            int bright = ((seed & 0x1F) == 0) ? 0x9098FFA0 : 0x4060D070;
            graphics.fill(gx, gy, gx + 1, gy + 1, bright);
        }
    }

    // ─── NVG static-texture cache ────────────────────────────────────
    //
    // The tactical static layer is baked once per screen resolution into
    // a DynamicTexture and drawn as a single fullscreen quad every frame.
    private static int cachedNvgWidth = -1;
    /**
     * The same cache scheme as the vignette, keyed only on screen size because the static layer
     * has no strength setting.
     */
    private static int cachedNvgHeight = -1;
    @Nullable private static net.minecraft.client.renderer.texture.DynamicTexture cachedNvgTexture = null;
    @Nullable private static ResourceLocation cachedNvgTextureId = null;

    /**
     * Rebuilt only when the screen size changes; the previous texture is released and closed
     * first, and the new one reuses a fixed id.
     */
    @Nullable
    private static ResourceLocation nvgStaticTexture(int width, int height) {
        if (width <= 0 || height <= 0) return null;
        if (cachedNvgTextureId != null && cachedNvgWidth == width && cachedNvgHeight == height) {
            return cachedNvgTextureId;
        }
        if (cachedNvgTexture != null) {
            try {
                Minecraft.getInstance().getTextureManager().release(cachedNvgTextureId);
            } catch (Throwable ignored) {
            }
            cachedNvgTexture.close();
            cachedNvgTexture = null;
            cachedNvgTextureId = null;
        }
        com.mojang.blaze3d.platform.NativeImage image =
                new com.mojang.blaze3d.platform.NativeImage(
                        com.mojang.blaze3d.platform.NativeImage.Format.RGBA, width, height, true);
        // Bake: dark green base, darkened scanlines and square bands that
        // darken progressively toward the screen edges.
        bakeNvgStaticPixels(image, width, height);
        net.minecraft.client.renderer.texture.DynamicTexture texture =
                new net.minecraft.client.renderer.texture.DynamicTexture(image);
        texture.setFilter(false, false);
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                "create_stats", "nvg_static_dynamic");
        Minecraft.getInstance().getTextureManager().register(id, texture);
        cachedNvgTexture = texture;
        cachedNvgTextureId = id;
        cachedNvgWidth = width;
        cachedNvgHeight = height;
        return id;
    }

    /**
     * Each pixel starts from a fixed translucent green, and each black layer is composited over
     * it: new alpha = layer + old·(1 - layer), and each colour is scaled by old alpha times (1 -
     * layer) and divided by the new alpha. Even rows get one extra dark layer, then one more layer
     * is added for each square band the pixel lies outside.
     */
    private static void bakeNvgStaticPixels(com.mojang.blaze3d.platform.NativeImage image,
                                             int width, int height) {
        int cx = width / 2;
        int cy = height / 2;
        int outerR = Math.max(cx, cy);
        // Four centred square bands of growing half-size; every band a
        // pixel lies outside of layers another translucent black over it.
        int[] ringInner = new int[4];
        // Example at 400×200: outerR is 200, so the band half-sizes are 100, 125, 150 and 175 and
        // the layer alphas are 24, 46, 68 and 90; a pixel in the far corner lies outside all four.
        int[] ringBloom = new int[4];
        for (int i = 0; i < 4; i++) {
            ringInner[i] = outerR - (4 - i) * outerR / 8;
            ringBloom[i] = 24 + i * 22; // 24..90 alpha
        }
        for (int y = 0; y < height; y++) {
            // Even rows get the extra dark scanline layer.
            boolean scanline = (y % 2 == 0);
            for (int x = 0; x < width; x++) {
                // Base colour and alpha as 0..1 fractions.
                float aAccum = 0.09411765F;
                float rAccum = 0.0627451F;
                float gAccum = 0.21960784F;
                float bAccum = 0.03137255F;
                if (scanline) {
                    // Composite a translucent black layer over the base.
                    float dim = 0.13333334F;
                    float outA = dim + aAccum * (1.0F - dim);
                    rAccum = rAccum * aAccum * (1.0F - dim) / outA;
                    gAccum = gAccum * aAccum * (1.0F - dim) / outA;
                    bAccum = bAccum * aAccum * (1.0F - dim) / outA;
                    aAccum = outA;
                }
                for (int i = 0; i < 4; i++) {
                    int r = ringInner[i];
                    // The bands are squares in pixels, not circles, with half-size r on both axes.
                    boolean inside = (x >= cx - r && x < cx + r && y >= cy - r && y < cy + r);
                    if (!inside) {
                        float add = ringBloom[i] / 255.0F;
                        float outA = add + aAccum * (1.0F - add);
                        rAccum = rAccum * aAccum * (1.0F - add) / outA;
                        gAccum = gAccum * aAccum * (1.0F - add) / outA;
                        bAccum = bAccum * aAccum * (1.0F - add) / outA;
                        aAccum = outA;
                    }
                }
                // Each channel is clamped to 255 after rounding.
                int alpha = Math.min(255, Math.round(aAccum * 255.0F));
                int red = Math.min(255, Math.round(rAccum * 255.0F));
                int green = Math.min(255, Math.round(gAccum * 255.0F));
                int blue = Math.min(255, Math.round(bAccum * 255.0F));
                // NativeImage packs as ABGR uint32 (alpha in top byte)
                int abgr = (alpha << 24) | (blue << 16) | (green << 8) | red;
                image.setPixelRGBA(x, y, abgr);
            }
        }
    }

    /**
     * Needs only a player wearing a PilotHelmetItem with night vision switched on; the visor and
     * the links play no part. TACTICAL adds the static and grain layers, and every mode draws the
     * logo.
     */
    private static void renderNightVisionOverlayIfActive(GuiGraphics graphics, Minecraft minecraft) {
        if (minecraft == null || minecraft.player == null) {
            return;
        }
        ItemStack helmet = minecraft.player.getItemBySlot(EquipmentSlot.HEAD);
        if (!(helmet.getItem() instanceof PilotHelmetItem)) {
            return;
        }
        PilotHelmetData data = PilotHelmetItem.getData(helmet);
        if (!data.isNightVisionEnabled()) {
            return;
        }
        int width = minecraft.getWindow().getGuiScaledWidth();
        int height = minecraft.getWindow().getGuiScaledHeight();
        if (data.getNightVisionMode() == PilotHelmetData.NightVisionMode.TACTICAL) {
            renderTacticalNvgOverlay(graphics, width, height);
        }
        renderNightVisionLogo(graphics, minecraft.font, data.getNightVisionMode());
    }
}
