package ru.selroro.model;

/**
 * Стиль пера подписи. Кодируется первым элементом массива штрихов:
 * -(2 + (brush | color<<4 | size<<8)).
 */
public final class SigStyle {

    public static final int PEN = 0, FOUNTAIN = 1, NIB = 2, MARKER = 3, PENCIL = 4;
    public static final String[] BRUSHES = {
        "Ручка", "Перо (нажим)", "Каллиграфия", "Маркер", "Карандаш"};
    /** Короткие названия для кнопок (в палитре мало места). */
    public static final String[] BRUSHES_SHORT = {
        "Ручка", "Нажим", "Каллигр.", "Маркер", "Карандаш"};

    /** Синий, чёрный, фиолетовый, зелёный. */
    public static final String[] COLOR_NAMES = {"Синие", "Чёрные", "Фиолетовые", "Зелёные"};
    public static final int[] COLORS = {0x16248A, 0x19191E, 0x58288C, 0x145A3C};

    public static final int MIN_SIZE = 1, MAX_SIZE = 5, DEFAULT_SIZE = 2;

    public int brush = PEN; // 0..4
    public int color = 0;   // 0..3
    public int size = DEFAULT_SIZE;

    public SigStyle() {
    }

    public SigStyle(int brush, int color, int size) {
        this.brush = Math.max(0, Math.min(BRUSHES.length - 1, brush));
        this.color = Math.max(0, Math.min(COLORS.length - 1, color));
        this.size = Math.max(MIN_SIZE, Math.min(MAX_SIZE, size));
    }

    /** Упакованный код стиля: brush | color<<4 | size<<8. */
    public int code() {
        // Brush takes bits 0-3, color bits 4-7, and size starts at bit 8. NIB with color 1 and
        // size 3 gives 2 | 16 | 768 = 786.
        return brush | (color << 4) | (size << 8);
    }

    /** Первый элемент массива штрихов, кодирующий этот стиль; всегда <= -2. */
    public int header() {
        // The offset of 2 keeps every header at -2 or below, so code 786 becomes -788.
        return -(2 + code());
    }

    public static boolean isHeader(int v) {
        // -4097 is the header for code 0xFFF, the largest value with all three fields using 4
        // bits.
        return v <= -2 && v >= -4097;
    }

    /** Стиль, закодированный в массиве штрихов (или стандартный). */
    public static SigStyle of(int[] strokes) {
        if (strokes == null || strokes.length == 0 || !isHeader(strokes[0])) return new SigStyle();
        int c = -strokes[0] - 2;
        // Decoded values pass through the clamping constructor, so a brush nibble of 15 becomes 4.
        // Decoding -788 gives back brush 2, color 1, size 3.
        return new SigStyle(c & 0xF, (c >> 4) & 0xF, (c >> 8) & 0xF);
    }

    public static boolean hasHeader(int[] strokes) {
        return strokes != null && strokes.length > 0 && isHeader(strokes[0]);
    }
}
