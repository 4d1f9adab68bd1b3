// Stand-in for Forge (not the real game): holds the game-wide FORGE event bus.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.api.IEventBus;
import standin.EventBusImpl;

public class MinecraftForge {
    public static final IEventBus EVENT_BUS = new EventBusImpl("forge");

    private MinecraftForge() {}
}
