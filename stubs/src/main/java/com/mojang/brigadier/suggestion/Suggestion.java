// Stand-in for brigadier (not the real library): one completion text replacing the input from `start` on.
package com.mojang.brigadier.suggestion;

public class Suggestion {
    private final int start;
    private final String text;

    public Suggestion(int start, String text) {
        this.start = start;
        this.text = text;
    }

    public String getText() { return text; }
    /** Where in the input the text goes (the start of the partial word). */
    public int getStart() { return start; }

    /** The input with the partial word replaced by this suggestion. */
    public String apply(String input) {
        return input.substring(0, Math.min(start, input.length())) + text;
    }

    @Override
    public String toString() { return text; }
}
