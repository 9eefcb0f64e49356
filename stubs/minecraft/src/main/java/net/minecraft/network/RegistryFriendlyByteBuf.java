package net.minecraft.network;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for the game's packet buffer, in its byte layout: big-endian numbers, byte arrays as a
 * VarInt length then the bytes, UUIDs as two longs.
 */
public class RegistryFriendlyByteBuf {
    private byte[] data;
    private int writerIndex;
    private int readerIndex;

    public RegistryFriendlyByteBuf() {
        this(new byte[0]);
    }

    public RegistryFriendlyByteBuf(byte[] bytes) {
        data = bytes.clone();
        writerIndex = bytes.length;
    }

    /** The bytes written so far. */
    public byte[] toByteArray() {
        return Arrays.copyOf(data, writerIndex);
    }

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    private ByteBuffer write(int length) {
        if (writerIndex + length > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + length));
        }
        ByteBuffer buffer = ByteBuffer.wrap(data, writerIndex, length);
        writerIndex += length;
        return buffer;
    }

    private ByteBuffer read(int length) {
        if (length > readableBytes()) {
            throw new IndexOutOfBoundsException("Buffer has " + readableBytes() + " bytes, " + length + " needed");
        }
        ByteBuffer buffer = ByteBuffer.wrap(data, readerIndex, length);
        readerIndex += length;
        return buffer;
    }

    public RegistryFriendlyByteBuf writeByte(int value) {
        write(1).put((byte) value);
        return this;
    }

    public RegistryFriendlyByteBuf writeBoolean(boolean value) {
        return writeByte(value ? 1 : 0);
    }

    public RegistryFriendlyByteBuf writeLong(long value) {
        write(Long.BYTES).putLong(value);
        return this;
    }

    public RegistryFriendlyByteBuf writeFloat(float value) {
        write(Float.BYTES).putFloat(value);
        return this;
    }

    public RegistryFriendlyByteBuf writeUUID(UUID value) {
        return writeLong(value.getMostSignificantBits()).writeLong(value.getLeastSignificantBits());
    }

    /**
     * Private in this stub, while the game's buffer makes writeVarInt and readVarInt public.
     */
    private RegistryFriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        return writeByte(value);
    }

    public RegistryFriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        write(bytes.length).put(bytes);
        return this;
    }

    public int readUnsignedByte() {
        return Byte.toUnsignedInt(read(1).get());
    }

    public boolean readBoolean() {
        return read(1).get() != 0;
    }

    public long readLong() {
        return read(Long.BYTES).getLong();
    }

    public float readFloat() {
        return read(Float.BYTES).getFloat();
    }

    public UUID readUUID() {
        return new UUID(readLong(), readLong());
    }

    private int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int next = readUnsignedByte();
            value |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalStateException("VarInt too big");
    }

    /** Refuses an array longer than maxLength. */
    public byte[] readByteArray(int maxLength) {
        int length = readVarInt();
        if (length < 0 || length > maxLength) {
            // This stub throws IllegalStateException where the game's buffer throws Netty's
            // DecoderException.
            throw new IllegalStateException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        }
        byte[] bytes = new byte[length];
        read(length).get(bytes);
        return bytes;
    }
}
