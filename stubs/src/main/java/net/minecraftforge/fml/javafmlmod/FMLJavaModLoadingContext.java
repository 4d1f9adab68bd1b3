// Stand-in for Forge (not the real game): gives the mod being constructed its MOD event bus.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;

public class FMLJavaModLoadingContext {
    private static final ThreadLocal<FMLJavaModLoadingContext> CURRENT = new ThreadLocal<>();

    private final IEventBus modBus;

    public FMLJavaModLoadingContext(IEventBus modBus) { this.modBus = modBus; }

    /** The context of the mod whose constructor is running (set by standin.ModLoader). */
    public static FMLJavaModLoadingContext get() {
        FMLJavaModLoadingContext c = CURRENT.get();
        if (c == null) throw new IllegalStateException("no mod is being constructed");
        return c;
    }

    public IEventBus getModEventBus() { return modBus; }

    /** Stand-in hook for standin.ModLoader: sets (or clears with null) the current context. */
    public static void setCurrent(FMLJavaModLoadingContext c) {
        if (c == null) CURRENT.remove(); else CURRENT.set(c);
    }
}
