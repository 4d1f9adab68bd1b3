// Stand-in for Minecraft (not the real game): an NBT long.
package net.minecraft.nbt;

public final class LongTag implements Tag {
    private final long value;

    private LongTag(long value) { this.value = value; }

    public static LongTag valueOf(long value) { return new LongTag(value); }

    public long getAsLong() { return value; }

    public byte m_7060_() { return TAG_LONG; }

    public Tag m_6426_() { return this; }

    public String m_7916_() { return value + "L"; }
}
