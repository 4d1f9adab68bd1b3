// Stand-in for Minecraft (not the real game): a growable netty heap buffer with Minecraft's packet encodings (VarInt, UTF, arrays, NBT).
package net.minecraft.network;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.buffer.UnpooledHeapByteBuf;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import org.jetbrains.annotations.Nullable;

/**
 * Extends netty's heap buffer, so the inherited read/write methods (readBoolean, readInt, ...) are
 * netty's own.
 */
public class FriendlyByteBuf extends UnpooledHeapByteBuf {
    private static final int MAX_NBT_BYTES = 2 * 1024 * 1024;

    public FriendlyByteBuf() {
        super(UnpooledByteBufAllocator.DEFAULT, 256, Integer.MAX_VALUE);
    }

    public FriendlyByteBuf(byte[] bytes) {
        this();
        writeBytes(bytes);
    }

    /** The readable bytes, copied (stand-in helper for the channel). */
    public byte[] readableCopy() {
        byte[] out = new byte[readableBytes()];
        getBytes(readerIndex(), out);
        return out;
    }

    /**
     * Errors surface as IllegalArgumentException here, where the game's buffer throws netty's
     * DecoderException or EncoderException.
     */
    private static RuntimeException bad(String msg) { return new IllegalArgumentException(msg); }

    /** readVarInt: LEB128, at most 5 bytes. */
    public int m_130242_() {
        int value = 0;
        for (int i = 0; i < 5; i++) {
            if (!isReadable()) throw bad("VarInt cut short");
            byte b = readByte();
            value |= (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) return value;
        }
        throw bad("VarInt too big");
    }

    /** writeVarInt */
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    /** readEnum: VarInt ordinal. */
    public <T extends Enum<T>> T m_130066_(Class<T> enumClass) {
        int ordinal = m_130242_();
        T[] values = enumClass.getEnumConstants();
        // An out-of-range ordinal is refused with an IllegalArgumentException here; the game
        // indexes the constants array directly and fails with ArrayIndexOutOfBoundsException.
        if (ordinal < 0 || ordinal >= values.length) throw bad("bad ordinal " + ordinal + " for " + enumClass.getSimpleName());
        return values[ordinal];
    }

    /** writeEnum */
    public FriendlyByteBuf m_130068_(Enum<?> value) { return m_130130_(value.ordinal()); }

    /** readUtf(max): refuses more than max*3 bytes or max chars. */
    public String m_130136_(int maxLength) {
        int maxBytes = maxLength * 3;
        int len = m_130242_();
        if (len > maxBytes) throw bad("encoded string is " + len + " bytes, more than the allowed " + maxBytes);
        if (len < 0) throw bad("encoded string length is negative: " + len);
        if (len > readableBytes()) throw bad("encoded string of " + len + " bytes, only " + readableBytes() + " left");
        String s = toString(readerIndex(), len, StandardCharsets.UTF_8);
        readerIndex(readerIndex() + len);
        if (s.length() > maxLength) throw bad("string is " + s.length() + " characters, more than the allowed " + maxLength);
        return s;
    }

    /** writeUtf(s, max): refuses a string longer than max. */
    public FriendlyByteBuf m_130072_(String s, int maxLength) {
        if (s.length() > maxLength) throw bad("string too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) throw bad("string too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        m_130130_(bytes.length);
        writeBytes(bytes);
        return this;
    }

    /** readByteArray(max) */
    public byte[] m_130101_(int maxSize) {
        int len = m_130242_();
        if (len > maxSize) throw bad("byte array of " + len + " bytes is bigger than the allowed " + maxSize);
        if (len < 0 || len > readableBytes()) throw bad("byte array of " + len + " bytes, only " + readableBytes() + " left");
        byte[] out = new byte[len];
        readBytes(out);
        return out;
    }

    /** writeByteArray */
    public FriendlyByteBuf m_130087_(byte[] bytes) {
        m_130130_(bytes.length);
        writeBytes(bytes);
        return this;
    }

    /** readVarIntArray(max) */
    public int[] m_130116_(int maxSize) {
        int len = m_130242_();
        if (len > maxSize) throw bad("VarInt array of " + len + " is bigger than the allowed " + maxSize);
        if (len < 0 || len > readableBytes()) throw bad("VarInt array of " + len + ", only " + readableBytes() + " bytes left");
        int[] out = new int[len];
        for (int i = 0; i < len; i++) out[i] = m_130242_();
        return out;
    }

    /** writeVarIntArray */
    public FriendlyByteBuf m_130089_(int[] values) {
        m_130130_(values.length);
        for (int v : values) m_130130_(v);
        return this;
    }

    /** readNbt: a single 0 byte (TAG_End) reads as null. */
    @Nullable
    public CompoundTag m_130260_() {
        int start = readerIndex();
        if (readByte() == 0) return null;
        readerIndex(start);
        try {
            return NbtIo.read(new ByteBufInputStream(this), MAX_NBT_BYTES);
        } catch (IOException e) {
            throw bad("bad NBT: " + e.getMessage());
        }
    }

    /** writeNbt: null is written as the single byte 0. */
    public FriendlyByteBuf m_130079_(@Nullable CompoundTag tag) {
        if (tag == null) {
            writeByte(0);
            return this;
        }
        try {
            NbtIo.write(tag, new ByteBufOutputStream(this));
        } catch (IOException e) {
            throw bad("cannot write NBT: " + e.getMessage());
        }
        return this;
    }
}
