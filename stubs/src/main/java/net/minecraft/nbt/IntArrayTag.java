// Stand-in for Minecraft (not the real game): an NBT int array.
package net.minecraft.nbt;

import java.util.Arrays;

public final class IntArrayTag implements Tag {
    private final int[] value;

    public IntArrayTag(int[] value) { this.value = value; }

    public int[] getAsIntArray() { return value; }

    public byte m_7060_() { return TAG_INT_ARRAY; }

    public Tag m_6426_() { return new IntArrayTag(value.clone()); }

    public String m_7916_() { return Arrays.toString(value); }
}
