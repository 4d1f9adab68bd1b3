// Stand-in for brigadier (not the real library): the single-word string argument ([0-9A-Za-z_.+-]).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {}

    public static StringArgumentType word() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        String word = reader.readUnquotedString();
        // An empty word throws here, whereas brigadier's single-word type returns an empty string.
        if (word.isEmpty()) throw reader.error("Expected a word");
        return word;
    }

    @Override
    public String toString() { return "word()"; }
}
