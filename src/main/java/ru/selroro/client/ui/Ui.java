package ru.selroro.client.ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import ru.selroro.L;

/**
 * Shared visual language for all SelroRo screens: a deep, soft backdrop,
 * rounded cards with a header strip, rounded outlines, status pills and
 * text helpers. Colors are ARGB ints; labels, sections, pills and
 * ellipsized text get {@link L#t} applied by their helpers.
 */
public final class Ui {

    // ===== palette =====
    public static final int BG_TOP      = 0xF0151924;
    public static final int BG_BOTTOM   = 0xF5090B11;
    public static final int CARD        = 0xF01B202C;
    public static final int CARD_HEAD   = 0xFF212736;
    public static final int CARD_BORDER = 0xFF2E3546;
    public static final int CARD_INNER  = 0xFF151923;
    public static final int DIVIDER     = 0xFF2A3040;

    public static final int TEXT        = 0xFFEDEFF5;
    public static final int TEXT_DIM    = 0xFFB8BECC;
    public static final int MUTED       = 0xFF8A91A5;
    public static final int FAINT       = 0xFF5D6478;

    public static final int ACCENT       = 0xFFD7B169;
    public static final int ACCENT_HOVER = 0xFFE6C482;
    public static final int ACCENT_DARK  = 0xFF8E6E35;
    public static final int ACCENT_TEXT  = 0xFF20180A;
    public static final int FOCUS        = 0xFFD7B169;

    public static final int OK    = 0xFF5DD27F;
    public static final int WARN  = 0xFFF2C14E;
    public static final int ERR   = 0xFFEF6363;
    public static final int INFO  = 0xFF6EA8FF;

    public static final int BTN        = 0xFF293043;
    public static final int BTN_HOVER  = 0xFF343D55;
    public static final int BTN_BORDER = 0xFF3A4359;
    public static final int DANGER       = 0xFF47222A;
    public static final int DANGER_HOVER = 0xFF5C2A33;
    public static final int DANGER_BORDER = 0xFF7A3440;
    public static final int DANGER_TEXT  = 0xFFFFB8B8;
    public static final int SELECTED    = 0xFF3B3322;

    public static final int FIELD        = 0xFF10141C;
    public static final int FIELD_BORDER = 0xFF333B4E;
    public static final int FIELD_HOVER  = 0xFF4A536B;

    public static final int PAPER = 0xFFEDE8DC;

    private Ui() {}

    // ===== color helpers =====

    /** Linear blend between two ARGB colors, t in [0..1]. */
    public static int mix(int a, int b, float t) {
        // Out-of-range t is clamped, so t = 1.5 gives exactly b. Each channel, alpha included, is
        // blended on its own and truncated: mix(0xFF000000, 0xFFFFFFFF, 0.5f) gives 0xFF7F7F7F.
        t = Math.max(0f, Math.min(1f, t));
        // Alpha uses an unsigned shift because colors with alpha at or above 0x80 are negative
        // ints, and a signed shift would carry the sign into the result.
        int aa = (a >>> 24), ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int ba = (b >>> 24), br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        return ((int) (aa + (ba - aa) * t) << 24)
            | ((int) (ar + (br - ar) * t) << 16)
            | ((int) (ag + (bg - ag) * t) << 8)
            | (int) (ab + (bb - ab) * t);
    }

    public static int alpha(int col, float a) {
        // Scales the color's existing alpha and does not replace it. At 0.16 an opaque color gets
        // 255 * 0.16 = 40.8, truncated to 0x28. The RGB bits are kept unchanged.
        int aa = (int) ((col >>> 24) * Math.max(0f, Math.min(1f, a)));
        return (aa << 24) | (col & 0x00FFFFFF);
    }

    // ===== primitives =====

    /** Rounded filled rect: a plain rect shaved by 1px on the four corners. */
    public static void round(GuiGraphics g, int x, int y, int w, int h, int color) {
        // At 2px or less, shaving the corners would leave little or nothing, so a plain rect is
        // drawn instead.
        if (w <= 2 || h <= 2) {
            g.m_280509_(x, y, x + w, y + h, color);
            return;
        }
        // The centre column spans the full height. The two 1px side columns skip the top and
        // bottom rows, which leaves the four corner pixels empty.
        g.m_280509_(x + 1, y, x + w - 1, y + h, color);
        g.m_280509_(x, y + 1, x + 1, y + h - 1, color);
        g.m_280509_(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    /** 1px outline of the same shape. */
    public static void outline(GuiGraphics g, int x, int y, int w, int h, int color) {
        // The corner pixels are left out here too, so the outline traces the same shape that round
        // fills.
        g.m_280509_(x + 1, y, x + w - 1, y + 1, color);
        g.m_280509_(x + 1, y + h - 1, x + w - 1, y + h, color);
        g.m_280509_(x, y + 1, x + 1, y + h - 1, color);
        g.m_280509_(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    /** Soft drop shadow: nested translucent bands around the rect. */
    public static void shadow(GuiGraphics g, int x, int y, int w, int h, int size) {
        // Bands are drawn from the outermost inwards and overlap, so the darkness builds up toward
        // the rect. Each band is shifted 2px down. With size 4, band alpha runs from 7 at the
        // outer band to 30 at the inner one.
        for (int i = size; i >= 1; i--) {
            int a = (int) (70 * (1.0 - (double) i / (size + 1)) / size * 2.2);
            int col = (Math.min(255, a) << 24);
            round(g, x - i, y - i + 2, w + 2 * i, h + 2 * i, col);
        }
    }

    // ===== composites =====

    /** Full-screen backdrop with faint top and bottom vignettes. */
    public static void background(GuiGraphics g, int screenW, int screenH) {
        g.m_280024_(0, 0, screenW, screenH, BG_TOP, BG_BOTTOM);
        g.m_280024_(0, 0, screenW, 24, 0x30000000, 0x00000000);
        g.m_280024_(0, screenH - 24, screenW, screenH, 0x00000000, 0x40000000);
    }

    /** Plain rounded surface card with shadow + border. */
    public static void card(GuiGraphics g, int x, int y, int w, int h) {
        shadow(g, x, y, w, h, 4);
        round(g, x, y, w, h, CARD);
        outline(g, x, y, w, h, CARD_BORDER);
    }

    /** Card with a shaded header strip, accent bar and title. Returns contentTop. */
    public static int card(GuiGraphics g, Font font, int x, int y, int w, int h, String title) {
        // The header strip fills rows 1 to 18 and the rule sits on row 19. Content starts at y +
        // 26, which leaves a 6px gap below the rule.
        card(g, x, y, w, h);
        // header strip (rounded top via shaved corners)
        g.m_280509_(x + 1, y + 1, x + w - 1, y + 19, CARD_HEAD);
        g.m_280509_(x + 1, y + 19, x + w - 1, y + 20, CARD_BORDER);
        // accent bar
        g.m_280509_(x + 8, y + 7, x + 10, y + 13, ACCENT);
        // The title starts at x + 15, so w - 24 keeps a 9px margin before the right edge.
        g.m_280056_(font, ellipsize(font, title, w - 24), x + 15, y + 6, TEXT, false);
        return y + 26;
    }

    /** Section heading with a short trailing rule that follows the text width. */
    public static void section(GuiGraphics g, Font font, String text, int x, int y, int w) {
        text = L.t(text);
        g.m_280056_(font, text, x, y, MUTED, false);
        int tx = x + font.m_92895_(text) + 6;
        // The rule starts 6px after the text and is skipped when the text already fills w.
        if (tx < x + w) g.m_280509_(tx, y + 4, x + w, y + 5, DIVIDER);
    }

    /** Muted auxiliary label. */
    public static void label(GuiGraphics g, Font font, String text, int x, int y) {
        g.m_280056_(font, L.t(text), x, y, MUTED, false);
    }

    /** Rounded status pill with colored dot; returns its width. */
    public static int pill(GuiGraphics g, Font font, String text, int x, int y, int color) {
        text = L.t(text);
        // The 16px of padding covers the dot (x + 5 to x + 9), the text start at x + 12 and a 4px
        // right margin.
        int w = font.m_92895_(text) + 16;
        // OR-ing in 0x10 raises the low alpha. An opaque color gives 0x28 | 0x10 = 0x38.
        round(g, x, y, w, 14, alpha(color, 0.16f) | 0x10000000);
        outline(g, x, y, w, 14, alpha(color, 0.55f));
        g.m_280509_(x + 5, y + 5, x + 9, y + 9, color);
        g.m_280056_(font, text, x + 12, y + 3, color, false);
        return w;
    }

    /** Width-limited string with ellipsis. */
    public static String ellipsize(Font font, String s, int w) {
        // A null input yields an empty string rather than an exception.
        if (s == null) return "";
        s = L.t(s);
        if (font.m_92895_(s) <= w) return s;
        String dots = "…";
        int dw = font.m_92895_(dots);
        // Math.max keeps the cut width at zero or above. When w is narrower than the dots, the
        // result is only the dots and is wider than w.
        return font.m_92834_(s, Math.max(0, w - dw)) + dots;
    }

    /** Word-wrap into lines fitting maxWidth (pixel width). */
    public static List<String> wrap(Font font, String text, int maxWidth) {
        List<String> out = new ArrayList<>();
        text = L.t(text);
        for (FormattedCharSequence line : font.m_92923_(Component.m_237113_(text), maxWidth)) {
            StringBuilder sb = new StringBuilder();
            // The visitor keeps only code points, so style is dropped and each line comes back as
            // plain text. appendCodePoint keeps surrogate pairs whole.
            line.m_13731_((i, style, cp) -> { sb.appendCodePoint(cp); return true; });
            out.add(sb.toString());
        }
        return out;
    }

    /** Drop shadow plus a dark border ring around a document page. */
    public static void paperFrame(GuiGraphics g, int x, int y, int w, int h) {
        shadow(g, x, y, w, h, 6);
        // dark border ring around the page
        g.m_280509_(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF0D0F14);
    }
}
