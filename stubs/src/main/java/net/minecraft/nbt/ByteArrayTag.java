// Stand-in for Minecraft (not the real game): an NBT byte array.
package net.minecraft.nbt;

import java.util.Arrays;

public final class ByteArrayTag implements Tag {
    private final byte[] value;

    public ByteArrayTag(byte[] value) { this.value = value; }

    public byte[] getAsByteArray() { return value; }

    public byte m_7060_() { return TAG_BYTE_ARRAY; }

    public Tag m_6426_() { return new ByteArrayTag(value.clone()); }

    public String m_7916_() { return Arrays.toString(value); }
}
