// Stand-in for Minecraft (not the real game): a named key binding that counts presses until consumeClick takes them.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final InputConstants.Type type;
    private int key;
    private int clickCount;
    private boolean registered;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.type = type;
        this.key = keyCode;
        synchronized (ALL) { ALL.put(name, this); }
    }

    /** consumeClick: true (and one press fewer) while presses are pending. */
    public synchronized boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public String getName() { return name; }
    public boolean standinRegistered() { return registered; }
    public void standinMarkRegistered() { registered = true; }

    /** Count one press on this mapping. */
    public synchronized void standinClick() { clickCount++; }

    /** A key press with no screen open: counts a press on every mapping bound to that key; returns them. */
    public static List<KeyMapping> standinPress(int keyCode) {
        List<KeyMapping> hit = new ArrayList<>();
        synchronized (ALL) {
            for (KeyMapping k : ALL.values()) if (k.key == keyCode && k.type == InputConstants.Type.KEYSYM) hit.add(k);
        }
        for (KeyMapping k : hit) k.standinClick();
        return hit;
    }

    @Override
    public String toString() { return name; }
}
