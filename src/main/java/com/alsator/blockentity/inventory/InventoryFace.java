/*
 * Holds one snapshot of what the Inventory Display screen shows and moves it as bytes: write emits
 * every field in a fixed order and read consumes them in that same order, so the two methods must
 * always change together. All fields are sent every time, whatever the page. read rejects list
 * counts over LIMIT, falls back to BLANK or NONE on unknown enum ordinals, and restores the
 * minus-one sentinels that write offsets by one. toBytes and fromBytes wrap this pair around a
 * plain byte array, using the given registries for the item, fluid and component codecs.
 */
package com.alsator.blockentity.inventory;

import com.alsator.inventory.core.FlowClock;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Everything the Inventory Display screen draws, in one payload.
 */
public final class InventoryFace
{
    /** What is on the board. */
    public enum Page
    {
        /**
         * Each constant's ordinal is what goes on the wire as one byte, so the order of these
         * constants is part of the format: inserting or reordering constants shifts what every
         * later byte value means.
         */
        BLANK,
        NOTHING,
        CANT_READ,
        CONTAINER,
        VAULT,
        BELT,
        TANK,
        ENERGY,
        DIESEL,
        LINK_TEXT,
        WATCH_ONE,
        WATCH_MANY,
        OUT_OF_REACH,
        NOT_LOADED;

        /** Unknown ordinals fall back to {@link #BLANK}. */
        static Page of(int ordinal)
        {
            Page[] all = values();
            // readByte is signed, so a byte above 127 arrives negative and also lands on BLANK, as
            // does any ordinal past the last constant.
            return ordinal >= 0 && ordinal < all.length ? all[ordinal] : BLANK;
        }
    }

    /** An icon and a rate per minute. */
    public record Mover(ItemStack icon, float perMinute) { }

    /** An icon and a count. */
    public record Tile(ItemStack icon, long count) { }

    /** A belt stack's icon and its position along the belt. */
    public record BeltItem(ItemStack icon, float position) { }

    /** One watched entry, as the detector's page renders it. */
    public record WatchRow(
        String markKey,
        ItemStack icon,
        Component name,
        long count,
        long low,
        long high,
        float inPerMinute,
        float outPerMinute,
        FlowClock.Kind clock,
        float clockSeconds,
        byte state,
        int markUnit)
    {
        /**
         * Example: 40 in and 55 out per minute gives -15, a falling count.
         */
        public float netPerMinute() { return inPerMinute - outPerMinute; }
    }

    /** Values for {@link #source}. */
    public static final byte SOURCE_BEHIND = 0;
    public static final byte SOURCE_LINK = 1;
    /** Values for {@link #lens}. */
    public static final byte LENS_DARK = 0;
    public static final byte LENS_READING = 1;
    public static final byte LENS_CANT_READ = 2;
    /** Lamp bits for {@link #lampsLit} and {@link #lampsFlashing}. */
    public static final int LAMP_LOW = 1;
    /**
     * Lamp values are separate bits so several can share one byte: LAMP_LOW | LAMP_STALL is 5, and
     * lit(LAMP_STALL) then tests 5 & 4, which is non-zero.
     */
    public static final int LAMP_FULL = 2;
    public static final int LAMP_STALL = 4;
    public static final int LAMP_POWER = 8;
    public static final byte FLOW_NONE = 0;
    public static final byte FLOW_UP = 1;
    public static final byte FLOW_DOWN = 2;
    /** State values for {@link WatchRow#state}. */
    public static final byte STATE_OK = 0;
    public static final byte STATE_LOW = 1;
    public static final byte STATE_HIGH = 2;
    /**
     * seq and contentSeq go out as plain varints and come back unchanged; no method of this class
     * compares them.
     */
    public int seq;
    public int contentSeq;

    public Page page = Page.BLANK;
    /** {@link #SOURCE_BEHIND} or {@link #SOURCE_LINK}. */
    public byte source = 0;

    public Component title = Component.empty();

    /** Meaning depends on {@link #page}. */
    public int sizeA, sizeB, sizeC;

    /** {@code -1} when unset; sent offset by one. */
    public int linkDistance = -1;
    public byte antennaTier;
    public int linkReach;
    public long sourcePos;

    public ItemStack sourceIcon = ItemStack.EMPTY;
    /**
     * These lists are only appended to by read, never replaced, and read always works on a fresh
     * instance, so they start empty.
     */
    public final List<ItemStack> slots = new ArrayList<>();
    /**
     * slotFlow has its own length prefix, separate from the slots count, and read caps that length
     * at LIMIT bytes.
     */
    public byte[] slotFlow = new byte[0];
    public int totalSlots;
    public int usedSlots;

    public final List<Tile> tiles = new ArrayList<>();
    public int totalTypes;
    public float fill;
    public long totalItems;
    public float inPerMinute;
    public float outPerMinute;
    public final List<Mover> risers = new ArrayList<>();
    public final List<Mover> fallers = new ArrayList<>();
    /**
     * -1 is the unset value for this and the other seconds fields; write sends them offset by one.
     */
    public int gatherSeconds = -1;
    public FlowClock.Kind clock = FlowClock.Kind.NONE;
    public float clockSeconds;

    public final List<BeltItem> beltItems = new ArrayList<>();
    public final List<Mover> passing = new ArrayList<>();
    public float passPerMinute;
    public int itemsOnBelt;
    public int stalledSeconds = -1;
    public byte beltDirection;
    public float beltSpeed;
    public int beltGate;
    public int beltLength;

    public FluidStack fluid = FluidStack.EMPTY;
    public long fluidAmount;
    public long fluidCapacity;
    public boolean cauldron;
    /**
     * boilerLevel and neededTier keep -1 as a plain signed byte, so unlike the varint fields they
     * need no offset on the wire.
     */
    public byte boilerLevel = -1;

    public byte engines;
    public byte whistles;
    public boolean energyStored;
    public boolean energyFlows;
    public long energy;
    public long energyCapacity;
    public long energyIn;
    public long energyOut;
    public byte energyCountKind;
    public long energyCount;
    public boolean energyGrid;
    public byte energyClock;

    public float dieselRpm;
    public byte dieselState;
    public boolean dieselMulti;

    public final List<String> lines = new ArrayList<>();

    public final List<WatchRow> rows = new ArrayList<>();

    public int baseReach;
    public byte neededTier = -1;
    public int neededReach;

    public boolean otherDimension;

    public int lastReadSeconds = -1;

    /** Bit masks of the lamp bits ({@link #LAMP_LOW}, {@link #LAMP_FULL}, {@link #LAMP_STALL},
     * {@link #LAMP_POWER}). */
    public byte lampsLit;
    public byte lampsFlashing;
    public long lampTestUntil;

    public boolean lowRelay;
    public boolean highRelay;

    public byte comparator;
    public float lowNeedle;
    public float highNeedle;

    public byte lens = LENS_DARK;
    public byte lowMode;
    public byte highMode;

    public byte stallIndex;
    public byte chartDays = 1;
    public boolean preferBehind;
    public boolean bothSources;

    public byte markUnit;

    public String quantityKey = "";
    public float quantityValue;
    public long quantityLow;
    public long quantityHigh;

    public int chartScale = 1;

    /**
     * A NaN default survives the float round trip as NaN, so the reader can still test it with
     * Float.isNaN.
     */
    public float chartLow = Float.NaN;
    public float chartHigh = Float.NaN;

    public Component penName = Component.empty();
    public long chartPeriod = Long.MIN_VALUE;
    public int chartStamp, chartValue;
    public boolean chartGap;

    /** Upper bound on decoded counts and array lengths. */
    private static final int LIMIT = 4096;

    public void write(RegistryFriendlyByteBuf buf)
    {
        buf.writeVarInt(seq);
        buf.writeVarInt(contentSeq);
        // The ordinal goes out as a single byte, which Page.of turns back into a constant on read.
        buf.writeByte(page.ordinal());
        buf.writeByte(source);
        ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, title);
        buf.writeVarInt(sizeA);
        buf.writeVarInt(sizeB);
        buf.writeVarInt(sizeC);
        // VarInt spends five bytes on any negative number; adding one turns the -1 sentinel into
        // 0, a single byte, and read subtracts the one again. Example: 12 goes out as 13.
        buf.writeVarInt(linkDistance + 1);
        buf.writeByte(antennaTier);
        buf.writeVarInt(linkReach);
        buf.writeLong(sourcePos);

        ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, sourceIcon);
        // Each list goes as a count and then its entries; read checks every count against LIMIT
        // (4096) through count(), while write does not, so a list longer than 4096 produces a
        // payload that read rejects.
        buf.writeVarInt(slots.size());
        for (ItemStack stack : slots)
        {
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, stack);
        }
        buf.writeByteArray(slotFlow);
        buf.writeVarInt(totalSlots);
        buf.writeVarInt(usedSlots);

        buf.writeVarInt(tiles.size());
        for (Tile tile : tiles)
        {
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, tile.icon());
            buf.writeVarLong(tile.count());
        }
        buf.writeVarInt(totalTypes);
        buf.writeFloat(fill);
        buf.writeVarLong(totalItems);
        buf.writeFloat(inPerMinute);
        buf.writeFloat(outPerMinute);
        writeMovers(buf, risers);
        writeMovers(buf, fallers);
        buf.writeVarInt(gatherSeconds + 1);
        // Enum values go as one-byte ordinals; kind maps unknown ones to NONE on read.
        buf.writeByte(clock.ordinal());
        buf.writeFloat(clockSeconds);

        buf.writeVarInt(beltItems.size());
        for (BeltItem item : beltItems)
        {
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, item.icon());
            buf.writeFloat(item.position());
        }
        writeMovers(buf, passing);
        buf.writeFloat(passPerMinute);
        buf.writeVarInt(itemsOnBelt);
        buf.writeVarInt(stalledSeconds + 1);
        buf.writeByte(beltDirection);
        buf.writeFloat(beltSpeed);
        buf.writeVarInt(beltGate);
        buf.writeVarInt(beltLength);

        FluidStack.OPTIONAL_STREAM_CODEC.encode(buf, fluid);
        buf.writeVarLong(fluidAmount);
        buf.writeVarLong(fluidCapacity);
        buf.writeBoolean(cauldron);
        buf.writeByte(boilerLevel);
        buf.writeByte(engines);
        buf.writeByte(whistles);

        buf.writeBoolean(energyStored);
        buf.writeBoolean(energyFlows);
        buf.writeVarLong(energy);
        buf.writeVarLong(energyCapacity);
        // energyIn and energyOut use fixed eight-byte longs while their neighbours use varlongs;
        // read mirrors each width exactly.
        buf.writeLong(energyIn);
        buf.writeLong(energyOut);
        buf.writeByte(energyCountKind);
        buf.writeVarLong(energyCount);
        buf.writeBoolean(energyGrid);
        buf.writeByte(energyClock);

        buf.writeFloat(dieselRpm);
        buf.writeByte(dieselState);
        buf.writeBoolean(dieselMulti);

        buf.writeVarInt(lines.size());
        for (String line : lines)
        {
            // writeUtf fails for lines longer than 64 characters, which matches readUtf(64) on the
            // reading side.
            buf.writeUtf(line, 64);
        }
        buf.writeVarInt(rows.size());
        for (WatchRow row : rows)
        {
            buf.writeUtf(row.markKey(), 256);
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, row.icon());
            ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, row.name());
            buf.writeVarLong(row.count());
            buf.writeVarLong(row.low());
            buf.writeVarLong(row.high());
            buf.writeFloat(row.inPerMinute());
            buf.writeFloat(row.outPerMinute());
            buf.writeByte(row.clock().ordinal());
            buf.writeFloat(row.clockSeconds());
            buf.writeByte(row.state());
            // markUnit is an int but goes out through writeByte, which keeps only the low eight
            // bits, so it round-trips only for values from -128 to 127.
            buf.writeByte(row.markUnit());
        }

        buf.writeVarInt(baseReach);
        buf.writeByte(neededTier);
        buf.writeVarInt(neededReach);
        buf.writeBoolean(otherDimension);
        buf.writeVarInt(lastReadSeconds + 1);
        buf.writeByte(lampsLit);
        buf.writeByte(lampsFlashing);
        buf.writeLong(lampTestUntil);
        buf.writeBoolean(lowRelay);
        buf.writeBoolean(highRelay);
        buf.writeByte(comparator);
        buf.writeFloat(lowNeedle);
        buf.writeFloat(highNeedle);
        buf.writeByte(lens);
        buf.writeByte(lowMode);
        buf.writeByte(highMode);
        buf.writeByte(stallIndex);
        buf.writeByte(chartDays);
        buf.writeBoolean(preferBehind);
        buf.writeBoolean(bothSources);
        buf.writeByte(markUnit);
        buf.writeUtf(quantityKey, 256);
        buf.writeFloat(quantityValue);
        buf.writeVarLong(quantityLow);
        buf.writeVarLong(quantityHigh);
        buf.writeVarInt(chartScale);
        buf.writeFloat(chartLow);
        buf.writeFloat(chartHigh);
        ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, penName);
        buf.writeLong(chartPeriod);
        buf.writeVarInt(chartStamp);
        buf.writeVarInt(chartValue);
        // chartGap is the last field; anything added after it must also be read at the same point
        // at the end of read.
        buf.writeBoolean(chartGap);
    }

    private static void writeMovers(RegistryFriendlyByteBuf buf, List<Mover> movers)
    {
        // Shared by risers, fallers and passing, so all three lists use one entry layout: the
        // icon, then the rate.
        buf.writeVarInt(movers.size());
        for (Mover mover : movers)
        {
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, mover.icon());
            buf.writeFloat(mover.perMinute());
        }
    }

    private static int count(RegistryFriendlyByteBuf buf)
    {
        // The check runs before the caller's loop starts, so a damaged count of, say, two billion
        // throws at once instead of driving the loop.
        int count = buf.readVarInt();
        if (count < 0 || count > LIMIT)
        {
            // Reject the count before anything is read or allocated for it.
            throw new DecoderException("Inventory Display snapshot count out of range: " + count);
        }
        return count;
    }

    public static InventoryFace read(RegistryFriendlyByteBuf buf)
    {
        InventoryFace f = new InventoryFace();
        f.seq = buf.readVarInt();
        f.contentSeq = buf.readVarInt();
        // Page.of widens the signed byte to an int; values out of range become BLANK instead of
        // throwing.
        f.page = Page.of(buf.readByte());
        f.source = buf.readByte();
        f.title = ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf);
        f.sizeA = buf.readVarInt();
        f.sizeB = buf.readVarInt();
        f.sizeC = buf.readVarInt();
        // Undoes the +1 from write: a stored 0 comes back as -1.
        f.linkDistance = buf.readVarInt() - 1;
        f.antennaTier = buf.readByte();
        f.linkReach = buf.readVarInt();
        f.sourcePos = buf.readLong();

        f.sourceIcon = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
        // count() runs once when the loop starts, and then i counts down to zero.
        for (int i = count(buf); i > 0; i--)
        {
            f.slots.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf));
        }
        f.slotFlow = buf.readByteArray(LIMIT);
        f.totalSlots = buf.readVarInt();
        f.usedSlots = buf.readVarInt();

        for (int i = count(buf); i > 0; i--)
        {
            // Java evaluates constructor arguments left to right, so the icon is decoded before
            // its count, matching write.
            f.tiles.add(new Tile(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf), buf.readVarLong()));
        }
        f.totalTypes = buf.readVarInt();
        f.fill = buf.readFloat();
        f.totalItems = buf.readVarLong();
        f.inPerMinute = buf.readFloat();
        f.outPerMinute = buf.readFloat();
        readMovers(buf, f.risers);
        readMovers(buf, f.fallers);
        f.gatherSeconds = buf.readVarInt() - 1;
        f.clock = kind(buf.readByte());
        f.clockSeconds = buf.readFloat();

        for (int i = count(buf); i > 0; i--)
        {
            f.beltItems.add(new BeltItem(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf), buf.readFloat()));
        }
        readMovers(buf, f.passing);
        f.passPerMinute = buf.readFloat();
        f.itemsOnBelt = buf.readVarInt();
        // Same offset as gatherSeconds: 0 on the wire means unset.
        f.stalledSeconds = buf.readVarInt() - 1;
        f.beltDirection = buf.readByte();
        f.beltSpeed = buf.readFloat();
        f.beltGate = buf.readVarInt();
        f.beltLength = buf.readVarInt();

        // The optional codec also carries FluidStack.EMPTY, which is the field's default.
        f.fluid = FluidStack.OPTIONAL_STREAM_CODEC.decode(buf);
        f.fluidAmount = buf.readVarLong();
        f.fluidCapacity = buf.readVarLong();
        f.cauldron = buf.readBoolean();
        f.boilerLevel = buf.readByte();
        f.engines = buf.readByte();
        f.whistles = buf.readByte();

        f.energyStored = buf.readBoolean();
        f.energyFlows = buf.readBoolean();
        f.energy = buf.readVarLong();
        f.energyCapacity = buf.readVarLong();
        f.energyIn = buf.readLong();
        f.energyOut = buf.readLong();
        f.energyCountKind = buf.readByte();
        f.energyCount = buf.readVarLong();
        f.energyGrid = buf.readBoolean();
        f.energyClock = buf.readByte();

        f.dieselRpm = buf.readFloat();
        f.dieselState = buf.readByte();
        f.dieselMulti = buf.readBoolean();

        for (int i = count(buf); i > 0; i--)
        {
            f.lines.add(buf.readUtf(64));
        }
        for (int i = count(buf); i > 0; i--)
        {
            String markKey = buf.readUtf(256);
            ItemStack icon = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
            Component name = ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf);
            // Arguments are evaluated left to right, so the three varlongs fill count, low and
            // high, then come in, out, clock, clockSeconds, state and markUnit, in write's order.
            f.rows.add(new WatchRow(markKey, icon, name, buf.readVarLong(), buf.readVarLong(),
                buf.readVarLong(), buf.readFloat(), buf.readFloat(), kind(buf.readByte()),
                buf.readFloat(), buf.readByte(), buf.readByte()));
        }

        f.baseReach = buf.readVarInt();
        f.neededTier = buf.readByte();
        f.neededReach = buf.readVarInt();
        f.otherDimension = buf.readBoolean();
        // lastReadSeconds uses the same minus-one offset.
        f.lastReadSeconds = buf.readVarInt() - 1;
        f.lampsLit = buf.readByte();
        f.lampsFlashing = buf.readByte();
        f.lampTestUntil = buf.readLong();
        f.lowRelay = buf.readBoolean();
        f.highRelay = buf.readBoolean();
        f.comparator = buf.readByte();
        f.lowNeedle = buf.readFloat();
        f.highNeedle = buf.readFloat();
        f.lens = buf.readByte();
        f.lowMode = buf.readByte();
        f.highMode = buf.readByte();
        f.stallIndex = buf.readByte();
        f.chartDays = buf.readByte();
        f.preferBehind = buf.readBoolean();
        f.bothSources = buf.readBoolean();
        f.markUnit = buf.readByte();
        // quantityKey has the same 256-character cap as a row's markKey.
        f.quantityKey = buf.readUtf(256);
        f.quantityValue = buf.readFloat();
        f.quantityLow = buf.readVarLong();
        f.quantityHigh = buf.readVarLong();
        f.chartScale = buf.readVarInt();
        f.chartLow = buf.readFloat();
        f.chartHigh = buf.readFloat();
        f.penName = ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf);
        f.chartPeriod = buf.readLong();
        f.chartStamp = buf.readVarInt();
        f.chartValue = buf.readVarInt();
        f.chartGap = buf.readBoolean();
        // Bytes left in the buffer after chartGap are not checked.
        return f;
    }

    private static void readMovers(RegistryFriendlyByteBuf buf, List<Mover> movers)
    {
        for (int i = count(buf); i > 0; i--)
        {
            // Each of the three mover lists gets its own count() bound.
            movers.add(new Mover(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf), buf.readFloat()));
        }
    }

    /** Unknown ordinals fall back to {@link FlowClock.Kind#NONE}. */
    private static FlowClock.Kind kind(int ordinal)
    {
        FlowClock.Kind[] all = FlowClock.Kind.values();
        // Example: a byte that arrives as -3, or one past the last Kind constant, gives NONE in
        // both cases.
        return ordinal >= 0 && ordinal < all.length ? all[ordinal] : FlowClock.Kind.NONE;
    }

    public byte[] toBytes(RegistryAccess registries)
    {
        // A heap buffer that grows as write fills it; the registries are what the item, fluid and
        // component codecs need to encode registry entries.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries);
        try
        {
            write(buf);
            // Copies exactly the bytes write produced, from the fresh buffer's read index at 0.
            byte[] bytes = new byte[buf.readableBytes()];
            buf.readBytes(bytes);
            return bytes;
        }
        finally
        {
            // Released in finally so the buffer is freed even when write throws, for example on an
            // overlong line.
            buf.release();
        }
    }

    public static InventoryFace fromBytes(byte[] data, RegistryAccess registries)
    {
        // wrappedBuffer reads data in place without copying it, so data must not change while read
        // runs.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(data), registries);
        try
        {
            // Decode failures, such as an out-of-range count, reach the caller as exceptions after
            // the buffer is released.
            return read(buf);
        }
        finally
        {
            buf.release();
        }
    }

    public boolean lit(int lamp)
    {
        // True when any bit of lamp is lit; passing LAMP_LOW | LAMP_FULL asks whether either one
        // is on.
        return (lampsLit & lamp) != 0;
    }

    public boolean flashing(int lamp)
    {
        // Same test against lampsFlashing, which is kept apart from lampsLit.
        return (lampsFlashing & lamp) != 0;
    }
}
