// Stand-in for Forge (not the real game): client setup event; enqueued work runs when the mod loader calls runQueued().
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;

public class FMLClientSetupEvent extends Event {
    private final List<Runnable> queue = new ArrayList<>();

    public FMLClientSetupEvent() {}

    public synchronized CompletableFuture<Void> enqueueWork(Runnable work) {
        CompletableFuture<Void> f = new CompletableFuture<>();
        queue.add(() -> {
            try {
                work.run();
                f.complete(null);
            } catch (RuntimeException | Error e) {
                f.completeExceptionally(e);
                throw e;
            }
        });
        return f;
    }

    /** Runs the queued work in order (the mod loader calls this on the main thread); an exception propagates. */
    public void runQueued() {
        List<Runnable> work;
        synchronized (this) {
            work = new ArrayList<>(queue);
            queue.clear();
        }
        for (Runnable r : work) r.run();
    }
}
