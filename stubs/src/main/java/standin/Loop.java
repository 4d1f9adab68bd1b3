// Stand-in for the game's main-thread loop (not the real game): the server and client work queues and the host output.
package standin;

import java.io.PrintStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.server.level.ServerPlayer;

/** The host runs server and client on one thread; work queued here runs on the host's next tick. */
public final class Loop {
    private Loop() {}

    public static final Queue<Runnable> SERVER = new ConcurrentLinkedQueue<>();
    public static final Queue<Runnable> CLIENT = new ConcurrentLinkedQueue<>();
    public static PrintStream out = System.out;
    /** The server player whom the local client plays; set by the host. */
    public static volatile ServerPlayer localPlayer;

    public static synchronized void print(String line) {
        out.println(line);
        out.flush();
    }
}
