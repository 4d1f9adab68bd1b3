// Stand-in for Forge (not the real game): client connection events; LoggingOut is posted when the local player leaves.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class ClientPlayerNetworkEvent extends Event {
    public ClientPlayerNetworkEvent() {}

    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut() {}
    }
}
