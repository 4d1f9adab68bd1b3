// Stand-in for Minecraft (not the real game): chat text, literal or translatable, with siblings.
package net.minecraft.network.chat;

import java.util.List;

public interface Component extends FormattedText {
    /** Own text (a translatable key resolved through the current Language), without siblings. */
    String plainContents();

    Style m_7383_();

    List<Component> m_7360_();

    default String getString() {
        StringBuilder sb = new StringBuilder(plainContents());
        for (Component c : m_7360_()) sb.append(c.getString());
        return sb.toString();
    }

    static MutableComponent m_237113_(String text) { return new MutableComponent(text, false); }

    static MutableComponent m_237115_(String key) { return new MutableComponent(key, true); }
}
