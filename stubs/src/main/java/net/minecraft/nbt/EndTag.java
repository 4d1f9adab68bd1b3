// Stand-in for Minecraft (not the real game): the NBT end marker.
package net.minecraft.nbt;

public final class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();

    private EndTag() {}

    public byte m_7060_() { return TAG_END; }

    public Tag m_6426_() { return this; }

    public String m_7916_() { return "END"; }
}
