// Stand-in for brigadier (not the real library): a sorted list of completions for the partial word.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(List.of());
    private final List<Suggestion> list;

    /** Keeps one suggestion per text, sorted case-insensitively (then by exact text). */
    public Suggestions(Collection<Suggestion> suggestions) {
        Map<String, Suggestion> byText = new LinkedHashMap<>();
        for (Suggestion s : suggestions) byText.putIfAbsent(s.getText(), s);
        List<Suggestion> sorted = new ArrayList<>(byText.values());
        sorted.sort(Comparator.comparing((Suggestion s) -> s.getText(), String.CASE_INSENSITIVE_ORDER)
                .thenComparing(Suggestion::getText));
        this.list = Collections.unmodifiableList(sorted);
    }

    public List<Suggestion> getList() { return list; }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(EMPTY);
    }

    @Override
    public String toString() { return list.toString(); }
}
