// Stands in for Minecraft's net.minecraft.network.FriendlyByteBuf.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import io.netty.util.ByteProcessor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ScatteringByteChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.IntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.EndTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.codec.StreamDecoder;
import net.minecraft.network.codec.StreamEncoder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class FriendlyByteBuf extends ByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;
    public static final int DEFAULT_NBT_QUOTA = 2097152;

    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public ByteBuf getSource() {
        return source;
    }

    public static int getVarIntSize(int value) {
        return VarInt.getByteSize(value);
    }

    public static int getVarLongSize(long value) {
        return VarLong.getByteSize(value);
    }

    public static String readUtf(ByteBuf buf) {
        return Utf8String.read(buf, MAX_STRING_LENGTH);
    }

    public static void writeUtf(ByteBuf buf, CharSequence value) {
        Utf8String.write(buf, value, MAX_STRING_LENGTH);
    }

    public static BlockPos readBlockPos(ByteBuf buf) {
        return BlockPos.of(buf.readLong());
    }

    public static void writeBlockPos(ByteBuf buf, BlockPos pos) {
        buf.writeLong(pos.asLong());
    }

    public static UUID readUUID(ByteBuf buf) {
        return new UUID(buf.readLong(), buf.readLong());
    }

    public static void writeUUID(ByteBuf buf, UUID uuid) {
        buf.writeLong(uuid.getMostSignificantBits());
        buf.writeLong(uuid.getLeastSignificantBits());
    }

    public static Tag readNbt(ByteBuf buf, NbtAccounter accounter) {
        try {
            Tag tag = NbtIo.readAnyTag(new ByteBufInputStream(buf), accounter);
            return tag.getId() == Tag.TAG_END ? null : tag;
        } catch (IOException e) {
            throw new DecoderException(e);
        }
    }

    public static CompoundTag readNbt(ByteBuf buf) {
        Tag tag = readNbt(buf, NbtAccounter.create(DEFAULT_NBT_QUOTA));
        if (tag != null && !(tag instanceof CompoundTag)) {
            throw new DecoderException("Not a compound tag: " + tag);
        }
        return (CompoundTag) tag;
    }

    public static void writeNbt(ByteBuf buf, Tag tag) {
        try {
            NbtIo.writeAnyTag(tag == null ? EndTag.INSTANCE : tag, new ByteBufOutputStream(buf));
        } catch (IOException e) {
            throw new EncoderException(e);
        }
    }

    public FriendlyByteBuf writeVarInt(int value) {
        VarInt.write(source, value);
        return this;
    }

    public int readVarInt() {
        return VarInt.read(source);
    }

    public FriendlyByteBuf writeVarLong(long value) {
        VarLong.write(source, value);
        return this;
    }

    public long readVarLong() {
        return VarLong.read(source);
    }

    public FriendlyByteBuf writeUtf(String value) {
        return writeUtf(value, MAX_STRING_LENGTH);
    }

    public FriendlyByteBuf writeUtf(String value, int maxLength) {
        Utf8String.write(source, value, maxLength);
        return this;
    }

    public String readUtf() {
        return readUtf(MAX_STRING_LENGTH);
    }

    public String readUtf(int maxLength) {
        return Utf8String.read(source, maxLength);
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        writeBlockPos(source, pos);
        return this;
    }

    public BlockPos readBlockPos() {
        return readBlockPos(source);
    }

    public FriendlyByteBuf writeUUID(UUID uuid) {
        writeUUID(source, uuid);
        return this;
    }

    public UUID readUUID() {
        return readUUID(source);
    }

    public FriendlyByteBuf writeEnum(Enum<?> value) {
        return writeVarInt(value.ordinal());
    }

    public <T extends Enum<T>> T readEnum(Class<T> enumClass) {
        return enumClass.getEnumConstants()[readVarInt()];
    }

    public FriendlyByteBuf writeNbt(Tag tag) {
        writeNbt(source, tag);
        return this;
    }

    public CompoundTag readNbt() {
        return readNbt(source);
    }

    public FriendlyByteBuf writeByteArray(byte[] array) {
        writeVarInt(array.length);
        source.writeBytes(array);
        return this;
    }

    public byte[] readByteArray() {
        return readByteArray(source.readableBytes());
    }

    public byte[] readByteArray(int maxLength) {
        int length = readVarInt();
        if (length > maxLength) {
            throw new DecoderException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        }
        byte[] array = new byte[length];
        source.readBytes(array);
        return array;
    }

    public FriendlyByteBuf writeVarIntArray(int[] array) {
        writeVarInt(array.length);
        for (int value : array) {
            writeVarInt(value);
        }
        return this;
    }

    public int[] readVarIntArray() {
        return readVarIntArray(source.readableBytes());
    }

    public int[] readVarIntArray(int maxLength) {
        int length = readVarInt();
        if (length > maxLength) {
            throw new DecoderException("VarIntArray with size " + length + " is bigger than allowed " + maxLength);
        }
        int[] array = new int[length];
        for (int i = 0; i < length; i++) {
            array[i] = readVarInt();
        }
        return array;
    }

    public FriendlyByteBuf writeLongArray(long[] array) {
        writeVarInt(array.length);
        for (long value : array) {
            source.writeLong(value);
        }
        return this;
    }

    public long[] readLongArray() {
        return readLongArray(null);
    }

    public long[] readLongArray(long[] into) {
        return readLongArray(into, source.readableBytes() / 8);
    }

    public long[] readLongArray(long[] into, int maxLength) {
        int length = readVarInt();
        if (into == null || into.length != length) {
            if (length > maxLength) {
                throw new DecoderException("LongArray with size " + length + " is bigger than allowed " + maxLength);
            }
            into = new long[length];
        }
        for (int i = 0; i < into.length; i++) {
            into[i] = source.readLong();
        }
        return into;
    }

    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) {
        return writeUtf(id.toString());
    }

    public ResourceLocation readResourceLocation() {
        return ResourceLocation.parse(readUtf());
    }

    public FriendlyByteBuf writeResourceKey(ResourceKey<?> key) {
        return writeResourceLocation(key.location());
    }

    public <T> ResourceKey<T> readResourceKey(ResourceKey<? extends Registry<T>> registryKey) {
        return ResourceKey.create(registryKey, readResourceLocation());
    }

    public <T> void writeCollection(Collection<T> collection, StreamEncoder<? super FriendlyByteBuf, T> encoder) {
        writeVarInt(collection.size());
        for (T element : collection) {
            encoder.encode(this, element);
        }
    }

    public <T, C extends Collection<T>> C readCollection(IntFunction<C> factory, StreamDecoder<? super FriendlyByteBuf, T> decoder) {
        int size = readVarInt();
        C collection = factory.apply(size);
        for (int i = 0; i < size; i++) {
            collection.add(decoder.decode(this));
        }
        return collection;
    }

    public <T> List<T> readList(StreamDecoder<? super FriendlyByteBuf, T> decoder) {
        return readCollection(ArrayList::new, decoder);
    }

    public <T> void writeOptional(Optional<T> optional, StreamEncoder<? super FriendlyByteBuf, T> encoder) {
        writeBoolean(optional.isPresent());
        optional.ifPresent(value -> encoder.encode(this, value));
    }

    public <T> Optional<T> readOptional(StreamDecoder<? super FriendlyByteBuf, T> decoder) {
        return readBoolean() ? Optional.of(decoder.decode(this)) : Optional.empty();
    }

    public <T> void writeNullable(T value, StreamEncoder<? super FriendlyByteBuf, T> encoder) {
        writeBoolean(value != null);
        if (value != null) {
            encoder.encode(this, value);
        }
    }

    public <T> T readNullable(StreamDecoder<? super FriendlyByteBuf, T> decoder) {
        return readBoolean() ? decoder.decode(this) : null;
    }

    public <T> T readById(IntFunction<T> byId) {
        return byId.apply(readVarInt());
    }

    public <T> FriendlyByteBuf writeById(java.util.function.ToIntFunction<T> toId, T value) {
        return writeVarInt(toId.applyAsInt(value));
    }

    @Override
    public int capacity() {
        return source.capacity();
    }

    @Override
    public FriendlyByteBuf capacity(int i) {
        source.capacity(i);
        return this;
    }

    @Override
    public int maxCapacity() {
        return source.maxCapacity();
    }

    @Override
    public ByteBufAllocator alloc() {
        return source.alloc();
    }

    @Override
    public ByteOrder order() {
        return source.order();
    }

    @Override
    public ByteBuf order(ByteOrder order) {
        return source.order(order);
    }

    @Override
    public ByteBuf unwrap() {
        return source.unwrap();
    }

    @Override
    public boolean isDirect() {
        return source.isDirect();
    }

    @Override
    public boolean isReadOnly() {
        return source.isReadOnly();
    }

    @Override
    public ByteBuf asReadOnly() {
        return source.asReadOnly();
    }

    @Override
    public int readerIndex() {
        return source.readerIndex();
    }

    @Override
    public FriendlyByteBuf readerIndex(int i) {
        source.readerIndex(i);
        return this;
    }

    @Override
    public int writerIndex() {
        return source.writerIndex();
    }

    @Override
    public FriendlyByteBuf writerIndex(int i) {
        source.writerIndex(i);
        return this;
    }

    @Override
    public FriendlyByteBuf setIndex(int i1, int i2) {
        source.setIndex(i1, i2);
        return this;
    }

    @Override
    public int readableBytes() {
        return source.readableBytes();
    }

    @Override
    public int writableBytes() {
        return source.writableBytes();
    }

    @Override
    public int maxWritableBytes() {
        return source.maxWritableBytes();
    }

    @Override
    public boolean isReadable() {
        return source.isReadable();
    }

    @Override
    public boolean isReadable(int i) {
        return source.isReadable(i);
    }

    @Override
    public boolean isWritable() {
        return source.isWritable();
    }

    @Override
    public boolean isWritable(int i) {
        return source.isWritable(i);
    }

    @Override
    public FriendlyByteBuf clear() {
        source.clear();
        return this;
    }

    @Override
    public FriendlyByteBuf markReaderIndex() {
        source.markReaderIndex();
        return this;
    }

    @Override
    public FriendlyByteBuf resetReaderIndex() {
        source.resetReaderIndex();
        return this;
    }

    @Override
    public FriendlyByteBuf markWriterIndex() {
        source.markWriterIndex();
        return this;
    }

    @Override
    public FriendlyByteBuf resetWriterIndex() {
        source.resetWriterIndex();
        return this;
    }

    @Override
    public FriendlyByteBuf discardReadBytes() {
        source.discardReadBytes();
        return this;
    }

    @Override
    public FriendlyByteBuf discardSomeReadBytes() {
        source.discardSomeReadBytes();
        return this;
    }

    @Override
    public FriendlyByteBuf ensureWritable(int i) {
        source.ensureWritable(i);
        return this;
    }

    @Override
    public int ensureWritable(int i, boolean flag) {
        return source.ensureWritable(i, flag);
    }

    @Override
    public boolean getBoolean(int i) {
        return source.getBoolean(i);
    }

    @Override
    public byte getByte(int i) {
        return source.getByte(i);
    }

    @Override
    public short getUnsignedByte(int i) {
        return source.getUnsignedByte(i);
    }

    @Override
    public short getShort(int i) {
        return source.getShort(i);
    }

    @Override
    public short getShortLE(int i) {
        return source.getShortLE(i);
    }

    @Override
    public int getUnsignedShort(int i) {
        return source.getUnsignedShort(i);
    }

    @Override
    public int getUnsignedShortLE(int i) {
        return source.getUnsignedShortLE(i);
    }

    @Override
    public int getMedium(int i) {
        return source.getMedium(i);
    }

    @Override
    public int getMediumLE(int i) {
        return source.getMediumLE(i);
    }

    @Override
    public int getUnsignedMedium(int i) {
        return source.getUnsignedMedium(i);
    }

    @Override
    public int getUnsignedMediumLE(int i) {
        return source.getUnsignedMediumLE(i);
    }

    @Override
    public int getInt(int i) {
        return source.getInt(i);
    }

    @Override
    public int getIntLE(int i) {
        return source.getIntLE(i);
    }

    @Override
    public long getUnsignedInt(int i) {
        return source.getUnsignedInt(i);
    }

    @Override
    public long getUnsignedIntLE(int i) {
        return source.getUnsignedIntLE(i);
    }

    @Override
    public long getLong(int i) {
        return source.getLong(i);
    }

    @Override
    public long getLongLE(int i) {
        return source.getLongLE(i);
    }

    @Override
    public char getChar(int i) {
        return source.getChar(i);
    }

    @Override
    public float getFloat(int i) {
        return source.getFloat(i);
    }

    @Override
    public double getDouble(int i) {
        return source.getDouble(i);
    }

    @Override
    public FriendlyByteBuf getBytes(int i, ByteBuf buf) {
        source.getBytes(i, buf);
        return this;
    }

    @Override
    public FriendlyByteBuf getBytes(int i1, ByteBuf buf, int i2) {
        source.getBytes(i1, buf, i2);
        return this;
    }

    @Override
    public FriendlyByteBuf getBytes(int i1, ByteBuf buf, int i2, int i3) {
        source.getBytes(i1, buf, i2, i3);
        return this;
    }

    @Override
    public FriendlyByteBuf getBytes(int i, byte[] bytes) {
        source.getBytes(i, bytes);
        return this;
    }

    @Override
    public FriendlyByteBuf getBytes(int i1, byte[] bytes, int i2, int i3) {
        source.getBytes(i1, bytes, i2, i3);
        return this;
    }

    @Override
    public FriendlyByteBuf getBytes(int i, ByteBuffer nio) {
        source.getBytes(i, nio);
        return this;
    }

    @Override
    public FriendlyByteBuf getBytes(int i1, OutputStream out, int i2) throws IOException {
        source.getBytes(i1, out, i2);
        return this;
    }

    @Override
    public int getBytes(int i1, GatheringByteChannel channel, int i2) throws IOException {
        return source.getBytes(i1, channel, i2);
    }

    @Override
    public int getBytes(int i1, FileChannel channel, long l, int i2) throws IOException {
        return source.getBytes(i1, channel, l, i2);
    }

    @Override
    public CharSequence getCharSequence(int i1, int i2, Charset charset) {
        return source.getCharSequence(i1, i2, charset);
    }

    @Override
    public FriendlyByteBuf setBoolean(int i, boolean flag) {
        source.setBoolean(i, flag);
        return this;
    }

    @Override
    public FriendlyByteBuf setByte(int i1, int i2) {
        source.setByte(i1, i2);
        return this;
    }

    @Override
    public FriendlyByteBuf setShort(int i1, int i2) {
        source.setShort(i1, i2);
        return this;
    }

    @Override
    public FriendlyByteBuf setShortLE(int i1, int i2) {
        source.setShortLE(i1, i2);
        return this;
    }

    @Override
    public FriendlyByteBuf setMedium(int i1, int i2) {
        source.setMedium(i1, i2);
        return this;
    }

    @Override
    public FriendlyByteBuf setMediumLE(int i1, int i2) {
        source.setMediumLE(i1, i2);
        return this;
    }

    @Override
    public FriendlyByteBuf setInt(int i1, int i2) {
        source.setInt(i1, i2);
        return this;
    }

    @Override
    public FriendlyByteBuf setIntLE(int i1, int i2) {
        source.setIntLE(i1, i2);
        return this;
    }

    @Override
    public FriendlyByteBuf setLong(int i, long l) {
        source.setLong(i, l);
        return this;
    }

    @Override
    public FriendlyByteBuf setLongLE(int i, long l) {
        source.setLongLE(i, l);
        return this;
    }

    @Override
    public FriendlyByteBuf setChar(int i1, int i2) {
        source.setChar(i1, i2);
        return this;
    }

    @Override
    public FriendlyByteBuf setFloat(int i, float f) {
        source.setFloat(i, f);
        return this;
    }

    @Override
    public FriendlyByteBuf setDouble(int i, double d) {
        source.setDouble(i, d);
        return this;
    }

    @Override
    public FriendlyByteBuf setBytes(int i, ByteBuf buf) {
        source.setBytes(i, buf);
        return this;
    }

    @Override
    public FriendlyByteBuf setBytes(int i1, ByteBuf buf, int i2) {
        source.setBytes(i1, buf, i2);
        return this;
    }

    @Override
    public FriendlyByteBuf setBytes(int i1, ByteBuf buf, int i2, int i3) {
        source.setBytes(i1, buf, i2, i3);
        return this;
    }

    @Override
    public FriendlyByteBuf setBytes(int i, byte[] bytes) {
        source.setBytes(i, bytes);
        return this;
    }

    @Override
    public FriendlyByteBuf setBytes(int i1, byte[] bytes, int i2, int i3) {
        source.setBytes(i1, bytes, i2, i3);
        return this;
    }

    @Override
    public FriendlyByteBuf setBytes(int i, ByteBuffer nio) {
        source.setBytes(i, nio);
        return this;
    }

    @Override
    public int setBytes(int i1, InputStream in, int i2) throws IOException {
        return source.setBytes(i1, in, i2);
    }

    @Override
    public int setBytes(int i1, ScatteringByteChannel channel, int i2) throws IOException {
        return source.setBytes(i1, channel, i2);
    }

    @Override
    public int setBytes(int i1, FileChannel channel, long l, int i2) throws IOException {
        return source.setBytes(i1, channel, l, i2);
    }

    @Override
    public FriendlyByteBuf setZero(int i1, int i2) {
        source.setZero(i1, i2);
        return this;
    }

    @Override
    public int setCharSequence(int i, CharSequence seq, Charset charset) {
        return source.setCharSequence(i, seq, charset);
    }

    @Override
    public boolean readBoolean() {
        return source.readBoolean();
    }

    @Override
    public byte readByte() {
        return source.readByte();
    }

    @Override
    public short readUnsignedByte() {
        return source.readUnsignedByte();
    }

    @Override
    public short readShort() {
        return source.readShort();
    }

    @Override
    public short readShortLE() {
        return source.readShortLE();
    }

    @Override
    public int readUnsignedShort() {
        return source.readUnsignedShort();
    }

    @Override
    public int readUnsignedShortLE() {
        return source.readUnsignedShortLE();
    }

    @Override
    public int readMedium() {
        return source.readMedium();
    }

    @Override
    public int readMediumLE() {
        return source.readMediumLE();
    }

    @Override
    public int readUnsignedMedium() {
        return source.readUnsignedMedium();
    }

    @Override
    public int readUnsignedMediumLE() {
        return source.readUnsignedMediumLE();
    }

    @Override
    public int readInt() {
        return source.readInt();
    }

    @Override
    public int readIntLE() {
        return source.readIntLE();
    }

    @Override
    public long readUnsignedInt() {
        return source.readUnsignedInt();
    }

    @Override
    public long readUnsignedIntLE() {
        return source.readUnsignedIntLE();
    }

    @Override
    public long readLong() {
        return source.readLong();
    }

    @Override
    public long readLongLE() {
        return source.readLongLE();
    }

    @Override
    public char readChar() {
        return source.readChar();
    }

    @Override
    public float readFloat() {
        return source.readFloat();
    }

    @Override
    public double readDouble() {
        return source.readDouble();
    }

    @Override
    public ByteBuf readBytes(int i) {
        return source.readBytes(i);
    }

    @Override
    public ByteBuf readSlice(int i) {
        return source.readSlice(i);
    }

    @Override
    public ByteBuf readRetainedSlice(int i) {
        return source.readRetainedSlice(i);
    }

    @Override
    public FriendlyByteBuf readBytes(ByteBuf buf) {
        source.readBytes(buf);
        return this;
    }

    @Override
    public FriendlyByteBuf readBytes(ByteBuf buf, int i) {
        source.readBytes(buf, i);
        return this;
    }

    @Override
    public FriendlyByteBuf readBytes(ByteBuf buf, int i1, int i2) {
        source.readBytes(buf, i1, i2);
        return this;
    }

    @Override
    public FriendlyByteBuf readBytes(byte[] bytes) {
        source.readBytes(bytes);
        return this;
    }

    @Override
    public FriendlyByteBuf readBytes(byte[] bytes, int i1, int i2) {
        source.readBytes(bytes, i1, i2);
        return this;
    }

    @Override
    public FriendlyByteBuf readBytes(ByteBuffer nio) {
        source.readBytes(nio);
        return this;
    }

    @Override
    public FriendlyByteBuf readBytes(OutputStream out, int i) throws IOException {
        source.readBytes(out, i);
        return this;
    }

    @Override
    public int readBytes(GatheringByteChannel channel, int i) throws IOException {
        return source.readBytes(channel, i);
    }

    @Override
    public CharSequence readCharSequence(int i, Charset charset) {
        return source.readCharSequence(i, charset);
    }

    @Override
    public int readBytes(FileChannel channel, long l, int i) throws IOException {
        return source.readBytes(channel, l, i);
    }

    @Override
    public FriendlyByteBuf skipBytes(int i) {
        source.skipBytes(i);
        return this;
    }

    @Override
    public FriendlyByteBuf writeBoolean(boolean flag) {
        source.writeBoolean(flag);
        return this;
    }

    @Override
    public FriendlyByteBuf writeByte(int i) {
        source.writeByte(i);
        return this;
    }

    @Override
    public FriendlyByteBuf writeShort(int i) {
        source.writeShort(i);
        return this;
    }

    @Override
    public FriendlyByteBuf writeShortLE(int i) {
        source.writeShortLE(i);
        return this;
    }

    @Override
    public FriendlyByteBuf writeMedium(int i) {
        source.writeMedium(i);
        return this;
    }

    @Override
    public FriendlyByteBuf writeMediumLE(int i) {
        source.writeMediumLE(i);
        return this;
    }

    @Override
    public FriendlyByteBuf writeInt(int i) {
        source.writeInt(i);
        return this;
    }

    @Override
    public FriendlyByteBuf writeIntLE(int i) {
        source.writeIntLE(i);
        return this;
    }

    @Override
    public FriendlyByteBuf writeLong(long l) {
        source.writeLong(l);
        return this;
    }

    @Override
    public FriendlyByteBuf writeLongLE(long l) {
        source.writeLongLE(l);
        return this;
    }

    @Override
    public FriendlyByteBuf writeChar(int i) {
        source.writeChar(i);
        return this;
    }

    @Override
    public FriendlyByteBuf writeFloat(float f) {
        source.writeFloat(f);
        return this;
    }

    @Override
    public FriendlyByteBuf writeDouble(double d) {
        source.writeDouble(d);
        return this;
    }

    @Override
    public FriendlyByteBuf writeBytes(ByteBuf buf) {
        source.writeBytes(buf);
        return this;
    }

    @Override
    public FriendlyByteBuf writeBytes(ByteBuf buf, int i) {
        source.writeBytes(buf, i);
        return this;
    }

    @Override
    public FriendlyByteBuf writeBytes(ByteBuf buf, int i1, int i2) {
        source.writeBytes(buf, i1, i2);
        return this;
    }

    @Override
    public FriendlyByteBuf writeBytes(byte[] bytes) {
        source.writeBytes(bytes);
        return this;
    }

    @Override
    public FriendlyByteBuf writeBytes(byte[] bytes, int i1, int i2) {
        source.writeBytes(bytes, i1, i2);
        return this;
    }

    @Override
    public FriendlyByteBuf writeBytes(ByteBuffer nio) {
        source.writeBytes(nio);
        return this;
    }

    @Override
    public int writeBytes(InputStream in, int i) throws IOException {
        return source.writeBytes(in, i);
    }

    @Override
    public int writeBytes(ScatteringByteChannel channel, int i) throws IOException {
        return source.writeBytes(channel, i);
    }

    @Override
    public int writeBytes(FileChannel channel, long l, int i) throws IOException {
        return source.writeBytes(channel, l, i);
    }

    @Override
    public FriendlyByteBuf writeZero(int i) {
        source.writeZero(i);
        return this;
    }

    @Override
    public int writeCharSequence(CharSequence seq, Charset charset) {
        return source.writeCharSequence(seq, charset);
    }

    @Override
    public int indexOf(int i1, int i2, byte arg) {
        return source.indexOf(i1, i2, arg);
    }

    @Override
    public int bytesBefore(byte arg) {
        return source.bytesBefore(arg);
    }

    @Override
    public int bytesBefore(int i, byte arg) {
        return source.bytesBefore(i, arg);
    }

    @Override
    public int bytesBefore(int i1, int i2, byte arg) {
        return source.bytesBefore(i1, i2, arg);
    }

    @Override
    public int forEachByte(io.netty.util.ByteProcessor arg) {
        return source.forEachByte(arg);
    }

    @Override
    public int forEachByte(int i1, int i2, io.netty.util.ByteProcessor arg) {
        return source.forEachByte(i1, i2, arg);
    }

    @Override
    public int forEachByteDesc(io.netty.util.ByteProcessor arg) {
        return source.forEachByteDesc(arg);
    }

    @Override
    public int forEachByteDesc(int i1, int i2, io.netty.util.ByteProcessor arg) {
        return source.forEachByteDesc(i1, i2, arg);
    }

    @Override
    public ByteBuf copy() {
        return source.copy();
    }

    @Override
    public ByteBuf copy(int i1, int i2) {
        return source.copy(i1, i2);
    }

    @Override
    public ByteBuf slice() {
        return source.slice();
    }

    @Override
    public FriendlyByteBuf retainedSlice() {
        source.retainedSlice();
        return this;
    }

    @Override
    public ByteBuf slice(int i1, int i2) {
        return source.slice(i1, i2);
    }

    @Override
    public FriendlyByteBuf retainedSlice(int i1, int i2) {
        source.retainedSlice(i1, i2);
        return this;
    }

    @Override
    public ByteBuf duplicate() {
        return source.duplicate();
    }

    @Override
    public FriendlyByteBuf retainedDuplicate() {
        source.retainedDuplicate();
        return this;
    }

    @Override
    public int nioBufferCount() {
        return source.nioBufferCount();
    }

    @Override
    public ByteBuffer nioBuffer() {
        return source.nioBuffer();
    }

    @Override
    public ByteBuffer nioBuffer(int i1, int i2) {
        return source.nioBuffer(i1, i2);
    }

    @Override
    public ByteBuffer internalNioBuffer(int i1, int i2) {
        return source.internalNioBuffer(i1, i2);
    }

    @Override
    public ByteBuffer[] nioBuffers() {
        return source.nioBuffers();
    }

    @Override
    public ByteBuffer[] nioBuffers(int i1, int i2) {
        return source.nioBuffers(i1, i2);
    }

    @Override
    public boolean hasArray() {
        return source.hasArray();
    }

    @Override
    public byte[] array() {
        return source.array();
    }

    @Override
    public int arrayOffset() {
        return source.arrayOffset();
    }

    @Override
    public boolean hasMemoryAddress() {
        return source.hasMemoryAddress();
    }

    @Override
    public long memoryAddress() {
        return source.memoryAddress();
    }

    @Override
    public String toString(Charset charset) {
        return source.toString(charset);
    }

    @Override
    public String toString(int i1, int i2, Charset charset) {
        return source.toString(i1, i2, charset);
    }

    @Override
    public int hashCode() {
        return source.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return source.equals(o);
    }

    @Override
    public int compareTo(ByteBuf buf) {
        return source.compareTo(buf);
    }

    @Override
    public String toString() {
        return source.toString();
    }

    @Override
    public FriendlyByteBuf retain(int i) {
        source.retain(i);
        return this;
    }

    @Override
    public FriendlyByteBuf retain() {
        source.retain();
        return this;
    }

    @Override
    public FriendlyByteBuf touch() {
        source.touch();
        return this;
    }

    @Override
    public FriendlyByteBuf touch(Object o) {
        source.touch(o);
        return this;
    }

    @Override
    public int refCnt() {
        return source.refCnt();
    }

    @Override
    public boolean release() {
        return source.release();
    }

    @Override
    public boolean release(int decrement) {
        return source.release(decrement);
    }
}
