package ru.selroro.client.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

import ru.selroro.L;

/**
 * The one button used all over SelroRo: a tinted round button with hover fade,
 * variant colors (normal/primary/danger/ghost), a per-widget selected state and
 * an optional color swatch. The label is passed through {@link L#t} and shown
 * as a literal component.
 */
public class UiButton extends Button {

    public enum Style { NORMAL, PRIMARY, DANGER, GHOST }

    private Style style = Style.NORMAL;
    private boolean selected;
    private float hover;
    /**
     * Any negative value means there is no swatch. The check is swatch >= 0, so an RGB with the
     * sign bit set would also hide it.
     */
    private int swatch = -1;

    public UiButton(int x, int y, int w, int h, String label, Runnable action) {
        // Literal component of the localized label.
        super(x, y, w, h, Component.m_237113_(L.t(label)),
            b -> action.run(), Button.f_252438_);
    }

    public UiButton style(Style s) { this.style = s; return this; }
    public UiButton primary() { return style(Style.PRIMARY); }
    public UiButton danger() { return style(Style.DANGER); }
    public UiButton ghost() { return style(Style.GHOST); }
    public UiButton selected(boolean s) { this.selected = s; return this; }
    public boolean isSelected() { return selected; }
    /** Draw a small square of this RGB (no alpha) at the left of the label. */
    public UiButton swatch(int rgb) { this.swatch = rgb; return this; }
    public UiButton enabled(boolean on) { this.f_93623_ = on; return this; }

    /** Relabel (auto-localized). */
    public void setLabel(String s) { m_93666_(Component.m_237113_(L.t(s))); }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float pt) {
        Font font = Minecraft.m_91087_().f_91062_;
        boolean hov = f_93623_ && m_198029_();
        // Each frame moves the value 35% of the remaining way toward the target: 0, then 0.35,
        // then 0.5775. The fade speed therefore depends on the frame rate.
        hover += ((hov ? 1f : 0f) - hover) * 0.35f;

        int bg, border, text;
        switch (style) {
            case PRIMARY -> {
                bg = Ui.mix(Ui.ACCENT, Ui.ACCENT_HOVER, hover);
                border = Ui.mix(Ui.ACCENT_DARK, Ui.ACCENT_HOVER, hover);
                text = Ui.ACCENT_TEXT;
            }
            case DANGER -> {
                bg = Ui.mix(Ui.DANGER, Ui.DANGER_HOVER, hover);
                border = Ui.DANGER_BORDER;
                text = Ui.DANGER_TEXT;
            }
            case GHOST -> {
                bg = Ui.mix(0x00000000, 0x22FFFFFF, hover);
                border = Ui.mix(0x00000000, Ui.BTN_BORDER, hover);
                text = Ui.mix(Ui.TEXT_DIM, Ui.TEXT, hover);
            }
            default -> {
                bg = Ui.mix(Ui.BTN, Ui.BTN_HOVER, hover);
                border = Ui.mix(Ui.BTN_BORDER, Ui.FIELD_HOVER, hover);
                text = Ui.TEXT;
            }
        }
        // The selected colors override every variant.
        if (selected) {
            bg = Ui.mix(Ui.SELECTED, 0xFF4A3F28, hover);
            border = Ui.ACCENT;
            text = Ui.ACCENT;
        }
        // The disabled look overrides both the variant and the selection. A selected button keeps
        // a darker accent text.
        if (!f_93623_) {
            bg = style == Style.GHOST ? 0x00000000 : 0xFF1F2430;
            border = style == Style.GHOST ? 0x00000000 : Ui.DIVIDER;
            text = selected ? Ui.ACCENT_DARK : 0xFF6C7388;
        }

        int x = m_252754_();
        int y = m_252907_();
        int w = f_93618_;
        int h = f_93619_;
        Ui.round(g, x, y, w, h, bg);
        Ui.outline(g, x, y, w, h, border);
        // top highlight for depth on filled variants
        if (style != Style.GHOST && style != Style.PRIMARY && f_93623_)
            g.m_280509_(x + 1, y + 1, x + w - 1, y + 2, 0x14FFFFFF);

        String s = m_6035_().getString(); // already localized
        int left = swatch >= 0 ? 14 : 0;
        // Narrow buttons (under 34px) lose only 2px to padding, wider ones lose 8. With a swatch,
        // 14px is reserved: a 10px square and a 4px gap.
        s = Ui.ellipsize(font, s, w - (w < 34 ? 2 : 8) - left);
        int tw = font.m_92895_(s) + left;
        // The swatch and the text are centred together as a single block.
        int tx = x + (w - tw) / 2;
        if (swatch >= 0) {
            // dark frame, then the opaque swatch color inside it
            g.m_280509_(tx, y + h / 2 - 5, tx + 10, y + h / 2 + 5, 0xFF0B0D12);
            g.m_280509_(tx + 1, y + h / 2 - 4, tx + 9, y + h / 2 + 4, 0xFF000000 | swatch);
        }
        // Centring assumes a glyph height of 8px.
        g.m_280056_(font, s, tx + left, y + (h - 8) / 2, text, false);
    }
}
