// Stand-in for Forge (not the real game): network event; its Context is handed to packet handlers.
package net.minecraftforge.network;

import java.util.Queue;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;
import org.jetbrains.annotations.Nullable;
import standin.Loop;

public class NetworkEvent extends Event {
    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;
        private final String packetName;

        public Context(NetworkDirection direction, @Nullable ServerPlayer sender, String packetName) {
            this.direction = direction;
            this.sender = sender;
            this.packetName = packetName;
        }

        /** The sending player for client-to-server packets, null for server-to-client. */
        @Nullable
        public ServerPlayer getSender() { return sender; }

        /** Runs work on the receiving side's main thread (the host's next tick). */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            CompletableFuture<Void> done = new CompletableFuture<>();
            Queue<Runnable> queue = direction == NetworkDirection.PLAY_TO_SERVER ? Loop.SERVER : Loop.CLIENT;
            queue.add(() -> {
                try {
                    work.run();
                    done.complete(null);
                } catch (RuntimeException | Error e) {
                    Loop.print("[net] error handling " + packetName + ": " + e);
                    e.printStackTrace();
                    done.completeExceptionally(e);
                }
            });
            return done;
        }

        public void setPacketHandled(boolean handled) {}
    }
}
