/*
 * Implements a held item whose right-click, handled only on the server, joins two picked
 * contraptions with a rotary joint, or removes joints when sneaking. use() resolves the aimed
 * contraption through pick(), which tries a block-precise ray clip against each sub-level and
 * falls back to the anchor nearest the view ray. The first pick is kept per player in the static
 * PENDING map. The second pick calls createHinge, which expresses the midpoint pivot and a world
 * axis in each body's frame and registers the joint with HingeJointManager. PENDING is shared by
 * every player and level and is cleared only by a finished attempt, a sneak unlink or clear, or
 * clearPending.
 */
package com.alsator.item;

import com.alsator.flight.bridge.HingeConstraintBridge;
import com.alsator.flight.hinge.HingeJoint;
import com.alsator.flight.hinge.HingeJointManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * The Hinge. Joins two contraptions together with a rotary joint
 * (see {@link HingeJointManager}).
 *
 * <ul>
 *   <li>Point at a contraption and right-click to mark anchor A.</li>
 *   <li>Point at a second contraption and right-click to mark anchor B — the hinge
 *       is created between the two.</li>
 *   <li>Shift-right-click a hinged contraption to remove every joint it belongs to.</li>
 * </ul>
 *
 * <p>Picking is done on the server: it casts its own ray from the player's eye into
 * all contraptions, so where exactly you aim on the contraption is the anchor point.</p>
 */
public class HingeItem extends Item {

    /** Pending first-anchor: contraption subLevelId + world hit, plus the chosen axis. */
    private record Pending(UUID subId, Vec3 hit, boolean doorAxis) {
    }

    /** A resolved pick: the contraption under the aim + the exact world point hit. */
    private record Pick(UUID subId, Vec3 hit) {
    }

    /** playerUUID → first pending anchor. */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    /** Server-side cast distance for the aim ray. */
    private static final double PICK_REACH = 96.0;
    /** A contraption's anchor must be within this distance of the aim ray to count. */
    private static final double MAX_PICK_PERP = 24.0;
    /**
     * The two anchor hit points must be at most 8 blocks apart in straight-line world distance. A
     * farther second click is rejected and leaves A pending.
     */
    private static final double MAX_LINK_DISTANCE = 8.0;

    public HingeItem(Properties properties) {
        super(properties);
    }

    /** Drop any pending first-anchor for a player. */
    public static void clearPending(UUID playerId) {
        // Removing a player with no pending anchor does nothing.
        PENDING.remove(playerId);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client only gets the sided success result for the hand animation; all picking and
        // state changes run on the server. The instanceof pattern also binds sl for the rest of
        // the method.
        if (level.isClientSide() || !(level instanceof ServerLevel sl)) {
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
        }

        // When the bridge is unavailable the player gets a message and nothing else changes,
        // including any pending anchor.
        if (!HingeConstraintBridge.isAvailable()) {
            msg(player, Component.translatable("message.create_stats.hinge.unavailable"), ChatFormatting.RED);
            return InteractionResultHolder.success(stack);
        }

        // Sneaking does two jobs: it first tries to unlink, and if nothing was removed it falls
        // through and selects the fold axis for a new anchor.
        boolean breaking = player.isShiftKeyDown();

        HingeJointManager mgr = HingeJointManager.get(sl);

        // Shift-right-click a hinged contraption → break every joint it belongs to.
        if (breaking) {
            // Unlinking uses only the anchor-distance pick, so the aim only has to pass within
            // MAX_PICK_PERP of a contraption's anchor, not hit its blocks.
            Pick aimed = pickByAnchor(sl, player);
            if (aimed != null) {
                int removed = mgr.removeJointsInvolving(aimed.subId);
                // Only a non-zero removal ends the click here. With no aimed contraption, or one
                // with no joints, control falls through, so sneak-clicking an unhinged contraption
                // marks or completes a fold-axis anchor.
                if (removed > 0) {
                    PENDING.remove(player.getUUID());
                    feedbackUnlink(sl, aimed.hit);
                    // The plural unit key is used only when more than one joint was removed.
                    msg(player, Component.translatable("message.create_stats.hinge.removed",
                                    removed, Component.translatable(removed > 1
                                            ? "message.create_stats.hinge.unit.plural"
                                            : "message.create_stats.hinge.unit.singular")),
                            ChatFormatting.YELLOW);
                    return InteractionResultHolder.success(stack);
                }
            }
        }

        Pick pick = pick(sl, player);
        if (pick == null) {
            // A sneak-click that picks nothing discards the pending anchor. Otherwise, or when
            // nothing was pending, the player is told to aim at a contraption.
            if (breaking && PENDING.remove(player.getUUID()) != null) {
                msg(player, Component.translatable("message.create_stats.hinge.anchor_cleared"), ChatFormatting.YELLOW);
            } else {
                msg(player, Component.translatable("message.create_stats.hinge.aim"), ChatFormatting.GRAY);
            }
            return InteractionResultHolder.success(stack);
        }

        // Default: door hinge around the world Y axis.
        // Shift: a fold/flap hinge perpendicular to the A→B span.
        boolean doorAxis = !breaking;

        // The axis of the finished joint always comes from A's click. B's sneak state matters only
        // for the unlink attempt above.
        Pending pending = PENDING.get(player.getUUID());
        if (pending == null) {
            // First anchor (A): remember exactly what we hit on this contraption.
            PENDING.put(player.getUUID(), new Pending(pick.subId, pick.hit, doorAxis));
            feedbackPick(sl, pick.hit);
            msg(player, Component.translatable("message.create_stats.hinge.anchor_a",
                            Component.translatable(doorAxis ? "create_stats.hinge.axis.door"
                                    : "create_stats.hinge.axis.fold")),
                    ChatFormatting.AQUA);
            return InteractionResultHolder.success(stack);
        }

        // Picking the same contraption again keeps A pending, so the player can still choose a
        // different second one.
        if (pending.subId.equals(pick.subId)) {
            // Same contraption clicked twice — should join TWO different ones.
            msg(player, Component.translatable("message.create_stats.hinge.same"), ChatFormatting.RED);
            return InteractionResultHolder.success(stack);
        }

        // Example: A at (0,64,0) and B at (6,64,8) are 10 apart, which exceeds 8, so the link is
        // refused.
        double dist = pending.hit.distanceTo(pick.hit);
        if (dist > MAX_LINK_DISTANCE) {
            msg(player, Component.translatable("message.create_stats.hinge.too_far",
                            String.format("%.1f", dist)),
                    ChatFormatting.RED);
            return InteractionResultHolder.success(stack);
        }

        // Second anchor (B): create the joint between the contraption of A and the
        // contraption of B, pivoting at the mid-point of the two anchors. Preserve A's
        // original axis choice.
        boolean ok = createHinge(sl, pending, pick);
        // The entry is removed whether or not the hinge was built, so after a failure the player
        // must mark A again.
        PENDING.remove(player.getUUID()); // a fresh attempt next click
        if (ok) {
            feedbackLink(sl, midpoint(pending.hit, pick.hit));
            msg(player, Component.translatable("message.create_stats.hinge.created",
                            Component.translatable(pending.doorAxis ? "create_stats.hinge.axis.door"
                                    : "create_stats.hinge.axis.fold")),
                    ChatFormatting.GOLD);
            // The item is consumed only on success and only outside creative instabuild.
            if (!player.getAbilities().instabuild) stack.shrink(1); // one use per hinge
        } else {
            msg(player, Component.translatable("message.create_stats.hinge.failed"), ChatFormatting.RED);
        }
        return InteractionResultHolder.success(stack);
    }

    /** Build the rotary constraint A↔B using the two world anchors. */
    private static boolean createHinge(ServerLevel sl, Pending a, Pick b) {
        // Both sub-levels are looked up again by id at the second click. If either no longer
        // resolves, nothing changes.
        Object subA = HingeConstraintBridge.subLevelById(sl, a.subId);
        Object subB = HingeConstraintBridge.subLevelById(sl, b.subId);
        if (subA == null || subB == null) return false;

        HingeJointManager mgr = HingeJointManager.get(sl);
        // Only one joint per pair is kept. The old joint is removed before the new constraint is
        // attempted, so a later failure leaves the pair unjoined.
        HingeJoint existing = mgr.findJointBetween(a.subId, b.subId);
        if (existing != null) {
            // Replace any joint already linking these two contraptions.
            mgr.removeJoint(existing.jointId);
        }

        // Pivot at the mid-point of the two anchors.
        Vec3 pivotW = midpoint(a.hit, b.hit);
        // The pivot is converted to JOML because the bridge methods take Vector3d.
        Vector3d pivot = new Vector3d(pivotW.x, pivotW.y, pivotW.z);

        // Free axis in WORLD space, then converted into each body's local frame.
        Vector3d axisW;
        if (a.doorAxis) {
            axisW = new Vector3d(0, 1, 0); // world up
        } else {
            // Fold/flap: axis horizontal AND perpendicular to the A→B span.
            Vec3 span = b.hit.subtract(a.hit);
            // The span is flattened onto the horizontal plane, so crossing world up with it gives
            // a horizontal axis perpendicular to the span. Example: span (4,2,0) flattens to
            // (4,0,0), and (0,1,0)×(4,0,0) = (0,0,-4), which normalizes to (0,0,-1).
            Vec3 sh = new Vec3(span.x, 0, span.z);
            // If B is almost straight above or below A, the flattened span is near zero and the
            // cross product would be degenerate. The X direction is used instead, giving the axis
            // (0,0,-1).
            if (sh.lengthSqr() < 1.0e-6) sh = new Vec3(1, 0, 0);
            Vec3 fold = new Vec3(0, 1, 0).cross(sh).normalize();
            axisW = new Vector3d(fold.x, fold.y, fold.z);
        }
        // The same world pivot and axis are expressed in each body's own frame, so both sides of
        // the constraint coincide in the world when it is created.
        Vector3d localA = HingeConstraintBridge.worldToLocal(subA, pivot);
        Vector3d localB = HingeConstraintBridge.worldToLocal(subB, pivot);
        Vector3d axisA = HingeConstraintBridge.worldAxisToLocal(subA, axisW);
        Vector3d axisB = HingeConstraintBridge.worldAxisToLocal(subB, axisW);
        // Any failed conversion aborts before a constraint exists, so there is nothing to undo.
        if (localA == null || localB == null || axisA == null || axisB == null) return false;

        Object constraint = HingeConstraintBridge.createRotary(sl, subA, subB, localA, localB, axisA, axisB);
        if (constraint == null) return false;

        // The joint stores both ids and the local anchors and axes. handle keeps the opaque
        // constraint object the bridge returned.
        HingeJoint joint = new HingeJoint(UUID.randomUUID(), a.subId, b.subId, localA, localB, axisA, axisB);
        joint.handle = constraint;
        mgr.addJoint(joint);
        return true;
    }

    /**
     * Server-precise ray pick with a fallback to the closest contraption anchor.
     */
    @Nullable
    private static Pick pick(ServerLevel sl, Player player) {
        // The anchor fallback runs only when no contraption block was hit.
        Pick precise = pickPreciseEdge(sl, player);
        return precise != null ? precise : pickByAnchor(sl, player);
    }

    /**
     * Server-precise pick: cast a ray from the player's EYE and take the nearest
     * actual contraption block it hits. Each body is queried in its own local frame
     * so rotated contraptions raycast exactly; the hit is converted back to world space.
     */
    @Nullable
    private static Pick pickPreciseEdge(ServerLevel sl, Player player) {
        Vec3 eye = player.getEyePosition(1f);
        Object bestSub = null;
        Vec3 hit = null;
        double best = Double.MAX_VALUE;

        for (Object sub : HingeConstraintBridge.allServerSubLevels(sl)) {
            Vector3d anchorW = HingeConstraintBridge.worldAnchor(sub);
            if (anchorW == null) continue;
            // Sub-levels whose anchor is more than 160 from the eye are skipped before any raycast
            // is done.
            if (eye.distanceTo(new Vec3(anchorW.x, anchorW.y, anchorW.z)) > 160.0) continue;

            // A one-element array lets the lambda hand its result out, because captured locals
            // must be effectively final.
            Vec3[] local = new Vec3[1];
            // The eye and view vector are read again inside the callback rather than reusing eye.
            // The clip result is passed through localToWorld, so the ray is cast in the frame
            // withEntityLocal sets up for sub.
            HingeConstraintBridge.withEntityLocal(sub, player, () -> {
                Vec3 lEye = player.getEyePosition(1f);
                Vec3 lEnd = lEye.add(player.getViewVector(1f).scale(PICK_REACH));
                // The ray is PICK_REACH long, collides with block outline shapes and ignores
                // fluids.
                BlockHitResult bhr = sl.clip(new ClipContext(lEye, lEnd,
                        ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
                if (bhr.getType() == HitResult.Type.BLOCK) {
                    Vec3 hp = bhr.getLocation();
                    Vector3d hw = HingeConstraintBridge.localToWorld(sub,
                            new Vector3d(hp.x, hp.y, hp.z));
                    // Conversions that yield NaN or infinite coordinates are dropped, so such a
                    // body simply does not compete.
                    if (hw != null && Double.isFinite(hw.x) && Double.isFinite(hw.y)
                            && Double.isFinite(hw.z)) {
                        local[0] = new Vec3(hw.x, hw.y, hw.z);
                    }
                }
            });
            if (local[0] == null) continue;
            double d = eye.distanceTo(local[0]);
            // Hits farther than 100 from the eye are ignored. Across all bodies the nearest hit
            // wins, and on an exact tie the earlier one is kept.
            if (d <= 100.0 && d < best) {
                best = d;
                bestSub = sub;
                hit = local[0];
            }
        }
        if (bestSub == null) return null;
        UUID subId = HingeConstraintBridge.subLevelId(bestSub);
        // A winner with no id gives null here, which makes pick() try the anchor fallback.
        return subId == null ? null : new Pick(subId, hit);
    }

    /** Fallback: contraption anchor nearest to the aim ray, within a radius gate. */
    @Nullable
    private static Pick pickByAnchor(ServerLevel sl, Player player) {
        Vec3 eye = player.getEyePosition(1f);
        Vec3 dir = player.getViewVector(1f).normalize();

        Object bestSub = null;
        double bestPerp = Double.MAX_VALUE;
        Vec3 bestHit = null;
        for (Object sub : HingeConstraintBridge.allServerSubLevels(sl)) {
            Vector3d anchorW = HingeConstraintBridge.worldAnchor(sub);
            if (anchorW == null) continue;
            Vec3 c = new Vec3(anchorW.x, anchorW.y, anchorW.z);
            // along is the eye-to-anchor vector projected onto the unit view direction. Anchors
            // behind the player or beyond PICK_REACH are skipped.
            double along = c.subtract(eye).dot(dir);
            if (along < 0 || along > PICK_REACH) continue;
            Vec3 closest = eye.add(dir.scale(along));
            // Example: eye (0,0,0), dir (0,0,1), anchor (3,0,10) gives along 10, closest (0,0,10)
            // and perp 3, which is within 24, so the anchor is a candidate.
            double perp = closest.distanceTo(c);
            if (perp < bestPerp && perp <= MAX_PICK_PERP) {
                bestPerp = perp;
                bestSub = sub;
                // The recorded hit is the point on the ray nearest the anchor, not a point on the
                // contraption, and it becomes the anchor location.
                bestHit = closest;
            }
        }
        if (bestSub == null) return null;
        UUID bestId = HingeConstraintBridge.subLevelId(bestSub);
        return bestId == null ? null : new Pick(bestId, bestHit);
    }

    /** First-anchor marked: a tick + a few end rod particles where it pinned. */
    private static void feedbackPick(ServerLevel sl, Vec3 hit) {
        // A null player means everyone nearby hears the sound, including the user.
        sl.playSound(null, hit.x, hit.y, hit.z, SoundEvents.ITEM_FRAME_ADD_ITEM, SoundSource.PLAYERS, 0.7f, 1.4f);
        sl.sendParticles(ParticleTypes.END_ROD, hit.x, hit.y, hit.z, 6, 0.1, 0.1, 0.1, 0.01);
    }

    /** Hinge joined: confirming sounds + crit sparks at the pivot. */
    private static void feedbackLink(ServerLevel sl, Vec3 mid) {
        sl.playSound(null, mid.x, mid.y, mid.z, SoundEvents.IRON_DOOR_CLOSE, SoundSource.PLAYERS, 0.8f, 0.9f);
        sl.playSound(null, mid.x, mid.y, mid.z, SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.4f, 1.6f);
        sl.sendParticles(ParticleTypes.CRIT, mid.x, mid.y, mid.z, 16, 0.2, 0.2, 0.2, 0.1);
    }

    /** Hinge broken: a dull release + smoke at the picked point. */
    private static void feedbackUnlink(ServerLevel sl, Vec3 pt) {
        sl.playSound(null, pt.x, pt.y, pt.z, SoundEvents.ITEM_FRAME_REMOVE_ITEM, SoundSource.PLAYERS, 0.8f, 0.8f);
        sl.playSound(null, pt.x, pt.y, pt.z, SoundEvents.IRON_DOOR_OPEN, SoundSource.PLAYERS, 0.6f, 1.1f);
        sl.sendParticles(ParticleTypes.SMOKE, pt.x, pt.y, pt.z, 12, 0.2, 0.2, 0.2, 0.02);
    }

    private static Vec3 midpoint(Vec3 a, Vec3 b) {
        // Component-wise average of the two points.
        return new Vec3((a.x + b.x) * 0.5, (a.y + b.y) * 0.5, (a.z + b.z) * 0.5);
    }

    private static void msg(Player player, Component text, ChatFormatting color) {
        // Passing true shows the text on the action bar instead of in chat. The copy keeps the
        // caller's component unstyled.
        player.displayClientMessage(text.copy().withStyle(color), true);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        // The tooltip is the same two fixed lines for every stack.
        tooltip.add(Component.translatable("item.create_stats.hinge.tooltip.line1").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.create_stats.hinge.tooltip.line2").withStyle(ChatFormatting.DARK_GRAY));
    }
}
