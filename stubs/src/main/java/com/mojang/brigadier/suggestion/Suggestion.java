// Stand-in for brigadier (not the real library): one completion text replacing the input from `start` on.
package com.mojang.brigadier.suggestion;

public class Suggestion {
    private final String text;

    public Suggestion(String text) {
        this.text = text;
    }

    public String getText() { return text; }

    @Override
    public String toString() { return text; }
}
