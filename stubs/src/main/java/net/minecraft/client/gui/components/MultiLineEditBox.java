// Stand-in for Minecraft (not the real game): a scrolling multi-line text editor (typing, Enter, cursor keys, character limit).
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

public class MultiLineEditBox extends AbstractScrollWidget {
    private static final int LINE_HEIGHT = 9;
    private static final int TEXT_COLOR = 0xFFE0E0E0;

    private final Font font;
    private final Component placeholder;
    private String value = "";
    private int cursor;
    private int characterLimit = Integer.MAX_VALUE;
    private Consumer<String> valueListener = s -> {};

    public MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        this.placeholder = placeholder;
    }

    // ---------------------------------------------------------------- value

    /** setCharacterLimit */
    public void m_239313_(int limit) {
        if (limit < 0) throw new IllegalArgumentException("Character limit cannot be negative");
        this.characterLimit = limit;
    }

    /** setValue: cut to the character limit, cursor to the end, fires the value listener. */
    public void m_240159_(String text) {
        if (text == null) text = "";
        value = text.length() > characterLimit ? text.substring(0, characterLimit) : text;
        cursor = value.length();
        onValueChange();
    }

    /** setValueListener */
    public void m_239273_(Consumer<String> listener) { this.valueListener = listener == null ? s -> {} : listener; }

    /** getValue */
    public String m_239249_() { return value; }

    private void onValueChange() {
        scrollToCursor();
        valueListener.accept(value);
    }

    public void insertText(String text) {
        StringBuilder clean = new StringBuilder();
        text.codePoints().filter(c -> c == '\n' || EditBox.allowedChar(c)).forEach(clean::appendCodePoint);
        String ins = clean.toString();
        int room = characterLimit - value.length();
        if (room <= 0 || ins.isEmpty()) return;
        if (ins.length() > room) ins = ins.substring(0, room);
        value = value.substring(0, cursor) + ins + value.substring(cursor);
        cursor += ins.length();
        onValueChange();
    }

    private int prevPos(int pos) { return pos <= 0 ? 0 : value.offsetByCodePoints(pos, -1); }
    private int nextPos(int pos) { return pos >= value.length() ? value.length() : value.offsetByCodePoints(pos, 1); }

    private void delete(boolean forward) {
        int a = forward ? cursor : prevPos(cursor);
        int b = forward ? nextPos(cursor) : cursor;
        if (a == b) return;
        value = value.substring(0, a) + value.substring(b);
        cursor = a;
        onValueChange();
    }

    // ---------------------------------------------------------------- layout

    private int wrapWidth() { return Math.max(1, f_93618_ - totalInnerPadding()); }

    private List<int[]> lines() {
        List<int[]> l = font.standinLineRanges(value, wrapWidth());
        if (l.isEmpty()) l.add(new int[] {0, 0});
        return l;
    }

    private int lineOf(List<int[]> lines, int pos) {
        int at = 0;
        for (int i = 0; i < lines.size(); i++) if (lines.get(i)[0] <= pos) at = i;
        return at;
    }

    private int posAt(List<int[]> lines, int line, int px) {
        int[] r = lines.get(Math.max(0, Math.min(lines.size() - 1, line)));
        String s = value.substring(r[0], r[1]);
        return r[0] + font.m_92834_(s, Math.max(0, px)).length();
    }

    private void scrollToCursor() {
        List<int[]> lines = lines();
        int top = lineOf(lines, cursor) * LINE_HEIGHT;
        int visible = f_93619_ - totalInnerPadding();
        if (top < scrollAmount()) setScrollAmount(top);
        else if (top + LINE_HEIGHT > scrollAmount() + visible) setScrollAmount(top + LINE_HEIGHT - visible);
    }

    @Override
    protected int getInnerHeight() {
        return lines().size() * LINE_HEIGHT;
    }

    @Override
    protected double scrollRate() { return LINE_HEIGHT / 2.0; }

    // ---------------------------------------------------------------- input

    private boolean canConsumeInput() { return f_93624_ && m_93696_(); }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        if (!canConsumeInput()) return false;
        if (Character.isSurrogate(c) || EditBox.allowedChar(c)) {
            insertText(String.valueOf(c));
            return true;
        }
        return false;
    }

    /**
     * Minecraft's editor also handles Shift selection, clipboard shortcuts (Ctrl+A, C, V, X) and
     * Ctrl word jumps and word deletes. This stub has no selection. Here the keys only move the
     * cursor or delete one code point, and Ctrl matters only for Home and End.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        boolean ctrl = (modifiers & 2) != 0;
        List<int[]> lines = lines();
        int line = lineOf(lines, cursor);
        switch (keyCode) {
            case 257, 335 -> insertText("\n");                    // enter
            case 259 -> delete(false);                            // backspace
            case 261 -> delete(true);                             // delete
            case 262 -> cursor = nextPos(cursor);                 // right
            case 263 -> cursor = prevPos(cursor);                 // left
            case 264, 265 -> {                                    // down, up
                int target = line + (keyCode == 264 ? 1 : -1);
                if (target < 0) cursor = 0;
                else if (target >= lines.size()) cursor = value.length();
                else cursor = posAt(lines, target, font.m_92895_(value.substring(lines.get(line)[0], cursor)));
            }
            case 268 -> cursor = ctrl ? 0 : lines.get(line)[0];                 // home
            case 269 -> cursor = ctrl ? value.length() : lines.get(line)[1];    // end
            default -> { return false; }
        }
        scrollToCursor();
        return true;
    }

    /**
     * This only places the cursor. Minecraft's version also starts or extends a text selection
     * with Shift-click, and this stub has no selection.
     */
    @Override
    public void onClick(double mouseX, double mouseY) {
        List<int[]> lines = lines();
        int line = (int) Math.floor((mouseY - m_252907_() - innerPadding() + scrollAmount()) / LINE_HEIGHT);
        if (line < 0) line = 0;
        if (line >= lines.size()) { cursor = value.length(); return; }
        cursor = posAt(lines, line, (int) Math.floor(mouseX) - m_252754_() - innerPadding());
    }

    // ---------------------------------------------------------------- drawing

    @Override
    protected void renderContents(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = m_252754_() + innerPadding(), y = m_252907_() + innerPadding();
        if (value.isEmpty() && !m_93696_()) {
            if (placeholder != null) {
                Style st = placeholder.m_7383_();
                Integer rgb = st == null ? null : st.getColorRgb();
                int color = rgb == null ? 0xCCE0E0E0 : rgb;
                int yy = y;
                String p = placeholder.getString();
                for (int[] r : font.standinLineRanges(p, wrapWidth())) {
                    g.m_280056_(font, p.substring(r[0], r[1]), x, yy, color, false);
                    yy += LINE_HEIGHT;
                }
            }
            return;
        }
        List<int[]> lines = lines();
        for (int i = 0; i < lines.size(); i++) {
            int[] r = lines.get(i);
            g.m_280056_(font, value.substring(r[0], r[1]), x, y + i * LINE_HEIGHT, TEXT_COLOR, true);
        }
        if (m_93696_()) {
            int line = lineOf(lines, cursor);
            int[] r = lines.get(line);
            int cx = x + font.m_92895_(value.substring(r[0], Math.max(r[0], Math.min(cursor, r[1]))));
            int cy = y + line * LINE_HEIGHT;
            g.m_280509_(cx, cy - 1, cx + 1, cy + LINE_HEIGHT, 0xFFD0D0D0);
        }
    }

    @Override
    protected void renderDecorations(GuiGraphics g) {
        if (characterLimit == Integer.MAX_VALUE) return;
        String s = value.length() + "/" + characterLimit;
        g.m_280056_(font, s, m_252754_() + f_93618_ - font.m_92895_(s), m_252907_() + f_93619_ + 4, 0xFFA0A0A0, false);
    }
}
