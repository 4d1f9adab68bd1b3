package ru.selroro;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;

import standin.Host;

/** The host main started on a game folder, typed at like its console, with what it prints captured. */
public final class GameConsole implements AutoCloseable {
    private static final Pattern WIDGET = Pattern.compile("#\\d+ (.*) at (\\d+),(\\d+) (\\d+)x(\\d+)");

    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    public final Host host;
    private int seen;

    public GameConsole(Path gameDir) {
        host = new Host(gameDir, new PrintStream(buf, true, StandardCharsets.UTF_8));
        host.start();
    }

    /** Types the lines and returns what was printed since the last call (the start output first). */
    public String type(String... lines) {
        for (String l : lines) host.line(l);
        String all = buf.toString(StandardCharsets.UTF_8);
        String out = all.substring(seen);
        seen = all.length();
        return out;
    }

    /** "X Y", the centre of the first widget of the open screen whose `screen` line contains the fragment. */
    public String at(String fragment) {
        Matcher m = WIDGET.matcher(type("screen"));
        while (m.find()) {
            if (m.group(1).contains(fragment)) {
                return (Integer.parseInt(m.group(2)) + Integer.parseInt(m.group(4)) / 2) + " "
                        + (Integer.parseInt(m.group(3)) + Integer.parseInt(m.group(5)) / 2);
            }
        }
        throw new AssertionError(fragment + " is not on the screen");
    }

    /** Clicks the widget whose label, value or hint is the text. */
    public String click(String label) {
        return type("click " + at("\"" + label + "\""));
    }

    /** A private field of the open screen, such as the message it shows (UiScreen.toast). */
    public static Object screenField(Class<?> owner, String name) throws ReflectiveOperationException {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(Minecraft.m_91087_().f_91080_);
    }

    @Override
    public void close() {
        if (host.running()) host.stop();
    }
}
