// Stand-in for Forge (not the real game): collects entry suppliers and creates the entries when its registry's RegisterEvent fires.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class DeferredRegister<T> {
    private final ForgeRegistry<T> registry;
    private final String modid;
    private final Map<RegistryObject<T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean attached;
    private boolean done;

    private DeferredRegister(ForgeRegistry<T> registry, String modid) {
        this.registry = registry;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(ResourceKey<? extends Registry<B>> key, String modid) {
        return new DeferredRegister<>(ForgeRegistry.of(key), modid);
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> reg, String modid) {
        return new DeferredRegister<>(ForgeRegistry.of(reg.getRegistryKey()), modid);
    }

    @SuppressWarnings("unchecked")
    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> sup) {
        // This stub accepts a null supplier here, and the failure only comes later when fill calls
        // it. Forge instead rejects a null supplier as soon as register is called.
        if (done) throw new IllegalStateException("cannot register " + name + " after the registry event");
        ResourceLocation id = new ResourceLocation(modid, name);
        for (RegistryObject<T> ro : entries.keySet())
            if (ro.getId().equals(id)) throw new IllegalArgumentException("duplicate registration " + id);
        RegistryObject<I> ro = new RegistryObject<>(id);
        entries.put((RegistryObject<T>) ro, sup);
        return ro;
    }

    /** Attaches to the mod bus; the entries are created when the bus posts this registry's RegisterEvent. */
    public void register(IEventBus bus) {
        if (attached) throw new IllegalStateException("DeferredRegister for " + modid + " is already attached to a bus");
        attached = true;
        bus.register(new Listener());
    }

    private void fill() {
        if (done) return;
        done = true;
        for (Map.Entry<RegistryObject<T>, Supplier<? extends T>> e : entries.entrySet()) {
            T value = e.getValue().get();
            if (value == null) throw new IllegalStateException("supplier for " + e.getKey().getId() + " returned null");
            registry.register(e.getKey().getId(), value);
            e.getKey().bind(value);
        }
    }

    private final class Listener {
        @SubscribeEvent
        public void onRegister(RegisterEvent event) {
            if (event.getRegistryKey().equals(registry.getRegistryKey())) fill();
        }
    }
}
