// Stand-in for Minecraft (not the real game): suggests the candidates that start with the typed word.
package net.minecraft.commands;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

public interface SharedSuggestionProvider {
    /** suggest(Iterable): every candidate starting with the typed word, ignoring case. */
    static CompletableFuture<Suggestions> m_82970_(Iterable<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String c : candidates) {
            if (c.toLowerCase(Locale.ROOT).startsWith(typed)) builder.suggest(c);
        }
        return builder.buildFuture();
    }

    /** suggest(String[]) */
    static CompletableFuture<Suggestions> m_82967_(String[] candidates, SuggestionsBuilder builder) {
        return m_82970_(Arrays.asList(candidates), builder);
    }
}
