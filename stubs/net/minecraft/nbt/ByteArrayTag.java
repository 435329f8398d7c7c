// Stands in for Minecraft's net.minecraft.nbt.ByteArrayTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class ByteArrayTag extends CollectionTag<ByteTag> {
    private byte[] data;

    public ByteArrayTag(byte[] data) {
        this.data = data;
    }

    public ByteArrayTag(List<Byte> values) {
        this.data = new byte[values.size()];
        for (int i = 0; i < data.length; i++) {
            Byte v = values.get(i);
            data[i] = v == null ? 0 : v;
        }
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeInt(data.length);
        for (byte v : data) {
            output.writeByte(v);
        }
    }

    @Override
    public byte getId() {
        return TAG_BYTE_ARRAY;
    }

    @Override
    public ByteArrayTag copy() {
        return new ByteArrayTag(data.clone());
    }

    public byte[] getAsByteArray() {
        return data;
    }

    @Override
    public int size() {
        return data.length;
    }

    @Override
    public ByteTag get(int index) {
        return ByteTag.valueOf(data[index]);
    }

    @Override
    public ByteTag set(int index, ByteTag tag) {
        byte old = data[index];
        data[index] = tag.getAsByte();
        return ByteTag.valueOf(old);
    }

    @Override
    public void add(int index, ByteTag tag) {
        byte[] grown = new byte[data.length + 1];
        System.arraycopy(data, 0, grown, 0, index);
        grown[index] = tag.getAsByte();
        System.arraycopy(data, index, grown, index + 1, data.length - index);
        data = grown;
    }

    @Override
    public ByteTag remove(int index) {
        byte old = data[index];
        byte[] shrunk = new byte[data.length - 1];
        System.arraycopy(data, 0, shrunk, 0, index);
        System.arraycopy(data, index + 1, shrunk, index, data.length - index - 1);
        data = shrunk;
        return ByteTag.valueOf(old);
    }

    @Override
    public boolean setTag(int index, Tag tag) {
        if (tag instanceof NumericTag numeric) {
            data[index] = numeric.getAsByte();
            return true;
        }
        return false;
    }

    @Override
    public boolean addTag(int index, Tag tag) {
        if (tag instanceof NumericTag numeric) {
            add(index, ByteTag.valueOf(numeric.getAsByte()));
            return true;
        }
        return false;
    }

    @Override
    public byte getElementType() {
        return TAG_BYTE;
    }

    @Override
    public void clear() {
        data = new byte[0];
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[B;");
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                out.append(',');
            }
            out.append(data[i]).append("b");
        }
        return out.append(']').toString();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ByteArrayTag other && Arrays.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
