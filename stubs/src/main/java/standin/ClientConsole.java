// Stand-in for Minecraft (not the real game): the host console's client lines (screen, click, press, drag, release, scroll, move, type, key, drop, shot).
package standin;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

/**
 * Client console lines of the stand-in host. Coordinates are GUI px (window 640x360). Each handled line prints
 * what happened through {@link Loop#print}. Modifier words {@code ctrl}, {@code shift}, {@code alt} may follow
 * click/scroll/key/drag; they are held down (InputConstants) for the duration of the line.
 */
public final class ClientConsole {
    /** Last pointer position (GUI px), used by drag (delta), and by shot/move for hover. */
    public static double mouseX = Minecraft.GUI_WIDTH / 2.0, mouseY = Minecraft.GUI_HEIGHT / 2.0;
    /** Mouse button held down by {@code press} (until {@code release}), or -1. */
    public static int heldButton = -1;
    /** Render one frame of the open screen before each input line, as the running game would have. */
    public static boolean renderBeforeInput = true;

    private static final Map<String, Integer> KEYS = Map.ofEntries(
            Map.entry("esc", 256), Map.entry("escape", 256), Map.entry("enter", 257), Map.entry("tab", 258),
            Map.entry("backspace", 259), Map.entry("insert", 260), Map.entry("delete", 261), Map.entry("del", 261),
            Map.entry("right", 262), Map.entry("left", 263), Map.entry("down", 264), Map.entry("up", 265),
            Map.entry("pageup", 266), Map.entry("pagedown", 267), Map.entry("home", 268), Map.entry("end", 269),
            Map.entry("space", 32), Map.entry("kpenter", 335));

    private ClientConsole() {}

    /** Reset pointer and held keys (for tests). */
    public static void reset() {
        mouseX = Minecraft.GUI_WIDTH / 2.0;
        mouseY = Minecraft.GUI_HEIGHT / 2.0;
        heldButton = -1;
        InputConstants.standinReleaseAll();
    }

    /** GLFW key code for a console key name (esc, enter, backspace, delete, arrows, tab, home, end, letters, digits), or -1. */
    public static int keyCode(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        Integer k = KEYS.get(n);
        if (k != null) return k;
        if (n.length() == 1) {
            char c = n.charAt(0);
            if (c >= 'a' && c <= 'z') return 'A' + (c - 'a');
            if (c >= '0' && c <= '9') return c;
        }
        return -1;
    }

    /** Handles a client console line; false if the line is not one of them. */
    public static boolean handle(String line) {
        if (line == null) return false;
        String trimmed = line.strip();
        if (trimmed.isEmpty()) return false;
        int sp = trimmed.indexOf(' ');
        String cmd = (sp < 0 ? trimmed : trimmed.substring(0, sp)).toLowerCase(Locale.ROOT);
        String rest = sp < 0 ? "" : trimmed.substring(sp + 1);
        switch (cmd) {
            case "screen" -> { if (!rest.isBlank()) return false; screen(); }
            case "click" -> pointer("click", rest, ClientConsole::click);
            case "press" -> pointer("press", rest, ClientConsole::press);
            case "drag" -> pointer("drag", rest, ClientConsole::drag);
            case "release" -> pointer("release", rest, ClientConsole::release);
            case "move" -> pointer("move", rest, ClientConsole::move);
            case "scroll" -> pointer("scroll", rest, ClientConsole::scroll);
            case "type" -> {
                String raw = line.stripLeading().substring(4);
                type(raw.startsWith(" ") ? raw.substring(1) : raw);
            }
            case "key" -> key(rest);
            case "drop" -> drop(rest);
            case "shot" -> shot(rest);
            default -> { return false; }
        }
        return true;
    }

    // ---------------------------------------------------------------- helpers

    private interface PointerAction {
        void run(double x, double y, List<String> words, Screen s);
    }

    /** Parses "X Y [words...]", holds the modifier words, renders a frame, runs the action. */
    private static void pointer(String name, String rest, PointerAction action) {
        List<String> t = tokens(rest);
        double x, y;
        try {
            x = Double.parseDouble(t.get(0));
            y = Double.parseDouble(t.get(1));
        } catch (RuntimeException e) {
            Loop.print("[" + name + "] usage: " + name + " X Y" + switch (name) {
                case "click", "press" -> " [right] [ctrl] [shift]";
                case "scroll" -> " AMOUNT [ctrl] [shift]";
                default -> "";
            });
            return;
        }
        List<String> words = new ArrayList<>(t.subList(2, t.size()));
        Screen s = Minecraft.m_91087_().f_91080_;
        if (s == null) {
            if (name.equals("move")) { mouseX = x; mouseY = y; }
            Loop.print("[" + name + "] " + xy(x, y) + " -> no screen");
            return;
        }
        int mods = holdModifiers(words);
        try {
            action.run(x, y, words, s);
        } finally {
            releaseModifiers(mods);
        }
    }

    private static void frame() {
        Minecraft mc = Minecraft.m_91087_();
        if (renderBeforeInput && mc.f_91080_ != null) mc.standinRender((int) Math.floor(mouseX), (int) Math.floor(mouseY));
    }

    private static int holdModifiers(List<String> words) {
        int mods = 0;
        for (String w : words) {
            switch (w.toLowerCase(Locale.ROOT)) {
                case "shift" -> { mods |= 1; InputConstants.standinSetDown(InputConstants.KEY_LSHIFT, true); }
                case "ctrl", "control" -> { mods |= 2; InputConstants.standinSetDown(InputConstants.KEY_LCONTROL, true); }
                case "alt" -> { mods |= 4; InputConstants.standinSetDown(InputConstants.KEY_LALT, true); }
                default -> { }
            }
        }
        return mods;
    }

    private static void releaseModifiers(int mods) {
        if ((mods & 1) != 0) InputConstants.standinSetDown(InputConstants.KEY_LSHIFT, false);
        if ((mods & 2) != 0) InputConstants.standinSetDown(InputConstants.KEY_LCONTROL, false);
        if ((mods & 4) != 0) InputConstants.standinSetDown(InputConstants.KEY_LALT, false);
    }

    private static String modsText(int mods) {
        StringBuilder sb = new StringBuilder();
        if ((mods & 2) != 0) sb.append(" ctrl");
        if ((mods & 1) != 0) sb.append(" shift");
        if ((mods & 4) != 0) sb.append(" alt");
        return sb.toString();
    }

    private static String xy(double x, double y) {
        return num(x) + "," + num(y);
    }

    private static String num(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }

    /** Splits on spaces, keeping "double quoted" parts together. */
    static List<String> tokens(String s) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false, any = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') { quoted = !quoted; any = true; continue; }
            if (c == ' ' && !quoted) {
                if (any) { out.add(cur.toString()); cur.setLength(0); any = false; }
                continue;
            }
            cur.append(c);
            any = true;
        }
        if (any) out.add(cur.toString());
        return out;
    }

    /** Type and label of a widget, e.g. {@code UiButton "Сохранить"} or {@code UiField value="abc"}. */
    public static String describe(GuiEventListener l) {
        if (l == null) return "nothing";
        String type = Minecraft.standinName(l);
        if (l instanceof EditBox e) {
            String d = type + " value=\"" + esc(e.m_94155_()) + "\"";
            if (e.standinHint() != null) d += " hint=\"" + esc(e.standinHint().getString()) + "\"";
            return d;
        }
        if (l instanceof MultiLineEditBox m) {
            String msg = m.m_6035_() == null ? "" : m.m_6035_().getString();
            return type + " value=\"" + esc(m.m_239249_()) + "\"" + (msg.isEmpty() ? "" : " placeholder=\"" + esc(msg) + "\"");
        }
        if (l instanceof AbstractWidget w) {
            return type + " \"" + esc(w.m_6035_() == null ? "" : w.m_6035_().getString()) + "\"";
        }
        return type;
    }

    /** Longest value shown in click/type/key reports (the {@code screen} listing shows values in full). */
    public static int maxShown = 160;
    private static boolean fullValues;

    private static String esc(String s) {
        if (s == null) return "";
        if (!fullValues && s.codePointCount(0, s.length()) > maxShown)
            s = s.substring(0, s.offsetByCodePoints(0, maxShown)) + "…(" + s.length() + " chars)";
        return s.replace("\\", "\\\\").replace("\n", "\\n").replace("\"", "\\\"");
    }

    // ---------------------------------------------------------------- lines

    private static void screen() {
        Screen s = Minecraft.m_91087_().f_91080_;
        if (s == null) {
            Loop.print("[screen] none");
            return;
        }
        List<? extends GuiEventListener> ch = s.m_6702_();
        Loop.print("[screen] " + Minecraft.standinName(s) + " \"" + esc(s.getTitle() == null ? "" : s.getTitle().getString())
                + "\" " + s.f_96543_ + "x" + s.f_96544_ + ", " + ch.size() + " widget(s)");
        GuiEventListener focused = s.m_7222_();
        fullValues = true;
        try {
            for (int i = 0; i < ch.size(); i++) {
                GuiEventListener l = ch.get(i);
                StringBuilder sb = new StringBuilder("  #").append(i).append(' ').append(describe(l));
                if (l instanceof AbstractWidget w) {
                    sb.append(" at ").append(w.m_252754_()).append(',').append(w.m_252907_())
                      .append(' ').append(w.getWidth()).append('x').append(w.m_93694_())
                      .append(w.f_93623_ ? " active" : " inactive")
                      .append(w.f_93624_ ? " visible" : " hidden");
                }
                if (l == focused) sb.append(" focused");
                Loop.print(sb.toString());
            }
        } finally {
            fullValues = false;
        }
    }

    /** click: press, then release at once. */
    private static void click(double x, double y, List<String> words, Screen s) {
        int button = down("[click]", x, y, words, s, "");
        heldButton = -1;
        Screen now = Minecraft.m_91087_().f_91080_;
        if (now != null) now.m_6348_(x, y, button);
    }

    /** press: mouseClicked only; the button stays down for drag … release. */
    private static void press(double x, double y, List<String> words, Screen s) {
        heldButton = down("[press]", x, y, words, s, " (held)");
    }

    /** mouseClicked at x, y; prints what took it and returns the button. */
    private static int down(String what, double x, double y, List<String> words, Screen s, String note) {
        int button = words.stream().anyMatch(w -> w.equalsIgnoreCase("right")) ? 1 : 0;
        int mods = modsFrom(words);
        mouseX = x;
        mouseY = y;
        frame();
        s.standinClearLastClicked();
        boolean taken = s.m_6375_(x, y, button);
        GuiEventListener child = s.standinLastClicked();
        String target = child != null ? describe(child) : (taken ? Minecraft.standinName(s) : "nothing");
        Loop.print(what + " " + xy(x, y) + (button == 1 ? " right" : "") + modsText(mods) + " -> " + target + note);
        return button;
    }

    private static int modsFrom(List<String> words) {
        int mods = 0;
        for (String w : words) {
            switch (w.toLowerCase(Locale.ROOT)) {
                case "shift" -> mods |= 1;
                case "ctrl", "control" -> mods |= 2;
                case "alt" -> mods |= 4;
                default -> { }
            }
        }
        return mods;
    }

    private static void drag(double x, double y, List<String> words, Screen s) {
        double dx = x - mouseX, dy = y - mouseY;
        double fx = mouseX, fy = mouseY;
        mouseX = x;
        mouseY = y;
        frame();
        // With no button held, this still calls mouseDragged with button 0, while the game calls
        // it only while a button is down.
        int button = heldButton >= 0 ? heldButton : 0;
        boolean r = s.m_7979_(x, y, button, dx, dy);
        Loop.print("[drag] " + xy(fx, fy) + " -> " + xy(x, y) + (r ? " handled" : " ignored")
                + (heldButton < 0 ? " (no button held: start with press X Y)" : ""));
    }

    private static void release(double x, double y, List<String> words, Screen s) {
        mouseX = x;
        mouseY = y;
        frame();
        int button = heldButton >= 0 ? heldButton : 0;
        heldButton = -1;
        boolean r = s.m_6348_(x, y, button);
        Loop.print("[release] " + xy(x, y) + (button == 1 ? " right" : "") + (r ? " handled" : " ignored"));
    }

    private static void move(double x, double y, List<String> words, Screen s) {
        mouseX = x;
        mouseY = y;
        s.mouseMoved(x, y);
        frame();
        Loop.print("[move] " + xy(x, y));
    }

    private static void scroll(double x, double y, List<String> words, Screen s) {
        if (words.isEmpty()) {
            Loop.print("[scroll] usage: scroll X Y AMOUNT [ctrl] [shift]");
            return;
        }
        double amount;
        try {
            amount = Double.parseDouble(words.get(0));
        } catch (NumberFormatException e) {
            Loop.print("[scroll] usage: scroll X Y AMOUNT [ctrl] [shift]");
            return;
        }
        mouseX = x;
        mouseY = y;
        frame();
        boolean r = s.m_6050_(x, y, amount);
        Loop.print("[scroll] " + xy(x, y) + " " + num(amount) + modsText(modsFrom(words)) + (r ? " handled" : " ignored"));
    }

    private static void type(String text) {
        Screen s = Minecraft.m_91087_().f_91080_;
        if (s == null) {
            Loop.print("[type] no screen");
            return;
        }
        frame();
        GuiEventListener target = s.m_7222_();
        int total = 0, taken = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            total++;
            Screen now = Minecraft.m_91087_().f_91080_;
            if (now == null) break;
            boolean ok;
            if (Character.isBmpCodePoint(cp)) {
                // Characters are typed with modifiers 0 even while keys are held, whereas the game
                // passes the modifier bits reported with each typed character.
                ok = now.m_5534_((char) cp, 0);
            } else {
                ok = now.m_5534_(Character.highSurrogate(cp), 0);
                ok |= now.m_5534_(Character.lowSurrogate(cp), 0);
            }
            if (ok) taken++;
        }
        Loop.print("[type] \"" + esc(text) + "\" -> " + (target == null ? "nothing focused" : describe(target))
                + " (" + taken + "/" + total + " taken)");
    }

    private static void key(String rest) {
        List<String> t = tokens(rest);
        if (t.isEmpty()) {
            Loop.print("[key] usage: key NAME [ctrl] [shift]");
            return;
        }
        String name = t.get(0);
        int code = keyCode(name);
        if (code < 0) {
            Loop.print("[key] unknown key " + name);
            return;
        }
        List<String> words = t.subList(1, t.size());
        Minecraft mc = Minecraft.m_91087_();
        Screen s = mc.f_91080_;
        int mods = holdModifiers(words);
        try {
            if (s != null) {
                frame();
                GuiEventListener focused = s.m_7222_();
                // The key reaches the screen with scan code 0 and no keyReleased follows, whereas
                // the game passes the platform scan code and calls keyReleased when the key comes
                // up.
                boolean r = s.m_7933_(code, 0, mods);
                Loop.print("[key] " + name.toLowerCase(Locale.ROOT) + modsText(mods) + " -> " + Minecraft.standinName(s)
                        + (r ? " handled" : " not handled") + (focused != null ? " (focus: " + describe(focused) + ")" : ""));
            } else {
                List<KeyMapping> hit = KeyMapping.standinPress(code);
                if (hit.isEmpty()) {
                    Loop.print("[key] " + name.toLowerCase(Locale.ROOT) + modsText(mods) + " -> no screen, no key mapping");
                } else {
                    StringBuilder sb = new StringBuilder();
                    for (KeyMapping k : hit) sb.append(sb.length() == 0 ? "" : ", ").append(k.getName())
                            .append(k.standinRegistered() ? "" : " (not registered)");
                    Loop.print("[key] " + name.toLowerCase(Locale.ROOT) + modsText(mods) + " -> pressed " + sb);
                }
            }
        } finally {
            releaseModifiers(mods);
        }
    }

    private static void drop(String rest) {
        List<String> t = tokens(rest);
        if (t.isEmpty()) {
            Loop.print("[drop] usage: drop FILE...");
            return;
        }
        Screen s = Minecraft.m_91087_().f_91080_;
        if (s == null) {
            Loop.print("[drop] no screen");
            return;
        }
        List<Path> paths = new ArrayList<>();
        for (String f : t) paths.add(Path.of(f).toAbsolutePath());
        frame();
        Loop.print("[drop] " + paths.size() + " file(s) -> " + Minecraft.standinName(s));
        s.m_7400_(paths);
    }

    private static void shot(String rest) {
        List<String> t = tokens(rest);
        if (t.isEmpty()) {
            Loop.print("[shot] usage: shot FILE.png");
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        BufferedImage img = mc.standinRender((int) Math.floor(mouseX), (int) Math.floor(mouseY));
        File f = new File(t.get(0));
        try {
            File parent = f.getAbsoluteFile().getParentFile();
            if (parent != null) parent.mkdirs();
            ImageIO.write(img, "png", f);
            Loop.print("[shot] " + t.get(0) + " " + img.getWidth() + "x" + img.getHeight() + " ("
                    + (mc.f_91080_ == null ? "no screen" : Minecraft.standinName(mc.f_91080_)) + ")");
        } catch (IOException e) {
            Loop.print("[shot] failed: " + e.getMessage());
        }
    }
}
