/*
 * Turns the main-hand staff's clicks, scrolls and per-tick key state into edit, view and route
 * packets for the server, keeping all of its state in static fields. onClientTick runs every tick:
 * it keeps the server's looking flag current, refreshes the hovered pick, carries an armed move,
 * and drives the running gesture until the use key is released. onInteraction sends pick-block,
 * attack and use presses to middleClick, leftClick and rightClick. rightClick and the two use
 * hooks start gestures whose shared fields (stroke, gPathway, gNode, dragTo and the rest) are read
 * by finishGesture and then always wiped by cancelGesture. Radial picks come back through radial,
 * link picks through picked, and onLogout clears the session.
 */
package com.alsator.surveyor.client;

import com.alsator.registry.ModSounds;
import com.alsator.surveyor.PathwayOps;
import com.alsator.surveyor.SurveyorStaffItem;
import com.alsator.surveyor.core.Corner;
import com.alsator.surveyor.core.PathKind;
import com.alsator.surveyor.core.PathNode;
import com.alsator.surveyor.core.Pathway;
import com.alsator.surveyor.core.PathwayCodec;
import com.alsator.surveyor.core.Stop;
import com.alsator.surveyor.core.StopCondition;
import com.alsator.surveyor.core.StrokeSimplify;
import com.alsator.surveyor.network.RouteActionPacket;
import com.alsator.surveyor.network.RoutePickedPacket;
import com.alsator.surveyor.network.SurveyorEditPacket;
import com.alsator.surveyor.network.SurveyorViewPacket;
import com.alsator.vccmk4.client.PathwayBoardScreen;
import com.alsator.vccmk4.console.NodeRadial;
import com.simibubi.create.AllItems;
import com.simibubi.create.AllKeys;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side input of the Surveyor Staff: the current mode, the running gesture (stroke,
 * node or handle drag, brush), and the edit packets those gestures send to the server.
 */
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT)
public final class StaffInput {

    /**
     * Holds only static state and event handlers, so it is never instantiated.
     */
    private StaffInput() {
    }

    // ---- mode -----------------------------------------------------------------------------

    private static StaffMode mode = StaffMode.SURVEY;

    public static StaffMode mode() {
        return mode;
    }

    /**
     * Choosing the mode already in use does nothing, so re-selecting it neither drops the running
     * gesture nor replays the sound. A real change cancels any gesture without committing it. It
     * then stamps modeChangedAt with the level's game time, or 0 when no level is loaded.
     */
    public static void setMode(StaffMode next) {
        if (next == mode) return;
        mode = next;
        cancelGesture();
        Minecraft minecraft = Minecraft.getInstance();
        modeChangedAt = minecraft.level == null ? 0 : minecraft.level.getGameTime();
        sound(ModSounds.SURVEYOR_STAFF_MODE.get(), 1.0f, 0.45f);
    }

    /** Game time the mode last changed, so the HUD can flash it. */
    private static long modeChangedAt = Long.MIN_VALUE;

    /**
     * Stays Long.MIN_VALUE until the first mode change and again after logout.
     */
    public static long modeChangedAt() {
        return modeChangedAt;
    }

    // ---- selection ------------------------------------------------------------------------

    /** The line a click in survey mode appends to. */
    @Nullable
    private static UUID selected;

    @Nullable
    public static UUID selected() {
        return selected;
    }

    /**
     * The id is not checked against the cache here; beginStroke and finishStroke look it up when
     * they run, and treat a line missing from the cache as no selection, which makes a survey
     * click stake a new line.
     */
    public static void select(@Nullable UUID id) {
        selected = id;
    }

    /**
     * Refreshed every tick by onClientTick while the staff is held with no screen open, and reset
     * to NONE otherwise; onScroll reads it instead of picking again.
     */
    private static StaffPicking.Pick hover = StaffPicking.Pick.NONE;

    public static StaffPicking.Pick hover() {
        return hover;
    }

    // ---- link mode ------------------------------------------------------------------------

    /** Vehicle picked by link mode's first click, awaiting a line. */
    @Nullable
    private static UUID linkVehicle;
    /**
     * Empty until a pick names the vehicle; clearing linkVehicle leaves the last name in place.
     */
    private static String linkName = "";
    /**
     * Where the first link click landed, or the packet's position for a server pick; cleared
     * together with linkVehicle.
     */
    @Nullable
    private static Vec3 linkAt;

    @Nullable
    public static UUID linkVehicle() {
        return linkVehicle;
    }

    public static String linkName() {
        return linkName;
    }

    @Nullable
    public static Vec3 linkAt() {
        return linkAt;
    }

    // ---- watch mode -----------------------------------------------------------------------

    /** Watch mode: the vehicle pinned by a click. */
    @Nullable
    private static UUID pinned;

    @Nullable
    public static UUID pinned() {
        return pinned;
    }

    /**
     * Null unpins; rightClick in watch mode sets the field directly instead of calling this.
     */
    public static void pin(@Nullable UUID console) {
        pinned = console;
    }

    // ---- undo offer -----------------------------------------------------------------------

    static final int UNDO_OFFER_TICKS = 100;

    /** Game time a node was just deleted — for offering undo in the HUD. */
    private static long undoOfferedAt = Long.MIN_VALUE;

    /**
     * True for UNDO_OFFER_TICKS game ticks after a delete: a delete stamped at time 500 answers
     * true from 500 through 599 and false from 600 on. MIN_VALUE means no delete since logout. The
     * age >= 0 test rejects a stamp that lies ahead of the current game time.
     */
    public static boolean undoOffered() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || undoOfferedAt == Long.MIN_VALUE) return false;
        long age = minecraft.level.getGameTime() - undoOfferedAt;
        return age >= 0 && age < UNDO_OFFER_TICKS;
    }

    // ---- view pings -----------------------------------------------------------------------

    /** Ticks between view pings while anything shows the pathways. */
    static final int PING_TICKS = 20;

    /** Whether the server was last told that the player is looking. */
    private static boolean toldLooking;

    /** Whether the board was open at the last ping — opening or closing is news too. */
    private static boolean toldBoard;

    /**
     * Counts down on each watching tick; when it reaches zero a fresh view ping goes out and it is
     * reloaded with PING_TICKS.
     */
    private static int pingTicks;

    /** Ticks since nothing showing the pathways was last in use. */
    private static int notLookingTicks;

    /** Ticks of not looking before the server is told to stop. */
    static final int LOOK_GRACE = 30;

    // ---- held items -----------------------------------------------------------------------

    public static boolean holding(@Nullable Player player) {
        // Only the main hand counts; a staff held in the off hand leaves every handler here
        // inactive.
        return player != null && player.getMainHandItem().getItem() instanceof SurveyorStaffItem;
    }

    public static boolean goggles(@Nullable Player player) {
        // Looks for Create's goggles in the head slot; onClientTick pairs this with the
        // gogglesShow option.
        return player != null && AllItems.GOGGLES.isIn(player.getItemBySlot(EquipmentSlot.HEAD));
    }

    // ---- history --------------------------------------------------------------------------

    private static List<String> undoNames = List.of();
    private static List<String> redoNames = List.of();

    /** Names of the server's undo and redo entries, for the HUD. */
    public static void history(List<String> undo, List<String> redo) {
        // Both lists are copied, so later changes to the caller's lists never reach these getters;
        // List.copyOf also rejects null elements with an exception.
        undoNames = List.copyOf(undo);
        redoNames = List.copyOf(redo);
    }

    public static List<String> undoNames() {
        return undoNames;
    }

    public static List<String> redoNames() {
        return redoNames;
    }

    // ---- preview --------------------------------------------------------------------------

    public record Preview(List<double[]> stroke, @Nullable UUID pathway, int node, @Nullable Vec3 dragTo,
            boolean insert) {
    }

    /**
     * Gives a snapshot: the stroke is copied so the caller never sees later ticks change it. Node
     * is -1 and pathway null when no gesture targets one; during a stroke, pathway is the line
     * that was selected at its start. Insert is true only while a handle is being dragged.
     */
    public static Preview preview() {
        return new Preview(List.copyOf(stroke), gPathway, gNode, dragTo, gesture == Gesture.DRAG_HANDLE);
    }

    /** Start of a stroke that has travelled far enough to be a drawn line rather than a click. */
    @Nullable
    public static Vec3 paintingFrom() {
        // Stays null until the stroke passes isClick's thresholds. For example, 2 blocks of travel
        // after 5 ticks is still a click (under 3 blocks inside 8 ticks), but the same 2 blocks
        // after 8 ticks counts as painting.
        if (gesture != Gesture.STROKE || stroke.isEmpty() || isClick(strokeTravel, gestureTicks)) return null;
        double[] first = stroke.get(0);
        return new Vec3(first[0], first[1], first[2]);
    }

    /**
     * Outside a brush gesture the shared list holds survey points, so an empty list is returned
     * instead.
     */
    public static List<double[]> brush() {
        return gesture == Gesture.BRUSH ? List.copyOf(stroke) : List.of();
    }

    /** Smallest turn radius of a vehicle on the selected line, or a default. */
    public static double checkRadius() {
        // Takes the first vehicle on the selected line, in cache order, whose live state reports a
        // radius above 0.5. With no selection, no live vehicle, or only radii of 0.5 or less, it
        // falls back to 4 blocks.
        if (selected != null) {
            for (PathwayClientCache.Vehicle vehicle : PathwayClientCache.vehiclesOn(selected)) {
                if (vehicle.now != null && vehicle.now.minRadius() > 0.5f) {
                    return vehicle.now.minRadius();
                }
            }
        }
        return 4.0;
    }

    /** Half width of a vehicle on the selected line, or a default. */
    public static double checkHalfWidth() {
        // Same search as checkRadius, with a threshold of 0.4 and a fallback of 1.5 blocks.
        if (selected != null) {
            for (PathwayClientCache.Vehicle vehicle : PathwayClientCache.vehiclesOn(selected)) {
                if (vehicle.now != null && vehicle.now.halfWidth() > 0.4f) {
                    return vehicle.now.halfWidth();
                }
            }
        }
        return 1.5;
    }

    // ---- batched move ---------------------------------------------------------------------

    /** A whole line or a stretch of it, carried by an offset until the next right-click. */
    public record Move(UUID pathway, int fromIndex, int toIndex, Vec3 anchor, Vec3 offset) {
    }

    /**
     * Non-null while a move is armed: onClientTick refreshes its offset each tick, a right-click
     * places it, and a left-click or putting the staff away drops it.
     */
    @Nullable
    private static Move move;

    @Nullable
    public static Move move() {
        return move;
    }

    /** Node marked as the start of a stretch, and its line. */
    private static int stretchNode = -1;
    @Nullable
    private static UUID stretchPathway;

    /**
     * Returns the marked node id only for the line it was marked on; any other line or a null
     * argument gets -1, so a mark on one line never shows on another.
     */
    public static int stretchMark(UUID onto) {
        return onto != null && onto.equals(stretchPathway) ? stretchNode : -1;
    }

    /**
     * Arms a move with a zero offset, anchored at the given node's position. from and to are
     * inclusive node indexes, and covering 0 through the last index means the whole line. An empty
     * line arms nothing. The chat message names the two end nodes by their labels.
     */
    private static void armMove(Minecraft minecraft, Pathway pathway, int from, int to, PathNode node) {
        if (pathway.nodes().isEmpty()) return;
        move = new Move(pathway.id(), from, to, new Vec3(node.x(), node.y(), node.z()), Vec3.ZERO);
        boolean whole = from == 0 && to == pathway.nodes().size() - 1;
        tell(minecraft, Component.translatable(
                whole ? "create_stats.surveyor.move.armed_line" : "create_stats.surveyor.move.armed_stretch",
                pathway.name(), pathway.label(pathway.nodes().get(from).id()),
                pathway.label(pathway.nodes().get(to).id())));
    }

    /**
     * Runs every tick while a move is armed. It drops the move if the line has left the cache or
     * now has too few nodes for toIndex. Otherwise it measures from the anchor to the ground under
     * the crosshair. With no ground in sight, the previous offset is kept.
     */
    private static void followMove(Minecraft minecraft) {
        PathwayClientCache.Entry entry = PathwayClientCache.get(move.pathway());
        if (entry == null || move.toIndex() >= entry.pathway.nodes().size()) {
            move = null;
            return;
        }
        Vec3 ground = StaffPicking.groundAhead(minecraft, 1.0f);
        if (ground == null) return;
        Vec3 offset = ground.subtract(move.anchor());
        if (SurveyorClientOptions.snap() == SurveyorClientOptions.Snap.GRID) {
            // Grid snap rounds the offset on each axis, not the target, so a line at fractional
            // positions moves by whole blocks; for example 2.6, 0.4, -1.5 becomes 3, 0, -1.
            offset = new Vec3(Math.round(offset.x), Math.round(offset.y), Math.round(offset.z));
        }
        // Horizontal reach of a move is capped at 64 blocks.
        double horizontal = Math.hypot(offset.x, offset.z);
        // The whole vector is scaled, height included, so the direction is kept: an offset of 80,
        // 4, 60 is 100 blocks across and becomes 51.2, 2.56, 38.4.
        if (horizontal > 64.0) offset = offset.scale(64.0 / horizontal);
        move = new Move(move.pathway(), move.fromIndex(), move.toIndex(), move.anchor(), offset);
    }

    /**
     * Clears move before anything else, so the move ends even when nothing is sent. The threshold
     * of 1.0e-4 on the squared length is an offset of 0.01 block. A whole-line move sends node -1
     * and 0 as its second id. A stretch sends the node ids, not the indexes, found at fromIndex
     * and toIndex in the current cache.
     */
    private static void placeMove(Minecraft minecraft) {
        Move committed = move;
        move = null;
        PathwayClientCache.Entry entry = PathwayClientCache.get(committed.pathway());
        // A move that never left its anchor is dropped.
        if (entry == null || committed.offset().lengthSqr() < 1.0e-4) return;
        Pathway pathway = entry.pathway;
        boolean whole = committed.fromIndex() == 0 && committed.toIndex() == pathway.nodes().size() - 1;
        int node = whole ? -1 : pathway.nodes().get(committed.fromIndex()).id();
        // Op 32 carries the offset in the three coordinate slots, at the line's cached version.
        send(new SurveyorEditPacket(SurveyorEditPacket.MOVE_LINE, pathway.id(), pathway.version(),
                node, committed.offset().x, committed.offset().y, committed.offset().z,
                whole ? 0 : pathway.nodes().get(committed.toIndex()).id(), "", null));
        sound(ModSounds.SURVEYOR_STAFF_STAKE.get(), 0.9f, 0.5f);
    }

    // ---- interaction events ---------------------------------------------------------------

    private static boolean attackLatched;
    /**
     * Set when a right-click is claimed and cleared once the use key is up. Together with
     * attackLatched, it makes a held key act once instead of on every repeated trigger while it
     * stays down.
     */
    private static boolean useLatched;

    /**
     * Runs once per client tick. Without a player or level, any gesture in flight is cancelled.
     * Otherwise the latches are released, the view ping is kept up, and hover, move and gesture
     * move forward only while the staff is held with no screen open.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null) {
            cancelGesture();
            return;
        }
        if (!minecraft.options.keyAttack.isDown()) attackLatched = false;
        if (!minecraft.options.keyUse.isDown()) useLatched = false;
        boolean held = holding(player);
        boolean open = PathwayBoardScreen.isOpen();
        // Any reason to show pathways counts the same; the server hears a single looking flag plus
        // whether the board is open.
        boolean watching = held
                || open
                || (goggles(player) && SurveyorClientOptions.gogglesShow())
                || SurveyorClientOptions.alwaysShow()
                || RouteSight.wantsPathways(player);
        if (watching) {
            notLookingTicks = 0;
            // Pings every PING_TICKS while watching, and at once when looking starts or the board
            // opens or closes. For example, opening the board in the middle of a count sends right
            // away and restarts the 20-tick count.
            if (--pingTicks <= 0 || !toldLooking || open != toldBoard) {
                pingTicks = PING_TICKS;
                toldLooking = true;
                toldBoard = open;
                PacketDistributor.sendToServer(new SurveyorViewPacket(true, open));
            }
        } else if (toldLooking && ++notLookingTicks >= LOOK_GRACE) {
            toldLooking = false;
            toldBoard = false;
            PacketDistributor.sendToServer(new SurveyorViewPacket(false, false));
        }
        if (!held || minecraft.screen != null) {
            // A gesture is committed when the staff is put away, dropped when a screen opens.
            if (gesture != Gesture.NONE) finishGesture(minecraft, minecraft.screen == null);
            hover = StaffPicking.Pick.NONE;
            // An armed move survives an open screen but not putting the staff away.
            if (!held) move = null;
            return;
        }
        // Uses the same mode-dependent arguments as rightClick, so a click acts on what the hover
        // shows.
        hover = StaffPicking.pick(minecraft, 1.0f, mode == StaffMode.EDIT, null,
                mode == StaffMode.WATCH || mode == StaffMode.LINK);
        if (move != null) followMove(minecraft);
        // gestureTicks counts ticks after the one the gesture began on; isClick uses it to tell a
        // quick click from a drawn line. Releasing the use key commits the gesture.
        if (gesture != Gesture.NONE) {
            gestureTicks++;
            if (!minecraft.options.keyUse.isDown()) {
                finishGesture(minecraft, true);
            } else {
                updateGesture(minecraft);
            }
        }
    }

    /** Suppress the interactions that should be the staff's alone. */
    @SubscribeEvent
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        // Only main-hand triggers while the staff is held are touched; everything else passes
        // through unchanged.
        if (!holding(player) || event.getHand() != InteractionHand.MAIN_HAND) return;

        // Pick-block is always swallowed without a swing, including while a gesture runs.
        if (event.isPickBlock()) {
            event.setCanceled(true);
            event.setSwingHand(false);
            middleClick(minecraft, player);
            return;
        }
        if (event.isAttack()) {
            event.setCanceled(true);
            event.setSwingHand(false);
            // Attack is always cancelled, so nothing is hit, but leftClick runs only once per
            // press of the key.
            if (!attackLatched) {
                attackLatched = true;
                leftClick(minecraft, player);
            }
            return;
        }
        if (!event.isUseItem()) return;

        // While a gesture runs or the use key is still held from the last click, swallow the use.
        if (gesture != Gesture.NONE || useLatched) {
            event.setCanceled(true);
            event.setSwingHand(false);
            return;
        }
        // Only a claimed use sets the latch and swings the hand; an unclaimed one is left for the
        // game to handle as a normal use.
        if (rightClick(minecraft, player)) {
            useLatched = true;
            event.setCanceled(true);
            event.setSwingHand(true);
        }
    }

    /** Returns whether we claimed the use — unclaimed falls through to a normal use. */
    private static boolean rightClick(Minecraft minecraft, Player player) {
        boolean append = player.isShiftKeyDown();

        // Completing a move outranks everything else.
        if (move != null) {
            placeMove(minecraft);
            return true;
        }

        // The pick is taken fresh here instead of reusing hover, which may be a tick old.
        StaffPicking.Pick pick = StaffPicking.pick(minecraft, 1.0f, mode == StaffMode.EDIT, null,
                mode == StaffMode.WATCH || mode == StaffMode.LINK);

        // Clicking into the air (or sneak-clicking bare ground) opens the board.
        boolean reach = minecraft.hitResult == null
                || minecraft.hitResult.getType() == HitResult.Type.MISS;
        // A pick of NONE, or of GROUND with sneak held, opens the board only when the game's own
        // hit result also missed. The board opens on the selected line.
        if (reach
                && (pick.kind() == StaffPicking.Kind.NONE
                    || (append && pick.kind() == StaffPicking.Kind.GROUND))) {
            PathwayBoardScreen.open(selected, null, null);
            return true;
        }

        switch (mode) {
            case SURVEY -> {
                // Survey mode claims only node clicks; any other click is left unclaimed.
                if (pick.kind() != StaffPicking.Kind.NODE) return false;
                PathwayClientCache.Entry entry = PathwayClientCache.get(pick.pathway());
                // A node whose line is not in the cache is still claimed, so the click does
                // nothing at all.
                if (entry == null) return true;
                Pathway line = entry.pathway;
                // The first click on a line selects it.
                if (!line.id().equals(selected)) {
                    select(line.id());
                    tell(minecraft, Component.translatable(
                            "create_stats.surveyor.selected", line.name()));
                    return true;
                }
                // Clicking the first node of an open line with three or more nodes closes the loop.
                if (line.indexOf(pick.nodeId()) == 0
                        && line.nodes().size() >= 3 && line.kind() != PathKind.LOOP) {
                    send(SurveyorEditPacket.of(SurveyorEditPacket.CLOSE_LOOP, line.id(), line.version()));
                    sound(ModSounds.SURVEYOR_STAFF_LOOP.get(), 1.0f, 0.5f);
                    return true;
                }
                // Otherwise the stroke starts at the node. gFromNode must be set after
                // beginStroke, because beginGesture clears it. It stops a short click here from
                // staking a node on top of this one.
                beginStroke(pick.point(), append);
                gFromNode = true;
                return true;
            }
            case EDIT -> {
                // Sprint + right-click brushes over the line under the cursor, or the selected one.
                if (minecraft.options.keySprint.isDown()) {
                    // A pick with no line falls back to the selection. The first point is taken
                    // from the ground ahead when there is one, so even a quick tap brushes one
                    // point.
                    PathwayClientCache.Entry entry = PathwayClientCache.get(
                            pick.pathway() != null ? pick.pathway() : selected);
                    if (entry == null) {
                        tell(minecraft, Component.translatable("create_stats.surveyor.brush.no_line"));
                        return true;
                    }
                    select(entry.pathway.id());
                    // beginGesture leaves gPathway and gVersion alone, so they are set right after
                    // it.
                    beginGesture(Gesture.BRUSH, append);
                    gPathway = entry.pathway.id();
                    gVersion = entry.pathway.version();
                    Vec3 seed = StaffPicking.groundAhead(minecraft, 1.0f);
                    if (seed != null) stroke.add(new double[]{seed.x, seed.y, seed.z});
                    return true;
                }
                if (pick.kind() == StaffPicking.Kind.NODE || pick.kind() == StaffPicking.Kind.HANDLE) {
                    PathwayClientCache.Entry entry = PathwayClientCache.get(pick.pathway());
                    if (entry == null) return true;
                    select(entry.pathway.id());
                    // A press starts undecided. updateGesture turns it into a drag once the ground
                    // under the cursor is more than DRAG_START from gPressGround.
                    beginGesture(pick.kind() == StaffPicking.Kind.NODE ? Gesture.PRESS_NODE : Gesture.PRESS_HANDLE,
                            append);
                    gPathway = entry.pathway.id();
                    gVersion = entry.pathway.version();
                    gNode = pick.nodeId();
                    gStart = pick.point();
                    gPressGround = StaffPicking.groundAhead(minecraft, 1.0f);
                    // A handle press starts with a target 0.35 below the handle. Committing an
                    // unmoved handle press therefore still sends op 6 with that point.
                    dragTo = pick.kind() == StaffPicking.Kind.HANDLE ? pick.point().subtract(0, 0.35, 0) : null;
                    return true;
                }
                // A segment click in edit mode only selects its line.
                if (pick.kind() == StaffPicking.Kind.SEGMENT) {
                    select(pick.pathway());
                    return true;
                }
                return false;
            }
            case WATCH -> {
                // The first click pins a vehicle, a second click on it opens its board.
                if (pick.kind() == StaffPicking.Kind.VEHICLE && pick.vehicle() != null) {
                    if (pick.vehicle().equals(pinned)) {
                        PathwayBoardScreen.open(pick.pathway(), pick.vehicle(), null);
                    } else {
                        pinned = pick.vehicle();
                    }
                    return true;
                }
                // Node and segment clicks select their line; vehicles without an id and anything
                // else are left unclaimed.
                if (pick.kind() != StaffPicking.Kind.NODE && pick.kind() != StaffPicking.Kind.SEGMENT) {
                    return false;
                }
                select(pick.pathway());
                return true;
            }
            case LINK -> {
                // Second click: link the picked vehicle to the line under the cursor.
                if ((pick.kind() == StaffPicking.Kind.NODE || pick.kind() == StaffPicking.Kind.SEGMENT)
                        && linkVehicle != null) {
                    // Action 1 carries the picked vehicle and the line under the cursor. The
                    // pending pick is cleared right away, without waiting for any reply.
                    PacketDistributor.sendToServer(new RouteActionPacket(RouteActionPacket.ASSIGN,
                            linkVehicle, 0L, pick.pathway(), 0));
                    sound(ModSounds.SURVEYOR_STAFF_LINK.get(), 1.0f, 0.5f);
                    linkVehicle = null;
                    linkAt = null;
                    return true;
                }
                if (pick.kind() == StaffPicking.Kind.VEHICLE && pick.vehicle() != null) {
                    // Sneaking sends action 2 for the vehicle instead of recording the pick
                    // locally from the cache.
                    if (append) {
                        PacketDistributor.sendToServer(RouteActionPacket.to(RouteActionPacket.UNASSIGN, pick.vehicle()));
                    } else {
                        pickedLocally(pick.vehicle(), pick.point());
                    }
                    return true;
                }
                // A click on any other block sends the block's packed position with a flag that is
                // 1 when sneaking; a miss is left unclaimed.
                if (minecraft.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
                    PacketDistributor.sendToServer(RouteActionPacket.at(RouteActionPacket.PICK,
                            hit.getBlockPos().asLong(), append ? 1 : 0));
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /** Survey mode: right-click on a block starts a stroke from the clicked ground. */
    public static void useOnBlock(UseOnContext ctx) {
        Minecraft minecraft = Minecraft.getInstance();
        // Ignored outside survey mode or while a gesture runs, so a held use key cannot restart a
        // stroke. The ground point comes from a hit result rebuilt from the use context.
        if (mode != StaffMode.SURVEY || gesture != Gesture.NONE) return;
        Vec3 ground = StaffPicking.groundFrom(minecraft,
                new BlockHitResult(ctx.getClickLocation(), ctx.getClickedFace(),
                        ctx.getClickedPos(), ctx.isInside()));
        if (ground != null) beginStroke(ground, ctx.getPlayer() != null && ctx.getPlayer().isShiftKeyDown());
    }

    /** Survey mode: right-click on air starts a stroke from the ground ahead. */
    public static void useAir(Player player) {
        Minecraft minecraft = Minecraft.getInstance();
        if (mode != StaffMode.SURVEY || gesture != Gesture.NONE) return;
        Vec3 ground = StaffPicking.groundAhead(minecraft, 1.0f);
        // Sneak is read from the player passed in, unlike useOnBlock, which allows for a missing
        // player.
        if (ground != null) beginStroke(ground, player.isShiftKeyDown());
    }

    // ---- gesture state machine ------------------------------------------------------------

    private enum Gesture {
        /**
         * STROKE and BRUSH collect ground points. PRESS_NODE and PRESS_HANDLE become the matching
         * DRAG state once the cursor moves, and there is no way back.
         */
        NONE, STROKE, PRESS_NODE, DRAG_NODE, PRESS_HANDLE, DRAG_HANDLE, BRUSH
    }

    private static Gesture gesture = Gesture.NONE;
    /**
     * Ticks the gesture has run, counted by onClientTick.
     */
    private static int gestureTicks;
    /**
     * Sneak state when the gesture began; finishStroke and finishGesture read this, not the sneak
     * key at release.
     */
    private static boolean gestureSneak;
    /**
     * Shared buffer of x, y, z triples for both strokes and brushes; updateGesture stops adding at
     * 4000 entries.
     */
    private static final List<double[]> stroke = new ArrayList<>();
    /**
     * Horizontal distance summed as points are accepted; paintingFrom reads it, while finishStroke
     * works out its own from the points.
     */
    private static double strokeTravel;

    /** Line and node the running gesture works on. */
    @Nullable
    private static UUID gPathway;
    /**
     * The line's version when the gesture began, which currentVersion falls back to if the line
     * leaves the cache.
     */
    private static long gVersion;
    /**
     * Node id the press or drag targets; -1 when none.
     */
    private static int gNode = -1;
    @Nullable
    private static Vec3 gStart;
    /**
     * Ground under the cursor at press time, where the drag threshold is measured from. If no
     * ground was in sight, the first ground point seen turns the press into a drag.
     */
    @Nullable
    private static Vec3 gPressGround;
    /** The stroke started on a node of the selected line, so a click makes no stake. */
    private static boolean gFromNode;

    /** Target of a node or handle drag. */
    @Nullable
    private static Vec3 dragTo;

    /**
     * gPathway and gVersion take the selected line at the start, for the preview; finishStroke
     * looks the selection up again when the stroke ends.
     */
    private static void beginStroke(Vec3 start, boolean sneak) {
        beginGesture(Gesture.STROKE, sneak);
        stroke.add(new double[]{start.x, start.y, start.z});
        PathwayClientCache.Entry entry = PathwayClientCache.get(selected);
        gPathway = entry == null ? null : entry.pathway.id();
        gVersion = entry == null ? 0 : entry.pathway.version();
        gStart = start;
    }

    private static void finishStroke(Minecraft minecraft) {
        // Travel is the horizontal path length of the recorded points; height changes do not
        // count.
        if (stroke.isEmpty()) return;
        double travel = 0;
        for (int i = 1; i < stroke.size(); i++) {
            travel += Math.hypot(
                    stroke.get(i)[0] - stroke.get(i - 1)[0],
                    stroke.get(i)[2] - stroke.get(i - 1)[2]);
        }

        double[] start = stroke.get(0);
        PathwayClientCache.Entry on = PathwayClientCache.get(selected);
        UUID target = on == null ? SurveyorEditPacket.NONE : on.pathway.id();
        long version = on == null ? 0 : on.pathway.version();

        // A stroke of 1 block over any time, or of 2.5 blocks in 6 ticks, counts as a click and
        // stakes one node at the snapped start point.
        if (isClick(travel, gestureTicks)) {
            // Beginning on an existing node of the selected line, a click adds nothing.
            if (gFromNode) return;
            // A click stakes one node: a new line, a detached one when sneaking, or an append.
            Vec3 raw = snapped(minecraft, new Vec3(start[0], start[1], start[2]), null, -1);
            double[] at = new double[]{raw.x, raw.y, raw.z};
            // Op 0 goes to no target at version 0. Op 4 and op 1 go to the selected line at its
            // cached version, and op 4 also clears the selection.
            if (on == null) {
                send(SurveyorEditPacket.at(SurveyorEditPacket.CREATE, SurveyorEditPacket.NONE,
                        0, -1, at[0], at[1], at[2]));
            } else if (gestureSneak) {
                send(SurveyorEditPacket.at(SurveyorEditPacket.END_ONE_WAY, target, version, -1,
                        at[0], at[1], at[2]));
                select(null);
            } else {
                send(SurveyorEditPacket.at(SurveyorEditPacket.APPEND, target, version, -1,
                        at[0], at[1], at[2]));
            }
            sound(ModSounds.SURVEYOR_STAFF_STAKE.get(), 1.0f, 0.5f);
            return;
        }

        // The raw points are simplified with the two fixed arguments before any trimming or
        // sending.
        List<double[]> points = StrokeSimplify.simplify(stroke, 0.4, 1.0);
        // endpoint 1 joins the stroke at the line's first node, 0 at its last; a stroke starting
        // within two blocks of that end drops its first point.
        int endpoint = 0;
        if (on != null && !on.pathway.nodes().isEmpty()) {
            var nodes = on.pathway.nodes();
            PathNode first = nodes.get(0);
            PathNode last = nodes.get(nodes.size() - 1);
            double distFirst = first.distanceSq(start[0], start[1], start[2]);
            double distLast = last.distanceSq(start[0], start[1], start[2]);
            // The first node wins only if the start is within 2 blocks of it (squared distance
            // under 4), nearer than the last node, and the line has more than one node. For
            // example, a start 1 block from the first node and 5 from the last joins at the front.
            if (distFirst < 4.0 && distFirst < distLast && nodes.size() > 1) {
                endpoint = 1;
            }
            // The distance tested belongs to the chosen end. For example, endpoint 0 with distLast
            // 3.0, about 1.7 blocks, drops the first simplified point, while a start far from both
            // ends keeps every point.
            if ((endpoint == 1 ? distFirst : distLast) < 4.0) {
                points.remove(0);
            }
        }
        // If simplifying and trimming leave no points, nothing is sent.
        if (points.isEmpty()) return;
        send(new SurveyorEditPacket(SurveyorEditPacket.APPEND_STROKE, target, version, -1,
                0, 0, 0, endpoint, "", PathwayOps.encodePoints(points)));
        sound(ModSounds.SURVEYOR_STAFF_CHALK.get(), 1.0f, 0.5f);
    }

    /**
     * Sent as op 31 with 5.0 in the first coordinate slot, at the line's cached version, or at
     * gVersion if the line is gone.
     */
    private static void finishBrush(Minecraft minecraft) {
        if (stroke.isEmpty() || gPathway == null) return;
        // Thin the brushed points by halving until at most 200 remain.
        List<double[]> points = new ArrayList<>(stroke);
        // Each pass keeps the even-indexed points, so the first point always survives: 450 points
        // become 225, then 113.
        while (points.size() > 200) {
            List<double[]> halved = new ArrayList<>(points.size() / 2 + 1);
            for (int i = 0; i < points.size(); i += 2) halved.add(points.get(i));
            points = halved;
        }
        send(new SurveyorEditPacket(SurveyorEditPacket.SMOOTH, gPathway, currentVersion(gPathway),
                -1, 5.0, 0, 0, 0, "", PathwayOps.encodePoints(points)));
        sound(ModSounds.SURVEYOR_STAFF_CHALK.get(), 0.8f, 0.4f);
    }

    /**
     * isClick thresholds: under 1.5 blocks of travel is always a click, and under 3 blocks is one
     * too if the gesture lasted under 8 ticks.
     */
    static final int CLICK_TICKS = 8;
    static final double CLICK_TRAVEL = 1.5;

    /** A stroke that travelled too little, or too little in too short a time, to be a drawn line. */
    static boolean isClick(double travel, int ticks) {
        // && binds tighter than ||, so this reads: travel under 1.5, or ticks under 8 and travel
        // under 3.
        return travel < CLICK_TRAVEL
                || ticks < CLICK_TICKS && travel < 3.0;
    }

    /** Press this far from where it started = a drag, not a "node click". */
    static final double DRAG_START = 0.35;

    /**
     * Resets the per-gesture buffers. gPathway, gNode, gVersion and the press points are left to
     * the caller, which sets them right after.
     */
    private static void beginGesture(Gesture kind, boolean sneak) {
        gesture = kind;
        gestureTicks = 0;
        gestureSneak = sneak;
        gFromNode = false;
        stroke.clear();
        strokeTravel = 0;
        dragTo = null;
    }

    /** Per-tick gesture upkeep: capture stroke points, decide press→drag, and track drag targets. */
    private static void updateGesture(Minecraft minecraft) {
        switch (gesture) {
            case STROKE, BRUSH -> {
                Vec3 point = StaffPicking.groundAhead(minecraft, 1.0f);
                // A tick without ground, or a full buffer, adds nothing.
                if (point == null || stroke.size() >= 4000) return;
                double[] last = stroke.isEmpty() ? null : stroke.get(stroke.size() - 1);
                double dMin = gesture == Gesture.BRUSH ? 0.25 : 0.0625; // 0.5 / 0.25 block
                // Spacing is tested on the horizontal squared distance. The first point always
                // passes, since 1.0 is above both thresholds. After it, a stroke point needs 0.25
                // blocks from the last one and a brush point needs 0.5.
                double d2 = last == null ? 1.0
                        : (point.x - last[0]) * (point.x - last[0]) + (point.z - last[2]) * (point.z - last[2]);
                if (d2 >= dMin) {
                    stroke.add(new double[]{point.x, point.y, point.z});
                    // Travel grows by the horizontal step of each accepted point.
                    if (last != null) strokeTravel += Math.sqrt(d2);
                }
            }
            case PRESS_NODE, PRESS_HANDLE -> {
                Vec3 point = StaffPicking.groundAhead(minecraft, 1.0f);
                if (point == null) return;
                // A press that drifts more than 0.35 blocks from its starting ground becomes a
                // drag, with a first snapped target set on the same tick.
                if (gPressGround == null || point.distanceTo(gPressGround) > DRAG_START) {
                    gesture = gesture == Gesture.PRESS_NODE ? Gesture.DRAG_NODE : Gesture.DRAG_HANDLE;
                    dragTo = snapped(minecraft, point,
                            gesture == Gesture.DRAG_NODE ? gPathway : null, gNode);
                }
            }
            case DRAG_NODE, DRAG_HANDLE -> {
                Vec3 point = StaffPicking.groundAhead(minecraft, 1.0f);
                if (point != null) {
                    // Only a node drag snaps against its own line.
                    dragTo = snapped(minecraft, point,
                            gesture == Gesture.DRAG_NODE ? gPathway : null, gNode);
                }
            }
            case NONE -> {
            }
        }
    }

    // ---- stake snap -----------------------------------------------------------------------

    private static Vec3 snapped(Minecraft minecraft, Vec3 ground, @Nullable UUID line, int node) {
        // With no player, the aim falls back to +Z.
        Vec3 aim = minecraft.player == null
                ? new Vec3(0, 0, 1)
                : minecraft.player.getViewVector(1.0f);
        return StaffSnap.apply(minecraft.level, ground, aim, line, node);
    }

    /**
     * Clears gesture first. With commit false, it only resets state. After a commit, cancelGesture
     * always wipes the shared fields, so every finish handler must read them before it returns.
     */
    private static void finishGesture(Minecraft minecraft, boolean commit) {
        Gesture kind = gesture;
        gesture = Gesture.NONE;
        if (!commit) {
            cancelGesture();
            return;
        }

        switch (kind) {
            case STROKE -> finishStroke(minecraft);
            case PRESS_NODE -> {
                // A sneaking press starts a ghost run from the node; a plain press opens its card.
                if (gestureSneak) {
                    GhostRun.start(gPathway, gNode);
                } else if (gPathway != null) {
                    NodeCardScreen.open(gPathway, gNode);
                }
            }
            case DRAG_NODE -> {
                if (dragTo != null && gPathway != null) {
                    // A finished drag sends the node id and the drop point: op 5 for a node, op 6
                    // for a handle. Each goes at the freshest cached version.
                    send(SurveyorEditPacket.at(SurveyorEditPacket.MOVE_NODE, gPathway,
                            currentVersion(gPathway), gNode, dragTo.x, dragTo.y, dragTo.z));
                    sound(ModSounds.SURVEYOR_STAFF_STAKE.get(), 1.1f, 0.45f);
                }
            }
            // A handle press that never moved still commits, using the target preset in
            // rightClick.
            case PRESS_HANDLE, DRAG_HANDLE -> {
                if (dragTo != null && gPathway != null) {
                    send(SurveyorEditPacket.at(SurveyorEditPacket.INSERT_AFTER, gPathway,
                            currentVersion(gPathway), gNode, dragTo.x, dragTo.y, dragTo.z));
                    sound(ModSounds.SURVEYOR_STAFF_STAKE.get(), 1.1f, 0.45f);
                }
            }
            case BRUSH -> finishBrush(minecraft);
            case NONE -> {
            }
        }
        cancelGesture();
    }

    /** The cached version of a line, or the one the gesture started with. */
    private static long currentVersion(UUID id) {
        // Reading the cache again at release picks up a version that changed during the gesture,
        // such as an edit that arrived mid-drag.
        PathwayClientCache.Entry entry = PathwayClientCache.get(id);
        return entry == null ? gVersion : entry.pathway.version();
    }

    /**
     * Leaves gestureTicks, gestureSneak and gVersion as they were; beginGesture resets the first
     * two, and each gesture start sets gVersion.
     */
    private static void cancelGesture() {
        gesture = Gesture.NONE;
        stroke.clear();
        strokeTravel = 0;
        gPathway = null;
        gNode = -1;
        gStart = null;
        gPressGround = null;
        gFromNode = false;
        dragTo = null;
    }

    // ---- middle-click: radial menu --------------------------------------------------------

    /** Middle-click: radial menu on a node or segment. Shift-middle sends op 33 instead. */
    private static void middleClick(Minecraft minecraft, Player player) {
        // Op 33 is sent to no line at version 0, with a click sound, whatever is under the cursor
        // and even while a move is armed.
        if (player.isShiftKeyDown()) {
            send(SurveyorEditPacket.of(SurveyorEditPacket.REDO, SurveyorEditPacket.NONE, 0));
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
                    SoundEvents.UI_BUTTON_CLICK.value(), 1.0f, 0.3f));
            return;
        }
        // The radial menu never opens while a move is armed.
        if (move != null) return;
        // Picks with the same arguments as leftClick, whatever the mode.
        StaffPicking.Pick pick = StaffPicking.pick(minecraft, 1.0f, false, null, false);
        if (pick.kind() != StaffPicking.Kind.NODE && pick.kind() != StaffPicking.Kind.SEGMENT) return;
        if (pick.pathway() == null) return;
        PathwayClientCache.Entry entry = PathwayClientCache.get(pick.pathway());
        // A line not yet synced, or a node it doesn't have, opens nothing.
        Pathway line = entry == null ? null : entry.pathway;
        if (line == null || line.node(pick.nodeId()) == null) return;
        select(line.id());
        Pathway pathway = line;
        // The choices are built for the picked node, with the current snap key and this line's
        // stretch mark, or -1.
        var choices = NodeRadial.forNode(StaffRadialScreen.HOST, pathway,
                pick.nodeId(), SurveyorClientOptions.snap().key, stretchMark(pathway.id()));
        // A segment pick passes 4 instead of 0 as the menu's scroll argument.
        int scroll = pick.kind() == StaffPicking.Kind.NODE ? 0 : 4;
        minecraft.setScreen(new StaffRadialScreen(
                new NodeRadial(pathway.label(pick.nodeId()), pathway.name(), choices, scroll),
                pathway.id(), pick.nodeId()));
    }

    // ---- radial command handling ----------------------------------------------------------

    /** Carry out a radial pick, "command" or "command:argument", on a node of a line. */
    static void radial(String command, UUID pathway, int node) {
        // Nothing happens if the line or node is gone from the cache; every edit below goes out at
        // the version cached now.
        Minecraft minecraft = Minecraft.getInstance();
        PathwayClientCache.Entry entry = PathwayClientCache.get(pathway);
        Pathway line = entry == null ? null : entry.pathway;
        if (line == null || line.node(node) == null) return;
        PathNode at = line.node(node);
        long version = line.version();

        // Splits at the first colon only: "stop:30" gives head "stop" and tail "30", and a command
        // without a colon has an empty tail.
        int colon = command.indexOf(':');
        String head = colon < 0 ? command : command.substring(0, colon);
        String tail = colon < 0 ? "" : command.substring(colon + 1);
        switch (head) {
            case "stop" -> {
                // For stop and limit, the tail must be a whole number for Integer.parseInt.
                int seconds = Integer.parseInt(tail);
                // Zero or less sends op 11 with an empty byte array. A positive count keeps the
                // node's stop, or Stop.DEFAULT, and replaces its rules with one group holding a
                // single wait; for example, stop:30 waits 30 seconds.
                if (seconds <= 0) {
                    send(SurveyorEditPacket.bytes(SurveyorEditPacket.SET_STOP,
                            line.id(), version, node, new byte[0]));
                } else {
                    Stop base = at.stop() == null ? Stop.DEFAULT : at.stop();
                    Stop held = base.withRules(List.of(
                            List.of(new StopCondition.Wait(seconds))));
                    send(SurveyorEditPacket.bytes(SurveyorEditPacket.SET_STOP,
                            line.id(), version, node, PathwayCodec.encodeStop(held)));
                }
                sound(ModSounds.SURVEYOR_STAFF_STAKE.get(), 1.25f, 0.4f);
            }
            case "card" -> NodeCardScreen.open(line.id(), node);
            case "limit" -> send(SurveyorEditPacket.value(SurveyorEditPacket.SET_SPEED,
                    line.id(), version, node, Integer.parseInt(tail)));
            case "corner" -> {
                // Compares the tail with each Corner's key and sends the match's ordinal; an
                // unknown key sends nothing.
                for (Corner c : Corner.values()) {
                    if (c.key.equals(tail)) {
                        send(SurveyorEditPacket.arg(SurveyorEditPacket.SET_CORNER,
                                line.id(), version, node, c.ordinal()));
                    }
                }
            }
            case "split" -> send(SurveyorEditPacket.arg(SurveyorEditPacket.SPLIT, line.id(), version, node, 0));
            case "join" -> send(SurveyorEditPacket.arg(SurveyorEditPacket.JOIN, line.id(), version, node, 0));
            case "junction" -> send(SurveyorEditPacket.arg(SurveyorEditPacket.MAKE_JUNCTION, line.id(), version, node, 0));
            case "delete" -> {
                send(SurveyorEditPacket.arg(SurveyorEditPacket.DELETE_NODE, line.id(), version, node, 0));
                // Stamps the delete time, so undoOffered turns true for the next 100 ticks.
                undoOfferedAt = minecraft.level == null ? 0 : minecraft.level.getGameTime();
                sound(ModSounds.SURVEYOR_STAFF_DELETE.get(), 1.0f, 0.5f);
            }
            case "reverse" -> send(SurveyorEditPacket.of(SurveyorEditPacket.REVERSE, line.id(), version));
            case "duplicate" -> send(SurveyorEditPacket.of(SurveyorEditPacket.DUPLICATE, line.id(), version));
            case "simplify" -> send(SurveyorEditPacket.of(SurveyorEditPacket.SIMPLIFY, line.id(), version));
            case "fit" -> send(SurveyorEditPacket.of(SurveyorEditPacket.FAIR, line.id(), version));
            // Arms the whole line, anchored at the node the menu was opened on.
            case "move_line" -> armMove(minecraft, line, 0, line.nodes().size() - 1, at);
            case "move_from" -> {
                // A new mark replaces any earlier one, on this line or another.
                stretchPathway = line.id();
                stretchNode = node;
                tell(minecraft, Component.translatable("create_stats.surveyor.move.marked",
                        line.label(node), line.name()));
            }
            case "move_to" -> {
                // The mark is used up whether or not the move arms; an index below 0 arms nothing.
                int from = line.indexOf(stretchNode);
                int to = line.indexOf(node);
                stretchPathway = null;
                stretchNode = -1;
                if (from < 0 || to < 0) return;
                // An open line is always moved front to back.
                if (!line.closed() && to < from) {
                    int swap = from;
                    from = to;
                    to = swap;
                }
                // The anchor is the node clicked for move_to, not the marked one.
                armMove(minecraft, line, from, to, at);
            }
            case "snap" -> {
                // Snap.byKey decides what the tail becomes; the message names the tail as given.
                SurveyorClientOptions.snap(SurveyorClientOptions.Snap.byKey(tail));
                tell(minecraft, Component.translatable("create_stats.surveyor.snap.now",
                        Component.translatable("create_stats.surveyor.radial.snap." + tail)));
            }
            default -> {
            }
        }
    }

    // ---- left-click and scroll ------------------------------------------------------------

    /** Left-click lets go of a move, sends op 20 when sneaking, and otherwise deletes the node picked. */
    private static void leftClick(Minecraft minecraft, Player player) {
        // An armed move comes first: the click only drops it.
        if (move != null) {
            move = null;
            tell(minecraft, Component.translatable("create_stats.surveyor.move.let_go"));
            return;
        }
        if (player.isShiftKeyDown()) {
            send(SurveyorEditPacket.of(SurveyorEditPacket.UNDO, SurveyorEditPacket.NONE, 0));
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
                    SoundEvents.UI_BUTTON_CLICK.value(), 0.8f, 0.3f));
            return;
        }
        StaffPicking.Pick pick = StaffPicking.pick(minecraft, 1.0f, false, null, false);
        // Only node picks delete. The node goes by id at the cached version as op 7, the same op
        // the radial delete sends.
        if (pick.kind() != StaffPicking.Kind.NODE) return;
        PathwayClientCache.Entry entry = PathwayClientCache.get(pick.pathway());
        if (entry == null) return;
        send(SurveyorEditPacket.arg(SurveyorEditPacket.DELETE_NODE, entry.pathway.id(), entry.pathway.version(), pick.nodeId(), 0));
        undoOfferedAt = minecraft.level == null ? 0 : minecraft.level.getGameTime();
        sound(ModSounds.SURVEYOR_STAFF_DELETE.get(), 1.0f, 0.5f);
    }

    /** Scroll with the tool menu key cycles modes; in edit mode it adjusts the hovered node. */
    @SubscribeEvent
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Ignored without the staff, with a screen open, or when the vertical delta is zero.
        if (!holding(minecraft.player) || minecraft.screen != null || event.getScrollDeltaY() == 0.0) return;
        // Only the direction counts: any upward scroll is +1 and any downward scroll is -1,
        // whatever its size.
        int step = event.getScrollDeltaY() > 0.0 ? 1 : -1;
        if (AllKeys.TOOL_MENU.isPressed()) {
            event.setCanceled(true);
            // next receives the negated step, so scrolling up passes -1.
            setMode(mode.next(-step));
            return;
        }
        // Outside edit mode, or off a node, the scroll is not cancelled and reaches the game as
        // usual.
        if (mode == StaffMode.EDIT && hover.kind() == StaffPicking.Kind.NODE && hover.pathway() != null) {
            event.setCanceled(true);
            PathwayClientCache.Entry entry = PathwayClientCache.get(hover.pathway());
            // The scroll is already cancelled, so an uncached line swallows it with no edit.
            if (entry == null) return;
            boolean sneak = minecraft.player.isShiftKeyDown();
            // Sprint picks op 26, otherwise sneak picks op 22, otherwise op 21; sprint wins when
            // both are held. The step rides as the argument, and the sound pitches higher for +1.
            send(SurveyorEditPacket.arg(minecraft.options.keySprint.isDown() ? SurveyorEditPacket.STEP_STOP : sneak ? SurveyorEditPacket.STEP_CORNER : SurveyorEditPacket.STEP_SPEED,
                    entry.pathway.id(), entry.pathway.version(), hover.nodeId(), step));
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
                    SoundEvents.NOTE_BLOCK_HAT.value(), step > 0 ? 1.3f : 1.0f, 0.35f));
        }
    }

    /** No block breaking with the staff in hand. */
    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        // Client side only; cancelling stops the held staff from starting to break the block.
        if (event.getLevel().isClientSide && holding(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Resets the session's selections, gestures, move, latches, history and timers. mode,
        // hover, linkAt, linkName and pingTicks keep their values.
        PathwayClientCache.clear();
        cancelGesture();
        selected = null;
        linkVehicle = null;
        pinned = null;
        toldLooking = false;
        toldBoard = false;
        notLookingTicks = 0;
        attackLatched = false;
        useLatched = false;
        undoOfferedAt = Long.MIN_VALUE;
        modeChangedAt = Long.MIN_VALUE;
        move = null;
        stretchPathway = null;
        stretchNode = -1;
        undoNames = List.of();
        redoNames = List.of();
    }

    // ---- link picks -----------------------------------------------------------------------

    /** The server's answer to a link pick; an all-zero id clears it. */
    public static void picked(RoutePickedPacket packet) {
        if (packet.console().getMostSignificantBits() == 0L && packet.console().getLeastSignificantBits() == 0L) {
            linkVehicle = null;
            linkAt = null;
            return;
        }
        // Name and position come from the packet, unlike pickedLocally, which reads the name from
        // the cache.
        linkVehicle = packet.console();
        linkName = packet.name();
        linkAt = new Vec3(packet.x(), packet.y(), packet.z());
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(
                SoundEvents.CROSSBOW_LOADING_MIDDLE.value(), 1.5f, 0.5f));
    }

    /**
     * Falls back to an empty name when the cache lacks the vehicle or its live state; the position
     * is the pick point.
     */
    private static void pickedLocally(UUID vehicleId, Vec3 at) {
        PathwayClientCache.Vehicle vehicle = PathwayClientCache.vehicle(vehicleId);
        linkVehicle = vehicleId;
        linkName = vehicle != null && vehicle.now != null ? vehicle.now.name() : "";
        linkAt = at;
    }

    // ---- helpers --------------------------------------------------------------------------

    private static void sound(SoundEvent event, float volume, float pitch) {
        // UI sounds have no world position, so they sound the same wherever the player stands.
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(event, volume, pitch));
    }

    private static void tell(Minecraft minecraft, Component message) {
        // The true flag shows the message on the action bar instead of in chat; with no player it
        // is dropped.
        if (minecraft.player != null) minecraft.player.displayClientMessage(message, true);
    }

    /**
     * Package-private, unlike the other helpers.
     */
    static void send(SurveyorEditPacket packet) {
        PacketDistributor.sendToServer(packet);
    }
}
