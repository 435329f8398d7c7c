/*
 * Renders the staff item as separate baked part models, each drawn through one shared pose stack
 * with its own transform, and animates them from per-holder motion state. renderByItem works out
 * the holder, the hand and whether the local player is using the staff in the main arm. It then
 * finds or creates that holder's Motion and steps the aim yaw, needle, bubble and hanging hook by
 * elapsed wall time. It draws the static parts, crank, line and hook, and finally the compass head
 * with the vanes, wheel and glasses nested inside it. The wheel angle is one instance-level state
 * for the local player, and sweep evicts stale motions once a second.
 */
package com.alsator.surveyor.client;

import com.alsator.surveyor.SurveyorStaffItem;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Item renderer for the Surveyor's Staff. Each piece is its own model ({@code jacob/*.json}) placed
 * by pose alone; the compass aim, needle, bubble, vanes, mode wheel, crank and hanging hook are
 * animated here.
 *
 * <p>Motion state is kept per holder, keyed by entity, first-person view and hand.
 */
public final class SurveyorStaffRenderer extends BlockEntityWithoutLevelRenderer {

    /**
     * Each id resolves through part() to a standalone model, which draw looks up by this id on
     * every call.
     */
    public static final ResourceLocation STAFF = part("staff");
    public static final ResourceLocation COMPASS = part("compass");
    public static final ResourceLocation NEEDLE = part("needle");
    public static final ResourceLocation BUBBLE = part("bubble");
    public static final ResourceLocation VANE_FRONT = part("vane_front");
    public static final ResourceLocation VANE_REAR = part("vane_rear");
    public static final ResourceLocation WHEEL = part("wheel");

    public static final ResourceLocation GLASS_0 = part("glass0");
    public static final ResourceLocation GLASS_1 = part("glass1");
    public static final ResourceLocation GLASS_2 = part("glass2");
    public static final ResourceLocation GLASS_3 = part("glass3");
    public static final ResourceLocation DETENT = part("detent");
    public static final ResourceLocation REEL = part("reel");
    public static final ResourceLocation CRANK = part("crank");
    public static final ResourceLocation LINE = part("line");

    public static final ResourceLocation HOOK = part("hook");

    /**
     * All sixteen part ids, one per model that draw may request.
     */
    public static final ResourceLocation[] PARTS = {
            STAFF, COMPASS, NEEDLE, BUBBLE, VANE_FRONT, VANE_REAR, WHEEL,
            GLASS_0, GLASS_1, GLASS_2, GLASS_3, DETENT, REEL, CRANK, LINE, HOOK
    };

    /**
     * Order must match mode ordinals: the glass loop pairs GLASSES[i] with StaffMode.byOrdinal(i)
     * and places it at wheel angle 90*i, so four entries fill four quarter positions.
     */
    static final ResourceLocation[] GLASSES = {GLASS_0, GLASS_1, GLASS_2, GLASS_3};

    /** Head parts that are drawn raised by {@link #HEAD_LIFT}. */
    static final Set<ResourceLocation> LIFTED = Set.of(
            COMPASS, NEEDLE, BUBBLE, VANE_FRONT, VANE_REAR, WHEEL,
            GLASS_0, GLASS_1, GLASS_2, GLASS_3, DETENT);

    /** Upward offset applied to the {@link #LIFTED} parts when drawn. */
    static final float HEAD_LIFT = 1.0f;

    /**
     * Pivots are in unlifted model coordinates; draw adds HEAD_LIFT inside the already rotated
     * frame, so the head rotations still turn about these points.
     */
    static final float BALL_X = 0.5f, BALL_Y = 1.7875f, BALL_Z = 0.5f;
    static final float NEEDLE_Y = 1.996875f;
    static final float VANE_Y = 1.98125f;
    static final float VANE_FRONT_Z = -0.11875f;
    static final float VANE_REAR_Z = 1.11875f;

    static final float WHEEL_X = 0.625f, WHEEL_Y = 2.48125f, WHEEL_Z = 1.16875f;
    static final float DETENT_X = 0.7125f;
    static final float DETENT_Y = 2.675f;
    static final float DETENT_Z = 1.171875f;

    static final float REEL_X = 0.1875f, REEL_Y = 1.20625f, REEL_Z = 0.5f;
    static final float NOZZLE_X = 0.2625f, NOZZLE_Y = 0.975f, NOZZLE_Z = 0.5f;
    /**
     * Scale of the line model along its own axis, applied about the nozzle.
     */
    static final float LINE_REST = 1.2f;
    static final float HOOK_DROP = 1.45f;
    /**
     * Crank degrees per block of line paid out, e.g. 2.5 blocks turns the crank 225 degrees.
     */
    static final double CRANK_PER_BLOCK = 90;
    /**
     * Half-width in degrees of the slit window; glasses sit 90 degrees apart, so at most one can
     * fall within ±20.
     */
    static final double GLASS_AT_SLIT = 20;
    /**
     * Unlit glasses have each colour channel multiplied by this factor.
     */
    static final float GLASS_DIM = 0.62f;
    /**
     * The lit glass divides each channel by this and clamps to 1, so a channel of 0.5 becomes
     * about 0.58.
     */
    static final float GLASS_GREY = 0.8627451f;
    /**
     * Attack-animation threshold; only the frame that crosses it from below knocks the needle.
     */
    static final float STRIKE = 0.25f;

    /**
     * Seconds without a frame before the next frame counts as a fresh draw; IN_WORLD is the block
     * distance for motion to run, LOOK_REACH the blocks along the view used as a fallback aim.
     */
    static final double REDRAW_GAP = 0.3;
    static final double IN_WORLD = 3;
    static final double LOOK_REACH = 32;
    static final long FORGET_NANOS = 5_000_000_000L;

    /** Per-holder animation state. */
    private static final class Motion {
        /**
         * seenNanos is the last frame time, with 0 meaning never seen; drawnNanos is the start of
         * the current showing and drives the vanes.
         */
        long seenNanos, drawnNanos;
        /**
         * False forces the next frame to snap yaw straight to the target instead of following.
         */
        boolean aimed;
        double yaw, lastYaw;
        float lastSwing;
        /**
         * Only its parity is used, to alternate the knock direction.
         */
        int knocks;
        final StaffMotion.Needle needle = new StaffMotion.Needle();
        final StaffMotion.Spring bubble = new StaffMotion.Spring(9, 0.35);
        final StaffMotion.Bob hook = new StaffMotion.Bob();
    }

    /**
     * Key is entity id shifted left two bits, with bit 1 for first-person and bit 0 for left hand;
     * e.g. id 5, first person, left hand gives 23.
     */
    private final Map<Long, Motion> motions = new HashMap<>();
    /**
     * Time of the last sweep in nanoseconds.
     */
    private long lastSweep;

    // Wheel state belongs to the local player; it only advances while the staff is in use.
    private StaffMode wheelMode;
    /**
     * Wheel endpoints in degrees within the current turn; wheelNow is the last returned angle and
     * becomes the start of the next turn.
     */
    private double wheelFrom, wheelTo, wheelNow;

    /**
     * Created on first get() and reused, so motions and wheel state persist across frames.
     */
    private static SurveyorStaffRenderer instance;

    private SurveyorStaffRenderer() {
        // Takes the dispatcher and entity models from the running client, so get() must not run
        // before the client instance exists.
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                Minecraft.getInstance().getEntityModels());
    }

    public static SurveyorStaffRenderer get() {
        return instance != null ? instance : (instance = new SurveyorStaffRenderer());
    }

    private static ResourceLocation part(String name) {
        return ResourceLocation.fromNamespaceAndPath("create_stats", "item/surveyor_staff/jacob/" + name);
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext ctx, PoseStack pose,
                             MultiBufferSource buffers, int light, int overlay) {
        Minecraft mc = Minecraft.getInstance();
        // First-person contexts use the local player; other contexts use StaffHolders.current(),
        // which may be null and then disables motion and use.
        boolean firstPerson = ctx.firstPerson();
        LivingEntity holder = firstPerson ? mc.player : StaffHolders.current();
        boolean leftHand = ctx == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || ctx == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
        // Drawn in the hand that is not the holder's main arm.
        boolean mirrored = holder != null && leftHand != (holder.getMainArm() == HumanoidArm.LEFT);
        // Example: a right-handed player drawing the staff in the left hand gives leftHand true
        // and a main arm that is not left, so mirrored; only the local player's main-arm copy is
        // in use.
        boolean inUse = holder != null && holder == mc.player && !mirrored;

        long now = Util.getNanos();
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(true);
        sweep(now);

        // Copy taken before any part transform; its positions are camera-relative, which is why
        // the eye position is added to get world points.
        Matrix4f pose32 = new Matrix4f(pose.last().pose());
        Vec3 eye = mc.gameRenderer.getMainCamera().getPosition();

        // The compass ball's world position decides both the live levelling and whether motion runs.
        Vector4f ball = pose32.transform(new Vector4f(BALL_X, BALL_Y, BALL_Z, 1f));
        // A null holder, or a pose whose ball lands 3 or more blocks from the holder's eyes, gets
        // no Motion and is drawn at rest angles.
        boolean near = holder != null && holder.getEyePosition(partial)
                .distanceTo(eye.add(ball.x(), ball.y(), ball.z())) < IN_WORLD;
        Motion motion = near
                ? motions.computeIfAbsent(((long) holder.getId() << 2)
                | (firstPerson ? 2L : 0L) | (leftHand ? 1L : 0L), key -> new Motion())
                : null;
        // Seconds since this holder's previous frame, 0 on its first frame.
        double gap = motion == null || motion.seenNanos == 0 ? 0 : (now - motion.seenNanos) / 1e9;
        boolean drawn = false;
        if (motion != null) {
            // First sight or a pause over 0.3 s restarts the vanes, makes yaw snap, and passes
            // infinite elapsed time to the needle, bubble and hook steps.
            if (motion.seenNanos == 0 || gap > REDRAW_GAP) {
                motion.drawnNanos = now;
                motion.aimed = false;
                drawn = true;
            }
            motion.seenNanos = now;
        }
        double elapsed = drawn ? Double.POSITIVE_INFINITY : gap;

        double yaw = 0, needle = 0;
        float bubble = 0;
        if (motion != null) {
            Vec3 aim = target(holder, inUse, partial);
            // Yaw comes from the horizontal offset between the aim point and the ball's world
            // position, eye plus ball.
            double want = StaffMotion.yaw(aim.x - eye.x - ball.x(), aim.z - eye.z - ball.z());
            if (!motion.aimed) {
                motion.yaw = motion.lastYaw = want;  // arrive pointing where you look
                motion.aimed = true;
            } else {
                motion.yaw = StaffMotion.follow(motion.yaw, want, gap, 0.12);
            }
            // Rate from the shortest arc, zero across a long break.
            double track = gap > 0 && gap <= 0.5 ? StaffMotion.wrap(motion.yaw - motion.lastYaw) / gap : 0;
            motion.lastYaw = motion.yaw;

            // The rising edge of the attack swing knocks the needle and bubble, alternating sides.
            float swing = !mirrored ? strikeSwing(holder, partial) : 0;
            // Holding the swing past the threshold does not retrigger; the first knock is +170 and
            // +9, the next -170 and -9.
            if (motion.lastSwing < STRIKE && swing >= STRIKE) {
                double sign = (motion.knocks++ & 1) == 0 ? 1 : -1;
                motion.needle.kick(sign * 170.0);
                motion.bubble.kick(sign * 9.0);
            }
            motion.lastSwing = swing;

            motion.needle.step(elapsed, track);
            yaw = motion.yaw;
            // The needle is drawn inside the yaw-rotated head, so its angle is taken relative to
            // the head's yaw.
            needle = StaffMotion.wrap(motion.needle.heading() - motion.yaw);
            // Clamped to ±1.8 and later divided by 16, so the bubble shifts at most 0.1125 along
            // x.
            bubble = (float) Math.max(-1.8, Math.min(1.8, motion.bubble.step(-0.004 * track, elapsed)));
        }

        // Seconds since the staff was drawn; vanes settle over this time.
        double moved = motion == null ? 60.0 : (now - motion.drawnNanos) / 1e9;
        float frontVane = (float) -StaffMotion.vane(moved, 0.1);
        float rearVane = (float) StaffMotion.vane(moved, 0.2);
        // -1 when not in use or when no mode change is known; it drives both the wheel turn and
        // the glass flash.
        double age = inUse ? ticksSinceModeChange(mc, partial) : -1;
        double wheel = inUse ? wheelAngle(StaffInput.mode(), age) : 0;
        boolean out = inUse && ChalkLine.out();

        if (inUse && motion != null) {
            // Report the chalk nozzle's position: screen space in first person, world space otherwise.
            Vector4f tip = pose32.transform(new Vector4f(NOZZLE_X, NOZZLE_Y, NOZZLE_Z, 1f));
            if (firstPerson) {
                Vector4f view = new Vector4f(tip).mul(RenderSystem.getModelViewMatrix());
                Vector4f clip = new Vector4f(view).mul(RenderSystem.getProjectionMatrix());
                // Perspective divide; points behind the camera are skipped.
                if (clip.w() > 1e-6f) {
                    ChalkLine.handNozzle(clip.x() / clip.w(), clip.y() / clip.w(), view.z(), now);
                }
            } else {
                ChalkLine.worldNozzle(eye.x + tip.x(), eye.y + tip.y(), eye.z + tip.z(), now);
            }
        }

        ModelBlockRenderer models = mc.getBlockRenderer().getModelRenderer();
        // Every part shares the cutout block-sheet buffer; only the flash pass uses another.
        VertexConsumer solid = buffers.getBuffer(Sheets.cutoutBlockSheet());

        // Static furniture.
        draw(models, pose, solid, STAFF, 1, 1, 1, light, overlay);
        draw(models, pose, solid, REEL, 1, 1, 1, light, overlay);

        pose.pushPose();
        // Crank turns about the x axis through the reel point, and only the local player's in-use
        // copy shows line paid out.
        about(pose, REEL_X, REEL_Y, REEL_Z, new Quaternionf().rotationX(
                (float) Math.toRadians(inUse ? ChalkLine.paidOut() * CRANK_PER_BLOCK : 0)));
        draw(models, pose, solid, CRANK, 1, 1, 1, light, overlay);
        pose.popPose();

        // Direction the hook hangs, in model space.
        Vector3f down = new Vector3f(0, -1, 0);
        if (motion != null) {
            // The crank push was popped, so this is the unmodified item frame again.
            Matrix4f frame = pose.last().pose();
            Vector4f seat = frame.transform(new Vector4f(NOZZLE_X, NOZZLE_Y, NOZZLE_Z, 1f));
            // The distance between the transformed nozzle and a point below it is the line's
            // length at the current render scale, which the hook bob uses.
            Vector4f foot = frame.transform(
                    new Vector4f(NOZZLE_X, 0.80937505f, NOZZLE_Z, 1f));
            double real = Math.sqrt(sq(foot.x() - seat.x()) + sq(foot.y() - seat.y())
                    + sq(foot.z() - seat.z()));
            motion.hook.step(eye.x + seat.x(), eye.y + seat.y(), eye.z + seat.z(), real, elapsed);
            double[] hang = motion.hook.hang();
            // The hang vector is in world axes; the inverse of the frame's 3x3 brings it into
            // model space, and a near-zero result falls back to straight down.
            new Matrix3f(frame).invert().transform(
                    down.set((float) hang[0], (float) hang[1], (float) hang[2]));
            if (down.lengthSquared() > 1e-12f) {
                down.normalize();
            } else {
                down.set(0, -1, 0);
            }
        }
        // Line and hook are hidden while the chalk line is out.
        if (!out) {
            pose.pushPose();
            pose.translate(NOZZLE_X, NOZZLE_Y, NOZZLE_Z);
            // Rotating straight down onto the hang direction swings the line and hook together
            // about the nozzle.
            pose.mulPose(new Quaternionf().rotationTo(new Vector3f(0, -1, 0), down));
            pose.pushPose();
            pose.scale(1, LINE_REST, 1);
            pose.translate(-NOZZLE_X, -NOZZLE_Y, -NOZZLE_Z);
            draw(models, pose, solid, LINE, 1, 1, 1, light, overlay);
            pose.popPose();
            // Hook offset along the rotated line direction.
            pose.translate(0, -0.075f, 0);
            pose.translate(-NOZZLE_X, -NOZZLE_Y, -NOZZLE_Z);
            draw(models, pose, solid, HOOK, 1, 1, 1, light, overlay);
            pose.popPose();
        }

        // Compass head: levelled when near, turned to the aimed yaw.
        pose.pushPose();
        // Levelling and yaw both pivot about the ball; this push stays open until the final pop.
        pose.translate(BALL_X, BALL_Y, BALL_Z);
        if (near) {
            pose.mulPose(levelling(pose32));
        }
        pose.mulPose(new Quaternionf().rotationY((float) Math.toRadians(yaw)));
        pose.translate(-BALL_X, -BALL_Y, -BALL_Z);
        draw(models, pose, solid, COMPASS, 1, 1, 1, light, overlay);

        pose.pushPose();
        about(pose, BALL_X, NEEDLE_Y, BALL_Z, new Quaternionf().rotationY((float) Math.toRadians(needle)));
        draw(models, pose, solid, NEEDLE, 1, 1, 1, light, overlay);
        pose.popPose();

        pose.pushPose();
        // Bubble offset is in sixteenths of a block.
        pose.translate(bubble / 16, 0, 0);
        draw(models, pose, solid, BUBBLE, 1, 1, 1, light, overlay);
        pose.popPose();

        pose.pushPose();
        about(pose, BALL_X, VANE_Y, VANE_FRONT_Z, new Quaternionf().rotationX((float) Math.toRadians(frontVane)));
        draw(models, pose, solid, VANE_FRONT, 1, 1, 1, light, overlay);
        pose.popPose();

        // This push stays open until after the glasses, so the detent, wheel and glasses are all
        // drawn within the rear vane's tilt.
        pose.pushPose();
        about(pose, BALL_X, VANE_Y, VANE_REAR_Z, new Quaternionf().rotationX((float) Math.toRadians(rearVane)));
        draw(models, pose, solid, VANE_REAR, 1, 1, 1, light, overlay);

        pose.pushPose();
        // The detent pivots the opposite way to StaffMotion.detent(wheel).
        about(pose, DETENT_X, DETENT_Y, DETENT_Z, new Quaternionf().rotationZ(
                (float) Math.toRadians(-StaffMotion.detent(wheel))));
        draw(models, pose, solid, DETENT, 1, 1, 1, light, overlay);
        pose.popPose();

        // Applied without its own push, so the glasses that follow turn with the wheel.
        about(pose, WHEEL_X, WHEEL_Y, WHEEL_Z, new Quaternionf().rotationZ((float) Math.toRadians(wheel)));
        draw(models, pose, solid, WHEEL, 1, 1, 1, light, overlay);

        // The glass at the wheel's slit shows its mode colour at full brightness, the rest are
        // dimmed; the lit one also gets an emissive pass while the mode-change flash lasts.
        int lit = -1;
        float[] bright = new float[3];
        for (int i = 0; i < GLASSES.length; i++) {
            int rgb = StaffMode.byOrdinal(i).colour;
            float r = ((rgb >> 16) & 0xff) / 255f;
            float g = ((rgb >> 8) & 0xff) / 255f;
            float b = (rgb & 0xff) / 255f;
            // The wheel settles at -90 times the mode ordinal; for mode 2 the wheel is -180, glass
            // 2 wraps to 0 and lights, while glass 0 stays at -180 and is dimmed.
            if (inUse && Math.abs(StaffMotion.wrap(90 * i + wheel)) < GLASS_AT_SLIT) {
                lit = i;
                bright[0] = Math.min(1, r / GLASS_GREY);
                bright[1] = Math.min(1, g / GLASS_GREY);
                bright[2] = Math.min(1, b / GLASS_GREY);
                draw(models, pose, solid, GLASSES[i], bright[0], bright[1], bright[2],
                        LightTexture.FULL_BRIGHT, overlay);
            } else {
                draw(models, pose, solid, GLASSES[i], r * GLASS_DIM, g * GLASS_DIM, b * GLASS_DIM, light, overlay);
            }
        }
        // With age -1 when not in use, lit stays -1 anyway and no glow pass runs.
        float lift = (float) StaffMotion.flash(age);
        if (lit >= 0 && lift > 0.01f) {
            // Second pass of the same glass in the eyes render type, scaled by the flash strength.
            VertexConsumer glow = buffers.getBuffer(RenderType.eyes(TextureAtlas.LOCATION_BLOCKS));
            draw(models, pose, glow, GLASSES[lit], bright[0] * lift, bright[1] * lift, bright[2] * lift,
                    LightTexture.FULL_BRIGHT, overlay);
        }

        pose.popPose();  // rear vane, wheel and glasses
        pose.popPose();  // compass head
    }

    /**
     * Uses the hovered pick point when the local player is in use and something is picked,
     * otherwise a point 32 blocks along the view.
     */
    private static Vec3 target(LivingEntity player, boolean inUse, float partial) {
        if (inUse) {
            StaffPicking.Pick pick = StaffInput.hover();
            if (pick.kind() != StaffPicking.Kind.NONE) {
                return pick.point();
            }
        }
        return player.getEyePosition(partial).add(player.getViewVector(partial).scale(LOOK_REACH));
    }

    /** Main-hand attack swing while a staff is held in the main hand, else zero. */
    private static float strikeSwing(LivingEntity player, float partial) {
        // An off-hand staff never knocks, and a null swinging arm counts as the main hand.
        if (!(player.getMainHandItem().getItem() instanceof SurveyorStaffItem)) {
            return 0;
        }
        if (player.swingingArm != null && player.swingingArm != InteractionHand.MAIN_HAND) {
            return 0;
        }
        return player.getAttackAnim(partial);
    }

    private double wheelAngle(StaffMode mode, double wheel) {
        // First call snaps straight to the mode's angle, -90 degrees per ordinal, with no turn.
        if (wheelMode == null) {
            wheelMode = mode;
            wheelTo = wheelNow = -90.0 * mode.ordinal();
            wheelFrom = wheelTo;
        } else if (mode != wheelMode) {
            // Rebase to the current turn, then head for the new mode along the shortest way.
            double turns = 360 * Math.floor(wheelTo / 360);
            wheelFrom = wheelNow - turns;
            wheelTo = wheelTo - turns + StaffMotion.quarters(wheelMode.ordinal(), mode.ordinal(), StaffMode.values().length);
            wheelMode = mode;
        }
        // The wheel parameter carries the ticks since the mode change, which StaffMotion.wheel
        // uses to place the wheel between the two ends.
        wheelNow = StaffMotion.wheel(wheelFrom, wheelTo, wheel);
        return wheelNow;
    }

    private static double ticksSinceModeChange(Minecraft mc, float partial) {
        long changed = StaffInput.modeChangedAt();
        // -1 also covers a change time ahead of the current game time; otherwise the result is
        // whole ticks plus the partial tick.
        if (changed == Long.MIN_VALUE || mc.level == null) {
            return -1;
        }
        long delta = mc.level.getGameTime() - changed;
        return delta < 0 ? -1 : delta + partial;
    }

    /** Rotation that undoes the pose's own rotation, with its uniform scale divided out. */
    private static Quaternionf levelling(Matrix4f pose) {
        Matrix3f frame = new Matrix3f(pose);
        // Cube root of the determinant recovers a uniform scale, e.g. 0.5 gives a determinant of
        // 0.125; the negated test also rejects NaN.
        float scale = (float) Math.cbrt(Math.abs(frame.determinant()));
        if (!(scale > 1e-6f)) {
            return new Quaternionf();
        }
        // For a pure rotation the transpose is its inverse.
        return frame.scale(1f / scale).transpose().getNormalizedRotation(new Quaternionf());
    }

    /** Tilt about an axis through a model-space point. */
    private static void about(PoseStack pose, float x, float y, float z, Quaternionf tilt) {
        pose.translate(x, y, z);
        pose.mulPose(tilt);
        pose.translate(-x, -y, -z);
    }

    private static void draw(ModelBlockRenderer renderer, PoseStack pose, VertexConsumer out,
                             ResourceLocation model, float r, float g, float b, int light, int overlay) {
        // Looked up from the model manager on every draw call rather than cached.
        BakedModel baked = Minecraft.getInstance().getModelManager()
                .getModel(ModelResourceLocation.standalone(model));
        boolean lifted = LIFTED.contains(model);
        // Lifted parts rise in the current, already rotated frame, and the push keeps the lift
        // from leaking into later parts.
        if (lifted) {
            pose.pushPose();
            pose.translate(0, HEAD_LIFT, 0);
        }
        renderer.renderModel(pose.last(), out, null, baked, r, g, b, light, overlay, ModelData.EMPTY, null);
        if (lifted) {
            pose.popPose();
        }
    }

    /** At most once a second, drops holders not seen for a while. */
    private void sweep(long now) {
        // The first call compares against lastSweep's initial value of zero.
        if (now - lastSweep < 1_000_000_000L) {
            return;
        }
        lastSweep = now;
        Iterator<Motion> it = motions.values().iterator();
        while (it.hasNext()) {
            // Holders unseen for over five seconds lose their state and restart as fresh draws
            // when seen again.
            if (now - it.next().seenNanos > FORGET_NANOS) {
                it.remove();
            }
        }
    }

    private static double sq(double v) {
        return v * v;
    }
}
