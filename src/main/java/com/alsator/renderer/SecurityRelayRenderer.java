/*
 * Draws the relay's animated and lit parts every frame from the block entity's current state and
 * the times of its last changes. render turns each stored change time into an age in ticks with
 * since, feeds the ages to the easing functions pull, flag and press, and gets lamp and card
 * brightness from contactGlow, outputLevel and backlit. All geometry sits in flat float tables in
 * sixteenth-of-a-block units and goes out through one Pen, whose light mode, tint, rotation and
 * offset must be set before each draw because they carry over between calls. The pose is yawed
 * once about the block centre and popped at the end.
 */
package com.alsator.renderer;

import com.alsator.block.SecurityRelayBlock;
import com.alsator.blockentity.SecurityRelayBE;
import com.alsator.security.Truth;
import com.alsator.security.relay.RelayBehavior;
import com.alsator.security.relay.RelayCondition;
import com.alsator.security.relay.RelayContact;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Draws the relay's moving parts (armature, reset button, tripped flag), its
 * contact and output lamps, the output post glow and the front condition
 * card, all into the cutout layer.
 *
 * <p>The block's facing is applied to the pose stack as a quarter-turn yaw;
 * every other motion is applied in element coordinates by {@link Pen}. Each
 * animation is a function of game time since the block entity's last change
 * of that kind.
 */
@OnlyIn(Dist.CLIENT)
public class SecurityRelayRenderer implements BlockEntityRenderer<SecurityRelayBE> {

    /**
     * Converts element units, sixteenths of a block, to block units; vertex() multiplies every
     * coordinate by it, so a table value of 8 lands at 0.5 block.
     */
    private static final float PX = 1.0F / 16.0F;

    /** Ticks for the armature to pull in once output turns on. */
    static final double PULL_TICKS = 3.0;
    /** Ticks for the armature to fall back once output turns off. */
    static final double RELEASE_TICKS = 4.0;
    /** Ticks of the small bounce after either armature swing. */
    static final double REBOUND_TICKS = 3.0;
    /** Settle dip after a pull, as a fraction of the full swing. */
    static final double PULL_REBOUND = 0.14;
    /** Overshoot past rest after a release, as a fraction of the swing. */
    static final double RELEASE_REBOUND = 0.12;
    /** Ticks for the flag to rise once a trip is pending. */
    static final double FALL_TICKS = 5.0;
    /** Ticks of damped wobble after the flag has risen. */
    static final double SWING_TICKS = 6.0;
    /** Amplitude of that wobble, in degrees. */
    static final double SWING_DEGREES = 22.0;
    /** Ticks for the flag to drop away once nothing is pending. */
    static final double RAISE_TICKS = 2.0;
    /** Ticks for the reset button to go fully in. */
    static final double PRESS_IN = 1.0;
    /** Tick at which the reset button starts back out. */
    static final double PRESS_HOLD = 4.5;
    /** Tick at which the reset button is fully out again. */
    static final double PRESS_OUT = 6.0;

    /** Blink period for UNKNOWN readings and contact, lit for its first half. */
    static final double BLINK_PERIOD = 40.0;
    /** Breathing period of the CANDIDATE contact lamp. */
    static final double BREATH_PERIOD = 60.0;
    /**
     * Contact lamp colour for LINKED, used as the lit end of mix().
     */
    private static final int GREEN = 0x52E86A;
    /**
     * Contact lamp colour for every contact other than LINKED and LOST, including null.
     */
    private static final int AMBER = 0xFFB428;
    /**
     * Contact lamp colour for LOST.
     */
    private static final int RED = 0xFF402C;
    /**
     * Colour of the output lamp's lit end and of the post glow, which is drawn at this colour with
     * no fading.
     */
    private static final int OUT_RED = 0xFF2C1E;
    /**
     * Unlit end of every lamp mix: a lamp at level 0 is drawn in this colour, not left out.
     */
    private static final int LENS_DARK = 0x303338;
    /**
     * Grey level of the card and letter when powered; grey() turns 0.95 into 242 on each channel.
     */
    private static final float CARD_LIT = 0.95F;
    /**
     * Grey level for card and letter when unpowered; grey() turns 0.5 into 128 per channel because
     * Math.round rounds the half up.
     */
    private static final float CARD_DIM = 0.5F;
    /**
     * Lowest brightness of the output lamp during a pulse: a pulse about to end still shows at 40
     * percent, not dark.
     */
    private static final float PULSE_FLOOR = 0.4F;

    /**
     * Floats per quad in the baked tables: 4 vertices of 5 floats is 20, then normal at offsets 20
     * to 22 and sprite index at 23. draw() steps by this and drops any trailing run shorter than a
     * full quad.
     */
    private static final int STRIDE = 24;

    /**
     * Keeps no per-instance state; sprites, pen and timings are all rebuilt or recomputed on each
     * render call.
     */
    public SecurityRelayRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    /**
     * Pushes one pose, yaws it to the block's facing, then draws armature, button and flag with
     * plain world light, the lamps and post glow at full brightness, and the card last, restoring
     * the pose before returning.
     */
    @Override
    public void render(SecurityRelayBE be, float partialTick, PoseStack pose,
            MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // With no level there is no game time to animate from, so nothing is drawn.
        Level level = be.getLevel();
        BlockState state = be.getBlockState();
        // A state without FACING (for instance a replaced block still holding this entity) is
        // skipped rather than letting getValue throw.
        if (level == null || !state.hasProperty(SecurityRelayBlock.FACING)) return;
        int yaw = turn(state.getValue(SecurityRelayBlock.FACING));
        // Game time plus the frame's partial tick, so animations move smoothly between ticks;
        // since() subtracts the stored event ticks from this.
        double t = (double) level.getGameTime() + partialTick;
        boolean powered = be.powered();
        // Any output level above zero counts as on; the level itself only matters through
        // outputLevel's pulse fade.
        boolean output = be.output() > 0;

        // Must be balanced by the popPose at the end, or every later renderer would inherit this
        // facing rotation.
        pose.pushPose();
        // Translate to the block centre, rotate, translate back, so the yaw turns the parts about
        // the middle of the block instead of its corner; e.g. SOUTH at 180 degrees maps element x
        // 4 to 12.
        pose.translate(0.5, 0.5, 0.5);
        if (yaw != 0) pose.mulPose(Axis.YP.rotationDegrees(yaw));
        pose.translate(-0.5, -0.5, -0.5);

        // Sprites are fetched from the block atlas on every call; the yaw is passed again because
        // Pen uses it only to pick face shading, while the actual rotation comes from the pose.
        Pen pen = new Pen(bufferSource.getBuffer(RenderType.cutout()), pose.last(),
                sprites(), yaw, packedLight);

        // The armature swings in while output is on and back when it stops.
        pen.plain().turn(PIVOT_Y, PIVOT_Z,
                PULL_DEGREES * pull(output, since(t, be.outputChangedAt())))
                .at(0.0F, 0.0F, 0.0F).draw(ARMATURE);

        // The reset button, pushed in briefly after each press.
        pen.plain().turn(0.0F, 0.0F, 0.0F).at(4.5F, 4.0F,
                        3.0F + BUTTON_TRAVEL * press(since(t, be.resetPressedAt())))
                .draw(BUTTON);

        // The tripped flag: up while a trip is pending, dropped away otherwise.
        pen.plain().turn(0.0F, 0.0F, flag(be.pending(), since(t, be.pendingChangedAt())))
                .at(4.5F, 8.55F, 3.0F + HINGE_IN).draw(FLAG);

        // The contact and output lamps, lit only while powered.
        if (powered) {
            // Contact and glow are read only when powered, so an unpowered relay shows no contact
            // lamp at all.
            RelayContact contact = be.contact();
            float glow = contactGlow(contact, t);
            // Below 0.02 the lens would look the same as the dark colour, so it is skipped; this
            // also removes it in UNBOUND, null and the dark half of an UNKNOWN blink.
            if (glow > 0.02F) {
                // The glow picks a point between the dark lens colour and the contact colour, e.g.
                // a CANDIDATE at its 0.18 floor is mostly dark.
                pen.lit(mix(LENS_DARK, contactColour(contact), glow))
                        .turn(0.0F, 0.0F, 0.0F).at(12.0F, 10.5F, 3.0F).draw(LENS_LIT);
            }
            // The output lamp needs both power and output; the post glow below needs only output.
            if (output) {
                pen.lit(mix(LENS_DARK, OUT_RED, outputLevel(be, partialTick)))
                        .turn(0.0F, 0.0F, 0.0F).at(4.0F, 10.5F, 3.0F).draw(LENS_LIT);
            }
        }
        // The output post glows whenever output is on, powered or not.
        if (output) {
            // Always full OUT_RED, ignoring the pulse fade that the lamp shows.
            pen.lit(OUT_RED).turn(0.0F, 0.0F, 0.0F).at(0.0F, 0.0F, 0.0F).draw(POST_GLOW);
        }

        // Drawn after the parts with the same pen; drawCard sets its own light mode before each
        // face, so no state leaks in from the lamps.
        drawCard(pen, be, powered, t);
        // Matches the pushPose above.
        pose.popPose();
    }

    /**
     * Draws the condition card and, if the config has a behaviour, a letter beside it, both as
     * flat north-facing quads from the cards sprite that ignore the pen's turn and offset.
     */
    private static void drawCard(Pen pen, SecurityRelayBE be, boolean powered, double t) {
        // Dim when unpowered; when powered, backlit according to the reading.
        int ink = grey(CARD_LIT);
        // Unpowered faces use world light and face shading, but tinted to half grey.
        int dim = grey(CARD_DIM);
        // Three states: unpowered is plain and dim; powered with a backlit reading is full bright
        // in near-white ink; any other powered reading is plain white under world light and face
        // shading.
        if (!powered) pen.plain().tint(dim);
        else if (backlit(be.reading(), t)) pen.lit(ink);
        else pen.plain();

        // The condition card, then the behaviour letter if one is set.
        int card = 4 * cardIndex(be.condition());
        // Sprite 4 is "cards" in SPRITES; cardIndex returns 0 to 9 and CARD_UV holds ten
        // four-float rectangles, so card times 4 always stays inside the array.
        pen.northFace(7.0F, 3.0F, 13.0F, 8.0F, 3.35F, SPRITE_CARDS,
                CARD_UV[card], CARD_UV[card + 1], CARD_UV[card + 2], CARD_UV[card + 3]);

        // The behaviour comes from the config, not from the block entity's live state.
        RelayBehavior behaviour = be.config().behavior();
        // No behaviour means no letter, only the card.
        if (behaviour == null) return;

        // Unlike the card, the letter is lit whenever powered, whatever the reading.
        if (powered) pen.lit(ink);
        else pen.plain().tint(dim);
        // Each ordinal selects a four-float UV rectangle; LETTER_UV holds three of them.
        int letter = 4 * behaviour.ordinal();
        pen.northFace(6.5F, 8.75F, 9.5F, 12.25F, 3.35F, SPRITE_CARDS,
                LETTER_UV[letter], LETTER_UV[letter + 1], LETTER_UV[letter + 2],
                LETTER_UV[letter + 3]);
    }

    /**
     * Packs one brightness into equal red, green and blue bytes, e.g. 0.5 becomes 128 and
     * 0x808080.
     */
    private static int grey(float brightness) {
        // Math.round on a float rounds halves up, so 127.5 becomes 128.
        int c = Math.round(255.0F * brightness);
        return (c << 16) | (c << 8) | c;
    }

    /** Whether the card is backlit: always for TRUE, blinking for UNKNOWN. */
    static boolean backlit(Truth truth, double t) {
        // TRUE stays lit on every frame, with no blinking.
        if (truth == Truth.TRUE) return true;
        // UNKNOWN is lit for the first 20 ticks of each 40-tick period: at t = 25 the phase is 25
        // and the card is dark. FALSE and null never light it.
        return truth == Truth.UNKNOWN && (t % BLINK_PERIOD) < BLINK_PERIOD / 2.0;
    }

    /**
     * Brightness of the output lamp: a running pulse fades toward
     * {@link #PULSE_FLOOR} as it runs out, anything else is full.
     */
    static float outputLevel(SecurityRelayBE be, float partialTick) {
        // The fade is measured against the configured pulse length, not the pulse's actual start
        // time.
        int duration = be.config().pulseTicks();
        // The duration check keeps the division below from running on zero or negative lengths;
        // any other behaviour, or a pulse already ended, gets full brightness.
        if (be.config().behavior() == RelayBehavior.PULSE && be.pulseLeft() > 0 && duration > 0) {
            // Subtracting the partial tick keeps the fade smooth between ticks. Example: 10 ticks
            // left, partial 0.5, duration 20 gives 9.5 / 20 = 0.475, so 0.4 + 0.6 * 0.475 = 0.685.
            // The clamp holds the fraction in 0 to 1 if pulseLeft exceeds the duration.
            return PULSE_FLOOR + (1.0F - PULSE_FLOOR)
                    * Math.max(0.0F, Math.min(1.0F, (be.pulseLeft() - partialTick) / duration));
        }
        return 1.0F;
    }

    /**
     * The card to show for {@code condition}: the index of its lang key in
     * {@link #CARD_KEYS}, or the last card for no condition or an
     * unrecognised key.
     */
    static int cardIndex(RelayCondition condition) {
        // A null condition skips the search and gets the fallback card.
        if (condition != null) {
            // The loop stops before the last key, so the fallback entry is never matched; a
            // condition with that key still ends up on the last card anyway.
            for (int index = 0; index < CARD_KEYS.length - 1; index++) {
                // Matching is exact and case-sensitive on the lang key, e.g. "fire" gives index 2.
                if (CARD_KEYS[index].equals(condition.langKey())) return index;
            }
        }
        // The index of the last key, 9 here, which is always a valid card because CARD_UV has as
        // many rectangles as CARD_KEYS has keys.
        return CARD_KEYS.length - 1;
    }

    /**
     * Age in ticks of an event. Long.MIN_VALUE stands for never happened and maps to infinity,
     * which sends each easing function to its resting branch. An event stamped later than t gives
     * 0, not a negative age.
     */
    static double since(double t, long eventAt) {
        return eventAt == Long.MIN_VALUE ? Double.POSITIVE_INFINITY : Math.max(0.0, t - eventAt);
    }

    /**
     * How far the armature has swung, as a fraction of the full swing: in
     * with a small settle while output holds, and home with a small
     * overshoot when it stops.
     */
    static float pull(boolean output, double t) {
        // While output holds, the age counts from when it turned on.
        if (output) {
            // Quadratic ease-in over 3 ticks: at t = 1.5 the swing is 0.25 of full.
            if (t < PULL_TICKS) {
                double linear = t / PULL_TICKS;
                return (float) (linear * linear);
            }
            // Starts from 1 at t = 3, where sin is 0, so there is no jump, dips to 1 - 0.14 = 0.86
            // at t = 4.5, and returns to 1 at t = 6.
            if (t < PULL_TICKS + REBOUND_TICKS) {
                return (float) (1.0
                        - PULL_REBOUND * Math.sin(Math.PI * (t - PULL_TICKS) / REBOUND_TICKS));
            }
            // Also reached at infinite age, so output that has never changed shows fully pulled
            // in.
            return 1.0F;
        }
        // Quarter cosine from 1 at t = 0 to 0 at t = 4; at t = 2 it is cos(pi/4), about 0.71. This
        // assumes the armature was fully in when output stopped.
        if (t < RELEASE_TICKS) return (float) Math.cos((Math.PI / 2.0) * t / RELEASE_TICKS);
        // Starts at 0, where the release ended, rises to 0.12 at t = 5.5 and is back to 0 at t =
        // 7.
        if (t < RELEASE_TICKS + REBOUND_TICKS) {
            return (float) (RELEASE_REBOUND
                    * Math.sin(Math.PI * (t - RELEASE_TICKS) / REBOUND_TICKS));
        }
        // Resting angle when output is off, also reached at infinite age.
        return 0.0F;
    }

    /**
     * The flag's angle in degrees, hanging at {@code -90} when down: raised
     * with a damped wobble while a trip is pending, and dropped back once it
     * is not.
     */
    static float flag(boolean pending, double t) {
        // Pending ages count from the last pending change, so going pending restarts the rise from
        // hanging.
        if (pending) {
            // Ease-out from -90 to 0 over 5 ticks: at t = 2.5, eased 0.5 gives -90 * 0.75 = -67.5
            // degrees.
            if (t < FALL_TICKS) {
                double eased = t / FALL_TICKS;
                return (float) (-90.0 * (1.0 - eased * eased));
            }
            // Starts and ends at 0 because sin(0) and sin(2 pi) are 0, so it joins the rise and
            // the rest without a jump; at eased 0.25 it peaks near 22 * exp(-0.55), about 12.7
            // degrees.
            if (t < FALL_TICKS + SWING_TICKS) {
                double eased = (t - FALL_TICKS) / SWING_TICKS;
                // One full wave of swing, damped toward centre.
                return (float) (SWING_DEGREES * Math.sin(2.0 * Math.PI * eased)
                        * Math.exp(-2.2 * eased));
            }
            // Upright at rest while pending, including infinite age.
            return 0.0F;
        }
        // Smoothstep drop from 0 to -90 over 2 ticks: at t = 1, eased 0.5 gives 0.5, so -45
        // degrees. It starts from upright, so the flag seems to jump if pending clears during the
        // rise or wobble.
        if (t < RAISE_TICKS) {
            double eased = t / RAISE_TICKS;
            return (float) (-90.0 * eased * eased * (3.0 - 2.0 * eased));
        }
        // Hanging rest angle, also shown when pending has never changed.
        return -90.0F;
    }

    /** Reset-button depression as a fraction of its travel. */
    static float press(double t) {
        // Linear in over 1 tick: at t = 0.5 the button is half in.
        if (t < PRESS_IN) return (float) (t / PRESS_IN);
        // Held fully in from tick 1 to tick 4.5.
        if (t < PRESS_HOLD) return 1.0F;
        // Linear out over 1.5 ticks: at t = 5.25 the fraction is 1 - 0.75 / 1.5 = 0.5. render
        // multiplies this by BUTTON_TRAVEL, so fully in is 0.75 units deeper.
        if (t < PRESS_OUT) {
            return (float) (1.0 - (t - PRESS_HOLD) / (PRESS_OUT - PRESS_HOLD));
        }
        // Also the result at infinite age, so a button that was never pressed sits fully out.
        return 0.0F;
    }

    /**
     * The contact lamp's brightness this frame in {@code [0, 1]}: steady for
     * LINKED and LOST, blinking with soft edges for UNKNOWN, breathing for
     * CANDIDATE, and off for UNBOUND or no contact.
     */
    static float contactGlow(RelayContact contact, double t) {
        // Checked first because a switch on a null enum throws NullPointerException.
        if (contact == null) return 0.0F;
        // With no default branch, this switch expression compiles only while every RelayContact
        // constant has a case, so a new constant needs a case here.
        return switch (contact) {
            case LINKED, LOST -> 1.0F;
            case UNKNOWN -> {
                // Same 40-tick period and lit half as backlit(), so an UNKNOWN card and lamp blink
                // together.
                double phase = t % BLINK_PERIOD;
                if (phase >= BLINK_PERIOD / 2.0) yield 0.0F;
                // Ramps up over the first 2 ticks of the lit half and down over the last 2: phase
                // 1 gives 0.5, phase 10 gives min(5, 5) clamped to 1, phase 19 gives 0.5.
                yield (float) Math.min(1.0,
                        Math.min(phase / 2.0, (BLINK_PERIOD / 2.0 - phase) / 2.0));
            }
            // Cosine breath between 0.18 and 1.0 over 60 ticks: 0.18 at t = 0, full at t = 30, and
            // never below the 0.02 cut in render.
            case CANDIDATE -> (float) (0.18 + 0.82 * (0.5 - 0.5 * Math.cos(
                    2.0 * Math.PI * t / BREATH_PERIOD)));
            case UNBOUND -> 0.0F;
        };
    }

    /** Green when linked, red when lost, amber otherwise. */
    static int contactColour(RelayContact contact) {
        // Only LINKED is green; null falls through to amber.
        if (contact == RelayContact.LINKED) return GREEN;
        return contact == RelayContact.LOST ? RED : AMBER;
    }

    /**
     * Linear mix per channel between two packed RGB colours. Example for one channel, dark 48 and
     * lit 248 at level 0.25: 48 + 200 * 0.25 = 98.
     */
    private static int mix(int dark, int lit, float level) {
        // The clamp keeps each channel between its two ends, so no byte can spill into its
        // neighbour.
        float clamped = Math.max(0.0F, Math.min(1.0F, level));
        int r = Math.round(((dark >> 16) & 255) + (((lit >> 16) & 255) - ((dark >> 16) & 255)) * clamped);
        int gr = Math.round(((dark >> 8) & 255) + (((lit >> 8) & 255) - ((dark >> 8) & 255)) * clamped);
        int b = Math.round((dark & 255) + ((lit & 255) - (dark & 255)) * clamped);
        return (r << 16) | (gr << 8) | b;
    }

    /**
     * Degrees about +Y for each facing; NORTH and the vertical facings get 0, so the tables are
     * laid out for a north-facing block.
     */
    private static int turn(Direction facing) {
        return switch (facing) {
            case SOUTH -> 180;
            case WEST -> 90;
            case EAST -> 270;
            default -> 0;
        };
    }

    /**
     * One sprite per SPRITES name, in the same order, so a table's sprite index column and
     * northFace's spriteIndex are positions in SPRITES.
     */
    private static TextureAtlasSprite[] sprites() {
        Function<ResourceLocation, TextureAtlasSprite> atlas = Minecraft.getInstance()
                .getTextureAtlas(InventoryMenu.BLOCK_ATLAS);
        TextureAtlasSprite[] out = new TextureAtlasSprite[SPRITES.length];
        for (int i = 0; i < SPRITES.length; i++) {
            // Every path is under block/security_relay in the create_stats namespace.
            out[i] = atlas.apply(ResourceLocation.fromNamespaceAndPath("create_stats",
                    "block/security_relay/" + SPRITES[i]));
        }
        return out;
    }

    /**
     * Mutable quad emitter shared by all draws in one frame. Callers set light mode with plain()
     * or lit(), optionally tint(), then turn() and at(), then draw(); every setting carries over
     * to later calls, which is why each chain in render starts with plain() or lit() and repeats
     * turn and at even with zero values. northFace uses only the light mode and tint.
     */
    private static final class Pen {

        private final VertexConsumer vc;
        private final PoseStack.Pose pose;
        private final TextureAtlasSprite[] sprites;
        /**
         * Cosine and sine of the block yaw, used only to shade faces by their world direction;
         * geometry is turned by the pose.
         */
        private final float yawCos, yawSin;
        /**
         * Packed light from the world, used for every vertex while not lit.
         */
        private final int worldLight;
        /**
         * When set, vertices get full light and shaded() skips face shading.
         */
        private boolean lit;
        /**
         * Multiplied by the face shade in shaded(); white means the texture's own colour.
         */
        private int rgb = 0xFFFFFF;
        /**
         * Current rotation about an axis parallel to X through (pivotY, pivotZ); cos 1 and sin 0
         * make it the identity until turn() is called.
         */
        private float pivotY, pivotZ, cos = 1f, sin;
        /**
         * Offset added after the rotation, so parts turn about their own pivot before being
         * placed.
         */
        private float tx, ty, tz;

        Pen(VertexConsumer vc, PoseStack.Pose pose, TextureAtlasSprite[] sprites, int yaw, int light) {
            this.vc = vc;
            this.pose = pose;
            this.sprites = sprites;
            double rad = Math.toRadians(yaw);
            this.yawCos = (float) Math.cos(rad);
            this.yawSin = (float) Math.sin(rad);
            this.worldLight = light;
        }

        /**
         * Resets the tint to white as well, so tint() must come after plain(), as drawCard does.
         */
        Pen plain() { lit = false; rgb = 0xFFFFFF; return this; }

        /**
         * Also replaces the tint, so a lit call needs its colour each time.
         */
        Pen lit(int tint) { lit = true; rgb = tint; return this; }

        /**
         * Changes only the colour and keeps the current light mode.
         */
        Pen tint(int tint) { rgb = tint; return this; }

        /**
         * Rotation in the Y-Z plane: y' = y cos - z sin, z' = y sin + z cos, about the pivot. With
         * 90 degrees a vertex one unit above the pivot moves to one unit along +Z.
         */
        Pen turn(float pivotY, float pivotZ, float degrees) {
            this.pivotY = pivotY;
            this.pivotZ = pivotZ;
            double rad = Math.toRadians(degrees);
            this.cos = (float) Math.cos(rad);
            this.sin = (float) Math.sin(rad);
            return this;
        }

        /**
         * Replaces the offset rather than adding to it.
         */
        Pen at(float x, float y, float z) {
            this.tx = x;
            this.ty = y;
            this.tz = z;
            return this;
        }

        /**
         * Draws every whole quad in a baked table. The face normal is rotated once per quad and
         * gives one shaded colour for all four vertices, then each vertex is rotated about the
         * pivot, offset, and emitted. X passes through untouched since the turn is about an
         * X-parallel axis.
         */
        void draw(float[] table) {
            for (int q = 0; q + STRIDE <= table.length; q += STRIDE) {
                float nx = table[q + 20];
                float ny = table[q + 21] * cos - table[q + 22] * sin;
                float nz = table[q + 21] * sin + table[q + 22] * cos;
                // The index column is stored as a float and truncated to pick a sprite from the
                // SPRITES order.
                TextureAtlasSprite sprite = sprites[(int) table[q + 23]];
                int color = shaded(nx, ny, nz);
                for (int v = 0; v < 4; v++) {
                    // Start of vertex v within quad q; each vertex is x, y, z, u, v.
                    int o = q + 5 * v;
                    // Coordinates are taken relative to the pivot so the rotation turns around it,
                    // and the pivot is added back below.
                    float dy = table[o + 1] - pivotY;
                    float dz = table[o + 2] - pivotZ;
                    // Table UVs are in sixteenths of the sprite; dividing by 16 gives the 0 to 1
                    // fraction that getU and getV map onto the sprite's place in the atlas.
                    vertex(table[o] + tx, pivotY + dy * cos - dz * sin + ty,
                            pivotZ + dy * sin + dz * cos + tz,
                            sprite.getU(table[o + 3] / 16f), sprite.getV(table[o + 4] / 16f),
                            color, nx, ny, nz);
                }
            }
        }

        /** A flat north-facing quad, untouched by the part rotation and offset. */
        void northFace(float minX, float minY, float maxX, float maxY, float z,
                int spriteIndex, float u1, float v1, float u2, float v2) {
            // Uses the pen's light mode and tint but ignores turn() and at(), so the card stays
            // put whatever was drawn before.
            TextureAtlasSprite sprite = sprites[spriteIndex];
            // One shade for the whole face from a fixed north normal; when plain, the yaw decides
            // which side it faces in the world.
            int color = shaded(0f, 0f, -1f);
            float minU = sprite.getU(u1 / 16f);
            float maxU = sprite.getU(u2 / 16f);
            float minV = sprite.getV(v1 / 16f);
            float maxV = sprite.getV(v2 / 16f);
            // U runs from minU at maxX to maxU at minX because, seen from the north side, larger x
            // is on the viewer's left, so the sprite reads the right way round.
            vertex(maxX, maxY, z, minU, minV, color, 0f, 0f, -1f);
            vertex(maxX, minY, z, minU, maxV, color, 0f, 0f, -1f);
            vertex(minX, minY, z, maxU, maxV, color, 0f, 0f, -1f);
            vertex(minX, maxY, z, maxU, minV, color, 0f, 0f, -1f);
        }

        /**
         * Colour for a face with a given normal: the pen's tint, scaled by face shading when
         * plain.
         */
        private int shaded(float nx, float ny, float nz) {
            float shade = 1f;
            if (!lit) {
                // Block-style face shading on the yaw-turned normal: 0.6 on
                // X faces, 0.8 on Z faces, 1.0 up and 0.5 down.
                float slantX = nz * yawSin + nx * yawCos;
                // The normal turned by the block yaw, so an east-facing block shades its front as
                // an X face, 0.6, not 0.8.
                float slantZ = nz * yawCos - nx * yawSin;
                // Squared components weight each shade, so turned faces blend them. Example: front
                // normal (0, 0, -1) turned 45 degrees gives ny about 0.707 and slantZ about
                // -0.707, so 0.5 * 0.8 + 0.5 * 3.707 / 4 gives about 0.86. The min keeps the sum
                // at or below 1.
                shade = Math.min(1f, slantX * slantX * 0.6f + ny * ny * ((3f + ny) / 4f)
                        + slantZ * slantZ * 0.8f);
            }
            // Each channel is scaled and rounded; with shade at most 1 no channel passes 255.
            return Math.round(((rgb >> 16) & 255) * shade) << 16
                    | Math.round(((rgb >> 8) & 255) * shade) << 8
                    | Math.round((rgb & 255) * shade);
        }

        /**
         * Emits one vertex. Positions go through the pose matrix in block units and normals
         * through its normal matrix, alpha is always opaque, and lit vertices get packed light 15
         * for both block and sky.
         */
        private void vertex(float x, float y, float z, float u, float v, int color,
                float nx, float ny, float nz) {
            vc.addVertex(pose, x * PX, y * PX, z * PX)
                    .setColor((color >> 16) & 255, (color >> 8) & 255, color & 255, 255)
                    .setUv(u, v)
                    .setLight(lit ? (15 << 20 | 15 << 4) : worldLight)
                    .setNormal(pose, nx, ny, nz);
        }
    }

    /**
     * Order matters: sprite indices in the tables and northFace calls are positions in this array,
     * e.g. 2 is "iron" and 4 is "cards".
     */
    private static final String[] SPRITES = {
        "instruments", "brass", "iron", "silver", "cards"
    };
    private static final int SPRITE_CARDS = 4;

    /** Armature swing at full pull, in degrees. */
    static final float PULL_DEGREES = 10.2F;

    /** Armature pivot in element coordinates. */
    static final float PIVOT_Y = 12.35F;
    /**
     * Both pivot values are in block element space because the armature is drawn at zero offset;
     * the swing is about a line parallel to X through y 12.35, z 7.
     */
    static final float PIVOT_Z = 7.0F;
    /** Reset-button inward travel, in element units. */
    static final float BUTTON_TRAVEL = 0.75F;
    static final float HINGE_DROP = 0.2F;
    /** Depth offset of the flag hinge from the front plane. */
    static final float HINGE_IN = 0.12F;
    static final float CARD_INSET = 0.35F;
    static final float MARK_HALF_U = 1.5F;
    static final float MARK_HALF_V = 1.75F;
    /**
     * Lang keys of the conditions that have a card, in card order; the last
     * card is the fallback for anything unrecognised.
     */
    private static final String[] CARD_KEYS = {
            "lockdown", "tamper", "fire", "water", "denied",
            "breached", "trouble", "mode", "healthy",
            "unsupported"
    };
    /** Card UV rectangles (u1, v1, u2, v2), one per entry of {@link #CARD_KEYS}. */
    private static final float[] CARD_UV = {
        0f, 0f, 3f, 2.5f, 3f, 0f, 6f, 2.5f, 6f, 0f, 9f, 2.5f, 9f, 0f, 12f, 2.5f, 12f, 0f, 15f, 2.5f,
        0f, 2.5f, 3f, 5f, 3f, 2.5f, 6f, 5f, 6f, 2.5f, 9f, 5f, 9f, 2.5f, 12f, 5f, 12f, 2.5f, 15f, 5f
    };
    /** Behaviour letter UV rectangles, indexed by {@link RelayBehavior} ordinal. */
    private static final float[] LETTER_UV = {
        0f, 5f, 1.5f, 6.75f, 1.5f, 5f, 3f, 6.75f, 3f, 5f, 4.5f, 6.75f
    };

    // -- baked parts: per quad, four vertices of x, y, z, u, v, then the face
    //    normal (3) and the sprite index, STRIDE floats in all. --------------

    // Lamp lens, drawn at each lamp's position with fixed light and a tint.
    private static final float[] LENS_LIT = {
        -0.5f, 0.5f, -0.95f, 3.5f, 11f, -0.5f, -0.5f, -0.95f, 3.5f, 12f, -1f, -0.5f, -0.95f, 4f, 12f, -1f, 0.5f, -0.95f, 4f, 11f, 0f, 0f, -1f, 0f,
        0.5f, 1f, -0.95f, 2.5f, 10.5f, 0.5f, -1f, -0.95f, 2.5f, 12.5f, -0.5f, -1f, -0.95f, 3.5f, 12.5f, -0.5f, 1f, -0.95f, 3.5f, 10.5f, 0f, 0f, -1f, 0f,
        1f, 0.5f, -0.95f, 2f, 11f, 1f, -0.5f, -0.95f, 2f, 12f, 0.5f, -0.5f, -0.95f, 2.5f, 12f, 0.5f, 0.5f, -0.95f, 2.5f, 11f, 0f, 0f, -1f, 0f
    };

    // The reset button, all on the instruments sprite.
    private static final float[] BUTTON = {
        -1f, 0.5f, -2f, 5.5f, 6f, -1f, -0.5f, -2f, 5.5f, 7f,
        -1.5f, -0.5f, -2f, 6f, 7f, -1.5f, 0.5f, -2f, 6f, 6f,
        0f, 0f, -1f, 0f,
        -1.5f, 0.5f, -2f, 2.1f, 12.6f, -1.5f, -0.5f, -2f, 2.1f, 12.9f,
        -1.5f, -0.5f, -1.55f, 2.4f, 12.9f, -1.5f, 0.5f, -1.55f, 2.4f, 12.6f,
        -1f, 0f, 0f, 0f,
        -1.5f, 0.5f, -2f, 2.1f, 12.6f, -1.5f, 0.5f, -1.55f, 2.1f, 12.9f,
        -1f, 0.5f, -1.55f, 2.4f, 12.9f, -1f, 0.5f, -2f, 2.4f, 12.6f,
        0f, 1f, 0f, 0f,
        -1.5f, -0.5f, -1.55f, 2.1f, 12.6f, -1.5f, -0.5f, -2f, 2.1f, 12.9f,
        -1f, -0.5f, -2f, 2.4f, 12.9f, -1f, -0.5f, -1.55f, 2.4f, 12.6f,
        0f, -1f, 0f, 0f,
        -0.5f, 1f, -2f, 5f, 5.5f, -0.5f, -1f, -2f, 5f, 7.5f,
        -1f, -1f, -2f, 5.5f, 7.5f, -1f, 1f, -2f, 5.5f, 5.5f,
        0f, 0f, -1f, 0f,
        -1f, 1f, -2f, 2.1f, 12.6f, -1f, -1f, -2f, 2.1f, 12.9f,
        -1f, -1f, -1.55f, 2.4f, 12.9f, -1f, 1f, -1.55f, 2.4f, 12.6f,
        -1f, 0f, 0f, 0f,
        -1f, 1f, -2f, 2.1f, 12.6f, -1f, 1f, -1.55f, 2.1f, 12.9f,
        -0.5f, 1f, -1.55f, 2.4f, 12.9f, -0.5f, 1f, -2f, 2.4f, 12.6f,
        0f, 1f, 0f, 0f,
        -1f, -1f, -1.55f, 2.1f, 12.6f, -1f, -1f, -2f, 2.1f, 12.9f,
        -0.5f, -1f, -2f, 2.4f, 12.9f, -0.5f, -1f, -1.55f, 2.4f, 12.6f,
        0f, -1f, 0f, 0f,
        0.5f, 1.5f, -2f, 4f, 5f, 0.5f, -1.5f, -2f, 4f, 8f,
        -0.5f, -1.5f, -2f, 5f, 8f, -0.5f, 1.5f, -2f, 5f, 5f,
        0f, 0f, -1f, 0f,
        -0.5f, 1.5f, -2f, 2.1f, 12.6f, -0.5f, -1.5f, -2f, 2.1f, 12.9f,
        -0.5f, -1.5f, -1.55f, 2.4f, 12.9f, -0.5f, 1.5f, -1.55f, 2.4f, 12.6f,
        -1f, 0f, 0f, 0f,
        0.5f, 1.5f, -1.55f, 2.1f, 12.6f, 0.5f, -1.5f, -1.55f, 2.1f, 12.9f,
        0.5f, -1.5f, -2f, 2.4f, 12.9f, 0.5f, 1.5f, -2f, 2.4f, 12.6f,
        1f, 0f, 0f, 0f,
        -0.5f, 1.5f, -2f, 2.1f, 12.6f, -0.5f, 1.5f, -1.55f, 2.1f, 12.9f,
        0.5f, 1.5f, -1.55f, 2.4f, 12.9f, 0.5f, 1.5f, -2f, 2.4f, 12.6f,
        0f, 1f, 0f, 0f,
        -0.5f, -1.5f, -1.55f, 2.1f, 12.6f, -0.5f, -1.5f, -2f, 2.1f, 12.9f,
        0.5f, -1.5f, -2f, 2.4f, 12.9f, 0.5f, -1.5f, -1.55f, 2.4f, 12.6f,
        0f, -1f, 0f, 0f,
        1f, 1f, -2f, 3.5f, 5.5f, 1f, -1f, -2f, 3.5f, 7.5f,
        0.5f, -1f, -2f, 4f, 7.5f, 0.5f, 1f, -2f, 4f, 5.5f,
        0f, 0f, -1f, 0f,
        1f, 1f, -1.55f, 2.1f, 12.6f, 1f, -1f, -1.55f, 2.1f, 12.9f,
        1f, -1f, -2f, 2.4f, 12.9f, 1f, 1f, -2f, 2.4f, 12.6f,
        1f, 0f, 0f, 0f,
        0.5f, 1f, -2f, 2.1f, 12.6f, 0.5f, 1f, -1.55f, 2.1f, 12.9f,
        1f, 1f, -1.55f, 2.4f, 12.9f, 1f, 1f, -2f, 2.4f, 12.6f,
        0f, 1f, 0f, 0f,
        0.5f, -1f, -1.55f, 2.1f, 12.6f, 0.5f, -1f, -2f, 2.1f, 12.9f,
        1f, -1f, -2f, 2.4f, 12.9f, 1f, -1f, -1.55f, 2.4f, 12.6f,
        0f, -1f, 0f, 0f,
        1.5f, 0.5f, -2f, 3f, 6f, 1.5f, -0.5f, -2f, 3f, 7f,
        1f, -0.5f, -2f, 3.5f, 7f, 1f, 0.5f, -2f, 3.5f, 6f,
        0f, 0f, -1f, 0f,
        1.5f, 0.5f, -1.55f, 2.1f, 12.6f, 1.5f, -0.5f, -1.55f, 2.1f, 12.9f,
        1.5f, -0.5f, -2f, 2.4f, 12.9f, 1.5f, 0.5f, -2f, 2.4f, 12.6f,
        1f, 0f, 0f, 0f,
        1f, 0.5f, -2f, 2.1f, 12.6f, 1f, 0.5f, -1.55f, 2.1f, 12.9f,
        1.5f, 0.5f, -1.55f, 2.4f, 12.9f, 1.5f, 0.5f, -2f, 2.4f, 12.6f,
        0f, 1f, 0f, 0f,
        1f, -0.5f, -1.55f, 2.1f, 12.6f, 1f, -0.5f, -2f, 2.1f, 12.9f,
        1.5f, -0.5f, -2f, 2.4f, 12.9f, 1.5f, -0.5f, -1.55f, 2.4f, 12.6f,
        0f, -1f, 0f, 0f,
        -1.5f, 1f, -1.55f, 13f, 1f, -1.5f, -1f, -1.55f, 13f, 3f,
        -2f, -1f, -1.55f, 13.5f, 3f, -2f, 1f, -1.55f, 13.5f, 1f,
        0f, 0f, -1f, 0f,
        -2f, 1f, -1.55f, 2.1f, 12.6f, -2f, -1f, -1.55f, 2.1f, 12.9f,
        -2f, -1f, -1.05f, 2.4f, 12.9f, -2f, 1f, -1.05f, 2.4f, 12.6f,
        -1f, 0f, 0f, 0f,
        -2f, 1f, -1.55f, 2.1f, 12.6f, -2f, 1f, -1.05f, 2.1f, 12.9f,
        -1.5f, 1f, -1.05f, 2.4f, 12.9f, -1.5f, 1f, -1.55f, 2.4f, 12.6f,
        0f, 1f, 0f, 0f,
        -2f, -1f, -1.05f, 2.1f, 12.6f, -2f, -1f, -1.55f, 2.1f, 12.9f,
        -1.5f, -1f, -1.55f, 2.4f, 12.9f, -1.5f, -1f, -1.05f, 2.4f, 12.6f,
        0f, -1f, 0f, 0f,
        -1f, 1.5f, -1.55f, 12.5f, 0.5f, -1f, -1.5f, -1.55f, 12.5f, 3.5f,
        -1.5f, -1.5f, -1.55f, 13f, 3.5f, -1.5f, 1.5f, -1.55f, 13f, 0.5f,
        0f, 0f, -1f, 0f,
        -1.5f, 1.5f, -1.55f, 2.1f, 12.6f, -1.5f, -1.5f, -1.55f, 2.1f, 12.9f,
        -1.5f, -1.5f, -1.05f, 2.4f, 12.9f, -1.5f, 1.5f, -1.05f, 2.4f, 12.6f,
        -1f, 0f, 0f, 0f,
        -1.5f, 1.5f, -1.55f, 2.1f, 12.6f, -1.5f, 1.5f, -1.05f, 2.1f, 12.9f,
        -1f, 1.5f, -1.05f, 2.4f, 12.9f, -1f, 1.5f, -1.55f, 2.4f, 12.6f,
        0f, 1f, 0f, 0f,
        -1.5f, -1.5f, -1.05f, 2.1f, 12.6f, -1.5f, -1.5f, -1.55f, 2.1f, 12.9f,
        -1f, -1.5f, -1.55f, 2.4f, 12.9f, -1f, -1.5f, -1.05f, 2.4f, 12.6f,
        0f, -1f, 0f, 0f,
        1f, 2f, -1.55f, 10.5f, 0f, 1f, -2f, -1.55f, 10.5f, 4f,
        -1f, -2f, -1.55f, 12.5f, 4f, -1f, 2f, -1.55f, 12.5f, 0f,
        0f, 0f, -1f, 0f,
        -1f, 2f, -1.55f, 2.1f, 12.6f, -1f, -2f, -1.55f, 2.1f, 12.9f,
        -1f, -2f, -1.05f, 2.4f, 12.9f, -1f, 2f, -1.05f, 2.4f, 12.6f,
        -1f, 0f, 0f, 0f,
        1f, 2f, -1.05f, 2.1f, 12.6f, 1f, -2f, -1.05f, 2.1f, 12.9f,
        1f, -2f, -1.55f, 2.4f, 12.9f, 1f, 2f, -1.55f, 2.4f, 12.6f,
        1f, 0f, 0f, 0f,
        -1f, 2f, -1.55f, 2.1f, 12.6f, -1f, 2f, -1.05f, 2.1f, 12.9f,
        1f, 2f, -1.05f, 2.4f, 12.9f, 1f, 2f, -1.55f, 2.4f, 12.6f,
        0f, 1f, 0f, 0f,
        -1f, -2f, -1.05f, 2.1f, 12.6f, -1f, -2f, -1.55f, 2.1f, 12.9f,
        1f, -2f, -1.55f, 2.4f, 12.9f, 1f, -2f, -1.05f, 2.4f, 12.6f,
        0f, -1f, 0f, 0f,
        1.5f, 1.5f, -1.55f, 10f, 0.5f, 1.5f, -1.5f, -1.55f, 10f, 3.5f,
        1f, -1.5f, -1.55f, 10.5f, 3.5f, 1f, 1.5f, -1.55f, 10.5f, 0.5f,
        0f, 0f, -1f, 0f,
        1.5f, 1.5f, -1.05f, 2.1f, 12.6f, 1.5f, -1.5f, -1.05f, 2.1f, 12.9f,
        1.5f, -1.5f, -1.55f, 2.4f, 12.9f, 1.5f, 1.5f, -1.55f, 2.4f, 12.6f,
        1f, 0f, 0f, 0f,
        1f, 1.5f, -1.55f, 2.1f, 12.6f, 1f, 1.5f, -1.05f, 2.1f, 12.9f,
        1.5f, 1.5f, -1.05f, 2.4f, 12.9f, 1.5f, 1.5f, -1.55f, 2.4f, 12.6f,
        0f, 1f, 0f, 0f,
        1f, -1.5f, -1.05f, 2.1f, 12.6f, 1f, -1.5f, -1.55f, 2.1f, 12.9f,
        1.5f, -1.5f, -1.55f, 2.4f, 12.9f, 1.5f, -1.5f, -1.05f, 2.4f, 12.6f,
        0f, -1f, 0f, 0f,
        2f, 1f, -1.55f, 9.5f, 1f, 2f, -1f, -1.55f, 9.5f, 3f,
        1.5f, -1f, -1.55f, 10f, 3f, 1.5f, 1f, -1.55f, 10f, 1f,
        0f, 0f, -1f, 0f,
        2f, 1f, -1.05f, 2.1f, 12.6f, 2f, -1f, -1.05f, 2.1f, 12.9f,
        2f, -1f, -1.55f, 2.4f, 12.9f, 2f, 1f, -1.55f, 2.4f, 12.6f,
        1f, 0f, 0f, 0f,
        1.5f, 1f, -1.55f, 2.1f, 12.6f, 1.5f, 1f, -1.05f, 2.1f, 12.9f,
        2f, 1f, -1.05f, 2.4f, 12.9f, 2f, 1f, -1.55f, 2.4f, 12.6f,
        0f, 1f, 0f, 0f,
        1.5f, -1f, -1.05f, 2.1f, 12.6f, 1.5f, -1f, -1.55f, 2.1f, 12.9f,
        2f, -1f, -1.55f, 2.4f, 12.9f, 2f, -1f, -1.05f, 2.4f, 12.6f,
        0f, -1f, 0f, 0f,
        -0.75f, 0.25f, -1.05f, 14.1f, 12.6f, -0.75f, -0.25f, -1.05f, 14.1f, 12.9f,
        -0.75f, -0.25f, -0.2f, 14.4f, 12.9f, -0.75f, 0.25f, -0.2f, 14.4f, 12.6f,
        -1f, 0f, 0f, 0f,
        -0.75f, 0.25f, -1.05f, 14.1f, 12.6f, -0.75f, 0.25f, -0.2f, 14.1f, 12.9f,
        -0.25f, 0.25f, -0.2f, 14.4f, 12.9f, -0.25f, 0.25f, -1.05f, 14.4f, 12.6f,
        0f, 1f, 0f, 0f,
        -0.75f, -0.25f, -0.2f, 14.1f, 12.6f, -0.75f, -0.25f, -1.05f, 14.1f, 12.9f,
        -0.25f, -0.25f, -1.05f, 14.4f, 12.9f, -0.25f, -0.25f, -0.2f, 14.4f, 12.6f,
        0f, -1f, 0f, 0f,
        -0.25f, 0.75f, -1.05f, 14.1f, 12.6f, -0.25f, -0.75f, -1.05f, 14.1f, 12.9f,
        -0.25f, -0.75f, -0.2f, 14.4f, 12.9f, -0.25f, 0.75f, -0.2f, 14.4f, 12.6f,
        -1f, 0f, 0f, 0f,
        0.25f, 0.75f, -0.2f, 14.1f, 12.6f, 0.25f, -0.75f, -0.2f, 14.1f, 12.9f,
        0.25f, -0.75f, -1.05f, 14.4f, 12.9f, 0.25f, 0.75f, -1.05f, 14.4f, 12.6f,
        1f, 0f, 0f, 0f,
        -0.25f, 0.75f, -1.05f, 14.1f, 12.6f, -0.25f, 0.75f, -0.2f, 14.1f, 12.9f,
        0.25f, 0.75f, -0.2f, 14.4f, 12.9f, 0.25f, 0.75f, -1.05f, 14.4f, 12.6f,
        0f, 1f, 0f, 0f,
        -0.25f, -0.75f, -0.2f, 14.1f, 12.6f, -0.25f, -0.75f, -1.05f, 14.1f, 12.9f,
        0.25f, -0.75f, -1.05f, 14.4f, 12.9f, 0.25f, -0.75f, -0.2f, 14.4f, 12.6f,
        0f, -1f, 0f, 0f,
        0.75f, 0.25f, -0.2f, 14.1f, 12.6f, 0.75f, -0.25f, -0.2f, 14.1f, 12.9f,
        0.75f, -0.25f, -1.05f, 14.4f, 12.9f, 0.75f, 0.25f, -1.05f, 14.4f, 12.6f,
        1f, 0f, 0f, 0f,
        0.25f, 0.25f, -1.05f, 14.1f, 12.6f, 0.25f, 0.25f, -0.2f, 14.1f, 12.9f,
        0.75f, 0.25f, -0.2f, 14.4f, 12.9f, 0.75f, 0.25f, -1.05f, 14.4f, 12.6f,
        0f, 1f, 0f, 0f,
        0.25f, -0.25f, -0.2f, 14.1f, 12.6f, 0.25f, -0.25f, -1.05f, 14.1f, 12.9f,
        0.75f, -0.25f, -1.05f, 14.4f, 12.9f, 0.75f, -0.25f, -0.2f, 14.4f, 12.6f,
        0f, -1f, 0f, 0f
    };

    // Tripped flag, turned about its hinge; all on the instruments sprite.
    private static final float[] FLAG = {
        1.75f, 0f, -0.08f, 11.5f, 10.5f, 1.75f, -1.5f, -0.08f, 11.5f, 12f,
        -1.75f, -1.5f, -0.08f, 15f, 12f, -1.75f, 0f, -0.08f, 15f, 10.5f,
        0f, 0f, -1f, 0f,
        -1.75f, 0f, 0.12f, 8f, 10.5f, -1.75f, -1.5f, 0.12f, 8f, 12f,
        1.75f, -1.5f, 0.12f, 11.5f, 12f, 1.75f, 0f, 0.12f, 11.5f, 10.5f,
        0f, 0f, 1f, 0f,
        -1.75f, 0f, -0.08f, 4.1f, 12.6f, -1.75f, -1.5f, -0.08f, 4.1f, 12.9f,
        -1.75f, -1.5f, 0.12f, 4.4f, 12.9f, -1.75f, 0f, 0.12f, 4.4f, 12.6f,
        -1f, 0f, 0f, 0f,
        1.75f, 0f, 0.12f, 4.1f, 12.6f, 1.75f, -1.5f, 0.12f, 4.1f, 12.9f,
        1.75f, -1.5f, -0.08f, 4.4f, 12.9f, 1.75f, 0f, -0.08f, 4.4f, 12.6f,
        1f, 0f, 0f, 0f,
        -1.75f, 0f, -0.08f, 4.1f, 12.6f, -1.75f, 0f, 0.12f, 4.1f, 12.9f,
        1.75f, 0f, 0.12f, 4.4f, 12.9f, 1.75f, 0f, -0.08f, 4.4f, 12.6f,
        0f, 1f, 0f, 0f,
        -1.75f, -1.5f, 0.12f, 4.1f, 12.6f, -1.75f, -1.5f, -0.08f, 4.1f, 12.9f,
        1.75f, -1.5f, -0.08f, 4.4f, 12.9f, 1.75f, -1.5f, 0.12f, 4.4f, 12.6f,
        0f, -1f, 0f, 0f
    };

    // Lever armature, turned about PIVOT_Y / PIVOT_Z.
    private static final float[] ARMATURE = {
        // sprite 2 · iron: the arm
        12.75f, 12.25f, 9.25f, 0f, 0f, 12.75f, 11.85f, 9.25f, 0f, 0.4f,
        3.25f, 11.85f, 9.25f, 9.5f, 0.4f, 3.25f, 12.25f, 9.25f, 9.5f, 0f,
        0f, 0f, -1f, 2f,
        3.25f, 12.25f, 10.25f, 0f, 0f, 3.25f, 11.85f, 10.25f, 0f, 0.4f,
        12.75f, 11.85f, 10.25f, 9.5f, 0.4f, 12.75f, 12.25f, 10.25f, 9.5f, 0f,
        0f, 0f, 1f, 2f,
        3.25f, 12.25f, 9.25f, 0f, 0f, 3.25f, 11.85f, 9.25f, 0f, 0.4f,
        3.25f, 11.85f, 10.25f, 1f, 0.4f, 3.25f, 12.25f, 10.25f, 1f, 0f,
        -1f, 0f, 0f, 2f,
        12.75f, 12.25f, 10.25f, 0f, 0f, 12.75f, 11.85f, 10.25f, 0f, 0.4f,
        12.75f, 11.85f, 9.25f, 1f, 0.4f, 12.75f, 12.25f, 9.25f, 1f, 0f,
        1f, 0f, 0f, 2f,
        3.25f, 12.25f, 9.25f, 0f, 0f, 3.25f, 12.25f, 10.25f, 0f, 1f,
        12.75f, 12.25f, 10.25f, 9.5f, 1f, 12.75f, 12.25f, 9.25f, 9.5f, 0f,
        0f, 1f, 0f, 2f,
        3.25f, 11.85f, 10.25f, 0f, 0f, 3.25f, 11.85f, 9.25f, 0f, 1f,
        12.75f, 11.85f, 9.25f, 9.5f, 1f, 12.75f, 11.85f, 10.25f, 9.5f, 0f,
        0f, -1f, 0f, 2f,
        // sprite 1 · brass
        8.5f, 12.45f, 6.9f, 0f, 0f, 8.5f, 12.25f, 6.9f, 0f, 0.2f,
        7.5f, 12.25f, 6.9f, 1f, 0.2f, 7.5f, 12.45f, 6.9f, 1f, 0f,
        0f, 0f, -1f, 1f,
        7.5f, 12.45f, 12.6f, 0f, 0f, 7.5f, 12.25f, 12.6f, 0f, 0.2f,
        8.5f, 12.25f, 12.6f, 1f, 0.2f, 8.5f, 12.45f, 12.6f, 1f, 0f,
        0f, 0f, 1f, 1f,
        7.5f, 12.45f, 6.9f, 0f, 0f, 7.5f, 12.25f, 6.9f, 0f, 0.2f,
        7.5f, 12.25f, 12.6f, 5.7f, 0.2f, 7.5f, 12.45f, 12.6f, 5.7f, 0f,
        -1f, 0f, 0f, 1f,
        8.5f, 12.45f, 12.6f, 0f, 0f, 8.5f, 12.25f, 12.6f, 0f, 0.2f,
        8.5f, 12.25f, 6.9f, 5.7f, 0.2f, 8.5f, 12.45f, 6.9f, 5.7f, 0f,
        1f, 0f, 0f, 1f,
        7.5f, 12.45f, 6.9f, 0f, 0f, 7.5f, 12.45f, 12.6f, 0f, 5.7f,
        8.5f, 12.45f, 12.6f, 1f, 5.7f, 8.5f, 12.45f, 6.9f, 1f, 0f,
        0f, 1f, 0f, 1f,
        7.5f, 12.25f, 12.6f, 0f, 0f, 7.5f, 12.25f, 6.9f, 0f, 5.7f,
        8.5f, 12.25f, 6.9f, 1f, 5.7f, 8.5f, 12.25f, 12.6f, 1f, 0f,
        0f, -1f, 0f, 1f,
        // sprite 3 · silver
        8.35f, 12.25f, 11.8f, 0f, 0f, 8.35f, 11.9f, 11.8f, 0f, 0.35f,
        7.65f, 11.9f, 11.8f, 0.7f, 0.35f, 7.65f, 12.25f, 11.8f, 0.7f, 0f,
        0f, 0f, -1f, 3f,
        7.65f, 12.25f, 12.55f, 0f, 0f, 7.65f, 11.9f, 12.55f, 0f, 0.35f,
        8.35f, 11.9f, 12.55f, 0.7f, 0.35f, 8.35f, 12.25f, 12.55f, 0.7f, 0f,
        0f, 0f, 1f, 3f,
        7.65f, 12.25f, 11.8f, 0f, 0f, 7.65f, 11.9f, 11.8f, 0f, 0.35f,
        7.65f, 11.9f, 12.55f, 0.75f, 0.35f, 7.65f, 12.25f, 12.55f, 0.75f, 0f,
        -1f, 0f, 0f, 3f,
        8.35f, 12.25f, 12.55f, 0f, 0f, 8.35f, 11.9f, 12.55f, 0f, 0.35f,
        8.35f, 11.9f, 11.8f, 0.75f, 0.35f, 8.35f, 12.25f, 11.8f, 0.75f, 0f,
        1f, 0f, 0f, 3f,
        7.65f, 11.9f, 12.55f, 0f, 0f, 7.65f, 11.9f, 11.8f, 0f, 0.75f,
        8.35f, 11.9f, 11.8f, 0.7f, 0.75f, 8.35f, 11.9f, 12.55f, 0.7f, 0f,
        0f, -1f, 0f, 3f
    };

    // Output post glow, drawn lit while output is on.
    private static final float[] POST_GLOW = {
        6.75f, 4.875f, 14.75f, 10.5f, 8.5f, 6.75f, 3.625f, 14.75f, 10.5f, 9.5f,
        7.375f, 3.625f, 14.75f, 11f, 9.5f, 7.375f, 4.875f, 14.75f, 11f, 8.5f,
        0f, 0f, 1f, 0f,
        6.75f, 4.875f, 13.85f, 6.1f, 12.6f, 6.75f, 3.625f, 13.85f, 6.1f, 12.9f,
        6.75f, 3.625f, 14.75f, 6.4f, 12.9f, 6.75f, 4.875f, 14.75f, 6.4f, 12.6f,
        -1f, 0f, 0f, 0f,
        6.75f, 4.875f, 13.85f, 6.1f, 12.6f, 6.75f, 4.875f, 14.75f, 6.1f, 12.9f,
        7.375f, 4.875f, 14.75f, 6.4f, 12.9f, 7.375f, 4.875f, 13.85f, 6.4f, 12.6f,
        0f, 1f, 0f, 0f,
        6.75f, 3.625f, 14.75f, 6.1f, 12.6f, 6.75f, 3.625f, 13.85f, 6.1f, 12.9f,
        7.375f, 3.625f, 13.85f, 6.4f, 12.9f, 7.375f, 3.625f, 14.75f, 6.4f, 12.6f,
        0f, -1f, 0f, 0f,
        7.375f, 5.5f, 14.75f, 11f, 8f, 7.375f, 3f, 14.75f, 11f, 10f,
        8.625f, 3f, 14.75f, 12f, 10f, 8.625f, 5.5f, 14.75f, 12f, 8f,
        0f, 0f, 1f, 0f,
        7.375f, 5.5f, 13.85f, 6.1f, 12.6f, 7.375f, 3f, 13.85f, 6.1f, 12.9f,
        7.375f, 3f, 14.75f, 6.4f, 12.9f, 7.375f, 5.5f, 14.75f, 6.4f, 12.6f,
        -1f, 0f, 0f, 0f,
        8.625f, 5.5f, 14.75f, 6.1f, 12.6f, 8.625f, 3f, 14.75f, 6.1f, 12.9f,
        8.625f, 3f, 13.85f, 6.4f, 12.9f, 8.625f, 5.5f, 13.85f, 6.4f, 12.6f,
        1f, 0f, 0f, 0f,
        7.375f, 5.5f, 13.85f, 6.1f, 12.6f, 7.375f, 5.5f, 14.75f, 6.1f, 12.9f,
        8.625f, 5.5f, 14.75f, 6.4f, 12.9f, 8.625f, 5.5f, 13.85f, 6.4f, 12.6f,
        0f, 1f, 0f, 0f,
        7.375f, 3f, 14.75f, 6.1f, 12.6f, 7.375f, 3f, 13.85f, 6.1f, 12.9f,
        8.625f, 3f, 13.85f, 6.4f, 12.9f, 8.625f, 3f, 14.75f, 6.4f, 12.6f,
        0f, -1f, 0f, 0f,
        8.625f, 4.875f, 14.75f, 12f, 8.5f, 8.625f, 3.625f, 14.75f, 12f, 9.5f,
        9.25f, 3.625f, 14.75f, 12.5f, 9.5f, 9.25f, 4.875f, 14.75f, 12.5f, 8.5f,
        0f, 0f, 1f, 0f,
        9.25f, 4.875f, 14.75f, 6.1f, 12.6f, 9.25f, 3.625f, 14.75f, 6.1f, 12.9f,
        9.25f, 3.625f, 13.85f, 6.4f, 12.9f, 9.25f, 4.875f, 13.85f, 6.4f, 12.6f,
        1f, 0f, 0f, 0f,
        8.625f, 4.875f, 13.85f, 6.1f, 12.6f, 8.625f, 4.875f, 14.75f, 6.1f, 12.9f,
        9.25f, 4.875f, 14.75f, 6.4f, 12.9f, 9.25f, 4.875f, 13.85f, 6.4f, 12.6f,
        0f, 1f, 0f, 0f,
        8.625f, 3.625f, 14.75f, 6.1f, 12.6f, 8.625f, 3.625f, 13.85f, 6.1f, 12.9f,
        9.25f, 3.625f, 13.85f, 6.4f, 12.9f, 9.25f, 3.625f, 14.75f, 6.4f, 12.6f,
        0f, -1f, 0f, 0f
    };

}
