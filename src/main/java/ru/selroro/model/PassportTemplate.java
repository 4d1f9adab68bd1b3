/*
 * Holds an editable passport design as public mutable fields: the page size, the form fields, the
 * cover and the visa-page settings. sample() and preset() give starting templates, copy() makes an
 * independent copy including the field and element lists, and sanitize() clamps numeric settings,
 * trims lists to their limits and makes field keys unique. canonical() writes identity, texts,
 * colours and fields into a length-prefixed string; it leaves out owner, flag, visa, validYears
 * and design-element settings. Static helpers sort fields into computed and player-entered ones,
 * and expiry() derives the end date from validYears.
 */
package ru.selroro.model;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Passport template: page layout, cover design and fields. */
public final class PassportTemplate {

    /**
     * Spread size in page units; sanitize keeps field origins at least 20 units inside it (x ≤
     * 620, y ≤ 440).
     */
    public static final int W = 640, H = 460;

    /**
     * Type codes are indices into FIELD_TYPES, and sanitize clamps types to 0..6, so codes and
     * labels must stay in the same order.
     */
    public static final int FIELD_TEXT = 0, FIELD_DATE = 1, FIELD_PHOTO = 2,
        FIELD_SERIAL = 3, FIELD_SIGNATURE = 4,
        /** Дата выдачи — игрок не вводит. */
        FIELD_ISSUE_DATE = 5,
        /** Срок действия: дата выдачи + validYears лет минус один день. */
        FIELD_EXPIRY_DATE = 6;
    /** Поля, вычисляемые автоматически, а не вводимые игроком. */
    public static boolean computed(Field f) {
        // True means code fills the value, not the player: issue-date fields (including a DATE
        // field keyed "issued") and expiry fields.
        return issueDate(f) || f.type == FIELD_EXPIRY_DATE;
    }
    public static final String[] FIELD_TYPES = {"Текст", "Дата", "Фото", "Номер", "Подпись",
        "Дата выдачи", "Срок действия"};

    /** Дата выдачи. Поле «issued» типа DATE тоже считаем датой выдачи. */
    public static boolean issueDate(Field f) {
        // f.key must not be null, because equals is called on it; the comparison is exact and
        // case-sensitive.
        return f.type == FIELD_ISSUE_DATE
            || (f.type == FIELD_DATE && f.key.equals("issued"));
    }

    /** Поля, которые заполняет игрок: текст и даты, кроме «issued». */
    public static boolean playerInput(Field f) {
        // A DATE field keyed "issued" is left out here but counted by issueDate, so no field is
        // both player input and computed; photo, serial and signature fields are neither.
        return (f.type == FIELD_TEXT || f.type == FIELD_DATE) && !f.key.equals("issued");
    }

    /** Срок действия для даты выдачи в формате dd.MM.yyyy; "" при ошибке разбора. */
    public String expiry(String issued) {
        try {
            DateTimeFormatter f = DateTimeFormatter.ofPattern("dd.MM.yyyy");
            // Example with validYears 10: "01.03.2020" gives 01.03.2030 minus a day, "28.02.2030";
            // "29.02.2020" becomes 28.02.2030 through plusYears and then "27.02.2030".
            return LocalDate.parse(issued, f).plusYears(validYears).minusDays(1L).format(f);
        } catch (Exception e) {
            // Null or badly formatted input throws inside parse and ends here, so callers get ""
            // instead of an exception.
            return "";
        }
    }

    /** Движковые узоры под все страницы разворота. */
    public static final int PATTERN_NONE = 0, PATTERN_GUILLOCHE = 1, PATTERN_STRIPES = 2, PATTERN_DOTS = 3;
    /**
     * Indexed by the PATTERN_* codes; sanitize clamps pattern against this array's length.
     */
    public static final String[] PATTERNS = {"Нет", "Гильоше", "Полосы", "Точки"};
    /** Графические гербы на обложку. */
    public static final int
        EMBLEM_NONE = 0, EMBLEM_MEDALLION = 1, EMBLEM_STAR = 2, EMBLEM_CROWN = 3;
    /**
     * Indexed by emblemCode; sanitize clamps emblemCode to 0..3.
     */
    public static final String[] EMBLEM_NAMES = {"Нет", "Флаг", "Звезда", "Корона"};
    /** По умолчанию 3 разворота. */
    public static final int DEFAULT_VISA_SPREADS = 3;
    /**
     * sanitize clamps visaSpreads to 0..8.
     */
    public static final int MAX_VISA_SPREADS = 8;
    /**
     * sanitize removes fields from the end of the list until at most 16 remain.
     */
    public static final int MAX_FIELDS = 16;

    /**
     * One form field: its rectangle in spread coordinates, font size (15 by default, clamped to
     * 8..40), style and metadata; required starts as true.
     */
    public static final class Field {
        public String key = "", label = "";
        public int type, x, y, w, h, size = 15;
        public boolean bold, required = true;
        public String prefix = "", hint = "";

        /**
         * Copies each member one by one, so a member added to Field must also be added here or
         * copies will lose it.
         */
        public Field copy() {
            Field f = new Field();
            f.key = key; f.label = label; f.type = type; f.x = x; f.y = y; f.w = w; f.h = h;
            f.size = size; f.bold = bold; f.required = required; f.prefix = prefix; f.hint = hint;
            return f;
        }
    }

    public String id = "", name = "", org = "";
    /** Создатель шаблона. */
    public String ownerUuid = "", ownerName = "";
    public boolean approved;
    public String created = "";
    public String title = "ПАСПОРТ", subtitle = "";
    /**
     * Colours are 0xRRGGBB; sanitize masks off any bits above 24.
     */
    public int bg = 0xE9E2CC, accent = 0x1F3A93, pattern = PATTERN_GUILLOCHE;
    public int coverColor = 0x1F3A93;
    public String coverTitle = "ПАСПОРТ", coverText = "";
    /** Графический герб обложки; "" = нет. */
    public String emblem = "";
    /** Код движкового герба (см. {@link #EMBLEM_NAMES}). */
    public int emblemCode = EMBLEM_NONE;
    public String serialPrefix = "";
    /** Код флага; "" — без флага. */
    public String flag = "";
    public int visaSpreads = DEFAULT_VISA_SPREADS;
    public String visaTitle = "ВИЗЫ · VISAS";
    /** Срок действия в ГОДАХ — авто-расчёт срока в поле «Срок действия». */
    public int validYears = 10;
    /** Лимит элементов одной стороны. */
    public static final int MAX_ELEMENTS = 24;
    /** Текстуры обложки. */
    public static final String[] TEXTURES = {"Кожа", "Гладкая", "Ткань"};
    public static final String[] FRAMES = {"Нет", "Одна", "Двойная", "Узорная"};

    /** Элементы обложки и разворота. */
    public final List<DesignElement> cover = new ArrayList<>();
    /**
     * Cover elements use the 300x420 cover, decor elements use the W×H spread; sanitize caps each
     * list at MAX_ELEMENTS.
     */
    public final List<DesignElement> decor = new ArrayList<>();
    /** Текстура обложки (см. {@link #TEXTURES}). */
    public int coverTexture = 0;
    /** Рамка обложки (см. {@link #FRAMES}). */
    public int coverFrame = 0;
    /** Скрыть стандартный заголовок разворота — для полностью авторского дизайна. */
    public boolean hideHeader;

    /** Раскладка обложки по умолчанию (300x420). */
    public List<DesignElement> defaultCover() {
        // Returns a new list and leaves the cover list unchanged; the caller decides whether to
        // use it.
        List<DesignElement> out = new ArrayList<>();
        // Each non-blank line of coverText adds 17 to y; for "ГРАЖДАНИН\nСЕРВЕРА" the lines sit at
        // y 46 and 63, and y ends at 80.
        int y = 46;
        for (String line : coverText.split("\n")) {
            if (line.isBlank()) continue;
            out.add(DesignElement.text(
                line.trim().toUpperCase(Locale.ROOT), 30, y, 240, 18, 13, 14));
            y += 17;
        }
        // The emblem goes 12 below the last text line but never above 112: with two lines max(92,
        // 112) = 112, and with six lines y is 148, so ey is 160.
        int ey = Math.max(y + 12, 112);
        // A graphic emblem takes precedence over emblemCode, so at most one emblem element is
        // added.
        if (!emblem.isEmpty()) out.add(new DesignElement(
            DesignElement.IMAGE, 88, ey, 124, 124));
        else if (emblemCode != EMBLEM_NONE) out.add(new DesignElement(
            DesignElement.MEDALLION, 88, ey, 124, 124));
        // The title and the rule under it have fixed positions whatever the number of text lines.
        out.add(DesignElement.text(
            coverTitle.toUpperCase(Locale.ROOT), 25, 278, 250, 30, 26, 18));
        out.add(new DesignElement(DesignElement.LINE, 114, 312, 72, 1));
        return out;
    }

    /** ID вшитой печати; пусто = без печати. */
    public String autoStampId = "";
    /**
     * Order matters: sanitize drops the last fields first, and during de-duplication the earlier
     * field keeps its key.
     */
    public final List<Field> fields = new ArrayList<>();

    public static PassportTemplate sample() {
        PassportTemplate t = new PassportTemplate();
        t.name = "Паспорт гражданина";
        t.org = "Правительство";
        t.title = "ПАСПОРТ ГРАЖДАНИНА";
        t.subtitle = "внутриигровой документ";
        t.serialPrefix = "RP";
        t.coverTitle = "ПАСПОРТ";
        t.coverText = "ГРАЖДАНИН\nСЕРВЕРА";

        // Photo, number and signature sit in the left column at x 34; the text fields sit in the
        // right column at x 338.
        t.fields.add(field("photo", "Фото", FIELD_PHOTO, 34, 92, 150, 196));
        t.fields.add(field("serial", "Номер", FIELD_SERIAL, 34, 300, 150, 36));
        t.fields.add(field("sign", "Подпись владельца", FIELD_SIGNATURE, 34, 348, 150, 64));
        t.fields.add(field("surname", "Фамилия", FIELD_TEXT, 338, 118, 282, 40));
        t.fields.add(field("name", "Имя", FIELD_TEXT, 338, 166, 282, 40));
        t.fields.add(field("birth", "Дата рождения", FIELD_DATE, 338, 214, 132, 40));
        t.fields.add(field("sex", "Пол", FIELD_TEXT, 480, 214, 140, 40));
        t.fields.add(field("city", "Город", FIELD_TEXT, 338, 262, 282, 40));
        // Typed FIELD_ISSUE_DATE, so it counts as computed and the player does not fill it in.
        t.fields.add(field("issued", "Дата выдачи", FIELD_ISSUE_DATE, 338, 310, 282, 40));
        return t;
    }

    /** Ключи встроенных готовых макетов стран (см. {@link #preset}). */
    public static final String[] PRESET_KEYS = CountryPresets.keys();

    /**
     * The key is lower-cased before lookup; null or empty gives null without calling
     * CountryPresets.
     */
    public static PassportTemplate preset(String key) {
        if (key == null || key.isEmpty()) return null;
        return CountryPresets.build(key.toLowerCase(Locale.ROOT));
    }

    private static Field field(String key, String label, int type, int x, int y, int w, int h) {
        Field f = new Field();
        f.key = key;
        f.label = label;
        f.type = type;
        f.x = x;
        f.y = y;
        f.w = w;
        f.h = h;
        return f;
    }

    /**
     * The cover, decor and fields lists are rebuilt with per-element copies, so editing the copy
     * does not change this template.
     */
    public PassportTemplate copy() {
        PassportTemplate t = new PassportTemplate();
        t.id = id;
        t.name = name;
        t.org = org;
        t.ownerUuid = ownerUuid;
        t.ownerName = ownerName;
        t.approved = approved;
        t.created = created;
        t.title = title;
        t.subtitle = subtitle;
        t.bg = bg;
        t.accent = accent;
        t.pattern = pattern;
        t.coverColor = coverColor;
        t.coverTitle = coverTitle;
        t.coverText = coverText;
        t.emblem = emblem;
        t.emblemCode = emblemCode;
        t.serialPrefix = serialPrefix;
        t.autoStampId = autoStampId;
        t.flag = flag;
        t.visaSpreads = visaSpreads;
        t.visaTitle = visaTitle;
        t.validYears = validYears;
        for (DesignElement e : cover) t.cover.add(e.copy());
        for (DesignElement e : decor) t.decor.add(e.copy());
        t.coverTexture = coverTexture;
        t.coverFrame = coverFrame;
        t.hideHeader = hideHeader;
        for (Field f : fields) t.fields.add(f.copy());
        return t;
    }

    /**
     * Linear scan that returns the first field whose key matches exactly, or null if none does.
     */
    public Field find(String key) {
        for (Field f : fields) if (f.key.equals(key)) return f;
        return null;
    }

    /**
     * Must run before canonical or use whenever the data comes from outside, because nothing else
     * enforces these ranges.
     */
    public void sanitize() {
        while (fields.size() > MAX_FIELDS) fields.remove(fields.size() - 1);
        Set<String> seen = new HashSet<>();
        for (Field f : fields) {
            f.type = Math.max(0, Math.min(FIELD_TYPES.length - 1, f.type));
            f.x = Math.max(0, Math.min(W - 20, f.x));
            f.y = Math.max(0, Math.min(H - 20, f.y));
            // x and y are clamped first, so w and h fit the remaining space: x 500 with w 300
            // gives w 140, and x 630 becomes 620 with w 20.
            f.w = Math.max(20, Math.min(W - f.x, f.w));
            f.h = Math.max(16, Math.min(H - f.y, f.h));
            f.size = Math.max(8, Math.min(40, f.size));
            // Keeps only ASCII letters, digits and underscores, so a fully Cyrillic key becomes
            // empty.
            f.key = f.key.replaceAll("[^a-zA-Z0-9_]", "");
            // An emptied key gets "f" plus the number of keys seen so far, for example "f2" for
            // the third field.
            if (f.key.isEmpty()) f.key = "f" + seen.size();
            // Duplicates get a counter appended: a second "name" becomes "name2", a third "name3";
            // a clash with a generated key such as "f2" gives "f22".
            String base = f.key;
            int n = 2;
            while (!seen.add(f.key)) f.key = base + (n++);
        }
        pattern = Math.max(0, Math.min(PATTERNS.length - 1, pattern));
        visaSpreads = Math.max(0, Math.min(MAX_VISA_SPREADS, visaSpreads));
        validYears = Math.max(1, Math.min(30, validYears));
        while (cover.size() > MAX_ELEMENTS) cover.remove(cover.size() - 1);
        while (decor.size() > MAX_ELEMENTS) decor.remove(decor.size() - 1);
        // Cover elements are bounded by the 300x420 cover size that defaultCover lays out on.
        for (DesignElement e : cover) e.sanitize(300, 420);
        for (DesignElement e : decor) e.sanitize(W, H);
        coverTexture = Math.max(0, Math.min(TEXTURES.length - 1, coverTexture));
        coverFrame = Math.max(0, Math.min(FRAMES.length - 1, coverFrame));
        // The null check comes first so that length and matches cannot throw; a flag that is too
        // long or does not match the pattern is cleared to "".
        if (flag == null || flag.length() > 80
            || !flag.matches("[a-z]*:?[0-9A-Fa-f,]*")) flag = "";
        if (visaTitle == null) visaTitle = "";
        if (visaTitle.length() > 40) visaTitle = visaTitle.substring(0, 40);
        emblemCode = Math.max(0, Math.min(EMBLEM_NAMES.length - 1, emblemCode));
        // Keeps only the 24 RGB bits, so an alpha byte or a negative value cannot reach the
        // renderer.
        bg &= 0xFFFFFF;
        accent &= 0xFFFFFF;
        coverColor &= 0xFFFFFF;
    }

    public String canonical() {
        // Each part is written as its length, a colon, its text and a semicolon, so "AB" becomes
        // "2:AB;"; the length prefix stops a ';' inside text from making two different templates
        // encode the same way.
        StringBuilder sb = new StringBuilder("PT1;");
        append(sb, id, title, subtitle, org, serialPrefix,
            coverTitle, coverText, emblem, autoStampId);
        // The five numbers are joined into a single part, written in decimal and separated by
        // commas.
        append(sb, bg + "," + accent + "," + coverColor + "," + pattern + "," + emblemCode);
        for (Field f : fields) {
            append(sb, f.key, f.label,
                f.type + "," + f.x + "," + f.y + "," + f.w + "," + f.h + ","
                    + f.size + "," + f.bold + "," + f.required,
                f.prefix, f.hint);
        }
        return sb.toString();
    }

    private static void append(StringBuilder sb, String... parts) {
        for (String p : parts) {
            // A null part is written as "0:;", the same as an empty string.
            String s = p == null ? "" : p;
            sb.append(s.length()).append(':').append(s).append(';');
        }
    }
}
