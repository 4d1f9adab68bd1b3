// Stand-in for Minecraft (not the real game): command node builders and the host's "run this line" helper.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;

import net.minecraft.network.chat.Component;

public class Commands {
    private Commands() {}

    /** literal */
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    /** argument */
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /**
     * Host helper (like the game's command runner): runs one line ('/' optional) for the source.
     * A syntax error goes to the source as a failure (its message with the position); any other
     * exception is reported to the source as a failure too and printed to stderr. Returns the
     * command's result, 0 on an error.
     */
    public static int standinPerform(CommandDispatcher<CommandSourceStack> dispatcher, CommandSourceStack source,
            String line) {
        try {
            return dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getMessage()));
            return 0;
        } catch (RuntimeException e) {
            e.printStackTrace();
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command: " + e));
            return 0;
        }
    }

    /** Host helper: the completion texts for the last (partial) word of the line, sorted. */
    public static List<String> standinSuggest(CommandDispatcher<CommandSourceStack> dispatcher,
            CommandSourceStack source, String partialLine) {
        List<String> out = new ArrayList<>();
        for (Suggestion s : dispatcher.suggest(partialLine, source).join().getList()) out.add(s.getText());
        return out;
    }
}
