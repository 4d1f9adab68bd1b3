package ru.selroro.client.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import ru.selroro.L;

/**
 * Text field drawn as a rounded box with an optional label above it. The inner
 * EditBox sits inside the outer box given to the constructor;
 * {@link #outerX()}/{@link #outerY()}/{@link #outerW()}/{@link #outerH()}
 * report that outer box.
 */
public class UiField extends EditBox {

    private final int ox, oy, ow, oh;
    private String label = "";

    public UiField(Font font, int x, int y, int w, int h, String hint) {
        // Inner EditBox: compact line inside the visual box.
        super(font, x + 6, y + (h - 8) / 2, w - 12, 9, Component.m_237113_(L.t(hint)));
        this.ox = x;
        this.oy = y;
        this.ow = w;
        this.oh = h;
        m_94182_(false);
        m_94202_(Ui.TEXT);
        // The hint color is FAINT without its alpha byte.
        m_257771_(Component.m_237113_(L.t(hint)).m_130938_(s -> s.m_178520_(0x5D6478)));
    }

    /** Small label rendered above the box. */
    public UiField label(String l) { this.label = l == null ? "" : L.t(l); return this; }

    public int outerX() { return ox; }
    public int outerY() { return oy; }
    public int outerW() { return ow; }
    public int outerH() { return oh; }

    @Override
    public void m_87963_(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // When this returns false, nothing is drawn, the label included.
        if (!m_94213_()) return;
        Font font = Minecraft.m_91087_().f_91062_;
        // Hover is tested against the outer box, so the padding around the edit line also
        // highlights.
        boolean hov = mouseX >= ox && mouseX < ox + ow && mouseY >= oy && mouseY < oy + oh;
        if (!label.isEmpty())
            g.m_280056_(font, Ui.ellipsize(font, label, ow - 2), ox + 1, oy - 10,
                m_93696_() ? Ui.ACCENT : Ui.MUTED, false);
        // box (filled + outline, focus accent)
        Ui.round(g, ox, oy, ow, oh, Ui.FIELD);
        Ui.outline(g, ox, oy, ow, oh, m_93696_() ? Ui.FOCUS : (hov ? Ui.FIELD_HOVER : Ui.FIELD_BORDER));
        if (m_93696_()) // thin focus underline
            g.m_280509_(ox + 1, oy + oh - 2, ox + ow - 1, oy + oh - 1, Ui.alpha(Ui.ACCENT, 0.5f));
        // The base class draws after the box, so the text lands on top of it.
        super.m_87963_(g, mouseX, mouseY, pt);
    }

    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        // Hits count anywhere in the outer box, not only on the inner edit line.
        return m_94213_() && mouseX >= ox && mouseX < ox + ow && mouseY >= oy && mouseY < oy + oh;
    }

    @Override
    protected boolean m_93680_(double mouseX, double mouseY) {
        return f_93623_ && m_5953_(mouseX, mouseY);
    }
}
