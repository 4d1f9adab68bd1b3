package ru.selroro;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import standin.Host;

/** The host main started on a game folder, typed at like its console, with what it prints captured. */
public final class GameConsole implements AutoCloseable {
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

    @Override
    public void close() {
        if (host.running()) host.stop();
    }
}
