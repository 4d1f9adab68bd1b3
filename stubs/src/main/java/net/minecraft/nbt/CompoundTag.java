// Stand-in for Minecraft (not the real game): an NBT compound; missing keys read as empty values.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CompoundTag implements Tag {
    /**
     * Keys keep insertion order here, so writing and m_7916_ follow it; the game's compound stores
     * its tags in a plain hash map with no such order.
     */
    private final Map<String, Tag> map = new LinkedHashMap<>();

    public CompoundTag() {}

    public Tag m_128423_(String key) { return map.get(key); }

    public boolean m_128441_(String key) { return map.containsKey(key); }

    /** True when the key holds a tag of the given id (99 = any number). */
    public boolean m_128425_(String key, int type) {
        Tag t = map.get(key);
        if (t == null) return false;
        if (type == 99) return t instanceof ByteTag || t instanceof IntTag || t instanceof LongTag;
        return t.m_7060_() == type;
    }

    public Set<String> m_128431_() { return map.keySet(); }

    public Tag m_128365_(String key, Tag value) { return map.put(key, value); }

    public void m_128344_(String key, byte v) { map.put(key, ByteTag.valueOf(v)); }

    public void m_128405_(String key, int v) { map.put(key, IntTag.valueOf(v)); }

    public void m_128356_(String key, long v) { map.put(key, LongTag.valueOf(v)); }

    public void m_128359_(String key, String v) { map.put(key, StringTag.valueOf(v)); }

    public void m_128379_(String key, boolean v) { m_128344_(key, (byte) (v ? 1 : 0)); }

    public void m_128385_(String key, int[] v) { map.put(key, new IntArrayTag(v)); }

    private long number(String key) {
        Tag t = map.get(key);
        if (t instanceof ByteTag b) return b.getAsByte();
        if (t instanceof IntTag i) return i.getAsInt();
        if (t instanceof LongTag l) return l.getAsLong();
        return 0;
    }

    public byte m_128445_(String key) { return (byte) number(key); }

    public int m_128451_(String key) { return (int) number(key); }

    public long m_128454_(String key) { return number(key); }

    public boolean m_128471_(String key) { return number(key) != 0; }

    public String m_128461_(String key) { return map.get(key) instanceof StringTag s ? s.getAsString() : ""; }

    public int[] m_128465_(String key) { return map.get(key) instanceof IntArrayTag a ? a.getAsIntArray() : new int[0]; }

    public CompoundTag m_128469_(String key) { return map.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }

    /** The list under key if its elements are of the given type (or it is empty), else an empty list. */
    public ListTag m_128437_(String key, int type) {
        if (map.get(key) instanceof ListTag l && (l.isEmpty() || l.m_7264_() == type)) return l;
        return new ListTag();
    }

    public byte m_7060_() { return TAG_COMPOUND; }

    public CompoundTag m_6426_() {
        CompoundTag c = new CompoundTag();
        map.forEach((k, v) -> c.map.put(k, v.m_6426_()));
        return c;
    }

    /**
     * Strings are wrapped in bare double quotes with no escaping, and keys are never quoted,
     * unlike the game's SNBT text, which escapes and quotes where needed.
     */
    public String m_7916_() {
        StringBuilder sb = new StringBuilder("{");
        map.forEach((k, v) -> sb.append(sb.length() > 1 ? "," : "").append(k).append(':')
                .append(v instanceof StringTag ? "\"" + v.m_7916_() + "\"" : v.m_7916_()));
        return sb.append('}').toString();
    }

    @Override
    public String toString() { return m_7916_(); }
}
