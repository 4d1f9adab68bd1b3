// Stand-in for brigadier (not the real library): a node parsing a typed argument, with optional custom suggestions.
package com.mojang.brigadier.tree;

import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

public class ArgumentCommandNode<S, T> extends CommandNode<S> {
    private final String name;
    private final ArgumentType<T> type;
    private final SuggestionProvider<S> customSuggestions;

    public ArgumentCommandNode(String name, ArgumentType<T> type, SuggestionProvider<S> customSuggestions) {
        this.name = name;
        this.type = type;
        this.customSuggestions = customSuggestions;
    }

    @Override
    public String getName() { return name; }
    public ArgumentType<T> getType() { return type; }

    /** The custom provider if set, else the argument type's own suggestions. */
    @Override
    public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder)
            throws CommandSyntaxException {
        return customSuggestions != null
                ? customSuggestions.getSuggestions(context, builder)
                : type.listSuggestions(context, builder);
    }
}
