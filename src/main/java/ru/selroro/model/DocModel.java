/*
 * Describes an official document as plain mutable data: template index, text fields, author,
 * handwritten signatures and stamp placements. canonical() flattens all of it except the issued
 * flag into one deterministic string. Each string is written with a length prefix, so content
 * containing ';' or ':' cannot shift field boundaries. StampRef clamps its values when constructed
 * or copied, and defaultPlacement() spreads stamps over fixed spots by index.
 */
package ru.selroro.model;

import java.util.ArrayList;
import java.util.List;

/** Структурная модель документа. */
public final class DocModel {
    /**
     * Indexed through templateIndex(), so any int template value maps to an entry; TEMPLATE_NAMES
     * keeps the same order.
     */
    public static final String[] TEMPLATE_TITLES = {
            "ПОСТАНОВЛЕНИЕ", "ПРИКАЗ", "СПРАВКА", "ДОГОВОР"
    };
    // Короткие имена форм.
    public static final String[] TEMPLATE_NAMES = {
            "Постановление", "Приказ", "Справка", "Договор"
    };

    public int template;
    public String number = "";
    public String org = "";
    public String position = "";
    public String subject = "";
    public String body = "";
    public boolean issued;
    public String sec = "";
    public String docId = "";
    public String date = "";
    public String author = "";
    public String authorUuid = "";
    public final List<Sig> sigs = new ArrayList<>();
    public final List<StampRef> stamps = new ArrayList<>();

    public static final class Sig {
        public String name = "";
        public String uuid = "";
        public String position = "";
        /**
         * Serialized as comma-terminated integers, so {3, 7} becomes "3,7," before the length
         * prefix is added.
         */
        public int[] strokes = new int[0];
    }

    public static final class StampRef {
        public String id = "";
        public int page;
        public int x = 500;
        public int y = 900;
        public int rot;
        /** Масштаб штампа, %, 60–160. */
        public int scale = 100;

        /**
         * Дополнительные параметры визового штампа:
         *   dir — направление (0–2, 0 — обычный штамп);
         *   cat — индекс CATEGORIES (визовая категория);
         *   date/until — даты;
         *   num — номер штампа.
         * В {@link #canonical} попадают, только если хоть один задан.
         */
        public int dir;
        public int cat;
        public String date = "";
        public String until = "";
        public String num = "";

        /** Категории визы. */
        public static final String[] CATEGORIES =
                {"Туристическая", "Деловая", "Рабочая", "Транзитная", "Учебная"};
        /**
         * Same order and length as CATEGORIES, so cat indexes either array.
         */
        public static final String[] CATEGORIES_SHORT =
                {"ТУРИСТ", "ДЕЛОВАЯ", "РАБОЧАЯ", "ТРАНЗИТ", "УЧЁБА"};
        /** Короткие подписи категорий для интерфейса. */
        public static final String[] CATEGORIES_UI =
                {"Турист", "Деловая", "Рабочая", "Транзит", "Учёба"};
        /** Пресеты срока визы, дней. */
        public static final int[] VISA_DAYS = {7, 30, 90, 180, 365};

        /** Задан ли хоть один из параметров dir/cat/date/until/num. */
        public boolean hasExtra() {
            // dir and cat default to 0 and the strings default to "", so a freshly built StampRef
            // reports no extras.
            return dir != 0 || cat != 0 || !date.isEmpty()
                    || !until.isEmpty() || !num.isEmpty();
        }

        /** Установить дополнительные параметры (с ограничением значений). */
        public StampRef extra(int dir, int cat, String date,
                String until, String num) {
            // Out-of-range numbers are pulled to the nearest bound and null strings become "",
            // keeping these fields non-null for hasExtra() and canonical().
            this.dir = clamp(dir, 0, 2);
            this.cat = clamp(cat, 0, CATEGORIES.length - 1);
            this.date = date == null ? "" : date;
            this.until = until == null ? "" : until;
            this.num = num == null ? "" : num;
            return this;
        }

        public StampRef() {}

        /**
         * Clamps page to 0..16, x and y to 0..1000, rotation to -180..180 and scale to 60..160;
         * the no-arg constructor skips all of this.
         */
        public StampRef(String id, int page, int x, int y, int rot, int scale) {
            this.id = id;
            this.page = Math.max(0, Math.min(16, page));
            this.x = clamp(x, 0, 1000);
            this.y = clamp(y, 0, 1000);
            this.rot = clamp(rot, -180, 180);
            this.scale = clamp(scale, 60, 160);
        }

        public StampRef copy() {
            // Rebuilding through the constructor and extra() re-clamps every value, so the copy
            // differs from a source whose fields were set out of range directly.
            return new StampRef(id, page, x, y, rot, scale)
                    .extra(dir, cat, date, until, num);
        }

        /** id@page,x,y,rot,scale; при наличии дополнительных параметров — после '|'. */
        public String canonical() {
            // Example: id "a" on page 0 at 500,900 with rotation 0 and scale 100 gives
            // "a@0,500,900,0,100".
            String base = id + "@" + page + "," + x + "," + y + "," + rot + "," + scale;
            if (!hasExtra()) return base;
            return base + "|" + dir + "," + cat + "," + date + "," + until + "," + num;
        }
        static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }
    }

    /** Позиции штампов по умолчанию. */
    public static final int[][] DEFAULT_SPOTS = {
            {350, 880}, {770, 880},   // первый ряд
            {560, 915},               // центр
            {250, 820}, {860, 820},   // второй ряд
            {560, 840},               // расширенный центр
    };

    /**
     * Штатное размещение штампа: позиция по индексу, наклон от -15 до 15.
     */
    public static StampRef defaultPlacement(String id, int index) {
        // floorMod wraps the index over the six spots, so index 7 reuses spot 1 at 770,880.
        int[] p = DEFAULT_SPOTS[Math.floorMod(index, DEFAULT_SPOTS.length)];
        // For a non-negative index the tilt is (index*37)%31 minus 15, which stays within -15..15;
        // index 2 gives 74%31 = 12, so the tilt is -3.
        return new StampRef(id, 0, p[0], p[1], (index * 37) % 31 - 15, 100);
    }

    /**
     * floorMod keeps negative values in range: -1 maps to 3, the last template.
     */
    public static int templateIndex(int t) { return Math.floorMod(t, TEMPLATE_TITLES.length); }
    public String title() { return TEMPLATE_TITLES[templateIndex(template)]; }
    public String templateName() { return TEMPLATE_NAMES[templateIndex(template)]; }

    public boolean hasAuthorizedSignature(String uuid) {
        // Scans the signatures in order and returns true for the first one whose uuid equals the
        // argument.
        for (Sig s : sigs) if (s.uuid.equals(uuid)) return true;
        return false;
    }

    public String canonical() {
        // The "RD1;" header comes first and the fields follow in a fixed order, so reordering
        // these calls changes the output.
        StringBuilder sb = new StringBuilder("RD1;");
        f(sb, docId);
        f(sb, Integer.toString(templateIndex(template)));
        f(sb, number); f(sb, org); f(sb, position); f(sb, subject); f(sb, body);
        f(sb, date); f(sb, author); f(sb, authorUuid);
        // The count written before each list shows where the signatures end and the stamps begin.
        sb.append("S").append(sigs.size()).append(';');
        for (Sig s : sigs) {
            f(sb, s.name); f(sb, s.uuid); f(sb, s.position);
            StringBuilder st = new StringBuilder();
            for (int v : s.strokes) st.append(v).append(',');
            f(sb, st.toString());
        }
        sb.append("T").append(stamps.size()).append(';');
        for (StampRef r : stamps) f(sb, r.canonical());
        // Because this entry comes last, adding or dropping it leaves everything before it
        // unchanged.
        if (!sec.isEmpty()) f(sb, "SEC:" + sec);
        return sb.toString();
    }

    private static void f(StringBuilder sb, String s) {
        // Writes the length, ':', the text and ';', so "ab;c" becomes "4:ab;c;" and null is
        // written as "0:;".
        if (s == null) s = "";
        sb.append(s.length()).append(':').append(s).append(';');
    }
}
