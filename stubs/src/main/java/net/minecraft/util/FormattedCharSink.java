// Stand-in for Minecraft (not the real game): receives the code points of a text one by one with their style.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    /** Called for each code point; return false to stop the visit. */
    boolean m_6411_(int index, Style style, int codePoint);
}
