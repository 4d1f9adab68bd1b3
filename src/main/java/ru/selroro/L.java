package ru.selroro;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Локализация. Исходный текст мода — русский, и он же служит ключом перевода: в lang-файлах
 * ключ — русская фраза целиком, с пробелами и знаками препинания, значение — перевод.
 *
 * The server cannot know the client's language, so it sends Russian text in which every
 * translatable phrase is wrapped by {@link #k} between two control characters, for example
 * {@code k("Печать ") + id + k(" не найдена.")}. The client resolves such strings with {@link #t};
 * chat and item names use {@link #c}, which turns each marked phrase into a translatable
 * component. Player text cannot carry the markers, because DocService.clean replaces control
 * characters and player names have none.
 *
 * Common code: used on the dedicated server too, so nothing here touches client-only classes.
 */
public final class L {
    private L() {}

    /** Start of a marked phrase (STX). */
    static final char OPEN = '\u0002';
    /** End of a marked phrase (ETX). */
    static final char CLOSE = '\u0003';

    /**
     * Marks a Russian phrase as translatable inside a longer string. Null and "" give "". A string
     * that already holds a marker is returned as it is, so marking twice changes nothing.
     */
    public static String k(String ru) {
        if (ru == null || ru.isEmpty()) return "";
        if (hasMarker(ru)) return ru;
        return OPEN + ru + CLOSE;
    }

    /**
     * Text for the client's current language. Each marked phrase is looked up, and a string
     * without markers is looked up as a whole; text with no entry stays as it is. The markers are
     * dropped, including one whose partner was cut off by a length limit (the cut phrase is then
     * looked up as it stands, usually without a match). Null gives "". Safe from any thread: it
     * only reads the current Language.
     */
    public static String t(String s) {
        if (s == null) return "";
        Language lang = Language.m_128107_();
        if (!hasMarker(s)) return lookup(lang, s);
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0, n = s.length();
        while (i < n) {
            char ch = s.charAt(i);
            if (ch == CLOSE) { i++; continue; }                 // одиночный закрывающий маркер
            int next = nextMarker(s, ch == OPEN ? i + 1 : i);
            int end = next < 0 ? n : next;
            if (ch == OPEN) {
                sb.append(lookup(lang, s.substring(i + 1, end)));
                // The closing marker is skipped; an opening one starts the next phrase.
                i = end < n && s.charAt(end) == CLOSE ? end + 1 : end;
            } else {
                sb.append(s, i, end);                          // данные между фразами — как есть
                i = end;
            }
        }
        return sb.toString();
    }

    /**
     * A chat component: marked phrases become translatable components with the Russian phrase as
     * key (shown as is where no translation exists), everything else literal text. A string
     * without markers is one literal, so player text is never taken for a key. The parts are
     * joined as siblings of the first one; no marker character is left.
     */
    public static MutableComponent c(String s) {
        if (s == null || s.isEmpty()) return Component.m_237113_("");
        if (!hasMarker(s)) return Component.m_237113_(s);
        MutableComponent root = null;
        int i = 0, n = s.length();
        while (i < n) {
            char ch = s.charAt(i);
            if (ch == CLOSE) { i++; continue; }
            int next = nextMarker(s, ch == OPEN ? i + 1 : i);
            int end = next < 0 ? n : next;
            MutableComponent part;
            if (ch == OPEN) {
                String phrase = s.substring(i + 1, end);
                i = end < n && s.charAt(end) == CLOSE ? end + 1 : end;
                if (phrase.isEmpty()) continue;
                part = Component.m_237115_(phrase);
            } else {
                part = Component.m_237113_(s.substring(i, end));
                i = end;
            }
            if (root == null) root = part;
            else root.m_7220_(part);
        }
        return root == null ? Component.m_237113_("") : root;
    }

    /** The text with the markers removed and nothing translated (for the server log). Null gives "". */
    public static String plain(String s) {
        if (s == null) return "";
        if (!hasMarker(s)) return s;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch != OPEN && ch != CLOSE) sb.append(ch);
        }
        return sb.toString();
    }

    // ---- helpers ----

    private static boolean hasMarker(String s) {
        return s.indexOf(OPEN) >= 0 || s.indexOf(CLOSE) >= 0;
    }

    /** Index of the first OPEN or CLOSE at or after from, or -1. */
    private static int nextMarker(String s, int from) {
        for (int i = from; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == OPEN || ch == CLOSE) return i;
        }
        return -1;
    }

    /** The translation of key when the language has one; otherwise key itself. */
    private static String lookup(Language lang, String key) {
        if (key.isEmpty() || !lang.m_6722_(key)) return key;
        return lang.m_6834_(key);
    }
}
