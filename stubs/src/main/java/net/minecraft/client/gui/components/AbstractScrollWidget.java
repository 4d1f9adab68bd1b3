// Stand-in for Minecraft (not the real game): a bordered widget whose contents scroll vertically with the wheel.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractScrollWidget extends AbstractWidget {
    private double scrollAmount;

    public AbstractScrollWidget(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    /** Height of the contents in GUI px. */
    protected abstract int getInnerHeight();

    /** GUI px per wheel notch. */
    protected abstract double scrollRate();

    /** Draws the contents (already clipped to the box and shifted by the scroll amount). */
    protected abstract void renderContents(GuiGraphics g, int mouseX, int mouseY, float partialTick);

    /** Drawn after the box, unclipped (e.g. a character counter). */
    protected void renderDecorations(GuiGraphics g) {}

    protected int innerPadding() { return 4; }
    protected int totalInnerPadding() { return innerPadding() * 2; }

    protected double scrollAmount() { return scrollAmount; }

    protected int getMaxScrollAmount() {
        return Math.max(0, getInnerHeight() - (f_93619_ - totalInnerPadding()));
    }

    protected void setScrollAmount(double amount) {
        scrollAmount = Math.max(0, Math.min(getMaxScrollAmount(), amount));
    }

    protected boolean scrollbarVisible() { return getInnerHeight() > f_93619_ - totalInnerPadding(); }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (!f_93624_) return false;
        setScrollAmount(scrollAmount - delta * scrollRate());
        return true;
    }

    /** renderWidget: border, clipped scrolled contents, scroll bar, decorations. */
    @Override
    public void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (!f_93624_) return;
        int x = m_252754_(), y = m_252907_(), w = f_93618_, h = f_93619_;
        m_289749_(g, x, y, w, h);
        g.m_280588_(x + 1, y + 1, x + w - 1, y + h - 1);
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(0.0, -scrollAmount, 0.0);
        renderContents(g, mouseX, mouseY, partialTick);
        g.m_280168_().m_85849_();
        g.m_280618_();
        if (scrollbarVisible()) {
            int inner = getInnerHeight() + totalInnerPadding();
            int barH = Math.max(8, Math.min(h - 2, h * h / Math.max(1, inner)));
            int max = getMaxScrollAmount();
            int barY = y + 1 + (max == 0 ? 0 : (int) ((h - 2 - barH) * scrollAmount / max));
            g.m_280509_(x + w - 4, barY, x + w - 1, barY + barH, 0xFF808080);
        }
        renderDecorations(g);
    }

    /** renderBorder: the frame and background of the box. */
    protected void m_289749_(GuiGraphics g, int x, int y, int width, int height) {
        g.m_280509_(x, y, x + width, y + height, m_93696_() ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
    }
}
