// Stand-in for brigadier (not the real library): the common part of the literal/argument node builders.
package com.mojang.brigadier.builder;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<CommandNode<S>> children = new ArrayList<>();
    private Command<S> command;
    private CommandNode<S> target;

    protected abstract T getThis();

    public abstract CommandNode<S> build();

    public T then(ArgumentBuilder<S, ?> argument) {
        return then(argument.build());
    }

    public T then(CommandNode<S> node) {
        if (target != null) throw new IllegalStateException("Cannot add children to a redirected node");
        children.add(node);
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    /** Parsing continues at the target's children (an alias). */
    public T redirect(CommandNode<S> target) {
        if (!children.isEmpty()) throw new IllegalStateException("Cannot redirect a node with children");
        this.target = target;
        return getThis();
    }

    /** Gives the built node this builder's command, redirect and children. */
    protected <N extends CommandNode<S>> N fill(N node) {
        node.setCommand(command);
        node.setRedirect(target);
        for (CommandNode<S> child : children) node.addChild(child);
        return node;
    }
}
