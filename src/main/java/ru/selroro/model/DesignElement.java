/*
 * Holds one editable layout element as public mutable fields: its kind, its box on a canvas, text
 * styling, ink and colour. text() and copy() build instances, and sanitize() forces every field
 * into its allowed range for a given canvas size. label() then indexes TYPE_NAMES by type, which
 * stays in bounds once sanitize() has run.
 */
package ru.selroro.model;

/**
 * Элемент оформления: текстовая надпись, эмблема, медальон, линия, рамка или плашка.
 */
public final class DesignElement {
    /**
     * Type codes are indices into TYPE_NAMES, in the same order.
     */
    public static final int TEXT = 0, IMAGE = 1, MEDALLION = 2, LINE = 3, FRAME = 4, BAND = 5;
    public static final String[] TYPE_NAMES =
            {"Текст", "Эмблема", "Медальон", "Линия", "Рамка", "Плашка"};

    /**
     * Ink codes are indices into INK_NAMES, in the same order.
     */
    public static final int INK_COLOR = 0, INK_GOLD = 1, INK_SILVER = 2, INK_BLIND = 3;
    public static final String[] INK_NAMES =
            {"Цвет", "Золото", "Серебро", "Тиснение"};

    public static final int MAX_TEXT = 60;

    public int type = TEXT;
    public int x;
    public int y;
    public int w = 120;
    public int h = 24;

    // --- text ---
    public String text = "";
    public int size = 14;     // высота в пикселях
    public boolean bold = true;
    public int align = 1;     // 0 лево, 1 центр, 2 право
    public int spacing = 10;  // интервал строк
    public int ink = INK_GOLD;

    // --- оформление ---
    public int color = 0xe2c070; // RGB
    public int alpha = 100;      // непрозрачность, %

    public DesignElement() {}

    public DesignElement(int type, int x, int y, int w, int h) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public static DesignElement text(String t, int x, int y, int w, int h, int size, int spacing) {
        DesignElement e = new DesignElement(TEXT, x, y, w, h);
        e.text = t;
        e.size = size;
        e.spacing = spacing;
        return e;
    }

    /**
     * Copies field by field; text is an immutable String, so sharing it keeps the two elements
     * independent.
     */
    public DesignElement copy() {
        DesignElement e = new DesignElement(type, x, y, w, h);
        e.text = text;
        e.size = size; e.bold = bold; e.align = align; e.spacing = spacing; e.ink = ink;
        e.color = color; e.alpha = alpha;
        return e;
    }

    /** Вписать элемент в канву размера cw x ch и обрезать значения полей. */
    public void sanitize(int cw, int ch) {
        // Type is clamped first because the minimum height depends on it: a LINE may be 1 px tall,
        // while every other type must be at least 4.
        type = Math.max(0, Math.min(TYPE_NAMES.length - 1, type));
        w = Math.max(4, Math.min(cw, w));
        h = Math.max(type == LINE ? 1 : 4, Math.min(ch, h));
        // At most half of the element may hang outside the canvas: with cw = 200 and w = 120, x is
        // held to -60..140.
        x = Math.max(-w / 2, Math.min(cw - w / 2, x));
        y = Math.max(-h / 2, Math.min(ch - h / 2, y));
        if (text == null) text = "";
        if (text.length() > MAX_TEXT) text = text.substring(0, MAX_TEXT);
        size = Math.max(5, Math.min(60, size));
        align = Math.max(0, Math.min(2, align));
        spacing = Math.max(0, Math.min(40, spacing));
        ink = Math.max(0, Math.min(INK_NAMES.length - 1, ink));
        // Keeps only the low 24 RGB bits and drops anything above them.
        color &= 0xffffff;
        alpha = Math.max(10, Math.min(100, alpha));
    }

    /** Подпись в списке слоёв (разделитель строк заменяется пробелом). */
    public String label() {
        if (type == TEXT) {
            return text.isBlank() ? "Текст" : text.replace('|', ' ');
        }
        return TYPE_NAMES[type];
    }
}
