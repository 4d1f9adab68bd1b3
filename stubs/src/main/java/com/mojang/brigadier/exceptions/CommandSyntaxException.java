// Stand-in for brigadier (not the real library): a checked parse/argument error with the position in the input.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String message;
    private final String input;
    private final int cursor;

    /** An error without a position (e.g. a selector that finds nobody at run time). */
    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** The text before the error position: at most 10 characters, "..." in front if cut, then "<--[HERE]". */
    public String getContext() {
        if (input == null || cursor < 0) return null;
        int at = Math.min(cursor, input.length());
        return (at > 10 ? "..." : "") + input.substring(Math.max(0, at - 10), at) + "<--[HERE]";
    }

    /** "msg" or "msg at position N: ...context<--[HERE]". */
    @Override
    public String getMessage() {
        String context = getContext();
        return context == null ? message : message + " at position " + cursor + ": " + context;
    }
}
