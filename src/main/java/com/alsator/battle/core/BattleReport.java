/*
 * Holds one ship's battle snapshot as an immutable record and converts it to and from a compact
 * binary payload. encode writes every field in the fixed order given in the type comment, capping
 * lists and cutting strings so that each count fits in one byte. decode reads the fields back in
 * the same order and returns null on any payload it cannot read, never throwing. Helper methods
 * derive values from the stored fields: integrity from block counts, hit age from the last hit
 * time, and a header status. The systems list is indexed by BattleSystem ordinal, so its order
 * must follow that enum.
 */
package com.alsator.battle.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A ship's battle state (survey, systems, hits, damaged sections, missing
 * blocks, target lock and gun roster) together with its binary wire form.
 *
 * <pre>
 *   u8         format (FORMAT)
 *   string     key
 *   bool       ground
 *   string     shipName
 *   bool       powered
 *   bool       master
 *   long       now
 *   i16        surveyPermille
 *   long       surveyedAt
 *   int        refCount
 *   int        lostCount
 *   i16        placeCount
 *   int        newBlocks
 *   int        banner
 *   bool       capped
 *   u8         bow
 *   u8         bowSource
 *   i16        groundSize
 *   u8         options (BattleReport.OPT_*)
 *   u8         redstoneIn
 *   u8         comparatorMode
 *   u8         system count, then per system:
 *     int        intact
 *     int        total
 *   u8         hit count (at most MAX_HITS), then per hit:
 *     long       at
 *     string     place
 *     int        count
 *     string     what
 *   long       lastHitAt
 *   string     firePlace
 *   u8         section count (at most MAX_SECTIONS), then per section:
 *     long       pos
 *     string     name
 *     i16        permille
 *     string     place
 *   u8         missing count (at most MAX_MISSING), then per entry:
 *     string     block
 *   int        shapeVersion
 *   int        lostVersion
 *   u16        face length
 *     u8         face bytes
 *   string     refitBy
 *   int        refitCount
 *   long       refitAt
 *   bool       weaponsFree
 *   bool       weaponsByRedstone
 *   i8         target kind (negative = no target; the fields below follow
 *              only when present)
 *     string     name
 *     int        entityId
 *     string     shipId
 *     float      range, bearing, elevation, closing, course, speed
 *     string     by
 *     long       at
 *     long       lostSince
 *   u8         gun count (at most MAX_GUNS), then per gun:
 *     i16        id
 *     string     name
 *     u8         state           (GunState ordinal)
 *     u8         mode
 *     u8         kind
 *     i16        load            (clamped to -1..32767)
 *     i16        train      x10
 *     i16        elev       x10
 *     u8         axis
 *     float      argA
 *     float      argB
 *     string     argS
 *     i16+i16    arc from, arc to
 *     u8+u8      arc low, arc high
 *     long       mount           (BattleReport.NO_MOUNT = none)
 *   i16        gunCount
 *   long       salvoAt
 *   string     salvo
 * </pre>
 */
public record BattleReport(
        String key, boolean ground, String shipName, boolean powered, boolean master,
        long now, int surveyPermille, long surveyedAt, int refCount, int lostCount,
        int placeCount, int newBlocks, int banner, boolean capped,
        int bow, int bowSource, int groundSize, int options,
        int redstoneIn, int comparatorMode, List<SystemLine> systems,
        List<HitLine> hits, long lastHitAt, String firePlace,
        List<SectionLine> sections, List<String> missing,
        int shapeVersion, int lostVersion, byte[] face, String refitBy,
        int refitCount, long refitAt,
        boolean weaponsFree, boolean weaponsByRedstone, TargetLine target,
        List<GunLine> guns, int gunCount, long salvoAt, String salvo) {

    /** A target lock as carried in the report. */
    public record TargetLine(int kind, String name, int entityId, String shipId,
                             float range, float bearing, float elevation,
                             float closing, float course, float speed, String by,
                             long at, long lostSince) {
        /**
         * A kind of -1 makes present() false, so encode writes only the kind byte for this value,
         * and decode hands back this same instance whenever the kind it reads is negative.
         */
        public static final TargetLine NONE =
                new TargetLine(-1, "", -1, "", 0f, 0f, 0f, 0f, 0f, 0f, "", -1L, -1L);
        public boolean present() { return kind >= 0; }
    }

    /** One gun's state as carried in the report. */
    public record GunLine(
            int id, String name, int state, int mode, int kind,
            int load, float train, float elev, int axis, float argA, float argB,
            String argS, GunArc arc, long mount) {
        /** Marks a gun without a linked mount. */
        public static final long NO_MOUNT = Long.MIN_VALUE;
        /**
         * Maps the raw state byte kept on the wire back to a GunState through that enum's ordinal
         * lookup.
         */
        public GunState gunState() { return GunState.byOrdinal(state); }
    }

    /**
     * decode rejects any payload whose first byte is not this value, so a change to the field
     * order or widths in encode and decode needs a new number to keep readers of the old layout
     * from misreading it.
     */
    public static final int FORMAT = 4;
    /**
     * These caps are applied by encode: surplus entries at the end of each list are dropped, not
     * rejected, and every cap stays below 256 so that the count fits the u8 written before the
     * entries.
     */
    public static final int MAX_HITS = 5;
    public static final int MAX_SECTIONS = 12;
    public static final int MAX_MISSING = 32;
    public static final int MAX_GUNS = 16;
    /**
     * Bit flags combined in options; option(bit) tests one of them, and empty() starts with bell
     * and lights set (0b0011).
     */
    public static final int OPT_BELL = 0b0001;
    public static final int OPT_LIGHTS = 0b0010;
    public static final int OPT_CHAT = 0b0100;
    public static final int BOW_PLACER = 0;
    public static final int BOW_THRUST = 1;
    public static final int BOW_MANUAL = 2;

    public record SystemLine(int intact, int total) {}
    public record HitLine(long at, String place, int count, String what) {}
    public record SectionLine(long pos, String name, int permille, String place) {}

    /** A blank report with one zeroed line per system. */
    public static BattleReport empty(String key, boolean ground, boolean powered) {
        // One zeroed line per enum constant lets system(...) find each line by ordinal; lastHitAt
        // of -1 makes hitAge report that no hit has happened yet.
        List<SystemLine> systems = new ArrayList<>();
        for (int i = 0; i < BattleSystem.values().length; i++) systems.add(new SystemLine(0, 0));
        return new BattleReport(key, ground, "", powered, false, 0L, 0, -1L, 0, 0, 0, -1, 0, false,
                0, 0, 33, BattleReport.OPT_BELL | BattleReport.OPT_LIGHTS, 0, 0, systems,
                List.of(), -1L, "", List.of(), List.of(), 0, 0, new byte[0], "", 0, -1L,
                false, false, TargetLine.NONE, List.of(), 0, -1L, "");
    }

    /** Number of listed guns whose state counts as ready. */
    public int gunsReady() {
        // Only lines actually carried are counted, so once encode has dropped guns past MAX_GUNS,
        // a decoded report can give a lower total than its gunCount.
        int ready = 0;
        for (GunLine gun : guns) if (gun.gunState().ready()) ready++;
        return ready;
    }

    /**
     * Share of reference blocks still present, in thousandths, computed in long so that refCount
     * times 1000 cannot overflow int; refCount 400 and lostCount 30 give 370*1000/400 = 925. No
     * reference (refCount 0 or less) reads as a full 1000, and the result is not clamped, so a
     * lostCount above refCount yields a negative value.
     */
    public int integrityPermille() {
        return refCount <= 0 ? 1000 : (int) ((long) (refCount - lostCount) * 1000L / refCount);
    }

    /**
     * True only with a positive reference count and a negative surveyPermille; empty() sets both
     * to 0, so a blank report has no reference.
     */
    public boolean hasReference() { return refCount > 0 && surveyPermille < 0; }

    /**
     * A decoded report may carry fewer system lines than the enum has constants, so an ordinal
     * past the end yields a zeroed line instead of an index error.
     */
    public SystemLine system(BattleSystem system) {
        return system.ordinal() < systems.size() ? systems.get(system.ordinal()) : new SystemLine(0, 0);
    }

    public boolean option(int bit) { return (options & bit) != 0; }

    /** Time since the last hit, or -1 when there was none. */
    public long hitAge(long now) {
        // Clamped at zero, so a clock reading earlier than the stored hit, say now 90 and
        // lastHitAt 100, gives 0 rather than -10.
        return lastHitAt < 0 ? -1L : Math.max(0L, now - lastHitAt);
    }

    public HeaderStatus.Status status(long now) {
        // Fire counts as present whenever firePlace is non-empty, and the place text itself is
        // passed along as well.
        return HeaderStatus.of(powered, !firePlace.isEmpty(), firePlace, hitAge(now),
                weaponsFree, surveyPermille);
    }

    /** The wire payload; lists past their caps and overlong strings are cut. */
    public byte[] encode() {
        // 512 is only the starting buffer size; the stream grows as needed.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(512);
        // Closing the DataOutputStream flushes it into the in-memory buffer, which is read only
        // after the try block has ended.
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeByte(FORMAT);
            // Every string goes through cut, which turns null into empty text and keeps at most
            // the given number of chars, so each writeUTF stays well under its 65535-byte limit.
            out.writeUTF(cut(key, 128));
            out.writeBoolean(ground);
            out.writeUTF(cut(shipName, 64));
            out.writeBoolean(powered);
            out.writeBoolean(master);
            out.writeLong(now);
            // writeShort and writeByte keep only the low 16 or 8 bits, so these ints round-trip
            // only within the signed range decode reads back. bow, bowSource, redstoneIn and
            // comparatorMode are read with a signed readByte and must stay within -128..127, while
            // options is read unsigned.
            out.writeShort(surveyPermille);
            out.writeLong(surveyedAt);
            out.writeInt(refCount);
            out.writeInt(lostCount);
            out.writeShort(placeCount);
            out.writeInt(newBlocks);
            out.writeInt(banner);
            out.writeBoolean(capped);
            out.writeByte(bow);
            out.writeByte(bowSource);
            out.writeShort(groundSize);
            out.writeByte(options);
            out.writeByte(redstoneIn);
            out.writeByte(comparatorMode);
            // Written in full with no cap; the seven-entry list built by empty() fits the u8
            // count.
            out.writeByte(systems.size());
            for (SystemLine line : systems) { out.writeInt(line.intact()); out.writeInt(line.total()); }
            // With eight hits listed, for example, the count byte is 5 and only the first five
            // hits in list order are written.
            int hitCount = Math.min(MAX_HITS, hits.size());
            out.writeByte(hitCount);
            for (int i = 0; i < hitCount; i++) {
                HitLine hit = hits.get(i);
                out.writeLong(hit.at());
                out.writeUTF(cut(hit.place(), 64));
                out.writeInt(hit.count());
                out.writeUTF(cut(hit.what(), 96));
            }
            out.writeLong(lastHitAt);
            out.writeUTF(cut(firePlace, 64));
            int sectionCount = Math.min(MAX_SECTIONS, sections.size());
            out.writeByte(sectionCount);
            for (int i = 0; i < sectionCount; i++) {
                SectionLine line = sections.get(i);
                out.writeLong(line.pos());
                out.writeUTF(cut(line.name(), 32));
                out.writeShort(line.permille());
                out.writeUTF(cut(line.place(), 64));
            }
            int missingCount = Math.min(MAX_MISSING, missing.size());
            out.writeByte(missingCount);
            for (int i = 0; i < missingCount; i++) out.writeUTF(cut(missing.get(i), 96));
            out.writeInt(shapeVersion);
            out.writeInt(lostVersion);
            // The length goes out as 16 bits and decode reads it unsigned, so face must hold at
            // most 65535 bytes; the bytes follow raw, with no cut applied.
            out.writeShort(face.length);
            out.write(face);
            out.writeUTF(cut(refitBy, 32));
            out.writeInt(refitCount);
            out.writeLong(refitAt);
            out.writeBoolean(weaponsFree);
            out.writeBoolean(weaponsByRedstone);
            // A null target is written as NONE, so decode always returns a non-null target line.
            TargetLine tl = target == null ? TargetLine.NONE : target;
            // The kind byte doubles as the presence flag: a negative kind ends the target block.
            // decode reads it signed, so a present kind must stay within 0..127.
            out.writeByte(tl.kind());
            if (tl.present()) {
                out.writeUTF(cut(tl.name(), 64));
                out.writeInt(tl.entityId());
                out.writeUTF(cut(tl.shipId(), 40));
                out.writeFloat(tl.range());
                out.writeFloat(tl.bearing());
                out.writeFloat(tl.elevation());
                out.writeFloat(tl.closing());
                out.writeFloat(tl.course());
                out.writeFloat(tl.speed());
                out.writeUTF(cut(tl.by(), 32));
                out.writeLong(tl.at());
                out.writeLong(tl.lostSince());
            }
            // Named apart from the gunCount field, which is written on its own after the gun lines
            // and may differ from the number of lines carried.
            int gunLineCount = Math.min(MAX_GUNS, guns.size());
            out.writeByte(gunLineCount);
            for (int i = 0; i < gunLineCount; i++) {
                GunLine g = guns.get(i);
                out.writeShort(g.id());
                out.writeUTF(cut(g.name(), 24));
                out.writeByte(g.state());
                out.writeByte(g.mode());
                out.writeByte(g.kind());
                // load is clamped to -1..32767 so that it fits a signed short; 40000 goes out as
                // 32767 and -5 as -1.
                out.writeShort(Math.max(-1, Math.min(Short.MAX_VALUE, g.load())));
                // Angles travel as tenths, rounded to nearest: a train of 12.34 becomes 123 and
                // decodes as 12.3. Values outside about ±3276.7 do not fit the short.
                out.writeShort(Math.round(g.train() * 10f));
                out.writeShort(Math.round(g.elev() * 10f));
                out.writeByte(g.axis());
                out.writeFloat(g.argA());
                out.writeFloat(g.argB());
                out.writeUTF(cut(g.argS(), 64));
                // Arc bounds are stored as two shorts and two bytes, and decode reads all four
                // back as signed values.
                out.writeShort(g.arc().from());
                out.writeShort(g.arc().to());
                out.writeByte(g.arc().low());
                out.writeByte(g.arc().high());
                out.writeLong(g.mount());
            }
            out.writeShort(gunCount);
            out.writeLong(salvoAt);
            // salvo gets the longest cut, 600 chars, which still encodes to at most 1800 bytes of
            // modified UTF-8.
            out.writeUTF(cut(salvo, 600));
        } catch (IOException e) {
            // Writing to an in-memory buffer leaves little to fail, so any IOException is rethrown
            // unchecked rather than declared.
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    public static BattleReport decode(byte[] data) {
        // Null or empty input, a wrong format byte, running out of bytes, bad UTF-8 and any
        // runtime exception while building lines all end in null, so callers must check for null
        // rather than catch.
        if (data == null || data.length == 0) return null;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            if (in.readByte() != FORMAT) return null;
            String key = in.readUTF();
            boolean ground = in.readBoolean();
            String shipName = in.readUTF();
            boolean powered = in.readBoolean();
            boolean master = in.readBoolean();
            long now = in.readLong();
            int surveyPermille = in.readShort();
            long surveyedAt = in.readLong();
            int refCount = in.readInt();
            int lostCount = in.readInt();
            int placeCount = in.readShort();
            int newBlocks = in.readInt();
            int banner = in.readInt();
            boolean capped = in.readBoolean();
            int bow = in.readByte();
            int bowSource = in.readByte();
            int groundSize = in.readShort();
            // Counts and options are masked with 0xFF to read them unsigned, matching encode; the
            // other byte fields stay signed.
            int options = in.readByte() & 0xFF;
            int redstoneIn = in.readByte();
            int comparatorMode = in.readByte();
            int systemCount = in.readByte() & 0xFF;
            List<SystemLine> systems = new ArrayList<>(systemCount);
            for (int i = 0; i < systemCount; i++) systems.add(new SystemLine(in.readInt(), in.readInt()));
            int hitCount = in.readByte() & 0xFF;
            List<HitLine> hits = new ArrayList<>(hitCount);
            for (int i = 0; i < hitCount; i++) {
                // Java evaluates constructor arguments left to right, so reads placed inside the
                // argument list consume the fields in wire order; reordering these arguments would
                // misread the stream.
                hits.add(new HitLine(in.readLong(), in.readUTF(), in.readInt(), in.readUTF()));
            }
            long lastHitAt = in.readLong();
            String firePlace = in.readUTF();
            int sectionCount = in.readByte() & 0xFF;
            List<SectionLine> sections = new ArrayList<>(sectionCount);
            for (int i = 0; i < sectionCount; i++) {
                sections.add(new SectionLine(in.readLong(), in.readUTF(), in.readShort(), in.readUTF()));
            }
            int missingCount = in.readByte() & 0xFF;
            List<String> missing = new ArrayList<>(missingCount);
            for (int i = 0; i < missingCount; i++) missing.add(in.readUTF());
            int shapeVersion = in.readInt();
            int lostVersion = in.readInt();
            // Masked with 0xFFFF so that lengths up to 65535 read as unsigned; readFully throws at
            // the end of the data, and the catch turns that into null.
            byte[] face = new byte[in.readShort() & 0xFFFF];
            in.readFully(face);
            String refitBy = in.readUTF();
            int refitCount = in.readInt();
            long refitAt = in.readLong();
            boolean weaponsFree = in.readBoolean();
            boolean weaponsByRedstone = in.readBoolean();
            int tk = in.readByte();
            TargetLine tl = TargetLine.NONE;
            // Target fields follow only a non-negative kind, mirroring encode.
            if (tk >= 0) {
                tl = new TargetLine(tk, in.readUTF(), in.readInt(), in.readUTF(),
                        in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(),
                        in.readFloat(), in.readFloat(), in.readUTF(), in.readLong(), in.readLong());
            }
            int gunLineCount = in.readByte() & 0xFF;
            List<GunLine> guns = new ArrayList<>(gunLineCount);
            for (int i = 0; i < gunLineCount; i++) {
                // The two angles are divided by 10 to undo the scaling in encode, so a stored 123
                // becomes 12.3.
                guns.add(new GunLine(in.readShort(), in.readUTF(), in.readByte(), in.readByte(),
                        in.readByte(), in.readShort(), in.readShort() / 10f, in.readShort() / 10f,
                        in.readByte(), in.readFloat(), in.readFloat(), in.readUTF(),
                        new GunArc(in.readShort(), in.readShort(), in.readByte(), in.readByte()),
                        in.readLong()));
            }
            // Bytes after salvo are not checked, so a longer payload that starts with a valid
            // report still decodes.
            int gunCount = in.readShort();
            long salvoAt = in.readLong();
            String salvo = in.readUTF();
            return new BattleReport(key, ground, shipName, powered, master, now, surveyPermille,
                    surveyedAt, refCount, lostCount, placeCount, newBlocks, banner, capped,
                    bow, bowSource, groundSize, options, redstoneIn, comparatorMode,
                    List.copyOf(systems), List.copyOf(hits), lastHitAt, firePlace,
                    List.copyOf(sections), List.copyOf(missing), shapeVersion, lostVersion,
                    face, refitBy, refitCount, refitAt, weaponsFree, weaponsByRedstone,
                    tl, List.copyOf(guns), gunCount, salvoAt, salvo);
        } catch (IOException | RuntimeException malformed) {
            return null;
        }
    }

    /**
     * Cuts by char count rather than encoded bytes, so a 64-char limit can still produce up to 192
     * bytes of modified UTF-8; null becomes empty text.
     */
    static String cut(String s, int max) {
        if (s == null) return "";
        return s.length() <= max ? s : s.substring(0, max);
    }
}
