// Stand-in for Minecraft (not the real game): a component whose style and siblings can be changed.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String text;
    private final boolean translatable;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    MutableComponent(String text, boolean translatable) {
        this.text = text == null ? "" : text;
        this.translatable = translatable;
    }

    /** The literal text, or the translation key. */
    public String raw() { return text; }

    public boolean isTranslatable() { return translatable; }

    @Override
    public String plainContents() { return translatable ? Language.m_128107_().m_6834_(text) : text; }

    @Override
    public Style m_7383_() { return style; }

    @Override
    public List<Component> m_7360_() { return siblings; }

    public MutableComponent m_130938_(UnaryOperator<Style> op) { style = op.apply(style); return this; }

    public MutableComponent m_130940_(ChatFormatting f) { style = style.m_131140_(f); return this; }

    public MutableComponent m_130944_(ChatFormatting... fs) {
        for (ChatFormatting f : fs) m_130940_(f);
        return this;
    }

    public MutableComponent m_7220_(Component sibling) { siblings.add(sibling); return this; }

    /**
     * Gives the plain text with siblings appended, whereas the game's component prints a
     * structured debug form with its contents, siblings and style.
     */
    @Override
    public String toString() { return getString(); }
}
