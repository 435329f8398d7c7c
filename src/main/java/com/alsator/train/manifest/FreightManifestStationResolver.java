/*
 * Turns a clipboard's station link into live Create station data and read-only views for display.
 * Every capture path follows the same chain: it resolves the dimension's ServerLevel, then the
 * GlobalStation (track graph first, loaded block entity second), then reconciles the link's stored
 * station id with the live one in saved data before it reads anything. The view builders run
 * FreightManifestLogic.evaluateStation on the level's FreightManifestSavedData at the current game
 * time, so taking a view also updates persisted station state. When a level or station cannot be
 * resolved, the paths return an empty or "unavailable" view carrying a message instead of null.
 */
package com.alsator.train.manifest;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.station.GlobalStation;
import com.simibubi.create.content.trains.station.StationBlockEntity;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class FreightManifestStationResolver {
    private FreightManifestStationResolver() {
    }

    @Nullable
    public static ServerLevel resolveStationLevel(MinecraftServer server, FreightStationLink stationLink) {
        // A null server or a link with no dimension yields null. The server-taking overloads below
        // turn that null into an unavailable view.
        if (server == null || stationLink.getStationDimension() == null) {
            return null;
        }
        return server.getLevel(ResourceKey.create(Registries.DIMENSION, stationLink.getStationDimension()));
    }

    /**
     * Never returns null: an unresolved station or a missing stored manifest both give a fresh
     * empty manifest. No evaluation runs here, so the result is whatever saved data last held for
     * the live id.
     */
    public static FreightManifest captureManifest(ServerLevel level, FreightStationLink stationLink) {
        UUID stationId = resolveLiveStationId(level, stationLink);
        if (stationId == null) {
            return new FreightManifest();
        }
        FreightManifest manifest = FreightManifestSavedData.get(level).getManifest(stationId);
        return manifest == null ? new FreightManifest() : manifest;
    }

    @Nullable
    public static UUID resolveLiveStationId(ServerLevel level, FreightStationLink stationLink) {
        // Null when the station cannot be resolved or has no id, so callers need only one null
        // check.
        GlobalStation station = resolveStation(level, stationLink);
        if (station != null && station.getId() != null) {
            return station.getId();
        }
        return null;
    }

    @Nullable
    public static GlobalStation resolveStation(ServerLevel level, FreightStationLink stationLink) {
        // Searches every track network on this level's side. The cast through raw Collection only
        // lets the map's values be iterated as TrackGraph.
        for (TrackGraph graph : (Collection<TrackGraph>) (Collection) Create.RAILWAYS.sided(level).trackNetworks
                .values()) {
            GlobalStation station = (GlobalStation) (Object) graph.getPoint(EdgePointType.STATION,
                    stationLink.getStationId());
            // The graph lookup matches by id alone, so the dimension check skips a station whose
            // block entity lives in another dimension. The first match in this dimension wins.
            if (station != null && ((Object) level.dimension()).equals(station.getBlockEntityDimension())) {
                return station;
            }
        }

        // Fallback for when the stored id finds nothing in any graph. The station is taken from
        // the block entity at the stored position, which works only while that chunk is loaded.
        StationBlockEntity stationBlockEntity = resolveStationBlockEntity(level, stationLink);
        GlobalStation station = stationBlockEntity == null ? null : stationBlockEntity.getStation();
        if (station != null && ((Object) level.dimension()).equals(station.getBlockEntityDimension())) {
            // Moves saved data kept under the link's old id to the station's live id, so later
            // lookups by the live id find it.
            reconcileStationId(level, stationLink, station.getId());
            return station;
        }
        return null;
    }

    private static void reconcileStationId(ServerLevel level, FreightStationLink stationLink, UUID liveStationId) {
        // A link with no stored id has no saved data to move.
        if (stationLink.getStationId() == null) {
            return;
        }
        FreightManifestSavedData.get(level).reconcileStationId(stationLink.getStationId(), liveStationId);
    }

    public static FreightStationCargoView captureCargoView(MinecraftServer server, FreightStationLink stationLink) {
        ServerLevel level = resolveStationLevel(server, stationLink);
        if (level == null) {
            return FreightStationCargoView.unavailable("The linked station dimension is not available right now.");
        }
        return captureCargoView(level, stationLink);
    }

    /**
     * The order matters: resolve, reconcile ids, require a present train, then evaluate at this
     * game time. Visit progress is captured after evaluation, so it reflects the current tick.
     */
    public static FreightStationCargoView captureCargoView(ServerLevel level, FreightStationLink stationLink) {
        GlobalStation station = resolveStation(level, stationLink);
        if (station == null) {
            return FreightStationCargoView.unavailable("Station data is not available yet.");
        }
        reconcileStationId(level, stationLink, station.getId());
        Train train = station.getPresentTrain();
        if (train == null) {
            return FreightStationCargoView.unavailable("No train currently present at this station.");
        }
        long gameTime = level.getGameTime();
        FreightManifestSavedData data = FreightManifestSavedData.get(level);
        FreightManifestLogic.evaluateStation(data, station.getId(), train, gameTime, null);
        return FreightStationCargoView.capture(
                train,
                FreightManifestLogic.captureVisitProgress(data.getStationState(station.getId()), train, gameTime)
        );
    }

    public static DeliveryOrderBoardView captureDeliveryBoard(MinecraftServer server, FreightStationLink stationLink) {
        ServerLevel level = resolveStationLevel(server, stationLink);
        if (level == null) {
            // There is no level here to read a game time from, so the empty board is stamped 0L.
            return DeliveryOrderBoardView.empty(0L, "The linked station dimension is not available right now.");
        }
        return captureDeliveryBoard(level, stationLink);
    }

    public static DeliveryOrderBoardView captureDeliveryBoard(ServerLevel level, FreightStationLink stationLink) {
        long gameTime = level.getGameTime();
        GlobalStation station = resolveStation(level, stationLink);
        if (station == null || station.getId() == null) {
            return DeliveryOrderBoardView.empty(gameTime, "Station data is not available yet.");
        }
        reconcileStationId(level, stationLink, station.getId());
        // The present train may be null. buildStationView still builds a board from persistent
        // orders and any last visit.
        return buildStationView(level, station.getId(), station.getPresentTrain(), gameTime).deliveryBoard();
    }

    /**
     * Holds the manifest, cargo view and delivery board from a single evaluation, so all three
     * describe the same tick.
     */
    public record StationView(FreightManifest manifest, FreightStationCargoView cargoView,
                              DeliveryOrderBoardView deliveryBoard) {
    }

    /**
     * Evaluates the station and assembles its manifest, cargo view and
     * merged delivery board in one place for the capture paths below.
     */
    private static StationView buildStationView(ServerLevel level, UUID stationId,
                                                @Nullable Train train, long gameTime) {
        FreightManifestSavedData data = FreightManifestSavedData.get(level);
        // Evaluated even when no train is present.
        FreightManifestLogic.evaluateStation(data, stationId, train, gameTime, null);
        // If saved data holds no state for this id, each later piece falls back to an empty
        // default instead of failing.
        FreightManifestStationState state = data.getStationState(stationId);
        FreightManifest manifest = state == null ? new FreightManifest() : state.getManifest();
        ArrivalOrders arrivalOrders = state == null
                ? new ArrivalOrders(null, false, false)
                : resolveArrivalOrders(train, state);
        // With no train present, the board gets an unavailable cargo view rather than live cargo.
        FreightStationCargoView cargoView = train == null
                ? FreightStationCargoView.unavailable("No train currently present at this station.")
                : FreightStationCargoView.capture(
                        train,
                        FreightManifestLogic.captureVisitProgress(state, train, gameTime)
                );
        // The live and historic flags tell the board builder whether the arrival orders come from
        // a visit still in progress or from the last completed one.
        DeliveryOrderBoardView board = FreightManifestLogic.buildDeliveryOrderBoardView(
                manifest,
                state == null ? new DeliveryOrderBoard() : state.getPersistentOrders(),
                arrivalOrders.board(),
                cargoView,
                gameTime,
                arrivalOrders.live(),
                arrivalOrders.historic(),
                state == null ? List.of() : state.getHistoryEntries()
        );
        return new StationView(manifest, cargoView, board);
    }

    /**
     * At most one of live and historic is ever true. A null board with both false means there are
     * no arrival orders to show.
     */
    private record ArrivalOrders(@Nullable DeliveryOrderBoard board, boolean live, boolean historic) {
    }

    /**
     * Priority goes to the present train's active visit, marked live only when the train has an
     * active manifest context. Next comes the last recorded visit, marked historic. Otherwise
     * there are none.
     */
    private static ArrivalOrders resolveArrivalOrders(@Nullable Train train, FreightManifestStationState state) {
        if (train != null && state.isVisitActive(train.id)) {
            boolean live = FreightManifestLogic.findActiveManifestContext(train) != null;
            return new ArrivalOrders(state.getVisitOrders(), live, false);
        }
        if (state.hasLastVisit()) {
            return new ArrivalOrders(state.getLastVisitOrders(), false, true);
        }
        return new ArrivalOrders(null, false, false);
    }

    public static StationView captureStationView(MinecraftServer server, FreightStationLink stationLink) {
        ServerLevel level = resolveStationLevel(server, stationLink);
        if (level == null) {
            String msg = "The linked station dimension is not available right now.";
            // The manifest is empty and the board is stamped 0L, because neither saved data nor a
            // game time can be read without the level.
            return new StationView(new FreightManifest(), FreightStationCargoView.unavailable(msg),
                    DeliveryOrderBoardView.empty(0L, msg));
        }
        return captureStationView(level, stationLink);
    }

    public static StationView captureStationView(ServerLevel level, FreightStationLink stationLink) {
        long gameTime = level.getGameTime();
        GlobalStation station = resolveStation(level, stationLink);
        if (station == null || station.getId() == null) {
            String msg = "Linked station is unavailable. Load its chunk or relink the clipboard to a station.";
            // Even when the station is unreachable, the manifest stored under the link's stored id
            // is still shown, so the page keeps its last known contents. The message suggests
            // loading the chunk or relinking.
            FreightManifest manifest = FreightManifestSavedData.get(level).getManifest(stationLink.getStationId());
            return new StationView(
                    manifest == null ? new FreightManifest() : manifest,
                    FreightStationCargoView.unavailable(msg),
                    DeliveryOrderBoardView.empty(gameTime, msg)
            );
        }

        reconcileStationId(level, stationLink, station.getId());
        return buildStationView(level, station.getId(), station.getPresentTrain(), gameTime);
    }

    /**
     * Freshly evaluated page summary of the linked station. A station that
     * cannot be resolved yields {@link FreightManifestPageSummary#unreachable()}
     * rather than null.
     */
    public static FreightManifestPageSummary capturePageSummary(ServerLevel level, FreightStationLink stationLink) {
        // Runs a full evaluation and view build but keeps only the delivery board, so the summary
        // always matches what the board would show.
        GlobalStation station = resolveStation(level, stationLink);
        if (station == null || station.getId() == null) {
            return FreightManifestPageSummary.unreachable();
        }
        long gameTime = level.getGameTime();
        return FreightManifestPageSummary.from(
                buildStationView(level, station.getId(), station.getPresentTrain(), gameTime).deliveryBoard()
        );
    }

    @Nullable
    public static StationBlockEntity resolveStationBlockEntity(ServerLevel level, FreightStationLink stationLink) {
        // A link with no position cannot use the block-entity fallback.
        if (stationLink.getStationPos() == null) {
            return null;
        }
        // Returns null for an unloaded position instead of reading it.
        if (!level.isLoaded(stationLink.getStationPos())) {
            return null;
        }
        // Anything other than a station block entity at the position, including no block entity at
        // all, gives null.
        return level.getBlockEntity(stationLink.getStationPos()) instanceof StationBlockEntity stationBlockEntity
                ? stationBlockEntity
                : null;
    }
}
