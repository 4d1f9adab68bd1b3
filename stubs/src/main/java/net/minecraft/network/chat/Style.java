// Stand-in for Minecraft (not the real game): immutable text style (colour and bold).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style f_131099_ = new Style(null, false);

    private final Integer color;
    private final boolean bold;

    private Style(Integer color, boolean bold) {
        this.color = color;
        this.bold = bold;
    }

    public Style m_178520_(int rgb) { return new Style(rgb & 0xFFFFFF, bold); }

    public Style m_131140_(ChatFormatting f) {
        if (f == ChatFormatting.BOLD) return new Style(color, true);
        if (f == ChatFormatting.RESET) return f_131099_;
        return f.isColor() ? new Style(f.getColor(), bold) : this;
    }

    public Integer getColorRgb() { return color; }

    public boolean isBold() { return bold; }
}
