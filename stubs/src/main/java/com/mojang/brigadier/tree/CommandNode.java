// Stand-in for brigadier (not the real library): a node of the command tree (children, command, redirect).
package com.mojang.brigadier.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Command<S> command;
    private CommandNode<S> redirect;

    public abstract String getName();

    /** Suggestions for the partial word in the builder (filtered by prefix). */
    public abstract CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder)
            throws CommandSyntaxException;

    public Command<S> getCommand() { return command; }
    public void setCommand(Command<S> command) { this.command = command; }
    public CommandNode<S> getRedirect() { return redirect; }
    public void setRedirect(CommandNode<S> redirect) { this.redirect = redirect; }

    public Collection<CommandNode<S>> getChildren() { return Collections.unmodifiableCollection(children.values()); }

    /** Literal children first, then argument children, each in the order they were added. */
    public List<CommandNode<S>> getOrderedChildren() {
        List<CommandNode<S>> out = new ArrayList<>();
        for (CommandNode<S> c : children.values()) if (c instanceof LiteralCommandNode) out.add(c);
        for (CommandNode<S> c : children.values()) if (!(c instanceof LiteralCommandNode)) out.add(c);
        return out;
    }

    /** Adds a child; a second child of the same name is merged into the first. */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.getName());
        if (existing == null) {
            children.put(node.getName(), node);
            return;
        }
        if (node.getCommand() != null) existing.setCommand(node.getCommand());
        if (node.getRedirect() != null) existing.setRedirect(node.getRedirect());
        for (CommandNode<S> grandchild : node.getChildren()) existing.addChild(grandchild);
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "<" + getName() + ">"; }
}
