// Stand-in for brigadier (not the real library): holds the command tree, runs a line and lists completions.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

/**
 * Input is a command line without or with one leading '/'; words are separated by single spaces.
 * Literals are tried before arguments; a redirected node continues at its target's children.
 */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() { return root; }

    public ParseResults<S> parse(String input, S source) {
        return new ParseResults<>(input, source);
    }

    /** Parses the whole line and runs the command of the last node; returns the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> args = new LinkedHashMap<>();
        CommandNode<S> node = walk(input, args);
        Command<S> command = node.getCommand();
        if (command == null) throw new CommandSyntaxException("Unknown or incomplete command", input, input.length());
        return command.run(new CommandContext<>(source, args));
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        return suggest(parse.getInput(), parse.getSource());
    }

    /**
     * Completions for the last (partial) word of the line: matching literal children and argument
     * suggestions (custom provider or the type's own) of the node reached by the complete words
     * before it, filtered by prefix ignoring case and sorted. Empty if those words do not parse.
     */
    public CompletableFuture<Suggestions> suggest(String input, S source) {
        int begin = input.startsWith("/") ? 1 : 0;
        int lastSpace = input.lastIndexOf(' ');
        int wordStart = lastSpace < begin ? begin : lastSpace + 1;
        Map<String, Object> args = new LinkedHashMap<>();
        CommandNode<S> node = root;
        if (wordStart > begin) {
            try {
                node = walk(input.substring(0, wordStart - 1), args);
            } catch (CommandSyntaxException e) {
                return Suggestions.empty();
            }
        }
        CommandNode<S> from = target(node);
        CommandContext<S> context = new CommandContext<>(source, args);
        String prefix = input.substring(wordStart).toLowerCase(Locale.ROOT);
        List<Suggestion> all = new ArrayList<>();
        for (CommandNode<S> child : from.getOrderedChildren()) {
            try {
                for (Suggestion s : child.listSuggestions(context, new SuggestionsBuilder(input, wordStart)).join().getList()) {
                    if (s.getText().toLowerCase(Locale.ROOT).startsWith(prefix)) all.add(s);
                }
            } catch (CommandSyntaxException e) {
                // this child offers nothing
            }
        }
        return CompletableFuture.completedFuture(new Suggestions(all));
    }

    private CommandNode<S> target(CommandNode<S> node) {
        for (int i = 0; i < 16 && node.getRedirect() != null; i++) node = node.getRedirect();
        return node;
    }

    /** Walks the tree over every word of the input; fills the parsed arguments; returns the last node. */
    private CommandNode<S> walk(String input, Map<String, Object> args) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        if (reader.canRead() && reader.peek() == '/') reader.skip();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ') throw reader.error("Incorrect argument for command");
                reader.skip();
            }
            CommandNode<S> from = target(node);
            int start = reader.getCursor();
            CommandNode<S> matched = null;
            CommandSyntaxException argumentError = null;
            for (CommandNode<S> child : from.getOrderedChildren()) {
                reader.setCursor(start);
                if (child instanceof LiteralCommandNode<S> literal) {
                    if (reader.readWord().equals(literal.getLiteral())) {
                        matched = child;
                        break;
                    }
                } else if (child instanceof ArgumentCommandNode<S, ?> argument) {
                    try {
                        Object value = argument.getType().parse(reader);
                        if (reader.canRead() && reader.peek() != ' ')
                            throw reader.error("Expected whitespace to end one argument, but found trailing data");
                        args.put(argument.getName(), value);
                        matched = child;
                        break;
                    } catch (CommandSyntaxException e) {
                        if (argumentError == null) argumentError = e;
                    }
                }
            }
            if (matched == null) {
                if (argumentError != null) throw argumentError;
                reader.setCursor(start);
                throw reader.error(node == root ? "Unknown or incomplete command" : "Incorrect argument for command");
            }
            node = matched;
        }
        return node;
    }
}
