/*
 * Carries one book's per-bin rows, a total card and two day numbers as a single network payload,
 * with the chart series added only when chartPresent is set. write emits fields in a fixed order
 * and read consumes them in exactly that order, so a field added, removed or moved in one method
 * must change in the other the same way. read bounds every count it decodes and gives each card
 * the key of the row it belongs to.
 */
package com.alsator.blockentity.inventory;

import com.alsator.inventory.core.BinCardLedger;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

/**
 * Every bin's movement and period totals for one book, in one payload.
 *
 * <p>{@code chart*} is present only when {@link #chartPresent} is set.
 */
public final class InventoryBooks
{
    /** One bin: its icon, count, rates and card. */
    public record Row(
        String key,
        ItemStack icon,
        long here,
        float inPerMinute,
        float outPerMinute,
        BinCardLedger.Row card)
    {
        /**
         * Example: 30 in and 12 out per minute gives 18; a draining bin gives a negative value.
         */
        public float netPerMinute() { return inPerMinute - outPerMinute; }
    }

    public final List<Row> rows = new ArrayList<>();

    /** The total card; {@code key} is empty. */
    public BinCardLedger.Row total = new BinCardLedger.Row("", 0, 0, 0, 0, 0, 0, 0, 0, false);

    public int today;
    public int openedDay;

    /** Whether the chart fields below are sent. */
    public boolean chartPresent;

    /**
     * These defaults are what read leaves in place when chartPresent is false, since nothing is
     * read for them then.
     */
    public long chartLast = Long.MIN_VALUE;
    public int[] chartValues = new int[0];
    public int[] chartStamps = new int[0];
    public byte[] chartFlags = new byte[0];

    public InventoryBooks() { }

    public void write(RegistryFriendlyByteBuf buf)
    {
        buf.writeVarInt(rows.size());
        for (Row row : rows)
        {
            // writeUtf refuses keys longer than 256 characters, which matches the readUtf(256)
            // limit on the reading side.
            buf.writeUtf(row.key, 256);
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, row.icon);
            buf.writeVarLong(row.here);
            buf.writeFloat(row.inPerMinute);
            buf.writeFloat(row.outPerMinute);
            // The card's own key is not sent; read gives each card the key of its row instead.
            writeCard(buf, row.card);
        }

        writeCard(buf, total);
        buf.writeInt(today);
        buf.writeInt(openedDay);

        // The flag goes first so read knows whether the four chart fields follow it.
        buf.writeBoolean(chartPresent);
        if (chartPresent)
        {
            buf.writeLong(chartLast);
            buf.writeVarIntArray(chartValues);
            buf.writeVarIntArray(chartStamps);
            buf.writeByteArray(chartFlags);
        }
    }

    private static void writeCard(RegistryFriendlyByteBuf buf, BinCardLedger.Row card)
    {
        buf.writeVarLong(card.opening());
        buf.writeVarLong(card.received());
        buf.writeVarLong(card.issued());
        buf.writeVarLong(card.todayIn());
        buf.writeVarLong(card.todayOut());
        buf.writeVarLong(card.yesterdayIn());
        buf.writeVarLong(card.yesterdayOut());
        buf.writeLong(card.yesterdayClose());
        buf.writeBoolean(card.hasYesterday());
    }

    private static BinCardLedger.Row readCard(RegistryFriendlyByteBuf buf, String key)
    {
        // Java evaluates arguments left to right, so these reads fill the fields in the same order
        // writeCard wrote them.
        return new BinCardLedger.Row(
            key,
            buf.readVarLong(), buf.readVarLong(), buf.readVarLong(),
            buf.readVarLong(), buf.readVarLong(), buf.readVarLong(),
            buf.readVarLong(), buf.readLong(), buf.readBoolean());
    }

    public static InventoryBooks read(RegistryFriendlyByteBuf buf)
    {
        InventoryBooks books = new InventoryBooks();

        int count = buf.readVarInt();
        // read accepts at most 1024 rows, so write must not be given more rows than that or the
        // payload will not decode.
        if (count < 0 || count > 1024)
        {
            // Reject the count before reading or allocating any rows.
            throw new DecoderException("Inventory Display books row count out of range: " + count);
        }

        for (int i = 0; i < count; i++)
        {
            String key = buf.readUtf(256);
            ItemStack icon = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
            long here = buf.readVarLong();
            float in = buf.readFloat();
            float out = buf.readFloat();

            books.rows.add(new Row(key, icon, here, in, out, readCard(buf, key)));
        }

        books.total = readCard(buf, "");
        books.today = buf.readInt();
        books.openedDay = buf.readInt();

        books.chartPresent = buf.readBoolean();
        if (books.chartPresent)
        {
            books.chartLast = buf.readLong();
            // An array longer than 1024 entries is rejected by the buffer instead of being
            // allocated.
            books.chartValues = buf.readVarIntArray(1024);
            books.chartStamps = buf.readVarIntArray(1024);
            books.chartFlags = buf.readByteArray(1024);
        }

        return books;
    }

    /** The row for {@code key}, or {@code null} if there is none. */
    public Row row(String key)
    {
        // Linear scan; when two rows share a key, the first one wins.
        for (Row row : rows)
        {
            if (row.key.equals(key)) return row;
        }

        return null;
    }
}
