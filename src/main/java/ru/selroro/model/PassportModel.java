/*
 * Holds a passport record as mutable public fields: template id, form values keyed by field id,
 * photo, holder signature, holder, issuer and stamp placements. canonical() flattens them into one
 * string with a "PP1;" header, in the same length-prefixed style as DocModel. The issued flag is
 * not included in that string.
 */
package ru.selroro.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Структурная модель паспорта. */
public final class PassportModel {
    public String templateId = "";
    /**
     * A LinkedHashMap keeps insertion order, and canonical() writes entries in that order, so the
     * same values inserted in a different order give a different string.
     */
    public final Map<String, String> values = new LinkedHashMap<>();
    public String photo = "";
    public int[] signature = new int[0]; // подпись владельца
    public boolean issued;
    public String passId = "";
    public String serial = "";
    public String date = "";
    public String holderName = "";
    public String holderUuid = "";
    public String issuer = "";
    public String issuerUuid = "";
    public String sec = "";
    public final List<DocModel.StampRef> stamps = new ArrayList<>();

    /** Каноническая строка: поля паспорта, подпись, значения формы и штампы;
     *  SEC добавляется, если задан. */
    public String canonical() {
        StringBuilder sb = new StringBuilder("PP1;");
        f(sb, passId); f(sb, templateId); f(sb, serial); f(sb, date);
        f(sb, holderName); f(sb, holderUuid); f(sb, issuer); f(sb, issuerUuid); f(sb, photo);
        StringBuilder st = new StringBuilder();
        for (int v : signature) st.append(v).append(',');
        f(sb, st.toString());
        // The entry count comes before the pairs, and each key and each value is written as its
        // own length-prefixed field.
        sb.append("V").append(values.size()).append(';');
        for (Map.Entry<String, String> e : values.entrySet()) {
            f(sb, e.getKey()); f(sb, e.getValue());
        }
        sb.append("T").append(stamps.size()).append(';');
        for (DocModel.StampRef r : stamps) f(sb, r.canonical());
        if (!sec.isEmpty()) f(sb, "SEC:" + sec);
        return sb.toString();
    }

    private static void f(StringBuilder sb, String s) {
        if (s == null) s = "";
        sb.append(s.length()).append(':').append(s).append(';');
    }
}
