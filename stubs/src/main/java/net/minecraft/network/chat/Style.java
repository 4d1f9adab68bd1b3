// Stand-in for Minecraft (not the real game): immutable text style (colour).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style f_131099_ = new Style(null);

    private final Integer color;

    private Style(Integer color) {
        this.color = color;
    }

    public Style m_178520_(int rgb) { return new Style(rgb & 0xFFFFFF); }

    public Style m_131140_(ChatFormatting f) {
        if (f == ChatFormatting.RESET) return f_131099_;
        // Non-colour formats such as bold or italic leave the style unchanged here, while the
        // game's Style records them.
        return f.isColor() ? new Style(f.getColor()) : this;
    }

    public Integer getColorRgb() { return color; }
}
