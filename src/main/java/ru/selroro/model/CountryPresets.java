/*
 * Holds a fixed set of national passport presets and turns one of them into a ready-to-edit
 * PassportTemplate. A static block fills an insertion-ordered map with one Country record per key,
 * and keys() exposes those keys in that order. build(key) copies a preset's cover, page colours,
 * flag, serial prefix and visa heading onto a fresh template. It then adds a fixed grid of fields
 * whose labels pair local wording with English. countryName gives a Russian country name from a
 * separate map, falling back to the key itself.
 */
package ru.selroro.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Пресеты паспортов разных стран.
 */
public final class CountryPresets {

    /**
     * The private constructor stops instantiation, so the class is used only through its static
     * methods.
     */
    private CountryPresets() {
    }

    /** Описание страны: обложка, страница данных, цвета, флаг и местные подписи полей. */
    record Country(String key, String nameRu, String coverCountry, String coverTitle,
                   String title, String sub, String visa, int cover, int bg, int accent,
                   String flag, String prefix, String[] labels, String nationality, String authority) {
    }

    /**
     * The position of each English label fixes the meaning of that index everywhere: 0 surname, 1
     * given names, and so on up to 9 passport number and 10 signature. build reads lab[i] by these
     * positions.
     */
    private static final String[] EN = {"SURNAME", "GIVEN NAMES", "NATIONALITY", "DATE OF BIRTH",
            "SEX", "PLACE OF BIRTH", "DATE OF ISSUE", "DATE OF EXPIRY", "AUTHORITY",
            "PASSPORT No.", "SIGNATURE"};

    /**
     * LinkedHashMap keeps the order of the add calls in the static block, so keys() starts with
     * "de" and ends with "tr".
     */
    private static final Map<String, Country> ALL = new LinkedHashMap<>();

    private static void add(Country c) {
        // A repeated key would replace the earlier preset while keeping that key's original place
        // in the order.
        ALL.put(c.key(), c);
    }

    /** Название страны по-русски; для неизвестного ключа — сам ключ. */
    public static String countryName(String key) {
        return NAMES.getOrDefault(key, key);
    }

    /** Доступные пресеты (ключи). */
    public static String[] keys() {
        // Builds a new array on each call, so callers can change it without touching the map.
        return ALL.keySet().toArray(new String[0]);
    }

    public static PassportTemplate build(String key) {
        // An unknown key gives null rather than an exception, so callers must check the result.
        Country c = ALL.get(key);
        if (c == null) {
            return null;
        }
        String[] l = c.labels();
        // Подпись поля: «местный язык / ENGLISH»; если местных подписей нет — только английская.
        String[] lab = new String[EN.length];
        for (int i = 0; i < EN.length; i++) {
            // For Germany, index 0 becomes "NAME / SURNAME". For Great Britain, labels is null, so
            // it stays "SURNAME".
            lab[i] = (l == null) ? EN[i] : l[i] + " / " + EN[i];
        }

        // Each call builds a new template, so editing one result does not change later builds of
        // the same preset.
        PassportTemplate t = new PassportTemplate();
        t.name = c.nameRu();
        t.title = c.title();
        t.org = c.sub();
        t.subtitle = "";
        t.bg = c.bg();
        t.accent = c.accent();
        // The pattern and emblem are the same for every preset; only colours, texts, flag and
        // prefix vary by country.
        t.pattern = PassportTemplate.PATTERN_GUILLOCHE;
        t.coverColor = c.cover();
        t.coverTitle = c.coverTitle();
        t.coverText = c.coverCountry();
        t.emblemCode = PassportTemplate.EMBLEM_MEDALLION;
        // The flag spec string is copied unchanged; build does not parse it.
        t.flag = c.flag();
        t.serialPrefix = c.prefix();
        // The local visa word gets " · VISAS" appended unless it already is "VISAS": "VISA"
        // becomes "VISA · VISAS", "VISAS" stays "VISAS".
        t.visaTitle = c.visa() + (c.visa().equals("VISAS") ? "" : " · VISAS");
        t.visaSpreads = PassportTemplate.DEFAULT_VISA_SPREADS;

        // The left column sits at x=34 and is 150 wide. The photo spans y 100–296, the serial
        // 306–340 and the signature 348–408, so these blocks never overlap.
        t.fields.add(f("photo", "", PassportTemplate.FIELD_PHOTO, 34, 100, 150, 196, true, ""));
        t.fields.add(f("serial", lab[9], PassportTemplate.FIELD_SERIAL, 34, 306, 150, 34, true, ""));
        t.fields.add(f("sign", lab[10], PassportTemplate.FIELD_SIGNATURE, 34, 348, 150, 60, true, ""));

        // The right column starts at x=338 and is 282 wide. Rows are 36 high and 42 apart (96,
        // 138, 180, 222, 264, 306), which leaves a 6-pixel gap between them.
        t.fields.add(f("surname", lab[0], PassportTemplate.FIELD_TEXT, 338, 96, 282, 36, true, ""));
        t.fields.add(f("name", lab[1], PassportTemplate.FIELD_TEXT, 338, 138, 282, 36, true, ""));
        // Half-width rows use 150 at x=338 plus 124 at x=496. That gives an 8-pixel gap and still
        // ends at 620, like the full-width rows.
        t.fields.add(f("nationality", lab[2], PassportTemplate.FIELD_TEXT, 338, 180, 150, 36, true, c.nationality()));
        // The hint "M / F" is prefilled text, not a validated choice.
        t.fields.add(f("sex", lab[4], PassportTemplate.FIELD_TEXT, 496, 180, 124, 36, true, "M / F"));
        t.fields.add(f("birth", lab[3], PassportTemplate.FIELD_DATE, 338, 222, 150, 36, true, ""));
        t.fields.add(f("birthPlace", lab[5], PassportTemplate.FIELD_TEXT, 496, 222, 124, 36, true, ""));
        t.fields.add(f("issued", lab[6], PassportTemplate.FIELD_ISSUE_DATE, 338, 264, 150, 36, true, ""));
        t.fields.add(f("expiry", lab[7], PassportTemplate.FIELD_EXPIRY_DATE, 496, 264, 124, 36, true, ""));
        // Authority is the only field built as not required, and its hint is the preset's issuing
        // body.
        t.fields.add(f("authority", lab[8], PassportTemplate.FIELD_TEXT, 338, 306, 282, 36, false, c.authority()));

        // Поля типов 0 и 1 получают шрифт 14, остальные сохраняют размер 15 по умолчанию.
        for (PassportTemplate.Field f : t.fields) {
            // Photo, serial, signature, issue-date and expiry-date fields keep the 15 set in f().
            // Only plain text and birth-date fields shrink.
            if (f.type == PassportTemplate.FIELD_TEXT || f.type == PassportTemplate.FIELD_DATE) {
                f.size = 14;
            }
        }
        return t;
    }

    /**
     * Every field starts with size 15. build lowers some of them after all fields have been added,
     * so that change must come after these calls.
     */
    private static PassportTemplate.Field f(String key, String label, int type,
                                            int x, int y, int w, int h, boolean required, String hint) {
        PassportTemplate.Field f = new PassportTemplate.Field();
        f.key = key;
        f.label = label;
        f.type = type;
        f.x = x;
        f.y = y;
        f.w = w;
        f.h = h;
        f.required = required;
        f.hint = hint;
        f.size = 15;
        return f;
    }

    /**
     * Declared before the static block and a compile-time constant, so it is already set when the
     * presets use it. Germany, France, Italy, Spain, Poland, the Netherlands, Sweden, Finland,
     * Czechia, Greece, Portugal and Austria use it. Great Britain, Norway, Ukraine, Switzerland
     * and Turkey pass their own cover colour.
     */
    private static final int BURGUNDY = 0x6B1A2A;   // тёмно-бордовый цвет обложки

    static {
        // The arguments follow the record order: key, Russian title, cover country text, cover
        // title, page title, subtitle, visa word, cover/background/accent colours, flag spec,
        // serial prefix, local labels, nationality hint, authority hint.
        add(new Country("de", "Паспорт Германии", "BUNDESREPUBLIK\nDEUTSCHLAND", "REISEPASS", "BUNDESREPUBLIK DEUTSCHLAND", "REISEPASS · PASSPORT", "VISA", BURGUNDY, 0xF1E9E0, 0x6E2230, "h:000000,DD0000,FFCE00", "C", new String[]{"NAME", "VORNAMEN", "STAATSANGEHÖRIGKEIT", "GEBURTSTAG", "GESCHLECHT", "GEBURTSORT", "AUSSTELLUNGSDATUM", "GÜLTIG BIS", "BEHÖRDE", "PASS-NR.", "UNTERSCHRIFT"}, "DEUTSCH", "STADT"));
        add(new Country("fr", "Паспорт Франции", "RÉPUBLIQUE\nFRANÇAISE", "PASSEPORT", "RÉPUBLIQUE FRANÇAISE", "PASSEPORT · PASSPORT", "VISAS", BURGUNDY, 0xEEF0F6, 0x1F3A93, "v:0055A4,FFFFFF,EF4135", "FR", new String[]{"NOM", "PRÉNOMS", "NATIONALITÉ", "DATE DE NAISSANCE", "SEXE", "LIEU DE NAISSANCE", "DATE DE DÉLIVRANCE", "DATE D'EXPIRATION", "AUTORITÉ", "PASSEPORT N°", "SIGNATURE"}, "FRANÇAISE", "PRÉFECTURE"));
        add(new Country("it", "Паспорт Италии", "REPUBBLICA\nITALIANA", "PASSAPORTO", "REPUBBLICA ITALIANA", "PASSAPORTO · PASSPORT", "VISTI", BURGUNDY, 0xEEF3EC, 0x1E5E36, "v:009246,FFFFFF,CE2B37", "Y", new String[]{"COGNOME", "NOME", "CITTADINANZA", "DATA DI NASCITA", "SESSO", "LUOGO DI NASCITA", "DATA DI RILASCIO", "DATA DI SCADENZA", "AUTORITÀ", "PASSAPORTO N.", "FIRMA"}, "ITALIANA", "QUESTURA"));
        add(new Country("es", "Паспорт Испании", "REINO\nDE ESPAÑA", "PASAPORTE", "REINO DE ESPAÑA", "PASAPORTE · PASSPORT", "VISADOS", BURGUNDY, 0xF5EBDD, 0x8A1B1B, "h:AA151B,F1BF00,F1BF00,AA151B", "P", new String[]{"APELLIDOS", "NOMBRE", "NACIONALIDAD", "FECHA DE NACIMIENTO", "SEXO", "LUGAR DE NACIMIENTO", "FECHA DE EXPEDICIÓN", "FECHA DE CADUCIDAD", "AUTORIDAD", "PASAPORTE N.º", "FIRMA"}, "ESPAÑOLA", "DIRECCIÓN GENERAL"));
        add(new Country("pl", "Паспорт Польши", "RZECZPOSPOLITA\nPOLSKA", "PASZPORT", "RZECZPOSPOLITA POLSKA", "PASZPORT · PASSPORT", "WIZY", BURGUNDY, 0xF4ECEC, 0xA12A24, "h:FFFFFF,DC143C", "PL", new String[]{"NAZWISKO", "IMIONA", "OBYWATELSTWO", "DATA URODZENIA", "PŁEĆ", "MIEJSCE URODZENIA", "DATA WYDANIA", "DATA WAŻNOŚCI", "ORGAN WYDAJĄCY", "NR PASZPORTU", "PODPIS"}, "POLSKIE", "WOJEWODA"));
        // The labels are null here, so every field of this preset carries only the English label.
        add(new Country("gb", "Паспорт Великобритании", "UNITED KINGDOM\nOF GREAT BRITAIN\nAND NORTHERN IRELAND", "PASSPORT", "UNITED KINGDOM", "PASSPORT", "VISAS", 0x1C2841, 0xEEEBE3, 0x1C2E5A, "cross:012169,FFFFFF,C8102E", "GB", null, "BRITISH CITIZEN", "HM PASSPORT OFFICE"));
        add(new Country("nl", "Паспорт Нидерландов", "KONINKRIJK\nDER NEDERLANDEN", "PASPOORT", "KONINKRIJK DER NEDERLANDEN", "PASPOORT · PASSPORT", "VISA", BURGUNDY, 0xF4EEE6, 0x9C3D10, "h:AE1C28,FFFFFF,21468B", "N", new String[]{"NAAM", "VOORNAMEN", "NATIONALITEIT", "GEBOORTEDATUM", "GESLACHT", "GEBOORTEPLAATS", "DATUM VAN AFGIFTE", "GELDIG TOT", "INSTANTIE", "PASPOORTNR.", "HANDTEKENING"}, "NEDERLANDSE", "BURG. VAN"));
        add(new Country("se", "Паспорт Швеции", "SVERIGE", "PASS", "SVERIGE · SWEDEN", "PASS · PASSPORT", "VISUM", BURGUNDY, 0xEEF2F7, 0x1F4F8F, "nordic:006AA7,FECC00", "S", new String[]{"EFTERNAMN", "FÖRNAMN", "NATIONALITET", "FÖDELSEDATUM", "KÖN", "FÖDELSEORT", "UTFÄRDANDEDATUM", "GILTIG TILL", "MYNDIGHET", "PASSNUMMER", "NAMNTECKNING"}, "SVENSK", "POLISEN"));
        add(new Country("no", "Паспорт Норвегии", "NORGE", "PASS", "NORGE · NORWAY", "PASS · PASSPORT", "VISUM", 0x9E1B32, 0xF3ECEC, 0x8E1B2B, "nordic:BA0C2F,FFFFFF,00205B", "N", new String[]{"ETTERNAVN", "FORNAVN", "NASJONALITET", "FØDSELSDATO", "KJØNN", "FØDESTED", "UTSTEDELSESDATO", "UTLØPSDATO", "MYNDIGHET", "PASSNR.", "UNDERSKRIFT"}, "NORSK", "POLITIET"));
        add(new Country("fi", "Паспорт Финляндии", "SUOMI\nFINLAND", "PASSI · PASS", "SUOMI · FINLAND", "PASSI · PASS · PASSPORT", "VIISUMIT", BURGUNDY, 0xF0F3F8, 0x274A8A, "nordic:FFFFFF,002F6C", "FP", new String[]{"SUKUNIMI", "ETUNIMET", "KANSALAISUUS", "SYNTYMÄAIKA", "SUKUPUOLI", "SYNTYMÄPAIKKA", "MYÖNTÄMISPÄIVÄ", "VOIMASSA", "VIRANOMAINEN", "PASSIN NRO", "ALLEKIRJOITUS"}, "SUOMI", "POLIISI"));
        add(new Country("ua", "Паспорт Украины", "УКРАЇНА\nUKRAINE", "ПАСПОРТ", "УКРАЇНА · UKRAINE", "ПАСПОРТ · PASSPORT", "ВІЗИ", 0x1B2B4B, 0xF4F1E0, 0x1F4E9B, "h:0057B7,FFD700", "FA", new String[]{"ПРІЗВИЩЕ", "ІМ'Я", "ГРОМАДЯНСТВО", "ДАТА НАРОДЖЕННЯ", "СТАТЬ", "МІСЦЕ НАРОДЖЕННЯ", "ДАТА ВИДАЧІ", "ДІЙСНИЙ ДО", "ОРГАН, ЩО ВИДАВ", "НОМЕР ПАСПОРТА", "ПІДПИС"}, "УКРАЇНА", "ОРГАН"));
        add(new Country("cz", "Паспорт Чехии", "ČESKÁ\nREPUBLIKA", "CESTOVNÍ PAS", "ČESKÁ REPUBLIKA", "CESTOVNÍ PAS · PASSPORT", "VÍZA", BURGUNDY, 0xEFF1F5, 0x2A4A7F, "czech:FFFFFF,D7141A,11457E", "CZ", new String[]{"PŘÍJMENÍ", "JMÉNO", "STÁTNÍ OBČANSTVÍ", "DATUM NAROZENÍ", "POHLAVÍ", "MÍSTO NAROZENÍ", "DATUM VYDÁNÍ", "PLATNOST DO", "ÚŘAD", "ČÍSLO PASU", "PODPIS"}, "ČESKÁ REPUBLIKA", "MAGISTRÁT"));
        add(new Country("gr", "Паспорт Греции", "ΕΛΛΗΝΙΚΗ\nΔΗΜΟΚΡΑΤΙΑ", "ΔΙΑΒΑΤΗΡΙΟ", "ΕΛΛΗΝΙΚΗ ΔΗΜΟΚΡΑΤΙΑ", "ΔΙΑΒΑΤΗΡΙΟ · PASSPORT", "ΘΕΩΡΗΣΕΙΣ", BURGUNDY, 0xEEF4F9, 0x1A5A9E, "greek:0D5EAF,FFFFFF", "AE", new String[]{"ΕΠΩΝΥΜΟ", "ΟΝΟΜΑ", "ΙΘΑΓΕΝΕΙΑ", "ΗΜ. ΓΕΝΝΗΣΗΣ", "ΦΥΛΟ", "ΤΟΠΟΣ ΓΕΝΝΗΣΗΣ", "ΗΜ. ΕΚΔΟΣΗΣ", "ΛΗΞΗ", "ΑΡΧΗ", "ΑΡ. ΔΙΑΒΑΤΗΡΙΟΥ", "ΥΠΟΓΡΑΦΗ"}, "ΕΛΛΗΝΙΚΗ", "ΑΡΧΗ"));
        // Serial prefixes are not unique: Portugal reuses Germany's "C", Austria reuses Spain's
        // "P", and the Netherlands and Norway share "N".
        add(new Country("pt", "Паспорт Португалии", "REPÚBLICA\nPORTUGUESA", "PASSAPORTE", "REPÚBLICA PORTUGUESA", "PASSAPORTE · PASSPORT", "VISTOS", BURGUNDY, 0xF1F0E4, 0x2E6B2E, "v:006600,FF0000,FF0000", "C", new String[]{"APELIDO", "NOME PRÓPRIO", "NACIONALIDADE", "DATA DE NASCIMENTO", "SEXO", "LOCAL DE NASCIMENTO", "DATA DE EMISSÃO", "VÁLIDO ATÉ", "AUTORIDADE", "PASSAPORTE N.º", "ASSINATURA"}, "PORTUGUESA", "SEF"));
        add(new Country("ch", "Паспорт Швейцарии", "SCHWEIZ · SUISSE\nSVIZZERA · SVIZRA", "PASS · PASSEPORT", "SCHWEIZ · SUISSE · SVIZZERA", "PASS · PASSEPORT · PASSAPORTO", "VISA", 0xC8102E, 0xF6F0EE, 0xA01C1C, "swiss:D52B1E,FFFFFF", "X", new String[]{"NAME", "VORNAMEN", "STAATSANGEHÖRIGKEIT", "GEBURTSDATUM", "GESCHLECHT", "HEIMATORT", "AUSSTELLUNGSDATUM", "GÜLTIG BIS", "BEHÖRDE", "PASS-NR.", "UNTERSCHRIFT"}, "SCHWEIZ", "FEDPOL"));
        add(new Country("at", "Паспорт Австрии", "REPUBLIK\nÖSTERREICH", "REISEPASS", "REPUBLIK ÖSTERREICH", "REISEPASS · PASSPORT", "VISA", BURGUNDY, 0xF4EEEE, 0x9B1C25, "h:ED2939,FFFFFF,ED2939", "P", new String[]{"FAMILIENNAME", "VORNAMEN", "STAATSANGEHÖRIGKEIT", "GEBURTSDATUM", "GESCHLECHT", "GEBURTSORT", "AUSSTELLUNGSDATUM", "GÜLTIG BIS", "BEHÖRDE", "REISEPASS-NR.", "UNTERSCHRIFT"}, "ÖSTERREICH", "BH"));
        add(new Country("tr", "Паспорт Турции", "TÜRKİYE\nCUMHURİYETİ", "PASAPORT", "TÜRKİYE CUMHURİYETİ", "PASAPORT · PASSPORT", "VİZELER", 0x701C2C, 0xF3EDE6, 0x8E1C2A, "crescent:E30A17,FFFFFF", "U", new String[]{"SOYADI", "ADI", "UYRUĞU", "DOĞUM TARİHİ", "CİNSİYETİ", "DOĞUM YERİ", "VERİLİŞ TARİHİ", "GEÇERLİLİK TARİHİ", "MAKAM", "PASAPORT NO", "İMZA"}, "T.C.", "İL NÜFUS"));
    }

    // static final: инициализируется ПОСЛЕ блока static выше
    private static final Map<String, String> NAMES = Map.ofEntries(
            Map.entry("de", "Германия"), Map.entry("fr", "Франция"), Map.entry("it", "Италия"),
            Map.entry("es", "Испания"), Map.entry("pl", "Польша"), Map.entry("gb", "Великобритания"),
            Map.entry("nl", "Нидерланды"), Map.entry("se", "Швеция"), Map.entry("no", "Норвегия"),
            Map.entry("fi", "Финляндия"), Map.entry("ua", "Украина"), Map.entry("cz", "Чехия"),
            Map.entry("gr", "Греция"), Map.entry("pt", "Португалия"), Map.entry("ch", "Швейцария"),
            Map.entry("at", "Австрия"), Map.entry("tr", "Турция"));
}
