// Stand-in for Minecraft (not the real game): an NBT value; ids follow the binary NBT format.
package net.minecraft.nbt;

public interface Tag {
    byte TAG_END = 0, TAG_BYTE = 1, TAG_INT = 3, TAG_LONG = 4, TAG_BYTE_ARRAY = 7, TAG_STRING = 8, TAG_LIST = 9,
            TAG_COMPOUND = 10, TAG_INT_ARRAY = 11;

    byte m_7060_();

    Tag m_6426_();

    String m_7916_();
}
