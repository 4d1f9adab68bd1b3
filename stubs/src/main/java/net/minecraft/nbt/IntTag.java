// Stand-in for Minecraft (not the real game): an NBT int.
package net.minecraft.nbt;

public final class IntTag implements Tag {
    private final int value;

    private IntTag(int value) { this.value = value; }

    public static IntTag valueOf(int value) { return new IntTag(value); }

    public int getAsInt() { return value; }

    public byte m_7060_() { return TAG_INT; }

    public Tag m_6426_() { return this; }

    public String m_7916_() { return value + ""; }
}
