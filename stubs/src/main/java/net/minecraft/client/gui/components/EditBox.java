// Stand-in for Minecraft (not the real game): a one-line text field (typing, cursor keys, max length, responder, hint).
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private int cursorPos;
    private int displayPos;
    private int textColor = 0xE0E0E0;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    // ---------------------------------------------------------------- value

    /** setResponder: called with the new value after each change. */
    public void m_94151_(Consumer<String> responder) { this.responder = responder; }

    /** setValue: truncated to the max length, cursor to the end, fires the responder. */
    public void m_94144_(String text) {
        if (text == null) text = "";
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
        onValueChange();
    }

    /** getValue */
    public String m_94155_() { return value; }

    /** setMaxLength: truncates the current value (firing the responder) if longer. */
    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            cursorPos = Math.min(cursorPos, value.length());
            onValueChange();
        }
    }

    /** setBordered */
    public void m_94182_(boolean bordered) { this.bordered = bordered; }

    /** setTextColor */
    public void m_94202_(int color) { this.textColor = color; }

    /** isVisible */
    public boolean m_94213_() { return f_93624_; }

    /** setHint: shown while the value is empty and the box is not focused. */
    public void m_257771_(Component hint) { this.hint = hint; }

    public Component standinHint() { return hint; }

    private void onValueChange() {
        if (responder != null) responder.accept(value);
    }

    private boolean canConsumeInput() {
        return f_93624_ && m_93696_();
    }

    /** Inserts at the cursor what fits under the max length. */
    public void insertText(String text) {
        StringBuilder clean = new StringBuilder();
        text.codePoints().filter(EditBox::allowedChar).forEach(clean::appendCodePoint);
        String ins = clean.toString();
        int room = maxLength - value.length();
        if (room <= 0 || ins.isEmpty()) return;
        if (ins.length() > room) ins = ins.substring(0, room);
        value = value.substring(0, cursorPos) + ins + value.substring(cursorPos);
        cursorPos += ins.length();
        onValueChange();
    }

    static boolean allowedChar(int c) {
        return c != '\u00A7' && c >= ' ' && c != 127;
    }

    private int prevPos(int pos) {
        if (pos <= 0) return 0;
        return value.offsetByCodePoints(pos, -1);
    }

    private int nextPos(int pos) {
        if (pos >= value.length()) return value.length();
        return value.offsetByCodePoints(pos, 1);
    }

    private void deleteChars(boolean forward) {
        if (value.isEmpty()) return;
        int a, b;
        if (forward) { a = cursorPos; b = nextPos(cursorPos); }
        else { a = prevPos(cursorPos); b = cursorPos; }
        if (a == b) return;
        value = value.substring(0, a) + value.substring(b);
        cursorPos = a;
        onValueChange();
    }

    // ---------------------------------------------------------------- input

    @Override
    public boolean m_5534_(char c, int modifiers) {
        if (!canConsumeInput()) return false;
        if (Character.isSurrogate(c) || allowedChar(c)) {
            insertText(String.valueOf(c));
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        // Modifiers are ignored: unlike the game, there is no text selection, no clipboard
        // shortcut and no word-wise move or delete.
        switch (keyCode) {
            case 259 -> { deleteChars(false); return true; }          // backspace
            case 261 -> { deleteChars(true); return true; }           // delete
            case 262 -> { cursorPos = nextPos(cursorPos); return true; } // right
            case 263 -> { cursorPos = prevPos(cursorPos); return true; } // left
            case 268 -> { cursorPos = 0; return true; }               // home
            case 269 -> { cursorPos = value.length(); return true; }  // end
            default -> { return false; }
        }
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        int rel = (int) Math.floor(mouseX) - textX();
        scrollToCursor();
        String shown = font.m_92834_(value.substring(displayPos), innerWidth());
        cursorPos = displayPos + font.m_92834_(shown, Math.max(0, rel)).length();
    }

    // ---------------------------------------------------------------- drawing

    private int innerWidth() { return bordered ? f_93618_ - 8 : f_93618_; }
    private int textX() { return bordered ? m_252754_() + 4 : m_252754_(); }
    private int textY() { return bordered ? m_252907_() + (f_93619_ - 8) / 2 : m_252907_(); }

    private void scrollToCursor() {
        if (displayPos > value.length()) displayPos = value.length();
        if (cursorPos < displayPos) displayPos = cursorPos;
        while (displayPos < cursorPos && font.m_92895_(value.substring(displayPos, cursorPos)) > innerWidth())
            displayPos = nextPos(displayPos);
    }

    /** renderWidget: frame (if bordered), visible part of the text, hint, cursor. */
    @Override
    public void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (!m_94213_()) return;
        int x = m_252754_(), y = m_252907_();
        if (bordered) {
            g.m_280509_(x - 1, y - 1, x + f_93618_ + 1, y + f_93619_ + 1, m_93696_() ? 0xFFFFFFFF : 0xFFA0A0A0);
            g.m_280509_(x, y, x + f_93618_, y + f_93619_, 0xFF000000);
        }
        scrollToCursor();
        int tx = textX(), ty = textY();
        String shown = font.m_92834_(value.substring(displayPos), innerWidth());
        g.m_280056_(font, shown, tx, ty, textColor, true);
        if (value.isEmpty() && hint != null && !m_93696_()) {
            Style st = hint.m_7383_();
            Integer rgb = st == null ? null : st.getColorRgb();
            g.m_280056_(font, hint.getString(), tx, ty, rgb == null ? 0xFFFFFFFF : rgb, true);
        }
        // The cursor is drawn as a steady bar whenever the box is focused; the game blinks it and
        // can draw it as an underscore after the last character.
        if (m_93696_()) {
            int cx = tx + font.m_92895_(value.substring(displayPos, Math.max(displayPos, cursorPos)));
            g.m_280509_(cx, ty - 1, cx + 1, ty + 9, 0xFFD0D0D0);
        }
    }
}
