/*
 * Multiline editor that keeps its parent's editing and only repaints the box, using the shared
 * rounded field fill and an outline that turns accent-colored while focused.
 */
package ru.selroro.client.ui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.network.chat.Component;

/** Multiline editor with the SelroRo surface (rounded box, accent focus). */
public class UiTextArea extends MultiLineEditBox {

    public UiTextArea(Font font, int x, int y, int w, int h, String placeholder) {
        // The placeholder serves twice: tinted gray as the empty-box hint, and plain as the
        // widget's message.
        super(font, x, y, w, h,
            Component.m_237113_(placeholder).m_130938_(s -> s.m_178520_(0x5D6478)),
            Component.m_237113_(placeholder));
    }

    @Override
    protected void m_289749_(GuiGraphics g, int x, int y, int w, int h) {
        Ui.round(g, x, y, w, h, Ui.FIELD);
        Ui.outline(g, x, y, w, h, m_93696_() ? Ui.FOCUS : Ui.FIELD_BORDER);
    }
}
