/*
 * Builds, encodes and decodes the server-to-client snapshot of a smart home panel's dashboard. The
 * server calls of() to copy the panel's roster, storeys, footprint, hints, players, day chart and,
 * when asked, its wiring into plain records. The house config is included only when the client's
 * known revision is stale. Each count is written before its list, and sentinel values of -1 are
 * shifted up by one so they travel as non-negative varints. The decoder reads every entry the
 * stream declares so the buffer stays aligned, but it keeps only up to fixed caps. On the client,
 * handle passes the packet to ClientScreenAccess.
 */
package com.alsator.network;

import com.alsator.blockentity.SmartHomePanelBE;
import com.alsator.home.HouseModel;
import com.alsator.home.SceneDiff;
import com.alsator.power.ApplianceStatus;
import com.alsator.power.HomeSegment;
import com.alsator.util.ClientScreenAccess;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

/**
 * Server → client snapshot of what the panel's dashboard screen shows:
 * the detected roster, the storeys, the day chart, the rooms, scenes and
 * settings ({@link Config}) when the client's copy is out of date, and the
 * grid wiring when asked for.
 *
 * <p><b>name</b> and <b>status</b> are server-formatted {@link Component}s.
 */
public record SmartHomeSyncPacket(
        BlockPos panelPos,
        boolean awake,
        List<Integer> storeys,
        int panelStorey,
        int minX, int minZ, int maxX, int maxZ,
        List<Row> rows,
        int dropped,
        List<Hint> unlisted,
        List<Player> players,
        int[] dayChart,
        int hourOfDay,
        /** {@link #config}'s cache token, the house model's revision. */
        int revision,
        /** Rooms, scenes and settings, or {@code null} when the client's
         *  {@code known} revision already matches. */
        @Nullable Config config,
        /** Current flow per wire node, or {@code null} when wiring was not
         *  requested. */
        @Nullable List<Wire> wiring
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SmartHomeSyncPacket> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("create_stats", "smart_home_sync"));

    /**
     * Both directions go through the private encode and decode methods below, which must stay in
     * exact read-write order with each other.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SmartHomeSyncPacket> STREAM_CODEC =
            StreamCodec.of(SmartHomeSyncPacket::encode, SmartHomeSyncPacket::decode);

    /** One line of the dashboard. {@code members} holds every block the row
     *  stands for; {@code colour} is -1 when unassigned. */
    public record Row(
            List<BlockPos> members,
            int category,
            Component name,
            boolean manual,
            int state,
            int mode,
            List<Component> modes,
            int drawFe,
            List<Row> plugged,
            int floorY,
            int colour,
            @Nullable Component status,
            float progress,
            boolean running,
            /** Whether the panel counts this appliance as on standby. */
            boolean standby,
            /** The room this appliance sits in, or -1 for unassigned. */
            int roomId
    ) {
        /**
         * This returns the first member. Decoded rows with an empty member list are thrown away,
         * so this never fails on a row received from the wire.
         */
        public BlockPos anchor() { return members.get(0); }

        public @Nullable Component status() { return status; }
    }

    /**
     * An entry shown as a hint, carrying its position, a server-formatted name and its floor
     * height. The decoder keeps at most twelve of them.
     */
    public record Hint(BlockPos pos, Component name, int floorY) {}

    /** A player's position and heading on the house map. */
    public record Player(String name, int x, int z, float yaw, int floorY) {}

    /** Current flow per wire node; anything below -1 is sent as -1. */
    public record Wire(BlockPos pos, int flow) {}

    /** A room with its cells; {@code tint} is wrapped into 0-15 on decode. */
    public record Room(int id, String name, String icon, int tint, int floorY,
                       long[] cells, boolean follow) {}

    /**
     * Scene states are keyed by long. The decoder keeps at most 256 entries and preserves the
     * order in which they were written.
     */
    public record Scene(String name, String icon, Map<Long, SceneDiff.State> states) {}

    /** The room plan, the scene presets, and the dashboard's own settings. */
    public record Config(
            List<Room> rooms,
            /** Nine slots; {@code null} marks an empty one. */
            List<Scene> scenes,
            /** Slot indexes, {@code -1} unset. */
            int bedtime,
            int away,
            int home,
            boolean toasts,
            /** The last scene slot, {@code -1} when none. */
            int lastScene) {}

    /** Most modes kept per decoded row. */
    private static final int MAX_MODES = 16;

    /**
     * Most plugged rows kept under each top-level row while decoding. Rows nested one level deeper
     * are read but not kept at all.
     */
    private static final int MAX_PLUGGED = 8;

    /** Largest count accepted while decoding; anything above is rejected. */
    private static final int HARD_LIMIT = 65536;

    /** Reads a count, rejecting negative or oversized values. */
    private static int readCount(RegistryFriendlyByteBuf buf) {
        // Every list length goes through this check before anything is allocated, so a hostile
        // count cannot trigger a huge allocation. Counts from 0 to 65536 pass, while -1 or 70000
        // throw a DecoderException and fail the packet.
        int count = buf.readVarInt();
        if (count < 0 || count > HARD_LIMIT) {
            throw new DecoderException(
                    "smart_home_sync declared " + count + " entries");
        }
        return count;
    }

    /**
     * {@code known} is the {@link #revision} the client already holds; the
     * config is left out when it matches the house's current revision.
     */
    public static SmartHomeSyncPacket of(SmartHomePanelBE be, int known, boolean withWiring) {
        // The config revision is read from this house model, and room membership for each row is
        // looked up in it.
        HouseModel house = be.house();
        // The footprint array is taken in the order minX, minZ, maxX, maxZ, matching the record
        // components it fills.
        int[] box = be.footprint();

        List<Hint> unlisted = new ArrayList<>();
        for (HomeSegment.Hint h : be.unlisted()) {
            unlisted.add(new Hint(h.pos(), h.name(), h.floorY()));
        }

        List<Player> players = new ArrayList<>();
        for (SmartHomePanelBE.PlayerMark p : be.players()) {
            players.add(new Player(p.name(), p.x(), p.z(), p.yaw(), p.floorY()));
        }

        // The wiring stays null unless it was requested, and encode sends that absence as a single
        // false flag.
        List<Wire> wires = null;
        if (withWiring) {
            wires = new ArrayList<>();
            for (SmartHomePanelBE.WireNode w : be.wiring()) wires.add(new Wire(w.pos(), w.flow()));
        }

        // Only the storeys list is copied here. The other lists are freshly built, and the day
        // chart array is passed through as given.
        return new SmartHomeSyncPacket(
                be.getBlockPos(),
                be.isAwake(),
                List.copyOf(be.storeys()),
                be.panelStorey(),
                box[0], box[1], box[2], box[3],
                rowsOf(be.roster(), house),
                be.rosterDropped(),
                unlisted,
                players,
                be.dayChart(),
                be.hourOfDay(),
                house.revision(),
                known == house.revision() ? null : configOf(house),
                wires);
    }

    /**
     * Builds one row per device and recurses into each device's plugged devices, so nesting on the
     * server has no depth limit. The room is looked up from the anchor's x and z plus the floor
     * height. A device with no status gets a null status, a progress of -1 and running set to
     * false.
     */
    private static List<Row> rowsOf(List<HomeSegment.Device> roster, HouseModel house) {
        List<Row> out = new ArrayList<>(roster.size());
        for (HomeSegment.Device d : roster) {
            HouseModel.Room at = house.roomOf(d.anchor().getX(), d.anchor().getZ(), d.floorY());
            ApplianceStatus st = d.status();
            out.add(new Row(
                    d.members(),
                    d.category().ordinal(),
                    d.name(),
                    d.manual(),
                    d.state().ordinal(),
                    d.mode(),
                    d.modes(),
                    d.drawFe(),
                    rowsOf(d.plugged(), house),
                    d.floorY(),
                    d.colour(),
                    st == null ? null : st.text(),
                    st == null ? -1f : st.progress(),
                    st != null && st.running(),
                    SmartHomePanelBE.isStandby(d),
                    at == null ? -1 : at.id()));
        }
        return out;
    }

    private static Config configOf(HouseModel house) {
        List<Room> rooms = new ArrayList<>();
        for (HouseModel.Room r : house.rooms()) {
            // The room's cells are copied one by one into a plain long array so they can be
            // written with writeLongArray.
            long[] cells = new long[r.cells().size()];
            int i = 0;
            for (long c : r.cells()) cells[i++] = c;
            rooms.add(new Room(r.id(), r.name(), r.icon(), r.tint(), r.floorY(), cells, r.followPeople()));
        }
        // Exactly nine scene slots are always produced, with null where the house has no scene, so
        // slot indexes such as bedtime keep their meaning.
        List<Scene> slots = new ArrayList<>(9);
        for (int i = 0; i < 9; i++) {
            HouseModel.Scene s = house.scene(i);
            slots.add(s == null ? null : new Scene(s.name(), s.icon(), s.states()));
        }
        return new Config(rooms, slots, house.bedtimeScene(), house.awayScene(),
                house.homeScene(), house.toasts(), house.lastScene());
    }

    private static void encode(RegistryFriendlyByteBuf buf, SmartHomeSyncPacket p) {
        buf.writeBlockPos(p.panelPos);
        buf.writeBoolean(p.awake);

        // Each list is preceded by its size, which the decoder checks with readCount before it
        // reads the entries.
        buf.writeVarInt(p.storeys.size());
        for (int y : p.storeys) buf.writeVarInt(y);
        buf.writeVarInt(p.panelStorey);
        buf.writeVarInt(p.minX);
        buf.writeVarInt(p.minZ);
        buf.writeVarInt(p.maxX);
        buf.writeVarInt(p.maxZ);

        encodeRows(buf, p.rows);
        // The dropped count is clamped to zero here and again on decode, so it never travels as a
        // negative varint.
        buf.writeVarInt(Math.max(0, p.dropped));

        buf.writeVarInt(p.unlisted.size());
        for (Hint h : p.unlisted) {
            buf.writeBlockPos(h.pos);
            ComponentSerialization.STREAM_CODEC.encode(buf, h.name);
            buf.writeVarInt(h.floorY);
        }

        buf.writeVarInt(p.players.size());
        for (Player pl : p.players) {
            buf.writeUtf(pl.name, 32);
            buf.writeVarInt(pl.x);
            buf.writeVarInt(pl.z);
            buf.writeFloat(pl.yaw);
            buf.writeVarInt(pl.floorY);
        }

        // writeVarIntArray writes the length first. The decoder refuses any chart longer than 64
        // entries, so a longer chart makes decoding fail.
        buf.writeVarIntArray(p.dayChart);
        buf.writeVarInt(p.hourOfDay);
        buf.writeVarInt(p.revision);

        // A presence flag comes before each optional section, and the decoder reads the section
        // only when the flag is true.
        buf.writeBoolean(p.config != null);
        if (p.config != null) encodeConfig(buf, p.config);

        buf.writeBoolean(p.wiring != null);
        if (p.wiring != null) {
            buf.writeVarInt(p.wiring.size());
            for (Wire w : p.wiring) {
                buf.writeBlockPos(w.pos);
                // Flows below -1 are raised to -1, and then every flow is shifted up by one so the
                // smallest value is sent as 0. For example, a flow of -5 becomes -1, is written as
                // 0, and is read back as -1.
                buf.writeVarInt(Math.max(-1, w.flow) + 1);
            }
        }
    }

    /**
     * Plugged rows are written recursively at whatever depth they reach, but the decoder keeps
     * only two levels.
     */
    private static void encodeRows(RegistryFriendlyByteBuf buf, List<Row> rows) {
        buf.writeVarInt(rows.size());
        for (Row r : rows) {
            buf.writeVarInt(r.members.size());
            for (BlockPos m : r.members) buf.writeBlockPos(m);
            buf.writeVarInt(r.category);
            ComponentSerialization.STREAM_CODEC.encode(buf, r.name);
            buf.writeBoolean(r.manual);
            buf.writeVarInt(r.state);
            buf.writeVarInt(r.mode);
            buf.writeVarInt(r.modes.size());
            for (Component m : r.modes) ComponentSerialization.STREAM_CODEC.encode(buf, m);
            buf.writeVarInt(r.drawFe);
            encodeRows(buf, r.plugged);
            buf.writeVarInt(r.floorY);
            // Colour, room id and the slot indexes all use the same plus-one shift, so an unset
            // value of -1 is written as 0.
            buf.writeVarInt(r.colour + 1);
            buf.writeBoolean(r.status != null);
            if (r.status != null) ComponentSerialization.STREAM_CODEC.encode(buf, r.status);
            buf.writeFloat(r.progress);
            buf.writeBoolean(r.running);
            buf.writeBoolean(r.standby);
            buf.writeVarInt(r.roomId + 1);
        }
    }

    private static void encodeConfig(RegistryFriendlyByteBuf buf, Config cfg) {
        buf.writeVarInt(cfg.rooms.size());
        for (Room r : cfg.rooms) {
            buf.writeVarInt(r.id);
            buf.writeUtf(r.name, 96);
            buf.writeUtf(r.icon, 128);
            buf.writeVarInt(r.tint);
            buf.writeVarInt(r.floorY);
            buf.writeLongArray(r.cells);
            buf.writeBoolean(r.follow);
        }
        buf.writeVarInt(cfg.scenes.size());
        for (Scene s : cfg.scenes) {
            // One flag is written per slot, so empty slots still take up a position and slot
            // indexes line up after decoding.
            buf.writeBoolean(s != null);
            if (s == null) continue;
            buf.writeUtf(s.name, 96);
            buf.writeUtf(s.icon, 128);
            buf.writeVarInt(s.states.size());
            for (Map.Entry<Long, SceneDiff.State> e : s.states.entrySet()) {
                buf.writeLong(e.getKey());
                buf.writeBoolean(e.getValue().on());
                // Mode and colour are shifted by one, and the decoder subtracts one, so -1
                // survives the round trip.
                buf.writeVarInt(e.getValue().mode() + 1);
                buf.writeVarInt(e.getValue().colour() + 1);
            }
        }
        // Bedtime, away, home and last scene are slot indexes where -1 means unset, so each is
        // sent shifted up by one.
        buf.writeVarInt(cfg.bedtime + 1);
        buf.writeVarInt(cfg.away + 1);
        buf.writeVarInt(cfg.home + 1);
        buf.writeBoolean(cfg.toasts);
        buf.writeVarInt(cfg.lastScene + 1);
    }

    private static SmartHomeSyncPacket decode(RegistryFriendlyByteBuf buf) {
        // The reads follow encode's order exactly. Every loop consumes all the entries the stream
        // declares, even after its cap is reached, so the fields after it are still read from the
        // right place.
        BlockPos panel = buf.readBlockPos();
        boolean awake = buf.readBoolean();
        int sc = readCount(buf);
        // Storey counts up to 65536 are accepted, but only the first 64 storeys are kept.
        List<Integer> storeys = new ArrayList<>(Math.min(sc, 64));
        for (int i = 0; i < sc; i++) {
            int y = buf.readVarInt();
            if (storeys.size() < 64) storeys.add(y);
        }
        int panelStorey = buf.readVarInt();
        int minX = buf.readVarInt();
        int minZ = buf.readVarInt();
        int maxX = buf.readVarInt();
        int maxZ = buf.readVarInt();

        // Decoding starts at depth 2, so top-level rows keep up to 128 entries, their plugged rows
        // keep up to 8, and rows nested deeper are read and discarded.
        List<Row> rows = decodeRows(buf, 2);
        int dropped = Math.max(0, buf.readVarInt());

        int uc = readCount(buf);
        List<Hint> unlisted = new ArrayList<>(Math.min(uc, 12));
        for (int i = 0; i < uc; i++) {
            BlockPos pos = buf.readBlockPos();
            Component name = ComponentSerialization.STREAM_CODEC.decode(buf);
            int floorY = buf.readVarInt();
            if (unlisted.size() < 12) unlisted.add(new Hint(pos, name, floorY));
        }

        int pc = readCount(buf);
        List<Player> players = new ArrayList<>(Math.min(pc, 16));
        for (int i = 0; i < pc; i++) {
            String name = buf.readUtf(32);
            int x = buf.readVarInt();
            int z = buf.readVarInt();
            float yaw = buf.readFloat();
            int floorY = buf.readVarInt();
            if (players.size() < 16)
                players.add(new Player(name, x, z, yaw, floorY));
        }

        // readVarIntArray(64) refuses a chart that declares more than 64 entries, which fails the
        // whole packet.
        int[] dayChart = buf.readVarIntArray(64);
        int hour = buf.readVarInt();
        int revision = buf.readVarInt();

        Config config = buf.readBoolean() ? decodeConfig(buf) : null;

        List<Wire> wiring = null;
        if (buf.readBoolean()) {
            // Up to 65536 wire nodes are read, and the first 1024 are kept.
            int wc = readCount(buf);
            wiring = new ArrayList<>(Math.min(wc, 1024));
            for (int i = 0; i < wc; i++) {
                BlockPos pos = buf.readBlockPos();
                int f = buf.readVarInt() - 1;
                if (wiring.size() < 1024) wiring.add(new Wire(pos, f));
            }
        }

        return new SmartHomeSyncPacket(panel, awake, storeys, panelStorey,
                minX, minZ, maxX, maxZ, rows, dropped, unlisted,
                players, dayChart, hour, revision, config, wiring);
    }

    private static List<Row> decodeRows(RegistryFriendlyByteBuf buf, int depth) {
        // The cap depends on depth: 2 or more gives 128, 1 gives MAX_PLUGGED, and 0 or less gives
        // 0. At a cap of 0 every row is still fully read, including its own plugged rows, but none
        // of them is kept.
        int cap = depth >= 2 ? 128 : depth == 1 ? MAX_PLUGGED : 0;
        int c = readCount(buf);
        List<Row> rows = new ArrayList<>(Math.min(c, cap));
        for (int i = 0; i < c; i++) {
            int mc = readCount(buf);
            List<BlockPos> members = new ArrayList<>(Math.min(mc, 128));
            for (int j = 0; j < mc; j++) {
                BlockPos m = buf.readBlockPos();
                if (members.size() < 128) members.add(m);
            }
            int category = buf.readVarInt();
            Component name = ComponentSerialization.STREAM_CODEC.decode(buf);
            boolean manual = buf.readBoolean();
            int state = buf.readVarInt();
            int mode = buf.readVarInt();
            // The modes count is checked separately from the members count. Only the first 16
            // modes are kept.
            int modeCount = readCount(buf);
            List<Component> modes = new ArrayList<>(Math.min(modeCount, MAX_MODES));
            for (int j = 0; j < modeCount; j++) {
                Component m = ComponentSerialization.STREAM_CODEC.decode(buf);
                if (modes.size() < MAX_MODES) modes.add(m);
            }
            int drawFe = buf.readVarInt();
            // This call recurses one level shallower and reads the nested rows before the
            // remaining fields, which mirrors the order in encodeRows.
            List<Row> plugged = decodeRows(buf, depth - 1);
            int floorY = buf.readVarInt();
            int colour = buf.readVarInt() - 1;

            Component status = buf.readBoolean()
                    ? ComponentSerialization.STREAM_CODEC.decode(buf) : null;
            float progress = buf.readFloat();
            boolean running = buf.readBoolean();
            boolean standby = buf.readBoolean();
            int roomId = buf.readVarInt() - 1;
            // A row is discarded only after all of its fields have been read. Rows with no members
            // are dropped, which keeps anchor() safe.
            if (!members.isEmpty() && rows.size() < cap) {
                rows.add(new Row(members, category, name, manual, state, mode,
                        modes, drawFe, plugged, floorY, colour, status,
                        progress, running, standby, roomId));
            }
        }
        return rows;
    }

    private static Config decodeConfig(RegistryFriendlyByteBuf buf) {
        int rc = readCount(buf);
        // Up to 16 rooms are kept. Anything past that is read and discarded.
        List<Room> rooms = new ArrayList<>(Math.min(rc, 16));
        for (int i = 0; i < rc; i++) {
            int id = buf.readVarInt();
            String name = buf.readUtf(96);
            String icon = buf.readUtf(128);
            int tint = buf.readVarInt();
            int floorY = buf.readVarInt();
            // A cell array declaring more than 1024 longs is refused.
            long[] cells = buf.readLongArray(null, 1024);
            boolean follow = buf.readBoolean();
            if (rooms.size() < 16)
                rooms.add(new Room(id, name, icon, Math.floorMod(tint, 16), floorY, cells, follow));
        }
        int sc = readCount(buf);
        List<Scene> scenes = new ArrayList<>(9);
        for (int i = 0; i < sc; i++) {
            Scene s = null;
            if (buf.readBoolean()) {
                String name = buf.readUtf(96);
                String icon = buf.readUtf(128);
                int n = readCount(buf);
                // This map keeps the order the entries arrive in. A repeated key replaces the
                // earlier state without adding to the count, and the count stops at 256.
                Map<Long, SceneDiff.State> states = new LinkedHashMap<>();
                for (int j = 0; j < n; j++) {
                    long pos = buf.readLong();
                    boolean on = buf.readBoolean();
                    int mode = buf.readVarInt() - 1;
                    int colour = buf.readVarInt() - 1;
                    if (states.size() < 256)
                        states.put(pos, new SceneDiff.State(on, mode, colour));
                }
                s = new Scene(name, icon, states);
            }
            // Only the first nine slots are kept, and a shorter list is padded with nulls up to
            // nine, so the config always has exactly nine slots.
            if (scenes.size() < 9) scenes.add(s);
        }
        while (scenes.size() < 9) scenes.add(null);
        int bedtime = buf.readVarInt() - 1;
        int away = buf.readVarInt() - 1;
        int home = buf.readVarInt() - 1;
        boolean toasts = buf.readBoolean();
        int lastScene = buf.readVarInt() - 1;
        return new Config(rooms, scenes, bedtime, away, home, toasts, lastScene);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SmartHomeSyncPacket packet, final IPayloadContext context) {
        // This work is queued onto the main thread and handed to the client screen code, which
        // decides what to do with the snapshot.
        context.enqueueWork(() -> ClientScreenAccess.acceptSmartHomeRoster(packet));
    }
}
