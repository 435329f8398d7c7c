/*
 * Draws the animated and lit parts of an annunciator block from its block entity's state on every
 * frame. render reads the device state, severity, toggle mode and power once, and derives a lamp
 * brightness and a hue from them. It then sets up a pose turned to the block's facing and scaled
 * to sixteenth-block units, and passes those values to the plinth drawing and to one of two head
 * drawings, chosen by variant. All geometry goes out as coloured quads through the box, quad and
 * glowPanel helpers, and tint turns a colour and a strength into an opaque packed colour. Every
 * timed effect is driven by game time plus partial ticks through ticksSince.
 */
package com.alsator.renderer;

import com.alsator.alarm.annunciator.AlarmSeverity;
import com.alsator.alarm.annunciator.AnnunciatorState;
import com.alsator.alarm.annunciator.AnnunciatorVariant;
import com.alsator.alarm.annunciator.LampPattern;
import com.alsator.alarm.annunciator.RuleStatus;
import com.alsator.alarm.annunciator.ToggleMode;
import com.alsator.alarm.annunciator.WatchRule;
import com.alsator.block.AnnunciatorBlock;
import com.alsator.blockentity.AnnunciatorBE;
import com.alsator.client.AnimationClock;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Draws the moving and lit parts of {@link AnnunciatorBlock}.
 *
 * <p>Every panel below is a lit quad whose colour and brightness are read from {@link AnnunciatorBE}.
 *
 * <p>The <b>Klaxon</b> shows a four sided lens swept by the {@link AnimationClock} phase while in alarm
 * or test, a striker rod, a dial needle and a flap drum with the culprit's name. The <b>Sentry</b> shows
 * culprit above value, a severity bar, rule tiles and the fault state. Both put the silence lever,
 * the acknowledge paddle and the readiness LED on their plinth.
 */
@OnlyIn(Dist.CLIENT)
public class AnnunciatorRenderer implements BlockEntityRenderer<AnnunciatorBE> {

    /**
     * Texture shared by the lens faces and every glowing pane, all drawn with the translucent
     * emissive render type.
     */
    private static final ResourceLocation LENS =
            ResourceLocation.fromNamespaceAndPath("create_stats", "textures/block/beacon_lens.png");
    /**
     * Texture for the lever, striker, needle, pivot cap and speaker cone, each tinted per box
     * through the vertex colour.
     */
    private static final ResourceLocation METAL =
            ResourceLocation.fromNamespaceAndPath("create_stats", "textures/block/beacon_rod.png");
    private static final ResourceLocation PADDLE =
            ResourceLocation.fromNamespaceAndPath("create_stats", "textures/block/annunciator_ack.png");

    /** Model units to world units. */
    private static final float PX = 1f / 16f;
    /** Lens panels sit a hair outside the housing wall. */
    private static final float LIFT = 0.06f;
    /** An unlit screen is not black. A dark window reads as a hole in the wall. */
    private static final int UNLIT_GLASS = 0xFF23272D;

    /**
     * Taken from the renderer context at construction and used for the drum text and the screen
     * text.
     */
    private final Font font;

    public AnnunciatorRenderer(BlockEntityRendererProvider.Context ctx) {
        this.font = ctx.getFont();
    }

    /**
     * Drawn up to 96 blocks away.
     */
    @Override
    public int getViewDistance() {
        return 96;
    }

    /**
     * Returning true keeps the renderer from being skipped when the block's own bounds leave the
     * view frustum.
     */
    @Override
    public boolean shouldRenderOffScreen(AnnunciatorBE be) {
        return true;
    }

    @Override
    public void render(AnnunciatorBE be, float partialTicks, PoseStack poseStack, MultiBufferSource bufferSource,
            int combinedLight, int combinedOverlay) {
        // Skips block states that lack FACING, so the getValue on the next line cannot fail.
        if (!be.getBlockState().hasProperty(AnnunciatorBlock.FACING)) return;
        final Direction facing = be.getBlockState().getValue(AnnunciatorBlock.FACING);
        // Game time is zero before the block entity has a level, so every timed effect then sees
        // tick zero.
        final long now = be.getLevel() == null ? 0L : be.getLevel().getGameTime();
        final AnnunciatorState state = be.getDeviceState();
        final AlarmSeverity severity = be.getSeverity();
        final ToggleMode toggle = be.getToggle();
        final boolean powered = be.feConsumer().isPowered();
        // The testing flag decides three things below: a steady lamp pattern, the warning hue, and
        // the sweep and screen words in the heads.
        final boolean testing = toggle.isTest();

        // In test the lamp burns steady, whatever the state.
        final LampPattern pattern = testing ? LampPattern.STEADY : state.lamp();

        // Brightness is zero without power, and says so.
        final float brightness = powered ? pattern.intensity(now, partialTicks) : 0f;

        // Test shows the warning colour; a normal device shows the notice colour.
        final int hue = testing ? AlarmSeverity.WARNING.colour()
                : severity == AlarmSeverity.NORMAL ? AlarmSeverity.NOTICE.colour() : severity.colour();

        // Rotates about the block centre: move to the middle of the block, turn by the negated
        // facing angle, and move back. Scaling by PX then makes every later coordinate a model
        // pixel from 0 to 16. For example, EAST gives a turn of -90 degrees about Y.
        poseStack.pushPose();
        poseStack.translate(0.5, 0.0, 0.5);
        poseStack.mulPose(Axis.YP.rotationDegrees(-facingDegrees(facing)));
        poseStack.translate(-0.5, 0.0, -0.5);
        poseStack.scale(PX, PX, PX);

        // ---- plinth: controls and paddle, common to both variants -----------------------------

        drawPlinth(be, poseStack, bufferSource, combinedLight, now, partialTicks, powered, toggle, hue, brightness);

        // ---- head: the variant's own face and animation ---------------------------------------

        if (be.variant() == AnnunciatorVariant.KLAXON) {
            // Any variant other than KLAXON gets the Sentry head.
            drawKlaxonHead(be, poseStack, bufferSource, combinedLight, now, partialTicks, powered, hue, brightness, testing);
        } else {
            drawSentryHead(be, poseStack, bufferSource, combinedLight, now, partialTicks, powered, hue, brightness, testing);
        }

        // Matches the push at the start of render; every inner push in the draw methods has its
        // own pop, so the stack is balanced here.
        poseStack.popPose();
    }

    // ===================================================================================================
    //  Plinth: silence lever + acknowledge paddle
    // ===================================================================================================

    private void drawPlinth(AnnunciatorBE be, PoseStack poseStack, MultiBufferSource bufferSource, int light,
            long now, float partialTicks, boolean powered, ToggleMode toggle, int hue, float brightness) {

        // Paddle. Pushed in by an acknowledge, springs back over six ticks.
        final float[] paddle = AnnunciatorGeometry.ACK_HEAD;
        // This is -1 when there is no recent acknowledge, and that makes push zero.
        final float sinceAck = ticksSince(be.getLastAckTick(), now, partialTicks);
        // Example: 3 ticks after an acknowledge, push is 0.55 * (1 - 3/6) = 0.275 model pixels;
        // from 6 ticks on it is 0.
        final float push = sinceAck >= 0f && sinceAck < 6f ? 0.55f * (1f - sinceAck / 6f) : 0f;
        final VertexConsumer ack = bufferSource.getBuffer(RenderType.entityCutoutNoCull(PADDLE));
        // A colour of -1 has all bits set, an opaque white vertex colour that leaves the paddle
        // texture as it is. Only the z extent moves with push.
        box(ack, poseStack, -1, light, paddle[0], paddle[1], 1.8000001f + push, paddle[2], paddle[3], 2.65f + push);

        // Silence lever, angled by the toggle mode.
        final VertexConsumer metal = bufferSource.getBuffer(RenderType.entityCutoutNoCull(METAL));
        // The lever gets its own pose so its rotation about the pivot at 11.7, 5.6, 2.45 stays
        // local; the pop restores the plinth frame.
        poseStack.pushPose();
        poseStack.translate(11.7f, 5.6f, 2.45f);
        // The tilt comes from the toggle mode alone and does not depend on power.
        poseStack.mulPose(Axis.ZP.rotationDegrees(toggle.leverDegrees()));
        box(metal, poseStack, 0xFFC9D0D8, light, -0.35f, -0.2f, -0.9f, 0.35f, 2.1f, -0.1f);
        poseStack.popPose();

        // Readiness LED: steady green when powered, blinking red when not.
        final int readyColour = powered ? 0xFF39C46B : 0xFFB03A2E;
        // Unpowered blink: a 20-tick period, at full strength for the first 10 ticks and at 0.15
        // for the rest.
        final float readyPulse = powered ? 1f : (Math.floorMod(now, 20L) < 10 ? 1f : 0.15f);
        final float[] led = AnnunciatorGeometry.LED;
        // Drawn whether or not the device is powered, so the LED is the one plinth light that
        // shows a power loss.
        glowPanel(poseStack, bufferSource, led[0], led[1], led[2], led[3], 2.74f, readyColour, readyPulse, light);
    }

    // ===================================================================================================
    //  Klaxon: lens + striker + dial + flap drum
    // ===================================================================================================

    private void drawKlaxonHead(AnnunciatorBE be, PoseStack poseStack, MultiBufferSource bufferSource, int light,
            long now, float partialTicks, boolean powered, int hue, float brightness, boolean testing) {

        final float[] lens = AnnunciatorGeometry.KLAXON_LENS;
        // The lens sweeps in ALARM or in test; in every other state all four faces get the same
        // level.
        final boolean sweep = be.getDeviceState() == AnnunciatorState.ALARM || testing;
        // AnimationClock time times 0.11, wrapped to one full turn of 2 pi.
        final double phase = sweep ? (AnimationClock.time(now, partialTicks) * 0.11) % (Math.PI * 2) : 0.0;

        // Four faces around the head. While sweeping, each face peaks as the rotating phase passes it.
        final VertexConsumer glass = Buffers.live(bufferSource, RenderType.entityTranslucentEmissive(LENS));
        // Face k peaks when the phase is k quarter turns. The cosine is clipped at zero and cubed
        // to narrow the lit arc. Example: at phase 0, face 0 gets 1, faces 1 and 3 get 0, and face
        // 2 gets cos(pi) = -1, which is clipped to 0.
        for (int face = 0; face < 4; face++) {
            final float facing = sweep
                    ? (float) Math.pow(Math.max(0.0, Math.cos(face * Math.PI * 0.5 - phase)), 3.0)
                    : brightness * 0.55f;
            // While powered, a face never drops below a quarter of the lamp brightness, so the
            // dark side of the sweep still shows the pattern. Unpowered faces are tinted by 0,
            // which is opaque black.
            final int colour = tint(hue, powered ? Math.max(facing, brightness * 0.25f) : 0f);
            lensFace(glass, poseStack, face, lens[0], lens[1], colour, light);
        }

        // Striker: wind up, hold, snap, over ten ticks after each strike.
        final float sinceStrike = ticksSince(be.getLastStrikeTick(), now, partialTicks);
        // The -1 that ticksSince returns for no recent strike falls in strikerAngle's rest case.
        final float angle = strikerAngle(sinceStrike);
        final VertexConsumer metal = bufferSource.getBuffer(RenderType.entityCutoutNoCull(METAL));
        poseStack.pushPose();
        // Hinge position; the rod and its head are both drawn relative to this point.
        poseStack.translate(14.2f, 25.9f, 1.8f);
        poseStack.mulPose(Axis.ZP.rotationDegrees(angle));
        box(metal, poseStack, 0xFFA9B0B8, light, -0.30f, 0.0f, -0.35f, 0.30f, 2.10f, 0.35f);
        // The head box starts at the top of the rod and overlaps it very slightly, so no seam
        // shows.
        box(metal, poseStack, 0xFFD8DEE5, light, -0.62f, 1.9999999f, -0.62f, 0.62f, 3.1999998f, 0.62f);
        poseStack.popPose();

        // Dial: the device's dial fraction, smoothed by NeedlePhysics over a 3/2 pi sweep.
        final NeedlePhysics needle = NeedlePhysicsRegistry.getOrCreate(be.getBlockPos(), 0);
        // The target is the fraction times 3/2 pi. The needle is looked up by block position, so
        // each block keeps its own needle. tick is called once per rendered frame, not once per
        // game tick.
        needle.setTarget(be.dialFraction() * 4.712389f);
        needle.tick();
        // Dividing by the same constant returns to a fraction on the scale that dialFraction uses.
        final float deviation = needle.getCurrentAngle() / 4.712389f;

        final float[] dial = AnnunciatorGeometry.DIAL;
        // The pivot is centred across the dial and 22% of the way up it; the hand is 40% of the
        // dial width long.
        final float cx = (dial[0] + dial[2]) * 0.5f;
        final float cy = dial[1] + (dial[3] - dial[1]) * 0.22f;
        final float hand = (dial[2] - dial[0]) * 0.40f;
        // Zero points the hand at 90 degrees; a full sweep turns it through 180.
        final float degrees = 90f - deviation * 180f;
        poseStack.pushPose();
        // Moves to the pivot, turns, and draws the hand along +y from just below the pivot.
        // Example: a deviation of 0.5 gives 90 - 90 = 0 degrees.
        poseStack.translate(cx, cy, 2.8400002f);
        poseStack.mulPose(Axis.ZP.rotationDegrees(degrees));
        box(metal, poseStack, 0xFFE8452F, light, -0.22f, -0.35f, -0.06f, 0.22f, hand, 0.06f);
        poseStack.popPose();
        // Pivot cap in plate so the hand reads as attached.
        box(metal, poseStack, 0xFF9AA2AB, light, cx - 0.55f, cy - 0.55f, 2.74f, cx + 0.55f, cy + 0.55f, 2.92f);

        // Flap drum: the culprit's name, upper-cased.
        drawFlapDrum(be, poseStack, bufferSource, light, now, partialTicks, powered);
    }

    /** Wind-up, snap, smear-out curve for the striker, in degrees about its hinge. */
    private static float strikerAngle(float sinceStrike) {
        // Outside zero to ten ticks, including the -1 for no recent strike, the rod rests at -6
        // degrees.
        if (sinceStrike < 0f || sinceStrike > 10f) return -6f;
        // Example: at 1 tick the rod is at -6 + 16 = 10 degrees, and at 2 ticks it reaches 26.
        if (sinceStrike <= 2f) return -6f + (sinceStrike / 2f) * 32f; // lift from rest
        if (sinceStrike <= 3f) return 26f; // held at full cock for one beat
        // Snap forward and recoil past neutral, then ring down.
        final float t = (sinceStrike - 3f) / 7f;
        // A damped cosine that is 1 at t = 0 and decays by exp(-3t), so 1 - swing starts at 0 and
        // settles near 1.
        final float swing = (float) (Math.cos(t * Math.PI * 1.35) * Math.exp(-3.0 * t));
        // Example: at 3 ticks swing is 1 and the angle stays 26. At 10 ticks t is 1, swing is
        // about -0.023 and the angle is about 26 - 32.7 = -6.7, next to the rest angle. The min
        // caps any overshoot at 26 - 36.8 = -10.8 degrees.
        return 26f + -32f * Math.min(1.15f, 1f - swing);
    }

    /**
     * Writes one line of text on the drum face and draws nothing when the chosen text is empty.
     */
    private void drawFlapDrum(AnnunciatorBE be, PoseStack poseStack, MultiBufferSource buf, int light, long now,
            float partialTicks, boolean powered) {
        final float[] drum = AnnunciatorGeometry.DRUM;
        String text;
        // Unpowered shows nothing. Otherwise the culprit label comes first, then "NO DATA" when
        // faults are counted, and empty text after that.
        if (!powered) text = "";
        else if (!be.getCulpritLabel().isEmpty()) text = be.getCulpritLabel().toUpperCase(Locale.ROOT);
        else text = be.getFaultCount() > 0 ? "NO DATA" : "";

        final float cx = (drum[0] + drum[2]) * 0.5f;
        final float cy = (drum[1] + drum[3]) * 0.5f;
        if (text.isEmpty()) {
            return;
        }
        poseStack.pushPose();
        poseStack.translate(cx, cy - 0.62f, 2.80f);
        // The negative y scale flips the font's downward y, so the text stands upright in the
        // model's upward y.
        poseStack.scale(0.11f, -0.11f, 0.11f);
        // At most 12 characters are shown; a longer label is cut, not shrunk.
        final String shown = text.length() > 12 ? text.substring(0, 12) : text;
        // Centred by shifting left by half the rendered width, with no shadow and packed light
        // 0xF000F0, so the text stays bright in the dark.
        font.drawInBatch(shown, -font.width(shown) * 0.5f, 0f, 0xFFE8E2D2, false, poseStack.last().pose(), buf,
                Font.DisplayMode.NORMAL, 0, 0xF000F0);
        poseStack.popPose();
    }

    // ===================================================================================================
    //  Sentry: screen + severity bar + rule tiles + speaker grille
    // ===================================================================================================

    private void drawSentryHead(AnnunciatorBE be, PoseStack poseStack, MultiBufferSource bufferSource, int light,
            long now, float partialTicks, boolean powered, int hue, float brightness, boolean testing) {

        final float[] screen = AnnunciatorGeometry.SCREEN;
        final float[] bar = AnnunciatorGeometry.BAR;
        final float[] tiles = AnnunciatorGeometry.TILES;

        // Unpowered, only the screen glass is drawn; the bar, the tiles and the speaker are all
        // skipped by the return.
        if (!powered) {
            // Dark screen, not a removed one: its glass still reads as present.
            glowPanel(poseStack, bufferSource, screen[0], screen[1], screen[2], screen[3], 2.94f, UNLIT_GLASS, 1f, light);
            return;
        }

        final AnnunciatorState state = be.getDeviceState();
        // Scanning means the NORMAL state outside test. Deaf means scanning while at least one
        // fault is counted.
        final boolean scanning = state == AnnunciatorState.NORMAL && !testing;
        final boolean deaf = scanning && be.getFaultCount() > 0;

        // Screen backdrop: one colour for deaf, one for scanning, the dimmed hue otherwise.
        final int backdrop = deaf ? 0xFF161326 : scanning ? 0xFF0E1A12 : dim(hue, 0.16f);
        glowPanel(poseStack, bufferSource, screen[0], screen[1], screen[2], screen[3], 2.94f, backdrop, 1f, light);

        if (scanning) {
            // AnimationClock time modulo 80, divided by 80, gives a fraction from 0 to 1. Example:
            // a time of 20 gives 0.25, which puts the line a quarter of the way up from screen[1].
            final float cycle = (float) (AnimationClock.time(now, partialTicks) % 80.0) / 80f;
            final float y = screen[1] + (screen[3] - screen[1]) * cycle;
            // Inset 0.30 on each side and 0.18 tall, at a depth apart from the backdrop so the two
            // do not share a plane.
            glowPanel(poseStack, bufferSource, screen[0] + 0.30f, y, screen[2] - 0.30f, y + 0.18f, 2.88f,
                    deaf ? 0xFF7A6BC4 : 0xFF2FB36D, 0.55f, light);

            // The scan line is drawn even while deaf: its presence says the renderer is alive.
            final float midX = (screen[0] + screen[2]) * 0.5f;
            if (deaf) {
                screenText(poseStack, bufferSource, "NO DATA", midX, screen[3] - 1.35f, 0xFF9C8FE0);
                // The fault count starts the second line; for example, 3 gives "3 UNREADABLE".
                screenText(poseStack, bufferSource, be.getFaultCount() + " UNREADABLE", midX, screen[3] - 2.90f, 0xFF7A6BC4);
            } else {
                screenText(poseStack, bufferSource, "STANDBY", midX, (screen[1] + screen[3]) * 0.5f, 0xFF2C6B45);
            }
        } else {
            // Test shows fixed words. Otherwise the culprit label and value are shown, and
            // screenText skips them when they are null or empty.
            final String headline = testing ? "LAMP TEST" : be.getCulpritLabel();
            final String value = testing ? "ALL OK" : be.getCulpritValue();
            final float midX = (screen[0] + screen[2]) * 0.5f;
            screenText(poseStack, bufferSource, headline, midX, screen[3] - 1.35f, 0xFFF2F6FA);
            // OR-ing with 0xFF000000 makes the value text opaque, whatever hue's top byte holds.
            screenText(poseStack, bufferSource, value, midX, screen[3] - 2.90f, 0xFF000000 | hue);
            // The state word sits near the bottom edge in the hue at 62% strength.
            screenText(poseStack, bufferSource, stateWord(state), midX, screen[1] + 0.75f, dimText(hue));
        }

        // Severity bar: a critical is always longer than a notice, so two alarms rank without the label.
        final AlarmSeverity severity = testing ? AlarmSeverity.CRITICAL : be.getSeverity();
        // A switch expression over the enum, so a new severity constant will not compile until it
        // is given a fraction here.
        final float fraction = switch (severity) {
            case NORMAL -> 0.06f;
            case NOTICE -> 0.34f;
            case WARNING -> 0.68f;
            case CRITICAL -> 1f;
        };
        final float inset = 0.20f;
        // Example: a bar 10 units wide leaves 9.6 after the two insets, and WARNING lights 0.68 of
        // that, 6.528 units.
        final float width = bar[2] - bar[0] - inset * 2f;
        // NORMAL stays at a fixed 0.35. Other severities follow the lamp brightness but never fall
        // below 0.45, so the bar stays visible through the dark phase of a pattern.
        final float lit = severity == AlarmSeverity.NORMAL ? 0.35f : Math.max(0.45f, brightness);
        glowPanel(poseStack, bufferSource, bar[0] + inset, bar[1] + inset, bar[0] + inset + width * fraction, bar[3] - inset,
                2.90f, severity == AlarmSeverity.NORMAL ? 0xFF2FB36D : hue, lit, light);

        // Rule tiles: one pane per watch rule, its brightness from its own state.
        drawRuleTiles(be, poseStack, bufferSource, light, now, partialTicks, tiles, testing);

        // Speaker cone kicks back for six ticks after each strike.
        final float sinceStrike = ticksSince(be.getLastStrikeTick(), now, partialTicks);
        // Half a sine over six ticks: 0.55 at three ticks and zero at 0 and 6.
        final float ring = sinceStrike >= 0f && sinceStrike < 6f ? (float) Math.sin((sinceStrike / 6f) * Math.PI) * 0.55f : 0f;
        // Skips the cone box when it is at rest or at the near-zero ends of the sine.
        if (ring > 0.001f) {
            final float[] grille = AnnunciatorGeometry.SPEAKER;
            final VertexConsumer metal = bufferSource.getBuffer(RenderType.entityCutoutNoCull(METAL));
            // The cone moves back by ring in z while its face keeps its size, inset 1.1 from each
            // end of the grille.
            box(metal, poseStack, 0xFF1C2024, light, 5.6f, grille[0] + 1.1f, 2.45f - ring, 10.4f, grille[1] - 1.1f, 2.65f - ring);
        }
    }

    /**
     * Always draws eight tiles in a 4 by 2 grid. Rules past the eighth get no tile, and slots with
     * no rule stay dark at full strength.
     */
    private void drawRuleTiles(AnnunciatorBE be, PoseStack poseStack, MultiBufferSource bufferSource, int light,
            long now, float partialTicks, float[] tiles, boolean testing) {

        final List<WatchRule> rules = be.getRules();
        final float tileW = (tiles[2] - tiles[0]) / 4f;
        final float tileH = (tiles[3] - tiles[1]) / 2f;

        for (int i = 0; i < 8; i++) {
            final int col = i % 4;
            // Example: i = 5 gives col 1 and row 0, the second tile on the bottom row.
            final int row = 1 - i / 4; // first four rules on the top row
            // Each tile is inset 0.22 on the left and right and 0.20 at the top and bottom, which
            // leaves gaps between neighbours.
            final float x0 = tiles[0] + col * tileW + 0.22f;
            final float y0 = tiles[1] + row * tileH + 0.20f;
            final float x1 = x0 + tileW - 0.44f;
            final float y1 = y0 + tileH - 0.40f;

            int tile = 0xFF1A1E22;
            float bright = 1f;
            // In test every tile shows the warning colour at full strength, whatever the rules
            // hold.
            if (testing) {
                tile = AlarmSeverity.WARNING.colour() | 0xFF000000;
            } else if (i < rules.size()) {
                final WatchRule rule = rules.get(i);
                final RuleStatus status = be.statusOf(rule);
                if (!rule.isLive()) {
                    tile = 0xFF23282D; // inactive rule: parked, not an alarm
                } else if (!status.available()) {
                    // A rule without data flashes.
                    tile = 0xFF7A6BC4;
                    // A 30-tick period: 0.9 for 15 ticks, then 0.25 for the next 15.
                    bright = Math.floorMod(now, 30L) < 15L ? 0.9f : 0.25f;
                } else {
                    final AlarmSeverity s = status.effectiveSeverity();
                    // NORMAL rules get a fixed colour; other severities use their own colour,
                    // forced opaque.
                    tile = s == AlarmSeverity.NORMAL ? 0xFF1F6B45 : s.colour() | 0xFF000000;
                    // An alarmed rule pulses with the ALARM lamp pattern. Other rules burn at full
                    // strength while outstanding and at half otherwise.
                    bright = status.state() == AnnunciatorState.ALARM
                            ? status.state().lamp().intensity(now, partialTicks)
                            : status.isOutstanding() ? 1f : 0.5f;
                }
            }
            glowPanel(poseStack, bufferSource, x0, y0, x1, y1, 2.90f, tile, bright, light);
        }
    }

    // ===================================================================================================
    //  Drawing helpers
    // ===================================================================================================

    /** Plain-language state word under the culprit value. */
    private static String stateWord(AnnunciatorState state) {
        // The switch expression is exhaustive over the enum, so a new state cannot compile without
        // a word here.
        return switch (state) {
            case NORMAL       -> "NORMAL";
            case ALARM        -> "UNACKNOWLEDGED";
            case ACKNOWLEDGED -> "ACKNOWLEDGED";
            case RINGBACK     -> "CLEARED, NOT RESET";
        };
    }

    /** Screen text in model units. Truncated: a culprit name must not spill into the next zone. */
    private void screenText(PoseStack poseStack, MultiBufferSource buf, String text, float cx, float y, int colour) {
        // Null or empty text draws nothing and pushes no pose.
        if (text == null || text.isEmpty()) return;
        poseStack.pushPose();
        poseStack.translate(cx, y, 2.8200002f);
        poseStack.scale(0.10f, -0.10f, 0.10f);
        // Longer text is cut at 22 characters and then centred on cx by half its rendered width.
        final String shown = text.length() > 22 ? text.substring(0, 22) : text;
        font.drawInBatch(shown, -font.width(shown) * 0.5f, 0f, colour, false, poseStack.last().pose(), buf,
                Font.DisplayMode.NORMAL, 0, 0xF000F0);
        poseStack.popPose();
    }

    /** A fullbright flat pane on the housing's front plane. */
    private void glowPanel(PoseStack poseStack, MultiBufferSource bufferSource, float x0, float y0, float x1, float y1,
            float depth, int colour, float strength, int light) {
        // Every pane uses the emissive type and gets packed light 0xF000F0, so it shows at full
        // brightness whatever the world light is.
        final VertexConsumer buf = bufferSource.getBuffer(RenderType.entityTranslucentEmissive(LENS));
        // Strength is clamped to 0 through 1 before tinting, so a pattern value above 1 cannot
        // push the pane past its colour.
        final int lit = tint(colour, Math.max(0f, Math.min(1f, strength)));
        // A single quad at the given depth, facing -z.
        quad(buf, poseStack, lit, 0xF000F0, 0f, 0f, -1f, x0, y0, depth, x1, y0, depth, x1, y1, depth, x0, y1, depth);
    }

    /** One side face of the four sided lens. */
    private void lensFace(VertexConsumer buf, PoseStack poseStack, int face, float bottom, float top, int colour, int light) {
        // Faces in model XZ about the 8,8 centre, with outward normals.
        final float lo = 4.1f;
        // A square from 4.1 to 11.9, 7.8 wide and centred on 8 in x and z.
        final float hi = 11.9f;
        switch (face) {
            // Face 0 sits at z = lo facing -z; the faces step round from there: 1 at x = hi, 2 at
            // z = hi, 3 at x = lo.
            case 0 -> quad(buf, poseStack, colour, light, 0f, 0f, -1f,  lo, bottom, lo,  hi, bottom, lo,  hi, top, lo,  lo, top, lo);
            case 1 -> quad(buf, poseStack, colour, light, 1f, 0f, 0f,   hi, bottom, lo,  hi, bottom, hi,  hi, top, hi,  hi, top, lo);
            case 2 -> quad(buf, poseStack, colour, light, 0f, 0f, 1f,   hi, bottom, hi,  lo, bottom, hi,  lo, top, hi,  hi, top, hi);
            default -> quad(buf, poseStack, colour, light, -1f, 0f, 0f, lo, bottom, hi,  lo, bottom, lo,  lo, top, lo,  lo, top, hi);
        }
    }

    /**
     * An axis-aligned box between two corners, made of six quads that each take their axis as the
     * normal and share one colour and light.
     */
    private static void box(VertexConsumer buf, PoseStack poseStack, int colour, int light,
            float x0, float y0, float z0, float x1, float y1, float z1) {
        quad(buf, poseStack, colour, light, 0f, 0f, 1f, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);
        quad(buf, poseStack, colour, light, 0f, 0f, -1f, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0);
        quad(buf, poseStack, colour, light, -1f, 0f, 0f, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
        quad(buf, poseStack, colour, light, 1f, 0f, 0f, x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1);
        quad(buf, poseStack, colour, light, 0f, 1f, 0f, x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0);
        quad(buf, poseStack, colour, light, 0f, -1f, 0f, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1);
    }

    private static void quad(VertexConsumer buf, PoseStack poseStack, int colour, int light,
            float nx, float ny, float nz,
            float x0, float y0, float z0, float x1, float y1, float z1,
            float x2, float y2, float z2, float x3, float y3, float z3) {
        // Reads the current top pose, so the vertices and normals follow whatever the stack holds
        // at the time of the call.
        final PoseStack.Pose pose = poseStack.last();
        // Unpacks ARGB; the unsigned shift keeps alpha from coming out negative.
        final int a = (colour >>> 24) & 0xFF, r = (colour >> 16) & 0xFF, g = (colour >> 8) & 0xFF, bl = colour & 0xFF;
        final float[][] pos = {{x0, y0, z0}, {x1, y1, z1}, {x2, y2, z2}, {x3, y3, z3}};
        // Each quad maps the whole texture: corner 0 gets UV 0,1, going round to corner 3 at 0,0.
        final float[][] uv = {{0f, 1f}, {1f, 1f}, {1f, 0f}, {0f, 0f}};
        for (int i = 0; i < 4; i++) {
            buf.addVertex(pose, pos[i][0], pos[i][1], pos[i][2]).setColor(r, g, bl, a).setUv(uv[i][0], uv[i][1])
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, nx, ny, nz);
        }
    }

    /**
     * Scales each RGB channel by f, clamps it at 255 and forces alpha to 255, dropping the input
     * alpha. Example: tint(0x808080, 0.5) gives 0xFF404040.
     */
    private static int tint(int hex, float f) {
        return 0xFF000000
                | (Math.min(255, (int) (((hex >> 16) & 0xFF) * f)) << 16)
                | (Math.min(255, (int) (((hex >> 8) & 0xFF) * f)) << 8)
                | Math.min(255, (int) ((hex & 0xFF) * f));
    }

    /**
     * Another name for tint.
     */
    private static int dim(int hex, float f) { return tint(hex, f); }

    /**
     * Text tone: the hue at 62% strength.
     */
    private static int dimText(int hex) { return tint(hex, 0.62f); }

    private static float ticksSince(long tick, long now, float partialTicks) {
        // Long.MIN_VALUE marks that no event has happened; a tick later than now also returns -1.
        if (tick == Long.MIN_VALUE || tick > now) return -1f;
        final long age = now - tick;
        // Example: tick 100, now 103 and partial 0.4 give 3.4. Events more than 1000 ticks old
        // return -1, so callers treat them as not recent.
        return age > 1000 ? -1f : age + partialTicks;
    }

    /**
     * NORTH and the vertical directions map to 0; render negates the result before rotating.
     */
    private static float facingDegrees(Direction d) {
        return switch (d) {
            case SOUTH -> 180f;
            case WEST -> 270f;
            case EAST -> 90f;
            default -> 0f;
        };
    }
}
