// Stand-in for Forge's event bus (not the real one): registers handlers and posts events to them.
package net.minecraftforge.eventbus.api;

public interface IEventBus {
    /** A Class registers its static @SubscribeEvent methods, an object its instance ones. */
    void register(Object target);

    boolean post(Event event);
}
