// Stand-in for brigadier (not the real library): a node matching one fixed word.
package com.mojang.brigadier.tree;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal) {
        this.literal = literal;
    }

    public String getLiteral() { return literal; }

    @Override
    public String getName() { return literal; }

    @Override
    public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        if (literal.toLowerCase(Locale.ROOT).startsWith(builder.getRemainingLowerCase())) {
            return builder.suggest(literal).buildFuture();
        }
        return Suggestions.empty();
    }
}
