// Stand-in for Minecraft (not the real game): an NBT byte.
package net.minecraft.nbt;

public final class ByteTag implements Tag {
    private final byte value;

    private ByteTag(byte value) { this.value = value; }

    public static ByteTag valueOf(byte value) { return new ByteTag(value); }

    public byte getAsByte() { return value; }

    public byte m_7060_() { return TAG_BYTE; }

    public Tag m_6426_() { return this; }

    public String m_7916_() { return value + "b"; }
}
