/*
 * Declares every custom network payload the mod exchanges and binds each one, at mod loading, to
 * its wire codec and its receive handler. A single static subscriber reacts to NeoForge's payload
 * registration event and opens one registrar under the create_stats namespace with a protocol
 * version. It then makes one call per payload. playToClient covers data the server sends and the
 * client handles, and playToServer covers data the client sends and the server handles.
 * Registrations share nothing but the registrar, request and reply payloads are registered as
 * independent types, and the method ends with one log line.
 */
package com.alsator.network;

import com.alsator.CreateStats;
import com.alsator.chunkloader.net.CrownMapDataPacket;
import com.alsator.lighting.network.LightingPackets;
import com.alsator.chunkloader.net.CrownMapRequestPacket;
import com.alsator.chunkloader.net.CrownPickPacket;
import com.alsator.chunkloader.net.CrownPickReplyPacket;
import com.alsator.cinecam.net.CineControlPacket;
import com.alsator.cinecam.net.CinePhotoPacket;
import com.alsator.flight.network.FccGuiSnapshotPacket;
import com.alsator.flight.network.FccHudSubscriptionPacket;
import com.alsator.flight.network.FccModeChangePacket;
import com.alsator.flight.network.FccOverrideCommandPacket;
import com.alsator.flight.network.FccSensorBindPacket;
import com.alsator.flight.network.FccTelemetryPacket;
import com.alsator.flight.network.FccWorkbenchActionPacket;
import com.alsator.support.SupportActionPacket;
import com.alsator.support.SupportChallengePacket;
import com.alsator.support.SupportExportPacket;
import com.alsator.support.SupportHelloPacket;
import com.alsator.support.SupportProofPacket;
import com.alsator.support.SupportReportPacket;
import com.alsator.support.SupportRequestPacket;
import com.alsator.support.SupportStatusPacket;
import com.alsator.surveyor.network.EditHistoryPacket;
import com.alsator.surveyor.network.PathwayHealthPacket;
import com.alsator.surveyor.network.PathwaySyncPacket;
import com.alsator.surveyor.network.PathwayTerrainPacket;
import com.alsator.surveyor.network.RouteActionPacket;
import com.alsator.surveyor.network.RoutePickedPacket;
import com.alsator.surveyor.network.RouteTrackPacket;
import com.alsator.surveyor.network.SurveyorEditPacket;
import com.alsator.surveyor.network.SurveyorViewPacket;
import com.alsator.vccmk2.VccMk2ActionPacket;
import com.alsator.vccmk3.network.VccMk3ActionPacket;
import com.alsator.vccmk3.network.VccMk3HudPacket;
import com.alsator.vccmk3.network.VccMk3SnapshotPacket;
import com.alsator.vccmk4.network.AerialActionPacket;
import com.alsator.vccmk4.network.AerialViewPacket;
import com.alsator.vccmk4.network.Vcc4ActionPacket;
import com.alsator.vccmk4.network.Vcc4HelmPacket;
import com.alsator.vccmk4.network.Vcc4InputPacket;
import com.alsator.vccmk4.network.Vcc4SnapshotPacket;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The MOD bus setting matters because the payload registration event is posted on the mod's own
 * event bus. If this class were subscribed to the game bus, register would never run and no
 * payload below could be sent or received. The modid ties this subscriber to the create_stats mod,
 * matching the namespace passed to the registrar.
 */
@EventBusSubscriber(modid = "create_stats", bus = EventBusSubscriber.Bus.MOD)
public class ModPackets {

    /**
     * This method must stay static, because the annotated class is registered without an instance
     * and only its static subscriber methods receive events. It runs during loading, before any
     * connection exists, so every payload has to be registered here rather than when a feature
     * first needs it.
     */
    @SubscribeEvent
    public static void register(final RegisterPayloadHandlersEvent event) {
        // All payloads below share this registrar, so they share the create_stats namespace and
        // the version string "63". A client and server whose versions for this namespace differ
        // are refused when they connect, rather than reading each other's bytes with mismatched
        // codecs. Change the string whenever a codec's layout, a payload's direction or the set of
        // registered payloads changes.
        final PayloadRegistrar registrar = event.registrar("create_stats").versioned("63");
        // Each call pairs a payload type id with the stream codec that writes it on the sender and
        // reads it on the receiver, plus a handler that receives the decoded payload and its
        // context. Here handle is reached through the received instance, which is also passed in
        // as the payload argument.
        registrar.playToClient(Vcc4SnapshotPacket.TYPE, Vcc4SnapshotPacket.STREAM_CODEC,
                (packet, ctx) -> packet.handle(packet, ctx));

        // playToClient fixes the direction. The codec decodes on the client and the handler runs
        // there, with a client-side context.
        registrar.playToClient(Vcc4HelmPacket.TYPE, Vcc4HelmPacket.STREAM_CODEC,
                (packet, ctx) -> packet.handle(packet, ctx));

        // This is the first server-bound registration. playToServer means the client encodes and
        // the server decodes and handles, so the context given to the handler identifies the
        // connection and player that sent it.
        registrar.playToServer(Vcc4InputPacket.TYPE, Vcc4InputPacket.STREAM_CODEC,
                (packet, ctx) -> packet.handle(packet, ctx));

        // This registration uses the same instance-call handler form as the three before it.
        // Payloads are told apart by their type id, not by the order of these calls, so moving a
        // registration has no effect as long as every id stays unique.
        registrar.playToServer(Vcc4ActionPacket.TYPE, Vcc4ActionPacket.STREAM_CODEC,
                (packet, ctx) -> packet.handle(packet, ctx));

        // From here on, handlers call the static handle on the payload class and pass the decoded
        // payload and its context through unchanged.
        registrar.playToClient(AerialViewPacket.TYPE, AerialViewPacket.STREAM_CODEC,
                (packet, ctx) -> AerialViewPacket.handle(packet, ctx));

        // The client-bound view payload and this server-bound action payload are two separate
        // registrations. Nothing here ties one to the other, so any pairing between them lives in
        // their handlers.
        registrar.playToServer(AerialActionPacket.TYPE, AerialActionPacket.STREAM_CODEC,
                (packet, ctx) -> AerialActionPacket.handle(packet, ctx));

        // AerialFeedPacket has no import in this file, so Java resolves the simple name from this
        // same package. The same applies to every other unimported payload class below.
        registrar.playToClient(AerialFeedPacket.TYPE, AerialFeedPacket.STREAM_CODEC,
                (packet, ctx) -> AerialFeedPacket.handle(packet, ctx));

        // This server-bound command payload is decoded on the server, and its handler gets the
        // sending player's connection through the context.
        registrar.playToServer(AerialCommandPacket.TYPE, AerialCommandPacket.STREAM_CODEC,
                (packet, ctx) -> AerialCommandPacket.handle(packet, ctx));

        // This client-bound ground feed follows the same feed and command layout as the aerial
        // pair. It has its own type id, so the two feeds never share a codec.
        registrar.playToClient(GroundFeedPacket.TYPE, GroundFeedPacket.STREAM_CODEC,
                (packet, ctx) -> GroundFeedPacket.handle(packet, ctx));

        // A payload registered in one direction can only travel that way. Any reply to this
        // server-bound command would need its own client-bound type.
        registrar.playToServer(GroundCommandPacket.TYPE, GroundCommandPacket.STREAM_CODEC,
                (packet, ctx) -> GroundCommandPacket.handle(packet, ctx));

        // This is a server-bound edit payload. If its codec gains or loses a field, both sides
        // must be rebuilt and the registrar version raised. Otherwise a mixed client and server
        // with the same version would misread each other's bytes.
        registrar.playToServer(SurveyorEditPacket.TYPE, SurveyorEditPacket.STREAM_CODEC,
                (packet, ctx) -> SurveyorEditPacket.handle(packet, ctx));

        // The server-bound view payload is handled like the edit payload: it is decoded on the
        // server and passed with its context to the static handler.
        registrar.playToServer(SurveyorViewPacket.TYPE, SurveyorViewPacket.STREAM_CODEC,
                (packet, ctx) -> SurveyorViewPacket.handle(packet, ctx));

        // This server-bound route action is a separate type from the route track and route picked
        // payloads that follow, which travel from server to client.
        registrar.playToServer(RouteActionPacket.TYPE, RouteActionPacket.STREAM_CODEC,
                (packet, ctx) -> RouteActionPacket.handle(packet, ctx));

        // This is the first of six client-bound payloads in a row. Each is decoded on the client,
        // and its handler runs there with the client-side context.
        registrar.playToClient(PathwaySyncPacket.TYPE, PathwaySyncPacket.STREAM_CODEC,
                (packet, ctx) -> PathwaySyncPacket.handle(packet, ctx));

        // Its type id must differ from every other id in the create_stats namespace, because the
        // id alone selects which codec decodes the incoming bytes.
        registrar.playToClient(RouteTrackPacket.TYPE, RouteTrackPacket.STREAM_CODEC,
                (packet, ctx) -> RouteTrackPacket.handle(packet, ctx));

        // This payload is client-bound and arrives whenever server code sends it. It is not an
        // automatic response to the route action payload, because the registrar links no request
        // to a reply.
        registrar.playToClient(RoutePickedPacket.TYPE, RoutePickedPacket.STREAM_CODEC,
                (packet, ctx) -> RoutePickedPacket.handle(packet, ctx));

        // This client-bound health payload uses the same static handler form as its neighbours.
        registrar.playToClient(PathwayHealthPacket.TYPE, PathwayHealthPacket.STREAM_CODEC,
                (packet, ctx) -> PathwayHealthPacket.handle(packet, ctx));

        // This client-bound terrain payload has its own stream codec, independent of the sync and
        // health payloads around it.
        registrar.playToClient(PathwayTerrainPacket.TYPE, PathwayTerrainPacket.STREAM_CODEC,
                (packet, ctx) -> PathwayTerrainPacket.handle(packet, ctx));

        // The client-bound edit history payload is the last of the client-bound group that began
        // with the pathway sync payload.
        registrar.playToClient(EditHistoryPacket.TYPE, EditHistoryPacket.STREAM_CODEC,
                (packet, ctx) -> EditHistoryPacket.handle(packet, ctx));

        // The two Cine payloads travel only from client to server, so this registrar gives neither
        // of them a client-side handler.
        registrar.playToServer(CineControlPacket.TYPE, CineControlPacket.STREAM_CODEC,
                (packet, ctx) -> CineControlPacket.handle(packet, ctx));

        // This server-bound photo payload is decoded on the server and handled there.
        registrar.playToServer(CinePhotoPacket.TYPE, CinePhotoPacket.STREAM_CODEC,
                (packet, ctx) -> CinePhotoPacket.handle(packet, ctx));

        // This is the request half of an exchange. The client sends it, and any answer has to come
        // back as the separately registered client-bound data payload that follows.
        registrar.playToServer(CrownMapRequestPacket.TYPE, CrownMapRequestPacket.STREAM_CODEC,
                (packet, ctx) -> CrownMapRequestPacket.handle(packet, ctx));

        // This client-bound data payload completes the exchange opened by the map request, and its
        // handler runs on the client.
        registrar.playToClient(CrownMapDataPacket.TYPE, CrownMapDataPacket.STREAM_CODEC,
                (packet, ctx) -> CrownMapDataPacket.handle(packet, ctx));

        // Like the map request, this server-bound pick payload has a matching client-bound reply
        // type registered right after it.
        registrar.playToServer(CrownPickPacket.TYPE, CrownPickPacket.STREAM_CODEC,
                (packet, ctx) -> CrownPickPacket.handle(packet, ctx));

        // This is the client-bound reply to the pick. Because request and reply are distinct
        // types, each direction has its own codec, and a handler never has to work out which way
        // the bytes travelled.
        registrar.playToClient(CrownPickReplyPacket.TYPE, CrownPickReplyPacket.STREAM_CODEC,
                (packet, ctx) -> CrownPickReplyPacket.handle(packet, ctx));


        // ---- VCC MK3 (server -> client) ----
        registrar.playToClient(VccMk3SnapshotPacket.TYPE, VccMk3SnapshotPacket.STREAM_CODEC,
                (packet, ctx) -> VccMk3SnapshotPacket.handle(packet, ctx));

        // The client-bound HUD payload sits next to the snapshot payload so both Mk3
        // server-to-client payloads stay together. The grouping only helps the reader and changes
        // nothing at runtime.
        registrar.playToClient(VccMk3HudPacket.TYPE, VccMk3HudPacket.STREAM_CODEC,
                (packet, ctx) -> VccMk3HudPacket.handle(packet, ctx));

        // ---- VCC MK3 (client -> server) ----
        registrar.playToServer(VccMk3ActionPacket.TYPE, VccMk3ActionPacket.STREAM_CODEC,
                (packet, ctx) -> VccMk3ActionPacket.handle(packet, ctx));

        // Flux Power (server -> client)
        registrar.playToClient(FePowerSyncPacket.TYPE, FePowerSyncPacket.STREAM_CODEC,
                (packet, ctx) -> FePowerSyncPacket.handle(packet, ctx));

        // Vacuum Curator particle cue (server -> client).
        registrar.playToClient(VacuumGulpPacket.TYPE, VacuumGulpPacket.STREAM_CODEC,
                (packet, ctx) -> VacuumGulpPacket.handle(packet, ctx));

        // Kinetic Observer (server -> client)
        registrar.playToClient(PduHistoryPacket.TYPE, PduHistoryPacket.STREAM_CODEC,
                (packet, ctx) -> PduHistoryPacket.handle(packet, ctx));

        // Electrical Observer (server -> client)
        registrar.playToClient(PowerMeterHistoryPacket.TYPE, PowerMeterHistoryPacket.STREAM_CODEC,
                (packet, ctx) -> PowerMeterHistoryPacket.handle(packet, ctx));

        // ---- Smart Home / Security Panel (server -> client) ----
        registrar.playToClient(SmartHomeSyncPacket.TYPE, SmartHomeSyncPacket.STREAM_CODEC,
                (packet, ctx) -> SmartHomeSyncPacket.handle(packet, ctx));

        // Server -> client toast feedback for failed server-side actions.
        registrar.playToClient(SmartHomeToastPacket.TYPE, SmartHomeToastPacket.STREAM_CODEC,
                (packet, ctx) -> SmartHomeToastPacket.handle(packet, ctx));

        // Auto-open Security Panel (server -> client)
        registrar.playToClient(OpenSecurityPanelPacket.TYPE, OpenSecurityPanelPacket.STREAM_CODEC,
                (packet, ctx) -> OpenSecurityPanelPacket.handle(packet, ctx));
        // ---- Interactive Access Keypad panel input (client -> server) ----
        registrar.playToServer(PanelKeypadPacket.TYPE, PanelKeypadPacket.STREAM_CODEC,
                (packet, ctx) -> PanelKeypadPacket.handle(packet, ctx));

        // ---- Locker keypad auto-open (server -> client) ----
        registrar.playToClient(OpenLockerKeypadPacket.TYPE, OpenLockerKeypadPacket.STREAM_CODEC,
                (packet, ctx) -> OpenLockerKeypadPacket.handle(packet, ctx));
        // ---- Locker keypad code submit (client -> server) ----
        registrar.playToServer(LockerKeypadPacket.TYPE, LockerKeypadPacket.STREAM_CODEC,
                (packet, ctx) -> LockerKeypadPacket.handle(packet, ctx));
        // ---- Locker mode screen auto-open (server -> client) ----
        registrar.playToClient(OpenLockerModePacket.TYPE, OpenLockerModePacket.STREAM_CODEC,
                (packet, ctx) -> OpenLockerModePacket.handle(packet, ctx));
        // ---- Locker mode screen actions (client -> server) ----
        registrar.playToServer(LockerModePacket.TYPE, LockerModePacket.STREAM_CODEC,
                (packet, ctx) -> LockerModePacket.handle(packet, ctx));
        // ---- Locker NAME tumbler scroll feed (client -> server) ----
        registrar.playToServer(LockerScrollPacket.TYPE, LockerScrollPacket.STREAM_CODEC,
                (packet, ctx) -> LockerScrollPacket.handle(packet, ctx));

        // ---- Wire Tension Gauge actuation (client -> server) ----
        registrar.playToServer(WireTensionPacket.TYPE, WireTensionPacket.STREAM_CODEC,
                (packet, ctx) -> WireTensionPacket.handle(packet, ctx));

        // ---- Light Dimmer Valve rotary take (client -> server) ----
        registrar.playToServer(DimmerTurnPacket.TYPE, DimmerTurnPacket.STREAM_CODEC,
                (packet, ctx) -> DimmerTurnPacket.handle(packet, ctx));

        // ---- Time Switch edit (client -> server) ----
        registrar.playToServer(TimeSwitchEditPacket.TYPE, TimeSwitchEditPacket.STREAM_CODEC,
                (packet, ctx) -> TimeSwitchEditPacket.handle(packet, ctx));

        // ---- Seismic Tuner grid-scan request (client -> server) ----
        registrar.playToServer(TunerSurveyPacket.TYPE, TunerSurveyPacket.STREAM_CODEC,
                (packet, ctx) -> TunerSurveyPacket.handle(packet, ctx));

        // ---- Seismic Tuner station list (server -> client) ----
        registrar.playToClient(TunerStationsPacket.TYPE, TunerStationsPacket.STREAM_CODEC,
                (packet, ctx) -> TunerStationsPacket.handle(packet, ctx));

        // ---- Seismic Tuner frequency apply (client -> server) ----
        registrar.playToServer(TunerApplyPacket.TYPE, TunerApplyPacket.STREAM_CODEC,
                (packet, ctx) -> TunerApplyPacket.handle(packet, ctx));

        // ---- Seismic Sound Indicator feeds (server -> client) ----
        registrar.playToClient(SeismicVeinsPacket.TYPE, SeismicVeinsPacket.STREAM_CODEC,
                (packet, ctx) -> SeismicVeinsPacket.handle(packet, ctx));
        // This is the second client-bound seismic feed. It has its own id, codec and handler, and
        // shares nothing with the veins payload at this level.
        registrar.playToClient(SeismicScenePacket.TYPE, SeismicScenePacket.STREAM_CODEC,
                (packet, ctx) -> SeismicScenePacket.handle(packet, ctx));

        // ---- Seismic Sound Indicator Tune-up panel (client -> server) ----
        registrar.playToServer(SeismicPanelPacket.TYPE, SeismicPanelPacket.STREAM_CODEC,
                (packet, ctx) -> SeismicPanelPacket.handle(packet, ctx));
        // ---- Seismic "Re-Read Sound" action button (client -> server) ----
        registrar.playToServer(SeismicRereadPacket.TYPE, SeismicRereadPacket.STREAM_CODEC,
                (packet, ctx) -> SeismicRereadPacket.handle(packet, ctx));

        // ---- Security Panel state (server -> client) ----
        registrar.playToClient(SecuritySyncPacket.TYPE, SecuritySyncPacket.STREAM_CODEC,
                (packet, ctx) -> SecuritySyncPacket.handle(packet, ctx));
        // ---- Security Relay state (server -> client) ----
        registrar.playToClient(SecurityRelaySyncPacket.TYPE, SecurityRelaySyncPacket.STREAM_CODEC,
                (packet, ctx) -> SecurityRelaySyncPacket.handle(packet, ctx));

        // ---- Battery Controller history (server -> client) ----
        registrar.playToClient(BatteryControllerHistoryPacket.TYPE, BatteryControllerHistoryPacket.STREAM_CODEC,
                (packet, ctx) -> BatteryControllerHistoryPacket.handle(packet, ctx));

        // This client-bound stats update has no heading. The stats request is registered later as
        // an unrelated server-bound payload.
        registrar.playToClient(StatsUpdatePacket.TYPE, StatsUpdatePacket.STREAM_CODEC,
                (packet, ctx) -> StatsUpdatePacket.handle(packet, ctx));

        // Rock Crusher -> Telsa Jack cog-state mirror (server -> client).
        registrar.playToClient(CogDataPacket.TYPE, CogDataPacket.STREAM_CODEC,
                (packet, ctx) -> CogDataPacket.handle(packet, ctx));

        // Engineer's Handheld GUI update (server -> client).
        registrar.playToClient(HandheldStatePacket.TYPE, HandheldStatePacket.STREAM_CODEC,
                (packet, ctx) -> HandheldStatePacket.handle(packet, ctx));

        // Rocket Cable tether anchor for the client (server -> client).
        registrar.playToClient(CableAnchorPacket.TYPE, CableAnchorPacket.STREAM_CODEC,
                (packet, ctx) -> CableAnchorPacket.handle(packet, ctx));

        // XP-device linked anchor (server -> client) — Smart Map / Phosphor Compass.
        registrar.playToClient(DeviceSyncPacket.TYPE, DeviceSyncPacket.STREAM_CODEC,
                (packet, ctx) -> DeviceSyncPacket.handle(packet, ctx));

        // Train Charge snapshot (server -> client).
        registrar.playToClient(TrainChargeSyncPacket.TYPE, TrainChargeSyncPacket.STREAM_CODEC,
                (packet, ctx) -> TrainChargeSyncPacket.handle(packet, ctx));

        // Holo Tablet sync (server -> client).
        registrar.playToClient(HologramSyncPacket.TYPE, HologramSyncPacket.STREAM_CODEC,
                (packet, ctx) -> HologramSyncPacket.handle(packet, ctx));

        // ---- Freight Manifest Clipboard / Dispatch Board (server -> client) ----
        registrar.playToClient(OpenFreightManifestClipboardPacket.TYPE, OpenFreightManifestClipboardPacket.STREAM_CODEC,
                (packet, ctx) -> OpenFreightManifestClipboardPacket.handle(packet, ctx));
        // This client-bound dispatch board open payload is one of four client-bound freight
        // registrations, together with the clipboard open payload before it and the two state
        // payloads after it.
        registrar.playToClient(OpenDispatchBoardPacket.TYPE, OpenDispatchBoardPacket.STREAM_CODEC,
                (packet, ctx) -> OpenDispatchBoardPacket.handle(packet, ctx));
        // This client-bound clipboard state payload has its own codec, separate from the clipboard
        // open payload.
        registrar.playToClient(FreightManifestClipboardStatePacket.TYPE, FreightManifestClipboardStatePacket.STREAM_CODEC,
                (packet, ctx) -> FreightManifestClipboardStatePacket.handle(packet, ctx));
        // This is the client-bound dispatch board state. The server-bound state requests are
        // registered further down as separate types.
        registrar.playToClient(DispatchBoardStatePacket.TYPE, DispatchBoardStatePacket.STREAM_CODEC,
                (packet, ctx) -> DispatchBoardStatePacket.handle(packet, ctx));

        // ---- PA Advisory (client <-> server) ----
        registrar.playToClient(PaSpeakPacket.TYPE, PaSpeakPacket.STREAM_CODEC,
                (packet, ctx) -> PaSpeakPacket.handle(packet, ctx));
        // The PA group mixes directions: speak and snapshot are client-bound, while the action
        // payload that follows goes to the server.
        registrar.playToClient(PaSnapshotPacket.TYPE, PaSnapshotPacket.STREAM_CODEC,
                (packet, ctx) -> PaSnapshotPacket.handle(packet, ctx));
        // This server-bound PA action is the only payload in its group that a client can send.
        registrar.playToServer(PaActionPacket.TYPE, PaActionPacket.STREAM_CODEC,
                (packet, ctx) -> PaActionPacket.handle(packet, ctx));

        // ── Flight Control Core & Trainer (FCC) ───────────────────────────────
        // Server -> client: GUI snapshot + telemetry.
        registrar.playToClient(FccGuiSnapshotPacket.TYPE, FccGuiSnapshotPacket.STREAM_CODEC,
                (packet, ctx) -> FccGuiSnapshotPacket.handle(packet, ctx));
        // The second client-bound FCC payload is registered with the same static handler form as
        // the GUI snapshot before it.
        registrar.playToClient(FccTelemetryPacket.TYPE, FccTelemetryPacket.STREAM_CODEC,
                (packet, ctx) -> FccTelemetryPacket.handle(packet, ctx));
        // Client -> server: mode switching, HUD subscription and sensor binding.
        registrar.playToServer(FccModeChangePacket.TYPE, FccModeChangePacket.STREAM_CODEC,
                (packet, ctx) -> FccModeChangePacket.handle(packet, ctx));
        // The registrar does not connect this server-bound HUD subscription to the client-bound
        // telemetry payload, so any link between the two lives in their handlers.
        registrar.playToServer(FccHudSubscriptionPacket.TYPE, FccHudSubscriptionPacket.STREAM_CODEC,
                (packet, ctx) -> FccHudSubscriptionPacket.handle(packet, ctx));
        // The server-bound sensor bind is the last of the three client requests grouped under the
        // heading above.
        registrar.playToServer(FccSensorBindPacket.TYPE, FccSensorBindPacket.STREAM_CODEC,
                (packet, ctx) -> FccSensorBindPacket.handle(packet, ctx));
        // Client -> server: workbench actions.
        registrar.playToServer(FccWorkbenchActionPacket.TYPE, FccWorkbenchActionPacket.STREAM_CODEC,
                (packet, ctx) -> FccWorkbenchActionPacket.handle(packet, ctx));
        // Client -> server: Mk2 controller actions.
        registrar.playToServer(VccMk2ActionPacket.TYPE, VccMk2ActionPacket.STREAM_CODEC,
                (packet, ctx) -> VccMk2ActionPacket.handle(packet, ctx));
        // Client -> server: override commands.
        registrar.playToServer(FccOverrideCommandPacket.TYPE, FccOverrideCommandPacket.STREAM_CODEC,
                (packet, ctx) -> FccOverrideCommandPacket.handle(packet, ctx));

        // Client -> server: PDU action (button press).
        registrar.playToServer(PduActionPacket.TYPE, PduActionPacket.STREAM_CODEC,
                (packet, ctx) -> PduActionPacket.handle(packet, ctx));
        // Client -> server: PDU set.
        registrar.playToServer(PduSetPacket.TYPE, PduSetPacket.STREAM_CODEC,
                (packet, ctx) -> PduSetPacket.handle(packet, ctx));

        // Client -> server: Arc Furnace controls.
        registrar.playToServer(ArcFurnaceActionPacket.TYPE, ArcFurnaceActionPacket.STREAM_CODEC,
                (packet, ctx) -> ArcFurnaceActionPacket.handle(packet, ctx));
        // Client -> server: Induction Smelter action.
        registrar.playToServer(InductionSmelterActionPacket.TYPE, InductionSmelterActionPacket.STREAM_CODEC,
                (packet, ctx) -> InductionSmelterActionPacket.handle(packet, ctx));
        // Client -> server: Battery Controller setpoint.
        registrar.playToServer(BatteryControllerSetPacket.TYPE, BatteryControllerSetPacket.STREAM_CODEC,
                (packet, ctx) -> BatteryControllerSetPacket.handle(packet, ctx));
        // Client -> server: PDU history range request.
        registrar.playToServer(PduHistoryRequestPacket.TYPE, PduHistoryRequestPacket.STREAM_CODEC,
                (packet, ctx) -> PduHistoryRequestPacket.handle(packet, ctx));
        // Client -> server: Power Meter history range request.
        registrar.playToServer(PowerMeterHistoryRequestPacket.TYPE, PowerMeterHistoryRequestPacket.STREAM_CODEC,
                (packet, ctx) -> PowerMeterHistoryRequestPacket.handle(packet, ctx));
        // Client -> server: Battery Controller history range request.
        registrar.playToServer(BatteryControllerHistoryRequestPacket.TYPE, BatteryControllerHistoryRequestPacket.STREAM_CODEC,
                (packet, ctx) -> BatteryControllerHistoryRequestPacket.handle(packet, ctx));
        // Client -> server: Power Meter action.
        registrar.playToServer(PowerMeterActionPacket.TYPE, PowerMeterActionPacket.STREAM_CODEC,
                (packet, ctx) -> PowerMeterActionPacket.handle(packet, ctx));
        // Client -> server: Power Limiter config.
        registrar.playToServer(PowerLimiterConfigPacket.TYPE, PowerLimiterConfigPacket.STREAM_CODEC,
                (packet, ctx) -> PowerLimiterConfigPacket.handle(packet, ctx));

        // ---- Smart Home / Security Panel actions (client -> server) ----
        registrar.playToServer(SmartHomeActionPacket.TYPE, SmartHomeActionPacket.STREAM_CODEC,
                (packet, ctx) -> SmartHomeActionPacket.handle(packet, ctx));
        // ---- Access Keypad / Security Panel actions (client -> server) ----
        registrar.playToServer(SecurityActionPacket.TYPE, SecurityActionPacket.STREAM_CODEC,
                (packet, ctx) -> SecurityActionPacket.handle(packet, ctx));
        // ---- Security Relay actions (client -> server) ----
        registrar.playToServer(SecurityRelayActionPacket.TYPE, SecurityRelayActionPacket.STREAM_CODEC,
                (packet, ctx) -> SecurityRelayActionPacket.handle(packet, ctx));
        // This server-bound rename payload sits under the security heading and, like the three
        // action payloads before it, is decoded on the server.
        registrar.playToServer(SmartHomeRenamePacket.TYPE, SmartHomeRenamePacket.STREAM_CODEC,
                (packet, ctx) -> SmartHomeRenamePacket.handle(packet, ctx));

        // ---- Client -> server: stats requests ----
        registrar.playToServer(RequestStatsPacket.TYPE, RequestStatsPacket.STREAM_CODEC,
                (packet, ctx) -> RequestStatsPacket.handle(packet, ctx));

        // Tactical Visor toggle (client -> server).
        registrar.playToServer(ToggleVisorPacket.TYPE, ToggleVisorPacket.STREAM_CODEC,
                (packet, ctx) -> ToggleVisorPacket.handle(packet, ctx));

        // ---- Client -> server: Blaze X-160 Calculator state update ----
        registrar.playToServer(CalculatorStatePacket.TYPE, CalculatorStatePacket.STREAM_CODEC,
                (packet, ctx) -> CalculatorStatePacket.handle(packet, ctx));


        // ---- Client -> server: Table Alarm Clock state update ----
        registrar.playToServer(TableAlarmClockStatePacket.TYPE, TableAlarmClockStatePacket.STREAM_CODEC,
                (packet, ctx) -> TableAlarmClockStatePacket.handle(packet, ctx));

        // ---- Table Alarm Calendar: request / data / save / invite ----
        registrar.playToServer(RequestTableAlarmCalendarPacket.TYPE, RequestTableAlarmCalendarPacket.STREAM_CODEC,
                (packet, ctx) -> RequestTableAlarmCalendarPacket.handle(packet, ctx));
        // Of the four calendar registrations, this data payload is the only one that travels
        // toward the client.
        registrar.playToClient(TableAlarmCalendarDataPacket.TYPE, TableAlarmCalendarDataPacket.STREAM_CODEC,
                (packet, ctx) -> TableAlarmCalendarDataPacket.handle(packet, ctx));
        // This server-bound calendar save is decoded on the server and handled there with its
        // context.
        registrar.playToServer(TableAlarmCalendarSavePacket.TYPE, TableAlarmCalendarSavePacket.STREAM_CODEC,
                (packet, ctx) -> TableAlarmCalendarSavePacket.handle(packet, ctx));
        // This server-bound calendar invite is handled on the server, with the sending player
        // available through its context.
        registrar.playToServer(TableAlarmCalendarInvitePacket.TYPE, TableAlarmCalendarInvitePacket.STREAM_CODEC,
                (packet, ctx) -> TableAlarmCalendarInvitePacket.handle(packet, ctx));

        // ---- Client -> server: config sync ----
        registrar.playToServer(ConfigSyncPacket.TYPE, ConfigSyncPacket.STREAM_CODEC,
                (packet, ctx) -> ConfigSyncPacket.handle(packet, ctx));

        // This server-bound flow meter trigger has no heading and uses the same lambda form as the
        // payloads around it.
        registrar.playToServer(FlowMeterTriggerPacket.TYPE, FlowMeterTriggerPacket.STREAM_CODEC,
                (packet, ctx) -> FlowMeterTriggerPacket.handle(packet, ctx));

        // Stockpile alarm threshold (client -> server).
        registrar.playToServer(StockpileThresholdPacket.TYPE, StockpileThresholdPacket.STREAM_CODEC,
                (packet, ctx) -> StockpileThresholdPacket.handle(packet, ctx));

        // Item Detector reset (client -> server).
        registrar.playToServer(DetectorResetPacket.TYPE, DetectorResetPacket.STREAM_CODEC,
                (packet, ctx) -> DetectorResetPacket.handle(packet, ctx));
        // Inventory display settings (client -> server).
        registrar.playToServer(InventoryDisplaySettingsPacket.TYPE, InventoryDisplaySettingsPacket.STREAM_CODEC,
                (packet, ctx) -> InventoryDisplaySettingsPacket.handle(packet, ctx));
        // Inventory face text and books (server -> client).
        registrar.playToClient(InventoryFacePacket.TYPE, InventoryFacePacket.STREAM_CODEC,
                (packet, ctx) -> InventoryFacePacket.handle(packet, ctx));
        // This is the second client-bound inventory payload. Face text and books arrive as
        // separate payloads, each with its own codec.
        registrar.playToClient(InventoryBooksPacket.TYPE, InventoryBooksPacket.STREAM_CODEC,
                (packet, ctx) -> InventoryBooksPacket.handle(packet, ctx));

        // Display Link diesel mode and fuel reserve (client -> server).
        registrar.playToServer(DisplayLinkDieselModePacket.TYPE, DisplayLinkDieselModePacket.STREAM_CODEC,
                (packet, ctx) -> DisplayLinkDieselModePacket.handle(packet, ctx));
        // The second diesel Display Link setting is a separate server-bound type, so sending it
        // does not require sending the mode payload as well.
        registrar.playToServer(DisplayLinkDieselFuelReservePacket.TYPE, DisplayLinkDieselFuelReservePacket.STREAM_CODEC,
                (packet, ctx) -> DisplayLinkDieselFuelReservePacket.handle(packet, ctx));

        // ---- Source label rename (client -> server) ----
        registrar.playToServer(SourceLabelPacket.TYPE, SourceLabelPacket.STREAM_CODEC,
                (packet, ctx) -> SourceLabelPacket.handle(packet, ctx));

        // ---- Stage Light config (client -> server) ----
        registrar.playToServer(StageLightConfigPacket.TYPE, StageLightConfigPacket.STREAM_CODEC,
                (packet, ctx) -> StageLightConfigPacket.handle(packet, ctx));

        // Kinetic Flywheel config (client -> server).
        registrar.playToServer(KineticFlywheelConfigPacket.TYPE, KineticFlywheelConfigPacket.STREAM_CODEC,
                (packet, ctx) -> KineticFlywheelConfigPacket.handle(packet, ctx));

        // ---- Cog data request (client -> server) ----
        registrar.playToServer(RequestCogDataPacket.TYPE, RequestCogDataPacket.STREAM_CODEC,
                (packet, ctx) -> RequestCogDataPacket.handle(packet, ctx));

        // Engineer's Handheld state request (client -> server).
        registrar.playToServer(RequestHandheldStatePacket.TYPE, RequestHandheldStatePacket.STREAM_CODEC,
                (packet, ctx) -> RequestHandheldStatePacket.handle(packet, ctx));

        // ---- Freight Manifest Clipboard / Dispatch Board (client -> server) ----
        registrar.playToServer(RequestFreightManifestClipboardStatePacket.TYPE, RequestFreightManifestClipboardStatePacket.STREAM_CODEC,
                (packet, ctx) -> RequestFreightManifestClipboardStatePacket.handle(packet, ctx));
        // This server-bound dispatch board request is a distinct type from the client-bound
        // dispatch board state registered earlier.
        registrar.playToServer(RequestDispatchBoardStatePacket.TYPE, RequestDispatchBoardStatePacket.STREAM_CODEC,
                (packet, ctx) -> RequestDispatchBoardStatePacket.handle(packet, ctx));
        // This server-bound delivery order action is the third freight payload a client can send.
        registrar.playToServer(FreightManifestDeliveryOrderActionPacket.TYPE, FreightManifestDeliveryOrderActionPacket.STREAM_CODEC,
                (packet, ctx) -> FreightManifestDeliveryOrderActionPacket.handle(packet, ctx));

        // Holo config (client -> server).
        registrar.playToServer(HologramConfigPacket.TYPE, HologramConfigPacket.STREAM_CODEC,
                (packet, ctx) -> HologramConfigPacket.handle(packet, ctx));
        // This second server-bound hologram config payload has its own type id and codec, separate
        // from the first.
        registrar.playToServer(HoloMk3ConfigPacket.TYPE, HoloMk3ConfigPacket.STREAM_CODEC,
                (packet, ctx) -> HoloMk3ConfigPacket.handle(packet, ctx));

        // Train map groups and annotations (client -> server).
        registrar.playToServer(TrainMapGroupPacket.TYPE, TrainMapGroupPacket.STREAM_CODEC,
                (p, c) -> TrainMapGroupPacket.handle(p, c));

        // The lambda parameters p and c carry the same decoded payload and context that packet and
        // ctx carry elsewhere.
        registrar.playToServer(AnnotationActionPacket.TYPE, AnnotationActionPacket.STREAM_CODEC,
                (p, c) -> AnnotationActionPacket.handle(p, c));

        // ---- Panel activity (client -> server) ----
        registrar.playToServer(PanelActivityPacket.TYPE, PanelActivityPacket.STREAM_CODEC,
                (packet, ctx) -> PanelActivityPacket.handle(packet, ctx));

        // Scan Control (client -> server).
        registrar.playToServer(ScanControlPacket.TYPE, ScanControlPacket.STREAM_CODEC,
                (p, c) -> ScanControlPacket.handle(p, c));

        // VCC Mk3 config.
        registrar.playToServer(Mk3ConfigPacket.TYPE, Mk3ConfigPacket.STREAM_CODEC,
                (p, c) -> Mk3ConfigPacket.handle(p, c));

        // Threshold alarm — device panel.
        registrar.playToServer(AlarmConfigPacket.TYPE, AlarmConfigPacket.STREAM_CODEC,
                (p, c) -> AlarmConfigPacket.handle(p, c));
        // Status Annunciator panel.
        registrar.playToServer(AnnunciatorConfigPacket.TYPE, AnnunciatorConfigPacket.STREAM_CODEC,
                (p, c) -> AnnunciatorConfigPacket.handle(p, c));
        // This is the second Annunciator payload. Config and control are separate server-bound
        // types.
        registrar.playToServer(AnnunciatorControlPacket.TYPE, AnnunciatorControlPacket.STREAM_CODEC,
                (p, c) -> AnnunciatorControlPacket.handle(p, c));
        // Clutch config panels.
        registrar.playToServer(SafetyClutchConfigPacket.TYPE, SafetyClutchConfigPacket.STREAM_CODEC,
                (p, c) -> SafetyClutchConfigPacket.handle(p, c));
        // This is the second clutch config payload. Each clutch kind has its own type and codec.
        registrar.playToServer(AutoTransmissionClutchConfigPacket.TYPE, AutoTransmissionClutchConfigPacket.STREAM_CODEC,
                (p, c) -> AutoTransmissionClutchConfigPacket.handle(p, c));
        // Load balancer config panel.
        registrar.playToServer(LoadBalancerConfigPacket.TYPE, LoadBalancerConfigPacket.STREAM_CODEC,
                (p, c) -> LoadBalancerConfigPacket.handle(p, c));
        // Status Tower light config panel.
        registrar.playToServer(StatusTowerLightConfigPacket.TYPE, StatusTowerLightConfigPacket.STREAM_CODEC,
                (p, c) -> StatusTowerLightConfigPacket.handle(p, c));
        // Mini display config panel.
        registrar.playToServer(MiniDisplayConfigPacket.TYPE, MiniDisplayConfigPacket.STREAM_CODEC,
                (p, c) -> MiniDisplayConfigPacket.handle(p, c));
        // HUD layout config.
        registrar.playToServer(HudLayoutConfigPacket.TYPE, HudLayoutConfigPacket.STREAM_CODEC,
                (p, c) -> HudLayoutConfigPacket.handle(p, c));
        // Pilot Helmet (client -> server).
        registrar.playToServer(PilotHelmetFccSubscriptionPacket.TYPE, PilotHelmetFccSubscriptionPacket.STREAM_CODEC,
                (p, c) -> PilotHelmetFccSubscriptionPacket.handle(p, c));
        // The second Pilot Helmet payload carries settings changes separately from the FCC
        // subscription payload.
        registrar.playToServer(PilotHelmetSettingsPacket.TYPE, PilotHelmetSettingsPacket.STREAM_CODEC,
                (p, c) -> PilotHelmetSettingsPacket.handle(p, c));
        // The third Pilot Helmet payload is a server-bound night vision toggle with its own codec.
        registrar.playToServer(PilotHelmetNightVisionTogglePacket.TYPE, PilotHelmetNightVisionTogglePacket.STREAM_CODEC,
                (p, c) -> PilotHelmetNightVisionTogglePacket.handle(p, c));
        // This server-bound freight manifest save follows the helmet payloads with no heading.
        // Where it appears in this method does not affect how it is sent or received.
        registrar.playToServer(SaveFreightManifestPacket.TYPE, SaveFreightManifestPacket.STREAM_CODEC,
                (p, c) -> SaveFreightManifestPacket.handle(p, c));
        // ---- Rail minimap (client -> server subscribe; server -> client snapshot) ----
        registrar.playToServer(RailSubscribePacket.TYPE, RailSubscribePacket.STREAM_CODEC,
                (p, c) -> RailSubscribePacket.handle(p, c));
        // The client-bound rail snapshot pairs with the server-bound subscribe payload above, but
        // is registered as an independent type.
        registrar.playToClient(RailSnapshotPacket.TYPE, RailSnapshotPacket.STREAM_CODEC,
                (p, c) -> RailSnapshotPacket.handle(p, c));

        // ---- Streaming net scan (client -> server subscribe; server -> client live stream) ----
        registrar.playToServer(NetscanSubscribePacket.TYPE, NetscanSubscribePacket.STREAM_CODEC,
                (p, c) -> NetscanSubscribePacket.handle(p, c));
        // This client-bound live net scan payload pairs with the server-bound subscribe payload
        // just before it.
        registrar.playToClient(NetscanLivePacket.TYPE, NetscanLivePacket.STREAM_CODEC,
                (p, c) -> NetscanLivePacket.handle(p, c));

        // ---- Support (client -> server requests; server -> client report/status) ----
        registrar.playToServer(SupportRequestPacket.TYPE, SupportRequestPacket.STREAM_CODEC,
                SupportRequestPacket::handle);
        // The support payloads pass a method reference instead of a lambda. This works the same
        // way as long as handle takes the payload and the context as its two parameters, which the
        // registrar's handler type requires.
        registrar.playToServer(SupportActionPacket.TYPE, SupportActionPacket.STREAM_CODEC,
                SupportActionPacket::handle);
        // This server-bound hello payload is decoded on the server and dispatched to its static
        // handler.
        registrar.playToServer(SupportHelloPacket.TYPE, SupportHelloPacket.STREAM_CODEC,
                SupportHelloPacket::handle);
        // The challenge payload registered below travels the other way from this server-bound
        // proof payload.
        registrar.playToServer(SupportProofPacket.TYPE, SupportProofPacket.STREAM_CODEC,
                SupportProofPacket::handle);
        // This is the first of four client-bound support payloads, all decoded and handled on the
        // client.
        registrar.playToClient(SupportReportPacket.TYPE, SupportReportPacket.STREAM_CODEC,
                SupportReportPacket::handle);
        // Any pairing between this client-bound challenge and the server-bound proof lives in
        // their handlers, not in this registration.
        registrar.playToClient(SupportChallengePacket.TYPE, SupportChallengePacket.STREAM_CODEC,
                SupportChallengePacket::handle);
        // The client-bound status payload uses the same method-reference handler form as the other
        // support payloads.
        registrar.playToClient(SupportStatusPacket.TYPE, SupportStatusPacket.STREAM_CODEC,
                SupportStatusPacket::handle);
        // The client-bound export payload is the last registration before the log line.
        registrar.playToClient(SupportExportPacket.TYPE, SupportExportPacket.STREAM_CODEC,
                SupportExportPacket::handle);
        // The lighting console's aim and blackout requests.
        registrar.playToServer(LightingPackets.WrenchAimPayload.TYPE, LightingPackets.WrenchAimPayload.CODEC,
                LightingPackets.WrenchAimPayload::handle);
        registrar.playToServer(LightingPackets.MasterBlackoutPayload.TYPE, LightingPackets.MasterBlackoutPayload.CODEC,
                LightingPackets.MasterBlackoutPayload::handle);

        // This line runs only after every registration call has returned. If one of them throws,
        // the method exits early and the message never appears.
        CreateStats.LOGGER.debug("Network packets registered");
    }
}
