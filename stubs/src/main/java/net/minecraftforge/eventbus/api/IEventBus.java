// Stand-in for Forge's event bus (not the real one): registers handlers and posts events to them.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** A Class registers its static @SubscribeEvent methods, an object its instance ones. */
    void register(Object target);

    <T extends Event> void addListener(Class<T> type, Consumer<T> listener);

    boolean post(Event event);
}
