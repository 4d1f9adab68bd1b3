// Stand-in for brigadier (not the real library): the nameless root of the command tree.
package com.mojang.brigadier.tree;

import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

public class RootCommandNode<S> extends CommandNode<S> {
    @Override
    public String getName() { return ""; }

    @Override
    public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        return Suggestions.empty();
    }
}
