// Stand-in for Minecraft (not the real game): an NBT string.
package net.minecraft.nbt;

/**
 * No toString override, so this prints as Object's default, not the game's quoted SNBT text.
 */
public final class StringTag implements Tag {
    private final String value;

    private StringTag(String value) { this.value = value; }

    public static StringTag valueOf(String value) { return new StringTag(value); }

    public static StringTag m_129297_(String value) { return new StringTag(value); }

    public String getAsString() { return value; }

    public byte m_7060_() { return TAG_STRING; }

    public Tag m_6426_() { return this; }

    public String m_7916_() { return value; }
}
