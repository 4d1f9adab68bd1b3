// Stand-in for Minecraft (not the real game): an NBT list whose elements share one type.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * Only add is overridden, so set, remove and clear throw UnsupportedOperationException here, while
 * the game's ListTag supports them.
 */
public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type = TAG_END;

    public ListTag() {}

    @Override
    public Tag get(int i) { return list.get(i); }

    @Override
    public int size() { return list.size(); }

    @Override
    public void add(int i, Tag t) {
        if (type != TAG_END && t.m_7060_() != type) throw new UnsupportedOperationException("mixed list types");
        type = t.m_7060_();
        list.add(i, t);
    }

    public byte m_7264_() { return type; }

    public CompoundTag m_128728_(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public String m_128778_(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof StringTag s ? s.getAsString() : "";
    }

    public byte m_7060_() { return TAG_LIST; }

    public Tag m_6426_() {
        ListTag c = new ListTag();
        for (Tag t : list) c.add(t.m_6426_());
        return c;
    }

    public String m_7916_() { return list.toString(); }

    @Override
    public String toString() { return m_7916_(); }
}
