// Stand-in for brigadier (not the real library): a command line with its source, for execute/suggestions.
package com.mojang.brigadier;

public class ParseResults<S> {
    private final String input;
    private final S source;

    public ParseResults(String input, S source) {
        this.input = input;
        this.source = source;
    }

    public String getInput() { return input; }
    public S getSource() { return source; }
}
