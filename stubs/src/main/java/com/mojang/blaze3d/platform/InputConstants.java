// Stand-in for Minecraft (not the real game): key input kinds and the set of keys the console holds down.
package com.mojang.blaze3d.platform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class InputConstants {
    public enum Type { KEYSYM, SCANCODE, MOUSE }

    public static final int KEY_LSHIFT = 340, KEY_LCONTROL = 341, KEY_LALT = 342;
    public static final int KEY_RCONTROL = 345;

    private static final Set<Integer> HELD = ConcurrentHashMap.newKeySet();

    private InputConstants() {}

    /** isKeyDown(window, key): true while the stand-in console holds that key (the window handle is ignored). */
    public static boolean m_84830_(long window, int key) {
        return HELD.contains(key);
    }

    /** Press or release a key in the stand-in's held set (used by standin.ClientConsole for ctrl/shift/alt). */
    public static void standinSetDown(int key, boolean down) {
        if (down) HELD.add(key); else HELD.remove(key);
    }

    public static void standinReleaseAll() {
        HELD.clear();
    }
}
