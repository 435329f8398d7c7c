/*
 * Applies the pathway edits players send from the client and keeps per-player undo and redo stacks
 * for them. apply is the single entry point. It sends undo and redo to undo, and checks that an
 * existing pathway is present, editable by the sender and at the version the client saw. It then
 * dispatches by op code, either to edit, which returns one new Pathway, or to lineEdit, which
 * returns a list of Change records. Every resulting pathway is checked against the node and length
 * caps before anything is stored; then one Undo entry is pushed, the store is updated and clients
 * are told through PathwaySync. The static UNDO and REDO maps are shared by all players and keyed
 * by player UUID; deletePathway and undo also write to them and send the history themselves.
 */
package com.alsator.surveyor;

import com.alsator.ModConfiguration;
import com.alsator.surveyor.core.Comfort;
import com.alsator.surveyor.core.Corner;
import com.alsator.surveyor.core.PathEdits;
import com.alsator.surveyor.core.PathFairing;
import com.alsator.surveyor.core.PathKind;
import com.alsator.surveyor.core.PathNode;
import com.alsator.surveyor.core.PathSpline;
import com.alsator.surveyor.core.PathSurvey;
import com.alsator.surveyor.core.Pathway;
import com.alsator.surveyor.core.PathwayCodec;
import com.alsator.surveyor.core.Stop;
import com.alsator.surveyor.core.StrokeSimplify;
import com.alsator.surveyor.network.SurveyorEditPacket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Applies the pathway edits clients send as {@link SurveyorEditPacket}s.
 *
 * <p>Every edit is checked on the server: the sender must be allowed to edit
 * the pathway, placed points must lie within reach, counts and lengths have
 * caps, and most edits are refused if the pathway changed since the client
 * last saw it ({@link Pathway#version}). Each applied edit is remembered per
 * player so it can be undone and redone.
 */
public final class PathwayOps {

    /** Undo (and redo) entries kept per player. */
    public static final int UNDO_DEPTH = 32;

    /** A step in a snapshot undo; {@code before == null} means the edit created
     *  the pathway, and undoing it deletes the pathway. */
    private record Step(UUID pathway, @Nullable Pathway before) {}

    /**
     * Each entry records the dimension it was made in, because undo applies only entries from the
     * player's current dimension. label is what the history pane and the Undone/Redone message
     * show, and steps holds one Step per pathway touched; all of them are restored together.
     */
    private record Undo(String dimension, String label, List<Step> steps) {}

    /** One pathway an edit changes: {@code after == null} removes it, and
     * {@code before} is what undo puts back ({@code null}: undo removes it). */
    private record Change(UUID id, @Nullable Pathway before, @Nullable Pathway after) {}

    /**
     * Per-player stacks, newest entry first: push adds at the head and trims the tail beyond
     * UNDO_DEPTH. The maps are concurrent; the deques inside them are ArrayDeques.
     */
    private static final Map<UUID, Deque<Undo>> UNDO = new ConcurrentHashMap<>();
    /**
     * Entries reach this stack only through undo. Any new edit that goes through remember clears
     * the player's redo stack.
     */
    private static final Map<UUID, Deque<Undo>> REDO = new ConcurrentHashMap<>();

    /** How many recent steps a pane shows; the stacks hold more than fits. */
    public static final int HISTORY_SHOWN = 3;

    private PathwayOps() {}

    /** Applies one edit. Called on the server thread, once per packet. */
    public static void apply(ServerPlayer player, SurveyorEditPacket packet) {
        // Only server levels are edited, and spectators are ignored without a message. The store
        // comes from this level, so every lookup below is within the player's current dimension.
        if (!(player.level() instanceof ServerLevel level) || player.isSpectator()) return;
        PathwayStore store = PathwayStore.get(level);

        // Undo and redo share one routine with the stacks swapped: undo pops from UNDO and files
        // the inverse on REDO, and redo does the reverse.
        if (packet.op() == SurveyorEditPacket.UNDO) {   // undo
            undo(player, level, store, UNDO, REDO, "Undone: ", "Nothing to undo.");
            return;
        }
        if (packet.op() == SurveyorEditPacket.REDO) {   // redo
            undo(player, level, store, REDO, UNDO, "Redone: ", "Nothing to redo.");
            return;
        }
        // For a creating op the packet's id may name no pathway, so pathway is null here and the
        // creating branches of edit must not read it.
        Pathway pathway = store.get(packet.pathway());
        // A new line, or a stroke drawn with no line in hand.
        final boolean creating = packet.op() == SurveyorEditPacket.CREATE
            || packet.op() == SurveyorEditPacket.APPEND_STROKE && pathway == null;
        // The existence, permission and version checks apply only to edits of an existing pathway.
        // A new line needs none of them, and createAllowed inside edit caps it instead.
        if (!creating) {
            if (pathway == null) {
                // Deleted elsewhere while this client still shows it: refuse,
                // and tell the client it is gone.
                refuse(player, "That pathway is gone.");
                PathwaySync.removedTo(player, packet.pathway());
                return;
            }
            if (!mayEdit(player, pathway)) {
                refuse(player, "Only " + PathwaySync.ownerName(level, pathway.owner())
                    + " (or an operator) can edit this pathway; they can share it on the Board.");
                return;
            }
            // The stepping presses (speed, corner, stop) work from the current
            // state and skip the version check.
            final boolean stepping = packet.op() == SurveyorEditPacket.STEP_SPEED
                || packet.op() == SurveyorEditPacket.STEP_CORNER
                || packet.op() == SurveyorEditPacket.STEP_STOP;
            // Example: the client last saw version 7, and another player's edit raised it to 8. A
            // packet carrying 7 is refused, and the current pathway is re-sent so the client can
            // redo the edit on fresh data.
            if (!stepping && packet.version() != pathway.version()) {
                refuse(player, "Someone else edited this pathway just now: your edit was not applied. Look again and redo it.");
                PathwaySync.sendTo(player, pathway);
                return;
            }
        }
        // The label is built from the pathway as it stood before the edit, so it uses the node and
        // line names the player saw when acting, even for a delete or a rename.
        final String label = label(packet, pathway);
        // Edits that may touch a second pathway (split, join, duplicate) hand
        // back a list of changes and undo as one step; everything else goes
        // through the single-pathway edit below.
        final List<Change> changes;
        // Malformed payloads throw IOException inside the ops (decodePoints,
        // PathwayCodec.decodeStop). It is caught here, so a bad packet only refuses the edit.
        try {
            changes = switch (packet.op()) {
                case SurveyorEditPacket.SPLIT, SurveyorEditPacket.JOIN, SurveyorEditPacket.DUPLICATE
                    -> lineEdit(player, level, store, pathway, packet);
                default -> {
                    Pathway edited = edit(player, level, store, pathway, packet);
                    // A null result, or the same object returned, means nothing changed, so no
                    // undo entry is made. For a creation the Change's before is null, so undoing
                    // it deletes the new line.
                    yield edited == null || edited == pathway
                        ? null
                        : List.of(new Change(edited.id(), creating ? null : pathway, edited));
                }
            };
        } catch (IOException bad) {
            refuse(player, "That edit could not be read.");
            return;
        }
        // Null or empty covers refusals, no-ops and deletions through deletePathway, which has
        // already stored and remembered its own change.
        if (changes == null || changes.isEmpty()) return;

        // Gates apply to what results, not to what is asked.
        for (Change change : changes) {
            if (change.after() == null) continue;
            // Every change is checked before any is applied, so a split or join lands in full or
            // not at all. Removals (after null) skip these gates.
            if (change.after().nodes().size() > maxNodes()) {
                refuse(player, "A pathway holds at most " + maxNodes() + " nodes.");
                return;
            }
            // The cap is measured on the spline that PathSpline builds from the resulting nodes,
            // and a length of exactly 8192 is already refused.
            if (PathSpline.of(change.after()).length() >= 8192.0) {
                refuse(player, "A pathway runs at most 8192 blocks.");
                return;
            }
        }
        // The undo entry holds each change's before snapshot. It is remembered before the store
        // changes, and remember also clears the redo stack.
        List<Step> steps = new ArrayList<>(changes.size());
        for (Change change : changes) steps.add(new Step(change.id(), change.before()));
        remember(player, level, label, steps);
        // Removed pathways are dropped from the store and from clients. Changed or new ones are
        // stored, sent to clients and also passed to RouteEvents.edited.
        for (Change change : changes) {
            if (change.after() == null) {
                store.remove(change.id());
                PathwaySync.removed(level, change.id());
            } else {
                store.put(change.after());
                PathwaySync.changed(level, change.after());
                RouteEvents.edited(level, change.after());
            }
        }
        // Re-sends the top labels of both stacks, now that the undo stack has grown and redo is
        // empty.
        history(player);
    }

    /** The edits that may touch a second pathway: one undo step either way. */
    @Nullable
    private static List<Change> lineEdit(ServerPlayer player, ServerLevel level, PathwayStore store, Pathway pathway,
            SurveyorEditPacket packet) {
        switch (packet.op()) {
            case SurveyorEditPacket.SPLIT -> {   // split
                // An unknown node id ends the op silently with null.
                if (pathway.node(packet.node()) == null) return null;
                // Cutting an open line creates a second pathway, so the per-player cap applies.
                // Opening a loop changes only this line and skips the cap check.
                if (!pathway.closed() && !createAllowed(player, store)) return null;
                // The second line's id is chosen here, so the Change below can name it even though
                // PathEdits.split builds the line.
                UUID second = UUID.randomUUID();
                PathEdits.Split split = PathEdits.split(pathway, packet.node(),
                    second, uniqueName(store, pathway.name() + " 2"));
                // split gives null when the node is an end of the line; the message tells the
                // player there is nothing to cut.
                if (split == null) {
                    refuse(player, pathway.label(packet.node()) + " is an end of \"" + pathway.name()
                        + "\": there is nothing to cut there.");
                    return null;
                }
                List<Change> changes = new ArrayList<>();
                changes.add(new Change(pathway.id(), pathway, split.first()));
                // With a second part, undo restores the whole line from the first Change and
                // deletes the second part, whose before is null. Without one, only the first
                // Change exists.
                if (split.second() != null) {
                    changes.add(new Change(second, null, split.second()));
                    tell(player, "Cut \"" + pathway.name() + "\" at " + pathway.label(packet.node())
                        + ": \"" + split.second().name() + "\" goes on from there. Vehicles on it keep "
                        + "the first part. Undo: sneak and left-click with the staff.");
                } else {
                    tell(player, "Opened the loop \"" + pathway.name() + "\" at " + pathway.label(packet.node())
                        + ": it starts and ends there now, one way. Undo: sneak and left-click with the staff.");
                }
                return changes;
            }
            case SurveyorEditPacket.JOIN -> {   // join
                // indexOf gives a negative index for a node not on this line.
                int index = pathway.indexOf(packet.node());
                if (index < 0) return null;
                // Only the first or last node of an open line qualifies; a loop has no ends to
                // join from.
                if (pathway.closed() || (index != 0 && index != pathway.nodes().size() - 1)) {
                    refuse(player, "Join from an end of an open line: " + pathway.label(packet.node()) + " is not one.");
                    return null;
                }
                // The nearest end of another open line this player may edit.
                PathNode end = pathway.nodes().get(index);
                // On a one-node line, index 0 is both first and last; the size test makes such a
                // line count as LAST.
                PathEdits.End ours = index == 0 && pathway.nodes().size() > 1
                    ? PathEdits.End.FIRST : PathEdits.End.LAST;
                Pathway other = null;
                PathEdits.End theirs = PathEdits.End.FIRST;
                // best starts at the search radius and then tracks the nearest end found. Because
                // the test is d <= best, a later end at equal distance replaces an earlier one: of
                // two ends both 5 blocks away, the one scanned second wins.
                double best = 8.0;   // horizontal search radius in blocks
                for (Pathway candidate : store.all()) {
                    if (candidate.id().equals(pathway.id()) || candidate.closed()
                            || candidate.nodes().isEmpty() || !mayEdit(player, candidate)) continue;
                    for (PathEdits.End point : PathEdits.End.values()) {
                        PathNode candidateEnd = point == PathEdits.End.FIRST
                            ? candidate.nodes().get(0)
                            : candidate.nodes().get(candidate.nodes().size() - 1);
                        // The distance is horizontal only. The height gap is tested separately:
                        // ends at y 64 and y 68 are not joined, even if they are one block apart
                        // horizontally.
                        double d = Math.hypot(candidateEnd.x() - end.x(), candidateEnd.z() - end.z());
                        if (d <= best && Math.abs(candidateEnd.y() - end.y()) <= 3) {
                            best = d;
                            other = candidate;
                            theirs = point;
                        }
                    }
                }
                if (other == null) {
                    refuse(player, "No other line you may edit ends within 8 blocks of "
                        + pathway.label(packet.node()) + ".");
                    return null;
                }
                // The joined line is removed, so no vehicle may still drive it.
                if (PathwayTraffic.vehiclesOn(level, other.id()) > 0) {
                    refuse(player, "Vehicles drive \"" + other.name() + "\": unassign them "
                        + "before it is joined into \"" + pathway.name() + "\".");
                    return null;
                }
                // join may still give null, which ends the op with no message.
                Pathway joined = PathEdits.join(pathway, ours, other, theirs);
                if (joined == null) return null;
                tell(player, "Joined \"" + other.name() + "\" onto \"" + pathway.name() + "\" at "
                    + pathway.label(packet.node()) + ": one line of " + joined.nodes().size()
                    + " nodes. Undo: sneak and left-click with the staff.");
                // Undo restores both lines: this one as it was, and the other line, which the join
                // removes.
                return List.of(new Change(pathway.id(), pathway, joined),
                    new Change(other.id(), other, null));
            }
            case SurveyorEditPacket.DUPLICATE -> {   // duplicate
                // A copy needs room under the player's cap and at least one node to copy.
                if (!createAllowed(player, store) || pathway.nodes().isEmpty()) return null;
                // Three blocks to one side of the first leg, so the copy does
                // not land on the original.
                double[] side = new double[] { PathEdits.DUPLICATE_OFFSET, 0 };
                if (pathway.nodes().size() >= 2) {
                    PathNode first = pathway.nodes().get(0);
                    PathNode second = pathway.nodes().get(1);
                    double len = Math.hypot(second.x() - first.x(), second.z() - first.z());
                    // The offset is the first leg's horizontal direction turned a quarter and
                    // scaled to 3 blocks. A leg from (0,0) to (10,0) in x,z gives (-0/10·3,
                    // 10/10·3) = (0,3), three blocks along +z. Legs shorter than 1e-6 keep the
                    // default, so the division never uses a near-zero length.
                    if (len > 1.0E-6) side = new double[] { -(second.z() - first.z()) / len * PathEdits.DUPLICATE_OFFSET,
                        (second.x() - first.x()) / len * PathEdits.DUPLICATE_OFFSET };
                }
                // The copy gets a fresh id, a name unused in the store, this player as owner and
                // this player's next colour.
                Pathway copy = PathEdits.duplicate(pathway, UUID.randomUUID(),
                    uniqueName(store, pathway.name() + " copy"), player.getUUID(),
                    store.nextColour(player.getUUID()), side[0], side[1]);
                // Selected, so it can be moved with the radial menu right away.
                PathwaySync.select(player, copy.id());
                tell(player, "Made \"" + copy.name() + "\" beside \"" + pathway.name()
                    + "\": move it with the staff's radial menu (Move line).");
                // before is null, so undoing the duplicate deletes the copy.
                return List.of(new Change(copy.id(), null, copy));
            }
            default -> { return null; }
        }
    }

    /**
     * Builds the edited copy of pathway for every single-pathway op. Null means refused or
     * unchanged, and apply treats a result identical to the input the same way. pathway is null
     * only when op 0 or op 2 creates a line; the other ops read it freely because apply has
     * already refused a missing pathway. Refusals are reported to the player here, and apply only
     * stores.
     */
    @Nullable
    private static Pathway edit(ServerPlayer player, ServerLevel level, PathwayStore store,
            @Nullable Pathway pathway, SurveyorEditPacket packet) throws IOException {
        return switch (packet.op()) {
            case SurveyorEditPacket.CREATE -> {   // new line
                // The first node of a new line must be within reach, and the player must be under
                // the pathway cap.
                if (!withinReach(player, packet.x(), packet.z()) || !createAllowed(player, store)) yield null;
                Pathway created = Pathway.create(UUID.randomUUID(), defaultName(store, player),
                        store.nextColour(player.getUUID()), player.getUUID())
                    .append(packet.x(), packet.y(), packet.z(), false);
                PathwaySync.select(player, created.id());   // the fresh line is the one in hand
                yield created;
            }
            case SurveyorEditPacket.APPEND -> {   // add node
                if (!withinReach(player, packet.x(), packet.z())) yield null;
                yield pathway.append(packet.x(), packet.y(), packet.z(), packet.a() == 1);
            }
            case SurveyorEditPacket.APPEND_STROKE -> {   // stroke
                // decodePoints drops non-finite points, so a stroke of only such points comes back
                // empty and yields null.
                List<double[]> points = decodePoints(packet.data());
                if (points.isEmpty()) yield null;
                // The whole stroke must lie within reach.
                for (double[] point : points) {
                    // One point out of reach refuses the whole stroke, and withinReach tells the
                    // player why.
                    if (!withinReach(player, point[0], point[2])) yield null;
                }
                List<double[]> simplified = StrokeSimplify.simplify(points, 0.4, 1.0);
                // A stroke with no line in hand becomes a new line, under the same cap as op 0.
                if (pathway == null) {
                    if (!createAllowed(player, store)) yield null;
                    Pathway created = Pathway.create(UUID.randomUUID(), defaultName(store, player),
                            store.nextColour(player.getUUID()), player.getUUID())
                        .appendAll(simplified);
                    PathwaySync.select(player, created.id());
                    yield created;
                }
                // a() == 1 extends the line from its first node outward.
                yield packet.a() == 1 ? pathway.prependOutward(simplified) : pathway.appendAll(simplified);
            }
            case SurveyorEditPacket.CLOSE_LOOP -> {   // close loop
                if (pathway.nodes().size() < 3) {
                    refuse(player, "A loop needs at least three nodes.");
                    yield null;
                }
                // A line that is already a loop yields null, so pressing close twice makes no
                // empty undo entry.
                yield pathway.kind() == PathKind.LOOP ? null : pathway.withKind(PathKind.LOOP);
            }
            case SurveyorEditPacket.END_ONE_WAY -> {   // end the line one way
                if (!withinReach(player, packet.x(), packet.z())) yield null;
                Pathway extended = pathway.append(packet.x(), packet.y(), packet.z(), false);
                // The end node is always appended; the kind changes only if the line is not
                // already one-way.
                yield extended.kind() == PathKind.ONE_WAY ? extended : extended.withKind(PathKind.ONE_WAY);
            }
            case SurveyorEditPacket.MOVE_NODE -> {   // move node
                // finite bounds the coordinates. Unlike placing, moving a node is not held to the
                // player's reach.
                if (pathway.node(packet.node()) == null || !finite(packet)) yield null;
                yield pathway.move(packet.node(), packet.x(), packet.y(), packet.z());
            }
            case SurveyorEditPacket.INSERT_AFTER -> {   // insert after
                int index = pathway.indexOf(packet.node());
                // An unknown node or out-of-bounds coordinates refuse silently.
                if (index < 0 || !finite(packet)) yield null;
                // After the last node of an open line the new node extends the
                // line; anywhere else it goes in after the node.
                yield index == pathway.nodes().size() - 1 && !pathway.closed()
                    ? pathway.append(packet.x(), packet.y(), packet.z(), false)
                    : pathway.insertAfter(index, packet.x(), packet.y(), packet.z());
            }
            case SurveyorEditPacket.DELETE_NODE -> {   // delete node
                if (pathway.node(packet.node()) == null) yield null;
                // Deleting a line's only node deletes the whole pathway. deletePathway records its
                // own undo entry and updates the store, so this yields null whatever it returns,
                // and apply stores nothing further.
                if (pathway.nodes().size() == 1) yield deletePathway(player, level, store, pathway) ? null : null;
                yield pathway.delete(packet.node());
            }
            case SurveyorEditPacket.SET_SPEED -> {   // node speed limit
                // The limit is rounded to the nearest half and held within 0 to 40. For example,
                // 7.3 gives round(14.6) / 2 = 7.5, 55 gives 40, and -2 or NaN give 0.
                if (pathway.node(packet.node()) == null) yield null;
                // A negative or NaN limit never reaches the store.
                double limit = Double.isFinite(packet.x())
                    ? Math.max(0, Math.min(40.0, Math.round(packet.x() * 2) / 2.0))
                    : 0;
                yield pathway.update(packet.node(), node -> node.withSpeedLimit(limit));
            }
            case SurveyorEditPacket.SET_CORNER -> {   // node corner
                if (pathway.node(packet.node()) == null) yield null;
                // The raw a() goes to Corner.byOrdinal, which decides how out-of-range values map.
                yield pathway.update(packet.node(), node -> node.withCorner(Corner.byOrdinal(packet.a())));
            }
            case SurveyorEditPacket.SET_NODE_NAME -> {   // node name
                if (pathway.node(packet.node()) == null) yield null;
                // The name is stripped. An empty name is passed on here, unlike a pathway rename,
                // which refuses it.
                yield pathway.update(packet.node(), node -> node.withName(packet.text().strip()));
            }
            case SurveyorEditPacket.SET_STOP -> {   // node stop
                if (pathway.node(packet.node()) == null) yield null;
                // Empty data clears the node's stop. Otherwise decodeStop reads it, and its
                // IOException reaches the catch in apply.
                Stop stop = packet.data().length == 0 ? null : PathwayCodec.decodeStop(packet.data());
                yield pathway.update(packet.node(), node -> node.withStop(stop));
            }
            case SurveyorEditPacket.SET_NAME -> {   // rename
                String name = packet.text().strip();
                // A blank name is refused silently; leading and trailing spaces are trimmed.
                yield name.isEmpty() ? null : pathway.withName(name);
            }
            case SurveyorEditPacket.SET_COLOUR -> pathway.withColour(packet.a());
            case SurveyorEditPacket.SET_KIND -> {   // kind
                // Out-of-range ordinals are left to PathKind.byOrdinal. Choosing the kind the line
                // already has yields null, so no undo entry is made.
                PathKind kind = PathKind.byOrdinal(packet.a());
                if (kind == PathKind.LOOP && pathway.nodes().size() < 3) {
                    refuse(player, "A loop needs at least three nodes.");
                    yield null;
                }
                yield kind == pathway.kind() ? null : pathway.withKind(kind);
            }
            case SurveyorEditPacket.SET_CRUISE ->
                pathway.withCruise(Math.round(packet.x() * 2) / 2.0);
            case SurveyorEditPacket.SET_COMFORT -> pathway.withComfort(Comfort.byOrdinal(packet.a()));
            case SurveyorEditPacket.SET_SHARED -> {   // sharing
                // Sharing is stricter than mayEdit: a shared line can be edited by anyone, but
                // only its owner or an operator at permission level 2 can change its sharing.
                if (!pathway.owner().equals(player.getUUID()) && !player.hasPermissions(2)) {
                    refuse(player, "Only the pathway's owner can share it.");
                    yield null;
                }
                yield pathway.withShared(packet.a() != 0);
            }
            case SurveyorEditPacket.DELETE_PATHWAY -> {   // delete pathway
                // deletePathway makes its own undo entry, store removal and history update.
                // Yielding null keeps apply from recording a second entry.
                deletePathway(player, level, store, pathway);
                yield null;
            }
            case SurveyorEditPacket.REVERSE -> pathway.reversed();
            case SurveyorEditPacket.STEP_SPEED -> {   // step speed limit
                PathNode node = pathway.node(packet.node());
                if (node == null) yield null;
                // Step from the limit a vehicle meets here: the node's own,
                // else the line's cruise.
                double current = node.speedLimit() > 0 ? node.speedLimit() : pathway.cruise();
                // Example: a node with no limit of its own on a line cruising at 10 starts from
                // 10. One press up reaches 11, which is above the cruise, so the node is set to 0,
                // meaning no limit.
                double next = stepSpeed(current, packet.a(), pathway.cruise());
                yield pathway.update(packet.node(), n -> n.withSpeedLimit(next));
            }
            case SurveyorEditPacket.STEP_CORNER -> {   // step corner
                if (pathway.node(packet.node()) == null) yield null;
                // The corner's next(a()) handles the direction and wrapping; the version check is
                // skipped for this press.
                yield pathway.update(packet.node(), n -> n.withCorner(n.corner().next(packet.a())));
            }
            case SurveyorEditPacket.STEP_STOP -> {   // step stop
                PathNode node = pathway.node(packet.node());
                if (node == null) yield null;
                // quickStep returns the QUICK_UNCHANGED sentinel, compared by identity, when the
                // node's stop cannot be stepped this way. The player is sent to the node's card
                // instead.
                Stop stop = Stop.quickStep(node.stop(), packet.a());
                if (stop == Stop.QUICK_UNCHANGED) {
                    refuse(player, pathway.label(node.id())
                        + " has rules of its own: change them on its card (right-click it).");
                    yield null;
                }
                // Stepping from no stop to no stop changes nothing, so it yields null without a
                // message.
                if (stop == null && node.stop() == null) yield null;
                // Unlike tell, this shows the new stop on the action bar, since it changes with
                // every press.
                player.displayClientMessage(Component.literal(stop == null
                        ? pathway.label(node.id()) + ": no stop"
                        : pathway.label(node.id()) + ": stop " + RouteWords.rules(stop))
                    .withStyle(ChatFormatting.GRAY), true);
                yield pathway.update(packet.node(), n -> n.withStop(stop));
            }
            case SurveyorEditPacket.MAKE_JUNCTION -> {   // junction
                PathNode node = pathway.node(packet.node());
                if (node == null) {
                    yield null;
                }
                // nearestMeeting is given every pathway in the store as a list. Null means no
                // other line's node is near enough; the message says within 4 blocks.
                PathEdits.Meeting meeting = PathEdits.nearestMeeting(pathway, packet.node(),
                    new ArrayList<>(store.all()));
                if (meeting == null) {
                    refuse(player, "No other line has a node within 4 blocks of "
                        + pathway.label(packet.node())
                        + ": bring the two lines close, then make the junction.");
                    yield null;
                }
                // The meeting's line is looked up only for the message. If it is missing, the text
                // says "another line" instead of its name.
                Pathway other = store.get(meeting.pathway());
                tell(player, pathway.label(packet.node()) + " now stands on "
                    + (other == null ? "another line" : other.label(meeting.nodeId()) + " of \"" + other.name() + "\"")
                    + ": vehicles change lines there where the two run within 60 degrees of each other.");
                // Only this line's node moves onto the meeting point; the other line is not
                // changed and is not part of the undo entry.
                yield pathway.move(packet.node(), meeting.x(), meeting.y(), meeting.z());
            }
            case SurveyorEditPacket.FAIR -> fair(player, level, pathway);
            case SurveyorEditPacket.FIX -> {   // a survey fix
                PathSurvey.Fix[] fixes = PathSurvey.Fix.values();
                // An index outside Fix.values() maps to NONE, which yields null.
                PathSurvey.Fix fix = packet.a() >= 0 && packet.a() < fixes.length
                    ? fixes[packet.a()] : PathSurvey.Fix.NONE;
                yield switch (fix) {
                    case MOVE_NODE -> moveToDryGround(player, level, pathway, packet.node());
                    case WIDEN -> widenBend(player, level, pathway, packet.x());
                    case FAIR -> fair(player, level, pathway);
                    // Turning amphibious on when it is already on yields null and records nothing.
                    case AMPHIBIOUS -> pathway.amphibious() ? null : pathway.withAmphibious(true);
                    default -> null;
                };
            }
            case SurveyorEditPacket.SET_AMPHIBIOUS -> {   // amphibious
                boolean on = packet.a() != 0;
                yield on == pathway.amphibious() ? null : pathway.withAmphibious(on);
            }
            case SurveyorEditPacket.SMOOTH -> {   // smooth
                Pathway fine = PathEdits.smooth(pathway, decodePoints(packet.data()),
                    Double.isFinite(packet.x()) && packet.x() > 0 ? Math.min(12, packet.x()) : 5);
                // This is an identity test: smooth gives back the same object when nothing lies
                // under the brush.
                if (fine == pathway) {
                    refuse(player, "Nothing under the brush to smooth: sweep it along "
                        + "the line's shape points (named nodes, stops, limits and corners "
                        + "stay where they are).");
                    yield null;
                }
                yield fine;
            }
            case SurveyorEditPacket.MOVE_LINE -> {   // move the line or a stretch of it
                // Each axis of the offset is limited to MAX_MOVE, so a move of 65 blocks on any
                // one axis is refused.
                if (!finite(packet)
                        || Math.abs(packet.x()) > MAX_MOVE
                        || Math.abs(packet.y()) > MAX_MOVE
                        || Math.abs(packet.z()) > MAX_MOVE) yield null;
                int nodes = pathway.nodes().size();
                if (nodes == 0) yield null;
                // A node id picks the stretch from node() to a(); a negative
                // node() moves the whole line.
                int first = packet.node() < 0 ? 0 : pathway.indexOf(packet.node());
                int last = packet.node() < 0 ? nodes - 1 : pathway.indexOf(packet.a());
                if (first < 0 || last < 0) yield null;
                // On an open line a reversed pair is swapped so that first is at most last. On a
                // closed line the pair is passed to translate in the order given.
                if (!pathway.closed() && last < first) {
                    int swap = first;
                    first = last;
                    last = swap;
                }
                yield PathEdits.translate(pathway, first, last,
                    packet.x(), packet.y(), packet.z());
            }
            case SurveyorEditPacket.SIMPLIFY -> {   // simplify
                if (pathway.nodes().size() < 3) {
                    refuse(player, "A line of fewer than three nodes has nothing to simplify.");
                    yield null;
                }
                // PathFairing.fair trims with the fixed SIMPLIFY_TOLERANCE and reports the node
                // counts before and after and the worst deviation, which the message shows.
                PathFairing.Result trimmed = PathFairing.fair(pathway, SIMPLIFY_TOLERANCE);
                // Locale.ROOT keeps the decimal separator a dot, whatever the server's locale.
                tell(player, String.format(Locale.ROOT,
                    "Simplified \"%s\": %d nodes to %d, within %.2f b of the old line. Undo: sneak and left-click with the staff.",
                    pathway.name(), trimmed.before(), trimmed.after(), trimmed.worstDeviation()));
                yield trimmed.pathway();
            }
            default -> null;
        };
    }

    /** Names the edit in the player's words for the undo history:
     * "Move north landing, Goats", never "Move node #3". */
    static String label(SurveyorEditPacket packet, @Nullable Pathway pathway) {
        // The label is made even for bad ids: an unknown node reads "a node", and a missing
        // pathway reads "a new line". For example, moving node "north landing" on "Goats" gives
        // "Move north landing, Goats".
        String line = pathway == null ? "a new line" : pathway.name();
        String place = (pathway != null && packet.node() >= 0 && pathway.node(packet.node()) != null
            ? pathway.label(packet.node()) : "a node") + ", " + line;
        return switch (packet.op()) {
            case SurveyorEditPacket.CREATE -> "New line";
            case SurveyorEditPacket.APPEND -> "Node on " + line;
            // A stroke with no line in hand creates one, so it shares op 0's label.
            case SurveyorEditPacket.APPEND_STROKE -> pathway == null ? "New line" : "Stroke on " + line;
            case SurveyorEditPacket.CLOSE_LOOP -> "Close " + line;
            case SurveyorEditPacket.END_ONE_WAY -> "End " + line;
            case SurveyorEditPacket.MOVE_NODE -> "Move " + place;
            case SurveyorEditPacket.INSERT_AFTER -> "Insert after " + place;
            case SurveyorEditPacket.DELETE_NODE -> "Delete " + place;
            case SurveyorEditPacket.SET_SPEED, SurveyorEditPacket.STEP_SPEED -> "Limit at " + place;
            case SurveyorEditPacket.SET_CORNER, SurveyorEditPacket.STEP_CORNER -> "Corner at " + place;
            case SurveyorEditPacket.SET_NODE_NAME -> "Name " + place;
            case SurveyorEditPacket.SET_STOP, SurveyorEditPacket.STEP_STOP -> "Stop at " + place;
            case SurveyorEditPacket.SET_NAME -> "Rename " + line;
            case SurveyorEditPacket.SET_COLOUR -> "Colour of " + line;
            case SurveyorEditPacket.SET_KIND -> "Kind of " + line;
            case SurveyorEditPacket.SET_CRUISE -> "Cruise of " + line;
            case SurveyorEditPacket.SET_COMFORT -> "Comfort of " + line;
            case SurveyorEditPacket.SET_SHARED -> "Sharing of " + line;
            case SurveyorEditPacket.DELETE_PATHWAY -> "Delete " + line;
            case SurveyorEditPacket.REVERSE -> "Reverse " + line;
            case SurveyorEditPacket.FAIR -> "Fit " + line;
            case SurveyorEditPacket.FIX -> "Fix on " + line;
            case SurveyorEditPacket.SET_AMPHIBIOUS -> "Amphibious " + line;
            case SurveyorEditPacket.SPLIT -> "Split at " + place;
            case SurveyorEditPacket.JOIN -> "Join at " + place;
            case SurveyorEditPacket.MAKE_JUNCTION -> "Junction at " + place;
            case SurveyorEditPacket.DUPLICATE -> "Duplicate " + line;
            case SurveyorEditPacket.SIMPLIFY -> "Simplify " + line;
            case SurveyorEditPacket.SMOOTH -> "Smooth " + line;
            // A negative node() moves the whole line, matching how op 32 picks its stretch in
            // edit.
            case SurveyorEditPacket.MOVE_LINE -> packet.node() < 0
                ? "Move " + line : "Move a stretch of " + line;
            default -> "Edit " + line;
        };
    }

    /** How far, in blocks, a simplified line may stray from the old one. */
    public static final double SIMPLIFY_TOLERANCE = 0.25;

    /** The largest move, per axis, a line or stretch may take in one edit. */
    public static final double MAX_MOVE = 64;

    /**
     * Fairs the line for the least agile vehicle driving it and reports the
     * bends it opened and those still too tight.
     */
    @Nullable
    private static Pathway fair(ServerPlayer player, ServerLevel level, Pathway pathway) {
        // Lines with fewer than three nodes are refused before any survey runs.
        if (pathway.nodes().size() < 3) {
            refuse(player, "A line of fewer than three nodes has nothing to fair.");
            return null;
        }
        // survey[0] holds the least agile vehicle's value as a Double, and survey[1] is what the
        // messages print for that vehicle. widenBend treats a value of 0 or less as no vehicle
        // driving the line.
        Object[] survey = PathwaySurveyor.leastAgile(level, pathway);
        PathFairing.Drivable drivable = PathFairing.fairFor(pathway, (double) survey[0],
            PathwaySurveyor.groundOk(level, pathway));
        // The counts and deviation come from drivable.fair(), but the reported count after comes
        // from drivable.pathway(), the line that is returned.
        PathFairing.Result faired = drivable.fair();
        StringBuilder summary = new StringBuilder(String.format(Locale.ROOT,
            "Faired \"%s\": %d nodes to %d, within %.1f b of the old line",
            pathway.name(), faired.before(), drivable.pathway().nodes().size(), faired.worstDeviation()));
        // Bends opened and bends still too tight are reported only when a vehicle was found.
        if ((double) survey[0] > 0) {
            if (drivable.opened() > 0) {
                summary.append(String.format(Locale.ROOT, ", %d bend%s opened for %s",
                    drivable.opened(), drivable.opened() == 1 ? "" : "s", survey[1]));
            }
            if (!drivable.left().isEmpty()) {
                summary.append(String.format(Locale.ROOT, ", %d still too tight (see the Board)",
                    drivable.left().size()));
            }
        }
        summary.append(". Undo: sneak and left-click with the staff.");
        tell(player, summary.toString());
        // The drivable pathway is returned, the same one whose node count the message reported.
        return drivable.pathway();
    }

    /** Moves a node to nearby dry, level ground, or says why it cannot. */
    @Nullable
    private static Pathway moveToDryGround(ServerPlayer player, ServerLevel level, Pathway pathway, int nodeId) {
        PathNode node = pathway.node(nodeId);
        if (node == null) {
            return null;
        }
        String label = pathway.label(nodeId);
        // dryPlace gives x, y, z or null; the refusal says it looks within 12 blocks.
        double[] place = PathwaySurveyor.dryPlace(level, pathway, nodeId);
        if (place == null) {
            refuse(player, "No dry, level ground within 12 blocks of " + label
                + " clears the line: move it on the Board, or tick Amphibious.");
            return null;
        }
        // The distance reported is horizontal only: a move from (0, 64, 0) to (3, 65, 4) reads 5.0
        // blocks.
        tell(player, String.format(Locale.ROOT,
            "Moved %s %.1f blocks to dry, level ground. Undo: sneak and left-click with the staff.",
            label, Math.hypot(place[0] - node.x(), place[2] - node.z())));
        return pathway.move(nodeId, place[0], place[1], place[2]);
    }

    /** Opens the named bend for the least agile vehicle driving the line, or
     *  refuses when there is no room for it. */
    @Nullable
    private static Pathway widenBend(ServerPlayer player, ServerLevel level, Pathway pathway, double bend) {
        // bend comes straight from the packet's x, so NaN or infinite values end silently.
        if (!Double.isFinite(bend)) {
            return null;
        }
        Object[] survey = PathwaySurveyor.leastAgile(level, pathway);
        double motor = (double) survey[0];
        if (motor <= 0) {
            refuse(player, "No vehicle drives this pathway now: a bend is opened for the one that will.");
            return null;
        }
        PathFairing.Widened widened = PathFairing.openBend(pathway, bend, motor,
            PathwaySurveyor.groundOk(level, pathway));
        // Null from openBend means the bend cannot be opened for this vehicle, and the player is
        // told to move its nodes by hand.
        if (widened == null) {
            refuse(player, "That bend cannot be opened for " + survey[1]
                + " here: no room on dry, level ground, or its legs are too close. Move its nodes on the Board.");
            return null;
        }
        // shift compares the splines before and after and gives the largest move, which the
        // message reports.
        double shift = PathFairing.shift(PathSpline.of(pathway), PathSpline.of(widened.pathway()));
        tell(player, String.format(Locale.ROOT, "Opened the bend to radius %.1f for %s; the line moves up to %.1f blocks there. "
                + "Undo: sneak and left-click with the staff.",
            widened.radius(), survey[1], shift));
        return widened.pathway();
    }

    /**
     * Passing false to displayClientMessage puts the message in chat; refuse and the stepping
     * messages use the action bar instead.
     */
    private static void tell(ServerPlayer player, String line) {
        player.displayClientMessage(Component.literal(line).withStyle(ChatFormatting.GRAY), false);
    }

    /**
     * One press of the inspector's arrows: whole steps from 4 up, half steps
     * below it, never below 1 and never above 40. Stepping past the cruise
     * gives "no limit" (0).
     */
    static double stepSpeed(double current, int direction, double cruise) {
        // Steps are half a block below 4 and also on the way down from exactly 4. For example, 4
        // down gives 3.5, 3.5 up gives 4, and 4 up gives 5.
        double delta = (current < 4 || current == 4 && direction < 0) ? 0.5 : 1.0;
        // Rounding to the nearest half keeps values on the half grid: 7.3 plus one step is 8.3,
        // which becomes 8.5.
        double speed = Math.round((current + Math.signum(direction) * delta) * 2) / 2.0;
        // The floor is 1: stepping down from 1 gives 0.5, which is held at 1. This test comes
        // before the cruise test, so the result is never 0 from stepping down.
        if (speed < 1) {
            return 1;
        }
        // Above the cruise gives 0, meaning no limit; otherwise the cap is 40. With a cruise of
        // 50, stepping up from 40 gives 41, which is held at 40.
        return speed > cruise ? 0 : Math.min(40, speed);
    }

    /**
     * Returns true once the pathway is gone, and false when vehicles are still assigned to it.
     */
    private static boolean deletePathway(ServerPlayer player, ServerLevel level, PathwayStore store, Pathway pathway) {
        // Vehicles still assigned to this pathway must be unassigned first.
        if (PathwayTraffic.vehiclesOn(level, pathway.id()) > 0) {
            refuse(player, "Vehicles still drive \"" + pathway.name() + "\": unassign them first.");
            return false;
        }
        // The undo step holds the whole pathway, so undo restores it and redo deletes it again.
        // Like any edit, remember clears the redo stack.
        remember(player, level, "Delete " + pathway.name(),
            List.of(new Step(pathway.id(), pathway)));
        store.remove(pathway.id());
        PathwaySync.removed(level, pathway.id());
        // The message goes to the action bar, as refusals do.
        player.displayClientMessage(Component.literal("Deleted \"" + pathway.name()
            + "\". Sneak and left-click with the staff to undo.").withStyle(ChatFormatting.GRAY), true);
        history(player);
        return true;
    }

    /**
     * Applies the newest entry of {@code from} made in this dimension and files
     * its inverse in {@code to}: undo and redo are the same motion, the label
     * says which.
     */
    private static void undo(ServerPlayer player, ServerLevel level, PathwayStore store,
            java.util.Map<UUID, Deque<Undo>> from, java.util.Map<UUID, Deque<Undo>> to,
            String ok, String none) {
        // Entries from other dimensions on top of the stack are dropped on the way.
        Deque<Undo> stack = from.get(player.getUUID());
        // The stack may not exist yet for this player; pollFirst takes the newest entry.
        Undo undo = stack == null ? null : stack.pollFirst();
        final String here = level.dimension().location().toString();
        // Entries from other dimensions are discarded, not kept for later. With an empty stack
        // pollFirst gives null, which ends the loop.
        while (undo != null && !undo.dimension().equals(here)) {
            undo = stack.pollFirst();
        }
        if (undo == null) {
            refuse(player, none);
            return;
        }
        // The entry may touch pathways this player can no longer edit. It is
        // already popped, so a blocked entry is not retried forever.
        for (Step step : undo.steps()) {
            // All steps are checked before any is restored, so a refused undo leaves the store
            // unchanged.
            Pathway involved = store.get(step.pathway());
            if (involved != null && !mayEdit(player, involved)) {
                refuse(player, "\"" + involved.name() + "\" is not yours to edit any more.");
                return;
            }
            // Undoing a creation deletes the pathway; vehicles driving it must
            // be unassigned first, as for a plain delete.
            if (step.before() == null && involved != null
                    && PathwayTraffic.vehiclesOn(level, involved.id()) > 0) {
                refuse(player, "Vehicles drive \"" + involved.name() + "\": unassign them before it is taken away.");
                return;
            }
        }
        // The inverse is built from the store as it stands, then applied.
        List<Step> inverse = new ArrayList<>(undo.steps().size());
        for (Step step : undo.steps()) {
            // When a pathway is now missing, the inverse step's before is null, so redoing an
            // undone delete deletes again. For an undone creation the inverse holds the current
            // line, so redo brings it back.
            inverse.add(new Step(step.pathway(), store.get(step.pathway())));
        }
        for (Step step : undo.steps()) restore(level, store, step);
        // The inverse keeps the same label, so "Undone: X" and a later "Redone: X" name the same
        // edit.
        push(to, player, new Undo(here, undo.label(), inverse));
        player.displayClientMessage(Component.literal(ok + undo.label()).withStyle(ChatFormatting.GRAY), true);
        history(player);
    }

    private static void restore(ServerLevel level, PathwayStore store, Step step) {
        Pathway present = store.get(step.pathway());
        // A null before means the step undoes a creation: the pathway is removed if it is still
        // present, and nothing happens if it is already gone.
        if (step.before() == null) {
            if (present == null) return;
            store.remove(present.id());
            PathwaySync.removed(level, present.id());
            return;
        }
        // The restored version must exceed both the snapshot and whatever it
        // replaces.
        long version = Math.max(step.before().version(), present == null ? 0 : present.version()) + 1;
        Pathway before = step.before();
        // The node id counter never goes back, so new ids stay unused.
        Pathway restored = new Pathway(before.id(), before.name(), before.colour(), before.kind(),
            before.owner(), before.shared(), before.cruise(), before.comfort(), version,
            Math.max(before.nextNodeId(), present == null ? 0 : present.nextNodeId()),
            before.nodes(), before.flags());
        // A restored pathway goes through the same store, sync and RouteEvents calls as a fresh
        // edit in apply.
        store.put(restored);
        PathwaySync.changed(level, restored);
        RouteEvents.edited(level, restored);
    }

    private static void remember(ServerPlayer player, ServerLevel level, String label, List<Step> steps) {
        // List.copyOf keeps the entry's steps unaffected by later changes to the caller's list.
        push(UNDO, player, new Undo(level.dimension().location().toString(), label, List.copyOf(steps)));
        REDO.remove(player.getUUID());   // a new edit forks history
    }

    private static void push(java.util.Map<UUID, Deque<Undo>> stacks, ServerPlayer player, Undo undo) {
        Deque<Undo> stack = stacks.computeIfAbsent(player.getUUID(), i -> new ArrayDeque<>());
        // The newest entry goes at the head. The 33rd entry pushes the oldest off the tail, so at
        // most UNDO_DEPTH entries remain.
        stack.addFirst(undo);
        while (stack.size() > UNDO_DEPTH) stack.pollLast();
    }

    /** Sends the player's top {@link #HISTORY_SHOWN} labels of both stacks
     * to the client. */
    private static void history(ServerPlayer player) {
        PathwaySync.history(player,
            names(UNDO.get(player.getUUID())),
            names(REDO.get(player.getUUID())));
    }

    /** The newest few labels of a stack, newest first. */
    private static List<String> names(@Nullable Deque<Undo> stack) {
        List<String> labels = new ArrayList<>(HISTORY_SHOWN);
        if (stack == null) return labels;
        // An ArrayDeque is iterated from head to tail, which is newest first here, because push
        // adds at the head.
        for (Undo step : stack) {
            if (labels.size() >= HISTORY_SHOWN) break;
            labels.add(step.label());
        }
        return labels;
    }

    /** Forgets a player's undo and redo history. */
    public static void forget(UUID player) {
        // Both stacks go, so nothing from this player can be undone or redone afterwards.
        UNDO.remove(player);
        REDO.remove(player);
    }

    /** Does this player hold the tool over this pathway? Owners and operators
     *  always do; anyone else only through {@link Pathway#shared}. */
    public static boolean mayEdit(ServerPlayer player, Pathway pathway) {
        // Permission level 2 is the operator test used throughout this class.
        return pathway.owner().equals(player.getUUID())
            || pathway.shared()
            || player.hasPermissions(2);
    }

    private static boolean createAllowed(ServerPlayer player, PathwayStore store) {
        int cap = maxPathways();
        // Only pathways this player owns in this level's store are counted, and operators are
        // exempt. With the cap at 64, a player who owns 64 is refused.
        if (store.countOwnedBy(player.getUUID()) >= cap && !player.hasPermissions(2)) {
            refuse(player, "You have " + cap + " pathways in this dimension, the most allowed: "
                + "delete one on the Board first.");
            return false;
        }
        return true;
    }

    /**
     * A placed point must lie within the server's view distance of the player
     * (at least four chunks), plus one chunk.
     */
    private static boolean withinReach(ServerPlayer player, double x, double z) {
        // NaN and infinite coordinates are refused without a message.
        if (!Double.isFinite(x) || !Double.isFinite(z)) return false;
        // Example: at a view distance of 10 the range is 10·16 + 16 = 176 blocks; a server set to
        // 2 uses 4 instead, giving 80. Only horizontal distance counts, compared squared to avoid
        // a square root.
        double range = Math.max(4, player.server.getPlayerList().getViewDistance()) * 16.0 + 16.0;
        double dx = x - player.getX();
        double dz = z - player.getZ();
        if (dx * dx + dz * dz <= range * range) return true;
        refuse(player, "Too far away to place a node: within " + (int) range + " blocks.");
        return false;
    }

    private static boolean finite(SurveyorEditPacket packet) {
        // Also bounds the horizontal coordinates to below 3E07 and the height to below 4096. A
        // failure gives no message; callers yield null.
        return Double.isFinite(packet.x()) && Double.isFinite(packet.y()) && Double.isFinite(packet.z())
            && Math.abs(packet.x()) < 3E07
            && Math.abs(packet.z()) < 3E07
            && Math.abs(packet.y()) < 4096.0;
    }

    /** "Pathway 1", "Pathway 2", … starting past the player's own count, at
     * the first number no line here wears. */
    private static String defaultName(PathwayStore store, ServerPlayer player) {
        // Example: a player owning 3 lines first tries "Pathway 4". If any line in the store,
        // anyone's, already has that name ignoring case, they get "Pathway 5", and so on.
        int n = store.countOwnedBy(player.getUUID()) + 1;
        String name = "Pathway " + n;
        while (nameTaken(store, name)) name = "Pathway " + ++n;
        return name;
    }

    private static boolean nameTaken(PathwayStore store, String name) {
        for (Pathway line : store.all()) {
            if (line.name().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /** A name unused in the dimension, for new lines made from old ones
     * (" copy", " 2"). */
    private static String uniqueName(PathwayStore store, String base) {
        // The base is cut to 28 characters before any suffix, so the counter is never cut off.
        String root = base.length() > 28 ? base.substring(0, 28) : base;
        String candidate = root;
        // The counter starts at 2: if "Goats copy" is taken, the next try is "Goats copy (2)",
        // then "Goats copy (3)". Names are compared ignoring case, through nameTaken.
        for (int n = 2; nameTaken(store, candidate); n++) {
            candidate = root + " (" + n + ")";
        }
        return candidate;
    }

    static int maxNodes() {
        try {
            // The configured value is held to at most 512, and 512 is also used while reading the
            // config throws.
            return Math.min(512, ModConfiguration.COMMON.pathwayMaxNodes.get());
        } catch (RuntimeException notLoadedYet) {
            return 512;
        }
    }

    static int maxPathways() {
        try {
            // Unlike maxNodes, this has no upper clamp; 64 is used only while reading the config
            // throws.
            return ModConfiguration.COMMON.pathwayMaxPerPlayer.get();
        } catch (RuntimeException notLoadedYet) {
            return 64;
        }
    }

    /**
     * Says on the action bar why an action was refused: a silently swallowed
     * rejection reads as a broken mod, not as a rule.
     */
    static void refuse(ServerPlayer player, String reason) {
        // Refusals show in gold on the action bar; tell uses grey chat lines.
        player.displayClientMessage(Component.literal(reason).withStyle(ChatFormatting.GOLD), true);
    }

    /** Strokes: a point count, then x, y, z doubles per point; at most 1365 points. */
    public static byte[] encodePoints(List<double[]> points) {
        // The size is a capacity hint only; the stream grows if needed.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(8 + points.size() * 24);
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // Points beyond 1365 are dropped silently, matching the limit decodePoints enforces.
            // At most 4 + 1365·24 = 32764 bytes are written.
            int count = Math.min(points.size(), 1365);
            out.writeInt(count);
            for (int i = 0; i < count; i++) {
                double[] p = points.get(i);
                out.writeDouble(p[0]);
                out.writeDouble(p[1]);
                out.writeDouble(p[2]);
            }
        } catch (IOException impossible) {
            // Writing to a ByteArrayOutputStream does not throw IOException, so this is wrapped
            // rather than declared.
            throw new IllegalStateException(impossible);
        }
        return bytes.toByteArray();
    }

    public static List<double[]> decodePoints(byte[] data) throws IOException {
        List<double[]> points = new ArrayList<>();
        // Data under 4 bytes cannot hold the count and decodes to an empty list, so the stroke op
        // yields null.
        if (data.length < 4) return points;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            int count = in.readInt();
            // A negative count or one over 1365 throws. Data too short for its count throws
            // EOFException from readDouble, and apply turns both into a refusal.
            if (count < 0 || count > 1365) {
                throw new IOException("stroke of " + count + " points");
            }
            for (int i = 0; i < count; i++) {
                double x = in.readDouble();
                double y = in.readDouble();
                double z = in.readDouble();
                // Non-finite points are skipped, so the list may hold fewer points than the count
                // said.
                if (Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)) {
                    points.add(new double[] { x, y, z });
                }
            }
        }
        return points;
    }
}
