// Stand-in for Minecraft (not the real game): a clickable widget pressed by a left click or Enter/Space while focused.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {

    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    /** onPress */
    public abstract void onPress();

    @Override
    public void onClick(double mouseX, double mouseY) {
        onPress();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!f_93623_ || !f_93624_) return false;
        // Enter, Space and keypad Enter press the button as in the game, but unlike the game no
        // click sound is played.
        if (keyCode == 257 || keyCode == 32 || keyCode == 335) {
            onPress();
            return true;
        }
        return false;
    }

    /** renderWidget: a plain grey box with the centred message. */
    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.m_91087_().f_91062_;
        int x = m_252754_(), y = m_252907_(), w = f_93618_, h = f_93619_;
        int border = !f_93623_ ? 0xFF2A2A2A : (m_198029_() ? 0xFFFFFFFF : 0xFF000000);
        int fill = !f_93623_ ? 0xFF3A3A3A : (m_198029_() ? 0xFF7A7A9A : 0xFF6A6A6A);
        g.m_280509_(x, y, x + w, y + h, border);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, fill);
        String s = m_6035_() == null ? "" : m_6035_().getString();
        g.m_280137_(font, s, x + w / 2, y + (h - 8) / 2, f_93623_ ? 0xFFFFFFFF : 0xFFA0A0A0);
    }
}
