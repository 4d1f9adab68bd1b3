// Stand-in for brigadier (not the real library): a text message (Component can implement it).
package com.mojang.brigadier;

public interface Message {
    String getString();
}
