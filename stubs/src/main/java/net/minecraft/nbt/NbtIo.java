// Stand-in for Minecraft (not the real game): binary NBT (big-endian, named root compound) and its gzip file form.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Covers the tag types the stand-in has (end, byte, int, long, byte[], string, list, compound, int[]).
 * Reading refuses nesting deeper than 512 and, when given a quota, payloads larger than it.
 */
public final class NbtIo {
    private static final int MAX_DEPTH = 512;

    private NbtIo() {}

    // ---- plain names ----

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        writePayload(tag, out);
    }

    public static CompoundTag read(DataInput in) throws IOException { return read(in, Long.MAX_VALUE); }

    /** Reads a root compound, refusing more than quotaBytes of payload. */
    public static CompoundTag read(DataInput in, long quotaBytes) throws IOException {
        byte type = in.readByte();
        if (type != Tag.TAG_COMPOUND) throw new IOException("root tag must be a compound, got type " + type);
        in.readUTF();
        return (CompoundTag) readPayload(type, in, 0, new long[]{quotaBytes});
    }

    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)));
        write(tag, data);
        data.close();
    }

    public static void writeCompressed(CompoundTag tag, File file) throws IOException {
        writeCompressed(tag, new FileOutputStream(file));
    }

    public static CompoundTag readCompressed(InputStream in) throws IOException {
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)))) {
            return read(data);
        }
    }

    public static CompoundTag readCompressed(File file) throws IOException {
        return readCompressed(new FileInputStream(file));
    }

    // ---- payloads ----

    private static void writePayload(Tag tag, DataOutput out) throws IOException {
        if (tag instanceof ByteTag t) out.writeByte(t.getAsByte());
        else if (tag instanceof IntTag t) out.writeInt(t.getAsInt());
        else if (tag instanceof LongTag t) out.writeLong(t.getAsLong());
        else if (tag instanceof StringTag t) out.writeUTF(t.getAsString());
        else if (tag instanceof ByteArrayTag t) {
            byte[] a = t.getAsByteArray();
            out.writeInt(a.length);
            out.write(a);
        } else if (tag instanceof IntArrayTag t) {
            int[] a = t.getAsIntArray();
            out.writeInt(a.length);
            for (int v : a) out.writeInt(v);
        } else if (tag instanceof ListTag t) {
            out.writeByte(t.isEmpty() ? Tag.TAG_END : t.m_7264_());
            out.writeInt(t.size());
            for (Tag e : t) writePayload(e, out);
        } else if (tag instanceof CompoundTag t) {
            for (String key : t.m_128431_()) {
                Tag v = t.m_128423_(key);
                out.writeByte(v.m_7060_());
                out.writeUTF(key);
                writePayload(v, out);
            }
            out.writeByte(Tag.TAG_END);
        } else if (!(tag instanceof EndTag)) {
            throw new IOException("cannot write tag " + tag.getClass().getName());
        }
    }

    /**
     * The figures charged below (1, 4 or 8 per number, 16 per compound, 8 plus 2 per key
     * character, 5 plus 4 per list element) are this stub's own accounting, not the game's size
     * table, so a payload near the limit can pass here and fail in the game or the reverse.
     */
    private static void charge(long[] quota, long bytes) throws IOException {
        quota[0] -= bytes;
        if (quota[0] < 0) throw new IOException("NBT is bigger than the allowed size");
    }

    private static Tag readPayload(byte type, DataInput in, int depth, long[] quota) throws IOException {
        if (depth > MAX_DEPTH) throw new IOException("NBT nested deeper than " + MAX_DEPTH);
        switch (type) {
            case Tag.TAG_END:
                return EndTag.INSTANCE;
            case Tag.TAG_BYTE:
                charge(quota, 1);
                return ByteTag.valueOf(in.readByte());
            case Tag.TAG_INT:
                charge(quota, 4);
                return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG:
                charge(quota, 8);
                return LongTag.valueOf(in.readLong());
            case Tag.TAG_STRING: {
                String s = in.readUTF();
                charge(quota, 2L + 2L * s.length());
                return StringTag.valueOf(s);
            }
            case Tag.TAG_BYTE_ARRAY: {
                int n = in.readInt();
                if (n < 0) throw new IOException("negative byte array length");
                charge(quota, 4L + n);
                byte[] a = new byte[n];
                in.readFully(a);
                return new ByteArrayTag(a);
            }
            case Tag.TAG_INT_ARRAY: {
                int n = in.readInt();
                if (n < 0) throw new IOException("negative int array length");
                charge(quota, 4L + 4L * n);
                int[] a = new int[n];
                for (int i = 0; i < n; i++) a[i] = in.readInt();
                return new IntArrayTag(a);
            }
            case Tag.TAG_LIST: {
                byte elem = in.readByte();
                int n = in.readInt();
                if (n < 0) throw new IOException("negative list length");
                if (elem == Tag.TAG_END && n > 0) throw new IOException("list of END tags with " + n + " elements");
                charge(quota, 5L + 4L * n);
                ListTag list = new ListTag();
                for (int i = 0; i < n; i++) list.add(readPayload(elem, in, depth + 1, quota));
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag c = new CompoundTag();
                charge(quota, 16);
                for (byte t = in.readByte(); t != Tag.TAG_END; t = in.readByte()) {
                    String key = in.readUTF();
                    charge(quota, 8L + 2L * key.length());
                    c.m_128365_(key, readPayload(t, in, depth + 1, quota));
                }
                return c;
            }
            // Short, float, double and long-array ids land here and fail with an IOException,
            // while the game reads those types.
            default:
                throw new IOException("unsupported NBT tag type " + type);
        }
    }
}
