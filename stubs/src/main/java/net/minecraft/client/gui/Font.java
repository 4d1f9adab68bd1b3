// Stand-in for Minecraft (not the real game): a fixed-width font (6 GUI px per code point, 8 px glyphs) that measures, cuts and wraps text.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /** Advance of every code point, in GUI px. */
    public static final int ADVANCE = 6;
    /** lineHeight */
    public final int f_92710_ = 9;

    public Font() {}

    /** Advance of one code point ('\n' has none). */
    public int advance(int codePoint) {
        return codePoint == '\n' ? 0 : ADVANCE;
    }

    /** width: sum of the advances over code points, '§x' formatting pairs skipped. */
    public int m_92895_(String text) {
        if (text == null) return 0;
        int w = 0;
        for (int a : widths(text).w) w += a;
        return w;
    }

    /** plainSubstrByWidth: the longest prefix whose width fits in maxWidth. */
    public String m_92834_(String text, int maxWidth) {
        if (text == null) return "";
        Widths ws = widths(text);
        int left = maxWidth;
        int n = 0;
        for (int i = 0; i < ws.w.length; i++) {
            left -= ws.w[i];
            if (left < 0) break;
            n = i + 1;
        }
        return n == ws.w.length ? text : text.substring(0, ws.at[n]);
    }

    /** split: word-wrap into visual lines no wider than maxWidth (see Font rules in standin-api-client.md §7). */
    public List<FormattedCharSequence> m_92923_(FormattedText text, int maxWidth) {
        StringBuilder sb = new StringBuilder();
        List<Style> styles = new ArrayList<>();
        flatten(text, sb, styles);
        String s = sb.toString();
        List<FormattedCharSequence> out = new ArrayList<>();
        for (int[] r : standinLineRanges(s, maxWidth)) {
            final int begin = r[0], end = r[1];
            out.add(sink -> {
                int i = begin;
                while (i < end) {
                    int cp = s.codePointAt(i);
                    if (!sink.m_6411_(i - begin, styles.get(i), cp)) return false;
                    i += Character.charCount(cp);
                }
                return true;
            });
        }
        return out;
    }

    private static void flatten(FormattedText text, StringBuilder sb, List<Style> styles) {
        if (text instanceof Component c) {
            String own = c.plainContents();
            Style st = c.m_7383_();
            if (st == null) st = Style.f_131099_;
            sb.append(own);
            for (int i = 0; i < own.length(); i++) styles.add(st);
            for (Component sib : c.m_7360_()) flatten(sib, sb, styles);
        } else if (text != null) {
            String own = text.getString();
            sb.append(own);
            for (int i = 0; i < own.length(); i++) styles.add(Style.f_131099_);
        }
    }

    /**
     * Line ranges [begin, end) in char indices for wrapping {@code s} at {@code maxWidth}: '\n' breaks; the line breaks
     * at the last space (dropped) when a glyph overflows, or before the overflowing glyph if there was no space; the
     * first glyph of a line always fits. Empty text gives no lines; text ending in '\n' gives a trailing empty line.
     */
    public List<int[]> standinLineRanges(String s, int maxWidth) {
        maxWidth = Math.max(1, maxWidth);
        Widths ws = widths(s);
        int n = ws.w.length;
        List<int[]> lines = new ArrayList<>();
        if (n == 0) return lines;
        int start = 0, width = 0, lastSpace = -1;
        boolean glyph = false;
        for (int i = 0; i < n; i++) {
            int cp = ws.cp[i];
            if (cp == '\n') {
                lines.add(new int[] {ws.at[start], ws.at[i]});
                start = i + 1;
                width = 0;
                lastSpace = -1;
                glyph = false;
                continue;
            }
            if (cp == ' ') lastSpace = i;
            width += ws.w[i];
            if (width > maxWidth && glyph) {
                if (lastSpace >= start) {
                    lines.add(new int[] {ws.at[start], ws.at[lastSpace]});
                    start = lastSpace + 1;
                } else {
                    lines.add(new int[] {ws.at[start], ws.at[i]});
                    start = i;
                }
                lastSpace = -1;
                width = 0;
                glyph = false;
                for (int j = start; j <= i; j++) {
                    width += ws.w[j];
                    if (ws.w[j] > 0) glyph = true;
                }
                continue;
            }
            if (ws.w[i] > 0) glyph = true;
        }
        if (start < n || ws.cp[n - 1] == '\n') lines.add(new int[] {ws.at[start], s.length()});
        return lines;
    }

    /** Code points of s with their char index and advance ('§' and the code after it have none). at[n] = length. */
    private Widths widths(String s) {
        int n = s.codePointCount(0, s.length());
        Widths ws = new Widths(n);
        int i = 0, k = 0;
        boolean format = false;
        while (i < s.length()) {
            int cp = s.codePointAt(i);
            ws.cp[k] = cp;
            ws.at[k] = i;
            if (format) {
                ws.w[k] = 0;
                format = false;
            } else if (cp == '\u00A7' && i + 1 < s.length()) {
                ws.w[k] = 0;
                format = true;
            } else {
                ws.w[k] = advance(cp);
            }
            i += Character.charCount(cp);
            k++;
        }
        ws.at[n] = s.length();
        return ws;
    }

    private static final class Widths {
        final int[] cp, w, at;
        Widths(int n) { cp = new int[n]; w = new int[n]; at = new int[n + 1]; }
    }

    /** Text colours with (almost) no alpha are drawn opaque, as the game does. */
    public static int adjustColor(int argb) {
        return (argb & 0xFC000000) == 0 ? argb | 0xFF000000 : argb;
    }
}
